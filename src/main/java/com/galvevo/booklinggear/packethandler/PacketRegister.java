/*
 * Collects custom payload registrations from any number of mods and replays them into NeoForge's
 * payload registrar when RegisterPayloadHandlersEvent fires. Each queued packet class is inspected
 * by reflection for its TYPE field, a StreamCodec field and a static handle method, and the
 * handler is wrapped according to the requested Flow. init must be called on a mod event bus
 * before that event fires, and every register call must happen before it too; afterwards queue
 * throws. PENDING, USED_TYPES, INITIALIZED_BUSES and registrationComplete are shared static state,
 * guarded by the class lock that all synchronized methods here take.
 */
package com.galvevo.booklinggear.packethandler;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.HandlerThread;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Shared cross-mod network registrar for CustomPacketPayload classes.
 *
 * Rules:
 * - Register once per packet ID within a protocol phase.
 * - Use RegisterPayloadHandlersEvent.registrar(NETWORK_VERSION).
 * - Registration is closed once payload handlers have been registered.
 */
public final class PacketRegister {
    /**
     * Passed unchanged to event.registrar, so every payload queued here shares this one version
     * string.
     */
    private static final String NETWORK_VERSION = "1";

    /**
     * BOTH and BIDIRECTIONAL are handled identically in both perform and guardByFlow, so either
     * may be used.
     */
    public enum Flow {
        TO_SERVER,
        TO_CLIENT,
        BIDIRECTIONAL,
        BOTH // alias of BIDIRECTIONAL
    }

    /**
     * Mapped one-to-one onto NeoForge's HandlerThread in Registration.perform.
     */
    public enum ThreadPolicy {
        MAIN,
        NETWORK
    }

    /**
     * COMMON is recorded as both PLAY and CONFIGURATION for duplicate checking, but it is
     * registered through the common* registrar methods.
     */
    private enum Phase {
        PLAY,
        CONFIGURATION,
        COMMON
    }

    /**
     * Keyed by mod id; LinkedHashMap replays mods in the order they first queued, and each list
     * keeps that mod's call order.
     */
    private static final Map<String, List<Registration<?>>> PENDING = new LinkedHashMap<>();

    /**
     * Tracks the protocol phase(s) used by each packet ID.
     * Prevents cross-mod id reuse and PLAY/CONFIGURATION/COMMON collisions.
     */
    private static final Map<ResourceLocation, EnumSet<Phase>> USED_TYPES = new HashMap<>();
    /**
     * Identity-based, so each distinct bus instance receives exactly one listener no matter how
     * often init is called with it.
     */
    private static final Set<IEventBus> INITIALIZED_BUSES =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Set by the first event and never reset; from then on it makes queue reject new entries and
     * later events return early.
     */
    private static boolean registrationComplete;

    // ------------------------------------------------------------------
    // Public initialization
    // ------------------------------------------------------------------

    public static synchronized void init(IEventBus modEventBus) {
        Objects.requireNonNull(modEventBus, "modEventBus");
        // add returns false for a bus already seen, which prevents a duplicate listener and a
        // second replay attempt.
        if (INITIALIZED_BUSES.add(modEventBus)) {
            modEventBus.addListener(PacketRegister::onRegisterPayloads);
        }
    }

    // ------------------------------------------------------------------
    // Public play-phase registration API
    // ------------------------------------------------------------------

    public static <MSG extends CustomPacketPayload> void register(
            String modid,
            Class<MSG> packetClass
    ) {
        // Defaults to BIDIRECTIONAL flow on the MAIN thread in the PLAY phase.
        queue(modid, packetClass, Flow.BIDIRECTIONAL, ThreadPolicy.MAIN, Phase.PLAY);
    }

    public static <MSG extends CustomPacketPayload> void register(
            String modid,
            Class<MSG> packetClass,
            Flow flow
    ) {
        queue(modid, packetClass, flow, ThreadPolicy.MAIN, Phase.PLAY);
    }

