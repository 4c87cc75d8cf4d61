/*
 * Connects to the Custom Main Menu mod through reflection, so the rest of the program can
 * recognise its title screens, build them, find an anchor for a button and draw their backgrounds.
 * Two lazy lookups, ensureBridge and ensureBackgroundBridge, each run once and cache their result
 * in static flags. The background lookup reads guiConfig and customScreen from the first, so
 * callers reach it only after isCustomTitleScreen has passed. Reflective failures end in the
 * vanilla fallback (false, null, the given screen or a new GuiMainMenu) with a single logged
 * warning. Rendering temporarily rewrites fields on the screen and restores them in finally
 * blocks. panoramaFrames records per-frame timers so a shared panorama advances only once per
 * frame.
 */
package com.galvevo.booklinggear.compatibility.custommainmenu;

import com.galvevo.booklinggear.BooklingGear;
import com.galvevo.booklinggear.api.button.ButtonPositionConfigBuilder;
import com.galvevo.booklinggear.util.screen.background.Background;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraftforge.fml.common.Loader;

public final class Compat {
    /**
     * Class name of the mod's placeholder main screen; title detection rejects it, and
     * resolveInitScreen swaps it for the mod's actual screen.
     */
    private static final String FAKE_MAIN = "lumien.custommainmenu.gui.GuiFakeMain";
    /**
     * lookedUp makes the class lookup a single attempt and available keeps its outcome;
     * failureLogged caps warnings at one for the whole class.
     */
    private static boolean lookedUp, available, failureLogged;
    private static Class<?> customScreen;
    private static Constructor<?> screenConstructor;
    private static Field instance, configuration, eventHandler, actualScreen, guiConfig, menuName;
    private static Field buttonDefinition, buttonAction, actionGui;
    private static Class<?> customButton, openGuiAction;
    private static Method getGui;
    /**
     * Separate single-attempt flags for the background lookup, so a failure there leaves title
     * detection working.
     */
    private static boolean backgroundLookedUp, backgroundAvailable;
    private static Field background, optionsBackground, backgroundImage, backgroundMode, slideshowEnabled, slideshow;
    private static Method bindTexture, drawImageBackground, currentSlide, nextSlide, fading, fadeAlpha;
    private static Field panorama, panoramaLocations, panoramaGradient, panoramaAnimated, panoramaSynced;
    private static Field panoramaPosition, panoramaSpeed, panoramaTimer, panoramaPaths;
    private static Method renderSkybox;
    /**
     * Weak keys let screens be garbage collected without an explicit removal step.
     */
    private static final Map<GuiScreen, PanoramaFrame> panoramaFrames = new WeakHashMap<>();
    // Panorama timer already computed for a screen in a given render frame, so it only advances once per frame
    private static final class PanoramaFrame {
        private final long frame;
        private final float timer;
        private PanoramaFrame(long frame, float timer) {
            this.frame = frame;
            this.timer = timer;
        }
    }

    private Compat() {}

    public static boolean isTitleScreen(GuiScreen screen) {
        // The placeholder name is checked before instanceof, so the placeholder is rejected
        // whatever it extends.
        return screen != null
                && !FAKE_MAIN.equals(screen.getClass().getName())
                && (screen instanceof GuiMainMenu || isCustomTitleScreen(screen));
    }

    public static boolean isCustomTitleScreen(GuiScreen screen) {
        // Order matters: customScreen is null until ensureBridge succeeds.
        if (screen == null || !ensureBridge() || !customScreen.isInstance(screen)) return false;
        try {
            // Only the custom GUI whose config name is "mainmenu" counts; other custom menus
            // return false.
            return "mainmenu".equals(menuName.get(guiConfig.get(screen)));
        } catch (ReflectiveOperationException | RuntimeException exception) {
            logFailure(exception);
            return false;
        }
    }

    public static GuiScreen resolveInitScreen(GuiScreen screen) {
        // Any screen other than the placeholder passes through unchanged.
        if (screen == null || !FAKE_MAIN.equals(screen.getClass().getName()) || !ensureBridge()) return screen;
        try {
            // EVENT_HANDLER is static, hence get(null); if it or its actualGui is missing or not a
            // GuiScreen, the placeholder is kept.
            Object handler = eventHandler.get(null);
            Object actual = handler == null ? null : actualScreen.get(handler);
            return actual instanceof GuiScreen ? (GuiScreen) actual : screen;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            logFailure(exception);
            return screen;
        }
    }

