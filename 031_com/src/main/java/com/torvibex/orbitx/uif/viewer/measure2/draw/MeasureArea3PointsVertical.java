/*
 * Measures a vertical rectangle in 3D from three clicked points and draws it in viewers and on a
 * 2D map. A is the first corner. B contributes only its X and Y and is dropped to A's height. C
 * contributes only its height, which becomes the top edge above A and B. While fewer than three
 * points exist, drawMeasurement and drawOnMap2D draw a live preview from the clicked points and
 * the cursor position. Once three points exist in one viewer, drawMeasurement builds the measure
 * object, stores it with the internal CRS and calls setLabels to fill the results map that the
 * labels and the info panel read; a non-null crs is the sole "has results" flag, which
 * clearResults resets.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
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

/*
 *  Class for measuring a vertical rectangular area from 3 points.
 */

public class MeasureArea3PointsVertical extends MeasureControl{
    
    //A, B and C are measure points. B gets the Z of A; the other two corners lie above A and B at the Z of C.

    //MeasureManager
    private MeasureManager measureManager;

    /**
     * Set to MeasureManager.INTERN_CRS only when the rectangle is built. A non-null value is what
     * hasResults tests, and getAttributeFormula converts the stored corners out of this CRS.
     */
    private String crs;                                    //The CRS of the measured results
    /**
     * Four-corner area in the internal CRS, in the order A, B, top corner above B, top corner
     * above A. It is null until three points are placed and again after clearResults.
     */
    private MeasureObject measureObject;                   //The measured area.
    /**
     * Holds a single entry keyed "areaXYZ", written by setLabels and read by getInfoProperties and
     * the viewer label. It is cleared together with crs, so it is empty whenever there are no
     * results.
     */
    private HashMap<String, String> results;               //Storage for measurement strings to display in label on viewer.
    /**
     * Tracks whether the current result has been saved. setSaved and clearSaved toggle it, and
     * clearResults resets it to false, so every new measurement starts unsaved.
     */
    private boolean saved;

    //Utils classes for editing
    private EditUtil editUtil;

    /**
     * Keeps the manager for unit formatting, view focus, refresh and linear-reference lookups.
     * Nothing is measured here; the rectangle is only built later by drawMeasurement once three
     * points exist.
     */
    public MeasureArea3PointsVertical(MeasureManager measureManager){
        this.measureManager = measureManager;
        
        // Handle editing is delegated to this helper: replacing, removing and inserting points on
        // a segment. It receives both the manager and this control.
        editUtil = new EditUtil(measureManager, this, false);
        
        results = new HashMap<String, String>();
    }

    //////////////////////////
    ///Acces for measureManager
    //////////////////////////

    @Override
    public int getType(){
        // Reports this control to the manager as an area measurement.
        return MeasureControlType.AREA;
    }

    @Override
    public int getMeasureType(){
        return 6;
    }
    
    @Override
    public int getMode(){
        return 14;
    }
    
    @Override
    public String getDescription(){
        // Uses the same localized title as the static getTitle, so the description and the panel
        // title always match.
        return getTitle();
    }

    //////////////////////////
    ///Static
    //////////////////////////

    public static String getTitle(){
        // The method is static, so the title can be shown before any instance exists. The key is
        // looked up in the language settings, with the given English text as the default.
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.area.3points.vertical", "Squared area with 3 points vertical");
    }

    //////////////////////////
    ///Measurement
    //////////////////////////
    
    @Override
    public boolean acceptsMeasureClick(){
        // Clicks are always accepted. Whether the shape is complete is decided in drawMeasurement,
        // which finishes it once three point measurements have world positions.
        return true;
    }

    ////////////////////////////
    ///Clear Results
    ////////////////////////////

    @Override
    public void clearResults(int measureMode){
        // Nulling crs is what makes hasResults false. The next draw therefore goes back into
        // preview mode and rebuilds the rectangle from the current points.
        crs = null;
        measureObject = null;
        results.clear();
        
        saved = false;
    }

