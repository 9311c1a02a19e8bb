package com.torvibex.orbitx.mesh.rendergl;

import com.torvibex.orbit.core.geom.OBounds3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.rendergl.layer.ObjectBlock;
import com.torvibex.orbit.core.rendergl.layer.ObjectFormat;
import com.torvibex.orbit.core.rendergl.layer.ObjectPool;
import com.torvibex.tool.buffers.ByteBuffer;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.nio.ByteOrder;

/**
 * Reads an object pool file (.texmesh.opf): the packed triangle blocks of a mesh, ready to render.
 * The file is little-endian:
 * <pre>
 *   4 bytes  "OPF1"
 *   int32    object format (ObjectFormat: a triangle type with at least XY and Z)
 *   float64  pool origin X, Y, Z
 *   int32    block count
 *   per block:
 *     int32  block identifier
 *     int32  object count
 *     bytes  object count * object size: the packed objects, 32-bit words, with an RGBA color
 *            as its four bytes R, G, B, A
 * </pre>
 * The positions are relative to the origin; the CRS of the origin is given by the caller.
 */
public final class ObjectPoolReader {

    /** The file signature. */
    private static final String SIGNATURE = "OPF1";
    /** The size of the header up to the block count. */
    private static final int HEADER_SIZE = 4 + 4 + 3 * 8 + 4;

    private ObjectPoolReader() {
    }

    /**
     * Read an object pool file.
     * @param fileName The file
     * @param crs The CRS of the pool origin
     * @param bbox Receives the bounds of all objects, relative to the pool origin
     * @return The pool with its blocks
     * @throws Exception The file is missing, is not an object pool file, or is cut short
     */
    public static ObjectPool readFile(String fileName, String crs, OBounds3D bbox) throws Exception {
        if (!FileSystem.fileExists(fileName))
            throw new RuntimeException("ObjectPoolReader : Object pool file '" + fileName + "' not found");
        java.nio.ByteBuffer in = java.nio.ByteBuffer.wrap(FileSystem.readFile(fileName)).order(ByteOrder.LITTLE_ENDIAN);

        /* Header. */
        if (in.remaining() < HEADER_SIZE || !SIGNATURE.equals(new String(in.array(), 0, 4, "US-ASCII")))
            throw new RuntimeException("ObjectPoolReader : '" + fileName + "' is not an object pool file");
        in.position(4);
        int format = in.getInt();
        if (!ObjectFormat.isObjectType(format, ObjectFormat.TYPE_TRIANGLE)
            || !ObjectFormat.hasAttribute(format, ObjectFormat.ATTR_POS_XY | ObjectFormat.ATTR_POS_Z))
            throw new RuntimeException("ObjectPoolReader : Object format " + format + " of '" + fileName + "' is not a triangle format with XYZ positions");
        OPoint3D origin = new OPoint3D(in.getDouble(), in.getDouble(), in.getDouble(), false);
        int blockCount = in.getInt();
        int objectSize = ObjectFormat.getObjectSize(format);
        int vertexSize = ObjectFormat.getVertexSize(format);
        int colorOffset = TextureMeshRenderer.getAttributeOffset(format, ObjectFormat.ATTR_COLOR_RGBA);
        ObjectPool pool = new ObjectPool(crs, origin, format, objectSize);

        /* Blocks. */
        for (int b = 0; b < blockCount; b++) {
            if (in.remaining() < 8)
                throw new RuntimeException("ObjectPoolReader : '" + fileName + "' is cut short in block " + b);
            int id = in.getInt();
            int objectCount = in.getInt();
            long size = (long)objectCount * objectSize;
            if (objectCount < 0 || in.remaining() < size)
                throw new RuntimeException("ObjectPoolReader : '" + fileName + "' is cut short in block " + b + " of " + objectCount + " objects");
            /* The words are copied in the native order of the pool buffers, the color bytes as they are. */
            java.nio.ByteBuffer words = java.nio.ByteBuffer.allocate((int)size).order(ByteOrder.nativeOrder());
            OBounds3D blockBounds = new OBounds3D();
            int start = in.position();
            for (int offset = 0; offset < size; offset += 4) {
                int vertexOffset = offset % vertexSize;
                if (vertexOffset == colorOffset)
                    words.put(offset, in.array(), start + offset, 4);
                else
                    words.putInt(offset, in.getInt(start + offset));
                if (vertexOffset == 0)
                    blockBounds.addXYZ(in.getFloat(start + offset), in.getFloat(start + offset + 4), in.getFloat(start + offset + 8));
            }
            in.position(start + (int)size);
            pool.addBlock(new ObjectBlock(id, objectCount, ByteBuffer.fromByteArray(words.array()), blockBounds));
            if (blockBounds.isValid())
                bbox.addBounds3D(blockBounds);
        }
        Message.print("ObjectPoolReader", "Read " + blockCount + " blocks of format " + format + " from '" + fileName + "'");
        return pool;
    }
}
