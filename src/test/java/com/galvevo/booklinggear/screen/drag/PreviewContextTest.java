package com.galvevo.booklinggear.screen.drag;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvevo.booklinggear.Game;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Editor hosts for screens that need a world: the pause screen with no world loaded is built in a
 * PreviewContext (from the registries its reload listener published); the test mod positionprobe's
 * screen cannot be built there, so the editor falls back to the blurred host with the screen's label.
 */
class PreviewContextTest {
    @BeforeAll
    static void boot() throws IOException {
        Game.write("config/booklinggear/booklinggear-client.toml",
                "[\"General Settings\"]\nAnimations_Enabled = false\nUpdate_Notices = \"NONE\"\n");
        Game.boot("launcher.without=extragore,fancymenu,jei", "positionprobe.enabled=true");
    }

    @Test
    void previewsThePauseScreenOfflineAndFallsBackForAScreenThatCannotBeBuilt() {
        Game.send("click 316 231");
        Game.clickText("Bookling Gear");
        Game.clickText("General Settings");
        Game.clickText("Edit Position");
        Game.send("click 20 48");
        String pause = Game.screen();
        assertTrue(pause.contains("screen: com.galvevo.booklinggear.screen.drag.ButtonEditorSession$PreviewScreen \"Pause Screen\"")
                && pause.contains(": Back to Game\n") && pause.contains(": Config Banner: Game Menu\n"), pause);
        Game.clickText("Cancel");
        Game.clickText("Cancel");
        Game.clickText("Position Probe");
        Game.clickText("Edit Position");
        String fallback = Game.screen();
        assertTrue(fallback.contains("screen: com.galvevo.booklinggear.screen.drag.ButtonEditorSession$FallbackScreen \"Server Menu Screen\"")
                && fallback.contains(": Probe Button: Server Menu Screen\n"), fallback);
    }
}
