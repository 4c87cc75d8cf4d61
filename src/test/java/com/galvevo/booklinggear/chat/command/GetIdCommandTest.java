/*
 * Joins a world and checks the reply format of /bg getId for a held item, an item named by id, and
 * a looked-at block and entity. It also checks the three error replies.
 */
package com.galvevo.booklinggear.chat.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvevo.booklinggear.Game;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /bg getId: the name, id and tags of the held item, a given item, or what is looked at. */
class GetIdCommandTest {

    @BeforeAll
    static void boot() {
        Game.boot();
        Game.send("join");
    }

    @Test
    void nameIdAndNoneOneOrACountOfTags() {
        Game.send("hold minecraft:stone");
        // A single tag goes on the ID line, several tags are only counted, and with no tags the
        // line is left out, as the chest item and the pig show.
        assertEquals("[Bookling Gear] Item: Stone\nID: minecraft:stone  Tag: minecraft:stone_crafting_materials\n",
                Game.send("chat /bg getId hand"));
        assertEquals("[Bookling Gear] Item: Diamond Sword\nID: minecraft:diamond_sword\nTags: 4\n",
                Game.send("chat /bg getId item minecraft:diamond_sword"));
        assertEquals("[Bookling Gear] Item: Chest\nID: minecraft:chest\n", Game.send("chat /bg getId item minecraft:chest"));
        Game.send("look block minecraft:chest");
        // The chest block has tags even though the chest item has none.
        assertEquals("[Bookling Gear] Block: Chest\nID: minecraft:chest\nTags: 2\n", Game.send("chat /bg getId look"));
        Game.send("look entity minecraft:pig");
        assertEquals("[Bookling Gear] Entity: Pig\nID: minecraft:pig\n", Game.send("chat /bg getId look"));
    }

    @Test
    void noItemAirOrNothingLookedAtGiveTheirErrors() {
        // Leaving and joining again clears the held item and the looked-at target, so this test
        // does not depend on the other one.
        Game.send("leave");
        Game.send("join");
        assertEquals("[Bookling Gear] You are not holding an item.\n", Game.send("chat /bg getId hand"));
        assertEquals("[Bookling Gear] That item is empty.\n", Game.send("chat /bg getId item minecraft:air"));
        assertEquals("[Bookling Gear] You are not looking at a block or an entity.\n", Game.send("chat /bg getId look"));
    }
}
