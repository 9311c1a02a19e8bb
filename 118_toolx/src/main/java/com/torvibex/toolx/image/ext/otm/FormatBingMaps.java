package com.torvibex.toolx.image.ext.otm;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.http.HTTPDownloader;
import com.torvibex.tool.http.HTTPResponse;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.MetaMappings;
import com.torvibex.tool.setting.StringScrambler;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

/**
 * Implementation of the OTM format handling the BingMaps service.
 */

public final class FormatBingMaps extends TileFormat {

	/** The name of this format. */
	public static final String NAME = "BingMaps";

	/** The format settings. */
	private DataKey settings;

	/** The tile image height. */
	private int imageHeight;

	/** The tile image width. */
	private int imageWidth;

	/** The minimum zoom level. */
	private int zoomMin;

	/** The maximum zoom level. */
	private int zoomMax;

	/** The tile URL templates, one per subdomain. */
	private ArrayList<String> imageUrls;

	/** The list of zoom levels. */
	private ArrayList<TileLevel> levels;

	/**
	 * Create an OTM BingMaps format object.
	 */
	FormatBingMaps(final DataKey theSettings) {
		settings = theSettings;
		imageHeight = 0;
		imageWidth = 0;
		zoomMin = 0;
		zoomMax = 0;
		imageUrls = null;
		levels = null;
	}

	/**
	 * Initialize settings.
	 * @throws Exception If anything fails.
	 */
	@Override
	public final TileFormat initialize() throws Exception {
		// Get settings.
		String apiKey = settings.getChildValue("ApiKey", "");
		// The key is kept in plain text in the settings; unscrambleString hands it back unchanged
		// before it goes into the request query.
		apiKey = StringScrambler.unscrambleString(apiKey);
		String imagerySet = settings.getChildValue("ImagerySet", "");

		Message.print("FormatTileMapService", "Bing maps init of image set '" + imagerySet + "'");

		// Make HTTP request.
		Properties requestProperties = new Properties();
		HTTPDownloader httpDownloader = new HTTPDownloader();
		Properties responseProperties = new Properties();
		// waitFor blocks until the response arrives. The body is parsed as JSON into the DataKey
		// tree cast below.
		Object dataObject = httpDownloader.downloadAsync(
			"GET",
			"https://dev.virtualearth.net/REST/v1/Imagery/Metadata/" + imagerySet +
				"?uriScheme=https&key=" + apiKey,
			requestProperties, null, responseProperties, "JSON").waitFor();

		// Get response code.
		int responseCode = HTTPDownloader.getResponseCode(responseProperties);
		// Any non-success status aborts initialization with an exception instead of building
		// levels.
		if (!HTTPResponse.isSuccess(responseCode)) {
			throw new RuntimeException("FormatTileMapService : Got error response " + responseCode +
				" when requesting bing maps metadata for '" + imagerySet + "'"
			);
		}

		// Parse result.
		DataKey key = (DataKey)dataObject;

		// Decode metadata.
		DataKey[] keyChildren = key.getChildren("resourceSets");
		// Only the first resource set and its first resource are read. If either list is empty,
		// sizes and zooms keep their constructor values of 0.
		if (keyChildren.length > 0) {
			DataKey resourceKey = keyChildren[0];
			keyChildren = resourceKey.getChildren("resources");
			if (keyChildren.length > 0) {
				resourceKey = keyChildren[0];
				String value;
				// Missing values fall back to 256-pixel tiles and zooms 1 to 21.
				imageHeight = Numbers.getInteger(resourceKey.getChildValue("imageHeight", null), 256);
				imageWidth = Numbers.getInteger(resourceKey.getChildValue("imageWidth", null), 256);
				zoomMin = Numbers.getInteger(resourceKey.getChildValue("zoomMin", null), 1);
				zoomMax = Numbers.getInteger(resourceKey.getChildValue("zoomMax", null), 21);
				value = resourceKey.getChildValue("imageUrl", null);
				DataKey[] urlSubdomains = resourceKey.getChildren("imageUrlSubdomains");
				imageUrls = new ArrayList<String>();
				// With a {subdomain} placeholder, there is one template per listed subdomain, and
				// an empty subdomain list yields no templates. Without the placeholder, the single
				// URL is kept.
				if (Strings.indexOf(value, "{subdomain}") >= 0) {
					for (int i = 0; i < urlSubdomains.length; i++) {
						imageUrls.add(MetaMappings.replace(value, "{subdomain}", urlSubdomains[i].getValue()));
					}
				}
				else {
					imageUrls.add(value);
				}
			}
		}
		Message.print("FormatTileMapService", "The imageHeight is " + imageHeight);
		Message.print("FormatTileMapService", "The imageWidth is " + imageWidth);
		Message.print("FormatTileMapService", "The zoomMin is " + zoomMin);
		Message.print("FormatTileMapService", "The zoomMax is " + zoomMax);
		Iterator<String> it = (imageUrls != null) ? imageUrls.iterator() : new ArrayList<String>().iterator();
		while(it.hasNext()) {
			Message.print("FormatTileMapService", "The imageURL is '" + it.next() + "'");
		}

		levels = new ArrayList<TileLevel>();
		for (int il = zoomMin; il < zoomMax + 1; il++) {
			// Compute the number of tiles at this level.
			int tileCountX = 1 << il;
			int tileCountY = tileCountX;

			// Compute the resolution at this level.
			double d = 0.0 + (1 << (zoomMax - il));
			double resolution = 1.0 / d;

			// Add this level.
			levels.add(new TileLevel("" + il, null,
				imageWidth, imageHeight, tileCountX, tileCountY, resolution));
		}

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
	 * Get the geographic reference, i.e. the least zoomed out transform from image coordinates
	 * to CRS coordinates. A null value can be returned if geo-referencing is not needed.
	 * @return The geographic reference transform.
	 */
	@Override
	public final AffineTransform getGeoReference() {
		// No geo-reference is supplied for this format.
		return null;
	}

	/**
	 * Get the Earth radius.
	 * @return The Earth radius.
	 */
	@Override
	public final double getEarthRadius() {
		// WGS84 radius of 6,378,137 meters.
		return 6.378137E06;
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
		// Before initialize has built the templates, no URL can be made.
		if (imageUrls == null) {
			return null;
		}

		// The random pick spreads requests over the subdomain templates.
		int n = Numbers.nextRandomInt(imageUrls.size());
		String imageUrl = imageUrls.get(n);

		// The level identifier is the zoom written as a decimal string by initialize, and it is
		// parsed back here for the quadkey.
		String quadKey = FormatVirtualEarth.getQuadKey(x, y, Integer.parseInt(level.getIdentifier()));
		imageUrl = MetaMappings.replace(imageUrl, "{quadkey}", quadKey);

		return imageUrl;
	}

}
