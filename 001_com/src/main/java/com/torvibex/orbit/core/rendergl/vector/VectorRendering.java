package com.torvibex.orbit.core.rendergl.vector;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateIterator;
import com.torvibex.orbit.core.geom.OBounds3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.symbol.Symbol;
import com.torvibex.orbit.core.render.symbol.SymbolLibrary;
import com.torvibex.orbit.core.rendergl.layer.ObjectBlock;
import com.torvibex.orbit.core.rendergl.layer.ObjectFormat;
import com.torvibex.orbit.core.rendergl.layer.ObjectPool;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.tool.earcut.EarcutMethod;
import com.torvibex.tool.buffers.ByteBuffer;
import com.torvibex.tool.buffers.Float32Buffer;
import com.torvibex.tool.buffers.Int8Buffer;
import com.torvibex.tool.message.Message;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Builds the render objects of vector data: fill triangles, outline triangles and symbol points,
 * packed in object pools relative to an origin, and the symbol images.
 */
public final class VectorRendering {

    /** Fill triangles: position and color per vertex. */
    public static final int FILL_FORMAT = ObjectFormat.TYPE_TRIANGLE | ObjectFormat.ATTR_POS_XY | ObjectFormat.ATTR_POS_Z | ObjectFormat.ATTR_COLOR_RGBA;
    /** Outline triangles: position, side offset direction (normal) and color per vertex. */
    public static final int LINE_FORMAT = FILL_FORMAT | ObjectFormat.ATTR_POS_NORMAL;
    /** Symbol points: position and symbol index. */
    public static final int POINT_FORMAT = ObjectFormat.TYPE_POINT | ObjectFormat.ATTR_POS_XY | ObjectFormat.ATTR_POS_Z | ObjectFormat.ATTR_SYMBOL_INDEX;
    /** The number of objects per block. */
    private static final int BLOCK_OBJECTS = 4096;

    private VectorRendering() {
    }

    /**
     * Packs objects of one format into the blocks of a pool.
     */
    private static final class PoolBuilder {
        private final ObjectPool pool;
        private final int objectSize;
        private final ArrayList<float[]> values;
        private final ArrayList<int[]> colors;
        private OBounds3D bounds;
        private int blockId;

        PoolBuilder(String crs, OPoint3D origin, int format) {
            this.pool = new ObjectPool(crs, origin, format, ObjectFormat.getObjectSize(format));
            this.objectSize = ObjectFormat.getObjectSize(format);
            this.values = new ArrayList<float[]>();
            this.colors = new ArrayList<int[]>();
            this.bounds = new OBounds3D();
            this.blockId = 0;
        }

        /**
         * Add one object: per vertex its float values, and its RGBA color (or null) written as
         * 4 bytes after the floats.
         */
        void add(float[] objectValues, int[] objectColor) {
            values.add(objectValues);
            colors.add(objectColor);
            if (values.size() >= BLOCK_OBJECTS)
                flush();
        }

        void addBounds(double x, double y, double z) {
            bounds.addXYZ(x, y, z);
        }

        private void flush() {
            if (values.isEmpty())
                return;
            int count = values.size();
            ByteBuffer data = new ByteBuffer(count * objectSize);
            Float32Buffer floats = new Float32Buffer(data, 0, (count * objectSize) >> 2);
            Int8Buffer bytes = new Int8Buffer(data, 0, count * objectSize);
            int vertexCount = ObjectFormat.getVertexCount(pool.getPackingFormat());
            int vertexSize = ObjectFormat.getVertexSize(pool.getPackingFormat());
            boolean hasColor = ObjectFormat.hasAttribute(pool.getPackingFormat(), ObjectFormat.ATTR_COLOR_RGBA);
            int floatsPerVertex = (vertexSize >> 2) - (hasColor ? 1 : 0);
            for (int o = 0; o < count; o++) {
                float[] v = values.get(o);
                int[] c = colors.get(o);
                for (int k = 0; k < vertexCount; k++) {
                    int offset = o * objectSize + k * vertexSize;
                    for (int f = 0; f < floatsPerVertex; f++)
                        floats.set((offset >> 2) + f, v[k * floatsPerVertex + f]);
                    // Without a color of its own a vertex is white with alpha 0: it takes the
                    // render color.
                    if (hasColor)
                        for (int b = 0; b < 4; b++)
                            bytes.set(offset + floatsPerVertex * 4 + b, (c != null) ? c[b] : (b < 3) ? 0xFF : 0);
                }
            }
            pool.addBlock(new ObjectBlock(blockId++, count, data, bounds));
            bounds = new OBounds3D();
            values.clear();
            colors.clear();
        }

