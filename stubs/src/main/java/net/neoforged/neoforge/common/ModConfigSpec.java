// Stand-in for NeoForge 21.1's ModConfigSpec (not the loader's code): only what Bookling Gear calls, on night-config.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.EnumGetMethod;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.UnmodifiableConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

/**
 * A mod's config definition: a tree of values in definition order, a parallel tree of their specs,
 * and the loaded TOML file the values read from and write to.
 */
public class ModConfigSpec implements IConfigSpec {
    private final UnmodifiableConfig spec;
    private final UnmodifiableConfig values;
    private final List<ConfigValue<?>> allValues;
    private final Map<List<String>, String> levelComments;
    private final Map<List<String>, String> levelTranslationKeys;
    private ILoadedConfig loadedConfig;

    private ModConfigSpec(Builder builder) {
        this.spec = builder.spec;
        this.values = builder.values;
        this.allValues = List.copyOf(builder.allValues);
        this.levelComments = Map.copyOf(builder.levelComments);
        this.levelTranslationKeys = Map.copyOf(builder.levelTranslationKeys);
    }

    @Override
    public boolean isEmpty() {
        return spec.isEmpty();
    }

    /** The values tree: sections are configs, leaves the very ConfigValue objects the builder returned. */
    public UnmodifiableConfig getValues() {
        return values;
    }

    /** The specs tree, with the same paths as {@link #getValues()} and ValueSpec leaves. */
    public UnmodifiableConfig getSpec() {
        return spec;
    }

    /** The translation key given to a section before its push, or null. */
    public String getLevelTranslationKey(List<String> path) {
        return levelTranslationKeys.get(path);
    }

    /** Whether the file has been loaded, so values can be read. */
    public boolean isLoaded() {
        return loadedConfig != null;
    }

    /** Writes the current values to the file. */
    public void save() {
        if (loadedConfig == null) throw new IllegalStateException("Cannot save config before it is loaded");
        loadedConfig.save();
    }

    @Override
    public void acceptConfig(ILoadedConfig config) {
        this.loadedConfig = config;
        allValues.forEach(ConfigValue::clearCache);
    }

    /**
     * Rewrites the config in definition order: missing, invalid and out-of-range values become
     * corrected ones, unknown entries are dropped and the comments are set.
     */
    @Override
    public void correct(CommentedConfig config) {
        correct(spec, config, List.of());
    }

    private void correct(UnmodifiableConfig specLevel, CommentedConfig level, List<String> parentPath) {
        Map<String, Object> old = new HashMap<>(level.valueMap());
        level.clear();
        level.clearComments();
        for (Map.Entry<String, Object> entry : specLevel.valueMap().entrySet()) {
            List<String> key = List.of(entry.getKey());
            List<String> path = new ArrayList<>(parentPath);
            path.add(entry.getKey());
            Object value = old.get(entry.getKey());
            String comment;
            if (entry.getValue() instanceof ValueSpec valueSpec) {
                if (!valueSpec.test(value)) value = valueSpec.correct(value);
                if (value instanceof Enum<?> constant) value = constant.name();
                comment = valueSpec.getComment();
            } else {
                CommentedConfig section = value instanceof CommentedConfig existing ? existing : level.createSubConfig();
                correct((UnmodifiableConfig) entry.getValue(), section, path);
                value = section;
                comment = levelComments.get(path);
            }
            level.set(key, value);
            if (comment != null) level.setComment(key, comment);
        }
    }

    /** Defines the values, sections, comments and translation keys of a spec. */
    public static class Builder {
        private final Config spec = Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
        private final Config values = Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
        private final List<ConfigValue<?>> allValues = new ArrayList<>();
        private final Map<List<String>, String> levelComments = new HashMap<>();
        private final Map<List<String>, String> levelTranslationKeys = new HashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private String comment;
        private String translationKey;

        /** Sets the comment of the next value or section. */
        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        /** Sets the translation key of the next value or section. */
        public Builder translation(String translationKey) {
            this.translationKey = translationKey;
            return this;
        }

