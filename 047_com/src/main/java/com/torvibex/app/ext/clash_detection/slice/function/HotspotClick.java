/*
 * Routes mouse clicks in the slice viewer to the handler of the display hotspot under the pointer.
 * Only hotspots whose String identifier starts with "hotspot_shape" are accepted. Any open text
 * fields are removed on every click check.
 */
package com.torvibex.app.ext.clash_detection.slice.function;

import com.torvibex.app.ext.clash_detection.slice.SliceViewer;
import com.torvibex.orbit.core.render.display.DisplayHotspot;
import com.torvibex.orbitx.uif.viewer.functions.HotspotHover;
import com.torvibex.tool.mouse.MouseClick;

import java.awt.event.MouseEvent;

public final class HotspotClick extends MouseClick {
    public static final String NAME = "hotspot_shape";
    private SliceViewer sliceViewer;
    private PositionShapeFunction positionShapeFunction;

    public HotspotClick(SliceViewer sliceViewer, PositionShapeFunction positionShapeFunction) {
        this.sliceViewer = sliceViewer;
        this.positionShapeFunction = positionShapeFunction;
    }

    @Override
	public final String getName() {
    	return "HotspotClick";
    }

    @Override
	public final boolean isActive() {
    	return true;
    }

    /**
     * Text fields are removed before any check, so even a rejected click closes them.
     */
    @Override
    public final boolean acceptsClick(MouseEvent evt) {
        //Remove the old textfields (if exists)
        this.positionShapeFunction.removeTextfields();

        DisplayHotspot hotspot = HotspotHover.findHotspot(this.sliceViewer.getViewer(), evt);
        if (hotspot == null) {
            return false;
        }
        if (hotspot.getHandler() == null) {
            return false;
        }
        Object identifier = hotspot.getIdentifier();
        if (identifier == null) {
            return false;
        }
        if (!(identifier instanceof String)) {
            return false;
        }
        String id = identifier.toString();
        // Non-String identifiers are rejected before this point, so toString here is the
        // identifier itself.
        if (!id.startsWith(NAME)) {
            return false;
        }
        // The final decision is left to the hotspot's own handler.
        return hotspot.getHandler().acceptsClick(hotspot, evt);
    }

    @Override
	public final void mouseClicked(MouseEvent evt){
        // The hotspot is looked up again from the event, and the name prefix is not re-checked
        // here.
        DisplayHotspot hotspot = HotspotHover.findHotspot(this.sliceViewer.getViewer(), evt);
        if(hotspot == null){
            return;
        }
        if(hotspot.getHandler() == null){
            return;
        }

        hotspot.getHandler().doClick(hotspot, evt);
    }
}
