package com.torvibex.orbitx.gltf;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.tool.datakey.DataKey;

/**
 * A glTF node: a local transform, an optional mesh and child nodes.
 */
public final class Node {

    private final Model model;
    private final DataKey key;
    private final Transform3D transform;
    private final Mesh[] meshes;
    private final int camera;
    private Node[] children;
    private boolean hasParent;

    /**
     * Create a node of a model.
     * @param model the model (its meshes are created before the nodes)
     * @param key the node document
     * @param index the node index
     */
    Node(Model model, DataKey key, int index) {
        this.model = model;
        this.key = key;
        this.transform = parseTransform(key);
        int meshIndex = key.getChildIntValue("mesh", -1);
        this.meshes = (meshIndex < 0) ? new Mesh[0] : new Mesh[]{model.getMesh(meshIndex)};
        this.camera = key.getChildIntValue("camera", -1);
        this.children = new Node[0];
    }

    /**
     * Resolve the child nodes, once all nodes of the model exist.
     */
    void linkChildren() {
        DataKey[] childKeys = key.getChildren("children");
        children = new Node[childKeys.length];
        for (int i = 0; i < childKeys.length; i++) {
            children[i] = model.getNode(childKeys[i].getIntValue(-1));
            children[i].hasParent = true;
        }
    }

    boolean hasParent() {
        return hasParent;
    }

    /**
     * Parse the local transform of a node: its "matrix", else its translation, rotation and scale.
     * @param nodeKey the node document
     * @return the transform, or null when the node has none
     */
    public static Transform3D parseTransform(DataKey nodeKey) {
        double[] matrix = nodeKey.getChildDoubleValues("matrix");
        if (matrix.length == 16) {
            return Transform3D.fromColumnMajor(matrix);
        }
        double[] t = nodeKey.getChildDoubleValues("translation");
        double[] r = nodeKey.getChildDoubleValues("rotation");
        double[] s = nodeKey.getChildDoubleValues("scale");
        if (t.length != 3 && r.length != 4 && s.length != 3) {
            return null;
        }
        // T * R * S, with the rotation given as a unit quaternion (x, y, z, w).
        Transform3D result = (t.length == 3) ? Transform3D.createTranslation(t[0], t[1], t[2]) : new Transform3D();
        if (r.length == 4) {
            double x = r[0], y = r[1], z = r[2], w = r[3];
            result.multiply(Transform3D.createWithColumns(
                    new OPoint3D(1 - 2 * (y * y + z * z), 2 * (x * y + z * w), 2 * (x * z - y * w), false),
                    new OPoint3D(2 * (x * y - z * w), 1 - 2 * (x * x + z * z), 2 * (y * z + x * w), false),
                    new OPoint3D(2 * (x * z + y * w), 2 * (y * z - x * w), 1 - 2 * (x * x + y * y), false),
                    null));
        }
        if (s.length == 3) {
            result.multiply(Transform3D.createWithColumns(new OPoint3D(s[0], 0, 0, false),
                    new OPoint3D(0, s[1], 0, false), new OPoint3D(0, 0, s[2], false), null));
        }
        return result;
    }

    /**
     * Get the local transform, or null.
     */
    public Transform3D getTransform() {
        return transform;
    }

    /**
     * Get the meshes of the node (none or one).
     */
    public Mesh[] getMeshes() {
        return meshes;
    }

    /**
     * Get the child nodes.
     */
    public Node[] getChildren() {
        return children;
    }

    /**
     * Get the index of the camera of the node, -1 if none.
     */
    public int getCamera() {
        return camera;
    }
}
