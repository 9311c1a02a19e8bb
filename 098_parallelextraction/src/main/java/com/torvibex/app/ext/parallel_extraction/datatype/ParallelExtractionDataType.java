package com.torvibex.app.ext.parallel_extraction.datatype;

import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.parallel_extraction.control.ControlPanel;
import com.torvibex.app.ext.parallel_extraction.manager.MoveDetectorManager;
import com.torvibex.app.ext.parallel_extraction.model.FeatureCoordinate;
import com.torvibex.app.ext.parallel_extraction.model.FeatureLine;
import com.torvibex.app.ext.parallel_extraction.model.FeaturePoint;
import com.torvibex.app.ext.parallel_extraction.model.SliceObject;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.render.ViewClip;
import com.torvibex.orbit.core.render.ViewClipBox;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.operation.change.AddObjects;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChange;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.viewer.action.ZoomBoundsAction;
import com.torvibex.tool.message.Message;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeMap;

import javax.swing.JComponent;

/**
 * The parallel extraction of feature lines along a path: vertical slices across the path, one
 * after the other at a step from the last, and in each slice the points where the feature lines
 * (kerbs, markings, rails) cross it. The lines are started in the first slice (or in the newest
 * one), carried on to each new slice at the same place beside the path and then moved to where
 * the feature is; finished lines are written to the recordable line dataset.
 *
 * <p>Positions are kept in a metric coordinate system around the start of the path, so that
 * distances along it are in metres; the views get them in their own coordinate systems.</p>
 */
public final class ParallelExtractionDataType {

	/** Half the width of a slice across the path, in metres. */
	public static final double SLICE_HALF_WIDTH = 10.0;

	/** Size of the marker of the path in the slice view, in pixels. */
	private static final int PATH_MARKER_SIZE = 20;

	/** The name of the file the feature points are saved to, in the path directory. */
	public static final String POINTS_FILE = "parallel_extraction_points.csv";

	private final ControlPanel controlPanel;
	private final String pathCRS;
	private String metricCRS;
	private final Coord3dDouble pathStart, pathEnd;
	private final double pathLength;
	/* The unit direction of the path and the unit vector to its left, in the horizontal plane. */
	private final double dirX, dirY, leftX, leftY;

	private final ArrayList<SliceObject> slices = new ArrayList<SliceObject>();
	private int currentSlice;
	private final TreeMap<Integer, FeatureLine> lines = new TreeMap<Integer, FeatureLine>();
	private FeatureLine currentLine;
	private FeaturePoint lastPoint;
	private int nextLineId = 1, nextPointId = 1, nextGroupId = 1, currentGroupId;
	private final Coord3dDouble[] stepCoordinates = new Coord3dDouble[3];
	private Rectangle rectangleOfIntersection;
	private boolean showAllSlices;

	/**
	 * @param controlPanel The panel of the extraction.
	 * @param coordinates The start and the end of the path, in the coordinate system of the path.
	 */
	public ParallelExtractionDataType(ControlPanel controlPanel, CRSCoordinate[] coordinates) {
		this.controlPanel = controlPanel;
		this.pathCRS = coordinates[0].getCRS();
		/* Step: the metric coordinate system around the start of the path. */
		this.metricCRS = LocalGeoGraphicPlane.createMetricCRS(pathCRS, coordinates[0].getCoordinate());
		this.pathStart = toMetric(coordinates[0]);
		this.pathEnd = toMetric(coordinates[1]);
		double dx = pathEnd.getX() - pathStart.getX(), dy = pathEnd.getY() - pathStart.getY();
		this.pathLength = Math.hypot(dx, dy);
		this.dirX = (pathLength > 0) ? dx / pathLength : 1.0;
		this.dirY = (pathLength > 0) ? dy / pathLength : 0.0;
		this.leftX = -dirY;
		this.leftY = dirX;
		Message.print("ParallelExtractionDataType", "Path of " + String.format(Locale.ROOT, "%.2f", pathLength) + " m in '" + pathCRS + "'");
	}

	// -------------------------------------------------------------------------
	// coordinates
	// -------------------------------------------------------------------------

	private Coord3dDouble toMetric(CRSCoordinate coordinate) {
		CRSCoordinate metric = metricCRS.equals(coordinate.getCRS()) ? coordinate : coordinate.transformTo(metricCRS);
		return Coord3dDouble.fromCoordinate(metric.getCoordinate());
	}

