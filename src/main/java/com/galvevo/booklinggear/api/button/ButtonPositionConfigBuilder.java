/*
 * Describes a button on a client screen that can be moved by two integer offset configs, and keeps
 * the client-wide registries of these descriptions. Each entry pairs X and Y config values with a
 * screen test, a getter for the live widget, a preview factory, a host factory and a base-position
 * function. register indexes an entry by id and by each config value so that none is shared. After
 * every screen init, each matching and active entry's widget is moved to base plus offsets,
 * clamped to the screen, and remembered for that screen. A highest-priority mouse handler offers
 * presses to these widgets before the screen does and cancels the event when one takes the click.
 */
package com.galvevo.booklinggear.api.button;

import com.galvevo.booklinggear.screen.drag.ButtonEditorSession;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.jetbrains.annotations.Nullable;

/**
 * Immutable description of a draggable button offset: the screen and live
 * button it applies to, its preview, its base position and its offset configs.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "booklinggear", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class ButtonPositionConfigBuilder {

    /**
     * Insertion-ordered, so all() lists entries in registration order, which clickRegisteredButton
     * walks backwards; its monitor also guards OPTIONS_BY_CONFIG.
     */
    private static final Map<String, ButtonPositionConfigBuilder> OPTIONS_BY_ID = new LinkedHashMap<>();
    /**
     * Identity map: config values match by reference, not equals.
     */
    private static final Map<ModConfigSpec.ConfigValue<?>, ButtonPositionConfigBuilder> OPTIONS_BY_CONFIG =
            new IdentityHashMap<>();
    /**
     * Weak keys let a closed screen's widget map be collected, and the weak widget references do
     * not keep replaced widgets alive; guarded by locking on this map.
     */
    private static final Map<Screen, Map<String, WeakReference<AbstractWidget>>> BUTTONS_BY_SCREEN = new WeakHashMap<>();

    private final String id;
    private final ModConfigSpec.IntValue offsetX;
    private final ModConfigSpec.IntValue offsetY;
    private final ScreenPredicate screenPredicate;
    private final ScreenButtonGetter buttonGetter;
    private final PreviewFactory previewFactory;
    @Nullable
    private final Class<? extends Screen> screenType;
    private final ActivePredicate activePredicate;
    private final Component label;
    private final HostScreenFactory hostScreenFactory;
    private final BasePosition basePosition;
    private final Component contextLabel;
    @Nullable
    private final String groupKey;

    /**
     * All checks run before any put, so a rejected option leaves every map unchanged.
     */
    public static void register(ButtonPositionConfigBuilder option) {
        Objects.requireNonNull(option, "option");
        synchronized (OPTIONS_BY_ID) {
            if (OPTIONS_BY_ID.containsKey(option.id())) {
                throw new IllegalArgumentException("A button position option is already registered for " + option.id());
            }
            // Compares references, so the test fails only when the very same config object is
            // passed for both axes.
            if (option.offsetX() == option.offsetY()) {
                throw new IllegalArgumentException(option.id() + " cannot use the same config value for X and Y");
            }
            rejectConfigReuse(option, option.offsetX());
            rejectConfigReuse(option, option.offsetY());
            OPTIONS_BY_ID.put(option.id(), option);
            OPTIONS_BY_CONFIG.put(option.offsetX(), option);
            OPTIONS_BY_CONFIG.put(option.offsetY(), option);
        }
    }

    private static void rejectConfigReuse(ButtonPositionConfigBuilder option, ModConfigSpec.ConfigValue<?> config) {
        ButtonPositionConfigBuilder existing = OPTIONS_BY_CONFIG.get(config);
        if (existing != null) {
            throw new IllegalArgumentException(option.id() + " reuses a position config already owned by "
                    + existing.id());
        }
    }

    @Nullable
    public static ButtonPositionConfigBuilder get(String id) {
        synchronized (OPTIONS_BY_ID) {
            return OPTIONS_BY_ID.get(id);
        }
    }

    public static Collection<ButtonPositionConfigBuilder> all() {
        synchronized (OPTIONS_BY_ID) {
            return List.copyOf(OPTIONS_BY_ID.values());
        }
    }

    /**
     * Records the live widget adopted by an entry on a screen; throws if another
     * entry already claims the same widget there.
     */
    private static void rememberButton(String id, Screen screen, AbstractWidget button) {
        Objects.requireNonNull(screen, "screen");
        Objects.requireNonNull(button, "button");
        synchronized (BUTTONS_BY_SCREEN) {
            Map<String, WeakReference<AbstractWidget>> screenButtons =
                    BUTTONS_BY_SCREEN.computeIfAbsent(screen, ignored -> new HashMap<>());
            // A cleared reference returns null and never matches the non-null button; entries
            // under the same id are skipped so an entry can re-record its own widget.
            for (Map.Entry<String, WeakReference<AbstractWidget>> entry : screenButtons.entrySet()) {
                if (!entry.getKey().equals(id) && entry.getValue().get() == button) {
                    throw new IllegalStateException("The same live widget is claimed by both "
                            + entry.getKey() + " and " + id);
                }
            }
            // Replaces any earlier widget recorded for this id on this screen.
            screenButtons.put(id, new WeakReference<>(button));
        }
    }

    @Nullable
    public static ButtonPositionConfigBuilder findByConfig(ModConfigSpec.ConfigValue<?> cfg) {
        // Locks OPTIONS_BY_ID because register writes OPTIONS_BY_CONFIG only while holding that
        // monitor.
        synchronized (OPTIONS_BY_ID) {
            return OPTIONS_BY_CONFIG.get(cfg);
        }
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
    public interface ScreenButtonGetter {
        @Nullable
        AbstractWidget get(Screen screen);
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

    public record Point(int x, int y) {}

    @FunctionalInterface
    public interface BasePosition {
        Point compute(int screenWidth, int screenHeight);
    }

    /**
     * Private, so every instance comes from Builder.build after its checks.
     */
    private ButtonPositionConfigBuilder(String id,
                                        ModConfigSpec.IntValue offsetX,
                                        ModConfigSpec.IntValue offsetY,
                                        ScreenPredicate screenPredicate,
                                        @Nullable Class<? extends Screen> screenType,
                                        ScreenButtonGetter buttonGetter,
                                        PreviewFactory previewFactory,
                                        ActivePredicate activePredicate,
                                        Component label,
                                        HostScreenFactory hostScreenFactory,
                                        BasePosition basePosition,
                                        Component contextLabel,
                                        @Nullable String groupKey) {
        this.id = id;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.screenPredicate = screenPredicate;
        this.buttonGetter = buttonGetter;
        this.previewFactory = previewFactory;
        this.screenType = screenType;
        this.activePredicate = activePredicate;
        this.label = label;
        this.hostScreenFactory = hostScreenFactory;
        this.basePosition = basePosition;
        this.contextLabel = contextLabel;
        this.groupKey = groupKey;
    }

    public String id() {
        return id;
    }

    public ModConfigSpec.IntValue offsetX() {
        return offsetX;
    }

    public ModConfigSpec.IntValue offsetY() {
        return offsetY;
    }

    public ScreenPredicate screenPredicate() {
        return screenPredicate;
    }

    /**
     * Tests whether the screen belongs to this option's screen family.
     */
    public boolean matches(Screen screen) {
        return screenPredicate.test(screen);
    }

    public ScreenButtonGetter buttonGetter() {
        return buttonGetter;
    }

    /**
     * Returns the cached widget for this entry while it is still a child of the
     * screen; otherwise asks the getter and caches its result if the screen
     * contains it.
     */
    @Nullable
    public AbstractWidget buttonFor(Screen screen) {
        Objects.requireNonNull(screen, "screen");
        AbstractWidget button;
        synchronized (BUTTONS_BY_SCREEN) {
            Map<String, WeakReference<AbstractWidget>> screenButtons = BUTTONS_BY_SCREEN.get(screen);
            WeakReference<AbstractWidget> reference = screenButtons == null ? null : screenButtons.get(id);
            button = reference == null ? null : reference.get();
        }
        // Only widgets still attached to the screen are used.
        if (button != null && containsChild(screen, button)) return button;

        button = buttonGetter.get(screen);
        // A widget the screen does not contain is never returned or cached.
        if (button == null || !containsChild(screen, button)) return null;
        rememberButton(id, screen, button);
        return button;
    }

    @Nullable
    public AbstractWidget bindTo(Screen screen) {
        Objects.requireNonNull(screen, "screen");
        // A non-matching screen or inactive entry leaves the widget untouched.
        if (!matches(screen) || !activePredicate.isActive()) return null;
        AbstractWidget button = buttonFor(screen);
        if (button == null) return null;

        // Example with a 320-wide screen, a 20-wide button and centre base 160: offsetX 200 gives
        // 360, clamped to 300; offsetX -200 gives -40, clamped to 0.
        Point position = position(screen.width, screen.height);
        // Math.max keeps the upper bound at 0 when the button is wider than the screen, so the
        // range never inverts.
        button.setX(Mth.clamp(position.x(), 0, Math.max(0, screen.width - button.getWidth())));
        button.setY(Mth.clamp(position.y(), 0, Math.max(0, screen.height - button.getHeight())));
        // Records the widget again even when it came from the cache; this still throws if another
        // entry claims it.
        rememberButton(id, screen, button);
        return button;
    }

    /**
     * Offsets are read at call time, so config edits show on the next bind; no clamping here.
     * Example: a 320x240 screen with the default centre base gives (160,120), and offsets (10,-5)
     * give (170,115).
     */
    public Point position(int screenWidth, int screenHeight) {
        Point base = Objects.requireNonNull(basePosition.compute(screenWidth, screenHeight), "basePosition result");
        return new Point(base.x() + offsetX.get(), base.y() + offsetY.get());
    }

    private static boolean containsChild(Screen screen, AbstractWidget button) {
        // Identity comparison, so an equal but distinct widget does not count.
        for (GuiEventListener child : screen.children()) {
            if (child == button) return true;
        }
        return false;
    }

    public PreviewFactory previewFactory() {
        return previewFactory;
    }

    /**
     * True only when the screen was declared through the Class overload with a container-screen
     * type; predicate-only declarations leave screenType null and give false.
     */
    public boolean needsPreviewContext() {
        return screenType != null && AbstractContainerScreen.class.isAssignableFrom(screenType);
    }

    public ActivePredicate activePredicate() {
        return activePredicate;
    }

    public Component label() {
        return label;
    }

    public HostScreenFactory hostScreenFactory() {
        return hostScreenFactory;
    }

    public BasePosition basePosition() {
        return basePosition;
    }

    public Component contextLabel() {
        return contextLabel;
    }

    @Nullable
    public String groupKey() {
        return groupKey;
    }

    /**
     * Starts a builder whose default base position is the screen centre.
     */
    public static Builder forButton(String id) {
        return new Builder(id);
    }

    public static Builder forButton(String id,
                                    ModConfigSpec.IntValue offsetX,
                                    ModConfigSpec.IntValue offsetY) {
        return new Builder(id).offsets(offsetX, offsetY);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseButtonPre(InputEvent.MouseButton.Pre event) {
        // Action 1 is a GLFW press; releases are ignored, and so is every click while
        // ButtonEditorSession.isActive() returns true.
        if (event.getAction() != 1 || ButtonEditorSession.isActive()) return;

        Minecraft minecraft = Minecraft.getInstance();
        Screen screen = minecraft.screen;
        // No screen or an active overlay means no clickable widgets, so the event is left alone.
        if (screen == null || minecraft.getOverlay() != null) return;

        // Converts window pixels to GUI-scaled units: a cursor at 960 in a 1920-wide window with a
        // scaled width of 480 gives 240.
        double mouseX = minecraft.mouseHandler.xpos() * minecraft.getWindow().getGuiScaledWidth()
                / minecraft.getWindow().getScreenWidth();
        double mouseY = minecraft.mouseHandler.ypos() * minecraft.getWindow().getGuiScaledHeight()
                / minecraft.getWindow().getScreenHeight();
        if (clickRegisteredButton(screen, mouseX, mouseY, event.getButton())) {
            event.setCanceled(true);
        }
    }

    /**
     * Offers the click to registered buttons, last registered first, and on a hit
     * applies the screen's usual focus and drag handling.
     */
    private static boolean clickRegisteredButton(Screen screen, double mouseX, double mouseY, int mouseButton) {
        // Walking from the end gives later-registered entries the first chance when widgets
        // overlap.
        List<ButtonPositionConfigBuilder> options = List.copyOf(all());
        for (int index = options.size() - 1; index >= 0; index--) {
            ButtonPositionConfigBuilder option = options.get(index);
            if (!option.matches(screen) || !option.activePredicate.isActive()) continue;
            AbstractWidget button = option.buttonFor(screen);
            if (button == null || !button.mouseClicked(mouseX, mouseY, mouseButton)) continue;

            // Mirrors the screen's own click bookkeeping; the screen check is needed because the
            // click may have opened another screen, which must not get focus or drag state.
            screen.afterMouseAction();
            if (Minecraft.getInstance().screen == screen) {
                screen.setFocused(button);
                // Drag state only for the left button (0).
                if (mouseButton == 0) screen.setDragging(true);
            }
            return true;
        }
        return false;
    }

    /**
     * Runs at lowest priority, after other listeners have added their widgets,
     * and places every matching registered button on the screen.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onScreenInitPost(ScreenEvent.Init.Post event) {
        Screen screen = event.getScreen();
        // all() returns a snapshot, so registrations made during binding do not affect this loop.
        for (ButtonPositionConfigBuilder option : all()) {
            option.bindTo(screen);
        }
    }

    @OnlyIn(Dist.CLIENT)
    public static final class Builder {
        private final String id;
        private ModConfigSpec.IntValue offsetX;
        private ModConfigSpec.IntValue offsetY;
        private ScreenPredicate screenPredicate;
        private ScreenButtonGetter buttonGetter;
        private PreviewFactory previewFactory;
        private Class<? extends Screen> screenType;
        /**
         * Defaults to always active.
         */
        private ActivePredicate activePredicate = () -> true;
        private Component label;
        private HostScreenFactory hostScreenFactory;
        /**
         * Integer division: a 427x240 screen gives (213,120).
         */
        private BasePosition basePosition = (width, height) -> new Point(width / 2, height / 2);
        private Component contextLabel;
        private String groupKey;
        /**
         * These flags record which required parts were declared, so build can name the missing
         * one.
         */
        private boolean screenConfigured;
        private boolean hostConfigured;
        private boolean getterConfigured;
        private boolean previewConfigured;

        private Builder(String id) {
            this.id = Objects.requireNonNull(id, "id");
            if (id.isBlank()) throw new IllegalArgumentException("Button position id cannot be blank");
        }

        public Builder offsets(ModConfigSpec.IntValue offsetX, ModConfigSpec.IntValue offsetY) {
            this.offsetX = Objects.requireNonNull(offsetX, "offsetX");
            this.offsetY = Objects.requireNonNull(offsetY, "offsetY");
            return this;
        }

        /**
         * Clears screenType, so needsPreviewContext becomes false, and sets no host; one must
         * still come from host(...).
         */
        public Builder screen(ScreenPredicate predicate) {
            screenPredicate = Objects.requireNonNull(predicate, "predicate");
            screenType = null;
            screenConfigured = true;
            return this;
        }

        /**
         * isInstance also matches subclasses; a context label set earlier is overwritten by the
         * default, so call contextLabel after this.
         */
        public <S extends Screen> Builder screen(Class<S> screenClass, Supplier<? extends S> hostFactory) {
            Objects.requireNonNull(screenClass, "screenClass");
            Objects.requireNonNull(hostFactory, "hostFactory");
            screenPredicate = screenClass::isInstance;
            screenType = screenClass;
            hostScreenFactory = hostFactory::get;
            contextLabel = defaultContextLabel(screenClass);
            screenConfigured = true;
            hostConfigured = true;
            return this;
        }

        public Builder screen(ScreenPredicate predicate, HostScreenFactory hostFactory) {
            screen(predicate);
            host(hostFactory);
            return this;
        }

        public Builder getter(ButtonGetter getter) {
            Objects.requireNonNull(getter, "getter");
            // The screen argument is discarded.
            buttonGetter = screen -> getter.get();
            getterConfigured = true;
            return this;
        }

        public Builder getter(ScreenButtonGetter getter) {
            buttonGetter = Objects.requireNonNull(getter, "getter");
            getterConfigured = true;
            return this;
        }

        public Builder preview(PreviewFactory factory) {
            previewFactory = Objects.requireNonNull(factory, "factory");
            previewConfigured = true;
            return this;
        }

        public Builder activeWhen(ActivePredicate predicate) {
            activePredicate = Objects.requireNonNull(predicate, "predicate");
            return this;
        }

        public Builder label(Component label) {
            this.label = Objects.requireNonNull(label, "label");
            return this;
        }

        public Builder contextLabel(Component label) {
            contextLabel = Objects.requireNonNull(label, "label");
            return this;
        }

        public Builder host(HostScreenFactory factory) {
            hostScreenFactory = Objects.requireNonNull(factory, "factory");
            hostConfigured = true;
            return this;
        }

        public Builder base(BasePosition basePosition) {
            this.basePosition = Objects.requireNonNull(basePosition, "basePosition");
            return this;
        }

        public Builder group(String groupKey) {
            Objects.requireNonNull(groupKey, "groupKey");
            if (groupKey.isBlank()) throw new IllegalArgumentException("Button position group cannot be blank");
            this.groupKey = groupKey;
            return this;
        }

        /**
         * Missing offsets fail here with a NullPointerException naming offsetX or offsetY; label
         * defaults to the literal id, and contextLabel to label unless a screen class or explicit
         * call set one.
         */
        public ButtonPositionConfigBuilder build() {
            if (!screenConfigured) throw new IllegalStateException(id + " must declare its screen");
            if (!hostConfigured) {
                throw new IllegalStateException(id + " must declare a host factory with screen(..., factory) or host(...)");
            }
            if (!getterConfigured) throw new IllegalStateException(id + " must declare its live button getter");
            if (!previewConfigured) throw new IllegalStateException(id + " must declare its preview factory");
            Objects.requireNonNull(offsetX, "offsetX");
            Objects.requireNonNull(offsetY, "offsetY");
            Objects.requireNonNull(screenPredicate, "screenPredicate");
            Objects.requireNonNull(buttonGetter, "buttonGetter");
            Objects.requireNonNull(previewFactory, "previewFactory");
            Objects.requireNonNull(activePredicate, "activePredicate");
            Objects.requireNonNull(hostScreenFactory, "hostScreenFactory");
            Objects.requireNonNull(basePosition, "basePosition");
            if (label == null) label = Component.literal(id);
            if (contextLabel == null) contextLabel = label;
            return new ButtonPositionConfigBuilder(id, offsetX, offsetY, screenPredicate, screenType, buttonGetter,
                    previewFactory, activePredicate, label, hostScreenFactory, basePosition, contextLabel, groupKey);
        }

        private static Component defaultContextLabel(Class<? extends Screen> screenClass) {
            if (screenClass == TitleScreen.class) return Component.translatable("booklinggear.editor.screen.title");
            if (screenClass == PauseScreen.class) return Component.translatable("booklinggear.editor.screen.pause");
            if (screenClass == OptionsScreen.class) return Component.translatable("booklinggear.editor.screen.options");
            // Inserts a space where a lowercase letter or digit meets a capital, so
            // InventoryScreen becomes "Inventory Screen".
            String name = screenClass.getSimpleName().replaceAll("(?<=[a-z0-9])(?=[A-Z])", " ");
            return Component.literal(name);
        }
    }
}
