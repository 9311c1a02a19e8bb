package com.torvibex.orbitx.uif.util;

import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.WriteStatus;
import com.torvibex.tool.image.util.GeoreferenceFile;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Properties;

/**
 * Writes the view of a viewport component to an image file (the format follows the extension),
 * optionally with a world file that places the image on the map.
 */
public final class ExportView {

	private ExportView() {
	}

	/**
	 * Write the view as it is shown.
	 *
	 * @param fileName the image file
	 * @param worldFile true to write a world file beside the image
	 * @param viewportComponent the viewport component
	 * @param writeOptions the options of the image writer (may be null)
	 * @param monitor follows the writing (may be null)
	 * @param askOverwrite true to ask before replacing an existing file
	 * @return the file written, or null (an error is shown)
	 */
	public static String export(String fileName, boolean worldFile, I_ViewportComponent viewportComponent,
			Properties writeOptions, ProgressMonitor monitor, boolean askOverwrite) {
		if (askOverwrite && new File(fileName).exists()) {
			String title = Settings.getLanguage("uif.exportview.title", "Export View");
			String question = Settings.getLanguage("uif.fileselection.overwrite.question",
					"The file exists already. Overwrite it?") + "\n" + fileName;
			// Type 1: the buttons Yes and No; 1 is Yes.
			if (MessageDialog.showQuestionDialog(viewportComponent.getComponent(), question, title, 1) != 1) {
				return null;
			}
		}
		try {
			ViewDefinition view = viewportComponent.getViewport().getViewDefinition().copy();
			return write(fileName, viewportComponent.getViewport(), view, writeOptions, monitor, worldFile);
		} catch (Exception e) {
			Message.printError("ExportView", e, "Error while exporting the view to '" + fileName + "'");
			MessageDialog.showErrorDialog(viewportComponent.getComponent(),
					Settings.getLanguage("uif.exportview.error", "The view could not be exported.") + "\n" + e.getMessage(),
					Settings.getLanguage("uif.exportview.title", "Export View"));
			return null;
		}
	}

	/**
	 * Write the area of the view at a scale and a resolution, without questions or messages.
	 *
	 * @param fileName the image file (replaced when it exists)
	 * @param viewportComponent the viewport component
	 * @param writeOptions the options of the image writer (may be null)
	 * @param monitor follows the writing (may be null)
	 * @param worldFile true to write a world file beside the image
	 * @param keepBackground true to fill the image with the background of the view
	 * @param scale the scale of the image
	 * @param resolution the render resolution of the image in dots per system unit
	 * @return the file written, or null
	 */
	public static String exportSilent(String fileName, I_ViewportComponent viewportComponent,
			Properties writeOptions, ProgressMonitor monitor, boolean worldFile, boolean keepBackground, double scale,
			double resolution) {
		try {
			I_Viewport viewport = viewportComponent.getViewport();
			ViewDefinition current = viewport.getViewDefinition();
			ViewDefinition view = current.copy();
			/* The same area at another scale and resolution: the size in pixels follows. */
			double newResolution = resolution;
			double factor = (newResolution * scale) / (current.getRenderResolution() * current.getScale());
			view.setRenderResolution(newResolution);
			view.setScale(scale);
			view.setViewSize(Math.max(1, (int) Math.round(current.getViewWidth() * factor)),
					Math.max(1, (int) Math.round(current.getViewHeight() * factor)));
			view.setFillBackground(keepBackground);
			return write(fileName, viewport, view, writeOptions, monitor, worldFile);
		} catch (Exception e) {
			Message.printError("ExportView", e, "Error while exporting the view to '" + fileName + "'");
			return null;
		}
	}

	/**
	 * Render the layers of a viewport for a view and write the image.
	 */
	private static String write(String fileName, I_Viewport viewport, ViewDefinition view, Properties writeOptions,
			ProgressMonitor monitor, boolean worldFile) throws Exception {
		int width = view.getViewWidth();
		int height = view.getViewHeight();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		if (view.getFillBackground()) {
			Color background = view.getBackground();
			g.setColor((background != null) ? background : Color.white);
			g.fillRect(0, 0, width, height);
		}
		g.dispose();

		/* The layers of the viewport, drawn for the view. */
		RenderManager renderManager = RenderManager.createForView(view);
		renderManager.setMonitor(monitor);
		renderManager.render(viewport.getOrbitClient().getLocalDataSetServer(), viewport.getLayerList(),
				new ViewGraphics(image));

		/* The pixels placed on the map. */
		Properties options = (writeOptions != null) ? (Properties) writeOptions.clone() : new Properties();
		AffineTransform pixelToMap = null;
		if (view.hasSystemArea()) {
			pixelToMap = view.getWorkSet().getRenderToSystemTransform();
			ImageWriteManager.setTransform(options, pixelToMap);
		}
		WriteStatus status = ImageWriteManager.write(fileName, image, options, monitor);
		if (status != null) {
			throw new Exception("The image was not written: " + status);
		}
		if (worldFile && pixelToMap != null) {
			GeoreferenceFile.write(fileName, pixelToMap);
		}
		Message.print("ExportView", "View exported to '" + fileName + "'");
		return fileName;
	}
}
