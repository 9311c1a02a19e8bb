/*
 * Turns the points measured so far into cable spans and draws them as catenary curves, or as
 * straight lines when the manager's straight-line flag is set. While measuring in one viewer,
 * drawMeasurement rebuilds the spans on every paint from the measured world positions, adds a
 * segment to the mouse cursor and draws handles at the points not yet consumed. When the manager
 * reports the measure inactive, or the two-viewer check passes, the spans are converted into
 * measure objects in the internal CRS and stored. A non-null crs field marks that stored state,
 * and clearResults resets it. The 2D map drawing, spatial-object getters and attribute getters
 * give values only once results are stored.
 */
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

/**
 * Uses the class Catenary to draw catenary curves instead of lines.
 */
public class MeasureCurveFreeVaryingSpacing extends MeasureControl {

    /**
     * Shared manager that supplies the info rows, the linear-reference and center-z attribute
     * values, view focusing, bounds, and the mode flags (straight-line drawing, measure in one
     * viewer) read during drawing.
     */
    private MeasureManager measureManager;

    //crs of measure objects -> null -> not active
    private String crs;
    //measure object in intern crs
    private MeasureObject[] resultObjects;

    //labels
    private HashMap<String, String> labels;

    //measure object was saved
    private boolean saved;

    /**
     * Measure control for drawing free catenary curves with varying spacing.
     * @param measureManager MeasureManager
     */
    public MeasureCurveFreeVaryingSpacing(MeasureManager measureManager) {
        // crs starts null, so hasResults is false until the first drawMeasurement call that stores
        // results.
        this.measureManager = measureManager;
        this.labels = new HashMap<>();
    }

    /**
     * Reports the catenary control type, whether the spans are drawn as curves or as straight
     * lines.
     */
    @Override
    public int getType() {
        return MeasureControlType.CATENARY;
    }

    @Override
    public int getMeasureType() {
        return 5;
    }

    @Override
    public int getMode() {
        return 58;
    }

    @Override
    public String getDescription() {
        return getTitle();
    }

    /**
     * Static so the title can be read without an instance; looks up the language key and falls
     * back to the English text, and getDescription reuses it.
     */
    public static String getTitle() {
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.curve_free_varying", "Free catenary curves with varying spacing");
    }

    @Override
    public boolean acceptsMeasureClick() {
        return true;
    }

    /**
     * resultType is ignored and every piece of state is reset. Nulling crs makes hasResults false,
     * so the next paint goes back to building spans from the live measurements, and the saved flag
     * is cleared with it.
     */
    @Override
    public void clearResults(int resultType) {
        this.crs = null;
        this.resultObjects = null;
        labels.clear();
        saved = false;
    }

    @Override
    public ArrayList<InfoProperty> getInfoProperties(double superheightEllips, boolean viewerAboveGround) {
        
        // Both branches build rows the same way and differ only in the boolean passed to the
        // manager's row builders and in the error row. Without results the error row is empty when
        // the viewer is not above ground; with results it carries superheightEllips.
        if (!hasResults()) {
            ArrayList<InfoProperty> listInfo = new ArrayList<>();

            measureManager.addLinearReferenceInfoProperty(listInfo, true);

            measureManager.addCenterZRangeInfoProperty(listInfo, true);

            if (!viewerAboveGround) {
                listInfo.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            } else {
                listInfo.add(InfoProperty.getDefaultInfoProperty());
            }

            // Pads with default rows up to MAX_LABELS_RESULT, starting from the current size. With
            // 3 rows and a maximum of 8, five defaults are added. A list already at or above the
            // maximum gets none.
            for (int i=listInfo.size(); i<MeasureManager.MAX_LABELS_RESULT; i++) {
                listInfo.add(InfoProperty.getDefaultInfoProperty());
            }

            return listInfo;
        }
        
        ArrayList<InfoProperty> listInfo = new ArrayList<>();

        measureManager.addLinearReferenceInfoProperty(listInfo, false);

        measureManager.addCenterZRangeInfoProperty(listInfo, false);

        if (!viewerAboveGround) {
            // Shows superheightEllips through Numbers.doubleToString with 3 as its precision
            // argument, keyed as errorXYZ.
            listInfo.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"), Numbers.doubleToString(superheightEllips, 3), ""));
        } else {
                listInfo.add(InfoProperty.getDefaultInfoProperty());
        }

        // Same padding as in the no-results branch, so both branches return lists of at least
        // MAX_LABELS_RESULT entries.
        for (int i=listInfo.size(); i<MeasureManager.MAX_LABELS_RESULT; i++) {
            listInfo.add(InfoProperty.getDefaultInfoProperty());
        }

        return listInfo;
    }    

