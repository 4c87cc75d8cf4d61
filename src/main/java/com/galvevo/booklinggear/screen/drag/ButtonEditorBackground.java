/*
 * Keeps off-screen copies of the main render target so an editor screen can draw a steady backdrop
 * behind its widgets. prepareFrame copies the live frame into a saved-main texture and builds a
 * canvas from the retained title surface or a fallback panorama. It may then re-render the
 * retained title screen through Background, and finally writes the canvas (no level loaded) or the
 * saved frame back to the main target. Static state holds the retained title texture, its revision
 * counter, one idle target per BufferSlot and a shared idle blur buffer; instance state holds the
 * canvas, saved frame and blur buffer, which close hands back to that shared state. freezeCanvas
 * and resumeCanvas bracket a 140 ms fade from the frozen canvas to the retained title surface,
 * which renderDarkenedCanvas draws.
 */
package com.galvevo.booklinggear.screen.drag;

import com.galvevo.booklinggear.ModConfiguration;
import com.galvevo.booklinggear.compatibility.fancymenu.Background;
import com.galvevo.booklinggear.util.screen.background.ScreenBlur;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.CubeMap;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.PanoramaRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Retains the editor backdrop in editor-owned textures.
 */
@OnlyIn(Dist.CLIENT)
final class ButtonEditorBackground implements AutoCloseable {
    /**
     * Length of the canvas-to-title fade in nanoseconds: 140 × 1,000,000 = 140 ms.
     */
    private static final long CANVAS_BLEND_NANOS = 140L * 1_000_000L;

    /** Panorama drawn when no retained fancy title surface is available. */
    private static final CubeMap FALLBACK_CUBE_MAP =
            new CubeMap(ResourceLocation.parse("textures/gui/title/background/panorama"));

    /**
     * Gradient texture that renderDarkening stretches over the screen; only a 16×128 region of it
     * is sampled.
     */
    private static final ResourceLocation PANORAMA_OVERLAY =
            ResourceLocation.parse("textures/gui/title/background/panorama_overlay.png");

    /**
     * Shared by all instances and replaced only when the main target size changes, so captures at
     * a steady window size reuse one texture.
     */
    @Nullable private static TextureTarget retainedFancyTarget;
    private static int retainedFancyWidth;
    private static int retainedFancyHeight;
    /**
     * Set by the first successful capture; nothing in this class sets it back to false.
     */
    private static boolean retainedFancyReady;
    /**
     * Incremented on every capture, so refreshFancyTitle can tell whether its re-render led to a
     * new capture.
     */
    private static long retainedFancyRevision;
    /**
     * Title screen whose background refreshFancyTitle re-renders; the refresh is skipped unless
     * this holds a TitleScreen.
     */
    @Nullable private static Screen retainedFancySource;
    /**
     * One buffer whose last blur render succeeded, parked by releaseBlur so the next
     * ensureBlurredTarget can reuse it instead of building a new one.
     */
    @Nullable private static BlurBuffer idleBlur;

    private final PanoramaRenderer fallbackPanorama = new PanoramaRenderer(FALLBACK_CUBE_MAP);

    @Nullable private TextureTarget canvasTarget;
    private int canvasWidth;
    private int canvasHeight;
    private boolean canvasReady;
    /**
     * While true, prepareFrame no longer rebuilds the canvas and adoptRetainedFancy leaves it
     * alone, so it holds the image the fade starts from.
     */
    private boolean canvasFrozen;
    private boolean canvasBlendActive;
    /**
     * System.nanoTime value taken when the blend began; 0 whenever no blend runs.
     */
    private long canvasBlendStartedNanos;

    /**
     * Copy of the main target taken at the start of prepareFrame, put back when a level is loaded
     * so the world frame stays behind the editor.
     */
    @Nullable private TextureTarget savedMainTarget;
    private int savedMainWidth;
    private int savedMainHeight;

