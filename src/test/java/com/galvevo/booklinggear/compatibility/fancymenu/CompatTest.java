package com.galvevo.booklinggear.compatibility.fancymenu;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvevo.booklinggear.Game;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * With the FancyMenu stand-in: its layouts (config/fancymenu/customization) move the title screen's
 * Options button to (100,300) and the pause banner, by its identifier, to (10,10); menu.nbt holds a
 * saved anchor of the title banner: 30,-10 from the Options button's top right to its bottom left,
 * which puts the banner (22x8) at (228,282).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CompatTest {
    private static final Pattern BANNER = Pattern.compile("GuiExecutor\\$1 \\[(\\d+),(\\d+) ");
    private static final String TITLE_LAYOUT = "config/fancymenu/customization/title.txt";
    private static final String MENU = "booklinggear_data/booklinggear/menu.nbt";

    @BeforeAll
    static void boot() throws IOException {
        Path run = Game.runDir();
        Files.createDirectories(run.resolve("config/booklinggear"));
        Files.writeString(run.resolve("config/booklinggear/booklinggear-client.toml"),
                "[\"General Settings\"]\nAnimations_Enabled = false\nUpdate_Notices = \"NONE\"\n");
        Files.createDirectories(run.resolve("config/fancymenu/customization"));
        writeTitleLayout(100, 300);
        Files.writeString(run.resolve("config/fancymenu/customization/pause.txt"),
                "screen=net.minecraft.client.gui.screens.PauseScreen\nmove.booklinggear\\:banner_button_pause=10,10\n");
        Files.createDirectories(run.resolve(MENU).getParent());
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(run.resolve(MENU))))) {
            tag(out, 10, "");
            tag(out, 10, "fancyMenuButtonPlacements");
            tag(out, 10, "booklinggear:banner_button");
            tag(out, 3, "version");
            out.writeInt(1);
            tag(out, 8, "referenceWidgetId");
            out.writeUTF("mc_titlescreen_options_button");
            tag(out, 8, "referenceAttachment");
            out.writeUTF("TOP_RIGHT");
            tag(out, 8, "targetAttachment");
            out.writeUTF("BOTTOM_LEFT");
            for (String[] value : new String[][]{{"attachmentOffsetX", "30"}, {"attachmentOffsetY", "-10"}, {"savedOffsetX", "0"}, {"savedOffsetY", "7"}}) {
                tag(out, 3, value[0]);
                out.writeInt(Integer.parseInt(value[1]));
            }
            for (String name : new String[]{"normalizedX", "normalizedY"}) {
                tag(out, 6, name);
                out.writeDouble(0.5);
            }
            out.write(new byte[3]);
        }
        Game.boot("launcher.without=jei");
    }

    /** NBT: a named tag's type and name. */
    private static void tag(DataOutputStream out, int type, String name) throws IOException {
        out.writeByte(type);
        out.writeUTF(name);
    }

    private static void writeTitleLayout(int optionsX, int optionsY) throws IOException {
        Files.writeString(Game.runDir().resolve(TITLE_LAYOUT), "screen=net.minecraft.client.gui.screens.TitleScreen\n"
                + "background=FM-BACKGROUND\nelement.1=FM-ELEMENT\nmove.mc_titlescreen_options_button=" + optionsX + "," + optionsY + "\n");
    }

    /** Clicks the banner of the open screen, then Bookling Gear, General Settings and the banner's Edit Position. */
    private static void openEditor() {
        Matcher banner = BANNER.matcher(Game.screen());
        assertTrue(banner.find(), Game.screen());
        Game.send("click " + (Integer.parseInt(banner.group(1)) + 11) + " " + (Integer.parseInt(banner.group(2)) + 4));
        Game.clickText("Bookling Gear");
        Game.clickText("General Settings");
        Game.clickText("Edit Position");
    }

    /** menu.nbt unpacked, its names and strings readable. */
    private static String menu() throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(Files.newInputStream(Game.runDir().resolve(MENU)))) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * The saved anchor is read back; the pause banner carries its identifier; an anchor made in the
     * editor is saved with its offsets, and the banner then follows the Options button the layout moves.
     */
    @Test
    @Order(1)
    void bannersCarryTheirIdentifiersAndFollowTheirAnchor() throws IOException {
        assertTrue(Game.screen().contains("GuiExecutor$1 [228,282 22x8]"), Game.screen());
        Game.send("join");
        Game.send("key 256");
        assertTrue(Game.screen().contains("GuiExecutor$1 [10,10 22x8]"), Game.screen());
        Game.send("leave");

        // The preview maps the host at 410/480 from (62,20): the banner's copy is around (266,264).
        // Dragged by (20,10) it lands at (251,294), offsets (-54,74), 53,-12 from the Options
        // button's right middle to its left middle.
        openEditor();
        Game.send("click 266 264");
        Game.send("drag 266 264 20 10");
        Game.send("release 286 274");
        Game.clickText("Save");
        assertTrue(Game.read("config/booklinggear/booklinggear-client.toml").contains("Banner_Offset_X = -54\n"));
        String menu = menu();
        assertTrue(menu.contains("mc_titlescreen_options_button") && menu.contains("CENTER_RIGHT"), menu);

        // Options at (500,100): its right middle (598,110) + (53,-12) is the banner's left middle.
        writeTitleLayout(500, 100);
        Game.send("join");
        Game.send("leave");
        assertTrue(Game.screen().contains("GuiExecutor$1 [651,94 22x8]"), Game.screen());
    }

    /** Over the pause preview the editor draws FancyMenu's title background without its custom elements. */
    @Test
    @Order(2)
    void theEditorShowsTheBackgroundWithoutCustomElements() {
        Game.send("join");
        Game.send("leave");
        assertTrue(Game.screen().contains("  2,12: FM-ELEMENT\n"), Game.screen());
        openEditor();
        Game.send("click 20 48");
        String preview = Game.screen();
        assertTrue(preview.contains(": Back to Game\n") && preview.contains("  2,2: FM-BACKGROUND\n"), preview);
        assertFalse(preview.contains("FM-ELEMENT"), preview);
        Game.clickText("Cancel");
    }

    /** Reset in the editor drops the saved anchor from menu.nbt; the banner goes back to its default offsets. */
    @Test
    @Order(3)
    void resetDropsTheSavedAnchor() throws IOException {
        Game.send("join");
        Game.send("leave");
        openEditor();
        Game.send("click 820 186");
        Game.clickText("Save");
        assertFalse(menu().contains("booklinggear:banner_button"), menu());
        Game.send("join");
        Game.send("leave");
        assertTrue(Game.screen().contains("GuiExecutor$1 [305,227 22x8]"), Game.screen());
    }
}
