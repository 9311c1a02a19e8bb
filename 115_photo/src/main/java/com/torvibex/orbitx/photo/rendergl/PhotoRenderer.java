package com.torvibex.orbitx.photo.rendergl;

import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.graphics.GLBuffer;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.graphics.GLProgram;
import com.torvibex.orbit.core.rendergl.graphics.GLShader;
import com.torvibex.orbit.core.rendergl.graphics.GLTexture;
import com.torvibex.orbit.core.rendergl.graphics.Textures;
import com.torvibex.orbit.core.rendergl.image.ImageBlock;
import com.torvibex.orbit.core.rendergl.image.ImageTextureShaderMR;
import com.torvibex.orbit.core.rendergl.layer.RenderRequest;
import com.torvibex.orbitx.photo.photo.BufferPixelPosition;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.tool.buffers.ByteBuffer;
import com.torvibex.tool.buffers.Float32Buffer;
import com.torvibex.tool.image.tile.TiledImage;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * Draws a photo as the background of a view. The view is covered by a mesh of vertices every few
 * pixels; each vertex takes the photo image position of its view direction (through the photo
 * shader and the lens distortion shader), and the image blocks are drawn as textured triangles of
 * that mesh. A triangle overlay image and a brightness change can be drawn over the photo.
 */
public final class PhotoRenderer {
    /** View pixels between mesh vertices. */
    private static final int MESH_STEP = 16;
    /** Floats per vertex: position (x, y, z) and texture position (u, v). */
    private static final int VERTEX_FLOATS = 5;
    /** The texture unit of the blocks and the overlay. */
    private static final int TEXTURE_UNIT = 0;

    private final PhotoShaderFactory.PhotoShader photoShader;
    private final PhotoShaderFactory.LensDistortionShader lensDistortionShader;
    private final ImageTextureShaderMR textureShader;

    // GL objects, for the graphics instance glInstance
    private int glInstance;
    private GLProgram program;
    private GLShader vertexShader;
    private GLShader fragmentShader;
    private GLBuffer vertexBuffer;

    // Mesh of the prepared frame: normalized device position and image position (0..1, NaN
    // where the view direction has no photo pixel)
    private int meshColumns;
    private int meshRows;
    private double[] meshX;
    private double[] meshY;
    private double[] imageX;
    private double[] imageY;

    /**
     * @param projection The photo projection, which the shaders map.
     * @param photoShader The photo shader of the projection.
     * @param lensDistortionShader The lens distortion shader, or null.
     * @param textureShader The shader module sampling the image blocks.
     */
    public PhotoRenderer(PhotoProjection projection, PhotoShaderFactory.PhotoShader photoShader, PhotoShaderFactory.LensDistortionShader lensDistortionShader, ImageTextureShaderMR textureShader) {
        if ((projection == null) || (photoShader == null)) {
            throw new IllegalArgumentException("PhotoRenderer : No photo projection or photo shader");
        }
        this.photoShader = photoShader;
        this.lensDistortionShader = lensDistortionShader;
        this.textureShader = textureShader;
        this.glInstance = -1;
    }

    // ***************************************************************************
    // GL objects

