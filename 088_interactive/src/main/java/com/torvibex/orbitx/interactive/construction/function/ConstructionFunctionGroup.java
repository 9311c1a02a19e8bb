package com.torvibex.orbitx.interactive.construction.function;

import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbitx.interactive.construction.Circles;
import com.torvibex.orbitx.interactive.construction.ConstructionDataSet;
import com.torvibex.orbitx.interactive.construction.ConstructionRenderer;
import com.torvibex.orbitx.interactive.construction.Lines;
import com.torvibex.orbitx.interactive.construction.Points;
import com.torvibex.orbitx.interactive.construction.preference.ConstructionPreferenceManager;
import com.torvibex.orbitx.interactive.construction.preference.ConstructionPreferencesWindow;
import com.torvibex.orbitx.interactive.support.snap.SnapToConstructions;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.dataseteditor.handles.HandleBoxManager;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.util.ChildWindow;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.PanFunction;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A group of viewport functions for editing constructions.
 * 
 */
public final class ConstructionFunctionGroup implements ConstructionPreferenceManager.ChangeListener,
		ConstructionPreferencesWindow.Listener, SnapToConstructions.Context, DataSetList.Listener, ViewportFunctionGroup,
		ToolAction.Listener {
	/**
	 * Unique name of the function group: {@value}.
	 */
	public static final String NAME = "ConstructionFunctionGroup";

	/**
	 * Name of the toolbar {@value}.
	 */
	public static final String TOOLBAR_NAME = "Construction Tools";

	/** Data set editor for these functions (not null). */
	private DataSetEditor dataSetEditor;

	/** Desktop window for UI. */
	private UIFDesktop desktop;

	/** Set of construction points. */
	private ConstructionDataSet dataSet;

	/** Rendering of the construction points. */
	private ConstructionRenderer renderer;

	/** True if the functions in the group should be enabled. */
	private boolean enabled = true;

	/** Current selected construction points, or null. */
	private List<ObjectReference> selectedPoints;

	/** Current selected construction line, or null. */
	private ObjectReference selectedLine;

	/** Current selected construction circle, or null. */
	private ObjectReference selectedCircle;

	/** Tool action for creating a new, empty construction dataset. */
	private ToolAction newDataSetAction;

	/** Tool action for opening a construction dataset. */
	private ToolAction openDataSetAction;

	/**
	 * Tool action for Closing a construction dataset but not the data set
	 * editor
	 */
	private ToolAction closeDataSetAction;

	/** Tool action for saving the construction dataset. */
	private ToolAction saveDataSetAction;

	/** Tool action for saving the construction dataset to a different place. */
	private ToolAction saveDataSetAsAction;

	/** Viewport function for making a new construction point. */
	private NewPointFunction newPoint;

	/**
	 * Viewport function for making a new construction point on another
	 * construction vertex.
	 */
	private NewPointFunction newPointOnVertex;

	/** Viewport function for making points for all vertices of an object. */
	private PointsOfVertexFunction pointsOfVertex;

	/**
	 * Viewport function for making a new construction point at specific XY
	 * coordinates.
	 */
	private XYPointFunction xyPoint;

	/**
	 * Viewport function for making a new construction point at specific XY
	 * coordinates in the current view projection.
	 */
	private XYViewPointFunction xyViewPoint;

	/** Viewport function for making the foot of a point on a line. */
	private FootPointFunction footPoint;

	/** Viewport function for making a parallel point from a construction line. */
	private ParallelPointFunction parallelPoint;

	/**
	 * Viewport function for making a perpendicular point from a construction
	 * line.
	 */
	private PerpendicularPointFunction perpendicularPoint;
	/** Viewport function for making a copy of the lat long of another object */
	private FollowVertexFunction followVertexFunction;

	/** Viewport function for making intersection point(s). */
	private IntersectionCLNPointFunction intersectionCLNPoint;
	/** Viewport function for making intersection point(s). */
	private IntersectionObjPointFunction intersectionObjPoint;

	/** Viewport function for deleting a construction point. */
	private DeleteConstructionFunction deleteConstructionPoint;

	/** Viewport function for deleting all construction points. */
	private DeleteConstructionFunction deleteAllConstructionPoints;

	/** Viewport function for selecting a construction point. */
	private SelectConstructionFunction selectConstructionFunction;

	/** Viewport function for making a new construction line. */
	private NewLineFunction newLine2Points;

	/** Viewport function for making a new recorded line. */
	private ObjectLineFunction objectLine;

	/** Viewport function for making a new construction vertical line. */
	private NewLineFunction newLineVertical;

	/** Viewport function for making a new construction horizontal line. */
	private NewLineFunction newLineHorizontal;

	/** Viewport function for making a new parallel line. */
	private ParallelVisualLineFunction parallelVisualLine;
	/**
	 * Enabled only while a construction line is selected, like the other parallel and
	 * perpendicular line functions.
	 */
	private ParallelDistanceLineFunction parallelDistanceLine;

	/** Viewport function for making a new perpendicular line. */
	private PerpendicularLineFunction perpendicularLine;

	/** Viewport function for making a new bisectors line. */
	private BisectorsLineFunction bisectorsLineFunction;

	/** Viewport function for deleting a construction line. */
	private DeleteConstructionFunction deleteConstructionLine;

	/** Viewport function for deleting all construction lines. */
	private DeleteConstructionFunction deleteAllConstructionLines;

	/** Viewport function for making a new construction circle. */
	private NewCircleFunction newCircleFunction;

	/** Tool action for showing the preferences window. */
	private ToolAction showPreferenceAction;
	/**
	 * Stays enabled in setEnabled whatever the group flag.
	 */
	private ToolAction toggleVisibilityAction;

	/**
	 * Preferences window, or null if the preferences window hasn't been made
	 * yet.
	 */
	private ConstructionPreferencesWindow preferencesWindow;

	/** Listeners for our change notifications. */
	private ArrayList<SelectionListener> selectionListeners;

	/** Listeners for our change notifications. */
	private ArrayList<ChangeListener> changeListeners;

	/** Set of preferences. */
	private ConstructionPreferenceManager preferences;

	/** For describing how our constructions can be snapped to. */
	private SnapToConstructions snapToConstructions;

	/** True if the preferences are being saved by us (ignore change callbacks) */
	private boolean preferencesSaving;

	/**
	 * Construct the functions for this group.
	 * 
	 * @param desktop
	 *            Window context to use.
	 * @param dataSetEditor
	 *            Editor of all our functions.
	 */
	public ConstructionFunctionGroup(final UIFDesktop desktop, final DataSetEditor dataSetEditor) {
		super();
		this.preferences = new ConstructionPreferenceManager(desktop.getPreferenceManager());
		// A change callback leads to applyPreferences, which uses snapToConstructions; that field
		// is only assigned further down.
		this.preferences.addChangeListener(this);
		this.dataSetEditor = dataSetEditor;
		this.desktop = desktop;
		this.dataSet = new ConstructionDataSet();

		// Must exist before the clearSelected calls at the end of the constructor, which notify
		// these lists.
		this.selectionListeners = new ArrayList<SelectionListener>();
		this.changeListeners = new ArrayList<ChangeListener>();

		this.newDataSetAction = ToolActionFactory.create("constructioneditor_dataset_new",
				"interactive.constructioneditor.dataset.new", "NewDataSet", "Make a new construction dataset", this);
		this.openDataSetAction = ToolActionFactory.create("constructioneditor_dataset_open",
				"interactive.constructioneditor.dataset.open", "OpenDataSet",
				"Open a construction dataset", this);
		this.closeDataSetAction = ToolActionFactory.create("constructioneditor_dataset_close",
				"interactive.constructioneditor.dataset.close", "OpenDataSet",
				"Close a construction dataset", this);
		this.saveDataSetAction = ToolActionFactory.create("constructioneditor_dataset_save",
				"interactive.constructioneditor.dataset.save", "SaveDataSet",
				"Save the construction dataset", this);
		this.saveDataSetAsAction = ToolActionFactory.create("constructioneditor_dataset_saveas",
				"interactive.constructioneditor.dataset.saveas", "SaveAsDataSet",
				"Save the construction dataset to a new place", this);

		this.newPointOnVertex = new NewPointFunction(this, 1);
		this.pointsOfVertex = new PointsOfVertexFunction(this);
		this.xyPoint = new XYPointFunction(this);
		this.xyViewPoint = new XYViewPointFunction(this);
		this.newPoint = new NewPointFunction(this, 0);
		this.footPoint = new FootPointFunction(this);
		this.parallelPoint = new ParallelPointFunction(this);
		this.perpendicularPoint = new PerpendicularPointFunction(this);
		this.followVertexFunction = new FollowVertexFunction(this);
		this.intersectionObjPoint = new IntersectionObjPointFunction(this);
		this.intersectionCLNPoint = new IntersectionCLNPointFunction(this);

		this.deleteConstructionPoint = new DeleteConstructionFunction(this, 0);
		this.deleteAllConstructionPoints = new DeleteConstructionFunction(this, 1);
		this.selectConstructionFunction = new SelectConstructionFunction(this);

		this.showPreferenceAction = ToolActionFactory.create("constructioneditor_preferences",
				"interactive.constructioneditor.prefs", "Preferences", "Show Preferences", this);
		this.toggleVisibilityAction = ToolActionFactory.create("constructioneditor_visible_constructions",
				"interactive.constructioneditor.visibility", "Visible", "Hide/Show Constructions", this);

		this.newLine2Points = new NewLineFunction(this, 0);
		this.objectLine = new ObjectLineFunction(this);
		this.newLineVertical = new NewLineFunction(this, 1);
		this.newLineHorizontal = new NewLineFunction(this, 2);
		this.parallelVisualLine = new ParallelVisualLineFunction(this);
		this.parallelDistanceLine = new ParallelDistanceLineFunction(this);
		this.perpendicularLine = new PerpendicularLineFunction(this);
		this.bisectorsLineFunction = new BisectorsLineFunction(this);
		this.newCircleFunction = new NewCircleFunction(this);
		this.deleteConstructionLine = new DeleteConstructionFunction(this, 2);
		this.deleteAllConstructionLines = new DeleteConstructionFunction(this, 3);

		// Snap preferences are copied from the stored preferences before the provider is
		// registered with the editor's snap manager.
		this.snapToConstructions = new SnapToConstructions(this.getDataSetEditor().getSnapManager(), this.dataSet, this);
		this.snapToConstructions.setSnapPrefs(this.preferences.mustSnapToCPT(), this.preferences.mustSnapToCLN());
		this.getDataSetEditor().getSnapManager().addProvider(this.snapToConstructions);
		// These calls need the listener lists, the data set and every function field above. Each
		// one runs setEnabledFunctions and notifies selection listeners. The renderer is still
		// null here, so no overlay update happens.
		clearSelectedPoints();
		clearSelectedLine();
		clearSelectedCircle();
		// Set directly rather than through setConstructionsVisible, so no state event or viewport
		// refresh fires. getRenderer then calls setConstructionsVisible(true), which does nothing
		// because the value is already true.
		constructionsVisible = true;
		getRenderer();

		Message.print(NAME, "Created the Construction Functions Group.");
	}

	/**
	 * Null until the first addListener call; every use checks for null.
	 */
	private ArrayList<StateListener> stateListeners;
	private boolean constructionsVisible;

	/**
	 * Register a listener.
	 * 
	 * @param listener
	 *            Listener to add.
	 */
	public void addListener(final StateListener listener) {
		// Null is ignored. The list is made on first use.
		if (listener == null) {
			return;
		}
		if (stateListeners == null) {
			stateListeners = new ArrayList<StateListener>();
		}
		stateListeners.add(listener);
	}

	/**
	 * Remove a construction listener.
	 * 
	 * @param listener
	 *            To remove.
	 */
	public void removeListener(final StateListener listener) {
		if (stateListeners != null) {
			stateListeners.remove(listener);
		}
	}

	/**
	 * Get construction preferences.
	 * 
	 * @return Preferences.
	 */
	public ConstructionPreferenceManager getConstructionPreferences() {
		return preferences;
	}

	/**
	 * Get the tool action for creating a new, empty construction dataset.
	 * 
	 * @return Action, or null.
	 */
	public ToolAction getNewDataSetAction() {
		return newDataSetAction;
	}

	/**
	 * Get the tool action for opening a construction dataset.
	 * 
	 * @return Action, or null.
	 */
	public ToolAction getOpenDataSetAction() {
		return openDataSetAction;
	}

	/**
	 * Get the tool action for closing a construction dataset.
	 * 
	 * @return Action, or null.
	 */
	public ToolAction getCloseDataSetAction() {
		return closeDataSetAction;
	}

	/**
	 * Get the tool action for saving the construction dataset.
	 * 
	 * @return Action, or null.
	 */
	public ToolAction getSaveDataSetAction() {
		return saveDataSetAction;
	}

	/**
	 * Get the tool action for saving the construction dataset to a different
	 * place.
	 * 
	 * @return Action, or null.
	 */
	public ToolAction getSaveDataSetAsAction() {
		return saveDataSetAsAction;
	}

	/**
	 * Get the tool action for showing the preferences window.
	 * 
	 * @return The action that shows the preferences window.
	 */
	public ToolAction getShowPreferenceAction() {
		return showPreferenceAction;
	}

	/**
	 * @return Current data set.
	 */
	public ConstructionDataSet getDataSet() {
		return dataSet;
	}

	/**
	 * Change the construction data set.
	 * 
	 * @param dataSet
	 *            Data set to store construction points.
	 */
	public void setDataSet(final ConstructionDataSet dataSet) {
		this.dataSet = dataSet;
	}

	/**
	 * Get preference information.
	 * 
	 * @return The preference manager.
	 */
	public ConstructionPreferenceManager getPreferences() {
		return preferences;
	}

	/**
	 * Get the rendering of construction points.
	 * 
	 * @return Renderer (not null).
	 */
	public ConstructionRenderer getRenderer() {
		// Built once, so the overlay and the data set list listener are registered only once.
		// changedSelectedItem is therefore only called after this has run.
		if (this.renderer == null) {
			this.renderer = new ConstructionRenderer(this);
			this.dataSetEditor.getUIManager().getViewportComponent().addOverlay(this.renderer);
			// In the constructor path the flag is already true, so this fires nothing.
			setConstructionsVisible(true);
			Points.setSizeConstructionPoint(this.preferences.getSnapProximity(), this
					.getDataSetEditor().getUIManager().getViewport().getViewDefinition());
			Points.setColorConstructionPoint(this.preferences.getConstructionColor());
			Lines.setColorConstructionLine(this.preferences.getConstructionColor());
			Circles.setColorConstructionLine(this.preferences.getConstructionColor());
			this.getDataSetEditor().getUIManager().getDataSetList().addListener(this);

		}
		return this.renderer;
	}

	/**
	 * Register a selection listener.
	 * 
	 * @param listener
	 *            Listener to register.
	 */
	public void addSelectionListener(final SelectionListener listener) {
		// The listener must not be null, since notifySelectionListeners calls every entry.
		this.selectionListeners.add(listener);
	}

	/**
	 * Remove a selection listener.
	 * 
	 * @param listener
	 *            To remove.
	 */
	public void removeSelectionListener(final SelectionListener listener) {
		this.selectionListeners.remove(listener);
	}

	/**
	 * Notify our listeners.
	 * 
	 * @param type
	 *            0 for a point selection change, anything else for a line or
	 *            circle selection change.
	 */
	private void notifySelectionListeners(final int type) {
		// Listeners are copied first, so a listener may add or remove listeners during its
		// callback.
		final SelectionListener[] listeners = this.selectionListeners.toArray(new SelectionListener[0]);
		for (int i = 0; i < listeners.length; i++) {
			if (type == 0) {
				listeners[i].selectedPoint(this);
			} else {
				listeners[i].selectedLine(this);
			}
		}
	}

	/**
	 * Register a change listener.
	 * 
	 * @param listener
	 *            Listener to register.
	 */
	public void addChangeListener(final ChangeListener listener) {
		this.changeListeners.add(listener);
	}

	/**
	 * Remove a change listener.
	 * 
	 * @param listener
	 *            To remove.
	 */
	public void removeChangeListener(final ChangeListener listener) {
		this.changeListeners.remove(listener);
	}

	/**
	 * Inform our listeners that constructions have changed.
	 */
	public void informChangeListeners() {
		// Copied for the same reason as in notifySelectionListeners.
		final ChangeListener[] listeners = this.changeListeners.toArray(new ChangeListener[0]);
		for (int i = 0; i < listeners.length; i++) {
			listeners[i].constructionsChanged(this);
		}
	}

	/**
	 * Get the current selection of construction points (may be null).
	 * 
	 * @return Current selection, may be null.
	 */
	public List<ObjectReference> getSelectedPoints() {
		// This is the live list, not a copy; it changes with later selection calls.
		return this.selectedPoints;
	}

	/**
	 * Select a point from the Selected points.
	 * 
	 * @return The point.
	 */
	public ObjectReference getSelectedPoint(final int index) {
		// Returns null when there is no list or the index is out of range, instead of throwing.
		if (this.selectedPoints != null && index >= 0 && index < this.selectedPoints.size()) {
			return this.selectedPoints.get(index);
		}
		return null;
	}

	/**
	 * Select a point from the Selected points.
	 * 
	 * @return The index of the selected point.
	 */
	public int getSelectedPointIndex(final ObjectReference objRef) {
		if (this.selectedPoints != null && objRef != null) {
			for (int i = 0; i < this.selectedPoints.size(); i++) {
				// Matches by object id. Returns the first match, or -1 for a null list, a null
				// argument or no match.
				if (objRef.getObjectId() == this.selectedPoints.get(i).getObjectId()) {
					Message.print(NAME, "The selected index is : " + i);
					return i;
				}
			}
			Message.print(NAME, "The selected index is : -1");

		}
		return -1;
	}

	/**
	 * Clear the selection of construction points (fires one notification).
	 */
	public void clearSelectedPoints() {
		// The list is kept and emptied in place, so a list returned earlier by getSelectedPoints
		// sees the change. With no list yet, only the enabled functions are refreshed and no
		// listener is called.
		if (this.selectedPoints == null) {
			setEnabledFunctions();
			return;
		}
		this.selectedPoints.clear();
		setEnabledFunctions();
		notifySelectionListeners(0);
	}

	/**
	 * Remove a point from the Selected points.
	 */
	public void removeSelectedPoint(final int index) {
		Message.print(NAME, "The remove index is : " + index);
		// Removes only while more than one point is selected, so the last selected point is never
		// removed here. Out-of-range indexes are ignored. Because at least one point remains,
		// hasSelectedPoint cannot change, and the enabled functions are not recomputed.
		if (this.selectedPoints != null
				&& this.selectedPoints.size() > 1
				&& (index >= 0 && index < this.selectedPoints.size())) {
			this.selectedPoints.remove(index);
			if (this.renderer != null) {
				this.renderer.setSelectedObjects();
			}
			notifySelectionListeners(0);
			return;
		}

	}

	/**
	 * Add a selected construction point (fires one notification).
	 * 
	 * @param constructionPointId
	 *            ID of the selected construction point.
	 * @param doClear
	 *            True to clear the previous selection.
	 */
	public void addSelectedPoint(final ObjectReference constructionPointId, final boolean doClear) {
		if (this.selectedPoints == null) {
			this.selectedPoints = new ArrayList<ObjectReference>();
		}
		// With doClear true, listeners are told twice: once by clearSelectedPoints with an empty
		// list, then again after the add. Duplicate ids are not filtered.
		if (doClear) {
			clearSelectedPoints();
		}
		// The id must not be null, because getSelectedPointIndex calls getObjectId on every entry.
		selectedPoints.add(constructionPointId);
		if (this.renderer != null) {
			this.renderer.setSelectedObjects();
		}
		notifySelectionListeners(0);
		// Listeners are notified before the enabled functions are recomputed, so during the
		// callback they still see the previous enabled state.
		setEnabledFunctions();
	}

	/**
	 * @return Current selected construction line.
	 */
	public ObjectReference getSelectedLine() {
		return this.selectedLine;
	}

	/**
	 * @return Current selected construction circle.
	 */
	public ObjectReference getSelectedCircle() {
		return this.selectedCircle;
	}

	/**
	 * @return Current selected construction line.
	 */
	public SpatialInformationObject getSIOSelectedLine() {
		final ObjectReference selectedLine;
		if ((selectedLine = getSelectedLine()) == null) {
			return null;
		}
		return getDataSet().getObject(selectedLine);
	}

	/**
	 * Clear the selection of construction line (fires one notification).
	 */
	public void clearSelectedLine() {
		this.selectedLine = null;
		setEnabledFunctions();
		notifySelectionListeners(1);
	}

	/**
	 * Set the selected construction line (fires one notification).
	 * 
	 * @param selectedLineId
	 *            ID of the selected construction line.
	 */
	public void setSelectedLine(final ObjectReference selectedLineId) {
		// A line and a circle are never selected at the same time. Clearing the circle fires its
		// own notification, so listeners get two selectedLine calls here. Passing null leaves
		// neither selected.
		clearSelectedCircle();
		this.selectedLine = selectedLineId;
		if (this.renderer != null) {
			this.renderer.setSelectedObjects();
		}
		notifySelectionListeners(1);
		setEnabledFunctions();
	}

	/**
	 * Set the selected construction circle (fires one notification).
	 * 
	 * @param selectedLineId
	 *            ID of the selected construction circle.
	 */
	public void setSelectedCircle(final ObjectReference selectedLineId) {
		// Same rule as setSelectedLine: clearing the line first fires an extra selectedLine call.
		clearSelectedLine();
		this.selectedCircle = selectedLineId;
		if (this.renderer != null) {
			this.renderer.setSelectedObjects();
		}
		notifySelectionListeners(1);
		setEnabledFunctions();
	}

	/**
	 * Clear the selection of construction line (fires one notification).
	 */
	public void clearSelectedCircle() {
		this.selectedCircle = null;
		setEnabledFunctions();
		notifySelectionListeners(1);
	}

	/**
	 * Get object reference(s) for the selected construction.
	 * 
	 * @param type
	 *            Type describing what is needed, checked with
	 *            {@link Points#hasType}, {@link Lines#hasType} and
	 *            {@link Circles#hasType}.
	 * @return List of construction points, or single element with line, or
	 *         null.
	 */
	public ObjectReference[] getSelectedConstruction(final int type) {
		// Points are checked first, so a type matching several kinds yields only the points. The
		// line and circle results hold one element, which is null when nothing of that kind is
		// selected.
		if (Points.hasType(type)) {
			return this.getSelectedPoints() == null ? new ObjectReference[0]
					: this.getSelectedPoints().toArray(new ObjectReference[0]);
		}
		if (Lines.hasType(type)) {
			return new ObjectReference[] { getSelectedLine() };
		}
		if (Circles.hasType(type)) {
			return new ObjectReference[] { getSelectedCircle() };
		}

		return null;
	}

	/**
	 * Clear the selection of construction point(s) or line.
	 * 
	 * @param type
	 *            Types to clear, checked with {@link Points#hasType},
	 *            {@link Lines#hasType} and {@link Circles#hasType}.
	 */
	public void clearSelectedConstruction(final int type) {
		// Each kind is tested separately, so a combined type clears several selections, each with
		// its own notification.
		if (Points.hasType(type)) {
			clearSelectedPoints();
		}
		if (Lines.hasType(type)) {
			clearSelectedLine();
		}
		if (Circles.hasType(type)) {
			clearSelectedCircle();
		}
	}

	@Override
	public final DataSetEditor getDataSetEditor() {
		return this.dataSetEditor;
	}

	@Override
	public final ViewportFunctionManager getManager() {
		return getDataSetEditor().getUIManager().getViewportFunctionManager();
	}

	@Override
	public final String getName() {
		return NAME;
	}

	@Override
	public final ViewportFunction[] getFunctions() {
		return new ViewportFunction[] { this.newPoint,

		this.newPointOnVertex, this.pointsOfVertex, this.xyPoint, this.xyViewPoint,
				this.footPoint,

				this.parallelPoint, this.perpendicularPoint, this.followVertexFunction,
				this.intersectionCLNPoint, this.intersectionObjPoint,

				this.deleteConstructionPoint, this.deleteAllConstructionPoints,
				this.selectConstructionFunction,

				this.newLine2Points, this.objectLine, this.newLineVertical, this.newLineHorizontal,
				this.parallelVisualLine, this.parallelDistanceLine, this.perpendicularLine, this.bisectorsLineFunction,

				this.deleteConstructionLine, this.deleteAllConstructionLines,

				this.newCircleFunction

		};
	}

	@Override
	public final ChildWindow getToolBar() {
		return null;
	}

	@Override
	public final I_Viewport getViewport() {
		return this.dataSetEditor.getFunctionManager().getViewport();
	}

	@Override
	public final HandleBoxManager getHandleBoxManager() {
		return null;
	}

	@Override
	public final void close() {
		// Nothing to do.
	}

	@Override
	public final boolean hasDisplayHotspot() {
		return false;
	}

	@Override
	public final void findDisplayHotspot(final MouseEvent me) {
		// Nothing to do.
	}

	@Override
	public final void doClickDisplayHotspot() {
		// Nothing to do.
	}

	@Override
	public final void setEnabled(final boolean enabled) {
		this.enabled = enabled;
		this.newDataSetAction.setEnabled(this.enabled);
		this.openDataSetAction.setEnabled(this.enabled);
		this.closeDataSetAction.setEnabled(this.enabled);
		this.saveDataSetAction.setEnabled(this.enabled);
		this.saveDataSetAsAction.setEnabled(this.enabled);
		this.showPreferenceAction.setEnabled(this.enabled);
		// Stays enabled even when the group is disabled.
		this.toggleVisibilityAction.setEnabled(true);

		final ViewportFunction[] functions = getFunctions();
		for (int i = 0; i < functions.length; i++) {
			functions[i].setEnabled(this.enabled);
		}
		// Must run after the loop above. The loop enables every function with the group flag, and
		// this call narrows the selection-dependent ones. In the other order, the loop would
		// overwrite them.
		setEnabledFunctions();
	}

	/**
	 * Set point and line creation functions enabled or disabled, based on
	 * current selection.
	 */
	public void setEnabledFunctions() {
		final int selectionSize;
		final boolean hasSelection;
		// hasSelection refers to objects selected in the data set editor, not to selected
		// constructions.
		if (getDataSetEditor().getSelectedObjects() != null) {
			selectionSize = getDataSetEditor().getSelectedObjects().size();
		} else {
			selectionSize = 0;
		}
		hasSelection = (selectionSize > 0);
		final boolean hasSelectedPoint = ((this.selectedPoints != null) && (this.selectedPoints
				.size() > 0));
		final boolean hasSelectedLine = (this.selectedLine != null);
		final boolean hasSelectedCircle = (this.selectedCircle != null);
		// Counts lines and circles only, not points. For example, one line and one circle gives
		// severalConstructions true but severalLines false. Intersection of constructions is then
		// enabled, while bisectors is not. hasData likewise lets delete all lines run when only
		// circles exist.
		final boolean severalLines = (this.dataSet.getSizeLines() > 1);
		final boolean severalConstructions = (this.dataSet.getSizeLines() + this.dataSet.getSizeCircles()) > 1;

		final boolean hasData = this.dataSet.getSizeLines() + this.dataSet.getSizeCircles() > 0;

		final boolean hasPointAndLineSelection = hasSelectedPoint && hasSelectedLine;

		this.footPoint.setEnabled(this.enabled && hasPointAndLineSelection);
		this.parallelPoint.setEnabled(this.enabled && hasPointAndLineSelection);
		this.perpendicularPoint.setEnabled(this.enabled && hasPointAndLineSelection);
		this.parallelVisualLine.setEnabled(this.enabled && hasSelectedLine);
		this.parallelDistanceLine.setEnabled(this.enabled && hasSelectedLine);
		this.perpendicularLine.setEnabled(this.enabled && hasSelectedLine);
		this.intersectionCLNPoint.setEnabled(this.enabled
				&& (hasSelectedLine || hasSelectedCircle) && severalConstructions);
		this.bisectorsLineFunction.setEnabled(this.enabled && hasSelectedLine && severalLines);
		if (hasSelectedLine || hasSelectedCircle) {
			// Intersection method: 10 = selection, 11 = selected data set, 12 = visible data sets.
			switch (getPreferences().getIntersectionMethod()) {
		    case ConstructionPreferenceManager.INTERSECTION_SELECTION:
		    	this.intersectionObjPoint.setEnabled(this.enabled && hasSelection);
		    	break;
		    case ConstructionPreferenceManager.INTERSECTION_SELECTED_DATASET:
		    	DataSetListItem primarySet = getDataSetEditor().getUIManager().getDataSetList().getSelected();
		    	this.intersectionObjPoint.setEnabled(this.enabled && (primarySet!=null) && primarySet.isVisible());
		    	break;
		    case ConstructionPreferenceManager.INTERSECTION_VISIBLE_DATASETS:
		    	this.intersectionObjPoint.setEnabled(this.enabled && (getDataSetEditor().getUIManager().getDataSetList().getVisibleDataSetCount()>0));
		    	break;
			}
		} else {
			this.intersectionObjPoint.setEnabled(false);
		}
		this.followVertexFunction.setEnabled(this.enabled && hasSelectedPoint && hasSelection);
		this.pointsOfVertex.setEnabled(this.enabled && hasSelection);
		this.deleteConstructionPoint.setEnabled(this.enabled && hasSelectedPoint);
		this.deleteAllConstructionPoints.setEnabled(this.enabled && hasSelectedPoint);

		this.deleteConstructionLine.setEnabled(this.enabled && hasSelectedLine);
		this.deleteAllConstructionLines.setEnabled(this.enabled && hasData);
	}

	/**
	 * Save the current construction dataset (save as if necessary).
	 */
	private void saveDataSet() {
		setConstructionsVisible(true);
		final String oldFileName;
		// With no file name yet, this hands over to saveDataSetAs, which sets a name and calls
		// back here. The second pass has a name and saves, so the pair recurses at most once.
		// Cancelling the file dialog ends it without saving.
		if ((oldFileName = this.dataSet.getFileName()) == null) {
			saveDataSetAs();
		} else {
			try {
				this.dataSet.save();
			} catch (final Exception exception) {
				Message.printError(NAME, exception, "Error while saving construction dataset");
				MessageDialog
						.showErrorDialog(
								null,
								Settings
										.getLanguage(
												"interactive.constructioneditor.error.save.label",
												"Error while saving construction dataset"),
								Settings
										.getLanguage(
												"interactive.constructioneditor.error.save.title",
												"Save Construction DataSet"));
			}
		}
	}

	/**
	 * Save the construction dataset to a different place.
	 */
	private void saveDataSetAs() {
		setConstructionsVisible(true);
		String oldFileName;
		if ((oldFileName = this.dataSet.getFileName()) == null) {
			// Used as the initial file name in the dialog when the data set has never been saved
			// or opened.
			oldFileName = "*.ocf";
		}
		final String newFileName;
		if ((newFileName = FileSelection.selectWriteFile((String) null, (Component) null,
				this.preferences.getConstructionPath(true) + File.separator + oldFileName,
				(String[]) null, (String) null)) == null) {
			return;
		}
		int slash;
		// Remembers the chosen directory for the next dialog. For example, "/maps/cons/site.ocf"
		// stores "/maps/cons". A bare name without a separator leaves the stored path unchanged.
		if ((slash = newFileName.lastIndexOf(File.separatorChar)) != -1) {
			this.preferences.setConstructionPath(newFileName.substring(0, slash));
			savePreferences();
		}
		// The name is set before calling saveDataSet, so that call takes the save branch instead
		// of coming back here.
		this.dataSet.setFileName(newFileName);
		saveDataSet();
	}

	/**
	 * Refresh our rendering.
	 */
	private void refreshViewport() {
		setEnabledFunctions();
		this.getDataSetEditor().getUIManager().getViewportComponent().render();
	}

	/**
	 * Copy updated preferences to all places that need them (without saving
	 * them on disk).
	 */
	private void applyPreferences() {
		Points.setSizeConstructionPoint(this.preferences.getSnapProximity(), this.getDataSetEditor()
				.getUIManager().getViewport().getViewDefinition());
		Points.setColorConstructionPoint(this.preferences.getConstructionColor());
		Circles.setColorConstructionLine(this.preferences.getConstructionColor());
		Lines.setColorConstructionLine(this.preferences.getConstructionColor());
		this.snapToConstructions.setSnapPrefs(this.preferences.mustSnapToCPT(), this.preferences
				.mustSnapToCLN());
		// Repaint only; unlike refreshViewport, this does not recompute the enabled functions.
		this.getDataSetEditor().getUIManager().getViewportComponent().getComponent().repaint();
		// Listeners are told because colours and snapping may have changed.
		informChangeListeners();
		Message.print(NAME, "Applied construction preferences.");
	}

	/**
	 * Save construction preferences on disk.
	 */
	public void savePreferences() {
		this.preferences.savePreferences();
	}

	@Override
	public final void actionPerformed(final ToolAction action) {
		if (action == this.newDataSetAction) {
			setConstructionsVisible(true);
			// clear keeps the file name, so it is reset here and the next save asks for a name.
			this.dataSet.clear();
			this.dataSet.setFileName(null);
			// Size and colours are refreshed from the current preferences and view definition each
			// time the content is replaced.
			Points.setSizeConstructionPoint(this.preferences.getSnapProximity(), this
					.getDataSetEditor().getUIManager().getViewport().getViewDefinition());
			Points.setColorConstructionPoint(this.preferences.getConstructionColor());
			Circles.setColorConstructionLine(this.preferences.getConstructionColor());
			Lines.setColorConstructionLine(this.preferences.getConstructionColor());
			clearSelectedPoints();
			clearSelectedLine();
			clearSelectedCircle();
			this.getDataSetEditor().getUIManager().getViewportComponent().getComponent().repaint();
			informChangeListeners();
		} else if (action == this.openDataSetAction) {
			setConstructionsVisible(true);
			String constructionFile;
			if ((constructionFile = this.dataSet.getFileName()) == null) {
				constructionFile = "*.ocf";
			}
			final String toOpen;
			if ((toOpen = FileSelection.selectReadFile((String) null, (Component) null,
					this.preferences.getConstructionPath(true) + File.separator + constructionFile,
					(String[]) null, (String) null)) == null) {
				return;
			}
			int slash2;
			if ((slash2 = toOpen.lastIndexOf(File.separatorChar)) != -1) {
				this.preferences.setConstructionPath(toOpen.substring(0, slash2));
				savePreferences();
			}
			try {

				Points.setSizeConstructionPoint(this.preferences.getSnapProximity(), this
						.getDataSetEditor().getUIManager().getViewport().getViewDefinition());
				Points.setColorConstructionPoint(this.preferences.getConstructionColor());
				Circles.setColorConstructionLine(this.preferences.getConstructionColor());
				Lines.setColorConstructionLine(this.preferences.getConstructionColor());
				// The name is set before load, so load reads the chosen file. If load throws, the
				// name stays set to the chosen path and the old selections are kept.
				this.dataSet.setFileName(toOpen);
				this.dataSet.load();
				// Cleared after loading because the previous references point into the replaced
				// content.
				clearSelectedPoints();
				clearSelectedLine();
				clearSelectedCircle();
				this.getDataSetEditor().getUIManager().getViewportComponent().getComponent()
						.repaint();
				informChangeListeners();
			} catch (final Exception exception) {
				Message.printError(NAME, exception, "Error while opening construction dataset");
				MessageDialog
						.showErrorDialog(
								null,
								Settings
										.getLanguage(
												"interactive.constructioneditor.error.open.label",
												"Error while opening construction dataset"),
								Settings
										.getLanguage(
												"interactive.constructioneditor.error.open.title",
												"Open Construction DataSet"));
			}
		} else if (action == this.closeDataSetAction) {
			setConstructionsVisible(true);
			this.dataSet.clear();
			// Without a name, the next save goes through the Save As dialog.
			this.dataSet.setFileName(null);
			Points.setSizeConstructionPoint(this.preferences.getSnapProximity(), this
					.getDataSetEditor().getUIManager().getViewport().getViewDefinition());
			Points.setColorConstructionPoint(this.preferences.getConstructionColor());
			Circles.setColorConstructionLine(this.preferences.getConstructionColor());
			Lines.setColorConstructionLine(this.preferences.getConstructionColor());
			clearSelectedPoints();
			clearSelectedLine();
			clearSelectedCircle();
			
			// Switches the viewport to the pan function when the manager has one, so no
			// construction function stays active on the emptied set.
			PanFunction vf = (PanFunction) this.getManager().findFunction(PanFunction.class);
			if (vf!=null) {
				this.getManager().setActiveFunction(vf);
			}
			this.getDataSetEditor().getUIManager().getViewportComponent().getComponent().repaint();
			informChangeListeners();
		} else if (action == this.saveDataSetAction) {
			saveDataSet();
		} else if (action == this.saveDataSetAsAction) {
			saveDataSetAs();
		} else if (action == this.showPreferenceAction) {
			// The window is made once and reused; its listener is registered only when it is
			// created.
			if (this.preferencesWindow == null) {
				this.preferencesWindow = new ConstructionPreferencesWindow(this.preferences, null);
				this.preferencesWindow.addListener(this);
			}
			this.preferencesWindow.showWindow();
		} else if (action == this.toggleVisibilityAction) {
			// Does nothing while preferences are being saved. Otherwise it only re-evaluates the
			// enabled functions and redraws; the visibility flag is not changed here.
			if (preferencesSaving) {
				return;
			}
			refreshViewport();
		}
	}

	@Override
	public final void windowOpened(final ConstructionPreferencesWindow preferenceWindow) {
		// Populate the view with current preferences.
		preferenceWindow.getView().copyPreferencesToPanel();
	}

	@Override
	public final void windowClosed(final ConstructionPreferencesWindow preferenceWindow) {
		// Apply changes to the system.
		preferenceWindow.getView().copyPanelToPreferences();
		// Applied before saving, so the new values take effect even though the change callback
		// raised by the save is skipped.
		this.applyPreferences();
		// Saving can raise a preference change callback. The flag makes preferencesChanged skip
		// it, since applyPreferences has just run. The flag must be cleared again afterwards, or
		// every later change is ignored.
		this.preferencesSaving = true;
		this.preferences.savePreferences();
		this.preferencesSaving = false;
		this.preferencesWindow.getWindow().setVisible(false);
	}

	@Override
	public final void windowCancelled(final ConstructionPreferencesWindow preferenceWindow) {
		// Hides the window without copying the panel into the preferences, so edits made in the
		// window are not applied.
		this.preferencesWindow.getWindow().setVisible(false);
	}

	@Override
	public final void preferencesChanged(final ConstructionPreferenceManager preferences) {
		// Ignores callbacks raised while windowClosed writes the preferences to disk.
		if (this.preferencesSaving) {
			return;
		}
		applyPreferences();
	}

	// ------------------ Interface DataSetList.Listener ------------------//
	@Override
	public void changedItems(final DataSetList src) {
	}

	@Override
	public void changedRecordableItem(final DataSetList src, final DataSetListItem item) {
	}

	@Override
	public void changedPrimaryItem(final DataSetList src, final DataSetListItem item) {
	}

	@Override
	public void changedSelectedItem(final DataSetList src, final DataSetListItem item) {
		// Intersection with the selected data set depends on the list selection, so the enabled
		// state is recomputed.
		setEnabledFunctions();
	}

	@Override
	public void moved(final DataSetList src, final DataSetListItem item) {
	}

	@Override
	public void changedItem(final DataSetList src, final int status, final DataSetListItem item) {
	}

	@Override
	public void save(final DataSetList src, final DataSetListItem item) {
	}

	@Override
	public void showContextMenu(final DataSetList src, final DataSetListItem item,
			final Component where, final int x, final int y) {
		// Show no context menu.
	}

	/**
	 * Get the function for making new construction points.
	 * 
	 * @return New point function.
	 */
	public NewPointFunction getNewPoint() {
		return newPoint;
	}

	/**
	 * Get the function for making new construction points on other construction
	 * vertices.
	 * 
	 * @return New point on vertex function.
	 */
	public NewPointFunction getNewPointOnVertex() {
		return newPointOnVertex;
	}

	/**
	 * Get the function for making points of all vertices of an object.
	 * 
	 * @return Points of vertex function.
	 */
	public PointsOfVertexFunction getPointsOfVertex() {
		return pointsOfVertex;
	}

	/**
	 * Get the function for making new construction points at specific XY
	 * coordinates.
	 * 
	 * @return XY point function.
	 */
	public XYPointFunction getXyPoint() {
		return xyPoint;
	}

	/**
	 * Get the function for making new construction points at specific XY
	 * coordinates in the current view projection.
	 * 
	 * @return XY view point function.
	 */
	public XYViewPointFunction getXyViewPoint() {
		return xyViewPoint;
	}

	/**
	 * Get the function for making new construction points where a point is at
	 * right angles to a construction line.
	 * 
	 * @return Foot point function.
	 */
	public FootPointFunction getFootPoint() {
		return footPoint;
	}

	/**
	 * Get the function for making new construction parallel to a construction
	 * line.
	 * 
	 * @return Parallel point function.
	 */
	public ParallelPointFunction getParallelPoint() {
		return parallelPoint;
	}

	/**
	 * Get the function for making new construction perpendicualar to a
	 * construction line.
	 * 
	 * @return Perpendicular point function.
	 */
	public PerpendicularPointFunction getPerpendicularPoint() {
		return perpendicularPoint;
	}

	/**
	 * @return the followVertexFunction
	 */
	public FollowVertexFunction getFollowVertexFunction() {
		return followVertexFunction;
	}

	/**
	 * Get the function for making new construction points at intersections of
	 * construction objects.
	 * 
	 * @return Intersection point function.
	 */
	public IntersectionCLNPointFunction getIntersectionCLNPoint() {
		return intersectionCLNPoint;
	}

	/**
	 * Get the function for making new construction points at intersections of
	 * construction objects.
	 * 
	 * @return Intersection point function.
	 */
	public IntersectionObjPointFunction getIntersectionObjPoint() {
		return intersectionObjPoint;
	}

	/**
	 * Get the function for deleting constructions.
	 * 
	 * @return Delete construction point function.
	 */
	public DeleteConstructionFunction getDeleteConstructionPoint() {
		return deleteConstructionPoint;
	}

	/**
	 * Get the function for deleting all constructions.
	 * 
	 * @return Delete all construction points function.
	 */
	public DeleteConstructionFunction getDeleteAllConstructionPoints() {
		return deleteAllConstructionPoints;
	}

	/**
	 * Get the function for selecting constructions.
	 * 
	 * @return Select construction point function.
	 */
	public SelectConstructionFunction getSelectConstructionFunction() {
		return selectConstructionFunction;
	}

	/**
	 * Get the function for making new construction lines between two points.
	 * 
	 * @return Two point line function.
	 */
	public NewLineFunction getNewLine2Points() {
		return newLine2Points;
	}

	/**
	 * Get the function for making new object lines between two points.
	 * 
	 * @return Object line function.
	 */
	public ObjectLineFunction getObjectLine() {
		return objectLine;
	}

	/**
	 * Get the function for making new vertical construction lines.
	 * 
	 * @return Vertical line function.
	 */
	public NewLineFunction getNewLineVertical() {
		return newLineVertical;
	}

	/**
	 * Get the function for making new horizontal construction lines.
	 * 
	 * @return Horizontal line function.
	 */
	public NewLineFunction getNewLineHorizontal() {
		return newLineHorizontal;
	}

	/**
	 * Get the function for making new construction parallel to a construction
	 * line.
	 * 
	 * @return Parallel line function.
	 */
	public ParallelVisualLineFunction getParallelVisualLine() {
		return parallelVisualLine;
	}

	/**
	 * Get the function for making new construction parallel to a construction
	 * line.
	 * 
	 * @return ParallelDistanceLineFunction.
	 */
	public ParallelDistanceLineFunction getParallelDistanceLine() {
		return parallelDistanceLine;
	}

	/**
	 * Get the function for making new construction perpendicualar to a
	 * construction line.
	 * 
	 * @return Perpendicular line function.
	 */
	public PerpendicularLineFunction getPerpendicularLine() {
		return perpendicularLine;
	}

	/**
	 * @return the bisectorsLineFunction
	 */
	public BisectorsLineFunction getBisectorsLineFunction() {
		return bisectorsLineFunction;
	}

	/**
	 * Get the function for deleting constructions.
	 * 
	 * @return Delete construction line function.
	 */
	public DeleteConstructionFunction getDeleteConstructionLine() {
		return deleteConstructionLine;
	}

	/**
	 * Get the function for deleting all constructions.
	 * 
	 * @return Delete all construction lines function.
	 */
	public DeleteConstructionFunction getDeleteAllConstructionLines() {
		return deleteAllConstructionLines;
	}

	/**
	 * Get the function for making new constructions.
	 * 
	 * @return New circle function.
	 */
	public NewCircleFunction getNewCircleFunction() {
		return newCircleFunction;
	}

	/**
	 * @return the toggleVisibilityAction
	 */
	public ToolAction getToggleVisibilityAction() {
		return toggleVisibilityAction;
	}

	/**
	 * @return the constructionsVisible
	 */
	public boolean isConstructionsVisible() {
		return constructionsVisible;
	}

	/**
	 * @param visible
	 *            New visibility.
	 */
	public void setConstructionsVisible(boolean visible) {
		// Only a real change notifies listeners and redraws.
		if (this.constructionsVisible != visible) {
			this.constructionsVisible = visible;
			if (this.stateListeners != null) {
				// Iterates the live list, so a listener must not add or remove state listeners
				// from this callback.
				for (StateListener l : this.stateListeners) {
					l.constructionVisibilityChanged(this, constructionsVisible);
				}
			}
			// Re-evaluates the enabled functions and renders after the listeners have been told.
			refreshViewport();
		}
	}

	/**
	 * Starts at 0; state listeners hear of it only when setDistance stores a different value.
	 */
	private double distance;

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		// Exact comparison, so only a different value notifies. NaN never equals itself, so
		// setting NaN notifies every time.
		if (this.distance != distance) {
			this.distance = distance;
			if (this.stateListeners != null) {
				for (StateListener l : this.stateListeners) {
					l.constructionDistanceChanged(this, distance);
				}
			}
		}
	}

	@Override
	public boolean isVisible(SnapToConstructions constructions) {
		// Reports the same flag as isConstructionsVisible, for the snap provider.
		return constructionsVisible;
	}

	/**
	 * Interface to listener for state changes.
	 */
	public interface StateListener {
		/**
		 * Called when state changes.
		 * 
		 * @param source
		 *            Function group sources the state change event.
		 * @param visible
		 *            is the construction visible
		 */
		void constructionVisibilityChanged(ConstructionFunctionGroup source, boolean visible);

		/**
		 * Called from setDistance with the new value, only when it differs from the old one.
		 */
		void constructionDistanceChanged(ConstructionFunctionGroup source, double distance);
	}

	/**
	 * Interface to listener for construction selection changes.
	 */
	public interface SelectionListener {
		/**
		 * Called when point selection changes.
		 * 
		 * @param source
		 *            Function group sources the state change event.
		 */
		void selectedPoint(ConstructionFunctionGroup source);

		/**
		 * Called when line selection changes.
		 * 
		 * @param source
		 *            Function group sources the state change event.
		 */
		void selectedLine(ConstructionFunctionGroup source);
	}

	/**
	 * Interface to listener for construction set change.
	 */
	public interface ChangeListener {
		/**
		 * Called when construction points change.
		 * 
		 * @param source
		 *            Function group sources the state change event.
		 */
		void constructionsChanged(ConstructionFunctionGroup source);
	}
}
