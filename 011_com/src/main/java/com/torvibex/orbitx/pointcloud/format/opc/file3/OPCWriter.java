/*
 * Converts a point cloud source into a multi-level tiled container file in four stages driven by
 * write. Stage one streams every source point, drops those with out-of-range z, and appends
 * block-relative coordinates and raw attribute bytes to one temporary buffer file per block. Stage
 * two reads each block back, splits it into tiles, filters them and writes level 0 geometry,
 * attribute data, and tile and block directories as separate part files. Stage three reopens the
 * parts written so far and merges each level onto a grid with cells twice as large, until a level
 * holds fewer than 1000 points. Stage four packs every part into the output file. The part list
 * and the bounds object are shared across the stages, so the stages must run in this order.
 */
package com.torvibex.orbitx.pointcloud.format.opc.file3;

import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.format.opc.WriteRequest;
import com.torvibex.orbitx.pointcloud.format.opc.util.ContainerFile;
import com.torvibex.orbitx.pointcloud.format.opc.util.ContainerFilePart;
import com.torvibex.orbitx.pointcloud.format.opc.util.ContainerFilePartSizeSorter;
import com.torvibex.orbitx.pointcloud.format.opc.util.FileAccess;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.Grid3D;
import com.torvibex.orbitx.pointcloud.model.GridPoint3D;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.model.TileDataFilter;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.orbitx.pointcloud.util.DensityDetector;
import com.torvibex.orbitx.pointcloud.util.PointCloudUtils;
import com.torvibex.orbitx.pointcloud.util.StandardWriters;
import com.torvibex.orbitx.pointcloud.util.TileDataFilterDensity;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Streams;
import com.torvibex.tool.Strings;
import com.torvibex.tool.Times;
import com.torvibex.tool.image.WriteProgress;
import com.torvibex.tool.io.FileMonitor;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.io.TrackedFileOutputStream;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MBoolean;
import com.torvibex.tool.mutable.MInteger;
import com.torvibex.tool.mutable.MLong;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.Code;
import com.torvibex.tool.stream.EndianReader;
import com.torvibex.tool.stream.EndianWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;

/**
 * Holds one write request and target path. write changes the request in place by reading the
 * options file and possibly setting or clearing its CRS, so a second call sees the updated
 * request.
 */
public final class OPCWriter {

    /**
     * Supplies the point cloud, CRS, tile filter, density threshold, intensity and time options;
     * write fills in missing values before the stages read them.
     */
    private WriteRequest request;
    /**
     * Target path, and also the prefix of every temporary part file, such as outputPath plus
     * ".0.geometry.data", so parts land in the same directory as the output.
     */
    private String outputPath;

    /**
     * Only stores the arguments; nothing is read or created until write is called.
     */
    public OPCWriter(WriteRequest request, String outputPath) {
        this.request = request;
        this.outputPath = outputPath;
    }

    // 1. Split the source file into temporary file buffers,
    //    one block per file.

    private static Code bufferPoints(String outputPathBase, PointCloudProvider pointCloud, long pointCountEstimate, CRS pointCloudCRS, ArrayList<PointAttribute> writeAttributes, AttributeFetcher attributeFetcher, double cellSize, SpatialBounds inputBounds, MLong outCountInput, ArrayList<Grid3D> outGrids, int blockTileCount, TreeMap<GridPoint3D, BlockOutputStream> blockFiles, TreeMap<Integer, MLong> xCounts, TreeMap<Integer, MLong> yCounts, TreeMap<Integer, MLong> zCounts, boolean intensity8, double timeOffset, ProgressMonitor reporter) throws Exception {
        // Returns null when points were buffered or reading was cancelled. Returns
        // CRS_IS_NOT_GEOGRAPHIC when the first accepted point of a geographic cloud lies outside
        // longitude ±360 or latitude ±90. Results leave through outCountInput, outGrids,
        // blockFiles and the three axis histograms. The z check stays on only while the setting
        // equals "true", compared case-insensitively.
        boolean checkInvalidZ = Strings.equalsIgnoreCase(Settings.get("opc.writer.invalid.z.check", "true"), "true");
        // The defaults reject z ≤ -1000 or z ≥ 10000. Both limits are themselves rejected, so a
        // point at exactly z = 10000 is skipped as invalid.
        double invalidZMin = Numbers.getDouble(Settings.get("opc.writer.invalid.z.min", null), -1000);
        double invalidZMax = Numbers.getDouble(Settings.get("opc.writer.invalid.z.max", null), 10000);
        Message.print("OPCWriter", "Skipping invalid z points? " + checkInvalidZ);
        Message.print("OPCWriter", "Invalid z min: " + invalidZMin);
        Message.print("OPCWriter", "Invalid z max: " + invalidZMax);
        // Estimate the grid based on the first point and find the block numbers
        double gx = cellSize;
        double gy = cellSize;
        double gz = cellSize;
        Grid3D grid = null;
        Grid3D bigGrid = null;
        GridPoint3D gt = new GridPoint3D();
        CloudPoint p;
        // Counts only accepted points. It feeds the per-stream getOutput and isActive calls and
        // the periodic active-stream report, while pointReadCount counts every point read,
        // rejected or not.
        long c = 0;
        long invalidCount = 0;
        long pointReadCount = 0;
        // Progress is reported once per million points read. At 3,000,000 points read,
        // readMillions is 3 and the message says "Read 3 million points".
        long pointMessagePosition = 1000000;
        // prevBlock and prevGt remember the last block looked up, so a run of consecutive points
        // in the same block skips the TreeMap lookup in getOutputStream.
        BlockOutputStream prevBlock = null;
        GridPoint3D prevGt = null;
        // One AttributeValue is reused for the color and intensity of every point. Each value is
        // written to the stream before the next attribute overwrites it.
        AttributeValue v = new AttributeValue();
        if (reporter != null) {
            // A negative estimate means the point count is unknown. The task then has no end, and
            // later updates only change its message instead of moving a position.
            if (pointCountEstimate < 0) {
                reporter.newIndeterminateTask(Settings.getLanguage("opc.write.reading.source.file", "Reading source file"));
            } else {
                reporter.newTask(Settings.getLanguage("opc.write.reading.source.file", "Reading source file"), 0, pointCountEstimate);
            }
        }
        Message.print("OPCWriter", "Processing points");
        // Reads until nextPoint returns null. A cancel breaks out early and leaves the rest of the
        // source unread; write notices the cancel afterwards and deletes the buffers.
        while ((p = pointCloud.nextPoint()) != null) {
            ++pointReadCount;
            if (reporter != null) {
                if (pointReadCount % pointMessagePosition == 0) {
                    long readMillions = pointReadCount / 1000000;
                    Message.print("OPCWriter", "Point " + readMillions + " M (in " + blockFiles.size() + " blocks)");
                    String message = Settings.getLanguage("opc.write.read", "Read") + " " + readMillions + " " + Settings.getLanguage("opc.write.million.points", "million points");
                    if (pointCountEstimate < 0) {
                        reporter.setMessage(message);
                    } else {
                        reporter.positionWithMessage(pointReadCount, message);
                    }
                }
            }
            boolean hasInvalidZ = p.getZ() <= invalidZMin || p.getZ() >= invalidZMax;
            // Rejected points count as read but never reach the bounds, grid, histograms or block
            // files. The cancel check is repeated here because the one at the end of the accepted
            // branch is not reached for them.
            if (checkInvalidZ && hasInvalidZ) {
                ++invalidCount;
                if (reporter != null) {
                    if (reporter.shouldCancel()) {
                        break;
                    }
                }
            } else {
                ++c;
                // Bounds cover accepted points only and are later reused as the level 0 geometry
                // bounds.
                inputBounds.addXYZ(p.getX(), p.getY(), p.getZ());
                // The grid is created lazily from the first accepted point. Its origin is that
                // point's position, and every later tile index is measured from it.
                if (grid == null) {
                    if (pointCloudCRS != null && pointCloudCRS.isGeoGraphic()) {
                        double lonM = p.getX();
                        double latM = p.getY();
                        Message.print("OPCWriter", "Local geographic lon " + lonM);
                        Message.print("OPCWriter", "Local geographic lat " + latM);
                        // Double check that the coordinates are proper geographic ones
                        // that they can be projected to a local plane with sane results.
                        if (Math.abs(p.getX()) > 360 || Math.abs(p.getY()) > 90) {
                            Message.print("OPCWriter", "Invalid coordinates for type GEOGRAPHIC");
                            return OPCFile.CRS_IS_NOT_GEOGRAPHIC;
                        }
                        // The local plane is built from the CRS code as text and the first point's
                        // longitude and latitude, so the degree conversion fits that location
                        // only.
                        LocalGeoGraphicPlane localPlane = new LocalGeoGraphicPlane(pointCloudCRS.getCode() + "", lonM, latM);
                        // Converts the metric cell size into degrees at the first point: π/180
                        // times meters per radian gives meters per degree, and the cell size
                        // divided by that gives degrees per cell. With 1 m cells and about 111,000
                        // meters per degree, gx becomes roughly 0.000009 degrees.
                        gx = gx / (Math.PI / 180 * localPlane.getMeterPerRadLon());
                        gy = gy / (Math.PI / 180 * localPlane.getMeterPerRadLat());
                        Message.print("OPCWriter", "Local meters/deg lon " + (1.0 / gx));
                        Message.print("OPCWriter", "Local meters/deg lat " + (1.0 / gy));
                    }
                    grid = new Grid3D(p.getX(), p.getY(), p.getZ(), gx, gy, gz);
                    Message.print("OPCWriter", "Grid origin x is " + grid.getX0());
                    Message.print("OPCWriter", "Grid origin y is " + grid.getY0());
                    Message.print("OPCWriter", "Grid origin z is " + grid.getZ0());
                    Message.print("OPCWriter", "Grid size x is " + grid.getCellSizeX());
                    Message.print("OPCWriter", "Grid size y is " + grid.getCellSizeY());
                    Message.print("OPCWriter", "Grid size z is " + grid.getCellSizeZ());
                    // The block grid is the tile grid scaled by blockTileCount, so one block cell
                    // spans blockTileCount tile cells per axis. The tile grid is added first and
                    // the block grid second, and write reads them back by index 0 and 1.
                    bigGrid = grid.scale(blockTileCount);
                    Message.print("OPCWriter", "Tile grid is " + grid);
                    Message.print("OPCWriter", "Block grid is " + bigGrid);
                    outGrids.add(grid);
                    outGrids.add(bigGrid);
                }

                // Accumulate the points into separate grid tiles and block tiles.
                int xTile = grid.getTileIndexX(p.getX());
                int yTile = grid.getTileIndexY(p.getY());
                int zTile = grid.getTileIndexZ(p.getZ());

                // gt is reused for every point and changed in place, so it must be copied before
                // it is kept as a map key or as prevGt.
                gt.x = BlockRecord.toBlockIndex(xTile, blockTileCount);
                gt.y = BlockRecord.toBlockIndex(yTile, blockTileCount);
                gt.z = BlockRecord.toBlockIndex(zTile, blockTileCount);

                // Reuse the previous block stream while the points stay in the same block.
                BlockOutputStream file;
                // Compares with the previous block index before searching the map. prevGt holds a
                // copy because gt will change on the next point.
                if (prevGt != null && prevGt.same(gt)) {
                    file = prevBlock;
                } else {
                    file = getOutputStream(blockFiles, outputPathBase, gt, bigGrid);
                    prevBlock = file;
                    prevGt = gt.copy();
                }

                // Each record is three little-endian floats followed by the attribute bytes in
                // writeAttributes order, and writeBlock and writeTileBatch read back exactly this
                // layout. Coordinates are stored as offsets from the block's grid position, so
                // float precision is spent on the distance within the block rather than on large
                // absolute values.
                OutputStream output = file.getOutput(c);
                file.countPoint();
                EndianWriter.LITTLE.writeStreamFloat(output, (float) (p.getX() - file.getGrid().getX()));
                EndianWriter.LITTLE.writeStreamFloat(output, (float) (p.getY() - file.getGrid().getY()));
                EndianWriter.LITTLE.writeStreamFloat(output, (float) (p.getZ() - file.getGrid().getZ()));
                // Write the point attributes
                for (int ai = 0; ai < writeAttributes.size(); ++ai) {
                    PointAttribute writeAttribute = writeAttributes.get(ai);
                    AttributeValue writeValue = v;
                    // Color and intensity come from the point's own fields. Every other attribute
                    // is fetched by its position ai in writeAttributes.
                    if (writeAttribute.hasName(StandardAttributes.COLOR.getName())) {
                        v.setColor(p.getColor());
                    } else if (writeAttribute.hasName(StandardAttributes.INTENSITY.getName())) {
                        int ivalue = p.getIntensity();
                        // With intensity8 the value is clamped to 0..255, so 300 becomes 255 and
                        // -5 becomes 0. Without it the raw intensity passes through unchanged.
                        if (intensity8 && ivalue < 0) {
                            ivalue = 0;
                        }
                        if (intensity8 && ivalue > 255) {
                            ivalue = 255;
                        }
                        v.setInt2(ivalue);
                    } else {
                        writeValue = attributeFetcher.fetch(p, ai);
                    }
                    // The offset is added only to the GPS time attribute and only when it is
                    // non-zero. A stored 1000.5 with offset 100 is written as 1100.5.
                    if (timeOffset != 0 && writeAttribute.hasName(StandardAttributes.GPS_TIME.getName())) {
                        writeValue.setFloat8(writeValue.getFloat8() + timeOffset);
                    }
                    AttributeValue.writeToStream(output, writeAttribute, writeValue);
                }

                // The per-axis histograms count accepted points by tile index, so xCounts maps a
                // tile column to the number of points in it. write stores them as level 0
                // histogram parts.
                MLong xCount = xCounts.get(xTile);
                if (xCount == null) {
                    xCount = new MLong(0);
                    xCounts.put(xTile, xCount);
                }
                xCount.increase();
                MLong yCount = yCounts.get(yTile);
                if (yCount == null) {
                    yCount = new MLong(0);
                    yCounts.put(yTile, yCount);
                }
                yCount.increase();
                MLong zCount = zCounts.get(zTile);
                if (zCount == null) {
                    zCount = new MLong(0);
                    zCounts.put(zTile, zCount);
                }
                zCount.increase();

                // Every 100,000,000 accepted points, logs how many block streams report themselves
                // active for the current count out of all blocks created.
                if (c % 100000000 == 0) {
                    // Report how many block write buffer streams are currently active.
                    int activeStreamCount = 0;
                    for (BlockOutputStream blockStream : blockFiles.values()) {
                        if (blockStream.isActive(c)) {
                            ++activeStreamCount;
                        }
                    }
                    Message.print("OPCWriter", activeStreamCount + " out of " + blockFiles.size() + " blocks are active");
                }

                if (reporter != null) {
                    if (reporter.shouldCancel()) {
                        break;
                    }
                }
            }
        }
        Message.print("OPCWriter", "Point bounds are " + inputBounds);
        Message.print("OPCWriter", "The number of invalid Z values is " + invalidCount);
        Message.print("OPCWriter", "Processed " + c + " points (in " + blockFiles.size() + " blocks)");
        // outCountInput gets accepted points only. write later requires this to equal the sum of
        // the per-block point counts.
        outCountInput.set(c);
        return null;
    }

