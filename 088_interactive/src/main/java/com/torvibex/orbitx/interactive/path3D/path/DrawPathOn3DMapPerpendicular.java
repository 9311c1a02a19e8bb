/*
 * Lets the user draw a perpendicular line on the 3D map from measure clicks, with no overlay and
 * no thickness step. measuredPoint records the first and second clicked positions in the measure
 * manager's internal CRS. measuredObject waits for both points, then takes the first part of the
 * measured path and orients it by which side of the first-to-second line its end lies on. It
 * converts the result to the path component's reference CRS and hands it to the path controller
 * with the control manager's thickness, then stops. stop() unregisters the listeners, clears both
 * points and resets the measure settings and the toggle buttons.
 */
package com.torvibex.orbitx.interactive.path3D.path;

import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.interactive.path3D.ControlManager;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureFunction3D;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureListener;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.ViewerMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.message.Message;

import java.util.List;

public class DrawPathOn3DMapPerpendicular implements MeasureListener, ViewportFunctionManager.FunctionListener{

	//
	//constructor
	public DrawPathOn3DMapPerpendicular(ControlManager controlManager){
		this.controlManager = controlManager;
		// Cached once. If it is null, start() warns and the mode never becomes active.
		this.viewer = this.controlManager.getMap3DViewer();
	}


	//
	//method to start draw on 3d-map (perpendicular)
	public void start(){
		//if already drawing
		if(this.drawing){
			return;
		}

		if(this.viewer == null){
			Message.printWarning("DrawPathOn3DMapPerpendicular", "3D-Map viewer not found");
			return;
		}

		// Fetched on each start. stop() relies on it being set, which the drawing check
		// guarantees.
		this.measureManager = this.controlManager.getDesktop().getMeasureManager();
		Message.print("DrawPathOn3DMapPerpendicular", "We can start 'Draw on 3D-Map (perpendicular)'");

		// Unlike the other drawing modes, there is no thickness to reset and no overlay to add
		// here.
		this.drawing = true;

		this.measureManager.addMeasureListener(this);
		this.controlManager.getViewportFunctionManager3D().addListener(this);

		//start measuring with the construction style
		this.measureManager.start(22);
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
	//method to stop draw on 3d-map (perpendicular)
	public void stop(){
		//if not drawing
		if(!this.drawing){
			return;
		}

		if(this.viewer == null){
			return;
		}

		this.drawing = false;

		this.measureManager.removeMeasureListener(this);
		this.controlManager.getViewportFunctionManager3D().removeListener(this);

		// Clearing both points makes the next session start from its first click again.
		this.firstPoint = null;
		this.secondPoint = null;

		this.measureManager.stop();
		this.measureManager.getMeasureOverlay().resetGraphicAttributes();
		this.measureManager.setOneMeasureFunctionActivated(false);
		this.measureManager.setOutsideMeasureContext(false);

		// Uses its own fixed flag pattern for the path component's toggle buttons. It then calls
		// the perpendicular toggle setter.
		this.controlManager.getPathComponent().clearAllToggleButtons(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, true, false);
		this.controlManager.getPathComponent().setToggleButton_DrawPerpendicular();
	}


	public boolean isDrawing(){
		return this.drawing;
	}


	//
	//methods FunctionListener and MeasureListener
	public void activatedFunction(ViewportFunctionManager manager) throws Exception {
		// Stops a running session when MeasureFunction3D is no longer the active viewport
		// function.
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
		// Measured objects are ignored until measuredPoint has captured two points.
		if(this.firstPoint == null || this.secondPoint == null){
			return;
		}

		if(manager.getMeasureObject() != null){
			Message.print("DrawPathOn3DMapPerpendicular", "Add measure-line (perpendicular)");

			MeasureObject measureObject = manager.getMeasureObject();

			// The path is taken in INTERN_CRS, the same CRS as the stored points, so the 2D side
			// test below compares like with like.
			SPath path = measureObject.transformTo(MeasureManager.INTERN_CRS).getObject().getPath();

			OPoint2D fp = this.firstPoint.to2D();
			OPoint2D sp = this.secondPoint.to2D();
			OLine2D line = new OLine2D(fp, sp, false);

			// Only the first part of the path is read. Any other parts are not used.
			SPart part = path.getPart(0);

			OPoint2D end = OPoint2D.fromCoordinate(part.getEndCoordinate(), false);

			// If the end of the part lies on the wrong side of the first-to-second line, the part
			// is rebuilt reversed.
			boolean isRight = line.isRight(end);

			//reverse the line so that its end lies right of the first two points
			if(!isRight){
				// The rebuilt part has exactly two coordinates, the old end and the old start. Any
				// inner vertices of the first part are dropped.
				SPart newPart = new SPart(part.getCoordinateModel());
				newPart.moveTo(part.getEndCoordinate());
				newPart.lineTo(part.getStartCoordinate());
				path = SPath.fromPart(newPart);
				path = path.copy(true);
			}

			String refCRS = this.controlManager.getPathComponent().getReferenceCRS();
			// The measured geometry is converted from INTERN_CRS into the reference CRS before it
			// becomes a SpatialLine.
			path = ControlManager.contourTo(path, MeasureManager.INTERN_CRS, refCRS);
	        SpatialLine sLine = new SpatialLine(path);

			this.controlManager.getPathController().setPathWithSpatialObject(true, sLine, refCRS);
			this.controlManager.getPathComponent().informPathListener(true, this.controlManager.getThickness());

			// stop() runs after the hand-over, since it clears the points and resets the measure
			// manager.
			this.stop();
		}
	}

	public void measuredPoint(MeasureManager manager, ViewerMeasurement measurement){
		// The size of the manager's measurement list tells this callback which click it is
		// handling.
		List<ViewerMeasurement> list = manager.getAllViewerMeasurements();
		if(list.size() == 1){
			// With one measurement the click is the first point. It is transformed from the
			// cursor's CRS into INTERN_CRS and replaces any earlier first point.
			this.firstPoint = CRSTransform.transformPoint(measurement.getCursorPosition().getPosition(), measurement.getCursorPosition().getCRS(), MeasureManager.INTERN_CRS);
		}else{
			// Only the first click after the first point is kept. Later clicks leave secondPoint
			// unchanged until stop() clears it.
			if(this.secondPoint == null){
				this.secondPoint = CRSTransform.transformPoint(measurement.getCursorPosition().getPosition(), measurement.getCursorPosition().getCRS(), MeasureManager.INTERN_CRS);
			}
		}
	}
	public void measuredPositions(MeasureManager manager){}

	public void replaceMeasure(MeasureManager manager) {}
	public void stoppedMeasure(MeasureManager manager) {}


	//
	//attributs
	//
	private ControlManager controlManager;
	private Viewer viewer;
	private MeasureManager measureManager;
	private boolean drawing;
	/**
	 * Null until the first click, in INTERN_CRS afterwards. Together with secondPoint it defines
	 * the line used for the side test.
	 */
	private OPoint3D firstPoint;
	private OPoint3D secondPoint;

}
