/*
 * Checks that rendering a photo from a view placed at the photo's own pose reproduces the photo.
 * The test draws a four-color image, encodes it as PNG, loads it into a multi-resolution texture,
 * and uploads the level-0 blocks to a graphics context. It then builds a photo projection and a
 * view projection from the same values and hands both to PhotoRenderer. The calls run in order:
 * prepareToRender, render, and close. It samples one pixel inside each quadrant, then renders
 * again with the last argument at 1.0 and expects white.
 */
package com.torvibex.orbitx.photo.rendergl;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.ViewRasterPerspective;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.image.ImageBlock;
import com.torvibex.orbit.core.rendergl.image.ImageBlockGrid;
import com.torvibex.orbit.core.rendergl.image.ImageTextureMR;
import com.torvibex.orbit.core.rendergl.image.ImageTextureShaderMR;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.photo.PlanarCamera;
import com.torvibex.tool.image.tile.RGBTileImage;
import com.torvibex.tool.image.tile.RGBTileImageSet;
import com.torvibex.tool.image.util.ImageLoaderPNG;

import org.junit.jupiter.api.Test;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.*;

class PhotoRendererTest {
    /**
     * Opaque ARGB red, green, blue and yellow, indexed as (x < 32 ? 0 : 1) + (y < 24 ? 0 : 2), so
     * they fill top-left, top-right, bottom-left and bottom-right.
     */
    private static final int[] COLORS = { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00 };

    @Test
    void photoSeenFromItsPoseFillsTheView() throws Exception {
        // A 64x48 photo in four colored quadrants, 90 degrees wide
        final BufferedImage photo = new BufferedImage(64, 48, BufferedImage.TYPE_INT_ARGB);
        // For example, pixel (40, 30) gets index 1 + 2 = 3, which is yellow in the bottom-right
        // quadrant.
        for (int y = 0; y < 48; y++)
            for (int x = 0; x < 64; x++)
                photo.setRGB(x, y, COLORS[(x < 32 ? 0 : 1) + (y < 24 ? 0 : 2)]);
        // The image is encoded to PNG in memory so that the loader receives PNG bytes.
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(photo, "png", png);
        // The loader is given the whole byte array, from offset 0 to png.size().
        final ImageLoaderPNG loader = new ImageLoaderPNG(png.toByteArray(), 0, png.size(), new Rectangle(0, 0, 0, 0), null);
        // Blocks until loading finishes, so the texture below is built from pixels that are
        // already available.
        loader.load().waitFor();
        final ImageTextureMR texture = new ImageTextureMR(new RGBTileImageSet("photo.png", new RGBTileImage(0, loader, "image/png", 64, 48, null)), 0);

        // The target has the same 64x48 size as the view raster set up below, so view pixel
        // coordinates are target pixel coordinates.
        final GLGraphics gl = new GLGraphics(new BufferedImage(64, 48, BufferedImage.TYPE_INT_ARGB));
        final ArrayList<ImageBlock> blocks = new ArrayList<>();
        // Only level 0 is uploaded, and each block's texture is created on the same context that
        // renders.
        final ImageBlockGrid grid = texture.getLevelGrid(0);
        for (int y = 0; y < grid.getBlockCountY(); y++)
            for (int x = 0; x < grid.getBlockCountX(); x++)
                blocks.add(grid.getBlock(x, y).createTexture(gl));

        // The photo and the view share position and angles
        final OPoint3D position = new OPoint3D(1000, 2000, 10, false);
        // The camera size, the numbers 0.032 and 0.001, the position and the three angles all
        // match the view below, so each view pixel should land on the matching photo pixel, and
        // the quadrant checks rely on that.
        final PhotoProjection projection = new PhotoProjection(new PlanarCamera("cam", 64, 48, 0.5, 0.5, 0.032, 0.001), "31370", position, 30, -10, 5);
        final ViewProjection view = new ViewProjection(position, "31370", 30, -10, 5, new ViewRasterPerspective(0.032, 64, 48, 32, 24, 0.001));
        final PhotoRenderRequest request = new PhotoRenderRequest();
        request.view = ViewDefinition.createFromProjection(view);
        request.imageTexture = texture;
        request.renderBlocks = blocks;

        // All three photo-specific shaders come from the same projection that the renderer draws
        // with.
        final PhotoRenderer renderer = new PhotoRenderer(projection, PhotoShaderFactory.createPhotoShader(projection), PhotoShaderFactory.createLensDistortionShader(projection), new ImageTextureShaderMR());
        // Must run before render.
        renderer.prepareToRender(gl, null, request);
        // With 0.0 as the last argument, the colors are expected unchanged.
        renderer.render(gl, null, request, null, null, null, 0.0, 0.0);
        final BufferedImage target = gl.getTarget();
        // Each sample lies 20 pixels left or right of the center column 32 and 14 pixels above or
        // below the center row 24, well away from the quadrant edges, so small sampling offsets
        // cannot reach another color.
        assertEquals(COLORS[0], target.getRGB(12, 10));
        assertEquals(COLORS[1], target.getRGB(52, 10));
        assertEquals(COLORS[2], target.getRGB(12, 38));
        assertEquals(COLORS[3], target.getRGB(52, 38));

        // Full brightness turns the photo white
        renderer.render(gl, null, request, null, null, null, 0.0, 1.0);
        // The same pixel that was red before must now read opaque white.
        assertEquals(0xFFFFFFFF, target.getRGB(12, 10));
        // The renderer is closed on the same context it was prepared on.
        renderer.close(gl);
    }
}
