/*
 * Implements a measuring tool whose result is the segment from a third picked point to a fourth
 * point moved onto the line perpendicular to the line through the first two points, keeping the
 * fourth point's own height. While fewer than four points exist, drawMeasurement and drawOnMap2D
 * draw previews: the line through the first two points, the perpendicular through the third point,
 * and a segment that follows the cursor. Once four world positions are available, drawMeasurement
 * computes the result, stores it in the intern CRS and fills the label map through setLabels. The
 * field crs doubles as the results flag read by hasResults, so the result accessors return null or
 * empty placeholders until that computation has run and again after clearResults. Dragging a
 * result handle needs canReplaceMeasureHandle to pick handleIndex before replaceMeasureHandle
 * moves that end along the stored perpendicular.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbitx.uif.util.unit.UnitManager;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.measure2.Measure2DActions;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureControl;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureControlType;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.PointMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.ViewerMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.attribute.MeasureAttributeFunction;
import com.torvibex.orbitx.uif.viewer.measure2.graphics.GraphicAttributes;
import com.torvibex.orbitx.uif.viewer.measure2.info.InfoProperty;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.setting.Settings;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *
 * Measurement perpendicular through four points.
 * Die erste und zweite gemessene Linie dient zur Berechnung der grünen projection line.
 * Die dritte gemessene Punkt kommt auf der negative senkrechte gruene Linie.
 * Der vierte gemessene Punkt gibt die die Messergebnisse wie Länge der senkrechte Linie, X, Y, Z UTM
 * aus Länge die senkrechte Linie.
 */
public class MeasurePerpendicular4Points extends MeasureControl {

    /** Measure Manager */
    private MeasureManager measureManager;

    /** Coordinate reference system object is stored in */
    private String crs;

    /** Messergebnis gespeichert in einem MeassureObject */
    private MeasureObject measureObject;

    /** Hilfslinie fuer Zeichnen des Spatial Object Line */
    private SpatialLine greenLine;

    /** Projection Line */
    private OLine3D projectionLine;

    /** Coordinate reference system the projection line is stored in */
    private String projectionLineCRS;

    /** Labels und die Werte fuer den MeasureLabel */
    private HashMap<String, String> labelValues;

    /** Messung aufgezeichnet */
    private boolean saved;

    /** Index des ausgewaehlten Measure Handles */
    private int handleIndex;


    /**
     * Creates a new measurement object with perpendicular distance functions.
     *
     * @param measureManager Measure manager.
     */
    public MeasurePerpendicular4Points(MeasureManager measureManager) {
        // Only the manager is taken in. All result state starts empty, and because crs is null,
        // hasResults reports no result until the four-point branch of drawMeasurement has run.
        this.measureManager = measureManager;

        // The label map is created once and afterwards only cleared and refilled, so setLabels,
        // clearResults and getInfoProperties can use it without a null check.
        labelValues = new HashMap<>();
    }

    @Override
    public int getType() {
        return MeasureControlType.DISTANCE;
    }

    @Override
    public int getMeasureType() {
        return 5;
    }

    @Override
    public int getMode() {
        return 40;
    }

    /**
     * The description is the same localized title that the static getTitle returns.
     */
    @Override
    public String getDescription() {
        return getTitle();
    }

    //statische Funktion zum Erhalten des Titels
    public static String getTitle() {
        // Looks up the title under a language key, passing the English text as the second
        // argument. Being static, it can be read without an instance.
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.distance.perpendicular.4points", "Perpendicular distance with 4 points");
    }

    /**
     * Always true, so clicks are accepted as measure points for this control.
     */
    @Override
    public boolean acceptsMeasureClick() {
        return true; //mehrere Punkten
    }

    /**
     * Drops the result. Setting crs to null is what makes hasResults false. The label map is
     * emptied so no old values are shown, and the saved flag is reset. The position argument is
     * not used. projectionLineCRS and handleIndex keep their values, but the four-point branch of
     * drawMeasurement sets projectionLine and projectionLineCRS again together before any later
     * result exists.
     */
    @Override
    public void clearResults(int position) {
        crs = null;
        measureObject = null;

        greenLine = null;
        projectionLine = null;

        labelValues.clear();

        saved = false;
    }

