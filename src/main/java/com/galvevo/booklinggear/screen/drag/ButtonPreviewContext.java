package com.galvevo.booklinggear.screen.drag;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Legacy preview flag.
 *
 * <p>{@link #isInPreview()} reports a preview when the legacy flag is set, when a
 * {@link PreviewContext} is active, or while the editor session is preparing a preview.
 */
@OnlyIn(Dist.CLIENT)
@Deprecated
public final class ButtonPreviewContext {

    /**
     * A single global flag with no nesting count: two beginPreview calls followed by one
     * endPreview clear it.
     */
    private static boolean IN_PREVIEW = false;

    public static void beginPreview() {
        IN_PREVIEW = true;
    }

    public static void endPreview() {
        IN_PREVIEW = false;
    }

    /**
     * Reports only the legacy flag, ignoring the other sources that isInPreview checks.
     */
    public static boolean isLegacyPreview() {
        return IN_PREVIEW;
    }

    public static boolean isInPreview() {
        return IN_PREVIEW || PreviewContext.isActive() || ButtonEditorSession.isPreparingPreview();
    }
}
