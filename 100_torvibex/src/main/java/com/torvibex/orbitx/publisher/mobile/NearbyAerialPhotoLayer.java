/*
 * Draws on the 2D map overlay up to four rotated navigation arrows, each pointing from the current
 * planar photo to a neighbouring photo in the Up, Down, Left or Right sector, and registers each
 * arrow as a clickable hotspot for its photo. createNavigationPlanarOptions must run first. It
 * stores the current photo projection and fills the options map by sorting nearby photos of
 * similar orientation by which side of the current footprint's diagonals they fall on. render2D
 * then reads that map on every frame. It projects each chosen neighbour onto a plane through the
 * view cursor center, anchors the arrow where the line toward the neighbour leaves the photo
 * footprint, and rotates it to follow that line on screen. The cursor center point is cached
 * between frames until the view projection changes.
 */
package com.torvibex.orbitx.publisher.mobile;

import com.torvibex.orbit.core.datamodel.DataContentType;
import com.torvibex.orbit.core.datamodel.DataContentTypes;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayHotspotCircle;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbit.core.rendergl.FrameDefinition;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.layer.RenderRequest;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.tool.Angles;
import com.torvibex.tool.Images;
import com.torvibex.tool.Transforms;
import com.torvibex.tool.awt.GraphicsWebCanvas2D;
import com.torvibex.tool.awt.WebCanvas2DUtil;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Render the "nearby planar photos" layer on the map.
 * <p>
 * For each nearby planar photo in the up, down, left and right direction a
 * rotated navigation image is drawn, pointing towards that photo.
 * </p>
 */
public class NearbyAerialPhotoLayer extends ViewLayer {

    /** Resource view. */
    private MobileResourceView resourceView;

    /**
     * Supplies the view cursor whose center point sets the footprint altitude and the plane used
     * for drawing; it is not covered by the constructor Javadoc.
     */
    private MapViewer mapViewer;

    /** Render request. */
    private RenderRequest renderRequest;

    /** Navigation mode PLANAR image. */
    private Image navigationImage;

    /**
     * Projection of the photo currently shown, set by createNavigationPlanarOptions; render2D
     * draws nothing while it is null.
     */
    private PhotoProjection photoProjection;

    /**
     * Nearby photo projections moved into the CRS of the current photo position, indexed like the
     * list given to createNavigationPlanarOptions; filled before the orientation filter, so
     * rejected photos are included too.
     */
    private PhotoProjection[] photoProjections;

    /**
     * Chosen neighbour per direction, keyed by "Up", "Down", "Left" or "Right"; a key is absent
     * when no photo fell in that sector, and the whole map is replaced on each
     * createNavigationPlanarOptions call.
     */
    private TreeMap<String, NearbyAerialPhotoOption> options;

    /**
     * Create a layer on the given resource view.
     *
     * @param resourceView Mobile resource.
     */
    public NearbyAerialPhotoLayer(MobileResourceView resourceView, MapViewer mapViewer) {
        this.mapViewer = mapViewer;
        this.resourceView = resourceView;
        // One request object is reused for every frame; prepareToRender only swaps in the current
        // view.
        renderRequest = new RenderRequest();
        renderRequest.objectBlocks = new ArrayList();
        // The size of this image sets both the rotation pivot and the hotspot radius in
        // drawPhotoOption.
        navigationImage = Resources.getImage("navigation_planar.png");
    }

    /**
     * Nothing is released here; the layer keeps no GL objects and draws only in render2D.
     */
    public void doGarbageCollect(ViewRenderManager manager) {
    }

    /**
     * Returns the spatial view bounds of this view display layer, in the data CRS.
     *
     * @return bounds Bounds in coordinates from the data CRS, if any, or null
     */
    @Override
    public CRSSpatialBounds getDataBounds() {
        return null;
    }

    public DataContentType getDataContentType() {
        return DataContentTypes.PHOTO_PLANAR;
    }

    @Override
    public String getResourceName() {
        return "NearbyAerialPhotoLayer";
    }

    /**
     * Only records the view, which render2D reads back as info.view to get the projection.
     */
    public RenderRequest prepareToRender(FrameDefinition frameDef, GLGraphics gl,
            ViewRenderManager manager, ViewDefinition viewDef, Transform3D transformC10) {
        renderRequest.view = viewDef;
        return renderRequest;
    }

