/*
 * Displays a point cloud as a view layer. The constructor blocks until the data model is ready and
 * then builds a renderer. On each frame, prepareToRender works out which levels, blocks and tiles
 * the view needs, thins them with a dynamic load factor when they hold too many points per screen
 * pixel, and asks the data model to load what is missing. It then packs the visible tiles' object
 * blocks into a render request, which render3D, fillDepthBuffer and addZRangeXY consume.
 * lastViewRequest and loadedAllData decide whether a frame recomputes the tile lists, and
 * invalidateRequest and invalidateForData clear lastViewRequest to force that recomputation.
 */
package com.torvibex.orbitx.pointcloud.rendergl;

import com.torvibex.orbit.core.datamodel.DataContentType;
import com.torvibex.orbit.core.datamodel.DataContentTypes;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Range;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.buffer.DepthBuffer;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.rendergl.DataBlock;
import com.torvibex.orbit.core.rendergl.FrameDefinition;
import com.torvibex.orbit.core.rendergl.RenderModes;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.layer.ObjectBlock;
import com.torvibex.orbit.core.rendergl.layer.RenderRequest;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.orbitx.pointcloud.util.ObjectBlockPointCloudProvider;
import com.torvibex.orbitx.pointcloud.viewclip.Level;
import com.torvibex.orbitx.pointcloud.viewclip.ViewRequest;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.promise.APromise;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Holds its tile lists across frames, so a frame that sees the same view and has no outstanding
 * data reuses the previous frame's selection instead of walking the tile index again.
 */
public class PointCloudLayer extends ViewLayer{

    /**
     * Global switch; when false, loadViewTiles keeps the first selection at load factor 1.0
     * however dense it is.
     */
    public static boolean AUTOMATIC_LOAD_REDUCTION = true;

    /**
     * Density threshold in points per screen pixel: a selection whose loaded plus displayed
     * points, divided by width times height, is above this (and above 100000 points) is retried
     * with a load factor raised by 0.25.
     */
    public static double MAX_POINTS_PER_SCREEN_PIXEL = 5.0;

    /**
     * Seconds-style delay handed to ViewRefresh.isLoadDelayPassed before a new load may start;
     * shared by every layer.
     */
    private static double dataLoadDelay = 1.0;

    /**
     * Set by the first close call so that later calls return at once.
     */
    private boolean closed;

    private String resourceName;

    /**
     * The model describing the pointcloud layer.
     */
    private PointCloudDataModel dataModel;

    /**
     * Becomes true only at the end of the constructor, after the model is awaited; getDataBounds,
     * getDataBlocks, prepareToRender and invalidateForData test it.
     */
    private boolean ready;

    /**
     * Resolved with this layer just before the constructor returns, so a caller holding a
     * constructed layer finds it already resolved.
     */
    private APromise<ViewLayer> readyPromise;
    /**
     * The modifiers used to draw the pointclouds.
     */
    private ModifierSet legendParameters;

    /**
     * May be null; handed to the renderer exactly as stored.
     */
    private ArrayList<HighlightVolume> highlightVolumes;

    private PointCloudRenderer renderer;

    /**
     * A reference to the ViewRenderManager with which this layer is rendered.
     */
    private ViewRenderManager renderManager;

    /**
     * Refreshed at the end of every prepareToRender that gets past the visibility and ready
     * checks, and shared with the renderer built in the constructor.
     */
    private ViewStatistics statistics;

    /**
     * The request whose selection fills the tile lists; a new request compatible with it can skip
     * the recomputation, and clearing it to null forces a rebuild on the next frame.
     */
    private ViewRequest lastViewRequest;

    /**
     * Tiles to draw, rebuilt only on refresh and read by prepareToRender and
     * getVisiblePointCloudDataProvider; writes happen under a lock on the list itself.
     */
    private ArrayList<TileIndex> visibleTiles;

    private ArrayList<com.torvibex.orbitx.pointcloud.viewclip.Level> levels;

    private ArrayList<BlockIndex> blocks;

    /**
     * Sorted by TileLoadSorter before it is filled, and left empty when the frame was not allowed
     * to load.
     */
    private ArrayList<TileIndex> tilesToLoad;

    /**
     * False until a load pass finds nothing unloaded; while false every frame recomputes the
     * lists, and the render request reports loadingData.
     */
    private boolean loadedAllData;

