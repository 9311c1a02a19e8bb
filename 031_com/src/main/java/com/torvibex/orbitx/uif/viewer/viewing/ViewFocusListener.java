package com.torvibex.orbitx.uif.viewer.viewing;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;

/** Interface implemented by classes that take action on view focus updates. */
public interface ViewFocusListener {

  /**
   * True if this listener is involved in two-way focus between the map and panorama.
   *
   * @return boolean
   */
  boolean isFocusMapListener();

  /**
   * Update focus in all views, either a single 3d coordinate or an area in 2d.
   *
   * @param crsCoordinate CRSCoordinate
   * @param crsSpatialBounds CRSSpatialBounds
   * @param focusMapOnly boolean
   */
  void focusAllViews(
      CRSCoordinate crsCoordinate, CRSSpatialBounds crsSpatialBounds, boolean focusMapOnly);
}