    private void createProgram(GLGraphics gl) {
        final ArrayList<String> vertexLines = new ArrayList<>();
        vertexLines.add("attribute vec3 attribute_Position;");
        vertexLines.add("attribute vec2 attribute_TexturePosition;");
        vertexLines.add("uniform mat4 uniform_pMatrix;");
        vertexLines.add("uniform mat4 uniform_mvMatrix;");
        vertexLines.add("varying vec2 v_texturePosition;");
        vertexLines.add("void main()");
        vertexLines.add("{");
        vertexLines.add("  v_texturePosition = attribute_TexturePosition;");
        vertexLines.add("  gl_Position = uniform_pMatrix * uniform_mvMatrix * vec4(attribute_Position, 1.0);");
        vertexLines.add("}");

        final ArrayList<String> fragmentLines = new ArrayList<>();
        fragmentLines.add("precision highp float;");
        fragmentLines.add("uniform float uniform_useTexture;");
        fragmentLines.add("uniform vec4 uniform_baseColor;");
        fragmentLines.add("uniform float uniform_transparency;");
        fragmentLines.add("varying vec2 v_texturePosition;");
        textureShader.addVariables(fragmentLines);
        textureShader.addMethods(fragmentLines);
        fragmentLines.add("void main()");
        fragmentLines.add("{");
        fragmentLines.add("  vec4 color = uniform_baseColor;");
        fragmentLines.add("  if (uniform_useTexture != 0.0) {");
        // The texture position is relative to the block; the module samples image positions
        fragmentLines.add("    color = " + textureShader.callGetColor("imagemr_blockMin + v_texturePosition * (imagemr_blockMax - imagemr_blockMin)") + ";");
        fragmentLines.add("  }");
        fragmentLines.add("  gl_FragColor = vec4(color.rgb, color.a * (1.0 - uniform_transparency));");
        fragmentLines.add("}");

        vertexShader = gl.createShader(GLGraphics.VERTEX_SHADER);
        fragmentShader = gl.createShader(GLGraphics.FRAGMENT_SHADER);
        gl.compileShaders(vertexShader, vertexLines, fragmentShader, fragmentLines);
        program = gl.createProgram();
        gl.attachShader(program, vertexShader);
        gl.attachShader(program, fragmentShader);
        gl.bindAttribLocation(program, 0, "attribute_Position");
        gl.bindAttribLocation(program, 1, "attribute_TexturePosition");
        gl.linkProgram(program);
        vertexBuffer = gl.createBuffer();
        glInstance = gl.getInstanceId();
    }

    /**
     * Forgets the GL objects, which are created again in the next context.
     */
    public void resetGL(GLGraphics gl) {
        program = null;
        vertexShader = null;
        fragmentShader = null;
        vertexBuffer = null;
        glInstance = -1;
    }

    /**
     * Deletes the GL objects and the mesh.
     */
    public void close(GLGraphics gl) {
        if ((gl != null) && (program != null) && (gl.getInstanceId() == glInstance)) {
            gl.deleteBuffer(vertexBuffer);
            gl.detachShader(program, vertexShader);
            gl.detachShader(program, fragmentShader);
            gl.deleteShader(vertexShader);
            gl.deleteShader(fragmentShader);
            gl.deleteProgram(program);
        }
        resetGL(gl);
        meshX = meshY = imageX = imageY = null;
    }

    // ***************************************************************************
    // Frame

    /**
     * Prepares a frame: the GL objects of the context and the mesh of the view.
     */
    public void prepareToRender(GLGraphics gl, ViewRenderManager renderManager, PhotoRenderRequest request) {
        if ((program == null) || (gl.getInstanceId() != glInstance)) {
            createProgram(gl);
        }
        photoShader.prepare();
        buildMesh(request.view);
    }

