// Stand-in for Minecraft 1.21.1's EntityType (not the game's code): only what Bookling Gear calls.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** A kind of entity; its name comes from its registry id ({@code entity.<namespace>.<path>}). */
public class EntityType<T extends Entity> {
    public static final EntityType<Entity> ARMOR_STAND = new EntityType<>(Entity::new);
    public static final EntityType<Entity> COW = new EntityType<>(Entity::new);
    public static final EntityType<Entity> PIG = new EntityType<>(Entity::new);
    public static final EntityType<Entity> ZOMBIE = new EntityType<>(Entity::new);
    public static final EntityType<Entity> PLAYER = new EntityType<>(Entity::new);

    private final EntityFactory<T> factory;

    public EntityType(EntityFactory<T> factory) {
        this.factory = factory;
    }

    /** A new entity of this type in {@code level}. */
    @Nullable
    public T create(Level level) {
        return factory.create(this, level);
    }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return "entity." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    /** The type's name. */
    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    /** Makes an entity of a type. */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