    /**
     * Receives the projection on each frame and decides whether the load delay has passed; stopped
     * and set to null by close.
     */
    private ViewRefresh viewRefresh;

    private int pendingLoads = 0;

    /**
     * Tests only the file suffix, case-sensitively, so "scan.OPC" is rejected; a null name throws
     * NullPointerException.
     */
    public static boolean isPointCloudResource(String resourceName) {
        if (resourceName.endsWith(".opc")) return true;
        return false;
    }

    /**
     * Blocks the calling thread until the model's isReady promise completes, and any failure of
     * that wait propagates out of the constructor.
     */
    public PointCloudLayer(PointCloudDataModel dataModel) throws Exception {
        this.resourceName = dataModel.getFileName();
        this.dataModel = dataModel;
        this.legendParameters = new ModifierSet();
        this.highlightVolumes = null;
        this.statistics = new ViewStatistics();
        this.renderer = null;
        this.lastViewRequest = null;
        this.visibleTiles = new ArrayList<>();
        this.levels = new ArrayList<>();
        this.blocks = new ArrayList<>();
        this.tilesToLoad = new ArrayList<>();
        this.loadedAllData = false;
        this.viewRefresh = new ViewRefresh(this);
        this.ready = false;
        this.readyPromise = new APromise<>();

        Message.print("PointCloudLayer", "Opening pointcloud '" + resourceName + "', data load delay " + dataLoadDelay);

        // The model returned by the promise replaces the one passed in; the renderer needs its
        // object pool's packing format, so it can only be built after this wait.
        this.dataModel = this.dataModel.isReady().waitFor();
        renderer = new PointCloudRenderer(this.dataModel.getObjectPool().getPackingFormat(),
                statistics);
        this.ready = true;
        this.readyPromise.resolve(this);
    }

