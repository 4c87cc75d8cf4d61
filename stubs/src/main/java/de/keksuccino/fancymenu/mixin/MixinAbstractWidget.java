// Stand-in for FancyMenu's AbstractWidget mixin (not FancyMenu's code): adds the members Bookling Gear looks up.
package de.keksuccino.fancymenu.mixin;

import de.keksuccino.fancymenu.util.rendering.ui.widget.CustomizableWidget;

import net.minecraft.client.gui.components.AbstractWidget;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Gives every widget FancyMenu's identifier and custom position; the stand-in hides no widget. */
@Mixin(AbstractWidget.class)
public abstract class MixinAbstractWidget implements CustomizableWidget {
    @Unique
    @Nullable
    private String widgetIdentifierFancyMenu;
    @Unique
    @Nullable
    private Integer customXFancyMenu;
    @Unique
    @Nullable
    private Integer customYFancyMenu;

    @Override
    public String getWidgetIdentifierFancyMenu() {
        return widgetIdentifierFancyMenu;
    }

    @Override
    public void setWidgetIdentifierFancyMenu(String identifier) {
        widgetIdentifierFancyMenu = identifier;
    }

    @Override
    public Integer getCustomXFancyMenu() {
        return customXFancyMenu;
    }

    @Override
    public void setCustomXFancyMenu(Integer x) {
        customXFancyMenu = x;
    }

    @Override
    public Integer getCustomYFancyMenu() {
        return customYFancyMenu;
    }

    @Override
    public void setCustomYFancyMenu(Integer y) {
        customYFancyMenu = y;
    }

    /**
     * Always false in this stub, so no widget is ever hidden; in FancyMenu a layout can hide a
     * widget.
     */
    @Override
    public boolean isHiddenFancyMenu() {
        return false;
    }

    /**
     * Always fully opaque here, whatever a layout sets.
     */
    @Override
    public float getAlphaFancyMenu() {
        return 1.0F;
    }
}
