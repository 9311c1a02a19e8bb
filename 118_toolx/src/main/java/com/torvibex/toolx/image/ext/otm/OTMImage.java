package com.torvibex.toolx.image.ext.otm;

import com.torvibex.tool.http.HTTPDownloader;
import com.torvibex.tool.http.HTTPResponse;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.images.RawIntARGBImage;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

/**
 * A region of an Orbit Tile Map read at one level: the pixels are taken from the tiles of the
 * level, loaded from their URLs (or local files). Tiles the service does not serve, or fails to
 * give, are left transparent. The last tiles loaded are kept.
 */
final class OTMImage extends RawIntARGBImage {

    private static final int KEPT_TILES = 64;

    private final OTMReader reader;
    private final ImageInfo info;
    private final TileLevel level;
    private final int x;
    private final int y;
    private final int regionWidth;
    private final int regionHeight;
    private final int width;
    private final int height;
    private final Map<String, BufferedImage> tiles = new LinkedHashMap<String, BufferedImage>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, BufferedImage> eldest) {
            return size() > KEPT_TILES;
        }
    };

    /**
     * @param reader the reader.
     * @param info the image information, in pixels of the most detailed level.
     * @param level the level read.
     * @param x the left column of the region, in pixels of the most detailed level.
     * @param y the top row of the region.
     * @param width the region width.
     * @param height the region height.
     */
    OTMImage(OTMReader reader, ImageInfo info, TileLevel level, int x, int y, int width, int height) {
        this.reader = reader;
        this.info = info;
        this.level = level;
        this.x = x;
        this.y = y;
        this.regionWidth = width;
        this.regionHeight = height;
        this.width = Math.max(1, (int)Math.round(width * level.getZoomLevel()));
        this.height = Math.max(1, (int)Math.round(height * level.getZoomLevel()));
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public AffineTransform getGeoTransform() {
        AffineTransform t = info.getTransform();
        if (t == null) return null;
        t.translate(x, y);
        t.scale(regionWidth / (double)width, regionHeight / (double)height);
        return t;
    }

    @Override
    public void grabIntARGB(int gx, int gy, int gw, int gh, int[] argb) throws Exception {
        java.util.Arrays.fill(argb, 0, gw * gh, 0);
        // The rectangle in pixels of the level, then of its tile grid.
        Point2D.Double offset = level.getOffset();
        int lx = (int)Math.floor(x * level.getZoomLevel()) + gx - (int)Math.round(offset.x);
        int ly = (int)Math.floor(y * level.getZoomLevel()) + gy - (int)Math.round(offset.y);
        int tw = level.getTileSizeX();
        int th = level.getTileSizeY();
        for (int ty = Math.floorDiv(ly, th); ty <= Math.floorDiv(ly + gh - 1, th); ty++) {
            for (int tx = Math.floorDiv(lx, tw); tx <= Math.floorDiv(lx + gw - 1, tw); tx++) {
                if (!level.isTileAvailable(tx, ty)) continue;
                BufferedImage tile = getTile(tx, ty);
                if (tile == null) continue;
                int x0 = Math.max(lx, tx * tw);
                int y0 = Math.max(ly, ty * th);
                int x1 = Math.min(lx + gw, tx * tw + Math.min(tw, tile.getWidth()));
                int y1 = Math.min(ly + gh, ty * th + Math.min(th, tile.getHeight()));
                if (x1 <= x0 || y1 <= y0) continue;
                tile.getRGB(x0 - tx * tw, y0 - ty * th, x1 - x0, y1 - y0, argb, (y0 - ly) * gw + (x0 - lx), gw);
            }
        }
    }

    /* Loads a tile, or gets it from the kept ones; null when it cannot be had. */
    private BufferedImage getTile(int tx, int ty) throws Exception {
        TileFormat format = reader.getTileFormat();
        String url = format.getTileURL(tx, ty, level);
        if (url == null) return null;
        synchronized (tiles) {
            if (tiles.containsKey(url)) return tiles.get(url);
        }
        byte[] bytes = null;
        if (url.startsWith("http:") || url.startsWith("https:")) {
            Properties request = new Properties();
            format.setRequestProperties(request, tx, ty, level);
            Properties response = new Properties();
            Object data = new HTTPDownloader().download("GET", url, request, null, response, HTTPDownloader.RESPONSE_BYTES);
            int code = HTTPDownloader.getResponseCode(response);
            if (HTTPResponse.isSuccess(code)) bytes = (byte[])data;
            else Message.printWarning("OTMImage", "Got response " + code + " for tile '" + url + "'");
        }
        else if (url.indexOf(':') > 1) {
            // Another protocol, such as file:.
            try (InputStream in = new URL(url).openStream()) {
                bytes = in.readAllBytes();
            }
            catch (FileNotFoundException e) {
                Message.printWarning("OTMImage", "No tile '" + url + "'");
            }
        }
        else if (FileSystem.exists(url)) {
            bytes = FileSystem.readFile(url);
        }
        BufferedImage tile = (bytes != null) ? ImageIO.read(new ByteArrayInputStream(bytes)) : null;
        synchronized (tiles) {
            tiles.put(url, tile);
        }
        return tile;
    }
}
