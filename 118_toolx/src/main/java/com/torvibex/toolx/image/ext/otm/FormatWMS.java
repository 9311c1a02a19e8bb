package com.torvibex.toolx.image.ext.otm;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.http.HTTPDownloader;
import com.torvibex.tool.message.Message;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * WMS OTM for accessing a WMS server.
 */

public final class FormatWMS extends TileFormat {

	/** The base URLs of the WMS server(s) providing image descriptions. */
	private String[] serverUrls;

	/** The WMS settings. */
	private DataKey settings;

	/** The CRS to request layers, e.g. 2193 or 3857. */
	private String crs;

	/** The CRS axis need swapping? */
	private boolean swapAxes;

	/** The layer name. */
	private String layerName;

	/** The pixel size. */
	private double pixelSize;

	/** The image format. */
	private String imageFormat;

	/** Authorization string (Base64 encoded). */
	private String authorization;

	/** The root XML element of the WMS server response to a 'GetCapabilities' request. */
	private Element capabilities;

	/** The 'Layer' XML node of the WMS server response to a 'GetCapabilities' request. */
	private Element layerElement;

	/** The min corner (x,y) of the layer in the layer projection. */
	private Point2D.Double minCorner;

	/** The max corner (x,y) of the layer in the layer projection. */
	private Point2D.Double maxCorner;

	/** The number of zoom levels. */
	private int levelCount;

	/** The list of zoom levels available. */
	private ArrayList<TileLevel> levels;

	/**
	 * Create a reader using an array of server URLs for the WMS service. The reader will select
	 * one of them randomly when requesting tiles, so the workload will be split between all of
	 * them.
	 * @param theServerUrls The list of server URLs to the WMS services.
	 * @param theSettings The WMS settings.
	 */
	public FormatWMS(final String[] theServerUrls, final DataKey theSettings) {
		serverUrls = theServerUrls;
		settings = theSettings;

		// Get settings.
		crs = settings.getChild("CRS").getValue();
		// Only the text "true", in any case, turns axis swapping on.
		swapAxes = Strings.equalsIgnoreCase(settings.getChildValue("NorthingEasting", "false"), "true");
		layerName = settings.getChild("Layer").getValue();
		// A pixel size of 0.0 means unset, and computeLayerBounds then tries the server's
		// resx/resy.
		pixelSize = Numbers.getDouble(settings.getChildValue("PixelSize", ""), 0.0);
		imageFormat = settings.getChildValue("ImageFormat", "");
		if (Strings.getLength(imageFormat) == 0) {
			imageFormat = "image/jpeg";
		}

		Message.print("FormatWMS", "WMS layer name is '" + layerName + "'");
		Message.print("FormatWMS", "CRS is '" + crs + "' (swapped? " + swapAxes + ")");
		Message.print("FormatWMS", "WMS pixel size is '" + pixelSize + "'");
		Message.print("FormatWMS", "WMS image format is '" + imageFormat + "'");

		String wmsUser = settings.getChildValue("UserName", "");
		String wmsPassword = settings.getChildValue("Password", "");
		authorization = null;
		if (Strings.getLength(wmsUser) > 0) {
			Message.print("FormatWMS", "WMS user is '" + wmsUser + "'");
			// Basic authorization value: Base64 of "user:password" in UTF-8. It is built only when
			// a user name is given, and the password may be empty.
			authorization = Numbers.encodeBase64(
				Strings.stringToBytes(wmsUser + ":" + wmsPassword, "UTF-8"));
			Message.print("FormatWMS", "WMS authorization is set");
		}

		// Clear variables.
		capabilities = null;
		layerElement = null;
		minCorner = null;
		maxCorner = null;
		levelCount = 0;
		levels = new ArrayList<TileLevel>();
	}

	/**
	 * Append a parameter separator to a WMS server URL to append 'URL parameters'.
	 * @param serverUrl The WMS server URL.
	 * @return The URL with the separator to add parameters.
	 */
	private static String appendQuerySeparator(String serverUrl) {
		// Adds "?" only when absent. Callers always append parameters starting with "&", so a URL
		// without a query becomes "...?&SERVICE=...".
		if (Strings.indexOf(serverUrl, "?") < 0) {
			serverUrl += "?";
		}
		return serverUrl;
	}

