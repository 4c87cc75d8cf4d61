// Stand-in for Minecraft 1.21.1's Camera (not the game's code): only what Bookling Gear calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;

/** The viewpoint the world is rendered from (rendering does nothing in the stand-in). */
public class Camera {
    /** Places the camera at an entity's eyes. */
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
    }
}
