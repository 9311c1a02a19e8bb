package com.torvibex.orbit.core.rendergl.geomodel;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.ViewRasterParallel;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.layer.ViewLayerList;
import com.torvibex.tool.image.tile.RGBTileImage;
import com.torvibex.tool.image.tile.RGBTileImageSet;
import com.torvibex.tool.image.util.ImageLoader;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A georeferenced image drawn as a texture on a plane model, seen from straight above.
 */
class GeometryModelLayerTest {

    private static final String CRS = "32631";

    /** A 64 x 64 image: red, green / blue, white quadrants. */
    private static BufferedImage quadrants() {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};
        for (int q = 0; q < 4; q++) {
            g.setColor(colors[q]);
            g.fillRect((q % 2) * 32, (q / 2) * 32, 32, 32);
        }
        g.dispose();
        return image;
    }

    /** The quadrants land on the screen where their world positions are. */
    @Test
    void imageIsDrawnInPlace() throws Exception {
        final BufferedImage source = quadrants();
        ImageLoader loader = new ImageLoader(new Rectangle(0, 0, 64, 64), null) {
            @Override
            protected BufferedImage decode() {
                return source;
            }
        };
        // One meter pixels, row 0 at the north edge 5500064.
        AffineTransform geo = new AffineTransform(1, 0, 0, -1, 500000, 5500064);
        RGBTileImageSet imageSet = new RGBTileImageSet("quadrants.png", new RGBTileImage(0, loader, "image/png", 64, 64, geo));
        TextureModel textureModel = new TextureModel(TextureModel.TYPE_COLOR, "quadrants.png", imageSet, CRS, geo);
        GeometryModelLayer layer = new GeometryModelLayer(null, "quadrants.png", textureModel.createPlaneModel("test"), textureModel, null);
        ViewLayerList layers = new ViewLayerList();
        layers.addBasemapLayers(java.util.Arrays.asList(layer));
        ViewRenderManager manager = new ViewRenderManager(null, layers);
        manager.setRenderMode("2d");
        ViewProjection projection = new ViewProjection(new OPoint3D(500032, 5500032, 500, false), CRS, 0.0, -90.0, 0.0,
            new ViewRasterParallel(128, 128, 64, 64, 1.0));
        ViewDefinition view = ViewDefinition.createFromProjection(projection);
        double[][] centers = {{500016, 5500048}, {500048, 5500048}, {500016, 5500016}, {500048, 5500016}};
        Color[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};
        int[][] pixels = new int[4][2];
        for (int q = 0; q < 4; q++) {
            OPoint3D pixel = OPoint3D.create();
            projection.worldToPixel(new OPoint3D(centers[q][0], centers[q][1], 0, false), pixel);
            pixels[q][0] = (int)pixel.getX();
            pixels[q][1] = (int)pixel.getY();
        }
        // The image tiles load in the background; frames are drawn until they are in.
        BufferedImage frame = manager.render(view, 128, 128);
        for (int i = 0; i < 50 && frame.getRGB(pixels[0][0], pixels[0][1]) == Color.BLACK.getRGB(); i++) {
            Thread.sleep(100);
            frame = manager.render(view, 128, 128);
        }
        for (int q = 0; q < 4; q++)
            assertEquals(colors[q].getRGB(), frame.getRGB(pixels[q][0], pixels[q][1]), "quadrant " + q);
        // Outside the image the background stays.
        assertEquals(Color.BLACK.getRGB(), frame.getRGB(5, 5));
    }
}
