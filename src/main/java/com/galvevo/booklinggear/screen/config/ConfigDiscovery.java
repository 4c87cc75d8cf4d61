/*
 * Finds the Forge Configuration objects behind a mod's @Config classes, ranks their categories and
 * options by field declaration order, and builds GUI element trees sorted by that rank. getForMod
 * has to run first for a configuration, because it records the owning mod id and the order in
 * static identity maps that getConfigElements and synchronize read later. The reflective
 * ConfigManager lookup is resolved once and shared by all calls.
 */
package com.galvevo.booklinggear.screen.config;

import com.galvevo.booklinggear.BooklingGear;
import com.galvevo.booklinggear.ModConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.config.Config;
import net.minecraftforge.common.config.ConfigCategory;
import net.minecraftforge.common.config.ConfigElement;
import net.minecraftforge.common.config.ConfigManager;
import net.minecraftforge.common.config.Configuration;
import net.minecraftforge.common.config.FieldWrapper;
import net.minecraftforge.common.config.Property;
import net.minecraftforge.fml.client.config.IConfigElement;
import net.minecraftforge.fml.client.event.ConfigChangedEvent;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Shared discovery and synchronization for Booklinggear's option screens.
 * <p>
 * Finds the Forge configurations of loaded mods, orders their GUI elements by the
 * declaration order of the config classes and publishes changes through Forge.
 */
public final class ConfigDiscovery {
    /**
     * Mod id for each configuration found by getForMod, compared by reference; synchronize acts
     * only on configurations listed here, and the one returned for booklinggear is never added.
     */
    private static final Map<Configuration, String> OWNERS = new IdentityHashMap<Configuration, String>();
    // Declaration order of categories and properties, keyed by Forge's qualified names.
    private static final Map<Configuration, Map<String, Integer>> DECLARATION_ORDERS =
            new IdentityHashMap<Configuration, Map<String, Integer>>();
    /**
     * Config classes already merged into each configuration's order; a class is recorded before it
     * is read, so one that fails to read is not retried.
     */
    private static final Map<Configuration, Set<Class<?>>> ORDERED_CLASSES =
            new IdentityHashMap<Configuration, Set<Class<?>>>();
    /**
     * Reflective handle to ConfigManager's private getConfiguration(String, String), resolved on
     * first use and shared by all mods.
     */
    private static Method configurationLookup;
    /**
     * Set after any failure in getForMod's lookup; it suppresses later warnings, and if the handle
     * was never resolved, every later call returns an empty list.
     */
    private static boolean lookupFailed;

    private ConfigDiscovery() {
    }

