package com.torvibex.app.ext.panorama.util.cache;

import com.torvibex.orbit.core.geom.Grid2D;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.tool.grid.GridPoint2D;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A cache of objects (such as the photo positions of an online project) by tiles of a grid. The
 * objects of a tile are fetched once from a factory (a server query for the bounds of the tile)
 * and kept until the tile is not used for a timeout. A request fetches at most a given number of
 * missing tiles at once; the others are fetched in the background, and the factory is told when
 * they have arrived.
 */
public final class TiledObjectCache {

	/**
	 * Supplies the objects of the tiles of a cache.
	 */
	public interface Factory {

		/**
		 * Get the objects of bounds (a tile).
		 *
		 * @param cache  the cache asking
		 * @param name   name of the cache
		 * @param bounds bounds of the tile, in the CRS of the cache
		 * @return objects
		 * @throws Exception on error
		 */
		DataSetObject[] getCacheObjects(TiledObjectCache cache, String name, SpatialBounds bounds) throws Exception;

		/**
		 * Objects fetched in the background were added to the cache.
		 *
		 * @param cache the cache
		 */
		void addedCachedObjects(TiledObjectCache cache);
	}

	/**
	 * The objects of one tile.
	 */
	public static final class TileData {

		// The tile
		private final GridPoint2D index;

		// The objects
		private final DataSetObject[] objects;

		// The last use (ms)
		private volatile long accessTime;

		private TileData(final GridPoint2D index, final DataSetObject[] objects) {
			this.index = index;
			this.objects = objects != null ? objects : new DataSetObject[0];
			this.accessTime = System.currentTimeMillis();
		}

		/** @return the index of the tile in the grid */
		public GridPoint2D getIndex() {
			return index;
		}

		/** @return the objects of the tile */
		public DataSetObject[] getObjects() {
			return objects;
		}

		/** @return the last use (ms) */
		public long getAccessTime() {
			return accessTime;
		}

		/**
		 * Mark the tile as used now.
		 */
		public void updateAccessTime() {
			accessTime = System.currentTimeMillis();
		}
	}

	// The name
	private final String name;

	// The CRS of the grid and the objects
	private final String crs;

	// The grid of the tiles
	private final Grid2D grid;

	// The supplier of the objects
	private final Factory factory;

	// The time a tile is kept without use (ms)
	private final long timeout;

	// The tiles, by index
	private final TreeMap<GridPoint2D, TileData> tiles = new TreeMap<GridPoint2D, TileData>();

	// The tiles being fetched in the background
	private final LinkedHashSet<GridPoint2D> pending = new LinkedHashSet<GridPoint2D>();

	// The background fetching
	private ExecutorService loader;

	/**
	 * Constructor.
	 *
	 * @param name    name of the cache
	 * @param crs     CRS of the grid and the objects
	 * @param grid    grid of the tiles
	 * @param factory supplier of the objects
	 * @param timeout time a tile is kept without use (ms)
	 */
	public TiledObjectCache(final String name, final String crs, final Grid2D grid, final Factory factory, final long timeout) {
		this.name = name;
		this.crs = crs;
		this.grid = grid;
		this.factory = factory;
		this.timeout = timeout;
	}

	/** @return the name */
	public String getName() {
		return name;
	}

	/*
	 * The bounds of a tile.
	 */
	private SpatialBounds getTileBounds(final GridPoint2D index) {
		return SpatialBounds.fromXY(grid.getCellPositionX(index.x), grid.getCellPositionY(index.y),
				grid.getCellPositionX(index.x + 1), grid.getCellPositionY(index.y + 1));
	}

	/*
	 * Fetch the objects of a tile and keep them.
	 */
	private TileData load(final GridPoint2D index) {
		DataSetObject[] objects;
		try {
			objects = factory.getCacheObjects(this, name, getTileBounds(index));
		} catch (Exception e) {
			Message.printError("TiledObjectCache", e, "Error while fetch tile " + index + " of " + name);
			objects = new DataSetObject[0];
		}
		final TileData tile = new TileData(index, objects);
		synchronized (tiles) {
			tiles.put(index, tile);
			pending.remove(index);
		}
		return tile;
	}

