package com.torvibex.orbitx.uif.viewer.functions;

import com.torvibex.orbit.core.object.MapObjectReference;
import com.torvibex.orbit.core.render.display.DisplayBuffer;
import com.torvibex.orbit.core.render.display.DisplayBufferMono;
import com.torvibex.orbit.core.render.display.DisplayBufferStereo;
import com.torvibex.orbit.core.render.display.DisplayHotspot;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mouse.MouseController;
import com.torvibex.tool.mouse.MouseGesture;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

/**
 * Function selecting map objects in a viewer: a left click selects the map objects whose
 * display hotspots (registered by the layers and overlays with a {@link MapObjectReference} as
 * identifier) lie under the mouse, and tells the listeners. The navigation gestures of the
 * viewer stay available.
 */
public final class SelectMapObjectFunction extends AbstractFunction implements SimpleClickListener {

	public static final String NAME = "SelectMapObjectFunction";

	private final MapViewer viewer;
	private final ViewportFunctionGroup group;
	private final ArrayList<SelectMapObjectListener> listeners = new ArrayList<SelectMapObjectListener>();
	private final SimpleClick clickGesture;

	/** Create the function for a viewer, in a function group, telling a listener (may be null). */
	public SelectMapObjectFunction(MapViewer viewer, ViewportFunctionGroup group, SelectMapObjectListener listener) {
		this.viewer = viewer;
		this.group = group;
		this.clickGesture = new SimpleClick(viewer, this, this);
		if (listener != null) listeners.add(listener);
		setActiveCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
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

	/** Add a listener for selections. */
	public void addListener(SelectMapObjectListener listener) {
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	/** Remove a listener for selections. */
	public void removeListener(SelectMapObjectListener listener) {
		listeners.remove(listener);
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

	/** Select the map objects under the clicked pixel. */
	@Override
	public void doMouseClicked(SimpleClick simpleClick, MouseEvent mouseEvent) {
		ArrayList<MapObjectReference> references = new ArrayList<MapObjectReference>();
		ViewerComponent component = viewer.getViewComponent();
		if (component != null) {
			collect(component.getViewOverlayHotspotList(), mouseEvent, references);
			DisplayBuffer buffer = component.getDisplayBuffer();
			if (buffer instanceof DisplayBufferMono) collect(((DisplayBufferMono) buffer).getViewBuffer().getHotspotList(), mouseEvent, references);
			if (buffer instanceof DisplayBufferStereo) collect(((DisplayBufferStereo) buffer).getLeftViewBuffer().getHotspotList(), mouseEvent, references);
			if (component.getGLRenderManager() != null) collect(component.getGLRenderManager().getDisplayHotspotList(), mouseEvent, references);
		}
		MapObjectReference[] selected = references.toArray(new MapObjectReference[0]);
		Message.print("SelectMapObjectFunction", "Selected " + selected.length + " map objects");
		for (SelectMapObjectListener listener : listeners.toArray(new SelectMapObjectListener[0])) {
			try {
				listener.selectedMapObjects(selected);
			}
			catch (Exception e) {
				Message.printError("SelectMapObjectFunction", e, "Error while passing the selected map objects");
			}
		}
	}

	/** Add the map objects of the hotspots of a list under the mouse, each once. */
	private static void collect(DisplayHotspotList list, MouseEvent event, ArrayList<MapObjectReference> references) {
		if (list == null) return;
		for (DisplayHotspot hotspot : list.list()) {
			if (!(hotspot.getIdentifier() instanceof MapObjectReference) || !hotspot.isInside(event.getX(), event.getY())) continue;
			MapObjectReference reference = (MapObjectReference) hotspot.getIdentifier();
			boolean known = false;
			for (MapObjectReference r : references) {
				known |= (r.getParentLayer() == reference.getParentLayer()) && r.getObjectId().equals(reference.getObjectId());
			}
			if (!known) references.add(reference);
		}
	}
}
