/*
 * Checks how the annotation renderer draws a text annotation and what render bounds it gives a
 * callout. Each test builds its own 200 x 100 view of the world box (0,0)-(200,100) and an
 * AnnotationDataSet linked to no file. The first test paints the dataset into a white image
 * through the view's transform and counts blue pixels by region. The second asks the callout's
 * legend setup for its bounds and scales them back with the view's inverse scale.
 */
package com.torvibex.orbitx.uif.annotation;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Annotations drawn by the annotation renderer into an image. The view shows the box
 * (0,0)-(200,100) on 200 x 100 pixels, so (x, y) is pixel (x, 100 - y).
 */
class AnnotationRendererTest {

    @Test
    void scaledTextIsDrawnInItsColorAtItsPlace() throws Exception {
        ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);
        view.setBoxSystemArea(0, 0, 200, 100, 0.0);
        AnnotationDataSet annotations = new AnnotationDataSet(AnnotationStorage.linkToFile(null));
        // The text is anchored at world (50, 75), which is pixel (50, 25). The argument before the
        // view is null here, while the callout below passes a point.
        SpatialInformationObject text = annotations.createObject(401,
                SpatialPoint.create(CoordinateModel.CM_2D, new Coord2dDouble(50, 75)), "HH", null, view);
        Annotations.OUTLINE_COLOR.setColor(text, Color.BLUE);
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // A new TYPE_INT_RGB image starts all black, so it is filled white as a plain background
        // to count coloured pixels against.
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 100);
        // The view's system-to-device transform turns world (50, 75) into pixel (50, 25), where
        // the counting loop looks for the text.
        g.setTransform(view.getWorkSet().getSystemToDeviceTransform());
        AnnotationRenderer.renderDataSet(g, annotations, view);
        g.dispose();

        /* Blue pixels stand near pixel (50, 25) and nowhere far from it. */
        int near = 0;
        int far = 0;
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 200; x++) {
                int c = image.getRGB(x, y) & 0xFFFFFF;
                // A pixel counts as blue when its blue byte exceeds its red byte by more than 60.
                // Pure blue gives 255 - 0 = 255 and counts; white and black give 0 and do not. An
                // antialiased edge counts only where it is still mostly blue.
                if ((c & 0xFF) - ((c >> 16) & 0xFF) > 60) {
                    // The near window is x 21 to 79 and y 6 to 44 around pixel (50, 25).
                    if (Math.abs(x - 50) < 30 && Math.abs(y - 25) < 20) {
                        near++;
                    } else {
                        far++;
                    }
                }
            }
        }
        // Two glyphs drawn in blue easily give more than 10 pixels, so a low count means nothing
        // was drawn.
        assertTrue(near > 10, "text not drawn: " + near);
        assertTrue(far == 0, "text drawn elsewhere: " + far);
    }

    @Test
    void calloutBoundsHoldItsBoxAndItsPoint() throws Exception {
        ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);
        view.setBoxSystemArea(0, 0, 200, 100, 0.0);
        AnnotationDataSet annotations = new AnnotationDataSet(AnnotationStorage.linkToFile(null));
        SpatialInformationObject callout = annotations.createObject(403,
                SpatialPoint.create(CoordinateModel.CM_2D, new Coord2dDouble(50, 25)), "HH",
                new Point2D.Double(100, 50), view);
        // The callout point (100, 50) puts the box at (150, 75), which matches the anchor (50, 25)
        // moved by (100, 50). The bounds must cover both the box and the anchor.
        SpatialBounds bounds = annotations.getLegendSetup(callout).getViewRenderBounds(view,
                annotations.getDataSet(), annotations.getModelDefinition(callout), callout)
                .getSpatialBounds(view.getInverseScale());

        /* The box stands at (150, 75), the point it points to is (50, 25). */
        assertTrue(bounds.containsXY(150, 75) && bounds.containsXY(50, 25), "bounds " + bounds);
        // These upper limits keep the bounds from being padded far past the box, within 30 units
        // to its right and below the top of the view.
        assertTrue(bounds.getMaxX() < 180 && bounds.getMaxY() < 100, "bounds " + bounds);
    }
}
