/*
 * Draws the construction dataset as an overlay on the viewport and finds construction objects
 * lying under a given area. The renderer reads its dataset, selection, visibility and preferences
 * from the function group passed in. It keeps one layer list, whose dataset layer is made up front
 * and whose selection layer is added on the first setSelectedObjects call. Before each draw, every
 * construction line's geometry is replaced by a two-point path between crossings of the current
 * view's edges, so the stored line objects change as the view moves. Hit testing works in the 2D
 * form of the editor viewport's view and asks each model's legend setup whether an object overlaps
 * the bounds.
 */
package com.torvibex.orbitx.interactive.construction;

import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPath;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.DataSetLayer;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.core.render.layer.SelectionLayer;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.interactive.construction.function.ConstructionFunctionGroup;
import com.torvibex.orbitx.interactive.construction.util.ConstructionLineUtil;
import com.torvibex.tool.message.Message;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public final class ConstructionRenderer implements I_ViewportOverlay {
    /**
     * Source of the dataset, the selected references, visibility, preferences and the editor's
     * viewport.
     */
    private ConstructionFunctionGroup functionGroup;
    /**
     * Null until setSelectedObjects first runs; renderViewportOverlay sets its colour only once it
     * exists.
     */
    private SelectionLayer selectionLayer;
    /**
     * Used for both rendering and hit testing; it holds the dataset layer and, once created, the
     * selection layer at index 0.
     */
    private LayerList layers;

    public ConstructionRenderer(ConstructionFunctionGroup functionGroup) {
        this.functionGroup = functionGroup;
        ConstructionDataSet dataSet = functionGroup.getDataSet ();
        // The unit is built here only to read its name for the dataset layer.
        DataSetUnit dataSetUnit = dataSet.toDataSetUnit ();
        
        layers = new LayerList ();
        layers.add (new DataSetLayer (dataSetUnit.getDataSetName ())); 
    }
    
    /**
     * Rebuilds the whole selection on each call from the selected points, line and circle, in that
     * order, so anything no longer selected drops out. Absent parts are skipped. The selection
     * layer is created and placed at index 0 the first time this runs.
     */
    public final void setSelectedObjects() {
        if (selectionLayer == null) {
            selectionLayer = new SelectionLayer ();
            layers.addAt (0, selectionLayer);
        }
        
        // The capacity is only a starting size; the list grows with the number of selected points.
        List selList = new ArrayList (2);
        
        List points = functionGroup.getSelectedPoints ();
        
        if (points != null)
            selList.addAll (points);
        
        ObjectReference line = functionGroup.getSelectedLine ();
        
        if (line != null)
            selList.add (line);
        
        ObjectReference circle = functionGroup.getSelectedCircle ();
        
        if (circle != null)
            selList.add (circle);
        
        ObjectReference[] selection = (ObjectReference[]) selList.toArray (
            new ObjectReference[0]);
        
        selectionLayer.setSelectedObjects (functionGroup.getDataSet ().getDataSetName (),
            selection);
    }
    
    /**
     * Draws nothing when constructions are hidden, when the StaticOverlay param is true, when the
     * view has no system area, or when the dataset is empty. Function enabling and the selection
     * colour are updated before the last two checks, so they also run on frames that draw nothing.
     * Every exception is logged and swallowed, so it never propagates to the caller.
     */
    public final void renderViewportOverlay(Graphics2D g, ViewDefinition viewDefinition,
            TreeMap params) {
        if (!functionGroup.isConstructionsVisible ())
            return;
        
        // A missing flag counts as a normal call; only an explicit true skips the overlay.
        Boolean staticCall = (Boolean) params.get ("StaticOverlay");
        if ((staticCall != null) && staticCall)
            return;
        
        try {
            functionGroup.setEnabledFunctions ();

            if (selectionLayer != null) {
                selectionLayer.setSelectionColor (functionGroup.getPreferences ().getHighlightColor ());
            }

            if (!viewDefinition.hasSystemArea ())
                return;

            ConstructionDataSet dataSet = functionGroup.getDataSet ();

            if (!dataSet.hasObjects ())
                return;

            DataSetUnit dataSetUnit = dataSet.toDataSetUnit ();

            // Clip construction lines to the current view
            
            ViewDefinition view = viewDefinition;
            
            ConstructionRenderer obj = this;
            
            // Runs on every drawn frame, before rendering, and rewrites each line object's spatial
            // geometry for the current view bounds.
            for (int i=0; i<obj.functionGroup.getDataSet ().getSizeLines (); i++)
                clipLineToView (view, obj.functionGroup.getDataSet ().getLine (i));
            
            // Render construction dataset
            
            AffineTransform trans = g.getTransform ();
            AffineTransform viewDeviceTransform = viewDefinition.getDeviceTransform ();
            // The caller's transform and the view's device transform are saved and restored around
            // rendering, so painting after this overlay, and the map's own rendering, see the originals.
            viewDefinition.setDeviceTransform (g.getTransform ());

            try {
                // Renders through the shared layer list, so the selection layer is drawn too once
                // it exists.
                RenderManager.createForView (viewDefinition).render (
                    dataSetUnit, layers, new ViewGraphics (g));
            } finally {
                g.setTransform (trans);
                viewDefinition.setDeviceTransform (viewDeviceTransform);
            }
        } catch (Exception e) {
            Message.printError ("ConstructionRenderer", e,
                "Error while rendering the construction dataset");
        }
    }
    
    /**
     * Prepares the legend setup once, then tests each object of one model against the bounds and
     * appends a reference for each hit. The overlap test gets a temporary unit holding only this
     * model and no legend. An error on one object is logged, and the loop moves on to the next
     * object.
     */
    private static void collectOverlappingObjects(RenderManager renderManager,
            Model model, LegendSetup legendSetup, SpatialBounds spatialBounds,
            ArrayList list) {

        legendSetup.prepareForRendering (renderManager);

        DataSetUnit dataSetUnit = DataSetUnit.fromName (
            "ConstructionDataSet", new Model[] { model }, null);

        for (int o = 0, size = model.getObjectCount (); o < size; o++) {
            SpatialInformationObject object = model.getObject (o);

            try {
                if (legendSetup.hasRenderOverlap (renderManager,
                        dataSetUnit, model.getDefinition (), object, null, spatialBounds))
                    list.add (new ObjectReference (
                        "ConstructionDataSet", model.getId (), object.getObjectId ()));
            } catch (Exception e) {
                Message.printError ("ConstructionRenderer", e, "Error while checking overlap");
            }
        }
    }
    
    /**
     * Returns references to the construction objects whose rendered shape overlaps the bounds,
     * grouped by model in the order the unit lists them. The result is an empty array when nothing
     * overlaps. The test always uses the editor viewport's current view in 2D, not the view this
     * overlay last drew in.
     */
    public final ObjectReference[] findObjects(SpatialBounds spatialBounds) {
        ConstructionDataSet dataSet = functionGroup.getDataSet ();
        DataSetUnit dataSetUnit = dataSet.toDataSetUnit ();
        
        ViewDefinition definition = functionGroup.getDataSetEditor ().
            getUIManager ().getViewport ().getViewDefinition ();
        definition = definition.toView2D ();

        RenderManager renderManager = RenderManager.createForLayerList (dataSetUnit,
            layers, definition, null);
        ArrayList list = new ArrayList ();
        
        Legend legend = functionGroup.getDataSet ().getLegend ();
        
        Model[] models = functionGroup.getDataSet ().toDataSetUnit ().getModels ();

        for (int m = 0; m < models.length; m++) {
            Model model = models[m];
            
            // Each model is tested with its own legend setup, looked up by model id.
            LegendSetup legendSetup = legend.getForModel (model.getId ());

            collectOverlappingObjects (renderManager, model, legendSetup, spatialBounds, list);
        }

        return (ObjectReference[]) list.toArray (new ObjectReference[0]);
    }
    
    
    /**
     * Replaces a construction line's geometry with a two-point path between crossings of the
     * view's work-set bounds. Each edge of the bounds rectangle is intersected with the line
     * through the stored endpoints, and a null result means that edge has no crossing. The
     * endpoints' x order (x0 against x2) decides which crossings become start and end. A top and
     * bottom pair overrides that choice, and the result is ordered so start has the smaller x. Any
     * exception is logged and the method returns.
     */
    private static void clipLineToView(ViewDefinition view, SpatialInformationObject constructionLineObject) {
        ConstructionLineUtil refuse = new ConstructionLineUtil ();
        
        SpatialBounds bounds = view.getWorkSet ().getSpatialBounds ();
        
        // Viewport coordinates
        OPoint2D topLeft = new OPoint2D (bounds.getMinX (), bounds.getMaxY (), false);
        OPoint2D bottomLeft = new OPoint2D (bounds.getMinX (), bounds.getMinY (), false);
        OPoint2D bottomRight = new OPoint2D (bounds.getMaxX (), bounds.getMinY (), false);
        OPoint2D topRight = new OPoint2D (bounds.getMaxX (), bounds.getMaxY (), false);

        // Indexes 0 and 1 hold the start x and y, indexes 2 and 3 the end x and y; x0 and x2 below
        // mean indexes 0 and 2.
        double[] lineXCoords = ConstructionLineUtil.getCoordinatesLine(constructionLineObject);

        OPoint2D lineStart = new OPoint2D (lineXCoords[0], lineXCoords[1], false);
        OPoint2D lineEnd = new OPoint2D (lineXCoords[2], lineXCoords[3], false);
        
        try {
            // OLine2D for the construction line
            OLine2D constructionLine = new OLine2D (lineStart, lineEnd, false);
            
            // Intersection points
            OLine2D leftSideIntersection = new OLine2D (topLeft, bottomLeft, false);
            // The left edge runs from top to bottom at minX; the other three edges are built the
            // same way from the corner points.
            OPoint2D leftSideIntersectionPoint = leftSideIntersection.getIntersectionPoint (constructionLine);
            
            OLine2D topSideIntersection = new OLine2D (topLeft, topRight, false);
            OPoint2D topSideIntersectionPoint = topSideIntersection.getIntersectionPoint (constructionLine);
            
            OLine2D rightSideIntersection = new OLine2D (topRight, bottomRight, false);
            OPoint2D rightSideIntersectionPoint = rightSideIntersection.getIntersectionPoint (constructionLine);
           
            OLine2D bottomSideIntersection = new OLine2D (bottomLeft, bottomRight, false);
            OPoint2D bottomSideIntersectionPoint = bottomSideIntersection.getIntersectionPoint (constructionLine);
            
            
            // Combine all intersections to find the points
            
            OPoint2D start = lineStart;
            OPoint2D end = lineEnd;
            
            
            
            // A left-edge crossing with x0 <= x2, or a right-edge crossing with x0 >= x2, makes
            // the left-edge crossing, or else the right-edge crossing, the start. The mirrored
            // cases make the right-edge crossing the end.
            if (((leftSideIntersectionPoint != null) && (lineXCoords[0] <= lineXCoords[2])) ||
                ((rightSideIntersectionPoint != null) && (lineXCoords[0] >= lineXCoords[2])))
            {
                // Example: view x from 0 to 10, line from (2,5) to (8,5), crossings (0,5) on the
                // left and (10,5) on the right. Since x0 = 2 <= x2 = 8, start is (0,5), and with
                // no top or bottom crossing the end falls through to (10,5). For the end, top is
                // preferred over bottom, and bottom over right.
                start = leftSideIntersectionPoint != null ? leftSideIntersectionPoint : rightSideIntersectionPoint;
                end = topSideIntersectionPoint != null ? topSideIntersectionPoint : null;
                end = end == null && bottomSideIntersectionPoint != null ? bottomSideIntersectionPoint : end;
                end = end == null && rightSideIntersectionPoint != null ? rightSideIntersectionPoint : end;
            } else if (((leftSideIntersectionPoint != null) && (lineXCoords[0] >= lineXCoords[2])) ||
                ((rightSideIntersectionPoint != null) && (lineXCoords[0] <= lineXCoords[2]))) {
                // In this branch the end is always the right crossing, and the start prefers top,
                // then bottom, then left.
                end = rightSideIntersectionPoint;
                start = topSideIntersectionPoint != null ? topSideIntersectionPoint : null;
                start = start == null && bottomSideIntersectionPoint != null ? bottomSideIntersectionPoint : start;
                start = start == null && leftSideIntersectionPoint != null ? leftSideIntersectionPoint : start;
            }
                
            // TOP <-> BOTTOM
            if ((topSideIntersectionPoint != null) && (bottomSideIntersectionPoint != null)) {
                if ((topSideIntersectionPoint.getX () <= bottomSideIntersectionPoint.getX () && (lineXCoords[0] <= lineXCoords[2])) ||
                    (topSideIntersectionPoint.getX () >= bottomSideIntersectionPoint.getX () && (lineXCoords[0] >= lineXCoords[2])))
                {
                    start = topSideIntersectionPoint;
                    end = bottomSideIntersectionPoint;
                } else if ((topSideIntersectionPoint.getX () <= bottomSideIntersectionPoint.getX () && (lineXCoords[0] >= lineXCoords[2])) ||
                    (topSideIntersectionPoint.getX () >= bottomSideIntersectionPoint.getX () && (lineXCoords[0] <= lineXCoords[2]))) {
                    start = bottomSideIntersectionPoint;
                    end = topSideIntersectionPoint;
                }
            }
            
            
            // Orders the endpoints by x so the path runs toward larger x: start (10,5) and end
            // (0,5) become (0,5) then (10,5). Points with equal x keep their order.
            if (start.getX () > end.getX ()) { // switch
                OPoint2D point = start;
                start = end;
                end = point;
            }
           
            // Create a path from coordinates
            SPath path = new SPath (Constructions.COORDINATE_MODEL);
            path.moveTo (Constructions.COORDINATE_MODEL.createXY (start.getX (), start.getY ()));
            path.lineTo (Constructions.COORDINATE_MODEL.createXY (end.getX (), end.getY ()));

            // Change the spatial presentation of this line object
            ((SpatialPath) constructionLineObject.getSpatialObject ()).setPath (path);

            constructionLineObject.setSpatialObject (new SpatialLine (path));
        } catch (Exception e) {
             Message.printError("ConstructionRenderer", e, "Can't make construction line !!!!");
            return;
        }
    }
}
