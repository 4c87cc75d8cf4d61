package com.galvevo.booklinggear.mixin.client.compatibility.jei;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvevo.booklinggear.Game;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** With the JEI stand-in, whose overlay draws "JEI" and the name of the screen it is attached to. */
class StartupMixinTest {
    @BeforeAll
    static void boot() throws IOException {
        Game.write("config/booklinggear/booklinggear-client.toml",
                "[\"General Settings\"]\nAnimations_Enabled = false\nUpdate_Notices = \"NONE\"\n");
        Game.boot("launcher.without=fancymenu");
    }

    /**
     * The title screen gets JEI's overlay; the pause screen that the editor (opened from the title
     * banner at 305,227) builds as a preview does not.
     */
    @Test
    void previewScreensGetNoOverlay() {
        assertTrue(Game.screen().contains(": JEI TitleScreen\n"), Game.screen());
        Game.send("click 316 231");
        Game.clickText("Bookling Gear");
        Game.clickText("General Settings");
        Game.clickText("Edit Position");
        Game.send("click 20 48");
        String preview = Game.screen();
        assertTrue(preview.contains(": Back to Game\n"), preview);
        assertFalse(preview.contains("JEI PauseScreen"), preview);
    }
}
