package com.torvibex.orbitx.gltf;

import com.torvibex.tool.datakey.DataKey;

import java.util.ArrayList;

/**
 * A glTF scene: its root nodes.
 */
public final class Scene {

    private final Node[] rootNodes;

    /**
     * Create a scene of a model.
     * @param model the model (its nodes are created and linked before the scenes)
     * @param key the scene document, or null for the scene of all nodes that have no parent
     * @param index the scene index
     */
    Scene(Model model, DataKey key, int index) {
        ArrayList<Node> roots = new ArrayList<>();
        if (key != null) {
            for (DataKey nodeKey : key.getChildren("nodes")) {
                roots.add(model.getNode(nodeKey.getIntValue(-1)));
            }
        } else {
            for (Node node : model.getNodes()) {
                if (!node.hasParent()) {
                    roots.add(node);
                }
            }
        }
        rootNodes = roots.toArray(new Node[0]);
    }

    /**
     * Get the root nodes.
     */
    public Node[] getRootNodes() {
        return rootNodes;
    }
}
