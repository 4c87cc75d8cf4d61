/*
 * Boots with WORLD_JOIN notices and one entry offering Bookling Gear 2.0 for game version 1.21.1,
 * then joins twice.
 */
package com.galvevo.booklinggear.update;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvevo.booklinggear.Game;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** One outdated mod with WORLD_JOIN: the single-line notice on every join. */
class UpdateModeTest {

    @BeforeAll
    static void boot() throws Exception {
        Game.write("config/booklinggear/booklinggear-client.toml",
                "[\"General Settings\"]\nUpdate_Notices = \"WORLD_JOIN\"\n");
        Game.write("updates.json",
                "{\"projectId\":\"booklinggear\",\"url\":\"https://example.invalid/bg\",\"versions\":{\"1.21.1\":\"2.0\"}}");
        Game.boot("launcher.updateData=" + Game.runDir().resolve("updates.json"));
        Game.send("frames 10");
    }

    @Test
    void worldJoinTellsOnEveryJoin() {
        // Two rounds: the second join must tell again, which is what sets WORLD_JOIN apart from
        // the once-per-session default.
        for (int i = 0; i < 2; i++) {
            String chat = Game.send("join");
            assertTrue(chat.contains("An update is available: Bookling Gear 1.0.0 → 2.0 [Download]"), chat);
            // Leaving makes the next round's join a fresh one.
            Game.send("leave");
        }
    }
}
