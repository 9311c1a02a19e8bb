package com.torvibex.orbit.tool.image.otm;

import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.http.HTTPDownloader;
import com.torvibex.tool.message.Message;
import com.torvibex.toolx.image.ext.otm.OTMConfigDefinition;
import com.torvibex.toolx.image.ext.otm.OTMFileReader;
import com.torvibex.toolx.image.ext.otm.TileFormat;
import com.torvibex.toolx.image.ext.otm.TileLevel;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The OTM format for the WMS.
 */
public final class FormatWMS2 extends TileFormat {

    /** The name of the format. */
    public static final String NAME = "WMS";

    /** The server URLs for this format. */
    private String[] serverUrls = null;

    /** The configuration of the format. */
    private DataKey config = null;

    /** The CRS. */
    private String crs;

    /** The flag of a swapped northing/easting attribute. */
    private boolean swapAxes;

    /** The layer name. */
    private String layerName;

    /** The pixel size. */
    private double pixelSize;

    /** The image format. */
    private String imageFormat;

    /** The authorization value. */
    private String authorization;

    /** The root (capabilities) element. */
    private Element capabilities;

    /** The layer element. */
    private Element layerElement;

    /** The minimum corner coordinates. */
    private Point2D.Double minCorner;

    /** The maximum corner coordinates. */
    private Point2D.Double maxCorner;

    /** The number of levels. */
    private int levelCount;

    /** The list of levels. */
    private ArrayList<TileLevel> levels;

    /**
     * Gets the configuration definitions.
     *
     * @return The configuration definitions.
     */
    public static OTMConfigDefinition[] getConfigDefinitions() {
        ArrayList<OTMConfigDefinition> configDefinitions = new ArrayList<OTMConfigDefinition>();
        configDefinitions.add(new OTMConfigDefinition("CRS"            , 0, "CRS"       , "The CRS."                                         , ""         , true));
        configDefinitions.add(new OTMConfigDefinition("NorthingEasting", 0, "North/East", "The northing/easting order of coordinates."       , ""         , true));
        configDefinitions.add(new OTMConfigDefinition("Layer"          , 0, "Layer"     , "The name of the layer."                           , ""         , true));
        configDefinitions.add(new OTMConfigDefinition("PixelSize"      , 3, "Pixel size", "The pixel size."                                  ,  0d        , true));
        configDefinitions.add(new OTMConfigDefinition("ImageFormat"    , 4, "Image"     , "The image type."                                  , "jpeg"     , true));
        configDefinitions.add(new OTMConfigDefinition("UserName"       , 0, "User name" , "The user name."                                   , ""         , true));
        configDefinitions.add(new OTMConfigDefinition("Password"       , 0, "Password"  , "The password."                                    , ""         , true));
        return configDefinitions.toArray(new OTMConfigDefinition[0]);
    }

    /**
     * Gets the list of definitions.
     *
     * @return The list of definitions.
     */
    public static String[] getDefinitions(ArrayList<OTMConfigDefinition> configDefinitions) {
        ArrayList<String> definitions = new ArrayList<String>();
        for(int i = 0; i < configDefinitions.size(); i = i + 1) {
            OTMConfigDefinition configDefinition = configDefinitions.get(i);
            String name = configDefinition.getName();
            Object value = configDefinition.getValue();
            if(name.equalsIgnoreCase("ImageFormat")) {
                // Converts the configured file extension to a content type and writes it back into
                // the definition, so the caller's list is modified.
                value = OTMFileReader.getTileContentTypeFromExtension((String)value);
                configDefinition.setValue(value);
            }
            // Only entries that carry a definition are returned.
            if(configDefinition.hasDefinition()) {
                definitions.add(configDefinition.getDefinition());
            }
        }
        return definitions.toArray(new String[0]);
    }