    @Override
    public void setLabels() {

        // Requires resultObjects to be non-null, which holds when drawMeasurement calls it right
        // after storing the array. The manager gets the center of the bounds of all result
        // objects, or null when no span was built.
        labels.clear();

        if (resultObjects.length > 0) {
            measureManager.setBoundsCoordinate(MeasureObjectUtil.getCenterBounds(resultObjects));
        } else {
            measureManager.setBoundsCoordinate(null);
        }
    }
    
    @Override
    public boolean hasResults() {
        // Keyed only on crs, so a stored but empty resultObjects array still counts as results.
        if (this.crs == null) {
            return false;
        } else {
            return true;
        }
    }
     
    /**
     * Creates the catenary lines and returns it as a list.
     * 
     * @param cspacing   number of cables
     * @param barPoints  list of the bar points
     * @param crs        crs of the bar points, the mouse cursor point and the resulting lines
     * @param mouseCursorPoint  mouse cursor point at a specific coordinate (can be null)
     * @param remainderPoints   list of the points which were not used in the creation of cables, 
     *                          can be null
     * @return list of the created lines
     */
    private static ArrayList<SpatialLine> buildCatenaryLines(int cspacing, ArrayList<OPoint3D> barPoints, 
            String crs, OPoint3D mouseCursorPoint, ArrayList<OPoint3D> remainderPoints) {
       
        // Walks barPoints with stride cspacing. Each triple (pos, pos+cspacing, pos+2*cspacing)
        // becomes one span whose middle point acts as the sag point. Lines are returned in the
        // order built, and an optional cursor span is appended last. Points not used as a triple's
        // start or middle are copied into remainderPoints when that list is given.
        ArrayList<SpatialLine> listSpatialLines = new ArrayList<>();
        
        // Indices are stored as decimal strings, so the remainder test compares strings. A
        // completed triple records only its start and middle index, never its end index.
        ArrayList<String> keysUsed = new ArrayList<>();
        
        int pos = 0;
        OPoint3D pa, pb , pc;
        // Holds the odd multiple of cspacing at which pos next jumps ahead by one block (1, 3, 5,
        // ...).
        int cfactor = 1;
        
        while (true) {
            
            // Reset each pass, so after the break pa and pb hold whatever exists of the incomplete
            // triple, and the cursor span below starts from that pa.
            pa = pb = pc = null;
            
            //catenary with 3 bar points (pa, pb and pc)
            if (barPoints.size() > pos) {
                pa = barPoints.get(pos);
            }
            
            if (barPoints.size() > pos + cspacing) {
                pb = barPoints.get(pos + cspacing);
            }
            
            if (barPoints.size() > pos + 2*cspacing) {
                pc = barPoints.get(pos + 2*cspacing);
            }

            // The first pos whose end index pos+2*cspacing is beyond the list stops the loop, and
            // pos keeps that value for the cursor span.
            if (pa != null && pb != null && pc != null) {

                keysUsed.add(pos + "");
                keysUsed.add((pos+cspacing) + "");

                //construct catenary curve, set sag point
                CatenaryCurve catenary = Catenary.getCatenary3P(pa, pc, pb);

                // getCatenary3P receives the two end points first and the middle point last. When
                // it returns null, the span falls back to a straight chord from pa to pc, so each
                // completed triple always yields exactly one line.
                if (catenary != null) {

                    //catenary curve
                    SpatialLine spatialLine = DrawUtil.createSpatialLine(catenary);
                    listSpatialLines.add(spatialLine);

                } else {

                    //line
                    SpatialLine spatialLine = DrawUtil.createSpatialLineFromPointPair(pa, pc);
                    listSpatialLines.add(spatialLine);
                }
            } else {
                break;
            }
            
            pos++;
            
            // Skips the block of points that already served as middles. With cspacing 2, pos runs
            // 0 and 1 (triples 0-2-4 and 1-3-5), then reaches 2 = 1*2 and jumps to 4 with cfactor
            // 3. It then runs 4 and 5 (triples 4-6-8 and 5-7-9) and jumps from 6 to 8.
            if (pos == cfactor*cspacing) {
                pos += cspacing;
                cfactor += 2;
            } 
        }
        
        //barPoints which weren't used - start
        if (remainderPoints != null) {          
            // With five points and cspacing 2, only triple 0-2-4 completes, so indices 0 and 2 are
            // recorded and points 1, 3 and 4 become the remainder, where the one-viewer preview
            // draws handles.
            for (int i=0; i<barPoints.size(); i++) {         
                if (!keysUsed.contains(i + "")) {
                    remainderPoints.add(barPoints.get(i));
                }
            }
        }
        
        //construct last catenary
        boolean drawLineOnMouseCursor = false;

        // The cursor span is built only when a remainder list is passed. The finalizing call
        // passes null, so stored results never contain it. pa is non-null only if index pos
        // exists.
        if (remainderPoints != null && pa != null 
                && mouseCursorPoint != null) {
            
            // The decision whether a cursor span is shown at all is left to DrawUtil, which gets
            // the points, the stride and the crs.
            drawLineOnMouseCursor = DrawUtil.canShowMouseLineWhenDrawingCables(barPoints, cspacing, mouseCursorPoint, crs);

            if (drawLineOnMouseCursor) {     

                // True when index pos+2*cspacing-1 exists. With cspacing 2 and four points, pos
                // stays 0, so the cursor span is a catenary from point 0 to the cursor with point
                // 2 as sag. With three points, the check fails and the next branch is taken.
                if (barPoints.size() > pos + cspacing + cspacing - 1) {

                    //pa = first bar point of last triple
                    //pb = center point of the nearest span
                    //pc = mouse cursor point (note: pc was null)
                    CatenaryCurve catenary = Catenary.getCatenary3P(pa, mouseCursorPoint, barPoints.get(pos + cspacing));
    
                    // As in the loop, a null catenary degrades to a straight line, here from pa to
                    // the cursor.
                    if (catenary != null) {

                        //mouse line
                        SpatialLine spatialLine = DrawUtil.createSpatialLine(catenary);
                        listSpatialLines.add(spatialLine);

                    } else {
                        //line
                        SpatialLine spatialLine = DrawUtil.createSpatialLineFromPointPair(pa, mouseCursorPoint);
                        listSpatialLines.add(spatialLine);
                    }

                } else {
                    
                    //construct line to last barpoint
                    SpatialLine spatialLine = DrawUtil.createSpatialLineFromPointPair(barPoints.get(barPoints.size() - cspacing), mouseCursorPoint);
                    // Starts at index size-cspacing. With three points and cspacing 2, that is
                    // point 1.
                    listSpatialLines.add(spatialLine);                 
                } 
            } 
        }

        return listSpatialLines;
    }
    
    
    /**
     * Straight-line counterpart with the same parameters. Every index pos joins point pos to point
     * pos+cspacing, with no block jumps, and an optional cursor line is appended last.
     */
    private static ArrayList<SpatialLine> buildStraightLines(int cspacing, ArrayList<OPoint3D> barPoints, 
            String crs, OPoint3D mouseCursorPoint, ArrayList<OPoint3D> remainderPoints) {
       
        ArrayList<SpatialLine> listSpatialLines = new ArrayList<>();
        ArrayList<String> keysUsed = new ArrayList<>();
        
        int pos = 0;
        OPoint3D pa, pb;
        
        while (true) {
            
            pa = pb = null;
            
            //straight line with 2 bar points (pa and pb)
            if (barPoints.size() > pos) {
                pa = barPoints.get(pos);
            }
            
            if (barPoints.size() > pos + cspacing) {
                pb = barPoints.get(pos + cspacing);
            }

            if (pa != null && pb != null) {

                // Only the start index is recorded. With five points and cspacing 2, the lines are
                // 0-2, 1-3 and 2-4, and points 3 and 4 end up in the remainder.
                keysUsed.add(pos + "");

                //line
                SpatialLine spatialLine = DrawUtil.createSpatialLineFromPointPair(pa, pb);
                listSpatialLines.add(spatialLine);

            } else {
                break;
            }
            
            // The loop stops at the first pos with pos+cspacing outside the list. That pos is
            // size-cspacing when at least cspacing points exist, otherwise 0.
            pos++;
        }
        
        //barPoints which weren't used - start
        if (remainderPoints != null) {          
            for (int i=0; i<barPoints.size(); i++) {         
                if (!keysUsed.contains(i + "")) {
                    remainderPoints.add(barPoints.get(i));
                }
            }
        }
        
        //construct line to the mouse cursor
        boolean drawLineOnMouseCursor = false;

        // Because of how the loop exits, the pos test holds whenever size is at least cspacing,
        // and pa is then point size-cspacing. With five points and cspacing 2, the cursor line
        // starts at point 3. With one point, 0 is not equal to -1, so no line is drawn.
        if (remainderPoints != null && pa != null 
                && pos == barPoints.size() - cspacing
                && mouseCursorPoint != null) {
            
            drawLineOnMouseCursor = DrawUtil.canShowMouseLineWhenDrawingCables(barPoints, cspacing, mouseCursorPoint, crs);

            if (drawLineOnMouseCursor) {     

                //line
                SpatialLine spatialLine = DrawUtil.createSpatialLineFromPointPair(pa, mouseCursorPoint);
                // Unlike the catenary variant, this cursor segment is always a straight line from
                // pa.
                listSpatialLines.add(spatialLine);

            }
        }

        // As in the catenary builder, the list is empty when no span could be formed.
        return listSpatialLines;
    }

