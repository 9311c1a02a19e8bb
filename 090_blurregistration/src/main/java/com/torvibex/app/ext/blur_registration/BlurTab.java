package com.torvibex.app.ext.blur_registration;

import com.torvibex.app.ext.panorama.util.blurring.BlurManager;
import com.torvibex.app.ext.panorama.util.blurring.BlurZone;
import com.torvibex.app.ext.panorama.util.blurring.EraseManager;
import com.torvibex.app.ext.panorama.util.blurring.EraseZone;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The tab of the blur registration: the photo shown, the boxes to blur or erase placed over it
 * with the mouse (a click places a box of the shape and size chosen in the side bar, a drag draws
 * a free box, a right click removes the box under the mouse, the wheel zooms). Leaving the photo
 * registers its boxes in the zone files beside the image, the files that the blurring and erasing
 * of the mobile mapping read; a photo passed over is registered as it is.
 */
final class BlurTab {

	private final BlurExtension extension;
	private final JPanel panel;
	private final PhotoView view;
	private final JLabel statusLabel;

	private String photoFile;
	private BufferedImage image;
	private final ArrayList<Rectangle> blurZones = new ArrayList<Rectangle>();
	private final ArrayList<Rectangle> eraseZones = new ArrayList<Rectangle>();

	/* The view: image pixel = (screen - offset) / scale. */
	private double scale = 1.0;
	private double offsetX, offsetY;

	BlurTab(BlurExtension extension) {
		this.extension = extension;
		this.view = new PhotoView();
		this.statusLabel = OrbitComponents.createLabel(" ");
		this.panel = OrbitComponents.createPanel(new BorderLayout());
		this.panel.add(view, BorderLayout.CENTER);
		this.panel.add(statusLabel, BorderLayout.SOUTH);
	}

	final JPanel getPanel() {
		return this.panel;
	}

	/** @return The component showing the photo. */
	final JComponent getView() {
		return this.view;
	}

	/**
	 * Show a photo with the boxes already registered for it.
	 * @param fileName The image file of the photo.
	 */
	final void showPhotoFile(String fileName) {
		try {
			BufferedImage read = ImageIO.read(new File(fileName));
			if (read == null) {
				Message.printError("BlurTab", "Photo file '" + fileName + "' is no image");
				return;
			}
			this.image = read;
			this.photoFile = fileName;
			/* Step: the boxes of the zone files, to be edited. */
			blurZones.clear();
			eraseZones.clear();
			BlurManager.BlurType blurType = BlurManager.getFirstBlurType(fileName);
			if (blurType != null) for (BlurZone zone : blurType.getZones(fileName)) blurZones.add(zone.getRectangle());
			EraseManager.EraseType eraseType = EraseManager.getFirstEraseType(fileName);
			if (eraseType != null) for (EraseZone zone : eraseType.getZones(fileName)) eraseZones.add(zone.getRectangle());
			if ((blurType == null) && (eraseType == null))
				Message.printWarning("BlurTab", "The folder of '" + fileName + "' has no blur or erase configuration");
			statusLabel.setText(extension.getSideBar().getCurrentPhotoId() + "  (" + (extension.getSideBar().getPhotoIndex() + 1)
					+ " / " + extension.getSideBar().getPhotoCount() + ")");
			zoomOut();
		} catch (Exception e) {
			Message.printError("BlurTab", e, "Error while showing photo file '" + fileName + "'");
		}
	}

	/**
	 * Register the boxes of the photo shown, which makes it a blurred (done) photo.
	 */
	final void leaveCurrentPhoto() {
		if (photoFile == null) return;
		register(photoFile, blurZones, eraseZones);
	}

	/**
	 * Register a photo passed over, keeping the boxes it has.
	 * @param fileName The image file of the photo, or null when it has none.
	 */
	final void skipPhoto(String fileName) {
		if (fileName == null) return;
		BlurManager.BlurType blurType = BlurManager.getFirstBlurType(fileName);
		if ((blurType != null) && !new File(blurType.getBlurFileName(fileName)).exists())
			blurType.saveZones2(fileName, new ArrayList<BlurZone>(), true);
	}

