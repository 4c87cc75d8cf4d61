// Stand-in for NeoForge 21.1's LevelEvent (not the loader's code): only what Bookling Gear uses.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.neoforged.bus.api.Event;

/** Events about a level. */
public abstract class LevelEvent extends Event {
    protected LevelEvent(LevelAccessor level) {
    }

    /** Posted on the game bus when a level is created or loaded (a ClientLevel at its construction). */
    public static class Load extends LevelEvent {
        public Load(LevelAccessor level) {
            super(level);
        }
    }
}
