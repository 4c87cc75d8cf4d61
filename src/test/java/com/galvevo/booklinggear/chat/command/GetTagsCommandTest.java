/*
 * Joins a world and checks that /bg getTags lists, as a sorted list under a header, the tags of a
 * held item, an item named by id, and a looked-at block and entity. It also checks the error
 * replies.
 */
package com.galvevo.booklinggear.chat.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvevo.booklinggear.Game;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /bg getTags: the sorted tag list of the held item, a given item, or what is looked at. */
class GetTagsCommandTest {

    @BeforeAll
    static void boot() {
        Game.boot();
        Game.send("join");
    }

    @Test
    void listsTheTagsOfTheHeldGivenOrLookedAtThing() {
        Game.send("hold minecraft:diamond_sword");
        // Tags are sorted by full id, so enchantable/durability comes before enchantable/sword.
        assertEquals("""
                [Bookling Gear] Tags: Diamond Sword
                  - minecraft:breaks_decorated_pots
                  - minecraft:enchantable/durability
                  - minecraft:enchantable/sword
                  - minecraft:swords
                """, Game.send("chat /bg getTags hand"));
        assertEquals("[Bookling Gear] Tags: Stone\n  - minecraft:stone_crafting_materials\n",
                Game.send("chat /bg getTags item minecraft:stone"));
        Game.send("look block minecraft:chest");
        assertEquals("[Bookling Gear] Tags: Chest\n  - minecraft:guarded_by_piglins\n  - minecraft:mineable/axe\n",
                Game.send("chat /bg getTags look"));
        Game.send("look entity minecraft:zombie");
        assertEquals("[Bookling Gear] Tags: Zombie\n  - minecraft:undead\n  - minecraft:zombies\n",
                Game.send("chat /bg getTags look"));
        // An unknown id is rejected while the line is parsed, so the reply is the parse error
        // ending at the item token rather than a mod message.
        assertEquals("Unknown item 'minecraft:nope'\n...Tags item minecraft:nope<--[HERE]\n",
                Game.send("chat /bg getTags item minecraft:nope"));
    }

    @Test
    void noTagsNoItemAirOrNothingLookedAtGiveTheirErrors() {
        // Leaving and joining again clears what the first test held and looked at, so the errors
        // below do not depend on test order.
        Game.send("leave");
        Game.send("join");
        assertEquals("[Bookling Gear] You are not holding an item.\n", Game.send("chat /bg getTags hand"));
        assertEquals("[Bookling Gear] That item is empty.\n", Game.send("chat /bg getTags item minecraft:air"));
        assertEquals("[Bookling Gear] You are not looking at a block or an entity.\n", Game.send("chat /bg getTags look"));
        // The chest item has no tags, although the chest block looked at above has two.
        assertEquals("[Bookling Gear] Chest has no tags.\n", Game.send("chat /bg getTags item minecraft:chest"));
    }
}
