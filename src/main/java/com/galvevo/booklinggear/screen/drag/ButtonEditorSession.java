/*
 * Runs the one editing session that lets the player move a configured button while the screen that
 * owns it stays open underneath. The session puts a host on the client: the real screen, a
 * PreviewScreen that builds that screen inside a PreviewContext, or a FallbackScreen when neither
 * works. It then hides the matching widget and draws ButtonPositionScreen over the host from
 * screen render events. HIGHEST and LOWEST pre-render listeners reset per-frame state and prepare
 * the editor. Background hooks capture the backdrop and may redirect host drawing offscreen, and
 * post-render listeners finish that capture before drawing the editor. Input on the owned host
 * goes to the editor, client ticks preload the next preview, and finish or abandon restore the
 * widget, free GPU targets and clear activeSession.
 */
package com.galvevo.booklinggear.screen.drag;

import com.galvevo.booklinggear.BooklingGear;
import com.galvevo.booklinggear.ModConfiguration;
import com.galvevo.booklinggear.api.button.ButtonPositionConfigBuilder;
import com.galvevo.booklinggear.compatibility.fancymenu.Background;
import com.galvevo.booklinggear.compatibility.fancymenu.Compat;
import com.galvevo.booklinggear.screen.config.ConfigScreen;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

/**
 * Drives the button position editor on top of a live host screen.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "booklinggear", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class ButtonEditorSession {
    /**
     * At most one session exists at a time, and open refuses while this is set. Most hooks copy it
     * into a local before use, so a session cleared during the call is not read again.
     */
    @Nullable private static ButtonEditorSession activeSession;
    /**
     * Set by the first screen-opening event, so the warm-up is attempted at most once per client
     * run, whether or not its conditions held.
     */
    private static boolean startupWarmupComplete;
    /**
     * True only while onInitialScreenOpening renders throwaway previews; isPreparingPreview
     * reports it alongside the session's own preparingHost flag.
     */
    private static boolean warmingPreviews;

    /**
     * The screen that saveAndClose and cancelAndClose return to.
     */
    private final ConfigScreen parentScreen;
    private final List<ButtonPositionConfigBuilder> options;
    private final ButtonEditorBackground background = new ButtonEditorBackground();
    private final ButtonPositionScreen editorScreen;
    /**
     * The screen the session put on the client: the real host, a PreviewScreen wrapper or a
     * FallbackScreen. Ownership checks compare against it or, for a preview, against its inner
     * screen.
     */
    private Screen hostScreen;
    /**
     * The option whose screen is currently hosted; prepareNextHost starts its search from this
     * option's index.
     */
    private ButtonPositionConfigBuilder hostOption;
    private boolean editorInitialized;
    /**
     * Set whenever the host is replaced or re-initialised. prepareNextHost waits while it is set,
     * and prepareEditorForStableHost clears it on the next frame.
     */
    private boolean hostLayoutDirty = true;
    /**
     * Cleared in onScreenRenderPost once the editor has refreshed from the new host layout; while
     * it is set, preloading also waits.
     */
    private boolean liveContextRefreshPending = true;
    /**
     * Guards finish and abandon against re-entry, and makes nearly all hooks ignore the session
     * while it is closing.
     */
    private boolean finishing;
    /**
     * Ids of options whose preview failed to build or initialise; prepareNextHost skips them for
     * the rest of the session.
     */
    private final Set<String> preloadFailures = new HashSet<>();
    /**
     * A preview for another option, built ahead of time by prepareNextHost and handed over by
     * switchHost. It is released if its option turns inactive, or if it fails or is released.
     */
    private PreviewScreen preparedHost;
    private ButtonPositionConfigBuilder preparedOption;
    /**
     * True while a preloaded preview is created or initialised, so the init-post and tick hooks
     * ignore the events that this work raises.
     */
    private boolean preparingHost;
    /**
     * Ticks to wait before the next preload step. It is reset to 3 whenever the host changes, an
     * overlay shows or the editor is not settled.
     */
    private int preloadDelay = 3;
    /**
     * The real widget on the host that the editor stands in for. It is hidden and disabled while
     * bound, and targetWasVisible and targetWasActive hold the flags that restoreActualTarget puts
     * back.
     */
    @Nullable private AbstractWidget actualTarget;
    private boolean targetWasVisible;
    private boolean targetWasActive;
    /**
     * Offscreen target holding either a copy of the main framebuffer or the transparent layer that
     * host foreground drawing is redirected into. The width and height fields record its size so a
     * resize can be detected.
     */
    @Nullable private TextureTarget liveFrameTarget;
    private int liveFrameWidth;
    private int liveFrameHeight;
    /**
     * Per-frame layered capture state. The layer is prepared once its target is cleared, bound
     * while host drawing is redirected into it, and finished once it has been handed to the
     * editor. finishLayeredHostCapture can run twice in one frame, and the finished flag makes the
     * second call return early until renderEditor resets it.
     */
    private boolean fallbackHostLayerPrepared;
    private boolean fallbackHostLayerBound;
    private boolean fallbackHostLayerFinished;
    /**
     * hostBackgroundCaptured stops a second backdrop capture in the same frame. The next three
     * flags feed shouldPublishLiveFrame, and certifiedFancyBoundaryObserved survives
     * resetLayeredHostFrame: it is cleared only when the host changes.
     */
    private boolean hostBackgroundCaptured;
    private boolean fancyHostLayerExpected;
    private boolean fancyHostLayerCaptured;
    private boolean certifiedFancyBoundaryObserved;
    /**
     * Partial tick recorded by the HIGHEST pre-render hook, for the two-argument background
     * callback that has no partial tick of its own.
     */
    private float framePartialTick;

    /**
     * The session keeps an unmodifiable copy of options, while the editor screen receives the list
     * as passed. The editor shares this session and its background.
     */
    private ButtonEditorSession(
            ConfigScreen parentScreen,
            List<ButtonPositionConfigBuilder> options,
            int initialIndex,
            Component editorTitle,
            Screen hostScreen
    ) {
        this.parentScreen = parentScreen;
        this.options = List.copyOf(options);
        this.hostScreen = hostScreen;
        this.hostOption = this.options.get(initialIndex);
        this.editorScreen = new ButtonPositionScreen(parentScreen, options, initialIndex, editorTitle, this, background);
    }

    /**
     * Returns true only when a session was started and the client ends up showing a screen it
     * owns. It returns false when options is empty, a session already runs, no option is active,
     * or the host cannot be shown.
     */
    public static boolean open(
            ConfigScreen parentScreen,
            List<ButtonPositionConfigBuilder> options,
            int initialIndex,
            Component editorTitle
    ) {
        Objects.requireNonNull(parentScreen, "parentScreen");
        Objects.requireNonNull(options, "options");
        Objects.requireNonNull(editorTitle, "editorTitle");
        if (options.isEmpty() || activeSession != null) {
            return false;
        }
        // Clamps first, then falls back to the first active option when needed. For example,
        // initialIndex 7 with 3 options becomes 2; if option 2 is inactive but option 1 is active,
        // the session starts on 1. With no active option nothing opens.
        int safeIndex = Mth.clamp(initialIndex, 0, options.size() - 1);
        if (!options.get(safeIndex).activePredicate().isActive()) {
            safeIndex = -1;
            for (int i = 0; i < options.size(); i++) {
                if (options.get(i).activePredicate().isActive()) {
                    safeIndex = i;
                    break;
                }
            }
            if (safeIndex < 0) {
                return false;
            }
        }
        ButtonPositionConfigBuilder initialOption = options.get(safeIndex);
        Screen host = createHost(initialOption);
        ButtonEditorSession session = new ButtonEditorSession(parentScreen, options, safeIndex, editorTitle, host);
        // Published before showHost, so the init and render hooks fired during setScreen already
        // see this session.
        activeSession = session;
        Minecraft minecraft = Minecraft.getInstance();
        try {
            session.showHost();
        } catch (RuntimeException exception) {
            session.abandon();
            BooklingGear.LOGGER.error("Unable to open button editor host for {}", initialOption.id(), exception);
            return false;
        }
        // Another listener may have replaced the screen during setScreen. A replacement that
        // matches the option is adopted, and anything else ends the session.
        if (!session.owns(minecraft.screen) && !session.adoptCurrentHostIfMatching(minecraft.screen)) {
            session.abandon();
            return false;
        }
        return true;
    }

    public static boolean isActive() { return activeSession != null; }
    public static boolean isEditingScreen(Screen screen) {
        ButtonEditorSession session = activeSession;
        // False while finishing, so the closing transition is no longer treated as editing.
        return session != null && !session.finishing && session.owns(screen);
    }
    /**
     * True during startup warm-up or while the live session builds or initialises a preloaded
     * preview.
     */
    public static boolean isPreparingPreview() { return warmingPreviews || activeSession != null && activeSession.preparingHost; }

    /** Releases the session's and the cached GPU resources; must run on the render thread. */
    public static void clearRenderResources() {
        // The nested finally blocks make each release step run even if an earlier one throws.
        RenderSystem.assertOnRenderThread();
        try {
            if (activeSession != null) activeSession.releaseRenderTargets();
        } finally {
            try {
                ButtonEditorBackground.clearCachedBlur();
            } finally {
                ButtonEditorBackground.clearCachedBuffers();
            }
        }
    }

    /** Read-only predicates: they do not construct a screen, target, background or session. */
    static boolean shouldSuppressPointerRecapture() {
        ButtonEditorSession session = activeSession;
        // Unlike the other predicates, this one ignores finishing, so it stays true while a
        // closing session still owns the current screen.
        return session != null && session.owns(Minecraft.getInstance().screen);
    }

    public static boolean shouldSuppressHostHover(Screen screen) {
        ButtonEditorSession session = activeSession;
        return session != null && !session.finishing && session.owns(screen);
    }

    public static boolean shouldSuppressVanillaHostDirt(Screen screen) {
        ButtonEditorSession session = activeSession;
        // Only hosts on the blurred fallback path draw their own backdrop, so only for them is the
        // default host background suppressed.
        return session != null && !session.finishing && session.owns(screen) && session.usesBlurredFallback();
    }

    public static boolean shouldSuppressPreviewBackground(Screen screen) {
        ButtonEditorSession session = activeSession;
        // Applies only to an offline preview, built with no level loaded, and only for its wrapped
        // inner screen.
        return session != null && !session.finishing && session.hostScreen instanceof PreviewScreen preview && preview.offline && preview.screen == screen && session.owns(screen);
    }

    /**
     * Called when FancyMenu has drawn a background layer surface. Returns true only for the
     * retained background boundary; layers of the current screen are captured for the editor
     * and return false.
     */
    public static boolean onFancyMenuBackgroundSurfaceRendered(Object layer, Screen screen,
                                                               GuiGraphics graphics, float partialTick) {
        // The retained boundary is captured into the shared background cache whether or not a
        // session exists. It is the only case reported as handled.
        if (Background.isRetainedBackgroundBoundary(layer, screen)) {
            ButtonEditorBackground.captureFancySurface(graphics);
            Background.markRetainedBackgroundCaptured();
            return true;
        }
        // Only layers of the screen the client is showing right now go further.
        if (!Background.isCurrentScreenLayer(layer, screen)) return false;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen != screen) return false;
        ButtonEditorSession session = activeSession;
        boolean ownedHost = session != null && !session.finishing && session.owns(screen);
        // Title screen layers feed the shared background cache even when no session is running.
        if (screen instanceof TitleScreen titleScreen)
            ButtonEditorBackground.captureFancyTitle(titleScreen, graphics);
        if (ownedHost)
            session.captureFancyMenuBackgroundSurface(graphics, partialTick);
        return false;
    }

    /**
     * Captures at most once per frame, and never after host drawing has already been redirected
     * into the layer target. For a title-screen host it first adopts the retained surface, and if
     * the background is still not ready nothing is recorded, so a later layer can try again.
     */
    private void captureFancyMenuBackgroundSurface(GuiGraphics graphics, float partialTick) {
        if (fancyHostLayerCaptured || fallbackHostLayerBound) return;
        if (hostScreen instanceof TitleScreen)
            background.adoptRetainedFancy(graphics);
        if (!background.isReady()) return;

        // Recording the capture lets shouldPublishLiveFrame accept this frame, and marks the
        // boundary as seen for later frames.
        hostBackgroundCaptured = true;
        fancyHostLayerCaptured = true;
        certifiedFancyBoundaryObserved = true;
        // Non-fallback hosts are published from the main framebuffer after rendering, so only the
        // layered fallback path continues here.
        if (!usesBlurredFallback()) return;

        // Order matters: blur the backdrop, darken it, clear the layer target, then bind it. The
        // host's remaining widgets then land in the transparent layer rather than on the backdrop.
        prepareLiveBackdrop(graphics, partialTick, true);
        background.renderDarkening(graphics, editorScreen.width, editorScreen.height);
        prepareHostForegroundLayer(graphics);
        beginHostForegroundCapture();
    }

    /**
     * Called when a host draws its background. It performs the same layered setup as a surface
     * capture, unless a capture already happened this frame.
     */
    public static void onHostBackgroundRendered(Screen screen, GuiGraphics graphics, float partialTick) {
        ButtonEditorSession session = activeSession;
        if (session == null || session.finishing || !session.owns(screen) || session.hostBackgroundCaptured) return;

        boolean layeredFallback = session.usesBlurredFallback();
        // If the background is not ready, hostBackgroundCaptured stays false, so another
        // background call in the same frame can still try.
        if (!session.background.isReady()) return;
        if (layeredFallback) session.prepareLiveBackdrop(graphics, partialTick, true);

        // A FancyMenu surface captured this frame has already set hostBackgroundCaptured above.
        session.hostBackgroundCaptured = true;
        if (layeredFallback) {
            session.background.renderDarkening(graphics, session.editorScreen.width, session.editorScreen.height);
            session.prepareHostForegroundLayer(graphics);
            session.beginHostForegroundCapture();
        }
    }

    public static void onPauseBackgroundRendered(PauseScreen screen, GuiGraphics graphics, float partialTick) {
        // After the shared handler runs, a pause-screen host binds the layer target once more.
        // beginHostForegroundCapture does nothing unless the layer was prepared, so this is a
        // no-op when the shared handler bailed out early.
        onHostBackgroundRendered(screen, graphics, partialTick);
        ButtonEditorSession session = activeSession;
        if (session != null && !session.finishing && screen == session.hostScreen
                && session.owns(screen) && session.usesBlurredFallback()) {
            session.beginHostForegroundCapture();
        }
    }

    /** Uses the partial tick of the current frame, or 0 when no session is active. */
    public static void onHostBackgroundRendered(Screen screen, GuiGraphics graphics) {
        ButtonEditorSession session = activeSession;
        // Outside a session the tick is 0, which only matters for the retained or title captures
        // reached without a session.
        float partialTick = session == null ? 0f : session.framePartialTick;
        onHostBackgroundRendered(screen, graphics, partialTick);
    }

    /** Only fallback backgrounds are captured/blurred. */
    private boolean usesBlurredFallback() {
        // True for a FallbackScreen, for a preview that is offline or has failed, and for a pause
        // screen with no level. For example, a PreviewScreen built from the main menu is offline
        // and so takes the blurred path.
        return hostScreen instanceof FallbackScreen || hostScreen instanceof PreviewScreen preview && (preview.offline || preview.failed) || hostScreen instanceof PauseScreen && Minecraft.getInstance().level == null;
    }

    /**
     * Runs at the start of every host frame; certifiedFancyBoundaryObserved is left set so it
     * carries across frames.
     */
    private void resetLayeredHostFrame() {
        fallbackHostLayerPrepared = false;
        fallbackHostLayerBound = false;
        fallbackHostLayerFinished = false;
        hostBackgroundCaptured = false;
        fancyHostLayerExpected = false;
        fancyHostLayerCaptured = false;
    }

    /**
     * Runs on every host change, so certification from the old host never applies to the new one.
     */
    private void resetFancyHostCertification() {
        fancyHostLayerExpected = false;
        fancyHostLayerCaptured = false;
        certifiedFancyBoundaryObserved = false;
    }

    /**
     * A complete FancyMenu layer is the visual proof. If its boundary has been observed but did
     * not render during this host frame, publishing the main framebuffer would copy vanilla
     * chrome into the dialog instead of copying FancyMenu pixels.
     */
    private boolean shouldPublishLiveFrame() {
        // With a layer expected for this host, both the background and the layer must have been
        // captured this frame. With none expected but a boundary seen in an earlier frame, a
        // background capture this frame is enough. Otherwise publishing is allowed.
        if (fancyHostLayerExpected) return hostBackgroundCaptured && fancyHostLayerCaptured;
        if (certifiedFancyBoundaryObserved) return hostBackgroundCaptured;
        return true;
    }

    // ────────────────────── Hosted screen construction ──────────────────────

    private static Screen createHost(ButtonPositionConfigBuilder option) {
        // Options that need a preview context go straight to a preview. A factory screen that
        // matches is used directly, except container screens and level-less pause screens, which
        // are wrapped in a preview instead. When nothing usable comes back, the fallback is a
        // preview with no level loaded, and a FallbackScreen inside a world.
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && option.needsPreviewContext()) return createPreviewHost(option);
        try {
            Screen host = option.hostScreenFactory().create();
            if (host != null && option.matches(host)) {
                if (minecraft != null && (host instanceof AbstractContainerScreen || minecraft.level == null && host instanceof PauseScreen)) return createPreviewHost(option);
                return host;
            }
        } catch (RuntimeException exception) {
            // With no level loaded, a failing factory is retried inside a preview context without
            // logging the first failure.
            if (minecraft != null && minecraft.level == null) return createPreviewHost(option);
            BooklingGear.LOGGER.warn("Using blurred preview because the screen for {} could not be created", option.id(), exception);
        }
        if (minecraft != null && minecraft.level == null) return createPreviewHost(option);
        return new FallbackScreen(option.contextLabel());
    }

    /**
     * Returns a PreviewScreen that owns the context, or a FallbackScreen. On the no-match and
     * exception paths the context is closed, because no PreviewScreen will own it.
     */
    private static Screen createPreviewHost(ButtonPositionConfigBuilder option) {
        PreviewContext context = null;
        try {
            context = PreviewContext.create();
            if (context == null) return new FallbackScreen(option.contextLabel());
            // The host factory is invoked through the context rather than directly.
            Screen screen = context.call(null, option.hostScreenFactory()::create);
            if (screen != null && option.matches(screen)) return new PreviewScreen(option, context, screen);
        } catch (RuntimeException exception) {
            BooklingGear.LOGGER.warn("Using blurred preview because the screen for {} could not be prepared", option.id(), exception);
        }
        if (context != null) context.close();
        return new FallbackScreen(option.contextLabel());
    }

    /**
     * Puts hostScreen on the client and, if that throws, swaps in a simpler host and calls itself
     * again. A failed preview becomes a FallbackScreen, a real screen with no level becomes a
     * preview (or a FallbackScreen), and anything else becomes a FallbackScreen. Recursion
     * therefore ends at a FallbackScreen, whose failure is rethrown to the caller.
     */
    private void showHost() {
        Minecraft minecraft = Minecraft.getInstance();
        try {
            minecraft.setScreen(hostScreen);
        } catch (RuntimeException exception) {
            if (hostScreen instanceof FallbackScreen) throw exception;
            BooklingGear.LOGGER.warn("Using blurred preview because the screen for {} could not initialize", hostOption.id(), exception);
            // Restores the widget of the abandoned host first, so it is not left hidden and
            // disabled.
            restoreActualTarget();
            if (hostScreen instanceof PreviewScreen preview) {
                preview.release();
                hostScreen = new FallbackScreen(hostOption.contextLabel());
            } else if (minecraft.level == null) {
                hostScreen = createPreviewHost(hostOption);
            } else {
                hostScreen = new FallbackScreen(hostOption.contextLabel());
            }
            resetFancyHostCertification();
            hostLayoutDirty = true;
            liveContextRefreshPending = true;
            // The editor is pointed at the new host and given -1 for the frame texture, so it
            // stops sampling the old host's picture.
            editorScreen.setLiveHost(currentHost());
            editorScreen.setLiveFrameTexture(-1);
            showHost();
        }
    }

    /**
     * A screen counts as owned only while it is also the client's current screen: either the host
     * itself or, for a preview host, its wrapped inner screen.
     */
    private boolean owns(@Nullable Screen screen) {
        Screen current = Minecraft.getInstance().screen;
        if (screen == hostScreen && current == hostScreen) return true;
        return hostScreen instanceof PreviewScreen preview && screen == preview.screen && current == preview.screen;
    }

    /**
     * Accepts a screen that matches the current option as the new host. When the screen differs
     * from hostScreen, the old widget is restored, an old preview is released and the editor is
     * pointed at the new screen.
     */
    private boolean adoptCurrentHostIfMatching(@Nullable Screen candidate) {
        if (candidate == null || !hostOption.matches(candidate)) return false;
        if (candidate != hostScreen) {
            restoreActualTarget();
            Screen previousHost = hostScreen;
            hostScreen = candidate;
            if (previousHost instanceof PreviewScreen preview) preview.release();
            resetFancyHostCertification();
            hostLayoutDirty = true;
            liveContextRefreshPending = true;
            editorScreen.setLiveHost(candidate);
            editorScreen.setLiveFrameTexture(-1);
        }
        return true;
    }

    /**
     * Pending field edits are applied before the resize, so values being typed are committed
     * before the layout is rebuilt. Width and height are at least 1, so a zero-sized host still
     * gives a valid layout.
     */
    private void rebuildEditorForHost() {
        if (editorInitialized) editorScreen.applyPendingFieldEdits();
        editorScreen.setLiveHost(currentHost());
        editorScreen.setLiveFrameTexture(-1);
        Minecraft minecraft = Minecraft.getInstance();
        int width = Math.max(1, hostScreen.width);
        int height = Math.max(1, hostScreen.height);
        // The first call runs init and later calls run resize, so init happens exactly once per
        // session.
        if (editorInitialized) editorScreen.resize(minecraft, width, height);
        else {
            editorScreen.init(minecraft, width, height);
            editorInitialized = true;
        }
        hostLayoutDirty = false;
    }

    /**
     * Applies the runtime placement to the real widget and hides it. The editor is rebuilt only on
     * first use or when the host size differs from the editor's; otherwise the layout is simply
     * marked clean.
     */
    private void prepareEditorForStableHost() {
        ButtonPositionConfigBuilder option = editorScreen.currentOption();
        Screen screen = currentHost();
        AbstractWidget target = option.matches(screen) ? option.buttonFor(screen) : null;
        if (target != null) Compat.applyRuntimePlacement(screen, editorScreen.currentOption(), target);
        bindActualTarget();
        if (!editorInitialized || editorScreen.width != hostScreen.width || editorScreen.height != hostScreen.height)
            rebuildEditorForHost();
        else
            hostLayoutDirty = false;
    }

    /**
     * Looks the widget up again on every call, so a widget rebuilt by host re-init is picked up.
     * When the widget changes, the old one is restored and the new one's original flags are saved
     * before it is hidden.
     */
    private void bindActualTarget() {
        ButtonPositionConfigBuilder option = editorScreen.currentOption();
        Screen screen = currentHost();
        AbstractWidget candidate = option.matches(screen) ? option.buttonFor(screen) : null;
        if (candidate != actualTarget) {
            restoreActualTarget();
            if (candidate != null) {
                actualTarget = candidate;
                targetWasVisible = candidate.visible;
                targetWasActive = candidate.active;
            }
        }
        // Hiding is applied again on each call, not only when the widget changes.
        if (actualTarget != null) {
            actualTarget.visible = false;
            actualTarget.active = false;
        }
    }

    private void restoreActualTarget() {
        if (actualTarget == null) return;
        actualTarget.visible = targetWasVisible;
        actualTarget.active = targetWasActive;
        actualTarget = null;
    }

    // ────────────────────── Background textures ──────────────────────

    private void captureLiveFrame(GuiGraphics graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget mainTarget = minecraft.getMainRenderTarget();
        // A zero-sized main framebuffer leaves the editor's previous texture in place.
        if (mainTarget.width <= 0 || mainTarget.height <= 0) return;
        graphics.flush();
        ensureLiveFrameTarget(mainTarget.width, mainTarget.height);
        TextureTarget destination = liveFrameTarget;
        if (destination == null) return;
        RenderSystem.assertOnRenderThread();
        try {
            ButtonEditorBackground.copyColor(mainTarget, destination);
            ButtonEditorBackground.forceOpaqueAlpha(destination);
        } finally {
            mainTarget.bindWrite(true);
            RenderSystem.depthMask(true);
            GlStateManager._clearDepth(1.0D);
            GlStateManager._clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
        }
        editorScreen.setLiveFrameTexture(destination.getColorTextureId());
    }

    /** Clears the foreground layer flags and prepares the background blur for this frame. */
    private void prepareLiveBackdrop(GuiGraphics graphics, float partialTick, boolean blurBackdrop) {
        fallbackHostLayerPrepared = false;
        fallbackHostLayerBound = false;
        background.prepareBlur(graphics, partialTick, blurBackdrop);
    }

    /** Clears the live frame target to transparent so the host foreground can be captured into it. */
    private void prepareHostForegroundLayer(GuiGraphics graphics) {
        // Leaves the main target bound, so the backdrop keeps drawing there until
        // beginHostForegroundCapture switches to the layer.
        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget mainTarget = minecraft.getMainRenderTarget();
        if (mainTarget.width <= 0 || mainTarget.height <= 0) return;
        graphics.flush();
        ensureLiveFrameTarget(mainTarget.width, mainTarget.height);
        TextureTarget widgetTarget = liveFrameTarget;
        if (widgetTarget == null) return;

        // A transparent clear lets only the pixels the host draws afterwards show up when the
        // layer is composited.
        widgetTarget.setClearColor(0f, 0f, 0f, 0f);
        widgetTarget.clear(Minecraft.ON_OSX);
        mainTarget.bindWrite(true);
        RenderSystem.viewport(0, 0, mainTarget.viewWidth, mainTarget.viewHeight);
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        fallbackHostLayerPrepared = true;
    }

    /** Redirects the following host drawing into the prepared live frame target. */
    private void beginHostForegroundCapture() {
        // Does nothing unless prepareHostForegroundLayer succeeded earlier in this frame.
        if (!fallbackHostLayerPrepared) return;
        TextureTarget widgetTarget = liveFrameTarget;
        if (widgetTarget == null) return;
        widgetTarget.bindWrite(true);
        RenderSystem.viewport(0, 0, widgetTarget.viewWidth, widgetTarget.viewHeight);
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.enableBlend();
        // Colour blends normally, while alpha is summed as source plus the remaining destination,
        // so translucent widgets leave matching coverage in the transparent layer.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        fallbackHostLayerBound = true;
    }

    /**
     * Returns true once the foreground layer has been handed to the editor in this frame, and
     * false if nothing was redirected. It switches drawing back to the main target and clears
     * depth. The editor then gets the layer texture plus the blurred texture, or the raw canvas
     * when the blur id is not above 0, and the darkened canvas is drawn onto the main target.
     */
    private boolean finishLayeredHostCapture(GuiGraphics graphics) {
        if (fallbackHostLayerFinished) return true;
        if (!fallbackHostLayerBound) return false;
        graphics.flush();

        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget mainTarget = minecraft.getMainRenderTarget();
        mainTarget.bindWrite(true);
        RenderSystem.viewport(0, 0, mainTarget.viewWidth, mainTarget.viewHeight);
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.depthMask(true);
        GlStateManager._clearDepth(1.0D);
        GlStateManager._clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
        RenderSystem.enableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        TextureTarget widgetTarget = liveFrameTarget;
        // Blur texture ids above 0 are treated as valid; otherwise the unblurred canvas is used.
        int blurredTextureId = background.blurredTextureId();
        editorScreen.setLiveFallbackTextures(
                widgetTarget == null ? -1 : widgetTarget.getColorTextureId(),
                blurredTextureId > 0 ? blurredTextureId : background.canvasTextureId());
        restoreDarkenedOuterBackground(graphics);
        fallbackHostLayerPrepared = false;
        fallbackHostLayerBound = false;
        fallbackHostLayerFinished = true;
        return true;
    }

    /**
     * Returns false when the background has no canvas to restore; renderEditor then copies the
     * framebuffer instead.
     */
    private boolean restoreOuterBackground(GuiGraphics graphics) {
        return background.restoreCanvas(graphics);
    }

    private boolean restoreDarkenedOuterBackground(GuiGraphics graphics) {
        return background.renderDarkenedCanvas(graphics, editorScreen.width, editorScreen.height);
    }

    private boolean blurPreparedBackdrop(GuiGraphics graphics, float partialTick) {
        return background.blurPrepared(graphics, partialTick);
    }

    /** Dispose only when size changed or first allocation. */
    private void ensureLiveFrameTarget(int width, int height) {
        if (liveFrameTarget != null && liveFrameWidth == width && liveFrameHeight == height) return;
        destroyLiveFrameTarget();
        // Buffers come from ButtonEditorBackground's LIVE_FRAME slot with nearest filtering, so
        // the copy maps texel to pixel without smoothing.
        liveFrameTarget = ButtonEditorBackground.acquireBuffer(ButtonEditorBackground.BufferSlot.LIVE_FRAME, width, height, GL11.GL_NEAREST);
        liveFrameWidth = width;
        liveFrameHeight = height;
    }

    private void destroyLiveFrameTarget() {
        TextureTarget target = liveFrameTarget;
        liveFrameTarget = null;
        liveFrameWidth = 0;
        liveFrameHeight = 0;
        // The editor drops the texture id before the buffer goes back to its slot.
        editorScreen.setLiveFrameTexture(-1);
        ButtonEditorBackground.releaseBuffer(ButtonEditorBackground.BufferSlot.LIVE_FRAME, target);
    }

    /**
     * The nested finally blocks run every release step even if one throws. This is called from
     * clearRenderResources on the render thread.
     */
    private void releaseRenderTargets() {
        resetLayeredHostFrame();
        try {
            editorScreen.closeTransition();
        } finally {
            try {
                destroyLiveFrameTarget();
            } finally {
                background.close();
            }
        }
    }

    /**
     * When no layered capture has finished, there are three paths. A fallback host restores and
     * blurs the outer canvas and shows only the blurred texture, or copies the framebuffer if the
     * canvas cannot be restored. A normal host copies the framebuffer only when
     * shouldPublishLiveFrame allows it. Afterwards the editor draws, and the finished flag is
     * reset for the next frame.
     */
    private void renderEditor(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!finishLayeredHostCapture(graphics)) {
            if (usesBlurredFallback()) {
                if (restoreOuterBackground(graphics)) {
                    blurPreparedBackdrop(graphics, partialTick);
                    int blurredTextureId = background.blurredTextureId();
                    editorScreen.setLiveFallbackTextures(-1,
                            blurredTextureId > 0 ? blurredTextureId : background.canvasTextureId());
                } else {
                    captureLiveFrame(graphics);
                }
                // Clears the prepared flag so a later background call cannot bind the layer target
                // after the editor has drawn.
                fallbackHostLayerPrepared = false;
            } else if (shouldPublishLiveFrame()) {
                captureLiveFrame(graphics);
            }
        }
        editorScreen.renderWithTooltip(graphics, mouseX, mouseY, partialTick);
        fallbackHostLayerFinished = false;
    }

    // ────────────────────── Actions ──────────────────────

    public Screen currentHost() {
        if (hostScreen instanceof PreviewScreen preview && !preview.failed) return preview.screen;
        return hostScreen;
    }

    /**
     * Called once per client tick while the session owns the screen. It waits for a settled editor
     * plus preloadDelay ticks, then does a single step: either initialise the prepared preview at
     * the window size or build the next one. With options [A,B,C,D] and host B, candidates are
     * tried in the order C, D, A, and only the first usable one is built this tick.
     */
    private void prepareNextHost() {
        Minecraft minecraft = Minecraft.getInstance();
        // While an overlay such as a loading screen is shown, nothing is kept preloaded.
        if (minecraft.getOverlay() != null) {
            clearPreparedHost();
            preloadDelay = 3;
            return;
        }
        if (!editorInitialized || hostLayoutDirty || liveContextRefreshPending || editorScreen.isTransitionActive()) {
            preloadDelay = 3;
            return;
        }
        if (preloadDelay > 0) {
            preloadDelay--;
            return;
        }
        if (preparedHost != null) {
            // A prepared preview whose option turned inactive or which failed or was released is
            // discarded. Another one is chosen on a later tick.
            if (!preparedOption.activePredicate().isActive() || preparedHost.released || preparedHost.failed) {
                clearPreparedHost();
                return;
            }
            int width = minecraft.getWindow().getGuiScaledWidth();
            int height = minecraft.getWindow().getGuiScaledHeight();
            // A prepared preview already initialised at the current scaled size needs nothing
            // more.
            if (preparedHost.initialized && preparedHost.width == width && preparedHost.height == height) return;
            preparingHost = true;
            try {
                // added runs before init, the same order the client uses when it opens a screen.
                preparedHost.added();
                preparedHost.init(minecraft, width, height);
            } catch (RuntimeException exception) {
                preloadFailures.add(preparedOption.id());
                BooklingGear.LOGGER.debug("Unable to preload preview screen for {}", preparedOption.id(), exception);
                clearPreparedHost();
            } finally {
                preparingHost = false;
            }
            return;
        }
        int currentIndex = options.indexOf(hostOption);
        for (int step = 1; step < options.size(); step++) {
            ButtonPositionConfigBuilder option = options.get((currentIndex + step) % options.size());
            if (!option.needsPreviewContext() || !option.activePredicate().isActive() || preloadFailures.contains(option.id())) continue;
            preparingHost = true;
            try {
                Screen candidate = createPreviewHost(option);
                if (candidate instanceof PreviewScreen preview) {
                    preparedHost = preview;
                    preparedOption = option;
                } else {
                    // A FallbackScreen result means no preview can be made for this option, so it
                    // is not tried again.
                    preloadFailures.add(option.id());
                }
            } catch (RuntimeException exception) {
                preloadFailures.add(option.id());
                BooklingGear.LOGGER.debug("Unable to preload preview screen for {}", option.id(), exception);
            } finally {
                preparingHost = false;
            }
            // Only one candidate is attempted per tick, whether it succeeded or failed.
            return;
        }
    }

    /**
     * The fields are cleared before release runs, so any re-entrant call sees no prepared host.
     */
    private void clearPreparedHost() {
        PreviewScreen preview = preparedHost;
        preparedHost = null;
        preparedOption = null;
        if (preview != null) preview.release();
    }

    /**
     * Returns true only if the new host ends up owned. The prepared preview is reused when it
     * belongs to this option and is still usable; otherwise a host is built.
     */
    public boolean switchHost(ButtonPositionConfigBuilder option) {
        if (finishing || !options.contains(option) || !option.activePredicate().isActive()) return false;
        boolean wasPrepared = preparedOption == option && preparedHost != null && !preparedHost.released && !preparedHost.failed;
        Screen nextHost = wasPrepared ? preparedHost : createHost(option);
        if (wasPrepared) {
            preparedHost = null;
            preparedOption = null;
        }
        preloadDelay = 3;
        Screen previousHost = hostScreen;
        ButtonPositionConfigBuilder previousHostOption = hostOption;
        restoreActualTarget();
        hostScreen = nextHost;
        hostOption = option;
        resetFancyHostCertification();
        hostLayoutDirty = true;
        liveContextRefreshPending = true;
        editorScreen.setLiveFrameTexture(-1);
        Minecraft minecraft = Minecraft.getInstance();
        try {
            showHost();
        } catch (RuntimeException exception) {
            BooklingGear.LOGGER.error("Unable to switch button editor host to {}", option.id(), exception);
            Screen discardedHost = hostScreen;
            hostScreen = previousHost;
            hostOption = previousHostOption;
            if (discardedHost != previousHost && discardedHost instanceof PreviewScreen preview) preview.release();
            if (nextHost != discardedHost && nextHost instanceof PreviewScreen preview) preview.release();
            hostLayoutDirty = true;
            if (minecraft.screen == previousHost) {
                editorScreen.setLiveHost(currentHost());
                editorScreen.setLiveFrameTexture(-1);
            } else {
                abandon();
            }
            return false;
        }
        // When setScreen returns but the client still shows the previous host, the switch is
        // rolled back. A still-usable prepared preview is kept for a later switch, and other new
        // previews are released.
        if (minecraft.screen == previousHost) {
            Screen discardedHost = hostScreen;
            hostScreen = previousHost;
            hostOption = previousHostOption;
            if (wasPrepared && discardedHost == nextHost && nextHost instanceof PreviewScreen preview && !preview.released && !preview.failed) {
                preparedHost = preview;
                preparedOption = option;
            } else if (discardedHost != previousHost && discardedHost instanceof PreviewScreen preview) {
                preview.release();
            }
            if (nextHost != discardedHost && nextHost instanceof PreviewScreen preview) preview.release();
            hostLayoutDirty = true;
            editorScreen.setLiveHost(currentHost());
            editorScreen.setLiveFrameTexture(-1);
            return false;
        }
        // Same adoption rule as open: a different screen that matches the option is kept, and
        // anything else ends the session.
        if (!owns(minecraft.screen) && !adoptCurrentHostIfMatching(minecraft.screen)) {
            abandon();
            return false;
        }
        return true;
    }

    public void saveAndClose() { finish(parentScreen); }
    public void cancelAndClose() { finish(parentScreen); }

    /**
     * Sets finishing before setScreen so the closing and init hooks fired by the switch leave the
     * session alone. If setScreen throws, the session survives only if it still owns the current
     * screen. If the host is still showing, finishing is cleared and the session continues.
     */
    private void finish(Screen destination) {
        if (finishing) return;
        finishing = true;
        Minecraft minecraft = Minecraft.getInstance();
        try {
            minecraft.setScreen(destination);
        } catch (RuntimeException exception) {
            finishing = false;
            if (!owns(minecraft.screen)) abandon();
            BooklingGear.LOGGER.error("Unable to close button editor", exception);
            return;
        }
        if (minecraft.screen == hostScreen) {
            finishing = false;
            return;
        }
        // The host is not released here: when the client leaves a PreviewScreen host, its removed
        // method releases it.
        restoreActualTarget();
        clearPreparedHost();
        editorScreen.closeTransition();
        destroyLiveFrameTarget();
        background.close();
        if (activeSession == this) activeSession = null;
    }

    /**
     * Same cleanup as finish without changing the screen. It also releases a preview host
     * directly, since the client may still be showing it.
     */
    private void abandon() {
        if (finishing) return;
        finishing = true;
        restoreActualTarget();
        clearPreparedHost();
        editorScreen.closeTransition();
        destroyLiveFrameTarget();
        background.close();
        if (hostScreen instanceof PreviewScreen preview) preview.release();
        // The identity check keeps a throwaway warm-up session from clearing a different active
        // session.
        if (activeSession == this) activeSession = null;
    }

    // ────────────────────── Hooks and input ──────────────────────

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInitialScreenOpening(ScreenEvent.Opening event) {
        if (startupWarmupComplete) return;
        startupWarmupComplete = true;
        Minecraft minecraft = Minecraft.getInstance();
        if (activeSession != null || !(minecraft.getOverlay() instanceof LoadingOverlay) || !PreviewContext.isReady()) return;

        warmingPreviews = true;
        WarmupRenderState saved = null;
        TextureTarget target = null;
        TextureTarget savedFrame = null;
        boolean frameCaptured = false;
        boolean pushedModelView = false;
        try {
            // Flushes buffered geometry before the state snapshot, so none of it is drawn into the
            // scratch target.
            minecraft.renderBuffers().bufferSource().endBatch();
            // Warm-up renders real containers/screens; save the global render state they touch.
            saved = new WarmupRenderState();
            RenderSystem.getModelViewStack().pushMatrix();
            pushedModelView = true;
            RenderTarget mainTarget = minecraft.getMainRenderTarget();
            savedFrame = new TextureTarget(mainTarget.width, mainTarget.height, false, Minecraft.ON_OSX);
            RenderSystem.disableScissor();
            ButtonEditorBackground.copyColor(mainTarget, savedFrame);
            frameCaptured = true;
            target = new TextureTarget(256, 256, true, Minecraft.ON_OSX);
            boolean editorWarmed = false;
            for (ButtonPositionConfigBuilder option : ButtonPositionConfigBuilder.all()) {
                if (!option.needsPreviewContext() || !option.activePredicate().isActive()) continue;
                try {
                    // editorWarmed turns true after the first success, so later options warm only
                    // their preview and pass false for warmEditor.
                    editorWarmed |= warmPreview(option, target, event.getNewScreen(), !editorWarmed);
                } catch (RuntimeException exception) {
                    BooklingGear.LOGGER.debug("Unable to warm preview screen for {}", option.id(), exception);
                }
            }
        } catch (RuntimeException exception) {
            BooklingGear.LOGGER.debug("Unable to warm menu previews", exception);
        } finally {
            try {
                // Put back the main framebuffer contents saved before warming.
                if (frameCaptured) {
                    RenderSystem.disableScissor();
                    RenderSystem.colorMask(true, true, true, true);
                    // Puts back the colour saved before warming, undoing anything warm-up drawing
                    // left on the main framebuffer.
                    ButtonEditorBackground.copyColor(savedFrame, minecraft.getMainRenderTarget());
                }
            } finally {
                try {
                    if (savedFrame != null) savedFrame.destroyBuffers();
                } finally {
                    try {
                        if (target != null) target.destroyBuffers();
                    } finally {
                        try {
                            if (pushedModelView) RenderSystem.getModelViewStack().popMatrix();
                            if (saved != null) saved.restore();
                        } finally { warmingPreviews = false; }
                    }
                }
            }
        }
    }

    /**
     * Returns true only if the editor was warmed for this option. Only previews wrapping a
     * container screen are rendered, and the preview is always flushed and released at the end.
     * Mouse coordinates width+1 and height+1 lie just outside the screen, so no widget is drawn as
     * hovered.
     */
    private static boolean warmPreview(ButtonPositionConfigBuilder option, TextureTarget target, Screen initialScreen, boolean warmEditor) {
        Screen host = createPreviewHost(option);
        if (!(host instanceof PreviewScreen preview)) return false;
        Minecraft minecraft = Minecraft.getInstance();
        GuiGraphics graphics = new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource());
        int width = minecraft.getWindow().getGuiScaledWidth();
        int height = minecraft.getWindow().getGuiScaledHeight();
        try {
            if (!(preview.screen instanceof AbstractContainerScreen)) return false;
            // The scratch target is cleared and the matrices reset before each stage, so each
            // stage starts from the same state.
            prepareWarmupFrame(target, width, height);
            preview.added();
            preview.init(minecraft, width, height);
            prepareWarmupFrame(target, width, height);
            preview.render(graphics, width + 1, height + 1, 0f);
            graphics.flush();
            if (!warmEditor) return false;
            prepareWarmupFrame(target, width, height);
            warmEditor(option, preview, initialScreen, width, height);
            return true;
        } finally {
            try {
                graphics.flush();
            } finally {
                preview.release();
            }
        }
    }

    /**
     * Builds a throwaway one-option session around the preview and temporarily makes it both the
     * active session and the client's screen field, assigned directly rather than through
     * setScreen. The render hooks are called in the order the event bus would use: HIGHEST pre,
     * LOWEST pre, render, HIGHEST post, LOWEST post. The finally abandons the session and puts
     * back the previous screen and session.
     */
    private static void warmEditor(ButtonPositionConfigBuilder option, PreviewScreen preview, Screen initialScreen, int width, int height) {
        Minecraft minecraft = Minecraft.getInstance();
        Screen previousScreen = minecraft.screen;
        ButtonEditorSession previousSession = activeSession;
        ButtonEditorSession session = null;
        GuiGraphics graphics = new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource());
        try {
            ConfigScreen parent = new ConfigScreen(initialScreen, option.label(), ModConfiguration.SPEC);
            session = new ButtonEditorSession(parent, List.of(option), 0, option.label(), preview);
            activeSession = session;
            minecraft.screen = preview;
            minecraft.getMainRenderTarget().bindWrite(true);
            ScreenEvent.Render.Pre before = new ScreenEvent.Render.Pre(preview, graphics, width + 1, height + 1, 0f);
            onScreenRenderFallbackBackdrop(before);
            onScreenRenderPre(before);
            preview.render(graphics, width + 1, height + 1, 0f);
            ScreenEvent.Render.Post after = new ScreenEvent.Render.Post(preview, graphics, width + 1, height + 1, 0f);
            onScreenRenderPostRestoreTarget(after);
            onScreenRenderPost(after);
        } finally {
            try {
                graphics.flush();
            } finally {
                try {
                    if (session != null) session.abandon();
                } finally {
                    minecraft.screen = previousScreen;
                    activeSession = previousSession;
                }
            }
        }
    }

    /**
     * Sets a GUI-style orthographic projection, with y pointing down, near plane 1000 and the far
     * plane from ClientHooks. The model-view is translated by 1000 minus that far plane, matching
     * the client's own GUI pass.
     */
    private static void prepareWarmupFrame(TextureTarget target, int width, int height) {
        RenderSystem.disableScissor();
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.depthMask(true);
        target.setClearColor(0f, 0f, 0f, 0f);
        target.clear(Minecraft.ON_OSX);
        target.bindWrite(true);
        RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0f, width, height, 0f, 1000f, ClientHooks.getGuiFarPlane()), VertexSorting.ORTHOGRAPHIC_Z);
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.identity();
        modelView.translate(0f, 0f, 1000f - ClientHooks.getGuiFarPlane());
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.enableDepthTest();
        RenderSystem.defaultBlendFunc();
        Lighting.setupFor3DItems();
    }

    /**
     * A re-init of the host or of its inner preview screen restores the widget and marks layout
     * and context stale. Another current screen that matches the option is adopted, and any other
     * current screen ends the session. Events raised by preloading, and re-inits of the editor
     * screen itself, are ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onScreenInitPost(ScreenEvent.Init.Post event) {
        ButtonEditorSession session = activeSession;
        if (session == null || session.finishing || session.preparingHost) return;
        if (event.getScreen() == session.editorScreen) return; // the editor screen itself
        if (session.hostScreen instanceof PreviewScreen preview && event.getScreen() == preview.screen) {
            session.restoreActualTarget();
            session.hostLayoutDirty = true;
            session.liveContextRefreshPending = true;
        } else if (event.getScreen() == session.hostScreen) {
            session.restoreActualTarget();
            session.hostLayoutDirty = true;
            session.liveContextRefreshPending = true;
        } else if (Minecraft.getInstance().screen == event.getScreen() && session.adoptCurrentHostIfMatching(event.getScreen())) {
            session.restoreActualTarget();
            session.hostLayoutDirty = true;
        } else if (Minecraft.getInstance().screen == event.getScreen()) {
            session.abandon();
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        ButtonEditorSession session = activeSession;
        if (session == null || session.finishing || session.preparingHost) return;
        // Preloading runs only while the client actually shows the owned host.
        if (session.owns(Minecraft.getInstance().screen)) session.prepareNextHost();
    }

    @SubscribeEvent
    public static void onGameShuttingDown(GameShuttingDownEvent event) {
        if (RenderSystem.isOnRenderThread()) clearRenderResources();
        else RenderSystem.recordRenderCall(ButtonEditorSession::clearRenderResources);
    }

    // LOWEST: other listeners see the closing host first.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onScreenClosing(ScreenEvent.Closing event) {
        // Closing the host by any route other than finish, which sets finishing first, ends the
        // session.
        ButtonEditorSession session = activeSession;
        if (session == null || session.finishing || event.getScreen() != session.hostScreen) return;
        session.abandon();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onScreenRenderPre(ScreenEvent.Render.Pre event) {
        ButtonEditorSession session = activeSession;
        if (session == null || session.finishing || event.getScreen() != session.hostScreen || !session.owns(event.getScreen())) return;
        session.prepareEditorForStableHost();
    }

    /**
     * Runs before the other pre-render listeners: prepares the editor for the host, resets the
     * layered frame state and prepares the background for this frame.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onScreenRenderFallbackBackdrop(ScreenEvent.Render.Pre event) {
        ButtonEditorSession session = activeSession;
        if (session == null || session.finishing || event.getScreen() != session.hostScreen
                || !session.owns(event.getScreen())) return;
        session.prepareEditorForStableHost();
        session.resetLayeredHostFrame();
        // Decides each frame whether a screen layer is expected, which tightens what
        // shouldPublishLiveFrame accepts.
        session.fancyHostLayerExpected = Background.hasActiveScreenLayer(session.currentHost());
        session.framePartialTick = event.getPartialTick();
        session.background.prepareFrame(session.hostScreen, event.getGuiGraphics(),
                event.getMouseX(), event.getMouseY(), event.getPartialTick());
        // Fallback hosts get an unblurred backdrop here, with blurBackdrop false. The background
        // hook later prepares it again with blurring.
        if (session.usesBlurredFallback())
            session.prepareLiveBackdrop(event.getGuiGraphics(), event.getPartialTick(), false);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onScreenRenderPost(ScreenEvent.Render.Post event) {
        ButtonEditorSession session = activeSession;
        if (session == null || session.finishing || event.getScreen() != session.hostScreen || !session.owns(event.getScreen())) return;
        session.bindActualTarget();
        if (session.liveContextRefreshPending) {
            session.editorScreen.refreshAfterLiveHostLayout();
            session.liveContextRefreshPending = false;
        }
        session.renderEditor(event.getGuiGraphics(), event.getMouseX(), event.getMouseY(), event.getPartialTick());
    }

    /** Runs before the other post-render listeners and ends the layered host capture. */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onScreenRenderPostRestoreTarget(ScreenEvent.Render.Post event) {
        ButtonEditorSession session = activeSession;
        if (session == null || session.finishing || event.getScreen() != session.hostScreen
                || !session.owns(event.getScreen())) return;
        // Ending the redirect at HIGHEST priority means other post-render listeners draw to the
        // main target, not into the layer.
        session.finishLayeredHostCapture(event.getGuiGraphics());
    }

    // HIGHEST and canceled: input goes to the editor instead of the host.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMousePressed(ScreenEvent.MouseButtonPressed.Pre event) {
        ButtonEditorSession session = activeSession;
        if (session == null || session.finishing || !session.owns(event.getScreen())) return;
        // Snapshot of the host, so a switch caused by this click can be detected.
        Screen hostBeforeClick = session.hostScreen;
        session.editorScreen.mouseClicked(event.getMouseX(), event.getMouseY(), event.getButton());
        if (session.hostScreen != hostBeforeClick) {
            // The list changed host mid-edit.
            session.editorScreen.setFocused(null);
            session.editorScreen.setDragging(false);
        }
        // Cancelling stops the host screen from also handling the click.
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseReleased(ScreenEvent.MouseButtonReleased.Pre event) {
        ButtonEditorSession session = activeSession;
        if (session == null || session.finishing || !session.owns(event.getScreen())) return;
        session.editorScreen.mouseReleased(event.getMouseX(), event.getMouseY(), event.getButton());
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseDragged(ScreenEvent.MouseDragged.Pre event) {
        ButtonEditorSession session = activeSession;
        if (session == null || session.finishing || !session.owns(event.getScreen())) return;
        session.editorScreen.mouseDragged(event.getMouseX(), event.getMouseY(), event.getMouseButton(), event.getDragX(), event.getDragY());
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseScrolled(ScreenEvent.MouseScrolled.Pre event) {
        ButtonEditorSession session = activeSession;
        if (session == null || session.finishing || !session.owns(event.getScreen())) return;
        session.editorScreen.mouseScrolled(event.getMouseX(), event.getMouseY(), event.getScrollDeltaX(), event.getScrollDeltaY());
        event.setCanceled(true);
    }

    /**
     * Every key event is cancelled even if the editor ignores it, so the host never receives keys
     * while it is being edited.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onKeyPressed(ScreenEvent.KeyPressed.Pre event) {
        ButtonEditorSession session = activeSession;
        if (session == null || session.finishing || !session.owns(event.getScreen())) return;
        session.editorScreen.keyPressed(event.getKeyCode(), event.getScanCode(), event.getModifiers());
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onKeyReleased(ScreenEvent.KeyReleased.Pre event) {
        ButtonEditorSession session = activeSession;
        if (session == null || session.finishing || !session.owns(event.getScreen())) return;
        session.editorScreen.keyReleased(event.getKeyCode(), event.getScanCode(), event.getModifiers());
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onCharacterTyped(ScreenEvent.CharacterTyped.Pre event) {
        ButtonEditorSession session = activeSession;
        if (session == null || session.finishing || !session.owns(event.getScreen())) return;
        session.editorScreen.charTyped(event.getCodePoint(), event.getModifiers());
        event.setCanceled(true);
    }

    /**
     * Snapshot of GL and RenderSystem state taken at construction, for restore to put back after
     * warm-up. Field initialisers run before the constructor body, so activeTexture already holds
     * the original unit when the loop changes units.
     */
    private static final class WarmupRenderState {
        private final int drawFramebuffer = GlStateManager._getInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        private final int readFramebuffer = GlStateManager._getInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        private final int[] viewport = integers(GL11.GL_VIEWPORT);
        private final int[] scissorBox = integers(GL11.GL_SCISSOR_BOX);
        private final int[] colorMask = integers(GL11.GL_COLOR_WRITEMASK);
        private final boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        private final boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        private final boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        private final boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        private final boolean colorLogic = GL11.glIsEnabled(GL11.GL_COLOR_LOGIC_OP);
        private final boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        private final int depthFunction = GlStateManager._getInteger(GL11.GL_DEPTH_FUNC);
        private final int blendSourceRgb = GlStateManager._getInteger(GL14.GL_BLEND_SRC_RGB);
        private final int blendDestinationRgb = GlStateManager._getInteger(GL14.GL_BLEND_DST_RGB);
        private final int blendSourceAlpha = GlStateManager._getInteger(GL14.GL_BLEND_SRC_ALPHA);
        private final int blendDestinationAlpha = GlStateManager._getInteger(GL14.GL_BLEND_DST_ALPHA);
        private final int blendEquationRgb = GlStateManager._getInteger(GL20.GL_BLEND_EQUATION_RGB);
        private final int blendEquationAlpha = GlStateManager._getInteger(GL20.GL_BLEND_EQUATION_ALPHA);
        private final int logicOperation = GlStateManager._getInteger(GL11.GL_LOGIC_OP_MODE);
        private final int activeTexture = GlStateManager._getInteger(GL13.GL_ACTIVE_TEXTURE);
        private final int activeTextureBinding = GlStateManager._getInteger(GL11.GL_TEXTURE_BINDING_2D);
        private final int program = GlStateManager._getInteger(GL20.GL_CURRENT_PROGRAM);
        private final int vertexArray = GlStateManager._getInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        private final int arrayBuffer = GlStateManager._getInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        private final Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        private final Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix());
        private final Matrix4f textureMatrix = new Matrix4f(RenderSystem.getTextureMatrix());
        private final VertexSorting sorting = RenderSystem.getVertexSorting();
        private final ShaderInstance shader = RenderSystem.getShader();
        private final float[] shaderColor = RenderSystem.getShaderColor().clone();
        private final float[] clearColor = floats(GL11.GL_COLOR_CLEAR_VALUE);
        /**
         * Twelve shader texture slots, and the 2D binding of units 0 to 11, are saved.
         */
        private final int[] shaderTextures = new int[12];
        private final int[] textureBindings = new int[12];

        /**
         * The loop has to switch the active unit to read each unit's binding; the finally switches
         * back to the saved unit even if a query throws.
         */
        private WarmupRenderState() {
            try {
                for (int i = 0; i < shaderTextures.length; i++) {
                    shaderTextures[i] = RenderSystem.getShaderTexture(i);
                    GlStateManager._activeTexture(GL13.GL_TEXTURE0 + i);
                    textureBindings[i] = GlStateManager._getInteger(GL11.GL_TEXTURE_BINDING_2D);
                }
            } finally {
                GlStateManager._activeTexture(activeTexture);
            }
        }

        /**
         * BufferUploader.reset clears the cached buffer binding before the raw bindings change.
         * Per-unit bindings are restored before the saved active unit and its binding, so the
         * final active unit matches the snapshot.
         */
        private void restore() {
            BufferUploader.reset();
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            RenderSystem.setProjectionMatrix(projection, sorting);
            RenderSystem.applyModelViewMatrix();
            RenderSystem.getModelViewMatrix().set(modelView);
            RenderSystem.setTextureMatrix(textureMatrix);
            Lighting.setupFor3DItems();
            if (scissor) RenderSystem.enableScissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]);
            else RenderSystem.disableScissor();
            GlStateManager._blendFuncSeparate(blendSourceRgb, blendDestinationRgb, blendSourceAlpha, blendDestinationAlpha);
            GL20.glBlendEquationSeparate(blendEquationRgb, blendEquationAlpha);
            if (blend) RenderSystem.enableBlend();
            else RenderSystem.disableBlend();
            if (depth) RenderSystem.enableDepthTest();
            else RenderSystem.disableDepthTest();
            if (cull) RenderSystem.enableCull();
            else RenderSystem.disableCull();
            GlStateManager._logicOp(logicOperation);
            if (colorLogic) GlStateManager._enableColorLogicOp();
            else GlStateManager._disableColorLogicOp();
            RenderSystem.depthMask(depthMask);
            RenderSystem.depthFunc(depthFunction);
            RenderSystem.colorMask(colorMask[0] != 0, colorMask[1] != 0, colorMask[2] != 0, colorMask[3] != 0);
            RenderSystem.setShader(() -> shader);
            for (int i = 0; i < shaderTextures.length; i++) {
                RenderSystem.setShaderTexture(i, shaderTextures[i]);
                GlStateManager._activeTexture(GL13.GL_TEXTURE0 + i);
                GlStateManager._bindTexture(textureBindings[i]);
            }
            GlStateManager._activeTexture(activeTexture);
            GlStateManager._bindTexture(activeTextureBinding);
            RenderSystem.setShaderColor(shaderColor[0], shaderColor[1], shaderColor[2], shaderColor[3]);
            GlStateManager._clearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
            GlStateManager._glUseProgram(program);
            GlStateManager._glBindVertexArray(vertexArray);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, arrayBuffer);
        }

        /**
         * Reads four ints through a stack allocation; every query passed here returns four values
         * (viewport, scissor box, colour write mask).
         */
        private static int[] integers(int state) {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer values = stack.mallocInt(4);
                GL11.glGetIntegerv(state, values);
                return new int[]{values.get(0), values.get(1), values.get(2), values.get(3)};
            }
        }

        /**
         * Reads four floats through a stack allocation; it is used only for the clear colour.
         */
        private static float[] floats(int state) {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                FloatBuffer values = stack.mallocFloat(4);
                GL11.glGetFloatv(state, values);
                return new float[]{values.get(0), values.get(1), values.get(2), values.get(3)};
            }
        }
    }

    /**
     * Wrapper placed on the client in place of the real screen. It runs the wrapped screen's
     * lifecycle calls inside its PreviewContext, and after a failure in resize, tick or render it
     * moves the session onto the blurred fallback path instead of propagating the error. offline
     * is fixed at construction and is true when no level was loaded then.
     */
    private static final class PreviewScreen extends Screen {
        private final ButtonPositionConfigBuilder option;
        private final PreviewContext context;
        private final Screen screen;
        private final boolean offline;
        private boolean failed;
        private boolean released;
        private boolean initialized;
        private boolean added;

        private PreviewScreen(ButtonPositionConfigBuilder option, PreviewContext context, Screen screen) {
            super(option.contextLabel());
            this.option = option;
            this.context = context;
            this.screen = screen;
            this.offline = Minecraft.getInstance().level == null;
        }

        @Override
        protected void init() {
            // Skips re-initialising a wrapped screen already laid out at the wrapper's size; the
            // wrapper's width and height were just set by Screen.init.
            if (initialized && screen.width == width && screen.height == height) return;
            context.run(screen, () -> screen.init(minecraft, width, height));
            initialized = true;
        }

        @Override
        public void resize(@NotNull Minecraft minecraft, int width, int height) {
            // The size is recorded even after a failure, so the fallback path lays out at the
            // current size.
            this.width = width;
            this.height = height;
            if (failed) return;
            try {
                context.run(screen, () -> screen.resize(minecraft, width, height));
            } catch (RuntimeException exception) {
                fail(exception);
            }
        }

        @Override
        public void added() {
            // added reaches the wrapped screen at most once, even though both prepareNextHost and
            // the client call it.
            if (added) return;
            context.run(screen, screen::added);
            added = true;
        }

        @Override
        public void tick() {
            if (failed) return;
            try {
                context.run(screen, screen::tick);
            } catch (RuntimeException exception) {
                fail(exception);
            }
        }

        @Override
        public void removed() { release(); }

        /**
         * Runs at most once. It calls removed on the wrapped screen and closes the context even if
         * that call throws, logging either failure instead of rethrowing.
         */
        private void release() {
            if (released) return;
            released = true;
            try {
                context.run(screen, screen::removed);
            } catch (RuntimeException exception) {
                BooklingGear.LOGGER.warn("Unable to close preview screen for {}", option.id(), exception);
            } finally {
                try {
                    context.close();
                } catch (RuntimeException exception) {
                    BooklingGear.LOGGER.warn("Unable to close preview context for {}", option.id(), exception);
                }
            }
        }

        /**
         * When this preview is the live host, the widget is restored and the editor is pointed at
         * the wrapper, which currentHost now returns because failed is set.
         */
        private void fail(RuntimeException exception) {
            failed = true;
            BooklingGear.LOGGER.warn("Using blurred preview because the screen for {} is unavailable", option.id(), exception);
            ButtonEditorSession session = activeSession;
            if (session != null && session.hostScreen == this) {
                session.restoreActualTarget();
                session.editorScreen.setLiveHost(this);
                session.liveContextRefreshPending = true;
            }
        }

        @Override
        public void render(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Offline or failed previews first draw the layered backdrop through the shared
            // background hook. The wrapped screen is drawn inside the context with its own Render
            // events, and its drawing is skipped when the Pre event is cancelled. The mouse is
            // placed outside the screen so nothing shows as hovered.
            if (offline || failed) onHostBackgroundRendered(this, graphics, partialTick);
            if (failed) return;
            try {
                context.run(screen, () -> {
                    if (!NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, graphics, width + 1, height + 1, partialTick)).isCanceled()) {
                        screen.renderWithTooltip(graphics, width + 1, height + 1, partialTick);
                    }
                    NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, width + 1, height + 1, partialTick));
                });
            } catch (RuntimeException exception) {
                // On failure, pending drawing is flushed, the frame's layer state is reset and the
                // backdrop is drawn, so this same frame already uses the fallback.
                graphics.flush();
                fail(exception);
                ButtonEditorSession session = activeSession;
                if (session != null && session.hostScreen == this) {
                    session.resetLayeredHostFrame();
                    onHostBackgroundRendered(this, graphics, partialTick);
                }
            }
        }
    }

    /**
     * Blank host that carries only a title. renderBackground draws nothing and render only
     * triggers the backdrop capture, so the editor appears over the blurred canvas.
     */
    private static final class FallbackScreen extends Screen {
        private FallbackScreen(Component title) { super(title); }

        public void renderBackground(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

        @Override
        public void render(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            onHostBackgroundRendered(this, graphics, partialTick);
        }
    }
}