        /** Opens a section (dots separate nested ones); the pending comment and key belong to it. */
        public Builder push(String path) {
            currentPath.addAll(split(path));
            List<String> level = List.copyOf(currentPath);
            if (comment != null) levelComments.put(level, comment);
            if (translationKey != null) levelTranslationKeys.put(level, translationKey);
            comment = null;
            translationKey = null;
            return this;
        }

        /** Closes the innermost section. */
        public Builder pop() {
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        /** A value of the default's class. */
        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Predicate<Object> validator = o -> o != null && defaultValue.getClass().isAssignableFrom(o.getClass());
            return add(path, defaultValue, validator, null, fullPath -> new ConfigValue<>(fullPath, defaultValue));
        }

        /** A true/false value. */
        public BooleanValue define(String path, boolean defaultValue) {
            return add(path, defaultValue, o -> o instanceof Boolean, null, fullPath -> new BooleanValue(fullPath, defaultValue));
        }

        /** One constant of an enum, stored by name (any case is read). */
        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            Class<V> clazz = defaultValue.getDeclaringClass();
            Predicate<Object> validator = o -> o != null && EnumGetMethod.NAME_IGNORECASE.validate(o, clazz);
            return add(path, defaultValue, validator, null, fullPath -> new EnumValue<>(fullPath, defaultValue, clazz));
        }

