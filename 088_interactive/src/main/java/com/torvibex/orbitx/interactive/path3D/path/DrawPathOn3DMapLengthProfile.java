/*
 * Lets the user draw a path on the 3D map for a length profile by driving the desktop's measure
 * manager. start() registers this object as a measure listener and a viewport-function listener,
 * adds a Thickness3DMapLengthProfileOverlay behind the others if none is present, and starts
 * measuring in the construction style. When a measurement stops, stoppedMeasure keeps the measured
 * object and restarts measuring. measuredPoint then converts that line to the path component's
 * reference CRS and hands it to the path controller. This happens at once when thickness drawing
 * is off, or only after setThickness has stored a positive value. stop() removes the listeners and
 * overlay, resets the measure settings and the toggle buttons, and clears the shared drawing,
 * measureObject and thickness state.
 */
package com.torvibex.orbitx.interactive.path3D.path;

import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.interactive.path3D.ControlManager;
import com.torvibex.orbitx.interactive.path3D.overlay.Thickness3DMapLengthProfileOverlay;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureFunction3D;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureListener;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.ViewerMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.message.Message;

public class DrawPathOn3DMapLengthProfile implements MeasureListener, ViewportFunctionManager.FunctionListener{

	//
	//constructor
	public DrawPathOn3DMapLengthProfile(ControlManager controlManager){
		this.controlManager = controlManager;
		// The viewer is fetched only once, here. If it is null, start() warns and returns before
		// drawing is set, so stop() and the callbacks never act.
		this.viewer = this.controlManager.getMap3DViewer();
	}


	//
	//method to start draw on 3d-map (length profile)
	public void start(){
		//if already drawing
		if(this.drawing){
			// Returning here keeps the listeners from being registered a second time while a
			// session is running.
			return;
		}

		if(this.viewer == null){
			Message.printWarning("DrawPathOn3DMapLengthProfile", "3D-Map viewer not found");
			return;
		}

		// The measure manager is fetched on every start rather than in the constructor. stop()
		// uses it without a null check, which holds only because stop() returns unless drawing is
		// true, and drawing is set after this assignment.
		this.measureManager = this.controlManager.getDesktop().getMeasureManager();
		Message.print("DrawPathOn3DMapLengthProfile", "We can start 'Draw on 3D-Map (length profile)'");

		// -1 marks that no thickness has been chosen yet. measuredPoint only finishes on thickness
		// > 0, so any value of zero or below keeps the session waiting.
		this.thickness = -1;
		this.drawing = true;

		this.measureManager.addMeasureListener(this);
		this.controlManager.getViewportFunctionManager3D().addListener(this);

		// Scans the whole overlay list so that restarting the mode does not stack a second overlay
		// of the same class on the view.
		boolean exist = false;
		I_ViewportOverlay[] overlays = this.viewer.getViewComponent().getDynamicViewOverlays();
		for(int i = 0; i < overlays.length; i++){
			I_ViewportOverlay o = overlays[i];
			if(o instanceof Thickness3DMapLengthProfileOverlay){
				exist = true;
			}
		}

		if(!exist){
			Message.print("DrawPathOn3DMapLengthProfile", "Add dynamic view overlay 'Thickness3DMapLengthProfileOverlay'");
			// The overlay is handed this object and the measure manager, so it can reach the
			// public getters for thickness, drawing state and measure object.
			Thickness3DMapLengthProfileOverlay viewOverlay = new Thickness3DMapLengthProfileOverlay(this, this.measureManager);
			this.viewer.getViewComponent().addDynamicViewOverlay(viewOverlay);
			this.viewer.getViewComponent().moveOverlayToBack(viewOverlay);
		}
		// Re-renders immediately so the overlay change is visible before the first click.
		this.viewer.getViewComponent().render(true);

		//start measuring with the construction style
		this.measureManager.start(10);
		// The style overrides must follow start(10). stop() undoes them with
		// resetGraphicAttributes after it stops the manager.
		this.measureManager.getMeasureOverlay().setExternColor(ControlManager.getConstructionColor());
		this.measureManager.getMeasureOverlay().setExternFillColor(ControlManager.getConstructionFillColor());
		this.measureManager.getMeasureOverlay().setExternStroke(ControlManager.getConstructionStroke());
		this.measureManager.getMeasureOverlay().setExternOutlineStroke(ControlManager.getConstructionOutlineStroke());
		this.measureManager.getMeasureOverlay().setExternComposite(ControlManager.getConstructionComposite());
		this.measureManager.getMeasureOverlay().setExternFillComposite(ControlManager.getConstructionFillComposite());
		this.measureManager.getMeasureOverlay().setExternImageOverlay(ControlManager.getConstructionImage());
		// Both flags are set to true here and again in stoppedMeasure. Only stop() sets them back
		// to false.
		this.measureManager.setOneMeasureFunctionActivated(true);
		this.measureManager.setOutsideMeasureContext(true);
	}


