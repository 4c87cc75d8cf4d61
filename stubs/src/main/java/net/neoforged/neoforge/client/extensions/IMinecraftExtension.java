// Stand-in for NeoForge 21.1's IMinecraftExtension (not the loader's code): only what Bookling Gear calls.
package net.neoforged.neoforge.client.extensions;

import net.minecraft.client.gui.screens.Screen;

/** The loader's additions to Minecraft: a stack of screens layered over the current one. */
public interface IMinecraftExtension {
    /** Opens a screen over the current one, keeping the one below. */
    void pushGuiLayer(Screen screen);

    /** Closes the top layer and returns to the screen below without re-initialising it. */
    void popGuiLayer();
}
