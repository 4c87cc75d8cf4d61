package com.galvevo.booklinggear.register;

import com.mojang.serialization.MapCodec;

import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Shared registration helper for subsystems.
 *
 * <p>This type centralizes NeoForge {@link net.neoforged.neoforge.registries.DeferredRegister} usage with consistent helper APIs
 * (blocks, items, sounds, recipes, etc.) while binding to a mod-local {@link DeferredRegisters} instance.</p>
 *
 * <p>All registration done through this helper is finalized via
 * {@link DeferredRegisters#register(net.neoforged.bus.api.IEventBus)}.</p>
 */
public final class RegistrationHelper {

    /**
     * Every holder goes through this container, and no entry is attached until
     * DeferredRegisters.register runs.
     */
    private final DeferredRegisters deferredRegisters;

    public RegistrationHelper(DeferredRegisters deferredRegisters) {
        this.deferredRegisters = deferredRegisters;
    }

    /**
     * Register a block and its matching block item with default {@link net.minecraft.world.item.BlockItem} behavior.
     *
     * @param name           registry name (local, without mod id)
     * @param blockSupplier  block supplier
     * @param itemProperties item properties; if {@code null}, no block item is created
     * @param <T>            block type
     *
     * @return deferred holder referencing the registered block
     */
    public <T extends Block> DeferredHolder<Block, T> registerBlock(String name, Supplier<T> blockSupplier, Item.Properties itemProperties) {
        // BlockItem::new matches (Block, Item.Properties), so the concrete block type T fits the
        // factory parameter.
        return registerBlock(name, blockSupplier, itemProperties, BlockItem::new);
    }

    /**
     * Register a block and its matching block item using a custom item factory.
     *
     * <p>This overload exists for blocks that require specialized item classes such as custom
     * {@link net.minecraft.world.item.BlockItem} implementations.</p>
     *
     * @param name        registry name (local, without mod id)
     * @param blockSupplier  block supplier
     * @param itemProperties item properties; if {@code null}, no block item is created
     * @param itemFactory  factory creating the block item from the block instance and item properties; if {@code null}, no block item is created
     * @param <T>         block type
     * @return deferred holder referencing the registered block
     */
    public <T extends Block> DeferredHolder<Block, T> registerBlock(String name, Supplier<T> blockSupplier,
                                                                    Item.Properties itemProperties,
                                                                    BiFunction<T, Item.Properties, ? extends Item> itemFactory) {
        // The registry is marked before the entry is added, so the block registry is attached
        // whenever at least one block was registered.
        DeferredRegister<Block> blockRegistry = this.deferredRegisters.getOrCreateRegistry(Registries.BLOCK);
        this.deferredRegisters.markHasEntries(Registries.BLOCK);

        // The supplier is not run here. NeoForge calls it later, while the block registry event is
        // being handled.
        DeferredHolder<Block, T> blockDH = blockRegistry.register(name, blockSupplier);

        // If either the properties or the factory is null, only the block is registered and no
        // item exists under this name.
        if (itemProperties != null && itemFactory != null) {
            DeferredRegister<Item> itemRegistry = this.deferredRegisters.getOrCreateRegistry(Registries.ITEM);
            this.deferredRegisters.markHasEntries(Registries.ITEM);

            // The item reuses the block's name, so both share one id. blockDH.get() stays inside
            // the lambda because the block exists only after its own registration has run.
            itemRegistry.register(name, () -> itemFactory.apply(blockDH.get(), itemProperties));
        }

        return blockDH;
    }

    private <T extends Block> void registerBlockItem(String name, DeferredHolder<Block, T> block, Item.Properties itemProperties) {
        DeferredRegister<Item> itemRegistry = this.deferredRegisters.getOrCreateRegistry(Registries.ITEM);
        this.deferredRegisters.markHasEntries(Registries.ITEM);

        itemRegistry.register(name, () -> new BlockItem(block.get(), itemProperties));
    }


    /**
     * Registers a plain item and marks the item registry so it is attached to the bus. The
     * supplier runs lazily during item registration.
     */
    public <T extends Item> DeferredHolder<Item, T> registerItem(String name, Supplier<T> itemSupplier) {
        DeferredRegister<Item> itemRegistry = this.deferredRegisters.getOrCreateRegistry(Registries.ITEM);
        this.deferredRegisters.markHasEntries(Registries.ITEM);
        return itemRegistry.register(name, itemSupplier);
    }

    /**
     * Register a particle type.
     *
     * @param name             registry name (local, without mod id)
     * @param particleSupplier particle type supplier
     * @param <T>              particle type implementation
     * @return deferred holder referencing the registered {@link net.minecraft.core.particles.ParticleType}
     */
    public <T extends ParticleType<?>> DeferredHolder<ParticleType<?>, T> registerParticleType(String name, Supplier<T> particleSupplier) {
        // Every typed helper below follows the same three steps: get or create the register, mark
        // it, then register the lazy supplier.
        DeferredRegister<ParticleType<?>> reg = this.deferredRegisters.getOrCreateRegistry(Registries.PARTICLE_TYPE);
        this.deferredRegisters.markHasEntries(Registries.PARTICLE_TYPE);
        return reg.register(name, particleSupplier);
    }

    /**
     * Register a world-generation {@link net.minecraft.world.level.levelgen.feature.Feature}.
     *
     * @param name            registry name (local, without mod id)
     * @param featureSupplier feature supplier
     * @param <T>             feature implementation
     */
    public <T extends Feature<?>> DeferredHolder<Feature<?>, T> registerFeature(String name, Supplier<T> featureSupplier) {
        DeferredRegister<Feature<?>> reg = this.deferredRegisters.getOrCreateRegistry(Registries.FEATURE);
        this.deferredRegisters.markHasEntries(Registries.FEATURE);
        return reg.register(name, featureSupplier);
    }

    /**
     * Register a block entity type.
     *
     * @param name                registry name (local, without mod id)
     * @param blockEntitySupplier block entity type supplier
     * @param <T>                 block entity implementation
     */
    public <T extends BlockEntity> DeferredHolder<BlockEntityType<?>, BlockEntityType<T>> registerBlockEntityType(String name, Supplier<BlockEntityType<T>> blockEntitySupplier) {
        DeferredRegister<BlockEntityType<?>> reg = this.deferredRegisters.getOrCreateRegistry(Registries.BLOCK_ENTITY_TYPE);
        this.deferredRegisters.markHasEntries(Registries.BLOCK_ENTITY_TYPE);
        // The returned holder is typed with the concrete BlockEntityType<T>, so callers need no
        // cast when reading it.
        return reg.register(name, blockEntitySupplier);
    }

    /**
     * Register a sound event backed by a {@link net.minecraft.resources.ResourceLocation} derived from the mod id and the given name.
     *
     * @param name sound event registry name. This name is used as the sound id path.
     * @return deferred holder referencing the registered {@link net.minecraft.sounds.SoundEvent}
     */
    public DeferredHolder<SoundEvent, SoundEvent> registerSound(String name) {
        DeferredRegister<SoundEvent> reg = this.deferredRegisters.getOrCreateRegistry(Registries.SOUND_EVENT);
        this.deferredRegisters.markHasEntries(Registries.SOUND_EVENT);
        // The id is built at call time from the mod id and the name, so the sound id always equals
        // the registry name. An invalid path fails here, not during registration.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(this.deferredRegisters.getModId(), name);
        // A variable range event has no fixed attenuation distance. Its audible range follows the
        // volume it is played at.
        return reg.register(name, () -> SoundEvent.createVariableRangeEvent(id));
    }

    /**
     * Register a menu type (container screens).
     *
     * @param name         registry name (local, without mod id)
     * @param menuSupplier menu type supplier
     */
    public <T extends MenuType<?>> DeferredHolder<MenuType<?>, T> registerMenuType(String name, Supplier<T> menuSupplier) {
        DeferredRegister<MenuType<?>> reg = this.deferredRegisters.getOrCreateRegistry(Registries.MENU);
        this.deferredRegisters.markHasEntries(Registries.MENU);
        return reg.register(name, menuSupplier);
    }

    /**
     * Register a recipe serializer.
     *
     * @param name               registry name (local, without mod id)
     * @param serializerSupplier recipe serializer supplier
     */
    public <T extends RecipeSerializer<?>> DeferredHolder<RecipeSerializer<?>, T> registerRecipeSerializer(String name, Supplier<T> serializerSupplier) {
        DeferredRegister<RecipeSerializer<?>> reg = this.deferredRegisters.getOrCreateRegistry(Registries.RECIPE_SERIALIZER);
        this.deferredRegisters.markHasEntries(Registries.RECIPE_SERIALIZER);
        return reg.register(name, serializerSupplier);
    }

    /**
     * Register a recipe type.
     *
     * @param name         registry name (local, without mod id)
     * @param typeSupplier recipe type supplier
     */
    public <T extends RecipeType<?>> DeferredHolder<RecipeType<?>, T> registerRecipeType(String name, Supplier<T> typeSupplier) {
        DeferredRegister<RecipeType<?>> typeRegistry = this.deferredRegisters.getOrCreateRegistry(Registries.RECIPE_TYPE);
        this.deferredRegisters.markHasEntries(Registries.RECIPE_TYPE);
        return typeRegistry.register(name, typeSupplier);
    }

    /**
     * Register a {@link net.minecraft.world.effect.MobEffect}.
     *
     * @param name           registry name (local, without mod id)
     * @param effectSupplier effect supplier
     */
    public <T extends MobEffect> DeferredHolder<MobEffect, T> registerMobEffect(String name, Supplier<T> effectSupplier) {
        DeferredRegister<MobEffect> reg = this.deferredRegisters.getOrCreateRegistry(Registries.MOB_EFFECT);
        this.deferredRegisters.markHasEntries(Registries.MOB_EFFECT);
        return reg.register(name, effectSupplier);
    }

    /**
     * Register a {@link net.minecraft.world.level.levelgen.placement.PlacementModifierType}.
     *
     * @param name             registry name (local, without mod id)
     * @param codecSupplier placement modifier codec supplier
     */
    public <P extends PlacementModifier> DeferredHolder<PlacementModifierType<?>, PlacementModifierType<P>> registerPlacementModifierType(String name, Supplier<? extends MapCodec<P>> codecSupplier) {
        DeferredRegister<PlacementModifierType<?>> reg = this.deferredRegisters.getOrCreateRegistry(Registries.PLACEMENT_MODIFIER_TYPE);
        this.deferredRegisters.markHasEntries(Registries.PLACEMENT_MODIFIER_TYPE);
        // PlacementModifierType's single method returns the codec. Adapting codecSupplier::get
        // means the codec is fetched each time the type asks for it, not when this method is
        // called.
        return reg.register(name, () -> codecSupplier::get);
    }

    /**
     * Register a {@link EntityType}.
     *
     * @param name           registry name (local, without mod id)
     * @param entitySupplier entity type supplier
     */
    public <T extends Entity> DeferredHolder<EntityType<?>, EntityType<T>> registerEntityType(String name, Supplier<EntityType<T>> entitySupplier) {
        DeferredRegister<EntityType<?>> registry = this.deferredRegisters.getOrCreateRegistry(Registries.ENTITY_TYPE);
        this.deferredRegisters.markHasEntries(Registries.ENTITY_TYPE);
        // The supplier builds the EntityType itself, which lets callers set size, category and
        // other builder options before registration.
        return registry.register(name, entitySupplier);
    }

    /**
     * Register a {@link net.minecraft.world.entity.ai.village.poi.PoiType}.
     *
     * @param name         registry name (local, without mod id)
     * @param poiSupplier  POI type supplier
     */
    public DeferredHolder<PoiType, PoiType> registerPoiType(String name, Supplier<PoiType> poiSupplier) {
        DeferredRegister<PoiType> registry = this.deferredRegisters.getOrCreateRegistry(Registries.POINT_OF_INTEREST_TYPE);
        this.deferredRegisters.markHasEntries(Registries.POINT_OF_INTEREST_TYPE);
        // The POI type and the villager profession below are separate registrations. A profession
        // that refers to a POI must resolve its holder lazily.
        return registry.register(name, poiSupplier);
    }

    /**
     * Register a {@link VillagerProfession}.
     *
     * @param name               registry name (local, without mod id)
     * @param professionSupplier villager profession supplier
     */
    public DeferredHolder<VillagerProfession, VillagerProfession> registerVillagerProfession(String name, Supplier<VillagerProfession> professionSupplier) {
        DeferredRegister<VillagerProfession> registry = this.deferredRegisters.getOrCreateRegistry(Registries.VILLAGER_PROFESSION);
        this.deferredRegisters.markHasEntries(Registries.VILLAGER_PROFESSION);
        return registry.register(name, professionSupplier);
    }

}
