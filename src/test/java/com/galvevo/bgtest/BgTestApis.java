/*
 * Runs Bookling Gear's calls for other mods from the test mod bgtest and keeps their results for
 * chat. construct registers the configs, entries, payloads and the /bgapi command, and hooks setup
 * to client setup and addTitleButton to each screen init. setup then makes the calls that need the
 * client: chat actions, button positions, NBT storage, the palette and animated tabs. Each call
 * goes through report, so a return value or a thrown exception becomes one line in REPORT, read
 * back by /bgapi report. Holders and tabs are kept in static fields that the command's registry
 * and tab branches read later.
 */
package com.galvevo.bgtest;

import com.galvevo.booklinggear.api.button.ButtonPositionConfigBuilder;
import com.galvevo.booklinggear.api.config.ConfigFileNameRegistry;
import com.galvevo.booklinggear.api.config.CustomConfigMenu;
import com.galvevo.booklinggear.api.config.CustomConfigMenuRegistry;
import com.galvevo.booklinggear.chat.util.ChatHoverTextBuilder;
import com.galvevo.booklinggear.chat.util.ChatRegistry;
import com.galvevo.booklinggear.creative.AnimatedCreativeModeTab;
import com.galvevo.booklinggear.data.NbtDataStorage;
import com.galvevo.booklinggear.packethandler.PacketRegister;
import com.galvevo.booklinggear.register.DeferredRegisters;
import com.galvevo.booklinggear.register.RegistrationHelper;
import com.galvevo.booklinggear.screen.config.color.SavedColorPalette;
import com.galvevo.booklinggear.screen.config.color.SavedColorsJson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * The part of the test mod bgtest that uses Bookling Gear's calls for other mods (system property
 * {@code bgtest.api}): config menus and file names, a positioned button, a chat action, NBT data,
 * payloads, deferred registration, animated tabs and the colour palette. What does not show on a
 * screen or in a file it tells in chat through the client command {@code /bgapi}.
 */
final class BgTestApis {
    /**
     * Offsets of the title button, each defaulting to 0 within -500..500, stored in the layout
     * file registered at construction.
     */
    static final ModConfigSpec.IntValue BUTTON_X;
    static final ModConfigSpec.IntValue BUTTON_Y;
    /**
     * Used only as the x value of the two extra button registrations, so they do not reuse
     * BUTTON_X.
     */
    static final ModConfigSpec.IntValue SPARE;
    static final ModConfigSpec LAYOUT_SPEC;
    /** Results of the calls made at construction and setup, told by {@code /bgapi report}. */
    private static final List<String> REPORT = new ArrayList<>();
    /**
     * Set in construct and read only by registered(), which /bgapi registry calls.
     */
    private static DeferredHolder<Block, Block> lamp;
    private static DeferredHolder<Item, Item> gear;
    private static DeferredHolder<SoundEvent, SoundEvent> chime;
    private static DeferredHolder<RecipeType<?>, RecipeType<Object>> grinding;
    /**
     * Set at client setup; /bgapi tab reads them, so that branch relies on setup having run.
     */
    private static AnimatedCreativeModeTab inOrder;
    private static AnimatedCreativeModeTab atRandom;

    static {
        // The spec must be built here, before construct hands LAYOUT_SPEC to the container.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        BUTTON_X = builder.defineInRange("Button_X", 0, -500, 500);
        BUTTON_Y = builder.defineInRange("Button_Y", 0, -500, 500);
        SPARE = builder.defineInRange("Spare", 0, -500, 500);
        LAYOUT_SPEC = builder.build();
    }

    private BgTestApis() {
    }