    @Nullable private BlurBuffer blurBuffer;
    /**
     * True only while the blur buffer holds a capture from the current frame; prepareFrame and
     * every failed render reset it.
     */
    private boolean blurredReady;

    /** Each role keeps its own idle cached target. */
    enum BufferSlot {
        CANVAS,
        SAVED_MAIN,
        LIVE_FRAME,
        TRANSITION;

        /**
         * Enum constants are singletons, so this parked target is shared by every instance using
         * the same role; at most one target is parked per role.
         */
        @Nullable private TextureTarget idle;
    }

    /** Outcome of re-rendering the retained fancy title background. */
    private enum FancyRefresh { UNAVAILABLE, UPDATED, FAILED }

    /** Remembers the title screen and snapshots its current surface. */
    static void captureFancyTitle(TitleScreen sourceScreen, GuiGraphics graphics) {
        // Stored before the capture so later refreshFancyTitle calls can re-render this screen at
        // the host's size.
        retainedFancySource = sourceScreen;
        captureFancySurface(graphics);
    }

    /**
     * Copies the current main render target into the retained fancy title texture.
     */
    static void captureFancySurface(GuiGraphics graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget mainTarget = minecraft.getMainRenderTarget();
        // A zero-sized main target (a minimised window, for instance) leaves the ready flag and
        // revision untouched.
        if (mainTarget.width <= 0 || mainTarget.height <= 0) return;

        // Flushing first puts every queued GUI draw into the frame before it is copied.
        graphics.flush();

        // A new texture is needed on first use or when the window size changed; retained 1920×1080
        // with main at 1280×720 allocates a fresh 1280×720 target.
        boolean replacementNeeded = retainedFancyTarget == null
                || retainedFancyWidth != mainTarget.width
                || retainedFancyHeight != mainTarget.height;
        TextureTarget destination;
        if (replacementNeeded) {
            destination = new TextureTarget(mainTarget.width, mainTarget.height, false, Minecraft.ON_OSX);
            destination.setFilterMode(GL11.GL_LINEAR);
        } else {
            destination = retainedFancyTarget;
        }
        if (destination == null) return;

        RenderSystem.assertOnRenderThread();
        copyColor(mainTarget, destination);
        // The blit copies source alpha as well; forcing it to 1 keeps later blended draws of this
        // texture fully opaque.
        forceOpaqueAlpha(destination);
        // copyColor and forceOpaqueAlpha leave the destination bound, so main must be rebound and
        // GUI state reset before anything else draws.
        mainTarget.bindWrite(true);
        restoreGuiState(mainTarget);

        // The new texture is swapped in only after it has been filled, and the old one is
        // destroyed last.
        if (replacementNeeded) {
            TextureTarget replaced = retainedFancyTarget;
            retainedFancyTarget = destination;
            retainedFancyWidth = mainTarget.width;
            retainedFancyHeight = mainTarget.height;
            if (replaced != null) replaced.destroyBuffers();
        }
        retainedFancyReady = true;
        retainedFancyRevision++;
    }

