/*
 * Finds which blocks of one model in a vector dataset overlap a query area or sphere. Block bounds
 * are read once and converted from the resource CRS to the object CRS. The block centres then feed
 * a point index, and its node bounds and object counts are rebuilt bottom-up from the full block
 * bounds. Queries walk the index, skip nodes whose bounds miss the query, and test each block in
 * the leaves that remain. When the model has no blocks the index stays null, and queries instead
 * ask the dataset for candidates by bounding box and filter them the same way.
 */
package com.torvibex.orbit.core.rendergl.vector;

import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OBounds2D;
import com.torvibex.orbit.core.geom.OBounds3D;
import com.torvibex.orbit.core.geom.Sphere;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.index.PointObject;
import com.torvibex.orbit.core.object.spatial.index.PointSpatialIndex;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.tool.spatial.area.Areas;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

final class SpatialIndex {
    private VectorDataSet dataSet;

    private long modelId;

    private DataSetBlock[] blocks;

    private PointSpatialIndex index;

    /**
     * Builds one DataSetBlock per name, in list order, so array positions match the positions of
     * the names. A block with no stored bounds gets an empty SpatialBounds, and each objectCount
     * starts at 0.
     */
    private static DataSetBlock[] createBlocks(VectorDataSet dataSet, long modelId, ArrayList<String> blockNames) throws Exception {
        // A null transform skips conversion, so the bounds stay exactly as the dataset returned
        // them.
        CRSTransform transform = CRSTransform.isNeeded(dataSet.getResourceCRS(), dataSet.getObjectCRS());

        DataSetBlock[] blocks = new DataSetBlock[blockNames.size()];

        for (int i = 0; i < blocks.length; i++) {
            String blockName = blockNames.get(i);

            SpatialBounds bounds = dataSet.getDataSet().getModelBlockBounds(modelId, blockName);
            if (bounds == null) {
                bounds = new SpatialBounds();
            }
            if (transform != null) {
                bounds = bounds.transformTo(transform, false);
            }

            DataSetBlock block = new DataSetBlock();
            block.name = blockName;
            block.bounds = bounds;
            block.objectCount = 0;

            blocks[i] = block;
        }

        return blocks;
    }

    /**
     * Lists the model's blocks with no view and no bounds filter, then builds the index from all
     * of them. Any exception from the dataset reaches the caller.
     */
    static SpatialIndex create(VectorDataSet dataSet, long modelId) throws Exception {
        Message.print("SpatialIndex", "Reading blocks of model " + modelId + " in dataset '" + dataSet.getDataSet().getDataSetName() + "'");
        // read blocks and get their bounds
        ArrayList<String> blockNames = dataSet.getDataSet().listModelBlocks(modelId, null, null);
        DataSetBlock[] blocks = createBlocks(dataSet, modelId, blockNames);

        Message.print("SpatialIndex", "Indexed " + blockNames.size() + " blocks of model " + modelId + " in dataset '" + dataSet.getDataSet().getDataSetName() + "'");
        return new SpatialIndex(dataSet, modelId, blocks);
    }

    private SpatialIndex(VectorDataSet dataSet, long modelId, DataSetBlock[] blocks) {
        this.dataSet = dataSet;
        this.modelId = modelId;
        this.blocks = blocks;

        // Create spatial index
        this.index = null;
        // With zero blocks the index stays null, and both find methods fall back to querying the
        // dataset directly.
        if (blocks.length > 0) {
            Message.print("SpatialIndex", "Indexing " + blocks.length + " model blocks (CRS " + dataSet.getObjectCRS() + ")");

            ArrayList<PointObject> objects = new ArrayList<>(this.blocks.length);
            for (int i = 0; i < this.blocks.length; i++) {
                // Each block enters as a point at the centre of its 3D bounds and carries its
                // array position, so leaves can map back to blocks.
                objects.add(new PointObject(i, this.blocks[i].bounds.getCenterPoint3D()));
            }
            this.index = PointSpatialIndex.create(objects, 2);
            Message.print("SpatialIndex", "Index contains " + index.getLeafNodeCount() + " leaf nodes");
            // Node bounds built from centres alone would be too small. computeBounds widens them
            // to the full block extents, so the overlap tests do not prune blocks that reach past
            // their centre.
            computeBounds(index);
            Message.print("SpatialIndex", "Index contains " + index.getObjectCount() + " objects");
        }
    }


    /**
     * Post-order walk: each child is finished before its parent adds the child's bounds and count,
     * and leaves take bounds and counts from their blocks. For example, a leaf holding blocks with
     * counts 3 and 4 gets 7, and a parent of that leaf and a sibling with 5 gets 12.
     */
    private void computeBounds(PointSpatialIndex item) {
        OBounds3D bounds = new OBounds3D();
        long count = 0;

        if (item.getChildren() != null) {
            for (PointSpatialIndex child : item.getChildren()) {
                // Null child slots are skipped, so they add neither bounds nor count.
                if (child != null) {
                    computeBounds(child);
                    bounds.addBounds3D(child.getBounds());
                    count = Numbers.addLong(count, child.getObjectCount());
                }
            }
        }
        else {
            for (PointObject object : item.getObjects()) {
                DataSetBlock block = this.blocks[object.getIndex()];
                bounds.addBounds(block.bounds);
                count = Numbers.addLong(count, block.objectCount);
            }
        }
        item.setBounds(bounds);
        item.setObjectCount(count);
    }

