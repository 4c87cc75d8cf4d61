// Stand-in for Minecraft 1.21.1's BuiltInRegistries (not the game's code): a small set of vanilla entries and tags.
package net.minecraft.core.registries;

import com.mojang.serialization.Lifecycle;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** The game's built-in registries, filled and frozen when this class loads; the mods add theirs in RegisterEvent. */
public final class BuiltInRegistries {
    private static final MappedRegistry<Registry<?>> WRITABLE_REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("root")), Lifecycle.stable(), false);
    /** The registry of all built-in registries. */
    public static final Registry<? extends Registry<?>> REGISTRY = WRITABLE_REGISTRY;
    public static final Registry<SoundEvent> SOUND_EVENT = add(new MappedRegistry<>(Registries.SOUND_EVENT, Lifecycle.stable(), false));
    public static final DefaultedRegistry<Block> BLOCK = add(new DefaultedMappedRegistry<>("air", Registries.BLOCK, Lifecycle.stable(), false));
    public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE =
            add(new DefaultedMappedRegistry<>("pig", Registries.ENTITY_TYPE, Lifecycle.stable(), false));
    public static final DefaultedRegistry<Item> ITEM = add(new DefaultedMappedRegistry<>("air", Registries.ITEM, Lifecycle.stable(), false));
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE =
            add(new MappedRegistry<>(Registries.BLOCK_ENTITY_TYPE, Lifecycle.stable(), false));

    static {
        register(SOUND_EVENT, "ui.button.click", SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("ui.button.click")));
        bind(SOUND_EVENT, Map.of());

        // Only these few vanilla entries are registered, so any other vanilla id is unknown here.
        // BLOCK and ITEM answer air for it and ENTITY_TYPE answers pig, where Minecraft would find
        // the real entry.
        register(BLOCK, "air", Blocks.AIR);
        register(BLOCK, "stone", Blocks.STONE);
        register(BLOCK, "chest", Blocks.CHEST);
        // Tags are bound here when the class loads, with just these members. In Minecraft the
        // built-in registries start without tags, which are bound from data packs when a world's
        // resources load.
        bind(BLOCK, Map.of(
                "base_stone_overworld", List.of(Blocks.STONE),
                "mineable/pickaxe", List.of(Blocks.STONE),
                "stone_ore_replaceables", List.of(Blocks.STONE),
                "mineable/axe", List.of(Blocks.CHEST),
                "guarded_by_piglins", List.of(Blocks.CHEST)));

        register(ITEM, "air", Items.AIR);
        register(ITEM, "stone", Items.STONE);
        register(ITEM, "chest", Items.CHEST);
        register(ITEM, "diamond_sword", Items.DIAMOND_SWORD);
        bind(ITEM, Map.of(
                "stone_crafting_materials", List.of(Items.STONE),
                "swords", List.of(Items.DIAMOND_SWORD),
                "breaks_decorated_pots", List.of(Items.DIAMOND_SWORD),
                "enchantable/durability", List.of(Items.DIAMOND_SWORD),
                "enchantable/sword", List.of(Items.DIAMOND_SWORD)));

        register(ENTITY_TYPE, "armor_stand", EntityType.ARMOR_STAND);
        register(ENTITY_TYPE, "cow", EntityType.COW);
        register(ENTITY_TYPE, "pig", EntityType.PIG);
        register(ENTITY_TYPE, "player", EntityType.PLAYER);
        register(ENTITY_TYPE, "zombie", EntityType.ZOMBIE);
        bind(ENTITY_TYPE, Map.of(
                "undead", List.<EntityType<?>>of(EntityType.ZOMBIE),
                "zombies", List.<EntityType<?>>of(EntityType.ZOMBIE)));

        register(BLOCK_ENTITY_TYPE, "chest", BlockEntityType.CHEST);
        bind(BLOCK_ENTITY_TYPE, Map.of());

        // The other kinds the mods fill through DeferredRegister; no vanilla entries of them are held.
        for (ResourceKey<? extends Registry<?>> key : List.of(Registries.PARTICLE_TYPE, Registries.FEATURE, Registries.MENU,
                Registries.RECIPE_SERIALIZER, Registries.RECIPE_TYPE, Registries.MOB_EFFECT, Registries.PLACEMENT_MODIFIER_TYPE,
                Registries.POINT_OF_INTEREST_TYPE, Registries.VILLAGER_PROFESSION)) {
            add(new MappedRegistry<>((ResourceKey) key, Lifecycle.stable(), false)).freeze();
        }

        WRITABLE_REGISTRY.freeze();
    }

    private BuiltInRegistries() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <R extends MappedRegistry<?>> R add(R registry) {
        WRITABLE_REGISTRY.register((ResourceKey) registry.key(), registry, RegistrationInfo.BUILT_IN);
        return registry;
    }

    private static <T> void register(Registry<T> registry, String path, T value) {
        ((MappedRegistry<T>) registry).register(ResourceKey.create(registry.key(), ResourceLocation.withDefaultNamespace(path)), value, RegistrationInfo.BUILT_IN);
    }

    /** Binds the tags (path to members) and freezes the registry. */
    private static <T> void bind(Registry<T> registry, Map<String, List<T>> tags) {
        Map<TagKey<T>, List<Holder<T>>> bound = new LinkedHashMap<>();
        tags.forEach((path, values) -> bound.put(TagKey.create(registry.key(), ResourceLocation.withDefaultNamespace(path)),
                values.stream().map(registry::wrapAsHolder).toList()));
        ((MappedRegistry<T>) registry).bindTags(bound);
        ((MappedRegistry<T>) registry).freeze();
    }
}
