/*
 * Draws a 2D overlay on a 3D viewport. It shows where each panorama photo viewer is looking, along
 * with camera trajectories and markers for deleted images. The viewport calls
 * renderViewportOverlay, which draws trajectories first, then deleted images, then the per-viewer
 * direction wedges, ground frames and photo markers, so each later layer paints over the earlier
 * ones. Colors and radii are read from the viewer configuration by resetConfiguration and shared
 * by every render pass. Shapes are built in the world coordinates of the view's CRS and projected
 * to pixels; when a projection fails, that shape is skipped. The trajectory ribbons are also
 * collected into a path that getSPath returns.
 */
package com.torvibex.app.ext.panorama.client.overlay;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.client.PhotoSpatialViewer;
import com.torvibex.app.ext.panorama.client.image.ImageViewer;
import com.torvibex.app.ext.panorama.datatype.LayerTrajectory;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.app.ext.panorama.trajectory.Trajectory;
import com.torvibex.app.ext.panorama.trajectory.TrajectoryOverlay;
import com.torvibex.app.ext.panorama.util.consolidation.ManageImagesAtConsolidation;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.rendergl.RenderModes;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingManager;
import com.torvibex.orbitx.uif.viewport.standard.BackgroundColorFunction;
import com.torvibex.tool.Colors;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeMap;

/**
 * Registers itself as an overlay of the owning viewer's GL component and is then driven through
 * renderViewportOverlay. The settings fields are shared by all viewers drawn in one pass.
 */
public final class PanoramaGLOverlay implements I_ViewportOverlay {
    /**
     * Every SPart and SPath built here uses this 3D model, so projected pixel coordinates keep
     * their depth value as z.
     */
    private static final CoordinateModel coordinateModel = CoordinateModel.CM_3D;

    /**
     * Owning viewer. It supplies the configuration, the list of photo viewers, the project, the
     * hotspot objects and the selection list used throughout the render.
     */
    private PanoramaViewer viewer;

    /**
     * Passed as the fill color of the direction wedge, while the darker variant below is passed as
     * its outline color.
     */
    private Color segmentColor;
    /**
     * Derived from segmentColor in resetConfiguration, so it always follows the configured color.
     */
    private Color darkSegmentColor;

    /**
     * Inner radius of the direction wedge (default 8). With the pixel unit it is multiplied by the
     * world size of a pixel at the photo's distance.
     */
    private double segmentRadius1;
    /**
     * Outer radius of the direction wedge (default 40), scaled the same way as segmentRadius1.
     */
    private double segmentRadius2;
    /**
     * Only the value "system" (ignoring case) changes how the radii are used. Any other value,
     * including the default "pixel", scales them by pixel size.
     */
    private String segmentRadiusUnit;

    /**
     * 90% opaque source-over composite, applied while the direction lines and photo labels are
     * drawn.
     */
    private AlphaComposite overlayComposite;
    private Font overlayFont;

    /**
     * Cleared and rebuilt by renderTrajectories once its visibility checks pass. It holds the
     * screen-space triangles of every trajectory ribbon drawn, and stays null when the project has
     * no trajectories.
     */
    private SPath overlaySPath;

