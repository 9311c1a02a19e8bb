package com.torvibex.orbitx.c3dtiles;

import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbitx.gltf.GLB;
import com.torvibex.orbitx.gltf.GLTFRenderer;
import com.torvibex.orbitx.gltf.Model;
import com.torvibex.tool.buffer.ByteBufferRange;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.stream.EndianReader;

/**
 * Batched 3D model: a 28-byte header, feature and batch tables, then a binary glTF model.
 * Note: no batch management; only the RTC center of the feature table is used.
 */
public final class FormatB3DM extends TileContentFormat {

    /** The magic "b3dm", read little-endian. */
    private static final int MAGIC = 0x6D643362;

    private Model model;
    private GLTFRenderer renderer;

    /**
     * Returns true if the data starts with the b3dm magic.
     */
    public static boolean acceptsData(byte[] data) {
        return data.length >= 4 && EndianReader.LITTLE.readBufferInt(data, 0) == MAGIC;
    }

    /**
     * Read the content of a tile.
     * @param tile the tile, or null (identity transform, no tile set)
     * @param fileName the file or URL of the content
     * @param data the file data
     * @throws Exception when the data is not a valid b3dm file
     */
    public FormatB3DM(Tile tile, String fileName, byte[] data) throws Exception {
        Message.print("FormatB3DM", "Processing B3DM file '" + fileName + "' size " + data.length);
        if (data.length < 28 || !acceptsData(data)) {
            throw new IllegalArgumentException("FormatB3DM : Invalid b3dm data of " + data.length + " bytes in '" + fileName + "'");
        }
        int featureTableJsonLength = EndianReader.LITTLE.readBufferInt(data, 12);
        int featureTableBinaryLength = EndianReader.LITTLE.readBufferInt(data, 16);
        int batchTableJsonLength = EndianReader.LITTLE.readBufferInt(data, 20);
        int batchTableBinaryLength = EndianReader.LITTLE.readBufferInt(data, 24);
        long glbOffset = 28L + featureTableJsonLength + featureTableBinaryLength + batchTableJsonLength + batchTableBinaryLength;
        if (featureTableJsonLength < 0 || featureTableBinaryLength < 0 || batchTableJsonLength < 0
                || batchTableBinaryLength < 0 || glbOffset > data.length) {
            throw new IllegalArgumentException("FormatB3DM : Invalid table lengths in '" + fileName + "'");
        }

        GLB glb = new GLB(data, (int) glbOffset);
        DataKey document = Model.parseModelData(glb.getJSON());

        // The RTC center of the feature table becomes the CESIUM_RTC extension of the model.
        if (featureTableJsonLength > 0) {
            DataKey featureTable = Model.parseModelData(new ByteBufferRange(data, 28, featureTableJsonLength));
            DataKey[] center = featureTable.getChildren("RTC_CENTER");
            if (center.length == 3) {
                DataKey extensions = document.getChild("extensions");
                if (extensions == null) {
                    extensions = document.addChild(new DataKey("extensions", ""));
                }
                DataKey rtc = extensions.addChild(new DataKey("CESIUM_RTC", ""));
                for (DataKey value : center) {
                    rtc.addChild(new DataKey("center", value.getValue()));
                }
            }
        }

        Transform3D modelTransform = (tile == null) ? new Transform3D() : tile.getTransform();
        TileSet tileSet = (tile == null) ? null : tile.getTileSet();
        model = Model.fromData(fileName, glb, document, modelTransform, 1.0,
                (tileSet == null) ? null : tileSet.getUpAxis(), tileSet, null);
        if (model == null) {
            throw new IllegalArgumentException("FormatB3DM : Unsupported model in '" + fileName + "'");
        }
        C3DTilesLayer layer = (tileSet == null) ? null : tileSet.getLayer();
        renderer = new GLTFRenderer((layer == null) ? null : layer.getFileCRS(), model,
                (layer == null) ? null : layer.getRenderPrograms());
    }

    @Override
    public void close(GLGraphics g) {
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
    public void resetGL(GLGraphics g) {
        if (renderer != null) {
            renderer.resetGL(g);
        }
    }

    @Override
    public boolean canRender() {
        return renderer != null;
    }

    /**
     * Return the renderer.
     */
    @Override
    public GLTFRenderer getGLTFRenderer() {
        return renderer;
    }

    @Override
    public boolean isContentReady() {
        return model == null || !model.isLoadingData();
    }
}
