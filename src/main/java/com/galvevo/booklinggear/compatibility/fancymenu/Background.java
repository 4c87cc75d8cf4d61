/*
 * Reaches FancyMenu through reflection to find a screen's customization layer and run its
 * background render from outside that screen. Every public method goes through ensureBridge, which
 * resolves FancyMenu's layer handler once. disableBridge switches the bridge off for the rest of
 * the run. renderRetainedBackground publishes a per-thread PumpContext only for the length of the
 * layer's render call. isRetainedBackgroundBoundary and markRetainedBackgroundCaptured read that
 * context, so they take effect only on the same thread during that call.
 */
package com.galvevo.booklinggear.compatibility.fancymenu;

import com.galvevo.booklinggear.BooklingGear;
import com.galvevo.booklinggear.mixin.client.compatibility.fancymenu.LayerInvoker;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Method;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.ModList;

@OnlyIn(Dist.CLIENT)
public final class Background {

    private static final String FANCY_MENU_MOD_ID = "fancymenu";

    /**
     * The lookup runs once; afterwards bridgeAvailable can only be lowered, never raised again.
     */
    private static boolean bridgeLookupDone;
    private static boolean bridgeAvailable;
    /**
     * Each failure kind logs once at debug level so a failure repeated every frame does not flood
     * the log.
     */
    private static boolean bridgeFailureLogged;
    private static boolean renderFailureLogged;
    private static boolean layerLookupFailureLogged;

    private static Method getLayerOfScreen;

    /**
     * Holds the render in progress on this thread; it is empty outside renderRetainedBackground.
     */
    private static final ThreadLocal<PumpContext> ACTIVE_PUMP = new ThreadLocal<>();

    private Background() {
    }

    public static boolean isAvailable() {
        return ensureBridge();
    }

    public static boolean isCurrentScreenLayer(Object layer, Screen screen) {
        if (layer == null || screen == null || !ensureBridge()) return false;
        try {
            // This is true only when FancyMenu still maps this screen to that exact layer object.
            return getLayerOfScreen.invoke(null, screen) == layer;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            if (!layerLookupFailureLogged) {
                layerLookupFailureLogged = true;
                BooklingGear.LOGGER.debug("Unable to verify FancyMenu's current background layer", e);
            }
            return false;
        }
    }

    public static boolean hasActiveScreenLayer(Screen screen) {
        if (screen == null || !ensureBridge()) return false;
        try {
            Object layer = getLayerOfScreen.invoke(null, screen);
            // The layer must carry the mixin invoker and also report that it can customize this
            // screen.
            return layer instanceof LayerInvoker invoker && invoker.canCustomize(screen);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            if (!layerLookupFailureLogged) {
                layerLookupFailureLogged = true;
                BooklingGear.LOGGER.debug("Unable to find FancyMenu's current background layer", e);
            }
            return false;
        }
    }

    public static boolean renderRetainedBackground(Screen sourceScreen, GuiGraphics graphics,
                                                   int mouseX, int mouseY, float partialTick) {
        if (sourceScreen == null || graphics == null || !ensureBridge()) return false;
        // This runs before the try, so whatever it raises off the render thread is not absorbed by
        // the catch blocks below.
        RenderSystem.assertOnRenderThread();
        try {
            Object layer = getLayerOfScreen.invoke(null, sourceScreen);
            if (layer == null) return false;
            // A layer without the invoker interface means the mixin did not apply, so the bridge
            // is disabled instead of failing every frame.
            if (!(layer instanceof LayerInvoker invoker)) {
                disableBridge(new IllegalStateException("FancyMenu background invoker was not applied"));
                return false;
            }

            // The context is published before invoking so code reached during the render can match
            // the boundary; the result is true only if markRetainedBackgroundCaptured ran
            // meanwhile.
            PumpContext pump = new PumpContext(layer, sourceScreen);
            ACTIVE_PUMP.set(pump);
            invoker.invokeBackgroundRender(graphics, mouseX, mouseY, partialTick, sourceScreen);
            return pump.boundaryCaptured;
        } catch (IllegalAccessException | LinkageError e) {
            disableBridge(e);
            return false;
        } catch (ReflectiveOperationException | RuntimeException e) {
            if (!renderFailureLogged) {
                renderFailureLogged = true;
                BooklingGear.LOGGER.debug("FancyMenu retained background failed for one frame", e);
            }
            return false;
        } finally {
            // Always cleared, so a boundary check after this call finds no context.
            ACTIVE_PUMP.remove();
        }
    }

    public static boolean isRetainedBackgroundBoundary(Object layer, Screen screen) {
        PumpContext pump = ACTIVE_PUMP.get();
        return pump != null && pump.layer == layer && pump.sourceScreen == screen;
    }

    public static void markRetainedBackgroundCaptured() {
        PumpContext pump = ACTIVE_PUMP.get();
        if (pump != null) pump.boundaryCaptured = true;
    }

    private static boolean ensureBridge() {
        if (bridgeLookupDone) return bridgeAvailable;
        bridgeLookupDone = true;
        // Without FancyMenu the lookup still counts as done, so the bridge stays off and nothing
        // is logged.
        if (!ModList.get().isLoaded(FANCY_MENU_MOD_ID)) return false;
        try {
            Class<?> layerHandler = Class.forName("de.keksuccino.fancymenu.customization.layer.ScreenCustomizationLayerHandler");
            // Loaded only so that a missing layer class fails the lookup here.
            Class.forName("de.keksuccino.fancymenu.customization.layer.ScreenCustomizationLayer");
            getLayerOfScreen = layerHandler.getMethod("getLayerOfScreen", Screen.class);
            bridgeAvailable = true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            disableBridge(e);
        }
        return bridgeAvailable;
    }

    private static void disableBridge(Throwable throwable) {
        bridgeAvailable = false;
        if (!bridgeFailureLogged) {
            bridgeFailureLogged = true;
            BooklingGear.LOGGER.debug("FancyMenu live background bridge is unavailable", throwable);
        }
    }

    private static final class PumpContext {
        private final Object layer;
        private final Screen sourceScreen;
        private boolean boundaryCaptured;

        private PumpContext(Object layer, Screen sourceScreen) {
            this.layer = layer;
            this.sourceScreen = sourceScreen;
        }
    }
}