    public static GuiScreen createTitleScreen() {
        if (ensureBridge()) {
            try {
                Object mod = instance.get(null);
                Object config = mod == null ? null : configuration.get(mod);
                // Fetches the registered "mainmenu" GUI and constructs a new custom screen from
                // its guiConfig; if any link in the chain is null, control falls through to the
                // vanilla menu.
                Object configured = config == null ? null : getGui.invoke(config, "mainmenu");
                if (configured != null) return (GuiScreen) screenConstructor.newInstance(guiConfig.get(configured));
            } catch (ReflectiveOperationException | RuntimeException exception) {
                logFailure(exception);
            }
        }
        return new GuiMainMenu();
    }

    public static ButtonPositionConfigBuilder.Point basePosition(ButtonPositionConfigBuilder option, GuiScreen screen) {
        // Only the banner button option is repositioned; null tells the caller to use its default
        // base.
        if (option == null || !"booklinggear:banner_button".equals(option.id()) || !isCustomTitleScreen(screen)) return null;
        try {
            for (GuiButton button : ButtonPositionConfigBuilder.buttonsOf(screen))
                if (button.field_146125_m && customButton.isInstance(button)) {
                    Object action = buttonAction.get(buttonDefinition.get(button));
                    if (openGuiAction.isInstance(action) && "options".equals(actionGui.get(action)))
                        return new ButtonPositionConfigBuilder.Point(button.field_146128_h - 22, button.field_146129_i);
                }
            return null;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            logFailure(exception);
            return null;
        }
    }

    public static boolean hasCustomBackground(GuiScreen screen) {
        if (!isCustomTitleScreen(screen) || !ensureBackgroundBridge()) return false;
        try {
            Object config = guiConfig.get(screen);
            // Either an image background or a panorama is enough for the mod's own drawing to be
            // used.
            return background.get(config) != null || panorama.get(config) != null;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            logFailure(exception);
            return false;
        }
    }

