package com.galvevo.booklinggear.packethandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvevo.booklinggear.Game;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The test mod bgtest registers three payloads while it is constructed: with the defaults, to the
 * server on the network thread, and for the configuration phase to the client. The console's
 * {@code payload ID} hands a payload of that type to what the registrar recorded.
 */
class PacketRegisterTest {
    @BeforeAll
    static void boot() {
        Game.boot("launcher.without=extragore,fancymenu,jei", "bgtest.api=true");
        Game.send("join");
    }

    /** Each reaches the registrar with its direction, phase and thread, and its codec's payload reaches its handler. */
    @Test
    void anotherModsPayloadsReachTheRegistrarAndTheirHandlers() {
        assertEquals("bgtest received ping CLIENTBOUND PLAY player true\nbgtest:ping playBidirectional version 1 on MAIN\n",
                Game.send("payload bgtest:ping"));
        assertEquals("bgtest received pong SERVERBOUND PLAY player true\nbgtest:pong playToServer version 1 on NETWORK\n",
                Game.send("payload bgtest:pong"));
        assertEquals("bgtest received hello CLIENTBOUND CONFIGURATION player false\nbgtest:hello configurationToClient version 1 on MAIN\n",
                Game.send("payload bgtest:hello"));
    }

    /** The same id again is refused, and so is a payload registered after the event (never recorded). */
    @Test
    void aDuplicateIdOrALateRegistrationIsRefused() {
        String report = Game.send("chat /bgapi report");
        assertTrue(report.contains("payload id again: IllegalStateException Duplicate packet id bgtest:ping for bgtest in COMMON\n")
                && report.contains("payload after the event: IllegalStateException Cannot register packet "
                        + "com.galvevo.bgtest.BgTestApis$Late after payload registration\n"), report);
        assertEquals("", Game.send("payload bgtest:late"));
    }
}