    /**
     * Returns configurations registered with Forge under {@code modid}; for Booklinggear
     * returns its own configuration.
     */
    public static List<Configuration> getForMod(String modid) {
        if (!Loader.isModLoaded(modid)) {
            return Collections.emptyList();
        }
        // Booklinggear's own configuration comes from ModConfiguration, skips the reflective
        // lookup, and gets neither an owner nor a cached order here.
        if ("booklinggear".equals(modid)) {
            Configuration bootstrap = ModConfiguration.getConfiguration();
            return bootstrap == null
                    ? Collections.<Configuration>emptyList()
                    : Collections.singletonList(bootstrap);
        }

        LinkedHashSet<Configuration> result = new LinkedHashSet<Configuration>();
        try {
            if (configurationLookup == null && !lookupFailed) {
                configurationLookup = ConfigManager.class.getDeclaredMethod(
                        "getConfiguration", String.class, String.class);
                configurationLookup.setAccessible(true);
            }
            if (configurationLookup == null) {
                return Collections.emptyList();
            }
            for (Class<?> configClass : ConfigManager.getModConfigClasses(modid)) {
                Config config = configClass.getAnnotation(Config.class);
                if (config == null || !modid.equals(config.modid())) {
                    continue;
                }
                // Static call with a null receiver, asking for the configuration stored under the
                // mod id and the class's config name.
                Configuration configuration = (Configuration) configurationLookup.invoke(
                        null, modid, config.name());
                if (configuration != null) {
                    // The set drops a configuration shared by several classes while keeping
                    // first-seen order, yet each class still merges its fields into that
                    // configuration's order.
                    result.add(configuration);
                    OWNERS.put(configuration, modid);
                    cacheDeclarationOrder(configuration, configClass);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // Configurations added before a failure stay in result and are still returned.
            if (!lookupFailed) {
                BooklingGear.LOGGER.warn("Could not discover the loaded Forge configurations for " + modid, exception);
            }
            lookupFailed = true;
        }
        return Collections.unmodifiableList(new ArrayList<Configuration>(result));
    }

    @SideOnly(Side.CLIENT)
    public static List<IConfigElement> getConfigElements(Configuration configuration) {
        return getConfigElements(configuration, true);
    }

    @SideOnly(Side.CLIENT)
    public static List<IConfigElement> getConfigElements(Configuration configuration, boolean categoriesFirst) {
        // Without a cached order every rank is Integer.MAX_VALUE, and because List.sort is stable
        // the categories keep the order from getCategoryNames.
        Map<String, Integer> declarationOrder = DECLARATION_ORDERS.getOrDefault(configuration, Collections.<String, Integer>emptyMap());
        List<IConfigElement> result = new ArrayList<IConfigElement>();
        for (String categoryName : configuration.getCategoryNames()) {
            ConfigCategory category = configuration.getCategory(categoryName);
            // Only visible top-level categories are listed here; child categories are reached
            // through getChildElements.
            if (!category.isChild() && category.showInGui()) {
                result.add(orderedElement(category, declarationOrder, categoriesFirst));
            }
        }
        // Restore the declaration order within every GUI list; unknown entries keep their place at the end.
        result.sort(Comparator.comparingInt(element -> rank(declarationOrder, element.getQualifiedName())));
        return result;
    }

    @SideOnly(Side.CLIENT)
    private static IConfigElement orderedElement(
            ConfigCategory category, Map<String, Integer> declarationOrder, boolean categoriesFirst) {
        return new ConfigElement(category) {
            @Override
            public List<IConfigElement> getChildElements() {
                List<IConfigElement> properties = new ArrayList<IConfigElement>();
                for (Property property : category.getOrderedValues()) {
                    if (property.showInGui()) {
                        properties.add(new ConfigElement(property));
                    }
                }
                List<IConfigElement> categories = new ArrayList<IConfigElement>();
                for (ConfigCategory child : category.getChildren()) {
                    if (child.showInGui()) {
                        categories.add(orderedElement(child, declarationOrder, categoriesFirst));
                    }
                }
                // This placement only matters among entries of equal rank, such as unranked ones,
                // because the stable sort below reorders all the rest.
                properties.addAll(categoriesFirst ? 0 : properties.size(), categories);
                // Properties are ranked by their category name plus their own name, categories by
                // qualified name; with the order {general.a=0, general.sub=1, general.b=2} the
                // result is a, sub, b whichever way categoriesFirst is set.
                properties.sort(Comparator.comparingInt(element -> rank(declarationOrder, element.isProperty()
                        ? category.getQualifiedName() + "." + element.getName() : element.getQualifiedName())));
                return properties;
            }
        };
    }

    private static int rank(Map<String, Integer> order, String qualifiedName) {
        return order.getOrDefault(qualifiedName, Integer.MAX_VALUE);
    }

    private static void cacheDeclarationOrder(Configuration configuration, Class<?> configClass) {
        // add returns false for a class already merged into this configuration, so repeated
        // getForMod calls do not append it again.
        if (!ORDERED_CLASSES.computeIfAbsent(configuration, ignored -> new LinkedHashSet<Class<?>>()).add(configClass)) {
            return;
        }
        Config config = configClass.getAnnotation(Config.class);
        if (config == null) {
            return;
        }
        // Starts from a copy of the existing order so several classes of one configuration extend
        // one numbering; each new name takes the map size as its rank.
        Map<String, Integer> result = new LinkedHashMap<String, Integer>(
                DECLARATION_ORDERS.getOrDefault(configuration, Collections.<String, Integer>emptyMap()));
        try {
            String parent = config.category();
            // A non-empty @Config category holds the class's options, so it and its ancestors are
            // ranked first and its qualified name becomes the prefix; a missing category leaves
            // the stored order unchanged.
            if (!parent.isEmpty()) {
                if (!configuration.hasCategory(parent)) {
                    return;
                }
                ConfigCategory category = configuration.getCategory(parent);
                orderCategory(category, result);
                parent = category.getQualifiedName();
            }
            collectDeclarations(configuration, configClass, parent, true, result);
            DECLARATION_ORDERS.put(configuration, Collections.unmodifiableMap(result));
        } catch (IOException | ReflectiveOperationException | RuntimeException | LinkageError exception) {
            BooklingGear.LOGGER.warn("Could not read configuration declaration order for " + configClass.getName(), exception);
        }
    }

    private static void orderCategory(ConfigCategory category, Map<String, Integer> result) {
        // Ranks ancestors first, so for an empty map and category a.b under a, a gets 0 and a.b
        // gets 1; putIfAbsent keeps a name's first rank.
        if (category.parent != null) {
            orderCategory(category.parent, result);
        }
        result.putIfAbsent(category.getQualifiedName(), result.size());
    }

    private static void collectDeclarations(
            Configuration configuration, Class<?> configClass, String prefix, boolean includeStatic,
            Map<String, Integer> result) throws IOException, ReflectiveOperationException {
        List<String> fieldNames = new ArrayList<String>();
        // Field order is read from the class file with ASM because reflection promises no
        // declaration order; only field names are needed, so code, debug info and frames are
        // skipped.
        try (InputStream input = configClass.getResourceAsStream('/' + configClass.getName().replace('.', '/') + ".class")) {
            if (input == null) {
                throw new IOException("Missing configuration class " + configClass.getName());
            }
            new ClassReader(input).accept(new ClassVisitor(Opcodes.ASM5) {
                @Override
                public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
                    fieldNames.add(name);
                    return null;
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        }

        for (String fieldName : fieldNames) {
            Field field = configClass.getDeclaredField(fieldName);
            // Only public fields whose static-ness matches includeStatic and that lack
            // @Config.Ignore become options or nested categories.
            if (!Modifier.isPublic(field.getModifiers())
                    || Modifier.isStatic(field.getModifiers()) != includeStatic
                    || field.isAnnotationPresent(Config.Ignore.class)) {
                continue;
            }

            Config.Name nameAnnotation = field.getAnnotation(Config.Name.class);
            String name = nameAnnotation == null ? fieldName : nameAnnotation.value();
            // A matching key means the field is a property, so its category chain and then
            // prefix.name are ranked, for example general before general.speed.
            if (configuration.hasKey(prefix, name)) {
                orderCategory(configuration.getCategory(prefix), result);
                result.putIfAbsent(prefix + "." + name, result.size());
                continue;
            }

            // Otherwise the field is probed as a nested category: at top level a non-Map field
            // uses only its lower-cased name, and every other case adds the prefix and a dot, so
            // field Client under general probes general.client.
            String categoryName = prefix.isEmpty() && !Map.class.isAssignableFrom(field.getType())
                    ? ""
                    : prefix + ".";
            String child = categoryName + name.toLowerCase(Locale.ENGLISH);
            // Fields that match neither a key nor a category stay unranked.
            if (!configuration.hasCategory(child)) {
                continue;
            }
            ConfigCategory category = configuration.getCategory(child);
            orderCategory(category, result);
            // Fields that Forge handles through a FieldWrapper are not descended into; other
            // nested objects are read for their instance fields under the category's qualified
            // name.
            if (!FieldWrapper.hasWrapperFor(field)) {
                collectDeclarations(configuration, field.getType(), category.getQualifiedName(), false, result);
            }
        }
    }

    /** Syncs pending in-memory changes through Forge and posts the config changed events. */
    public static void synchronize(Configuration configuration) {
        String modid = OWNERS.get(configuration);
        if (modid == null || !configuration.hasChanged()) {
            return;
        }

        // Forge syncs first, then the change event and the post-change event are posted in that
        // order, with no config id, no running world and no restart required.
        ConfigManager.sync(modid, Config.Type.INSTANCE);
        MinecraftForge.EVENT_BUS.post(new ConfigChangedEvent.OnConfigChangedEvent(modid, null, false, false));
        MinecraftForge.EVENT_BUS.post(new ConfigChangedEvent.PostConfigChangedEvent(modid, null, false, false));
    }
}