        /** An int within [min, max]. */
        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            Range<Integer> range = new Range<>(Integer.class, min, max);
            return add(path, defaultValue, range, range, fullPath -> new IntValue(fullPath, defaultValue));
        }

        /** A list whose every element passes the validator. */
        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            Predicate<Object> validator = o -> o instanceof List<?> list && list.stream().allMatch(elementValidator);
            List<String> fullPath = fullPath(path);
            ListValueSpec valueSpec = new ListValueSpec(defaultValue, validator, comment, translationKey);
            return add(fullPath, valueSpec, new ConfigValue<>(fullPath, defaultValue));
        }

        /** The finished spec; every push must have been popped. */
        public ModConfigSpec build() {
            ModConfigSpec built = new ModConfigSpec(this);
            allValues.forEach(value -> value.spec = built);
            return built;
        }

        private <V extends ConfigValue<?>> V add(String path, Object defaultValue, Predicate<Object> validator, Range<?> range,
                                                 Function<List<String>, V> factory) {
            List<String> fullPath = fullPath(path);
            ValueSpec valueSpec = new ValueSpec(defaultValue, validator, range, comment, translationKey);
            return add(fullPath, valueSpec, factory.apply(fullPath));
        }

        private <V extends ConfigValue<?>> V add(List<String> fullPath, ValueSpec valueSpec, V value) {
            spec.set(fullPath, valueSpec);
            values.set(fullPath, value);
            allValues.add(value);
            comment = null;
            translationKey = null;
            return value;
        }

        private List<String> fullPath(String path) {
            List<String> fullPath = new ArrayList<>(currentPath);
            fullPath.addAll(split(path));
            return List.copyOf(fullPath);
        }

        private static List<String> split(String path) {
            return List.of(path.split("\\."));
        }
    }

    /** The definition of one value: default, validator, optional range, comment and translation key. */
    public static class ValueSpec {
        private final Object defaultValue;
        private final Predicate<Object> validator;
        private final Range<?> range;
        private final String comment;
        private final String translationKey;

        private ValueSpec(Object defaultValue, Predicate<Object> validator, Range<?> range, String comment, String translationKey) {
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.range = range;
            this.comment = comment;
            this.translationKey = translationKey;
        }

        /** The comment written above the value, or null. */
        public String getComment() {
            return comment;
        }

        /** The translation key of the value's name, or null. */
        public String getTranslationKey() {
            return translationKey;
        }

        /** The allowed range (for defineInRange values), or null. */
        @SuppressWarnings("unchecked")
        public <V extends Comparable<? super V>> Range<V> getRange() {
            return (Range<V>) range;
        }

        /** Whether the value is valid for this spec. */
        public boolean test(Object value) {
            return validator.test(value);
        }

        /** The value clamped into the range, or the default when there is no range. */
        public Object correct(Object value) {
            return range == null ? defaultValue : range.correct(value, defaultValue);
        }
    }

    /** The definition of a list value. */
    public static class ListValueSpec extends ValueSpec {
        private static final Range<Integer> MAX_ELEMENTS = new Range<>(Integer.class, 0, Integer.MAX_VALUE);

        private ListValueSpec(Object defaultValue, Predicate<Object> validator, String comment, String translationKey) {
            super(defaultValue, validator, null, comment, translationKey);
        }

        /** The allowed number of elements. */
        public Range<Integer> getSizeRange() {
            return MAX_ELEMENTS;
        }
    }

    /** An inclusive range of comparable values. */
    public static class Range<V extends Comparable<? super V>> implements Predicate<Object> {
        private final Class<? extends V> clazz;
        private final V min;
        private final V max;

        private Range(Class<? extends V> clazz, V min, V max) {
            this.clazz = clazz;
            this.min = min;
            this.max = max;
        }

        /** The lowest allowed value. */
        public V getMin() {
            return min;
        }

        /** The highest allowed value. */
        public V getMax() {
            return max;
        }

        /** Whether the object is of the range's class and within it. */
        @Override
        public boolean test(Object object) {
            if (!clazz.isInstance(object)) return false;
            V value = clazz.cast(object);
            return value.compareTo(min) >= 0 && value.compareTo(max) <= 0;
        }

        /** The value clamped to the range, or the default when it is of another class. */
        public Object correct(Object object, Object defaultValue) {
            if (!clazz.isInstance(object)) return defaultValue;
            V value = clazz.cast(object);
            return value.compareTo(min) < 0 ? min : value.compareTo(max) > 0 ? max : value;
        }
    }

    /** One value of the config, read from the loaded file and cached until set or reloaded. */
    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private ModConfigSpec spec;
        private T cachedValue;

        ConfigValue(List<String> path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
        }

        /** A copy of the full path, sections first. */
        public List<String> getPath() {
            return new ArrayList<>(path);
        }

        /** The current value; throws before the config is loaded. */
        @Override
        public T get() {
            if (cachedValue == null) cachedValue = getRaw(loaded().config(), path, defaultValue);
            return cachedValue;
        }

        /** Reads the stored value, or the default when absent. */
        protected T getRaw(Config config, List<String> path, T defaultValue) {
            return config.getOrElse(path, defaultValue);
        }

        /** The default from the builder. */
        public T getDefault() {
            return defaultValue;
        }

        /** Stores a new value into the loaded config (not yet to the file). */
        public void set(T value) {
            loaded().config().set(path, value instanceof Enum<?> constant ? constant.name() : value);
            cachedValue = value;
        }

        private ILoadedConfig loaded() {
            if (spec == null || spec.loadedConfig == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
            }
            return spec.loadedConfig;
        }

        void clearCache() {
            cachedValue = null;
        }
    }

    /** A true/false value. */
    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, Boolean defaultValue) {
            super(path, defaultValue);
        }
    }

    /** An int value. */
    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, Integer defaultValue) {
            super(path, defaultValue);
        }

        @Override
        protected Integer getRaw(Config config, List<String> path, Integer defaultValue) {
            return config.getIntOrElse(path, defaultValue);
        }
    }

    /** An enum value, stored by name. */
    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> clazz;

        EnumValue(List<String> path, T defaultValue, Class<T> clazz) {
            super(path, defaultValue);
            this.clazz = clazz;
        }

        @Override
        protected T getRaw(Config config, List<String> path, T defaultValue) {
            T value = config.getEnum(path, clazz, EnumGetMethod.NAME_IGNORECASE);
            return value == null ? defaultValue : value;
        }
    }
}
