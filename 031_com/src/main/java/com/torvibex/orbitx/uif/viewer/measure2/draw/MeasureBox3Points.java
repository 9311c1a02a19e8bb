/*
 * Lets the user measure an oriented box from three clicked points in the 3D viewers and reports
 * its volume, two baselines and height. On each repaint, drawMeasurement either draws the finished
 * SpatialBoxObject or builds a live preview from the points clicked so far and the mouse position.
 * It caches the preview corners in clickCoordinates so that drawOnMap2D and later frames without
 * mouse data can redraw them. When three points with world positions exist, the box is built
 * inside drawMeasurement itself; setLabels then fills resultLabels, getInfoProperties turns them
 * into panel rows, and a BoxSelectionCreator is started on the box. clearResults resets all of
 * this shared state, and acceptsMeasureClick refuses clicks while the selection creator is busy.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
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
import com.torvibex.orbitx.uif.viewer.measure2.model.SpatialBoxObject;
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
 * Measure control that creates a box from three clicks.
 */

public class MeasureBox3Points extends MeasureControl {    
    /**
     * Shared manager: it supplies the display unit, focuses and refreshes the views, adds the
     * common info rows and formats the box results in setLabels.
     */
    private MeasureManager measureManager;
    /**
     * Background worker that is started on each new box. While it reports busy,
     * acceptsMeasureClick returns false, and clearResults stops it.
     */
    private BoxSelectionCreator selectionCreator;
    /**
     * The finished box, or null until three points are resolved or a box is set from outside.
     * hasResults and every getter that returns box data test this field.
     */
    private SpatialBoxObject boxObject;
    /**
     * Second end of the base edge as found from the mouse in a single viewer. It is stored
     * together with the CRS it was taken in, so a later frame can transform it into its own
     * display CRS. When null, the corner is derived from the second viewer measurement instead.
     */
    private CRSCoordinate planeCoordinate;
    /**
     * Preview cache written by drawMeasurement. It holds one entry for a lone first point, two for
     * the base edge, or eight box corners: four lower then four upper, with entry i+4 above entry
     * i. drawOnMap2D, and frames without live mouse data, redraw from it.
     */
    private ArrayList<CRSCoordinate> clickCoordinates;    
    /**
     * Formatted results keyed "volume", "baseline1", "baseline2" and "height". Only setLabels
     * writes it; getInfoProperties and the 3D box drawing read it.
     */
    private HashMap<String, String> resultLabels;
    /**
     * Set by setSaved, cleared by clearSaved and by clearResults, and read by isSaved.
     */
    private boolean saved;

    /**
     * The box and plane coordinate start as null, so hasResults stays false until a box is built
     * or set. The selection creator shares this control's manager.
     */
    public MeasureBox3Points(MeasureManager measureManager) {
        this.measureManager = measureManager;
        this.selectionCreator = new BoxSelectionCreator(measureManager);
        
        this.clickCoordinates = new ArrayList<>();
        this.resultLabels = new HashMap<>();
    }
    
    @Override
    public int getType() {
        return MeasureControlType.BOX;
    }        
    
    @Override
    public int getMeasureType() {
        return 7;        
    }
    
    @Override
    public int getMode() {
        return 71;        
    }
    
    @Override
    public String getDescription() {
        return getTitle();
    }
    
    /** Get the title. */
    public static String getTitle() {
        // Static, so the title can be read without an instance; getDescription returns the same
        // text. The first argument is the language key and the second is the text used when the
        // key has no entry.
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.box.3points", "Box with 3 clicks");
    }
        
    /**
     * Returns false only while the selection creator is busy, so no new click is taken while a
     * selection from the current box is still being processed.
     */
    @Override
    public boolean acceptsMeasureClick() {
        
        // check whether the selectionCreator is processing the data
        // in that case, no click is accepted
        if (selectionCreator.busy()) 
            return false;
        
        return true; 
    }

    @Override
    public void clearResults(int measureAmount) {        
        // Stops any running selection work before the box it was started on is dropped. The
        // measureAmount argument is not used by this control.
        this.selectionCreator.stop();
        this.boxObject = null;
        // Resetting the plane coordinate matters because drawMeasurement prefers a non-null
        // planeCoordinate over deriving the corner. If it were left set, the next measurement
        // would reuse the old mouse-derived corner.
        this.planeCoordinate = null;
        this.clickCoordinates.clear();
        this.resultLabels.clear();
        
        this.saved = false;
    }

