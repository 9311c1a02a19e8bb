/*
 * Draws a marker image at the screen position of each photo in the photo set's project and
 * registers a circular hotspot over each marker. Clicking a hotspot passes its photo object to
 * LayerPhoto1.stepIntoPhoto, which moves the viewer into that photo. The nested RenderParameters
 * holds one visibility flag, read on each render and shared with the control panel this layer
 * creates. All instances share one marker image, loaded from resources the first time markers are
 * drawn.
 */
package com.torvibex.orbitx.tool_photo.datatype;

import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.datatype.DataType;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.surface.FixedDistance;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.buffer.ViewBuffer;
import com.torvibex.orbit.core.render.display.DisplayBuffer;
import com.torvibex.orbit.core.render.display.DisplayBufferMono;
import com.torvibex.orbit.core.render.display.DisplayBufferStereo;
import com.torvibex.orbit.core.render.display.DisplayHotspot;
import com.torvibex.orbit.core.render.display.DisplayHotspotCircle;
import com.torvibex.orbit.core.render.display.DisplayHotspotHandler;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.graphics.ViewOverlay;
import com.torvibex.orbit.core.render.layer.DataTypeLayer;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.tool.mouse.MouseGesture;
import com.torvibex.tool.resource.Resources;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

public final class LayerPhotoMarker extends DataTypeLayer implements DisplayHotspotHandler { 
    /**
     * Static and lazily filled by drawHotspots, so the resource is loaded once and then reused by
     * every instance.
     */
    private static BufferedImage markerImage = null;
    
	private Viewer viewer;
	private PhotoSetDataType photoSet;
	private RenderParameters renderParameters;
	private LayerPhoto1.RenderParameters photoRenderParameters;

	private LayerPhotoMarkerControlPanel controlPanel;

    private Cursor cursor;

	public LayerPhotoMarker(Viewer viewer, PhotoSetDataType photoSet, RenderParameters renderParameters, LayerPhoto1.RenderParameters photoRenderParameters) {
		super(photoSet);

		this.viewer = viewer;
		this.photoSet = photoSet;
		this.renderParameters = renderParameters;
		this.photoRenderParameters = photoRenderParameters;

		cursor = new Cursor(Cursor.HAND_CURSOR);
	}

	public final RenderParameters getRenderParameters() {
		return renderParameters;
	}

	/**
	 * The panel is built on the first call and kept; later calls return the same panel even if a
	 * different frame is passed in.
	 */
	public final LayerPhotoMarkerControlPanel getParameterControlPanel(JFrame frame) {
		if (controlPanel == null) {
			controlPanel = new LayerPhotoMarkerControlPanel(frame, renderParameters);
		}
		return controlPanel;
	}

	@Override
	public final String getLabel() {
		return "Photo Markers";
	}

	// DataTypeLayer

	@Override
	public final boolean isDataTypeLayer() {
		return true;
	}

	@Override
	public final DataSetLocation getDataTypeLocation() {
		return photoSet.getLocation();
	}

	@Override
	public final DataType getDataType() {
		return photoSet;
	}

	// Layer definition

	@Override
	public final boolean isViewFilling() {
		return false;
	}

	// Rendering

	@Override
	public final Layer render(RenderManager renderManager, ViewGraphics dest) throws Exception {
		throw new RuntimeException("LayerPhotoMarker : Cannot render to graphics, only to a display buffer");
	}

