package com.torvibex.orbitx.pointcloud.util;

import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Provides the points of a point cloud reader tile by tile: all tiles of the full resolution level,
 * read as the read request says.
 */
public class StandardProvider implements PointCloudProvider {

    /** The reader. */
    private final PointCloudReader reader;

    /** Close the reader when the provider is closed. */
    private final boolean closeReader;

    /** The read request. */
    private final ReadRequest request;

    /** The remaining tiles. */
    private Iterator<TileIndex> tiles;

    /** The points of the current tile. */
    private final CloudPointList buffer;

    /** The next point of the buffer. */
    private int position;

    /** Opens a point cloud file with the standard reader of its format. */
    public StandardProvider(String fileName, ReadRequest request) throws Exception {
        this(StandardReaders.getReader(fileName), true, request);
    }

    /** Provides the points of a reader, closing it with the provider when asked. */
    protected StandardProvider(PointCloudReader reader, boolean closeReader, ReadRequest request) {
        this.reader = reader;
        this.closeReader = closeReader;
        this.request = request == null ? new ReadRequest() : request;
        this.buffer = new CloudPointList(null);
        this.tiles = null;
        this.position = 0;
    }

    /** Provides the points of a reader. */
    public static PointCloudProvider create(PointCloudReader reader, boolean closeReader, ReadRequest request) {
        return new StandardProvider(reader, closeReader, request);
    }

    /** Provides the points of a point cloud file of any supported format. */
    public static PointCloudProvider create(String fileName, ReadRequest request) throws Exception {
        return StandardReaders.getProvider(fileName, request);
    }

    /** Provides the points of several files, one after the other. */
    public static PointCloudProvider create(String[] fileNames, ReadRequest request) throws Exception {
        return createGroup(fileNames, request, false);
    }

    /**
     * Provides the points of several files, one after the other; with ignoreErrors a file that
     * fails is skipped.
     */
    public static PointCloudProvider createGroup(String[] fileNames, ReadRequest request, boolean ignoreErrors)
            throws Exception {
        if (fileNames.length == 1) return create(fileNames[0], request);
        ArrayList<PointCloudProvider> providers = new ArrayList<PointCloudProvider>();
        for (String fileName : fileNames) {
            try {
                providers.add(create(fileName, request));
            } catch (Exception e) {
                if (!ignoreErrors) {
                    for (PointCloudProvider p : providers) p.close();
                    throw e;
                }
                Message.printError("StandardProvider", e, "Skipping point cloud '" + fileName + "'");
            }
        }
        return new GroupProvider(providers.toArray(new PointCloudProvider[0]), ignoreErrors);
    }

    /** Skips points by reading them, for providers that can't skip otherwise. */
    public static long doLazySkipPoints(PointCloudProvider provider, long count) throws Exception {
        long skipped = 0;
        while (skipped < count && provider.nextPoint() != null) {
            skipped++;
        }
        return skipped;
    }

    /** The tiles to provide the points of: all tiles of the full resolution level. */
    protected Iterator<TileIndex> startTiles() throws Exception {
        return reader.getTileIndexIterator(true);
    }

    @Override
    public void close() {
        if (closeReader) reader.close();
    }

    @Override
    public void rewind() throws Exception {
        tiles = startTiles();
        buffer.clear();
        position = 0;
    }

    @Override
    public PointCloudReader hasReader() {
        return reader;
    }

    /** The attributes of the reader that the read request reads. */
    @Override
    public PointAttribute[] getPointAttributes() throws Exception {
        PointAttribute[] all = reader.getPointAttributes();
        if (all == null || request.readAllExtraAttributes()) return all;
        ArrayList<PointAttribute> read = new ArrayList<PointAttribute>();
        for (PointAttribute a : all) {
            boolean wanted = (a.hasName(StandardAttributes.COLOR.getName()) && request.readColor())
                    || (a.hasName(StandardAttributes.INTENSITY.getName()) && request.readIntensity());
            for (String name : request.getExtraAttributes()) {
                wanted |= a.hasName(name);
            }
            if (wanted) read.add(a);
        }
        return read.toArray(new PointAttribute[0]);
    }

    @Override
    public boolean hasPointData(String name) throws Exception {
        return reader.hasPointData(name) && PointAttribute.hasAttributeName(getPointAttributes(), name);
    }

    @Override
    public long getPointCountEstimate() throws Exception {
        return reader.getPointCount();
    }

    @Override
    public CloudPoint nextPoint() throws Exception {
        if (tiles == null) rewind();
        while (position >= buffer.size()) {
            if (!tiles.hasNext()) return null;
            buffer.clear();
            position = 0;
            reader.readTilePoints(tiles.next(), request, buffer);
        }
        return buffer.getList().get(position++);
    }

    /** Skips the rest of the current tile and whole tiles without reading them where possible. */
    @Override
    public long skipPoints(long skip) throws Exception {
        if (tiles == null) rewind();
        long skipped = 0;
        long inBuffer = Math.min(skip, buffer.size() - position);
        position += (int) inBuffer;
        skipped += inBuffer;
        while (skipped < skip && tiles.hasNext()) {
            TileIndex tile = tiles.next();
            buffer.clear();
            position = 0;
            if (request.getThinning() == 0 && skipped + tile.getPointCount() <= skip) {
                skipped += tile.getPointCount();
                continue;
            }
            reader.readTilePoints(tile, request, buffer);
            long n = Math.min(skip - skipped, buffer.size());
            position = (int) n;
            skipped += n;
        }
        return skipped;
    }
}
