// Stand-in for Minecraft 1.21.1's WorldSessionTelemetryManager (not the game's code): only what Bookling Gear calls.
package net.minecraft.client.telemetry;

import java.time.Duration;

import org.jetbrains.annotations.Nullable;

/** Telemetry of one world session (type only beyond its constructor). */
public class WorldSessionTelemetryManager {
    public WorldSessionTelemetryManager(TelemetryEventSender eventSender, boolean newWorld, @Nullable Duration worldLoadDuration,
                                        @Nullable String minigameName) {
    }
}
