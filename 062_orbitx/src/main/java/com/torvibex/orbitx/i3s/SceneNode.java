package com.torvibex.orbitx.i3s;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.gltf.Model;
import com.torvibex.tool.Strings;
import com.torvibex.tool.buffer.ByteBufferRange;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.JSON;
import com.torvibex.tool.stream.EndianReader;
import com.torvibex.tool.update.ViewUpdateProvider;

import java.util.TreeMap;

/**
 * A node of an I3S scene layer: its oriented bounding box, level of detail threshold, children
 * and mesh (an uncompressed geometry buffer and an optional JPEG or PNG texture).
 */
public final class SceneNode {

    /** The pixel error at which DataSpatialIndex refines a block. */
    private static final double REFINE_PIXEL_ERROR = 16.0;
    /** Meters per degree of latitude, for the bounds of geographic layers. */
    private static final double METERS_PER_DEGREE = 111320.0;

    /** The attributes of an uncompressed geometry buffer, in their stored order. */
    private static final String[] VERTEX_ATTRIBUTES = {"position", "normal", "uv0", "color", "uvRegion"};
    private static final String[] FEATURE_ATTRIBUTES = {"featureId", "faceRange"};

    private final SceneLayer layer;
    private final int index;
    private final DataKey key;
    private final double[] center;
    private final double radius;

    SceneNode(SceneLayer layer, int index, DataKey key) {
        this.layer = layer;
        this.index = index;
        this.key = key;
        DataKey obb = key.getChild("obb");
        double[] c = (obb == null) ? new double[0] : obb.getChildDoubleValues("center");
        double[] halfSize = (obb == null) ? new double[0] : obb.getChildDoubleValues("halfSize");
        if (c.length < 3 || halfSize.length < 3) {
            throw new IllegalArgumentException("SceneNode : Node " + index + " has no oriented bounding box");
        }
        this.center = c;
        // The sphere around the box, whatever its orientation.
        this.radius = Math.sqrt(halfSize[0] * halfSize[0] + halfSize[1] * halfSize[1] + halfSize[2] * halfSize[2]);
    }

    /**
     * Get the id of the node (its index).
     */
    public String getId() {
        return String.valueOf(index);
    }

    /**
     * Get the center of the node bounds in the layer CRS.
     */
    public OPoint3D getBoundsCenter() {
        return new OPoint3D(center[0], center[1], center[2], false);
    }

    /**
     * Get the bounds of the node in the layer CRS (the box around its bounding sphere).
     */
    public SpatialBounds getSpatialBounds() {
        double rx = radius;
        double ry = radius;
        if (layer.isGeographic()) {
            // The radius is in meters, the coordinates in degrees.
            ry = radius / METERS_PER_DEGREE;
            rx = ry / Math.max(0.01, Math.cos(Math.toRadians(center[1])));
        }
        return SpatialBounds.fromXYZ(center[0] - rx, center[1] - ry, center[2] - radius,
                center[0] + rx, center[1] + ry, center[2] + radius);
    }

    /**
     * Get the geometric error for DataSpatialIndex: the node is refined when its bounding sphere
     * covers more pixels than its lod threshold. A node without mesh is always refined.
     */
    public double getGeometricError() {
        if (key.getChild("mesh") == null) {
            return Double.POSITIVE_INFINITY;
        }
        double threshold = key.getChildDoubleValue("lodThreshold", 0.0);
        if (threshold <= 0.0) {
            return 0.0;
        }
        // The threshold is a screen diameter, or the screen area for the squared metric.
        double diameter = Strings.equalsIgnoreCase(layer.getLodMetric(), "maxScreenThresholdSQ")
                ? 2.0 * Math.sqrt(threshold / Math.PI) : threshold;
        return REFINE_PIXEL_ERROR * 2.0 * radius / diameter;
    }

    /**
     * Get the child nodes.
     */
    public SceneNode[] getChildren() {
        DataKey[] childKeys = key.getChildren("children");
        SceneNode[] children = new SceneNode[childKeys.length];
        for (int i = 0; i < childKeys.length; i++) {
            children[i] = layer.getNode(childKeys[i].getIntValue(-1));
        }
        return children;
    }

    /**
     * Get the name of the node resources, for messages.
     */
    public String getResourceName() {
        DataKey resource = key.getChildWithPath("mesh/geometry/resource");
        return layer.getDataLoader().getName() + "/nodes/" + ((resource == null) ? getId() : resource.getValue());
    }

