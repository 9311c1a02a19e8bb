package com.torvibex.orbitx.driver.ovt;

import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;

import java.util.ArrayList;

/**
 * The blocks of a model of an OVT file, looked up by index, by bounds or by view.
 */
final class BlockSpatialIndex {

    private final BlockDefinition[] blocks;

    BlockSpatialIndex(BlockDefinition[] blocks) {
        this.blocks = blocks;
    }

    /** @return All blocks, in file order */
    BlockDefinition[] a() {
        return blocks.clone();
    }

    /** @return Number of blocks */
    int b() {
        return blocks.length;
    }

    /** @return The block of an index */
    BlockDefinition a(int index) {
        return blocks[index];
    }

    /**
     * @param indexes Block indexes
     * @return The blocks of the indexes
     */
    BlockDefinition[] a(int[] indexes) {
        BlockDefinition[] result = new BlockDefinition[indexes.length];
        for (int i = 0; i < indexes.length; i++)
            result[i] = blocks[indexes[i]];
        return result;
    }

    /**
     * @param bounds Bounds to look up
     * @return The blocks whose bounds overlap them in X and Y; blocks without bounds never do
     */
    BlockDefinition[] a(SpatialBounds bounds) {
        ArrayList<BlockDefinition> found = new ArrayList<BlockDefinition>();
        for (BlockDefinition block : blocks) {
            SpatialBounds blockBounds = block.g();
            if (blockBounds.isValid() && bounds.hasOverlap2D(blockBounds))
                found.add(block);
        }
        return found.toArray(new BlockDefinition[0]);
    }

    /**
     * Looks up the blocks in the fetch area of a view. The bounds of a model without Z are put at
     * the default Z of the view.
     *
     * @param crs CRS of the model
     * @param model Definition of the model
     * @param view The view
     * @return The blocks in its fetch area
     */
    BlockDefinition[] a(String crs, ModelDefinition model, ViewDefinition view) {
        boolean hasZ = model.getCoordinateModel().hasComponentZ();
        ArrayList<BlockDefinition> found = new ArrayList<BlockDefinition>();
        for (BlockDefinition block : blocks) {
            SpatialBounds blockBounds = block.g();
            if (blockBounds.isValid() && !hasZ)
                blockBounds.setMinMaxZ(view.getDefaultZ(), view.getDefaultZ());
            if (view.isInsideFetchArea(crs, blockBounds))
                found.add(block);
        }
        return found.toArray(new BlockDefinition[0]);
    }

    /**
     * @param blocks Blocks
     * @param others Other blocks of the same model
     * @return The blocks of the first list also in the second, in the order of the first
     */
    static BlockDefinition[] a(BlockDefinition[] blocks, BlockDefinition[] others) {
        ArrayList<BlockDefinition> common = new ArrayList<BlockDefinition>();
        for (BlockDefinition block : blocks) {
            for (BlockDefinition other : others) {
                if (other.a() == block.a()) {
                    common.add(block);
                    break;
                }
            }
        }
        return common.toArray(new BlockDefinition[0]);
    }
}
