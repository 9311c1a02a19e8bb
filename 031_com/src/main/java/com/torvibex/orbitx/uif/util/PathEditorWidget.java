package com.torvibex.orbitx.uif.util;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.widget.I_ViewportWidget;
import com.torvibex.orbitx.uif.viewport.widget.WidgetContainer;
import com.torvibex.orbitx.uif.viewport.widget.WidgetPlacement;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * A viewport widget to draw a closed path (an area) on the map: each click adds a corner, a
 * double click or the finish button ends the path; with "move point" on, corners are dragged;
 * "remove" clears the path.
 * The path is in map (system) coordinates; the {@link Listener} gets it at the end.
 */
public final class PathEditorWidget implements I_ViewportWidget, ActionListener {

	/**
	 * Told when the editing of the path ends.
	 */
	public interface Listener {

		/**
		 * The path was finished.
		 *
		 * @param path the closed path in map coordinates (null when it has no area)
		 */
		void finishedPathEditing(SPath path);

		/**
		 * The editing was cancelled.
		 */
		void cancelledPathEditing();

		/**
		 * The user removed the path (the editor stays open for a new one).
		 */
		void removeFence();
	}

	/** Distance in pixels to grab a corner. */
	private static final int GRAB_DISTANCE = 6;
	private static final Color PATH_COLOR = new Color(255, 80, 0);

	private final DataSetEditor dataSetEditor;
	private final Listener listener;
	/** The corners in map coordinates. */
	private final ArrayList<Point2D.Double> points = new ArrayList<Point2D.Double>();
	private final JPanel toolbar;
	private final JButton finishButton;
	private final JButton undoButton;
	private final JButton cancelButton;
	private final JButton removeButton;
	private final JToggleButton moveButton;
	private final EditorOverlay overlay = new EditorOverlay();
	private WidgetContainer container = null;

	/**
	 * Create the editor.
	 *
	 * @param dataSetEditor the data set editor of the desktop (its viewport is edited on)
	 * @param listener told when the editing ends
	 * @param path the path to start from (null for a new path)
	 */
	public PathEditorWidget(DataSetEditor dataSetEditor, Listener listener, SPath path) {
		this.dataSetEditor = dataSetEditor;
		this.listener = listener;
		if (path != null) {
			Coordinate[] coordinates = path.listCoordinates();
			int count = coordinates.length;
			// A closed path repeats its first corner at the end.
			if (count > 1 && coordinates[0].getX() == coordinates[count - 1].getX()
					&& coordinates[0].getY() == coordinates[count - 1].getY()) {
				count--;
			}
			for (int i = 0; i < count; i++) {
				points.add(new Point2D.Double(coordinates[i].getX(), coordinates[i].getY()));
			}
		}
		finishButton = createButton("uif.path_editor.finish", "Finish");
		undoButton = createButton("uif.path_editor.undo", "Undo Point");
		cancelButton = createButton("uif.path_editor.cancel", "Cancel");
		removeButton = createButton("uif.path_editor.remove", "Remove");
		moveButton = OrbitComponents.createToggleButton(Settings.getLanguage("uif.path_editor.move", "Move Point"));
		toolbar = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
		toolbar.add(finishButton);
		toolbar.add(undoButton);
		toolbar.add(moveButton);
		toolbar.add(removeButton);
		toolbar.add(cancelButton);
		refreshButtons();
	}

	private JButton createButton(String key, String text) {
		JButton button = OrbitComponents.createButton(Settings.getLanguage(key, text));
		button.addActionListener(this);
		return button;
	}

	/**
	 * Start with "move point" on: dragging moves the corners.
	 */
	public void activateMovePointAction() {
		moveButton.setSelected(true);
	}

	/**
	 * Stop editing without telling the listener (its owner ends the editing).
	 */
	public void cancelEditing() {
		points.clear();
		detach();
	}

	/**
	 * @return the closed path of the corners in map coordinates, or null with fewer than three
	 */
	public SPath getPath() {
		if (points.size() < 3) {
			return null;
		}
		SPath path = new SPath(CoordinateModel.CM_2D);
		for (int i = 0; i < points.size(); i++) {
			Coord2dDouble coordinate = new Coord2dDouble(points.get(i).x, points.get(i).y);
			if (i == 0) {
				path.moveTo(coordinate);
			} else {
				path.lineTo(coordinate);
			}
		}
		path.close();
		return path;
	}

	@Override
	public JComponent getComponent() {
		return toolbar;
	}

	@Override
	public WidgetPlacement getDefaultPosition() {
		return new WidgetPlacement(WidgetPlacement.TOP, 20, false);
	}

	@Override
	public void setContainer(WidgetContainer container) {
		this.container = container;
		/* The drawing surface lies over the whole viewport component, below the widgets, so its tool bar keeps its clicks. */
		JComponent pane = container.getComponent();
		pane.add(overlay, Integer.valueOf(JLayeredPane.PALETTE_LAYER - 1));
		overlay.setBounds(0, 0, pane.getWidth(), pane.getHeight());
		pane.addComponentListener(overlay.resizer);
		overlay.repaint();
	}

	/** Take the drawing surface away. */
	private void detach() {
		if (container != null) {
			JComponent pane = container.getComponent();
			pane.removeComponentListener(overlay.resizer);
			pane.remove(overlay);
			pane.repaint();
			container.removeWidget(this);
			container = null;
		}
	}