    public static boolean renderBackground(GuiScreen screen, int width, int height, float partialTicks) {
        // Returns true once something was drawn; false means the caller should draw its normal
        // background.
        if (!hasCustomBackground(screen)) return false;
        // The mod's drawing methods read the screen's own size fields, so these are set to the
        // requested area and restored in finally.
        int previousWidth = screen.field_146294_l, previousHeight = screen.field_146295_m;
        try {
            screen.field_146294_l = width;
            screen.field_146295_m = height;
            Object config = guiConfig.get(screen);
            Object panoramaValue = panorama.get(config);
            Object value = background.get(config);
            // The panorama is drawn first so that an image background, when present, covers it.
            if (panoramaValue != null) renderPanorama(screen, panoramaValue, partialTicks);
            // Resets GL state and colour to opaque white before the image pass, since the panorama
            // path changes alpha state.
            GlStateManager.func_179098_w();
            GlStateManager.func_179141_d();
            GlStateManager.func_179084_k();
            GlStateManager.func_179131_c(1, 1, 1, 1);
            if (value == null) return true;
            // Identity comparison with the mod's OPTIONS_BACKGROUND constant selects the screen's
            // stock tiled background instead of an image.
            if (value == optionsBackground.get(null)) {
                screen.func_146278_c(0);
                return true;
            }
            Object mode = backgroundMode.get(value);
            // In slideshow mode the current slide is drawn, then during a fade the next slide is
            // blended over it with the alpha the slideshow reports for this partialTicks.
            if (slideshowEnabled.getBoolean(value)) {
                Object slides = slideshow.get(value);
                bindTexture.invoke(currentSlide.invoke(slides));
                drawImageBackground.invoke(screen, mode);
                if (Boolean.TRUE.equals(fading.invoke(slides))) {
                    GlStateManager.func_179147_l();
                    GlStateManager.func_187401_a(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                    bindTexture.invoke(nextSlide.invoke(slides));
                    GlStateManager.func_179131_c(1, 1, 1, ((Number) fadeAlpha.invoke(slides, partialTicks)).floatValue());
                    drawImageBackground.invoke(screen, mode);
                }
            } else {
                bindTexture.invoke(backgroundImage.get(value));
                drawImageBackground.invoke(screen, mode);
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            logFailure(exception);
            return false;
        } finally {
            screen.field_146294_l = previousWidth;
            screen.field_146295_m = previousHeight;
            // The colour is reset even on failure, so a fade alpha never tints later drawing.
            GlStateManager.func_179131_c(1, 1, 1, 1);
        }
    }

    /**
     * Throws instead of catching, so renderBackground logs any failure and returns false.
     */
    private static void renderPanorama(GuiScreen screen, Object value, float partialTicks) throws ReflectiveOperationException {
        // Saved so the paths and timer swapped onto the screen below can be put back afterwards.
        Object previousPaths = panoramaPaths.get(screen);
        float previousTimer = panoramaTimer.getFloat(screen);
        GuiScreen animationSource = screen;
        Object animation = value;
        // Always true when reached from renderBackground: the timer is taken from the mod's
        // registered main menu screen, and that screen's animation settings are used when it has a
        // panorama, while images and gradient still come from value.
        if (isCustomTitleScreen(screen)) {
            Object mod = instance.get(null);
            Object configured = getGui.invoke(configuration.get(mod), "mainmenu");
            if (configured instanceof GuiScreen) {
                animationSource = (GuiScreen) configured;
                Object sourcePanorama = panorama.get(guiConfig.get(configured));
                if (sourcePanorama != null) animation = sourcePanorama;
            }
        }
        // Frame counter from the fancymenu compatibility class identifies the current render
        // frame.
        long frame = com.galvevo.booklinggear.compatibility.fancymenu.Compat.currentRenderFrame();
        PanoramaFrame retained = panoramaFrames.get(animationSource);
        // Reuse the timer if this source was already advanced in the current frame
        float timer = retained != null && retained.frame == frame
                ? retained.timer
                : panoramaAnimated.getBoolean(animation)
                ? panoramaTimer.getFloat(animationSource) + panoramaSpeed.getInt(animation) * partialTicks
                : panoramaPosition.getInt(animation);
        try {
            // renderSkybox reads the images and timer from the screen's fields, so they are set
            // just for this call.
            panoramaPaths.set(screen, panoramaLocations.get(value));
            panoramaTimer.setFloat(screen, timer);
            GlStateManager.func_179118_c();
            renderSkybox.invoke(screen, 0, 0, partialTicks);
            GlStateManager.func_179141_d();
            // The two gradient overlays cover the whole screen above the skybox, only when the
            // panorama's gradient flag is set.
            if (panoramaGradient.getBoolean(value)) {
                Background.gradient(0, 0, screen.field_146294_l, screen.field_146295_m, -2130706433, 16777215);
                Background.gradient(0, 0, screen.field_146294_l, screen.field_146295_m, 0, Integer.MIN_VALUE);
            }
        } finally {
            panoramaPaths.set(screen, previousPaths);
            panoramaTimer.setFloat(screen, previousTimer);
        }
        // Written after the restore, so the advanced timer persists on the animation source, even
        // when that source is the screen itself, and is recorded for this frame.
        panoramaTimer.setFloat(animationSource, timer);
        panoramaFrames.put(animationSource, new PanoramaFrame(frame, timer));
    }

    /**
     * Runs draw with timers pre-set so the screen's own render, which adds one increment, lands on
     * the source's last recorded timer; without a custom title screen or background lookup, draw
     * runs untouched.
     */
    public static void renderPreview(GuiScreen screen, float partialTicks, Runnable draw) {
        if (!isCustomTitleScreen(screen) || !ensureBackgroundBridge()) {
            draw.run();
            return;
        }
        GuiScreen source = null;
        float previousSourceTimer = 0, previousTimer = 0;
        boolean adjusted = false;
        try {
            Object value = panorama.get(guiConfig.get(screen));
            if (value != null) {
                Object mod = instance.get(null);
                source = (GuiScreen) getGui.invoke(configuration.get(mod), "mainmenu");
                previousTimer = panoramaTimer.getFloat(screen);
                previousSourceTimer = panoramaTimer.getFloat(source);
                // Synced panoramas take their animation settings from the main menu source.
                Object animation = panoramaSynced.getBoolean(value) ? panorama.get(guiConfig.get(source)) : value;
                float increment = panoramaAnimated.getBoolean(animation)
                        ? panoramaSpeed.getInt(animation) * partialTicks : 0;
                PanoramaFrame retained = panoramaFrames.get(source);
                // Example: target 50, speed 2, partialTicks 0.5 gives an increment of 1, so 49 is
                // stored and the render brings it back to 50.
                float targetTimer = retained == null ? previousSourceTimer : retained.timer;
                // Set before the writes, so the finally block restores both timers even if a later
                // write fails.
                adjusted = true;
                // Step back by one increment so the screen's own render lands on the target timer
                panoramaTimer.setFloat(screen, targetTimer - increment);
                if (panoramaSynced.getBoolean(value))
                    panoramaTimer.setFloat(source, targetTimer - increment);
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            logFailure(exception);
        }
        try {
            draw.run();
        } finally {
            if (adjusted) {
                try {
                    // Restores both timers to their values from before the preview, undoing the
                    // render's advance.
                    panoramaTimer.setFloat(screen, previousTimer);
                    panoramaTimer.setFloat(source, previousSourceTimer);
                } catch (ReflectiveOperationException | RuntimeException exception) {
                    logFailure(exception);
                }
            }
        }
    }

    private static boolean ensureBridge() {
        // lookedUp is set before any work, so a failure is never retried, and an absent mod
        // returns false without a warning.
        if (lookedUp) return available;
        lookedUp = true;
        if (!Loader.isModLoaded("custommainmenu")) return false;
        try {
            Class<?> mod = Class.forName("lumien.custommainmenu.CustomMainMenu");
            Class<?> config = Class.forName("lumien.custommainmenu.configuration.GuiConfig");
            customScreen = Class.forName("lumien.custommainmenu.gui.GuiCustom");
            screenConstructor = customScreen.getConstructor(config);
            instance = mod.getField("INSTANCE");
            configuration = mod.getField("config");
            eventHandler = mod.getField("EVENT_HANDLER");
            // The handler's actualGui field is not public, so it is opened with setAccessible.
            actualScreen = eventHandler.getType().getDeclaredField("actualGui");
            actualScreen.setAccessible(true);
            guiConfig = customScreen.getField("guiConfig");
            menuName = config.getField("name");
            getGui = configuration.getType().getMethod("getGUI", String.class);
            customButton = Class.forName("lumien.custommainmenu.gui.GuiCustomButton");
            buttonDefinition = customButton.getField("b");
            buttonAction = buttonDefinition.getType().getField("action");
            openGuiAction = Class.forName("lumien.custommainmenu.lib.actions.ActionOpenGUI");
            actionGui = openGuiAction.getDeclaredField("guiName");
            actionGui.setAccessible(true);
            available = true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            logFailure(exception);
        }
        return available;
    }

    private static boolean ensureBackgroundBridge() {
        // Same single-attempt pattern; it depends on guiConfig and customScreen from ensureBridge.
        if (backgroundLookedUp) return backgroundAvailable;
        backgroundLookedUp = true;
        try {
            background = guiConfig.getType().getField("background");
            Class<?> type = background.getType();
            optionsBackground = type.getField("OPTIONS_BACKGROUND");
            backgroundImage = type.getField("image");
            backgroundMode = type.getField("mode");
            slideshowEnabled = type.getField("ichBinEineSlideshow");
            slideshow = type.getField("slideShow");
            bindTexture = backgroundImage.getType().getMethod("bind");
            drawImageBackground = customScreen.getDeclaredMethod("drawBackground", backgroundMode.getType());
            drawImageBackground.setAccessible(true);
            currentSlide = slideshow.getType().getMethod("getCurrentResource1");
            nextSlide = slideshow.getType().getMethod("getCurrentResource2");
            fading = slideshow.getType().getMethod("fading");
            fadeAlpha = slideshow.getType().getMethod("getAlphaFade", float.class);
            panorama = guiConfig.getType().getField("panorama");
            Class<?> panoramaType = panorama.getType();
            panoramaLocations = panoramaType.getField("locations");
            panoramaGradient = panoramaType.getField("gradient");
            panoramaAnimated = panoramaType.getField("animate");
            panoramaSynced = panoramaType.getField("synced");
            panoramaPosition = panoramaType.getField("position");
            panoramaSpeed = panoramaType.getField("animationSpeed");
            // Private timer, path and skybox members of the custom screen are opened for
            // renderPanorama and renderPreview.
            panoramaTimer = customScreen.getDeclaredField("panoramaTimer");
            panoramaTimer.setAccessible(true);
            panoramaPaths = customScreen.getDeclaredField("titlePanoramaPaths");
            panoramaPaths.setAccessible(true);
            renderSkybox = customScreen.getDeclaredMethod("renderSkybox", int.class, int.class, float.class);
            renderSkybox.setAccessible(true);
            backgroundAvailable = true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            logFailure(exception);
        }
        return backgroundAvailable;
    }

    private static void logFailure(Throwable exception) {
        // One warning covers every lookup and runtime failure; later ones are silent.
        if (failureLogged) return;
        failureLogged = true;
        BooklingGear.LOGGER.warn("Custom Main Menu compatibility is unavailable", exception);
    }
}
