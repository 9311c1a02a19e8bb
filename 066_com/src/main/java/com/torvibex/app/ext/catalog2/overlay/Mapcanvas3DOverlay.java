/*
 * Draws catalog overlay objects onto the 3D viewer and turns clicks there into table selections.
 * renderViewportOverlay walks the list built by createList, drawing unselected objects first and
 * selected ones on top. Along the way, drawOverlayObject records a pixel outline for each object
 * through setPixelOverlay. pointPlaced is called by the PlacePointFunction3D created in the
 * constructor; it hit-tests those recorded outlines with insideArea and writes the result back to
 * the CatalogTab. createList must run before the first render or click, because overlayObjects
 * starts unset and both paths read it without a null check.
 */
package com.torvibex.app.ext.catalog2.overlay;

import com.torvibex.app.ext.catalog2.control.CatalogTab;
import com.torvibex.app.ext.catalog2.control.ControlCenter;
import com.torvibex.app.ext.catalog2.mapping.model.MappingRunData;
import com.torvibex.app.ext.catalog2.mapping.model.MappingRunGroupData;
import com.torvibex.app.ext.catalog2.mapping.model.ObjectTrajectoryList;
import com.torvibex.app.ext.catalog2.mapping.server.ContentMappingRunObject;
import com.torvibex.app.ext.catalog2.resources.model.ResourceData;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.functions.PanFunction3D;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3D;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3DListener;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.TreeMap;

public final class Mapcanvas3DOverlay implements I_ViewportOverlay, PlacePointFunction3DListener{
    
    private ControlCenter controlCenter;
    private CatalogTab catalogTab;
    /**
     * Rebuilt by createList and also the pool that pointPlaced hit-tests, so a selected object
     * drawn from the tab but absent from this list cannot be clicked.
     */
    private ArrayList<MapOverlayObject> overlayObjects;
    
    /**
     * Click tool placed in the viewer's default function group; while it is the active function,
     * every placed point reaches pointPlaced.
     */
    private PlacePointFunction3D pointFunction;
    
    /**
     * Registers on the 3D viewer at once, so rendering may start before createList has run. The
     * tool gets the reference-resources name only when the catalog type equals
     * "catalog_resources"; every other type gets the mapping name.
     */
    public Mapcanvas3DOverlay(ControlCenter controlCenter, CatalogTab catalogTab){
        this.controlCenter = controlCenter;
        this.catalogTab = catalogTab;
        
        ViewerComponent vm = controlCenter.getViewerComponent3D();
        vm.addOverlay(this);
        
        Viewer viewer = vm.getViewer();
        ViewportFunctionGroup group = viewer.getDefaultFunction().getGroup();
        
        pointFunction = new PlacePointFunction3D(viewer, group, this);
        
        if(this.catalogTab.getCatalogType().equals("catalog_resources")){
            pointFunction.setDisplayName(Settings.getLanguage("catalog.select.reference_resources.display_name", "Select Reference Resources"));
        }else{
            pointFunction.setDisplayName(Settings.getLanguage("catalog.select.mapping_resources.display_name", "Select Mapping Resources"));
        }

        pointFunction.setActiveCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }
    
    public final void startSelecting(){
        pointFunction.doStart();
    }
    
    /**
     * Hands control back to the pan tool only when this picking tool is the active one, so a
     * different tool the user chose is left in place.
     */
    public final void stopSelecting(){
        ViewportFunctionManager manager = controlCenter.getViewportFunctionManager();
        
        if(manager.isActiveFunction(pointFunction)){
            manager.setActiveFunction((PanFunction3D)manager.findFunction(PanFunction3D.class));
        }
    }
    
    public final boolean isThisFunctionActivated(){
        ViewportFunctionManager manager = controlCenter.getViewportFunctionManager();
        
        return manager.isActiveFunction(pointFunction);
    }
    
    /**
     * Must run before the first render or click, since those read overlayObjects directly.
     */
    public final void createList(){
        overlayObjects = MapcanvasOverlayUtil.createList(catalogTab);
    }
    
    public final ArrayList<MapOverlayObject> getOverlayObjects(){
        return overlayObjects;
    }
    
