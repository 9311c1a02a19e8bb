/*
 * Draws the catalog's overlay objects as translucent outlines and name labels on the 3D viewer,
 * and turns clicks on that viewer into row selections in the control center's table.
 * renderViewportOverlay clears each object's pixel overlay, then calls drawOverlayObject, which
 * projects trajectories, area envelopes and bounds into the view and stores the combined outline
 * back on the object. pointPlaced, called by the place-point function set up in the constructor,
 * hit-tests every overlay object with insideArea and replaces or toggles the selection.
 * startSelecting and stopSelecting switch between that function and the 3D pan function.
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
import com.torvibex.orbit.core.geom.OPoint3D;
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
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.functions.PanFunction3D;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3D;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3DListener;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Registered both as a viewport overlay, so it is called back for painting, and as the listener of
 * its own place-point function, so it is called back for clicks.
 */
public final class Mapcanvas3DOverlay
	implements I_ViewportOverlay, PlacePointFunction3DListener
{
	private ControlCenter controlCenter;
	/**
	 * Created once in the constructor and never replaced, so isActiveFunction checks against it
	 * always refer to the same instance.
	 */
	private PlacePointFunction3D placePointFunction;

	/**
	 * The control center must already have a desktop with a 3D viewer component, because
	 * registration with that viewer happens here.
	 */
	public Mapcanvas3DOverlay(ControlCenter controlCenter) {
		this.controlCenter = controlCenter;

		ViewerComponent viewerComponent;
		viewerComponent = controlCenter.getDesktop().getViewerComponent3D();
		viewerComponent.addOverlay(this);

		Viewer viewer;
		ViewportFunctionGroup group;

		viewer = viewerComponent.getViewer();
		// Placing the new function in the viewer's default function group lets the viewport
		// function manager swap it with the other functions of that group.
		group = viewer.getDefaultFunction().getGroup();

		placePointFunction = new PlacePointFunction3D(viewer, group, this);
		placePointFunction.setDisplayName(
			Settings.getLanguage(
			"catalog.select.resources.display_name",
			"Select Resources"));

		Cursor cursor;

		// The default arrow cursor is shown while selecting, not a crosshair.
		cursor = new Cursor(Cursor.DEFAULT_CURSOR);
		placePointFunction.setActiveCursor(cursor);
	}

	public final void startSelecting() {
		placePointFunction.doStart();
	}

	/**
	 * Does nothing unless the select function is active, so calling it twice or before
	 * startSelecting does not move away from some other active function. PanFunction3D must be
	 * registered with the manager, since the result of findFunction is used without a null check.
	 */
	public final void stopSelecting() {
		ViewportFunctionManager manager;

		manager = controlCenter.getDesktop().getViewportFunctionManager();
		if(manager.isActiveFunction(placePointFunction)) {
			PanFunction3D pf;

			pf = (PanFunction3D)manager.findFunction(PanFunction3D.class);
			manager.setActiveFunction(pf);
		}
	}

	public final boolean isThisFunctionActivated() {
		return controlCenter.getDesktop().getViewportFunctionManager().
			isActiveFunction(placePointFunction);
	}

	/**
	 * The three getters differ only in resource type; each filters the control center's full
	 * overlay list through MapcanvasOverlayUtil.
	 */
	public final ArrayList<MapOverlayObject>
	getOverlayObjectsWithMappingResources(ArrayList<MappingResource> rsList)
	{
		ArrayList<MapOverlayObject> objectList;

		objectList = controlCenter.getOverlayObjects();
		return MapcanvasOverlayUtil.
			getOverlayObjectsWithMappingResources(objectList, rsList);
	}

	public final ArrayList<MapOverlayObject>
	getOverlayObjectsWithGenericResources(ArrayList<GenericResource> rsList)
	{
		ArrayList<MapOverlayObject> objectList;

		objectList = controlCenter.getOverlayObjects();
		return MapcanvasOverlayUtil.
			getOverlayObjectsWithGenericResources(objectList, rsList);
	}

	public final ArrayList<MapOverlayObject>
	getOverlayObjectsWithAssetResources(ArrayList<AssetResource> rsList)
	{
		ArrayList<MapOverlayObject> objectList;

		objectList = controlCenter.getOverlayObjects();
		return MapcanvasOverlayUtil.
			getOverlayObjectsWithAssetResources(objectList, rsList);
	}

	/**
	 * Every shape drawn for one overlay object is added to the single path created below, so its
	 * pixel overlay covers trajectories, area envelopes and bounds together. labelCoordinates
	 * gathers the points that createLine3D and addCoordinateLabels3D produce, and these later
	 * place the name label. The graphics composite and stroke are changed here and not restored;
	 * the caller restores them.
	 */
	private static void drawOverlayObject(
		Graphics2D graphics, ViewDefinition view,
		ControlCenter controlCenter, MapOverlayObject mapOverlayObject,
		boolean selected)
	{
		Color draw;

		draw = MapcanvasOverlayUtil.getColor(controlCenter,
			mapOverlayObject, selected);
		graphics.setColor(draw);

		ArrayList<Coordinate> labelCoordinates;

		labelCoordinates = new ArrayList<Coordinate>();

		SPath path;

		// The path is shared by all content entries of this object. Each drawn shape adds a moveTo
		// or lineTo for every visible part and then a close, so later shapes connect to the closed
		// earlier ones.
		path = new SPath(CoordinateModel.CM_3D);

		ArrayList<ContentMappingResourceObject> contentList;

		contentList = mapOverlayObject.getListContentMappingResourceObject();
		// An object with content mapping entries is drawn per entry: a trajectory when one exists,
		// otherwise that entry's envelope. An object without entries is drawn from its own
		// envelope and bounds in the else branch.
		if(contentList != null) {
			for(int i=0; i<contentList.size(); i++) {
				ContentMappingResourceObject contentMR;
				ObjectTrajectoryList trajectoryList;

				contentMR = contentList.get(i);
				trajectoryList = contentMR.getObjectTrajectoryList();
				if(trajectoryList != null) {
					CRSSpatialObject[] crsSpatialObjects;

					crsSpatialObjects = trajectoryList.getCrsSpatialObjects();
					for(int j=0; j<crsSpatialObjects.length; j++) {
						CRSSpatialObject cSpatialObject;
						SpatialLine line;
						SPath srcPath;
						SPath geogPath;
						SPart part;
						LineSegmentIterator it;

						cSpatialObject = crsSpatialObjects[j];

						Composite composite;

						// Trajectories are drawn at half opacity with a 6-pixel stroke, twice the
						// width used for envelopes, so they stand out from area outlines.
						composite = AlphaComposite.getInstance(
							AlphaComposite.SRC_OVER, 0.5f);
						graphics.setComposite(composite);

						BasicStroke bs;

						bs = new BasicStroke(6);
						graphics.setStroke(bs);

						cSpatialObject = cSpatialObject.transformTo(
							view.getCRS());
						// The trajectory objects are cast to SpatialLine with no type check, so
						// each entry must hold a line.
						line = (SpatialLine)cSpatialObject.getObject();

						srcPath = line.getPath();
						geogPath = new SPath(CoordinateModel.CM_3D);
						it=LineSegmentIterator.fromPath(srcPath, 0);

						LineSegment ls;

						// part keeps only the result for the last segment. If createLine3D returns
						// null for that segment, the closing lineTo to its end is skipped even
						// when earlier parts were added.
						part = null;
						boolean flag;

						flag = false;
						while(it.hasNext()) {
							ls = it.next();
							part = MapcanvasOverlayUtil.createLine3D(
								ls, view, labelCoordinates);
							// Segments that createLine3D cannot project give null and are left out
							// of both the drawn path and the pixel outline. Their label
							// coordinates may still have been collected.
							if(part != null)
							{
								boolean fl;

								fl = MapcanvasOverlayUtil.
									isSegmentVisible(ls, view);
								if(fl) {
									flag = true;
								}

								geogPath.addPart(part);

								// The first projected part starts a new subpath. Each later part
								// is joined by its start point, so the outline follows the start
								// points of the segments in order. For example, parts A→B, B→C and
								// C→D give the outline A, B, C, then D from the lineTo after the
								// loop.
								if(path.isEmpty()) {
									path.moveTo(part.getStartCoordinate());
								}
								else {
									path.lineTo(part.getStartCoordinate());
								}
							}
						}

						if(!path.isEmpty()) {
							if(part != null) {
								path.lineTo(part.getEndCoordinate());
							}

							path.close();
						}

						// Nothing is drawn unless at least one segment is visible in the view, and
						// the overlay check must also pass. The pixel outline is built either way.
						if(flag) {
							boolean b;

							b = MapcanvasOverlayUtil.canOverlaySimplifiedTrajectory(
								controlCenter, mapOverlayObject);
							if(b) {
								graphics.draw(geogPath);
							}
						}
					}
				}
				else {
					// Entries without a trajectory use a thinner 3-pixel stroke for their bounds
					// and area envelopes.
					CRSSpatialBounds cSpatialBounds;
					Composite composite;

					composite = AlphaComposite.getInstance(
						AlphaComposite.SRC_OVER, 0.5f);
					graphics.setComposite(composite);

					BasicStroke bs;

					bs = new BasicStroke(3);
					graphics.setStroke(bs);

					cSpatialBounds = contentMR.getBoundsEnvelope();
					if(cSpatialBounds != null) {
						cSpatialBounds = cSpatialBounds.transformTo(
							view.getCRS());

						SpatialBounds spatialBounds;

						spatialBounds = cSpatialBounds.getBounds();
						// An invalid envelope skips only this entry through continue. Its area
						// envelope is not drawn and it adds nothing to the outline, but the other
						// entries are still processed.
						if(!MapcanvasOverlayUtil.validSpatialBounds3D(
							view, spatialBounds))
						{
							continue;
						}

						MapcanvasOverlayUtil.addCoordinateLabels3D(
							view, labelCoordinates, spatialBounds);
					}

					CRSSpatialObject cSpatialObject;

					// Unlike the object-level branch below, the area envelope of an entry is drawn
					// only when simplified trajectories may be overlaid.
					if(MapcanvasOverlayUtil.canOverlaySimplifiedTrajectory(
						controlCenter, mapOverlayObject))
					{
						cSpatialObject = contentMR.getAreaEnvelope();
						if(cSpatialObject != null) {
							SpatialArea sArea;
							SPath srcPath;
							SPath geogPath;
							SPart part;
							LineSegmentIterator it;

							cSpatialObject = cSpatialObject.transformTo(
								view.getCRS());
							sArea = (SpatialArea)cSpatialObject.getObject();

							srcPath = sArea.getPath();
							geogPath = new SPath(CoordinateModel.CM_3D);
							it = LineSegmentIterator.fromPath(srcPath, 0);

							LineSegment ls;

							part = null;
							boolean flag;

							flag = false;
							while(it.hasNext()) {
								ls = it.next();
								part = MapcanvasOverlayUtil.createLine3D(
									ls, view, labelCoordinates);
								if(part != null) {
									boolean fl;

									fl = MapcanvasOverlayUtil.isSegmentVisible(
										ls, view);
									if(fl) {
										flag = true;
									}

									geogPath.addPart(part);

									if(path.isEmpty()) {
										path.moveTo(
											part.getStartCoordinate());
									}
									else {
										path.lineTo(
											part.getStartCoordinate());
									}
								}
							}

							if(!path.isEmpty()) {
								if(part != null) {
									path.lineTo(part.getEndCoordinate());
								}

								path.close();
							}

							if(flag) {
								graphics.draw(geogPath);
							}
						}
					}
				}

			}
		}
		else {
			// Object-level fallback used when the object has no content mapping list.
			Composite composite;

			composite = AlphaComposite.getInstance(
				AlphaComposite.SRC_OVER, 0.5f);
			graphics.setComposite(composite);

			BasicStroke bs;

			bs = new BasicStroke(3);
			graphics.setStroke(bs);

			CRSSpatialBounds cBounds;

			cBounds = mapOverlayObject.getBoundsEnvelope();
			if(cBounds != null) {
				cBounds = cBounds.transformTo(view.getCRS());

				SpatialBounds spatialBounds;

				spatialBounds = cBounds.getBounds();
				boolean valid;

				// Here an invalid envelope returns from the whole method, so no label is drawn and
				// setPixelOverlay is not reached. The object keeps the cleared overlay that the
				// caller set before this call.
				valid = MapcanvasOverlayUtil.validSpatialBounds3D(
					view, spatialBounds);
				if(!valid) {
					return;
				}

				MapcanvasOverlayUtil.addCoordinateLabels3D(
					view, labelCoordinates, spatialBounds);
			}

			CRSSpatialObject cSpatialObject;

			cSpatialObject = mapOverlayObject.getAreaEnvelope();
			if(cSpatialObject != null) {
				SpatialArea sArea;
				SPath srcPath;
				SPath geogPath;
				SPart part;
				LineSegmentIterator it;

				cSpatialObject = cSpatialObject.transformTo(
					view.getCRS());
				sArea = (SpatialArea)cSpatialObject.getObject();

				srcPath = sArea.getPath();
				geogPath = new SPath(CoordinateModel.CM_3D);
				it = LineSegmentIterator.fromPath(srcPath, 0);

				LineSegment ls;

				part = null;
				boolean flag;

				flag = false;
				while(it.hasNext()) {
					ls = it.next();
					part = MapcanvasOverlayUtil.
						createLine3D(ls, view, labelCoordinates);
					if(part != null) {
						boolean fl;

						fl = MapcanvasOverlayUtil.isSegmentVisible(
							ls, view);
						if(fl) {
							flag = true;
						}

						geogPath.addPart(part);

						if(path.isEmpty()) {
							path.moveTo(part.getStartCoordinate());
						}
						else {
							path.lineTo(part.getStartCoordinate());
						}
					}
				}

				if(!path.isEmpty()) {
					if(part != null) {
						path.lineTo(part.getEndCoordinate());
					}

					path.close();
				}

				// If no segment of the area envelope is visible, the method returns before drawing
				// the bounds, the label or the pixel overlay.
				if(!flag) {
					return;
				}

				graphics.draw(geogPath);
			}

			// getBounds is cast to SpatialArea like the envelope. It is drawn on top with the same
			// early return when none of it is visible.
			cSpatialObject = mapOverlayObject.getBounds();
			if(cSpatialObject != null) {
				SpatialArea sArea;
				SPath srcPath;
				SPath geogPath;
				SPart part;
				LineSegmentIterator it;

				cSpatialObject = cSpatialObject.transformTo(
					view.getCRS());
				sArea = (SpatialArea)cSpatialObject.getObject();

				srcPath = sArea.getPath();
				geogPath = new SPath(CoordinateModel.CM_3D);
				it = LineSegmentIterator.fromPath(srcPath, 0);

				LineSegment ls;

				part = null;
				boolean flag;

				flag = false;
				while(it.hasNext()) {
					ls = it.next();
					part = MapcanvasOverlayUtil.
						createLine3D(ls, view, labelCoordinates);
					if(part != null) {
						boolean fl;

						fl = MapcanvasOverlayUtil.isSegmentVisible(
							ls, view);
						if(fl) {
							flag = true;
						}

						geogPath.addPart(part);

						if(path.isEmpty()) {
							path.moveTo(part.getStartCoordinate());
						}
						else {
							path.lineTo(part.getStartCoordinate());
						}
					}
				}

				if(!path.isEmpty()) {
					if(part != null) {
						path.lineTo(part.getEndCoordinate());
					}

					path.close();
				}

				if(!flag) {
					return;
				}

				graphics.draw(geogPath);
			}

		}

		// All collected label coordinates become one multi-coordinate SpatialPoint, which
		// drawNameLabel3D receives as a single shape.
		if(labelCoordinates.size()>0) {
			if(controlCenter.showNameLabels()) {
				CoordinateModel c3D;
				SpatialPoint sPoint;

				c3D = CoordinateModel.CM_3D;
				sPoint = new SpatialPoint(
					c3D, labelCoordinates.toArray(new Coordinate[0]));
				MapcanvasOverlayUtil.drawNameLabel3D(
					graphics, view, mapOverlayObject, sPoint);
			}
		}

		// Stores the accumulated outline on the object. It is reached only when no early return
		// fired.
		mapOverlayObject.setPixelOverlay(path);
	}

	/**
	 * Paints the unselected objects first and the selected ones afterwards, so selected outlines
	 * end up on top. The caller's composite and stroke are saved first and put back at the end.
	 */
	@Override
	public final void renderViewportOverlay(
		Graphics2D graphics,
		ViewDefinition view,
		TreeMap<String, Object> renderHashMap)
	{
		//Is there a valid viewport definition
		if(!view.hasSystemArea()) {
			return;
		}

		//Is there a valid coordinate reference system
		if(view.getCRS()==null) {
			return;
		}

		// When the control center turns coverage display off, nothing is drawn and the pixel
		// overlays from the last render are left as they were.
		if(!controlCenter.displayCoveragesOnMap()) {
			return;
		}

		//Is there anything to draw
		ArrayList<MapOverlayObject> objectList;

		objectList = controlCenter.getOverlayObjects();
		if(objectList.size()==0) {
			return;
		}

		Composite copyComposite;
		Stroke copyStroke;

		copyComposite = graphics.getComposite();
		copyStroke = graphics.getStroke();

		// When showSelectedResources is true, unselected objects are not drawn at all. Their pixel
		// overlays are still cleared in the loop, so only the selected objects get a new outline.
		boolean show = controlCenter.showSelectedResources();

		ArrayList<MapOverlayObject> objects;
		objects = controlCenter.getOverlayObjects();
		for(int i = 0 ; i < objects.size() ; i++)
		{
			MapOverlayObject mapOverlayObject;

			mapOverlayObject = objects.get(i);
			// Clearing every object before any drawing means an object that drawOverlayObject
			// leaves early keeps no outline from an earlier view.
			mapOverlayObject.clearPixelOverlay();

			if(!show) {
				boolean selected;

				selected = controlCenter.isSelectedOverlayObject(
					mapOverlayObject);
				if(!selected) {
					drawOverlayObject(
						graphics, view, controlCenter,
						mapOverlayObject, false);
				}
			}
		}

		// Selected objects are drawn with selected set to true, which getColor uses to pick their
		// color. Their overlays are cleared again because the loop above may already have
		// processed them.
		ArrayList<MapOverlayObject> selObjects;

		selObjects = controlCenter.getSelectedOverlayObjects();
		if(selObjects!=null) {
			for(int i = 0; i < selObjects.size() ; i++)
			{
				MapOverlayObject mapOverlayObject;

				mapOverlayObject = selObjects.get(i);
				mapOverlayObject.clearPixelOverlay();

				drawOverlayObject(
					graphics, view,
					controlCenter, mapOverlayObject, true);
			}
		}

		graphics.setComposite(copyComposite);
		graphics.setStroke(copyStroke);
	}

	/**
	 * Only single placed points matter, so the end of a placement needs no handling.
	 */
	@Override
	public final void finishedPointPlacement(PlacePointFunction3D function) {
		//Ignore
	}

	/**
	 * Hit-tests the clicked point against every overlay object. It then either replaces the table
	 * selection with the hits or, with Ctrl held, toggles each hit in or out of the current
	 * selection.
	 */
	@Override
	public final void pointPlaced(
		PlacePointFunction3D function, OPoint3D geogLatLongPoint)
	{
		// A click during a running process or action is dropped before clearPoints, so the
		// function keeps that point.
		if(controlCenter.busyWithProcessOrAction()) {
			return;
		}

		ViewerComponent viewerComponent;

		viewerComponent = controlCenter.getDesktop().getViewerComponent3D();

		ViewDefinition view;

		view = viewerComponent.getViewDefinition();
		// The placed point is changed to pixel space by the view's projection, since insideArea is
		// tested against a screen point.
		geogLatLongPoint = MapcanvasOverlayUtil.getPixelCoordinate(
			view.getProjection(), geogLatLongPoint);

		Point2D.Double pixelPoint;

		pixelPoint = new Point2D.Double(
			geogLatLongPoint.getX(), geogLatLongPoint.getY());

		ArrayList<MapOverlayObject> objectList;

		objectList = new ArrayList<MapOverlayObject>();

		ArrayList<MapOverlayObject> overlayObjects;

		overlayObjects = controlCenter.getOverlayObjects();
		for(int i=0; i<overlayObjects.size(); i++) {
			MapOverlayObject mapOverlayObject;
			boolean inside;

			mapOverlayObject = overlayObjects.get(i);
			// A click can hit several overlapping objects, and all of them are collected.
			inside = mapOverlayObject.insideArea(pixelPoint);

			if(inside) {
				Message.print("Mapcanvas3DOverlay", "Overlay object is clicked");
				objectList.add(mapOverlayObject);
			}
		}

		boolean ctrlDown;

		ctrlDown = controlCenter.getDesktop().getKeyboardManager().getCtrlStatus();
		Message.print("Mapcanvas3DOverlay", "Overlay objects : "+objectList.size()+
			" (ctrl : "+ctrlDown+")");

		// Without Ctrl, hits replace the selection. A click on empty space clears the selection by
		// passing null and false.
		if(!ctrlDown) {
			//Select resources that lie beneath the click
			if(objectList.size()>0) {
				controlCenter.selectRowsInTable(objectList, true);
			}
			else {
				controlCenter.selectRowsInTable(null, false);
			}
		}
		else {
			// The current selection is copied so it can be edited without changing the list the
			// control center returned.
			ArrayList<MapOverlayObject> selOverlayObjects;

			selOverlayObjects = controlCenter.getSelectedOverlayObjects();

			ArrayList<MapOverlayObject> selObjects;

			selObjects = new ArrayList<MapOverlayObject>();
			if(selOverlayObjects!=null) {
				for(int i=0; i<selOverlayObjects.size(); i++) {
					MapOverlayObject mapOverlayObject;

					mapOverlayObject = selOverlayObjects.get(i);
					selObjects.add(mapOverlayObject);
				}
			}

			for(int i=0; i<objectList.size(); i++) {
				MapOverlayObject overlayObject;

				overlayObject = objectList.get(i);
				boolean shouldAdd;

				shouldAdd = true;
				// Membership is decided by getNumber, not by object identity. A hit that is
				// already selected is removed and not added back. For example, selection {1, 2}
				// and hits {2, 3} give {1, 3}.
				if((selOverlayObjects!=null) &&
					(selOverlayObjects.size()!=0))
				{
					for(int j=0; j<selOverlayObjects.size(); j++) {
						MapOverlayObject ovObject;

						ovObject = selOverlayObjects.get(j);
						if(overlayObject.getNumber()==ovObject.getNumber()) {
							selObjects.remove(ovObject);
							shouldAdd = false;
							break;
						}
					}
				}

				if(shouldAdd) {
					selObjects.add(overlayObject);
				}
			}

			// When toggling removes every selected object, the selection is cleared, the same as a
			// click on empty space.
			if(selObjects.size()>0) {
				controlCenter.selectRowsInTable(selObjects, true);
			}
			else {
				controlCenter.selectRowsInTable(null, false);
			}
		}

		// Placed points are cleared after each handled click, so every click is judged alone.
		function.clearPoints();
	}
}
