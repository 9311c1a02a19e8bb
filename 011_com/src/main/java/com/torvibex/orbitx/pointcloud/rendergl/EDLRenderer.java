package com.torvibex.orbitx.pointcloud.rendergl;

import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.buffer.DepthBuffer;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.graphics.GLProgram;
import com.torvibex.orbit.core.rendergl.graphics.GLTexture;
import com.torvibex.orbit.core.rendergl.graphics.GLUniformLocation;
import com.torvibex.tool.buffers.ByteBuffer;
import com.torvibex.tool.buffers.Int8Buffer;

import java.util.ArrayList;

/**
 * Eye-dome lighting: a depth camera image of the points is made first, then each point pixel is
 * darkened by how much its neighbours in that image lie in front of it, which brings out shapes.
 * The depth camera holds the log2 view distance of each pixel in 16.8 fixed point in the RGB bytes,
 * with alpha 255 where a point was drawn.
 */
final class EDLRenderer {

    /** Texture unit of the depth camera. */
    private static final int TEXTURE_UNIT = 1;

    /** Neighbour distance in pixels. */
    private static final float RADIUS = 1.5f;

    /** Shading strength. */
    private static final float STRENGTH = 1.0f;

    /** The point cloud renderer this EDL renderer serves. */
    private final PointCloudRenderer renderer;

    private GLUniformLocation depthCameraLocation;
    private GLUniformLocation enabledLocation;
    private GLUniformLocation pixelSizeLocation;
    private GLUniformLocation radiusLocation;
    private GLUniformLocation strengthLocation;

    /** The depth camera texture (reused while the size is unchanged). */
    private GLTexture depthCamera;

    EDLRenderer(PointCloudRenderer renderer) {
        this.renderer = renderer;
    }

    /** Adds the EDL uniforms to the fragment shader. */
    static void addVariables(ArrayList<String> lines) {
        lines.add("uniform sampler2D uniform_edlDepthCamera;");
        lines.add("uniform int uniform_edlEnabled;");
        lines.add("uniform vec2 uniform_edlPixelSize;");
        lines.add("uniform float uniform_edlRadius;");
        lines.add("uniform float uniform_edlStrength;");
    }

    /** Adds the EDL functions to the fragment shader. */
    static void addMethods(ArrayList<String> lines) {
        // Encodes a view depth as log2 distance in 16.8 fixed point over RGB.
        lines.add("vec4 edlDepthToColor(float depth)");
        lines.add("{");
        lines.add("  float v = clamp(log2(max(depth,1.0e-6))+128.0,0.0,65535.0)*256.0;");
        lines.add("  float r = floor(v/65536.0);");
        lines.add("  float g = floor((v-r*65536.0)/256.0);");
        lines.add("  float b = floor(v-r*65536.0-g*256.0);");
        lines.add("  return vec4(r/255.0,g/255.0,b/255.0,1.0);");
        lines.add("}");
        lines.add("float edlColorToDepth(vec4 c)");
        lines.add("{");
        lines.add("  return (c.r*255.0*65536.0+c.g*255.0*256.0+c.b*255.0)/256.0-128.0;");
        lines.add("}");
        lines.add("float edlGetBrightness(vec2 fragCoord)");
        lines.add("{");
        lines.add("  if (uniform_edlEnabled==0) return 1.0;");
        lines.add("  vec2 uv = fragCoord*uniform_edlPixelSize;");
        lines.add("  vec4 center = texture2D(uniform_edlDepthCamera,uv);");
        lines.add("  if (center.a==0.0) return 1.0;");
        lines.add("  float d0 = edlColorToDepth(center);");
        lines.add("  float sum = 0.0;");
        lines.add("  vec2 offsets[4];");
        lines.add("  offsets[0] = vec2(1.0,0.0); offsets[1] = vec2(-1.0,0.0);");
        lines.add("  offsets[2] = vec2(0.0,1.0); offsets[3] = vec2(0.0,-1.0);");
        lines.add("  for (int i=0; i<4; i++)");
        lines.add("  {");
        lines.add("    vec4 n = texture2D(uniform_edlDepthCamera,uv+offsets[i]*uniform_edlRadius*uniform_edlPixelSize);");
        lines.add("    if (n.a>0.0) sum += max(0.0,d0-edlColorToDepth(n));");
        lines.add("  }");
        lines.add("  return exp(-uniform_edlStrength*sum);");
        lines.add("}");
    }

