/*
 * Parses a point-cloud tile: a 28-byte header of seven little-endian ints, then a feature table
 * JSON and its binary body holding positions, stored as floats or 16-bit quantized values, with
 * optional RGB colors. The constructor validates each byte range and scans every position once to
 * find bounds. It then builds an in-memory glTF description as a DataKey tree whose single buffer
 * is the whole byte array, so buffer views point into data with absolute offsets. Model.fromData
 * turns that tree into a Model, and a GLTFRenderer draws it as points; close, resetGL and the
 * getters delegate to these two objects.
 */
package com.torvibex.orbitx.c3dtiles;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbitx.gltf.GLTFRenderer;
import com.torvibex.orbitx.gltf.Model;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.buffer.ByteBufferRange;
import com.torvibex.tool.collection.IntegerMap;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.stream.EndianReader;

import java.util.TreeMap;

/**
 * 3D Points containing XYZ and RGB information.
 * Note: no batch management.
 */
public final class FormatPNTS extends TileContentFormat {

    /**
     * Tile.
     */
    private Tile tile;

    /**
     * FileName or URL.
     */
    private String fileName;

    /**
     * Model byte data (28 bytes header + feature table JSON + feature table binary).
     */
    private byte[] data;

    /**
     * Metadata extracted from the binary.
     */
    private DataKey modelData;

    /**
     * RTC center, or null.
     */
    private OPoint3D rtcCenter;

    /**
     * Parsed model.
     */
    private Model model;

    /**
     * Renderer of the model.
     */
    private GLTFRenderer renderer;

    /**
     * Returns true if the data starts with the PNTS magic.
     *
     * @param data Data.
     * @return True if the data starts with the PNTS magic.
     */
    public static boolean acceptsData(byte[] data) {
        // Only the first four bytes are compared, read as a little-endian int; arrays shorter than
        // that return false instead of throwing.
        int magic = 0;
        if (data.length < 4) {
            return false;
        }
        magic = EndianReader.LITTLE.readBufferInt(data, 0);
        if (magic == 1937010288) {
            return true;
        }
        return false;
    }

