package com.galvevo.booklinggear.api.button;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvevo.booklinggear.Game;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The test mod bgtest registers at client setup a position for its own button on the title screen,
 * base (10, 10), offsets from its config file (30, 40), then tries an option under the same id and
 * one that reuses its Y offset.
 */
class ButtonPositionRegistrationTest {
    @BeforeAll
    static void boot() throws IOException {
        Files.createDirectories(Game.runDir().resolve("config/bgtest"));
        Game.write("config/bgtest/bgtest-layout.toml", "Button_X = 30\nButton_Y = 40\n");
        Game.boot("launcher.without=extragore,fancymenu,jei", "bgtest.api=true");
    }

    /** Placed at base plus offsets; its offsets become one "Edit Position" row that opens the editor on it. */
    @Test
    void anotherModsButtonIsPlacedAndGetsItsRowInThePositionEditor() {
        assertTrue(Game.screen().contains("Button [40,50 60x20] \"BG Button\""), Game.screen());
        Game.send("click 316 231");
        Game.clickText("BG Test");
        Game.clickText("Button Layout");
        String config = Game.screen();
        assertTrue(config.contains(": BG Title Button\n") && config.contains(": Spare\n")
                && !config.contains("Button_X") && !config.contains("Button X"), config);
        Game.clickText("Edit Position");
        assertTrue(Game.screen().contains(": BG Title Button: Title Screen\n"), Game.screen());
    }

    @Test
    void aSecondOptionUnderTheSameIdOrWithAnOwnedOffsetIsRefused() {
        String report = Game.send("chat /bgapi report");
        assertTrue(report.contains("button id again: IllegalArgumentException A button position option is already registered for bgtest:title\n")
                && report.contains("button config again: IllegalArgumentException bgtest:other reuses a position config already owned by bgtest:title\n"),
                report);
    }
}
