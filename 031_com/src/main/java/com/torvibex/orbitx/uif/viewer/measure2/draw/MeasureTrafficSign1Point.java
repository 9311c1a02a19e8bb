/*
 * Measures a traffic sign from a single clicked point by passing that point to a semi-automated
 * detector and turning its response into a stored point result. The result can also carry a sign
 * shape, top and bottom coordinates, and a line between those two coordinates. drawMeasurement
 * drives the whole flow on each repaint. Before a result exists, it starts detection when exactly
 * one point is clicked, paints the detector's intermediate output, or, once the detector reports
 * results, copies them into fields in the internal CRS and then calls setLabels and refresh. The
 * crs field doubles as the has-results flag, so clearResults must null it to return to the waiting
 * state. Panel rows, map drawing and attribute formulas all read these same fields and transform
 * them to the requested CRS on demand.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.detection.DetectionManager;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbitx.uif.util.unit.UnitManager;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.measure2.Measure2DActions;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureControl;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureControlType;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.PointMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.ViewerMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.attribute.MeasureAttributeFunction;
import com.torvibex.orbitx.uif.viewer.measure2.graphics.GraphicAttributes;
import com.torvibex.orbitx.uif.viewer.measure2.info.InfoProperty;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * Coordinate measure on a point feature with one click. The result is a point with a surface geometry or a linear geometry.
 * Use semi-automated traffic sign detection. 
 */
public class MeasureTrafficSign1Point extends MeasureControl {

	/** The measure manager */
	private MeasureManager measureManager;
	
	/** the semi-automated detection */
	private SemiAutomated semiAutomated;
	
	/** result attributes */
	private String crs;
	/**
	 * The result point, built from the detector's measure object in crs; it is set right after
	 * crs, so it is non-null whenever hasResults is true.
	 */
	private MeasureObject measureObject;
	/**
	 * Top and bottom of the sign in crs, taken from the detector's top_coordinate and
	 * bottom_coordinate responses; each stays null when its response is missing or is not a
	 * CRSCoordinate.
	 */
	private OPoint3D topPoint;
	private OPoint3D bottomPoint;
	/**
	 * Built from bottom to top only when both end points exist; it is the fallback source of the
	 * height when the detector returned no shape.
	 */
	private SpatialLine line;
	/**  Returned with the semi-automated detection */
	private SpatialArea shape;

	/** 
	 * The labels shown in the result, for example the height. 
	 */
	private HashMap<String,String> labels;
	
	/** The file with the selection */
	private String selectionFile;
	
	/** True if saved */
	private boolean saved;
	
	/** 
	 * Coordinate measure on a point feature with one click. The result is a point with a surface geometry or a linear geometry.
	 * Use semi-automated traffic sign detection. 
	 * @param measureManager The measure manager
	 */
	public MeasureTrafficSign1Point(MeasureManager measureManager) {
		this.measureManager = measureManager;
		// Detection is bound to the traffic sign feature type once here; the same SemiAutomated
		// instance is reused for every click and is stopped in clearResults.
		this.semiAutomated = new SemiAutomated(this.measureManager, DetectorManager.FEATURETYPE_TRAFFIC_SIGN);
		this.labels = new HashMap<String,String>();
	}

	
	@Override
	public int getType() {
		return MeasureControlType.POINT;
	}

	
	@Override
	public int getMeasureType() {
		// The spatial type is looked up from DetectorManager for the traffic sign feature type
		// instead of being fixed in this class.
		int featureType = DetectorManager.getSpatialType(DetectorManager.FEATURETYPE_TRAFFIC_SIGN, 0);
		return featureType;
	}

	
	@Override
	public int getMode() {
		return 79;
	}

	
	@Override
	public String getDescription() {
		// Description and title are the same localized string.
		return getTitle();
	}
	
	
	/**
	 * The title of this coordinate measure.
	 * @return The title of this coordinate measure.
	 */
	public static String getTitle() {
		return Settings.getLanguage("ext_panorama.measure.control.panel.title.traffic_sign_1point", "Traffic sign with 1 click");
	}
	
	
	@Override
	public boolean acceptsMeasureClick() {
		// Clicks are refused while the detector is busy, so a second click cannot start another
		// detection while one is still running.
		if (this.semiAutomated.busy()) {
			return false;
		}
		return true;
	}
	