	private CRSCoordinate fromMetric(Coordinate coordinate, String crs) {
		CRSCoordinate metric = new CRSCoordinate(metricCRS, coordinate);
		return ((crs == null) || crs.equals(metricCRS)) ? metric : metric.transformTo(crs);
	}

	private OPoint3D toPoint(Coordinate coordinate) {
		return new OPoint3D(coordinate.getX(), coordinate.getY(), coordinate.getZ(), false);
	}

	/** @return The metric coordinate system of the extraction. */
	public String getMetricCRS() {
		return metricCRS;
	}

	/** @return The length of the path, in metres. */
	public double getPathLength() {
		return pathLength;
	}

	/* The point of the path at a distance from its start (the height between both ends). */
	private Coord3dDouble pathPoint(double distance) {
		double t = (pathLength > 0) ? distance / pathLength : 0.0;
		return new Coord3dDouble(pathStart.getX() + dirX * distance, pathStart.getY() + dirY * distance,
				pathStart.getZ() + (pathEnd.getZ() - pathStart.getZ()) * t);
	}

	/* The line across the path at a distance, from its left to its right, in the metric system. */
	private OLine3D sliceLine(double distance) {
		Coord3dDouble center = pathPoint(distance);
		return new OLine3D(new OPoint3D(center.getX() + leftX * SLICE_HALF_WIDTH, center.getY() + leftY * SLICE_HALF_WIDTH, center.getZ(), false),
				new OPoint3D(center.getX() - leftX * SLICE_HALF_WIDTH, center.getY() - leftY * SLICE_HALF_WIDTH, center.getZ(), false), false);
	}

	private OLine3D lineIn(OLine3D metricLine, String crs) {
		if (metricLine == null) return null;
		CRSCoordinate a = fromMetric(metricLine.getPoint0().getCoordinate(), crs);
		CRSCoordinate b = fromMetric(metricLine.getPoint1().getCoordinate(), crs);
		return new OLine3D(toPoint(a.getCoordinate()), toPoint(b.getCoordinate()), false);
	}

	/* The distance along the path of the foot of a metric point. */
	private double distanceOf(OPoint3D point) {
		return (point.getX() - pathStart.getX()) * dirX + (point.getY() - pathStart.getY()) * dirY;
	}

	// -------------------------------------------------------------------------
	// slices
	// -------------------------------------------------------------------------

	/** @return The number of slices (the id of the newest). */
	public int getSliceCounter() {
		return slices.size();
	}

	/** @return The slice shown, null while there is none. */
	public SliceObject getSliceObject() {
		return (currentSlice > 0) ? slices.get(currentSlice - 1) : null;
	}

	private SliceObject getSlice(int sliceId) {
		return ((sliceId >= 1) && (sliceId <= slices.size())) ? slices.get(sliceId - 1) : null;
	}

	/** @return True when the slice shown is the newest, the one new slices follow. */
	public boolean isMaximumSliceActive() {
		return currentSlice == slices.size();
	}

	/**
	 * Make the next slice: the first at the start of the path, each next one a step further along
	 * it (at most at its end). The new slice is shown.
	 * @param crs The coordinate system wanted for the line.
	 * @param distance The step from the newest slice, in metres.
	 * @return The line of the new slice across the path.
	 */
	public OLine3D getNewSlice(String crs, double distance) {
		double at = slices.isEmpty() ? 0.0 : Math.min(pathLength, slices.get(slices.size() - 1).getDistance() + distance);
		SliceObject slice = new SliceObject(slices.size() + 1, at, sliceLine(at));
		slices.add(slice);
		currentSlice = slice.getSliceId();
		calculateStepCoordinates();
		return lineIn(slice.getMetricLine(), crs);
	}

