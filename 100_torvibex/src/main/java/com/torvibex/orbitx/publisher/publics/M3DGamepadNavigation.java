/*
 * Adds photo-sequence stepping and render-mode cycling to gamepad control of the 3D view, on top
 * of the handler's default navigation. Every callback first passes the event to the default
 * navigation, then adds its own behaviour. The viewer at the handler's current index is mapped to
 * its M3DView through the workspace by viewer id. Each button press acts on that view's TypeScript
 * context or render mode.
 */
package com.torvibex.orbitx.publisher.publics;

import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.functions.GamepadHandler;
import com.torvibex.orbitx.uif.viewer.functions.GamepadNavigation;
import com.torvibex.tool.gamepad.AGamepad;
import com.torvibex.tool.gamepad.ButtonMapping;

import java.util.Objects;

/**
 * Implementation of the GamepadNavigation interface to control the 3D view.
 *
 */
public class M3DGamepadNavigation implements GamepadNavigation {

    /**
     * 3D workspace
     */
    private M3DWorkspace workspace;

    /**
     * Constructor
     *
     * @param workspace workspace
     */
    public M3DGamepadNavigation(M3DWorkspace workspace) {
        this.workspace = workspace;
    }

    /**
     * The default navigation runs first, so these buttons keep their default effect as well. The
     * checks below are independent ifs, but a button value can match at most one of them per call
     * unless the mapping returns equal values.
     */
    @Override
    public void buttonPressed(GamepadHandler handler, AGamepad gamepad, int button, int buttonId) {

        // call default implementation
        handler.getDefaultNavigation().buttonPressed(handler, gamepad, button, buttonId);

        // next photo sequence
        if (button == ButtonMapping.getRightFrontBottom(buttonId)) {
            // The viewer is taken by index from the viewer group, not from getActiveViewer as in
            // moveViewer. Its id is how the workspace finds the matching M3DView.
            MapViewer mapViewer1 = handler.getViewerGroup().getViewers()[handler.getViewerIndex()];
            M3DView m3dView = workspace.findViewById(mapViewer1.getViewerId());
            m3dView.getTypescriptContext().openNextPhotoSequence();
        }

        // previous photo sequence
        if (button == ButtonMapping.getRightFrontTop(buttonId)) {
            MapViewer mapViewer1 = handler.getViewerGroup().getViewers()[handler.getViewerIndex()];
            M3DView m3dView = workspace.findViewById(mapViewer1.getViewerId());
            m3dView.getTypescriptContext().openPreviousPhotoSequence();
        }

        // This cycles the view to the next render mode in the workspace's list, wrapping at the
        // end. For modes [a, b, c] with current c, i is 2 and stepsToEnd is 1, so the mode becomes
        // a. With current a, it becomes b. If the current mode is not in the list, the loop finds
        // no match and nothing changes.
        if (button == ButtonMapping.getRightCrossUp(buttonId)) {

            // get current mode
            MapViewer mapViewer1 = handler.getViewerGroup().getViewers()[handler.getViewerIndex()];
            M3DView m3dView = workspace.findViewById(mapViewer1.getViewerId());

            // get list of modes
            String currentMode = m3dView.getRenderMode();
            String[] modes = workspace.getTypescriptContext().getRenderModes();

            // find current index
            for (int i = 0; i < modes.length; i++) {
                if (Objects.equals(currentMode, modes[i])) {

                    int stepsToEnd = modes.length - i;

                    if (stepsToEnd == 1) {
                        // at list end, switch to begin
                        m3dView.setRenderMode(modes[0]);
                    } else {
                        m3dView.setRenderMode(modes[i + 1]);
                    }

                    // Stopping at the first match means duplicate entries in the list never cause
                    // a second step.
                    break;
                }
            }
        }

    }

    @Override
    public void buttonReleased(GamepadHandler handler, AGamepad gamepad, int button, int buttonId) {
        // call default implementation
        handler.getDefaultNavigation().buttonReleased(handler, gamepad, button, buttonId);
    }

    /**
     * A move reported by the default navigation refreshes the active viewer's user-position time,
     * and no move clears it. The default's result is returned unchanged.
     */
    @Override
    public boolean moveViewer(GamepadHandler handler, AGamepad gamepad, boolean[] buttons, int gamepadType, double horizontal) {
        // call default implementation
        boolean hasMoved = handler.getDefaultNavigation().moveViewer(handler, gamepad, buttons, gamepadType, horizontal);
        if (hasMoved) {
            handler.getActiveViewer().getMouseController().updatePositionUserTime();
            return true;
        } else {
            handler.getActiveViewer().getMouseController().clearPositionUserTime();
            return false;
        }
    }
}
