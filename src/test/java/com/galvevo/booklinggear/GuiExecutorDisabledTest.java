/*
 * Boots with Config_Screen turned off and checks that no config widget appears on the title screen
 * or on the pause screen of a joined world.
 */
package com.galvevo.booklinggear;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Config_Screen = false. */
class GuiExecutorDisabledTest {
    @BeforeAll
    static void boot() throws IOException {
        Game.write("config/booklinggear/booklinggear-client.toml",
                "[\"General Settings\"]\nConfig_Screen = false\n");
        Game.boot();
    }

    /** Neither the title nor the pause screen gets a button. */
    @Test
    void noButtonIsAdded() {
        String title = Game.screen();
        Game.send("join");
        String pause = Game.send("key 256") + Game.screen();
        // The assertion also fails unless Escape really opened the pause screen, so a missing
        // widget cannot pass on the wrong screen.
        assertFalse(title.contains("GuiExecutor$") || !pause.contains("PauseScreen") || pause.contains("GuiExecutor$"), title + pause);
    }
}
