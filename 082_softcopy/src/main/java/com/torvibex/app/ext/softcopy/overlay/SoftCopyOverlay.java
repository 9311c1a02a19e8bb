package com.torvibex.app.ext.softcopy.overlay;

import com.torvibex.app.ext.softcopy.control.ControlPanel;
import com.torvibex.app.ext.softcopy.control.SoftCopyPreferencesPanel;
import com.torvibex.app.ext.softcopy.model.SoftCopyObject;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.message.Message;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Draws the softcopy objects on the map (a square at each camera with a tick along the pan of the
 * photo, the left photo of the pair red, the right one blue) and picks the photo pair: a click
 * within the near margin (pixels) of a camera takes it as the left photo, a second click on
 * another camera of the same flight direction as the right one; a click on a camera of another
 * direction, or after a full pair, starts a new pair.
 */
public final class SoftCopyOverlay extends MouseAdapter implements I_ViewportOverlay {

    private static final int HALF_SIZE = 4;
    private static final int TICK = 12;
    private static final Color COLOR_PHOTO = Color.YELLOW;
    private static final Color COLOR_LEFT = Color.RED;
    private static final Color COLOR_RIGHT = Color.BLUE;

    private final ControlPanel controlPanel;
    private SoftCopyObject left;
    private SoftCopyObject right;

    /**
     * Create the overlay and put it on the map of the desktop.
     *
     * @param controlPanel The control panel of the softcopy.
     */
    public SoftCopyOverlay(ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
        I_ViewportComponent map = controlPanel.getDesktop().getViewportComponent2D();
        map.addOverlay(this);
        map.getComponent().addMouseListener(this);
    }

    /**
     * @return The left photo of the pair being picked, or null.
     */
    public SoftCopyObject getLeft() {
        return left;
    }

    /**
     * @return The right photo of the pair being picked, or null.
     */
    public SoftCopyObject getRight() {
        return right;
    }

    /**
     * Pick the softcopy object nearest to a point of the map component, within the near margin.
     *
     * @param x X of the point (component pixels).
     * @param y Y of the point (component pixels).
     * @return The object, or null when none is near enough.
     */
    public SoftCopyObject pick(double x, double y) {
        I_ViewportComponent map = controlPanel.getDesktop().getViewportComponent2D();
        String crs = map.getViewDefinition().getCRS();
        SoftCopyObject nearest = null;
        double best = controlPanel.getNearMargin();
        for (SoftCopyObject object : controlPanel.getSoftCopyObjects()) {
            Coordinate c = position(object, crs);
            Point2D.Double p = map.systemToComponent(new Point2D.Double(c.getX(), c.getY()));
            double distance = p.distance(x, y);
            if (distance <= best) {
                best = distance;
                nearest = object;
            }
        }
        return nearest;
    }

    /**
     * Take a picked photo into the pair and give the pair to the control panel.
     *
     * @param picked The picked photo.
     */
    public void select(SoftCopyObject picked) {
        /* A pair is two photos of one flight direction (against the reference pan). */
        double referencePan = controlPanel.getReferencePan();
        boolean sameStrip = left != null && picked != left
                && Objects.equals(left.getDirection(referencePan), picked.getDirection(referencePan));
        if (left == null || right != null || !controlPanel.getSoftCopyObjects().contains(left) || (picked != left && !sameStrip)) {
            left = picked;
            right = null;
        } else if (picked != left) {
            right = picked;
        }
        controlPanel.setPhotoPair(left, right);
        controlPanel.getDesktop().getViewportComponent2D().render();
    }

    @Override
    public void mouseClicked(MouseEvent event) {
        SoftCopyObject picked = pick(event.getX(), event.getY());
        if (picked != null) {
            select(picked);
        }
    }

    private static Coordinate position(SoftCopyObject object, String crs) {
        return crs == null ? object.getPosition().getCoordinate() : object.getPosition().transformTo(crs).getCoordinate();
    }

    @Override
    public void renderViewportOverlay(Graphics2D graphics, ViewDefinition viewDefinition, TreeMap<String, Object> providers) {
        ArrayList<SoftCopyObject> objects = controlPanel.getSoftCopyObjects();
        if (objects == null || objects.isEmpty()) {
            return;
        }
        try {
            boolean showIds = SoftCopyPreferencesPanel.isShowPhotoIds(controlPanel.getDesktop().getPreferenceManager());
            AffineTransform systemToRender = viewDefinition.getWorkSet().getSystemToRenderTransform();
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.setStroke(new BasicStroke(2f));
            for (SoftCopyObject object : objects) {
                /* The camera on the map. */
                Coordinate c = position(object, viewDefinition.getCRS());
                Point2D.Double p = new Point2D.Double();
                systemToRender.transform(new Point2D.Double(c.getX(), c.getY()), p);
                int x = (int) Math.round(p.getX());
                int y = (int) Math.round(p.getY());
                graphics.setColor(object == left ? COLOR_LEFT : object == right ? COLOR_RIGHT : COLOR_PHOTO);
                graphics.drawRect(x - HALF_SIZE, y - HALF_SIZE, 2 * HALF_SIZE, 2 * HALF_SIZE);
                /* The tick along the pan (clockwise from north, north up). */
                double angle = Math.toRadians(object.getPan());
                graphics.drawLine(x, y, x + (int) Math.round(TICK * Math.sin(angle)), y - (int) Math.round(TICK * Math.cos(angle)));
                if (showIds) {
                    graphics.drawString(object.getPhotoId(), x + HALF_SIZE + 2, y - HALF_SIZE - 2);
                }
            }
        } catch (Exception e) {
            Message.printError("SoftCopyOverlay", e, "Error while drawing the softcopy objects");
        }
    }
}
