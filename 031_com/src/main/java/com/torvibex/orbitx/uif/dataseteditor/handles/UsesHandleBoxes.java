package com.torvibex.orbitx.uif.dataseteditor.handles;

import com.torvibex.orbitx.uif.viewport.ViewportFunction;

/**
 * Marks a viewport function that edits through the handle boxes of the
 * {@link HandleBoxManager} of its group: the boxes are shown while it is active, and a press
 * beside them goes to the default (selection) function.
 */
public interface UsesHandleBoxes extends ViewportFunction 
{
}
