/*
 * Boots with four update entries under the default mode and joins. It checks which mods are told,
 * that the Download link opens its page, and that a second join in the same session stays silent.
 * A second test calls WorkerUpdater.isSameVersion directly.
 */
package com.galvevo.booklinggear.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvevo.booklinggear.Game;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Several outdated mods with the default SESSION mode, served by the stand-in update server. */
class UpdateNoticeTest {

    @BeforeAll
    static void boot() throws Exception {
        Game.write("updates.json", """
                [{"projectId":"booklinggear","url":"https://example.invalid/bg","versions":{"1.21.1":"1.1.0","1.20.1":"0.9"}},
                 {"projectId":"neoforge","url":"https://example.invalid/neo","versions":{"1.21.1":"21.1.80"}},
                 {"projectId":"minecraft","url":"https://example.invalid/mc","versions":{"1.21.1":"1.21.1.0"}},
                 {"projectId":"notinstalled","url":"https://example.invalid/x","versions":{"1.21.1":"9.0"}}]
                """);
        Game.boot("launcher.updateData=" + Game.runDir().resolve("updates.json"));
        Game.send("frames 10");
    }

    @Test
    void outdatedModsAreToldOncePerSessionAndTheDownloadOpensThePage() {
        String chat = Game.send("join");
        assertTrue(chat.contains("Updates are available:"), chat);
        assertTrue(chat.contains("Bookling Gear 1.0.0 → 1.1.0 [Download]"), chat);
        assertTrue(chat.contains("NeoForge 21.1.77 → 21.1.80 [Download]"), chat);
        assertFalse(chat.contains("Minecraft"), "same version, told anyway:\n" + chat);
        // notinstalled is not an installed mod, so its entry is skipped.
        assertFalse(chat.contains("notinstalled"), chat);

        Game.send("key 84");
        Matcher line = Pattern.compile("(\\d+),(\\d+): ( • Bookling Gear.*)").matcher(Game.screen());
        assertTrue(line.find());
        // The x is counted at six pixels per character: with the line at x 10 and [Download] at
        // index 30, x is 10 + 180 + 6 = 196, inside the link.
        int x = Integer.parseInt(line.group(1)) + 6 * line.group(3).indexOf("[Download]") + 6;
        String opened = Game.send("click " + x + " " + (Integer.parseInt(line.group(2)) + 4));
        assertTrue(opened.contains("Opened URI: https://example.invalid/bg"), opened);

        Game.send("key 256");
        Game.send("leave");
        // The second join in the same session tells nothing.
        assertFalse(Game.send("join").contains("Updates are available"));
    }

    @Test
    void versionsCompareAsDottedNumbersOnly() {
        assertTrue(WorkerUpdater.isSameVersion("1.2", "1.2.0"));
        assertTrue(WorkerUpdater.isSameVersion("1.02", "1.2"));
        assertFalse(WorkerUpdater.isSameVersion("1.2-beta", "1.2"));
        assertFalse(WorkerUpdater.isSameVersion("1.2.1", "1.2"));
        // Both parts exceed the range of long, so comparing them must not overflow.
        assertEquals(true, WorkerUpdater.isSameVersion("99999999999999999999.1", "99999999999999999999.1.0"));
    }
}