    /**
     * The live main target is copied to saved main before the canvas overwrites it.
     */
    void prepareFrame(Screen hostScreen, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget mainTarget = minecraft.getMainRenderTarget();
        if (mainTarget.width <= 0 || mainTarget.height <= 0) return;

        graphics.flush();
        // Taken before anything overwrites the main target, so it holds the frame the game drew
        // this tick.
        ensureSavedMainTarget(mainTarget.width, mainTarget.height);
        TextureTarget savedTarget = savedMainTarget;
        if (savedTarget == null) return;
        RenderSystem.assertOnRenderThread();
        copyColor(mainTarget, savedTarget);
        mainTarget.bindWrite(true);
        restoreGuiState(mainTarget);
        // During a freeze or blend the canvas is left as it is: only the retained title may be
        // refreshed, then main is restored and the rebuild below is skipped.
        if (isTransitionActive() && canvasFrozen && canvasReady && canvasTarget != null) {
            if (!(hostScreen instanceof TitleScreen)) {
                refreshFancyTitle(hostScreen, graphics, mouseX, mouseY, partialTick);
            }
            // With no level the backdrop is the canvas; in a world the saved frame goes back so
            // the world stays visible behind the editor.
            if (minecraft.level == null) restoreCanvas(graphics); else restoreSavedMain(graphics);
            // Any earlier blur capture no longer matches the main target.
            blurredReady = false;
            return;
        }
        ensureCanvasTarget(mainTarget.width, mainTarget.height);
        if (canvasTarget == null) return;

        // The canvas is composed on the main target, from the retained title surface when ready or
        // else a freshly drawn panorama, and then copied off.
        boolean fancyReady = restoreRetainedFancy(graphics);
        if (!fancyReady) renderFallbackPanorama(graphics, partialTick, mainTarget);
        captureCurrentCanvas(graphics);

        if (!(hostScreen instanceof TitleScreen)) {
            // Re-rendering the retained title draws onto the main target; a new capture is adopted
            // into the canvas, while a failure restores the canvas over the partial drawing.
            FancyRefresh refresh = refreshFancyTitle(hostScreen, graphics, mouseX, mouseY, partialTick);
            if (refresh == FancyRefresh.UPDATED) {
                adoptRetainedFancy(graphics);
            } else if (refresh == FancyRefresh.FAILED) {
                // Discard the partial fancy render by restoring the captured canvas.
                restoreCanvas(graphics);
            }
        }
        // Same final choice as the frozen path, so main ends holding the canvas or the saved frame
        // either way.
        if (minecraft.level == null) restoreCanvas(graphics); else restoreSavedMain(graphics);
        blurredReady = false;
    }

    /** Copies the retained fancy title surface into the canvas unless the canvas is frozen. */
    void adoptRetainedFancy(GuiGraphics graphics) {
        // A frozen canvas is the starting image of the fade, so overwriting it would change the
        // blend midway.
        if (canvasFrozen) return;
        TextureTarget source = retainedFancyTarget;
        if (!retainedFancyReady || source == null) return;

        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget mainTarget = minecraft.getMainRenderTarget();
        if (mainTarget.width <= 0 || mainTarget.height <= 0) return;
        graphics.flush();

        // The canvas is sized to main, not to the retained texture; copyColor stretches with
        // nearest filtering if the two differ.
        ensureCanvasTarget(mainTarget.width, mainTarget.height);
        TextureTarget destination = canvasTarget;
        if (destination == null) return;

        RenderSystem.assertOnRenderThread();
        copyColor(source, destination);
        forceOpaqueAlpha(destination);
        mainTarget.bindWrite(true);
        restoreGuiState(mainTarget);
        canvasReady = true;
    }

    /** True once the copied backdrop can be drawn. */
    boolean isReady() {
        return canvasReady && canvasTarget != null;
    }

    /**
     * Holds the current canvas as the fade's starting image and cancels any running blend; a
     * second call while frozen does nothing.
     */
    void freezeCanvas() {
        if (!animationsEnabled() || canvasFrozen) return;
        // Becomes true only when a ready canvas exists, so without one no transition starts.
        canvasFrozen = canvasReady && canvasTarget != null;
        canvasBlendActive = false;
        canvasBlendStartedNanos = 0L;
    }

    /**
     * Starts the fade from the frozen canvas to the retained title surface; with no usable surface
     * or with Background unavailable it only unfreezes, letting the next prepareFrame rebuild the
     * canvas.
     */
    void resumeCanvas() {
        if (!animationsEnabled()) return;
        // Ignored when not frozen or already blending, so repeated calls do not restart the clock.
        if (!canvasFrozen || canvasBlendActive) return;
        if (!retainedFancyReady || retainedFancyTarget == null || !Background.isAvailable()) {
            canvasFrozen = false;
            return;
        }
        canvasBlendActive = true;
        canvasBlendStartedNanos = System.nanoTime();
    }

