/*
 * Switches the viewer cursor to a move cursor while the pointer hovers over a draggable view
 * position or a move-position drag is in progress, and restores it otherwise.
 */
package com.torvibex.orbitx.publisher.publics;

import com.torvibex.tool.mouse.MouseMove;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

public class MovePositionCursorUpdater extends MouseMove {
  private MovePositionDragGesture dragGesture;
  private Cursor    cursor;
  private boolean active;

  public MovePositionCursorUpdater(MovePositionDragGesture movePositionDragGesture) {
    this.dragGesture=movePositionDragGesture;

    cursor=new Cursor(Cursor.MOVE_CURSOR);
  }

  public void mouseMoved(MouseEvent e) {
    // Hovering uses the drag gesture's own press test, so the cursor matches where a press would
    // be accepted. The active-drag test sits inside the loop, so with no other views find stays
    // false.
    boolean find=false;

    for(M3DView view:dragGesture.getViews()){
      if(dragGesture.canAcceptPress(view,e)  || dragGesture.getReferenceView().getMapViewer().getMouseController().getActiveDrag()==dragGesture){
        find=true;
        break;
      }
    }

    // The cursor is changed only when the state flips, not on every move.
    if(active!=find){
      if(find){
        dragGesture.getReferenceView().getMapViewer().getMouseController().setGestureCursor("move-position",cursor);
        dragGesture.getReferenceView().getMapViewer().getViewComponent().resetCursor();
      }else{
        dragGesture.getReferenceView().getMapViewer().getMouseController().clearGestureCursor();
        dragGesture.getReferenceView().getMapViewer().getViewComponent().resetCursor();
      }
    }

    active=find;
  }

  public String getName() {
    return "MovePositionCursorUpdater";
  }

  public boolean isActive() {
    return true;
  }
}
