package com.galvevo.booklinggear;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A hand-edited client config left at the config root, as an older version kept it. */
class ModConfigurationTest {
    @BeforeAll
    static void boot() throws IOException {
        Files.createDirectories(Game.runDir().resolve("config"));
        Game.write("config/booklinggear-client.toml",
                "[\"General Settings\"]\nBanner_Offset_X = 999\nBanner_Offset_Y = 20\n");
        Game.boot();
    }

    /** The edited Y is read (base 220 + 20); the out-of-range X is corrected to 400 (base 305 + 400). */
    @Test
    void handEditedValuesAreReadAndCorrected() {
        String screen = Game.screen();
        assertTrue(screen.contains("GuiExecutor$1 [705,240 22x8]"), screen);
        assertTrue(Game.read("config/booklinggear/booklinggear-client.toml").contains("Banner_Offset_X = 400"));
    }

    /** registerConfig moves the root-level file into booklinggear/ before it is loaded. */
    @Test
    void rootLevelFileIsMovedIntoTheFolder() {
        assertFalse(Files.exists(Game.runDir().resolve("config/booklinggear-client.toml")));
        assertTrue(Game.read("config/booklinggear/booklinggear-client.toml").contains("Banner_Offset_Y = 20"));
    }
}
