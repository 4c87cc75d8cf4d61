package com.galvevo.booklinggear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A root-level client config beside one already in booklinggear/. */
class ModConfigurationExistingFileTest {
    private static final String ROOT_FILE = "[\"General Settings\"]\nBanner_Offset_Y = 20\n";

    @BeforeAll
    static void boot() throws IOException {
        Files.createDirectories(Game.runDir().resolve("config/booklinggear"));
        Game.write("config/booklinggear-client.toml", ROOT_FILE);
        Game.write("config/booklinggear/booklinggear-client.toml",
                "[\"General Settings\"]\nBanner_Offset_Y = -20\n");
        Game.boot();
    }

    /** The file in the folder is kept and read (base 220 - 20); the root-level one stays as it was. */
    @Test
    void folderFileIsKept() {
        String screen = Game.screen();
        assertTrue(screen.contains("GuiExecutor$1 [305,200 22x8]"), screen);
        assertEquals(ROOT_FILE, Game.read("config/booklinggear-client.toml"));
    }
}
