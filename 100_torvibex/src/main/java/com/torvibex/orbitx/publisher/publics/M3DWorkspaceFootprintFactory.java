/*
 * Fills a map object layer with footprint objects on every render preparation, built from the
 * workspace with the constructor's tag filters and in the CRS of the current view definition.
 */
package com.torvibex.orbitx.publisher.publics;

import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbitx.publisher.mapobject.FootprintGenerator;
import com.torvibex.orbitx.publisher.mapobject.MapObjectFactory;
import com.torvibex.orbitx.publisher.mapobject.MapObjectLayer;
import com.torvibex.tool.Strings;

import java.util.Properties;

public class M3DWorkspaceFootprintFactory implements MapObjectFactory {
  private M3DWorkspace workspace;
  private M3DView view;
  private String[] includedTags;
  private String[] excludedTags;

  public M3DWorkspaceFootprintFactory(M3DWorkspace workspace,
    M3DView view,String[] includedTags,String[] excludedTags) {
    this.workspace=workspace;
    this.view=view;

    this.includedTags=includedTags;
    this.excludedTags=excludedTags;

    this.view=view;
  }

  @Override
  public void prepareToRenderMapObjectLayer(MapObjectLayer layer,ViewRenderManager viewRenderManager,ViewDefinition viewDefinition,Transform3D scaleTransform){
    Double strokeWidth=null;

    Properties properties=new Properties();

    // Same 3d-mode switch as in the field-of-view factory: planar photo indicators are disabled.
    if(Strings.equals(view.getRenderMode(),"3d")){
      properties.setProperty("configDisablePlanarPhotoIndicators","true");
    }

    // A stroke width is derived only in 2d mode with a system area, as the reciprocal of the view
    // scale; a scale of 0.25 gives 4.0. Otherwise null is passed to the generator.
    if(Strings.equals(view.getRenderMode(),"2d") && viewDefinition.hasSystemArea()){

      double scale=viewDefinition.getScale();
      strokeWidth=new Double(1/scale);
    }

    layer.setObjects(FootprintGenerator.getFootprints(workspace,null,includedTags,excludedTags,properties,strokeWidth,viewDefinition.getCRS()),null);
  }
  
}
