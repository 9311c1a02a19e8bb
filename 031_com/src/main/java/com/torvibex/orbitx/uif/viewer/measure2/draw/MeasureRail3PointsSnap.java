/*
 * Drives a rail measurement: the user clicks points on the rails, and a semi-automated detector
 * snaps them to detected rail lines. While no result exists, drawMeasurement draws a preview for
 * each click count. At three clicks, or four when the central rail line setting is on, it starts
 * the detector with the points and the options from buildDetectorParameters. A later paint that
 * finds detector results copies the center, left and right lines, or the center line points, into
 * the fields in the intern CRS and sets crs, which makes hasResults true; it then calls setLabels
 * and refreshes the manager. The info, attribute, 2D map and spatial object methods all read these
 * fields, and clearResults resets them and stops the detector.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.detection.DetectionManager;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbit.core.spath.SPath;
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

public class MeasureRail3PointsSnap extends MeasureControl {
	
	/**
	 * Shared manager used for unit formatting, linear reference lookups, the bounds coordinate,
	 * view focus and refreshes; its class also supplies INTERN_CRS, the CRS in which all results
	 * are stored.
	 */
	private MeasureManager measureManager;
	/**
	 * Detector for the rail feature type. Its busy state blocks clicks, drawMeasurement polls its
	 * intermediate drawing and its results on each paint, and clearResults stops it.
	 */
	private SemiAutomated semiAutomated;
	/**
	 * Null until drawMeasurement harvests detector results, then MeasureManager.INTERN_CRS.
	 * hasResults tests only this field, so it is the switch between point collection and result
	 * display; every stored line and rail point is in this CRS.
	 */
	private String crs;
	/**
	 * Rail lines built from the detector output; each stays null when the detector returns no
	 * object of that kind, and a later object of the same kind replaces an earlier one. centerLine
	 * is filled only when the center line is not printed as points.
	 */
	private MeasureObject centerLine;
	private MeasureObject leftLine;
	private MeasureObject rightLine;
	private ArrayList<MeasureObject> detectedFeatures; // detected center line points, when the center line is printed as points
	/**
	 * Filled from detectedFeatures in list order at harvest time; on every paint each point is
	 * transformed from crs to the target CRS and drawn as a small rectangle.
	 */
	private ArrayList<OPoint3D> railPoints; // positions of the detected center line points
	/**
	 * Used only for the center length labels and view focus; it is not drawn, and neither
	 * getMeasureObjects nor the spatial object getters return it.
	 */
	private MeasureObject centerLineFromPoints; // line through the detected center line points
	
	/**
	 * Formatted values stored by setLabels: lengthXYZ1 and lengthXY1 for the left rail, lengthXYZ2
	 * and lengthXY2 for the right rail, width, and lengthXYZ and lengthXY for the center.
	 * getInfoProperties drops the row of any missing key. The map is created once and only
	 * cleared, so it is never null.
	 */
	private HashMap<String, String> labelValues;
	/**
	 * Save flag set and cleared through setSaved and clearSaved, and also reset by clearResults,
	 * so a new measurement starts unsaved.
	 */
	private boolean saved;
    /**
     * Moves, removes and inserts measure handles for this control; it is built with both the
     * manager and this control.
     */
    private EditUtil editUtil;
	
	/**
	 * The detector is tied to the rail feature type for the whole life of the control; no
	 * detection starts here, only on the third or fourth click in drawMeasurement.
	 */
	public MeasureRail3PointsSnap(MeasureManager measureManager) {
		this.measureManager = measureManager;
		editUtil = new EditUtil(this.measureManager, this, false);
		semiAutomated = new SemiAutomated(measureManager, DetectorManager.FEATURETYPE_RAIL);
		labelValues = new HashMap<String, String>();
	}
	
	@Override
	public int getType() {
		return MeasureControlType.LINE;
	}
	
	/**
	 * The spatial type comes from DetectorManager for the rail feature type, so it follows the
	 * detector's own type rather than a constant kept in this class.
	 */
	@Override
	public int getMeasureType() {
		return DetectorManager.getSpatialType(DetectorManager.FEATURETYPE_RAIL, 0);
	}

	/**
	 * The same fixed mode value is returned for every instance and in every state.
	 */
	@Override
	public int getMode() {
		return 65;
	}
	
	/**
	 * The same ParametersUtils.checkPrintCentralRailLine setting selects the four-point click flow
	 * in drawMeasurement, drawOnMap2D and checkWhenMeasureIn2Viewers, so the title shown matches
	 * the number of points the control asks for.
	 */
	@Override
	public String getDescription() {
		if (ParametersUtils.checkPrintCentralRailLine()) {
			return Settings.getLanguage("ext_panorama.measure.control.panel.title.rail_4points_snap", "Snapped rail with 4 points");
		}
		else {
			return MeasureRail3PointsSnap.getTitle();
		}
	}
	
	/**
	 * Static, so the three-point title can be read without an instance; Settings.getLanguage is
	 * given the English text as the default.
	 */
	public static String getTitle() {
		return Settings.getLanguage("ext_panorama.measure.control.panel.title.rail_3points_snap", "Snapped rail with 3 points");
	}

	/**
	 * Clicks are refused while the detector runs, so the points it was started with cannot grow or
	 * change until it is done.
	 */
	@Override
	public boolean acceptsMeasureClick() { // determines if the measure control wants to receive a click / point.
		if (semiAutomated.busy()) {
			return false;
		}
		else {
			return true;
		}
	}
	
	@Override
	public void clearResults(int additionalResultsSize) {
		semiAutomated.stop();
		
		crs = null;
		centerLine = null;
		leftLine = null;
		rightLine = null;
		detectedFeatures = null;
		railPoints = null;
		centerLineFromPoints = null;
		labelValues.clear();
		saved = false;
	}

	/**
	 * Rows come in a fixed order: left rail XY and XYZ, right rail XY and XYZ, width, center XY
	 * and XYZ, then the manager's linear reference and center Z range rows, then the error row,
	 * then default padding.
	 */
	@Override
	public ArrayList<InfoProperty> getInfoProperties(double errorZ, boolean errorZFromMeasureManager) {
		
		// Without results, all seven measurement rows are present as empty placeholders with their
		// labels, so the panel layout is set before anything is measured.
		if (!hasResults()) {
			ArrayList<InfoProperty> properties = new ArrayList<InfoProperty>();
			
			properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxy_1", "Length XY (1)"))); // 0
			properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz_1", "Length XYZ (1)"))); // 1
			properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxy_2", "Length XY (2)"))); // 2
			properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz_2", "Length XYZ (2)"))); // 3
			properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.width", "Width"))); // 4
			properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxy", "Length XY"))); // 5
			properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz", "Length XYZ"))); // 6
			measureManager.addLinearReferenceInfoProperty(properties, true);
			measureManager.addCenterZRangeInfoProperty(properties, true);
			
			// When the manager supplies the Z error itself, a default property takes the place of
			// the error row, so the row count stays the same.
			if (!errorZFromMeasureManager) {
				properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
			}
			else {
				properties.add(InfoProperty.getDefaultInfoProperty());
			}
			
			// Padding brings the list up to MAX_LABELS_RESULT entries; if the rows already reach
			// that count, nothing is added.
			for (int i = properties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
				properties.add(InfoProperty.getDefaultInfoProperty()); // fill up to the maximum number of labels
			}
			
			return properties;
		}
		
		String lengthXYZ1 = labelValues.get("lengthXYZ1");
		String lengthXY1 = labelValues.get("lengthXY1");
		String lengthXYZ2 = labelValues.get("lengthXYZ2");
		String lengthXY2 = labelValues.get("lengthXY2");
		String width = labelValues.get("width");
		String lengthXYZ = labelValues.get("lengthXYZ");
		String lengthXY = labelValues.get("lengthXY");
		
		// With results, a row is added only when setLabels stored its value, so rows shift up when
		// a line is missing. For example, with only a center line the list starts with Length XY
		// and Length XYZ, followed by the manager rows. The left, right and center rows share the
		// keys lengthXY and lengthXYZ and differ only in their label text.
		ArrayList<InfoProperty> properties = new ArrayList<InfoProperty>();
		if (lengthXY1 != null) {
			properties.add(new InfoProperty("lengthXY", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxy_1", "Length XY (1)"), lengthXY1, UnitManager.getSuffixUnit(measureManager.getDisplayUnit()))); // 0
		}
		if (lengthXYZ1 != null) {
			properties.add(new InfoProperty("lengthXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz_1", "Length XYZ (1)"), lengthXYZ1, UnitManager.getSuffixUnit(measureManager.getDisplayUnit()))); // 1
		}
		if (lengthXY2 != null) {
			properties.add(new InfoProperty("lengthXY", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxy_2", "Length XY (2)"), lengthXY2, UnitManager.getSuffixUnit(measureManager.getDisplayUnit()))); // 2
		}
		if (lengthXYZ2 != null) {
			properties.add(new InfoProperty("lengthXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz_2", "Length XYZ (2)"), lengthXYZ2, UnitManager.getSuffixUnit(measureManager.getDisplayUnit()))); // 3
		}
		if (width != null) {
			properties.add(new InfoProperty("width", Settings.getLanguage("ext_panorama.measure.control.panel.label.width", "Width"), width, UnitManager.getSuffixUnit(measureManager.getDisplayUnit()))); // 4
		}
		if (lengthXY != null) {
			properties.add(new InfoProperty("lengthXY", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxy", "Length XY"), lengthXY, UnitManager.getSuffixUnit(measureManager.getDisplayUnit()))); // 5
		}
		if (lengthXYZ != null) {
			properties.add(new InfoProperty("lengthXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz", "Length XYZ"), lengthXYZ, UnitManager.getSuffixUnit(measureManager.getDisplayUnit()))); // 6
		}
		measureManager.addLinearReferenceInfoProperty(properties, false);
		measureManager.addCenterZRangeInfoProperty(properties, false);
		
		// errorZ is formatted by Numbers.doubleToString with 3 as the second argument, and its
		// unit suffix is empty.
		if (!errorZFromMeasureManager) {
			properties.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"), Numbers.doubleToString(errorZ, 3), ""));
		}
		else {
			properties.add(InfoProperty.getDefaultInfoProperty());
		}
		
		// This branch pads up to MAX_LABELS_RESULT + 1 entries, one more than the branch without
		// results.
		for (int i = properties.size(); i < MeasureManager.MAX_LABELS_RESULT + 1; i++) {
			properties.add(InfoProperty.getDefaultInfoProperty()); // fill up to the maximum number of labels
		}
		
		return properties;
	}

	/**
	 * Rebuilds labelValues from the stored lines and sets the manager's bounds coordinate.
	 * drawMeasurement calls it once, after the lines are harvested, so the labels reflect the
	 * lines as they were at that moment.
	 */
	@Override
	public void setLabels() {
		labelValues.clear();
		boolean checkMeasureBounds = false; // the bounds coordinate is taken from the first available line
		
		// lengths are calculated in the intern crs
		if (leftLine != null) {
			// calculateLengths returns the XYZ length at index 0 and the XY length at index 1, as
			// the keys below show; each value is formatted by getUnitValue1 with 3 as its second
			// argument.
			double[] l1 = MeasureObjectUtil.calculateLengths(leftLine, MeasureManager.INTERN_CRS);
			String s_lengthXYZ1 = measureManager.getUnitValue1(l1[0], 3, false);
			labelValues.put("lengthXYZ1", s_lengthXYZ1);
			String s_lengthXY1 = measureManager.getUnitValue1(l1[1], 3, false);
			labelValues.put("lengthXY1", s_lengthXY1);
			
			// The bounds coordinate comes from the first line present in the order left, right,
			// center; checkMeasureBounds keeps later lines from overwriting it.
			measureManager.setBoundsCoordinate(leftLine.getCRSCoordinateFromBounds());
			checkMeasureBounds = true;
		}
		if (rightLine != null) {
			double[] l2 = MeasureObjectUtil.calculateLengths(rightLine, MeasureManager.INTERN_CRS);
			String s_lengthXYZ2 = measureManager.getUnitValue1(l2[0], 3, false);
			labelValues.put("lengthXYZ2", s_lengthXYZ2);
			String s_lengthXY2 = measureManager.getUnitValue1(l2[1], 3, false);
			labelValues.put("lengthXY2", s_lengthXY2);
			
			if (!checkMeasureBounds) {
				measureManager.setBoundsCoordinate(rightLine.getCRSCoordinateFromBounds());
				checkMeasureBounds = true;
			}
		}
		// Width needs both rails; with only one rail, the Width row is missing from
		// getInfoProperties.
		if ((leftLine != null) && (rightLine != null)) {
			double w = MeasureObjectUtil.calculateWidth(leftLine, rightLine);
			String s_width = measureManager.getUnitValue1(w, 3, false);
			labelValues.put("width", s_width);
		}
		// The detector's center line takes precedence; the line through the detected points
		// supplies the center lengths only when no such center line exists.
		if (centerLine != null) {
			double[] l = MeasureObjectUtil.calculateLengths(centerLine, MeasureManager.INTERN_CRS);
			String s_lengthXYZ = measureManager.getUnitValue1(l[0], 3, false);
			labelValues.put("lengthXYZ", s_lengthXYZ);
			String s_lengthXY = measureManager.getUnitValue1(l[1], 3, false);
			labelValues.put("lengthXY", s_lengthXY);
			
			if (!checkMeasureBounds) {
				measureManager.setBoundsCoordinate(centerLine.getCRSCoordinateFromBounds());
			}
		}
		else {
			if (centerLineFromPoints != null) {
				double[] l = MeasureObjectUtil.calculateLengths(centerLineFromPoints, MeasureManager.INTERN_CRS);
				String s_lengthXYZ = measureManager.getUnitValue1(l[0], 3, false);
				labelValues.put("lengthXYZ", s_lengthXYZ);
				String s_lengthXY = measureManager.getUnitValue1(l[1], 3, false);
				labelValues.put("lengthXY", s_lengthXY);
				
				if (!checkMeasureBounds) {
					measureManager.setBoundsCoordinate(centerLineFromPoints.getCRSCoordinateFromBounds());
				}
			}
		}
	}

	/**
	 * crs is set only when detector results are harvested and reset only in clearResults, so this
	 * is true exactly between those two calls, even when all three line fields are null.
	 */
	@Override
	public boolean hasResults() {
		if (crs != null) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Builds the detector's option map, sorted by key. The snap flag is always set, as the string
	 * "true". The central line entry is added only for a non-null point, so in three-point mode it
	 * is absent. The trajectory entry is present only when a caller found a linear reference for
	 * the first clicked point.
	 */
	private static TreeMap<String, Object> buildDetectorParameters(String crs, Coordinate centralPoint, String trajectoryPath) {
		TreeMap<String, Object> detectorParameters = new TreeMap<String, Object>();
		
		detectorParameters.put("detector.snap_measurement", "true");
		if (centralPoint != null) {
			// The coordinate is wrapped together with the CRS it was measured in; both callers
			// pass the viewer CRS.
			detectorParameters.put("raildetector.coordinate_central_line", new CRSCoordinate(crs, centralPoint.copy()));
		}
		if (trajectoryPath != null) {
			detectorParameters.put("detector.trajectory_path", trajectoryPath);
		}
		
		return detectorParameters;
	}

	@Override
	public void drawMeasurement(Graphics2D g2d, ViewerComponent component, PointMeasurement[] pointMeasurements, ViewerMeasurement[] viewerMeasurements, ViewProjection projection, String viewerCRS, OPoint3D mouseWorldPoint, Point mouseScreenPoint, Rectangle boundsView, GraphicAttributes graphicAttributes, boolean linearReferenceEnabled, boolean showLabelsInViewer, boolean showLabelsIn2Viewers) {
		
		// Results branch: each present line is drawn with its handles, then each rail point is
		// transformed from crs to the viewer CRS and drawn as a small rectangle.
		// centerLineFromPoints itself is not drawn.
		if (hasResults()) {
			SpatialObject geometry;
			if (centerLine != null) {
				geometry = centerLine.transformTo(viewerCRS).getObject();
				DrawGraphicsUtil.drawSpatialLine(geometry, projection, g2d, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
				DrawGraphicsUtil.drawLimitedSpatialPoints(component, geometry, projection, mouseScreenPoint, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite(), graphicAttributes.getLimitedImageValue());
			}
			if (leftLine != null) {
				geometry = leftLine.transformTo(viewerCRS).getObject();
				DrawGraphicsUtil.drawSpatialLine(geometry, projection, g2d, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
				DrawGraphicsUtil.drawLimitedSpatialPoints(component, geometry, projection, mouseScreenPoint, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite(), graphicAttributes.getLimitedImageValue());
			}
			if (rightLine != null) {
				geometry = rightLine.transformTo(viewerCRS).getObject();
				DrawGraphicsUtil.drawSpatialLine(geometry, projection, g2d, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
				DrawGraphicsUtil.drawLimitedSpatialPoints(component, geometry, projection, mouseScreenPoint, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite(), graphicAttributes.getLimitedImageValue());
			}
			if (railPoints != null) {
				OPoint3D point;
				for (int i = 0; i < railPoints.size(); i++) {
					point = railPoints.get(i);
					OPoint3D transformedPoint = CRSTransform.transformPoint(point, crs, viewerCRS);
					DrawGraphicsUtil.drawSmallRectangle(transformedPoint, projection, g2d, boundsView, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
				}
			}
		}
		else {
			// Without results, the detector paints first; while it draws intermediate steps,
			// nothing else is drawn for this paint.
			if (semiAutomated.drawIntermediateResults(g2d, projection)) {
				return; // to draw the semi-automated intermediate steps
			}
			else {
				// Detector results are harvested inside a paint. This block converts them once,
				// and because crs is then set, every later paint takes the results branch instead.
				if (semiAutomated.hasResults()) {
					
					// The points setting is read at harvest time, so it alone decides whether the
					// center line is stored as a line or as separate points.
					boolean printCentralRailLineAsPoints = ParametersUtils.checkPrintCentralRailLineAsPoints();
					Message.print("MeasureRail3PointsSnap", "Central Rail Line as points : " + printCentralRailLineAsPoints);
					
					// crs is set before the objects are converted because createMeasureObjectLine
					// and copyAndTransformMeasureObject take it as their target CRS.
					crs = MeasureManager.INTERN_CRS;
					
					MeasureObject[] measureObjects = semiAutomated.getMeasureObjects();
					for (int i = 0; i < measureObjects.length; i++) {
						MeasureObject measureObject = measureObjects[i];
						TreeMap<String, Object> properties = measureObject.getProperties();
						// Each detector object is classified by its properties, and one that is
						// none of center, left or right is skipped. In points mode each center
						// object is kept as its own transformed copy, so five detected center
						// points give a detectedFeatures list of five.
						if (DetectionManager.isCenterLine(properties)) {
							
							if (!printCentralRailLineAsPoints) {
								centerLine = MeasureObjectUtil.createMeasureObjectLine(measureObject, crs);
							}
							else {
								if (detectedFeatures == null) {
									detectedFeatures = new ArrayList<MeasureObject>();
								}
								
								MeasureObject mo;
								mo = measureObject.copyAndTransformMeasureObject(crs);
								detectedFeatures.add(mo);
							}
						}
						else if (DetectionManager.isLeftLine(properties)) {
							leftLine = MeasureObjectUtil.createMeasureObjectLine(measureObject, crs);
						}
						else if (DetectionManager.isRightLine(properties)) {
							rightLine = MeasureObjectUtil.createMeasureObjectLine(measureObject, crs);
						}
					}
					
					// the first available result becomes the parent object
					if (centerLine != null) {
						centerLine.setParentObject(true);
					}
					else if ((detectedFeatures != null)) {
						// In points mode every detected point is marked as parent, not only the
						// first one. When a center line or detected points exist, the rails are
						// not marked, even if they are present.
						int sizeDF = detectedFeatures.size();
						for (int i = 0; i < sizeDF; i++) {
							detectedFeatures.get(i).setParentObject(true);
						}
					}
					else if (leftLine != null) {
						leftLine.setParentObject(true);
					}
					else if (rightLine != null) {
						rightLine.setParentObject(true);
					}
					
					if (detectedFeatures != null) {
						// railPoints and the path follow the order of detectedFeatures: the first
						// point starts the path and each later point adds a segment, so points p0,
						// p1, p2 give the line p0-p1-p2 with two segments. detectedFeatures is
						// created only when a point is added, so it holds at least one point here.
						railPoints = new ArrayList<OPoint3D>();
						// create the line through the detected points
						SPath path = new SPath(CoordinateModel.CM_3D);
						MeasureObject mo;
						OPoint3D point;
						for (int i = 0; i < detectedFeatures.size(); i++) {
							mo = detectedFeatures.get(i);
							point = mo.getPoint();
							railPoints.add(point);
							if (path.isEmpty()) {
								path.moveTo(point.getCoordinate());
							}
							else {
								path.lineTo(point.getCoordinate());
							}
						}
						// The path is wrapped in a SpatialLine and turned into a measure object in
						// crs, with null as the last argument.
						centerLineFromPoints = MeasureObjectUtil.getMeasureObjectLineFromSpatialLine(new SpatialLine(path), crs, null);
					}
					
					// The detector's results are cleared only after every object has been copied
					// into the fields above.
					semiAutomated.clearResults();
					
					// The views are focused on the first line present in the order center line,
					// point line, left rail, right rail.
					if (this.centerLine != null) {
						measureManager.focusAllViews(centerLine.getCRSCoordinateForFocusViews(measureManager));
					} else if (this.centerLineFromPoints != null) {
						measureManager.focusAllViews(centerLineFromPoints.getCRSCoordinateForFocusViews(measureManager));
					} else if (this.leftLine != null) {
						measureManager.focusAllViews(leftLine.getCRSCoordinateForFocusViews(measureManager));
					} else if (this.rightLine != null) {
						measureManager.focusAllViews(rightLine.getCRSCoordinateForFocusViews(measureManager));
					}
					
					// Labels are computed from the new fields before the manager is refreshed.
					setLabels();
					measureManager.refresh(true);
				}
				else {
					// Point collection flow. Each block below handles one click count and returns
					// after drawing. When the number of world positions does not match the click
					// count, control falls through to the two-viewer drawing at the end.
					ArrayList<OPoint3D> worldPositions;

					// One click is drawn the same way in both modes: an arrow from the point to
					// the mouse, the dashed linear reference line if the manager finds one for the
					// point, and the point's handle.
					if (pointMeasurements.length == 1) {
						worldPositions = DrawUtil.getWorldPositions(pointMeasurements, viewerCRS);
						if (worldPositions.size() == 1) {
							OPoint3D point1 = worldPositions.get(0);
							
							if (mouseWorldPoint != null) {
								DrawGraphicsUtil.drawArrowLine(g2d, projection, point1, mouseWorldPoint, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
							}

								// draw linear reference
							OPoint3D p = CRSTransform.transformPoint(point1, viewerCRS, MeasureManager.INTERN_CRS);
							// The linear reference is looked up in the intern CRS. Element 0 of
							// the returned array holds the reference line, which is transformed
							// back to the viewer CRS and drawn dashed.
							CRSCoordinate crsCoordinate1 = new CRSCoordinate(MeasureManager.INTERN_CRS, p.getCoordinate());
							Object[] linearReferenceObject = measureManager.getLinearReferenceObject(crsCoordinate1);
								if (linearReferenceObject != null) {
									CRSSpatialObject crsObject = (CRSSpatialObject) linearReferenceObject[0];
									SpatialLine line = (SpatialLine) crsObject.getObject();
									SpatialObject geometry2 = line.transformCRS(MeasureManager.INTERN_CRS, viewerCRS);
									DrawGraphicsUtil.drawSpatialLineDashed(geometry2, projection, g2d, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
								}
							
							DrawGraphicsUtil.drawSpatialCoordinate(point1.getCoordinate(), projection, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
							
							return;
						}
					}
					
					if (!ParametersUtils.checkPrintCentralRailLine()) { // 3 points: two points on one rail, one on the other
						// action0 : start measure
						if (pointMeasurements.length == 2) {
							// Two clicks mark one rail. With the mouse present, the preview draws
							// a line from the mouse's projection on the line through both points
							// to the mouse, dashed when the embedded rail setting is on.
							worldPositions = DrawUtil.getWorldPositions(pointMeasurements, viewerCRS);
							if (worldPositions.size() == 2) {
								OPoint3D point1 = worldPositions.get(0);
								OPoint3D point2 = worldPositions.get(1);
								
								DrawGraphicsUtil.drawArrowLine(g2d, projection, point1, point2, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
								
								if (mouseWorldPoint != null) {
									OLine3D l = new OLine3D(point1, point2, true);
									OPoint3D p = l.getProjectionPoint(mouseWorldPoint);
									SpatialLine spatialLine = DrawUtil.createSpatialLineFromPointPair(p, mouseWorldPoint);
									if (ParametersUtils.checkEmbeddedRail()) {
										DrawGraphicsUtil.drawSpatialLineDashed(spatialLine, projection, g2d, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
									}
									else {
										DrawGraphicsUtil.drawSpatialLine(spatialLine, projection, g2d, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
									}
								}
								
									// draw linear reference
								OPoint3D p = CRSTransform.transformPoint(point1, viewerCRS, MeasureManager.INTERN_CRS);
								CRSCoordinate crsCoordinate1 = new CRSCoordinate(MeasureManager.INTERN_CRS, p.getCoordinate());
								Object[] linearReferenceObject = measureManager.getLinearReferenceObject(crsCoordinate1);
									if (linearReferenceObject != null) {
										CRSSpatialObject crsObject = (CRSSpatialObject) linearReferenceObject[0];
										SpatialLine line = (SpatialLine) crsObject.getObject();
										SpatialObject geometry2 = line.transformCRS(MeasureManager.INTERN_CRS, viewerCRS);
										DrawGraphicsUtil.drawSpatialLineDashed(geometry2, projection, g2d, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
									}
								
								DrawGraphicsUtil.drawSpatialCoordinate(point1.getCoordinate(), projection, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
								
								return;
							}
						}
						
						// action1 : third point given -> start the detection
						if (pointMeasurements.length == 3) {
							// The third click starts the detector with all three points in the
							// viewer CRS. From then on acceptsMeasureClick refuses clicks while
							// the detector is busy, and later paints poll it in the branches
							// above.
							worldPositions = DrawUtil.getWorldPositions(pointMeasurements, viewerCRS);
							if (worldPositions.size() == 3) {
								OPoint3D point1 = worldPositions.get(0);
								OPoint3D point2 = worldPositions.get(1);
								OPoint3D point3 = worldPositions.get(2);
								
								String trajectoryPath = null;
								
								// measured points are transformed in the intern crs
								OPoint3D p1 = CRSTransform.transformPoint(point1, viewerCRS, MeasureManager.INTERN_CRS);
								// The trajectory path is passed only when the manager finds a
								// linear reference for the first point; its name comes from the
								// manager's linear reference data set.
								CRSCoordinate crsCoordinate1 = new CRSCoordinate(MeasureManager.INTERN_CRS, p1.getCoordinate());
								Object[] linearReferenceObject = measureManager.getLinearReferenceObject(crsCoordinate1);
								if (linearReferenceObject != null) {
									trajectoryPath = measureManager.getLinearReferenceDataSetName();
								}
								
								// no Coordinate for center line
								semiAutomated.start(new OPoint3D[] { point1, point2, point3 }, viewerCRS, buildDetectorParameters(viewerCRS, null, trajectoryPath));
								
								return;
							}
						}
					}
					else { // 4 points: the third point is a manually added central point
						// action0 : start measure
						if (pointMeasurements.length == 2) {
							// In four-point mode two clicks still mark one rail, but no
							// perpendicular is previewed yet, because the next click is the
							// central point.
							worldPositions = DrawUtil.getWorldPositions(pointMeasurements, viewerCRS);
							if (worldPositions.size() == 2) {
								OPoint3D point1 = worldPositions.get(0);
								DrawGraphicsUtil.drawArrowLine(g2d, projection, point1, worldPositions.get(1), graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
								
									// draw linear reference
								OPoint3D p = CRSTransform.transformPoint(point1, viewerCRS, MeasureManager.INTERN_CRS);
								CRSCoordinate crsCoordinate1 = new CRSCoordinate(MeasureManager.INTERN_CRS, p.getCoordinate());
								Object[] linearReferenceObject = measureManager.getLinearReferenceObject(crsCoordinate1);
									if (linearReferenceObject != null) {
										CRSSpatialObject crsObject = (CRSSpatialObject) linearReferenceObject[0];
										SpatialLine line = (SpatialLine) crsObject.getObject();
										SpatialObject geometry2 = line.transformCRS(MeasureManager.INTERN_CRS, viewerCRS);
										DrawGraphicsUtil.drawSpatialLineDashed(geometry2, projection, g2d, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
									}
									
								DrawGraphicsUtil.drawSpatialCoordinate(point1.getCoordinate(), projection, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
								
								return;
							}
						}
						
						// action1 : central point given
						if (pointMeasurements.length == 3) {
							// With three clicks, the line to the mouse is previewed from the first
							// two points, and handles are drawn for the first point and for the
							// central point.
							worldPositions = DrawUtil.getWorldPositions(pointMeasurements, viewerCRS);
							if (worldPositions.size() == 3) {
								OPoint3D point1 = worldPositions.get(0);
								DrawGraphicsUtil.drawArrowLine(g2d, projection, point1, worldPositions.get(1), graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
								if (mouseWorldPoint != null) {
									OLine3D l = new OLine3D(worldPositions.get(0), worldPositions.get(1), true);
									OPoint3D p = l.getProjectionPoint(mouseWorldPoint);
									SpatialLine spatialLine = DrawUtil.createSpatialLineFromPointPair(p, mouseWorldPoint);
									if (ParametersUtils.checkEmbeddedRail()) {
										DrawGraphicsUtil.drawSpatialLineDashed(spatialLine, projection, g2d, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
									}
									else {
										DrawGraphicsUtil.drawSpatialLine(spatialLine, projection, g2d, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
									}
								}
								
									// draw linear reference
								OPoint3D p = CRSTransform.transformPoint(point1, viewerCRS, MeasureManager.INTERN_CRS);
								CRSCoordinate crsCoordinate1 = new CRSCoordinate(MeasureManager.INTERN_CRS, p.getCoordinate());
								Object[] linearReferenceObject = measureManager.getLinearReferenceObject(crsCoordinate1);
									if (linearReferenceObject != null) {
										CRSSpatialObject crsObject = (CRSSpatialObject) linearReferenceObject[0];
										SpatialLine line = (SpatialLine) crsObject.getObject();
										SpatialObject geometry2 = line.transformCRS(MeasureManager.INTERN_CRS, viewerCRS);
										DrawGraphicsUtil.drawSpatialLineDashed(geometry2, projection, g2d, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
									}
								
								DrawGraphicsUtil.drawSpatialCoordinate(point1.getCoordinate(), projection, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
								DrawGraphicsUtil.drawSpatialCoordinate(worldPositions.get(2).getCoordinate(), projection, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
								
								return;
							}
						}
						// Four clicks start the detector with points 1, 2 and 4; the third point
						// reaches it only as the central line coordinate.
						if (pointMeasurements.length == 4) {
							worldPositions = DrawUtil.getWorldPositions(pointMeasurements, viewerCRS);
							if (worldPositions.size() == 4) {
								OPoint3D point1 = worldPositions.get(0);
								OPoint3D point2 = worldPositions.get(1);
								OPoint3D point4 = worldPositions.get(3);
								
								// the central point is the snap coordinate of the third measurement
								Coordinate centralPoint = null;
								PointMeasurement pm = pointMeasurements[2];
								ViewerMeasurement vm;
								// The central coordinate is the snap coordinate, in the viewer
								// CRS, of the first viewer measurement of the third point that has
								// one. When none has one, it stays null and
								// buildDetectorParameters leaves the entry out, as in three-point
								// mode.
								for (int i = 0; i < pm.size(); i++) {
									vm = pm.get(i);
									if (vm.getSnapCoordinate() != null) {
										centralPoint = vm.getSnapCoordinate().transformTo(viewerCRS).getCoordinate();
										break;
									}
								}
								
								String trajectoryPath = null;
								
								// measured points are transformed in the intern crs
								OPoint3D p1 = CRSTransform.transformPoint(point1, viewerCRS, MeasureManager.INTERN_CRS);
								CRSCoordinate crsCoordinate1 = new CRSCoordinate(MeasureManager.INTERN_CRS, p1.getCoordinate());
								Object[] linearReferenceObject = measureManager.getLinearReferenceObject(crsCoordinate1);
								if (linearReferenceObject != null) {
									trajectoryPath = measureManager.getLinearReferenceDataSetName();
								}
								
								semiAutomated.start(new OPoint3D[] { point1, point2, point4 }, viewerCRS, buildDetectorParameters(viewerCRS, centralPoint, trajectoryPath));
								
								return;
							}
						}
					}
					
					// action2 : measure in two viewers, first point with the mouse
					if (!measureManager.isMeasureIn1Viewer()) {
						if ((mouseScreenPoint != null) && (viewerMeasurements.length == 1)) {
							DrawGraphicsUtil.drawArrowWhenMeasureIn2ViewersMouse(viewerMeasurements[0], mouseScreenPoint, projection, g2d, boundsView, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite(), graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(), true);
							return;
						}
						
						// action2 : two viewer points
						if (viewerMeasurements.length == 2) {
							DrawGraphicsUtil.drawArrowWhenMeasureIn2Viewers(viewerMeasurements[0], viewerMeasurements[1], projection, g2d, boundsView, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite(), graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(), true);
							
							if (mouseScreenPoint != null) {
								DrawGraphicsUtil.drawPerpendicularLineWhenMeasureIn2ViewersMouse(viewerMeasurements[0], viewerMeasurements[1], projection, g2d, mouseScreenPoint, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
							}
							return;
						}
						
						// action3 : three viewer points
						if (viewerMeasurements.length == 3) {
							DrawGraphicsUtil.drawArrowWhenMeasureIn2Viewers(viewerMeasurements[0], viewerMeasurements[1], projection, g2d, boundsView, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite(), graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(), true);
							
							DrawGraphicsUtil.drawPerpendicularLineWhenMeasureIn2Viewers2(viewerMeasurements[0], viewerMeasurements[1], projection, g2d, viewerMeasurements[2], graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
							return;
						}
					}
				}
			}
		}
	}
	
	/**
	 * This control reports false here and for a stop after a double click.
	 */
	@Override
	public boolean canStopMeasurement() {
		return false;
	}
	
	/**
	 * Null until results are harvested, then MeasureManager.INTERN_CRS, the CRS used by every
	 * stored line and rail point.
	 */
	@Override
	public String getCRS() {
		return crs;
	}
	
	@Override
	public boolean isMeasureOnMap2DPossible() {
		return false;
	}

	@Override
	public void getMeasureMap2Actions(Measure2DActions measure2DActions) {
		
	}

	/**
	 * Draws the same states on the 2D map through the affine transform in the view definition CRS,
	 * but it only draws: it never harvests detector results or starts detection, and result lines
	 * get no handles.
	 */
	@Override
	public void drawOnMap2D(Graphics2D g2d, PointMeasurement[] pointMeasurements, ViewDefinition viewDefinition, AffineTransform affineTransform, OPoint3D mouseWorldPoint, GraphicAttributes graphicAttributes) {
		
		if (hasResults()) {
			SpatialObject geometry;
			if (centerLine != null) {
				geometry = centerLine.transformTo(viewDefinition.getCRS()).getObject();
				DrawGraphicsUtil.drawSpatialLineOnMap2D(geometry, affineTransform, g2d, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
			}
			if (leftLine != null) {
				geometry = leftLine.transformTo(viewDefinition.getCRS()).getObject();
				DrawGraphicsUtil.drawSpatialLineOnMap2D(geometry, affineTransform, g2d, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
			}
			if (rightLine != null) {
				geometry = rightLine.transformTo(viewDefinition.getCRS()).getObject();
				DrawGraphicsUtil.drawSpatialLineOnMap2D(geometry, affineTransform, g2d, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
			}
			if (railPoints != null) {
				OPoint3D point;
				for (int i = 0; i < railPoints.size(); i++) {
					point = railPoints.get(i);
					OPoint3D transformedPoint = CRSTransform.transformPoint(point, crs, viewDefinition.getCRS());
					DrawGraphicsUtil.drawSmallRectangleOnMap2D(g2d, affineTransform, transformedPoint, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
				}
			}
		}
		else {
			// World positions are computed once from all point measurements, and their count picks
			// the preview. Nothing is drawn for three points in three-point mode or for four
			// points in either mode.
			ArrayList<OPoint3D> worldPositions = DrawUtil.getWorldPositions(pointMeasurements, viewDefinition.getCRS());
			
			// A single point is drawn before the mode check; since the count is then neither 2 nor
			// 3, nothing else is drawn.
			if (worldPositions.size() == 1) {
				OPoint3D point1 = worldPositions.get(0);
				
				if (mouseWorldPoint != null) {
					DrawGraphicsUtil.drawArrowLineOnMap2D(g2d, affineTransform, point1, mouseWorldPoint, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
				}
				
				Coord3dDouble coordinate1 = point1.getCoordinate();
				DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(coordinate1, affineTransform, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
			}
			
			if (!ParametersUtils.checkPrintCentralRailLine()) { // 3 points: two points on one rail, one on the other
				if (worldPositions.size() == 2) {
					OPoint3D point1 = worldPositions.get(0);
					OPoint3D point2 = worldPositions.get(1);
					
					DrawGraphicsUtil.drawArrowLineOnMap2D(g2d, affineTransform, point1, point2, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
					if (mouseWorldPoint != null) {
						OLine3D l = new OLine3D(point1, point2, true);
						OPoint3D p = l.getProjectionPoint(mouseWorldPoint);
						SpatialLine spatialLine = DrawUtil.createSpatialLineFromPointPair(p, mouseWorldPoint);
						if (ParametersUtils.checkEmbeddedRail()) {
							DrawGraphicsUtil.drawSpatialLineDashedOnMap2D(spatialLine, affineTransform, g2d, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
						}
						else {
							DrawGraphicsUtil.drawSpatialLineOnMap2D(spatialLine, affineTransform, g2d, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
						}
					}
					
					Coord3dDouble coordinate1 = point1.getCoordinate();
					DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(coordinate1, affineTransform, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
				}
			}
			else { // 4 points: the third point is a manually added central point
				if (worldPositions.size() == 2) {
					OPoint3D point1 = worldPositions.get(0);
					
					DrawGraphicsUtil.drawArrowLineOnMap2D(g2d, affineTransform, point1, worldPositions.get(1), graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
					Coord3dDouble coordinate1 = point1.getCoordinate();
					DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(coordinate1, affineTransform, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
				}
				else if (worldPositions.size() == 3) {
					OPoint3D point1 = worldPositions.get(0);
					OPoint3D point2 = worldPositions.get(1);
					OPoint3D point3 = worldPositions.get(2);
					
					DrawGraphicsUtil.drawArrowLineOnMap2D(g2d, affineTransform, point1, point2, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
					if (mouseWorldPoint != null) {
						OLine3D l = new OLine3D(point1, point2, true);
						OPoint3D p = l.getProjectionPoint(mouseWorldPoint);
						SpatialLine spatialLine = DrawUtil.createSpatialLineFromPointPair(p, mouseWorldPoint);
						if (ParametersUtils.checkEmbeddedRail()) {
							DrawGraphicsUtil.drawSpatialLineDashedOnMap2D(spatialLine, affineTransform, g2d, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
						}
						else {
							DrawGraphicsUtil.drawSpatialLineOnMap2D(spatialLine, affineTransform, g2d, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
						}
					}
					
					Coord3dDouble coordinate1 = point1.getCoordinate();
					DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(coordinate1, affineTransform, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
					Coord3dDouble coordinate3 = point3.getCoordinate();
					DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(coordinate3, affineTransform, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
				}
			}
		}
	}

	/**
	 * Returns the center, left and right lines in that order, without detectedFeatures or
	 * centerLineFromPoints; the array is empty when none is set, for example in points mode with
	 * no rail lines.
	 */
	@Override
	public MeasureObject[] getMeasureObjects() {
		ArrayList<MeasureObject> measureObjects = new ArrayList<MeasureObject>();
		if (centerLine != null) {
			measureObjects.add(centerLine);
		}
		if (leftLine != null) {
			measureObjects.add(leftLine);
		}
		if (rightLine != null) {
			measureObjects.add(rightLine);
		}
		
		return measureObjects.toArray(new MeasureObject[0]);
	}

	/**
	 * MeasureObjectUtil merges the present lines into one object in the requested crs. Without
	 * results, null is returned; with results but no lines, an empty array is passed on.
	 */
	@Override
	public MeasureObject getSpatialObject(String crs) {
		if (hasResults()) {
			ArrayList<MeasureObject> lMeasureObjects = new ArrayList<MeasureObject>();
			if (centerLine != null) {
				lMeasureObjects.add(centerLine);
			}
			if (leftLine != null) {
				lMeasureObjects.add(leftLine);
			}
			if (rightLine != null) {
				lMeasureObjects.add(rightLine);
			}
			
			MeasureObject[] measureObjects = lMeasureObjects.toArray(new MeasureObject[0]);
			
			return MeasureObjectUtil.getMeasureObjectLineFromMultipleMeasureObjectLines(measureObjects, crs);
		}
		else {
			return null;
		}
	}

	@Override
	public MeasureObject getSpatialObject2(int type, String crs) {
		return null;
	}
	
	/**
	 * Collects the same lines as getSpatialObject but returns them as a list in the requested crs;
	 * type is not used.
	 */
	@Override
	public ArrayList<MeasureObject> getSpatialObjects(int type, String crs) {
		if (hasResults()) {
			ArrayList<MeasureObject> lMeasureObjects = new ArrayList<MeasureObject>();
			if (centerLine != null) {
				lMeasureObjects.add(centerLine);
			}
			if (leftLine != null) {
				lMeasureObjects.add(leftLine);
			}
			if (rightLine != null) {
				lMeasureObjects.add(rightLine);
			}
			
			MeasureObject[] measureObjects = lMeasureObjects.toArray(new MeasureObject[0]);
			
			return MeasureObjectUtil.getListMeasureObjectLinesFromMultipleMeasureObjectLines(measureObjects, crs);
		}
		else {
			return null;
		}
	}

	/**
	 * Returns the field itself, not a copy, so callers get null unless the center line was stored
	 * as points.
	 */
	@Override
	public ArrayList<MeasureObject> getDetectedFeatures() {
		return detectedFeatures;
	}

	/**
	 * The required count matches the mode: four measurements with the central rail line setting,
	 * three without. For example, three measurements in four-point mode return false.
	 */
	@Override
	public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> measurements) {
		if (ParametersUtils.checkPrintCentralRailLine()) {
			if (measurements.size() >= 4) {
				return true;
			}
		}
		else if (measurements.size() >= 3) {
			return true;
		}
		return false;
	}

	/**
	 * Handle editing is delegated to editUtil, which was given this control at construction.
	 */
	@Override
	public boolean canReplaceMeasureHandle(ViewerComponent component, ViewerMeasurement[] viewerMeasurements, MouseEvent event) {
		return editUtil.canReplaceMeasureHandle(component, viewerMeasurements, event);
	}
	
	@Override
	public void replaceMeasureHandle(ViewerComponent component, ViewerMeasurement[] viewerMeasurements, MouseEvent event) {
		editUtil.replaceMeasureHandle(component, viewerMeasurements, event);
	}
	
	@Override
	public boolean canRemoveMeasureHandle(ViewerComponent component, MouseEvent event) {
		return editUtil.canRemoveMeasureHandle(component, event, 2);
	}
	
	@Override
	public void removeMeasureHandle(ViewerComponent component, MouseEvent event) {
		editUtil.removeMeasureHandle(component, event);
	}
	
	@Override
	public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> pointMeasurements) {
		return false;
	}
	
	@Override
	public boolean aboveLineSegment(ViewerComponent component, ViewerMeasurement[] viewerMeasurements, MouseEvent event) {
		return editUtil.aboveLineSegment(component, viewerMeasurements, event);
	}
	
	@Override
	public boolean addPointWhenAboveLineSegment(MapViewer div, ViewerMeasurement[] viewerMeasurements, MouseEvent event) {
		return editUtil.addPointWhenAboveLineSegment(div, viewerMeasurements, event);
	}
	
	/**
	 * Only a flag; clearResults also resets it.
	 */
	@Override
	public void setSaved() {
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
	public void setNewSpatialObject(String crs, SpatialObject spatialObject) {
		// NOT yet available
	}

	@Override
	public void changedMeasureOptions() {
		// Nothing to do in this case
	}
	
	/**
	 * Display box, display handles and pixel points are not provided: the getters return null and
	 * the setters do nothing.
	 */
	@Override
	public SpatialBox getDisplayBox(String crs) {
		return null;
	}

	@Override
	public void setDisplayBox(SpatialBox displayBox) {
		
	}

	@Override
	public void createPointCloudSelection() {
		
	}

	@Override
	public DisplayHotspotList getDisplayHandles(String crs) {
		return null;
	}

	@Override
	public ArrayList<OPoint3D> getPixelPoints() {
		return null;
	}
	
	/**
	 * Returns null without results and for every id this control does not compute. The length ids
	 * read the left rail and fall back to the center line, never the right rail or the point line;
	 * the _2 ids read only the right rail. For example, with only a right rail, LENGTH_XYZ is null
	 * while LENGTH_XYZ_2 gives its length.
	 */
	@Override
	public Double getAttributeFormula(int formulaInt, String crs, MapViewer map) {
		
		if (!hasResults()) {
			return null;
		}
		
		if (formulaInt == MeasureAttributeFunction.POINT1_X) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT1_Y) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT1_Z) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT2_X) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT2_Y) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT2_Z) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.DISTANCE_XYZ) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.DISTANCE_XY) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.DISTANCE_X) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.DISTANCE_Y) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.DISTANCE_Z) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.LENGTH_XYZ) { // length XYZ
			// The left rail comes first, so when both rails are present, LENGTH_XYZ is the left
			// rail and LENGTH_XYZ_2 the right rail.
			if (leftLine != null) { // formulas have to be calculated in the intern crs
				return MeasureObjectUtil.getLengthXYZ(leftLine, MeasureManager.INTERN_CRS);
			}
			else if (centerLine != null) { // formulas have to be calculated in the intern crs
				return MeasureObjectUtil.getLengthXYZ(centerLine, MeasureManager.INTERN_CRS);
			}
			else {
				return null;
			}
		} else if (formulaInt == MeasureAttributeFunction.LENGTH_XY) { // length XY
			if (leftLine != null) { // formulas have to be calculated in the intern crs
				return MeasureObjectUtil.getLengthXY(leftLine, MeasureManager.INTERN_CRS);
			}
			else if (centerLine != null) { // formulas have to be calculated in the intern crs
				return MeasureObjectUtil.getLengthXY(centerLine, MeasureManager.INTERN_CRS);
			}
			else {
				return null;
			}
		} else if (formulaInt == MeasureAttributeFunction.LENGTH_Z) { // length Z
			if (leftLine != null) { // formulas have to be calculated in the intern crs
				return MeasureObjectUtil.getLengthZ(leftLine, MeasureManager.INTERN_CRS);
			}
			else if (centerLine != null) { // formulas have to be calculated in the intern crs
				return MeasureObjectUtil.getLengthZ(centerLine, MeasureManager.INTERN_CRS);
			}
			else {
				return null;
			}
		} else if (formulaInt == MeasureAttributeFunction.AREA_XYZ) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.AREA_XY) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.SLOPE) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.SLANT) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.CLEARANCE) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.SPAN) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.LREF_LENGTH) { // linear reference length
			// Linear reference values come from the manager and do not depend on which lines were
			// detected.
			return measureManager.getLinearReferenceAttributeFormulaLength();
		} else if (formulaInt == MeasureAttributeFunction.WIDTH_RAIL) { // width
			// Width needs both rails, as in setLabels.
			if ((leftLine != null) && (rightLine != null)) {
				return MeasureObjectUtil.calculateWidth(leftLine, rightLine);
			}
			else {
				return null;
			}
		} else if (formulaInt == MeasureAttributeFunction.LENGTH_XYZ_2) { // right line length XYZ
			if (rightLine != null) { // formulas have to be calculated in the intern crs
				return MeasureObjectUtil.getLengthXYZ(rightLine, MeasureManager.INTERN_CRS);
			}
			else {
				return null;
			}
		} else if (formulaInt == MeasureAttributeFunction.LENGTH_XY_2) { // right line length XY
			if (rightLine != null) { // formulas have to be calculated in the intern crs
				return MeasureObjectUtil.getLengthXY(rightLine, MeasureManager.INTERN_CRS);
			}
			else {
				return null;
			}
		} else if (formulaInt == MeasureAttributeFunction.LENGTH_Z_2) { // right line length Z
			if (rightLine != null) { // formulas have to be calculated in the intern crs
				return MeasureObjectUtil.getLengthZ(rightLine, MeasureManager.INTERN_CRS);
			}
			else {
				return null;
			}
		} else if (formulaInt == MeasureAttributeFunction.RADIUS_CIRCLE) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.CENTER_POINT_X) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.CENTER_POINT_Y) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.CENTER_POINT_Z) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
			return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
		} else if (formulaInt == MeasureAttributeFunction.LREF_DISTANCE_XY) {
			return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
		} else if (formulaInt == MeasureAttributeFunction.LREF_DISTANCE_Z) {
			return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
		} else if (formulaInt == MeasureAttributeFunction.LREF_TIMESTAMP) {
			return measureManager.getLinearReferenceAttributeFormulaTimestamp();
		} else if (formulaInt == MeasureAttributeFunction.CENTER_Z_RANGE) {
			// Center Z range, minimum and maximum are also answered by the manager alone.
			return measureManager.getCenterZRangeAttributeFormula();
		} else if (formulaInt == MeasureAttributeFunction.CENTER_Z_MIN) {
			return measureManager.getCenterZMinAttributeFormula();
		} else if (formulaInt == MeasureAttributeFunction.CENTER_Z_MAX) {
			return measureManager.getCenterZMaxAttributeFormula();
		} else if (formulaInt == MeasureAttributeFunction.POINT3_X) {
			// The control keeps no clicked points after detection, and these point ids return
			// null.
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT4_X) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT5_X) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT6_X) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT7_X) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT8_X) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT9_X) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT10_X) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT11_X) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT12_X) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT13_X) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT14_X) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT15_X) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT16_X) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT17_X) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT18_X) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT19_X) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT20_X) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT3_Y) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT4_Y) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT5_Y) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT6_Y) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT7_Y) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT8_Y) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT9_Y) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT10_Y) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT11_Y) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT12_Y) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT13_Y) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT14_Y) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT15_Y) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT16_Y) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT17_Y) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT18_Y) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT19_Y) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT20_Y) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT3_Z) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT4_Z) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT5_Z) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT6_Z) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT7_Z) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT8_Z) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT9_Z) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT10_Z) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT11_Z) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT12_Z) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT13_Z) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT14_Z) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT15_Z) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT16_Z) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT17_Z) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT18_Z) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT19_Z) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.POINT20_Z) {
			return null;
		} else if (formulaInt == MeasureAttributeFunction.ANGLE) {
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Returns null in every case, with or without results, ATTACHMENTS included.
	 */
	@Override
	public Integer getAttributeFormulaInt(int formulaInt) {
		
		if (!hasResults()) {
			return null;
		}
		
		if (formulaInt == MeasureAttributeFunction.ATTACHMENTS) {
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Lists the seven ids that getAttributeFormula answers from the rail lines. The linear
	 * reference and center Z ids, which it answers through the manager, are not in this list.
	 */
	public static ArrayList<Integer> getMeasureAttributeFunctions() {
		ArrayList<Integer> measureAttributeFunctions = new ArrayList<Integer>();
		measureAttributeFunctions.add(Integer.valueOf(MeasureAttributeFunction.LENGTH_XYZ));
		measureAttributeFunctions.add(Integer.valueOf(MeasureAttributeFunction.LENGTH_XY));
		measureAttributeFunctions.add(Integer.valueOf(MeasureAttributeFunction.LENGTH_Z));
		measureAttributeFunctions.add(Integer.valueOf(MeasureAttributeFunction.WIDTH_RAIL));
		measureAttributeFunctions.add(Integer.valueOf(MeasureAttributeFunction.LENGTH_XYZ_2));
		measureAttributeFunctions.add(Integer.valueOf(MeasureAttributeFunction.LENGTH_XY_2));
		measureAttributeFunctions.add(Integer.valueOf(MeasureAttributeFunction.LENGTH_Z_2));
		return measureAttributeFunctions;
	}
	
}