	@Override
	public void clearResults(int viewerId) {
		// Any running detection is stopped before the result fields are reset. Setting crs to null
		// is what makes hasResults false and sends drawMeasurement back to its click-waiting
		// branch. The viewerId argument is not read.
		this.semiAutomated.stop();
		crs = null;
		measureObject = null;
		topPoint = null;
		bottomPoint = null;
		line = null;
		shape = null;
		selectionFile = null;
		labels.clear();
		saved = false;
	}
	
	
	@Override
	public ArrayList<InfoProperty> getInfoProperties(double resolution, boolean basicLevel) {
		// Before a result, the panel gets empty placeholder rows in the same order as the filled
		// rows below: X, Y, Z, Height, the detector row, linear reference, center Z range, then
		// the error row or a default row.
		if (!hasResults()) {
			ArrayList<InfoProperty> list = new ArrayList<>();
			list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.x","X")));
			list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.y","Y")));
			list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.z","Z")));
			list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.height","Height")));
			this.semiAutomated.addFeatureDetectedInfoProperty(list, true);
			this.measureManager.addLinearReferenceInfoProperty(list, true);
			this.measureManager.addCenterZRangeInfoProperty(list, true);
			// At basic level the error row is replaced by a default row, so the later rows keep
			// their position.
			if (!basicLevel) {
				list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
			}
			else {
				list.add(InfoProperty.getDefaultInfoProperty());
			}
			// Pads up to MAX_LABELS_RESULT; for example, with 7 rows built and a limit of 10,
			// three default rows are appended. If the list is already that long, nothing is added
			// and nothing is removed.
			for (int i = list.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
				list.add(InfoProperty.getDefaultInfoProperty());
			}
			return list;
		}
		//horizontal and vertical CRS
		String horizontalCRS = DrawUtil.getHorizontalCRS(measureManager);
		String verticalCRS = DrawUtil.getVerticalCRS(measureManager);

		// setLabels fills the height label; when neither a shape nor a line exists it has no
		// entry, and "/" is shown instead.
		String responseHeight = this.labels.get("height");
		if (responseHeight == null) {
			responseHeight = "/";
		}
		OPoint3D pointHorizontalCRS = this.measureObject.transformToPoint(horizontalCRS);
		OPoint3D pointVerticalCRS = this.measureObject.transformToPoint(verticalCRS);
		// Z is passed through the manager's getZValue and formatted with 3 decimals, while X and Y
		// use the decimal count tied to the horizontal CRS.
		double vertCRSValueZ = this.measureManager.getZValue(pointVerticalCRS.getZ());
		
		ArrayList<InfoProperty> list = new ArrayList<>();
		list.add(new InfoProperty("x", Settings.getLanguage("ext_panorama.measure.control.panel.label.x","X"), this.measureManager.formatOrdinate(pointHorizontalCRS.getX(), UnitManager.getDecimalsWithCRS(horizontalCRS)), ""));
		list.add(new InfoProperty("y", Settings.getLanguage("ext_panorama.measure.control.panel.label.y","Y"), this.measureManager.formatOrdinate(pointHorizontalCRS.getY(), UnitManager.getDecimalsWithCRS(horizontalCRS)), ""));
		list.add(new InfoProperty("z", Settings.getLanguage("ext_panorama.measure.control.panel.label.z","Z"), this.measureManager.formatOrdinate(vertCRSValueZ, 3), ""));
		// Only the unit suffix is added here; the height value was already formatted in setLabels
		// with the display unit.
		list.add(new InfoProperty("height", Settings.getLanguage("ext_panorama.measure.control.panel.label.height","Height"), responseHeight, UnitManager.getSuffixUnit(this.measureManager.getDisplayUnit())));
		this.semiAutomated.addFeatureDetectedInfoProperty(list, false);
		this.measureManager.addLinearReferenceInfoProperty(list, false);
		this.measureManager.addCenterZRangeInfoProperty(list, false);
		if (!basicLevel) {
			// The error row shows the resolution argument given by the caller; it is not derived
			// from the detection.
			list.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"), Numbers.doubleToString(resolution, 3), ""));
		}
		else {
			list.add(InfoProperty.getDefaultInfoProperty());
		}
		
		for (int i = list.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
			list.add(InfoProperty.getDefaultInfoProperty());
		}
		return list;
	}

	
	@Override
	public void setLabels() {
		// Rebuilds the height label. The shape's height takes priority over the line's 3D length,
		// and with neither present no height entry is added. The call also sets the manager's
		// bounds to the result coordinate, so measureObject must already be non-null when this
		// runs.
		this.labels.clear();
		if (this.shape != null) {
			double diff = DrawUtil.getHeight(crs, shape);
			String labelHeight = measureManager.getUnitValue1(diff, 3, false);
			this.labels.put("height", labelHeight);
		}
		else if (this.line != null) {
			double diff = DrawUtil.getDistanceXYZ(crs, this.line);
			String labelHeight = measureManager.getUnitValue1(diff, 3, false);
			this.labels.put("height", labelHeight);
		}
		measureManager.setBoundsCoordinate(measureObject.getCRSCoordinate());
	}

	
	@Override
	public boolean hasResults() {
		// crs is set only when detector results are copied in drawMeasurement and is cleared in
		// clearResults, which makes it the result flag for every other method.
		if (crs != null) {
			return true;
		}
		return false;
	}
	