	/*
	 * Drop the tiles not used for the timeout.
	 */
	private void expire() {
		final long now = System.currentTimeMillis();
		synchronized (tiles) {
			tiles.values().removeIf(tile -> now - tile.getAccessTime() > timeout);
		}
	}

	/**
	 * Get the objects in bounds.
	 *
	 * @param boundsCrs CRS of the bounds
	 * @param bounds    bounds
	 * @param objects   receives the objects
	 * @param load      fetch the missing tiles
	 * @param maxLoads  number of missing tiles fetched now; the others are fetched in the
	 *                  background
	 */
	public void getObjects(final String boundsCrs, final SpatialBounds bounds, final ArrayList<DataSetObject> objects,
			final boolean load, final int maxLoads) {
		if (bounds == null || bounds.isInvalid()) return;
		final SpatialBounds cacheBounds = boundsCrs == null || crs == null || boundsCrs.equals(crs) ? bounds
				: bounds.transformToCRS(boundsCrs, crs);
		expire();
		int loads = 0;
		final ArrayList<GridPoint2D> background = new ArrayList<GridPoint2D>();
		for (int x = grid.getMinCellX(cacheBounds); x <= grid.getMaxCellX(cacheBounds); x++) {
			for (int y = grid.getMinCellY(cacheBounds); y <= grid.getMaxCellY(cacheBounds); y++) {
				final GridPoint2D index = new GridPoint2D(x, y);
				TileData tile;
				synchronized (tiles) {
					tile = tiles.get(index);
				}
				if (tile == null) {
					if (!load) continue;
					if (loads < maxLoads) {
						tile = load(index);
						loads++;
					} else {
						background.add(index);
						continue;
					}
				}
				tile.updateAccessTime();
				for (DataSetObject object : tile.getObjects()) {
					if (object.getObject().getSpatialObjectBounds().hasOverlap2D(cacheBounds)) objects.add(object);
				}
			}
		}
		if (!background.isEmpty()) loadInBackground(background);
	}

	/*
	 * Fetch tiles in the background, then tell the factory.
	 */
	private void loadInBackground(final ArrayList<GridPoint2D> indexes) {
		final ArrayList<GridPoint2D> toLoad = new ArrayList<GridPoint2D>();
		synchronized (tiles) {
			for (GridPoint2D index : indexes) if (pending.add(index)) toLoad.add(index);
			if (toLoad.isEmpty()) return;
			if (loader == null) {
				loader = Executors.newSingleThreadExecutor(r -> {
					final Thread thread = new Thread(r, "TiledObjectCache " + name);
					thread.setDaemon(true);
					return thread;
				});
			}
		}
		loader.submit(() -> {
			for (GridPoint2D index : toLoad) load(index);
			factory.addedCachedObjects(this);
		});
	}

	/**
	 * Get all tiles kept.
	 *
	 * @return tiles
	 */
	public TileData[] listAllTiles() {
		synchronized (tiles) {
			return tiles.values().toArray(new TileData[0]);
		}
	}

	/**
	 * Get the memory used by the objects kept.
	 *
	 * @return size in bytes
	 */
	public long getByteSize() {
		long size = 0;
		for (TileData tile : listAllTiles()) {
			for (DataSetObject object : tile.getObjects()) size += object.getObject().getByteSize();
		}
		return size;
	}

	/**
	 * Drop all tiles.
	 */
	public void clear() {
		synchronized (tiles) {
			tiles.clear();
		}
	}

	/**
	 * Drop all tiles and stop the background fetching.
	 */
	public void close() {
		synchronized (tiles) {
			if (loader != null) loader.shutdownNow();
			loader = null;
			pending.clear();
		}
		clear();
	}

	@Override
	public String toString() {
		return "TiledObjectCache[" + name + ", " + listAllTiles().length + " tiles]";
	}
}