    /**
     * pwGL may be null, in which case the GL of the render manager's last frame is used when a
     * manager is known. Afterwards renderer and renderManager are null, so resetGL must not be
     * called on a closed layer.
     */
    public void close(GLGraphics pwGL) {
        if (closed) return;
        closed = true;

        if (pwGL == null && renderManager != null) {
            pwGL = renderManager.getLastFrameGL();
        }

        levels.clear();
        blocks.clear();
        tilesToLoad.clear();

        if (renderer != null) renderer.releaseProgram(pwGL);
        renderer = null;
        renderManager = null;

        if (viewRefresh != null) {
            viewRefresh.stop();
            viewRefresh = null;
        }
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public APromise<ViewLayer> isReady() {
        return readyPromise;
    }

    @Override
    public String getResourceName() {
        return resourceName;
    }

    @Override
    public DataContentType getDataContentType() {
        return DataContentTypes.POINTCLOUD;
    }

    @Override
    public CRSSpatialBounds getDataBounds() {
        // Returns null instead of bounds until the constructor has finished.
        if (!ready) {
            return null;
        }
        return new CRSSpatialBounds(dataModel.getFileCRS(),dataModel.getFileBounds());
    }

    @Override
    public long getDataLoadSize() {
        return dataModel.getDataLoadSize();
    }

    @Override
    public ArrayList<DataBlock> getDataBlocks() {
        // Before the layer is ready an empty list stands in for the pool's blocks.
        if (!ready) {
            return new ArrayList<DataBlock>();
        }
        return dataModel.getObjectPool().listDataBlocks();
    }

    @Override
    public void doGarbageCollect(ViewRenderManager vrm) {
        if (dataModel == null) return;
        dataModel.collectGarbage(vrm);
    }

    public ModifierSet getLegendParameters() {
        // Returns a copy, so callers must pass changes back through setLegendParameters to affect
        // drawing.
        return legendParameters.copy();
    }

    /**
     * Stores its own copy and, when the object pool has a time range that the requested min..max
     * window does not overlap, drops both time clip modifiers, so a window outside the data's time
     * span is not kept.
     */
    public void setLegendParameters(ModifierSet parameters) {
        this.legendParameters = parameters.copy();

        Modifier timeMin = legendParameters.find(PointCloudLegend.PARAM_TIME_MIN.getName(), null);
        Modifier timeMax = legendParameters.find(PointCloudLegend.PARAM_TIME_MAX.getName(), null);

        // Both modifiers must be present; with only one of them nothing is removed.
        if ( timeMin != null && timeMax != null && dataModel.getObjectPool().hasTimeRange() ) {
            if ( !dataModel.getObjectPool().hasTimeRangeOverlap(timeMin.unwrapDouble(), timeMax.unwrapDouble()) ) {
                /* Remove the time clip parameters */
                legendParameters.remove(timeMin);
                legendParameters.remove(timeMax);
            }
        }

        // A repaint is requested only once a frame has been prepared and a render manager is
        // known.
        if ( renderManager != null ) {
            renderManager.requestRepaint();
        }
    }

    public String getDisplayCRS() {
        return dataModel.getDisplayCRS();
    }

    /**
     * Requires an open layer, since close sets renderer to null.
     */
    public void resetGL(GLGraphics pwGL) {
        renderer.resetGL(pwGL);
    }

    /**
     * Fills the four caller lists with the selection for viewRequest, repeating with a higher
     * dynamic load factor while the selection is too dense. Starting at 1.0, each dense pass adds
     * 0.25; after the pass at 4.25 the factor exceeds 4.0, and if it is still dense the method
     * returns early, leaving that last selection in the lists without logging it.
     */
    private void loadViewTiles(ViewRequest viewRequest,
                               ArrayList<com.torvibex.orbitx.pointcloud.viewclip.Level> loadLevels,
                               ArrayList<BlockIndex> loadBlocks,
                               ArrayList<TileIndex> loadTiles,
                               ArrayList<TileIndex> displayTiles) {
        /* Load reduction only applies above 100000 points */
        double pointLimit = 100000;
        int loadPoints, renderPoints, totalPoints;

        // With a zero width or height, any positive point count gives an infinite ratio, so the
        // factor keeps rising until the cap is reached.
        int width = viewRequest.getViewProjection().getWidth();
        int height = viewRequest.getViewProjection().getHeight();

        double pointRatio = 0;

        /* Determine data reduction */
        double factor = 1.0;
        double step = 0.25;
        double maximum = 4.0;

        viewRequest.setDynamicLoadFactor(factor);

        while (true) {
            /* Prepare the loading/testing loop */
            loadLevels.clear();
            loadBlocks.clear();
            loadTiles.clear();
            displayTiles.clear();

            /* Fetch the levels/blocks/tiles used for this view */
            dataModel.getTileIndex().renderView3D(viewRequest, dataModel.getObjectPool(),
                            loadLevels, loadBlocks, loadTiles, displayTiles);

            /* Compute the amount of points to load/display */
            loadPoints = 0;
            for (TileIndex index : loadTiles) {
                loadPoints += index.getPointCount();
            }

            renderPoints = 0;
            for (TileIndex index : displayTiles) {
                renderPoints += index.getPointCount();
            }

            totalPoints = loadPoints + renderPoints;

            // Example: 12,000,000 points on a 1920 by 1080 view is 12,000,000 / 2,073,600, about
            // 5.79 points per pixel, which is above 5.0 and so triggers another pass at factor
            // 1.25.
            pointRatio = (0.0 + totalPoints) / width / height;

            Message.print("PointCloudLayer", "Found view tiles, reduction " + viewRequest.getDynamicLoadFactor() + ", points " + totalPoints + ", ratio " + Numbers.doubleToString(pointRatio, 2) + ", max " + Numbers.doubleToString(MAX_POINTS_PER_SCREEN_PIXEL, 2));
            // Stops when reduction is off, when there are at most 100000 points, or when the
            // density is within the limit.
            if (!AUTOMATIC_LOAD_REDUCTION || totalPoints <= pointLimit || !(pointRatio > MAX_POINTS_PER_SCREEN_PIXEL)) {
                break;
            }
            if (viewRequest.getDynamicLoadFactor() > maximum) {
                return;
            }
            viewRequest.setDynamicLoadFactor(viewRequest.getDynamicLoadFactor() + step);
        }

        if (loadLevels.size() > 0) Message.print("PointCloudLayer", "Loading " + loadLevels.size() + " levels");
        if (loadBlocks.size() > 0) Message.print("PointCloudLayer", "Loading " + loadBlocks.size() + " blocks");
        if (loadTiles.size() > 0) Message.print("PointCloudLayer", "Loading " + loadTiles.size() + " tiles, " + loadPoints + " points");
        if (displayTiles.size() > 0) Message.print("PointCloudLayer", "Rendering " + displayTiles.size() + " tiles, " + renderPoints + " points");
    }

    @Override
    public RenderRequest prepareToRender(FrameDefinition frame,
                                         GLGraphics pwGL,
                                         ViewRenderManager vrm,
                                         ViewDefinition viewDef,
                                         Transform3D modelMatrix) {
        // Kept so that setLegendParameters and the invalidate methods can request repaints later.
        this.renderManager = vrm;

        /* Update the projection for the refresh system */
        viewRefresh.setProjection(viewDef.getProjection());

        /* Create a render request, describing our data */
        PointCloudRenderRequest request = new PointCloudRenderRequest();
        request.view = viewDef;
        // The request refers to the current set, not a copy; a later setLegendParameters replaces
        // the field, so this request keeps the older set.
        request.modifiers = legendParameters;
        request.objectBlocks = new ArrayList<>();
        request.tileIndex = dataModel.getTileIndex();

        // Invisible or unready layers return a request with no object pool and no blocks, which
        // render3D skips.
        if (!isVisible()) return request;

        if (!ready) return request;

        /* Let the renderer get ready for action */
        request.objectPool = dataModel.getObjectPool();
        renderer.prepareRender(pwGL, request);

        /* Compute the object space modeling matrix (from points to world) */
        Transform3D points2WorldTransform = request.modelMatrix.toTransform();
        OPoint3D origin = dataModel.getObjectPool().getOrigin();
        points2WorldTransform.translate(-origin.getX(),-origin.getY(),-origin.getZ());

        /* Inspect the ModifierSet, to get a list of object needs */
        PointCloudLegend legend = new PointCloudLegend(request.modifiers);

        /* Request the needed attributes from the data model */
        if ( legend.hasTimeMinMax() ) {
            dataModel.requestPointTimeAttribute();
        }
        if ( legend.usesClassifications() ) {
            dataModel.requestPointClassificationAttribute();
        }

        /* Determine the clip distance */
        double clipDistance = legend.getClipDistance();
        if (clipDistance == 0 && viewDef.getFetchRadius() > 0) {
            clipDistance = viewDef.getFetchRadius();
        }

        String renderMode = vrm.getRenderMode();
        if (renderMode == null) renderMode = "3d";
        double viewDepth = RenderModes.getRenderModeViewDepth(renderMode);
        clipDistance = RenderModes.combineViewDepths(clipDistance, viewDepth);

        /* Determine if data loading is allowed (in case no new tiles are required) */
        String function = vrm.getActiveFunctionName();
        if (function == null) function = "";
        // Matches function names by prefix, so a name such as "MeasureDistance" counts; a null
        // name is treated as empty.
        boolean measuring = function.startsWith("Measure") || function.startsWith("PlacePoint");
        boolean cursorVisible = vrm.isViewCursorVisible();

        /* Data will be loaded when we can see the data, or anyone is measuring  */
        boolean allowLoading = false;
        if (isVisible()) {
            /* Only allow data loading if we render points (and not just 'available') */
            if (!legend.getHidePoints()) {
                allowLoading = true;
            } else {
                allowLoading = measuring || cursorVisible;
            }
        }

        if (vrm.isFastRender()) {
            allowLoading = false;
        }

        boolean loadingInProgress = dataModel.isLoadingData();

        Message.print("PointCloudLayer", "Pointcloud render flags: visible=" + isVisible() + ",hide=" + legend.getHidePoints() + ",fastRender=" + vrm.isFastRender() + ",measure=" + measuring + ",canLoadData=" + allowLoading + ",loadingData=" + loadingInProgress + ",loadedAllData=" + loadedAllData + ",clipDistance=" + clipDistance);

        // Uses the frame's fetch projection, not the view definition's projection, to choose
        // tiles.
        ViewProjection views = frame.fetchProjection;
        ViewRequest viewRequest = new ViewRequest(points2WorldTransform,
                                                  views,
                                                  null,
                                                  clipDistance,
                                                  2.0,
                                                  vrm.getFrameTime(),
                                                  allowLoading);

        /* Keep the view request in the render request */
        request.viewRequest = viewRequest;

        /* Requires refresh if the view changed or not all data has been loaded */
        boolean refresh = !viewRequest.isCompatible(lastViewRequest);
        if (visibleTiles.size() == 0) {
            refresh = true;
        }
        if ( vrm.isFastRender() && legend.getHidePoints() ) {
            refresh = false;
        }
        if ( !loadedAllData ) {
            refresh = true;
        }

        if ( refresh ) {
            /* Clear lists, in preparation of requires */
            synchronized (levels) {
                levels.clear();
            }
            synchronized (blocks) {
                blocks.clear();
            }
            synchronized (tilesToLoad) {
                tilesToLoad.clear();
            }
            synchronized (visibleTiles) {
                visibleTiles.clear();
            }

            ArrayList<com.torvibex.orbitx.pointcloud.viewclip.Level> tLevels = new ArrayList<com.torvibex.orbitx.pointcloud.viewclip.Level>();
            ArrayList<BlockIndex> tBlocks = new ArrayList<BlockIndex>();
            ArrayList<TileIndex> tTiles = new ArrayList<TileIndex>();
            ArrayList<TileIndex> tDisplay = new ArrayList<TileIndex>();

            // Stored before loadViewTiles runs, and loadViewTiles raises this same request's load
            // factor.
            lastViewRequest = viewRequest;

            this.loadViewTiles(viewRequest, tLevels, tBlocks, tTiles, tDisplay);

            /* If loading is not allowed, clear the loading lists */
            if ( !allowLoading ) {
                tLevels.clear();
            }
            if (!allowLoading) {
                tBlocks.clear();
            }
            if ( !allowLoading ) {
                tTiles.clear();
            }

            /* Sort the lists in order of importance */
            Collections.sort(tTiles,
                             new TileLoadSorter(dataModel.getTileIndex(),
                                                points2WorldTransform,
                                                viewDef.getProjection()));

            /* In case new tiles have been found, swap them into our lists */
            synchronized (levels) {
                for (Level level : tLevels) {
                    levels.add(level);
                }
            }
            synchronized (blocks) {
                for (BlockIndex index : tBlocks) {
                    blocks.add(index);
                }
            }
            synchronized (tilesToLoad) {
                for (TileIndex index : tTiles) {
                    tilesToLoad.add(index);
                }
            }
            synchronized (visibleTiles) {
                for (TileIndex index : tDisplay) {
                    visibleTiles.add(index);
                }
            }

            // This only ever clears the flag; it is set again solely when a later load pass finds
            // nothing unloaded.
            if (tilesToLoad.size() > 0 || blocks.size() > 0 || levels.size() > 0) {
                /* Use this information to decide whether we should repaint later */
                loadedAllData = false;
            }

            /* In case we are allowed and ready to load new tiles */
            try {
                // Starts a load only when none is running and the refresh delay has passed;
                // filterUnloaded keeps just the items not yet loaded, and when none remain a
                // single repaint is requested as loadedAllData turns true.
                if (!dataModel.isLoadingData() && viewRefresh.isLoadDelayPassed(dataLoadDelay)) {
                    ArrayList<com.torvibex.orbitx.pointcloud.viewclip.Level> loadLevels = new ArrayList<com.torvibex.orbitx.pointcloud.viewclip.Level>();
                    ArrayList<BlockIndex> loadBlocks = new ArrayList<BlockIndex>();
                    ArrayList<TileIndex> loadTiles = new ArrayList<TileIndex>();

                    dataModel.filterUnloaded(levels,blocks,tilesToLoad,loadLevels,loadBlocks,loadTiles);
                    if ( loadLevels.size() == 0 && loadBlocks.size() == 0 && loadTiles.size() == 0 ) {
                        /* Set a flag if we have loaded all required tiles/blocks/levels */
                        if ( !loadedAllData ) {
                            loadedAllData = true;
                            if ( renderManager != null ) renderManager.requestRepaint();
                        }
                    } else {
                        dataModel.loadData(this, loadLevels,loadBlocks,loadTiles);
                    }
                }
            } catch (Exception e) {
                Message.printError("PointCloudLayer", e, "Error while loading resources");
            }
        }

        /* Set the set of visible objectBlocks to the cargo of the tiles */
        request.visibleTiles = new ArrayList<TileIndex>();
        for (TileIndex index : visibleTiles) {
            request.visibleTiles.add(index);
        }

        for (TileIndex index : visibleTiles) {
            // A tile's cargo caches its object block; a missing or closed block is looked up again
            // in the pool by global index. A tile whose block is still null stays in visibleTiles
            // but adds nothing to objectBlocks.
            ObjectBlock objectBlock = (ObjectBlock) index.getCargo();
            if (objectBlock == null || objectBlock.isClosed()) {
                objectBlock = dataModel.getObjectPool().findBlock(index.getGlobalIndex());
                index.setCargo(objectBlock);
            }

            if (objectBlock != null) request.objectBlocks.add(objectBlock);
        }

        request.loadingData = !loadedAllData;

        /* Update the view statistics */
        statistics.update(request.modelMatrix,
                request.objectPool.getOrigin(),
                dataModel.getObjectPool().getPackingFormat(),
                request.objectBlocks,
                legend,
                request.view.getProjection());

        return request;
    }

    @Override
    public void render3D(GLGraphics pwGL, ViewRenderManager vrm, RenderRequest request) {
        if (dataModel.getObjectPool() == null) {
            return;
        }
        if (!isVisible()) return;
        if (request.objectPool == null) return;

        renderer.renderPointClouds(pwGL, vrm, request, dataModel, highlightVolumes);
    }

    @Override
    public void fillDepthBuffer(RenderRequest request, DepthBuffer depthBuffer) {
        if (dataModel.getObjectPool() == null) return;
        if (!isVisible()) return;

        PointCloudRenderer.accumulateDepth(dataModel.getObjectPool().getPackingFormat(),
                                           request,
                                           depthBuffer);
    }

    @Override
    public void addZRangeXY(RenderRequest request, double preferCenterX, double preferCenterY, double xyRadius, Range zRange) {
        if (dataModel.getObjectPool() == null) return;
        if (!isVisible()) return;
        PointCloudRenderer.addZRangeXY(

        dataModel.getObjectPool().getPackingFormat(),
        request,
        preferCenterX,
        preferCenterY,
        xyRadius,
        zRange);
    }

    /**
     * Clearing lastViewRequest leaves the next frame no earlier request to be compatible with, and
     * the repaint makes that frame happen.
     */
    final void invalidateRequest() {
        lastViewRequest = null;
        if ( renderManager != null ) renderManager.requestRepaint();
    }

    /**
     * Tell the layer that new data has been loaded into the model, so it needs to reconsider its 'loadedAllData' flag.
     */
    final void invalidateForData() {
        // Acts only on an open, ready and visible layer that still has outstanding data and no
        // load in progress, so a finished load makes the next frame re-check what is missing.
        if (!ready) return;
        if (!isVisible()) return;
        if (closed) return;
        if (loadedAllData) return;
        if (dataModel.isLoadingData()) return;

        lastViewRequest = null;
        if ( renderManager != null ) renderManager.requestRepaint();
    }

    public PointCloudDataModel getDataModel() {
        return dataModel;
    }

    /**
     * Compares by identity, not equals.
     */
    public boolean hasDataModel(PointCloudDataModel model) {
        if ( dataModel == model ) return true;
        return false;
    }

    /**
     * Returns the stored list itself, and the setter keeps the caller's list, so later changes by
     * the caller reach the renderer.
     */
    public ArrayList<HighlightVolume> getHighlightVolumes() {
        return highlightVolumes;
    }

    public void setHighlightVolumes(ArrayList<HighlightVolume> highlightVolumes) {
        this.highlightVolumes = highlightVolumes;
    }

    /**
     * Returns null until a refresh has filled visibleTiles, and otherwise skips tiles that have no
     * cargo block.
     */
    public PointCloudProvider getVisiblePointCloudDataProvider() {
        /* Dont return anything if the tiles are not set yet */
        if (visibleTiles.size() == 0) return null;

        /* Collect the cargo object blocks */
        ArrayList<ObjectBlock> blocks = new ArrayList<>();
        for (TileIndex tile : visibleTiles) {
            if (tile.getCargo() != null) blocks.add((ObjectBlock) tile.getCargo());
        }

        /* Return a data provider, which offers points from these objectBlocks */
        return new ObjectBlockPointCloudProvider(dataModel, blocks);
    }
}
