/*
 * Defines the contract for one kind of measurement, with no fields or behaviour of its own, since
 * every member is abstract. Each concrete subclass supplies its type codes, result handling,
 * drawing in 3D viewers and on 2D maps, handle editing from mouse events, a saved flag, and access
 * to the measured objects. Callers pass the point and viewer measurement arrays into each drawing
 * and editing call, so the measured points are held outside this class. The code itself enforces
 * no order of calls.
 */
package com.torvibex.orbitx.uif.viewer.measure2;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.measure2.graphics.GraphicAttributes;
import com.torvibex.orbitx.uif.viewer.measure2.info.InfoProperty;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

public abstract class MeasureControl extends Object {

    public abstract int getType();
    public abstract int getMeasureType();
    public abstract int getMode();

    public abstract String getDescription();

    /**
     * The list type is fixed as ArrayList, so callers may rely on its indexed access and
     * mutability.
     */
    public abstract ArrayList<InfoProperty> getInfoProperties(double z_Formula,boolean updateHistogram);

    public abstract boolean acceptsMeasureClick();

    public abstract void clearResults(int mode);

    public abstract boolean hasResults();

    /**
     * Takes everything it draws as parameters, so an implementation can render any measurement
     * without holding the points itself.
     */
    public abstract void drawMeasurement(Graphics2D g2, ViewerComponent currentViewer,
                                         PointMeasurement[] points, ViewerMeasurement[] viewerMeasurement, ViewProjection viewProjection,
                                         String text, OPoint3D origin, Point mousePoint, Rectangle win, GraphicAttributes attributes,
                                         boolean selected, boolean showPoints,boolean showEnvelope);


    public abstract String getCRS();

    public abstract boolean canStopMeasurement();

    /**
     * Paired with drawOnMap2D and getMeasureMap2Actions, which a caller can choose to skip when
     * this returns false.
     */
    public abstract boolean isMeasureOnMap2DPossible();

    public abstract void getMeasureMap2Actions(Measure2DActions map2dHandler);

    public abstract void drawOnMap2D(Graphics2D g2, PointMeasurement[] points,
                                     ViewDefinition viewDefinition, AffineTransform affineTransform, OPoint3D origin,
                                     GraphicAttributes attributes);

    public abstract MeasureObject[] getMeasureObjects();

    public abstract MeasureObject getSpatialObject(String ListOperator);

    /**
     * Unlike getSpatialObject, this one and getSpatialObjects take a point index as well as the
     * list operator.
     */
    public abstract MeasureObject getSpatialObject2(int point, String ListOperator);

    public abstract ArrayList<MeasureObject> getSpatialObjects(int point, String ListOperator);

    public abstract ArrayList<MeasureObject> getDetectedFeatures();

    public abstract boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasurementList);

    /**
     * Takes the same viewer, measurements and event as replaceMeasureHandle, so a caller can test
     * a mouse event before acting on it.
     */
    public abstract boolean canReplaceMeasureHandle(ViewerComponent mapViewer,
                                                    ViewerMeasurement[] viewerMeasurementList, MouseEvent mouseEvent);

    public abstract void replaceMeasureHandle(ViewerComponent mapViewer,
                                              ViewerMeasurement[] viewerMeasurementList, MouseEvent e);

    /**
     * Mirrors removeMeasureHandle in the same way, but needs no measurement array.
     */
    public abstract boolean canRemoveMeasureHandle(ViewerComponent mapViewer, MouseEvent mouseEvent);

    public abstract void removeMeasureHandle(ViewerComponent mapViewer, MouseEvent mouseEvent);

    public abstract boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> pointMeasurementList);

    public abstract boolean aboveLineSegment(ViewerComponent mapViewer,
                                             ViewerMeasurement[] viewerMeasurementList, MouseEvent e);

    public abstract boolean addPointWhenAboveLineSegment(MapViewer mapViewer, ViewerMeasurement[] viewerMeasurementList, MouseEvent e);

    /**
     * With clearSaved and isSaved, this forms a set, clear and query group. Any state behind it
     * must live in the subclass.
     */
    public abstract void setSaved();

    public abstract void clearSaved();

    public abstract boolean isSaved();

    public abstract void setNewSpatialObject(String listOperator, SpatialObject newSpatialObject);

    /**
     * Boxed return types here and in getAttributeFormulaInt let an implementation return null, so
     * callers must check before unboxing.
     */
    public abstract Double getAttributeFormula(int n, String listOperator, MapViewer mapViewer);

    public abstract Integer getAttributeFormulaInt(int n);


    public abstract void setLabels();

    public abstract void changedMeasureOptions();

    /**
     * The getter selects by a mode string while setDisplayBox takes only the box.
     */
    public abstract SpatialBox getDisplayBox(String mode);

    public abstract void setDisplayBox(SpatialBox newBox);

    public abstract void createPointCloudSelection();

    /**
     * Takes a mode string like getDisplayBox.
     */
    public abstract DisplayHotspotList getDisplayHandles(String mode);

    public abstract ArrayList<OPoint3D> getPixelPoints();

}
