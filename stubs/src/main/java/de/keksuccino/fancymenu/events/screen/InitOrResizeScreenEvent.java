// Stand-in for FancyMenu's InitOrResizeScreenEvent (not FancyMenu's code): only what Bookling Gear's hooks reach.
package de.keksuccino.fancymenu.events.screen;

import net.minecraft.client.gui.screens.Screen;

/** FancyMenu's event about a screen whose widgets were built (on init or resize). */
public abstract class InitOrResizeScreenEvent {
    private final Screen screen;

    protected InitOrResizeScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    /** After the widgets were built. */
    public static class Post extends InitOrResizeScreenEvent {
        public Post(Screen screen) {
            super(screen);
        }
    }
}
