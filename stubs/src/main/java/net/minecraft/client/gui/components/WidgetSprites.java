// Stand-in for Minecraft 1.21.1's WidgetSprites (not the game's code): only what Bookling Gear calls.
package net.minecraft.client.gui.components;

import net.minecraft.resources.ResourceLocation;

/** The four sprites of a widget: enabled or not, focused or not. */
public record WidgetSprites(ResourceLocation enabled, ResourceLocation disabled, ResourceLocation enabledFocused,
                            ResourceLocation disabledFocused) {
    public ResourceLocation get(boolean enabled, boolean focused) {
        if (enabled) return focused ? this.enabledFocused : this.enabled;
        return focused ? this.disabledFocused : this.disabled;
    }
}
