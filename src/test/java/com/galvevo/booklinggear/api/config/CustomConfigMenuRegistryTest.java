package com.galvevo.booklinggear.api.config;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvevo.booklinggear.Game;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The test mod bgtest registers, while it is constructed, a config file with a literal display
 * name and a custom menu whose path has a translatable one (lang key of its own).
 */
class CustomConfigMenuRegistryTest {
    @BeforeAll
    static void boot() {
        Game.boot("launcher.without=extragore,fancymenu,jei", "bgtest.api=true");
    }

    /** Both show in the mod's file selection under their registered names; the menu opens the caller's screen. */
    @Test
    void anotherModsFileAndMenuShowUnderTheirNamesAndTheMenuOpensItsScreen() {
        Game.send("click 316 231");
        Game.clickText("BG Test");
        String selection = Game.screen();
        assertTrue(selection.contains("ModConfigSelectionScreen \"BG Test: Choose a Config File\"")
                && selection.contains("\"Button Layout\" active=true") && selection.contains("\"Palette Menu\" active=true"), selection);
        Game.click("Palette Menu");
        assertTrue(Game.screen().startsWith("screen: com.galvevo.bgtest.BgTestApis$1 \"BG Palette\""), Game.screen());
    }
}
