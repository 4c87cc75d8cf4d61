// Stand-in for Minecraft 1.21.1's CommandSourceStack (not the game's code): the type only, as Bookling Gear names it.
package net.minecraft.commands;

/** Who runs a command (type only). */
public class CommandSourceStack {
}
