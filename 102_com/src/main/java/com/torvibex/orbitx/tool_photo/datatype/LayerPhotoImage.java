/*
 * Renders a PhotoImage as a layer that fills the view, drawing straight into the colour buffer of
 * a mono display buffer. The layer has no dataset, cannot be selected, and reports itself as not
 * visible for every dataset, model and object, so it takes part in rendering only through
 * renderDisplayBuffer. copy, changeDataSetName and render (to graphics) all throw a
 * RuntimeException, so callers must avoid these operations on this layer type.
 */
package com.torvibex.orbitx.tool_photo.datatype;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeNameList;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.display.DisplayBuffer;
import com.torvibex.orbit.core.render.display.DisplayBufferMono;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.AbstractLayer;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.photo.photo.PhotoImage;

public class LayerPhotoImage extends AbstractLayer {
	private PhotoImage photo;
	
	public LayerPhotoImage(PhotoImage photo) {
		this.photo = photo;
	}

	@Override
	public boolean isCosmetic() {
		return false;
	} 
	
	@Override
	public boolean isDataTypeLayer() { 
		return false; 
	}

	@Override
	public String getDataSetName() {
		return null;
	}

	@Override
	public boolean isSelectable() {
		return false;
	}

	@Override
	public void prepareForCheckingVisibility(RenderManager manager) {
	}

	@Override
	public boolean isViewFilling() {
		return true;
	}

	@Override
	public boolean isVisibleDataSet(RenderManager manager, DataSet dataSet) {
		return false;
	}

	@Override
	public boolean isVisibleModel(RenderManager manager, DataSet dataSet, ModelDefinition modelDefinition) {
		return false;
	}

	@Override
	public boolean isVisible(RenderManager manager, DataSet dataSet, ModelDefinition modelDefinition, SpatialInformationObject m, SPath m3D, SpatialBounds bounds) {
		return false;
	}

	@Override
	public void addUsedAttributes(AttributeNameList attributes, DataSet dataSet, ModelDefinition modelDefinition) throws Exception {
	}
	
	@Override
	public Layer copy() {
		// Any code that copies its layers gets a RuntimeException for this layer rather than a
		// duplicate.
		throw new RuntimeException("LayerPhotoImage : Cannot copy a custom layer");
	}

	@Override
	public Layer changeDataSetName(String newDataSetName) { 
		throw new RuntimeException("LayerPhotoImage : A custom layer does not use datasets");
	}

	@Override
	public Layer render(RenderManager renderManager, ViewGraphics dest) throws Exception { 
		// Only renderDisplayBuffer draws this layer; going through ViewGraphics always throws.
		throw new RuntimeException("LayerPhotoImage : Cannot render to graphics, only to a display buffer");
	}

	@Override
	public Layer renderDisplayBuffer(RenderManager renderManager, DisplayBuffer dest) throws Exception {
		// Any buffer that is not mono, a stereo buffer for example, is left untouched, and the
		// layer still returns itself as though it had rendered.
		if (! (dest instanceof DisplayBufferMono)) {
			return this;
		}

		DisplayBufferMono destMono = (DisplayBufferMono)dest;
		// The photo draws itself using the view projection of the mono buffer, writing into that
		// view buffer's colour buffer.
		photo.render(destMono.getViewProjection(), destMono.getViewBuffer().getColorBuffer());
		return this;
	}
}
