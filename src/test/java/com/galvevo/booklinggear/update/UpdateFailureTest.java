/*
 * Boots with update data whose entry lacks the url the other update tests give, then checks that
 * joining shows no update chat and that the game still pauses.
 */
package com.galvevo.booklinggear.update;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvevo.booklinggear.Game;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A server answering with JSON of another shape: nothing is told and the game goes on. */
class UpdateFailureTest {

    @BeforeAll
    static void boot() throws Exception {
        Game.write("updates.json",
                "[{\"projectId\":\"booklinggear\",\"versions\":{\"1.21.1\":\"2.0\"}}]");
        Game.boot("launcher.updateData=" + Game.runDir().resolve("updates.json"));
        Game.send("frames 10");
    }

    @Test
    void unexpectedAnswerTellsNothing() {
        assertFalse(Game.send("join").contains("update"));
        // Escape prints nothing and the pause screen shows, so the game keeps running.
        assertTrue(Game.send("key 256").isEmpty());
        assertTrue(Game.screen().contains("PauseScreen"));
    }
}
