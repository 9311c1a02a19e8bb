package com.torvibex.app.ext.clash_detection.slice.function;

import com.torvibex.app.ext.clash_detection.datatype.ClashDetectionDataType;
import com.torvibex.app.ext.clash_detection.slice.SliceViewer;
import com.torvibex.detection.util.shape.ShapeDataSet;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mouse.MouseDrag;

import java.awt.event.MouseEvent;

/**
 * A left-button drag that starts over the selected shape moves it along the slice; any other drag
 * pans the slice view. It only works in parallel projection and without Ctrl or Shift.
 */
final class GestureDragXY extends MouseDrag {
    private PositionShapeFunction positionShapeFunction;
    private SliceViewer sliceViewer;
    private boolean panningView;
    private int startX;
    private int startY;
    private ViewProjection viewProjection;
    private OPlane3D dragPlane;

    public GestureDragXY(PositionShapeFunction positionShapeFunction, SliceViewer sliceViewer) {
        this.positionShapeFunction = positionShapeFunction;
        this.sliceViewer = sliceViewer;
    }

    @Override
	public final String getName() {
    	return "DragXY";
    }

    @Override
	public final boolean isActive() {
    	return true;
    }

    @Override
	public final boolean acceptsPress(MouseEvent evt) {
        //If the textfield is visible => don't do anything
        if (this.positionShapeFunction.isTextfieldVisible()) {
            return false;
        }
        if(!this.sliceViewer.getViewer().isParallelProjection()){
            return false;
        }
        // control = horizontal
        if (evt.isControlDown()) {
            return false;
        }
        // shift = vertical
        if (evt.isShiftDown()) {
            return false;
        }

        // everything has passed the test
        this.panningView = evt.getButton() != MouseEvent.BUTTON1 || !this.positionShapeFunction.getHasShape();
        return true;
    }

    @Override
	public final void mousePressed(MouseEvent evt) {
        this.startX = evt.getX();
        this.startY = evt.getY();
        this.viewProjection = this.sliceViewer.getViewerComponent().getDisplayViewProjection();
        // XY plane pointing upwards at distance 10 in view coords
        {
            OPoint3D planePos = new OPoint3D(0, 0, 10, true);
            this.viewProjection.viewToWorld(planePos, planePos);
            OPoint3D planeDir1 = new OPoint3D(1, 0, 10, true);
            this.viewProjection.viewToWorld(planeDir1, planeDir1);
            OPoint3D planeDir2 = new OPoint3D(0, 1, 10, true);
            this.viewProjection.viewToWorld(planeDir2, planeDir2);
            this.dragPlane = new OPlane3D(planePos, planeDir1, planeDir2);
        }
    }

    @Override
	public final void mouseReleased(MouseEvent evt) {
        this.sliceViewer.refreshSelectedShape();
        this.sliceViewer.getViewerComponent().render(true);
    }

    /**
     * True when a >= b, so no movement counts as the positive direction.
     */
    public static boolean getSign(double a, double b){
        double diff = a - b;
        if(diff < 0){
            return false;
        }
        else{
            return true;
        }
    }

    @Override
	public final void mouseDragged(MouseEvent evt) {
        try {
            //Get current point
            int currentX = evt.getX(), currentY = evt.getY();
            //Get start point
            OPoint3D startPointOrbit;
            {
                OLine3D ray = OLine3D.create();
                this.viewProjection.pixelToWorld(this.startX, this.startY, ray);
                // While panning, startX/startY and viewProjection stay as captured at press. The
                // difference is then the whole drag, applied to the original origin rather than
                // accumulated.
                startPointOrbit = ray.getPoint(this.dragPlane.getLineIntersectionParameter(ray));
            }
            //Get end point
            OPoint3D currentPointOrbit;
            {
                OLine3D ray = OLine3D.create();
                this.viewProjection.pixelToWorld(currentX, currentY, ray);
                currentPointOrbit = ray.getPoint(this.dragPlane.getLineIntersectionParameter(ray));
            }
            //Get difference
            OPoint3D difference = currentPointOrbit.subtract(startPointOrbit);
            if (this.panningView) {
                // get current viewspace position
                OPoint3D newPosition = this.viewProjection.getOrigin().copy(true);
                // subtract difference in world space
                newPosition._subtract(difference);
                // get current view
                ViewProjection newViewProjection = this.sliceViewer.getViewerComponent().getDisplayViewProjection();
                // set new view
                newViewProjection = newViewProjection.newOriginAndCRS(newPosition, newViewProjection.getCRS());
                try {
                    this.sliceViewer.getViewer().setViewPosition(newViewProjection.getCRS(), newViewProjection.getOrigin());
                } catch (Exception e) {
                    Message.printError(getClass().getSimpleName(),e, "Error while dragged");
                }
            } else {
                //Update geometry position if there is a shape selected and it hovers over it
                if (!this.positionShapeFunction.getHasShape()) {
                    // The flag is set on hover by GestureMoveXY. A drag that did not start over
                    // the shape pans instead (see acceptsPress).
                    return;
                }
                boolean goUp = getSign(currentX, this.startX);
                try{
                    ClashDetectionDataType clashDetectionDataType = this.sliceViewer.getClashDetectionDataType();
                    if(clashDetectionDataType != null) {
                        ShapeDataSet shape = clashDetectionDataType.getSelectedShapeDataSet();
                        // compute value, linearly with the distance
                        double value = difference.getX() + difference.getY();
                        // sign = true means go right
                        if (goUp) {
                            value = Math.abs(value);
                        } else if (value > 0) {
                            value = -value;
                        }
                        //Compute the displacement along z, equal to the physical distance
                        double sliceZaxis = difference.getZ();
                        //Save the new position X, Y
                        clashDetectionDataType.savePositionShape(shape.getPositionOnPath().getX() + value
                                + "_" + (shape.getPositionOnPath().getY() + sliceZaxis));
                    }
                }catch (Exception e){
                    Message.printError(getClass().getSimpleName(),e, "Error while replace shape");
                }
                // Resetting the start point makes each event move the shape only by the step since
                // the previous event.
                this.startX = evt.getX();
                this.startY = evt.getY();
                // update view
                this.sliceViewer.getViewerComponent().render();
            }
        } catch (Exception e) {
            Message.printError(getClass().getSimpleName(),e, "Error during dragged");
        }
    }
}
