/*
 * Draws catalog overlay objects on top of the GL viewport and turns clicks on them into table
 * selections. These objects are coverage footprints, content-mapping trajectories and envelopes.
 * The control center supplies the object list, the current selection and the display flags. On
 * each render, renderViewportOverlay walks that list, clears each object's pixel outline and
 * rebuilds it through drawOverlayObject. Clicks reach pointPlaced only while the point-placement
 * function built in the constructor is active, which startSelecting and stopSelecting switch on
 * and off. pointPlaced projects the click to pixel coordinates, asks each object whether the point
 * lies inside its area, and updates the selection.
 */
package com.torvibex.app.ext.catalog.overlay;

import com.torvibex.app.ext.catalog.asset.model.AssetResource;
import com.torvibex.app.ext.catalog.control.ControlCenter;
import com.torvibex.app.ext.catalog.generic.model.GenericResource;
import com.torvibex.app.ext.catalog.mapping.model.MappingResource;
import com.torvibex.app.ext.catalog.mapping.model.ObjectTrajectoryList;
import com.torvibex.app.ext.catalog.mapping.server.ContentMappingResourceObject;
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

/**
 * One instance is both the viewport overlay that paints and the listener of its own
 * point-placement function, so the same object receives the clicks it reacts to.
 */
public final class MapcanvasGLOverlay implements I_ViewportOverlay, PlacePointFunction3DListener
{
    /**
     * Source of the overlay objects, the current selection, the display flags and the desktop;
     * every method reads through it.
     */
    private ControlCenter controlCenter;

    /**
     * Click function registered in the viewer's default function group, with this overlay as its
     * listener, so each placed point comes back to pointPlaced.
     */
    private PlacePointFunction3D pointPlacementFunction;



