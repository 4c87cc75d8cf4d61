/*
 * Subclass of the selection package's config selection screen that adds no behavior of its own;
 * each constructor passes its arguments straight to the matching superclass constructor.
 */
package com.galvevo.booklinggear.screen;

import com.galvevo.booklinggear.api.config.CustomConfigMenu;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.config.ModConfig;

/**
 * @deprecated Use {@link com.galvevo.booklinggear.screen.selection.ModConfigSelectionScreen}.
 */
@Deprecated
public class ModConfigSelectionScreen extends com.galvevo.booklinggear.screen.selection.ModConfigSelectionScreen {
    public ModConfigSelectionScreen(Screen parent, String modName, List<ModConfig> configs) {
        super(parent, modName, configs);
    }

    /**
     * This overload also forwards custom config menus; the three-argument form leaves their
     * handling entirely to the superclass.
     */
    public ModConfigSelectionScreen(Screen parent, String modName, List<ModConfig> configs, List<CustomConfigMenu> menus) {
        super(parent, modName, configs, menus);
    }
}
