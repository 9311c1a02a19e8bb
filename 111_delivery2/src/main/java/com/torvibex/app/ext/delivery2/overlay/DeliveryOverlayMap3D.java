/*
 * Draws the open delivery's segment path and fence boundary as translucent red outlines on the 3D
 * map viewport, depending on which the control center has selected. The constructor registers the
 * instance with the control center's 3D viewer, which then calls renderViewportOverlay with the
 * graphics, view definition and a map of overlay objects. For each shape, world coordinates are
 * transformed from the data's CRS to the projection CRS, projected to pixels and collected into a
 * 3D SPath before being stroked. Graphics state is saved before drawing and restored afterwards,
 * and errors are logged rather than thrown.
 */
package com.torvibex.app.ext.delivery2.overlay;

import com.torvibex.app.ext.delivery2.control.ControlCenter;
import com.torvibex.app.ext.delivery2.datatype.DeliveryDataType;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateIterator;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.tool.message.Message;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.TreeMap;

/**
 * 
 * This class is rendering the Overlay on the Map 3D.
 */

public final class DeliveryOverlayMap3D implements I_ViewportOverlay {

    /**
     * Source of the viewer, the delivery data and the selection flags, all read again on every
     * render call.
     */
    private ControlCenter controlCenter;

    public DeliveryOverlayMap3D(ControlCenter controlCenter) {
        this.controlCenter = controlCenter;

        // The field is assigned before registering because rendering reads it, so constructing an
        // instance is enough to make it draw.
        this.controlCenter.getViewerComponent3D().addOverlay(this);
    }

    /**
     * Builds one polyline through every coordinate of the area path: the first point that projects
     * starts it with moveTo, and each later one is added with lineTo. Points that fail to project
     * are dropped, so their neighbours get joined directly; with points A, B, C and B off the
     * view, the outline runs A to C.
     */
    private static void drawFenceArea(Graphics2D g, ViewProjection vp, SpatialArea area, String crs) {
        
        // The Graphics2D belongs to the viewer, so its state is saved here and restored in the
        // finally block even when a transform or projection throws.
        Composite ancienComposite=g.getComposite();
        RenderingHints ancienRenderingHints=g.getRenderingHints();
        Color ancienColor=g.getColor();
        Stroke ancienStroke=g.getStroke();

        try {

            SPath fp = area.getPath();
            SPath fp3D = new SPath(CoordinateModel.CM_3D);

            CoordinateIterator coordinateIterator = fp.getCoordinateIterator();

            // False until the first projected point, so the path always begins with a moveTo.
            boolean start = false;
            while (coordinateIterator.hasNext()) {
                Coordinate coord = coordinateIterator.next();
                CRSCoordinate crsCoord = new CRSCoordinate(crs, coord).transformTo(
                        vp.getCRS());
                OPoint3D pix = OPoint3D.create();
                boolean cbval = vp.worldToPixel(OPoint3D.fromCoordinate(
                        crsCoord.getCoordinate(), false), pix);
                if (cbval) {
                    if( !start ){
                        start = true;
                        fp3D.moveTo(new Coord3dDouble(pix.getX(), pix.getY(),
                                pix.getZ()));
                    } else {
                        fp3D.lineTo(new Coord3dDouble(pix.getX(), pix.getY(),
                                pix.getZ()));
                    }
                }
            }

            // Fence outlines are 6 pixels wide at 50% opacity, half the width used for the segment
            // path.
            g.setColor(Color.RED);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setStroke(new BasicStroke(6.0f));
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
            g.draw(fp3D);

        } catch(Exception e) {
            // A failure is only logged, so the caller keeps rendering and the graphics state is
            // still restored.
            Message.printError(DeliveryOverlayMap3D.class.getSimpleName(),
                    e, "Error whil rendering fence boundry");
        } finally {
            g.setComposite(ancienComposite);
            g.setRenderingHints(ancienRenderingHints);
            g.setColor(ancienColor);
            g.setStroke(ancienStroke);
        }

    }
    
