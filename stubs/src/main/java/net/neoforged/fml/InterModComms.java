// Stand-in for NeoForge 21.1's InterModComms (not the loader's code): only what the mods call.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

/** Messages between mods, sent during InterModEnqueueEvent and read during InterModProcessEvent. */
public class InterModComms {
    private static final List<IMCMessage> MESSAGES = new ArrayList<>();

    /** One message. */
    public record IMCMessage(String senderModId, String modId, String method, Supplier<?> messageSupplier) {
    }

    /** Sends a message from the active mod; false when the target mod is not loaded. */
    public static boolean sendTo(String modId, String method, Supplier<?> thing) {
        if (!ModList.get().isLoaded(modId)) return false;
        synchronized (MESSAGES) {
            MESSAGES.add(new IMCMessage(ModLoadingContext.get().getActiveNamespace(), modId, method, thing));
        }
        return true;
    }

    /** Takes the messages sent to a mod. */
    public static Stream<IMCMessage> getMessages(String modId) {
        synchronized (MESSAGES) {
            List<IMCMessage> taken = MESSAGES.stream().filter(message -> message.modId().equals(modId)).toList();
            MESSAGES.removeAll(taken);
            return taken.stream();
        }
    }
}
