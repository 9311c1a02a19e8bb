package com.torvibex.plugin.wmts.orbit;

import com.torvibex.orbit.core.coordinate.system.Axis;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.Unit;
import com.torvibex.orbit.core.geom.OBounds2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.plugin.wmts.model.WMTSCapabilities;
import com.torvibex.plugin.wmts.model.WMTSLayer;
import com.torvibex.plugin.wmts.model.WMTSResourceURL;
import com.torvibex.plugin.wmts.model.WMTSStyle;
import com.torvibex.plugin.wmts.model.WMTSTileMatrix;
import com.torvibex.plugin.wmts.model.WMTSTileMatrixLimits;
import com.torvibex.plugin.wmts.model.WMTSTileMatrixSet;
import com.torvibex.plugin.wmts.model.WMTSTileMatrixSetLink;
import com.torvibex.plugin.wsc.model.WSCBoundingBox;
import com.torvibex.plugin.wsc.model.WSCOperation;
import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.plugin.wsc.util.CRSPreferences;
import com.torvibex.plugin.wsc.util.CRSUtil;
import com.torvibex.plugin.wsc.util.XMLUtil;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.Versions;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.http.HTTPDownloader;
import com.torvibex.tool.message.Message;
import com.torvibex.toolx.image.ext.otm.FormatGeneric;
import com.torvibex.toolx.image.ext.otm.OTMConfigDefinition;
import com.torvibex.toolx.image.ext.otm.TileFormat;
import com.torvibex.toolx.image.ext.otm.TileFormatFactory;
import com.torvibex.toolx.image.ext.otm.TileLevel;

import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class to query and read WMTS tiles
 */

public final class FormatWMTS implements TileFormatFactory {

  public static final String NAME = "WMTS";

  /**
   * Get the list of configurable items for this type of source.
   *
   * @return The list of configurable items for this type of source.
   */

  public static OTMConfigDefinition[] getConfigDefinitions() {
    // The order and keys here are the names read back through dataKey in createTileFormat.
    ArrayList<OTMConfigDefinition> list = new ArrayList<>();
    list.add(new OTMConfigDefinition("Layer", 0, "Layer", "The name of the layer.", "", true));
    list.add(new OTMConfigDefinition("PreferredCRS", 0, "Preferred CRS", "The preferred CRS.", "", true));
    list.add(new OTMConfigDefinition("UserName", 0, "User name", "The user name.", "", true));
    list.add(new OTMConfigDefinition("Password", 0, "Password", "The password.", "", true));
    return list.toArray(new OTMConfigDefinition[0]);
  }

  /**
   * Get the definitions of the configurable items that have one.
   *
   * @return The definitions of the configurable items that have one.
   */
  public static String[] getDefinitions(ArrayList<OTMConfigDefinition> definitions) {
    ArrayList<String> list = new ArrayList<>();
    for (int i = 0; i < definitions.size(); i++) {
      OTMConfigDefinition definition = definitions.get(i);
      // Items without a definition are left out, so the result can be shorter than the input.
      if (definition.hasDefinition())
        list.add(definition.getDefinition());
    }
    return list.toArray(new String[0]);
  }

  /**
   * True if this format accepts the specified type of specified format.
   *
   * @param format Format to test.
   *
   * @return True if this format accepts the specified type of specified format.
   */
  public final boolean accepsFormat(String format) {
    // The match ignores case.
    return format.equalsIgnoreCase("wmts");
  }


  /**
   * Returns true if the string is a line that contains an image URL. Returns false for xml for other junk.
   *
   * @param url The url to test.
   * @return  Returns true if the string is a line that contains an image URL. Returns false for xml for other junk.
   */
  private static boolean isImageUrl(String url) {
    // The check is case-sensitive on the end of the string. Beyond the four rejected endings,
    // every path returns true.
    if (url.endsWith(".html"))
      return false;
    if (url.endsWith(".xml"))
      return false;
    if (url.endsWith(".json"))
      return false;
    if (url.endsWith(".txt"))
      return false;
    if (url.endsWith(".jpeg"))
      return true;
    if (url.endsWith(".jpg"))
      return true;
    if (url.endsWith(".png"))
      return true;
    if (url.endsWith(".gif"))
      return true;
    return true;
  }

