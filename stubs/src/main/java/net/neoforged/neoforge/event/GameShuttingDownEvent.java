// Stand-in for NeoForge 21.1's GameShuttingDownEvent (not the loader's code).
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

/** Posted on the game bus when the game is about to stop. */
public class GameShuttingDownEvent extends Event {
}