	@Override
	public void drawMeasurement(Graphics2D g2d, ViewerComponent mapViewer, PointMeasurement[] points, ViewerMeasurement[] viewerMeasurements, ViewProjection view, String lastCRS, OPoint3D mouseDragPosition, Point mouseClickPosition, Rectangle rectangle, GraphicAttributes graphicAttributes, boolean showLabels, boolean showHandles, boolean showMarkers) {
		// Besides painting, this method drives the measurement: it starts detection and collects
		// finished detector output, so a result only appears on a repaint after the detector
		// reports it.
		if (hasResults()) {
			//show result
			OPoint3D resultPoint = this.measureObject.transformToPoint(lastCRS);
			DrawGraphicsUtil.drawHandleImageWithWorldPosition(resultPoint, view, g2d, rectangle, 
					graphicAttributes.getHandler(),
					graphicAttributes.getHandlerComposite());
			if (shape != null) {
				SpatialArea areaShow = shape.transformCRS(crs, lastCRS); 
				DrawGraphicsUtil.drawSpatialArea(areaShow, view, g2d, 
						GraphicAttributes.FILL_COLOR_DEFAULT, 0.0F, 
						GraphicAttributes.CIRCLE_COLOR_DEFAULT, 1.0F, 2.0F);
			}
			// Line between bottom and top point
			if (this.topPoint != null && this.bottomPoint != null) {
				// The drawn line is rebuilt here from top to bottom rather than taken from the
				// stored line, which runs bottom to top; both join the same two points.
				SpatialLine lineZ = DrawUtil.createSpatialLineFromPointPair(topPoint, bottomPoint);
				SpatialObject lineShow = lineZ.transformCRS(crs, lastCRS); 
				DrawGraphicsUtil.drawSpatialLine(lineShow, view, g2d, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
			}
			// Top point
			if (this.topPoint != null) {
				OPoint3D pointShow = CRSTransform.transformPoint(topPoint, crs, lastCRS);
				DrawGraphicsUtil.drawHandleImageWithWorldPosition(pointShow, view, g2d, rectangle, 
						graphicAttributes.getVertexHandlerGray(), 1.0F);
			}
			// Bottom point
			if (this.bottomPoint != null) {
				OPoint3D pointShow = CRSTransform.transformPoint(bottomPoint, crs, lastCRS);
				DrawGraphicsUtil.drawHandleImageWithWorldPosition(pointShow, view, g2d, rectangle, 
						graphicAttributes.getVertexHandlerGray(), 1.0F);
			}
		}
		else {
			//semi-automated
			if (this.semiAutomated.drawIntermediateResults(g2d, view)) {
				return;
			}
			// Detector output is consumed once: it is copied into the fields and then cleared from
			// semiAutomated, so the next repaint takes the hasResults branch.
			if (this.semiAutomated.hasResults()) {
				// All results are stored in the manager's internal CRS, whatever CRS the click was
				// made in.
				this.crs = MeasureManager.INTERN_CRS;
				this.measureObject = MeasureObjectUtil.createMeasureObjectPoint(this.semiAutomated.getMeasureObject(), crs);
				Object responseShape = this.semiAutomated.getResponseValue("shape");
				Message.print("MeasureTrafficSign1Point", "Shape = " + responseShape);
				// Each response value is optional and type-checked; a missing value or one of
				// another type leaves its field null, and the rest of the result is still built.
				if (responseShape != null && responseShape instanceof CRSSpatialObject) {
					CRSSpatialObject objectInputCRS = (CRSSpatialObject)responseShape;
					CRSSpatialObject objectCRS = objectInputCRS.transformTo(crs);
					this.shape = (SpatialArea)objectCRS.getObject();
				}
				Object responseTop = this.semiAutomated.getResponseValue("top_coordinate");
				Message.print("MeasureTrafficSign1Point", "Top coordinate (sign) = " + responseTop);
				if (responseTop != null && responseTop instanceof CRSCoordinate) {
					CRSCoordinate coordinateInputCRS = (CRSCoordinate)responseTop;
					CRSCoordinate coordinate = coordinateInputCRS.transformTo(crs);
					this.topPoint = OPoint3D.fromCoordinate(coordinate.getCoordinate(), true);
				}
				Object responseBottom = this.semiAutomated.getResponseValue("bottom_coordinate");
				Message.print("MeasureTrafficSign1Point", "Bottom coordinate (sign) = " + responseBottom);
				if (responseBottom != null && responseBottom instanceof CRSCoordinate) {
					CRSCoordinate coordinateInputCRS = (CRSCoordinate)responseBottom;
					CRSCoordinate coordinate = coordinateInputCRS.transformTo(crs);
					this.bottomPoint = OPoint3D.fromCoordinate(coordinate.getCoordinate(), true);
				}
				// The line exists only when both ends are known, and it runs from bottom to top;
				// setLabels and the height formulas fall back to it when there is no shape.
				if (this.topPoint != null && this.bottomPoint != null) {
					this.line = DrawUtil.createSpatialLineFromPointPair(bottomPoint, topPoint);
				}
				// Links the result to the detector's point cloud file and to the selection file,
				// which is null when no per-feature selection was created for this click.
				measureManager.setPointCloudSelection(this.semiAutomated.getPointCloudFileName(), this.selectionFile, this.measureObject);
				if (topPoint != null) {
					// Top, bottom, line and shape are attached to the measure object as spatial
					// attributes in crs, so they travel with the result; line and shape are passed
					// through copy() rather than as the field objects.
					this.measureObject.addSpatialAttribute("top_coordinate", new CRSCoordinate(crs, topPoint.getCoordinate()));
				}
				
				if (bottomPoint != null) {
					this.measureObject.addSpatialAttribute("bottom_coordinate", new CRSCoordinate(crs, bottomPoint.getCoordinate()));
				}
				
				if (line != null) {
					this.measureObject.addSpatialAttribute("line", new CRSSpatialObject(crs, line.copy()));
				}
				
				if (shape != null) {
					this.measureObject.addSpatialAttribute("shape", new CRSSpatialObject(crs, shape.copy()));
				}
				// Order matters here. The detector is cleared only after all of its values are
				// read. The views then focus on the point, setLabels runs (it needs
				// measureObject), and the refresh repaints with the result.
				this.semiAutomated.clearResults();
				measureManager.focusAllViews(measureObject.getCRSCoordinate());
				setLabels();
				measureManager.refresh(true);
			}
			else if (points.length == 1) {
				// With exactly one clicked point and no result yet, that click becomes the
				// detector's seed.
				ArrayList<OPoint3D> listPoints = DrawUtil.getWorldPositions(points, lastCRS);
				// Detection starts only when the click yields exactly one world position;
				// otherwise only the per-viewer handles are drawn, and only when measuring in two
				// viewers.
				if (listPoints.size() == 1) {
					OPoint3D point = listPoints.get(0);
					
					
					//only vertex
					this.selectionFile = null;
					if (ParametersUtils.createSelectionPerFeature(DetectorManager.FEATURETYPE_TRAFFIC_SIGN)) {
						//create a selection
						this.selectionFile = DetectionManager.getNextSelectionFileLocation(DetectorManager.FEATURETYPE_TRAFFIC_SIGN);
						//create the corresponding .ops
						measureManager.exportView(this.selectionFile);
					}
					//detection using the ops or the pts
					TreeMap<String, String> options = new TreeMap<>();
					// Without a selection file the options map stays empty and no ops path is
					// given to the detector.
					if (this.selectionFile != null) {
						options.put("detector.ops_path", this.selectionFile);
					}
					// The seed is given in lastCRS; the detector's results are picked up on a
					// later repaint by the hasResults branch above, not returned by this call.
					this.semiAutomated.start(new OPoint3D[] {point}, lastCRS, options);
				}
				else {
					if (!measureManager.isMeasureIn1Viewer()) {
						DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(viewerMeasurements, view, g2d, rectangle, 
								graphicAttributes.getHandler(),
								graphicAttributes.getHandlerComposite());
					}
				}
			}
			else {
				// With zero or several clicked points, no detection starts; handles are drawn only
				// when measuring in two viewers.
				if (!measureManager.isMeasureIn1Viewer()) {
					DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(viewerMeasurements, view, g2d, rectangle, 
							graphicAttributes.getHandler(),
							graphicAttributes.getHandlerComposite());
				}
			}
		}
	}


	@Override
	public String getCRS() {
		return crs;
	}


	@Override
	public boolean canStopMeasurement() {
		return false;
	}


	@Override
	public boolean isMeasureOnMap2DPossible() {
		// Measuring on the 2D map is not offered; drawOnMap2D below only displays an existing
		// result.
		return false;
	}


	@Override
	public void getMeasureMap2Actions(Measure2DActions map2DObjects) {
		
	}


	@Override
	public void drawOnMap2D(Graphics2D g2dImage, PointMeasurement[] points, ViewDefinition definition, AffineTransform transformPointToPixel, OPoint3D mouseDraggedPosition, GraphicAttributes graphicAttributes) {
		// Only the result point is drawn on the 2D map, in the map definition's CRS; the shape,
		// line and end points are drawn only in drawMeasurement.
		if (hasResults()) {
			DrawGraphicsUtil.drawImageOnMap2D(g2dImage, transformPointToPixel, this.measureObject.transformToPoint(definition.getCRS()), 
					graphicAttributes.getHandler(),
					graphicAttributes.getHandlerComposite());
		}
	}


	@Override
	public MeasureObject[] getMeasureObjects() {
		return null;
	}


	@Override
	public MeasureObject getSpatialObject(String crs) {
		// Returns the result as a point object in the requested crs, or null before a result
		// exists.
		if (hasResults()) {
			return MeasureObjectUtil.getMeasureObjectPointFromMeasureObjectPoint(this.measureObject, crs);
		}
		return null;
	}


	@Override
	public MeasureObject getSpatialObject2(int viewerId, String crs) {
		return null;
	}


	@Override
	public ArrayList<MeasureObject> getSpatialObjects(int viewerId, String crs) {
		// Same conversion as getSpatialObject, but wrapped in a list; null, not an empty list,
		// before a result exists.
		if (hasResults()) {
			return MeasureObjectUtil.getListMeasureObjectPointsFromMeasureObjectPoint(this.measureObject, crs);
		}
		return null;
	}

	
	@Override
	public ArrayList<MeasureObject> getDetectedFeatures() {
		return null;
	}


	@Override
	public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasures) {
		// Any non-empty list of viewer measurements passes the check.
		if (viewerMeasures.size() > 0) {
			return true;
		}
		return false;
	}


