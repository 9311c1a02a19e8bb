package com.torvibex.app.ext.asset_inventory.overlays;

import com.torvibex.app.ext.asset_inventory.AssetInventoryClient;
import com.torvibex.app.ext.asset_inventory.manager.AssetSnapshotManager;
import com.torvibex.app.ext.asset_inventory.model.AssetObject;
import com.torvibex.app.ext.asset_inventory.model.LinkPhoto;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.tool.message.Message;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Overlay for the selected {@link AssetObject} and the {@link LinkPhoto} entity in the 3D
 * viewport.
 * 
 */
public final class AssetObjectOverlayView3D implements I_ViewportOverlay {

    // The client.
    private AssetInventoryClient client;

    // The viewport.
    private ViewerComponent viewer;

    // The overlay config
    private AssetObjectOverlayConfig config;

    //
    // Constructor

    /**
     * Creates an {@link AssetObjectOverlayView3D} instance.
     * 
     * @param client the client.
     * @param viewer the view 3D viewport.
     */
    public AssetObjectOverlayView3D(AssetInventoryClient client, ViewerComponent viewer) {

        // set the viewport.
        this.client = client;
        this.viewer = viewer;

        // the default config
        config = new AssetObjectOverlayConfig(this.client.getConfiguration());

        // add the overlay.
        this.viewer.addOverlay(this);
    }

    // 
    // Static

    /**
     * Projects the point with azimuth/tilt/dist into the pixel space and
     * returns the point as a simple geometry. Returns null, if the point is not 
     * visible. 
     */
    private static Coord3dDouble projectPoint(ViewDefinition viewDef, OPoint3D viewPoint, double azi, double tilt,
            double dist) {
        // the ray and the start point
        OPoint3D p3d_year1 = ViewProjection.createRay(viewPoint, azi, tilt, dist).getPoint1();

        // the pixel point
        OPoint3D p3d_world = OPoint3D.create();

        // project into the pixel space
        boolean visible = viewDef.getProjection().worldToPixel(p3d_year1, p3d_world);

        // check for visibility
        if (!visible) {
            // Callers draw a shape only when every one of its points is non-null.
            return null;
        }

        // return the geometry
        return new Coord3dDouble(p3d_world.getX(), p3d_world.getY(), p3d_world.getZ());

    }

    //
    // Methods