    boolean isTransitionActive() {
        // Frozen covers the wait before resume, blending covers the fade itself.
        return animationsEnabled() && (canvasFrozen || canvasBlendActive);
    }

    private boolean animationsEnabled() {
        // Each check doubles as a reset: with the setting off every call clears freeze and blend,
        // so switching animations off mid-transition ends it at once.
        if (ModConfiguration.ANIMATIONS_ENABLED.get()) return true;

        // Animations disabled: drop any frozen or blending canvas state.
        canvasFrozen = false;
        canvasBlendActive = false;
        canvasBlendStartedNanos = 0L;
        return false;
    }

    int canvasTextureId() {
        TextureTarget target = canvasTarget;
        // -1 marks no usable canvas; callers must test for it before binding.
        return isReady() && target != null ? target.getColorTextureId() : -1;
    }

    /** Copies the canvas to the main target; false if there is no canvas or no main target. */
    boolean restoreCanvas(GuiGraphics graphics) {
        TextureTarget source = canvasTarget;
        // Short-circuits to false without touching GL when the canvas is not ready.
        return isReady() && source != null && restoreToMain(source, graphics);
    }

    /** Restores the canvas, draws any running blend and darkens the result. */
    boolean renderDarkenedCanvas(GuiGraphics graphics, int width, int height) {
        // Order matters: canvas first, the fading title surface on top, then darkening so the fade
        // is dimmed as well.
        if (!restoreCanvas(graphics)) return false;
        renderCanvasBlend(graphics, width, height);
        renderDarkening(graphics, width, height);
        graphics.flush();
        return true;
    }

    private void renderCanvasBlend(GuiGraphics graphics, int width, int height) {
        // Runs every frame of the blend; it ends itself once progress reaches 1.
        if (!animationsEnabled() || !canvasBlendActive) return;

        TextureTarget source = retainedFancyTarget;
        TextureTarget destination = canvasTarget;
        // If the title surface has disappeared the transition is dropped and the frozen canvas
        // stays as drawn.
        if (!retainedFancyReady || source == null || destination == null) {
            canvasBlendActive = canvasFrozen = false;
            canvasBlendStartedNanos = 0L;
            return;
        }

        // Elapsed time over 140 ms, clamped to 0..1; 70 ms elapsed gives 0.5.
        float progress = Mth.clamp((System.nanoTime() - canvasBlendStartedNanos) / (float) CANVAS_BLEND_NANOS, 0f, 1f);
        // At the end the title surface becomes the canvas and is drawn to main in full, replacing
        // the partly blended image.
        if (progress >= 1f) {
            // Blend finished: copy the fancy surface into the canvas and end the transition.
            graphics.flush();
            copyColor(source, destination);
            forceOpaqueAlpha(destination);
            RenderTarget mainTarget = Minecraft.getInstance().getMainRenderTarget();
            mainTarget.bindWrite(true);
            restoreGuiState(mainTarget);
            restoreToMain(destination, graphics);
            canvasBlendActive = canvasFrozen = false;
            canvasBlendStartedNanos = 0L;
            return;
        }

        // Smoothstep easing 3p² − 2p³: p = 0.25 gives 0.15625 and alpha round(39.84) = 40; p = 0.5
        // gives 0.5 and alpha round(127.5) = 128.
        float eased = progress * progress * (3f - 2f * progress);
        int alpha = Mth.clamp(Math.round(255f * eased), 0, 255);
        // The first instants round to zero alpha and draw nothing.
        if (alpha <= 0) return;

        graphics.flush();
        try {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
            RenderSystem.setShaderTexture(0, source.getColorTextureId());

            // The quad spans the given GUI width and height under the current pose; the vertex at
            // y = height takes v = 0 because framebuffer textures are stored bottom-up.
            Matrix4f pose = graphics.pose().last().pose();
            BufferBuilder buffer = Tesselator.getInstance()
                    .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            buffer.addVertex(pose, 0f, height, 0f).setUv(0f, 0f).setColor(255, 255, 255, alpha);
            buffer.addVertex(pose, width, height, 0f).setUv(1f, 0f).setColor(255, 255, 255, alpha);
            buffer.addVertex(pose, width, 0f, 0f).setUv(1f, 1f).setColor(255, 255, 255, alpha);
            buffer.addVertex(pose, 0f, 0f, 0f).setUv(0f, 1f).setColor(255, 255, 255, alpha);
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        } finally {
            // Runs even if the draw throws, putting back GUI defaults with blending left on.
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
        }
    }

