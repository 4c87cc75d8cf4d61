/*
 * Main mod entry point. The constructor attaches the client config and subscribes to the inter-mod
 * message processing phase. In that phase, messages sent under the register method name become
 * ModInfo entries. A payload may be a JSON string, parsed by parseJson, or a typed ModInfoMessage
 * copied field by field. Any other payload is logged and skipped. The handling of each payload
 * runs in its own try block, so a failing one is logged and the stream moves on to the next
 * message.
 */
package com.galvevo.booklinggear;

import com.galvevo.booklinggear.api.ModInfo;
import com.galvevo.booklinggear.api.ModInfoMessage;
import com.galvevo.booklinggear.api.ModInfoRegistry;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.InterModProcessEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(BooklingGear.MOD_ID)
public class BooklingGear {
    public static final String MOD_ID = "booklinggear";
    public static final Logger LOGGER = LogManager.getLogger(BooklingGear.MOD_ID);

    /**
     * Method name other mods must send with; onProcessIMC filters out messages carrying any other
     * method.
     */
    public static final String IMC_REGISTER_METHOD = "booklinggear:register_mod_info";
    private static final Gson GSON = new Gson();

    public BooklingGear(IEventBus modEventBus, ModContainer modContainer) {
        // The config spec is registered, and its file is moved to the new location if needed,
        // before the IMC listener is added.
        ModConfiguration.registerConfig(modContainer);
        modEventBus.addListener(this::onProcessIMC);
    }

    public void onProcessIMC(InterModProcessEvent event) {
        event.getIMCStream()
                .filter(msg -> IMC_REGISTER_METHOD.equals(msg.method()))
                .forEach(msg -> {
                    // The payload is produced lazily by the sender's supplier when this line runs.
                    Object payload = msg.messageSupplier().get();
                    try {
                        if (payload instanceof String json) {
                            ModInfo info = parseJson(json);
                            ModInfoRegistry.register(info);
                            LOGGER.debug("Registered ModInfo via JSON IMC from {}: {}", msg.senderModId(), info);
                        } else if (payload instanceof ModInfoMessage m) {
                            // Typed messages skip the JSON defaults, so a null displayName stays
                            // null here, unlike the JSON path.
                            ModInfo info = new ModInfo(m.modid(), m.displayName(), m.link(), m.noLinkMessage());
                            ModInfoRegistry.register(info);
                            LOGGER.debug("Registered ModInfo via typed IMC from {}: {}", msg.senderModId(), info);
                        } else {
                            LOGGER.warn("Unknown IMC payload from {}: {} (expected String JSON or ModInfoMessage)",
                                    msg.senderModId(), payload == null ? "null" : payload.getClass().getName());
                        }
                    } catch (Exception ex) {
                        // Passing ex as the extra last argument makes Log4j print the stack trace
                        // as well as the message.
                        LOGGER.error("Failed to handle IMC from {}: {}", msg.senderModId(), ex.getMessage(), ex);
                    }
                });
    }

    /**
     * Only modid is required. displayName falls back to modid, and link and noLinkMessage fall
     * back to null. For example, {"modid":"x"} gives ModInfo("x","x",null,null).
     */
    private static ModInfo parseJson(String json) {
        try {
            JsonObject obj = GSON.fromJson(json, JsonObject.class);
            String modid        = obj.get("modid").getAsString();
            String displayName  = obj.has("displayName")  ? obj.get("displayName").getAsString()  : modid;
            String link         = obj.has("link")         ? obj.get("link").getAsString()         : null;
            String noLinkMessage= obj.has("noLinkMessage")? obj.get("noLinkMessage").getAsString(): null;
            return new ModInfo(modid, displayName, link, noLinkMessage);
        } catch (Exception e) {
            // Any failure is rewrapped with the raw input in its message: malformed JSON, an empty
            // string that yields a null object, or a missing modid. The caller's catch then logs
            // it.
            throw new JsonParseException("Invalid ModInfo JSON: " + json, e);
        }
    }
}