	/**
	 * Carry the running lines on to the new slice: each line that is not interrupted and has a
	 * point in the slice before gets a point at the same place beside the path, or (for a direction
	 * point) where its last two points lead. The new points are to be moved onto the features.
	 * @param crs The coordinate system of the line.
	 * @param line The line of the new slice.
	 */
	public void saveNewPoints(String crs, OLine3D line) {
		SliceObject slice = getSliceObject();
		if ((slice == null) || (slice.getSliceId() < 2)) return;
		if (line != null) slice.setMetricLine(new OLine3D(toPoint(toMetric(new CRSCoordinate(crs, line.getPoint0().getCoordinate()))),
				toPoint(toMetric(new CRSCoordinate(crs, line.getPoint1().getCoordinate()))), false));
		SliceObject previous = getSlice(slice.getSliceId() - 1);
		double step = slice.getDistance() - previous.getDistance();
		for (FeatureLine featureLine : lines.values()) {
			FeaturePoint last = featureLine.getPoint(previous.getSliceId());
			if (featureLine.isInterrupted() || (last == null) || (featureLine.getPoint(slice.getSliceId()) != null)) continue;
			Coord3dDouble c = last.getCoordinate();
			double x = c.getX() + dirX * step, y = c.getY() + dirY * step, z = c.getZ();
			FeaturePoint before = featureLine.getPoint(previous.getSliceId() - 1);
			SliceObject beforeSlice = getSlice(previous.getSliceId() - 1);
			if (last.isDirection() && (before != null) && (previous.getDistance() - beforeSlice.getDistance() > 0)) {
				/* A direction point: the line goes on the way its last two points go. */
				double f = step / (previous.getDistance() - beforeSlice.getDistance());
				Coord3dDouble b = before.getCoordinate();
				x = c.getX() + (c.getX() - b.getX()) * f;
				y = c.getY() + (c.getY() - b.getY()) * f;
				z = c.getZ() + (c.getZ() - b.getZ()) * f;
			}
			FeaturePoint point = new FeaturePoint(nextPointId++, featureLine.getLineId(), slice.getSliceId(), new Coord3dDouble(x, y, z),
					last.isDirection());
			point.setGroupId(last.getGroupId());
			featureLine.putPoint(point);
		}
	}

	/**
	 * @param crs The coordinate system wanted.
	 * @return The line of the slice shown, null while there is none.
	 */
	public OLine3D getSavedSlice(String crs) {
		SliceObject slice = getSliceObject();
		return (slice == null) ? null : lineIn(slice.getMetricLine(), crs);
	}

	/**
	 * @param crs The coordinate system wanted.
	 * @param sliceId The id of a slice.
	 * @return The line of that slice, null when there is no such slice.
	 */
	public OLine3D getLineWithSliceId(String crs, int sliceId) {
		SliceObject slice = getSlice(sliceId);
		return (slice == null) ? null : lineIn(slice.getMetricLine(), crs);
	}

	/**
	 * @param sliceId The id of a slice.
	 * @return The box of the slice view that showed that slice, null when it was not shown.
	 */
	public ViewClip getViewClipWithSliceId(int sliceId) {
		SliceObject slice = getSlice(sliceId);
		return (slice == null) ? null : slice.getViewClip();
	}

	/**
	 * Keep the box of the slice view with the slice shown.
	 * @param clip The box.
	 */
	public void updateViewClip(ViewClipBox clip) {
		SliceObject slice = getSliceObject();
		if (slice != null) slice.setViewClip(clip);
	}

	/** Show the first slice. */
	public void goFirstSlice() {
		if (!slices.isEmpty()) currentSlice = 1;
	}

	/** Show the slice before the one shown. */
	public void goPreviousSlice() {
		if (currentSlice > 1) currentSlice--;
	}

	/** Show the slice after the one shown. */
	public void goNextSlice() {
		if (currentSlice < slices.size()) currentSlice++;
	}

	/** Show the newest slice. */
	public void goLastSlice() {
		currentSlice = slices.size();
	}

	/**
	 * Delete the newest slice, when it is shown, with its points; the slice before is shown.
	 * @return The line of the deleted slice (metric), null when nothing was deleted.
	 */
	public OLine3D deleteSlice() {
		if (slices.isEmpty() || !isMaximumSliceActive()) {
			Message.printWarning("ParallelExtractionDataType", "Only the newest slice can be deleted");
			return null;
		}
		SliceObject slice = slices.remove(slices.size() - 1);
		for (FeatureLine featureLine : new ArrayList<FeatureLine>(lines.values())) {
			featureLine.removePoint(slice.getSliceId());
			if (featureLine.size() == 0) lines.remove(featureLine.getLineId());
		}
		currentSlice = slices.size();
		calculateStepCoordinates();
		return slice.getMetricLine();
	}

	/** @return True when a next step can be made: the newest slice is shown and the path goes on. */
	public boolean checkNextSliceStep() {
		return !slices.isEmpty() && isMaximumSliceActive() && (slices.get(slices.size() - 1).getDistance() < pathLength - 1e-6);
	}

	/** Go on to a next step: the points of the slice shown are saved before the next slice is made. */
	public void goNextSliceStep() {
		saveFeaturePoints();
	}

