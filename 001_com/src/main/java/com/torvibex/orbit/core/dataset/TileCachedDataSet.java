package com.torvibex.orbit.core.dataset;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.ModelMerger;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.Times;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.status.StatusList;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The tile cached dataset is used to wrap a dataset and
 * cache in memory its content. The dataset spatial extent is split in
 * tiles, and each time new objects are requested, the corresponding tile are loaded.<p>
 *
 */
public final class TileCachedDataSet extends WrapperDataSet {

    /** The internal dataset */
    private DataSet dataSet;

    /** Are model changes allowed? */
    private boolean changesAllowed;

    /** The tileSize */
    private double tileSize;

    /** To dynamically calculate the title size */
    private TileSizeCalculator tileSizeCalculator;

    /** The grid CRS */
    private String crs;

    /** The grid origin */
    private OPoint2D gridOrigin;

    /** The cells hash */
    private TreeMap<String, TileCachedCell> cells;

    /**
     * Create a cached dataset
     * @param dataSet The dataset to cache
     * @param tileSizeCalculator To dynamically calculate the tileSize
     * @throws Exception
     */
    public TileCachedDataSet(DataSet dataSet, TileSizeCalculator tileSizeCalculator)  throws Exception {
        // Both arguments are required; the grid cannot be built without a dataset or a way to size
        // its tiles.
        if (dataSet==null) {
            throw new IllegalArgumentException("TileCachedDataSet : Dataset is null");
        }
        if (tileSizeCalculator==null) {
            throw new IllegalArgumentException("TileCachedDataSet : Invalid cache tilesize calculator "+tileSizeCalculator);
        }
        this.dataSet = dataSet;
        this.tileSizeCalculator = tileSizeCalculator;

        // Read once here; it picks the idle delay after which cached cells are evicted in
        // getModelBlock.
        this.changesAllowed = this.dataSet.canApplyChanges();
        this.cells = new TreeMap<String, TileCachedCell>();

        // calculate the tileSize
        this.tileSize = this.tileSizeCalculator.getTileSize(this.dataSet);

        // If the calculator returns a size of zero or less, no grid is built here, and every block
        // query returns empty or null until a later initGrid call succeeds.
        initGrid();
    }

    /**
     * Initialize the grid
     * @return true if the grid is initialized
     * @throws Exception
     */
    private boolean initGrid() throws Exception {
        // Runs at most once per grid. applyChanges clears gridOrigin to force a rebuild. A
        // non-positive tileSize leaves the grid uninitialized.
        if (this.gridOrigin == null && this.tileSize > 0) {
            CRSSpatialBounds b;
            int mi;
            int mj;
            double ai;
            double aj;
            this.crs = this.dataSet.getDataSetDescription().getCRS();
            b = new CRSSpatialBounds(this.crs, this.dataSet.getBounds());
            this.gridOrigin = new OPoint2D(b.getBounds().getMinX(), b.getBounds().getMinY(), false);
            // Column count covering the bounds. Example: minX 0, maxX 250, tileSize 100 gives
            // 1+floor(2.5) = 3 columns.
            mi = 1+(int)Math.floor((b.getBounds().getMaxX()-this.gridOrigin.getX())/this.tileSize);
            mj = 1+(int)Math.floor((b.getBounds().getMaxY()-this.gridOrigin.getY())/this.tileSize);
            // Width the grid exceeds the bounds by. In the example that is 3*100 - 250 = 50.
            ai = (mi * this.tileSize) - b.getBounds().getSizeX();
            aj = (mj * this.tileSize) - b.getBounds().getSizeY();
            // Shifts the origin by half the excess so the bounds sit centred in the grid. In the
            // example the origin moves from 0 to -25 and the grid spans -25 to 275.
            this.gridOrigin = this.gridOrigin.subtract(
                    new OPoint2D(ai/2, aj/2, false));
            Message.print("TileCachedDataSet", "Created tile cache for dataset '"+this.dataSet.getDataSetName()+"' (crs "+this.crs+")");
            Message.print("TileCachedDataSet", "Dataset bounds are "+b.getBounds());
            Message.print("TileCachedDataSet", "Tile size is "+this.tileSize);
            Message.print("TileCachedDataSet", "Tile count is "+mi+"x"+mj+" ("+(mi * mj)+" total)");
        }

        return this.gridOrigin!=null;
    }