    /**
     * Computes the mesh of a view.
     */
    private void buildMesh(ViewDefinition view) {
        final int width = Math.max(1, view.getViewWidth()), height = Math.max(1, view.getViewHeight());
        final ViewProjection viewProjection = view.getProjection();
        meshColumns = (width + MESH_STEP - 1) / MESH_STEP + 1;
        meshRows = (height + MESH_STEP - 1) / MESH_STEP + 1;
        final int count = meshColumns * meshRows;
        meshX = new double[count];
        meshY = new double[count];
        imageX = new double[count];
        imageY = new double[count];

        final Dimension imageSize = photoShader.getImageSize();
        final OLine3D ray = OLine3D.create();
        final OPoint3D direction = OPoint3D.create();
        final BufferPixelPosition pixel = BufferPixelPosition.create();
        final Point2D.Double p = new Point2D.Double();
        for (int row = 0, i = 0; row < meshRows; row++) {
            final double py = Math.min(height, row * MESH_STEP);
            for (int column = 0; column < meshColumns; column++, i++) {
                final double px = Math.min(width, column * MESH_STEP);
                meshX[i] = 2.0 * px / width - 1.0;
                meshY[i] = 1.0 - 2.0 * py / height;
                imageX[i] = imageY[i] = Double.NaN;
                viewProjection.pixelToWorld(px, py, ray);
                direction.setXYZ(ray.getPoint1().getX() - ray.getPoint0().getX(), ray.getPoint1().getY() - ray.getPoint0().getY(), ray.getPoint1().getZ() - ray.getPoint0().getZ());
                // Only the first buffer of the photo is shown
                if (!photoShader.getIdealPixel(direction, pixel) || (pixel.buffer != 0)) continue;
                p.x = pixel.fx;
                p.y = pixel.fy;
                if (lensDistortionShader != null) {
                    lensDistortionShader.distort(p);
                }
                imageX[i] = p.x / imageSize.width;
                imageY[i] = p.y / imageSize.height;
            }
        }
    }

    /**
     * Draws the photo blocks of a request, then the triangle overlay and the brightness.
     *
     * @param gl The graphics.
     * @param renderManager The render manager.
     * @param request The request prepared by the photo layer.
     * @param overlayTexture The texture of the triangle overlay, or null.
     * @param photoPoints The three overlay points on the photo (image positions, y up).
     * @param overlayPoints The three matching points on the overlay image (y up).
     * @param overlayTransparency The transparency of the overlay, 0 to 1.
     * @param brightness The brightness change, -1 (black) to 1 (white).
     */
    public void render(GLGraphics gl, ViewRenderManager renderManager, RenderRequest request, GLTexture overlayTexture, ArrayList<Point2D.Double> photoPoints,
            ArrayList<Point2D.Double> overlayPoints, double overlayTransparency, double brightness) {
        final PhotoRenderRequest photoRequest = (PhotoRenderRequest) request;
        if ((program == null) || (meshX == null) || (photoRequest.imageTexture == null)) return;

        gl.useProgram(program);
        textureShader.useProgram(gl, program);
        final float[] identity = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
        gl.uniformMatrix4fv(gl.getUniformLocation(program, "uniform_pMatrix"), false, identity);
        gl.uniformMatrix4fv(gl.getUniformLocation(program, "uniform_mvMatrix"), false, identity);
        gl.uniform1i(gl.getUniformLocation(program, "uniform_texture"), TEXTURE_UNIT);
        gl.uniform1f(gl.getUniformLocation(program, "uniform_transparency"), 0f);
        gl.uniform1f(gl.getUniformLocation(program, "uniform_useTexture"), 1f);
        gl.disable(GLGraphics.BLEND);

        // The photo blocks, coarse levels first
        for (ImageBlock block : photoRequest.renderBlocks) {
            if (!block.isTextureReady()) continue;
            final TiledImage level = photoRequest.imageTexture.getImageReader().getTiledImage(block.getLevel());
            final Rectangle extent = block.getPixelExtent();
            final float[] vertices = collectTriangles(level.getWidth(), level.getHeight(), extent, null);
            if (vertices.length == 0) continue;
            textureShader.bindBlock(gl, block, level.getWidth(), level.getHeight(), TEXTURE_UNIT);
            draw(gl, vertices);
        }

        gl.enable(GLGraphics.BLEND);
        gl.blendFunc(GLGraphics.SRC_ALPHA, GLGraphics.ONE_MINUS_SRC_ALPHA);

        // The triangle overlay
        if ((overlayTexture != null) && (photoPoints != null) && (overlayPoints != null) && (photoPoints.size() == 3) && (overlayPoints.size() == 3)) {
            final double[] affine = getAffine(photoPoints, overlayPoints);
            if (affine != null) {
                final float[] vertices = collectTriangles(1, 1, null, new Object[] { photoPoints, affine });
                if (vertices.length > 0) {
                    Textures.bindTexture(gl, TEXTURE_UNIT, overlayTexture, false, true);
                    gl.uniform1f(gl.getUniformLocation(program, "uniform_transparency"), (float) overlayTransparency);
                    draw(gl, vertices);
                }
            }
        }

        // The brightness: the photo blended towards white or black
        if (brightness != 0.0) {
            final float[] vertices = collectTriangles(1, 1, new Rectangle(0, 0, 1, 1), null);
            if (vertices.length > 0) {
                final float level = (brightness > 0) ? 1f : 0f;
                gl.uniform1f(gl.getUniformLocation(program, "uniform_useTexture"), 0f);
                gl.uniform4fv(gl.getUniformLocation(program, "uniform_baseColor"), new float[] { level, level, level, 1f });
                gl.uniform1f(gl.getUniformLocation(program, "uniform_transparency"), (float) (1.0 - Math.min(1.0, Math.abs(brightness))));
                draw(gl, vertices);
            }
        }

        gl.disable(GLGraphics.BLEND);
        gl.useProgram(null);
    }