    /** Uses the vanilla panorama overlay and scrim as a two-layer dark gradient. */
    void renderDarkening(GuiGraphics graphics, int width, int height) {
        RenderSystem.enableBlend();
        graphics.setColor(1f, 1f, 1f, 1f);
        // The 16×128 overlay region is stretched over the whole screen, then a black fill at alpha
        // 0x88 (136/255, about 53%) dims everything beneath.
        graphics.blit(PANORAMA_OVERLAY, 0, 0, width, height, 0f, 0f, 16, 128, 16, 128);
        graphics.setColor(1f, 1f, 1f, 1f);
        graphics.fill(0, 0, width, height, 0x88000000);
        // Leaves blending off, unlike restoreGuiState.
        RenderSystem.disableBlend();
    }

    /** Copies the main target into the blur buffer and, if asked, blurs it right away. */
    boolean prepareBlur(GuiGraphics graphics, float partialTick, boolean renderNow) {
        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget mainTarget = minecraft.getMainRenderTarget();
        if (mainTarget.width <= 0 || mainTarget.height <= 0) return false;

        graphics.flush();
        ensureBlurredTarget(mainTarget.width, mainTarget.height);
        BlurBuffer buffer = blurBuffer;
        if (buffer == null) return false;
        TextureTarget destination = buffer.target;
        RenderSystem.assertOnRenderThread();

        copyColor(mainTarget, destination);
        forceOpaqueAlpha(destination);
        mainTarget.bindWrite(true);
        // With renderNow false the raw copy counts as ready and blurPrepared blurs it later; with
        // true, readiness is the blur result.
        blurredReady = !renderNow || buffer.render(graphics, partialTick);
        // Alpha is forced opaque again after the blur pass so the result always draws opaque.
        if (blurredReady) forceOpaqueAlpha(destination);
        mainTarget.bindWrite(true);
        restoreGuiState(mainTarget);
        return blurredReady;
    }

    /**
     * Blurs the copy made by prepareBlur; if nothing is ready it returns false without drawing,
     * and a failed render makes blurredTextureId report -1.
     */
    boolean blurPrepared(GuiGraphics graphics, float partialTick) {
        BlurBuffer buffer = blurBuffer;
        if (!blurredReady || buffer == null) return false;

        TextureTarget target = buffer.target;
        blurredReady = buffer.render(graphics, partialTick);
        if (blurredReady) forceOpaqueAlpha(target);
        RenderTarget mainTarget = Minecraft.getInstance().getMainRenderTarget();
        mainTarget.bindWrite(true);
        restoreGuiState(mainTarget);
        return blurredReady;
    }

    int blurredTextureId() {
        BlurBuffer buffer = blurBuffer;
        return blurredReady && buffer != null ? buffer.target.getColorTextureId() : -1;
    }

    private FancyRefresh refreshFancyTitle(Screen hostScreen, GuiGraphics graphics,
            int mouseX, int mouseY, float partialTick) {
        Screen sourceScreen = retainedFancySource;
        // Nothing can be refreshed without a retained TitleScreen or when Background is
        // unavailable.
        if (!(sourceScreen instanceof TitleScreen) || !Background.isAvailable()) {
            return FancyRefresh.UNAVAILABLE;
        }

        // Size the retained title screen like the host before re-rendering its background.
        sourceScreen.width = Math.max(1, hostScreen.width);
        // Math.max keeps a zero-sized host from giving the title screen a zero size.
        sourceScreen.height = Math.max(1, hostScreen.height);

        // UPDATED needs Background to report reaching its boundary, a ready capture and a changed
        // revision, meaning captureFancySurface ran during this render; anything else is FAILED so
        // the caller discards what was drawn.
        long revisionBefore = retainedFancyRevision;
        boolean boundaryReached = Background.renderRetainedBackground(
                sourceScreen, graphics, mouseX, mouseY, partialTick);
        return boundaryReached && retainedFancyReady && retainedFancyRevision != revisionBefore
                ? FancyRefresh.UPDATED : FancyRefresh.FAILED;
    }

