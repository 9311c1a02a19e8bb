package com.torvibex.orbit.core.rendergl.vector;

import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.rendergl.layer.RenderRequest;

import java.util.ArrayList;

/**
 * The render request of a vector layer: it adds the data sets drawn in the frame and the canvas
 * render manager, which object selection and hotspots use.
 */
final class VectorRenderRequest extends RenderRequest {

    /** The data sets of the blocks drawn in the frame. */
    ArrayList<MemoryDataSet> dataSets;
    /** The render manager of the last canvas rendering, or null. */
    RenderManager renderManager;

    VectorRenderRequest() {
        this.dataSets = new ArrayList<MemoryDataSet>();
        this.renderManager = null;
    }
}
