// Stand-in for Minecraft 1.21.1's MobEffect (not the game's code): the type only, as Bookling Gear names it.
package net.minecraft.world.effect;

/** A status effect (type only). */
public class MobEffect {
}
