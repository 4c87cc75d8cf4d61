/*
 * Writes a client config with Button_Type set to BOOK before booting the game, then checks two
 * things: the title screen carries no config widget, and the options screen carries a 20x20 book
 * whose click opens the general config screen.
 */
package com.galvevo.booklinggear;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Button_Type = BOOK. */
class GuiExecutorBookTest {
    @BeforeAll
    static void boot() throws IOException {
        Game.write("config/booklinggear/booklinggear-client.toml",
                "[\"General Settings\"]\nButton_Type = \"BOOK\"\n");
        Game.boot();
    }

    /** No banner on the title screen; the 20x20 book on the options screen at (854 / 2 - 177, 480 / 6 + 114) opens GeneralConfigScreen. */
    @Test
    void bookOnTheOptionsScreenOpensTheConfigScreen() {
        String title = Game.screen();
        assertFalse(title.contains("GuiExecutor$"), title);
        String options = Game.click("Options...") + Game.screen();
        // Expected origin: 854 / 2 - 177 = 250 and 480 / 6 + 114 = 194.
        assertTrue(options.contains("OptionsScreen") && options.contains("GuiExecutor$2 [250,194 20x20]"), options);
        // The centre of the book: 250 + 10 and 194 + 10.
        Game.send("click 260 204");
        assertTrue(Game.screen().contains("screen: com.galvevo.booklinggear.screen.selection.GeneralConfigScreen"));
    }
}