    /** The shader expression that gives the EDL brightness of the current fragment. */
    final String callGetBrightness() {
        return "edlGetBrightness(gl_FragCoord.xy)";
    }

    /** Fetches the uniform locations once the program is linked. */
    final void useProgram(GLGraphics graphics, GLProgram program) {
        depthCameraLocation = graphics.getUniformLocation(program, "uniform_edlDepthCamera");
        enabledLocation = graphics.getUniformLocation(program, "uniform_edlEnabled");
        pixelSizeLocation = graphics.getUniformLocation(program, "uniform_edlPixelSize");
        radiusLocation = graphics.getUniformLocation(program, "uniform_edlRadius");
        strengthLocation = graphics.getUniformLocation(program, "uniform_edlStrength");
    }

    /** Sets the EDL uniforms and binds the depth camera (EDL is off when it is null). */
    final void setVariables(GLGraphics graphics, ViewProjection projection, GLTexture depthCamera) {
        graphics.uniform1i(enabledLocation, depthCamera == null ? 0 : 1);
        graphics.uniform1f(radiusLocation, RADIUS);
        graphics.uniform1f(strengthLocation, STRENGTH);
        if (depthCamera != null) {
            graphics.activeTexture(TEXTURE_UNIT);
            graphics.bindTexture(GLGraphics.TEXTURE_2D, depthCamera);
            graphics.activeTexture(0);
            graphics.uniform1i(depthCameraLocation, TEXTURE_UNIT);
            graphics.uniform2f(pixelSizeLocation, 1.0f / depthCamera.getWidth(), 1.0f / depthCamera.getHeight());
        }
    }

    /**
     * Makes the depth camera of the points of the request: the nearest point of each pixel of
     * the render target, encoded as described above.
     */
    final GLTexture renderDepthCamera(GLGraphics graphics, ViewRenderManager renderManager,
                                      PointCloudRenderRequest request, PointCloudDataModel dataModel) {
        int width = graphics.getWidth();
        int height = graphics.getHeight();
        DepthBuffer depthBuffer = new DepthBuffer(new float[width * height], width, height);
        PointCloudRenderer.accumulateDepth(dataModel.getObjectPool().getPackingFormat(), request, depthBuffer);

        // Encode the (squared) depths.
        ByteBuffer texels = new ByteBuffer(width * height * 4);
        Int8Buffer bytes = new Int8Buffer(texels, 0, texels.size());
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double squared = depthBuffer.getDepth(x, y);
                int i = 4 * (y * width + x);
                if (squared <= 0.0) continue;
                double log = 0.5 * Math.log(squared) / Math.log(2.0) + 128.0;
                int v = (int) Math.round(Math.max(0.0, Math.min(65535.0, log)) * 256.0);
                bytes.set(i, (v >> 16) & 0xff);
                bytes.set(i + 1, (v >> 8) & 0xff);
                bytes.set(i + 2, v & 0xff);
                bytes.set(i + 3, 0xff);
            }
        }
        if (depthCamera == null || depthCamera.isClosed() || depthCamera.getWidth() != width
                || depthCamera.getHeight() != height) {
            if (depthCamera != null) graphics.deleteTexture(depthCamera);
            depthCamera = graphics.createTexture("PointCloudDepthCamera", width, height, 4);
        }
        graphics.activeTexture(TEXTURE_UNIT);
        graphics.bindTexture(GLGraphics.TEXTURE_2D, depthCamera);
        graphics.texImage2D(GLGraphics.TEXTURE_2D, 0, GLGraphics.RGBA, width, height, 0, GLGraphics.RGBA,
                            GLGraphics.UNSIGNED_BYTE, bytes);
        graphics.activeTexture(0);
        return depthCamera;
    }

    /** Forgets the GL state (after a context reset). */
    final void reset() {
        depthCamera = null;
        depthCameraLocation = null;
        enabledLocation = null;
        pixelSizeLocation = null;
        radiusLocation = null;
        strengthLocation = null;
    }
}
