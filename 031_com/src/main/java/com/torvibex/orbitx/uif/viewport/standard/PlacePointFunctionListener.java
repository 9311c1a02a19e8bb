package com.torvibex.orbitx.uif.viewport.standard;

import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * Listener for the points placed with a {@link PlacePointFunction}.
 */
public interface PlacePointFunctionListener {

    /**
     * Called after a point was placed.
     * @param function - the function
     * @param point - the point in system coordinates
     */
    public void pointPlaced(PlacePointFunction function, Point2D.Double point);

    /** Called after a double click, which ends the placing. */
    public void pointClicked(PlacePointFunction function);

    /**
     * Called after a drag with the left mouse button.
     * @param function - the function
     * @param startPoint - the component position where the drag started
     * @param endPoint - the component position where the drag ended
     */
    public void pointDragged(PlacePointFunction function, Point startPoint, Point endPoint);

    /** Return true if a drag with the left mouse button is passed to this listener (else it pans). */
    public boolean canDraggingWithLeftMouseButton(PlacePointFunction function);
}
