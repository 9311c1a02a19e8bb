/*
 * Draws a thickness band around a measured line on the 3D map and reports its width, following the
 * mouse. renderViewportOverlay takes the first part of the measure object's line from drawPath and
 * transforms its end points into the view's CRS. It measures how far the mouse's 3D hit point lies
 * from the vertical plane through the line, shifts both end points that far to the mouse's side,
 * and mirrors them to the other side. It draws the four-sided outline in pixels, stores twice the
 * offset on drawPath as the thickness, and labels it. The Graphics2D stroke, hints, color and
 * composite are saved before drawing and restored in the finally block.
 */
package com.torvibex.orbitx.interactive.path3D.overlay;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.interactive.path3D.ControlManager;
import com.torvibex.orbitx.interactive.path3D.path.DrawPathOn3DMapOnlyLines;
import com.torvibex.orbitx.uif.util.unit.UnitManager;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.draw.DrawGraphicsUtil;
import com.torvibex.orbitx.uif.viewer.measure2.draw.DrawUtil;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.tool.message.Message;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.TreeMap;

/**
 * Overlay hooked into the viewport rendering; it holds no state of its own beyond the two
 * collaborators given at construction.
 */
public final class Thickness3DMapOverlay implements I_ViewportOverlay {

    /**
     * Used only to turn the mouse pixel position into a point on the 3D map.
     */
    private MeasureManager measureManager;
    /**
     * Source of the measure object to outline, and the receiver of each computed thickness through
     * setThickness.
     */
    private DrawPathOn3DMapOnlyLines drawPath;

    public Thickness3DMapOverlay(DrawPathOn3DMapOnlyLines drawPath, MeasureManager measureManager) {
        this.drawPath = drawPath;
        this.measureManager = measureManager;
    }

    @Override
    public final void renderViewportOverlay(Graphics2D g,
                                            ViewDefinition view, TreeMap<String, Object> renderData) {
        // These early returns happen before any Graphics2D state is saved, so nothing needs
        // restoring on these paths.
        if(drawPath.getMeasureObject()==null){
            return;
        }
        ViewerComponent viewerComponent = (ViewerComponent)renderData.get("VIEWER");
        if (viewerComponent == null) {
            return;
        }
        // A missing STATIC entry counts as false; static renders draw nothing, as the band depends
        // on the live mouse position.
        Boolean useStatic = (Boolean) renderData.get("STATIC");
        if (useStatic == null) {
            useStatic = Boolean.FALSE;
        }
        if (useStatic) {
            return;
        }
        ViewProjection viewProjection = view.getProjection();

        Stroke saveStroke = g.getStroke();
        RenderingHints saveRenderingHints = g.getRenderingHints();
        Color saveColor = g.getColor();
        Composite saveComposite = g.getComposite();
        // Returns inside this try still pass through the finally block, so the saved stroke,
        // hints, color and composite are always put back.
        try {
            MeasureObject mo = drawPath.getMeasureObject();
            if(mo==null){
                return;
            }
            SpatialObject geom = mo.getSpatialObject();
            if (geom == null) {
                return;
            }
            if (!(geom instanceof SpatialLine)) {
                return;
            }
            SpatialLine geom1 = (SpatialLine) geom;
            SPath path = geom1.getPath();
            // Only the first part of the path is used; a multi-part line is outlined from that
            // part's start and end alone.
            SPart part = path.getPart(0);
            Coordinate startCoordinate = part.getStartCoordinate();
            Coordinate endCoordinate = part.getEndCoordinate();

            String crsValue = mo.getCRS();

            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(ControlManager.getColor());
                g.setStroke(new BasicStroke(ControlManager.getStroke()));
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, ControlManager.getComposite()));
                Viewer viewer = viewerComponent.getViewer();
                Point mouse = viewerComponent.getComponent().getMousePosition();
                OPoint3D mouseOn3d = null;
                // If the cursor is outside the component or does not hit the 3D map, mouseOn3d
                // stays null and nothing is drawn.
                if (mouse != null) {
                    Point mouseCopy = (Point) mouse.clone();
                    OPoint3D pointOn3DMap = MeasureManager.getPointOn3DMap(measureManager, viewer, mouseCopy.x, mouseCopy.y);
                    if (pointOn3DMap != null) {
                        mouseOn3d = pointOn3DMap;
                    }
                }
                if(mouseOn3d==null){
                    return;
                }
                String crs3D = viewProjection.getCRS();
                //OBJECT COORDINATE
                OPoint3D pointOfIntersectionGeom1 = new OPoint3D(startCoordinate.getX(), startCoordinate.getY(), startCoordinate.getZ(), true);
                // Both end points are moved from the measure object's CRS into the view
                // projection's CRS, so the distances below and the later pixel projection share
                // one space.
                Coordinate transf = ControlManager.transformCoordinateToTargetCRS(pointOfIntersectionGeom1.getCoordinate(), crsValue, crs3D);
                pointOfIntersectionGeom1.set(OPoint3D.fromCoordinate(transf, false));
                OPoint3D pointOfIntersectionGeom2 = new OPoint3D(endCoordinate.getX(), endCoordinate.getY(), endCoordinate.getZ(), true);
                transf = ControlManager.transformCoordinateToTargetCRS(pointOfIntersectionGeom2.getCoordinate(), crsValue, crs3D);
                pointOfIntersectionGeom2.set(OPoint3D.fromCoordinate(transf, false));
                // Offset of the end point, perpendicular to the vertical plane through the line, at the mouse's distance
                OPoint3D p3 = OPoint3D.create();
                p3.setXYZ(pointOfIntersectionGeom2.getX(), pointOfIntersectionGeom2.getY(), pointOfIntersectionGeom2.getZ() + 1);
                OPoint3D vector1 = OPoint3D.create();
                vector1.setXYZ(pointOfIntersectionGeom1.getX() - pointOfIntersectionGeom2.getX(), pointOfIntersectionGeom1.getY() - pointOfIntersectionGeom2.getY(), pointOfIntersectionGeom1.getZ() - pointOfIntersectionGeom2.getZ());
                OPoint3D vector2 = OPoint3D.create();
                vector2.setXYZ(p3.getX() - pointOfIntersectionGeom2.getX(), p3.getY() - pointOfIntersectionGeom2.getY(), p3.getZ() - pointOfIntersectionGeom2.getZ());
                // Crossing the line direction with the straight-up vector gives a horizontal
                // normal to the line. Example: start (0,0,0), end (10,0,0): vector1 (-10,0,0)
                // times (0,0,1) gives (0,10,0).
                OPoint3D aux = vector1.crossProduct(vector2);
                OPlane3D plane3D = new OPlane3D(pointOfIntersectionGeom2, pointOfIntersectionGeom1, p3);
                // The normal is scaled to the mouse's distance from the vertical plane through the
                // line; with the mouse 3 units away the offset becomes (0,3,0) and the end point
                // moves to (10,3,0).
                aux = aux.setLength(plane3D.getDistance(mouseOn3d) );
                OPoint3D calcPointAtDistance1 = OPoint3D.create();
                calcPointAtDistance1.setXYZ(pointOfIntersectionGeom2.getX() + aux.getX(), pointOfIntersectionGeom2.getY() + aux.getY(), pointOfIntersectionGeom2.getZ() + aux.getZ());
                // Keep the offset point on the same side of the plane as the mouse
                if(DrawUtil.getSign(plane3D.getValue(mouseOn3d))!=DrawUtil.getSign(plane3D.getValue(calcPointAtDistance1))){
                    calcPointAtDistance1.setXYZ(pointOfIntersectionGeom2.getX() - aux.getX(), pointOfIntersectionGeom2.getY() - aux.getY(), pointOfIntersectionGeom2.getZ() - aux.getZ());
                }
                // Same offset for the start point
                OPoint3D p4 = OPoint3D.create();
                p4.setXYZ(pointOfIntersectionGeom1.getX(), pointOfIntersectionGeom1.getY(), pointOfIntersectionGeom1.getZ() + 1);