    /**
     * Registers with the GL viewer component before building the function, so rendering callbacks
     * can start as soon as the overlay exists. The function's display name is looked up by key
     * with a default text, and it gets a plain default cursor.
     */
    public MapcanvasGLOverlay(ControlCenter c)
    {
        controlCenter = c;

        ViewerComponent vc = controlCenter.getDesktop().getViewerComponentGL();
        vc.addOverlay(this);


        Viewer v = vc.getViewer();
        ViewportFunctionGroup fg = v.getDefaultFunction().getGroup();

        pointPlacementFunction = new PlacePointFunction3D(v, fg, this);
        pointPlacementFunction.setDisplayName(Settings.getLanguage("catalog.select.resources.display_name", "Select Resources"));
        pointPlacementFunction.setActiveCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    public final void startSelecting()
    {
        // Hands the viewport to the placement function; clicks then reach pointPlaced until
        // another function becomes active.
        pointPlacementFunction.doStart();
    }

    public final void stopSelecting()
    {
        ViewportFunctionManager vfm = controlCenter.getDesktop().getViewportFunctionManager();
        // Switches away only when this function is the active one, so calling it while another
        // tool is active leaves that tool alone; the pan function, found by its class, becomes
        // active instead.
        if(vfm.isActiveFunction(pointPlacementFunction))
        {
            vfm.setActiveFunction(
                    (PanFunction3D)vfm.findFunction(PanFunction3D.class));
        }
    }

    /**
     * True while viewport clicks are routed to this overlay's selection function.
     */
    public final boolean isThisFunctionActivated()
    {
        ViewportFunctionManager vfm = controlCenter.getDesktop().getViewportFunctionManager();
        return vfm.isActiveFunction(pointPlacementFunction);
    }

    public final ArrayList<MapOverlayObject> getOverlayObjectsWithMappingResources(ArrayList<MappingResource> resources)
    {
        // The three lookups share one pattern: they filter the control center's current overlay
        // objects by the given resources, with the matching done in MapcanvasOverlayUtil.
        return MapcanvasOverlayUtil.getOverlayObjectsWithMappingResources(controlCenter.getOverlayObjects(), resources);
    }

    public final ArrayList<MapOverlayObject> getOverlayObjectsWithGenericResources(ArrayList<GenericResource> resources)
    {
        return MapcanvasOverlayUtil.getOverlayObjectsWithGenericResources(controlCenter.getOverlayObjects(), resources);
    }

    public final ArrayList<MapOverlayObject> getOverlayObjectsWithAssetResources(ArrayList<AssetResource> resources)
    {
        return MapcanvasOverlayUtil.getOverlayObjectsWithAssetResources(controlCenter.getOverlayObjects(), resources);
    }

    /**
     * Draws one object in the view's CRS and builds its pixel outline. There are three cases:
     * content mappings with a trajectory (6-pixel line), content mappings without one (bounds
     * check, then area envelope), and objects with no content mapping (envelope, area, then
     * bounding box). Composite and stroke are left changed for the caller to restore.
     */
    private static void drawOverlayObject(Graphics2D g, ViewDefinition vdef, ControlCenter cc,
                                          MapOverlayObject o, boolean selectedObject)
    {
        g.setColor(MapcanvasOverlayUtil.getColor(cc, o, selectedObject));
        // Coordinates gathered for the name label, filled from valid envelopes and also handed to
        // every createLine3D call.
        ArrayList<Coordinate> coordinateLabels = new ArrayList<>();
        // Pixel outline shared by every shape of this object. Each usable segment adds its start
        // point, then the last end point is added and the path closed. It is not reset between
        // shapes, so a later trajectory or area continues from the earlier shape's points.
        SPath pixelOverlay = new SPath(CoordinateModel.CM_3D);
        ArrayList<ContentMappingResourceObject> cmroList = o.getListContentMappingResourceObject();
        if(cmroList != null) //HAS CONTENT MAPPING
        {
            for(int i=0 ; i<cmroList.size() ; i++)
            {
                ContentMappingResourceObject cmro = cmroList.get(i);
                ObjectTrajectoryList trajectoryList = cmro.getObjectTrajectoryList();
                if(trajectoryList != null) //DISPLAY TRAJECTORY !!!
                {
                    CRSSpatialObject[] crsTrajectories = trajectoryList.getCrsSpatialObjects();
                    for (int j = 0; j < crsTrajectories.length; j++)
                    {
                        CRSSpatialObject crsTrajectory = crsTrajectories[j];
                        // Half-transparent source-over drawing keeps the map visible under the
                        // trajectory; set again for each trajectory.
                        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
                        g.setStroke(new BasicStroke(6));

                        // Transformed into the view's CRS first so segment building and the
                        // visibility test work in view coordinates; the cast below expects the
                        // trajectory to hold a SpatialLine.
                        CRSSpatialObject  tcrsTrajectory = crsTrajectory.transformTo(vdef.getCRS());

                        SPath path = ((SpatialLine) tcrsTrajectory.getObject()).getPath();


                        SPath simplifiedPath = new SPath(CoordinateModel.CM_3D);


                        SPart lastPart = null;
                        LineSegmentIterator lsi = LineSegmentIterator.fromPath(path, 0);
                        // Becomes true once any segment is visible; a trajectory entirely outside
                        // the view still adds to the pixel outline but is not drawn.
                        boolean intersectSegment = false;
                        while(lsi.hasNext())
                        {
                            LineSegment ls = lsi.next();
                            SPart part = MapcanvasOverlayUtil.createLine3D(ls, vdef, coordinateLabels);

                            // A null part adds nothing to either the drawn path or the outline,
                            // and lastPart keeps the last usable part.
                            if(part != null)
                            {
                                lastPart = part;
                                if(MapcanvasOverlayUtil.isSegmentVisible(ls, vdef))
                                {
                                    intersectSegment = true;
                                }

                                simplifiedPath.addPart(lastPart);

                                // The first usable point of the whole object starts the outline;
                                // every later one, from this or a later shape, extends it.
                                if(pixelOverlay.isEmpty())
                                {
                                    pixelOverlay.moveTo(lastPart.getStartCoordinate());
                                }
                                else
                                {
                                    pixelOverlay.lineTo(lastPart.getStartCoordinate());
                                }
                            }
                        }

                        if(!pixelOverlay.isEmpty())
                        {
                            // The loop only adds start points, so the end of the last segment is
                            // added here before closing. Example: segments A-B, B-C, C-D add A, B
                            // and C in the loop, D here, and close back to A.
                            if(lastPart != null)
                            {
                                pixelOverlay.lineTo(lastPart.getEndCoordinate());
                            }
                            pixelOverlay.close();
                        }

                        // Drawing also needs canOverlaySimplifiedTrajectory, which is checked only
                        // after a visible segment is found.
                        if(intersectSegment)
                        {
                            boolean canOverlay = MapcanvasOverlayUtil.canOverlaySimplifiedTrajectory(cc, o);
                            if(canOverlay)
                            {
                                g.draw(simplifiedPath);
                            }
                        }
                    }
                }
                else //DISPLAY 3DBOUNDING BOX !!!
                {
                    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
                    g.setStroke(new BasicStroke(3));

                    // With no trajectory, the mapping's bounds envelope only feeds label
                    // coordinates. When it is present but invalid for the view, continue moves to
                    // the next mapping, so this one's area is neither drawn nor outlined.
                    CRSSpatialBounds bounds = cmro.getBoundsEnvelope();
                    if(bounds != null)
                    {
                        CRSSpatialBounds tbounds = bounds.transformTo(vdef.getCRS());
                        SpatialBounds envelope = tbounds.getBounds();

                        //Must have a valid BB
                        if(!MapcanvasOverlayUtil.validSpatialBounds3D(vdef, envelope))
                        {
                            continue;
                        }


                        MapcanvasOverlayUtil.addCoordinateLabels3D(vdef, coordinateLabels, envelope);
                    }

                    // Unlike the trajectory case, canOverlay is checked before the segment walk,
                    // so when it is false this mapping adds nothing to the pixel outline either.
                    boolean canOverlay = MapcanvasOverlayUtil.canOverlaySimplifiedTrajectory(cc, o);
                    if(canOverlay)
                    {
                        CRSSpatialObject area = cmro.getAreaEnvelope();
                        if(area != null)
                        {
                            CRSSpatialObject tcrsSurface = area.transformTo(vdef.getCRS());
                            // The cast expects the area envelope to hold a SpatialArea.
                            SPath pathDef = ((SpatialArea) tcrsSurface.getObject()).getPath();


                            SPath simplifiedPathDef = new SPath(CoordinateModel.CM_3D);

                            SPart lastPart = null;
                            LineSegmentIterator lsi = LineSegmentIterator.fromPath(pathDef, 0);
                            boolean intersectSegment = false;
                            while(lsi.hasNext())
                            {
                                LineSegment ls = lsi.next();
                                SPart part = MapcanvasOverlayUtil.createLine3D(ls, vdef, coordinateLabels);

                                if(part != null)
                                {
                                    lastPart = part;
                                    if(MapcanvasOverlayUtil.isSegmentVisible(ls, vdef))
                                    {
                                        intersectSegment = true;
                                    }

                                    simplifiedPathDef.addPart(lastPart);

                                    if(pixelOverlay.isEmpty())
                                    {
                                        pixelOverlay.moveTo(lastPart.getStartCoordinate());
                                    }
                                    else
                                    {
                                        pixelOverlay.lineTo(lastPart.getStartCoordinate());
                                    }
                                }
                            }

                            if(!pixelOverlay.isEmpty())
                            {
                                if(lastPart != null)
                                {
                                    pixelOverlay.lineTo(lastPart.getEndCoordinate());
                                }
                                pixelOverlay.close();
                            }

                            // Drawn only when at least one segment is visible, although invisible
                            // segments still shaped the outline.
                            if(intersectSegment)
                            {
                                g.draw(simplifiedPathDef);
                            }
                        }
                    }
                }
            }
        }
        else //DISPLAY ENVELOPE !!!
        {
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
            g.setStroke(new BasicStroke(3));

            //GET ENVELOPE
            CRSSpatialBounds bounds = o.getBoundsEnvelope();
            // Without content mapping the object's own envelope is checked. An invalid one ends
            // the whole method, so no area, label or new pixel outline is produced; a missing
            // envelope skips only this check.
            if(bounds != null)
            {
                CRSSpatialBounds tbounds = bounds.transformTo(vdef.getCRS());
                SpatialBounds envelope = tbounds.getBounds();

                //Must have a valid BB
                if(!MapcanvasOverlayUtil.validSpatialBounds3D(vdef, envelope))
                {
                    return;
                }


                MapcanvasOverlayUtil.addCoordinateLabels3D(vdef, coordinateLabels, envelope);
            }

            // The area envelope is drawn next; a null area goes straight on to the bounding box.
            CRSSpatialObject area = o.getAreaEnvelope();
            if(area != null)
            {
                CRSSpatialObject tcrsSurface = area.transformTo(vdef.getCRS());
                SPath pathDef = ((SpatialArea) tcrsSurface.getObject()).getPath();


                SPath simplifiedPathDef = new SPath(CoordinateModel.CM_3D);

                SPart lastPart = null;
                LineSegmentIterator lsi = LineSegmentIterator.fromPath(pathDef, 0);
                boolean intersectSegment = false;
                while(lsi.hasNext())
                {
                    LineSegment ls = lsi.next();
                    SPart part = MapcanvasOverlayUtil.createLine3D(ls, vdef, coordinateLabels);

                    if(part != null)
                    {
                        lastPart = part;
                        if(MapcanvasOverlayUtil.isSegmentVisible(ls, vdef))
                        {
                            intersectSegment = true;
                        }

                        simplifiedPathDef.addPart(lastPart);

                        if(pixelOverlay.isEmpty())
                        {
                            pixelOverlay.moveTo(lastPart.getStartCoordinate());
                        }
                        else
                        {
                            pixelOverlay.lineTo(lastPart.getStartCoordinate());
                        }
                    }
                }

                if(!pixelOverlay.isEmpty())
                {
                    if(lastPart != null)
                    {
                        pixelOverlay.lineTo(lastPart.getEndCoordinate());
                    }
                    pixelOverlay.close();
                }

                // If no area segment is visible, the method returns before the bounding box, the
                // name label and setPixelOverlay, so the object gets no new outline from this
                // render.
                if(!intersectSegment)
                {
                    return;
                }

                g.draw(simplifiedPathDef);
            }

            // The bounding box is walked the same way after the area and extends the same outline;
            // again, no visible segment returns early.
            CRSSpatialObject boundingBox = o.getBounds();
            if(boundingBox != null)
            {
                CRSSpatialObject tbb = boundingBox.transformTo(vdef.getCRS());
                SPath pathDef = ((SpatialArea) tbb.getObject()).getPath();

                SPath simplifiedPathDef = new SPath(CoordinateModel.CM_3D);

                SPart lastPart = null;
                LineSegmentIterator lsi = LineSegmentIterator.fromPath(pathDef, 0);
                boolean intersectSegment = false;
                while(lsi.hasNext())
                {
                    LineSegment ls = lsi.next();
                    SPart part = MapcanvasOverlayUtil.createLine3D(ls, vdef, coordinateLabels);

                    if(part != null)
                    {
                        lastPart = part;
                        if(MapcanvasOverlayUtil.isSegmentVisible(ls, vdef))
                        {
                            intersectSegment = true;
                        }

                        simplifiedPathDef.addPart(lastPart);

                        if(pixelOverlay.isEmpty())
                        {
                            pixelOverlay.moveTo(lastPart.getStartCoordinate());
                        }
                        else
                        {
                            pixelOverlay.lineTo(lastPart.getStartCoordinate());
                        }
                    }
                }

                if(!pixelOverlay.isEmpty())
                {
                    if(lastPart != null)
                    {
                        pixelOverlay.lineTo(lastPart.getEndCoordinate());
                    }
                    pixelOverlay.close();
                }

                if(!intersectSegment)
                {
                    return;
                }

                g.draw(simplifiedPathDef);
            }
        }

        // One label per object, anchored on all collected coordinates as a single multi-coordinate
        // point. It is drawn only if some shape contributed coordinates and name labels are
        // switched on.
        if(coordinateLabels.size() > 0 && cc.showNameLabels())
        {
            SpatialPoint point = new SpatialPoint(CoordinateModel.CM_3D, coordinateLabels.toArray(new Coordinate[0]));
            MapcanvasOverlayUtil.drawNameLabel3D(g, vdef, o, point);
        }

        // Stored on the object; reached only when none of the early returns above fired.
        o.setPixelOverlay(pixelOverlay);
    }

    /**
     * Draws in two passes: unselected objects first, then selected ones with selection colors, so
     * the selection ends up on top. The graphics composite and stroke are saved and restored
     * because drawOverlayObject changes both.
     */
    @Override
    public final void renderViewportOverlay(Graphics2D g2, ViewDefinition vdef, TreeMap<String, Object> layerMap)
    {
        //We need a CRS to be able to project and a Camera to know
        //how project.
        if(vdef.hasSystemArea() && vdef.getCRS() != null)
        {
            // With coverage display off, or an empty object list, the viewport is left untouched.
            if(!controlCenter.displayCoveragesOnMap())
            {
                return;
            }

            ArrayList<MapOverlayObject> objects = controlCenter.getOverlayObjects();
            if(objects.size() == 0)
            {
                return;
            }

            final ViewDefinition fvdef = vdef;
            final Graphics2D fg2 = g2;

            Composite c = fg2.getComposite();
            Stroke s = fg2.getStroke();

            // When true, only selected objects are drawn; when false, every object is drawn, with
            // the selected ones drawn in the second pass.
            boolean displaySelectedResources = controlCenter.showSelectedResources();

            //DRAW CANVAS ITEM TO BE DRAWN ??
            ArrayList<MapOverlayObject> overlayObjects = controlCenter.getOverlayObjects();
            for(int i=0 ; i<overlayObjects.size() ; i++)
            {
                // Each listed object's outline is cleared whether or not it is drawn, so an object
                // skipped in this render keeps no outline from an earlier one. Selected objects
                // are cleared here and again before their second-pass draw.
                MapOverlayObject o = overlayObjects.get(i);



                //Clear pixel overlay
                o.clearPixelOverlay();


                {
                    //Want to display selected only or
                    //everything except the selected
                    if(!displaySelectedResources && !controlCenter.isSelectedOverlayObject(o))
                    {
                        drawOverlayObject(fg2, fvdef, controlCenter, o, false);
                    }
                }
            }

            //DRAW SELECTED ITEM TO BE DRAWN ??
            ArrayList<MapOverlayObject> selectedObjects = controlCenter.getSelectedOverlayObjects();
            // A null selection skips the second pass.
            if(selectedObjects != null)
            {
                for(int i=0 ; i<selectedObjects.size() ; i++)
                {
                    MapOverlayObject o = selectedObjects.get(i);
                    o.clearPixelOverlay();


                    {
                        drawOverlayObject(fg2, fvdef, controlCenter, o, true);
                    }
                }
            }

            // Restores the state saved before drawing so later overlays and viewport painting see
            // the original composite and stroke.
            fg2.setComposite(c);
            fg2.setStroke(s);
        }
    }

    /**
     * Nothing happens when placement finishes; each click is already handled in pointPlaced.
     */
    @Override
    public final void finishedPointPlacement(PlacePointFunction3D f)
    {
    }

    /**
     * Turns one click into a selection change. Example with Ctrl held: previous selection {#1,
     * #2}, hits {#2, #3}. #2 matches a previous number and is removed, #3 is new and is added,
     * giving {#1, #3}.
     */
    @Override
    public final void pointPlaced(PlacePointFunction3D f, OPoint3D pt)
    {
        //Is the application busy
        if(controlCenter.busyWithProcessOrAction())
        {
            // While the application is busy the click is dropped, and clearPoints below is not
            // reached either.
            return;
        }

        ViewerComponent vc = controlCenter.getDesktop().getViewerComponentGL();
        ViewDefinition vdef = vc.getViewDefinition();

        //GET POINT 2D
        OPoint3D pt2D = MapcanvasOverlayUtil.getPixelCoordinate(vdef.getProjection(), pt);
        // The placed 3D point is projected with the view's projection and only its x and y are
        // kept for the insideArea test.
        Point2D.Double pt2D_2 = new Point2D.Double(pt2D.getX(), pt2D.getY());




        //Collect every overlay object that contains the clicked point
        ArrayList<MapOverlayObject> tOverlayObjects = new ArrayList<>();

        ArrayList<MapOverlayObject> objects = controlCenter.getOverlayObjects();
        for(int i=0 ; i<objects.size() ; i++)
        {
            MapOverlayObject o = objects.get(i);

            // Every object whose area contains the point counts as hit, so one click on
            // overlapping objects hits them all.
            if(o.insideArea(pt2D_2))
            {
                Message.print("MapcanvasGLOverlay", "Overlay object is clicked");
                tOverlayObjects.add(o);
            }
        }




        //Control key down !!??
        boolean hasCtrl = controlCenter.getDesktop().getKeyboardManager().getCtrlStatus();
        Message.print("MapcanvasGLOverlay", "Overlay objects : "+tOverlayObjects.size()+" (ctrl : "+hasCtrl+")");


        // A plain click replaces the selection with all hit objects, or clears it when nothing was
        // hit.
        if(!hasCtrl)
        {
            if(tOverlayObjects.size() > 0)
            {
                controlCenter.selectRowsInTable(tOverlayObjects, true);
            }
            else
            {
                controlCenter.selectRowsInTable(null, false);
            }
        }
        else
        {
            // A Ctrl click toggles: it starts from a copy of the previous selection, removes hits
            // that were already in it and adds the rest.
            ArrayList<MapOverlayObject> previousObjects = controlCenter.getSelectedOverlayObjects();

            ArrayList<MapOverlayObject> selectedObjects = new ArrayList<>();
            if(previousObjects != null)
            {
                for(int i=0 ; i<previousObjects.size() ; i++)
                {
                    selectedObjects.add(previousObjects.get(i));
                }
            }

            for(int i=0 ; i<tOverlayObjects.size() ; i++)
            {
                MapOverlayObject o = tOverlayObjects.get(i);

                if(previousObjects != null && previousObjects.size() != 0)
                {
                    boolean contains = false;
                    for(int j=0 ; j<previousObjects.size() ; j++)
                    {
                        MapOverlayObject po = previousObjects.get(j);
                        // Matching is by getNumber rather than by reference, and it is the
                        // matching previous object that is removed from the copy.
                        if(o.getNumber() == po.getNumber())
                        {
                            selectedObjects.remove(po);
                            contains = true;
                            break;
                        }
                    }

                    //ADD TO THE LIST
                    if(!contains)
                    {
                        selectedObjects.add(o);
                    }
                }
                else
                {
                    // Without a previous selection every hit is simply added.
                    selectedObjects.add(o);
                }
            }

            // An empty result, such as a Ctrl click on the only selected object, clears the table
            // selection.
            if(selectedObjects.size() > 0)
            {
                controlCenter.selectRowsInTable(selectedObjects, true);
            }
            else
            {
                controlCenter.selectRowsInTable(null, false);
            }
        }


        // Placed points are discarded so the function holds no points from one click to the next.
        f.clearPoints();
    }
}
