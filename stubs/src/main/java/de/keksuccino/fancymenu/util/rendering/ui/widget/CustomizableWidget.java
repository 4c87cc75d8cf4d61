// Stand-in for FancyMenu's widget members (not FancyMenu's code): what Bookling Gear looks up on AbstractWidget.
package de.keksuccino.fancymenu.util.rendering.ui.widget;

import org.jetbrains.annotations.Nullable;

/**
 * What FancyMenu adds to every AbstractWidget (through its mixin): the widget identifier that
 * layouts refer to, and the custom position a layout gives the widget.
 */
public interface CustomizableWidget {
    @Nullable
    String getWidgetIdentifierFancyMenu();

    void setWidgetIdentifierFancyMenu(@Nullable String identifier);

    /** The x a layout set, or null when the widget keeps its own. */
    @Nullable
    Integer getCustomXFancyMenu();

    void setCustomXFancyMenu(@Nullable Integer x);

    @Nullable
    Integer getCustomYFancyMenu();

    void setCustomYFancyMenu(@Nullable Integer y);

    boolean isHiddenFancyMenu();

    float getAlphaFancyMenu();
}