    /**
     * Loads the configuration before registering with the GL component, so the very first render
     * already has colors and radii.
     */
    public PanoramaGLOverlay(PanoramaViewer viewer) {
        this.viewer = viewer;
        this.resetConfiguration();

        this.overlayComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.9f);
        this.overlayFont = new Font("Arial", Font.BOLD, 10);
        this.viewer.getViewerComponentGL().addOverlay(this);
    }


    /**
     * Re-reads the segment color, radii and radius unit, using green, 8, 40 and "pixel" as
     * fallbacks. It is public so that configuration changes can be applied to later renders.
     */
    public final void resetConfiguration() {
        String color = this.viewer.getConfiguration().getProperty("DIRECTION.SEGMENT.COLOR");
        this.segmentColor = Colors.parseColor(color, Color.green);
        this.darkSegmentColor = this.segmentColor.darker();

        String sr = this.viewer.getConfiguration().getProperty("DIRECTION.SEGMENT.RADIUS1");
        this.segmentRadius1 = Numbers.getDouble(sr, 8.0);

        sr = this.viewer.getConfiguration().getProperty("DIRECTION.SEGMENT.RADIUS2");
        this.segmentRadius2 = Numbers.getDouble(sr, 40.0);

        this.segmentRadiusUnit = this.viewer.getConfiguration().getProperty("DIRECTION.SEGMENT.RADIUS.UNIT",
                "pixel");
    }


    /**
     * Builds a ray from the photo position along the given pan and tilt with the given length, and
     * takes its second point as the world point. Returns that point projected to pixels of the
     * main view, with depth as z, or null when the projection rejects it. Callers use different
     * lengths to place the wedge corners, the tick mark and the label.
     */
    private static Coord3dDouble projectRayToPixel(ViewDefinition viewDefi, OPoint3D photoPosition, double viewPan, double viewTilt, double radius) {
        OLine3D ray = ViewProjection.createRay(photoPosition, viewPan, viewTilt, radius);
        OPoint3D worldPoint = ray.getPoint1();

        OPoint3D screenProjPoint = OPoint3D.create();
        boolean ok = viewDefi.getProjection().worldToPixel(worldPoint, screenProjPoint);
        if (!ok) {
            return null;
        }

        return new Coord3dDouble(screenProjPoint.getX(), screenProjPoint.getY(), screenProjPoint.getZ());
    }


    /**
     * Casts the photo viewer's pixel ray onto the horizontal ground plane and returns the hit
     * point in main-view pixels. Returns null when the ray has no intersection with the plane or
     * the main projection rejects the point.
     */
    private static Coord3dDouble pixelToGroundPoint(ViewDefinition viewDefi, ViewProjection vp, OPlane3D projGroundPlane, int px, int py) {
        OLine3D ray = OLine3D.create();
        vp.pixelToWorld(px, py, ray);

        OPoint3D interPoint = projGroundPlane.getLineIntersection(ray);
        if (interPoint == null) {
            return null;
        }

        Coord3dDouble coord = interPoint.getCoordinate();
        // The photo viewer's projection and the main view can use different CRSs, so the hit point
        // is moved into the main view's CRS before it is projected.
        CRSCoordinate crsCoord = new CRSCoordinate(vp.getCRS(), coord);
        crsCoord = crsCoord.transformTo(viewDefi.getCRS());

        OPoint3D screenProjPoint = OPoint3D.create();
        boolean ok = viewDefi.getProjection().worldToPixel(OPoint3D.fromCoordinate(crsCoord.getCoordinate(), false), screenProjPoint);
        if (!ok) {
            return null;
        }

        return new Coord3dDouble(screenProjPoint.getX(), screenProjPoint.getY(), screenProjPoint.getZ());
    }


    /**
     * Draws a ring-sector wedge around the photo position. It spans the photo viewer's horizontal
     * field of view, centred on its pan, between the inner and outer radii. The wedge is filled
     * and outlined, then a short tick is drawn along the pan direction and the viewer id is
     * written as a label. If any of the six corner projections fails, nothing is drawn.
     */
    private static void drawDirectionSegment(Graphics2D g2, ViewDefinition viewDefi, ViewProjection viewProj, PhotoSpatialViewer selPhotoViewer,
                                             Coordinate orbitPhotoPosition, OPoint3D orbitProjPhotoPosition, OPoint3D screenPhotoPosition,
                                             double radius1, double radius2, String radiusUnit, Color fillColor,
                                             Color segmentColor, boolean isGroundMapping) {
        // Radius 1, 2
        double threedRadius1 = radius1;
        double threedRadius2 = radius2;

        // With "system" the radii are used as world distances. Otherwise they count pixels and are
        // converted to world size at the photo's distance from the view origin. For example, 40
        // pixels at a pixel size of 0.05 gives an outer radius of 2 world units.
        if (radiusUnit.equalsIgnoreCase("system")) {
            double d = CoordinateUtils.distance3D(orbitPhotoPosition, viewDefi.getProjection().getOrigin().getCoordinate());
            double threedPixelSize = viewDefi.getProjection().getRaster().getPixelSizeAtDistance(d);
            threedRadius1 = radius1;
            threedRadius2 = radius2;
        } else {
            double d = CoordinateUtils.distance3D(orbitPhotoPosition, viewDefi.getProjection().getOrigin().getCoordinate());
            double threedPixelSize = viewDefi.getProjection().getRaster().getPixelSizeAtDistance(d);
            threedRadius1 = threedRadius1 * threedPixelSize;
            threedRadius2 = threedRadius2 * threedPixelSize;
        }

        // Direction angle
        double viewAngle = viewProj.getRaster().getFieldOfViewX();

        // View tilt & pan
        double viewTilt = selPhotoViewer.getSpatialViewer().getViewTilt();
        double viewPan = selPhotoViewer.getSpatialViewer().getViewPan();

        double directionAnglePrev = viewPan - (viewAngle * 0.5);
        double directionAngleNext = viewPan + (viewAngle * 0.5);


        // Project rays to viewport
        Coord3dDouble arrowPointP1 = projectRayToPixel(viewDefi, orbitProjPhotoPosition, viewPan, viewTilt, threedRadius2);
        // Each corner is required. Giving up on the first failure avoids drawing a wedge with a
        // missing vertex.
        if (arrowPointP1 == null) {
            return;
        }


        Coord3dDouble arrowPointPC2 = projectRayToPixel(viewDefi, orbitProjPhotoPosition, directionAnglePrev, viewTilt, threedRadius2);
        if (arrowPointPC2 == null) {
            return;
        }
        Coord3dDouble arrowPointNC2 = projectRayToPixel(viewDefi, orbitProjPhotoPosition, directionAngleNext, viewTilt, threedRadius2);
        if (arrowPointNC2 == null) {
            return;
        }
        Coord3dDouble arrowPointP2 = projectRayToPixel(viewDefi, orbitProjPhotoPosition, viewPan, viewTilt, threedRadius1);
        if (arrowPointP2 == null) {
            return;
        }
        Coord3dDouble arrowPointPC3 = projectRayToPixel(viewDefi, orbitProjPhotoPosition, directionAnglePrev, viewTilt, threedRadius1);
        if (arrowPointPC3 == null) {
            return;
        }
        Coord3dDouble arrowPointNC3 = projectRayToPixel(viewDefi, orbitProjPhotoPosition, directionAngleNext, viewTilt, threedRadius1);
        if (arrowPointNC3 == null) {
            return;
        }

        // Create direction path
        SPart part = new SPart(coordinateModel);

        // Path order: inner corner on the next side, outer corner on the next side, then the outer
        // arc through the pan point to the outer previous corner. It continues to the inner
        // previous corner, then the inner arc back to the starting corner, which closes the ring
        // sector.
        part.moveTo(arrowPointNC3);
        part.lineTo(arrowPointNC2);

        // Arc 1
        double dist1 = CoordinateUtils.distance2D(arrowPointPC2, arrowPointNC2);
        // Arcs are used only when the chord between the two outer corners exceeds 15 screen
        // pixels. Smaller wedges get straight edges instead.
        if (dist1 > 15) {
            // The arc passes through the outer point on the pan direction and ends at the outer
            // previous corner.
            part.arcTo(arrowPointP1, arrowPointPC2);
        } else {
            part.lineTo(arrowPointPC2);
        }

        part.lineTo(arrowPointPC3);

        // Arc 2
        double dist2 = CoordinateUtils.distance2D(arrowPointNC3, arrowPointPC3);
        if (dist2 > 15) {
            // Mirrors the outer arc: it passes through the inner point on the pan direction and
            // ends back at the inner next corner.
            part.arcTo(arrowPointP2, arrowPointNC3);
        } else {
            part.lineTo(arrowPointNC3);
        }


        // Direction shape
        SPath directionPath = SPath.fromPart(part);

        // Draw ...
        g2.setColor(fillColor);
        // Filling before outlining keeps the outline visible on top of the fill.
        g2.fill(directionPath);

        g2.setColor(segmentColor);
        g2.draw(directionPath);

        // Viewing segment
        Coord3dDouble viewSegmentP1 = projectRayToPixel(viewDefi, orbitProjPhotoPosition, viewPan, viewTilt, threedRadius2 * 0.8);
        Coord3dDouble viewSegmentP2 = projectRayToPixel(viewDefi, orbitProjPhotoPosition, viewPan, viewTilt, threedRadius2 * 1.05);
        if (viewSegmentP1 != null && viewSegmentP2 != null) {
            g2.drawLine((int)viewSegmentP1.getX(), (int)viewSegmentP1.getY(), (int)viewSegmentP2.getX(), (int)viewSegmentP2.getY());
        }

        // Label
        Coord3dDouble labelPoint;
        // In ground mode the label sits at the photo's screen position. Otherwise it uses a ray of
        // length -1.5 inner radii from the photo position.
        if (isGroundMapping) {
            labelPoint = new Coord3dDouble(screenPhotoPosition.getX(), screenPhotoPosition.getY(), screenPhotoPosition.getZ());
        } else {
            labelPoint = projectRayToPixel(viewDefi, orbitProjPhotoPosition, viewPan, viewTilt, -threedRadius1 * 1.5);
        }
        if (labelPoint != null) {
            String s = "" + selPhotoViewer.getViewerId();
            g2.setColor(BackgroundColorFunction.getLabelColor(viewDefi.getBackground()));
            // The small -3/+4 offset shifts the label text relative to its anchor point.
            g2.drawString(s, (int)labelPoint.getX() - 3, (int)labelPoint.getY() + 4);
        }
    }


    /**
     * Outlines the ground footprint of a photo viewer's display. Its four corner pixels are cast
     * onto a horizontal plane at the viewer's ground height below the photo, and the hits are
     * joined as a closed quad in main-view pixels. If the display projection or photo position is
     * missing, or any corner misses the plane or fails to project, nothing is drawn. The previous
     * color and stroke are restored afterwards.
     */
    private static void drawPhotoFrame(Graphics2D g2, ViewDefinition viewDefi, PhotoSpatialViewer selPhotoViewer) {
        ObjectWrapper ow = selPhotoViewer.getPhoto();
        Viewer viewer = selPhotoViewer.getSpatialViewer();
        Project project = selPhotoViewer.getProject();

        // View projection
        ViewProjection vp = viewer.getViewComponent().getDisplayViewProjection();
        if (vp == null) {
            return;
        }

        // Ground plane
        OPoint3D photoP3 = project.getPhotoPosition3(ow, vp.getCRS());
        if (photoP3 == null) {
            return;
        }
        // The plane height comes from the viewer's ground height rather than the photo's altitude.
        // It is set directly on the returned point.
        photoP3.setZ(viewer.getGroundHeight());

        OPlane3D projGroundPlane = OPlane3D.createHorizontal(photoP3);
        if (projGroundPlane == null) {
            return;
        }

        // Corners intersection
        int width = vp.getWidth();
        int height = vp.getHeight();

        // Corners are taken in the order (0,0), (w,0), (w,h), (0,h), so the path goes round the
        // rectangle without crossing itself.
        Coord3dDouble coord = pixelToGroundPoint(viewDefi, vp, projGroundPlane, 0, 0);
        if (coord == null) {
            return;
        }
        Coord3dDouble coordn = pixelToGroundPoint(viewDefi, vp, projGroundPlane, width, 0);
        if (coordn == null) {
            return;
        }
        Coord3dDouble coordp = pixelToGroundPoint(viewDefi, vp, projGroundPlane, width, height);
        if (coordp == null) {
            return;
        }
        Coord3dDouble coordpn = pixelToGroundPoint(viewDefi, vp, projGroundPlane, 0, height);
        if (coordpn == null) {
            return;
        }

        SPath frame = new SPath(coordinateModel);

        frame.moveTo(coord);
        frame.lineTo(coordn);
        frame.lineTo(coordp);
        frame.lineTo(coordpn);
        frame.close();

        Color c = g2.getColor();
        Stroke s = g2.getStroke();

        g2.setColor(ViewingManager.PHOTO_FILL_COLOR);
        g2.setStroke(new BasicStroke(1.0f));
        g2.draw(frame);

        g2.setColor(c);
        g2.setStroke(s);
    }

    /**
     * Draws every line-type hotspot object as an opaque 2.5-pixel polyline in the given color.
     * Objects of other types are ignored. Each segment is drawn only when both of its endpoints
     * project. Any exception is logged instead of being thrown.
     */
    private static void drawFocusObjects(Graphics2D g2, ViewDefinition viewDefi, CRSSpatialObject[] focusObjectList, Color color) {
        try {
            // Save g2 current settings
            Color oldColor = g2.getColor();
            Stroke oldStroke = g2.getStroke();
            Composite c = g2.getComposite();

            g2.setColor(color);
            g2.setStroke(new BasicStroke(2.5f));
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1));

            String defiCRS = viewDefi.getCRS();
            ViewProjection vp = viewDefi.getProjection();

            int focusObjectListCount = focusObjectList.length;
            for (int i = 0; i < focusObjectListCount; i++) {
                CRSSpatialObject spa3Obj = focusObjectList[i];
                // The object is moved into the view's CRS before projecting, because the
                // projection expects coordinates in that CRS.
                spa3Obj = spa3Obj.transformTo(defiCRS);

                SpatialObject obj = spa3Obj.getObject();
                if (obj instanceof SpatialLine) {
                    SpatialLine sl = (SpatialLine) obj;

                    SPath hotspotBoundPath = sl.getPath();

                    LineSegment[] segmentList = LineSegmentIterator.getPathSegments(hotspotBoundPath);
                    int segmentCount = segmentList.length;
                    for (int j = 0; j < segmentCount; j++) {
                        LineSegment linSeg = segmentList[j];
                        Coordinate point0 = linSeg.getPoint0();
                        Coordinate point1 = linSeg.getPoint1();

                        OPoint3D screenPoint0 = OPoint3D.create();
                        boolean ok = vp.worldCoordinateToPixel(point0, screenPoint0);
                        if (ok) {
                            OPoint3D screenPoint1 = OPoint3D.create();
                            ok = vp.worldCoordinateToPixel(point1, screenPoint1);
                            if (ok) {
                                g2.drawLine((int)screenPoint0.getX(), (int)screenPoint0.getY(), (int)screenPoint1.getX(), (int)screenPoint1.getY());
                            }
                        }
                    }
                }
            }

            // Restore g2 current settings
            g2.setColor(oldColor);
            g2.setStroke(oldStroke);
            g2.setComposite(c);
        } catch(Exception e) {
            Message.printError("PanoramaGLOverlay", e, "Errow while draw focus objects");
        }
    }


    /**
     * Draws a circle of radius r at the photo's projected position, fully opaque whatever
     * composite is current. A given fill color gives a solid disc. A null fill gives the standard
     * photo fill with a 2-pixel outline. The diameter is r << 1, so r = 5 draws a 10x10 oval
     * starting at (px-5, py-5). Color, composite and stroke are restored afterwards.
     */
    private static void drawPhotoMarker(Graphics2D g2, ViewDefinition viewDefi, Project project, ObjectWrapper ow, Color fillColor, int r) {
        OPoint3D pP3 = project.getPhotoPosition3(ow, viewDefi.getCRS());
        OPoint3D spP3 = OPoint3D.create();
        boolean ok = viewDefi.getProjection().worldToPixel(pP3, spP3);
        if (!ok) {
            return;
        }

        int px = (int)spP3.getX();
        int py = (int)spP3.getY();

        Composite oldComposite = g2.getComposite();
        Color oldColor = g2.getColor();
        Stroke oldStroke = g2.getStroke();

        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1));

        if (fillColor != null) {

            g2.setColor(fillColor);
            g2.fillOval(px - r, py - r, r << 1, r << 1);

        } else {
            // Fill
            g2.setColor(ViewingManager.PHOTO_FILL_COLOR);
            g2.fillOval(px - r, py - r, r << 1, r << 1);

            // Bord
            g2.setColor(ViewingManager.PHOTO_OUTLINE_COLOR);
            g2.setStroke(new BasicStroke(2.0f));
            g2.drawOval(px - r, py - r, r << 1, r << 1);
        }

        g2.setComposite(oldComposite);
        g2.setColor(oldColor);
        g2.setStroke(oldStroke);
    }



    /**
     * Draws a small unfilled-style marker (radius 4, standard fill and outline) for each
     * alternative photo except the one the viewer currently shows. A null list draws nothing.
     */
    private static void drawAlternativePhotos(Graphics2D g2, ViewDefinition viewDefi, PhotoSpatialViewer photoViewer,
                                              ObjectWrapper[] alternativePhotoList) throws Exception {
        if (alternativePhotoList == null) {
            return;
        }

        ObjectWrapper so = photoViewer.getPhoto();
        Project project = photoViewer.getProject();

        int photoCount = alternativePhotoList.length;
        for (int i = 0; i < photoCount; i++) {
            ObjectWrapper apo = alternativePhotoList[i];
            if (!PanoramaViewer.checkTwoWrappersIfTheSame(apo, so)) {
                drawPhotoMarker(g2, viewDefi, project, apo, null, 4);
            }
        }
    }


    /**
     * Draws one viewer's state at a time, in two passes over all photo viewers. The first pass
     * skips viewers without a display projection or whose position does not project. It draws only
     * a label when the image viewer is showing, and otherwise draws frames, wedges, alternative
     * photos and hotspots according to the mapping mode. The second pass, run only in UAS or
     * oblique mode, puts the active photo markers on top. Stroke, font and composite are restored
     * at the end.
     */
    private void drawDirectionLines(Graphics2D g2, ViewDefinition viewDefi) {
        int viewerCount = this.viewer.getViewerCount();
        if (viewerCount == 0) {
            return;
        }

        // The modes are tested in the order UAS, oblique, ground, and only the first true one
        // applies for each viewer.
        boolean isGroundMapping = PanoramaViewer.isGroundMapping(this.viewer);
        boolean isUASMapping = this.viewer.isUASMapping();
        boolean isObliqueMapping = this.viewer.isObliqueMapping();

        // Label position
        OPoint3D projPhotoPosition = OPoint3D.create();
        OPoint3D screenPhotoPosition = OPoint3D.create();

        // Save settings
        Stroke oldStroke = g2.getStroke();
        Font oldFont = g2.getFont();
        Composite oldComposite = g2.getComposite();

        g2.setStroke(new BasicStroke(0.5f));
        g2.setFont(this.overlayFont);
        g2.setComposite(this.overlayComposite);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        for (int i = 0; i < viewerCount; ++i) {
            try {
                IPhotoViewer viewerComp = this.viewer.getViewer(i);

                // The wrapper gives access to the viewer's photo, project and photo data.
                PhotoSpatialViewer photoViewer = new PhotoSpatialViewer(viewerComp.getSpatialViewer());

                Coordinate orbitPhotoPosition = photoViewer.getSpatialViewer().getViewPosition(viewDefi.getCRS());

                // View projection
                ViewProjection vp = photoViewer.getSpatialViewer().getViewComponent().getDisplayViewProjection();
                if (vp == null) {
                    continue;
                }

                // The position is copied into the reusable point because worldToPixel takes an
                // OPoint3D.
                projPhotoPosition.setX(orbitPhotoPosition.getX());
                projPhotoPosition.setY(orbitPhotoPosition.getY());
                projPhotoPosition.setZ(orbitPhotoPosition.getZ());

                // Photo position on screen
                boolean ok = viewDefi.getProjection().worldToPixel(projPhotoPosition, screenPhotoPosition);
                if (!ok) {
                    continue;
                }

                ImageViewer iv = viewerComp.getImageViewer();
                // When the image viewer is showing, only the viewer id is drawn, 8 pixels to the
                // right of the photo position, and the geometry below is skipped.
                if (iv.isShowing()) {
                    // Label
                    String s = "" + viewerComp.getViewerId();
                    g2.setColor(BackgroundColorFunction.getLabelColor(viewDefi.getBackground()));
                    g2.drawString(s, (int) screenPhotoPosition.getX() + 8, (int) screenPhotoPosition.getY() + 2);
                    continue;
                }

                // A viewer without photo data counts as low quality. It gets the direction wedge
                // instead of a ground frame and alternative photos.
                boolean isLowQualityPhoto = (photoViewer.getPhotoData() == null);

                // Mapping dependent
                if (isUASMapping) {
                    if (!isLowQualityPhoto) {
                        // For UAS photos, a nadir or oblique tilt of the display shows the ground
                        // footprint frame, and any other tilt shows the direction wedge.
                        boolean oblique = RenderModes.isTiltNadir(vp.getTilt()) || RenderModes.isTiltOblique(vp.getTilt());
                        if (oblique) {
                            drawPhotoFrame(g2, viewDefi, photoViewer);
                        } else {
                            drawDirectionSegment(g2, viewDefi, vp, photoViewer, orbitPhotoPosition, projPhotoPosition,
                                    screenPhotoPosition, this.segmentRadius1, this.segmentRadius2, this.segmentRadiusUnit,
                                    this.segmentColor, this.darkSegmentColor, isLowQualityPhoto);
                        }

                        // Alternative photo
                        ObjectWrapper[] apoArray = viewerComp.getAlternativePhotos();
                        drawAlternativePhotos(g2, viewDefi, photoViewer, apoArray);

                    } else {
                        drawDirectionSegment(g2, viewDefi, vp, photoViewer, orbitPhotoPosition, projPhotoPosition,
                                screenPhotoPosition, this.segmentRadius1, this.segmentRadius2, this.segmentRadiusUnit,
                                this.segmentColor, this.darkSegmentColor, isLowQualityPhoto);
                    }

                    // Display line
                    CRSSpatialObject[] displayHotspotObjects = this.viewer.getDisplayHotspotObjects();
                    if (displayHotspotObjects.length > 0) {
                        drawFocusObjects(g2, viewDefi, displayHotspotObjects, ViewingManager.DISPLAY_COLOR);
                    }

                    ObjectWrapper displayPhoto = this.viewer.getDisplayHotspot();
                    if (displayPhoto != null) {
                        drawPhotoMarker(g2, viewDefi, this.viewer.getProject(), displayPhoto, ViewingManager.DISPLAY_COLOR, 5);
                    }

                } else if (isObliqueMapping) {
                    if (!isLowQualityPhoto) {
                        drawPhotoFrame(g2, viewDefi, photoViewer);

                        // Alternative photo
                        ObjectWrapper[] apoArray = viewerComp.getAlternativePhotos();
                        drawAlternativePhotos(g2, viewDefi, photoViewer, apoArray);

                    } else {
                        drawDirectionSegment(g2, viewDefi, vp, photoViewer, orbitPhotoPosition, projPhotoPosition,
                                screenPhotoPosition, this.segmentRadius1, this.segmentRadius2, this.segmentRadiusUnit,
                                this.segmentColor, this.darkSegmentColor, isLowQualityPhoto);
                    }

                    // Display line
                    CRSSpatialObject[] displayHotspotObjects = this.viewer.getDisplayHotspotObjects();
                    if (displayHotspotObjects.length > 0) {
                        drawFocusObjects(g2, viewDefi, displayHotspotObjects, ViewingManager.DISPLAY_COLOR);
                    }

                    ObjectWrapper displayPhoto = this.viewer.getDisplayHotspot();
                    if (displayPhoto != null) {
                        drawPhotoMarker(g2, viewDefi, this.viewer.getProject(), displayPhoto, ViewingManager.DISPLAY_COLOR, 5);
                    }

                } else if (isGroundMapping) {
                    drawDirectionSegment(g2, viewDefi, vp, photoViewer, orbitPhotoPosition, projPhotoPosition,
                            screenPhotoPosition, this.segmentRadius1, this.segmentRadius2, this.segmentRadiusUnit,
                            this.segmentColor, this.darkSegmentColor, isLowQualityPhoto);

                    // Alternative Photo
                    ObjectWrapper[] apoArray = viewerComp.getAlternativePhotos();
                    drawAlternativePhotos(g2, viewDefi, photoViewer, apoArray);

                    // Draw display line
                    CRSSpatialObject[] displayHotspotObjects = this.viewer.getDisplayHotspotObjects();
                    if (displayHotspotObjects.length > 0) {
                        drawFocusObjects(g2, viewDefi, displayHotspotObjects, ViewingManager.DISPLAY_COLOR);
                    }

                    ObjectWrapper displayPhoto = this.viewer.getDisplayHotspot();
                    if (displayPhoto != null) {
                        drawPhotoMarker(g2, viewDefi, this.viewer.getProject(), displayPhoto, ViewingManager.DISPLAY_COLOR, 5);
                    }
                }

            } catch (Exception e) {
                Message.printError("PanoramaGLOverlay", e, "Error while rendering direction line");
            }
        }

        // Draw active points
        // Only UAS and oblique have active photo
        if (isUASMapping || isObliqueMapping) {
            for (int i = 0; i < viewerCount; ++i) {
                try {
                    IPhotoViewer viewerComp = this.viewer.getViewer(i);

                    PhotoSpatialViewer photoViewer = new PhotoSpatialViewer(viewerComp.getSpatialViewer());

                    // View projection
                    Viewer panoramaViewer = photoViewer.getSpatialViewer();

                    ViewProjection vp = panoramaViewer.getViewComponent().getDisplayViewProjection();
                    if (vp == null) {
                        continue;
                    }

                    if (photoViewer.getPhotoData() != null) {
                        ObjectList objList = this.viewer.getSelectedObjectList();
                        ObjectWrapper photo = photoViewer.getPhoto();
                        Project project = photoViewer.getProject();
                        drawPhotoMarker(g2, viewDefi, project, photo, objList.getActiveObjectColor(), 5);
                    }


                } catch (Exception e) {
                    Message.printError("PanoramaGLOverlay", e, "Error while rendering active photos");
                }
            }
        }

        // Restore settings
        g2.setStroke(oldStroke);
        g2.setFont(oldFont);
        g2.setComposite(oldComposite);
    }

    // Trajectory
    private static boolean isPointInView(Trajectory trajectory, int pointIndex, CRSTransform crsTransform,
                                         ViewProjection viewProjection, OPoint3D projPt, Rectangle2D visibleRect) {
        Coord3dDouble coord = new Coord3dDouble(0, 0, 0);
        trajectory.getPoint(pointIndex, coord, crsTransform);

        projPt.setX(coord.getX());
        projPt.setY(coord.getY());
        projPt.setZ(coord.getZ());

        boolean ok = viewProjection.worldToPixel(projPt, projPt);
        // Clearing z makes the later squared distance between two projected points a pure 2D
        // screen distance.
        projPt.setZ(0);
        if (!ok) {
            return false;
        }

        boolean isInView = visibleRect.contains(projPt.getX(), projPt.getY());
        return isInView;
    }

    /**
     * Finds the next index pair worth drawing, starting from startIndex, or returns null when none
     * is left. Pairs with both ends outside the rectangle are skipped by moving both indices. A
     * pair is returned as soon as exactly one end is visible. When both ends are visible, i0 stays
     * fixed and i1 advances until the screen gap reaches 10 pixels. For example, visible points at
     * x = 0, 4, 8, 12 yield {0, 3}.
     */
    private static int[] findVisibleRun(Trajectory trajectory, int startIndex, CRSTransform crsTransform,
                                        ViewProjection viewProjection, double distmax, Rectangle2D visibleRect) {
        int i0 = startIndex;

        OPoint3D projPt0 = OPoint3D.create();
        OPoint3D projPt1 = OPoint3D.create();

        for (int i1 = i0 + 1; i1 < trajectory.getPointList().size(); i1++) {
            boolean in0 = isPointInView(trajectory, i0, crsTransform, viewProjection, projPt0, visibleRect);
            boolean in1 = isPointInView(trajectory, i1, crsTransform, viewProjection, projPt1, visibleRect);

            if(!in0 && !in1) {
                i0++;
                continue;
            } else if(!in0) {
                return new int[] { i0, i1 }; // suivant visible
            } else if(!in1) {
                return new int[] { i0, i1 };
            }

            // Squared screen distance of 100, i.e. 10 pixels
            double squaredDistance = projPt1.getSquaredDistance(projPt0);
            if(squaredDistance >= 100.0) {
                return new int[] { i0, i1 };
            }
        }

        return null; // plus rien de visible à partir de ce point
    }

    /**
     * Returns a horizontal line through dpt, at dpt's height, that is perpendicular to the local
     * travel direction. It takes points at distance 1 toward each neighbour, joins them, and
     * builds the perpendicular through dpt. For example, neighbours (0,0) and (2,0) around (1,0)
     * give a line along y. Returns null when a neighbour coincides with dpt in XY.
     */
    private static OLine3D computeDirectionLine(Coord3dDouble previous, Coord3dDouble dpt, Coord3dDouble next) {
        // A missing neighbour is mirrored through dpt. For example, dpt (5,5) with next (7,5) gets
        // previous (3,5), which makes the line square to the single segment.
        if(previous == null) {
            previous = new Coord3dDouble(dpt.getX() - (next.getX() - dpt.getX()),
                    dpt.getY() - (next.getY() - dpt.getY()),
                    dpt.getZ() - (next.getZ() - dpt.getZ()));
        }

        if(next == null) {
            next = new Coord3dDouble(dpt.getX() - (previous.getX() - dpt.getX()),
                    dpt.getY() - (previous.getY() - dpt.getY()),
                    dpt.getZ() - (previous.getZ() - dpt.getZ()));
        }

        OPoint2D prevPt = OPoint2D.fromCoordinate(previous, false);
        OPoint2D ptdpt = OPoint2D.fromCoordinate(dpt, false);
        OPoint2D nextPt = OPoint2D.fromCoordinate(next, false);

        if(prevPt.isEqual(ptdpt)) {
            return null;
        }

        if(nextPt.isEqual(ptdpt)) {
            return null;
        }

        OLine2D seg1 = new OLine2D(ptdpt, prevPt, false);
        OLine2D seg2 = new OLine2D(ptdpt, nextPt, false);

        OPoint2D p1d = seg1.getPointAtDistance(1);
        OPoint2D p2d = seg2.getPointAtDistance(1);

        OLine2D averageSegment = new OLine2D(p1d, p2d, false);

        OLine2D perpLine = averageSegment.getPerpendicular(ptdpt);

        OPoint3D pt30 = new OPoint3D(perpLine.getPoint0().getX(), perpLine.getPoint0().getY(), dpt.getZ(), false);
        OPoint3D pt31 = new OPoint3D(perpLine.getPoint1().getX(), perpLine.getPoint1().getY(), dpt.getZ(), false);
        OLine3D perpLine3D = new OLine3D(pt30, pt31, false);

        return perpLine3D;
    }

    /**
     * Returns the ribbon triangles from the last trajectory render in screen pixels, or null if no
     * trajectories were found.
     */
    public final SPath getSPath() {
        return overlaySPath;
    }


    /**
     * Marks images deleted during consolidation with opaque 10-pixel dots in the deleted-image
     * color. Images that canShowDeletedImages rejects, or whose position does not project, are
     * skipped. Color and composite are saved and restored for each dot.
     */
    private void drawDeletedImages(Graphics2D g2, ViewDefinition viewDefi) {
        ManageImagesAtConsolidation miac = this.viewer.getManageImagesAtConsolidation();
        if (miac == null) {
            return;
        }

        HashMap<String, CRSCoordinate> deletedImages = miac.getDeletedImages();
        if ((deletedImages == null) || (deletedImages.size() == 0)) {
            return;
        }

        String defiCRSName = viewDefi.getCRS();
        Set<String> imageList = deletedImages.keySet();
        for (String imageName : imageList) {
            if (!ManageImagesAtConsolidation.canShowDeletedImages(this.viewer, imageName)) {
                continue;
            }

            CRSCoordinate crsCoord = deletedImages.get(imageName);
            crsCoord = crsCoord.transformTo(defiCRSName);

            OPoint3D p3D = OPoint3D.fromCoordinate(crsCoord.getCoordinate(), true);
            OPoint3D p2 = OPoint3D.create();
            boolean ok = viewDefi.getProjection().worldToPixel(p3D, p2);
            if (!ok) {
                continue;
            }

            Color oldColor = g2.getColor();
            Composite oldComposite = g2.getComposite();

            g2.setColor(ViewingManager.DELETED_IMAGE_COLOR);
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1));
            g2.fillOval((int)p2.getX() - 5, (int)p2.getY() - 5, 10, 10);

            g2.setColor(oldColor);
            g2.setComposite(oldComposite);
        }
    }


    /**
     * Draws nothing unless the view has a system area. The call order sets the layering:
     * trajectories at the bottom, then deleted images, then viewer directions on top.
     */
    @Override
    public final void renderViewportOverlay(Graphics2D g2, ViewDefinition viewDefi, TreeMap sPathTreeMap) {
        if (!viewDefi.hasSystemArea()) {
            return;
        }

        this.renderTrajectories(g2, viewDefi);
        this.drawDeletedImages(g2, viewDefi);
        this.drawDirectionLines(g2, viewDefi);
    }


    /**
     * For each trajectory, collects its visible index runs. Each run becomes a ribbon of two
     * triangles, colored by the error value at each endpoint and added to overlaySPath. Every
     * fifth run also gets a chevron showing the direction of travel. A CRS transform is built only
     * when the trajectory's CRS name differs from the projection's, ignoring case.
     */
    private void renderTrajectories(Graphics2D g2, ViewDefinition viewDefi) {
        Project project = this.viewer.getProject();
        if (project == null) {
            return;
        }

        LayerTrajectory.RenderParameters rp = this.viewer.getProjectDataType().getTrajectoryRenderParameters();
        if (!rp.isVisible()) {
            return;
        }

        if (!TrajectoryOverlay.canShowTrajectoryOverlay(this.viewer, project)) {
            return;
        }

        ViewProjection viewProjection = viewDefi.getProjection();

        // Cleared here so that an early return below leaves no ribbons from an earlier render.
        this.overlaySPath = null;

        Trajectory[] trajectories = null;
        try {
            trajectories = project.getType().getTrajectories();
        } catch (Exception e) {
            Message.printError("PanoramaGLOverlay", e, "Error while getting trajectories");
        }

        if ((trajectories == null) || (trajectories.length == 0)) {
            return;
        }

        // Surface pour optimisation calcul segments visibles
        Coord3dDouble projOrigin = viewProjection.getOrigin().getCoordinate();
        // The rectangle extends 64 pixels beyond each edge, so points just off screen still count
        // and ribbons crossing the border are kept. For example, an 800x600 view accepts x from
        // -64 to 864 and y from -64 to 664.
        Rectangle2D.Double visibleRect = new Rectangle2D.Double(-64.0, -64.0, viewProjection.getWidth() + 128, viewProjection.getHeight() + 128);

        this.overlaySPath = new SPath(coordinateModel);

        SPath[] pathPair = null;
        for (Trajectory trajectory : trajectories) {
            CRSTransform crsTransfo = null;
            if (!viewProjection.getCRS().equalsIgnoreCase(trajectory.getCRS())) {
                crsTransfo = new CRSTransform(trajectory.getCRS(), viewProjection.getCRS());
            }

            // On regroupe ici les plages de points visibles

            // Optimisation: On n'affiche que les segments où on a deux points consécutifs visibles mais manquants.
            // exemple: des points éloignés (>= 10 pixels)
            ArrayList<int[]> visiblesRangesList = new ArrayList<>();
            int[] visiblesRanges = null;
            // Each search starts at the previous run's end index, so neighbouring runs share an
            // endpoint and their ribbons join. The loop stops when findVisibleRun returns null.
            for (int i = 0; (visiblesRanges = findVisibleRun(trajectory, i, crsTransfo, viewProjection, 100, visibleRect)) != null; i = visiblesRanges[1]) {
                visiblesRangesList.add(visiblesRanges);
            }

            for (int j = 0; j < visiblesRangesList.size(); j++) {
                visiblesRanges = visiblesRangesList.get(j);

                int i0 = visiblesRanges[0];
                int i1 = visiblesRanges[1];

                // Prepare segments lines
                int pi0 = (j>0 && visiblesRangesList.get(j-1)[1] == i0)? visiblesRangesList.get(j-1)[0] : -1;
                int pi1 = i0;
                int pi2 = i1;
                int pi3 = (j<visiblesRangesList.size()-1 && visiblesRangesList.get(j+1)[0] == pi2)?visiblesRangesList.get(j+1)[1] : -1;

                Coord3dDouble coord = new Coord3dDouble(0, 0, 0);
                trajectory.getPoint(pi1, coord, crsTransfo);
                // The half-width is the world size of 3 pixels at the point's distance from the
                // view origin, with a floor of 0.5 in the same world units. For example, a pixel
                // size of 0.02 gives 0.06, which is raised to 0.5.
                double rPixels = 3.0 * viewProjection.getRaster().getPixelSizeAtDistance(CoordinateUtils.distance3D(coord, projOrigin));
                if (rPixels < 0.5) {
                    rPixels = 0.5;
                }

                Coord3dDouble coord1 = new Coord3dDouble(0, 0, 0);
                trajectory.getPoint(pi2, coord1, crsTransfo);
                double rPixels1 = 3.0 * viewProjection.getRaster().getPixelSizeAtDistance(CoordinateUtils.distance3D(coord1, projOrigin));
                if (rPixels1 < 0.5) {
                    rPixels1 = 0.5;
                }

                // The indices are packed as doubles. The surface method rounds them back and
                // treats negative entries as no point.
                double[] pisArray = new double[] { pi0, pi1, pi2, pi3 };

                // PATH
                pathPair = this.surface(coordinateModel, viewProjection, trajectory, pisArray, crsTransfo, rPixels, rPixels1);
                if (pathPair != null) {
                    // DRAW
                    Color color0 = rp.getErrorColor(trajectory.getPointList().get(pi1).e);
                    Color color1 = rp.getErrorColor(trajectory.getPointList().get(pi2).e);

                    g2.setColor(color0);
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
                    this.overlaySPath.addParts(pathPair[0]);
                    g2.fill(pathPair[0]);

                    g2.setColor(color1);
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
                    this.overlaySPath.addParts(pathPair[1]);
                    g2.fill(pathPair[1]);

                    // Draw direction arrow
                    if (j % 5 == 0) {
                        Coord3dDouble leftMid0 = (Coord3dDouble)pathPair[1].getPart(0).getCoordinate(0);
                        Coord3dDouble leftMid1 = (Coord3dDouble)pathPair[1].getPart(0).getCoordinate(1);
                        Coord3dDouble leftMid = new Coord3dDouble(0.5*(leftMid0.getX()+leftMid1.getX()), 0.5*(leftMid0.getY()+leftMid1.getY()), 0.5*(leftMid0.getZ()+leftMid1.getZ()));

                        Coord3dDouble rightMid0 = (Coord3dDouble)pathPair[0].getPart(0).getCoordinate(0);
                        Coord3dDouble rightMid1 = (Coord3dDouble)pathPair[0].getPart(0).getCoordinate(1);
                        Coord3dDouble rightMid = new Coord3dDouble(0.5*(rightMid0.getX()+rightMid1.getX()), 0.5*(rightMid0.getY()+rightMid1.getY()), 0.5*(rightMid0.getZ()+rightMid1.getZ()));

                        OLine3D leftLine = OLine3D.fromCoordinates(rightMid0, leftMid0);  // 1
                        OLine3D middleLine = OLine3D.fromCoordinates(rightMid, leftMid); // 2
                        OLine3D rightLine = OLine3D.fromCoordinates(rightMid1, leftMid1); // 3

                        double d = CoordinateUtils.distance3D(rightMid0, rightMid1);

                        double alpha = 0.25;
                        double dh = 0.75 * d;
                        double dm = alpha * d;

                        OPoint3D line1P1 = leftLine.getPoint0();
                        OPoint3D line1Pd = leftLine.getPointAtDistance(dm);
                        OPoint3D line2Pd = middleLine.getPointAtDistance(dm + dh);
                        OPoint3D line3Pd = rightLine.getPointAtDistance(dm);
                        OPoint3D line3P1 = rightLine.getPoint0();
                        OPoint3D line2Pdh = middleLine.getPointAtDistance(dh);

                        SPath directionArrow = new SPath(coordinateModel);
                        directionArrow.moveTo(line1P1.getCoordinate());
                        directionArrow.lineTo(line1Pd.getCoordinate());
                        directionArrow.lineTo(line2Pd.getCoordinate());
                        directionArrow.lineTo(line3Pd.getCoordinate());
                        directionArrow.lineTo(line3P1.getCoordinate());
                        directionArrow.lineTo(line2Pdh.getCoordinate());
                        directionArrow.close();

                        // The chevron is filled fully opaque, in a color halfway between the start
                        // color and gray.
                        Color midColor = new Color(Colors.interpolate(color0.getRGB(), Color.GRAY.getRGB(), 0.5));
                        g2.setColor(midColor);
                        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
                        g2.fill(directionArrow);
                    }
                }
            }
        }
    }

    /**
     * Builds the ribbon between trajectory points pi1 and pi2 in screen pixels. Cross-section
     * lines at both points are offset by plus and minus their half-widths, and the four ends are
     * projected. The quad is split into two triangles, each holding two vertices of one
     * cross-section. Returns null when pi1 or pi2 is invalid, a neighbour coincides with its
     * point, or any projection fails.
     */
    private SPath[] surface(CoordinateModel cm, ViewProjection viewProjection, Trajectory trajectory, double[] pis,
                            CRSTransform crsTransfo, double rPixels, double rPixels1) {
        // Negative entries mean "no point"
        int pi0 = pis[0] >= 0.0 ? (int)(pis[0] + 0.5) : -1;
        int pi1 = pis[1] >= 0.0 ? (int)(pis[1] + 0.5) : -1;
        int pi2 = pis[2] >= 0.0 ? (int)(pis[2] + 0.5) : -1;
        int pi3 = pis[3] >= 0.0 ? (int)(pis[3] + 0.5) : -1;

        // Neighbour indices that are not valid leave their point null, and computeDirectionLine
        // then mirrors the other side.
        Coord3dDouble pt0 = trajectory.isValidPointIndex(pi0) ? new Coord3dDouble(0,0,0) : null;
        if(pt0 != null) {
            trajectory.getPoint(pi0, pt0, crsTransfo);
        }

        Coord3dDouble pt1 = trajectory.isValidPointIndex(pi1) ? new Coord3dDouble(0,0,0) : null;
        if(pt1 != null) {
            trajectory.getPoint(pi1, pt1, crsTransfo);
        }

        Coord3dDouble pt2 = trajectory.isValidPointIndex(pi2) ? new Coord3dDouble(0,0,0) : null;
        if(pt2 != null) {
            trajectory.getPoint(pi2, pt2, crsTransfo);
        }

        Coord3dDouble pt3 = trajectory.isValidPointIndex(pi3) ? new Coord3dDouble(0,0,0) : null;
        if(pt3 != null) {
            trajectory.getPoint(pi3, pt3, crsTransfo);
        }

        if(pt1 == null || pt2 == null) {
            return null;
        }

        OLine3D perpLine1 = computeDirectionLine(pt0, pt1, pt2);
        OLine3D perpLine2 = computeDirectionLine(pt1, pt2, pt3);

        if(perpLine1 == null || perpLine2 == null) {
            return null;
        }

        OPoint3D p0 = perpLine1.getPointAtDistance(rPixels);
        OPoint3D p1 = perpLine1.getPointAtDistance(-rPixels);
        OPoint3D p2 = perpLine2.getPointAtDistance(rPixels1);
        OPoint3D p3 = perpLine2.getPointAtDistance(-rPixels1);

        OPoint3D ptr1 = OPoint3D.create();
        boolean ok = viewProjection.worldToPixel(p0, ptr1);
        if(!ok) {
            return null;
        }

        OPoint3D ptr2 = OPoint3D.create();
        ok = viewProjection.worldToPixel(p1, ptr2);
        if(!ok) {
            return null;
        }

        OPoint3D ptr3 = OPoint3D.create();
        ok = viewProjection.worldToPixel(p2, ptr3);
        if(!ok) {
            return null;
        }

        OPoint3D ptr4 = OPoint3D.create();
        ok = viewProjection.worldToPixel(p3, ptr4);
        if(!ok) {
            return null;
        }

        // The first triangle (ptr1, ptr2, ptr4) has both cross-section ends at pi1, so the caller
        // colors it by pi1's error.
        SPart part = new SPart(cm);
        part.moveTo(ptr1.getCoordinate());
        part.lineTo(ptr2.getCoordinate());
        part.lineTo(ptr4.getCoordinate());
        part.close();

        // The second triangle (ptr3, ptr4, ptr1) has both cross-section ends at pi2. Together the
        // two triangles cover the whole quad.
        SPart part2 = new SPart(cm);
        part2.moveTo(ptr3.getCoordinate());
        part2.lineTo(ptr4.getCoordinate());
        part2.lineTo(ptr1.getCoordinate());
        part2.close();

        return new SPath[] { SPath.fromPart(part), SPath.fromPart(part2) };
    }
}
