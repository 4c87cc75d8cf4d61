/*
 * Joins a world and checks /bg getNbt on a held item and on a looked-at block and entity. Each
 * answer is a header followed by one key = SNBT line per entry; the test also checks the error
 * replies and the silence outside a world.
 */
package com.galvevo.booklinggear.chat.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvevo.booklinggear.Game;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /bg getNbt: the saved data of the held item or what is looked at, one sorted {@code key = SNBT} line each. */
class GetNbtCommandTest {

    @BeforeAll
    static void boot() {
        Game.boot();
        Game.send("join");
    }

    @Test
    void listsTheComponentsOrTheWholeSaveOfTheHeldItemAndTheSaveOfWhatIsLookedAt() {
        Game.send("hold minecraft:diamond_sword[damage=5,custom_name=\"Edge\"]");
        // A held item with changed components lists only those components, sorted by key; the
        // plain stone below has none, so its whole save (count, id) is listed.
        assertEquals("""
                [Bookling Gear] Item NBT: Diamond Sword
                  - minecraft:custom_name = "Edge"
                  - minecraft:damage = 5
                """, Game.send("chat /bg getNbt hand"));
        Game.send("hold minecraft:stone");
        assertEquals("[Bookling Gear] Item NBT: Stone\n  - count = 1\n  - id = \"minecraft:stone\"\n",
                Game.send("chat /bg getNbt hand"));
        Game.send("look block minecraft:chest");
        assertEquals("""
                [Bookling Gear] Block NBT: Chest
                  - id = "minecraft:chest"
                  - x = 0
                  - y = 64
                  - z = 2
                """, Game.send("chat /bg getNbt look"));
        Game.send("look entity minecraft:pig");
        // Keys are sorted with their case, giving Motion, OnGround, Pos, Rotation.
        assertEquals("""
                [Bookling Gear] Entity NBT: Pig
                  - Motion = [0.0d,0.0d,0.0d]
                  - OnGround = 1b
                  - Pos = [0.5d,64.0d,2.5d]
                  - Rotation = [0.0f,0.0f]
                """, Game.send("chat /bg getNbt look"));
    }

    @Test
    void noItemNothingLookedAtABlockWithoutDataAndNoWorldGiveTheirErrors() {
        Game.send("leave");
        Game.send("join");
        assertEquals("[Bookling Gear] You are not holding an item.\n", Game.send("chat /bg getNbt hand"));
        assertEquals("[Bookling Gear] You are not looking at a block or an entity.\n", Game.send("chat /bg getNbt look"));
        // A block without stored data gets its own message instead of an empty list.
        Game.send("look block minecraft:stone");
        assertEquals("[Bookling Gear] Stone has no NBT data.\n", Game.send("chat /bg getNbt look"));
        // Outside a world there is no player to tell: the command says nothing.
        Game.send("leave");
        assertEquals("", Game.send("chat /bg getNbt hand"));
        // Joins again so the shared game is back in a world.
        Game.send("join");
    }
}