	/**
	 * Get the ``Layer'' XML node having a given name.
	 * @param layerName The layer name we are searching for.
	 * @param layerNode The ``Layer'' XML node to scan recursively (with its children).
	 * @return The ``Layer'' XML node matching the name, or null.
	 */
	private static Element findLayer(Element layerNode, final String layerName) {
		// Scan children recursively.
		Element[] elements = XMLDocuments.getChildren2(layerNode, "Layer");
		// Depth first: descendants are checked before the node itself, so a nested layer with the
		// same name wins over its ancestor. The name match is exact and case-sensitive.
		for (Element element: elements) {
			Element node = findLayer(element, layerName);
			if (node != null) {
				return node;
			}
		}

		// No match in children, check this layer node.
		String name = XMLDocuments.getChildValue(layerNode, "Name", "");
		return (name.equals(layerName)) ? layerNode : null;
	}

	/**
	 * Compute the layer bounding box in the WMS server CRS, from the layer node and its parent
	 * layer nodes. The nearest layer with bounds in that CRS takes precedence over its parents.
	 */
	private void computeLayerBounds() {
		minCorner = null;
		maxCorner = null;

		// Loop on this node and its parents.
		Element rootNode = layerElement;
		ArrayList<Element> layerNodes = new ArrayList<Element>();
		layerNodes.add(rootNode);
		// Collects the chain from the layer up through enclosing Layer elements, stopping at the
		// first parent that is not a Layer. The list starts with the layer itself, then its
		// parents outward.
		while(true) {
			// Get parent node.
			rootNode = (Element)XMLDocuments.getParentNode(rootNode);
			if (rootNode == null) {
				break;
			}

			// Only check 'Layer' nodes.
			if (!XMLDocuments.hasName(rootNode, "Layer")) {
				break;
			}

			layerNodes.add(rootNode);
		}

		// Read bounding boxes in the WMS server CRS, from the layer node up to its parents.
		for (Element layerNode: layerNodes) {
			if (minCorner != null) {
				break;
			}

			// Get all bounding box nodes.
			Element[] children = XMLDocuments.getChildren2(layerNode, "BoundingBox");
			for (Element child: children) {
				// Get the CRS for this layer, the WMS 1.1 way.
				String tmpCrs = XMLDocuments.getAttributeValue(child, "SRS", null);
				// Only boxes carrying SRS or CRS are considered. Boxes with neither are skipped.
				if (tmpCrs == null) {
					// Or the WMS 1.3 way.
					tmpCrs = XMLDocuments.getAttributeValue(child, "CRS", null);
				}
				if (tmpCrs == null) {
					continue;
				}
				Message.print("FormatWMS", "Layer has bounds for CRS '" + tmpCrs + "'");

				// We need bounds in the WMS server CRS, specified in 'crs'.
				if (!tmpCrs.equals("EPSG:" + crs)) {
					continue;
				}

				// Get min and max corners.
				double minx = Numbers.getDouble(XMLDocuments.getAttributeValue(child, "minx", null), 0.0);
				double miny = Numbers.getDouble(XMLDocuments.getAttributeValue(child, "miny", null), 0.0);
				double maxx = Numbers.getDouble(XMLDocuments.getAttributeValue(child, "maxx", null), 0.0);
				double maxy = Numbers.getDouble(XMLDocuments.getAttributeValue(child, "maxy", null), 0.0);

				// Swap CRS axis if needed.
				if (swapAxes) {
					double d = minx;
					minx = miny;
					miny = d;
					d = maxx;
					maxx = maxy;
					maxy = d;
				}

				// Set min and max corners.
				minCorner = new Point2D.Double(minx, miny);
				maxCorner = new Point2D.Double(maxx, maxy);
				Message.print("FormatWMS", "Found layer bounds: x-min=" + minx +
					",x-max=" + maxx + ",y-min=" + miny + ",y-max=" + maxy);

				// Get the pixel size if not already defined in options.
				if (pixelSize == 0.0) {
					pixelSize = Numbers.getDouble(XMLDocuments.getAttributeValue(child, "resx", null), 0.0);
					if (pixelSize == 0.0) {
						pixelSize = Numbers.getDouble(XMLDocuments.getAttributeValue(child, "resy", null), 0.0);
					}
					Message.print("FormatWMS", "Found pixel size (resx or resy) " + pixelSize);
				}
			}
		}

		// Read the geographic bounding boxes (the values are not used).
		for (Element layerNode: layerNodes) {
			// Check for a geographic bounding box in EPSG:4326.
			Element geoBoundingBox = XMLDocuments.getChildElement(layerNode, "EX_GeographicBoundingBox");
			if (geoBoundingBox == null) {
				continue;
			}

			// Get min and max corners in WGS84 long/lat, so in EPSG:4326.
			double minx = Numbers.getDouble(XMLDocuments.getAttributeValue(geoBoundingBox, "westBoundLongitude", null), 0.0);
			double miny = Numbers.getDouble(XMLDocuments.getAttributeValue(geoBoundingBox, "southBoundLatitude", null), 0.0);
			double maxx = Numbers.getDouble(XMLDocuments.getAttributeValue(geoBoundingBox, "eastBoundLongitude", null), 0.0);
			double maxy = Numbers.getDouble(XMLDocuments.getAttributeValue(geoBoundingBox, "northBoundLatitude", null), 0.0);
		}
	}

