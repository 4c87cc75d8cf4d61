package com.galvevo.imcsender;

import com.galvevo.booklinggear.BooklingGear;
import com.galvevo.booklinggear.api.ModInfoMessage;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.InterModComms;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.InterModEnqueueEvent;

/**
 * Test-only mod: another mod that registers mod infos with Bookling Gear over IMC. It sends only
 * when the system property {@code imcsender.send} is true, so other test classes' games are left as they are.
 */
@Mod("imcsender")
public class ImcSenderMod {
    public ImcSenderMod(IEventBus modBus) {
        if (Boolean.getBoolean("imcsender.send")) modBus.addListener(ImcSenderMod::enqueue);
    }

    /** Bad payloads first, so the good ones show that the rest of the stream is still handled. */
    private static void enqueue(InterModEnqueueEvent event) {
        String method = BooklingGear.IMC_REGISTER_METHOD;
        InterModComms.sendTo(BooklingGear.MOD_ID, method, () -> "{\"displayName\":\"No Id\"}");
        InterModComms.sendTo(BooklingGear.MOD_ID, method, () -> 42);
        InterModComms.sendTo(BooklingGear.MOD_ID, "imcsender:other", () -> "{\"modid\":\"othermethod\"}");
        InterModComms.sendTo(BooklingGear.MOD_ID, method, () -> "{\"modid\":\"jsonmod\",\"displayName\":\"Json Mod\"}");
        InterModComms.sendTo(BooklingGear.MOD_ID, method, () -> "{\"modid\":\"bareid\"}");
        InterModComms.sendTo(BooklingGear.MOD_ID, method, () -> "{\"modid\":\"parrotcage\",\"displayName\":\"Renamed Cage\"}");
        InterModComms.sendTo(BooklingGear.MOD_ID, method, () -> new ModInfoMessage.Builder("typedmod", "Typed Mod").build());
    }
}
