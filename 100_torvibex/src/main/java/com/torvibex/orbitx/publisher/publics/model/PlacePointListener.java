/*
 * Callback interface receiving each placed coordinate, and a notice when placement finishes.
 */
package com.torvibex.orbitx.publisher.publics.model;

import dalratra.mapping3d.sdk.viewer.Coordinate;

public interface PlacePointListener {
    void pointPlaced(Coordinate location);
    void finishedPointPlacement();
}
