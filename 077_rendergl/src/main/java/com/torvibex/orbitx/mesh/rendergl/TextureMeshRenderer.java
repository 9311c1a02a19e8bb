package com.torvibex.orbitx.mesh.rendergl;

import com.torvibex.orbit.core.geom.OBounds3D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.OTriangle3D;
import com.torvibex.orbit.core.geom.Range;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.buffer.DepthBuffer;
import com.torvibex.orbit.core.rendergl.BufferedDataBlock;
import com.torvibex.orbit.core.rendergl.DataBlock;
import com.torvibex.orbit.core.rendergl.FrameDefinition;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.graphics.BasicShader;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.graphics.GLMatrix;
import com.torvibex.orbit.core.rendergl.graphics.GLProgram;
import com.torvibex.orbit.core.rendergl.graphics.GLShader;
import com.torvibex.orbit.core.rendergl.graphics.GLUniformLocation;
import com.torvibex.orbit.core.rendergl.graphics.Textures;
import com.torvibex.orbit.core.rendergl.image.ImageTexture;
import com.torvibex.orbit.core.rendergl.layer.ObjectBlock;
import com.torvibex.orbit.core.rendergl.layer.ObjectFormat;
import com.torvibex.orbit.core.rendergl.layer.RenderRequest;
import com.torvibex.orbit.core.rendergl.mesh.TexturePoint;
import com.torvibex.orbit.core.rendergl.mesh.TextureTriangle;
import com.torvibex.tool.buffers.ByteBuffer;
import com.torvibex.tool.buffers.Float32Buffer;
import com.torvibex.tool.buffers.Int8Buffer;
import com.torvibex.tool.message.Message;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Renders the object pool of a triangle mesh layer: blocks of triangles whose vertices carry a
 * position (relative to the pool origin), and optionally a normal, a texture position and an RGBA
 * color. With an image texture the triangles are drawn with the image, else with the vertex
 * colors; normals shade them against the light direction of the view.
 */
public final class TextureMeshRenderer {

    /** The object format of the blocks created here: triangles with XY, Z, normal, texture position and RGBA color. */
    private static final int OBJECT_FORMAT = ObjectFormat.TYPE_TRIANGLE | ObjectFormat.ATTR_POS_XY | ObjectFormat.ATTR_POS_Z
        | ObjectFormat.ATTR_POS_NORMAL | ObjectFormat.ATTR_POS_TEXTURE | ObjectFormat.ATTR_COLOR_RGBA;

    /** The vertex attribute order of the object formats, with the byte size of each attribute. */
    private static final int[][] ATTRIBUTE_SIZES = {
        {ObjectFormat.ATTR_POS_XY, 8}, {ObjectFormat.ATTR_POS_Z, 4}, {ObjectFormat.ATTR_POS_NORMAL, 12},
        {ObjectFormat.ATTR_POS_TEXTURE, 8}, {ObjectFormat.ATTR_COLOR_RGBA, 4}, {ObjectFormat.ATTR_INTENSITY, 4},
        {ObjectFormat.ATTR_TIME, 4}, {ObjectFormat.ATTR_OBJECT_INDEX, 4}, {ObjectFormat.ATTR_SYMBOL_INDEX, 4},
        {ObjectFormat.ATTR_CLASSIFICATION, 4}};

    /* Attribute locations. */
    private static final int LOCATION_POSITION = 0;
    private static final int LOCATION_NORMAL = 1;
    private static final int LOCATION_TEXTURE = 2;
    private static final int LOCATION_COLOR = 3;

    /** The light direction when the view has none. */
    private static final OPoint3D DEFAULT_LIGHT_DIRECTION = new OPoint3D(-0.57735, 0.57735, 0.0, false);

    /** The shader program of one graphics context. */
    private static final class MeshProgram {
        GLProgram glProgram;
        GLShader vertexShader;
        GLShader fragmentShader;
        BasicShader basicShader;
        GLUniformLocation mvMatrixLocation;
        GLUniformLocation pMatrixLocation;
        GLUniformLocation useTextureLocation;
        GLUniformLocation textureLocation;
        GLUniformLocation normalShadingLocation;
        GLUniformLocation lightDirectionLocation;
    }

    /** The programs by graphics instance. */
    private final HashMap<Integer, MeshProgram> programs;
    /** The frame time of the last prepared frame. */
    private double frameTime;

