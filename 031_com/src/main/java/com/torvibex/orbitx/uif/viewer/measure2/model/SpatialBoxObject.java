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
	private LinkedHashMap<String, String> attributes;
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
		// The box is always stored in MeasureManager.INTERN_CRS, so every measurement and formula
		// in this class works in that CRS. Other CRSs are reached through the getTransformed
		// methods. A null box fails here with a NullPointerException.
		if (Strings.equals(spatialBox.getCRS(), MeasureManager.INTERN_CRS))
			this.spatialBox = spatialBox;
		else
			this.spatialBox = spatialBox.transformToCRS(MeasureManager.INTERN_CRS);

		this.attributes = new LinkedHashMap<String, String>();
		this.selectionFiles = new LinkedHashMap<String, String>();

		this.displayHandles = new HashMap<String, DisplayHotspotList>();
	}

	/**
	 * Returns the Crs.
	 *
	 * @return
	 */
	public String getCRS()
	{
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
		// A null argument empties the current map instead of storing null, so getAttributes never
		// returns null. Any reference to that map obtained earlier through getAttributes is
		// emptied too. A non-null map is kept as given, not copied, so later changes by the caller
		// show up here.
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
		// Null names or paths are dropped without notice. A repeated name replaces the path but
		// keeps the entry's original insertion position in the LinkedHashMap.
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
		// Same rule as setAttributes: a null argument empties the current map in place, and a
		// non-null map is shared with the caller, not copied.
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
	 * Index into the corner coordinates of the box's SpatialPoint.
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
		if (spatialObject == null)
			return null;

		// Only a SpatialPoint yields a box. The box is built in the given crs and then moved to
		// the internal CRS by the constructor.
		if (spatialObject instanceof SpatialPoint)
		{
			SpatialPoint spatialAnnotationPoint = (SpatialPoint) spatialObject;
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
		// Any type other than 1, 5 or 6 gives null. Each call transforms the whole box before
		// picking one part.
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
		// The centre is tagged with the internal CRS of the stored box.
		CRSCoordinate crsBoundsCenter1 = new CRSCoordinate(getCRS(), spatialBox.getBoxCenterPoint().getCoordinate());
		return crsBoundsCenter1;
	}

	/**
	 * The volume comes from three edges that all meet at corner 1: 0-1, 1-3 and 1-5. getBaseline1,
	 * getBaseline2 and getHeight measure those same three edges one at a time. Changing the corner
	 * order of SpatialBox changes all four results together.
	 */
	public String getVolume(MeasureManager measureManagerModel)
	{
		SpatialPoint spatialPoint = this.spatialBox.getSpatialPoint();

		OPoint3D p0 = OPoint3D.fromCoordinate(spatialPoint.getCoordinate(0), true);
		OPoint3D p1 = OPoint3D.fromCoordinate(spatialPoint.getCoordinate(1), true);
		OPoint3D p3 = OPoint3D.fromCoordinate(spatialPoint.getCoordinate(3), true);
		OPoint3D p5 = OPoint3D.fromCoordinate(spatialPoint.getCoordinate(5), true);
		SpatialLine spatialLineH = DrawUtil.createSpatialLineFromPointPair(p0, p1);
		SpatialLine spatialLineL = DrawUtil.createSpatialLineFromPointPair(p1, p3);
		SpatialLine spatialLineP = DrawUtil.createSpatialLineFromPointPair(p1, p5);
		// Measured in the internal CRS of the stored box, not in a display CRS.
		double volume = DrawUtil.getVolume(getCRS(), spatialLineH, spatialLineL, spatialLineP);

		// The volume goes through getUnitValue3 and then formatUnitValue1, while the lengths below
		// use getUnitValue1 directly.
		String volumeFormated = measureManagerModel.formatUnitValue1(measureManagerModel.getUnitValue3(volume), 5, false);
		return volumeFormated;
	}

	public String getBaseline1(MeasureManager measureManagerModel)
	{
		SpatialPoint spatialPoint = this.spatialBox.getSpatialPoint();

		OPoint3D p0 = OPoint3D.fromCoordinate(spatialPoint.getCoordinate(0), true);
		OPoint3D p1 = OPoint3D.fromCoordinate(spatialPoint.getCoordinate(1), true);
		SpatialLine spatialLineH = DrawUtil.createSpatialLineFromPointPair(p0, p1);
		double distance = DrawUtil.getDistance(getCRS(), spatialLineH);

		String distanceFormated = measureManagerModel.getUnitValue1(distance, 3, false);
		return distanceFormated;
	}

	public String getBaseline2(MeasureManager measureManagerModel)
	{
		SpatialPoint spatialPoint = this.spatialBox.getSpatialPoint();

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

		OPoint3D p0 = OPoint3D.fromCoordinate(spatialPoint.getCoordinate(1), true);
		OPoint3D p1 = OPoint3D.fromCoordinate(spatialPoint.getCoordinate(5), true);
		SpatialLine spatialLineH = DrawUtil.createSpatialLineFromPointPair(p0, p1);
		double distance = DrawUtil.getDistance(getCRS(), spatialLineH);

		String distanceFormated = measureManagerModel.getUnitValue1(distance, 3, false);
		return distanceFormated;
	}

	public String getSizeX(MeasureManager measureManagerModel)
	{
		// Sizes are those of the stored box, so they are in units of the internal CRS before unit
		// conversion.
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
		String viewerId = viewerComponent.getMapViewer().getViewerId();

		// DISPLAY HANDLES
		DisplayHotspotList displayHandlesList = measureManagerModel.getMeasureOverlay().getOverlayHotspotList();

		// Each viewer has its own handle list. It is created on that viewer's first draw and
		// emptied on every later draw, so handles from the previous frame never stay hit-testable.
		// The overlay-wide list is passed to drawClipBox alongside this per-object list.
		DisplayHotspotList displayHandles;
		if ((displayHandles = this.displayHandles.get(viewerId)) == null)
		{
			displayHandles = new DisplayHotspotList();
			this.displayHandles.put(viewerId, displayHandles);
		}
		else
			displayHandles.clear();

		// The box is transformed again on every draw. Nothing is cached per CRS.
		SpatialBox spatialBoxToDraw = getTransformedSpatialBox(crsTodraw);
		DragBoxHandle.drawClipBox(g2, viewerComponent, viewProjection, displayHandlesList, displayHandles, spatialBoxToDraw,
				graphicAttributes.getLineComposite(), graphicAttributes.getLineColor(), graphicAttributes.getLineStroke(),
				graphicAttributes.getHandlerComposite(), this, true, false, measureManagerModel.getKeep3DRatio(), null);


		// LABELS
		if (graphicAttributes.showLabels())
		{
			OPoint3D labelOPoint3D = spatialBoxToDraw.getBoxCenterPoint();
			String textToDraw = DrawUtil.getLabel(measureManagerModel, optionsAttributes,
					"volume", 3);
			DrawGraphicsUtil.drawVolumeLabelInBox(labelOPoint3D, viewProjection, g2, textToDraw,
					graphicAttributes.getTextColorLabels(), graphicAttributes.getFontLabels(),
					graphicAttributes.getFillColorLabels(), graphicAttributes.getFillCompositeLabels(),
					graphicAttributes.getOutlineColorLabels(), graphicAttributes.getOutlineCompositeLabels(),
					graphicAttributes.getOutlineStrokeLabels());
		}
	}

	public void drawBoxObjectOnMap2D(Graphics2D g2, ViewDefinition viewDefinition, AffineTransform affineTransform,
									 GraphicAttributes graphicAttributes)
	{
		// ON TRANSFORME DANS LE CRS DE LA VUE 2D
		String crsToDraw = viewDefinition.getCRS();
		// The box is drawn in the CRS of the 2D view, which may differ from the internal CRS.
		SpatialBox spatialBoxToDraw = getTransformedSpatialBox(crsToDraw);

		// DRAW LINES
		ArrayList<SpatialLine> spatialLines = spatialBoxToDraw.getSpatialLines();
		for (int i = 0; i < spatialLines.size(); i++)
		{
			SpatialLine spatialLine = spatialLines.get(i);
			DrawGraphicsUtil.drawSpatialLineOnMap2D(spatialLine, affineTransform, g2,
					graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(),
					graphicAttributes.getLineStroke());
		}

		// DRAW HANDLER POINTS
		ArrayList<SpatialPoint> spatialPoints = spatialBoxToDraw.getSpatialPoints();
		for (int i = 0; i < spatialPoints.size(); i++)
		{
			SpatialPoint spatialPoint;
			spatialPoint = spatialPoints.get(i);
			// Only the first coordinate of each handle point is drawn.
			Coordinate coordinate = spatialPoint.getCoordinate(0);
			DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(coordinate, affineTransform, g2,
					graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
		}
	}

	// Handles of the given viewer, filled by drawBoxObjectOn3DView
	public DisplayHotspotList getDisplayHandles(String viewerId)
	{
		// Null for a viewer where drawBoxObjectOn3DView has not run yet.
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
		// Ids that read the box itself: 11-13 give X, Y and Z of corner 0; 21-23 the same for
		// corner 1; 83-88 give X of corners 2-7; 101-106 give Y of corners 2-7; 119-124 give Z of
		// corners 2-7. For example, 104 gives Y of corner 5. Ids 67 and 76-82 return values held
		// by the MeasureManager, not by this box. Every other id, listed or not, gives null.
		switch (formulaId)
		{
			case 11:
				// The corner is read in the internal CRS and converted to the requested crs by
				// DisplayCRSUtil.
				return DisplayCRSUtil.getPointX(getCRS(), getPoint3D(0), crs);
			case 12:
				return DisplayCRSUtil.getPointY(getCRS(), getPoint3D(0), crs);
			case 13:
				return DisplayCRSUtil.getPointZ(getCRS(), getPoint3D(0), crs);
			case 17:
				return null;
			case 21:
				return DisplayCRSUtil.getPointX(getCRS(), getPoint3D(1), crs);
			case 22:
				return DisplayCRSUtil.getPointY(getCRS(), getPoint3D(1), crs);
			case 23:
				return DisplayCRSUtil.getPointZ(getCRS(), getPoint3D(1), crs);
			case 27:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 41:
			case 42:
			case 43:
			case 51:
			case 52:
			case 61:
			case 62:
			case 63:
			case 64:
			case 65:
				return null;
			case 67:
				return measureManagerModel.getLinearReferenceAttributeFormulaLength();
			case 68:
			case 69:
			case 70:
			case 71:
			case 72:
			case 73:
			case 74:
			case 75:
				return null;
			case 76:
				return measureManagerModel.getLinearReferenceAttributeFormulaDistanceXYZ();
			case 77:
				return measureManagerModel.getLinearReferenceAttributeFormulaDistanceXY();
			case 78:
				return measureManagerModel.getLinearReferenceAttributeFormulaDistanceZ();
			case 79:
				return measureManagerModel.getLinearReferenceAttributeFormulaTimestamp();
			case 80:
				return measureManagerModel.getCenterZRangeAttributeFormula();
			case 81:
				return measureManagerModel.getCenterZMinAttributeFormula();
			case 82:
				return measureManagerModel.getCenterZMaxAttributeFormula();
			case 83:
				return DisplayCRSUtil.getPointX(getCRS(), getPoint3D(2), crs);
			case 84:
				return DisplayCRSUtil.getPointX(getCRS(), getPoint3D(3), crs);
			case 85:
				return DisplayCRSUtil.getPointX(getCRS(), getPoint3D(4), crs);
			case 86:
				return DisplayCRSUtil.getPointX(getCRS(), getPoint3D(5), crs);
			case 87:
				return DisplayCRSUtil.getPointX(getCRS(), getPoint3D(6), crs);
			case 88:
				return DisplayCRSUtil.getPointX(getCRS(), getPoint3D(7), crs);
			case 89:
			case 90:
			case 91:
			case 92:
			case 93:
			case 94:
			case 95:
			case 96:
			case 97:
			case 98:
			case 99:
			case 100:
				return null;
			case 101:
				return DisplayCRSUtil.getPointY(getCRS(), getPoint3D(2), crs);
			case 102:
				return DisplayCRSUtil.getPointY(getCRS(), getPoint3D(3), crs);
			case 103:
				return DisplayCRSUtil.getPointY(getCRS(), getPoint3D(4), crs);
			case 104:
				return DisplayCRSUtil.getPointY(getCRS(), getPoint3D(5), crs);
			case 105:
				return DisplayCRSUtil.getPointY(getCRS(), getPoint3D(6), crs);
			case 106:
				return DisplayCRSUtil.getPointY(getCRS(), getPoint3D(7), crs);
			case 107:
			case 108:
			case 109:
			case 110:
			case 111:
			case 112:
			case 113:
			case 114:
			case 115:
			case 116:
			case 117:
			case 118:
				return null;
			case 119:
				return DisplayCRSUtil.getPointZ(getCRS(), getPoint3D(2), crs);
			case 120:
				return DisplayCRSUtil.getPointZ(getCRS(), getPoint3D(3), crs);
			case 121:
				return DisplayCRSUtil.getPointZ(getCRS(), getPoint3D(4), crs);
			case 122:
				return DisplayCRSUtil.getPointZ(getCRS(), getPoint3D(5), crs);
			case 123:
				return DisplayCRSUtil.getPointZ(getCRS(), getPoint3D(6), crs);
			case 124:
				return DisplayCRSUtil.getPointZ(getCRS(), getPoint3D(7), crs);
			case 125:
			case 126:
			case 127:
			case 128:
			case 129:
			case 130:
			case 131:
			case 132:
			case 133:
			case 134:
			case 135:
			case 136:
			case 138:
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
		// Every hotspot registered by this box reports a cursor. DragBoxHandle picks which cursor
		// from the hotspot.
		return true;
	}

	@Override
	public Cursor getCursor(DisplayHotspot displayHotspot)
	{
		return DragBoxHandle.getCursor(displayHotspot);
	}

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
		return true;
	}

	@Override
	public void doClick(DisplayHotspot displayHotspot, MouseEvent mouseEvent)
	{
	}
}
