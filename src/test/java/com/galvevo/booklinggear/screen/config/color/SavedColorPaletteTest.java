package com.galvevo.booklinggear.screen.config.color;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvevo.booklinggear.Game;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The palette starts from a legacy saved_colors.json (ARGB, duplicate and bad entries). The test mod
 * bgtest then, at client setup, saves blue (and bad hex) through SavedColorPalette, and through the
 * deprecated SavedColorsJson replaces slot 0 with an ARGB colour, removes slot 1 and adds blue again.
 */
class SavedColorPaletteTest {
    @BeforeAll
    static void boot() throws IOException {
        Files.createDirectories(Game.runDir().resolve("config/booklinggear"));
        Game.write("config/booklinggear/saved_colors.json",
                "{\"colors\":[\"#80ff0000\",\"00ff00\",\"FF0000\",\"bad\"]}");
        Game.boot("launcher.without=extragore,fancymenu,jei", "bgtest.api=true");
    }

    /** Each call answers with its slot (or what it removed), and the slots read back from menu.nbt after a reload. */
    @Test
    void slotsAreSavedToMenuNbtAndReadBack() throws IOException {
        String report = Game.send("chat /bgapi report");
        assertTrue(report.contains("palette save: 2 -1\n") && report.contains("palette legacy: 0 00FF00 1\n"), report);
        assertEquals("palette [ABCDEF, 0000FF]\n", Game.send("chat /bgapi palette"));
        try (InputStream in = new GZIPInputStream(Files.newInputStream(Game.runDir().resolve("booklinggear_data/booklinggear/menu.nbt")))) {
            String nbt = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(nbt.contains("savedColors") && nbt.contains("ABCDEF") && nbt.contains("0000FF") && !nbt.contains("00FF00"), nbt);
        }
    }
}