	/**
	 * For each photo in the project, finds its position in the view's CRS, projects it to pixels,
	 * draws the marker centred there at a depth based on distance, and adds a hotspot that carries
	 * the photo object.
	 */
	private void drawHotspots(ViewBuffer viewBuffer, DisplayHotspotList hotspotList) throws Exception {
		PhotoProject project = photoSet.getProject();
		ViewProjection viewProjection = viewBuffer.getProjection();
		String viewCRS = viewProjection.getCRS();
		
		OPoint3D position = OPoint3D.create();
		BufferedImage image = markerImage != null ? markerImage : (markerImage = Resources.getBufferedImage("photo_position.png"));
		ViewGraphics dest = new ViewGraphics(viewBuffer);
		
		for (int i = 0; i < project.getPhotoCount(); i++) {
			DataSetObject photoObject = project.getPhoto(i); 
			OPoint3D center = PhotoProject.getPosition(photoObject, viewCRS);
			double distance = center.getDistance(viewProjection.getOrigin());
			
			// The squared distance becomes the FixedDistance depth of the marker's object
			// graphics; a photo 3 units from the view origin is drawn at depth 9.
			double distanceSquared = distance * distance;
			// Photos less than 0.5 from the view origin, and photos that worldToPixel cannot
			// project, get neither a marker nor a hotspot.
			if (distance < 0.5 || !viewProjection.worldToPixel(center, position)) { 
				continue;
			}
			
			int x = (int)position.getX(), y = (int)position.getY();
			ViewGraphics photoDest = dest.requestObjectGraphics(null, new FixedDistance(distanceSquared));
			// Offsets by half the image size so the marker is centred on the pixel; a 32-by-32
			// image at (100, 80) is drawn from (84, 64).
			photoDest.drawImage(null, AffineTransform.getTranslateInstance(
					x - image.getWidth() / 2, y - image.getHeight() / 2),
					0, image);
			
			// Each per-photo object graphics is released before the next photo requests its own.
			dest.releaseObjectGraphics(photoDest);
			// The hotspot circle has radius 9 around the marker pixel; its identifier is the photo
			// object, which doClick later reads back.
			hotspotList.add(new DisplayHotspotCircle(this, photoObject, distance, null, x, y, 9));		
		}

		// Closes the shared ViewGraphics only after every photo has been drawn.
		dest.close();
	}

	@Override
	public final Layer renderDisplayBuffer(RenderManager renderManager, DisplayBuffer dest) throws Exception {
		// While hidden, the layer draws nothing and registers no hotspots, so markers cannot be
		// clicked either.
		if (!renderParameters.isVisible()) {
			return this;
		}

		// A stereo buffer gets markers in both eyes, each with its own projection and hotspot
		// list; other buffer types get nothing.
		if (dest instanceof DisplayBufferMono) {
			DisplayBufferMono destMono = (DisplayBufferMono)dest;
			drawHotspots(destMono.getViewBuffer(), destMono.getViewBuffer().getHotspotList());
		} else if (dest instanceof DisplayBufferStereo) {
			DisplayBufferStereo destStereo = (DisplayBufferStereo)dest;
			drawHotspots(destStereo.getLeftViewBuffer(), destStereo.getLeftViewBuffer().getHotspotList());
			drawHotspots(destStereo.getRightViewBuffer(), destStereo.getRightViewBuffer().getHotspotList());
		}
		return this;
	}

	static ViewOverlay[] getOverlays() {
		return new ViewOverlay[0];
	}
	
	static MouseGesture[] getGestures() {
		return new MouseGesture[0];
	}

	// Hotspot handler
	
	@Override
	public final boolean hasCursor(DisplayHotspot info) {
		// Every marker hotspot shows the hand cursor created in the constructor.
		return true;
	}
	
	@Override
	public final Cursor getCursor(DisplayHotspot info) {
		return cursor;
	}

	@Override
	public final void mouseEntered(DisplayHotspot info, MouseEvent e) {
	}

	@Override
	public final void mouseExited(DisplayHotspot info, MouseEvent e) {
	}

	@Override
	public final void mouseMoved(DisplayHotspot info, MouseEvent e) {
	}

	@Override
	public final boolean acceptsClick(DisplayHotspot info, MouseEvent e) {
		return true;
	}

	@Override
	public final void doClick(DisplayHotspot info, MouseEvent e) {
		// Ignores hotspots whose identifier is not a DataSetObject; the hotspots from drawHotspots
		// always carry the photo object.
		if (info.getIdentifier() instanceof DataSetObject) {
			DataSetObject photo = (DataSetObject)info.getIdentifier();
			LayerPhoto1.stepIntoPhoto(viewer, photoSet, photoSet.getProject(), photo);
		}
	}
	
	// Layer parameters

	public final static class RenderParameters {
		/**
		 * Markers are visible until setVisible(false) is called.
		 */
		private boolean visible = true;

		public final boolean isVisible() {
			return visible;
		}
		
		public final void setVisible(boolean visible) {
			this.visible = visible;
		}
	}
}
