package com.galvevo.booklinggear.compatibility.fancymenu;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvevo.booklinggear.Game;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A FancyMenu layout of the options screen puts the book button, by its identifier, at (20,20). */
class CompatLayoutActiveTest {
    @BeforeAll
    static void boot() throws IOException {
        Game.write("config/booklinggear/booklinggear-client.toml",
                "[\"General Settings\"]\nButton_Type = \"BOOK\"\nUpdate_Notices = \"NONE\"\n");
        Files.createDirectories(Game.runDir().resolve("config/fancymenu/customization"));
        Game.write("config/fancymenu/customization/options.txt",
                "screen=net.minecraft.client.gui.screens.options.OptionsScreen\nmove.booklinggear\\:book_button=20,20\n");
        Game.boot("launcher.without=jei");
    }

    /** A resize of the options screen leaves the book where the active layout put it. */
    @Test
    void theRelayoutLeavesTheBookToTheLayout() {
        Game.click("Options...");
        assertTrue(Game.screen().contains("GuiExecutor$2 [20,20 20x20]"), Game.screen());
        Game.send("resize 640 360");
        assertTrue(Game.screen().contains("GuiExecutor$2 [20,20 20x20]"), Game.screen());
    }
}
