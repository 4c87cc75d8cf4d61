// Stand-in for Minecraft 1.21.1's DefaultAttributes (not the game's code): only what Bookling Gear calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Set;

import net.minecraft.world.entity.EntityType;

/** Which entity types have default attributes (the living ones). */
public final class DefaultAttributes {
    private static final Set<EntityType<?>> SUPPLIERS =
            Set.of(EntityType.ARMOR_STAND, EntityType.COW, EntityType.PIG, EntityType.PLAYER, EntityType.ZOMBIE);

    private DefaultAttributes() {
    }

    public static boolean hasSupplier(EntityType<?> type) {
        return SUPPLIERS.contains(type);
    }
}