    /**
     * Read the mesh of the node as a glTF model.
     * @param transform the transform of the layer coordinates into the tile set CRS
     * @param updateProvider asked to update the views once the texture is decoded
     * @return the model, or null when the node has no mesh
     * @throws Exception when the geometry cannot be read or is stored compressed only
     */
    public Model readModel(Transform3D transform, ViewUpdateProvider updateProvider) throws Exception {
        DataKey mesh = key.getChild("mesh");
        if (mesh == null || mesh.getChild("geometry") == null) {
            return null;
        }
        DataKey document = layer.getDocument();
        DataKey geometry = mesh.getChild("geometry");
        DataKey definition = document.getChildren("geometryDefinitions")[geometry.getChildIntValue("definition", 0)];
        DataKey[] geometryBuffers = definition.getChildren("geometryBuffers");
        int bufferIndex = -1;
        for (int i = 0; i < geometryBuffers.length && bufferIndex < 0; i++) {
            if (geometryBuffers[i].getChild("compressedAttributes") == null) {
                bufferIndex = i;
            }
        }
        if (bufferIndex < 0) {
            throw new IllegalArgumentException("SceneNode : Node " + index + " has only compressed geometry, which is not supported");
        }
        DataKey layout = geometryBuffers[bufferIndex];
        String resource = geometry.getChildValue("resource", getId());
        byte[] data = layer.getDataLoader().loadBinary("nodes/" + resource + "/geometries/" + bufferIndex);

        /* The header holds the vertex and feature counts. */
        int offset = layout.getChildIntValue("offset", 0);
        int vertexCount = (offset >= 4) ? EndianReader.LITTLE.readBufferInt(data, 0)
                : geometry.getChildIntValue("vertexCount", 0);
        int featureCount = (offset >= 8) ? EndianReader.LITTLE.readBufferInt(data, 4) : 0;

        /* Attribute positions: each attribute is stored whole after the previous one. */
        TreeMap<String, int[]> attributes = new TreeMap<>();
        for (String name : VERTEX_ATTRIBUTES) {
            offset = addAttribute(layout, name, vertexCount, offset, attributes);
        }
        for (String name : FEATURE_ATTRIBUTES) {
            offset = addAttribute(layout, name, featureCount, offset, attributes);
        }
        if (offset > data.length || !attributes.containsKey("position")) {
            throw new IllegalArgumentException("SceneNode : Invalid geometry buffer of node " + index
                    + " (" + data.length + " bytes, " + offset + " expected)");
        }

        /* The model document: triangles with positions, normals, texture coordinates and texture. */
        TreeMap<String, ByteBufferRange> bufferDatas = new TreeMap<>();
        bufferDatas.put("geometry", ByteBufferRange.wrap(data));
        StringBuilder views = new StringBuilder();
        StringBuilder accessors = new StringBuilder();
        StringBuilder primitiveAttributes = new StringBuilder();
        String[][] gltfAttributes = {{"position", "POSITION", "VEC3"}, {"normal", "NORMAL", "VEC3"}, {"uv0", "TEXCOORD_0", "VEC2"}};
        int count = 0;
        for (String[] attribute : gltfAttributes) {
            int[] location = attributes.get(attribute[0]);
            if (location == null || location[2] != 5126) {
                continue;
            }
            views.append(count == 0 ? "" : ",").append("{\"buffer\":0,\"byteOffset\":").append(location[0])
                    .append(",\"byteLength\":").append(location[1]).append("}");
            accessors.append(count == 0 ? "" : ",").append("{\"bufferView\":").append(count)
                    .append(",\"componentType\":5126,\"count\":").append(vertexCount).append(",\"type\":\"")
                    .append(attribute[2]).append("\"");
            if (count == 0) {
                accessors.append(minMax(data, location[0], vertexCount));
            }
            accessors.append("}");
            primitiveAttributes.append(count == 0 ? "" : ",").append("\"").append(attribute[1]).append("\":").append(count);
            count++;
        }
        String material = readMaterial(mesh, bufferDatas, count);
        String json = "{\"asset\":{\"version\":\"2.0\"},\"scene\":0,\"scenes\":[{\"nodes\":[0]}],\"nodes\":[{\"mesh\":0}],"
                + "\"meshes\":[{\"primitives\":[{\"attributes\":{" + primitiveAttributes + "},\"material\":0}]}],"
                + "\"accessors\":[" + accessors + "],"
                + "\"bufferViews\":[" + views + (bufferDatas.containsKey("texture") ? ",{\"buffer\":1,\"byteOffset\":0,\"byteLength\":"
                + bufferDatas.get("texture").getSize() + "}" : "") + "],"
                + "\"buffers\":[{\"uri\":\"geometry\",\"byteLength\":" + data.length + "}"
                + (bufferDatas.containsKey("texture") ? ",{\"uri\":\"texture\",\"byteLength\":" + bufferDatas.get("texture").getSize() + "}" : "")
                + "]," + material + "}";

        // Positions are offsets from the node center.
        Transform3D nodeTransform = Transform3D.multiply2(transform, Transform3D.createTranslation(center[0], center[1], center[2]));
        return Model.fromData(getResourceName(), null, JSON.decode(json), nodeTransform, 1.0, "Z", updateProvider, bufferDatas);
    }

