/*
 * Hover handler for the viewer in UAV render mode. On each mouse move it sets the resource's focus
 * photo to the photo of the display hotspot under the cursor, or clears the focus when no hotspot
 * is hit.
 */
package com.torvibex.orbitx.publisher.mobile;

import com.torvibex.orbit.core.render.display.DisplayHotspot;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbitx.publisher.util.RenderModeUtil;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.tool.mouse.MouseMove;

import java.awt.event.MouseEvent;

public class ViewerMouseUASMove extends MouseMove
{
    private String logTag= "ViewerMouseUASMove";
    private MapViewer viewer;
    private MobileResourceView resourceView;
    public ViewerMouseUASMove(MapViewer viewer, MobileResourceView resourceView)
    {
        this.viewer = viewer;
        this.resourceView = resourceView;
    }

    @Override
    public void mouseMoved(MouseEvent mouseEvent)
    {
        ViewRenderManager vrm = viewer.getViewRenderManager();
        // Without a render manager or hotspot list the move is ignored and the focus photo is
        // kept.
        if (vrm == null) return;
        DisplayHotspotList hsl = vrm.getDisplayHotspotList();
        if (hsl == null) return;
        DisplayHotspot hotspot=hsl.find(mouseEvent.getX(), mouseEvent.getY());
        if (hotspot == null)
        {
            resourceView.getResource().setFocusPhoto(null);
            return;
        }
        // Hotspots identifying anything other than a PhotoObject leave the focus photo unchanged.
        if (hotspot.getIdentifier() instanceof PhotoObject)
        {
            PhotoObject photoObject = (PhotoObject) hotspot.getIdentifier();
            resourceView.getResource().setFocusPhoto(photoObject);
            return;
        }
    }


    public void mouseExited(MouseEvent mouseEvent)
    {

    }

    public void mouseEntered(MouseEvent mouseEvent)
    {

    }

    @Override
    public String getName() {
        return "ViewerMouseUASMove";
    }

    @Override
    public boolean isActive()
    {
        // Active only when both hold: the viewer is in UAV render mode and the project is a UAS
        // mapping project.
        if (RenderModeUtil.isInUAVRenderMode(viewer))
        {
            if (resourceView.getProject().isUASMapping()) return true;
        }
        return false;
    }

}
