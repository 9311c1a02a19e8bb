/*
 * Supplies viewer-specific data and measurements to the measuring code: photo and view angles for
 * a MapViewer, snapping against vector overlays, and the creation of measurements.
 */
package com.torvibex.orbitx.uif.viewer.measure2;

import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.measure2.model.SnapPoint;

import java.awt.Point;

public interface MeasureProvider {
    boolean canCreateMeasurement(MapViewer v);
    String getPhotoId(MapViewer v);
    Double getFieldOfView(MapViewer v);
    Double getViewHeading(MapViewer v);
    Double getViewTilt(MapViewer v);
    String getMappingResourceName(MapViewer mv) ;
    /**
     * Snaps the mouse pixel in v using the view's dataset list, a snap distance and a gamepad
     * flag.
     */
    SnapPoint trySnapToVectorOverlays(DataSetList dslView, ViewerComponent v, Point mouse, int distToSnap, boolean gamepad);
    /**
     * Each create method takes a pixel x,y in viewer v; the reference-plane variant also takes a
     * name and an isPlane flag.
     */
    ViewerMeasurement createDEMMeasurement(MapViewer v, int x, int y);
    ViewerMeasurement createReferencePlanesMeasurement(MapViewer v, int x, int y, String name, boolean isPlane);
    ViewerMeasurement createPointCloudMeasurement(MapViewer v, int x, int y);
}