    /**
     * Get the model iterator for a given models id.
     * The iterator walks the models of the currently cached cells.<p>
     * To iterate this list, see {@link com.torvibex.orbit.core.model.ModelIterator#nextBlock }
     *
     * @param modelId The model id
     * @return The model iterator
     * @throws Exception
     */
    public ModelIterator getModelIterator(long modelId)  throws Exception {
        // The iterator takes a snapshot of the cells cached now. Cells loaded or evicted later do
        // not change it.
        ModelDefinition modelDefinition;
        modelDefinition = this.dataSet.getModelDefinition(modelId);

        List<TileCachedCell> list = new ArrayList<TileCachedCell>();
        for (TileCachedCell c : this.cells.values()) {
            list.add(c);
        }
        return new TileCachedModelIterator(this.dataSet.getDataSetName(),
                modelDefinition, list.toArray(new TileCachedCell[list.size()]));
    }

    /**
     * Return the wrapped dataset
     */
    @Override
    protected DataSet getWrappedDataSet()  throws Exception {
        return this.dataSet;
    }

    /**
     * Always reports blocks, even before the grid is built or when the model is unknown.
     */
    @Override
    public boolean hasModelBlocks(long modelId)  throws Exception {
        checkOpen();
        return true;
    }

    /**
     * Get a list of blocks matching the criterions.
     * See {@link com.torvibex.orbit.core.dataset.DataSet#listModelBlocks}.
     * The order of the blocks IS DETERMINISTIC.
     *
     * @param modelId Id of the model
     * @param definition A view definition.
     *            This can be NULL
     * @param filterCriteria The filter criteria.
     *            This can be NULL
     * @return The list of model blocks
     * @throws Exception
     */
    @Override
    public ArrayList<String> listModelBlocks(long modelId,
                                             ViewDefinition definition,
                                             CRSSpatialBounds filterCriteria)  throws Exception {
        checkOpen();
        ArrayList<String> ret = new ArrayList<String>();

        int a, b, c, d;
        ModelDefinition def;

        // The grid may still be unbuilt if the tile size was not positive at construction; this
        // retries it.
        if (!initGrid()) {
            return ret;
        }

        def = this.dataSet.getModelDefinition(modelId);
        if (def==null) {
            return ret;
        }


        // With neither a filter nor a fetch radius, the range stays empty and no blocks are
        // listed.
        a = b = c = d = 0;

        if (filterCriteria != null) {
            if (!filterCriteria.getBounds().isValid()) {
                // invalid filter criteria, return nothing
                return ret;
            }

            filterCriteria = filterCriteria.transformTo(this.crs);

            Message.print("TileCachedDataSet", "Listing tiles at "+filterCriteria.getBounds());

            // Tile range is half-open, [a,c) by [b,d). Example: origin -25, tileSize 100, minX 80,
            // maxX 120 gives a = floor(1.05) = 1 and c = 1+floor(1.45) = 2, which is column 1
            // only.
            a = (int)Math.floor(
                    (filterCriteria.getBounds().getMinX() - this.gridOrigin.getX()) / this.tileSize);
            b = (int)Math.floor(
                    (filterCriteria.getBounds().getMinY() - this.gridOrigin.getY()) / this.tileSize);
            c = 1+(int)Math.floor(
                    (filterCriteria.getBounds().getMaxX() - this.gridOrigin.getX()) / this.tileSize);
            d = 1+(int)Math.floor(
                    (filterCriteria.getBounds().getMaxY() - this.gridOrigin.getY()) / this.tileSize);
        }

        // When both are given, the fetch radius replaces the range taken from filterCriteria.
        if (definition != null && definition.getFetchRadius() > 0) {
            Coord3dDouble p, p1;

            // consider the fetch bounds
            p = definition.getFetchOrigin();
            if (p==null) {
                // no fetch origin specified, fallback on origin
                p = definition.getOrigin3D();
            }

            // Tile indices are computed in the grid CRS, so the view point is moved there first.
            p1 = CRSTransform.transformCoordinate(p, definition.getCRS(), this.crs);

            Message.print("TileCachedDataSet", "Listing tiles at ("+p1.getX()+","+p1.getY()+") radius "+definition.getFetchRadius());

            a = (int)Math.floor(
                    (p1.getX() - this.gridOrigin.getX() - definition.getFetchRadius()) / this.tileSize);
            b = (int)Math.floor(
                    (p1.getY() - this.gridOrigin.getY() - definition.getFetchRadius()) / this.tileSize);
            c = 1+(int)Math.floor(
                    (p1.getX() - this.gridOrigin.getX() + definition.getFetchRadius()) / this.tileSize);
            d = 1+(int)Math.floor(
                    (p1.getY() - this.gridOrigin.getY() + definition.getFetchRadius()) / this.tileSize);
        }

        if (c > a && d > b) {
            SpatialBounds b0;
            int a0, b0a, c0, d0;
            b0 = this.dataSet.getBounds();

            if (b0.isInvalid()) {
                // invalid data set bounds
                return ret;
            }

            a0 = (int)Math.floor((b0.getMinX() - this.gridOrigin.getX()) / this.tileSize);
            b0a = (int)Math.floor((b0.getMinY() - this.gridOrigin.getY()) / this.tileSize);
            c0 = 1+(int)Math.floor((b0.getMaxX() - this.gridOrigin.getX()) / this.tileSize);
            d0 = 1+(int)Math.floor((b0.getMaxY() - this.gridOrigin.getY()) / this.tileSize);

            // Clamps the requested range to the tiles that hold dataset bounds, so no empty tiles
            // outside the data are listed.
            if (a < a0) {
                a = a0;
            }
            if (b < b0a) {
                b = b0a;
            }

            if (c > c0) {
                c = c0;
            }
            if (d > d0) {
                d = d0;
            }

            SpatialBounds b1;
            b1 = new SpatialBounds();
            // Rows outer and columns inner, so the list order is fixed for the same inputs.
            for (int j=b; j<d; j++) {
                for (int i=a; i<c; i++) {
                    boolean vis;
                    vis = true;

                    // Each tile's corners are moved to the view CRS and tested against the view.
                    // With no view definition, every tile in range is kept.
                    if (definition != null) {
                        b1.clear();
                        b1.addXYZ(
                                this.gridOrigin.getX() + i * this.tileSize,
                                this.gridOrigin.getY() + j * this.tileSize,
                                definition.getDefaultZ());
                        b1.addXYZ(
                                this.gridOrigin.getX() + (i + 1) * this.tileSize,
                                this.gridOrigin.getY() + (j + 1) * this.tileSize,
                                definition.getDefaultZ());

                        b1.transformCRS(
                                this.crs,
                                definition.getCRS());
                        vis = definition.isVisible(
                                b1, null, null);
                    }

                    if (vis) {
                        // add only visible blocks
                        ret.add(j+":"+i);
                    }
                }
            }

            Message.print("TileCachedDataSet", "Listed "+ret.size()+" blocks");
        }

        return ret;
    }