    /**
     * Configures the format.
     *
     * @param gridId Identifier of the grid.
     * @param serverUrls The server URLs.
     * @param config The configuration.
     * @throws Exception Occurs if the format cannot be configured.
     */
    public final void configure(int gridId, String[] serverUrls, DataKey config) throws Exception {
        this.serverUrls = serverUrls;
        this.config = config;
        Message.print("FormatWMS2", "Opening WMS as tile server");
        if(config.getChild("CRS") == null) {
           throw new RuntimeException("FormatWMS2 : TMS for WMS configuration is missing property 'CRS'");
        }
        this.crs = config.getChild("CRS").getValue();
        // The default comes from whether the numeric CRS is a swapped code; a non-numeric CRS is
        // parsed as 0.
        this.swapAxes = CRSFactory.isSwappedCRS(Numbers.getInteger(this.crs, 0));
        // An explicit NorthingEasting entry overrides the CRS default. Any value other than "true"
        // turns swapping off.
        this.swapAxes = Strings.equalsIgnoreCase(config.getChildValue("NorthingEasting", "" + this.swapAxes), "true");
        Message.print("FormatWMS2", "CRS is '" + this.crs + "' (swapped? " + this.swapAxes + ")");
        if(config.getChild("Layer") == null) {
            throw new RuntimeException("FormatWMS2 : TMS for WMS configuration is missing property 'Layer'");
        }
        this.layerName = config.getChild("Layer").getValue();
        Message.print("FormatWMS2", "WMS layer name is '" + this.layerName + "'");
        // An empty or unparsable value gives 0, which means the pixel size is taken from resx or
        // resy during initialization.
        this.pixelSize = Numbers.getDouble(config.getChildValue("PixelSize", ""), 0.0d);
        Message.print("FormatWMS2", "WMS pixel size is '" + this.pixelSize + "'");
        if(this.pixelSize == 0.0d) {
            Message.printWarning("FormatWMS2", "WMS pixel size was not defined, using resx or resy from the layer bounding box");
        }
        this.imageFormat = config.getChildValue("ImageFormat", "");
        if(Strings.getLength(this.imageFormat) == 0) {
            this.imageFormat = "image/jpeg";
        }
        Message.print("FormatWMS2", "WMS image format is '" + this.imageFormat + "'");
        String userName = config.getChildValue("UserName", "");
        Message.print("FormatWMS2", "WMS user is '" + userName + "'");
        String password = config.getChildValue("Password", "");
        // Only the password length is logged, never its value.
        Message.print("FormatWMS2", "WMS password length is " + Strings.getLength(password));
        this.authorization = null;
        // HTTP Basic credentials are "user:password" encoded in UTF-8 then Base64. Without a user
        // name, no Authorization header is sent, even if a password is set.
        if(Strings.getLength(userName) > 0) {
            this.authorization = Numbers.encodeBase64(Strings.stringToBytes(userName + ":" + password, "UTF-8"));
        }
        // Clears state from any earlier initialization. The levels stay empty until initialize
        // succeeds.
        this.capabilities = null;
        this.layerElement = null;
        this.minCorner = null;
        this.maxCorner = null;
        this.levelCount = 0;
        this.levels = new ArrayList<TileLevel>();
        Message.print("FormatWMS2", "Opened WMS as tile server");
    }

    /**
     * Append a question mark to a URL.
     *
     * @param url The URL.
     * @return The URL with a question mark.
     */
    private static String appendQuestionMark(String url) {
        if(Strings.indexOf(url, "?") < 0) {
            url = url + "?";
        }
        return url;
    }

    /**
     * Prints the layer and its children.
     *
     * @param element The layer element.
     * @param parentName The name of the parent node.
     */
    private static void printLayers(Element element, String parentName) {
        // Names are printed as a path joined with "/"; unnamed layers contribute an empty segment.
        String name = parentName + XMLDocuments.getChildValue(element, "Name", "");
        Message.print("FormatWMS2", "Layer '" + name + "'");
        for(Element layer : XMLDocuments.getChildren2(element, "Layer")) {
            printLayers(layer, name + "/");
        }
    }

