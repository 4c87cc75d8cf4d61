/*
 * Joins a world once and drives /bg through chat, comparing each reply with the exact text
 * printed. It covers the full command list, the usage panel of each subcommand and of both item
 * forms, copying a usage example by clicking it, and the parse errors for lines the command tree
 * rejects.
 */
package com.galvevo.booklinggear.chat.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvevo.booklinggear.Game;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The /bg help and usage panels, and how a mistyped command line is answered. */
class ClientCommandExecutorTest {

    @BeforeAll
    static void boot() {
        Game.boot();
        // The commands answer only a player in a world; outside one they print nothing.
        Game.send("join");
    }

    @Test
    void helpAndUsageListTheCommandsToCopy() {
        assertEquals("""
                [Bookling Gear] Bookling Gear Commands
                  /bg getId hand - Shows the ID and tags of the item in your hand.
                  /bg getId look - Shows the ID and tags of the block or entity you are looking at.
                  /bg getId item <item> - Shows the ID and tags of the given item.
                  /bg getNbt hand - Shows the NBT data of the item in your hand.
                  /bg getNbt look - Shows the NBT data of the block or entity you are looking at.
                  /bg getTags hand - Lists the tags of the item in your hand.
                  /bg getTags look - Lists the tags of the block or entity you are looking at.
                  /bg getTags item <item> - Lists the tags of the given item.
                Tip: click any aqua text to copy it.
                """, Game.send("chat /bg"));
        assertEquals("""
                [Bookling Gear] How to use /bg getId
                  /bg getId hand - The item in your hand.
                  /bg getId look - The block or entity you are looking at.
                  /bg getId item <item> - The item with the given ID.
                """, Game.send("chat /bg getId"));
        assertEquals("""
                [Bookling Gear] How to use /bg getNbt
                  /bg getNbt hand - The item in your hand.
                  /bg getNbt look - The block or entity you are looking at.
                """, Game.send("chat /bg getNbt"));
        assertEquals("""
                [Bookling Gear] How to use /bg getTags
                  /bg getTags hand - The item in your hand.
                  /bg getTags look - The block or entity you are looking at.
                  /bg getTags item <item> - The item with the given ID.
                """, Game.send("chat /bg getTags"));
        // A subcommand still missing its item argument shows a usage line and a worked example
        // instead of the menu.
        assertEquals("""
                [Bookling Gear] How to use /bg getId item
                Usage: /bg getId item <item>.
                Example: /bg getId item minecraft:diamond_sword.
                """, Game.send("chat /bg getId item"));
        assertEquals("""
                [Bookling Gear] How to use /bg getTags item
                Usage: /bg getTags item <item>.
                Example: /bg getTags item minecraft:diamond_sword.
                """, Game.send("chat /bg getTags item"));

        // A click on the example's command in the open chat copies the command alone.
        Game.send("key 84");
        // Finds the drawn position of the example line in the chat opened just before.
        Matcher line = Pattern.compile("(\\d+),(\\d+): Example: /bg getTags").matcher(Game.screen());
        assertTrue(line.find());
        // Skips "Example: " at 6 pixels per character (9 x 6 = 54), plus 3, so the pointer lands
        // on the first character of the command; y + 4 falls inside the line.
        String clicked = Game.send("click " + (Integer.parseInt(line.group(1)) + 6 * "Example: ".length() + 3)
                + " " + (Integer.parseInt(line.group(2)) + 4));
        // Escape closes the chat that was opened for the click.
        Game.send("key 256");
        // The copied text is the command alone, without the "Example: " label or the closing
        // period.
        assertTrue(clicked.contains("Copied to clipboard: /bg getTags item minecraft:diamond_sword\n"), clicked);
    }

    @Test
    void aLineTheTreeDoesNotTakeShowsTheErrorAndWhereItFailed() {
        // The marker follows up to ten characters before the failing point: short lines show in
        // full, and longer ones are cut with "...".
        assertEquals("Unknown or incomplete command, see below for error\nbogus<--[HERE]\n", Game.send("chat /bogus"));
        assertEquals("Incorrect argument for command\nbg getId foo<--[HERE]\n", Game.send("chat /bg getId foo"));
        // The ten characters "ond_sword " come before the failing point, so after a complete item
        // id it is the extra argument that fails.
        assertEquals("Incorrect argument for command\n...ond_sword extra<--[HERE]\n",
                Game.send("chat /bg getId item minecraft:diamond_sword extra"));
    }
}