    // Returns the block buffer stream of the given block, creating it when needed.
    private static BlockOutputStream getOutputStream(TreeMap<GridPoint3D, BlockOutputStream> blockFiles, String outputPathBase, GridPoint3D gt, Grid3D bigGrid) throws Exception {
        // A new block gets a buffer file named base.x.y.z, for example base.3.-1.0 for block
        // (3,-1,0). The map key is a copy because the caller's gt is changed for the next point,
        // and a changed key would break the TreeMap ordering.
        BlockOutputStream blockStream = blockFiles.get(gt);
        if (blockStream == null) {
            blockStream = new BlockOutputStream(outputPathBase + "." + gt.x + "." + gt.y + "." + gt.z, bigGrid, gt);
            blockFiles.put(gt.copy(), blockStream);
            // Logs once for every 100 block buffers created.
            if (blockFiles.size() % 100 == 0) {
                Message.print("OPCWriter", "Created " + blockFiles.size() + " block buffers");
            }
        }
        return blockStream;
    }

    // Find the tile point count from which on the tiles together hold at least the target point count.

    private static int findTileThreshold(TreeMap<GridPoint3D, MLong> tileCounts, int targetPointCount) {
        // Builds a histogram of tile sizes that maps a point count to the number of tiles having
        // that count; the TreeMap keeps the sizes ascending.
        TreeMap<Long, MInteger> countCounts = new TreeMap<Long, MInteger>();
        for (MLong count : tileCounts.values()) {
            Long value = new Long(count.get());
            MInteger countCount = countCounts.get(value);
            if (countCount == null) {
                countCounts.put(value, new MInteger(1));
            } else {
                countCount.increase();
            }
        }
        // Walks the sizes from the smallest, adding size × tile count. The first size at which the
        // running total reaches the target is returned. Example: for sizes {10:3, 50:2, 1000:1}
        // and target 100, the total is 30 after size 10, then 30 + 100 = 130 at size 50, so 50 is
        // returned. -1 means all tiles together stay below the target.
        long total = 0;
        for (Long value : countCounts.keySet()) {
            int countCount = countCounts.get(value).get();
            // The int tile count times the unboxed long size is computed in long, so large
            // products do not overflow int.
            long countPoints = countCount * value;
            if (total + countPoints >= targetPointCount) {
                return value.intValue();
            }
            total = total + countPoints;
        }
        return -1;
    }