    /**
     * Finds the layer given its name.
     *
     * @param element The layer element.
     * @param name The name of the layer to find.
     * @return The layer element or null if not found.
     */
    private static Element findLayer(Element element, String name) {
        // Depth-first search that checks descendants before the element itself. A nested layer
        // therefore wins over an ancestor with the same name.
        for(Element layer : XMLDocuments.getChildren2(element, "Layer")) {
            Element foundLayer = findLayer(layer, name);
            if(foundLayer != null) {
                return foundLayer;
            }
        }
        String layerName = XMLDocuments.getChildValue(element, "Name", "");
        if(layerName.equals(name)) {
            return element;
        }
        return null;
    }

    /**
     * Updates the layer bounds for the CRS and eventually the pixel size.
     */
    private void updateBounds() {

        // Reset the bounds
        this.minCorner = null;
        this.maxCorner = null;

        // Collect the layer and its parent layers (layer elements)
        ArrayList<Element> parentLayers = new ArrayList<Element>();
        // Walks up through enclosing Layer elements, nearest first. WMS layers inherit bounding
        // boxes from their parents.
        Element parent = this.layerElement;
        parentLayers.add(parent);
        while(true) {
            parent = (Element)XMLDocuments.getParentNode(parent);
            if(parent == null) {
                break;
            }
            if(!XMLDocuments.hasName(parent, "Layer")) {
                break;
            }
            parentLayers.add(parent);
        }

        // Swapped CRS codes are the EPSG code plus 3000000; the capabilities use the plain EPSG code.
        String crsCode = this.crs;
        int intCrs = Numbers.getInteger(this.crs, 0);
        if(CRSFactory.isSwappedCRS(intCrs)) {
            crsCode = "" + (intCrs - 3000000);
        }

        // Iterate on parent layers (layer elements)
        for(Element layer : parentLayers) {

            // The nearest layer with bounds for the CRS takes precedence over its ancestors
            if(this.minCorner != null) {
                break;
            }

            // Get the bounding boxes (bounding box elements) associated with the 'EPSG:' code of the CRS
            for(Element boundingBox : XMLDocuments.getChildren2(layer, "BoundingBox")) {
                // SRS is the 1.1.1 attribute name; CRS is used from 1.3.0.
                String codeValue = XMLDocuments.getAttributeValue(boundingBox, "SRS", null);
                if(codeValue == null) {
                    codeValue = XMLDocuments.getAttributeValue(boundingBox, "CRS", null);
                }
                if(codeValue != null) {
                    Message.print("FormatWMS2", "Layer has bounds for CRS '" + codeValue + "'");

                    // Get the bounds
                    if(codeValue.equals("EPSG:" + crsCode)) {
                        double xMin = Numbers.getDouble(XMLDocuments.getAttributeValue(boundingBox, "minx", null), 0d);
                        double yMin = Numbers.getDouble(XMLDocuments.getAttributeValue(boundingBox, "miny", null), 0d);
                        double xMax = Numbers.getDouble(XMLDocuments.getAttributeValue(boundingBox, "maxx", null), 0d);
                        double yMax = Numbers.getDouble(XMLDocuments.getAttributeValue(boundingBox, "maxy", null), 0d);

                        // Swap the bounds if necessary
                        if(this.swapAxes) {
                            double tmp = xMin;
                            xMin = yMin;
                            yMin = tmp;
                            tmp = xMax;
                            xMax = yMax;
                            yMax = tmp;
                        }
                        this.minCorner = new Point2D.Double(xMin, yMin);
                        this.maxCorner = new Point2D.Double(xMax, yMax);
                        Message.print("FormatWMS2", "Found layer bounds: x-min=" + xMin + ",x-max=" + xMax + ",y-min=" + yMin + ",y-max=" + yMax);

                        // Get the pixel size if there is no default, using resx or the resy attributes
                        if(this.pixelSize == 0.0d) {
                            this.pixelSize = Numbers.getDouble(XMLDocuments.getAttributeValue(boundingBox, "resx", null), 0d);
                            if(this.pixelSize == 0.0d) {
                                this.pixelSize = Numbers.getDouble(XMLDocuments.getAttributeValue(boundingBox, "resy", null), 0d);
                            }
                            Message.print("FormatWMS2", "Found pixel size (resx or resy) " + this.pixelSize);
                        }
                    }
                }
            }
        }

        // Iterate on parent layers (layer elements)
        for(Element layer : parentLayers) {

            // Get the first geographic bounding box
            Element geographicBoundingBox = XMLDocuments.getChildElement(layer, "EX_GeographicBoundingBox");
            if((geographicBoundingBox != null) && (this.minCorner == null)) {

                // Get the bounds in WGS84
                double xMin = Numbers.getDouble(XMLDocuments.getChildValue(geographicBoundingBox, "westBoundLongitude", null), 0d);
                double yMin = Numbers.getDouble(XMLDocuments.getChildValue(geographicBoundingBox, "southBoundLatitude", null), 0d);
                double xMax = Numbers.getDouble(XMLDocuments.getChildValue(geographicBoundingBox, "eastBoundLongitude", null), 0d);
                double yMax = Numbers.getDouble(XMLDocuments.getChildValue(geographicBoundingBox, "northBoundLatitude", null), 0d);

                // Transform the bounds from WGS84 to the CRS
                CRSSpatialBounds crsBounds = new CRSSpatialBounds("4326", SpatialBounds.fromXY(xMin, yMin, xMax, yMax));
                Rectangle2D.Double crsRectangle = crsBounds.transformTo(this.crs).getBounds().getRectangle();
                this.minCorner = new Point2D.Double(crsRectangle.getMinX(), crsRectangle.getMinY());
                this.maxCorner = new Point2D.Double(crsRectangle.getMaxX(), crsRectangle.getMaxY());
                Message.print("FormatWMS2", "Found (geographic) layer bounds: x-min=" + this.minCorner.x + ",x-max=" + this.maxCorner.x + ",y-min=" + this.minCorner.y + ",y-max=" + this.maxCorner.y);
            }
        }
    }

