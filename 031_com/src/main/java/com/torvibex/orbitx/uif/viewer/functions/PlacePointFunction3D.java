package com.torvibex.orbitx.uif.viewer.functions;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.ViewerMenuItem;
import com.torvibex.orbitx.uif.viewer.cursor.ViewCursorPosition;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mouse.MouseClick;
import com.torvibex.tool.mouse.MouseController;
import com.torvibex.tool.mouse.MouseGesture;
import com.torvibex.tool.mouse.MouseMove;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Function placing 3D points in a viewer: each left click places the point under the mouse and
 * tells the listeners; placing finishes with a double click, the "finish" item of the context
 * menu, or when the mode's number of points is reached. The points, the line to the mouse and
 * the cursor point are drawn over the view as asked. While active, the navigation gestures of
 * the viewer (or the basic gestures set) stay available.
 */
public final class PlacePointFunction3D extends AbstractFunction implements I_ViewportOverlay, ActionListener {

	public static final String NAME = "PlacePoint";
	/** Mode: one point, then placing finishes. */
	public static final int MODE_SINGLE = 1;
	/** Mode: two points (a line), then placing finishes. */
	public static final int MODE_LINE = 2;
	/** Mode: any number of points, until placing is finished. */
	public static final int MODE_MULTIPLE = 3;

	private static final Color DEFAULT_COLOR = new Color(255, 160, 0);
	private static final float DEFAULT_LINE_WIDTH = 2.0f;

	private final MapViewer viewer;
	private final ViewportFunctionGroup group;
	private final ToolAction action;
	private final ArrayList<PlacePointFunction3DListener> listeners = new ArrayList<PlacePointFunction3DListener>();
	private final ArrayList<OPoint3D> points = new ArrayList<OPoint3D>();
	private final MouseGesture clickGesture;
	private final MouseGesture moveGesture;
	private final JMenuItem finishMenuItem;
	private ViewerMenuItem finishViewerMenuItem;
	private MouseGesture[] basicGestures;
	private String displayName;
	private String internName;
	private int mode = MODE_MULTIPLE;
	private boolean snap;
	private boolean drawPoints = true;
	private boolean drawMoveLines = true;
	private boolean drawConstructionPoint;
	private Image overlayPointImage;
	private ViewportFunction finishFunction;
	private boolean finishWithDefaultFunction = true;
	private boolean enabled = true;

	/** Create the function for a viewer, in a function group, telling a listener. */
	public PlacePointFunction3D(MapViewer viewer, ViewportFunctionGroup group, PlacePointFunction3DListener listener) {
		this(viewer, group, listener, null, null);
	}

	/** Create the function with a display name (null for the default). */
	public PlacePointFunction3D(MapViewer viewer, ViewportFunctionGroup group, PlacePointFunction3DListener listener, String displayName) {
		this(viewer, group, listener, displayName, null);
	}

