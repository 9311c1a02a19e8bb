package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbit.tool.spatial.line.Catenary;
import com.torvibex.orbit.tool.spatial.line.CatenaryCurve;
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

/**************************************************
 * Control class to manage the catenary drawing.   *
 **************************************************/

public class MeasureCurveFreeFixedSpacing extends MeasureControl {
    // ui
    private MeasureManager manager;

    // results
    private String crs;
    /**
     * Lines in MeasureManager.INTERN_CRS, one per cable and span. Null before any result and after
     * clearResults, and empty when no world positions were found.
     */
    private MeasureObject[] measureObjects;

    // additional data
    private HashMap<String, String> labels;
    /**
     * Cleared by clearResults, so a new result always starts unsaved.
     */
    private boolean saved;

    /**
     * Constructor.
     *
     * @param m the MeasureManager.
     */
    public MeasureCurveFreeFixedSpacing(MeasureManager m) {
        this.manager = m;
        // Created here so clearResults and setLabels can clear it without a null check.
        this.labels = new HashMap<>();
    }


    //***************************
    // miscellaneous
    //***************************

    /**
     * Get the type of control. See MeasureControlType.
     *
     * @return MeasureControlType.CATENARY
     */
    @Override
    public int getType() {
        return MeasureControlType.CATENARY;
    }

    /**
     * Get the measure type for catenary.
     *
     * @return the measure type.
     */
    @Override
    public int getMeasureType() {
        return 5;
    }

    /**
     * Mode used by the MeasureManager when this control is active.
     *
     * @return the mode.
     */
    @Override
    public int getMode() {
        return 59;
    }

    /**
     * Get a description for this measure control.
     *
     * @return the title of this control.
     */
    @Override
    public String getDescription() {
        return this.getTitle();
    }

    /**
     * Get title.
     *
     * @return title of this control.
     */
    public static String getTitle() {
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.curve_free_fixed", "Free catenary curves with fixed spacing");
    }

    /**
     * Returns true if this control accepts measure clicks.
     *
     * @return true.
     */
    @Override
    public boolean acceptsMeasureClick() {
        return true;
    }

    //***************************
    // utils
    //***************************

    /**
     * Clear measure results, labels and the saved state.
     *
     * @param type ignored by this control.
     */
    @Override
    public void clearResults(int type) {
        // delete measure results
        this.crs = null;
        // Clearing crs is what makes hasResults false; measureObjects is cleared along with it.
        this.measureObjects = null;

        // delete labels
        this.labels.clear();

        // set measurement unsaved
        this.saved = false;
    }

