/*
 * A mouse-drag gesture that never takes over a drag, and is used only to clear the workspace's
 * geocode position when a press starts. The overridden mouse callbacks are empty, because
 * acceptsPress always declines.
 */
package com.torvibex.orbitx.publisher.publics;

import com.torvibex.tool.mouse.MouseDrag;

import java.awt.event.MouseEvent;

public class M3DViewGeocodeDragGesture extends MouseDrag {

    private M3DWorkspace workspace;

    public M3DViewGeocodeDragGesture(M3DWorkspace workspace) {
        this.workspace = workspace;
    }

    @Override
    public String getName() {
        return "M3DViewGeocodeDragGesture";
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean acceptsPress(MouseEvent e) {
        // The geocode position is cleared on every press the gesture is offered, before it
        // declines with false.
        workspace.clearGeocodePositionWhenPanOrZoomViewer();
        return false;
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseDragged(MouseEvent e) {
    }

}
