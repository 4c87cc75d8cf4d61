// Stand-in for Minecraft 1.21.1's TelemetryEventSender (not the game's code): only what Bookling Gear calls.
package net.minecraft.client.telemetry;

/** Where telemetry events go (type only). */
public interface TelemetryEventSender {
    /** Sends nothing. */
    TelemetryEventSender DISABLED = new TelemetryEventSender() {
    };
}
