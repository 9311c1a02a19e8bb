package com.torvibex.orbitx.uif.printlayout.content;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.printlayout.PrintBlock;
import com.torvibex.tool.Numbers;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.TreeMap;

/**
 * A map printed from a viewport: its layers as they were when the print was prepared, the
 * viewport overlays, and the view of a {@link PrintView}. The map is drawn at the resolution of
 * the page (at least 300 dots per inch on paper).
 */
public final class ViewportPrintBlock extends PrintBlock {

    /** The resolution of printed maps in pixels per millimetre (300 dots per inch) */
    private static final double PRINT_PIXELS_PER_MM = 300 / 25.4;
    /** The largest side of the map image in pixels */
    private static final int MAX_PIXELS = 10000;

    private final I_Viewport viewport;
    private final boolean portrait;
    private final PrintView printView;
    private final LayerList layerList;
    private I_ViewportOverlay[] overlays = new I_ViewportOverlay[0];
    private String scalePrefix;
    private TextPrintBlock scaleBlock;
    private double lastScale;

    /**
     * @param viewport the viewport printed
     * @param portrait true for the block of a portrait page, false for a landscape page
     */
    public ViewportPrintBlock(I_Viewport viewport, boolean portrait) {
        this.viewport = viewport;
        this.portrait = portrait;
        this.printView = new PrintView(viewport.getViewDefinition());
        this.layerList = viewport.getLayerList();
        this.lastScale = printView.getScale();
    }

    public I_Viewport getViewport() {
        return viewport;
    }

    /** Return true for the block of a portrait page. */
    public boolean isPortrait() {
        return portrait;
    }

    /** Get what the printed map shows. */
    public PrintView getPrintView() {
        return printView;
    }

    /** Get the layers printed: those of the viewport when the block was made. */
    public LayerList getLayerList() {
        return layerList;
    }

    /** Set the overlays drawn over the map (null for none). */
    public void setOverlays(I_ViewportOverlay[] overlays) {
        this.overlays = (overlays == null) ? new I_ViewportOverlay[0] : overlays;
    }

    /**
     * Let a text block show the scale of the printed map, as a prefix followed by "1:" and the
     * scale number.
     */
    public void setScaleText(String prefix, TextPrintBlock block) {
        this.scalePrefix = (prefix == null) ? "" : prefix;
        this.scaleBlock = block;
        updateScaleText();
    }

    /** Get the scale of the map as last drawn (or as prepared). */
    public double getScale() {
        return lastScale;
    }

    private void updateScaleText() {
        if (scaleBlock != null && lastScale > 0) {
            scaleBlock.setText(scalePrefix + "1:" + Numbers.doubleToString(1.0 / lastScale, 0));
        }
    }

    @Override
    protected double getContentHeight(double width) {
        // A map takes the height its page area gives it; stacked, it is as high as it is wide.
        return width;
    }

    @Override
    protected void renderContent(Graphics2D g, Rectangle2D area, boolean forPreview) throws Exception {
        /* Pixels per millimetre: those of the graphics, at least the print resolution on paper. */
        AffineTransform transform = g.getTransform();
        double pixelsPerMm = Math.sqrt(Math.abs(transform.getDeterminant()));
        if (!forPreview) {
            pixelsPerMm = Math.max(pixelsPerMm, PRINT_PIXELS_PER_MM);
        }
        pixelsPerMm = Math.min(pixelsPerMm, MAX_PIXELS / Math.max(area.getWidth(), area.getHeight()));
        int width = Math.max(1, (int) Math.ceil(area.getWidth() * pixelsPerMm));
        int height = Math.max(1, (int) Math.ceil(area.getHeight() * pixelsPerMm));

        /* The view of the map image. */
        ViewDefinition view = new ViewDefinition(width, height, 0, pixelsPerMm * 1000.0);
        view.setCRS(printView.getCRS());
        SpatialBounds focus = printView.getFocusArea();
        if (focus != null && focus.isValid()) {
            view.setBoxSystemArea(focus.getMinX(), focus.getMinY(), focus.getMaxX(), focus.getMaxY(),
                    printView.getOrientation());
        } else {
            view.setPointSystemArea(printView.getCenterX(), printView.getCenterY(), printView.getScale(),
                    printView.getOrientation());
        }
        lastScale = view.getScale();
        updateScaleText();

        /* Draw the layers and overlays, then the image over the area. */
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        viewport.render(new ViewGraphics(image), view, layerList);
        Graphics2D imageGraphics = image.createGraphics();
        try {
            for (I_ViewportOverlay overlay : overlays) {
                overlay.renderViewportOverlay(imageGraphics, view, new TreeMap<String, Object>());
            }
        } finally {
            imageGraphics.dispose();
        }
        AffineTransform place = AffineTransform.getTranslateInstance(area.getX(), area.getY());
        place.scale(1.0 / pixelsPerMm, 1.0 / pixelsPerMm);
        g.drawImage(image, place, null);
    }

}
