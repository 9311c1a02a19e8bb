package com.torvibex.app.ext.asset_inventory.overlays;

import com.torvibex.app.ext.asset_inventory.AssetInventoryClient;
import com.torvibex.app.ext.asset_inventory.manager.AssetSnapshotManager;
import com.torvibex.app.ext.asset_inventory.model.AssetObject;
import com.torvibex.app.ext.asset_inventory.model.LinkPhoto;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.symbol.Symbol;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.standard.ViewportPropertiesUtil;
import com.torvibex.tool.Angles;
import com.torvibex.tool.message.Message;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Overlay for the selected {@link AssetObject} and the {@link LinkPhoto} entity in the 2D
 * viewport.
 * 
 */
public final class AssetObjectOverlayMap2D implements I_ViewportOverlay {

    // The client.
    private AssetInventoryClient client;

    // The viewport.
    private I_ViewportComponent viewport;

    // The overlay config.
    private AssetObjectOverlayConfig config;

    //
    // Constructor

    /**
     * Creates an {@link AssetObjectOverlayMap2D} instance.
     * 
     * @param client the client.
     * @param viewport the map viewport.
     */
    public AssetObjectOverlayMap2D(AssetInventoryClient client, I_ViewportComponent viewport) {

        // set the client.
        this.client = client;
        this.viewport = viewport;

        // default config
        config = new AssetObjectOverlayConfig(this.client.getConfiguration());

        // add the overlay.
        this.viewport.addOverlay(this);
    }

    // 
    // Static

    /**
     * Polar point.
     * @param start the start point.
     * @param angle the angle (radians). 
     * @param distance the distance
     * @return the polar point (will always return the simple geometry {@link Coord2dDouble}).
     */
    private static Coord2dDouble polarPoint(Point2D.Double start, double angle, double distance) {
        // Angle 0 points along +x. For example, angle π/2 with distance 40 gives (x, y + 40).
        double x = start.getX() + (distance * Math.cos(angle));
        double y = start.getY() + (distance * Math.sin(angle));
        return new Coord2dDouble(x, y);
    }

    //
    // Methods

