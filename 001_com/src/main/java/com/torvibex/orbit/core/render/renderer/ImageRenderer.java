/*
 * Registers a single image style under the "Image." prefix and hands each object to it, so every
 * object is drawn by that one style instance.
 */
package com.torvibex.orbit.core.render.renderer;

import com.torvibex.orbit.core.render.RenderObject;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.style.ImageStyle;

/**
 * Draws images ("Image.").
 */
public final class ImageRenderer extends Renderer {

    private final ImageStyle imageStyle = new ImageStyle();

    /** Creates an image renderer. */
    public ImageRenderer() {
        addStyle("Image.", imageStyle);
    }

    @Override
    protected void renderObject(RenderObject ro, ViewGraphics graphics) throws Exception {
        // The style gets this renderer along with the object.
        imageStyle.render(ro, this, graphics);
    }
}
