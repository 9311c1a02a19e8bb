package com.torvibex.orbit.core.rendergl.graphics;

import com.torvibex.tool.buffers.ByteBuffer;
import com.torvibex.tool.buffers.Float32Buffer;
import com.torvibex.tool.buffers.Int8Buffer;
import com.torvibex.tool.image.util.ImageLoader;
import com.torvibex.tool.message.Message;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A stand-in for a GL library: a GL-like graphics context that draws in software, with Java2D, into a
 * target image.
 * <p>
 * It keeps the GL state its callers set (programs, uniforms, buffers, attribute pointers, textures,
 * blending) and draws primitives on drawArrays/drawElements. The shader sources are kept but not run:
 * the vertex stage reads the attributes named attribute_Position, attribute_Color and
 * attribute_TexturePosition, and the matrices uniform_pMatrix, uniform_mvMatrix or
 * uniform_vMatrix*uniform_mMatrix; the fragment stage draws the vertex color, else the texture bound
 * to uniform_texture, else uniform_baseColor or uniform_color, with uniform_transparency when blending.
 * <p>
 * It stays a plain stand-in: it has no depth buffer (DEPTH_TEST is kept but not applied, so what is
 * drawn later covers what was drawn before), it maps a texture onto each triangle with an affine map
 * (without perspective correction), and it leaves out a whole triangle or line that has a vertex behind
 * the viewer or outside the near and far planes (it does not clip).
 */
public final class GLGraphics {

    /* Buffer targets and usages. */
    public static final int ARRAY_BUFFER = 101;
    public static final int ELEMENT_ARRAY_BUFFER = 102;
    public static final int STATIC_DRAW = 201;
    public static final int DYNAMIC_DRAW = 202;
    /* Texel formats. */
    public static final int RGBA = 301;
    public static final int RGB = 302;
    public static final int LUMINANCE = 303;
    public static final int RGB8 = 304;
    /* Component types. */
    public static final int BYTE = 400;
    public static final int UNSIGNED_BYTE = 401;
    public static final int SHORT = 402;
    public static final int UNSIGNED_SHORT = 403;
    public static final int UNSIGNED_INT = 404;
    public static final int FLOAT = 405;
    /* Capabilities. */
    public static final int BLEND = 601;
    public static final int DEPTH_TEST = 602;
    public static final int CULL_FACE = 603;
    /* Shader types. */
    public static final int VERTEX_SHADER = 701;
    public static final int FRAGMENT_SHADER = 702;
    /* Primitive modes. */
    public static final int POINTS = 901;
    public static final int LINES = 902;
    public static final int LINE_LOOP = 903;
    public static final int LINE_STRIP = 904;
    public static final int TRIANGLES = 905;
    public static final int TRIANGLE_STRIP = 906;
    public static final int TRIANGLE_FAN = 907;
    /* Texture target. */
    public static final int TEXTURE_2D = 1001;
    /* Blend factors. */
    public static final int ZERO = 1500;
    public static final int ONE = 1501;
    public static final int SRC_COLOR = 1502;
    public static final int SRC_ALPHA = 1503;
    public static final int ONE_MINUS_SRC_ALPHA = 1504;

    /** The extensions this renderer provides. */
    private static final String[] EXTENSIONS = {"OES_element_index_uint"};
    /** The source of instance identifiers. */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    /** The number of attribute slots and texture units. */
    private static final int SLOTS = 16;

    /** One attribute pointer. */
    private static final class Attribute {
        GLBuffer buffer;
        int size;
        int type;
        boolean normalized;
        int stride;
        int offset;
    }

    private final int instanceId;
    private final BufferedImage target;
    private final Graphics2D canvas;
    private GLProgram program;
    private GLBuffer arrayBuffer;
    private GLBuffer elementBuffer;
    private final Attribute[] attributes;
    private final boolean[] enabledAttributes;
    private int activeUnit;
    private final GLTexture[] units;
    private final HashSet<Integer> capabilities;
    private int blendSource;
    private int blendDestination;