    /**
     * No 3D drawing; all output is produced in render2D.
     */
    public void render3D(GLGraphics gl, ViewRenderManager manager, RenderRequest info) {
    }

    /**
     * Draws nothing unless the layer is visible, the project is a UAS mapping project, and
     * createNavigationPlanarOptions has set both the options map and the photo projection.
     */
    public void render2D(Graphics2D g2d, ViewRenderManager manager, RenderRequest info) {
        if (!isVisible()) {
            return;
        }
        if (!resourceView.getResource().getMobileProject().isUASMapping()) {
            return;
        }

        ViewProjection viewProjection = info.view.getProjection();

        DisplayHotspotList hotspotList = manager.getDisplayHotspotList();

        if ((options == null) || (photoProjection == null)) {
            return;
        }
        // Refresh the cached center point when the view projection changed
        if ((centerPoint == null) || (!lastProjection.same(viewProjection))) {
            // Assigned together with lastProjection, so the same() check only runs once
            // lastProjection is set; a null result here is fetched again on the next frame.
            centerPoint = mapViewer.getViewCursor().getCenterPositionPoint();
            lastProjection = viewProjection;
        }
        if (centerPoint == null) {
            return;
        }
        // Camera position of the current photo; each arrow line starts at its projection onto the
        // plane below.
        OPoint3D position = photoProjection.getPosition();
        // Plane through the cursor center point, built from the photo's forward vector; camera and
        // neighbour positions are projected onto it before being turned into pixels.
        OPlane3D plane = OPlane3D.create(centerPoint, photoProjection.getForwardVector());
        if (plane == null) {
            return;
        }
        // Every present option is drawn the same way; a missing direction is skipped, and
        // drawPhotoOption ignores a null result from getScreenPositionAndDirection.
        NearbyAerialPhotoOption upOption = getOption("Up");
        NearbyAerialPhotoOption downOption = getOption("Down");
        NearbyAerialPhotoOption leftOption = getOption("Left");
        NearbyAerialPhotoOption rightOption = getOption("Right");
        if (upOption != null) {
            Message.print("NearbyAerialPhotoLayer", "***Photo ID Up : " + upOption.getPhotoId());
            OPoint3D[] pcUp = getScreenPositionAndDirection(viewProjection, plane, position, upOption.getPhotoPosition(), photoProjection);
            drawPhotoOption(resourceView, g2d, pcUp, upOption.getPhoto(), hotspotList, navigationImage);
        }
        if (downOption != null) {
            Message.print("NearbyAerialPhotoLayer", "***Photo ID Down : " + downOption.getPhotoId());
            OPoint3D[] pcDown = getScreenPositionAndDirection(viewProjection, plane, position, downOption.getPhotoPosition(), photoProjection);
            drawPhotoOption(resourceView, g2d, pcDown, downOption.getPhoto(), hotspotList, navigationImage);
        }
        if (leftOption != null) {
            Message.print("NearbyAerialPhotoLayer", "***Photo ID Left : " + leftOption.getPhotoId());
            OPoint3D[] pcLeft = getScreenPositionAndDirection(viewProjection, plane, position, leftOption.getPhotoPosition(), photoProjection);
            drawPhotoOption(resourceView, g2d, pcLeft, leftOption.getPhoto(), hotspotList, navigationImage);
        }
        if (rightOption != null) {
            Message.print("NearbyAerialPhotoLayer", "***Photo ID Right : " + rightOption.getPhotoId());
            OPoint3D[] pcRight = getScreenPositionAndDirection(viewProjection, plane, position, rightOption.getPhotoPosition(), photoProjection);
            drawPhotoOption(resourceView, g2d, pcRight, rightOption.getPhoto(), hotspotList, navigationImage);
        }
    }

    /**
     * Returns null when no options exist yet or when that direction had no candidate.
     */
    private NearbyAerialPhotoOption getOption(final String navGroupName) {
        if (options == null) {
            return null;
        }
        return options.get(navGroupName);
    }