    /**
     * Collects the mesh triangles that cover an area of the image, with their texture positions.
     * For a block, the area is its pixel extent on a level and the texture spans the extent. For
     * the overlay (area null), the triangles lie inside the photo points and the texture positions
     * come from the affine transform to the overlay image.
     *
     * @param levelWidth The width of the level the area refers to.
     * @param levelHeight The height of the level.
     * @param area The pixel area on the level, or null for the overlay.
     * @param overlay The photo points and the affine transform, or null.
     * @return The vertices, VERTEX_FLOATS floats each.
     */
    private float[] collectTriangles(int levelWidth, int levelHeight, Rectangle area, Object[] overlay) {
        final ArrayList<Float> values = new ArrayList<>();
        final int[] corners = new int[3];
        for (int row = 0; row + 1 < meshRows; row++) {
            for (int column = 0; column + 1 < meshColumns; column++) {
                final int i00 = row * meshColumns + column, i10 = i00 + 1, i01 = i00 + meshColumns, i11 = i01 + 1;
                for (int t = 0; t < 2; t++) {
                    corners[0] = i00;
                    corners[1] = (t == 0) ? i10 : i11;
                    corners[2] = (t == 0) ? i11 : i01;
                    if (!isDrawable(corners, levelWidth, levelHeight, area, overlay)) continue;
                    for (int c : corners) {
                        values.add((float) meshX[c]);
                        values.add((float) meshY[c]);
                        values.add(0f);
                        if (overlay != null) {
                            // Photo position (y up) to overlay position (y up), then texture rows down
                            final double[] a = (double[]) overlay[1];
                            final double x = imageX[c], y = 1.0 - imageY[c];
                            values.add((float) (a[0] * x + a[1] * y + a[2]));
                            values.add((float) (1.0 - (a[3] * x + a[4] * y + a[5])));
                        }
                        else {
                            values.add((float) ((imageX[c] * levelWidth - area.x) / area.width));
                            values.add((float) ((imageY[c] * levelHeight - area.y) / area.height));
                        }
                    }
                }
            }
        }
        final float[] result = new float[values.size()];
        for (int i = 0; i < result.length; i++) result[i] = values.get(i);
        return result;
    }

