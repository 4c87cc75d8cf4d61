// Stand-in for FancyMenu's ScreenWidgetDiscoverer (not FancyMenu's code): only what Bookling Gear's hooks reach.
package de.keksuccino.fancymenu.customization.widget;

import de.keksuccino.fancymenu.util.rendering.ui.widget.CustomizableWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

/** Finds the widgets of a screen and names them for layouts. */
public class ScreenWidgetDiscoverer {
    /**
     * The screen's widgets with their identifiers. A widget keeps an identifier given to it; a
     * vanilla one without is named {@code mc_<screen class, lower case>_<message, letters and digits>_button},
     * e.g. {@code mc_titlescreen_options_button} for "Options...".
     */
    public static List<WidgetMeta> getWidgetsOfScreen(Screen screen) {
        List<WidgetMeta> metas = new ArrayList<>();
        for (GuiEventListener child : screen.children()) {
            if (!(child instanceof AbstractWidget widget)) continue;
            CustomizableWidget customizable = (CustomizableWidget) widget;
            String identifier = customizable.getWidgetIdentifierFancyMenu();
            if (identifier == null && widget.getClass().getName().startsWith("net.minecraft.")) {
                String label = widget.getMessage().getString().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
                identifier = "mc_" + screen.getClass().getSimpleName().toLowerCase(Locale.ROOT) + "_" + label + "_button";
                customizable.setWidgetIdentifierFancyMenu(identifier);
            }
            if (identifier != null) metas.add(new WidgetMeta(widget, identifier));
        }
        return metas;
    }
}
