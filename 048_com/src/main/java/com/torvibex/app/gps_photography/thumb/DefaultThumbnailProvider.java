/*
 * Caches thumbnails in memory, keyed by file path, in a bounded list that evicts in insertion
 * order. Callers get a thumbnail either synchronously or through a ThumbnailLoaderTask run on a
 * background MTEngine, whose result arrives later through taskCompleted on the EDT. Every read and
 * write of the cache holds the shared lock. Failed loads are never added to the cache.
 */
package com.torvibex.app.gps_photography.thumb;

import com.torvibex.tool.generic.Pair;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.task.MTEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * In-memory thumbnail cache. A cache has a maximum size, and it overwrites the
 * oldest items when the maximum size is reached. Generation of missing
 * thumbnails is delegated to other threads.
 */
public class DefaultThumbnailProvider implements I_ThumbnailProvider, ThumbnailLoaderTask.CompletionListener {

	public static final int DEFAULT_MAX_CACHE_SIZE = 150;
	public static final int DEFAULT_MAX_THUMB_WIDTH = 350;
	
	public static final int DEFAULT_MAX_THUMB_HEIGHT = 350;

	/**
	 * Guards cache, since the cache is touched from callers' threads and from the EDT.
	 */
	private Object lock = new Object();

	/** list of cached thumbnails */
	private List<Pair<String, ImageInfo>> cache;

	/** maximum size of the cache */
	private int maxCacheSize;

	/** maximum width of generated thumbnails */
	private int maxThumbWidth;

	/** maximum height of generated thumbnails */
	private int maxThumbHeight;

	/** background task engine */
	private MTEngine engine;

	/**
	 * Create a thumbnail provider with default settings.
	 */
	public DefaultThumbnailProvider() {
		this(DEFAULT_MAX_CACHE_SIZE, DEFAULT_MAX_THUMB_WIDTH, DEFAULT_MAX_THUMB_HEIGHT);
	}

	/**
	 * Create a thumbnail provider.
	 * 
	 * @param maxCacheSize   maximum size of the thumbnail cache
	 * @param maxThumbWidth  maximum width of generated thumbnails
	 * @param maxThumbHeight maximum height of generated thumbnails
	 */
	public DefaultThumbnailProvider(int maxCacheSize, int maxThumbWidth, int maxThumbHeight) {
		this.maxCacheSize = maxCacheSize;
		this.maxThumbWidth = maxThumbWidth;
		this.maxThumbHeight = maxThumbHeight;
		// The capacity is only a sizing hint; addToCache alone enforces maxCacheSize.
		this.cache = new ArrayList<>(maxCacheSize);
		this.engine = new MTEngine("DThumLoader");

		Message.print("DefaultThumbnailProvider",
				"Created in-memory thumbnail cache (" + "maxSize=" + this.maxCacheSize + "," + "maxWidth="
						+ this.maxThumbWidth + "," + "maxHeight=" + this.maxThumbHeight + ")");
	}

	/**
	 * Clear the cache.
	 */
	public void clear() {
		synchronized (lock) {
			cache.clear();
		}
	}

	/**
	 * The lock is held for the whole load, so other cache users wait until decoding finishes.
	 */
	public ImageInfo getThumbnail(File file) {
		String uuid = ThumbnailUtil.getUniqueReference(file);
		ImageInfo result = null;
		synchronized (lock) {
			result = findCached(uuid);
			if (result != null)
				return result;
			ThumbnailLoaderTask loaderTask = new ThumbnailLoaderTask(file, null, maxThumbWidth, maxThumbHeight);
			loaderTask.setCompletionListener(this);
			// Because a listener is set, runTask also posts taskCompleted to the EDT; that later
			// call finds this entry already cached and does not add it again.
			loaderTask.runTask();
			// An ImageInfo is returned even when loading failed; it is simply not cached.
			result = new ImageInfo(loaderTask.getThumb(), loaderTask.getWidth(), loaderTask.getHeight(),
					loaderTask.getMetadata());
			if (!loaderTask.isFailed())
				addToCache(uuid, result);
		}
		return result;
	}

