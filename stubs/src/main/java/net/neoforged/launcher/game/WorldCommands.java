// Stand-in launcher part (not NeoForge's code): the console commands join, leave, chat, hold and look.
package net.neoforged.launcher.game;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.ClientRecipeBook;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.CommonListenerCookie;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.telemetry.TelemetryEventSender;
import net.minecraft.client.telemetry.WorldSessionTelemetryManager;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ServerLinks;
import net.minecraft.stats.StatsCounter;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.neoforge.client.ClientCommandHandler;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.connection.ConnectionType;

/**
 * The world side of the console: a stand-in world (a ClientLevel with a LocalPlayer named
 * "Player", no server), the item in the player's hand and what the crosshair points at.
 * GameMain runs these on the render thread.
 */
public final class WorldCommands {
    private static final String PLAYER_NAME = "Player";
    /** Where {@code look} puts the block or entity looked at. */
    private static final BlockPos TARGET = new BlockPos(0, 64, 2);
    private static Connection connection;

    private WorldCommands() {
    }

    /** {@code join}: enters a new stand-in world, as logging in to a server does. */
    public static void join() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null) {
            Console.print("Already in a world");
            return;
        }
        RegistryAccess.Frozen registries = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        connection = new Connection(PacketFlow.CLIENTBOUND);
        ClientPacketListener listener = new ClientPacketListener(minecraft, connection, new CommonListenerCookie(
                new GameProfile(UUID.randomUUID(), PLAYER_NAME),
                new WorldSessionTelemetryManager(TelemetryEventSender.DISABLED, true, Duration.ZERO, null),
                registries, FeatureFlags.VANILLA_SET, "vanilla", null, null, Map.of(), null, false, Map.of(),
                ServerLinks.EMPTY, ConnectionType.OTHER));
        ClientLevel level = new ClientLevel(listener, new ClientLevel.ClientLevelData(Difficulty.NORMAL, false, false),
                Level.OVERWORLD,
                VanillaRegistries.createLookup().lookupOrThrow(Registries.DIMENSION_TYPE).get(BuiltinDimensionTypes.OVERWORLD).orElseThrow(),
                12, 12, minecraft::getProfiler, minecraft.levelRenderer, false, 0L);
        LocalPlayer player = new LocalPlayer(minecraft, level, listener, new StatsCounter(), new ClientRecipeBook(), false, false);
        MultiPlayerGameMode gameMode = new MultiPlayerGameMode(minecraft, listener);
        minecraft.level = level;
        minecraft.player = player;
        minecraft.gameMode = gameMode;
        minecraft.hitResult = null;
        minecraft.setScreen(null);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(gameMode, player, connection));
    }

    /** {@code leave}: leaves the world and opens the title screen. */
    public static void leave() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            Console.print("Not in a world");
            return;
        }
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(minecraft.gameMode, minecraft.player, connection));
        minecraft.level = null;
        minecraft.player = null;
        minecraft.gameMode = null;
        minecraft.hitResult = null;
        connection = null;
        minecraft.setScreen(new TitleScreen(false));
    }

    /** {@code chat TEXT}: a {@code /command} runs through the client command handler, other text is said in chat. */
    public static void chat(String text) {
        Minecraft minecraft = Minecraft.getInstance();
        if (text.startsWith("/")) {
            ClientCommandHandler.runCommand(text.substring(1));
        } else if (minecraft.player == null) {
            Console.print("Not in a world");
        } else {
            minecraft.gui.getChat().addMessage(Component.translatable("chat.type.text", PLAYER_NAME, text));
        }
    }

    /** {@code hold ITEM}: puts one of the item (command syntax, e.g. {@code minecraft:stone}) in the main hand. */
    public static void hold(String item) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            Console.print("Not in a world");
            return;
        }
        try {
            CommandBuildContext context = CommandBuildContext.simple(minecraft.level.registryAccess(), FeatureFlags.VANILLA_SET);
            minecraft.player.setItemInHand(InteractionHand.MAIN_HAND,
                    ItemArgument.item(context).parse(new StringReader(item)).createItemStack(1, false));
        } catch (CommandSyntaxException exception) {
            Console.print(exception.getMessage());
        }
    }

    /** {@code look block ID} / {@code look entity ID}: places the block or spawns the entity in front of the player and aims at it. */
    public static void look(String kind, String id) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        ResourceLocation location = ResourceLocation.tryParse(id);
        if (level == null) {
            Console.print("Not in a world");
        } else if (kind.equals("block") && location != null && BuiltInRegistries.BLOCK.containsKey(location)) {
            Block block = BuiltInRegistries.BLOCK.get(location);
            level.setBlockAndUpdate(TARGET, block.defaultBlockState());
            minecraft.hitResult = new BlockHitResult(TARGET);
        } else if (kind.equals("entity") && location != null && BuiltInRegistries.ENTITY_TYPE.containsKey(location)) {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(location);
            Entity entity = type.create(level);
            entity.setPos(TARGET.getX() + 0.5, TARGET.getY(), TARGET.getZ() + 0.5);
            level.addEntity(entity);
            minecraft.hitResult = new EntityHitResult(entity);
        } else {
            Console.print("Unknown " + kind + ": " + id);
        }
    }
}
