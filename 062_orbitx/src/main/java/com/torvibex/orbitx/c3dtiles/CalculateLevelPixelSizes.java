/*
 * Walks a 3D Tiles tileset depth-first from its root tile, loading each tile's content in turn,
 * and collects statistics per tree depth: tile, leaf, image and triangle counts plus texel sizes.
 * A texel size comes from comparing each textured triangle's world area with its area in texture
 * pixels. calculateLevelPixelSizes opens the layer and lets the recursive accumulateTile fill a
 * list of LevelStats indexed by depth, along with four shared MInteger totals. It then writes the
 * totals and per-level lines through writeLine to both the message output and a text file, and
 * main runs it with the 'file' argument.
 */
package com.torvibex.orbitx.c3dtiles;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.OTriangle3D;
import com.torvibex.orbit.core.geom.Range;
import com.torvibex.orbit.core.rendergl.mesh.TextureTriangle;
import com.torvibex.orbitx.gltf.GLTFRenderer;
import com.torvibex.orbitx.gltf.Image;
import com.torvibex.orbitx.gltf.MeshRenderer;
import com.torvibex.orbitx.gltf.Model;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.image.util.ImageLoader;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MInteger;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Calculates the tile, triangle, image and pixel size statistics per level of a 3D Tileset and writes them to a text file.
 */
public final class CalculateLevelPixelSizes {

    /**
     * Mutable per-depth accumulator whose position in the levels list equals its level; pixelSizes
     * keeps the min and max of per-triangle pixel sizes, while worldSize and textureSize sum the
     * areas of the same accepted triangles so an area-weighted average can be derived afterwards.
     */
    private static final class LevelStats {
        private int level;
        private int tileCount;
        private int triangleCount;
        private int leafCount;
        private int imageCount;
        private Range pixelSizes;
        private double worldSize;
        private double textureSize;
        private String label;

        private LevelStats(int level) {
            this.level = level;
            this.tileCount = 0;
            this.triangleCount = 0;
            this.leafCount = 0;
            this.imageCount = 0;
            this.pixelSizes = new Range();
            this.worldSize = 0;
            this.textureSize = 0;
            this.label = null;
        }
    }