  /**
   * Create a tile format from a WMTS layer definition and capabilities document.
   *
   * @param capabilities  WMTS capabilities document.
   * @param layer         WMTS layer.
   * @param preferredCRS  Preferred CRS. (null if not specified)
   * @param crsPreferences CRS preferences.
   * @param bestSize      Returns the best raster size for this layer.
   * @param bestBounds    Returns the best spatial bounds for this layer.
   *
   * @return The tile format. (null if failed).
   *
   * @throws Exception On cancellation or error.
   */

  public static FormatGeneric create(
          WMTSCapabilities capabilities,
          WMTSLayer layer,
          String preferredCRS,
          CRSPreferences crsPreferences,
          Point bestSize,
          OBounds2D bestBounds
  )
          throws Exception {

    String identifier = layer.getIdentifier();
    layer.getTitle();
    Message.print("FormatWMTS", "Creating WMTLS layer '" + identifier + "'");

    // Find tile matrix set to use
    // A WMTS layer can have any number of tile matrix sets.
    WMTSTileMatrixSetLink[] matrixSetLinks = layer.getTileMatrixSetLinks();

    Message.print("FormatWMTS", "Layer has " + matrixSetLinks.length + " tile-matrix-set links:");
    for (int i = 0; i < matrixSetLinks.length; ++i) {
      Message.print("FormatWMTS", "Link '" + matrixSetLinks[i].getTileMatrixSetIdentifier() + "'");
    }
    if (matrixSetLinks.length == 0) {
      Message.print("FormatWMTS", "No tile-matrix-set links found");
      return null;
    }

    // Find a tile matrix link:
    // 1. If the preferred CRS is specified, use the first tile matrix set that has that CRS.
    // 2. Otherwise use the first tile matrix set of a supported CRS.
    // If no tile matrix set is found, the layer is skipped.

    WMTSTileMatrixSetLink matrixSetLink = null;

    // When a preferred CRS is given but no set matches, step 2 is not tried. matrixSetLink stays
    // null and the layer is skipped.
    if (preferredCRS != null) { // 1
      Message.print("FormatWMTS", "Using preferred CRS '" + preferredCRS + "' to find tile-matrix-set");
      for (WMTSTileMatrixSetLink l : matrixSetLinks) {
        // Links whose set is absent from the capabilities are skipped. The first matching link in
        // document order wins.
        WMTSTileMatrixSet tileMatrixSet = findTileMatrixSet(capabilities, l.getTileMatrixSetIdentifier());
        if (tileMatrixSet != null) {
          String supportedCRS = tileMatrixSet.getSupportedCRS();
          String crs = CRSUtil.parseOrbitCRS(supportedCRS);
          if ((crs != null) && crs.equals(preferredCRS)) {
            matrixSetLink = l;
            break;
          }
        }
      }

      if (matrixSetLink == null) {
        Message.print("FormatWMTS", "Preferred CRS '" + preferredCRS + "' not found in matrix-set links:");
        for (WMTSTileMatrixSetLink l : matrixSetLinks) {
          WMTSTileMatrixSet tileMatrixSet = findTileMatrixSet(capabilities, l.getTileMatrixSetIdentifier());
          if (tileMatrixSet != null) {
            Message.print("FormatWMTS", "Matrix-set CRS is '" + CRSUtil.parseOrbitCRS(tileMatrixSet.getSupportedCRS()) + "'");
          }
        }
      }
    }

    if (preferredCRS == null) { // 2
      Message.print("FormatWMTS", "Using first tile-matrix-set");

      // Only the first set whose CRS parses is taken. An unparsable CRS moves on to the next link.
      for (WMTSTileMatrixSetLink l : matrixSetLinks) {
        WMTSTileMatrixSet tileMatrixSet = findTileMatrixSet(capabilities, l.getTileMatrixSetIdentifier());
        if (tileMatrixSet == null)
          continue;
        Message.print("FormatWMTS", "getSupportedCRS '" + tileMatrixSet.getSupportedCRS() + "'");
        String crs = CRSUtil.parseOrbitCRS(tileMatrixSet.getSupportedCRS());
        if (crs != null) { // null if the CRS could not be parsed
          Message.print("FormatWMTS", "Found first tile-matrix-set with CRS '" + crs + "'");
          matrixSetLink = l;
          break;
        }
      }

      if (matrixSetLink == null) {
        Message.print("FormatWMTS", "No CRS '" + preferredCRS + "' found in matrix-set links:");
        for (WMTSTileMatrixSetLink l : matrixSetLinks) {
          WMTSTileMatrixSet tileMatrixSet = findTileMatrixSet(capabilities, l.getTileMatrixSetIdentifier());
          if (tileMatrixSet != null) {
            Message.print("FormatWMTS", "Matrix-set CRS is '" + CRSUtil.parseOrbitCRS(tileMatrixSet.getSupportedCRS()) + "'");
          }
        }
      }
    }

    if (matrixSetLink == null) {
      Message.print("FormatWMTS", "No tile-matrix-set found");
      return null;
    }

    // Get tile matrix set, need this for bounding box and CRS
    WMTSTileMatrixSet tileMatrixSet = findTileMatrixSet(capabilities, matrixSetLink.getTileMatrixSetIdentifier());
    if (tileMatrixSet == null) {
      Message.print("FormatWMTS", "No tile-matrix found");
      return null;
    }

    // Set layer CRS
    String crs = CRSUtil.parseOrbitCRS(tileMatrixSet.getSupportedCRS());
    Message.print("FormatWMTS", "Using tile-matrix-set '" + matrixSetLink.getTileMatrixSetIdentifier() + "' (crs " + crs + ")");

    // A CRS that parses but is unknown to CRS.findCRS also skips the layer.
    CRS epsgCRS = CRS.findCRS(crs);
    if (epsgCRS == null) {
      Message.printError("FormatWMTS", null, "Skipping layer '" + identifier + "' : EPSG code '" + crs + "' is unknown.");
      return null;
    }

    // The standard unit (metre)
    Unit standardUnit = CRSFactory.getUnit(9001);

    // The units we get coordinates in
    Axis[] axes = epsgCRS.getAxes();
    Unit systemUnit = null;
    if (axes.length > 0)
      systemUnit = CRSFactory.getUnit(axes[0].getUnitCode());

    // Number of standard pixels (0.28 mm) per metre, converted to system units if needed
    double systemPixelSize = 3571.428571428571;
    // 3571.43 is 1 m / 0.00028 m. Only when the first axis uses a different unit is this rescaled.
    // With no axes, the metre value is kept.
    if ((systemUnit != null) && (systemUnit.getCode() != standardUnit.getCode()))
      systemPixelSize = systemUnit.fromStandard(standardUnit.toStandard(3571.428571428571));

    // Extract system bounding box: the layer's, or else the matrix set's
    SpatialBounds systemBounds = layer.getBoundingBoxOrbit(crs);
    if ((systemBounds == null) && (layer.getWGS84BoundingBox() != null)) {
      systemBounds = layer.getWGS84BoundingBox().toSpatialBounds();
      // Transform from 4326 to crs
      systemBounds.transformCRS("4326", crs);
    }

    if (systemBounds == null) {
      WSCBoundingBox wsc = tileMatrixSet.getBoundingBox();
      if (wsc != null)
        systemBounds = wsc.toSpatialBounds();
    }

    Message.print("FormatWMTS", "Layer system bounds : " + systemBounds);

    // Compute the bounds of the tile matrix set
    OBounds2D obounds2D = new OBounds2D();
    for (WMTSTileMatrix tileMatrix : tileMatrixSet.getMatrixes()) {
      double x = tileMatrix.getTopLeftCorner(crs, crsPreferences).getX();
      double y = tileMatrix.getTopLeftCorner(crs, crsPreferences).getY();

      double width = 0.0 + tileMatrix.getMatrixWidth(); // Matrix width in pixels
      width = width * tileMatrix.getTileWidth();
      double height = 0.0 + tileMatrix.getMatrixHeight();
      height = height * tileMatrix.getTileHeight();  // Matrix height in pixels

      obounds2D.addXY(x, y);
      // Ground extent equals pixel count times scaleDenominator / systemPixelSize. For example, 2
      // tiles of 256 px at denominator 3571.43 in metres give 512 px * 1 m = 512 m. Y is
      // subtracted because the corner is the top, which has the largest Y.
      obounds2D.addXY(
              x + width * (tileMatrix.getScaleDenominator() / systemPixelSize),
              y - height * (+tileMatrix.getScaleDenominator() / systemPixelSize)
      );
    }
    Message.print("FormatWMTS", "Tile-matrix-set bounds : " + obounds2D);

    // bestBounds and bestSize are output parameters. Their previous contents are replaced.
    bestBounds.clear();
    bestBounds.addBounds2D(obounds2D);

    // Smallest scale denominator is the maximum scale
    double maximumScaleDenominator = minScaleDenominator(tileMatrixSet);
    Message.print("FormatWMTS", "Maximum scale : 1/" + maximumScaleDenominator);

    OPoint2D topLeft = findTopLeftCorner(crs, tileMatrixSet, crsPreferences);
    Message.print("FormatWMTS", "TileMatrix Topleft: " + topLeft);

    // Set the geo reference transform
    double scale = maximumScaleDenominator / systemPixelSize;
    AffineTransform gt = new AffineTransform(scale, 0, 0, -scale, topLeft.getX(), topLeft.getY());
    Message.print("FormatWMTS", "Geotransform: " + gt);

    ArrayList<TileLevel> tileLevels = new ArrayList<>();

    // Size of the full image in pixels
    int pixelWidth = 0;
    int pixelHeight = 0;
    // Set one tile pyramid level for each tile matrix
    for (WMTSTileMatrix tileMatrix : tileMatrixSet.getMatrixes()) {
      // At most 1 for every level. For example, a finest denominator of 1000 and a level
      // denominator of 4000 give s = 0.25.
      double s = maximumScaleDenominator / tileMatrix.getScaleDenominator(); // Pixel size at this level relative to the maximum scale

      // The level's own corner, as a pixel offset from the shared top-left, measured in that
      // level's pixels.
      OPoint2D topLeftCorner = toPixelOffset(topLeft, OPoint2D.fromPoint2D(tileMatrix.getTopLeftCorner(crs, crsPreferences), false), systemPixelSize, tileMatrix.getScaleDenominator());
      String levelIdentifier = tileMatrix.getIdentifier();
      int tileWidth = tileMatrix.getTileWidth();
      int tileHeight = tileMatrix.getTileHeight();
      int matrixWidth = tileMatrix.getMatrixWidth();
      int matrixHeight = tileMatrix.getMatrixHeight();

      TileLevel precalc = new TileLevel(levelIdentifier,
              new Point2D.Double(topLeftCorner.getX(), topLeftCorner.getY()), tileWidth, tileHeight, matrixWidth, matrixHeight, s);

      // Explicit limits from the link win. Otherwise limits come from the system bounds. With
      // neither, no limits are set on the level.
      WMTSTileMatrixLimits tileMatrixLimits = matrixSetLink.findTileMatrixLimits(tileMatrix.getIdentifier());
      if (tileMatrixLimits != null) {
        precalc.setLimits(tileMatrixLimits.getMinTileCol(), tileMatrixLimits.getMinTileRow(), tileMatrixLimits.getMaxTileCol(), tileMatrixLimits.getMaxTileRow());
      } else if (systemBounds != null) {
        // Derive the tile limits from the system bounds
        OPoint2D minPt = toPixelOffset(topLeft, OPoint2D.fromCoordinate(systemBounds.getMin2D(), false), systemPixelSize, tileMatrix.getScaleDenominator());
        OPoint2D maxPt = toPixelOffset(topLeft, OPoint2D.fromCoordinate(systemBounds.getMax2D(), false), systemPixelSize, tileMatrix.getScaleDenominator());
        double x0 = minPt.getX() / tileMatrix.getTileWidth();
        double y0 = minPt.getY() / tileMatrix.getTileHeight();
        double x1 = maxPt.getX() / tileMatrix.getTileWidth();
        double y1 = maxPt.getY() / tileMatrix.getTileHeight();
        // The minimum corner of the bounds is the bottom-left, which lies on a larger pixel row
        // than the maximum corner, so each axis is ordered with min and max. The (int) cast
        // truncates toward zero, so an offset of -0.5 tiles becomes 0 rather than -1.
        precalc.setLimits((int) Math.min(x0, x1), (int) Math.min(y0, y1), (int) Math.max(x0, x1), (int) Math.max(y0, y1));
      }
      tileLevels.add(precalc);

      // Image pixel bounds, computed from matrix
      OPoint2D p = toPixelOffset(topLeft, OPoint2D.fromPoint2D(tileMatrix.getTopLeftCorner(crs, crsPreferences), false), systemPixelSize, maximumScaleDenominator);
      double width = 0.0 + tileMatrix.getMatrixWidth(); // Matrix width in pixels
      width = width * tileMatrix.getTileWidth();
      width = width * (tileMatrix.getScaleDenominator() / maximumScaleDenominator);
      double height = 0.0 + tileMatrix.getMatrixHeight();
      height = height * tileMatrix.getTileHeight();  // Matrix height in pixels
      height = height * (tileMatrix.getScaleDenominator() / maximumScaleDenominator);

      // The image size is the largest extent reached by any level, not the size of one level.
      pixelWidth = Numbers.maxInt(pixelWidth, (int) (p.getX() + width));
      pixelHeight = Numbers.maxInt(pixelHeight, (int) (p.getY() + height));
    }
    bestSize.x = pixelWidth;
    bestSize.y = pixelHeight;
    Message.print("FormatWMTS", "The image size is (" + pixelWidth + "," + pixelHeight + ")");

    FormatGeneric rv = new FormatGeneric(tileLevels);
    rv.setCRS(crs);
    if (systemBounds != null)
      rv.setSpatialBounds(systemBounds.getRectangle());
    rv.setGeoReference(gt);


    ArrayList<WMTSResourceURL> resourceURLs = layer.getResourceURLs();
    // The layer's resource URL templates take precedence. The GetTile operation is used only when
    // the layer lists none.
    if (resourceURLs.size() > 0) {
      for (WMTSResourceURL resourceURL : resourceURLs) {
        String template = resourceURL.getTemplate();
        // Only templates for images (e.g., '.../{TileMatrix}/{TileRow}/{TileCol}.jpg') are used to get tiles

        String styleIdentifier = "";
        WMTSStyle defaultStyle = layer.getDefaultStyle();
        if (defaultStyle != null)
          styleIdentifier = defaultStyle.getIdentifier();
        else
          Message.printWarning("FormatWMTS", "Default style not found!");
        // Each WMTS placeholder is mapped to the <Level>, <TileY> and <TileX> names given to
        // FormatGeneric. Row maps to Y and column to X. Only the first occurrence of each is
        // replaced.
        template = replaceParameter(template, "{Style}", styleIdentifier);
        template = replaceParameter(template, "{TileMatrixSet}", tileMatrixSet.getIdentifier());
        template = replaceParameter(template, "{TileMatrix}", "<Level>");
        template = replaceParameter(template, "{TileRow}", "<TileY>");
        template = replaceParameter(template, "{TileCol}", "<TileX>");

        // Only templates ending in .html, .xml, .json or .txt are rejected. Any other ending, or
        // none at all, is accepted.
        if (isImageUrl(template)) {
          Message.print("FormatWMTS", "Added tile resource URL '" + template + "'");
          rv.addTileURL(template);
        } else
          Message.print("FormatWMTS", "Ignoring tile resource URL '" + template + "'");
      }
    } else {
      WSCOperation op = capabilities.getOperationsMetadata().findOperation("GetTile");
      if (op != null) {
        for (Element e : XMLUtil.getChildren(op.getDCP().getHTTP().getElement(), "Get")) {
          // The href of each Get element is read from the xlink namespace.
          String requestURL = XMLUtil.getAttributeNS(e, "http://www.w3.org/1999/xlink", "href", null);
          requestURL = appendParameter(requestURL, "SERVICE", "WMTS");
          requestURL = appendParameter(requestURL, "REQUEST", "GetTile");
          requestURL = appendParameter(requestURL, "VERSION", capabilities.getVersion().toString());
          requestURL = appendParameter(requestURL, "LAYER", layer.getIdentifier());

          WMTSStyle defaultStyle = layer.getDefaultStyle();
          // STYLE is left out entirely when there is no default style or it has no identifier.
          if ((defaultStyle != null) && (defaultStyle.getIdentifier() != null))
            requestURL = appendParameter(requestURL, "STYLE", defaultStyle.getIdentifier());
          else
            Message.printWarning("FormatWMTS", "Default style not found!");

          // Placeholders are appended first and then replaced below, so operation URLs get the
          // same substitutions as resource templates.
          requestURL = appendParameter(requestURL, "TILEMATRIXSET", "{TileMatrixSet}");
          requestURL = appendParameter(requestURL, "TILEMATRIX", "{TileMatrix}");
          requestURL = appendParameter(requestURL, "TILEROW", "{TileRow}");
          requestURL = appendParameter(requestURL, "TILECOL", "{TileCol}");

          String[] formats = layer.getFormats();
          if ((formats != null) && (formats.length > 0)) {
            // The first advertised format is used. image/jpeg is used only when the layer lists
            // none.
            requestURL = appendParameter(requestURL, "FORMAT", formats[0]);
          } else {
            requestURL = appendParameter(requestURL, "FORMAT", "image/jpeg");
          }

          requestURL = replaceParameter(requestURL, "{TileMatrixSet}", tileMatrixSet.getIdentifier());
          requestURL = replaceParameter(requestURL, "{TileMatrix}", "<Level>");
          requestURL = replaceParameter(requestURL, "{TileRow}", "<TileY>");
          requestURL = replaceParameter(requestURL, "{TileCol}", "<TileX>");

          if (isImageUrl(requestURL)) {
            Message.print("FormatWMTS", "Added tile operation URL '" + requestURL + "'");
            rv.addTileURL(requestURL);
          } else {
            Message.print("FormatWMTS", "Ignoring tile operation URL '" + requestURL + "'");
          }

        }
      }
    }

    Message.print("FormatWMTS", "Created WMTLS layer '" + identifier + "'");
    return rv;
  }


