package com.torvibex.app.ext.panorama.datatype;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.display.DisplayHotspot;
import com.torvibex.orbit.core.render.display.DisplayHotspotHandler;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbit.core.render.display.DisplayHotspotRectangle;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.graphics.ViewOverlay;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Map;
import java.util.TreeMap;

/**
 * Overlay that shows a "close" button in the top right corner of a photo viewer; a click steps
 * out of the image shown (an additional planar photo, a same-group panorama, then the panorama).
 */
final class CloseButtonOverlay implements DisplayHotspotHandler, ViewOverlay {
    /** Size of the button in pixels. */
    static final int SIZE = 24;
    /** Margin to the corner in pixels. */
    private static final int MARGIN = 4;

    /** Layer whose image is closed on click. */
    private final LayerPanorama layer;
    /** Cursor on mouse over. */
    private final Cursor cursor;

    CloseButtonOverlay(LayerPanorama layer) {
        this.layer = layer;
        this.cursor = new Cursor(Cursor.HAND_CURSOR);
    }

    @Override
    public final void renderViewportOverlay(Graphics2D g2D, ViewDefinition viewDefinition, TreeMap<String, Object> overlayParams) {
        renderOverlay(new ViewGraphics(g2D), viewDefinition, overlayParams);
    }

    @Override
    public final void renderOverlay(ViewGraphics g, ViewDefinition viewDefinition, Map<String, Object> overlayParams) {
        int x = viewDefinition.getViewWidth() - SIZE - MARGIN;
        int y = MARGIN;
        /* A dark rounded square with a white cross. */
        g.setColor(new Color(0, 0, 0, 160));
        g.fillShape(new RoundRectangle2D.Double(x, y, SIZE, SIZE, 8, 8));
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.drawShape(new Line2D.Double(x + 7, y + 7, x + SIZE - 7, y + SIZE - 7));
        g.drawShape(new Line2D.Double(x + SIZE - 7, y + 7, x + 7, y + SIZE - 7));
        DisplayHotspotList hotspotList = (overlayParams == null) ? null : (DisplayHotspotList) overlayParams.get("HotspotList");
        if (hotspotList != null) {
            hotspotList.add(new DisplayHotspotRectangle(this, "close", 0.0, null, x, y, SIZE, SIZE));
        }
    }

    @Override
    public final boolean hasCursor(DisplayHotspot hotspot) {
        return true;
    }

    @Override
    public final Cursor getCursor(DisplayHotspot hotspot) {
        return cursor;
    }

    @Override
    public final void mouseEntered(DisplayHotspot hotspot, MouseEvent e) {
    }

    @Override
    public final void mouseExited(DisplayHotspot hotspot, MouseEvent e) {
    }

    @Override
    public final void mouseMoved(DisplayHotspot hotspot, MouseEvent e) {
    }

    @Override
    public final boolean acceptsClick(DisplayHotspot hotspot, MouseEvent e) {
        return true;
    }

    @Override
    public final void doClick(DisplayHotspot hotspot, MouseEvent e) {
        layer.stepOutOfCurrentImage();
    }
}
