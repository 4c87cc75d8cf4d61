/*
 * Keeps a scaled, letterboxed copy of a host screen in which the button of each configured option
 * can be dragged, nudged with the arrow keys, snapped to a grid or typed into place. Edits stay in
 * per-option working maps and sets until applyAllOffsetsToParent pushes them to the parent
 * ConfigScreen. The expected order is the constructor, then init, then optionally useLiveHost
 * followed by refreshAfterLiveHostLayout and the texture setters. Each frame, renderBehindWidgets
 * runs before renderAboveWidgets. Every input path moves previewButton and then goes through
 * notifyPositionChanged, which clamps the button, records the offset, recaptures any FancyMenu
 * placement and refreshes the toolbar. The nested PreviewTransition copies the outgoing preview
 * out of the main framebuffer and fades and slides it away when the option changes.
 */
package com.galvevo.booklinggear.screen.drag;

import com.galvevo.booklinggear.BooklingGear;
import com.galvevo.booklinggear.ModConfiguration;
import com.galvevo.booklinggear.api.button.ButtonPositionConfigBuilder;
import com.galvevo.booklinggear.compatibility.fancymenu.Compat;
import com.galvevo.booklinggear.compatibility.fancymenu.Placement;
import com.galvevo.booklinggear.screen.config.ConfigScreen;
import com.galvevo.booklinggear.util.screen.glow.ButtonGlow;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/// Scaled drag-and-drop preview for positioning configurable screen buttons.
@OnlyIn(Dist.CLIENT)
public class ButtonPositionPreview {


    /**
     * Grid spacing is in logical pixels. OFF has spacing 0, which hasGrid treats as no grid, and
     * mouseDragged passes the same spacing to the drag helper even when it is 0.
     */
    public enum GridMode {
        OFF(0, Component.translatable("booklinggear.gui.off")),
        ONE(1, Component.translatable("booklinggear.editor.grid.pixels", 1)),
        FIVE(5, Component.translatable("booklinggear.editor.grid.pixels", 5)),
        TEN(10, Component.translatable("booklinggear.editor.grid.pixels", 10)),
        TWENTY(20, Component.translatable("booklinggear.editor.grid.pixels", 20));

        private final int spacing;
        private final Component label;

        GridMode(int spacing, Component label) {
            this.spacing = spacing;
            this.label = label;
        }

        public int spacing() {
            return spacing;
        }

        public Component label() {
            return label;
        }

        public boolean hasGrid() {
            return spacing > 0;
        }
    }

    // Visual constants
    private static final int GRID_COLOR = 0x22FFFFFF;
    private static final int FRAME_COLOR = 0x88FFFFFF;

    // State
    private final ConfigScreen parentScreen;
    /**
     * An immutable copy that the constructor guarantees is non-empty. currentIndex always indexes
     * into it.
     */
    private final List<ButtonPositionConfigBuilder> options;

    // Per-option working offsets
    private final Map<ButtonPositionConfigBuilder, ButtonPositionConfigBuilder.Point> workingOffsets = new HashMap<>();
    /**
     * Holds the placement that last resolved or was captured for each option.
     * applyAllOffsetsToParent stages it together with the option's working offsets.
     */
    private final Map<ButtonPositionConfigBuilder, Placement> workingFancyMenuPlacements = new HashMap<>();
    /**
     * Holds options whose placement the user reset. setupContextPreview skips FancyMenu resolution
     * for these, and applyAllOffsetsToParent resets their staged edit. A later successful capture
     * removes the option again.
     */
    private final Set<ButtonPositionConfigBuilder> clearedFancyMenuPlacements =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Holds options whose stored or candidate placement failed validation. applyAllOffsetsToParent
     * resets their staged FancyMenu edit even when no working placement exists.
     */
    private final Set<ButtonPositionConfigBuilder> invalidFancyMenuPlacements =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Only options in this set have their offsets pushed on apply. Identity-based, so two distinct
     * builders that are equal still count separately.
     */
    private final Set<ButtonPositionConfigBuilder> dirtyOptions = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Index into options of the option being edited.
     */
    private int currentIndex;
    /**
     * Size of the editor screen in GUI pixels. This is the space the preview rectangle and the
     * mouse coordinates live in.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Size of the canvas the button is positioned in: the live host's size, otherwise the editor's
     * own size. Clamping and base positions use these values.
     */
    private int logicalWidth;
    private int logicalHeight;
    /// Host screen, when available, supplies the logical size and a captured frame of itself.
    private Screen liveHostScreen;
    /**
     * Stays false after useLiveHost until refreshAfterLiveHostLayout runs. While false, no new
     * FancyMenu placement is captured, because the host widgets may not be at their final
     * positions yet.
     */
    private boolean liveHostLayoutStable;
    /**
     * -1 means no texture. The draw methods skip any id that is zero or below.
     */
    private int liveFrameTextureId = -1;
    private int liveBackdropTextureId = -1;
    /**
     * Selects the premultiplied blend in drawLiveFrame for a widget layer that is drawn over the
     * blurred backdrop.
     */
    private boolean liveFrameTransparent;
    private final PreviewTransition screenTransition = new PreviewTransition();
    /**
     * Holds logical-canvas coordinates. It is drawn through a translate-and-scale transform, so
     * its getX and getY are never screen pixels.
     */
    private AbstractWidget previewButton;
    /**
     * The option's base position for the current logical size. Stored offsets are always relative
     * to it.
     */
    private int baseX, baseY;
    /// True while a FancyMenu placement positions the current preview button.
    private boolean currentFancyMenuPlacementResolved;

    // Preview area geometry
    private int previewLeft, previewTop, previewWidth, previewHeight;
    /**
     * Screen pixels per logical pixel. The same value is used for coordinate mapping, glow
     * placement and grid stride.
     */
    private float previewScale = 1f;

    // Drag state
    private boolean dragging;
    /**
     * Records where within the button the grab happened and turns mouse movement into a desired
     * button position.
     */
    private final ButtonDragPosition dragPosition = new ButtonDragPosition();
    /**
     * The fractional remainder between the unrounded drag position and the integer widget
     * position, in logical pixels. It is applied only visually so one-pixel dragging looks smooth,
     * and most state changes clear it.
     */
    private float dragVisualOffsetX, dragVisualOffsetY;
    /**
     * Runs from 0 to 1 for drag emphasis. The glow and the surface tint both read it. The three
     * fields below hold the fade that is in progress.
     */
    private float dragVisual = 0f;
    private float dragFadeFrom;
    private float dragFadeTarget;
    private long dragFadeStartedNanos;

    // Display toggles
    private GridMode gridMode = GridMode.OFF;
    private boolean shaderGlowEnabled = true;
    /**
     * When set, drawPreviewGuides adds centre lines and an inset 10% margin rectangle.
     */
    private boolean overlayGuidesEnabled;

    // Back-reference set via setToolbar
    private ButtonPositionToolbar toolbar;

    /**
     * Rejects a null or empty list, copies the list, and clamps the starting index: with three
     * options, 7 becomes 2 and -1 becomes 0. No preview button exists until init runs.
     */
    public ButtonPositionPreview(ConfigScreen parentScreen, List<ButtonPositionConfigBuilder> options, int initialIndex) {
        this.parentScreen = Objects.requireNonNull(parentScreen, "parentScreen");
        Objects.requireNonNull(options, "options");
        if (options.isEmpty()) {
            throw new IllegalArgumentException("ButtonPositionPreview requires at least one PositionConfigOption");
        }
        this.options = List.copyOf(options);
        this.currentIndex = Mth.clamp(initialIndex, 0, this.options.size() - 1);
    }

    /// Stores the screen size, resets the drag state and rebuilds the preview.
    public void init(Minecraft minecraft, int screenWidth, int screenHeight) {
        Objects.requireNonNull(minecraft, "minecraft");
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        // Drops any drag left from a previous init, for example after a resize, before the preview
        // is rebuilt for the new screen size.
        dragging = false;
        clearDragVisualOffset();
        dragVisual = 0f;
        dragFadeFrom = 0f;
        dragFadeTarget = 0f;
        dragFadeStartedNanos = 0L;
        setupContextPreview();
    }

