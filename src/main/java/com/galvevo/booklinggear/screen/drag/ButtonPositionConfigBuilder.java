/*
 * Describes where a draggable button sits: which screens it applies to, how to fetch the live
 * widget, how to build a preview, when it is active, and its base point plus two integer offset
 * config values. The nested Builder fills defaults, checks required parts and creates the
 * immutable option. register stores the option in a static id map and also registers a matching
 * option from the API builder, built once and cached, whose callbacks read this option's fields.
 * Separate static maps keep host screens and placements by id, and findByConfig maps an offset
 * config value back to its owning option.
 */
package com.galvevo.booklinggear.screen.drag;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.jetbrains.annotations.Nullable;

/**
 * Legacy button position option; each instance is mirrored by an option of the API builder.
 */
@OnlyIn(Dist.CLIENT)
@Deprecated
public final class ButtonPositionConfigBuilder {

    /**
     * Cached API-side counterpart; null until the first current() call, then reused so every
     * caller gets the same object.
     */
    private com.galvevo.booklinggear.api.button.ButtonPositionConfigBuilder current;

    /**
     * Builds the API option on first use by passing each field as a method reference, so both
     * option types share the same callbacks. The active check is wrapped: with IN_WORLD it is true
     * only while the client has a loaded level; with ANY it is just activePredicate.
     */
    com.galvevo.booklinggear.api.button.ButtonPositionConfigBuilder current() {
        if (current == null) {
            com.galvevo.booklinggear.api.button.ButtonPositionConfigBuilder.Builder builder =
                    com.galvevo.booklinggear.api.button.ButtonPositionConfigBuilder.forButton(
                            id, offsetX, offsetY)
                            .screen(screenPredicate::test, (com.galvevo.booklinggear.api.button.ButtonPositionConfigBuilder.HostScreenFactory)
                                    hostScreenFactory::create)
                            .getter(buttonGetter::get)
                            .preview(previewFactory::create)
                            .activeWhen(() -> activePredicate.isActive()
                                    && (hostEnvironment != HostEnvironment.IN_WORLD
                                            || Minecraft.getInstance().level != null))
                            .label(label)
                            .base((width, height) -> {
                                // The legacy and API Point records are different types, so each
                                // computed base point is copied field by field.
                                ButtonPositionConfigBuilder.Point point = basePosition.compute(width, height);
                                return new com.galvevo.booklinggear.api.button.ButtonPositionConfigBuilder.Point(
                                        point.x(), point.y());
                            });
            // A null or blank group key leaves the API option ungrouped instead of giving it an
            // empty group name.
            if (groupKey != null && !groupKey.isBlank()) {
                builder.group(groupKey);
            }
            current = builder.build();
        }
        return current;
    }

    /** Where the option's preview can be shown. */
    public enum HostEnvironment {
        /** The preview works in any host. */
        ANY,
        /**
         * The preview can only be shown while a {@code Level} is loaded.
         */
        IN_WORLD
    }

    @FunctionalInterface
    public interface ScreenPredicate {
        boolean test(Screen screen);
    }

    @FunctionalInterface
    public interface ButtonGetter {
        @Nullable
        AbstractWidget get();
    }

    @FunctionalInterface
    public interface PreviewFactory {
        AbstractWidget create(int x, int y);
    }

    @FunctionalInterface
    public interface ActivePredicate {
        boolean isActive();
    }

    @FunctionalInterface
    public interface HostScreenFactory {
        @Nullable
        Screen create();
    }

    public record Placement(Screen hostScreen, int x, int y) {}

    /**
     * Options by id; a second register with the same id replaces the earlier entry here.
     */
    private static final Map<String, ButtonPositionConfigBuilder> OPTIONS_BY_ID = new HashMap<>();
    /**
     * Host screens and placements are keyed by plain ids and are not checked against
     * OPTIONS_BY_ID.
     */
    private static final Map<String, Screen> HOSTS = new HashMap<>();
    private static final Map<String, Placement> PLACEMENTS = new HashMap<>();

    /** Registers the option together with its API counterpart. */
    public static void register(ButtonPositionConfigBuilder option) {
        // Checked before current() so a null option fails with the message "option". The API
        // option is registered before the legacy map is updated, so if that call throws, the id
        // map is left unchanged.
        Objects.requireNonNull(option, "option");
        com.galvevo.booklinggear.api.button.ButtonPositionConfigBuilder.register(option.current());
        OPTIONS_BY_ID.put(option.id, option);
    }

    @Nullable
    public static ButtonPositionConfigBuilder get(String id) {
        return OPTIONS_BY_ID.get(id);
    }

