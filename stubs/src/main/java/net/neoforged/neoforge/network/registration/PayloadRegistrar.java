// Stand-in for NeoForge 21.1's PayloadRegistrar (not the loader's code): what Bookling Gear calls, and a delivery for the launcher.
package net.neoforged.neoforge.network.registration;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Records payload types with their codec, handler, thread and route (phase and direction), for the
 * whole game, and can hand a payload to the recorded handlers as if it had arrived.
 */
public class PayloadRegistrar {
    /** Every payload type recorded so far, in order. */
    private static final List<Registration> REGISTRATIONS = new ArrayList<>();
    private final String version;
    private final HandlerThread thread;

    /** One recorded payload type; the route is the registering method's name, e.g. "playToServer". */
    private record Registration(ResourceLocation id, String version, HandlerThread thread, String route,
                               StreamCodec<?, ?> codec, IPayloadHandler<?> handler) {
    }

    public PayloadRegistrar(String version) {
        this(version, HandlerThread.MAIN);
    }

    private PayloadRegistrar(String version, HandlerThread thread) {
        this.version = version;
        this.thread = thread;
    }

    /** A registrar like this one whose handlers run on the given thread. */
    public PayloadRegistrar executesOn(HandlerThread thread) {
        return new PayloadRegistrar(version, thread);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        return record(type, "playToClient", reader, handler);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        return record(type, "playToServer", reader, handler);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        return record(type, "playBidirectional", reader, handler);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar configurationToClient(CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        return record(type, "configurationToClient", reader, handler);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar configurationToServer(CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        return record(type, "configurationToServer", reader, handler);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar configurationBidirectional(CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        return record(type, "configurationBidirectional", reader, handler);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar commonToClient(CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        return record(type, "commonToClient", reader, handler);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar commonToServer(CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        return record(type, "commonToServer", reader, handler);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar commonBidirectional(CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        return record(type, "commonBidirectional", reader, handler);
    }

    private PayloadRegistrar record(CustomPacketPayload.Type<?> type, String route, StreamCodec<?, ?> codec, IPayloadHandler<?> handler) {
        synchronized (REGISTRATIONS) {
            REGISTRATIONS.add(new Registration(type.id(), version, thread, route, codec, handler));
        }
        return this;
    }

    /**
     * Launcher side: hands every recorded registration of the id a payload its codec decodes from an
     * empty buffer, as arriving the way the route receives (serverbound for "...ToServer") in its
     * phase, with the player in play. Returns one line per registration: id, route, version, thread.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<String> deliver(ResourceLocation id, @Nullable Player player) {
        List<String> delivered = new ArrayList<>();
        List<Registration> registrations;
        synchronized (REGISTRATIONS) {
            registrations = List.copyOf(REGISTRATIONS);
        }
        for (Registration registration : registrations) {
            if (!registration.id().equals(id)) continue;
            PacketFlow flow = registration.route().endsWith("ToServer") ? PacketFlow.SERVERBOUND : PacketFlow.CLIENTBOUND;
            ConnectionProtocol protocol = registration.route().startsWith("configuration") ? ConnectionProtocol.CONFIGURATION : ConnectionProtocol.PLAY;
            IPayloadContext context = new IPayloadContext() {
                @Override
                public PacketFlow flow() {
                    return flow;
                }

                @Override
                public ConnectionProtocol protocol() {
                    return protocol;
                }

                @Override
                public Player player() {
                    return protocol == ConnectionProtocol.PLAY ? player : null;
                }
            };
            delivered.add(id + " " + registration.route() + " version " + registration.version() + " on " + registration.thread());
            Object payload = ((StreamCodec) registration.codec()).decode(new RegistryFriendlyByteBuf());
            ((IPayloadHandler) registration.handler()).handle((CustomPacketPayload) payload, context);
        }
        return delivered;
    }
}
