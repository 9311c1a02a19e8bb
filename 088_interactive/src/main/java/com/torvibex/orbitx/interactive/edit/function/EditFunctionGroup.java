package com.torvibex.orbitx.interactive.edit.function;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.AttributeTypes;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.orbitx.interactive.construction.function.ConstructionFunctionGroup;
import com.torvibex.orbitx.interactive.edit.function.object.DeleteFunction;
import com.torvibex.orbitx.interactive.edit.function.object.DuplicateFunction;
import com.torvibex.orbitx.interactive.edit.function.object.ExplodeFunction;
import com.torvibex.orbitx.interactive.edit.function.object.ExplodeLineFunction;
import com.torvibex.orbitx.interactive.edit.function.object.FitInFunction;
import com.torvibex.orbitx.interactive.edit.function.object.FlipFunction;
import com.torvibex.orbitx.interactive.edit.function.object.MergeAndDissolveFunction;
import com.torvibex.orbitx.interactive.edit.function.object.MergeFunction;
import com.torvibex.orbitx.interactive.edit.function.object.MoveResizeFunction;
import com.torvibex.orbitx.interactive.edit.function.object.NewObjectBehaviourFunction;
import com.torvibex.orbitx.interactive.edit.function.object.NewSymbolFunction;
import com.torvibex.orbitx.interactive.edit.function.object.NudgeFunction;
import com.torvibex.orbitx.interactive.edit.function.object.OptimizeFunction;
import com.torvibex.orbitx.interactive.edit.function.object.ParallelFunction;
import com.torvibex.orbitx.interactive.edit.function.object.RescaleFunction;
import com.torvibex.orbitx.interactive.edit.function.object.RotateFixedFunction;
import com.torvibex.orbitx.interactive.edit.function.object.RotateFunction;
import com.torvibex.orbitx.interactive.edit.function.object.RotateToClnFunction;
import com.torvibex.orbitx.interactive.edit.function.object.SquareFunction;
import com.torvibex.orbitx.interactive.edit.function.point.AddPointFunction;
import com.torvibex.orbitx.interactive.edit.function.point.AddRemovePartFunction;
import com.torvibex.orbitx.interactive.edit.function.point.AddRemoveSelectedPartFunction;
import com.torvibex.orbitx.interactive.edit.function.point.AreaFromPointFunction;
import com.torvibex.orbitx.interactive.edit.function.point.ConnectFunction;
import com.torvibex.orbitx.interactive.edit.function.point.CutFunction;
import com.torvibex.orbitx.interactive.edit.function.point.DuplicateSegmentFunction;
import com.torvibex.orbitx.interactive.edit.function.point.EraseFunction;
import com.torvibex.orbitx.interactive.edit.function.point.MergePartsFunction;
import com.torvibex.orbitx.interactive.edit.function.point.MovePointFunction;
import com.torvibex.orbitx.interactive.edit.function.point.ParallelSegmentFunction;
import com.torvibex.orbitx.interactive.edit.function.point.PlanigraphFunction;
import com.torvibex.orbitx.interactive.edit.function.point.RemovePointFunction;
import com.torvibex.orbitx.interactive.edit.function.point.RemoveSegmentFunction;
import com.torvibex.orbitx.interactive.edit.function.point.ReversePointsFunction;
import com.torvibex.orbitx.interactive.support.render.Line2DRenderer;
import com.torvibex.orbitx.interactive.support.render.RenderManager;
import com.torvibex.orbitx.interactive.support.snap.SnapToPointList;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.dataseteditor.handles.HandleBoxManager;
import com.torvibex.orbitx.uif.dataseteditor.util.RedoFunction;
import com.torvibex.orbitx.uif.dataseteditor.util.UndoFunction;
import com.torvibex.orbitx.uif.datasetlist.AbstractDataSetListListener;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.datasetlist.ModelItem;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectListListener;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.ChildWindow;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.TransformManager;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.cursor.CursorFactory;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * The Special Editing Functions Group
 *
 */
