/*
 * Builds a stand-alone client player, packet listener and game mode, plus a throwaway level when
 * no world is loaded, so menu screens can be run and drawn outside a world. A reload listener
 * prepares vanilla registry data on the preparation executor and publishes it as fallback
 * registries on the game executor, and create() uses those when no level exists. call() swaps the
 * client's level, player, game mode, screen and entity render dispatcher state to the preview's,
 * runs an operation, then restores all of them in finally blocks. Static thread markers let other
 * code ask whether a context is being created or is active on the current thread.
 */
package com.galvevo.booklinggear.screen.drag;

import com.galvevo.booklinggear.BooklingGear;
import com.galvevo.booklinggear.mixin.client.preview.PreviewRendererAccessor;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.client.Camera;
import net.minecraft.client.ClientRecipeBook;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.CommonListenerCookie;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.telemetry.TelemetryEventSender;
import net.minecraft.client.telemetry.WorldSessionTelemetryManager;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.ServerLinks;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.stats.StatsCounter;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.connection.ConnectionType;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * Lightweight client context for rendering gameplay menus away from a world.
 */
@OnlyIn(Dist.CLIENT)
public final class PreviewContext implements AutoCloseable {
    /**
     * Generated once per class load, so every context's fake profile shares the same random id.
     */
    private static final UUID PREVIEW_ID = UUID.randomUUID();
    /**
     * Holds the thread running create(), which isCreating compares against; PreviewLevelEventBus
     * uses that check to flag level load events fired during creation.
     */
    private static Thread creatingThread;
    /**
     * Holds the thread running call(), which isActive compares against.
     */
    private static Thread activeThread;
    /**
     * Written only by publishRegistries and never replaced once set, because both preparation and
     * publishing return early when it is non-null; volatile because the preparation executor also
     * reads it.
     */
    private static volatile RegistryAccess.Frozen fallbackRegistries;

    private final Minecraft minecraft;
    /**
     * Used only when the render dispatcher has no camera of its own during call().
     */
    private final Camera camera = new Camera();
    private ClientPacketListener listener;
    private ClientLevel level;
    private LocalPlayer player;
    private MultiPlayerGameMode gameMode;
    /**
     * True only when initialize built its own level, so close never closes the world's real level.
     */
    private boolean ownsLevel;
    /**
     * Once set, call throws and further close calls return at once.
     */
    private boolean closed;

    private PreviewContext(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * Uses the same condition under which create returns null, so callers can test first.
     */
    public static boolean isReady() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft != null && (minecraft.level != null || fallbackRegistries != null);
    }

    /**
     * After the first successful publish, later reloads do no work, because prepareRegistryLookup
     * then returns null and publishRegistries skips a null lookup.
     */
    public static PreparableReloadListener reloadListener() {
        return (barrier, resources, preparationProfiler, reloadProfiler, preparationExecutor, gameExecutor) ->
                CompletableFuture.supplyAsync(
                                PreviewContext::prepareRegistryLookup,
                                preparationExecutor
                        )
                        .thenCompose(barrier::wait)
                        .thenAcceptAsync(PreviewContext::publishRegistries, gameExecutor);
    }

    @Nullable
    private static HolderLookup.Provider prepareRegistryLookup() {
        // A null result means nothing to publish; publishRegistries treats it as a skip.
        if (fallbackRegistries != null) return null;
        try {
            return VanillaRegistries.createLookup();
        } catch (RuntimeException exception) {
            BooklingGear.LOGGER.warn("Unable to prepare offline menu preview data", exception);
            return null;
        }
    }

    /**
     * Creates a preview context, or returns {@code null} when neither a world
     * nor fallback registry data is available.
     *
     * <p>If initialization fails, the partially built context is closed before
     * the failure propagates.</p>
     */
    @Nullable
    public static PreviewContext create() {
        RenderSystem.assertOnRenderThread();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || (minecraft.level == null && fallbackRegistries == null)) return null;