    /**
     * Create a renderer.
     */
    public TextureMeshRenderer() {
        this.programs = new HashMap<Integer, MeshProgram>();
        this.frameTime = 0.0;
    }

    /* Object blocks. */

    /**
     * Get the byte offset of an attribute in a vertex of an object format.
     * @return The offset, -1 when the format does not have the attribute
     */
    static int getAttributeOffset(int objectFormat, int attribute) {
        int offset = 0;
        for (int[] attributeSize : ATTRIBUTE_SIZES) {
            boolean has = ObjectFormat.hasAttribute(objectFormat, attributeSize[0]);
            if (attributeSize[0] == attribute)
                return has ? offset : -1;
            if (has)
                offset += attributeSize[1];
        }
        return -1;
    }

    /**
     * Pack texture triangles in an object block: per vertex the position relative to the origin,
     * the normal (the face normal when the vertex has none), the texture position ((0,0) when the
     * vertex has none) and the RGBA color.
     * @param id The block identifier
     * @param triangles The triangles
     * @param origin The pool origin
     * @return The block, with the bounds of the triangles relative to the origin
     */
    public static ObjectBlock createObjectBlock(int id, ArrayList<TextureTriangle> triangles, OPoint3D origin) {
        int vertexSize = ObjectFormat.getVertexSize(OBJECT_FORMAT);
        int objectSize = ObjectFormat.getObjectSize(OBJECT_FORMAT);
        int normalOffset = getAttributeOffset(OBJECT_FORMAT, ObjectFormat.ATTR_POS_NORMAL);
        int textureOffset = getAttributeOffset(OBJECT_FORMAT, ObjectFormat.ATTR_POS_TEXTURE);
        int colorOffset = getAttributeOffset(OBJECT_FORMAT, ObjectFormat.ATTR_COLOR_RGBA);
        ByteBuffer data = new ByteBuffer(triangles.size() * objectSize);
        Float32Buffer floats = new Float32Buffer(data, 0, triangles.size() * objectSize / 4);
        Int8Buffer bytes = new Int8Buffer(data, 0, triangles.size() * objectSize);
        OBounds3D bounds = new OBounds3D();
        for (int t = 0; t < triangles.size(); t++) {
            TextureTriangle triangle = triangles.get(t);
            TexturePoint[] points = {triangle.getPoint0(), triangle.getPoint1(), triangle.getPoint2()};
            OPoint3D faceNormal = TextureTriangleFileReader.getFaceNormal(points[0].getPosition(), points[1].getPosition(), points[2].getPosition());
            for (int k = 0; k < 3; k++) {
                int base = (t * 3 + k) * vertexSize;
                OPoint3D p = points[k].getPosition();
                double x = p.getX() - origin.getX(), y = p.getY() - origin.getY(), z = p.getZ() - origin.getZ();
                floats.set(base / 4, (float)x);
                floats.set(base / 4 + 1, (float)y);
                floats.set(base / 4 + 2, (float)z);
                bounds.addXYZ(x, y, z);
                OPoint3D normal = (points[k].getNormal() == null) ? faceNormal : points[k].getNormal();
                floats.set((base + normalOffset) / 4, (float)normal.getX());
                floats.set((base + normalOffset) / 4 + 1, (float)normal.getY());
                floats.set((base + normalOffset) / 4 + 2, (float)normal.getZ());
                OPoint2D uv = points[k].getTexturePosition();
                floats.set((base + textureOffset) / 4, (uv == null) ? 0f : (float)uv.getX());
                floats.set((base + textureOffset) / 4 + 1, (uv == null) ? 0f : (float)uv.getY());
                /* ARGB to the R, G, B, A bytes. */
                int argb = points[k].getColor();
                bytes.set(base + colorOffset, argb >> 16);
                bytes.set(base + colorOffset + 1, argb >> 8);
                bytes.set(base + colorOffset + 2, argb);
                bytes.set(base + colorOffset + 3, argb >>> 24);
            }
        }
        return new ObjectBlock(id, triangles.size(), data, bounds);
    }

    /* Rendering. */

