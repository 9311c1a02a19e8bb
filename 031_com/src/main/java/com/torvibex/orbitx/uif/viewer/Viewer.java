/*
 * Displays map layers in a view and lets the user act on them through a right-click menu. The
 * layers come from this viewer's own list, or from a layer-list factory when one is set.
 * getLayerList orders those layers and gives 2D layers the ground height; the bounds methods turn
 * layer datasets into extents. showContextMenu builds a popup from registered items, data type
 * layer actions and viewport functions, and records the click point. actionPerformed reads that
 * point when Pan is chosen, so the menu must be shown before that action can do anything.
 */
package com.torvibex.orbitx.uif.viewer;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ZModelHorizontal;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.datatype.DataType;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayBuffer;
import com.torvibex.orbit.core.render.display.DisplayBufferMono;
import com.torvibex.orbit.core.render.display.DisplayBufferStereo;
import com.torvibex.orbit.core.render.display.DisplayHotspot;
import com.torvibex.orbit.core.render.layer.DataSetLayer;
import com.torvibex.orbit.core.render.layer.DataTypeLayer;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.core.render.layer.LayerListFactory;
import com.torvibex.orbit.core.render.layer.ModelLayer;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.viewer.action.EditViewOptions;
import com.torvibex.orbitx.uif.viewer.cursor.ViewCursorPosition;
import com.torvibex.orbitx.uif.viewer.functions.GestureZoomWheel;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**	Viewer extends MapViewer by holding a list of viewport layers
 *	and handling viewport functions.
 */
