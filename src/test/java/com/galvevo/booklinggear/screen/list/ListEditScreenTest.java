/*
 * Drives the Example List editor through the running game: boot writes a client config with
 * animations off, the test reaches the list from the title screen through the config hub, and each
 * click is placed from where Game.textAt finds a row's text. A cancelled removal must come back,
 * then a removal, an edit and an added row are saved. The list's Save only returns to
 * ConfigScreen, and the file changes only after ConfigScreen's own Save.
 */
package com.galvevo.booklinggear.screen.list;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvevo.booklinggear.Game;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Bookling Gear's Example List (animations off). A row's delete button is at x 759..771. */
class ListEditScreenTest {
    @BeforeAll
    static void boot() throws IOException {
        Game.write("config/booklinggear/booklinggear-client.toml",
                "[\"General Settings\"]\nAnimations_Enabled = false\n");
        Game.boot("launcher.without=extragore,fancymenu,jei");
    }

    /** Cancel drops the edits; Save hands back the edited, removed and added rows, and ConfigScreen's Save writes them. */
    @Test
    void editsRowsAndSavesTheList() {
        Game.send("click 316 231");
        Game.clickText("Bookling Gear");
        Game.clickText("Example Config Settings");
        Game.clickText("Special Editors");
        Game.clickText("Edit");
        removeRow("minecraft:dirt");
        Game.click("Cancel");
        Game.clickText("Edit");
        assertTrue(Game.screen().contains(": minecraft:dirt\n"), Game.screen());

        removeRow("minecraft:dirt");
        int[] grass = Game.textAt("minecraft:grass_block");
        // Clicks just inside the grass_block text to focus that row's field; the key press and the
        // typed _x then turn it into grass_block_x.
        Game.send("click " + (grass[0] + 2) + " " + (grass[1] + 4));
        Game.send("key 269");
        Game.send("type _x");
        Game.click("Add");
        // The row made by Add sits one 24-pixel row below rooted_dirt, the last row left, as the
        // saved order shows.
        Game.send("click 300 " + (Game.textAt("minecraft:rooted_dirt")[1] + 24 + 4));
        Game.send("type minecraft:stone");
        String list = Game.screen();
        assertTrue(list.contains(": minecraft:grass_block_x\n") && !list.contains(": minecraft:dirt\n")
                && list.contains(": minecraft:stone\n"), list);
        Game.click("Save");
        assertTrue(Game.screen().startsWith("screen: com.galvevo.booklinggear.screen.config.ConfigScreen"), Game.screen());
        Game.click("Save");
        assertTrue(Game.read("config/booklinggear/booklinggear-client.toml")
                .contains("Example_List = [\"minecraft:grass_block_x\", \"minecraft:rooted_dirt\", \"minecraft:stone\"]\n"));
    }

    /** Clicks the delete button of the row showing the text. */
    private static void removeRow(String text) {
        // x 762 falls inside the delete button's span, and y is 4 below the row position of the
        // text.
        Game.send("click 762 " + (Game.textAt(text)[1] + 4));
    }
}