	/**
	 * Work out where the small, normal and large steps of the extension lead from the newest
	 * slice; a step beyond the end of the path leads nowhere.
	 */
	public void calculateStepCoordinates() {
		double[] steps = {controlPanel.getExtension().getSmallStep(), controlPanel.getExtension().getNormalStep(),
				controlPanel.getExtension().getLargeStep()};
		double from = slices.isEmpty() ? 0.0 : slices.get(slices.size() - 1).getDistance();
		for (int i = 0; i < steps.length; i++) {
			double at = from + steps[i];
			stepCoordinates[i] = (!slices.isEmpty() && (steps[i] > 0) && (at <= pathLength + 1e-6)) ? pathPoint(at) : null;
		}
	}

	/** @return The number of steps that lead somewhere on the path. */
	public int getNumberOfMetricCoordinates() {
		int count = 0;
		for (Coord3dDouble c : stepCoordinates) if (c != null) count++;
		return count;
	}

	/** @return For the small, normal and large step: can it be made? */
	public boolean[] canGoNextSteps() {
		boolean next = checkNextSliceStep();
		return new boolean[] {next && (stepCoordinates[0] != null), next && (stepCoordinates[1] != null), next && (stepCoordinates[2] != null)};
	}

	/** @return The thickness of the slices, in centimetres. */
	public double getSliceThickness() {
		return controlPanel.getSliceThickness() * 100.0;
	}

	/** @return The line of the slice shown, in the metric system, null while there is none. */
	public OLine3D getCurrentMetricLine() {
		SliceObject slice = getSliceObject();
		return (slice == null) ? null : slice.getMetricLine();
	}

	/**
	 * Take the line of the slice shown from the box of the slice view.
	 * @param crs The coordinate system of the box.
	 * @param one The middle of one end of the box.
	 * @param two The middle of the other end.
	 */
	public void calculatedNewMetricLine(String crs, Coord3dDouble one, Coord3dDouble two) {
		SliceObject slice = getSliceObject();
		if ((slice == null) || (crs == null)) return;
		slice.setMetricLine(new OLine3D(toPoint(toMetric(new CRSCoordinate(crs, one))), toPoint(toMetric(new CRSCoordinate(crs, two))), false));
	}

	/**
	 * @param line The line of the slice shown, in the metric system.
	 */
	public void setCalculatedMetricLine(OLine3D line) {
		SliceObject slice = getSliceObject();
		if ((slice != null) && (line != null)) slice.setMetricLine(line);
	}

	/**
	 * Start the extraction again with one slice where a line lies (after all lines were written).
	 * @param line The line across the path, in the metric system.
	 */
	public void createSliceObject(OLine3D line) {
		if (line == null) return;
		double at = Math.max(0.0, Math.min(pathLength, distanceOf(line.getPoint(0.5))));
		slices.add(new SliceObject(slices.size() + 1, at, line));
		currentSlice = slices.size();
		calculateStepCoordinates();
	}

	/** Remove all slices and lines. */
	public void clearStructure() {
		slices.clear();
		lines.clear();
		currentSlice = 0;
		currentLine = null;
		lastPoint = null;
		currentGroupId = 0;
		calculateStepCoordinates();
	}

	/**
	 * Work out where the path crosses the slice shown in the slice view: a small square there
	 * takes no points.
	 * @param sliceComponent The component of the slice view.
	 */
	public void calculateIntersection(JComponent sliceComponent) {
		rectangleOfIntersection = null;
		SliceObject slice = getSliceObject();
		if (slice == null) return;
		ViewProjection projection = controlPanel.getSliceViewProjection();
		if ((projection == null) || (projection.getCRS() == null)) return;
		Coordinate crossing = fromMetric(pathPoint(slice.getDistance()), projection.getCRS()).getCoordinate();
		OPoint3D pixel = OPoint3D.create();
		if (!projection.worldToPixel(toPoint(crossing), pixel)) return;
		Rectangle rectangle = new Rectangle((int) pixel.getX() - PATH_MARKER_SIZE / 2, (int) pixel.getY() - PATH_MARKER_SIZE / 2,
				PATH_MARKER_SIZE, PATH_MARKER_SIZE);
		if ((sliceComponent == null) || rectangle.intersects(new Rectangle(0, 0, sliceComponent.getWidth(), sliceComponent.getHeight())))
			rectangleOfIntersection = rectangle;
	}

	/** @return The square of the slice view where the path crosses the slice, null when not shown. */
	public Rectangle getRectangleOfIntersection() {
		return rectangleOfIntersection;
	}