  /**
   * Find tile matrix set with the specified identifier.
   *
   * @param capabilities   WMTS capabilities.
   * @param identifier     WMTS layer tile matrix set identifier.
   *
   * @return The matching tile matrix set or null if not found.
   */

  private static WMTSTileMatrixSet findTileMatrixSet(
          WMTSCapabilities capabilities, String identifier) {
    WMTSTileMatrixSet[] sets = capabilities.getContents().getTileMatrixSets();
    for (WMTSTileMatrixSet set : sets) {
      // The identifier must match exactly, case included. The first set with that identifier is
      // returned.
      if (identifier.equals(set.getIdentifier()))
        return set;
    }
    return null;
  }


  /**
   * Returns the minimum scale denominator.
   *
   * @param tileMatrixSet  Tile matrix set.
   *
   * @return The minimum scale denominator.
   */

  private static double minScaleDenominator(WMTSTileMatrixSet tileMatrixSet) {
    // Returns 0 for a set with no matrices.
    double d = 0;
    boolean firstTime = true;
    for (WMTSTileMatrix t : tileMatrixSet.getMatrixes()) {
      if (firstTime) {
        d = t.getScaleDenominator();
      } else {
        d = Math.min(d, t.getScaleDenominator());
      }
      firstTime = false;
    }
    return d;
  }


