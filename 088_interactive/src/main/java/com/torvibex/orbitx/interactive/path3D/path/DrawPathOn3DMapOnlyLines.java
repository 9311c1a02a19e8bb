/*
 * Lets the user draw a path of lines on the 3D map using the desktop's measure manager. It follows
 * the same start/stop scheme as the length-profile mode, but uses a Thickness3DMapOverlay and
 * measure mode 20, and it finishes the path in measuredObject instead. Each measuredObject
 * callback either hands the stored line over or stores the manager's current object for the next
 * call. The line is converted to the path component's reference CRS before it goes to the path
 * controller. stop() removes the listeners and overlay, resets the measure settings and the toggle
 * buttons, and clears measureObject and thickness.
 */
package com.torvibex.orbitx.interactive.path3D.path;

import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.interactive.path3D.ControlManager;
import com.torvibex.orbitx.interactive.path3D.overlay.Thickness3DMapOverlay;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureFunction3D;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureListener;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.ViewerMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.message.Message;

public class DrawPathOn3DMapOnlyLines implements MeasureListener, ViewportFunctionManager.FunctionListener{

	//
	//constructor
	public DrawPathOn3DMapOnlyLines(ControlManager controlManager){
		this.controlManager = controlManager;
		// Cached once. A null viewer makes start() warn and return, so the mode never becomes
		// active.
		this.viewer = this.controlManager.getMap3DViewer();
	}


	//
	//method to start draw on 3d-map (only lines)
	public void start(){
		//if already drawing
		if(this.drawing){
			// Returning here keeps the listeners from being registered twice during a running
			// session.
			return;
		}

		if(this.viewer == null){
			Message.printWarning("DrawPathOn3DMapOnlyLines", "3D-Map viewer not found");
			return;
		}

		// Fetched on each start. stop() uses it only after the drawing check, which holds because
		// drawing is set after this assignment.
		this.measureManager = this.controlManager.getDesktop().getMeasureManager();
		Message.print("DrawPathOn3DMapOnlyLines", "We can start 'Draw on 3D-Map (only lines)'");

		// -1 marks that no thickness has been chosen. The finishing branch in measuredObject needs
		// thickness > 0.
		this.thickness = -1;
		this.drawing = true;

		this.measureManager.addMeasureListener(this);
		this.controlManager.getViewportFunctionManager3D().addListener(this);

		// Checks the full overlay list so repeated starts add at most one Thickness3DMapOverlay.
		boolean exist = false;
		I_ViewportOverlay[] overlays = this.viewer.getViewComponent().getDynamicViewOverlays();
		for(int i = 0; i < overlays.length; i++){
			I_ViewportOverlay o = overlays[i];
			if(o instanceof Thickness3DMapOverlay){
				exist = true;
			}
		}

		if(!exist){
			Message.print("DrawPathOn3DMapOnlyLines", "Add dynamic view overlay 'Thickness3DMapOverlay'");
			Thickness3DMapOverlay viewOverlay = new Thickness3DMapOverlay(this, this.measureManager);
			this.viewer.getViewComponent().addDynamicViewOverlay(viewOverlay);
			this.viewer.getViewComponent().moveOverlayToBack(viewOverlay);
		}
		// Re-renders so the overlay change shows at once.
		this.viewer.getViewComponent().render(true);

		//start measuring with the construction style
		this.measureManager.start(20);
		// These overrides must follow start(20). stop() clears them with resetGraphicAttributes.
		this.measureManager.getMeasureOverlay().setExternColor(ControlManager.getConstructionColor());
		this.measureManager.getMeasureOverlay().setExternFillColor(ControlManager.getConstructionFillColor());
		this.measureManager.getMeasureOverlay().setExternStroke(ControlManager.getConstructionStroke());
		this.measureManager.getMeasureOverlay().setExternOutlineStroke(ControlManager.getConstructionOutlineStroke());
		this.measureManager.getMeasureOverlay().setExternComposite(ControlManager.getConstructionComposite());
		this.measureManager.getMeasureOverlay().setExternFillComposite(ControlManager.getConstructionFillComposite());
		this.measureManager.getMeasureOverlay().setExternImageOverlay(ControlManager.getConstructionImage());
		this.measureManager.setOneMeasureFunctionActivated(true);
		this.measureManager.setOutsideMeasureContext(true);
	}


