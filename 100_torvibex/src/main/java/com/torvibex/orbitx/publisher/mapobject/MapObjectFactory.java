/*
 * Declares one hook that prepares a MapObjectLayer for rendering, given render manager, view
 * definition and view transform.
 */
package com.torvibex.orbitx.publisher.mapobject;

import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;

public interface MapObjectFactory {
	
	public void prepareToRenderMapObjectLayer(MapObjectLayer mapObjectLayer, ViewRenderManager renderManager, ViewDefinition viewDef, Transform3D view);

}
