package com.torvibex.orbitx.uif.viewer.functions;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.display.DisplayHotspot;
import com.torvibex.orbit.core.render.display.DisplayHotspotHandler;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbit.core.render.display.DisplayHotspotRectangle;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A tool bar drawn over the view of a viewer (as a dynamic view overlay): a row of image
 * buttons in the top left corner. The primary buttons are shown when the view is wide enough
 * for them, else the secondary buttons; the extra buttons follow when there is room. A click on
 * a button (through the hotspot gestures of the viewer) is passed to the button's listener.
 */
public final class ActionToolBar implements I_ViewportOverlay, DisplayHotspotHandler {

	/** Size of a button, in pixels. */
	private static final int BUTTON_SIZE = 32;
	/** Gap around and between the buttons, in pixels. */
	private static final int GAP = 4;

	/**
	 * A button of the tool bar: one of a list of images is shown, and clicks go to a listener
	 * with the button as event source.
	 */
	public static class Button {

		private final BufferedImage[] images;
		private final ActionListener listener;
		private String toolTipText;
		private int image;
		private boolean enabled = true;

		/** Create a button showing one of several images (the first at start). */
		public Button(BufferedImage[] images, ActionListener listener, String toolTipText) {
			this.images = images;
			this.listener = listener;
			this.toolTipText = toolTipText;
		}

		/** Create a button with one image. */
		public Button(BufferedImage image, ActionListener listener, String toolTipText) {
			this(new BufferedImage[] {image}, listener, toolTipText);
		}

		/** Create a button with one image and no tool tip. */
		public Button(BufferedImage image, ActionListener listener) {
			this(image, listener, null);
		}

		/** Show the image of an index. */
		public void setImage(int index) {
			if ((index >= 0) && (index < images.length)) image = index;
		}

		/** Return the index of the image shown. */
		public int getImage() {
			return image;
		}

		/** Return the image shown. */
		BufferedImage getCurrentImage() {
			return images[image];
		}

		/** Determine whether the button takes clicks. */
		public boolean isEnabled() {
			return enabled;
		}

		/** Set whether the button takes clicks; a disabled button is drawn faded. */
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		/** Return the tool tip, or null. */
		public String getToolTipText() {
			return toolTipText;
		}

		/** Set the tool tip. */
		public void setToolTipText(String toolTipText) {
			this.toolTipText = toolTipText;
		}

