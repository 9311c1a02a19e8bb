/*
 * Draws catalog coverage objects as outlines on a 2D map viewport and turns clicks on the map into
 * row selections through the shared ControlCenter. The constructor registers the instance as a
 * viewport overlay and builds a PlacePointFunction whose own drawing is switched off, so the
 * viewport calls renderViewportOverlay to paint and the tool calls pointPlaced when the user
 * clicks. Each render first clears every object's pixel overlay, then redraws the objects, and
 * each drawing stores a fresh pixel-space outline on its object. pointPlaced converts the click
 * into render coordinates, asks every overlay object whether it contains the point, and then
 * either replaces the selection or, with Ctrl held, toggles the hit objects in and out of it.
 */
package com.torvibex.app.ext.catalog.overlay;

import com.torvibex.app.ext.catalog.asset.model.AssetResource;
import com.torvibex.app.ext.catalog.control.ControlCenter;
import com.torvibex.app.ext.catalog.generic.model.GenericResource;
import com.torvibex.app.ext.catalog.mapping.model.MappingResource;
import com.torvibex.app.ext.catalog.mapping.model.ObjectTrajectoryList;
import com.torvibex.app.ext.catalog.mapping.server.ContentMappingResourceObject;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.PanFunction;
import com.torvibex.orbitx.uif.viewport.standard.PlacePointFunction;
import com.torvibex.orbitx.uif.viewport.standard.PlacePointFunctionListener;
import com.torvibex.orbitx.uif.viewport.standard.ViewportPropertiesUtil;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.TreeMap;

public final class Mapcanvas2DOverlay implements I_ViewportOverlay, PlacePointFunctionListener {
	private ControlCenter controlCenter;
	/**
	 * The click tool created once in the constructor; startSelecting, stopSelecting and
	 * isThisFunctionActivated all act on this one instance.
	 */
	private PlacePointFunction placePointFunction;

