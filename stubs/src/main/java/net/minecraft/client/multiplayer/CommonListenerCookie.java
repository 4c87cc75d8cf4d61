// Stand-in for Minecraft 1.21.1's CommonListenerCookie with NeoForge's connection type (not the game's code): only what Bookling Gear calls.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.util.Map;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.telemetry.WorldSessionTelemetryManager;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ServerLinks;
import net.minecraft.world.flag.FeatureFlagSet;
import net.neoforged.neoforge.network.connection.ConnectionType;

import org.jetbrains.annotations.Nullable;

/** What the login phase hands to the play connection. */
public record CommonListenerCookie(
        GameProfile localGameProfile,
        WorldSessionTelemetryManager telemetryManager,
        RegistryAccess.Frozen receivedRegistries,
        FeatureFlagSet enabledFeatures,
        @Nullable String serverBrand,
        @Nullable ServerData serverData,
        @Nullable Screen postDisconnectScreen,
        Map<ResourceLocation, byte[]> serverCookies,
        @Nullable ChatComponent.State chatState,
        boolean strictErrorHandling,
        Map<String, String> customReportDetails,
        ServerLinks serverLinks,
        ConnectionType connectionType) {
}