     //////////////////////////
    ///Information to display in the bottom panel of the MeasureFrame
    //////////////////////////
    
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double error, boolean noErrorsPossible){
        // Without results, the same rows are built but left empty: area, linear reference, center
        // Z range and error. The panel therefore keeps the same layout before and after measuring.
        if(!hasResults()){
            ArrayList<InfoProperty> list = new ArrayList<InfoProperty>();
            list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.area.xyz", "Area XYZ")));
            measureManager.addLinearReferenceInfoProperty(list, true);
            measureManager.addCenterZRangeInfoProperty(list, true);
            // The error row appears only when errors are possible. Otherwise a default placeholder
            // takes its slot, so any rows after it stay in the same position.
            if(!noErrorsPossible){
                list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            }
            else{
                list.add(InfoProperty.getDefaultInfoProperty());
            }

            // Pads the list with default entries up to MeasureManager.MAX_LABELS_RESULT. If the
            // rows above already reach that count, the loop adds nothing.
            for(int i = list.size(); i < MeasureManager.MAX_LABELS_RESULT; i++){
                list.add(InfoProperty.getDefaultInfoProperty());
            }
            return list;
        }
        else{
            // This string was formatted by setLabels in the manager's display unit. The suffix
            // built below therefore comes from the same unit, keeping number and unit consistent.
            final String area_xyz = results.get("areaXYZ");
            ArrayList<InfoProperty> list = new ArrayList<InfoProperty>();
            list.add(new InfoProperty("areaXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.area.xyz", "Area XYZ"), area_xyz, UnitManager.getSuffixUnit2(measureManager.getDisplayUnit())));
            measureManager.addLinearReferenceInfoProperty(list, false);
            measureManager.addCenterZRangeInfoProperty(list, false);
            if(!noErrorsPossible){
                // The error is formatted to three decimals and shown with an empty unit suffix.
                list.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"), Numbers.doubleToString(error, 3), ""));
            }
            else{
                list.add(InfoProperty.getDefaultInfoProperty());
            }
            for(int i = list.size(); i < MeasureManager.MAX_LABELS_RESULT; i++){
                list.add(InfoProperty.getDefaultInfoProperty());
            }
            return list;
        }
    }

    ////////////////////////////
    ///Information on top of drawn measure on viewer
    ///////////////////////////

    @Override
    public void setLabels(){
        // Clearing first guarantees that only the current area string remains in the map.
        results.clear();

        // Index 0 of calculateAreas is the full 3D area, the same value getAttributeFormula
        // returns for AREA_XYZ. It is computed in the internal CRS, so the number does not depend
        // on the CRS of whichever view triggered the build.
        double measurement = MeasureObjectUtil.calculateAreas(measureObject, MeasureManager.INTERN_CRS)[0];
        String measurement_string = measureManager.getUnitValue2(measurement, 5, false);
        results.put("areaXYZ", measurement_string);

        // Passes the bounds of the stored area to the manager. This step needs measureObject, so
        // setLabels may only run after the rectangle has been built.
        measureManager.setBoundsCoordinate(measureObject.getCRSCoordinateFromBounds());
    }

    //////////////////////////
    ///Drawing methods
    //////////////////////////
 

    @Override
    public boolean hasResults(){
        // crs is the only flag checked. drawMeasurement sets it in the same step that sets
        // measureObject, and clearResults nulls both.
        if(crs != null){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Draws the finished area, completes it, or draws a preview, depending on state. With results,
     * it reprojects the stored area into the view CRS on every call. With exactly three world
     * positions, it builds the result as a side effect of drawing and then refreshes the viewers.
     * Otherwise it draws the two-viewer guide lines, or a one- or two-point preview that follows
     * the cursor.
     */
    @Override
    public void drawMeasurement(Graphics2D g2d, ViewerComponent v, PointMeasurement[] pointMeasurements, ViewerMeasurement[] measureMeasurements, ViewProjection viewProjection, String view_crs, OPoint3D position, Point point, Rectangle screenRect, GraphicAttributes graphicAttributes, boolean isMeasureIn1Viewer, boolean isEditable, boolean isCompleted){
        if(hasResults()){
            // The stored area stays in the internal CRS, and each paint transforms it into
            // view_crs. Views with different CRSs therefore all draw the same shape.
            final SpatialObject spatial_object = measureObject.transformTo(view_crs).getObject();
            
            //To display: fill area
            DrawGraphicsUtil.drawSpatialArea(spatial_object, viewProjection, g2d, graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(), graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());

            //To display: handles
            DrawGraphicsUtil.drawSpatialPoints(spatial_object, viewProjection, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());

            //To display: measure labels if needed
            if(graphicAttributes.showLabels()){
                // The label text is the "areaXYZ" entry that setLabels stored. It is drawn only
                // when labels are enabled in the graphic attributes.
                DrawGraphicsUtil.drawAreaLabel(measureManager, spatial_object, viewProjection, g2d, 0.0, DrawUtil.getLabel(measureManager, results, "areaXYZ", 2), graphicAttributes.getTextColorLabels(), graphicAttributes.getFontLabels(), graphicAttributes.getFillColorLabels(), graphicAttributes.getFillCompositeLabels(), graphicAttributes.getOutlineColorLabels(), graphicAttributes.getOutlineCompositeLabels(), graphicAttributes.getOutlineStrokeLabels());
            }
        }
        else{
            ArrayList<OPoint3D> points;
            // The assignment inside the condition runs only when there are three point
            // measurements, and both checks must pass. If fewer than three world positions come
            // back, control falls through to the preview branches.
            if(pointMeasurements.length == 3 && (points = DrawUtil.getWorldPositions(pointMeasurements, view_crs)).size() == 3){
                final OPoint3D point_a = points.get(0);
                final OPoint3D point_b = points.get(1);
                final OPoint3D point_c = points.get(2);

                // Forces the base edge A-B to be horizontal. Example: A=(0,0,10), B=(4,3,12),
                // C=(1,1,15) gives B=(4,3,10), D=(0,0,15) and E=(4,3,15). That is a vertical
                // rectangle 5 units wide (A to B in X and Y) and 5 units high (10 to 15), and C's
                // X and Y are not used.
                point_b.setZ(point_a.getZ());
                final OPoint3D point_d = new OPoint3D(point_a.getX(), point_a.getY(), point_c.getZ(), true);
                final OPoint3D point_e = new OPoint3D(point_b.getX(), point_b.getY(), point_c.getZ(), true);

                // Setting crs here switches hasResults to true for every later call, until
                // clearResults runs.
                crs = MeasureManager.INTERN_CRS;
                // The corners are passed as A, B, E, D, so the outline runs along the base, up
                // over B, back along the top and down over A. This gives a closed rectangle whose
                // edges do not cross.
                measureObject = MeasureObjectUtil.getMeasureObjectAreaFromPointTriplet(point_a, point_b, point_e, point_d, view_crs, crs);
                // Focuses every view on the new area before the labels are computed and the
                // viewers refreshed.
                measureManager.focusAllViews(measureObject.getCRSCoordinateForFocusViews(measureManager));

                //Sets the measure-labels and refresh viewers
                setLabels();
                // This paint call drew nothing for the finished area itself. The refresh makes the
                // next repaint take the hasResults branch, which draws the fill, handles and
                // label.
                measureManager.refresh(true);
            }
            else if(!measureManager.isMeasureIn1Viewer()){
                // When the measurement spans two viewers, only guide lines and handles from the
                // viewer measurements are drawn here, not a world-space rectangle preview.
                DrawGraphicsUtil.drawLinesWhenMeasureIn2Viewers(measureMeasurements, viewProjection, g2d, point, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(), 3);
                DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(measureMeasurements, viewProjection, g2d, screenRect, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            }
            else{
                // Preview in a single viewer: the world positions of the points clicked so far
                // decide what is drawn. With zero or three or more positions at this point,
                // nothing is drawn.
                points = DrawUtil.getWorldPositions(pointMeasurements, view_crs);
                if(points.size() == 1){
                    final OPoint3D point_a = points.get(0);
                    // Without a cursor position, only the handle of the first point can be drawn.
                    if(position == null){
                        DrawGraphicsUtil.drawSpatialPoint(point_a, viewProjection, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                        return;
                    }

                    final OPoint3D point_b = position.copy(true);
                    // The cursor point's Z is set to A's, so the preview base edge is horizontal
                    // just like the final one.
                    point_b.setZ(point_a.getZ());
                    
                    final SpatialLine spatial_line = DrawUtil.createSpatialLineFromPointPair(point_a, point_b);
                    DrawGraphicsUtil.drawSpatialLine(spatial_line, viewProjection, g2d, graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(),  graphicAttributes.getOutlineAreaStroke());
                    DrawGraphicsUtil.drawSpatialPoints(spatial_line, viewProjection, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                }
                else if(points.size() == 2){
                    final OPoint3D point_a = points.get(0);
                    final OPoint3D point_b = points.get(1);
                    if(position == null){
                        // With two points and no cursor, the preview is only the flattened base
                        // edge A-B.
                        point_b.setZ(point_a.getZ());
                        final SpatialLine spatial_line = DrawUtil.createSpatialLineFromPointPair(point_a, point_b);
                        DrawGraphicsUtil.drawSpatialLine(spatial_line, viewProjection, g2d, graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
                        DrawGraphicsUtil.drawSpatialPoints(spatial_line, viewProjection, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                    }
                    else{
                        point_b.setZ(point_a.getZ());
                        // The cursor's Z plays the role of C. Example: A=(0,0,10), B=(4,3,10) and
                        // cursor Z=13 give top corners (4,3,13) and (0,0,13). The cursor's X and Y
                        // are ignored, matching how C is used once it is clicked.
                        final OPoint3D point_c = new OPoint3D(point_a.getX(), point_a.getY(), position.getZ(), true);
                        // Uses the same corner order as the final rectangle: A, B, top above B,
                        // top above A.
                        final SpatialArea spatial_area = DrawUtil.createSpatialAreaFromPointTriplet(point_a, point_b, new OPoint3D(point_b.getX(), point_b.getY(), position.getZ(), true), point_c);
                        DrawGraphicsUtil.drawSpatialArea(spatial_area, viewProjection, g2d, graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(), graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
                        DrawGraphicsUtil.drawSpatialPoints(spatial_area, viewProjection, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                    }
                }
            }
        }
    }

    //////////////////////////////////
    ///Getters on measure data
    //////////////////////////////////

    @Override
    public String getCRS(){
        return crs;
    }

    @Override
    public boolean canStopMeasurement(){
        return false;
    }

    //////////////////////////////////
    ///To draw the measure on map2d view
    //////////////////////////////////

    @Override
    public boolean isMeasureOnMap2DPossible(){
        return false;
    }

    @Override
    public void getMeasureMap2Actions(Measure2DActions actions){
        return;
    }

    /**
     * Mirrors drawMeasurement for the 2D map, mapping through affineTransform instead of the view
     * projection. It never builds the result: it only draws the stored area or a preview.
     */
    @Override
    public void drawOnMap2D(Graphics2D g2d, PointMeasurement[] pointMeasurements, ViewDefinition viewDefinition, AffineTransform affineTransform, OPoint3D position, GraphicAttributes graphicAttributes){
        if(hasResults()){
            // Reprojects the stored internal-CRS area into the map's CRS on every call.
            final SpatialObject spatial_object = measureObject.transformTo(viewDefinition.getCRS()).getObject();
            
            //To display: fill area
            DrawGraphicsUtil.drawSpatialAreaOnMap2D(spatial_object, affineTransform, g2d, graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(), graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());

            //To display: handles
            DrawGraphicsUtil.drawSpatialObjectOnMap2D(spatial_object, affineTransform, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
        }
        else{
            // There is no three-point completion or two-viewer branch here. With three or more
            // positions and no result yet, nothing is drawn.
            ArrayList<OPoint3D> points = DrawUtil.getWorldPositions(pointMeasurements, viewDefinition.getCRS());
            if(points.size() == 1){
                final OPoint3D point_a = points.get(0);
                if(position == null){
                    DrawGraphicsUtil.drawSpatialPointOnMap2D(point_a, affineTransform, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                    return;
                }

                final OPoint3D point_b = position.copy(true);
                // Flattens the cursor point to A's height, as in the viewer preview.
                point_b.setZ(point_a.getZ());
                
                final SpatialLine spatial_line = DrawUtil.createSpatialLineFromPointPair(point_a, point_b);
                DrawGraphicsUtil.drawSpatialLineOnMap2D(spatial_line, affineTransform, g2d, graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(),  graphicAttributes.getOutlineAreaStroke());
                DrawGraphicsUtil.drawSpatialObjectOnMap2D(spatial_line, affineTransform, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            }
            else if(points.size() == 2){
                final OPoint3D point_a = points.get(0);
                final OPoint3D point_b = points.get(1);
                if(position == null){
                    // Here the two-point line is drawn from A and B as returned, without setting
                    // B's Z.
                    final SpatialLine spatial_line = DrawUtil.createSpatialLineFromPointPair(point_a, point_b);
                    DrawGraphicsUtil.drawSpatialLineOnMap2D(spatial_line, affineTransform, g2d, graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
                    DrawGraphicsUtil.drawSpatialObjectOnMap2D(spatial_line, affineTransform, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                }
                else{
                    // The cursor's Z sets the top edge, exactly as in the viewer preview: A, B,
                    // top above B, top above A.
                    point_b.setZ(point_a.getZ());
                    final OPoint3D point_c = new OPoint3D(point_a.getX(), point_a.getY(), position.getZ(), true);
                    final SpatialArea spatial_area = DrawUtil.createSpatialAreaFromPointTriplet(point_a, point_b, new OPoint3D(point_b.getX(), point_b.getY(), position.getZ(), true), point_c);
                    DrawGraphicsUtil.drawSpatialAreaOnMap2D(spatial_area, affineTransform, g2d, graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(), graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
                    DrawGraphicsUtil.drawSpatialObjectOnMap2D(spatial_area, affineTransform, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                }
            }
        }
    }

    //////////////////////////
    ///MeasureObjects
    //////////////////////////

    @Override
    public MeasureObject[] getMeasureObjects(){
        // Returns null, not an empty array, when nothing has been measured.
        if(measureObject == null){
            return null;
        }
        else{
            return new MeasureObject[]{measureObject};
        }
    }

    /////////////////////////
    ///Spatial Object
    /////////////////////////

    /**
     * @return The selected measure in spatial object format.
     */
    @Override
    public MeasureObject getSpatialObject(String crs_to){
        if(hasResults()){
            // Converts the stored area into crs_to through MeasureObjectUtil. Without results it
            // returns null.
            return MeasureObjectUtil.getMeasureObjectAreaFromMeasureObjectArea(measureObject, crs_to);
        }
        else{
            return null;
        }        
    }

    @Override
    public MeasureObject getSpatialObject2(int pos, String crs_to){
        // Always null for this control.
        return null;
    }

    /**
     * @return ArrayList with the measure in spatial object format, or null without results
     */
    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int pos, String crs_to){
        if(hasResults()){
            // Same as getSpatialObject but returns a list. The pos argument is not used.
            return MeasureObjectUtil.getListMeasureObjectAreasFromMeasureObjectArea(measureObject, crs_to);
        }
        else{
            return null;
        }
    }

    @Override
    public ArrayList<MeasureObject> getDetectedFeatures(){
        return null;
    }

    /////////////////////////
    ///Additional actions
    /////////////////////////
    
    @Override
    public void setNewSpatialObject(String crs_to, SpatialObject spatial_object){
        return;
    }
    
    @Override
    public void changedMeasureOptions(){
        return;
    }

    /**
     * No display box is kept: getDisplayBox returns null and setDisplayBox ignores its argument.
     */
    @Override
    public SpatialBox getDisplayBox(String crs_to){
        return null;
    }

    @Override
    public void setDisplayBox(SpatialBox displayBox){
        return;
    }

    /////////////////////////
    ///Editing
    /////////////////////////

    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> measurement_list){
        // Returns true once at least three viewer measurements exist, matching the three points
        // the shape needs. More than three also pass.
        if(measurement_list.size() >= 3){
            return true;
        }
        else{
            return false;
        }
    }

    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent v, ViewerMeasurement[] measurements, MouseEvent event){
        // Handle edits go through the EditUtil created in the constructor. This control adds no
        // checks of its own.
        return editUtil.canReplaceMeasureHandle(v, measurements, event);
    }

    @Override
    public void replaceMeasureHandle(ViewerComponent v, ViewerMeasurement[] measurements, MouseEvent event){
        editUtil.replaceMeasureHandle(v, measurements, event);
    }

    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent v, MouseEvent event){
        return editUtil.canRemoveMeasureHandle(v, event, 3);
    }

    @Override
    public void removeMeasureHandle(ViewerComponent v, MouseEvent event){
        editUtil.removeMeasureHandle(v, event);
    }

    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> pointMeasurement_list){
        // A double-click never stops this measurement. Completion happens in drawMeasurement once
        // three points exist.
        return false;
    }

    @Override
    public boolean aboveLineSegment(ViewerComponent v, ViewerMeasurement[] measurements, MouseEvent event){
        return editUtil.aboveLineSegment(v, measurements, event);
    }
    
    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer mv, ViewerMeasurement[] measurements, MouseEvent event){
        return editUtil.addPointWhenAboveLineSegment(mv, measurements, event);
    }

    @Override
    public DisplayHotspotList getDisplayHandles(String display_crs){
        return null;
    }

    @Override
    public void setSaved(){
        // Only flips the flag. clearResults also resets it, so a rebuilt measurement reports
        // unsaved.
        saved = true;
    }
    
    @Override
    public void clearSaved(){
        saved = false;
    }
    
    @Override
    public boolean isSaved(){
        return saved;
    }
    
    @Override
    public void createPointCloudSelection(){
        return;
    }
    
    @Override
    public ArrayList<OPoint3D> getPixelPoints(){
        return null;
    }

    /////////////////////////
    ///Attributes
    /////////////////////////

    public static ArrayList<Integer> getMeasureAttributeFunctions(){
        // Returns null instead of a list of attribute function codes.
        return null;
    }

    /**
     * Maps an attribute function code to a number for this area, or returns null. Point values are
     * read from the stored corners in the internal CRS and converted to display_crs. Lengths and
     * areas are computed in the internal CRS, and linear-reference and center-Z values come from
     * the manager. Codes without a branch that computes a value return null, as do unknown codes.
     */
    @Override
    public Double getAttributeFormula(int value, String display_crs, MapViewer mv){
        // Every lookup below reads measureObject or crs, so nothing is answered before the
        // rectangle exists.
        if(!hasResults()){
            return null;
        }

        //Translate result
        if(value == MeasureAttributeFunction.POINT1_X){
            // Position 0 is corner A, on the base edge.
            return new Double(DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPositionIndex(measureObject, 0), display_crs));
        }
        else if(value == MeasureAttributeFunction.POINT1_Y){
            return new Double(DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPositionIndex(measureObject, 0), display_crs));
        }
        else if(value == MeasureAttributeFunction.POINT1_Z){
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 0), display_crs));
        }
        else if(value == MeasureAttributeFunction.POINT1_GROUND_HEIGHT){
            // Ground height is derived from corner A's Z in the display CRS, with the map viewer
            // passed along.
            return DrawUtil.getGroundHeight(mv, DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 0), display_crs));
        }
        else if(value == MeasureAttributeFunction.POINT2_X){
            // Position 1 is corner B, whose Z equals A's after the flattening in drawMeasurement.
            return new Double(DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPositionIndex(measureObject, 1), display_crs));
        }
        else if(value == MeasureAttributeFunction.POINT2_Y){
            return new Double(DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPositionIndex(measureObject, 1), display_crs));
        }
        else if(value == MeasureAttributeFunction.POINT2_Z){
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 1), display_crs));
        }
        else if(value == MeasureAttributeFunction.POINT2_GROUND_HEIGHT){
            return DrawUtil.getGroundHeight(mv, DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 1), display_crs));
        }
        else if(value == MeasureAttributeFunction.DISTANCE_XYZ){
            return null;
        }
        else if(value == MeasureAttributeFunction.DISTANCE_XY){
            return null;
        }
        else if(value == MeasureAttributeFunction.DISTANCE_X){
            return null;
        }
        else if(value == MeasureAttributeFunction.DISTANCE_Y){
            return null;
        }
        else if(value == MeasureAttributeFunction.DISTANCE_Z){
            return null;
        }
        else if(value == MeasureAttributeFunction.LENGTH_XYZ){
            // calculateLengths is read at index 0 for XYZ, 1 for XY and 2 for Z, one index per
            // length code.
            return new Double(MeasureObjectUtil.calculateLengths(measureObject, MeasureManager.INTERN_CRS)[0]);
        }
        else if(value == MeasureAttributeFunction.LENGTH_XY){
            return new Double(MeasureObjectUtil.calculateLengths(measureObject, MeasureManager.INTERN_CRS)[1]);
        }
        else if(value == MeasureAttributeFunction.LENGTH_Z){
            return new Double(MeasureObjectUtil.calculateLengths(measureObject, MeasureManager.INTERN_CRS)[2]);
        }
        else if(value == MeasureAttributeFunction.AREA_XYZ){
            // Index 0 is the same full area shown in the label and info panel; index 1 is returned
            // for the XY area.
            return new Double(MeasureObjectUtil.calculateAreas(measureObject, MeasureManager.INTERN_CRS)[0]);
        }
        else if(value == MeasureAttributeFunction.AREA_XY){
            return new Double(MeasureObjectUtil.calculateAreas(measureObject, MeasureManager.INTERN_CRS)[1]);
        }
        else if(value == MeasureAttributeFunction.SLOPE){
            return null;
        }
        else if(value == MeasureAttributeFunction.SLANT){
            return null;
        }
        else if(value == MeasureAttributeFunction.DISTANCE_OVER_CURVE){
            return null;
        }
        else if(value == MeasureAttributeFunction.CLEARANCE){
            return null;
        }
        else if(value == MeasureAttributeFunction.SPAN){
            return null;
        }
        else if(value == MeasureAttributeFunction.LREF_LENGTH){
            // Linear-reference values do not depend on the rectangle; they are taken from the
            // manager.
            return measureManager.getLinearReferenceAttributeFormulaLength();
        }
        else if(value == MeasureAttributeFunction.WIDTH_RAIL){
            return null;
        }
        else if(value == MeasureAttributeFunction.LENGTH_XYZ_2){
            return null;
        }
        else if(value == MeasureAttributeFunction.LENGTH_XY_2){
            return null;
        }
        else if(value == MeasureAttributeFunction.LENGTH_Z_2){
            return null;
        }
        else if(value == MeasureAttributeFunction.RADIUS_CIRCLE){
            return null;
        }
        else if(value == MeasureAttributeFunction.CENTER_POINT_X){
            return null;
        }
        else if(value == MeasureAttributeFunction.CENTER_POINT_Y){
            return null;
        }
        else if(value == MeasureAttributeFunction.CENTER_POINT_Z){
            return null;
        }
        else if(value == MeasureAttributeFunction.LREF_DISTANCE_XYZ){
            return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
        }
        else if(value == MeasureAttributeFunction.LREF_DISTANCE_XY){
            return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
        }
        else if(value == MeasureAttributeFunction.LREF_DISTANCE_Z){
            return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
        }
        else if(value == MeasureAttributeFunction.LREF_TIMESTAMP){
            return measureManager.getLinearReferenceAttributeFormulaTimestamp();
        }
        else if(value == MeasureAttributeFunction.CENTER_Z_RANGE){
            return measureManager.getCenterZRangeAttributeFormula();
        }
        else if(value == MeasureAttributeFunction.CENTER_Z_MIN){
            return measureManager.getCenterZMinAttributeFormula();
        }
        else if(value == MeasureAttributeFunction.CENTER_Z_MAX){
            return measureManager.getCenterZMaxAttributeFormula();
        }
        else if(value == MeasureAttributeFunction.POINT3_X){
            return null;
        }
        else if(value == MeasureAttributeFunction.POINT4_X){
            return null;
        }
        else if(value == MeasureAttributeFunction.POINT5_X){
            return null;
        }
        else if(value == MeasureAttributeFunction.POINT6_X){
            return null;
        }
        else if(value == MeasureAttributeFunction.POINT7_X){
            return null;
        }
        else if(value == MeasureAttributeFunction.POINT8_X){
            return null;
        }
        else if(value == MeasureAttributeFunction.POINT9_X){
            return null;
        }
        else if(value == MeasureAttributeFunction.POINT10_X){
            return null;
        }
        else if(value == MeasureAttributeFunction.POINT11_X){
            return null;
        }
        else if(value == MeasureAttributeFunction.POINT12_X){
            return null;
        }
        else if(value == MeasureAttributeFunction.POINT13_X){
            return null;
        }
        else if(value == MeasureAttributeFunction.POINT14_X){
            return null;
        }
        else if(value == MeasureAttributeFunction.POINT15_X){
            return null;
        }
        else if(value == MeasureAttributeFunction.POINT16_X){
            return null;
        }
        else if(value == MeasureAttributeFunction.POINT17_X){
            return null;
        }
        else if(value == MeasureAttributeFunction.POINT18_X){
            return null;
        }
        else if(value == MeasureAttributeFunction.POINT19_X){
            return null;
        }
        else if(value == MeasureAttributeFunction.POINT20_X){
            return null;
        }
        else if(value == MeasureAttributeFunction.POINT3_Y){
            return null;
        }
        else if(value == MeasureAttributeFunction.POINT4_Y){
            return null;
        }
        else if(value == MeasureAttributeFunction.POINT5_Y){
            return null;
        }
        else if(value == MeasureAttributeFunction.POINT6_Y){
            return null;
        }
        else if(value == MeasureAttributeFunction.POINT7_Y){
            return null;
        }
        else if(value == MeasureAttributeFunction.POINT8_Y){
            return null;
        }
        else if(value == MeasureAttributeFunction.POINT9_Y){
            return null;
        }
        else if(value == MeasureAttributeFunction.POINT10_Y){
            return null;
        }
        else if(value == MeasureAttributeFunction.POINT11_Y){
            return null;
        }
        else if(value == MeasureAttributeFunction.POINT12_Y){
            return null;
        }
        else if(value == MeasureAttributeFunction.POINT13_Y){
            return null;
        }
        else if(value == MeasureAttributeFunction.POINT14_Y){
            return null;
        }
        else if(value == MeasureAttributeFunction.POINT15_Y){
            return null;
        }
        else if(value == MeasureAttributeFunction.POINT16_Y){
            return null;
        }
        else if(value == MeasureAttributeFunction.POINT17_Y){
            return null;
        }
        else if(value == MeasureAttributeFunction.POINT18_Y){
            return null;
        }
        else if(value == MeasureAttributeFunction.POINT19_Y){
            return null;
        }
        else if(value == MeasureAttributeFunction.POINT20_Y){
            return null;
        }

        //3 to 20 POLYGON
        else if(value == MeasureAttributeFunction.POINT3_Z){
            // Position 2 is the top corner above B and position 3 the top corner above A,
            // following the A, B, E, D order used to build the area. The codes after POINT4_Z ask
            // for later positions of the same object.
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 2), display_crs));
        }
        else if(value == MeasureAttributeFunction.POINT4_Z){
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 3), display_crs));
        }
        else if(value == MeasureAttributeFunction.POINT5_Z){
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 4), display_crs));
        }
        else if(value == MeasureAttributeFunction.POINT6_Z){
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 5), display_crs));
        }
        else if(value == MeasureAttributeFunction.POINT7_Z){
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 6), display_crs));
        }
        else if(value == MeasureAttributeFunction.POINT8_Z){
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 7), display_crs));
        }
        else if(value == MeasureAttributeFunction.POINT9_Z){
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 8), display_crs));
        }
        else if(value == MeasureAttributeFunction.POINT10_Z){
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 9), display_crs));
        }
        else if(value == MeasureAttributeFunction.POINT11_Z){
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 10), display_crs));
        }
        else if(value == MeasureAttributeFunction.POINT12_Z){
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 11), display_crs));
        }
        else if(value == MeasureAttributeFunction.POINT13_Z){
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 12), display_crs));
        }
        else if(value == MeasureAttributeFunction.POINT14_Z){
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 13), display_crs));
        }
        else if(value == MeasureAttributeFunction.POINT15_Z){
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 14), display_crs));
        }
        else if(value == MeasureAttributeFunction.POINT16_Z){
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 15), display_crs));
        }
        else if(value == MeasureAttributeFunction.POINT17_Z){
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 16), display_crs));
        }
        else if(value == MeasureAttributeFunction.POINT18_Z){
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 17), display_crs));
        }
        else if(value == MeasureAttributeFunction.POINT19_Z){
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 18), display_crs));
        }
        else if(value == MeasureAttributeFunction.POINT20_Z){
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 19), display_crs));
        }

        else if(value == MeasureAttributeFunction.ANGLE){
            return null;
        }

        else{
            return null;
        }
    }
    
    /**
     * Returns null for every code, with or without results.
     */
    @Override
    public Integer getAttributeFormulaInt(int value){
        if(!hasResults()){
            return null;
        }
        
        //Translate result
        if(value == MeasureAttributeFunction.ATTACHMENTS){
            return null;
        }
        else{
            return null;
        }
    }
}