    public void setToolbar(ButtonPositionToolbar toolbar) {
        this.toolbar = toolbar;
    }

    /// Binds the real host screen whose size defines the logical preview canvas.
    void useLiveHost(Screen hostScreen) {
        // Sets the logical canvas size right away but does not rebuild the preview. The next
        // setupContextPreview, from init or refreshAfterLiveHostLayout, picks up the new size.
        // Sizes of 0 are raised to 1 so later divisions stay finite.
        liveHostScreen = Objects.requireNonNull(hostScreen, "hostScreen");
        liveHostLayoutStable = false;
        logicalWidth = Math.max(1, hostScreen.width);
        logicalHeight = Math.max(1, hostScreen.height);
    }

    /// Enables FancyMenu capture once the host screen layout has settled.
    void refreshAfterLiveHostLayout() {
        // Setting the flag before the rebuild is what allows setupContextPreview to capture a
        // fresh placement when none of the stored ones validates.
        liveHostLayoutStable = true;
        setupContextPreview();
    }

    /// Installs an opaque captured frame of the host screen.
    void setLiveFrameTexture(int textureId) {
        // Clears the backdrop id so drawLiveBackdrop draws nothing. A positive id tells the
        // transition that the new preview can be shown, which starts the outgoing snapshot's fade.
        liveFrameTextureId = textureId;
        liveBackdropTextureId = -1;
        liveFrameTransparent = false;
        if (textureId > 0) screenTransition.markIncomingReady();
    }

    /// Installs a transparent widget layer over an already-generated blurred backdrop texture.
    void setLiveFallbackTextures(int widgetTextureId, int blurredBackdropTextureId) {
        // Either texture being present is enough to release a transition that is waiting for the
        // incoming frame.
        liveFrameTextureId = widgetTextureId;
        liveBackdropTextureId = blurredBackdropTextureId;
        liveFrameTransparent = true;
        if (widgetTextureId > 0 || blurredBackdropTextureId > 0) screenTransition.markIncomingReady();
    }

    /// Snapshots the current preview so switching to another option can slide and fade it out.
    boolean captureTransitionTo(ButtonPositionConfigBuilder option) {
        // Returns false for an option not in the list or for the current one. Direction is +1 when
        // moving to a later index and -1 when moving to an earlier one. The rectangle captured is
        // the current preview area in GUI pixels, so this must run before the preview is rebuilt
        // for the new option.
        int nextIndex = options.indexOf(option);
        if (nextIndex < 0 || nextIndex == currentIndex) return false;
        int direction = nextIndex > currentIndex ? 1 : -1;
        return screenTransition.capture(screenWidth, screenHeight,
                previewLeft, previewTop, getPreviewRight(), getPreviewBottom(), direction);
    }

    void cancelTransition() {
        screenTransition.reset();
    }

    /// Releases the retained transition buffer.
    void closeTransition() {
        screenTransition.close();
    }

    boolean isTransitionActive() {
        return screenTransition.isActive();
    }

    public int getPreviewLeft() {
        return previewLeft;
    }

