/*
 * Installs a set of mouse gestures on an oblique viewer's spatial viewer, so that dragging,
 * clicking and zooming there drive the focus in every oblique viewer. The four gestures are
 * created once in the constructor, all bound to the same view interface and viewer, and reused
 * each time activate runs. activate empties the viewer's mouse controller, copies back a few named
 * gestures from the default pan function, then adds the four gestures. The active cursor follows
 * the drag gesture's current button, so setDefaultCursors must be called first or getActiveCursor
 * returns null.
 */
package com.torvibex.app.ext.oblique.function;

import com.torvibex.app.ext.oblique.client.manager.ObliqueViewInterface;
import com.torvibex.app.ext.oblique.client.manager.ObliqueViewer;
import com.torvibex.app.ext.oblique.gesture.GestureDrag;
import com.torvibex.app.ext.oblique.gesture.GestureFocusTo;
import com.torvibex.app.ext.oblique.gesture.GestureShowMovePosition;
import com.torvibex.app.ext.oblique.gesture.GestureZoomAllViewers;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.functions.PanFunction3D;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.mouse.MouseController;
import com.torvibex.tool.mouse.MouseGesture;

import java.awt.Cursor;

import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

public final class FollowFocusAndZoomFunction extends AbstractFunction {
    public static final String MODULE = "FollowFocusAndZoomFunction";
    public static final String NAME = "FollowFocusAndZoom";


    private ObliqueViewer obliqueViewer;
    private ObliqueViewInterface viewInterface;

    private ViewportFunctionGroup group;

    /**
     * One instance of each gesture lives as long as this function; activate adds these same
     * objects again rather than new ones.
     */
    private GestureDrag dragGesture;
    private GestureFocusTo focusToGesture;
    private GestureZoomAllViewers zoomAllViewersGesture;
    private GestureShowMovePosition showMovePositionGesture;

    /**
     * Both cursors stay null until setDefaultCursors is called.
     */
    private Cursor defaultCursor;
    private Cursor rightClickCursor;


    public FollowFocusAndZoomFunction(ObliqueViewer obliqueViewer, ObliqueViewInterface viewInterface, ViewportFunctionGroup group) {

        this.obliqueViewer = obliqueViewer;
        this.viewInterface = viewInterface;
        this.group = group;

        dragGesture = new GestureDrag(viewInterface, obliqueViewer);
        focusToGesture = new GestureFocusTo(viewInterface, obliqueViewer);
        zoomAllViewersGesture = new GestureZoomAllViewers(viewInterface, obliqueViewer);
        showMovePositionGesture = new GestureShowMovePosition(viewInterface, obliqueViewer);

    }

    public final ObliqueViewInterface getViewInterface() {
        return viewInterface;
    }

    /**
     * Asks the view interface on every call, so the array reflects the viewers it holds at that
     * moment.
     */
    public final ObliqueViewer[] getObliqueViewers() {
        return viewInterface.getObliqueViewers();
    }

    @Override
    public final ViewportFunctionGroup getGroup() {
        return group;
    }

    @Override
    public final String getName() {
        return NAME;
    }

    /**
     * The toolbar, popup and enable hooks do nothing, so this function adds no controls and its
     * enabled flag is ignored.
     */
    @Override
    public final void addToToolBar(JToolBar toolbar) {

    }

    @Override
    public final void addToPopup(JPopupMenu popup) {

    }

    @Override
    public final void setEnabled(boolean status) {

    }

    @Override
    public final void activate() {

        Viewer viewer = obliqueViewer.getSpatialViewer();
        MouseController mouseController = viewer.getViewComponent().getMouseController();
        // Clearing first removes gestures left by the previous function and keeps repeated
        // activations from stacking duplicates.
        mouseController.clearGestures();

        // Pan gestures are borrowed only when the default function is a PanFunction3D; for any
        // other default function only the four oblique gestures are installed.
        ViewportFunction antecedent = viewer.getDefaultFunction();
        if (antecedent instanceof PanFunction3D) {
            PanFunction3D panFunction = (PanFunction3D) antecedent;
            MouseGesture[] gestures = panFunction.getBasicGestures();
            // Only gestures named exactly HotspotClick, HotspotHover or MoveRepaint are kept; the
            // pan function's other gestures stay off, so dragging is handled by dragGesture
            // instead.
            for (int i = 0; i < gestures.length; i++) {
                MouseGesture gesture = gestures[i];
                String name = gesture.getName();
                if (name.equals("HotspotClick")) {
                    mouseController.addGesture(gesture);
                }
                if (name.equals("HotspotHover")) {
                    mouseController.addGesture(gesture);
                }
                if (name.equals("MoveRepaint")) {
                    mouseController.addGesture(gesture);
                }
            }
        }

        // The oblique gestures are added after the borrowed pan gestures.
        mouseController.addGesture(dragGesture);
        mouseController.addGesture(focusToGesture);
        mouseController.addGesture(zoomAllViewersGesture);
        mouseController.addGesture(showMovePositionGesture);

    }

    @Override
    public final void deactivate() {
    }

    @Override
    public final boolean isActive() {
        Viewer viewer = obliqueViewer.getSpatialViewer();

        // Identity test: true only when this very instance is the viewer's active function, not
        // merely one with the same name.
        if (viewer.getActiveFunction() == this) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final Cursor getActiveCursor() {
        // GestureDrag sets its button on press and resets it to 0 on release, so the right-click
        // cursor shows only while button 3 is held.
        if (dragGesture.isRightClick()) {
            return rightClickCursor;
        } else {
            return defaultCursor;
        }
    }

    public final Cursor getDefaultCursor() {
        return defaultCursor;
    }


    public final void setDefaultCursors(Cursor defaultCursor, Cursor rightClickCursor) {
        this.defaultCursor = defaultCursor;
        this.rightClickCursor = rightClickCursor;
    }


}
