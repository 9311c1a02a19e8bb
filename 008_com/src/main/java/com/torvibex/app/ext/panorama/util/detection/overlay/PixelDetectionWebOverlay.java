package com.torvibex.app.ext.panorama.util.detection.overlay;

import com.torvibex.app.ext.panorama.util.detection.ImagePixelUtils;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionArea;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionCoordinate;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionLine;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionObject;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionRectangle;
import com.torvibex.orbit.core.datamodel.DataContentType;
import com.torvibex.orbit.core.datamodel.DataContentTypes;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.rendergl.FrameDefinition;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.layer.RenderRequest;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.uif.viewer.MapViewer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;

/**
 * The pixel annotations of the photo shown in a web (publisher) viewer, drawn over the photo as
 * the desktop {@link PixelDetectionOverlay} draws them.
 */
public final class PixelDetectionWebOverlay extends ViewLayer {

	/**
	 * What the layer shows: the annotated image, its projection and size, and how to draw.
	 */
	public static final class Settings {
		/** Draw the tags with the Roboto font (else the dialog font). */
		public final boolean useRobotoFont;
		/** The image file whose annotations are shown. */
		public final String imageFileName;
		/** The projection of the photo. */
		public final PhotoProjection photoProjection;
		/** The size of the image. */
		public final Dimension imageSize;
		/** The color of the annotations. */
		public final Color color;
		/** Show the annotations at all. */
		public final boolean showAnnotations;

		private Settings(final boolean useRobotoFont, final String imageFileName, final PhotoProjection photoProjection,
				final Dimension imageSize, final Color color, final boolean showAnnotations) {
			this.useRobotoFont = useRobotoFont;
			this.imageFileName = imageFileName;
			this.photoProjection = photoProjection;
			this.imageSize = imageSize;
			this.color = color != null ? color : Color.ORANGE;
			this.showAnnotations = showAnnotations;
		}
	}

	// The viewer
	private final MapViewer mapViewer;

	// What is shown
	private final Settings settings;

	// The request of the frame
	private final RenderRequest renderRequest = new RenderRequest();

	// The annotations read
	private PixelDetectionObject[] pixelObjects;

	/**
	 * Get the settings of a layer.
	 *
	 * @param useRobotoFont   draw the tags with the Roboto font
	 * @param imageFileName   image file whose annotations are shown
	 * @param photoProjection projection of the photo
	 * @param imageSize       size of the image
	 * @param color           color of the annotations
	 * @param showAnnotations show the annotations
	 * @return settings
	 */
	public static Settings getSettings(final boolean useRobotoFont, final String imageFileName,
			final PhotoProjection photoProjection, final Dimension imageSize, final Color color,
			final boolean showAnnotations) {
		return new Settings(useRobotoFont, imageFileName, photoProjection, imageSize, color, showAnnotations);
	}

	/**
	 * Constructor.
	 *
	 * @param mapViewer viewer showing the photo
	 * @param settings  what to show
	 */
	public PixelDetectionWebOverlay(final MapViewer mapViewer, final Settings settings) {
		super();
		this.mapViewer = mapViewer;
		this.settings = settings;
		setVisible(settings.showAnnotations);
	}

	/** @return the viewer showing the photo */
	public MapViewer getMapViewer() {
		return mapViewer;
	}

	@Override
	public String getResourceName() {
		return "pixel_detection";
	}

	@Override
	public DataContentType getDataContentType() {
		return DataContentTypes.PHOTO;
	}

	@Override
	public CRSSpatialBounds getDataBounds() {
		return null;
	}

	@Override
	public RenderRequest prepareToRender(final FrameDefinition frameDefinition, final GLGraphics g,
			final ViewRenderManager viewRenderManager, final ViewDefinition view, final Transform3D parentTransform) {
		renderRequest.view = view;
		return renderRequest;
	}

	@Override
	public void render3D(final GLGraphics g, final ViewRenderManager viewRenderManager, final RenderRequest request) {
	}

	@Override
	public void render2D(final Graphics2D g2d, final ViewRenderManager viewRenderManager, final RenderRequest request) {
		if (!isVisible() || request == null || request.view == null || settings.imageFileName == null) return;
		/* Read the annotations once, and again when they changed. */
		if (ImagePixelUtils.reloadPixelObjects(settings.imageFileName)) {
			pixelObjects = null;
			ImagePixelUtils.removeReloadPixelObjects(settings.imageFileName);
		}
		if (pixelObjects == null) pixelObjects = ImagePixelUtils.getPixelObjectsToRender(settings.imageFileName);
		if (pixelObjects == null) return;
		ImagePixelUtils.makePixelObjectsReadyToRender(request.view.getProjection(), settings.photoProjection,
				settings.imageSize, pixelObjects);
		/* Draw. */
		final Color oldColor = g2d.getColor();
		final Stroke oldStroke = g2d.getStroke();
		final Composite oldComposite = g2d.getComposite();
		g2d.setColor(settings.color);
		g2d.setStroke(new BasicStroke(1.5f));
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
		for (PixelDetectionObject pixelObject : pixelObjects) {
			for (PixelDetectionCoordinate coordinate : pixelObject.getPixelCoordinates()) {
				final Point point = coordinate.getViewerPoint();
				if (point == null) continue;
				g2d.fillRect(point.x - 4, point.y - 4, 8, 8);
				PixelDetectionOverlay.drawTags(g2d, point.x, point.y, coordinate.getTags(), 7, settings.color, settings.useRobotoFont);
			}
			for (PixelDetectionRectangle rectangle : pixelObject.getPixelRectangles()) {
				PixelDetectionOverlay.drawViewerPolygon(g2d, rectangle, settings.color, settings.useRobotoFont, true);
			}
			for (PixelDetectionLine line : pixelObject.getPixelLines()) {
				if (line.getViewerLine() != null) g2d.draw(line.getViewerLine());
			}
			for (PixelDetectionArea area : pixelObject.getPixelAreas()) {
				if (area.getViewerArea() == null) continue;
				g2d.draw(area.getViewerArea());
				PixelDetectionOverlay.drawTags(g2d, (int) area.getViewerArea().getBounds2D().getCenterX(),
						(int) area.getViewerArea().getBounds2D().getCenterY(), area.getTags(), 5, settings.color,
						settings.useRobotoFont);
			}
		}
		g2d.setColor(oldColor);
		g2d.setStroke(oldStroke);
		g2d.setComposite(oldComposite);
	}

	@Override
	public void doGarbageCollect(final ViewRenderManager viewRenderManager) {
	}
}
