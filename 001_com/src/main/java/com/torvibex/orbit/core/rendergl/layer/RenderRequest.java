package com.torvibex.orbit.core.rendergl.layer;

import com.torvibex.orbit.core.geom.Range;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.support.GrayscaleColorFilter;
import com.torvibex.orbit.core.rendergl.DataBlock;
import com.torvibex.orbit.core.rendergl.FrameDefinition;
import com.torvibex.orbit.core.rendergl.graphics.GLMatrix;

import java.util.ArrayList;

/**
 * What a layer prepared for rendering one frame: the view, matrices, depth ranges, data and
 * statistics. Layers fill it in prepareToRender; the render manager adds the frame and depth range.
 */
public class RenderRequest {

    /** The view to render. */
    public ViewDefinition view;
    /** The frame this request belongs to (set by the render manager). */
    public FrameDefinition frameDefinition;
    /** The view of the frame (set by the render manager). */
    public ViewDefinition frameView;
    /** The depth range of all objects of the frame (set by the render manager). */
    public Range objectNearFar;
    /** The depth range of this layer's data, or null. */
    public Range customNearFar;
    /** World to view matrix. */
    public GLMatrix viewMatrix;
    /** Model to world matrix. */
    public GLMatrix modelMatrix;
    /** Extra placement of the model, or null. */
    public Transform3D placementTransform;
    /** The object pool, or null. */
    public ObjectPool objectPool;
    /** The blocks to render. */
    public ArrayList<DataBlock> objectBlocks;
    /** The legend modifiers, or null. */
    public ModifierSet modifiers;
    /** The color filter applied to canvas rendering, or null. */
    public GrayscaleColorFilter colorFilter;
    /** The z-mode of the objects (0 own Z, 3 fixed Z). */
    public int zMode;
    /** The Z value used by the fixed z-mode. */
    public double zValue;
    /** Whether data is still loading. */
    public boolean loadingData;
    /** Statistics: rendered data bytes, points and triangles. */
    public long dataSize;
    public long pointCount;
    public long triangleCount;

    /**
     * Create an empty request.
     */
    public RenderRequest() {
        this.objectBlocks = new ArrayList<DataBlock>();
        this.zMode = 0;
        this.zValue = 0.0;
        this.loadingData = false;
    }
}
