package com.galvevo.booklinggear.screen.config.warning;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvevo.booklinggear.Game;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The test mod bgtest registers a warning for its Speed value above 8 (animations off); the seen list starts as broken JSON. */
class WarningScreenTest {
    @BeforeAll
    static void boot() throws IOException {
        Game.write("config/booklinggear/booklinggear-client.toml",
                "[\"General Settings\"]\nAnimations_Enabled = false\n");
        Game.write("config/booklinggear/warning_data.json", "{\"seen\": [\"a\",");
        Game.boot("launcher.without=extragore,fancymenu,jei", "bgtest.enabled=true");
    }

    /**
     * Save asks first: Cancel writes nothing, Save writes and records the warning as seen, so the next
     * Save does not ask; the hub's Reset Warnings (off until then) clears the seen list.
     */
    @Test
    void warnsBeforeSavingOnceUntilReset() {
        Game.send("click 316 231");
        assertTrue(Game.screen().contains("\"Reset Warnings\" active=false"), Game.screen());
        Game.clickText("BG Test");
        Game.click("bgtest/bgtest-client");
        Game.send("click 750 " + (Game.textAt("Speed")[1] + 4));
        Game.send("key 268");
        Game.send("key 269 1");
        Game.send("type 9");
        Game.click("Save");
        assertTrue(Game.screen().startsWith("screen: com.galvevo.booklinggear.screen.config.warning.WarningScreen")
                && Game.screen().contains(": Speed above 8 may lag\n"), Game.screen());
        Game.click("Cancel");
        assertTrue(Game.screen().startsWith("screen: com.galvevo.booklinggear.screen.config.ConfigScreen"), Game.screen());
        assertTrue(Game.read("config/bgtest/bgtest-client.toml").contains("Speed = 5\n"));

        Game.click("Save");
        assertTrue(Game.click("Save").contains("bgtest changed {Speed=9}"));
        assertTrue(Game.read("config/bgtest/bgtest-client.toml").contains("Speed = 9\n"));
        assertTrue(Game.read("config/booklinggear/warning_data.json").matches("(?s).*\"seen\": \\[\\s*\"[0-9a-f-]{36}\"\\s*].*"),
                Game.read("config/booklinggear/warning_data.json"));
        Game.click("bgtest/bgtest-client");
        Game.click("Save");
        assertTrue(Game.screen().startsWith("screen: com.galvevo.booklinggear.screen.selection.ModConfigSelectionScreen"), Game.screen());

        Game.click("Back");
        String reset = Game.click("Reset Warnings");
        assertTrue(reset.contains("[Toast] Warnings Restored - Warnings you dismissed will show again."), reset);
        assertTrue(Game.screen().contains("\"Warnings Reset\" active=false"), Game.screen());
        assertTrue(Game.read("config/booklinggear/warning_data.json").contains("\"seen\": []"));
    }
}
