package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ObjectProjection;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayHotspotHandler;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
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

/**
 * This class contains the functionality to measure 3 pixel points inside one image
 * and to keep their 3D world coordinates.<br>
 * So this function is only available for image oriented 3D viewers (measure-mode = 56).
 *
 */
public class MeasurePixel3Points extends MeasureControl {

    private MeasureManager manager;
	/**
	 * CRS of the 3D world coordinates.
	 */
	private String crs;

	/**
	 * The 3 world positions.
	 */
	private ArrayList<OPoint3D> worldPoints;

	/**
	 * The pixel positions of the 3 image measurements.
	 */
	private ArrayList<OPoint3D> pixelPositions;

	/**
	 * The info property labels.
	 */
	private HashMap<String, String> labels;

	/**
	 * The viewer of the image with the measured points.
	 */
	private MapViewer viewer;

	/**
	 * True if measurement-result is saved.
	 */
	private boolean saved;

	/**
	 * Index for the point that will be replaced.
	 */
	private int handleIndex;

	/**
	 * The constructor to create and start the measurement.
	 *
	 * @param manager The measure manager.
	 */
	public MeasurePixel3Points(MeasureManager manager) {
		this.manager = manager;
		worldPoints = new ArrayList<OPoint3D>();
		pixelPositions = new ArrayList<OPoint3D>();
		labels = new HashMap<String, String>();
	}

    /**
	 * Get the measure control type id.
	 *
	 * @return the measure control type id.
	 */
	@Override
    public int getType() {
        return MeasureControlType.PIXEL;
    }

    /**
     * No measure-function.
     */
    @Override
    public int getMeasureType() {
        return 0;
    }

    /**
     * Determines when this measurement is possible.
     *
     * @return The measure mode 56 (image oriented 3D viewers).
     */
    @Override
	public int getMode() {
        // Mode 56 ties this control to image oriented 3D viewers.
        return 56;
    }

    /**
	 * Get the description text of the measure control.
     *
	 * @return The description of the measure control.
	 */
	@Override
	public String getDescription() {
		return getTitle();
	}

	/**
	 * Get the measurement-description-text.
	 *
	 * @return The description of the measurement.
	 */
	public static String getTitle() {
		return Settings.getLanguage("ext_panorama.measure.control.panel.title.pixel.3points", "3 pixel points");
	}

	/**
	 * Check if this control accepts a measurement of a MeasureTool.
	 *
	 * @return True.
	 */
    @Override
	public boolean acceptsMeasureClick() {
        return true;
    }

    /**
	 * Clear all collected data.
	 *
	 * @param handleIndex Not used, all points are cleared.
	 */
	@Override
	public void clearResults(int handleIndex) {
		// Clears everything no matter what handleIndex is. Resetting the viewer lets the next
		// first click choose any viewer again.
		crs = null;
		worldPoints.clear();
		pixelPositions.clear();
		viewer = null;
		labels.clear();
		saved = false;
	}

    /**
	 * Get the measurement result information as key-value pairs.
	 *
	 * @param maxValue The error value.
	 * @param valid True if the measurement was valid.
	 * @return The measurement value key-value pairs.
	 */
	@Override
	public ArrayList<InfoProperty> getInfoProperties(double maxValue, boolean valid) {
		if (!hasResults()) {
			ArrayList<InfoProperty> infoTexts = new ArrayList<InfoProperty>();
			if (!valid) {
				infoTexts.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
			} else {// without a measurement
				infoTexts.add(InfoProperty.getDefaultInfoProperty());
			}
			// Pads the list with default entries up to MeasureManager.MAX_LABELS_RESULT, so the
			// panel always gets the same number of rows. At least one entry is always returned.
			for (int n = infoTexts.size(); n < MeasureManager.MAX_LABELS_RESULT; n++) {
				infoTexts.add(InfoProperty.getDefaultInfoProperty());
			}
			return infoTexts;
		}
		ArrayList<InfoProperty> infoTexts = new ArrayList<InfoProperty>();
		if (!valid) {
			// With results, the error row also shows maxValue rounded to 3 decimals. Without
			// results, only the label is shown.
			infoTexts.add(new InfoProperty("errorXYZ",
					Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"),
					Numbers.doubleToString(maxValue, 3), ""));
		} else {// with a measurement
			infoTexts.add(InfoProperty.getDefaultInfoProperty());
		}
		for (int n = infoTexts.size(); n < MeasureManager.MAX_LABELS_RESULT; n++) {
			infoTexts.add(InfoProperty.getDefaultInfoProperty());
		}
		return infoTexts;
	}

	/**
	 * Reset the labels.
	 */
	@Override
	public void setLabels() {
		labels.clear();
	}

    /**
	 * Check if the measurement-point was done correctly.
	 *
	 * @return True if measurement-point exists.
	 */
	@Override
	public boolean hasResults() {
		// Results are keyed on crs alone. crs is set only after all three points were measured, or
		// when setNewSpatialObject found the image viewer.
		if (crs != null) {
			return true;
		}
		return false;
	}

