/*
 * Implements the single-point measurement: it captures one picked point, stores it in an internal
 * CRS, and draws it either as text or as an icon with optional coordinates and a hyperlink label.
 * The instance methods hold the state. drawMeasurement (3D viewers) or drawOnMap2D (2D map)
 * creates the result when exactly one point measurement arrives, then focuses the views, updates
 * labels and refreshes the manager. Later calls transform the stored point into each view's CRS to
 * draw it, report it in the info panel, or move it when its handle is dragged. The public static
 * methods draw and hit-test any SpatialPoint passed to them, and share the same bounds rules so
 * that hover boxes, hotspots and hit tests line up.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayHotspotHandler;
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
import com.torvibex.tool.Fonts;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.setting.Settings;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Point measurement control: it keeps a single point, so the line, area, distance and other
 * multi-point hooks of MeasureControl return false, null or nothing here. Only the point
 * coordinates, ground height, linear reference and center Z values are computed.
 */
public class MeasurePoint extends MeasureControl {

	/**
	 * Shared manager that supplies CRS choices, formatting, icon images, linear reference and Z
	 * range rows, view focusing and repaint requests.
	 */
	private MeasureManager measureManager;
	/**
	 * Null until a point is captured, then set to MeasureManager.INTERN_CRS. hasResults tests only
	 * this field, so it must always be set together with measureObject and cleared together with
	 * it.
	 */
	private String crs;
	/**
	 * The captured point, held in the internal CRS; every draw, info or attribute call transforms
	 * it on demand into the CRS it needs.
	 */
	private MeasureObject measureObject;
	/**
	 * Cleared by clearResults and setLabels.
	 */
	private HashMap<String, String> labelCache;
	/**
	 * Set by setSaved and reset by clearResults, clearSaved and replaceMeasureHandle, so moving
	 * the handle makes the point count as unsaved again.
	 */
	private boolean saved;
	
	/**
	 * Starts with no result: crs and measureObject are null, so hasResults is false until a point
	 * is captured or set.
	 */
	public MeasurePoint(MeasureManager measureManager) {
		super();
		this.measureManager = measureManager;
		labelCache = new HashMap<String, String>();
	}
	
	@Override
	public int getType() {
		return MeasureControlType.POINT;
	}

	@Override
	public int getMeasureType() {
		return 1;
	}
	
	@Override
	public int getMode() {
		return 1;
	}

	@Override
	public String getDescription() {
		return getTitle();
	}

	/**
	 * Static so the title can be read without an instance; the text comes from the language
	 * settings, with "Point" as the fallback.
	 */
	public static String getTitle() {
		return Settings.getLanguage("ext_panorama.measure.control.panel.title.point","Point");
	}
	
	@Override
	public boolean acceptsMeasureClick() {
		return true;
	}

	/**
	 * Resets every field so hasResults turns false; the millisec argument is not used by this
	 * control.
	 */
	@Override
	public void clearResults(int millisec) {
		crs = null;
		measureObject = null;
		labelCache.clear();
		saved = false;
	}

	/**
	 * Both branches build rows in the same order: X, Y, Z, the manager's linear reference rows,
	 * its center Z range rows, then either an error row or a default placeholder. The list is then
	 * padded with default rows up to MeasureManager.MAX_LABELS_RESULT, so the panel layout does
	 * not shift between the empty and filled states.
	 */
	@Override
	public ArrayList<InfoProperty> getInfoProperties(double errorPixel, boolean errorForbidden) {
		// No point yet: the same rows are emitted with labels only and no values.
		if (!hasResults()) {
			ArrayList<InfoProperty> infoProperties = new ArrayList<InfoProperty>();
			infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.x","X")));
			infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.y","Y")));
			infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.z","Z")));
			// Called with true here and false in the filled branch, so the manager's rows mirror
			// the empty or filled state of the X, Y and Z rows.
			measureManager.addLinearReferenceInfoProperty(infoProperties, true);
			measureManager.addCenterZRangeInfoProperty(infoProperties, true);
			if (!errorForbidden) {
				infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error","Error")));
			}
			else {
				// A default row fills the error slot when errors are forbidden, so the padding
				// count below stays the same either way.
				infoProperties.add(InfoProperty.getDefaultInfoProperty());
			}
			// Pads up to the fixed row count. If the rows already reach MAX_LABELS_RESULT, the
			// loop adds nothing; it never removes rows.
			for (int i=infoProperties.size(); i<MeasureManager.MAX_LABELS_RESULT; ++i) {
				infoProperties.add(InfoProperty.getDefaultInfoProperty());
			}
			return infoProperties;
		}
		else {
			// Horizontal and vertical CRS can differ, so the point is transformed twice: X and Y
			// come from the horizontal result and Z from the vertical one.
			String coordinateXY = DrawUtil.getHorizontalCRS(measureManager);
			String coordinateZ = DrawUtil.getVerticalCRS(measureManager);
			OPoint3D pointXY = measureObject.transformToPoint(coordinateXY);
			OPoint3D pointZ = measureObject.transformToPoint(coordinateZ);
			// Z goes through the manager's getZValue before it is shown with 3 decimals, while X
			// and Y use the decimal count that UnitManager gives for the horizontal CRS.
			double z = measureManager.getZValue(pointZ.getZ());
			ArrayList<InfoProperty> infoProperties = new ArrayList<InfoProperty>();
			infoProperties.add(new InfoProperty("x", Settings.getLanguage("ext_panorama.measure.control.panel.label.x","X"),measureManager.formatOrdinate(pointXY.getX(), UnitManager.getDecimalsWithCRS(coordinateXY)),""));
			infoProperties.add(new InfoProperty("y", Settings.getLanguage("ext_panorama.measure.control.panel.label.y","Y"),measureManager.formatOrdinate(pointXY.getY(), UnitManager.getDecimalsWithCRS(coordinateXY)),""));
			infoProperties.add(new InfoProperty("z", Settings.getLanguage("ext_panorama.measure.control.panel.label.z","Z"),measureManager.formatOrdinate(z, 3),""));
			measureManager.addLinearReferenceInfoProperty(infoProperties, false);
			measureManager.addCenterZRangeInfoProperty(infoProperties, false);
			if (!errorForbidden) {
				// The caller supplies the error value, which is shown with 3 decimals and no unit.
				infoProperties.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error","Error"),Numbers.doubleToString(errorPixel, 3),""));
			}
			else {
				infoProperties.add(InfoProperty.getDefaultInfoProperty());
			}
			for (int i=infoProperties.size(); i<MeasureManager.MAX_LABELS_RESULT; ++i) {
				infoProperties.add(InfoProperty.getDefaultInfoProperty());
			}
			return infoProperties;
		}
	}

	@Override
	public void setLabels() {
		// Dereferences measureObject, so it may only run after a point has been captured or set;
		// it pushes the point's coordinate to the manager as the current bounds.
		labelCache.clear();
		measureManager.setBoundsCoordinate(measureObject.getCRSCoordinate());
	}

	/**
	 * Asks the manager to focus every view on the captured point; called only when a new point is
	 * captured by drawing.
	 */
	private void focusViews() {
		measureManager.focusAllViews(measureObject.getCRSCoordinate());
	}

	@Override
	public boolean hasResults() {
		if (crs != null)
			return true;
		else
			return false;
	}
	
