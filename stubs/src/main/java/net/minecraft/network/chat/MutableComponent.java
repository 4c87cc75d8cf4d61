// Stand-in for Minecraft 1.21.1's MutableComponent (not the game's code): only what Bookling Gear calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import org.jetbrains.annotations.Nullable;

/** A component whose style and siblings can be changed. */
public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    /**
     * This stub can only hold a literal text or a translation key, unlike Minecraft, whose
     * components can also hold other contents such as keybinds, scores or selectors.
     */
    @Nullable
    private final String text;
    @Nullable
    private final String key;
    @Nullable
    private final String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    /** A literal ({@code text}) or a translatable ({@code key}, {@code fallback}, {@code args}). */
    MutableComponent(@Nullable String text, @Nullable String key, @Nullable String fallback, @Nullable Object[] args) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.args = args == null ? new Object[0] : args;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key, fallback, args);
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    /** Replaces the style. */
    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    /** Appends a sibling. */
    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** Appends literal text. */
    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    /** Changes the style through a function. */
    public MutableComponent withStyle(UnaryOperator<Style> change) {
        return setStyle(change.apply(style));
    }

    /** Sets what the given style sets, keeping the rest. */
    public MutableComponent withStyle(Style overrides) {
        return setStyle(overrides.applyTo(style));
    }

    /** Adds a colour or format. */
    public MutableComponent withStyle(ChatFormatting format) {
        return setStyle(style.applyFormat(format));
    }

    @Override
    public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style own = style.applyTo(parent);
        Optional<T> result = text != null ? consumer.accept(own, text) : visitTranslation(consumer, own);
        for (int i = 0; result.isEmpty() && i < siblings.size(); i++) {
            result = siblings.get(i).visit(consumer, own);
        }
        return result;
    }

    /** Visits the translated template with its arguments in place; a broken template is shown as it is. */
    private <T> Optional<T> visitTranslation(StyledContentConsumer<T> consumer, Style own) {
        // The template is looked up and split again on every visit here, while Minecraft's
        // translatable contents keep the split parts until the language changes; the resulting
        // text is the same.
        Language language = Language.getInstance();
        String template = fallback != null ? language.getOrDefault(key, fallback) : language.getOrDefault(key);
        List<Object> parts = new ArrayList<>();
        try {
            Matcher matcher = FORMAT.matcher(template);
            int position = 0;
            int next = 0;
            while (matcher.find()) {
                parts.add(plain(template.substring(position, matcher.start())));
                String type = matcher.group(2);
                if (type.equals("%") && matcher.end() - matcher.start() == 2) {
                    parts.add("%");
                } else if (type.equals("s")) {
                    int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                    if (index < 0 || index >= args.length) throw new IllegalArgumentException("No argument " + index);
                    parts.add(args[index] instanceof Component ? args[index] : String.valueOf(args[index]));
                } else {
                    throw new IllegalArgumentException("Unsupported format " + matcher.group());
                }
                position = matcher.end();
            }
            parts.add(plain(template.substring(position)));
        } catch (IllegalArgumentException brokenTemplate) {
            parts = List.of(template);
        }
        for (Object part : parts) {
            Optional<T> result = part instanceof Component component
                    ? component.visit(consumer, own)
                    : ((String) part).isEmpty() ? Optional.empty() : consumer.accept(own, (String) part);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    private static String plain(String piece) {
        if (piece.indexOf('%') >= 0) throw new IllegalArgumentException("Stray % in " + piece);
        return piece;
    }
}