    /**
     * Prepare a frame: the blocks of the request pool that the view sees become the request
     * blocks, and their distances the depth range of the request.
     */
    public void prepareToRender(FrameDefinition frameDefinition, GLGraphics g, ViewRenderManager viewRenderManager, RenderRequest request) {
        this.frameTime = frameDefinition.frameTime;
        request.objectBlocks = new ArrayList<DataBlock>();
        if (request.objectPool == null || request.view == null)
            return;
        ViewProjection projection = request.view.getProjection();
        request.viewMatrix = ViewRenderManager.createViewMatrix(projection);
        request.modelMatrix = ViewRenderManager.createModelMatrix(request.objectPool, projection);
        Transform3D modelTransform = request.modelMatrix.toTransform();
        OBounds3D visibleBounds = new OBounds3D();
        for (DataBlock dataBlock : request.objectPool.listDataBlocks()) {
            ObjectBlock block = (ObjectBlock)dataBlock;
            if (block.isClosed() || block.getObjectCount() == 0)
                continue;
            if (!ViewRenderManager.isBoxVisible(projection, 0.0, block.getObjectBounds(), modelTransform))
                continue;
            block.setAccessTime(frameTime);
            request.objectBlocks.add(block);
            visibleBounds.addBounds3D(request.modelMatrix.transformBounds(block.getObjectBounds()));
        }
        /* A margin keeps the triangles at the nearest and farthest distance of their bounds. */
        if (visibleBounds.isValid()) {
            Range nearFar = Range.getNearFarRangeZ(visibleBounds, 0, 0.0, request.view);
            request.customNearFar = Range.create(nearFar.getMin() * 0.9, nearFar.getMax() * 1.1);
        }
    }

    /**
     * Create the shader program of a graphics context (once).
     */
    private MeshProgram getProgram(GLGraphics g) {
        MeshProgram program = programs.get(g.getInstanceId());
        if (program != null)
            return program;
        program = new MeshProgram();
        program.basicShader = new BasicShader(g);
        program.vertexShader = g.createShader(GLGraphics.VERTEX_SHADER);
        program.fragmentShader = g.createShader(GLGraphics.FRAGMENT_SHADER);

        /* Vertex shader: view position, normal, texture position and color. */
        ArrayList<String> v = new ArrayList<String>();
        v.add("#if __VERSION__ >= 130");
        v.add("  #define attribute in");
        v.add("  #define varying out");
        v.add("#endif");
        v.add("attribute vec4 attribute_Position;");
        v.add("attribute vec3 attribute_Normal;");
        v.add("attribute vec2 attribute_TexturePosition;");
        v.add("attribute vec4 attribute_Color;");
        v.add("uniform mat4 uniform_mvMatrix;");
        v.add("uniform mat4 uniform_pMatrix;");
        v.add("uniform int uniform_normalShading;");
        v.add("varying vec3 varying_ViewNormal;");
        v.add("varying vec2 varying_TexturePosition;");
        v.add("varying vec4 varying_Color;");
        program.basicShader.addVertexVariables(v);
        program.basicShader.addVertexMethods(v);
        v.add("void main(void)");
        v.add("{");
        v.add("  vec4 viewPosition = uniform_mvMatrix*attribute_Position;");
        v.add("  gl_Position = uniform_pMatrix*viewPosition;");
        program.basicShader.updateVertexDepth(v, "viewPosition");
        v.add("  varying_ViewNormal = vec3(0.0,0.0,1.0);");
        v.add("  if (uniform_normalShading==1)");
        v.add("  {");
        v.add("    varying_ViewNormal = normalize(mat3(uniform_mvMatrix)*attribute_Normal);");
        v.add("  }");
        v.add("  varying_TexturePosition = attribute_TexturePosition;");
        v.add("  varying_Color = attribute_Color;");
        v.add("}");

        /* Fragment shader: the texture or the vertex color, shaded by the normal. */
        ArrayList<String> f = new ArrayList<String>();
        program.basicShader.addFragmentExtensions(f);
        f.add("precision highp float;");
        f.add("uniform int uniform_useTexture;");
        f.add("uniform sampler2D uniform_texture;");
        f.add("uniform int uniform_normalShading;");
        f.add("uniform vec3 uniform_lightDirection;");
        f.add("varying vec3 varying_ViewNormal;");
        f.add("varying vec2 varying_TexturePosition;");
        f.add("varying vec4 varying_Color;");
        program.basicShader.addFragmentVariables2(f);
        program.basicShader.addFragmentMethods(f);
        f.add("void main(void)");
        f.add("{");
        f.add("  vec4 color = varying_Color;");
        f.add("  if (uniform_useTexture==1)");
        f.add("  {");
        f.add("    color = texture2D(uniform_texture,varying_TexturePosition);");
        f.add("  }");
        f.add("  if (color.a==0.0) {discard;}");
        f.add("  if (uniform_normalShading==1)");
        f.add("  {");
        // The light scales the color between 0.5 (facing away) and 1.5 (facing the light).
        f.add("    float cscale = 1.0+0.5*dot(varying_ViewNormal,uniform_lightDirection);");
        f.add("    color.rgb = clamp(cscale*color.rgb,0.0,1.0);");
        f.add("  }");
        f.add("  gl_FragColor = color;");
        program.basicShader.updateFragmentDepth(f);
        f.add("}");
        g.compileShaders(program.vertexShader, v, program.fragmentShader, f);

        /* Link the program and find its uniforms. */
        program.glProgram = g.createProgram();
        g.attachShader(program.glProgram, program.vertexShader);
        g.attachShader(program.glProgram, program.fragmentShader);
        g.bindAttribLocation(program.glProgram, LOCATION_POSITION, "attribute_Position");
        g.bindAttribLocation(program.glProgram, LOCATION_NORMAL, "attribute_Normal");
        g.bindAttribLocation(program.glProgram, LOCATION_TEXTURE, "attribute_TexturePosition");
        g.bindAttribLocation(program.glProgram, LOCATION_COLOR, "attribute_Color");
        g.linkProgram(program.glProgram);
        program.mvMatrixLocation = g.getUniformLocation(program.glProgram, "uniform_mvMatrix");
        program.pMatrixLocation = g.getUniformLocation(program.glProgram, "uniform_pMatrix");
        program.useTextureLocation = g.getUniformLocation(program.glProgram, "uniform_useTexture");
        program.textureLocation = g.getUniformLocation(program.glProgram, "uniform_texture");
        program.normalShadingLocation = g.getUniformLocation(program.glProgram, "uniform_normalShading");
        program.lightDirectionLocation = g.getUniformLocation(program.glProgram, "uniform_lightDirection");
        program.basicShader.useProgram(g, program.glProgram);
        programs.put(g.getInstanceId(), program);
        Message.print("TextureMeshRenderer", "Created texture mesh shader program");
        return program;
    }

