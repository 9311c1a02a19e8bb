package com.torvibex.orbitx.pointcloud.rendergl;

import com.torvibex.orbit.core.coordinate.system.CRSFactory2;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.layer.ObjectBlock;
import com.torvibex.orbit.core.rendergl.layer.ObjectFormat;
import com.torvibex.orbit.core.rendergl.layer.ObjectPool;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbitx.pointcloud.format.opc.file3.OPCReader;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.Grid3D;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderAsync;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.orbitx.pointcloud.util.CloudPointList;
import com.torvibex.orbitx.pointcloud.viewclip.Block;
import com.torvibex.orbitx.pointcloud.viewclip.Level;
import com.torvibex.orbitx.pointcloud.viewclip.TileSpatialIndex;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Times;
import com.torvibex.tool.identifier.IdentifierSet;
import com.torvibex.tool.io.FileContents;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.promise.APromise;

import java.util.ArrayList;

/**
 * Point cloud data model.
 */
public final class PointCloudDataModel {

    /** File name. */
    private String fileName;

    /** File CRS code. */
    private String fileCRS;

    /** Metric display CRS code. */
    private String displayCRS;

    /** OPC file reader. */
    private PointCloudReaderAsync pointCloudReader;

    /** OPC file description. */
    private DataSetDescription pointCloudDescription;

    /** Point attributes. */
    private PointAttribute[] pointAttributes;

    /** File bounding box (in the original data set CRS). */
    private SpatialBounds fileBounds;

    /** Spatial index of the file. */
    private TileSpatialIndex tileIndex;

    /** Object pool for the block data. */
    private ObjectPool objectPool;

    /** Min point intensity. */
    private double minIntensity;

    /** Max point intensity. */
    private double maxIntensity;

    /** Pending level to load. */
    private IdentifierSet pendingLevels;

    /** Loaded levels. */
    private IdentifierSet loadedLevels;

    /** Pending block to load. */
    private IdentifierSet pendingBlocks;

    /** Loaded block. */
    private IdentifierSet loadedBlocks;

    /** Pending tiles to load. */
    private IdentifierSet pendingTiles;

    /** Loaded tiles. */
    private IdentifierSet loadedTiles;

    /** True while data is loading. */
    private boolean isLoading;

    /** Last load time. */
    private double lastLoadTime;

    /** Last load data size. */
    private long dataLoadSize;

    /** Document ready promise. */
    private APromise<PointCloudDataModel> readyPromise;

    /** Constructor. */
    public PointCloudDataModel(String fileName) throws Exception {
        this.fileName = fileName;
        this.fileCRS = null;
        this.displayCRS = null;
        this.pointCloudReader = null;
        this.pointAttributes = null;
        this.fileBounds = null;
        this.tileIndex = null;
        this.objectPool = null;
        // These intensity defaults stay in place when opening fails before initialize runs.
        this.minIntensity = 0;
        this.maxIntensity = 255;
        this.pendingLevels = new IdentifierSet();
        this.loadedLevels = new IdentifierSet();
        this.pendingBlocks = new IdentifierSet();
        this.loadedBlocks = new IdentifierSet();
        this.pendingTiles = new IdentifierSet();
        this.loadedTiles = new IdentifierSet();
        this.isLoading = false;
        this.lastLoadTime = 0;
        this.dataLoadSize = 0;
        // open catches its own failures and rejects this promise, so the constructor returns
        // normally on a bad file; callers must wait on isReady before using the reader, tile index
        // or pool.
        this.readyPromise = new APromise();

        // Open the data set.
        open();
    }

    /** Close current file. */
    public final void close() {
        // After close the tile index and pool are null, so garbage collection and loading must not
        // run again; the attribute requests return early on a null reader or pool.
        if ( pointCloudReader != null) {
            pointCloudReader.close();
            pointCloudReader = null;
        }
        tileIndex = null;
        objectPool = null;
    }

