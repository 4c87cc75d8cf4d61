// Stand-in for Minecraft 1.21.1's LevelAccessor (not the game's code): the type NeoForge's LevelEvent carries.
package net.minecraft.world.level;

/** Access to a level (type only beyond its blocks). */
public interface LevelAccessor extends BlockGetter {
}
