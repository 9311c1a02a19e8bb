/*
 * Measures a box in 3D viewers from three picked points and draws it, both while it is being
 * picked and once it is finished. While fewer than three points resolve, drawMeasurement draws a
 * rubber-band preview that follows the mouse and caches its corner coordinates in
 * pointCoordinates, so later repaints and the 2D map can draw the same shape again. When three
 * world positions are available, the eight corners are derived and become boxObject. The same call
 * then fills labelValues, focuses all views and starts the point cloud selection. Once boxObject
 * is set, every drawing, label and export method works from it, and clearResults returns the
 * control to the picking state.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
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
 * A MeasureControl for measuring a squared box.
 *
 */
public class MeasureBox extends MeasureControl {
    /**
     * Shared manager used for display units, labels, bounds, view focus, refresh and the
     * one-viewer or two-viewer mode check; every computation in this class goes through it.
     */
    private MeasureManager measureManager;
    
    //Selection creator
    private BoxSelectionCreator selectionCreator;
    
    // The box object
    private SpatialBoxObject boxObject;
    
    // The point coordinates that defines the box
    private ArrayList<CRSCoordinate> pointCoordinates;
    /**
     * Formatted result strings keyed "volume", "baseline1", "baseline2" and "height". setLabels
     * writes them from boxObject; getInfoProperties and the 3D box drawing read them, so they must
     * be refreshed whenever boxObject changes.
     */
    private HashMap<String, String> labelValues;
    
    /** True if this measure box is saved */
    private boolean saved;

    /**
     * Creates a measure controler.
     * 
     * @param measureManager object for access to some function.
     */
    public MeasureBox(MeasureManager measureManager) {

        // Store the MeasureManager object
        this.measureManager = measureManager;
        
        // Built with the same manager and started with the box each time a box becomes available;
        // its busy state also blocks new measure clicks.
        selectionCreator = new BoxSelectionCreator(this.measureManager);
        
        // Preview cache in the CRS passed to drawMeasurement. In one-viewer mode it holds the
        // fixed point plus the mouse point (two entries), or the four corners of the base
        // rectangle (four entries). The fallback drawing branches and drawOnMap2D redraw it by
        // size.
        pointCoordinates = new ArrayList<CRSCoordinate>();
        // Filled only by setLabels and emptied by clearResults, so it is empty exactly when no box
        // has been labelled.
        labelValues = new HashMap<String, String>();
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
        return 15;
    }

    /**
     * The description reuses the localized title, so both always show the same text.
     */
    @Override
    public String getDescription() {
        return getTitle();
    }
    
    /**
     * Give the title of this MeasureControl type.
     *  
     * @return Title name
     */
    public static String getTitle() {
        // The second argument is the default text, used when the language key has no entry.
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.box", "Squared box");
    }

    /**
     * Clicks are refused while the selection creator reports busy, so no new measurement can start
     * during a selection.
     */
    @Override
    public boolean acceptsMeasureClick() {
        if (selectionCreator.busy()) {
            return false;
        }
        return true;
    }
    
    /**
     * The index argument is ignored. The selection is stopped first, then the box, the preview
     * cache, the labels and the saved flag are reset, so the next drawMeasurement starts picking
     * points again.
     */
    @Override
    public void clearResults(int index) {
        // Reset the measurement
        selectionCreator.stop();
        boxObject = null;
        pointCoordinates.clear();
        labelValues.clear();
        saved = false;
    }
    
