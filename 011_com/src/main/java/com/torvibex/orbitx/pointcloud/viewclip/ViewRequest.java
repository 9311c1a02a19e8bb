package com.torvibex.orbitx.pointcloud.viewclip;

import com.torvibex.orbit.core.geom.OBounds3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbitx.pointcloud.model.Grid3D;
import com.torvibex.orbitx.pointcloud.model.TileIndex;

import java.awt.Rectangle;
import java.awt.geom.Point2D;

/**
 * ViewRequest contains various information related to the current rendering
 * frame.
 */
public final class ViewRequest
{
    private Transform3D modelTransform;
    //camera position, view direction, field of view
    private ViewProjection viewProjection;
    private Rectangle viewport;
    private double distanceRange;
    private double maxPixelsPerVoxel;
    private double dynamicLoadFactor;
    private double frameTime;
    private boolean culling;
    //voxels per tile side
    private int voxelCountPerTileSide;

    /**
     * Creates a view request; a maximum of 0 pixels per voxel stands for the
     * default of 2, and 64 voxels per tile side are used.
     */
    public ViewRequest(Transform3D modelTransform,
                       ViewProjection viewProjection,
                       Rectangle viewport,
                       double distanceRange,
                       double maxPixelsPerVoxel,
                       double frameTime,
                       boolean culling)
    {
        this.modelTransform = modelTransform;
        this.viewProjection = viewProjection;
        this.viewport = viewport;
        this.distanceRange = distanceRange;
        // Only 0 is replaced by the default of 2. Every other value, including a negative one, is
        // kept as given.
        this.maxPixelsPerVoxel = (maxPixelsPerVoxel == 0) ? 2 : maxPixelsPerVoxel;
        // A factor of 1 leaves the subdivision threshold unscaled until setDynamicLoadFactor is
        // called.
        this.dynamicLoadFactor = 1;
        this.frameTime = frameTime;
        this.culling = culling;
        // The projected size of a tile grid cell is divided by this count to get the size of one
        // voxel.
        this.voxelCountPerTileSide = 64;
    }

    // *******************************
    // Accessors
    // *******************************
    /**
     * Returns the current (camera) projection.
     */
    public final ViewProjection getViewProjection() {
        return viewProjection;
    }

    /**
     * Returns the transformation matrix that is used for spatial data model
     * transformations.
     */
    public final Transform3D getModelTransform() {
        return modelTransform;
    }

    /**
     * Returns the maximum projected voxel size in pixels, used as the quality
     * criterion for rendering.
     */
    public final double getMaxPixelsPerVoxel() {
        return maxPixelsPerVoxel;
    }

    /**
     * Returns the dynamic load factor, which scales the maximum allowed voxel
     * size.
     */
    public final double getDynamicLoadFactor() { return dynamicLoadFactor; }

    /**
     * Sets the dynamic load factor, which scales the maximum allowed voxel
     * size.
     */
    public final void setDynamicLoadFactor(double newFactor) { dynamicLoadFactor = newFactor; }

    public final double getDistanceRange() {
        return distanceRange;
    }

    public final double getFrameTime() {
        return frameTime;
    }

    /**
     * The argument is not used, and the count is the same for every tile.
     */
    public final int getVoxelCountPerTileSide(TileIndex tile) {
        return voxelCountPerTileSide;
    }

    /**
     * Compares view requests by model transform, projection, distance range,
     * maximum pixels per voxel and culling.
     */
    public final boolean isCompatible(ViewRequest request)
    {
        // Frame time, viewport and dynamic load factor are not compared, so requests that differ
        // only there are compatible. Doubles must match exactly.
        if (request == null) return false;
        if (modelTransform != request.modelTransform
            && (modelTransform == null || request.modelTransform == null
                || !modelTransform.same(request.modelTransform))) return false;
        if (!viewProjection.same(request.viewProjection)) return false;
        if (distanceRange != request.distanceRange) return false;
        if (maxPixelsPerVoxel != request.maxPixelsPerVoxel) return false;
        if (culling != request.culling) return false;
        return true;
    }

    // ****************************************************************
    // Geometry functions
    // ****************************************************************
    public final boolean isVisibleSpatialBox(SpatialBounds bounds)
    {
        OBounds3D bbox = OBounds3D.fromBounds(bounds);
        return ViewRenderManager.isBoxVisible(viewProjection,
                                              distanceRange,
                                              bbox,
                                              modelTransform);
    }

    /**
     * Returns a Point2D.Double object containing the view distance of the
     * (center of the) given tile, and the view size of the tile.
     *
     */
    public final java.awt.geom.Point2D.Double getTileViewDistanceAndSize(
            int levelIndex, Grid3D tileGrid, TileIndex tile)
    {
        // calculate approximate screen projected size
        OPoint3D tileCenter = OPoint3D.fromCoordinate(tileGrid.getTileCenter(tile.getGridIndex()), true);

        // get distance from viewer
        double z = 0;
        OPoint3D d0 = tileCenter;
        // d1 is derived before d0 is transformed in place, so the offset is one cell height along
        // model z. Both points then pass through the same transforms, and their distance is that
        // height in view units.
        OPoint3D d1 = d0.move(0, 0, tileGrid.getCellSizeZ());

        // transform (project) to viewer space:
        if (modelTransform != null)
        { modelTransform.transform(d0, d0); }
        viewProjection.worldToView(d0, d0);
        // The distance of the projected center from the viewer selects the pixel size used for
        // this tile.
        z = d0.getLength();

        // transform the point raised by one cell
        if (modelTransform != null)
        { modelTransform.transform(d1, d1); }
        viewProjection.worldToView(d1, d1);

        // return the distance and the projected size
        double projectedVoxelSizeInPixels = d1.getDistance(d0);
        return new Point2D.Double(z, projectedVoxelSizeInPixels);
    }

    /**
     * Returns the voxel size (in pixels) for a given tile, which is compared
     * with the maximum pixels per voxel (by default 2 pixels).
     */
    public final double getTileVoxelSizeInViewPixels(int levelIndex,
                                                     Grid3D tileGrid,
                                                     TileIndex tile)
    {
        // retrieve voxel size
        Point2D.Double dist_size = getTileViewDistanceAndSize(levelIndex, tileGrid, tile);

        // projected voxel size in world coordinates
        double z = dist_size.x;
        // For example, a cell side projected to 6.4 units divided by 64 gives 0.1. At a pixel size
        // of 0.05 at distance z, that is 2 pixels per voxel.
        double projectedVoxelSizeInWorld = dist_size.y / voxelCountPerTileSide;

        // project voxel size in pixels on screen
        double projectedVoxelSizeInPixels =
                projectedVoxelSizeInWorld /
                viewProjection.getRaster().getPixelSizeAtDistance(z);
        return projectedVoxelSizeInPixels;
    }
}
