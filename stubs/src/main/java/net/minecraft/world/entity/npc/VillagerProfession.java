// Stand-in for Minecraft 1.21.1's VillagerProfession (not the game's code): the type only, as Bookling Gear names it.
package net.minecraft.world.entity.npc;

/** A villager profession (type only). */
public final class VillagerProfession {
}