    /**
     * Create a graphics context drawing into an image.
     * @param target The target image
     */
    public GLGraphics(BufferedImage target) {
        this.instanceId = NEXT_ID.getAndIncrement();
        this.target = target;
        this.canvas = target.createGraphics();
        this.attributes = new Attribute[SLOTS];
        this.enabledAttributes = new boolean[SLOTS];
        this.units = new GLTexture[SLOTS * 2];
        this.capabilities = new HashSet<Integer>();
        this.blendSource = ONE;
        this.blendDestination = ZERO;
    }

    /**
     * Get the identifier of this graphics instance; textures are kept per instance.
     */
    public int getInstanceId() {
        return instanceId;
    }

    /**
     * Get the target image.
     */
    public BufferedImage getTarget() {
        return target;
    }

    /**
     * Get the target width.
     */
    public int getWidth() {
        return target.getWidth();
    }

    /**
     * Get the target height.
     */
    public int getHeight() {
        return target.getHeight();
    }

    /**
     * Get the Java2D graphics drawing into the target.
     */
    public Graphics2D getCanvas() {
        return canvas;
    }

    /**
     * Release the Java2D graphics.
     */
    public void dispose() {
        canvas.dispose();
    }

    /**
     * Get an extension object, the extension name, or null when not provided.
     */
    public Object getExtension(String name) {
        for (String extension : EXTENSIONS)
            if (extension.equals(name))
                return extension;
        return null;
    }

    /* Shaders and programs. */

    /**
     * Create a shader of a type (VERTEX_SHADER, FRAGMENT_SHADER).
     */
    public GLShader createShader(int type) {
        if (type != VERTEX_SHADER && type != FRAGMENT_SHADER)
            throw new IllegalArgumentException("GLGraphics : Invalid shader type " + type);
        return new GLShader(type);
    }

    /**
     * Set the sources of a vertex and a fragment shader.
     */
    public void compileShaders(GLShader vertexShader, ArrayList<String> vertexLines, GLShader fragmentShader, ArrayList<String> fragmentLines) {
        vertexShader.setSource(vertexLines);
        fragmentShader.setSource(fragmentLines);
    }

    /**
     * Delete a shader.
     */
    public void deleteShader(GLShader shader) {
        if (shader != null)
            shader.setSource(new ArrayList<String>());
    }

    /**
     * Create a program.
     */
    public GLProgram createProgram() {
        return new GLProgram();
    }

    /**
     * Attach a shader to a program.
     */
    public void attachShader(GLProgram program, GLShader shader) {
        program.attach(shader);
    }

    /**
     * Detach a shader from a program.
     */
    public void detachShader(GLProgram program, GLShader shader) {
        program.detach(shader);
    }

    /**
     * Bind an attribute name to an attribute index.
     */
    public void bindAttribLocation(GLProgram program, int index, String name) {
        program.bindAttribute(index, name);
    }

    /**
     * Link a program.
     */
    public void linkProgram(GLProgram program) {
        program.link();
    }

    /**
     * Use a program for drawing, or none (null).
     */
    public void useProgram(GLProgram program) {
        this.program = program;
    }

    /**
     * Delete a program.
     */
    public void deleteProgram(GLProgram program) {
        if (this.program == program)
            this.program = null;
    }

    /**
     * Get the location of a uniform.
     */
    public GLUniformLocation getUniformLocation(GLProgram program, String name) {
        return new GLUniformLocation(program, name);
    }

    /* Uniforms. */

    private static void setUniform(GLUniformLocation location, float... values) {
        if (location != null)
            location.getProgram().setUniform(location.getName(), values);
    }

    /** Set a float uniform. */
    public void uniform1f(GLUniformLocation location, float value) {
        setUniform(location, value);
    }

    /** Set an int uniform. */
    public void uniform1i(GLUniformLocation location, int value) {
        setUniform(location, value);
    }

    /** Set a vec2 uniform. */
    public void uniform2f(GLUniformLocation location, float x, float y) {
        setUniform(location, x, y);
    }

    /** Set a vec3 uniform. */
    public void uniform3f(GLUniformLocation location, float x, float y, float z) {
        setUniform(location, x, y, z);
    }

    /** Set a vec3 (array) uniform. */
    public void uniform3fv(GLUniformLocation location, float[] values) {
        setUniform(location, values.clone());
    }

