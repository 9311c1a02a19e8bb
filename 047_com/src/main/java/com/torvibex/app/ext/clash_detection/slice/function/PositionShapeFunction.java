package com.torvibex.app.ext.clash_detection.slice.function;

import com.torvibex.app.ext.clash_detection.slice.SliceViewer;
import com.torvibex.app.ext.clash_detection.slice.overlay.PositionShapeOverlay;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.mouse.MouseController;

import java.awt.Cursor;

import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * A Function class made to manage the displacement of a SPath object on the slice ViewerComponent.
 */
public final class PositionShapeFunction extends AbstractFunction {
    /**
     * The module of the PositionShapeFunction
     */
    public static final String MODULE = "PositionShapeFunction";
    /**
     * The name of the PositionShapeFunction
     */
    public static final String NAME = "Position Shape";
    private SliceViewer viewer;
    private GestureDragXY dragGesture;
    private GestureMoveXY moveGesture;
    private GestureZoom zoomGesture;
    private Cursor defaultCursor;
    private boolean hasShape;
    private HotspotClick hotspotClick;

    /**
     * Creates a new PositionShapeFunction.
     * @param viewer Viewer on which this function is working
     */
    public PositionShapeFunction(SliceViewer viewer) {
        this.viewer = viewer;
        // The four gestures are created once here and the same instances are registered again on
        // every activation.
        dragGesture = new GestureDragXY(this, viewer);
        moveGesture = new GestureMoveXY(this, viewer);
        zoomGesture = new GestureZoom(this, viewer);
        hotspotClick = new HotspotClick(viewer, this);
    }

    /**
     * Only the first PositionShapeOverlay among the component overlays is affected. If there is
     * none, nothing happens.
     */
    public void removeTextfields(){
        I_ViewportOverlay[] viewOverlays = viewer.getViewerComponent().getOverlays();
        for(int i = 0; i<viewOverlays.length; i++) {
            I_ViewportOverlay viewOverlay = viewOverlays[i];
            if (viewOverlay instanceof PositionShapeOverlay) {
                PositionShapeOverlay overlay = (PositionShapeOverlay) viewOverlay;
                overlay.removeTextfields();
                break;
            }
        }
    }

    /**
     * Only the first PositionShapeOverlay is asked. With no such overlay, this reports true.
     */
    public boolean isTextfieldVisible(){
        I_ViewportOverlay[] ols = viewer.getViewerComponent().getOverlays();
        for(int i = 0; i < ols.length; i++){
            I_ViewportOverlay viewOverlay = ols[i];
            if (viewOverlay instanceof PositionShapeOverlay) {
                PositionShapeOverlay overlay = (PositionShapeOverlay) viewOverlay;
                return overlay.isTextfieldVisible();
            }
        }
        return true;
    }

    /**
     * Coordinates are passed unchanged to the first PositionShapeOverlay found. With no such
     * overlay, nothing counts as inside.
     */
    public boolean insideHotspots(int x, int y){
        I_ViewportOverlay[] ols = viewer.getViewerComponent().getOverlays();
        for(int i = 0; i < ols.length; i++){
            I_ViewportOverlay viewOverlay = ols[i];
            if (viewOverlay instanceof PositionShapeOverlay) {
                PositionShapeOverlay overlay = (PositionShapeOverlay) viewOverlay;
                return overlay.insideHotspot(x,y);
            }
        }
        return false;
    }
    /**
     * Gets the group of the PositionShapeFunction
     * @return The group of the PositionShapeFunction
     */
    @Override
    public ViewportFunctionGroup getGroup() {
        // This function belongs to no function group.
        return null;
    }

    /**
     * Gets the name of the PositionShapeFunction
     * @return The name of the PositionShapeFunction
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Does nothing; this function is not added to a JToolBar
     * @param jToolBar The JToolBar
     */
    @Override
    public void addToToolBar(JToolBar jToolBar) {
    }

    /**
     * Does nothing; this function is not added to a popup menu
     * @param jPopupMenu The popup menu
     */
    @Override
    public void addToPopup(JPopupMenu jPopupMenu) {

    }

    /**
     * Enabling or disabling has no effect on this function.
     */
    @Override
    public void setEnabled(boolean b) {

    }

    /**
     * Activates this function
     */
    @Override
    public void activate() {
        MouseController controller = viewer.getViewerComponent().getMouseController();
        // Clearing first drops the gestures of whatever function was active before, so only these
        // four remain registered.
        controller.clearGestures();
        controller.addGesture(dragGesture);
        controller.addGesture(moveGesture);
        controller.addGesture(zoomGesture);
        controller.addGesture(hotspotClick);
    }

    /**
     * Tests if this function is activated
     * @return isActive
     */
    @Override
    public boolean isActive() {
        // Active means the viewer's active function is this very instance; an identity comparison,
        // not equals.
        if(viewer.getViewer().getActiveFunction()==this) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gets the defaultCursor of this function
     * @return defaultCursor
     */
    @Override
    public Cursor getActiveCursor() {
        // The active cursor is the default cursor. It stays null until setDefaultCursor is called.
        return defaultCursor;
    }

    /**
     * Gets the defaultCursor of this function
     * @return defaultCursor
     */
    public Cursor getDefaultCursor() {
        return defaultCursor;
    }

    /**
     * Sets the defaultCursor of this function
     * @param defaultCursor
     */
    public void setDefaultCursor(Cursor defaultCursor) {
        this.defaultCursor = defaultCursor;
    }

    /**
     * Sets hasShape
     * @param hasShape
     */
    public void setHasShape(boolean hasShape) {
        this.hasShape = hasShape;
    }

    /**
     * Gets hasShape
     * @return hasShape
     */
    public boolean getHasShape() {
        return hasShape;
    }
}