    /**
     * Get the bounds of a model block.
     * See {@link com.torvibex.orbit.core.dataset.DataSet#getModelBlockBounds}
     *
     * @param modelId The model id
     * @param blockId The block id, as returned by listModelBlocks
     * @return The model block bounds, or NULL if the grid is not initialized
     */
    @Override
    public SpatialBounds getModelBlockBounds(long modelId, String blockId) throws Exception {
        checkOpen();
        ModelDefinition def;
        if (!initGrid()) {
            return null;
        }

        def = this.dataSet.getModelDefinition(modelId);
        if (def==null) {
            return new SpatialBounds();
        }

        int b;
        int i;
        int j;
        SpatialBounds ret;

        // Expects the "j:i" format produced by listModelBlocks. The row comes before the colon.
        b = blockId.indexOf(":");
        j = Integer.parseInt(Strings.substring(blockId, 0, b));
        i = Integer.parseInt(Strings.substringFrom(blockId, b+1));

        ret = new SpatialBounds();

        // Bounds are in the grid CRS with z at 0. They are the same square that listModelBlocks
        // tested for visibility.
        ret.addXYZ(
                this.gridOrigin.getX() + i * this.tileSize,
                this.gridOrigin.getY() + j * this.tileSize,
                0);
        ret.addXYZ(
                this.gridOrigin.getX() + (i + 1) * this.tileSize,
                this.gridOrigin.getY() + (j + 1) * this.tileSize,
                0);
        return ret;
    }

