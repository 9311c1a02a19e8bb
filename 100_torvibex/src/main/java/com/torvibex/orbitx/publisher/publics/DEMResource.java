/*
 * Contract for an elevation-backed resource. It intersects a ray with the surface in a target
 * projection, looks up the height at a position, and gives a boxed reference Z for a position.
 */
package com.torvibex.orbitx.publisher.publics;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.geom.OLine3D;

public interface DEMResource
{
    public CRSCoordinate getDemIntersection(String targetProjection, OLine3D ray, boolean bilinear);
    public CRSCoordinate getDemHeightValue(CRSCoordinate position, boolean bilinear);
    public Double getReferenceZ(CRSCoordinate position);
}