	/**
	 * Has a photo been registered?
	 * @param fileName The image file of the photo, or null.
	 * @return True when its blur (or erase) zone file exists.
	 */
	final boolean isBlurred(String fileName) {
		if (fileName == null) return false;
		BlurManager.BlurType blurType = BlurManager.getFirstBlurType(fileName);
		if ((blurType != null) && new File(blurType.getBlurFileName(fileName)).exists()) return true;
		EraseManager.EraseType eraseType = EraseManager.getFirstEraseType(fileName);
		return (eraseType != null) && new File(eraseType.getEraseFileName(fileName)).exists();
	}

	/** Show the whole photo. */
	final void zoomOut() {
		if (image == null) return;
		int width = Math.max(1, view.getWidth()), height = Math.max(1, view.getHeight());
		scale = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
		offsetX = (width - image.getWidth() * scale) / 2.0;
		offsetY = (height - image.getHeight() * scale) / 2.0;
		view.repaint();
	}

	/** The shape or size of the box changed in the side bar. */
	final void updateBox() {
		view.repaint();
	}

	/* Step: the zone files replaced by the boxes of the photo. */
	private static void register(String fileName, ArrayList<Rectangle> blur, ArrayList<Rectangle> erase) {
		try {
			BlurManager.BlurType blurType = BlurManager.getFirstBlurType(fileName);
			if (blurType != null) {
				ArrayList<BlurZone> zones = new ArrayList<BlurZone>();
				for (Rectangle r : blur) zones.add(new BlurZone(r));
				blurType.saveZones(fileName, zones);
			} else if (!blur.isEmpty()) {
				Message.printError("BlurTab", "No blur configuration (" + BlurManager.CONFIG_FILE_NAME + ") for '" + fileName + "': boxes not saved");
			}
			EraseManager.EraseType eraseType = EraseManager.getFirstEraseType(fileName);
			if (eraseType != null) {
				ArrayList<EraseZone> zones = new ArrayList<EraseZone>();
				for (Rectangle r : erase) zones.add(new EraseZone(r));
				eraseType.saveZones(fileName, zones);
			} else if (!erase.isEmpty()) {
				Message.printError("BlurTab", "No erase configuration (" + EraseManager.CONFIG_FILE_NAME + ") for '" + fileName + "': boxes not saved");
			}
		} catch (Exception e) {
			Message.printError("BlurTab", e, "Error while registering the boxes of '" + fileName + "'");
		}
	}

	/* Step: screen and image positions. */
	private Point toImage(double x, double y) {
		return new Point((int) Math.floor((x - offsetX) / scale), (int) Math.floor((y - offsetY) / scale));
	}

	private Rectangle toScreen(Rectangle r) {
		return new Rectangle((int) Math.round(offsetX + r.x * scale), (int) Math.round(offsetY + r.y * scale),
				(int) Math.round(r.width * scale), (int) Math.round(r.height * scale));
	}

	private ArrayList<Rectangle> zonesOfMethod() {
		return "Erase".equals(extension.getSideBar().getBlurMethod()) ? eraseZones : blurZones;
	}

	/* Step: a box within the image, in image pixels, from two screen corners. */
	private Rectangle boxBetween(Point a, Point b) {
		Point p = toImage(Math.min(a.x, b.x), Math.min(a.y, b.y));
		Point q = toImage(Math.max(a.x, b.x), Math.max(a.y, b.y));
		return new Rectangle(p.x, p.y, q.x - p.x, q.y - p.y).intersection(new Rectangle(0, 0, image.getWidth(), image.getHeight()));
	}

	/* The box placed by a click, centered on the mouse, in screen pixels. */
	private Rectangle boxAt(Point screen) {
		Dimension size = BlurBoxTypes.getScreenSize(extension.getSideBar().getBoxType(), extension.getSideBar().getBoxSize());
		return new Rectangle(screen.x - size.width / 2, screen.y - size.height / 2, size.width, size.height);
	}