        ObjectPool build() {
            flush();
            return pool;
        }
    }

    /**
     * Get the coordinates of a part relative to an origin.
     */
    private static double[][] partCoordinates(SPart part, OPoint3D origin) {
        int n = part.getCoordinateCount();
        double[][] xyz = new double[n][3];
        for (int i = 0; i < n; i++) {
            Coordinate c = part.getCoordinate(i);
            xyz[i][0] = c.getX();
            xyz[i][1] = c.getY();
            xyz[i][2] = Double.isNaN(c.getZ()) ? 0.0 : c.getZ();
            xyz[i][0] -= origin.getX();
            xyz[i][1] -= origin.getY();
            xyz[i][2] -= origin.getZ();
        }
        return xyz;
    }

    private static int[] rgba(Color color) {
        return (color == null) ? null : new int[] {color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha()};
    }

    /**
     * Evaluate a color modifier for an object, or null when there is none or it fails.
     */
    private static Color objectColor(Modifier modifier, Model model, SpatialInformationObject object) {
        if (modifier == null)
            return null;
        try {
            return modifier.getColorValue(null, null, null, model.getDefinition(), object);
        }
        catch (Exception e) {
            Message.printError("VectorRendering", e, "Error while evaluating the color of object " + object.getObjectId());
            return null;
        }
    }

    /**
     * Add the fill triangles of an area.
     */
    private static void addFill(PoolBuilder builder, SpatialObject area, OPoint3D origin, int[] color) {
        SPath path = area.getPath();
        if (path == null || path.isEmpty())
            return;
        for (SPart triangle : EarcutMethod.triangulatePolygon(path)) {
            double[][] p = partCoordinates(triangle, origin);
            if (p.length < 3)
                continue;
            float[] v = new float[9];
            for (int k = 0; k < 3; k++) {
                v[k * 3] = (float)p[k][0];
                v[k * 3 + 1] = (float)p[k][1];
                v[k * 3 + 2] = (float)p[k][2];
                builder.addBounds(p[k][0], p[k][1], p[k][2]);
            }
            builder.add(v, color);
        }
    }

    /**
     * Add the outline triangles of the parts of a line or area: each segment is a quad of two
     * triangles on the segment, whose normals give the side to offset by half the line width.
     */
    private static void addLine(PoolBuilder builder, SpatialObject object, boolean closed, OPoint3D origin, double width, int[] color) {
        SPath path = object.getPath();
        if (path == null)
            return;
        for (int partIndex = 0; partIndex < path.getPartCount(); partIndex++) {
            double[][] p = partCoordinates(path.getPart(partIndex), origin);
            int segments = closed ? p.length : p.length - 1;
            for (int s = 0; s < segments; s++) {
                double[] a = p[s], b = p[(s + 1) % p.length];
                double dx = b[0] - a[0], dy = b[1] - a[1];
                double length = Math.sqrt(dx * dx + dy * dy);
                if (length == 0.0)
                    continue;
                // The side direction, scaled by the width (1 is one line width).
                float nx = (float)(-dy / length * width), ny = (float)(dx / length * width);
                builder.add(new float[] {
                    (float)a[0], (float)a[1], (float)a[2], nx, ny, 0f,
                    (float)b[0], (float)b[1], (float)b[2], nx, ny, 0f,
                    (float)b[0], (float)b[1], (float)b[2], -nx, -ny, 0f}, color);
                builder.add(new float[] {
                    (float)a[0], (float)a[1], (float)a[2], nx, ny, 0f,
                    (float)b[0], (float)b[1], (float)b[2], -nx, -ny, 0f,
                    (float)a[0], (float)a[1], (float)a[2], -nx, -ny, 0f}, color);
                builder.addBounds(a[0], a[1], a[2]);
                builder.addBounds(b[0], b[1], b[2]);
            }
        }
    }

