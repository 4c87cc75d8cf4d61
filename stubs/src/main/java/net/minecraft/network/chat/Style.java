// Stand-in for Minecraft 1.21.1's Style (not the game's code): only what Bookling Gear calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import org.jetbrains.annotations.Nullable;

/**
 * The look and actions of a piece of chat text; unset values (null) are inherited from the parent.
 * Only the colour, italic and underline formats are kept (the mod uses no others).
 */
public class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null);

    @Nullable
    private final TextColor color;
    @Nullable
    private final Boolean italic;
    @Nullable
    private final Boolean underlined;
    @Nullable
    private final ClickEvent clickEvent;
    @Nullable
    private final HoverEvent hoverEvent;
    @Nullable
    private final String insertion;

    private Style(@Nullable TextColor color, @Nullable Boolean italic, @Nullable Boolean underlined,
                  @Nullable ClickEvent clickEvent, @Nullable HoverEvent hoverEvent, @Nullable String insertion) {
        this.color = color;
        this.italic = italic;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.insertion = insertion;
    }

    /** The text colour, or null to inherit. */
    @Nullable
    public TextColor getColor() {
        return this.color;
    }

    @Nullable
    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    /** The text shift-click inserts into the chat box. */
    @Nullable
    public String getInsertion() {
        return insertion;
    }

    public Style withColor(@Nullable TextColor color) {
        return new Style(color, italic, underlined, clickEvent, hoverEvent, insertion);
    }

    public Style withColor(@Nullable ChatFormatting format) {
        return withColor(format == null ? null : TextColor.fromLegacyFormat(format));
    }

    public Style withColor(int rgb) {
        return withColor(TextColor.fromRgb(rgb));
    }

    public Style withItalic(@Nullable Boolean italic) {
        return new Style(color, italic, underlined, clickEvent, hoverEvent, insertion);
    }

    public Style withUnderlined(@Nullable Boolean underlined) {
        return new Style(color, italic, underlined, clickEvent, hoverEvent, insertion);
    }

    public Style withClickEvent(@Nullable ClickEvent clickEvent) {
        return new Style(color, italic, underlined, clickEvent, hoverEvent, insertion);
    }

    public Style withHoverEvent(@Nullable HoverEvent hoverEvent) {
        return new Style(color, italic, underlined, clickEvent, hoverEvent, insertion);
    }

    public Style withInsertion(@Nullable String insertion) {
        return new Style(color, italic, underlined, clickEvent, hoverEvent, insertion);
    }

    /** Adds a colour or format; RESET gives {@link #EMPTY}. */
    public Style applyFormat(ChatFormatting format) {
        return switch (format) {
            case RESET -> EMPTY;
            case ITALIC -> withItalic(true);
            case UNDERLINE -> withUnderlined(true);
            default -> format.isColor() ? withColor(format) : this;
        };
    }

    /** This style over a parent: values this one leaves unset come from the parent. */
    public Style applyTo(Style parent) {
        if (this == EMPTY) return parent;
        if (parent == EMPTY) return this;
        return new Style(color != null ? color : parent.color,
                italic != null ? italic : parent.italic,
                underlined != null ? underlined : parent.underlined,
                clickEvent != null ? clickEvent : parent.clickEvent,
                hoverEvent != null ? hoverEvent : parent.hoverEvent,
                insertion != null ? insertion : parent.insertion);
    }
}
