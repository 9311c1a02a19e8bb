package com.torvibex.orbitx.c3dtiles;

import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.update.ViewUpdateProvider;

/**
 * A 3D Tiles tile set: the tree of tiles of a tileset.json document, in the CRS of the layer.
 * A tile whose content is another tileset.json holds that tile set as its child.
 */
public final class TileSet implements ViewUpdateProvider {

    /** Public switch for the debug messages of the 3D tiles classes. */
    public static boolean DEBUG = false;

    private final C3DTilesLayer layer;
    private final Tile parentTile;
    private final String fileName;
    private final String crs;
    private final String volumeCRS;
    private final Transform3D transform;
    private final String upAxis;
    private final Tile rootTile;
    private double errorScaleFactor;
    private boolean disableMultiResolution;

    /**
     * Create a tile set.
     * @param layer the layer, or null
     * @param parentTile the tile whose content is this tile set, or null for the top tile set
     * @param fileName the tileset file (content URIs are relative to it)
     * @param json the tileset document
     * @param crs the CRS of the tile set
     * @param transform the transform of the tile set into its CRS
     */
    public TileSet(C3DTilesLayer layer, Tile parentTile, String fileName, DataKey json, String crs, Transform3D transform) {
        this.layer = layer;
        this.parentTile = parentTile;
        this.fileName = fileName;
        this.crs = crs;
        // Regions are geographic; they are converted to the CRS of the file before the transform.
        this.volumeCRS = (layer != null && layer.getOriginalFileCRS() != null) ? layer.getOriginalFileCRS() : crs;
        this.transform = (transform == null) ? new Transform3D() : transform;
        DataKey upAxisKey = json.getChildWithPath("asset/gltfUpAxis");
        this.upAxis = (upAxisKey != null) ? upAxisKey.getValue() : "Y";
        this.errorScaleFactor = 1.0;
        this.disableMultiResolution = false;
        DataKey root = json.getChild("root");
        if (root == null) {
            throw new IllegalArgumentException("TileSet : Missing root tile in '" + fileName + "'");
        }
        boolean ignoreTransform = (parentTile == null) && (layer != null) && layer.isIgnoreRootTransform();
        this.rootTile = new Tile(this, parentTile, root, ignoreTransform);
    }

    /**
     * Get the layer, or null.
     */
    public C3DTilesLayer getLayer() {
        return layer;
    }

    /**
     * Get the tileset file.
     */
    String getFileName() {
        return fileName;
    }

    /**
     * Get the CRS of the tiles.
     */
    public String getCRS() {
        return crs;
    }

    /**
     * Get the CRS of geographic region volumes after conversion.
     */
    String getVolumeCRS() {
        return volumeCRS;
    }

    /**
     * Get the transform of the tile set into its CRS.
     */
    Transform3D getTransform() {
        return transform;
    }

    /**
     * Get the up axis of the glTF models ("Y" unless asset.gltfUpAxis says otherwise).
     */
    public String getUpAxis() {
        return upAxis;
    }

    /**
     * Get the root tile.
     */
    public Tile getRootTile() {
        return rootTile;
    }

    /**
     * Get the bounds of the root tile.
     */
    public CRSSpatialBounds getSpatialBounds() {
        return new CRSSpatialBounds(crs, rootTile.getSpatialBounds());
    }

    /**
     * Set the factor applied to the geometric errors (more than 1 refines sooner).
     */
    public void setErrorScaleFactor(double errorScaleFactor) {
        this.errorScaleFactor = errorScaleFactor;
    }

    /**
     * Get the factor applied to the geometric errors (that of the top tile set).
     */
    double getErrorScaleFactor() {
        return (parentTile != null) ? parentTile.getTileSet().getErrorScaleFactor() : errorScaleFactor;
    }

    /**
     * True to always show the most detailed tiles.
     */
    public void setDisableMultiResolution(boolean disableMultiResolution) {
        this.disableMultiResolution = disableMultiResolution;
    }

    /**
     * True when the most detailed tiles are always shown (setting of the top tile set).
     */
    boolean isDisableMultiResolution() {
        return (parentTile != null) ? parentTile.getTileSet().isDisableMultiResolution() : disableMultiResolution;
    }

    /**
     * Release the content of all tiles.
     */
    public void close(GLGraphics g) {
        rootTile.close(g);
    }

    /**
     * Repaint the views of the layer (called when tile content has been loaded).
     */
    @Override
    public void requestViewUpdate(String viewId, Object viewData) {
        ViewRenderManager renderManager = (layer == null) ? null : layer.getRenderManager();
        if (renderManager != null) {
            renderManager.requestRepaint();
        }
    }
}
