package com.torvibex.orbitx.publisher.volume;

import com.torvibex.orbit.core.coordinate.system.Transform;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ObjectProjection;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.TreeMap;

/**
 * This class renders an overlay that displays the volume fence when
 * it is defined and should be shown.
 *
 */
public final class VolumeOverlay implements I_ViewportOverlay
{
    /**
     * Fence and visibility flag are read from the manager on every render, so nothing is cached
     * here.
     */
    private VolumeManager volumeManager;



    /**
     * Constructor
     * @param volumeManager The volume manager providing the fence.
     */
    public VolumeOverlay(final VolumeManager volumeManager) {
        this.volumeManager = volumeManager;
    }



    /**
     * Render the fence.
     *
     * @param g The Graphics2D to use while rendering.
     * @param viewDefinition The view definition to render to.
     * @param renderConfiguration The current render configuration used by the viewer.
     */
    @Override
    public void renderViewportOverlay(Graphics2D g, ViewDefinition viewDefinition, TreeMap<String, Object> renderConfiguration) {
        // Both checks must pass. hasFence also ensures getFence below returns a non-null path.
        if (!volumeManager.getShowFence()) {
            // The fence shouldn't be shown...
            return;
        }
        if (!volumeManager.hasFence()) {
            // No fence defined...
            return;
        }
        // Get the projection to use...
        final ViewProjection projection = viewDefinition.getProjection();
        // Get the fence to draw...
        final String measuredSpatialObjectCRS = volumeManager.getFenceCRS();
        final SPath measuredSpatialObjectPath = volumeManager.getFence();
        // The CRS transform below is applied to this copy, not to the manager's stored fence.
        SPath measureObjectProjectedPath = measuredSpatialObjectPath.copy(true);
        if (Transform.canTransform(measuredSpatialObjectCRS, projection.getCRS())) {
            // I can transform from source to destination CRS...
            measureObjectProjectedPath.transform(new CRSTransform(measuredSpatialObjectCRS, projection.getCRS()), false);
        } else {
            // I can't transform from source to destination CRS...
            measureObjectProjectedPath = null;
        }
        // Project in the current view...
        final SpatialObject spatialObject = ObjectProjection.projectSpatialObject(new SpatialArea(measureObjectProjectedPath), null, projection);
        if (spatialObject==null) {
            // Nothing to present...
            return;
        }
        measureObjectProjectedPath = spatialObject.getPath();
        // Colour, stroke and composite are saved and restored afterwards, so drawing after this
        // overlay is unaffected.
        final Color cColor = g.getColor();
        final Stroke cStroke = g.getStroke();
        final Composite cComposite = g.getComposite();
        g.setColor(Color.BLUE);
        g.setStroke(new BasicStroke(2));
        // Draws at full opacity whatever composite was active before.
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1));
        g.draw(measureObjectProjectedPath);
        g.setColor(cColor);
        g.setStroke(cStroke);
        g.setComposite(cComposite);
    }

}