    /**
     * Get the object count of a model block.
     *
     * @param modelId The model Id
     * @param blockId The block Id
     * @return The object count, 0 if the block is not cached
     * @throws Exception
     */
    @Override
    public long getModelBlockObjectCount(long modelId, String blockId)  throws Exception {
        checkOpen();
        ModelDefinition def;
        Model ret;
        TileCachedCell cell;
        if (!initGrid()) {
            return 0;
        }

        def = this.dataSet.getModelDefinition(modelId);
        if (def==null) {
            return 0;
        }

        cell = this.cells.get(blockId);
        if (cell==null) {
            return 0;
        }

        ret = cell.a(modelId);
        if (ret == null) {
            return 0;
        }

        // Counts only what is already cached. Nothing is loaded here.
        return Numbers.intToLong(ret.getObjectCount());
    }

    /**
     * Get the model block.
     * See {@link com.torvibex.orbit.core.dataset.DataSet#getModelBlock}.<p>
     * This method should always return all objects, so no filtering
     * is possible.
     *
     * @param modelId The model Id
     * @param blockId The block Id, as returned by {@link  #listModelBlocks}
     * @return The model block, or NULL if no got block has been found
     */
    @Override
    public Model getModelBlock(long modelId, String blockId) throws Exception {
        checkOpen();
        ModelDefinition def;
        Model ret;
        TileCachedCell cell;
        if (!initGrid()) {
            return null;
        }

        def = this.dataSet.getModelDefinition(modelId);
        if (def==null) {
            return null;
        }

        // A cell is created on first request for its block id, even if the model is then found
        // already cached.
        cell =  this.cells.get(blockId);
        if (cell==null) {
            cell = new TileCachedCell();
            this.cells.put(blockId, cell);
        } else {
            cell.b();
        }

        ret = cell.a(modelId);
        if (ret == null) {
            SpatialBounds b;
            Message.print("TileCachedDataSet", "Loading block '"+blockId+"' of model "+modelId+" of dataset '"+this.dataSet.getDataSetName()+"'");

            b = this.getModelBlockBounds(modelId, blockId);
            // Loads the block by querying the wrapped dataset with a view limited to the tile's
            // bounds, in the grid CRS.
            ret = ModelMerger.createModelForView(
                    this.dataSet, modelId, ViewDefinition.createForBounds(
                    b, this.crs));
            if (ret == null) {
                // An empty model stands in for a null result, so a known model never yields null
                // for a block.
                ret = Model.create(def);
            }

            cell.a(ret);

            // unload cells

            // unload cells not fetched for 3 minutes (15 minutes if changes are not allowed)
            double di;
            // Eviction runs only after a cache miss, so a run of requests that all hit the cache
            // never frees cells.
            ArrayList<String> del;
            di = this.changesAllowed ? 3*60 : 15*60;
            di = Times.currentTime()-di;
            // Keys are collected first and removed afterwards, because removing from a TreeMap
            // while looping over its keySet throws ConcurrentModificationException.
            del = new ArrayList<String>();
            for (String k : this.cells.keySet()) {
                TileCachedCell cc;
                cc =  this.cells.get(k);
                if (cc != null && (cc.a()<di)) {
                    // this cell has not been fetched since a long time,
                    // remove it
                    del.add(k);
                }
            }
            if (del.size() >0) {
                Message.print("TileCachedDataSet", "Unloading "+del.size()+" blocks of dataset '"+this.dataSet.getDataSetName()+"'");
                for (String dd : del) {
                    this.cells.remove(dd);
                }
            }
        }

        return ret;
    }