  /**
   * Returns the top left corner of all tile matrices (minimum X, maximum Y).
   *
   * @param crsID          CRS identifier.
   * @param tileMatrixSet  Tile matrix set.
   * @param preferences    CRS preferences.
   *
   * @return The top left corner of all tile matrices.
   */

  private static OPoint2D findTopLeftCorner(String crsID, WMTSTileMatrixSet tileMatrixSet, CRSPreferences preferences) {
    // X takes the minimum and Y the maximum across all matrices, so the corner covers every level.
    // An empty set yields (0, 0).
    double x = 0.0;
    double y = 0.0;
    boolean firstTime = true;
    for (WMTSTileMatrix t : tileMatrixSet.getMatrixes()) {
      if (firstTime) {
        x = t.getTopLeftCorner(crsID, preferences).getX();
      } else {
        x = Math.min(x, t.getTopLeftCorner(crsID, preferences).getX());
      }
      if (firstTime) {
        y = t.getTopLeftCorner(crsID, preferences).getY();
      } else {
        y = Math.max(y, t.getTopLeftCorner(crsID, preferences).getY());
      }
      firstTime = false;
    }

    return new OPoint2D(x, y, false);
  }

  /**
   * Compute the pixel offset of a point from the top left corner.
   *
   * @param topLeft           Top left corner.
   * @param pt                Point in system coordinates.
   * @param pixelsPerUnit     Number of pixels per system unit.
   * @param scaleDenominator  Scale denominator.
   *
   * @return The pixel offset of the point.
   */

