package com.torvibex.app.ext.floorplan_builder;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.render.ViewClip;
import com.torvibex.orbit.core.render.ViewClipBox;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.buffer.ViewBuffer;
import com.torvibex.orbitx.uif.viewer.Viewer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Shows the reference view of the side bar: a side elevation of the point cloud along the
 * floor plan axis. While the view is clipped by height, the clip level is drawn across it as a
 * line, with the clip thickness as a band, so that the user sees which floor is cut.
 */
final class ReferenceViewPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /** Colour of the clip level and its band. */
    private static final Color CLIP_COLOR = Color.RED;

    private final FloorplanBuilderSideBar sideBar;
    private BufferedImage image;

    /**
     * @param sideBar The side bar whose reference view and viewer clip are shown.
     */
    ReferenceViewPanel(FloorplanBuilderSideBar sideBar) {
        this.sideBar = sideBar;
        setOpaque(true);
    }

    /**
     * Sets the rendered reference view.
     *
     * @param image The image, rendered at the size of the panel, or null for none.
     */
    void setImage(BufferedImage image) {
        this.image = image;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (image == null) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.drawImage(image, 0, 0, null);
            paintClipLevel(g2);
        } finally {
            g2.dispose();
        }
    }

    /** Draws the height clip of the viewer, projected into the reference view. */
    private void paintClipLevel(Graphics2D g2) {
        ViewBuffer buffer = sideBar.getReferenceBuffer();
        Viewer viewer = sideBar.getViewer3D();
        if (buffer == null || viewer == null) {
            return;
        }
        ViewClip clip = viewer.getViewClip();
        if (!(clip instanceof ViewClipBox)) {
            return;
        }
        SpatialBox box = ((ViewClipBox) clip).getBox();
        ViewProjection projection = buffer.getDefinition().getProjection();
        OPoint3D origin = box.getOrigin();
        /* The level and the two faces of the slab, half the thickness above and below it. */
        Integer level = pixelRow(projection, origin, 0.0);
        Integer top = pixelRow(projection, origin, box.getSizeZ());
        Integer bottom = pixelRow(projection, origin, -box.getSizeZ());
        if (level == null) {
            return;
        }
        g2.setColor(CLIP_COLOR);
        if (top != null && bottom != null) {
            int y0 = Math.min(top, bottom);
            int h = Math.max(1, Math.abs(bottom - top));
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25f));
            g2.fillRect(0, y0, getWidth(), h);
            g2.setComposite(AlphaComposite.SrcOver);
        }
        g2.drawLine(0, level, getWidth(), level);
    }

    /**
     * @return The pixel row of a point moved vertically by dz in the reference view, or null
     *         when it is outside the projection.
     */
    private static Integer pixelRow(ViewProjection projection, OPoint3D point, double dz) {
        OPoint3D pixel = OPoint3D.create();
        if (!projection.worldToPixel(point.move(0.0, 0.0, dz), pixel)) {
            return null;
        }
        return (int) Math.round(pixel.getY());
    }

}
