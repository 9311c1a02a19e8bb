/*
 * Reads several point cloud readers as one. Attributes, point counts, bounds and attribute
 * extremes are merged over the readers. Each tile query asks every reader in turn and records, in
 * an identity map, which reader produced each returned tile. readTilePoints uses that map to send
 * the tile back to its own reader, then shifts the point indexes by the point counts of the
 * earlier readers. getTilePoints splits global indexes into per-reader ranges in the same way.
 * Tiles must come from one of this instance's tile queries before they can be read, and close
 * forgets them all.
 */
package com.torvibex.orbitx.pointcloud.util;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * Reads several point cloud files as one. Tiles come from the readers of the files and are read by
 * the reader they came from. Point indexes run on over the files: the points of the second file
 * follow those of the first.
 */
public final class GroupReader implements PointCloudReader {

    /**
     * The order of this array fixes the index offsets: each reader's points are numbered after the
     * total point count of the readers before it.
     */
    private final PointCloudReader[] readers;

    /** The reader of each tile handed out. */
    private final IdentityHashMap<TileIndex, PointCloudReader> tileReaders;

    /** Opens the files with their standard readers. */
    public GroupReader(String[] fileNames) throws Exception {
        this(StandardReaders.getReaders(fileNames));
    }

    /** Reads the given readers as one. */
    private GroupReader(PointCloudReader[] readers) {
        this.readers = readers;
        // Tiles are looked up by identity, not equality, so only tile objects this instance handed
        // out are found. Every access synchronizes on the map itself.
        this.tileReaders = new IdentityHashMap<TileIndex, PointCloudReader>();
    }

    /** The readers of the files. */
    public PointCloudReader[] getReaders() {
        return readers;
    }

    @Override
    public void close() {
        for (PointCloudReader r : readers) r.close();
        // The recorded tiles are dropped after the readers are closed, so reading one of them
        // afterwards throws IllegalArgumentException.
        synchronized (tileReaders) {
            tileReaders.clear();
        }
    }

    /* Remembers the reader of the tiles. */
    private TileIndex[] own(PointCloudReader reader, TileIndex[] tiles, ArrayList<TileIndex> all) {
        synchronized (tileReaders) {
            // If the same tile object is returned again, the later put just records the same or a
            // newer reader for it.
            for (TileIndex t : tiles) tileReaders.put(t, reader);
        }
        // The tiles are appended to the caller's combined list in reader order; callers ignore the
        // returned array.
        Collections.addAll(all, tiles);
        return tiles;
    }

    @Override
    public PointAttribute[] getPointAttributes() throws Exception {
        ArrayList<PointAttribute> all = new ArrayList<PointAttribute>();
        for (PointCloudReader r : readers) {
            PointAttribute[] attributes = r.getPointAttributes();
            if (attributes == null) continue;
            for (PointAttribute a : attributes) {
                // Attribute names are merged in reader order and the first reader's attribute wins
                // for a duplicated name.
                if (!PointAttribute.listHasAttributeName(all, a.getName())) all.add(a);
            }
        }
        return all.toArray(new PointAttribute[0]);
    }

    @Override
    public boolean hasPointData(String name) throws Exception {
        for (PointCloudReader r : readers) {
            if (r.hasPointData(name)) return true;
        }
        return false;
    }

    @Override
    public long getPointCount() throws Exception {
        long total = 0;
        // These are the same counts that getIndexOffset and getTilePoints add up, so global
        // indexes run from 0 to this total minus one.
        for (PointCloudReader r : readers) total += r.getPointCount();
        return total;
    }

    @Override
    public SpatialBounds getPointBounds() throws Exception {
        SpatialBounds bounds = new SpatialBounds();
        // Starts from empty bounds and adds each reader's bounds.
        for (PointCloudReader r : readers) bounds.add(r.getPointBounds());
        return bounds;
    }

    @Override
    public AttributeValue getMinAttributeValue(PointAttribute attribute) throws Exception {
        return extreme(attribute, true);
    }

