/*
 * Carries one frame's tile selection from C3DTilesLayer.prepareToRender to render3D and
 * getObjectNormals: the tiles to load, the tiles to draw, the loaded-tile count and the combined
 * view depth.
 */
package com.torvibex.orbitx.c3dtiles;

import com.torvibex.orbit.core.rendergl.data.DataModelBlock;
import com.torvibex.orbit.core.rendergl.layer.RenderRequest;

import java.util.ArrayList;

/**
 * 3D tiled data render request.
 */

class C3DTilesRenderRequest extends RenderRequest {
	
	ArrayList<DataModelBlock> loadingBlocks;
	ArrayList<DataModelBlock> visibleBlocks;
	
	int loadedTileCount;
	
	double viewDepth;
	
	C3DTilesRenderRequest() {
		loadingBlocks = new ArrayList<DataModelBlock>();
		visibleBlocks = new ArrayList<DataModelBlock>();
		loadedTileCount = 0;
		viewDepth = 0;
	}
	

}
