// Stand-in for Minecraft 1.21.1's ClickEvent (not the game's code): only what Bookling Gear calls.
package net.minecraft.network.chat;

/** What clicking a piece of chat text does. */
public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public Action getAction() {
        return action;
    }

    /** The url, command or text of the action. */
    public String getValue() {
        return value;
    }

    /** The click actions the mod uses. */
    public enum Action {
        OPEN_URL, RUN_COMMAND, COPY_TO_CLIPBOARD
    }
}
