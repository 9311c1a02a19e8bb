package com.torvibex.orbitx.c3dtiles;

import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.rendergl.data.DataModelBlock;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbitx.gltf.Model;
import com.torvibex.orbitx.i3s.SceneLayer;
import com.torvibex.orbitx.i3s.SceneNode;
import com.torvibex.tool.buffer.ByteBufferRange;
import com.torvibex.tool.counter.Counter;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * A tile of a tile set: bounds, geometric error, child tiles and content (a b3dm, pnts or glTF
 * model, another tileset, or the geometry of an I3S node), read on demand.
 */
public final class Tile extends DataModelBlock {

    /** Reads tile content in the background. */
    private static final ExecutorService LOADER = Executors.newFixedThreadPool(2, r -> {
        Thread thread = new Thread(r, "3D tile loader");
        thread.setDaemon(true);
        return thread;
    });

    private final TileSet tileSet;
    private final int depth;
    private final String path;
    private final Transform3D transform;
    private final SpatialBounds bounds;
    private final double geometricError;
    private final String contentURL;
    private final SceneNode sceneNode;
    private final ArrayList<Tile> children = new ArrayList<>();
    private boolean sceneChildrenCreated;

    private TileContentFormat content;
    private TileSet contentTileSet;
    private long contentSize;
    private boolean contentRead;
    private volatile boolean loading;

    /**
     * Create a tile from its tileset document, with its child tiles.
     * @param tileSet the tile set
     * @param parent the parent tile, or null for the root of the top tile set
     * @param key the tile document
     * @param ignoreTransform true to ignore the transform of the tile
     */
    Tile(TileSet tileSet, Tile parent, DataKey key, boolean ignoreTransform) {
        this.tileSet = tileSet;
        this.depth = (parent == null) ? 0 : parent.depth + 1;
        this.path = (parent == null) ? "0" : parent.path + "/" + parent.children.size();
        Transform3D parentTransform = (parent == null) ? tileSet.getTransform() : parent.transform;
        double[] matrix = key.getChildDoubleValues("transform");
        this.transform = (matrix.length == 16 && !ignoreTransform)
                ? Transform3D.multiply2(parentTransform, Transform3D.fromColumnMajor(matrix)) : parentTransform;

        DataKey contentKey = key.getChild("content");
        if (contentKey == null && key.getChildren("contents").length > 0) {
            contentKey = key.getChildren("contents")[0];
        }
        String url = null;
        if (contentKey != null) {
            // "url" is the name used before 3D Tiles 1.0.
            url = contentKey.getChildValue("uri", contentKey.getChildValue("url", null));
        }
        this.contentURL = url;

        // The tiles of an I3S layer are its nodes, found by the node id in the content URL.
        SceneLayer sceneLayer = (tileSet.getLayer() == null) ? null : tileSet.getLayer().getSceneLayerI3S();
        this.sceneNode = (sceneLayer != null && url != null) ? sceneLayer.getNode(url) : null;
        if (sceneNode != null) {
            this.bounds = sceneNode.getSpatialBounds().transform3D(transform);
            this.geometricError = sceneNode.getGeometricError();
            return;
        }

        Volume volume = VolumeFactory.create(key.getChild("boundingVolume"));
        // Regions are not in tile coordinates: only the tile set transform applies to them.
        this.bounds = (volume == null) ? new SpatialBounds() : volume.getSpatialBounds(
                (volume instanceof VolumeRegion) ? tileSet.getTransform() : transform, tileSet.getVolumeCRS());
        this.geometricError = key.getChildDoubleValue("geometricError", (parent == null) ? 0.0 : parent.geometricError);
        this.sceneChildrenCreated = true;
        for (DataKey childKey : key.getChildren("children")) {
            children.add(new Tile(tileSet, this, childKey, false));
        }
    }