    /** All registered options, read-only. */
    public static Collection<ButtonPositionConfigBuilder> all() {
        // A read-only view backed by the map, so later registrations show up in it; iteration
        // follows HashMap order, not registration order.
        return Collections.unmodifiableCollection(OPTIONS_BY_ID.values());
    }

    /** Finds the option that owns the given offset config value. */
    @Nullable
    public static ButtonPositionConfigBuilder findByConfig(ModConfigSpec.ConfigValue<?> cfg) {
        // Compares by identity, so only the exact IntValue objects given at build time match; it
        // is a linear scan, and if two options share a value the first one in map order wins.
        for (ButtonPositionConfigBuilder opt : OPTIONS_BY_ID.values()) {
            if (opt.offsetX == cfg || opt.offsetY == cfg) {
                return opt;
            }
        }
        return null;
    }

    public static void registerHost(String id, Screen screen) {
        HOSTS.put(id, screen);
    }

    @Nullable
    public static Screen getHost(String id) {
        return HOSTS.get(id);
    }

    public static void registerPlacement(String id, Screen hostScreen, int x, int y) {
        // One placement per id; registering again overwrites the host screen and coordinates.
        PLACEMENTS.put(id, new Placement(hostScreen, x, y));
    }

    @Nullable
    public static Placement getPlacement(String id) {
        return PLACEMENTS.get(id);
    }

    private final String id;
    private final ModConfigSpec.IntValue offsetX;
    private final ModConfigSpec.IntValue offsetY;

    private final ScreenPredicate screenPredicate;
    private final ButtonGetter buttonGetter;
    private final PreviewFactory previewFactory;
    private final ActivePredicate activePredicate;
    private final Component label;

    /** Produces the host screen for this option. */
    private final HostScreenFactory hostScreenFactory;

    /**
     * Base point computed from the screen size, kept beside the offsetX/offsetY config values.
     */
    private final BasePosition basePosition;

    @Nullable
    private final String groupKey;

    private final HostEnvironment hostEnvironment;

    private ButtonPositionConfigBuilder(String id,
                                        ModConfigSpec.IntValue offsetX,
                                        ModConfigSpec.IntValue offsetY,
                                        ScreenPredicate screenPredicate,
                                        ButtonGetter buttonGetter,
                                        PreviewFactory previewFactory,
                                        ActivePredicate activePredicate,
                                        Component label,
                                        HostScreenFactory hostScreenFactory,
                                        BasePosition basePosition,
                                        @Nullable String groupKey,
                                        HostEnvironment hostEnvironment) {
        this.id = id;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.screenPredicate = screenPredicate;
        this.buttonGetter = buttonGetter;
        this.previewFactory = previewFactory;
        this.activePredicate = activePredicate;
        this.label = label;
        this.hostScreenFactory = hostScreenFactory;
        this.basePosition = basePosition;
        this.groupKey = groupKey;
        this.hostEnvironment = hostEnvironment;
    }

    public String id() { return id; }
    public ModConfigSpec.IntValue offsetX() { return offsetX; }
    public ModConfigSpec.IntValue offsetY() { return offsetY; }
    public ScreenPredicate screenPredicate() { return screenPredicate; }
    /**
     * Delegates to screenPredicate; with the Builder default every screen matches.
     */
    public boolean matches(Screen screen) { return screenPredicate.test(screen); }
    public ButtonGetter buttonGetter() { return buttonGetter; }
    public PreviewFactory previewFactory() { return previewFactory; }
    public ActivePredicate activePredicate() { return activePredicate; }
    public Component label() { return label; }
    public HostScreenFactory hostScreenFactory() { return hostScreenFactory; }
    public BasePosition basePosition() { return basePosition; }
    @Nullable
    public String groupKey() { return groupKey; }
    public HostEnvironment hostEnvironment() { return hostEnvironment; }


    @FunctionalInterface
    public interface BasePosition {

        /**
         * Returns the base point for a screen of the given size. The Builder default is the centre
         * using integer division, e.g. 321x240 gives (160, 120).
         */
        Point compute(int screenWidth, int screenHeight);
    }

    public static Builder forButton(String id) {
        return new Builder(id);
    }

    /**
     * Shortcut that also sets both offset config values of the button.
     */
    public static Builder forButton(String id,
                                    ModConfigSpec.IntValue offsetX,
                                    ModConfigSpec.IntValue offsetY) {
        // Same as forButton(id).offsets(offsetX, offsetY); build() still requires these to be
        // non-null.
        return new Builder(id).offsets(offsetX, offsetY);
    }