    /**
     * Constructor.
     *
     * @param data Model byte data.
     * @throws Exception while reading files.
     */
    public FormatPNTS(Tile tile, String fileName, byte[] data) throws Exception {
        this.tile = tile;
        this.fileName = fileName;
        this.data = data;
        // Parsing happens entirely in the constructor, so the model and renderer exist as soon as
        // it returns.
        Message.print("FormatPNTS", "Processing PNTS file '" + fileName + "' size " + data.length);

        // Read the 28 bytes header
        if (data.length < 28) {
            throw new RuntimeException("FormatPNTS : Invalid data size: " + data.length + ", expected at least 28");
        }
        int offset = 0;
        int magic = EndianReader.LITTLE.readBufferInt(data, offset);
        offset += 4;
        if (magic != 1937010288) {
            throw new RuntimeException("FormatPNTS : Invalid GLB magic: " + magic + ", expected 1937010288");
        }
        int version = EndianReader.LITTLE.readBufferInt(data, offset);
        offset += 4;
        int byteLength = EndianReader.LITTLE.readBufferInt(data, offset);
        offset += 4;
        int featureTableJsonByteLength = EndianReader.LITTLE.readBufferInt(data, offset);
        offset += 4;
        int featureTableBinaryByteLength = EndianReader.LITTLE.readBufferInt(data, offset);
        offset += 4;
        int batchTableJsonByteLength = EndianReader.LITTLE.readBufferInt(data, offset);
        offset += 4;
        int batchTableBinaryByteLength = EndianReader.LITTLE.readBufferInt(data, offset);
        offset += 4;

        // After the seven header ints the offset is 28, where the JSON starts; the binary body
        // follows it directly, so a 100-byte JSON puts the binary at offset 128.
        checkRange(data, 28, featureTableJsonByteLength, "feature table JSON");
        int startOfBinary = 28 + featureTableJsonByteLength;
        ByteBufferRange jsonData = new ByteBufferRange(data, 28, featureTableJsonByteLength);
        // Feature table keys such as POINTS_LENGTH, POSITION, RGB and RTC_CENTER are looked up in
        // this parsed tree.
        modelData = Model.parseModelData(jsonData);

        // FeatureTable Binary data
        int byteStride = 12;
        // Float positions use 12 bytes per point, three 4-byte floats, and quantized ones 6, three
        // 2-byte values; each offset here is absolute within data, not relative to the binary
        // body.
        int byteOffsetPosition = startOfBinary;
        boolean quantized = false;
        int byteOffsetPositionQuantized = 0;
        OPoint3D quantizedVolumeOffset = new OPoint3D(0, 0, 0, true);
        OPoint3D quantizedVolumeScale = new OPoint3D(1, 1, 1, true);

        // A missing value gives 0 points.
        int pointCount = Numbers.getInteger(modelData.getChild("POINTS_LENGTH").getValue(), 0);
        DataKey quantized3DPosition = modelData.getChild("POSITION_QUANTIZED");
        // When POSITION_QUANTIZED is present it takes priority and POSITION is not looked at.
        if (quantized3DPosition != null) {
            byteStride = 6;
            quantized = true;
            byteOffsetPositionQuantized = Numbers.getInteger(quantized3DPosition.getChild("byteOffset").getValue(), 0);
            byteOffsetPosition = startOfBinary + byteOffsetPositionQuantized;

            // Components that are missing keep the defaults of offset 0 and scale 1.
            DataKey[] tmpOffsets = modelData.getChildren("QUANTIZED_VOLUME_OFFSET");
            if (tmpOffsets.length > 0) {
                quantizedVolumeOffset.setX(Double.parseDouble(tmpOffsets[0].getValue()));
            }
            if (tmpOffsets.length > 1) {
                quantizedVolumeOffset.setY(Double.parseDouble(tmpOffsets[1].getValue()));
            }
            if (tmpOffsets.length > 2) {
                quantizedVolumeOffset.setZ(Double.parseDouble(tmpOffsets[2].getValue()));
            }

            DataKey[] tmpScales = modelData.getChildren("QUANTIZED_VOLUME_SCALE");
            if (tmpScales.length > 0) {
                // Dividing by 65535 makes a scale step per quantized unit; with a volume scale of
                // 100, q = 65535 decodes to offset + 100 and q = 0 to the offset itself.
                quantizedVolumeScale.setX(Double.parseDouble(tmpScales[0].getValue()) / 65535.0);
            }
            if (tmpScales.length > 1) {
                quantizedVolumeScale.setY(Double.parseDouble(tmpScales[1].getValue()) / 65535.0);
            }
            if (tmpScales.length > 2) {
                quantizedVolumeScale.setZ(Double.parseDouble(tmpScales[2].getValue()) / 65535.0);
            }
        } else {
            // In the unquantized case POSITION must be present in the feature table.
            byteOffsetPosition = startOfBinary
                    + Numbers.getInteger(modelData.getChild("POSITION").getChild("byteOffset").getValue(), 0);
        }
        // RGB is optional: a tile without it (no colors, or colors in another form) gets no color
        // attribute and its points are drawn uncolored.
        DataKey rgb = modelData.getChild("RGB");
        // Colors take 3 bytes per point at an absolute offset; without RGB the offset stays 0 and
        // is not used.
        int byteOffsetColor = (rgb == null) ? 0 : startOfBinary + Numbers.getInteger(rgb.getChild("byteOffset").getValue(), 0);
        // A negative count is rejected before the range checks; zero is accepted and yields empty
        // ranges and an empty model.
        if (pointCount < 0) {
            throw new RuntimeException("FormatPNTS : Invalid point count: " + pointCount);
        }
        // The product is computed as a long so the check itself cannot overflow; 1000 quantized
        // points need 6000 bytes from byteOffsetPosition.
        checkRange(data, byteOffsetPosition, (long) pointCount * byteStride, "position");
        if (rgb != null) {
            checkRange(data, byteOffsetColor, (long) pointCount * 3, "color");
        }

        // Additional
        rtcCenter = null;
        DataKey[] rtcCenters = modelData.getChildren("RTC_CENTER");
        // RTC_CENTER is used only when it has exactly three components; any other length leaves
        // rtcCenter null.
        if (rtcCenters.length == 3) {
            double xc = Double.parseDouble(rtcCenters[0].getValue());
            double yc = Double.parseDouble(rtcCenters[1].getValue());
            double zc = Double.parseDouble(rtcCenters[2].getValue());
            rtcCenter = new OPoint3D(xc, yc, zc, false);
        }

        // Parse binary data
        SpatialBounds decodedBounds = new SpatialBounds();
        // quantizedBounds collects raw stored values and decodedBounds real coordinates; both are
        // needed for the accessor and the quantization extension below.
        SpatialBounds quantizedBounds = new SpatialBounds();
        offset = byteOffsetPosition;
        // This pass only gathers bounds; the glTF built below reads the points from data itself
        // through its buffer views.
        for (int i = 0; i < pointCount; i++) {
            if (quantized) {
                // Read quantized bytes
                int qX = EndianReader.LITTLE.readBufferShort(data, offset);
                offset += 2;
                int qY = EndianReader.LITTLE.readBufferShort(data, offset);
                offset += 2;
                int qZ = EndianReader.LITTLE.readBufferShort(data, offset);
                offset += 2;
                quantizedBounds.addXYZ(qX, qY, qZ);

                // Decompress
                double x = quantizedVolumeOffset.getX() + quantizedVolumeScale.getX() * qX;
                double y = quantizedVolumeOffset.getY() + quantizedVolumeScale.getY() * qY;
                double z = quantizedVolumeOffset.getZ() + quantizedVolumeScale.getZ() * qZ;
                decodedBounds.addXYZ(x, y, z);
            } else {

                // Read direct coordinates
                double x = EndianReader.LITTLE.readBufferFloat(data, offset);
                offset += 4;
                double y = EndianReader.LITTLE.readBufferFloat(data, offset);
                offset += 4;
                double z = EndianReader.LITTLE.readBufferFloat(data, offset);
                offset += 4;
                decodedBounds.addXYZ(x, y, z);
            }
        }

        // Convert into glTF and create the model
        DataKey root = new DataKey("", "");
        // The glTF tree has one scene holding one node that refers to one mesh, with Z as the up
        // axis.
        DataKey asset = root.addChild(new DataKey("asset", ""));
        asset.addChild(new DataKey("generator", "TorviBex"));
        asset.addChild(new DataKey("version", "2.0"));
        asset.addChild(new DataKey("gltfUpAxis", "Z"));

        DataKey scene = root.addChild(new DataKey("scene", "0"));
        DataKey scenes = root.addChild(new DataKey("scenes", ""));
        scenes.addChild(new DataKey("nodes", "0"));

        DataKey nodes = root.addChild(new DataKey("nodes", ""));
        nodes.addChild(new DataKey("mesh", "0"));

        DataKey buffers = root.addChild(new DataKey("buffers", ""));
        // This URI is not a file but the key into bufferDatas further down, so both strings must
        // match.
        buffers.addChild(new DataKey("uri", "_inline_pntsData"));
        buffers.addChild(new DataKey("byteLength", "" + data.length));

        // Buffer view 0 holds positions and view 1 colors; the accessors refer to them by these
        // indexes, so the order of additions matters.
        DataKey bufferViewPosition = root.addChild(new DataKey("bufferViews", ""));
        bufferViewPosition.addChild(new DataKey("buffer", "0"));
        bufferViewPosition.addChild(new DataKey("byteOffset", "" + byteOffsetPosition));
        bufferViewPosition.addChild(new DataKey("byteLength", "" + pointCount * byteStride));

        if (rgb != null) {
            DataKey bufferViewColor = root.addChild(new DataKey("bufferViews", ""));
            bufferViewColor.addChild(new DataKey("buffer", "0"));
            bufferViewColor.addChild(new DataKey("byteOffset", "" + byteOffsetColor));
            bufferViewColor.addChild(new DataKey("byteLength", "" + pointCount * 3));
        }

        DataKey accessors = root.addChild(new DataKey("accessors", ""));
        accessors.addChild(new DataKey("bufferView", "0"));
        // The component type follows the quantized flag because the accessor reads the stored
        // values exactly as they are in data.
        if (quantized) {
            accessors.addChild(new DataKey("componentType", "5123"));
        } else {
            accessors.addChild(new DataKey("componentType", "5126"));
        }
        accessors.addChild(new DataKey("count", "" + pointCount));
        accessors.addChild(new DataKey("type", "VEC3"));
        if (quantized) {
            // Add WEB3D_quantized_attributes extension data
            DataKey accessorExtensions = accessors.addChild(new DataKey("extensions", ""));
            DataKey wqaBlock = accessorExtensions.addChild(new DataKey("WEB3D_quantized_attributes", ""));
            // The 16 entries list a 4x4 matrix with the per-axis scales on the diagonal and the
            // volume offset in entries 13 to 15, mapping a stored value q to offset + scale * q as
            // in the loop above.
            wqaBlock.addChild(new DataKey("decodeMatrix", "" + quantizedVolumeScale.getX()));
            wqaBlock.addChild(new DataKey("decodeMatrix", "" + 0.0));
            wqaBlock.addChild(new DataKey("decodeMatrix", "" + 0.0));
            wqaBlock.addChild(new DataKey("decodeMatrix", "" + 0.0));
            wqaBlock.addChild(new DataKey("decodeMatrix", "" + 0.0));
            wqaBlock.addChild(new DataKey("decodeMatrix", "" + quantizedVolumeScale.getY()));
            wqaBlock.addChild(new DataKey("decodeMatrix", "" + 0.0));
            wqaBlock.addChild(new DataKey("decodeMatrix", "" + 0.0));
            wqaBlock.addChild(new DataKey("decodeMatrix", "" + 0.0));
            wqaBlock.addChild(new DataKey("decodeMatrix", "" + 0.0));
            wqaBlock.addChild(new DataKey("decodeMatrix", "" + quantizedVolumeScale.getZ()));
            wqaBlock.addChild(new DataKey("decodeMatrix", "" + 0.0));
            wqaBlock.addChild(new DataKey("decodeMatrix", "" + quantizedVolumeOffset.getX()));
            wqaBlock.addChild(new DataKey("decodeMatrix", "" + quantizedVolumeOffset.getY()));
            wqaBlock.addChild(new DataKey("decodeMatrix", "" + quantizedVolumeOffset.getZ()));
            wqaBlock.addChild(new DataKey("decodeMatrix", "" + 1.0));
            // decodedMin and decodedMax give real-space bounds, while the accessor min and max
            // that follow stay in quantized units.
            wqaBlock.addChild(new DataKey("decodedMin", "" + decodedBounds.getMinX()));
            wqaBlock.addChild(new DataKey("decodedMin", "" + decodedBounds.getMinY()));
            wqaBlock.addChild(new DataKey("decodedMin", "" + decodedBounds.getMinZ()));
            wqaBlock.addChild(new DataKey("decodedMax", "" + decodedBounds.getMaxX()));
            wqaBlock.addChild(new DataKey("decodedMax", "" + decodedBounds.getMaxY()));
            wqaBlock.addChild(new DataKey("decodedMax", "" + decodedBounds.getMaxZ()));
            // Add min and max with the quantized coordinates
            accessors.addChild(new DataKey("min", "" + quantizedBounds.getMinX()));
            accessors.addChild(new DataKey("min", "" + quantizedBounds.getMinY()));
            accessors.addChild(new DataKey("min", "" + quantizedBounds.getMinZ()));
            accessors.addChild(new DataKey("max", "" + quantizedBounds.getMaxX()));
            accessors.addChild(new DataKey("max", "" + quantizedBounds.getMaxY()));
            accessors.addChild(new DataKey("max", "" + quantizedBounds.getMaxZ()));
        } else {
            // Float positions are stored in real coordinates, so the decoded bounds serve directly
            // as accessor bounds.
            accessors.addChild(new DataKey("min", "" + decodedBounds.getMinX()));
            accessors.addChild(new DataKey("min", "" + decodedBounds.getMinY()));
            accessors.addChild(new DataKey("min", "" + decodedBounds.getMinZ()));
            accessors.addChild(new DataKey("max", "" + decodedBounds.getMaxX()));
            accessors.addChild(new DataKey("max", "" + decodedBounds.getMaxY()));
            accessors.addChild(new DataKey("max", "" + decodedBounds.getMaxZ()));
        }

        if (rgb != null) {
            DataKey accessorColor = root.addChild(new DataKey("accessors", ""));
            // Points to buffer view 1, which exists only in this RGB case.
            accessorColor.addChild(new DataKey("bufferView", "1"));
            accessorColor.addChild(new DataKey("componentType", "5121"));
            accessorColor.addChild(new DataKey("count", "" + pointCount));
            accessorColor.addChild(new DataKey("type", "VEC3"));
        }

        DataKey meshes = root.addChild(new DataKey("meshes", ""));
        DataKey primitives = meshes.addChild(new DataKey("primitives", ""));
        primitives.addChild(new DataKey("mode", "0")); // Points
        DataKey attributes = primitives.addChild(new DataKey("attributes", ""));
        // POSITION uses accessor 0 and RGB accessor 1, matching the order in which the accessors
        // were added.
        attributes.addChild(new DataKey("POSITION", "0"));
        if (rgb != null) {
            attributes.addChild(new DataKey("RGB", "1"));
        }

        // Add RTC_CENTER extension
        if (rtcCenter != null) {
            // The tile's RTC_CENTER is passed on in the CESIUM_RTC extension form of the glTF.
            DataKey extensions = root.addChild(new DataKey("extensions", ""));
            DataKey cesiumRTC = extensions.addChild(new DataKey("CESIUM_RTC", ""));
            cesiumRTC.addChild(new DataKey("center", "" + rtcCenter.getX()));
            cesiumRTC.addChild(new DataKey("center", "" + rtcCenter.getY()));
            cesiumRTC.addChild(new DataKey("center", "" + rtcCenter.getZ()));
        }

        // Load model
        Transform3D modelTransform = null;
        // Without a tile the model gets an identity transform and no up axis or tileset, and
        // further down no CRS or render programs, so the format can be parsed on its own.
        if (tile == null) {
            modelTransform = new Transform3D();
        } else {
            modelTransform = tile.getTransform();
        }
        String sceneUpAxis = null;
        if (tile != null) {
            sceneUpAxis = tile.getTileSet().getUpAxis();
        }
        TileSet tileSet = null;
        if (tile != null) {
            tileSet = tile.getTileSet();
        }

        TreeMap<String, ByteBufferRange> bufferDatas = new TreeMap<>();
        // The whole array is wrapped, which is why the buffer view offsets include the header and
        // JSON lengths.
        bufferDatas.put("_inline_pntsData", ByteBufferRange.wrap(data));
        model = Model.fromData(fileName, null, root, modelTransform, 1.0, sceneUpAxis, tileSet, bufferDatas);

        // Create renderer
        String fileCRS = null;
        // CRS and render programs come from the layer only when the tile's tileset has one;
        // otherwise both stay null.
        if (tile != null && tile.getTileSet().getLayer() != null) {
            fileCRS = tile.getTileSet().getLayer().getFileCRS();
        }
        IntegerMap renderPrograms = null;
        if (tile != null && tile.getTileSet().getLayer() != null) {
            renderPrograms = tile.getTileSet().getLayer().getRenderPrograms();
        }
        renderer = new GLTFRenderer(fileCRS, model, renderPrograms);
    }