	public Mapcanvas2DOverlay(ControlCenter controlCenter) {
		this.controlCenter = controlCenter;
		I_ViewportComponent viewport = this.controlCenter.getDesktop().getViewportComponent();
		viewport.addOverlay(this);
		// Passing this as the listener is what routes the tool's clicks and drags to pointPlaced,
		// pointDragged and pointClicked below.
		this.placePointFunction = new PlacePointFunction(this.controlCenter.getDesktop().getStandardFunctionGroup(),
				viewport, this);
		// Every built-in drawing option is turned off so the tool paints nothing of its own; the
		// only visual feedback is what renderViewportOverlay draws.
		this.placePointFunction.setDrawPoints(false);
		this.placePointFunction.setDrawMoveLines(false);
		this.placePointFunction.setDrawDragLines(false);
		this.placePointFunction.setDrawMoveRectangle(false);
		this.placePointFunction
				.setDisplayName(Settings.getLanguage("catalog.select.resources.display_name", "Select Resources"));
		this.placePointFunction.setActiveCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Makes the select tool the active viewport function.
	 */
	public final void startSelecting() {
		this.placePointFunction.start();
	}

	/**
	 * Switches back to the pan tool only when the select tool is the active one, so another tool
	 * the user picked in the meantime is left in place.
	 */
	public final void stopSelecting() {
		ViewportFunctionManager functionManager = this.controlCenter.getDesktop().getViewportFunctionManager();
		if (functionManager.isActiveFunction(this.placePointFunction)) {
			functionManager.setActiveFunction((PanFunction) functionManager.findFunction(PanFunction.class));
		}
	}

	public final boolean isThisFunctionActivated() {
		return this.controlCenter.getDesktop().getViewportFunctionManager()
				.isActiveFunction(this.placePointFunction);
	}

	/**
	 * This method and the next two filter the control center's current overlay list down to the
	 * objects tied to the given resources; the matching itself is done in MapcanvasOverlayUtil.
	 */
	public final ArrayList<MapOverlayObject> getOverlayObjectsWithMappingResources(
			ArrayList<MappingResource> mappingResources) {
		return MapcanvasOverlayUtil.getOverlayObjectsWithMappingResources(this.controlCenter.getOverlayObjects(),
				mappingResources);
	}

	public final ArrayList<MapOverlayObject> getOverlayObjectsWithGenericResources(
			ArrayList<GenericResource> genericResources) {
		return MapcanvasOverlayUtil.getOverlayObjectsWithGenericResources(this.controlCenter.getOverlayObjects(),
				genericResources);
	}

	public final ArrayList<MapOverlayObject> getOverlayObjectsWithAssetResources(
			ArrayList<AssetResource> assetResources) {
		return MapcanvasOverlayUtil.getOverlayObjectsWithAssetResources(this.controlCenter.getOverlayObjects(),
				assetResources);
	}

	/**
	 * Picks the outline colour from the selection state, then draws either the trajectories or
	 * envelopes of each content mapping item or, when the object has no such list, its own
	 * envelopes and bounds. Every segment start, plus the last end of each shape, is appended to
	 * overlapPath, which is closed after each shape and stored on the object at the end. Label
	 * anchor points pile up in bottomLeftBottomRightLabelPoints from both createLine2D and
	 * addCoordinateLabels2D and are used once, after all shapes.
	 */
	private static void drawOverlayObject(Graphics2D g, ViewDefinition viewDefinition, ControlCenter controlCenter,
			MapOverlayObject mapOverlayObject, boolean isSelected) {
		g.setColor(MapcanvasOverlayUtil.getColor(controlCenter, mapOverlayObject, isSelected));
		int iCount = 0;
		boolean pointIsVisible = false;
		ArrayList<Coordinate> bottomLeftBottomRightLabelPoints = new ArrayList<>();
		SPath overlapPath = null;
		overlapPath = new SPath(CoordinateModel.CM_2D);
		SPart sPart = null;
		boolean visible = false;
		ArrayList<ContentMappingResourceObject> cmresList = mapOverlayObject.getListContentMappingResourceObject();
		if (cmresList != null) {
			for (iCount = 0; iCount < cmresList.size(); iCount++) {
				ContentMappingResourceObject cmres = cmresList.get(iCount);

				// 1. If a trajectory is available in the catalog it is the best
				// data to be shown on the map

				ObjectTrajectoryList objectTrajectories = cmres.getObjectTrajectoryList();
				if (objectTrajectories != null) {
					CRSSpatialObject[] trajectories = objectTrajectories.getCrsSpatialObjects();
					for (int i = 0; i < trajectories.length; i++) {
						CRSSpatialObject crsSpatialLine2D = trajectories[i];
						// Half-transparent drawing with a 6-pixel stroke marks trajectories;
						// envelopes below use the same alpha but a 3-pixel stroke.
						g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
						g.setStroke(new BasicStroke(6.0f));

						Point2D.Double visiblePoint = new Point2D.Double();

						// 1.1 draw the trajectory of the object
						crsSpatialLine2D = crsSpatialLine2D.transformTo(viewDefinition.getCRS());
						SpatialLine spatialLine2D = (SpatialLine) (Object) crsSpatialLine2D.getObject();
						SPath sPath = spatialLine2D.getPath();
						SPath trajectoryPath = new SPath(CoordinateModel.CM_2D);
						LineSegmentIterator lineSegmentIterator = LineSegmentIterator.fromPath(sPath, 0.0);

						sPart = null;
						visible = false;

						// visible becomes true as soon as any one segment is in view, so a
						// trajectory that only partly enters the viewport is still drawn whole.
						while (lineSegmentIterator.hasNext()) {
							LineSegment lineSegment = lineSegmentIterator.next();
							sPart = MapcanvasOverlayUtil.createLine2D(lineSegment, viewDefinition,
									bottomLeftBottomRightLabelPoints);
							pointIsVisible = MapcanvasOverlayUtil.isSegmentVisible(lineSegment, viewDefinition,
									visiblePoint);
							if (pointIsVisible) {
								visible = true;
							}

							trajectoryPath.addPart(sPart);
							// Only the very first point of the whole object starts overlapPath
							// with moveTo; every later point, including the first point of a
							// following shape, is joined with lineTo.
							if (overlapPath.isEmpty()) {
								overlapPath.moveTo(sPart.getStartCoordinate());
							} else {
								overlapPath.lineTo(sPart.getStartCoordinate());
							}
						}

						// The loop adds only start coordinates, so the last end is added here
						// before closing. For segments A to B and B to C the path gets A, B, then
						// C, and close returns to A.
						if (!overlapPath.isEmpty()) {
							if (sPart != null) {
								overlapPath.lineTo(sPart.getEndCoordinate());
							}
							overlapPath.close();
						}

						// A trajectory is drawn only when some part of it is visible and the
						// utility allows the simplified trajectory for this object; overlapPath is
						// extended either way.
						if (visible) {
							if (MapcanvasOverlayUtil.canOverlaySimplifiedTrajectory(controlCenter, mapOverlayObject)) {
								g.draw(trajectoryPath);
							}
						}

					}
				} else {
					g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
					g.setStroke(new BasicStroke(3.0f));
					CRSSpatialBounds bounds2D = cmres.getBoundsEnvelope();
					CRSSpatialBounds transformCRSSpatialObject = null;
					// Invalid bounds end the whole method at once, so remaining items, the name
					// label and setPixelOverlay are all skipped and the object keeps the empty
					// overlay it was given before drawing.
					if (bounds2D != null) {
						transformCRSSpatialObject = bounds2D.transformTo(viewDefinition.getCRS());
						SpatialBounds spatialBounds = transformCRSSpatialObject.getBounds();

						if (!MapcanvasOverlayUtil.validSpatialBounds2D(viewDefinition, spatialBounds)) {
							return;
						}
						MapcanvasOverlayUtil.addCoordinateLabels2D(viewDefinition, bottomLeftBottomRightLabelPoints,
								spatialBounds);

					}
					// Without a trajectory the item's area envelope is outlined instead, but only
					// under the same permission that gates trajectories.
					if (MapcanvasOverlayUtil.canOverlaySimplifiedTrajectory(controlCenter, mapOverlayObject)) {
						CRSSpatialObject areaNoTransform = cmres.getAreaEnvelope();
						if (areaNoTransform != null) {
							Point2D.Double visiblePoint = new Point2D.Double();

							CRSSpatialObject transformCorner = areaNoTransform.transformTo(viewDefinition.getCRS());
							SpatialArea areaTransformCorner = (SpatialArea) transformCorner.getObject();
							SPath cornerSPath = areaTransformCorner.getPath();
							SPath areaPath = new SPath(CoordinateModel.CM_2D);
							LineSegmentIterator cornerIterator = LineSegmentIterator.fromPath(cornerSPath, 0.0);

							sPart = null;
							visible = false;
							while (cornerIterator.hasNext()) {
								LineSegment cornerSegment = cornerIterator.next();
								sPart = MapcanvasOverlayUtil.createLine2D(cornerSegment, viewDefinition,
										bottomLeftBottomRightLabelPoints);
								pointIsVisible = MapcanvasOverlayUtil.isSegmentVisible(cornerSegment, viewDefinition,
										visiblePoint);
								if (pointIsVisible) {
									visible = true;
								}
								areaPath.addPart(sPart);
								if (overlapPath.isEmpty()) {
									overlapPath.moveTo(sPart.getStartCoordinate());
								} else {
									overlapPath.lineTo(sPart.getStartCoordinate());
								}
							}
							if (!overlapPath.isEmpty()) {
								if (sPart != null) {
									overlapPath.lineTo(sPart.getEndCoordinate());
								}
								overlapPath.close();
							}

							if (visible) {
								g.draw(areaPath);
							}
						}
					}

				}
			}
		} else {
			// No content mapping list: the object's own bounds envelope, area envelope and bounds
			// are used, in that order.
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
			g.setStroke(new BasicStroke(3.0f));
			CRSSpatialBounds bounds;
			if ((bounds = mapOverlayObject.getBoundsEnvelope()) != null) {

				CRSSpatialBounds transformBoundsEnvelope = bounds.transformTo(viewDefinition.getCRS());
				SpatialBounds spatialBoundsEnvelope = transformBoundsEnvelope.getBounds();
				if (!MapcanvasOverlayUtil.validSpatialBounds2D(viewDefinition, spatialBoundsEnvelope)) {
					return;
				}
				MapcanvasOverlayUtil.addCoordinateLabels2D(viewDefinition, bottomLeftBottomRightLabelPoints,
						spatialBoundsEnvelope);

			}

			// The coordinates for the polygon : area envelope
			CRSSpatialObject area2DNoTransform = mapOverlayObject.getAreaEnvelope();
			if (area2DNoTransform != null) {
				Point2D.Double visiblePoint = new Point2D.Double();

				CRSSpatialObject transformCorner = area2DNoTransform.transformTo(viewDefinition.getCRS());
				SpatialArea areaTransformCorner = (SpatialArea) transformCorner.getObject();
				SPath cornerSPath = areaTransformCorner.getPath();
				SPath areaPath = new SPath(CoordinateModel.CM_2D);
				LineSegmentIterator cornerIterator = LineSegmentIterator.fromPath(cornerSPath, 0.0);

				sPart = null;
				visible = false;
				while (cornerIterator.hasNext()) {
					LineSegment cornerSegment = cornerIterator.next();
					sPart = MapcanvasOverlayUtil.createLine2D(cornerSegment, viewDefinition,
							bottomLeftBottomRightLabelPoints);
					pointIsVisible = MapcanvasOverlayUtil.isSegmentVisible(cornerSegment, viewDefinition,
							visiblePoint);
					if (pointIsVisible) {
						visible = true;
					}
					areaPath.addPart(sPart);
					if (overlapPath.isEmpty()) {
						overlapPath.moveTo(sPart.getStartCoordinate());
					} else {
						overlapPath.lineTo(sPart.getStartCoordinate());
					}
				}
				if (!overlapPath.isEmpty()) {
					if (sPart != null) {
						overlapPath.lineTo(sPart.getEndCoordinate());
					}
					overlapPath.close();
				}

				// An area envelope entirely out of view returns here, before the bounding box, the
				// label and setPixelOverlay are reached.
				if (!visible) {
					return;
				}

				g.draw(areaPath);

			}

			// The coordinates for the polygon : bounding box
			CRSSpatialObject area2DPathNoTransform = mapOverlayObject.getBounds();
			if (area2DPathNoTransform != null) {
				Point2D.Double visiblePoint = new Point2D.Double();
				CRSSpatialObject transformPathObject = area2DPathNoTransform.transformTo(viewDefinition.getCRS());
				SpatialArea areaTransformPathObject = (SpatialArea) transformPathObject.getObject();
				SPath areaSPath = areaTransformPathObject.getPath();
				SPath areaPath2 = new SPath(CoordinateModel.CM_2D);
				LineSegmentIterator areaIterator = LineSegmentIterator.fromPath(areaSPath, 0.0);

				sPart = null;
				visible = false;
				while (areaIterator.hasNext()) {
					LineSegment areaSegment = areaIterator.next();

					sPart = MapcanvasOverlayUtil.createLine2D(areaSegment, viewDefinition,
							bottomLeftBottomRightLabelPoints);
					pointIsVisible = MapcanvasOverlayUtil.isSegmentVisible(areaSegment, viewDefinition, visiblePoint);
					if (pointIsVisible) {
						visible = true;
					}
					areaPath2.addPart(sPart);
					if (overlapPath.isEmpty()) {
						overlapPath.moveTo(sPart.getStartCoordinate());
					} else {
						overlapPath.lineTo(sPart.getStartCoordinate());
					}
				}
				if (!overlapPath.isEmpty()) {
					if (sPart != null) {
						overlapPath.lineTo(sPart.getEndCoordinate());
					}
					overlapPath.close();
				}

				// An invisible bounding box likewise ends the method without labelling or storing
				// the outline.
				if (!visible) {
					return;
				}

				g.draw(areaPath2);
			}

		}

		// A name label is drawn only if at least one anchor point was collected and the control
		// center has name labels switched on; all anchors are packed into one SpatialPoint built
		// with the 3D coordinate model.
		if (bottomLeftBottomRightLabelPoints.size() > 0) {
			if (controlCenter.showNameLabels()) {
				CoordinateModel coordinateModel = com.torvibex.orbit.core.coordinate.CoordinateModel.CM_3D;
				SpatialPoint lp2D = new SpatialPoint(coordinateModel,
						bottomLeftBottomRightLabelPoints.toArray(new Coordinate[0]));
				MapcanvasOverlayUtil.drawNameLabel2D(g, viewDefinition, mapOverlayObject, lp2D);
			}
		}

		// The accumulated outline replaces the cleared pixel overlay, so it always reflects the
		// latest render of this object.
		mapOverlayObject.setPixelOverlay(overlapPath);
	}

	/**
	 * Draws nothing unless the view has a system area and a CRS, the overlay is not hidden for the
	 * 2D map, coverages are switched on and there is at least one overlay object.
	 */
	public final void renderViewportOverlay(Graphics2D g, ViewDefinition viewDefinition,
			TreeMap<String, Object> propertyMap) {
		if ((viewDefinition.hasSystemArea()) && (viewDefinition.getCRS() != null)) {
			if (ViewportPropertiesUtil.hiddenOnMap2D(propertyMap)) {
				return;
			}

			if (!this.controlCenter.displayCoveragesOnMap()) {
				return;
			}

			ArrayList<MapOverlayObject> arrayList = this.controlCenter.getOverlayObjects();
			if (arrayList.size() == 0) {
				return;
			}

			// drawOverlayObject changes composite and stroke on the shared Graphics2D, so both are
			// saved here and put back after all objects are drawn.
			Composite originalComposite = g.getComposite();
			Stroke originalStroke = g.getStroke();
			boolean showSelectedResourcesOnly = this.controlCenter.showSelectedResources();
			arrayList = this.controlCenter.getOverlayObjects();
			// Every object's pixel overlay is cleared, even when it is not drawn, so objects
			// skipped under the selected-only setting end up with an empty overlay. Unselected
			// objects are drawn here only when that setting is off.
			for (int i = 0; i < arrayList.size(); i++) {
				MapOverlayObject mapOverlayObject = arrayList.get(i);
				mapOverlayObject.clearPixelOverlay();
				if ((!showSelectedResourcesOnly) && (!this.controlCenter.isSelectedOverlayObject(mapOverlayObject))) {
					drawOverlayObject(g, viewDefinition, this.controlCenter, mapOverlayObject, false);
				}
			}

			// Selected objects are drawn after the rest so their outlines paint on top, and with
			// the selected colour.
			ArrayList<MapOverlayObject> selectedOverlayObjects = this.controlCenter.getSelectedOverlayObjects();
			if (selectedOverlayObjects != null) {
				for (int i = 0; i < selectedOverlayObjects.size(); i++) {
					MapOverlayObject mapOverlayObject = selectedOverlayObjects.get(i);
					mapOverlayObject.clearPixelOverlay();
					drawOverlayObject(g, viewDefinition, this.controlCenter, mapOverlayObject, true);
				}
			}
			g.setComposite(originalComposite);
			g.setStroke(originalStroke);
		} else {
			return;
		}
	}

	/**
	 * Clicks are ignored while the control center is busy with a process or action.
	 */
	public final void pointPlaced(PlacePointFunction sender, Point2D.Double worldPoint) {
		if (this.controlCenter.busyWithProcessOrAction()) {
			return;
		}

		ArrayList<MapOverlayObject> selectedOverlayObjects = new ArrayList<>();
		I_ViewportComponent viewportComponent = this.controlCenter.getDesktop().getViewportComponent();
		ViewDefinition viewDefinition = viewportComponent.getViewDefinition();
		Point2D.Double renderPoint = new Point2D.Double();
		// The click arrives in world coordinates and is converted with the view's system-to-render
		// transform before the area test below.
		viewDefinition.getWorkSet().getSystemToRenderTransform().transform(worldPoint, renderPoint);

		ArrayList<MapOverlayObject> arrayList = this.controlCenter.getOverlayObjects();
		// Every object containing the point is collected, so a click where coverages overlap hits
		// all of them.
		for (int i = 0; i < arrayList.size(); i++) {
			MapOverlayObject coverageOverlayObject = arrayList.get(i);
			if (coverageOverlayObject.insideArea(renderPoint)) {
				Message.print("Mapcanvas2DOverlay", "Overlay object is clicked");
				selectedOverlayObjects.add(coverageOverlayObject);
			}
		}

		boolean ctrlKeyIsPressed = this.controlCenter.getDesktop().getKeyboardManager().getCtrlStatus();
		Message.print("Mapcanvas2DOverlay",
				"Overlay objects : " + selectedOverlayObjects.size() + " (ctrl : " + ctrlKeyIsPressed + ")");

		// A plain click replaces the selection with the hit objects, or clears it when nothing was
		// hit.
		if (!ctrlKeyIsPressed) {
			if (selectedOverlayObjects.size() > 0) {
				this.controlCenter.selectRowsInTable(selectedOverlayObjects, true);
			} else {
				this.controlCenter.selectRowsInTable(null, false);
			}
		} else {
			MapOverlayObject overlayObjectFromList;

			ArrayList<MapOverlayObject> tempSelectedOverlayObjects = this.controlCenter
					.getSelectedOverlayObjects();

			// Starts from a copy of the current selection so the toggling below does not change
			// the control center's own list.
			ArrayList<MapOverlayObject> mergeOverlayObjects = new ArrayList<>();
			if (tempSelectedOverlayObjects != null) {
				for (int i = 0; i < tempSelectedOverlayObjects.size(); i++) {
					overlayObjectFromList = tempSelectedOverlayObjects.get(i);
					mergeOverlayObjects.add(overlayObjectFromList);
				}
			}

			// Ctrl-click toggles: already selected objects are removed, new ones added
			for (int i = 0; i < selectedOverlayObjects.size(); i++) {
				MapOverlayObject newOverlayObject = selectedOverlayObjects.get(i);

				// With no current selection every hit object is simply added.
				if ((tempSelectedOverlayObjects == null) || (tempSelectedOverlayObjects.size() == 0)) {
					mergeOverlayObjects.add(newOverlayObject);
				} else {
					boolean inList = false;

					for (int j = 0; j < tempSelectedOverlayObjects.size(); j++) {
						overlayObjectFromList = tempSelectedOverlayObjects.get(j);
						if (newOverlayObject.getNumber() != overlayObjectFromList.getNumber()) {
							continue;
						}
						inList = true;
						// The instance removed is the one taken from the current selection, which
						// is the same object the copy holds.
						mergeOverlayObjects.remove(overlayObjectFromList);
						break;
					}

					if (!inList) {
						mergeOverlayObjects.add(newOverlayObject);
					}
				}
			}
			// A toggle that leaves nothing selected clears the table selection rather than passing
			// an empty list.
			if (mergeOverlayObjects.size() > 0) {
				this.controlCenter.selectRowsInTable(mergeOverlayObjects, true);
			} else
				this.controlCenter.selectRowsInTable(null, false);
		}
	}

	/**
	 * Drags are not used for selection.
	 */
	public final void pointDragged(PlacePointFunction sender, Point startPoint, Point endPoint) {
	}

	/**
	 * Always lets the tool drag with the left mouse button.
	 */
	public final boolean canDraggingWithLeftMouseButton(PlacePointFunction sender) {
		return true;
	}

	/**
	 * Plain clicks need nothing here, since selection is handled in pointPlaced.
	 */
	public final void pointClicked(PlacePointFunction sender) {
	}
}
