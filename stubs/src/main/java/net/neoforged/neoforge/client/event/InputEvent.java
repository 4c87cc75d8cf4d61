// Stand-in for NeoForge 21.1's InputEvent (not the loader's code): only the events Bookling Gear uses.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Raw input events, posted on the game bus before screens see the input. */
public abstract class InputEvent extends Event {
    /** A mouse button press (action 1) or release (action 0). */
    public static abstract class MouseButton extends InputEvent {
        private final int button;
        private final int action;

        protected MouseButton(int button, int action) {
            this.button = button;
            this.action = action;
        }

        /** The GLFW button number. */
        public int getButton() {
            return button;
        }

        /** The GLFW action: 1 press, 0 release. */
        public int getAction() {
            return action;
        }

        /** Before anything handles the button; cancelling drops it. */
        public static class Pre extends MouseButton implements ICancellableEvent {
            public Pre(int button, int action, int modifiers) {
                super(button, action);
            }
        }
    }
}