    private void collectOverlappingBlocks(PointSpatialIndex item, SPart areaPart, ArrayList<DataSetBlock> retval) {
        // Prunes the whole subtree when the area misses this node's 2D bounds, which cover every
        // block below it.
        if (!Areas.isAreaPartOverlappingBox(areaPart, item.getBounds().to2D(), true)) {
            return;
        }

        if (item.getChildren() != null) {
            for (PointSpatialIndex child : item.getChildren()) {
                if (child != null) {
                    collectOverlappingBlocks(child, areaPart, retval);
                }
            }
        }
        else {
            for (PointObject object : item.getObjects()) {
                DataSetBlock block = this.blocks[object.getIndex()];
                // Now check the actual area footprint for the block
                if (Areas.isAreaPartOverlappingBox(areaPart,
                        OBounds2D.fromBounds(block.bounds), true)) {
                    retval.add(block);
                }
            }
        }
    }


    /**
     * Returns the blocks whose 2D bounds overlap the area part, and an empty list for a null part.
     * The part is first brought into the object CRS, which is the CRS of the block bounds.
     */
    final ArrayList<DataSetBlock> findBlocks(String areaCRS, SPart areaPart) throws Exception {
        ArrayList<DataSetBlock> retval = new ArrayList<>();

        if (areaPart == null) {
            // No area
            return retval;
        }

        CRSTransform transform = CRSTransform.isNeeded(areaCRS, this.dataSet.getObjectCRS());
        if (transform != null) {
            // Transforms the result of copy(true) and rebinds only the local variable.
            areaPart = areaPart.copy(true).transform(transform, false);
        }

        if (this.index != null) {
            collectOverlappingBlocks(this.index, areaPart, retval);
        }
        else {
            // Without an index, bounds in the object CRS are filled from the area's extent and
            // used as the dataset query. Only blocks near the area are read, and these are then
            // filtered by footprint.
            CRSSpatialBounds bounds = new CRSSpatialBounds(dataSet.getObjectCRS(), new SpatialBounds());
            areaPart.addBounds(bounds.getBounds());

            ArrayList<String> blockNames = dataSet.getDataSet().listModelBlocks(modelId, null, bounds);

            DataSetBlock[] candidates = createBlocks(dataSet, modelId, blockNames);

            for (DataSetBlock block : candidates) {
                // Now check the actual area footprint for the block
                if (Areas.isAreaPartOverlappingBox(areaPart,
                        OBounds2D.fromBounds(block.bounds), true)) {
                    retval.add(block);
                }
            }

            Message.print("SpatialIndex", "Filtered " + retval.size() + " footprint blocks from " + candidates.length + " bbox blocks");
        }

        return retval;
    }

    /**
     * Mirrors collectOverlappingBlocks, but tests the sphere against boxes in 2D only, so height
     * does not affect which blocks are found.
     */
    private void collectSphereBlocks(PointSpatialIndex item, Sphere sphere, ArrayList<DataSetBlock> retval) {
        OBounds3D bounds = item.getBounds();

        if (!sphere.hasBoxIntersection2D(dataSet.getObjectCRS(), bounds.to2D())) {
            return;
        }

        if (item.getChildren() != null) {
            for (PointSpatialIndex child : item.getChildren()) {
                if (child != null) {
                    collectSphereBlocks(child, sphere, retval);
                }
            }
        }
        else {
            for (PointObject object : item.getObjects()) {
                DataSetBlock block = this.blocks[object.getIndex()];

                OBounds2D b2D = OBounds2D.fromBounds(block.bounds);
                if (sphere.hasBoxIntersection2D(dataSet.getObjectCRS(), b2D)) {
                    retval.add(block);
                }
            }
        }
    }

    final ArrayList<DataSetBlock> findBlocksInSphere(Sphere sphere) throws Exception {
        ArrayList<DataSetBlock> retval = new ArrayList<>();

        if (this.index != null) {
            collectSphereBlocks(this.index, sphere, retval);
        }
        else {
            // This fallback queries the dataset with the sphere's own CRS and 3D bounds, while the
            // per-block test runs in the object CRS, as on the indexed path.
            CRSSpatialBounds bounds = new CRSSpatialBounds(sphere.getCRS(), sphere.getBounds3D().toSpatialBounds());
            ArrayList<String> blockNames = dataSet.getDataSet().listModelBlocks(modelId, null, bounds);
            DataSetBlock[] candidates = createBlocks(dataSet, modelId, blockNames);

            for (DataSetBlock block : candidates) {
                // Now check the actual area footprint for the block
                if (sphere.hasBoxIntersection2D(dataSet.getObjectCRS(), OBounds2D.fromBounds(block.bounds))) {
                    retval.add(block);
                }
            }

            Message.print("SpatialIndex", "Filtered " + retval.size() + " sphere blocks from " + candidates.length + " bbox blocks");
        }
        return retval;
    }
}
