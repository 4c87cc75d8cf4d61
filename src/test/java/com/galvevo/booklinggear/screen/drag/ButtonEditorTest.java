package com.galvevo.booklinggear.screen.drag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvevo.booklinggear.Game;

import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The button-position editor, opened from the "Edit Position" row of the banner. On the 854x480 GUI
 * the preview maps the host screen at scale 410/480 from (62, 20), so the title banner's copy at
 * (305, 227) is drawn around (332, 217). The right column holds Offset X/Y and Position X/Y (values
 * drawn at x 803, y 46/82/118/154) and Reset at y 186; the left column the screen selector (y 48),
 * grid (82), glow (116) and guides (150) at x 20. Each test starts on a new title screen.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ButtonEditorTest {
    private static final String CONFIG = "config/booklinggear/booklinggear-client.toml";
    private static final Pattern BANNER = Pattern.compile("GuiExecutor\\$1 \\[(\\d+),(\\d+) ");

    @BeforeAll
    static void boot() throws IOException {
        Files.createDirectories(Game.runDir().resolve("config/booklinggear"));
        Files.writeString(Game.runDir().resolve(CONFIG),
                "[\"General Settings\"]\nAnimations_Enabled = false\nUpdate_Notices = \"NONE\"\n");
        Game.boot("launcher.without=extragore,fancymenu,jei");
    }

    /** Clicks the banner of the open screen, then Bookling Gear, General Settings and the banner's Edit Position. */
    private static String openEditor() {
        Matcher banner = BANNER.matcher(Game.screen());
        assertTrue(banner.find(), Game.screen());
        Game.send("click " + (Integer.parseInt(banner.group(1)) + 11) + " " + (Integer.parseInt(banner.group(2)) + 4));
        Game.clickText("Bookling Gear");
        Game.clickText("General Settings");
        Game.clickText("Edit Position");
        return Game.screen();
    }

    /** Offset X, Offset Y, Position X, Position Y as the toolbar shows them. */
    private static String fields() {
        String screen = Game.screen();
        StringBuilder values = new StringBuilder();
        for (int y : new int[]{46, 82, 118, 154}) {
            Matcher m = Pattern.compile("^  803," + y + ": (.*)$", Pattern.MULTILINE).matcher(screen);
            values.append(m.find() ? m.group(1) : "-").append(y == 154 ? "" : " ");
        }
        return values.toString();
    }

    /** Back to a new title screen, closing an editor that a failed test left open. */
    @AfterEach
    void toTitle() {
        if (Game.screen().contains(": Save\n")) Game.clickText("Cancel");
        Game.send("join");
        Game.send("leave");
    }

    /** From the pause screen's banner the editor starts on the pause option, over the real pause screen with its banner hidden. */
    @Test
    @Order(1)
    void opensOnTheOptionOfTheButtonItCameFrom() {
        Game.send("join");
        Game.send("key 256");
        String editor = openEditor();
        assertTrue(editor.contains("screen: net.minecraft.client.gui.screens.PauseScreen")
                && editor.contains("GuiExecutor$1 [303,222 22x8] \"\" active=false visible=false")
                && editor.contains(": Pause Screen (2/2)\n") && editor.contains(": Config Banner: Game Menu\n"), editor);
        assertEquals("0 -6 303 222", fields());
    }

    /** Free drag, Ctrl drag (step 5, from where Ctrl came in), Shift / Ctrl+Shift arrows, the left edge, the 5 px grid, the toggles and Reset. */
    @Test
    @Order(2)
    void dragsNudgesSnapsAndResets() {
        openEditor();
        assertEquals("0 7 305 227", fields());
        Game.send("click 332 217");
        Game.send("drag 332 217 20 10");
        Game.send("release 352 227");
        assertEquals("23 19 328 239", fields());
        Game.send("click 351 227");
        Game.send("drag 351 227 1 0 2");
        Game.send("drag 352 227 7 0 2");
        Game.send("release 359 227");
        assertEquals("33 19 338 239", fields());
        Game.send("key 262 1");
        Game.send("key 264 3");
        assertEquals("43 39 348 259", fields());
        Game.send("click 368 244");
        Game.send("drag 368 244 -400 0");
        Game.send("release 0 244");
        assertEquals("-305 39 0 259", fields());
        Game.send("click 20 82");
        Game.send("click 20 82");
        assertEquals("-305 40 0 260", fields());
        Game.send("click 20 116");
        Game.send("click 20 150");
        String toggled = Game.screen();
        assertTrue(toggled.contains(": 5 px\n") && toggled.contains(",112: Off\n") && toggled.contains(",146: On\n"), toggled);
        Game.send("click 820 186");
        assertEquals("0 7 305 227", fields());
    }

    /** A click focuses an offset field; typed digits apply on Enter, kept within the value's range (X) and on screen (Y). */
    @Test
    @Order(3)
    void typedOffsetsApplyWithinRangeAndScreen() {
        openEditor();
        Game.send("click 820 50");
        Game.send("key 259");
        Game.send("type -25");
        Game.send("key 257");
        assertEquals("-25 7 280 227", fields());
        Game.send("key 259");
        Game.send("key 259");
        Game.send("key 259");
        Game.send("type 999");
        Game.send("click 820 86");
        Game.send("key 259");
        Game.send("type 999");
        Game.send("key 257");
        assertEquals("400 252 705 472", fields());
    }

    /** The screen selector switches between the title and pause banners, keeping unsaved edits of each. */
    @Test
    @Order(4)
    void switchesOptionsKeepingTheirEdits() {
        openEditor();
        Game.send("key 262");
        Game.send("click 20 48");
        assertTrue(Game.screen().contains(": Pause Screen (2/2)\n"));
        assertEquals("0 -6 303 222", fields());
        Game.send("click 20 48");
        assertTrue(Game.screen().contains("screen: net.minecraft.client.gui.screens.TitleScreen"));
        assertEquals("1 7 306 227", fields());
    }

    /** Cancel and Escape go back to the config screen, write nothing and drop the edits. */
    @Test
    @Order(5)
    void cancelAndEscapeWriteNothing() {
        String before = Game.read(CONFIG);
        openEditor();
        Game.send("key 262");
        Game.clickText("Cancel");
        assertTrue(Game.screen().contains("screen: com.galvevo.booklinggear.screen.config.ConfigScreen"));
        Game.clickText("Edit Position");
        assertEquals("0 7 305 227", fields());
        Game.send("key 262");
        Game.send("key 256");
        assertTrue(Game.screen().contains("screen: com.galvevo.booklinggear.screen.config.ConfigScreen"));
        assertEquals(before, Game.read(CONFIG));
    }

    /** Save writes both banners' offsets to the file at once; the title screen then places its banner there. */
    @Test
    @Order(6)
    void saveWritesTheOffsetsAndTheTitlePlacesTheBannerThere() {
        openEditor();
        Game.send("key 262");
        Game.send("click 20 48");
        Game.send("key 265 1");
        Game.clickText("Save");
        assertTrue(Game.screen().contains("screen: com.galvevo.booklinggear.screen.config.ConfigScreen"));
        String config = Game.read(CONFIG);
        for (String value : new String[]{"Banner_Offset_X = 1", "Banner_Offset_Y = 7", "Banner_Pause_Offset_X = 0",
                "Banner_Pause_Offset_Y = -16", "Book_Offset_X = 0", "Book_Offset_Y = 0"}) {
            assertTrue(config.contains(value + "\n"), value + " in:\n" + config);
        }
        toTitle();
        assertTrue(Game.screen().contains("GuiExecutor$1 [306,227 22x8]"), Game.screen());
    }
}