    /** What the mod does in its constructor. */
    static void construct(IEventBus modBus, ModContainer container) {
        // The file name has a folder part, and the same path is given to ConfigFileNameRegistry
        // just below with a display name.
        container.registerConfig(ModConfig.Type.CLIENT, LAYOUT_SPEC, "bgtest/bgtest-layout.toml");
        ConfigFileNameRegistry.register("bgtest", "bgtest/bgtest-layout.toml", "Button Layout");
        // Registers a translation key rather than a literal name for the palette file that the
        // custom menu below opens; the menu ignores its parent and shows an empty screen.
        ConfigFileNameRegistry.registerTranslatable("bgtest", "bgtest/palette.json", "bgtest.menu.palette");
        CustomConfigMenuRegistry.register(new CustomConfigMenu("bgtest", "bgtest/palette.json", Component.literal("palette.json"),
                parent -> new Screen(Component.literal("BG Palette")) { }));

        // Every helper call adds its entry to these registers, and they are attached to the mod
        // bus only after all four.
        DeferredRegisters registers = new DeferredRegisters("bgtest");
        RegistrationHelper helper = new RegistrationHelper(registers);
        lamp = helper.registerBlock("lamp", Block::new, new Item.Properties());
        gear = helper.registerItem("gear", () -> new Item(new Item.Properties()));
        chime = helper.registerSound("chime");
        // An anonymous RecipeType<Object>, so registered() can check only that the holder resolves
        // to a non-null value.
        grinding = helper.registerRecipeType("grinding", () -> new RecipeType<Object>() { });
        registers.register(modBus);

        // init comes before the register calls that follow it.
        PacketRegister.init(modBus);
        PacketRegister.register("bgtest", Ping.class);
        // Pong states its flow and thread policy; Ping above takes the defaults; Hello is a
        // configuration-phase payload whose codec field is named CODEC, not STREAM_CODEC.
        PacketRegister.register("bgtest", Pong.class, PacketRegister.Flow.TO_SERVER, PacketRegister.ThreadPolicy.NETWORK);
        PacketRegister.registerConfiguration("bgtest", Hello.class, PacketRegister.Flow.TO_CLIENT, PacketRegister.ThreadPolicy.MAIN);
        // Registers the Ping type a second time under another method; report notes "accepted" or
        // the exception.
        report("payload id again", () -> {
            PacketRegister.registerCommon("bgtest", Ping.class, PacketRegister.Flow.BIDIRECTIONAL, PacketRegister.ThreadPolicy.MAIN);
            return "accepted";
        });

        // setup runs at client setup on the mod bus, after construct; the screen and command
        // listeners go on the game bus.
        modBus.addListener(FMLClientSetupEvent.class, event -> setup());
        NeoForge.EVENT_BUS.addListener(ScreenEvent.Init.Post.class, BgTestApis::addTitleButton);
        NeoForge.EVENT_BUS.addListener(RegisterClientCommandsEvent.class, event -> event.getDispatcher().register(Commands.literal("bgapi")
                .then(Commands.literal("report").executes(context -> tell(String.join("\n", REPORT))))
                .then(Commands.literal("registry").executes(context -> tell(registered())))
                .then(Commands.literal("tab").executes(context -> tell(frames("in order", inOrder) + "\n" + frames("at random", atRandom))))
                .then(Commands.literal("palette").executes(context -> {
                    // Reloads the saved colours first, then prints the slots.
                    SavedColorsJson.reload();
                    return tell("palette " + SavedColorPalette.slots());
                }))
                .then(Commands.literal("chat").executes(context -> {
                    // The action id matches the one registered at client setup, and its payload
                    // "hello|world" is what that handler puts after "bgtest greeted".
                    Minecraft.getInstance().gui.getChat().addMessage(ChatHoverTextBuilder.create("bgtest", "[Greet]")
                            .clientAction("bgtest:greet", "hello|world", Component.literal("Greets")).build());
                    return 1;
                }))));
    }

