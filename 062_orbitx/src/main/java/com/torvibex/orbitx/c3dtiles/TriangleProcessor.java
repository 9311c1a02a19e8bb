package com.torvibex.orbitx.c3dtiles;

import com.torvibex.orbit.core.rendergl.mesh.TextureTriangle;

import java.awt.image.BufferedImage;

/**
 * Base class to process a mesh triangle by triangle.
 *
 *
 */
public class TriangleProcessor {

    /**
     * The processing of triangles is starting
     */
    public void startTriangleProcessing() throws Exception {
    }

    /**
     * The processing of triangles is stopping
     */
    public void stopTriangleProcessing() throws Exception {
    }

    /**
     * Process each mesh triangle.
     * @param triangle the triangle
     * @param textureImage the texture image of the triangle
     */
    public void processTriangle(TextureTriangle triangle, BufferedImage textureImage) throws Exception {
    }

}
