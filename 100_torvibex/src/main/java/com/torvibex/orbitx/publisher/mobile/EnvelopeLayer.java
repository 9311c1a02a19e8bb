/*
 * Map overlay that outlines the mobile project's envelope on the 2D view and labels it with the
 * project name. The GL hooks draw nothing: prepareToRender only stores the current view in a
 * reused request. render2D reads that view's projection, transforms the envelope into its CRS and
 * projects it to screen. It then paints the outline in the project color, faded by the
 * transparency setting and skipped outside the optional scale limits.
 */
package com.torvibex.orbitx.publisher.mobile;

import com.torvibex.orbit.core.datamodel.DataContentType;
import com.torvibex.orbit.core.datamodel.DataContentTypes;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.render.ObjectProjection;
import com.torvibex.orbit.core.render.ScaleRange;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.rendergl.FrameDefinition;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.layer.RenderRequest;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.tool.Colors;
import com.torvibex.tool.Fonts;
import com.torvibex.tool.awt.GraphicsWebCanvas2D;
import com.torvibex.tool.awt.WebCanvas2DUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class EnvelopeLayer extends ViewLayer {

    public static final String NAME = "Envelope";

    private MobileResourceView resourceView;
    private MobileProject project;
    private MapViewer viewer;
    /**
     * The constructor creates one request with an empty object block list, and every
     * prepareToRender call hands back that same object.
     */
    private RenderRequest renderRequest;

    /**
     * The layer transparency (0..1).
     */
    private double transparency;

    /**
     * Null means the outline is drawn at every scale.
     */
    private ScaleRange scaleLimits;

    public EnvelopeLayer(MobileResourceView resourceView, MapViewer viewer) {
        super();
        this.viewer = viewer;
        this.resourceView = resourceView;
        this.project = resourceView.getProject();
        this.renderRequest = new RenderRequest();
        this.renderRequest.objectBlocks = new ArrayList<>();
        this.transparency = 0;
    }

    /**
     * Zero, the constructor's value, means fully opaque.
     */
    public boolean hasTransparency() {
        return this.transparency > 0;
    }

    public void setTransparency(double transparency) {
        this.transparency = transparency;
    }

    @Override
    public String getResourceName() {
        return project.getLocation() + "/envelope";
    }

    public DataContentType getDataContentType() {
        return DataContentTypes.VECTOR_AREA;
    }

    @Override
    public CRSSpatialBounds getDataBounds() {
        return null;
    }

    public void doGarbageCollect(ViewRenderManager renderManager) {

    }

    public RenderRequest prepareToRender(FrameDefinition frameDefinition, GLGraphics glGraphics, ViewRenderManager renderManager, ViewDefinition viewDefinition, Transform3D transform) {
        // Only the view is refreshed; the rest of the request stays as the constructor set it.
        this.renderRequest.view = viewDefinition;
        return this.renderRequest;
    }

    public void render3D(GLGraphics glGraphics, ViewRenderManager renderManager, RenderRequest renderRequest) {

    }

    public void render2D(Graphics2D g2D, ViewRenderManager renderManager, RenderRequest renderRequest) {
        if (!this.isVisible()) {
            return;
        }
        ViewProjection viewProjection = renderRequest.view.getProjection();
        // Without a CRS on the projection there is no map to project into, so nothing is drawn.
        if (viewProjection.getCRS() == null) {
            // Unable to render (No map)
            return;
        }
        CRSSpatialBounds envelope = this.project.getEnvelope();
        if (envelope == null) {
            return;
        }
        // Project to screen
        envelope = envelope.transformTo(viewProjection.getCRS());
        SPath envelopePath = envelope.getBounds().getPath2D();
        SPath h2 = ObjectProjection.projectPath(envelopePath, null, viewProjection, false);
        // A null projection result ends painting with nothing drawn.
        if (h2 == null) {
            return;
        }
        Rectangle2D pathBounds = h2.getBounds2D();
        // Check scale range
        if (this.scaleLimits != null) {
            // The scale test runs after projection, so an out-of-range view still pays for the
            // transform before returning.
            ViewDefinition view = ViewDefinition.createFromProjection(viewProjection);
            if (!this.scaleLimits.isVisible(view)) {
                return;
            }
        }
        // Visible - Paint
        Color color = Colors.adjustAlpha(this.project.getResourceColor(), (int) Math.round((1.0 - this.transparency) * 255));
        g2D.setColor(color);
        g2D.setStroke(new BasicStroke(3));
        g2D.draw(h2);
        // Draw project name
        String projectName = this.project.getResource().name;
        Font nameFont = new Font("Arial", Font.PLAIN, 12);
        FontRenderContext frc = new FontRenderContext(null, false, false);
        // The text is measured with anti-aliasing and fractional metrics off, and its width is
        // used to centre the label.
        Rectangle2D bounds = Fonts.getStringBounds(projectName, nameFont, frc, g2D);
        double strWidth = bounds.getWidth();
        g2D.setColor(Color.WHITE);
        g2D.setFont(nameFont);
        GraphicsWebCanvas2D wc = new GraphicsWebCanvas2D(g2D);
        // When the web canvas is usable, the label gets a black glow of blur 4 with no offset.
        if (wc.isAvailable()) {
            wc.setShadowBlur(4);
            wc.setShadowOffset(0, 0);
            wc.setShadowColor(WebCanvas2DUtil.getColorRGB(Color.BLACK));
            // x subtracts half the text width so the label sits centred across the outline, and
            // the outline's centre y is used as the baseline.
            wc.drawString(projectName, (float) (pathBounds.getCenterX() - strWidth / 2), (float) (pathBounds.getCenterY()));
            // Blur is reset to 0 so later drawing on the same canvas is not shadowed.
            wc.setShadowBlur(0);
        } else {
            // Without the web canvas the label is drawn plainly, with coordinates rounded to whole
            // pixels.
            g2D.drawString(projectName, Math.round(pathBounds.getCenterX() - strWidth / 2), Math.round(pathBounds.getCenterY()));
        }
    }

    /**
     * Returns the scale limits.
     */
    public ScaleRange getScaleLimits() {
        return scaleLimits;
    }

    /**
     * Sets the scale limits.
     */
    public void setScaleLimits(ScaleRange scaleLimits) {
        this.scaleLimits = scaleLimits;
    }
}
