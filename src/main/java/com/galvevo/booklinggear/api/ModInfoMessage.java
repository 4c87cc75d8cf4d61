/*
 * Holds one mod's id, display name, optional link and no-link message as an immutable value. The
 * nested Builder checks the two required strings when it is created, takes the optional ones
 * through chained setters, and build copies all four into a new instance.
 */
package com.galvevo.booklinggear.api;

/**
 * Immutable mod metadata assembled through {@link Builder}.
 */
public final class ModInfoMessage {

    public static final String REGISTER = "booklinggear:register_mod_info";

    private final String modid;
    private final String displayName;
    private final String link;
    private final String noLinkMessage;

    /**
     * Copies the builder's fields, so later setter calls on the same builder do not change a
     * message that was already built.
     */
    private ModInfoMessage(Builder builder) {
        modid = builder.modid;
        displayName = builder.displayName;
        link = builder.link;
        noLinkMessage = builder.noLinkMessage;
    }

    public String modid() { return modid; }
    public String displayName() { return displayName; }
    /**
     * Null when the builder's link setter was never called, because the optional fields have no
     * default.
     */
    public String link() { return link; }
    public String noLinkMessage() { return noLinkMessage; }

    public static final class Builder {
        private final String modid;
        private final String displayName;
        private String link;
        private String noLinkMessage;

        public Builder(String modid, String displayName) {
            // Blank strings are rejected here as well as null.
            if (modid == null || modid.isBlank()) throw new IllegalArgumentException("modid");
            if (displayName == null || displayName.isBlank()) throw new IllegalArgumentException("displayName");
            this.modid = modid;
            this.displayName = displayName;
        }

        public Builder link(String url) {
            this.link = url;
            return this;
        }

        public Builder noLinkMessage(String msg) {
            this.noLinkMessage = msg;
            return this;
        }

        public ModInfoMessage build() {
            return new ModInfoMessage(this);
        }
    }
}
