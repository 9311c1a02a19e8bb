package com.torvibex.app.ext.floorplan_builder;

import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.functions.GestureContextMenu;
import com.torvibex.orbitx.uif.viewer.functions.GestureFocusTo;
import com.torvibex.orbitx.uif.viewer.functions.GestureMoveParallel;
import com.torvibex.orbitx.uif.viewer.functions.GestureMoveXY;
import com.torvibex.orbitx.uif.viewer.functions.GestureRepaint;
import com.torvibex.orbitx.uif.viewer.functions.GestureRotate;
import com.torvibex.orbitx.uif.viewer.functions.GestureZoom;
import com.torvibex.orbitx.uif.viewer.functions.GestureZoomWheel;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.BasicFunctionGroup;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.mouse.MouseController;
import com.torvibex.tool.mouse.MouseGesture;

import java.awt.Cursor;

/**
 * The navigation of the 3D viewer while the floor plan is frozen in top view: the view can be
 * panned in its plane and zoomed, but not turned, so that the plan stays aligned to its axis.
 * Outside the top view the gestures are those of free 3D navigation. The placing functions of
 * the side bar reuse the same gestures while points are placed.
 */
final class NavigationFunction extends AbstractFunction {

    /** Name of the function. */
    static final String NAME = "FloorplanNavigation";

    private final FloorplanBuilderSideBar sideBar;
    private final Viewer viewer;
    private final ViewportFunctionGroup group;

    /** Pan in the view plane, wheel zoom, drag zoom and repaint: no rotation. */
    private final MouseGesture[] topViewGestures;
    /** Rotate, pan over the ground, focus on a double click and wheel zoom. */
    private final MouseGesture[] freeViewGestures;
    /** The context menu, available in both views. */
    private final MouseGesture commonGesture;
    /** The gestures installed at the last activation (none while inactive). */
    private MouseGesture[] installed = new MouseGesture[0];
    private boolean enabled = true;

    /**
     * Creates the function and adds it to its group.
     *
     * @param sideBar The side bar telling whether the top view is on.
     * @param viewer The 3D viewer.
     * @param group The function group of the side bar, registered at the 3D function manager.
     */
    NavigationFunction(FloorplanBuilderSideBar sideBar, Viewer viewer, BasicFunctionGroup group) {
        this.sideBar = sideBar;
        this.viewer = viewer;
        this.group = group;
        GestureZoomWheel wheel = new GestureZoomWheel(viewer, this);
        this.topViewGestures = new MouseGesture[] {
            new GestureMoveParallel(viewer, this, true),
            wheel,
            new GestureZoom(viewer, this),
            new GestureRepaint(viewer, this)};
        this.freeViewGestures = new MouseGesture[] {
            new GestureRotate(viewer, this),
            new GestureMoveXY(viewer, this),
            new GestureFocusTo(viewer, this),
            wheel};
        this.commonGesture = new GestureContextMenu(viewer, this);
        group.addFunction(this);
    }

    @Override
    public ViewportFunctionGroup getGroup() {
        return group;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return The gestures of the top view (four of them).
     */
    MouseGesture[] getTopViewGestures() {
        return topViewGestures.clone();
    }

    /**
     * @return The gestures of the free view (four of them).
     */
    MouseGesture[] getFreeViewGestures() {
        return freeViewGestures.clone();
    }

    /**
     * @return The gesture of both views: the context menu.
     */
    MouseGesture getCommonGesture() {
        return commonGesture;
    }

    /**
     * Starts navigation afresh: the anchor point of earlier navigation is forgotten and, while
     * the function is active, the gestures of the current view (top or free) are installed again.
     */
    void resetNavigation() {
        GestureFocusTo.clearViewerAnchorPoint(viewer);
        if (isActive()) {
            deactivate();
            activate();
        }
    }

    /** Installs the gestures of the current view and the context menu on the viewer. */
    @Override
    public void activate() {
        ViewerComponent component = viewer.getViewComponent();
        if (component == null || !enabled) {
            return;
        }
        MouseController controller = component.getMouseController();
        controller.clearGestures();
        MouseGesture[] view = sideBar.isTopView() ? topViewGestures : freeViewGestures;
        installed = new MouseGesture[view.length + 1];
        System.arraycopy(view, 0, installed, 0, view.length);
        installed[view.length] = commonGesture;
        for (MouseGesture gesture : installed) {
            controller.addGesture(gesture);
        }
        Cursor cursor = getActiveCursor();
        component.getComponent().setCursor(cursor != null ? cursor : Cursor.getDefaultCursor());
    }

    /** Removes the gestures installed at activation. */
    @Override
    public void deactivate() {
        ViewerComponent component = viewer.getViewComponent();
        if (component != null) {
            MouseController controller = component.getMouseController();
            for (MouseGesture gesture : installed) {
                controller.removeGesture(gesture);
            }
        }
        installed = new MouseGesture[0];
    }

}
