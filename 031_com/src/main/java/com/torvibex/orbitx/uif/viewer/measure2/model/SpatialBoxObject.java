/*
 * Holds a measurement box as a SpatialBox in MeasureManager.INTERN_CRS, plus ordered maps of
 * attributes and selection files. It derives formatted measurements (volume, edge lengths, sizes)
 * and per-corner attribute values from the box's corner coordinates, converting into a requested
 * CRS where asked. It draws the box on 3D views, rebuilding a per-viewer list of drag handles on
 * each draw, and on 2D maps. It serves as the DisplayHotspotHandler for those handles, supplying
 * their cursors. Measurement and formula methods read corners by index, so they depend on the
 * corner order of the box's SpatialPoint.
 */
package com.torvibex.orbitx.uif.viewer.measure2.model;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialBoxUtil;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayHotspot;
import com.torvibex.orbit.core.render.display.DisplayHotspotHandler;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.handler.DragBoxHandle;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.attribute.MeasureAttributeFunction;
import com.torvibex.orbitx.uif.viewer.measure2.draw.DrawBoxUtil;
import com.torvibex.orbitx.uif.viewer.measure2.draw.DrawGraphicsUtil;
import com.torvibex.orbitx.uif.viewer.measure2.draw.DrawUtil;
import com.torvibex.orbitx.uif.viewer.measure2.graphics.GraphicAttributes;
import com.torvibex.tool.Strings;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Modèle pour le measure
 **/
public class SpatialBoxObject implements DisplayHotspotHandler
{
	/**
	 * data
	 */
	private SpatialBox spatialBox;
	/**
	 * Attribute names to values, kept in insertion order; never null, because setAttributes clears
	 * the map instead of storing null.
	 */
	private LinkedHashMap<String, String> attributes;
	/**
	 * Selection file names to file paths, in insertion order; like attributes, never set to null.
	 */
	private LinkedHashMap<String, String> selectionFiles;

	/**
	 * Maps specifying the handles
	 */
	private HashMap<String, DisplayHotspotList> displayHandles;                                               // map <ViewerId, DisplayHandlesList>

	/**
	 * Constructor
	 *
	 * @param spatialBox
	 */
	public SpatialBoxObject(SpatialBox spatialBox)
	{
		// A box already in the internal CRS is stored as given, so the caller's instance is
		// shared. Any other box is replaced by a transformed copy, so every measurement below
		// reads coordinates in one CRS.
		if (Strings.equals(spatialBox.getCRS(), MeasureManager.INTERN_CRS))
			this.spatialBox = spatialBox;
		else
			this.spatialBox = spatialBox.transformToCRS(MeasureManager.INTERN_CRS);

		// Both maps start empty, so the getters return an empty map rather than null until
		// something is added or set.
		this.attributes = new LinkedHashMap<String, String>();
		this.selectionFiles = new LinkedHashMap<String, String>();

		// One handle list per viewer id; a list is created the first time drawBoxObjectOn3DView
		// runs for that viewer.
		this.displayHandles = new HashMap<String, DisplayHotspotList>();
	}

	/**
	 * Returns the Crs.
	 *
	 * @return
	 */
	public String getCRS()
	{
		// This is the CRS of the stored box, which the constructor sets to the internal CRS.
		return spatialBox.getCRS();
	}

	/**
	 * Returns the SpatialBox.
	 *
	 * @return
	 */
	public SpatialBox getSpatialBox()
	{
		return spatialBox;
	}

	/**
	 * Returns the Attributes.
	 *
	 * @return
	 */
	public LinkedHashMap<String, String> getAttributes()
	{
		return attributes;
	}

	/**
	 * Sets the Attributes.
	 *
	 * @param attributes
	 */
	public void setAttributes(LinkedHashMap<String, String> attributes)
	{
		// Null empties the current map in place, and any reference to it that getAttributes handed
		// out earlier sees the same change. A non-null map replaces the field by reference, so
		// later changes by the caller show up here.
		if (attributes == null)
			this.attributes.clear();
		else
			this.attributes = attributes;
	}

	/**
	 * Returns the SelectionFiles.
	 *
	 * @return
	 */
	public LinkedHashMap<String, String> getSelectionFiles()
	{
		return selectionFiles;
	}

