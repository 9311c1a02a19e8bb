package com.torvibex.orbitx.gltf;

import com.torvibex.orbit.core.rendergl.graphics.BasicShader;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.graphics.GLProgram;
import com.torvibex.orbit.core.rendergl.graphics.GLShader;
import com.torvibex.orbit.core.rendergl.graphics.GLUniformLocation;

/**
 * The shader program that MeshRenderer builds for one GL context, with its uniform locations.
 * It is shared by the meshes drawn in that context.
 */
public final class MeshRenderProgram {

    /** The context of the program. */
    private final GLGraphics graphics;

    public BasicShader basicShader;
    public GLShader vertexShader;
    public GLShader fragmentShader;
    public GLProgram glProgram;

    public GLUniformLocation modeLocation;
    public GLUniformLocation mvMatrixLocation;
    public GLUniformLocation pMatrixLocation;
    public GLUniformLocation uvMatrixLocation;
    public GLUniformLocation baseColorLocation;
    public GLUniformLocation normalShadingLocation;
    public GLUniformLocation lightDirectionLocation;
    public GLUniformLocation useTextureLocation;
    public GLUniformLocation useRGBLocation;
    public GLUniformLocation textureLocation;
    public GLUniformLocation transparencyLocation;
    public GLUniformLocation maxDistanceLocation;

    /**
     * Create an empty program record for a context; MeshRenderer fills it in.
     * @param graphics the context
     */
    public MeshRenderProgram(GLGraphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Delete the program and its shaders from the context.
     */
    public void close() {
        if (glProgram != null) {
            graphics.deleteProgram(glProgram);
            glProgram = null;
        }
        if (vertexShader != null) {
            graphics.deleteShader(vertexShader);
            vertexShader = null;
        }
        if (fragmentShader != null) {
            graphics.deleteShader(fragmentShader);
            fragmentShader = null;
        }
    }
}
