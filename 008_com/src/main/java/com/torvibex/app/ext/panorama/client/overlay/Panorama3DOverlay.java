/*
 * Paints a panorama viewer's markers over a 3D map viewport after the scene is drawn.
 * renderViewportOverlay is the entry point. It first fills colored error bands along the project's
 * trajectories, then circles at images deleted during consolidation, and last each photo viewer's
 * direction sector, photo footprint, alternative photos, hotspots and active markers, so each
 * layer paints over the one before. The static helpers all take the ViewDefinition, whose
 * projection maps world points in the view CRS to pixels, and they return quietly when a point
 * cannot be projected. The constructor reads configuration into fields before registering with the
 * viewer's 3D component. The band triangles of the last trajectory pass are kept in a field that
 * getSPath returns.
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
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

/**
 * Viewport overlay bound to one PanoramaViewer, which supplies the photo viewers, the
 * configuration, the project, the hotspots and the consolidation data drawn here.
 */
public final class Panorama3DOverlay implements I_ViewportOverlay {

    /**
     * Coordinate model shared by every SPart and SPath built in this class; the paths hold pixel
     * coordinates with a Z value carried along.
     */
    private static final CoordinateModel model3D = CoordinateModel.CM_3D;

    /**
     * Source of all per-render data: the viewer count and viewers, the mapping mode, the project,
     * the selection colors and the hotspots.
     */
    private PanoramaViewer panoramaViewer;

    /**
     * Fill color of the direction sector, read from DIRECTION.SEGMENT.COLOR by resetConfiguration.
     */
    private Color segmentColor;
    /**
     * Outline color of the sector, always the darker() variant of segmentColor, recomputed
     * whenever the configuration is reset.
     */
    private Color segmentDarkColor;
    /**
     * Inner radius of the direction sector in the unit named by segmentRadiusUnit; defaults to
     * 8.0.
     */
    private double segmentRadius1;
    /**
     * Outer radius of the direction sector; defaults to 40.0 and also sets the length of the
     * heading tick.
     */
    private double segmentRadius2;
    /**
     * Either "system" (radii kept as world lengths) or anything else, which drawDirectionSegment
     * treats as pixel counts scaled by the raster at the viewer's distance.
     */
    private String segmentRadiusUnit;

    /**
     * 90 % opaque source-over composite applied while drawDirectionLines draws sectors and labels;
     * markers switch to full opacity themselves.
     */
    private AlphaComposite overlayComposite;
    /**
     * Font for the viewer id labels, set on the Graphics2D only during drawDirectionLines.
     */
    private Font labelFont;

    /**
     * Union of every band triangle added in the last pass that drew trajectories; set to null at
     * the start of that pass and left null when no trajectories are found.
     */
    private SPath trajectoryErrorPath;