    /**
     * Add the location of an attribute (offset, length, glTF component type) and return the
     * offset of the next one.
     */
    private static int addAttribute(DataKey layout, String name, int elementCount, int offset, TreeMap<String, int[]> attributes) {
        DataKey attribute = layout.getChild(name);
        if (attribute == null) {
            return offset;
        }
        String type = attribute.getChildValue("type", "Float32");
        int components = attribute.getChildIntValue("component", 1);
        int size;
        int componentType;
        switch (type) {
            case "UInt8": size = 1; componentType = 5121; break;
            case "UInt16": size = 2; componentType = 5123; break;
            case "UInt32": size = 4; componentType = 5125; break;
            case "UInt64": size = 8; componentType = 0; break;
            case "Float64": size = 8; componentType = 0; break;
            default: size = 4; componentType = 5126; break;
        }
        int length = elementCount * components * size;
        attributes.put(name, new int[]{offset, length, componentType});
        return offset + length;
    }

    /**
     * The "min" and "max" members of the position accessor.
     */
    private static String minMax(byte[] data, int offset, int vertexCount) {
        double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int i = 0; i < vertexCount * 3; i++) {
            double v = EndianReader.LITTLE.readBufferFloat(data, offset + i * 4);
            min[i % 3] = Math.min(min[i % 3], v);
            max[i % 3] = Math.max(max[i % 3], v);
        }
        if (vertexCount == 0) {
            return "";
        }
        return ",\"min\":[" + min[0] + "," + min[1] + "," + min[2] + "],\"max\":[" + max[0] + "," + max[1] + "," + max[2] + "]";
    }

    /**
     * Read the texture of the mesh material into bufferDatas and return the "materials",
     * "textures" and "images" members of the model document.
     */
    private String readMaterial(DataKey mesh, TreeMap<String, ByteBufferRange> bufferDatas, int viewCount) throws Exception {
        DataKey document = layer.getDocument();
        DataKey meshMaterial = mesh.getChild("material");
        DataKey[] definitions = document.getChildren("materialDefinitions");
        if (meshMaterial == null || definitions.length == 0) {
            return "\"materials\":[{}]";
        }
        DataKey pbr = definitions[meshMaterial.getChildIntValue("definition", 0)].getChild("pbrMetallicRoughness");
        StringBuilder material = new StringBuilder("\"materials\":[{\"pbrMetallicRoughness\":{");
        boolean hasFactor = pbr != null && pbr.getChildren("baseColorFactor").length >= 3;
        if (hasFactor) {
            double[] factor = pbr.getChildDoubleValues("baseColorFactor");
            material.append("\"baseColorFactor\":[").append(factor[0]).append(",").append(factor[1]).append(",").append(factor[2]).append("]");
        }
        DataKey textureSetId = (pbr == null) ? null : pbr.getChildWithPath("baseColorTexture/textureSetDefinitionId");
        String image = null;
        if (textureSetId != null) {
            DataKey textureSet = document.getChildren("textureSetDefinitions")[textureSetId.getIntValue(0)];
            for (DataKey format : textureSet.getChildren("formats")) {
                String type = format.getChildValue("format", "");
                if (image == null && (type.equals("jpg") || type.equals("png"))) {
                    String resource = meshMaterial.getChildValue("resource", getId());
                    byte[] texture = layer.getDataLoader().loadTexture("nodes/" + resource + "/textures/"
                            + format.getChildValue("name", "0"), type);
                    bufferDatas.put("texture", ByteBufferRange.wrap(texture));
                    image = type.equals("jpg") ? "image/jpeg" : "image/png";
                }
            }
        }
        if (image == null) {
            return material.append("}}]").toString();
        }
        material.append(hasFactor ? "," : "").append("\"baseColorTexture\":{\"index\":0}}}],");
        material.append("\"textures\":[{\"source\":0}],\"images\":[{\"bufferView\":").append(viewCount)
                .append(",\"mimeType\":\"").append(image).append("\"}]");
        return material.toString();
    }
}
