/*
 * Mouse move handler that passes each cursor pixel position to the workspace's hover position
 * update for one view. It is always active and keeps no state of its own.
 */
package com.torvibex.orbitx.publisher.publics;

import com.torvibex.tool.mouse.MouseMove;

import java.awt.event.MouseEvent;

public class HoverPositionUpdater extends MouseMove
{
    private M3DWorkspace workspace;
    private M3DView view;

    public HoverPositionUpdater(M3DWorkspace workspace, M3DView view)
    {
        this.workspace = workspace;
        this.view= view;
    }

    @Override
    public void mouseMoved(MouseEvent mouseEvent)
    {
        workspace.updateHoverPositionForView(view, mouseEvent.getX(), mouseEvent.getY());
    }

    public String getName() {
        return "HoverPositionUpdater";
    }
    public boolean isActive() {
        return true;
    }
}
