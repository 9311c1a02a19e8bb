/*
 * Adapts a vertical grid to the vertical model interface. The CRS codes, the height conversions in
 * both directions and the text form are all delegated to the wrapped grid. The model holds no
 * state of its own beyond that grid.
 */
package com.torvibex.orbit.core.coordinate.system.vertical;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.VerticalModel;

/**
 * The vertical model of a {@link GenericVerticalGrid}.
 */
public final class GenericVertical extends VerticalModel {
    private final GenericVerticalGrid grid;

    /** Creates the model of a grid. */
    public GenericVertical(GenericVerticalGrid grid) {
        this.grid = grid;
    }

    /** Gets the grid. */
    public GenericVerticalGrid getGrid() {
        return grid;
    }

    @Override
    public int[] getHorizontalCRSCodes() {
        return grid.getHorizontalCRSCodes();
    }

    @Override
    public int[] getVerticalCRSCodes() {
        return grid.getVerticalCRSCodes();
    }

    @Override
    public double toModelHeight(CRS horizontalCRS, Coordinate coordinate) throws Exception {
        // Any exception from the grid goes to the caller unchanged, as the throws clause allows.
        return grid.toGridHeight(horizontalCRS, coordinate);
    }

    @Override
    public double fromModelHeight(CRS horizontalCRS, Coordinate coordinate) throws Exception {
        // The reverse of toModelHeight, answered by the grid's matching method for the same
        // horizontal CRS.
        return grid.fromGridHeight(horizontalCRS, coordinate);
    }

    @Override
    public String toString() {
        return "GenericVertical[" + grid.getVerticalCRS() + "]";
    }
}