    private void initialize() throws Exception {
        // Adjust the file CRS if required.
        if (fileCRS == null) {
            // Only fills the CRS when open found none in the descriptor file, so the descriptor's
            // CRS takes precedence over the reader's.
            fileCRS = pointCloudReader.getFileCRS();
        }

        // Get basic file information.
        pointAttributes = pointCloudReader.getPointAttributes();
        fileBounds      = pointCloudReader.getLevelPointBounds(0);
        String prefix   = "PointCloudDataModel";

        // Create an uniform spatial tile index.
        PointCloudReaderAsync fluxFile = pointCloudReader;
        Message.print(prefix, "Creating pointcloud spatial index");
        Level[] levels = new Level[fluxFile.getLevelCount()];
        for (int levelNo = 0; levelNo < levels.length; levelNo++) {
            Grid3D levelBlockGrid = fluxFile.getLevelBlockGrid(levelNo);
            Grid3D levelTileGrid  = fluxFile.getLevelTileGrid(levelNo);

            // Create the blocks of the level.
            BlockIndex[] blockIndex = fluxFile.getBlockIndexes(levelNo);
            Block[] blocks = new Block[blockIndex.length];
            for (int blockNo = 0; blockNo < blocks.length; blockNo++) {
                blocks[blockNo] = new Block(blockIndex[blockNo]);
            }
            levels[levelNo] = new Level(levelNo, levelBlockGrid, levelTileGrid, blocks);
            Message.print(prefix, "Level " + levelNo + " has " + blocks.length+ " blocks");
        }

        SpatialBounds fileBounds = fluxFile.getLevelPointBounds(0);
        Message.print(prefix, "The data bounds are " + fileBounds);
        this.tileIndex = new TileSpatialIndex(levels, fileBounds);

        // Create the rendering CRS
        displayCRS = LocalGeoGraphicPlane.createMetricCRS(fileCRS, this.fileBounds.getCenter3D());
        Message.print(prefix, "Pointcloud file CRS is "    + fileCRS);
        Message.print(prefix, "Pointcloud display CRS is " + displayCRS);

        // Get the pointcloud attributes.
        boolean hasTime = hasPointTimeAttribute();
        Message.print(prefix, "Pointcloud has time attributes? " + hasTime);
        boolean hasClass = hasPointClassificationAttribute();
        Message.print(prefix, "Pointcloud has classification attributes? " + hasClass);

        // Create the display object pool.
        OPoint3D center = OPoint3D.fromCoordinate(this.fileBounds.getCenter3D(), false);
        this.objectPool = new ObjectPool(fileCRS, center, 0x3301, ObjectFormat.getObjectSize(0x3301));
        if (hasTime) {
            AttributeValue minTime = pointCloudReader.getMinAttributeValue(StandardAttributes.GPS_TIME);
            // A missing min or max time falls back to 0 for that end of the range.
            double minTimeValue = minTime == null ? 0 : minTime.getFloat8();
            AttributeValue maxTime = pointCloudReader.getMaxAttributeValue(StandardAttributes.GPS_TIME);
            double maxTimeValue = maxTime == null ? 0 : maxTime.getFloat8();
            objectPool.setTimeRange(minTimeValue, maxTimeValue);
            Message.print(prefix, "Pointcloud min time is "    + objectPool.getTimeRangeMin());
            Message.print(prefix, "Pointcloud max time is "    + objectPool.getTimeRangeMax());
            // The origin is the midpoint of the range, e.g. times 100 and 300 give 200.
            objectPool.setTimeOrigin(0.5 * (minTimeValue + maxTimeValue));
            Message.print(prefix, "Pointcloud center time is " + objectPool.getTimeOrigin());
        }

        // Report the min and max z value.
        Message.print(prefix, "Pointcloud min z is "    + this.fileBounds.getMinZ());
        Message.print(prefix, "Pointcloud max z is "    + this.fileBounds.getMaxZ());

        // Compute the min and max intensity value.
        AttributeValue fileMinIntensity = pointCloudReader.getMinAttributeValue(StandardAttributes.INTENSITY);
        AttributeValue fileMaxIntensity = pointCloudReader.getMaxAttributeValue(StandardAttributes.INTENSITY);
        Message.print(prefix, "Pointcloud file min intensity is " + fileMinIntensity);
        Message.print(prefix, "Pointcloud file max intensity is " + fileMaxIntensity);
        // The minimum is always 0; the maximum only rises above 255 when the file reports more,
        // e.g. 4095 gives 4095 while 100 leaves 255.
        minIntensity = 0;
        maxIntensity = 255;
        if ((fileMaxIntensity != null) && !fileMaxIntensity.isEmpty()) {
            if (fileMaxIntensity.asDouble() > 255) {
                maxIntensity = fileMaxIntensity.asDouble();
            }
        }

        Message.print(prefix, "Pointcloud display min intensity is " + minIntensity);
        Message.print(prefix, "Pointcloud display max intensity is " + maxIntensity);
    }

    /** True if the pointcloud has the specified point attribute. */
    public final boolean hasPointAttribute(PointAttribute attribute) {
        // Before initialize has run, or after a failed open, every attribute reads as absent.
        if (pointAttributes == null) {
            return false;
        }
        return PointAttribute.hasAttribute(pointAttributes, attribute);
    }