    /**
     * Draw the blocks of a request prepared by prepareToRender.
     * @param g The graphics
     * @param viewRenderManager The render manager
     * @param request The request
     * @param imageTexture The texture of the triangles, null to draw the vertex colors
     */
    public void render(GLGraphics g, ViewRenderManager viewRenderManager, RenderRequest request, ImageTexture imageTexture) {
        if (request.objectPool == null || request.objectBlocks == null || request.objectBlocks.isEmpty())
            return;
        int format = request.objectPool.getPackingFormat();
        if (!ObjectFormat.isObjectType(format, ObjectFormat.TYPE_TRIANGLE))
            return;
        MeshProgram program = getProgram(g);
        g.useProgram(program.glProgram);

        /* Matrices and light. */
        ViewProjection projection = request.view.getProjection();
        GLMatrix modelViewMatrix = GLMatrix.multiply2(request.viewMatrix, request.modelMatrix);
        GLMatrix projectionMatrix = ViewRenderManager.createProjectionMatrix(projection, request.objectNearFar);
        g.uniformMatrix4fv(program.mvMatrixLocation, false, modelViewMatrix.getFloatElements());
        g.uniformMatrix4fv(program.pMatrixLocation, false, projectionMatrix.getFloatElements());
        OPoint3D light = (projection.getLightDirection() == null) ? DEFAULT_LIGHT_DIRECTION : projection.getLightDirection();
        g.uniform3f(program.lightDirectionLocation, (float)light.getX(), (float)light.getY(), (float)light.getZ());
        program.basicShader.setVariables(g, viewRenderManager, request);

        /* The vertex layout of the pool. */
        int vertexSize = ObjectFormat.getVertexSize(format);
        int normalOffset = getAttributeOffset(format, ObjectFormat.ATTR_POS_NORMAL);
        int textureOffset = getAttributeOffset(format, ObjectFormat.ATTR_POS_TEXTURE);
        int colorOffset = getAttributeOffset(format, ObjectFormat.ATTR_COLOR_RGBA);
        boolean useTexture = imageTexture != null && imageTexture.getTexture() != null && textureOffset >= 0;
        if (useTexture) {
            Textures.bindTexture(g, 0, imageTexture.getTexture(), false, true);
            g.uniform1i(program.textureLocation, 0);
        }
        g.uniform1i(program.useTextureLocation, useTexture ? 1 : 0);
        g.uniform1i(program.normalShadingLocation, (normalOffset >= 0) ? 1 : 0);

        /* Draw each block. */
        for (DataBlock dataBlock : request.objectBlocks) {
            ObjectBlock block = (ObjectBlock)dataBlock;
            if (block.isClosed())
                continue;
            BufferedDataBlock buffered = viewRenderManager.bufferBlock(g, block);
            int base = buffered.getGLBufferOffset();
            g.enableVertexAttribArray(LOCATION_POSITION);
            g.vertexAttribPointer(LOCATION_POSITION, 3, GLGraphics.FLOAT, false, vertexSize, base);
            if (normalOffset >= 0) {
                g.enableVertexAttribArray(LOCATION_NORMAL);
                g.vertexAttribPointer(LOCATION_NORMAL, 3, GLGraphics.FLOAT, false, vertexSize, base + normalOffset);
            }
            if (useTexture) {
                g.enableVertexAttribArray(LOCATION_TEXTURE);
                g.vertexAttribPointer(LOCATION_TEXTURE, 2, GLGraphics.FLOAT, false, vertexSize, base + textureOffset);
            }
            if (colorOffset >= 0) {
                g.enableVertexAttribArray(LOCATION_COLOR);
                g.vertexAttribPointer(LOCATION_COLOR, 4, GLGraphics.UNSIGNED_BYTE, true, vertexSize, base + colorOffset);
            }
            g.drawArrays(GLGraphics.TRIANGLES, 0, block.getObjectCount() * 3);
            request.triangleCount += block.getObjectCount();
            request.dataSize += block.getBlockDataSize();
        }

        /* Clean up, then release the program. */
        g.disableVertexAttribArray(LOCATION_POSITION);
        g.disableVertexAttribArray(LOCATION_NORMAL);
        g.disableVertexAttribArray(LOCATION_TEXTURE);
        g.disableVertexAttribArray(LOCATION_COLOR);
        g.useProgram(null);
    }

