package com.torvibex.app.ext.inventory_suite.overlay;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.message.Message;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Marks the selected inventory object on the 2D map, with the places of its photos and
 * panoramas: a circle on each, and a line in its view direction.
 */
public class InventarisatieOverlay implements I_ViewportOverlay {

    /** Radius of the object mark, in pixels. */
    private static final int OBJECT_RADIUS = 7;
    /** Radius of a document mark, in pixels. */
    private static final int DOCUMENT_RADIUS = 4;
    /** Length of the view-direction line, in pixels. */
    private static final int DIRECTION_LENGTH = 18;

    private static final Color OBJECT_COLOR = new Color(255, 0, 0);
    private static final Color DOCUMENT_COLOR = new Color(0, 120, 255);

    private final InventorySuiteClient client;

    /**
     * Creates the overlay and adds it to the map of the desktop.
     * @param client the inventory suite client
     */
    public InventarisatieOverlay(InventorySuiteClient client) {
        this.client = client;
        client.getApplication().getDesktop().getViewportComponent().addOverlay(this);
    }

    @Override
    public void renderViewportOverlay(Graphics2D graphics, ViewDefinition viewDefinition, TreeMap<String, Object> providers) {
        if (!viewDefinition.hasSystemArea() || client.getDataSetName() == null) {
            return;
        }
        try {
            String crs = client.getCRSDataSetByDataSetName(client.getDataSetName());
            if (crs == null) {
                return;
            }
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setStroke(new BasicStroke(2f));
            /* Documents first, the object on top. */
            ArrayList<DocumentPositie> documents = client.getLijstMetDocumenten();
            if (documents != null) {
                g.setColor(DOCUMENT_COLOR);
                for (DocumentPositie document : documents) {
                    Point2D pixel = toPixel(viewDefinition, crs, document.getPosition());
                    if (pixel != null) {
                        g.draw(new Ellipse2D.Double(pixel.getX() - DOCUMENT_RADIUS, pixel.getY() - DOCUMENT_RADIUS,
                                2 * DOCUMENT_RADIUS, 2 * DOCUMENT_RADIUS));
                        double[] d = direction(document.getOrientation());
                        g.draw(new Line2D.Double(pixel.getX(), pixel.getY(),
                                pixel.getX() + d[0] * DIRECTION_LENGTH, pixel.getY() + d[1] * DIRECTION_LENGTH));
                    }
                }
            }
            Coordinate objectPosition = getObjectPosition();
            if (objectPosition != null) {
                Point2D pixel = toPixel(viewDefinition, crs, objectPosition);
                if (pixel != null) {
                    g.setColor(OBJECT_COLOR);
                    g.draw(new Ellipse2D.Double(pixel.getX() - OBJECT_RADIUS, pixel.getY() - OBJECT_RADIUS,
                            2 * OBJECT_RADIUS, 2 * OBJECT_RADIUS));
                }
            }
            g.dispose();
        } catch (Exception e) {
            Message.printError("InventarisatieOverlay", e, "Error while drawing the inventory-object.");
        }
    }

    /* Centroid of the selected object, or null. */
    private Coordinate getObjectPosition() {
        ObjectWrapper wrapper = client.getObjectWrapper();
        if (wrapper == null) {
            return null;
        }
        SpatialInformationObject object = wrapper.getObject();
        if (object == null || object.getSpatialObject() == null) {
            return null;
        }
        return object.getSpatialObject().getCentroid();
    }

    /**
     * Screen direction of an orientation: degrees clockwise from north (screen y grows down).
     * @param orientation the orientation in degrees
     * @return {dx, dy} of unit length
     */
    static double[] direction(double orientation) {
        double radians = Math.toRadians(orientation);
        return new double[]{Math.sin(radians), -Math.cos(radians)};
    }

    /* Pixel of a coordinate in the data-set CRS, or null when the view cannot show it. */
    private static Point2D toPixel(ViewDefinition viewDefinition, String crs, Coordinate coordinate) {
        Coordinate system = new CRSCoordinate(crs, coordinate).transformTo(viewDefinition.getCRS()).getCoordinate();
        return viewDefinition.getWorkSet().getSystemToRenderTransform()
                .transform(new Point2D.Double(system.getX(), system.getY()), null);
    }
}
