/*
 * Subclass of the selection package's missing-mods screen that adds no behavior; its one
 * constructor forwards the parent screen and the missing-mod list unchanged.
 */
package com.galvevo.booklinggear.screen;

import com.galvevo.booklinggear.api.ModInfo;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;

/**
 * @deprecated Use {@link com.galvevo.booklinggear.screen.selection.MissingModsScreen}.
 */
@Deprecated
public class MissingModsScreen extends com.galvevo.booklinggear.screen.selection.MissingModsScreen {
    public MissingModsScreen(Screen parent, List<ModInfo> missingMods) {
        super(parent, missingMods);
    }
}