	@Override
	public boolean canReplaceMeasureHandle(ViewerComponent mapViewer, ViewerMeasurement[] viewerMeasures, MouseEvent event) {
		return false;
	}


	@Override
	public void replaceMeasureHandle(ViewerComponent mapViewer, ViewerMeasurement[] viewerMeasures, MouseEvent event) {
		
	}


	@Override
	public boolean canRemoveMeasureHandle(ViewerComponent mapViewer, MouseEvent event) {
		return false;
	}


	@Override
	public void removeMeasureHandle(ViewerComponent mapViewer, MouseEvent event) {
		
	}


	@Override
	public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> points) {
		return false;
	}


	@Override
	public boolean aboveLineSegment(ViewerComponent mapViewer, ViewerMeasurement[] viewerMeasures, MouseEvent event) {
		return false;
	}


	@Override
	public boolean addPointWhenAboveLineSegment(MapViewer mapViewer, ViewerMeasurement[] viewerMeasures, MouseEvent event) {
		return false;
	}


	@Override
	public void setSaved() {
		// saved is reset by clearResults and clearSaved and is read only through isSaved.
		saved = true;
	}


	@Override
	public void clearSaved() {
		saved = false;
	}


	@Override
	public boolean isSaved() {
		return saved;
	}

	
	@Override
	public void setNewSpatialObject(String crsMeasureObject, SpatialObject spatialObject) {
		
	}

	
	@Override
	public void changedMeasureOptions() {
		
	}
	
	
	@Override
	public SpatialBox getDisplayBox(String crs) {
		return null;
	}
	
	
	@Override
	public void setDisplayBox(SpatialBox newDisplayBox) {
		
	}

	
	@Override
	public void createPointCloudSelection() {
		
	}
	
	
	@Override
	public ArrayList<OPoint3D> getPixelPoints() {
		return null;
	}


	@Override
	public DisplayHotspotList getDisplayHandles(String crs) {
		return null;
	}


	@Override
	public Double getAttributeFormula(int formula, String crs, MapViewer mapViewer) {
		//asks if result is available
		if (!hasResults()) {
			return null;
		}
		// point coordinates
		if (formula == MeasureAttributeFunction.POINT1_X) {
			return new Double(MeasureObjectUtil.getPointX(this.measureObject, crs));
		}
		else if (formula == MeasureAttributeFunction.POINT1_Y) {
			return new Double(MeasureObjectUtil.getPointY(this.measureObject, crs));
		}
		else if (formula == MeasureAttributeFunction.POINT1_Z) {
			return new Double(MeasureObjectUtil.getPointZ(this.measureObject, crs));
		}
		// height above the ground
		else if (formula == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
			// Passes the point's Z in the requested crs, together with the viewer, to
			// DrawUtil.getGroundHeight.
			return DrawUtil.getGroundHeight(mapViewer, MeasureObjectUtil.getPointZ(this.measureObject, crs));
		}
		
		else if (formula == MeasureAttributeFunction.POINT2_X) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT2_Y) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT2_Z) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
			return null;
		}
		
		// sign height from the shape or the 3D length of the line
		else if (formula == 31) {
			// Unlike DISTANCE_Z below, which falls back to the line's vertical extent, this id
			// falls back to the line's full 3D length when there is no shape.
			if (this.shape != null) {
				return DrawUtil.getHeight(this.crs, shape);
			}
			else {
				return DrawUtil.getDistanceXYZ(this.crs, this.line);				
			}
		}
		else if (formula == MeasureAttributeFunction.DISTANCE_XY) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.DISTANCE_X) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.DISTANCE_Y) {
			return null;
		}
		// sign height from the shape or the vertical length of the line
		else if (formula == MeasureAttributeFunction.DISTANCE_Z) {
			// Heights are computed in this.crs rather than the crs argument, so the value does not
			// change with the requested crs.
			if (this.shape != null) {
				return DrawUtil.getHeight(this.crs, shape);
			}
			else {
				return DrawUtil.getDistanceZ(this.crs, this.line);				
			}
		}
		
		else if (formula == MeasureAttributeFunction.LENGTH_XYZ) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.LENGTH_XY) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.LENGTH_Z) {
			return null;
		}
		
		else if (formula == MeasureAttributeFunction.AREA_XYZ) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.AREA_XY) {
			return null;
		}
		
		else if (formula == MeasureAttributeFunction.SLOPE) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.SLANT) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.CLEARANCE) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.SPAN) {
			return null;
		}
		
		// linear reference
		else if (formula == MeasureAttributeFunction.LREF_LENGTH) {
			// These values come from the manager; this result only decides, through the hasResults
			// check above, whether they are returned.
			return measureManager.getLinearReferenceAttributeFormulaLength();
		}
		else if (formula == MeasureAttributeFunction.WIDTH_RAIL) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.LENGTH_XYZ_2) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.LENGTH_XY_2) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.LENGTH_Z_2) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.RADIUS_CIRCLE) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.CENTER_POINT_X) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.CENTER_POINT_Y) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.CENTER_POINT_Z) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
			return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
		}
		else if (formula == MeasureAttributeFunction.LREF_DISTANCE_XY) {
			return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
		}
		else if (formula == MeasureAttributeFunction.LREF_DISTANCE_Z) {
			return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
		}
		else if (formula == MeasureAttributeFunction.LREF_TIMESTAMP) {
			return measureManager.getLinearReferenceAttributeFormulaTimestamp();
		}
		// center Z range
		else if (formula == MeasureAttributeFunction.CENTER_Z_RANGE) {
			return measureManager.getCenterZRangeAttributeFormula();
		}
		else if (formula == MeasureAttributeFunction.CENTER_Z_MIN) {
			return measureManager.getCenterZMinAttributeFormula();
		}
		else if (formula == MeasureAttributeFunction.CENTER_Z_MAX) {
			return measureManager.getCenterZMaxAttributeFormula();
		}
		
		else if (formula == MeasureAttributeFunction.POINT3_X) {
			// Further points, angle and similar ids are matched only to return null explicitly;
			// any id not matched at all reaches the final return null as well.
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT4_X) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT5_X) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT6_X) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT7_X) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT8_X) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT9_X) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT10_X) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT11_X) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT12_X) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT13_X) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT14_X) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT15_X) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT16_X) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT17_X) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT18_X) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT19_X) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT20_X) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT3_Y) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT4_Y) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT5_Y) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT6_Y) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT7_Y) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT8_Y) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT9_Y) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT10_Y) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT11_Y) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT12_Y) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT13_Y) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT14_Y) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT15_Y) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT16_Y) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT17_Y) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT18_Y) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT19_Y) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT20_Y) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT3_Z) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT4_Z) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT5_Z) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT6_Z) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT7_Z) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT8_Z) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT9_Z) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT10_Z) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT11_Z) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT12_Z) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT13_Z) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT14_Z) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT15_Z) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT16_Z) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT17_Z) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT18_Z) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT19_Z) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.POINT20_Z) {
			return null;
		}
		else if (formula == MeasureAttributeFunction.ANGLE) {
			return null;
		}
		
		return null;
	}


	@Override
	public Integer getAttributeFormulaInt(int formula) {
		//asks if result is available
		if (!hasResults()) {
			// No integer attribute is produced: every path returns null, including ATTACHMENTS.
			return null;
		}
		if (formula == MeasureAttributeFunction.ATTACHMENTS) {
			return null;
		}
		return null;
	}
	
	/**
	 * The formula ids used by this tool.
	 * @param measureGroupId The measure group id (ignored).
	 * @return A list with all possible formula ids.
	 */
	public static ArrayList<Integer> getMeasureAttributeFunctions(int measureGroupId) {
		// Builds a new list on each call, so a caller can change it without affecting later calls;
		// measureGroupId is not read.
		ArrayList<Integer> formulas = new ArrayList<>();
		formulas.add(MeasureAttributeFunction.POINT1_X);
		formulas.add(MeasureAttributeFunction.POINT1_Y);
		formulas.add(MeasureAttributeFunction.POINT1_Z);
		formulas.add(MeasureAttributeFunction.POINT1_GROUND_HEIGHT);
		formulas.add(MeasureAttributeFunction.DISTANCE_Z);
		return formulas;
	}

}
