package com.torvibex.app.torvibex.tool.buffer;

import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.util.TreeMap;

/**
 * Draws a preview of buffer areas over a viewport: the areas of the objects of a dataset unit,
 * filled half transparent and outlined. The areas are taken to be in the CRS of the view.
 */
public class BufferOverlayRenderer implements I_ViewportOverlay {

    /** Fill of the preview areas. */
    private static final Color FILL_COLOR = new Color(255, 170, 60);
    /** Outline of the preview areas. */
    private static final Color OUTLINE_COLOR = new Color(200, 100, 0);

    /** The preview content (null draws nothing). */
    private volatile DataSetUnit dataSetUnit;

    /**
     * Set the areas to draw.
     * @param dataSetUnit the dataset unit holding the buffer areas (null for none)
     */
    public void setDataSetUnit(DataSetUnit dataSetUnit) {
        this.dataSetUnit = dataSetUnit;
    }

    @Override
    public void renderViewportOverlay(Graphics2D graphics, ViewDefinition viewDefinition, TreeMap<String, Object> providers) {
        DataSetUnit unit = dataSetUnit;
        if (unit == null || !viewDefinition.hasSystemArea()) {
            return;
        }
        AffineTransform systemToRender = viewDefinition.getWorkSet().getSystemToRenderTransform();

        /* Keep the caller's settings. */
        Paint oldPaint = graphics.getPaint();
        Composite oldComposite = graphics.getComposite();
        Stroke oldStroke = graphics.getStroke();

        for (Model model : unit.getModels()) {
            for (int i = 0; i < model.getObjectCount(); i++) {
                SpatialInformationObject object = model.getObject(i);
                if (!object.hasSpatialObject()) {
                    continue;
                }
                SPath path = object.getSpatialObject().getPath().copy(true);
                path.transformAffine(systemToRender);
                graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
                graphics.setPaint(FILL_COLOR);
                graphics.fill(path);
                graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
                graphics.setPaint(OUTLINE_COLOR);
                graphics.setStroke(new BasicStroke(2f));
                graphics.draw(path);
            }
        }

        graphics.setPaint(oldPaint);
        graphics.setComposite(oldComposite);
        graphics.setStroke(oldStroke);
    }
}
