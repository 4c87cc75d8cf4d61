package com.galvevo.booklinggear.chat.util;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Builder for hoverable, clickable (or copy-able) chat text components.
 *
 * <p>Encodes hover color + metadata into the style insertion field as:
 * {@code booklinggear:hover:<HOVER_HEX>:<TYPE>[:<SOUND_ID>]} .
 *
 * <p>The insertion string is read back by {@link ChatRegistry} to obtain the hover color,
 * the hover type and the optional per-hover sound key of a style.
 *
 * <p><b>Color rules:</b> The base color is applied to the style; the hover color is only
 * stored in the insertion tag and returned by {@link ChatRegistry#getHoverOverrideColor(Style)}
 * while the style is the currently hovered one.
 *
 * <p><b>Click actions:</b> Each of the following sets the click and hover events; the last
 * one called wins:
 * <ul>
 *   <li>{@link #copyToClipboard(String)} / {@link #copyToClipboard(Component)}</li>
 *   <li>{@link #clientAction(String, String, Component)} (dispatched via {@link ChatRegistry})</li>
 *   <li>{@link #runCommandRaw(String, Component)}</li>
 *   <li>{@link #openUrl(String, Component)}</li>
 * </ul>
 *
 * <p><b>Builder style:</b> Fluent, returns {@code this}. Call {@link #build()} at the end to get
 * the {@link MutableComponent}.
 */
public final class ChatHoverTextBuilder {

    /** The visible text to render. */
    private final Component value;

    /** Logical hover type (e.g., {@code command}). */
    private final String type;

    /** Base (non-hover) text color; defaults to AQUA. */
    private @Nullable TextColor baseColor;

    /** Hover text color override; defaults to WHITE. */
    private @Nullable TextColor hoverColor;

    /** Underline flag; default true. */
    private boolean underlined = true;

    /** Click action (copy/run/open). */
    private @Nullable ClickEvent clickEvent;

    /** Hover tooltip; usually mirrors the click action. */
    private @Nullable HoverEvent hoverEvent;

    /** Optional per-hover sound key ID, e.g., {@code minecraft:ui.button.click}. */
    private @Nullable String soundKey;

    /**
     * Create a builder with the given type and text.
     *
     * @param type  hover type
     * @param value visible chat text
     */
    private ChatHoverTextBuilder(String type, Component value) {
        this.type = type;
        this.value = value;
        // Defaults are an AQUA base and a pure white hover; build() only falls back to its own
        // defaults if these fields are null.
        this.baseColor = TextColor.fromLegacyFormat(ChatFormatting.AQUA);
        this.hoverColor = TextColor.fromRgb(0xFFFFFF);
    }

    /** String-value convenience. */
    public static ChatHoverTextBuilder create(String type, String value) {
        return create(type, Component.literal(value));
    }

    /** Component-value convenience. */
    public static ChatHoverTextBuilder create(String type, Component value) {
        return new ChatHoverTextBuilder(type, value);
    }

    /** Set the base color by {@link ChatFormatting}. */
    public ChatHoverTextBuilder baseColor(ChatFormatting fmt) {
        // fromLegacyFormat returns null for non-color formats such as BOLD, so those are ignored
        // and the previous color is kept.
        TextColor c = TextColor.fromLegacyFormat(fmt);
        if (c != null) this.baseColor = c;
        return this;
    }

    /** Set the base color by RGB int. */
    public ChatHoverTextBuilder baseColor(int rgb) {
        this.baseColor = TextColor.fromRgb(rgb);
        return this;
    }

    /** Set the hover color by {@link ChatFormatting}. */
    public ChatHoverTextBuilder hoverColor(ChatFormatting fmt) {
        TextColor c = TextColor.fromLegacyFormat(fmt);
        if (c != null) this.hoverColor = c;
        return this;
    }

    /** Set the hover color by RGB int. */
    public ChatHoverTextBuilder hoverColor(int rgb) {
        // Keep rgb within 0..0xFFFFFF; larger or negative values format to more than six hex
        // digits, and ChatRegistry then fails to parse them and applies no hover override.
        this.hoverColor = TextColor.fromRgb(rgb);
        return this;
    }

    /** Toggle underline. */
    public ChatHoverTextBuilder underlined(boolean underlined) {
        this.underlined = underlined;
        return this;
    }

    /** Attach a per-hover sound (string ID, e.g., {@code "minecraft:ui.button.click"}). */
    public ChatHoverTextBuilder sound(String soundId) {
        this.soundKey = soundId;
        return this;
    }

    /** Attach a per-hover sound (resource location). */
    public ChatHoverTextBuilder sound(ResourceLocation soundId) {
        // A resource location stringifies as "namespace:path", so the tag gains a colon;
        // ChatRegistry splits with a limit of 3 to keep it whole.
        this.soundKey = soundId.toString();
        return this;
    }

    // ---------------------------------------------------------------------
    // Click actions
    // ---------------------------------------------------------------------

    /**
     * Click-to-copy with a simple label.
     *
     * @param label human label shown in the copy tooltip
     */
    public ChatHoverTextBuilder copyToClipboard(String label) {
        return copyToClipboard(Component.literal(label));
    }

    /**
     * Click-to-copy with a translatable/pretty label.
     *
     * @param label label component shown in the copy tooltip
     */
    public ChatHoverTextBuilder copyToClipboard(Component label) {
        // Copy exactly the visible text
        this.clickEvent = new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, value.getString());
        // The label is only shown in the tooltip; the clipboard always receives the builder's
        // visible text, never the label.
        this.hoverEvent = new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                Component.translatable("booklinggear.chat.copy", label).withStyle(ChatFormatting.WHITE));
        return this;
    }

    /**
     * Dispatch a client-only action through {@link ChatRegistry}.
     *
     * <p>Encodes payload into {@code RUN_COMMAND} as {@code bookling:client:id|payload}, which
     * {@link ChatRegistry#handleRunCommand} resolves to the registered
     * {@link ChatRegistry.ClientActionHandler}.
     *
     * @param actionId     registered action id (e.g., {@link ChatRegistry#ACTION_SHOW_TAGS})
     * @param payload      handler-defined string payload (validate in the handler)
     * @param hoverTooltip tooltip shown on hover
     */
    public ChatHoverTextBuilder clientAction(String actionId, String payload, Component hoverTooltip) {
        // The handler splits at the first '|', so actionId must not contain '|', while payload
        // may; e.g. "bookling:client:bookling:tags|item|minecraft:stone".
        String full = ChatRegistry.CLIENT_ACTION_PREFIX + actionId + "|" + payload;
        this.clickEvent = new ClickEvent(ClickEvent.Action.RUN_COMMAND, full);
        this.hoverEvent = new HoverEvent(HoverEvent.Action.SHOW_TEXT, hoverTooltip);
        return this;
    }

    /**
     * Execute a raw command on click.
     *
     * @param runValue value passed to {@code RUN_COMMAND}
     * @param hoverTooltip tooltip to explain what clicking does
     */
    public ChatHoverTextBuilder runCommandRaw(String runValue, Component hoverTooltip) {
        // A runValue that starts with CLIENT_ACTION_PREFIX is still intercepted by
        // ChatRegistry.handleRunCommand like a clientAction.
        this.clickEvent = new ClickEvent(ClickEvent.Action.RUN_COMMAND, runValue);
        this.hoverEvent = new HoverEvent(HoverEvent.Action.SHOW_TEXT, hoverTooltip);
        return this;
    }

    /** Open URL on click. */
    public ChatHoverTextBuilder openUrl(String url, Component hoverTooltip) {
        this.clickEvent = new ClickEvent(ClickEvent.Action.OPEN_URL, url);
        this.hoverEvent = new HoverEvent(HoverEvent.Action.SHOW_TEXT, hoverTooltip);
        return this;
    }

    /** Build the final {@link MutableComponent} with styles and metadata applied. */
    public MutableComponent build() {
        // Work on a copy so the caller's component is not restyled; setStyle below replaces the
        // copy's root style, so any style the value already had is dropped.
        MutableComponent valueComponent = value.copy();

        TextColor base = baseColor != null ? baseColor : TextColor.fromLegacyFormat(ChatFormatting.WHITE);
        TextColor hover = hoverColor != null ? hoverColor : TextColor.fromRgb(0xFFFFFF);

        // Encode hover color + type (+ optional sound key) into insertion tag.
        String hex = String.format("%06X", hover.getValue());
        StringBuilder insertionMeta = new StringBuilder();
        // type must not contain ':'; otherwise the parser reads its tail as the sound key.
        insertionMeta.append(ChatRegistry.HOVER_META_PREFIX).append(hex).append(":").append(type);
        // Null and empty sound keys are both omitted, so the tag then ends right after the type.
        if (soundKey != null && !soundKey.isEmpty()) {
            insertionMeta.append(":").append(soundKey);
        }

        // The insertion tag is always attached, even without click or hover events, so type and
        // color lookups still work.
        Style style = Style.EMPTY
                .withColor(base)
                .withUnderlined(underlined ? Boolean.TRUE : null)
                .withInsertion(insertionMeta.toString());

        if (clickEvent != null) style = style.withClickEvent(clickEvent);
        if (hoverEvent != null) style = style.withHoverEvent(hoverEvent);

        valueComponent.setStyle(style);
        return valueComponent;
    }
}
