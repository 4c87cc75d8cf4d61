/*
 * Counts rapid cycles per screen and option in which an anchor reference is discarded and that
 * same reference is then captured again, and warns when they pile up. Callers call discarded first
 * and captured after it, and captured with no earlier discard for that screen and option does
 * nothing. Screens are weak map keys, so their entries can be dropped once a screen is otherwise
 * unreachable.
 */
package com.galvevo.booklinggear.compatibility.fancymenu;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/** Tracks repeated FancyMenu anchor rejection and recapture bursts per screen and option. */
final class AnchorDiagnostics {
    private static final long BURST_NANOS = TimeUnit.SECONDS.toNanos(10L);
    private static final long REPORT_INTERVAL_NANOS = TimeUnit.MINUTES.toNanos(1L);
    private static final int MIN_REPEATED_CYCLES = 10;

    private final LongSupplier clock;
    private final Consumer<String> warning;
    private final Map<Object, Map<String, State>> screens = new WeakHashMap<>();

    AnchorDiagnostics(LongSupplier clock, Consumer<String> warning) {
        this.clock = clock;
        this.warning = warning;
    }

    void discarded(Object screen, String optionId, String referenceId, String reason) {
        State state = this.screens.computeIfAbsent(screen, ignored -> new HashMap<>())
                .computeIfAbsent(optionId, ignored -> new State());
        state.discardedReference = referenceId;
        state.discardedAt = this.clock.getAsLong();
        state.reason = reason;
    }

    void captured(Object screen, String optionId, String referenceId) {
        Map<String, State> options = this.screens.get(screen);
        State state = options == null ? null : options.get(optionId);
        if (state == null) return;

        long now = this.clock.getAsLong();
        String discardedReference = state.discardedReference;
        // Clearing the pending discard means one discard pairs with at most one capture.
        state.discardedReference = null;

        // A cycle counts only when the captured id matches the pending discard and arrives within
        // 10 seconds of it; anything else ends the burst.
        if (!referenceId.equals(discardedReference) || now - state.discardedAt >= BURST_NANOS) {
            state.windowCycles = 0;
            state.cyclesSinceReport = 0L;
            return;
        }

        // A gap of 10 seconds or more since the previous cycle also ends the burst and drops the
        // unreported count.
        if (state.windowCycles > 0 && now - state.lastCycle >= BURST_NANOS) {
            state.windowCycles = 0;
            state.cyclesSinceReport = 0L;
        }
        // The window restarts every 10 seconds, even within a steady burst, so windowCycles counts
        // only the current window while cyclesSinceReport keeps adding up.
        if (state.windowCycles == 0 || now - state.windowStarted >= BURST_NANOS) {
            state.windowStarted = now;
            state.windowCycles = 0;
        }

        state.windowCycles++;
        state.cyclesSinceReport++;
        state.lastCycle = now;
        // For example, ten matching cycles 0.5 s apart reach windowCycles 10 at 4.5 s and give the
        // first warning; later cycles warn again only once a minute has passed since lastReport.
        if (state.windowCycles < MIN_REPEATED_CYCLES) return;
        if (state.reported && now - state.lastReport < REPORT_INTERVAL_NANOS) return;

        this.warning.accept("Repeated FancyMenu anchor rejection/recapture for " + optionId
                + " on " + screen.getClass().getSimpleName()
                + ": " + state.cyclesSinceReport + " cycles since the previous report or start of this burst"
                + "; latest anchor " + referenceId + " (" + state.reason + ")."
                + " Reports are limited to once per minute while this continues.");
        state.reported = true;
        state.lastReport = now;
        state.cyclesSinceReport = 0L;
    }

    private static final class State {
        String discardedReference;
        String reason;
        long discardedAt;
        long windowStarted;
        long lastCycle;
        long lastReport;
        long cyclesSinceReport;
        int windowCycles;
        boolean reported;
    }
}
