package com.torvibex.orbitx.uif.viewer.cursor;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.rendergl.geomodel.GeometryModelLayer;
import com.torvibex.orbit.core.rendergl.geomodel.TextureModel;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.display.BasicViewComponent;
import com.torvibex.tool.image.tile.RGBTileImage;
import com.torvibex.tool.image.tile.RGBTileImageSet;
import com.torvibex.tool.image.util.ImageLoader;
import org.junit.jupiter.api.Test;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * The cursor of a GL map finds the place under it on the ground of images that the frame shows.
 */
class GLFrameCursorTest {

    @Test
    void cursorFindsTheGroundOfAGLFrame() throws Exception {
        /* A 64 x 64 m image at (500000, 5500000), drawn as the ground of a GL viewer. */
        final BufferedImage source = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        ImageLoader loader = new ImageLoader(new Rectangle(0, 0, 64, 64), null) {
            @Override
            protected BufferedImage decode() {
                return source;
            }
        };
        AffineTransform geo = new AffineTransform(1, 0, 0, -1, 500000, 5500064);
        RGBTileImageSet imageSet = new RGBTileImageSet("ground.png", new RGBTileImage(0, loader, "image/png", 64, 64, geo));
        TextureModel textureModel = new TextureModel(TextureModel.TYPE_COLOR, "ground.png", imageSet, "32631", geo);
        MapViewer viewer = new MapViewer(new Properties());
        viewer.getViewLayerList().addBasemapLayers(Arrays.asList(
            new GeometryModelLayer(viewer, "ground.png", textureModel.createPlaneModel("test"), textureModel, null)));
        BasicViewComponent component = new BasicViewComponent(viewer, true);
        viewer.setViewComponent(component);
        component.setSize(128, 128);
        /* 40 m above the image, looking north 85 degrees down. */
        viewer.setViewPositionAndAngles("32631", new OPoint3D(500032, 5500028, 40, false), 0.0, -85.0, 0.0, 60.0, false);
        component.renderCurrentView();
        /* The cursor at the pixel of the middle of the image finds that place. */
        ViewProjection projection = component.getDisplayViewProjection();
        OPoint3D pixel = OPoint3D.create();
        projection.worldToPixel(new OPoint3D(500032, 5500032, 0, false), pixel);
        ViewCursorPosition position = viewer.getViewCursor().calculatePosition((int)pixel.getX(), (int)pixel.getY());
        assertNotNull(position, "no position under the cursor");
        assertEquals(500032, position.getPosition().getX(), 1.0);
        assertEquals(5500032, position.getPosition().getY(), 1.0);
        assertEquals(0, position.getPosition().getZ(), 0.1);
    }
}
