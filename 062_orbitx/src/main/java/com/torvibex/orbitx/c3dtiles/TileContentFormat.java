package com.torvibex.orbitx.c3dtiles;

import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbitx.gltf.GLTFRenderer;

/**
 * The loaded content of a tile (a b3dm, pnts or glTF model) with its renderer.
 */
public abstract class TileContentFormat {

    /**
     * Release the content and its GL objects.
     * @param g the graphic context that holds the GL objects
     */
    public abstract void close(GLGraphics g);

    /**
     * Forget the GL objects of a context that is no longer valid.
     * @param g the graphic context
     */
    public abstract void resetGL(GLGraphics g);

    /**
     * True when the content can be rendered.
     */
    public abstract boolean canRender();

    /**
     * Get the renderer of the content, or null.
     */
    public abstract GLTFRenderer getGLTFRenderer();

    /**
     * True once the content has finished loading its data (such as texture images).
     */
    public abstract boolean isContentReady();
}