    /**
     * panoramaViewer must be assigned before resetConfiguration, which reads its configuration;
     * registration comes last, once every field the render methods use is set.
     */
    public Panorama3DOverlay(PanoramaViewer panoramaViewer_) {
        this.panoramaViewer = panoramaViewer_;
        resetConfiguration();
        this.overlayComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.9f);
        this.labelFont = new Font("Arial", Font.BOLD, 10);
        panoramaViewer.getViewerComponent3D().addOverlay(this);
    }

    /**
     * Re-reads the sector color, radii and unit from the viewer configuration, with green, 8.0,
     * 40.0 and "pixel" as the values passed as defaults; it can be called again to apply changed
     * settings to later renders.
     */
    public final void resetConfiguration() {
        
        this.segmentColor = Colors.parseColor(
                panoramaViewer.getConfiguration().getProperty("DIRECTION.SEGMENT.COLOR"),
                Color.green);
        // Derived here rather than configured, so the outline always follows the configured fill
        // color.
        this.segmentDarkColor = this.segmentColor.darker();
        this.segmentRadius1 = Numbers.getDouble(
                panoramaViewer.getConfiguration().getProperty("DIRECTION.SEGMENT.RADIUS1"),
                8.0);
        this.segmentRadius2 = Numbers.getDouble(
                panoramaViewer.getConfiguration().getProperty("DIRECTION.SEGMENT.RADIUS2"),
                40.0);
        this.segmentRadiusUnit = panoramaViewer.getConfiguration().getProperty("DIRECTION.SEGMENT.RADIUS.UNIT", "pixel");
    }

    //##############################################################################################

    /**
     * Projects to pixel coordinates the end point of a ray cast from the vertex
     * with the given pan, tilt and radius. Returns null when it cannot be projected.
     */
    private static Coord3dDouble projectRayPoint(ViewDefinition viewDefinition, OPoint3D vertex, double pan, double tilt, double radius) {
        // Builds a ray of length radius from the vertex along the given pan and tilt; a negative
        // radius, as used for the label, points the opposite way.
        OLine3D ray = ViewProjection.createRay(vertex, pan, tilt, radius);
        OPoint3D pixelV = OPoint3D.create();
        // Only the ray's far end is projected; the pixel Z is kept in the result, although callers
        // only use X and Y for drawing.
        boolean pixelOK = viewDefinition.getProjection().worldToPixel(ray.getPoint1(), pixelV);
        if (!pixelOK) return null;
        return new Coord3dDouble(pixelV.getX(), pixelV.getY(), pixelV.getZ());
    }

    /**
     * Compute the intersection of the view line with a plane then project it
     * to pixel coordinates
     */
    private static Coord3dDouble pixelToPlane(ViewDefinition viewDefinition, ViewProjection photoProjection, OPlane3D plane, int xPixel, int yPixel) {
        OLine3D ray = OLine3D.create();
        // Turns the photo pixel into a world ray in the photo projection's CRS, which can differ
        // from the view CRS.
        photoProjection.pixelToWorld(xPixel, yPixel, ray);
        // A null intersection is taken as the ray never meeting the plane, and no pixel is
        // returned.
        OPoint3D pG_ = plane.getLineIntersection(ray);
        if (pG_ == null) return null;
        Coord3dDouble pG = pG_.getCoordinate();
        // The intersection is in the photo CRS and must be moved to the view CRS before the view
        // projection can map it to pixels.
        CRSCoordinate pCRS = new CRSCoordinate(photoProjection.getCRS(), pG);
        pCRS = pCRS.transformTo(viewDefinition.getCRS());
        OPoint3D vertex = OPoint3D.fromCoordinate(pCRS.getCoordinate(), false);
        OPoint3D vertexPixel_ = OPoint3D.create();
        boolean okPixel = viewDefinition.getProjection().worldToPixel(vertex, vertexPixel_);
        if (!okPixel) return null;
        return new Coord3dDouble(vertexPixel_.getX(), vertexPixel_.getY(), vertexPixel_.getZ());
    }

    /**
     * Draws a ring sector centred on the viewer's current pan, spanning the horizontal field of
     * view of the projection passed in, between the inner and outer radius around vertex. It then
     * draws a short heading tick and the viewer id label. Nothing is drawn if any of the six
     * sector points fails to project, while the tick and the label are each skipped on their own
     * failure. vertex_ and vertex hold the same position, the first used for distances and the
     * second for ray building.
     */
    private static void drawDirectionSegment(Graphics2D graphics_, ViewDefinition viewDefinition, ViewProjection panoramaProjection,
            PhotoSpatialViewer viewer, Coordinate vertex_, OPoint3D vertex, OPoint3D vertexPixel, double radius1,
            double radius2, String radiusUnit, Color fillColor,
            Color drawColor, boolean doDrawGroundPoint) {

        // With unit "system" the radii are used as they are, in world units. Any other unit,
        // including the default "pixel", multiplies them by the raster's value at the vertex
        // distance. With a value of 0.05 and radius2 40, "pixel" gives 2.0 and "system" gives 40.
        double radius1_ = radius1;
        double radius2_ = radius2;
        double scale = 1;
        if (radiusUnit.equalsIgnoreCase("system")) {
            radius1_ = radius1;
            radius2_ = radius2;
            double distance3d = CoordinateUtils.distance3D(vertex_, viewDefinition.getProjection().getOrigin().getCoordinate());
            scale = viewDefinition.getProjection().getRaster().getPixelSizeAtDistance(distance3d);
        } else {
            double distance3d = CoordinateUtils.distance3D(vertex_, viewDefinition.getProjection().getOrigin().getCoordinate());
            scale = viewDefinition.getProjection().getRaster().getPixelSizeAtDistance(distance3d);
            radius1_ *= scale;
            radius2_ *= scale;
        }

        // Callers pass the photo viewer's display projection here, so the sector opens as wide as
        // that photo; with a pan of 1.0 and a field of 0.5 the sector runs from 0.75 to 1.25.
        double hfovPv = panoramaProjection.getRaster().getFieldOfViewX();
        double viewTilt = viewer.getSpatialViewer().getViewTilt();
        double viewHeading = viewer.getSpatialViewer().getViewPan();
        double angle1 = viewHeading - hfovPv * 0.5;
        double angle2 = viewHeading + hfovPv * 0.5;

        // Outer radius points: [0] centre, [1] left, [2] right
        Coord3dDouble[] rays2d = new Coord3dDouble[5];

        // The six sector corners are all required; the first missing projection abandons the whole
        // drawing, including the tick and the label.
        rays2d[0] = projectRayPoint(viewDefinition, vertex, viewHeading, viewTilt, radius2_);
        if (rays2d[0] == null) return;

        rays2d[1] = projectRayPoint(viewDefinition, vertex, angle1, viewTilt, radius2_);
        if (rays2d[1] == null) return;

        rays2d[2] = projectRayPoint(viewDefinition, vertex, angle2, viewTilt, radius2_);
        if (rays2d[2] == null) return;

        // Inner radius points: [0] centre, [1] left, [2] right
        Coord3dDouble[] rays3d = new Coord3dDouble[3];

        rays3d[0] = projectRayPoint(viewDefinition, vertex, viewHeading, viewTilt, radius1_);
        if (rays3d[0] == null) return;

        rays3d[1] = projectRayPoint(viewDefinition, vertex, angle1, viewTilt, radius1_);
        if (rays3d[1] == null) return;

        rays3d[2] = projectRayPoint(viewDefinition, vertex, angle2, viewTilt, radius1_);
        if (rays3d[2] == null) return;

        // Annular sector between the inner and the outer radius
        SPart part = new SPart(model3D);
        // The outline runs from the inner right point out to the outer right point, along the
        // outer edge through the centre point to the outer left point, back in to the inner left
        // point, and along the inner edge through its centre back to the start.
        part.moveTo(rays3d[2]);
        part.lineTo(rays2d[2]);
        double minDistance = 15.0;
        // An arc is used only when its two ends are more than 15 pixels apart on screen; shorter
        // edges, as in a far-away sector, become straight lines.
        if (CoordinateUtils.distance2D(rays2d[1], rays2d[2]) > minDistance) {
            part.arcTo(rays2d[0], rays2d[1]);
        } else {
            part.lineTo(rays2d[1]);
        }
        part.lineTo(rays3d[1]);
        // Same test for the inner edge, measured between its right and left ends.
        if (CoordinateUtils.distance2D(rays3d[2], rays3d[1]) > minDistance) {
            part.arcTo(rays3d[0], rays3d[2]);
        } else {
            part.lineTo(rays3d[2]);
        }
        SPath path = SPath.fromPart(part);

        // Filled with the configured color under the caller's 0.9 composite, then outlined with
        // the darker color on the same path.
        graphics_.setColor(fillColor);
        graphics_.fill(path);
        graphics_.setColor(drawColor);
        graphics_.draw(path);

        // Draw a segment in the view direction to see the heading
        Coord3dDouble[] rays3 = new Coord3dDouble[2];
        // The tick runs from 0.8 to 1.05 times the outer radius, so it crosses the outer arc; with
        // radius2_ 2.0 it spans 1.6 to 2.1 along the heading.
        rays3[0] = projectRayPoint(viewDefinition, vertex, viewHeading, viewTilt, radius2_ * 0.8);
        rays3[1] = projectRayPoint(viewDefinition, vertex, viewHeading, viewTilt, radius2_ * 1.05);
        if (rays3[0] != null && rays3[1] != null) {
            graphics_.drawLine((int) rays3[0].getX(), (int) rays3[0].getY(),
                    (int) rays3[1].getX(), (int) rays3[1].getY());
        }

        // ###################################################

        Coord3dDouble textPixel;
        // Without photo data the label sits on the viewer's own position; otherwise it is placed
        // behind the viewer, 1.5 inner radii against the heading, e.g. 0.6 back for radius1_ 0.4.
        if (doDrawGroundPoint) {
            textPixel = new Coord3dDouble(vertexPixel.getX(), vertexPixel.getY(), vertexPixel.getZ());
        } else {
            textPixel = projectRayPoint(viewDefinition, vertex, viewHeading, viewTilt, -radius1_ * 1.5);
        }

        if (textPixel != null) {
            String text = viewer.getViewerId() + "";
            graphics_.setColor(BackgroundColorFunction.getLabelColor(viewDefinition.getBackground()));
            // The fixed offsets move the text 3 pixels left and 4 down from the computed point.
            graphics_.drawString(text, (int) textPixel.getX() - 3, (int) textPixel.getY() + 4);
        }
    }

    /**
     * Outlines on the map the ground footprint of the viewer's photo. Rays through the four
     * corners of the photo display projection are intersected with a horizontal plane at the
     * viewer's ground height, and the hits are projected into the view. Any missing projection,
     * position, plane or intersection leaves the frame undrawn.
     */
    private static void drawPhotoFrame(Graphics2D graphics_, ViewDefinition viewDefinition, PhotoSpatialViewer viewer) {

        ObjectWrapper photo = viewer.getPhoto();

        Viewer spatialViewer = viewer.getSpatialViewer();
        Project project = viewer.getProject();

        ViewProjection photoProjection = spatialViewer.getViewComponent().getDisplayViewProjection();
        if (photoProjection == null) return;

        OPoint3D photoPosition = project.getPhotoPosition3(photo, photoProjection.getCRS());
        if (photoPosition == null) return;

        // The photo position's Z is replaced by the ground height, so the plane lies on the ground
        // instead of at camera height.
        photoPosition.setZ(spatialViewer.getGroundHeight());
        OPlane3D plane = OPlane3D.createHorizontal(photoPosition);
        if (plane == null) return;

        int photoWidth = photoProjection.getWidth();
        int photoHeight = photoProjection.getHeight();

        // Corners go top-left, top-right, bottom-right, bottom-left so the closed path is a plain
        // quadrilateral; pixel coordinates (width, height) are the far image corners.
        Coord3dDouble gTL = pixelToPlane(viewDefinition, photoProjection, plane, 0, 0);
        if (gTL == null) return;
        Coord3dDouble gTR = pixelToPlane(viewDefinition, photoProjection, plane, photoWidth, 0);
        if (gTR == null) return;
        Coord3dDouble gBR = pixelToPlane(viewDefinition, photoProjection, plane, photoWidth, photoHeight);
        if (gBR == null) return;
        Coord3dDouble gBL = pixelToPlane(viewDefinition, photoProjection, plane, 0, photoHeight);
        if (gBL == null) return;

        SPath path = new SPath(model3D);
        path.moveTo(gTL);
        path.lineTo(gTR);
        path.lineTo(gBR);
        path.lineTo(gBL);
        path.close();

        // Color and stroke are restored afterwards; the composite is left as the caller set it.
        Color oldColor = graphics_.getColor();
        Stroke oldStroke = graphics_.getStroke();
        graphics_.setColor(ViewingManager.PHOTO_FILL_COLOR);
        graphics_.setStroke(new BasicStroke(1.0f));
        graphics_.draw(path);
        graphics_.setColor(oldColor);
        graphics_.setStroke(oldStroke);
    }

    /**
     * Draws each line object as straight pixel segments in the given color with a 2.5 stroke at
     * full opacity. Objects that are not SpatialLine are skipped, and a segment is drawn only when
     * both of its ends project. Any exception is logged, and the rest of the drawing stops.
     */
    private static void drawFocusObjects(Graphics2D graphics_, ViewDefinition viewDefinition,
            CRSSpatialObject[] focusObjects, Color focusRenderColor) {
        try {
            Color oldColor = graphics_.getColor();
            Stroke oldStroke = graphics_.getStroke();
            java.awt.Composite oldComposite = graphics_.getComposite();

            // Set display properties
            graphics_.setColor(focusRenderColor);
            graphics_.setStroke(new BasicStroke((float) 2.5));
            graphics_.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));

            // We have 2 CRS: photo display CRS and pan CRS
            String crsPan = viewDefinition.getCRS();
            ViewProjection panoramaProjection = viewDefinition.getProjection();

            for (int i = 0; i < focusObjects.length; i++) {
                // Each object is moved to the view CRS first, since the view projection only
                // accepts coordinates in its own CRS.
                CRSSpatialObject focusObject_ = focusObjects[i].transformTo(crsPan);
                SpatialObject fobj = focusObject_.getObject();
                if (fobj instanceof SpatialLine) {
                    SpatialLine focusLine = (SpatialLine) fobj;
                    SPath focusPath = focusLine.getPath();
                    // The path is flattened into its individual line segments; each is projected
                    // and drawn on its own, so a segment with an unprojectable end leaves a gap
                    // without hiding its neighbours.
                    LineSegment[] lineSegments = LineSegmentIterator.getPathSegments(focusPath);
                    for (int j = 0; j < lineSegments.length; j++) {
                        LineSegment lineSegment = lineSegments[j];
                        Coordinate c0 = lineSegment.getPoint0();
                        Coordinate c1 = lineSegment.getPoint1();
                        OPoint3D i0 = OPoint3D.create();
                        boolean ok = panoramaProjection.worldCoordinateToPixel(c0, i0);
                        if (ok) {
                            OPoint3D i1 = OPoint3D.create();
                            ok = panoramaProjection.worldCoordinateToPixel(c1, i1);
                            if (ok) {
                                graphics_.drawLine((int) i0.getX(), (int) i0.getY(),
                                        (int) i1.getX(), (int) i1.getY());
                            }
                        }
                    }
                }
            }

            graphics_.setColor(oldColor);
            graphics_.setStroke(oldStroke);
            graphics_.setComposite(oldComposite);
        } catch (Exception e) {

            Message.printError("Panorama3DOverlay", e, "Errow while draw focus objects");
        }
    }

    /**
     * Draws a disc of diameter 2 × pixelOffset centred on the photo's projected position; with
     * pixelOffset 5 the oval starts 5 pixels up and left and is 10 pixels wide. A given color
     * gives a plain disc; null gives the viewing manager's photo fill with a 2-pixel outline. The
     * caller's composite, color and stroke are restored.
     */
    private static void drawPhotoMarker(Graphics2D graphics_, ViewDefinition viewDefinition, Project project,
            ObjectWrapper photo, Color photoColor, int pixelOffset) {

        OPoint3D photoPosition = project.getPhotoPosition3(photo, viewDefinition.getCRS());

        OPoint3D vertexPixel_ = OPoint3D.create();
        boolean vertexPixelOK = viewDefinition.getProjection().worldToPixel(photoPosition, vertexPixel_);
        if (!vertexPixelOK) return;

        int xPixel = (int) vertexPixel_.getX();
        int yPixel = (int) vertexPixel_.getY();

        java.awt.Composite oldComposite = graphics_.getComposite();
        Color oldColor = graphics_.getColor();
        Stroke oldStroke = graphics_.getStroke();
        // Markers are drawn fully opaque even inside drawDirectionLines, whose composite is 0.9.
        graphics_.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));

        if (photoColor != null) {
            graphics_.setColor(photoColor);
            graphics_.fillOval(xPixel - pixelOffset, yPixel - pixelOffset, pixelOffset << 1, pixelOffset << 1);
        } else {
            graphics_.setColor(ViewingManager.PHOTO_FILL_COLOR);
            graphics_.fillOval(xPixel - pixelOffset, yPixel - pixelOffset, pixelOffset << 1, pixelOffset << 1);

            graphics_.setColor(ViewingManager.PHOTO_OUTLINE_COLOR);
            graphics_.setStroke(new BasicStroke(2.0f));
            graphics_.drawOval(xPixel - pixelOffset, yPixel - pixelOffset, pixelOffset << 1, pixelOffset << 1);
        }

        graphics_.setComposite(oldComposite);
        graphics_.setColor(oldColor);
        graphics_.setStroke(oldStroke);
    }

    /**
     * Draws a 4-pixel-offset marker for each alternative photo other than the viewer's current
     * one; a null array draws nothing. Exceptions reach the caller's per-viewer handler.
     */
    private static void drawAlternativePhotos(Graphics2D graphics_, ViewDefinition viewDefinition,
            PhotoSpatialViewer viewer, ObjectWrapper[] alternativePhotos) throws Exception {


        // Dessin de marqueurs à l'emplacement des photos alternatives
        if (alternativePhotos != null) {
            ObjectWrapper photo = viewer.getPhoto();
            Project project = viewer.getProject();

            for (int i = 0; i < alternativePhotos.length; i++) {
                ObjectWrapper photoAlternative = alternativePhotos[i];
                // The current photo is excluded by this comparison, so it is not marked as one of
                // its own alternatives.
                if (!PanoramaViewer.checkTwoWrappersIfTheSame(photoAlternative, photo)) {
                    drawPhotoMarker(graphics_, viewDefinition, project, photoAlternative, null, 4);
                }
            } //for (alternativePhotos)

        } //if (has alternativePhotos)
    }

    /**
     * Draws, for each photo viewer, what matches its state and the mapping mode. A viewer whose
     * image viewer is showing gets only its id label. Otherwise UAS mapping is tested first, then
     * oblique, then ground: each shows a direction sector or photo footprint, the alternatives,
     * and the display hotspot objects and marker. A second pass for UAS and oblique then puts
     * active-photo markers on top. Graphics stroke, font and composite are saved first and
     * restored at the end.
     */
    private void drawDirectionLines(Graphics2D graphics_, ViewDefinition viewDefinition) {

        int nViewers = panoramaViewer.getViewerCount();
        if (nViewers == 0) return;

        boolean isGroundMap = PanoramaViewer.isGroundMapping(panoramaViewer);
        boolean isUASMap = panoramaViewer.isUASMapping();
        boolean isOBMap = panoramaViewer.isObliqueMapping();

        // These two points are reused by every viewer iteration and passed to
        // drawDirectionSegment, so each iteration overwrites their coordinates before use.
        OPoint3D vertex = OPoint3D.create();
        OPoint3D vertexPixel_ = OPoint3D.create();

        // Save the current render parameters
        Stroke oldStroke = graphics_.getStroke();
        Font oldFont = graphics_.getFont();
        java.awt.Composite oldComposite = graphics_.getComposite();

        graphics_.setStroke(new BasicStroke(0.5f));
        graphics_.setFont(labelFont);
        graphics_.setComposite(this.overlayComposite);

        // Antialiasing is switched on here for everything drawn on this Graphics2D afterwards.
        graphics_.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        //##########################################################################################
        for (int i = 0; i < nViewers; i++) {
            try {
                IPhotoViewer iPhotoViewer = panoramaViewer.getViewer(i);
                PhotoSpatialViewer viewer = new PhotoSpatialViewer(iPhotoViewer.getSpatialViewer());
                // The viewer's camera position, requested directly in the view CRS so it can be
                // projected without transformation.
                Coordinate vertex_ = viewer.getSpatialViewer().getViewPosition(viewDefinition.getCRS());

                ViewProjection photoProjection = viewer.getSpatialViewer().getViewComponent().getDisplayViewProjection();
                // Viewers without a display projection are skipped entirely, since both the sector
                // and the footprint depend on it.
                if (photoProjection == null) continue;

                vertex.setX(vertex_.getX());
                vertex.setY(vertex_.getY());
                vertex.setZ(vertex_.getZ());

                boolean vertexPixelOK = viewDefinition.getProjection().worldToPixel(vertex, vertexPixel_);
                // A viewer whose position cannot be projected gets nothing drawn this pass,
                // including the hotspots handled inside this iteration.
                if (!vertexPixelOK) continue;

                ImageViewer imageViewer = iPhotoViewer.getImageViewer();
                // While the image viewer is showing, only the viewer id is drawn, 8 pixels right
                // of the position, and no sector or markers.
                if (imageViewer.isShowing()) {
                    String text = iPhotoViewer.getViewerId() + "";
                    graphics_.setColor(BackgroundColorFunction.getLabelColor(viewDefinition.getBackground()));
                    graphics_.drawString(text, (int) vertexPixel_.getX() + 8, (int) vertexPixel_.getY() + 2);

                } else {
                    // No photo data means the viewer has a position but no photo, so the sector is
                    // drawn with its label on the position itself.
                    boolean doDrawGroundPoint = (viewer.getPhotoData() == null);

                    // UAS mode: a bare position gets a sector; with a photo, a nadir or oblique
                    // tilt shows the footprint and any other tilt a sector, followed by the
                    // alternatives.
                    if (isUASMap) {
                        if (doDrawGroundPoint) {
                            drawDirectionSegment(graphics_, viewDefinition, photoProjection,
                                    viewer, vertex_, vertex, vertexPixel_,
                                    this.segmentRadius1, this.segmentRadius2, this.segmentRadiusUnit,
                                    this.segmentColor, this.segmentDarkColor, doDrawGroundPoint);
                        } //if (doGroundPoint)
                        else {
                            // Nadir ou oblique : champ de vue photo, sinon segment de direction
                            boolean doAdvanced = (RenderModes.isTiltNadir(photoProjection.getTilt())
                                    || RenderModes.isTiltOblique(photoProjection.getTilt()));

                            if (doAdvanced) {
                                drawPhotoFrame(graphics_, viewDefinition, viewer);
                            } else {
                                drawDirectionSegment(graphics_, viewDefinition, photoProjection,
                                        viewer, vertex_, vertex, vertexPixel_,
                                        this.segmentRadius1, this.segmentRadius2, this.segmentRadiusUnit,
                                        this.segmentColor, this.segmentDarkColor, doDrawGroundPoint);
                            }

                            // Draw visible alternative photos
                            drawAlternativePhotos(graphics_, viewDefinition, viewer,
                                    iPhotoViewer.getAlternativePhotos());
                        } //else

                        // Affiche le hotspot / display
                        CRSSpatialObject[] hotspotObjects = panoramaViewer.getDisplayHotspotObjects();
                        // Hotspots are drawn inside the per-viewer loop, so with three eligible
                        // viewers the same hotspot objects are painted three times.
                        if (hotspotObjects.length > 0) {
                            drawFocusObjects(graphics_, viewDefinition, hotspotObjects, ViewingManager.DISPLAY_COLOR);
                        }

                        ObjectWrapper hotspot = panoramaViewer.getDisplayHotspot();
                        if (hotspot != null) {
                            drawPhotoMarker(graphics_, viewDefinition, panoramaViewer.getProject(),
                                    hotspot, ViewingManager.DISPLAY_COLOR, 5);
                        }

                    } //if (isUASMap)
                    else if (isOBMap) {
                        // Oblique mode: a bare position gets a sector; with a photo the footprint
                        // is drawn whatever the tilt.
                        if (doDrawGroundPoint) {
                            drawDirectionSegment(graphics_, viewDefinition, photoProjection,
                                    viewer, vertex_, vertex, vertexPixel_,
                                    this.segmentRadius1, this.segmentRadius2, this.segmentRadiusUnit,
                                    this.segmentColor, this.segmentDarkColor, doDrawGroundPoint);
                        } //if (doDrawGroundPoint)
                        else {
                            // Lorsque la photo est connue, il faut afficher seulement le champ de vue photo
                            drawPhotoFrame(graphics_, viewDefinition, viewer);

                            // Draw visible alternative photos
                            drawAlternativePhotos(graphics_, viewDefinition, viewer,
                                    iPhotoViewer.getAlternativePhotos());
                        } //else

                        // Affiche le hotspot / display
                        CRSSpatialObject[] hotspotObjects = panoramaViewer.getDisplayHotspotObjects();
                        if (hotspotObjects.length > 0) {
                            drawFocusObjects(graphics_, viewDefinition, hotspotObjects, ViewingManager.DISPLAY_COLOR);
                        }

                        ObjectWrapper hotspot = panoramaViewer.getDisplayHotspot();
                        if (hotspot != null) {
                            drawPhotoMarker(graphics_, viewDefinition, panoramaViewer.getProject(),
                                    hotspot, ViewingManager.DISPLAY_COLOR, 5);
                        }

                    } else if (isGroundMap) {
                        // Ground mode always draws a sector, with doDrawGroundPoint only choosing
                        // where the label goes, and always draws the alternatives.
                        drawDirectionSegment(graphics_, viewDefinition, photoProjection,
                                viewer, vertex_, vertex, vertexPixel_,
                                this.segmentRadius1, this.segmentRadius2, this.segmentRadiusUnit,
                                this.segmentColor, this.segmentDarkColor, doDrawGroundPoint);

                        // Draw visible alternative photos
                        drawAlternativePhotos(graphics_, viewDefinition, viewer, iPhotoViewer.getAlternativePhotos());

                        // Affiche le hotspot / display
                        CRSSpatialObject[] hotspotObjects = panoramaViewer.getDisplayHotspotObjects();
                        if (hotspotObjects.length > 0) {
                            drawFocusObjects(graphics_, viewDefinition, hotspotObjects, ViewingManager.DISPLAY_COLOR);
                        }

                        ObjectWrapper hotspot = panoramaViewer.getDisplayHotspot();
                        if (hotspot != null) {
                            drawPhotoMarker(graphics_, viewDefinition, panoramaViewer.getProject(),
                                    hotspot, ViewingManager.DISPLAY_COLOR, 5);
                        }
                    } //isGroundMap

                } //if (show map)


            } catch (Exception e) {
                // A failure for one viewer is logged and the loop moves to the next, leaving the
                // graphics attributes to the final restore.
                Message.printError("Panorama3DOverlay", e, "Error while rendering direction line");
            }

        } //for (iPhotoViewer)

        //##########################################################################################

        if (isUASMap || isOBMap) {
            // Nous itérons séparément pour rendre les segments sous les marqueurs.
            for (int i = 0; i < nViewers; i++) {
                try {
                    // In this second pass only viewers with photo data get a marker, filled with
                    // the selection list's active color and a 5-pixel offset.
                    IPhotoViewer iPhotoViewer = panoramaViewer.getViewer(i);
                    PhotoSpatialViewer viewer = new PhotoSpatialViewer(iPhotoViewer.getSpatialViewer());

                    ViewProjection photoProjection = viewer.getSpatialViewer().getViewComponent().getDisplayViewProjection();
                    if (photoProjection == null) continue;

                    boolean doDrawGroundPoint = (viewer.getPhotoData() == null);
                    if (doDrawGroundPoint) continue;

                    // Draw the active photo marker
                    ObjectList selectedList = panoramaViewer.getSelectedObjectList();
                    drawPhotoMarker(graphics_, viewDefinition, viewer.getProject(),
                            viewer.getPhoto(), selectedList.getActiveObjectColor(), 5);

                } catch (Exception e) {
                    Message.printError("Panorama3DOverlay", e, "Error while rendering active photos");
                }
            } //for (iPhotoViewer)
        } //if (isUASMap || isOBMap)

        //##########################################################################################

        // rétablissement des attributs du graphics
        graphics_.setStroke(oldStroke);
        graphics_.setFont(oldFont);
        graphics_.setComposite(oldComposite);
    }

    //########################################################################

    private static boolean isPointInArea(Trajectory trajectory, int iPoint,
            CRSTransform trajectoryCRSTransformer, ViewProjection viewProjection,
            OPoint3D tmpP, Rectangle2D.Double safeArea) {

        // Fetches point iPoint in the view CRS through the transformer and projects it into tmpP,
        // an out-parameter that the caller reuses as p0 or p1. Returns true only when the
        // projection succeeds and the pixel lies inside safeArea.
        Coord3dDouble p = new Coord3dDouble(0, 0, 0);
        trajectory.getPoint(iPoint, p, trajectoryCRSTransformer);
        //####################
        tmpP.setX(p.getX());
        tmpP.setY(p.getY());
        tmpP.setZ(p.getZ());
        boolean ok = viewProjection.worldToPixel(tmpP, tmpP);
        // Z is cleared after projecting, so the caller's squared distance between two such points
        // measures screen distance only.
        tmpP.setZ(0.0);
        if (!ok) return false;
        if (!safeArea.contains(tmpP.getX(), tmpP.getY())) return false;
        //####################
        return true;
    }

    /**
     * Finds the next pair of point indices to join, starting at iStartPoint. Leading points
     * outside the safe area are skipped together, which keeps iPoint0 one behind iPoint1. A pair
     * with one end outside is returned at once, so bands reach the border. When both ends are
     * inside, iPoint1 moves on until the screen distance reaches the squared minimum. With minimum
     * 100 and points 4 pixels apart, start 0 yields {0, 3} (squared 16, 64, then 144). Returns
     * null when the list ends first, including when iStartPoint is the last index.
     */
    private static int[] findPointRange(Trajectory trajectory, int iStartPoint,
            CRSTransform trajectoryCRSTransformer, ViewProjection viewProjection,
            double pixelMinimumDistance2, Rectangle2D.Double safeArea) {

        int iPoint0 = iStartPoint;
        OPoint3D p0 = OPoint3D.create();
        OPoint3D p1 = OPoint3D.create();

        // Both points are re-projected on every step, and iPoint1 never passes the end of the
        // point list.
        for (int iPoint1 = iStartPoint + 1; iPoint1 < trajectory.getPointList().size(); iPoint1++) {
            boolean isPoint0 = isPointInArea(trajectory, iPoint0, trajectoryCRSTransformer,
                    viewProjection, p0, safeArea);
            boolean isPoint1 = isPointInArea(trajectory, iPoint1, trajectoryCRSTransformer,
                    viewProjection, p1, safeArea);

            if ((!isPoint0) && (!isPoint1)) {
                iPoint0++;
                continue;
            }
            if (!isPoint0) return new int[]{iPoint0, iPoint1};
            if (!isPoint1) return new int[]{iPoint0, iPoint1};
            double squaredDistance = p1.getSquaredDistance(p0);
            // The projected segment length is smaller than pixelMinimumDistance2:
            if (squaredDistance < pixelMinimumDistance2) continue;
            return new int[]{iPoint0, iPoint1};
        } //for (points)
        return null;
    }

    /**
     * Builds the line through jC perpendicular to the chord joining the points
     * at unit distance from jC towards j0 and j1. A missing neighbour is
     * mirrored from the other one. Returns null when a neighbour coincides with
     * jC in 2D.
     */
    private static OLine3D buildPerpendicularLine(Coord3dDouble j0_, Coord3dDouble jC_, Coord3dDouble j1_) {
        // A missing neighbour is reflected through jC: jC (0,0) and j1 (2,0) give j0 (−2,0). At
        // least one neighbour must be present.
        if (j0_ == null) {
            j0_ = new Coord3dDouble(
                    jC_.getX() - (j1_.getX() - jC_.getX()),
                    jC_.getY() - (j1_.getY() - jC_.getY()),
                    jC_.getZ() - (j1_.getZ() - jC_.getZ()));
        }
        if (j1_ == null) {
            j1_ = new Coord3dDouble(
                    jC_.getX() - (j0_.getX() - jC_.getX()),
                    jC_.getY() - (j0_.getY() - jC_.getY()),
                    jC_.getZ() - (j0_.getZ() - jC_.getZ()));
        }
        // The work is done in 2D; height returns only when the result is rebuilt at jC's Z.
        OPoint2D j0 = OPoint2D.fromCoordinate(j0_, false);
        OPoint2D jC = OPoint2D.fromCoordinate(jC_, false);
        OPoint2D j1 = OPoint2D.fromCoordinate(j1_, false);

        // jC coincides with j0 ==> no direction to build the perpendicular from
        if (j0.isEqual(jC)) {
            return null;
        }
        // jC coincides with j1 ==> no direction to build the perpendicular from
        if (j1.isEqual(jC)) {
            return null;
        }

        OLine2D v0 = new OLine2D(jC, j0, false);
        OLine2D v1 = new OLine2D(jC, j1, false);
        // Points at distance 1 towards each neighbour make the chord equal-sided, so its
        // perpendicular through jC bisects the corner: j0 (−1,0), jC (0,0), j1 (1,0) give a
        // horizontal chord and a vertical result.
        OPoint2D v2 = v0.getPointAtDistance(1d);
        OPoint2D v3 = v1.getPointAtDistance(1d);
        OLine2D o0 = new OLine2D(v2, v3, false);
        OLine2D o1 = o0.getPerpendicular(jC);

        // The perpendicular is lifted to jC's height, so offsets along it stay level with the
        // trajectory point.
        OPoint3D o2 = new OPoint3D(o1.getPoint0().getX(), o1.getPoint0().getY(), jC_.getZ(), false);
        OPoint3D o3 = new OPoint3D(o1.getPoint1().getX(), o1.getPoint1().getY(), jC_.getZ(), false);
        return new OLine3D(o2, o3, false);
    }

    /**
     * Returns the path of the trajectory error bands built by the last rendering.
     */
    public final SPath getSPath() {
        // Returns the field itself, null before the first trajectory pass or when that pass found
        // no trajectories.
        return this.trajectoryErrorPath;
    }

    //###########################################
    // Consolidation
    private void drawDeletedImages(Graphics2D graphics_, ViewDefinition viewDefinition) {
        ManageImagesAtConsolidation man = panoramaViewer.getManageImagesAtConsolidation();
        if (man == null) return;

        HashMap<String, CRSCoordinate> deletedImages = man.getDeletedImages();
        if (deletedImages == null || deletedImages.size() == 0) {
            return;
        }

        // On se base sur le CRS de la vue
        String crsImage = viewDefinition.getCRS();
        Set<String> keys = deletedImages.keySet();
        Iterator<String> iter = keys.iterator();

        while (iter.hasNext()) {
            String imageName = iter.next();

            // si le dessin des images supprimées est autorisé ?
            if (ManageImagesAtConsolidation.canShowDeletedImages(panoramaViewer, imageName) == false) {
                continue;
            }

            CRSCoordinate deletedImageGeom = deletedImages.get(imageName);

            // Le centre de l'image supprimée
            OPoint3D vertex = OPoint3D.fromCoordinate(deletedImageGeom.transformTo(crsImage).getCoordinate(), true);
            OPoint3D vertexPixel_ = OPoint3D.create();
            boolean vertexPixelOK = viewDefinition.getProjection().worldToPixel(vertex, vertexPixel_);
            if (!vertexPixelOK) {
                continue;
            }

            // Dessin du cercle sur l'image supprimée
            Color oldColor = graphics_.getColor();
            Composite oldComposite = graphics_.getComposite();
            graphics_.setColor(ViewingManager.DELETED_IMAGE_COLOR);
            graphics_.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));

            int xPixel = (int) vertexPixel_.getX();
            int yPixel = (int) vertexPixel_.getY();
            int pixelOffset = 5;

            graphics_.fillOval(xPixel - pixelOffset, yPixel - pixelOffset, pixelOffset << 1, pixelOffset << 1);

            graphics_.setColor(oldColor);
            graphics_.setComposite(oldComposite);
        } //for (iter)
    }

    /**
     * Renders the trajectory error bands, the deleted images and the viewers'
     * direction markers.
     */
    public final void renderViewportOverlay(Graphics2D targetCanvas_,
            ViewDefinition viewDefinition, TreeMap catalog) {
        
        // Without a system area the whole overlay is skipped, including deleted images and
        // direction lines.
        if (!viewDefinition.hasSystemArea()) return;

        //#########################################
        // Trajectory overlay (vectorial segments)

        Project project = panoramaViewer.getProject();
        if (project != null) {
            LayerTrajectory.RenderParameters trrp = panoramaViewer.getProjectDataType().getTrajectoryRenderParameters();
            // Trajectories are drawn only when the layer's render parameters are visible and
            // TrajectoryOverlay allows it for this project.
            if (trrp.isVisible() && TrajectoryOverlay.canShowTrajectoryOverlay(panoramaViewer, project)) {
                ViewProjection panoramaProjection = viewDefinition.getProjection();
                Trajectory trajectory;

                // Cleared before fetching, so a failed or empty fetch leaves getSPath returning
                // null rather than the previous pass's bands.
                trajectoryErrorPath = null;
                Trajectory[] trajectories = null;
                try {
                    // A failure to get the trajectories is logged and treated like having none.
                    trajectories = project.getType().getTrajectories();
                } catch (Exception ex) {
                    Message.printError("Panorama3DOverlay", ex, "Error while getting trajectories");
                }
                if (trajectories == null || trajectories.length == 0) {
                } else {
                    // The eye position serves as the distance origin when sizing the band width at
                    // each point.
                    Coord3dDouble eye3d = panoramaProjection.getOrigin().getCoordinate();
                    // Squared pixel distance: segments shorter than 10 pixels on screen are merged
                    // with the next point.
                    double pixelMinimumSquaredDistance = 100.0;

                    // Points up to 64 pixels outside each edge still count as visible; an 800×600
                    // view gives a rectangle from (−64,−64) of 928×728.
                    double sideSafeArea = 64.0;
                    Rectangle2D.Double clip = new Rectangle2D.Double(-sideSafeArea, -sideSafeArea,
                            panoramaProjection.getWidth() + 2 * sideSafeArea,
                            panoramaProjection.getHeight() + 2 * sideSafeArea);
                    // One path collects the band triangles of every trajectory in this pass.
                    trajectoryErrorPath = new SPath(model3D);
                    for (Trajectory tr : trajectories) {
                        trajectory = tr;
                        CRSTransform trajectoryCRSTransformer = null;
                        // The transformer stays null when the trajectory is already in the view
                        // CRS, and it is passed as null to getPoint.
                        if (!panoramaProjection.getCRS().equalsIgnoreCase(trajectory.getCRS())) {
                            trajectoryCRSTransformer = new CRSTransform(trajectory.getCRS(), panoramaProjection.getCRS());
                        }

                        // ########################################
                        // 1/4) Identify trajectory segments to draw
                        ArrayList<int[]> drawableRanges = new ArrayList<int[]>();
                        int startPoint = 0;
                        int[] range;
                        // Each search starts at the previous range's end, so contiguous ranges
                        // share an index; range[1] is always above startPoint, so the loop ends.
                        while ((range = findPointRange(trajectory, startPoint, trajectoryCRSTransformer,
                                panoramaProjection, pixelMinimumSquaredDistance, clip)) != null) {
                            drawableRanges.add(range);
                            startPoint = range[1];
                        }

                        // For each range the indices beyond its ends are looked up in the adjacent
                        // ranges, only when those ranges share the endpoint, so joins can be
                        // mitered.
                        for (int ir = 0; ir < drawableRanges.size(); ir++) {
                            int[] range_selection = drawableRanges.get(ir);
                            // This is the two points to link
                            int iPoint1 = range_selection[0];
                            int iPoint2 = range_selection[1];
                            int iAntePoint = -1;// point beyond point 1
                            int iPostPoint = -1;// point beyond point 2
                            if (ir > 0) {
                                int[] lastRange = drawableRanges.get(ir - 1);
                                if (lastRange[1] == iPoint1) {
                                    iAntePoint = lastRange[0]; // point beyond point 1
                                } //if (lastRange[1] == iPoint1)
                            } //if (ir > 0)
                            // This is the point beyond the next point (to compute trigonometry)
                            if (ir < drawableRanges.size() - 1) {
                                int[] nextRange = drawableRanges.get(ir + 1);
                                if (nextRange[0] == iPoint2) {
                                    iPostPoint = nextRange[1]; // point beyond point 2
                                } //if (nextRange[0] == iPoint2)
                            } //if (ir < drawableRanges.size() -1)

                            //#################
                            Coord3dDouble r1 = new Coord3dDouble(0, 0, 0);
                            trajectory.getPoint(iPoint1, r1, trajectoryCRSTransformer);
                            // Half-width is 3 times the raster's pixel size at the point's
                            // distance, so bands keep a similar on-screen width; a result of 0.3
                            // is raised to the 0.5 floor.
                            double r1_width = 3.0 * panoramaProjection.getRaster().getPixelSizeAtDistance(CoordinateUtils.distance3D(r1, eye3d));
                            if (r1_width < 0.5) r1_width = 0.5;
                            Coord3dDouble r2 = new Coord3dDouble(0, 0, 0);
                            trajectory.getPoint(iPoint2, r2, trajectoryCRSTransformer);
                            double r2_width = 3.0 * panoramaProjection.getRaster().getPixelSizeAtDistance(CoordinateUtils.distance3D(r2, eye3d));
                            if (r2_width < 0.5) r2_width = 0.5;
                            final SPath[] r;
                            double exagerationFactor = 1.0;
                            // Indices are carried as doubles and rounded back below; −1 marks a
                            // missing neighbour.
                            final double[] iRanges = new double[]{iAntePoint, iPoint1, iPoint2, iPostPoint};

                            final double r1_w = r1_width * exagerationFactor;
                            final double r2_w = r2_width * exagerationFactor;

                            // 2'/4) Get the 4 points concerning the selected range point (trajectory limits)
                            Coord3dDouble ante = null;
                            // Negative entries become −1, and the neighbour is read only if
                            // isValidPointIndex accepts the index; otherwise it stays null and the
                            // perpendicular mirrors the other side.
                            int iAnte = (iRanges[0] < 0.0) ? -1 : ((int) (0.5 + iRanges[0]));
                            if (trajectory.isValidPointIndex(iAnte)) {
                                ante = new Coord3dDouble(0, 0, 0);
                                trajectory.getPoint(iAnte, ante, trajectoryCRSTransformer);
                            }
                            Coord3dDouble r1Coordinate = null;
                            int i1 = (iRanges[1] < 0.0) ? -1 : ((int) (0.5 + iRanges[1]));
                            if (trajectory.isValidPointIndex(i1)) {
                                r1Coordinate = new Coord3dDouble(0, 0, 0);
                                trajectory.getPoint(i1, r1Coordinate, trajectoryCRSTransformer);
                            }
                            Coord3dDouble r2Coordinate = null;
                            int i2 = (iRanges[2] < 0.0) ? -1 : ((int) (0.5 + iRanges[2]));
                            if (trajectory.isValidPointIndex(i2)) {
                                r2Coordinate = new Coord3dDouble(0, 0, 0);
                                trajectory.getPoint(i2, r2Coordinate, trajectoryCRSTransformer);
                            }
                            Coord3dDouble post = null;
                            int iPost = (iRanges[3] < 0.0) ? -1 : ((int) (0.5 + iRanges[3]));
                            if (trajectory.isValidPointIndex(iPost)) {
                                post = new Coord3dDouble(0, 0, 0);
                                trajectory.getPoint(iPost, post, trajectoryCRSTransformer);
                            }

                            //#########################################
                            // 3'/4) Compute perpendiculars at each extremity of the path and all their points
                            if (r1Coordinate == null || r2Coordinate == null) {
                                r = null;
                            } else {

                                // Now we can compute the tape measure as the projection of orthogonals on the computed median line
                                OLine3D lA = buildPerpendicularLine(ante, r1Coordinate, r2Coordinate);
                                OLine3D lB = buildPerpendicularLine(r1Coordinate, r2Coordinate, post);
                                if (lA == null || lB == null) {
                                    r = null;
                                } else {
                                    // The band corners lie at plus and minus the half-width along
                                    // each perpendicular.
                                    OPoint3D pA1 = lA.getPointAtDistance(r1_w);
                                    OPoint3D pA2 = lA.getPointAtDistance(-r1_w);
                                    OPoint3D pB1 = lB.getPointAtDistance(r2_w);
                                    OPoint3D pB2 = lB.getPointAtDistance(-r2_w);

                                    OPoint3D i_pA1 = OPoint3D.create();
                                    boolean okpA1 = panoramaProjection.worldToPixel(pA1, i_pA1);
                                    OPoint3D i_pA2 = OPoint3D.create();
                                    boolean okpA2 = panoramaProjection.worldToPixel(pA2, i_pA2);
                                    OPoint3D i_pB1 = OPoint3D.create();
                                    boolean okpB1 = panoramaProjection.worldToPixel(pB1, i_pB1);
                                    OPoint3D i_pB2 = OPoint3D.create();
                                    boolean okpB2 = panoramaProjection.worldToPixel(pB2, i_pB2);

                                    // All four corners must project; otherwise the whole range is
                                    // skipped.
                                    if (!okpA1 || !okpA2 || !okpB1 || !okpB2) {
                                        r = null;
                                    } else {
                                        // The band quadrilateral is split into two pixel-space
                                        // triangles sharing the diagonal from pA1 to pB2, so each
                                        // end can take its own error color: A holds pA1, pA2, pB2
                                        // and B holds pB1, pB2, pA1.
                                        SPart A_part = new SPart(model3D);
                                        A_part.moveTo(i_pA1.getCoordinate());
                                        A_part.lineTo(i_pA2.getCoordinate());
                                        A_part.lineTo(i_pB2.getCoordinate());
                                        A_part.close();

                                        SPart B_part = new SPart(model3D);
                                        B_part.moveTo(i_pB1.getCoordinate());
                                        B_part.lineTo(i_pB2.getCoordinate());
                                        B_part.lineTo(i_pA1.getCoordinate());
                                        B_part.close();

                                        SPath A_Path = SPath.fromPart(A_part);
                                        SPath B_Path = SPath.fromPart(B_part);
                                        r = new SPath[]{A_Path, B_Path};
                                    }
                                }

                            } //if (r1 == null || r2 == null)
                            // #################################

                            // 4/4) Draw this selected segment of the path
                            if (r != null) {
                                // Each triangle is filled at 40 % opacity in the color for its
                                // endpoint's error value and appended to trajectoryErrorPath; the
                                // composite is left as set here.
                                Color r2_color_1 = trrp.getErrorColor(trajectory.getPointList().get(iPoint1).e);
                                Color r2_color_2 = trrp.getErrorColor(trajectory.getPointList().get(iPoint2).e);
                                targetCanvas_.setColor(r2_color_1);
                                targetCanvas_.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
                                trajectoryErrorPath.addParts(r[0]);
                                targetCanvas_.fill(r[0]);
                                targetCanvas_.setColor(r2_color_2);
                                targetCanvas_.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
                                trajectoryErrorPath.addParts(r[1]);
                                targetCanvas_.fill(r[1]);

                                // Direction chevron every 5 drawn ranges
                                if (ir % 5 == 0) {
                                    SPath Bleu_C = r[1];
                                    // The first two coordinates of triangle B are the band edge at
                                    // r2, and those of triangle A the edge at r1; their midpoints
                                    // give the middle link.
                                    Coord3dDouble Bleu_C_A = (Coord3dDouble) Bleu_C.getPart(0).getCoordinate(0);
                                    Coord3dDouble Bleu_C_B = (Coord3dDouble) Bleu_C.getPart(0).getCoordinate(1);
                                    Coord3dDouble Bleu_C_AB = new Coord3dDouble(0.5 * (Bleu_C_A.getX() + Bleu_C_B.getX()), 0.5 * (Bleu_C_A.getY() + Bleu_C_B.getY()), 0.5 * (Bleu_C_A.getZ() + Bleu_C_B.getZ()));
                                    SPath Red_C = r[0];
                                    Coord3dDouble Red_C_A = (Coord3dDouble) Red_C.getPart(0).getCoordinate(0);
                                    Coord3dDouble Red_C_B = (Coord3dDouble) Red_C.getPart(0).getCoordinate(1);
                                    Coord3dDouble Red_C_AB = new Coord3dDouble(0.5 * (Red_C_A.getX() + Red_C_B.getX()), 0.5 * (Red_C_A.getY() + Red_C_B.getY()), 0.5 * (Red_C_A.getZ() + Red_C_B.getZ()));
                                    OLine3D linkLeft = OLine3D.fromCoordinates(Red_C_A, Bleu_C_A);
                                    OLine3D linkMiddle = OLine3D.fromCoordinates(Red_C_AB, Bleu_C_AB);
                                    OLine3D linkRight = OLine3D.fromCoordinates(Red_C_B, Bleu_C_B);

                                    // The chevron size follows the band's pixel width at r1: with
                                    // a width of 8, the sides sit 2 along the outer links, the tip
                                    // 8 along the middle link and the notch 6 along it.
                                    double red_length = CoordinateUtils.distance3D(Red_C_A, Red_C_B);
                                    double leftDistance = 0.75 * red_length;
                                    double rightDistance = 0.25 * red_length;

                                    // Arrow-shaped path between the two band edges
                                    SPath tapeMeasure = new SPath(model3D);
                                    tapeMeasure.moveTo(linkLeft.getPoint0().getCoordinate());
                                    tapeMeasure.lineTo(linkLeft.getPointAtDistance(rightDistance).getCoordinate());
                                    tapeMeasure.lineTo(linkMiddle.getPointAtDistance(leftDistance + rightDistance).getCoordinate());
                                    tapeMeasure.lineTo(linkRight.getPointAtDistance(rightDistance).getCoordinate());
                                    tapeMeasure.lineTo(linkRight.getPoint0().getCoordinate());
                                    tapeMeasure.lineTo(linkMiddle.getPointAtDistance(leftDistance).getCoordinate());
                                    tapeMeasure.close();
                                    SPath TapeMeasurePath_IF = tapeMeasure;

                                    // The chevron is drawn opaque in a 50 % blend of r1's error
                                    // color and gray, so it stands out from the translucent band
                                    // beneath.
                                    Color gray = new Color(Colors.interpolate(r2_color_1.getRGB(), Color.GRAY.getRGB(), 0.5));
                                    targetCanvas_.setColor(gray);
                                    targetCanvas_.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
                                    targetCanvas_.fill(TapeMeasurePath_IF);

                                } //if (ir % 5 == 0)

                            } //if (r != null)

                        } //for (ir)
                    } //for (trajectories)
                } //else

            } //if (trrp.isVisible())
        } //if (project != null)

        //#########################################
        // Consolidation crossed images
        drawDeletedImages(targetCanvas_, viewDefinition);

        //#########################################
        // Direction lines, frames, hotspots
        drawDirectionLines(targetCanvas_, viewDefinition);
    }
}
