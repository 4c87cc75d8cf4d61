/*
 * Keeps Booklinggear option buttons attached to a neighbouring widget when FancyMenu customizes a
 * screen. A placement names a reference widget, two attachment points, a pixel offset between
 * them, a normalized fallback centre and the vanilla offsets it was captured with. Placements come
 * from NBT storage or are captured at runtime after FancyMenu's layout. Before each render they
 * are resolved to absolute coordinates and written to the widget and to FancyMenu's custom X/Y,
 * and the widget's prior values are kept so they can be restored when no layout or placement
 * applies. All FancyMenu access goes through reflective handles that ensureBridge looks up once;
 * Edits stages configuration changes and commits them through patchPlacements and
 * onPlacementsCommitted.
 */
package com.galvevo.booklinggear.compatibility.fancymenu;

import com.galvevo.booklinggear.BooklingGear;
import com.galvevo.booklinggear.api.button.ButtonPositionConfigBuilder;
import com.galvevo.booklinggear.data.NbtDataStorage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Owns Booklinggear's direct integration with FancyMenu.
 *
 * <p>Vanilla button offsets are combined with persisted or runtime anchor
 * placements. When FancyMenu has an active layout for a screen, those
 * placements are resolved to absolute coordinates before every screen render.</p>
 *
 * <p>An optional {@link Placement anchor} is used only when it still exists and
 * still belongs to the same vanilla screen family.</p>
 *
 * <p>Every FancyMenu bridge call is reflective, so Booklinggear can run
 * without FancyMenu and disables the bridge if a lookup or call fails.</p>
 *
 * <p>The public API contains a handful of simple entry points:</p>
 *
 * <pre>{@code
 * if (Compat.isLayoutActive(screen)) {
 *     Compat.applyRuntimePlacement(screen, configOption, createdButton);
 * }
 * Map<String, Placement> placements = Compat.loadPlacements();
 * Compat.identifyRegisteredButtons(screen);
 * }</pre>
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "booklinggear", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class Compat {
    /**
     * Checked through ModList before any reflective lookup, so nothing FancyMenu-specific is
     * touched when the mod is absent.
     */
    private static final String FANCY_MENU_MOD_ID = "fancymenu";
    /**
     * Widgets whose FancyMenu identifier starts with this prefix are never chosen as references by
     * isCandidate, so an option button cannot anchor to a widget tagged this way.
     */
    private static final String BOOKLING_WIDGET_PREFIX = "booklinggear:";
    /**
     * Storage name passed to NbtDataStorage, together with the "booklinggear" namespace.
     */
    private static final String DATA_NAME = "menu";
    /**
     * Key of the compound that maps each option id to its serialized placement tag.
     */
    private static final String PLACEMENTS_KEY = "fancyMenuButtonPlacements";

    /**
     * Option id to FancyMenu widget identifier. registerAnchor fills it, and capture,
     * validatePlacement and the family check all consult it.
     */
    private static final Map<String, String> preferredAnchors = new HashMap<>();
    /**
     * Placements captured on a live screen plus committed upserts, keyed by option id. They are
     * not written to storage from here.
     */
    private static final Map<String, Placement> runtimePlacements = new HashMap<>();
    /**
     * Receives a capture or discard event each time a placement is captured or dropped, with a
     * nanoTime clock and a warn-level logger.
     */
    private static final AnchorDiagnostics anchorDiagnostics =
            new AnchorDiagnostics(System::nanoTime, BooklingGear.LOGGER::warn);
    /**
     * Weak keys let entries for widgets of closed screens be collected. An entry lives from a
     * widget's first override until restoreOriginalCustomization removes it.
     */
    private static final Map<AbstractWidget, OriginalCustomization> originalTargetCustomizations =
            new WeakHashMap<>();
    /**
     * Mutable copy of the stored placements, null until ensurePersistedPlacements runs. Entries
     * whose offsets or reference no longer fit are dropped here without touching storage.
     */
    private static Map<String, Placement> persistedPlacements;
    /**
     * Set once the placements compound is known to exist in storage. It is cleared again after a
     * failed patch so the check is repeated.
     */
    private static boolean placementDataInitialized;

    /**
     * Makes the reflective lookup in ensureBridge one-shot. bridgeAvailable can still flip to
     * false later through disableBridge.
     */
    private static boolean bridgeLookupDone;
    private static boolean bridgeAvailable;
    /**
     * Limits the bridge-failure warning to a single log entry however many calls fail.
     */
    private static boolean bridgeFailureReported;
    /**
     * Handles filled by ensureBridge. They are only invoked while bridgeAvailable is true, or
     * right after a successful ensureBridge.
     */
    private static Method getIdentifier;
    private static Method getCustomX;
    private static Method getCustomY;
    private static Method setCustomX;
    private static Method setCustomY;
    private static Method isHidden;
    private static Method getLayerOfScreen;
    private static Field activeLayouts;
    private static Field cachedScreenWidgetMetas;
    private static Method widgetMetaGetWidget;
    private static Method widgetMetaGetIdentifier;

    /**
     * Kept apart from the main bridge, so identify can tag widgets even when the other lookups
     * fail. The setter is nulled after any failure, which turns identify into a no-op.
     */
    private static boolean identifierLookupDone;
    private static Method widgetIdentifierSetter;

    /**
     * Optional alpha accessor, looked up once after the bridge is up. It stays null when the
     * method is absent or a call fails.
     */
    private static boolean glowAlphaLookupDone;
    private static Method glowAlphaGetter;

    /**
     * Raw position and FancyMenu custom coordinates of a widget before
     * Booklinggear overrode them. {@code null} means the coordinate was not
     * customized.
     */
    private record OriginalCustomization(
            int rawX,
            int rawY,
            @Nullable Integer customX,
            @Nullable Integer customY) {
    }

    /**
     * A screen widget paired with the FancyMenu identifier it was found under. isCandidate
     * guarantees the identifier is non-null and non-blank.
     */
    private record Candidate(AbstractWidget widget, String identifier) {
    }

    private Compat() {
    }

    /**
     * Iterates other usable widgets without exposing FancyMenu's mutable widget
     * list or requiring glow code to know about optional mixins.
     *
     * <p>Invisible, empty, FancyMenu-hidden and fully transparent widgets are
     * skipped, as is {@code excluded}.
     *
     * @param screen the screen currently rendering {@code excluded}
     * @param excluded the button that is about to be drawn
     * @param consumer receives each occluder widget
     */
    public static void forEachGlowOccluder(
            Screen screen,
            AbstractWidget excluded,
            Consumer<AbstractWidget> consumer) {
        if (screen == null || consumer == null) {
            return;
        }
        // Bridge availability decides whether FancyMenu's hidden flag and alpha are consulted.
        // Without it only visibility and size filter the widgets.
        boolean fancy = ensureBridge();
        if (fancy && !glowAlphaLookupDone) {
            glowAlphaLookupDone = true;
            try {
                glowAlphaGetter = AbstractWidget.class.getMethod("getAlphaFancyMenu");
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                glowAlphaGetter = null;
            }
        }
        for (GuiEventListener child : screen.children()) {
            if (!(child instanceof AbstractWidget widget)
                    || widget == excluded
                    || !widget.visible
                    || widget.getWidth() <= 0
                    || widget.getHeight() <= 0
                    || (fancy && bridgeHidden(widget))) {
                continue;
            }
            // A widget with alpha zero or below is skipped. If the call throws, the getter is
            // dropped and this and all later widgets are passed on without an alpha check.
            if (fancy && glowAlphaGetter != null) {
                try {
                    Object value = glowAlphaGetter.invoke(widget);
                    if (value instanceof Number
                            && ((Number) value).floatValue() <= 0.0f) {
                        continue;
                    }
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    glowAlphaGetter = null;
                }
            }
            consumer.accept(widget);
        }
    }

    /**
     * Transaction-like view over persistent vanilla-button anchor edits owned by
     * Booklinggear's configuration screens.
     *
     * <p>The editor stages anchors and removals while the screen is open, then
     * either saves all pending changes or explicitly saves only modified entries.
     * Persistence is delegated to {@link Compat#patchPlacements(Map, Set)} so edits
     * from unrelated configuration tabs are preserved.</p>
     */
    public static final class Edits {
        /**
         * Snapshot of the stored placements taken at construction. Afterwards it changes only
         * through this instance's own successful saves.
         */
        private final Map<String, Placement> original = new HashMap<>(loadPlacements());
        /**
         * An id is never in both staged and removed: stage clears the removal and reset clears the
         * staged anchor.
         */
        private final Map<String, Placement> staged = new HashMap<>();
        private final Set<String> removed = new HashSet<>();

        /**
         * @return the staged placement if available, otherwise the last saved one;
         * {@code null} after a reset is staged
         */
        @Nullable
        public Placement get(String optionId) {
            // Removal is checked first so that a staged reset hides both the staged and the saved
            // placement.
            if (removed.contains(optionId)) {
                return null;
            }
            Placement placement = staged.get(optionId);
            return placement != null ? placement : original.get(optionId);
        }

        /**
         * Stages an anchor captured from the option's current widget location.
         */
        public void stage(ButtonPositionConfigBuilder option, Placement placement) {
            Objects.requireNonNull(option, "option");
            staged.put(option.id(), Objects.requireNonNull(placement, "placement"));
            removed.remove(option.id());
        }

        /**
         * Stages removal of an option's persisted anchor.
         */
        public void reset(ButtonPositionConfigBuilder option) {
            Objects.requireNonNull(option, "option");
            staged.remove(option.id());
            removed.add(option.id());
        }

        /**
         * Whether any staged anchor changes will be written on commit.
         */
        public boolean hasChanges() {
            return !staged.isEmpty() || !removed.isEmpty();
        }

        /**
         * Whether any given option has staged anchor changes pending commit.
         */
        public boolean hasChanges(Collection<ButtonPositionConfigBuilder> options) {
            for (ButtonPositionConfigBuilder option : options) {
                if (option != null
                        && (staged.containsKey(option.id()) || removed.contains(option.id()))) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Saves all staged anchor changes captured on this instance.
         *
         * @return {@code false} if persistence was unavailable or failed; staged changes then remain pending
         */
        public boolean saveAll() {
            // Union of staged anchors and staged resets, so a single patch writes every pending
            // change.
            Set<String> optionIds = new HashSet<>(staged.keySet());
            optionIds.addAll(removed);
            return save(optionIds);
        }

        /**
         * Saves staged anchor changes for the given options.
         */
        public boolean save(Collection<ButtonPositionConfigBuilder> options) {
            // Null entries are skipped; ids with nothing staged simply contribute nothing to the
            // patch.
            Set<String> optionIds = new HashSet<>();
            for (ButtonPositionConfigBuilder option : options) {
                if (option != null) {
                    optionIds.add(option.id());
                }
            }
            return save(optionIds);
        }

        private boolean save(Set<String> optionIds) {
            Map<String, Placement> upserts = new HashMap<>();
            Set<String> removals = new HashSet<>();

            // Each staged anchor is stamped with the option's current configured offsets, so
            // getRuntimePlacement keeps accepting it only until those offsets change. A staged
            // anchor whose option is no longer registered is not written.
            for (String optionId : optionIds) {
                Placement placement = staged.get(optionId);
                ButtonPositionConfigBuilder option = ButtonPositionConfigBuilder.get(optionId);
                if (placement != null && option != null) {
                    upserts.put(optionId, placement.withSavedOffsets(
                            option.offsetX().get(),
                            option.offsetY().get()));
                }
                if (removed.contains(optionId)) {
                    removals.add(optionId);
                }
            }

            // With nothing to write this reports success and leaves staging untouched.
            if (upserts.isEmpty() && removals.isEmpty()) {
                return true;
            }
            // A failed patch returns before any cache or staging change, so the pending edits stay
            // pending for a retry.
            if (!patchPlacements(upserts, removals)) {
                return false;
            }

            // Caches are refreshed only after storage accepted the change. Then original absorbs
            // the result, and every requested id is cleared from staging, including ids that had
            // nothing to write.
            onPlacementsCommitted(upserts, removals);
            for (String optionId : removals) {
                original.remove(optionId);
            }
            original.putAll(upserts);
            for (String optionId : optionIds) {
                staged.remove(optionId);
                removed.remove(optionId);
            }
            return true;
        }
    }

    /**
     * Registers a preferred reference button for an option.
     *
     * <p>The identifier belongs to FancyMenu and is used only if the widget is
     * still present in the same vanilla screen family.</p>
     *
     * @throws IllegalArgumentException if the option is unknown
     * @throws IllegalStateException if a different preferred anchor was already registered
     */
    public static void registerAnchor(String optionId, String widgetIdentifier) {
        optionId = requireNonBlank(optionId, "optionId");
        widgetIdentifier = requireNonBlank(widgetIdentifier, "widgetIdentifier");
        if (ButtonPositionConfigBuilder.get(optionId) == null) {
            throw new IllegalArgumentException(
                    "Cannot register a FancyMenu anchor for unknown option " + optionId);
        }
        // Registering the same identifier again is a no-op, while any different identifier for the
        // same option throws below.
        String previous = preferredAnchors.get(optionId);
        if (widgetIdentifier.equals(previous)) {
            return;
        }
        if (previous != null) {
            throw new IllegalStateException(
                    optionId + " already uses FancyMenu anchor " + previous);
        }
        preferredAnchors.put(optionId, widgetIdentifier);
        // Drops a placement captured before the preference existed, so the next after-layout pass
        // can capture against the preferred anchor.
        runtimePlacements.remove(optionId);
    }

    private static String requireNonBlank(String value, String name) {
        Objects.requireNonNull(value, name);
        if (value.isBlank()) {
            throw new IllegalArgumentException(name + " cannot be blank");
        }
        return value;
    }

    /**
     * @return the explicitly registered preferred anchor for an option
     */
    @Nullable
    public static String preferredAnchor(ButtonPositionConfigBuilder option) {
        return preferredAnchors.get(Objects.requireNonNull(option, "option").id());
    }

    /**
     * Loads persisted anchor placements.
     *
     * @return an immutable mapping from option identifier to placement
     */
    public static Map<String, Placement> loadPlacements() {
        // Creates the empty placements section first if needed, so later patches find it.
        ensurePlacementData();
        CompoundTag menu = NbtDataStorage.load("booklinggear", DATA_NAME);
        // Vanilla getCompound yields an empty compound when the key is missing or not a compound,
        // so a fresh store loads as an empty map.
        CompoundTag stored = menu.getCompound(PLACEMENTS_KEY);
        Map<String, Placement> placements = new HashMap<>();
        for (String optionId : stored.getAllKeys()) {
            // Entries that are not compounds, or that Placement.fromTag rejects by returning null,
            // are skipped instead of failing the whole load.
            if (!stored.contains(optionId, Tag.TAG_COMPOUND)) {
                continue;
            }
            Placement placement = Placement.fromTag(stored.getCompound(optionId));
            if (placement != null) {
                placements.put(optionId, placement);
            }
        }
        return Map.copyOf(placements);
    }

    /**
     * Applies anchor changes while preserving unrelated entries in the shared
     * menu NBT data.
     *
     * @return {@code false} when NBT persistence was unavailable or failed
     */
    public static boolean patchPlacements(Map<String, Placement> upserts, Set<String> removals) {
        Objects.requireNonNull(upserts, "upserts");
        Objects.requireNonNull(removals, "removals");
        ensurePlacementData();
        // Removals run before upserts, so an id present in both ends up written with the upsert
        // value.
        boolean saved = NbtDataStorage.update("booklinggear", DATA_NAME, menu -> {
            CompoundTag stored = menu.getCompound(PLACEMENTS_KEY);
            for (String optionId : removals) {
                stored.remove(Objects.requireNonNull(optionId, "optionId"));
            }
            for (Map.Entry<String, Placement> entry : upserts.entrySet()) {
                String optionId = Objects.requireNonNull(entry.getKey(), "optionId");
                Placement placement = Objects.requireNonNull(entry.getValue(), "placement");
                stored.put(optionId, placement.toTag());
            }
            // Written back because getCompound returns a detached new tag when the section was
            // missing; without this, the edits would be lost.
            menu.put(PLACEMENTS_KEY, stored);
        });
        if (!saved) {
            // Reset the initialization marker so the next persistence operation
            // checks for the placements section again.
            placementDataInitialized = false;
        }
        return saved;
    }

    /**
     * Synchronized so concurrent callers cannot both write the marker. A successful check or write
     * is cached until a patch fails.
     */
    private static synchronized void ensurePlacementData() {
        if (placementDataInitialized) {
            return;
        }
        CompoundTag menu = NbtDataStorage.load("booklinggear", DATA_NAME);
        if (menu.contains(PLACEMENTS_KEY, Tag.TAG_COMPOUND)) {
            placementDataInitialized = true;
            return;
        }
        // A failed marker write is retried on the next persistence operation.
        placementDataInitialized = NbtDataStorage.update(
                "booklinggear",
                DATA_NAME,
                data -> data.put(PLACEMENTS_KEY, new CompoundTag()));
    }

    /**
     * Sets FancyMenu's widget identifier on a widget when FancyMenu is loaded.
     */
    public static void identify(AbstractWidget widget, String identifier) {
        Objects.requireNonNull(widget, "widget");
        Objects.requireNonNull(identifier, "identifier");
        // Checks ModList on every call instead of the bridge, so tagging works even if the main
        // bridge failed.
        if (!ModList.get().isLoaded(FANCY_MENU_MOD_ID)) {
            return;
        }
        try {
            Method setter = widgetIdentifierSetter;
            // The lookup runs only once. If getMethod throws, the flag is already set, so the
            // setter stays null and later calls skip tagging.
            if (!identifierLookupDone) {
                identifierLookupDone = true;
                setter = AbstractWidget.class.getMethod(
                        "setWidgetIdentifierFancyMenu", String.class);
                widgetIdentifierSetter = setter;
            }
            if (setter != null) {
                setter.invoke(widget, identifier);
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            widgetIdentifierSetter = null;
            BooklingGear.LOGGER.debug("FancyMenu widget identifier bridge is unavailable", exception);
        }
    }

    /**
     * Tags all actively registered option buttons currently present on
     * {@code screen} with their option identifiers.
     */
    public static void identifyRegisteredButtons(@Nullable Screen screen) {
        if (screen == null || !ModList.get().isLoaded(FANCY_MENU_MOD_ID)) {
            return;
        }
        for (ButtonPositionConfigBuilder option : ButtonPositionConfigBuilder.all()) {
            // Only options that match this screen and whose active predicate holds are tagged; the
            // widget comes from option.bindTo, and options without one are skipped.
            if (!option.matches(screen) || !option.activePredicate().isActive()) {
                continue;
            }
            AbstractWidget target = option.bindTo(screen);
            if (target != null) {
                identify(target, option.id());
            }
        }
    }

    /**
     * Tags FancyMenu identifiers after a screen has finished its widget layout.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onScreenInitPost(ScreenEvent.Init.Post event) {
        // LOWEST priority runs this after other handlers of the init event, once the screen's
        // widgets exist.
        identifyRegisteredButtons(event.getScreen());
    }

    /**
     * Reapplies resolved absolute coordinates before each screen render.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onScreenRenderPre(ScreenEvent.Render.Pre event) {
        // receiveCanceled keeps placements applied even when another handler cancelled the
        // pre-render event.
        applyRuntimePlacements(event.getScreen(), false);
    }

    /**
     * Applies runtime placements after FancyMenu's layout, capturing an anchor
     * from the current widget position where none exists yet.
     */
    public static void applyRuntimePlacementsAfterLayout(Screen screen) {
        applyRuntimePlacements(screen, true);
    }

    private static void applyRuntimePlacements(Screen screen, boolean captureMissingPlacement) {
        if (screen == null) {
            return;
        }

        for (ButtonPositionConfigBuilder option : ButtonPositionConfigBuilder.all()) {
            if (!option.matches(screen) || !option.activePredicate().isActive()) {
                continue;
            }

            // buttonFor is tried first, with bindTo as the fallback. Options without a widget on
            // this screen are left alone.
            AbstractWidget target = option.buttonFor(screen);
            if (target == null) {
                target = option.bindTo(screen);
            }
            if (target == null) {
                continue;
            }
            // Only the after-layout path may capture a new anchor; the per-frame path only applies
            // or restores.
            if (captureMissingPlacement) {
                applyRuntimePlacementAfterFancyMenu(screen, option, target);
            } else {
                applyRuntimePlacement(screen, option, target);
            }
        }
    }

    /**
     * @return {@code true} only when FancyMenu is present and the current
     * screen's customization layer has active layouts
     */
    public static boolean isLayoutActive(@Nullable Screen screen) {
        return screen != null && ensureBridge() && hasActiveLayout(screen);
    }

    /**
     * Checks FancyMenu's current layer cache without keeping a layer object.
     */
    public static boolean isCurrentScreenLayer(Object layer, @Nullable Screen screen) {
        if (layer == null || screen == null || !ensureBridge()) {
            return false;
        }
        try {
            // Compared by identity with the layer FancyMenu currently maps to the screen; a lookup
            // failure disables the bridge.
            return getLayerOfScreen.invoke(null, screen) == layer;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            disableBridge(exception);
            return false;
        }
    }

    /**
     * Applies dynamic Booklinggear offsets through FancyMenu's runtime absolute
     * customization.
     *
     * <p>When no active FancyMenu layout matches the screen, or no valid
     * placement is available, the widget's original position and custom
     * coordinates are restored.</p>
     */
    public static void applyRuntimePlacement(
            Screen screen,
            ButtonPositionConfigBuilder option,
            AbstractWidget target) {
        applyRuntimePlacement(screen, option, target, false);
    }

    /**
     * Applies placement after FancyMenu's screen customization initialization,
     * creating an initial anchor from the vanilla-offset widget position if one
     * does not already exist.
     */
    public static void applyRuntimePlacementAfterFancyMenu(
            Screen screen,
            ButtonPositionConfigBuilder option,
            AbstractWidget target) {
        applyRuntimePlacement(screen, option, target, true);
    }

    private static void applyRuntimePlacement(
            Screen screen,
            ButtonPositionConfigBuilder option,
            AbstractWidget target,
            boolean captureMissingPlacement) {
        Objects.requireNonNull(screen, "screen");
        Objects.requireNonNull(option, "option");
        Objects.requireNonNull(target, "target");
        // Tagging happens before the bridge check, so the widget carries its option id for
        // FancyMenu even when placement is unavailable.
        identify(target, option.id());

        if (!ensureBridge()) {
            return;
        }
        // Without an active layout any earlier override is undone, leaving the vanilla-offset
        // position.
        if (!hasActiveLayout(screen)) {
            restoreOriginalCustomization(target);
            return;
        }

        int offsetX = option.offsetX().get();
        int offsetY = option.offsetY().get();
        // Order matters: the offset check picks a cached placement, then validation may discard
        // it, and only then is capture considered.
        Placement placement = getRuntimePlacement(option, offsetX, offsetY);
        placement = validatePlacement(screen, target, option, placement);
        // The widget's current position, already shifted by its vanilla offsets, becomes the
        // rectangle that the new anchor reproduces.
        if (placement == null && captureMissingPlacement) {
            placement = capture(
                    screen, target, target.getX(), target.getY(), offsetX, offsetY,
                    preferredAnchor(option));
            if (placement != null) {
                runtimePlacements.put(option.id(), placement);
                anchorDiagnostics.captured(screen, option.id(), placement.referenceWidgetId());
            }
        }
        if (placement == null) {
            restoreOriginalCustomization(target);
            return;
        }

        // A null result means the bridge or layout went away during resolution, so the override is
        // undone.
        ButtonPositionConfigBuilder.Point resolved = resolve(screen, target, placement);
        if (resolved == null) {
            restoreOriginalCustomization(target);
            return;
        }

        applyCustomPosition(target, resolved.x(), resolved.y());
    }

    /**
     * Returns the runtime placement only while its captured vanilla offsets
     * match the current offset configuration.
     */
    @Nullable
    public static Placement getRuntimePlacement(
            ButtonPositionConfigBuilder option,
            int offsetX,
            int offsetY) {
        if (!ensureBridge()) {
            return null;
        }
        // Stored placements take precedence over runtime ones for the same option.
        ensurePersistedPlacements();
        Placement persisted = persistedPlacements.get(option.id());
        if (persisted != null && persisted.matchesOffsets(offsetX, offsetY)) {
            return persisted;
        }
        // When matchesOffsets rejects the current offsets, the entry is dropped from the in-memory
        // cache only; storage keeps it, but this cache is not reloaded.
        if (persisted != null) {
            persistedPlacements.remove(option.id());
        }
        Placement runtime = runtimePlacements.get(option.id());
        if (runtime != null && runtime.matchesOffsets(offsetX, offsetY)) {
            return runtime;
        }
        if (runtime != null) {
            runtimePlacements.remove(option.id());
        }
        return null;
    }

    /**
     * Discards cached placement state whose reference belongs to another
     * vanilla screen family, was superseded by an available preferred anchor,
     * or is missing from the current screen.
     */
    @Nullable
    public static Placement validatePlacement(
            Screen screen,
            AbstractWidget target,
            ButtonPositionConfigBuilder option,
            @Nullable Placement placement) {
        if (placement == null) {
            return null;
        }
        // The family check needs no bridge, so a cross-family placement is discarded even when
        // FancyMenu is unavailable.
        if (!isPlacementReferenceCompatible(option, placement)) {
            return discardMismatchedPlacement(
                    screen, option, placement, "reference belongs to a different vanilla menu family");
        }
        if (!ensureBridge() || !hasActiveLayout(screen)) {
            return null;
        }
        String preferredReference = preferredAnchor(option);
        // A placement made against a fallback reference is replaced once the preferred anchor
        // appears on this screen, letting the after-layout pass capture against it.
        if (preferredReference != null
                && !preferredReference.equals(placement.referenceWidgetId())
                && findCandidate(screen, target, preferredReference, false) != null) {
            return discardMismatchedPlacement(
                    screen, option, placement, "preferred anchor became available");
        }
        // References are looked up without requiring a customized position, so a reference stays
        // valid even if FancyMenu no longer overrides its coordinates.
        if (findCandidate(screen, target, placement.referenceWidgetId(), false) != null) {
            return placement;
        }
        if (candidates(screen, target, false).isEmpty()) {
            // No candidate widgets are available at all; keep the placement
            // instead of discarding it.
            return placement;
        }
        return discardMismatchedPlacement(
                screen, option, placement, "reference is missing from the current screen");
    }

    @Nullable
    private static Placement discardMismatchedPlacement(
            Screen screen,
            ButtonPositionConfigBuilder option,
            Placement placement,
            String reason) {
        ensurePersistedPlacements();
        // Two-argument remove only drops the entry while it still equals this placement, so a
        // newer placement under the same id survives. Both maps are checked.
        boolean removed = persistedPlacements.remove(option.id(), placement);
        removed |= runtimePlacements.remove(option.id(), placement);
        if (removed) {
            // Reported only when something was actually dropped, so repeated validation of an
            // already-removed placement stays silent.
            anchorDiagnostics.discarded(screen, option.id(), placement.referenceWidgetId(), reason);
        }
        // Always null, so callers can return this call directly as the validated placement.
        return null;
    }

    @Nullable
    private static String vanillaScreenFamily(@Nullable String identifier) {
        if (identifier == null) {
            return null;
        }
        // Only these two prefixes are recognized; any other identifier has no family and is
        // treated as compatible with everything.
        if (identifier.startsWith("mc_titlescreen_")) {
            return "mc_titlescreen_";
        }
        if (identifier.startsWith("mc_pausescreen_")) {
            return "mc_pausescreen_";
        }
        return null;
    }

    /**
     * @return {@code true} unless the placement's reference and the option's
     * preferred anchor belong to different known vanilla screen families
     */
    public static boolean isPlacementReferenceCompatible(
            ButtonPositionConfigBuilder option, Placement placement) {
        return areReferenceFamiliesCompatible(
                preferredAnchor(option), placement.referenceWidgetId());
    }

    private static boolean areReferenceFamiliesCompatible(
            @Nullable String preferredReference,
            String reference) {
        // Example: preferred "mc_titlescreen_a" and reference "mc_pausescreen_b" differ and fail;
        // a null preference or an unprefixed reference passes.
        String expectedFamily = vanillaScreenFamily(preferredReference);
        String actualFamily = vanillaScreenFamily(reference);
        return expectedFamily == null || actualFamily == null
                || expectedFamily.equals(actualFamily);
    }

    /**
     * Updates the cached persisted and runtime placements after a successful
     * save.
     */
    public static void onPlacementsCommitted(
            Map<String, Placement> upserts,
            Set<String> removals) {
        // Called only after storage accepted the patch, so the caches reflect what was written.
        Objects.requireNonNull(upserts, "upserts");
        Objects.requireNonNull(removals, "removals");
        ensurePersistedPlacements();
        for (String optionId : removals) {
            persistedPlacements.remove(optionId);
            runtimePlacements.remove(optionId);
        }
        // Upserts also go into the runtime map, so a committed anchor still applies if its cached
        // copy is later dropped.
        persistedPlacements.putAll(upserts);
        runtimePlacements.putAll(upserts);
    }

    /**
     * Captures an anchor from a resolved vanilla-offset target rectangle.
     */
    @Nullable
    public static Placement capture(
            Screen screen,
            AbstractWidget target,
            int desiredX,
            int desiredY,
            int offsetX,
            int offsetY,
            @Nullable String preferredReferenceId) {
        if (!ensureBridge() || !hasActiveLayout(screen)) {
            return null;
        }

        Candidate reference = null;
        // The preferred anchor is accepted whether or not FancyMenu customized its position.
        if (preferredReferenceId != null && !preferredReferenceId.isBlank()) {
            reference = findCandidate(screen, target, preferredReferenceId, false);
        }
        if (reference == null) {
            // Fallback references must carry a FancyMenu custom X or Y and belong to the preferred
            // anchor's screen family, if it has one.
            List<Candidate> candidates = candidates(screen, target, true).stream()
                    .filter(candidate -> areReferenceFamiliesCompatible(
                            preferredReferenceId, candidate.identifier()))
                    .toList();
            if (candidates.isEmpty()) {
                return null;
            }
            // Fall back to the nearest compatible widget with a customized position.
            reference = nearestCandidate(candidates, target, desiredX, desiredY);
        }
        if (reference == null) {
            return null;
        }

        AbstractWidget anchor = reference.widget();
        // Sizes are raised to at least 1, so zero-sized widgets still give meaningful edge tests
        // and normalized centres.
        int targetWidth = Math.max(1, target.getWidth());
        int targetHeight = Math.max(1, target.getHeight());
        int anchorX = anchor.getX();
        int anchorY = anchor.getY();
        int anchorWidth = Math.max(1, anchor.getWidth());
        int anchorHeight = Math.max(1, anchor.getHeight());

        int targetHorizontal;
        int anchorHorizontal;
        // Column 0, 1 and 2 mean left, centre and right. Example: anchor x 100 width 200 and
        // target x 310 width 20 give 310 >= 300, so the target's left edge (0) attaches to the
        // anchor's right edge (2); overlapping ranges attach centre to centre.
        if (desiredX + targetWidth <= anchorX) {
            targetHorizontal = 2;
            anchorHorizontal = 0;
        } else if (desiredX >= anchorX + anchorWidth) {
            targetHorizontal = 0;
            anchorHorizontal = 2;
        } else {
            targetHorizontal = 1;
            anchorHorizontal = 1;
        }

        int targetVertical;
        int anchorVertical;
        // Rows use the same rule vertically: a target entirely above pairs its bottom with the
        // anchor's top, and one entirely below pairs its top with the anchor's bottom.
        if (desiredY + targetHeight <= anchorY) {
            targetVertical = 2;
            anchorVertical = 0;
        } else if (desiredY >= anchorY + anchorHeight) {
            targetVertical = 0;
            anchorVertical = 2;
        } else {
            targetVertical = 1;
            anchorVertical = 1;
        }

        Placement.AttachmentPoint referenceAttachment = attachment(anchorHorizontal, anchorVertical);
        Placement.AttachmentPoint targetAttachment = attachment(targetHorizontal, targetVertical);
        // The stored offset is the distance from the anchor's attachment point to the target's,
        // measured with AttachmentPoint.offsetX/Y; resolve adds it back to reproduce the same
        // target position.
        int attachmentOffsetX = desiredX
                + targetAttachment.offsetX(targetWidth)
                - anchorX
                - referenceAttachment.offsetX(anchorWidth);
        int attachmentOffsetY = desiredY
                + targetAttachment.offsetY(targetHeight)
                - anchorY
                - referenceAttachment.offsetY(anchorHeight);
        // Centre of the target as a screen fraction, used by resolve when the reference is
        // missing. Example: x 310, width 20 on a width of 400 gives 320 / 400 = 0.8.
        double normalizedX = (desiredX + targetWidth / 2.0) / Math.max(1, screen.width);
        double normalizedY = (desiredY + targetHeight / 2.0) / Math.max(1, screen.height);

        return new Placement(reference.identifier(), referenceAttachment, targetAttachment,
                attachmentOffsetX, attachmentOffsetY, normalizedX, normalizedY, offsetX, offsetY);
    }

    /**
     * Resolves an anchor against the current reference widget. Missing,
     * hidden or otherwise ineligible references fall back to the saved
     * normalised coordinates. The result is clamped to the screen.
     */
    @Nullable
    public static ButtonPositionConfigBuilder.Point resolve(
            Screen screen,
            AbstractWidget target,
            Placement placement) {
        if (!ensureBridge() || !hasActiveLayout(screen)) {
            return null;
        }

        Candidate reference = findCandidate(
                screen, target, placement.referenceWidgetId(), false);
        int targetWidth = Math.max(1, target.getWidth());
        int targetHeight = Math.max(1, target.getHeight());
        int x;
        int y;
        // Inverts capture's formula: anchor position plus its attachment offset plus the stored
        // offset, minus the target's attachment offset, gives the target's top-left.
        if (reference != null) {
            AbstractWidget anchor = reference.widget();
            x = anchor.getX()
                    + placement.referenceAttachment().offsetX(anchor.getWidth())
                    + placement.attachmentOffsetX()
                    - placement.targetAttachment().offsetX(targetWidth);
            y = anchor.getY()
                    + placement.referenceAttachment().offsetY(anchor.getHeight())
                    + placement.attachmentOffsetY()
                    - placement.targetAttachment().offsetY(targetHeight);
        } else {
            // The fallback puts the target's centre on the saved fraction. Example: 0.8 on a width
            // of 500 with target width 20 gives round(400 - 10) = 390.
            x = (int) Math.round(placement.normalizedX() * screen.width - targetWidth / 2.0);
            y = (int) Math.round(placement.normalizedY() * screen.height - targetHeight / 2.0);
        }

        // The upper bound is floored at 0, so a target wider than the screen is pinned to 0
        // instead of giving an inverted clamp range.
        x = Mth.clamp(x, 0, Math.max(0, screen.width - targetWidth));
        y = Mth.clamp(y, 0, Math.max(0, screen.height - targetHeight));
        return new ButtonPositionConfigBuilder.Point(x, y);
    }

    private static Candidate nearestCandidate(
            List<Candidate> candidates,
            AbstractWidget target,
            int targetX,
            int targetY) {
        int targetWidth = Math.max(1, target.getWidth());
        int targetHeight = Math.max(1, target.getHeight());
        Candidate best = null;
        // Ranking runs on squared edge gap, then squared centre distance, then identifier order,
        // so ties resolve the same way on every call.
        long bestGap = Long.MAX_VALUE;
        long bestCenter = Long.MAX_VALUE;
        for (Candidate candidate : candidates) {
            AbstractWidget widget = candidate.widget();
            int gapX = rectangleGap(targetX, targetX + targetWidth,
                    widget.getX(), widget.getX() + widget.getWidth());
            int gapY = rectangleGap(targetY, targetY + targetHeight,
                    widget.getY(), widget.getY() + widget.getHeight());
            // Squares are taken in long, so large coordinates cannot overflow int.
            long gap = (long) gapX * gapX + (long) gapY * gapY;
            // Doubled centres keep the centre distance in whole numbers without halving odd
            // widths.
            long targetCenterX2 = 2L * targetX + targetWidth;
            long targetCenterY2 = 2L * targetY + targetHeight;
            long widgetCenterX2 = 2L * widget.getX() + widget.getWidth();
            long widgetCenterY2 = 2L * widget.getY() + widget.getHeight();
            long centerX = targetCenterX2 - widgetCenterX2;
            long centerY = targetCenterY2 - widgetCenterY2;
            long center = centerX * centerX + centerY * centerY;
            if (best == null || gap < bestGap || gap == bestGap
                    && (center < bestCenter || center == bestCenter
                    && candidate.identifier().compareTo(best.identifier()) < 0)) {
                best = candidate;
                bestGap = gap;
                bestCenter = center;
            }
        }
        return best;
    }

    private static int rectangleGap(
            int firstStart, int firstEnd,
            int secondStart, int secondEnd) {
        // Ranges that touch or overlap give 0. Example: [0,20] and [20,40] give 0, while [0,20]
        // and [30,50] give 10.
        if (firstEnd < secondStart) {
            return secondStart - firstEnd;
        }
        if (secondEnd < firstStart) {
            return firstStart - secondEnd;
        }
        return 0;
    }

    private static Placement.AttachmentPoint attachment(int horizontal, int vertical) {
        // Selects the constant by declaration order, with index vertical * 3 + horizontal; both
        // inputs must be 0 to 2, as capture produces. Example: (2, 1) gives index 5.
        return Placement.AttachmentPoint.values()[vertical * 3 + horizontal];
    }

    @Nullable
    private static Candidate findCandidate(
            Screen screen,
            AbstractWidget excluded,
            String identifier,
            boolean requireCustomizedPosition) {
        for (Candidate candidate : candidates(screen, excluded, requireCustomizedPosition)) {
            if (identifier.equals(candidate.identifier())) {
                return candidate;
            }
        }
        return null;
    }

    private static List<Candidate> candidates(
            Screen screen,
            AbstractWidget excluded,
            boolean requireCustomizedPosition) {
        List<Candidate> candidates = new ArrayList<>();
        // Identity sets compare widgets by reference, independent of any equals override.
        Set<AbstractWidget> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<AbstractWidget> screenWidgets = Collections.newSetFromMap(new IdentityHashMap<>());
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget widget) {
                screenWidgets.add(widget);
            }
        }
        // First pass: FancyMenu's cached metas for this screen's layer, limited to widgets still
        // among the screen's children. Any failure disables the bridge and yields an empty list.
        try {
            Object layer = getLayerOfScreen.invoke(null, screen);
            Object metas = layer != null ? cachedScreenWidgetMetas.get(layer) : null;
            if (metas instanceof Iterable<?> iterable) {
                for (Object meta : iterable) {
                    Object widgetValue = widgetMetaGetWidget.invoke(meta);
                    Object identifierValue = widgetMetaGetIdentifier.invoke(meta);
                    if (widgetValue instanceof AbstractWidget widget
                            && identifierValue instanceof String identifier
                            && screenWidgets.contains(widget)
                            && isCandidate(widget, identifier, excluded, requireCustomizedPosition)) {
                        candidates.add(new Candidate(widget, identifier));
                        seen.add(widget);
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            disableBridge(exception);
            return List.of();
        }

        // Second pass: remaining children not found through the metas, identified through the
        // widget's own FancyMenu identifier getter.
        for (GuiEventListener child : screen.children()) {
            if (!(child instanceof AbstractWidget widget) || seen.contains(widget)) {
                continue;
            }
            String identifier = bridgeIdentifier(widget);
            if (!isCandidate(widget, identifier, excluded, requireCustomizedPosition)) {
                continue;
            }
            candidates.add(new Candidate(widget, identifier));
        }
        return candidates;
    }

    private static boolean isCandidate(
            AbstractWidget widget,
            @Nullable String identifier,
            AbstractWidget excluded,
            boolean requireCustomizedPosition) {
        // Requiring a customized position means FancyMenu has a custom X or Y set for the widget.
        return widget != excluded
                && widget.visible
                && widget.getWidth() > 0
                && widget.getHeight() > 0
                && !bridgeHidden(widget)
                && identifier != null
                && !identifier.isBlank()
                && !identifier.startsWith(BOOKLING_WIDGET_PREFIX)
                && (!requireCustomizedPosition
                || bridgeCustomX(widget) != null || bridgeCustomY(widget) != null);
    }

    private static void applyCustomPosition(AbstractWidget target, int x, int y) {
        // Records the pre-override state only on the first application, so per-frame reapplication
        // never records Booklinggear's own coordinates as the original.
        originalTargetCustomizations.computeIfAbsent(target,
                ignored -> new OriginalCustomization(
                        target.getX(), target.getY(),
                        bridgeCustomX(target), bridgeCustomY(target)));
        try {
            // Both the raw widget position and FancyMenu's custom coordinates are set, so either
            // source gives the resolved spot.
            target.setX(x);
            target.setY(y);
            setCustomX.invoke(target, (Object) x);
            setCustomY.invoke(target, (Object) y);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            disableBridge(exception);
        }
    }

    private static void restoreOriginalCustomization(AbstractWidget target) {
        // Removing first makes this a no-op for widgets that were never overridden or were already
        // restored.
        OriginalCustomization original = originalTargetCustomizations.remove(target);
        if (original == null || !ensureBridge()) {
            return;
        }
        try {
            target.setX(original.rawX());
            target.setY(original.rawY());
            // Recorded null custom values are passed back as they were, restoring the uncustomized
            // state.
            setCustomX.invoke(target, original.customX());
            setCustomY.invoke(target, original.customY());
        } catch (ReflectiveOperationException | RuntimeException exception) {
            disableBridge(exception);
        }
    }

    @Nullable
    private static String bridgeIdentifier(AbstractWidget widget) {
        Object value = invokeGetter(getIdentifier, widget);
        return value instanceof String string ? string : null;
    }

    @Nullable
    private static Integer bridgeCustomX(AbstractWidget widget) {
        Object value = invokeGetter(getCustomX, widget);
        return value instanceof Integer integer ? integer : null;
    }

    @Nullable
    private static Integer bridgeCustomY(AbstractWidget widget) {
        Object value = invokeGetter(getCustomY, widget);
        return value instanceof Integer integer ? integer : null;
    }

    private static boolean bridgeHidden(AbstractWidget widget) {
        Object value = invokeGetter(isHidden, widget);
        return value instanceof Boolean bool && bool;
    }

    @Nullable
    private static Object invokeGetter(@Nullable Method method, AbstractWidget widget) {
        // Checks the flag instead of calling ensureBridge, so a getter never triggers the lookup
        // and returns null once the bridge is disabled.
        if (method == null || !bridgeAvailable) {
            return null;
        }
        try {
            return method.invoke(widget);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            disableBridge(exception);
            return null;
        }
    }

    private static boolean ensureBridge() {
        if (bridgeLookupDone) {
            return bridgeAvailable;
        }
        bridgeLookupDone = true;
        // Without FancyMenu the bridge stays off without calling disableBridge, so no warning is
        // logged.
        if (!ModList.get().isLoaded(FANCY_MENU_MOD_ID)) {
            return false;
        }
        try {
            // Every handle must resolve, and bridgeAvailable is set only after the last one, so a
            // single missing member disables the whole bridge.
            getIdentifier = AbstractWidget.class.getMethod("getWidgetIdentifierFancyMenu");
            getCustomX = AbstractWidget.class.getMethod("getCustomXFancyMenu");
            getCustomY = AbstractWidget.class.getMethod("getCustomYFancyMenu");
            setCustomX = AbstractWidget.class.getMethod("setCustomXFancyMenu", Integer.class);
            setCustomY = AbstractWidget.class.getMethod("setCustomYFancyMenu", Integer.class);
            isHidden = AbstractWidget.class.getMethod("isHiddenFancyMenu");
            Class<?> layerHandler = Class.forName(
                    "de.keksuccino.fancymenu.customization.layer.ScreenCustomizationLayerHandler");
            Class<?> layerClass = Class.forName(
                    "de.keksuccino.fancymenu.customization.layer.ScreenCustomizationLayer");
            Class<?> widgetMetaClass = Class.forName(
                    "de.keksuccino.fancymenu.customization.widget.WidgetMeta");
            getLayerOfScreen = layerHandler.getMethod("getLayerOfScreen", Screen.class);
            activeLayouts = layerClass.getField("activeLayouts");
            cachedScreenWidgetMetas = layerClass.getField("cachedScreenWidgetMetas");
            widgetMetaGetWidget = widgetMetaClass.getMethod("getWidget");
            widgetMetaGetIdentifier = widgetMetaClass.getMethod("getIdentifier");
            bridgeAvailable = true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            disableBridge(exception);
        }
        return bridgeAvailable;
    }

    private static void disableBridge(Throwable throwable) {
        if (!bridgeFailureReported) {
            bridgeFailureReported = true;
            BooklingGear.LOGGER.warn(
                    "FancyMenu responsive button placement has been disabled because its "
                            + "compatibility bridge failed", throwable);
        }
        // bridgeLookupDone stays true, so ensureBridge keeps returning false and every bridge
        // feature stays off.
        bridgeAvailable = false;
    }

    private static boolean hasActiveLayout(Screen screen) {
        if (!ensureBridge()) {
            return false;
        }
        try {
            Object layer = getLayerOfScreen.invoke(null, screen);
            // A screen without a FancyMenu layer counts as having no active layout.
            if (layer == null) {
                return false;
            }
            Object layouts = activeLayouts.get(layer);
            // A missing or non-collection field value, or an empty collection, counts as no active
            // layout.
            return layouts instanceof Collection<?> collection && !collection.isEmpty();
        } catch (ReflectiveOperationException | RuntimeException exception) {
            disableBridge(exception);
            return false;
        }
    }

    private static void ensurePersistedPlacements() {
        if (persistedPlacements == null) {
            // Copied because loadPlacements returns an immutable map while this cache is edited in
            // place.
            persistedPlacements = new HashMap<>(loadPlacements());
        }
    }

}
