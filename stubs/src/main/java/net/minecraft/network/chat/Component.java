// Stand-in for Minecraft 1.21.1's Component (not the game's code): only what Bookling Gear calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.util.FormattedCharSequence;

/** Chat text: a literal or a translated key, with a style and appended siblings. */
public interface Component extends FormattedText {
    /** Plain text. */
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, null, null);
    }

    /** Empty text, to append to. */
    static MutableComponent empty() {
        return literal("");
    }

    /** The text of a translation key (the key itself when no language has it); %s and %1$s take args. */
    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, null, args);
    }

    /** Like {@link #translatable(String, Object...)}, with the fallback in place of a missing key. */
    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(null, key, fallback, args);
    }

    /** The style of this component; siblings inherit what they do not set. */
    Style getStyle();

    /** The appended components. */
    List<Component> getSiblings();

    /** A mutable copy with the same text, style and siblings. */
    MutableComponent copy();

    /** The styled characters, each style computed once (as drawn and hit-tested). */
    default FormattedCharSequence getVisualOrderText() {
        List<FormattedCharSequence> parts = new ArrayList<>();
        visit((style, text) -> {
            parts.add(FormattedCharSequence.forward(text, style));
            return Optional.empty();
        }, Style.EMPTY);
        return FormattedCharSequence.composite(parts);
    }
}