    /**
     * Create the fill triangles of the areas of a model.
     * @param model The model, in the object CRS
     * @param crs The object CRS
     * @param origin The origin of the pool
     * @param heightRendering Whether colors come from height at render time (vertices are white)
     * @param fillModifier The Fill.Color modifier with an attribute query, or null
     */
    public static ObjectPool createFillTriangles(Model model, String crs, OPoint3D origin, boolean heightRendering, Modifier fillModifier) {
        PoolBuilder builder = new PoolBuilder(crs, origin, FILL_FORMAT);
        for (int i = 0; i < model.getObjectCount(); i++) {
            SpatialInformationObject object = model.getObject(i);
            SpatialObject spatialObject = object.getSpatialObject();
            if (!(spatialObject instanceof SpatialArea))
                continue;
            int[] color = heightRendering ? null : rgba(objectColor(fillModifier, model, object));
            addFill(builder, spatialObject, origin, color);
        }
        return builder.build();
    }

    /**
     * Create the outline triangles of the lines and areas of a model.
     * @param model The model, in the object CRS
     * @param crs The object CRS
     * @param origin The origin of the pool
     * @param width The line width factor of the side offsets
     * @param outlineModifier The Outline.Color modifier with an attribute query, or null
     */
    public static ObjectPool createLineTriangles(Model model, String crs, OPoint3D origin, double width, Modifier outlineModifier) {
        PoolBuilder builder = new PoolBuilder(crs, origin, LINE_FORMAT);
        for (int i = 0; i < model.getObjectCount(); i++) {
            SpatialInformationObject object = model.getObject(i);
            SpatialObject spatialObject = object.getSpatialObject();
            if (!(spatialObject instanceof SpatialArea) && !(spatialObject instanceof SpatialLine))
                continue;
            addLine(builder, spatialObject, spatialObject instanceof SpatialArea, origin, width, rgba(objectColor(outlineModifier, model, object)));
        }
        return builder.build();
    }

    /**
     * Create the symbol points of a point model.
     * @param model The model, in the object CRS
     * @param crs The object CRS
     * @param origin The origin of the pool
     * @param symbolModifier The Symbol.Name modifier, or null for the first symbol
     * @param symbolLibrary The symbol library
     */
    public static ObjectPool createPointArray(Model model, String crs, OPoint3D origin, Modifier symbolModifier, SymbolLibrary symbolLibrary) {
        PoolBuilder builder = new PoolBuilder(crs, origin, POINT_FORMAT);
        for (int i = 0; i < model.getObjectCount(); i++) {
            SpatialInformationObject object = model.getObject(i);
            SpatialObject spatialObject = object.getSpatialObject();
            if (spatialObject == null)
                continue;
            CoordinateIterator iterator = spatialObject.getCoordinateIterator();
            if (!iterator.hasNext())
                continue;
            Coordinate c = iterator.next();
            int symbolIndex = 0;
            if (symbolModifier != null) {
                try {
                    String name = symbolModifier.hasAttributeQuery() ?
                        symbolModifier.getStringValue(null, null, null, model.getDefinition(), object) :
                        symbolModifier.getRawDefaultValue();
                    symbolIndex = Math.max(0, symbolLibrary.getSymbolIndex(name));
                }
                catch (Exception e) {
                    Message.printError("VectorRendering", e, "Error while evaluating the symbol of object " + object.getObjectId());
                }
            }
            double z = Double.isNaN(c.getZ()) ? 0.0 : c.getZ();
            double x = c.getX() - origin.getX(), y = c.getY() - origin.getY();
            z -= origin.getZ();
            builder.addBounds(x, y, z);
            builder.add(new float[] {(float)x, (float)y, (float)z, symbolIndex}, null);
        }
        return builder.build();
    }