    /** Set a vec4 (array) uniform. */
    public void uniform4fv(GLUniformLocation location, float[] values) {
        setUniform(location, values.clone());
    }

    /** Set a mat4 uniform (column-major unless transposed). */
    public void uniformMatrix4fv(GLUniformLocation location, boolean transpose, float[] values) {
        float[] m = values.clone();
        if (transpose)
            for (int r = 0; r < 4; r++)
                for (int c = 0; c < 4; c++)
                    m[c * 4 + r] = values[r * 4 + c];
        setUniform(location, m);
    }

    /* Buffers. */

    /** Create a buffer. */
    public GLBuffer createBuffer() {
        return new GLBuffer();
    }

    /** Bind a buffer to a target (ARRAY_BUFFER, ELEMENT_ARRAY_BUFFER). */
    public void bindBuffer(int target, GLBuffer buffer) {
        if (target == ELEMENT_ARRAY_BUFFER)
            elementBuffer = buffer;
        else
            arrayBuffer = buffer;
    }

    /** Upload data to the buffer bound to a target. */
    public void bufferData(int target, ByteBuffer data, int usage) {
        GLBuffer buffer = (target == ELEMENT_ARRAY_BUFFER) ? elementBuffer : arrayBuffer;
        if (buffer == null)
            throw new IllegalStateException("GLGraphics : No buffer bound to target " + target);
        buffer.setData(toNioBuffer(data));
    }

    /** Delete a buffer. */
    public void deleteBuffer(GLBuffer buffer) {
        if (arrayBuffer == buffer)
            arrayBuffer = null;
        if (elementBuffer == buffer)
            elementBuffer = null;
        if (buffer != null)
            buffer.setData(java.nio.ByteBuffer.allocate(0));
    }