    // Loads the next batch of tiles into the tile buffers and returns the number of tiles loaded.
    private static int writeTileBatch(String pointCloudCRS, BlockOutputStream blockFile, Grid3D grid, TreeMap<GridPoint3D, BlockTileOutputStream> tiles, ArrayList<GridPoint3D> gts, int gi0, ArrayList<ArrayList<CloudPoint>> tileBuffers, PointAttribute[] writeAttributes, TileDataFilterDensity densityFilter, int maxPointsInMemory) throws Exception {
        // gi0 is the position in gts of the batch's first tile. When gi0 reaches the end of gts,
        // giCount is 0 and the method returns 0, which ends writeBlock's loop. Loaded points go
        // into tileBuffers[0..n-1] in the same order as gts[gi0..gi0+n-1].
        int giCount = gts.size() - gi0;
        if (giCount == 0) {
            return 0;
        }
        int gi;
        long batchPoints = 0;
        // Takes tiles while the batch stays within maxPointsInMemory, but always takes the first
        // one, so a single oversized tile still makes progress. With a 2,000,000 limit and tiles
        // of 1,500,000, 400,000 and 300,000 points, the first two sum to 1,900,000 and the third
        // would reach 2,200,000, so two tiles are loaded.
        for (gi = 0; gi != giCount; ++gi) {
            BlockTileOutputStream tile = tiles.get(gts.get(gi0 + gi));
            if (gi > 0) {
                if (batchPoints + tile.getPointCount() > maxPointsInMemory) {
                    break;
                }
            }
            batchPoints = batchPoints + tile.getPointCount();
        }
        // Buffers are reused across batches and blocks. They are emptied, then grown only as far
        // as this batch needs and never shrunk, so the list can hold more buffers than the batch
        // uses.
        for (ArrayList<CloudPoint> tileBuffer : tileBuffers) {
            if (tileBuffer.size() > 0) {
                tileBuffer.clear();
            }
        }
        for (int bi = tileBuffers.size(); bi < gi; ++bi) {
            tileBuffers.add(new ArrayList<CloudPoint>());
        }
        // Heavy tiles are density filtered already while they are being loaded.
        for (int bi = 0; bi < gi; ++bi) {
            GridPoint3D gt = gts.get(gi0 + bi);
            BlockTileOutputStream tileFile = tiles.get(gt);
            ArrayList<CloudPoint> points = tileBuffers.get(bi);
            // ok marks a tile with at least maxPointsInMemory points. Only such tiles are logged
            // and density filtered while they load.
            boolean ok = tileFile.getPointCount() >= maxPointsInMemory;
            if (ok) {
                Message.print("OPCWriter", "Tile (" + gt.x + "," + gt.y + "," + gt.z + ") contains " + tileFile.getPointCount() + " points");
            }
            InputStream tileInput = tileFile.openInput();
            for (int tpi = 0; tpi < tileFile.getPointCount(); ++tpi) {
                // Stored coordinates are block-relative floats, so the block's grid position is
                // added back to get absolute coordinates.
                double x = blockFile.getGrid().getX() + EndianReader.LITTLE.readStreamFloat(tileInput);
                double y = blockFile.getGrid().getY() + EndianReader.LITTLE.readStreamFloat(tileInput);
                double z = blockFile.getGrid().getZ() + EndianReader.LITTLE.readStreamFloat(tileInput);
                // Attributes are read in writeAttributes order with each attribute's own type,
                // matching the layout written in bufferPoints.
                AttributeValue[] readValues = new AttributeValue[writeAttributes.length];
                for (int ai = 0; ai < writeAttributes.length; ++ai) {
                    readValues[ai] = AttributeValue.readFromStream(tileInput, writeAttributes[ai].getType());
                }
                CloudPoint p = CloudPoint.create(0, x, y, z, 0, 0);
                p.setAttributes(writeAttributes, readValues);
                points.add(p);
                // For heavy tiles the density filter runs at tpi 0, 100,000, 200,000 and so on, so
                // the buffer is thinned while it grows instead of holding the whole tile first. A
                // final pass after the stream is closed covers the remaining points.
                if (ok && densityFilter != null) {
                    if (tpi % 100000 == 0) {
                        densityFilter.filterTileData(pointCloudCRS, grid, gt, points);
                    }
                }
            }
            tileInput.close();
            if (ok && densityFilter != null) {
                densityFilter.filterTileData(pointCloudCRS, grid, gt, points);
                Message.print("OPCWriter", "Density filter reduced " + tileFile.getPointCount() + " tile points to " + points.size());
            }
        }
        return gi;
    }

    /**
     * Adds each point's classification to classCounts for the first pointCount points of the tile.
     * Nothing is counted when the array is null, the tile is empty, or the first point has no
     * classification attribute. The first point's attribute index is then used for every point.
     * Values below 0 or above 255 are skipped, so every count stays inside the 256-slot array.
     */
    private static void countClassifications(long[] classCounts, ArrayList<CloudPoint> tilePoints, int pointCount) {
        if (classCounts == null) {
            return;
        }
        if (pointCount <= 0) {
            return;
        }
        int classificationIndex = PointAttribute.indexOfName(tilePoints.get(0).getAttributes(), StandardAttributes.CLASSIFICATION.getName());
        if (classificationIndex < 0) {
            return;
        }
        for (int pli = 0; pli < pointCount; ++pli) {
            CloudPoint p = tilePoints.get(pli);
            AttributeValue v = p.getAttributeValue(classificationIndex);
            int cvalue = v.asInt();
            if (cvalue < 0) {
                continue;
            }
            if (cvalue > 255) {
                continue;
            }
            classCounts[cvalue]++;
        }
    }

    private static void writeBlock(String pointCloudCRS, int level, GridPoint3D bi, BlockOutputStream blockFile, Grid3D grid, TileDataFilter tileDataFilter, TileDataFilterDensity densityFilter, OutputStream geoWriter, PointAttribute[] writeAttributes, int pointAttributesByteSize, ArrayList<EmbeddedAttributeWriter> attributeWriters, OutputStream tileDirectoryOutput, OutputStream blockDirectoryOutput, MInteger blockCount, MInteger tileCount, MLong pointCount, MInteger largestTile, ArrayList<ArrayList<CloudPoint>> tileBuffers, int maxPointsInMemory, long[] classCounts) throws Exception {
        // Writes one level 0 block. It splits the block's buffer file into per-tile streams, then
        // loads, filters and writes the tiles in memory-bounded batches. blockCount, tileCount,
        // pointCount and largestTile run across all blocks of the level and are advanced here. A
        // block whose tiles all end up empty writes no block record.
        if (blockCount.get() % 100 == 0) {
            Message.print("OPCWriter", "Writing block " + blockCount.get() + " (at point " + pointCount + ")");
        }

        // 1. For large blocks, count the points per tile first so that the heavy tiles
        //    can be buffered in files instead of memory.

        int fileBlockPointCount = maxPointsInMemory;
        // Only blocks of at least twice the memory limit get the extra counting pass, for example
        // 4,000,000 points when the limit is 2,000,000.
        int pointMemoryLimit = fileBlockPointCount << 1;
        long blockPointCount = blockFile.getPointCount();
        TreeMap<GridPoint3D, MLong> tileCounts = null;
        int tileSplitCut = -1;
        // The first pass reads only coordinates to count points per tile and skips each record's
        // attribute bytes, so beyond the count map it needs no point storage.
        if (blockPointCount >= pointMemoryLimit) {
            tileCounts = new TreeMap<GridPoint3D, MLong>();
            GridPoint3D gt = new GridPoint3D();
            long cn = blockFile.getPointCount();
            BufferedInputStream input = new BufferedInputStream(FileSystem.openInputStream(blockFile.getPath()), 256 * 1024);
            for (long pi = 0; pi < cn; ++pi) {
                double x = blockFile.getGrid().getX() + EndianReader.LITTLE.readStreamFloat(input);
                double y = blockFile.getGrid().getY() + EndianReader.LITTLE.readStreamFloat(input);
                double z = blockFile.getGrid().getZ() + EndianReader.LITTLE.readStreamFloat(input);
                gt.x = grid.getTileIndexX(x);
                gt.y = grid.getTileIndexY(y);
                gt.z = grid.getTileIndexZ(z);
                Streams.skipFully(input, pointAttributesByteSize);
                MLong count = tileCounts.get(gt);
                if (count == null) {
                    // gt is reused for the next record, so a copy becomes the map key.
                    tileCounts.put(gt.copy(), new MLong(1));
                } else {
                    count.increase();
                }
            }
            input.close();
            long tileAccumPointCount = 0;
            for (MLong count : tileCounts.values()) {
                tileAccumPointCount = tileAccumPointCount + count.get();
            }
            // The counted total must equal the block's own point count; otherwise the buffer file
            // and its counter disagree and the write aborts.
            if (tileAccumPointCount != cn) {
                throw new RuntimeException("OPCWriter : Expected " + cn + " points, not " + tileAccumPointCount);
            }
            // With pointMemoryLimit as the target, the cut is the tile size at which the tiles up
            // to and including that size, added from the smallest up, first hold that many points.
            // Tiles at or above the cut are counted next and later get their own files.
            tileSplitCut = findTileThreshold(tileCounts, pointMemoryLimit);
            int countTiles = 0;
            for (MLong count : tileCounts.values()) {
                if (count.get() >= tileSplitCut) {
                    ++countTiles;
                }
            }
            Message.print("OPCWriter", "Tiles with " + tileSplitCut + " or more points (" + countTiles + " of " + tileCounts.size() + ") will be written to disk for block " + blockCount.get() + " with " + blockPointCount + " points");
        }

        TreeMap<GridPoint3D, BlockTileOutputStream> tiles = new TreeMap<GridPoint3D, BlockTileOutputStream>();
        GridPoint3D gt = new GridPoint3D();
        // The second pass copies every record into its tile's stream. The tile streams keep the
        // block-relative coordinates and raw attribute bytes.
        BufferedInputStream input = new BufferedInputStream(FileSystem.openInputStream(blockFile.getPath()), 1024 * 1024);
        for (long pi = 0; pi < blockPointCount; ++pi) {
            float x0 = EndianReader.LITTLE.readStreamFloat(input);
            float y0 = EndianReader.LITTLE.readStreamFloat(input);
            float z0 = EndianReader.LITTLE.readStreamFloat(input);
            // point coordinates are relative to the block grid, add the block offset.
            double x = blockFile.getGrid().getX() + x0;
            double y = blockFile.getGrid().getY() + y0;
            double z = blockFile.getGrid().getZ() + z0;
            gt.x = grid.getTileIndexX(x);
            gt.y = grid.getTileIndexY(y);
            gt.z = grid.getTileIndexZ(z);
            BlockTileOutputStream tile = tiles.get(gt);
            if (tile == null) {
                // tileSplitCut stays -1 for small blocks, and the first test fails before
                // tileCounts, which is then null, is used. In large blocks, tiles at or above the
                // cut get a file named after the block buffer plus .tile.x.y.z; every other tile
                // uses the stream built without a path.
                if (tileSplitCut >= 0 && tileCounts.get(gt).get() >= tileSplitCut) {
                    tile = new BlockTileOutputStream(blockFile.getPath() + ".tile." + gt.x + '.' + gt.y + '.' + gt.z);
                } else {
                    tile = new BlockTileOutputStream();
                }
                tiles.put(gt.copy(), tile);
            }
            OutputStream tileOutput = tile.getOutput();
            // The original float offsets are written back rather than the absolute x, y, z, so the
            // stored bits stay the same and no double-to-float rounding happens.
            EndianWriter.LITTLE.writeStreamFloat(tileOutput, x0);
            EndianWriter.LITTLE.writeStreamFloat(tileOutput, y0);
            EndianWriter.LITTLE.writeStreamFloat(tileOutput, z0);
            // Attribute bytes are copied one at a time without decoding, which relies on
            // pointAttributesByteSize matching the record layout from bufferPoints.
            for (int i = 0; i < pointAttributesByteSize; ++i) {
                EndianWriter.LITTLE.writeStreamByte(tileOutput, EndianReader.LITTLE.readStreamByte(input));
            }
            tile.countPoint();
        }
        input.close();

        long totalPointCount = 0;
        // finish is called on every tile stream before any of them is read back. The summed tile
        // counts must equal the block's count or the write aborts.
        for (BlockTileOutputStream tile : tiles.values()) {
            tile.finish();
            totalPointCount = totalPointCount + tile.getPointCount();
        }
        if (totalPointCount != blockPointCount) {
            throw new RuntimeException("OPCWriter : Expected " + blockPointCount + " points, not " + totalPointCount);
        }

        // 2. Load the tiles in batches, filter their points and write each non-empty tile
        //    as a geometry with its attributes and tile record.

        TreeMap<GridPoint3D, BlockTileOutputStream> tileFiles = tiles;
        // tileIndices lists the tile keys in TreeMap order, so batches can address tiles by
        // position through gi0.
        ArrayList<GridPoint3D> tileIndices = new ArrayList<GridPoint3D>(tileFiles.size());
        for (GridPoint3D tgt : tileFiles.keySet()) {
            tileIndices.add(tgt);
        }
        int geoTileCount = 0;
        long geoTilePointCount = 0;
        // Each attribute writer is told that a block starts before any of its tiles arrive.
        // endBlock follows only when at least one tile was written.
        for (EmbeddedAttributeWriter aw : attributeWriters) {
            aw.beginBlock();
        }
        int batchFirstTileIndex = 0;
        int batchTileCount;
        // Each round loads the next batch from batchFirstTileIndex. The loop always ends, because
        // any call with tiles left returns at least one.
        while ((batchTileCount = writeTileBatch(pointCloudCRS, blockFile, grid, tileFiles, tileIndices, batchFirstTileIndex, tileBuffers, writeAttributes, densityFilter, maxPointsInMemory)) > 0) {
            for (int batchTileIndex = 0; batchTileIndex < batchTileCount; ++batchTileIndex) {
                GridPoint3D tileGt = tileIndices.get(batchFirstTileIndex + batchTileIndex);
                ArrayList<CloudPoint> tilePoints = tileBuffers.get(batchTileIndex);
                int tilePointCount = tilePoints.size();
                // The request's tile filter runs before the density filter. tilePointCount is
                // refreshed after each one, since both may remove points from the buffer.
                if (tileDataFilter != null) {
                    tileDataFilter.filterTileData(pointCloudCRS, grid, tileGt, tilePoints);
                    tilePointCount = tilePoints.size();
                }
                if (densityFilter != null) {
                    densityFilter.filterTileData(pointCloudCRS, grid, tileGt, tilePoints);
                    tilePointCount = tilePoints.size();
                }
                // Don't write empty tiles.
                if (tilePointCount == 0) {
                    continue;
                }
                // The geometry stream and every attribute writer get the same tiles in the same
                // order, so the nth entry in each belongs to the same tile.
                GeometryWriter.write(geoWriter, grid, tileGt, tilePoints, tilePointCount, 0);
                for (int aw = 0; aw < attributeWriters.size(); ++aw) {
                    EmbeddedAttributeWriter attributeWriter = attributeWriters.get(aw);
                    attributeWriter.writeTile(tilePoints, tilePointCount);
                }
                // The record takes the level's running tile number and the running point total
                // before this tile is added. After tiles of 500 and 300 points, the third tile
                // gets number 2 and start 800.
                TileIndex tile = new TileIndex(0, tileCount.get(), new GridPoint3D(tileGt.x, tileGt.y, tileGt.z), pointCount.get(), tilePointCount);
                TileRecord.write(tile, tileDirectoryOutput);
                geoTileCount++;
                geoTilePointCount = geoTilePointCount + tilePointCount;
                tileCount.increase(1);
                pointCount.increase(tilePointCount);
                if (tilePointCount > largestTile.get()) {
                    largestTile.set(tilePointCount);
                }
                // Classifications are counted after filtering, so the counts describe the written
                // points rather than the source points.
                countClassifications(classCounts, tilePoints, tilePointCount);
            }
            batchFirstTileIndex += batchTileCount;
        }

        // Tile streams are released before the empty-block return, so heavy tile files are handled
        // on both paths.
        for (BlockTileOutputStream file : tileFiles.values()) {
            file.release();
        }
        // When filtering emptied every tile, no block record is written and blockCount does not
        // advance, so block numbers stay contiguous.
        if (geoTileCount == 0) {
            return;
        }

        for (EmbeddedAttributeWriter aw : attributeWriters) {
            aw.endBlock();
        }
        // The block record stores level 0, the running block number, the block grid position bi,
        // the number of tiles written and their point total.
        BlockIndex block = new BlockIndex(0, blockCount.get(), new GridPoint3D(bi.x, bi.y, bi.z), 0, geoTileCount, 0, geoTilePointCount);
        BlockRecord.write(block, blockDirectoryOutput);
        blockCount.increase(1);
    }

