package com.torvibex.orbit.core.rendergl.image;

import java.util.Comparator;

/**
 * Orders image blocks by level.
 */
public final class ImageBlockLevelSorter implements Comparator<ImageBlock> {

    /** Coarse (high) levels first, so finer blocks are drawn over them. */
    private final boolean coarseFirst;

    /**
     * @param coarseFirst True for coarse (high) levels first, false for fine levels first
     */
    public ImageBlockLevelSorter(boolean coarseFirst) {
        this.coarseFirst = coarseFirst;
    }

    @Override
    public int compare(ImageBlock a, ImageBlock b) {
        return coarseFirst ? Integer.compare(b.getLevel(), a.getLevel()) : Integer.compare(a.getLevel(), b.getLevel());
    }
}