public final class EditFunctionGroup extends AbstractDataSetListListener
	implements I_DataSetListener, ConstructionFunctionGroup.SelectionListener,
	EditFunctionContext, ObjectListListener, ViewportFunctionGroup, ToolAction.Listener {
	/**
	 * Groups the editing functions for one data set editor. Every change in the selection, the
	 * dataset list, the open datasets or the selected construction line ends in updateEnabled,
	 * which works out each function's enabled state again from the current state.
	 */
	public static final String NAME = "EditFunctionGroup";
	public static final String TOOLBAR_NAME = "Edit Tools";

	/**
	 * This is the DataSetEditor which contains these Functions
	 */
	private DataSetEditor dataSetEditor;

        /**
	 * This manages all handle boxes
	 */
	private HandleBoxManager	handleBoxManager;

        /**
	 * This is the selected objects (handled) group
	 */
	private SelectedObjectsGroup selectedObjectsGroup;

	/**
	 * This is the list of points to snap to
	 */
	private SnapToPointList		snapPointList;

        /**
	 * This draws selected geometries on the screen.
	 */
	private RenderManager renderManager;

	//The Edit Functions
	protected UndoFunction			undo;
	protected RedoFunction			redo;
	protected NewObjectBehaviourFunction			newObject;
	protected MovePointFunction	movePointNewObject;
	protected AddPointFunction	addPointNewObject;
	protected RemovePointFunction	removePointNewObject;
	protected AddRemovePartFunction	addRemovePartNewObject;
	protected AddRemovePartFunction	removePartNewObject;
	protected NewSymbolFunction addSymbolObject;


	protected RotateToClnFunction	rotateObjectToCLnFunction;
	protected MoveResizeFunction	moveResizeObjectToggle;
	protected MoveResizeFunction	moveResizeObject;
	protected RotateFunction		rotate;
	protected RotateFixedFunction	rotateClockwise;
	protected RotateFixedFunction	rotateCounterClockwise;
	protected FlipFunction			constructionLineFlip;
	protected RescaleFunction		rescale;
	protected FitInFunction fitInFunction;
	protected MergeFunction			merge;
	protected MergeAndDissolveFunction	mergeAndDissolve;
	protected ExplodeFunction		explode;
	protected ExplodeLineFunction	explodeLine;
	protected DuplicateFunction	duplicate;
	protected ParallelFunction	parallelPoint;
	protected ParallelFunction	parallelDistance;
	protected SquareFunction	square;
	protected SquareFunction	squareCLN;
	protected NudgeFunction		nudgeLeft;
	protected NudgeFunction		nudgeRight;
	protected NudgeFunction		nudgeDown;
	protected NudgeFunction		nudgeUp;
	protected EraseFunction			erase;
	protected DeleteFunction		delete;
	protected MovePointFunction	movePointToggle;
	protected MovePointFunction	movePoint;
	protected AddPointFunction	addPoint;
	protected RemovePointFunction	removePoint;
	protected CutFunction			cut;
	protected MergePartsFunction	mergeParts;
	protected ConnectFunction		connect;
	protected DuplicateSegmentFunction	duplicateSegment;
	protected ParallelSegmentFunction	parallelSegmentPoint;
	protected ParallelSegmentFunction	parallelSegmentDistance;
	protected AddRemovePartFunction	addRemovePart;
	protected AddRemovePartFunction	removePart;
	protected AddRemoveSelectedPartFunction	addRemoveSelectedPart;
	protected RemoveSegmentFunction	removeSegment;
	protected ReversePointsFunction		reversePoints;
	protected OptimizeFunction	optimizePoints;
	protected AreaFromPointFunction	areaFromPoint;
	protected PlanigraphFunction	planigraph;

	/**
	 * This is the Selection Cursor
	 */
	private Cursor			selectCursor;

	/**
	 * This is the Editing Cursor
	 */
	private Cursor			editCursor;

	/**
	 * This is the Toolbar
	 */
	private EditFunctionToolbar	toolbar;

	/**
	 * This is set true if the Group is enabled
	 */
	private boolean			enabled = true;

	/**
	 * This holds the list of StateListeners
	 */
	private List<StateListener> stateListeners;

	/**
	 * This is the distance used for object functions
	 */
	private double			distanceObject;

	/**
	 * This is the distance used for point functions
	 */
	private double			distancePoint;

	//region Constructor

	/**
	 * Creates a new Edit Functions Group for the
	 * given DataSetEditor
	 */
	public EditFunctionGroup( DataSetEditor dataSetEditor) {

		//Set the dataSetEditor
		this.dataSetEditor = dataSetEditor;

		//Build the HandleBoxManager
		this.handleBoxManager = new HandleBoxManager(this);

		//Add a handled group object to the manager
		this.selectedObjectsGroup = new SelectedObjectsGroup(this.dataSetEditor);
		// The selected objects group is attached to the handle box manager before any function is
		// created and before updateEnabled first runs.
		this.handleBoxManager.setHandledObject(this.selectedObjectsGroup);

		//Create all of the actions
		this.undo = new UndoFunction(this);
		this.redo = new RedoFunction(this);
		this.newObject=new NewObjectBehaviourFunction(this);
                // movePointNewObject and movePoint are built with the same arguments. They are
                // still separate instances, each with its own enabled state.
                this.movePointNewObject = new MovePointFunction(this, 0, null);
		this.addPointNewObject = new AddPointFunction(this);
		this.removePointNewObject = new RemovePointFunction(this);
		this.addRemovePartNewObject = new AddRemovePartFunction(this, 10);
		// Built with the same argument as removePart, just as addRemovePartNewObject matches
		// addRemovePart. Each pair is two instances that are enabled separately.
		this.removePartNewObject = new AddRemovePartFunction(this, 13);
		// The parent window is taken from the UI manager, so the data set editor's UI manager must
		// already exist when this group is built.
		this.addSymbolObject = new NewSymbolFunction(this,this.dataSetEditor.getUIManager().getParentWindow());


		this.moveResizeObjectToggle = new MoveResizeFunction(this, 1, null);

		this.movePointToggle = new MovePointFunction(this, 1, null);
		this.moveResizeObject = new MoveResizeFunction(this, 0, null);

		this.rotate = new RotateFunction(this);
		this.rotateObjectToCLnFunction = new RotateToClnFunction(this);

		// The 0 instance is the one returned by getRotateClockwise; the 1 instance is returned by
		// getRotateCounterClockwise.
		this.rotateClockwise = new RotateFixedFunction(this, 0);
		
                this.rotateCounterClockwise = new RotateFixedFunction(this, 1);
		this.constructionLineFlip = new FlipFunction(this);
		this.merge = new MergeFunction(this);
		this.mergeAndDissolve = new MergeAndDissolveFunction(this);
		this.explode = new ExplodeFunction(this);
		this.explodeLine = new ExplodeLineFunction(this);
		this.erase = new EraseFunction(this);
		this.duplicate = new DuplicateFunction(this);
		// The point and distance variants differ only in the first argument. getParallelPoint
		// returns the 0 instance and getParallelDistance the 1 instance, and the segment variants
		// follow the same pattern.
		this.parallelPoint = new ParallelFunction(this, 0, 1, false);
		this.parallelDistance = new ParallelFunction(this, 1, 1, false);
		// getSquare returns the 0 instance and getSquareCLN the 1 instance. The 1 instance is
		// enabled only when a construction line is selected.
		this.square = new SquareFunction(this, 0);
		this.squareCLN = new SquareFunction(this, 1);
		//Nudge directions: left, right, down, up
		this.nudgeLeft = new NudgeFunction(this, 0);
		this.nudgeRight = new NudgeFunction(this, 1);
		this.nudgeDown = new NudgeFunction(this, 2);
		this.nudgeUp = new NudgeFunction(this, 3);
		
		this.rescale = new RescaleFunction(this);
		
                this.fitInFunction = new FitInFunction(this);

		this.delete = new DeleteFunction(this);
		this.removePart = new AddRemovePartFunction(this, 13);
		this.parallelSegmentDistance = new ParallelSegmentFunction(this, 1, 1, false);
		this.movePoint = new MovePointFunction(this, 0, null);
		this.addPoint = new AddPointFunction(this);
		this.removePoint = new RemovePointFunction(this);
		this.cut = new CutFunction(this);
		this.planigraph = new PlanigraphFunction(this);
		this.mergeParts = new MergePartsFunction(this);
		this.connect = new ConnectFunction(this);
		this.reversePoints=new ReversePointsFunction(this);
		this.optimizePoints=new OptimizeFunction(this);
		this.duplicateSegment = new DuplicateSegmentFunction(this);
		this.parallelSegmentPoint = new ParallelSegmentFunction(this, 0, 1, false);
		this.areaFromPoint = new AreaFromPointFunction(this);
		this.addRemovePart = new AddRemovePartFunction(this, 10);
		this.addRemoveSelectedPart = new AddRemoveSelectedPartFunction(this);
		this.removeSegment = new RemoveSegmentFunction(this);


		//Update the enabled state of the group
		this.updateEnabled();

		//Turn on the handle box editor
		this.handleBoxManager.setMode(this.moveResizeObject);

		//Create an empty Snap Point List
		this.snapPointList = new SnapToPointList(this.getDataSetEditor().
                        getSnapManager());

		//Add this list to the snap manager
		this.getDataSetEditor().getSnapManager().addProvider(this.snapPointList);

		//Listen to selected objects
		this.getDataSetEditor().getSelectedObjects().addListener(this);

		//Listen to recordable (model) changes
		this.getDataSetEditor().getUIManager().getDataSetList().addListener(
			this);

		//Listen to dataset changes on the client
		this.getDataSetEditor().getOrbitClient().addDataSetListener(this);

		//Listen to changes to the construction lines
		ConstructionFunctionGroup constructionGroup =
			(ConstructionFunctionGroup)this.getDataSetEditor().
                        getFunctionManager().findFunctionGroup(
				"ConstructionFunctionGroup");
		// If no construction group is registered, this group gets no construction line
		// notifications, and the construction-line functions stay off.
		if (constructionGroup != null) {
			constructionGroup.addSelectionListener(this);
		}

		//Create the cursors 
		this.selectCursor = CursorFactory.create("interactive.editeditor.pointer.cursor");
		this.editCursor = new Cursor(Cursor.CROSSHAIR_CURSOR);

		//Set the distances
		this.distanceObject = 1.0;
		// Both distances start at 1.0. They change only through the setters, which notify the
		// state listeners.
		this.distancePoint = 1.0;

		Message.print(EditFunctionGroup.NAME,
			"Created the Edit Functions Group.");
	}

	//endregion constructor

	//region -- Public methods

	/**
	 * Adds a listener
	 */
	public final void addListener(StateListener listener) {
		// A null listener is ignored. The list is created on the first add and stays null until
		// then.
		if (listener == null) {
			return;
		}
		if (this.stateListeners == null) {
			this.stateListeners = new ArrayList<>();
		}
		// Duplicates are not filtered. A listener added twice is notified twice per change and
		// needs two removals.
		this.stateListeners.add(listener);
	}

	/**
	 * Removes a listener
	 */
	public final void removeListener(StateListener listener) {
		if (this.stateListeners != null) {
			this.stateListeners.remove(listener);
		}
	}

	/**
	 * The select action. This group has none.
	 */
	public final ToolAction getSelectAction() {
		return null;
	}

	/**
	 * The deselect action. This group has none.
	 */
	public final ToolAction getDeselectAction() {
		return null;
	}

	/**
	 * Gets the Undo Function
	 */
	public final UndoFunction getUndo() {
		return this.undo;
	}

	/**
	 * Gets the Redo Function
	 */
	public final RedoFunction getRedo() {
		return this.redo;
	}

	/**
	 * Gets the new Object Function
	 */
	public final NewObjectBehaviourFunction getNewObject() {
		return this.newObject;
	}

	/**
	 * Gets the MovePoint Function
	 */
	public final MovePointFunction getMovePointNewObject() {
		return this.movePointNewObject;
	}

	/**
	 * Gets the AddPoint Function
	 */
	public final AddPointFunction getAddPointNewObject() {
		return this.addPointNewObject;
	}

	/**
	 * Gets the RemovePoint Function
	 */
	public final RemovePointFunction getRemovePointNewObject() {
		return this.removePointNewObject;
	}

	/**
	 * Gets the AddRemovePart Function
	 */
	public final AddRemovePartFunction getAddRemovePartNewObject() {
		return this.addRemovePartNewObject;
	}

	/**
	 * Gets the RemovePart Function
	 */
	public final AddRemovePartFunction getRemovePartNewObject() {
		return this.removePartNewObject;
	}

	/**
	 * Gets the add symbol Function
	 */
	public final NewSymbolFunction getAddSymbolObject() {
		return this.addSymbolObject;
	}
	
	/**
	 * Gets the RotateToClnFunction which is used to rotate objects to
         * a Construction Line
	 */
	public final RotateToClnFunction getRotateObjectToCLnFunction() {
		return this.rotateObjectToCLnFunction;
	}

	/**
	 * Gets the toggled MoveResize function
	 */
	public final MoveResizeFunction getMoveResizeObjectToggle() {
		return this.moveResizeObjectToggle;
	}

	/**
	 * Get the MoveResize, Single Object function
	 */
	public final MoveResizeFunction getMoveResizeObject() {
		return this.moveResizeObject;
	}

	/**
	 * Get the RotateFunction
	 */
	public final RotateFunction getRotate() {
		return this.rotate;
	}

	/**
	 * Get the RotateFixedFunction that rotates clockwise
	 */
	public final RotateFixedFunction getRotateClockwise() {
		return this.rotateClockwise;
	}

	/**
	 * Get the RotateFixedFunction that rotates counter-clockwise
	 */
	public final RotateFixedFunction getRotateCounterClockwise() {
		return this.rotateCounterClockwise;
	}

	/**
	 * Get the construction line FlipFunction
	 */
	public final FlipFunction getConstructionLineFlip() {
		return this.constructionLineFlip;
	}

        /**
	 * Get the RescaleFunction
	 */
	public final RescaleFunction getRescale() {
		return this.rescale;
	}

	/**
	 * Get the FitInFunction
	 */
	public final FitInFunction getFitInFunction() {
		return this.fitInFunction;
	}

	/**
	 * Get the MergeFunction
	 */
	public final MergeFunction getMerge() {
		return this.merge;
	}

	/**
	 * Get the MergeAndDissolveFunction
	 */
	public final MergeAndDissolveFunction getMergeAndDissolve() {
		return this.mergeAndDissolve;
	}

	/**
	 * Get the Explode Function
	 */
	public final ExplodeFunction getExplode() {
		return this.explode;
	}
	
	/**
	 * Get the Explode by Line Function
	 */
	public final ExplodeLineFunction getExplodeLine() {
		return this.explodeLine;
	}

	/**
	 * Get the DuplicateFunction
	 */
	public final DuplicateFunction getDuplicate() {
		return this.duplicate;
	}

	/**
	 * Get the ParallelFunction using the point method
	 */
	public final ParallelFunction getParallelPoint() {
		return this.parallelPoint;
	}

	/**
	 * Get the ParallelFunction using the distance method
	 */
	public final ParallelFunction getParallelDistance() {
		return this.parallelDistance;
	}

	/**
	 * Get the Square Function
	 */
	public final SquareFunction getSquare() {
		return this.square;
	}

	/**
	 * Get the Square to Construction Line Function
	 */
	public final SquareFunction getSquareCLN() {
		return this.squareCLN;
	}

	/**
	 * Returns the nudge left button
	 */
	public final NudgeFunction getNudgeLeft() {
		return this.nudgeLeft;
	}

	/**
	 * Returns the nudge right button
	 */
	public final NudgeFunction getNudgeRight() {
		return this.nudgeRight;
	}

	/**
	 * Returns the nudge down button
	 */
	public final NudgeFunction getNudgeDown() {
		return this.nudgeDown;
	}

	/**
	 * Returns the nudge up button
	 */
	public final NudgeFunction getNudgeUp() {
		return this.nudgeUp;
	}

	/**
	 * Get the EraseFunction
	 */
	public final EraseFunction getErase() {
		return this.erase;
	}

	/**
	 * Get the DeleteFunction
	 */
	public final DeleteFunction getDelete() {
		return this.delete;
	}

	/**
	 * Get the MovePointToggle Function
	 */
	public final MovePointFunction getMovePointToggle() {
		return this.movePointToggle;
	}

	/**
	 * Get the MovePoint Function
	 */
	public final MovePointFunction getMovePoint() {
		return this.movePoint;
	}

	/**
	 * Get the Add Point function
	 */
	public final AddPointFunction getAddPoint() {
		return this.addPoint;
	}

	/**
	 * Get the Remove Point function.
	 * This function performs removal of a point
	 */
	public final RemovePointFunction getRemovePoint() {
		return this.removePoint;
	}

	/**
	 * Get the CutFunction
	 */
	public final CutFunction getCut() {
		return this.cut;
	}

	/**
	 * Get the Merge Parts function.
	 * This function is used to merge the parts of selected objects
	 */
	public final MergePartsFunction getMergeParts() {
		return this.mergeParts;
	}

	/**
	 * Get the ConnectFunction
	 */
	public final ConnectFunction getConnect() {
		return this.connect;
	}

	/**
	 * Get a DuplicateSegmentFunction
	 */
	public final DuplicateSegmentFunction getDuplicateSegment() {
		return this.duplicateSegment;
	}

	/**
	 * Gets a ParallelSegmentFunction of the Point variety
	 */
	public final ParallelSegmentFunction getParallelSegmentPoint() {
		return this.parallelSegmentPoint;
	}

	/**
	 * Gets a ParallelSegmentFunction based on a distance
	 */
	public final ParallelSegmentFunction getParallelSegmentDistance() {
		return this.parallelSegmentDistance;
	}

	public final AddRemovePartFunction getAddRemovePart() {
		return this.addRemovePart;
	}

	public final AddRemovePartFunction getRemovePart() {
		return this.removePart;
	}

	public final AddRemoveSelectedPartFunction getAddRemoveSelectedPart() {
		return this.addRemoveSelectedPart;
	}

	public final RemoveSegmentFunction getRemoveSegment() {
		return this.removeSegment;
	}

	public final ReversePointsFunction getReversePoints() {
		return this.reversePoints;
	}

	public final OptimizeFunction getOptimizePoints() {
		return this.optimizePoints;
	}

	public final AreaFromPointFunction getAreaFromPoint() {
		return this.areaFromPoint;
	}   
        
        public final PlanigraphFunction getPlanigraph() {
		return this.planigraph;
	}
	


        /**
	 * Gets the remove point function. This function is used to delete
         * a point
	 */
	@Override
	public final RemovePointFunction getRemovePointFunction() {
		// Returns the same instance as getRemovePoint.
		return this.removePoint;
	}

        /**
	 * Retrieves the merge function.
	 */
	public final MergeFunction getMergeFunction() {
		// Returns the same instance as getMerge.
		return this.merge;
	}

	public final MergePartsFunction getMergePartsFunction() {
		// Returns the same instance as getMergeParts.
		return this.mergeParts;
	}

        /**
	 * Gets the distance used for object functions
	 */
	@Override
	public final double getDistanceObject() {
		return this.distanceObject;
	}

	/**
	 * Sets the distance used for object functions
	 */
	public final void setDistanceObject(double distance) {
		// There is no range check: any value, including zero, a negative number or NaN, is stored
		// and passed to listeners.
		this.distanceObject = distance;

		Message.printDebug(EditFunctionGroup.NAME,
				"Object distance set to " + distance);

		//Inform any listeners
		if (this.stateListeners != null) {
			// A listener must not add or remove state listeners inside this callback. Changing an
			// ArrayList during a for-each loop throws ConcurrentModificationException.
			for (StateListener listener : this.stateListeners) {
				listener.editDistanceObjectChanged(this, distance);
			}
		}
	}

	/**
	 * Gets the distance used for point functions
	 */
	@Override
	public final double getDistancePoint() {
		return this.distancePoint;
	}

	/**
	 * Sets the distance used for point functions
	 */
	public final void setDistancePoint(double distance) {
		// As with the object distance, any value is accepted and broadcast unchanged. Unlike the
		// object setter, nothing is logged.
		this.distancePoint = distance;

		//Inform any listeners
		if (this.stateListeners != null) {
			for (StateListener listener : this.stateListeners) {
				listener.editDistancePointChanged(this, distance);
			}
		}
	}

	/**
	 * Gets the data set editor
	 */
	@Override
	public final DataSetEditor getDataSetEditor() {
		return this.dataSetEditor;
	}

	/**
	 * Gets the Viewport Function Manager.
	 */
	@Override
	public final ViewportFunctionManager getManager() {
		return this.getDataSetEditor().getUIManager().getViewportFunctionManager();
	}

	/**
	 * Gets the RenderManager
	 */
	@Override
        public final RenderManager getRenderManager() {

		//Create the render manager if it is null
		if (this.renderManager == null) {

			//Create the Render Manager
			this.renderManager = new RenderManager();

			//Get the viewport
			I_ViewportComponent viewport = this.getDataSetEditor().
				getUIManager().getViewportComponent();

			//Get the transform manager
			TransformManager transformManager = this.getDataSetEditor().
				getTransformManager();

			//Create a line renderer
			Line2DRenderer renderer = new Line2DRenderer(viewport, transformManager);

			//Add this to the RenderManager
			this.renderManager.addLineRendererListener(renderer);

		}

		//Return the render manager
		return this.renderManager;
	}

        //------------------------------------------------------------------------------------------------------------------------

	/**
	 * The name of the group
	 */
	public final String getName() {
		return NAME;
	}

	/**
	 * Gets the list of functions in this group
	 */
	public final ViewportFunction[] getFunctions() {
		// The nudges, explode, explodeLine, reversePoints, optimizePoints, areaFromPoint and
		// planigraph are created in the constructor but are not part of this array.
		return new ViewportFunction[]{
				this.movePointNewObject,
				this.addPointNewObject,
				this.removePointNewObject,
				this.addRemovePartNewObject,
				this.removePartNewObject,
				this.addSymbolObject,
				this.moveResizeObjectToggle,
				this.moveResizeObject,
				this.rotate,
				this.rotateClockwise,
				this.rotateCounterClockwise,
				this.rotateObjectToCLnFunction,
				this.constructionLineFlip,
				this.rescale,
				this.fitInFunction,
				this.merge,
				this.duplicate,
				this.mergeAndDissolve,
				this.parallelPoint, this.parallelDistance,
				this.square,
				this.squareCLN,
				this.erase, this.delete,
				this.newObject,
				this.movePointToggle,
				this.movePoint,
				this.addPoint,
				this.removePoint,
				this.cut,
				this.mergeParts,
				this.connect,
				this.duplicateSegment,
				this.parallelSegmentPoint,
				this.parallelSegmentDistance,
				this.addRemovePart,
				this.removePart,
				this.addRemoveSelectedPart,
				this.removeSegment,
				this.undo, this.redo};
	}

	/**
	 * Returns the ToolBar window of this Function Group,
	 * creating it on first use.
	 */
	public final ChildWindow getToolBar() {
		//Create the toolbar if it doesn't exist.
		if (this.toolbar == null) {
			// Created on the first request and reused after that.
			this.toolbar = new EditFunctionToolbar(this);
		}
		return this.toolbar.getWindow();
	}

	/**
	 * Returns the HandleBoxManager associated with
	 * this EditGroup.
	 */
	@Override
	public final HandleBoxManager getHandleBoxManager() {
		return this.handleBoxManager;
	}

	/**
	 * Sets the group to be enabled or disabled
	 */
	public final void setEnabled(boolean value) {
		// Running updateEnabled again applies the flag to every function at once. Delete, undo and
		// redo can still become enabled while the flag is false.
		this.enabled = value;

		//update the enabled of all of the functions to this setting.
		this.updateEnabled();
	}

	/**
	 * Gets rid of references held by this FunctionGroup
	 */
	public final void close() {
	}

	/**
	 * This group has no display hot spot.
	 */
	public final boolean hasDisplayHotspot() {
		return false;
	}

	/**
	 * Does nothing, as this group has no display hot spot.
	 */
	public final void findDisplayHotspot(MouseEvent event) {
	}

	/**
	 * Does nothing, as this group has no display hot spot.
	 */
	public final void doClickDisplayHotspot() {
	}

	/**
	 * Sets the list of points to snap to
	 */
	@Override
	public final void setListToSnap(List<Coordinate> points) {
		this.snapPointList.setPointList(points);
	}

	/**
	 * Gets the list of points to snap to
	 */
	@Override
	public final SnapToPointList getListToSnap() {
		return this.snapPointList;
	}

	/**
	 * Gets the selection cursor
	 */
	@Override
	public final Cursor getSelectCursor() {
		return this.selectCursor;
	}

	/**
	 * Gets the editing cursor
	 */
	@Override
	public final Cursor getEditCursor() {
		return this.editCursor;
	}

	/**
	 * Sets whether a mouse-click should result in
	 * default behaviour on the selected objects group
	 */
	@Override
	public final void setDefaultMouseClick(boolean result) {
		this.selectedObjectsGroup.setDefaultMouseClick(result);
	}

	/**
	 * This gets the array of all of the objects
	 * currently selected.
	 */
	@Override
	public final ObjectWrapper[] getObjectWrappers() {
		return this.getDataSetEditor().getSelectedObjects().list();
	}

        /**
	 * Get the selected object holders
	 */
	public final ObjectHolder[] getObjectHolders() {
		ObjectWrapper[] wrappers = this.getDataSetEditor().
			getSelectedObjects().list();
		// Holders are in the same order as the selection list. An empty selection gives an empty
		// array.
		ObjectHolder[] holders = new ObjectHolder[wrappers.length];
		for (int i = 0; i < holders.length; i++) {
			holders[i] = wrappers[i].getHolder();
		}
		return holders;
	}

        /**
	 * Determine the selected new object properties
	 */
	@Override
	public final ItemHolder getSelectedNewObjectProps() {
		//Get the selected item
		ModelItem item = this.getDataSetEditor().getUIManager().getDataSetList().
                        getRecordable();
		// With no recordable item the result is null, which updateEnabled treats as no symbol
		// selected.
		if (item == null) {
			return null;
		}

		//Create a new item holder
		ItemHolder holder = new ItemHolder(new Object[]{item.getDataSet(),
                                item.getModel()}, "");
		// updateEnabled casts the array back in this order: dataset first, then model.
		return holder;
	}

	/**
	 * Returns a reference to the object which is used
	 * to handle the selected objects
	 */
	@Override
	public final SelectedObjectsGroup getSelectedObjectsGroup() {
		return this.selectedObjectsGroup;
	}

        /**
	 * This returns true if the selection is a single symbol.
	 */
	@Override
	public final boolean isOnlySelectedSymbol() {
		// A new SelectedSymbol is built on every call, so the answer always reflects the current
		// selection.
		return new SelectedSymbol(this.getDataSetEditor(), null).isSingleSymbol();
	}

        /**
	 * Returns true if any selected object has a geometry other than a point.
	 *
	 */
	public final boolean hasNoPoints() {
		// An empty or missing selection gives false. Otherwise the result is true as soon as one
		// object has a geometry code other than 0.
		ObjectList ol = this.getDataSetEditor().getSelectedObjects();
		if (ol == null || ol.size() == 0) {
			return false;
		}

		for (int i = 0; i < ol.size(); i++) {
			int geom = ol.get(i).getModelDefinition().getSpatialGeometry();
			if (geom != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if any selected object has a geometry other than an area.
	 *
	 */
	public final boolean hasNoAreas() {
		// An empty or missing selection gives false. Otherwise the result is true as soon as one
		// object has a geometry code other than 2.
		ObjectList ol = this.getDataSetEditor().getSelectedObjects();
		if (ol == null || ol.size() == 0) {
			return false;
		}

		for (int i = 0; i < ol.size(); i++) {
			int geom = ol.get(i).getModelDefinition().getSpatialGeometry();
			if (geom != 2) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Returns true if any selected object has a geometry other than a line.
	 *
	 */
	public final boolean hasNoLines() {
		// An empty or missing selection gives false. Otherwise the result is true as soon as one
		// object has a geometry code other than 1.
		ObjectList ol = this.getDataSetEditor().getSelectedObjects();
		if (ol == null || ol.size() == 0) {
			return false;
		}

		for (int i = 0; i < ol.size(); i++) {
			int geom = ol.get(i).getModelDefinition().getSpatialGeometry();
			if (geom != 1) {
				return true;
			}
		}
		return false;
	}

        /**
	 * This updates the enabled state of each Function
	 * based on the selected state of the objects
	 */
	@Override
        public final void updateEnabled() {
		//Get the new symbol properties
		ItemHolder symbolItem = this.getSelectedNewObjectProps();
		boolean symbolSelected = false;
		I_DataSet dataSet = null;
		ModelDefinition recordableModel = null;
		if (symbolItem != null) {
			symbolSelected = true;
			// getSelectedNewObjectProps puts the dataset at index 0 and the model at index 1.
			// These casts depend on that order.
			Object[] objects = (Object[]) symbolItem.getObject();
			dataSet = (I_DataSet) objects[0];
			recordableModel = (ModelDefinition) objects[1];
		}

		//If the dataset is closed then don't go any further
		if (dataSet != null) {
			if (dataSet.isClosed()) {
				return;
			}
		}

		//Update the recordable item
		StandardFunctionGroup standardGroup = (StandardFunctionGroup) this.
			getDataSetEditor().getUIManager().getViewportFunctionManager().
			findFunctionGroup("StandardFunctionGroup");

		// The standard group is used without a null check, so it must already be registered with
		// the viewport function manager. This includes the call made from the constructor. With no
		// recordable item, a null dataset and a null model are passed on.
		standardGroup.setNewObjectDataSet(dataSet);

		standardGroup.setNewObjectModel(recordableModel);

		//Get all objects
		ObjectList obj = this.getDataSetEditor().getSelectedObjects();

		//Determine how many objects are selected
		int objectsSelected = 0;
		if (obj != null) {
			objectsSelected = obj.size();
			// A selection whose content is not editable counts as zero selected objects, as does
			// one whose check throws. Either way it takes the same path as an empty selection
			// below.
			try {
				if (!obj.isContentEditable()) {
					objectsSelected = 0;
				}
			} catch (Exception ignored) {
				Message.printError(EditFunctionGroup.NAME, ignored,
					"Error while checking if the objects are editable");
				objectsSelected = 0;
			}
		}

		boolean symbolSelectedSingle = this.isOnlySelectedSymbol();
		
                // True when the dataset list shows at least one dataset.
                boolean dsExists=this.getDataSetEditor().getUIManager().getDataSetList().getVisibleDataSetCount()==0 ? false : true;

                if(symbolSelected){
                    boolean modrec = addSymbolObject.hasLibraryModifier(dataSet, recordableModel);
                    boolean btenabled = modrec && addSymbolObject.hasDirectLinkChoiceModifier(dataSet, recordableModel);
                    // Adding a symbol also needs both modifiers on the recordable model, at least
                    // one visible dataset, and a recordable model with geometry code 0.
                    // hasDirectLinkChoiceModifier is only asked when hasLibraryModifier returned
                    // true.
                    addSymbolObject.setEnabled(this.enabled && btenabled && dsExists && recordableModel.getSpatialGeometry()== 0);
                    newObject.setEnabled(this.enabled && dsExists); 
                }else{
                    addSymbolObject.setEnabled(false);
                    newObject.setEnabled(false);
                }
                // Runs whether or not a recordable item exists, after the symbol function's
                // enabled state has been decided.
                addSymbolObject.updateCLnState();

		//If objects are selected
		if (objectsSelected > 0) {
			try {
				this.movePointNewObject.setEnabled(this.enabled);
				this.addPointNewObject.setEnabled(this.enabled);
				// When the selection is a single symbol, these stay off: removing a point of the
				// new object, rescaling, point removal, reversing points and segment removal.
				if(!symbolSelectedSingle){
					this.removePointNewObject.setEnabled(this.enabled);
				}else{
					this.removePointNewObject.setEnabled(false);
				}
				this.addRemovePartNewObject.setEnabled(this.enabled);
				this.removePartNewObject.setEnabled(this.enabled);
				this.explode.setEnabled(this.enabled);
				// hasNoLines returns true as soon as one selected object has a geometry code other
				// than 1. So explodeLine is enabled only when every selected object has code 1.
				if(!hasNoLines()){
                                    this.explodeLine.setEnabled(this.enabled);
                                }
                                else{
                                    this.explodeLine.setEnabled(false);
                                }
				// The merge functions are switched on only when two or more objects are selected.
				if (objectsSelected > 1) {
					this.mergeAndDissolve.setEnabled(this.enabled);
					this.merge.setEnabled(this.enabled);
				}
				else {
					this.mergeAndDissolve.setEnabled(false);
					this.merge.setEnabled(false);
				}
				this.moveResizeObject.setEnabled(this.enabled);
				this.rotate.setEnabled(this.enabled);
				this.rotateClockwise.setEnabled(this.enabled);
				this.rotateCounterClockwise.setEnabled(this.enabled);

				ConstructionFunctionGroup constructionGroup = (ConstructionFunctionGroup) this.
					getDataSetEditor().getFunctionManager().findFunctionGroup(
						"ConstructionFunctionGroup");
				// A missing construction group counts as having no selected construction line.
				boolean enableCLn = constructionGroup == null ? false : constructionGroup.
					getSelectedLine() != null;
				this.constructionLineFlip.setEnabled(this.enabled && enableCLn);
				boolean enableRotateToCLn = false;
				// objectsSelected is positive only when obj is non-null, so this check always
				// passes in this branch.
				if (obj != null) {
					enableRotateToCLn = this.rotateObjectToCLnFunction.
						hasDirectLinkRotateModifiers(obj);
				}

				// Check if we need to set the enable of the button: Rotate selected object(s) to construction line
				this.rotateObjectToCLnFunction.setEnabled(this.enabled && enableCLn &&
					enableRotateToCLn);

				// Check if we need to set the enable of the button: Resize the selected object(s).
				if(!symbolSelectedSingle){
					this.rescale.setEnabled(this.enabled);
				}else{
					this.rescale.setEnabled(false);
				}


				this.fitInFunction.setEnabled(this.enabled);
				// Duplicating and both parallel functions also need a recordable item in the
				// dataset list.
				this.duplicate.setEnabled(this.enabled && symbolSelected);

				//Only enable if the selection contains non-point geometries
				if (hasNoPoints()) {
					this.parallelPoint.setEnabled(this.enabled && symbolSelected);
					this.parallelDistance.setEnabled(this.enabled && symbolSelected);
					this.square.setEnabled(this.enabled);
					// Same condition as enableCLn above: squaring to a construction line needs a
					// registered construction group with a selected line.
					if (constructionGroup != null &&
						constructionGroup.getSelectedLine() != null) {
						this.squareCLN.setEnabled(this.enabled);
					}
					else {
						this.squareCLN.setEnabled(false);
					}
				}
				else {
					this.parallelPoint.setEnabled(false);
					this.parallelDistance.setEnabled(false);
					this.square.setEnabled(false);
					this.squareCLN.setEnabled(false);
				}



				this.nudgeLeft.setEnabled(this.enabled);
				this.nudgeRight.setEnabled(this.enabled);
				this.nudgeDown.setEnabled(this.enabled);
				this.nudgeUp.setEnabled(this.enabled);
				
				this.erase.setEnabled(this.enabled);

				//Enable for all objects
				this.delete.setEnabled(true);

				// areaFromPoint depends only on the group flag and canOperate. The else branch
				// uses the same expression, so the selection does not affect it.
				this.areaFromPoint.setEnabled(this.enabled && areaFromPoint.
					canOperate());

				// Point Functions
				this.optimizePoints.setEnabled(this.enabled);
				this.movePoint.setEnabled(this.enabled);
				this.addPoint.setEnabled(this.enabled);
				if (!symbolSelectedSingle) {
					this.removePoint.setEnabled(this.enabled);
					this.reversePoints.setEnabled(this.enabled);
				}
				else {
					this.removePoint.setEnabled(false);
					this.reversePoints.setEnabled(false);
				}

				//Only enable if the selection contains non-point geometries
				if (hasNoPoints()) {
					this.cut.setEnabled(this.enabled);
					this.mergeParts.setEnabled(this.enabled);
					//Connecting needs non-area geometries in the selection
					if(hasNoAreas()){
						this.connect.setEnabled(this.enabled);
					}
					else{
						this.connect.setEnabled(false);
                                        }


					this.duplicateSegment.setEnabled(this.enabled);
					this.parallelSegmentPoint.setEnabled(this.enabled);
					this.parallelSegmentDistance.setEnabled(this.enabled);
					this.planigraph.setEnabled(this.enabled);
				}
				else {
					this.cut.setEnabled(false);
					this.mergeParts.setEnabled(false);
					this.connect.setEnabled(false);
					this.duplicateSegment.setEnabled(false);
					this.parallelSegmentPoint.setEnabled(false);
					this.parallelSegmentDistance.setEnabled(false);
					this.planigraph.setEnabled(false);
				}
				this.addRemovePart.setEnabled(this.enabled);
				this.removePart.setEnabled(this.enabled);
				//If the selected dataset is shown, then enable
				//AddRemoveSelected
				DataSetList list = this.getDataSetEditor().getUIManager().
					getDataSetList();
				DataSetListItem item = list.getSelected();
				// The part function that acts on the selected dataset needs a selected list item
				// that is currently visible.
				if (item != null && item.isVisible()) {
					this.addRemoveSelectedPart.setEnabled(this.enabled);
				}
				else {
					this.addRemoveSelectedPart.setEnabled(false);
				}

				if (!symbolSelectedSingle) {
					this.removeSegment.setEnabled(this.enabled);
				}
				else {
					this.removeSegment.setEnabled(false);
				}

			}
			catch (Exception ignored) {
				Message.printError(EditFunctionGroup.NAME, ignored,
					"Error while getting model definition");
			}
		}//no objects selected
		else {
			this.movePointNewObject.setEnabled(false);
			this.addPointNewObject.setEnabled(false);
			this.removePointNewObject.setEnabled(false);
			this.addRemovePartNewObject.setEnabled(false);
			this.removePartNewObject.setEnabled(false);
			this.moveResizeObject.setEnabled(false);
			this.rotate.setEnabled(false);
			this.rotateClockwise.setEnabled(false);
			this.rotateCounterClockwise.setEnabled(false);
			this.rotateObjectToCLnFunction.setEnabled(false);
			this.constructionLineFlip.setEnabled(false);
			this.rescale.setEnabled(false);
			this.fitInFunction.setEnabled(false);
			this.merge.setEnabled(false);
			// obj can still hold objects here when its content is not editable, because
			// objectsSelected was forced to 0 above. In that case duplicate is still enabled when
			// the group is enabled and a recordable item exists.
			this.duplicate.setEnabled(this.enabled && obj.size() > 0 &&
				symbolSelected);
			this.parallelPoint.setEnabled(false);
			this.parallelDistance.setEnabled(false);
			this.square.setEnabled(false);
			this.squareCLN.setEnabled(false);
			this.nudgeLeft.setEnabled(false);
			this.nudgeRight.setEnabled(false);
			this.nudgeDown.setEnabled(false);
			this.nudgeUp.setEnabled(false);
			this.mergeAndDissolve.setEnabled(false);
			this.explode.setEnabled(false);
			this.explodeLine.setEnabled(false);
			this.erase.setEnabled(false);
			this.delete.setEnabled(false);
			this.areaFromPoint.setEnabled(this.enabled && areaFromPoint.
				canOperate());

			this.movePoint.setEnabled(false);
			this.addPoint.setEnabled(false);
			this.removePoint.setEnabled(false);
			this.cut.setEnabled(false);
			this.mergeParts.setEnabled(false);
			this.connect.setEnabled(false);
			this.duplicateSegment.setEnabled(false);
			this.parallelSegmentPoint.setEnabled(false);
			this.parallelSegmentDistance.setEnabled(false);
			this.addRemovePart.setEnabled(false);
			this.removePart.setEnabled(false);
			this.addRemoveSelectedPart.setEnabled(false);
			this.removeSegment.setEnabled(false);
			this.reversePoints.setEnabled(false);
			this.optimizePoints.setEnabled(false);
			this.planigraph.setEnabled(false);
		}

		// Undo and redo are enabled on every pass that gets past the closed-dataset check,
		// whatever the selection or the group flag.
		this.undo.setEnabled(true);
		this.redo.setEnabled(true);
	}

	/**
	 * This is the action which is performed by a tool button.
	 */
	public final void actionPerformed(ToolAction action) {
		//Select the default mode
		if (action == null) {
			// Only a null action does anything. First the standard selection function is
			// activated, then its selection is cleared. Any other action is ignored.
			StandardFunctionGroup standard = (StandardFunctionGroup) this.getDataSetEditor().
				getUIManager().getViewportFunctionManager().findFunctionGroup(
					"StandardFunctionGroup");
			if(standard!=null){
                            standard.getSelectFunction().getAction().doAction();
                        }
		}
		// Deselect all geometry
		if (action == null) {

			// The standard group is looked up again. If it is missing, this step is skipped
			// without error.
			StandardFunctionGroup standard = (StandardFunctionGroup) this.getDataSetEditor().
				getUIManager().getViewportFunctionManager().findFunctionGroup(
					"StandardFunctionGroup");
			
			if (standard != null) {
				standard.getSelectFunction().getClearAction().doAction();
			}
		}

	}

	/**
	 * This returns a true or false to determine whether or not the new list of objects
	 * is different from the array of references. The lists are considered different if
	 * the sizes differ or any reference is missing from the object list.
	 */
	public static boolean isSelectedListChanged(ObjectReference[] references,
		ObjectList objectList) {
		// A null reference array always counts as changed; otherwise objectList must not be null.
		// The result is unchanged only when the lengths match and every reference is found. For
		// example, three references all found in a three-item list give false.
		if (references == null || references.length != objectList.size()) {
			return true;
		}

		//check to see if all references are contained in the list
		for (int i = 0; i < references.length; i++) {
			if (!objectList.containsReference(references[i])) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Called whenever the recordable item changes.
	 */
	public final void changedRecordableItem(DataSetList list,
		DataSetListItem item) {
		this.updateEnabled();
	}

	/**
	 * Called whenever the selected item changes.
	 */
	public final void changedSelectedItem(DataSetList list,
		DataSetListItem item) {
		this.updateEnabled();
	}

        /**
	 * This is called when the objects in the list
         * have had any sort of change.
	 */
	public final void changedObjects(ObjectList list) {
		this.updateEnabled();
	}

        /**
	 * This is called when the active object
         * in the list has changed.
	 */
	public final void changedActiveObject(ObjectList list) {
		this.updateEnabled();
	}


        /**
	 * This is called when a line has been selected
         * in the construction set.
	 */
	@Override
	public final void selectedLine(ConstructionFunctionGroup group) {
		this.updateEnabled();
	}

	/**
	 * This is called when a point has been selected
         * in the construction set.
	 */
	@Override
	public final void selectedPoint(ConstructionFunctionGroup group) {
	}


        /**
	 * Called after a dataset has been opened.
	 */
	public final void openedDataSet(I_DataSet dataSet) {
		this.updateEnabled();
	}

	/**
	 * Called before the dataset is closed.
	 */
	public final void closingDataSet(I_DataSet dataSet) {
	}

	/**
	 * Called after a dataset has been closed.
	 */
	public final void closedDataSet(String dataSetId) {
		this.updateEnabled();
	}

	/**
	 * This is called when a dataSet is copied to another
	 * dataset.
	 */
	public final void copiedDataSet(I_DataSet originDataSet,
		I_DataSet copyToDataSet) {
		this.updateEnabled();
	}

        /**
	 * This is called when something has been
         * changed in the dataset.
	 */
	public final void changedDataSet(I_DataSet dataSet) {
		//Create an empty Snap Point List
		this.snapPointList.setPointList(new ArrayList<Coordinate>());
		// Snap points from before the change are dropped by swapping in a new empty list. This
		// happens before the enabled states are worked out again.
		this.updateEnabled();
	}


	/**
	 * This clears all of the dynamic attributes for an object.
	 */
	public static void clearDynamicAttributes(ModelDefinition model,
			SpatialInformationObject object) {

		//For every Attribute Set
		for (int i = 0; i < object.getAttributeSetCount(); i++) {

			//Get the Attribute Set
                        AttributeSet set = object.getAttributeSetAt(i);

			//Get the AttributeSetDefinition
			AttributeSetDefinition sd = model.findAttributeSetId(
					set.getSetDefinitionId());
			// Attribute sets whose definition the model does not know are left untouched.
			if (sd == null) {
				continue;
			}

			//For every Attribute Definition
			for (int j = 0; j < sd.size(); j++) {

				//Get the AttributeDefinition
				AttributeDefinition ad = sd.get(j);
				// Only attributes with dynamic values are reset, each to its type's default. j
				// indexes both the definition and the value within the set.
				if (!ad.hasDynamicValues()) {
					continue;
				}

				//Set the AttributeSet to the default
				set.setObject(sd, j, AttributeTypes.getDefaultValue(ad.
						getType()));

			}
		}
	}

	//endregion

	//region State Interfaces
	/**
	 * This interface is used to connect out to listeners
	 * to let them know of changes in the state of the group
	 */
	public interface StateListener {
		/**
		 * This is called whenever the distance used for functions
		 * on objects is changed
		 */
		void editDistanceObjectChanged(EditFunctionGroup source, double distance);

		/**
		 * This is called whenever the distance used for functions
		 * on points is changed
		 */
		void editDistancePointChanged(EditFunctionGroup source, double distance);
	}
	//endregion
}
