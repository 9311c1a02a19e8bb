package com.torvibex.orbitx.uif.dataseteditor.handles;

import com.torvibex.orbitx.uif.viewport.ViewportFunction;

/**
 * Marks a viewport function during which the {@link HandleBoxManager} of its group keeps
 * showing the handle boxes of the handled object, without taking mouse presses.
 */
public interface ShowsHandleBoxes extends ViewportFunction 
{
}