                vector1 = OPoint3D.create();
                vector1.setXYZ(pointOfIntersectionGeom2.getX() - pointOfIntersectionGeom1.getX(), pointOfIntersectionGeom2.getY() - pointOfIntersectionGeom1.getY(), pointOfIntersectionGeom2.getZ() - pointOfIntersectionGeom1.getZ());
                vector2 = OPoint3D.create();
                vector2.setXYZ(p4.getX() - pointOfIntersectionGeom1.getX(), p4.getY() - pointOfIntersectionGeom1.getY(), p4.getZ() - pointOfIntersectionGeom1.getZ());
                aux = vector1.crossProduct(vector2);
                // This is the same vertical plane as before; vector1 is reversed here, so the
                // normal points the other way, and the sign check below corrects it.
                plane3D = new OPlane3D(pointOfIntersectionGeom2, pointOfIntersectionGeom1, p4);
                aux = aux.setLength(plane3D.getDistance(mouseOn3d));
                OPoint3D calcPointAtDistance2 = OPoint3D.create();
                calcPointAtDistance2.setXYZ(pointOfIntersectionGeom1.getX() + aux.getX(), pointOfIntersectionGeom1.getY() + aux.getY(), pointOfIntersectionGeom1.getZ() + aux.getZ());
                if(DrawUtil.getSign(plane3D.getValue(mouseOn3d))!=DrawUtil.getSign(plane3D.getValue(calcPointAtDistance2))){
                    calcPointAtDistance2.setXYZ(pointOfIntersectionGeom1.getX() - aux.getX(), pointOfIntersectionGeom1.getY() - aux.getY(), pointOfIntersectionGeom1.getZ() - aux.getZ());
                }