    /**
     * Long arithmetic keeps start + length from overflowing; start 28 with length 100 on a
     * 120-byte array throws.
     */
    private static void checkRange(byte[] data, long start, long length, String name) {
        if (start < 0 || length < 0 || start + length > data.length) {
            throw new RuntimeException("FormatPNTS : Invalid " + name + " range: offset " + start + ", length " + length
                    + ", data size " + data.length);
        }
    }

    @Override
    public final void close(GLGraphics g) {
        // Fields are nulled after closing, so a second close does nothing; the renderer is
        // released before the model it draws.
        if (renderer != null) {
            renderer.close(g);
            renderer = null;
        }
        if (model != null) {
            model.close();
            model = null;
        }
    }

    @Override
    public final void resetGL(GLGraphics g) {
        // Only the renderer holds GL state to reset; the model is left as is.
        if (renderer != null) {
            renderer.resetGL(g);
        }
    }

    public final String getFileName() {
        return fileName;
    }

    public final Model getGLTFModel() {
        return model;
    }

    @Override
    public final boolean canRender() {
        return true;
    }

    /**
     * Return the renderer.
     *
     * @return Renderer.
     */
    @Override
    public final GLTFRenderer getGLTFRenderer() {
        return renderer;
    }

    @Override
    public final boolean isContentReady() {
        // Content is not ready while the model is still loading its buffer data.
        if (model.isLoadingData()) {
            return false;
        }
        return true;
    }
}