	/**
	 * Addition SelectionFile with key and value
	 *
	 * @param key   : File name
	 * @param value : file path
	 */
	public void addSelectionFile(String key, String value)
	{
		// Null names or paths are ignored. A repeated name replaces the stored path but keeps its
		// original position in the iteration order.
		if (key == null || value == null)
			return;
		selectionFiles.put(key, value);
	}

	/**
	 * Sets the SelectionFiles
	 *
	 * @param selectionFiles
	 */
	public void setSelectionFiles(LinkedHashMap<String, String> selectionFiles)
	{
		// Same contract as setAttributes: null clears the current map in place, and anything else
		// is stored by reference.
		if (selectionFiles == null)
			this.selectionFiles.clear();
		else
			this.selectionFiles = selectionFiles;
	}

	/**
	 * Returns a SpatialBox that is transformed to the specified Crs.
	 *
	 * @param CRS: specified Crs.
	 * @return: SpatialBox.
	 */
	public SpatialBox getTransformedSpatialBox(String CRS)
	{
		// Converts the internally stored box; the stored box itself stays unchanged in the
		// internal CRS.
		return DrawBoxUtil.getTransformedSpatialBox(this.spatialBox, CRS);
	}

	/**
	 * Returns a SpatialPoint that is transformed to the specified Crs.
	 *
	 * @param CRS: specified Crs.
	 * @return: SpatialPoint.
	 */
	public SpatialPoint getTransformedSpatialPoint(String CRS)
	{
		return DrawBoxUtil.getTransformedSpatialPoint(this.spatialBox, CRS);
	}

	/**
	 * Reads corner indexPoint from the box's SpatialPoint as an OPoint3D in the internal CRS;
	 * getAttributeFormula uses indices 0 to 7.
	 */
	private OPoint3D getPoint3D(int indexPoint)
	{
		Coordinate coordinate = spatialBox.getSpatialPoint().getCoordinate(indexPoint);
		OPoint3D p3d = OPoint3D.fromCoordinate(coordinate, true);
		return p3d;
	}

	/**
	 * STATIC -----
	 */

	/**
	 * Tries to build a SpatialBoxObject from a spatial object in the given CRS.
	 *
	 * @param crs
	 * @param spatialObject
	 * @return
	 */
	public static SpatialBoxObject getSpatialBoxObject(String crs, SpatialObject spatialObject)
	{
		// Pairs the object with its CRS so DrawBoxUtil can attempt the conversion to a box object.
		CRSSpatialObject cRSSpatialObject = new CRSSpatialObject(crs, spatialObject);
		return DrawBoxUtil.tryGetSpatialBoxObject(cRSSpatialObject);
	}

	/**
	 * Creates a SpatialBoxObject from an annotation point; other spatial objects give null.
	 *
	 * @param crs
	 * @param spatialObject
	 * @return
	 */
	public static SpatialBoxObject getSpatialBoxObjectAnnotations(String crs, SpatialObject spatialObject)
	{
		// Null input and any object that is not a SpatialPoint give null.
		if (spatialObject == null)
			return null;

		if (spatialObject instanceof SpatialPoint)
		{
			SpatialPoint spatialAnnotationPoint = (SpatialPoint) spatialObject;
			// The box is built in the given crs; the constructor then moves it into the internal
			// CRS if it differs.
			SpatialBox spatialBox = SpatialBoxUtil.getSpatialBoxFromPointsAnnotations(spatialAnnotationPoint, crs, null);
			return new SpatialBoxObject(spatialBox);
		}

		return null;
	}

	/**
	 * Returns a SpatialObject of the box, transformed to the given crs, from a spatialType.
	 *
	 * @param spatialType : 1 --> SpatialPoint
	 *                    5 --> SpatialLine
	 *                    6 --> SpatialArea
	 * @return
	 */
	public SpatialObject getSpatialObjectWithSpatialType2(int spatialType, String crs)
	{
		// Each branch transforms the whole box to crs and then returns one view of it. For
		// example, 5 returns its SpatialLine and 6 its SpatialArea; any code other than 1, 5 or 6
		// gives null.
		if (spatialType == 5)
		{                                               // MEASURE --> LIGNE (MESURE)
			return getTransformedSpatialBox(crs).getSpatialLine();
		}

		else if (spatialType == 6)
		{                                               // SURFACE (RECTANGLE)
			return getTransformedSpatialBox(crs).getSpatialArea();
		}

		else if (spatialType == 1)
		{                                               // POINT
			return getTransformedSpatialBox(crs).getSpatialPoint();
		}

		return null;
	}

