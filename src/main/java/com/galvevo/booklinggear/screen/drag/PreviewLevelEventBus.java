package com.galvevo.booklinggear.screen.drag;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Tells whether a level load event fired while a preview context is being created should be suppressed.
 */
public final class PreviewLevelEventBus {
    private PreviewLevelEventBus() {}

    /**
     * True only for level load events fired on a thread inside PreviewContext.create().
     */
    public static boolean shouldSuppress(Event event) {
        return event instanceof LevelEvent.Load && PreviewContext.isCreating();
    }
}
