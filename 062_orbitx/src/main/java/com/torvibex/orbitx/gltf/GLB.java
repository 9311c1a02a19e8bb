package com.torvibex.orbitx.gltf;

import com.torvibex.tool.buffer.ByteBufferRange;
import com.torvibex.tool.stream.EndianReader;

/**
 * A binary glTF 2.0 container: a 12-byte header, a JSON chunk and an optional binary chunk.
 */
public final class GLB {

    /** The magic of a GLB container ("glTF"). */
    private static final int MAGIC = 0x46546C67;
    private static final int CHUNK_JSON = 0x4E4F534A;
    private static final int CHUNK_BIN = 0x004E4942;

    private final ByteBufferRange json;
    private final ByteBufferRange binary;

    /**
     * Read the container at an offset of an array.
     * @param data the array
     * @param offset the start of the container
     * @throws IllegalArgumentException when the data is not a valid GLB 2 container
     */
    public GLB(byte[] data, int offset) {
        if (offset < 0 || offset + 20 > data.length) {
            throw new IllegalArgumentException("GLB : No GLB header at offset " + offset + " of " + data.length + " bytes");
        }
        int magic = EndianReader.LITTLE.readBufferInt(data, offset);
        if (magic != MAGIC) {
            throw new IllegalArgumentException("GLB : Invalid magic " + Integer.toHexString(magic));
        }
        int version = EndianReader.LITTLE.readBufferInt(data, offset + 4);
        if (version != 2) {
            throw new IllegalArgumentException("GLB : Unsupported GLB version " + version);
        }
        int length = EndianReader.LITTLE.readBufferInt(data, offset + 8);
        int end = offset + length;
        if (length < 20 || end > data.length) {
            throw new IllegalArgumentException("GLB : Invalid GLB length " + length + " at offset " + offset
                    + " of " + data.length + " bytes");
        }
        ByteBufferRange jsonChunk = null;
        ByteBufferRange binChunk = null;
        int position = offset + 12;
        while (position + 8 <= end) {
            int chunkLength = EndianReader.LITTLE.readBufferInt(data, position);
            int chunkType = EndianReader.LITTLE.readBufferInt(data, position + 4);
            if (chunkLength < 0 || position + 8 + chunkLength > end) {
                throw new IllegalArgumentException("GLB : Invalid chunk length " + chunkLength);
            }
            if (chunkType == CHUNK_JSON && jsonChunk == null) {
                jsonChunk = new ByteBufferRange(data, position + 8, chunkLength);
            } else if (chunkType == CHUNK_BIN && binChunk == null) {
                binChunk = new ByteBufferRange(data, position + 8, chunkLength);
            }
            position += 8 + chunkLength;
        }
        if (jsonChunk == null) {
            throw new IllegalArgumentException("GLB : Missing JSON chunk");
        }
        this.json = jsonChunk;
        this.binary = binChunk;
    }

    /**
     * True when the data at an offset starts with the GLB magic.
     */
    public static boolean acceptsData(byte[] data, int offset) {
        return offset >= 0 && offset + 4 <= data.length && EndianReader.LITTLE.readBufferInt(data, offset) == MAGIC;
    }

    /**
     * Get the JSON chunk.
     */
    public ByteBufferRange getJSON() {
        return json;
    }

    /**
     * Get the binary chunk, or null.
     */
    public ByteBufferRange getBinary() {
        return binary;
    }
}
