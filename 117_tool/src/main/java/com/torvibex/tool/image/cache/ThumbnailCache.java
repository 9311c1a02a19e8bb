/*
 * Keeps one BufferedImage per file name, read from the last tiled image level of the file, in a
 * TreeMap together with an access time. getThumbnail loads on a miss, refreshes the entry's access
 * time, and then purges every entry left unused for more than 300 seconds. peekThumbnail and
 * listThumbnailFiles only read the map and never extend an entry's life.
 */
package com.torvibex.tool.image.cache;

import com.torvibex.tool.Times;
import com.torvibex.tool.image.tile.TileDataReader;
import com.torvibex.tool.image.tile.TiledImage;
import com.torvibex.tool.image.tile.TiledImageFactory;
import com.torvibex.tool.image.tile.TiledImageSet;
import com.torvibex.tool.message.Message;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeMap;

/**
 * Thumbnail cache.
 */

public final class ThumbnailCache {
public static final ThumbnailCache INSTANCE = new ThumbnailCache();

private TreeMap<String,ThumbnailImage> thumbnails;

public ThumbnailCache()
	{
	super();
	thumbnails = new TreeMap<String,ThumbnailImage>();
	}

public final void clear()
	{
	thumbnails.clear();
	}

public final void doGarbageCollect()
	{
	// Entries whose last access is before now minus 300 seconds are dropped.
	double tthreshold = Times.currentTime()-300.0;
	// Keys are collected first and removed afterwards, because removing from the TreeMap while
	// iterating its key set would throw ConcurrentModificationException.
	ArrayList<String> tp = new ArrayList<String>();
	Set<String> keys = thumbnails.keySet();
	for (String key : keys)
		{
		ThumbnailImage thumbnailImage = thumbnails.get(key);
		if (thumbnailImage.getAccessTime() < tthreshold) tp.add(key);
		}
	for (String key : tp)
		{
		thumbnails.remove(key);
		Message.print("ThumbnailCache","Purged thumbnail of '"+key+
			" (cache size "+thumbnails.size()+")");
		}
	}

/**
 * When no reader matches the file, an entry with a null image is still cached. Later calls then
 * return null without retrying until that entry is purged.
 */
public final BufferedImage getThumbnail(String file)
	throws Exception
	{
	// Check for the existing thumbnail
	ThumbnailImage thumbnailImage = thumbnails.get(file);
	
	// If no existing thumbnail, cache the image
	if (thumbnailImage == null)
		{
		BufferedImage thumbnail = null;
		TiledImageSet reader = TiledImageFactory.getImageReader(file);
		if (reader != null)
			{
			reader = reader.openFileAsync(file);
			try
				{
				TiledImage image = reader.getTiledImage(reader.getTiledImageCount()-1);
				thumbnail = TileDataReader.readImageLevel(reader,image,null);
				}
			finally
				{
				// The file is closed even if reading throws. In that case the exception propagates
				// and nothing is cached.
				reader.closeFile();
				}
			if (thumbnail != null) Message.print("ThumbnailCache","Cached thumbnail ("+
				thumbnail.getWidth()+"x"+thumbnail.getHeight()+") of '"+file+
				" (cache size "+thumbnails.size()+")");
			else Message.print("ThumbnailCache","Cached no thumbnail of '"+file+
				" (cache size "+thumbnails.size()+")");
			}
		thumbnailImage = new ThumbnailImage(thumbnail);
		thumbnails.put(file,thumbnailImage);
		}
	
	// Make sure we keep this image for awhile
	thumbnailImage.updateAccessTime();
	
	// Purge old thumbnails
	doGarbageCollect();
	
	// Return what was loaded in
	return thumbnailImage.getImage();
	}

/**
 * Neither loads a missing thumbnail nor updates the access time, so peeking does not keep an entry
 * from being purged.
 */
public final BufferedImage peekThumbnail(String file)
	{
	ThumbnailImage thumbnailImage = thumbnails.get(file);
	if (thumbnailImage == null) return null;
	return thumbnailImage.getImage();
	}

public final void removeThumbnail(String file)
	{
	thumbnails.remove(file);
	}

/**
 * The names come back in the TreeMap's sorted key order.
 */
public final ArrayList<String> listThumbnailFiles()
	{
	ArrayList<String> f = new ArrayList<String>();
	Set<String> keys = thumbnails.keySet();
	for (String key : keys)
		{
		f.add(key);
		}
	return f;
	}
}
