package com.torvibex.orbitx.c3dtiles;

import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbitx.gltf.GLB;
import com.torvibex.orbitx.gltf.GLTFRenderer;
import com.torvibex.orbitx.gltf.Model;
import com.torvibex.tool.buffer.ByteBufferRange;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;

/**
 * glTF tile content (3D Tiles 1.1): a .glb or .gltf model.
 */
public final class FormatGLTF extends TileContentFormat {

    private Model model;
    private GLTFRenderer renderer;

    /**
     * Returns true if the data is a binary glTF model or a JSON document.
     */
    public static boolean acceptsData(byte[] data) {
        if (GLB.acceptsData(data, 0)) {
            return true;
        }
        for (byte b : data) {
            if (!Character.isWhitespace(b)) {
                return b == '{';
            }
        }
        return false;
    }

    /**
     * Read the content of a tile.
     * @param tile the tile, or null (identity transform, no tile set)
     * @param fileName the file or URL of the content (external URIs are relative to it)
     * @param data the file data
     * @throws Exception when the data is not a glTF 2 model
     */
    public FormatGLTF(Tile tile, String fileName, byte[] data) throws Exception {
        Message.print("FormatGLTF", "Processing glTF file '" + fileName + "' size " + data.length);
        GLB glb = GLB.acceptsData(data, 0) ? new GLB(data, 0) : null;
        DataKey document = Model.parseModelData((glb != null) ? glb.getJSON() : ByteBufferRange.wrap(data));
        TileSet tileSet = (tile == null) ? null : tile.getTileSet();
        Model tileModel = Model.fromData(fileName, glb, document, (tile == null) ? new Transform3D() : tile.getTransform(),
                1.0, (tileSet == null) ? null : tileSet.getUpAxis(), tileSet, null);
        if (tileModel == null) {
            throw new IllegalArgumentException("FormatGLTF : Unsupported model in '" + fileName + "'");
        }
        setModel(tile, tileModel);
    }

    /**
     * Use a model that is already built (such as the geometry of an I3S node).
     * @param tile the tile, or null
     * @param model the model
     */
    FormatGLTF(Tile tile, Model model) {
        setModel(tile, model);
    }

    private void setModel(Tile tile, Model tileModel) {
        C3DTilesLayer layer = (tile == null) ? null : tile.getTileSet().getLayer();
        this.model = tileModel;
        this.renderer = new GLTFRenderer((layer == null) ? null : layer.getFileCRS(), tileModel,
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
