/*
 * Endpoint, ordering, connection and point-reversal operations through which
 * GenericContourExtraction chains and merges edges.
 */
package com.torvibex.app.ext.imagecalculator.contour.generic;

import com.torvibex.orbit.core.coordinate.Coordinate;

public interface I_Edge {
    Coordinate getPoint1();
    Coordinate getPoint2();
    boolean isBefore(I_Edge e);
    void setBefore(I_Edge e);
    boolean isAfter(I_Edge e);
    void setAfter(I_Edge e);
    boolean canConnectTo(I_Edge e);
    void reversePoints();    
}
