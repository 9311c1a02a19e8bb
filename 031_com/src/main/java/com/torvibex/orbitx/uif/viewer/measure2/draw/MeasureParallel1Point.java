/*
 * Builds a fixed-length measurement segment from a reference line picked near a clicked spot, then
 * draws and reports it. The segment lies on the perpendicular to that line through one of its end
 * positions, and its length is the manager's fixed distance. drawMeasurement both creates the
 * result, when exactly one measurement point is given, and draws it once it exists. The result is
 * three fields kept in the internal CRS: the crs marker, the reference point and the segment.
 * drawOnMap2D, getInfoProperties, getSpatialObject(s) and getAttributeFormula read these fields
 * and transform them to the caller's CRS. Before a result exists, both draw methods only preview
 * the segment for the line under the cursor without storing it; clearResults empties the state,
 * and replaceMeasureHandle and changedMeasureOptions rebuild it.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.ReferenceFrame3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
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
import com.torvibex.tool.setting.Settings;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * State is built lazily inside drawMeasurement rather than in a click handler. Every method that
 * reads referencePoint or parallelLine first checks hasResults, because those fields are null
 * until the first successful detection and again after clearResults.
 */
public class MeasureParallel1Point extends MeasureControl {
    /**
     * Source of the reference line lookup, the fixed distance, the Z conversion, the formatting
     * and the view refresh; it is shared with the other measure controls.
     */
    private MeasureManager measureManager;
	/**
	 * Doubles as the "has results" flag: it is non-null only after a line was detected, and then
	 * always holds MeasureManager.INTERN_CRS.
	 */
	private String crs;
	/**
	 * The computed segment, stored in the internal CRS; the draw and export methods transform it
	 * to the CRS they need each time.
	 */
	private MeasureObject parallelLine;
	/**
	 * Position on the detected reference line that the segment is centred on; it is the handle
	 * users can drag and the source of the X/Y/Z info values.
	 */
	private MeasureObject referencePoint;
    /**
     * Cleared by setLabels and clearResults but never filled in this class.
     */
    private HashMap<String, String> labels;
    /**
     * Set by setSaved and reset whenever the result is rebuilt or cleared, so an edited
     * measurement reads as unsaved again.
     */
    private boolean saved;
    
    public MeasureParallel1Point(MeasureManager measureManager) {
        this.measureManager = measureManager;
        this.labels = new HashMap<String, String>();
    }

    @Override
    public int getType() {
        return MeasureControlType.DISTANCE;
    }
    
    @Override
    public int getMeasureType() {
        return 5;
    }

    @Override
    public int getMode() {
        return 41;
    }

    @Override
    public String getDescription() {
        return getTitle();
    }

    public static String getTitle() {
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.distance.parallel.1point", "Fixed Horizontal Distance parallel to Reference Line");
    }

    @Override
    public boolean acceptsMeasureClick() {
        return true;
    }
    
