/*
 * A pipeline measurement control. It collects two or more clicked points, hands them to a
 * semi-automated detector and keeps the detected lines as the measurement. drawMeasurement drives
 * the whole lifecycle as well as painting. While no results exist, it draws the clicked points,
 * and once enough are present it starts the detector. It then paints the detector's intermediate
 * output, and when the detector reports results it harvests them into the main, top and bottom
 * lines, the center points and center line, and the shape area. Setting crs at harvest time is
 * what makes hasResults true, and every later paint, info panel, getter and attribute formula
 * reads those fields.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.detection.DetectionManager;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbit.core.spath.SPath;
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
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * Snapped pipeline with multiple clicks
 *
 */

public class MeasureMultiplePipelineSnap extends MeasureControl {

    /**
     * Shared manager used for display units, info rows, view export, point-cloud selection,
     * focusing views and repainting; it is passed into both helpers in the constructor.
     */
    private MeasureManager measureManager;

    /**
     * Detector wrapper built for the pipeline feature type. Its busy, intermediate-drawing,
     * has-results and clear cycle decides which branch drawMeasurement takes on each paint.
     */
    private SemiAutomated semiAutomated;

    /**
     * Null until drawMeasurement harvests detection results, then MeasureManager.INTERN_CRS. It
     * doubles as the results flag tested by hasResults, and every stored geometry and center point
     * position is held in this CRS.
     */
    private String crs = null;

    //main line
    private MeasureObject mainLine;

    // top line as LINESTRING
    private MeasureObject topLine;

    // bottom line as LINESTRING
    private MeasureObject bottomLine;

    // center points as POINT
    private ArrayList<MeasureObject> centerPoints;

    //center points position for graphic display
    private ArrayList<OPoint3D> centerPointPositions;

    // center line as LINESTRING computed from center points
    private MeasureObject centerLine;

    /**
     * Shape returned by the detector under the response key "shape", held in crs; it is drawn as
     * an area and attached to the primary object as its "shape" attribute.
     */
    private SpatialArea shapeArea;

    //the path of the exported view for the point cloud selection
    private String selectionFilePath;


    //contains label values for all labels
    private HashMap<String,String> labelValues;

    /** True if the saved method has been called previously in the process. */
    private boolean saved;

    /**
     * Helper that receives all handle editing calls (replace, remove, segment hit and point
     * insertion), built with this control and false as arguments.
     */
    private EditUtil editUtil;

    /**
     * Create an instance of this measure control.
     * @param measureManager MeasureManager
     */
    public MeasureMultiplePipelineSnap(MeasureManager measureManager) {
        // The manager must be stored before the helpers are built, since both take it as an
        // argument.
        this.measureManager = measureManager;

        this.editUtil = new EditUtil(measureManager,this,false);
        // The detector is bound to the pipeline feature type here, the same type used for the
        // measure type and for selection files in drawMeasurement.
        this.semiAutomated = new SemiAutomated(measureManager,DetectorManager.FEATURETYPE_PIPELINE);
        // Created once and only ever cleared afterwards, so getInfoProperties, setLabels and the
        // label drawing can read it without a null check.
        labelValues = new HashMap<String, String>();
    }

    /**
     * Reports this control as a line type measurement.
     */
    @Override
    public int getType() {
        return MeasureControlType.LINE;
    }

    /**
     * Spatial type obtained from DetectorManager for the pipeline feature type with 0 as its
     * second argument.
     */
    @Override
    public int getMeasureType() {
        return DetectorManager.getSpatialType(DetectorManager.FEATURETYPE_PIPELINE, 0);
    }

    @Override
    public int getMode() {
        return 78;
    }

    /**
     * The description is the same localized title that getTitle returns.
     */
    @Override
    public String getDescription() {
        return getTitle();
    }

