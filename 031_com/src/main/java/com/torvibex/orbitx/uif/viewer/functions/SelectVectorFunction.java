package com.torvibex.orbitx.uif.viewer.functions;

import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.render.buffer.ViewSurface;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.SelectFunctionListener;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mouse.MouseController;
import com.torvibex.tool.mouse.MouseGesture;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

/**
 * Function selecting the vector objects drawn in a viewer: a left click selects the objects
 * drawn around the mouse into an object list (Shift adds them, Control toggles them, otherwise
 * they replace the selection) and tells a listener. The navigation gestures stay available.
 */
public final class SelectVectorFunction extends AbstractFunction implements SimpleClickListener {

	public static final String NAME = "SelectVectorFunction";
	/** Half size of the area searched around the mouse, in pixels. */
	private static final int SEARCH_SIZE = 4;

	private final MapViewer viewer;
	private final ViewportFunctionGroup group;
	private final SelectFunctionListener listener;
	private final ObjectList objectList;
	private final SimpleClick clickGesture;

	/**
	 * Create the function.
	 * @param viewer The viewer
	 * @param group The function group
	 * @param listener The listener told about selections (may be null)
	 * @param objectList The list holding the selection
	 */
	public SelectVectorFunction(MapViewer viewer, ViewportFunctionGroup group, SelectFunctionListener listener, ObjectList objectList) {
		this.viewer = viewer;
		this.group = group;
		this.listener = listener;
		this.objectList = objectList;
		this.clickGesture = new SimpleClick(viewer, this, this);
	}

	@Override
	public ViewportFunctionGroup getGroup() {
		return group;
	}

	@Override
	public String getName() {
		return NAME;
	}

	/** The function has nothing to enable. */
	@Override
	public void setEnabled(boolean enabled) {
	}

	@Override
	public void activate() {
		ViewerComponent component = viewer.getViewComponent();
		if (component == null) return;
		MouseController controller = component.getMouseController();
		controller.clearGestures();
		controller.addGesture(clickGesture);
		ViewportFunctionManager manager = viewer.getViewFunctionManager();
		ViewportFunction pan = (manager == null) ? null : manager.findFunction(PanFunction3D.class);
		if (pan != null) {
			for (MouseGesture gesture : ((PanFunction3D) pan).getBasicGestures(true)) controller.addGesture(gesture);
		}
	}

	/** Select the objects drawn around the clicked pixel. */
	@Override
	public void doMouseClicked(SimpleClick simpleClick, MouseEvent event) {
		ViewSurface surface = viewer.getViewComponent().getViewSurface();
		if (surface == null) return;
		Rectangle area = new Rectangle(event.getX() - SEARCH_SIZE, event.getY() - SEARCH_SIZE, 2 * SEARCH_SIZE + 1, 2 * SEARCH_SIZE + 1);
		ArrayList<ObjectWrapper> found = new ArrayList<ObjectWrapper>();
		for (DataSetObject object : surface.findObjects(area)) found.add(ObjectWrapper.fromObject(object));
		ObjectWrapper[] wrappers = found.toArray(new ObjectWrapper[0]);
		boolean add = event.isShiftDown(), toggle = event.isControlDown();
		if (toggle) {
			for (ObjectWrapper wrapper : wrappers) {
				if (objectList.contains(wrapper)) objectList.remove(new ObjectWrapper[] {wrapper});
				else objectList.merge(new ObjectWrapper[] {wrapper});
			}
		}
		else if (add) {
			objectList.merge(wrappers);
		}
		else {
			objectList.replace(wrappers);
		}
		if (wrappers.length > 0) objectList.setActiveObject(wrappers[0]);
		Message.print("SelectVectorFunction", "Selected " + wrappers.length + " objects");
		if (listener != null) listener.selectedObjects(wrappers, add, toggle);
		viewer.getViewComponent().getComponent().repaint();
	}
}
