/*
 * Collects update notices queued for individual mods and prints them to the local player's chat
 * when the client logs in to a world. queue stores one entry per mod id, and the login handler
 * calls announce, which reads the configured UpdateMode to decide whether to print anything. One
 * pending mod gets a single combined line. Several mods get a gold header, then one bullet line
 * each, all built from the same name, version-pair and download-button pieces. queue and announce
 * are both synchronized on the class, so a queue call cannot change the map while announce
 * iterates it.
 */
package com.galvevo.booklinggear.update;

import com.galvevo.booklinggear.ModConfiguration;
import com.galvevo.booklinggear.chat.util.ChatHoverTextBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

@EventBusSubscriber(modid = "booklinggear", value = Dist.CLIENT)
public final class UpdateAnnouncer {

    private record Entry(String name, String latest, String current, String url) {
    }

    /**
     * Keyed by mod id. Queuing the same id again replaces its entry but keeps its first position
     * in the announcement order. Nothing here removes entries once they have been shown.
     */
    private static final Map<String, Entry> PENDING = new LinkedHashMap<>();
    /**
     * Set only after a SESSION-mode announcement has printed something. Being static, it lasts as
     * long as the loaded class does, not for one world.
     */
    private static boolean announcedThisSession = false;

    public static synchronized void queue(String modid, String name, String latest, String current, String url) {
        PENDING.put(modid, new Entry(name, latest, current, url));
    }

    @SubscribeEvent
    public static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        announce();
    }

    private static synchronized void announce() {
        UpdateMode mode = ModConfiguration.MOD_UPDATES.get();
        if (mode == UpdateMode.NONE) return;
        // SESSION prints once. WORLD_JOIN falls through on every login and repeats whatever is
        // still queued.
        if (mode == UpdateMode.SESSION && announcedThisSession) return;

        // Checked after the mode, so an empty queue leaves announcedThisSession unset and a later
        // login can still announce in SESSION mode.
        if (PENDING.isEmpty()) return;

        LocalPlayer player = Minecraft.getInstance().player;

        int count = PENDING.size();
        // The header is sent only for two or more entries. The single-entry form carries its own
        // intro text instead.
        if (count > 1) {
            Objects.requireNonNull(player).sendSystemMessage(
                    Component.translatable("booklinggear.update.available_many")
                            .withStyle(ChatFormatting.GOLD)
            );
        }

        if (count == 1) {
            var entry = PENDING.values().iterator().next();
            Objects.requireNonNull(player).sendSystemMessage(singleLine(entry));
        } else {
            PENDING.values().forEach(e -> player.sendSystemMessage(bulletLine(e)));
        }

        // Only SESSION records that an announcement happened. WORLD_JOIN never sets the flag, so
        // switching to SESSION later still allows one announcement.
        if (mode == UpdateMode.SESSION) {
            announcedThisSession = true;
        }
    }

    /**
     * Produces gold intro, aqua name, a space, red current → green latest, then the download
     * button appended directly after the latest version.
     */
    private static MutableComponent singleLine(Entry e) {
        MutableComponent intro = Component.translatable("booklinggear.update.available")
                .withStyle(ChatFormatting.GOLD);

        return Component.empty()
                .append(intro)
                .append(nameStyled(e.name()))
                .append(" ")
                .append(versionPair(e))
                .append(downloadButton(e.url()));
    }

    /**
     * Uses the same pieces as singleLine but starts with a bullet instead of the translated intro,
     * for lines under the multi-entry header.
     */
    private static MutableComponent bulletLine(Entry e) {
        return Component.literal(" • ")
                .append(nameStyled(e.name()))
                .append(" ")
                .append(versionPair(e))
                .append(downloadButton(e.url()));
    }

    private static MutableComponent nameStyled(String name) {
        return Component.literal(name).withStyle(ChatFormatting.AQUA);
    }

    /**
     * Shows the old version in red and the new one in green, joined by a grey arrow with a space
     * on each side.
     */
    private static MutableComponent versionPair(Entry e) {
        MutableComponent current = Component.literal(e.current()).withStyle(ChatFormatting.RED);
        MutableComponent arrow = Component.literal(" → ").withStyle(ChatFormatting.GRAY);
        MutableComponent latest = Component.literal(e.latest()).withStyle(ChatFormatting.GREEN);

        return Component.empty().append(current).append(arrow).append(latest);
    }

    /**
     * Built through ChatHoverTextBuilder under the id update_download. The label is aqua turning
     * white on hover and not underlined, and the entry's url is passed to openUrl with a white
     * translated hover text.
     */
    private static MutableComponent downloadButton(String url) {
        return ChatHoverTextBuilder.create(
                        "update_download",
                        Component.translatable("booklinggear.update.download")
                )
                .underlined(false)
                .baseColor(ChatFormatting.AQUA)
                .hoverColor(ChatFormatting.WHITE)
                .openUrl(
                        url,
                        Component.translatable("booklinggear.update.open_page")
                                .withStyle(ChatFormatting.WHITE)
                )
                .build();
    }
}
