package com.torvibex.orbitx.photo.rendergl;

import com.torvibex.orbit.core.rendergl.image.ImageBlock;
import com.torvibex.orbit.core.rendergl.image.ImageTextureMR;
import com.torvibex.orbit.core.rendergl.layer.RenderRequest;

import java.util.ArrayList;

/**
 * What a photo layer prepared for rendering one frame: besides the view, the image texture of
 * the photo and the blocks of it to draw, coarse levels first.
 */
public final class PhotoRenderRequest extends RenderRequest {
    /** The image texture of the photo, or null. */
    public ImageTextureMR imageTexture;
    /** The blocks to draw. */
    public ArrayList<ImageBlock> renderBlocks;

    /**
     * Creates an empty request.
     */
    public PhotoRenderRequest() {
        super();
        this.imageTexture = null;
        this.renderBlocks = new ArrayList<>();
    }
}