    /**
     * Create the tile of an I3S node.
     */
    private Tile(Tile parent, SceneNode node) {
        this.tileSet = parent.tileSet;
        this.depth = parent.depth + 1;
        this.path = parent.path + "/" + parent.children.size();
        this.transform = parent.transform;
        this.contentURL = node.getId();
        this.sceneNode = node;
        this.bounds = node.getSpatialBounds().transform3D(transform);
        this.geometricError = node.getGeometricError();
    }

    /**
     * Decode the data of a file: gzip-compressed data is uncompressed, other data is returned as it is.
     * @param data the file data
     * @return the data
     */
    public static byte[] decodeRawFileData(byte[] data) throws Exception {
        if (data.length < 2 || (data[0] & 0xFF) != 0x1F || (data[1] & 0xFF) != 0x8B) {
            return data;
        }
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Get the tile set.
     */
    public TileSet getTileSet() {
        return tileSet;
    }

    /**
     * Get the depth of the tile (0 for the root).
     */
    public int getDepth() {
        return depth;
    }

    /**
     * Get the path of the tile in the tree, such as "0/2/1".
     */
    public String getPath() {
        return path;
    }

    /**
     * Get the transform of the tile coordinates into the tile set CRS.
     */
    public Transform3D getTransform() {
        return transform;
    }

    /**
     * Get the content URI as given in the tileset (the node id for I3S), or null.
     */
    public String getContentURL() {
        return contentURL;
    }

    /**
     * Get the file or URL of the content, or null.
     */
    public String getContentFileName() {
        if (contentURL == null) {
            return null;
        }
        if (sceneNode != null) {
            return sceneNode.getResourceName();
        }
        if (contentURL.contains("://") || contentURL.startsWith("/") || (contentURL.length() > 1 && contentURL.charAt(1) == ':')) {
            return contentURL;
        }
        String parent = FileSystem.getParentFile(tileSet.getFileName());
        return (parent.length() == 0) ? contentURL : parent + "/" + contentURL;
    }

    /**
     * Get the loaded content, or null.
     */
    public synchronized TileContentFormat getContent() {
        return content;
    }

    /**
     * Get the size in bytes of the loaded content.
     */
    public synchronized long getContentSize() {
        return contentSize;
    }

    /**
     * Get the size in bytes of the loaded content of this tile and all tiles below it.
     */
    public double getTotalContentSize() {
        double size = getContentSize();
        for (Tile child : getCreatedChildren()) {
            size += child.getTotalContentSize();
        }
        return size;
    }

    /**
     * Get the child tiles.
     */
    public synchronized ArrayList<Tile> getChildren() {
        if (!sceneChildrenCreated) {
            // The nodes of an I3S layer become tiles when first asked for.
            sceneChildrenCreated = true;
            for (SceneNode child : sceneNode.getChildren()) {
                children.add(new Tile(this, child));
            }
        }
        return children;
    }

    private synchronized ArrayList<Tile> getCreatedChildren() {
        return new ArrayList<>(children);
    }

    @Override
    public int getChildCount() {
        return getChildren().size();
    }

    @Override
    public DataModelBlock getChildBlock(int index) {
        return getChildren().get(index);
    }

    @Override
    public SpatialBounds getSpatialBounds() {
        return bounds;
    }

    /**
     * Get the geometric error, scaled by the factor of the tile set; infinite when the tile set
     * always shows its most detailed tiles.
     */
    @Override
    public double getGeometricError() {
        if (tileSet.isDisableMultiResolution()) {
            return Double.POSITIVE_INFINITY;
        }
        return geometricError * tileSet.getErrorScaleFactor();
    }

    @Override
    public long getBlockDataSize() {
        return getContentSize();
    }

    /**
     * True when the content is read and ready, or when the tile has none (or it failed).
     */
    @Override
    public synchronized boolean isContentLoaded() {
        if (contentURL == null) {
            return true;
        }
        if (!contentRead || loading) {
            return false;
        }
        return content == null || content.isContentReady();
    }

    /**
     * Read the content, once, in the calling thread (the tile is not locked while reading).
     * @throws Exception when the content cannot be read
     */
    public void readContent() throws Exception {
        synchronized (this) {
            if (contentURL == null || contentRead) {
                return;
            }
            contentRead = true;
        }
        String fileName = getContentFileName();
        if (TileSet.DEBUG) {
            Message.print("Tile", "Reading tile '" + path + "' content '" + fileName + "'");
        }
        if (sceneNode != null) {
            Model model = sceneNode.readModel(transform, tileSet);
            synchronized (this) {
                content = (model == null) ? null : new FormatGLTF(this, model);
            }
            return;
        }

        byte[] data = decodeRawFileData(FileSystem.readFile(fileName));
        TileContentFormat newContent = null;
        TileSet newTileSet = null;
        if (FormatB3DM.acceptsData(data)) {
            newContent = new FormatB3DM(this, fileName, data);
        } else if (FormatPNTS.acceptsData(data)) {
            newContent = new FormatPNTS(this, fileName, data);
        } else if (FormatGLTF.acceptsData(data)) {
            DataKey json = parseJSON(data);
            if (json != null && json.getChild("root") != null) {
                // An external tileset: its root becomes the child of this tile, once.
                newTileSet = new TileSet(tileSet.getLayer(), this, fileName, json, tileSet.getCRS(), tileSet.getTransform());
            } else {
                newContent = new FormatGLTF(this, fileName, data);
            }
        } else {
            throw new IllegalArgumentException("Tile : Unsupported content format of '" + fileName + "'");
        }
        synchronized (this) {
            content = newContent;
            contentSize = data.length;
            if (newTileSet != null && contentTileSet == null) {
                contentTileSet = newTileSet;
                children.add(newTileSet.getRootTile());
            }
        }
    }

    /**
     * Parse the data as a JSON document, or return null for binary glTF data.
     */
    private static DataKey parseJSON(byte[] data) {
        if (data.length >= 4 && data[0] == 'g' && data[1] == 'l' && data[2] == 'T' && data[3] == 'F') {
            return null;
        }
        return Model.parseModelData(ByteBufferRange.wrap(data));
    }

    /**
     * Start reading the content in the background, unless it is read or being read; the views
     * are updated when it is done.
     */
    public void readContentNonBlocking() {
        synchronized (this) {
            if (contentURL == null || contentRead || loading) {
                return;
            }
            loading = true;
        }
        LOADER.execute(() -> {
            try {
                readContent();
            } catch (Exception e) {
                Message.printError("Tile", e, "Error while reading the content of tile '" + path + "' ("
                        + getContentFileName() + ")");
            } finally {
                loading = false;
            }
            tileSet.requestViewUpdate(null, this);
        });
    }

    /**
     * Release the content (the children that an external tileset gave are kept).
     */
    public synchronized void clearContent() {
        if (content != null) {
            content.close(null);
            content = null;
        }
        contentSize = 0;
        if (contentTileSet == null) {
            contentRead = false;
        }
    }

    /**
     * Count the tiles being read and the tiles with content, in this tile and below it.
     */
    public void countLoadingTiles(Counter loadingCounter, Counter loadedCounter) {
        if (loading) {
            loadingCounter.next();
        } else if (getContent() != null) {
            loadedCounter.next();
        }
        for (Tile child : getCreatedChildren()) {
            child.countLoadingTiles(loadingCounter, loadedCounter);
        }
    }

    /**
     * Forget the GL objects of this tile and the tiles below it.
     */
    public void resetGL(GLGraphics g) {
        TileContentFormat tileContent = getContent();
        if (tileContent != null) {
            tileContent.resetGL(g);
        }
        for (Tile child : getCreatedChildren()) {
            child.resetGL(g);
        }
    }

    /**
     * Release the content of this tile and the tiles below it.
     */
    void close(GLGraphics g) {
        synchronized (this) {
            if (content != null) {
                content.close(g);
                content = null;
            }
        }
        for (Tile child : getCreatedChildren()) {
            child.close(g);
        }
    }
}