	/**
	 * Initialize settings.
	 * @throws Exception If anything fails.
	 */
	@Override
	public final TileFormat initialize() throws Exception {
		// Request server capabilities.
		String urlBase = appendQuerySeparator(serverUrls[0]);
		// Capabilities are requested from the first server only. The other servers are used just
		// for tiles.
		String url = urlBase + "&SERVICE=WMS&REQUEST=GetCapabilities";
		Message.print("FormatWMS", "Requesting capabilities '" + url + "'");
		HTTPDownloader httpDownloader = new HTTPDownloader();
		Properties properties = new Properties();
		if (authorization != null) {
			properties.setProperty("Authorization", "Basic " + authorization);
		}
		Object xml = httpDownloader.downloadAsync(
			"GET", url, properties, null,
			new Properties(), "XML").waitFor();

		// The response was parsed as XML. Its root element also supplies the version used in every
		// GetMap request.
		capabilities = XMLDocuments.getDocumentElement((Document)xml);
		Message.print("FormatWMS", "Got capabilities");

		// Find the capability node.
		Element capability = XMLDocuments.getChildElement(capabilities, "Capability");

		// Find the layer with given name.
		Message.print("FormatWMS", "Finding layer '" + layerName + "'");
		layerElement = findLayer(capability, layerName);
		if (layerElement == null) {
			Message.print("FormatWMS", "Layer '" + layerName + "' not found");
			// On this and the next two early returns, levels stays empty, so callers see no levels
			// rather than an error.
			return this;
		}
			
		Message.print("FormatWMS", "Found layer '" + layerName + "'");

		// Compute layer bounds in WMS server CRS.
		computeLayerBounds();
		if (minCorner == null) {
			Message.print("FormatWMS", "Layer '" + layerName + "' has no bounds in CRS '" + crs + "'");
			return this;
		}

		// Check pixel resolution is defined.
		if (pixelSize == 0.0) {
			Message.print("FormatWMS", "The bounding box of the layer does not have the " +
				"optional 'resx' or 'resy' attribute(s) to find the pixel size, set a fixed pixel " +
				"size in the configuration file");
			return this;
		}
		Message.print("FormatWMS", "Pixel size is " + pixelSize);

		// Build the list of available levels, define a level when a grid of 256x256 image tiles
		// does not fill the entire bounds of the layer. Use power of two.
		int imageWidth = (int)Math.round((maxCorner.x - minCorner.x) / pixelSize);
		int imageHeight = (int)Math.round((maxCorner.y - minCorner.y) / pixelSize);
		Message.print("FormatWMS", "Image size is (" + imageWidth + "," + imageHeight + ")");
		// Counts 256-pixel tiles per axis, raised to a power of two. The larger axis sets the
		// pyramid, so the grid may extend past the layer bounds.
		int n1 = Numbers.countGroupsInt(imageWidth, 256);
		int n2 = Numbers.countGroupsInt(imageHeight, 256);
		n1 = Numbers.getNextPowerOfTwo(n1);
		n2 = Numbers.getNextPowerOfTwo(n2);
		int n = Numbers.maxInt(n1, n2);

		// Compute number of levels.
		int p = 0;
		// p is the smallest value with 2^p >= n, e.g. n 1024 gives p 10 and 11 levels. Level 0 is
		// one tile covering the whole grid.
		while((1 << p) < n) {
			++p;
		}
		levelCount = p + 1;
		Message.print("FormatWMS", "The number of levels is " + levelCount);

		// Build levels.
		levels.clear();
		for (int il = 0; il < levelCount; il++) {
			// Compute the number of tiles at this level.
			int tileCountX = 1 << il;
			int tileCountY = tileCountX;

			// Compute the resolution at this level, in the range [0-1].
			double d = 0.0 + (1 << (levelCount - 1 - il));
			double resolution = 1.0 / d;

			// Create this data level.
			TileLevel level = new TileLevel("" + il, null,
				256, 256, tileCountX, tileCountY, resolution);
			levels.add(level);
		}

		// Make the WMS active.
		Message.print("FormatWMS", "Created all " + levels.size() + " levels");
		Message.print("FormatWMS", "The WMS OTM is ready");

		return this;
	}

	/**
	 * Get the list of levels to browse.
	 * @return The list of levels.
	 */
	@Override
	public final ArrayList<TileLevel> getLevels() {
		return levels;
	}