public final class Viewer extends MapViewer implements ActionListener {

public static final String		NAME_MAP3D			= "mapCanvas3D";
public static final String		NAME_MAPGL			= "mapCanvasGL";
public static final String		NAME_SLICE			= "sliceViewer";
public static final String		NAME_STEREO			= "stereoViewer";


/**
 * A layer that implements this is asked by hasStereoLayer to write stereo settings into the view
 * definition. Returning true marks the view as stereo.
 */
public interface StereoGenerator {
	public boolean setStereoParameters(Viewer viewer, ViewDefinition def);
}

private ViewerGroup				viewerGroup;
private ViewerPreferences		preferences;
/**
 * Stays null until setOrbitClient is called. removeViewportLayers and getLayerDataBounds use it to
 * look up a dataset by name when a layer has none attached.
 */
private I_OrbitClient			orbitClient;

private I_ViewportComponent		mainMapComponent;

private JMenuItem				panMenuItem;
private JMenuItem				zoomInMenuItem;
private JMenuItem				zoomOutMenuItem;
private JMenuItem				stopMenuItem;
/**
 * Items shown before the data type layer actions and viewport function entries. lastPopupMenuItems
 * are shown after them.
 */
private ArrayList<ViewerMenuItem>
								popupMenuItems		= null;
private ArrayList<ViewerMenuItem>
								lastPopupMenuItems	= null;
/**
 * When true, showContextMenu builds a reduced menu holding only the two item lists.
 */
private boolean					onlyAddedPopupMenuItems
															= false;
private JPopupMenu				popupMenu			= null;
/**
 * Click position of the last context menu. It stays set after the menu closes so that the Pan
 * action can use it.
 */
private Point					popupPoint			= null;
private MouseEvent				popupMouseEvent		= null;

private EditViewOptions			viewOptionsEditor	= null;
/**
 * Used only while no layer-list factory is set; with a factory, getViewportLayers ignores this
 * list.
 */
private ArrayList<Layer>		viewportLayers		= null;
private LayerListFactory		viewportLayerListFactory
															= null;

/**
 * Creates the three fixed menu items and registers this viewer as their listener, so
 * actionPerformed can tell them apart by event source. stopMenuItem stays null until
 * setStopMenuItem is called.
 */
public Viewer(ViewerGroup viewerGroup, ViewerPreferences preferences) {
	super(preferences.getConfiguration());

	this.viewerGroup	= viewerGroup;
	this.preferences	= preferences;

	viewportLayers		= new ArrayList<Layer>();

	popupMenuItems		= new ArrayList<ViewerMenuItem>();
	lastPopupMenuItems	= new ArrayList<ViewerMenuItem>();
	onlyAddedPopupMenuItems
						= false;

	panMenuItem			= OrbitComponents.createMenuItem(Settings.getLanguage("uif.viewer.pan", "Pan here"));
	panMenuItem.addActionListener(this);

	zoomInMenuItem		= OrbitComponents.createMenuItem(Settings.getLanguage("uif.viewer.zoomin", "Zoom In here"));
	zoomInMenuItem.addActionListener(this);

	zoomOutMenuItem		= OrbitComponents.createMenuItem(Settings.getLanguage("uif.viewer.zoomout", "Zoom Out here"));
	zoomOutMenuItem.addActionListener(this);
}

@Override
public final boolean isInverseZoom() {
	return preferences.isInverseZoom();
}

public final ViewerGroup getViewerGroup() {
	return this.viewerGroup;
}

public final ViewerPreferences getPreferences() {
	return this.preferences;
}

public final I_OrbitClient getOrbitClient() {
	return orbitClient;
}
public final void setOrbitClient(I_OrbitClient orbitClient) {
	this.orbitClient = orbitClient;
}

public final I_ViewportComponent getMainMapComponent() {
	return this.mainMapComponent;
}
public final void setMainMapComponent(I_ViewportComponent mainMapComponent) {
	this.mainMapComponent = mainMapComponent;
}

/**	Search a viewport function that matches the class.
 */
public final ViewportFunction findFunction(Class class_) {
	// Returns null rather than failing when the inherited function manager does not exist yet.
	if (viewFunctionManager == null) {
		return null;
	}
	return viewFunctionManager.findFunction(class_);
}

/**
 * Same lookup as findFunction, but throws a RuntimeException when nothing matches, for callers
 * that require the function.
 */
public final ViewportFunction getFunction(Class class_) {
	ViewportFunction function = findFunction(class_);
	if (function == null) {
		throw new RuntimeException("Viewer : No view function of class '" + class_ + "' found");
	}
	return function;
}

public final EditViewOptions getViewOptionsEditor() {
	// Created on first request and reused after that.
	if (viewOptionsEditor == null) {
		viewOptionsEditor = new EditViewOptions(this);
	}
	return viewOptionsEditor;
}

public final Coordinate getViewPosition(String destCRS) {
	// Wraps the current position with the view CRS, transforms it to destCRS and returns only the
	// coordinate part.
	return new CRSCoordinate(viewCRS, viewPosition.getCoordinate()).transformTo(destCRS).getCoordinate();
}

/**
 * The shorter overloads fill in missing values and end up here. For example, setViewPosition(crs,
 * p) keeps the current pan, tilt and roll, passes FOV 0.0 and sets groundControl to true.
 */
public final void setViewPosition(String CRS, OPoint3D viewPosition,
		double viewPan, double viewTilt, double viewRoll, double viewFOV,
		boolean groundControl) {
	super.setViewPositionAndAngles(CRS, viewPosition,
												viewPan, viewTilt, viewRoll,
												viewFOV, groundControl);
}

public final void setViewPosition(String CRS, OPoint3D viewPosition,
		double viewPan, double viewTilt, double viewFOV, boolean groundControl) {
	// Keeps the viewer's current roll.
	setViewPosition(CRS, viewPosition, viewPan, viewTilt, viewRoll, viewFOV, groundControl);
}

public final void setViewPosition(String CRS, OPoint3D viewPosition,
		double viewPan, double viewTilt, double viewFOV) {
	setViewPosition(CRS, viewPosition, viewPan, viewTilt, viewFOV, true);
}

public final void setViewPosition(String CRS, OPoint3D viewPosition,
		double viewPan, double viewTilt) {
	// Keeps the current roll through the six-argument form and passes an FOV of 0.0.
	setViewPosition(CRS, viewPosition, viewPan, viewTilt, 0.0, true);
}

public final void setViewPosition(String CRS, OPoint3D viewPosition) {
	setViewPosition(CRS, viewPosition, viewPan, viewTilt, viewRoll, 0.0, true);
}

/**
 * Always passes true as the superclass's last argument. The shorter forms keep the current roll,
 * and the two-argument form also passes an FOV of 0.0.
 */
public final void setViewAngles(double viewPan, double viewTilt, double viewRoll, double viewFOV) {
	super.setViewAngles(viewPan, viewTilt, viewRoll, viewFOV, true);
}

public final void setViewAngles(double viewPan, double viewTilt, double viewFOV) {
	setViewAngles(viewPan, viewTilt, viewRoll, viewFOV);
}

public final void setViewAngles(double viewPan, double viewTilt) {
	setViewAngles(viewPan, viewTilt, viewRoll, 0.0);
}

@Override
protected final boolean hasViewFillLayer() {
	// Stops at the first view-filling layer. With a factory set, each call builds a fresh layer
	// list.
	for (Layer layer : getViewportLayers()) {
		if (layer.isViewFilling()) {
			return true;
		}
	}
	return false;
}

@Override
protected final boolean hasStereoLayer(ViewDefinition def) {
	for (Layer layer : getViewportLayers()) {
		if (layer instanceof StereoGenerator) {
			StereoGenerator stereo = (StereoGenerator) layer;
			if (stereo.setStereoParameters(this, def)) {
				return true;
			}
		}
	}
	return false;
}

public final ViewProjection getRenderViewProjection() {
	// Uses the view component's current pixel size.
	Component component	= viewComponent.getComponent();
	return getRenderViewProjection(component.getWidth(), component.getHeight());
}

/**
 * When a factory is set, layers added here do not show up in getViewportLayers.
 */
public final void addViewportLayer(Layer layer) {
	viewportLayers.add(layer);
}
public final void removeViewportLayer(Layer layer) {
	viewportLayers.remove(layer);
}
/**
 * Walks backwards so that removing index i does not shift the entries still to be visited.
 * Datasets are compared by identity, and layers whose dataset cannot be resolved are kept.
 */
public final void removeViewportLayers(DataSet dataSetToRemove) {
	for (int i = viewportLayers.size() - 1 ; i >= 0 ; i--) {
		Layer	layer	= viewportLayers.get(i);
		DataSet dataSet = layer.getDataSet();
		if (dataSet == null) {
			dataSet = getOrbitClient().findDataSet(layer.getDataSetName());
		}
		if (dataSet != null) {
			if (dataSet == dataSetToRemove) {
				viewportLayers.remove(i);
			}
		}
	}
}

/**
 * With a factory set, each call returns a newly built list, so changes to the returned list do not
 * last.
 */
public final ArrayList<Layer> getViewportLayers() {

	if (viewportLayerListFactory != null) {
		return getLayerList().getList();
	}
	return viewportLayers;
}

public final LayerListFactory getViewportLayerListFactory() {
	return viewportLayerListFactory;
}
public final void setViewportLayerListFactory(LayerListFactory layerListFactory) {
	this.viewportLayerListFactory = layerListFactory;
}

public final LayerList getLayerList() {

	// With a factory, the factory builds the list for the current display view definition.
	if (viewportLayerListFactory != null) {
		ViewDefinition		viewDef		= viewComponent.getDisplayViewDefinition();
		LayerList			layerList	= viewportLayerListFactory.createLayerList(viewDef);
		applyGroundHeight(layerList);
		return layerList;
	}

	// Every layer is added at index 0, so the list ends up reversed. If addAt(0, ...) puts the
	// layer in front, view-filling A and B give [B, A], and then non-filling C and D give [D, C,
	// B, A]. Non-filling layers therefore come first.
	LayerList layerList = new LayerList();
	for (Layer layer : getViewportLayers()) {
		if (layer.isViewFilling()) {
			layerList.addAt(0, layer);
		}
	}
	for (Layer layer : getViewportLayers()) {
		if (!layer.isViewFilling()) {
			layerList.addAt(0, layer);
		}
	}
	// Ground height is applied on both paths, so factory-built lists get it too.
	applyGroundHeight(layerList);
	return layerList;
}

@Override
public final void actionPerformed(ActionEvent e) {

	if (e.getSource() == panMenuItem) {

		// popupPoint is set only by showContextMenu. Before any menu has been shown it is null and
		// Pan does nothing.
		Point point	= popupPoint;
		if (point != null) {

			// The projection turns the clicked pixel into pan and tilt angles, and the view turns
			// toward them while keeping its current FOV.
			ViewProjection viewProj	= viewComponent.getDisplayViewProjection();
			double pan	= viewProj.getPanAt(point.x, point.y);
			double tilt	= viewProj.getTiltAt(point.x, point.y);

			setViewAngles(pan, tilt, 1.0 * getViewFOV());
		}
	}
	if (e.getSource() == this.zoomInMenuItem) {
		// Zooms four steps; the sign sets the direction, so -4 zooms out.
		GestureZoomWheel.zoom(this, 4, false);
	}
	if (e.getSource() == this.zoomOutMenuItem) {
		GestureZoomWheel.zoom(this, -4, false);
	}
}

public final void setStopMenuItem(JMenuItem stopMenuItem) {
	this.stopMenuItem	= stopMenuItem;
}

/**
 * Matches items by action command. A null item removes the first match and returns. A non-null
 * item is added only when no entry has that command, so an existing match is never replaced. For
 * example, with "x" present and a non-null item, nothing changes.
 */
public final void checkPopupMenuItem(String name, ViewerMenuItem item) {

	boolean found = false;
	for (int i = 0 ; i < popupMenuItems.size() ; i++) {

		ViewerMenuItem	viewerMenuItem	= popupMenuItems.get(i);
		JMenuItem		menuItem		= viewerMenuItem.getMenuItem();
		String			command			= menuItem.getActionCommand();

		if ((command != null) && command.equals(name)) {
			found = true;

			if (item == null) {
				popupMenuItems.remove(i);
				return;
			}
		}
	}

	if (!found) {
		if (item != null) {
			popupMenuItems.add(item);
		}
	}
}

public final void addPopupMenuItem(ViewerMenuItem item) {
	// No duplicate check, unlike checkPopupMenuItem.
	popupMenuItems.add(item);
}
public final void removePopupMenuItem(ViewerMenuItem item) {
	popupMenuItems.remove(item);
}

public final void addLastPopupMenuItem(ViewerMenuItem item) {
	lastPopupMenuItems.add(item);
}
public final void removeLastPopupMenuItem(ViewerMenuItem item) {
	lastPopupMenuItems.remove(item);
}

public final void setOnlyAddedPopupMenuItems(boolean onlyAddedPopupMenuItems) {
	this.onlyAddedPopupMenuItems = onlyAddedPopupMenuItems;
}

public final JPopupMenu getPopupMenu() {
	return this.popupMenu;
}
public final MouseEvent getPopupMouseEvent() {
	return this.popupMouseEvent;
}

/**
 * The popup is created once, then cleared and refilled on each call. Full-mode order is: stop
 * item, Pan, popupMenuItems, data type layer actions, viewport function entries,
 * lastPopupMenuItems, then the view component's own entries.
 */
public final void showContextMenu(MouseEvent evt) {

	popupMouseEvent = evt;

	 if (popupMenu == null) {
		 popupMenu = OrbitComponents.createPopupMenu();
	 }
	 if (!onlyAddedPopupMenuItems) {
		 JPopupMenu popup = popupMenu;
		 int x			= evt.getX();
		 int y			= evt.getY();

		 // Without a view position, Pan and every registered item are disabled.
		 boolean hasPosition = hasViewPosition();

		 popup.removeAll();

		 if (stopMenuItem != null) {
			 popup.add(stopMenuItem);
		 }
		 panMenuItem.setEnabled(hasPosition);
		 popup.add(panMenuItem);

		 // Uses the cursor's current position, or computes one from the click. Items without the
		 // always_enabled property need this to be non-null.
		 ViewCursorPosition position = getViewCursor().getCurrentPosition();
		 if (position == null) {
			 position	= getViewCursor().calculatePosition(x, y);
		 }
		 for (ViewerMenuItem viewerMenuItem : this.popupMenuItems) {

			 JMenuItem menuItem = viewerMenuItem.getMenuItem();
			 if (menuItem.isVisible()) {

				 // For example, with a position, an enabled item, no always_enabled property and a
				 // null cursor position, the item is disabled.
				 if (hasPosition && viewerMenuItem.isEnabled()) {

					 Object object = menuItem.getClientProperty("always_enabled");
					 if (object != null) {
						 menuItem.setEnabled(true);
					 }
					 else {
						 menuItem.setEnabled(position != null);
					 }
				 }
				 else {
					 menuItem.setEnabled(false);
				 }

				 popup.add(menuItem);
			 }
		 }

		 // Add actions from every dataTypeLayer
		 ArrayList<Layer> layers = getViewportLayers();
		 for (Layer layer : layers) {
			 if (layer.isDataTypeLayer()) {
				 layer.getDataType().addLayerActions(layer, popup);
			 }
		 }

		 // Add viewport function options
		 if (viewFunctionManager != null) {
			 ViewportFunctionGroup[] groups	= viewFunctionManager.list();
			 // Groups are walked from last to first; functions within each group keep their order.
			 for (int i = groups.length - 1 ; i >= 0 ; i--) {
				 ViewportFunction[] functions	= groups[i].getFunctions();
				 int length = functions.length;
				 for (int j = 0 ; j < length ; j++) {
					 ViewportFunction function = functions[j];
					 if (function.isVisibleInPopup()) {
						 function.addToPopup(popup);
					 }
				 }
			 }
		 }

 		for (ViewerMenuItem viewerMenuItem : this.lastPopupMenuItems) {
 			JMenuItem	menuItem	= viewerMenuItem.getMenuItem();
 			if (menuItem.isVisible()) {

 				// Same enabling rules as popupMenuItems above.
 				if (hasPosition && viewerMenuItem.isEnabled()) {
 					Object object = menuItem.getClientProperty("always_enabled");
 					if (object != null) {
 						menuItem.setEnabled(true);
 					}
 					else {
 						menuItem.setEnabled(position != null);
 					}
 				}
 				else {
 					menuItem.setEnabled(false);
 				}
 				popup.add(menuItem);
 			}
		}

		// Add other viewport options
		viewComponent.addToViewPopup(popup);
	}
	else {
		// Reduced mode: no stop or Pan item, no position checks, and each item's own enabled flag
		// is used directly.
		JPopupMenu popup = popupMenu;

		popup.removeAll();

		for (ViewerMenuItem viewerMenuItem : this.popupMenuItems) {
			JMenuItem menuItem = viewerMenuItem.getMenuItem();
			if (menuItem.isVisible()) {
				menuItem.setEnabled(viewerMenuItem.isEnabled());
				popup.add(menuItem);
			}
		}
		for (ViewerMenuItem viewerMenuItem : this.lastPopupMenuItems) {
			JMenuItem menuItem = viewerMenuItem.getMenuItem();
			if (menuItem.isVisible()) {
				menuItem.setEnabled(viewerMenuItem.isEnabled());
				popup.add(menuItem);
			}
		}
	}
	// Recorded before showing so that a later Pan choice uses this click.
	popupPoint = new Point(evt.getX(), evt.getY());

	popupMenu.show(viewComponent.getComponent(), evt.getX(), evt.getY());
}

/**
 * Collects each layer's bounds in that layer's own CRS, without transforming. A layer is skipped
 * with a message when its dataset is missing, when the dataset uses remote resources and
 * skipRemote is set, when there is no CRS, or when there are no bounds. An exception is logged for
 * that layer only, and the loop goes on.
 */
public final ArrayList<CRSSpatialBounds> getLayerDataBounds(ArrayList<Layer> layers, boolean skipRemote) {
	ArrayList<CRSSpatialBounds> bounds = new ArrayList<CRSSpatialBounds>();

	for (Layer layer : layers) {
		try {
			if (layer instanceof DataSetLayer) {

				DataSet dataSet = layer.getDataSet();
				if (dataSet == null) {
					dataSet	= getOrbitClient().findDataSet(layer.getDataSetName());
				}
				if (dataSet == null) {
					Message.printWarning("Viewer", "Dataset '" + layer.getDataSetName() + "' not found");
					continue;
				}
				if (skipRemote && dataSet.getDataSetDescription().getUsesRemoteResources()) {
					Message.printWarning("Viewer", "Dataset '" + layer.getDataSetName() + "' is online resource");
					continue;
				}

				String crs = dataSet.getDataSetDescription().getCRS();
				if (crs == null) {
					Message.print("Viewer", "Dataset '" + dataSet.getDataSetName() + "' has no CRS");
					continue;
				}

				SpatialBounds b = dataSet.getBounds();
				if (b == null) {
					Message.print("Viewer", "Dataset '" + dataSet.getDataSetName() + "' has no spatial bounds");
				}
				else {
					bounds.add(new CRSSpatialBounds(crs, b));
				}
			}
			else if (layer instanceof ModelLayer) {

				DataSet dataSet	= layer.getDataSet();
				if (dataSet == null) {
					dataSet	= getOrbitClient().findDataSet(layer.getDataSetName());
				}
				if (dataSet == null) {
					Message.printWarning("Viewer", "Dataset '" + layer.getDataSetName() + "' not found");
					continue;
				}
				if (skipRemote && dataSet.getDataSetDescription().getUsesRemoteResources()) {
					Message.printWarning("Viewer", "Dataset '" + layer.getDataSetName() + "' is online resource");
					continue;
				}

				// Model layers use the bounds of their own model id rather than the whole dataset.
				long	modelID	= ((ModelLayer) layer).getModelId();

				String crs = dataSet.getDataSetDescription().getCRS();
				if (crs == null) {
					Message.print("Viewer", "Dataset '" + dataSet.getDataSetName() + "' has no CRS");
					continue;
				}

				SpatialBounds b = dataSet.getModelBounds(modelID);
				if (b == null) {
					Message.print("Viewer", "Dataset '" + dataSet.getDataSetName() + "' model has no spatial bounds");
				}
				else {
					bounds.add(new CRSSpatialBounds(crs, b));
				}
			}
			else if (layer instanceof DataTypeLayer) {

				DataType dataType = ((DataTypeLayer) layer).getDataType();
				// A layer with no data type is skipped without any message.
				if (dataType == null) {
					continue;
				}

				String crs = dataType.getCRS();
				if (crs == null) {
					Message.print("Viewer", "Datatype '" + dataType.getLocation() + "' has no CRS");
					continue;
				}
				SpatialBounds b	= dataType.getSpatialBounds();
				if (b == null) {
					Message.print("Viewer", "Datatype '" + dataType.getLocation() + "' has no spatial bounds");
				}
				else {
					bounds.add(new CRSSpatialBounds(crs, b));
				}
			}
			else {
				Message.printWarning("Viewer", "Unknown layer type " + layer.getClass().getName() + " to get viewer data bounds");
			}
		} catch (Exception e) {
			Message.printError("Viewer", e, "Error while getting bounds of " + layer);
		}
	}
	return bounds;
}

@Override
public final ArrayList<CRSSpatialBounds> getLayerDataBounds() {

	// Superclass bounds take precedence. Viewport layers are used only when it returns none, and
	// then remote datasets are skipped.
	ArrayList<CRSSpatialBounds> bounds = super.getLayerDataBounds();
	if (bounds.size() > 0) {
		return bounds;
	}
	else {
		bounds.addAll(getLayerDataBounds(getViewportLayers(), true));
	}
	return bounds;
}

/**
 * Returns empty bounds when there is no view CRS or no layer bounds. Otherwise each layer's bounds
 * are transformed to the view CRS and merged. Unlike getLayerDataBounds(), remote datasets are
 * included here.
 */
public final SpatialBounds getDataBounds(ArrayList<Layer> layers) {

	if (viewCRS == null) {
		return new SpatialBounds();
	}
	ArrayList<CRSSpatialBounds> layerBounds = getLayerDataBounds(layers, false);
	if (layerBounds.size() == 0) {
		return new SpatialBounds();
	}

	SpatialBounds bounds = new SpatialBounds();

	for (CRSSpatialBounds layerBound : layerBounds) {
		CRSSpatialBounds crsBounds = layerBound.transformTo(viewCRS);
		bounds.add(crsBounds.getBounds());
	}

	return bounds;
}

public final SpatialBounds getDataBounds() {
	return getDataBounds(getViewportLayers());
}

/**
 * True when any model definition's coordinate model has a "z" component. An error is logged and
 * counted as having no z.
 */
private static boolean hasZComponent(DataSet dataSet) {
	try {
		ModelDefinition[] modelDefs	= dataSet.getModelDefinitions();
		for (ModelDefinition modelDef : modelDefs) {
			if (modelDef.getCoordinateModel().hasComponent("z")) {
				return true;
			}
		}
	}
	catch (Exception e) {
		Message.printError("Viewer", e, "Error while checking for z");
	}
	return false;
}

@Override
public final Double getGroundHeight() {
	return groundHeight;
}

/**
 * Does nothing when groundHeight is null. Otherwise one shared horizontal Z model is given to each
 * layer whose attached dataset has no z. For example, with one layer with z, one without and one
 * with no dataset, count is 1. Datasets are not looked up by name here.
 */
private void applyGroundHeight(LayerList layerList) {

	if (groundHeight == null) {
		return;
	}

	ZModelHorizontal	groundHeightModel	= new ZModelHorizontal(groundHeight);

	int count	= 0;
	for (Layer layer : layerList.getList()) {
		DataSet	dataSet	= layer.getDataSet();
		if (dataSet != null) {
			if (!hasZComponent(dataSet)) {
				layer.setZModel(groundHeightModel);
				count++;
			}
		}
	}
	Message.print("Viewer", "Using ground height " + groundHeight + " for " + count + " 2D layers");
}

/**	Find a hotspot if any located at the specified mouse position.
 */
public final DisplayHotspot findHotspot(int x, int y) {

	if (getViewComponent() == null) {
		return null;
	}
	// Overlay hotspots are checked first and win over buffer hotspots.
	DisplayHotspot hotspot = getViewComponent().getViewOverlayHotspotList().find(x, y);
	if (hotspot != null) {
		return hotspot;
	}

	DisplayBuffer displayBuffer = getViewComponent().getDisplayBuffer();

	if (displayBuffer instanceof DisplayBufferMono) {

		DisplayBufferMono displayBufferMono = (DisplayBufferMono) displayBuffer;
		return displayBufferMono.getViewBuffer().getHotspotList().find(x, y);
	}
	else if (displayBuffer instanceof DisplayBufferStereo) {

		DisplayBufferStereo displayBufferStereo = (DisplayBufferStereo) displayBuffer;
		// In stereo only the left-eye buffer is searched; any other buffer type gives null.
		return displayBufferStereo.getLeftViewBuffer().getHotspotList().find(x, y);
	}
	else {
		return null;
	}
}

public final DisplayHotspot findHotspot(Point point) {

	// Returns null for a null point instead of failing.
	if (point == null) {
		return null;
	}
	return findHotspot(point.x, point.y);
}

@Override
public final DisplayHotspot findHotspot(MouseEvent event) {

	// Returns null for a null event, then delegates with the event's coordinates.
	if (event == null) {
		return null;
	}
	return findHotspot(event.getX(), event.getY());
}

} // end Viewer
