// Stand-in for Minecraft 1.21.1's FormattedText (not the game's code): only what Bookling Gear and the stand-in need.
package net.minecraft.network.chat;

import java.util.Optional;

/** Text made of styled pieces. */
public interface FormattedText {
    /** Feeds each styled piece to the consumer, stopping at the first non-empty result. */
    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    /** The plain text of all pieces. */
    default String getString() {
        StringBuilder text = new StringBuilder();
        visit((style, piece) -> {
            text.append(piece);
            return Optional.empty();
        }, Style.EMPTY);
        return text.toString();
    }

    /** Receives one styled piece of text. */
    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