    private static boolean restoreRetainedFancy(GuiGraphics graphics) {
        TextureTarget source = retainedFancyTarget;
        // False when no capture exists or main is zero-sized, which sends prepareFrame to the
        // fallback panorama.
        return retainedFancyReady && source != null && restoreToMain(source, graphics);
    }

    private void renderFallbackPanorama(GuiGraphics graphics, float partialTick, RenderTarget mainTarget) {
        mainTarget.bindWrite(true);
        restoreGuiState(mainTarget);
        // Main is cleared to opaque black and its depth reset so the panorama does not mix with
        // the game frame.
        GlStateManager._clearColor(0f, 0f, 0f, 1f);
        GlStateManager._clear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
        fallbackPanorama.render(graphics, Minecraft.getInstance().getWindow().getGuiScaledWidth(),
                Minecraft.getInstance().getWindow().getGuiScaledHeight(), 1f, partialTick);
        graphics.flush();

        // Rebinding after the flush gives the following canvas copy a known target and state.
        mainTarget.bindWrite(true);
        restoreGuiState(mainTarget);
    }

    private void captureCurrentCanvas(GuiGraphics graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget mainTarget = minecraft.getMainRenderTarget();
        TextureTarget destination = canvasTarget;
        if (destination == null) return; // only reachable after the caller’s non-null guard

        graphics.flush();
        copyColor(mainTarget, destination);
        forceOpaqueAlpha(destination);
        mainTarget.bindWrite(true);
        restoreGuiState(mainTarget);
        // Marking the canvas ready here lets isReady, restoreCanvas and freezeCanvas use it.
        canvasReady = true;
    }

    private void restoreSavedMain(GuiGraphics graphics) {
        TextureTarget source = savedMainTarget;
        // Does nothing when no saved frame exists; the restore result is not needed here.
        if (source != null) restoreToMain(source, graphics);
    }

    /** Copies source into the main target and clears the main depth buffer. */
    private static boolean restoreToMain(TextureTarget source, GuiGraphics graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget mainTarget = minecraft.getMainRenderTarget();
        if (mainTarget.width <= 0 || mainTarget.height <= 0) return false;

        graphics.flush();
        RenderSystem.assertOnRenderThread();
        copyColor(source, mainTarget);
        mainTarget.bindWrite(true);
        restoreGuiState(mainTarget);
        // Depth is cleared so GUI drawn after the restore is not depth-tested against whatever
        // depth the main target held.
        GlStateManager._clearDepth(1.0);
        GlStateManager._clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
        return true;
    }

    /** Takes the slot's idle target, creating or resizing it as needed. */
    static TextureTarget acquireBuffer(BufferSlot slot, int width, int height, int filter) {
        RenderSystem.assertOnRenderThread();
        TextureTarget target = slot.idle;
        // The slot is emptied before any work, so a texture is never both handed out and still
        // parked.
        slot.idle = null;
        try {
            if (target == null) {
                target = new TextureTarget(width, height, false, Minecraft.ON_OSX);
            } else if (target.width != width || target.height != height) {
                // A parked target of another size is resized rather than replaced; a parked
                // 800×600 target asked for at 1024×768 is resized.
                target.resize(width, height, Minecraft.ON_OSX);
            }
            target.setFilterMode(filter);
            return target;
        } catch (RuntimeException | Error exception) {
            if (target != null) {
                try {
                    target.destroyBuffers();
                } catch (RuntimeException cleanupFailure) {
                    exception.addSuppressed(cleanupFailure);
                }
            }
            throw exception;
        }
    }