    /**
     * Resets every piece of state regardless of mode, so hasResults turns false and the next draw
     * call goes back to detection and preview.
     */
    @Override
    public void clearResults(int mode) {
    	this.crs = null;
    	this.parallelLine = null;
    	this.referencePoint = null;
        this.labels.clear();
        this.saved = false;
    }
    
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double radiusStudyArea, boolean screenPointInsideScene) {
    	// Without a result the panel still gets the same row layout with blank values, so its rows
    	// don't jump when a result appears.
    	if (hasResults() == false) {
            // We create the info properties with empty values.
            ArrayList<InfoProperty> infoProperties = new ArrayList<InfoProperty>();
            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.x", "X")));
            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.y", "Y")));
            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.z", "Z")));
            measureManager.addLinearReferenceInfoProperty(infoProperties, true);
            measureManager.addCenterZRangeInfoProperty(infoProperties, true);
            // The error row is only meaningful when the picked screen point fell outside the
            // scene; otherwise a default placeholder keeps the row count unchanged.
            if (screenPointInsideScene == false) {
                infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            }
            else {
                infoProperties.add(InfoProperty.getDefaultInfoProperty());
            }
            // Pads the list with default entries up to MeasureManager.MAX_LABELS_RESULT, so the
            // caller always receives a fixed number of rows; a list already at that size gets
            // none.
            for (int i = infoProperties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
                infoProperties.add(InfoProperty.getDefaultInfoProperty());
            }
            return infoProperties;
    	}
        // X and Y are shown in the horizontal display CRS and Z in the vertical one, so the point
        // is transformed twice from its internal CRS.
        String horizontalCRS = DrawUtil.getHorizontalCRS(measureManager);
        String verticalCRS = DrawUtil.getVerticalCRS(measureManager);
        
        OPoint3D referencePointHorizontal = this.referencePoint.transformToPoint(horizontalCRS);
        OPoint3D referencePointVertical = this.referencePoint.transformToPoint(verticalCRS);
        
        // The manager converts the raw vertical Z into the value to display.
        double referencePointZ = measureManager.getZValue(referencePointVertical.getZ());
        
        ArrayList<InfoProperty> infoProperties = new ArrayList<InfoProperty>();
        // X and Y use the decimal count that fits the horizontal CRS, while Z below is always
        // formatted with 3 decimals.
        infoProperties.add(new InfoProperty("x", Settings.getLanguage("ext_panorama.measure.control.panel.label.x", "X"), measureManager.formatOrdinate(referencePointHorizontal.getX(), UnitManager.getDecimalsWithCRS(horizontalCRS)), ""));
        infoProperties.add(new InfoProperty("y", Settings.getLanguage("ext_panorama.measure.control.panel.label.y", "Y"), measureManager.formatOrdinate(referencePointHorizontal.getY(), UnitManager.getDecimalsWithCRS(horizontalCRS)), ""));
        infoProperties.add(new InfoProperty("z", Settings.getLanguage("ext_panorama.measure.control.panel.label.z", "Z"), measureManager.formatOrdinate(referencePointZ, 3), ""));
        measureManager.addLinearReferenceInfoProperty(infoProperties, false);
        measureManager.addCenterZRangeInfoProperty(infoProperties, false);
        // radiusStudyArea is printed with 3 decimals; for example 0.12345 becomes 0.123 if Numbers
        // rounds.
        if (screenPointInsideScene == false) {
            infoProperties.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"), Numbers.doubleToString(radiusStudyArea, 3), ""));
        }
        else {
            infoProperties.add(InfoProperty.getDefaultInfoProperty());
        }
        for (int i = infoProperties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
            infoProperties.add(InfoProperty.getDefaultInfoProperty());
        }
        return infoProperties;
    }
    
	@Override
	public void setLabels() {
        this.labels.clear();
        this.measureManager.setBoundsCoordinate(this.referencePoint.getCRSCoordinate());
	}
	
    @Override
    public boolean hasResults() {
    	if (this.crs != null) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Works in a local plane anchored at one end position of the reference line. It projects both
     * line ends into that plane, takes the perpendicular to the line through the anchor, places
     * two points at plus and minus half the distance along it, and lifts them back to global 3D at
     * the anchor's local height. Returns a line object in the given CRS.
     */
    private static MeasureObject createParallelMeasureObject(String crs, SpatialLine referenceLine, double distance) {
		// The boolean picks which end position of the line is read; the false end is the anchor of
		// the perpendicular.
		OPoint3D referenceLinePoint0 = DrawUtil.getPosition(referenceLine, false);
		OPoint3D referenceLinePoint1 = DrawUtil.getPosition(referenceLine, true);
		
		// The frame is positioned at the anchor, so the global-to-local and local-to-global steps
		// below map back onto the same place.
		ReferenceFrame3D referenceFrame = DisplayCRSUtil.getTargetPlaneWithPosition(crs, referenceLinePoint0);

		Coordinate referenceLinePoint0Local = referenceFrame.globalToLocalCoordinate(referenceLinePoint0.getCoordinate());
		Coordinate referenceLinePoint1Local = referenceFrame.globalToLocalCoordinate(referenceLinePoint1.getCoordinate());
		
		// Only the in-plane X and Y matter for the perpendicular; the local Z is reapplied when
		// going back to 3D.
		OPoint2D referenceLinePoint1Local2D = OPoint2D.fromCoordinate(referenceLinePoint1Local, true);
		OPoint2D referenceLinePoint0Local2D = OPoint2D.fromCoordinate(referenceLinePoint0Local, true);

		OLine2D referenceLine2D = OLine2D.fromPoints(referenceLinePoint1Local2D, referenceLinePoint0Local2D);

		// Perpendicular through point 0, so the segment crosses the reference line exactly at the
		// anchor end.
		OLine2D line2D = referenceLine2D.getPerpendicular(referenceLinePoint0Local2D);

		// Example: a fixed distance of 10 gives halfDistance 5, so the two calls use +5 and -5
		// along the perpendicular, 10 units in total. A distance of 0 puts both ends at the same
		// position.
		double halfDistance = distance / 2;
		OPoint2D pointParallel0 = line2D.getPointAtDistance(halfDistance);
		OPoint2D pointParallel1 = line2D.getPointAtDistance(-halfDistance);

		// Both ends get the anchor's local Z, so the segment is level in the local plane rather
		// than following the reference line's slope.
		OPoint3D point3DParallel0Local = OPoint3D.fromPoint2D(pointParallel0, referenceLinePoint0Local.getZ(), true);
		OPoint3D point3DParallel1Local = OPoint3D.fromPoint2D(pointParallel1, referenceLinePoint0Local.getZ(), true);

		// Back to the CRS of the input line, so the returned object is tagged with that same crs.
		OPoint3D point3DParallel0Global = referenceFrame.localToGlobal(point3DParallel0Local);
		OPoint3D point3DParallel1Global = referenceFrame.localToGlobal(point3DParallel1Local);

		SpatialLine parallelLine = DrawUtil.createSpatialLineFromPointPair(point3DParallel0Global, point3DParallel1Global);
	
		return new MeasureObject(crs, parallelLine);
	}
	
    /**
     * Has two roles. With a result it only draws the stored segment and its handle. Without one,
     * and with a reference line available, a single measurement point triggers detection and
     * stores the result. If no result can be made, it draws handle images when measuring in two
     * viewers, or else a preview segment at the averaged position.
     */
    @Override
    public void drawMeasurement(Graphics2D g2d, ViewerComponent vc, PointMeasurement[] measurements, ViewerMeasurement[] viewerMeasurements, ViewProjection viewProjection,
            String crs, OPoint3D globalPositionAveragePoint3D, Point screenInsertionPoint, Rectangle rectSceneViewer, GraphicAttributes graphicAttr, boolean emphasis, boolean isThereASelection, boolean canRemoveMeasureHandle) {
		if (hasResults()) {
			// The stored segment is in the internal CRS, so it is transformed to the view's crs on
			// every draw.
			SpatialObject spatialObjectParallelLine = this.parallelLine.transformTo(crs).getObject();
			DrawGraphicsUtil.drawSpatialLine(spatialObjectParallelLine, viewProjection, g2d, graphicAttr.getLineColor(), graphicAttr.getLineComposite(), graphicAttr.getLineStroke());

			// The reference point is drawn as the draggable handle that canReplaceMeasureHandle
			// hit-tests.
			OPoint3D point3D = this.referencePoint.transformToPoint(crs);
			DrawGraphicsUtil.drawSpatialPoint(point3D, viewProjection, g2d, graphicAttr.getHandler(), graphicAttr.getHandlerComposite());
		    return;
		}
		if (measureManager.hasReferenceLine()) {
            // Detection only runs for a single measurement point that resolves to exactly one
            // world position; anything else falls through to the preview branch below.
            if (measurements.length == 1) {
                ArrayList<OPoint3D> worldPositions = DrawUtil.getWorldPositions(measurements, crs);
                if (worldPositions.size() == 1) {
                    OPoint3D worldPosition = worldPositions.get(0);
                    CRSCoordinate crsCoordinate = new CRSCoordinate(crs, worldPosition.getCoordinate());
    				// Null means no reference line object was found near the click; the first
    				// array element is the line itself, as a CRS-tagged spatial object.
    				Object[] result = measureManager.getLinearReferenceObject(crsCoordinate);
    				if (result != null) {
		    			// Must be set before the transform on the next lines, which use this.crs
		    			// as their target; setting it also makes hasResults true.
		    			this.crs = MeasureManager.INTERN_CRS;
		    			CRSSpatialObject referenceLineCrs = (CRSSpatialObject) result[0];
		    			SpatialLine referenceLine = (SpatialLine) referenceLineCrs.transformTo(this.crs).getObject();
		    			// The reference point is taken from the same line that is handed to
		    			// createParallelMeasureObject below.
		    			this.referencePoint = MeasureObjectUtil.getMeasureObjectPointFromSpatialLine(referenceLine, this.crs, null, false);
		    			this.parallelLine = MeasureParallel1Point.createParallelMeasureObject(this.crs, referenceLine, measureManager.getFixedDistanceLength());
			            // Focusing all views and then refreshing makes the next draw pass take the
			            // hasResults branch and draw the stored result.
			            measureManager.focusAllViews(this.referencePoint.getCRSCoordinate());
			    		// Must follow the assignment of referencePoint, because setLabels reads
			    		// its coordinate.
			    		setLabels();
			    		measureManager.refresh(true);
		    			return;
    				}
                }
            }
            // When measuring in two viewers no preview segment is built, only the handle images.
            if (measureManager.isMeasureIn1Viewer() == false) {
    	        DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(viewerMeasurements, viewProjection, g2d, rectSceneViewer, graphicAttr.getHandler(), graphicAttr.getHandlerComposite());
            }
			else if (globalPositionAveragePoint3D != null) {
                // Detection expects an internal-CRS coordinate, so the averaged position is
                // converted from the view CRS first.
                OPoint3D globalPositionAveragePoint3DStudyArea = CRSTransform.transformPoint(globalPositionAveragePoint3D, crs, MeasureManager.INTERN_CRS);
                CRSCoordinate crsCoordinateStudyArea = new CRSCoordinate(MeasureManager.INTERN_CRS, globalPositionAveragePoint3DStudyArea.getCoordinate());
				Object[] detectionResult = measureManager.getLinearReferenceObject(crsCoordinateStudyArea);
				if (detectionResult != null) {
					CRSSpatialObject line = (CRSSpatialObject) detectionResult[0];
					SpatialLine spatialLine = (SpatialLine) line.getObject();
					// The preview is built in the detected line's own CRS and is not stored, so it
					// is recomputed on every draw until a click creates the real result.
					MeasureObject parallelLine = createParallelMeasureObject(line.getCRS(), spatialLine, measureManager.getFixedDistanceLength());
					SpatialObject spatialObjectParallelLine = parallelLine.transformTo(crs).getObject();
					DrawGraphicsUtil.drawSpatialLine(spatialObjectParallelLine, viewProjection, g2d, graphicAttr.getLineColor(), graphicAttr.getLineComposite(), graphicAttr.getLineStroke());
				}
			}
		}
	}
    
    @Override
    public String getCRS() {
    	return this.crs;
    }
    
    @Override
    public boolean canStopMeasurement() {
    	return false;
    }
    
    @Override
    public boolean isMeasureOnMap2DPossible() {
    	return false;
    }
	
	@Override
	public void getMeasureMap2Actions(Measure2DActions m2da) {
	}

	/**
	 * 2D map version of drawMeasurement: it draws the stored segment in the map's CRS, or, without
	 * a result, previews the segment for the line detected at raster2DPointPosition. It never
	 * creates a result itself.
	 */
	@Override
	public void drawOnMap2D(Graphics2D g2d, PointMeasurement[] measurements, ViewDefinition viewDefinition, AffineTransform mapTransformation,
			OPoint3D raster2DPointPosition, GraphicAttributes graphicAttr) {
		if (hasResults()) {
			SpatialObject spatialObjectParallelLine = this.parallelLine.transformTo(viewDefinition.getCRS()).getObject();
			DrawGraphicsUtil.drawSpatialLineOnMap2D(spatialObjectParallelLine, mapTransformation, g2d, graphicAttr.getLineColor(), graphicAttr.getLineComposite(), graphicAttr.getLineStroke());
		    return;
		}
		if (measureManager.hasReferenceLine()) {
			// No preview without a cursor position on the raster.
			if (raster2DPointPosition != null) {
                // Converted from the map CRS to the internal CRS, which is the CRS the detection
                // works in, as in drawMeasurement.
                OPoint3D globalPositionAveragePoint3DStudyArea = CRSTransform.transformPoint(raster2DPointPosition, viewDefinition.getCRS(), MeasureManager.INTERN_CRS);
                CRSCoordinate crsCoordinateStudyArea = new CRSCoordinate(MeasureManager.INTERN_CRS, globalPositionAveragePoint3DStudyArea.getCoordinate());
				Object[] detectionResult = measureManager.getLinearReferenceObject(crsCoordinateStudyArea);
				if (detectionResult != null) {
					CRSSpatialObject line = (CRSSpatialObject) detectionResult[0];
					SpatialLine spatialLine = (SpatialLine) line.getObject();
					MeasureObject parallelLine = createParallelMeasureObject(line.getCRS(), spatialLine, measureManager.getFixedDistanceLength());
					SpatialObject spatialObjectParallelLine = parallelLine.transformTo(viewDefinition.getCRS()).getObject();
					DrawGraphicsUtil.drawSpatialLineOnMap2D(spatialObjectParallelLine, mapTransformation, g2d, graphicAttr.getLineColor(), graphicAttr.getLineComposite(), graphicAttr.getLineStroke());
				}
			}
		}
	}
    
    @Override
    public MeasureObject[] getMeasureObjects() {
    	return null;
    }    
    
    /**
     * Exposes only the segment, converted to the requested CRS; null until a result exists.
     */
    @Override
    public MeasureObject getSpatialObject(String crs) {
    	if (hasResults()) {
            return MeasureObjectUtil.getMeasureObjectLineFromMeasureObjectLine(this.parallelLine, crs);
    	}
    	return null;
    }
    
    @Override
    public MeasureObject getSpatialObject2(int index, String crs) {
    	return null;
    }
    
    /**
     * List form of getSpatialObject, also built from the segment alone; the type argument is not
     * consulted.
     */
    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int type, String crs) {
    	if (hasResults()) {
    		return MeasureObjectUtil.getListMeasureObjectLinesFromMeasureObjectLine(this.parallelLine, crs);
    	}
    	return null;
    }
    
    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
    	return null;
    }

	/**
	 * True as soon as there is at least one viewer measurement; an empty list gives false.
	 */
	@Override
	public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasurements) {
		if (viewerMeasurements.size() > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Only the reference point can be grabbed, hit-tested in the current viewer's CRS against the
	 * mouse position.
	 */
	@Override
	public boolean canReplaceMeasureHandle(ViewerComponent vc, ViewerMeasurement[] measures, MouseEvent me) {
		if (hasResults() == false) {
	        return false;
	    }
        MapViewer curViewer = vc.getMapViewer();
        String crs = curViewer.getViewCRS();

        return DrawUtil.checkMeasurement(vc, me, this.referencePoint.transformToPoint(crs));
    }

    /**
     * Re-runs detection at the cursor position and rebuilds the reference point and segment in the
     * stored internal CRS. If the cursor has no 3D position, nothing changes. If no line is found
     * there, the old geometry stays but is still marked unsaved.
     */
    @Override
    public void replaceMeasureHandle(ViewerComponent vc, ViewerMeasurement[] measures, MouseEvent me) {
		if (hasResults() == false) {
	        return;
	    }
    	// Null means the cursor is not over a resolvable 3D position, so the drag is ignored and
    	// the saved flag stays as it was.
    	OPoint3D point3D = DrawUtil.getCurrentCursorPosition(vc, me.getX(), me.getY());
        if (point3D == null) {
        	return;
        }
        MapViewer curViewer = vc.getMapViewer();
        String crs = curViewer.getViewCRS();

        CRSCoordinate crsCoordinate = new CRSCoordinate(crs, point3D.getCoordinate());
		Object[] result = measureManager.getLinearReferenceObject(crsCoordinate);
		if (result != null) {
			CRSSpatialObject referenceLineCrs = (CRSSpatialObject) result[0];
			// this.crs is non-null here, because the hasResults guard above has passed.
			SpatialLine referenceLine = (SpatialLine) referenceLineCrs.transformTo(this.crs).getObject();
    		this.referencePoint = MeasureObjectUtil.getMeasureObjectPointFromSpatialLine(referenceLine, this.crs, null, false);
			this.parallelLine = MeasureParallel1Point.createParallelMeasureObject(this.crs, referenceLine, measureManager.getFixedDistanceLength());
		}
        this.saved = false;
        // Also re-applies the bounds coordinate when detection failed, in that case with the
        // unchanged reference point.
        setLabels();
    }
    
    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent vc, MouseEvent me) {
		return false;
    }

    @Override
    public void removeMeasureHandle(ViewerComponent vc, MouseEvent me) {}
    
    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> measurementPoints) {
        return false;
    }
    
	@Override
	public boolean aboveLineSegment(ViewerComponent vc, ViewerMeasurement[] measures, MouseEvent me) {
		return false;
	}

	@Override
	public boolean addPointWhenAboveLineSegment(MapViewer mapViewer, ViewerMeasurement[] measures, MouseEvent me) {
		return false;
	}

	@Override
	public void setSaved() {
		this.saved = true;
	}
	
	@Override
	public void clearSaved() {
		this.saved = false;
	}
	
	@Override
	public boolean isSaved() {
		return this.saved;
	}
	
	@Override
	public void setNewSpatialObject(String name, SpatialObject spatialObject) {
		// Not used.
	}
	
    /**
     * Resizes the existing segment to a new fixed distance without detecting the line again. It
     * keeps the direction from the reference point to the segment's first end and recentres the
     * segment on the reference point. The X and Y of the stored internal-CRS coordinates are used
     * directly, not the local frame used by createParallelMeasureObject.
     */
    @Override
    public void changedMeasureOptions() {
		if (hasResults() == false) {
	        return;
	    }
		// This local shadows the field; it is an end position of the current segment, while
		// this.referencePoint below is the field.
		OPoint3D referencePoint = MeasureObjectUtil.getPosition(this.parallelLine, false);
		
		// Built from the reference point towards the old end, so distances along it are measured
		// on the segment's own line.
		OLine2D referenceLine2D = OLine2D.fromPoints(this.referencePoint.getPoint().to2D(), referencePoint.to2D());

		// Example: a new fixed distance of 4 moves the ends to +2 and -2 along that line, giving a
		// 4-unit segment.
		double halfDistance = measureManager.getFixedDistanceLength() / 2;
		OPoint2D pointParallel0 = referenceLine2D.getPointAtDistance(halfDistance);
		OPoint2D pointParallel1 = referenceLine2D.getPointAtDistance(-halfDistance);

		// Both new ends take the Z of the old end, so the segment's height is kept.
		OPoint3D point3DParallel0 = OPoint3D.fromPoint2D(pointParallel0, referencePoint.getZ(), true);
		OPoint3D point3DParallel1 = OPoint3D.fromPoint2D(pointParallel1, referencePoint.getZ(), true);

		this.parallelLine = MeasureObjectUtil.getMeasureObjectLineFromPointPair(point3DParallel0, point3DParallel1, this.crs, null);
    }
    
    @Override
    public SpatialBox getDisplayBox(String crs) {
    	return null;
    }

    @Override
    public void setDisplayBox(SpatialBox displayBox) {}

    @Override
    public void createPointCloudSelection() {}
    
    @Override
    public DisplayHotspotList getDisplayHandles(String crs) {
    	return null;
    }

    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }

    public static ArrayList<Integer> getMeasureAttributeFunctions() {
        return null;
    }

    /**
     * Only the first point's coordinates, its ground height, and the linear reference and centre-Z
     * values delegated to the manager give a number; every other function, including codes not
     * listed, gives null, as does the case without a result.
     */
    @Override
    public Double getAttributeFormula(int attributeFunction, String crs, MapViewer mapViewer) {
    	if (hasResults() == false) {
    		return null;
    	}
    	// Point 1 is the reference point, converted to the requested crs for each ordinate.
    	if (attributeFunction == MeasureAttributeFunction.POINT1_X) {
    		return new Double(MeasureObjectUtil.getPointX(this.referencePoint, crs));
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT1_Y) {
    		return new Double(MeasureObjectUtil.getPointY(this.referencePoint, crs));
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT1_Z) {
    		return new Double(MeasureObjectUtil.getPointZ(this.referencePoint, crs));
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
    		// The ground height is derived from the point's Z in the requested crs and the given
    		// map viewer.
    		return DrawUtil.getGroundHeight(mapViewer, MeasureObjectUtil.getPointZ(this.referencePoint, crs));
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT2_X) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT2_Y) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT2_Z) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.DISTANCE_XYZ) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.DISTANCE_XY) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.DISTANCE_X) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.DISTANCE_Y) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.DISTANCE_Z) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.LENGTH_XYZ) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.LENGTH_XY) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.LENGTH_Z) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.AREA_XYZ) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.AREA_XY) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.SLOPE) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.SLANT) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.CLEARANCE) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.SPAN) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.LREF_LENGTH) {
    		// Linear reference values come from the manager's own state, not from this control's
    		// fields.
    		return measureManager.getLinearReferenceAttributeFormulaLength();
    	}
    	else if (attributeFunction == MeasureAttributeFunction.WIDTH_RAIL) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.LENGTH_XYZ_2) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.LENGTH_XY_2) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.LENGTH_Z_2) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.RADIUS_CIRCLE) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.CENTER_POINT_X) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.CENTER_POINT_Y) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.CENTER_POINT_Z) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
    		return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
    	}
    	else if (attributeFunction == MeasureAttributeFunction.LREF_DISTANCE_XY) {
    		return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
    	}
    	else if (attributeFunction == MeasureAttributeFunction.LREF_DISTANCE_Z) {
    		return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
    	}
    	else if (attributeFunction == MeasureAttributeFunction.LREF_TIMESTAMP) {
    		return measureManager.getLinearReferenceAttributeFormulaTimestamp();
    	}
    	else if (attributeFunction == MeasureAttributeFunction.CENTER_Z_RANGE) {
    		// Centre Z range values are also kept by the manager; this control only passes them
    		// on.
    		return measureManager.getCenterZRangeAttributeFormula();
    	}
    	else if (attributeFunction == MeasureAttributeFunction.CENTER_Z_MIN) {
    		return measureManager.getCenterZMinAttributeFormula();
    	}
    	else if (attributeFunction == MeasureAttributeFunction.CENTER_Z_MAX) {
    		return measureManager.getCenterZMaxAttributeFormula();
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT3_X) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT4_X) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT5_X) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT6_X) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT7_X) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT8_X) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT9_X) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT10_X) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT11_X) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT12_X) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT13_X) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT14_X) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT15_X) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT16_X) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT17_X) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT18_X) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT19_X) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT20_X) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT3_Y) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT4_Y) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT5_Y) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT6_Y) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT7_Y) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT8_Y) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT9_Y) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT10_Y) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT11_Y) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT12_Y) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT13_Y) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT14_Y) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT15_Y) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT16_Y) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT17_Y) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT18_Y) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT19_Y) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT20_Y) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT3_Z) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT4_Z) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT5_Z) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT6_Z) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT7_Z) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT8_Z) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT9_Z) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT10_Z) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT11_Z) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT12_Z) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT13_Z) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT14_Z) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT15_Z) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT16_Z) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT17_Z) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT18_Z) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT19_Z) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.POINT20_Z) {
    		// Not applicable.
    		return null;
    	}
    	else if (attributeFunction == MeasureAttributeFunction.ANGLE) {
    		// Not applicable.
    		return null;
    	}
    	return null;
	}
    
    /**
     * No integer attribute is ever produced: ATTACHMENTS and all other codes give null.
     */
    @Override
    public Integer getAttributeFormulaInt(int attributeFunction) {
    	if (hasResults() == false) {
    		return null;
    	}
    	if (attributeFunction == MeasureAttributeFunction.ATTACHMENTS) {
    		// Not applicable.
    		return null;
    	}
    	return null;
    }
}