    /** True if the pointcloud has the time point attribute. */
    public final boolean hasPointTimeAttribute() {
        return hasPointAttribute(StandardAttributes.GPS_TIME);
    }

    /** True if the pointcloud has the classification point attribute. */
    public final boolean hasPointClassificationAttribute() {
        return hasPointAttribute(StandardAttributes.CLASSIFICATION);
    }

    /** Open a pointcloud; on failure the ready promise is rejected. */
    private PointCloudDataModel open() throws Exception {
        try {
            // A descriptor file with the same name and an "ord" extension, when present, supplies
            // the data set description and the CRS.
            String ordPath = FileSystem.replaceExtension(fileName, "ord");
            if (FileSystem.fileExists(ordPath)) {
                ResourceDescriptor dfr = ResourceDescriptor.read(ordPath);
                pointCloudDescription = new DataSetDescription(fileName);
                ModelDefinition[] defs = new ModelDefinition[0];
                dfr.run(pointCloudDescription, defs);
                fileCRS = pointCloudDescription.getCRS();
            }

            // Open the OPC file and initialize the model.
            String prefix = "PointCloudDataModel";
            Message.print(prefix, "Opening OPC '" + fileName + "' (crs " + fileCRS + ")");
            // initialize needs the reader, and the CRS loader preparation that follows needs the
            // fileBounds set by initialize.
            pointCloudReader = OPCReader.openFile(fileName, true);
            initialize();

            // Initialize the coordinate system loader.
            CRSFactory2.prepareForArea(fileCRS, this.fileBounds.getRectangle(), fileName);

            // Mark the promise as fulfilled.
            readyPromise.resolve(this);

        } catch (Exception e) {

            // Mark the promise as failed.
            readyPromise.reject(e);
        }

        return this;
    }

    /** Return a document ready promise. */
    public final APromise<PointCloudDataModel> isReady() {
        return readyPromise;
    }

    /** File name. */
    public final String getFileName() { return fileName; }

    /** Code CRS of the loaded file. */
    public final String getFileCRS() { return fileCRS; }

    /** File bounds in the file CRS. */
    public final SpatialBounds getFileBounds() { return fileBounds; }

    /** Display CRS of the layer (if null then none). */
    public final String getDisplayCRS() { return displayCRS; }

    public final double getMinIntensity() { return minIntensity; }
    public final double getMaxIntensity() { return maxIntensity; }

    public final TileSpatialIndex getTileIndex() { return tileIndex; }

    /** Object pool (may be null if not used). */
    public final ObjectPool getObjectPool() { return objectPool; }

    /** Return the OPC reader. */
    public final PointCloudReaderAsync getPointCloudReader() { return pointCloudReader; }

    /** OPC data description. */
    public final DataSetDescription getPointCloudDescription() { return pointCloudDescription; }

    /** True if the pointcloud is actually loading data.
     *  This entity is updated by the loadData method. */
    public final boolean isLoadingData() { return isLoading; }

    /** Return the current loading data size. */
    public final long getDataLoadSize() { return dataLoadSize; }


    // -----------------------------------------------------------------------
    //   Model data Management
    // -----------------------------------------------------------------------

    /** Run the garbage collection on the loaded tiles. */
    final void collectGarbage(ViewRenderManager viewRenderManager) {
        // Run the garbage collection algorithm.
        int discarded = objectPool.doGarbageCollect(viewRenderManager, 1024);
        Message.print("PointCloudDataModel", "Garbage collected " +
                discarded + " pointcloud tiles, " + objectPool.countBlocks() + " remaining");

        // Apply the garbage collection and forget the tiles whose blocks were removed.
        tileIndex.doGarbageCollect();
        // A tile whose block the pool discarded is dropped from loadedTiles, so filterUnloaded
        // offers it for loading again.
        for (int blockId : loadedTiles.list()) {
            ObjectBlock block = objectPool.findBlock(blockId);
            if (block == null) {
                loadedTiles.remove(blockId);
            }
        }
    }