	/**
	 * Returns the center of the box in its own crs.
	 *
	 * @return
	 */
	public CRSCoordinate getBoundsCenter()
	{
		// The center comes from the stored box, so it is tagged with the internal CRS, not a
		// display CRS.
		CRSCoordinate crsBoundsCenter1 = new CRSCoordinate(getCRS(), spatialBox.getBoxCenterPoint().getCoordinate());
		return crsBoundsCenter1;
	}

	public String getVolume(MeasureManager measureManagerModel)
	{
		// Volume is taken from three edges that meet at corner 1, measured in the internal CRS.
		SpatialPoint spatialPoint = this.spatialBox.getSpatialPoint();

		// Corners 0, 1, 3 and 5 give the edges 0–1, 1–3 and 1–5. These are the same edges that
		// getBaseline1, getBaseline2 and getHeight measure one at a time.
		OPoint3D p0 = OPoint3D.fromCoordinate(spatialPoint.getCoordinate(0), true);
		OPoint3D p1 = OPoint3D.fromCoordinate(spatialPoint.getCoordinate(1), true);
		OPoint3D p3 = OPoint3D.fromCoordinate(spatialPoint.getCoordinate(3), true);
		OPoint3D p5 = OPoint3D.fromCoordinate(spatialPoint.getCoordinate(5), true);
		SpatialLine spatialLineH = DrawUtil.createSpatialLineFromPointPair(p0, p1);
		SpatialLine spatialLineL = DrawUtil.createSpatialLineFromPointPair(p1, p3);
		SpatialLine spatialLineP = DrawUtil.createSpatialLineFromPointPair(p1, p5);
		// The box's CRS is passed so DrawUtil measures the edges in that CRS.
		double volume = DrawUtil.getVolume(getCRS(), spatialLineH, spatialLineL, spatialLineP);

		// The raw volume first goes through getUnitValue3 and then through formatUnitValue1,
		// unlike the lengths below, which use getUnitValue1 directly.
		String volumeFormated = measureManagerModel.formatUnitValue1(measureManagerModel.getUnitValue3(volume), 5, false);
		return volumeFormated;
	}

	public String getBaseline1(MeasureManager measureManagerModel)
	{
		SpatialPoint spatialPoint = this.spatialBox.getSpatialPoint();

		// Length of edge 0–1, the same edge that getVolume passes as its first line.
		OPoint3D p0 = OPoint3D.fromCoordinate(spatialPoint.getCoordinate(0), true);
		OPoint3D p1 = OPoint3D.fromCoordinate(spatialPoint.getCoordinate(1), true);
		SpatialLine spatialLineH = DrawUtil.createSpatialLineFromPointPair(p0, p1);
		double distance = DrawUtil.getDistance(getCRS(), spatialLineH);

		// Converted and formatted by the manager with 3 as its second argument, as in every length
		// getter here.
		String distanceFormated = measureManagerModel.getUnitValue1(distance, 3, false);
		return distanceFormated;
	}

	public String getBaseline2(MeasureManager measureManagerModel)
	{
		SpatialPoint spatialPoint = this.spatialBox.getSpatialPoint();

		// The local names p0 and p1 hold corners 1 and 3 here, so this measures edge 1–3.
		OPoint3D p0 = OPoint3D.fromCoordinate(spatialPoint.getCoordinate(1), true);
		OPoint3D p1 = OPoint3D.fromCoordinate(spatialPoint.getCoordinate(3), true);
		SpatialLine spatialLineH = DrawUtil.createSpatialLineFromPointPair(p0, p1);
		double distance = DrawUtil.getDistance(getCRS(), spatialLineH);

		String distanceFormated = measureManagerModel.getUnitValue1(distance, 3, false);
		return distanceFormated;
	}

