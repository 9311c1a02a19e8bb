package com.torvibex.orbit.core.rendergl.geomodel;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.ViewRasterParallel;
import com.torvibex.orbit.core.render.ViewRasterPerspective;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.layer.ViewLayerList;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.image.tile.RGBTileImage;
import com.torvibex.tool.image.tile.RGBTileImageSet;
import com.torvibex.tool.image.tile.TileData;
import com.torvibex.tool.image.tile.TiledImage;
import com.torvibex.tool.image.util.ImageLoader;
import com.torvibex.tool.promise.APromise;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/**
 * A georeferenced image drawn as a texture on a plane model, seen from straight above and in
 * perspective, and a tiled image of eight levels seen tilted close to the ground.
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

    /** A renderer drawing the quadrants image, pixels of a size in meters with row 0 at the north edge 5500000 + 64 pixels. */
    private static ViewRenderManager quadrantsRenderer(double pixel) throws Exception {
        final BufferedImage source = quadrants();
        ImageLoader loader = new ImageLoader(new Rectangle(0, 0, 64, 64), null) {
            @Override
            protected BufferedImage decode() {
                return source;
            }
        };
        AffineTransform geo = new AffineTransform(pixel, 0, 0, -pixel, 500000, 5500000 + 64 * pixel);
        RGBTileImageSet imageSet = new RGBTileImageSet("quadrants.png", new RGBTileImage(0, loader, "image/png", 64, 64, geo));
        TextureModel textureModel = new TextureModel(TextureModel.TYPE_COLOR, "quadrants.png", imageSet, CRS, geo);
        GeometryModelLayer layer = new GeometryModelLayer(null, "quadrants.png", textureModel.createPlaneModel("test"), textureModel, null);
        ViewLayerList layers = new ViewLayerList();
        layers.addBasemapLayers(java.util.Arrays.asList(layer));
        return new ViewRenderManager(null, layers);
    }

    /** Render frames until the image tiles, which load in the background, are in at a pixel. */
    private static BufferedImage render(ViewRenderManager manager, ViewDefinition view, int x, int y) throws Exception {
        BufferedImage frame = manager.render(view, 128, 128);
        for (int i = 0; i < 50 && frame.getRGB(x, y) == Color.BLACK.getRGB(); i++) {
            Thread.sleep(100);
            frame = manager.render(view, 128, 128);
        }
        return frame;
    }

    /** The quadrants land on the screen where their world positions are. */
    @Test
    void imageIsDrawnInPlace() throws Exception {
        ViewRenderManager manager = quadrantsRenderer(1.0);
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
        BufferedImage frame = render(manager, view, pixels[0][0], pixels[0][1]);
        for (int q = 0; q < 4; q++)
            assertEquals(colors[q].getRGB(), frame.getRGB(pixels[q][0], pixels[q][1]), "quadrant " + q);
        // Outside the image the background stays.
        assertEquals(Color.BLACK.getRGB(), frame.getRGB(5, 5));
    }

    /**
     * Seen aslant in perspective, from close by and from more than 5 km away, the image is drawn
     * over the whole of its outline, with its corners in place. (The texture is mapped by an affine
     * map per triangle, without perspective correction, so inside it may be off by some meters.)
     */
    @Test
    void imageIsDrawnInPlaceInPerspective() throws Exception {
        // 20 m south of the image and 40 m up, looking north 45 degrees down; 5 km south and 6 km up.
        ViewProjection[] projections = {
            new ViewProjection(new OPoint3D(500032, 5499980, 40, false), CRS, 0.0, -45.0, 0.0,
                new ViewRasterPerspective(64, 128, 128, 64, 64, 1.0)),
            new ViewProjection(new OPoint3D(500032, 5495032, 6000, false), CRS, 0.0, -Math.toDegrees(Math.atan2(6000, 5000)), 0.0,
                new ViewRasterPerspective(12800, 128, 128, 64, 64, 1.0))
        };
        double[][] corners = {{500002, 5500062}, {500062, 5500062}, {500002, 5500002}, {500062, 5500002}};
        Color[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};
        for (ViewProjection projection : projections) {
            ViewRenderManager manager = quadrantsRenderer(1.0);
            ViewDefinition view = ViewDefinition.createFromProjection(projection);
            OPoint3D pixel = OPoint3D.create();
            projection.worldToPixel(new OPoint3D(500016, 5500048, 0, false), pixel);
            BufferedImage frame = render(manager, view, (int)pixel.getX(), (int)pixel.getY());
            String from = " seen from " + projection.getOrigin();
            for (int q = 0; q < 4; q++) {
                projection.worldToPixel(new OPoint3D(corners[q][0], corners[q][1], 0, false), pixel);
                assertEquals(colors[q].getRGB(), frame.getRGB((int)pixel.getX(), (int)pixel.getY()), "corner " + q + from);
            }
            /* No part of the image is left black. */
            for (int i = 0; i <= 15; i++) {
                for (int j = 0; j <= 15; j++) {
                    projection.worldToPixel(new OPoint3D(500002 + 4 * i, 5500002 + 4 * j, 0, false), pixel);
                    assertNotEquals(Color.BLACK.getRGB(), frame.getRGB((int)pixel.getX(), (int)pixel.getY()), "point " + i + "," + j + from);
                }
            }
        }
    }

    /**
     * 120 m above the middle of one 2.56 km tile, looking north 75 degrees down, the ground is drawn
     * on both sides of the view, though the tile reaches behind the viewer.
     */
    @Test
    void closeViewOverLargeTileDrawsGround() throws Exception {
        ViewRenderManager manager = quadrantsRenderer(40.0);
        ViewProjection projection = new ViewProjection(new OPoint3D(501280, 5501280, 120, false), CRS, 0.0, -75.0, 0.0,
            new ViewRasterPerspective(64, 128, 128, 64, 64, 1.0));
        BufferedImage frame = render(manager, ViewDefinition.createFromProjection(projection), 4, 64);
        assertEquals(Color.RED.getRGB(), frame.getRGB(4, 64), "west");
        assertEquals(Color.GREEN.getRGB(), frame.getRGB(123, 64), "east");
    }

    /**
     * 20 m above an 8 km image of eight levels (64 pixel tiles, 1 m pixels at level 0, each level
     * one colour), looking north 10 degrees down with the horizon in view, the ground at the bottom
     * of the view is drawn from level 0, and no ground below the horizon is left black.
     */
    @Test
    void tiltedCloseViewDrawsFineLevelNearTheViewer() throws Exception {
        final AffineTransform geo = new AffineTransform(1, 0, 0, -1, 500000, 5508192);
        final TiledImage[] levels = new TiledImage[8];
        for (int l = 0; l < levels.length; l++) {
            final Color color = Color.getHSBColor(l / 8f, 1f, 1f);
            AffineTransform levelGeo = new AffineTransform(geo);
            levelGeo.scale(1 << l, 1 << l);
            levels[l] = new TiledImage(l, 8192 >> l, 8192 >> l, 64, 64, levelGeo) {
                @Override
                public APromise<TileData> readTileDataAsync(int tileX, int tileY, int tileCount) {
                    return APromise.promise(new TileData(tileX, tileY, new ImageLoader[] {new ImageLoader(new Rectangle(0, 0, 64, 64), null) {
                        @Override
                        protected BufferedImage decode() {
                            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                            Graphics2D g = image.createGraphics();
                            g.setColor(color);
                            g.fillRect(0, 0, 64, 64);
                            g.dispose();
                            return image;
                        }
                    }}));
                }

                @Override
                public SampleValue[] getMinMaxRasterSample(TileData data, int tileIndex) {
                    return null;
                }
            };
        }
        RGBTileImageSet imageSet = new RGBTileImageSet("levels.png", null) {
            @Override
            public int getTiledImageCount() {
                return levels.length;
            }

            @Override
            public TiledImage getTiledImage(int imagePos) {
                return levels[imagePos];
            }
        };
        TextureModel textureModel = new TextureModel(TextureModel.TYPE_COLOR, "levels.png", imageSet, CRS, geo);
        ViewLayerList layers = new ViewLayerList();
        layers.addBasemapLayers(java.util.Arrays.asList(new GeometryModelLayer(null, "levels.png", textureModel.createPlaneModel("test"), textureModel, null)));
        ViewRenderManager manager = new ViewRenderManager(null, layers);
        // A 90 degree wide view; the horizon is at row 48 - 128 * tan(10 degrees), about 25.
        ViewDefinition view = ViewDefinition.createFromProjection(new ViewProjection(new OPoint3D(503000, 5503000, 20, false), CRS, 0.0, -10.0, 0.0,
            new ViewRasterPerspective(1.0, 256, 96, 128, 48, 1.0 / 128)));
        /* The finer levels load one after the other. */
        BufferedImage frame = manager.render(view, 256, 96);
        for (int i = 0; i < 100 && frame.getRGB(128, 94) != Color.RED.getRGB(); i++) {
            Thread.sleep(100);
            frame = manager.render(view, 256, 96);
        }
        assertEquals(Color.RED.getRGB(), frame.getRGB(128, 94), "bottom of the view");
        for (int y = 28; y < 96; y += 4)
            for (int x = 0; x < 256; x += 4)
                assertNotEquals(Color.BLACK.getRGB(), frame.getRGB(x, y), "pixel " + x + "," + y);
    }
}