    /**
     * Recomputes the four direction options for a newly shown photo. options becomes an empty map
     * before any early return, so a missing cursor center or a null or empty list leaves no
     * arrows, and any exception is logged rather than thrown.
     */
    public void createNavigationPlanarOptions(PhotoProjection photoProjection, ArrayList<PhotoObject> nearbyPhotoObjects) {
        try {
            Message.print("NearbyAerialPhotoLayer", "* Create Navigation Planar Options *");

            this.photoProjection = photoProjection;
            photoProjections = null;

            options = new TreeMap<String, NearbyAerialPhotoOption>();

            OPoint3D centerPoint = mapViewer.getViewCursor().getCenterPositionPoint();
            if (centerPoint == null) {
                return;
            }

            if ((nearbyPhotoObjects == null) || (nearbyPhotoObjects.size() == 0)) {
                return;
            }

            OPoint3D position = this.photoProjection.getPosition();
            OPoint3D forwardVector = this.photoProjection.getForwardVector();
            OPoint3D rightVector = this.photoProjection.getRightVector();
            OPoint3D upVector = this.photoProjection.getUpVector();

            // Image plane through the camera position
            OPlane3D plane = new OPlane3D(position, position.add(rightVector), position.add(upVector));

            // Best candidate per sector: the photo, the projected coordinate used to compare
            // candidates, and its CRS position; null means no candidate yet.
            PhotoObject poUp = null;
            Double yUp = null;
            OPoint3D pUp = null;
            PhotoObject poDown = null;
            Double yDown = null;
            OPoint3D pDown = null;
            PhotoObject poLeft = null;
            Double xLeft = null;
            OPoint3D pLeft = null;
            PhotoObject poRight = null;
            Double xRight = null;
            OPoint3D pRight = null;

            int height = this.photoProjection.getCamera().getHeight();
            int width = this.photoProjection.getCamera().getWidth();

            // Ground footprint corners of the current photo
            double altitude = centerPoint.getZ();
            // Corners follow pixel order (0,0), (width,0), (width,height), (0,height), so p1 and
            // p3, and p2 and p4, are opposite corners.
            OPoint3D p1 = PlanarPhotos.getGroundPosition(this.photoProjection, 0, 0, altitude);
            OPoint3D p2 = PlanarPhotos.getGroundPosition(this.photoProjection, width, 0, altitude);
            OPoint3D p3 = PlanarPhotos.getGroundPosition(this.photoProjection, width, height, altitude);
            OPoint3D p4 = PlanarPhotos.getGroundPosition(this.photoProjection, 0, height, altitude);

            // Corners are projected into the camera-aligned plane so the sector tests below work
            // in that plane's 2D coordinates.
            OPoint3D pp1 = OPoint3D.create();
            plane.getProjectionTo(p1, pp1);
            OPoint3D pp2 = OPoint3D.create();
            plane.getProjectionTo(p2, pp2);
            OPoint3D pp3 = OPoint3D.create();
            plane.getProjectionTo(p3, pp3);
            OPoint3D pp4 = OPoint3D.create();
            plane.getProjectionTo(p4, pp4);

            // Footprint diagonals split the plane into the four direction sectors
            OLine2D line1 = OLine2D.fromPoints(pp4.to2D(), pp2.to2D());
            // A point left of both diagonals is Up and right of both is Down; left of line1 but
            // right of line2 is Left, and the reverse is Right.
            OLine2D line2 = OLine2D.fromPoints(pp1.to2D(), pp3.to2D());

            // Neighbours whose forward vector differs by more than this many degrees are ignored;
            // for example, 0.1 rad becomes about 5.73 degrees and is rejected.
            double maxDifferenceOrientation = 5.0;
            Message.print("NearbyAerialPhotoLayer", "Maximum Difference Orientation = " + maxDifferenceOrientation);

            photoProjections = new PhotoProjection[nearbyPhotoObjects.size()];

            for (int i = 0; i < nearbyPhotoObjects.size(); i++) {
                PhotoObject po = nearbyPhotoObjects.get(i);

                MobileProject project = resourceView.getProject();
                // The neighbour's projection is moved into the current photo's CRS so that
                // positions and forward vectors compare directly with the current ones.
                PhotoProjection poProjection = project.getPhotoProjection(po, true);
                PhotoProjection photoProjectionCRS = poProjection.transformToCRS(this.photoProjection.getPositionCRS());
                photoProjections[i] = photoProjectionCRS;

                OPoint3D photoProjectionPosition = photoProjectionCRS.getPosition();

                double angle = OPoint3D.getAngle(forwardVector, photoProjectionCRS.getForwardVector());
                angle = angle * (180.0 / Math.PI);

                if (Math.abs(angle) > maxDifferenceOrientation) {
                    continue;
                }

                OPoint3D pp = OPoint3D.create();
                plane.getProjectionTo(photoProjectionPosition, pp);
                OPoint2D pp2D = pp.to2D();

                boolean bUp = (line1.isLeft(pp2D) && line2.isLeft(pp2D));
                boolean bDown = (line1.isRight(pp2D) && line2.isRight(pp2D));
                boolean bLeft = (line1.isLeft(pp2D) && line2.isRight(pp2D));
                boolean bRight = (line1.isRight(pp2D) && line2.isLeft(pp2D));

                // Up keeps the smallest projected y and Down the largest, while Right keeps the
                // smallest x and Left the largest. Comparisons are strict, so on a tie the earlier
                // photo in the list stays; for example, Up candidates at y = -3 and y = -7 keep
                // -7.
                if (bUp) {
                    double yValue = pp2D.getY();
                    if ((yUp == null) || (yUp > yValue)) {
                        poUp = po;
                        yUp = yValue;
                        pUp = photoProjectionPosition;
                    }
                }
                if (bDown) {
                    double yValue = pp2D.getY();
                    if ((yDown == null) || (yDown < yValue)) {
                        poDown = po;
                        yDown = yValue;
                        pDown = photoProjectionPosition;
                    }
                }
                if (bRight) {
                    double xValue = pp2D.getX();
                    if ((xRight == null) || (xRight > xValue)) {
                        poRight = po;
                        xRight = xValue;
                        pRight = photoProjectionPosition;
                    }
                }
                if (bLeft) {
                    double xValue = pp2D.getX();
                    if ((xLeft == null) || (xLeft < xValue)) {
                        poLeft = po;
                        xLeft = xValue;
                        pLeft = photoProjectionPosition;
                    }
                }
            }

            // Stored under the fixed names render2D looks up, with the photo id as the option id.
            if (poUp != null) {
                String key = poUp.photoId;
                NearbyAerialPhotoOption pno = new NearbyAerialPhotoOption(key, poUp, pUp.copy(true));
                options.put("Up", pno);
            }
            if (poDown != null) {
                String key = poDown.photoId;
                NearbyAerialPhotoOption pno = new NearbyAerialPhotoOption(key, poDown, pDown.copy(true));
                options.put("Down", pno);
            }
            if (poLeft != null) {
                String key = poLeft.photoId;
                NearbyAerialPhotoOption pno = new NearbyAerialPhotoOption(key, poLeft, pLeft.copy(true));
                options.put("Left", pno);
            }
            if (poRight != null) {
                String key = poRight.photoId;
                NearbyAerialPhotoOption pno = new NearbyAerialPhotoOption(key, poRight, pRight.copy(true));
                options.put("Right", pno);
            }

        } catch (Exception e) {
            Message.printError("NearbyAerialPhotoLayer", e, "Error while create the list with navigation planar options.");
        }
    }

