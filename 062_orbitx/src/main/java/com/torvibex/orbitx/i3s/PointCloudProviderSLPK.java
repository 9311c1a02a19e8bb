package com.torvibex.orbitx.i3s;

import com.torvibex.orbit.core.datamodel.DataContentTypes;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * The points of the point cloud scene layer of an I3S scene layer package (.slpk), read by the
 * standard point cloud readers. The points of the leaf nodes (the full resolution; inner nodes
 * hold thinned copies) are given node after node in the layer CRS, with color (RGB), intensity
 * (INTENSITY) and classification (CLASS_CODE) where the layer stores them. Coordinates are LEPCC
 * compressed (nodes/id/geometries/0.bin.pccxyz); attributes are LEPCC compressed
 * (nodes/id/attributes/key.bin.pccrgb or .bin.pccint) or little endian arrays, gzip compressed or
 * not (nodes/id/attributes/key.bin[.gz]).
 */
public final class PointCloudProviderSLPK implements PointCloudProvider {

    private final DataLoaderSLPK dataLoader;
    private final PointAttribute[] attributes;
    /** The layer attributes read: name, key and encoding, parallel to attributes. */
    private final String[][] sources;
    /** The resource id and point count of each leaf node. */
    private final ArrayList<int[]> leaves = new ArrayList<>();
    private final long pointCount;

    private int leafIndex;
    private int pointIndex;
    private double[] xyz;
    private int[][] values;

    /**
     * Open the point cloud scene layer of a package.
     * @param fileName the .slpk file
     * @throws Exception when the file cannot be read or holds no point cloud layer
     */
    public PointCloudProviderSLPK(String fileName) throws Exception {
        dataLoader = new DataLoaderSLPK(fileName);
        try {
            SceneLayer layer = SceneLayer.loadFile(dataLoader, null);
            if (layer.getDataContentType() != DataContentTypes.POINTCLOUD) {
                throw new IllegalArgumentException("PointCloudProviderSLPK : The scene layer of '" + fileName + "' is no point cloud layer");
            }
            DataKey document = layer.getDocument();

            /* The attributes of the layer that the points take. */
            String[] known = {"RGB", "INTENSITY", "CLASS_CODE"};
            PointAttribute[] standard = {StandardAttributes.COLOR, StandardAttributes.INTENSITY, StandardAttributes.CLASSIFICATION};
            ArrayList<PointAttribute> list = new ArrayList<>();
            ArrayList<String[]> sourceList = new ArrayList<>();
            for (DataKey info : document.getChildren("attributeStorageInfo")) {
                String name = info.getChildValue("name", "");
                for (int i = 0; i < known.length; i++) {
                    if (known[i].equalsIgnoreCase(name)) {
                        list.add(standard[i]);
                        sourceList.add(new String[]{known[i], info.getChildValue("key", ""), info.getChildValue("encoding", "")});
                    }
                }
            }
            attributes = list.toArray(new PointAttribute[0]);
            sources = sourceList.toArray(new String[0][]);

            /* The leaf nodes, from the root node through the node pages. */
            DataKey index = document.getChildWithPath("store/index");
            int perPage = (index == null) ? 64 : index.getChildIntValue("nodesPerPage", 64);
            ArrayList<DataKey[]> pages = new ArrayList<>();
            ArrayDeque<Integer> todo = new ArrayDeque<>();
            todo.add(0);
            long count = 0;
            while (!todo.isEmpty()) {
                int node = todo.pop();
                int page = node / perPage;
                while (pages.size() <= page) pages.add(null);
                if (pages.get(page) == null) pages.set(page, dataLoader.loadJSON("nodepages/" + page).getChildren("nodes"));
                DataKey key = pages.get(page)[node - page * perPage];
                int childCount = key.getChildIntValue("childCount", 0);
                int firstChild = key.getChildIntValue("firstChild", 0);
                for (int c = childCount - 1; c >= 0; c--) todo.push(firstChild + c);
                if (childCount == 0) {
                    int points = key.getChildIntValue("vertexCount", key.getChildIntValue("pointCount", 0));
                    leaves.add(new int[]{key.getChildIntValue("resourceId", node), points});
                    count += points;
                }
            }
            pointCount = count;
            Message.print("PointCloudProviderSLPK", "Point cloud layer of '" + fileName + "': " + leaves.size() + " leaf nodes, "
                    + pointCount + " points, CRS " + layer.getCRS() + ", " + attributes.length + " attributes");
        } catch (Exception e) {
            dataLoader.close();
            throw e;
        }
        rewind();
    }