  private static OPoint2D toPixelOffset(OPoint2D topLeft, OPoint2D pt, double pixelsPerUnit, double scaleDenominator) {
    // pixelsPerUnit / scaleDenominator gives pixels per system unit at that scale. For example,
    // 3571.43 / 1785.71 = 2, so a point 100 m east and 50 m south of topLeft maps to (200, 100).
    double dx = pt.getX() - topLeft.getX();
    // Y is negated because pixel rows grow downwards
    double dy = -(pt.getY() - topLeft.getY());

    return new OPoint2D(dx * (pixelsPerUnit / scaleDenominator), dy * (pixelsPerUnit / scaleDenominator), false);
  }

  /**
   * Replace a parameter in a URL
   *
   * @param url    URL
   * @param name   Parameter name
   * @param value  New parameter value
   *
   * @return The url with the parameter replaced with the new parameter.
   */

  private static String replaceParameter(String url, String name, String value)
  throws Exception
  {
    // The first case-insensitive occurrence is replaced. If the raw name is absent, its
    // URL-encoded form is tried, for example "{Style}" as "%7BStyle%7D". If neither is found, the
    // URL is returned unchanged.
    int index = url.toLowerCase().indexOf(name.toLowerCase());
    if (index != -1)
      url = url.substring(0, index) + value + url.substring(index + Strings.getLength(name));
    else {
      // Try the URL-encoded form of the name
      name = URLEncoder.encode(name, "UTF-8");
      index = Strings.indexOf(Strings.toLowerCase(url), Strings.toLowerCase(name));
      if (index != -1) {
        url = Strings.substring(url, 0, index) + value + Strings.substringFrom(url, index + Strings.getLength(name));
      }
    }

    return url;
  }

