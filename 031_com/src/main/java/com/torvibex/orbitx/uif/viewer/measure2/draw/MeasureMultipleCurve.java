package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.detection.DetectionManager;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.ReferenceFrame3D;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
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
 *
 * Measure controller for a multiple catenary curve measurement
 *
 */
public class MeasureMultipleCurve extends MeasureControl {

    //the measure manager
    private MeasureManager measureManager;
    //the semi-automated tool controller
    private SemiAutomated semiAutomated;

    //the measure measureObjects
    private MeasureObject[] measureObjects;
    //the CRS in which the measure measureObjects are
    private String crs;

    //the coordinate of the start point
    private OPoint3D anchorPoint;

    //the selection file
    private String selectionFile;

    //the previous measure measureObjects
    private ArrayList<MeasureObject> previousObjects;

    //the snap coordinates (in the crs coordinate system)
    private CRSCoordinate[] snapCoordinates;

    //the map between an attribute and a label
    private HashMap<String,String> labelMap;

    //whether or not the results are saved
    private boolean saved;

    /**
     * Create a measurement controller
     * @param measureManager    The measure manager
     */
    public MeasureMultipleCurve(MeasureManager measureManager) {
        this.measureManager = measureManager;
        // The tool is created once with both cable feature types and then reused for every run.
        // clearResults only stops it.
        this.semiAutomated = new SemiAutomated(this.measureManager,
                            DetectorManager.FEATURETYPE_MULTIPLE_CABLE,
                            DetectorManager.FEATURETYPE_CABLE);
        this.labelMap = new HashMap<>();
        this.previousObjects = new ArrayList<>();
    }

    /**
     * Get the measure control type (LINE)
     * @return  The type
     */
    @Override
    public int getType() {
        return MeasureControlType.LINE;
    }

    /**
     * Get the detection code of the measurement
     * @return the detection code
     */
    @Override
    public int getMeasureType(){
        return DetectorManager.getSpatialType(DetectorManager.FEATURETYPE_MULTIPLE_CABLE, 0);
    }

    @Override
    public int getMode(){return 60;}

    /**
     * Get the description of this measurement control
     * @return  The description
     */
    @Override
    public String getDescription() {
        return getTitle();
    }

    /**
     * Get the title of this measurement control
     * @return  The title
     */
    public static String getTitle() {
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.multiple.curve", "Multiple catenary curves");
    }

