/*
 * Tracks the mouse over the slice view to decide whether the pointer is over the selected shape.
 * On each move, the shape's coordinates are projected through the slice reference frame into pixel
 * space and tested for containment. The result is stored in PositionShapeFunction's hasShape flag,
 * which GestureDragXY reads to choose between moving the shape and panning. The cursor is then set
 * to a move cursor over the shape, the default cursor over a hotspot, or a pan cursor elsewhere.
 */
package com.torvibex.app.ext.clash_detection.slice.function;

import com.torvibex.app.ext.clash_detection.manager.TrajectManager;
import com.torvibex.app.ext.clash_detection.slice.SliceViewer;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateIterator;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.ReferenceFrame;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.cursor.CursorFactory;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mouse.MouseMove;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;

final class GestureMoveXY extends MouseMove {
    private PositionShapeFunction positionShapeFunction;
    private SliceViewer sliceViewer;
    private Cursor panCursor;
    private Cursor shapeCursor;
    private Cursor defaultCursor;

    public GestureMoveXY(PositionShapeFunction positionShapeFunction, SliceViewer sliceViewer) {
        this.positionShapeFunction = positionShapeFunction;
        this.sliceViewer = sliceViewer;
        this.panCursor = CursorFactory.create("cursor_pan.gif", new Cursor(Cursor.HAND_CURSOR), "Position Shape");
        this.shapeCursor = new Cursor(Cursor.MOVE_CURSOR);
        this.defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
    }

    @Override
	public final String getName() {
    	return "MoveXY";
    }

    @Override
	public final boolean isActive() {
    	return true;
    }

    /**
     * Returns false, rather than throwing, for every missing prerequisite: open text field, no
     * traject manager, no selected shape, no projection or no reference frame. Exceptions are
     * logged and also yield false.
     */
    private boolean isPointOnShape(Point p){
        try {
            //If the textfield is visible => don't do anything
            if (this.positionShapeFunction.isTextfieldVisible()) {
                return false;
            }

            //Check shape selected
            TrajectManager trajectManager = this.sliceViewer.getTrajectManager();
            if(trajectManager == null){
                return false;
            }
            SPath selectedShape = this.sliceViewer.getSelectedShape();
            if(selectedShape == null){
                return false;
            }
            ViewProjection projectionView = this.sliceViewer.getViewerComponent().getDisplayViewProjection();
            if (projectionView == null) {
                return false;
            }
            ReferenceFrame sliceReferenceFrame = SliceViewer.getReferenceFrame(trajectManager, projectionView);
            if(sliceReferenceFrame == null){
                return false;
            }

            // Coordinates are overwritten in place on the path returned by copy(true), not on
            // selectedShape itself.
            SPath shapePositionedXY = selectedShape.copy(true);
            CoordinateIterator coordinates = shapePositionedXY.getCoordinateIterator();
            while(coordinates.hasNext()) {
                Coordinate c = coordinates.next();
                OPoint3D worldPos = SliceViewer.getWorldPosition(sliceReferenceFrame, c);

                OPoint3D slicePixelPos = OPoint3D.create();

                boolean insideView = projectionView.worldToPixel(worldPos, slicePixelPos);

                // A single vertex projecting outside the view makes the whole test fail, even if
                // the pointer lies inside the visible part.
                if(!insideView) {
                    return false;
                }

                // After this loop the copied path is in pixel units, so contains can compare it
                // directly with the mouse position.
                c.setX(slicePixelPos.getX());
                c.setY(slicePixelPos.getY());
                c.setZ(slicePixelPos.getZ());

            }
            if(shapePositionedXY.contains( p.getX(), p.getY())) {
                return true;
            }
        } catch (Exception e) {
            Message.printError(getClass().getSimpleName(),e, "Error while check shape");
        }
        return false;
    }

    @Override
	public final void mouseMoved(MouseEvent evt) {
        Point p = evt.getPoint();

        //if there is a shape and if the point has in the vertical slice
        boolean pointOnShape = this.isPointOnShape(p);
        //Set the mode
        this.positionShapeFunction.setHasShape(pointOnShape);
        // The hasShape flag is updated on every move, so a drag uses whatever the last hover
        // found.
        if(pointOnShape) {
            //Cursor
            this.positionShapeFunction.setDefaultCursor(this.shapeCursor);
        }else {
            boolean inside = this.positionShapeFunction.insideHotspots(p.x, p.y);

            //default cursor on a hotspot, pan cursor elsewhere
            if (inside) {
                this.positionShapeFunction.setDefaultCursor(this.defaultCursor);
            } else {
                this.positionShapeFunction.setDefaultCursor(this.panCursor);
            }
        }
        // Applies the cursor chosen above to the viewer component.
        this.sliceViewer.getViewerComponent().resetCursor();
    }
}
