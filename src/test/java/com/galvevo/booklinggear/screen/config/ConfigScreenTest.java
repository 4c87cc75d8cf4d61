package com.galvevo.booklinggear.screen.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvevo.booklinggear.Game;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Browsing values in ConfigScreen with the default settings (animations on, so rows roll in over
 * about a second and their edit boxes are drawn through the transition layer meanwhile). Rows are
 * laid out for the 854-wide window: a value widget spans x 702..802, the reset button 806..826.
 */
class ConfigScreenTest {
    private static final int VALUE_X = 750;
    private static final int RESET_X = 816;

    @BeforeAll
    static void boot() {
        Game.boot("launcher.without=extragore,fancymenu,jei", "bgtest.enabled=true");
    }

    /** Each test starts on the hub, opened from the title screen. */
    @BeforeEach
    void openHub() {
        Game.openHub();
    }

    /**
     * The top groups are selectors that show nothing until chosen; rows show their lang labels, the
     * comment of a hovered label while comments are on (the toggle is kept in menu.nbt), and a reset
     * button that restores the default.
     */
    @Test
    void browsesGroupsWithTooltipsAndResets() throws IOException, InterruptedException {
        Game.clickText("Bookling Gear");
        String groups = Game.screen();
        assertTrue(groups.contains(": General Settings\n") && groups.contains(": Example Config Settings\n")
                && !groups.contains(": Config Screen\n"), groups);
        Game.clickText("Example Config Settings");
        settled();
        Game.clickText("Basic Values");
        String rows = settled();
        assertTrue(rows.contains(": Example Boolean\n") && rows.contains(": example\n") && rows.contains(": Medium\n")
                && !rows.contains(": Config Screen\n"), rows);

        int[] label = Game.textAt("Example Boolean");
        Game.send("click " + (label[0] + 2) + " " + (label[1] + 4));
        assertTrue(Game.screen().contains(": Stores a true or false value.\n"), Game.screen());
        Game.click("Comments: On");
        Game.send("click " + (label[0] + 2) + " " + (label[1] + 4));
        assertFalse(Game.screen().contains(": Stores a true or false value.\n"), Game.screen());
        assertEquals(0, commentsEnabled());

        int y = Game.textAt("Example String")[1] + 4;
        Game.send("click " + VALUE_X + " " + y);
        Game.send("type X");
        assertTrue(Game.screen().contains(": exampleX\n"), Game.screen());
        Game.send("click " + RESET_X + " " + y);
        assertTrue(Game.screen().contains(": example\n"), Game.screen());
    }

    /** A long config scrolls with the wheel, the End and Home keys and a click on the scrollbar's track. */
    @Test
    void scrollsWithWheelKeysAndScrollbar() throws InterruptedException {
        Game.clickText("BG Test");
        Game.click("bgtest/bgtest-client");
        assertEquals(41, Game.textAt("Speed")[1]);
        Game.send("scroll 400 200 -1");
        assertFalse(settled().contains("41: Speed\n"), Game.screen());
        Game.send("key 268");
        assertTrue(settled().contains("32,41: Speed\n"), Game.screen());
        Game.send("key 269");
        String bottom = settled();
        assertTrue(bottom.contains(": Value 20\n") && !bottom.contains(": Speed\n"), bottom);
        Game.send("key 268");
        assertTrue(settled().contains("32,41: Speed\n"), Game.screen());
        Game.send("click 846 440");
        assertTrue(settled().contains(": Value 20\n"), Game.screen());
    }

    /** The screen once its drawn text stays the same for 0.4 s (rows roll and lists scroll over about a second). */
    private static String settled() throws InterruptedException {
        String before = Game.screen();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(400);
            String now = Game.screen();
            if (drawnText(now).equals(drawnText(before))) return now;
            before = now;
        }
        throw new AssertionError("Still moving:\n" + before);
    }

    private static String drawnText(String screen) {
        int colors = screen.indexOf("\ncolors:");
        return screen.substring(screen.indexOf("\ntext:"), colors < 0 ? screen.length() : colors);
    }

    /** The commentsEnabled byte of menu.nbt. */
    private static int commentsEnabled() throws IOException {
        try (InputStream in = new GZIPInputStream(Files.newInputStream(Game.runDir().resolve("booklinggear_data/booklinggear/menu.nbt")))) {
            String nbt = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            int at = nbt.indexOf("commentsEnabled");
            assertTrue(at >= 0, nbt);
            return nbt.charAt(at + "commentsEnabled".length());
        }
    }
}