    /**
     * Casts a ray from the camera position through pixel (px, py) and returns where it meets the
     * plane. Adding the position to the world direction gives a second point on that ray, and a
     * null intersection is passed back to the caller.
     */
    private static OPoint3D getPlanePoint(final PhotoProjection photoProjection, final int px, final int py, final OPlane3D plane) {
        OPoint3D direction = OPoint3D.create();
        photoProjection.getDirectionWorld(0, px, py, direction);
        direction._add(photoProjection.getPosition());
        OLine3D line = new OLine3D(photoProjection.getPosition(), direction, false);
        return plane.getLineIntersection(line);
    }

    /**
     * Returns the point where a world line starting at the camera's projected position crosses the
     * outline of the photo's footprint on the plane, or null if any corner ray misses the plane.
     */
    private static OPoint3D getEdgeIntersection(final ViewProjection viewProjection, final PhotoProjection imageProjection,
            final OPlane3D plane, final OLine3D line) {
        int imgHeight = imageProjection.getCamera().getHeight();
        int imgWidth = imageProjection.getCamera().getWidth();
        OPoint3D p00 = getPlanePoint(imageProjection, 0, 0, plane);
        if (p00 == null) {
            return null;
        }
        OPoint3D p10 = getPlanePoint(imageProjection, imgWidth, 0, plane);
        if (p10 == null) {
            return null;
        }
        OPoint3D p11 = getPlanePoint(imageProjection, imgWidth, imgHeight, plane);
        if (p11 == null) {
            return null;
        }
        OPoint3D p01 = getPlanePoint(imageProjection, 0, imgHeight, plane);
        if (p01 == null) {
            return null;
        }
        OLine3D line1 = OLine3D.fromPoints(p00, p10);
        OLine3D line2 = OLine3D.fromPoints(p10, p11);
        OLine3D line3 = OLine3D.fromPoints(p11, p01);
        OLine3D line4 = OLine3D.fromPoints(p01, p00);
        OLine3D edgeLine = null;
        OPoint3D pi = null;
        // t holds the smallest accepted parameter so far, so the first edge reached along the line
        // wins; negative parameters are rejected.
        double t = 0.0;
        // Find the nearest footprint edge hit by the line
        double tLine = line.getIntersection(line1);
        if (tLine >= 0.0) {
            pi = line.getPoint(tLine);
            edgeLine = line1;
            t = tLine;
        }
        tLine = line.getIntersection(line2);
        if (tLine >= 0.0) {
            if ((pi == null) || (tLine < t)) {
                pi = line.getPoint(tLine);
                edgeLine = line2;
                t = tLine;
            }
        }
        tLine = line.getIntersection(line3);
        if (tLine >= 0.0) {
            if ((pi == null) || (tLine < t)) {
                pi = line.getPoint(tLine);
                edgeLine = line3;
                t = tLine;
            }
        }
        tLine = line.getIntersection(line4);
        if (tLine >= 0.0) {
            if ((pi == null) || (tLine < t)) {
                pi = line.getPoint(tLine);
                edgeLine = line4;
            }
        }
        // Without a hit edge or a view projection, the raw crossing point is returned, which may
        // be null.
        if ((edgeLine == null) || (viewProjection == null)) {
            return pi;
        }
        // Use the middle of the visible part of the edge on screen
        OPoint3D pp0 = OPoint3D.create();
        OPoint3D pp1 = OPoint3D.create();
        // Converting with the flag true gives the on-screen part of the edge, and its midpoint ppi
        // is then measured on the full pixel segment (flag false) to get a parameter along the
        // edge. For example, a full segment from x = 0 to 400 with a visible part from 100 to 400
        // has its midpoint at 250, so t2 = 250 / 400 = 0.625. If the first conversion fails, the
        // plain crossing pi is used.
        boolean bLinePixel = viewProjection.lineWorldToPixel(edgeLine.getPoint0().copy(true), edgeLine.getPoint1().copy(true), pp0, pp1, true);
        if (bLinePixel) {
            OPoint3D ppi = pp0.copy(true).add(pp1.subtract(pp0).scale(0.5));
            viewProjection.lineWorldToPixel(edgeLine.getPoint0().copy(true), edgeLine.getPoint1().copy(true), pp0, pp1, false);
            double t2 = pp0.getDistance(ppi) / pp0.getDistance(pp1);
            return edgeLine.getPoint(t2);
        }
        return pi;
    }