	public String getHeight(MeasureManager measureManagerModel)
	{
		SpatialPoint spatialPoint = this.spatialBox.getSpatialPoint();

		// Edge 1–5, the third edge that getVolume uses.
		OPoint3D p0 = OPoint3D.fromCoordinate(spatialPoint.getCoordinate(1), true);
		OPoint3D p1 = OPoint3D.fromCoordinate(spatialPoint.getCoordinate(5), true);
		SpatialLine spatialLineH = DrawUtil.createSpatialLineFromPointPair(p0, p1);
		double distance = DrawUtil.getDistance(getCRS(), spatialLineH);

		String distanceFormated = measureManagerModel.getUnitValue1(distance, 3, false);
		return distanceFormated;
	}

	public String getSizeX(MeasureManager measureManagerModel)
	{
		// Unlike the baseline getters, the X, Y and Z sizes come from the box's own size values,
		// not from a distance between two corners.
		return measureManagerModel.getUnitValue1(this.spatialBox.getSizeX(), 3, false);
	}

	public String getSizeY(MeasureManager measureManagerModel)
	{
		return measureManagerModel.getUnitValue1(this.spatialBox.getSizeY(), 3, false);
	}

	public String getSizeZ(MeasureManager measureManagerModel)
	{
		return measureManagerModel.getUnitValue1(this.spatialBox.getSizeZ(), 3, false);
	}

	/**
	 * DRAW -----
	 */

	public void drawBoxObjectOn3DView(MeasureManager measureManagerModel, Graphics2D g2, ViewerComponent viewerComponent,
									  ViewProjection viewProjection, String crsTodraw, GraphicAttributes graphicAttributes, HashMap<String, String> optionsAttributes)
	{
		// The viewer id keys the handle list, so each viewer keeps its own handles for hotspot
		// lookup.
		String viewerId = viewerComponent.getMapViewer().getViewerId();

		// DISPLAY HANDLES
		DisplayHotspotList displayHandlesList = measureManagerModel.getMeasureOverlay().getOverlayHotspotList();

		DisplayHotspotList displayHandles;
		// On the first draw for a viewer a list is created and stored. On later draws it is
		// cleared, so handles from the previous frame do not pile up next to the new ones.
		if ((displayHandles = this.displayHandles.get(viewerId)) == null)
		{
			displayHandles = new DisplayHotspotList();
			this.displayHandles.put(viewerId, displayHandles);
		}
		else
			displayHandles.clear();

		// The stored box is converted into the CRS of the view before drawing; the internal box is
		// not modified.
		SpatialBox spatialBoxToDraw = getTransformedSpatialBox(crsTodraw);
		// Passing this as the handler routes hotspot events on the drawn handles back to the
		// methods at the end of this class. The manager's keep-3D-ratio setting is passed on to
		// the drawing call.
		DragBoxHandle.drawClipBox(g2, viewerComponent, viewProjection, displayHandlesList, displayHandles, spatialBoxToDraw,
				graphicAttributes.getLineComposite(), graphicAttributes.getLineColor(), graphicAttributes.getLineStroke(),
				graphicAttributes.getHandlerComposite(), this, true, false, measureManagerModel.getKeep3DRatio(), null);


		// LABELS
		if (graphicAttributes.showLabels())
		{
			// The label is anchored at the center of the transformed box, so it sits in the view's
			// CRS.
			OPoint3D labelOPoint3D = spatialBoxToDraw.getBoxCenterPoint();
			// Label text is built from the options attributes under the "volume" key.
			String textToDraw = DrawUtil.getLabel(measureManagerModel, optionsAttributes,
					"volume", 3);
			DrawGraphicsUtil.drawVolumeLabelInBox(labelOPoint3D, viewProjection, g2, textToDraw,
					graphicAttributes.getTextColorLabels(), graphicAttributes.getFontLabels(),
					graphicAttributes.getFillColorLabels(), graphicAttributes.getFillCompositeLabels(),
					graphicAttributes.getOutlineColorLabels(), graphicAttributes.getOutlineCompositeLabels(),
					graphicAttributes.getOutlineStrokeLabels());
		}
	}