    @OnlyIn(Dist.CLIENT)
    public static final class Builder {

        private final String id;

        private ModConfigSpec.IntValue offsetX;
        private ModConfigSpec.IntValue offsetY;

        /**
         * Defaults: match every screen, no live widget, an 80x20 "Preview" button whose press does
         * nothing, always active, no host screen, and a centred base point.
         */
        private ScreenPredicate screenPredicate = s -> true;
        private ButtonGetter buttonGetter = () -> null;
        private PreviewFactory previewFactory = (x, y) -> Button.builder(
                net.minecraft.network.chat.Component.literal("Preview"), b -> {}).bounds(x, y, 80, 20).build();
        private ActivePredicate activePredicate = () -> true;
        private Component label;
        private HostScreenFactory hostScreenFactory = () -> null;
        private BasePosition basePosition = (w, h) -> new Point(w / 2, h / 2);
        /**
         * May stay null; it is the one reference build() does not require.
         */
        private String groupKey = null;
        private HostEnvironment hostEnvironment = HostEnvironment.ANY;

        private Builder(String id) {
            this.id = id;
        }

        /** Sets both of the drag offset config values. */
        public Builder offsets(ModConfigSpec.IntValue offsetX, ModConfigSpec.IntValue offsetY) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            return this;
        }

        public Builder screen(ScreenPredicate predicate) {
            this.screenPredicate = predicate;
            return this;
        }

        /**
         * Matches instances of {@code screenClass} and sets the host screen factory.
         */
        public Builder screen(Class<? extends Screen> screenClass, HostScreenFactory hostFactory) {
            Objects.requireNonNull(screenClass, "screenClass");
            Objects.requireNonNull(hostFactory, "hostFactory");
            // isInstance also matches subclasses of screenClass. Both the predicate and the host
            // factory replace any earlier values.
            this.screenPredicate = screenClass::isInstance;
            this.hostScreenFactory = hostFactory;
            return this;
        }

        public Builder getter(ButtonGetter getter) {
            this.buttonGetter = getter;
            return this;
        }

        public Builder preview(PreviewFactory factory) {
            this.previewFactory = factory;
            return this;
        }

        public Builder activeWhen(ActivePredicate predicate) {
            this.activePredicate = predicate;
            return this;
        }

        public Builder label(Component label) {
            this.label = label;
            return this;
        }

        public Builder host(HostScreenFactory factory) {
            this.hostScreenFactory = factory;
            return this;
        }

        public Builder base(BasePosition basePosition) {
            this.basePosition = basePosition;
            return this;
        }

        /**
         * Options sharing {@code groupKey} are edited together.
         */
        public Builder group(String groupKey) {
            this.groupKey = groupKey;
            return this;
        }

        /**
         * Sets the {@link HostEnvironment} this option's preview runs in. {@link HostEnvironment#ANY}
         * by default.
         */
        public Builder hostEnvironment(HostEnvironment env) {
            // Rejects null at once, unlike the other setters, whose nulls are caught only in
            // build().
            this.hostEnvironment = Objects.requireNonNull(env, "hostEnvironment");
            return this;
        }

        /**
         * Shortcut for requiring a loaded {@code Level}.
         */
        public Builder inWorldOnly() {
            this.hostEnvironment = HostEnvironment.IN_WORLD;
            return this;
        }

        public ButtonPositionConfigBuilder build() {
            // Offsets have no default, so they must be set; the other checks catch nulls passed to
            // setters.
            Objects.requireNonNull(offsetX, "offsetX");
            Objects.requireNonNull(offsetY, "offsetY");
            Objects.requireNonNull(screenPredicate, "screenPredicate");
            Objects.requireNonNull(buttonGetter, "buttonGetter");
            Objects.requireNonNull(previewFactory, "previewFactory");
            Objects.requireNonNull(activePredicate, "activePredicate");
            Objects.requireNonNull(hostScreenFactory, "hostScreenFactory");
            Objects.requireNonNull(basePosition, "basePosition");
            Objects.requireNonNull(hostEnvironment, "hostEnvironment");
            // The default label is written back into the builder, so later builds from the same
            // builder keep it.
            if (label == null) label = Component.literal(id);
            return new ButtonPositionConfigBuilder(id, offsetX, offsetY, screenPredicate,
                    buttonGetter, previewFactory, activePredicate, label, hostScreenFactory,
                    basePosition, groupKey, hostEnvironment);
        }
    }

    /**
     * Integer screen coordinates of a base point.
     */
    public record Point(int x, int y) {}
}