    /**
     * Get list of InfoProperty. An info property is used to show a label/value combination in a given row.
     *
     * @param e     Error value.
     * @param valid True if measurement are valid.
     * @return List of InfoProperty.
     */
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double e, boolean valid) {
        // Without results the error row has no value; with results it shows e with three decimals.
        if (hasResults() == false) {
            ArrayList<InfoProperty> infoProps = new ArrayList<InfoProperty>();
            manager.addLinearReferenceInfoProperty(infoProps, true);
            manager.addCenterZRangeInfoProperty(infoProps, true);

            if (valid == false) {
                infoProps.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            } else
                infoProps.add(InfoProperty.getDefaultInfoProperty());

            // add empty property info if necessary
            for (int i = infoProps.size(); i < MeasureManager.MAX_LABELS_RESULT; i++)
                infoProps.add(InfoProperty.getDefaultInfoProperty());

            // The list is padded to MeasureManager.MAX_LABELS_RESULT rows. A longer list is
            // returned as it is, not cut.
            return infoProps;
        } else {
            ArrayList<InfoProperty> infoProps = new ArrayList<InfoProperty>();
            // add info properties for Linear Reference
            manager.addLinearReferenceInfoProperty(infoProps, false);
            // add info property for Center Z
            manager.addCenterZRangeInfoProperty(infoProps, false);

            if (valid == false)
                infoProps.add(
                        new InfoProperty(
                                "errorXYZ",
                                Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"),
                                Numbers.doubleToString(e, 3),
                                ""));
            else
                infoProps.add(InfoProperty.getDefaultInfoProperty());

            // add empty property info if necessary
            for (int i = infoProps.size(); i < MeasureManager.MAX_LABELS_RESULT; i++)
                infoProps.add(InfoProperty.getDefaultInfoProperty());

            return infoProps;
        }
    }

    /**
     * Add measure labels to the measurement.
     */
    @Override
    public void setLabels() {
        // clear labels
        this.labels.clear();

        // measureObjects must be non-null here, so call this only after results are stored.
        if (measureObjects.length > 0) {
            // set bounds coordinate
            manager.setBoundsCoordinate(MeasureObjectUtil.getCenterBounds(measureObjects));
        } else
            manager.setBoundsCoordinate(null);
    }

    /**
     * Results are flagged by crs alone. crs and measureObjects are set together in drawMeasurement
     * and cleared together in clearResults, so keep them paired.
     */
    @Override
    public boolean hasResults() {
        if (this.crs != null)
            return true;
        return false;
    }

    /**
     * Create the catenary cable lines based on the given measurement points.
     *
     * @param measuredPointsWorld Measured points in world coordinate.
     * @return ArrayList of SpatialLine.
     */
    private static ArrayList<SpatialLine> createCatenaryLines(
            int numberOfCables, ArrayList<OPoint3D> measuredPointsWorld,
            String crs, OPoint3D mousePointWorld, ArrayList<OPoint3D> pointsNotInUseByCatenary) {
        // Builds the cable lines one span at a time. The first span takes its points
        // numberOfCables positions apart. Each later span reads three consecutive points, and its
        // start is the previous span's end. Example with numberOfCables 3 and points 0 to 6: span
        // one uses 0, 3 and 4, and span two uses 4, 5 and 6. At 6 the loop stops because points 7
        // and 8 are missing. Each span adds 3 lines, so 6 lines in all.
        ArrayList<SpatialLine> lines = new ArrayList<>();
        // Indices are stored as strings and looked up again as "" + i, so both places must build
        // them the same way.
        ArrayList<String> indicesMeasurePointsInUse = new ArrayList<>();

        // The loop ends only through one of the breaks below, when the points for the next span
        // are missing. A full span advances index by numberOfCables + 1 or by 2, so the loop
        // always ends.
        int index = 0;
        // Stays null until the first span is complete, and its state decides which point layout
        // the next pass reads. It is computed once, from the first span, and reused unchanged for
        // every later span, so all spans share the same cable offsets.
        OPoint3D[] vectors = null;
        while (true) {
            if (vectors == null) {
                // get the measured points
                OPoint3D mp1 = null;
                OPoint3D mp2 = null;
                OPoint3D mp3 = null;
                if (measuredPointsWorld.size() > index)
                    mp1 = measuredPointsWorld.get(index);
                if (measuredPointsWorld.size() > index + numberOfCables)
                    mp2 = measuredPointsWorld.get(index + numberOfCables);
                // mp3 is the span end: the fallback line runs from mp1 to mp3, and index later
                // moves onto mp3 so it starts the next span. mp2 is the extra point and is passed
                // last.
                if (measuredPointsWorld.size() > index + numberOfCables + 1)
                    mp3 = measuredPointsWorld.get(index + numberOfCables + 1);

                // check if the 3 measurement points are available
                if (mp1 != null && mp2 != null && mp3 != null) {
                    // Only the start and the extra point are marked. The end point is marked here
                    // only when it starts the next span.
                    indicesMeasurePointsInUse.add("" + index);
                    indicesMeasurePointsInUse.add("" + (index + numberOfCables));

                    // The arguments go start, end, extra point, that is mp1, mp3, mp2. Swapping
                    // the last two changes the curve.
                    CatenaryCurve cc = Catenary.getCatenary3P(mp1, mp3, mp2);
                    // When no catenary is returned for the three points, a straight line from
                    // start to end is drawn in its place.
                    if (cc != null)
                        lines.add(DrawUtil.createSpatialLine(cc));
                    else {
                        // add line 1
                        lines.add(DrawUtil.createSpatialLineFromPointPair(mp1, mp3));
                    }

                    // --------------------------
                    // get cable vectors
                    // --------------------------

                    vectors = DrawUtil.getCableVectors(measuredPointsWorld, numberOfCables, mp1, indicesMeasurePointsInUse);

                    // --------------------------
                    // cable parts - start
                    // --------------------------

                    for (int icsv = 0; icsv < numberOfCables - 1; icsv++) {
                        // vectors must hold at least numberOfCables - 1 entries. With
                        // numberOfCables 1 no extra cable is drawn and vectors is not read. The
                        // points are reassigned on each pass, so the offsets add up: the k-th
                        // extra cable is shifted by the sum of the first k vectors, not by vector
                        // k alone.
                        OPoint3D vector = vectors[icsv];

                        // move points
                        mp1 = mp1.add(vector).copy(true);
                        mp2 = mp2.add(vector).copy(true);
                        mp3 = mp3.add(vector).copy(true);
                        // The curve is fitted again for every shifted copy rather than moving the
                        // first curve.
                        CatenaryCurve cc2 = Catenary.getCatenary3P(mp1, mp3, mp2);
                        if (cc2 != null)
                            lines.add(DrawUtil.createSpatialLine(cc2));
                        else
                            lines.add(DrawUtil.createSpatialLineFromPointPair(mp1, mp3));
                    }

                    // --------------------------
                    // cable parts - end
                    // --------------------------

                    index = index + numberOfCables + 1;
                } else {
                    // The points mp1, mp2 or mp3 are not available. See if it is possible to show the semi final catenary
                    // based on the current cable vectors and the current mouse position.
                    if (pointsNotInUseByCatenary != null && mp1 != null && mousePointWorld != null) {
                        // check if semi final catenary possible
                        boolean availableCatenary = DrawUtil.canShowMouseLineWhenDrawingCables(
                                measuredPointsWorld, numberOfCables, mousePointWorld, crs);
                        // The preview is shown only during live drawing (pointsNotInUseByCatenary
                        // given) and only when DrawUtil allows it. The mouse point then takes the
                        // place of the span end.
                        if (availableCatenary == true) {
                            // Fetched without a list of used indices, since no span is complete
                            // yet.
                            vectors = DrawUtil.getCableVectors(measuredPointsWorld, numberOfCables, mp1, null);

                            // Take the available measure points and the mouse point
                            if (mp2 != null) {
                                // If the extra point has been clicked, the mouse acts as span end
                                // of a curve. Without it, a straight line from mp1 to the mouse is
                                // shown.
                                CatenaryCurve cc = Catenary.getCatenary3P(mp1, mousePointWorld, mp2);
                                if (cc != null)
                                    lines.add(DrawUtil.createSpatialLine(cc));
                                else
                                    lines.add(DrawUtil.createSpatialLineFromPointPair(mp1, mousePointWorld));

                                // --------------------------
                                // cable parts - start
                                // --------------------------

                                for (int icsv = 0; icsv < numberOfCables - 1; icsv++) {
                                    OPoint3D vector = vectors[icsv];

                                    // move points
                                    mp1 = mp1.add(vector).copy(true);
                                    mp2 = mp2.add(vector).copy(true);
                                    // Only the parameter is reassigned; the caller's mouse point
                                    // reference is unchanged.
                                    mousePointWorld = mousePointWorld.add(vector).copy(true);
                                    CatenaryCurve cc2 = Catenary.getCatenary3P(mp1, mousePointWorld, mp2);
                                    if (cc2 != null)
                                        lines.add(DrawUtil.createSpatialLine(cc2));
                                    else
                                        lines.add(DrawUtil.createSpatialLineFromPointPair(mp1, mousePointWorld));
                                }

                                // --------------------------
                                // cable parts - end
                                // --------------------------
                            } else {
                                // Only 1 measure point available
                                // Draw a straight cable line
                                lines.add(DrawUtil.createSpatialLineFromPointPair(mp1, mousePointWorld));

                                // --------------------------
                                // cable parts - start
                                // --------------------------

                                for (int icsv = 0; icsv < numberOfCables - 1; icsv++) {
                                    OPoint3D vector = vectors[icsv];

                                    // move points
                                    mp1 = mp1.add(vector).copy(true);
                                    mousePointWorld = mousePointWorld.add(vector).copy(true);
                                    lines.add(DrawUtil.createSpatialLineFromPointPair(mp1, mousePointWorld));
                                }

                                // --------------------------
                                // cable parts - end
                                // --------------------------
                            }
                        }
                    }
                    // Reached whether or not a preview was drawn. The loop always ends at the
                    // first incomplete span.
                    break;
                }
            } else {
                // get the measured points
                OPoint3D mp1 = null;
                OPoint3D mp2 = null;
                OPoint3D mp3 = null;
                // Later spans read three consecutive points, starting at the previous span's end.
                if (measuredPointsWorld.size() > index)
                    mp1 = measuredPointsWorld.get(index);
                if (measuredPointsWorld.size() > index + 1)
                    mp2 = measuredPointsWorld.get(index + 1);
                if (measuredPointsWorld.size() > index + 2)
                    mp3 = measuredPointsWorld.get(index + 2);

                // check if the 3 measurement points are available
                if (mp1 != null && mp2 != null && mp3 != null) {
                    // index then advances by 2, so that mp3 becomes the next span's start.
                    indicesMeasurePointsInUse.add("" + index);
                    indicesMeasurePointsInUse.add("" + (index + 1));

                    CatenaryCurve cc = Catenary.getCatenary3P(mp1, mp3, mp2);
                    if (cc != null)
                        lines.add(DrawUtil.createSpatialLine(cc));
                    else {
                        // add line 1
                        lines.add(DrawUtil.createSpatialLineFromPointPair(mp1, mp3));
                    }

                    // --------------------------
                    // cable parts - start
                    // --------------------------

                    for (int icsv = 0; icsv < numberOfCables - 1; icsv++) {
                        OPoint3D vector = vectors[icsv];

                        // move points
                        mp1 = mp1.add(vector).copy(true);
                        mp2 = mp2.add(vector).copy(true);
                        mp3 = mp3.add(vector).copy(true);
                        CatenaryCurve cc2 = Catenary.getCatenary3P(mp1, mp3, mp2);
                        if (cc2 != null)
                            lines.add(DrawUtil.createSpatialLine(cc2));
                        else
                            lines.add(DrawUtil.createSpatialLineFromPointPair(mp1, mp3));
                    }

                    // --------------------------
                    // cable parts - end
                    // --------------------------

                    index += 2;
                } else {
                    // The points mp1, mp2 or mp3 are not available. See if it is possible to show the semi final catenary
                    // based on the current cable vectors and the current mouse position.
                    if (pointsNotInUseByCatenary != null && mp1 != null && mousePointWorld != null) {
                        // check if semi final catenary possible
                        boolean availableCatenary = DrawUtil.canShowMouseLineWhenDrawingCables(
                                measuredPointsWorld, numberOfCables, mousePointWorld, crs);
                        // No new vectors are fetched here; the preview uses those of the first
                        // span.
                        if (availableCatenary == true) {
                            // Take the available measure points and the mouse point
                            if (mp2 != null) {
                                CatenaryCurve cc = Catenary.getCatenary3P(mp1, mousePointWorld, mp2);
                                if (cc != null)
                                    lines.add(DrawUtil.createSpatialLine(cc));
                                else
                                    lines.add(DrawUtil.createSpatialLineFromPointPair(mp1, mousePointWorld));

                                // --------------------------
                                // cable parts - start
                                // --------------------------

                                for (int icsv = 0; icsv < numberOfCables - 1; icsv++) {
                                    OPoint3D vector = vectors[icsv];

                                    // move points
                                    mp1 = mp1.add(vector).copy(true);
                                    mp2 = mp2.add(vector).copy(true);
                                    mousePointWorld = mousePointWorld.add(vector).copy(true);
                                    CatenaryCurve cc2 = Catenary.getCatenary3P(mp1, mousePointWorld, mp2);
                                    if (cc2 != null)
                                        lines.add(DrawUtil.createSpatialLine(cc2));
                                    else
                                        lines.add(DrawUtil.createSpatialLineFromPointPair(mp1, mousePointWorld));
                                }

                                // --------------------------
                                // cable parts - end
                                // --------------------------
                            } else {
                                // Only 1 measure point available
                                // Draw a straight cable line
                                lines.add(DrawUtil.createSpatialLineFromPointPair(mp1, mousePointWorld));

                                // --------------------------
                                // cable parts - start
                                // --------------------------

                                for (int icsv = 0; icsv < numberOfCables - 1; icsv++) {
                                    OPoint3D vector = vectors[icsv];

                                    // move points
                                    mp1 = mp1.add(vector).copy(true);
                                    mousePointWorld = mousePointWorld.add(vector).copy(true);
                                    lines.add(DrawUtil.createSpatialLineFromPointPair(mp1, mousePointWorld));
                                }

                                // --------------------------
                                // cable parts - end
                                // --------------------------
                            }
                        }
                    }
                    break;
                }
            }
        }

        // Filled only during live drawing. With a null list there is neither a mouse preview nor a
        // list of unused points.
        if (pointsNotInUseByCatenary != null) {
            // update the measure points not used by catenary
            for (int i = 0; i < measuredPointsWorld.size(); i++) {
                // Every index not recorded as in use is returned as an unused point and drawn as a
                // free handle.
                if (indicesMeasurePointsInUse.contains("" + i) == false)
                    pointsNotInUseByCatenary.add(measuredPointsWorld.get(i));
            }
        }

        return lines;
    }

    /**
     * Create the straight cable lines based on the given measurement points.
     *
     * @param measuredPointsWorld Measured points in world coordinate.
     * @return ArrayList of SpatialLine.
     */
    private static ArrayList<SpatialLine> createStraightCableLines(
            int numberOfCables, ArrayList<OPoint3D> measuredPointsWorld,
            String crs, OPoint3D mousePointWorld, ArrayList<OPoint3D> pointsNotInUseByCatenary) {
        // Same span walk as createCatenaryLines, but each span has two points. The first span
        // joins point 0 and point numberOfCables, and each later span joins two consecutive
        // points. Example with numberOfCables 3 and points 0 to 4: spans 0 to 3 and 3 to 4, each
        // drawn as 3 parallel lines. The loop then stops at 4.
        ArrayList<SpatialLine> lines = new ArrayList<>();
        ArrayList<String> indicesMeasurePointsInUse = new ArrayList<>();

        // numberOfCables must be at least 1. With 0, the first span would advance index by 0 and
        // the loop would not end.
        int index = 0;
        OPoint3D[] vectors = null;
        while (true) {
            if (vectors == null) {
                // get the measured points
                OPoint3D mp1 = null;
                OPoint3D mp2 = null;
                if (measuredPointsWorld.size() > index)
                    mp1 = measuredPointsWorld.get(index);
                if (measuredPointsWorld.size() > index + numberOfCables)
                    mp2 = measuredPointsWorld.get(index + numberOfCables);

                // check if the 2 measurement points are available
                if (mp1 != null && mp2 != null) {
                    // Only the start of each span is marked. Its end is marked when it starts the
                    // next span.
                    indicesMeasurePointsInUse.add("" + index);

                    // add line 1
                    lines.add(DrawUtil.createSpatialLineFromPointPair(mp1, mp2));

                    // --------------------------
                    // get cable vectors
                    // --------------------------

                    vectors = DrawUtil.getCableVectors(measuredPointsWorld, numberOfCables, mp1, indicesMeasurePointsInUse);

                    // --------------------------
                    // cable parts - start
                    // --------------------------

                    for (int icsv = 0; icsv < numberOfCables - 1; icsv++) {
                        // As in createCatenaryLines, the offsets add up from pass to pass, and
                        // vectors must hold at least numberOfCables - 1 entries.
                        OPoint3D vector = vectors[icsv];

                        // move points
                        mp1 = mp1.add(vector).copy(true);
                        mp2 = mp2.add(vector).copy(true);
                        lines.add(DrawUtil.createSpatialLineFromPointPair(mp1, mp2));
                    }

                    // --------------------------
                    // cable parts - end
                    // --------------------------

                    index += numberOfCables;
                } else {
                    // The points mp1, mp2 are not available. See if it is possible to show the semi final cable
                    // based on the current cable vectors and the current mouse position.
                    if (pointsNotInUseByCatenary != null && mp1 != null && mousePointWorld != null) {
                        // check if semi final catenary possible
                        boolean availableCatenary = DrawUtil.canShowMouseLineWhenDrawingCables(
                                measuredPointsWorld, numberOfCables, mousePointWorld, crs);

                        if (availableCatenary == true) {
                            // Draw a straight cable line
                            lines.add(DrawUtil.createSpatialLineFromPointPair(mp1, mousePointWorld));

                            // Fetched after the preview line is added, and without a used-index
                            // list, since no span is complete yet.
                            vectors = DrawUtil.getCableVectors(measuredPointsWorld, numberOfCables, mp1, null);

                            // --------------------------
                            // cable parts - start
                            // --------------------------

                            for (int icsv = 0; icsv < numberOfCables - 1; icsv++) {
                                OPoint3D vector = vectors[icsv];

                                // move points
                                mp1 = mp1.add(vector).copy(true);
                                mousePointWorld = mousePointWorld.add(vector).copy(true);
                                lines.add(DrawUtil.createSpatialLineFromPointPair(mp1, mousePointWorld));
                            }

                            // --------------------------
                            // cable parts - end
                            // --------------------------
                        }
                    }
                    break;
                }
            } else {
                // get the measured points
                OPoint3D mp1 = null;
                OPoint3D mp2 = null;
                // Later spans join consecutive points and reuse the vectors of the first span.
                if (measuredPointsWorld.size() > index)
                    mp1 = measuredPointsWorld.get(index);
                if (measuredPointsWorld.size() > index + 1)
                    mp2 = measuredPointsWorld.get(index + 1);

                // check if the 2 measurement points are available
                if (mp1 != null && mp2 != null) {
                    indicesMeasurePointsInUse.add("" + index);

                    // add line 1
                    lines.add(DrawUtil.createSpatialLineFromPointPair(mp1, mp2));

                    // --------------------------
                    // cable parts - start
                    // --------------------------

                    for (int icsv = 0; icsv < numberOfCables - 1; icsv++) {
                        OPoint3D vector = vectors[icsv];

                        // move points
                        mp1 = mp1.add(vector).copy(true);
                        mp2 = mp2.add(vector).copy(true);
                        lines.add(DrawUtil.createSpatialLineFromPointPair(mp1, mp2));
                    }

                    // --------------------------
                    // cable parts - end
                    // --------------------------

                    index++;
                } else {
                    // The points mp1, mp2 are not available. See if it is possible to show the semi final cable
                    // based on the current cable vectors and the current mouse position.
                    if (pointsNotInUseByCatenary != null && mp1 != null && mousePointWorld != null) {
                        // check if semi final catenary possible
                        boolean availableCatenary = DrawUtil.canShowMouseLineWhenDrawingCables(
                                measuredPointsWorld, numberOfCables, mousePointWorld, crs);

                        // No new vectors are fetched; the preview uses those of the first span.
                        if (availableCatenary == true) {
                            // Draw a straight cable line
                            lines.add(DrawUtil.createSpatialLineFromPointPair(mp1, mousePointWorld));

                            // --------------------------
                            // cable parts - start
                            // --------------------------

                            for (int icsv = 0; icsv < numberOfCables - 1; icsv++) {
                                OPoint3D vector = vectors[icsv];

                                // move points
                                mp1 = mp1.add(vector).copy(true);
                                mousePointWorld = mousePointWorld.add(vector).copy(true);
                                lines.add(DrawUtil.createSpatialLineFromPointPair(mp1, mousePointWorld));
                            }

                            // --------------------------
                            // cable parts - end
                            // --------------------------
                        }
                    }
                    break;
                }
            }
        }

        // Only live drawing passes a list. The stored result skips this step and the mouse
        // preview.
        if (pointsNotInUseByCatenary != null) {
            // update the measure points not used by catenary
            for (int i = 0; i < measuredPointsWorld.size(); i++) {
                if (indicesMeasurePointsInUse.contains("" + i) == false)
                    pointsNotInUseByCatenary.add(measuredPointsWorld.get(i));
            }
        }

        return lines;
    }

    /**
     * Draw this measurement on the viewer.
     *
     * @param g              Graphics2D object.
     * @param viewer         viewer component.
     * @param measurePoints  list of PointMeasurement.
     * @param viewerMeasure  list of ViewerMeasurement.
     * @param projection     projection of the viewer.
     * @param crs            CRS of the viewer.
     * @param mousePointWorld the mouse point in world coordinate (optional, can be null).
     * @param mousePointCrs the mouse point in viewer coordinates in pixels.
     * @param rectViewer      rect of the viewer in pixels.
     * @param attributes      measure graphic attributes.
     * @param isInMeasureSelectionPhase not used by this control.
     * @param isAnimation not used by this control.
     * @param hasError not used by this control.
     */
    @Override
    public void drawMeasurement(
            Graphics2D g,
            ViewerComponent viewer,
            PointMeasurement[] measurePoints,
            ViewerMeasurement[] viewerMeasure,
            ViewProjection projection,
            String crs,
            OPoint3D mousePointWorld,
            Point mousePointCrs,
            Rectangle rectViewer,
            GraphicAttributes attributes,
            boolean isInMeasureSelectionPhase,
            boolean isAnimation,
            boolean hasError) {
        // Once results exist, only the stored lines are drawn; the clicked points and the mouse
        // are ignored.
        if (hasResults() == true) {
            // draw the measure objects
            for (int i = 0; i < this.measureObjects.length; i++) {
                MeasureObject mo = this.measureObjects[i];
                // Stored objects are in MeasureManager.INTERN_CRS. The transformed object is used
                // only for this draw, and the array entry is not replaced.
                mo = mo.transformTo(crs);
                SpatialObject so = mo.getObject();
                DrawGraphicsUtil.drawSpatialLine(so, projection, g, attributes.getLineColor(), attributes.getLineComposite(), attributes.getLineStroke());
            }
        } else {
            if (measurePoints.length > 0) {
                // If no measure is active, or both viewers agree, the lines are built once and
                // stored as the result. Otherwise, in one viewer, they are only previewed.
                if (manager.getMeasureActive() == false
                        || DrawUtil.measureIn2ViewersOK(manager, viewerMeasure, measurePoints) == true) {
                    ArrayList<MeasureObject> measureObjectsTemp = new ArrayList<>();

                    // If no world positions come back, the result is still stored, as an empty
                    // array.
                    ArrayList<OPoint3D> measuredPointsWorld = DrawUtil.getWorldPositions(measurePoints, crs);
                    if (measuredPointsWorld.size() > 0) {
                        // get the number of cables
                        int numberOfCables = DrawUtil.getNumberOfCables(measuredPointsWorld, crs);

                        // Passing null means no mouse preview and no unused-point list, so the
                        // stored result holds only spans made of clicked points.
                        ArrayList<SpatialLine> lines = null;
                        if (manager.getCatenaryStraightLine() == false)
                            lines = createCatenaryLines(numberOfCables, measuredPointsWorld, crs, mousePointWorld, null);
                        else
                            lines = createStraightCableLines(numberOfCables, measuredPointsWorld, crs, mousePointWorld, null);

                        for (int i = 0; i < lines.size(); i++)
                            measureObjectsTemp.add(MeasureObjectUtil.getMeasureObjectLineFromSpatialLine(
                                    lines.get(i), crs, MeasureManager.INTERN_CRS));
                    }
                    // set the results
                    this.crs = MeasureManager.INTERN_CRS;
                    // crs is set even for an empty result, and hasResults checks crs only. From
                    // here on the stored lines are drawn instead of the preview.
                    this.measureObjects = measureObjectsTemp.toArray(new MeasureObject[]{});

                    // Focus uses the last line, which is the last cable of the last span.
                    if (this.measureObjects.length > 0) {
                        // focus all
                        manager.focusAllViews(measureObjects[measureObjects.length - 1].getCRSCoordinateForFocusViews(manager));
                    }

                    // Must come after measureObjects is set, since setLabels reads its length.
                    setLabels();

                    manager.refresh(true);
                    // Returns before the two-viewer handles below, so they are not drawn on the
                    // pass that stores the result.
                    return;
                } else if (manager.isMeasureIn1Viewer()) {
                    // Preview path, reached only while a measure is active and the two-viewer
                    // check fails. Nothing is stored, and the lines are rebuilt on every draw.
                    ArrayList<OPoint3D> measuredPointsWorld = DrawUtil.getWorldPositions(measurePoints, crs);
                    if (measuredPointsWorld.size() > 0) {
                        // get the number of cables
                        int numberOfCables = DrawUtil.getNumberOfCables(measuredPointsWorld, crs);

                        ArrayList<SpatialLine> lines;
                        // A non-null list turns on the mouse preview and collects the points not
                        // marked as in use, which are drawn as handles below.
                        ArrayList<OPoint3D> pointsNotInUseByCatenary = new ArrayList<>();
                        if (manager.getCatenaryStraightLine() == false)
                            lines = createCatenaryLines(numberOfCables, measuredPointsWorld, crs, mousePointWorld, pointsNotInUseByCatenary);
                        else
                            lines = createStraightCableLines(numberOfCables, measuredPointsWorld, crs, mousePointWorld, pointsNotInUseByCatenary);

                        // draw the spatial lines
                        for (int i = 0; i < lines.size(); i++) {
                            SpatialLine sl = lines.get(i);
                            DrawGraphicsUtil.drawSpatialLine(sl, projection, g, attributes.getLineColor(), attributes.getLineComposite(), attributes.getLineStroke());
                        }

                        // draw the unused measure points
                        DrawGraphicsUtil.drawHandleImagesWhenMeasureIn1Viewer(pointsNotInUseByCatenary, projection, g,
                                rectViewer, attributes.getHandler(), attributes.getHandlerComposite());
                    }
                }
            }

            // Reached after a preview, or when there are no measure points yet.
            if (manager.isMeasureIn1Viewer() == false)
                DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(viewerMeasure, projection, g, rectViewer, attributes.getHandler(), attributes.getHandlerComposite());
        }
    }

    /**
     * Get the crs used for the drawing of the measure.
     *
     * @return crs as a string.
     */
    @Override
    public String getCRS() {
        return crs;
    }

    /**
     * Returns true if the measurement can be stopped.
     *
     * @return true.
     */
    @Override
    public boolean canStopMeasurement() {
        return true;
    }

    //***************************
    // measure on map2D
    //***************************

    /**
     * Returns true if it is possible to measure on a 2D map.
     *
     * @return false.
     */
    @Override
    public boolean isMeasureOnMap2DPossible() {
        return false;
    }

    /**
     * Set available actions for measurement on a Map2D.
     *
     * @param actions
     */
    @Override
    public void getMeasureMap2Actions(Measure2DActions actions) {
    }

    /**
     * Draw measure on a Map2D.
     *
     * @param g
     * @param measurePoints
     * @param def
     * @param graphicsTransform
     * @param mousePointWorld
     * @param measureAttributes
     */
    @Override
    public void drawOnMap2D(Graphics2D g, PointMeasurement[] measurePoints,
                            ViewDefinition def, AffineTransform graphicsTransform, OPoint3D mousePointWorld,
                            GraphicAttributes measureAttributes) {
        // Only stored results are drawn on a 2D map; there is no preview there.
        if (hasResults() == true) {
            // draw the measure objects
            for (int i = 0; i < this.measureObjects.length; i++) {
                MeasureObject mo = this.measureObjects[i];
                // Transformed to the map's CRS for this draw only; the stored object stays in the
                // intern CRS.
                mo = mo.transformTo(def.getCRS());
                SpatialObject so = mo.getObject();
                DrawGraphicsUtil.drawSpatialLineOnMap2D(so, graphicsTransform, g,
                        measureAttributes.getLineColor(),
                        measureAttributes.getLineComposite(),
                        measureAttributes.getLineStroke());
            }
        }
    }


    //***************************
    // getter / setter
    //***************************

    /**
     * Get the measure objects.
     *
     * @return null.
     */
    @Override
    public MeasureObject[] getMeasureObjects() {
        // Returns null even when results exist. The stored lines are available through
        // getSpatialObject and getSpatialObjects.
        return null;
    }

    /**
     * Get measure object.
     *
     * @param crs CRS to transform to.
     * @return the combined line measure object, or null if there are no results.
     */
    @Override
    public MeasureObject getSpatialObject(String crs) {
        // Joins all cable lines of all spans into one measure object in the requested CRS.
        if (hasResults() == true)
            return MeasureObjectUtil.getMeasureObjectLineFromMultipleMeasureObjectLines(this.measureObjects, crs);
        else
            return null;
    }

    /**
     * Get measure object.
     *
     * @param pos   position.
     * @param crs   CRS to transform to.
     * @return null.
     */
    @Override
    public MeasureObject getSpatialObject2(int pos, String crs) {
        return null;
    }

    /**
     * Get list of measure objects.
     *
     * @param measureObjectType type of measure object (ignored).
     * @param crs               CRS to transform to.
     * @return list of measure objects, or null if there are no results.
     */
    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int measureObjectType, String crs) {
        // Returns the stored lines as separate objects in the requested CRS; measureObjectType is
        // not read.
        if (hasResults() == true)
            return MeasureObjectUtil.getListMeasureObjectLinesFromMultipleMeasureObjectLines(this.measureObjects, crs);
        else
            return null;
    }

    /**
     * Get detected features.
     *
     * @return null.
     */
    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }

    /**
     * Check when measuring in 2 viewers.
     *
     * @param vm list of ViewerMeasurement
     * @return false.
     */
    @Override
    public boolean checkWhenMeasureIn2Viewers(
            List<ViewerMeasurement> vm) {
        return false;
    }

    /**
     * Drag and drop measure handle management.
     *
     * @param viewer
     * @param viewerMeasure
     * @param event
     * @return false.
     */
    @Override
    public boolean canReplaceMeasureHandle(
            ViewerComponent viewer, ViewerMeasurement[] viewerMeasure, MouseEvent event) {
        return false;
    }

    /**
     * Drag and drop measure handle management.
     *
     * @param viewer
     * @param viewerMeasure
     * @param e
     */
    @Override
    public void replaceMeasureHandle(ViewerComponent viewer, ViewerMeasurement[] viewerMeasure, MouseEvent e) {
    }

    /**
     * Remove a measure handle.
     *
     * @param viewerComp
     * @param event
     * @return false.
     */
    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent viewerComp, MouseEvent event) {
        return false;
    }

    /**
     * Remove measure handle.
     *
     * @param viewerComp
     * @param event
     */
    @Override
    public void removeMeasureHandle(ViewerComponent viewerComp, MouseEvent event) {
    }

    /**
     * Check if double click can stop measurement.
     *
     * @param pointMeasurements
     */
    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> pointMeasurements) {
        return true;
    }

    /**
     * Line segment check; always false for this control.
     *
     * @param viewerComponent
     * @param viewerMeasure
     * @param e
     */
    @Override
    public boolean aboveLineSegment(ViewerComponent viewerComponent, ViewerMeasurement[] viewerMeasure,
                                    MouseEvent e) {
        return false;
    }

    /**
     * Add point to 2D measurement; not supported by this control.
     *
     * @param viewerComponent
     * @param viewerMeasure
     * @param e
     */
    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer viewerComponent, ViewerMeasurement[] viewerMeasure,
                                                MouseEvent e) {
        return false;
    }

    /**
     * Sets the measurement saved.
     */
    @Override
    public void setSaved() {
        this.saved = true;
    }

    /**
     * Clears the saved state of the measurement.
     */
    @Override
    public void clearSaved() {
        this.saved = false;
    }

    /**
     * Returns true if the measurement is already saved.
     *
     * @return the saved state.
     */
    @Override
    public boolean isSaved() {
        return this.saved;
    }

    /**
     * Set a new spatial object; not used by this control.
     *
     * @param saveCRS
     * @param object
     */
    @Override
    public void setNewSpatialObject(String saveCRS, SpatialObject object) {
    }

    /**
     * Changed measure options.
     */
    @Override
    public void changedMeasureOptions() {
    }


    @Override
    public SpatialBox getDisplayBox(String saveCRS) {
        return null;
    }

    @Override
    public void setDisplayBox(SpatialBox dBox) {
    }

    @Override
    public void createPointCloudSelection() {
    }


    @Override
    public DisplayHotspotList getDisplayHandles(String crs) {
        return null;
    }

    /**
     * Get pixel points.
     */
    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }

    //***************************
    // analysis
    //***************************

    /**
     * Get a formula value for a certain attribute.
     * Only the linear reference and center Z formulas give a value.
     */
    @Override
    public Double getAttributeFormula(int type, String onCRS, MapViewer viewer) {
        // Only types 67 and 76 to 82 return a value, and each is taken from the manager. Every
        // other type, listed or not, gives null.
        if (hasResults() == false)
            return null;

        // The branches that return null give the same result as the final return. Only the
        // branches that ask the manager change the outcome.
        if (type == MeasureAttributeFunction.POINT1_X)
            return null;
        else if (type == MeasureAttributeFunction.POINT1_Y)
            return null;
        else if (type == MeasureAttributeFunction.POINT1_Z)
            return null;
        else if (type == MeasureAttributeFunction.POINT1_GROUND_HEIGHT)
            return null;
        else if (type == MeasureAttributeFunction.POINT2_X)
            return null;
        else if (type == MeasureAttributeFunction.POINT2_Y)
            return null;
        else if (type == MeasureAttributeFunction.POINT2_Z)
            return null;
        else if (type == MeasureAttributeFunction.POINT2_GROUND_HEIGHT)
            return null;
        else if (type == MeasureAttributeFunction.DISTANCE_XYZ)
            return null;
        else if (type == MeasureAttributeFunction.DISTANCE_XY)
            return null;
        else if (type == MeasureAttributeFunction.DISTANCE_X)
            return null;
        else if (type == MeasureAttributeFunction.DISTANCE_Y)
            return null;
        else if (type == MeasureAttributeFunction.DISTANCE_Z)
            return null;
        else if (type == MeasureAttributeFunction.LENGTH_XYZ)
            return null;
        else if (type == MeasureAttributeFunction.LENGTH_XY)
            return null;
        else if (type == MeasureAttributeFunction.LENGTH_Z)
            return null;
        else if (type == MeasureAttributeFunction.AREA_XYZ)
            return null;
        else if (type == MeasureAttributeFunction.AREA_XY)
            return null;
        else if (type == MeasureAttributeFunction.SLOPE)
            return null;
        else if (type == MeasureAttributeFunction.SLANT)
            return null;
        else if (type == MeasureAttributeFunction.DISTANCE_OVER_CURVE)
            return null;
        else if (type == MeasureAttributeFunction.CLEARANCE)
            return null;
        else if (type == MeasureAttributeFunction.SPAN)
            return null;
        else if (type == MeasureAttributeFunction.LREF_LENGTH)
            return manager.getLinearReferenceAttributeFormulaLength();
        else if (type == MeasureAttributeFunction.WIDTH_RAIL)
            return null;
        else if (type == MeasureAttributeFunction.LENGTH_XYZ_2)
            return null;
        else if (type == MeasureAttributeFunction.LENGTH_XY_2)
            return null;
        else if (type == MeasureAttributeFunction.LENGTH_Z_2)
            return null;
        else if (type == MeasureAttributeFunction.RADIUS_CIRCLE)
            return null;
        else if (type == MeasureAttributeFunction.CENTER_POINT_X)
            return null;
        else if (type == MeasureAttributeFunction.CENTER_POINT_Y)
            return null;
        else if (type == MeasureAttributeFunction.CENTER_POINT_Z)
            return null;
        else if (type == MeasureAttributeFunction.LREF_DISTANCE_XYZ)
            return manager.getLinearReferenceAttributeFormulaDistanceXYZ();
        else if (type == MeasureAttributeFunction.LREF_DISTANCE_XY)
            return manager.getLinearReferenceAttributeFormulaDistanceXY();
        else if (type == MeasureAttributeFunction.LREF_DISTANCE_Z)
            return manager.getLinearReferenceAttributeFormulaDistanceZ();
        else if (type == MeasureAttributeFunction.LREF_TIMESTAMP)
            return manager.getLinearReferenceAttributeFormulaTimestamp();
        else if (type == MeasureAttributeFunction.CENTER_Z_RANGE)
            return manager.getCenterZRangeAttributeFormula();
        else if (type == MeasureAttributeFunction.CENTER_Z_MIN)
            return manager.getCenterZMinAttributeFormula();
        else if (type == MeasureAttributeFunction.CENTER_Z_MAX)
            return manager.getCenterZMaxAttributeFormula();
        else if (type == MeasureAttributeFunction.POINT3_X)
            return null;
        else if (type == MeasureAttributeFunction.POINT4_X)
            return null;
        else if (type == MeasureAttributeFunction.POINT5_X)
            return null;
        else if (type == MeasureAttributeFunction.POINT6_X)
            return null;
        else if (type == MeasureAttributeFunction.POINT7_X)
            return null;
        else if (type == MeasureAttributeFunction.POINT8_X)
            return null;
        else if (type == MeasureAttributeFunction.POINT9_X)
            return null;
        else if (type == MeasureAttributeFunction.POINT10_X)
            return null;
        else if (type == MeasureAttributeFunction.POINT11_X)
            return null;
        else if (type == MeasureAttributeFunction.POINT12_X)
            return null;
        else if (type == MeasureAttributeFunction.POINT13_X)
            return null;
        else if (type == MeasureAttributeFunction.POINT14_X)
            return null;
        else if (type == MeasureAttributeFunction.POINT15_X)
            return null;
        else if (type == MeasureAttributeFunction.POINT16_X)
            return null;
        else if (type == MeasureAttributeFunction.POINT17_X)
            return null;
        else if (type == MeasureAttributeFunction.POINT18_X)
            return null;
        else if (type == MeasureAttributeFunction.POINT19_X)
            return null;
        else if (type == MeasureAttributeFunction.POINT20_X)
            return null;
        else if (type == MeasureAttributeFunction.POINT3_Y)
            return null;
        else if (type == MeasureAttributeFunction.POINT4_Y)
            return null;
        else if (type == MeasureAttributeFunction.POINT5_Y)
            return null;
        else if (type == MeasureAttributeFunction.POINT6_Y)
            return null;
        else if (type == MeasureAttributeFunction.POINT7_Y)
            return null;
        else if (type == MeasureAttributeFunction.POINT8_Y)
            return null;
        else if (type == MeasureAttributeFunction.POINT9_Y)
            return null;
        else if (type == MeasureAttributeFunction.POINT10_Y)
            return null;
        else if (type == MeasureAttributeFunction.POINT11_Y)
            return null;
        else if (type == MeasureAttributeFunction.POINT12_Y)
            return null;
        else if (type == MeasureAttributeFunction.POINT13_Y)
            return null;
        else if (type == MeasureAttributeFunction.POINT14_Y)
            return null;
        else if (type == MeasureAttributeFunction.POINT15_Y)
            return null;
        else if (type == MeasureAttributeFunction.POINT16_Y)
            return null;
        else if (type == MeasureAttributeFunction.POINT17_Y)
            return null;
        else if (type == MeasureAttributeFunction.POINT18_Y)
            return null;
        else if (type == MeasureAttributeFunction.POINT19_Y)
            return null;
        else if (type == MeasureAttributeFunction.POINT20_Y)
            return null;
        else if (type == MeasureAttributeFunction.POINT3_Z)
            return null;
        else if (type == MeasureAttributeFunction.POINT4_Z)
            return null;
        else if (type == MeasureAttributeFunction.POINT5_Z)
            return null;
        else if (type == MeasureAttributeFunction.POINT6_Z)
            return null;
        else if (type == MeasureAttributeFunction.POINT7_Z)
            return null;
        else if (type == MeasureAttributeFunction.POINT8_Z)
            return null;
        else if (type == MeasureAttributeFunction.POINT9_Z)
            return null;
        else if (type == MeasureAttributeFunction.POINT10_Z)
            return null;
        else if (type == MeasureAttributeFunction.POINT11_Z)
            return null;
        else if (type == MeasureAttributeFunction.POINT12_Z)
            return null;
        else if (type == MeasureAttributeFunction.POINT13_Z)
            return null;
        else if (type == MeasureAttributeFunction.POINT14_Z)
            return null;
        else if (type == MeasureAttributeFunction.POINT15_Z)
            return null;
        else if (type == MeasureAttributeFunction.POINT16_Z)
            return null;
        else if (type == MeasureAttributeFunction.POINT17_Z)
            return null;
        else if (type == MeasureAttributeFunction.POINT18_Z)
            return null;
        else if (type == MeasureAttributeFunction.POINT19_Z)
            return null;
        else if (type == MeasureAttributeFunction.POINT20_Z)
            return null;
        else if (type == MeasureAttributeFunction.ANGLE)
            return null;

        return null;
    }

    /**
     * Get a formula integer value for a certain attribute.
     *
     * @param type
     * @return null.
     */
    @Override
    public Integer getAttributeFormulaInt(int type) {
        if (hasResults() == false)
            return null;

        if (type == MeasureAttributeFunction.ATTACHMENTS)
            return null;
        // Always null, with or without results.
        return null;
    }

    /**
     * Get measure attribute functions.
     *
     * @return null.
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions() {
        return null;
    }
}
