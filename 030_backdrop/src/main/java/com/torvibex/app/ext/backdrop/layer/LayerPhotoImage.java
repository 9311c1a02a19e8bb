package com.torvibex.app.ext.backdrop.layer;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.attribute.AttributeNameList;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.display.DisplayBuffer;
import com.torvibex.orbit.core.render.display.DisplayBufferMono;
import com.torvibex.orbit.core.render.display.DisplayBufferStereo;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.AbstractLayer;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbitx.photo.photo.PhotoImage;

/**
 * A layer that draws a photo (the backdrop panorama) into the display buffers of a 3D view, for
 * each eye of a stereo view. It fills the whole view and holds no data.
 */
public final class LayerPhotoImage extends AbstractLayer {

    private final PhotoImage image;

    /**
     * @param image The photo drawn (null draws nothing).
     */
    public LayerPhotoImage(PhotoImage image) {
        this.image = image;
    }

    /**
     * @return The photo drawn, or null.
     */
    public PhotoImage getImage() {
        return this.image;
    }

    @Override
    public boolean isCosmetic() {
        return true;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public boolean isViewFilling() {
        return this.image != null;
    }

    @Override
    public String getDataSetName() {
        return null;
    }

    @Override
    public void addUsedAttributes(AttributeNameList attributes, DataSet dataSet, ModelDefinition modelDefinition) {
        /* The layer reads no attributes. */
    }

    @Override
    public Layer copy() {
        LayerPhotoImage copy = new LayerPhotoImage(this.image);
        copySettingsTo(copy);
        return copy;
    }

    @Override
    public Layer changeDataSetName(String newDataSetName) {
        return copy();
    }

    /**
     * A photo is drawn only into display buffers: 2D graphics get nothing behind the map.
     */
    @Override
    public Layer render(RenderManager renderManager, ViewGraphics graphics) throws Exception {
        return this;
    }

    @Override
    public Layer renderDisplayBuffer(RenderManager renderManager, DisplayBuffer buffer) throws Exception {
        if (this.image == null) {
            return this;
        }
        if (buffer instanceof DisplayBufferMono) {
            DisplayBufferMono mono = (DisplayBufferMono) buffer;
            this.image.render(mono.getViewProjection(), mono.getViewBuffer().getColorBuffer());
        } else if (buffer instanceof DisplayBufferStereo) {
            DisplayBufferStereo stereo = (DisplayBufferStereo) buffer;
            this.image.render(stereo.getLeftViewDefinition().getProjection(), stereo.getLeftViewBuffer().getColorBuffer());
            this.image.render(stereo.getRightViewDefinition().getProjection(), stereo.getRightViewBuffer().getColorBuffer());
        }
        return this;
    }
}