    /**
     * @see I_ViewportOverlay#renderViewportOverlay(Graphics2D, ViewDefinition, TreeMap)
     */
    public final void renderViewportOverlay(Graphics2D g2d, ViewDefinition viewDef, TreeMap attrMap) {

        // check for system area
        if (!viewDef.hasSystemArea()) {
            // Nothing is drawn without a system area.
            return;
        }

        // check if the map is hidden in the attribute map
        if (ViewportPropertiesUtil.hiddenOnMap2D(attrMap)) {
            return;
        }

        // get the selected object
        AssetObject selectedObject = client.getSelectedAssetObject();
        if (selectedObject == null) {
            return;
        }

        // paint the linked photos.
        AffineTransform s2r = viewDef.getWorkSet().getSystemToRenderTransform();

        // save the property
        Stroke saveStroke = g2d.getStroke();
        // Stroke, color and composite are restored in the finally block, so the rest of the
        // viewport rendering is unaffected even if a photo throws.
        Color saveColor = g2d.getColor();
        Composite saveComposite = g2d.getComposite();

        // set the properties
        g2d.setStroke(new BasicStroke(0.5f));

        // Any exception, including a failed cast of a list element, stops drawing the remaining
        // photos.
        try {

            // the linked photos
            ArrayList photoList = selectedObject.getLinkPhotos();
            for (int i1 = 0; i1 < photoList.size(); i1++) {

                LinkPhoto linkPhoto = (LinkPhoto) photoList.get(i1);

                // transfer if necessary
                Coordinate coord = linkPhoto.getCoordinate().transformTo(viewDef.getCRS()).getCoordinate();

                // convert the coordinate: from system space 3D to 2D render
                Point2D.Double p2d = new Point2D.Double(coord.getX(), coord.getY());
                // From here on all geometry is in render space, not system space.
                Point2D.Double p2d1 = new Point2D.Double();
                s2r.transform(p2d, p2d1);

                // the symbol rotation: the photo orientation is in geographic coordinate system,
                // the symbol library in mathematics.
                String type = linkPhoto.getType();

                if (AssetSnapshotManager.isGPSPhoto(type)) {

                    // compute the rotation
                    double poto = linkPhoto.getOrientation();
                    // The net effect is rot = -orientation in radians. For example, 30° gives orip
                    // 60° and mate -30°, so rot is -π/6: the geographic bearing is turned into the
                    // symbol library's math angle.
                    double orip = Math.PI / 2.0 - Angles.degToRad(poto);
                    double mate = Angles.radToDeg(orip) - 90.0;
                    double rot = mate / 180.0 * Math.PI;

                    // get the symbol
                    Symbol symbol = config.getSymbol();
                    double symbolSize = config.getSymbolSize();

                    // save the render transform
                    AffineTransform at1 = g2d.getTransform();

                    // set the transform and paint
                    AffineTransform at2 = new AffineTransform(at1);
                    // Java2D applies these to the symbol in reverse order: rotate about the symbol
                    // origin, then scale by symbolSize, then move to the photo point. Reordering
                    // them would move the pivot or scale the offset.
                    at2.translate(p2d1.x, p2d1.y);
                    at2.scale(symbolSize, symbolSize);
                    at2.rotate(rot);
                    g2d.setTransform(at2);
                    g2d.setComposite(config.getAlphaComposite());
                    symbol.render(new ViewGraphics(g2d), config.getOutlineColor(), config.getFillColor(),
                            new HashMap<>());

                    // the transform
                    g2d.setTransform(at1);
                }
                // if snapshot
                else if (AssetSnapshotManager.isSnapshot(type)) {

                    // the orientation and angle shift
                    double orientation = linkPhoto.getOrientation();
                    // Orientation 0 gives a centre of -π/2, and orientation 90 gives 0 rad (along
                    // +x).
                    double angleShift = 90.0;
                    double arcCenterString = (orientation - angleShift) / 180.0 * Math.PI;

                    // the field of view
                    double fov = linkPhoto.getFov();
                    // Degrees to radians. For example, a 60° field of view gives π/3, so the wedge
                    // reaches ±30° around the centre.
                    double angleSpan = fov / 180.0 * Math.PI;

                    double radius1 = config.getDirectionRadius1();
                    double radius2 = config.getDirectionRadius2();
                    // if the unit of the radius is the system
                    if (config.isDirectionRadiusUnitSystem()) {
                        // Radii in system units are divided by the render-to-system scale to get
                        // render units. For example, 40 with a scale of 0.5 becomes 80. Pixel
                        // radii are used unchanged.
                        double renderToSystemScale = viewDef.getWorkSet().getRenderToSystemScale();
                        radius1 = radius1 / renderToSystemScale;
                        radius2 = radius2 / renderToSystemScale;
                    }

                    // angle start & end
                    double angleStart = arcCenterString - (angleSpan * 0.5);
                    double angleEnd = arcCenterString + (angleSpan * 0.5);

                    // the geometries 
                    Coord2dDouble outline1 = polarPoint(p2d1, angleStart, radius1);
                    Coord2dDouble outline2 = polarPoint(p2d1, angleStart, radius2);
                    Coord2dDouble outline3 = polarPoint(p2d1, angleEnd, radius1);
                    Coord2dDouble outline4 = polarPoint(p2d1, angleEnd, radius2);
                    Coord2dDouble cursorRef1 = polarPoint(p2d1, arcCenterString, radius1);
                    Coord2dDouble cursorRef2 = polarPoint(p2d1, arcCenterString, radius2);

                    // the path
                    SPart part = new SPart(CoordinateModel.CM_2D);
                    // The outer edge at the end angle, the outer arc back to the start, the inner
                    // edge, then the inner arc closing at the end angle, together make an annular
                    // wedge.
                    part.moveTo(outline3);
                    part.lineTo(outline4);
                    part.arcTo(cursorRef2, outline2);
                    part.lineTo(outline1);
                    part.arcTo(cursorRef1, outline3);

                    // the path
                    SPath path = SPath.fromPart(part);
                    // fill the path after color and after set
                    g2d.setColor(config.getDirectionColor());
                    // The fill uses the pie composite and the outline uses the default composite;
                    // the 3D overlay uses them the other way round.
                    g2d.setComposite(config.getAlphaCompositePie());
                    g2d.fill(path);
                    // draw the outline
                    g2d.setColor(config.getDirectionColorDarker());
                    g2d.setComposite(config.getAlphaComposite());
                    g2d.draw(path);
                }
            }
        } catch (Exception exc) {
            // Logged only. The remaining photos are skipped and the graphics state is still
            // restored below.
            Message.printError("AssetObjectOverlayMap2D", exc, "Error wrile rendering asset object.");
        } finally {

            // restore the properties
            g2d.setStroke(saveStroke);
            g2d.setColor(saveColor);
            g2d.setComposite(saveComposite);
        }
    }
}