    // Write one upper level block by merging the tiles of the given lower level blocks.

    private static void writeBlockFromTiles(OPCReader inFile, int inLevel, GridPoint3D bi, ArrayList<BlockIndex> blockIndices, Grid3D grid, OutputStream geoWriter, ArrayList<EmbeddedAttributeWriter> attributeWriters, AttributeMask attributeMask, OutputStream tileDirectoryOutput, OutputStream blockDirectoryOutput, MInteger blockCount, MInteger tileCount, MLong pointCount,
                                          SpatialBounds bounds, MInteger largestTile, TileReadBuffer buffer) throws Exception {
        // Builds one block of level inLevel+1 from the lower-level blocks grouped under bi. Their
        // tiles are grouped by the grid point derived from each tile's grid index. Each group is
        // read through one CellMaker and collected into one output tile on the given coarser grid.
        int inputLevel = inLevel;
        int outputLevel = inputLevel + 1;
        for (EmbeddedAttributeWriter aw : attributeWriters) {
            aw.beginBlock();
        }
        // The TreeMap keeps the output tiles in grid order, so tile records within a block are
        // written sorted by grid point.
        TreeMap<GridPoint3D, ArrayList<TileIndex>> lowerTiles = new TreeMap<GridPoint3D, ArrayList<TileIndex>>();
        for (int bli = 0; bli < blockIndices.size(); ++bli) {
            BlockIndex lower = blockIndices.get(bli);
            TileIndex[] lowerBlockTiles = inFile.getFileReader().getDirectoryReader(inputLevel).getTiles(lower);
            for (int lti = 0; lti < lowerBlockTiles.length; ++lti) {
                TileIndex lpb = lowerBlockTiles[lti];
                GridPoint3D ltgt = TileRecord.toGridPoint(lpb.getGridIndex());
                ArrayList<TileIndex> bucket = lowerTiles.get(ltgt);
                if (bucket == null) {
                    bucket = new ArrayList<TileIndex>();
                    lowerTiles.put(ltgt, bucket);
                }
                bucket.add(lpb);
            }
        }
        int outputBlockTileCount = 0;
        ArrayList<CloudPoint> points = new ArrayList<CloudPoint>();
        long blockPointCount = 0;

        for (GridPoint3D upperGb : lowerTiles.keySet()) {
            ArrayList<TileIndex> tileIndices = lowerTiles.get(upperGb);
            // A new CellMaker is made for each output tile, started before reading and collected
            // only after every lower tile of the group has been read into it.
            CellMaker cellMaker = new CellMaker(grid, upperGb, 64);
            cellMaker.start();
            for (TileIndex tileIndex : tileIndices) {
                // Only the attributes in attributeMask are read, and the same TileReadBuffer is
                // passed for every tile of every level.
                TileRecord.readTile(inFile.getFileReader(), new ReadRequest(), attributeMask, inputLevel, tileIndex, buffer, cellMaker);
            }
            points.clear();
            cellMaker.collectInto(points);
            // Don't write empty tiles
            if (points.size() == 0) {
                continue;
            }
            ++outputBlockTileCount;
            blockPointCount = blockPointCount + points.size();
            GeometryWriter.write(geoWriter, grid, upperGb, points, points.size(), outputLevel);
            for (int aw = 0; aw < attributeWriters.size(); ++aw) {
                EmbeddedAttributeWriter attributeWriter = attributeWriters.get(aw);
                attributeWriter.writeTile(points, points.size());
            }

            // Tile records carry outputLevel together with the same running tile number and point
            // start used at level 0.
            TileIndex tile = new TileIndex(outputLevel, tileCount.get(), new GridPoint3D(upperGb.x, upperGb.y, upperGb.z), pointCount.get(), points.size());
            TileRecord.write(tile, tileDirectoryOutput);
            tileCount.increase(1);
            pointCount.increase(points.size());
            // bounds is the object passed in by writeUpperLevels, which is the bounds from stage
            // one, so upper-level points can only widen it.
            for (CloudPoint p : points) {
                bounds.addXYZ(p.getX(), p.getY(), p.getZ());
            }
            if (points.size() > largestTile.get()) {
                largestTile.set(points.size());
            }
        }

        // As at level 0, a block that produced no tiles gets no endBlock and no record, and
        // blockCount stays unchanged.
        if (outputBlockTileCount == 0) {
            return;
        }

        for (EmbeddedAttributeWriter aw : attributeWriters) {
            aw.endBlock();
        }

        BlockIndex block = new BlockIndex(outputLevel, blockCount.get(), new GridPoint3D(bi.x, bi.y, bi.z), 0, outputBlockTileCount, 0, blockPointCount);
        BlockRecord.write(block, blockDirectoryOutput);
        blockCount.increase(1);
    }