    public static <MSG extends CustomPacketPayload> void register(
            String modid,
            Class<MSG> packetClass,
            Flow flow,
            ThreadPolicy thread
    ) {
        queue(modid, packetClass, flow, thread, Phase.PLAY);
    }

    // ------------------------------------------------------------------
    // Public configuration / common registration API
    // ------------------------------------------------------------------

    /**
     * Registers a packet for the configuration phase.
     *
     * Use this for custom packets sent during configuration.
     * Encoder buffer: FriendlyByteBuf.
     */
    public static <MSG extends CustomPacketPayload> void registerConfiguration(
            String modid,
            Class<MSG> packetClass,
            Flow flow,
            ThreadPolicy thread
    ) {
        queue(modid, packetClass, flow, thread, Phase.CONFIGURATION);
    }

    /**
     * Registers a packet for the common protocol.
     *
     * The packet's codec is used over FriendlyByteBuf, so it should not need
     * registry access.
     *
     * Use this for pure data packets that should be available in both play and
     * configuration. Handler must not assume player != null. Encoder buffer: FriendlyByteBuf.
     */
    public static <MSG extends CustomPacketPayload> void registerCommon(
            String modid,
            Class<MSG> packetClass,
            Flow flow,
            ThreadPolicy thread
    ) {
        queue(modid, packetClass, flow, thread, Phase.COMMON);
    }

    /**
     * Convenience alias for login-phase custom payloads.
     *
     * Registers the packet for the configuration phase.
     */
    public static <MSG extends CustomPacketPayload> void registerLogin(
            String modid,
            Class<MSG> packetClass,
            Flow flow,
            ThreadPolicy thread
    ) {
        // Recorded as CONFIGURATION, so a later registerConfiguration or registerCommon with the
        // same packet id is rejected as a duplicate.
        registerConfiguration(modid, packetClass, flow, thread);
    }

    // ------------------------------------------------------------------
    // Internal queue
    // ------------------------------------------------------------------

    private static synchronized <MSG extends CustomPacketPayload> void queue(
            String modid,
            Class<MSG> cls,
            Flow flow,
            ThreadPolicy thread,
            Phase phase
    ) {
        Objects.requireNonNull(cls, "packetClass");
        Objects.requireNonNull(flow, "flow");
        Objects.requireNonNull(thread, "thread");
        Objects.requireNonNull(modid, "modid");

        // Validates the mod id as a resource namespace.
        ResourceLocation.fromNamespaceAndPath(modid, "main");

        if (registrationComplete) {
            throw new IllegalStateException(
                    "Cannot register packet " + cls.getName() + " after payload registration"
            );
        }

        // All reflection runs at queue time, so a malformed packet class fails at the caller's
        // register call, and before USED_TYPES or PENDING is touched.
        CustomPacketPayload.Type<MSG> type = findType(cls);
        StreamCodec<?, MSG> codec = findRawCodec(cls);
        IPayloadHandler<MSG> handler = guardByFlow(findHandler(cls), flow);

        // Common packets must be eligible for PLAY and CONFIGURATION.
        EnumSet<Phase> phases =
                phase == Phase.COMMON
                        ? EnumSet.of(Phase.PLAY, Phase.CONFIGURATION)
                        : EnumSet.of(phase);

        // USED_TYPES is keyed only by packet id, so the duplicate check spans all mod ids.
        EnumSet<Phase> used = USED_TYPES.get(type.id());

        // Example: an id first queued for PLAY and then via registerCommon gives phases {PLAY,
        // CONFIGURATION}, which overlaps {PLAY} and throws; queued for CONFIGURATION then PLAY,
        // the sets are disjoint and both are accepted.
        if (used != null && !Collections.disjoint(used, phases)) {
            throw new IllegalStateException(
                    "Duplicate packet id " + type.id()
                            + " for " + modid + " in " + phase
            );
        }

        USED_TYPES.computeIfAbsent(type.id(), ignored -> EnumSet.noneOf(Phase.class))
                .addAll(phases);

        // The stored phase is the requested one, so COMMON stays COMMON here even though
        // USED_TYPES recorded it as two phases.
        PENDING.computeIfAbsent(modid, ignored -> new ArrayList<>())
                .add(new Registration<>(type, codec, handler, flow, thread, phase));
    }

