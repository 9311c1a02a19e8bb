package com.torvibex.orbitx.uif.viewer.measure2.select;

import com.torvibex.orbitx.uif.viewer.MapViewer;

import java.awt.Point;

/**
 * Selection of measured objects in the 3D viewers while measuring: the mouse position is offered
 * on every move, and a click selects what is under the mouse.
 */
public interface MeasureSelectContext3D {

    /**
     * Look for an object to select under a mouse position.
     *
     * @param viewer The viewer of the mouse
     * @param point  The mouse position in the viewer
     */
    void tryToMeasureSelect(MapViewer viewer, Point point);

    /**
     * Forget the object found under the mouse.
     */
    void clearMeasureSelection();

    /**
     * @return true when an object was found under the mouse
     */
    boolean hasMeasureSelection();

    /**
     * Select the object found under the mouse.
     */
    void doMeasureSelect();
}
