package com.galvevo.booklinggear.mixin.client.screen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvevo.booklinggear.Game;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * OptionsLayoutMixin: the book button (base 854 / 2 - 177, 480 / 6 + 114, here offset by 30, -20)
 * keeps its configured place when the options screen is resized.
 */
class OptionsLayoutMixinTest {
    @BeforeAll
    static void boot() throws IOException {
        Files.createDirectories(Game.runDir().resolve("config/booklinggear"));
        Files.writeString(Game.runDir().resolve("config/booklinggear/booklinggear-client.toml"),
                "[\"General Settings\"]\nButton_Type = \"BOOK\"\nBook_Offset_X = 30\nBook_Offset_Y = -20\n");
        Game.boot();
    }

    @Test
    void resizeKeepsTheBookAtItsConfiguredPlace() {
        Game.click("Options...");
        String before = Game.screen();
        assertTrue(before.contains("GuiExecutor$2 [280,174 20x20]"), before);
        Game.send("resize 640 360");
        String after = Game.screen();
        assertTrue(after.contains("GuiExecutor$2 [173,154 20x20]"), after);
    }
}
