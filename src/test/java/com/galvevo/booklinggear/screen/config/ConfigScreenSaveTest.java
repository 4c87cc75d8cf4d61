package com.galvevo.booklinggear.screen.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvevo.booklinggear.Game;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Editing and saving in ConfigScreen (animations off, so rows switch at once). The test mod bgtest
 * tells each ConfigChangedEvent in chat. Value widgets span x 702..802 (a toggle 782..802).
 */
class ConfigScreenSaveTest {
    private static final int VALUE_X = 750;
    private static final int TOGGLE_X = 792;

    @BeforeAll
    static void boot() throws IOException {
        Game.write("config/booklinggear/booklinggear-client.toml",
                "[\"General Settings\"]\nAnimations_Enabled = false\n");
        Game.boot("launcher.without=extragore,fancymenu,jei", "bgtest.enabled=true");
    }

    /** Each test starts on the hub, opened from the title screen. */
    @BeforeEach
    void openHub() {
        Game.openHub();
    }

    /**
     * Cancel writes nothing; Save writes a toggled boolean, a typed string and a cycled enum (a left click
     * selects the next value, a right click the previous one, wrapping) and tells the change.
     */
    @Test
    void savesEditedValuesAndCancelWritesNothing() {
        openBasicValues();
        Game.send("click " + TOGGLE_X + " " + rowY("Example Boolean"));
        assertFalse(Game.click("Cancel").contains("bgtest changed"));
        assertTrue(Game.read("config/booklinggear/booklinggear-client.toml").contains("Example_Boolean = true\n"));

        openBasicValues();
        Game.send("click " + TOGGLE_X + " " + rowY("Example Boolean"));
        Game.send("click " + VALUE_X + " " + rowY("Example String"));
        Game.send("key 268");
        Game.send("key 269 1");
        Game.send("type hello");
        int enumY = rowY("Example Enum");
        Game.send("click " + VALUE_X + " " + enumY);
        Game.send("click " + VALUE_X + " " + enumY + " 1");
        Game.send("click " + VALUE_X + " " + enumY + " 1");
        assertTrue(Game.screen().contains(": Low\n"), Game.screen());
        Game.send("click " + VALUE_X + " " + enumY + " 1");
        String saved = Game.click("Save");
        assertTrue(saved.contains("bgtest changed {Example Config Settings.Basic Values.Example_Boolean=false, "
                + "Example Config Settings.Basic Values.Example_Enum=HIGH, Example Config Settings.Basic Values.Example_String_Value=hello}"), saved);
        assertTrue(Game.screen().startsWith("screen: com.galvevo.booklinggear.screen.selection.GeneralConfigScreen"), Game.screen());
        String toml = Game.read("config/booklinggear/booklinggear-client.toml");
        assertTrue(toml.contains("Example_Boolean = false\n") && toml.contains("Example_String_Value = \"hello\"\n")
                && toml.contains("Example_Enum = \"HIGH\"\n"), toml);
    }

    /** Letters in a number and a number out of range are refused with the reason, and nothing is written. */
    @Test
    void refusesWrongNumbersAndSavesAGoodOne() {
        Game.clickText("BG Test");
        Game.click("bgtest/bgtest-client");
        typeSpeed("1e");
        Game.click("Save");
        assertTrue(Game.screen().contains(": Cannot Save\n") && Game.screen().contains(": Speed (Speed): the value must be a whole number.\n"),
                Game.screen());
        Game.click("Back");
        typeSpeed("12");
        Game.click("Save");
        assertTrue(Game.screen().contains(": Speed (Speed): the value must be from 0 to 10.\n"), Game.screen());
        Game.click("Back");
        assertTrue(Game.read("config/bgtest/bgtest-client.toml").contains("Speed = 5\n"));
        typeSpeed("7");
        assertTrue(Game.click("Save").contains("bgtest changed {Speed=7}"));
        assertTrue(Game.read("config/bgtest/bgtest-client.toml").contains("Speed = 7\n"));
    }

    private static void openBasicValues() {
        Game.clickText("Bookling Gear");
        Game.clickText("Example Config Settings");
        Game.clickText("Basic Values");
    }

    /** The y to click in the row with this label. */
    private static int rowY(String label) {
        return Game.textAt(label)[1] + 4;
    }

    /** Replaces the text in the Speed box. */
    private static void typeSpeed(String text) {
        Game.send("click " + VALUE_X + " " + rowY("Speed"));
        Game.send("key 268");
        Game.send("key 269 1");
        Game.send("type " + text);
    }
}