    /**
     * Copy the bytes of a block into an NIO buffer in native order (read as raw 32-bit words).
     */
    public static java.nio.ByteBuffer toNioBuffer(ByteBuffer data) {
        int size = data.size();
        java.nio.ByteBuffer copy = java.nio.ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
        int words = size >> 2;
        if (words > 0) {
            Float32Buffer floats = new Float32Buffer(data, 0, words);
            for (int i = 0; i < words; i++)
                copy.putInt(i * 4, Float.floatToRawIntBits(floats.get(i)));
        }
        // The tail is read from the last whole word, which overlaps it.
        if ((size & 3) != 0 && size >= 4) {
            java.nio.ByteBuffer last = java.nio.ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());
            last.putInt(0, Float.floatToRawIntBits(new Float32Buffer(data, size - 4, 1).get(0)));
            for (int i = words * 4; i < size; i++)
                copy.put(i, last.get(i - (size - 4)));
        }
        return copy;
    }

    /* Vertex attributes. */

    /** Enable an attribute array. */
    public void enableVertexAttribArray(int index) {
        enabledAttributes[index] = true;
    }

    /** Disable an attribute array. */
    public void disableVertexAttribArray(int index) {
        enabledAttributes[index] = false;
    }

    /**
     * Point an attribute at the buffer bound to ARRAY_BUFFER.
     * @param index The attribute index
     * @param size The component count (1-4)
     * @param type The component type (FLOAT, UNSIGNED_BYTE, ...)
     * @param normalized Whether integer components map to 0..1
     * @param stride The byte stride, 0 for packed
     * @param offset The byte offset in the buffer
     */
    public void vertexAttribPointer(int index, int size, int type, boolean normalized, int stride, int offset) {
        if (arrayBuffer == null)
            throw new IllegalStateException("GLGraphics : No array buffer bound for attribute " + index);
        Attribute a = new Attribute();
        a.buffer = arrayBuffer;
        a.size = size;
        a.type = type;
        a.normalized = normalized;
        a.stride = (stride > 0) ? stride : size * typeSize(type);
        a.offset = offset;
        attributes[index] = a;
        enabledAttributes[index] = true;
    }

    private static int typeSize(int type) {
        switch (type) {
            case BYTE: case UNSIGNED_BYTE: return 1;
            case SHORT: case UNSIGNED_SHORT: return 2;
            default: return 4;
        }
    }

    private static double readComponent(java.nio.ByteBuffer data, int position, int type, boolean normalized) {
        switch (type) {
            case BYTE: { byte v = data.get(position); return normalized ? Math.max(v / 127.0, -1.0) : v; }
            case UNSIGNED_BYTE: { int v = data.get(position) & 0xFF; return normalized ? v / 255.0 : v; }
            case SHORT: { short v = data.getShort(position); return normalized ? Math.max(v / 32767.0, -1.0) : v; }
            case UNSIGNED_SHORT: { int v = data.getShort(position) & 0xFFFF; return normalized ? v / 65535.0 : v; }
            case UNSIGNED_INT: { long v = data.getInt(position) & 0xFFFFFFFFL; return normalized ? v / 4294967295.0 : v; }
            default: return data.getFloat(position);
        }
    }

    /**
     * Read attribute values of a vertex into out, or return false when the attribute is off.
     */
    private boolean readAttribute(int index, int vertex, double[] out) {
        if (index < 0 || index >= SLOTS || !enabledAttributes[index] || attributes[index] == null)
            return false;
        Attribute a = attributes[index];
        java.nio.ByteBuffer data = a.buffer.getData();
        int base = a.offset + vertex * a.stride;
        int componentSize = typeSize(a.type);
        if (base + a.size * componentSize > data.capacity())
            return false;
        out[0] = 0.0; out[1] = 0.0; out[2] = 0.0; out[3] = 1.0;
        for (int c = 0; c < a.size && c < 4; c++)
            out[c] = readComponent(data, base + c * componentSize, a.type, a.normalized);
        return true;
    }

    /* Capabilities and blending. */

    /** Enable a capability (BLEND, DEPTH_TEST, CULL_FACE). */
    public void enable(int capability) {
        capabilities.add(capability);
    }

    /** Disable a capability. */
    public void disable(int capability) {
        capabilities.remove(capability);
    }

    /** Check if a capability is enabled. */
    public boolean isEnabled(int capability) {
        return capabilities.contains(capability);
    }

    /** Set the blend factors. */
    public void blendFunc(int source, int destination) {
        this.blendSource = source;
        this.blendDestination = destination;
    }

    /* Textures. */

    /** Select the texture unit that bindTexture binds to. */
    public void activeTexture(int unit) {
        if (unit < 0 || unit >= units.length)
            throw new IllegalArgumentException("GLGraphics : Invalid texture unit " + unit);
        this.activeUnit = unit;
    }

    /**
     * Create a texture.
     * @param name The texture name
     * @param width The width
     * @param height The height
     * @param bytesPerPixel 3 (RGB) or 4 (RGBA)
     */
    public GLTexture createTexture(String name, int width, int height, int bytesPerPixel) {
        return new GLTexture(name, width, height, bytesPerPixel);
    }

    /** Bind a texture to the active unit. */
    public void bindTexture(int target, GLTexture texture) {
        units[activeUnit] = texture;
    }

    /** Delete a texture. */
    public void deleteTexture(GLTexture texture) {
        if (texture == null)
            return;
        for (int i = 0; i < units.length; i++)
            if (units[i] == texture)
                units[i] = null;
        texture.close();
    }

    /**
     * Get the texture bound to a unit, or null.
     */
    public GLTexture getBoundTexture(int unit) {
        GLTexture texture = (unit >= 0 && unit < units.length) ? units[unit] : null;
        return (texture == null || texture.isClosed()) ? null : texture;
    }

    private GLTexture getBoundTexture() {
        GLTexture texture = units[activeUnit];
        if (texture == null || texture.isClosed())
            throw new IllegalStateException("GLGraphics : No texture bound to unit " + activeUnit);
        return texture;
    }

    /**
     * Fill the bound texture from a decoded image.
     */
    public void texImage2D(int target, int level, int internalFormat, int width, int height, int border, int format, int type, ImageLoader data) {
        GLTexture texture = getBoundTexture();
        BufferedImage image = data.getBufferedImage();
        if (image == null) {
            Message.printWarning("GLGraphics", "No image data for texture '" + texture.getName() + "'");
            return;
        }
        Graphics2D g2 = texture.getImage().createGraphics();
        g2.setComposite(AlphaComposite.Src);
        g2.drawImage(image, 0, 0, texture.getWidth(), texture.getHeight(), null);
        g2.dispose();
        // Without alpha in the internal format every texel is opaque.
        if (internalFormat != RGBA)
            forceOpaque(texture.getImage());
    }

    /**
     * Fill the bound texture from bytes (RGB or RGBA texels, rows padded to 4 bytes).
     */
    public void texImage2D(int target, int level, int internalFormat, int width, int height, int border, int format, int type, Int8Buffer data) {
        GLTexture texture = getBoundTexture();
        int texelBytes = (format == RGBA) ? 4 : (format == LUMINANCE) ? 1 : 3;
        int rowBytes = ((width * texelBytes + 3) / 4) * 4;
        BufferedImage image = texture.getImage();
        int w = Math.min(width, image.getWidth());
        int h = Math.min(height, image.getHeight());
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * rowBytes + x * texelBytes;
                int r = data.get(i) & 0xFF;
                int g = (texelBytes >= 3) ? data.get(i + 1) & 0xFF : r;
                int b = (texelBytes >= 3) ? data.get(i + 2) & 0xFF : r;
                int a = (texelBytes == 4) ? data.get(i + 3) & 0xFF : 0xFF;
                image.setRGB(x, y, (a << 24) | (r << 16) | (g << 8) | b);
            }
        }
    }

    private static void forceOpaque(BufferedImage image) {
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                image.setRGB(x, y, image.getRGB(x, y) | 0xFF000000);
    }

    /* Drawing. */

    /**
     * Draw primitives from consecutive vertices.
     */
    public void drawArrays(int mode, int first, int count) {
        int[] indices = new int[Math.max(0, count)];
        for (int i = 0; i < indices.length; i++)
            indices[i] = first + i;
        draw(mode, indices);
    }

    /**
     * Draw primitives from the indices in the ELEMENT_ARRAY_BUFFER.
     * @param mode The primitive mode
     * @param count The index count
     * @param type The index type (UNSIGNED_BYTE, UNSIGNED_SHORT, UNSIGNED_INT)
     * @param offset The byte offset of the first index
     */
    public void drawElements(int mode, int count, int type, int offset) {
        if (elementBuffer == null)
            throw new IllegalStateException("GLGraphics : No element buffer bound");
        java.nio.ByteBuffer data = elementBuffer.getData();
        int size = typeSize(type);
        int[] indices = new int[Math.max(0, count)];
        for (int i = 0; i < indices.length; i++)
            indices[i] = (int)readComponent(data, offset + i * size, type, false);
        draw(mode, indices);
    }

    /** One transformed vertex. */
    private static final class Vertex {
        double x, y, depth;
        boolean visible;
        Color color;
        double u, v;
        boolean hasUV;
    }

    private GLMatrix uniformMatrix(String name) {
        float[] m = (program == null) ? null : program.getUniform(name);
        if (m == null || m.length < 16)
            return null;
        double[] d = new double[16];
        for (int i = 0; i < 16; i++)
            d[i] = m[i];
        return GLMatrix.fromColumnMajor(d);
    }

    private float uniformFloat(String name, float defaultValue) {
        float[] v = (program == null) ? null : program.getUniform(name);
        return (v == null || v.length == 0) ? defaultValue : v[0];
    }

    private int attributeIndex(String name, int defaultIndex) {
        int index = (program == null) ? -1 : program.getAttributeIndex(name);
        return (index >= 0) ? index : defaultIndex;
    }

    private void draw(int mode, int[] indices) {
        if (indices.length == 0)
            return;
        /* Vertex stage matrices. */
        GLMatrix projection = uniformMatrix("uniform_pMatrix");
        GLMatrix modelView = uniformMatrix("uniform_mvMatrix");
        if (modelView == null) {
            GLMatrix view = uniformMatrix("uniform_vMatrix");
            GLMatrix model = uniformMatrix("uniform_mMatrix");
            modelView = (view == null) ? model : (model == null) ? view : GLMatrix.multiply2(view, model);
        }
        GLMatrix transform = (projection == null) ? modelView : (modelView == null) ? projection : GLMatrix.multiply2(projection, modelView);
        if (transform == null)
            transform = new GLMatrix();
        int positionIndex = attributeIndex("attribute_Position", 0);
        int colorIndex = attributeIndex("attribute_Color", -1);
        int uvIndex = attributeIndex("attribute_TexturePosition", -1);
        /* Fragment stage constants. */
        Color constantColor = Color.WHITE;
        float[] baseColor = (program == null) ? null : program.getUniform("uniform_baseColor");
        if (baseColor == null && program != null)
            baseColor = program.getUniform("uniform_color");
        if (baseColor != null && baseColor.length >= 3)
            constantColor = toColor(baseColor[0], baseColor[1], baseColor[2], baseColor.length > 3 ? baseColor[3] : 1.0);
        GLTexture texture = null;
        float[] sampler = (program == null) ? null : program.getUniform("uniform_texture");
        if (sampler != null && uniformFloat("uniform_useTexture", 1f) != 0f) {
            int unit = (int)sampler[0];
            if (unit >= 0 && unit < units.length && units[unit] != null && !units[unit].isClosed())
                texture = units[unit];
        }
        boolean blend = isEnabled(BLEND) && blendSource == SRC_ALPHA && blendDestination == ONE_MINUS_SRC_ALPHA;
        double opacity = blend ? 1.0 - uniformFloat("uniform_transparency", 0f) : 1.0;
        float pointSize = uniformFloat("uniform_PointSize", 0f);

        /* Transform the vertices. */
        int w = target.getWidth(), h = target.getHeight();
        double[] in = new double[4], clip = new double[4];
        Vertex[] vertices = new Vertex[indices.length];
        for (int i = 0; i < indices.length; i++) {
            Vertex vx = new Vertex();
            vertices[i] = vx;
            if (!readAttribute(positionIndex, indices[i], in))
                continue;
            transform.transform4(in[0], in[1], in[2], 1.0, clip);
            if (clip[3] <= 0.0)
                continue;
            double nx = clip[0] / clip[3], ny = clip[1] / clip[3], nz = clip[2] / clip[3];
            vx.visible = (nz >= -1.0 && nz <= 1.0);
            vx.x = (nx + 1.0) * 0.5 * w;
            vx.y = (1.0 - ny) * 0.5 * h;
            vx.depth = clip[3];
            Color c = constantColor;
            if (readAttribute(colorIndex, indices[i], in))
                c = toColor(in[0], in[1], in[2], in[3]);
            vx.color = blend ? withAlpha(c, c.getAlpha() / 255.0 * opacity) : withAlpha(c, 1.0);
            if (readAttribute(uvIndex, indices[i], in)) {
                vx.hasUV = true;
                vx.u = in[0];
                vx.v = in[1];
            }
        }

        /* Rasterize. */
        Graphics2D g2 = (Graphics2D)canvas.create();
        try {
            switch (mode) {
                case POINTS:
                    for (Vertex vx : vertices)
                        if (vx.visible) {
                            double size = 2.0;
                            // A world point size is scaled by the projection at the vertex depth.
                            if (pointSize > 0f && projection != null)
                                size = Math.max(1.0, Math.min(16.0, pointSize * Math.abs(projection.get(0, 0)) * 0.5 * w / vx.depth));
                            g2.setColor(vx.color);
                            g2.fill(new Rectangle2D.Double(vx.x - size / 2, vx.y - size / 2, size, size));
                        }
                    break;
                case LINES:
                    for (int i = 0; i + 1 < vertices.length; i += 2)
                        drawLine(g2, vertices[i], vertices[i + 1]);
                    break;
                case LINE_STRIP:
                case LINE_LOOP:
                    for (int i = 0; i + 1 < vertices.length; i++)
                        drawLine(g2, vertices[i], vertices[i + 1]);
                    if (mode == LINE_LOOP && vertices.length > 2)
                        drawLine(g2, vertices[vertices.length - 1], vertices[0]);
                    break;
                case TRIANGLES:
                    for (int i = 0; i + 2 < vertices.length; i += 3)
                        drawTriangle(g2, vertices[i], vertices[i + 1], vertices[i + 2], texture, opacity);
                    break;
                case TRIANGLE_STRIP:
                    for (int i = 0; i + 2 < vertices.length; i++)
                        drawTriangle(g2, vertices[i], vertices[i + 1], vertices[i + 2], texture, opacity);
                    break;
                case TRIANGLE_FAN:
                    for (int i = 1; i + 1 < vertices.length; i++)
                        drawTriangle(g2, vertices[0], vertices[i], vertices[i + 1], texture, opacity);
                    break;
                default:
                    throw new IllegalArgumentException("GLGraphics : Invalid primitive mode " + mode);
            }
        }
        finally {
            g2.dispose();
        }
    }

    private static Color toColor(double r, double g, double b, double a) {
        return new Color(clamp(r), clamp(g), clamp(b), clamp(a));
    }

    private static float clamp(double v) {
        return (float)Math.max(0.0, Math.min(1.0, v));
    }

    private static Color withAlpha(Color c, double alpha) {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.round(clamp(alpha) * 255f));
    }

    private static void drawLine(Graphics2D g2, Vertex a, Vertex b) {
        if (!a.visible || !b.visible)
            return;
        g2.setColor(a.color);
        g2.setStroke(new BasicStroke(1f));
        g2.draw(new Line2D.Double(a.x, a.y, b.x, b.y));
    }

    private static void drawTriangle(Graphics2D g2, Vertex a, Vertex b, Vertex c, GLTexture texture, double opacity) {
        if (!a.visible || !b.visible || !c.visible)
            return;
        Path2D.Double path = new Path2D.Double();
        path.moveTo(a.x, a.y);
        path.lineTo(b.x, b.y);
        path.lineTo(c.x, c.y);
        path.closePath();
        if (texture != null && a.hasUV && b.hasUV && c.hasUV && drawTextured(g2, path, a, b, c, texture, opacity))
            return;
        // The triangle takes the average of its vertex colors.
        g2.setColor(new Color(
            (a.color.getRed() + b.color.getRed() + c.color.getRed()) / 3,
            (a.color.getGreen() + b.color.getGreen() + c.color.getGreen()) / 3,
            (a.color.getBlue() + b.color.getBlue() + c.color.getBlue()) / 3,
            (a.color.getAlpha() + b.color.getAlpha() + c.color.getAlpha()) / 3));
        g2.fill(path);
    }

    /**
     * Map the texture onto a triangle with the affine transform from texel to screen space.
     */
    private static boolean drawTextured(Graphics2D g2, Shape triangle, Vertex a, Vertex b, Vertex c, GLTexture texture, double opacity) {
        double tw = texture.getWidth(), th = texture.getHeight();
        double u0 = a.u * tw, v0 = a.v * th;
        double du1 = b.u * tw - u0, dv1 = b.v * th - v0, du2 = c.u * tw - u0, dv2 = c.v * th - v0;
        double det = du1 * dv2 - du2 * dv1;
        if (Math.abs(det) < 1e-12)
            return false;
        // Solve screen = M * (u,v,1) from the three vertex pairs.
        double dx1 = b.x - a.x, dx2 = c.x - a.x, dy1 = b.y - a.y, dy2 = c.y - a.y;
        double m00 = (dx1 * dv2 - dx2 * dv1) / det;
        double m01 = (dx2 * du1 - dx1 * du2) / det;
        double m10 = (dy1 * dv2 - dy2 * dv1) / det;
        double m11 = (dy2 * du1 - dy1 * du2) / det;
        double m02 = a.x - m00 * u0 - m01 * v0;
        double m12 = a.y - m10 * u0 - m11 * v0;
        Graphics2D tg = (Graphics2D)g2.create();
        try {
            tg.clip(triangle);
            tg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, clamp(opacity)));
            tg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, texture.isInterpolation() ?
                RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            tg.drawImage(texture.getImage(), new AffineTransform(m00, m10, m01, m11, m02, m12), null);
        }
        finally {
            tg.dispose();
        }
        return true;
    }
}
