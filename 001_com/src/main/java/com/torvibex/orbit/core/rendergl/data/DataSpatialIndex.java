package com.torvibex.orbit.core.rendergl.data;

import com.torvibex.orbit.core.geom.OBounds3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.graphics.GLMatrix;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Selects the blocks of a hierarchical data model to show in a view: a visible block whose
 * geometric error covers more pixels than the limit is refined into its children once they are all
 * loaded; children still loading are requested and the parent is shown meanwhile.
 */
public final class DataSpatialIndex {

    /** The geometric error, in pixels, above which a block is refined. */
    private static final double MAX_PIXEL_ERROR = 16.0;

    private final DataModelBlock root;
    private final Comparator<DataModelBlock> visibleOrder;

    /**
     * Create an index.
     * @param root The root block
     * @param visibleOrder The order of the visible blocks, or null to keep the traversal order
     */
    public DataSpatialIndex(DataModelBlock root, Comparator<DataModelBlock> visibleOrder) {
        this.root = root;
        this.visibleOrder = visibleOrder;
    }

    /**
     * Collect the blocks to show in a view and the blocks to load.
     * @param request The view request
     * @param loadingBlocks Receives the blocks whose content must be loaded
     * @param visibleBlocks Receives the blocks to show
     */
    public void renderView3D(ViewRequest request, ArrayList<DataModelBlock> loadingBlocks, ArrayList<DataModelBlock> visibleBlocks) {
        GLMatrix transform = (request.dataTransform == null) ? null : GLMatrix.fromTransform(request.dataTransform);
        collect(root, request, transform, loadingBlocks, visibleBlocks);
        if (visibleOrder != null)
            visibleBlocks.sort(visibleOrder);
    }

    private void collect(DataModelBlock block, ViewRequest request, GLMatrix transform, ArrayList<DataModelBlock> loadingBlocks, ArrayList<DataModelBlock> visibleBlocks) {
        if (block.getSpatialBounds() == null || !block.getSpatialBounds().isValid())
            return;
        OBounds3D bounds = OBounds3D.fromBounds(block.getSpatialBounds());
        if (!ViewRenderManager.isBoxVisible(request.projection, request.viewDepth, bounds, request.dataTransform))
            return;
        block.setAccessTime(request.frameTime);
        if (!block.isContentLoaded()) {
            loadingBlocks.add(block);
            return;
        }
        // The error is measured at the block center.
        OPoint3D center = bounds.getCenter().copy(true);
        if (transform != null)
            transform.transformPoint(center);
        double distance = Math.max(1e-3, center.getDistance(request.projection.getOrigin()));
        double pixelError = block.getGeometricError() / request.projection.getRaster().getPixelSizeAtDistance(distance);
        boolean refine = pixelError > MAX_PIXEL_ERROR && block.getChildCount() > 0;
        if (refine) {
            for (int i = 0; i < block.getChildCount(); i++) {
                DataModelBlock child = block.getChildBlock(i);
                if (!child.isContentLoaded()) {
                    loadingBlocks.add(child);
                    refine = false;
                }
            }
        }
        if (!refine) {
            visibleBlocks.add(block);
            return;
        }
        for (int i = 0; i < block.getChildCount(); i++)
            collect(block.getChildBlock(i), request, transform, loadingBlocks, visibleBlocks);
    }
}