	//
	//method to stop draw on 3d-map (only lines)
	public void stop(){
		//if not drawing
		if(!this.drawing){
			// With no session running, stop() does nothing, so activatedFunction and
			// measuredObject can call it freely.
			return;
		}

		if(this.viewer == null){
			return;
		}

		this.drawing = false;

		this.measureManager.removeMeasureListener(this);
		this.controlManager.getViewportFunctionManager3D().removeListener(this);

		// Removes every Thickness3DMapOverlay instance, including any left by an earlier session.
		I_ViewportOverlay[] overlays = this.viewer.getViewComponent().getDynamicViewOverlays();
		for(int i = 0; i < overlays.length; i++){
			I_ViewportOverlay o = overlays[i];
			if(o instanceof Thickness3DMapOverlay){
				this.viewer.getViewComponent().removeDynamicViewOverlay(o);
			}
		}
		this.viewer.getViewComponent().render(true);

		this.measureManager.stop();
		this.measureManager.getMeasureOverlay().resetGraphicAttributes();
		this.measureManager.setOneMeasureFunctionActivated(false);
		this.measureManager.setOutsideMeasureContext(false);

		// Resets the stored line and thickness so the next session cannot hand over an old line.
		this.measureObject = null;
		this.thickness = -1;

		// Uses its own fixed flag pattern for the path component's toggle buttons. It then calls
		// the only-lines toggle setter.
		this.controlManager.getPathComponent().clearAllToggleButtons(false, false, false, false, false, false, false, false, false, false, true, false, false, false, false, false, false);
		this.controlManager.getPathComponent().setToggleButtonDrawOn3DMapOnlyLines();
	}


	/**
	 * Returns -1 until setThickness is called, and again after stop().
	 */
	public double getThickness(){
		return this.thickness;
	}

	/**
	 * Only stores the value. The next measuredObject callback decides whether to finish.
	 */
	public void setThickness(double thickness){
		this.thickness = thickness;
	}


	public boolean isDrawing(){
		return this.drawing;
	}

	public MeasureObject getMeasureObject(){
		return this.measureObject;
	}


	//
	//methods FunctionListener and MeasureListener
	public void activatedFunction(ViewportFunctionManager manager) throws Exception {
		// When a viewport function other than MeasureFunction3D becomes active, the running
		// session is stopped.
		boolean find = manager.isActiveFunction(this.controlManager.getViewportFunctionManager3D().findFunction(MeasureFunction3D.class));
		if(!find){
			if(!this.isDrawing()){
				return;
			}
			this.stop();
		}
	}

	public void deactivatingFunction(ViewportFunctionManager manager) throws Exception {}
	public void triggeringFunction(ViewportFunctionManager manager) throws Exception {}

	public void startedMeasure(MeasureManager manager) {}
	public void deactivatingMeasureFunction(MeasureManager manager) {}

	public boolean canSendSelectionFileToPointCloudSelectionSidebar(MeasureManager manager) {
		return true;
	}

	public void measuredObject(MeasureManager manager){
		// This branch needs a line stored by an earlier call. With thickness drawing off, the
		// first call stores object A and the second call hands A over.
		if(!this.controlManager.getPathComponent().drawThickness() && this.measureObject != null){
			Message.print("DrawPathOn3DMapOnlyLines", "Add measure-line without drawing thickness");

			String refCRS = this.controlManager.getPathComponent().getReferenceCRS();
			SpatialObject spatialObject = this.measureObject.transformTo(refCRS).getObject();
			// The cast throws a ClassCastException if the transformed object is not a SpatialLine.
			SpatialLine sLine = (SpatialLine)spatialObject;
			this.controlManager.getPathController().setPathWithSpatialObject(true, sLine, refCRS);
			this.controlManager.getPathComponent().informPathListener(true, this.controlManager.getThickness());

			this.stop();
			return;
		}

		// With thickness drawing on, the session ends only once a positive thickness is set and
		// the manager reports no current object.
		if(this.thickness > 0 && manager.getMeasureObject() == null){
			Message.print("DrawPathOn3DMapOnlyLines", "Add measure-line with thickness '"+this.thickness+"'");
			// If no line was stored, nothing is handed over. The session still stops below.
			if(this.measureObject != null){
				String refCRS = this.controlManager.getPathComponent().getReferenceCRS();
				SpatialObject spatialObject = this.measureObject.transformTo(refCRS).getObject();
				SpatialLine sLine = (SpatialLine)spatialObject;
				this.controlManager.getPathController().setPathWithSpatialObject(true, sLine, refCRS);
				this.controlManager.getPathComponent().informPathListener(true, this.thickness);
			}
			this.stop();
			return;
		}

		// Reached in every other case. It stores the manager's current object, possibly null, for
		// the next callback.
		this.measureObject = manager.getMeasureObject();
	}

	public void measuredPoint(MeasureManager manager, ViewerMeasurement measurement){}
	public void measuredPositions(MeasureManager manager){}

	public void replaceMeasure(MeasureManager manager) {}
	public void stoppedMeasure(MeasureManager manager) {}


	//
	//attributs
	//
	private ControlManager controlManager;
	private Viewer viewer;
	private MeasureManager measureManager;
	/**
	 * True from a successful start() until stop(). It keeps both methods from acting twice.
	 */
	private boolean drawing;
	/**
	 * Holds the object from the previous measuredObject call. It is the line that gets handed
	 * over.
	 */
	private MeasureObject measureObject;
	private double thickness;

}
