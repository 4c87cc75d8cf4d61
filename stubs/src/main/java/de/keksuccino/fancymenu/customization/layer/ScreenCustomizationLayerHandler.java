// Stand-in for FancyMenu's ScreenCustomizationLayerHandler (not FancyMenu's code): what Bookling Gear reaches, and FancyMenu's screen hooks.
package de.keksuccino.fancymenu.customization.layer;

import de.keksuccino.fancymenu.events.screen.InitOrResizeScreenEvent;
import de.keksuccino.fancymenu.events.screen.RenderScreenEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * One layer per kind of screen (its class name). A screen whose widgets were built is laid out
 * before its next frame, after every listener of its init; each frame then draws its background.
 */
@EventBusSubscriber(modid = "fancymenu", value = Dist.CLIENT)
public class ScreenCustomizationLayerHandler {
    private static final Map<String, ScreenCustomizationLayer> LAYERS = new HashMap<>();
    private static final Set<Screen> BUILT = Collections.newSetFromMap(new WeakHashMap<>());

    public static ScreenCustomizationLayer getLayerOfScreen(Screen screen) {
        return LAYERS.computeIfAbsent(screen.getClass().getName(), ScreenCustomizationLayer::new);
    }

    @SubscribeEvent
    public static void onInitPost(ScreenEvent.Init.Post event) {
        BUILT.add(event.getScreen());
    }

    @SubscribeEvent
    public static void onRenderPre(ScreenEvent.Render.Pre event) {
        Screen screen = event.getScreen();
        ScreenCustomizationLayer layer = getLayerOfScreen(screen);
        if (BUILT.remove(screen)) layer.onInitOrResizeScreenPost(new InitOrResizeScreenEvent.Post(screen));
        layer.onRenderPre(new RenderScreenEvent.Pre(screen, event.getGuiGraphics(), event.getMouseX(), event.getMouseY(), event.getPartialTick()));
    }
}