	/**
	 * Measures the text with an untransformed render context and caches the bounds in
	 * graphicAttributes, which later null-graphics hit tests reuse. It returns minus the text
	 * height plus half the handle image height. Example: text 14 px high with a 20 px handle gives
	 * -14 + 10 = -4.
	 */
	private static int getTextVerticalOffset(Graphics2D g, String text, GraphicAttributes graphicAttributes) {
		FontRenderContext frc = new FontRenderContext(null, false, false);
		Rectangle2D textBounds = Fonts.getStringBounds(text, graphicAttributes.getTextFont(), frc, g);
		graphicAttributes.setTextBounds(textBounds);
		int offsetY = -(int)textBounds.getHeight();
		Image imageHandler = graphicAttributes.getHandler();
		offsetY += imageHandler.getHeight(null)/2;
		return offsetY;
	}

	/**
	 * Transforms a world position from its source CRS into the manager's horizontal and vertical
	 * CRS and joins X, Y (horizontal) and Z (vertical), each to two decimals, with " - " between
	 * them.
	 */
	private static String formatPointCoordinates(MeasureManager measureManager, String crs, OPoint3D worldPosition) {
		String coordinateXY = DrawUtil.getHorizontalCRS(measureManager);
		String coordinateZ = DrawUtil.getVerticalCRS(measureManager);
		OPoint3D pointXY = CRSTransform.transformPoint(worldPosition, crs, coordinateXY);
		OPoint3D pointZ = CRSTransform.transformPoint(worldPosition, crs, coordinateZ);
		return Numbers.doubleToString(pointXY.getX(),2)+" - "+Numbers.doubleToString(pointXY.getY(),2)+" - "+Numbers.doubleToString(pointZ.getZ(),2);
	}
	
	/**
	 * Uses the measure object's own CRS and point, so the text does not depend on the view that
	 * draws it.
	 */
	private static String formatMeasureObjectCoordinates(MeasureManager measureManager, MeasureObject measureObject) {
		return formatPointCoordinates(measureManager, measureObject.getCRS(), measureObject.getPoint());
	}

	/**
	 * With a Graphics2D, the text is measured for that device and the bounds are cached. With
	 * null, as in hit tests that have no Graphics, the bounds cached by the last draw are reused,
	 * so the clickable area matches what was drawn; if nothing was cached yet, plain font metrics
	 * are used.
	 */
	private static Rectangle2D getTextBounds(Graphics2D g, GraphicAttributes graphicAttributes) {
		String text = graphicAttributes.getTextText();
		Font font = graphicAttributes.getTextFont();
		FontRenderContext frc = new FontRenderContext(null, false, false);
		Rectangle2D textBounds;
		if (g == null) {
			textBounds = graphicAttributes.getTextBounds();
			if (textBounds == null)
				textBounds = font.getStringBounds(text, frc);
		}
		else {
			textBounds = Fonts.getStringBounds(text, font, frc, g);
			graphicAttributes.setTextBounds(textBounds);
		}
		return textBounds;
	}

	/**
	 * Builds the text box around the projected pixel from half the text width and half its height.
	 * Example: text 60 x 14 gives dx 30 and dy 7.
	 */
	private static SpatialBounds getTextSpatialBounds(Graphics2D g, OPoint3D position, GraphicAttributes graphicAttributes) {
		Rectangle2D textBounds = getTextBounds(g, graphicAttributes);
		double dy = textBounds.getHeight()/2.0;
		double dx = textBounds.getWidth()/2.0;
		SpatialBounds spatialBounds = SpatialBounds.fromCoordinate(position.getCoordinate(), dx, dy, dy);
		return spatialBounds;
	}
	
	/**
	 * Same box for 2D map positions, built from explicit corners. Example: position (100, 50) with
	 * text 60 x 14 gives (70, 43) to (130, 57).
	 */
	private static SpatialBounds getTextSpatialBoundsXY(Graphics2D g, Point2D.Double position, GraphicAttributes graphicAttributes) {
		Rectangle2D textBounds = getTextBounds(g, graphicAttributes);
		double halfHeight = textBounds.getHeight()/2.0;
		double halfWidth = textBounds.getWidth()/2.0;
		SpatialBounds spatialBounds = SpatialBounds.fromXY(position.getX()-halfWidth, position.getY()-halfHeight, position.getX()+halfWidth, position.getY()+halfHeight);
		return spatialBounds;
	}
	