    /**
     * Returns the rows for the info panel in a fixed order: volume, baseline1, baseline2, height,
     * then the manager's linear reference and center Z range rows, then the error row or a default
     * slot. The list is padded with default properties up to MeasureManager.MAX_LABELS_RESULT.
     */
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double reliableSurface, boolean noHint) {
        // Without a box, the same labels are shown with empty values, so the panel layout does not
        // change between the two states.
        if (!hasResults()){
            ArrayList<InfoProperty> infoArray = new ArrayList<InfoProperty>();
            infoArray.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.volume", "Volume")));
            infoArray.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.baseline1", "Baseline1")));
            infoArray.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.baseline2", "Baseline2")));
            infoArray.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.height", "Height")));
            
            // The true flag matches this empty branch; the results branch below passes false to
            // the same helpers.
            measureManager.addLinearReferenceInfoProperty(infoArray, true);
            measureManager.addCenterZRangeInfoProperty(infoArray, true);
       
            // The error row appears only when hints are wanted; otherwise a default property keeps
            // its slot.
            if (!noHint){
                infoArray.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            } else {
                infoArray.add(InfoProperty.getDefaultInfoProperty());        
            }

            // Add empty propoerties when missing       
            for (int i = infoArray.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
                // Each pass adds one default entry. For example, a list of 7 entries with a
                // maximum of 10 gains three defaults; a list already at or above the maximum gains
                // none.
                infoArray.add(InfoProperty.getDefaultInfoProperty());        
            }
            
            return infoArray;
        } else {
            // The values come from the strings cached by setLabels rather than from a fresh
            // computation on the box.
            String volume = labelValues.get("volume");
            String baseline1 = labelValues.get("baseline1");
            String baseline2 = labelValues.get("baseline2");
            String height = labelValues.get("height");
            
            ArrayList<InfoProperty> infoArray = new ArrayList<InfoProperty>();
            // Volume gets its suffix from getSuffixUnit3, while the three lengths use
            // getSuffixUnit. All suffixes are read from the current display unit on every call.
            infoArray.add(new InfoProperty("volume", Settings.getLanguage("ext_panorama.measure.control.panel.label.volume", "Volume"), volume, UnitManager.getSuffixUnit3(measureManager.getDisplayUnit())));
            infoArray.add(new InfoProperty("baseline1", Settings.getLanguage("ext_panorama.measure.control.panel.label.baseline1", "Baseline1"), baseline1, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
            infoArray.add(new InfoProperty("baseline2", Settings.getLanguage("ext_panorama.measure.control.panel.label.baseline2", "Baseline2"), baseline2, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
            infoArray.add(new InfoProperty("height", Settings.getLanguage("ext_panorama.measure.control.panel.label.height", "Height"), height, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));

            measureManager.addLinearReferenceInfoProperty(infoArray, false);
            measureManager.addCenterZRangeInfoProperty(infoArray, false);
            
            if (!noHint){
                // The error shows reliableSurface with three decimals and no unit suffix.
                infoArray.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"), Numbers.doubleToString(reliableSurface, 3), ""));        
            } else {
                infoArray.add(InfoProperty.getDefaultInfoProperty());        
            }
            
            // Add empty properties when missing       
            for (int i = infoArray.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
                infoArray.add(InfoProperty.getDefaultInfoProperty());        
            }
            
            return infoArray;
        }
    }
    
    /**
     * Requires boxObject to be non-null, since it is dereferenced directly. Every caller in this
     * class checks hasResults or has just built the box. The map is cleared first so no stale
     * value survives a box change.
     */
    @Override
    public void setLabels() {
        labelValues.clear();
        
        labelValues.put("volume", boxObject.getVolume(measureManager));
        labelValues.put("baseline1", boxObject.getBaseline1(measureManager));
        labelValues.put("baseline2", boxObject.getBaseline2(measureManager));
        labelValues.put("height", boxObject.getHeight(measureManager));
        
        // The box's bounds center becomes the manager's bounds coordinate, which keeps other views
        // in step with the new box.
        measureManager.setBoundsCoordinate(boxObject.getBoundsCenter());
    }

    /**
     * A box exists only after three points were resolved or after setNewSpatialObject or
     * setDisplayBox supplied one.
     */
    @Override
    public boolean hasResults() {
        if (boxObject != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called on each repaint. With a box, only the box is drawn. Without one, three resolved
     * points build the box, and fewer points draw a preview. In two-viewer mode, the preview is
     * the viewer lines and handles. In one-viewer mode, it is a shape that follows movedP3 and is
     * cached in pointCoordinates.
     */
    @Override
    public void drawMeasurement(Graphics2D g2, ViewerComponent view, PointMeasurement[] points, ViewerMeasurement[] viewerMeasurements, ViewProjection viewProjection, String axisCRSDesc, OPoint3D movedP3, Point movedP, Rectangle clip, GraphicAttributes ga, boolean paintAsMovingPart, boolean moving, boolean usePerspective) {
        // The box and its labels are drawn from the cached labelValues, so no geometry is
        // recomputed here.
        if (hasResults()) {
            //Has results
            boxObject.drawBoxObjectOn3DView(measureManager, g2, view, viewProjection, axisCRSDesc, ga, labelValues);
            
        }
        else {
            //Create box
            ArrayList<OPoint3D> points3D;

            // The assignment inside the condition runs only when exactly three points were given,
            // through short-circuit evaluation. The box is built only when all three also convert
            // to world positions; otherwise control falls to the preview branches.
            if (points.length == 3 && (points3D = DrawUtil.getWorldPositions(points, axisCRSDesc)).size() == 3) {
                // The first two points form one base edge. The third point is passed as the last
                // argument to each helper, so it decides how far the opposite base edge lies from
                // the first, and the argument order swaps which end of the edge each corner
                // belongs to.
                OPoint3D pointHorizontal1H2 = DrawUtil.getHorizontalPosition(points3D.get(0), points3D.get(1), points3D.get(2));
                OPoint3D pointHorizontal2H1 = DrawUtil.getHorizontalPosition(points3D.get(1), points3D.get(0), points3D.get(2));

                // The raised corners come from the same helper with the third point last each
                // time, so one pick sets both the width of the base and the height of the box.
                OPoint3D point1V1 = DrawUtil.getVerticalPosition(points3D.get(0), points3D.get(1), pointHorizontal1H2, points3D.get(2));
                OPoint3D point1V2 = DrawUtil.getVerticalPosition(points3D.get(1), points3D.get(0), pointHorizontal2H1, points3D.get(2));
                OPoint3D point1V1H1 = DrawUtil.getVerticalPosition(pointHorizontal1H2, pointHorizontal2H1, points3D.get(1), points3D.get(2));
                OPoint3D point1V1H2 = DrawUtil.getVerticalPosition(pointHorizontal2H1, pointHorizontal1H2, points3D.get(0), points3D.get(2));

                // The argument order is the corner order fromPoints expects: the four base corners
                // first, then the four raised ones, as the inline labels show. Reordering them
                // would change which corners pair up as edges.
                boxObject = DrawBoxUtil.fromPoints(
                        axisCRSDesc, 
                        points3D.get(0), //X1 - Y1 - Z1
                        points3D.get(1), //X2 - Y2 - Z1
                        pointHorizontal1H2, //X3 - Y3 - Z1
                        pointHorizontal2H1, //X4 - Y4 - Z1
                        point1V2, //X2 - Y2 - Z2
                        point1V1, //X1 - Y1 - Z2
                        point1V1H2, //X4 - Y4 - Z2
                        point1V1H1 //X3 - Y3 - Z2
                );  // Finally constructing the box
                
                // All views are centered on the new box before the labels and the refresh.
                measureManager.focusAllViews(boxObject.getBoundsCenter());

                // Labels are filled before the refresh, so the repaint that follows already shows
                // the results.
                setLabels();
                
                // From here on hasResults is true, so the refreshed paint takes the first branch
                // and the box is not built again. The point cloud selection is then started on
                // this box.
                measureManager.refresh(true);
                
                // ---------------------------
                // Create Pointcloud selection
                // ---------------------------
                
                // Start selection
                selectionCreator.start(boxObject);
            }
            else {
                //Drawing in progress
                if (!measureManager.isMeasureIn1Viewer()) {
                    //Measure in 2 viewers
                    DrawGraphicsUtil.drawLinesWhenMeasureIn2Viewers(viewerMeasurements, viewProjection, g2, movedP, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke(), 3);
                    // Handles are drawn after the lines so they paint on top of them; the lines
                    // end at the current mouse position movedP.
                    DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(viewerMeasurements, viewProjection, g2, clip, ga.getHandler(), ga.getHandlerComposite());
                }
                else {
                    //Measure in 1 viewer
                    ArrayList<OPoint3D> points3D1 = DrawUtil.getWorldPositions(points, axisCRSDesc);

                    // One fixed point and a known mouse position: draw a line from the point to
                    // the mouse. A null movedP3 sends control to the cached fallback below.
                    if ((points3D1.size() == 1) && (movedP3 != null)) {
                        //One point done, or continue with 2nd point. 1st point saved in points3D
                        //Connect measured point of Point3D with moved Point
                        OPoint3D origin = points3D1.get(0);
                        OPoint3D end = movedP3;
                        // The same line object supplies both the drawn segment and the two handle
                        // positions.
                        SpatialLine spatialLine = DrawUtil.createSpatialLineFromPointPair(origin, end);
                        DrawGraphicsUtil.drawSpatialLine(spatialLine, viewProjection, g2, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());
                        DrawGraphicsUtil.drawSpatialPoints(spatialLine, viewProjection, g2, ga.getHandler(), ga.getHandlerComposite());
                        
                        // Set the point coordinates
                        pointCoordinates.clear();
                        // Two entries are cached, the fixed point and the current mouse point, so
                        // a repaint without a mouse position still shows this line.
                        pointCoordinates.add(new CRSCoordinate(axisCRSDesc, origin.getCoordinate()));
                        pointCoordinates.add(new CRSCoordinate(axisCRSDesc, movedP3.getCoordinate()));
                    }
                    else if ((points3D1.size() == 2) && (movedP3 != null)) {
                        //Two points done, or continue with 3rd point. 1st and 2nd points saved in points3D
                        //Connect measured point of Point3D with moved Point
                        OPoint3D origin = points3D1.get(0);
                        // With two fixed points, the mouse point acts as a tentative third pick.
                        // The rest of this branch mirrors the final construction above, so the
                        // preview matches the box that clicking here would produce.
                        OPoint3D originV1 = points3D1.get(1);
                        OPoint3D end = movedP3;

                        // These are the two base corners opposite the first edge, derived from the
                        // mouse point just as the box construction derives them from the third
                        // pick.
                        OPoint3D originH = DrawUtil.getHorizontalPosition(origin, originV1, end);
                        OPoint3D originVH = DrawUtil.getHorizontalPosition(originV1, origin, end);

                        // The four raised corners are computed, but they are drawn only when all
                        // four are non-null.
                        OPoint3D origin2 = DrawUtil.getVerticalPosition(origin, originV1, originH, end);
                        OPoint3D origin2VH = DrawUtil.getVerticalPosition(originV1, origin, originVH, end);

                        OPoint3D originV1H2 = DrawUtil.getVerticalPosition(originH, originVH, originV1, end);
                        OPoint3D originV1H2VH = DrawUtil.getVerticalPosition(originVH, originH, origin, end);

                        // The base rectangle is drawn with the default fill color and the line
                        // attributes, rather than the area fill used in the cached redraw.
                        SpatialArea area = DrawUtil.createSpatialAreaFromPointTriplet(origin, originV1, originH, originVH);
                        DrawGraphicsUtil.drawSpatialArea(area, viewProjection, g2, GraphicAttributes.FILL_COLOR_DEFAULT, 0, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());
                        
                        // Set the point coordinates
                        pointCoordinates.clear();
                        // The four base corners are cached in the order origin, second point, then
                        // the two derived corners; the size-4 fallback here and in drawOnMap2D
                        // reads them in that order.
                        pointCoordinates.add(new CRSCoordinate(axisCRSDesc, origin.getCoordinate()));
                        pointCoordinates.add(new CRSCoordinate(axisCRSDesc, originV1.getCoordinate()));
                        pointCoordinates.add(new CRSCoordinate(axisCRSDesc, originH.getCoordinate()));
                        pointCoordinates.add(new CRSCoordinate(axisCRSDesc, originVH.getCoordinate()));
                        
                        // The vertical edges and the top face are drawn only when every raised
                        // corner was derived; otherwise only the base rectangle appears.
                        if ((origin2 != null) && (origin2VH != null) && (originV1H2 != null) && (originV1H2VH != null)) {
                            // The four lines join each base corner to a raised corner, following
                            // the same crossed pairing of the vertical helper results as the final
                            // box.
                            SpatialLine spatialLine2 = DrawUtil.createSpatialLineFromPointPair(origin, origin2VH);
                            DrawGraphicsUtil.drawSpatialLine(spatialLine2, viewProjection, g2, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());         
                            
                            SpatialLine spatialLine2B = DrawUtil.createSpatialLineFromPointPair(originV1, origin2);
                            DrawGraphicsUtil.drawSpatialLine(spatialLine2B, viewProjection, g2, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());

                            SpatialLine spatialLine2C = DrawUtil.createSpatialLineFromPointPair(originH, originV1H2VH);
                            DrawGraphicsUtil.drawSpatialLine(spatialLine2C, viewProjection, g2, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());
                            
                            SpatialLine spatialLine2D = DrawUtil.createSpatialLineFromPointPair(originVH, originV1H2);
                            DrawGraphicsUtil.drawSpatialLine(spatialLine2D, viewProjection, g2, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());
                            
                            // The top face uses the same default fill and line attributes as the
                            // base; its handles are drawn right after it.
                            SpatialArea area2 = DrawUtil.createSpatialAreaFromPointTriplet(origin2, origin2VH, originV1H2, originV1H2VH);
                            DrawGraphicsUtil.drawSpatialArea(area2, viewProjection, g2, GraphicAttributes.FILL_COLOR_DEFAULT, 0, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());
                            DrawGraphicsUtil.drawSpatialPoints(area2, viewProjection, g2, ga.getHandler(), ga.getHandlerComposite());
                        }
                        
                        // The base handles are drawn last, so they stay visible above the vertical
                        // edges and the top face.
                        DrawGraphicsUtil.drawSpatialPoints(area, viewProjection, g2, ga.getHandler(), ga.getHandlerComposite());
                    }
                    else {
                        // Reached when there is no mouse position, or when the resolved point
                        // count is neither one nor two. The shape is then redrawn from the cache,
                        // using the same size cases as drawOnMap2D.
                        if (pointCoordinates.size() == 1) {
                            //One point and a half is done
                            //Show only 1st point
                            CRSCoordinate crsCoord = pointCoordinates.get(0).transformTo(viewProjection.getCRS());
                            OPoint3D origin = OPoint3D.fromCoordinate(crsCoord.getCoordinate(), true);
                            DrawGraphicsUtil.drawSpatialPoint(origin, viewProjection, g2, ga.getHandler(), ga.getHandlerComposite());
                        }
                        else if (pointCoordinates.size() == 2) {
                            //Two points are done
                            //Draw line
                            CRSCoordinate crsCoord1 = pointCoordinates.get(0).transformTo(viewProjection.getCRS());
                            OPoint3D origin = OPoint3D.fromCoordinate(crsCoord1.getCoordinate(), true);
                            CRSCoordinate crsCoord2 = pointCoordinates.get(1).transformTo(viewProjection.getCRS());
                            OPoint3D originV2 = OPoint3D.fromCoordinate(crsCoord2.getCoordinate(), true);

                            // Two cached entries mean the first point and the last known mouse
                            // point, drawn as a line with a handle at each end.
                            SpatialLine spatialLine = DrawUtil.createSpatialLineFromPointPair(origin, originV2);
                            DrawGraphicsUtil.drawSpatialLine(spatialLine, viewProjection, g2, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());  
                            DrawGraphicsUtil.drawSpatialPoints(spatialLine, viewProjection, g2, ga.getHandler(), ga.getHandlerComposite());
                        }
                        else if (pointCoordinates.size() == 4) {
                            //Three points and a half is done
                            //Create area
                            CRSCoordinate crsCoord1 = pointCoordinates.get(0).transformTo(viewProjection.getCRS());
                            OPoint3D origin = OPoint3D.fromCoordinate(crsCoord1.getCoordinate(), true);
                            CRSCoordinate crsCoord2 = pointCoordinates.get(1).transformTo(viewProjection.getCRS());
                            OPoint3D originV1 = OPoint3D.fromCoordinate(crsCoord2.getCoordinate(), true);
                            CRSCoordinate crsCoord3 = pointCoordinates.get(2).transformTo(viewProjection.getCRS());
                            OPoint3D originH = OPoint3D.fromCoordinate(crsCoord3.getCoordinate(), true);
                            CRSCoordinate crsCoord4 = pointCoordinates.get(3).transformTo(viewProjection.getCRS());
                            OPoint3D originVH = OPoint3D.fromCoordinate(crsCoord4.getCoordinate(), true);

                            // The cached rectangle uses the area fill, outline color and outline
                            // stroke from ga, unlike the live preview above.
                            SpatialArea area = DrawUtil.createSpatialAreaFromPointTriplet(origin, originV1, originH, originVH);
                            DrawGraphicsUtil.drawSpatialArea(area, viewProjection, g2, ga.getFillAreaColor(), ga.getFillComposite(), ga.getOutlineAreaColor(), ga.getLineComposite(), ga.getOutlineAreaStroke());                     
                            DrawGraphicsUtil.drawSpatialPoints(area, viewProjection, g2, ga.getHandler(), ga.getHandlerComposite());                           
                        }
                        else if (pointCoordinates.size() == 8) {
                            //Box created
                            CRSCoordinate crsCoord1 = pointCoordinates.get(0).transformTo(viewProjection.getCRS());
                            OPoint3D origin = OPoint3D.fromCoordinate(crsCoord1.getCoordinate(), true);
                            CRSCoordinate crsCoord2 = pointCoordinates.get(1).transformTo(viewProjection.getCRS());
                            OPoint3D originV1 = OPoint3D.fromCoordinate(crsCoord2.getCoordinate(), true);
                            CRSCoordinate crsCoord3 = pointCoordinates.get(2).transformTo(viewProjection.getCRS());
                            OPoint3D originH = OPoint3D.fromCoordinate(crsCoord3.getCoordinate(), true);
                            CRSCoordinate crsCoord4 = pointCoordinates.get(3).transformTo(viewProjection.getCRS());
                            OPoint3D originVH = OPoint3D.fromCoordinate(crsCoord4.getCoordinate(), true);
                            
                            CRSCoordinate crsCoord5 = pointCoordinates.get(4).transformTo(viewProjection.getCRS());
                            OPoint3D origin2 = OPoint3D.fromCoordinate(crsCoord5.getCoordinate(), true);
                            CRSCoordinate crsCoord6 = pointCoordinates.get(5).transformTo(viewProjection.getCRS());
                            OPoint3D originV22 = OPoint3D.fromCoordinate(crsCoord6.getCoordinate(), true);
                            CRSCoordinate crsCoord7 = pointCoordinates.get(6).transformTo(viewProjection.getCRS());
                            OPoint3D originH2 = OPoint3D.fromCoordinate(crsCoord7.getCoordinate(), true);
                            CRSCoordinate crsCoord8 = pointCoordinates.get(7).transformTo(viewProjection.getCRS());
                            OPoint3D originVH2 = OPoint3D.fromCoordinate(crsCoord8.getCoordinate(), true);
                            
                            // 1st rect
                            SpatialLine spatialLine1 = DrawUtil.createSpatialLineFromPointPair(origin, origin2);
                            // Four vertical edges join corner i to corner i + 4, with the first
                            // four entries taken as one face and the last four as the other.
                            DrawGraphicsUtil.drawSpatialLine(spatialLine1, viewProjection, g2, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());
                            SpatialLine spatialLine2 = DrawUtil.createSpatialLineFromPointPair(originV1, originV22);
                            DrawGraphicsUtil.drawSpatialLine(spatialLine2, viewProjection, g2, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());  
                            SpatialLine spatialLine3 = DrawUtil.createSpatialLineFromPointPair(originH, originH2);
                            DrawGraphicsUtil.drawSpatialLine(spatialLine3, viewProjection, g2, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());
                            SpatialLine spatialLine4 = DrawUtil.createSpatialLineFromPointPair(originVH, originVH2);
                            DrawGraphicsUtil.drawSpatialLine(spatialLine4, viewProjection, g2, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());

                            SpatialArea area = DrawUtil.createSpatialAreaFromPointTriplet(origin, originV1, originH, originVH);
                            DrawGraphicsUtil.drawSpatialArea(area, viewProjection, g2, ga.getFillAreaColor(), ga.getFillComposite(), ga.getOutlineAreaColor(), ga.getLineComposite(), ga.getOutlineAreaStroke());                     
                            DrawGraphicsUtil.drawSpatialPoints(area, viewProjection, g2, ga.getHandler(), ga.getHandlerComposite());    
                            
                            // 2nd rect
                            SpatialArea area2 = DrawUtil.createSpatialAreaFromPointTriplet(origin2, originV22, originH2, originVH2);
                            // The second face is drawn with the same fill and outline as the
                            // first, and its handles are drawn after it.
                            DrawGraphicsUtil.drawSpatialArea(area2, viewProjection, g2, ga.getFillAreaColor(), ga.getFillComposite(), ga.getOutlineAreaColor(), ga.getLineComposite(), ga.getOutlineAreaStroke());                     
                            DrawGraphicsUtil.drawSpatialPoints(area2, viewProjection, g2, ga.getHandler(), ga.getHandlerComposite());  
                        }
                    }
                }
            }
        }     
    }

    /**
     * Without a box there is no CRS to report, so null is returned.
     */
    @Override
    public String getCRS() {
        if (boxObject == null) {
            return null;
        }
        return boxObject.getCRS();
    }

    /**
     * The measurement cannot be stopped early; the box is built only once three points are
     * available.
     */
    @Override
    public boolean canStopMeasurement() {
        return false;
    }

    /**
     * Points for this measure cannot be placed on the 2D map, so the actions hook below adds
     * nothing; drawOnMap2D still displays the box or preview.
     */
    @Override
    public boolean isMeasureOnMap2DPossible() {
        return false;
    }
    
    @Override
    public void getMeasureMap2Actions(Measure2DActions measure2DActions) {
        //Do nothing
    }
    
    /**
     * Shows the box or its preview in the 2D map. A finished box draws itself. Otherwise, the
     * cached coordinates are transformed to the view's CRS and drawn by count: one handle, a line
     * with two handles, or a filled rectangle with four handles.
     */
    @Override
    public void drawOnMap2D(Graphics2D g2, PointMeasurement[] points, ViewDefinition viewDefinition, AffineTransform worldToScreen, OPoint3D movedP3, GraphicAttributes ga) {
        if (hasResults()) {
            boxObject.drawBoxObjectOnMap2D(g2, viewDefinition, worldToScreen, ga);
        }
        else {
            // Cache sizes other than 1, 2, 4 or 8 draw nothing, including the empty cache after
            // clearResults.
            if (pointCoordinates.size() == 1) {
                // Show only 1st point
                CRSCoordinate crsCoord = pointCoordinates.get(0).transformTo(viewDefinition.getCRS());
                // Only the coordinate is needed here, because the 2D drawing works through
                // worldToScreen instead of a view projection.
                Coordinate origin = crsCoord.getCoordinate();
                DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(origin, worldToScreen, g2, ga.getHandler(), ga.getHandlerComposite());
            }
            else if (pointCoordinates.size() == 2) {
                // Two points are done. Draw line
                CRSCoordinate crsCoord1 = pointCoordinates.get(0).transformTo(viewDefinition.getCRS());
                Coordinate origin = crsCoord1.getCoordinate();
                CRSCoordinate crsCoord2 = pointCoordinates.get(1).transformTo(viewDefinition.getCRS());
                Coordinate originV2 = crsCoord2.getCoordinate();

                // The 2D variants build the line and the area from plain coordinates rather than
                // 3D points.
                SpatialLine spatialLine = DrawUtil.createSpatialLineFromCoordinatePair(origin, originV2);
                DrawGraphicsUtil.drawSpatialLineOnMap2D(spatialLine, worldToScreen, g2, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());  
                DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(origin, worldToScreen, g2, ga.getHandler(), ga.getHandlerComposite());
                DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(originV2, worldToScreen, g2, ga.getHandler(), ga.getHandlerComposite());
            }
            else if (pointCoordinates.size() == 4) {
                // Three points are done. Create rect
                CRSCoordinate crsCoord1 = pointCoordinates.get(0).transformTo(viewDefinition.getCRS());
                Coordinate origin = crsCoord1.getCoordinate();
                CRSCoordinate crsCoord2 = pointCoordinates.get(1).transformTo(viewDefinition.getCRS());
                Coordinate originV1 = crsCoord2.getCoordinate();
                CRSCoordinate crsCoord3 = pointCoordinates.get(2).transformTo(viewDefinition.getCRS());
                Coordinate originH = crsCoord3.getCoordinate();
                CRSCoordinate crsCoord4 = pointCoordinates.get(3).transformTo(viewDefinition.getCRS());
                Coordinate originVH = crsCoord4.getCoordinate();

                // The first four cached entries are the base corners, drawn as one filled
                // rectangle with a handle on each corner.
                SpatialArea area = DrawUtil.createSpatialAreaFromPointTripletCoordinates(origin, originV1, originH, originVH);
                DrawGraphicsUtil.drawSpatialAreaOnMap2D(area, worldToScreen, g2, ga.getFillAreaColor(), ga.getFillComposite(), ga.getOutlineAreaColor(), ga.getLineComposite(), ga.getOutlineAreaStroke());
                DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(origin, worldToScreen, g2, ga.getHandler(), ga.getHandlerComposite());
                DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(originV1, worldToScreen, g2, ga.getHandler(), ga.getHandlerComposite());
                DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(originH, worldToScreen, g2, ga.getHandler(), ga.getHandlerComposite());
                DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(originVH, worldToScreen, g2, ga.getHandler(), ga.getHandlerComposite());
            }
            else if (pointCoordinates.size() == 8) {
                // Box created. Draw the first rect only
                CRSCoordinate crsCoord1 = pointCoordinates.get(0).transformTo(viewDefinition.getCRS());
                // With eight entries, only the first four are drawn, so the 2D map shows a single
                // rectangle.
                Coordinate origin = crsCoord1.getCoordinate();
                CRSCoordinate crsCoord2 = pointCoordinates.get(1).transformTo(viewDefinition.getCRS());
                Coordinate originV1 = crsCoord2.getCoordinate();
                CRSCoordinate crsCoord3 = pointCoordinates.get(2).transformTo(viewDefinition.getCRS());
                Coordinate originH = crsCoord3.getCoordinate();
                CRSCoordinate crsCoord4 = pointCoordinates.get(3).transformTo(viewDefinition.getCRS());
                Coordinate originVH = crsCoord4.getCoordinate();
                
                SpatialArea area = DrawUtil.createSpatialAreaFromPointTripletCoordinates(origin, originV1, originH, originVH);
                DrawGraphicsUtil.drawSpatialAreaOnMap2D(area, worldToScreen, g2, ga.getFillAreaColor(), ga.getFillComposite(), ga.getOutlineAreaColor(), ga.getLineComposite(), ga.getOutlineAreaStroke());
                DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(origin, worldToScreen, g2, ga.getHandler(), ga.getHandlerComposite());
                DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(originV1, worldToScreen, g2, ga.getHandler(), ga.getHandlerComposite());
                DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(originH, worldToScreen, g2, ga.getHandler(), ga.getHandlerComposite());
                DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(originVH, worldToScreen, g2, ga.getHandler(), ga.getHandlerComposite());
            }
        }
    }

    @Override
    public MeasureObject[] getMeasureObjects() {
        //Do nothing
        return null;
    }
    
    /**
     * No box means no exportable object. Otherwise the box is converted to the requested CRS by
     * the shared utility.
     */
    @Override
    public MeasureObject getSpatialObject(String targetCRSCode) {
        if (!hasResults()) {
            return null;
        }
        
        return MeasureObjectUtil.getSpatialObject(boxObject, targetCRSCode);
    }
    
    /**
     * Like getSpatialObject, but the utility also receives the requested object type.
     */
    @Override
    public MeasureObject getSpatialObject2(int measureObjectType, String targetCRSCode) {
        if (!hasResults()) {
            return null;
        }
        
        return MeasureObjectUtil.getSpatialObjectWithSpatialType(boxObject, measureObjectType, targetCRSCode);
    }
    
    /**
     * Returns null rather than an empty list when there is no box, so callers must check for null.
     */
    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int measureObjectType, String targetCRSCode) {
        if (!hasResults()) {
            return null;
        }
        
        return MeasureObjectUtil.getSpatialObjects(boxObject, measureObjectType, targetCRSCode);
    }
    
    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        //Do nothing
        return null;
    }

    /**
     * Two-viewer measuring is complete once at least three viewer measurements exist, matching the
     * three points the box needs.
     */
    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasurements) {
        if (viewerMeasurements.size() >= 3) {
            return true;
        }
        return false;
    }
    
    /**
     * Handles cannot be replaced, removed or inserted on a segment, so these hooks return false or
     * do nothing.
     */
    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent newViewer, ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
        return false;
    }
    
    @Override
    public void replaceMeasureHandle(ViewerComponent newViewer, ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
        //Do nothing
    }
    
    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent currentViewer, MouseEvent e) {
        return false;
    }
    
    @Override
    public void removeMeasureHandle(ViewerComponent currentViewer, MouseEvent e) {
        //Do nothing
    }
    
    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> cornerPoints) {
        //Currently this feature is not supported
        return false;
    }
    
    @Override
    public boolean aboveLineSegment(ViewerComponent viewer, ViewerMeasurement[] viewerMeasurement, MouseEvent e) {
        return false;
    }
    
    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer mapViewer, ViewerMeasurement[] viewerMeasurement, MouseEvent e) {
        return false;
    }    
    
    /**
     * The saved flag is set and cleared only through these methods and clearResults; it is not
     * touched when the box changes.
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
    public void setNewSpatialObject(String targetCRSCode, SpatialObject spatialObject) {
        // The conversion's result decides hasResults. The selection is started with the result
        // before the check, and labels are filled only when a box exists, since setLabels
        // dereferences it.
        boxObject = SpatialBoxObject.getSpatialBoxObject(targetCRSCode, spatialObject);
        selectionCreator.start(boxObject);
        
        if (hasResults()){
            setLabels();
        }
    }
    
    @Override
    public void changedMeasureOptions() {
        //Do nothing
    }

    /**
     * Null without a box; otherwise the box is transformed into the requested CRS.
     */
    @Override
    public SpatialBox getDisplayBox(String targetCRSCode) {
        if (!hasResults()){
            return null;
        }
        return boxObject.getTransformedSpatialBox(targetCRSCode);
    }

    @Override
    public void setDisplayBox(SpatialBox spatialBox) {
        // Unlike setNewSpatialObject, this replaces the box and refreshes its labels without
        // starting a selection.
        boxObject = new SpatialBoxObject(spatialBox);
        
        if (hasResults()){
            setLabels();
        }
    }

    /**
     * Starts the selection on the current box; callers decide when, for example after
     * setDisplayBox.
     */
    @Override
    public void createPointCloudSelection() {
        selectionCreator.start(boxObject);
    }

    /**
     * Handles are produced by the box itself in the requested CRS, so none exist before a box is
     * built.
     */
    @Override
    public DisplayHotspotList getDisplayHandles(String targetCRSCode) {
        if (!hasResults()){
            return null;
        }
        return boxObject.getDisplayHandles(targetCRSCode);
    }
    
    @Override
    public ArrayList<OPoint3D> getPixelPoints(){
        return null;
    }
    
    /**
     * The formula is delegated to the box together with the manager, the function id, the target
     * CRS and the map viewer.
     */
    @Override
    public Double getAttributeFormula(int function, String targetCRSCode, MapViewer mapViewer){
        if (!hasResults()){
            return null;
        }
        return boxObject.getAttributeFormula(measureManager, function, targetCRSCode, mapViewer);
    }
    
    @Override
    public Integer getAttributeFormulaInt(int function) {
        if (!hasResults()){
            return null;
        }
        if (function == MeasureAttributeFunction.ATTACHMENTS) {
            return null;
        }
        return null;
    }
    
    /**
    * Give the function id of each MeasureExtension's attribute.
    *
    * @return MeasureExtension function id
    */
    public static ArrayList<Integer> getMeasureAttributeFunctions() {
        // Lists 24 function ids: X, Y and Z for points 1 through 8 in turn, one triple per box
        // corner.
        ArrayList<Integer> array = new ArrayList<Integer>();
        
        array.add(MeasureAttributeFunction.POINT1_X);
        array.add(MeasureAttributeFunction.POINT1_Y);
        array.add(MeasureAttributeFunction.POINT1_Z);
        
        array.add(MeasureAttributeFunction.POINT2_X);
        array.add(MeasureAttributeFunction.POINT2_Y);
        array.add(MeasureAttributeFunction.POINT2_Z);
        
        array.add(MeasureAttributeFunction.POINT3_X);
        array.add(MeasureAttributeFunction.POINT3_Y);
        array.add(MeasureAttributeFunction.POINT3_Z);
        array.add(MeasureAttributeFunction.POINT4_X);
        array.add(MeasureAttributeFunction.POINT4_Y);
        array.add(MeasureAttributeFunction.POINT4_Z);
        array.add(MeasureAttributeFunction.POINT5_X);
        array.add(MeasureAttributeFunction.POINT5_Y);
        array.add(MeasureAttributeFunction.POINT5_Z);
        array.add(MeasureAttributeFunction.POINT6_X);
        array.add(MeasureAttributeFunction.POINT6_Y);
        array.add(MeasureAttributeFunction.POINT6_Z);
        array.add(MeasureAttributeFunction.POINT7_X);
        array.add(MeasureAttributeFunction.POINT7_Y);
        array.add(MeasureAttributeFunction.POINT7_Z);
        array.add(MeasureAttributeFunction.POINT8_X);
        array.add(MeasureAttributeFunction.POINT8_Y);
        array.add(MeasureAttributeFunction.POINT8_Z);
        
        return array;
    }   
}