    /** Filter the blocks that are not yet loaded or being loaded. */
    final void filterUnloaded(ArrayList<Level> levels,      ArrayList<BlockIndex> blocks,     ArrayList<TileIndex> tiles,
                              ArrayList<Level> resLevels,   ArrayList<BlockIndex> resBlocks,  ArrayList<TileIndex> resTiles) {

        // Filter the levels that are not yet loaded.
        for (Level level : levels) {
            // Results are appended to the res lists, which are not cleared first; each input list
            // is emptied after its filter, so the caller gets its input lists back empty.
            if (!pendingLevels.contains(level.getIndex())
             && !loadedLevels.contains(level.getIndex())) {
                resLevels.add(level);
            }
        }
        levels.clear();

        // Filter the blocks that are not yet loaded.
        for (BlockIndex block : blocks) {
            if (!pendingBlocks.contains(block.getGlobalIndex())
             && !loadedBlocks.contains(block.getGlobalIndex())) {
                resBlocks.add(block);
            }
        }
        blocks.clear();

        // Filter the tiles that are not yet loaded.
        for (TileIndex tile : tiles) {
            if (!pendingTiles.contains(tile.getGlobalIndex())
             && !loadedTiles.contains(tile.getGlobalIndex())) {
                resTiles.add(tile);
            }
        }
        tiles.clear();
    }

    /** Realize the data load request. */
    final PointCloudDataModel loadData(PointCloudLayer layer,
                                       ArrayList<Level> levels,
                                       ArrayList<BlockIndex> blocks,
                                       ArrayList<TileIndex> tiles) throws Exception {

        // A call made while a load is running does nothing and leaves the given lists as they are.
        if (isLoading) {
            // The data is already loading.
        } else {
            isLoading = true;
            try {
            Message.print("PointCloudDataModel", "Loading " + levels.size()
                          + " levels, " + blocks.size() + " blocks and " + tiles.size() + " tiles");

            // Compute the current packing format.
            int packingFormat = objectPool.getPackingFormat();

            // Check that we load the required attributes.
            boolean loadColorInPool = ObjectFormat.hasAttribute(packingFormat, 0x1000);
            boolean loadIntensityInPool = ObjectFormat.hasAttribute(packingFormat, 0x2000);
            boolean loadTimeInPool = ObjectFormat.hasAttribute(packingFormat, 0x4000);
            boolean loadClassInPool = ObjectFormat.hasAttribute(packingFormat, 0x20000);
            // Geometry only, plus the extra attributes whose flags the current packing format
            // carries, so the read data matches what blocks in the pool can hold.
            ReadRequest readRequest = ReadRequest.getGeometry();
            if (loadColorInPool) {
                readRequest.addExtraAttribute(StandardAttributes.COLOR.getName());
            }
            if (loadIntensityInPool) {
                readRequest.addExtraAttribute(StandardAttributes.INTENSITY.getName());
            }
            if (loadTimeInPool) {
                readRequest.addExtraAttribute(StandardAttributes.GPS_TIME.getName());
            }
            if (loadClassInPool) {
                readRequest.addExtraAttribute(StandardAttributes.CLASSIFICATION.getName());
            }

            // Prepare the data read requests.
            FileContents fileContents = new FileContents();
            for (Level level : levels) {
                pendingLevels.add(level.getIndex());
                pointCloudReader.getBlockIndexes2(level.getIndex(), fileContents);
                Message.print("PointCloudDataModel", "Loading level " + level.getIndex());
            }
            for (BlockIndex block : blocks) {
                pendingBlocks.add(block.getGlobalIndex());
                pointCloudReader.getBlockTileIndexes2(block, fileContents);
            }
            int preparedTiles = 0;
            for (int i = 0; i< tiles.size(); i++) {
                TileIndex tile = tiles.get(i);
                pendingTiles.add(tile.getGlobalIndex());
                pointCloudReader.readTilePoints2(tile, readRequest, fileContents);
                preparedTiles ++;

                // Try not to load too much data per request.
                if (fileContents.getTotalLength() > 0x50000) {
                    Message.print("PointCloudDataModel", "Limited pointcloud content load request to "
                                                          + fileContents.getTotalLength() + " bytes");
                    break;
                }
            }
            Message.print("PointCloudDataModel", "Prepared the loading of " + blocks.size() +
                                                  " blocks and " + preparedTiles + "/" + tiles.size() + " tiles");
            fileContents.printInfo();
            // Adds the prepared byte total, which includes the level and block index reads, not
            // only tile points.
            dataLoadSize = Numbers.addLong(dataLoadSize, fileContents.getTotalLength());

            // Load the blocks content.
            FileContents fileContents2 = FileSystem.readFileContents(fileContents);

            // Create the levels and blocks data structures.
            Message.print("PointCloudDataModel", "Creating " + blocks.size() + " blocks and " + tiles.size() + " tiles");
            // All levels and blocks were prepared, so all move to loaded; only tiles are cut short
            // by the size limit.
            for (Level level : levels) {
                loadedLevels.add(level.getIndex());
                pendingLevels.remove(level.getIndex());

                // Get the whole list of blocks for this level.
                BlockIndex[] loadedBlocks = pointCloudReader.getBlockIndexes2(level.getIndex(), fileContents2);
                tileIndex.setLevelBlocks(level, loadedBlocks);
            }
            for (BlockIndex block : blocks) {
                loadedBlocks.add(block.getGlobalIndex());
                pendingBlocks.remove(block.getGlobalIndex());

                // Get the whole list of tiles for this block.
                TileIndex[] blockTiles = pointCloudReader.getBlockTileIndexes2(block, fileContents2);
                tileIndex.setBlockTiles(block, blockTiles);
            }

            // Create the point tiles data structure.
            for (int i = 0; i < preparedTiles; i++) {

                // Load the current tile content.
                TileIndex tile = tiles.get(i);
                // The tile leaves pending either way; if the packing format changed since the
                // prepare step it is not marked loaded, so it is requested again in the new
                // format.
                pendingTiles.remove(tile.getGlobalIndex());

                // Check that the pool packing format did not change since the prepare step.
                if (objectPool.getPackingFormat() == packingFormat) {

                    // Create a point renderer for the tile content.
                    loadedTiles.add(tile.getGlobalIndex());
                    CloudPointList list = pointCloudReader.readTilePoints2(tile, readRequest, fileContents2);
                    int blockId = tile.getGlobalIndex();
                    // The block id is the tile's global index, which collectGarbage uses to find
                    // the block in the pool again.
                    ObjectBlock block = PointCloudRenderer.createObjectBlock(objectPool, blockId, list.getList(), maxIntensity);
                    objectPool.addBlock(block);
                    tile.setCargo(block);
                }
            }

            isLoading = false;
            lastLoadTime = Times.currentTime();
            Message.print("PointCloudDataModel", "Created " + blocks.size() + " blocks and " + tiles.size() + " tiles");
            layer.invalidateRequest();
            } finally {
                isLoading = false;
            }
        }

        return this;
    }

