/*
 * Fills a map object layer with field-of-view objects each time the layer is prepared for
 * rendering, rebuilding the list from the workspace on every call. The tag filters given at
 * construction are passed through unchanged, and the objects are produced in the CRS of the
 * current view definition.
 */
package com.torvibex.orbitx.publisher.publics;

import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbitx.publisher.mapobject.FieldOfViewGenerator;
import com.torvibex.orbitx.publisher.mapobject.MapObjectFactory;
import com.torvibex.orbitx.publisher.mapobject.MapObjectLayer;
import com.torvibex.tool.Strings;

import java.util.Properties;

public class M3DWorkspaceFieldOfViewFactory implements MapObjectFactory {
  private M3DWorkspace workspace;
  private M3DView view;
  private String[] includedTags;
  private String[] excludedTags;

  public M3DWorkspaceFieldOfViewFactory(M3DWorkspace workspace,
    M3DView view,String[] includedTags,String[] excludedTags) {
    this.workspace=workspace;
    this.view=view;

    this.includedTags=includedTags;
    this.excludedTags=excludedTags;

    this.view=view;
  }

  @Override
  public void prepareToRenderMapObjectLayer(MapObjectLayer layer,ViewRenderManager viewRenderManager,ViewDefinition viewDefinition,Transform3D scaleTransform){
    Properties properties=new Properties();

    // In the view's 3d render mode the generator is told to disable planar photo indicators; other
    // modes pass empty properties.
    if(Strings.equals(view.getRenderMode(),"3d")){
      properties.setProperty("configDisablePlanarPhotoIndicators","true");
    }

    layer.setObjects(FieldOfViewGenerator.getFieldOfViews(workspace,includedTags,excludedTags,properties,viewDefinition.getCRS()),null);
  }
  
}
