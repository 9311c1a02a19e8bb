/*
 * Draws one marker image on the 2D overlay of a view at a geocode position, or nothing when no
 * position is set. The position is set and cleared from outside. Each frame, render2D transforms
 * it into the viewer's current CRS, projects it to a pixel and centres the image there. The layer
 * adds no 3D content: prepareToRender only refreshes the view on one reused request whose object
 * list is empty, and render3D does nothing.
 */
package com.torvibex.orbitx.publisher.publics;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.datamodel.DataContentType;
import com.torvibex.orbit.core.datamodel.DataContentTypes;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.rendergl.FrameDefinition;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.layer.RenderRequest;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.tool.resource.Resources;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.util.ArrayList;

public class M3DViewGeocodeLayer extends ViewLayer {
  private M3DView  view;
  private Image    image;
  /**
   * Created once in the constructor and returned by every prepareToRender call; only its view is
   * updated per frame.
   */
  private RenderRequest request;
  private CRSCoordinate geocodePosition;

  public M3DViewGeocodeLayer(M3DView view) {
    this.view=view;
    request            =new RenderRequest();
    request.objectBlocks=new ArrayList<>();

    image=Resources.getImage("vertex_handler_gray.png");
  }

  /**
   * Does not request a render itself, so the marker moves at the next repaint.
   */
  public void setGeocodePosition(CRSCoordinate geocodePosition) {
    this.geocodePosition=geocodePosition;
  }

  /**
   * Re-renders only when a position was actually set, so clearing twice repaints once.
   */
  public void clearGeocodePosition() {
    if(geocodePosition!=null){
      geocodePosition=null;
      view.getMapViewer().getViewComponent().render(false);
    }
  }

  @Override
  public String getResourceName() {
    return "geocode-layer";
  }

  public DataContentType getDataContentType() {
    return DataContentTypes.VECTOR_AREA;
  }

  @Override
  public CRSSpatialBounds getDataBounds() {
    return null;
  }

  public void doGarbageCollect(ViewRenderManager renderManager) {
  }

  public RenderRequest prepareToRender(FrameDefinition frameDefinition,
    GLGraphics glg, ViewRenderManager viewRenderManager,
    ViewDefinition viewDefinition, Transform3D transformMapCS) {

    request.view=viewDefinition;

    return request;
  }

  public void render3D(GLGraphics glg, ViewRenderManager viewRenderManager,
    RenderRequest renderRequest) {
  }

  public void render2D(Graphics2D g2, ViewRenderManager viewRenderManager,
    RenderRequest renderRequest) {
    if(!isVisible()){
      return;
    }

    MapViewer mapViewer=view.getMapViewer();

    OPoint3D pixel=null;
    // Read once into a local so the null check and the transform below use the same value even if
    // the field changes meanwhile.
    CRSCoordinate position=geocodePosition;
    if(position!=null){
      String viewCRS=mapViewer.getViewCRS();

      ViewProjection proj=mapViewer.getViewComponent().getDisplayViewProjection();

      Coordinate coordinate=position.transformTo(viewCRS).getCoordinate();
      OPoint3D viewPosition = OPoint3D.fromCoordinate(coordinate,false);
      OPoint3D p=OPoint3D.create();
      // When the point cannot be projected, pixel stays null and nothing is drawn.
      if(proj.worldToPixel(viewPosition,p)){
        pixel=p;
      }
    }

    if(pixel!=null){
      int x=(int)pixel.getX();
      int y=(int)pixel.getY();

      // paint a fully solid image centered on the geocode position.

      Image image=this.image;
      float alpha=1f;

      // draw image
      Graphics2D fg=g2;
      // The current composite is saved and restored afterwards so later painting on the shared
      // Graphics2D keeps its own blending.
      Composite composite=fg.getComposite();
      fg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,alpha));
      int w=image.getWidth(null);
      int h=image.getHeight(null);
      // Offsets by half the image size to centre it; for a 16 by 16 image at pixel (100, 50) the
      // top-left corner lands at (92, 42).
      fg.drawImage(
        image,
        x+Math.round(-w/2),
        y+Math.round(-h/2),
        w,
        h,
        null);

      fg.setComposite(composite);
    }
  }
}
