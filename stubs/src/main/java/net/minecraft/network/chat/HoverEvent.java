// Stand-in for Minecraft 1.21.1's HoverEvent (not the game's code): only what Bookling Gear calls.
package net.minecraft.network.chat;

/** What hovering a piece of chat text shows. */
public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    /** The value when the action is the given one, else null. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> action) {
        return this.action == action ? (T) value : null;
    }

    /** The kinds of hover content; the value type is T. */
    public static final class Action<T> {
        public static final Action<Component> SHOW_TEXT = new Action<>();

        private Action() {
        }
    }
}