    /** Clear all displayed blocks and wait for the creation of a new block structure with time. */
    public final void requestPointTimeAttribute() {
        // Ensure preconditions to pool cleaning.
        if (pointCloudReader == null) return;
        if (objectPool == null) return;
        int packingFormat = objectPool.getPackingFormat();
        // Returns without change when the pool already carries the flag or the file has no time
        // attribute, so repeated calls clear the pool only once.
        if (ObjectFormat.hasAttribute(packingFormat, 0x4000)) return;
        if (!hasPointTimeAttribute()) return;

        // Flush the spatial index point data and clean the object pool.
        tileIndex.flushPointData();
        int blocks = objectPool.countBlocks();
        objectPool.clearBlocks();

        // Create the new pool format with time attribute.
        packingFormat = packingFormat | 0x4000;
        // The object size is recomputed for the widened format.
        objectPool.setPackingFormat(packingFormat, ObjectFormat.getObjectSize(packingFormat));
        // All tiles are forgotten so they reload in the new format; levels and blocks keep their
        // loaded state since only point data was flushed.
        pendingTiles.clear();
        loadedTiles.clear();
        Message.print("PointCloudDataModel", "Started loading the 'time' attribute for pointcloud '" +
                                             fileName + "', cleared " + blocks + " tiles");
    }

    /** Clear all displayed blocks and wait for the creation of a new block structure with classification. */
    public final void requestPointClassificationAttribute() {
        // Ensure preconditions to pool cleaning.
        if (pointCloudReader == null) return;
        if (objectPool == null) return;
        int packingFormat = objectPool.getPackingFormat();
        // Returns without change when the pool already carries the flag or the file has no
        // classification attribute, so repeated calls clear the pool only once.
        if (ObjectFormat.hasAttribute(packingFormat, 0x20000)) return;
        if (!hasPointClassificationAttribute()) return;

        // Flush the spatial index point data and clean the object pool.
        tileIndex.flushPointData();
        int blocks = objectPool.countBlocks();
        objectPool.clearBlocks();

        // Create the new pool format with classification attribute.
        packingFormat = packingFormat | 0x20000;
        objectPool.setPackingFormat(packingFormat, ObjectFormat.getObjectSize(packingFormat));
        // All tiles are forgotten so they reload in the new format; levels and blocks keep their
        // loaded state since only point data was flushed.
        pendingTiles.clear();
        loadedTiles.clear();
        Message.print("PointCloudDataModel", "Started loading the 'classification' attribute for pointcloud '" +
                                              fileName + "', cleared " + blocks + " tiles");
    }


}
