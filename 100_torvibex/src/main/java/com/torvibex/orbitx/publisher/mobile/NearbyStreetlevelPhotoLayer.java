/*
 * Draws nearby streetlevel photo markers as filled circles on the 2D overlay, but only in
 * streetlevel photo render mode and only while the resource is open. prepareToRender stores the
 * frame's view in one shared RenderRequest. render2D reads that view to pick photos through
 * getRenderedLocations, which keeps project photos within the clip distance. Each chosen photo is
 * projected to pixels, outlined by createPhotoPath, filled in its group or run color, and
 * registered as a display hotspot. Only the focus photo is drawn unless showAll is set.
 */
package com.torvibex.orbitx.publisher.mobile;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.datamodel.DataContentType;
import com.torvibex.orbit.core.datamodel.DataContentTypes;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbit.core.render.display.DisplayHotspotPart;
import com.torvibex.orbit.core.rendergl.FrameDefinition;
import com.torvibex.orbit.core.rendergl.RenderModes;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.layer.RenderRequest;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.publisher.publics.PhotoIdentifier;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.tool.Colors;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;

/**
 * This layer shows the marker positions of the nearby streetlevel photos
 */
public class NearbyStreetlevelPhotoLayer extends ViewLayer {
	/**
	 * Source of the nearby photo list, the clip distance and the resource settings for marker
	 * size, transparency and focus photo.
	 */
	private MobileResourceView resourceView;
	/**
	 * Read once from the resource view in the constructor; supplies the camera height and the
	 * resource name.
	 */
	private MobileProject project;
	/**
	 * One instance reused for every frame; prepareToRender overwrites its view, and render2D reads
	 * it back.
	 */
	private RenderRequest renderRequest;

	/** Name of this layer */
	public static final String NAME = "NearbyStreetlevelPhotoLayer";
	/**
	 * False by default, so only the focus photo gets a marker.
	 */
	private boolean showAll;
	private MapViewer mapViewer;

	/**
	 * Create a new nearby streetview photo layer
	 * 
	 * @param resourceView view
	 * @param mapViewer viewer
	 */
	public NearbyStreetlevelPhotoLayer(MobileResourceView resourceView, MapViewer mapViewer) {
		this.mapViewer = mapViewer;
		this.resourceView = resourceView;
		this.project = resourceView.getProject();
		this.renderRequest = new RenderRequest();
		// Starts empty, and this layer never adds object blocks to it.
		this.renderRequest.objectBlocks = new ArrayList<>();
		this.showAll = false;
	}

	/**
	 * Get show all flag
	 * 
	 * @return true if showing all photo's, not only the focussed one
	 */
	public boolean getShowAll() {
		return this.showAll;
	}

	/**
	 * Set show all flag
	 * 
	 * @param showAll true if all nearby photos have to be shown
	 */
	public void setShowAll(boolean showAll) {
		this.showAll = showAll;
	}

	/**
	 * Get all nearby photos from the current project
	 * 
	 * @return list of photoobjects
	 */
	private ArrayList<PhotoObject> getNearbyProjectPhotos() {
		ArrayList<PhotoObject> res = new ArrayList<PhotoObject>();
		ArrayList<PhotoObject> photoObjs = this.resourceView.getView().getNearbyPhotos();
		// A null list from the view is treated the same as no nearby photos.
		if (photoObjs == null) {
			return res;
		}
		for (PhotoObject p : photoObjs) {
			// Keeps only photos whose run resource id is registered in the mobile project, so
			// photos of other resources are dropped.
			if (this.resourceView.getResource().getMobileProject().hasResourceId(p.run.getResource().id)) {
				res.add(p);
			}
		}
		return res;
	}

