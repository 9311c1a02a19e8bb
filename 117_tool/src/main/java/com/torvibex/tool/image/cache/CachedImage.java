package com.torvibex.tool.image.cache;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.Times;
import com.torvibex.tool.grid.GridPoint2D;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.raster.RasterTools;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.image.tile.TileData;
import com.torvibex.tool.image.tile.TileDataReader;
import com.torvibex.tool.image.tile.TileKey;
import com.torvibex.tool.image.tile.TiledImage;
import com.torvibex.tool.image.tile.TiledImageFactory;
import com.torvibex.tool.image.tile.TiledImageSet;
import com.torvibex.tool.image.util.ImageLoader;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.UpdateListener;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Cached image.
 */

public final class CachedImage {
/**
 * The type chooses how getTile reads a tile: TYPE_RASTER fills raster data plus min/max samples,
 * TYPE_IMAGE decodes image data. With any other value a tile is cached with neither.
 */
public static final int TYPE_RASTER = 1;
public static final int TYPE_IMAGE = 2;

private int type;
private TiledImageSet imageSet;
private TiledImage image;
/**
 * The cached tiles; a concurrent map, since tiles are added by loading threads while the renderer
 * lists and purges them.
 */
private ConcurrentSkipListMap<GridPoint2D,CachedTile> tiles;
private UpdateListener dataListener;
/**
 * Counts getTile calls in progress; it is changed and read only while holding this object's lock.
 */
private int loadingCount;

public static CachedImage openFile(int type,String fileName,int imageLevel)
	throws Exception
	{	
	// Returns null when no reader handles the file name.
	TiledImageSet reader = TiledImageFactory.getImageReader(fileName);
	if (reader == null) return null;
	reader = reader.openFileAsync(fileName);
	TiledImage image = reader.getTiledImage(imageLevel);
	return new CachedImage(type,reader,image);
	}	

public CachedImage(int type,TiledImageSet imageSet,TiledImage image)
	{
	this.type = type;
	this.imageSet = imageSet;
	this.image = image;
	tiles = new ConcurrentSkipListMap<GridPoint2D,CachedTile>();
	dataListener = null;
	loadingCount = 0;
	}

public final void clear()
	{
	tiles.clear();
	}

public final int getType()
	{
	return type;
	}

public final void setDataListener(UpdateListener dataListener)
	{
	this.dataListener = dataListener;
	}

public final TiledImageSet getImageSet()
	{
	return imageSet;
	}

public final TiledImage getImage()
	{
	return image;
	}

public final int getTileCount()
	{
	return tiles.size();
	}

public final ArrayList<CachedTile> listCachedTiles()
	{
	ArrayList<CachedTile> ret = new ArrayList<CachedTile>();
	Collection<CachedTile> values = tiles.values();
	for (CachedTile tile : values)
		ret.add(tile);
	return ret;
	}

/**
 * Never loads a tile. A hit only refreshes its access time, which keeps it from purgeOldTiles.
 * Out-of-range indexes throw rather than return null.
 */
public final CachedTile peekTile(int tileX,int tileY)
	{
	// Check tile x index
	if (tileX < 0 || tileX >= image.getTileCountX())
		{
		throw new IllegalArgumentException("CachedImage : Invalid tile x index: "+tileX);
		}
	
	// Check tile y index
	if (tileY < 0 || tileY >= image.getTileCountY())
		{
		throw new IllegalArgumentException("CachedImage : Invalid tile y index: "+tileY);
		}
	
	// Check for the tile
	CachedTile ct = null;
	
	// Key for the tile
	GridPoint2D gp = new GridPoint2D(tileX,tileY);
	
	// Search for the cached tile
	ct = tiles.get(gp);
	
	// If we got it, check the status
	if (ct != null) ct.updateAccessTime();
	
	// Return what we found
	return ct;
	}

/**
 * Each call starts its own thread. Errors are only logged, and the tile reaches callers through
 * the tile map and the data listener.
 */
public final void getTileNonBlocking(final int tileX,final int tileY,final boolean sticky)
	throws Exception
	{
	// Load the tile in a new thread
	Thread t = new Thread (
		new Runnable()
		{
		@Override
		public void run()
			{
			try
				{
				// Get the tile
				getTile(tileX,tileY,sticky);
				}
			catch (Exception e)
				{
				Message.printError("CachedImage",e,"Error while getting tile");
				}
			}
		});
	
	// Start the thread
	t.start();
	}

public final int getTileLoadingCount()
	{
	synchronized (this) {return loadingCount; }
	}

public final CachedTile getTile(int tileX,int tileY,boolean sticky)
	throws Exception
	{
	// Increment and check the loading count
	CachedTile ret = null;
	// Set only once a new tile has been loaded, so the listener is notified for loaded tiles only
	CachedTile loaded = null;
	// Incremented before the index checks, so the finally block balances it even when a check
	// throws.
	synchronized (this) { loadingCount++; }
	try
		{
		// Check tile x index
		if (tileX < 0 || tileX >= image.getTileCountX())
			{
			throw new IllegalArgumentException("CachedImage : Invalid tile x index: "+tileX);
			}
		
		// Check tile y index
		if (tileY < 0 || tileY >= image.getTileCountY())
			{
			throw new IllegalArgumentException("CachedImage : Invalid tile y index: "+tileY);
			}
		
		// Check for an already cached tile
		CachedTile ct = null;
		
		// Key for the tile
		GridPoint2D gp = new GridPoint2D(tileX,tileY);
		
		// Search for the cached tile
		ct = tiles.get(gp);
		// A cache hit returns here without notifying the data listener.
		if (ct != null)
			{
			// Return the cached tile
			ct.updateAccessTime();
			ret = ct;
			return ret;
			}
		
		// Key for this tile
		TileKey key = new TileKey(imageSet,image.getImageIndex(),tileX,tileY);
		
		// Create the new cached tile for the data we read
		ret = new CachedTile(this,key,null,null);
		
		// Cache the tile
		if (sticky) tiles.put(gp,ret);
		
		// Read the tile
		if (type == CachedImage.TYPE_RASTER)
			{
			Message.print("CachedImage","Loading raster tile L"+image.getImageIndex()+
				" ("+tileX+","+tileY+")");
			ImageSampleRaster raster = imageSet.getSampleModel().createRaster(
				key.bounds.width,key.bounds.height,imageSet.getColorModel(),null);
			raster = TileDataReader.readPixels(imageSet,image,key.bounds,raster,0,0);
			Message.print("CachedImage","Loaded raster tile L"+image.getImageIndex()+
				" ("+tileX+","+tileY+") size ("+raster.getWidth()+","+raster.getHeight()+")");
			ret.setRasterData(raster);
			
			// Compute min and max
			Double missingValue = imageSet.getRasterMissingValue();
			// With no missing value set, the background value is what min/max skips.
			if (missingValue == null) missingValue = imageSet.getRasterBackground();
			SampleValue[] mms = RasterTools.getMinMaxSample(raster,0,missingValue);
			ret.setMinMaxSamples(mms);
			}
		if (type == CachedImage.TYPE_IMAGE)
			{
			Message.print("CachedImage","Loading image tile ("+tileX+","+tileY+")");
			TileData data = image.readTileDataAsync(tileX,tileY,1).waitFor();
			
			// Compute min and max for the cached tile
			SampleValue[] mms = image.getMinMaxRasterSample(data,0);
			ret.setMinMaxSamples(mms);
			
			// Read the tile
			ImageLoader[] loaders = imageSet.decodeTileData(
				imageSet.getVersion(),image.getWidth(),image.getHeight(),image.getTileWidth(),image.getTileHeight(),
				data,0,1);
			ImageLoader loader = loaders[0];
			loader = loader.load().waitFor();
			Message.print("CachedImage","Loaded image tile ("+tileX+","+tileY+")");
			ret.setImageData(loader);
			}
		// Reached only when no read threw. A sticky tile was put in the map before the read, so
		// after a failed read it stays there without data.
		loaded = ret;
		
		// Cache a non-sticky tile only once it is loaded
		if (!sticky) tiles.put(gp,ret);
		}
	finally
		{
		synchronized (this) { loadingCount--; }
		// Called outside the lock and after the decrement, so getTileLoadingCount inside the
		// callback already excludes this load.
		if (loaded != null && dataListener != null) dataListener.gotUpdate(this,loaded);
		}
	return ret;
	}

public final CachedImage cacheAllTiles()
	throws Exception
	{
	// Load all the tiles that are not cached yet
	ArrayList<GridPoint2D> list = new ArrayList<GridPoint2D>();
	// Missing tiles are collected first and then loaded one by one, non-sticky, in the calling
	// thread.
	for (int ty = 0; ty < image.getTileCountY(); ty++)
		for (int tx = 0; tx < image.getTileCountX(); tx++)
			{
			CachedTile ct = peekTile(tx,ty);
			if (ct != null) continue;
			list.add(new GridPoint2D(tx,ty));
			}
	Message.print("CachedImage","Loading "+list.size()+" raster tiles for cached image '"+
		imageSet.getFileName()+"'");
	for (GridPoint2D gp : list)
		{
		getTile(gp.x,gp.y,false);
		}
	Message.print("CachedImage","Loaded "+list.size()+" raster tiles for cached image '"+
		imageSet.getFileName()+"', total tile count is "+getTileCount());
	return this;
	}

public final void purgeOldTiles(double seconds)
	{
	// Tiles last accessed before now minus seconds are dropped. Example: at time 1000 with seconds
	// 60, a tile last accessed at 939 goes and one at 940 stays.
	double tcut = Times.currentTime()-seconds;
	ArrayList<GridPoint2D> list = new ArrayList<GridPoint2D>();
	Set<GridPoint2D> keys = tiles.keySet();
	for (GridPoint2D key : keys)
		{
		CachedTile ct = tiles.get(key);
		if (ct == null) continue;
		if (ct.getAccessTime() >= tcut) continue;
		list.add(key);
		}
	// Removal happens after the key loop.
	for (GridPoint2D key : list)
		{
		CachedTile ct = tiles.remove(key);
		if (ct != null) ct.close();
		}
	}

public final boolean getSample(int x,int y,int band,SampleValue sv)
	throws Exception
	{
	// Check the pixel x bounds
	if (x < 0 || x >= image.getWidth()) return false;
	
	// Check the pixel y bounds
	if (y < 0 || y >= image.getHeight()) return false;
	
	// Tile this pixel is in
	int tx = Numbers.divInt(x,image.getTileWidth());
	int ty = Numbers.divInt(y,image.getTileHeight());
	
	// Get the tile data
	CachedTile tile = peekTile(tx,ty);
	// A tile not yet cached is loaded here in the calling thread and cached non-sticky.
	if (tile == null) tile = getTile(tx,ty,false);
	if (tile == null) return false;
	if (tile.getRasterData() == null) return false;
	
	// Get the pixel
	RasterCursor c = tile.getRasterData().createCursor();
	// Subtracting the tile's bounds origin gives the position inside its raster. Example: with
	// bounds.x 512, pixel x 600 is column 88.
	c.setPosition(x-tile.getKey().bounds.x,y-tile.getKey().bounds.y);
	tile.getRasterData().getSample(c,band,sv,tile.getRasterData().getColorModel().getSpecialSamples());
	return true;
	}

public final boolean getPixel(int x,int y,int band,SampleValue[] sv)
	throws Exception
	{
	// Check the pixel x bounds
	if (x < 0 || x >= image.getWidth()) return false;
	
	// Check the pixel y bounds
	if (y < 0 || y >= image.getHeight()) return false;
	
	// Tile this pixel is in
	int tx = Numbers.divInt(x,image.getTileWidth());
	int ty = Numbers.divInt(y,image.getTileHeight());
	
	// Get the tile data
	CachedTile tile = peekTile(tx,ty);
	if (tile == null) tile = getTile(tx,ty,false);
	if (tile == null) return false;
	if (tile.getRasterData() == null) return false;
	
	// Get the pixel
	RasterCursor c = tile.getRasterData().createCursor();
	c.setPosition(x-tile.getKey().bounds.x,y-tile.getKey().bounds.y);
	tile.getRasterData().getPixel(c,sv,tile.getRasterData().getColorModel().getSpecialSamples());
	return true;
	}

public final CachedImage readWorldArea(double xMin,double yMin,double xMax,double yMax,
	AffineTransform worldToPixel,int bufferPixels,SampleValue sv)
	throws Exception
	{
	Message.print("CachedImage","Loading world area ("+xMin+","+yMin+") to ("+xMax+","+yMax+
		") for cached image '"+imageSet.getFileName()+"'");
	
	// Get the coordinates of the area in pixels
	Point2D.Double p1 = new Point2D.Double(xMin,yMin);
	worldToPixel.transform(p1,p1);
	Point2D.Double p2 = new Point2D.Double(xMax,yMax);
	worldToPixel.transform(p2,p2);
	// min/max cope with transforms that flip an axis, and floor/ceil widen to whole pixels before
	// the buffer is added. Example: x from 10.3 to 20.6 with a buffer of 2 gives 8 to 23.
	int rx1 = (int)Math.floor(Math.min(p1.x,p2.x))-bufferPixels;
	int rx2 = (int)Math.ceil(Math.max(p1.x,p2.x))+bufferPixels;
	int ry1 = (int)Math.floor(Math.min(p1.y,p2.y))-bufferPixels;
	int ry2 = (int)Math.ceil(Math.max(p1.y,p2.y))+bufferPixels;
	Message.print("CachedImage","Loading pixel area ("+rx1+","+ry1+") to ("+rx2+","+ry2+
		") for cached image '"+imageSet.getFileName()+"'");
	// The area is clamped to the image first; the null returns below catch an area lying wholly
	// outside it.
	if (rx1 < 0) rx1 = 0;
	if (ry1 < 0) ry1 = 0;
	if (rx2 > image.getWidth()) rx2 = image.getWidth();
	if (ry2 > image.getHeight()) ry2 = image.getHeight();
	if (rx1 >= image.getWidth()) return null;
	if (rx2 < 0) return null;
	if (ry1 >= image.getHeight()) return null;
	if (ry2 < 0) return null;
	int tx1 = Numbers.divInt(rx1,image.getTileWidth());
	int ty1 = Numbers.divInt(ry1,image.getTileHeight());
	// The +1 makes the end exclusive while keeping the tile that holds rx2. Example: tile width
	// 256 and rx2 600 give tx2 3, then clamped to the tile count.
	int tx2 = Numbers.divInt(rx2,image.getTileWidth())+1;
	int ty2 = Numbers.divInt(ry2,image.getTileHeight())+1;
	if (tx2 > image.getTileCountX()) tx2 = image.getTileCountX();
	if (ty2 > image.getTileCountY()) ty2 = image.getTileCountY();
	Message.print("CachedImage","Loading tile area ("+tx1+","+ty1+") to ("+tx2+","+ty2+
		") for cached image '"+imageSet.getFileName()+"'");
	
	// Load the data and return
	ArrayList<GridPoint2D> list = new ArrayList<GridPoint2D>();
	for (int ty = ty1; ty < ty2; ty++)
		for (int tx = tx1; tx < tx2; tx++)
			{
			CachedTile ct = peekTile(tx,ty);
			if (ct != null) continue;
			list.add(new GridPoint2D(tx,ty));
			}
	Message.print("CachedImage","Loading "+list.size()+" raster tiles for cached image '"+
		imageSet.getFileName()+"'");
	for (GridPoint2D gp : list)
		{
		getTile(gp.x,gp.y,false);
		}
	Message.print("CachedImage","Loaded "+list.size()+" raster tiles for cached image '"+
		imageSet.getFileName()+"', total tile count is "+getTileCount());
	// The sample is taken from band 0 at the centre pixel of the clamped area; whether it was
	// found is not reported.
	if (sv != null) getSample(Numbers.divInt(rx1+rx2,2),Numbers.divInt(ry1+ry2,2),0,sv);
	return this;
	}
}