    /**
     * Create the fill triangles of spatial objects (areas) in a CRS.
     * @param objects The objects
     * @param crs The CRS of the objects and the pool
     * @param origin The origin of the pool
     * @param heightRendering Whether colors come from height at render time
     */
    public static ObjectPool createSpatialFillObjects(List<SpatialObject> objects, String crs, OPoint3D origin, boolean heightRendering) {
        PoolBuilder builder = new PoolBuilder(crs, origin, FILL_FORMAT);
        for (SpatialObject object : objects)
            if (object instanceof SpatialArea)
                addFill(builder, object, origin, null);
        return builder.build();
    }

    /**
     * Create the outline triangles of spatial objects (lines and areas) in a CRS.
     * @param objects The objects
     * @param crs The CRS of the objects and the pool
     * @param origin The origin of the pool
     * @param width The line width factor of the side offsets
     */
    public static ObjectPool createSpatialLineObjects(List<SpatialObject> objects, String crs, OPoint3D origin, double width) {
        PoolBuilder builder = new PoolBuilder(crs, origin, LINE_FORMAT);
        for (SpatialObject object : objects)
            if (object instanceof SpatialArea || object instanceof SpatialLine)
                addLine(builder, object, object instanceof SpatialArea, origin, width, null);
        return builder.build();
    }

    /**
     * Draw a symbol centered in a square cell.
     */
    private static void drawSymbol(Graphics2D g, Symbol symbol, int x, int y, int size, int border, Color outlineColor, Color fillColor) {
        Graphics2D sg = (Graphics2D)g.create();
        try {
            sg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            sg.clipRect(x, y, size, size);
            // Symbol units span the cell less its border, y up, centered.
            double scale = Math.max(1, size - 2 * border);
            sg.translate(x + size / 2.0, y + size / 2.0);
            sg.scale(scale, -scale);
            symbol.render(new ViewGraphics(sg), outlineColor, fillColor, new HashMap<String, Object>());
        }
        catch (Exception e) {
            Message.printError("VectorRendering", e, "Error while drawing symbol '" + symbol.getName() + "'");
        }
        finally {
            sg.dispose();
        }
    }

    /**
     * Draw all symbols of a library in a square grid of cells, row by row: symbol i is in column
     * i % columns and row i / columns, with columns = ceil(sqrt(count)).
     * @param symbolLibrary The library
     * @param cellSize The cell size in pixels
     * @param border The border inside each cell
     * @param outlineColor The outline color
     * @param fillColor The fill color
     */
    public static BufferedImage createSymbolImage(SymbolLibrary symbolLibrary, int cellSize, int border, Color outlineColor, Color fillColor) {
        Symbol[] symbols = symbolLibrary.getSymbols();
        int columns = Math.max(1, (int)Math.ceil(Math.sqrt(symbols.length)));
        int rows = Math.max(1, (symbols.length + columns - 1) / columns);
        BufferedImage image = new BufferedImage(columns * cellSize, rows * cellSize, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setComposite(AlphaComposite.SrcOver);
        for (int i = 0; i < symbols.length; i++)
            drawSymbol(g, symbols[i], (i % columns) * cellSize, (i / columns) * cellSize, cellSize, border, outlineColor, fillColor);
        g.dispose();
        return image;
    }

    /**
     * Draw one symbol of a library in an image of its own.
     * @param symbolLibrary The library
     * @param symbolIndex The symbol index
     * @param size The image size in pixels
     * @param border The border inside the image
     * @param outlineColor The outline color
     * @param fillColor The fill color
     */
    public static BufferedImage getSymbolTexture(SymbolLibrary symbolLibrary, int symbolIndex, int size, int border, Color outlineColor, Color fillColor) {
        BufferedImage image = new BufferedImage(Math.max(1, size), Math.max(1, size), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        drawSymbol(g, symbolLibrary.getSymbols()[symbolIndex], 0, 0, size, border, outlineColor, fillColor);
        g.dispose();
        return image;
    }
}
