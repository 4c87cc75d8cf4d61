/*
 * Subclass of the selection package's general config screen that adds no behavior; both
 * constructors forward their arguments unchanged.
 */
package com.galvevo.booklinggear.screen;

import net.minecraft.client.gui.screens.Screen;

/**
 * @deprecated Use {@link com.galvevo.booklinggear.screen.selection.GeneralConfigScreen}.
 */
@Deprecated
public class GeneralConfigScreen extends com.galvevo.booklinggear.screen.selection.GeneralConfigScreen {
    public GeneralConfigScreen(Screen parentScreen) {
        super(parentScreen);
    }

    /**
     * contextId is passed straight through, so the superclass alone decides what it affects.
     */
    public GeneralConfigScreen(Screen parentScreen, String contextId) {
        super(parentScreen, contextId);
    }
}