     /**
     * The measure mask has been clicked or is active at the mouse cursor, draw 
     * the measure mask into the viewer.      
     * 
     * @param g2D  graphic
     * @param viewerComponent clicked viewer component
     * @param measurements viewer measurements who are affected
     * @param aViewerMeasurements  viewer measurements to check if measure is in 2 viewers or not
     * @param cursorPoint  coordinate of the mouse cursor point (maybe null)
     * @param cursorPoint2DOnOverlay mouse cursor point on the overlay as 2D point
     * @param viewerBounds viewer bounds
     * @param ga  graphic attributes
     */
    @Override
    public void drawMeasurement(Graphics2D g2D, ViewerComponent viewerComponent, PointMeasurement[] measurements, ViewerMeasurement[] aViewerMeasurements, 
            ViewProjection viewProjection, String crs, OPoint3D cursorPoint, Point cursorPoint2DOnOverlay, Rectangle viewerBounds, 
            GraphicAttributes ga, 
            boolean hasInfoFrame, boolean moveFrom, boolean fromInfoFrame) {
        
        // Three paths: stored results are drawn as they are; otherwise spans are built and either
        // stored (finalizing) or only painted as a one-viewer preview.
        if (hasResults()) {
            for (int i=0; i<resultObjects.length; i++) {           
                // Results are kept in the internal CRS and transformed into the viewer's crs on
                // every paint.
                SpatialObject sObj = resultObjects[i].transformTo(crs).getObject();
                DrawGraphicsUtil.drawSpatialLine(sObj, viewProjection, g2D, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());                
            }
        } else {
            
            //cables
            if (measurements.length > 0) {

                // Spans are stored when the manager says the measure is no longer active, or when
                // DrawUtil confirms the measurements across two viewers.
                if (!measureManager.getMeasureActive() || 
                        DrawUtil.measureIn2ViewersOK(measureManager, aViewerMeasurements, measurements)) {
                   
                    // If there are no bar points, moList stays empty, but crs is still set below.
                    // The measure is then finalized with zero result objects, and hasResults turns
                    // true.
                    ArrayList<MeasureObject> moList = new ArrayList<>();
                        
                    // World positions of the measured points, expressed in the viewer crs passed
                    // in.
                    ArrayList<OPoint3D> barPoints = DrawUtil.getWorldPositions(measurements, crs);
                    if (barPoints.size() > 0) {  
                      
                        // The stride between paired points comes from DrawUtil, based on the
                        // points and the crs.
                        int cspacing = DrawUtil.getNumberOfCables(barPoints, crs);

                        ArrayList<SpatialLine> sLines;
                        //catenary curves
                        if (!measureManager.getCatenaryStraightLine()) {
                            // Passing null as the remainder list suppresses both the remainder
                            // collection and the cursor span in the result.
                            sLines = buildCatenaryLines(cspacing, barPoints, crs, cursorPoint, null);
                        //straight lines
                        } else {
                            sLines = buildStraightLines(cspacing, barPoints, crs, cursorPoint, null);
                        }
                          
                        for (int i=0; i<sLines.size(); i++) {
                            // Each line is converted from the viewer crs into the internal CRS, so
                            // stored results do not depend on the viewer that created them.
                            MeasureObject mo = MeasureObjectUtil.getMeasureObjectLineFromSpatialLine(sLines.get(i), crs, MeasureManager.INTERN_CRS); 
                            moList.add(mo);
                        }
                    }

                    //set measure
                    this.crs = MeasureManager.INTERN_CRS;
                    
                    //result objects in intern crs
                    this.resultObjects = moList.toArray(new MeasureObject[0]);
                
                    //focus
                    if (resultObjects.length > 0) {
                        // Focuses all views on the last stored object, which is the last span
                        // built.
                        measureManager.focusAllViews(resultObjects[resultObjects.length-1].getCRSCoordinateForFocusViews(measureManager));
                    }

                    //labels
                    setLabels();

                    //set viewer measurements
                    measureManager.refresh(true);

                    // Returns early, so the paint that finalizes skips the two-viewer handle
                    // drawing at the end of the method.
                    return;
                }

                //if measure is in 1 viewer
                if (measureManager.isMeasureIn1Viewer()) {
                    
                    // Preview path: nothing is stored, and the spans are rebuilt from the
                    // measurements on each paint.
                    ArrayList<OPoint3D> barPoints = DrawUtil.getWorldPositions(measurements, crs);
                    if (barPoints.size() > 0) {  

                        int cspacing = DrawUtil.getNumberOfCables(barPoints, crs);

                        // Filled by the builder with the points not consumed as span start (or
                        // middle), which are the points that get handles.
                        ArrayList<OPoint3D> remainderPoints = new ArrayList<>();

                        ArrayList<SpatialLine> sLines;
                        //catenary cures
                        if (!measureManager.getCatenaryStraightLine()) {
                            sLines = buildCatenaryLines(cspacing, barPoints, crs, cursorPoint, remainderPoints);
                        //straight lines
                        } else {
                            sLines = buildStraightLines(cspacing, barPoints, crs, cursorPoint, remainderPoints);
                        }

                        //draw lines
                        for (int i=0; i<sLines.size(); i++) {
                            SpatialObject sObj = sLines.get(i);
                            // Preview lines are already in the viewer crs, so they are drawn
                            // without conversion.
                            DrawGraphicsUtil.drawSpatialLine(sObj, viewProjection, g2D, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());                
                        }

                        //draw handles when the measure is in one viewer
                        DrawGraphicsUtil.drawHandleImagesWhenMeasureIn1Viewer(remainderPoints, viewProjection, g2D, viewerBounds, ga.getHandler(), ga.getHandlerComposite());
                       
                    }
                }
            }
        } 

        //draw handle when the measure is in 2 viewers
        if (!measureManager.isMeasureIn1Viewer()) {

            // Reached after the results path and after the preview path, but not after finalizing,
            // which returned earlier.
            DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(aViewerMeasurements, viewProjection, g2D, viewerBounds, ga.getHandler(), ga.getHandlerComposite());    
        }
    }