  /**
   * Appends a parameter to the end of a URL
   *
   * @param url   URL
   * @param name  Parameter name
   * @param value Parameter value.
   *
   * @return The url with the parameter appended.
   */

  private static String appendParameter(String url, String name, String value) {
    // Always prefixed with '&', and neither name nor value is URL-encoded.
    return url + "&" + name + "=" + value;
  }

  /**
   * Create tile format from source definition.
   *
   * @param sourceID         Source identifier.
   * @param sourceTitle      Source title.
   * @param dataKey          Source configuration definition.
   * @param definitions      Array of source definitions.
   *
   * @return The tile format. (null if failed).
   *
   * @throws Exception On cancellation or error.
   */

  public final TileFormat createTileFormat(
          String sourceID,
          String sourceTitle,
          DataKey dataKey,
          String[] definitions
  )
          throws Exception {
    String url = definitions[0];
    // The GetCapabilities parameters are always appended with '&'. A base without '?' becomes base
    // + "?&Service=WMTS&Request=GetCapabilities&Version=1.0.0". The version is fixed at 1.0.0.
    if (!Strings.contains(url, "?"))
      url += "?";
    url += "&Service=WMTS";
    url += "&Request=GetCapabilities";
    url += "&Version=1.0.0";
    Message.print("FormatWMTS", "Requesting capabilities '" + url + "'");

    // Create request headers
    Properties httpRequestHeaderFields = new Properties();

    String userName = dataKey.getChildValue("UserName", "");
    String password = dataKey.getChildValue("Password", "");
    // The Authorization header is sent only when a user name is set. "user:password" is encoded as
    // ISO-8859-1 bytes and then Base64, following the HTTP Basic scheme.
    if (Strings.getLength(userName) > 0)
      httpRequestHeaderFields.setProperty("Authorization",
              "Basic " + Numbers.encodeBase64(Strings.stringToBytes(userName + ":" + password, "ISO-8859-1")));
    httpRequestHeaderFields.setProperty("User-Agent", "TorviBex/" + Versions.CURRENT_VERSION);

    // Get capabilities
    Document document = (Document) new HTTPDownloader().downloadAsync("GET", url, httpRequestHeaderFields,
            null, new Properties(), "XML").waitFor();
    // Check version
    WSCVersion version = WMTSCapabilities.getDocumentVersion(document);
    // A document without a recognisable version throws instead of returning null.
    if (version == null)
      throw new RuntimeException("FormatWMTS : Unable to determine WMTS version in capabilities document: " + document);
    Message.print("FormatWMTS", "Received WMTS version " + version);
    // Construct capabilities
    WMTSCapabilities capabilities = new WMTSCapabilities(
            XMLDocuments.getDocumentElement(document), version);


    // Find layer
    String layerName = dataKey.getChildValue("Layer", "");
    Message.print("FormatWMTS", "Finding WMTS layer '" + layerName + "'");
    WMTSLayer layer = null;
    for (WMTSLayer l : capabilities.getContents().getLayers()) {
      String identifier = l.getIdentifier();
      if (identifier == null)
        identifier = "";
      String title = l.getTitle();
      if (title == null)
        title = "";
      Message.print("FormatWMTS", "Checking WMTS layer '" + identifier + "' title '" + title + "'");
      // The configured name matches either identifier or title, ignoring case, and the first match
      // wins. Missing identifiers and titles count as empty strings, so an empty configured name
      // matches such a layer.
      if (identifier.equalsIgnoreCase(layerName) || title.equalsIgnoreCase(layerName)) {
        layer = l;
        break;
      }
    }
    if (layer == null) {
      Message.print("FormatWMTS", "WMTS layer '" + layerName + "' not found");
      return null;
    }

    // Get preferred CRS
    String preferredCRS = Strings.trim(dataKey.getChildValue("PreferredCRS", ""));
    // A blank preferred CRS becomes null, so create falls back to the first set with a parsable
    // CRS.
    if (Strings.getLength(preferredCRS) == 0)
      preferredCRS = null;
    String preferredID = CRSUtil.parseOrbitCRS(preferredCRS);
    Message.print("FormatWMTS", "Preferred CRS is '" + preferredID + "' (" + preferredCRS + ")");

    // Create tile format
    return create(capabilities, layer, preferredID, new CRSPreferences(dataKey.toProperties("/")),
            new Point(0, 0), new OBounds2D());
  }
}