	/**
	 * Draw the measure-point at pixel position.
	 *
	 * @param manager The measure manager.
	 * @param g2d The graphics.
	 * @param viewer The viewer.
	 * @param pixel The pixel coordinate.
	 * @param name The text in this measure-point.
	 * @param ext_rect Extended rectangle.
	 * @param attributes The graphic attributes.
	 */
	private static void drawPixelHandle(MeasureManager manager, Graphics2D g2d, MapViewer viewer, Coord2dDouble pixel, String name,
			Rectangle ext_rect, GraphicAttributes attributes) {
		OPoint3D opixel;
		// A null pixel from the manager means nothing is drawn for this handle.
		if ((opixel = manager.getPixel(viewer, pixel)) != null) {
			// draw the icon handle
			DrawGraphicsUtil.drawHandleImage(g2d, ext_rect, opixel, attributes.getHandler(), attributes.getHandlerComposite());
			// draw the number
			int with = attributes.getHandler().getWidth(null);
			// The number sits 4 px right of the handle image. Example: handle x 100 and image
			// width 16 put the text at x 120.
			DrawGraphicsUtil.drawText(g2d, (int) (opixel.getX() + with + 4), (int) opixel.getY(), name,
					attributes.getTextColorLabels());
		}
	}

	/**
	 * This method transform from a pixel position to a world-coordinate in a 'projection'.
	 *
	 * @param projection The projection.
	 * @param px The pixel coordinate x.
	 * @param py The pixel coordinate y.
	 * @return The world coordinate x,y,z.
	 */
	private static Coordinate pixelToCoordinate(ViewProjection projection, double px, double py) {
		// pixelToWorld fills a 3D line for the pixel, and only its first point is taken as the
		// world coordinate.
		OLine3D pixel3D = OLine3D.create();
		projection.pixelToWorld(px, py, pixel3D);
		return pixel3D.getPoint1().getCoordinate();
	}

	/**
	 * Transform measurement to a coordinate in the view CRS.
	 *
	 * @param vp The viewer-measurement, where measure-mode = 56.
	 * @return The transformed coordinate in the view CRS of the viewer.
	 */
	private static CRSCoordinate measurementToCoordinate(ViewerMeasurement vp) {
		ViewProjection projection = vp.getProjection();
		MapViewer viewer = vp.getViewer();
		OPoint3D pixel3D = vp.getPixel();
		Coordinate coord = pixelToCoordinate(projection, pixel3D.getX(), pixel3D.getY());
		String viewCRS = viewer.getViewCRS();
		return new CRSCoordinate(viewCRS, coord);
	}

	/**
	 * Draw the measure-point at one of the 3 pixel positions.
	 *
	 * @param manager the measure manager
	 * @param ovp The viewer-measurement, where measure-mode = 56.
	 * @param crs The coordinate in the view CRS.
	 * @param g2d The graphics.
	 * @param name The name of this point.
	 * @param ext_rect Extended rectangle.
	 * @param attributes The graphic attributes.
	 * @return The buffer pixel position or null if it is outside of the buffer image.
	 */
	private static CRSCoordinate drawMeasurePoint(MeasureManager manager, ViewerMeasurement ovp, CRSCoordinate crs, Graphics2D g2d, String name, Rectangle ext_rect,
			GraphicAttributes attributes) {
		MapViewer viewer = ovp.getViewer();
		String viewCRS = viewer.getViewCRS();
		// check if the finding point is inside the buffer-image-area of this viewer and calculate
		// the corresponding pixel-position for the current world coordinate
		Coord2dDouble pixel;
		// A null buffer position means the point lies outside the buffer image. The returned pixel
		// is wrapped with the view CRS name, and callers use only its coordinate.
		if ((pixel = manager.getBufferPixelPosition(viewer, crs)) != null) {
			drawPixelHandle(manager, g2d, viewer, pixel, name, ext_rect, attributes);
			// The wrapped value holds buffer pixels, not world coordinates.
			return new CRSCoordinate(viewCRS, pixel);
		}
		return null;
	}

	@Override
	public boolean isMeasureOnMap2DPossible() {
		// Measuring works only in image viewers, never on the 2D map.
		return false;
	}

	@Override
	public void getMeasureMap2Actions(Measure2DActions actions) {
		return;
	}

