package com.torvibex.orbitx.gltf;

import com.torvibex.tool.datakey.DataKey;

/**
 * A glTF material; only its base color (factor and texture) is used.
 */
public final class Material {

    private final double[] baseColorFactor;
    private final Texture baseColorTexture;

    /**
     * Create a material of a model.
     * @param model the model (its textures are created before the materials)
     * @param key the material document
     * @param index the material index, -1 for the default material
     */
    Material(Model model, DataKey key, int index) {
        DataKey pbr = key.getChild("pbrMetallicRoughness");
        double[] factor = null;
        Texture texture = null;
        if (pbr != null) {
            if (pbr.getChildren("baseColorFactor").length > 0) {
                factor = pbr.getChildDoubleValues("baseColorFactor");
            }
            DataKey textureInfo = pbr.getChild("baseColorTexture");
            if (textureInfo != null) {
                texture = model.getTexture(textureInfo.getChildIntValue("index", -1));
            }
        }
        this.baseColorFactor = factor;
        this.baseColorTexture = texture;
    }

    /**
     * Get the base color factor (RGBA from 0 to 1), or null when the material has none.
     */
    public double[] getBaseColorFactor() {
        return baseColorFactor;
    }

    /**
     * Get the base color texture, or null.
     */
    public Texture getBaseColorTexture() {
        return baseColorTexture;
    }
}