	/**
	 * Get the transform from level tile coordinates to WMS server CRS coordinates.
	 * @param level The level to compute the transform for.
	 * @return The affine transform.
	 */
	private AffineTransform levelTransform(final TileLevel level) {
		// Get the level zoom factor.
		int levelIndex = Integer.parseInt(level.getIdentifier());

		// Compute the zoom factor at this level.
		int factor = (1 << (getLevels().size() - 1 - levelIndex));

		// Compute transform factor at this level.
		double k = factor * pixelSize;

		// The grid is anchored at the layer's top-left corner (min x, max y). Y is negated because
		// pixel rows grow downward while northing grows upward.
		return new AffineTransform(k, 0.0, 0.0, -k, minCorner.x, maxCorner.y);
	}

	/**
	 * Get the geographic reference, i.e. the transform from image coordinates to CRS
	 * coordinates. This is for the most detailed level.
	 * @return The geographic reference transform.
	 */
	@Override
	public final AffineTransform getGeoReference() {
		// The most detailed level is last in the list, so this needs initialize to have built at
		// least one level.
		return levelTransform(levels.get(levels.size() - 1));
	}

	/**
	 * Set the properties for a given tile request.
	 * @param requestProperties The properties for the request.
	 * @param tileX The tile X coordinate.
	 * @param tileY The tile Y coordinate.
	 * @param level The level to browse.
	 */
	@Override
	public final void setRequestProperties(Properties requestProperties,
		int tileX, int tileY, final TileLevel level) {

		if (authorization != null) {
			requestProperties.setProperty("Authorization", "Basic " + authorization);
		}
	}

	/**
	 * Get the URL to load a given level and tile.
	 * @param x The tile X coordinate.
	 * @param y The tile Y coordinate.
	 * @param level The level to browse.
	 * @return The URL.
	 */
	@Override
	public final String getTileURL(final int x, final int y, final TileLevel level) {
		// Get the transform from level tile coordinates to WMS server CRS coordinates.
		AffineTransform transform = levelTransform(level);

		// Transform top-left tile corner.
		Point2D.Double corner1 = new Point2D.Double(x << 8, y << 8);
		transform.transform(corner1, corner1);

		// Transform bottom-right tile corner.
		Point2D.Double corner5 = new Point2D.Double(((x + 1) << 8), ((y + 1) << 8));
		transform.transform(corner5, corner5);

		// Find level bounding box.
		double minx = Math.min(corner1.x, corner5.x);
		double miny = Math.min(corner1.y, corner5.y);
		double maxx = Math.max(corner1.x, corner5.x);
		double maxy = Math.max(corner1.y, corner5.y);

		// Check CRS axis order.
		String wmsVersion = XMLDocuments.getAttributeValue(capabilities, "version", "1.1.1");
		String[] tokens = Strings.split(wmsVersion, ".");
		int majorVersion = Numbers.getInteger(tokens[0], 0);
		int minorVersion = Numbers.getInteger(tokens[1], 0);
		// Version 1.3.0 and later name the parameter CRS, while 1.1.1 uses SRS.
		boolean useCrsParam = (majorVersion >= 2) || (majorVersion == 1 && minorVersion >= 2);

		// Chose a random server URL.
		int n = Numbers.nextRandomInt(serverUrls.length);
		String serverUrl = serverUrls[n];
		serverUrl = appendQuerySeparator(serverUrl);
		serverUrl += "&SERVICE=WMS";
		serverUrl += "&VERSION=" + wmsVersion;
		serverUrl += "&REQUEST=GetMap";
		serverUrl += "&LAYERS=" + URLEncoder.encode(layerName, StandardCharsets.UTF_8);
		serverUrl += "&STYLES=";
		serverUrl += (useCrsParam) ? "&CRS=EPSG:" + crs : "&SRS=EPSG:" + crs;

		// Compute WMS server parameters to get the region in the layer CRS.
		if (swapAxes) {
			// With swapAxes, the box is sent northing first, matching the order the server gave
			// its bounds in.
			serverUrl += "&BBOX=" + miny + "," + minx + "," + maxy + "," + maxx;
		}
		else {
			serverUrl += "&BBOX=" + minx + "," + miny + "," + maxx + "," + maxy;
		}

		// Fixed at 256 to match the tile size used when building the levels.
		serverUrl += "&WIDTH=" + 256;
		serverUrl += "&HEIGHT=" + 256;
		serverUrl += "&FORMAT=" + imageFormat;
		// The background color asked of the server for areas the map does not cover.
		serverUrl += "&BGCOLOR=0xFFFFFF";

		Message.print("FormatWMS", "Level " + level.getIdentifier() +
			" tile (" + x + "," + y + ") URL is '" + serverUrl + "'");

		return serverUrl;
	}

}