    /**
     * Returns {anchor pixel, pixel direction} for one neighbour, or null when a projection or
     * pixel conversion fails or the neighbour projects onto the camera point. The direction runs
     * from the camera's projected pixel toward the neighbour's.
     */
    private static OPoint3D[] getScreenPositionAndDirection(ViewProjection viewProjection, OPlane3D plane,
            OPoint3D you, OPoint3D neighbour, PhotoProjection photoProjection) {
        OPoint3D neighbourPlaneP = plane.getProjection(neighbour);
        if (neighbourPlaneP == null) {
            return null;
        }
        OPoint3D pp1 = OPoint3D.create();
        viewProjection.worldToPixel(neighbourPlaneP, pp1);

        OPoint3D youPlaneP = plane.getProjection(you);
        // Identical projections would give a zero-length line with no direction.
        if (youPlaneP.isEqual(neighbourPlaneP)) {
            return null;
        }
        OPoint3D pp2 = OPoint3D.create();
        viewProjection.worldToPixel(youPlaneP, pp2);

        OLine3D lPixel = OLine3D.fromPoints(pp2, pp1);
        OPoint3D direction = lPixel.getDirection();
        OLine3D lWorld = OLine3D.fromPoints(youPlaneP, neighbourPlaneP);
        OPoint3D pIP = getEdgeIntersection(viewProjection, photoProjection, plane, lWorld);
        if (pIP == null) {
            return null;
        }
        OPoint3D pp3 = OPoint3D.create();
        boolean b = viewProjection.worldToPixel(pIP, pp3);
        if (!b) {
            return null;
        }
        OPoint3D[] pd = new OPoint3D[]{pp3, direction};
        return pd;
    }