	/** Show all slices on the maps, or only the one shown (switched each time). */
	public void showAllOtherSlices() {
		showAllSlices = !showAllSlices;
	}

	/** @return True when the maps show all slices. */
	public boolean isShowAllSlices() {
		return showAllSlices;
	}

	// -------------------------------------------------------------------------
	// feature lines and points
	// -------------------------------------------------------------------------

	/** @return True when lines are started: in the first slice. */
	public boolean checkLineWhenStartSlice() {
		return currentSlice == 1;
	}

	/** @return True when a new line can start in a later slice: the newest one is shown. */
	public boolean checkLineWhenLastSlice() {
		return (currentSlice > 1) && isMaximumSliceActive();
	}

	/** Start a new feature line; the next coordinate added is its point. */
	public void createLine() {
		currentLine = new FeatureLine(nextLineId++);
		lines.put(currentLine.getLineId(), currentLine);
	}

	/**
	 * Give the line started its point in the slice shown.
	 * @param coordinate The point.
	 * @param add True to add a new point, false to move the point the line has in the slice.
	 * @param direction True for a direction point.
	 */
	public void addCoordinate(CRSCoordinate coordinate, boolean add, boolean direction) {
		SliceObject slice = getSliceObject();
		if ((slice == null) || (currentLine == null)) return;
		FeaturePoint existing = currentLine.getPoint(slice.getSliceId());
		if (!add && (existing != null)) {
			existing.setCoordinate(toMetric(coordinate));
			existing.setDirection(direction);
			lastPoint = existing;
		} else {
			lastPoint = new FeaturePoint(nextPointId++, currentLine.getLineId(), slice.getSliceId(), toMetric(coordinate), direction);
			currentLine.putPoint(lastPoint);
		}
		slice.setSaved(false);
	}

	/**
	 * Start a new feature line at a point of the slice shown.
	 * @param coordinate The point.
	 */
	public void createNewFeatureLine(CRSCoordinate coordinate) {
		createLine();
		addCoordinate(coordinate, true, false);
	}

	/** @return The point added last, null before any. */
	public FeaturePoint getLastFeaturePoint() {
		return lastPoint;
	}

	private FeaturePoint findPoint(int pointId) {
		for (FeatureLine featureLine : lines.values())
			for (FeaturePoint point : featureLine.getPoints()) if (point.getPointId() == pointId) return point;
		return null;
	}

	/**
	 * Move a point.
	 * @param pointId The id of the point.
	 * @param target Its new place.
	 * @param direction True for a direction point.
	 */
	public void refreshCoordinate(int pointId, CRSCoordinate target, boolean direction) {
		FeaturePoint point = findPoint(pointId);
		if (point == null) return;
		point.setCoordinate(toMetric(target));
		point.setDirection(direction);
		SliceObject slice = getSlice(point.getSliceId());
		if (slice != null) slice.setSaved(false);
	}

	/**
	 * @param crs The coordinate system wanted.
	 * @param pointId The id of a point.
	 * @return Its place, null when there is no such point.
	 */
	public Coordinate getCurrentCoordinate(String crs, int pointId) {
		FeaturePoint point = findPoint(pointId);
		return (point == null) ? null : fromMetric(point.getCoordinate(), crs).getCoordinate();
	}

	/**
	 * @param crs The coordinate system wanted.
	 * @return The points of the slice shown.
	 */
	public ArrayList<FeatureCoordinate> getFeatureCoordinatesSlice(String crs) {
		return getFeatureCoordinatesSlice(currentSlice, crs);
	}

	/**
	 * @param sliceId The id of a slice.
	 * @param crs The coordinate system wanted.
	 * @return The points of that slice.
	 */
	public ArrayList<FeatureCoordinate> getFeatureCoordinatesSlice(int sliceId, String crs) {
		ArrayList<FeatureCoordinate> result = new ArrayList<FeatureCoordinate>();
		for (FeatureLine featureLine : lines.values()) {
			FeaturePoint point = featureLine.getPoint(sliceId);
			if (point != null) result.add(new FeatureCoordinate(point, fromMetric(point.getCoordinate(), crs), featureLine.isInterrupted()));
		}
		return result;
	}

	/**
	 * @param groupId The id of a group.
	 * @return The points of the group in the slice shown, as "id_direction".
	 */
	public ArrayList<String> getFeaturePointIds(int groupId) {
		ArrayList<String> ids = new ArrayList<String>();
		for (FeatureLine featureLine : lines.values()) {
			FeaturePoint point = featureLine.getPoint(currentSlice);
			if ((point != null) && (point.getGroupId() == groupId)) ids.add(point.getPointId() + "_" + point.isDirection());
		}
		return ids;
	}