    /**
     * @see I_ViewportOverlay#renderViewportOverlay(Graphics2D, ViewDefinition, TreeMap)
     */
    public final void renderViewportOverlay(Graphics2D g2d, ViewDefinition viewDef, TreeMap attrMap) {

        // check for system area
        if (!viewDef.hasSystemArea()) {
            return;
        }

        // get the selected data object
        AssetObject selectedObject = client.getSelectedAssetObject();
        if (selectedObject == null) {
            return;
        }

        // save the property
        Stroke saveStroke = g2d.getStroke();
        Color saveColor = g2d.getColor();
        Composite saveComposite = g2d.getComposite();
        // The hints are saved because antialiasing is switched on below; addRenderingHints in the
        // finally block writes every saved key back.
        RenderingHints saveHints = g2d.getRenderingHints();

        // set the properties
        g2d.setStroke(new BasicStroke(0.5f));
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        try {

            // the projection
            ViewProjection viewProj = viewDef.getProjection();

            // the linked photos
            ArrayList photoList = selectedObject.getLinkPhotos();
            for (int i1 = 0; i1 < photoList.size(); i1++) {

                LinkPhoto linkPhoto = (LinkPhoto) photoList.get(i1);

                // transfer if necessary
                Coordinate coord = linkPhoto.getCoordinate().transformTo(viewDef.getCRS()).getCoordinate();

                // the geometrical point and the resulting 2D point
                OPoint3D p3d1 = OPoint3D.create();
                // The projected photo position serves only as a visibility test; the shapes are
                // built from projectPoint results.
                OPoint3D p3d2 = OPoint3D.create();
                p3d1.setX(coord.getX());
                p3d1.setY(coord.getY());
                p3d1.setZ(coord.getZ());

                // transform into the render space
                boolean visible = viewProj.worldToPixel(p3d1, p3d2);

                // check for visible & paint
                if (visible) {
                    String type = linkPhoto.getType();

                    // if GPS Photo
                    if (AssetSnapshotManager.isGPSPhoto(type)) {

                        // the radius
                        double r1, r2, r3, rb;

                        // if unit is system
                        if (config.isDirectionRadiusUnitSystem()) {
                            // The GPS marker ignores the configured radii and uses fixed sizes of
                            // 5, 30, 27 and 40. For example, with a pixelSize of 0.2 at this
                            // distance, r2 is 150 here and 6 in the pixel branch.
                            double dist = CoordinateUtils.distance3D(coord, viewProj.getOrigin().getCoordinate());

                            double pixelSize = viewProj.getRaster().getPixelSizeAtDistance(dist);

                            r1 = 5.0 / pixelSize;// 5 pixel
                            r2 = 30.0 / pixelSize; // 30 pixel
                            r3 = 27.0 / pixelSize; // 27 pixel
                            // distance of the begin of the bar
                            rb = 40.0 / pixelSize;// 40 pixel
                        }
                        // unit is pixel
                        else {
                            double dist = CoordinateUtils.distance3D(coord, viewProj.getOrigin().getCoordinate());
                            double pixelSize = viewProj.getRaster().getPixelSizeAtDistance(dist);

                            r1 = 5.0 * pixelSize;
                            r2 = 30.0 * pixelSize;
                            r3 = 27.0 * pixelSize;
                            rb = 40.0 * pixelSize;
                        }

                        // the orientation and angle shift
                        double tilt = linkPhoto.getTilt();
                        double orientation = linkPhoto.getOrientation();
                        double angleShift = 90.0;
                        // Worked for orientation 0: the tip is at 0° (distance rb), the notches at
                        // ±10.5° (r3), the wings at ±27° (r2), and the base corners at -90° and
                        // +90° (r1).
                        double orienationAnRight = orientation;
                        double orienationAnLeft = orientation - angleShift;
                        double angle1 = orienationAnLeft;
                        double angle2 = orienationAnRight - 10.5;
                        double angle3 = orienationAnRight - 27;
                        double angle4 = orienationAnRight + 10.5;
                        double angle5 = orienationAnRight + 27;
                        double angle6 = orienationAnRight + 90.0;

                        // the geometrical points
                        Coord3dDouble p3d3 = projectPoint(viewDef, p3d1, orienationAnRight, tilt, rb);
                        Coord3dDouble p3d4 = projectPoint(viewDef, p3d1, angle2, tilt, r3);
                        Coord3dDouble p3d5 = projectPoint(viewDef, p3d1, angle3, tilt, r2);
                        Coord3dDouble p3d6 = projectPoint(viewDef, p3d1, angle4, tilt, r3);
                        Coord3dDouble p3d7 = projectPoint(viewDef, p3d1, angle5, tilt, r2);
                        Coord3dDouble p3d8 = projectPoint(viewDef, p3d1, angle1, tilt, r1);
                        Coord3dDouble p3d9 = projectPoint(viewDef, p3d1, angle6, tilt, r1);

                        // note: all seven points must be visible in order plot the path to avoid to have
                        // non continues segment.
                        if (p3d3 != null && p3d4 != null && p3d5 != null && p3d6 != null && p3d7 != null
                                && p3d8 != null && p3d9 != null) {

                            // the path
                            SPart part = new SPart(CoordinateModel.CM_3D);
                            // The outline runs from the right base corner through the notch, wing,
                            // tip, other wing and notch to the left base corner, then back to
                            // close the arrow.
                            part.moveTo(p3d9);
                            part.lineTo(p3d6);
                            part.lineTo(p3d7);
                            part.lineTo(p3d3);
                            part.lineTo(p3d5);
                            part.lineTo(p3d4);
                            part.lineTo(p3d8);
                            part.lineTo(p3d9);
                            SPath path = SPath.fromPart(part);

                            // fill the path after color and after set
                            g2d.setColor(config.getDirectionColor());
                            // Here the fill uses the default composite and the outline uses the
                            // pie composite.
                            g2d.setComposite(config.getAlphaComposite());
                            g2d.fill(path);

                            // draw the outline
                            g2d.setColor(config.getDirectionColorDarker());
                            g2d.setComposite(config.getAlphaCompositePie());
                            g2d.draw(path);
                        }
                    }
                    // if snapshot
                    else if (AssetSnapshotManager.isSnapshot(type)) {

                        // the radius
                        double radius1 = config.getDirectionRadius1();
                        double radius2 = config.getDirectionRadius2();
                        double r1;
                        double r2;

                        // if the unit is system
                        if (config.isDirectionRadiusUnitSystem()) {
                            double dist = CoordinateUtils.distance3D(coord, viewProj.getOrigin().getCoordinate());
                            double pixelSize = viewProj.getRaster().getPixelSizeAtDistance(dist);

                            r1 = radius1 / pixelSize;
                            r2 = radius2 / pixelSize;
                        }
                        // the unit is pixel
                        else {
                            double dist = CoordinateUtils.distance3D(coord, viewProj.getOrigin().getCoordinate());
                            double pixelSize = viewProj.getRaster().getPixelSizeAtDistance(dist);
                            r1 = radius1 * pixelSize;
                            r2 = radius2 * pixelSize;
                        }

                        // the field of view
                        double fieldOfView = linkPhoto.getFov();
                        double tilt = linkPhoto.getTilt();
                        double angleRight = linkPhoto.getOrientation();
                        // The edges lie at ±fov/2 around the orientation. For example, orientation
                        // 90 with a field of view of 60 gives 60 and 120.
                        double angle1 = angleRight - (fieldOfView * 0.5);
                        double angle2 = angleRight + (fieldOfView * 0.5);

                        // the geometrical points
                        Coord3dDouble p3d3 = projectPoint(viewDef, p3d1, angleRight, tilt, r2);
                        Coord3dDouble p3d4 = projectPoint(viewDef, p3d1, angle1, tilt, r2);
                        Coord3dDouble p3d5 = projectPoint(viewDef, p3d1, angle2, tilt, r2);
                        Coord3dDouble p3d6 = projectPoint(viewDef, p3d1, angleRight, tilt, r1);
                        Coord3dDouble p3d7 = projectPoint(viewDef, p3d1, angle1, tilt, r1);
                        Coord3dDouble p3d8 = projectPoint(viewDef, p3d1, angle2, tilt, r1);

                        // note: all six points must be visible in order plot the path to avoid to have
                        // non continues segment.
                        if (p3d3 != null && p3d4 != null && p3d5 != null && p3d6 != null && p3d7 != null
                                && p3d8 != null) {

                            // the path
                            SPart part = new SPart(CoordinateModel.CM_3D);
                            // The inner end, the outer end, the outer edge back to the start, the
                            // inner start, then the inner edge back to the inner end, make a wedge
                            // between r1 and r2.
                            part.moveTo(p3d8);
                            part.lineTo(p3d5);

                            // An arc is drawn only when the projected chord exceeds 15 in pixel
                            // space; shorter chords are drawn as straight lines.
                            if (CoordinateUtils.distance2D(p3d4, p3d5) > 15.0) {
                                part.arcTo(p3d3, p3d4);
                            } else {
                                part.lineTo(p3d4);
                            }
                            part.lineTo(p3d7);

                            if (CoordinateUtils.distance2D(p3d8, p3d7) > 15.0) {
                                part.arcTo(p3d6, p3d8);
                            } else {
                                part.lineTo(p3d8);
                            }
                            SPath path = SPath.fromPart(part);

                            // fill the path after color and after set
                            g2d.setColor(config.getDirectionColor());
                            g2d.setComposite(config.getAlphaComposite());
                            g2d.fill(path);

                            // draw the path
                            g2d.setColor(config.getDirectionColorDarker());
                            g2d.setComposite(config.getAlphaCompositePie());
                            g2d.draw(path);
                        }
                    }
                }
            }
        } catch (Exception exc) {
            // Logged only. The remaining photos are skipped, and stroke, color, composite and
            // hints are still restored below.
            Message.printError("AssetObjectOverlayView3D", exc, "Error wrile rendering asset object.");
        }
        // finally
        finally {
            // restore the properties
            g2d.setStroke(saveStroke);
            g2d.setColor(saveColor);
            g2d.setComposite(saveComposite);
            g2d.addRenderingHints(saveHints);
        }
    }
}
