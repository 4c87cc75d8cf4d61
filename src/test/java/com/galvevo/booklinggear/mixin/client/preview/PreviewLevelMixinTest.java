package com.galvevo.booklinggear.mixin.client.preview;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvevo.booklinggear.Game;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * PreviewLevelMixin: the pause screen previewed by the button editor without a world is built over
 * a preview ClientLevel, whose LevelEvent.Load the launcher's own listener must not receive; the
 * level of a joined world still reaches it.
 */
class PreviewLevelMixinTest {
    @BeforeAll
    static void boot() throws IOException {
        Game.write("config/booklinggear/booklinggear-client.toml",
                "[\"General Settings\"]\nAnimations_Enabled = false\nUpdate_Notices = \"NONE\"\n");
        Game.boot("launcher.without=extragore,fancymenu,jei");
    }

    @Test
    void previewLevelPostsNoLoadWhileAJoinedOneDoes() {
        Game.send("click 316 231");
        Game.clickText("Bookling Gear");
        Game.clickText("General Settings");
        Game.clickText("Edit Position");
        String preview = Game.send("click 20 48") + Game.screen();
        assertTrue(preview.contains("screen: com.galvevo.booklinggear.screen.drag.ButtonEditorSession$PreviewScreen \"Pause Screen\""), preview);
        assertFalse(preview.contains("LevelEvent.Load"), preview);
        Game.clickText("Cancel");
        Game.clickText("Cancel");
        assertTrue(Game.send("join").contains("LevelEvent.Load received"));
    }
}
