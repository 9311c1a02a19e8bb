package com.torvibex.orbitx.i3s;

import com.torvibex.orbit.core.datamodel.DataContentType;
import com.torvibex.orbit.core.datamodel.DataContentTypes;
import com.torvibex.tool.Strings;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;

import java.util.TreeMap;

/**
 * An I3S scene layer (version 1.7 and later, with node pages): its document, CRS and nodes.
 * Node pages are read when their nodes are first asked for.
 */
public final class SceneLayer {

    private final DataLoader dataLoader;
    private final DataKey document;
    private final String crs;
    private final DataContentType contentType;
    private final TreeMap<Integer, DataKey[]> nodePages = new TreeMap<>();
    private final TreeMap<Integer, SceneNode> nodes = new TreeMap<>();

    private SceneLayer(DataLoader dataLoader, DataKey document) {
        this.dataLoader = dataLoader;
        this.document = document;
        DataKey reference = document.getChild("spatialReference");
        // Without a spatial reference, I3S coordinates are WGS84 longitudes and latitudes.
        String code = "4326";
        if (reference != null) {
            code = reference.getChildValue("latestWkid", reference.getChildValue("wkid", code));
        }
        // The Esri codes of web mercator.
        if ("102100".equals(code) || "102113".equals(code)) {
            code = "3857";
        }
        this.crs = code;
        String layerType = document.getChildValue("layerType", "3DObject");
        this.contentType = (Strings.equalsIgnoreCase(layerType, "Point") || Strings.equalsIgnoreCase(layerType, "PointCloud"))
                ? DataContentTypes.POINTCLOUD : DataContentTypes.TIN;
    }

    /**
     * Read a scene layer.
     * @param dataLoader the loader of the layer resources
     * @param layerDocument the path of the layer document, or null for "3dSceneLayer"
     * @return the layer
     */
    public static SceneLayer loadFile(DataLoader dataLoader, String layerDocument) throws Exception {
        String path = (layerDocument == null) ? DataLoader.LAYER_DOCUMENT : layerDocument;
        Message.print("SceneLayer", "Reading I3S scene layer '" + dataLoader.getName() + "'");
        SceneLayer layer = new SceneLayer(dataLoader, dataLoader.loadJSON(path));
        Message.print("SceneLayer", "The scene layer type is " + layer.getDataContentType() + ", CRS " + layer.getCRS());
        return layer;
    }

    /**
     * Get the CRS code of the layer ("4326" when the layer gives none).
     */
    public String getCRS() {
        return crs;
    }

    /**
     * Get the type of data: point cloud or mesh (TIN).
     */
    public DataContentType getDataContentType() {
        return contentType;
    }

    /**
     * Get the root node.
     */
    public SceneNode getRootNode() {
        return getNode(getNodePagesKey().getChildIntValue("rootIndex", 0));
    }

    /**
     * Get a node by its id (its index in the node pages).
     * @throws IllegalArgumentException when there is no such node
     */
    public SceneNode getNode(String id) {
        int index;
        try {
            index = Integer.parseInt(id.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("SceneLayer : Invalid node id '" + id + "'");
        }
        return getNode(index);
    }

    /**
     * Get a node by its index, reading its node page if needed.
     */
    synchronized SceneNode getNode(int index) {
        SceneNode node = nodes.get(index);
        if (node != null) {
            return node;
        }
        int perPage = getNodePagesKey().getChildIntValue("nodesPerPage", 64);
        int pageIndex = index / perPage;
        DataKey[] page = nodePages.get(pageIndex);
        if (page == null) {
            try {
                page = dataLoader.loadJSON("nodepages/" + pageIndex).getChildren("nodes");
            } catch (Exception e) {
                throw new IllegalStateException("SceneLayer : Failed to read node page " + pageIndex + " of '"
                        + dataLoader.getName() + "'", e);
            }
            nodePages.put(pageIndex, page);
        }
        int i = index - pageIndex * perPage;
        if (i < 0 || i >= page.length) {
            throw new IllegalArgumentException("SceneLayer : No node " + index + " in '" + dataLoader.getName() + "'");
        }
        node = new SceneNode(this, index, page[i]);
        nodes.put(index, node);
        return node;
    }

    private DataKey getNodePagesKey() {
        DataKey key = document.getChild("nodePages");
        if (key == null) {
            throw new IllegalArgumentException("SceneLayer : The layer '" + dataLoader.getName()
                    + "' has no node pages (I3S before 1.7 or point cloud layer), which is not supported");
        }
        return key;
    }

    DataLoader getDataLoader() {
        return dataLoader;
    }

    DataKey getDocument() {
        return document;
    }

    /**
     * True when the coordinates of the layer are longitudes and latitudes.
     */
    boolean isGeographic() {
        return "4326".equals(crs) || "4490".equals(crs) || "4979".equals(crs);
    }

    /**
     * Get the lod selection metric of the node pages.
     */
    String getLodMetric() {
        return getNodePagesKey().getChildValue("lodSelectionMetricType", "maxScreenThresholdSQ");
    }
}
