/*
 * Boots with the same outdated data as the WORLD_JOIN test, but with Update_Notices set to NONE.
 */
package com.galvevo.booklinggear.update;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.galvevo.booklinggear.Game;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** One outdated mod with NONE: never told. */
class UpdateNoneTest {

    @BeforeAll
    static void boot() throws Exception {
        Game.write("config/booklinggear/booklinggear-client.toml",
                "[\"General Settings\"]\nUpdate_Notices = \"NONE\"\n");
        Game.write("updates.json",
                "{\"projectId\":\"booklinggear\",\"url\":\"https://example.invalid/bg\",\"versions\":{\"1.21.1\":\"2.0\"}}");
        Game.boot("launcher.updateData=" + Game.runDir().resolve("updates.json"));
        Game.send("frames 10");
    }

    @Test
    void noneNeverTells() {
        // The join's chat must not mention an update even though 2.0 is newer than the installed
        // version.
        assertFalse(Game.send("join").contains("update"));
    }
}
