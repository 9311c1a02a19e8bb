package com.torvibex.orbitx.uif.viewer.measure2.select;

import java.awt.Point;

/**
 * Selection of measured objects on the 2D map while measuring: the mouse position is offered on
 * every move, and a click selects what is under the mouse.
 */
public interface MeasureSelectContext2D {

    /**
     * Look for an object to select under a mouse position on the map.
     *
     * @param point The mouse position on the map
     */
    void tryToMeasureSelectOnMap2D(Point point);

    /**
     * Forget the object found under the mouse.
     */
    void clearMeasureSelectionOnMap2D();

    /**
     * @return true when an object was found under the mouse
     */
    boolean hasMeasureSelectionOnMap2D();

    /**
     * Select the object found under the mouse.
     */
    void doMeasureSelectOnMap2D();
}
