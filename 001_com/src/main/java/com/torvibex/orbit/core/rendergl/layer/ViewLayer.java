package com.torvibex.orbit.core.rendergl.layer;

import com.torvibex.orbit.core.datamodel.DataContentType;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.Range;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.buffer.DepthBuffer;
import com.torvibex.orbit.core.rendergl.DataBlock;
import com.torvibex.orbit.core.rendergl.FrameDefinition;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.tool.promise.APromise;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * A layer of a 3D view. Each frame the render manager calls prepareToRender, then the render passes
 * (background, 3D, foreground 3D, 2D canvas) with the request it returned, then fillDepthBuffer with
 * the depth buffer of the frame, then doGarbageCollect.
 * The optional passes and queries do nothing unless a layer overrides them.
 */
public abstract class ViewLayer {
    /** The view depth up to which the layer is drawn. */
    private double clipDistance;
    /** Whether the layer is shown. */
    private boolean visible;
    /** Resolved with this layer: a layer is ready unless it overrides isReady. */
    private final APromise<ViewLayer> ready;

    /**
     * Create a visible layer.
     */
    protected ViewLayer() {
        this.visible = true;
        this.ready = new APromise<ViewLayer>();
        this.ready.resolve(this);
    }

    /**
     * Get the promise that resolves when the layer can render.
     */
    public APromise<ViewLayer> isReady() {
        return ready;
    }

    /**
     * Check if the layer is shown.
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Show or hide the layer.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * @return the CRS of the layer's data as it is drawn: by default that of its data bounds.
     */
    public String getFileCRS() {
        CRSSpatialBounds bounds = getDataBounds();
        return (bounds == null) ? null : bounds.getCRS();
    }

    /**
     * @return the CRS of the layer's file before any replacement (by default the drawn CRS).
     */
    public String getOriginalFileCRS() {
        return getFileCRS();
    }

    /**
     * @return the view depth up to which the layer is drawn (0 for the render mode's depth).
     */
    public double getClipDistance() {
        return clipDistance;
    }

    /**
     * @param clipDistance the view depth up to which the layer is drawn (0 for the render mode's depth).
     */
    public void setClipDistance(double clipDistance) {
        this.clipDistance = clipDistance;
    }

    /**
     * Get the name of the resource shown by the layer.
     */
    public abstract String getResourceName();

    /**
     * Get the type of data shown by the layer.
     */
    public abstract DataContentType getDataContentType();

    /**
     * Get the bounds of the layer data.
     */
    public abstract CRSSpatialBounds getDataBounds();

    /**
     * Get the loaded data blocks (none unless overridden).
     */
    public ArrayList<DataBlock> getDataBlocks() {
        return new ArrayList<DataBlock>();
    }

    /**
     * Get the size in bytes of the loaded data blocks.
     */
    public long getDataLoadSize() {
        long size = 0;
        for (DataBlock block : getDataBlocks())
            size += block.getBlockDataSize();
        return size;
    }

    /**
     * Prepare the rendering of a frame.
     * @param frameDefinition The frame
     * @param g The graphics
     * @param viewRenderManager The render manager
     * @param view The view
     * @param parentTransform The placement of the layer, or null
     * @return The request passed to the render passes
     */
    public abstract RenderRequest prepareToRender(FrameDefinition frameDefinition, GLGraphics g, ViewRenderManager viewRenderManager, ViewDefinition view, Transform3D parentTransform);

    /**
     * Render in the background pass (layers drawn behind all others; none unless overridden).
     */
    public void renderBackground3D(GLGraphics g, ViewRenderManager viewRenderManager, RenderRequest request) {
        return;
    }

    /**
     * Render in the 3D pass.
     */
    public abstract void render3D(GLGraphics g, ViewRenderManager viewRenderManager, RenderRequest request);

    /**
     * Render in the 3D foreground pass (none unless overridden).
     */
    public void renderForeground3D(GLGraphics g, ViewRenderManager viewRenderManager, RenderRequest request) {
        return;
    }

    /**
     * Render on the 2D canvas over the 3D passes (none unless overridden).
     */
    public void render2D(Graphics2D canvas, ViewRenderManager viewRenderManager, RenderRequest request) {
        return;
    }

    /**
     * Release the data kept between frames.
     */
    public abstract void doGarbageCollect(ViewRenderManager viewRenderManager);

    /**
     * Release the graphics resources after the graphics context was lost (none unless overridden).
     */
    public void resetGL(GLGraphics g) {
        return;
    }

    /**
     * Close the layer and release its graphics resources; g may be null when no frame was drawn.
     */
    public void close(GLGraphics g) {
        resetGL(g);
    }

    /**
     * Write the layer depths to a CPU depth buffer (none unless overridden).
     */
    public void fillDepthBuffer(RenderRequest request, DepthBuffer depthBuffer) {
        return;
    }

    /**
     * Add the Z range of the data around an XY position (none unless overridden).
     */
    public void addZRangeXY(RenderRequest request, double preferCenterX, double preferCenterY, double xyRadius, Range zRange) {
        return;
    }

    /**
     * Add the surface normals at a screen position (none unless overridden).
     */
    public void getObjectNormals(RenderRequest request, int x, int y, ArrayList<OLine3D> normals) {
        return;
    }

    /**
     * Find the objects inside a normalized device rectangle (none unless overridden).
     */
    public ArrayList<DataSetObject> findObjects(RenderRequest request, Rectangle ndcRect) {
        return new ArrayList<DataSetObject>();
    }
}