                // Mirror the offset points to the opposite side of the line
                OPoint2D p3_2d = new OPoint2D(pointOfIntersectionGeom1.getX(), pointOfIntersectionGeom1.getY(), false);
                OPoint2D calcPointAtDistance2_2d = new OPoint2D(calcPointAtDistance2.getX(), calcPointAtDistance2.getY(), false);
                // If the offset lands on the start point in plan view (mouse on the plane, zero
                // distance), the 2D line would have no direction, so nothing is drawn.
                if(p3_2d.equals(calcPointAtDistance2_2d)){
                    return;
                }
                OLine2D line2D = new OLine2D(p3_2d, calcPointAtDistance2_2d, false);
                // Asks the 2D line for a point at the negative of the offset length, giving the
                // point on the far side of the start. In the example the offset (0,-3) yields
                // (0,3). Only x and y are mirrored; the start's z is kept.
                OPoint2D point2D = line2D.getPointAtDistance(-p3_2d.getDistance(calcPointAtDistance2_2d));
                OPoint3D pl3 = new OPoint3D(point2D.getX(), point2D.getY(), pointOfIntersectionGeom1.getZ(), true);



                OPoint2D p4_2d = new OPoint2D(pointOfIntersectionGeom2.getX(), pointOfIntersectionGeom2.getY(), false);
                OPoint2D calcPointAtDistance1_2d = new OPoint2D(calcPointAtDistance1.getX(), calcPointAtDistance1.getY(), false);
                if(p4_2d.equals(calcPointAtDistance1_2d)){
                    return;
                }
                line2D = new OLine2D(p4_2d, calcPointAtDistance1_2d, false);
                point2D = line2D.getPointAtDistance(-p4_2d.getDistance(calcPointAtDistance1_2d));
                OPoint3D pl4 = new OPoint3D(point2D.getX(), point2D.getY(), pointOfIntersectionGeom2.getZ(), true);

                OPoint3D pp1=OPoint3D.create();
                OPoint3D pp2=OPoint3D.create();
                // Projects the mirrored edge; pp1 and pp2 are the mirrored start and end in
                // pixels.
                boolean test = viewProjection.lineWorldToPixel(pl3.copy(true), pl4.copy(true), pp1, pp2, true);

                OPoint3D pp3 = OPoint3D.create();
                OPoint3D pp4 = OPoint3D.create();
                // Projects the offset edge; pp3 and pp4 are the offset start and end in pixels.
                // Both projections must succeed or nothing is drawn.
                boolean statusPL = viewProjection.lineWorldToPixel(calcPointAtDistance2.copy(true), calcPointAtDistance1.copy(true), pp3, pp4, true);
                if(test&&statusPL){
                    DrawGraphicsUtil.drawConnectionLine3D(g, pp1, pp2, ControlManager.getColor(), ControlManager.getComposite(), ControlManager.getStroke());
                    DrawGraphicsUtil.drawConnectionLine3D(g, pp1, pp2, ControlManager.getColor(), ControlManager.getComposite(), ControlManager.getStroke());
                    // The remaining calls join the two edges into a closed outline: pp1 to pp3 at
                    // the start, pp2 to pp4 at the end, and pp3 to pp4 along the offset side.
                    DrawGraphicsUtil.drawConnectionLine3D(g, pp1, pp3, ControlManager.getColor(), ControlManager.getComposite(), ControlManager.getStroke());
                    DrawGraphicsUtil.drawConnectionLine3D(g, pp2, pp4, ControlManager.getColor(), ControlManager.getComposite(), ControlManager.getStroke());
                    DrawGraphicsUtil.drawConnectionLine3D(g, pp3, pp4, ControlManager.getColor(), ControlManager.getComposite(), ControlManager.getStroke());
                }else{
                    // When either edge fails to project, drawPath keeps its previous thickness, as
                    // setThickness is not reached.
                    return;
                }

                pl3.set(OPoint3D.fromCoordinate(pl3.getCoordinate(),false));
                calcPointAtDistance2.set(OPoint3D.fromCoordinate(calcPointAtDistance2.getCoordinate(),false));
                // Thickness is the distance between the mirrored and the offset start point, so it
                // is twice the mouse's distance from the line's plane. In the example, (0,3) to
                // (0,-3) gives 6, measured after both points are rebuilt through fromCoordinate.
                double thickness = pl3.getDistance(calcPointAtDistance2);
                drawPath.setThickness(thickness);
                // Formats the thickness as text with a unit through UnitManager before drawing it.
                String parseText1 = UnitManager.getUnitValue1(thickness, 1, true, false, null, null);
                // The label sits at the pixel midpoint of the end-side edge, pp2 to pp4, moved 12
                // pixels left and up.
                DrawGraphicsUtil.drawText(g, (int)(pp2.getX()+(int)pp4.getX())/2-12,(int)(pp2.getY()+(int)pp4.getY())/2-12, parseText1, ControlManager.getColor());

            } catch (Exception ex){
                // Failures while computing or drawing the band are logged here, so a single bad
                // frame does not break the viewport.
                Message.printError("Thickness3DMapOverlay", ex, "Error while draw area");
            }
        } catch (Exception ex){
            Message.printError("Thickness3DMapOverlay", ex, "Error while render thickness overlay");
        } finally {
            g.setStroke(saveStroke);
            g.setRenderingHints(saveRenderingHints);
            g.setColor(saveColor);
            g.setComposite(saveComposite);
        }
    }
}