    /** What the mod does at client setup. */
    private static void setup() {
        // Registers a payload only at client setup, after construct's registrations; the outcome
        // goes to the report.
        report("payload after the event", () -> {
            PacketRegister.register("bgtest", Late.class);
            return "accepted";
        });

        // The handler echoes the payload in the player's chat, not the action bar, since the
        // second argument is false.
        ChatRegistry.registerClientAction("bgtest:greet", (player, payload) ->
                player.displayClientMessage(Component.literal("bgtest greeted " + payload), false));

        // The getter finds the live button by its exact message "BG Button", so that text must
        // match the label given in addTitleButton; the preview builds a 60x20 stand-alone button,
        // and the base point is (10, 10) for any screen size.
        ButtonPositionConfigBuilder.register(ButtonPositionConfigBuilder.forButton("bgtest:title", BUTTON_X, BUTTON_Y)
                .screen(TitleScreen.class, () -> new TitleScreen(false))
                .getter(screen -> screen.children().stream().filter(child -> child instanceof Button button
                        && button.getMessage().getString().equals("BG Button")).map(child -> (Button) child).findFirst().orElse(null))
                .preview((x, y) -> Button.builder(Component.literal("BG Button"), button -> { }).bounds(x, y, 60, 20).build())
                .base((width, height) -> new ButtonPositionConfigBuilder.Point(10, 10))
                .label(Component.literal("BG Title Button"))
                .build());
        // Reuses the id "bgtest:title"; the screen test is always false and the getter and preview
        // return null.
        report("button id again", () -> {
            ButtonPositionConfigBuilder.register(ButtonPositionConfigBuilder.forButton("bgtest:title", SPARE, BUTTON_Y)
                    .screen(screen -> false, () -> null).getter(() -> null).preview((x, y) -> null).build());
            return "accepted";
        });
        // A new id, but it reuses BUTTON_Y, which the first registration already holds.
        report("button config again", () -> {
            ButtonPositionConfigBuilder.register(ButtonPositionConfigBuilder.forButton("bgtest:other", SPARE, BUTTON_Y)
                    .screen(screen -> false, () -> null).getter(() -> null).preview((x, y) -> null).build());
            return "accepted";
        });

        // One tag with volume 3, saved below and reused by the "escaping name" call.
        CompoundTag settings = new CompoundTag();
        settings.putInt("volume", 3);
        report("save", () -> NbtDataStorage.save("bgtest", "settings", settings));
        report("update", () -> NbtDataStorage.update("bgtest", "settings", data -> data.putString("name", "gear")));
        report("load", () -> NbtDataStorage.load("bgtest", "settings"));
        report("setBoolean", () -> NbtDataStorage.setBoolean("bgtest", "flags/lamp", "lit", true));
        // The second read asks for a key never set, to show what the default false gives back.
        report("getBoolean", () -> NbtDataStorage.getBoolean("bgtest", "flags/lamp", "lit", false)
                + " " + NbtDataStorage.getBoolean("bgtest", "flags/lamp", "absent", false));
        // A handle for the "handle" entry; the report below compares it with a second register
        // call by identity.
        NbtDataStorage.RegisteredData handle = NbtDataStorage.register("bgtest", "handle");
        // Two updates each add 1 to "uses"; CompoundTag.getInt gives 0 for a missing key, so an
        // entry without "uses" reads 2 afterwards.
        report("handle", () -> {
            CompoundTag before = handle.read();
            handle.update(data -> data.putInt("uses", data.getInt("uses") + 1));
            handle.update(data -> data.putInt("uses", data.getInt("uses") + 1));
            return before + " then " + handle.read() + " same handle " + (NbtDataStorage.register("bgtest", "handle") == handle);
        });
        // "corrupt" and "broken" are names the test can seed in the run folder before boot; report
        // keeps the value or the exception.
        report("load corrupt", () -> NbtDataStorage.load("bgtest", "corrupt"));
        report("update corrupt", () -> NbtDataStorage.update("bgtest", "broken", data -> data.putInt("volume", 9)));
        // These three names climb out of their folder with "..", in the name, the namespace and a
        // handle path; each result or exception is recorded.
        report("escaping name", () -> NbtDataStorage.save("bgtest", "../escaped", settings));
        report("escaping namespace", () -> NbtDataStorage.load("..", "escaped"));
        report("escaping handle", () -> NbtDataStorage.register("bgtest", "flags/../../escaped"));

        // One six-digit hex colour with '#' and one non-hex string, results joined by a space.
        report("palette save", () -> SavedColorPalette.save("#0000ff") + " " + SavedColorPalette.save("nothex"));
        // Edits the saved list by index: sets slot 0 to an eight-digit value, removes slot 1, then
        // adds a six-digit colour.
        report("palette legacy", () -> SavedColorsJson.updateAt(0, "80abcdef") + " " + SavedColorsJson.removeAt(1)
                + " " + SavedColorsJson.add("0000FF"));

        // Both tabs read this same array, so its stacks are shared between them.
        ItemStack[] frames = {new ItemStack(Items.STONE, 1), new ItemStack(Items.CHEST, 1), new ItemStack(Items.DIAMOND_SWORD, 1)};
        // Frames every 20 units in order, with a callback that adds 1 to the stack's count each
        // time it is called.
        inOrder = new AnimatedCreativeModeTab(CreativeModeTab.builder(), () -> frames, 20,
                (stack, frame) -> stack.setCount(stack.getCount() + 1), false);
        atRandom = new AnimatedCreativeModeTab(CreativeModeTab.builder(), () -> frames, 20, null, true);
        // An interval of 0; the report shows whether the constructor returns or throws.
        report("tab interval 0", () -> new AnimatedCreativeModeTab(CreativeModeTab.builder(), () -> frames, 0, null, false));
    }

    /** Adds the button that the registered position places, to each title screen. */
    private static void addTitleButton(ScreenEvent.Init.Post event) {
        if (event.getScreen() instanceof TitleScreen) {
            // Placed at (0, 0); the registered position config finds it by its message and moves
            // it.
            event.addListener(Button.builder(Component.literal("BG Button"), button -> tell("bgtest button pressed")).bounds(0, 0, 60, 20).build());
        }
    }

