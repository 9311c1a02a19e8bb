package com.torvibex.orbitx.uif.objectinspector.function;

import com.torvibex.orbit.core.model.definition.AttributeContentTypes;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.model.definition.join.JoinDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.dataseteditor.handles.HandleBoxManager;
import com.torvibex.orbitx.uif.mapping.IMappingUpListener;
import com.torvibex.orbitx.uif.objectinspector.ObjectController;
import com.torvibex.orbitx.uif.objectinspector.ObjectInspectorOptions;
import com.torvibex.orbitx.uif.objectinspector.ObjectViewer;
import com.torvibex.orbitx.uif.objectinspector.attribute.AttributeComponent;
import com.torvibex.orbitx.uif.objectinspector.attribute.AttributeComponentModel;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.ChildWindow;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.UserLevel;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OMenuButton;
import com.torvibex.tool.ui.component.OToolBar;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.LinkedHashMap;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Function group of the attribute component: select joined rows, add and delete attribute sets, activate hyperlink,
 * open mapping image and memorize functions.
 */
public final class EditACFunctionGroup
       implements I_DataSetListener, IMappingUpListener,
                  ObjectController.Listener, ViewportFunctionGroup, ToolAction.Listener, KeyListener, MouseListener {

	/**
	 * Used as the group key when the static helpers and applyPasteToNew look up the memorize
	 * function through the manager.
	 */
	public static final String NAME = "EditACFunctionGroup";
	public static final String TOOLBAR_NAME = "Edit AC Tools";
	
	private DataSetEditor editor;
	private ObjectViewer objectViewer;
	private AttributeComponent attributeComponent;

	private SelectJoinedRowsFunction selectJoinedRowsFunction;
	private AddAttributeSetFunction addAttributeSetFunction;
	private DeleteAttributeSetFunction deleteAttributeSetFunction;
	private ActivateHyperlinkFunction activateHyperlinkFunction;
	private OpenMappingImageFunction openMappingImageFunction;
	private MemorizeFunction memorizeFunction;
	private MemorizeAttributeFunction memorizeAttributeFunction;

	private OToolBar acToolBar;
	private JButton selectJoinedRowsButton;
	private JButton activateHyperlinkButton;
	private JButton openMappingImageButton;
	private JToggleButton applyEditsToSelectionButton;
	
	private OToolBar memorizeToolBar;
	private OToolBar attributeSetToolBar;
	private OMenuButton optionsMenuButton;
	private ToolAction autoPasteAction;
	private ToolAction showNameColumnAction;
	private ToolAction showUserNameColumnAction;
	private ToolAction showTypeColumnAction;
	
	private ToolAction memorizeAction;
	private ToolAction applyLsoAction;
	private ToolAction viewObjectPanelsAction;
	private ToolAction selectJoinedRowsAction;
	private ToolAction attributeSetAction;
	private ToolAction activateHyperlinkAction;
	private ToolAction openMappingImageAction;
	private ToolAction applyEditAction;
	private ToolAction clipboardAction;
	private ToolAction restoreAction;
	
	private JCheckBoxMenuItem showNameColumnItem;
	private JCheckBoxMenuItem showUserNameColumnItem;
	private JCheckBoxMenuItem showTypeColumnItem;
	private JCheckBoxMenuItem showMemorizeFunctionsItem;
	private JCheckBoxMenuItem showToggleButtonsItem;
	private JCheckBoxMenuItem showSelectJoinedRowsItem;
	private JCheckBoxMenuItem showAttributeSetItem;
	private JCheckBoxMenuItem showActivateHyperlinkItem;
	private JCheckBoxMenuItem showOpenMappingImageItem;
	private JCheckBoxMenuItem showApplyEditsItem;
	private JCheckBoxMenuItem showClipboardItem;
	private JCheckBoxMenuItem applyCopyToNewItem;

	/**
	 * Constructor. Apply the default settings to the given {@link ObjectViewer}
	 * @param objectViewer <code>ObjectViewer</code>
	 */
	public EditACFunctionGroup(DataSetEditor editor, ObjectViewer objectViewer, 
			AttributeComponent attributeComponent) {
		this.editor = editor;
		this.objectViewer = objectViewer;
		this.attributeComponent = attributeComponent;

		selectJoinedRowsFunction = new SelectJoinedRowsFunction(this);
		addAttributeSetFunction = new AddAttributeSetFunction(this);
		deleteAttributeSetFunction = new DeleteAttributeSetFunction(this);
		activateHyperlinkFunction = new ActivateHyperlinkFunction(this);
		openMappingImageFunction = new OpenMappingImageFunction(this);
		memorizeFunction = new MemorizeFunction(this);
		memorizeAttributeFunction = new MemorizeAttributeFunction(this);

		// This action has no listener, so toggling apply-to-selection never reaches
		// actionPerformed. Its state is read through isApplyEditsToSelectionSelected instead.
		applyLsoAction = ToolActionFactory.create("", "uif.attribute.editor.apply.lso", null);
		autoPasteAction = ToolActionFactory.create("", "objectinspector.attribute.autopaste", this);
		memorizeAction = ToolActionFactory.create("", "objectinspector.attribute.memorize", this);
		showNameColumnAction = ToolActionFactory.create("", "objectinspector.attribute.column.showname", this);
		showUserNameColumnAction = ToolActionFactory.create("", "objectinspector.attribute.column.showusername", this);
		showTypeColumnAction = ToolActionFactory.create("", "objectinspector.attribute.column.showtype", this);
		viewObjectPanelsAction = ToolActionFactory.create("", "objectinspector.attribute.view_object_panels",  
				"Show View Object Panels", null, this);
		selectJoinedRowsAction = ToolActionFactory.create("", "objectinspector.attribute.select_joined_rows",  
				"Show Select Joined Rows", null, this);
		attributeSetAction = ToolActionFactory.create("", "objectinspector.attribute.attribute_set",
				"Show Attribute Value Set Functions", null, this);
		activateHyperlinkAction = ToolActionFactory.create("", "objectinspector.attribute.trigger_hyperlink",  
				"Show Trigger Hyperlink", null, this);
		openMappingImageAction = ToolActionFactory.create("", "objectinspector.attribute.mapping_image",  
				"Show Open Mapping Image", null, this);
		applyEditAction = ToolActionFactory.create("", "objectinspector.attribute.apply_edit",
				"Show Apply Edit to Selection", null, this);
		clipboardAction = ToolActionFactory.create("", "objectinspector.attribute.clipboard",
				"Show Copy to Clipboard", null, this);
		restoreAction = ToolActionFactory.create("", "objectinspector.attribute.restore",  "Restore Defaults", null, this);

		// The table listeners call setEnabled on mouse and key release, which uses the function
		// objects created above. Those objects must exist before this registration.
		attributeComponent.addTableListeners(this, this);
		
		showNameColumnItem = showNameColumnAction.createCheckBoxMenuItem(null, false, true, false, true);
		showUserNameColumnItem = showUserNameColumnAction.createCheckBoxMenuItem(null, false, true, false, true);
		showTypeColumnItem = showTypeColumnAction.createCheckBoxMenuItem(null, false, true, false, true);
		showMemorizeFunctionsItem = memorizeAction.createCheckBoxMenuItem(null, false, true, false, true);
		applyCopyToNewItem = autoPasteAction.createCheckBoxMenuItem(null, false, true, false, true);
		showToggleButtonsItem = viewObjectPanelsAction.createCheckBoxMenuItem(null, false, true, false, true);
		showSelectJoinedRowsItem = selectJoinedRowsAction.createCheckBoxMenuItem(null, false, true, false, true);
		showAttributeSetItem = attributeSetAction.createCheckBoxMenuItem(null, false, true, false, true);
		showActivateHyperlinkItem = activateHyperlinkAction.createCheckBoxMenuItem(null, false, true, false, true);
		showOpenMappingImageItem = openMappingImageAction.createCheckBoxMenuItem(null, false, true, false, true);
		showApplyEditsItem = applyEditAction.createCheckBoxMenuItem(null, false, true, false, true);
		showClipboardItem = clipboardAction.createCheckBoxMenuItem(null, false, true, false, true);
		
		optionsMenuButton = OrbitLookAndFeel.createOptionsMenuButton();
		optionsMenuButton.add(showNameColumnItem);
		optionsMenuButton.add(showUserNameColumnItem);
		optionsMenuButton.add(showTypeColumnItem);
		optionsMenuButton.addSeparator();
		optionsMenuButton.add(showToggleButtonsItem);
		optionsMenuButton.add(showMemorizeFunctionsItem);
		optionsMenuButton.add(applyCopyToNewItem);
		optionsMenuButton.add(showSelectJoinedRowsItem);
		optionsMenuButton.add(showAttributeSetItem);
		optionsMenuButton.add(showActivateHyperlinkItem);
		optionsMenuButton.add(showOpenMappingImageItem);
		optionsMenuButton.add(showApplyEditsItem);
		optionsMenuButton.add(showClipboardItem);
		optionsMenuButton.addSeparator();
		optionsMenuButton.add(restoreAction.createMenuItem(null, true, false, true));

		selectJoinedRowsButton = selectJoinedRowsFunction.getAction().createButton();
		activateHyperlinkButton = activateHyperlinkFunction.getAction().createButton();
		openMappingImageButton = openMappingImageFunction.getAction().createButton();
		applyEditsToSelectionButton = applyLsoAction.createToggleButton(false, false, true, true);
		
		acToolBar = OrbitComponents.createToolBar();
		// These four buttons are only the initial content; rebuildACToolBar clears the toolbar and
		// re-adds only the groups whose menu items are selected.
		acToolBar.add(selectJoinedRowsButton);
		acToolBar.add(activateHyperlinkButton);
		acToolBar.add(openMappingImageButton);
		acToolBar.add(applyEditsToSelectionButton);

		memorizeToolBar = OrbitComponents.createToolBar();
		memorizeFunction.getCopy().addTo(memorizeToolBar);
		memorizeFunction.getClear().addTo(memorizeToolBar);
		memorizeFunction.getPaste().addTo(memorizeToolBar);

		attributeSetToolBar = OrbitComponents.createToolBar();
		addAttributeSetFunction.getAction().addTo(attributeSetToolBar);
		deleteAttributeSetFunction.getAction().addTo(attributeSetToolBar);

		// resetDefaultColumns must run before refreshToolbars: the defaults select only the user
		// name column, and rebuildACToolBar then lays out the toolbar from the item selections.
		resetDefaultColumns();
		refreshToolbars();
		
		// Sets the initial enabled state before any selection or data set callback arrives.
		setEnabled();
		// Listeners are registered last, so callbacks that call setEnabled or rebuild toolbars
		// find every function, item and toolbar already built.
		getObjectViewer().getInspector().getObjectController().addListener(this);
		getObjectViewer().getInspector().getObjectList().
				getOrbitClient().addDataSetListener(this);
		getDesktop().getMappingManager().addUpListener(this);
	}

   /**
	* Sets the "show toggle buttons" option
	* @param showToggleButtons <code>boolean</code>
	*/
	public final void setShowToggleButtons(boolean showToggleButtons) {
		// Only the menu item changes here; visibility is not applied and the toolbar is not
		// rebuilt until an apply or rebuild method runs.
		showToggleButtonsItem.setSelected(showToggleButtons);
	}

   /**
	* Sets the "show clipboard" option
	* @param showClipboard <code>boolean</code>
	*/
	public final void setShowClipboard(boolean showClipboard) {
		// Only the menu item changes here; the clipboard visibility is applied later by
		// applyClipboardVisibility.
		showClipboardItem.setSelected(showClipboard);
	}

   /**
	* Forces the correct active options
	* @param showColumnName <code>boolean</code>
	* @param showUserColumnName <code>boolean</code>
	* @param showColumnType <code>boolean</code>
	* @param showMemorize <code>boolean</code>
	* @param showToggleButtons <code>boolean</code>
	* @param showSelectJoinedRows <code>boolean</code>
	* @param showAttributeSet <code>boolean</code>
	* @param showActivateHyperlink <code>boolean</code>
	* @param showOpenMappingImage <code>boolean</code>
	* @param applyEditsToSelection <code>boolean</code>
	* @param showClipboard <code>boolean</code>
	* @param applyPasteToNew <code>boolean</code>
	*/
	public final void setActionsActive(boolean showColumnName, boolean showUserColumnName, boolean showColumnType, 
			boolean showMemorize, boolean showToggleButtons, boolean showSelectJoinedRows,
			boolean showAttributeSet, boolean showActivateHyperlink, boolean showOpenMappingImage,
			boolean applyEditsToSelection, boolean showClipboard, boolean applyPasteToNew) {
		// Each option group is applied right after its items are set. The toolbar is rebuilt once
		// at the end with rebuildACToolBar only, so updateSubToolbars on the viewer is not called
		// here.
		showNameColumnItem.setSelected(showColumnName);
		showUserNameColumnItem.setSelected(showUserColumnName);
		showTypeColumnItem.setSelected(showColumnType);
		applyColumnVisibility();
		showMemorizeFunctionsItem.setSelected(showMemorize);
		showToggleButtonsItem.setSelected(showToggleButtons);
		applyToggleButtonsVisibility();
		showSelectJoinedRowsItem.setSelected(showSelectJoinedRows);
		showAttributeSetItem.setSelected(showAttributeSet);
		showActivateHyperlinkItem.setSelected(showActivateHyperlink);
		showOpenMappingImageItem.setSelected(showOpenMappingImage);
		showApplyEditsItem.setSelected(applyEditsToSelection);
		showClipboardItem.setSelected(showClipboard);
		applyClipboardVisibility();
		applyCopyToNewItem.setSelected(applyPasteToNew);
		applyPasteToNew();
		rebuildACToolBar();
	}
	
   /**
	* Fills given <code>params</code> with data fields for current settings in the edit AC function group.
	* @param params <code>LinkedHashMap<String,Boolean></code>
	*/
	public final void getSettingsForWorkspace(LinkedHashMap<String, Boolean> params) {
		// Keys are written in a fixed insertion order. Two keys, "showApplyEditsToSelection" and
		// "applyCopyToNewObjects", differ from the item names, and readers of the workspace
		// settings must use these exact strings.
		params.put("showNameColumn", showNameColumnItem.isSelected());
		params.put("showUserNameColumn", showUserNameColumnItem.isSelected());
		params.put("showTypeColumn", showTypeColumnItem.isSelected());
		params.put("showMemorizeFunctions", showMemorizeFunctionsItem.isSelected());
		params.put("showToggleButtons", showToggleButtonsItem.isSelected());
		params.put("showSelectJoinedRows", showSelectJoinedRowsItem.isSelected());
		params.put("showAttributeSet", showAttributeSetItem.isSelected());
		params.put("showActivateHyperlink", showActivateHyperlinkItem.isSelected());
		params.put("showOpenMappingImage", showOpenMappingImageItem.isSelected());
		params.put("showApplyEditsToSelection", showApplyEditsItem.isSelected());
		params.put("showClipboard", showClipboardItem.isSelected());
		params.put("applyCopyToNewObjects", applyCopyToNewItem.isSelected());
	}
	
	// Show or hide the toggle buttons.
	private void applyToggleButtonsVisibility() {
		ObjectInspectorOptions options = objectViewer.getInspector().getOptions();
		options.setToggleButtonsVisible(showToggleButtonsItem.isSelected());
		// Both the shared inspector options and the attribute component are updated so they stay
		// consistent.
		attributeComponent.setShowToggleButtons(showToggleButtonsItem.isSelected());
	}
	
	// Show or hide the clipboard.
	private void applyClipboardVisibility() {
		ObjectInspectorOptions options = objectViewer.getInspector().getOptions();
		options.setClipboardOptionVisible(showClipboardItem.isSelected());
		attributeComponent.setShowClipboard(showClipboardItem.isSelected());
	}
	
	// Updates the columns to display the default state.
	private void resetDefaultColumns() {
		showNameColumnItem.setSelected(false);
		showUserNameColumnItem.setSelected(true);
		showTypeColumnItem.setSelected(false);
		applyColumnVisibility();
	}	
	
	// Updates the state of the columns visibility.
	private void applyColumnVisibility() {
		ObjectInspectorOptions options = objectViewer.getInspector().getOptions();
		options.setNameColVisible(showNameColumnItem.isSelected());
		options.setUserNameColVisible(showUserNameColumnItem.isSelected());
		options.setTypeColVisible(showTypeColumnItem.isSelected());
		// The options must be set before showColumns so the component reads the new visibility
		// flags.
		attributeComponent.showColumns();	
	}

	// Refreshes current toolbars.
	private void refreshToolbars() {
		objectViewer.updateSubToolbars();
		rebuildACToolBar();
	}
	
	// Rebuilds the tool bar to take into account displayed function groups.
	private void rebuildACToolBar() {
		// The copy to new objects option is only available when the memorize functions are shown.
		applyCopyToNewItem.setEnabled(showMemorizeFunctionsItem.isSelected());
		
		// The toolbar is rebuilt from scratch, so the button order is fixed by this method and not
		// by the order of the menu items.
		acToolBar.removeAll();
		if (showMemorizeFunctionsItem.isSelected()) {
			acToolBar.add(memorizeToolBar);
		}
		if (showSelectJoinedRowsItem.isSelected()) {
			acToolBar.add(selectJoinedRowsButton);
		}
		if (showAttributeSetItem.isSelected()) {
			acToolBar.add(attributeSetToolBar);
		}
		if (showActivateHyperlinkItem.isSelected()) {
			acToolBar.add(activateHyperlinkButton);
		}
		if (showOpenMappingImageItem.isSelected()) {
			acToolBar.add(openMappingImageButton);
		}
		if (showApplyEditsItem.isSelected()) {
			acToolBar.add(applyEditsToSelectionButton);
		}
		// Swing needs revalidate and repaint after children are removed or added, or the old
		// layout stays on screen.
		acToolBar.revalidate();
		acToolBar.repaint();
	}	
	
   /**
	* Gets the tool bar that contains all actions expect the attribute component menu button
	* @return <code>JPanel</code>
	*/
	public final JPanel getACToolBar() {
		return acToolBar;
	}	
	
   /**
	* Gets the options button
	* @return <code>JComponent</code>
	*/
	public final JComponent getOptions() {
		return optionsMenuButton.getComponent();
	}

   /**
	* Gets the {@link com.torvibex.orbitx.uif.objectinspector.function.MemorizeAttributeFunction}
	* @return <code>MemorizeAttributeFunction</code>
	*/
	public final MemorizeAttributeFunction getMemorizeAttributeFunction() {
		return memorizeAttributeFunction;
	}

    /**
     * Gets the {@link com.torvibex.orbitx.uif.dataseteditor.DataSetEditor}
     * @return <code>DataSetEditor</code>
     */
	@Override
	public final DataSetEditor getDataSetEditor() {
		return editor;
	}
	
   /**
	* Gets the {@link com.torvibex.orbitx.uif.viewport.ViewportFunctionManager}
	* @return <code>ViewportFunctionManager</code>
	*/
	@Override
	public final ViewportFunctionManager getManager() {
		// The manager is reached through the data set editor's UI manager and not through the
		// object viewer.
		return getDataSetEditor().getUIManager().getViewportFunctionManager();
	}

   /**
	* Gets {@link #NAME}
	* @return <code>String</code>
	*/
	@Override
	public final String getName() {
		return NAME;
	}

   /**
	* Gets all functions contained by the manager
	* @return <code>ViewportFunction</code> array
	*/
	@Override
	public final ViewportFunction[] getFunctions() {
		// A new array is built on each call, and it holds five of this group's functions.
		ViewportFunction[] functions = new ViewportFunction[] {
			selectJoinedRowsFunction, addAttributeSetFunction, deleteAttributeSetFunction, activateHyperlinkFunction,
			memorizeFunction
		};
		return functions;
	}

   /**
	* Gets an <code>HandleBoxManger</code>. In this case the function return always null
	* @return null
	*/
	@Override
	public final HandleBoxManager getHandleBoxManager() {
		// This group has no handle boxes.
		return null;
	}

   /**
	* In this case returns null because the function group doesn't have a tool bar. It uses the one from
	* the attribute component instead.
	* @return null
	*/
	@Override
	public final ChildWindow getToolBar() {
		// This group has no separate toolbar window; getACToolBar supplies its controls to the
		// attribute component.
		return null;
	}

   /**
	* In this case there is nothing to do -> no implementation
	*/
	@Override
	public final void close() {
	}

   /**
	* In this case return always false -> no handle for this function group
	* @return <code>boolean</code>
	*/
	@Override
	public final boolean hasDisplayHotspot() {
		return false;
	}

   /**
	* In this case there is nothing to do -> no implementation
	* @param event <code>MouseEvent</code>
	*/
	@Override
	public final void findDisplayHotspot(MouseEvent event) {

	}

   /**
	* In this case there is nothing to do -> no implementation
	*/
	@Override
	public final void doClickDisplayHotspot() {

	}

	/**
	 * Gets the {@link com.torvibex.orbitx.uif.objectinspector.ObjectViewer}.
	 * @return <code>ObjectViewer</code>
	 */
	public final ObjectViewer getObjectViewer() {
		return objectViewer;
	}

	/**
	 * Gets the {@link com.torvibex.orbitx.uif.util.UIFDesktop}
	 * @return <code>UIFDesktop</code>
	 */
	public final UIFDesktop getDesktop() {
		return objectViewer.getInspector().getApplication().getDesktop();
	}

   /**
	* Updates the enabled state of the functions; the given value is ignored
	* @param enabled <code>boolean</code>
	*/
	@Override
	public final void setEnabled(boolean enabled) {
		// The argument is ignored; enablement is always recomputed from the current selection and
		// data set.
		setEnabled();
	}
	
 /**
	 * Gets the {@link com.torvibex.orbitx.uif.objectinspector.function.ActivateHyperlinkFunction}
	 * @return <code>ActivateHyperlinkFunction</code>
	 */
	public final ActivateHyperlinkFunction getActivateHyperlinkFunction() {
		return activateHyperlinkFunction;
	}
	
	public final void setEnabled() {
		ObjectController oc = objectViewer.getInspector().getObjectController();
		// The select joined rows, add, delete and apply-to-selection functions are enabled only
		// when the user level is at least 2, even when every other condition holds.
		boolean level = UserLevel.getUserLevel() >= 2;
		I_DataSet dataSet = oc.getSelectedDataSet();
		boolean isEditable;
		// The assignment inside the condition reads the inspector option first. If editing is not
		// allowed, isEditable stays false. If it is allowed, the value is reset to false and
		// becomes true only for a non-null data set whose content is editable; a thrown exception
		// leaves it false.
		if ((isEditable = objectViewer.getInspector().getOptions().isEditingAllowed())) {
			isEditable = false;
			if (dataSet != null) {
				try {
					isEditable = dataSet.isContentEditable();
				} catch (Exception e) {
					Message.printError("EditACFunctionGroup", e, "Error while checking editable dataset");
				}
			}
		}
		// Examines if the object is null or not.
		SpatialInformationObject object = oc.getSelectedObject();
		if (object != null) {
			// Manages the trigger hyperlink ability.
			AttributeComponent ac = objectViewer.getAttributeComponent();
			AttributeDefinition definition = ac.getAttrComponentModel().getSelectedAttribute();
			// The hyperlink function depends only on the selected attribute having the "url"
			// content property, not on whether the data set is editable.
			boolean canActivate = definition == null ? false :
					AttributeContentTypes.hasProperty(definition, "url");
			activateHyperlinkFunction.setEnabled(canActivate);
			// Manages the open mapping image ability.
			boolean canOpenMapping = false;
			// The mapping image function is considered only when the mapping manager's primary
			// mapping extension check returns true. It then needs a selected attribute name whose
			// definition has the "mapping-image" property.
			if (getDesktop().getMappingManager().runOpenPrimaryMappingExtension()) {
				String attrName = ac.getAttrComponentModel().getSelectedAttributeName();
				if (attrName != null) {
					AttributeDefinition mappingDefinition = ac.getAttrComponentModel().findAttributeDefinition(attrName);
					canOpenMapping = mappingDefinition == null ? false :
							AttributeContentTypes.hasProperty(mappingDefinition, "mapping-image");
				}
			}
			openMappingImageFunction.setEnabled(canOpenMapping);
			// Enables or disables actions according to the state of a join.
			if (isEditable) {
				ModelDefinition modelDef = objectViewer.getAttributeComponent().getModelDefinition();
				AttributeSetDefinition setDef = objectViewer.getAttributeComponent().getSelectedAttrSetDefinition();
				int selectedAttrColumn = ac.getSelectedAttributeColumn();
				boolean modelHasSets = ac.getModelDefinition().getAttributeSetCount() > 0;
				JoinDefinition joinDef = ac.isTableJoin();
				String attrName = ac.getAttrComponentModel().getSelectedAttributeName();
				boolean isKey = false;
				// isKey is computed only when an attribute name is selected; it is passed the
				// selected attribute definition, which may itself be null.
				if (attrName != null) {
					isKey = AttributeComponentModel.isFieldAKeyForJoinDef(modelDef, setDef, definition);
				}
				// The model's editable state follows the join before any enablement is decided. A
				// non-null join disables select joined rows, add and delete below.
				ac.getAttrComponentModel().setEditable(joinDef);
				boolean canDelete = true;
				int count = 0;
				try {
					if (setDef != null) {
						count = object.getAttributeSets(dataSet, modelDef, setDef).length;
					}
				} catch (Exception e) {
					Message.printError("EditACFunctionGroup", e, "Error while getting attributes");
				}
				// count stays 0 when no set definition is selected or the lookup throws, so
				// deletion is blocked only when exactly one set exists and the definition says the
				// object should have sets. For example, count 1 with getShouldHaveAttributeSets()
				// true gives canDelete false, while count 0 or 2 leaves it true. setDef is never
				// null here because count only becomes non-zero inside the null check.
				if (count == 1) {
					canDelete = !setDef.getShouldHaveAttributeSets();
				}
				// Enables the select joined rows function.
				if (joinDef == null && isKey && selectedAttrColumn >= 0) {
					selectJoinedRowsFunction.setEnabled(level);
				} else {
					selectJoinedRowsFunction.setEnabled(false);
				}
				// Enables add function.
				if (joinDef == null && modelHasSets) {
					addAttributeSetFunction.setEnabled(level);
				} else {
					addAttributeSetFunction.setEnabled(false);
				}
				// Enables delete function.
				if (selectedAttrColumn >= 0 && joinDef == null && canDelete) {
					deleteAttributeSetFunction.setEnabled(level);
				} else {
					deleteAttributeSetFunction.setEnabled(false);
				}
				// Enables the apply edits to selection action.
				applyLsoAction.setEnabled(level);
			} else {
				selectJoinedRowsFunction.setEnabled(false);
				addAttributeSetFunction.setEnabled(false);
				deleteAttributeSetFunction.setEnabled(false);
				applyLsoAction.setEnabled(false);
			}
			// Enables the memorize function.
			memorizeFunction.setEnabled(true);
			memorizeAttributeFunction.setEnabled(true);
		} else {
			// Disables all attribute component function groups.
			selectJoinedRowsFunction.setEnabled(false);
			addAttributeSetFunction.setEnabled(false);
			deleteAttributeSetFunction.setEnabled(false);
			applyLsoAction.setEnabled(false);
			activateHyperlinkFunction.setEnabled(false);
			openMappingImageFunction.setEnabled(false);
			memorizeFunction.setEnabled(false);
			memorizeAttributeFunction.setEnabled(false);
		}
	}
	
	/**
	 * Returns true if the edits on the selected object must be applied to all the objects on the selection.
	 * @return <code>boolean</code>
	 */
	public final boolean isApplyEditsToSelectionSelected() {
		return applyEditsToSelectionButton.isSelected();
	}
	
	/**
	 * Sets if the edits on the selected object must be applied to all the objects on the selection.
	 * @param selected <code>boolean</code>
	 */
	public final void setApplyEditsToSelectionSelected(boolean selected) {
		applyEditsToSelectionButton.setSelected(selected);
	}

	/**
	 * Indicates whether objects added to the orbit client will need to be customized based on the selected
	 * attributes.
	 * @param manager <code>ViewportFunctionManager</code>
	 * @return <code>boolean</code>
	 */
	public static boolean isPasteToNewPossible(ViewportFunctionManager manager) {
		// Any exception, including a failed cast of the found function, is treated as paste-to-new
		// not being possible.
		try {
			MemorizeFunction memorizeFunction = (MemorizeFunction) manager.findFunction(NAME,
					"MemorizeFunction");
			if (memorizeFunction == null) {
				return false;
			} else {
				return memorizeFunction.getPasteToNew();
			}
		} catch (Exception error) {
			return false;
		}
	}

	/**
	 * Customizes a given object.
	 * @param manager <code>ViewportFunctionManager</code>
	 * @param sio <code>ObjectWrapper</code>
	 */
	public static void customize(ViewportFunctionManager manager, ObjectWrapper sio) {
		// Failures while pasting into the new object are only logged, so creation of the object is
		// not interrupted.
		try {
			MemorizeFunction memorizeFunction = (MemorizeFunction) manager.findFunction(NAME,
					"MemorizeFunction");
			if (memorizeFunction == null) {
				Message.print(NAME, "The memorize function was not found");
			} else {
				Message.print(NAME, "Customizing the new object");
				memorizeFunction.pasteForNew(sio);
			}
		} catch (Exception error) {
			Message.printError(NAME, error, "Error while customizing the new object");
		}
	}
	
	// Apply the setting to paste to a new object.
	private void applyPasteToNew() {
		// The memorize function is found through the manager by this group's NAME. If it is not
		// found, the setting is silently left unapplied.
		MemorizeFunction memorizeFunction = (MemorizeFunction) getManager().findFunction(NAME,
				"MemorizeFunction");
		if (memorizeFunction != null) {
			memorizeFunction.setPasteToNew(applyCopyToNewItem.isSelected());
		}
	}
	
    /**
	 * Called when a user clicks the mouse
	 * @param e <code>MouseEvent</code>
	 */
   @Override
   public final void mouseClicked(MouseEvent e) {}

    /**
	 * Called when the mouse enters this class
	 * @param e <code>MouseEvent</code>
	 */
	@Override
	public final void mouseEntered(MouseEvent e) {}

   /**
	* Called when the mouse exits this class
	* @param e <code>MouseEvent</code>
	*/
	@Override
	public final void mouseExited(MouseEvent e) {}

    /**
	 * Called when the mouse presses
	 * @param e <code>MouseEvent</code>
	 */
	@Override
	public final void mousePressed(MouseEvent e) {}

    /**
	 * Called when the mouse releases
	 * @param e <code>MouseEvent</code>
	 */
	@Override
	public final void mouseReleased(MouseEvent e) {
		// A click can change the selected attribute cell, so enablement is recomputed on release.
		setEnabled();
	}

   /**
	* Called when a user types a key
	* @param e <code>KeyEvent</code>
	*/
	@Override
	public final void keyTyped(KeyEvent e) {}

   /**
	* Called when a user presses a key
	* @param e <code>KeyEvent</code>
	*/
	@Override
	public final void keyPressed(KeyEvent e) {}

   /**
	* Called when a user releases a key
	* @param e <code>KeyEvent</code>
	*/
	@Override
	public final void keyReleased(KeyEvent e) {
		// Only arrow keys refresh the state, because they move the selected cell and so change
		// which attribute the functions check.
		int key = e.getKeyCode();
		if (key == KeyEvent.VK_DOWN || key == KeyEvent.VK_UP || key == KeyEvent.VK_LEFT || key == KeyEvent.VK_RIGHT) {
			setEnabled();
		}
	}

   /**
	* It indicates that the list held by <code>ObjectController</code> has changed.
	* @param controller <code>ObjectController</code>
	*/
	@Override
	public final void changedList(ObjectController controller) {
		setEnabled();
	}

   /**
	* It indicates that the selection has changed.
	* @param controller <code>ObjectController</code>
	*/	
	@Override
	public final void changedSelection(ObjectController controller) {
		// The attribute component is updated first so setEnabled reads the newly selected
		// attribute.
		objectViewer.getAttributeComponent().changedSelection();
		setEnabled();
	}

   /**
	* It indicates that a new <code>I_DataSet</code> has been opened.
	* @param dataSet <code>I_DataSet</code>
	*/
	public final void openedDataSet(I_DataSet dataSet) {}

   /**
	* It indicates that the edition of an <code>I_DataSet</code> is finished.
	* @param dataSet <code>I_DataSet</code>
	*/
	public final void closingDataSet(I_DataSet dataSet) {}

   /**
	* It indicates that an <code>I_DataSet</code> has been closed.
	* @param name <code>String</code>
	*/
	public final void closedDataSet(String name) {}

   /**
	* It indicates that a new <code> I_DataSet</code> has been copied.
	* @param currentDataSet <code>I_DataSet</code>
	* @param copyDataSet <code>I_DataSet</code>
	*/
	public final void copiedDataSet(I_DataSet currentDataSet, I_DataSet copyDataSet) {}

   /**
	* It indicates that the  <code>I_DataSet</code> has changed.
	* @param dataSet <code>I_DataSet</code>
	*/
	public final void changedDataSet(I_DataSet dataSet) {
		ObjectController oc = objectViewer.getInspector().getObjectController();
		// The set definition combo is refreshed before the selection, so changedSelection and
		// setEnabled see the current sets of the changed data set.
		objectViewer.getAttributeComponent().updateSetDefCombo(oc.getSelectedModel(), true);
		objectViewer.getAttributeComponent().changedSelection();
		setEnabled();
	}	
	
	/**
	 * Perform the action clicked in to the menu
	 * @param action <code>ToolAction</code>
	 */
	public final void actionPerformed(ToolAction action) {
		// Manages the event from the attribute component menu button.
		if (action == showNameColumnAction) {
			applyColumnVisibility();
		} else if (action == showUserNameColumnAction) {
			applyColumnVisibility();
		} else if (action == showTypeColumnAction) {
			applyColumnVisibility();
		} else if (action == memorizeAction) {
			refreshToolbars();
		} else if (action == autoPasteAction) {
			applyPasteToNew();
		} else if (action == viewObjectPanelsAction) {
			applyToggleButtonsVisibility();
			refreshToolbars();
		} else if (action == selectJoinedRowsAction) {
			refreshToolbars();
		} else if (action == attributeSetAction) {
			refreshToolbars();
		} else if (action == attributeSetAction) {
			refreshToolbars();
		} else if (action == activateHyperlinkAction) {
			refreshToolbars();
		} else if (action == openMappingImageAction) {
			refreshToolbars();
		} else if (action == applyEditAction) {
			refreshToolbars();
		} else if (action == clipboardAction) {
			applyClipboardVisibility();
			refreshToolbars();
		} else if (action == restoreAction) {
			// Restoring defaults turns every show option off except the user name column, which
			// resetDefaultColumns turns on. Copy to new objects is also cleared and pushed to the
			// memorize function.
			resetDefaultColumns();
			showMemorizeFunctionsItem.setSelected(false);
			showToggleButtonsItem.setSelected(false);
			applyToggleButtonsVisibility();
			showSelectJoinedRowsItem.setSelected(false);
			showAttributeSetItem.setSelected(false);
			showActivateHyperlinkItem.setSelected(false);
			showOpenMappingImageItem.setSelected(false);
			showApplyEditsItem.setSelected(false);
			showClipboardItem.setSelected(false);
			applyClipboardVisibility();
			applyCopyToNewItem.setSelected(false);
			applyPasteToNew();
			refreshToolbars();
		}
	}

	/**
	 * The UIF project has been closed. 
	 * @param projectName <code>String</code>
	 */
	@Override
	public final void projectClosed(String projectName) {
		
	}

	/**
	 * The primary mapping extension has changed.
	 * @param extensionName <code>String</code>
	 */
	@Override
	public final void primaryMappingExtensionChanged(
			String extensionName) {
		// Mapping image availability depends on the primary mapping extension, so it is recomputed
		// here.
		setEnabled();
	}
}