	/**
	 * Check if cursor is inside of spatial-object in 3D.
	 *
	 * @param projection The viewer projection.
	 * @param info The mouse info.
	 * @param so The spatial-object.
	 * @param cursor The cursor position.
	 * @return True if cursor is inside of spatial-object.
	 */
	public static boolean cursorSpatialObject(ViewProjection projection, OPoint3D info, SpatialObject so, Point cursor) {
		// Only SpatialPoint objects can be hovered. Other types, objects that cannot hover and
		// failed projections all give false.
		if (so instanceof SpatialPoint) {
			if (!DrawUtil.canHovering(info, so)) {
				return false;
			}
			SpatialObject pit = ObjectProjection.projectSpatialObject(so, null, projection);
			if (pit != null) {
				// project spatial-object
				SpatialBounds bnds = DrawUtil.getExtendSpatialBoundsSpatialObject(pit);
				if (bnds.containsXY(cursor.getX(), cursor.getY())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Draw spatial-object in 3D.
	 *
	 * @param manager The measure-manager.
	 * @param g2d The Graphics.
	 * @param projection The viewer projection.
	 * @param so The spatial-object.
	 * @param ext_rect The extended rect.
	 * @param attributes The graphic attributes.
	 * @param checkInside If true then draw the hover bounds.
	 * @param disp The display handle handler.
	 * @param idPolygon The ID of the display handle.
	 * @param hotspots The hotspot-list.
	 * @param cursor The cursor position.
	 */
	public static void drawSpatialObject(MeasureManager manager, Graphics2D g2d, ViewProjection projection, SpatialObject so, Rectangle ext_rect,  GraphicAttributes attributes,
			boolean checkInside, DisplayHotspotHandler disp, String idPolygon, DisplayHotspotList hotspots, Point cursor) {
		if (so instanceof SpatialPoint) {
			SpatialPoint sp = (SpatialPoint) so;
			// for all coordinates
			int cc = sp.getCoordinateCount();
			// Only point objects with exactly 3 coordinates are drawn, and any other count is
			// skipped without notice.
			if (cc != 3) {
				return;
			}
			for (int i = 0; i < cc; i++) {
				Coordinate coord = sp.getCoordinate(i);
				OPoint3D wp = OPoint3D.fromCoordinate(coord, true);
				DrawGraphicsUtil.drawWhiteCrossWithWorldPosition(wp, projection, g2d, ext_rect,  attributes.getIconComposite());
			}
			SpatialObject pit = null;
			// The object is projected again for hover, hotspot and label, so each use works on its
			// own projection.
			if (checkInside) {
				// project spatial-object to 2D
				pit = ObjectProjection.projectSpatialObject(so, null, projection);
			}
			if (checkInside && pit != null) {
				SpatialBounds extendBounds = DrawUtil.getExtendSpatialBoundsSpatialObject(pit);
				// draw hover-gray-rect
				DrawGraphicsUtil.drawHoverBounds(g2d, extendBounds);
			}
			if (hotspots != null) {
				SpatialObject pit2 = ObjectProjection.projectSpatialObject(so, null, projection);
				// A hotspot is added only when the projected object lies inside ext_rect.
				if (DrawUtil.insideSpatialObject(ext_rect, pit2)) {
					SpatialBounds extendBounds = DrawUtil.getExtendSpatialBoundsSpath(pit2.getPath());
					hotspots.add(DrawUtil.getDisplayHotspotWithBounds(disp, idPolygon, extendBounds));
				}
			}
			if (cursor != null) {
				DrawGraphicsUtil.drawTooltipWithPoint(g2d, cursor, attributes);
			}
			// show the hyperlink label
			if (attributes.hasHyperlinkLabel()) {
				SpatialObject pit2	 = ObjectProjection.projectSpatialObject(so, null, projection);
				if (DrawUtil.insideSpatialObject(ext_rect, pit2)) {
					SpatialBounds extendBounds = DrawUtil.getExtendSpatialBoundsSpath(pit2.getPath());
					DrawGraphicsUtil.drawLabelPoint(g2d, extendBounds, attributes.getHyperlinkLabel(), attributes);
				}
			}
		}
	}

	/**
	 * Draw measurement as 3 point-images.
	 *
	 * @param g2d The graphics.
	 * @param viewer The viewer.
	 * @param measures The point-measurements.
	 * @param viewerMeasures The viewer-measurements.
	 * @param viewProjection The viewer projection.
	 * @param crsName The CRS,
	 * @param focus The focus.
	 * @param mouseInfo The mouse info.
	 * @param rect_ext The extended rect.
	 * @param attributes The graphic-attributes.
	 * @param isHover Is hover.
	 * @param showCursorOnly Show only the cursor.
	 * @param shouldNotDrawCursor Do not draw the cursor.
	 */
	@Override
    public void drawMeasurement(Graphics2D g2d, ViewerComponent viewer, PointMeasurement[] measures,
			ViewerMeasurement[] viewerMeasures, ViewProjection viewProjection, String crsName, OPoint3D focus, Point mouseInfo,
			Rectangle rect_ext, GraphicAttributes attributes, boolean isHover, boolean showCursorOnly, boolean shouldNotDrawCursor) {
		// Only the viewer picked on the first click shows the points; calls for any other view
		// component are ignored until clearResults resets the viewer.
		if (this.viewer != null && viewer != this.viewer.getViewComponent()) {
			return;
		}
		// Once results exist, the stored buffer pixels are drawn and the incoming measurements are
		// no longer read. Handles are numbered from 1, so index 0 is drawn as " 1 ".
		if (hasResults()) {
			for (int i = 0; i < pixelPositions.size(); i++) {
				OPoint3D pixelPosition3D = pixelPositions.get(i);
				Coord2dDouble pixelPosition = new Coord2dDouble(pixelPosition3D.getX(), pixelPosition3D.getY());
				// always start with [1]
				String name = " " + (i + 1) + " ";
				drawPixelHandle(manager, g2d, this.viewer, pixelPosition, name, rect_ext, attributes);
			}
			return;
		}
		// All three points must fall inside the buffer image. If any of them does not, every
		// measurement and result is cleared, so a partial set is never stored.
		if (viewerMeasures.length == 3) {
			CRSCoordinate crs_1 = measurementToCoordinate(viewerMeasures[0]);
			// draw point at this position
			CRSCoordinate pc_1;

			if ((pc_1 = drawMeasurePoint(manager, viewerMeasures[0], crs_1, g2d, " 1 ", rect_ext, attributes)) == null) {
				manager.clearViewerMeasurements();
				clearResults(-1);
				return;
			}
			CRSCoordinate crs_2 = measurementToCoordinate(viewerMeasures[1]);
			CRSCoordinate pc_2;
			if ((pc_2 = drawMeasurePoint(manager, viewerMeasures[1], crs_2, g2d, " 2 ", rect_ext, attributes)) == null) {
				manager.clearViewerMeasurements();
				clearResults(-1);
				return;
			}
			CRSCoordinate crs_3 = measurementToCoordinate(viewerMeasures[2]);
			CRSCoordinate pc_3;
			if ((pc_3 = drawMeasurePoint(manager, viewerMeasures[2], crs_3, g2d, " 3 ", rect_ext, attributes)) == null) {
				manager.clearViewerMeasurements();
				clearResults(-1);
				return;
			}
			// Setting crs makes hasResults true, so this must come after all three draws have
			// succeeded and before the lists are read. The world points are kept in
			// MeasureManager.INTERN_CRS.
			crs = MeasureManager.INTERN_CRS;
			worldPoints.add(OPoint3D.fromCoordinate(crs_1.transformTo(crs).getCoordinate(), true));
			worldPoints.add(OPoint3D.fromCoordinate(crs_2.transformTo(crs).getCoordinate(), true));
			worldPoints.add(OPoint3D.fromCoordinate(crs_3.transformTo(crs).getCoordinate(), true));
			// save pixels for cursor
			pixelPositions.add(OPoint3D.fromCoordinate(pc_1.getCoordinate(), true));
			pixelPositions.add(OPoint3D.fromCoordinate(pc_2.getCoordinate(), true));
			pixelPositions.add(OPoint3D.fromCoordinate(pc_3.getCoordinate(), true));
			// remember the photo id of the current viewer
			attributes.setImagePhotoId((String) this.viewer.getProperty("photo_id"));
			setLabels();
			// recalculate and repaint even the tabs or other view-functionality
			manager.refresh(true);
		} else if (viewerMeasures.length == 2) {
			// With two points only the handles are drawn and nothing is stored. An out-of-buffer
			// point still discards the whole measurement.
			CRSCoordinate crs_1 = measurementToCoordinate(viewerMeasures[0]);
			// draw point at this position
			CRSCoordinate pc_1;
			if ((pc_1 = drawMeasurePoint(manager, viewerMeasures[0], crs_1, g2d, " 1 ", rect_ext, attributes)) == null) {
				manager.clearViewerMeasurements();
				clearResults(-1);
				return;
			}
			CRSCoordinate crs_2 = measurementToCoordinate(viewerMeasures[1]);
			CRSCoordinate pc_2;
			if ((pc_2 = drawMeasurePoint(manager, viewerMeasures[1], crs_2, g2d, " 2 ", rect_ext, attributes)) == null) {
				manager.clearViewerMeasurements();
				clearResults(-1);
				return;
			}
		} else if (viewerMeasures.length == 1) {
			// remember this viewer
			MapViewer vc = viewerMeasures[0].getViewer();
			Object photo_id = vc.getProperty("photo_id");
			// A viewer without a photo_id property cannot keep the image reference, so the
			// measurement is dropped right away.
			if (photo_id == null) {
				Message.printError("MeasurePixel3Points", "-There is no map-viewer with viewer-photo-ID! This is necessary. Use GL-viewer in spherical mode for this measure function.");
				// no image has been activated!
				manager.clearViewerMeasurements();
				clearResults(-1);
				return;
			}
			// The viewer is remembered only after the photo id check passes. From then on, draws
			// for other components return early.
			this.viewer = vc;
			// draw point at this position
			CRSCoordinate crs_1 = measurementToCoordinate(viewerMeasures[0]);
			// Unlike the two- and three-point branches, the result is ignored here, so a first
			// point outside the buffer only goes undrawn and is not cleared.
			drawMeasurePoint(manager, viewerMeasures[0], crs_1, g2d, " 1 ", rect_ext, attributes);
		}
	}

	@Override
	public void drawOnMap2D(Graphics2D g2d, PointMeasurement[] measures, ViewDefinition viewDefinition,
			AffineTransform transform, OPoint3D mouseInfo, GraphicAttributes attributes) {
		return;
	}

	@Override
	public String getCRS() {
		return crs;
	}

	@Override
	public boolean canStopMeasurement() {
		return false;
	}

	/**
	 * Check if cursor is inside of spatial-object in 2D, never here.
	 *
	 * @param transform The affine transform.
	 * @param info The mouse info.
	 * @param so The spatial-object.
	 * @param cursor The cursor position.
	 * @return False.
	 */
	public static boolean cursorSpatialObjectOnMap2D(AffineTransform transform, OPoint3D info, SpatialObject so, Point cursor) {
		return false;
	}

	/**
	 * Draw spatial-object in 2D.
	 *
	 * @param manager The measure-manager.
	 * @param g2d The Graphics.
	 * @param transform The affine transformation.
	 * @param fontname The fontname for the label.
	 * @param so The spatial-object.
	 * @param sb_view The bounds of the spatial-object.
	 * @param attributes The graphic attributes.
	 * @param checkInside True if the cursor is inside of the bounds.
	 * @param label The label.
	 * @param hotspots The hotspots.
	 * @param cursor The current mouse-cursor position.
	 */
	public static void drawSpatialObjectOnMap2D(MeasureManager manager, Graphics2D g2d, AffineTransform transform, String fontname,
			SpatialObject so, SpatialBounds sb_view, GraphicAttributes attributes, boolean checkInside, String label,
			DisplayHotspotList hotspots, Point cursor) {
		// do nothing
	}

	@Override
	public MeasureObject[] getMeasureObjects() {
		return null;
	}

	/**
	* Get one measure-object from the 3 world points.
	*
	* @param label The label.
	* @return The measure-object or null without results.
	*/
	@Override
	public MeasureObject getSpatialObject(String label) {
		if (hasResults()) {
			// The world points are passed in the internal CRS, together with that CRS name.
			return MeasureObjectUtil.getMeasureObjectPointFromMultiple3DPoints(worldPoints.toArray(new OPoint3D[0]), crs, label);
		}
		return null;
	}

	/**
	 * Get one measure-object, not supported here.
	 *
	 * @param style_type The style type.
	 * @param label The label.
	 * @return Null.
	 */
	@Override
	public MeasureObject getSpatialObject2(int style_type, String label) {
		return null;
	}

	/**
	 * Get the measure-objects.
	 *
	 * @param singleOrMulti SINGLE_OBJECT, MULTI_OBJECT.
	 * @param fontName The label.
	 * @return The measure-objects.
	 */
	@Override
	public ArrayList<MeasureObject> getSpatialObjects(int singleOrMulti, String fontName) {
		if (hasResults()) {
			return MeasureObjectUtil.getListMeasureObjectPointsFromMultiple3DPoints(worldPoints.toArray(new OPoint3D[0]), crs, fontName);
		}
		return null;
	}

	/**
	 * Get the measure-objects with properties for detected features.
	 *
	 * @return The measure-objects.
	 */
	@Override
	public ArrayList<MeasureObject> getDetectedFeatures() {
		return null;
	}

	/**
	 * Check when measurement in 2 viewer-scenes.
	 *
	 * @param list The viewer-measurements.
	 * @return True if there are at least 3 measurements.
	 */
	@Override
	public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> list) {
		// Three or more measurements are enough for this control.
		if (list.size() >= 3) {
			return true;
		}
		return false;
	}

	/**
	 * Check if there can be a replacement of a measure-handle.
	 *
	 * @param eventSource The GL-viewer.
	 * @param viewerMeasures An array with ViewerMeasurements. One for a non-spatial-use.
	 * @param event The MouseEvent.
	 * @return True if the replacement is ok.
	 */
	@Override
	public boolean canReplaceMeasureHandle(ViewerComponent eventSource, ViewerMeasurement[] viewerMeasures, MouseEvent event) {
		// handleIndex is reset on every check. A following replaceMeasureHandle uses the index
		// found here, and -1 means no handle.
		handleIndex = -1;
		if (hasResults()) {
			for (int i = 0; i < pixelPositions.size(); i++) {
				OPoint3D pixelPosition3D = pixelPositions.get(i);
				Coord2dDouble pixelPosition = new Coord2dDouble(pixelPosition3D.getX(), pixelPosition3D.getY());
				OPoint3D opixel;
				if ((opixel = manager.getPixel(viewer, pixelPosition)) != null) {
					boolean found;
					// The first stored pixel under the mouse wins, so with overlapping handles the
					// lower index is taken.
					if ((found = DrawUtil.checkMeasurementWithPixel(opixel, event))) {
						handleIndex = i;
						break;
					}
				}
			}
		}
		if (handleIndex == -1) {
			return false;
		}
		return true;
	}

	/**
	 * Replace a measure-handle.
	 *
	 * @param eventSource The GL-viewer.
	 * @param viewerMeasures An array with ViewerMeasurements. One for a non-spatial-use.
	 * @param event The MouseEvent.
	 */
	@Override
	public void replaceMeasureHandle(ViewerComponent eventSource, ViewerMeasurement[] viewerMeasures, MouseEvent event) {
		if (hasResults()) {
			// The mouse position comes from the event source projection, while the CRS and buffer
			// pixels come from the remembered viewer.
			ViewProjection currentProjection = eventSource.getDisplayViewProjection();
			// transform to world coordinate
			Point mouse = event.getPoint();
			// a coordinate in the view-CRS
			Coordinate coordinate = pixelToCoordinate(currentProjection, mouse.getX(), mouse.getY());
			String viewCRS = viewer.getViewCRS();
			CRSCoordinate crscoords = new CRSCoordinate(viewCRS, coordinate);
			Coord2dDouble pixel;
			// A position outside the buffer image leaves both lists unchanged.
			if ((pixel = manager.getBufferPixelPosition(viewer, crscoords)) == null) {
				return;
			}
			// convert position from the view CRS into the measurement-CRS
			OPoint3D wp = CRSTransform.transformPoint(OPoint3D.fromCoordinate(crscoords.getCoordinate(), true), viewCRS, crs);
			// The world point and the pixel at handleIndex are replaced together to keep both
			// lists aligned.
			worldPoints.set(handleIndex, wp);

			CRSCoordinate pc = new CRSCoordinate(viewCRS, pixel);
			// remember the pixel position of the handle
			pixelPositions.set(handleIndex, OPoint3D.fromCoordinate(pc.getCoordinate(), true));

			// An edited result counts as unsaved again.
			saved = false;
			setLabels();
		}
	}

	/**
	 * Check if there can be a removing of a measure-handle, here it is not possible to delete a measure-point.
	 *
	 * @param eventSource The GL-viewer.
	 * @param event The MouseEvent.
	 */
	@Override
	public boolean canRemoveMeasureHandle(ViewerComponent eventSource, MouseEvent event) {
		return false;
	}

	/**
	 * Remove a measure-handle, not supported here.
	 *
	 * @param eventSource The GL-viewer.
	 * @param event The MouseEvent.
	 */
	@Override
	public void removeMeasureHandle(ViewerComponent eventSource, MouseEvent event) {			
	}

	/**
	 * Check if the measurement can stop after a double click, never here.
	 *
	 * @param list All measurements of the current mouse-action/gesture.
	 * @return False.
	 */
	@Override
	public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> list) {
		return false;
	}

	/**
	 * Check if the left mouse button is pressed above a line-segment.
	 *
	 * @param viewer The viewer-component.
	 * @param viewerMeasures The viewer-measurements.
	 * @param event The mouse-event.
	 * @return True if the left mouse button is pressed above a line-segment.
	 */
	@Override
	public boolean aboveLineSegment(ViewerComponent viewer, ViewerMeasurement[] viewerMeasures, MouseEvent event) {
		return false;
	}

	/**
     * AddPoint when above line-segment.
     *
     * @param viewer The viewer.
     * @param viewerMeasures The viewer-measurements.
     * @param event The mouse-event.
     * @return False, no point is added.
     */
	@Override
	public boolean addPointWhenAboveLineSegment(MapViewer viewer, ViewerMeasurement[] viewerMeasures, MouseEvent event) {
		return false;
	}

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

	/**
	 * Set the new measure-object from a spatial-object with 3 points.
	 *
	 * @param crsName The CRS of the spatial-object.
	 * @param spatialObject The spatial object.
	 */
	@Override
	public void setNewSpatialObject(String crsName, SpatialObject spatialObject) {
		// Only point objects with exactly 3 coordinates are taken, and anything else leaves the
		// state untouched.
		if (spatialObject instanceof SpatialPoint) {
			SpatialPoint sp = (SpatialPoint) spatialObject;
			// for all coordinates
			int cc = sp.getCoordinateCount();
			if (cc != 3) {
				return;
			}
			// get the photo-id
			GraphicAttributes attributes;
			// The image viewer is looked up by the photo id kept in the shared graphic attributes,
			// the one set when the three points were measured.
			String photoId = (attributes= manager.getMeasureGraphicAttributes().getGraphicAttributes()).getImagePhotoId();
			// search the map-viewer of the image
			MapViewer vc = null;
			// Without a matching viewer nothing is stored and hasResults stays as it was.
			if ((vc= manager.getImageViewer(photoId)) != null) {
				this.viewer = vc;
				
				// crs is set before the points are added, and the points are appended, not
				// replaced, so the lists are expected to be empty beforehand.
				crs = MeasureManager.INTERN_CRS;

				Coordinate coord = sp.getCoordinate(0);
				OPoint3D wp0 = OPoint3D.fromCoordinate(coord, true);
				// The points are converted from crsName into the internal CRS for storage.
				worldPoints.add(CRSTransform.transformPoint(wp0, crsName, crs));
				coord = sp.getCoordinate(1);
				OPoint3D wp1 = OPoint3D.fromCoordinate(coord, true);
				worldPoints.add(CRSTransform.transformPoint(wp1, crsName, crs));
				coord = sp.getCoordinate(2);
				OPoint3D wp2 = OPoint3D.fromCoordinate(coord, true);
				worldPoints.add(CRSTransform.transformPoint(wp2, crsName, crs));

				String viewCRS = viewer.getViewCRS();
				// For the pixels, the same points are converted into the viewer's view CRS and
				// then mapped to buffer positions. The index order matches worldPoints.
				CRSCoordinate cc0 = new CRSCoordinate(viewCRS, CRSTransform.transformPoint(wp0, crsName, viewCRS).getCoordinate());
				Coord2dDouble pixel0 = manager.getBufferPixelPosition(viewer, cc0);
				if (pixel0 == null) {
					clearResults(-1);
					return;
				}
				pixelPositions.add(OPoint3D.fromCoordinate(pixel0, true));

				CRSCoordinate cc1 = new CRSCoordinate(viewCRS, CRSTransform.transformPoint(wp1, crsName, viewCRS).getCoordinate());
				Coord2dDouble pixel1 = manager.getBufferPixelPosition(viewer, cc1);
				if (pixel1 == null) {
					clearResults(-1);
					return;
				}
				pixelPositions.add(OPoint3D.fromCoordinate(pixel1, true));

				CRSCoordinate cc2 = new CRSCoordinate(viewCRS, CRSTransform.transformPoint(wp2, crsName, viewCRS).getCoordinate());
				Coord2dDouble pixel2 = manager.getBufferPixelPosition(viewer, cc2);
				if (pixel2 == null) {
					clearResults(-1);
					return;
				}
				pixelPositions.add(OPoint3D.fromCoordinate(pixel2, true));
				setLabels();
			} else {
				Message.printError("MeasurePixel3Points", "There is no map-viewer with image-photo-ID '" + photoId + "'!");
			}
		}
	}

	/**
     * Called when the measure-options changed, nothing to do here.
     */
	@Override
	public void changedMeasureOptions() {
	}

	/**
	 * Get the display-box.
	 *
	 * @param displayBoxId The display-box-ID.
	 * @return The display-box.
	 */
	@Override
	public SpatialBox getDisplayBox(String displayBoxId) {
		return null;
	}

	/**
	 * Set this display-box.
	 *
	 * @param viewBox The display-box.
	 */
	@Override
	public void setDisplayBox(SpatialBox viewBox) {
	}

	/**
	 * Point cloud selections are not supported by this measurement.
	 */
	@Override
	public void createPointCloudSelection() {
	}

	@Override
	public DisplayHotspotList getDisplayHandles(String id) {
		return null;
	}

	@Override
	public ArrayList<OPoint3D> getPixelPoints() {
		// Returns the live list, so changes by the caller alter the stored handle positions.
		return pixelPositions;
	}

	/**
	 * Get the attribute-formula-value.
	 *
	 * @param formulaid The formula-ID.
	 * @param dbName The background-name.
	 * @param viewer The map viewer.
	 * @return The attribute-formula-value
	 */
	@Override
	public Double getAttributeFormula(int formulaid, String dbName, MapViewer viewer) {
		if (!hasResults()) { // nothing calculated or imported before
			return null;
		}
		if (formulaid == MeasureAttributeFunction.POINT1_X) {
		} else if (formulaid == MeasureAttributeFunction.POINT1_Y) {
		} else if (formulaid == MeasureAttributeFunction.POINT1_Z) {
		} else if (formulaid == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
		} else if (formulaid == MeasureAttributeFunction.POINT2_X) {
		} else if (formulaid == MeasureAttributeFunction.POINT2_Y) {
		} else if (formulaid == MeasureAttributeFunction.POINT2_Z) {
		} else if (formulaid == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
		} else if (formulaid == MeasureAttributeFunction.DISTANCE_XYZ) {
		} else if (formulaid == MeasureAttributeFunction.DISTANCE_XY) {
		} else if (formulaid == MeasureAttributeFunction.DISTANCE_X) {
		} else if (formulaid == MeasureAttributeFunction.DISTANCE_Y) {
		} else if (formulaid == MeasureAttributeFunction.DISTANCE_Z) {
		} else if (formulaid == MeasureAttributeFunction.LENGTH_XYZ) {
		} else if (formulaid == MeasureAttributeFunction.LENGTH_XY) {
		} else if (formulaid == MeasureAttributeFunction.LENGTH_Z) {
		} else if (formulaid == MeasureAttributeFunction.AREA_XYZ) {
		} else if (formulaid == MeasureAttributeFunction.AREA_XY) {
		} else if (formulaid == MeasureAttributeFunction.SLOPE) {
		} else if (formulaid == MeasureAttributeFunction.SLANT) {
		} else if (formulaid == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
		} else if (formulaid == MeasureAttributeFunction.CLEARANCE) {
		} else if (formulaid == MeasureAttributeFunction.SPAN) {
		} else if (formulaid == MeasureAttributeFunction.LREF_LENGTH) {
		} else if (formulaid == MeasureAttributeFunction.WIDTH_RAIL) {
		} else if (formulaid == MeasureAttributeFunction.LENGTH_XYZ_2) {
		} else if (formulaid == MeasureAttributeFunction.LENGTH_XY_2) {
		} else if (formulaid == MeasureAttributeFunction.LENGTH_Z_2) {
		} else if (formulaid == MeasureAttributeFunction.RADIUS_CIRCLE) {
		} else if (formulaid == MeasureAttributeFunction.CENTER_POINT_X) {
		} else if (formulaid == MeasureAttributeFunction.CENTER_POINT_Y) {
		} else if (formulaid == MeasureAttributeFunction.CENTER_POINT_Z) {
		} else if (formulaid == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
		} else if (formulaid == MeasureAttributeFunction.LREF_DISTANCE_XY) {
		} else if (formulaid == MeasureAttributeFunction.LREF_DISTANCE_Z) {
		} else if (formulaid == MeasureAttributeFunction.LREF_TIMESTAMP) {
		} else if (formulaid == MeasureAttributeFunction.CENTER_Z_RANGE) {
		} else if (formulaid == MeasureAttributeFunction.CENTER_Z_MIN) {
		} else if (formulaid == MeasureAttributeFunction.CENTER_Z_MAX) {
		} else if (formulaid == MeasureAttributeFunction.POINT3_X) {
		} else if (formulaid == MeasureAttributeFunction.POINT4_X) {
		} else if (formulaid == MeasureAttributeFunction.POINT5_X) {
		} else if (formulaid == MeasureAttributeFunction.POINT6_X) {
		} else if (formulaid == MeasureAttributeFunction.POINT7_X) {
		} else if (formulaid == MeasureAttributeFunction.POINT8_X) {
		} else if (formulaid == MeasureAttributeFunction.POINT9_X) {
		} else if (formulaid == MeasureAttributeFunction.POINT10_X) {
		} else if (formulaid == MeasureAttributeFunction.POINT11_X) {
		} else if (formulaid == MeasureAttributeFunction.POINT12_X) {
		} else if (formulaid == MeasureAttributeFunction.POINT13_X) {
		} else if (formulaid == MeasureAttributeFunction.POINT14_X) {
		} else if (formulaid == MeasureAttributeFunction.POINT15_X) {
		} else if (formulaid == MeasureAttributeFunction.POINT16_X) {
		} else if (formulaid == MeasureAttributeFunction.POINT17_X) {
		} else if (formulaid == MeasureAttributeFunction.POINT18_X) {
		} else if (formulaid == MeasureAttributeFunction.POINT19_X) {
		} else if (formulaid == MeasureAttributeFunction.POINT20_X) {
		} else if (formulaid == MeasureAttributeFunction.POINT3_Y) {
		} else if (formulaid == MeasureAttributeFunction.POINT4_Y) {
		} else if (formulaid == MeasureAttributeFunction.POINT5_Y) {
		} else if (formulaid == MeasureAttributeFunction.POINT6_Y) {
		} else if (formulaid == MeasureAttributeFunction.POINT7_Y) {
		} else if (formulaid == MeasureAttributeFunction.POINT8_Y) {
		} else if (formulaid == MeasureAttributeFunction.POINT9_Y) {
		} else if (formulaid == MeasureAttributeFunction.POINT10_Y) {
		} else if (formulaid == MeasureAttributeFunction.POINT11_Y) {
		} else if (formulaid == MeasureAttributeFunction.POINT12_Y) {
		} else if (formulaid == MeasureAttributeFunction.POINT13_Y) {
		} else if (formulaid == MeasureAttributeFunction.POINT14_Y) {
		} else if (formulaid == MeasureAttributeFunction.POINT15_Y) {
		} else if (formulaid == MeasureAttributeFunction.POINT16_Y) {
		} else if (formulaid == MeasureAttributeFunction.POINT17_Y) {
		} else if (formulaid == MeasureAttributeFunction.POINT18_Y) {
		} else if (formulaid == MeasureAttributeFunction.POINT19_Y) {
		} else if (formulaid == MeasureAttributeFunction.POINT20_Y) {
		} else if (formulaid == MeasureAttributeFunction.POINT3_Z) {
		} else if (formulaid == MeasureAttributeFunction.POINT4_Z) {
		} else if (formulaid == MeasureAttributeFunction.POINT5_Z) {
		} else if (formulaid == MeasureAttributeFunction.POINT6_Z) {
		} else if (formulaid == MeasureAttributeFunction.POINT7_Z) {
		} else if (formulaid == MeasureAttributeFunction.POINT8_Z) {
		} else if (formulaid == MeasureAttributeFunction.POINT9_Z) {
		} else if (formulaid == MeasureAttributeFunction.POINT10_Z) {
		} else if (formulaid == MeasureAttributeFunction.POINT11_Z) {
		} else if (formulaid == MeasureAttributeFunction.POINT12_Z) {
		} else if (formulaid == MeasureAttributeFunction.POINT13_Z) {
		} else if (formulaid == MeasureAttributeFunction.POINT14_Z) {
		} else if (formulaid == MeasureAttributeFunction.POINT15_Z) {
		} else if (formulaid == MeasureAttributeFunction.POINT16_Z) {
		} else if (formulaid == MeasureAttributeFunction.POINT17_Z) {
		} else if (formulaid == MeasureAttributeFunction.POINT18_Z) {
		} else if (formulaid == MeasureAttributeFunction.POINT19_Z) {
		} else if (formulaid == MeasureAttributeFunction.POINT20_Z) {
		} else if (formulaid == MeasureAttributeFunction.ANGLE) {
		}
		return null;
	}

	/**
	 * Get the attribute-integer-formula-value.
	 *
	 * @param formulaid The formula-ID
	 * @return The attribute-integer-formula-value
	 */
	@Override
	public Integer getAttributeFormulaInt(int formulaid) {
		if (!hasResults()) { // nothing calculated or imported before
			return null;
		}
		if (formulaid == MeasureAttributeFunction.ATTACHMENTS) {
		}
		return null;
	}

	/**
	 * Get the measure-attribute functions.
	 */
	public static ArrayList<Integer> getMeasureAttributeFunctions() {
		return null;
	}
}