    /**
     * The three filters below pass the list from the latest createList, together with the given
     * data list, to MapcanvasOverlayUtil.
     */
    public final ArrayList<MapOverlayObject> getOverlayObjectsWithMappingRunData(ArrayList<MappingRunData> mrdl){
        return MapcanvasOverlayUtil.getOverlayObjectsWithMappingRunData(overlayObjects, mrdl);
    }
    
    public final ArrayList<MapOverlayObject> getOverlayObjectsWithMappingRunGroupData(ArrayList<MappingRunGroupData> mrdl){
        return MapcanvasOverlayUtil.getOverlayObjectsWithMappingRunGroupData(overlayObjects, mrdl);
    }
    
    public final ArrayList<MapOverlayObject> getOverlayObjectsWithResourceData(ArrayList<ResourceData> rdl){
        return MapcanvasOverlayUtil.getOverlayObjectsWithResourceData(overlayObjects, rdl);
    }
    
    /**
     * Draws one object in its selection colour and leaves its hit area behind. listCoords gathers
     * label anchor points from createLine3D and addCoordinateLabels3D. path collects the start of
     * each projected segment from every shape of the object into one outline, closed after each
     * shape, which ends up in setPixelOverlay. The three cases are: run objects with trajectories,
     * run objects without them, and objects without run objects, whose envelopes are tried in
     * turn. Early returns in the last case skip both the name label and setPixelOverlay.
     */
    private static void drawOverlayObject(
            Graphics2D g,
            ViewDefinition vd,
            ControlCenter controlCenter,
            CatalogTab catalogTab,
            MapOverlayObject moo,
            boolean selected){
        
        g.setColor(ControlCenter.getColor(controlCenter, catalogTab, moo, selected));
        
        ArrayList<Coordinate> listCoords = new ArrayList<Coordinate>();
        
        // One outline shared by every shape traced below, so all shapes of the object form a
        // single hit area.
        SPath path = new SPath(CoordinateModel.CM_3D);
        
        SPath line; SPart segment;
        
        ArrayList<ContentMappingRunObject> listCmro;
        
        if((listCmro = moo.getListContentRunObject()) != null){
            
            for(int i=0; i<listCmro.size(); i++){

                ContentMappingRunObject cmro = listCmro.get(i);

                ObjectTrajectoryList objectTrajectory;

                if((objectTrajectory = cmro.getObjectTrajectoryList()) != null){
                    
                    CRSSpatialObject[] listCrsso = objectTrajectory.getCrsSpatialObjects();
                    
                    for(int j=0; j<listCrsso.length; j++){
                        
                        CRSSpatialObject crsso = listCrsso[j];
                        
                        // Half-transparent thick stroke for trajectories; g keeps these settings
                        // until renderViewportOverlay restores them at its end.
                        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.5f));
                        g.setStroke(new BasicStroke(6.0f));

                        boolean isVisible = false;
                        
                        // The shape is moved into the view's CRS before projection; the cast
                        // requires trajectory objects to hold a SpatialLine.
                        CRSSpatialObject transformCrssso = crsso.transformTo(vd.getCRS());
                        SpatialLine sl = (SpatialLine) transformCrssso.getObject();
                        SPath path2d = sl.getPath();

                        line = new SPath(CoordinateModel.CM_3D);

                        // Each 2D segment is turned into a 3D part; a segment for which
                        // createLine3D returns null adds nothing to line, path or the visibility
                        // flag.
                        LineSegmentIterator iterator = LineSegmentIterator.fromPath(path2d, 0);

                        segment = null;

                        while(iterator.hasNext()){

                            LineSegment segment2d = iterator.next();

                            if((segment = MapcanvasOverlayUtil.createLine3D(segment2d, vd, listCoords)) != null){

                                // One visible segment is enough for the whole line to be drawn.
                                if(MapcanvasOverlayUtil.isSegmentVisible(segment2d, vd)){
                                    isVisible = true;
                                }

                                line.addPart(segment);

                                // The first segment of the object starts the outline; every later
                                // start, even one from another shape, is joined to it by lineTo.
                                if(path.isEmpty()){
                                    path.moveTo(segment.getStartCoordinate());
                                }else{
                                    path.lineTo(segment.getStartCoordinate());
                                }
                            }
                        }

                        // segment holds the last createLine3D result, so when the final segment
                        // gave null the outline is closed without that end point.
                        if(!path.isEmpty()){
                            if(segment != null){
                                path.lineTo(segment.getEndCoordinate());
                            }

                            path.close();
                        }

                        // The outline above is built even when this check fails, so a trajectory
                        // that is not drawn still gets a hit area.
                        if(isVisible && MapcanvasOverlayUtil.canOverlaySimplifiedTrajectory(controlCenter, moo)){
                            g.draw(line);
                        }
                    }
                }else{
                    // Without a trajectory, the run object is shown by its envelopes with a
                    // thinner stroke.
                    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.5f));
                    g.setStroke(new BasicStroke(3.0f));