	/**
	 * Get the rendered photo objects given the view
	 * 
	 * @param view view projection
	 * @return list of photo objects
	 */
	public ArrayList<PhotoObject> getRenderedLocations(ViewProjection view) {
		ArrayList<PhotoObject> res = new ArrayList<PhotoObject>();
		double viewerRange = this.resourceView.getClipDistanceVectorLayers();
		for (PhotoObject photoObj : getNearbyProjectPhotos()) {
			CRSCoordinate photoPos = photoObj.position.transformTo(view.getCRS());
			// Horizontal distance only, so height differences do not affect clipping.
			double dist = CoordinateUtils.distance2D(photoPos.getCoordinate(), view.getOrigin().getCoordinate());
			// A range of zero or less turns clipping off. Example: with range 50, a photo 60 units
			// away is dropped, but with range 0 it is kept.
			if (!(viewerRange > 0 && dist > viewerRange)) {
				res.add(photoObj);
			}
		}
		return res;
	}

	public void doGarbageCollect(ViewRenderManager renderM) {
	}

	@Override
	public CRSSpatialBounds getDataBounds() {
		return null;
	}

	public DataContentType getDataContentType() {
		return DataContentTypes.VECTOR_AREA;
	}

	@Override
	public String getResourceName() {
		return project.getLocation() + "/" + NAME;
	}

	public RenderRequest prepareToRender(FrameDefinition frameDef, GLGraphics glGfx, ViewRenderManager renderM,
			ViewDefinition view, Transform3D frameTransform) {
		// Same object every call; only its view changes.
		renderRequest.view = view;
		return renderRequest;
	}

	public void render3D(GLGraphics glGfx, ViewRenderManager renderM, RenderRequest renderRequest) {
	}

	public void render2D(Graphics2D g2, ViewRenderManager renderM, RenderRequest renderRequest) {
		if (!isVisible()) {
			return;
		}
		if (!this.resourceView.getResource().isOpen) {
			return;
		}
		if (!RenderModes.isStreetlevelPhotoMode(mapViewer.getRenderMode())) {
			return;
		}
		DisplayHotspotList dhl = renderM.getDisplayHotspotList();
		ViewProjection view = renderRequest.view.getProjection();
		// Checked after the hotspot list and projection are fetched; a null graphics context still
		// skips all drawing.
		if (g2 == null) {
			return;
		}
		double photoSize = this.resourceView.getResource().getPhotoImageSize();
		double photoRadius = photoSize / 2;
		double transparency = this.resourceView.getResource().getPhotoImageTransparency();
		int alphaValue = 255;
		// Example: transparency 0.25 gives round(0.75 * 255) = 191. Zero or negative transparency
		// keeps the marker fully opaque at 255.
		if (transparency > 0) {
			alphaValue = (int) Math.round((1 - transparency) * 255);
		}
		// Filters by the view stored in prepareToRender rather than the view in the request
		// argument.
		for (PhotoObject photoObj : getRenderedLocations(this.renderRequest.view.getProjection())) {
			boolean doDraw = false;
			if (showAll) {
				doDraw = true;
			} else {
				// Without showAll, a photo is drawn only when it matches the focus photo.
				if (PhotoIdentifier.equalsObject(photoObj, this.resourceView.getResource().getFocusPhoto())) {
					doDraw = true;
				}
			}
			if (!doDraw) {
				continue;
			}
			boolean photoVisible = false;
			// Only the circle centre is tested here. If the centre cannot be projected, the whole
			// marker is skipped, even when part of the circle would be on screen.
			Coord2dDouble photoPixelCoord = new Coord2dDouble(0.0, 0.0);

			// Check if vector point is visible in the curren view
			{
				MobileProject project = this.project;
				Coord2dDouble pxT = photoPixelCoord;
				PhotoObject obj = photoObj;
				ViewProjection viewP = view;

				// Get the camera height
				double cameraH = project.getCameraHeight();

				// Convert the world coordinate to pixel coordinate
				OPoint3D worldT = OPoint3D.create();
				OPoint3D pixT = OPoint3D.create();
				worldT.setCoordinate(obj.position.transformTo(viewP.getCRS()).getCoordinate());
				// The point is lowered by the project's camera height before projection, the same
				// offset createPhotoPath applies to each outline point.
				worldT.setZ(worldT.getZ() - cameraH);
				if (viewP.worldToPixel(worldT, pixT)) {
					pixT.copyToCoordinate(pxT);
					photoVisible = true;
				} else {
					photoVisible = false;
				}
			}

			if (photoVisible) {
				int alpha = alphaValue;
				double radius = photoRadius;
				Graphics2D g2D = g2;
				ViewProjection viewP = view;

				NearbyStreetlevelPhotoLayer layer = this;
				SPath photoPath = null;
				if (photoObj != null) {
					photoPath = createPhotoPath(layer.project, viewP, photoObj, radius);
				}
				boolean doHighlight = false;
				if (PhotoIdentifier.equalsObject(photoObj, layer.resourceView.getResource().getFocusPhoto())) {
					doHighlight = true;
				}

				if (photoPath != null) {
					MobileProject prj = photoObj.run;
					if (photoObj.group != null) {
						// A group, when present, decides the color instead of the run.
						prj = photoObj.group;
					}
					Color c = prj.getResourceColor();
					c = Colors.adjustAlpha(c, alpha);
					Color cLighter = c.brighter();
					// Alpha is applied again to the brightened color, so a highlighted marker
					// keeps the same transparency as the others.
					cLighter = Colors.adjustAlpha(cLighter, alpha);
					// The focus photo is filled with the brighter variant.
					if (doHighlight) {
						c = cLighter;
					}
					g2D.setColor(c);
					g2D.fill(photoPath);

					CRSCoordinate originW = new CRSCoordinate(viewP.getCRS(), viewP.getOrigin().getCoordinate());
					// The view origin is converted into the photo's CRS so both points share one
					// coordinate system for the 3D distance.
					Coordinate originP = originW.transformTo(photoObj.position.getCRS()).getCoordinate();
					Coordinate photoPosC = photoObj.position.getCoordinate();
					double dist = CoordinateUtils.distance3D(originP, photoPosC);
					// The hotspot uses the first part of the outline as its shape and the 3D
					// distance as its distance value.
					dhl.add(new DisplayHotspotPart(layer.resourceView, photoObj, dist, photoObj.photoId, photoPath
							.getFirstPart()));
				}
			}
		}
	}

