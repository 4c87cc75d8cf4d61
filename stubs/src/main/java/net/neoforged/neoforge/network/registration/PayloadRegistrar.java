// Stand-in for NeoForge 21.1's PayloadRegistrar (not the loader's code): only what Bookling Gear calls.
package net.neoforged.neoforge.network.registration;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Records payload types with their codec, handler, thread and route (phase and direction). */
public class PayloadRegistrar {
    private final String version;
    private final HandlerThread thread;
    private final List<Registration> registrations;

    /** One recorded payload type; the route is the registering method's name, e.g. "playToServer". */
    public record Registration(ResourceLocation id, String version, HandlerThread thread, String route,
                               StreamCodec<?, ?> codec, IPayloadHandler<?> handler) {
    }

    public PayloadRegistrar(String version, List<Registration> registrations) {
        this(version, HandlerThread.MAIN, registrations);
    }

    private PayloadRegistrar(String version, HandlerThread thread, List<Registration> registrations) {
        this.version = version;
        this.thread = thread;
        this.registrations = registrations;
    }

    /** A registrar like this one whose handlers run on the given thread. */
    public PayloadRegistrar executesOn(HandlerThread thread) {
        return new PayloadRegistrar(version, thread, registrations);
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
        registrations.add(new Registration(type.id(), version, thread, route, codec, handler));
        return this;
    }
}