    /**
     * The measure control accepts mouse clicks
     * @return     Accepts mouse clicks
     */
    @Override
    public boolean acceptsMeasureClick() {
        // Clicks are refused while the semi-automated tool is busy, so a second detection cannot
        // start over a running one.
        if (semiAutomated.busy()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * If there are results, copy the results into previously made measurements
     * @param maxViewers    The maximum number of output viewers
     */
    @Override
    public void clearResults(int maxViewers) {
        // In continue mode the current curves are kept as previous curves, and each one also gives
        // a snap coordinate for the next detection run. The new snap array holds only the current
        // curves, not the older ones. An empty array clears previousObjects and leaves
        // snapCoordinates as they were. A null array clears only the snap coordinates.
        if(measureManager.isMeasureContinue()) {
            if(measureObjects!=null){
                if(measureObjects.length==0){
                    previousObjects.clear();
                } else {
                    snapCoordinates = new CRSCoordinate[measureObjects.length];
                    for(int i=0; i<measureObjects.length; i++) {
                        MeasureObject m = measureObjects[i].copyMeasureObject();
                        previousObjects.add(m);
                        Coordinate coordinate = DrawUtil.getCoordinate(m.getSpatialObject(),false).copy();
                        // This step reads this.crs, so it has to run before crs is set to null
                        // further down.
                        this.snapCoordinates [i] = new CRSCoordinate(this.crs,coordinate);
                    }
                }
            } else {
                snapCoordinates = null;
            }
        } else {
            // Outside continue mode everything is reset, including the anchor, so the next run
            // again needs two clicks.
            anchorPoint = null;
            previousObjects.clear();
            snapCoordinates = null;
        }
        semiAutomated.stop();
        // Setting crs to null is what makes hasResults() false. The next draw can then adopt new
        // detector results.
        crs=null;
        measureObjects=null;
        selectionFile=null;
        labelMap.clear();
        saved = false;
    }

    /**
     * Get the information properties of the measurement
     * @param error The measurement error
     * @param addText Whether the text has to be added
     * @return  The list of information properties
     */
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double error, boolean addText) {
        // Both branches return exactly MeasureManager.MAX_LABELS_RESULT entries. Without results
        // the error slot holds an empty labelled property. With results it holds the error
        // formatted by Numbers.doubleToString with 3 as its second argument. When addText is true,
        // a default property fills that slot instead.
        if (!hasResults()) {
            ArrayList<InfoProperty> infoProperties = new ArrayList<InfoProperty>();
            measureManager.addLinearReferenceInfoProperty(infoProperties, true);
            measureManager.addCenterZRangeInfoProperty(infoProperties, true);
            if (!addText) {
                infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            } else {
                infoProperties.add(InfoProperty.getDefaultInfoProperty());
            }
            //make the list always have the length MeasureManager.MAX_LABELS_RESULT
            for (int i = infoProperties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
                infoProperties.add(InfoProperty.getDefaultInfoProperty());
            }
            return infoProperties;
        } else {
            ArrayList<InfoProperty> infoProperties = new ArrayList<InfoProperty>();
            measureManager.addLinearReferenceInfoProperty(infoProperties, false);
            measureManager.addCenterZRangeInfoProperty(infoProperties, false);
            if (!addText)
                infoProperties.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"), Numbers.doubleToString(error, 3), ""));
            else
                infoProperties.add(InfoProperty.getDefaultInfoProperty());
            //make the list always have the length MeasureManager.MAX_LABELS_RESULT
            for (int i = infoProperties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
                infoProperties.add(InfoProperty.getDefaultInfoProperty());
            }
            return infoProperties;
        }
    }

    /**
     * Computes the center of the bounds over the previous and the current curves together.
     * measureObjects must not be null here, because it is read without a check. This is the only
     * place labelMap is cleared apart from clearResults.
     */
    @Override
    public void setLabels() {
        labelMap.clear();
        ArrayList<MeasureObject> measures = new ArrayList<>();
        for(int i=0; i<previousObjects.size(); i++) {
            measures.add(previousObjects.get(i));
        }
        for(int i=0; i<measureObjects.length; i++) {
            measures.add(measureObjects[i]);
        }
        measureManager.setBoundsCoordinate(MeasureObjectUtil.getCenterBounds(measures.toArray(new MeasureObject[0])));
    }

    /**
     * Whether there are already results
     * @return  Has already results
     */
    @Override
    public boolean hasResults() {
        if (crs != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Create the parameters to send to the semi-automated tool
     * @param snapCoords    The snap coordinates (in the coordinate system crs),
     *                      to be detected automatically (or null to detect
     *                      the multiple curve inside the start and end points)
     * @param selectionFile The export view selection file
     * @return  The parameters list
     */
    private static TreeMap<String, Object> createDetectorParameters(CRSCoordinate[] snapCoords, String selectionFile){
        // Keys are left out instead of being set to null. A missing snap key means no snap
        // coordinates are sent, and a missing path means no selection file.
        TreeMap<String, Object> parameters = new TreeMap<>();
        if(snapCoords!=null){
            Message.print("MeasureMultipleCurve","Number of snap coordinates = "+snapCoords.length);
            parameters.put("multiplecabledetector.snap_coordinates", snapCoords);
        }
        if(selectionFile!=null){
            parameters.put("detector.ops_path", selectionFile);
        }
        return parameters;
    }

    /**
     * Create a short vertical line crossing the given point
     * @param coordinate    The point (in the MeasureManager.INTERN_CRS coordinate system)
     * @return  The spatial line in the coordinate system MeasureManager.INTERN_CRS
     */
    private static SpatialLine createVerticalLine(OPoint3D coordinate){
        // The line is built in a local frame placed at the point, so "vertical" means the local Z
        // axis of that frame. The ends lie 4 units above and below: a local z of 10 gives ends at
        // 14 and 6, so the line is 8 units long. The input and the result are both in
        // MeasureManager.INTERN_CRS.
        ReferenceFrame3D temp = DisplayCRSUtil.getTargetPlaneWithPosition(MeasureManager.INTERN_CRS, coordinate);
        coordinate = temp.globalToLocal(coordinate);
        OPoint3D displayCoordinate1 = coordinate.copy(true);
        displayCoordinate1.setZ(coordinate.getZ()+4);
        OPoint3D displayCoordinate2 = coordinate.copy(true);
        displayCoordinate2.setZ(coordinate.getZ()-4);
        return DrawUtil.createSpatialLineFromPointPair(temp.localToGlobal(displayCoordinate1), temp.localToGlobal(displayCoordinate2));
    }

    /**
     * Draw the measurement results in the view
     * @param g Graphics2D object
     * @param viewerComponent   The viewer component
     * @param measurements  The viewer measurements
     * @param measurements2 The handle view measurements
     * @param viewProjection    The view projection
     * @param crsOutputString   The output CRS string
     * @param coordinate        The mouse coordinate
     * @param p                 The mouse point in the component
     * @param handleImageRectangle  The rectangle in the mouse point
     * @param graphicAttributes    The graphic attributes
     * @param viewSelected  Whether the view is selected (otherwise the crosses around the image have to be drawn)
     * @param viewActive    Whether the view is active (has focus)
     * @param viewHovered   Whether the view is hovered (the mouse is inside the view)
     */
    @Override
    public void drawMeasurement(Graphics2D g, ViewerComponent viewerComponent, PointMeasurement[] measurements, ViewerMeasurement[] measurements2, ViewProjection viewProjection, String crsOutputString, OPoint3D coordinate, Point p, Rectangle handleImageRectangle, GraphicAttributes graphicAttributes, boolean viewSelected, boolean viewActive, boolean viewHovered) {
        // When measuring stops, the current curves move into previousObjects and measureObjects
        // becomes an empty array, not null. crs stays set, so hasResults() is still true and the
        // result branch below draws no current lines. Later draws add nothing more because the
        // array is empty. A later clearResults in continue mode sees the empty array and clears
        // previousObjects.
        if(!measureManager.getMeasureActive()){
            if(measureObjects !=null){
                for(int i=0; i<measureObjects.length; i++) {
                    MeasureObject m2 = measureObjects[i].copyMeasureObject();
                    previousObjects.add(m2);
                }
                measureObjects = new MeasureObject[0];
                anchorPoint = null;
                snapCoordinates = null;
            }
        }
        // Previous curves are drawn first and the current curves last, so the current ones lie on
        // top.
        for(int i=0; i<previousObjects.size(); i++) {
            SpatialObject geometry = previousObjects.get(i).transformTo(crsOutputString).getObject();
            DrawGraphicsUtil.drawSpatialLine(geometry, viewProjection, g, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
        }

        // Snap coordinates are stored in crs and transformed to the output system for every draw.
        if (snapCoordinates != null) {
            for(int i=0; i<snapCoordinates.length; i++){
                CRSCoordinate coordinate2 = snapCoordinates[i].transformTo(crsOutputString);
                DrawGraphicsUtil.drawSpatialCoordinate(coordinate2.getCoordinate(), viewProjection, g, graphicAttributes.getVertexHandlerGray(), graphicAttributes.getIconComposite());
            }
        }

        //measureObjects
        if (hasResults()) {
            //automated lines
            for(int i=0; i<this.measureObjects.length; i++) {
                SpatialObject geometry = this.measureObjects[i].transformTo(crsOutputString).getObject();
                DrawGraphicsUtil.drawSpatialLine(geometry, viewProjection, g, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
            }
            // With an anchor, a vertical marker is drawn at it. If the mouse is in the view, an
            // arrow and a second marker show where the next run would end.
            if (anchorPoint != null) {
                //if the anchor point exists
                SpatialLine verticalLine = createVerticalLine(this.anchorPoint);
                DrawGraphicsUtil.drawSpatialLine(verticalLine.transformCRS(MeasureManager.INTERN_CRS, crsOutputString), viewProjection, g, graphicAttributes.getLineColor(), 0.6f, 8.0f);
                if (coordinate != null) {
                    //draw an arrow until the mouse coordinate
                    DrawGraphicsUtil.drawArrowLine(g, viewProjection, CRSTransform.transformPoint(this.anchorPoint, MeasureManager.INTERN_CRS, crsOutputString), coordinate, graphicAttributes.getLineColor(), 0.6f, graphicAttributes.getLineStroke());
                    // createVerticalLine expects INTERN_CRS, so the mouse coordinate is converted
                    // first.
                    OPoint3D displayCoordinate = CRSTransform.transformPoint(coordinate, crsOutputString, MeasureManager.INTERN_CRS);
                    verticalLine = createVerticalLine(displayCoordinate);
                    DrawGraphicsUtil.drawSpatialLine(verticalLine.transformCRS(MeasureManager.INTERN_CRS, crsOutputString), viewProjection, g, graphicAttributes.getLineColor(), 0.6f, 8.0f);
                }
            }
            return;
        }

        // While the semi-automated tool still has intermediate results it draws them and the
        // method stops. Final results are adopted only on a later draw, after this returns false.
        if (semiAutomated.drawIntermediateResults(g, viewProjection)) {
            return;
        }
        else if (semiAutomated.hasResults()) {
            // crs is set only here, and always together with measureObjects. So measureObjects is
            // non-null whenever hasResults() is true, and setLabels and the result loops depend on
            // that. Results are always kept in MeasureManager.INTERN_CRS.
            this.crs = MeasureManager.INTERN_CRS;
            MeasureObject[] mo = semiAutomated.getMeasureObjects();
            this.measureObjects = new MeasureObject[mo.length];
            for(int i=0; i<mo.length; i++) {
                this.measureObjects[i] = MeasureObjectUtil.createMeasureObjectLine(mo[i], crs);
            }
            ArrayList<OPoint3D> pp = DrawUtil.getWorldPositions(measurements, crsOutputString);
            if(pp.size()>0)
                this.anchorPoint = CRSTransform.transformPoint(pp.get(pp.size()-1), crsOutputString, this.crs);
            if (measureObjects.length>0) {
                // The point cloud selection is tied to the first detected curve. It is tied to
                // null when the detector returned no curves.
                measureManager.setPointCloudSelection(semiAutomated.getPointCloudFileName(), selectionFile, measureObjects[0]);
            } else {
                measureManager.setPointCloudSelection(semiAutomated.getPointCloudFileName(), selectionFile, null);
            }
            // The tool's results are cleared after they are copied, so the next draw does not
            // adopt them a second time.
            semiAutomated.clearResults();
            if (measureObjects.length>0)
                measureManager.focusAllViews(measureObjects[measureObjects.length-1].getCRSCoordinateForFocusViews(measureManager));
            setLabels();
            measureManager.refresh(true);
            return;
        }

        if (!measureManager.isMeasureIn1Viewer()) {
            //The measurement uses a handle for every viewer
            if (this.anchorPoint != null) {
                // With an anchor, one new click is enough: the detector runs from the anchor to
                // that click. Without an anchor, two clicks are needed. checkWhenMeasureIn2Viewers
                // applies the same rule.
                if (measurements.length == 1) {
                    ArrayList<OPoint3D> p2 = DrawUtil.getWorldPositions(measurements, crsOutputString);
                    if (p2.size() == 1) {
                        // The anchor is held in INTERN_CRS, but the detector start points are in
                        // crsOutputString, the same system as the clicked point.
                        OPoint3D startPoint = CRSTransform.transformPoint(this.anchorPoint, MeasureManager.INTERN_CRS, crsOutputString);
                        OPoint3D[] c = {startPoint, p2.get(0)};
                        // selectionFile is reset before each run, so a path from an earlier run is
                        // never passed on.
                        selectionFile = null;
                        if(ParametersUtils.createSelectionPerFeature(DetectorManager.FEATURETYPE_CABLE)) {
                            selectionFile = DetectionManager.getNextSelectionFileLocation(DetectorManager.FEATURETYPE_CABLE);
                            // The view is exported into the new selection file, and that path goes
                            // into the detector parameters.
                            measureManager.exportView(selectionFile);
                        }
                        semiAutomated.start(c, crsOutputString, createDetectorParameters(this.snapCoordinates, selectionFile));
                        return;
                    }
                }
            } else {
                if (measurements.length == 2) {
                    ArrayList<OPoint3D> p2 = DrawUtil.getWorldPositions(measurements, crsOutputString);
                    if (p2.size() == 2) {
                        selectionFile = null;
                        if(ParametersUtils.createSelectionPerFeature(DetectorManager.FEATURETYPE_CABLE)) {
                            selectionFile = DetectionManager.getNextSelectionFileLocation(DetectorManager.FEATURETYPE_CABLE);
                            measureManager.exportView(selectionFile);
                        }
                        semiAutomated.start(p2.toArray(new OPoint3D[0]), crsOutputString, createDetectorParameters(this.snapCoordinates, selectionFile));
                        return;
                    }
                }
            }
            //draw the handles for the start and end point (or to draw measurements)
            DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(measurements2, viewProjection, g, handleImageRectangle, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
        } else {
            //The measurement uses only one viewer
            if (this.anchorPoint != null) {
                if (measurements.length == 1) {
                    ArrayList<OPoint3D> p2 = DrawUtil.getWorldPositions(measurements, crsOutputString);
                    if (p2.size() == 1) {
                        OPoint3D startPoint = CRSTransform.transformPoint(this.anchorPoint, MeasureManager.INTERN_CRS, crsOutputString);
                        OPoint3D[] c = {startPoint, p2.get(0)};
                        selectionFile = null;
                        if(ParametersUtils.createSelectionPerFeature(DetectorManager.FEATURETYPE_CABLE)) {
                            selectionFile = DetectionManager.getNextSelectionFileLocation(DetectorManager.FEATURETYPE_CABLE);
                            measureManager.exportView(selectionFile);
                        }
                        semiAutomated.start(c, crsOutputString, createDetectorParameters(this.snapCoordinates, selectionFile));
                    }
                }
            } else {
                if (measurements.length == 2) {
                    ArrayList<OPoint3D> p2 = DrawUtil.getWorldPositions(measurements, crsOutputString);
                    if (p2.size() == 2) {
                        selectionFile = null;
                        if(ParametersUtils.createSelectionPerFeature(DetectorManager.FEATURETYPE_CABLE)) {
                            selectionFile = DetectionManager.getNextSelectionFileLocation(DetectorManager.FEATURETYPE_CABLE);
                            measureManager.exportView(selectionFile);
                        }
                        semiAutomated.start(p2.toArray(new OPoint3D[0]), crsOutputString, createDetectorParameters(this.snapCoordinates, selectionFile));
                        return;
                    }
                } else {
                    // Single viewer with one click and no anchor: show a vertical marker at the
                    // click and an arrow to the mouse as a preview. The run starts only after the
                    // second click.
                    if (measurements.length == 1) {
                        ArrayList<OPoint3D> p2 = DrawUtil.getWorldPositions(measurements, crsOutputString);
                        if (p2.size() == 1) {
                            OPoint3D displayCoordinate = CRSTransform.transformPoint(p2.get(0), crsOutputString, MeasureManager.INTERN_CRS);
                            SpatialLine verticalLine = createVerticalLine(displayCoordinate);
                            DrawGraphicsUtil.drawSpatialLine(verticalLine.transformCRS(MeasureManager.INTERN_CRS, crsOutputString), viewProjection, g, graphicAttributes.getLineColor(), 0.6f, 8.0f);
                            if (coordinate != null) {
                                DrawGraphicsUtil.drawArrowLine(g, viewProjection, p2.get(0), coordinate, graphicAttributes.getLineColor(), 0.6f, graphicAttributes.getLineStroke());
                                displayCoordinate = CRSTransform.transformPoint(coordinate, crsOutputString, MeasureManager.INTERN_CRS);
                                verticalLine = createVerticalLine(displayCoordinate);
                                DrawGraphicsUtil.drawSpatialLine(verticalLine.transformCRS(MeasureManager.INTERN_CRS, crsOutputString), viewProjection, g, graphicAttributes.getLineColor(), 0.6f, 8.0f);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Get the coordinate system of the calculated position of the measurement
     * @return  The coordinate system
     */
    @Override
    public String getCRS() {
        return crs;
    }

    /**
     * Whether or not this measurement can stop
     * @return  Can the measurement stop
     */
    @Override
    public boolean canStopMeasurement() {
        // Stopping is allowed only after a first detection has set the anchor.
        if(this.anchorPoint!=null) return true;
        else return false;
    }

    /**
     * Whether or not a 2D measurement is possible
     * @return  Is measurement on map 2D possible
     */
    @Override
    public boolean isMeasureOnMap2DPossible() {
        return false;
    }

    /**
     * Get the measure actions for the Map2D viewer
     * @param map2Actions   The map2 actions
     */
    @Override
    public void getMeasureMap2Actions(Measure2DActions map2Actions) {
    }

    /**
     * Draw the measure in the Map2D viewer
     * @param g             The Graphics2D calculator
     * @param measures       The array of Map2D measurements manual
     * @param viewDefinition The view definition
     * @param affineTransform    The affine transformation
     * @param geometry  The mouse coordinate
     * @param graphicAttributes The graphic colors, composites and others
     */
    @Override
    public void drawOnMap2D(Graphics2D g, PointMeasurement[] measures, ViewDefinition viewDefinition,
                            AffineTransform affineTransform, OPoint3D geometry,
                            GraphicAttributes graphicAttributes) {
        // Previous curves are drawn on the 2D map even when there are no current results.
        for(int i=0; i<previousObjects.size(); i++) {
            SpatialObject geometry2 = previousObjects.get(i).transformTo(viewDefinition.getCRS()).getObject();
            DrawGraphicsUtil.drawSpatialLineOnMap2D(geometry2, affineTransform, g, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
        }
        if (hasResults()) {
            for(int i=0; i<this.measureObjects.length; i++) {
                SpatialObject geometry2 = this.measureObjects[i].transformTo(viewDefinition.getCRS()).getObject();
                DrawGraphicsUtil.drawSpatialLineOnMap2D(geometry2, affineTransform, g, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
            }
        }
    }

    /**
     * Get the measure measureObjects
     * @return  The list of measure measureObjects
     */
    @Override
    public MeasureObject[] getMeasureObjects() {
        return null;
    }

    /**
     * Get the measure measureObjects in the CRS crs
     * @return  The list of measure measureObjects in the CRS crs
     */
    @Override
    public MeasureObject getSpatialObject(String crs) {
        // Previous and current curves are merged into one line in the requested crs. Without
        // current results this returns null, even when previous curves exist.
        if (this.hasResults()) {
            ArrayList<MeasureObject> mos = new ArrayList<>();
            for (int i = 0; i < previousObjects.size(); i++) {
                mos.add(previousObjects.get(i));
            }
            for (int i = 0; i < measureObjects.length; i++) {
                mos.add(measureObjects[i]);
            }
            return MeasureObjectUtil.getMeasureObjectLineFromMultipleMeasureObjectLines(mos.toArray(new MeasureObject[0]), crs);
        }
        else {
            return null;
        }
    }

    /**
     * Get the measure measureObjects -> second geometry
     * @return  The list of measure measureObjects
     */
    @Override
    public MeasureObject getSpatialObject2(int dimension, String crs) {
        return null;
    }

    /**
     * Get the detected measure measureObjects
     * @return  The list of measure measureObjects
     */
    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }

    /**
     * Get the detected measure measureObjects in a certain crs coordinate system
     * @param dimension The measure dimension (not used)
     * @param crs The crs
     * @return  The detected measure measureObjects
     */
    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int dimension, String crs) {
        // Same collection as getSpatialObject, returned as separate lines in the requested crs.
        // The dimension argument is not read. Returns null without current results.
        if (this.hasResults()) {
            ArrayList<MeasureObject> mos = new ArrayList<>();
            for(int i=0; i<previousObjects.size(); i++) {
                mos.add(previousObjects.get(i));
            }
            for(int i=0; i<measureObjects.length; i++) {
                mos.add(measureObjects[i]);
            }
            return MeasureObjectUtil.getListMeasureObjectLinesFromMultipleMeasureObjectLines(mos.toArray(new MeasureObject[0]), crs);
        }
        else {
            return null;
        }
    }

    /**
     * Whether or not the partial measurement is possible if all viewers have
     * finished with their measurement
     * @param viewers   The list of viewer measurements
     * @return  If the partial measurement is possible
     */
    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewers) {
        // The viewer count needed here matches the clicks drawMeasurement needs to start a run: at
        // least one with an anchor, two without.
        if (this.anchorPoint != null) {
            if (viewers.size()>0) {
                return true;
            }
        } else {
            if (viewers.size()>=2) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent viewerComponent, ViewerMeasurement[] measurements, MouseEvent mouseEvent) {
        return false;
    }
    @Override
    public void replaceMeasureHandle(ViewerComponent viewerComponent, ViewerMeasurement[] measurements, MouseEvent mouseEvent) {}

    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent viewerComponent, MouseEvent mouseEvent) {
        return false;
    }
    @Override
    public void removeMeasureHandle(ViewerComponent viewerComponent, MouseEvent mouseEvent) {}

    /**
     * Whether or not the measurement can stop after a double click (in 2D or 3D)
     * @param previousMeasurements  The previous manual measurements (if valid)
     * @return  If the measurement can stop after a double click
     */
    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> previousMeasurements) {
        // Same rule as canStopMeasurement: a double click stops the measurement only once an
        // anchor exists.
        if (this.anchorPoint != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Whether or not a point has to be added above a line segment
     * @param viewerComponent   The viewer that was double clicked
     * @param viewerMeasurements  The manual measurements (can be null)
     * @param mouseEvent            The mouse event of the measurement input
     * @return                      Add a point above the line segment
     */
    @Override
    public boolean aboveLineSegment(ViewerComponent viewerComponent, ViewerMeasurement[] viewerMeasurements, MouseEvent mouseEvent) {
        return false;
    }

    /**
     * A point has to be added above a line segment
     * @param map2 the 2D view
     * @param viewerMeasurements  The manual measurements (can be null)
     * @param mouseEvent            The mouse event of the measurement input
     * @return If results were calculated
     */
    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer map2, ViewerMeasurement[] viewerMeasurements, MouseEvent mouseEvent) {return false;}

    /**
     * Set the results of the measurement as saved
     */
    @Override
    public void setSaved() { saved = true;}

    /**
     * Set the results of the measurement as not saved
     */
    @Override
    public void clearSaved() {saved = false;}

    /**
     * Get whether or not the results are saved
     * @return  Whether or not the results were saved
     */
    @Override
    public boolean isSaved() {return saved;}

    /**
     * Replace the measure measureObjects with the newest version of the measure
     * @param crs   The new CRS
     * @param measure   The new measure measureObjects in the CRS
     */
    @Override
    public void setNewSpatialObject(String crs, SpatialObject measure) {
    }

    /**
     * This method is called when the options of the measure control were changed
     */
    @Override
    public void changedMeasureOptions() {}

    /**
     * Get the box that represents this dimension, if any:
     * null otherwise.
     * @param crs CRS of the box to be returned.
     * @return the box that represents this dimension, if any null otherwise
     */
    @Override
    public SpatialBox getDisplayBox(String crs) {return null;}

    /**
     * Set the box that represents this dimension, if any: do nothing otherwise.
     * @param box The box to be set.
     */
    @Override
    public void setDisplayBox(SpatialBox box) { }

    @Override
    public void createPointCloudSelection(){ }

    @Override
    public DisplayHotspotList getDisplayHandles(String s) {return null;}

    @Override
    public ArrayList<OPoint3D> getPixelPoints() {return null;}

    /**
     * Without results every formula gives null. With results, only IDs 67 and 76 to 82 return a
     * value, each taken from measureManager. Every other ID, listed or not, gives null.
     */
    @Override
    public Double getAttributeFormula(int formulaID, String crsOutputString, MapViewer viewer) {
        if(!hasResults())
            return null;
        if(formulaID== MeasureAttributeFunction.POINT1_X)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT1_Y)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT1_Z)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT1_GROUND_HEIGHT)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT2_X)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT2_Y)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT2_Z)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT2_GROUND_HEIGHT)
            return null;
        if(formulaID== MeasureAttributeFunction.DISTANCE_XYZ)
            return null;
        if(formulaID== MeasureAttributeFunction.DISTANCE_XY)
            return null;
        if(formulaID== MeasureAttributeFunction.DISTANCE_X)
            return null;
        if(formulaID== MeasureAttributeFunction.DISTANCE_Y)
            return null;
        if(formulaID== MeasureAttributeFunction.DISTANCE_Z)
            return null;
        if(formulaID== MeasureAttributeFunction.LENGTH_XYZ)
            return null;
        if(formulaID== MeasureAttributeFunction.LENGTH_XY)
            return null;
        if(formulaID== MeasureAttributeFunction.LENGTH_Z)
            return null;
        if(formulaID== MeasureAttributeFunction.AREA_XYZ)
            return null;
        if(formulaID== MeasureAttributeFunction.AREA_XY)
            return null;
        if(formulaID== MeasureAttributeFunction.SLOPE)
            return null;
        if(formulaID== MeasureAttributeFunction.SLANT)
            return null;
        if(formulaID== MeasureAttributeFunction.DISTANCE_OVER_CURVE)
            return null;
        if(formulaID== MeasureAttributeFunction.CLEARANCE)
            return null;
        if(formulaID== MeasureAttributeFunction.SPAN)
            return null;
        if(formulaID== MeasureAttributeFunction.LREF_LENGTH)
            return measureManager.getLinearReferenceAttributeFormulaLength();
        if(formulaID== MeasureAttributeFunction.WIDTH_RAIL)
            return null;
        if(formulaID== MeasureAttributeFunction.LENGTH_XYZ_2)
            return null;
        if(formulaID== MeasureAttributeFunction.LENGTH_XY_2)
            return null;
        if(formulaID== MeasureAttributeFunction.LENGTH_Z_2)
            return null;
        if(formulaID== MeasureAttributeFunction.RADIUS_CIRCLE)
            return null;
        if(formulaID== MeasureAttributeFunction.CENTER_POINT_X)
            return null;
        if(formulaID== MeasureAttributeFunction.CENTER_POINT_Y)
            return null;
        if(formulaID== MeasureAttributeFunction.CENTER_POINT_Z)
            return null;
        if(formulaID== MeasureAttributeFunction.LREF_DISTANCE_XYZ)
            return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
        if(formulaID== MeasureAttributeFunction.LREF_DISTANCE_XY)
            return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
        if(formulaID== MeasureAttributeFunction.LREF_DISTANCE_Z)
            return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
        if(formulaID== MeasureAttributeFunction.LREF_TIMESTAMP)
            return measureManager.getLinearReferenceAttributeFormulaTimestamp();
        if(formulaID== MeasureAttributeFunction.CENTER_Z_RANGE)
            return measureManager.getCenterZRangeAttributeFormula();
        if(formulaID== MeasureAttributeFunction.CENTER_Z_MIN)
            return measureManager.getCenterZMinAttributeFormula();
        if(formulaID== MeasureAttributeFunction.CENTER_Z_MAX)
            return measureManager.getCenterZMaxAttributeFormula();
        if(formulaID== MeasureAttributeFunction.POINT3_X)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT4_X)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT5_X)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT6_X)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT7_X)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT8_X)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT9_X)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT10_X)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT11_X)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT12_X)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT13_X)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT14_X)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT15_X)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT16_X)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT17_X)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT18_X)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT19_X)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT20_X)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT3_Y)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT4_Y)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT5_Y)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT6_Y)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT7_Y)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT8_Y)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT9_Y)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT10_Y)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT11_Y)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT12_Y)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT13_Y)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT14_Y)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT15_Y)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT16_Y)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT17_Y)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT18_Y)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT19_Y)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT20_Y)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT3_Z)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT4_Z)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT5_Z)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT6_Z)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT7_Z)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT8_Z)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT9_Z)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT10_Z)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT11_Z)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT12_Z)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT13_Z)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT14_Z)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT15_Z)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT16_Z)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT17_Z)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT18_Z)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT19_Z)
            return null;
        if(formulaID== MeasureAttributeFunction.POINT20_Z)
            return null;
        if(formulaID== MeasureAttributeFunction.ANGLE)
            return null;
        return null;
    }

    /**
     * Returns null for every ID, with or without results.
     */
    @Override
    public Integer getAttributeFormulaInt(int formulaID) {
        if(!hasResults())
            return null;
        if(formulaID== MeasureAttributeFunction.ATTACHMENTS)
            return null;
        return null;
    }

    /**
     * Return the list of measure attribute functions
     * @param attributeID    The field id
     * @return The list of measure attribute functions
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions(int attributeID){
        return null;
    }

}