	/**
	 * @param pointId The id of a point.
	 * @return True when it is a point of the slice shown that is not saved yet (it may be removed).
	 */
	public boolean featurePointInNewList(int pointId) {
		FeaturePoint point = findPoint(pointId);
		SliceObject slice = getSliceObject();
		return (point != null) && (slice != null) && (point.getSliceId() == slice.getSliceId()) && !slice.isSaved();
	}

	/**
	 * Remove a point not saved yet; a line left without points goes.
	 * @param featureCoordinate The point.
	 */
	public void removeFeaturePoint(FeatureCoordinate featureCoordinate) {
		if (!featurePointInNewList(featureCoordinate.getPointId())) return;
		FeatureLine featureLine = lines.get(featureCoordinate.getLineId());
		if (featureLine == null) return;
		featureLine.removePoint(featureCoordinate.getSliceId());
		if (featureLine.size() == 0) lines.remove(featureLine.getLineId());
		if ((lastPoint != null) && (lastPoint.getPointId() == featureCoordinate.getPointId())) lastPoint = null;
	}

	/**
	 * Make a point a direction point: its line goes on the way its last two points go.
	 * @param featureCoordinate The point.
	 */
	public void changeDirection(FeatureCoordinate featureCoordinate) {
		FeaturePoint point = findPoint(featureCoordinate.getPointId());
		if (point != null) point.setDirection(true);
	}

	/**
	 * Interrupt the line of a point (it is not carried on) or restart it.
	 * @param featureCoordinate The point.
	 * @param interrupt True to interrupt, false to restart.
	 */
	public void changeInterruptStatus(FeatureCoordinate featureCoordinate, boolean interrupt) {
		FeatureLine featureLine = lines.get(featureCoordinate.getLineId());
		if (featureLine != null) featureLine.setInterrupted(interrupt);
	}

	// -------------------------------------------------------------------------
	// groups
	// -------------------------------------------------------------------------

	/**
	 * Add a point to the group being made (a new group when none is).
	 * @param featureCoordinate The point.
	 */
	public void setGroup(FeatureCoordinate featureCoordinate) {
		setGroup(findPoint(featureCoordinate.getPointId()));
	}

	/**
	 * Add a point to the group being made (a new group when none is).
	 * @param point The point, or null.
	 */
	public void setGroup(FeaturePoint point) {
		if (point == null) return;
		if (currentGroupId == 0) currentGroupId = nextGroupId++;
		point.setGroupId(currentGroupId);
	}

	/** End the group being made: the next point grouped starts a new one. */
	public void clearGroup() {
		currentGroupId = 0;
	}

	/**
	 * Take a point out of its group.
	 * @param featureCoordinate The point.
	 */
	public void setUngroup(FeatureCoordinate featureCoordinate) {
		FeaturePoint point = findPoint(featureCoordinate.getPointId());
		if (point != null) point.setGroupId(0);
	}

	/**
	 * Move the points of a group (or of a line without group) of a slice by the movement that the
	 * profile detector found between two slices.
	 * @param sliceId The id of the slice.
	 * @param key The group id, or {@link MoveDetectorManager#PREFIX_ONE_POINT} and the line id.
	 * @param movement The movement in the coordinates of the plane of the slice.
	 * @param crs The coordinate system of the plane.
	 * @param plane The plane of the slice.
	 */
	public void updatePositionAfterDetection(int sliceId, String key, Point2D movement, String crs, OPlane3D plane) {
		OPoint3D origin = plane.getPlanePoint(0, 0, 0);
		OPoint3D moved = plane.getPlanePoint(movement.getX(), movement.getY(), 0);
		double mx = moved.getX() - origin.getX(), my = moved.getY() - origin.getY(), mz = moved.getZ() - origin.getZ();
		for (FeatureLine featureLine : lines.values()) {
			FeaturePoint point = featureLine.getPoint(sliceId);
			if (point == null) continue;
			String pointKey = (point.getGroupId() != 0) ? ("" + point.getGroupId()) : (MoveDetectorManager.PREFIX_ONE_POINT + point.getLineId());
			if (!pointKey.equals(key)) continue;
			Coordinate c = fromMetric(point.getCoordinate(), crs).getCoordinate();
			point.setCoordinate(toMetric(new CRSCoordinate(crs, new Coord3dDouble(c.getX() + mx, c.getY() + my, c.getZ() + mz))));
		}
		SliceObject slice = getSlice(sliceId);
		if (slice != null) slice.setSaved(false);
	}