                    CRSSpatialBounds crssbs;

                    if((crssbs = cmro.getBoundsEnvelope()) != null){
                        
                        CRSSpatialBounds transformCrssbs = crssbs.transformTo(vd.getCRS());
                        SpatialBounds sb = transformCrssbs.getBounds();
                        
                        // Invalid bounds skip only this run object, with no labels from it; the
                        // loop goes on with the next one.
                        if(!MapcanvasOverlayUtil.validSpatialBounds3D(vd, sb)){
                            continue;
                        }
                        
                        MapcanvasOverlayUtil.addCoordinateLabels3D(vd, listCoords, sb);
                    }

                    CRSSpatialObject crsso;

                    // Unlike the trajectory case, the area envelope is traced, and so added to the
                    // hit area, only when simplified trajectories may be overlaid.
                    if(MapcanvasOverlayUtil.canOverlaySimplifiedTrajectory(controlCenter, moo)){
                        if((crsso = cmro.getAreaEnvelope()) != null){
                            boolean isVisible = false;
                            
                            CRSSpatialObject transformCrsso = crsso.transformTo(vd.getCRS());
                            SpatialArea sa = (SpatialArea) transformCrsso.getObject();
                            SPath path2d = sa.getPath();

                            line = new SPath(CoordinateModel.CM_3D);

                            LineSegmentIterator iterator = LineSegmentIterator.fromPath(path2d, 0);

                            segment = null;

                            while(iterator.hasNext()){
                                LineSegment segment2d = iterator.next();

                                if((segment = MapcanvasOverlayUtil.createLine3D(segment2d, vd, listCoords)) != null){
                                    if(MapcanvasOverlayUtil.isSegmentVisible(segment2d, vd)){
                                        isVisible = true;
                                    }

                                    line.addPart(segment);

                                    if(path.isEmpty()){
                                        path.moveTo(segment.getStartCoordinate());
                                    }else{
                                        path.lineTo(segment.getStartCoordinate());
                                    }
                                }
                            }

                            if(!path.isEmpty()){
                                if(segment != null){
                                    path.lineTo(segment.getEndCoordinate());
                                }
                                
                                path.close();
                            }

                            if(isVisible){
                                g.draw(line);
                            }
                        }
                    }
                }
            }
        }else{
            // Objects without run objects are drawn from their own envelopes.
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.5f));
            g.setStroke(new BasicStroke(3.0f));

            CRSSpatialBounds crssbs;

            if((crssbs = moo.getBoundsEnvelope()) != null){
                
                CRSSpatialBounds transformCrssbs = crssbs.transformTo(vd.getCRS());
                SpatialBounds sb = transformCrssbs.getBounds();
                
                // Invalid bounds end the whole draw: no outline or label is produced, and the
                // pixel overlay cleared before this call is not set again.
                if(!MapcanvasOverlayUtil.validSpatialBounds3D(vd, sb)){
                    return;
                }
                
                MapcanvasOverlayUtil.addCoordinateLabels3D(vd, listCoords, sb);
            }

            CRSSpatialObject crsso;

            if((crsso = moo.getAreaEnvelope()) != null){
                
                boolean isVisible = false;
                
                CRSSpatialObject transformCrsso = crsso.transformTo(vd.getCRS());
                SpatialArea sa = (SpatialArea) transformCrsso.getObject();
                SPath path2d = sa.getPath();

                line = new SPath(CoordinateModel.CM_3D);

                LineSegmentIterator iterator = LineSegmentIterator.fromPath(path2d, 0);

                segment = null;

                while(iterator.hasNext()){
                    LineSegment segment2d = iterator.next();

                    if((segment = MapcanvasOverlayUtil.createLine3D(segment2d, vd, listCoords)) != null){
                        if(MapcanvasOverlayUtil.isSegmentVisible(segment2d, vd)){
                            isVisible = true;
                        }

                        line.addPart(segment);

                        if(path.isEmpty()){
                            path.moveTo(segment.getStartCoordinate());
                        }else{
                            path.lineTo(segment.getStartCoordinate());
                        }
                    }
                }
                
                if(!path.isEmpty()){
                    if(segment != null){
                        path.lineTo(segment.getEndCoordinate());
                    }
                    
                    path.close();
                }

                // An area envelope with no visible segment ends the draw before the bounds, the
                // label and setPixelOverlay.
                if(isVisible){
                    g.draw(line);
                }else{
                    return;
                }
            }

            // The plain bounds are traced after the area envelope, into the same outline.
            if((crsso = moo.getBounds()) != null){
                
                boolean isVisible = false;
                
                CRSSpatialObject transformCrsso = crsso.transformTo(vd.getCRS());
                SpatialArea sa = (SpatialArea) transformCrsso.getObject();
                SPath path2d = sa.getPath();

                line = new SPath(CoordinateModel.CM_3D);

                LineSegmentIterator iterator = LineSegmentIterator.fromPath(path2d, 0);

                segment = null;

                while(iterator.hasNext()){
                    LineSegment segment2d = iterator.next();

                    if((segment = MapcanvasOverlayUtil.createLine3D(segment2d, vd, listCoords)) != null){
                        if(MapcanvasOverlayUtil.isSegmentVisible(segment2d, vd)){
                            isVisible = true;
                        }

                        line.addPart(segment);

                        if(path.isEmpty()){
                            path.moveTo(segment.getStartCoordinate());
                        }else{
                            path.lineTo(segment.getStartCoordinate());
                        }
                    }
                }
                
                if(!path.isEmpty()){
                    if(segment != null){
                        path.lineTo(segment.getEndCoordinate());
                    }
                    
                    path.close();
                }

                if(isVisible){
                    g.draw(line);
                }else{
                    return;
                }
            }
        }
        
        // All collected anchor coordinates become one multi-point, from which drawNameLabel3D
        // places the name.
        if(listCoords.size() > 0 && controlCenter.showNameLabels()){
            CoordinateModel cm = CoordinateModel.CM_3D;
            
            Coordinate[] cs = listCoords.toArray(new Coordinate[]{});
            
            SpatialPoint point = new SpatialPoint(cm,cs);
            
            MapcanvasOverlayUtil.drawNameLabel3D(g, vd, moo, point);
        }
        
        // Stores the outline that pointPlaced later tests through insideArea.
        moo.setPixelOverlay(path);
    }
    
    /**
     * Draws nothing when the view has no system area or CRS, the list is empty, this tab is not
     * the selected catalog tab, or no table type is set. Each object's pixel overlay is cleared
     * first, so hit areas come only from this pass. Unselected objects are drawn before selected
     * ones so the selection paints over them.
     */
    @Override
    public final void renderViewportOverlay(Graphics2D g, ViewDefinition vd, TreeMap<String, Object> tm) {
        if(!vd.hasSystemArea()){
            return;
        }
        
        if(vd.getCRS() == null){
            return;
        }
        
        if(overlayObjects.size() == 0){
            return;
        }
        
        if(!controlCenter.isSelectedCatalogTab(catalogTab)){
            return;
        }
        
        String tableType;
        
        if((tableType = controlCenter.getTableType()) == null){
            return;
        }
        
        // Saved because drawOverlayObject changes the composite and stroke on g without restoring
        // them.
        Composite composite = g.getComposite();
        Stroke stroke = g.getStroke();
        
        boolean showSelectionOnly = controlCenter.showSelectionOnly();
        
        for(int i=0; i<overlayObjects.size(); i++){
            MapOverlayObject moo = overlayObjects.get(i);
            
            moo.clearPixelOverlay();
            
            // In selection-only mode unselected objects are not drawn, though their pixel overlay
            // is still cleared above.
            if(!showSelectionOnly){
                if(ControlCenter.checkTableType(tableType, moo)){
                    if(!catalogTab.isSelectedOverlayObject(moo)){
                        drawOverlayObject(g, vd, controlCenter, catalogTab, moo, false);
                    }
                }
            }
        }
        
        ArrayList<MapOverlayObject> alsm;
        
        // Selected objects come from the tab rather than overlayObjects, so their pixel overlay is
        // cleared again before they are drawn in the selected colour.
        if((alsm = catalogTab.getSelectedOverlayObjects()) != null){
            for(int i=0; i<(alsm.size()); i++){
                MapOverlayObject moo = alsm.get(i);

                moo.clearPixelOverlay();
                
                if(ControlCenter.checkTableType(tableType, moo)){
                    drawOverlayObject(g, vd, controlCenter, catalogTab, moo, true);
                }
            }
        }
        
        g.setComposite(composite);
        g.setStroke(stroke);
    }
    
    @Override
    public void finishedPointPlacement(PlacePointFunction3D itrfrs) {}
    
    /**
     * Converts the placed 3D point to pixel coordinates with the current projection and collects
     * every object in overlayObjects whose recorded outline contains it. Without Ctrl the hits
     * replace the selection, or clear it when nothing was hit; with Ctrl each hit toggles. Table
     * rows and control panels are then updated to match, and clearPoints is called on the tool.
     */
    @Override
    public void pointPlaced(PlacePointFunction3D itpf, OPoint3D p) {
        ViewDefinition vd = controlCenter.getViewerComponent3D().getViewDefinition();
                    
        ViewProjection vp = vd.getProjection();

        OPoint3D pCoord = MapcanvasOverlayUtil.getPixelCoordinate(vp, p);

        Point2D.Double point = new Point2D.Double(pCoord.getX(), pCoord.getY());
        
        ArrayList<MapOverlayObject> alMoo = new ArrayList<MapOverlayObject>();
                        
        for(int i=0; i<overlayObjects.size(); i++){
            MapOverlayObject moo = overlayObjects.get(i);

            if(moo.insideArea(point)){
                Message.print("Mapcanvas3DOverlay", "Overlay object is clicked");
                alMoo.add(moo);
            }
        }
        
        boolean ctrlStatus = controlCenter.getCtrlStatus();
        
        Message.print("Mapcanvas3DOverlay", "Overlay objects : "+alMoo.size()+" (ctrl : "+ctrlStatus+")");
        
        if(!ctrlStatus){
            if(alMoo.size() > 0){
                catalogTab.setSelectedOverlayObjects(alMoo);
                catalogTab.selectRowsInTable(alMoo, true);
            }else{
                catalogTab.setSelectedOverlayObjects(null);
                catalogTab.selectRowsInTable(null, false);
            }
        }else{
            // Ctrl toggle: start from a copy of the current selection, remove each hit whose
            // number is already selected, and add the others. Example: selected numbers 3 and 5
            // with hits 5 and 7 give 3 and 7.
            ArrayList<MapOverlayObject> alSelectedOverlays = catalogTab.getSelectedOverlayObjects();
            
            ArrayList<MapOverlayObject> alOverlays = new ArrayList<MapOverlayObject>();
            
            if(alSelectedOverlays != null){
                for(int i=0; i<alSelectedOverlays.size(); i++){
                    alOverlays.add(alSelectedOverlays.get(i));
                }
            }
            
            for(int i=0; i<alMoo.size(); i++){
                MapOverlayObject moo = alMoo.get(i);
                
                // With nothing selected, every hit is simply added.
                if(alSelectedOverlays == null || alSelectedOverlays.size() == 0){
                    alOverlays.add(moo);
                    
                    continue;
                }
                
                int count = 0;
                
                for(int j=0; j<alSelectedOverlays.size(); j++){
                    MapOverlayObject moof = alSelectedOverlays.get(j);
                    
                    // Matching is by getNumber, not identity, and the stored selected instance is
                    // the one removed.
                    if(moo.getNumber() == moof.getNumber()){
                        alOverlays.remove(moof);
                        
                        count++;
                        
                        break;
                    }
                }
                
                if(count == 0){
                    alOverlays.add(moo);
                }
            }
            
            // An empty result is passed on to the tab as null, with rows deselected.
            if(alOverlays.size() > 0){
                catalogTab.setSelectedOverlayObjects(alOverlays);
                catalogTab.selectRowsInTable(alOverlays, true);
            }else{
                catalogTab.setSelectedOverlayObjects(null);                
                catalogTab.selectRowsInTable(null, false);
            }
        }       
        
        controlCenter.setControlPanels();
        
        itpf.clearPoints();
    }
}
