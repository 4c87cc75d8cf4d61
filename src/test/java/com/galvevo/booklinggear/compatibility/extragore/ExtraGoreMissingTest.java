package com.galvevo.booklinggear.compatibility.extragore;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvevo.booklinggear.Game;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Without Extra Gore the hub has no way to the editor and lists Extra Gore under the missing mods. */
class ExtraGoreMissingTest {

    @BeforeAll
    static void boot() {
        Game.boot("launcher.without=extragore");
    }

    @Test
    void theHubListsExtraGoreAsMissing() {
        String hub = Editor.clickWidget("GuiExecutor");
        assertTrue(hub.contains("Bookling Gear") && !hub.contains("Extra Gore"), hub);
        assertTrue(Editor.clickWidget("Missing Mods").contains("Extra Gore"));
    }
}