	// -------------------------------------------------------------------------
	// saving
	// -------------------------------------------------------------------------

	/**
	 * Save the points: the slice shown is marked saved and all points are written to the points
	 * file of the path directory (slice, line, point, x, y, z in the metric system, direction,
	 * group, interrupted).
	 */
	public void saveFeaturePoints() {
		SliceObject slice = getSliceObject();
		if (slice != null) slice.setSaved(true);
		File directory = controlPanel.getExtension().getPathDirectory();
		if (directory == null) return;
		File file = new File(directory, POINTS_FILE);
		try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8.name())) {
			out.println("slice;line;point;x;y;z;direction;group;interrupted");
			for (FeatureLine featureLine : lines.values()) {
				for (FeaturePoint point : featureLine.getPoints()) {
					Coord3dDouble c = point.getCoordinate();
					out.println(String.format(Locale.ROOT, "%d;%d;%d;%.4f;%.4f;%.4f;%b;%d;%b", point.getSliceId(), point.getLineId(),
							point.getPointId(), c.getX(), c.getY(), c.getZ(), point.isDirection(), point.getGroupId(), featureLine.isInterrupted()));
				}
			}
		} catch (IOException e) {
			Message.printError("ParallelExtractionDataType", e, "Error while saving the feature points to '" + file + "'");
		}
	}

	/* Step: a line of two points or more, in the coordinate system of the dataset. */
	private SpatialInformationObject toLineObject(FeatureLine featureLine, String crs) {
		if (featureLine.size() < 2) return null;
		ArrayList<Coordinate> coordinates = new ArrayList<Coordinate>();
		for (FeaturePoint point : featureLine.getPoints()) coordinates.add(fromMetric(point.getCoordinate(), crs).getCoordinate());
		SPath path = SPath.fromPart(SPart.fromCoordinates(coordinates.toArray(new Coordinate[0]), false));
		return new SpatialInformationObject(0L, new SpatialLine(path), null);
	}

	private int write(I_DataSet dataSet, ArrayList<FeatureLine> featureLines) {
		if (dataSet == null) return 0;
		try {
			Model model = dataSet.getModel(1L);
			String crs = (dataSet.getDataSetDescription().getCRS() != null) ? dataSet.getDataSetDescription().getCRS() : pathCRS;
			ArrayList<SpatialInformationObject> objects = new ArrayList<SpatialInformationObject>();
			for (FeatureLine featureLine : featureLines) {
				SpatialInformationObject object = toLineObject(featureLine, crs);
				if (object != null) objects.add(object);
			}
			if ((model == null) || objects.isEmpty()) return 0;
			dataSet.change(DataSetChangeList.fromArray(new DataSetChange[] {
					new AddObjects(model.getId(), objects.toArray(new SpatialInformationObject[0]))}), true);
			Message.print("ParallelExtractionDataType", objects.size() + " feature lines written to '" + dataSet.getDataSetName() + "'");
			return objects.size();
		} catch (Exception e) {
			Message.printError("ParallelExtractionDataType", e, "Error while writing the feature lines to '" + dataSet.getDataSetName() + "'");
			return 0;
		}
	}

	/** @return True when a feature line has two points or more, to be written to the dataset. */
	public boolean canStopAll() {
		for (FeatureLine featureLine : lines.values()) if (featureLine.size() >= 2) return true;
		return false;
	}

	/**
	 * Write all feature lines of two points or more to the recordable line dataset.
	 * @param dataSet The dataset.
	 * @return The number of lines written.
	 */
	public int saveStructure(I_DataSet dataSet) {
		return write(dataSet, new ArrayList<FeatureLine>(lines.values()));
	}

	/**
	 * Write the line of a point to the recordable line dataset, and take it out of the extraction.
	 * @param dataSet The dataset.
	 * @param featureCoordinate A point of the line.
	 */
	public void stopExistingFeatureLine(I_DataSet dataSet, FeatureCoordinate featureCoordinate) {
		FeatureLine featureLine = lines.get(featureCoordinate.getLineId());
		if ((featureLine == null) || (dataSet == null)) return;
		ArrayList<FeatureLine> one = new ArrayList<FeatureLine>();
		one.add(featureLine);
		write(dataSet, one);
		lines.remove(featureLine.getLineId());
		if (currentLine == featureLine) currentLine = null;
	}

	// -------------------------------------------------------------------------
	// views
	// -------------------------------------------------------------------------

	/**
	 * Show a slice in the panorama viewer: the place where the path crosses it.
	 * @param viewer The panorama viewer, or null.
	 * @param line The line of the slice (metric), or null for the slice shown.
	 */
	public void focusVisibleViewers(IPanoramaViewer viewer, OLine3D line) {
		OLine3D target = (line != null) ? line : getCurrentMetricLine();
		if ((viewer == null) || (target == null)) return;
		try {
			viewer.focusPanoViewerToPosition(fromMetric(target.getPoint(0.5).getCoordinate(), pathCRS), null, null, 10.0, false, false, null);
		} catch (Exception e) {
			Message.printError("ParallelExtractionDataType", e, "Error while focusing the panorama viewer");
		}
	}

	/**
	 * Move the map to a point.
	 * @param featureCoordinate The point.
	 */
	public void focusFeaturePoint(FeatureCoordinate featureCoordinate) {
		Coordinate c = featureCoordinate.getCoordinate();
		ZoomBoundsAction.panToBounds(controlPanel.getDesktop(), new CRSSpatialBounds(featureCoordinate.getCRSCoordinate().getCRS(),
				SpatialBounds.fromXYZ(c.getX(), c.getY(), c.getZ(), c.getX(), c.getY(), c.getZ())));
	}

	/**
	 * @return The point cloud the extraction is made on: the first OPC dataset of the dataset
	 *         list, null when there is none.
	 */
	public I_DataSet getSelectedOpcDataSetInDatasetList() {
		DataSetList list = controlPanel.getExtension().getDataSetList();
		for (int index = 0; index < list.size(); index++) {
			if (list.get(index).getDataSetName().endsWith(".opc")) return list.get(index).getDataSet();
		}
		return null;
	}

	/**
	 * @param crs The coordinate system wanted.
	 * @return The feature lines, each as its points in the order of the slices.
	 */
	public ArrayList<ArrayList<FeatureCoordinate>> getFeatureLines(String crs) {
		ArrayList<ArrayList<FeatureCoordinate>> result = new ArrayList<ArrayList<FeatureCoordinate>>();
		for (FeatureLine featureLine : lines.values()) {
			ArrayList<FeatureCoordinate> points = new ArrayList<FeatureCoordinate>();
			for (FeaturePoint point : featureLine.getPoints())
				points.add(new FeatureCoordinate(point, fromMetric(point.getCoordinate(), crs), featureLine.isInterrupted()));
			result.add(points);
		}
		return result;
	}

	/**
	 * @param crs The coordinate system wanted.
	 * @return The lines of the slices the maps show: all of them, or the one shown.
	 */
	public ArrayList<OLine3D> getVisibleSliceLines(String crs) {
		ArrayList<OLine3D> result = new ArrayList<OLine3D>();
		for (SliceObject slice : slices) {
			if (showAllSlices || (slice.getSliceId() == currentSlice)) result.add(lineIn(slice.getMetricLine(), crs));
		}
		return result;
	}

	/**
	 * @param crs The coordinate system wanted.
	 * @return The places where the small, normal and large steps lead (null where nowhere).
	 */
	public CRSCoordinate[] getStepCoordinates(String crs) {
		CRSCoordinate[] result = new CRSCoordinate[stepCoordinates.length];
		for (int i = 0; i < result.length; i++) result[i] = (stepCoordinates[i] == null) ? null : fromMetric(stepCoordinates[i], crs);
		return result;
	}

	/** Log the slices and lines of the extraction. */
	public void print() {
		Message.print("ParallelExtractionDataType", "Slices : " + slices.size() + " (shown " + currentSlice + "), lines : " + lines.size());
		for (FeatureLine featureLine : lines.values()) {
			Message.print("ParallelExtractionDataType", "- line " + featureLine.getLineId() + (featureLine.isInterrupted() ? " (interrupted)" : "")
					+ " : " + featureLine.size() + " points");
			for (FeaturePoint point : featureLine.getPoints()) Message.print("ParallelExtractionDataType", "    " + point);
		}
	}

	/** Release the extraction: its metric coordinate system is dropped. */
	public void closeDataType() {
		clearStructure();
		if (metricCRS != null) LocalGeoGraphicPlane.dropLocalCRS(CRSFactory.findCRS(metricCRS), false);
	}
}
