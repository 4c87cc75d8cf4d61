// Stand-in for JEI's StartEventObserver (not JEI's code): the method shape Bookling Gear's hook wraps.
package mezz.jei.neoforge.startup;

import mezz.jei.gui.overlay.IngredientListOverlay;
import mezz.jei.neoforge.events.PermanentEventSubscriptions;

import net.neoforged.neoforge.client.event.ScreenEvent;

/** Subscribes JEI to the screens: each screen that is built gets JEI's overlay. */
public class StartEventObserver {
    public void register(PermanentEventSubscriptions subscriptions) {
        subscriptions.register(ScreenEvent.Init.Pre.class, this::onScreenInit);
    }

    private void onScreenInit(ScreenEvent.Init.Pre event) {
        event.addListener(new IngredientListOverlay(event.getScreen()));
    }
}
