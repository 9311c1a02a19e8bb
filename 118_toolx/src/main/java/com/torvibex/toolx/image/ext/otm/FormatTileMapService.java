/*
 * Downloads and parses the TMS tile map resource once, in initialize, and then serves tile URLs
 * from what it stored. Parsing fills levels and hrefs in the same order, one entry per tile set,
 * so an index into one list matches the other. It also records the CRS, the bounds, the tile
 * extension and a georeference of the most detailed grid. Before initialize runs, the lists are
 * empty and the other fields are null.
 */
package com.torvibex.toolx.image.ext.otm;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.http.HTTPDownloader;
import com.torvibex.tool.http.HTTPResponse;
import com.torvibex.tool.message.Message;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A Tile Map Service (TMS) layer, described by its tile map resource: the SRS, bounding box,
 * origin, tile format and one tile set per level with its units per pixel. Tiles are found at
 * "href/x/y.extension", rows counting from the origin at the bottom.
 */
final class FormatTileMapService extends TileFormat {

    private final String resourceUrl;
    private final ArrayList<TileLevel> levels = new ArrayList<TileLevel>();
    /**
     * The href of each level, at the same index as that level in levels.
     */
    private final ArrayList<String> hrefs = new ArrayList<String>();
    private String crs;
    private Rectangle2D bounds;
    private AffineTransform geoReference;
    private String extension;

    /**
     * @param resourceUrl the URL of the tile map resource.
     */
    FormatTileMapService(String resourceUrl) {
        this.resourceUrl = resourceUrl.trim();
    }

    @Override
    public TileFormat initialize() throws Exception {
        Message.print("FormatTileMapService", "Requesting tile map '" + resourceUrl + "'");
        Properties response = new Properties();
        // waitFor blocks until the XML arrives; the status code is written into response.
        Object xml = new HTTPDownloader().downloadAsync("GET", resourceUrl, new Properties(), null, response,
                HTTPDownloader.RESPONSE_XML).waitFor();
        int code = HTTPDownloader.getResponseCode(response);
        // A failed status or a body that is not XML ends initialization with an exception.
        if (!HTTPResponse.isSuccess(code) || xml == null)
            throw new RuntimeException("FormatTileMapService : Got response " + code + " for '" + resourceUrl + "'");
        Element tileMap = XMLDocuments.getDocumentElement((Document)xml);
        crs = XMLDocuments.getChildValue(tileMap, "SRS", null);
        Element box = XMLDocuments.getChildElement(tileMap, "BoundingBox");
        // attribute throws when the element itself is absent, but passes 0.0 as the fallback for a
        // missing attribute value.
        double minX = attribute(box, "minx");
        double minY = attribute(box, "miny");
        double maxX = attribute(box, "maxx");
        double maxY = attribute(box, "maxy");
        bounds = new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
        Element origin = XMLDocuments.getChildElement(tileMap, "Origin");
        // Without an Origin element, the grid starts at the bottom-left corner of the bounding
        // box.
        double originX = (origin != null) ? attribute(origin, "x") : minX;
        double originY = (origin != null) ? attribute(origin, "y") : minY;
        Element format = XMLDocuments.getChildElement(tileMap, "TileFormat");
        int tileWidth = (int)attribute(format, "width");
        int tileHeight = (int)attribute(format, "height");
        extension = XMLDocuments.getAttributeValue(format, "extension", "png");
        // One level per tile set, the last the most detailed.
        Element[] sets = XMLDocuments.getChildren2(XMLDocuments.getChildElement(tileMap, "TileSets"), "TileSet");
        if (sets.length == 0)
            throw new RuntimeException("FormatTileMapService : No tile sets in '" + resourceUrl + "'");
        // The last tile set is the most detailed. Each level's zoom is finest / unitsPerPixel, so
        // with finest 0.5 a set at 2.0 gets 0.25.
        double finest = attribute(sets[sets.length - 1], "units-per-pixel");
        int finestRows = 0;
        for (Element set : sets) {
            double unitsPerPixel = attribute(set, "units-per-pixel");
            // Counts tiles from the origin to the far edge, rounding up. For example, 1000 units /
            // (2 * 256) = 1.95 gives 2 columns; Math.max keeps at least one.
            int columns = (int)Math.ceil((maxX - originX) / (unitsPerPixel * tileWidth));
            int rows = (int)Math.ceil((maxY - originY) / (unitsPerPixel * tileHeight));
            hrefs.add(XMLDocuments.getAttributeValue(set, "href", ""));
            levels.add(new TileLevel("" + levels.size(), null, tileWidth, tileHeight, Math.max(1, columns),
                    Math.max(1, rows), finest / unitsPerPixel));
            // After the loop this holds the row count of the most detailed level, which places the
            // top edge of the georeference at originY + finestRows * tileHeight * finest.
            finestRows = Math.max(1, rows);
        }
        // The grid of the most detailed level, from its top left corner.
        geoReference = new AffineTransform(finest, 0.0, 0.0, -finest, originX, originY + finestRows * tileHeight * finest);
        Message.print("FormatTileMapService", "Tile map has " + levels.size() + " levels in '" + crs + "'");
        return this;
    }

    /* A number attribute of an element. */
    private double attribute(Element element, String name) {
        if (element == null)
            throw new RuntimeException("FormatTileMapService : Incomplete tile map '" + resourceUrl + "'");
        // Uses 0.0 when the value is absent.
        return Numbers.getDouble(XMLDocuments.getAttributeValue(element, name, null), 0.0);
    }

    @Override
    public ArrayList<TileLevel> getLevels() {
        return levels;
    }

    @Override
    public AffineTransform getGeoReference() {
        // Returns a copy so callers cannot change the stored transform.
        return (geoReference != null) ? new AffineTransform(geoReference) : null;
    }

    @Override
    public String getCRS() {
        return crs;
    }

    @Override
    public Rectangle2D getSpatialBounds() {
        return bounds;
    }

    @Override
    public String getTileURL(int x, int y, TileLevel level) {
        // A level that is not one of this format's own yields no URL.
        int index = levels.indexOf(level);
        if (index < 0) return null;
        // TMS rows count up from the bottom, so row y maps to tileCountY - 1 - y; with 4 rows, row
        // 0 becomes 3.
        return hrefs.get(index) + "/" + x + "/" + (level.getTileCountY() - 1 - y) + "." + extension;
    }
}
