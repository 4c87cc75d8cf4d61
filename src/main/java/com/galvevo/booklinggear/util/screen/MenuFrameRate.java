/*
 * Lifts the menu frame-rate cap for this mod's screens when no world is loaded. adjustLimit
 * receives the limit the game would use and returns it unchanged unless it is 60, no level or
 * overlay is active, and the screen belongs to this mod or is being edited. Ownership is found
 * from the class's package and is cached per class.
 */
package com.galvevo.booklinggear.util.screen;

import com.galvevo.booklinggear.screen.drag.ButtonEditorSession;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Keeps this mod's menus responsive where Minecraft normally places its menu cap. */
public final class MenuFrameRate {
    private static final ClassValue<Boolean> OWNED_SCREENS = new ClassValue<>() {
        @Override
        protected Boolean computeValue(final Class<?> type) {
            // Walks up the superclass chain, stopping once a class is no longer a Screen, so a
            // subclass of a mod screen counts as owned.
            for (Class<?> current = type;
                 current != null && Screen.class.isAssignableFrom(current);
                 current = current.getSuperclass()) {
                final String name = current.getName();
                if (name.startsWith("com.galvevo.booklinggear.screen.")
                        || name.startsWith("com.galvevo.booklinggear.util.screen.")) {
                    return true;
                }
            }
            return false;
        }
    };

    private MenuFrameRate() {
    }

    /** Replaces the 60 FPS menu cap with the window's limit for this mod's screens and the button editor. */
    public static int adjustLimit(final int nativeLimit, final Minecraft minecraft) {
        final Screen screen = minecraft.screen;
        // Any other limit, an open world, an overlay or no screen leaves the value as given.
        if (nativeLimit != 60 || minecraft.level != null || minecraft.getOverlay() != null || screen == null) {
            return nativeLimit;
        }
        if (!OWNED_SCREENS.get(screen.getClass()) && !ButtonEditorSession.isEditingScreen(screen)) {
            return nativeLimit;
        }
        // Never below 1.
        return Math.max(1, minecraft.getWindow().getFramerateLimit());
    }
}