    /**
     * Parks the target as the slot's idle target, destroying the one it replaces.
     */
    static void releaseBuffer(BufferSlot slot, @Nullable TextureTarget target) {
        RenderSystem.assertOnRenderThread();
        if (target == null) return;

        TextureTarget replaced = slot.idle;
        slot.idle = target;
        // The previous parked target is destroyed unless it is the same object, which would
        // otherwise destroy the target just parked.
        if (replaced != null && replaced != target) replaced.destroyBuffers();
    }

    /**
     * Destroys every idle target, rethrowing the first failure after all were tried.
     */
    static void clearCachedBuffers() {
        RenderSystem.assertOnRenderThread();
        RuntimeException failure = null;
        // Every slot is emptied even after a failure; later failures are attached to the first
        // one.
        for (BufferSlot slot : BufferSlot.values()) {
            TextureTarget target = slot.idle;
            slot.idle = null;
            if (target == null) continue;
            try {
                target.destroyBuffers();
            } catch (RuntimeException exception) {
                if (failure == null) failure = exception;
                else failure.addSuppressed(exception);
            }
        }
        if (failure != null) throw failure;
    }

    /**
     * Blits colour only, with nearest filtering and stretching if sizes differ; both framebuffer
     * bindings stay in place, so callers rebind main afterwards.
     */
    static void copyColor(RenderTarget source, RenderTarget destination) {
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, source.frameBufferId);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, destination.frameBufferId);
        GlStateManager._glBlitFrameBuffer(0, 0, source.width, source.height,
                0, 0, destination.width, destination.height, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
    }

    /**
     * Clears only the alpha channel to 1 by masking RGB writes; the finally puts back a
     * transparent clear colour and all channel writes even if the clear throws. The target stays
     * bound afterwards.
     */
    static void forceOpaqueAlpha(RenderTarget target) {
        target.bindWrite(true);
        RenderSystem.colorMask(false, false, false, true);
        try {
            GlStateManager._clearColor(0f, 0f, 0f, 1f);
            GlStateManager._clear(GL11.GL_COLOR_BUFFER_BIT, Minecraft.ON_OSX);
        } finally {
            GlStateManager._clearColor(0f, 0f, 0f, 0f);
            RenderSystem.colorMask(true, true, true, true);
        }
    }

    /** Resets viewport, masks, depth and blend state to the GUI defaults. */
    static void restoreGuiState(RenderTarget target) {
        // The viewport comes from the target's view size, matching the surface GUI drawing
        // expects.
        RenderSystem.viewport(0, 0, target.viewWidth, target.viewHeight);
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    private void ensureCanvasTarget(int width, int height) {
        // Any size change drops the canvas and its freeze and blend state via destroyCanvasTarget,
        // so resizing mid-transition ends the transition.
        if (canvasTarget != null && canvasWidth == width && canvasHeight == height) return;

        destroyCanvasTarget();
        canvasTarget = acquireBuffer(BufferSlot.CANVAS, width, height, GL11.GL_LINEAR);
        canvasWidth = width;
        canvasHeight = height;
    }

    private void ensureSavedMainTarget(int width, int height) {
        if (savedMainTarget != null && savedMainWidth == width && savedMainHeight == height) return;

        destroySavedMainTarget();
        // The saved frame uses nearest filtering, while canvas and blur targets use linear.
        savedMainTarget = acquireBuffer(BufferSlot.SAVED_MAIN, width, height, GL11.GL_NEAREST);
        savedMainWidth = width;
        savedMainHeight = height;
    }

    private void ensureBlurredTarget(int width, int height) {
        RenderSystem.assertOnRenderThread();
        // An instance without a buffer takes the shared idle one if any, otherwise builds one at
        // the requested size.
        if (blurBuffer == null) {
            blurBuffer = idleBlur;
            idleBlur = null;
            if (blurBuffer == null) blurBuffer = new BlurBuffer(width, height);
            blurredReady = false; // a recycled buffer holds no current capture
        }

        TextureTarget target = blurBuffer.target;
        if (target.width == width && target.height == height) return;

        // If resizing fails, drop the blur buffer entirely.
        blurredReady = false;
        // A failed resize discards the whole blur buffer, so the next call starts with a fresh
        // one.
        try {
            target.resize(width, height, Minecraft.ON_OSX);
            target.setFilterMode(GL11.GL_LINEAR);
        } catch (RuntimeException exception) {
            try {
                invalidateBlur();
            } catch (RuntimeException cleanupFailure) {
                exception.addSuppressed(cleanupFailure);
            }
            throw exception;
        }
    }

    /**
     * Every canvas field is cleared before the texture is parked, so this instance never draws
     * from a target another instance may then acquire.
     */
    private void destroyCanvasTarget() {
        TextureTarget target = canvasTarget;
        canvasTarget = null;
        canvasWidth = 0;
        canvasHeight = 0;
        canvasReady = false;
        canvasFrozen = false;
        canvasBlendActive = false;
        canvasBlendStartedNanos = 0L;
        releaseBuffer(BufferSlot.CANVAS, target);
    }

    private void destroySavedMainTarget() {
        TextureTarget target = savedMainTarget;
        savedMainTarget = null;
        savedMainWidth = 0;
        savedMainHeight = 0;
        releaseBuffer(BufferSlot.SAVED_MAIN, target);
    }

    /** Discards the blur buffer without touching the canvas. */
    void invalidateBlur() {
        // Closes the buffer instead of parking it, so it is never reused.
        RenderSystem.assertOnRenderThread();
        BlurBuffer buffer = blurBuffer;
        blurBuffer = null;
        blurredReady = false;
        if (buffer != null) buffer.close();
    }

    /** Counterpart to {@link #clearCachedBuffers()} for the shared idle blur buffer. */
    static void clearCachedBlur() {
        // Closes the parked blur buffer that releaseBlur left for reuse.
        RenderSystem.assertOnRenderThread();
        BlurBuffer buffer = idleBlur;
        idleBlur = null;
        if (buffer != null) buffer.close();
    }

    private void releaseBlur() {
        RenderSystem.assertOnRenderThread();
        BlurBuffer buffer = blurBuffer;
        blurBuffer = null;
        blurredReady = false;
        if (buffer == null) return;
        // Only a buffer whose last render succeeded is parked; any other is closed outright.
        if (!buffer.compiled) {
            buffer.close();
            return;
        }
        // A newly parked buffer closes whichever buffer was parked before it.
        BlurBuffer replaced = idleBlur;
        idleBlur = buffer;
        if (replaced != null) replaced.close();
    }

    @Override
    public void close() {
        // Nested finally blocks make every release step run even if an earlier one throws.
        try {
            destroyCanvasTarget();
        } finally {
            try {
                destroySavedMainTarget();
            } finally {
                releaseBlur();
            }
        }
    }

    /** Owns the blur renderer and its output target as one recyclable unit. */
    private static final class BlurBuffer implements AutoCloseable {
        private final ScreenBlur blur = new ScreenBlur();
        private final TextureTarget target;
        /**
         * Result of the last render; releaseBlur uses it to choose between parking and closing.
         */
        private boolean compiled;

        private BlurBuffer(int width, int height) {
            target = new TextureTarget(width, height, false, Minecraft.ON_OSX);
            target.setFilterMode(GL11.GL_LINEAR);
        }

        private boolean render(GuiGraphics graphics, float partialTick) {
            // Renders into this buffer's own target and records whether that succeeded.
            compiled = blur.render(graphics, partialTick, target);
            return compiled;
        }

        @Override
        public void close() {
            // The target is destroyed even if closing the blur renderer throws.
            try {
                blur.close();
            } finally {
                target.destroyBuffers();
            }
        }
    }
}