    /**
     * Builds the rows of the result panel. Both paths add the rows in the same order: distance
     * XYZ, XY, Z and slope, then the manager's linear reference and center Z range rows, then the
     * error row or a default row, then padding. With a result, the values are read from
     * labelValues, so setLabels must already have run for the current measureObject.
     */
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double error, boolean currentlyMeasuring) {
        // Without a result, each row carries only its localized label. The manager helpers get
        // true here and false in the result branch below; that is the only difference in how their
        // rows are requested.
        if (!hasResults()) {
            //wenn kein Messergebnis vorhanden
            ArrayList<InfoProperty> list = new ArrayList<InfoProperty>();
            list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.xyz", "Distance XYZ")));
            list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.xy", "Distance XY")));
            list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.z", "Distance Z")));
            list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.slope", "Slope")));

            measureManager.addLinearReferenceInfoProperty(list, true);
            measureManager.addCenterZRangeInfoProperty(list, true);

            // The error row appears only when no measurement is in progress. While measuring, a
            // default row takes its place, so the number of rows before the padding stays the
            // same.
            if (!currentlyMeasuring) {
                list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            } else {
                list.add(InfoProperty.getDefaultInfoProperty());
            }

            // Pads the list up to MeasureManager.MAX_LABELS_RESULT rows. For example, with 7 rows
            // and a maximum of 10, three default rows are added. If the list already has that many
            // rows or more, the loop does nothing and no row is removed.
            for (int i = list.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
                list.add(InfoProperty.getDefaultInfoProperty());
            }

            return list;
        }

        // These keys must match the ones written in setLabels. A key that is missing from the
        // HashMap gives a null value string for its row.
        String distanceXYZString = labelValues.get("distanceXYZ");
        String distanceXYString = labelValues.get("distanceXY");
        String distanceZString = labelValues.get("distanceZ");
        String slopeString = labelValues.get("slope");

        ArrayList<InfoProperty> list = new ArrayList<InfoProperty>();
        // The three distance rows carry the suffix of the manager's current display unit, while
        // the slope row is shown in percent.
        list.add(new InfoProperty("distanceXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.xyz", "Distance XYZ"), distanceXYZString, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        list.add(new InfoProperty("distanceXY", Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.xy", "Distance XY"), distanceXYString, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        list.add(new InfoProperty("distanceZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.z", "Distance Z"), distanceZString, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        list.add(new InfoProperty("slope", Settings.getLanguage("ext_panorama.measure.control.panel.label.slope", "Slope"), slopeString, "%"));

        measureManager.addLinearReferenceInfoProperty(list, false);
        measureManager.addCenterZRangeInfoProperty(list, false);

        if (!currentlyMeasuring) {
            // The error value passed in by the caller is formatted with precision argument 3 and
            // no unit.
            list.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"), Numbers.doubleToString(error, 3), ""));
        } else {
            list.add(InfoProperty.getDefaultInfoProperty());
        }

        for (int i = list.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
            list.add(InfoProperty.getDefaultInfoProperty());
        }
        return list;
    }

    /**
     * Recomputes every label string from measureObject and replaces the old map content. It runs
     * after the result is first computed in drawMeasurement and after each handle move.
     * measureObject must be non-null here, because the last step calls a method on it directly.
     */
    @Override
    public void setLabels() {
        labelValues.clear();

        // Distance XYZ Value
        double measuredDistanceXYZ = MeasureObjectUtil.getDistanceXYZ(measureObject);
        // Each distance is turned into text by the manager with precision argument 3, so the unit
        // conversion happens there and not in this class.
        String distanceXYZString = measureManager.getUnitValue1(measuredDistanceXYZ, 3, false);
        labelValues.put("distanceXYZ", distanceXYZString);

        // Distance XY Value
        double measuredDistanceXY = MeasureObjectUtil.getDistanceXY(measureObject);
        String distanceXYString = measureManager.getUnitValue1(measuredDistanceXY, 3, false);
        labelValues.put("distanceXY", distanceXYString);

        // Distance Z Value
        double measuredDistanceZ = MeasureObjectUtil.getDistanceZ(measureObject);
        String distanceZString = measureManager.getUnitValue1(measuredDistanceZ, 3, false);
        labelValues.put("distanceZ", distanceZString);

        // Slope value
        double measuredSlope = MeasureObjectUtil.getSlope(measureObject);
        // Slopes above 1000 are shown as "/" instead of a number. For example, 12.5 is formatted
        // by Numbers.doubleToString, while 1500.0 stays "/". A NaN slope also fails the <= test
        // and shows "/".
        String slopeString = "/";
        if (measuredSlope <= 1000.0) {
            slopeString = Numbers.doubleToString(measuredSlope, 3);
        }

        // Add slope
        labelValues.put("slope", slopeString);

        // Update the bounds coordinate
        measureManager.setBoundsCoordinate(measureObject.getCRSCoordinateFromBounds());
    }

    /**
     * A non-null crs is the only marker of a finished result. It is set in the four-point branch
     * of drawMeasurement and cleared in clearResults.
     */
    @Override
    public boolean hasResults() {
        if (crs != null) {
            return true;
        }
        return false;
    }

    /**
     * Draws the current state and, as a side effect, computes the result. The branches are tried
     * in order: an existing result is redrawn; four points that give four world positions produce
     * and store the result; measuring across two viewers draws from foundPositions; otherwise the
     * single-viewer preview draws from up to three world positions and the cursor. Each branch
     * returns or ends the method, so only one of them draws per call.
     */
    @Override
    public void drawMeasurement(Graphics2D graphics, ViewerComponent vc, PointMeasurement[] points, ViewerMeasurement[] foundPositions, ViewProjection viewProjection, String viewCRS, OPoint3D cursorPosition, Point mousePosition, Rectangle viewerSize, GraphicAttributes ga, boolean editMode, boolean forceRedraw, boolean showTemporaryMeasurement) {
        if (hasResults()) {
            //Messergebnis vorhanden
            SpatialObject greenSpatialLineTransformed = greenLine.transformCRS(crs, viewCRS);
            DrawGraphicsUtil.drawSpatialLine(greenSpatialLineTransformed, viewProjection, graphics, ga.getPerpendicularColor(), 1.0F, 2.0F);

            //Messresultat
            SpatialObject measureLineTransformed = measureObject.transformTo(viewCRS).getObject();
            DrawGraphicsUtil.drawSpatialLine(measureLineTransformed, viewProjection, graphics, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());
            DrawGraphicsUtil.drawSpatialPoints(measureLineTransformed, viewProjection, graphics, ga.getHandler(), ga.getHandlerComposite());

            //Messresultat ist vorhanden und die Label sind anzuzeigen oder nicht
            if (ga.showLabels()) {
                // The label text is read from labelValues under distanceXYZ, which setLabels
                // filled when the result was created or last moved.
                DrawGraphicsUtil.drawLineLabel(measureManager, measureLineTransformed, viewProjection, graphics, DrawUtil.getLabel(measureManager, labelValues, "distanceXYZ", 1), ga.getTextColorLabels(), ga.getFontLabels(), ga.getFillColorLabels(), ga.getFillCompositeLabels(), ga.getOutlineColorLabels(), ga.getOutlineCompositeLabels(), ga.getOutlineStrokeLabels());
            }
            return;
        }

        ArrayList<OPoint3D> worldPositions;

        // Because && short-circuits, the world positions are computed here only when exactly four
        // points exist. If fewer than four of those points give world positions, control falls
        // through to the two-viewer check and the preview branches.
        if (points.length == 4 && (worldPositions = DrawUtil.getWorldPositions(points, viewCRS)).size() == 4) {
            //if there are four measured points
            OPoint3D pNote1 = worldPositions.get(0);//start1
            OPoint3D pNote2 = worldPositions.get(1);//end1
            OPoint3D pNote3 = worldPositions.get(2); //start2
            OPoint3D pNote4 = worldPositions.get(3); //end2

            // The line through the first two points is the reference line. Projecting the third
            // point onto it gives the foot from which the perpendicular through the third point
            // starts.
            OLine3D hilfsLineGreen = new OLine3D(pNote1, pNote2, true);
            OPoint3D pNote3Projection = hilfsLineGreen.getProjectionPoint(pNote3);
            // projectionLine holds coordinates in the view CRS passed to this call, not in the
            // intern CRS; replaceMeasureHandle later brings cursor positions into that CRS before
            // projecting them onto it.
            projectionLine = new OLine3D(pNote3Projection, pNote3, true);
            // Records the view CRS of this call, so replaceMeasureHandle can bring later cursor
            // positions into the same CRS as projectionLine.
            projectionLineCRS = viewCRS;
            // The fourth point is projected onto the perpendicular and then gets its own Z back,
            // so the result can have a height difference. Example, taking the projection as the
            // perpendicular foot: p1 (0,0,0), p2 (10,0,0) and p3 (4,3,0) give the foot (4,0,0) and
            // a perpendicular along x = 4. p4 (7,5,2) projects to (4,5,0) and becomes (4,5,2), so
            // the result runs from (4,3,0) to (4,5,2), with an XY distance of 2 and a Z distance
            // of 2.
            OPoint3D projectPoint1 = projectionLine.getProjectionPoint(pNote4).copy(true);
            projectPoint1.setZ(pNote4.getZ());

            //store result in intern format
            crs = MeasureManager.INTERN_CRS;
            // The green line is built from view CRS points and transformed into crs, and
            // measureObject is created from the view CRS points into crs. Only projectionLine
            // stays in the view CRS.
            greenLine = DrawUtil.getGreenLine(pNote1, pNote2, 1000.0).transformCRS(viewCRS, crs);
            measureObject = MeasureObjectUtil.getMeasureObjectLineFromPointPair(pNote3, projectPoint1, viewCRS, crs);

            //add coordinate zum Fokus
            measureManager.focusAllViews(measureObject.getCRSCoordinateForFocusViews(measureManager));

            setLabels();
            measureManager.refresh(true);
            return;
        }

        // When measuring across two viewers, drawing uses only foundPositions, and a count from 1
        // to 4 selects what is drawn. Handle images are drawn for any count, and the single-viewer
        // preview below is skipped.
        if (!measureManager.isMeasureIn1Viewer()) {
            // One found position: the two-viewer helper draws lines toward the mouse in the
            // perpendicular color.
            if (foundPositions.length == 1) {
                DrawGraphicsUtil.drawLinesWhenMeasureIn2Viewers(foundPositions, viewProjection, graphics, mousePosition, ga.getPerpendicularColor(), 1.0F, 2.0F, 2);

            } else if (foundPositions.length == 2) {
                DrawGraphicsUtil.drawLineWhenMeasureIn2Viewers(foundPositions[0], foundPositions[1], viewProjection, graphics, ga.getPerpendicularColor(), 1.0F, 2.0F);
                if (mousePosition != null) {
                    DrawGraphicsUtil.drawPerpendicularLineWhenMeasureIn2ViewersMouse(foundPositions[0], foundPositions[1], viewProjection, graphics, mousePosition, ga.getLineColor(), 0.3F, ga.getLineStroke());
                }

            } else if (foundPositions.length == 3) {
                DrawGraphicsUtil.drawLineWhenMeasureIn2Viewers(foundPositions[0], foundPositions[1], viewProjection, graphics, ga.getPerpendicularColor(), 1.0F, 2.0F);
                DrawGraphicsUtil.drawPerpendicularLineWhenMeasureIn2Viewers2(foundPositions[0], foundPositions[1], viewProjection, graphics, foundPositions[2], ga.getLineColor(), 0.3F, ga.getLineStroke());
                if (mousePosition != null) {
                    DrawGraphicsUtil.drawLineWhenMeasureIn2ViewersMouse(foundPositions[2], viewProjection, graphics, mousePosition, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());
                }

            } else if (foundPositions.length == 4) {
                DrawGraphicsUtil.drawLineWhenMeasureIn2Viewers(foundPositions[0], foundPositions[1], viewProjection, graphics, ga.getPerpendicularColor(), 1.0F, 2.0F);
                DrawGraphicsUtil.drawPerpendicularLineWhenMeasureIn2Viewers2(foundPositions[0], foundPositions[1], viewProjection, graphics, foundPositions[2], ga.getLineColor(), 0.3F, ga.getLineStroke());
                DrawGraphicsUtil.drawLineWhenMeasureIn2Viewers(foundPositions[2], foundPositions[3], viewProjection, graphics, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());

            }
            DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(foundPositions, viewProjection, graphics, viewerSize, ga.getHandler(), ga.getHandlerComposite());

            return;
        }

        // Single-viewer preview. Zero positions, or one position without a cursor, draw nothing.
        ArrayList<OPoint3D> worldPositionsL = DrawUtil.getWorldPositions(points, viewCRS);
        // With one point, the cursor stands in for the second point, so the reference line follows
        // the mouse.
        if (cursorPosition != null && worldPositionsL.size() == 1) {
            //cursor and first point in world
            SpatialLine hilfsLine = DrawUtil.getGreenLine(worldPositionsL.get(0), cursorPosition.copy(true), 1000.0);
            DrawGraphicsUtil.drawSpatialLine(hilfsLine, viewProjection, graphics, ga.getPerpendicularColor(), 1.0F, 2.0F);

        } else if (worldPositionsL.size() == 2) {
            OPoint3D pNote1 = worldPositionsL.get(0);
            OPoint3D pNote2 = worldPositionsL.get(1);

            //green line
            SpatialLine hilfsLinegreen = DrawUtil.getGreenLine(pNote1, pNote2, 1000.0);
            DrawGraphicsUtil.drawSpatialLine(hilfsLinegreen, viewProjection, graphics, ga.getPerpendicularColor(), 1.0F, 2.0F);

            //line for projection
            if (cursorPosition != null) {
                OLine3D hilfsLine = new OLine3D(pNote1, pNote2, true);
                OPoint3D projectPoint = hilfsLine.getProjectionPoint(cursorPosition);
                SpatialLine hilfsLine1 = DrawUtil.getLongLine(projectPoint, cursorPosition, 1000.0);
                DrawGraphicsUtil.drawSpatialLine(hilfsLine1, viewProjection, graphics, ga.getLineColor(), 0.3F, ga.getLineStroke());
            }

        } else if (worldPositionsL.size() == 3) {
            OPoint3D pNote1 = worldPositionsL.get(0);
            OPoint3D pNote2 = worldPositionsL.get(1);
            OPoint3D pNote3 = worldPositionsL.get(2);

            //green line
            SpatialLine greenLine = DrawUtil.getGreenLine(pNote1, pNote2, 1000.0);
            DrawGraphicsUtil.drawSpatialLine(greenLine, viewProjection, graphics, ga.getPerpendicularColor(), 1.0F, 2.0F);

            //line fuer projection
            OLine3D hilfsLine = new OLine3D(pNote1, pNote2, true);
            OPoint3D projectPoint = hilfsLine.getProjectionPoint(pNote3);
            SpatialLine hilfsLine1 = DrawUtil.getLongLine(projectPoint, pNote3, 1000.0);
            DrawGraphicsUtil.drawSpatialLine(hilfsLine1, viewProjection, graphics, ga.getLineColor(), 0.3F, ga.getLineStroke());

            if (cursorPosition != null) {

                //cursor projected onto the perpendicular line
                OLine3D hilfsGreenLine = new OLine3D(projectPoint, pNote3, true);
                OPoint3D pNote3Projection = hilfsGreenLine.getProjectionPoint(cursorPosition).copy(true);
                pNote3Projection.setZ(cursorPosition.getZ());

                //measured line
                SpatialLine hilfsLine2 = DrawUtil.createSpatialLineFromPointPair(pNote3, pNote3Projection);
                DrawGraphicsUtil.drawSpatialLine(hilfsLine2, viewProjection, graphics, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());
            }
            // A handle is drawn only on the third point; the first two points get no handle in
            // this branch.
            DrawGraphicsUtil.drawSpatialPoint(pNote3, viewProjection, graphics, ga.getHandler(), ga.getHandlerComposite());
        }
    }

    /**
     * Returns MeasureManager.INTERN_CRS once a result exists and null otherwise, since crs is only
     * ever set to one of these two values.
     */
    @Override
    public String getCRS() {
        return crs;
    }

    @Override
    public boolean canStopMeasurement() {
        return false;
    }

    /**
     * The 2D map is reported as not usable for measuring, and getMeasureMap2Actions below adds no
     * actions.
     */
    @Override
    public boolean isMeasureOnMap2DPossible() {
        return false;
    }

    @Override
    public void getMeasureMap2Actions(Measure2DActions measure2DActions) {
    }

    /**
     * Mirrors the result branch and the single-viewer preview of drawMeasurement, using the CRS of
     * the view definition and the given transform. It never computes a result: with four points
     * and no stored result, none of the branches match and nothing is drawn.
     */
    @Override
    public void drawOnMap2D(Graphics2D graphics, PointMeasurement[] points, ViewDefinition viewDefinition, AffineTransform transform, OPoint3D cursorPosition, GraphicAttributes ga) {
        if (hasResults()) {
            //Messergebnis vorhanden
            SpatialObject greenSpatialLineTransformed = greenLine.transformCRS(crs, viewDefinition.getCRS());

            DrawGraphicsUtil.drawSpatialLineOnMap2D(greenSpatialLineTransformed, transform, graphics, ga.getPerpendicularColor(), 1.0F, 2.0F);

            //Messresultat
            SpatialObject measureLineTransformed = measureObject.transformTo(viewDefinition.getCRS()).getObject();
            DrawGraphicsUtil.drawSpatialLineOnMap2D(measureLineTransformed, transform, graphics, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());
            DrawGraphicsUtil.drawSpatialObjectOnMap2D(measureLineTransformed, transform, graphics, ga.getHandler(), ga.getHandlerComposite());
            return;
        }

        ArrayList<OPoint3D> linePositions = DrawUtil.getWorldPositions(points, viewDefinition.getCRS());
        // With one point, the cursor serves as the second point of the reference line, as in the
        // viewer preview.
        if (cursorPosition != null && linePositions.size() == 1) {
            //cursor and first point
            SpatialLine hilfsLine = DrawUtil.getGreenLine(linePositions.get(0), cursorPosition, 1000.0);
            DrawGraphicsUtil.drawSpatialLineOnMap2D(hilfsLine, transform, graphics, ga.getPerpendicularColor(), 1.0F, 2.0F);

        } else if (linePositions.size() == 2) {
            OPoint3D pNote1 = linePositions.get(0);
            OPoint3D pNote2 = linePositions.get(1);

            //green line
            SpatialLine hilfsLineGreen = DrawUtil.getGreenLine(pNote1, pNote2, 1000.0);
            DrawGraphicsUtil.drawSpatialLineOnMap2D(hilfsLineGreen, transform, graphics, ga.getPerpendicularColor(), 1.0F, 2.0F);

            //line for projection
            if (cursorPosition != null) {
                OLine3D hilfsLine = new OLine3D(pNote1, pNote2, true);
                OPoint3D projectPoint = hilfsLine.getProjectionPoint(cursorPosition);
                SpatialLine hilfsLine2 = DrawUtil.getLongLine(projectPoint, cursorPosition, 1000.0);
                DrawGraphicsUtil.drawSpatialLineOnMap2D(hilfsLine2, transform, graphics, ga.getLineColor(), 0.3F, ga.getLineStroke());
            }

        } else if (linePositions.size() == 3) {
            OPoint3D pNote1 = linePositions.get(0);
            OPoint3D pNote2 = linePositions.get(1);
            OPoint3D pNote3 = linePositions.get(2);

            //green line
            SpatialLine hilfsLinegreen = DrawUtil.getGreenLine(pNote1, pNote2, 1000.0);
            DrawGraphicsUtil.drawSpatialLineOnMap2D(hilfsLinegreen, transform, graphics, ga.getPerpendicularColor(), 1.0F, 2.0F);

            //line for projection
            OLine3D hilfsLine = new OLine3D(pNote1, pNote2, true);
            OPoint3D projectPoint = hilfsLine.getProjectionPoint(pNote3);
            SpatialLine hilfsLine2 = DrawUtil.getLongLine(projectPoint, pNote3, 1000.0);
            DrawGraphicsUtil.drawSpatialLineOnMap2D(hilfsLine2, transform, graphics, ga.getLineColor(), 0.3F, ga.getLineStroke());

            // The cursor is projected onto the perpendicular through the third point and keeps its
            // own Z, matching how the result is built from the fourth point.
            if (cursorPosition != null) {

                // cursor projected onto the perpendicular line
                OLine3D hilfsGreenLine = new OLine3D(projectPoint, pNote3, true);
                OPoint3D pNote3Projection = hilfsGreenLine.getProjectionPoint(cursorPosition).copy(true);
                pNote3Projection.setZ(cursorPosition.getZ());

                //measured line
                SpatialLine hilfsLine3 = DrawUtil.createSpatialLineFromPointPair(pNote3, pNote3Projection);
                // Here the measured preview segment uses 0.3F where drawMeasurement uses the line
                // composite, so it is drawn the same way as the perpendicular.
                DrawGraphicsUtil.drawSpatialLineOnMap2D(hilfsLine3, transform, graphics, ga.getLineColor(), 0.3F, ga.getLineStroke());
            }
            DrawGraphicsUtil.drawSpatialPointOnMap2D(pNote3, transform, graphics, ga.getHandler(), ga.getHandlerComposite());
        }
    }

    @Override
    public MeasureObject[] getMeasureObjects() {
        return null;
    }

    /**
     * Returns the result line as built by MeasureObjectUtil for crsOfResult, or null when there is
     * no result.
     */
    @Override
    public MeasureObject getSpatialObject(String crsOfResult) {
        if (hasResults()) {
            return MeasureObjectUtil.getMeasureObjectLineFromMeasureObjectLine(measureObject, crsOfResult);
        }
        return null;
    }

    @Override
    public MeasureObject getSpatialObject2(int positionNumber, String crsOfResult) {
        return null;
    }

    /**
     * Returns the list form of the result built by MeasureObjectUtil for crsOfResult, or null
     * without a result. The position number is not used.
     */
    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int positionNumber, String crsOfResult) {
        if (hasResults()) {
            return MeasureObjectUtil.getListMeasureObjectLinesFromMeasureObjectLine(measureObject, crsOfResult);
        }
        return null;
    }

    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }

    /**
     * Returns true once at least four positions have been found; three or fewer give false.
     */
    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> foundPositions) {
        if (foundPositions.size() >= 4) {
            return true;
        }
        return false;
    }

    /**
     * Looks up the handle under the mouse and stores its index in handleIndex for the
     * replaceMeasureHandle call that follows. The index is reset to -1 first, so a false answer
     * always leaves -1. Hit testing runs on the result transformed into the viewer's CRS, the same
     * CRS the drawn handles use.
     */
    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent vc, ViewerMeasurement[] foundPositions, MouseEvent mouseEvent) {
        handleIndex = -1;
        if (!hasResults()) {
            return false;
        }

        String viewCRS = vc.getMapViewer().getViewCRS();

        SpatialObject measureObjectTransformed = measureObject.transformTo(viewCRS).getObject();
        handleIndex = DrawUtil.hasMeasureHandle(measureObjectTransformed, vc, mouseEvent);
        if (handleIndex == -1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Moves the handle chosen by canReplaceMeasureHandle to the cursor's projection on the stored
     * perpendicular, keeping the cursor's Z. Index 0 replaces the end read with getPosition(...,
     * true) and index 1 the end read with false, while the other end stays where it is. Any other
     * index leaves measureObject unchanged, but saved is still cleared and the labels are
     * recomputed.
     */
    @Override
    public void replaceMeasureHandle(ViewerComponent vc, ViewerMeasurement[] foundPositions, MouseEvent mouseEvent) {

        if (!hasResults()) {
            return;
        }
        OPoint3D cursorPosition = DrawUtil.getCurrentCursorPosition(vc, mouseEvent.getX(), mouseEvent.getY());
        // When no cursor position can be found under the mouse, the result stays as it is.
        if (cursorPosition == null) {
            return;
        }
        String viewCRS = vc.getMapViewer().getViewCRS();
        // The cursor is transformed into the CRS of projectionLine, projected onto it, and the
        // projected point is brought back into the current view CRS.
        OPoint3D cursorInLineCRS = CRSTransform.transformPoint(cursorPosition, viewCRS, projectionLineCRS);
        OPoint3D projectPoint = projectionLine.getProjectionPoint(cursorInLineCRS).copy(true);
        projectPoint.setZ(cursorInLineCRS.getZ());
        projectPoint = CRSTransform.transformPoint(projectPoint, projectionLineCRS, viewCRS);

        // Both current ends are read in the view CRS, so that every point is in one CRS before
        // being transformed into crs for the new line.
        SpatialObject measureLineTransformed = measureObject.transformTo(viewCRS).getObject();
        OPoint3D pNote1 = DrawUtil.getPosition(measureLineTransformed, true);
        OPoint3D pNote2 = DrawUtil.getPosition(measureLineTransformed, false);

        //intern CRS
        if (handleIndex == 0) {
            // Both points are transformed into crs, so the new measureObject stays in the intern
            // CRS, as it was when first created.
            measureObject = MeasureObjectUtil.getMeasureObjectLineFromPointPair(CRSTransform.transformPoint(projectPoint, viewCRS, crs), CRSTransform.transformPoint(pNote2, viewCRS, crs), crs, null);

        } else if (handleIndex == 1) {
            measureObject = MeasureObjectUtil.getMeasureObjectLineFromPointPair(CRSTransform.transformPoint(pNote1, viewCRS, crs), CRSTransform.transformPoint(projectPoint, viewCRS, crs), crs, null);
        }
        // A moved result counts as unsaved until setSaved is called again.
        saved = false;

        setLabels();
    }

    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent vc, MouseEvent mouseEvent) {
        // Handles of this measurement can never be removed, so removeMeasureHandle below is empty.
        return false;
    }

    @Override
    public void removeMeasureHandle(ViewerComponent vc, MouseEvent mouseEvent) {

    }

    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> measurePoints) {
        return false;
    }

    @Override
    public boolean aboveLineSegment(ViewerComponent vc, ViewerMeasurement[] foundPositions, MouseEvent mouseEvent) {
        return false;
    }

    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer mapViewer, ViewerMeasurement[] foundPositions, MouseEvent mouseEvent) {

        return false;
    }

    /**
     * The saved flag is changed only here, in clearSaved, in clearResults and after a handle move
     * in replaceMeasureHandle.
     */
    @Override
    public void setSaved() {
        saved = true;
    }

    @Override
    public void clearSaved() {
        saved = false;
    }

    @Override
    public boolean isSaved() {
        return saved;
    }

    @Override
    public void setNewSpatialObject(String crs, SpatialObject newObject) {
    }

    @Override
    public void changedMeasureOptions() {

    }

    @Override
    public SpatialBox getDisplayBox(String crsResult) {
        return null;
    }

    @Override
    public void setDisplayBox(SpatialBox box) {
    }

    @Override
    public void createPointCloudSelection() {
    }

    @Override
    public DisplayHotspotList getDisplayHandles(String crsResult) {
        return null;
    }

    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }

    /**
     * Maps an attribute formula type to a value of the current result; without a result, every
     * type gives null. POINT1 values come from the end read with getPosition(..., true) and POINT2
     * values from the other end, converted from crs into crsResult. Distances, slope and slant are
     * read from measureObject, and lengths are computed in MeasureManager.INTERN_CRS. Linear
     * reference and center Z values come from the manager. All other listed types, and any
     * unlisted one, give null.
     */
    @Override
    public Double getAttributeFormula(int formulaType, String crsResult, MapViewer mapViewer) {
        if (!hasResults()) {
            return null;
        }

        if (formulaType == MeasureAttributeFunction.POINT1_X) {
            return new Double(DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPosition(measureObject, true), crsResult));

        } else if (formulaType == MeasureAttributeFunction.POINT1_Y) {
            return new Double(DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPosition(measureObject, true), crsResult));

        } else if (formulaType == MeasureAttributeFunction.POINT1_Z) {
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPosition(measureObject, true), crsResult));

        } else if (formulaType == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
            // The ground height is derived through the map viewer from the point's Z in crsResult,
            // not from its Z in the intern CRS.
            double lzWGS84 = DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPosition(measureObject, true), crsResult);
            return DrawUtil.getGroundHeight(mapViewer, lzWGS84);

        } else if (formulaType == MeasureAttributeFunction.POINT2_X) {
            return new Double(DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPosition(measureObject, false), crsResult));

        } else if (formulaType == MeasureAttributeFunction.POINT2_Y) {
            return new Double(DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPosition(measureObject, false), crsResult));

        } else if (formulaType == MeasureAttributeFunction.POINT2_Z) {
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPosition(measureObject, false), crsResult));

        } else if (formulaType == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
            double lzWGS84 = DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPosition(measureObject, false), crsResult);
            return DrawUtil.getGroundHeight(mapViewer, lzWGS84);

        } else if (formulaType == MeasureAttributeFunction.DISTANCE_XYZ) {
            //Hypotenuse length
            return MeasureObjectUtil.getDistanceXYZ(measureObject);

        } else if (formulaType == MeasureAttributeFunction.DISTANCE_XY) {
            //horizontal distance measurement
            return MeasureObjectUtil.getDistanceXY(measureObject);

        } else if (formulaType == MeasureAttributeFunction.DISTANCE_X) {
            //X distance
            return MeasureObjectUtil.getDistanceX(measureObject);

        } else if (formulaType == MeasureAttributeFunction.DISTANCE_Y) {
            //Y distance
            return MeasureObjectUtil.getDistanceY(measureObject);

        } else if (formulaType == MeasureAttributeFunction.DISTANCE_Z) {
            //Z distance measurement
            return MeasureObjectUtil.getDistanceZ(measureObject);

        } else if (formulaType == MeasureAttributeFunction.LENGTH_XYZ) {
            //measurement systems length
            return MeasureObjectUtil.getLengthXYZ(measureObject, MeasureManager.INTERN_CRS);

        } else if (formulaType == MeasureAttributeFunction.LENGTH_XY) {
            //horizontal measurement systems length
            return MeasureObjectUtil.getLengthXY(measureObject, MeasureManager.INTERN_CRS);

        } else if (formulaType == MeasureAttributeFunction.LENGTH_Z) {
            //vertical measurement systems length
            return MeasureObjectUtil.getLengthZ(measureObject, MeasureManager.INTERN_CRS);

        } else if (formulaType == MeasureAttributeFunction.AREA_XYZ) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.AREA_XY) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.SLOPE) {
            return MeasureObjectUtil.getSlope(measureObject);

        } else if (formulaType == MeasureAttributeFunction.SLANT) {
            return MeasureObjectUtil.getSlant(measureObject);

        } else if (formulaType == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.CLEARANCE) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.SPAN) {
            return null; // not for this measurement

        } else if (formulaType == MeasureAttributeFunction.LREF_LENGTH) {
            // The manager's linear reference and center Z values do not read measureObject, yet
            // they are returned only when a result exists, because of the check at the top.
            return measureManager.getLinearReferenceAttributeFormulaLength();

        } else if (formulaType == MeasureAttributeFunction.WIDTH_RAIL) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.LENGTH_XYZ_2) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.LENGTH_XY_2) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.LENGTH_Z_2) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.RADIUS_CIRCLE) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.CENTER_POINT_X) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.CENTER_POINT_Y) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.CENTER_POINT_Z) {
            return null; // not for this measurement

        } else if (formulaType == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
        } else if (formulaType == MeasureAttributeFunction.LREF_DISTANCE_XY) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
        } else if (formulaType == MeasureAttributeFunction.LREF_DISTANCE_Z) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
        } else if (formulaType == MeasureAttributeFunction.LREF_TIMESTAMP) {
            return measureManager.getLinearReferenceAttributeFormulaTimestamp();

        } else if (formulaType == MeasureAttributeFunction.CENTER_Z_RANGE) {
            return measureManager.getCenterZRangeAttributeFormula();
        } else if (formulaType == MeasureAttributeFunction.CENTER_Z_MIN) {
            return measureManager.getCenterZMinAttributeFormula();
        } else if (formulaType == MeasureAttributeFunction.CENTER_Z_MAX) {
            return measureManager.getCenterZMaxAttributeFormula();

        } else if (formulaType == MeasureAttributeFunction.POINT3_X) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT4_X) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT5_X) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT6_X) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT7_X) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT8_X) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT9_X) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT10_X) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT11_X) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT12_X) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT13_X) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT14_X) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT15_X) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT16_X) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT17_X) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT18_X) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT19_X) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT20_X) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT3_Y) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT4_Y) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT5_Y) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT6_Y) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT7_Y) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT8_Y) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT9_Y) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT10_Y) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT11_Y) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT12_Y) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT13_Y) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT14_Y) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT15_Y) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT16_Y) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT17_Y) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT18_Y) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT19_Y) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT20_Y) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT3_Z) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT4_Z) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT5_Z) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT6_Z) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT7_Z) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT8_Z) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT9_Z) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT10_Z) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT11_Z) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT12_Z) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT13_Z) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT14_Z) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT15_Z) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT16_Z) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT17_Z) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT18_Z) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT19_Z) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.POINT20_Z) {
            return null; // not for this measurement
        } else if (formulaType == MeasureAttributeFunction.ANGLE) {
            return null; // not for this measurement

        }
        // Any formula type that none of the branches above handle also gives null.
        return null;
    }

    /**
     * Every path gives null: without a result, for ATTACHMENTS, and for any other type.
     */
    @Override
    public Integer getAttributeFormulaInt(int formulaType) {
        if (!hasResults()) {
            return null;
        }

        if (formulaType == MeasureAttributeFunction.ATTACHMENTS) {
            return null; // not for this measurement
        }
        return null;
    }

    /**
     * Attribute functions of this measurement; none are provided.
     *
     * @return always null
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions(){
        return null;
    }
}
