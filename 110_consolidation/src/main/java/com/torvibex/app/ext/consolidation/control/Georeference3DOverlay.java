package com.torvibex.app.ext.consolidation.control;

import com.torvibex.app.ext.mapping.util.GeoreferenceObject;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.util.List;
import java.util.TreeMap;

/**
 * Shows the georeference of a Mapping Resource in the 2D and 3D views: each source point (red),
 * the target point it is moved to (green) and a line between them. The overlay adds itself to
 * the views when made and leaves them with {@link #removeThisOverlay()}.
 */
public final class Georeference3DOverlay implements I_ViewportOverlay {

    /* Size (pixels) of the point marks. */
    private static final double MARK = 8.0;

    private final I_ViewportComponent viewport2D;
    private final ViewerComponent viewer3D;
    private final GeoreferenceObject georeference;

    /**
     * Makes the overlay and shows it in the views.
     *
     * @param viewport2D   The 2D view, or null.
     * @param viewer3D     The 3D view, or null.
     * @param georeference The georeference shown.
     */
    public Georeference3DOverlay(I_ViewportComponent viewport2D, ViewerComponent viewer3D, GeoreferenceObject georeference) {
        this.viewport2D = viewport2D;
        this.viewer3D = viewer3D;
        this.georeference = georeference;
        if (viewport2D != null) {
            viewport2D.addOverlay(this);
            viewport2D.render();
        }
        if (viewer3D != null) {
            viewer3D.addOverlay(this);
            viewer3D.render(true);
        }
    }

    /**
     * Removes the overlay from the views.
     */
    public void removeThisOverlay() {
        if (viewport2D != null) {
            viewport2D.removeOverlay(this);
            viewport2D.render();
        }
        if (viewer3D != null) {
            viewer3D.removeOverlay(this);
            viewer3D.render(true);
        }
    }

    @Override
    public void renderViewportOverlay(Graphics2D g, ViewDefinition viewDefinition, TreeMap<String, Object> providers) {
        List<Coordinate> sources = georeference.getSourceList();
        List<Coordinate> targets = georeference.getTargetList();
        if (sources == null || targets == null) {
            return;
        }
        ViewProjection projection = viewDefinition.getProjection();
        CRSTransform toView = new CRSTransform(georeference.getCRS(), projection.getCRS());
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setStroke(new BasicStroke(2.0f));
        int count = Math.min(sources.size(), targets.size());
        for (int i = 0; i < count; i++) {
            /* A pair is drawn when both of its points are in view. */
            OPoint3D source = toPixel(projection, toView, sources.get(i));
            OPoint3D target = toPixel(projection, toView, targets.get(i));
            if (source == null || target == null) {
                continue;
            }
            g.setColor(Color.YELLOW);
            g.draw(new Line2D.Double(source.getX(), source.getY(), target.getX(), target.getY()));
            g.setColor(Color.RED);
            g.fill(new Ellipse2D.Double(source.getX() - MARK / 2, source.getY() - MARK / 2, MARK, MARK));
            g.setColor(Color.GREEN);
            g.fill(new Ellipse2D.Double(target.getX() - MARK / 2, target.getY() - MARK / 2, MARK, MARK));
        }
    }

    /* The pixel of a point of the georeference, or null when it is not in view. */
    private static OPoint3D toPixel(ViewProjection projection, CRSTransform toView, Coordinate coordinate) {
        Coordinate c = toView.transform(coordinate);
        OPoint3D pixel = OPoint3D.create();
        if (!projection.worldToPixel(new OPoint3D(c.getX(), c.getY(), c.getZ(), false), pixel)) {
            return null;
        }
        return pixel;
    }
}