    /**
     * Forget the programs of a graphics context that is lost; they are created again on use.
     */
    public void resetGL(GLGraphics g) {
        programs.clear();
    }

    /**
     * Delete the program of a graphics context (null when no frame was drawn).
     */
    public void close(GLGraphics g) {
        if (g != null) {
            MeshProgram program = programs.get(g.getInstanceId());
            if (program != null) {
                g.deleteProgram(program.glProgram);
                g.deleteShader(program.vertexShader);
                g.deleteShader(program.fragmentShader);
            }
        }
        programs.clear();
    }

    /* Queries. */

    /**
     * Read the world positions of the corners of a triangle of a block.
     */
    private static void readTriangle(java.nio.ByteBuffer data, int triangle, int vertexSize, GLMatrix modelMatrix, OPoint3D[] corners) {
        for (int k = 0; k < 3; k++) {
            int base = (triangle * 3 + k) * vertexSize;
            corners[k].setXYZ(data.getFloat(base), data.getFloat(base + 4), data.getFloat(base + 8));
            modelMatrix.transformPoint(corners[k]);
        }
    }

    /**
     * Get the point of a ray in front of its start where it crosses a triangle, or null.
     */
    private static OPoint3D getHit(OLine3D ray, OPoint3D[] corners) {
        OLine3D hit = OTriangle3D.getTriangleIntersection(ray, corners[0], corners[1], corners[2]);
        if (hit == null)
            return null;
        OPoint3D point = hit.getPoint0();
        if (point.subtract(ray.getPoint0()).dotProduct(ray.getPoint1().subtract(ray.getPoint0())) < 0.0)
            return null;
        return point;
    }

    private static OPoint3D[] createCorners() {
        return new OPoint3D[] {OPoint3D.create(), OPoint3D.create(), OPoint3D.create()};
    }