    public final void renderViewportOverlay(Graphics2D g, ViewDefinition vd, TreeMap overlayObjects) {
        try {
            // Without the viewer entry in the map, nothing is drawn.
            ViewerComponent viewerComponent = (ViewerComponent)overlayObjects.get("VIEWER");
            if (viewerComponent == null) {
                return;
            }
            // An absent STATIC entry counts as false; static rendering returns before anything is
            // drawn.
            Boolean bStaticRendering = (Boolean)overlayObjects.get("STATIC");
            if (bStaticRendering == null) {
                bStaticRendering = false;                
            }
            if (bStaticRendering) {
                // static rendering not supported
                return;
            }

            // With no delivery open there is nothing to draw for either shape.
            DeliveryDataType dd = controlCenter.getDeliveryDataType();
            if( dd == null ){
                return;
            }
            if (controlCenter.isSegmentSelected()) {
                // The segment path is drawn only when no path component file is present.
                if( !controlCenter.hasPathComponentFile() ){
                    SpatialLine segmentPath = dd.getSegmentSpatialLine();
                    if( segmentPath != null ){
                        String crs = dd.getSegmentSpatialLineCRS();

                        ViewProjection viewportProjection = vd.getProjection();

                        //Dessiner la ligne
                        Composite ancienComposite=g.getComposite();
                        // Same save-and-restore as drawFenceArea, since this drawing is done
                        // inline.
                        RenderingHints ancienRenderingHints=g.getRenderingHints();
                        Color ancienColor=g.getColor();
                        Stroke ancienStroke=g.getStroke();
                        try {
                            SPath lineString = segmentPath.getPath();
                            SPath lineString3D = new SPath(CoordinateModel.CM_3D);
                            // Unlike the fence, each part contributes only its start and end
                            // coordinates as a separate two-point sub-path, so intermediate
                            // vertices are ignored. For example, a part with five vertices is
                            // drawn as one straight line from the first to the fifth. A part is
                            // skipped entirely if either end fails to project.
                            for(int i=0; i<lineString.getPartCount(); i++){
                                SPart segmentString = lineString.getPart(i);
                                Coordinate pt1 = segmentString.getStartCoordinate();
                                CRSCoordinate crsPt1 = new CRSCoordinate(crs, pt1).transformTo(viewportProjection.getCRS());
                                Coordinate pt2 = segmentString.getEndCoordinate();
                                CRSCoordinate crsPt2 = new CRSCoordinate(crs, pt2).transformTo(viewportProjection.getCRS());

                                OPoint3D pix1 = OPoint3D.create();
                                boolean cbval = viewportProjection.worldToPixel(OPoint3D.fromCoordinate(crsPt1.getCoordinate(), false), pix1);
                                if (cbval) {
                                    OPoint3D pix2 = OPoint3D.create();
                                    cbval = viewportProjection.worldToPixel(OPoint3D.fromCoordinate(crsPt2.getCoordinate(), false), pix2);
                                    if (cbval) {
                                        SPath segment = new SPath(CoordinateModel.CM_3D);
                                        segment.moveTo(new Coord3dDouble(pix1.getX(), pix1.getY(), pix1.getZ()));
                                        segment.lineTo(new Coord3dDouble(pix2.getX(), pix2.getY(), pix2.getZ()));    
                                        lineString3D.addParts(segment);
                                    }
                                }
                            }
                            g.setColor(Color.RED);
                            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                            // The segment path uses a 12-pixel stroke at 50% opacity.
                            g.setStroke(new BasicStroke(12.0f));
                            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
                            g.draw(lineString3D);
                        }
                        catch(Exception e){
                            Message.printError(DeliveryOverlayMap3D.class.getSimpleName(),
                                    e, "Error whil rendering segment path");
                        } finally {
                            g.setComposite(ancienComposite);
                            g.setRenderingHints(ancienRenderingHints);
                            g.setColor(ancienColor);
                            g.setStroke(ancienStroke);
                        }
                    }
                }
            }
            
            // This check is independent of the segment branch, so one call can draw both the
            // segment path and the fence.
            if( controlCenter.isCatalogListSelected() ){
                if( controlCenter.useFenceBoundry() ){
                    SpatialArea fenceBoundryArea = dd.getFenceBoundryArea();
                    if( fenceBoundryArea != null ){
                        String crs = dd.getFenceBoundryCRS();
                        
                        ViewProjection viewportProjection = vd.getProjection();
                        // The fence is drawn in the viewport projection, with the fence CRS as its
                        // source.
                        drawFenceArea(g, viewportProjection, fenceBoundryArea, crs);
                    }
                }
            }
        } catch(Exception e) {
            // Catches failures outside the inner blocks, such as a wrong type in the overlay map,
            // and logs them so the viewer's paint is not interrupted.
            Message.printError(DeliveryOverlayMap3D.class.getSimpleName(),
                    e, "Error whil render delivery overlay on Map 3D");
        }
    }

}