	/**
	 * Hit test for a point drawn as text in a 3D view. Only SpatialPoint objects count, and only
	 * their first coordinate. The point must pass DrawUtil.canHoveringPoint for the camera and
	 * must project to a pixel; otherwise the result is false. The mouse is then tested against the
	 * text box, or against the point's default extent when the object has no text.
	 */
	public static boolean cursorSpatialObjectText(ViewProjection viewProjection, OPoint3D cameraPosition, SpatialObject spatialObject, Point mousePosition, GraphicAttributes graphicAttributes) {
		if (spatialObject instanceof SpatialPoint) {
			SpatialPoint spatialPoint = (SpatialPoint)spatialObject;
			OPoint3D worldOPoint = OPoint3D.fromCoordinate(spatialPoint.getCoordinate(0),true);
			if(DrawUtil.canHoveringPoint(cameraPosition, worldOPoint)) {			
				OPoint3D position = DrawUtil.getPixel(viewProjection, worldOPoint);
				if (position != null) {
					if (graphicAttributes.hasTextText()) {
						// Null graphics makes getTextBounds reuse the bounds cached by the last
						// draw, so the hit area matches the drawn text.
						SpatialBounds spatialBounds = getTextSpatialBounds(null, position, graphicAttributes);
						return spatialBounds.containsXY(mousePosition.getX(), mousePosition.getY());
					}
					else {
						SpatialBounds spatialBounds = DrawUtil.getExtendSpatialBoundsPoint(position.getX(),position.getY());
						return spatialBounds.containsXY(mousePosition.getX(), mousePosition.getY());
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Draws a text-style point in a 3D view in a fixed order: text, hover box, hotspot
	 * registration, tooltip, hyperlink label. Each later step recomputes the pixel itself and
	 * skips when the point does not project or falls outside the canvas.
	 */
	public static void drawSpatialObjectText(MeasureManager measureManager, Graphics2D g, ViewProjection viewProjection, SpatialObject spatialObject, Rectangle canvas, GraphicAttributes graphicAttributes, boolean drawHoverRect, DisplayHotspotHandler displayHotspotHandler, String hotspotId, DisplayHotspotList displayHotspotList, Point position) {
		if (spatialObject instanceof SpatialPoint) {
			SpatialPoint spatialPoint = (SpatialPoint)spatialObject;
			OPoint3D worldOPoint = OPoint3D.fromCoordinate(spatialPoint.getCoordinate(0),true);
			//draw text
			if (graphicAttributes.hasTextText()) {
				String text = graphicAttributes.getTextText();
				int sx = getTextVerticalOffset(g, text, graphicAttributes);
				DrawGraphicsUtil.drawValueWithWorldPosition(worldOPoint, viewProjection, g, canvas, text, graphicAttributes.getTextColorText(), graphicAttributes.getTextFont(), graphicAttributes.getLabelComposite(), sx);
			}
			else {
				// An object without text still draws a placeholder string, so it stays visible and
				// can be hovered.
				String text = "<No Text>";
				int sx = getTextVerticalOffset(g, text, graphicAttributes);
				DrawGraphicsUtil.drawValueWithWorldPosition(worldOPoint, viewProjection, g, canvas, text, graphicAttributes.getTextColorText(), graphicAttributes.getTextFont(), graphicAttributes.getLabelComposite(), sx);
			}
			//draw hover rectangle
			if (drawHoverRect) {
				// getPixel returns null when the point cannot be projected; then no hover box is
				// drawn.
				OPoint3D pixel = DrawUtil.getPixel(viewProjection, worldOPoint);
				if (pixel != null) {
					if (graphicAttributes.hasTextText()) {
						SpatialBounds spatialBounds = getTextSpatialBounds(g, pixel, graphicAttributes);
						DrawGraphicsUtil.drawHoverBounds(g, spatialBounds);
					}
					else {
						SpatialBounds spatialBounds = DrawUtil.getExtendSpatialBoundsPoint(pixel.getX(),pixel.getY());
						DrawGraphicsUtil.drawHoverBounds(g, spatialBounds);
					}
				}
			}
			//define displayHotspot list
			if (displayHotspotList != null) {
				// Hotspots are added only for pixels inside the canvas, using the same box as
				// cursorSpatialObjectText, so clicks hit what is drawn.
				OPoint3D pixel = DrawUtil.getPixel(viewProjection, worldOPoint);
				if (DrawUtil.inside(canvas, pixel)) {
					SpatialBounds spatialBounds;
					if (graphicAttributes.hasTextText())
						spatialBounds = getTextSpatialBounds(g, pixel, graphicAttributes);
					else
						spatialBounds = DrawUtil.getExtendSpatialBoundsPoint(pixel.getX(),pixel.getY());
					displayHotspotList.add(DrawUtil.getDisplayHotspotWithBounds(displayHotspotHandler, hotspotId, spatialBounds));
				}
			}
			//draw tooltip
			if (position != null) {
				// The tooltip is drawn at the screen position the caller passed, not at the
				// point's pixel.
				DrawGraphicsUtil.drawTooltipWithPoint(g, position, graphicAttributes);
			}
			//draw label
			if (graphicAttributes.hasHyperlinkLabel()) {
				// The label is anchored to the same box as the hover and hotspot, either the text
				// bounds or the default point extent.
				OPoint3D pixel = DrawUtil.getPixel(viewProjection, worldOPoint);
				if (DrawUtil.inside(canvas, pixel)) {
					SpatialBounds spatialBounds;
					if (graphicAttributes.hasTextText())
						spatialBounds = getTextSpatialBounds(g, pixel, graphicAttributes);
					else
						spatialBounds = DrawUtil.getExtendSpatialBoundsPoint(pixel.getX(),pixel.getY());
					DrawGraphicsUtil.drawLabelPoint(g, spatialBounds, graphicAttributes.getHyperlinkLabel(), graphicAttributes);
				}
			}
		}
	}
	
	/**
	 * Hit test for a point drawn as an icon in a 3D view. A pinned icon passes half the configured
	 * icon size as the vertical extent, and a non-pinned icon passes 0. Example: icon size 32
	 * pinned gives sizeY 16.
	 */
	public static boolean cursorSpatialObject(MeasureManager measureManager, ViewProjection viewProjection, OPoint3D cameraPosition, SpatialObject spatialObject, Point mousePosition, GraphicAttributes graphicAttributes) {
		if (spatialObject instanceof SpatialPoint) {
			SpatialPoint spatialPoint = (SpatialPoint)spatialObject;
			OPoint3D worldOPoint = OPoint3D.fromCoordinate(spatialPoint.getCoordinate(0),true);
			if (DrawUtil.canHoveringPoint(cameraPosition, worldOPoint)) {			
				OPoint3D position = DrawUtil.getPixel(viewProjection, worldOPoint);
				if (position != null) {
					int sizeY = 0;
					if(graphicAttributes.getImageIconPin())
						sizeY = graphicAttributes.getImageIconSize()/2;
					SpatialBounds spatialBounds = DrawUtil.getExtendSpatialBoundsXYIcon(position.getX(),position.getY(), sizeY, 0);
					return spatialBounds.containsXY(mousePosition.getX(), mousePosition.getY());
				}
			}
		}
		return false;
	}
	
	/**
	 * Draws an icon-style point in a 3D view: icon, coordinate text, hover box, hotspot, tooltip,
	 * label. A red rectangle stands in when there is no icon URL or when the image cannot be
	 * loaded.
	 */
	public static void drawSpatialObject(MeasureManager measureManager, Graphics2D g, ViewProjection viewProjection, SpatialObject spatialObject, Rectangle canvas, GraphicAttributes graphicAttributes, boolean drawHoverRect, DisplayHotspotHandler displayHotspotHandler, String hotspotId, DisplayHotspotList displayHotspotList, Point position) {
		if (spatialObject instanceof SpatialPoint) {
			SpatialPoint spatialPoint = (SpatialPoint)spatialObject;
			OPoint3D worldOPoint = OPoint3D.fromCoordinate(spatialPoint.getCoordinate(0),true);
			//draw handle icon
			if (graphicAttributes.hasImageIconUrl()) {
				Image imageIcon = measureManager.getUrlImage(graphicAttributes.getImageIconUrl());
				if (imageIcon != null)
					DrawGraphicsUtil.drawIconWithWorldPosition(worldOPoint, viewProjection, g, canvas, imageIcon, graphicAttributes.getIconComposite(), graphicAttributes.getImageIconPin(), graphicAttributes.getImageIconSize());
				else
					DrawGraphicsUtil.drawRedRectangleWithWorldPosition(worldOPoint, viewProjection, g, canvas, graphicAttributes.getIconComposite());
			}
			else {
				DrawGraphicsUtil.drawRedRectangleWithWorldPosition(worldOPoint, viewProjection, g, canvas, graphicAttributes.getIconComposite());
			}
			//draw coordinates
			if (graphicAttributes.getShowCoordinateValue()) {
				// Coordinates are formatted from the view's CRS, since a bare SpatialPoint carries
				// none. Only non-pinned icons shift the text, by half the icon size; for example,
				// size 24 gives an offset of 12.
				String text = formatPointCoordinates(measureManager, viewProjection.getCRS(), worldOPoint);
				int sy = 0;
				if(!graphicAttributes.getImageIconPin())
					sy = graphicAttributes.getImageIconSize()/2;
				DrawGraphicsUtil.drawValueWithWorldPosition(worldOPoint, viewProjection, g, canvas, text, graphicAttributes.getTextColorText(), graphicAttributes.getTextFont(), graphicAttributes.getLabelComposite(), sy);
			}
			//draw hover rectangle
			if (drawHoverRect) {
				OPoint3D pixel = DrawUtil.getPixel(viewProjection, worldOPoint);
				if (pixel != null) {
					int sizeY = 0;
					if(graphicAttributes.getImageIconPin())
						sizeY = graphicAttributes.getImageIconSize()/2;
					SpatialBounds spatialBounds = DrawUtil.getExtendSpatialBoundsXYIcon(pixel.getX(),pixel.getY(), sizeY, 0);
					DrawGraphicsUtil.drawHoverBounds(g, spatialBounds);
				}
			}
			//define displayHotspot list
			if (displayHotspotList != null) {
				// Here a pinned icon's vertical extent is half the loaded image's pixel height,
				// not half the configured size; with no URL or no loaded image it stays 0.
				OPoint3D pixel = DrawUtil.getPixel(viewProjection, worldOPoint);
				if (DrawUtil.inside(canvas, pixel)) {
					int sizeY = 0;
					if (graphicAttributes.getImageIconPin()) {
						Image imageIcon = null;
						if (graphicAttributes.hasImageIconUrl())
							imageIcon = measureManager.getUrlImage(graphicAttributes.getImageIconUrl());
						if (imageIcon != null)
							sizeY = imageIcon.getHeight(null)/2;
					}
					SpatialBounds spatialBounds = DrawUtil.getExtendSpatialBoundsXYIcon(pixel.getX(),pixel.getY(), sizeY, 0);
					displayHotspotList.add(DrawUtil.getDisplayHotspotWithBounds(displayHotspotHandler, hotspotId, spatialBounds));
				}
			}
			//draw tooltip
			if (position != null) {
				DrawGraphicsUtil.drawTooltipWithPoint(g, position, graphicAttributes);
			}
			//draw label
			if (graphicAttributes.hasHyperlinkLabel()) {
				OPoint3D pixel = DrawUtil.getPixel(viewProjection, worldOPoint);
				if (DrawUtil.inside(canvas, pixel)) {
					// The label box width uses half the icon size. Its height uses half the icon
					// size for non-pinned icons, plus twice the text size minus 5 when coordinates
					// are shown. Example: icon 24 not pinned, text size 12 gives sizeX 12 and
					// sizeY 12 + 24 - 5 = 31; pinned, it gives sizeY 19.
					int sizeX = graphicAttributes.getImageIconSize()/2;
					int sizeY = 0;
					if(!graphicAttributes.getImageIconPin())
						sizeY = graphicAttributes.getImageIconSize()/2;
					if(graphicAttributes.getShowCoordinateValue())
						sizeY += (graphicAttributes.getTextSizeText() << 1) - 5;
					SpatialBounds spatialBounds = DrawUtil.getExtendSpatialBoundsXYIcon2(pixel.getX(),pixel.getY(), sizeX, sizeY);
					DrawGraphicsUtil.drawLabelPoint(g, spatialBounds, graphicAttributes.getHyperlinkLabel(), graphicAttributes);
				}
			}
		}
	}

	/**
	 * With a result, this draws the stored point in the viewer's CRS. Without one, it tries to
	 * capture a new point from the pending point measurements. If that fails, it only shows
	 * handles measured in other viewers.
	 */
	@Override
	public void drawMeasurement(Graphics2D g, ViewerComponent viewer, PointMeasurement[] pointMeasurements, ViewerMeasurement[] viewerMeasurements, ViewProjection viewProjection, String crs, OPoint3D returnPoint, Point mousePosition, Rectangle canvas, GraphicAttributes graphicAttributes, boolean drawHotspot, boolean drawHover, boolean ctrlPressed) {
		// The crs parameter is the viewer's CRS; the field this.crs holds the internal CRS.
		if (hasResults()) {
			//measurement has already created
			OPoint3D point = measureObject.transformToPoint(crs);
			// canDrawText selects the text style (text, label, handle) over the icon style (icon,
			// coordinates, label, scaled or plain handle).
			if (graphicAttributes.canDrawText()) {
				//draw text
				if (graphicAttributes.hasTextText()) {
					String text = graphicAttributes.getTextText();
					int sx = getTextVerticalOffset(g, text, graphicAttributes);
					DrawGraphicsUtil.drawValueWithWorldPosition(point, viewProjection, g, canvas, text, graphicAttributes.getTextColorText(), graphicAttributes.getTextFont(), graphicAttributes.getLabelComposite(), sx);
				}
				//draw label
				if (graphicAttributes.hasHyperlinkLabel()) {
					OPoint3D position = DrawUtil.getPixel(viewProjection, point);
					if (position != null) {
						SpatialBounds spatialBounds;
						if (graphicAttributes.hasTextText())
							spatialBounds = getTextSpatialBounds(g, position, graphicAttributes);
						else
							spatialBounds = DrawUtil.getExtendSpatialBoundsPoint(position.getX(),position.getY());
						DrawGraphicsUtil.drawLabelPoint(g, spatialBounds, graphicAttributes.getHyperlinkLabel(), graphicAttributes);
					}
				}
				//draw handle
				DrawGraphicsUtil.drawHandleImageWithWorldPosition(point, viewProjection, g, canvas, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
			}
			else {
				//draw handle icon
				if (graphicAttributes.hasImageIconUrl()) {
					// Unlike drawSpatialObject, nothing is drawn here when the icon URL is missing
					// or the image fails to load.
					Image imageIcon = measureManager.getUrlImage(graphicAttributes.getImageIconUrl());
					if (imageIcon != null)
						DrawGraphicsUtil.drawIconWithWorldPosition(point, viewProjection, g, canvas, imageIcon, graphicAttributes.getIconComposite(), graphicAttributes.getImageIconPin(), graphicAttributes.getImageIconSize());
				}
				//draw coordinates
				if (graphicAttributes.getShowCoordinateValue()) {
					// The coordinate text comes from the stored object's CRS, so every viewer
					// shows the same values.
					String text = formatMeasureObjectCoordinates(measureManager, measureObject);
					int sy = 0;
					if(!graphicAttributes.getImageIconPin())
						sy = graphicAttributes.getImageIconSize()/2;
					DrawGraphicsUtil.drawValueWithWorldPosition(point, viewProjection, g, canvas, text, graphicAttributes.getTextColorText(), graphicAttributes.getTextFont(), graphicAttributes.getLabelComposite(), sy);
				}
				//draw label
				if (graphicAttributes.hasHyperlinkLabel()) {
					OPoint3D position = DrawUtil.getPixel(viewProjection, point);
					if (position != null) {
						int sizeX = graphicAttributes.getImageIconSize()/2;
						int sizeY = 0;
						if(!graphicAttributes.getImageIconPin())
							sizeY = graphicAttributes.getImageIconSize()/2;
						if(graphicAttributes.getShowCoordinateValue())
							sizeY += (graphicAttributes.getTextSizeText() << 1) - 5;
						SpatialBounds spatialBounds = DrawUtil.getExtendSpatialBoundsXYIcon2(position.getX(),position.getY(), sizeX, sizeY);
						DrawGraphicsUtil.drawLabelPoint(g, spatialBounds, graphicAttributes.getHyperlinkLabel(), graphicAttributes);
					}
				}
				//draw handle
				double handleScale = graphicAttributes.getImageScale();
				// A negative image scale draws the handle at its natural size; any other value
				// goes to the scaled point drawing.
				if (handleScale < 0)
					DrawGraphicsUtil.drawHandleImageWithWorldPosition(point, viewProjection, g, canvas, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
				else
					DrawGraphicsUtil.drawScaledSpatialPoint(point, viewProjection, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite(), handleScale);
			}
		}
		else {
			// A point is captured only when exactly one point measurement arrives and it yields
			// exactly one world position; anything else falls through to the handle drawing below.
			if (pointMeasurements.length == 1) {
				ArrayList<OPoint3D> points = DrawUtil.getWorldPositions(pointMeasurements, crs);
				if (points.size() == 1) {	
					//only one point
					this.crs = MeasureManager.INTERN_CRS;
					// Converts the picked position from the viewer's CRS (the parameter) into the
					// internal CRS (the field).
					measureObject = MeasureObjectUtil.getMeasureObjectPointFrom3DPoint(points.get(0), crs, this.crs);
					focusViews();
					setLabels();
					//update
					measureManager.refresh(true);
					// Returns early, since the refresh triggers a new draw in which the stored
					// result is drawn.
					return;
				}
			}
			//show measure handles on other viewers
			if (!measureManager.isMeasureIn1Viewer())
				DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(viewerMeasurements, viewProjection, g, canvas, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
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
		return true;
	}

	@Override
	public void getMeasureMap2Actions(Measure2DActions measure2DActions) {
		measure2DActions.setCanReplace();
	}
	
	/**
	 * The 2D map version of cursorSpatialObject: the pixel comes from the affine transform instead
	 * of the view projection, with the same pinned-icon extent rule.
	 */
	public static boolean cursorSpatialObjectOnMap2D(MeasureManager measureManager, AffineTransform pointToWorldTransform, OPoint3D cameraPosition, SpatialObject spatialObject, Point mousePosition, GraphicAttributes graphicAttributes) {
		if (spatialObject instanceof SpatialPoint) {
			SpatialPoint spatialPoint = (SpatialPoint)spatialObject;
			OPoint3D worldOPoint = OPoint3D.fromCoordinate(spatialPoint.getCoordinate(0),true);
			if (DrawUtil.canHoveringPoint(cameraPosition, worldOPoint)) {
				Point2D.Double position = DrawUtil.transformPosition(worldOPoint, pointToWorldTransform);
				if (position != null) {
					int sizeY = 0;
					if(graphicAttributes.getImageIconPin())
						sizeY = graphicAttributes.getImageIconSize()/2;
					SpatialBounds spatialBounds = DrawUtil.getExtendSpatialBoundsXYIcon(position.getX(),position.getY(),sizeY, 0);
					return spatialBounds.containsXY(mousePosition.getX(), mousePosition.getY());
				}
			}
		}
		return false;
	}
	
	/**
	 * Draws an icon-style point on the 2D map. With no URL, a red rectangle is drawn; with a URL
	 * whose image does not load, no icon is drawn. The hotspot and label steps test the world
	 * point against canvasBounds before transforming it.
	 */
	public static void drawSpatialObjectOnMap2D(MeasureManager measureManager, Graphics2D g, AffineTransform pointToWorldTransform, String crsMap, SpatialObject spatialObject, SpatialBounds canvasBounds, GraphicAttributes graphicAttributes, boolean drawHoverRect, String hotspotId, DisplayHotspotList displayHotspotList, Point position) {
		if (spatialObject instanceof SpatialPoint) {
			SpatialPoint spatialPoint = (SpatialPoint)spatialObject;
			OPoint3D worldOPoint = OPoint3D.fromCoordinate(spatialPoint.getCoordinate(0),true);
			//draw handle icon
			if (graphicAttributes.hasImageIconUrl()) {
				Image imageIcon = measureManager.getUrlImage(graphicAttributes.getImageIconUrl());
				if (imageIcon != null)
					DrawGraphicsUtil.drawImageWithPinOnMap2D(g, pointToWorldTransform, worldOPoint, imageIcon, graphicAttributes.getIconComposite(), graphicAttributes.getImageIconPin(), graphicAttributes.getImageIconSize());
			}
			else {
				DrawGraphicsUtil.drawRedRectangleWithWorldPositionOnMap2D(worldOPoint, pointToWorldTransform, g, graphicAttributes.getIconComposite());
			}
			//draw coordinates
			if (graphicAttributes.getShowCoordinateValue()) {
				String text = formatPointCoordinates(measureManager, crsMap, worldOPoint);
				int sy = 0;
				if(!graphicAttributes.getImageIconPin())
					sy = graphicAttributes.getImageIconSize()/2;
				DrawGraphicsUtil.drawValueWithWorldPositionOnMap2D(worldOPoint, pointToWorldTransform, g, text, graphicAttributes.getTextColorText(), graphicAttributes.getTextFont(), graphicAttributes.getLabelComposite(), sy);
			}
			//draw hover rectangle
			if (drawHoverRect) {
				Point2D.Double positionDouble = DrawUtil.transformPosition(worldOPoint, pointToWorldTransform);
				if (positionDouble != null) {
					int sizeY = 0;
					if(graphicAttributes.getImageIconPin())
						sizeY = graphicAttributes.getImageIconSize()/2;
					SpatialBounds spatialBounds = DrawUtil.getExtendSpatialBoundsXYIcon(positionDouble.getX(),positionDouble.getY(), sizeY, 0);
					DrawGraphicsUtil.drawHoverBounds(g, spatialBounds);
				}
			}
			//define displayHotspot list
			if (displayHotspotList != null) {
				// The visibility test uses world coordinates against the canvas bounds, unlike the
				// 3D version, which tests the projected pixel.
				if (DrawUtil.insideBounds(canvasBounds, worldOPoint)) {
					Point2D.Double positionDouble = DrawUtil.transformPosition(worldOPoint, pointToWorldTransform);
					if (positionDouble != null) {
						int sizeY = 0;
						if(graphicAttributes.getImageIconPin())
							sizeY = graphicAttributes.getImageIconSize()/2;
						SpatialBounds spatialBounds = DrawUtil.getExtendSpatialBoundsXYIcon(positionDouble.getX(),positionDouble.getY(), sizeY, 0);
						// No hotspot handler is passed on the map; only the id and bounds are
						// registered.
						displayHotspotList.add(DrawUtil.getDisplayHotspotWithBounds(null, hotspotId, spatialBounds));
					}
				}
			}
			//draw tooltip
			if (position != null) {
				DrawGraphicsUtil.drawTooltipWithPoint(g, position, graphicAttributes);
			}
			//draw label
			if (graphicAttributes.hasHyperlinkLabel()) {
				if (DrawUtil.insideBounds(canvasBounds, worldOPoint)) {
					Point2D.Double positionDouble = DrawUtil.transformPosition(worldOPoint, pointToWorldTransform);
					if (positionDouble != null) {
						int sizeX = graphicAttributes.getImageIconSize()/2;
						int sizeY = 0;
						if(!graphicAttributes.getImageIconPin())
							sizeY = graphicAttributes.getImageIconSize()/2;
						if(graphicAttributes.getShowCoordinateValue())
							sizeY += (graphicAttributes.getTextSizeText() << 1) - 5;
						SpatialBounds spatialBounds = DrawUtil.getExtendSpatialBoundsXYIcon2(positionDouble.getX(),positionDouble.getY(), sizeX, sizeY);
						DrawGraphicsUtil.drawLabelPoint(g, spatialBounds, graphicAttributes.getHyperlinkLabel(), graphicAttributes);
					}
				}
			}
		}
	}
	
	/**
	 * The 2D map version of cursorSpatialObjectText; null graphics reuses the text bounds cached
	 * by the last map draw.
	 */
	public static boolean cursorSpatialObjectTextOnMap2D(AffineTransform pointToWorldTransform, OPoint3D cameraPosition, SpatialObject spatialObject, Point mousePosition, GraphicAttributes graphicAttributes) {
		if (spatialObject instanceof SpatialPoint) {
			SpatialPoint spatialPoint = (SpatialPoint)spatialObject;
			OPoint3D worldOPoint = OPoint3D.fromCoordinate(spatialPoint.getCoordinate(0),true);
			if(DrawUtil.canHoveringPoint(cameraPosition, worldOPoint)) {			
				Point2D.Double position = DrawUtil.transformPosition(worldOPoint, pointToWorldTransform);
				if (position != null) {
					if (graphicAttributes.hasTextText()) {
						SpatialBounds spatialBounds = getTextSpatialBoundsXY(null, position, graphicAttributes);
						return spatialBounds.containsXY(mousePosition.getX(), mousePosition.getY());
					}
					else {
						SpatialBounds spatialBounds = DrawUtil.getExtendSpatialBoundsPoint(position.getX(),position.getY());
						return spatialBounds.containsXY(mousePosition.getX(), mousePosition.getY());
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Draws a text-style point on the 2D map with the same step order as drawSpatialObjectText,
	 * culling against canvasBounds in world coordinates.
	 */
	public static void drawSpatialObjectTextOnMap2D(MeasureManager measureManager, Graphics2D g, AffineTransform pointToWorldTransform, String crsMap, SpatialObject spatialObject, SpatialBounds canvasBounds, GraphicAttributes graphicAttributes, boolean drawHoverRect, String hotspotId, DisplayHotspotList displayHotspotList, Point position) {
		if (spatialObject instanceof SpatialPoint) {
			SpatialPoint spatialPoint = (SpatialPoint)spatialObject;
			OPoint3D worldOPoint = OPoint3D.fromCoordinate(spatialPoint.getCoordinate(0),true);
			//draw text
			if (graphicAttributes.hasTextText()) {
				String text = graphicAttributes.getTextText();
				int sy = getTextVerticalOffset(g, text, graphicAttributes);
				DrawGraphicsUtil.drawValueWithWorldPositionOnMap2D(worldOPoint, pointToWorldTransform, g, text, graphicAttributes.getTextColorText(), graphicAttributes.getTextFont(), graphicAttributes.getLabelComposite(), sy);
			}
			else {
				// The placeholder keeps an empty text object visible on the map.
				String text = "<No Text>";
				int sy = getTextVerticalOffset(g, text, graphicAttributes);
				DrawGraphicsUtil.drawValueWithWorldPositionOnMap2D(worldOPoint, pointToWorldTransform, g, text, graphicAttributes.getTextColorText(), graphicAttributes.getTextFont(), graphicAttributes.getLabelComposite(), sy);
			}
			//draw hover rectangle
			if (drawHoverRect) {
				Point2D.Double positionDouble = DrawUtil.transformPosition(worldOPoint, pointToWorldTransform);
				if (positionDouble != null) {
					if (graphicAttributes.hasTextText()) {
						SpatialBounds spatialBounds = getTextSpatialBoundsXY(g, positionDouble, graphicAttributes);
						DrawGraphicsUtil.drawHoverBounds(g, spatialBounds);
					}
					else {
						SpatialBounds spatialBounds = DrawUtil.getExtendSpatialBoundsPoint(positionDouble.getX(),positionDouble.getY());
						DrawGraphicsUtil.drawHoverBounds(g, spatialBounds);
					}
				}
			}
			//define displayHotspot list
			if (displayHotspotList != null) {
				if (DrawUtil.insideBounds(canvasBounds, worldOPoint)) {
					Point2D.Double positionDouble = DrawUtil.transformPosition(worldOPoint, pointToWorldTransform);
					if (positionDouble != null) {
						SpatialBounds spatialBounds;
						if (graphicAttributes.hasTextText())
							spatialBounds = getTextSpatialBoundsXY(g, positionDouble, graphicAttributes);
						else
							spatialBounds = DrawUtil.getExtendSpatialBoundsPoint(positionDouble.getX(),positionDouble.getY());
						displayHotspotList.add(DrawUtil.getDisplayHotspotWithBounds(null, hotspotId, spatialBounds));
					}
				}
			}
			//draw tooltip
			if (position != null) {
				DrawGraphicsUtil.drawTooltipWithPoint(g, position, graphicAttributes);
			}
			//draw label
			if (graphicAttributes.hasHyperlinkLabel()) {
				if (DrawUtil.insideBounds(canvasBounds, worldOPoint)) {
					Point2D.Double positionDouble = DrawUtil.transformPosition(worldOPoint, pointToWorldTransform);
					if (positionDouble != null) {
						SpatialBounds spatialBounds;
						if (graphicAttributes.hasTextText())
							spatialBounds = getTextSpatialBoundsXY(g, positionDouble, graphicAttributes);
						else
							spatialBounds = DrawUtil.getExtendSpatialBoundsPoint(positionDouble.getX(),positionDouble.getY());
						DrawGraphicsUtil.drawLabelPoint(g, spatialBounds, graphicAttributes.getHyperlinkLabel(), graphicAttributes);
					}
				}
			}
		}
	}
	
	@Override
	public void drawOnMap2D(Graphics2D g, PointMeasurement[] pointMeasurements, ViewDefinition viewDefinition, AffineTransform pointToWorldTransform, OPoint3D cameraPosition, GraphicAttributes graphicAttributes) {
		if (hasResults()) {
			//measurement has already created
			String crsMap = viewDefinition.getCRS();
			// Transforms the stored point into the map's CRS on each draw, so a change of map CRS
			// needs no recapture.
			OPoint3D point = measureObject.transformToPoint(crsMap);
			if (graphicAttributes.canDrawText()) {
				//draw text
				if (graphicAttributes.hasTextText()) {
					String text = graphicAttributes.getTextText();
					int sy = getTextVerticalOffset(g, text, graphicAttributes);
					DrawGraphicsUtil.drawValueWithWorldPositionOnMap2D(point, pointToWorldTransform, g, text, graphicAttributes.getTextColorText(), graphicAttributes.getTextFont(), graphicAttributes.getLabelComposite(), sy);
				}
				//draw label
				if (graphicAttributes.hasHyperlinkLabel()) {
					Point2D.Double position = DrawUtil.transformPosition(point, pointToWorldTransform);
					if (position != null) {
						SpatialBounds spatialBounds;
						if (graphicAttributes.hasTextText())
							spatialBounds = getTextSpatialBoundsXY(g, position, graphicAttributes);
						else
							spatialBounds = DrawUtil.getExtendSpatialBoundsPoint(position.getX(),position.getY());
						DrawGraphicsUtil.drawLabelPoint(g, spatialBounds, graphicAttributes.getHyperlinkLabel(), graphicAttributes);
					}
				}
				//draw handle
				DrawGraphicsUtil.drawImageOnMap2D(g, pointToWorldTransform, point, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
			}
			else {
				//draw handle icon
				if (graphicAttributes.hasImageIconUrl()) {
					Image imageIcon = measureManager.getUrlImage(graphicAttributes.getImageIconUrl());
					// As in drawMeasurement, a missing or unloaded icon draws nothing here.
					if (imageIcon != null)
						DrawGraphicsUtil.drawImageWithPinOnMap2D(g, pointToWorldTransform, point, imageIcon, graphicAttributes.getIconComposite(), graphicAttributes.getImageIconPin(), graphicAttributes.getImageIconSize());
				}
				//draw coordinates
				if (graphicAttributes.getShowCoordinateValue()) {
					String text = formatMeasureObjectCoordinates(measureManager, measureObject);
					int sy = 0;
					if(!graphicAttributes.getImageIconPin())
						sy = graphicAttributes.getImageIconSize()/2;
					DrawGraphicsUtil.drawValueWithWorldPositionOnMap2D(point, pointToWorldTransform, g, text, graphicAttributes.getTextColorText(), graphicAttributes.getTextFont(), graphicAttributes.getLabelComposite(), sy);
				}
				//draw label
				if (graphicAttributes.hasHyperlinkLabel()) {
					Point2D.Double position = DrawUtil.transformPosition(point, pointToWorldTransform);
					if (position != null) {
						int sizeX = graphicAttributes.getImageIconSize()/2;
						int sizeY = 0;
						if(!graphicAttributes.getImageIconPin())
							sizeY = graphicAttributes.getImageIconSize()/2;
						if(graphicAttributes.getShowCoordinateValue())
							sizeY += (graphicAttributes.getTextSizeText() << 1) - 5;
						SpatialBounds spatialBounds = DrawUtil.getExtendSpatialBoundsXYIcon2(position.getX(),position.getY(), sizeX, sizeY);
						DrawGraphicsUtil.drawLabelPoint(g, spatialBounds, graphicAttributes.getHyperlinkLabel(), graphicAttributes);
					}
				}
				//draw handle
				DrawGraphicsUtil.drawImageOnMap2D(g, pointToWorldTransform, point, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
			}
		}
		else if (pointMeasurements.length == 1) {
			//measurement has been created right now
			String crsMap = viewDefinition.getCRS();
			// Capture rule as in drawMeasurement: exactly one measurement and one world position,
			// read in the map's CRS.
			ArrayList<OPoint3D> points = DrawUtil.getWorldPositions(pointMeasurements, crsMap);
			if (points.size() == 1) {	
				//only one point
				crs = MeasureManager.INTERN_CRS;
				// This method has no crs parameter, so crs here is the field that was just set to
				// the internal CRS; crsMap is the source CRS.
				measureObject = MeasureObjectUtil.getMeasureObjectPointFrom3DPoint(points.get(0), crsMap, crs);
				focusViews();
				// setLabels must follow the measureObject assignment because it dereferences it.
				setLabels();
				//update
				measureManager.refresh(true);
			}
		}
	}

	@Override
	public MeasureObject[] getMeasureObjects() {
		return null;
	}

	/**
	 * Returns a point object converted from the stored one into the requested CRS, or null when
	 * there is no result.
	 */
	@Override
	public MeasureObject getSpatialObject(String crs) {
		if (hasResults()) {
			return MeasureObjectUtil.getMeasureObjectPointFromMeasureObjectPoint(measureObject, crs);
		}
		else {
			return null;
		}
	}

	@Override
	public MeasureObject getSpatialObject2(int orientation, String crs) {
		return null;
	}

	/**
	 * The orientation argument is not used; the list is built from the stored point in the
	 * requested CRS, or null without a result.
	 */
	@Override
	public ArrayList<MeasureObject> getSpatialObjects(int orientation, String crs) {
		if (hasResults()) {
			return MeasureObjectUtil.getListMeasureObjectPointsFromMeasureObjectPoint(measureObject, crs);
		}
		else {
			return null;
		}
	}

	@Override
	public ArrayList<MeasureObject> getDetectedFeatures() {
		return null;
	}

	/**
	 * Any non-empty list of viewer measurements is accepted, because one point in any viewer is
	 * enough.
	 */
	@Override
	public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> measurements) {
		if (measurements.size() > 0) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Only a captured point can be dragged: the point is transformed into the viewer's view CRS,
	 * and DrawUtil.checkMeasurement decides whether the mouse event hits it.
	 */
	@Override
	public boolean canReplaceMeasureHandle(ViewerComponent viewer, ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
		if (!hasResults())
			return false;
		
		// This local crs shadows the field and holds the viewer's CRS.
		String crs = viewer.getMapViewer().getViewCRS();
		OPoint3D p = measureObject.transformToPoint(crs);
		return DrawUtil.checkMeasurement(viewer, e, p);
	}
	
	@Override
	public void replaceMeasureHandle(ViewerComponent viewer, ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
		if (!hasResults())
			return;
		// Moves the stored coordinate to the mouse position in that viewer, then marks the result
		// unsaved and pushes the new bounds through setLabels.
		MeasureObjectUtil.replaceMeasureHandleCoordinate(measureObject, viewer, e.getPoint());
		saved = false;
		setLabels();
	}
	
	@Override
	public boolean canRemoveMeasureHandle(ViewerComponent viewer, MouseEvent e) {
		return false;
	}

	@Override
	public void removeMeasureHandle(ViewerComponent viewer, MouseEvent e) {
		
	}

	@Override
	public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> pointMeasurements) {
		return false;
	}

	@Override
	public boolean aboveLineSegment(ViewerComponent viewer, ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
		return false;
	}

	@Override
	public boolean addPointWhenAboveLineSegment(MapViewer mapViewer, ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
		return false;
	}
	
	@Override
	public void setSaved() {
		// Together with clearSaved and isSaved, this tracks whether the current point has been
		// saved; replaceMeasureHandle resets it.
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
	 * Loads an existing point: non-SpatialPoint objects are ignored and leave the state unchanged.
	 * Unlike capture by drawing, it does not focus views or request a refresh.
	 */
	@Override
	public void setNewSpatialObject(String crs, SpatialObject spatialObject) {
		if (spatialObject instanceof SpatialPoint) {
			this.crs = MeasureManager.INTERN_CRS;
			// Converts from the caller's CRS (the parameter) into the internal CRS (the field).
			measureObject = MeasureObjectUtil.getMeasureObjectPointFromSpatialPoint((SpatialPoint)spatialObject, crs, this.crs);
			setLabels();
		}
	}
	
	@Override
	public void changedMeasureOptions() {

	}
	
	@Override
	public SpatialBox getDisplayBox(String crs) {
		return null;
	}

	@Override
	public void setDisplayBox(SpatialBox box) {
		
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
	 * Without a result, every index returns null. Point 1 X, Y and Z come from the stored point in
	 * the requested CRS, and ground height is derived from its Z. The linear reference and center
	 * Z values are delegated to the manager. Every other index returns null.
	 */
	@Override
	public Double getAttributeFormula(int index, String crs, MapViewer mapViewer) {
		Double value = null;
		
		if (!hasResults())
			return value;
		
		if (index == MeasureAttributeFunction.POINT1_X)
			return new Double(MeasureObjectUtil.getPointX(measureObject, crs));
		if (index == MeasureAttributeFunction.POINT1_Y)
			return new Double(MeasureObjectUtil.getPointY(measureObject, crs));
		if (index == MeasureAttributeFunction.POINT1_Z)
			return new Double(MeasureObjectUtil.getPointZ(measureObject, crs));
		if (index == MeasureAttributeFunction.POINT1_GROUND_HEIGHT)
			return DrawUtil.getGroundHeight(mapViewer, MeasureObjectUtil.getPointZ(measureObject, crs));
		if (index == MeasureAttributeFunction.POINT2_X)
			return null;
		if (index == MeasureAttributeFunction.POINT2_Y)
			return null;
		if (index == MeasureAttributeFunction.POINT2_Z)
			return null;
		if (index == MeasureAttributeFunction.POINT2_GROUND_HEIGHT)
			return null;
		if (index == MeasureAttributeFunction.DISTANCE_XYZ)
			return null;
		if (index == MeasureAttributeFunction.DISTANCE_XY)
			return null;
		if (index == MeasureAttributeFunction.DISTANCE_X)
			return null;
		if (index == MeasureAttributeFunction.DISTANCE_Y)
			return null;
		if (index == MeasureAttributeFunction.DISTANCE_Z)
			return null;
		if (index == MeasureAttributeFunction.LENGTH_XYZ)
			return null;
		if (index == MeasureAttributeFunction.LENGTH_XY)
			return null;
		if (index == MeasureAttributeFunction.LENGTH_Z)
			return null;
		if (index == MeasureAttributeFunction.AREA_XYZ)
			return null;
		if (index == MeasureAttributeFunction.AREA_XY)
			return null;
		if (index == MeasureAttributeFunction.SLOPE)
			return null;
		if (index == MeasureAttributeFunction.SLANT)
			return null;
		if (index == MeasureAttributeFunction.DISTANCE_OVER_CURVE)
			return null;
		if (index == MeasureAttributeFunction.CLEARANCE)
			return null;
		if (index == MeasureAttributeFunction.SPAN)
			return null;
		if (index == MeasureAttributeFunction.LREF_LENGTH)
			return measureManager.getLinearReferenceAttributeFormulaLength();
		if (index == MeasureAttributeFunction.WIDTH_RAIL)
			return null;
		if (index == MeasureAttributeFunction.LENGTH_XYZ_2)
			return null;
		if (index == MeasureAttributeFunction.LENGTH_XY_2)
			return null;
		if (index == MeasureAttributeFunction.LENGTH_Z_2)
			return null;
		if (index == MeasureAttributeFunction.RADIUS_CIRCLE)
			return null;
		if (index == MeasureAttributeFunction.CENTER_POINT_X)
			return null;
		if (index == MeasureAttributeFunction.CENTER_POINT_Y)
			return null;
		if (index == MeasureAttributeFunction.CENTER_POINT_Z)
			return null;
		if (index == MeasureAttributeFunction.LREF_DISTANCE_XYZ)
			return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
		if (index == MeasureAttributeFunction.LREF_DISTANCE_XY)
			return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
		if (index == MeasureAttributeFunction.LREF_DISTANCE_Z)
			return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
		if (index == MeasureAttributeFunction.LREF_TIMESTAMP)
			return measureManager.getLinearReferenceAttributeFormulaTimestamp();
		// The center Z range, minimum and maximum also come from the manager.
		if (index == MeasureAttributeFunction.CENTER_Z_RANGE)
			return measureManager.getCenterZRangeAttributeFormula();
		if (index == MeasureAttributeFunction.CENTER_Z_MIN)
			return measureManager.getCenterZMinAttributeFormula();
		if (index == MeasureAttributeFunction.CENTER_Z_MAX)
			return measureManager.getCenterZMaxAttributeFormula();
		if (index == MeasureAttributeFunction.POINT3_X)
			return null;
		if (index == MeasureAttributeFunction.POINT4_X)
			return null;
		if (index == MeasureAttributeFunction.POINT5_X)
			return null;
		if (index == MeasureAttributeFunction.POINT6_X)
			return null;
		if (index == MeasureAttributeFunction.POINT7_X)
			return null;
		if (index == MeasureAttributeFunction.POINT8_X)
			return null;
		if (index == MeasureAttributeFunction.POINT9_X)
			return null;
		if (index == MeasureAttributeFunction.POINT10_X)
			return null;
		if (index == MeasureAttributeFunction.POINT11_X)
			return null;
		if (index == MeasureAttributeFunction.POINT12_X)
			return null;
		if (index == MeasureAttributeFunction.POINT13_X)
			return null;
		if (index == MeasureAttributeFunction.POINT14_X)
			return null;
		if (index == MeasureAttributeFunction.POINT15_X)
			return null;
		if (index == MeasureAttributeFunction.POINT16_X)
			return null;
		if (index == MeasureAttributeFunction.POINT17_X)
			return null;
		if (index == MeasureAttributeFunction.POINT18_X)
			return null;
		if (index == MeasureAttributeFunction.POINT19_X)
			return null;
		if (index == MeasureAttributeFunction.POINT20_X)
			return null;
		if (index == MeasureAttributeFunction.POINT3_Y)
			return null;
		if (index == MeasureAttributeFunction.POINT4_Y)
			return null;
		if (index == MeasureAttributeFunction.POINT5_Y)
			return null;
		if (index == MeasureAttributeFunction.POINT6_Y)
			return null;
		if (index == MeasureAttributeFunction.POINT7_Y)
			return null;
		if (index == MeasureAttributeFunction.POINT8_Y)
			return null;
		if (index == MeasureAttributeFunction.POINT9_Y)
			return null;
		if (index == MeasureAttributeFunction.POINT10_Y)
			return null;
		if (index == MeasureAttributeFunction.POINT11_Y)
			return null;
		if (index == MeasureAttributeFunction.POINT12_Y)
			return null;
		if (index == MeasureAttributeFunction.POINT13_Y)
			return null;
		if (index == MeasureAttributeFunction.POINT14_Y)
			return null;
		if (index == MeasureAttributeFunction.POINT15_Y)
			return null;
		if (index == MeasureAttributeFunction.POINT16_Y)
			return null;
		if (index == MeasureAttributeFunction.POINT17_Y)
			return null;
		if (index == MeasureAttributeFunction.POINT18_Y)
			return null;
		if (index == MeasureAttributeFunction.POINT19_Y)
			return null;
		if (index == MeasureAttributeFunction.POINT20_Y)
			return null;
		if (index == MeasureAttributeFunction.POINT3_Z)
			return null;
		if (index == MeasureAttributeFunction.POINT4_Z)
			return null;
		if (index == MeasureAttributeFunction.POINT5_Z)
			return null;
		if (index == MeasureAttributeFunction.POINT6_Z)
			return null;
		if (index == MeasureAttributeFunction.POINT7_Z)
			return null;
		if (index == MeasureAttributeFunction.POINT8_Z)
			return null;
		if (index == MeasureAttributeFunction.POINT9_Z)
			return null;
		if (index == MeasureAttributeFunction.POINT10_Z)
			return null;
		if (index == MeasureAttributeFunction.POINT11_Z)
			return null;
		if (index == MeasureAttributeFunction.POINT12_Z)
			return null;
		if (index == MeasureAttributeFunction.POINT13_Z)
			return null;
		if (index == MeasureAttributeFunction.POINT14_Z)
			return null;
		if (index == MeasureAttributeFunction.POINT15_Z)
			return null;
		if (index == MeasureAttributeFunction.POINT16_Z)
			return null;
		if (index == MeasureAttributeFunction.POINT17_Z)
			return null;
		if (index == MeasureAttributeFunction.POINT18_Z)
			return null;
		if (index == MeasureAttributeFunction.POINT19_Z)
			return null;
		if (index == MeasureAttributeFunction.POINT20_Z)
			return null;
		if (index == MeasureAttributeFunction.ANGLE)
			return null;
		return null;
	}

	@Override
	public Integer getAttributeFormulaInt(int index) {
		Integer value = null;
		
		if (!hasResults())
			return value;
		
		if (index == MeasureAttributeFunction.ATTACHMENTS)
			return null;
		return null;
	}

	/**
	 * Returns null; this control publishes no list of attribute function indices.
	 */
	public static ArrayList<Integer> getMeasureAttributeFunctions() {
		return null;
	}
}