    /** The registered entries as their holders give them. */
    private static String registered() {
        // Item.byBlock shows the block item that registerBlock made for the lamp; for the sound,
        // its location is printed.
        return lamp.getId() + " " + lamp.get().getClass().getSimpleName() + ", item " + Item.byBlock(lamp.get()).getClass().getSimpleName()
                + ", " + gear.getId() + " " + gear.get().getClass().getSimpleName()
                + ", " + chime.getId() + " " + chime.get().getLocation()
                + ", " + grinding.getId() + " " + (grinding.get() != null);
    }

    /** The icons a tab shows over 30 of its frames, one entry each time the icon is built anew. */
    private static String frames(String name, AnimatedCreativeModeTab tab) {
        List<String> shown = new ArrayList<>();
        ItemStack last = null;
        // 30 frames of 20 ms each is 600 ms; with a 2 ms sleep the icon is polled about 300 times.
        long end = System.currentTimeMillis() + 30 * 20;
        while (System.currentTimeMillis() < end) {
            ItemStack icon = tab.getIconItem();
            // Compared by identity, so an entry is added only when getIconItem returns a different
            // stack object, not when the same stack changes.
            if (icon != last) shown.add(icon.toString());
            last = icon;
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and goes on polling until the 600 ms end.
                Thread.currentThread().interrupt();
            }
        }
        return name + ": " + String.join(", ", shown);
    }

    /** Runs a call and notes its result, or the exception it throws. */
    private static void report(String call, Callable<?> action) {
        // String concatenation prints a null result as "null".
        try {
            REPORT.add(call + ": " + action.call());
        } catch (Exception e) {
            // Only the simple class name and message are kept, so "IllegalStateException boom"
            // rather than a stack trace.
            REPORT.add(call + ": " + e.getClass().getSimpleName() + " " + e.getMessage());
        }
    }

    /**
     * Returns 1, the command success count Brigadier expects from executes.
     */
    private static int tell(String text) {
        Minecraft.getInstance().gui.getChat().addMessage(Component.literal(text));
        return 1;
    }

    /** A payload registered with the defaults. */
    public record Ping(String text) implements CustomPacketPayload {
        public static final Type<Ping> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("bgtest", "ping"));
        /**
         * A unit codec writes no bytes; a received Ping is always the fixed Ping("ping"), so
         * handlers report "ping".
         */
        public static final StreamCodec<FriendlyByteBuf, Ping> STREAM_CODEC = StreamCodec.unit(new Ping("ping"));

        @Override
        public Type<Ping> type() {
            return TYPE;
        }

        public static void handle(Ping payload, IPayloadContext context) {
            received(payload.text(), context);
        }
    }

    /** A payload to the server, handled on the network thread. */
    public record Pong(String text) implements CustomPacketPayload {
        public static final Type<Pong> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("bgtest", "pong"));
        public static final StreamCodec<FriendlyByteBuf, Pong> STREAM_CODEC = StreamCodec.unit(new Pong("pong"));

        @Override
        public Type<Pong> type() {
            return TYPE;
        }

        public static void handle(Pong payload, IPayloadContext context) {
            received(payload.text(), context);
        }
    }

    /** A payload of the configuration phase, whose codec has another name. */
    public record Hello(String text) implements CustomPacketPayload {
        public static final Type<Hello> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("bgtest", "hello"));
        public static final StreamCodec<FriendlyByteBuf, Hello> CODEC = StreamCodec.unit(new Hello("hello"));

        @Override
        public Type<Hello> type() {
            return TYPE;
        }

        public static void handle(Hello payload, IPayloadContext context) {
            received(payload.text(), context);
        }
    }

    /** A payload registered too late. */
    public record Late(String text) implements CustomPacketPayload {
        public static final Type<Late> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("bgtest", "late"));
        public static final StreamCodec<FriendlyByteBuf, Late> STREAM_CODEC = StreamCodec.unit(new Late("late"));

        @Override
        public Type<Late> type() {
            return TYPE;
        }

        public static void handle(Late payload, IPayloadContext context) {
            received(payload.text(), context);
        }
    }

    private static void received(String text, IPayloadContext context) {
        // Tells the flow, the protocol and whether the context has a player, so a test can tell
        // which side and phase handled it.
        tell("bgtest received " + text + " " + context.flow() + " " + context.protocol() + " player " + (context.player() != null));
    }
}
