package com.torvibex.orbitx.uif.viewer.viewing;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.functions.PanFunction3D;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mouse.MouseClick;
import com.torvibex.tool.mouse.MouseController;
import com.torvibex.tool.mouse.MouseDrag;
import com.torvibex.tool.mouse.MouseGesture;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

/**
 * Function picking a point in a view (the 2D map or a 3D viewer): a left click gives the ground
 * position under the mouse to the listeners (on the 2D map at the reference ground height of the
 * viewing manager); if asked, dragging gives the positions while the mouse moves.
 */
public final class ViewPointFunction extends AbstractFunction {

	public static final String NAME = "ViewPointFunction";

	private final ViewingManager viewingManager;
	private final I_ViewportComponent viewport;
	private final ViewerComponent viewerComponent;
	private final ViewportFunctionGroup group;
	private final ArrayList<ViewPointFunctionListener> listeners = new ArrayList<ViewPointFunctionListener>();
	private final MouseAdapter mapListener;
	private final MouseGesture clickGesture;
	private final MouseGesture dragGesture;
	private String displayName;
	private String internName;
	private boolean fireDragEvents;

	/**
	 * Create the function for the 2D map or a 3D viewer.
	 * @param viewingManager The viewing manager
	 * @param viewport The 2D map, or null
	 * @param viewerComponent The 3D viewer, or null
	 * @param group The function group
	 */
	public ViewPointFunction(ViewingManager viewingManager, I_ViewportComponent viewport, ViewerComponent viewerComponent,
			ViewportFunctionGroup group) {
		this.viewingManager = viewingManager;
		this.viewport = viewport;
		this.viewerComponent = viewerComponent;
		this.group = group;
		setActiveCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
		this.mapListener = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) placed(e);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (fireDragEvents && SwingUtilities.isLeftMouseButton(e)) placed(e);
			}
		};
		this.clickGesture = new MouseClick() {
			@Override
			public String getName() {
				return "ViewPointClick";
			}

			@Override
			public boolean isActive() {
				return ViewPointFunction.this.isActive();
			}

			@Override
			public boolean acceptsClick(MouseEvent event) {
				return SwingUtilities.isLeftMouseButton(event);
			}

			@Override
			public void mouseClicked(MouseEvent event) {
				placed(event);
			}
		};
		this.dragGesture = new MouseDrag() {
			@Override
			public String getName() {
				return "ViewPointDrag";
			}

			@Override
			public boolean isActive() {
				return ViewPointFunction.this.isActive() && fireDragEvents;
			}

			@Override
			public boolean acceptsPress(MouseEvent event) {
				return SwingUtilities.isLeftMouseButton(event);
			}

			@Override
			public void mousePressed(MouseEvent event) {
			}

			@Override
			public void mouseDragged(MouseEvent event) {
				placed(event);
			}

			@Override
			public void mouseReleased(MouseEvent event) {
			}
		};
	}

	@Override
	public ViewportFunctionGroup getGroup() {
		return group;
	}

	@Override
	public String getName() {
		return NAME;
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

	/** Set whether positions are given while dragging too. */
	public void setFireDragEvents(boolean fireDragEvents) {
		this.fireDragEvents = fireDragEvents;
	}

	/** The function has nothing to enable. */
	@Override
	public void setEnabled(boolean enabled) {
	}

	/** Add a listener for picked points. */
	public void addListener(ViewPointFunctionListener listener) {
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	/** Activate the function in its view. */
	public void doStart() {
		ViewportFunctionManager manager = getManager();
		if (manager != null) manager.setActiveFunction(this);
	}

	private ViewportFunctionManager getManager() {
		if (viewerComponent != null) return viewerComponent.getMapViewer().getViewFunctionManager();
		return (viewport == null) ? null : viewport.getFunctionManager();
	}

	@Override
	public void activate() {
		if (viewerComponent != null) {
			MouseController controller = viewerComponent.getMouseController();
			controller.clearGestures();
			controller.addGesture(clickGesture);
			controller.addGesture(dragGesture);
			ViewportFunctionManager manager = getManager();
			ViewportFunction pan = (manager == null) ? null : manager.findFunction(PanFunction3D.class);
			if (pan != null) {
				for (MouseGesture gesture : ((PanFunction3D) pan).getBasicGestures(true)) controller.addGesture(gesture);
			}
			viewerComponent.getComponent().setCursor(getActiveCursor());
		}
		else if (viewport != null) {
			viewport.getComponent().addMouseListener(mapListener);
			viewport.getComponent().addMouseMotionListener(mapListener);
		}
	}

	@Override
	public void deactivate() {
		if (viewerComponent != null) {
			viewerComponent.getMouseController().removeGesture(clickGesture);
			viewerComponent.getMouseController().removeGesture(dragGesture);
			viewerComponent.getComponent().setCursor(Cursor.getDefaultCursor());
		}
		else if (viewport != null) {
			viewport.getComponent().removeMouseListener(mapListener);
			viewport.getComponent().removeMouseMotionListener(mapListener);
		}
	}

	/** Give the ground position under the mouse to the listeners. */
	private void placed(MouseEvent event) {
		CRSCoordinate position = findPosition(event.getX(), event.getY());
		if (position == null) {
			Message.print("ViewPointFunction", "No position under the mouse");
			return;
		}
		for (ViewPointFunctionListener listener : listeners.toArray(new ViewPointFunctionListener[0])) {
			listener.viewPointPlaced(this, position);
		}
	}

	/** Return the ground position under a pixel of the view, or null. */
	private CRSCoordinate findPosition(int x, int y) {
		if (viewerComponent != null) {
			MapViewer viewer = viewerComponent.getMapViewer();
			OPoint3D point = viewer.getViewCursor().calculateAPosition(x, y);
			return (point == null) ? null : new CRSCoordinate(viewer.getViewCRS(), point.getCoordinate());
		}
		Point2D.Double system = viewport.componentToSystem(new Point2D.Double(x, y));
		String crs = viewport.getViewDefinition().getCRS();
		if ((system == null) || (crs == null)) return null;
		return new CRSCoordinate(crs, new Coord3dDouble(system.x, system.y, viewingManager.getReferenceGroundHeight()));
	}
}
