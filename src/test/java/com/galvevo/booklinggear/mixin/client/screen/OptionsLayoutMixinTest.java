package com.galvevo.booklinggear.mixin.client.screen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvevo.booklinggear.Game;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * OptionsLayoutMixin: the book button (base 854 / 2 - 177, 480 / 6 + 114, here offset by 30, -20)
 * keeps its configured place when the options screen is resized, unless the button editor runs.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OptionsLayoutMixinTest {
    @BeforeAll
    static void boot() throws IOException {
        Game.write("config/booklinggear/booklinggear-client.toml",
                "[\"General Settings\"]\nButton_Type = \"BOOK\"\nBook_Offset_X = 30\nBook_Offset_Y = -20\n"
                        + "Animations_Enabled = false\nUpdate_Notices = \"NONE\"\n");
        Game.boot("launcher.without=extragore,fancymenu,jei");
    }

    @Test
    @Order(1)
    void resizeKeepsTheBookAtItsConfiguredPlace() {
        Game.click("Options...");
        String before = Game.screen();
        assertTrue(before.contains("GuiExecutor$2 [280,174 20x20]"), before);
        Game.send("resize 640 360");
        String after = Game.screen();
        assertTrue(after.contains("GuiExecutor$2 [173,154 20x20]"), after);
    }

    /** The editor on the book's own options screen (its Edit Position is the second, at y 210): the button stays for it. */
    @Test
    @Order(2)
    void resizeUnderTheEditorLeavesTheButtonWhereItIs() {
        Game.send("join");
        Game.send("leave");
        Game.click("Options...");
        Game.send("click 290 184");
        Game.clickText("Bookling Gear");
        Game.clickText("General Settings");
        Game.send("click 760 214");
        String editor = Game.screen();
        assertTrue(editor.contains(": Config Book: Options\n") && editor.contains("GuiExecutor$2 [280,174 20x20]"), editor);
        Game.send("resize 640 360");
        String after = Game.screen();
        assertTrue(after.contains("GuiExecutor$2 [280,174 20x20]"), after);
    }
}