    private void writeLevel0(TreeMap<GridPoint3D, BlockOutputStream> blockFiles, int maxPointsInMemory, SpatialBounds bounds, long sourcePointCount, Grid3D tileGrid, Grid3D bigGrid, PointAttribute[] writeAttributes, int pointAttributesByteSize, ArrayList<EmbeddedAttributeWriter> attributeWriters, ArrayList<ArrayList<CloudPoint>> tileBuffers, ArrayList<ContainerFilePart> fileParts, ArrayList<Long> writeTimes, long[] classCounts, ProgressMonitor reporter) throws Exception {
        // Create the density filter
        int minimumDensityPointCount = Numbers.getInteger(Settings.get("opc.writer.density.filter.threshold", null), 0);
        // Writes level 0 by running writeBlock over every block buffer in grid order, then
        // registers the block directory, tile directory, geometry data, attribute parts, geometry
        // definition and directory record as parts. The density threshold comes from the setting
        // (default 0) and is replaced by the request's value when that is 0 or more. A setting of
        // 5 with request -1 stays 5; a request of 0 turns the filter off.
        Message.print("OPCWriter", "The default density filter threshold is " + minimumDensityPointCount + " points");
        if (request.getDensityFilterThreshold() >= 0) {
            minimumDensityPointCount = request.getDensityFilterThreshold();
        }
        Message.print("OPCWriter", "The density filter threshold is " + minimumDensityPointCount + " points");
        TileDataFilterDensity densityFilter = null;
        boolean saveDensityRemoveMap = Strings.equalsIgnoreCase(Settings.get("opc.writer.density.filter.remove.map", "false"), "true");
        // The density filter is created only for a positive threshold; otherwise it stays null and
        // every filter step is skipped.
        if (minimumDensityPointCount > 0) {
            densityFilter = new TileDataFilterDensity(minimumDensityPointCount, 64, saveDensityRemoveMap);
        }
        if (minimumDensityPointCount > 0) {
            Message.print("OPCWriter", "Using density filter (save? " + saveDensityRemoveMap + ")");
        } else {
            Message.print("OPCWriter", "No density filter");
        }
        long writeStart = Times.currentTimeMillis();
        // Then write the blocks to an output file
        int level = 0;
        Message.print("OPCWriter", "Writing level " + level);
        MInteger blockCount = new MInteger(0);
        MInteger tileCount = new MInteger(0);
        MLong pointCount = new MLong(0);
        MInteger largestTile = new MInteger(0);
        // Attribute writers are told the level begins before any block is written, and finishLevel
        // and addParts follow only after all blocks are done.
        for (EmbeddedAttributeWriter aw : attributeWriters) {
            aw.beginLevel(level);
        }
        if (reporter != null) {
            reporter.newTask(Settings.getLanguage("opc.write.writing.target.file", "Writing target file"), 0, blockFiles.size());
        }
        // Part files are named outputPath plus the part key, such as out.opc.0.geometry.data. The
        // key alone becomes the part's name inside the container.
        String levelGeoDataKey = level + ".geometry.data";
        OutputStream geoWriter = new BufferedOutputStream(new TrackedFileOutputStream(outputPath+"."+levelGeoDataKey), 64 * 1024);
        String levelTileDirKey = level + ".tile.directory";
        OutputStream tileDirectoryOutput = new BufferedOutputStream(new TrackedFileOutputStream(outputPath+"."+levelTileDirKey), 64 * 1024);
        String levelBlockDirKey = level + ".block.directory";
        OutputStream blockDirectoryOutput = new BufferedOutputStream(new TrackedFileOutputStream(outputPath+"."+levelBlockDirKey), 64 * 1024);
        Message.print("OPCWriter", "The maximum number of cloud points in memory is " + maxPointsInMemory);
        // Each block buffer is deleted right after its block is written, so disk use shrinks as
        // the level proceeds. A cancel stops further blocks, but the parts written so far are
        // still closed and registered.
        for (GridPoint3D key : blockFiles.keySet()) {
            BlockOutputStream file = blockFiles.get(key);
            writeBlock(request.getPointCloudCRS(), level, key, file, tileGrid, request.getTileDataFilter(), densityFilter, geoWriter, writeAttributes, pointAttributesByteSize, attributeWriters, tileDirectoryOutput, blockDirectoryOutput, blockCount, tileCount, pointCount, largestTile, tileBuffers, maxPointsInMemory, classCounts);
            new File(file.getPath()).delete();
            if (reporter != null) {
                reporter.positionWithMessage(blockCount.get(), Settings.getLanguage("opc.write.writing.level", "Writing level") + " " + level);
            }
            if (reporter != null) {
                if (reporter.shouldCancel()) {
                    break;
                }
            }
        }
        // Each stream is closed before its length is read, so buffered bytes reach disk and the
        // recorded part size is final.
        blockDirectoryOutput.close();
        fileParts.add(ContainerFilePart.create(levelBlockDirKey, new FileAccess(outputPath+"."+levelBlockDirKey, FileSystem.getFileLength(outputPath+"."+levelBlockDirKey))));
        tileDirectoryOutput.close();
        fileParts.add(ContainerFilePart.create(levelTileDirKey, new FileAccess(outputPath+"."+levelTileDirKey, FileSystem.getFileLength(outputPath+"."+levelTileDirKey))));
        geoWriter.close();
        fileParts.add(ContainerFilePart.create(levelGeoDataKey, new FileAccess(outputPath+"."+levelGeoDataKey, FileSystem.getFileLength(outputPath+"."+levelGeoDataKey))));
        // finishLevel runs before addParts, so each attribute writer completes its level data
        // before registering its parts.
        for (EmbeddedAttributeWriter aw : attributeWriters) {
            aw.finishLevel(level);
        }
        for (EmbeddedAttributeWriter aw : attributeWriters) {
            aw.addParts(level, fileParts);
        }
        // Deletes every block buffer again, which also removes the buffers of blocks skipped after
        // a cancel.
        for (BlockOutputStream file : blockFiles.values()) {
            new File(file.getPath()).delete();
        }
        // The level 0 geometry definition pairs the stage one bounds with the tile grid.
        GeometryRecord geoRecord = new GeometryRecord(bounds, tileGrid);
        String geoDefinitionKey = level + ".geometry.definition";
        OutputStream geoDefinitionOutput = new BufferedOutputStream(new TrackedFileOutputStream(outputPath+"."+geoDefinitionKey), 256);
        geoRecord.write(geoDefinitionOutput);
        geoDefinitionOutput.close();
        fileParts.add(ContainerFilePart.create(geoDefinitionKey, new FileAccess(outputPath+"."+geoDefinitionKey, FileSystem.getFileLength(outputPath+"."+geoDefinitionKey))));
        // The directory totals count only the tiles and points that were written, so they are
        // lower than the source count when filters removed points.
        DirectoryRecord dr = new DirectoryRecord(pointCount.get(), tileCount.get(), blockCount.get());
        String directoryKey = level + ".directory";
        OutputStream directoryOutput = new BufferedOutputStream(new TrackedFileOutputStream(outputPath+"."+directoryKey), 256);
        dr.write(directoryOutput);
        directoryOutput.close();
        fileParts.add(ContainerFilePart.create(directoryKey, new FileAccess(outputPath+"."+directoryKey, FileSystem.getFileLength(outputPath+"."+directoryKey))));
        Message.print("OPCWriter", "Level0 had " + sourcePointCount + " source points");
        Message.print("OPCWriter", "Level0 has " + blockCount.get() + " blocks");
        Message.print("OPCWriter", "Level0 has " + tileCount.get() + " tiles");
        Message.print("OPCWriter", "Level0 has " + pointCount.get() + " points");
        Message.print("OPCWriter", "Largest tile has " + largestTile.get() + " points");
        Message.print("OPCWriter", "Level0 bounds are " + bounds);
        if (densityFilter != null) {
            Message.print("OPCWriter", "Density filter removed " + densityFilter.getRemoveCount() + " points");
        }
        // The remove map is saved next to the output as .density.filter.ovf before the filter is
        // closed.
        if (densityFilter != null) {
            densityFilter.saveRemoveMap(outputPath + ".density.filter.ovf", request.getPointCloudCRS(), tileGrid);
        }
        if (densityFilter != null) {
            densityFilter.close();
        }
        // writeTimes gets one entry per level; level 0 is index 0.
        writeTimes.add(new Long(Times.currentTimeMillis() - writeStart));
    }

