/*
 * Measures a pole from one click: the clicked world position goes to a SemiAutomated detector for
 * the pole feature type, and its response becomes a stored point, optional top and bottom points,
 * and a pole line. drawMeasurement drives the whole cycle on every repaint. It draws stored
 * results, or the detector's intermediate output, or collects finished detector results into the
 * fields, or starts detection when there is exactly one click position. A non-null crs marks
 * stored results, and clearResults stops the detector and resets the fields. The info panel rows,
 * the 2D map drawing and the attribute formulas all read the stored measure object and the pole
 * line.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.detection.DetectionManager;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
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

public class MeasurePole1Point extends MeasureControl {
    private MeasureManager measureManager;
    private SemiAutomated semiAutomated;

    /**
     * Non-null only after detector results have been collected, and hasResults tests nothing else;
     * it is set to MeasureManager.INTERN_CRS, the CRS in which topPoint, bottomPoint and poleLine
     * are kept.
     */
    private String crs;
    private MeasureObject measureObject;

    /**
     * Each end is set only when the detector response held a CRSCoordinate for it, so either one
     * can stay null while results exist.
     */
    private OPoint3D topPoint;
    private OPoint3D bottomPoint;
    /**
     * Runs from bottomPoint to topPoint and is built only when both ends exist; its 3D length
     * becomes the height label, and it feeds the distance attribute formulas.
     */
    private SpatialLine poleLine;

    /**
     * Path of the exported view that is passed to the detector as detector.ops_path; it stays null
     * when per-feature selection is disabled.
     */
    private String selectionFile;

    /**
     * Formatted result texts keyed by name; only "height" is ever put, by setLabels.
     */
    private HashMap<String,String> labels;
    private boolean saved;

    public MeasurePole1Point(MeasureManager measureManager){
        this.measureManager = measureManager;

        // The detector helper is bound to the pole feature type once and reused for every
        // measurement made by this control.
        semiAutomated = new SemiAutomated(this.measureManager, DetectorManager.FEATURETYPE_POLE);
        labels = new HashMap<String,String>();
    }

    public int getType(){
        return MeasureControlType.POINT;
    }

    public int getMeasureType() {
        return DetectorManager.getSpatialType(DetectorManager.FEATURETYPE_POLE,0);
    }
    public int getMode() {
        return 80;
    }

    public String getDescription(){
        return MeasurePole1Point.getTitle();
    }

    public static String getTitle(){
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.pole_1point","Pole with 1 click");
    }

    /**
     * Clicks are refused while detection is running, so a second click cannot start another
     * detection on top of the first.
     */
    public boolean acceptsMeasureClick(){
        if(semiAutomated.busy()){
            return false;
        }
        return true;
    }

    public void clearResults(int clearType){
        // The detector is stopped first, and then the collected fields are reset so that
        // hasResults turns false and the next single click can start a fresh detection.
        semiAutomated.stop();

        crs = null;
        measureObject = null;

        topPoint = null;
        bottomPoint = null;
        poleLine = null;

        selectionFile = null;

        labels.clear();
        saved = false;
    }

    /**
     * Builds the measure panel rows, always padded up to MeasureManager.MAX_LABELS_RESULT. Without
     * results, empty placeholders under the same labels keep the layout the same. When empty is
     * false an Error row is added; when it is true a default placeholder takes that slot instead.
     */
    public ArrayList<InfoProperty> getInfoProperties(double totalError, boolean empty){
        if(!hasResults()){
            ArrayList<InfoProperty> infoProperties = new ArrayList<InfoProperty>();

            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.x","X")));
            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.y","Y")));
            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.z","Z")));
            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.height","Height")));

            semiAutomated.addFeatureDetectedInfoProperty(infoProperties,true);
            measureManager.addLinearReferenceInfoProperty(infoProperties,true);
            measureManager.addCenterZRangeInfoProperty(infoProperties, true);

            if(empty==false){
                infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error","Error")));
            }else{
                infoProperties.add(InfoProperty.getDefaultInfoProperty());
            }

            // Pads with default rows; if the list already holds MAX_LABELS_RESULT or more rows,
            // nothing is added.
            for(int i=infoProperties.size(); i<MeasureManager.MAX_LABELS_RESULT; i++){
                infoProperties.add(InfoProperty.getDefaultInfoProperty());
            }

            return infoProperties;
        }
        String crsH = DrawUtil.getHorizontalCRS(measureManager);
        String crsV = DrawUtil.getVerticalCRS(measureManager);

        // "/" is shown as the height when setLabels stored no height, which happens when there is
        // no pole line.
        String unitHeight = labels.get("height");
        if(unitHeight==null){
            unitHeight = "/";
        }

        // X and Y come from the horizontal CRS with that CRS's decimal count, while Z comes from
        // the vertical CRS, passed through getZValue and shown with 3 decimals.
        OPoint3D point3H = measureObject.transformToPoint(crsH);
        OPoint3D point3V = measureObject.transformToPoint(crsV);
        double localelevation = measureManager.getZValue(point3V.getZ());
        ArrayList<InfoProperty> infoProperties = new ArrayList<InfoProperty>();
        infoProperties.add(new InfoProperty("x", Settings.getLanguage("ext_panorama.measure.control.panel.label.x","X"), measureManager.formatOrdinate(point3H.getX(),UnitManager.getDecimalsWithCRS(crsH)),""));
        infoProperties.add(new InfoProperty("y",Settings.getLanguage("ext_panorama.measure.control.panel.label.y","Y"),measureManager.formatOrdinate(point3H.getY(),UnitManager.getDecimalsWithCRS(crsH)),""));
        infoProperties.add(new InfoProperty("z",Settings.getLanguage("ext_panorama.measure.control.panel.label.z","Z"),measureManager.formatOrdinate(localelevation,3),""));
        infoProperties.add(new InfoProperty("height",Settings.getLanguage("ext_panorama.measure.control.panel.label.height","Height"),unitHeight,UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));

        semiAutomated.addFeatureDetectedInfoProperty(infoProperties,false);
        measureManager.addLinearReferenceInfoProperty(infoProperties,false);
        measureManager.addCenterZRangeInfoProperty(infoProperties, false);

        if(empty==false){
            infoProperties.add(new InfoProperty("errorXYZ",Settings.getLanguage("ext_panorama.measure.control.panel.label.error","Error"),Numbers.doubleToString(totalError,3),""));
        }else{
            infoProperties.add(InfoProperty.getDefaultInfoProperty());
        }

        for(int i=infoProperties.size(); i<MeasureManager.MAX_LABELS_RESULT; i++){
            infoProperties.add(InfoProperty.getDefaultInfoProperty());
        }

        return infoProperties;
    }

    /**
     * Rebuilds the labels from the current result. measureObject is dereferenced without a check,
     * so it must be set before this is called, as drawMeasurement does right after collecting
     * results.
     */
    public void setLabels(){
        labels.clear();
        if(poleLine!=null){
            // The height is the 3D length of poleLine in crs, formatted with 3 decimals in the
            // display unit.
            double distance = DrawUtil.getDistanceXYZ(crs,poleLine);
            String distanceText = measureManager.getUnitValue1(distance,3,false);
            labels.put("height",distanceText);
        }

        // The bounds coordinate is updated even when no pole line exists.
        measureManager.setBoundsCoordinate(measureObject.getCRSCoordinate());
    }

    public boolean hasResults(){
        if(crs==null){
            return false;
        }
        return true;
    }

    /**
     * Runs up to four stages in order, and the first one that applies returns: draw stored
     * results; let the detector draw intermediate output; collect finished detector results; start
     * detection from one click. A paint that collects results triggers a refresh, so the stored
     * result is drawn on the next paint.
     */
    public void drawMeasurement(Graphics2D g,ViewerComponent viewer, PointMeasurement[] listPointMeasurement, ViewerMeasurement[] viewerMeasurement, ViewProjection vp, String activeCRS, OPoint3D targetCenterPosition, Point target2DCenterPosition, Rectangle boundsTarget, GraphicAttributes graphicAttributes, boolean canSelectSpatialObject, boolean canSelectSpatialObjectShape, boolean showTipText){
        if(hasResults()){
            OPoint3D measurePoint = measureObject.transformToPoint(activeCRS);

            DrawGraphicsUtil.drawHandleImageWithWorldPosition(measurePoint,vp,g,boundsTarget,graphicAttributes.getHandler(),graphicAttributes.getHandlerComposite());

            if(topPoint!=null && bottomPoint!=null){
                // The top-to-bottom line is rebuilt on every paint from the stored points and
                // transformed from crs into the view's activeCRS before drawing.
                SpatialLine line = DrawUtil.createSpatialLineFromPointPair(topPoint,bottomPoint);
                SpatialObject spatialObjectCRSView = line.transformCRS(crs,activeCRS);
                DrawGraphicsUtil.drawSpatialLine(spatialObjectCRSView, vp, g, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
            }

            if(topPoint!=null){
                OPoint3D topPointCRSView = CRSTransform.transformPoint(topPoint,crs,activeCRS);
                DrawGraphicsUtil.drawHandleImageWithWorldPosition(topPointCRSView,vp,g,boundsTarget,graphicAttributes.getVertexHandlerGray(),1F);
            }

            if(bottomPoint!=null){
                OPoint3D bottomPointCRSView = CRSTransform.transformPoint(bottomPoint,crs,activeCRS);
                DrawGraphicsUtil.drawHandleImageWithWorldPosition(bottomPointCRSView,vp,g,boundsTarget,graphicAttributes.getVertexHandlerGray(),1F);
            }

            return;
        }
        // While the detector reports that it drew intermediate results, nothing else is drawn or
        // started.
        if(semiAutomated.drawIntermediateResults(g, vp)){
            return;
        }
        if(semiAutomated.hasResults()){
            // Every collected point is converted into INTERN_CRS, so all stored geometry shares
            // one CRS whatever the CRS of the click or the response.
            crs = MeasureManager.INTERN_CRS;
            measureObject = MeasureObjectUtil.createMeasureObjectPoint(semiAutomated.getMeasureObject(),crs);

            Object topCoordinateObject = semiAutomated.getResponseValue("top_coordinate");
            Message.print("MeasurePole1Point","Top coordinate = "+topCoordinateObject);
            // Any response value that is not a CRSCoordinate, or is missing, leaves topPoint null.
            if(topCoordinateObject!=null && topCoordinateObject instanceof CRSCoordinate){
                CRSCoordinate crsCoordinate = (CRSCoordinate) topCoordinateObject;
                crsCoordinate = crsCoordinate.transformTo(crs);
                topPoint = OPoint3D.fromCoordinate(crsCoordinate.getCoordinate(), true);
            }

            Object bottomCoordinateObject = semiAutomated.getResponseValue("bottom_coordinate");
            Message.print("MeasurePole1Point","Bottom coordinate = "+bottomCoordinateObject);
            // Handled in the same way as the top coordinate, so bottomPoint can also stay null.
            if(bottomCoordinateObject!=null && bottomCoordinateObject instanceof CRSCoordinate){
                CRSCoordinate crsCoordinate = (CRSCoordinate) bottomCoordinateObject;
                crsCoordinate = crsCoordinate.transformTo(crs);
                bottomPoint = OPoint3D.fromCoordinate(crsCoordinate.getCoordinate(), true);
            }
            if(topPoint!=null && bottomPoint!=null){
                poleLine = DrawUtil.createSpatialLineFromPointPair(bottomPoint,topPoint);
            }

            // selectionFile is the path exported when detection started, or null if no view was
            // exported.
            measureManager.setPointCloudSelection(semiAutomated.getPointCloudFileName(),selectionFile,measureObject);
            if(topPoint!=null){
                // The ends and the line are also attached to the measure object as spatial
                // attributes; a copy of poleLine is stored, so the attribute does not share the
                // line instance held in the field.
                measureObject.addSpatialAttribute("top_coordinate",new CRSCoordinate(crs,topPoint.getCoordinate()));
            }
            if(bottomPoint!=null){
                measureObject.addSpatialAttribute("bottom_coordinate",new CRSCoordinate(crs,bottomPoint.getCoordinate()));
            }
            if(poleLine!=null){
                measureObject.addSpatialAttribute("line",new CRSSpatialObject(crs,poleLine.copy()));
            }

            // Clearing the detector's results keeps this stage from running again, and because crs
            // is now set, later paints take the first branch.
            semiAutomated.clearResults();

            measureManager.focusAllViews(measureObject.getCRSCoordinate());
            setLabels();
            measureManager.refresh(true);
            return;
        }

        // Detection starts only when exactly one click resolves to exactly one world position;
        // otherwise control falls through to drawing the handles across viewers.
        if(listPointMeasurement.length==1){
            ArrayList<OPoint3D> positions = DrawUtil.getWorldPositions(listPointMeasurement,activeCRS);
            if(positions.size()==1){
                OPoint3D clickPoint = positions.get(0);

                selectionFile = null;
                // When per-feature selection is enabled, the current view is exported to the next
                // selection file location for poles, and that path is handed to the detector.
                if(ParametersUtils.createSelectionPerFeature(DetectorManager.FEATURETYPE_POLE)){
                    selectionFile = DetectionManager.getNextSelectionFileLocation(DetectorManager.FEATURETYPE_POLE);
                    measureManager.exportView(selectionFile);
                }

                TreeMap<String,String> parameters = new TreeMap<String,String>();
                if(selectionFile!=null){
                    parameters.put("detector.ops_path",selectionFile);
                }
                // The click point is given in activeCRS together with that CRS, and it is
                // converted to INTERN_CRS only later, when results are collected.
                semiAutomated.start(new OPoint3D[]{clickPoint},activeCRS,parameters);
                return;
            }
        }
        // When the measurement spans two viewers, handles are still drawn at the positions
        // recorded for each viewer.
        if(measureManager.isMeasureIn1Viewer()==false){
            DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(viewerMeasurement,vp,g,boundsTarget,graphicAttributes.getHandler(),graphicAttributes.getHandlerComposite());
        }
    }
    public String getCRS(){
        return crs;
    }

    /**
     * Measurement never stops on request; it ends only through detection results or clearResults.
     */
    public boolean canStopMeasurement(){
        return false;
    }

    public boolean isMeasureOnMap2DPossible(){
        return false;
    }
    public void getMeasureMap2Actions(Measure2DActions measureMap2Actions){

    }
    /**
     * Only the stored point is drawn on the 2D map, transformed to the map's CRS; the pole line is
     * not drawn there.
     */
    public void drawOnMap2D(Graphics2D g,PointMeasurement[] listPointMeasurement, ViewDefinition viewDef, AffineTransform at,OPoint3D clickPoint,GraphicAttributes graphicAttributes){
        if(hasResults()){
            OPoint3D measurePoint = measureObject.transformToPoint(viewDef.getCRS());
            DrawGraphicsUtil.drawImageOnMap2D(g,at,measurePoint,graphicAttributes.getHandler(),graphicAttributes.getHandlerComposite());
        }
    }

    public MeasureObject[] getMeasureObjects(){
        return null;
    }
    /**
     * Returns null until results exist, and otherwise returns the stored point converted into the
     * requested crs.
     */
    public MeasureObject getSpatialObject(String crs){
        if(hasResults()){
            return MeasureObjectUtil.getMeasureObjectPointFromMeasureObjectPoint(measureObject,crs);
        }
        return null;
    }
    public MeasureObject getSpatialObject2(int index,String crs){
        return null;
    }

    /**
     * Like getSpatialObject, this gives null without results, and the index argument is not used.
     */
    public ArrayList<MeasureObject> getSpatialObjects(int index,String crs){
        if(hasResults()){
            return MeasureObjectUtil.getListMeasureObjectPointsFromMeasureObjectPoint(measureObject,crs);
        }
        return null;
    }
    public ArrayList<MeasureObject> getDetectedFeatures(){
        return null;
    }
    /**
     * A measurement in two viewers is accepted as soon as any viewer measurement is recorded.
     */
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> listViewerMeasurement){
        if(listViewerMeasurement.size()>0){
            return true;
        }
        return false;
    }
    public boolean canReplaceMeasureHandle(ViewerComponent viewer, ViewerMeasurement[] viewerMeasurement, MouseEvent e){
        return false;
    }
    public void replaceMeasureHandle(ViewerComponent viewer, ViewerMeasurement[] viewerMeasurement, MouseEvent e){

    }
    public boolean canRemoveMeasureHandle(ViewerComponent viewer, MouseEvent e){
        return false;
    }
    public void removeMeasureHandle(ViewerComponent viewer, MouseEvent e){

    }
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> listPointMeasurement){
        return false;
    }
    public boolean aboveLineSegment(ViewerComponent viewer, ViewerMeasurement[] viewerMeasurement, MouseEvent e){
        return false;
    }
    public boolean addPointWhenAboveLineSegment(MapViewer map2D, ViewerMeasurement[] viewerMeasurement, MouseEvent e){
        return false;
    }

    /**
     * The saved flag changes only through these setters and clearResults, which resets it to
     * false.
     */
    public void setSaved(){
        saved = true;
    }
    public void clearSaved(){
        saved = false;
    }
    public boolean isSaved(){
        return saved;
    }

    public void setNewSpatialObject(String crs,SpatialObject spatialObject){

    }

    public void changedMeasureOptions(){

    }

    public SpatialBox getDisplayBox(String crs){
        return null;
    }
    public void setDisplayBox(SpatialBox displayBox){

    }
    public void createPointCloudSelection(){

    }
    public DisplayHotspotList getDisplayHandles(String crs){
        return null;
    }
    public ArrayList<OPoint3D> getPixelPoints(){
        return null;
    }

    // functionId is a measure attribute function id; ids not handled here have no value for a pole
    public Double getAttributeFormula(int functionId,String crs, MapViewer mapViewer){
        if(hasResults()==false){
            return null;
        }
        if(functionId==MeasureAttributeFunction.POINT1_X){
            return new Double(MeasureObjectUtil.getPointX(measureObject,crs));
        }else if(functionId==MeasureAttributeFunction.POINT1_Y){
            return new Double(MeasureObjectUtil.getPointY(measureObject,crs));
        }else if(functionId==MeasureAttributeFunction.POINT1_Z){
            return new Double(MeasureObjectUtil.getPointZ(measureObject,crs));
        }else if(functionId==MeasureAttributeFunction.POINT1_GROUND_HEIGHT){
            // Ground height is worked out by the map viewer from the point's Z in the requested
            // crs.
            return DrawUtil.getGroundHeight(mapViewer,MeasureObjectUtil.getPointZ(measureObject,crs));
        }else if(functionId==MeasureAttributeFunction.DISTANCE_XYZ){
            // The distances use this.crs rather than the crs argument, since poleLine is stored in
            // the CRS used when results were collected; with no line, both cases fall through to
            // null.
            if(poleLine!=null){
                return DrawUtil.getDistanceXYZ(this.crs,poleLine);
            }
        }else if(functionId==MeasureAttributeFunction.DISTANCE_Z){
            if(poleLine!=null){
                return DrawUtil.getDistanceZ(this.crs,poleLine);
            }
        }else if(functionId==MeasureAttributeFunction.LREF_LENGTH){
            // The linear reference and center Z values come from measureManager and do not depend
            // on this control's stored geometry.
            return measureManager.getLinearReferenceAttributeFormulaLength();
        }else if(functionId==MeasureAttributeFunction.LREF_DISTANCE_XYZ){
            return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
        }else if(functionId==MeasureAttributeFunction.LREF_DISTANCE_XY){
            return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
        }else if(functionId==MeasureAttributeFunction.LREF_DISTANCE_Z){
            return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
        }else if(functionId==MeasureAttributeFunction.LREF_TIMESTAMP){
            return measureManager.getLinearReferenceAttributeFormulaTimestamp();
        }else if(functionId==MeasureAttributeFunction.CENTER_Z_RANGE){
            return measureManager.getCenterZRangeAttributeFormula();
        }else if(functionId==MeasureAttributeFunction.CENTER_Z_MIN){
            return measureManager.getCenterZMinAttributeFormula();
        }else if(functionId==MeasureAttributeFunction.CENTER_Z_MAX){
            return measureManager.getCenterZMaxAttributeFormula();
        }

        return null;
    }
    /**
     * Returns null in every case, whether or not results exist.
     */
    public Integer getAttributeFormulaInt(int functionId){
        if(hasResults()==false){
            return null;
        }
        return null;
    }
    /**
     * Lists the attribute functions offered for this measure: point X, Y and Z, ground height, and
     * the vertical distance of the pole.
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions(int measureType){
        ArrayList<Integer> list = new ArrayList<Integer>();
        list.add(MeasureAttributeFunction.POINT1_X);
        list.add(MeasureAttributeFunction.POINT1_Y);
        list.add(MeasureAttributeFunction.POINT1_Z);
        list.add(MeasureAttributeFunction.POINT1_GROUND_HEIGHT);

        list.add(MeasureAttributeFunction.DISTANCE_Z);

        return list;
    }
}
