// Stand-in for FancyMenu's WidgetMeta (not FancyMenu's code): only what Bookling Gear reaches.
package de.keksuccino.fancymenu.customization.widget;

import net.minecraft.client.gui.components.AbstractWidget;

/** A widget FancyMenu found on a screen, with the identifier layouts use for it. */
public class WidgetMeta {
    private final AbstractWidget widget;
    private final String identifier;

    public WidgetMeta(AbstractWidget widget, String identifier) {
        this.widget = widget;
        this.identifier = identifier;
    }

    public AbstractWidget getWidget() {
        return widget;
    }

    public String getIdentifier() {
        return identifier;
    }
}