    @Override
    public String getCRS() {
        // Null until drawMeasurement stores results, then the internal CRS, which is the CRS of
        // resultObjects.
        return this.crs;
    }

    @Override
    public boolean canStopMeasurement() {
        // Returns false here, while canStopMeasurementAfterDoubleClick below returns true.
        return false;
    }
    
    @Override
    public boolean isMeasureOnMap2DPossible() {
        return false;
    }

    @Override
    public void getMeasureMap2Actions(Measure2DActions measure2DActions) {
    }

    @Override
    public void drawOnMap2D(Graphics2D g2d, PointMeasurement[] aViewPoints, ViewDefinition viewDefinition, 
            AffineTransform wtMap, OPoint3D cursorPoint, GraphicAttributes ga) {
        
        // The 2D map shows only stored results, transformed into the view definition's CRS.
        // Nothing is drawn while the measurement is still in progress.
        if (hasResults()) {
            for (int i=0; i<resultObjects.length; i++) {           
                SpatialObject sObj = resultObjects[i].transformTo(viewDefinition.getCRS()).getObject();
                DrawGraphicsUtil.drawSpatialLineOnMap2D(sObj, wtMap, g2d, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());                
            }
        }
    }

    /**
     * Always null. Stored results are reached through getSpatialObject and getSpatialObjects
     * instead.
     */
    @Override
    public MeasureObject[] getMeasureObjects() {
        //no implementation
        return null;
    }
    
