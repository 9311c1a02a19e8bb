package com.torvibex.orbitx.gltf;

import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.tool.datakey.DataKey;

import java.util.ArrayList;

/**
 * A glTF mesh primitive: vertex attributes, optional indices, a material and a drawing mode.
 */
public final class MeshPrimitive {

    /** The GLGraphics modes of the glTF modes 0 to 6. */
    private static final int[] MODES_GL = {GLGraphics.POINTS, GLGraphics.LINES, GLGraphics.LINE_LOOP, GLGraphics.LINE_STRIP,
            GLGraphics.TRIANGLES, GLGraphics.TRIANGLE_STRIP, GLGraphics.TRIANGLE_FAN};
    private static final String[] MODE_NAMES = {"POINTS", "LINES", "LINE_LOOP", "LINE_STRIP", "TRIANGLES",
            "TRIANGLE_STRIP", "TRIANGLE_FAN"};

    private final int index;
    private final int identifier;
    private final ArrayList<String> attributeNames = new ArrayList<>();
    private final ArrayList<Accessor> attributes = new ArrayList<>();
    private final Accessor indices;
    private final Material material;
    private final int mode;
    private boolean decoded;

    /**
     * Create a primitive of a mesh.
     * @param mesh the mesh
     * @param key the primitive document
     * @param index the primitive index in the mesh
     */
    MeshPrimitive(Mesh mesh, DataKey key, int index) {
        Model model = mesh.getModel();
        this.index = index;
        this.identifier = Model.nextIdentifier();
        DataKey attributesKey = key.getChild("attributes");
        if (attributesKey != null) {
            for (DataKey attribute : attributesKey.listChildren()) {
                attributeNames.add(attribute.getName());
                attributes.add(model.getAccessor(attribute.getIntValue(-1)));
            }
        }
        int indicesIndex = key.getChildIntValue("indices", -1);
        this.indices = (indicesIndex < 0) ? null : model.getAccessor(indicesIndex);
        this.material = model.getMaterial(key.getChildIntValue("material", -1));
        this.mode = key.getChildIntValue("mode", 4);
        if (mode < 0 || mode >= MODES_GL.length) {
            throw new IllegalArgumentException("MeshPrimitive : Invalid mode " + mode + " of primitive " + index
                    + " of mesh " + mesh.getIndex());
        }
    }

    /**
     * Get the primitive index in its mesh.
     */
    public int getIndex() {
        return index;
    }

    /**
     * Get an identifier that is unique over all models.
     */
    public int getIdentifier() {
        return identifier;
    }

    /**
     * Get the glTF mode (0 points to 6 triangle fan).
     */
    public int getMode() {
        return mode;
    }

    /**
     * Get the mode as a GLGraphics mode.
     */
    public int getModeGL() {
        return MODES_GL[mode];
    }

    /**
     * Get the name of the mode.
     */
    public String getModeName() {
        return MODE_NAMES[mode];
    }

    /**
     * Get the material (the default material when the primitive names none).
     */
    public Material getMaterial() {
        return material;
    }

    /**
     * Get the number of attributes.
     */
    public int getAttributeCount() {
        return attributes.size();
    }

    /**
     * Get an attribute accessor.
     */
    public Accessor getAttributeAccessor(int i) {
        return attributes.get(i);
    }

    /**
     * Get the accessor of an attribute (POSITION, NORMAL, TEXCOORD_0, ...), or null.
     */
    public Accessor findAttributeByName(String name) {
        int i = attributeNames.indexOf(name);
        return (i < 0) ? null : attributes.get(i);
    }

    /**
     * Get the indices accessor, or null for non-indexed geometry.
     */
    public Accessor getIndicesAccessor() {
        return indices;
    }

    /**
     * Set (or replace) the NORMAL attribute.
     */
    public void setNormalAccessor(Accessor normalAccessor) {
        int i = attributeNames.indexOf("NORMAL");
        if (normalAccessor == null) {
            if (i >= 0) {
                attributeNames.remove(i);
                attributes.remove(i);
            }
        } else if (i >= 0) {
            attributes.set(i, normalAccessor);
        } else {
            attributeNames.add("NORMAL");
            attributes.add(normalAccessor);
        }
    }

    /**
     * Decode (read) the buffer data of the attributes and indices, once.
     */
    public void decodeData() {
        if (decoded) {
            return;
        }
        for (Accessor accessor : attributes) {
            accessor.getBufferView().getBuffer().getData();
        }
        if (indices != null) {
            indices.getBufferView().getBuffer().getData();
        }
        decoded = true;
    }
}