	/**
	 * Create a round photo path
	 * 
	 * @param project project
	 * @param view view
	 * @param photoObj photo object
	 * @param radius radius
	 * @return round photo path
	 */
	private static SPath createPhotoPath(MobileProject project, ViewProjection view, PhotoObject photoObj, double radius) {
		SPath path = new SPath(CoordinateModel.CM_2D);
		// 2π/24 = π/12, about 0.2618 rad or 15 degrees, so the 24 points go from 0 to 345 degrees.
		double radStep = Math.PI * 2 / 24;
		double currentRad = 0;
		// The radius is added in world units of the view CRS, so the projected circle gets smaller
		// on screen as the photo gets farther away.
		Coordinate origin = photoObj.position.transformTo(view.getCRS()).getCoordinate();
		OPoint3D originO = OPoint3D.create();
		OPoint3D pixT = OPoint3D.create();
		// Get the camera height
		double cameraH = project.getCameraHeight();
		for (int i = 0; i < 24; i++) {
			// Reset to the centre on each pass because the previous pass shifted X, Y and Z.
			originO.setCoordinate(origin);
			double cx = Math.cos(currentRad);
			double cy = Math.sin(currentRad);
			originO.setX(originO.getX() + (cx * radius));
			originO.setY(originO.getY() + (cy * radius));
			originO.setZ(originO.getZ() - cameraH);
			// If any single outline point cannot be projected, the method returns null, so a
			// partial polygon is never drawn or registered.
			if (view.worldToPixel(originO, pixT)) {
				if (i == 0) {
					path.moveTo(pixT.getCoordinate());
				} else {
					path.lineTo(pixT.getCoordinate());
				}
			} else {
				// If one coordinate can not be translated to pixel, skip this polygon
				return null;
			}
			currentRad += radStep;
		}
		// Closing joins the 345-degree point back to the first point at 0 degrees.
		path.close();
		return path;
	}

}