        PreviewContext context = new PreviewContext(minecraft);
        // The previous marker is saved so a nested create on the same thread hands the outer value
        // back rather than clearing it.
        Thread previousCreator = creatingThread;
        creatingThread = Thread.currentThread();
        try {
            context.initialize();
            return context;
        } catch (RuntimeException | Error exception) {
            try {
                context.close();
            } catch (RuntimeException cleanupFailure) {
                exception.addSuppressed(cleanupFailure);
            }
            throw exception;
        } finally {
            // Runs on success and failure alike, so the marker never outlives this call.
            creatingThread = previousCreator;
        }
    }

    public static boolean isCreating() {
        return creatingThread == Thread.currentThread();
    }

    public static boolean isActive() {
        return activeThread == Thread.currentThread();
    }

    private void initialize() {
        // With a world loaded, its level is reused and ownsLevel stays false.
        level = minecraft.level;
        RegistryAccess.Frozen registries = level != null
                ? level.registryAccess().freeze()
                : Objects.requireNonNull(fallbackRegistries, "Preview registry data is not ready");

        // Both send overloads do nothing, so nothing written to this connection goes anywhere.
        Connection connection = new Connection(PacketFlow.CLIENTBOUND) {
            @Override
            public void send(Packet<?> packet) {}

            @Override
            public void send(Packet<?> packet, @Nullable PacketSendListener sendListener) {}
        };
        WorldSessionTelemetryManager telemetry = new WorldSessionTelemetryManager(
                TelemetryEventSender.DISABLED,
                false,
                Duration.ZERO,
                "preview"
        );
        // The listener must exist before any throwaway level is built, because the ClientLevel
        // constructor takes it; its overrides serve the chosen registries and read the context's
        // level field at call time.
        listener = new ClientPacketListener(
                minecraft,
                connection,
                new CommonListenerCookie(
                        new GameProfile(PREVIEW_ID, "Preview"),
                        telemetry,
                        registries,
                        FeatureFlags.DEFAULT_FLAGS,
                        "preview",
                        null,
                        null,
                        Map.of(),
                        null,
                        false,
                        Map.of(),
                        ServerLinks.EMPTY,
                        ConnectionType.OTHER
                )
        ) {
            @Override
            public RegistryAccess.Frozen registryAccess() {
                return registries;
            }

            @Override
            public ClientLevel getLevel() {
                // Reads the field rather than a captured local, so the throwaway level assigned
                // after this listener is built is still returned.
                return PreviewContext.this.level;
            }

            @Override
            public Set<ResourceKey<Level>> levels() {
                // Until level is assigned, for example while the throwaway ClientLevel is being
                // constructed, this falls back to Level.OVERWORLD.
                return Set.of(PreviewContext.this.level != null
                        ? PreviewContext.this.level.dimension()
                        : Level.OVERWORLD);
            }

            @Override
            public void send(Packet<?> packet) {
                // Packets are dropped; the preview has no server.
            }

            @Override
            public void close() {
                // Nothing to release for the offline connection.
            }
        };

        if (level == null) {
            // No world is loaded, so build a throwaway level owned by this context.
            ownsLevel = true;
            level = new ClientLevel(
                    listener,
                    new ClientLevel.ClientLevelData(Difficulty.NORMAL, false, false),
                    Level.OVERWORLD,
                    registries.registryOrThrow(Registries.DIMENSION_TYPE)
                            .getHolderOrThrow(BuiltinDimensionTypes.OVERWORLD),
                    2,
                    2,
                    minecraft::getProfiler,
                    minecraft.levelRenderer,
                    false,
                    0L
            );
        }

        // Both close overrides only reset containerMenu to the inventory menu, so closing a
        // previewed container neither sends anything nor touches the screen.
        player = new LocalPlayer(
                minecraft,
                level,
                listener,
                new StatsCounter(),
                new ClientRecipeBook(),
                false,
                false
        ) {
            @Override
            public void closeContainer() {
                containerMenu = inventoryMenu;
            }

            @Override
            public void clientSideCloseContainer() {
                containerMenu = inventoryMenu;
            }
        };
        player.input = new Input();
        // The game mode shares the listener, so any packet it sends reaches the dropping send
        // override.
        gameMode = new MultiPlayerGameMode(minecraft, listener);
    }

    /**
     * Runs a menu operation with this context, restoring every client binding even if the operation throws.
     */
    public <T> T call(@Nullable Screen screen, Supplier<T> operation) {
        RenderSystem.assertOnRenderThread();
        Objects.requireNonNull(operation, "operation");
        if (closed) throw new IllegalStateException("The menu preview context is closed");

        // Every binding call changes is captured before the try, so the finally blocks can restore
        // it; keeping previousActive lets nested calls hand the active marker back correctly.
        Thread previousActive = activeThread;
        ClientLevel previousLevel = minecraft.level;
        LocalPlayer previousPlayer = minecraft.player;
        MultiPlayerGameMode previousGameMode = minecraft.gameMode;
        Screen previousScreen = minecraft.screen;
        AbstractContainerMenu previousMenu = player.containerMenu;
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        PreviewRendererAccessor dispatcherAccess = (PreviewRendererAccessor) dispatcher;
        Level previousDispatcherLevel = dispatcherAccess.getRenderLevel();
        Camera previousCamera = dispatcher.camera;
        Entity previousCrosshair = dispatcher.crosshairPickEntity;
        Quaternionf previousOrientation = dispatcher.cameraOrientation();
        // The values are copied so that, if the same quaternion is changed during the operation,
        // they can be written back into that object in finally.
        Quaternionf previousOrientationCopy = previousOrientation != null
                ? new Quaternionf(previousOrientation)
                : null;
        boolean previousRenderShadow = dispatcherAccess.isRenderShadow();
        boolean previousRenderHitBoxes = dispatcher.shouldRenderHitBoxes();
        try {
            activeThread = Thread.currentThread();
            minecraft.level = level;
            minecraft.player = player;
            minecraft.gameMode = gameMode;
            // A null screen leaves the current screen in place; the original is restored either
            // way.
            if (screen != null) minecraft.screen = screen;
            if (screen instanceof AbstractContainerScreen<?> containerScreen) {
                // Let code that reads the player's open menu see the previewed one.
                player.containerMenu = containerScreen.getMenu();
            }
            // An existing dispatcher camera is left as is; when there is none, the preview camera
            // is used for this call and the dispatcher's camera is set back to null afterwards.
            if (previousCamera == null) {
                camera.setup(level, player, false, false, 1.0F);
                // Give the entity renderer a camera when none is set up.
                dispatcher.prepare(level, camera, null);
            }
            return operation.get();
        } finally {
            // The nested finally makes sure the client bindings below are restored even if
            // restoring the dispatcher throws.
            try {
                dispatcher.setLevel(previousDispatcherLevel);
                dispatcher.camera = previousCamera;
                dispatcher.crosshairPickEntity = previousCrosshair;
                if (previousOrientation != null) previousOrientation.set(previousOrientationCopy);
                dispatcher.overrideCameraOrientation(previousOrientation);
                dispatcher.setRenderShadow(previousRenderShadow);
                dispatcher.setRenderHitBoxes(previousRenderHitBoxes);
            } finally {
                // Bindings are restored in reverse order of assignment, with the active marker
                // cleared last.
                player.containerMenu = previousMenu;
                minecraft.screen = previousScreen;
                minecraft.gameMode = previousGameMode;
                minecraft.player = previousPlayer;
                minecraft.level = previousLevel;
                activeThread = previousActive;
            }
        }
    }

    /**
     * Adapts a Runnable to call by returning null, so the same checks and restoration apply.
     */
    public void run(@Nullable Screen screen, Runnable operation) {
        Objects.requireNonNull(operation, "operation");
        call(screen, () -> {
            operation.run();
            return null;
        });
    }

    /**
     * Closes the owned preview level and the packet listener.
     */
    @Override
    public void close() {
        // closed is set before any cleanup, so a failing close is not retried by a later call.
        RenderSystem.assertOnRenderThread();
        if (closed) return;
        closed = true;
        try {
            // An IOException from closing the owned level is rethrown unchecked, while the finally
            // still closes the listener.
            if (ownsLevel && level != null) level.close();
        } catch (IOException exception) {
            throw new UncheckedIOException("Unable to close the menu preview context", exception);
        } finally {
            if (listener != null) listener.close();
        }
    }

    /**
     * Builds the fallback registries used when no world is loaded.
     */
    private static void publishRegistries(@Nullable HolderLookup.Provider lookup) {
        // Runs on the game executor given to the reload listener, which this assertion requires to
        // be the render thread.
        RenderSystem.assertOnRenderThread();
        // A null lookup comes from a skipped or failed preparation; an already published set is
        // kept as is.
        if (lookup == null || fallbackRegistries != null) return;
        try {
            // Built-in registries are added first and keep insertion order ahead of the datapack
            // registries copied below.
            Map<ResourceKey<? extends Registry<?>>, Registry<?>> registries = new LinkedHashMap<>();
            RegistryAccess.fromRegistryOfRegistries(
                    BuiltInRegistries.REGISTRY
            ).registries().forEach(entry -> registries.put(entry.key(), entry.value()));

            // Copy datapack registries not already present from the vanilla lookup.
            for (ResourceKey<? extends Registry<?>> registryKey : VanillaRegistries.DATAPACK_REGISTRY_KEYS) {
                // A key already present keeps its built-in registry and is not copied from the
                // lookup.
                if (registries.containsKey(registryKey)) continue;
                registries.put(registryKey, copyRegistry(lookup.lookupOrThrow(registryKey)));
            }
            // Assigned only after every registry is copied, so a failure in any copy leaves
            // nothing published and the warning below is logged.
            fallbackRegistries = new PreviewRegistries(registries);
        } catch (RuntimeException exception) {
            BooklingGear.LOGGER.warn("Unable to prepare offline menu preview data", exception);
        }
    }

    /**
     * Exposes the immutable registry map through the Frozen interface that CommonListenerCookie
     * and create need.
     */
    private static final class PreviewRegistries extends RegistryAccess.ImmutableRegistryAccess
            implements RegistryAccess.Frozen {
        private PreviewRegistries(
                Map<? extends ResourceKey<? extends Registry<?>>, ? extends Registry<?>> registries
        ) {
            super(registries);
        }
    }

    /**
     * Copies one lookup into a new MappedRegistry under the same registry key, registering every
     * element with an empty known-pack entry and the source's lifecycle, then freezing it and
     * binding its tags.
     */
    private static <T> Registry<T> copyRegistry(HolderLookup.RegistryLookup<T> source) {
        MappedRegistry<T> registry = new MappedRegistry<>(
                ResourceKey.createRegistryKey(source.key().location()),
                source.registryLifecycle(),
                false
        );
        source.listElements().forEach(holder -> registry.register(
                holder.key(),
                holder.value(),
                new RegistrationInfo(
                        Optional.empty(),
                        source.registryLifecycle()
                )
        ));
        // Tags are resolved after freezing against this registry's own holders, so copied tags
        // refer to the new registry's entries rather than the source's.
        registry.freeze();

        Map<TagKey<T>, List<Holder<T>>> tags = new LinkedHashMap<>();
        try {
            source.listTags().forEach(tag -> tags.put(
                    tag.key(),
                    tag.stream()
                            .<Holder<T>>map(holder -> registry.getHolderOrThrow(holder.unwrapKey().orElseThrow()))
                            .toList()
            ));
        } catch (UnsupportedOperationException unavailableTags) {
            // A registry without tag support remains valid without tag data.
            tags.clear();
        }
        // Tags are bound even when the map is empty, as after the unsupported-tags fallback above.
        registry.bindTags(tags);
        return registry;
    }
}
