package com.torvibex.orbitx.gltf;

import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.image.util.ImageLoader;

/**
 * A glTF texture: an image used by materials.
 */
public final class Texture {

    private final int index;
    private final int identifier;
    private final Image source;

    /**
     * Create a texture of a model.
     * @param model the model (its images are created before the textures)
     * @param key the texture document
     * @param index the texture index
     */
    Texture(Model model, DataKey key, int index) {
        this.index = index;
        this.identifier = Model.nextIdentifier();
        int sourceIndex = key.getChildIntValue("source", -1);
        this.source = (sourceIndex < 0) ? null : model.getImage(sourceIndex);
    }

    /**
     * Get the texture index.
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
     * Get the image of the texture, or null.
     */
    public Image getSource() {
        return source;
    }

    /**
     * True when the image is decoded.
     */
    public boolean isSourceLoaded() {
        if (source == null) {
            return false;
        }
        ImageLoader loader = source.getImageLoader();
        return loader != null && loader.isLoaded();
    }
}
