package com.torvibex.orbitx.uif.viewport.standard;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.filter.ObjectFilter;
import com.torvibex.orbit.core.filter.ext.CombinedObjectFilter;
import com.torvibex.orbit.core.filter.ext.DataSetNameFilter;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.layer.DataSetLayer;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.tool.spatial.area.Areas;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.dataseteditor.handles.HandleBoxManager;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.MouseDragBox;
import com.torvibex.orbitx.uif.util.MouseDragCircle;
import com.torvibex.orbitx.uif.util.MouseDragLine;
import com.torvibex.orbitx.uif.util.MouseDragMove;
import com.torvibex.orbitx.uif.util.PathEditorWidget;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.cursor.CursorFactory;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * A selection fuction class. This class manages selection of objects in the
 * client workspace. There is support for selection by box, selection by line,
 * selection by circle, selection by irregular area and display hotspots.
 */
public final class SelectFunction extends AbstractFunction implements HandleBoxManager.DefaultFunction, DataSetList.Listener,
PathEditorWidget.Listener, ViewportFunction, ToolAction.Listener, MouseListener, MouseMotionListener {
	/** The preset name of this function type */
	public static final String NAME = "Select";
	/** This selection type means: visible datasets */
	public static final int VISIBLE_DATASETS = 0;
	/** This selection type means: the active (current) dataset */
	public static final int ACTIVE_DATASET = 1;
	/** This selection type means: all visible and invisible datasets */
	public static final int ALL_DATASETS = 2;
	/** This selection method means: selection using a rectangle */
	public static final int RECTANGLE = 0x0000;
	/** This selection method means: selection using a line */
	public static final int LINE = 0x0001;
	/** This selection method means: selection using a circle */
	public static final int CIRCLE = 0x0002;
	/** This selection method means: selection using an irregular area */
	public static final int AREA = 0x0003;
	/** Pending state of the area selection (not used) */
	private int pendingState = 0;
	/** The group of viewport functions this one belongs to */
	private ViewportFunctionGroup group;
	/** The viewport client component that is supported */
	private I_ViewportComponent viewportComponent;
	/** The dataset list in the viewport */
	private DataSetList dataSetList;
	/** The selection cursor */
	private Cursor selectCursor;
	/** The hotspot cursor */
	private Cursor hotspotCursor;
	/** The selection color */
	private Color color;
	/** The selection filter */
	private int selectionFilter;
	/** A flag indicating, whether the selection method is limited to objects
	 * from selectable data sets (or all visible layers) */
	private boolean limitToSelectables;
	/** The activate selection action */
	private ToolAction selectAction;
	/** The line selection action */
	private ToolAction lineAction;
	/** The rectangle selection action */
	private ToolAction rectangleAction;
	/** The circle selection action */
	private ToolAction circleAction;
	/** The area selection action */
	private ToolAction areaAction;
	/** The clear selection action */
	private ToolAction clearAction;
	/** The hotspot popup action */
	private ToolAction popupAction;
	/** The selection mode */
	private int selectionMode;
	/** The mouse drag box seleciton widget */
	private MouseDragBox boxDrag;
	/** The mouse drag line selection widget */
	private MouseDragLine lineDrag;
	/** The mouse drag circle selection widget */
	private MouseDragCircle circleDrag;
	/** The mouse drag widget for panning with the right mouse button */
	private MouseDragMove moveDrag;
	/** A flag indicating, whether selections always add to the current selection */
	private boolean stickyControlKey;
	/** A data set set at runtime to restrict selection to */
	private I_DataSet activeDataSet;
	/** An array of data sets set at runtime to restric selection to */
	private I_DataSet[] activeDataSets;
	/** The listeners of this selection function */
	private ArrayList<SelectFunctionListener> listeners;
	/** The currently selected path */
	private SPath selectionPath;
	/** The fence path editor widget */
	private PathEditorWidget areaEditor;
	/** A flag indicating whether default stuff on popup is allowed */
	private boolean defaultPopupAllowed;
	
	/**
	 * Create a select fuction. The selection color will be dark blue.
	 * <p>This class will register as mouse listener and data set listener to the
	 * workspace and viewport components.
	 * @param group - group of viewport functions this one belongs to
	 * @param viewportComponent - the supported viewport client component
	 * @param dataSetList - the data sets list
	 * @param selectCursor - the cursor that indicates selection (optional and
	 * can be null)
	 * @param color - the color of the selection
	 */
	public SelectFunction(ViewportFunctionGroup group,
			I_ViewportComponent viewportComponent,
			DataSetList dataSetList, Cursor selectCursor, Color color) {
		// Set data members
		this.group = group;
		this.viewportComponent = viewportComponent;
		this.dataSetList = dataSetList;
		this.selectCursor = selectCursor;
		// A null colour falls back to dark blue; setColor applies the same rule again below.
		this.color = color == null ? Color.blue.darker() : color;
		// Set cursor
		if (this.selectCursor == null) {
			// The cursor factory is used only when the caller passes no cursor.
			this.selectCursor = CursorFactory.create("function.select.cursor");
		}
		hotspotCursor = new Cursor(Cursor.HAND_CURSOR);
		// Create actions
		this.selectAction = ToolActionFactory.create("", "function.select.activate", this);
		lineAction = ToolActionFactory.create("", "function.select.line", this);
		rectangleAction = ToolActionFactory.create("", "function.select.rectangle", this);
		circleAction = ToolActionFactory.create("", "function.select.circle", this);
		areaAction = ToolActionFactory.create("", "function.select.area", this);
		clearAction = ToolActionFactory.create("", "function.select.clear", this);
		popupAction = ToolActionFactory.create("", "function.select.popup", this);
		// Construct drawing structures
		boxDrag = new MouseDragBox(this.viewportComponent, this.color,
				new BasicStroke(2f), true);
		lineDrag = new MouseDragLine(this.viewportComponent, this.color,
				new BasicStroke(2f), false);
		circleDrag = new MouseDragCircle(this.viewportComponent, this.color,
				new BasicStroke(2f), true);
		moveDrag = new MouseDragMove(this.viewportComponent);
		// Construct listeners
		listeners = new ArrayList<SelectFunctionListener>();
		// Set defaults for options
		selectionFilter = VISIBLE_DATASETS;
		selectionMode = RECTANGLE;
		// Listen for mouse movements and mouse actions
		this.viewportComponent.getComponent().addMouseListener(this);
		this.viewportComponent.getComponent().addMouseMotionListener(this);
		// Register as listener at the data set list
		if (this.dataSetList != null) {
			this.dataSetList.addListener(this);
		}
		// Apply the selection color to the drag widgets
		setColor(color);
	}

	/** Get the action that activates this function */
	public final ToolAction getAction() { return selectAction; }
	/** Get the line selection action */
	public final ToolAction getLineAction() { return lineAction; }
	/** Get the rectangle selection action */
	public final ToolAction getRectangleAction() { return rectangleAction; }
	/** Get the circle selection action */
	public final ToolAction getCircleAction() { return circleAction; }
	/** Get the area selection action */
	public final ToolAction getAreaAction() { return areaAction; }
	/** Get the clear selection action */
	public final ToolAction getClearAction() { return clearAction; }
	
	/** Enable/disable actions */
	private void refreshActions() {
		// Calculate
		boolean enableSelect = false;
		boolean enableClear = false;
		// An unknown filter value leaves every action disabled.
		if (selectionFilter == VISIBLE_DATASETS) {
			enableClear = enableSelect = dataSetList != null &&
			dataSetList.getVisibleDataSetCount() > 0;
		}
		else if (selectionFilter == ACTIVE_DATASET) {
			enableClear = enableSelect = dataSetList != null &&
			dataSetList.getSelected() != null;
		}
		else if (selectionFilter == ALL_DATASETS) {
			enableClear = enableSelect = true;
		}
		// Update
		selectAction.setEnabled(enableSelect);
		lineAction.setEnabled(enableSelect);
		rectangleAction.setEnabled(enableSelect);
		circleAction.setEnabled(enableSelect);
		areaAction.setEnabled(enableSelect);
		clearAction.setEnabled(enableClear);
	}

	/** Get the selection type */
	public final int getSelectionFilter() { return selectionFilter; }
	/** Set the selection type (VISIBLE_DATASETS/ACTIVE_DATASET/ALL_DATASETS) */
	public final void setSelectionFilter(int selectionFilter) {
		this.selectionFilter = selectionFilter;
		refreshActions();
	}
	
	/** Get the selection colour */
	public final Color getColor() { return color; }
	/** Set the selection colour */
	public final void setColor(Color color) {
		this.color = color == null ? Color.blue.darker() : color;
		boxDrag.setColor(this.color);
		lineDrag.setColor(this.color);
		circleDrag.setColor(this.color);
	}
	
	/** Get the selection mode */
	public final int getSelectionMode() { return selectionMode; }
	/** Get the last selection path */
	public final SPath getSelectionPath() { return selectionPath; }
	/** Set the selection mode */
	public final void setSelectionMode(int selectionMode) { this.selectionMode = selectionMode; }
	/** Get the 'selection behaviour' when the control key is pressed */
	public final boolean isStickyControlKey() { return stickyControlKey; }
	/** Set the 'selection behaviour' when the control key is pressed */
	public final void setStickyControlKey(boolean stickyControlKey) { this.stickyControlKey = stickyControlKey; }

	/** See {@link ViewportFunction#getGroup()} */
	@Override
	public final ViewportFunctionGroup getGroup() { return group; }
	/** See {@link ViewportFunction#getName()} */
	@Override
	public final String getName() { return NAME; }
	/** See {@link ViewportFunction#getDisplayName()} */
	@Override
	public final String getDisplayName() { return selectAction.getLabel(); }
	/** See {@link ViewportFunction#getDisplayIcon()} */
	@Override
	public final Image getDisplayIcon() { return getDisplayIcon(selectAction); }
	/** See {@link ViewportFunction#addToToolBar(JToolBar)} */
	@Override
	public final void addToToolBar(JToolBar bar) {
		bar.add(selectAction.createButton());
		bar.add(clearAction.createButton());
	}
	/** See {@link ViewportFunction#addToPopup(JPopupMenu)} */
	@Override
	public final void addToPopup(JPopupMenu menu) { }
	/** See {@link HandleBoxManager.DefaultFunction#allowsDefaultPopup()} */
	@Override
	public final boolean allowsDefaultPopup() { return defaultPopupAllowed; }
	/** See {@link ViewportFunction#setEnabled(boolean)} */
	@Override
	public final void setEnabled(boolean enabled) {
		selectAction.setEnabled(enabled);
		clearAction.setEnabled(enabled);
		popupAction.setEnabled(enabled);
	}
	
	/** See {@link ViewportFunction#getActiveCursor()} */
	@Override
	public final Cursor getActiveCursor() {
		// The hotspot cursor takes priority whenever the group reports a display hotspot.
		if (group.hasDisplayHotspot()) {
			return hotspotCursor;
		} else {
			return selectCursor;
		}
	}

	/** See {@link ViewportFunction#setActiveCursor(Cursor)} */
	@Override
	public final void setActiveCursor(Cursor cursor) { selectCursor = cursor; }
	/** See {@link ViewportFunction#deactivate()} */
	@Override
	public final void deactivate() { }
	/** See {@link ViewportFunction#close()} */
	@Override
	public final void close() {
		viewportComponent.getComponent().removeMouseListener(this);
		viewportComponent.getComponent().removeMouseMotionListener(this);
		if (dataSetList != null) {
			dataSetList.removeListener(this);
		}
	}
	/** Handles the actions of this function */
	public final void actionPerformed(ToolAction action) {
		// Tool actions
		if (action == selectAction) {
			// Activating the function always resets the mode to rectangle.
			setSelectionMode(RECTANGLE);
			group.getManager().setActiveFunction(this);
		} else if (action == lineAction) {
			setSelectionMode(SelectFunction.LINE);
			group.getManager().setActiveFunction(this);
		} else if (action == rectangleAction) {
			setSelectionMode(SelectFunction.RECTANGLE);
			group.getManager().setActiveFunction(this);
		} else if (action == circleAction) {
			setSelectionMode(SelectFunction.CIRCLE);
			group.getManager().setActiveFunction(this);
		} else if (action == areaAction) {
			setSelectionMode(SelectFunction.AREA);
			if (areaEditor != null) {
				// Remove the widget
				group.getManager().getApplication().getDesktop().getViewportWidgetContainer().removeWidget(areaEditor);
				areaEditor = null;
			}
			areaEditor = selectArea(group.getManager().getApplication().getDesktop().getDataSetEditor());
			group.getManager().getApplication().getDesktop().getViewportWidgetContainer().addWidget(areaEditor);
		} else if (action == clearAction) {
			Message.print("SelectFunction", "Clearing selection");
			// An empty result that neither adds nor toggles tells listeners to replace the current
			// selection with nothing.
			notifyListeners(new ObjectWrapper[0], false, false);
		} else if (action == popupAction) {
			// Select objects at the location of the last popup menu
			Point p = group.getManager().getLastPopupMenuLocation();
			if (p != null) {
				// Objects at the popup location replace the current selection unless the sticky
				// key is set.
				selectObjects(p.x,p.y,false,false);
			}
		}
	}
	
	/** Create the object filter for the current selection filter (null means no filtering) */
	public final ObjectFilter createFilter() {
		// Note: because of both selection and display hotspots,
		// we put all filtering to here. For the selection actions
		// we could only filter on manager.isActiveFunction().
		if (selectionFilter == VISIBLE_DATASETS) {
			ArrayList names = new ArrayList();
			for (int dataSetIndex = 0; dataSetIndex < dataSetList.size(); dataSetIndex++) {
				DataSetItem dataSetItem = dataSetList.get(dataSetIndex);
				if (limitToSelectables) {
					if (dataSetItem.isVisible() && dataSetItem.isSelectable()) {
						names.add(new DataSetNameFilter(dataSetItem.getDataSetName()));
					}
				} else {
					if (dataSetItem.isVisible()) {
						names.add(new DataSetNameFilter(dataSetItem.getDataSetName()));
					}
				}
			}
			DataSetNameFilter[] filters = (DataSetNameFilter[])names.toArray(new DataSetNameFilter[0]);
			if (filters.length == 0) {
				// An empty list of visible datasets must still produce a filter, because null
				// means no filtering and would select objects from every dataset.
				return new DataSetNameFilter("<NONE>");
			} else {
				return new CombinedObjectFilter(2, filters);
			}
		} else if (selectionFilter == ACTIVE_DATASET) {
			// Precedence is the runtime array first, then the runtime single dataset, then the
			// list selection. getExternalDataSets and getSelectionDataSets follow the same order.
			if (activeDataSets != null) {
				DataSetNameFilter[] filters = new DataSetNameFilter[activeDataSets.length];
				for (int dataSetIndex = 0; dataSetIndex < filters.length; dataSetIndex++) {
					filters[dataSetIndex] = new DataSetNameFilter(activeDataSets[dataSetIndex].getDataSetName());
				}
				return new CombinedObjectFilter(2, filters);
			} else if (activeDataSet != null) {
				return new DataSetNameFilter(activeDataSet.getDataSetName());
			} else {
				DataSetListItem dataSetItem = dataSetList.getSelected();
				if (dataSetItem == null) {
					return new DataSetNameFilter("<NONE>");
				} else  {
					I_DataSet dataSet = dataSetItem.getDataSet();
					if (dataSet != null) {
						return new DataSetNameFilter(dataSetItem.getDataSet().getDataSetName());
					}
					return new DataSetNameFilter("<NONE>");
				}
			}
		} else if (selectionFilter == ALL_DATASETS) {
			// Null is returned on purpose: with no filter, objects from all datasets, visible or
			// not, are found.
			return null;
		}
		return null;
	}
	
	/** Get the active datasets if they come from another orbit client than the viewport (else null) */
	private I_DataSet[] getExternalDataSets() {
		// Only the active-dataset filter can route selection to datasets of another client.
		if (selectionFilter != ACTIVE_DATASET) {
			return null;
		} else if (activeDataSets != null) {
			// Only the first entry is checked, because setActiveDataSets rejects arrays that mix
			// orbit clients. An empty array takes the external branch and comes back empty, so the
			// selection methods notify listeners with no objects.
			if (activeDataSets.length > 0 && activeDataSets[0].getOrbitClient() == viewportComponent.getViewport().getOrbitClient()) {
				// The datasets come from our own client. The standard workspace selection mechanism can be used.
				return null;
			} else {
				Message.print("SelectFunction", "Using external datasets for object selection");
				return activeDataSets;
			}
		} else if (activeDataSet != null) {
			if (activeDataSet.getOrbitClient() == viewportComponent.getViewport().getOrbitClient()) {
				// The dataset comes from our own client. The standard workspace selection mechanism can be used.
				return null;
			} else {
				// The dataset comes from an external client.
				Message.print("SelectFunction", "Using external dataset for object selection");
				return new I_DataSet[] { activeDataSet };
			}
		}
		return null;
	}
	
	/**
	 * Select objects at a given position. The selection filter (all visible
	 * datasets or currently active dataset) is honoured. Select listeners
	 * will be notified, of the objects that were found.
	 * @param x - the x-position
	 * @param y - the y-position
	 * @param addToSelection - add objects to current selection (or override)
	 * @param toggleSelection - toggle selection state for objects
	 */
	public final void selectObjects(int x, int y, boolean addToSelection, boolean toggleSelection) {
		try {
			// Check if the viewport has a valid cosys
			ViewDefinition viewDefinition = viewportComponent.getViewport().getViewDefinition();
			// Without a valid system area, the method returns silently and no listener is
			// notified.
			if (!viewDefinition.hasSystemArea()) {
				return;
			}
			// Create the object filter
			I_DataSet[] externalDataSets = getExternalDataSets();
			ObjectFilter filter = createFilter();
			// Find the objects
			ObjectWrapper[] objects = null;
			if (externalDataSets != null) {
				// An empty external array leaves objects null, which becomes an empty result
				// below.
				if (externalDataSets.length > 0) {
					LayerList layerList = new LayerList();
					for (int dataSetIndex = 0; dataSetIndex < externalDataSets.length; dataSetIndex++) {
						DataSetLayer dataSetLayer = new DataSetLayer(externalDataSets[dataSetIndex]);
						layerList.add(dataSetLayer);
					}
					// The first dataset's client serves as provider for the whole layer list;
					// setActiveDataSets guarantees that all entries share it.
					I_OrbitClient provider = externalDataSets[0].getOrbitClient();
					ObjectHolder[] locationObjects = LayerList.findLocationObjects(provider, viewDefinition, layerList, x, y, filter);
					objects = ObjectWrapper.create(provider, layerList, locationObjects);
				}
			} else {
				I_Viewport viewport = viewportComponent.getViewport();
				ObjectHolder[] locationObjects = viewport.findObjects(x, y, filter);
				objects = ObjectWrapper.create(viewport.getOrbitClient(), viewport.getLayerList(), locationObjects);
			}
			// Listeners never receive null; an empty array stands for "nothing found".
			if (objects == null) {
				objects = new ObjectWrapper[0];
			}
			Message.print("SelectFunction", "Found " + objects.length + " objects for point selection");
			// Notify the listeners
			if (stickyControlKey) {
				addToSelection = true;
			}
			notifyListeners(objects, addToSelection, toggleSelection);
		} catch (Exception x2) {
			Message.printError("SelectFunction", x2, "Error while selecting objects");
		}
	}

	/**
	 * Select objects at a given system position. The selection filter (all visible
	 * datasets or currently active dataset) is honoured. Select listeners
	 * will be notified, of the objects that were found.
	 * @param sx - the system x-position
	 * @param sy - the system y-position
	 * @param addToSelection - add objects to current selection (or override)
	 * @param toggleSelection - toggle selection state for objects
	 */
	public final void selectObjectsSystem(double sx, double sy, boolean addToSelection, boolean toggleSelection) {
		try {
			// Check if the viewport has a valid cosys
			ViewDefinition viewDefinition = viewportComponent.getViewport().getViewDefinition();
			if (!viewDefinition.hasSystemArea()) {
				return;
			}
			// Transform to render space and select
			Point2D.Double p = new Point2D.Double(sx, sy);
			viewDefinition.getWorkSet().getSystemToRenderTransform().transform(p, p);
			// The fractional part is cut off here, whereas the mouse-event path rounds. For
			// example, 12.7 becomes 12 here but 13 there.
			selectObjects((int)p.x, (int)p.y, addToSelection, toggleSelection);
		} catch (Exception x2) {
			Message.printError("SelectFunction", x2, "Error while selecting objects");
		}
	}

	/**
	 * Select objects in a given area of the render space. The selection filter (all visible
	 * datasets or currently active dataset) is honoured. Select listeners
	 * will be notified, of the objects that were found.
	 * @param path - the render space area
	 * @param controlPath - optional path the found objects must overlap (can be null)
	 * @param addToSelection - add objects to current selection (or override)
	 * @param toggleSelection - toggle selection state for objects
	 */
	public final void selectObjects(SPath path,
			SPath controlPath,
			boolean addToSelection, boolean toggleSelection) {
		try {
			// Check if the viewport has a valid cosys
			ViewDefinition viewDefinition = viewportComponent.getViewport().getViewDefinition();
			if (!viewDefinition.hasSystemArea()) {
				return;
			}
			// Create the object filter
			I_DataSet[] externalDataSets = getExternalDataSets();
			ObjectFilter filter = createFilter();
			// Find the objects
			ObjectWrapper[] objects = null;
			if (externalDataSets != null) {
				if (externalDataSets.length > 0) {
					LayerList layerList = new LayerList();
					for (int dataSetIndex = 0; dataSetIndex < externalDataSets.length; dataSetIndex++) {
						DataSetLayer dataSetLayer = new DataSetLayer(externalDataSets[dataSetIndex]);
						layerList.add(dataSetLayer);
					}
					I_OrbitClient provider = externalDataSets[0].getOrbitClient();
					ObjectHolder[] areaObjects = LayerList.findAreaObjects(provider, viewDefinition, layerList, path, true, filter);
					objects = ObjectWrapper.create(provider, layerList, areaObjects);
				}
			} else {
				I_Viewport viewport = viewportComponent.getViewport();
				ObjectHolder[] areaObjects = viewport.findObjects(path, filter);
				objects = ObjectWrapper.create(viewport.getOrbitClient(), viewport.getLayerList(), areaObjects);
			}
			if (objects == null) {
				objects = new ObjectWrapper[0];
			}
			Message.print("SelectFunction", "Found " + objects.length + " objects for area selection");
			// Check for overlap
			if (controlPath != null) {
				ArrayList list = new ArrayList();
				for (int objectIndex = 0; objectIndex < objects.length; objectIndex++) {
					ObjectWrapper object = objects[objectIndex];
					// Transform the control path to the CRS of the object's dataset if needed
					CRSTransform candidateTransform = null;
					if (object.getDataSet() != null) {
						// A null result leaves the copy in the view CRS, the same as an object
						// without a dataset.
						candidateTransform = CRSTransform.isNeeded(viewDefinition.getCRS(), object.getDataSet().getDataSetDescription().getCRS());
					}	    
					// A fresh copy is made for every object because transform changes the path in
					// place. Reusing one copy would apply several CRS transforms cumulatively to
					// later objects.
					SPath copy = controlPath.copy(true);
					if (candidateTransform != null) {
						copy.transform(candidateTransform, false);
					}
					// Objects found by the area search are kept only if their geometry actually
					// overlaps the control path.
					if (Areas.hasOverlap(copy, new Area(copy), object.getModelDefinition().getSpatialGeometry(), object.getObject().getSpatialObject())) {
						list.add(object);
					}
				}
				objects = (ObjectWrapper[])list.toArray(new ObjectWrapper[0]);
				Message.print("SelectFunction", "Found " + objects.length + " objects after check overlap");	
			}
			// Notify the listeners
			if (stickyControlKey) {
				addToSelection = true;
			}
			notifyListeners(objects, addToSelection, toggleSelection);
		} catch (Exception x2) {
			Message.printError("SelectFunction", x2, "Error while selecting objects");
		}
	}

	/**
	 * Select objects in a given area of the system space. The selection filter (all visible
	 * datasets or currently active dataset) is honoured. Select listeners
	 * will be notified, of the objects that were found.
	 * @param systemPath - the system space area
	 * @param addToSelection - add objects to current selection (or override)
	 * @param toggleSelection - toggle selection state for objects
	 */
	public final void selectObjectsSystem(SPath systemPath,
			boolean addToSelection, boolean toggleSelection) {
		try {
			// Check if the viewport has a valid cosys
			ViewDefinition viewDefinition = viewportComponent.getViewport().getViewDefinition();
			if (!viewDefinition.hasSystemArea()) {
				return;
			}
			// Transform to render space and select
			SPath renderPath = systemPath.copy(true);
			// The path is given in system space and is transformed into render space before
			// searching.
			renderPath.transformAffine(viewDefinition.getWorkSet().getSystemToRenderTransform());
			// A null control path skips the overlap check.
			selectObjects(renderPath, null, addToSelection, toggleSelection);
		} catch (Exception x2) {
			Message.printError("SelectFunction", x2, "Error while selecting objects");
		}
	}

	/**
	 * Initiates an object selection, based on the position of a mouse event.
	 * Only the left mouse button will initiate object selection.
	 * @param e - the mouse event
	 */
	public final void selectObjects(MouseEvent e) {
		if (e.getButton() != MouseEvent.BUTTON1) {
			return;
		}
		Point2D.Double p = new Point2D.Double(e.getX(), e.getY());
		// Mouse positions are in component pixels and must be mapped into viewport render space
		// before searching.
		Point2D viewportPoint = viewportComponent.getComponentToViewportTransform().transform(p, null);
		// Control adds to the selection and shift toggles it. Coordinates are rounded, so 12.5
		// becomes 13.
		selectObjects((int)Math.round(viewportPoint.getX()), (int)Math.round(viewportPoint.getY()),
				e.isControlDown(), e.isShiftDown());
	}
	
	/** See {@link HandleBoxManager.DefaultFunction#doDefaultAction(HandleBoxManager, MouseEvent)} */
	@Override
	public final void doDefaultAction(HandleBoxManager handlesManager, MouseEvent e) {
		// Select objects at position of event
		selectObjects(e);
	}
	
	/** Create a closed path from 4 corners */
	private static SPath createRectanglePath(Point2D.Double[] corners) {
		SPath path = new SPath(CoordinateModel.CM_2D);
		// Exactly four corners are read. close() joins the last corner back to the first.
		for (int cornerIndex = 0; cornerIndex < 4; cornerIndex++) {
			Point2D.Double p = corners[cornerIndex];
			Coord2dDouble coord = new Coord2dDouble(p.x, p.y);
			if (cornerIndex == 0) {
				path.moveTo(coord);
			} else {
				path.lineTo(coord);
			}
		}
		path.close();
		return path;
	}
	
	/** See {@link MouseListener#mousePressed(MouseEvent)} */
	@Override
	public final void mousePressed(MouseEvent e) {
		// The listener stays registered for the lifetime of this object, so every handler must
		// ignore events while another function is active.
		if (!group.getManager().isActiveFunction(this)) {
			return;
		}
		// The right button pans in every selection mode and is checked before the left-button
		// test.
		if (SwingUtilities.isRightMouseButton(e)) {
			moveDrag.mousePressed(e);
			return;
		}
		if (e.getButton() != MouseEvent.BUTTON1) {
			return;
		}
		if (group.hasDisplayHotspot()) {
			return;
		}
		if (selectionMode == RECTANGLE) {
			boxDrag.mousePressed(e);
		} else if (selectionMode == LINE) {
			lineDrag.mousePressed(e);
		} else if (selectionMode == CIRCLE) {
			circleDrag.mousePressed(e);
		}
	}

	/** See {@link MouseListener#mouseReleased(MouseEvent)} */
	@Override
	public final void mouseReleased(MouseEvent e) {
		if (!group.getManager().isActiveFunction(this)) {
			return;
		}
		// This is reset on every release, including right-button releases, before any early
		// return.
		defaultPopupAllowed = true;
		if (SwingUtilities.isRightMouseButton(e)) {
			MouseDragMove.mouseReleasedPan(moveDrag, viewportComponent, e);
			return;
		}
		if (group.hasDisplayHotspot()) {
			return;
		}
		if (e.getButton() != MouseEvent.BUTTON1) {
			return;
		}
		// Get the rectangle
		int[] rect = null;
		if (selectionMode == RECTANGLE) {
			rect = boxDrag.mouseReleased(e);
		} else if (selectionMode == LINE) {
			rect = lineDrag.mouseReleased(e);
		} else if (selectionMode == CIRCLE) {
			rect = circleDrag.mouseReleased(e);
		}		
		// Area mode has no drag widget, so rect stays null and the release is ignored; area
		// selection goes through the path editor.
		if (rect == null) {
			return;
		}
		// A rectangle drag whose width or height is 3 pixels or less, or a line or circle drag
		// whose width and height are both 3 pixels or less, produces no area selection;
		// mouseClicked handles such presses as a point selection instead. For example, a box from
		// (10,10) to (50,12) has h = 2 and is ignored here.
		int w = rect[2] - rect[0]; int h = rect[3] - rect[1];
		if (selectionMode == RECTANGLE ? (Math.abs(w) <= 3 || Math.abs(h) <= 3)
				: (Math.abs(w) <= 3 && Math.abs(h) <= 3)) {
			return;
		}
		// Without a component-to-viewport transform, no render-space path can be built, so nothing
		// is selected.
		AffineTransform trans = viewportComponent.getComponentToViewportTransform();
		if (trans == null) {
			return;
		}
		// Transform to render space
		Point2D.Double min = new Point2D.Double(rect[0], rect[1]);
		trans.transform(min, min);
		Point2D.Double max = new Point2D.Double(rect[2], rect[3]);
		trans.transform(max, max);
		// Create a path
		CursorManager.setBusyCursor();
		SPath spath = null;
		if (selectionMode == RECTANGLE) {
			// The corners follow the drag direction, so max may be smaller than min. The four
			// points still form the same closed rectangle.
			spath = createRectanglePath(new Point2D.Double[] {
					new Point2D.Double(min.x, min.y), new Point2D.Double(max.x, min.y),
					new Point2D.Double(max.x, max.y), new Point2D.Double(min.x, max.y)
			});
		} else if (selectionMode == LINE) {
			// A line has no area, so it is widened into a band running from one unit above the
			// segment to one unit below it. For example, a drag from (0,0) to (10,5) yields
			// corners (0,-1), (10,4), (10,6) and (0,1).
			spath = createRectanglePath(new Point2D.Double[] {
					new Point2D.Double(min.x, min.y-1), new Point2D.Double(max.x, max.y-1),
					new Point2D.Double(max.x, max.y+1), new Point2D.Double(min.x, min.y+1)
			});
		} else if (selectionMode == CIRCLE) {
			// Create the circle as an arc around the start point
			Point2D.Double[] corners = new Point2D.Double[] { min, max };
	    	SPath arcPath = new SPath(CoordinateModel.CM_2D);
	    	Point2D.Double cp1 = corners[0];
	    	Point2D.Double cp2 = corners[1];
	    	Point2D.Double p1 = new Point2D.Double();
	    	// p1 is cp2 mirrored through cp1, so cp1 (the drag start) is the centre and the
	    	// release point lies on the rim. For example, cp1 = (10,10) and cp2 = (13,14) give p1
	    	// = (7,6), the point diametrically opposite the release point.
	    	p1.x = cp2.x + 2 * (cp1.x - cp2.x);
	    	p1.y = cp2.y + 2 * (cp1.y - cp2.y);
	    	// The arc starts at the release point, passes the opposite point and returns to the
	    	// release point, so the path encloses the whole circle rather than half of it.
	    	arcPath.moveTo(new Coord2dDouble(cp2.x, cp2.y));
	    	arcPath.arcTo(new Coord2dDouble(p1.x, p1.y),
	    			new Coord2dDouble(cp2.x, cp2.y));
	    	spath = arcPath;
		}
		// Select the objects in this area
		if (spath != null) {
			selectObjects(spath, null, e.isControlDown(), e.isShiftDown());
		}
		// The stored path is in render space and only changes after a drag that is large enough.
		selectionPath = spath;
		CursorManager.clearBusyCursor();
	}

	/** See {@link MouseListener#mouseClicked(MouseEvent)} */
	@Override
	public final void mouseClicked(MouseEvent e) {
		if (!group.getManager().isActiveFunction(this)) {
			return;
		}
		// While a display hotspot is under the pointer, a click goes to the hotspot instead of
		// selecting.
		if (group.hasDisplayHotspot()) {
			group.doClickDisplayHotspot();
			return;
		}
		// Area mode is excluded; a click there does not start a point selection.
		if (selectionMode == RECTANGLE || selectionMode == LINE || selectionMode == CIRCLE) {
			CursorManager.setBusyCursor();
			selectObjects(e);
			CursorManager.clearBusyCursor();
		}
	}

	/** See {@link MouseListener#mouseEntered(MouseEvent)} */
	@Override
	public final void mouseEntered(MouseEvent e) { }

	/** See {@link MouseListener#mouseExited(MouseEvent)} */
	@Override
	public final void mouseExited(MouseEvent e) {
		if (!group.getManager().isActiveFunction(this)) {
			return;
		}
		group.findDisplayHotspot(null);
	}

	/** See {@link MouseMotionListener#mouseMoved(MouseEvent)} */
	@Override
	public final void mouseMoved(MouseEvent e) {
		// This is set before the active-function check, so moving the mouse re-allows the default
		// popup even while this function is inactive.
		defaultPopupAllowed = true;
		if (!group.getManager().isActiveFunction(this)) {
			return;
		}
		group.findDisplayHotspot(e);
	}

	/** See {@link MouseMotionListener#mouseDragged(MouseEvent)} */
	@Override
	public final void mouseDragged(MouseEvent e) {
		if (!group.getManager().isActiveFunction(this)) {
			return;
		}
		// Suppress a default action after dragging the mouse
		defaultPopupAllowed = false;
		group.findDisplayHotspot(null);
		if (SwingUtilities.isRightMouseButton(e)) {
			moveDrag.mouseDragged(e);
			return;
		}
		if (selectionMode == RECTANGLE) {
			boxDrag.mouseDragged(e);
		} else if (selectionMode == LINE) {
			lineDrag.mouseDragged(e);
		} else if (selectionMode == CIRCLE) {
			circleDrag.mouseDragged(e);
		}
	}

	/**
	 * Starts the area selection by creating a path editor widget.
	 * @param dataSetEditor - the dataset editor of the desktop
	 */
	public final PathEditorWidget selectArea(DataSetEditor dataSetEditor) {
		try {
			// Check arguments
			if (dataSetEditor == null) {
				Message.printError("SelectFunction", "The dataset editor of the UIF desktop is null");
				return null;
			}
			// The listener passed here is this object, so finishedPathEditing or
			// cancelledPathEditing receives the result.
			return new PathEditorWidget(dataSetEditor, this, null);
			
		} catch (Exception x2) {
			// A failure is logged and null is returned; no exception reaches the caller.
			Message.printError("SelectFunction", x2, "Error while starting path editor");
			return null;
		}
	}

	/** See {@link PathEditorWidget.Listener#finishedPathEditing(SPath)} */
	@Override
	public final void finishedPathEditing(SPath spath) {
		// A null path, which also arrives from cancelledPathEditing, does nothing and leaves the
		// current selection unchanged.
		if (spath == null) {
			return;
		}
		// Dispatch the object selection
		CursorManager.setBusyCursor();
		try {
			// Check if the viewport has a valid cosys
			ViewDefinition viewDefinition = viewportComponent.getViewport().getViewDefinition();
			if (!viewDefinition.hasSystemArea()) {
				// This return still passes through the finally block, so the busy cursor is
				// cleared.
				return;
			}
			// Transform the path to render space
			SPath renderPath = spath.copy(true);
			// The edited path is in system space. It is copied before transforming so the editor's
			// path is left unchanged.
			renderPath.transformAffine(viewDefinition.getWorkSet().getSystemToRenderTransform());
			// Create the object filter
			ObjectFilter filter = createFilter();
			// Find the objects
			ObjectWrapper[] objects = null;
			I_Viewport viewport = viewportComponent.getViewport();
			objects = ObjectWrapper.create(viewport.getOrbitClient(), viewport.getLayerList(), viewport.findObjects(renderPath, filter));
			if (objects == null) {
				objects = new ObjectWrapper[0];
			}
			Message.print("SelectFunction", "Found " + objects.length + " objects for path selection");
			// Notify
			boolean addToSelection = false;
			if (stickyControlKey) {
				addToSelection = true;
			}
			// Path selection never toggles; it either replaces the selection or, with the sticky
			// key set, adds to it.
			notifyListeners(objects, addToSelection, false);
		} catch (Exception x2) {
			Message.printError("SelectFunction", x2, "Error while processing selection path");
		} finally {
			CursorManager.clearBusyCursor();
		}
	}

	/** Remove created graphics (handles) */
	@Override
	public final void removeFence() {
	}
	
	/** See {@link PathEditorWidget.Listener#cancelledPathEditing()} */
	@Override
	public final void cancelledPathEditing() {
		finishedPathEditing(null);
	}
	
	/** See {@link DataSetList.Listener#changedSelectedItem(DataSetList, DataSetListItem)} */
	@Override
	public final void changedSelectedItem(DataSetList list,
			DataSetListItem item) {
		refreshActions();
	}
	
	/** See {@link DataSetList.Listener#changedRecordableItem(DataSetList, DataSetListItem)} */
	@Override
	public final void changedRecordableItem(DataSetList list,
			DataSetListItem item) { }
	/** See {@link DataSetList.Listener#changedPrimaryItem(DataSetList, DataSetListItem)} */
	@Override
	public final void changedPrimaryItem(DataSetList list,
			DataSetListItem item) { }
	/** See {@link DataSetList.Listener#changedItem(DataSetList, int, DataSetListItem)} */
	@Override
	public final void changedItem(DataSetList list, int index,
			DataSetListItem item) {
		if (index == DataSetList.ITEM_VISIBILITY_CHANGED) {
			refreshActions();
		}
	}
	/** See {@link DataSetList.Listener#moved(DataSetList, DataSetListItem)} */
	@Override
	public final void moved(DataSetList list, DataSetListItem item) { }
	/** See {@link DataSetList.Listener#save(DataSetList, DataSetListItem)} */
	@Override
	public final void save(DataSetList list, DataSetListItem item) { }
	/** See {@link DataSetList.Listener#showContextMenu(DataSetList, DataSetListItem, Component, int, int)} */
	@Override
	public final void showContextMenu(DataSetList list, DataSetListItem dsi,
			Component invoker, int x, int y) { }
	/** See {@link DataSetList.Listener#changedItems(DataSetList)} */
	@Override
	public final void changedItems(DataSetList list) {
		refreshActions();
	}

	/**
	 * Adds a select listener to this function.
	 * @param listener - the listener
	 */
	public final void addListener(SelectFunctionListener listener) {
		if (listener == null) {
			return;
		}
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	/**
	 * Removes a select listener from this function.
	 * @param listener - the listener
	 */
	public final void removeListener(SelectFunctionListener listener) {
		if (listener == null) {
			return;
		}
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/** Notify all listeners of the current selection */
	private void notifyListeners(ObjectWrapper[] objects,
			boolean addToSelection, boolean toggleSelection) {
		SelectFunctionListener[] array;
		// Listeners are copied under the lock and called outside it, so a listener may add or
		// remove listeners during notification without disturbing the loop.
		synchronized (listeners) {
			array = listeners.toArray(
					new SelectFunctionListener[0]);
		}
		for (int listenerIndex = 0; listenerIndex < array.length; listenerIndex++) {
			// Each listener is guarded separately, so one failing listener does not keep the
			// others from being notified.
			try {
				array[listenerIndex].selectedObjects(objects,
						addToSelection, toggleSelection);
			} catch (Exception x2) {
				Message.printError("SelectFunction", x2, "Error while informing selection listener");
			}
		}
	}
	
	/**
	 * Get the 'limit to selectable datasets' flag. If true, the visible
	 * selection filter will only honour data sets that are visible AND
	 * selectable. If false, only the visibility will count. The default is
	 * false.
	 */
	public final boolean getLimitToSelectables() { return limitToSelectables; }
	
	/**
	 * Set the 'limit to selectable datasets' flag.
	 * @see SelectFunction#getLimitToSelectables()
	 */
	public final void setLimitToSelectables(boolean limitToSelectables) {
		this.limitToSelectables = limitToSelectables;
	}
	
	/**
	 * Get the 'active dataset' to use for object selection. By default, the
	 * 'active dataset' as defined by the data set list component is used.
	 * However, you can override this behaviour. When the 'external dataset'
	 * is set, the external dataset is used (no matter what the list contains).
	 * To use the dataset list component again, set the 'external dataset' to
	 * null again. @see SelectFunction#setActiveDataSet(I_DataSet)
	 */
	public final I_DataSet getActiveDataSet() { return activeDataSet; }
	
	/**
	 * Activate a different dataset for object selection(from another orbit client).
	 * Use this if you want to use an external datatset that is not in the list of
	 * datasets for the default orbit client.
	 * <p>
	 * Note: You must forward all pointer event to this select function! If a genuine
	 * pointer click comes in, make sure you call the corresponding method
	 * {@link SelectFunction#selectObjectsSystem(double, double, boolean, boolean)},
	 * {@link SelectFunction#selectObjectsSystem(SPath, boolean, boolean)}
	 * <p>
	 * Note: you must listen to layer selection changes yourself and enable/disable
	 * this viewport function, depending on whether the dataset is recordable or not.
	 * @see SelectFunction#getActiveDataSet()
	 * @see SelectFunction#setActiveDataSets(I_DataSet[])
	 */
	public final void setActiveDataSet(I_DataSet activeDataSet) {
		this.activeDataSet = activeDataSet;
	}
	
	/**
	 * Get the 'active datasets' to use for object selection. By default, the
	 * 'active datasets' as defined by the data set list component is used.
	 * However, you can override this behaviour. When a non-null array of
	 * 'active datasets' is set, these are used (no matter what the list contains).
	 * To use the dataset list component again, set the 'external dataset' to
	 * null again. @see SelectFunction#setActiveDataSets(I_DataSet[])
	 */
	public final I_DataSet[] getActiveDataSets() { return activeDataSets; }

	/**
	 * Activate a different set of datasets for object selection. All datasets
	 * must come from the same orbit client.
	 * @see SelectFunction#setActiveDataSet(I_DataSet)
	 * @see SelectFunction#getActiveDataSets()
	 */
	public final void setActiveDataSets(I_DataSet[] activeDataSets) {
		// All datasets must share the orbit client of the first one
		if (activeDataSets != null) {
			// Every entry is compared with the first one. A null or empty array passes, and the
			// exception is thrown before the field is assigned, so the previous value stays in
			// place.
			for (int datasetIndex = 1; datasetIndex < activeDataSets.length; datasetIndex++) {
				if (activeDataSets[datasetIndex].getOrbitClient() != activeDataSets[0].getOrbitClient()) {
					throw new IllegalArgumentException("SelectFunction : The active datasets cannot come from different orbit clients");
				}
			}
		}
		this.activeDataSets = activeDataSets;
	}

	/**
	 * Get the data sets that will take part in the object selection. This
	 * means all visible data sets, the active dataset or all datasets, depending
	 * on the selection filter.
	 */
	public final DataSetItem[] getSelectionDataSets() {
		// Find the datasets. Depending on priority.
		ArrayList<DataSetItem> dataSetItems = new ArrayList<>();
		if (selectionFilter == VISIBLE_DATASETS) {
			for (int itemIndex = 0; itemIndex < dataSetList.size(); itemIndex++) {
				DataSetItem dataSetItem = dataSetList.get(itemIndex);
				if (limitToSelectables) {
					if (dataSetItem.isVisible() && dataSetItem.isSelectable()) {
						dataSetItems.add(dataSetItem);
					}
				} else {
					if (dataSetItem.isVisible()) {
						dataSetItems.add(dataSetItem);
					}
				}
			}
		} else if (selectionFilter == ACTIVE_DATASET) {
			if (activeDataSets != null) {
				for (int dataSetIndex = 0; dataSetIndex < activeDataSets.length; dataSetIndex++) {
					// Datasets that are not in the list are skipped, so this may return fewer
					// items than there are active datasets.
					DataSetItem dataSetItem = dataSetList.find(activeDataSets[dataSetIndex].getDataSetName());
					if (dataSetItem != null) {
						dataSetItems.add(dataSetItem);
					}
				}
			} else if (activeDataSet != null) {
				DataSetItem dataSetItem = dataSetList.find(activeDataSet.getDataSetName());
				if (dataSetItem != null) {
					dataSetItems.add(dataSetItem);
				}
			} else {
				DataSetListItem dataSetItem = dataSetList.getSelected();
				if (dataSetItem != null) {
					// The list item is resolved through its dataset; a list selection without a
					// matching item yields an empty result.
					DataSetItem item = dataSetList.find(dataSetItem.getDataSet());
					if (item != null) {
						dataSetItems.add(item);
					}
				}
			}
		} else if (selectionFilter == ALL_DATASETS) {
			// Every list item is returned, whether visible or not.
			for (int itemIndex = 0; itemIndex < dataSetList.size(); itemIndex++) {
				dataSetItems.add(dataSetList.get(itemIndex));
			}
		}
		return dataSetItems.toArray(new DataSetItem[0]);
	}
	
}
