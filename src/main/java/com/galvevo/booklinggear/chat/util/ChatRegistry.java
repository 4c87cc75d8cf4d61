package com.galvevo.booklinggear.chat.util;

import com.galvevo.booklinggear.chat.command.GetTagsCommand;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Central registry for chat “hover overrides” and “client actions”.
 * <p>
 * This is a thin facade intended to live client-side ({@link #setHoveredStyle(Style)} tracks the
 * hovered style and {@link #handleRunCommand(LocalPlayer, String)} intercepts client action clicks).
 * It provides:
 * <ul>
 *   <li><b>Per-hover color overrides</b> decoded from the hovered {@link Style}'s insertion tag.</li>
 *   <li>A tiny <b>per-hover types layer</b> that tells renderers which hover type the style represents.</li>
 *   <li><b>Per-hover sounds</b> (optional sound key in the insertion tag).</li>
 *   <li><b>Client-only actions</b> dispatched via a {@code RUN_COMMAND} prefix and handled by
 *       the registered handler.</li>
 *   <li><b>Logo + helpers</b> for consistent chat messages.</li>
 * </ul>
 * <p>
 * The insertion tag encodes metadata like:
 * <br>{@code booklinggear:hover:<HEX>:<TYPE>[:<SOUND_ID>]}
 * <br>Example: {@code booklinggear:hover:55FF55:generic:minecraft:ui.button.click}
 */
public final class ChatRegistry {

    // ---------------------------------------------------------------------
    // Constants
    // ---------------------------------------------------------------------
    /** Prefix for encoding hover metadata into the style insertion string. */
    public static final String HOVER_META_PREFIX = "booklinggear:hover:";
    /** Prefix embedded in RUN_COMMAND values representing client-only actions. */
    public static final String CLIENT_ACTION_PREFIX = "bookling:client:";
    /** Built-in action id for showing tags. */
    public static final String ACTION_SHOW_TAGS = "bookling:tags"; // payload: "<kind>|<id>"
    // ---------------------------------------------------------------------
    // Per-hover overrides & metadata
    // ---------------------------------------------------------------------
    /** The currently hovered style (client-side). */
    @Nullable private static Style hoveredStyle;
    /** Set the currently hovered style. */
    public static void setHoveredStyle(@Nullable Style style) {
        // Stored by reference; getHoverOverrideColor matches only this exact instance.
        hoveredStyle = style;
    }
    /**
     * Parse the hover metadata from a style’s insertion string.
     *
     * @return tokens split by ':' from the tag AFTER the prefix, or {@code null} if not present
     */
    @Nullable
    private static String[] parseHoverMeta(Style style) {
        if (style == null) return null;
        String insertion = style.getInsertion();
        // Any other insertion, including ordinary shift-click insertion text, yields no metadata.
        if (insertion == null || !insertion.startsWith(HOVER_META_PREFIX)) return null;
        String rest = insertion.substring(HOVER_META_PREFIX.length());
        // The bare prefix yields null rather than an array holding one empty token.
        if (rest.isEmpty()) return null;
        // The limit of 3 keeps a namespaced sound id intact:
        // "55FF55:generic:minecraft:ui.button.click" gives ["55FF55", "generic",
        // "minecraft:ui.button.click"].
        return rest.split(":", 3);
    }
    /** Return a color override when the given style is the current hovered style. */
    @Nullable
    public static TextColor getHoverOverrideColor(Style style) {
        // Reference comparison, not equals: a structurally equal but different Style gets no
        // override.
        if (style == null || style != hoveredStyle) return null;
        String[] parts = parseHoverMeta(style);
        if (parts == null || parts.length < 1) return null;
        String hex = parts[0];
        try {
            // Non-hex text, or eight hex digits above 7FFFFFFF, throws and gives no override.
            int rgb = Integer.parseInt(hex, 16);
            return TextColor.fromRgb(rgb);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
    /**
     * Return the hover type id encoded in the style insertion.
     * Implementation detail: {@code booklinggear:hover:<HEX>:<TYPE>[:<SOUND>]}
     */
    @Nullable
    public static String getHoverType(Style style) {
        // Unlike the color lookup, this works for any style, hovered or not.
        String[] parts = parseHoverMeta(style);
        if (parts == null || parts.length < 2) return null;
        return parts[1];
    }
    /**
     * Return an optional per-hover sound key id encoded in the style insertion.
     * Implementation detail: {@code booklinggear:hover:<HEX>:<TYPE>:<SOUND_ID>}
     */
    @Nullable
    public static String getHoverSoundKey(Style style) {
        String[] parts = parseHoverMeta(style);
        if (parts == null || parts.length < 3) return null;
        return parts[2];
    }
    // ---------------------------------------------------------------------
    // Client-only actions (dispatched via ChatRegistry on RUN_COMMAND)
    // ---------------------------------------------------------------------
    /** Functional handler signature for a client-only action. */
    @FunctionalInterface
    public interface ClientActionHandler {
        void handle(LocalPlayer player, String payload);
    }
    /** id -> handler */
    private static final Map<String, ClientActionHandler> CLIENT_ACTIONS = new HashMap<>();
    static {
        // Built-in action: show tags (expects payload "<kind>|<id>").
        registerClientAction(ACTION_SHOW_TAGS, (player, payload) -> {
            // A limit of 2 means kind ends at the first '|' and the id part keeps any further '|'.
            String[] parts = payload.split("\\|", 2);
            if (parts.length != 2) return; // silently ignore malformed payloads
            String kind = parts[0];
            ResourceLocation id = ResourceLocation.tryParse(parts[1]);
            if (id == null) {
                // Player may be null here; the error line needs a player to display on.
                if (player != null) {
                    sendError(
                            player,
                            Component.translatableWithFallback("booklinggear.chat.error.invalid_id",
                                    "Invalid resource location: %s", parts[1])
                    );
                }
                return;
            }
            GetTagsCommand.showTagsFromClick(player, kind, id);
        });
    }
    /** Register a custom client-only action id → handler. */
    public static void registerClientAction(String actionId, ClientActionHandler handler) {
        // Registering an existing id replaces its handler, including the built-in show-tags
        // action.
        CLIENT_ACTIONS.put(actionId, handler);
    }
    /**
     * Intercept client-side RUN_COMMAND values. Returns {@code true} if handled.
     */
    public static boolean handleRunCommand(LocalPlayer player, @Nullable String value) {
        // Returning false leaves the value to the normal RUN_COMMAND handling.
        if (value == null || !value.startsWith(CLIENT_ACTION_PREFIX)) return false;
        String rest = value.substring(CLIENT_ACTION_PREFIX.length());
        // e.g. "bookling:client:bookling:tags|item|minecraft:stone" gives action "bookling:tags"
        // and payload "item|minecraft:stone".
        String[] parts = rest.split("\\|", 2);
        // Without a '|' the value is not handled, even if the text matches a registered id.
        if (parts.length != 2) return false;
        String actionId = parts[0];
        String payload = parts[1];
        ClientActionHandler handler = CLIENT_ACTIONS.get(actionId);
        // Unknown ids return false instead of being swallowed.
        if (handler == null) return false;
        handler.handle(player, payload);
        return true;
    }
    // ---------------------------------------------------------------------
    // Logo + standard line formatters (used across commands)
    // ---------------------------------------------------------------------
    /** Single shared logo instance; static to avoid rebuilding. */
    private static final Component LOGO_BASE =
            Component.literal("[").withStyle(ChatFormatting.WHITE)
                    .append(Component.literal("Bookling Gear").withStyle(ChatFormatting.GOLD))
                    .append(Component.literal("]").withStyle(ChatFormatting.WHITE));
    // shared logo prefix for all lines
    private static MutableComponent logo() {
        // Hand out a copy so that appending to the result never changes the shared LOGO_BASE.
        return LOGO_BASE.copy();
    }
    /* ========================= STANDARD LINE FORMATTERS ========================= */
    /**
     * Send a line with the mod logo prefix:
     * <pre>
     * [Bookling Gear] &lt;message&gt;
     * </pre>
     * Reuses the shared {@link #LOGO_BASE} so formatting stays consistent.
     */
    public static void sendLogoLine(LocalPlayer player, Component body) {
        // The body is appended as a sibling, so its styling cannot change the logo colors.
        MutableComponent line = logo()
                .append(Component.literal(" ").withStyle(ChatFormatting.GRAY))
                .append(body);
        // false sends the line to chat rather than the action bar.
        player.displayClientMessage(line, false);
    }
    /**
     * Send an error line with the mod logo:
     * <pre>
     * [Bookling Gear] &lt;error text in RED&gt;
     * </pre>
     */
    public static void sendError(LocalPlayer player, String message) {
        sendError(player, Component.literal(message));
    }
    /** Component overload of error coloring (applies RED at send-time). */
    public static void sendError(LocalPlayer player, Component message) {
        // Restyle a copy so the caller's component keeps its own style.
        sendLogoLine(player, message.copy().withStyle(ChatFormatting.RED));
    }
    /**
     * Send a standard header line with the mod logo:
     * <pre>
     * [Bookling Gear] &lt;Header&gt; (GOLD)
     * </pre>
     */
    public static void sendHeader(LocalPlayer player, String title) {
        sendHeader(player, Component.literal(title));
    }
    // ---------- Header ----------

    /** Component overload of header coloring (applies GOLD at send-time). */
    public static void sendHeader(LocalPlayer player, Component title) {
        sendLogoLine(player, title.copy().withStyle(ChatFormatting.GOLD));
    }
    /**
     * Standard info header:
     * <pre>
     * [Bookling Gear] &lt;Label&gt;: &lt;value (italic)&gt;
     * </pre>
     *
     * @param label Left part, shown in GOLD
     * @param value Value component shown in italics
     */
    public static void sendInfoHeader(LocalPlayer player, String label, Component value) {
        sendInfoHeader(player, Component.literal(label), value);
    }

    /** Component overload of the info header (GOLD label, italic name). */
    public static void sendInfoHeader(LocalPlayer player, Component label, Component name) {
                // GOLD is set on the label root, so the appended name inherits GOLD unless it has
                // its own color, and is italic in addition.
                MutableComponent body =
                label.copy().append(":").withStyle(ChatFormatting.GOLD)
                        .append(Component.literal(" ").withStyle(ChatFormatting.GRAY))
                        .append(name.copy().withStyle(style -> style.withItalic(true)));
        sendLogoLine(player, body);
    }
    // ---------- Command usage ----------
    /**
     * Standard command-usage line (copyable), without the logo:
     * <pre>
     *   &lt;syntax (click to copy)&gt; - &lt;desc (gray)&gt;
     * </pre>
     */
    public static void sendCommandUsage(LocalPlayer player, String syntaxNoPrefix, String desc) {
        sendCommandUsage(player, syntaxNoPrefix, Component.literal(desc));
    }

    /** Component overload of the command-usage line. */
    public static void sendCommandUsage(LocalPlayer player, String syntaxNoPrefix, Component desc) {
        MutableComponent commandComponent = copyCommand(syntaxNoPrefix);
        // Two-space indent and no logo, so usage lines sit under a logo header.
        MutableComponent line = Component.literal("  ").append(commandComponent)
                .append(Component.literal(" - ").withStyle(ChatFormatting.GRAY))
                .append(desc.copy().withStyle(ChatFormatting.GRAY));

        player.displayClientMessage(line, false);
    }
    // ---------- Building blocks ----------
    /** Compose a translatable {@code Id: <idComp>} line using a passed-in component (keeps its own style). */
    public static MutableComponent idLine(MutableComponent idValue) {
        // WHITE applies to the root; the argument keeps its own style and inherits white only
        // where it sets none.
        return Component.translatable("booklinggear.chat.id", idValue)
                .withStyle(ChatFormatting.WHITE);
    }
    /** Compose {@code Id: <idComp> Tag: <tag>}. */
    public static MutableComponent singleTagLine(MutableComponent idValue, MutableComponent tagValue) {
        return Component.translatable("booklinggear.chat.id_tag", idValue, tagValue)
                .withStyle(ChatFormatting.WHITE);
    }
    /** Compose {@code Tags: <count>}. */
    public static MutableComponent tagsSummaryLine(MutableComponent countComp) {
        return Component.translatable("booklinggear.chat.tags_summary", countComp)
                .withStyle(ChatFormatting.WHITE);
    }
    /** Generic click-to-copy tile (AQUA base, WHITE hover). */
    public static MutableComponent copy(String type, String value, String shown) {
        return copy(type, value, Component.literal(shown));
    }

    /** Generic click-to-copy tile (AQUA base, WHITE hover). */
    public static MutableComponent copy(String type, String value, Component shown) {
        // value is both the visible text and the copied text; shown is only the tooltip label.
        return ChatHoverTextBuilder.create(type, value)
                .underlined(false)
                .baseColor(ChatFormatting.AQUA)
                .hoverColor(ChatFormatting.WHITE)
                .copyToClipboard(shown)
                .build();
    }
    /** Pretty click-to-copy command string (AQUA base, WHITE hover). */
    public static MutableComponent copyCommand(String syntaxNoPrefix) {
        // The "command" hover type is what renderers receive through ChatRegistry.getHoverType.
        return copy("command", syntaxNoPrefix,
                Component.translatable("booklinggear.chat.copy.command"));
    }

    /** Tag count button listing the tags on hover and running the show-tags client action on click. */
    public static MutableComponent tagCountButton(String type, String kind, String idText, List<String> tags) {

        int count = tags.size();
        String text = Integer.toString(count);
        // kind must not contain '|'; idText may. E.g. "item" and "minecraft:stone" give
        // "item|minecraft:stone".
        String payload = kind + "|" + idText;

        // An empty list gives the button text "0" and a tooltip with only this header.
        MutableComponent hover =
                Component.translatable("booklinggear.chat.tags_hover", count)
                        .withStyle(ChatFormatting.WHITE);
        for (String t : tags) {
            // Each tag goes on its own line under the header.
            hover.append(Component.literal("\n- " + t).withStyle(ChatFormatting.AQUA));
        }

        return ChatHoverTextBuilder.create(type, text)
                .underlined(false)
                .baseColor(ChatFormatting.AQUA)
                .hoverColor(ChatFormatting.WHITE)
                .clientAction(ChatRegistry.ACTION_SHOW_TAGS, payload, hover)
                .build();
    }
}
