/*
 * Mouse-drag handler for one map viewer that routes press, drag and release events to the measure
 * manager's two overlays. MeasureOverlay stores the mouse pixel and makes this viewer the active
 * one. MeasureReplaceOverlay decides whether a left-button press starts a drag, then follows it
 * through to the release.
 */
package com.torvibex.orbitx.uif.viewer.measure2;

import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mouse.MouseDrag;

import java.awt.event.MouseEvent;

final class MouseMeasureDrag extends MouseDrag {
    private MapViewer mapViewer;
    private MeasureManager measureManager;
    private MeasureFunction3D measureFunction3D;

    /**
     * Constructor
     * @param mapViewer
     * @param measureManager
     * @param measureFunction3D
     */
    MouseMeasureDrag(MapViewer mapViewer, MeasureManager measureManager, MeasureFunction3D measureFunction3D) {
        this.mapViewer = mapViewer;
        this.measureManager = measureManager;
        this.measureFunction3D = measureFunction3D;
    }

    @Override
    public final String getName() {
        return "MeasureDrag";
    }

	/**
	 * Returns true unconditionally; whether a drag begins is decided in acceptsPress.
	 */
	public final boolean isActive() {
		return true;
	}        
	
	public final boolean acceptsPress(MouseEvent e) {
		// Update mouse
        MeasureOverlay measureOverlay = measureManager.getMeasureOverlay();
        // The press is recorded first, which clears any gamepad position and activates this viewer
        // even if the press is then refused.
        measureOverlay.viewerMouseDragged(mapViewer.getViewComponent(), e);
        
		MeasureReplaceOverlay measureReplaceOverlay = measureManager.getMeasureReplaceOverlay();
		boolean ok = false;
		
		// Only a left-button press is offered to the replace overlay; any other button leaves ok
		// false and the drag is refused.
		if (e.getButton() == MouseEvent.BUTTON1) {
			ok = measureReplaceOverlay.viewerMousePressed(mapViewer.getViewComponent(), e);
		}
		
        Message.printDebug("MouseMeasureDrag", "AcceptsPress: " + ok);
        return ok;
	}

    /**
     * Left empty because the press is already handled in acceptsPress.
     */
    public final void mousePressed(MouseEvent e) {
	}

    public final void mouseReleased(MouseEvent e) {
        MeasureReplaceOverlay measureReplaceOverlay = measureManager.getMeasureReplaceOverlay();
        measureReplaceOverlay.viewerMouseReleased(mapViewer.getViewComponent(), e);
    }
    
	public final void mouseDragged(MouseEvent e) {
    	
        // Update mouse
        MeasureOverlay measureOverlay = measureManager.getMeasureOverlay();
        measureOverlay.viewerMouseDragged(mapViewer.getViewComponent(), e);
    

        // The overlay's stored mouse and active viewer are updated before the replace overlay
        // handles the drag.
        MeasureReplaceOverlay measureReplaceOverlay = measureManager.getMeasureReplaceOverlay();
        measureReplaceOverlay.viewerMouseDragged(mapViewer.getViewComponent(), e);
    }
}