	@Override
	public void getThumbnailLater(File file, I_ThumbnailUser user) {
		String uuid = ThumbnailUtil.getUniqueReference(file);
		ImageInfo result = null;
		synchronized (lock) {
			result = findCached(uuid);
		}
		if (result == null) {
			try {
				ThumbnailLoaderTask loaderTask = new ThumbnailLoaderTask(file, user, maxThumbWidth, maxThumbHeight);
				loaderTask.setCompletionListener(this);
				engine.runBackground(loaderTask);
			} catch (Exception e) {
				// When the task cannot be started, the user receives no callback.
				Message.printError("DefaultThumbnailProvider", e, "Error running thumbnail retrieval task.");
			}
		} else {
			if (user != null)
				user.thumbnailFound(file, result);
		}
	}

	@Override
	public ImageInfo getThumbnailNow(File file) {
		String uuid = ThumbnailUtil.getUniqueReference(file);
		ImageInfo result = null;
		synchronized (lock) {
			result = findCached(uuid);
		}
		// Unlike getThumbnail, decoding runs outside the lock, so other callers are not blocked
		// while it runs.
		if (result == null) {
			ThumbnailLoaderTask loaderTask = new ThumbnailLoaderTask(file, null, maxThumbWidth, maxThumbHeight);
			loaderTask.setCompletionListener(this);
			loaderTask.runTask();
			result = new ImageInfo(loaderTask.getThumb(), loaderTask.getWidth(), loaderTask.getHeight(),
					loaderTask.getMetadata());
			if (!loaderTask.isFailed())
			synchronized (lock) {
				addToCache(uuid, result);
			}
		}
		return result;
	}

	@Override
	public void clearAll() {
		clear();
	}

	@Override
	public void clear(File file) {
		String uuid = ThumbnailUtil.getUniqueReference(file);
		synchronized (lock) {
			boolean res = false;
			// Only the first matching entry is removed, and the break stops iteration right after
			// the removal, which would otherwise invalidate the for-each iterator.
			for (Pair<String, ImageInfo> nom : cache) {
				if (nom.getElement0().equals(uuid)) {
					res = cache.remove(nom);
					break;
				}
			}
			Message.print("DefaultThumbnailProvider", "Removed '" + uuid + "' : " + res);
		}
	}

	private ImageInfo findCached(String uuid) {
		for (Pair<String, ImageInfo> nom : cache) {
			if (nom.getElement0().equals(uuid))
				return nom.getElement1();
		}
		return null;
	}

	/**
	 * Index 0 holds the oldest insertion. With maxCacheSize 150 and 150 entries, the first entry
	 * added is dropped before the new one is appended. The isEmpty test keeps a size limit of 0 or
	 * less from calling remove(0) on an empty list.
	 */
	private void addToCache(String uuid, ImageInfo result) {
		if (cache.size() >= maxCacheSize && !cache.isEmpty())
			cache.remove(0);
		cache.add(new Pair<String, ImageInfo>(uuid, result));
	}

	@Override
	public void taskCompleted(ThumbnailLoaderTask task) {
		// Executed in EDT
		I_ThumbnailUser user = task.getUser();
		// A failed task reports thumbnailUnavailable and leaves the cache unchanged.
		if (task.isFailed()) {
			if (user != null)
				user.thumbnailUnavailable(task.getFile());
			return;
		}
		ImageInfo result = new ImageInfo(task.getThumb(), task.getWidth(), task.getHeight(), task.getMetadata());
		String uuid = ThumbnailUtil.getUniqueReference(task.getFile());
		synchronized (lock) {
			// This check skips entries already stored by a synchronous load or an earlier task for
			// the same path.
			if (findCached(uuid) == null)
				addToCache(uuid, result);
		}
		if (user != null)
			user.thumbnailFound(task.getFile(), result);
	}

}