	//
	//method to stop draw on 3d-map (length profile)
	public void stop(){
		//if not drawing
		if(!this.drawing){
			// stop() does nothing when not drawing. This lets activatedFunction and measuredPoint
			// call it without tracking the state themselves.
			return;
		}

		if(this.viewer == null){
			return;
		}

		this.drawing = false;

		this.measureManager.removeMeasureListener(this);
		this.controlManager.getViewportFunctionManager3D().removeListener(this);

		// Removes every overlay of this class, not just one, so any leftover from an earlier start
		// is cleared as well.
		I_ViewportOverlay[] overlays = this.viewer.getViewComponent().getDynamicViewOverlays();
		for(int i = 0; i < overlays.length; i++){
			I_ViewportOverlay o = overlays[i];
			if(o instanceof Thickness3DMapLengthProfileOverlay){
				this.viewer.getViewComponent().removeDynamicViewOverlay(o);
			}
		}
		this.viewer.getViewComponent().render(true);

		this.measureManager.stop();
		this.measureManager.getMeasureOverlay().resetGraphicAttributes();
		this.measureManager.setOneMeasureFunctionActivated(false);
		this.measureManager.setOutsideMeasureContext(false);

		// Clearing the object and thickness means the next start() begins with no stale line. A
		// leftover line would otherwise be handed over on the first click.
		this.measureObject = null;
		this.thickness = -1;

		// Resets the path component's toggle buttons with a fixed flag pattern. It then calls the
		// length-profile toggle setter.
		this.controlManager.getPathComponent().clearAllToggleButtons(false, false, false, false, false, false, false, false, false, false, true, false, false, false, true, false, false);
		this.controlManager.getPathComponent().setToggleButtonDrawLengthProfile();
	}


	/**
	 * Returns -1 from start() until setThickness stores a value, and again after stop().
	 */
	public double getThickness(){
		return this.thickness;
	}

	/**
	 * A positive value lets the next measuredPoint finish the path with this thickness. It does
	 * not trigger anything on its own.
	 */
	public void setThickness(double thickness){
		this.thickness = thickness;
	}


	public boolean isDrawing(){
		return this.drawing;
	}

	/**
	 * Null until a measurement has stopped, and again after stop().
	 */
	public MeasureObject getMeasureObject(){
		return this.measureObject;
	}


	//
	//methods FunctionListener and MeasureListener
	public void activatedFunction(ViewportFunctionManager manager) throws Exception {
		// This is called for any activated viewport function. If MeasureFunction3D is no longer
		// the active one, another tool has taken over, so a running session is ended.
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

	public void stoppedMeasure(MeasureManager manager) {
		// Keeps the finished line. The clicks that follow only choose the thickness, and
		// measuredPoint reads the line from this field.
		this.measureObject = manager.getMeasureObject();

		// Restarts measuring in mode 1 and re-applies both flags, so that further clicks still
		// arrive as measuredPoint callbacks after the line is done.
		this.measureManager.start(1);
		this.measureManager.setOneMeasureFunctionActivated(true);
		this.measureManager.setOutsideMeasureContext(true);
		this.viewer.getViewComponent().render(true);
	}

	public void replaceMeasure(MeasureManager manager) {}


	public void measuredObject(MeasureManager manager){}

	public void measuredPoint(MeasureManager manager, ViewerMeasurement measurement){
		// Clicks made before a measurement has stopped are ignored.
		if(this.measureObject != null){
			// With thickness drawing off, the first click after the line is done finishes the path
			// using the control manager's thickness.
			if(!this.controlManager.getPathComponent().drawThickness()){
				Message.print("DrawPathOn3DMapLengthProfile", "Add measure-line without drawing thickness");

				String refCRS = this.controlManager.getPathComponent().getReferenceCRS();
				SpatialObject spatialObject = this.measureObject.transformTo(refCRS).getObject();
				// The cast assumes the transformed object is a SpatialLine. Any other geometry
				// throws a ClassCastException here.
				SpatialLine sLine = (SpatialLine)spatialObject;
				// The first argument is false here, while the only-lines and perpendicular modes
				// pass true.
				this.controlManager.getPathController().setPathWithSpatialObject(false, sLine, refCRS);
				this.controlManager.getPathComponent().informPathListener(true, this.controlManager.getThickness());

				this.stop();
				return;
			}

			// With thickness drawing on, the click only finishes the path once a positive
			// thickness has been set. For example, while thickness is -1 the click is ignored;
			// after setThickness(2.5), the next click hands over the line with 2.5.
			if(this.thickness > 0){
				Message.print("DrawPathOn3DMapLengthProfile", "Add measure-line with thickness '"+this.thickness+"'");

				String refCRS = this.controlManager.getPathComponent().getReferenceCRS();
				SpatialObject spatialObject = this.measureObject.transformTo(refCRS).getObject();
				SpatialLine sLine = (SpatialLine)spatialObject;
				this.controlManager.getPathController().setPathWithSpatialObject(false, sLine, refCRS);
				this.controlManager.getPathComponent().informPathListener(true, this.thickness);

				// stop() runs after the hand-over because it clears measureObject and thickness,
				// which the lines above still read.
				this.stop();
			}
		}
	}

	public void measuredPositions(MeasureManager manager){}


	//
	//attributs
	//
	private ControlManager controlManager;
	private Viewer viewer;
	private MeasureManager measureManager;
	/**
	 * True between a successful start() and stop(). It guards both methods against repeated calls.
	 */
	private boolean drawing;
	private MeasureObject measureObject;
	/**
	 * Holds -1 when unset, otherwise the value from setThickness.
	 */
	private double thickness;

}