    /**
     * Builds the panel rows in a fixed order: volume, baseline1, baseline2, height, then the
     * manager's linear reference and center Z range rows, an error row, and default padding up to
     * MeasureManager.MAX_LABELS_RESULT. Both branches keep this order, so each row has the same
     * position whether or not a box exists.
     */
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double MBR, boolean MBRHasError) {
        
        // check whether a box result exists
        if (!hasResults()) {
            
            // Without a box, the first four rows carry only their translated names, created with
            // createEmpty. The manager helpers below receive true here and false in the result
            // branch.
            ArrayList<InfoProperty> props = new ArrayList<>();
            
            // add corresponding attribute names, and dummy results (but no dummy values)
            props.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.volume", "Volume"))); // 0       
            props.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.baseline1", "Baseline1"))); // 1
            props.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.baseline2", "Baseline2"))); // 2
            props.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.height", "Height"))); // 3
            
            measureManager.addLinearReferenceInfoProperty(props, true);
            measureManager.addCenterZRangeInfoProperty(props, true);

            // The named error row is added only when MBRHasError is false; otherwise a default row
            // takes its place. Either way exactly one row is added, so the padding count stays the
            // same.
            if (!MBRHasError)
                props.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            else
                props.add(InfoProperty.getDefaultInfoProperty());
            
            // fill to maximum
            for (int i = props.size(); i < MeasureManager.MAX_LABELS_RESULT; i++)
                props.add(InfoProperty.getDefaultInfoProperty());
            
            return props; 
        }
        
        // get the labels and create property list
        String volume = resultLabels.get("volume");
        // These values were formatted by setLabels. Each place in this class that assigns a
        // non-null box calls setLabels afterwards, and clearResults clears the box and the labels
        // together.
        String baseline1 = resultLabels.get("baseline1");
        String baseline2 = resultLabels.get("baseline2");
        String height = resultLabels.get("height");
        
        ArrayList<InfoProperty> props = new ArrayList<>();
        
        // add corresponding attribute keys, names, values and units
        props.add(new InfoProperty(
                "volume", 
                Settings.getLanguage("ext_panorama.measure.control.panel.label.volume", "Volume"),
                volume,
                UnitManager.getSuffixUnit3(measureManager.getDisplayUnit())));       
        // Volume takes its suffix from getSuffixUnit3, while the three lengths use getSuffixUnit,
        // both for the manager's current display unit. The suffixes are therefore looked up again
        // on every call rather than stored with the labels.
        props.add(new InfoProperty(
                "baseline1", 
                Settings.getLanguage("ext_panorama.measure.control.panel.label.baseline1", "Baseline1"),
                baseline1,
                UnitManager.getSuffixUnit(measureManager.getDisplayUnit()))); 
        props.add(new InfoProperty(
                "baseline2", 
                Settings.getLanguage("ext_panorama.measure.control.panel.label.baseline2", "Baseline2"),
                baseline2,
                UnitManager.getSuffixUnit(measureManager.getDisplayUnit()))); 
        props.add(new InfoProperty(
                "height", 
                Settings.getLanguage("ext_panorama.measure.control.panel.label.height", "Height"),
                height,
                UnitManager.getSuffixUnit(measureManager.getDisplayUnit()))); 
      
        // Same helper calls as in the empty branch, but with false, placed after the four box rows
        // so the row layout matches.
        measureManager.addLinearReferenceInfoProperty(props, false);
        measureManager.addCenterZRangeInfoProperty(props, false);

        // add the mbr error
        if (!MBRHasError)
            props.add(new InfoProperty(
                    "errorXYZ", 
                    Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"),
                    Numbers.doubleToString(MBR, 3),
                    ""));
        else
            props.add(InfoProperty.getDefaultInfoProperty());
                
        // fill to maximum
        for (int i = props.size(); i < MeasureManager.MAX_LABELS_RESULT; i++)
            props.add(InfoProperty.getDefaultInfoProperty());
        
        return props;  
    }

    /**
     * Formats the four results from boxObject through the manager and publishes the box's bounds
     * center as the manager's bounds coordinate. It requires a non-null boxObject; every caller in
     * this class either checks hasResults first or has just built the box.
     */
    @Override
    public void setLabels() {       
        this.resultLabels.clear();
        this.resultLabels.put("volume", boxObject.getVolume(measureManager));
        this.resultLabels.put("baseline1", boxObject.getBaseline1(measureManager));
        this.resultLabels.put("baseline2", boxObject.getBaseline2(measureManager));
        this.resultLabels.put("height", boxObject.getHeight(measureManager));
     
        measureManager.setBoundsCoordinate(boxObject.getBoundsCenter());        
    }     
    
    /**
     * A result exists exactly when boxObject is set; cached preview corners in clickCoordinates do
     * not count.
     */
    @Override
    public boolean hasResults() {
        return boxObject != null;
    }

    /**
     * Called on every repaint. If a box exists, only the box is drawn. Otherwise the case is
     * chosen by how many points are known. Three points build the final box. In a single viewer,
     * one point plus the mouse pixel draws the base edge, and two points plus the world mouse
     * position draw a preview box. Without mouse data the cache is redrawn, and across two viewers
     * only the helper lines and handles are drawn.
     */
    @Override
    public void drawMeasurement(Graphics2D g2, ViewerComponent viewerComponent, PointMeasurement[] pointMeasurements, ViewerMeasurement[] viewerMeasurements, 
            ViewProjection viewProjection, String displayCRS, OPoint3D mouseMoveWorldCoordinate, Point mousePoint, 
            Rectangle viewerBounds, GraphicAttributes style, boolean forceNoSnap, boolean freeAltitude, boolean centralMapViewer) {
        
        // If boxObject exists, draw this object.
        if (hasResults()) {
            // resultLabels is passed along with the box, so the drawing uses the labels last
            // formatted by setLabels.
            boxObject.drawBoxObjectOn3DView(measureManager, g2, viewerComponent, viewProjection, displayCRS, style, resultLabels);
            return;
        }
        
        // Otherwise, draw the temporary geometry
        OPoint3D startPlacePointTransformed;

        // Add world coordinates to list.
        ArrayList<OPoint3D> pointWorldPositions;
                
        // All three points are known: create the box object.
        if (pointMeasurements.length == 3 && (pointWorldPositions = DrawUtil.getWorldPositions(pointMeasurements, displayCRS)).size() == 3) {
            /* first 2 points and 3th point (reference1) is already known.
               if there is a plane click coordinate available, use that one.
               otherwise create plane coordinate by using any viewer measurement. */
                        
            OPoint3D p3D1 = pointWorldPositions.get(0);
            // Three point measurements with three world positions build the final box. The base
            // edge runs from the first point to a second corner. That corner is taken either from
            // the stored plane coordinate or from the second point together with the second viewer
            // measurement. The third point gives the height level and the side toward which the
            // box extends.
            OPoint3D p3D2 = pointWorldPositions.get(1);
            // Only the third point's Z and its ground position are used further on.
            OPoint3D reference1 = pointWorldPositions.get(2);

            OPoint3D p3PointTransformed;
            // A plane coordinate stored by the single-viewer preview takes priority, so the final
            // box uses the corner the user saw. Otherwise the corner is derived from p3D1,
            // viewerMeasurements[1] and p3D2, which requires at least two viewer measurements.
            if (planeCoordinate == null) {
                p3PointTransformed = DrawUtil.getPlanePointWithViewerMeasurement2(p3D1, viewProjection, viewerMeasurements[1], p3D2);
            } else {
                // The coordinate is transformed into this frame's display CRS, because it was
                // stored in whatever CRS was current when the mouse set it.
                Coordinate c = planeCoordinate.transformTo(displayCRS).getCoordinate();              
                p3PointTransformed = OPoint3D.fromCoordinate(c, true); 
            }
                                    
            // create reference points by last reference z
            startPlacePointTransformed = new OPoint3D(p3D1.getX(), p3D1.getY(), reference1.getZ(), true);
            // Both ends of the base edge are raised or lowered to the third point's Z to form the
            // opposite face. For example, clicks at Z 10 and a third point at Z 13 put the two
            // horizontal levels of the box at 10 and 13.
            OPoint3D endPlacePointTransformed = new OPoint3D(p3PointTransformed.getX(), p3PointTransformed.getY(), reference1.getZ(), true);

            // bottom line
            OLine2D line = new OLine2D(startPlacePointTransformed.to2D(), endPlacePointTransformed.to2D(), true); 
           
            // dividing point
            OPoint2D divPoint = line.getPoint(0.5); 
                
            // perpendicular line - bottom side in direction of reference2
            OLine2D perpLine = line.getPerpendicular(divPoint);                
            // Projecting the third point onto the perpendicular through the edge midpoint keeps
            // only its distance across the edge and discards any offset along the edge. This
            // distance sets how far the far side of the box lies from the base edge.
            OPoint2D refPoint2D = perpLine.getProjectionPoint(reference1.to2D());

            // perpendicular through reference 2.
            OLine2D perpHalfLine = new OLine2D(refPoint2D, divPoint, true);
            // reference point on perp.
            OPoint2D rpNoPerShift = perpHalfLine.getPointAtDistance(-perpHalfLine.getLength());  
            // heights perpendicular             
            OLine2D heightLine = new OLine2D(divPoint, rpNoPerShift, true);
            // heightLine runs along the bisector, so heightPerp, its perpendicular at
            // rpNoPerShift, is parallel to the base edge. The two far corners are placed on
            // heightPerp.
            OLine2D heightPerp = heightLine.getPerpendicular(rpNoPerShift);
            
            // find the point in the perpendicular line - with an offset to the dividing point
            boolean inLeftDirection = line.isLeft(refPoint2D); 
            // The far corners are offset by half the base length to either side along heightPerp.
            // For example, a base from (0,0) to (4,0) has length 4 and gives offsets of +2 and -2.
            double perpOffset = line.getLength() / 2; 
                
            // The sign given to each corner depends on which side of the base edge the projected
            // reference lies. When the third point moves to the other side, corner 1 and corner 2
            // swap offsets, so the corner order follows that side.
            OPoint2D refPoint2D1; 
            if (inLeftDirection) 
                refPoint2D1 = heightPerp.getPointAtDistance(perpOffset); 
            else 
                refPoint2D1 = heightPerp.getPointAtDistance(-perpOffset); 
            
            OPoint2D refPoint2D2; 
            if (inLeftDirection) 
                refPoint2D2 = heightPerp.getPointAtDistance(-perpOffset); 
            else 
                refPoint2D2 = heightPerp.getPointAtDistance(perpOffset); 

            // Far corners of the upper face, at the third point's Z.
            OPoint3D refPoint3D1 = new OPoint3D(refPoint2D1.getX(), refPoint2D1.getY(), reference1.getZ(), true); 
            OPoint3D refPoint3D2 = new OPoint3D(refPoint2D2.getX(), refPoint2D2.getY(), reference1.getZ(), true); 
            
            // reference points at the height of the first point
            OPoint3D tempRef1 = new OPoint3D(refPoint2D1.getX(), refPoint2D1.getY(), p3D1.getZ(), true);
            // Far corners of the lower face, at the first point's Z. The base edge's second end
            // keeps its own Z.
            OPoint3D tempRef2 = new OPoint3D(refPoint2D2.getX(), refPoint2D2.getY(), p3D1.getZ(), true);
            
            // The eight corners are passed as the lower face first, then the upper face in the
            // same order, each upper corner sharing X and Y with its lower counterpart. Because
            // the box is built inside the draw call, the next repaint takes the hasResults branch.
            boxObject = DrawBoxUtil.fromPoints(displayCRS, p3D1, p3PointTransformed, tempRef1, tempRef2, startPlacePointTransformed, endPlacePointTransformed, refPoint3D1, refPoint3D2);
            // After the box is built, the views are focused on its center, the labels are
            // formatted, and refresh(true) is requested. The point-cloud selection is started
            // last; while it runs, acceptsMeasureClick refuses clicks.
            measureManager.focusAllViews(boxObject.getBoundsCenter());
            setLabels(); 
            measureManager.refresh(true);
            selectionCreator.start(boxObject);
                        
        } else { // otherwise the box is still being clicked
                       
            // in case of 1 viewer measurement...
            if (measureManager.isMeasureIn1Viewer()) {
                                
                // first check for mouse move: this gives a plane click coordinate. A line must be created followed by mouse move line.
                // update plane 
                if ((pointWorldPositions = DrawUtil.getWorldPositions(pointMeasurements, displayCRS)).size() == 1 && mousePoint != null) {
    
                    // Single viewer with one point and a mouse pixel: DrawUtil.getPlanePoint maps
                    // the pixel to a world point using the first point and the projection. That
                    // world point becomes the second end of the base edge.
                    OPoint3D p3D1 = pointWorldPositions.get(0);
                    OPoint3D p3PointTransformed = DrawUtil.getPlanePoint(p3D1, viewProjection, mousePoint);
                        
                    // mouse is still on the first point
                    if (p3PointTransformed.isEqual(p3D1)) {
                        // draw the first point only
                        startPlacePointTransformed = p3D1;
                        
                        // While the mapped mouse point equals the first point, only its handle is
                        // drawn. The cache is reduced to that one point, and planeCoordinate keeps
                        // the value it already had.
                        DrawGraphicsUtil.drawSpatialPoint(startPlacePointTransformed, viewProjection, g2, style.getHandler(), style.getHandlerComposite());
                        clickCoordinates.clear();
                        clickCoordinates.add(new CRSCoordinate(displayCRS, p3D1.getCoordinate()));
                        return;
                    }
                        
                    // store plane click coordinate  
                    planeCoordinate = new CRSCoordinate(displayCRS, p3PointTransformed.getCoordinate());
                
                    // create line from the first point to the plane point
                    SpatialLine transformedLine = DrawUtil.createSpatialLineFromPointPair(p3D1, p3PointTransformed);

                    // draw line
                    DrawGraphicsUtil.drawSpatialLine(transformedLine, viewProjection, g2, style.getLineColor(), style.getLineComposite(), style.getLineStroke());                        

                    // draw (newly) selected point.
                    DrawGraphicsUtil.drawSpatialPoints(transformedLine, viewProjection, g2, style.getHandler(), style.getHandlerComposite());                                    
                    
                    // The cache now holds the edge. A later frame without a mouse pixel redraws it
                    // through the size-2 branch, and drawOnMap2D shows it as a line.
                    clickCoordinates.clear();
                    clickCoordinates.add(new CRSCoordinate(displayCRS, p3D1.getCoordinate()));
                    clickCoordinates.add(new CRSCoordinate(displayCRS, p3PointTransformed.getCoordinate()));
                     
                // check if 2 points are present
                } else if (pointWorldPositions.size() == 2 && mouseMoveWorldCoordinate != null) {
                    /* 2 points are known; the plane coordinate is taken from the stored plane click coordinate
                        or from the viewer measurement. The mouse coordinate gives the height. */
                
                    OPoint3D p3D1 = pointWorldPositions.get(0);
                    // Two points and a world mouse position: a preview box is drawn with the same
                    // construction as the final box. The mouse position takes the role of the
                    // third point, giving both the height level and the far side.
                    OPoint3D p3D2 = pointWorldPositions.get(1);
                      
                    // create the plane coordinate
                    OPoint3D p3PointTransformed;
                    // Same choice as for the final box: the stored plane coordinate first,
                    // otherwise the corner derived from the second viewer measurement.
                    if (planeCoordinate == null)
                        p3PointTransformed = DrawUtil.getPlanePointWithViewerMeasurement2(p3D1, viewProjection, viewerMeasurements[1], p3D2);
                    else {
                        Coordinate planeCoordinateCoordinate;
                        planeCoordinateCoordinate = planeCoordinate.transformTo(displayCRS).getCoordinate();
                    
                        p3PointTransformed = OPoint3D.fromCoordinate(planeCoordinateCoordinate, true);  
                    }
                            
                    // create reference points by mouse z
                    startPlacePointTransformed = new OPoint3D(p3D1.getX(), p3D1.getY(), mouseMoveWorldCoordinate.getZ(), true);
                    // Both ends of the base edge are moved to the mouse Z, so the preview's
                    // opposite face follows the mouse height.
                    OPoint3D endPlacePointTransformed = new OPoint3D(p3PointTransformed.getX(), p3PointTransformed.getY(), mouseMoveWorldCoordinate.getZ(), true);

                    // bottom line
                    OLine2D line = new OLine2D(startPlacePointTransformed.to2D(), endPlacePointTransformed.to2D(), true); 

                    // Midpoint of the base edge, at parameter 0.5; for example, (0,0) to (4,0)
                    // gives (2,0).
                    OPoint2D divPoint = line.getPoint(0.5); 
                
                    // perpendicular line - bottom side in direction of reference2
                    OLine2D perpLine = line.getPerpendicular(divPoint); 
                    // create reference point in direction to mouse coordinate
                    OPoint2D refPoint2D = perpLine.getProjectionPoint(mouseMoveWorldCoordinate.to2D());
          
                    // If the mouse's ground position lies on the bisector itself, its projection
                    // equals it. In that case only the base edge and its handles are drawn, the
                    // cache is reset to the two edge points, and the frame ends.
                    if (refPoint2D.isEqual(mouseMoveWorldCoordinate.to2D())){
                        SpatialLine planeLine = DrawUtil.createSpatialLineFromPointPair(p3D1, p3PointTransformed);
                        DrawGraphicsUtil.drawSpatialLine(planeLine, viewProjection, g2, style.getLineColor(), style.getLineComposite(), style.getLineStroke());
                        DrawGraphicsUtil.drawSpatialPoints(planeLine, viewProjection, g2, style.getHandler(), style.getHandlerComposite());
                        clickCoordinates.clear();
                        clickCoordinates.add(new CRSCoordinate(displayCRS, p3D1.getCoordinate()));
                        clickCoordinates.add(new CRSCoordinate(displayCRS, p3PointTransformed.getCoordinate()));
                        return;
                    } 
                    
                    
                    // perpendicular through reference 2.
                    OLine2D perpHalfLine = new OLine2D(refPoint2D, divPoint, true);
                    // reference point on perp.
                    OPoint2D rpNoPerShift = perpHalfLine.getPointAtDistance(-perpHalfLine.getLength());  
                    // heights perpendicular             
                    OLine2D heightLine = new OLine2D(divPoint, rpNoPerShift, true);
                    // heightPerp is parallel to the base edge and passes through rpNoPerShift, the
                    // same construction used for the final box.
                    OLine2D heightPerp = heightLine.getPerpendicular(rpNoPerShift);
            
                    // find the point in the perpendicular line - with an offset to the dividing point
                    boolean inLeftDirection = line.isLeft(refPoint2D); 
                    // Half the base length, as in the final box; a base of length 6 puts each far
                    // corner 3 units from rpNoPerShift.
                    double perpOffset = line.getLength() / 2; 
                
                    OPoint2D refPoint2D1; 
                    // Corner order again follows the side of the edge on which the mouse
                    // projection lies.
                    if (inLeftDirection) 
                        refPoint2D1 = heightPerp.getPointAtDistance(perpOffset); 
                    else 
                        refPoint2D1 = heightPerp.getPointAtDistance(-perpOffset); 
            
                    OPoint2D refPoint2D2; 
                    if (inLeftDirection) 
                        refPoint2D2 = heightPerp.getPointAtDistance(-perpOffset); 
                    else 
                        refPoint2D2 = heightPerp.getPointAtDistance(perpOffset); 

                    // Upper far corners at the mouse Z.
                    OPoint3D refPoint3D1 = new OPoint3D(refPoint2D1.getX(), refPoint2D1.getY(), mouseMoveWorldCoordinate.getZ(), true); 
                    OPoint3D refPoint3D2 = new OPoint3D(refPoint2D2.getX(), refPoint2D2.getY(), mouseMoveWorldCoordinate.getZ(), true); 
                    
                    // reference points at the height of the first point
                    OPoint3D tempRef1 = new OPoint3D(refPoint2D1.getX(), refPoint2D1.getY(), p3D1.getZ(), true);
                    // Lower far corners at the first point's Z.
                    OPoint3D tempRef2 = new OPoint3D(refPoint2D2.getX(), refPoint2D2.getY(), p3D1.getZ(), true);
                    
                    // bottom Area
                    SpatialArea areaA = DrawUtil.createSpatialAreaFromPointTriplet(p3D1, p3PointTransformed, tempRef1, tempRef2);
                    // The lower face is drawn with GraphicAttributes.FILL_COLOR_DEFAULT and
                    // composite 0. The cached eight-corner drawing below uses the style's own fill
                    // instead.
                    DrawGraphicsUtil.drawSpatialArea(areaA, viewProjection, g2, GraphicAttributes.FILL_COLOR_DEFAULT, 0, style.getLineColor(), style.getLineComposite(), style.getLineStroke());                        
                 
                    // end side 1 line
                    SpatialLine line1 = DrawUtil.createSpatialLineFromPointPair(p3D1, startPlacePointTransformed);
                    // Four vertical edges join each lower corner with the upper corner at the same
                    // X and Y.
                    DrawGraphicsUtil.drawSpatialLine(line1, viewProjection, g2, style.getLineColor(), style.getLineComposite(), style.getLineStroke());                        
                    
                    // end side 2 line
                    SpatialLine line2 = DrawUtil.createSpatialLineFromPointPair(p3PointTransformed, endPlacePointTransformed);
                    DrawGraphicsUtil.drawSpatialLine(line2, viewProjection, g2, style.getLineColor(), style.getLineComposite(), style.getLineStroke());                        
                   
                    // reference side 1 line
                    SpatialLine line3 = DrawUtil.createSpatialLineFromPointPair(tempRef1, refPoint3D1);
                    DrawGraphicsUtil.drawSpatialLine(line3, viewProjection, g2, style.getLineColor(), style.getLineComposite(), style.getLineStroke());                        
                   
                    // reference side 2 line
                    SpatialLine line4 = DrawUtil.createSpatialLineFromPointPair(tempRef2, refPoint3D2);
                    DrawGraphicsUtil.drawSpatialLine(line4, viewProjection, g2, style.getLineColor(), style.getLineComposite(), style.getLineStroke());                        
                    
                    // height Area
                    SpatialArea areaE = DrawUtil.createSpatialAreaFromPointTriplet(startPlacePointTransformed, endPlacePointTransformed, refPoint3D1, refPoint3D2);
                    // The upper face at the mouse height, with the same fill arguments as the
                    // lower face.
                    DrawGraphicsUtil.drawSpatialArea(areaE, viewProjection, g2, GraphicAttributes.FILL_COLOR_DEFAULT, 0, style.getLineColor(), style.getLineComposite(), style.getLineStroke());                        
                 
                    // Draw (newly) selected points.
                    DrawGraphicsUtil.drawSpatialPoints(areaE, viewProjection, g2, style.getHandler(), style.getHandlerComposite());                
                    // Handles for all eight corners come from the two faces.
                    DrawGraphicsUtil.drawSpatialPoints(areaA, viewProjection, g2, style.getHandler(), style.getHandlerComposite());                
                
                    // The eight corners are cached in the order the size-8 branches expect:
                    // indices 0 to 3 are the lower face, 4 to 7 the upper face, and index i+4 lies
                    // above index i.
                    clickCoordinates.clear();
                    clickCoordinates.add(new CRSCoordinate(displayCRS, p3D1.getCoordinate()));
                    clickCoordinates.add(new CRSCoordinate(displayCRS, p3PointTransformed.getCoordinate()));
                    clickCoordinates.add(new CRSCoordinate(displayCRS, tempRef1.getCoordinate()));
                    clickCoordinates.add(new CRSCoordinate(displayCRS, tempRef2.getCoordinate()));
                    clickCoordinates.add(new CRSCoordinate(displayCRS, startPlacePointTransformed.getCoordinate()));
                    clickCoordinates.add(new CRSCoordinate(displayCRS, endPlacePointTransformed.getCoordinate()));
                    clickCoordinates.add(new CRSCoordinate(displayCRS, refPoint3D1.getCoordinate()));
                    clickCoordinates.add(new CRSCoordinate(displayCRS, refPoint3D2.getCoordinate()));
                    
                // otherwise, draw the stored click coordinates 
                } else if (clickCoordinates.size() == 1) {
                    // Without live mouse data, the cache is redrawn after transforming each entry
                    // into the projection's CRS. A cache size other than 1, 2 or 8 draws nothing.
                    Coordinate c = clickCoordinates.get(0).transformTo(viewProjection.getCRS()).getCoordinate();
                    OPoint3D op = OPoint3D.fromCoordinate(c,true);
                    DrawGraphicsUtil.drawSpatialPoint(op, viewProjection, g2, style.getHandler(), style.getHandlerComposite());
                } else if (clickCoordinates.size() == 2) {
                    // draw (newly) selected point.
                    Coordinate c1 = clickCoordinates.get(0).transformTo(viewProjection.getCRS()).getCoordinate();
                    Coordinate c2 = clickCoordinates.get(1).transformTo(viewProjection.getCRS()).getCoordinate();                   
                    // The cached base edge is rebuilt from its two transformed points, drawn as a
                    // line, and given a handle at each end.
                    SpatialLine clickLine = DrawUtil.createSpatialLineFromPointPair(OPoint3D.fromCoordinate(c1, true), OPoint3D.fromCoordinate(c2, true));
                    DrawGraphicsUtil.drawSpatialLine(clickLine, viewProjection, g2, style.getLineColor(), style.getLineComposite(), style.getLineStroke());                        
                    DrawGraphicsUtil.drawSpatialPoints(clickLine, viewProjection, g2, style.getHandler(), style.getHandlerComposite());
                } else if (clickCoordinates.size() == 8) {
                    // All eight cached corners are rebuilt in the projection's CRS, keeping their
                    // lower and upper order.
                    OPoint3D p1 = OPoint3D.fromCoordinate(clickCoordinates.get(0).transformTo(viewProjection.getCRS()).getCoordinate(), true);
                    OPoint3D p2 = OPoint3D.fromCoordinate(clickCoordinates.get(1).transformTo(viewProjection.getCRS()).getCoordinate(), true);
                    OPoint3D p3 = OPoint3D.fromCoordinate(clickCoordinates.get(2).transformTo(viewProjection.getCRS()).getCoordinate(), true);
                    OPoint3D p4 = OPoint3D.fromCoordinate(clickCoordinates.get(3).transformTo(viewProjection.getCRS()).getCoordinate(), true);
                    OPoint3D p5 = OPoint3D.fromCoordinate(clickCoordinates.get(4).transformTo(viewProjection.getCRS()).getCoordinate(), true);
                    OPoint3D p6 = OPoint3D.fromCoordinate(clickCoordinates.get(5).transformTo(viewProjection.getCRS()).getCoordinate(), true);
                    OPoint3D p7 = OPoint3D.fromCoordinate(clickCoordinates.get(6).transformTo(viewProjection.getCRS()).getCoordinate(), true);
                    OPoint3D p8 = OPoint3D.fromCoordinate(clickCoordinates.get(7).transformTo(viewProjection.getCRS()).getCoordinate(), true);
     
                    // vertical edges
                    DrawGraphicsUtil.drawSpatialLine(DrawUtil.createSpatialLineFromPointPair(p1, p5), viewProjection, g2, style.getLineColor(), style.getLineComposite(), style.getLineStroke());                        
                    // Vertical edges pair entry i with entry i+4, as stored by the two-point
                    // preview.
                    DrawGraphicsUtil.drawSpatialLine(DrawUtil.createSpatialLineFromPointPair(p2, p6), viewProjection, g2, style.getLineColor(), style.getLineComposite(), style.getLineStroke());                        
                    DrawGraphicsUtil.drawSpatialLine(DrawUtil.createSpatialLineFromPointPair(p3, p7), viewProjection, g2, style.getLineColor(), style.getLineComposite(), style.getLineStroke());                        
                    DrawGraphicsUtil.drawSpatialLine(DrawUtil.createSpatialLineFromPointPair(p4, p8), viewProjection, g2, style.getLineColor(), style.getLineComposite(), style.getLineStroke());                        

                    // bottom area
                    SpatialArea bottomArea = DrawUtil.createSpatialAreaFromPointTriplet(p1, p2, p3, p4);
                    // Cached faces are drawn with the style's fill and outline settings and get
                    // corner handles, unlike the live preview faces.
                    DrawGraphicsUtil.drawSpatialArea(bottomArea, viewProjection, g2, style.getFillAreaColor(), style.getFillComposite(), style.getOutlineAreaColor(), style.getLineComposite(), style.getOutlineAreaStroke());
                    DrawGraphicsUtil.drawSpatialPoints(bottomArea, viewProjection, g2, style.getHandler(), style.getHandlerComposite());

                    // top area
                    SpatialArea topArea = DrawUtil.createSpatialAreaFromPointTriplet(p5, p6, p7, p8);
                    DrawGraphicsUtil.drawSpatialArea(topArea, viewProjection, g2, style.getFillAreaColor(), style.getFillComposite(), style.getOutlineAreaColor(), style.getLineComposite(), style.getOutlineAreaStroke());
                    DrawGraphicsUtil.drawSpatialPoints(topArea, viewProjection, g2, style.getHandler(), style.getHandlerComposite());
                }
               
            }// measurement in 2 viewers
            else {
                
                // In two-viewer mode this control draws only the per-viewer lines and handle
                // images, through the shared helpers. clickCoordinates is not changed in this
                // branch.
                DrawGraphicsUtil.drawLinesWhenMeasureIn2Viewers(
                        viewerMeasurements, viewProjection, g2, mousePoint, style.getLineColor(), style.getLineComposite(), style.getLineStroke(), 3);
        
                DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(
                        viewerMeasurements, viewProjection, g2, viewerBounds, style.getHandler(), style.getHandlerComposite());
            }
        }
        
    }
    
    @Override
    public String getCRS() {        
        // Without a box there is no CRS to report, so callers get null.
        if (boxObject == null)
            return null;
        
        return boxObject.getCRS();        
    }
    
    @Override
    public boolean canStopMeasurement() { 
        return false;
    }
    
    @Override
    public boolean isMeasureOnMap2DPossible() {
        return false;
    }
    
    @Override
    public void getMeasureMap2Actions(
            Measure2DActions measurementActios) {

    }    

    /**
     * Draws on the 2D map only what is already known: the box, or the cached preview transformed
     * into the map's CRS. With eight cached corners, only the first four (the lower face) are
     * drawn as an area with their handles.
     */
    @Override
    public void drawOnMap2D(Graphics2D g2, PointMeasurement[] pointMeasurements,
            ViewDefinition viewDefinition, AffineTransform measureTransform,
            OPoint3D mousePoint, GraphicAttributes style) {
        
        // If boxObject exists, draw this object.
        if (hasResults()) {
            boxObject.drawBoxObjectOnMap2D(g2, viewDefinition, measureTransform, style);
            return;
        }
       
        // Otherwise, draw the clicked coordinates.
        if (clickCoordinates.size() == 1) {
            Coordinate c = clickCoordinates.get(0).transformTo(viewDefinition.getCRS()).getCoordinate();
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(c, measureTransform, g2, style.getHandler(), style.getHandlerComposite());
        } else if (clickCoordinates.size() == 2) {
            // draw (newly) selected point.
            Coordinate c1 = clickCoordinates.get(0).transformTo(viewDefinition.getCRS()).getCoordinate();
            Coordinate c2 = clickCoordinates.get(1).transformTo(viewDefinition.getCRS()).getCoordinate();                   
            DrawGraphicsUtil.drawSpatialLineOnMap2D(DrawUtil.createSpatialLineFromCoordinatePair(c1, c2), measureTransform, g2, style.getLineColor(), style.getLineComposite(), style.getLineStroke());                        
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(c1, measureTransform, g2, style.getHandler(), style.getHandlerComposite());
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(c2, measureTransform, g2, style.getHandler(), style.getHandlerComposite());
        } else if (clickCoordinates.size() == 8) {
            // draw the bottom area of the box.
            Coordinate c1 = clickCoordinates.get(0).transformTo(viewDefinition.getCRS()).getCoordinate();
            Coordinate c2 = clickCoordinates.get(1).transformTo(viewDefinition.getCRS()).getCoordinate();                   
            Coordinate c3 = clickCoordinates.get(2).transformTo(viewDefinition.getCRS()).getCoordinate();
            Coordinate c4 = clickCoordinates.get(3).transformTo(viewDefinition.getCRS()).getCoordinate();                   
                            
            // The first four cached corners form one closed area in the map CRS.
            SpatialArea area = DrawUtil.createSpatialAreaFromPointTripletCoordinates(c1, c2, c3, c4); 
            
            DrawGraphicsUtil.drawSpatialAreaOnMap2D(area, measureTransform, g2, style.getFillAreaColor(), style.getFillComposite(), style.getOutlineAreaColor(), style.getLineComposite(), style.getOutlineAreaStroke());                        
            
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(c1, measureTransform, g2, style.getHandler(), style.getHandlerComposite());
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(c2, measureTransform, g2, style.getHandler(), style.getHandlerComposite());
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(c3, measureTransform, g2, style.getHandler(), style.getHandlerComposite());
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(c4, measureTransform, g2, style.getHandler(), style.getHandlerComposite());
        }
    }

    @Override
    public MeasureObject[] getMeasureObjects() {
        return null;
    }

    @Override
    public MeasureObject getSpatialObject(String actualCRS) {
        // Without a box there is nothing to convert. Otherwise MeasureObjectUtil converts
        // boxObject for the requested CRS; the next two methods follow the same pattern, with a
        // spatial type added.
        if (!hasResults())
            return null;
        
        return MeasureObjectUtil.getSpatialObject(boxObject, actualCRS);
    }

    @Override
    public MeasureObject getSpatialObject2(int spatialType, String actualCRS) {
        if (!hasResults())
            return null;
        
        return MeasureObjectUtil.getSpatialObjectWithSpatialType(boxObject, spatialType, actualCRS);
    }

    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int spatialType, String actualCRS) {
        if (!hasResults())
            return null;
        
        return MeasureObjectUtil.getSpatialObjects(boxObject, spatialType, actualCRS);
    }

    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }
      
    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> measurements) {
        // Two-viewer measuring is complete at three or more viewer measurements; for example, 2
        // gives false and 3 gives true. The final box construction reads viewerMeasurements[1].
        if (measurements.size() >= 3)
            return true;
        else
            return false;
    }
    
    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent viewerComponent, 
            ViewerMeasurement[] measurements, MouseEvent e) {
        
        return false;
    }

    @Override
    public void replaceMeasureHandle(ViewerComponent viewerComponent, 
            ViewerMeasurement[] measurements, MouseEvent e) {       
        // NOT IMPLEMENTED YET
    }
    
    @Override 
    public boolean canRemoveMeasureHandle(ViewerComponent viewerComponent, MouseEvent e) {
        
        return false;
    }

    @Override
    public void removeMeasureHandle(ViewerComponent viewerComponent, 
            MouseEvent e) {
                
        // NOT IMPLEMENTED YET
    }

    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> pointMeasurements) {

        return false;
    }
    
    @Override
    public boolean aboveLineSegment(ViewerComponent viewerComponent, 
            ViewerMeasurement[] measurements, MouseEvent e) {
       
        return false;
    }
    
    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer currentViewer,
            ViewerMeasurement[] measurements, MouseEvent e) {
        
        return false;
    }
    
    @Override
    public void setSaved(){
        // The flag is only stored here; clearResults resets it as well.
        this.saved = true;
    }
    
    @Override
    public void clearSaved(){
        this.saved = false;
    }
    
    @Override
    public boolean isSaved(){
        return saved;          
    }
    
    @Override
    public void setNewSpatialObject(String crs, SpatialObject spatialObject) {
        // Replaces the box with one converted from an external spatial object and starts the
        // selection on it. Labels are refreshed only if the conversion produced a box. Neither
        // clickCoordinates nor planeCoordinate is reset here.
        this.boxObject = SpatialBoxObject.getSpatialBoxObject(crs, spatialObject);
        selectionCreator.start(boxObject);
        if (hasResults())
            setLabels();
    }

    @Override
    public void changedMeasureOptions() {
         
    }

    @Override
    public SpatialBox getDisplayBox(String displayCRS) {
        // Returns the box transformed into the given display CRS, or null without a box.
        if (!hasResults())
            return null;
        
        return boxObject.getTransformedSpatialBox(displayCRS);
    }
    
    @Override
    public void setDisplayBox(SpatialBox box) {
        // Wraps the given box. new never yields null, so hasResults is true here and the labels
        // are always refreshed. Unlike setNewSpatialObject, no selection is started;
        // createPointCloudSelection starts it on request.
        this.boxObject = new SpatialBoxObject(box);
        if (hasResults())
            setLabels();
    }

    @Override
    public void createPointCloudSelection() {
        // Starts the selection on the current boxObject, which is null when no box exists.
        selectionCreator.start(boxObject);
    }

    @Override
    public DisplayHotspotList getDisplayHandles(String displayCRS) {
        // Handles come from the box in the requested display CRS, or null without a box.
        if (!hasResults())
            return null;
        
        return boxObject.getDisplayHandles(displayCRS);
    }

    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }
    
    @Override
    public Double getAttributeFormula(int formulaIndex, String measureCRS, MapViewer mapViewer) {
        if (!hasResults())
            return null;
        
       // The formula is computed by the box, using the manager for unit-dependent work.
       return boxObject.getAttributeFormula(measureManager, formulaIndex, measureCRS, mapViewer);
    }
    
    @Override
    public Integer getAttributeFormulaInt(int formulaIndex) {
        if (!hasResults())
            return null;
        
        // Every index returns null, including MeasureAttributeFunction.ATTACHMENTS.
        switch (formulaIndex) {
            case MeasureAttributeFunction.ATTACHMENTS:
                return null;
        }
        
        return null;
    }
    
    public static ArrayList<Integer> getMeasureAttributeFunctions() {
        return null;
    }
}