    /**
     * Draws the arrow image centered on the anchor pixel and rotated to the direction, then adds a
     * circular hotspot for photoObject; a null options array draws nothing.
     */
    private static void drawPhotoOption(MobileResourceView resourceView,
            Graphics2D g2d, OPoint3D[] options, PhotoObject photoObject,
            DisplayHotspotList hotspotList, Image navigationImage) {
        if (options == null) {
            return;
        }
        // Saved here and restored after drawing, so the caller's transform is unchanged.
        AffineTransform g2dwtb = g2d.getTransform();
        OPoint3D p = options[0];
        int xlo = (int) p.getX();
        int ylo = (int) p.getY();
        int heightRotate = navigationImage.getHeight(null);
        int widthRotate = navigationImage.getWidth(null);
        OPoint3D direction = options[1];
        AffineTransform at1 = Transforms.create();
        // Moves the image's top-left corner so its center lands on the anchor; for example, a
        // 32x32 image at (100, 60) starts at (84, 44).
        at1.translate(xlo - widthRotate / 2, ylo - heightRotate / 2);
        // Equals 180 minus the pan angle of the pixel direction, so a pan angle of 30 gives 150
        // degrees; at2 applies it about the image center.
        double rx = 90.0 - ViewProjection.getPanAngle(direction) + 90.0;
        double angle = Angles.degToRad(rx);
        double x = widthRotate / 2;
        double y = heightRotate / 2;
        AffineTransform at2 = Transforms.create();
        at2.translate(x, y);
        at2.rotate(angle);
        at2.translate(-x, -y);
        AffineTransform at3 = Transforms.create();
        // at3 = at1 · at2, so each image point is first rotated about the image center and then
        // moved to the anchor.
        at3.concatenate(at1);
        at3.concatenate(at2);
        // Draws the arrow fully opaque over existing content.
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
        GraphicsWebCanvas2D webCanvas2D = new GraphicsWebCanvas2D(g2d);
        // With a web canvas, the arrow gets a black 4-pixel blur shadow with no offset, and the
        // blur is reset afterwards so later drawing has no shadow.
        if (webCanvas2D.isAvailable()) {
            webCanvas2D.setShadowBlur(4.0f);
            webCanvas2D.setShadowOffset(0.0f, 0.0f);
            webCanvas2D.setShadowColor(WebCanvas2DUtil.getColorRGB(Color.BLACK));
            Images.drawTransformedImage(g2d, navigationImage, at3, null);
            webCanvas2D.setShadowBlur(0.0f);
        } else {
            Images.drawTransformedImage(g2d, navigationImage, at3, null);
        }
        g2d.setTransform(g2dwtb);
        // The hotspot radius is half the image width plus 5 pixels, for example 21 for a 32-pixel
        // image; it is centered on the anchor, not on the rotated image bounds.
        int radius = widthRotate / 2 + 5;
        DisplayHotspotCircle dHC = new DisplayHotspotCircle(resourceView, photoObject, 0.0, null, xlo, ylo, radius);
        hotspotList.add(dHC);
    }

    /**
     * Cursor center cached by render2D between frames; it is separate from the local variable of
     * the same name in createNavigationPlanarOptions.
     */
    private OPoint3D centerPoint;

    /**
     * Projection the cached centerPoint was taken for; render2D compares it with same() to decide
     * when to fetch the center again.
     */
    private ViewProjection lastProjection;
}