    /**
     * Write the depths (squared view distances) of the triangles of a request to a depth buffer.
     * Each pixel of the buffer that a triangle covers gets the distance where the pixel ray meets
     * the triangle, when it is the nearest.
     */
    public static void fillDepthBuffer(RenderRequest request, DepthBuffer depthBuffer) {
        if (request.objectPool == null || request.objectBlocks == null || request.modelMatrix == null)
            return;
        int format = request.objectPool.getPackingFormat();
        if (!ObjectFormat.isObjectType(format, ObjectFormat.TYPE_TRIANGLE))
            return;
        ViewProjection projection = request.view.getProjection();
        Rectangle depthRect = new Rectangle(depthBuffer.getOffsetX(), depthBuffer.getOffsetY(), depthBuffer.getWidth(), depthBuffer.getHeight());
        int vertexSize = ObjectFormat.getVertexSize(format);
        OPoint3D[] corners = createCorners();
        OPoint3D pixel = OPoint3D.create();
        OPoint3D view = OPoint3D.create();
        OLine3D ray = OLine3D.create();
        for (DataBlock dataBlock : request.objectBlocks) {
            ObjectBlock block = (ObjectBlock)dataBlock;
            if (block.isClosed())
                continue;
            if (!projection.isVisible(request.modelMatrix.transformBounds(block.getObjectBounds()), depthRect))
                continue;
            java.nio.ByteBuffer data = GLGraphics.toNioBuffer(block.getBlockData());
            for (int t = 0; t < block.getObjectCount(); t++) {
                readTriangle(data, t, vertexSize, request.modelMatrix, corners);
                /* The pixel area of the triangle; the whole buffer when a corner does not project. */
                Rectangle area = null;
                for (OPoint3D corner : corners) {
                    if (!projection.worldToPixel(corner, pixel)) {
                        area = depthRect;
                        break;
                    }
                    Rectangle p = new Rectangle((int)Math.floor(pixel.getX()), (int)Math.floor(pixel.getY()), 1, 1);
                    area = (area == null) ? p : area.union(p);
                }
                area = area.intersection(depthRect);
                for (int y = area.y; y < area.y + area.height; y++) {
                    for (int x = area.x; x < area.x + area.width; x++) {
                        projection.pixelToWorld(x + 0.5, y + 0.5, ray);
                        OPoint3D hit = getHit(ray, corners);
                        if (hit == null)
                            continue;
                        projection.worldToView(hit, view);
                        depthBuffer.addDepth(x, y, view.getSquaredLength());
                    }
                }
            }
        }
    }

    /**
     * Add the normals of the triangles of a request that the ray of a pixel crosses: each a line
     * from the crossing point, one unit along the triangle normal.
     */
    public static void getObjectNormals(RenderRequest request, int x, int y, ArrayList<OLine3D> normals) {
        if (request.objectPool == null || request.objectBlocks == null || request.modelMatrix == null)
            return;
        int format = request.objectPool.getPackingFormat();
        if (!ObjectFormat.isObjectType(format, ObjectFormat.TYPE_TRIANGLE))
            return;
        OLine3D pixelLine = OLine3D.create();
        request.view.getProjection().pixelToWorld(x, y, pixelLine);
        /* The ray is limited to a finite segment for the box tests. */
        OLine3D ray = new OLine3D(pixelLine.getPoint0(), pixelLine.getPointAtDistance(100000.0), false);
        int vertexSize = ObjectFormat.getVertexSize(format);
        OPoint3D[] corners = createCorners();
        for (DataBlock dataBlock : request.objectBlocks) {
            ObjectBlock block = (ObjectBlock)dataBlock;
            if (block.isClosed())
                continue;
            if (!request.modelMatrix.transformBounds(block.getObjectBounds()).hasIntersection(ray))
                continue;
            java.nio.ByteBuffer data = GLGraphics.toNioBuffer(block.getBlockData());
            for (int t = 0; t < block.getObjectCount(); t++) {
                readTriangle(data, t, vertexSize, request.modelMatrix, corners);
                OPoint3D hit = getHit(ray, corners);
                if (hit == null)
                    continue;
                OPoint3D normal = TextureTriangleFileReader.getFaceNormal(corners[0], corners[1], corners[2]);
                normals.add(new OLine3D(hit, hit.add(normal), false));
            }
        }
    }
}
