package com.galvevo.booklinggear.api;

import java.util.Objects;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Display metadata for a mod, with an optional link and a message shown when there is no link.
 */
public record ModInfo(String modid, String displayName, @Nullable String link, String noLinkMessage) {

    public ModInfo {
        Objects.requireNonNull(modid, "modid");
        Objects.requireNonNull(displayName, "displayName");
        // A blank link becomes null, so callers of link() only need one absence check.
        link = link == null || link.isBlank() ? null : link;
        // A null or blank message becomes "", which noLinkComponent() takes as the signal to use
        // the translated default.
        noLinkMessage = noLinkMessage == null || noLinkMessage.isBlank() ? "" : noLinkMessage;
    }

    public ModInfo(String modid, String displayName) {
        this(modid, displayName, null, "");
    }

    public ModInfo(String modid, String displayName, String link) {
        this(modid, displayName, link, "");
    }

    /** Literal no-link text, or the translated default when no message was supplied. */
    public String noLinkMessage() {
        return noLinkComponent().getString();
    }

    /** Translated default when no message was supplied, otherwise the literal message. */
    public Component noLinkComponent() {
        // The translated default gets the display name as its argument.
        return noLinkMessage.isBlank()
                ? Component.translatable("booklinggear.chat.no_mod_link", displayName)
                : Component.literal(noLinkMessage);
    }

    @Override
    public @Nullable String link() {
        return link;
    }
}