    /**
     * Starts the tile source.
     *
     * @return This tile source.
     * @throws Exception Occurs if the tile source cannot be started.
     */
    public final TileFormat initialize() throws Exception {

        // Get the capabilities of the WMS
        String getCapabilities = FormatWMS2.appendQuestionMark(this.serverUrls[0]);
        getCapabilities += "&SERVICE=WMS";
        getCapabilities += "&REQUEST=GetCapabilities";
        Message.print("FormatWMS2", "Requesting capabilities '" + getCapabilities + "'");
        HTTPDownloader downloader = new HTTPDownloader();
        Properties properties = new Properties();
        if(this.authorization != null) {
            properties.setProperty("Authorization", "Basic " + this.authorization);
        }
        // Blocks until the capabilities document is downloaded and parsed as XML.
        Document document = (Document)downloader.downloadAsync("GET", getCapabilities, properties, null, new Properties(), "XML").waitFor();
        this.capabilities = XMLDocuments.getDocumentElement(document);
        Message.print("FormatWMS2", "Got capabilities");

        // Print the layers
        Element capability = XMLDocuments.getChildElement(this.capabilities, "Capability");
        Message.print("FormatWMS2", "Printing the layers");
        for(Element layer : XMLDocuments.getChildren2(capability, "Layer")) {
            printLayers(layer, "");
        }

        // Find the layer
        Message.print("FormatWMS2", "Finding layer '" + this.layerName + "'");
        this.layerElement = findLayer(capability, this.layerName);
        if(this.layerElement == null) {
            Message.print("FormatWMS2", "Layer '" + this.layerName + "' not found");
            // An early return leaves the level list empty and the bounds unset. getGeoReference
            // then has no level to read, so tiles must not be requested.
            return this;
        }
        Message.print("FormatWMS2", "Found layer '" + this.layerName + "'");

        // Get the layer bounds
        this.updateBounds();
        if(this.minCorner == null) {
            Message.print("FormatWMS2", "Layer '" + this.layerName + "' has no bounds in CRS '" + this.crs + "'");
            return this;
        }
        // A pixel size of zero would make the image size division infinite, so initialization
        // stops here.
        if(this.pixelSize == 0.0d) {
            Message.print("FormatWMS2", "The bounding box of the layer does not have the optional 'resx' or 'resy' attribute(s) to find the pixel size, set a fixed pixel size in the configuration file");
            return this;
        }
        Message.print("FormatWMS2", "Pixel size is " + this.pixelSize);

        // Compute the image size
        int width = (int)Math.round((this.maxCorner.x - this.minCorner.x) / this.pixelSize);
        int height = (int)Math.round((this.maxCorner.y - this.minCorner.y) / this.pixelSize);
        Message.print("FormatWMS2", "Image size is (" + width + "," + height + ")");

        // Compute the number of levels
        int tileCount = Numbers.countGroupsInt(width, 256);
        // Number of 256-pixel tiles across, rounded up to a power of two. For example, 2000 pixels
        // gives 8 tiles. The larger of the x and y counts drives the pyramid.
        tileCount = Numbers.getNextPowerOfTwo(tileCount);
        int tileCountY = Numbers.countGroupsInt(height, 256);
        tileCountY = Numbers.getNextPowerOfTwo(tileCountY);
        tileCount = Numbers.maxInt(tileCount, tileCountY);
        int level;
        // Finds the smallest level with 2^level >= tileCount. Adding one makes level 0 a single
        // tile and the last level full resolution; for example, tileCount 8 stops at 3 and gives 4
        // levels.
        for(level = 0; (1 << level) < tileCount; level = level + 1) { }
        this.levelCount = level + 1;
        Message.print("FormatWMS2", "The number of levels is " + this.levelCount);

        // Create the levels
        this.levels.clear();
        for(level = 0; level < this.levelCount; level = level + 1) {
            // Matrices are square and sized from the larger axis, so tiles past the shorter axis
            // cover area outside the layer bounds.
            int matrixSizeX = 1 << level;
            int matrixSizeY = 1 << level;
            // Scale of this level relative to full resolution. With 4 levels, level 0 gets 1/8 and
            // level 3 gets 1. The "0 +" does not change the value.
            double factor = 1.0d / (0 + (1 << (this.levelCount - 1 - level)));
            TileLevel tileLevel = new TileLevel("" +  level, null, 256, 256, matrixSizeX, matrixSizeY, factor);
            this.levels.add(tileLevel);
        }
        Message.print("FormatWMS2", "Created all " + this.levels.size() + " levels");
        Message.print("FormatWMS2", "The WMS OTM is ready");

        // Return this tile source
        return this;
    }

