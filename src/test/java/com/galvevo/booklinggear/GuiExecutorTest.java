package com.galvevo.booklinggear;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The config banner with the default config: on the title screen, then on the pause screen of a world. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GuiExecutorTest {
    @BeforeAll
    static void boot() {
        Game.boot();
    }

    /**
     * The 22x8 banner sits at its base (854 / 2 - 122, 480 / 4 + 100) plus the default offset
     * (0, 7); its click opens GeneralConfigScreen with Bookling Gear configurable and the other
     * built-in mods missing.
     */
    @Test
    @Order(1)
    void titleBannerOpensTheConfigScreen() {
        String title = Game.screen();
        assertTrue(title.contains("GuiExecutor$1 [305,227 22x8]"), title);
        String general = Game.send("click 316 231") + Game.screen();
        assertTrue(general.contains("GeneralConfigScreen") && general.contains(": Bookling Gear\n"), general);
        Game.click("Missing Mods");
        String missing = Game.screen();
        assertFalse(missing.contains("Bookling Gear"), missing);
        for (String mod : List.of("Parrot's Cage", "Lit it Up", "Fancy Outline", "Brew'n Chew",
                "Item Interaction Disabler", "Miner Villager")) {
            assertTrue(missing.contains(": " + mod + "\n"), mod + " in:\n" + missing);
        }
    }

    /** In a world, Escape opens the pause screen with the banner at (854 / 2 - 124, 480 / 4 + 108) + (0, -6). */
    @Test
    @Order(2)
    void pauseBannerOpensTheConfigScreen() {
        Game.send("join");
        String pause = Game.send("key 256") + Game.screen();
        assertTrue(pause.contains("PauseScreen") && pause.contains("GuiExecutor$1 [303,222 22x8]"), pause);
        Game.send("click 314 226");
        assertTrue(Game.screen().contains("screen: com.galvevo.booklinggear.screen.selection.GeneralConfigScreen"));
    }
}
