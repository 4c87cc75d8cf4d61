package com.galvevo.booklinggear.creative;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvevo.booklinggear.Game;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The test mod bgtest makes two tabs at client setup over the frames stone, chest, diamond sword
 * (one item each) at 20 ms a frame: one in order whose frame handler adds one to the icon's count,
 * one at random without a handler. {@code /bgapi tab} lists each icon the tabs build over 30 frames.
 * A tab with no positive interval is refused.
 */
class AnimatedCreativeModeTabTest {
    private static final List<String> FRAMES = List.of("stone", "chest", "diamond_sword");

    @BeforeAll
    static void boot() {
        Game.boot("launcher.without=extragore,fancymenu,jei", "bgtest.api=true");
    }

    @Test
    void iconsFollowInOrderOrAtRandomWithoutRepeatingAndTheHandlerChangesACopy() {
        String[] lines = Game.send("chat /bgapi tab").split("\n");
        List<String> inOrder = Arrays.asList(lines[0].substring("in order: ".length()).split(", "));
        List<String> atRandom = Arrays.asList(lines[1].substring("at random: ".length()).split(", "));
        assertTrue(inOrder.size() >= 10 && atRandom.size() >= 10, String.join("\n", lines));
        assertEquals("2 stone", inOrder.get(0), lines[0]);
        for (int i = 1; i < inOrder.size(); i++) {
            assertEquals("2 " + next(inOrder.get(i - 1).substring(2)), inOrder.get(i), lines[0]);
        }
        boolean cyclic = true;
        for (int i = 1; i < atRandom.size(); i++) {
            assertNotEquals(atRandom.get(i - 1), atRandom.get(i), lines[1]);
            cyclic &= atRandom.get(i).equals("1 " + next(atRandom.get(i - 1).substring(2)));
        }
        assertFalse(cyclic, lines[1]);
        assertTrue(Game.send("chat /bgapi report").contains("tab interval 0: IllegalArgumentException frameInterval must be positive\n"));
    }

    private static String next(String frame) {
        return FRAMES.get((FRAMES.indexOf(frame) + 1) % FRAMES.size());
    }
}
