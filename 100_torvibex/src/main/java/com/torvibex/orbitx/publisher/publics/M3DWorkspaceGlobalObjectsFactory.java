/*
 * Replaces the objects of a map object layer with the workspace's global objects on each render
 * preparation. Unlike the footprint and field-of-view factories it takes no tag filters; it passes
 * the view itself to the generator, together with the view definition's CRS.
 */
package com.torvibex.orbitx.publisher.publics;

import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbitx.publisher.mapobject.GlobalObjectsGenerator;
import com.torvibex.orbitx.publisher.mapobject.MapObjectFactory;
import com.torvibex.orbitx.publisher.mapobject.MapObjectLayer;

public class M3DWorkspaceGlobalObjectsFactory implements MapObjectFactory {
  private M3DWorkspace workspace;
  private M3DView view;

  public M3DWorkspaceGlobalObjectsFactory(M3DWorkspace workspace,
    M3DView view) {
    this.workspace=workspace;
    this.view=view;
  }

  @Override
  public void prepareToRenderMapObjectLayer(MapObjectLayer layer,ViewRenderManager viewRenderManager,ViewDefinition viewDefinition,Transform3D scaleTransform){
    layer.setObjects(GlobalObjectsGenerator.getGlobalObjects(workspace,view,viewDefinition.getCRS()),null);
  }
  
}
