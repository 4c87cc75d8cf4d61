// Stand-in for FancyMenu's ScreenCustomizationLayer (not FancyMenu's code): the members and method shapes Bookling Gear reaches.
package de.keksuccino.fancymenu.customization.layer;

import de.keksuccino.fancymenu.customization.layout.Layout;
import de.keksuccino.fancymenu.customization.widget.ScreenWidgetDiscoverer;
import de.keksuccino.fancymenu.customization.widget.WidgetMeta;
import de.keksuccino.fancymenu.events.screen.InitOrResizeScreenEvent;
import de.keksuccino.fancymenu.events.screen.RenderScreenEvent;
import de.keksuccino.fancymenu.util.rendering.ui.widget.CustomizableWidget;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

/** Customizes one kind of screen with the layouts made for it. */
public class ScreenCustomizationLayer {
    public final String screenIdentifier;
    public final List<Layout> activeLayouts = new ArrayList<>();
    /** The widgets found at the last layout, with their identifiers. */
    public final List<WidgetMeta> cachedScreenWidgetMetas = new ArrayList<>();
    protected Layout.OrderedElementCollection normalElements = new Layout.OrderedElementCollection();

    public ScreenCustomizationLayer(String screenIdentifier) {
        this.screenIdentifier = screenIdentifier;
    }

    /** Whether a layout is active for the screen. */
    public boolean shouldCustomize(Screen screen) {
        return screen != null && !activeLayouts.isEmpty();
    }

    /**
     * Reads the screen's layouts, finds its widgets and puts each widget a layout moves where the
     * layout says (its position and FancyMenu's custom position).
     */
    public void onInitOrResizeScreenPost(InitOrResizeScreenEvent.Post e) {
        activeLayouts.clear();
        activeLayouts.addAll(Layout.getLayoutsOfScreen(screenIdentifier));
        normalElements = new Layout.OrderedElementCollection();
        cachedScreenWidgetMetas.clear();
        if (!shouldCustomize(e.getScreen())) return;
        cachedScreenWidgetMetas.addAll(ScreenWidgetDiscoverer.getWidgetsOfScreen(e.getScreen()));
        for (Layout layout : activeLayouts) {
            normalElements.backgroundElements.addAll(layout.elements);
            for (WidgetMeta meta : cachedScreenWidgetMetas) {
                int[] position = layout.widgetPositions.get(meta.getIdentifier());
                if (position == null) continue;
                AbstractWidget widget = meta.getWidget();
                widget.setX(position[0]);
                widget.setY(position[1]);
                ((CustomizableWidget) widget).setCustomXFancyMenu(position[0]);
                ((CustomizableWidget) widget).setCustomYFancyMenu(position[1]);
            }
        }
    }

    /** Draws the layouts' background before the screen renders. */
    public void onRenderPre(RenderScreenEvent.Pre e) {
        if (shouldCustomize(e.getScreen())) {
            renderBackground(e.getGraphics(), e.getMouseX(), e.getMouseY(), e.getPartial(), e.getScreen());
        }
    }

    /** The menu background (drawn as its text at 2,2), then the custom elements over it (one line each). */
    protected void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partial, Screen screen) {
        Font font = Minecraft.getInstance().font;
        for (Layout layout : activeLayouts) {
            if (layout.menuBackground != null) graphics.drawString(font, layout.menuBackground, 2, 2, -1);
        }
        int y = 12;
        for (String element : new ArrayList<>(this.normalElements.backgroundElements)) {
            graphics.drawString(font, element, 2, y, -1);
            y += 10;
        }
    }
}