    /**
     * Get title of measurement.
     * @return Title.
     */
    public static String getTitle() {
        // Looks up the localized title by key; the English text is the fallback passed along with
        // the key.
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.multiple.pipeline.snap",
                "Snapped pipeline with multiple clicks");
    }

    /**
     * Clicks are refused while the detector reports busy, so the clicked points cannot change
     * while a detection started from them is running.
     */
    @Override
    public boolean acceptsMeasureClick() {
        if(semiAutomated.busy()) {
            return false;
        }
        return true;
    }

    @Override
    public void clearResults(int measureStepId) {
        // Step 0 drops the three detected lines and step 1 drops the center points, their
        // positions and the center line. Neither step touches crs, so hasResults stays true and
        // the remaining parts keep being drawn. Any other id performs the full reset.
        if(measureStepId == 0) {
            mainLine = null;
            topLine = null;
            bottomLine = null;
        } else if (measureStepId == 1) {
            centerPoints = null;
            centerPointPositions = null;
            centerLine = null;

        } else {
            // The full reset stops the detector and nulls crs, so hasResults becomes false and the
            // next paint goes back to collecting clicks or watching the detector.
            semiAutomated.stop();
            crs = null;
            mainLine = null;
            topLine = null;
            bottomLine = null;
            centerPoints = null;
            centerPointPositions = null;
            centerLine = null;
            shapeArea = null;
            selectionFilePath = null;
            // Cleared instead of nulled, keeping the invariant that labelValues is never null.
            labelValues.clear();
            // Also resets the flag set by setSaved, so a fresh measurement starts unsaved.
            saved = false;
        }
    }

    /**
     * Builds the rows for the result panel, either as empty placeholders before results or from
     * labelValues afterwards. In both cases the list is padded up to
     * MeasureManager.MAX_LABELS_RESULT entries.
     */
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double error, boolean errorMode) {
        // Before results, the rows carry labels with no values, so the panel shows the same row
        // layout as with results. The linear reference and center Z range helpers get true here
        // and false in the filled case.
        if(!hasResults()) {
            ArrayList<InfoProperty> list = new ArrayList<InfoProperty>();
            list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxy",
                    "Length XY")));
            list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz",
                    "Length XYZ")));
            list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenz",
                    "Length Z")));
            measureManager.addLinearReferenceInfoProperty(list,true);
            measureManager.addCenterZRangeInfoProperty(list,true);
            // In errorMode the Error row is replaced by a default row; otherwise an empty Error
            // row is shown. The filled case below uses the same rule.
            if(!errorMode) {
                list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error",
                        "Error")));
            } else {
                list.add(InfoProperty.getDefaultInfoProperty());
            }
            // Pads with default rows until the list reaches MAX_LABELS_RESULT. For example, if the
            // limit were 10 and six rows exist, four defaults are added; if the list is already at
            // or past the limit, nothing is added.
            for(int i = list.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
                list.add(InfoProperty.getDefaultInfoProperty());
            }
            return list;
        }

        // The values are strings already formatted by setLabels. A key missing from the map yields
        // null, and that row is then left out rather than shown empty, so rows can shift position.
        String lengthXYZValue = labelValues.get("lengthXYZ");
        String lengthXYValue = labelValues.get("lengthXY");
        String lengthZValue = labelValues.get("lengthZ");

        ArrayList<InfoProperty> list = new ArrayList<InfoProperty>();
        //add info properties for the available values
        if(lengthXYValue != null) {
            // Rows are added in the order XY, XYZ, Z, and each carries the suffix of the manager's
            // current display unit.
            list.add(new InfoProperty("lengthXY",
                    Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxy", "Length XY"),
                    lengthXYValue, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        }
        if(lengthXYZValue != null) {
            list.add(new InfoProperty("lengthXYZ",
                    Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz", "Length XYZ"),
                    lengthXYZValue, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        }
        if(lengthZValue != null) {
            list.add(new InfoProperty("lengthZ",
                    Settings.getLanguage("ext_panorama.measure.control.panel.label.lenz", "Length Z"),
                    lengthZValue, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        }
        measureManager.addLinearReferenceInfoProperty(list,false);
        measureManager.addCenterZRangeInfoProperty(list,false);
        if(!errorMode) {
            // The error value passed in is formatted with 3 as the digit argument to
            // Numbers.doubleToString and has no unit suffix.
            list.add(new InfoProperty("errorXYZ",
                    Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"),
                    Numbers.doubleToString(error,3),""));
        } else {
            list.add(InfoProperty.getDefaultInfoProperty());
        }
        // Same padding as the empty branch, so both branches return lists of at least
        // MAX_LABELS_RESULT entries.
        for(int i = list.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
            list.add(InfoProperty.getDefaultInfoProperty());
        }
        return list;
    }


    /**
     * Picks the object that represents the measurement, in the priority order main line, center
     * line, top line, bottom line, and returns null if none exist. Labels, attribute formulas,
     * view focusing and the point-cloud selection all go through this choice.
     */
    private MeasureObject getPrimaryMeasureObject() {
        if(mainLine != null) {
            return mainLine;
        } else if(centerLine != null) {
            return centerLine;
        } else if(topLine != null) {
            return topLine;
        } else if(bottomLine != null) {
            return bottomLine;
        }
        return null;
    }

    @Override
    public void setLabels() {
        // Clearing first means no stale lengths survive when there is no primary object;
        // getInfoProperties then skips those rows.
        labelValues.clear();
        MeasureObject spObj = getPrimaryMeasureObject();
        if(spObj != null) {
            // Lengths are computed in the internal CRS. As read here, index 0 holds the XYZ
            // length, 1 the XY length and 2 the Z length.
            double[] velocity = MeasureObjectUtil.calculateLengths(spObj,MeasureManager.INTERN_CRS);

            // Each length is converted to a display string by the manager with 3 as the digit
            // argument and false as the flag.
            String lengthXYZValue = measureManager.getUnitValue1(velocity[0],3,false);
            labelValues.put("lengthXYZ",lengthXYZValue);
            String lengthXYValue = measureManager.getUnitValue1(velocity[1],3,false);
            labelValues.put("lengthXY",lengthXYValue);
            String lengthZValue = measureManager.getUnitValue1(velocity[2],3,false);
            labelValues.put("lengthZ",lengthZValue);

            // Hands the primary object's bounds coordinate to the manager after the lengths are
            // stored.
            measureManager.setBoundsCoordinate(spObj.getCRSCoordinateFromBounds());
        }
    }

    @Override
    public boolean hasResults() {
        // Results exist exactly when crs is set. That happens only at harvest time in
        // drawMeasurement and is undone only by the full reset in clearResults.
        if(crs != null) {
            return true;
        }
        return false;
    }

    /**
     * Four branches in order: draw the stored results; let the detector paint its intermediate
     * state; harvest finished detection results into fields; or handle the click phase, which
     * either starts the detector or draws the points clicked so far.
     */
    @Override
    public void drawMeasurement(Graphics2D g2d, ViewerComponent component,
                                PointMeasurement[] measurements,
                                ViewerMeasurement[] viewerMeasurements,
                                ViewProjection projection, String displayCRS,
                                OPoint3D lastPosition, Point mousePosition,
                                Rectangle paintRectangle,GraphicAttributes graphicAttributes,
                                boolean checkHideMeasures, boolean checkPointBlocked,
                                boolean checkAttributesHideLabels)
    {

        if(hasResults()) {

            // Stored geometry stays in crs and is transformed to the display CRS on every paint.
            // Only the main line gets a label, which shows the XYZ length from labelValues.
            if(mainLine != null) {
                SpatialObject displayLine =
                        mainLine.transformTo(displayCRS).getObject();
                DrawGraphicsUtil.drawSpatialLine(displayLine, projection, g2d,graphicAttributes.getLineColor(),
                        graphicAttributes.getLineComposite(),graphicAttributes.getLineStroke());
                DrawGraphicsUtil.drawLimitedSpatialPoints(component,displayLine, projection, mousePosition, g2d,
                        graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite(),graphicAttributes.getLimitedImageValue());
                if(graphicAttributes.showLabels()) {
                    DrawGraphicsUtil.drawLineLabel(measureManager, displayLine, projection, g2d,
                            DrawUtil.getLabel(measureManager,labelValues,"lengthXYZ",1),
                            graphicAttributes.getTextColorLabels(),
                            graphicAttributes.getFontLabels(),
                            graphicAttributes.getFillColorLabels(),
                            graphicAttributes.getFillCompositeLabels(),
                            graphicAttributes.getOutlineColorLabels(),
                            graphicAttributes.getOutlineCompositeLabels(),graphicAttributes.getOutlineStrokeLabels());
                }
            }


            // The top line is drawn with its point handles but without a label.
            if(topLine != null) {
                SpatialObject displayLine =
                        topLine.transformTo(displayCRS).getObject();
                DrawGraphicsUtil.drawSpatialLine(displayLine, projection, g2d,graphicAttributes.getLineColor(),
                        graphicAttributes.getLineComposite(),graphicAttributes.getLineStroke());
                DrawGraphicsUtil.drawLimitedSpatialPoints(component,displayLine, projection, mousePosition, g2d,
                        graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite(),graphicAttributes.getLimitedImageValue());
            }


            // Same drawing as the top line, with the same line attributes.
            if(bottomLine != null) {
                SpatialObject displayLine =
                        bottomLine.transformTo(displayCRS).getObject();
                DrawGraphicsUtil.drawSpatialLine(displayLine, projection, g2d,graphicAttributes.getLineColor(),
                        graphicAttributes.getLineComposite(),graphicAttributes.getLineStroke());
                DrawGraphicsUtil.drawLimitedSpatialPoints(component,displayLine, projection, mousePosition, g2d,
                        graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite(),graphicAttributes.getLimitedImageValue());
            }


            // Each center point position is transformed from crs to the display CRS and drawn as a
            // small rectangle; the positions themselves are not changed.
            if(centerPointPositions != null) {
                for(int i = 0; i < centerPointPositions.size(); i++) {
                    OPoint3D pos = centerPointPositions.get(i);
                    pos = CRSTransform.transformPoint(pos,crs,displayCRS);
                    DrawGraphicsUtil.drawSmallRectangle(pos, projection, g2d,paintRectangle,
                            graphicAttributes.getLineColor(),graphicAttributes.getLineComposite(),
                            graphicAttributes.getLineStroke());
                }
            }



            // The shape is transformed on each paint and drawn with the default fill and circle
            // colors and fixed float arguments, not with the graphic attributes.
            if(shapeArea != null) {
                SpatialArea displayArea = shapeArea.transformCRS(crs,displayCRS);
                DrawGraphicsUtil.drawSpatialArea(displayArea,projection, g2d, GraphicAttributes.FILL_COLOR_DEFAULT,
                        0.0f, GraphicAttributes.CIRCLE_COLOR_DEFAULT, 1.0f, 1.0f);
            }


        } else if(semiAutomated.drawIntermediateResults(g2d,projection)) {
            // intermediate results of the detection have been drawn
        } else if(semiAutomated.hasResults()) {

            // Harvest branch, entered when the detector has finished. The central-pipeline setting
            // decides whether center-line objects become individual center points or the main
            // line.
            boolean printCentralPipelineAsPoints = ParametersUtils.checkPrintCentralPipelineAsPoints();

            Message.print("MeasureMultiplePipelineSnap","Central Pipeline as points : " + printCentralPipelineAsPoints);

            // Setting crs here flips hasResults to true before any object is sorted, so later
            // paints take the first branch even if the detector returned nothing usable.
            crs = MeasureManager.INTERN_CRS;

            // Sorts each returned object by its properties. Center lines go to centerPoints when
            // printing as points, otherwise they become the main line, as does any unrecognized
            // object. Top and bottom lines are rebuilt in crs. When several objects fall into one
            // single-valued slot, the last one overwrites the earlier ones.
            MeasureObject[] measureObjects = semiAutomated.getMeasureObjects();
            MeasureObject spObj;
            for(int i = 0; i < measureObjects.length; i++) {
                spObj = measureObjects[i];
                TreeMap<String,Object> properties = spObj.getProperties();
                boolean lastLoop = false;
                if(DetectionManager.isCenterLine(properties)) {
                    if(printCentralPipelineAsPoints) {
                        lastLoop = false;
                        if(centerPoints == null) {
                            centerPoints = new ArrayList<MeasureObject>();
                        }
                        // The list is created on the first center object and later ones are
                        // appended, so it stays null when no center objects arrive. Each entry is
                        // a copy transformed to crs.
                        centerPoints.add(spObj.copyAndTransformMeasureObject(crs));
                    } else {
                        lastLoop = true;
                    }
                } else if(DetectionManager.isTopLine(properties)) {
                    lastLoop = false;
                    topLine = MeasureObjectUtil.createMeasureObjectLine(spObj,crs);
                } else if(DetectionManager.isBottomLine(properties)) {
                    lastLoop = false;
                    bottomLine = MeasureObjectUtil.createMeasureObjectLine(spObj,crs);
                } else {
                    lastLoop = true;
                }
                if(lastLoop) {
                    mainLine = MeasureObjectUtil.createMeasureObjectLine(spObj,crs);
                }
            }


            // Exactly one category is flagged as the parent, in the order main line, all center
            // points, top line, bottom line. For example, with no main line, three center points
            // and a top line, all three points are flagged and the top line is not.
            boolean parentFound = false;
            if(mainLine != null) {
                parentFound = true;
                mainLine.setParentObject(true);
            }
            if(!parentFound && centerPoints != null) {
                for(int i = 0; i < centerPoints.size(); i++) {
                    spObj = centerPoints.get(i);
                    spObj.setParentObject(true);
                }
                parentFound = true;
            }
            if(!parentFound && topLine != null) {
                parentFound = true;
                topLine.setParentObject(true);
            }
            if(!parentFound && bottomLine != null) {
                parentFound = true;
                bottomLine.setParentObject(true);
            }


            // Builds the center line from the center points in their list order, moving to the
            // first point and drawing to each following one, so points A, B, C give the path
            // A–B–C. The same points are kept in centerPointPositions for drawing.
            if(centerPoints != null) {
                centerPointPositions = new ArrayList<OPoint3D>();
                SPath path = new SPath(CoordinateModel.CM_3D);
                for(int i = 0; i < centerPoints.size(); i++) {
                    spObj = centerPoints.get(i);
                    OPoint3D pos = spObj.getPoint();
                    centerPointPositions.add(pos);
                    if(path.isEmpty()) {
                        path.moveTo(pos.getCoordinate());
                    } else {
                        path.lineTo(pos.getCoordinate());
                    }
                }
                SpatialLine so = new SpatialLine(path);
                // Wrapped as a measure object in crs, with null as the third argument.
                centerLine = MeasureObjectUtil.getMeasureObjectLineFromSpatialLine(so,crs,null);
            }

            // The shape is used only when it is a CRSSpatialObject; its object is transformed to
            // crs and then cast to SpatialArea.
            Object shapeValue = semiAutomated.getResponseValue("shape");
            Message.print("MeasureMultiplePipelineSnap","Shape = " + (shapeValue != null));
            if(shapeValue != null && shapeValue instanceof CRSSpatialObject) {
                CRSSpatialObject crsso = (CRSSpatialObject) shapeValue;
                shapeArea = (SpatialArea) crsso.transformTo(crs).getObject();
            }

            // Chosen after the center line is built, so the center line becomes primary whenever
            // there is no main line.
            spObj = getPrimaryMeasureObject();

            // A copy of the area, wrapped with crs, is attached to the primary object under the
            // key "shape".
            if(spObj != null && shapeArea != null) {
                spObj.addSpatialAttribute("shape",
                        new CRSSpatialObject(crs,shapeArea.copy()));
            }


            //create point cloud selection object of the 3D view
            if(spObj != null) {
                // Links the detector's point-cloud file and the selection file exported in the
                // click phase to the primary object; the selection path is null when no
                // per-feature selection was created.
                measureManager.setPointCloudSelection(semiAutomated.getPointCloudFileName(),selectionFilePath,spObj);
            }

            // The detector's results are cleared once harvested. With crs now set, later paints
            // take the first branch anyway.
            semiAutomated.clearResults();
            spObj = getPrimaryMeasureObject();
            if(spObj != null) {
                // All views are focused on the coordinate the primary object provides for
                // focusing.
                measureManager.focusAllViews(spObj.getCRSCoordinateForFocusViews(measureManager));
            }
            // Labels must be computed before the refresh, because the repaint draws the main line
            // label from labelValues.
            setLabels();
            measureManager.refresh(true);
        } else {
            // Detection starts only with at least two clicks converted to world positions in the
            // display CRS. While a measurement is active, the two-viewer check must also pass.
            if(measurements.length >= 2) {
                ArrayList<OPoint3D> worldPositions = DrawUtil.getWorldPositions(measurements,displayCRS);
                if(worldPositions.size() >= 2
                        && (!measureManager.getMeasureActive() || DrawUtil.measureIn2ViewersOK(measureManager,viewerMeasurements,measurements))) {
                    OPoint3D[] points = worldPositions.toArray(new OPoint3D[0]);

                    // Reset on every start. When per-feature selection is configured, the next
                    // selection file location is chosen and the current view is exported there
                    // before the detector runs.
                    selectionFilePath = null;
                    //Create point cloud selection if necessary
                    if(ParametersUtils.createSelectionPerFeature(DetectorManager.FEATURETYPE_PIPELINE)) {
                        selectionFilePath = DetectionManager.getNextSelectionFileLocation(DetectorManager.FEATURETYPE_PIPELINE);
                        measureManager.exportView(selectionFilePath);
                    }

                    // Local alias of the field; both names refer to the same detection object.
                    SemiAutomated semiAutomated = this.semiAutomated;

                    String opsPath = selectionFilePath;


                    // The selection path is sent as detector.ops_path only when a file was
                    // exported, and snapping is always requested. The points are passed in the
                    // display CRS together with its name.
                    TreeMap<String,String> attributeValues = new TreeMap<String,String>();
                    if(opsPath != null) {
                        attributeValues.put("detector.ops_path",opsPath);
                    }
                    attributeValues.put("detector.snap_measurement","true");
                    // Returning right after starting skips drawing the clicked line for this
                    // paint; the next paints show the detector's intermediate output instead.
                    semiAutomated.start(points, displayCRS,attributeValues);
                    return;
                }
            }
            // When measuring across two viewers, lines and handle images are drawn from the viewer
            // measurements and the method returns before the single-viewer drawing.
            if(!measureManager.isMeasureIn1Viewer()) {
                DrawGraphicsUtil.drawLinesWhenMeasureIn2Viewers(viewerMeasurements,projection,g2d,mousePosition,
                        graphicAttributes.getLineColor(),graphicAttributes.getLineComposite(),graphicAttributes.getLineStroke(),null);
                DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(viewerMeasurements,projection,g2d,
                        paintRectangle,
                        graphicAttributes.getHandler(),graphicAttributes.getHandlerComposite());
                return;
            }
            // Draws a pipeline segment between each pair of consecutive clicks, then one from the
            // last click to lastPosition, then a handle on every click. With three clicks this
            // gives two fixed segments plus one to the cursor; with none, the loops do not run and
            // the cursor segment is skipped.
            ArrayList<OPoint3D> worldPositions = DrawUtil.getWorldPositions(measurements,displayCRS);
            for(int i = 0; i < (worldPositions.size()-1); i++) {
                DrawGraphicsUtil.drawPipeline(g2d,projection,worldPositions.get(i),worldPositions.get(i+1),
                        graphicAttributes.getLineColor(),graphicAttributes.getLineComposite(),graphicAttributes.getLineStroke());
            }
            if(lastPosition != null && worldPositions.size() > 0) {
                DrawGraphicsUtil.drawPipeline(g2d,projection,worldPositions.get(worldPositions.size()-1),lastPosition,
                        graphicAttributes.getLineColor(),graphicAttributes.getLineComposite(),graphicAttributes.getLineStroke());
            }
            for(int i = 0; i < worldPositions.size(); i++) {
                DrawGraphicsUtil.drawSpatialPoint(worldPositions.get(i),
                        projection,g2d,graphicAttributes.getHandler(),graphicAttributes.getHandlerComposite());
            }
        }
    }

    /**
     * Returns null until results are harvested, then the internal CRS.
     */
    @Override
    public String getCRS() {
        return crs;
    }

    @Override
    public boolean canStopMeasurement() {
        return true;
    }

    /**
     * Measuring on the 2D map is not offered, and the next method adds no actions.
     */
    @Override
    public boolean isMeasureOnMap2DPossible() {
        return false;
    }

    @Override
    public void getMeasureMap2Actions(Measure2DActions actions) {
    }


    /**
     * Draws the same results as drawMeasurement, but in the view definition's CRS through the
     * pixel transform. No detection is started or harvested here, so results appear only after
     * drawMeasurement has harvested them; before that, the clicked points and the cursor are
     * drawn.
     */
    @Override
    public void drawOnMap2D(Graphics2D g2d, PointMeasurement[] measures,
                            ViewDefinition viewDefinition,
                            AffineTransform pixelTransform, OPoint3D mousePosition,
                            GraphicAttributes graphicAttributes) {
        if(hasResults()) {

            if(mainLine != null) {
                SpatialObject displayLine = mainLine.transformTo(viewDefinition.getCRS()).getObject();

                DrawGraphicsUtil.drawSpatialLineOnMap2D(displayLine,
                        pixelTransform, g2d,
                        graphicAttributes.getLineColor(),graphicAttributes.getLineComposite(),graphicAttributes.getLineStroke());
                if(graphicAttributes.showLabels()) {
                    DrawGraphicsUtil.drawLineLabelOnMap2D(displayLine,
                            pixelTransform, g2d,
                            DrawUtil.getLabel(measureManager,labelValues,"lengthXYZ",1),
                            graphicAttributes.getTextColorLabels(), graphicAttributes.getFontLabels(),
                            graphicAttributes.getFillColorLabels(), graphicAttributes.getFillCompositeLabels(),
                            graphicAttributes.getOutlineColorLabels(), graphicAttributes.getOutlineCompositeLabels(),
                            graphicAttributes.getOutlineStrokeLabels());
                }
            }

            if(topLine != null) {
                SpatialObject displayLine = topLine.transformTo(viewDefinition.getCRS()).getObject();

                DrawGraphicsUtil.drawSpatialLineOnMap2D(displayLine,
                        pixelTransform, g2d,
                        graphicAttributes.getLineColor(),graphicAttributes.getLineComposite(),graphicAttributes.getLineStroke());
            }

            if(bottomLine != null) {
                SpatialObject displayLine = bottomLine.transformTo(viewDefinition.getCRS()).getObject();

                DrawGraphicsUtil.drawSpatialLineOnMap2D(displayLine,
                        pixelTransform, g2d,
                        graphicAttributes.getLineColor(),graphicAttributes.getLineComposite(),graphicAttributes.getLineStroke());
            }

            if(centerPointPositions != null) {
                for(int i = 0; i < centerPointPositions.size(); i++) {
                    OPoint3D pos = centerPointPositions.get(i);
                    pos = CRSTransform.transformPoint(pos,crs,viewDefinition.getCRS());
                    DrawGraphicsUtil.drawSmallRectangleOnMap2D(g2d, pixelTransform, pos,
                            graphicAttributes.getLineColor(),graphicAttributes.getLineComposite(),
                            graphicAttributes.getLineStroke());
                }
            }

            if(shapeArea != null) {
                SpatialArea displayArea = shapeArea.transformCRS(crs,viewDefinition.getCRS());

                DrawGraphicsUtil.drawSpatialAreaOnMap2D(displayArea,  pixelTransform, g2d,
                        GraphicAttributes.FILL_COLOR_DEFAULT, 0.0f,
                        GraphicAttributes.CIRCLE_COLOR_DEFAULT, 1.0f, 1.0f);
            }
        } else {
            ArrayList<OPoint3D> worldPositions = DrawUtil.getWorldPositions(measures,viewDefinition.getCRS());
            DrawGraphicsUtil.drawSpatialObjectPointsOnMap2D(worldPositions,
                    pixelTransform, g2d,
                    graphicAttributes.getLineColor(),graphicAttributes.getLineComposite(),graphicAttributes.getLineStroke(),
                    graphicAttributes.getHandler(),graphicAttributes.getHandlerComposite(),mousePosition,false);
        }
    }


    /**
     * Returns the main, top and bottom lines that exist, in that order, or an empty array; the
     * center line and center points are never included.
     */
    @Override
    public MeasureObject[] getMeasureObjects() {
        ArrayList<MeasureObject> data = new ArrayList<MeasureObject>();

        if(mainLine != null) {
            data.add(mainLine);
        }
        if(topLine != null) {
            data.add(topLine);
        }
        if(bottomLine != null) {
            data.add(bottomLine);
        }

        return data.toArray(new MeasureObject[0]);
    }

    /**
     * Before results this returns null; afterwards the existing main, top and bottom lines are
     * merged into one line object in the requested CRS. The parameter hides the crs field inside
     * this method.
     */
    @Override
    public MeasureObject getSpatialObject(String crs) {
        if(hasResults()) {
            ArrayList<MeasureObject> data = new ArrayList<MeasureObject>();

            if(mainLine != null) {
                data.add(mainLine);
            }
            if(topLine != null) {
                data.add(topLine);
            }
            if(bottomLine != null) {
                data.add(bottomLine);
            }
            return MeasureObjectUtil.getMeasureObjectLineFromMultipleMeasureObjectLines(
                    data.toArray(new MeasureObject[0]),crs);
        }
        return null;
    }

    /**
     * Always returns null, whatever the index or CRS.
     */
    @Override
    public MeasureObject getSpatialObject2(int index, String crs) {
        return null;
    }

    /**
     * The type argument is not consulted. The existing lines are returned as a list in the
     * requested CRS, or null before results.
     */
    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int type,String crs) {
        if(hasResults()) {
            ArrayList<MeasureObject> data = new ArrayList<MeasureObject>();

            if(mainLine != null) {
                data.add(mainLine);
            }
            if(topLine != null) {
                data.add(topLine);
            }
            if(bottomLine != null) {
                data.add(bottomLine);
            }
            return MeasureObjectUtil.getListMeasureObjectLinesFromMultipleMeasureObjectLines(
                    data.toArray(new MeasureObject[0]),crs);
        }
        return null;
    }

    /**
     * Returns the live center point list, which is null unless center lines were harvested as
     * points.
     */
    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return centerPoints;
    }

    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasurements) {
        return false;
    }

    /**
     * This and the next three handle methods pass their arguments straight to editUtil; removal
     * checks also pass 2 along.
     */
    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent viewerComponent,
                                           ViewerMeasurement[] viewerMeasurements,
                                           MouseEvent e)  {
        return editUtil.canReplaceMeasureHandle(viewerComponent, viewerMeasurements, e);
    }

    @Override
    public void replaceMeasureHandle(ViewerComponent viewerComponent,
                                     ViewerMeasurement[] viewerMeasurements,
                                     MouseEvent e) {
        editUtil.replaceMeasureHandle(viewerComponent, viewerMeasurements, e);
    }

    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent viewerComponent,
                                          MouseEvent e) {
        return editUtil.canRemoveMeasureHandle(viewerComponent, e, 2);
    }

    @Override
    public void removeMeasureHandle(ViewerComponent viewerComponent,
                                    MouseEvent e) {
        editUtil.removeMeasureHandle(viewerComponent, e);
    }

    /**
     * A double click may end the measurement only with at least two points, the same minimum
     * drawMeasurement needs before it starts detection.
     */
    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> pointMeasurements) {
        if(pointMeasurements.size() >= 2) {
            return true;
        }
        return false;
    }

    @Override
    public boolean aboveLineSegment(ViewerComponent viewerComponent,
                                    ViewerMeasurement[] viewerMeasurements,
                                    MouseEvent e) {
        return editUtil.aboveLineSegment(viewerComponent, viewerMeasurements, e);
    }

    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer viewer,
                                                ViewerMeasurement[] viewerMeasurements,
                                                MouseEvent e) {
        return editUtil.addPointWhenAboveLineSegment(viewer, viewerMeasurements, e);
    }

    /**
     * Marks the measurement as saved; clearSaved and the full clearResults reset the flag.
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
    public void setNewSpatialObject(String crs, SpatialObject so) {
        //not used
    }

    @Override
    public void changedMeasureOptions() {
        //not used
    }

    /**
     * No display box is provided; this and the following overrides either do nothing or return
     * null.
     */
    @Override
    public SpatialBox getDisplayBox(String crs) {
        return null;
    }

    @Override
    public void setDisplayBox(SpatialBox box) {
        //not used
    }

    @Override
    public void createPointCloudSelection() {
        //not used
    }

    @Override
    public DisplayHotspotList getDisplayHandles(String crs) {
        return null;
    }

    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }


    /**
     * Maps an attribute id to a value and returns null before results. Point attributes read the
     * primary object's vertex at index n−1 (POINT1 is index 0, POINT3 is index 2, and so on) from
     * this.crs and convert it to the display CRS. Distances and slopes come from the primary
     * object, lengths are measured in the internal CRS, and linear-reference and center-Z values
     * come from the manager.
     */
    @Override
    public Double getAttributeFormula(int formulaId, String displayCRS, MapViewer component) {

        if(!hasResults()) {
            return null;
        }

        // Begin Point ----------------------------------------------
        if(formulaId == MeasureAttributeFunction.POINT1_X) {
            // Uses this.crs explicitly, since the stored geometry lives there, while displayCRS is
            // only the target of the conversion.
            return new Double(DisplayCRSUtil.getPointX(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),0),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT1_Y) {
            return new Double(DisplayCRSUtil.getPointY(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),0),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT1_Z) {
            return new Double(DisplayCRSUtil.getPointZ(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),0),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
            double z = DisplayCRSUtil.getPointZ(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),0),displayCRS);
            // Ground height is derived by DrawUtil from the converted Z of the first vertex and
            // the given viewer.
            return DrawUtil.getGroundHeight(component, z);
        }
        // End Point ----------------------------------------------
        else if(formulaId == MeasureAttributeFunction.POINT2_X) {
            // POINT2 reads vertex index 1, so for a polyline with more vertices it is the second
            // vertex, not the last one.
            return new Double(DisplayCRSUtil.getPointX(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),1),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT2_Y) {
            return new Double(DisplayCRSUtil.getPointY(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),1),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT2_Z) {
            return new Double(DisplayCRSUtil.getPointZ(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),1),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
            double z = DisplayCRSUtil.getPointZ(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),1),displayCRS);
            return DrawUtil.getGroundHeight(component, z);
        }

        // Distance Attributes
        else if(formulaId == MeasureAttributeFunction.DISTANCE_XYZ) {
            // Distances are taken from the primary object alone, with no CRS argument.
            return MeasureObjectUtil.getDistanceXYZ(getPrimaryMeasureObject());
        } else if(formulaId == MeasureAttributeFunction.DISTANCE_XY) {
            return MeasureObjectUtil.getDistanceXY(getPrimaryMeasureObject());
        } else if(formulaId == MeasureAttributeFunction.DISTANCE_X) {
            return MeasureObjectUtil.getDistanceX(getPrimaryMeasureObject());
        } else if(formulaId == MeasureAttributeFunction.DISTANCE_Y) {
            return MeasureObjectUtil.getDistanceY(getPrimaryMeasureObject());
        } else if(formulaId == MeasureAttributeFunction.DISTANCE_Z) {
            return MeasureObjectUtil.getDistanceZ(getPrimaryMeasureObject());

            // Length Attributes
        } else if(formulaId == MeasureAttributeFunction.LENGTH_XYZ) {
            // Lengths use the internal CRS, which is the CRS crs holds after harvest.
            return MeasureObjectUtil.getLengthXYZ(getPrimaryMeasureObject(),MeasureManager.INTERN_CRS);
        } else if(formulaId == MeasureAttributeFunction.LENGTH_XY) {
            return MeasureObjectUtil.getLengthXY(getPrimaryMeasureObject(),MeasureManager.INTERN_CRS);
        } else if(formulaId == MeasureAttributeFunction.LENGTH_Z) {
            return MeasureObjectUtil.getLengthZ(getPrimaryMeasureObject(),MeasureManager.INTERN_CRS);
        }

        else if(formulaId == MeasureAttributeFunction.AREA_XYZ) {
            // Area attributes yield null for this measurement.
            return null;
        } else if(formulaId == MeasureAttributeFunction.AREA_XY) {
            return null;
        }

        // Other Attributes
        else if(formulaId == MeasureAttributeFunction.SLOPE) {
            return MeasureObjectUtil.getSlope(getPrimaryMeasureObject());
        } else if(formulaId == MeasureAttributeFunction.SLANT) {
            return MeasureObjectUtil.getSlant(getPrimaryMeasureObject());
        } else if(formulaId == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.CLEARANCE) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.SPAN) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.LREF_LENGTH) {
            // Linear-reference values are supplied by the manager, not computed from this object's
            // geometry.
            return measureManager.getLinearReferenceAttributeFormulaLength();
        } else if(formulaId == MeasureAttributeFunction.WIDTH_RAIL) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.LENGTH_XYZ_2) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.LENGTH_XY_2) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.LENGTH_Z_2) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.RADIUS_CIRCLE) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.CENTER_POINT_X) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.CENTER_POINT_Y) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.CENTER_POINT_Z) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
        } else if(formulaId == MeasureAttributeFunction.LREF_DISTANCE_XY) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
        } else if(formulaId == MeasureAttributeFunction.LREF_DISTANCE_Z) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
        } else if(formulaId == MeasureAttributeFunction.LREF_TIMESTAMP) {
            return measureManager.getLinearReferenceAttributeFormulaTimestamp();
        } else if(formulaId == MeasureAttributeFunction.CENTER_Z_RANGE) {
            // Center Z range, minimum and maximum are likewise taken from the manager.
            return measureManager.getCenterZRangeAttributeFormula();
        } else if(formulaId == MeasureAttributeFunction.CENTER_Z_MIN) {
            return measureManager.getCenterZMinAttributeFormula();
        } else if(formulaId == MeasureAttributeFunction.CENTER_Z_MAX){
            return measureManager.getCenterZMaxAttributeFormula();
        }


        // Further X Point attributes -----------------------------------------------------
        else if(formulaId == MeasureAttributeFunction.POINT3_X) {
            // POINT3 to POINT20 follow the same n−1 rule for X, so POINT20_X reads vertex index
            // 19.
            return new Double(DisplayCRSUtil.getPointX(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),2),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT4_X) {
            return new Double(DisplayCRSUtil.getPointX(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),3),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT5_X) {
            return new Double(DisplayCRSUtil.getPointX(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),4),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT6_X) {
            return new Double(DisplayCRSUtil.getPointX(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),5),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT7_X) {
            return new Double(DisplayCRSUtil.getPointX(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),6),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT8_X) {
            return new Double(DisplayCRSUtil.getPointX(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),7),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT9_X) {
            return new Double(DisplayCRSUtil.getPointX(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),8),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT10_X) {
            return new Double(DisplayCRSUtil.getPointX(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),9),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT11_X) {
            return new Double(DisplayCRSUtil.getPointX(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),10),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT12_X) {
            return new Double(DisplayCRSUtil.getPointX(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),11),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT13_X) {
            return new Double(DisplayCRSUtil.getPointX(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),12),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT14_X) {
            return new Double(DisplayCRSUtil.getPointX(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),13),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT15_X) {
            return new Double(DisplayCRSUtil.getPointX(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),14),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT16_X) {
            return new Double(DisplayCRSUtil.getPointX(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),15),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT17_X) {
            return new Double(DisplayCRSUtil.getPointX(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),16),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT18_X) {
            return new Double(DisplayCRSUtil.getPointX(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),17),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT19_X) {
            return new Double(DisplayCRSUtil.getPointX(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),18),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT20_X) {
            return new Double(DisplayCRSUtil.getPointX(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),19),displayCRS));

            // Further Y Point attributes -----------------------------------------------------
        } else if(formulaId == MeasureAttributeFunction.POINT3_Y) {
            // The same mapping applies to Y, from POINT3_Y at index 2 up to POINT20_Y at index 19.
            return new Double(DisplayCRSUtil.getPointY(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),2),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT4_Y) {
            return new Double(DisplayCRSUtil.getPointY(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),3),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT5_Y) {
            return new Double(DisplayCRSUtil.getPointY(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),4),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT6_Y) {
            return new Double(DisplayCRSUtil.getPointY(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),5),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT7_Y) {
            return new Double(DisplayCRSUtil.getPointY(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),6),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT8_Y) {
            return new Double(DisplayCRSUtil.getPointY(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),7),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT9_Y) {
            return new Double(DisplayCRSUtil.getPointY(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),8),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT10_Y) {
            return new Double(DisplayCRSUtil.getPointY(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),9),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT11_Y) {
            return new Double(DisplayCRSUtil.getPointY(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),10),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT12_Y) {
            return new Double(DisplayCRSUtil.getPointY(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),11),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT13_Y) {
            return new Double(DisplayCRSUtil.getPointY(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),12),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT14_Y) {
            return new Double(DisplayCRSUtil.getPointY(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),13),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT15_Y) {
            return new Double(DisplayCRSUtil.getPointY(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),14),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT16_Y) {
            return new Double(DisplayCRSUtil.getPointY(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),15),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT17_Y) {
            return new Double(DisplayCRSUtil.getPointY(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),16),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT18_Y) {
            return new Double(DisplayCRSUtil.getPointY(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),17),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT19_Y) {
            return new Double(DisplayCRSUtil.getPointY(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),18),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT20_Y) {
            return new Double(DisplayCRSUtil.getPointY(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),19),displayCRS));

            // Further Z Point attributes -----------------------------------------------------
        } else if(formulaId == MeasureAttributeFunction.POINT3_Z) {
            // The same mapping applies to Z, converted into the display CRS like X and Y.
            return new Double(DisplayCRSUtil.getPointZ(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),2),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT4_Z) {
            return new Double(DisplayCRSUtil.getPointZ(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),3),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT5_Z) {
            return new Double(DisplayCRSUtil.getPointZ(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),4),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT6_Z) {
            return new Double(DisplayCRSUtil.getPointZ(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),5),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT7_Z) {
            return new Double(DisplayCRSUtil.getPointZ(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),6),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT8_Z) {
            return new Double(DisplayCRSUtil.getPointZ(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),7),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT9_Z) {
            return new Double(DisplayCRSUtil.getPointZ(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),8),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT10_Z) {
            return new Double(DisplayCRSUtil.getPointZ(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),9),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT11_Z) {
            return new Double(DisplayCRSUtil.getPointZ(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),10),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT12_Z) {
            return new Double(DisplayCRSUtil.getPointZ(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),11),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT13_Z) {
            return new Double(DisplayCRSUtil.getPointZ(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),12),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT14_Z) {
            return new Double(DisplayCRSUtil.getPointZ(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),13),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT15_Z) {
            return new Double(DisplayCRSUtil.getPointZ(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),14),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT16_Z) {
            return new Double(DisplayCRSUtil.getPointZ(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),15),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT17_Z) {
            return new Double(DisplayCRSUtil.getPointZ(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),16),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT18_Z) {
            return new Double(DisplayCRSUtil.getPointZ(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),17),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT19_Z) {
            return new Double(DisplayCRSUtil.getPointZ(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),18),displayCRS));
        } else if(formulaId == MeasureAttributeFunction.POINT20_Z) {
            return new Double(DisplayCRSUtil.getPointZ(this.crs,MeasureObjectUtil.getPositionIndex(getPrimaryMeasureObject(),19),displayCRS));
        }

        else if(formulaId == MeasureAttributeFunction.ANGLE) {
            // ANGLE yields null, and any id not handled above falls through to null as well.
            return null;
        }

        return null;
    }

    /**
     * Both paths return null: before results, and for ATTACHMENTS or any other id afterwards.
     */
    @Override
    public Integer getAttributeFormulaInt(int formulaId) {
        if(!hasResults()) {
            return null;
        }

        if(formulaId == MeasureAttributeFunction.ATTACHMENTS) {
            return null;
        }

        return null;
    }

    /**
     * This static lookup returns null rather than a list of functions.
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions() {
        return null;
    }
}
