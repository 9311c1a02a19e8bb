package com.torvibex.orbit.core.rendergl.geomodel;

import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OBounds3D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.graphics.GLTexture;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.tool.Strings;
import com.torvibex.tool.Transforms;
import com.torvibex.tool.grid.GridPoint3D;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.cache.CachedImage;
import com.torvibex.tool.image.cache.CachedTile;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.image.tile.TiledImage;
import com.torvibex.tool.image.tile.TiledImageFactory;
import com.torvibex.tool.image.tile.TiledImageSet;
import com.torvibex.tool.image.util.GeoreferenceFile;
import com.torvibex.tool.image.util.HeightAsColor;
import com.torvibex.tool.image.util.ImageLoader;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.UpdateListener;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * Represents a scene texture image (color or height).
 * Each level in the image represents a zoom level.
 */
public final class TextureModel implements UpdateListener
{
public final static int TYPE_COLOR = 0;
public final static int TYPE_HEIGHT = 1;

/** Texture type (TYPE_COLOR, TYPE_HEIGHT) */
private int type;
/** The texture file name */
private String fileName;
/** The texture geo image */
private TiledImageSet textureImage;
/** The texture CRS */
private String crs;
/** The world transformation of the zero level */
private AffineTransform geoTransform;
/** The image world bounds */
private SpatialBounds bounds;
/** Transform CRS to ECEF */
private CRSTransform ecefTransform;
/** The levels */
private CachedImage[] levels;
/** Data update listeners */
private ArrayList<UpdateListener> listeners;


/**
 * Create and open.
 */
public static TextureModel openFile(int type, String fileName) throws Exception
{
	// Open image reader
	TiledImageSet reader = TiledImageFactory.getImageReader(fileName);
	// Load image and read georeference
	TiledImageSet im = reader.openFileAsync(fileName);
	// Load CRS
	String crs = DataSetCRS.getResourceCRS(fileName);
	// Read georeference
	AffineTransform at = GeoreferenceFile.readAsync(fileName).waitFor();
	// A georeference file takes precedence, and the level-0 image transform is used only when the
	// file gives none.
	if (at == null)
		at = im.getTiledImage(0).getGeoTransform();
	// Create
	return new TextureModel(type, fileName, im, crs, at);
}


/**
 * Create a model.
 * 
 * @param type The texture type (TYPE_COLOR, TYPE_HEIGHT)
 * @param fileName The file name
 * @param textureImage The image
 * @param crs The CRS
 * @param geoTransform The geo transform
 * @throws Exception on error
 */
public TextureModel (int type, String fileName, TiledImageSet textureImage, String crs, AffineTransform geoTransform) throws Exception
{
	// Check parameters
	if (type != TYPE_COLOR && type != TYPE_HEIGHT)
		throw new IllegalArgumentException("TextureModel : Invalid texture type " + type);
	// Image, CRS and geo-transform are all required, because the bounds, the level transforms and
	// the ECEF transform depend on them.
	if (textureImage == null)
		throw new IllegalArgumentException("TextureModel : No image for texture file '" + fileName + "'");
	if (crs == null)
		throw new IllegalArgumentException("TextureModel : No CRS for texture file '" + fileName + "'");
	if (geoTransform == null)
		throw new IllegalArgumentException("TextureModel : No geo-transform for texture file '" + fileName + "'");
	
	// Set
	this.type = type;
	this.fileName = fileName;
	this.textureImage = textureImage;
	this.crs = crs;
	this.geoTransform = geoTransform;
	
	Message.print("TextureModel", "Creating texture model from file '" + fileName + "'");
	
	// Collect facts
	int bandCount = textureImage.getSampleModel().getBandCount();
	Message.print("TextureModel", "The number of bands is " + bandCount);
	int levelCount = textureImage.getTiledImageCount();
	Message.print("TextureModel", "The number of levels is " + levelCount);
	// Level 0 is full resolution and the last level is the coarsest, so this needs at least one
	// level.
	int topLevel = levelCount - 1;
	TiledImage topImage = textureImage.getTiledImage(topLevel);
	Message.print("TextureModel", "Top level (" + topLevel + ") size is " + 
		topImage.getWidth() + "x" + topImage.getHeight());
	TiledImage zeroImage = textureImage.getTiledImage(0);
	Message.print("TextureModel", "Bottom level (0) size is " + 
			zeroImage.getWidth() + "x" + zeroImage.getHeight());
	Point2D.Double worldMin = new Point2D.Double(0, 0);
	Point2D.Double worldMax = new Point2D.Double(0, 0);
	CoordinateUtils.affineTransformBounds2D(
			0, 0, zeroImage.getWidth(), zeroImage.getHeight(),
			geoTransform, worldMin, worldMax);
	Message.print("TextureModel", "The geo-transform is " + geoTransform);
	Message.print("TextureModel", "The pixelsize is " + Math.abs(geoTransform.getScaleX()));
	Message.print("TextureModel", "World bounds min is " + worldMin);
	Message.print("TextureModel", "World bounds max is " + worldMax);

	// Store world bounds
	bounds = new SpatialBounds();
	bounds.addXY(worldMin.x, worldMin.y);
	bounds.addXY(worldMax.x, worldMax.y);

	// Store ECEF transform
	ecefTransform = new CRSTransform(this.crs, "4978");
	
	// Verify data type (2 = image, 1 = raster)
	int dataType = 2;
	// A single-band image is treated as a raster (1), and any other band count as an image (2).
	if (textureImage.getSampleModel().getBandCount() == 1)
		dataType = 1;
	if (dataType == 2)
		Message.print("TextureModel", "The image type is IMAGE");
	if (dataType == 1)
		Message.print("TextureModel", "The image type is RASTER");

	// Create levels
	levels = new CachedImage[levelCount];
	for (int level = 0; level < levels.length; level++)
	{
		TiledImage levelImage = textureImage.getTiledImage(level);
		levels[level] =
			new CachedImage(dataType, textureImage, levelImage);
	}
	// Listen updates
	for (int level = 0; level < levels.length; level++)
		levels[level].setDataListener(this);
	// Clear update listeners
	listeners = new ArrayList<UpdateListener>();

	// Load top-level tiles
	Rectangle tileExtent = new Rectangle(0, 0, topImage.getTileCountX(), topImage.getTileCountY());
	// Rendering starts its level search at the coarsest level, so nothing can be drawn until these
	// top-level tiles are loaded.
	Message.print("TextureModel", "Loading top-level data");
	ArrayList<GridPoint3D> tileIJLevels =
		new ArrayList<GridPoint3D>();
	// Find missing tiles
	collectMissingTiles(topLevel, tileExtent, tileIJLevels);
	// Start tile loading
	loadTiles(tileIJLevels);
}


/**
 * Close.
 */
public final void close()
{
	// Close the image
	if (textureImage != null)
		try { textureImage.closeFile(); }
		catch (Exception e)
		{
			Message.printError("TextureModel", e, "Error while closing texture image");
		}
	textureImage = null;
	// Erase levels
	levels = new CachedImage[0];
	listeners.clear();
}


/**
 * Purge old tiles.
 * @param seconds The maximum tile age
 */
public final void purgeOldTiles(double seconds)
{
	Message.print("TextureModel", "Purging old tiles from texture model '" + fileName + "'");
	// Purge old tiles
	for (CachedImage level : levels)
		level.purgeOldTiles(seconds);
}


/**
 * Get the total number of tiles that still are currently loading.
 */
public final int getTileLoadingCount()
{
	// Count tiles loading
	int loadingCount = 0;
	for (CachedImage level : levels)
		loadingCount += level.getTileLoadingCount();
	return loadingCount;
}


/**
 * Close layer.
 * @param graphics The graphics
 */
public final void closeLayer(GLGraphics graphics)
{
	// For all levels
	for (int level = 0; level < levels.length; level++)
	{
		// Erase all textures
		CachedImage image = levels[level];
		// Tiles hold one texture per graphics instance, and only this instance's texture is
		// deleted.
		for (CachedTile tile : (ArrayList<CachedTile>)(ArrayList)image.listCachedTiles())
		{
			TextureTileCargo cargo = (TextureTileCargo)tile.getCargo();
			if (cargo == null)
				continue;
			GLTexture tex = cargo.textures.get(graphics.getInstanceId());
			if (tex != null)
			{
				// The slot is cleared before the texture is deleted, so this graphics instance
				// never sees a handle that has already been deleted.
				cargo.textures.set(graphics.getInstanceId(), null);
				graphics.deleteTexture(tex);
			}
		}
		// Clear image
		image.clear();
	}
}

	
/**
 * Get the texture file name.
 */
public final String getFileName()
{
	return fileName;
}


/**
 * Get the CRS.
 */
public final String getCRS()
{
	return crs;
}


/**
 * Get the texture image.
 */
public final TiledImageSet getTextureImage()
{
	return textureImage;
}


/**
 * Get the level count.
 */
public final int getLevelCount()
{
	return levels.length;
}


/**
 * Find the tile range of the quad.
 * @param level The image level
 * @param quadCoords The quad coordinates, in order TL, TR, BL, BR
 * @return The tile range
 */
private Rectangle findTileRange(int level, Coord3dDouble[] quadCoords)
{
	// Dereference image
	CachedImage cachedImage = levels[level];
	// Compute the tile scale
	int tilePow2 = 1 << level;
	// Copy geo transform
	AffineTransform tileTransform = Transforms.copy(geoTransform);
	// Modify for zoomed level
	tileTransform.scale(tilePow2, tilePow2);
	// Create inverse
	AffineTransform inverseTiletransform = Transforms.createInverse(tileTransform);
	
	// Find the tile extent
	int minTileX = 0, maxTileX = -1;
	// With max at -1, a quad whose corners hit no available tile gives max < min, and the method
	// returns null.
	int minTileY = 0, maxTileY = -1;
	for (int cornerIndex = 0; cornerIndex < 4; cornerIndex++)
	{
		// Get point
		Coord3dDouble pd = quadCoords[cornerIndex];
		// Create nominal tile coordinate
		Point2D.Double coord = new Point2D.Double(pd.getX(), pd.getY());
		// Transform point
		inverseTiletransform.transform(coord, coord);
		// Compute exact tile coordinate
		double coordTX = coord.x / cachedImage.getImage().getTileWidth();
		double coordTY = coord.y / cachedImage.getImage().getTileHeight();	
		// Find tile
		int tileX = (int)Math.floor(coordTX + 1E-3d);
		int tileY = (int)Math.floor(coordTY + 1E-3d);
		// If corner at the edge of the tile ...
		boolean isRight = (cornerIndex == 1 || cornerIndex == 3);
		boolean isBottom = (cornerIndex == 2 || cornerIndex == 3);
		// A right or bottom corner that lands exactly on a tile boundary belongs to the tile
		// before it, not the empty one after it. For example, coordTX = 2.0 gives tileX 2, and
		// since 2.0 - 2 < 1E-6 it becomes 1.
		if (isRight && coordTX - tileX < 1E-6d) tileX--;
		if (isBottom && coordTY - tileY < 1E-6d) tileY--;			
		// If tile is available
		if (cachedImage.getImage().isTileAvailable(tileX, tileY))
		{
			// The first available corner seeds the range, and later corners only widen it.
			if (maxTileX < minTileX)
				minTileX = maxTileX = tileX;
			else
			{
				if (tileX < minTileX)
					minTileX = tileX;
				if (tileX > maxTileX)
					maxTileX = tileX;
			}
			if (maxTileY < minTileY)
				minTileY = maxTileY = tileY;
			else
			{
				if (tileY < minTileY)
					minTileY = tileY;
				if (tileY > maxTileY)
					maxTileY = tileY;
			}
		}
	}
	
	// Check for valid range
	if (maxTileX < minTileX)
		return null;
	
	// Done
	return new Rectangle(minTileX, minTileY, maxTileX - minTileX + 1, maxTileY - minTileY + 1);
}


/**
 * Convert a quad corner to it's local tile coordinate.
 * @param level The level
 * @param tileExtent The tile extent
 * @param quadCoord The quad coordinate
 * @return The local coordinate
 */
private Point2D.Double toTileCoordinate(int level, Rectangle tileExtent, Coord3dDouble quadCoord)
{
	// Dereference image
	CachedImage cachedImage = levels[level];
	// Compute the tile scale
	int tilePow2 = 1 << level;
	// Copy geo transform
	AffineTransform tileTransform = Transforms.copy(geoTransform);
	// Modify for zoomed level
	tileTransform.scale(tilePow2, tilePow2);
	// Create inverse
	AffineTransform inverseTiletransform = Transforms.createInverse(tileTransform);
	// Create nominal tile coordinate
	Point2D.Double coord = new Point2D.Double(quadCoord.getX(), quadCoord.getY());
	// Transform point
	inverseTiletransform.transform(coord, coord);
	// Compute exact tile coordinate
	double coordTX = coord.x / cachedImage.getImage().getTileWidth();
	double coordTY = coord.y / cachedImage.getImage().getTileHeight();	
	// Substract the minimum tile
	coordTX -= tileExtent.x;
	coordTY -= tileExtent.y;	
	// Done
	return new Point2D.Double(coordTX, coordTY);
}


/**
 * Collect all tiles of the extent that still have to be loaded.
 * @param level The level
 * @param tileExtent The tile bounds
 * @param ijLevel The list receiving the missing tile indexes
 * @return Whether all the tiles are loaded
 */
private boolean collectMissingTiles(int level, Rectangle tileExtent, ArrayList<GridPoint3D> ijLevel) throws Exception
{
	// Dereference image
	CachedImage cachedImage = levels[level];
	// Parse all tiles in range
	boolean tilesLoadedAll = true;
	for (int v = 0; v < tileExtent.height; v++)
	{
		int tileY = tileExtent.y + v;
		for (int u = 0; u < tileExtent.width; u++)
		{
			int tileX = tileExtent.x + u;
			// Peek at tile data
			CachedTile tile = cachedImage.peekTile(tileX, tileY);
			if (tile == null)
			{
				// Add tile to list
				GridPoint3D ijl = new GridPoint3D(tileX, tileY, level);
				// The list is shared across levels and calls, so each tile index is queued only
				// once.
				if (!ijLevel.contains(ijl))
					ijLevel.add(ijl);
				// Set tile loading flag
				tilesLoadedAll = false;
				continue;
			}
			// The tile is already requested but its data has not arrived, so it counts as not
			// loaded and is not queued again.
			if (!tile.hasData())
			{
				tilesLoadedAll = false;
				continue;
			}
		}
	}
	// Return flag
	return tilesLoadedAll;
}


/**
 * Get a tile that now is loaded.
 * @param level The level
 * @param tileExtent The tile extent
 * @param u The tile index over the extent
 * @param v The tile index over the extent
 */
private CachedTile getLoadedTile(int level, Rectangle tileExtent, int u, int v)
{
	// Precondition: collectMissingTiles returned true for this extent and level; otherwise this
	// throws.
	CachedImage cachedImage = levels[level];
	CachedTile tile = cachedImage.peekTile(tileExtent.x + u, tileExtent.y + v);
	if (tile == null)
		throw new RuntimeException(
			"TextureModel: Failed to get tile (" + u + "," + v + ") " +
			"from tile extent " + tileExtent + " " +
			"on level " + level);
	if (!tile.hasData())
		throw new RuntimeException(
			"TextureModel: Failed to get tile data (" + u + "," + v + ") " +
			"from tile extent " + tileExtent + " " +
			"on level " + level);
	return tile;
}


/**
 * Prepare for rendering an already prepared geometry tile.
 * @param tile The geometry tile to render
 * @param pixelSize The texture pixel size
 * @param graphics The graphics
 * @param shader The shader
 * @param missingTextureTileIndexes The eventual list of missing texture tile indexes
 * @return Whether the tile can be rendered with this texture
 */
public final boolean prepareForRenderingTile(
	AGeometryTile tile, double pixelSize, GLGraphics graphics,
	TextureShader shader, ArrayList<GridPoint3D> missingTextureTileIndexes) throws Exception
{
	// Get tile corners
	OPoint3D tcDataMin = tile.getTileMin();
	OPoint3D tcDataMax = tile.getTileMax();
	
	// Compute the geometry layer tile bounds
	SpatialBounds baseClipBounds = SpatialBounds.fromXY(
		tcDataMin.getX(), tcDataMin.getY(),
		tcDataMax.getX(), tcDataMax.getY());
	// By default the whole geometry tile is textured with UVs 0..1.
	SpatialBounds clipBounds = baseClipBounds;
	// Create UVs
	Point2D.Double tileUVMin = new Point2D.Double(0, 0);
	Point2D.Double tileUVMax = new Point2D.Double(1, 1);
	
	// Create export transform
	CRSTransform tileToImageTransform = new CRSTransform(tile.getCRS(), crs);
	
	// Check for clipping
	boolean isInside = true;
	// If top-left is not inside bounds ...
	Coord3dDouble gtA = tileToImageTransform.transform(
		new Coord3dDouble(tcDataMin.getX(), tcDataMin.getY(), 0));
	// The nested checks stop at the first corner found outside the image bounds.
	if (!bounds.containsXY(gtA.getX(), gtA.getY()))
		isInside = false;
	// If top-right is not inside bounds ...
	else
	{
		gtA = tileToImageTransform.transform(
			new Coord3dDouble(tcDataMax.getX(), tcDataMin.getY(), 0));
		if (!bounds.containsXY(gtA.getX(), gtA.getY()))
			isInside = false;
		// If bottom-left is not inside bounds ...
		else
		{
			gtA = tileToImageTransform.transform(
				new Coord3dDouble(tcDataMin.getX(), tcDataMax.getY(), 0));
			if (!bounds.containsXY(gtA.getX(), gtA.getY()))
				isInside = false;
			// If bottom-right is not inside bounds ...
			else
			{
				gtA = tileToImageTransform.transform(
					new Coord3dDouble(tcDataMax.getX(), tcDataMax.getY(), 0));
				if (!bounds.containsXY(gtA.getX(), gtA.getY()))
					isInside = false;
			}
		}
	}
	// Transform image bounds to tile crs
	if (!isInside)
	{
		SpatialBounds imageClipBounds = new SpatialBounds();
		// Only two opposite image corners are mapped back, which gives an axis-aligned box in the
		// tile CRS.
		imageClipBounds.addCoordinate(tileToImageTransform.inverseTransform(bounds.getMin2D()));
		imageClipBounds.addCoordinate(tileToImageTransform.inverseTransform(bounds.getMax2D()));
		// Get the clipped bounds
		clipBounds = baseClipBounds.getIntersection(imageClipBounds);
		if (clipBounds.isValid())
		{
			// Compute texture coordinates
			tileUVMin = new Point2D.Double(
				(clipBounds.getMinX() - tcDataMin.getX()) / (tcDataMax.getX() - tcDataMin.getX()),
				(clipBounds.getMinY() - tcDataMin.getY()) / (tcDataMax.getY() - tcDataMin.getY()));
			tileUVMax = new Point2D.Double(
				(clipBounds.getMaxX() - tcDataMin.getX()) / (tcDataMax.getX() - tcDataMin.getX()),
				(clipBounds.getMaxY() - tcDataMin.getY()) / (tcDataMax.getY() - tcDataMin.getY()));
		}
	}
	
	// If the clip is invalid ...
	if (!clipBounds.isValid())
		return false;

	// Create quad interpolate points
	Coord3dDouble gtTopLeft = tileToImageTransform.transform(new Coord2dDouble(clipBounds.getMinX(), clipBounds.getMaxY()));
	Coord3dDouble gtTopRight = tileToImageTransform.transform(new Coord2dDouble(clipBounds.getMaxX(), clipBounds.getMaxY()));
	Coord3dDouble gtBottomLeft = tileToImageTransform.transform(new Coord2dDouble(clipBounds.getMinX(), clipBounds.getMinY()));
	Coord3dDouble gtBottomRight = tileToImageTransform.transform(new Coord2dDouble(clipBounds.getMaxX(), clipBounds.getMinY()));
	Coord3dDouble[] gtQuadCoords = new Coord3dDouble[4];
	gtQuadCoords[0] = gtTopLeft;
	gtQuadCoords[1] = gtTopRight;
	gtQuadCoords[2] = gtBottomLeft;
	gtQuadCoords[3] = gtBottomRight;
	
	// Compute approximated texture pixel size
	double edgePixelSizeT = CoordinateUtils.distance2D(gtTopLeft, gtTopRight);
	double edgePixelSizeR = CoordinateUtils.distance2D(gtTopRight, gtBottomRight);
	double edgePixelSizeB = CoordinateUtils.distance2D(gtBottomRight, gtBottomLeft);
	double edgePixelSizeL = CoordinateUtils.distance2D(gtBottomLeft, gtTopLeft);
	
	// If the tile is part of a plane tile ...
	int startLevelIndex = -1;
	if (tile instanceof PlaneTile)
	{
		PlaneTile planeTile = (PlaneTile)tile;
		// If the plane tile model is this model ...
		if (Strings.equals(planeTile.getPlaneModel().getCacheToken(), fileName))
		{
			// Get the start level
			startLevelIndex = planeTile.getStartLevel();
		}
	}
	
	// If no start level was specified ...
	if (startLevelIndex < 0)
	{
		// Compute the target pixel size to draw from the average edge length
		double targetPixelSize =
			0.25 * (edgePixelSizeT + edgePixelSizeR + edgePixelSizeB + edgePixelSizeL) /
			(pixelSize * textureImage.getTiledImage(0).getTileWidth());
		// Get the image pixel size of the bottom level
		double imagePixelSize = Math.abs(geoTransform.getScaleX());
		// Compute the level starting texture size
		startLevelIndex = PlaneModel.findLevel(
			levels.length, imagePixelSize, targetPixelSize);
	}
	
	// Find the tile extent from the highest level to the start level
	int levelIndex = -1;
	Rectangle levelTileExtent = null;
	// This walks from the coarsest level down to startLevelIndex inclusive. For example, with 5
	// levels and start 2 it tries levels 4, 3 and 2, and keeps the finest level that succeeded.
	int levelCount = levels.length - startLevelIndex;
	for (int step = 0; step < levelCount; step++)
	{
		// Get level index
		int index = levels.length - 1 - step;
		// Find the tile range at the current level
		Rectangle tileExtent = findTileRange(index, gtQuadCoords);
		// Do not render if no tiles were found or the level extent is too big
		if (tileExtent == null || tileExtent.width > 2 || tileExtent.height > 2)
			break;
		// Collect all missing tiles on this level
		boolean tilesLoadedAllMissing = collectMissingTiles(index, tileExtent, missingTextureTileIndexes);
		if (!tilesLoadedAllMissing)
			break;
		// Store as level to render
		levelIndex = index;
		levelTileExtent = tileExtent;
	}
	
	// If no tiles were found ...
	if (levelIndex < 0)
		return false;
	
	// Store variables
	shader.setVariables(graphics, tileUVMin, tileUVMax,
		toTileCoordinate(levelIndex, levelTileExtent, gtTopLeft),
		toTileCoordinate(levelIndex, levelTileExtent, gtTopRight),
		toTileCoordinate(levelIndex, levelTileExtent, gtBottomLeft),
		toTileCoordinate(levelIndex, levelTileExtent, gtBottomRight));
	
	// Dereference image
	CachedImage cachedImage = levels[levelIndex];
	// Get the possible tiles of various depth
	CachedTile p00 = getLoadedTile(levelIndex, levelTileExtent, 0, 0);
	// Neighbour tiles are null when the extent is only one tile wide or high.
	CachedTile p10 = levelTileExtent.width < 2 ? null : getLoadedTile(levelIndex, levelTileExtent, 1, 0);
	CachedTile p01 = levelTileExtent.height < 2 ? null : getLoadedTile(levelIndex, levelTileExtent, 0, 1);
	CachedTile p11 = levelTileExtent.width < 2 || levelTileExtent.height < 2 ? null : getLoadedTile(levelIndex, levelTileExtent, 1, 1);	
	// Verify data type
	boolean dataTypeIsOk = (type == TYPE_HEIGHT || type == TYPE_COLOR);

	// Compute the image pixel size
	Point2D.Double imagePixelSize = new Point2D.Double(0, 0);
	// For height textures the pixel size is the ECEF distance from the geometry tile centre to one
	// pixel right and to one pixel down at the chosen level. Color textures pass (0,0).
	if (type == TYPE_HEIGHT)
	{
		// Compute exact parent bounds
		Point2D.Double parentPoint = new Point2D.Double(0, 0);
		
		// Compute the tile scale
		int tilePow2 = 1 << levelIndex;
		// Copy geo transform
		AffineTransform tileTransform = Transforms.copy(geoTransform);
		// Modify for zoomed level
		tileTransform.scale(tilePow2, tilePow2);
		// Create inverse
		AffineTransform inverseTiletransform = Transforms.createInverse(tileTransform);
		
		// Get exact parent tile coordinates
		Coord3dDouble parentGtp =  tileToImageTransform.transform(tile.getTileCenter().getCoordinate());
		// Convert to parent local coord
		parentPoint.setLocation(parentGtp.getX(), parentGtp.getY());
		inverseTiletransform.transform(parentPoint, parentPoint);

		// Compute world point
		Point2D.Double parentPointW = new Point2D.Double(parentPoint.x, parentPoint.y);
		// The point is mapped back to world coordinates through the same level transform before
		// the ECEF conversion.
		tileTransform.transform(parentPointW, parentPointW);
		// Convert to ecef
		Coord3dDouble ecefC = ecefTransform.transform(new Coord2dDouble(parentPointW.x, parentPointW.y));
		// Compute peeked pixel world point
		Point2D.Double pixelPointW = new Point2D.Double(parentPoint.x + 1, parentPoint.y);
		tileTransform.transform(pixelPointW, pixelPointW);
		// Convert to ecef
		Coord3dDouble ecefW = ecefTransform.transform(new Coord2dDouble(pixelPointW.x, pixelPointW.y));
		// Get pixel size in ecef
		imagePixelSize.x = CoordinateUtils.distance3D(ecefW, ecefC);

		// Compute peeked pixel world point
		Point2D.Double pixelPointS = new Point2D.Double(parentPoint.x, parentPoint.y + 1);
		tileTransform.transform(pixelPointS, pixelPointS);
		// Convert to ecef
		Coord3dDouble ecefS = ecefTransform.transform(new Coord2dDouble(pixelPointS.x, pixelPointS.y));
		// Get pixel size in ecef
		imagePixelSize.y = CoordinateUtils.distance3D(ecefS, ecefC);
	}
	
	// Bind textures
	shader.bindTextures(graphics,
		cachedImage.getImage().getTileWidth(), cachedImage.getImage().getTileHeight(),
		p00, p10, p01, p11, dataTypeIsOk, imagePixelSize);
	
	// If data type is height, the texture is at the start level and the tile has no height range yet ...
	if (type == TYPE_HEIGHT && levelIndex == startLevelIndex && tile.getHeightRange(false) == null)
	{
		// Compute the min, max over all textures for the case were tiles
		// have not been sampled yet
		double[] p00mmz = p00.getMinMaxSamples();
		// Null means the tile has no sample range, so no height range is set.
		if (p00mmz != null)
		{
			Point2D.Double tileHeightRange =
				new Point2D.Double(p00mmz[0], p00mmz[1]);
			double[] p10mmz;
			if (p10 != null && (p10mmz = p10.getMinMaxSamples()) != null)
			{
				if (p10mmz[0] < tileHeightRange.x)
					tileHeightRange.x = p10mmz[0];
				if (p10mmz[1] > tileHeightRange.y)
					tileHeightRange.y = p10mmz[1];
			}
			double[] p01mmz;
			if (p01 != null && (p01mmz = p01.getMinMaxSamples()) != null)
			{
				if (p01mmz[0] < tileHeightRange.x)
					tileHeightRange.x = p01mmz[0];
				if (p01mmz[1] > tileHeightRange.y)
					tileHeightRange.y = p01mmz[1];
			}
			double[] p11mmz;
			if (p11 != null && (p11mmz = p11.getMinMaxSamples()) != null)
			{
				if (p11mmz[0] < tileHeightRange.x)
					tileHeightRange.x = p11mmz[0];
				if (p11mmz[1] > tileHeightRange.y)
					tileHeightRange.y = p11mmz[1];
			}
			Message.print("TextureModel", "Setting geometry tile height range " + tile + " to " + tileHeightRange);
			tile.setHeightRange(tileHeightRange);
		}
	}
	
	// Done
	return true;
}


/**
 * Load tiles.
 * @param tiles The tiles to load
 */
public final void loadTiles(ArrayList<GridPoint3D> tiles)
{
	Message.print("TextureModel", "Loading " + tiles.size() + " texture tiles of '" + fileName + "'");
	// For all the tiles to load ...
	for (GridPoint3D tile : tiles)
	{
		// Dereference cached image
		CachedImage cachedImage = levels[tile.z];
		// Load tile
		try { cachedImage.getTileNonBlocking(tile.x, tile.y, true); }
		catch (Exception e)
		{
			Message.printError("TextureModel", e, "Error while loading tile " + tile);
		}
	}
}


/**
 * Check for listener being present.
 * @param updateListener The listener
 */
public final boolean hasListener(UpdateListener updateListener)
{
	if (updateListener == null)
		return false;
	synchronized (listeners)
	{
		return listeners.indexOf(updateListener) >= 0;
	}
}


/**
 * Add listener.
 * @param updateListener The listener
 */
public final void addListener(UpdateListener updateListener)
{
	if (updateListener == null)
		return;
	synchronized (listeners)
	{
		listeners.add(updateListener);
	}
}


/**
 * Remove listener.
 * @param updateListener The listener
 */
public final void removeListener(UpdateListener updateListener)
{
	if (updateListener == null)
		return;
	synchronized (listeners)
	{
		listeners.remove(updateListener);
	}
}


/**
 * A data update.
 */
@Override
public final void gotUpdate(Object source, Object data)
{
	// Take a snapshot of the listeners
	UpdateListener[] listenersArray;
	synchronized (listeners)
	{
		listenersArray = listeners.toArray(new UpdateListener[0]);
	}
	// Signal
	for (UpdateListener listener : listenersArray)
		listener.gotUpdate(this, null);
}
		

/**
 * Create the plane-model from this texture.
 * @param pn The plane name 
 */
public final PlaneModel createPlaneModel(String pn)
{
	// Create arrays
	int levelCount = textureImage.getTiledImageCount();
	Message.print("TextureModel", "Creating plane model (crs " + crs + ") with " + levelCount + " levels");
	AffineTransform[] levelTileTransforms = new AffineTransform[levelCount];
	Dimension[] levelTileCounts = new Dimension[levelCount];
	Dimension[] levelTileSizes = new Dimension[levelCount];
	// Copy transforms
	for (int level = 0; level < levelCount; level++)
	{
		// Reverse level, because plane models levels work opposite to image levels
		int planeModelLevel = levelCount - 1 - level;
		// Get image at plane model level
		TiledImage tiledImage = textureImage.getTiledImage(planeModelLevel);
		// Create tile transform
		AffineTransform tiletransform = Transforms.copy(geoTransform);
		double scale = 0;
		scale += 1 << planeModelLevel;
		// The transform maps tile indices to world coordinates. For example, image level 2 with
		// 256-pixel tiles scales by 4 × 256 = 1024 level-0 pixels per tile.
		tiletransform.scale(scale * tiledImage.getTileWidth(), scale * tiledImage.getTileHeight());
		// Assign
		levelTileTransforms[level] = tiletransform;
		levelTileCounts[level] = new Dimension(tiledImage.getTileCountX(), tiledImage.getTileCountY());
		levelTileSizes[level] = new Dimension(tiledImage.getTileWidth(), tiledImage.getTileHeight());
		Message.print("TextureModel", "Created level " + level + ", tileCount " + levelTileCounts[level] +
				", tileSize " + levelTileSizes[level] +
				", tileTransform " + tiletransform);
	}
	// Create plane model
	return new PlaneModel(pn,
		fileName, // Cache token
		crs, levelTileTransforms, levelTileCounts, levelTileSizes, null);
}


/**
 * Find the intersection point of a ray with the DEM.
 * 
 * @param ray The ray
 * @param rayRange The ray range (2 values)
 * @param transform The transform used to translate the image pixel coordinate to its world coordinate
 * @param heightImage The DEM image
 * @return The intersection distance along the ray, or 0 if not found
 */
private static double findImageIntersection(
	OLine3D ray, double[] rayRange,
	AffineTransform transform, BufferedImage heightImage)
{
	// Create the inverse transform used to translate all world ray points
	// to their DEM pixel coordinate
	AffineTransform inverseTiletransform = Transforms.createInverse(transform);
	// Prepare
	OPoint3D rayPoint = OPoint3D.create();
	Point2D.Double coord = new Point2D.Double(0, 0);
	// Interate over ray locations
	double sideSignum = -1;
	for (int step = 0; step < 65; step++)
	{
		// Get point on ray
		ray.getPointTo(rayRange[0] + ((double)step) / ((double)64) * (rayRange[1] - rayRange[0]), rayPoint);
		
		// Convert point to image coordinate
		coord.x = rayPoint.getX();
		coord.y = rayPoint.getY();
		inverseTiletransform.transform(coord, coord);
		// Get pixel coordinate
		int coordX = (int)coord.x;
		int coordY = (int)coord.y;
		// If the coordinate is outside valid range ...
		if (coordX < 0 || coordX >= heightImage.getWidth())
			continue;
		if (coordY < 0 || coordY >= heightImage.getHeight())
			continue;
		
		// Get height on DEM, and if inside or outside relative to current point
		double height = HeightAsColor.toHeight(heightImage.getRGB(coordX, coordY));
		// A value of 1 means the ray point is at or below the terrain surface.
		int currentSide = (height >= rayPoint.getZ()) ? 1 : 0;
		// Update side
		if (sideSignum < 0)
			sideSignum = currentSide;
		else if (currentSide != sideSignum)
		{
			// Compute closest point on ray for a parallel line
			// to the vertical at same height as current height
			return ray.getPointAtZ(height);
		}
	}
	// not found
	return 0;
}


/**
 * Find the intersection point of a ray with the DEM.
 * 
 * @param ray The ray
 * @param rayRange The ray range (2 values)
 * @param heightTileTransform The transform used to translate the image pixel coordinate to its world coordinate
 * @param heightImage The DEM image
 * @param heightImageMissingValue The height DEM missing value
 * @return The intersection distance along the ray, or 0 if not found
 */
private static double findRasterIntersection(
	OLine3D ray, double[] rayRange,
	AffineTransform heightTileTransform, ImageSampleRaster heightImage,
	Double heightImageMissingValue)
{
	// Create the inverse transform used to translate all world ray points
	// to their DEM pixel coordinate
	AffineTransform inverseTiletransform = Transforms.createInverse(heightTileTransform);
	// Prepare
	OPoint3D rayPoint = OPoint3D.create();
	Point2D.Double coord = new Point2D.Double(0, 0);
	// Interate over ray locations
	double sideSignum = -1;
	RasterCursor heightImageCursor = heightImage.createCursor();
	SampleValue value = SampleValue.create(0.0);
	for (int step = 0; step < 65; step++)
	{
		// Get point on ray
		ray.getPointTo(rayRange[0] + ((double)step) / ((double)64) * (rayRange[1] - rayRange[0]), rayPoint);
		
		// Convert point to image coordinate
		coord.x = rayPoint.getX();
		coord.y = rayPoint.getY();
		inverseTiletransform.transform(coord, coord);
		// Get pixel coordinate
		int coordX = (int)coord.x;
		int coordY = (int)coord.y;
		// If the coordinate is outside valid range ...
		if (coordX < 0 || coordX >= heightImage.getWidth())
			continue;
		if (coordY < 0 || coordY >= heightImage.getHeight())
			continue;
		
		// Assign cursor position
		heightImageCursor.setPosition(coordX, coordY);
		// Get value
		heightImage.getSample(heightImageCursor, 0, value, heightImage.getColorModel().getSpecialSamples());
		double height = value.getValue();
		// If the value is not missing ...
		if (heightImageMissingValue == null || heightImageMissingValue != height)
		{
			// Get height on DEM, and if inside or outside relative to current point
			int currentSide = (height >= rayPoint.getZ()) ? 1 : 0;
			// Update side
			if (sideSignum < 0)
				sideSignum = currentSide;
			else if (currentSide != sideSignum)
			{
				// Compute closest point on ray for a parallel line
				// to the vertical at same height as current height
				return ray.getPointAtZ(height);
			}
		}
	}
	// not found
	return 0;
}


/**
 * Find the intersection of a line with the texture DEM models.
 * @param lineCRS The line CRS
 * @param ray The line to cross with the DEM model.
 * @return The intersection coordinate, or null.
 */
public final OPoint3D getHeightModelIntersection2(String lineCRS, OLine3D ray)
{
	// If type is not DEM ...
	if (type != TYPE_HEIGHT)
		return null;
	
	// Transform line into model CRS
	OPoint3D ray0 = CRSTransform.transformPoint(ray.getPoint0(), lineCRS, crs);
	// The direction is carried into the model CRS by transforming a second point one unit along
	// the ray.
	OPoint3D ray1 = CRSTransform.transformPoint(ray.getPoint0().add(ray.getDirection().setLength(1.0)), lineCRS, crs);
	ray = new OLine3D(ray0, ray1, false);
	
	// Initialize the height image missing value
	Double heightImageMissingValue = textureImage.getRasterMissingValue();
	// When no missing value is given, the raster background is treated as missing.
	if (heightImageMissingValue == null)
		heightImageMissingValue = textureImage.getRasterBackground();

	// Prepare
	Point2D.Double tileItMin = new Point2D.Double(0, 0);
	Point2D.Double tileItMax = new Point2D.Double(0, 0);
	OBounds3D tileBounds = new OBounds3D();
	double[] rayRange = new double[2];
	// For all levels starting at highest resolution ...
	Message.print("TextureModel", "Finding DEM intersection point in " + levels.length + " levels");
	// Level 0 is searched first, and a coarser level is consulted only when every finer level
	// gives no positive hit. Only tiles already in the cache are searched, and none are loaded.
	for (int level = 0; level < levels.length; level++)
	{
		// Dereference level
		CachedImage levelImage = levels[level];
		// Prepare intersection distance
		double foundRayIntersectionDistanceSigned = 0;
		// For all cached tiles in this level ...
		for (CachedTile tile : (ArrayList<CachedTile>)(ArrayList)levelImage.listCachedTiles())
		{
			// If the tile has no height range available ...
			double[] heightRange = tile.getMinMaxSamples();
			// Without a min/max the tile cannot be bounded in z, so it is skipped.
			if (heightRange == null)
				continue;
			// Compute world bounds
			AffineTransform heightTileTransform = tile.getKey().getGeoTransform(geoTransform);
			// Get tile bounds
			tileItMin.x = 0; tileItMin.y = 0;
			heightTileTransform.transform(tileItMin, tileItMin);
			// The tile's pixel extent is mapped to world corners, and the box height comes from
			// the sample range.
			tileItMax.x = tile.getKey().bounds.width;
			tileItMax.y = tile.getKey().bounds.height;
			heightTileTransform.transform(tileItMax, tileItMax);
			// Compute tile bounds
			tileBounds.clear();
			tileBounds.addXYZ(tileItMin.x, tileItMin.y, heightRange[0]);
			tileBounds.addXYZ(tileItMax.x, tileItMax.y, heightRange[1]);
			// Compute intersection with ray
			rayRange[0] = 10;
			rayRange[1] = 1000000;
			boolean rayIntersectionFound = tileBounds.getIntersectionTo(ray, rayRange);
			// If no intersection was found or if the ray range is invalid ...
			if (!rayIntersectionFound || rayRange[1] <= rayRange[0])
				continue;
			// Get the height image to search in
			double rayIntersectionDistanceSigned = 0;
			if (tile.getImageData() != null)
			{
				ImageLoader heightImageLoader = tile.getImageData();
				if (heightImageLoader == null)
					continue;
				// Get the image data
				BufferedImage heightImage = heightImageLoader.getBufferedImage();
				if (heightImage == null)
					continue;
				// Find the intersection distance to the ray
				rayIntersectionDistanceSigned = findImageIntersection(
					ray, rayRange, heightTileTransform, heightImage);
			}
			if (tile.getRasterData() != null)
			{
				ImageSampleRaster heightImage = tile.getRasterData();
				if (heightImage == null)
					continue;
				// Find the intersection distance to the ray
				rayIntersectionDistanceSigned = findRasterIntersection(
					ray, rayRange, heightTileTransform, heightImage, heightImageMissingValue);
			}
			// If the intersection distance is valid (not zero) ...
			if (rayIntersectionDistanceSigned != 0)
				// Update the signed intersection distance
				foundRayIntersectionDistanceSigned = (foundRayIntersectionDistanceSigned == 0) ?
					rayIntersectionDistanceSigned :
					(rayIntersectionDistanceSigned < foundRayIntersectionDistanceSigned) ?
						rayIntersectionDistanceSigned :
						foundRayIntersectionDistanceSigned;
		}
		// If a valid intersection was found ...
		if (foundRayIntersectionDistanceSigned > 0)
		{
			// Get ray intersection point
			OPoint3D rayIntersectionPointSigned = ray.getPoint(foundRayIntersectionDistanceSigned);
			Message.print(
				"TextureModel",
				"Found DEM intersection point " + rayIntersectionPointSigned + " (crs " + crs + ") in level " + level);
			return CRSTransform.transformPoint(rayIntersectionPointSigned, crs, lineCRS);
		}
		// Continue ...
	}
	// not found
	Message.print("TextureModel", "Found no DEM intersection point");
	return null;
}


/**
 * Find the intersection of a line with the texture DEM models.
 * @param view The view
 * @param ray The line to cross with the DEM model.
 * @return The intersection coordinate, or null.
 */
public final OPoint3D getHeightModelIntersection(ViewDefinition view, OLine3D ray)
{
	return getHeightModelIntersection2(view.getCRS(), ray);
}

}