    /**
     * Read the points of the next leaf node.
     */
    private boolean readNextLeaf() throws Exception {
        if (leafIndex >= leaves.size()) {
            return false;
        }
        String node = "nodes/" + leaves.get(leafIndex++)[0];
        xyz = LEPCC.decodeXYZ(dataLoader.readResource(node + "/geometries/0", ".bin.pccxyz"));
        int count = xyz.length / 3;
        values = new int[sources.length][];
        for (int a = 0; a < sources.length; a++) {
            String path = node + "/attributes/" + sources[a][1];
            String encoding = sources[a][2];
            if (encoding.equalsIgnoreCase("lepcc-rgb")) {
                values[a] = LEPCC.decodeRGB(dataLoader.readResource(path, ".bin.pccrgb"));
            } else if (encoding.equalsIgnoreCase("lepcc-intensity")) {
                values[a] = LEPCC.decodeIntensity(dataLoader.readResource(path, ".bin.pccint"));
            } else {
                /* Little endian arrays: 3 bytes per color, 2 per intensity, 1 per class. */
                byte[] data = dataLoader.loadBinary(path);
                int[] v = new int[count];
                for (int i = 0; i < count; i++) {
                    switch (sources[a][0]) {
                        case "RGB": v[i] = ((data[3 * i] & 0xFF) << 16) | ((data[3 * i + 1] & 0xFF) << 8) | (data[3 * i + 2] & 0xFF); break;
                        case "INTENSITY": v[i] = (data[2 * i] & 0xFF) | ((data[2 * i + 1] & 0xFF) << 8); break;
                        default: v[i] = data[i] & 0xFF; break;
                    }
                }
                values[a] = v;
            }
            if (values[a].length != count) {
                throw new IllegalArgumentException("PointCloudProviderSLPK : " + values[a].length + " values of " + sources[a][0]
                        + " for " + count + " points in '" + path + "'");
            }
        }
        pointIndex = 0;
        return true;
    }

    @Override
    public CloudPoint nextPoint() throws Exception {
        while (xyz == null || pointIndex >= xyz.length / 3) {
            if (!readNextLeaf()) return null;
        }
        int i = pointIndex++;
        int color = 0;
        int intensity = 0;
        AttributeValue[] pointValues = new AttributeValue[attributes.length];
        for (int a = 0; a < attributes.length; a++) {
            pointValues[a] = new AttributeValue();
            int v = values[a][i];
            switch (sources[a][0]) {
                case "RGB": color = v; pointValues[a] = AttributeValue.createColor(v); break;
                case "INTENSITY": intensity = v; pointValues[a].setInt2(v); break;
                default: pointValues[a].setInt1(v); break;
            }
        }
        CloudPoint point = CloudPoint.create(0, xyz[3 * i], xyz[3 * i + 1], xyz[3 * i + 2], color, intensity);
        point.setAttributes(attributes, pointValues);
        return point;
    }

    @Override
    public long skipPoints(long skip) throws Exception {
        long skipped = 0;
        while (skipped < skip && nextPoint() != null) skipped++;
        return skipped;
    }

    @Override
    public void rewind() {
        leafIndex = 0;
        pointIndex = 0;
        xyz = null;
    }

    /** The points come from no point cloud reader. */
    @Override
    public PointCloudReader hasReader() {
        return null;
    }

    @Override
    public PointAttribute[] getPointAttributes() {
        return attributes;
    }

    @Override
    public boolean hasPointData(String name) {
        return PointAttribute.indexOfName(attributes, name) >= 0;
    }

    /** The point count of the leaf nodes. */
    @Override
    public long getPointCountEstimate() {
        return pointCount;
    }

    @Override
    public void close() {
        dataLoader.close();
    }
}
