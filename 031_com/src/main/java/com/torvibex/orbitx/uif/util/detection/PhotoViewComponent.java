package com.torvibex.orbitx.uif.util.detection;

import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Shows one image file scaled to fit (read in the background), or a text when there is none.
 */
public final class PhotoViewComponent {

	private final ImageView view = new ImageView();
	/** The file being shown (null for none). */
	private volatile String fileName = null;
	private BufferedImage image = null;

	/**
	 * @param width the preferred width
	 * @param height the preferred height
	 */
	public PhotoViewComponent(int width, int height) {
		view.setPreferredSize(new Dimension(width, height));
	}

	/**
	 * @return the component showing the image
	 */
	public JComponent getComponent() {
		return view;
	}

	/**
	 * Show an image file.
	 *
	 * @param fileName the file (null for none)
	 */
	public void showImage(final String fileName) {
		this.fileName = fileName;
		image = null;
		view.repaint();
		if (fileName == null) {
			return;
		}
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final BufferedImage read = ImageReadManager.readBufferedImage(fileName);
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							// A later call may have asked another file meanwhile.
							if (fileName.equals(PhotoViewComponent.this.fileName)) {
								image = read;
								view.repaint();
							}
						}
					});
				} catch (Exception e) {
					Message.printError("PhotoViewComponent", e, "Error while reading image '" + fileName + "'");
				}
			}
		}, "PhotoViewComponent");
		reader.setDaemon(true);
		reader.start();
	}

	/** The component drawing the image. */
	private final class ImageView extends JComponent {
		private static final long serialVersionUID = 1L;

		@Override
		protected void paintComponent(Graphics graphics) {
			Graphics2D g = (Graphics2D) graphics;
			g.setColor(Color.white);
			g.fillRect(0, 0, getWidth(), getHeight());
			if (image == null) {
				String text = (fileName == null)
						? Settings.getLanguage("core_uif.feature_detection.photo.none", "No image")
						: Settings.getLanguage("core_uif.feature_detection.photo.loading", "Loading...");
				FontMetrics metrics = g.getFontMetrics();
				g.setColor(Color.gray);
				g.drawString(text, (getWidth() - metrics.stringWidth(text)) / 2, getHeight() / 2);
				return;
			}
			double scale = Math.min((double) getWidth() / image.getWidth(), (double) getHeight() / image.getHeight());
			int w = (int) Math.round(image.getWidth() * scale);
			int h = (int) Math.round(image.getHeight() * scale);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(image, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
		}
	}
}
