/*
 * Immutable description of where a widget attaches to a reference widget: two attachment points, a
 * pixel offset between them, a finite normalized pair the constructor calls a fallback, and saved
 * offsets. The constructor rejects null fields, a blank reference id and non-finite normalized
 * values. fromTag relies on this by turning the resulting IllegalArgumentException into null.
 * toTag and fromTag round-trip every field under schema version 1.
 */
package com.galvevo.booklinggear.compatibility.fancymenu;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

public record Placement(
        String referenceWidgetId,
        AttachmentPoint referenceAttachment,
        AttachmentPoint targetAttachment,
        int attachmentOffsetX,
        int attachmentOffsetY,
        double normalizedX,
        double normalizedY,
        int savedOffsetX,
        int savedOffsetY
) {
    private static final int SCHEMA_VERSION = 1;

    /**
     * Nine anchors on a 3x3 grid, where steps 0, 1 and 2 map to the start, middle and end of an
     * extent.
     */
    public enum AttachmentPoint {
        TOP_LEFT(0, 0), TOP_CENTER(1, 0), TOP_RIGHT(2, 0),
        CENTER_LEFT(0, 1), CENTER(1, 1), CENTER_RIGHT(2, 1),
        BOTTOM_LEFT(0, 2), BOTTOM_CENTER(1, 2), BOTTOM_RIGHT(2, 2);

        private final int horizontal;
        private final int vertical;

        AttachmentPoint(int horizontal, int vertical) {
            this.horizontal = horizontal;
            this.vertical = vertical;
        }

        /**
         * Integer division rounds the middle down: CENTER on width 101 gives 50, while TOP_RIGHT
         * gives 101.
         */
        public int offsetX(int width) {
            return switch (horizontal) {
                case 0 -> 0;
                case 1 -> width / 2;
                default -> width;
            };
        }

        public int offsetY(int height) {
            return switch (vertical) {
                case 0 -> 0;
                case 1 -> height / 2;
                default -> height;
            };
        }
    }

    public Placement {
        Objects.requireNonNull(referenceWidgetId, "referenceWidgetId");
        Objects.requireNonNull(referenceAttachment, "referenceAttachment");
        Objects.requireNonNull(targetAttachment, "targetAttachment");
        if (referenceWidgetId.isBlank()) throw new IllegalArgumentException("referenceWidgetId cannot be blank");
        if (!Double.isFinite(normalizedX) || !Double.isFinite(normalizedY)) {
            throw new IllegalArgumentException("normalized fallback must be finite");
        }
    }

    /**
     * Every other field is copied unchanged, so only the saved pair differs.
     */
    public Placement withSavedOffsets(int offsetX, int offsetY) {
        return new Placement(referenceWidgetId, referenceAttachment, targetAttachment,
                attachmentOffsetX, attachmentOffsetY, normalizedX, normalizedY, offsetX, offsetY);
    }

    public boolean matchesOffsets(int offsetX, int offsetY) {
        return savedOffsetX == offsetX && savedOffsetY == offsetY;
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        // Written so that fromTag refuses data from any other schema.
        tag.putInt("version", SCHEMA_VERSION);
        tag.putString("referenceWidgetId", referenceWidgetId);
        tag.putString("referenceAttachment", referenceAttachment.name());
        tag.putString("targetAttachment", targetAttachment.name());
        tag.putInt("attachmentOffsetX", attachmentOffsetX);
        tag.putInt("attachmentOffsetY", attachmentOffsetY);
        tag.putDouble("normalizedX", normalizedX);
        tag.putDouble("normalizedY", normalizedY);
        tag.putInt("savedOffsetX", savedOffsetX);
        tag.putInt("savedOffsetY", savedOffsetY);
        return tag;
    }

    @Nullable
    public static Placement fromTag(CompoundTag tag) {
        // A missing version reads as 0 and is rejected; the integer offsets are not checked and
        // read as 0 when absent.
        if (tag == null || tag.getInt("version") != SCHEMA_VERSION
                || !tag.contains("referenceWidgetId", Tag.TAG_STRING)
                || !tag.contains("referenceAttachment", Tag.TAG_STRING)
                || !tag.contains("targetAttachment", Tag.TAG_STRING)
                || !tag.contains("normalizedX", Tag.TAG_DOUBLE)
                || !tag.contains("normalizedY", Tag.TAG_DOUBLE)) {
            return null;
        }
        // An unknown anchor name in valueOf, a blank id or a non-finite normal all throw
        // IllegalArgumentException, which yields null instead of a placement.
        try {
            return new Placement(
                    tag.getString("referenceWidgetId"),
                    AttachmentPoint.valueOf(tag.getString("referenceAttachment")),
                    AttachmentPoint.valueOf(tag.getString("targetAttachment")),
                    tag.getInt("attachmentOffsetX"), tag.getInt("attachmentOffsetY"),
                    tag.getDouble("normalizedX"), tag.getDouble("normalizedY"),
                    tag.getInt("savedOffsetX"), tag.getInt("savedOffsetY"));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