    @Override
    public MeasureObject getSpatialObject(String crs) {
        // Merges all stored span lines into one measure object in the requested crs. Returns null
        // before results exist.
        if (hasResults()) {
            return MeasureObjectUtil.getMeasureObjectLineFromMultipleMeasureObjectLines(this.resultObjects, crs);
        }    
        return null;
    }

    @Override
    public MeasureObject getSpatialObject2(int threadNumber, String crs) {
        return null;
    }

    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int threadNumber, String crs) {
        
        if (hasResults()) {
            // Same as above but keeps one measure object per span in the requested crs.
            // threadNumber is not used.
            return MeasureObjectUtil.getListMeasureObjectLinesFromMultipleMeasureObjectLines(this.resultObjects, crs);
        }
        return null;
    }

    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }

    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> aViewerMeasurement) {
        return false;
    }

    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent viewerComponent, ViewerMeasurement[] aViewerMeasurement, MouseEvent mouseEvent) {
        return false;
    }

    @Override
    public void replaceMeasureHandle(ViewerComponent viewerComponent, ViewerMeasurement[] aViewerMeasurement, MouseEvent mouseEvent) {
        //nothing to do
    }

    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent viewerComponent, MouseEvent mouseEvent) {
        return false;
    }

    @Override
    public void removeMeasureHandle(ViewerComponent viewerComponent, MouseEvent mouseEvent) {
        //nothing to do
    }

    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> measurements) {
        // Returns true for any list of measurements, including an empty one.
        return true;
    }

    @Override
    public boolean aboveLineSegment(ViewerComponent viewerComponent, ViewerMeasurement[] aViewerMeasurement, MouseEvent mouseEvent) {
        return false;
    }

    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer mapViewer, ViewerMeasurement[] aViewerMeasurement, MouseEvent mouseEvent) {
        return false;
    }

    /**
     * The saved flag changes only through setSaved and clearSaved and is reset to false by
     * clearResults.
     */
    @Override
    public void setSaved() {
        this.saved = true;
    }

    @Override
    public void clearSaved() {
        this.saved = false;
    }

    @Override
    public boolean isSaved() {
        return this.saved;
    }

    @Override
    public void setNewSpatialObject(String crs, SpatialObject spatialObject) {
    }

    @Override
    public void changedMeasureOptions() {
        //nothing to do
    }

    @Override
    public SpatialBox getDisplayBox(String crs) {
        return null;
    }

    @Override
    public void setDisplayBox(SpatialBox spatialBox) {
    }

    @Override
    public void createPointCloudSelection() {
    }

    @Override
    public DisplayHotspotList getDisplayHandles(String crs) {
        return null;
    }

    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }

    @Override
    public Double getAttributeFormula(int attributeId, String crs, MapViewer mapViewer) {
        
        // Before results exist, every attribute id yields null, including the linear-reference and
        // center-z ones.
        if (!hasResults()) {
            return null;
        }
        
        //only the linear reference and center z attributes return values
        if (attributeId == MeasureAttributeFunction.POINT1_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT1_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT1_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT2_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT2_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT2_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.DISTANCE_XYZ) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.DISTANCE_XY) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.DISTANCE_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.DISTANCE_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.DISTANCE_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.LENGTH_XYZ) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.LENGTH_XY) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.LENGTH_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.AREA_XYZ) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.AREA_XY) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.SLOPE) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.SLANT) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.CLEARANCE) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.SPAN) {
            return null;

        //linear reference
        } else if (attributeId == MeasureAttributeFunction.LREF_LENGTH) {
            // Linear-reference length is supplied by the manager and does not depend on the spans
            // stored here.
            return measureManager.getLinearReferenceAttributeFormulaLength();
        } else if (attributeId == MeasureAttributeFunction.WIDTH_RAIL) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.LENGTH_XYZ_2) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.LENGTH_XY_2) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.LENGTH_Z_2) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.RADIUS_CIRCLE) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.CENTER_POINT_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.CENTER_POINT_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.CENTER_POINT_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
            // The three linear-reference distance variants and the timestamp below also come
            // straight from the manager.
            return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
        } else if (attributeId == MeasureAttributeFunction.LREF_DISTANCE_XY) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
        } else if (attributeId == MeasureAttributeFunction.LREF_DISTANCE_Z) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
        } else if (attributeId == MeasureAttributeFunction.LREF_TIMESTAMP) {
            return measureManager.getLinearReferenceAttributeFormulaTimestamp();

        //center z
        } else if (attributeId == MeasureAttributeFunction.CENTER_Z_RANGE) {
            // Center-z range, minimum and maximum are delegated to the manager in the same way.
            return measureManager.getCenterZRangeAttributeFormula();
        } else if (attributeId == MeasureAttributeFunction.CENTER_Z_MIN) {
            return measureManager.getCenterZMinAttributeFormula();
        } else if (attributeId == MeasureAttributeFunction.CENTER_Z_MAX) {
            return measureManager.getCenterZMaxAttributeFormula();

        } else if (attributeId == MeasureAttributeFunction.POINT3_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT4_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT5_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT6_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT7_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT8_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT9_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT10_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT11_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT12_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT13_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT14_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT15_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT16_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT17_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT18_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT19_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT20_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT3_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT4_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT5_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT6_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT7_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT8_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT9_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT10_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT11_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT12_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT13_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT14_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT15_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT16_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT17_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT18_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT19_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT20_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT3_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT4_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT5_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT6_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT7_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT8_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT9_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT10_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT11_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT12_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT13_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT14_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT15_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT16_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT17_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT18_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT19_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT20_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.ANGLE) {
            return null;
        } 
         
        // Ids matched by no branch also give null. The only branches that return a manager value
        // are the five linear-reference ids and the three center-z ids.
        return null;
    }

    @Override
    public Integer getAttributeFormulaInt(int attributeId) {
        
        if (!hasResults()) {
            return null;
        }
        
        // Every path in this method returns null, with or without results.
        if (attributeId == MeasureAttributeFunction.ATTACHMENTS) {
            return null;  
        }
        
        return null;
    }
    
    
    /**
     * Static and returns null for this control.
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions() {
        return null;
    }
}