    /** Get the CRS of the configuration, the CRS of the georeference. */
    @Override
    public final String getCRS() {
        return this.crs;
    }

    /** Get the list of levels. */
    public final ArrayList<TileLevel> getLevels() {
        return this.levels;
    }

    /**
     * Get the affine transform between the image space and the coordinates space of a level.
     *
     * @param level The level.
     * @return The affine transform between the image space and the coordinates space.
     */
    private AffineTransform levelTransform(TileLevel level) {

        // Get the subsampling
        int subsampling = 1 << (this.getLevels().size() - 1 - Integer.parseInt(level.getIdentifier()));

        // Compute the affine transform between the image space and the coordinates space
        double size = this.pixelSize * subsampling;
        // Ground size of one pixel at this level is pixelSize * 2^(levelCount-1-level). With
        // pixelSize 0.5 and 4 levels, level 0 uses 4.0. The negative y scale maps pixel (0,0) to
        // (minX, maxY), because image rows grow downward while northing grows upward.
        AffineTransform transform = new AffineTransform(size, 0, 0, -size, this.minCorner.x, this.maxCorner.y);
        return transform;
    }

    /**
     * Return the affine transform between pixel and the CRS.
     *
     * @return The affine transform between pixel and the CRS.
     */
    public final AffineTransform getGeoReference() {

        // Get the maximum level
        ArrayList<TileLevel> levels = this.getLevels();

        // Return the affine transform of the maximum level
        return this.levelTransform(levels.get(levels.size() - 1));
    }