    @Override
    public AttributeValue getMaxAttributeValue(PointAttribute attribute) throws Exception {
        return extreme(attribute, false);
    }

    /* The smallest or largest value over the readers that know one. */
    private AttributeValue extreme(PointAttribute attribute, boolean min) throws Exception {
        AttributeValue best = null;
        for (PointCloudReader r : readers) {
            AttributeValue v = min ? r.getMinAttributeValue(attribute) : r.getMaxAttributeValue(attribute);
            // Readers with no value, or an empty one, are skipped; if none has a value the result
            // is null.
            if (v == null || v.isEmpty()) continue;
            // Values are compared as doubles, and on a tie the earlier reader's value is kept. For
            // example, minima of 2, none and 1 give 1.
            if (best == null || (min ? v.asDouble() < best.asDouble() : v.asDouble() > best.asDouble())) best = v;
        }
        return best;
    }

    @Override
    public TileIndex[] getAllTileIndexes(boolean baseLevelOnly) throws Exception {
        ArrayList<TileIndex> all = new ArrayList<TileIndex>();
        for (PointCloudReader r : readers) own(r, r.getAllTileIndexes(baseLevelOnly), all);
        return all.toArray(new TileIndex[0]);
    }

    @Override
    public Iterator<TileIndex> getTileIndexIterator(boolean baseLevelOnly) throws Exception {
        ArrayList<TileIndex> all = new ArrayList<TileIndex>();
        for (PointCloudReader r : readers) {
            Iterator<TileIndex> it = r.getTileIndexIterator(baseLevelOnly);
            ArrayList<TileIndex> tiles = new ArrayList<TileIndex>();
            while (it.hasNext()) tiles.add(it.next());
            // Each reader's iterator is drained first, so every tile is recorded before the caller
            // sees any, and all tiles of all readers are held in memory at once.
            own(r, tiles.toArray(new TileIndex[0]), all);
        }
        return all.iterator();
    }

    @Override
    public TileIndex[] getTileIndexesBox2D(String cloudCRS, String viewCRS, SpatialBounds area, double pixelSize) throws Exception {
        ArrayList<TileIndex> all = new ArrayList<TileIndex>();
        for (PointCloudReader r : readers) own(r, r.getTileIndexesBox2D(cloudCRS, viewCRS, area, pixelSize), all);
        return all.toArray(new TileIndex[0]);
    }

    @Override
    public TileIndex[] getTileIndexesBox2D(String cloudCRS, String viewCRS, SpatialBounds area, int level) throws Exception {
        ArrayList<TileIndex> all = new ArrayList<TileIndex>();
        for (PointCloudReader r : readers) own(r, r.getTileIndexesBox2D(cloudCRS, viewCRS, area, level), all);
        return all.toArray(new TileIndex[0]);
    }

    @Override
    public TileIndex[] getTileIndexesBox3D(String cloudCRS, String viewCRS, SpatialBounds box, double pixelSize) throws Exception {
        ArrayList<TileIndex> all = new ArrayList<TileIndex>();
        for (PointCloudReader r : readers) own(r, r.getTileIndexesBox3D(cloudCRS, viewCRS, box, pixelSize), all);
        return all.toArray(new TileIndex[0]);
    }

    @Override
    public TileIndex[] getTileIndexesBox3D(String cloudCRS, String viewCRS, SpatialBounds box, int level) throws Exception {
        ArrayList<TileIndex> all = new ArrayList<TileIndex>();
        for (PointCloudReader r : readers) own(r, r.getTileIndexesBox3D(cloudCRS, viewCRS, box, level), all);
        return all.toArray(new TileIndex[0]);
    }

    @Override
    public TileIndex[] getTileIndexesView3D(String cloudCRS, ViewDefinition view, SpatialBounds clip, Integer level) throws Exception {
        ArrayList<TileIndex> all = new ArrayList<TileIndex>();
        for (PointCloudReader r : readers) own(r, r.getTileIndexesView3D(cloudCRS, view, clip, level), all);
        return all.toArray(new TileIndex[0]);
    }