	/**
	 * Create the function.
	 * @param viewer The viewer
	 * @param group The function group
	 * @param listener The listener (may be null)
	 * @param displayName The display name (null for the default)
	 * @param action The action activating the function (may be null)
	 */
	public PlacePointFunction3D(MapViewer viewer, ViewportFunctionGroup group, PlacePointFunction3DListener listener, String displayName,
			ToolAction action) {
		this.viewer = viewer;
		this.group = group;
		this.action = action;
		this.displayName = displayName;
		if (listener != null) listeners.add(listener);
		this.clickGesture = new PlaceClick();
		this.moveGesture = new PlaceMove();
		this.finishMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("uif.viewer.place_point.finish", "Finish Placing"));
		this.finishMenuItem.addActionListener(this);
		if (viewer.getViewComponent() != null) viewer.getViewComponent().addDynamicViewOverlay(this);
	}

	// ***************************************************************************
	// Function

	@Override
	public ViewportFunctionGroup getGroup() {
		return group;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public ToolAction getAction() {
		return action;
	}

	@Override
	public String getDisplayName() {
		return (displayName != null) ? displayName : super.getDisplayName();
	}

	/** Set the display name. */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/** Return the name callers use to recognize this function, or null. */
	public String getInternName() {
		return internName;
	}

	/** Set the name callers use to recognize this function. */
	public void setInternName(String internName) {
		this.internName = internName;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Return the viewer. */
	public MapViewer getViewer() {
		return viewer;
	}

	/** Add a listener for placed points. */
	public void addListener(PlacePointFunction3DListener listener) {
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	/** Set the gestures available while placing, or null for the navigation gestures of the viewer. */
	public void setBasicGestures(MouseGesture[] gestures) {
		this.basicGestures = gestures;
	}

	/** Set the mode: {@link #MODE_SINGLE}, {@link #MODE_LINE} or {@link #MODE_MULTIPLE}. */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/** Set whether points snap to the nearest rendered point. */
	public void setSnap(boolean snap) {
		this.snap = snap;
	}

	/** Set the function activated when placing finishes, or null to stay in this function. */
	public void setFinishFunction(ViewportFunction finishFunction) {
		this.finishFunction = finishFunction;
		this.finishWithDefaultFunction = false;
	}

	/** Set the text of the context menu item finishing the placing. */
	public void setTextFinishPlacing(String text) {
		finishMenuItem.setText(text);
	}

	/** Set whether the placed points (and the lines between them) are drawn. */
	public void setDrawPoints(boolean drawPoints) {
		this.drawPoints = drawPoints;
	}

	/** Set whether a line is drawn from the last point to the point under the mouse. */
	public void setDrawMoveLines(boolean drawMoveLines) {
		this.drawMoveLines = drawMoveLines;
	}

	/** Set whether the point under the mouse is marked. */
	public void setDrawConstructionPoint(boolean drawConstructionPoint) {
		this.drawConstructionPoint = drawConstructionPoint;
	}

	/** Set the image drawn at each placed point, or null for dots. */
	public void setOverlayPointImage(Image image) {
		this.overlayPointImage = image;
	}

	/** Return the color of the drawing. */
	public Color getColorGraphics() {
		return DEFAULT_COLOR;
	}

	/** Return the line width of the drawing. */
	public float getLineWidth() {
		return DEFAULT_LINE_WIDTH;
	}

	// ***************************************************************************
	// Points

	/** Return the list of placed points (the list itself). */
	public ArrayList<OPoint3D> getPointList() {
		return points;
	}

	/** Return the number of placed points. */
	public int getPointCount() {
		return points.size();
	}

	/** Return a placed point. */
	public OPoint3D getPoint(int index) {
		return points.get(index);
	}

	/** Remove all placed points. */
	public void clearPoints() {
		points.clear();
		repaint();
	}

	/** Start placing points: the points are removed and the function is activated. */
	public void doStart() {
		clearPoints();
		ViewportFunctionManager manager = viewer.getViewFunctionManager();
		if (manager != null) manager.setActiveFunction(this);
	}

	/** Finish placing: the listeners are told and the finish function is activated. */
	public void doFinishPlacing() {
		for (PlacePointFunction3DListener listener : listeners.toArray(new PlacePointFunction3DListener[0])) {
			listener.finishedPointPlacement(this);
		}
		ViewportFunctionManager manager = viewer.getViewFunctionManager();
		if (manager == null) return;
		ViewportFunction next = finishWithDefaultFunction ? manager.getDefaultFunction() : finishFunction;
		if ((next != null) && (next != this) && manager.isActiveFunction(this)) manager.setActiveFunction(next);
	}

	/** Place a point at a pixel. */
	private void placePoint(int x, int y) {
		OPoint3D point = null;
		if (snap) {
			ViewCursorPosition position = viewer.getViewCursor().calculateClosestPoint(x, y, false);
			if (position != null) point = position.getPosition();
		}
		if (point == null) point = viewer.getViewCursor().calculateAPosition(x, y);
		if (point == null) {
			Message.print("PlacePointFunction3D", "No position under the mouse to place a point");
			return;
		}
		// In single and line modes a new placing starts once the points are complete.
		if ((mode == MODE_SINGLE) && (points.size() >= 1)) points.clear();
		if ((mode == MODE_LINE) && (points.size() >= 2)) points.clear();
		points.add(point);
		for (PlacePointFunction3DListener listener : listeners.toArray(new PlacePointFunction3DListener[0])) {
			listener.pointPlaced(this, point);
		}
		repaint();
		if (((mode == MODE_SINGLE) && (points.size() >= 1)) || ((mode == MODE_LINE) && (points.size() >= 2))) doFinishPlacing();
	}

	private void repaint() {
		if (viewer.getViewComponent() != null) viewer.getViewComponent().getComponent().repaint();
	}

	// ***************************************************************************
	// Activation

	@Override
	public void activate() {
		ViewerComponent component = viewer.getViewComponent();
		if ((component == null) || !enabled) return;
		MouseController controller = component.getMouseController();
		controller.clearGestures();
		controller.addGesture(clickGesture);
		controller.addGesture(moveGesture);
		for (MouseGesture gesture : getNavigationGestures()) controller.addGesture(gesture);
		Cursor cursor = getActiveCursor();
		component.getComponent().setCursor((cursor != null) ? cursor : Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
		if (viewer instanceof Viewer) {
			finishViewerMenuItem = new ViewerMenuItem(finishMenuItem, true);
			((Viewer) viewer).addPopupMenuItem(finishViewerMenuItem);
		}
	}

	@Override
	public void deactivate() {
		ViewerComponent component = viewer.getViewComponent();
		if (component != null) {
			MouseController controller = component.getMouseController();
			controller.removeGesture(clickGesture);
			controller.removeGesture(moveGesture);
			for (MouseGesture gesture : getNavigationGestures()) controller.removeGesture(gesture);
			component.getComponent().setCursor(Cursor.getDefaultCursor());
		}
		if ((viewer instanceof Viewer) && (finishViewerMenuItem != null)) ((Viewer) viewer).removePopupMenuItem(finishViewerMenuItem);
		finishViewerMenuItem = null;
		repaint();
	}

	/** Return the gestures set, or the navigation gestures of the pan function of the viewer. */
	private MouseGesture[] getNavigationGestures() {
		if (basicGestures != null) return basicGestures;
		ViewportFunctionManager manager = viewer.getViewFunctionManager();
		ViewportFunction pan = (manager == null) ? null : manager.findFunction(PanFunction3D.class);
		return (pan == null) ? new MouseGesture[0] : ((PanFunction3D) pan).getBasicGestures(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == finishMenuItem) doFinishPlacing();
	}

	// ***************************************************************************
	// Drawing

	/** Draw the placed points, the line to the mouse and the point under the mouse, while active. */
	@Override
	public void renderViewportOverlay(Graphics2D graphics, ViewDefinition view, TreeMap<String, Object> properties) {
		if (!isActive()) return;
		ViewProjection projection = view.getProjection();
		Graphics2D g = (Graphics2D) graphics.create();
		try {
			g.setColor(getColorGraphics());
			g.setStroke(new BasicStroke(getLineWidth()));
			Point previous = null;
			if (drawPoints) {
				for (OPoint3D point : points) {
					Point pixel = toPixel(projection, point);
					if (pixel == null) {
						previous = null;
						continue;
					}
					if (previous != null) g.drawLine(previous.x, previous.y, pixel.x, pixel.y);
					drawPoint(g, pixel);
					previous = pixel;
				}
			}
			Point mouse = viewer.getViewCursor().getMousePosition();
			if (mouse == null) return;
			ViewCursorPosition current = viewer.getViewCursor().getCurrentPosition();
			Point target = (current == null) ? mouse : toPixel(projection, current.getPosition());
			if (target == null) target = mouse;
			if (drawMoveLines && !points.isEmpty()) {
				Point last = toPixel(projection, points.get(points.size() - 1));
				if (last != null) g.drawLine(last.x, last.y, target.x, target.y);
			}
			if (drawConstructionPoint) {
				g.drawLine(target.x - 6, target.y, target.x + 6, target.y);
				g.drawLine(target.x, target.y - 6, target.x, target.y + 6);
			}
		}
		finally {
			g.dispose();
		}
	}

	private void drawPoint(Graphics2D g, Point pixel) {
		if (overlayPointImage != null) {
			g.drawImage(overlayPointImage, pixel.x - overlayPointImage.getWidth(null) / 2, pixel.y - overlayPointImage.getHeight(null) / 2, null);
		}
		else {
			g.fillOval(pixel.x - 4, pixel.y - 4, 9, 9);
		}
	}

	private static Point toPixel(ViewProjection projection, OPoint3D point) {
		OPoint3D pixel = OPoint3D.create();
		if (!projection.worldToPixel(point, pixel)) return null;
		return new Point((int) Math.round(pixel.getX()), (int) Math.round(pixel.getY()));
	}

	// ***************************************************************************
	// Gestures

	/** A left click places a point, a double click finishes. */
	private final class PlaceClick extends MouseClick {

		@Override
		public String getName() {
			return "PlacePointClick";
		}

		@Override
		public boolean isActive() {
			return PlacePointFunction3D.this.isActive();
		}

		@Override
		public boolean acceptsClick(MouseEvent event) {
			return SwingUtilities.isLeftMouseButton(event) && viewer.hasViewPosition();
		}

		@Override
		public void mouseClicked(MouseEvent event) {
			// The first click of a double click placed the point already.
			if (event.getClickCount() >= 2) doFinishPlacing();
			else placePoint(event.getX(), event.getY());
		}
	}

	/** The drawing follows the mouse. */
	private final class PlaceMove extends MouseMove {

		@Override
		public String getName() {
			return "PlacePointMove";
		}

		@Override
		public boolean isActive() {
			return PlacePointFunction3D.this.isActive();
		}

		@Override
		public void mouseMoved(MouseEvent event) {
			if (drawMoveLines || drawConstructionPoint) repaint();
		}
	}
}
