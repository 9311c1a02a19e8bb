/*
 * Lets the user drag the marker of another view's position across the reference view's map to move
 * that view. A press is accepted when it lands near the projected position of a non-reference
 * view, which then becomes draggingView. Drags record the latest mouse event and repaint. On
 * release, the dragged view is told to wait for a move, and the release event is handed to the
 * reference viewer's MoveToFunction. After that, all press state is cleared. The getters give the
 * other views' positions and the dragged marker in reference-view pixels.
 */
package com.torvibex.orbitx.publisher.publics;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbitx.publisher.mobile.MobileResource;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.tool.generic.Pair;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mouse.MouseDrag;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

public class MovePositionDragGesture extends MouseDrag {
  private M3DWorkspace workspace;
  private M3DView referenceView;

  private MouseEvent pressEvent;
  private MouseEvent dragEvent;
  private MouseEvent releaseEvent;

  private M3DView draggingView;

  private MovePositionLayer layer;

  public MovePositionDragGesture(M3DWorkspace workspace,M3DView referenceView) {
    // Construction fails with a RuntimeException unless the given view reports itself as a
    // reference view.
    if(!referenceView.isReference()){
      throw new RuntimeException("Reference view should be a real reference view.");
    }

    this.workspace=workspace;
    this.referenceView=referenceView;

    layer=new MovePositionLayer(this);
  }

  public M3DView getReferenceView() {
    return referenceView;
  }

  public MovePositionLayer getLayer() {
    return layer;
  }

  /**
   * Both views need a view position. The clicked view's position is transformed into the reference
   * view's CRS and projected to a pixel. The press counts only if it lies strictly closer than a
   * fifth of the screen DPI, for example under 19.2 pixels at 96 DPI.
   */
  public boolean canAcceptPress(M3DView clickView,MouseEvent e) {
    if(referenceView.hasViewPosition() && clickView.hasViewPosition()){
      CRSCoordinate viewPosition=new CRSCoordinate(clickView.getMapViewer().getViewCRS(),clickView.getMapViewer().getViewPosition().getCoordinate());

      ViewProjection proj=referenceView.getMapViewer().getViewComponent().getDisplayViewProjection();

      OPoint3D viewP=OPoint3D.fromCoordinate(viewPosition.transformTo(referenceView.getViewCRS()).getCoordinate(),true);
      OPoint3D p=OPoint3D.create();

      if(proj.worldToPixel(viewP,p)){
        double pixelDistance=p.getDistance2D(new OPoint3D(e.getX(),e.getY(),0,false));
        double pixelThreshold=referenceView.getMapViewer().getScreenDPI()*0.2;

        if(pixelDistance<pixelThreshold){
          return true;
        }
      }
    }

    return false;
  }

  public boolean acceptsPress(MouseEvent e) {
    // The first non-reference view in workspace order that accepts wins; draggingView is left
    // unchanged when none does.
    for(M3DView clickView:workspace.getViews()){
      if(clickView!=referenceView){
        if(canAcceptPress(clickView,e)){
          draggingView=clickView;

          return true;
        }
      }
    }

    return false;
  }

  public List<M3DView> getViews(){
    List<M3DView> views=new ArrayList<M3DView>();

    for(M3DView view:workspace.getViews()){
      if(view!=referenceView){
        views.add(view);
      }
    }

    return views;
  }

  /**
   * Returns pixel positions on the reference view, each with the colour of a mobile active
   * resource or null. The dragged view is left out, and views whose position does not project are
   * skipped. Without a reference position the list is empty.
   */
  public List<Pair<OPoint3D,Color>> getViewPositions(){
    List<Pair<OPoint3D,Color>> positions=new ArrayList<Pair<OPoint3D,Color>>();

    if(referenceView.hasViewPosition()){
      for(M3DView view:getViews()){
        if(view!=draggingView){
          if(view.hasViewPosition()){
            Color color=null;
            if(view.getActiveResource()!=null){
              if(view.getActiveResource() instanceof MobileResource){
                MobileResource mobileResource=(MobileResource)view.getActiveResource();
                color=mobileResource.getResourceColor();
              }
            }

            CRSCoordinate viewPosition=new CRSCoordinate(view.getMapViewer().getViewCRS(),view.getMapViewer().getViewPosition().getCoordinate());

            ViewProjection proj=referenceView.getMapViewer().getViewComponent().getDisplayViewProjection();

            OPoint3D viewP=OPoint3D.fromCoordinate(viewPosition.transformTo(referenceView.getViewCRS()).getCoordinate(),false);
            OPoint3D p=OPoint3D.create();

            if(proj.worldToPixel(viewP,p)){
              positions.add(new Pair<OPoint3D,Color>(p,color));
            }
          }
        }
      }
    }

    return positions;
  }

  /**
   * Null until a drag event arrives after an accepted press; after that it is the raw mouse pixel
   * with a z of zero.
   */
  public OPoint3D getDraggingViewPosition() {
    if(draggingView==null){
      return null;
    }
    if(dragEvent==null){
      return null;
    }
  
    return new OPoint3D(dragEvent.getX(),dragEvent.getY(),0,false);
  }

  public Color getDraggingViewColor() {
    if(draggingView==null){
      return null;
    }
    if(dragEvent==null){
      return null;
    }

    if(draggingView.getActiveResource()!=null){
      if(draggingView.getActiveResource() instanceof MobileResource){
        MobileResource mobileResource=(MobileResource)draggingView.getActiveResource();
        return mobileResource.getResourceColor();
      }
    }

    return null;
  }

  public boolean isActive() {
    return true;
  }

  public String getName() {
    return "MovePositionDragGesture";
  }

  public void mouseDragged(MouseEvent e) {
    // Drags are ignored unless acceptsPress picked a view.
    if(draggingView==null){
      return;
    }

    dragEvent=e;

    referenceView.repaint(false);
  }

  public void mousePressed(MouseEvent e) {
    pressEvent=e;

    referenceView.repaint(false);
  }

  public void mouseReleased(MouseEvent e) {
    releaseEvent=e;

    if(draggingView!=null && releaseEvent!=null){
      // Any exception from the setup, the function lookup, its cast or the move is printed and
      // swallowed, so the state below is still cleared.
      try {
        M3DViewTypescriptContext typescriptContext=draggingView.getTypescriptContext();
        typescriptContext.setWaitingForMove();

        MapViewer mapViewer=referenceView.getMapViewer();

        MoveToFunction moveFunction=(MoveToFunction)mapViewer.getViewFunctionManager().findFunction("StandardFunctions","MoveToFunction");
        moveFunction.handleClick(releaseEvent);
      } catch(Exception ex){
        Message.printError("MovePositionDragGesture",ex,"Error moving view.");
      }

      // Resetting here ends the gesture; the next press must be accepted again before drags are
      // recorded.
      draggingView=null;
      pressEvent=null;
      dragEvent=null;
      releaseEvent=null;
    }

    // Repaints on every release, including releases with no dragged view.
    referenceView.repaint(false);
  }
}
