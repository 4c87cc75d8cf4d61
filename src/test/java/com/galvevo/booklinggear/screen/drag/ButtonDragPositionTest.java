package com.galvevo.booklinggear.screen.drag;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The drag maths: steps count from the anchor, the grid is absolute and only at step 1. */
class ButtonDragPositionTest {
    private static double x(ButtonDragPosition drag, double mouseX, int buttonX, int step, int grid) {
        return drag.move(mouseX, 0, buttonX, 0, step, grid).x();
    }

    @Test
    void stepsSnapTheMovementFromTheAnchor() {
        ButtonDragPosition drag = new ButtonDragPosition();
        drag.start(100, 0, 3, 0, 5);
        assertEquals(8, x(drag, 107, 3, 5, 0));
        assertEquals(3, x(drag, 102, 3, 5, 0));
        assertEquals(13, x(drag, 110, 3, 5, 8));
    }

    @Test
    void theGridSnapsAbsolutelyAtStepOne() {
        ButtonDragPosition drag = new ButtonDragPosition();
        drag.start(100, 0, 3, 0, 1);
        assertEquals(16, x(drag, 110, 3, 1, 8));
        assertEquals(5.5, x(drag, 102.5, 3, 1, 0));
    }

    /** Pressing Ctrl mid-drag restarts the steps where the pointer and button are then. */
    @Test
    void aNewStepReanchors() {
        ButtonDragPosition drag = new ButtonDragPosition();
        drag.start(100, 0, 3, 0, 1);
        assertEquals(9, x(drag, 106, 9, 5, 0));
        assertEquals(14, x(drag, 109, 9, 5, 0));
    }
}
