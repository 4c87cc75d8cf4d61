package com.galvevo.booklinggear.chat.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvevo.booklinggear.Game;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The test mod bgtest registers a client action at client setup and puts an element built for it in chat. */
class ChatRegistryTest {
    @BeforeAll
    static void boot() {
        Game.boot("launcher.without=extragore,fancymenu,jei", "bgtest.api=true");
        Game.send("join");
    }

    /** A click on the element runs the mod's handler with the whole payload, and no command is sent. */
    @Test
    void anotherModsClientActionRunsItsHandlerWhenClicked() {
        Game.send("chat /bgapi chat");
        Game.send("key 84");
        String clicked = Game.clickText("[Greet]");
        assertTrue(clicked.contains("bgtest greeted hello|world\n"), clicked);
        assertFalse(clicked.contains("command"), clicked);
    }
}