    /**
     * Adds a tile and load its children.
     *
     * @param tile         Tile.
     * @param levels       Output levels.
     * @param tmpTriangles List of triangles (temporary).
     * @param tileCount    Tile count.
     * @param leafCount    Leaf count.
     * @param triCount     Triangle count.
     * @param imageCount   Image count.
     * @throws Exception while reading tilesets.
     */
    private static void accumulateTile(Tile tile, ArrayList<LevelStats> levels, ArrayList<TextureTriangle> tmpTriangles,
                                       MInteger tileCount, MInteger leafCount, MInteger triCount, MInteger imageCount) throws Exception {
        int level = tile.getDepth();
        // Grows the list until index level exists, creating every missing level on the way; for a
        // tile at depth 3 with only level 0 present, levels 1, 2 and 3 are added.
        while (level + 1 > levels.size()) {
            levels.add(new LevelStats(levels.size()));
        }
        LevelStats ls = levels.get(level);
        // The first content URL seen at a depth becomes that level's label in the report, giving
        // an example tile name for it.
        if (ls.label == null) {
            ls.label = tile.getContentURL();
        }

        // Content must be read before getContent and getChildCount are used; it is freed only
        // after all children return, so every ancestor's content stays loaded while its
        // descendants are processed.
        tile.readContent();

        // Accumulate values
        tileCount.increase();
        ls.tileCount++;

        if (tile.getChildCount() == 0) {
            leafCount.increase();
        }
        if (tile.getChildCount() == 0) {
            ls.leafCount++;
        }

        // Only B3DM and glTF contents provide a renderer; a tile with any other content still
        // counts as a tile and a leaf but adds no images or triangles.
        GLTFRenderer renderer = null;
        TileContentFormat format = tile.getContent();
        if (format instanceof FormatB3DM) {
            FormatB3DM formatB3DM = (FormatB3DM) format;
            renderer = formatB3DM.getGLTFRenderer();
        }
        if (format instanceof FormatGLTF) {
            FormatGLTF formatGLTF = (FormatGLTF) format;
            renderer = formatGLTF.getGLTFRenderer();
        }
        if (renderer != null) {
            Model gltf = renderer.getModel();

            // Each images has a name
            for (Image image : gltf.getImages()) {
                // Count images
                imageCount.increase();
                ls.imageCount++;

                // Get triangles of that texture name
                ImageLoader imageLoader = image.getImageLoader();
                BufferedImage img = null;
                if (imageLoader != null) {
                    img = imageLoader.getBufferedImage();
                }
                // An image without a decoded texture aborts the calculation before any statistics
                // are written.
                if (img == null) {
                    Message.print("CalculateLevelPixelSizes", "Failed to read a texture image");
                    // The exception leaves through the recursion and the layer's finally block, so
                    // nothing past the heading line is written.
                    throw new Exception("Failed to read a texture image");
                }
                Dimension textureSize = new Dimension(img.getWidth(), img.getHeight());


                // tmpTriangles is one list shared by the whole recursion and reused for each
                // image, so it is cleared before every fill.
                tmpTriangles.clear();
                renderer.getMeshTriangles(null, tmpTriangles, image.getName());
                // Triangle totals count every triangle of the image, including those later skipped
                // by the area test below.
                triCount.add(tmpTriangles.size());
                ls.triangleCount += tmpTriangles.size();

                // Calculate sizes and add
                for (TextureTriangle tri : tmpTriangles) {
                    OPoint3D triPos0 = tri.getPoint0().getPosition();
                    OPoint3D triPos1 = tri.getPoint1().getPosition();
                    OPoint3D triPos2 = tri.getPoint2().getPosition();
                    // Texture coordinates are scaled to pixels and given z = 0 so calculateArea
                    // yields a 2D area in square pixels; UVs (0,0), (0.5,0), (0,0.5) on a
                    // 1024x1024 image become (0,0), (512,0), (0,512), area 131072.
                    OPoint3D triTex0 = tri.getPoint0().getTexturePosition().scaleXY(textureSize.width, textureSize.height)
                            .to3D(0);
                    OPoint3D triTex1 = tri.getPoint1().getTexturePosition().scaleXY(textureSize.width, textureSize.height)
                            .to3D(0);
                    OPoint3D triTex2 = tri.getPoint2().getTexturePosition().scaleXY(textureSize.width, textureSize.height)
                            .to3D(0);

                    double areaWorld = OTriangle3D.calculateArea(triPos0, triPos1, triPos2);
                    double areaTexture = OTriangle3D.calculateArea(triTex0, triTex1, triTex2);
                    // Triangles with zero world area or at most 10 square pixels of texture are
                    // skipped, so degenerate or tiny mappings affect neither min, max nor the
                    // sums.
                    if (areaWorld > 0 && areaTexture > 10) {
                        // Side length of one pixel in world units: 2 world square units over 200
                        // square pixels gives sqrt(0.01) = 0.1.
                        double pixelSize = Math.sqrt(areaWorld / areaTexture);
                        ls.pixelSizes.add(pixelSize);
                        ls.worldSize += areaWorld;
                        ls.textureSize += areaTexture;
                    }
                }
                tmpTriangles.clear();
            }
        }

        // Render children
        if (tile.getChildCount() > 0) {
            for (Tile child : tile.getChildren()) {
                // Recursion depth equals the depth of the tile tree, and the same accumulators are
                // passed down to every call.
                accumulateTile(child, levels, tmpTriangles, tileCount, leafCount, triCount, imageCount);
            }
        }

        // Clear memory
        tile.clearContent();
    }

    /**
     * Each line goes both to the message output and to the report file.
     */
    private static void writeLine(String text, BufferedWriter out) throws Exception {
        Message.print("CalculateLevelPixelSizes", text);
        out.write(text);
        out.newLine();
    }