	/** The viewport component edited on. */
	private I_ViewportComponent getViewportComponent() {
		return (container != null) ? container.getViewportComponent()
				: dataSetEditor.getFunctionManager().getViewportComponent();
	}

	/** Component pixels to map coordinates. */
	private AffineTransform getComponentToSystem() {
		I_ViewportComponent viewportComponent = getViewportComponent();
		AffineTransform transform = new AffineTransform(
				viewportComponent.getViewport().getViewDefinition().getWorkSet().getRenderToSystemTransform());
		AffineTransform componentToViewport = viewportComponent.getComponentToViewportTransform();
		if (componentToViewport != null) {
			transform.concatenate(componentToViewport);
		}
		return transform;
	}

	private void refreshButtons() {
		finishButton.setEnabled(points.size() >= 3);
		undoButton.setEnabled(!points.isEmpty());
		removeButton.setEnabled(!points.isEmpty());
	}

	/** End the editing with the path. */
	private void finish() {
		SPath path = getPath();
		detach();
		listener.finishedPathEditing(path);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();
		if (source == finishButton) {
			finish();
		} else if (source == undoButton) {
			if (!points.isEmpty()) {
				points.remove(points.size() - 1);
			}
			refreshButtons();
			overlay.repaint();
		} else if (source == removeButton) {
			points.clear();
			refreshButtons();
			overlay.repaint();
			listener.removeFence();
		} else if (source == cancelButton) {
			points.clear();
			detach();
			listener.cancelledPathEditing();
		}
	}

	/**
	 * The transparent surface over the viewport: it takes the clicks and draws the path.
	 */
	private final class EditorOverlay extends JComponent {
		private static final long serialVersionUID = 1L;

		/** Corner being dragged (-1 for none). */
		private int dragIndex = -1;
		/** Last mouse position (null outside). */
		private Point mouse = null;

		/** Keeps the surface as large as the container. */
		private final ComponentAdapter resizer = new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				setBounds(0, 0, e.getComponent().getWidth(), e.getComponent().getHeight());
			}
		};

		EditorOverlay() {
			setOpaque(false);
			MouseAdapter mouseAdapter = new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					if (SwingUtilities.isLeftMouseButton(e) && moveButton.isSelected()) {
						dragIndex = findCorner(e.getPoint());
					}
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					dragIndex = -1;
				}

				@Override
				public void mouseClicked(MouseEvent e) {
					if (!SwingUtilities.isLeftMouseButton(e)) {
						return;
					}
					if (e.getClickCount() >= 2) {
						finish();
					} else if (!moveButton.isSelected() || findCorner(e.getPoint()) < 0) {
						Point2D.Double point = toSystem(e.getPoint());
						if (point != null) {
							points.add(point);
							refreshButtons();
							repaint();
						}
					}
				}

				@Override
				public void mouseDragged(MouseEvent e) {
					mouse = e.getPoint();
					if (dragIndex >= 0) {
						Point2D.Double point = toSystem(mouse);
						if (point != null) {
							points.set(dragIndex, point);
						}
					}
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
			};
			addMouseListener(mouseAdapter);
			addMouseMotionListener(mouseAdapter);
		}

		private Point2D.Double toSystem(Point point) {
			try {
				Point2D.Double result = new Point2D.Double();
				getComponentToSystem().transform(new Point2D.Double(point.x, point.y), result);
				return result;
			} catch (Exception e) {
				Message.printError("PathEditorWidget", e, "Error while placing a point");
				return null;
			}
		}

		/** The corners in component pixels. */
		private Point2D[] toComponent() {
			Point2D[] result = new Point2D[points.size()];
			try {
				AffineTransform systemToComponent = getComponentToSystem().createInverse();
				for (int i = 0; i < result.length; i++) {
					result[i] = systemToComponent.transform(points.get(i), null);
				}
			} catch (NoninvertibleTransformException e) {
				return new Point2D[0];
			}
			return result;
		}

		/** Index of the corner near a point, or -1. */
		private int findCorner(Point point) {
			Point2D[] corners = toComponent();
			for (int i = 0; i < corners.length; i++) {
				if (corners[i].distance(point) <= GRAB_DISTANCE) {
					return i;
				}
			}
			return -1;
		}

		@Override
		protected void paintComponent(Graphics graphics) {
			Point2D[] corners = toComponent();
			if (corners.length == 0) {
				return;
			}
			Graphics2D g = (Graphics2D) graphics.create();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			Path2D.Double shape = new Path2D.Double();
			shape.moveTo(corners[0].getX(), corners[0].getY());
			for (int i = 1; i < corners.length; i++) {
				shape.lineTo(corners[i].getX(), corners[i].getY());
			}
			if (mouse != null && dragIndex < 0) {
				shape.lineTo(mouse.x, mouse.y);
			}
			shape.closePath();
			g.setColor(new Color(PATH_COLOR.getRed(), PATH_COLOR.getGreen(), PATH_COLOR.getBlue(), 48));
			g.fill(shape);
			g.setColor(PATH_COLOR);
			g.setStroke(new BasicStroke(2f));
			g.draw(shape);
			for (Point2D corner : corners) {
				g.fillRect((int) corner.getX() - 3, (int) corner.getY() - 3, 7, 7);
			}
			g.dispose();
		}
	}
}