    private int writeUpperLevels(int levelToWrite, SpatialBounds bounds, long pointCount, PointAttribute[] writeAttributes, int pointAttributesByteSize, ArrayList<EmbeddedAttributeWriter> attributeWriters, int blockTileCount, double cellSize, ArrayList<ContainerFilePart> fileParts, ArrayList<Long> writeTimes, ProgressMonitor reporter) throws Exception {
        // Each pass builds level levelToWrite from level levelToWrite-1 by reading back the parts
        // written so far as a container. It loops until a level holds fewer than 1000 points or
        // the user cancels. It returns the highest level written, for example 3 when levels 1 to 3
        // were added, and write stores that plus one as the level count.
        int maxLevelWritten = levelToWrite;
        // One read buffer, sized by the attribute count, serves every level.
        TileReadBuffer buffer = new TileReadBuffer(writeAttributes.length);
        while (true) {
            ++levelToWrite;
            Message.print("OPCWriter", "Writing next level " + levelToWrite);
            long levelStartTime = Times.currentTimeMillis();
            // Read the previous level file and merge the blocks
            Message.print("OPCWriter", "Opening level " + (levelToWrite - 1));
            // The container is rebuilt on each pass from the whole part list, so it includes the
            // parts of the level just written.
            ContainerFile containerFile = new ContainerFile("", 0, "", fileParts);
            // The file record given to the reader states levelToWrite levels, which covers levels
            // 0 through levelToWrite-1, the ones that exist at this point.
            OPCReader inFile = OPCReader.create("dummy", containerFile, new FileRecord(FileReader.withLicenseBits(0), request.getPointCloudCRS(), levelToWrite, writeAttributes.length, blockTileCount, cellSize, levelStartTime));
            AttributeMask attributeMask = AttributeMask.fromReader(inFile.getFileReader());
            // Each level's grid doubles the previous cell size per axis. 1 m tiles at level 0 give
            // 2 m tiles at level 1 and 4 m tiles at level 2.
            Grid3D outputGrid = inFile.getFileReader().getGeometryReader(levelToWrite - 1).getRecord().getGrid().scale(2);
            Grid3D bigOutputGrid = outputGrid.scale(blockTileCount);
            // Collect the blocks by grid index to identify the position
            int level = levelToWrite - 1;
            // Pass the blocks into the level generation process
            TreeMap<GridPoint3D, ArrayList<BlockIndex>> blocks;
            TreeMap<GridPoint3D, ArrayList<BlockIndex>> levelBlocks;
            {
                OPCReader sourceFile = inFile;
                int sourceLevel = level;
                // Groups the lower-level blocks by the grid point derived from each block's grid
                // index. All blocks in one group are merged into one upper block by
                // writeBlockFromTiles.
                TreeMap<GridPoint3D, ArrayList<BlockIndex>> collectedBlocks = new TreeMap<GridPoint3D, ArrayList<BlockIndex>>();
                BlockIndex[] allBlocks = sourceFile.getFileReader().getDirectoryReader(sourceLevel).getBlocks();
                for (int bi = 0; bi < allBlocks.length; ++bi) {
                    BlockIndex block = allBlocks[bi];
                    GridPoint3D gt = TileRecord.toGridPoint(block.getGridIndex());
                    ArrayList<BlockIndex> bucket = collectedBlocks.get(gt);
                    if (bucket == null) {
                        bucket = new ArrayList<BlockIndex>();
                        collectedBlocks.put(gt, bucket);
                    }
                    bucket.add(block);
                }
                blocks = collectedBlocks;
            }
            levelBlocks = blocks;

            Message.print("OPCWriter", "Level " + levelToWrite + " has " + levelBlocks.size() + " blocks");

            MInteger blockCount = new MInteger(0);
            MInteger tileCount = new MInteger(0);
            MLong pointCount2 = new MLong(0);
            MInteger largestTile2 = new MInteger(0);
            MInteger skippedTiles = new MInteger(0);
            // levelBounds refers to the caller's bounds, so every level adds into the same object
            // that level 0 recorded.
            SpatialBounds levelBounds = bounds;
            for (EmbeddedAttributeWriter aw : attributeWriters) {
                aw.beginLevel(levelToWrite);
            }
            if (reporter != null) {
                reporter.newTask(Settings.getLanguage("opc.write.writing.target.file", "Writing target file"), 0, levelBlocks.size());
            }
            String levelGeoDataKey = levelToWrite + ".geometry.data";
            OutputStream geoWriter = new BufferedOutputStream(new TrackedFileOutputStream(outputPath+"."+levelGeoDataKey), 64 * 1024);
            String levelTileDirKey = levelToWrite + ".tile.directory";
            OutputStream tileDirectoryOutput = new BufferedOutputStream(new TrackedFileOutputStream(outputPath+"."+levelTileDirKey), 64 * 1024);
            String levelBlockDirKey = levelToWrite + ".block.directory";
            OutputStream blockDirectoryOutput = new BufferedOutputStream(new TrackedFileOutputStream(outputPath+"."+levelBlockDirKey), 64 * 1024);
            // Blocks are processed in TreeMap order of their grouped grid point, and a cancel
            // stops after the current block while the level's parts are still registered.
            for (GridPoint3D bi : levelBlocks.keySet()) {
                if (blockCount.get() % 100 == 0) {
                    Message.print("OPCWriter", "Writing block " + blockCount.get() + " of " + levelBlocks.size() + " on level " + levelToWrite);
                }
                ArrayList<BlockIndex> blockIndices = levelBlocks.get(bi);
                writeBlockFromTiles(inFile, levelToWrite - 1, bi, blockIndices, outputGrid, geoWriter, attributeWriters, attributeMask, tileDirectoryOutput, blockDirectoryOutput, blockCount, tileCount, pointCount2, levelBounds, largestTile2, buffer);
                if (reporter != null) {
                    reporter.positionWithMessage(blockCount.get(), Settings.getLanguage("opc.write.writing.level", "Writing level") + " " + levelToWrite);
                }
                if (reporter != null) {
                    if (reporter.shouldCancel()) {
                        break;
                    }
                }
            }
            Message.print("OPCWriter", "Written all " + blockCount.get() + " blocks on level " + levelToWrite);
            blockDirectoryOutput.close();
            fileParts.add(ContainerFilePart.create(levelBlockDirKey, new FileAccess(outputPath+"."+levelBlockDirKey, FileSystem.getFileLength(outputPath+"."+levelBlockDirKey))));
            tileDirectoryOutput.close();
            fileParts.add(ContainerFilePart.create(levelTileDirKey, new FileAccess(outputPath+"."+levelTileDirKey, FileSystem.getFileLength(outputPath+"."+levelTileDirKey))));
            geoWriter.close();
            fileParts.add(ContainerFilePart.create(levelGeoDataKey, new FileAccess(outputPath+"."+levelGeoDataKey, FileSystem.getFileLength(outputPath+"."+levelGeoDataKey))));
            for (EmbeddedAttributeWriter aw : attributeWriters) {
                aw.finishLevel(levelToWrite);
            }
            for (EmbeddedAttributeWriter aw : attributeWriters) {
                aw.addParts(levelToWrite, fileParts);
            }
            GeometryRecord geoRecord = new GeometryRecord(levelBounds, outputGrid);
            String geoDefinitionKey = levelToWrite + ".geometry.definition";
            OutputStream geoDefinitionOutput = new BufferedOutputStream(new TrackedFileOutputStream(outputPath+"."+geoDefinitionKey), 256);
            geoRecord.write(geoDefinitionOutput);
            geoDefinitionOutput.close();
            fileParts.add(ContainerFilePart.create(geoDefinitionKey, new FileAccess(outputPath+"."+geoDefinitionKey, FileSystem.getFileLength(outputPath+"."+geoDefinitionKey))));
            DirectoryRecord dr = new DirectoryRecord(pointCount2.get(), tileCount.get(), blockCount.get());
            String directoryKey = levelToWrite + ".directory";
            OutputStream directoryOutput = new BufferedOutputStream(new TrackedFileOutputStream(outputPath+"."+directoryKey), 256);
            dr.write(directoryOutput);
            directoryOutput.close();
            fileParts.add(ContainerFilePart.create(directoryKey, new FileAccess(outputPath+"."+directoryKey, FileSystem.getFileLength(outputPath+"."+directoryKey))));
            maxLevelWritten = levelToWrite;
            Message.print("OPCWriter", "Level has " + blockCount.get() + " blocks");
            Message.print("OPCWriter", "Level has " + tileCount.get() + " tiles");
            Message.print("OPCWriter", "Level has " + pointCount2.get() + " points");
            Message.print("OPCWriter", "Largest tile has " + largestTile2.get() + " points");
            Message.print("OPCWriter", "Level bounds are " + levelBounds);
            Message.print("OPCWriter", "Skipped " + skippedTiles.get() + " small tiles");
            writeTimes.add(new Long(Times.currentTimeMillis() - levelStartTime));
            // A level with fewer than 1000 points ends the pyramid; a level with 640 points is
            // kept as the top level. A cancel also ends the loop after the level is complete.
            if (pointCount2.get() < 1000) {
                Message.print("OPCWriter", "Only " + pointCount2.get() + " points, stopping");
                break;
            }
            if (reporter != null) {
                if (reporter.shouldCancel()) {
                    break;
                }
            }
        }
        return maxLevelWritten;
    }

