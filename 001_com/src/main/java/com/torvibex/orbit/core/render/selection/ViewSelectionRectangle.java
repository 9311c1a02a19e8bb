package com.torvibex.orbit.core.render.selection;

import com.torvibex.orbit.core.render.ViewDefinition;

import java.awt.Rectangle;

/**
 * A rectangle of view pixels in which objects are selected.
 */
public final class ViewSelectionRectangle {

    private final ViewDefinition view;
    private final int x1, y1, x2, y2;

    /**
     * Creates a selection rectangle between two corners (in any order).
     * @param view The view the pixels belong to (null for the current view).
     * @param x1 The column of the first corner.
     * @param y1 The row of the first corner.
     * @param x2 The column of the second corner.
     * @param y2 The row of the second corner.
     */
    public ViewSelectionRectangle(ViewDefinition view, int x1, int y1, int x2, int y2) {
        this.view = view;
        this.x1 = Math.min(x1, x2);
        this.y1 = Math.min(y1, y2);
        this.x2 = Math.max(x1, x2);
        this.y2 = Math.max(y1, y2);
    }

    /** @return The view the pixels belong to (may be null). */
    public ViewDefinition getView() {
        return view;
    }

    /** @return The rectangle, at least one pixel wide and high. */
    public Rectangle getRectangle() {
        return new Rectangle(x1, y1, Math.max(1, x2 - x1), Math.max(1, y2 - y1));
    }
}