    /**
     * Sets the properties for the request.
     *
     * @param properties The properties.
     * @param tileX Horizontal tile index.
     * @param tileY Vertical tile index.
     * @param level The level.
     */
    public final void setRequestProperties(Properties properties, int tileX, int tileY, TileLevel level) {
        // Every tile request repeats the same Basic header used for the capabilities request.
        if(this.authorization != null) {
            properties.setProperty("Authorization", "Basic " + this.authorization);
        }
    }

    /**
     * Gets the tile URL.
     *
     * @param tileX Horizontal tile index.
     * @param tileY Vertical tile index.
     * @param level The level.
     * @return The tile URL.
     */
    public final String getTileURL(int tileX, int tileY, TileLevel level) {

        // Compute the affine transform between the image space and the coordinates space
        AffineTransform transform = this.levelTransform(level);

        // Get the top-left tile corner
        java.awt.geom.Point2D.Double topLeft = new java.awt.geom.Point2D.Double(tileX << 8, tileY << 8);
        transform.transform(topLeft, topLeft);

        // Get the bottom-right tile corner
        Point2D.Double bottomRight = new java.awt.geom.Point2D.Double((tileX + 1) << 8, (tileY + 1) << 8);
        transform.transform(bottomRight, bottomRight);

        // Get the bounds
        double xMin = Math.min(topLeft.x, bottomRight.x);
        double yMin = Math.min(topLeft.y, bottomRight.y);
        double xMax = Math.max(topLeft.x, bottomRight.x);
        double yMax = Math.max(topLeft.y, bottomRight.y);

        // Use CRS (WMS 1.2.0) or SRS (WMS 1.1.1) ?
        String version = XMLDocuments.getAttributeValue(this.capabilities, "version", "1.1.1");
        String[] versions = Strings.split(version, ".");
        int majorVersion = Numbers.getInteger(versions[0], 0);
        int minorVersion = Numbers.getInteger(versions[1], 0);
        boolean useCrs = false;
        // WMS 1.2 and later name the parameter CRS; earlier versions use SRS. A missing version
        // attribute counts as 1.1.1.
        if((majorVersion >= 2) || ((majorVersion == 1) && (minorVersion >= 2))) {
            useCrs = true;
        }

        // Select the address
        int i = Numbers.nextRandomInt(this.serverUrls.length);

        // Build the URL
        String url = FormatWMS2.appendQuestionMark(this.serverUrls[i]);
        url = url + "&SERVICE=WMS";
        url = url + "&VERSION=" + version;
        url = url + "&REQUEST=GetMap";
        url = url + "&LAYERS=" + URLEncoder.encode(this.layerName, StandardCharsets.UTF_8);
        url = url + "&STYLES=";
        String crs = this.crs;
        int intCrs = Numbers.getInteger(this.crs, 0);
        // Swapped CRS codes are the EPSG code plus 3000000. The server gets the plain EPSG code,
        // so 3004326 is sent as 4326.
        if(CRSFactory.isSwappedCRS(intCrs)) {
            crs = "" + (intCrs - 3000000);
        }
        if(useCrs) {
            url = url + "&CRS=EPSG:" + crs;
        }
        else {
            url = url + "&SRS=EPSG:" + crs;
        }
        // With swapped axes, the BBOX is sent in northing/easting order, matching the swap applied
        // to the capabilities bounds.
        if(this.swapAxes) {
            url = url + "&BBOX=" + yMin + "," + xMin + "," + yMax + "," + xMax;
        }
        else {
            url = url + "&BBOX=" + xMin + "," + yMin + "," + xMax + "," + yMax;
        }
        // Fixed at 256 to match the tile size used for the level matrices and the BBOX corners.
        url = url + "&WIDTH=256";
        url = url + "&HEIGHT=256";
        url = url + "&FORMAT=" + this.imageFormat;
        url = url + "&BGCOLOR=0xFFFFFF";
        Message.print("FormatWMS2", "Level " + level.getIdentifier() + " tile (" + tileX + "," + tileY + ") URL is '" + url + "'");
        return url;
    }
}
