package com.torvibex.app.ext.panorama.client.overlay;

import com.torvibex.app.ext.panorama.client.PanoramaPhotoData;
import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.client.PhotoSpatialViewer;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.util.HashSet;
import java.util.TreeMap;

/**
 * Draws on a photo viewer the name and time of the photo shown (when the view information is
 * on), and a label when no image was found for the photo of the viewer.
 */
public final class ParameterOverlay implements I_ViewportOverlay {
    private final PanoramaViewer panoramaViewer;
    private final PhotoSpatialViewer viewer;
    private final RenderParameters renderParameters;

    /**
     * Create the parameter overlay of a viewer.
     * @param panoramaViewer the panorama viewer
     * @param viewer the viewer the overlay is drawn on
     * @param renderParameters the parameters shared by the overlays of the panorama viewer
     */
    public ParameterOverlay(PanoramaViewer panoramaViewer, PhotoSpatialViewer viewer, RenderParameters renderParameters) {
        this.panoramaViewer = panoramaViewer;
        this.viewer = viewer;
        this.renderParameters = renderParameters;
    }

    /**
     * Get the text line of the photo shown: its name and, when known, its time.
     * @return the line, or null without photo
     */
    final String getPhotoLine() {
        PanoramaPhotoData photoData = viewer.getPhotoData();
        if (photoData == null || photoData.getPhoto() == null) {
            return null;
        }
        String line = photoData.getPhotoName();
        if (line == null) {
            line = photoData.getPhotoId();
        }
        try {
            String time = photoData.getProject().getTimestamp(photoData.getPhoto());
            if (time != null && time.length() != 0) {
                line = line + "  " + time;
            }
        } catch (Exception exception) {
            Message.printError("ParameterOverlay", exception, "Error while getting the photo time");
        }
        return line;
    }

    @Override
    public final void renderViewportOverlay(Graphics2D g, ViewDefinition view, TreeMap<String, Object> params) {
        Boolean forPrint = (params == null) ? null : (Boolean) params.get("ForPrint");
        if (forPrint != null && forPrint.booleanValue() && !panoramaViewer.isVisibleOnSnapshot(params)) {
            return;
        }
        int height = view.getViewHeight();
        if (renderParameters.hasRenderLabelNoImageFound("" + viewer.getViewerId())) {
            drawLabel(g, Settings.getLanguage("ext_panorama.viewer.no_image_found", "No image found"), 3, height / 2, Color.RED);
        }
        if (!renderParameters.isVisible()) {
            return;
        }
        String line = getPhotoLine();
        if (line != null) {
            drawLabel(g, line, 3, height - 16, renderParameters.getColor());
        }
    }

    /* A text on a half transparent black band. */
    private void drawLabel(Graphics2D g, String text, int x, int y, Color color) {
        Composite oldComposite = g.getComposite();
        Font font = renderParameters.getFont();
        int width = (int) font.getStringBounds(text, new FontRenderContext(null, false, false)).getWidth() + 8;
        g.setComposite(renderParameters.getComposite());
        g.setColor(Color.BLACK);
        g.fillRect(x - 3, y, width, 16);
        g.setComposite(oldComposite);
        g.setColor(color);
        g.setFont(font);
        g.drawString(text, x, y + 12);
    }

    /**
     * Parameters of the parameter overlays of a panorama viewer.
     */
    public static final class RenderParameters {
        /** The information is hidden until setVisible(true). */
        private boolean visible = false;
        private Color color = Color.GREEN;
        private Font font = new Font("Courier", Font.PLAIN, 12);
        private AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
        /** Ids of the viewers whose photo has no image. */
        private final HashSet<String> noImageFound = new HashSet<String>();

        public final boolean isVisible() {
            return visible;
        }

        public final void setVisible(boolean visible) {
            this.visible = visible;
        }

        public final Color getColor() {
            return color;
        }

        public final Font getFont() {
            return font;
        }

        public final AlphaComposite getComposite() {
            return composite;
        }

        /**
         * Show the "no image found" label on a viewer.
         * @param viewerId id of the viewer
         */
        public final synchronized void addRenderLabelNoImageFound(String viewerId) {
            noImageFound.add(viewerId);
        }

        /**
         * Remove the "no image found" label of a viewer.
         * @param viewerId id of the viewer
         */
        public final synchronized void clearRenderLabelNoImageFound(String viewerId) {
            noImageFound.remove(viewerId);
        }

        /**
         * Tell if a viewer shows the "no image found" label.
         * @param viewerId id of the viewer
         * @return true when it does
         */
        public final synchronized boolean hasRenderLabelNoImageFound(String viewerId) {
            return noImageFound.contains(viewerId);
        }
    }
}
