package com.torvibex.orbitx.gltf;

import com.torvibex.tool.datakey.DataKey;

/**
 * A glTF mesh: a list of primitives.
 */
public final class Mesh {

    private final Model model;
    private final int index;
    private final String name;
    private final MeshPrimitive[] primitives;

    /**
     * Create a mesh of a model.
     * @param model the model (its accessors and materials are created before the meshes)
     * @param key the mesh document
     * @param index the mesh index
     */
    Mesh(Model model, DataKey key, int index) {
        this.model = model;
        this.index = index;
        this.name = key.getChildValue("name", "mesh" + index);
        DataKey[] keys = key.getChildren("primitives");
        primitives = new MeshPrimitive[keys.length];
        for (int i = 0; i < keys.length; i++) {
            primitives[i] = new MeshPrimitive(this, keys[i], i);
        }
    }

    /**
     * Get the model of the mesh.
     */
    public Model getModel() {
        return model;
    }

    /**
     * Get the mesh index.
     */
    public int getIndex() {
        return index;
    }

    /**
     * Get the mesh name.
     */
    public String getName() {
        return name;
    }

    /**
     * Get the number of primitives.
     */
    public int getPrimitiveCount() {
        return primitives.length;
    }

    /**
     * Get the primitives.
     */
    public MeshPrimitive[] getPrimitives() {
        return primitives;
    }
}