    /** Reads a tile with the reader it came from; the point indexes are moved past the earlier files. */
    @Override
    public void readTilePoints(TileIndex tile, ReadRequest request, CloudPointList points) throws Exception {
        PointCloudReader reader;
        synchronized (tileReaders) {
            reader = tileReaders.get(tile);
        }
        // Fails for tiles that did not come from this instance, and for any tile after close.
        if (reader == null) {
            throw new IllegalArgumentException("GroupReader : Tile " + tile + " was not given by this reader");
        }
        // Only the points appended by this read get their indexes shifted; entries already in the
        // list are left alone.
        int first = points.size();
        reader.readTilePoints(tile, request, points);
        // With files of 100 and 50 points, local index 7 in a tile of the second file becomes 107.
        long offset = getIndexOffset(reader);
        for (int i = first; i < points.size(); i++) {
            CloudPoint p = points.getList().get(i);
            p.setIndex(p.getIndex() + offset);
        }
    }

    /* The number of points of the files before the given reader. */
    private long getIndexOffset(PointCloudReader reader) throws Exception {
        long offset = 0;
        for (PointCloudReader r : readers) {
            // Readers are matched by identity. If the reader is not found, the total of all counts
            // is returned. Every earlier reader's getPointCount is called on each tile read.
            if (r == reader) return offset;
            offset += r.getPointCount();
        }
        return offset;
    }

    @Override
    public CloudPoint[] getTilePoints(long[] pointIndexes, ReadRequest request) throws Exception {
        // The result has the same length and order as the indexes. An index outside every file's
        // range leaves its slot null.
        CloudPoint[] points = new CloudPoint[pointIndexes.length];
        long offset = 0;
        for (PointCloudReader r : readers) {
            long count = r.getPointCount();
            // Gather the indexes of this file, read them and put them back in place.
            ArrayList<Integer> slots = new ArrayList<Integer>();
            for (int i = 0; i < pointIndexes.length; i++) {
                // With counts 100 and 50 and indexes [120, 5], the first reader gets local [5] for
                // slot 1. The second gets local [20] for slot 0, and its point comes back with
                // index 20 + 100 = 120.
                if (pointIndexes[i] >= offset && pointIndexes[i] < offset + count) slots.add(i);
            }
            if (!slots.isEmpty()) {
                long[] local = new long[slots.size()];
                for (int i = 0; i < local.length; i++) local[i] = pointIndexes[slots.get(i)] - offset;
                CloudPoint[] read = r.getTilePoints(local, request);
                // If a reader returns fewer points than asked, the remaining slots stay null.
                for (int i = 0; i < local.length && i < read.length; i++) {
                    if (read[i] != null) read[i].setIndex(read[i].getIndex() + offset);
                    points[slots.get(i)] = read[i];
                }
            }
            offset += count;
        }
        return points;
    }

    /** True if every file's format can hold a multi-resolution pyramid. */
    @Override
    public boolean supportsMultiResolution() {
        // With no readers this returns true, and so does hasMultiResolution.
        for (PointCloudReader r : readers) {
            if (!r.supportsMultiResolution()) return false;
        }
        return true;
    }

    /** True if every file holds a multi-resolution pyramid. */
    @Override
    public boolean hasMultiResolution() throws Exception {
        for (PointCloudReader r : readers) {
            if (!r.hasMultiResolution()) return false;
        }
        return true;
    }

    /** Builds the pyramid of each file that can hold one and has none. */
    @Override
    public void makeMultiResolution(ProgressMonitor monitor) throws Exception {
        for (PointCloudReader r : readers) {
            // Files that already have a pyramid, or whose format cannot hold one, are left as they
            // are and only reported.
            if (r.supportsMultiResolution() && !r.hasMultiResolution()) {
                r.makeMultiResolution(monitor);
            } else {
                Message.print("GroupReader", "No multi-resolution made for " + r);
            }
        }
    }
}
