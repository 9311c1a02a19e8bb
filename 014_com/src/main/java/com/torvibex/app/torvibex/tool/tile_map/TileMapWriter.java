package com.torvibex.app.torvibex.tool.tile_map;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Cuts a georeferenced image into a tile map in the Tile Map Service layout: a folder per level
 * ("0" the coarsest, one tile wide or high), in it a folder per tile column and a PNG per tile row,
 * rows counting from the south, and a "tilemapresource.xml" describing the levels. The finest
 * level keeps the pixel size of the image; each coarser level doubles it. The grid starts at the
 * south-west corner of the image; tiles that the image does not cover are not written.
 */
public final class TileMapWriter {

    /** The name of the tile map resource file. */
    public static final String RESOURCE_FILE = "tilemapresource.xml";
    /** The size of a tile in pixels. */
    public static final int TILE_SIZE = 256;

    private TileMapWriter() {
    }

    /**
     * @param pixelSize the pixel size of the image
     * @param width the width of the image in world units
     * @param height the height of the image in world units
     * @return the number of levels: the coarsest fits in one tile
     */
    public static int levelCount(double pixelSize, double width, double height) {
        double tiles = Math.max(width, height) / (pixelSize * TILE_SIZE);
        return tiles <= 1 ? 1 : 1 + (int) Math.ceil(Math.log(tiles) / Math.log(2) - 1.0e-9);
    }

    /**
     * Write the tile map of an image.
     * @param image the image
     * @param geoReference the transform of image pixel corners to world coordinates
     * @param crs the coordinate system written in the resource (may be null)
     * @param title the title of the tile map
     * @param folder the folder of the tile map (made when missing)
     * @param monitor the progress (may be null)
     * @return the number of tiles written, -1 when cancelled
     * @throws Exception when a tile or the resource cannot be written
     */
    public static int write(BufferedImage image, AffineTransform geoReference, String crs, String title, File folder,
            ProgressMonitor monitor) throws Exception {
        Rectangle2D bounds = geoReference.createTransformedShape(
                new Rectangle2D.Double(0, 0, image.getWidth(), image.getHeight())).getBounds2D();
        double pixelSize = Math.sqrt(Math.abs(geoReference.getDeterminant()));
        if (!(pixelSize > 0)) {
            throw new IllegalArgumentException("The georeference of the image has no pixel size");
        }
        int levels = levelCount(pixelSize, bounds.getWidth(), bounds.getHeight());
        double originX = bounds.getMinX();
        double originY = bounds.getMinY();
        AffineTransform worldToImage = geoReference.createInverse();

        if (monitor != null) {
            monitor.newTask("Create tile map", 0.0, levels);
        }
        int written = 0;
        double[] unitsPerPixel = new double[levels];
        for (int level = 0; level < levels; level++) {
            double upp = pixelSize * Math.pow(2, levels - 1 - level);
            unitsPerPixel[level] = upp;
            double tileWorld = upp * TILE_SIZE;
            int columns = Math.max(1, (int) Math.ceil(bounds.getWidth() / tileWorld - 1.0e-9));
            int rows = Math.max(1, (int) Math.ceil(bounds.getHeight() / tileWorld - 1.0e-9));
            for (int x = 0; x < columns; x++) {
                for (int y = 0; y < rows; y++) {
                    if (monitor != null && monitor.shouldCancel()) {
                        return -1;
                    }
                    double west = originX + x * tileWorld;
                    double north = originY + (y + 1) * tileWorld;
                    BufferedImage tile = renderTile(image, worldToImage, west, north, upp);
                    if (tile == null) {
                        continue;
                    }
                    File file = new File(folder, level + File.separator + x + File.separator + y + ".png");
                    file.getParentFile().mkdirs();
                    ImageIO.write(tile, "png", file);
                    written++;
                }
            }
            if (monitor != null) {
                monitor.position(level + 1);
            }
        }
        writeResource(folder, title, crs, bounds, unitsPerPixel);
        Message.print("TileMapWriter", "Wrote " + written + " tiles in " + levels + " levels to '" + folder + "'");
        return written;
    }

    /** Render one tile, or null when the image does not cover it. */
    private static BufferedImage renderTile(BufferedImage image, AffineTransform worldToImage, double west, double north,
            double upp) {
        /* Tile pixel to world, then world to image pixel. */
        AffineTransform tileToImage = new AffineTransform(worldToImage);
        tileToImage.concatenate(new AffineTransform(upp, 0, 0, -upp, west, north));
        Rectangle2D covered = tileToImage.createTransformedShape(new Rectangle2D.Double(0, 0, TILE_SIZE, TILE_SIZE))
                .getBounds2D();
        if (!covered.intersects(0, 0, image.getWidth(), image.getHeight())) {
            return null;
        }
        BufferedImage tile = new BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = tile.createGraphics();
        try {
            g.setComposite(AlphaComposite.Src);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, safeInverse(tileToImage), null);
        }
        finally {
            g.dispose();
        }
        return tile;
    }

    /** The inverse of an invertible transform. */
    private static AffineTransform safeInverse(AffineTransform transform) {
        try {
            return transform.createInverse();
        }
        catch (java.awt.geom.NoninvertibleTransformException e) {
            throw new IllegalArgumentException("The georeference of the image cannot be inverted", e);
        }
    }

    /** Write the tile map resource. */
    private static void writeResource(File folder, String title, String crs, Rectangle2D bounds, double[] unitsPerPixel)
            throws Exception {
        Files.createDirectories(folder.toPath());
        try (PrintWriter out = new PrintWriter(new OutputStreamWriter(
                new java.io.FileOutputStream(new File(folder, RESOURCE_FILE)), StandardCharsets.UTF_8))) {
            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            out.println("<TileMap version=\"1.0.0\" tilemapservice=\"http://tms.osgeo.org/1.0.0\">");
            out.println("  <Title>" + escape(title) + "</Title>");
            out.println("  <Abstract></Abstract>");
            out.println("  <SRS>" + escape(crs == null ? "" : crs) + "</SRS>");
            out.println("  <BoundingBox minx=\"" + bounds.getMinX() + "\" miny=\"" + bounds.getMinY() + "\" maxx=\""
                    + bounds.getMaxX() + "\" maxy=\"" + bounds.getMaxY() + "\"/>");
            out.println("  <Origin x=\"" + bounds.getMinX() + "\" y=\"" + bounds.getMinY() + "\"/>");
            out.println("  <TileFormat width=\"" + TILE_SIZE + "\" height=\"" + TILE_SIZE
                    + "\" mime-type=\"image/png\" extension=\"png\"/>");
            out.println("  <TileSets profile=\"none\">");
            for (int level = 0; level < unitsPerPixel.length; level++) {
                String href = new File(folder, "" + level).toURI().toString();
                if (href.endsWith("/")) {
                    href = href.substring(0, href.length() - 1);
                }
                out.println("    <TileSet href=\"" + escape(href) + "\" units-per-pixel=\"" + unitsPerPixel[level]
                        + "\" order=\"" + level + "\"/>");
            }
            out.println("  </TileSets>");
            out.println("</TileMap>");
        }
    }

    /** Escape text for XML. */
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
