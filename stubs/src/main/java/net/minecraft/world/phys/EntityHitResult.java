// Stand-in for Minecraft 1.21.1's EntityHitResult (not the game's code): only what Bookling Gear calls.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

/** The crosshair points at an entity. */
public class EntityHitResult extends HitResult {
    private final Entity entity;

    public EntityHitResult(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    @Override
    public Type getType() {
        return Type.ENTITY;
    }
}