    public final Code write(ProgressMonitor reporter) throws Exception {
        // Runs the whole write. It returns null on success, CANCELLED_BY_USER on a cancel or an
        // empty source, or the code from bufferPoints, and it throws when point totals disagree.
        // The target's parent directory is created first, because every part file is written next
        // to outputPath.
        Message.print("OPCWriter", "Writing pointcloud file '" + outputPath + "' (version 3)");
        File parentDirectory = new File(outputPath).getParentFile();
        if (parentDirectory != null && !parentDirectory.exists()) {
            parentDirectory.mkdirs();
        }

        // Check the setting that defines the real maximum number of points in memory during the write.
        Message.print("OPCWriter", "Checking max point count setting 'opc.writer.max.memory.point.count'");
        int configuredMaxCount = Numbers.getInteger(Settings.get("opc.writer.max.memory.point.count", null), 0);
        // Without a positive setting, the limit is 8,000,000 points when the JVM may use at least
        // 5 GiB (5,368,709,120 bytes) and 2,000,000 otherwise.
        int maxPointsInMemory = configuredMaxCount > 0 ? configuredMaxCount : (Runtime.getRuntime().maxMemory() >= 5l * 1024 * 1024 * 1024 ? 8000000 : 2000000);
        Message.print("OPCWriter", "The maximum number of cloud points in memory is " + maxPointsInMemory);

        // Read the write options.
        String optionsFile = Files.replaceExtension(outputPath, ".write.options.ini");
        Message.print("OPCWriter", "Checking write options file '" + optionsFile + "' (exists? " + new File(optionsFile).exists() + ")");
        // Options are read through the output path. The log line above only reports whether the
        // .write.options.ini next to it exists.
        request.readFromFile(outputPath);
        Message.print("OPCWriter", "Write option block.size is " + request.getCellSize());
        Message.print("OPCWriter", "Write option density.filter.threshold is " + request.getDensityFilterThreshold());

        // If the point cloud crs is not set, use the CRS of the target file.
        if (request.getPointCloudCRS() == null) {
            // A CRS already in the request is kept; otherwise the target dataset's CRS is used.
            String crs = DataSetCRS.getResourceCRS(outputPath);
            Message.print("OPCWriter", "Using target file CRS " + crs);
            request.setPointCloudCRS(crs);
        }
        // The opc.write.no.crs setting clears whichever CRS was chosen above, so later steps run
        // with no CRS.
        if (Settings.get("opc.write.no.crs", "false").equalsIgnoreCase("true")) {
            request.setPointCloudCRS(null);
        }
        Message.print("OPCWriter", "The pointcloud CRS is " + request.getPointCloudCRS());

        // Initialize the point cloud.
        PointCloudProvider pointCloud = request.getPointCloud();
        CRS pointCloudCRS = CRS.getCRS(request.getPointCloudCRS());
        long pointCountEstimate = pointCloud.getPointCountEstimate();
        Message.print("OPCWriter", "The point count estimate is " + pointCountEstimate);

        // Figure out what attributes will get read from the source point cloud.
        PointAttribute[] pointAttributes = pointCloud.getPointAttributes();
        // A null attribute list from the source is treated as no attributes, so later loops need
        // no null checks.
        if (pointAttributes == null) {
            pointAttributes = new PointAttribute[0];
        }
        Message.print("OPCWriter", "The source point cloud has " + pointAttributes.length + " attributes:");
        for (int ai = 0; ai < pointAttributes.length; ++ai) {
            Message.print("OPCWriter", "Attribute " + ai + " is " + pointAttributes[ai]);
        }

        // Describe what attributes will get written to the target point cloud output file.
        ArrayList<PointAttribute> writeAttributesList = new ArrayList<PointAttribute>();
        MBoolean includeColorAttribute = new MBoolean(false);
        MBoolean includeIntensityAttribute = new MBoolean(false);
        StandardWriters.getWriteAttributes(outputPath, request.getTargetOptions(), pointCloud, includeColorAttribute, includeIntensityAttribute, writeAttributesList);
        // Both are inserted at position 0, color second, so the list starts with color and then
        // intensity when both are requested. [classification] becomes [COLOR, INTENSITY,
        // classification]. A name already in the list is not added again.
        if (includeIntensityAttribute.get() && !PointAttribute.listHasAttributeName(writeAttributesList, StandardAttributes.INTENSITY.getName())) {
            writeAttributesList.add(0, StandardAttributes.INTENSITY);
        }
        if (includeColorAttribute.get() && !PointAttribute.listHasAttributeName(writeAttributesList, StandardAttributes.COLOR.getName())) {
            writeAttributesList.add(0, StandardAttributes.COLOR);
        }
        PointAttribute[] writeAttributes = writeAttributesList.toArray(new PointAttribute[0]);

        // Create the attribute fetcher to help in reading the attribute values.
        AttributeFetcher attributeFetcher = new AttributeFetcher(writeAttributes);

        // Describe the target point cloud (attributes).
        int pointAttributesByteSize = 0;
        // The attribute byte size is the sum of the type sizes. Each buffered point takes 12
        // coordinate bytes plus this amount, so one 4-byte attribute gives 16 bytes per point.
        for (int ai = 0; ai < writeAttributes.length; ++ai) {
            pointAttributesByteSize += writeAttributes[ai].getTypeByteSize();
        }
        Message.print("OPCWriter", "The target point cloud has " + writeAttributes.length + " attributes:");
        for (int ai = 0; ai < writeAttributes.length; ++ai) {
            Message.print("OPCWriter", "Attribute " + ai + " is " + writeAttributes[ai]);
        }
        Message.print("OPCWriter", "The attributes need " + pointAttributesByteSize + " bytes");
        Message.print("OPCWriter", "The raw imported points need " + (12 + pointAttributesByteSize) + " bytes");
        if (pointCountEstimate > 0) {
            // The estimate is per-point bytes times the estimated count, so 16 bytes and 1,000,000
            // points give 16,000,000 bytes.
            Message.print("OPCWriter", "The estimated raw import size is  " + ((12 + pointAttributesByteSize) * pointCountEstimate) + " bytes");
        }

        // Initialize the target attribute file writers.
        ArrayList<EmbeddedAttributeWriter> attributeWriters = new ArrayList<EmbeddedAttributeWriter>();
        // One embedded writer per write attribute, where i is the attribute's position, matching
        // the order of writeAttributes and of the bytes in each record.
        for (int i = 0; i < writeAttributesList.size(); ++i) {
            attributeWriters.add(new EmbeddedAttributeWriter(outputPath, writeAttributesList.get(i), i));
        }

        // Initialize the metric grid dimensions.

        double cellSize = 1;

        // Check if the cell size is defined in the write options.
        if (request.getCellSize() != 0) {
            // Cell size precedence is the request option first, then opc.writer.fixed.cell.size,
            // then detection from point density. The value falls back to 1 when none of them gives
            // a positive size.
            cellSize = request.getCellSize();
            Message.print("OPCWriter", "Using preset metric cell size " + cellSize);
        } else {
            // Check if the cell size is set in the application settings.
            double fixedCellSize = Numbers.getDouble(Settings.get("opc.writer.fixed.cell.size", null), 0);
            if (fixedCellSize > 0) {
                cellSize = fixedCellSize;
                Message.print("OPCWriter", "Using fixed metric cell size " + cellSize);
            } else {
                // Try to figure out the cell size from the source point data density.
                if (reporter != null) {
                    reporter.newIndeterminateTask(Settings.getLanguage("opc.write.checking.density", "Checking density"));
                }
                Message.print("OPCWriter", "Finding source point data metric density");
                double detectedCellSize = 0;
                // A detection error is logged and leaves the cell size at 1 instead of stopping
                // the write.
                try {
                    detectedCellSize = DensityDetector.getCellSize(pointCloud, request.getPointCloudCRS(), reporter);
                } catch (Exception e) {
                    Message.printError("OPCWriter", e, "Error while checking density");
                }
                if (detectedCellSize > 0) {
                    cellSize = detectedCellSize;
                }
            }
        }
        Message.print("OPCWriter", "The metric cell size is " + cellSize);

        if (reporter != null) {
            if (reporter.shouldCancel()) {
                Message.print("OPCWriter", "Cancelled writing pointcloud file '" + outputPath + "'");
                return OPCFile.CANCELLED_BY_USER;
            }
        }

        SpatialBounds inputBounds = new SpatialBounds();
        TreeMap<Integer, MLong> xCounts = new TreeMap<Integer, MLong>();
        TreeMap<Integer, MLong> yCounts = new TreeMap<Integer, MLong>();
        TreeMap<Integer, MLong> zCounts = new TreeMap<Integer, MLong>();

        // Classification counting is on only when that attribute is written. The 256 slots match
        // the 0..255 range that countClassifications accepts.
        long[] classCounts = null;
        int classificationIndex = PointAttribute.indexOfName(writeAttributes, StandardAttributes.CLASSIFICATION.getName());
        if (classificationIndex >= 0) {
            classCounts = new long[256];
        }

        // Each block covers 32 x 32 x 32 tiles.
        int bigBlockTileCount = 32;
        Message.print("OPCWriter", "The block size is " + bigBlockTileCount + "x" + bigBlockTileCount + "x" + bigBlockTileCount + " tiles");

        // Initialize the input file cache.
        // This is used to store the point blocks until we have checked all points from the source file.
        String inputFileCacheBase;
        TreeMap<GridPoint3D, BlockOutputStream> blockFiles = new TreeMap<GridPoint3D, BlockOutputStream>();
        // Block buffers go next to the output unless opc.writer.import.directory is set. In that
        // case they are named from that directory plus opc_block, after meta mapping.
        String importPath = Strings.trim(Settings.get("opc.writer.import.directory", ""));
        if (Strings.length(importPath) == 0) {
            inputFileCacheBase = outputPath;
        } else {
            importPath = Settings.replaceMetaMappings(importPath + "/opc_block");
            inputFileCacheBase = importPath;
        }

        long stage1Start = Times.currentTimeMillis();
        MLong inputPointCount = new MLong(0);
        ArrayList<Grid3D> outGrids = new ArrayList<Grid3D>();
        // Stage 1. Split the source file into temporary file buffers one block per file.
        Code error = bufferPoints(inputFileCacheBase, pointCloud, pointCountEstimate, pointCloudCRS, writeAttributesList, attributeFetcher, cellSize, inputBounds, inputPointCount, outGrids, bigBlockTileCount, blockFiles, xCounts, yCounts, zCounts, request.getIntensity8(), request.getTimeOffset(), reporter);
        // bufferPoints was given writeAttributesList, which holds the same attributes in the same
        // order as writeAttributes. A returned code ends the write before any buffers are closed.
        if (error != null) {
            return error;
        }
        long readTotalPointCount = inputPointCount.get();

        // outGrids holds the tile grid and then the block grid once any point was accepted. The
        // unit-grid fallback applies only when no point was accepted, and that case is cancelled
        // just below.
        Grid3D tileGrid = outGrids.size() > 0 ? outGrids.get(0) : new Grid3D(0, 0, 0, 1, 1, 1);
        Grid3D blockGrid = outGrids.size() > 0 ? outGrids.get(1) : new Grid3D(0, 0, 0, 1, 1, 1);
        boolean cancelled = false;
        if (reporter != null) {
            if (reporter.shouldCancel()) {
                cancelled = true;
            }
        }
        // A source with no accepted points is treated like a cancel, so no empty container is
        // produced.
        if (inputPointCount.get() == 0) {
            Message.print("OPCWriter", "The source contains no points, cancelling the write");
            cancelled = true;
        }
        Message.print("OPCWriter", "Closing block file buffers");
        long totalPointsInBlocks = 0;
        long totalBlockByteCount = 0;
        // Every block stream is closed before its byte and point counts are read. On a cancel, the
        // buffers are deleted along with any existing target file.
        for (BlockOutputStream blockFile : blockFiles.values()) {
            blockFile.close();
            totalBlockByteCount = totalBlockByteCount + blockFile.getByteCount();
            totalPointsInBlocks = totalPointsInBlocks + blockFile.getPointCount();
            if (cancelled) {
                new File(blockFile.getPath()).delete();
            }
        }
        if (cancelled) {
            Message.print("OPCWriter", "Cancelled processing pointcloud file '" + outputPath + "'");
            // If the output file exists, delete it in order to avoid leaving invalid target files.
            File targetFile = new File(outputPath);
            if (targetFile.exists()) {
                FileMonitor.releaseFile(targetFile.getPath());
                boolean deleted = targetFile.delete();
                Message.print("OPCWriter", "OPC-file deleted : " + deleted);
            }
            return OPCFile.CANCELLED_BY_USER;
        }
        Message.print("OPCWriter", "Written " + Numbers.toDottedNumber(totalBlockByteCount) + " total bytes of block data in " + blockFiles.size() + " blocks");
        // The points read must equal the points buffered across all blocks, or the write aborts
        // before level 0.
        if (totalPointsInBlocks != readTotalPointCount) {
            throw new RuntimeException("OPCWriter : Read " + readTotalPointCount + " points, but found " + totalPointsInBlocks + " points in the block files");
        }
        long stage1Millis = Times.currentTimeMillis() - stage1Start;

        ArrayList<ContainerFilePart> fileParts = new ArrayList<ContainerFilePart>();

        Message.print("OPCWriter", "Writing tile histograms (" + xCounts.size() + "," + yCounts.size() + "," + zCounts.size() + ")");
        // The histograms become level 0 parts, and the maps are then cleared so their memory is
        // free before levels are written.
        TileHistogram.write(outputPath, 0, xCounts, yCounts, zCounts, fileParts);
        xCounts.clear();
        yCounts.clear();
        zCounts.clear();

        // The tile buffers are shared by all writeBlock calls and grow to the size of the largest
        // batch seen.
        ArrayList<ArrayList<CloudPoint>> tileBuffers = new ArrayList<ArrayList<CloudPoint>>();

        // Stage 2. Split the block files into geometries.
        ArrayList<Long> writeTimes = new ArrayList<Long>();
        // Level 0 uses the stage one bounds and the tile and block grids from bufferPoints, and it
        // fills fileParts, writeTimes and classCounts.
        writeLevel0(blockFiles, maxPointsInMemory, inputBounds, readTotalPointCount, tileGrid, blockGrid, writeAttributes, pointAttributesByteSize, attributeWriters, tileBuffers, fileParts, writeTimes, classCounts, reporter);
        Message.print("OPCWriter", "Level0 metric cell size is " + cellSize);

        if (reporter != null) {
            if (reporter.shouldCancel()) {
                cancelled = true;
            }
        }

        // Stage 3. Write the upper levels by merging the lower level blocks.
        int topLevel = writeUpperLevels(0, inputBounds, readTotalPointCount, writeAttributes, pointAttributesByteSize, attributeWriters, bigBlockTileCount, cellSize, fileParts, writeTimes, reporter);

        // A cancel during level writing is only recorded here; the part files still get closed
        // before they are discarded.
        if (reporter != null) {
            if (reporter.shouldCancel()) {
                cancelled = true;
            }
        }

        // Attribute writers are closed after all levels, then every part's file access is closed
        // before the parts are assembled.
        for (EmbeddedAttributeWriter aw : attributeWriters) {
            aw.close();
        }
        for (EmbeddedAttributeWriter aw : attributeWriters) {
        }

        for (ContainerFilePart filePart : fileParts) {
            filePart.getFileAccess().close();
        }

        // The final file record stores topLevel + 1 as the level count, 4 when levels 0 to 3
        // exist, along with the encoded CRS, attribute count, block tile count and cell size.
        FileRecord fileRecord = new FileRecord(FileReader.withLicenseBits(0), CRS.encodeCRSCode(request.getPointCloudCRS()), topLevel + 1, writeAttributesList.size(), bigBlockTileCount, cellSize, Times.currentTimeMillis());
        String fileKey = "file";
        OutputStream fileOutput = new BufferedOutputStream(new TrackedFileOutputStream(outputPath+"."+fileKey), 256);
        fileRecord.write(fileOutput);
        fileOutput.close();
        fileParts.add(ContainerFilePart.create(fileKey, new FileAccess(outputPath+"."+fileKey, FileSystem.getFileLength(outputPath+"."+fileKey))));

        // Stage 4 is to assemble the file

        Collections.sort(fileParts, new ContainerFilePartSizeSorter());
        // Parts are ordered by ContainerFilePartSizeSorter before the size log and assembly, so
        // assembly receives them in that order.
        long totalPartBytes = 0;
        for (ContainerFilePart part : fileParts) {
            Message.print("OPCWriter", "Part '" + part.getName() + "' size " + part.getSize());
        }
        for (ContainerFilePart part : fileParts) {
            totalPartBytes = totalPartBytes + part.getSize();
        }
        Message.print("OPCWriter", "Total part size " + Numbers.toDottedNumber(totalPartBytes));


        // A cancel during level writing deletes every part file instead of assembling them, and a
        // failed delete is only logged as a warning.
        if (cancelled) {
            Message.print("OPCWriter", "Cancelled writing pointcloud file '" + outputPath + "'");
            for (ContainerFilePart part : fileParts) {
                ContainerFilePart containerFilePart = part;
                String deletedFileName = containerFilePart.getFileAccess().getFileName();
                boolean deleted = FileSystem.deleteFile(deletedFileName);
                if (!deleted) {
                    Message.printWarning("OPCWriter", "Failed to delete source file '" + deletedFileName + "'");
                }
            }
            return OPCFile.CANCELLED_BY_USER;
        }

        long stage4Start = Times.currentTimeMillis();
        // Assembles the sorted parts into outputPath under the OPC3 tag, reporting progress
        // through reporter.
        ContainerFile.createFromPartList(fileParts, true, outputPath, "OPC3", reporter);
        long stage4Millis = Times.currentTimeMillis() - stage4Start;

        if (cancelled) {
            Message.print("OPCWriter", "Cancelled writing pointcloud file '" + outputPath + "'");
            // If the output file exists, delete it in order to avoid leaving invalid target files.
            File targetFile = new File(outputPath);
            if (targetFile.exists()) {
                FileMonitor.releaseFile(targetFile.getPath());
                boolean deleted = targetFile.delete();
                Message.print("OPCWriter", "OPC-file deleted : " + deleted);
            }
            return OPCFile.CANCELLED_BY_USER;
        }

        // Final stage is for diagnostics.

        int writeSeconds = (int) ((Times.currentTimeMillis() - stage1Start) / 1000);

        // Classification counts are written only when the attribute was written; they were filled
        // during level 0.
        if (classificationIndex >= 0) {
            PointCloudUtils.writeClassificationCounts(outputPath, classCounts);
        }

        // Reopens the finished file and logs each attribute's minimum and maximum, which reads
        // back the assembled container.
        OPCReader reader = new OPCReader(outputPath);

        // Check the attribute minimums and maximums.
        for (PointAttribute pa : reader.getPointAttributes()) {
            Message.print("OPCWriter", "Written attribute " + pa);
            Object minValue = reader.getMinAttributeValue(pa);
            Message.print("OPCWriter", "Min value " + minValue);
            Object maxValue = reader.getMaxAttributeValue(pa);
            Message.print("OPCWriter", "Max value " + maxValue);
        }
        reader.close();

        // The stage one time covers reading and buffering only. writeSeconds runs from the start
        // of stage one through assembly and excludes density detection.
        Message.print("OPCWriter", "Read original in " + WriteProgress.time((int) (stage1Millis / 1000)));
        // writeTimes holds one entry per level in writing order, so entry i is level i.
        for (int i = 0; i < writeTimes.size(); ++i) {
            Message.print("OPCWriter", "Written level " + i + " in " + WriteProgress.time((int) (writeTimes.get(i) / 1000)));
        }
        long writeLevelsMillis = 0;
        for (int i = 0; i < writeTimes.size(); ++i) {
            writeLevelsMillis = writeLevelsMillis + writeTimes.get(i);
        }
        Message.print("OPCWriter", "Written all levels in " + WriteProgress.time((int) (writeLevelsMillis / 1000)));
        Message.print("OPCWriter", "Assembled file in " + WriteProgress.time((int) (stage4Millis / 1000)));
        Message.print("OPCWriter", "Written " + readTotalPointCount + " source points in " + WriteProgress.time(writeSeconds));
        if (reporter != null) {
            reporter.finishTaskWithMessage(Settings.getLanguage("opc.write.done", "Writing is done"));
        }
        return null;
    }
}
