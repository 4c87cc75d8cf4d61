/*
 * Checks the frame limit that MenuFpsMixin applies by screen: 60 on the title screen, 120 on the
 * mod's GeneralConfigScreen, then 60 again on vanilla Options. The test relies on this order,
 * because it returns to the title screen before opening Options.
 */
package com.galvevo.booklinggear.mixin.client.screen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvevo.booklinggear.Game;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** MenuFpsMixin: the mod's own screens render at the window's limit (120), other menus at 60. */
class MenuFpsMixinTest {
    @BeforeAll
    static void boot() {
        Game.boot("launcher.without=extragore,fancymenu,jei");
    }

    @Test
    void limitLiftsOnTheModsScreensOnly() {
        String title = Game.screen();
        assertTrue(title.contains("TitleScreen") && title.contains("frame limit: 60"), title);
        // Hits the centre of the 22x8 title banner at (305,227), which opens the mod's config
        // screen.
        Game.send("click 316 231");
        String config = Game.screen();
        assertTrue(config.contains("GeneralConfigScreen") && config.contains("frame limit: 120"), config);
        Game.click("Done");
        Game.click("Options...");
        String options = Game.screen();
        assertTrue(options.contains("OptionsScreen") && options.contains("frame limit: 60"), options);
    }
}
