/*
 * Tracks a button drag against an anchor: start records the mouse and button positions, and move
 * turns later mouse positions into button coordinates snapped to the step or, at step 1, to a
 * grid. A change of step re-anchors at the current position, so snapping restarts from there.
 */
package com.galvevo.booklinggear.screen.drag;

final class ButtonDragPosition {
    private double anchorMouseX;
    private double anchorMouseY;
    private int anchorButtonX;
    private int anchorButtonY;
    private int lastStep;

    void start(double mouseX, double mouseY, int buttonX, int buttonY, int step) {
        anchorMouseX = mouseX;
        anchorMouseY = mouseY;
        anchorButtonX = buttonX;
        anchorButtonY = buttonY;
        lastStep = step;
    }

    Position move(double mouseX, double mouseY, int buttonX, int buttonY, int step, int gridSpacing) {
        if (step != this.lastStep) {
            start(mouseX, mouseY, buttonX, buttonY, step);
        }
        return new Position(
            coordinate(anchorButtonX, mouseX - anchorMouseX, step, gridSpacing),
            coordinate(anchorButtonY, mouseY - anchorMouseY, step, gridSpacing)
        );
    }

    static double toLogical(double mouseCoordinate, int previewOrigin, float previewScale) {
        // Removes the preview origin, then divides by the scale.
        return (mouseCoordinate - previewOrigin) / previewScale;
    }

    private static double coordinate(int anchor, double delta, int step, int gridSpacing) {
        // Above step 1 the delta rounds to a multiple of step; delta 7 with step 5 adds 5.
        double position = anchor + (step > 1 ? (double) Math.round(delta / step) * step : delta);
        // Grid snapping needs step 1 and positive spacing, and it rounds the absolute position.
        if (step == 1 && gridSpacing > 0) {
            position = (double) Math.round(position / gridSpacing) * gridSpacing;
        }
        return position;
    }

    static float visualOffset(double position, int committedPosition) {
        double remainder = position - committedPosition;
        // A remainder beyond about half a unit gives 0.
        return Math.abs(remainder) <= 0.500001 ? (float) remainder : 0.0F;
    }

    record Position(double x, double y) {
    }
}