    public static void calculateLevelPixelSizes(String tilesetFile, String destinationFile0, ProgressMonitor monitor)
            throws Exception {

        Message.print("CalculateLevelPixelSizes", "Opening 3D Tiles tile '" + tilesetFile + "'");

        String destinationFile = destinationFile0;
        if (destinationFile == null) {
            // Without an explicit target, the report sits next to the tileset with its extension
            // replaced.
            destinationFile = FileSystem.replaceExtension(tilesetFile, "level_sizes.txt");
        }

        // The outer finally closes this writer whether reading succeeds or fails.
        BufferedWriter out = new BufferedWriter(new FileWriter(destinationFile), 16384);
        try {
        writeLine("Calculation of the level sizes", out);

        // The inner finally closes the layer before any statistics are written, including when
        // accumulateTile throws.
        C3DTilesLayer layer = new C3DTilesLayer(tilesetFile, null, null);
        ArrayList<LevelStats> levels = new ArrayList<>();
        ArrayList<TextureTriangle> tmpTriangles = new ArrayList<>();
        MInteger tileCount = new MInteger(0);
        MInteger leafCount = new MInteger(0);
        MInteger triCount = new MInteger(0);
        MInteger imageCount = new MInteger(0);

        try {
        // Global static switch: from here on MeshRenderer no longer logs invalid triangles for any
        // caller in the process.
        MeshRenderer.LOG_INVALID_TRIANGLES = false;

        if (monitor != null) {
            monitor.newIndeterminateTask(Settings.getLanguage("driver.gltf.calculate_level_sizes", "Getting triangles"));
        }

        // Render the root tile, which renders its children, ...
        accumulateTile(layer.getTileSet().getRootTile(), levels, tmpTriangles, tileCount, leafCount, triCount,
                imageCount);

        } finally {
            layer.close(null);
        }

        if (monitor != null) {
            // Only reached after a successful traversal.
            monitor.finishTask();
        }

        writeLine("Found " + tileCount.get() + " tiles", out);
        writeLine("Found " + leafCount.get() + " leafs", out);
        writeLine("Found " + triCount.get() + " triangles", out);
        writeLine("Found " + imageCount.get() + " images", out);

        // Levels print in depth order; a level with no accepted triangle prints no pixel size
        // lines.
        for (LevelStats ls : levels) {
            writeLine("Level " + ls.level + ":", out);
            writeLine(" label = " + ls.label, out);
            writeLine(" tileCount = " + ls.tileCount, out);
            writeLine(" leafCount = " + ls.leafCount, out);
            writeLine(" imageCount = " + ls.imageCount, out);
            writeLine(" triangleCount = " + ls.triangleCount, out);
            writeLine(" worldSize = " + ls.worldSize, out);
            // The summed area is in square pixels, so dividing by a million gives megapixels;
            // 2,500,000 becomes 2.5.
            writeLine(" textureSize = " + ls.textureSize / 1000000.0 + " mpix", out);
            if (ls.pixelSizes.isValid()) {
                writeLine(" pixelSize min = " + ls.pixelSizes.getMin(), out);
            }
            if (ls.pixelSizes.isValid()) {
                writeLine(" pixelSize max = " + ls.pixelSizes.getMax(), out);
            }
            if (ls.textureSize > 0) {
                // Square root of the summed areas weights large triangles more: 1 unit over 100 px
                // and 3 units over 100 px give sqrt(4/200) ≈ 0.141, not the mean 0.137 of 0.1 and
                // 0.173.
                double pixelSizeAvg = Math.sqrt(ls.worldSize / ls.textureSize);
                writeLine(" pixelSize average = " + pixelSizeAvg, out);
            }
        }

        } finally {
            out.close();
        }
    }

    public static void main(String[] args0) {
        try {
            Arguments args = new Arguments(args0);

            // Init my application
            Start.init(args);

            Message.print("CalculateLevelPixelSizes", "CalculateLevelPixelSizes tool");

            // An empty value exits with code 2; an exception exits with 1 and success with 0.
            String fileName = args.getValue("file", "");
            if (fileName.length() == 0) {
                Message.print("CalculateLevelPixelSizes", "Missing argument 'fileName'");
                Start.exit(2);
            }

            calculateLevelPixelSizes(fileName, null, null);

            Message.print("CalculateLevelPixelSizes", "Done");
            Start.exit(0);
        } catch (Exception e) {
            Message.printError("CalculateLevelPixelSizes", e, "Error");
            Start.exit(1);
        }
    }

}