    // ------------------------------------------------------------------
    // Event binding
    // ------------------------------------------------------------------

    private static synchronized void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        // If init was called on several buses, each may deliver this event; only the first
        // delivery replays anything.
        if (registrationComplete) {
            return;
        }

        // Set before the replay, so a queue call made on this thread during the loop is rejected
        // instead of altering PENDING mid-iteration.
        registrationComplete = true;

        PayloadRegistrar baseRegistrar = event.registrar(NETWORK_VERSION);

        for (List<Registration<?>> registrations : PENDING.values()) {
            for (Registration<?> registration : registrations) {
                registration.perform(baseRegistrar);
            }
        }

        // Drops the consumed entries; nothing can be queued again because registrationComplete
        // stays true.
        PENDING.clear();
    }

    // ------------------------------------------------------------------
    // Registration model
    // ------------------------------------------------------------------

    private record Registration<T extends CustomPacketPayload>(
            CustomPacketPayload.Type<T> type,
            StreamCodec<?, T> codec,
            IPayloadHandler<T> handler,
            Flow flow,
            ThreadPolicy thread,
            Phase phase
    ) {
        void perform(PayloadRegistrar base) {
            // executesOn yields a registrar bound to the chosen thread, so each registration can
            // use its own thread policy.
            PayloadRegistrar registrar = base.executesOn(
                    thread == ThreadPolicy.NETWORK
                            ? HandlerThread.NETWORK
                            : HandlerThread.MAIN
            );

            // The codec's buffer type was never checked; the phase alone picks the cast below, so
            // a PLAY codec is assumed to accept RegistryFriendlyByteBuf and the others
            // FriendlyByteBuf.
            StreamCodec<?, T> raw = this.codec;

            switch (phase) {
                case PLAY -> {
                    StreamCodec<? super RegistryFriendlyByteBuf, T> codec =
                            asPlayCodec(raw);

                    switch (flow) {
                        case TO_SERVER -> registrar.playToServer(
                                type,
                                codec,
                                handler
                        );
                        case TO_CLIENT -> registrar.playToClient(
                                type,
                                codec,
                                handler
                        );
                        case BIDIRECTIONAL, BOTH -> registrar.playBidirectional(
                                type,
                                codec,
                                handler
                        );
                    }
                }

                case CONFIGURATION -> {
                    StreamCodec<? super FriendlyByteBuf, T> codec =
                            asFriendlyCodec(raw);

                    switch (flow) {
                        case TO_SERVER -> registrar.configurationToServer(
                                type,
                                codec,
                                handler
                        );
                        case TO_CLIENT -> registrar.configurationToClient(
                                type,
                                codec,
                                handler
                        );
                        case BIDIRECTIONAL, BOTH -> registrar.configurationBidirectional(
                                type,
                                codec,
                                handler
                        );
                    }
                }

                case COMMON -> {
                    StreamCodec<? super FriendlyByteBuf, T> codec =
                            asFriendlyCodec(raw);

                    switch (flow) {
                        case TO_SERVER -> registrar.commonToServer(
                                type,
                                codec,
                                handler
                        );
                        case TO_CLIENT -> registrar.commonToClient(
                                type,
                                codec,
                                handler
                        );
                        case BIDIRECTIONAL, BOTH -> registrar.commonBidirectional(
                                type,
                                codec,
                                handler
                        );
                    }
                }
            }
        }
    }

    /**
     * Generics are erased, so this cast performs no runtime check; a buffer mismatch would only
     * show up when the codec is used.
     */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> StreamCodec<? super RegistryFriendlyByteBuf, T>
    asPlayCodec(StreamCodec<?, T> raw) {
        return (StreamCodec<? super RegistryFriendlyByteBuf, T>) raw;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> StreamCodec<? super FriendlyByteBuf, T>
    asFriendlyCodec(StreamCodec<?, T> raw) {
        return (StreamCodec<? super FriendlyByteBuf, T>) raw;
    }

    // ------------------------------------------------------------------
    // Reflection discovery
    // ------------------------------------------------------------------

    /**
     * Finds `public static CustomPacketPayload.Type<T> TYPE`.
     */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> findType(Class<T> cls) {
        try {
            // getField returns only public fields, including inherited ones, so public is implied
            // and only static and the declared type are checked next.
            Field f = cls.getField("TYPE");
            int modifiers = f.getModifiers();

            if (!Modifier.isStatic(modifiers)
                    || !CustomPacketPayload.Type.class.isAssignableFrom(f.getType())) {
                throw new IllegalArgumentException(
                        sigErr(cls, "public static CustomPacketPayload.Type<%s> TYPE")
                );
            }

            // Reading a static field through reflection initializes the packet class if it has not
            // been initialized yet.
            Object value = f.get(null);

            // A null value fails the instanceof pattern, so both a null field and a null id give
            // the same error.
            if (!(value instanceof CustomPacketPayload.Type<?> type)
                    || type.id() == null) {
                throw new IllegalArgumentException(
                        sigErr(cls, "non-null public static CustomPacketPayload.Type<%s> TYPE")
                );
            }

            return (CustomPacketPayload.Type<T>) type;
        } catch (ReflectiveOperationException e) {
            // Covers a missing TYPE field or a failed access, and keeps the cause attached.
            throw new IllegalArgumentException(
                    sigErr(cls, "public static CustomPacketPayload.Type<%s> TYPE"),
                    e
            );
        }
    }

    /**
     * Finds `public static StreamCodec<?, T> STREAM_CODEC`, falling back to any
     * other non-null public static StreamCodec field.
     *
     * This does not enforce only PLAY or only CONFIGURATION.
     * PLAY codecs use RegistryFriendlyByteBuf, configuration/common codecs use
     * FriendlyByteBuf. The selected phase decides how it is used.
     */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> StreamCodec<?, T> findRawCodec(Class<T> cls) {
        try {
            // The name STREAM_CODEC is preferred; if that field exists but is not a public static
            // StreamCodec, the scan below takes over, yet a null value there throws immediately.
            Field f = cls.getField("STREAM_CODEC");

            if (isStaticStreamCodec(f)) {
                Object value = f.get(null);

                if (!(value instanceof StreamCodec<?, ?> codec)) {
                    throw new IllegalArgumentException(
                            sigErr(cls, "non-null public static StreamCodec<?, %s> STREAM_CODEC")
                    );
                }

                return (StreamCodec<?, T>) codec;
            }
        } catch (NoSuchFieldException ignored) {
            // Fall through and inspect public fields.
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        // Class.getFields returns fields in no guaranteed order, so with several candidate codec
        // fields the choice is unspecified.
        for (Field f : cls.getFields()) {
            if (!isStaticStreamCodec(f)) {
                continue;
            }

            try {
                Object value = f.get(null);

                if (!(value instanceof StreamCodec<?, ?> codec)) {
                    continue;
                }

                return (StreamCodec<?, T>) codec;
            } catch (IllegalAccessException ignored) {
                // Try the next field.
            }
        }

        // Reached when no public static StreamCodec field holds a non-null value.
        throw new IllegalArgumentException(
                sigErr(cls, "public static StreamCodec<?, %s> STREAM_CODEC")
        );
    }

    private static boolean isStaticStreamCodec(Field f) {
        int modifiers = f.getModifiers();

        // Used both for the named field and for each candidate in the fallback scan.
        return Modifier.isPublic(modifiers)
                && Modifier.isStatic(modifiers)
                && StreamCodec.class.isAssignableFrom(f.getType());
    }

    /**
     * Finds `public static void handle(T, IPayloadContext)`.
     */
    private static <T extends CustomPacketPayload> IPayloadHandler<T> findHandler(Class<T> cls) {
        try {
            // publicLookup finds only a public method on an accessible class, and the parameter
            // types must be exactly (cls, IPayloadContext) with a void return; a handle taking a
            // supertype does not match.
            MethodHandle exact = MethodHandles.publicLookup().findStatic(
                    cls,
                    "handle",
                    MethodType.methodType(void.class, cls, IPayloadContext.class)
            );

            // Widening the first parameter to Object lets the lambda call invokeExact with an
            // erased payload; asType inserts a cast that throws ClassCastException if the payload
            // has the wrong class.
            MethodHandle adapted = exact.asType(
                    MethodType.methodType(void.class, Object.class, IPayloadContext.class)
            );

            return (payload, ctx) -> {
                try {
                    // invokeExact needs the call-site type to match (Object, IPayloadContext)void
                    // exactly, which is why the payload is cast to Object.
                    adapted.invokeExact((Object) payload, ctx);
                } catch (Throwable t) {
                    // sneaky returns runtime exceptions unchanged, rethrows Errors and wraps
                    // checked throwables, so the handler lambda never needs a throws clause.
                    throw sneaky(t);
                }
            };
        } catch (NoSuchMethodException | IllegalAccessException e) {
            // A missing or inaccessible handle method surfaces at queue time with the expected
            // signature in the message.
            throw new IllegalArgumentException(
                    sigErr(cls, "public static void handle(%s, IPayloadContext)"),
                    e
            );
        }
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    /**
     * Guards packet direction at handler dispatch.
     *
     * Important for COMMON:
     * A packet may arrive in CONFIGURATION without a ServerPlayer.
     * Therefore player-null rejection is only applied for PLAY protocol packets.
     */
    private static <T extends CustomPacketPayload> IPayloadHandler<T> guardByFlow(
            IPayloadHandler<T> user,
            Flow flow
    ) {
        // Example: with TO_SERVER, a payload arriving CLIENTBOUND is silently dropped, and so is a
        // SERVERBOUND PLAY payload with no player; a SERVERBOUND CONFIGURATION payload reaches the
        // user handler.
        return switch (flow) {
            case TO_SERVER -> (payload, context) -> {
                // Dropped without error or logging.
                if (context.flow() != PacketFlow.SERVERBOUND) {
                    return;
                }

                // The null-player check applies only in PLAY, because configuration-phase
                // payloads, including COMMON ones, may arrive without a player.
                if (context.protocol() == ConnectionProtocol.PLAY
                        && context.player() == null) {
                    return;
                }

                user.handle(payload, context);
            };

            case TO_CLIENT -> (payload, ctx) -> {
                // TO_CLIENT checks only direction; there is no protocol or player condition.
                if (ctx.flow() == PacketFlow.CLIENTBOUND) {
                    user.handle(payload, ctx);
                }
            };

            // The user handler is returned unwrapped, so direction is left to the registrar and
            // the handler itself.
            case BIDIRECTIONAL, BOTH -> user;
        };
    }

    private static String sigErr(Class<?> cls, String fmt) {
        // Example: for class com.x.Foo and the format "public static CustomPacketPayload.Type<%s>
        // TYPE", this yields "Packet class com.x.Foo must declare: public static
        // CustomPacketPayload.Type<Foo> TYPE".
        return "Packet class "
                + cls.getName()
                + " must declare: "
                + String.format(fmt, cls.getSimpleName());
    }

    /**
     * Callers write throw sneaky(t), so a returned RuntimeException is thrown by the caller, while
     * an Error is thrown here directly.
     */
    private static RuntimeException sneaky(Throwable t) {
        if (t instanceof RuntimeException re) {
            return re;
        }
        if (t instanceof Error e) {
            throw e;
        }
        // Checked throwables are wrapped so the original remains the cause.
        return new RuntimeException(t);
    }
}