    /**
     * @return True when the three mesh vertices have image positions, do not wrap around the
     *         image, and touch the area (or lie inside the overlay triangle).
     */
    @SuppressWarnings("unchecked")
    private boolean isDrawable(int[] corners, int levelWidth, int levelHeight, Rectangle area, Object[] overlay) {
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (int c : corners) {
            if (Double.isNaN(imageX[c])) return false;
            minX = Math.min(minX, imageX[c]);
            maxX = Math.max(maxX, imageX[c]);
            minY = Math.min(minY, imageY[c]);
            maxY = Math.max(maxY, imageY[c]);
        }
        // A triangle across the seam of a panorama spans most of the image
        if ((maxX - minX > 0.5) || (maxY - minY > 0.5)) return false;
        if (overlay != null) {
            final ArrayList<Point2D.Double> points = (ArrayList<Point2D.Double>) overlay[0];
            for (int c : corners) {
                if (!isInsideTriangle(imageX[c], 1.0 - imageY[c], points)) return false;
            }
            return true;
        }
        return (maxX * levelWidth >= area.x) && (minX * levelWidth <= area.x + area.width)
                && (maxY * levelHeight >= area.y) && (minY * levelHeight <= area.y + area.height);
    }

    private static boolean isInsideTriangle(double x, double y, ArrayList<Point2D.Double> triangle) {
        final Point2D.Double a = triangle.get(0), b = triangle.get(1), c = triangle.get(2);
        final double d1 = (x - b.x) * (a.y - b.y) - (a.x - b.x) * (y - b.y);
        final double d2 = (x - c.x) * (b.y - c.y) - (b.x - c.x) * (y - c.y);
        final double d3 = (x - a.x) * (c.y - a.y) - (c.x - a.x) * (y - a.y);
        final boolean negative = (d1 < 0) || (d2 < 0) || (d3 < 0);
        final boolean positive = (d1 > 0) || (d2 > 0) || (d3 > 0);
        return !(negative && positive);
    }

    /**
     * @return The affine transform (a0 x + a1 y + a2, a3 x + a4 y + a5) taking three points onto
     *         three others, or null for points on a line.
     */
    private static double[] getAffine(ArrayList<Point2D.Double> from, ArrayList<Point2D.Double> to) {
        final Point2D.Double p0 = from.get(0), p1 = from.get(1), p2 = from.get(2);
        final double det = (p1.x - p0.x) * (p2.y - p0.y) - (p2.x - p0.x) * (p1.y - p0.y);
        if (Math.abs(det) < 1.0e-12) return null;
        final double[] result = new double[6];
        for (int k = 0; k < 2; k++) {
            final double q0 = (k == 0) ? to.get(0).x : to.get(0).y, q1 = (k == 0) ? to.get(1).x : to.get(1).y, q2 = (k == 0) ? to.get(2).x : to.get(2).y;
            final double a = ((q1 - q0) * (p2.y - p0.y) - (q2 - q0) * (p1.y - p0.y)) / det;
            final double b = ((p1.x - p0.x) * (q2 - q0) - (p2.x - p0.x) * (q1 - q0)) / det;
            result[3 * k] = a;
            result[3 * k + 1] = b;
            result[3 * k + 2] = q0 - a * p0.x - b * p0.y;
        }
        return result;
    }

    /**
     * Uploads vertices and draws them as triangles.
     */
    private void draw(GLGraphics gl, float[] vertices) {
        final ByteBuffer data = new ByteBuffer(vertices.length * 4);
        final Float32Buffer floats = new Float32Buffer(data, 0, vertices.length);
        for (int i = 0; i < vertices.length; i++) floats.set(i, vertices[i]);
        gl.bindBuffer(GLGraphics.ARRAY_BUFFER, vertexBuffer);
        gl.bufferData(GLGraphics.ARRAY_BUFFER, data, GLGraphics.DYNAMIC_DRAW);
        gl.vertexAttribPointer(0, 3, GLGraphics.FLOAT, false, VERTEX_FLOATS * 4, 0);
        gl.vertexAttribPointer(1, 2, GLGraphics.FLOAT, false, VERTEX_FLOATS * 4, 12);
        gl.drawArrays(GLGraphics.TRIANGLES, 0, vertices.length / VERTEX_FLOATS);
        gl.disableVertexAttribArray(0);
        gl.disableVertexAttribArray(1);
    }
}
