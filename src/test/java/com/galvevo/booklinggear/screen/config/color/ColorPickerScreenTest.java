package com.galvevo.booklinggear.screen.config.color;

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
 * Picking Bookling Gear's Example Color (animations off), with a legacy saved_colors.json that the
 * palette imports once. Swatches are 12 px squares every 16 px, 12 px below the "Recent" and "Saved" labels.
 */
class ColorPickerScreenTest {
    @BeforeAll
    static void boot() throws IOException {
        Game.write("config/booklinggear/booklinggear-client.toml",
                "[\"General Settings\"]\nAnimations_Enabled = false\n");
        Game.write("config/booklinggear/saved_colors.json", "{\"colors\":[\"#112233\"]}");
        Game.boot("launcher.without=extragore,fancymenu,jei");
    }

    /**
     * A saved slot, the hue slider, the hex box and a recent colour each set the new colour; "+" saves
     * it to the palette in menu.nbt; an incomplete hex is not taken, so Save hands back the picked one.
     */
    @Test
    void picksSavesAndHandsBackAColour() throws IOException {
        Game.send("click 316 231");
        Game.clickText("Bookling Gear");
        Game.clickText("Example Config Settings");
        Game.clickText("Special Editors");
        Game.clickText("Edit Color");
        assertTrue(Game.screen().contains(": #00FFFF\n"), Game.screen());
        swatch("Saved", 0);
        assertTrue(Game.screen().contains(": #112233\n"), Game.screen());
        Game.click("Hue");
        Game.send("release 538 229");
        assertTrue(Game.screen().contains("\"Hue: 50%\"") && !Game.screen().contains(": #112233\n"), Game.screen());
        typeHex("ff0000");
        assertTrue(Game.screen().contains(": #FF0000\n") && Game.screen().contains("\"Hue: 0%\""), Game.screen());
        swatch("Recent", 2);
        assertTrue(Game.screen().contains(": #112233\n"), Game.screen());
        swatch("Recent", 1);
        Game.click("+");
        typeHex("12");
        Game.click("Save");
        assertTrue(Game.screen().contains(": FF0000\n"), Game.screen());
        Game.click("Save");
        assertTrue(Game.read("config/booklinggear/booklinggear-client.toml").contains("Example_Color = \"FF0000\"\n"));
        try (InputStream in = new GZIPInputStream(Files.newInputStream(Game.runDir().resolve("booklinggear_data/booklinggear/menu.nbt")))) {
            String nbt = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(nbt.contains("savedColors") && nbt.indexOf("112233") < nbt.indexOf("FF0000"), nbt);
        }
    }

    /** Clicks and releases the swatch at this index under the label. */
    private static void swatch(String label, int index) {
        int[] at = Game.textAt(label);
        String position = (at[0] + index * 16 + 6) + " " + (at[1] + 18);
        Game.send("click " + position);
        Game.send("release " + position);
    }

    /** Replaces the text in the hex box. */
    private static void typeHex(String hex) {
        Game.click("Hex");
        Game.send("key 268");
        Game.send("key 269 1");
        Game.send("type " + hex);
    }
}
