// Stand-in for the JEI mod (not JEI's code): only what Bookling Gear's hook reaches.
package mezz.jei.neoforge;

import mezz.jei.neoforge.events.PermanentEventSubscriptions;
import mezz.jei.neoforge.startup.StartEventObserver;

import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

/** The mod's entry: subscribes JEI's start observer to the game bus. */
@Mod("jei")
public final class JustEnoughItems {
    public JustEnoughItems() {
        new StartEventObserver().register(new PermanentEventSubscriptions(NeoForge.EVENT_BUS));
    }
}
