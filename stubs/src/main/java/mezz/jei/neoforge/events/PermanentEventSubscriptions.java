// Stand-in for JEI's PermanentEventSubscriptions (not JEI's code): only what Bookling Gear's hook reaches.
package mezz.jei.neoforge.events;

import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

/** JEI's listeners that stay subscribed for the whole game. */
public class PermanentEventSubscriptions {
    private final IEventBus eventBus;

    public PermanentEventSubscriptions(IEventBus eventBus) {
        this.eventBus = eventBus;
    }

    public <E extends Event> void register(Class<E> eventType, Consumer<E> listener) {
        eventBus.addListener(eventType, listener);
    }
}
