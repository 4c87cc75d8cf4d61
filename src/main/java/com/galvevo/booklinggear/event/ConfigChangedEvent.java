/*
 * A NeoForge bus event that gives listeners the setting values that changed, keyed by string.
 */
package com.galvevo.booklinggear.event;

import java.util.Map;

import net.neoforged.bus.api.Event;

public class ConfigChangedEvent extends Event {
    private final Map<String, Object> changed;

    public ConfigChangedEvent(Map<String, Object> changedValues) {
        // Map.copyOf stores an unmodifiable snapshot, so later edits to the caller's map don't
        // show, and it throws on null keys or values.
        this.changed = Map.copyOf(changedValues);
    }

    public Map<String, Object> getChangedValues() {
        return changed;
    }
}