    /**
     * Invalidate all cached models
     */
    public void invalidateAll() {
        this.cells.clear();
    }

    /**
     * Invalidate all cached models whithin the
     * target bounds
     * @param b The bounds
     */
    public void invalidateBounds(CRSSpatialBounds b) {
        int a, b1, c, d;
        a = b1 = c = d = 0;

        if (!b.getBounds().isValid()) {
            // invalid bounds, nothing to clear
            return;
        }

        // Uses gridOrigin and tileSize directly without calling initGrid. An unbuilt grid has no
        // cells to clear.
        if (this.gridOrigin == null) {
            return;
        }
        b = b.transformTo(this.crs);

        Message.print("TileCachedDataSet", "Clearing tiles of "+b.getBounds());

        // Same half-open tile range [a,c) by [b,d) as in listModelBlocks.
        a = (int)Math.floor(
                (b.getBounds().getMinX() - this.gridOrigin.getX())
                        / this.tileSize);
        b1 = (int)Math.floor(
                (b.getBounds().getMinY() - this.gridOrigin.getY())
                        / this.tileSize);
        c = 1+(int)Math.floor(
                (b.getBounds().getMaxX() - this.gridOrigin.getX())
                        / this.tileSize);
        d = 1+(int)Math.floor(
                (b.getBounds().getMaxY() - this.gridOrigin.getY())
                        / this.tileSize);


        ArrayList<String> del;
        int jj, ii, b0;
        del = new ArrayList<String>();
        for (String j : this.cells.keySet()) {
            b0 = j.indexOf(":");
            jj = Integer.parseInt(Strings.substring(j, 0, b0));
            ii = Integer.parseInt(Strings.substringFrom(j, b0+1));
            // Keys are "j:i", so jj is the row tested against b1..d and ii is the column tested
            // against a..c.
            if (ii >= a && jj >= b1 && ii < c && jj < d) {
                del.add(j);
            }
        }

        if (del.size() >0) {
            Message.print("TileCachedDataSet", "Unloading "+del.size()+" blocks of dataset '"+this.dataSet.getDataSetName()+"'");
            for (String dd : del) {
                this.cells.remove(dd);
            }
        }
    }

    /**
     * Apply changes to the dataSet.
     * See {@link com.torvibex.orbit.core.dataset.DataSet#applyChanges}
     *
     * @param changes The changes to apply
     * @param ignoreStatus Ignore status
     * @param status The updated status
     * @return The modifications list, containing updatd identifiers
     * @throws Exception
     */
    @Override
    public DataSetChangeList applyChanges(DataSetChangeList changes, boolean ignoreStatus, StatusList status) throws Exception {
        DataSetChangeList ret;

        checkOpen();
        // Changes go through the wrapper to the wrapped dataset before the cache is rebuilt.
        ret = super.applyChanges(
                changes, ignoreStatus, status);

        // invalidate all tiles
        this.tileSize = this.tileSizeCalculator.getTileSize(this.dataSet);
        // Must be null before initGrid, otherwise its guard skips the rebuild and the old origin
        // is kept for the new bounds.
        this.gridOrigin = null;

        // Every cached cell was keyed on the old grid, so all of them are dropped before the new
        // grid is built.
        invalidateAll();
        initGrid();

        return ret;
    }
}