	private boolean isFree() {
		return extension.getSideBar().getBoxSize() == BlurBoxTypes.FREE;
	}

	/**
	 * The photo with its boxes: red boxes are blurred, blue ones erased.
	 */
	private final class PhotoView extends JComponent {
		private static final long serialVersionUID = 1L;
		private Point mouse;
		private Point dragStart;

		PhotoView() {
			setPreferredSize(new Dimension(800, 500));
			MouseAdapter mouseHandler = new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					if (image == null) return;
					if (SwingUtilities.isRightMouseButton(e)) {
						removeAt(e.getPoint());
					} else if (isFree()) {
						dragStart = e.getPoint();
					} else {
						Rectangle screen = boxAt(e.getPoint());
						add(boxBetween(screen.getLocation(), new Point(screen.x + screen.width, screen.y + screen.height)));
					}
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					if ((image != null) && (dragStart != null)) add(boxBetween(dragStart, e.getPoint()));
					dragStart = null;
				}

				@Override
				public void mouseDragged(MouseEvent e) {
					mouse = e.getPoint();
					repaint();
				}

				@Override
				public void mouseMoved(MouseEvent e) {
					mouse = e.getPoint();
					repaint();
				}

				@Override
				public void mouseExited(MouseEvent e) {
					mouse = null;
					repaint();
				}

				@Override
				public void mouseWheelMoved(MouseWheelEvent e) {
					if (image == null) return;
					/* Zoom around the mouse: the image pixel under it stays there. */
					double factor = Math.pow(1.25, -e.getWheelRotation());
					offsetX = e.getX() - (e.getX() - offsetX) * factor;
					offsetY = e.getY() - (e.getY() - offsetY) * factor;
					scale *= factor;
					repaint();
				}
			};
			addMouseListener(mouseHandler);
			addMouseMotionListener(mouseHandler);
			addMouseWheelListener(mouseHandler);
		}

		private void add(Rectangle box) {
			if (box.isEmpty()) return;
			zonesOfMethod().add(box);
			Message.print("BlurTab", extension.getSideBar().getBlurMethod() + " box " + box + " on '" + photoFile + "'");
			repaint();
		}

		/* The box under the mouse, the last placed first, of either kind. */
		private void removeAt(Point screen) {
			Point p = toImage(screen.x, screen.y);
			for (ArrayList<Rectangle> zones : new ArrayList[] {zonesOfMethod(), blurZones, eraseZones}) {
				for (int i = zones.size() - 1; i >= 0; i--) {
					if (zones.get(i).contains(p)) {
						zones.remove(i);
						repaint();
						return;
					}
				}
			}
		}

		@Override
		protected void paintComponent(Graphics graphics) {
			Graphics2D g = (Graphics2D) graphics.create();
			try {
				g.setColor(Color.DARK_GRAY);
				g.fillRect(0, 0, getWidth(), getHeight());
				if (image == null) {
					g.setColor(Color.LIGHT_GRAY);
					g.drawString(Settings.getLanguage("blur.registration.no.photo", "Open a project and start"), 20, 30);
					return;
				}
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.drawImage(image, (int) Math.round(offsetX), (int) Math.round(offsetY),
						(int) Math.round(image.getWidth() * scale), (int) Math.round(image.getHeight() * scale), null);
				g.setStroke(new BasicStroke(2f));
				g.setColor(Color.RED);
				for (Rectangle r : blurZones) g.draw(toScreen(r));
				g.setColor(Color.CYAN);
				for (Rectangle r : eraseZones) g.draw(toScreen(r));
				/* The box the mouse would place, or the one being drawn. */
				if (mouse != null) {
					g.setColor(Color.YELLOW);
					if (dragStart != null) {
						g.drawRect(Math.min(dragStart.x, mouse.x), Math.min(dragStart.y, mouse.y),
								Math.abs(mouse.x - dragStart.x), Math.abs(mouse.y - dragStart.y));
					} else if (!isFree()) {
						g.draw(boxAt(mouse));
					}
				}
			} finally {
				g.dispose();
			}
		}
	}
}