    public int getPreviewTop() {
        return previewTop;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    /**
     * Right and bottom are exclusive edges, matching the half-open test in isInPreview and the
     * fill calls.
     */
    public int getPreviewRight() {
        return previewLeft + previewWidth;
    }

    public int getPreviewBottom() {
        return previewTop + previewHeight;
    }

    public GridMode getGridMode() {
        return gridMode;
    }

    public void setGridMode(GridMode mode) {
        gridMode = Objects.requireNonNull(mode, "mode");
        // The visual offset is only maintained for grid-free one-pixel dragging, so changing the
        // grid drops any leftover fraction.
        clearDragVisualOffset();
    }

    public boolean isShaderGlowEnabled() {
        return shaderGlowEnabled;
    }

    public void setShaderGlowEnabled(boolean enabled) {
        shaderGlowEnabled = enabled;
    }

    public boolean isOverlayGuidesEnabled() {
        return overlayGuidesEnabled;
    }

    public void setOverlayGuidesEnabled(boolean enabled) {
        overlayGuidesEnabled = enabled;
    }

    public ButtonPositionConfigBuilder currentOption() {
        return options.get(currentIndex);
    }

    public List<ButtonPositionConfigBuilder> getOptions() {
        return options;
    }

    public Component currentHostTitle() {
        // With a live host the host's own title wins. Otherwise the option's context label is
        // used.
        if (liveHostScreen != null) return liveHostScreen.getTitle();
        return optionDisplayName(currentOption());
    }

    public Component optionDisplayName(ButtonPositionConfigBuilder option) {
        return option.contextLabel();
    }

    public boolean hasActivePreviewButton() {
        return previewButton != null;
    }

    public int getCurrentAbsX() {
        return previewButton != null ? previewButton.getX() : 0;
    }

    public int getCurrentAbsY() {
        return previewButton != null ? previewButton.getY() : 0;
    }

    /**
     * When a FancyMenu placement positions the button, the absolute position comes from that
     * placement, so absolute minus base need not equal the stored offset. In that case the working
     * offset is reported instead. Without a button this returns -baseX.
     */
    public int getCurrentOffsetX() {
        if (currentFancyMenuPlacementResolved) {
            ButtonPositionConfigBuilder.Point offsets = workingOffsets.get(currentOption());
            if (offsets != null) {
                return offsets.x();
            }
        }
        return getCurrentAbsX() - baseX;
    }

    public int getCurrentOffsetY() {
        if (currentFancyMenuPlacementResolved) {
            ButtonPositionConfigBuilder.Point offsets = workingOffsets.get(currentOption());
            if (offsets != null) {
                return offsets.y();
            }
        }
        return getCurrentAbsY() - baseY;
    }

    // Preview area & coordinate mapping

    private void computePreviewArea() {
        // Leaves a 40-pixel margin on each side, 20 pixels above and 50 below, then fits the
        // logical canvas with one uniform scale and centres it. Example: a 480x270 editor and
        // canvas give 400x200 available, the scale is min(0.833, 0.741) = 0.741, the preview is
        // 355x200, the left edge is 40 + 45/2 = 62 and the top edge is 20.
        int availableWidth = screenWidth - 80;
        int availableHeight = screenHeight - 20 - 20 - 30;
        int canvasWidth = Math.max(1, logicalWidth);
        int canvasHeight = Math.max(1, logicalHeight);

        // When the editor is smaller than the margins, the canvas is fitted to the whole screen
        // and centred, so previewScale and the mapping stay usable.
        if (availableWidth <= 0 || availableHeight <= 0) {
            // Tiny fallback so coordinates are still computed
            int fitWidth = Math.max(1, screenWidth);
            int fitHeight = Math.max(1, screenHeight);
            previewScale = Math.min((float) fitWidth / canvasWidth, (float) fitHeight / canvasHeight);
            previewWidth = Math.max(1, Mth.floor(canvasWidth * previewScale));
            previewHeight = Math.max(1, Mth.floor(canvasHeight * previewScale));
            previewLeft = (screenWidth - previewWidth) / 2;
            previewTop = (screenHeight - previewHeight) / 2;
            return;
        }

        float scaleX = (float) availableWidth / canvasWidth;
        float scaleY = (float) availableHeight / canvasHeight;
        previewScale = Math.min(scaleX, scaleY);
        previewWidth = Math.max(1, Mth.floor(canvasWidth * previewScale));
        previewHeight = Math.max(1, Mth.floor(canvasHeight * previewScale));

        int extraX = availableWidth - previewWidth;
        int extraY = availableHeight - previewHeight;
        previewLeft = 40 + extraX / 2;
        previewTop = 20 + extraY / 2;
    }

    /**
     * Half-open test, so the pixel at getPreviewRight is outside. This matches the exclusive edges
     * used for drawing.
     */
    public boolean isInPreview(double mouseX, double mouseY) {
        return mouseX >= previewLeft && mouseX < getPreviewRight()
                && mouseY >= previewTop && mouseY < getPreviewBottom();
    }

    /// Converts a screen pixel to an absolute logical screen coordinate (floors to int).
    public int toLogicalX(double mouseX) {
        // Floors rather than truncating, so a pointer half a logical pixel left of the canvas maps
        // to -1, not 0.
        return Mth.floor(toLogicalPreciseX(mouseX));
    }

    /// Converts a screen pixel to an absolute logical screen coordinate (floors to int).
    public int toLogicalY(double mouseY) {
        return Mth.floor(toLogicalPreciseY(mouseY));
    }

    /**
     * Keeps the fractional logical coordinate. Hit tests and dragging use this so small screen
     * movements are not lost at reduced scale.
     */
    private double toLogicalPreciseX(double mouseX) {
        return ButtonDragPosition.toLogical(mouseX, previewLeft, previewScale);
    }

    private double toLogicalPreciseY(double mouseY) {
        return ButtonDragPosition.toLogical(mouseY, previewTop, previewScale);
    }

    // Context setup

    private void setupContextPreview() {
        // Rebuilds everything for the current option: drag state, logical size, preview area, base
        // position, working offset, a new preview button, and the FancyMenu placement resolved
        // against the live host.
        previewButton = null;
        currentFancyMenuPlacementResolved = false;
        dragging = false;
        clearDragVisualOffset();
        dragVisual = 0f;
        dragFadeFrom = 0f;
        dragFadeTarget = 0f;
        dragFadeStartedNanos = 0L;
        ButtonPositionConfigBuilder opt = currentOption();

        // The live host's size wins when bound. Otherwise the editor screen's own size is the
        // canvas.
        logicalWidth = Math.max(1, liveHostScreen != null ? liveHostScreen.width : screenWidth);
        logicalHeight = Math.max(1, liveHostScreen != null ? liveHostScreen.height : screenHeight);
        computePreviewArea();
        // Sizes the transition buffer to the new preview area. It does nothing while a transition
        // is active, so a snapshot is not lost mid-animation.
        screenTransition.prepare(screenWidth, screenHeight, previewWidth, previewHeight);

        // Offsets are always relative to this base, which is recomputed on every rebuild and so
        // follows a changed canvas size.
        ButtonPositionConfigBuilder.Point base = opt.basePosition().compute(logicalWidth, logicalHeight);
        baseX = base.x();
        baseY = base.y();

        ButtonPositionConfigBuilder.Point offsets = workingOffsets.get(opt);
        if (offsets == null) {
            // If no working offset exists yet, seed it from the stored config offset
            // (this makes the preview reflect the current persisted position).
            int offX = parentScreen.normalizeIntValue(opt.offsetX(), parentScreen.getIntValue(opt.offsetX()));
            int offY = parentScreen.normalizeIntValue(opt.offsetY(), parentScreen.getIntValue(opt.offsetY()));
            offsets = new ButtonPositionConfigBuilder.Point(offX, offY);
            workingOffsets.put(opt, offsets);
        }

        int logicalX = baseX + offsets.x();
        int logicalY = baseY + offsets.y();

        // The factory receives logical coordinates. A null result fails here with the option id in
        // the message.
        previewButton = Objects.requireNonNull(opt.previewFactory().create(logicalX, logicalY),
                opt.id() + " preview factory returned null");

        // Placements are tried in this order: the working placement, the parent's staged edit, the
        // runtime placement, and finally a fresh capture once the layout is stable. Validation
        // returning null counts as a rejection, and rejecting a non-null candidate marks the
        // option invalid. Options the user reset skip all of this.
        if (liveHostScreen != null && opt.matches(liveHostScreen)
                && !clearedFancyMenuPlacements.contains(opt)) {
            AbstractWidget actualTarget = opt.buttonFor(liveHostScreen);
            // Validation and capture use the host's real button when the option can find one, and
            // otherwise fall back to the preview button.
            AbstractWidget captureTarget = actualTarget != null ? actualTarget : previewButton;
            Placement candidate = workingFancyMenuPlacements.get(opt);
            Placement placement = candidate;
            placement = Compat.validatePlacement(liveHostScreen, captureTarget, opt, placement);
            // A rejected working placement is dropped, so the next rebuild does not try it again.
            if (candidate != null && placement == null) {
                workingFancyMenuPlacements.remove(opt);
                markInvalidFancyMenuPlacement(opt);
            }
            if (placement == null) {
                candidate = parentScreen.fancyMenuEdits().get(opt.id());
                // A staged edit saved for other offsets is discarded before validation, so a
                // placement captured at an old position cannot override the current working
                // offsets.
                if (candidate != null && !candidate.matchesOffsets(offsets.x(), offsets.y())) {
                    markInvalidFancyMenuPlacement(opt);
                    candidate = null;
                }
                placement = candidate;
                placement = Compat.validatePlacement(liveHostScreen, captureTarget, opt, placement);
                if (candidate != null && placement == null) {
                    markInvalidFancyMenuPlacement(opt);
                }
            }
            if (placement == null) {
                candidate = Compat.getRuntimePlacement(opt, offsets.x(), offsets.y());
                placement = candidate;
                placement = Compat.validatePlacement(liveHostScreen, captureTarget, opt, placement);
                if (candidate != null && placement == null) {
                    markInvalidFancyMenuPlacement(opt);
                }
            }
            // Capture is only attempted once the host layout is stable. It aims at the real
            // button's current position when one exists, otherwise at the offset-derived position.
            if (placement == null && liveHostLayoutStable) {
                int desiredX = actualTarget != null ? actualTarget.getX() : logicalX;
                int desiredY = actualTarget != null ? actualTarget.getY() : logicalY;
                placement = Compat.capture(liveHostScreen, captureTarget, desiredX, desiredY,
                        offsets.x(), offsets.y(), Compat.preferredAnchor(opt));
            }
            if (placement != null) {
                // A placement is kept only if it resolves to a point. On a null result nothing is
                // stored and the button falls back to plain offsets below.
                ButtonPositionConfigBuilder.Point resolved = Compat.resolve(liveHostScreen, previewButton, placement);
                if (resolved != null) {
                    workingFancyMenuPlacements.put(opt, placement);
                    invalidFancyMenuPlacements.remove(opt);
                    previewButton.setX(resolved.x());
                    previewButton.setY(resolved.y());
                    currentFancyMenuPlacementResolved = true;
                }
            }
        }

        // A resolved placement is only clamped to the canvas, since its position does not come
        // from the offset range. Otherwise the offset range and canvas constraints are applied,
        // and the working offset is stored.
        if (currentFancyMenuPlacementResolved) {
            previewButton.setX(clampLogicalX(previewButton.getX()));
            previewButton.setY(clampLogicalY(previewButton.getY()));
        } else {
            applyOffsetsToCurrentOption();
        }

        // The toolbar is notified last, so its fields read the final clamped position and offsets.
        if (toolbar != null) {
            toolbar.updateOffsetsFromPreview();
        }
    }

    // Offset synchronisation

    private void applyOffsetsToCurrentOption() {
        // Clamps the button, moves it, and writes the normalized offset from base back into
        // workingOffsets. Every input path ends here through notifyPositionChanged.
        if (previewButton == null) {
            return;
        }
        ButtonPositionConfigBuilder opt = currentOption();
        int newX;
        int newY;
        if (currentFancyMenuPlacementResolved) {
            newX = clampLogicalX(previewButton.getX());
            newY = clampLogicalY(previewButton.getY());
        } else {
            newX = constrainCoordinate(previewButton.getX(), baseX, previewButton.getWidth(),
                    logicalWidth, opt.offsetX());
            newY = constrainCoordinate(previewButton.getY(), baseY, previewButton.getHeight(),
                    logicalHeight, opt.offsetY());
        }
        previewButton.setX(newX);
        previewButton.setY(newY);
        // The stored offset is the normalized difference from base, while the button itself keeps
        // newX and newY.
        int newOffsetX = parentScreen.normalizeIntValue(opt.offsetX(), newX - baseX);
        int newOffsetY = parentScreen.normalizeIntValue(opt.offsetY(), newY - baseY);
        workingOffsets.put(opt, new ButtonPositionConfigBuilder.Point(newOffsetX, newOffsetY));
    }

    /// Normalizes the offset and clamps the position to the screen and to the option's configured offset range.
    /// When those bounds contradict each other, the normalized position is kept.
    private int constrainCoordinate(int desiredPosition, int basePosition, int widgetSize, int screenSize,
                                    net.neoforged.neoforge.common.ModConfigSpec.IntValue config) {
        // Normalizes the offset, then clamps the position to the range implied by both the canvas
        // and the configured offset range. Example: base 100, range -50..50, canvas 480, widget
        // 200 gives bounds 50..150, so a normalized position of 300 becomes 150.
        int desiredOffset = parentScreen.normalizeIntValue(config, desiredPosition - basePosition);
        int normalizedPosition = basePosition + desiredOffset;
        net.neoforged.neoforge.common.ModConfigSpec.Range<Integer> range = parentScreen.getIntRange(config);
        int minimumOffset = range != null ? range.getMin() : Integer.MIN_VALUE;
        int maximumOffset = range != null ? range.getMax() : Integer.MAX_VALUE;

        // Long arithmetic keeps base plus Integer.MIN_VALUE or MAX_VALUE from overflowing when no
        // range is reported. When the bounds cross, for example base 400, range 0..50, canvas 480
        // and widget 200 giving 400..280, the normalized position is returned unclamped.
        long lowerBound = Math.max(0L, (long) basePosition + minimumOffset);
        long upperBound = Math.min(Math.max(0, screenSize - widgetSize),
                (long) basePosition + maximumOffset);
        return lowerBound <= upperBound
                ? (int) Math.max(lowerBound, Math.min(normalizedPosition, upperBound))
                : normalizedPosition;
    }

    /// Continuous-drag variant of [#constrainCoordinate] that keeps fractional positions.
    private double constrainDragCoordinate(double desiredPosition, int basePosition, int widgetSize, int screenSize,
                                           net.neoforged.neoforge.common.ModConfigSpec.IntValue config) {
        // A resolved placement is bounded only by the canvas, because the button's position is not
        // the base plus an offset in that case.
        if (currentFancyMenuPlacementResolved) {
            return Mth.clamp(desiredPosition, 0.0D, Math.max(0, screenSize - widgetSize));
        }
        net.neoforged.neoforge.common.ModConfigSpec.Range<Integer> range = parentScreen.getIntRange(config);
        int minimumOffset = range != null ? range.getMin() : Integer.MIN_VALUE;
        int maximumOffset = range != null ? range.getMax() : Integer.MAX_VALUE;

        // The same bounds as constrainCoordinate, but the fractional position is clamped directly
        // so dragging stays continuous. The long bounds are widened to double for the clamp.
        long lowerBound = Math.max(0L, (long) basePosition + minimumOffset);
        long upperBound = Math.min(Math.max(0, screenSize - widgetSize),
                (long) basePosition + maximumOffset);
        if (lowerBound <= upperBound) {
            return Mth.clamp(desiredPosition, lowerBound, upperBound);
        }

        // No valid continuous range; fall back to the integer constraint.
        return constrainCoordinate((int) Math.round(desiredPosition), basePosition,
                widgetSize, screenSize, config);
    }

    private void clearDragVisualOffset() {
        dragVisualOffsetX = 0f;
        dragVisualOffsetY = 0f;
    }

    /// Resets the current button to its default offsets and drops any FancyMenu placement.
    public void resetOffsetsForCurrent() {
        if (previewButton == null) {
            return;
        }
        clearDragVisualOffset();
        ButtonPositionConfigBuilder opt = currentOption();
        currentFancyMenuPlacementResolved = false;
        workingFancyMenuPlacements.remove(opt);
        clearedFancyMenuPlacements.add(opt);
        invalidFancyMenuPlacements.remove(opt);
        dirtyOptions.add(opt);
        // The defaults are normalized like any typed value. applyOffsetsToCurrentOption then
        // clamps them to the canvas and the range, because the resolved flag was cleared just
        // above.
        int offsetX = parentScreen.normalizeIntValue(opt.offsetX(), opt.offsetX().getDefault());
        int offsetY = parentScreen.normalizeIntValue(opt.offsetY(), opt.offsetY().getDefault());
        previewButton.setX(baseX + offsetX);
        previewButton.setY(baseY + offsetY);
        workingOffsets.put(opt, new ButtonPositionConfigBuilder.Point(offsetX, offsetY));
        applyOffsetsToCurrentOption();
        if (toolbar != null) {
            toolbar.updateOffsetsFromPreview();
        }
    }

    /// Applies offset values typed into the offset fields.
    public void applyOffsetsFromFields(int offX, int offY) {
        // Clears the resolved flag so the typed offsets are applied against the base with range
        // constraints. notifyPositionChanged may set the flag again if a placement is captured on
        // a stable live host. Example: base 10 and offX -30 give target -20, which is clamped to
        // 0.
        if (previewButton == null) {
            return;
        }
        ButtonPositionConfigBuilder option = currentOption();
        currentFancyMenuPlacementResolved = false;
        offX = parentScreen.normalizeIntValue(option.offsetX(), offX);
        offY = parentScreen.normalizeIntValue(option.offsetY(), offY);
        int targetX = clampLogicalX(baseX + offX);
        int targetY = clampLogicalY(baseY + offY);
        previewButton.setX(targetX);
        previewButton.setY(targetY);
        notifyPositionChanged();
    }

    // Switching contexts

    public void switchToOption(ButtonPositionConfigBuilder opt) {
        // An option that is not in the list falls back to the first one. The preview is always
        // rebuilt, even for the current option, and no transition is captured here.
        int idx = options.indexOf(opt);
        if (idx < 0) {
            idx = 0;
        }
        currentIndex = idx;
        setupContextPreview();
    }

    // Applying edits to parent config screen

    /// Pushes edited offsets and FancyMenu placements to the parent screen and returns the options that changed.
    public Set<ButtonPositionConfigBuilder> applyAllOffsetsToParent(ConfigScreen parent) {
        // For each dirty option with working offsets, pushes normalized offsets, then stages a
        // compatible placement with those offsets saved into it, or resets the staged edit when
        // the placement is incompatible or marked invalid. Working state is not cleared
        // afterwards, so a second call pushes the same edits again.
        Set<ButtonPositionConfigBuilder> editedOptions =
                Collections.newSetFromMap(new IdentityHashMap<>());
        for (ButtonPositionConfigBuilder option : dirtyOptions) {
            ButtonPositionConfigBuilder.Point pt = workingOffsets.get(option);
            if (pt == null) {
                continue;
            }
            editedOptions.add(option);
            parent.onPositionEdits(option,
                                   parent.normalizeIntValue(option.offsetX(), pt.x()),
                                   parent.normalizeIntValue(option.offsetY(), pt.y()));
            Placement placement = workingFancyMenuPlacements.get(option);
            if (placement != null && Compat.isPlacementReferenceCompatible(option, placement)) {
                parent.fancyMenuEdits().stage(option, placement.withSavedOffsets(pt.x(), pt.y()));
            } else if (placement != null || invalidFancyMenuPlacements.contains(option)) {
                parent.fancyMenuEdits().reset(option);
            }
        }
        // This loop runs after the staging loop, so for an option in both sets the reset overrides
        // any edit staged above. Cleared options are reported as edited even if they were never
        // dirty.
        for (ButtonPositionConfigBuilder option : clearedFancyMenuPlacements) {
            editedOptions.add(option);
            parent.fancyMenuEdits().reset(option);
        }
        return editedOptions;
    }

    // Internal notification after any position change

    private void notifyPositionChanged() {
        // Order matters: the offset is stored before capture, because
        // captureCurrentFancyMenuPlacement reads workingOffsets to save it into the placement. The
        // toolbar then sees the final state.
        clearDragVisualOffset();
        dirtyOptions.add(currentOption());
        applyOffsetsToCurrentOption();
        captureCurrentFancyMenuPlacement();
        if (toolbar != null) {
            toolbar.updateOffsetsFromPreview();
        }
    }

    private void captureCurrentFancyMenuPlacement() {
        // Capture needs a live host, a preview button, a settled layout, an option that matches
        // the host, and stored offsets. Each missing one returns without changing any state.
        if (liveHostScreen == null || previewButton == null) {
            return;
        }
        if (!liveHostLayoutStable) {
            return; // Wait until the host layout has settled.
        }
        ButtonPositionConfigBuilder option = currentOption();
        if (!option.matches(liveHostScreen)) {
            return;
        }
        ButtonPositionConfigBuilder.Point offsets = workingOffsets.get(option);
        if (offsets == null) {
            return;
        }
        Placement existing = workingFancyMenuPlacements.get(option);
        String preferredReference = Compat.preferredAnchor(option);
        // With no preferred anchor, the existing placement's reference widget is reused, so a
        // recapture stays anchored to the same widget.
        if ((preferredReference == null || preferredReference.isBlank()) && existing != null) {
            preferredReference = existing.referenceWidgetId();
        }
        Placement captured = Compat.capture(liveHostScreen, previewButton,
                previewButton.getX(), previewButton.getY(), offsets.x(), offsets.y(),
                preferredReference);
        // A failed capture keeps the previous placement and resolved flag unchanged.
        if (captured == null) {
            return;
        }
        workingFancyMenuPlacements.put(option, captured);
        clearedFancyMenuPlacements.remove(option);
        invalidFancyMenuPlacements.remove(option);
        currentFancyMenuPlacementResolved = true;
    }

    /**
     * Marking the option dirty ensures apply visits it and resets its stale staged edit.
     */
    private void markInvalidFancyMenuPlacement(ButtonPositionConfigBuilder option) {
        invalidFancyMenuPlacements.add(option);
        dirtyOptions.add(option);
    }

    // Rendering - behind widgets (backdrop, frame, grid)

    private void drawLiveBackdrop(GuiGraphics guiGraphics) {
        // Samples only the part of a full-screen backdrop texture that lies under the preview
        // rectangle. V is flipped because texture rows start at the bottom. Example: top 20 on a
        // 270-pixel screen gives vTop = 1 - 0.074 = 0.926.
        if (liveBackdropTextureId <= 0 || screenWidth <= 0 || screenHeight <= 0) return;

        int left = previewLeft;
        int top = previewTop;
        int right = getPreviewRight();
        int bottom = getPreviewBottom();
        float uLeft = Mth.clamp(left / (float) screenWidth, 0f, 1f);
        float uRight = Mth.clamp(right / (float) screenWidth, 0f, 1f);
        float vTop = 1f - Mth.clamp(top / (float) screenHeight, 0f, 1f);
        float vBottom = 1f - Mth.clamp(bottom / (float) screenHeight, 0f, 1f);

        // Flushes batched GUI draws first so they land beneath this raw draw and are not cut by
        // the scissor.
        guiGraphics.flush();
        guiGraphics.enableScissor(left, top, right, bottom);
        try {
            // Blending is off because the backdrop is drawn opaque. The finally block always
            // leaves blending on with the default function, depth test on and depth writes on,
            // whatever the state was before.
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.setShader(GameRenderer::getPositionTexShader);
            RenderSystem.setShaderTexture(0, liveBackdropTextureId);
            Matrix4f pose = guiGraphics.pose().last().pose();
            BufferBuilder buffer = Tesselator.getInstance().begin(
                    VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
            buffer.addVertex(pose, left, bottom, 0f).setUv(uLeft, vBottom);
            buffer.addVertex(pose, right, bottom, 0f).setUv(uRight, vBottom);
            buffer.addVertex(pose, right, top, 0f).setUv(uRight, vTop);
            buffer.addVertex(pose, left, top, 0f).setUv(uLeft, vTop);
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        } finally {
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            guiGraphics.disableScissor();
        }
    }

    /// Draws the captured host frame directly with the position-texture shader.
    private void drawLiveFrame(GuiGraphics guiGraphics) {
        // Maps the whole captured texture onto the preview rectangle. The bottom vertices get v =
        // 0 because framebuffer textures are stored bottom-up.
        if (liveFrameTextureId <= 0) return;
        int left = previewLeft;
        int top = previewTop;
        int right = getPreviewRight();
        int bottom = getPreviewBottom();
        guiGraphics.flush();
        guiGraphics.enableScissor(left, top, right, bottom);
        try {
            if (liveFrameTransparent) {
                // ONE and ONE_MINUS_SRC_ALPHA is the premultiplied-alpha blend, so the transparent
                // widget layer composites over the backdrop drawn just before it.
                RenderSystem.enableBlend();
                RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE,
                        GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            } else {
                // Opaque frame: no blending needed.
                RenderSystem.disableBlend();
            }
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.setShader(GameRenderer::getPositionTexShader);
            RenderSystem.setShaderTexture(0, liveFrameTextureId);
            Matrix4f pose = guiGraphics.pose().last().pose();
            BufferBuilder buffer = Tesselator.getInstance().begin(
                    VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
            buffer.addVertex(pose, left, bottom, 0f).setUv(0f, 0f);
            buffer.addVertex(pose, right, bottom, 0f).setUv(1f, 0f);
            buffer.addVertex(pose, right, top, 0f).setUv(1f, 1f);
            buffer.addVertex(pose, left, top, 0f).setUv(0f, 1f);
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        } finally {
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            guiGraphics.disableScissor();
        }
    }

    /**
     * The frame sits one pixel outside the preview so it never covers preview content. Each fill's
     * far edge is exclusive.
     */
    private void drawPreviewBorder(GuiGraphics guiGraphics) {
        int left = previewLeft;
        int top = previewTop;
        int right = getPreviewRight();
        int bottom = getPreviewBottom();
        int outerLeft = left - 1;
        int outerTop = top - 1;
        int outerRight = right + 1;
        int outerBottom = bottom + 1;
        guiGraphics.fill(outerLeft, outerTop, outerRight, outerTop + 1, FRAME_COLOR);
        guiGraphics.fill(outerLeft, outerBottom - 1, outerRight, outerBottom, FRAME_COLOR);
        guiGraphics.fill(outerLeft, outerTop, outerLeft + 1, outerBottom, FRAME_COLOR);
        guiGraphics.fill(outerRight - 1, outerTop, outerRight, outerBottom, FRAME_COLOR);
    }

    /**
     * Draws grid lines with the logical spacing converted to screen pixels. Line positions are
     * floored from a float stride, so uneven scales do not drift.
     */
    private void drawGrid(GuiGraphics guiGraphics) {
        GridMode mode = gridMode;
        if (!mode.hasGrid()) {
            return;
        }
        int logicalSpacing = mode.spacing();
        if (logicalSpacing <= 0) {
            return;
        }
        int color = GRID_COLOR;
        int left = previewLeft;
        int right = getPreviewRight();
        int top = previewTop;
        int bottom = getPreviewBottom();

        // Keep the visual stride proportional to the logical grid when such a step is representable on
        // screen. Do not clamp each grid mode to one pixel: that makes 20 px exactly as dense as 10 px.
        // For 1 px, clamp only enough to remain visible within a heavily reduced preview.
        float step = logicalSpacing * previewScale;
        // The stride is kept at one pixel or more so the loops always advance.
        if (step < 1f) {
            step = 1f;
        }

        // The one-pixel grid draws only vertical lines, at least 2 screen pixels apart. Example:
        // at scale 0.741 the stride 0.741 is raised to 1 and then to 2.
        if (logicalSpacing == 1) {
            if (step < 2f) {
                // Keep 1 px grid lines at least 2 screen pixels apart.
                step = 2f;
            }
            for (int i = 0; left + Mth.floor(i * step) < right; i++) {
                int x = left + Mth.floor(i * step);
                guiGraphics.fill(x, top, x + 1, bottom, color);
            }
            return;
        }
        if (step <= 0f) {
            return;
        }
        // Example: spacing 10 at scale 0.741 gives stride 7.41, so lines fall at offsets 0, 7, 14,
        // 22 and 29.
        for (int i = 0; left + Mth.floor(i * step) < right; i++) {
            int x = left + Mth.floor(i * step);
            guiGraphics.fill(x, top, x + 1, bottom, color);
        }
        for (int i = 0; top + Mth.floor(i * step) < bottom; i++) {
            int y = top + Mth.floor(i * step);
            guiGraphics.fill(left, y, right, y + 1, color);
        }
    }

    /**
     * Draws the centre cross and an inset rectangle 10% in from each edge. Example: width 355
     * gives a margin of 35.5, rounded to 36. A preview too small for the inset skips the
     * rectangle.
     */
    private void drawPreviewGuides(GuiGraphics guiGraphics) {
        if (!overlayGuidesEnabled) {return;}
        if (previewWidth <= 0 || previewHeight <= 0) {return;}
        int left = previewLeft;
        int right = getPreviewRight();
        int top = previewTop;
        int bottom = getPreviewBottom();
        int cx = left + previewWidth / 2;
        int cy = top + previewHeight / 2;
        int centerLineColor = 0x40FFFFFF;
        int marginColor = 0x40FFA000;
        guiGraphics.fill(cx, top, cx + 1, bottom, centerLineColor);
        guiGraphics.fill(left, cy, right, cy + 1, centerLineColor);
        int marginX = Math.round(previewWidth * 0.10f);
        int marginY = Math.round(previewHeight * 0.10f);
        int ml = left + marginX;
        int mr = right - marginX;
        int mt = top + marginY;
        int mb = bottom - marginY;
        if (ml >= mr || mt >= mb) {return;}
        guiGraphics.fill(ml, mt, mr, mt + 1, marginColor);
        guiGraphics.fill(ml, mb - 1, mr, mb, marginColor);
        guiGraphics.fill(ml, mt, ml + 1, mb, marginColor);
        guiGraphics.fill(mr - 1, mt, mr, mb, marginColor);
    }

    // Rendering - drag glow

    /// Draws the shader glow behind the preview button, clipped to the preview area. The same `dragVisual`
    /// value drives the surface tint drawn above the button.
    private void drawPreviewGlowWithShader(GuiGraphics graphics) {
        // Converts the button's logical position plus the visual drag offset into screen pixels.
        // Example: x 100, offset 0.4, scale 0.741 and left edge 62 give 62 + 100.4 * 0.741 =
        // 136.4.
        if (previewButton == null || !shaderGlowEnabled) return;
        graphics.enableScissor(previewLeft, previewTop, getPreviewRight(), getPreviewBottom());
        try {
            ButtonGlow.render(graphics, previewButton,
                    previewLeft + (previewButton.getX() + dragVisualOffsetX) * previewScale,
                    previewTop + (previewButton.getY() + dragVisualOffsetY) * previewScale,
                    previewButton.getWidth() * previewScale, previewButton.getHeight() * previewScale,
                    dragVisual, 1.0F);
        } finally {
            graphics.disableScissor();
        }
    }

    /**
     * With animations off, the value jumps straight to its target. Otherwise a flip of the target
     * restarts the fade from the current interpolated value, so reversing mid-fade does not jump.
     */
    private void updateDragVisual() {
        float destination = dragging ? 1f : 0f;
        long now = System.nanoTime();
        if (!ModConfiguration.ANIMATIONS_ENABLED.get()) {
            dragVisual = destination;
            dragFadeFrom = destination;
            dragFadeTarget = destination;
            dragFadeStartedNanos = 0L;
            return;
        }
        if (destination != dragFadeTarget) {
            dragFadeFrom = dragFadeValueAt(now);
            dragFadeTarget = destination;
            dragFadeStartedNanos = now;
        }
        dragVisual = dragFadeValueAt(now);
    }

    /**
     * A start time of 0 means no fade is running. Progress uses a smoothstep curve: 90 ms into the
     * 180 ms fade-in gives progress 0.5 and an eased value of 0.5.
     */
    private float dragFadeValueAt(long now) {
        if (dragFadeStartedNanos == 0L) return dragFadeTarget;
        // Fading in is slightly faster than fading out.
        long duration = dragFadeTarget > 0.5f ? 180_000_000L : 220_000_000L;
        long elapsed = Math.max(0L, now - dragFadeStartedNanos);
        if (elapsed >= duration) return dragFadeTarget;
        float progress = elapsed / (float) duration;
        float eased = progress * progress * (3f - 2f * progress);
        return dragFadeFrom + (dragFadeTarget - dragFadeFrom) * eased;
    }

    // Public rendering entry points

    /// Draws backdrop, frame, grid, guides and glow beneath the screen's widgets.
    public void renderBehindWidgets(GuiGraphics guiGraphics) {
        // Runs every frame so the transition buffer follows resizes. It returns early while active
        // or when the size has not changed.
        screenTransition.prepare(screenWidth, screenHeight, previewWidth, previewHeight);
        drawLiveBackdrop(guiGraphics);
        drawLiveFrame(guiGraphics);
        drawGrid(guiGraphics);
        drawPreviewGuides(guiGraphics);
        // dragVisual is updated here before the glow is drawn, and renderAboveWidgets reuses the
        // same value for the surface tint in that frame.
        updateDragVisual();
        drawPreviewGlowWithShader(guiGraphics);
    }

    public void renderAboveWidgets(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        // Draws the button in logical units: translate to the preview origin, scale, then add the
        // visual drag offset. The mouse is mapped into the same space minus that offset so the
        // hover state matches what is drawn.
        if (previewButton != null) {
            int left = previewLeft, top = previewTop;
            int right = getPreviewRight(), bottom = getPreviewBottom();
            guiGraphics.enableScissor(left, top, right, bottom);
            PoseStack pose = guiGraphics.pose();
            pose.pushPose();
            try {
                pose.translate(left, top, 0);
                pose.scale(previewScale, previewScale, 1f);
                pose.translate(dragVisualOffsetX, dragVisualOffsetY, 0);
                int logicalMouseX = Mth.floor(toLogicalPreciseX(mouseX) - dragVisualOffsetX);
                int logicalMouseY = Mth.floor(toLogicalPreciseY(mouseY) - dragVisualOffsetY);
                previewButton.render(guiGraphics, logicalMouseX, logicalMouseY, partialTicks);
                if (shaderGlowEnabled) {
                    ButtonGlow.renderSurface(guiGraphics, previewButton,
                            previewButton.getX(), previewButton.getY(),
                            previewButton.getWidth(), previewButton.getHeight(), dragVisual, 1.0F);
                }
            } finally {
                pose.popPose();
                guiGraphics.disableScissor();
            }
        }
        // The outgoing snapshot is drawn over the new button and under the border, so it hides the
        // new preview until its fade ends.
        screenTransition.render(guiGraphics, previewLeft, previewTop, getPreviewRight(), getPreviewBottom());
        drawPreviewBorder(guiGraphics);
    }

    // Snap current preview position to the active grid spacing.
    public void snapPreviewToGrid() {
        // Snaps the absolute logical position, not the offset, to the nearest multiple of spacing.
        // The one-pixel grid is skipped because every position is already on it. Example: spacing
        // 10 takes 123 to 120 and 125 to 130, since Math.round rounds half up.
        if (previewButton == null) {
            return;
        }
        if (!gridMode.hasGrid()) {
            return;
        }
        int spacing = gridMode.spacing();
        if (spacing <= 1) {
            return;
        }
        int x = previewButton.getX();
        int y = previewButton.getY();
        int snappedX = Math.round((float) x / spacing) * spacing;
        int snappedY = Math.round((float) y / spacing) * spacing;
        snappedX = clampLogicalX(snappedX);
        snappedY = clampLogicalY(snappedY);
        previewButton.setX(snappedX);
        previewButton.setY(snappedY);
        notifyPositionChanged();
    }

    // Input handling

    private int movementStep() {
        // Ctrl with Shift gives 20, Shift gives 10, Ctrl gives 5, and no modifier gives 1.
        // Dragging and arrow keys share this step.
        boolean ctrl = Screen.hasControlDown();
        boolean shift = Screen.hasShiftDown();
        if (ctrl && shift) {
            return 20;
        }
        if (shift) {
            return 10;
        }
        if (ctrl) {
            return 5;
        }
        return 1;

    }

    /**
     * Keeps the button inside the canvas. When the button is wider than the canvas, the maximum is
     * 0, so it is pinned to the left edge. Without a button, x is returned unchanged.
     */
    private int clampLogicalX(int x) {
        if (previewButton == null) {
            return x;
        }
        int minX = 0;
        int maxX = Math.max(0, logicalWidth - previewButton.getWidth());
        return Mth.clamp(x, minX, maxX);
    }

    private int clampLogicalY(int y) {
        if (previewButton == null) {
            return y;
        }
        int minY = 0;
        int maxY = Math.max(0, logicalHeight - previewButton.getHeight());
        return Mth.clamp(y, minY, maxY);
    }

    /// Handles mouse-down. Only intercepts clicks inside the preview area.
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button starts a drag, and only when the fractional logical point lies on
        // the button. Clicks elsewhere in the preview return false so other handlers can use them.
        if (button == 0 && previewButton != null && isInPreview(mouseX, mouseY)) {
            double logicalMouseX = toLogicalPreciseX(mouseX);
            double logicalMouseY = toLogicalPreciseY(mouseY);

            if (logicalMouseX >= previewButton.getX() && logicalMouseX < previewButton.getX() + previewButton.getWidth()
                    && logicalMouseY >= previewButton.getY() && logicalMouseY < previewButton.getY() + previewButton.getHeight()) {
                dragging = true;
                clearDragVisualOffset();
                updateDragVisual();
                dragPosition.start(logicalMouseX, logicalMouseY,
                        previewButton.getX(), previewButton.getY(), movementStep());
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(int button) {
        // Ending a drag clears the fractional offset and restarts the glow fade toward 0.
        if (button == 0 && dragging) {
            dragging = false;
            clearDragVisualOffset();
            updateDragVisual();
            return true;
        }
        return false;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button) {
        if (!dragging || button != 0 || previewButton == null) {
            return false;
        }

        // The step is read on every drag event, so pressing or releasing a modifier mid-drag takes
        // effect immediately.
        int step = movementStep();
        ButtonDragPosition.Position position = dragPosition.move(
                toLogicalPreciseX(mouseX), toLogicalPreciseY(mouseY),
                previewButton.getX(), previewButton.getY(), step, gridMode.spacing());
        ButtonPositionConfigBuilder option = currentOption();
        // Both axes are constrained on their own against the canvas and the option's offset range,
        // or against the canvas alone when a placement is resolved.
        double newX = constrainDragCoordinate(position.x(), baseX, previewButton.getWidth(),
                logicalWidth, option.offsetX());
        double newY = constrainDragCoordinate(position.y(), baseY, previewButton.getHeight(),
                logicalHeight, option.offsetY());

        // notifyPositionChanged clears the visual offset, so the new fraction has to be computed
        // after it, from the unrounded position and the rounded widget position.
        previewButton.setX((int) Math.round(newX));
        previewButton.setY((int) Math.round(newY));
        notifyPositionChanged();
        // Only grid-free one-pixel dragging keeps a sub-pixel visual offset. With a grid or a
        // larger step the button moves in whole steps.
        if (step == 1 && !gridMode.hasGrid()) {
            dragVisualOffsetX = ButtonDragPosition.visualOffset(newX, previewButton.getX());
            dragVisualOffsetY = ButtonDragPosition.visualOffset(newY, previewButton.getY());
        }
        return true;
    }

    /// Handles arrow-key nudging of the preview button.
    public boolean keyPressed(int keyCode) {
        // Keys other than the four handled codes return false, so the screen can process them.
        // Arrow moves are clamped to the canvas here, and the range constraints are applied
        // afterwards in notifyPositionChanged.
        if (previewButton == null) {
            return false;
        }
        int step = movementStep();
        int dx = 0, dy = 0;
        if (keyCode == 263) {
            dx = -step;  // Left
        } else if (keyCode == 262) {
            dx = step;   // Right
        } else if (keyCode == 265) {
            dy = -step;  // Up
        } else if (keyCode == 264) {
            dy = step;   // Down
        }
        if (dx == 0 && dy == 0) {
            return false;
        }
        int newX = clampLogicalX(previewButton.getX() + dx);
        int newY = clampLogicalY(previewButton.getY() + dy);
        previewButton.setX(newX);
        previewButton.setY(newY);
        notifyPositionChanged();
        return true;
    }

    // Screen transition


    private static final class PreviewTransition implements AutoCloseable {
        /**
         * The slide and fade last 185 ms. A snapshot still waiting for the incoming frame is
         * dropped after 1.5 s. The slide distance is a fraction of the preview width.
         */
        private static final long DURATION_NANOS = 185_000_000L;
        private static final long INCOMING_TIMEOUT_NANOS = 1_500_000_000L;
        private static final float SLIDE_DISTANCE = 0.08F;

        /**
         * The buffer comes from the TRANSITION slot of ButtonEditorBackground. It is released
         * whenever it is replaced or the transition is closed.
         */
        private TextureTarget outgoingTarget;
        private int targetWidth;
        private int targetHeight;
        private int direction = 1;
        private boolean active;
        private boolean waitingForIncoming;
        private long capturedNanos;
        private long startedNanos;

        /**
         * Sizes the buffer to the preview area in framebuffer pixels. Example: a 355-pixel preview
         * on a 480-wide GUI with a 1920-wide framebuffer needs 355 * 1920 / 480 = 1420 pixels. It
         * is skipped while active so a live snapshot is never replaced.
         */
        void prepare(int sourceGuiWidth, int sourceGuiHeight, int previewWidth, int previewHeight) {
            if (!animationsEnabled() || active || sourceGuiWidth <= 0 || sourceGuiHeight <= 0
                    || previewWidth <= 0 || previewHeight <= 0) return;
            RenderTarget source = Minecraft.getInstance().getMainRenderTarget();
            if (source.width <= 0 || source.height <= 0) return;
            int width = Math.max(1, Math.round((float) (previewWidth * source.width) / sourceGuiWidth));
            int height = Math.max(1, Math.round((float) (previewHeight * source.height) / sourceGuiHeight));
            if (outgoingTarget != null && targetWidth == width && targetHeight == height) return;

            // On failure, whatever was acquired (possibly null) is released and the old buffer is
            // kept. The finally block always rebinds the main target and restores GUI state, since
            // acquisition can change GL bindings.
            TextureTarget replacement = null;
            try {
                RenderSystem.assertOnRenderThread();
                replacement = ButtonEditorBackground.acquireBuffer(
                        ButtonEditorBackground.BufferSlot.TRANSITION, width, height, GL11.GL_LINEAR);
            } catch (RuntimeException exception) {
                ButtonEditorBackground.releaseBuffer(ButtonEditorBackground.BufferSlot.TRANSITION, replacement);
                BooklingGear.LOGGER.warn("Unable to prepare the button editor preview transition", exception);
                return;
            } finally {
                source.bindWrite(true);
                ButtonEditorBackground.restoreGuiState(source);
            }
            // The old buffer is released only after the replacement is stored, so outgoingTarget
            // never refers to a released buffer.
            TextureTarget previous = outgoingTarget;
            outgoingTarget = replacement;
            targetWidth = width;
            targetHeight = height;
            ButtonEditorBackground.releaseBuffer(ButtonEditorBackground.BufferSlot.TRANSITION, previous);
        }

        /**
         * Copies the given GUI rectangle of the main framebuffer into the snapshot and arms the
         * transition. It returns false and leaves the transition idle on bad input, when
         * animations are off, or when no buffer is available.
         */
        boolean capture(int sourceGuiWidth, int sourceGuiHeight, int sourceLeft, int sourceTop,
                        int sourceRight, int sourceBottom, int direction) {
            if (!animationsEnabled() || sourceGuiWidth <= 0 || sourceGuiHeight <= 0
                    || sourceRight <= sourceLeft || sourceBottom <= sourceTop) return false;

            Minecraft minecraft = Minecraft.getInstance();
            RenderTarget source = minecraft.getMainRenderTarget();
            if (source.width <= 0 || source.height <= 0) return false;
            // A buffer is prepared lazily from the capture rectangle when none exists yet.
            if (outgoingTarget == null) {
                prepare(sourceGuiWidth, sourceGuiHeight,
                        sourceRight - sourceLeft, sourceBottom - sourceTop);
            }
            TextureTarget snapshot = outgoingTarget;
            if (snapshot == null) return false;

            try {
                RenderSystem.assertOnRenderThread();
                // Map GUI coordinates to framebuffer pixels; framebuffer Y starts at the bottom.
                int sourceX0 = Mth.clamp(Math.round((float) (sourceLeft * source.width) / sourceGuiWidth),
                        0, source.width - 1);
                int sourceX1 = Mth.clamp(Math.round((float) (sourceRight * source.width) / sourceGuiWidth),
                        sourceX0 + 1, source.width);
                // Example: a GUI 270 high, a preview bottom at 220 and a 1080-pixel framebuffer
                // give y0 = 50 * 4 = 200. The clamps keep every span at least one pixel and inside
                // the framebuffer.
                int sourceY0 = Mth.clamp(Math.round((float) ((sourceGuiHeight - sourceBottom)
                        * source.height) / sourceGuiHeight), 0, source.height - 1);
                int sourceY1 = Mth.clamp(Math.round((float) ((sourceGuiHeight - sourceTop)
                        * source.height) / sourceGuiHeight), sourceY0 + 1, source.height);

                // The source region is stretched to the snapshot size with linear filtering.
                GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, source.frameBufferId);
                GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, snapshot.frameBufferId);
                GlStateManager._glBlitFrameBuffer(sourceX0, sourceY0, sourceX1, sourceY1,
                        0, 0, snapshot.width, snapshot.height,
                        GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
                ButtonEditorBackground.forceOpaqueAlpha(snapshot);
            } catch (RuntimeException exception) {
                BooklingGear.LOGGER.warn("Unable to capture the outgoing button editor preview", exception);
                reset();
                return false;
            } finally {
                source.bindWrite(true);
                ButtonEditorBackground.restoreGuiState(source);
            }

            // The fade clock is not started here. The snapshot stays fully opaque until
            // markIncomingReady or the timeout.
            this.direction = direction < 0 ? -1 : 1;
            active = true;
            waitingForIncoming = true;
            capturedNanos = System.nanoTime();
            startedNanos = 0L;
            return true;
        }

        /**
         * Does nothing unless a snapshot is waiting. Otherwise it starts the fade clock.
         */
        void markIncomingReady() {
            if (outgoingTarget == null || !waitingForIncoming) return;
            waitingForIncoming = false;
            startedNanos = System.nanoTime();
        }

        /**
         * While waiting, the snapshot covers the preview opaque and unmoved. Once started, alpha
         * follows 1 minus a smoothstep and the slide an ease-out cubic. Example: at progress 0.5
         * and width 355 with direction 1, alpha is 128 and the offset is -355 * 0.08 * 0.875 =
         * -24.9.
         */
        void render(GuiGraphics graphics, int destinationLeft, int destinationTop,
                    int destinationRight, int destinationBottom) {
            TextureTarget snapshot = outgoingTarget;
            if (!isActive() || snapshot == null
                    || destinationRight <= destinationLeft || destinationBottom <= destinationTop) return;

            long now = System.nanoTime();
            if (waitingForIncoming && capturedNanos > 0L
                    && now - capturedNanos >= INCOMING_TIMEOUT_NANOS) {
                reset();
                return;
            }

            float progress = 0F;
            if (!waitingForIncoming) {
                progress = Mth.clamp((now - startedNanos) / (float) DURATION_NANOS, 0F, 1F);
                if (progress >= 1F) {
                    reset();
                    return;
                }
            }
            float fade = progress * progress * (3F - 2F * progress);
            float slide = 1F - (float) Math.pow(1F - progress, 3D);
            float offsetX = waitingForIncoming ? 0F
                    : -direction * (destinationRight - destinationLeft) * SLIDE_DISTANCE * slide;
            int alpha = waitingForIncoming ? 255 : Mth.clamp(Math.round(255F * (1F - fade)), 0, 255);

            graphics.flush();
            graphics.enableScissor(destinationLeft, destinationTop, destinationRight, destinationBottom);
            try {
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                RenderSystem.disableDepthTest();
                RenderSystem.depthMask(false);
                RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
                RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
                RenderSystem.setShaderTexture(0, snapshot.getColorTextureId());
                Matrix4f pose = graphics.pose().last().pose();
                BufferBuilder buffer = Tesselator.getInstance().begin(
                        VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                // The v values are flipped, so the bottom-up framebuffer copy appears upright.
                addQuad(buffer, pose,
                        destinationLeft + offsetX, destinationTop,
                        destinationRight + offsetX, destinationBottom,
                        0F, 1F, 1F, 0F, alpha);
                BufferUploader.drawWithShader(buffer.buildOrThrow());
            } finally {
                RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
                RenderSystem.depthMask(true);
                RenderSystem.enableDepthTest();
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                graphics.disableScissor();
            }
        }

        private static void addQuad(BufferBuilder buffer, Matrix4f pose,
                                    float left, float top, float right, float bottom,
                                    float uLeft, float vTop, float uRight, float vBottom, int alpha) {
            buffer.addVertex(pose, left, bottom, 0F).setUv(uLeft, vBottom).setColor(255, 255, 255, alpha);
            buffer.addVertex(pose, right, bottom, 0F).setUv(uRight, vBottom).setColor(255, 255, 255, alpha);
            buffer.addVertex(pose, right, top, 0F).setUv(uRight, vTop).setColor(255, 255, 255, alpha);
            buffer.addVertex(pose, left, top, 0F).setUv(uLeft, vTop).setColor(255, 255, 255, alpha);
        }

        /**
         * Checking the config here means disabling animations ends a running transition on the
         * next call.
         */
        boolean isActive() {
            return animationsEnabled() && active;
        }

        /**
         * Has a side effect: whenever animations are disabled, the buffer is released. prepare,
         * capture and isActive all reach this, so the buffer does not outlive the setting.
         */
        private boolean animationsEnabled() {
            if (ModConfiguration.ANIMATIONS_ENABLED.get()) return true;
            close();
            return false;
        }

        /**
         * Stops the animation but keeps the buffer for the next capture. close also releases the
         * buffer.
         */
        void reset() {
            active = false;
            waitingForIncoming = false;
            capturedNanos = 0L;
            startedNanos = 0L;
        }

        @Override
        public void close() {
            reset();
            TextureTarget target = outgoingTarget;
            outgoingTarget = null;
            targetWidth = 0;
            targetHeight = 0;
            ButtonEditorBackground.releaseBuffer(ButtonEditorBackground.BufferSlot.TRANSITION, target);
        }
    }
}