		/** Handle a click on the button in a component. */
		void click(JComponent component, int x, int y) {
			listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "click"));
		}
	}

	/**
	 * The button closing a view: a cross drawn on a dark disc.
	 */
	public static final class CloseButton extends Button {

		/** Create the button for a listener. */
		public CloseButton(ActionListener listener) {
			super(createCloseImage(), listener, null);
		}

		private static BufferedImage createCloseImage() {
			BufferedImage image = new BufferedImage(BUTTON_SIZE, BUTTON_SIZE, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(new Color(0, 0, 0, 160));
			g.fillOval(2, 2, BUTTON_SIZE - 4, BUTTON_SIZE - 4);
			g.setColor(Color.WHITE);
			g.setStroke(new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			int a = BUTTON_SIZE / 3, b = BUTTON_SIZE - a;
			g.drawLine(a, a, b, b);
			g.drawLine(a, b, b, a);
			g.dispose();
			return image;
		}
	}

	/**
	 * A button choosing between modes: it shows the image of the active mode, and a click opens
	 * a menu of the other modes; choosing one is a click on that mode's button.
	 */
	public static final class ModeButton extends Button {

		private final List<Button> modes;
		private Button activeMode;

		/** Create the button for the buttons of the modes (the first is active at start). */
		public ModeButton(List<Button> modes) {
			super(new BufferedImage[0], null, null);
			this.modes = new ArrayList<Button>(modes);
			this.activeMode = modes.isEmpty() ? null : modes.get(0);
		}

		/** Show a mode as the active one. */
		public void setActiveMode(Button mode) {
			this.activeMode = mode;
		}

		@Override
		BufferedImage getCurrentImage() {
			return (activeMode == null) ? null : activeMode.getCurrentImage();
		}

		@Override
		void click(JComponent component, int x, int y) {
			JPopupMenu menu = OrbitComponents.createPopupMenu();
			for (final Button mode : modes) {
				if (mode == activeMode) continue;
				JMenuItem item = OrbitComponents.createMenuItem((mode.getToolTipText() != null) ? mode.getToolTipText() : "", new ImageIcon(mode.getCurrentImage()));
				item.setEnabled(mode.isEnabled());
				item.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						mode.click(component, x, y);
					}
				});
				menu.add(item);
			}
			menu.show(component, x, y);
		}
	}

	private final Viewer viewer;
	private final ArrayList<Button> primaryButtons = new ArrayList<Button>();
	private final ArrayList<Button> secondaryButtons = new ArrayList<Button>();
	private final ArrayList<Button> extraButtons = new ArrayList<Button>();

	/** Create the tool bar of a viewer. */
	public ActionToolBar(Viewer viewer) {
		this.viewer = viewer;
	}

	/** Remove all buttons. */
	public synchronized void clearButtons() {
		primaryButtons.clear();
		secondaryButtons.clear();
		extraButtons.clear();
	}

	/** Add a button shown when the view is wide enough. */
	public synchronized void addPrimaryButton(Button button) {
		if (button != null) primaryButtons.add(button);
	}

	/** Add a button shown when the view is too narrow for the primary buttons. */
	public synchronized void addSecondaryButton(Button button) {
		if (button != null) secondaryButtons.add(button);
	}

	/** Add a button shown after the primary buttons when there is room. */
	public synchronized void addExtraButton(Button button) {
		if (button != null) extraButtons.add(button);
	}

	/** Show the buttons as they are now. */
	public void doLayout() {
		if (viewer.getViewComponent() != null) viewer.getViewComponent().getComponent().repaint();
	}

	/** Return the buttons to show in a view of a width. */
	private synchronized ArrayList<Button> getShownButtons(int width) {
		ArrayList<Button> shown = new ArrayList<Button>();
		if (getRowWidth(primaryButtons.size()) <= width) {
			shown.addAll(primaryButtons);
			if (getRowWidth(primaryButtons.size() + extraButtons.size()) <= width) shown.addAll(extraButtons);
		}
		else {
			shown.addAll(secondaryButtons);
		}
		return shown;
	}

	private static int getRowWidth(int count) {
		return GAP + count * (BUTTON_SIZE + GAP);
	}

	/** Draw the buttons and register a hotspot for each. */
	@Override
	public void renderViewportOverlay(Graphics2D graphics, ViewDefinition view, TreeMap<String, Object> properties) {
		DisplayHotspotList hotspots = (DisplayHotspotList) properties.get("HotspotList");
		Graphics2D g = (Graphics2D) graphics.create();
		try {
			int x = GAP;
			for (Button button : getShownButtons(view.getViewWidth())) {
				BufferedImage image = button.getCurrentImage();
				if (image != null) {
					g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, button.isEnabled() ? 1.0f : 0.4f));
					g.drawImage(image, x, GAP, BUTTON_SIZE, BUTTON_SIZE, null);
				}
				if (hotspots != null) hotspots.add(new DisplayHotspotRectangle(this, button, 0.0, "ActionToolBar", x, GAP, BUTTON_SIZE, BUTTON_SIZE));
				x += BUTTON_SIZE + GAP;
			}
		}
		finally {
			g.dispose();
		}
	}

	@Override
	public boolean hasCursor(DisplayHotspot hotspot) {
		return true;
	}

	@Override
	public Cursor getCursor(DisplayHotspot hotspot) {
		return Cursor.getPredefinedCursor(((Button) hotspot.getIdentifier()).isEnabled() ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR);
	}

	@Override
	public void mouseEntered(DisplayHotspot hotspot, MouseEvent mouseEvent) {
		viewer.getViewComponent().getComponent().setToolTipText(((Button) hotspot.getIdentifier()).getToolTipText());
	}

	@Override
	public void mouseExited(DisplayHotspot hotspot, MouseEvent mouseEvent) {
		viewer.getViewComponent().getComponent().setToolTipText(null);
	}

	@Override
	public void mouseMoved(DisplayHotspot hotspot, MouseEvent mouseEvent) {
	}

	@Override
	public boolean acceptsClick(DisplayHotspot hotspot, MouseEvent mouseEvent) {
		return ((Button) hotspot.getIdentifier()).isEnabled();
	}

	@Override
	public void doClick(DisplayHotspot hotspot, MouseEvent mouseEvent) {
		((Button) hotspot.getIdentifier()).click(viewer.getViewComponent().getComponent(), mouseEvent.getX(), mouseEvent.getY());
	}
}