	/**
	 * Draws only the edges and corner markers, with no labels and no hotspot registration, unlike
	 * the 3D path.
	 */
	public void drawBoxObjectOnMap2D(Graphics2D g2, ViewDefinition viewDefinition, AffineTransform affineTransform,
									 GraphicAttributes graphicAttributes)
	{
		// ON TRANSFORME DANS LE CRS DE LA VUE 2D
		String crsToDraw = viewDefinition.getCRS();
		// Conversion uses the 2D view's own CRS, taken from its view definition.
		SpatialBox spatialBoxToDraw = getTransformedSpatialBox(crsToDraw);

		// DRAW LINES
		ArrayList<SpatialLine> spatialLines = spatialBoxToDraw.getSpatialLines();
		// Every edge line of the transformed box is drawn with the same line color, composite and
		// stroke.
		for (int i = 0; i < spatialLines.size(); i++)
		{
			SpatialLine spatialLine = spatialLines.get(i);
			DrawGraphicsUtil.drawSpatialLineOnMap2D(spatialLine, affineTransform, g2,
					graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(),
					graphicAttributes.getLineStroke());
		}

		// DRAW HANDLER POINTS
		ArrayList<SpatialPoint> spatialPoints = spatialBoxToDraw.getSpatialPoints();
		// Each corner point contributes only its first coordinate, drawn as a handler marker.
		for (int i = 0; i < spatialPoints.size(); i++)
		{
			SpatialPoint spatialPoint;
			spatialPoint = spatialPoints.get(i);
			Coordinate coordinate = spatialPoint.getCoordinate(0);
			DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(coordinate, affineTransform, g2,
					graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
		}
	}

	// Handles of the given viewer, filled by drawBoxObjectOn3DView
	public DisplayHotspotList getDisplayHandles(String viewerId)
	{
		// Gives null for a viewer id that drawBoxObjectOn3DView has never been called with.
		return displayHandles.get(viewerId);
	}

	/**
	 * Returns the value of an attribute formula; ids without a value for a box give null.
	 *
	 * @param measureManagerModel
	 * @param formulaId
	 * @param crs
	 * @param mapViewer
	 * @return
	 */
	public Double getAttributeFormula(MeasureManager measureManagerModel, int formulaId, String crs, MapViewer mapViewer)
	{
		// POINTn_X, Y and Z map to corner index n−1 for n from 1 to 8 and are converted from the
		// internal CRS into crs. For example, POINT4_Y reads getPoint3D(3) and returns its Y in
		// crs. The LREF_ and CENTER_Z_ ids are answered by the manager without reading this box.
		// Every other id, including POINT9 to POINT20, gives null.
		switch (formulaId)
		{
			case MeasureAttributeFunction.POINT1_X:
				return DisplayCRSUtil.getPointX(getCRS(), getPoint3D(0), crs);
			case MeasureAttributeFunction.POINT1_Y:
				return DisplayCRSUtil.getPointY(getCRS(), getPoint3D(0), crs);
			case MeasureAttributeFunction.POINT1_Z:
				return DisplayCRSUtil.getPointZ(getCRS(), getPoint3D(0), crs);
			case MeasureAttributeFunction.POINT1_GROUND_HEIGHT:
				// Ground height is not computed for a box.
				return null;
			case MeasureAttributeFunction.POINT2_X:
				return DisplayCRSUtil.getPointX(getCRS(), getPoint3D(1), crs);
			case MeasureAttributeFunction.POINT2_Y:
				return DisplayCRSUtil.getPointY(getCRS(), getPoint3D(1), crs);
			case MeasureAttributeFunction.POINT2_Z:
				return DisplayCRSUtil.getPointZ(getCRS(), getPoint3D(1), crs);
			case MeasureAttributeFunction.POINT2_GROUND_HEIGHT:
			// Line, area and slope ids get no value from a box object.
			case MeasureAttributeFunction.DISTANCE_XYZ:
			case MeasureAttributeFunction.DISTANCE_XY:
			case MeasureAttributeFunction.DISTANCE_X:
			case MeasureAttributeFunction.DISTANCE_Y:
			case MeasureAttributeFunction.DISTANCE_Z:
			case MeasureAttributeFunction.LENGTH_XYZ:
			case MeasureAttributeFunction.LENGTH_XY:
			case MeasureAttributeFunction.LENGTH_Z:
			case MeasureAttributeFunction.AREA_XYZ:
			case MeasureAttributeFunction.AREA_XY:
			case MeasureAttributeFunction.SLOPE:
			case MeasureAttributeFunction.SLANT:
			case MeasureAttributeFunction.DISTANCE_OVER_CURVE:
			case MeasureAttributeFunction.CLEARANCE:
			case MeasureAttributeFunction.SPAN:
				return null;
			case MeasureAttributeFunction.LREF_LENGTH:
				// The linear reference length comes straight from the manager.
				return measureManagerModel.getLinearReferenceAttributeFormulaLength();
			case MeasureAttributeFunction.WIDTH_RAIL:
			// These second-line, rail and circle ids likewise return null for a box.
			case MeasureAttributeFunction.LENGTH_XYZ_2:
			case MeasureAttributeFunction.LENGTH_XY_2:
			case MeasureAttributeFunction.LENGTH_Z_2:
			case MeasureAttributeFunction.RADIUS_CIRCLE:
			case MeasureAttributeFunction.CENTER_POINT_X:
			case MeasureAttributeFunction.CENTER_POINT_Y:
			case MeasureAttributeFunction.CENTER_POINT_Z:
				return null;
			case MeasureAttributeFunction.LREF_DISTANCE_XYZ:
				// The linear reference distances and timestamp come from the manager, not from the
				// box's corners.
				return measureManagerModel.getLinearReferenceAttributeFormulaDistanceXYZ();
			case MeasureAttributeFunction.LREF_DISTANCE_XY:
				return measureManagerModel.getLinearReferenceAttributeFormulaDistanceXY();
			case MeasureAttributeFunction.LREF_DISTANCE_Z:
				return measureManagerModel.getLinearReferenceAttributeFormulaDistanceZ();
			case MeasureAttributeFunction.LREF_TIMESTAMP:
				return measureManagerModel.getLinearReferenceAttributeFormulaTimestamp();
			case MeasureAttributeFunction.CENTER_Z_RANGE:
				// The center Z range, minimum and maximum also come from the manager.
				return measureManagerModel.getCenterZRangeAttributeFormula();
			case MeasureAttributeFunction.CENTER_Z_MIN:
				return measureManagerModel.getCenterZMinAttributeFormula();
			case MeasureAttributeFunction.CENTER_Z_MAX:
				return measureManagerModel.getCenterZMaxAttributeFormula();
			case MeasureAttributeFunction.POINT3_X:
				// Corners 3 to 8 follow the same index rule as corners 1 and 2: POINT3 reads index
				// 2, up to POINT8 at index 7.
				return DisplayCRSUtil.getPointX(getCRS(), getPoint3D(2), crs);
			case MeasureAttributeFunction.POINT4_X:
				return DisplayCRSUtil.getPointX(getCRS(), getPoint3D(3), crs);
			case MeasureAttributeFunction.POINT5_X:
				return DisplayCRSUtil.getPointX(getCRS(), getPoint3D(4), crs);
			case MeasureAttributeFunction.POINT6_X:
				return DisplayCRSUtil.getPointX(getCRS(), getPoint3D(5), crs);
			case MeasureAttributeFunction.POINT7_X:
				return DisplayCRSUtil.getPointX(getCRS(), getPoint3D(6), crs);
			case MeasureAttributeFunction.POINT8_X:
				return DisplayCRSUtil.getPointX(getCRS(), getPoint3D(7), crs);
			case MeasureAttributeFunction.POINT9_X:
			// Only indices 0 to 7 are read, so points from 9 onward give null for X, as they do
			// for Y and Z below.
			case MeasureAttributeFunction.POINT10_X:
			case MeasureAttributeFunction.POINT11_X:
			case MeasureAttributeFunction.POINT12_X:
			case MeasureAttributeFunction.POINT13_X:
			case MeasureAttributeFunction.POINT14_X:
			case MeasureAttributeFunction.POINT15_X:
			case MeasureAttributeFunction.POINT16_X:
			case MeasureAttributeFunction.POINT17_X:
			case MeasureAttributeFunction.POINT18_X:
			case MeasureAttributeFunction.POINT19_X:
			case MeasureAttributeFunction.POINT20_X:
				return null;
			case MeasureAttributeFunction.POINT3_Y:
				// Y values for corners 3 to 8, using index n−1 as above.
				return DisplayCRSUtil.getPointY(getCRS(), getPoint3D(2), crs);
			case MeasureAttributeFunction.POINT4_Y:
				return DisplayCRSUtil.getPointY(getCRS(), getPoint3D(3), crs);
			case MeasureAttributeFunction.POINT5_Y:
				return DisplayCRSUtil.getPointY(getCRS(), getPoint3D(4), crs);
			case MeasureAttributeFunction.POINT6_Y:
				return DisplayCRSUtil.getPointY(getCRS(), getPoint3D(5), crs);
			case MeasureAttributeFunction.POINT7_Y:
				return DisplayCRSUtil.getPointY(getCRS(), getPoint3D(6), crs);
			case MeasureAttributeFunction.POINT8_Y:
				return DisplayCRSUtil.getPointY(getCRS(), getPoint3D(7), crs);
			case MeasureAttributeFunction.POINT9_Y:
			case MeasureAttributeFunction.POINT10_Y:
			case MeasureAttributeFunction.POINT11_Y:
			case MeasureAttributeFunction.POINT12_Y:
			case MeasureAttributeFunction.POINT13_Y:
			case MeasureAttributeFunction.POINT14_Y:
			case MeasureAttributeFunction.POINT15_Y:
			case MeasureAttributeFunction.POINT16_Y:
			case MeasureAttributeFunction.POINT17_Y:
			case MeasureAttributeFunction.POINT18_Y:
			case MeasureAttributeFunction.POINT19_Y:
			case MeasureAttributeFunction.POINT20_Y:
				return null;
			case MeasureAttributeFunction.POINT3_Z:
				// Z values for corners 3 to 8, using index n−1 as above.
				return DisplayCRSUtil.getPointZ(getCRS(), getPoint3D(2), crs);
			case MeasureAttributeFunction.POINT4_Z:
				return DisplayCRSUtil.getPointZ(getCRS(), getPoint3D(3), crs);
			case MeasureAttributeFunction.POINT5_Z:
				return DisplayCRSUtil.getPointZ(getCRS(), getPoint3D(4), crs);
			case MeasureAttributeFunction.POINT6_Z:
				return DisplayCRSUtil.getPointZ(getCRS(), getPoint3D(5), crs);
			case MeasureAttributeFunction.POINT7_Z:
				return DisplayCRSUtil.getPointZ(getCRS(), getPoint3D(6), crs);
			case MeasureAttributeFunction.POINT8_Z:
				return DisplayCRSUtil.getPointZ(getCRS(), getPoint3D(7), crs);
			case MeasureAttributeFunction.POINT9_Z:
			case MeasureAttributeFunction.POINT10_Z:
			case MeasureAttributeFunction.POINT11_Z:
			case MeasureAttributeFunction.POINT12_Z:
			case MeasureAttributeFunction.POINT13_Z:
			case MeasureAttributeFunction.POINT14_Z:
			case MeasureAttributeFunction.POINT15_Z:
			case MeasureAttributeFunction.POINT16_Z:
			case MeasureAttributeFunction.POINT17_Z:
			case MeasureAttributeFunction.POINT18_Z:
			case MeasureAttributeFunction.POINT19_Z:
			case MeasureAttributeFunction.POINT20_Z:
			// ANGLE shares the null result with the unused point ids.
			case MeasureAttributeFunction.ANGLE:
				return null;
			default:
				return null;
		}
	}

	/**
	 * HOTSPOTS -----
	 */

	@Override
	public boolean hasCursor(DisplayHotspot displayHotspot)
	{
		// Every handle of this box reports a cursor, whatever hotspot is passed.
		return true;
	}

	@Override
	public Cursor getCursor(DisplayHotspot displayHotspot)
	{
		// The cursor shape for a hotspot is chosen by DragBoxHandle, which drew the handle.
		return DragBoxHandle.getCursor(displayHotspot);
	}

	/**
	 * Entering, leaving and moving over a handle change nothing in this model.
	 */
	@Override
	public void mouseEntered(DisplayHotspot displayHotspot, MouseEvent mouseEvent)
	{
	}

	@Override
	public void mouseExited(DisplayHotspot displayHotspot, MouseEvent mouseEvent)
	{
	}

	@Override
	public void mouseMoved(DisplayHotspot displayHotspot, MouseEvent mouseEvent)
	{
	}

	@Override
	public boolean acceptsClick(DisplayHotspot displayHotspot, MouseEvent mouseEvent)
	{
		// Clicks on any handle are accepted, but doClick below performs no action.
		return true;
	}

	@Override
	public void doClick(DisplayHotspot displayHotspot, MouseEvent mouseEvent)
	{
	}
}
