package com.torvibex.orbitx.uif.datasetlist;

import java.awt.Graphics2D;

/**
 * Draws the busy indicator of a data set list row that is being rendered.
 */
public interface I_DataSetWaiter {

    /**
     * Draw the indicator in a rectangle; it may use less than the width offered.
     */
    public void render(Graphics2D g, int x, int y, int width, int height);

    /** Get the width used by the last {@link #render(Graphics2D, int, int, int, int)}. */
    public int getWidth();

}
