package com.torvibex.orbitx.uif.objectinspector;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPath;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewTransform;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.Segment;
import com.torvibex.orbit.core.spath.SegmentIterator;
import com.torvibex.orbit.core.spath.SegmentUtil;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.orbit.tool.csv.CSVExport;
import com.torvibex.orbit.tool.spatial.area.Areas;
import com.torvibex.orbitx.uif.application.UIFApplication;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.objectinspector.attribute.AttributeComponent;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.table.ToolActionCell;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingManager;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.preference.PreferencePackage;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OToolBar;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * <p>
 * The {@link ObjectViewer} shows a preview of the selected objects in the
 * inspector. There are different sub-views available which are all managed
 * by the {@link ObjectViewer}.
 *
 * </p>
 */
public final class ObjectViewer implements ViewportListener, ObjectController.Listener, ToolAction.Listener,
		ComponentListener, ListSelectionListener {

	/**
	 * No view is active.
	 */
	public final static int VIEW_NONE = -1;

	/**
	 * View spatial information object (recapitulation).
	 */
	public final static int VIEW_SIO = 0;

	/**
	 * View spatial component.
	 */
	public final static int VIEW_SC = 1;

	/**
	 * View attribute component.
	 */
	public final static int VIEW_AC = 2;

	/**
	 * View preview.
	 */
	public final static int VIEW_PREVIEW = 5;


	/**
	 * The inspector.
	 *
	 */
	private ObjectInspector inspector;

	/**
	 * The current view mode.
	 *
	 */
	private int view;

	/**
	 * Flag whether or not the simultanious viewing of sio, spatial and attribute component
	 * is allowed.
	 * 
	 */
	private boolean simultaneousViewAllowed;

	/**
	 * The tree model.
	 *
	 */
	private DefaultTreeModel treeModel;

	/**
	 * The table model.
	 *
	 */
	private ViewerTableModel tableModel;

	/**
	 * The object list action.
	 * 
	 */
	private ToolAction objectListAction;

	/**
	 * The preview action.
	 * 
	 */
	private ToolAction previewAction;

	/**
	 * The sio action.
	 *
	 */
	private ToolAction sioAction;

	/**
	 * The spatial component action.
	 *
	 */
	private ToolAction scAction;

	/**
	 * The attribute component action.
	 *
	 */
	private ToolAction acAction;

	/**
	 * Focus action.
	 *
	 */
	private ToolAction focusAction;

	/**
	 * Copy spatial action.
	 *
	 */
	private ToolAction copySpatialAction;

	/**
	 * Copy attribute action.
	 *
	 */
	private ToolAction copyAttributeAction;

	/**
	 * The toggle button to show and hide the object list.
	 *
	 */
	private JToggleButton objectListToggle;

	/**
	 * The toggle button to show and hide the preview.
	 *
	 */
	private JToggleButton previewToggle;

	/**
	 * The toggle button to show and hide the sio view.
	 * 
	 */
	private JToggleButton sioToggle;

	/**
	 * The toggle button to show and hide the spatial component.
	 * 
	 */
	private JToggleButton scToggle;

	/**
	 * The toggle button to show and hide the attribute component.
	 * 
	 */
	private JToggleButton acToggle;

	/**
	 * The button group to select the view to show.
	 * 
	 */
	private ButtonGroup viewButtonGroup;

	/**
	 * The copy spatial component to clipboard button.
	 * 
	 */
	private JButton copySpatialButton;

    /**
	 * The copy attribute component to clipboard button.
	 * 
	 */
	private JButton copyAttributeButton;

	/**
	 * The preview component to show the objects.
	 *
	 */
	private JComponent previewComponent;

	/**
	 * The coordinate table.
	 *
	 */
	private JTable table;

	/**
	 * The table scroll pane.
	 * 
	 */
	private JScrollPane tableScrollPane;

	/**
	 * The tree showing the objects.
	 *
	 */
	private JTree tree;

	/**
	 * The tree scroll pane.
	 * 
	 */
	private JScrollPane treeScrollPane;

	/**
	 * The attribute component to manage all attribute related components.
	 *
	 */
	private AttributeComponent attributeComponent;

	/**
	 * The left top toolbar.
	 * 
	 */
	private OToolBar leftTopToolbar;

	/**
	 * The panel where components are shown.
	 *
	 */
	private JPanel contentPanel;

	/**
	 * The main component of the viewer
	 *
	 */
	private JComponent mainComponent;

	/**
	 * The sub toolbar for toggle buttons.
	 * 
	 */
	private OToolBar subToolbar;
	
	/**
	 * The sub toolbar for the clipboard.
	 * 
	 */
	private OToolBar clipboardToolbar;

    /**
	 * The sub toolbar for the functions.
	 * 
	 */
	private OToolBar functionsToolbar;

	/**
	 * The sub toolbar for the options.
	 * 
	 */
	private OToolBar optionsToolbar;
	
	private OToolBar attributeToolbar;

	/**
	 * Creates a new {@link ObjectViewer}.
	 *
	 * @param inspector
	 */
	public ObjectViewer(ObjectInspector inspector) {
		//Init
		this.inspector = inspector;
		// Read once here; viewportPreRender reads the preference again on every render and adjusts
		// the button group and layout when it changes.
		this.simultaneousViewAllowed = isSimultaneousViewAllowed(this.inspector, false);
		Message.print("ObjectViewer", "Allow simultaneous view? '" + simultaneousViewAllowed + "'");

		//Listeners
		this.inspector.getObjectController().addListener(this);
		// Needed so that viewportPreRender can follow changes of the simultaneous-view preference.
		this.inspector.getApplication().getDesktop().getViewport().addListener(this);

		//Default view
		view = VIEW_NONE;

		//Create resources
		objectListAction = ToolActionFactory.create("", "objectinspector.show_objectlist", this);
		previewAction = ToolActionFactory.create("", "objectinspector.vbutton", this);
		sioAction = ToolActionFactory.create("", "objectinspector.siobutton", this);
		scAction = ToolActionFactory.create("", "objectinspector.scbutton", this);
		acAction = ToolActionFactory.create("", "objectinspector.acbutton", this);
		focusAction = ToolActionFactory.create("", "objectinspector.sc.focus", "Focus", "Focus to coordinate", this);
		copySpatialAction = ToolActionFactory.create("", "objectinspector.sc.copy_to_clipboard", "Copy", "Copy Spatial Component to clipboard", "action_copy2.gif", this);
		copyAttributeAction = ToolActionFactory.create("", "objectinspector.ac.copy_to_clipboard", "Copy", "Copy Attribute Component to clipboard", "action_copy2.gif", this);

		//Create sub toolbar for toggle buttons
		subToolbar = OrbitComponents.createToolBar();
		clipboardToolbar = OrbitComponents.createToolBar();
		functionsToolbar = OrbitComponents.createToolBar();
		optionsToolbar = OrbitComponents.createToolBar();
		
		objectListToggle = objectListAction.createToggleButton(false, false, true, true);
		objectListToggle.setIcon(new ImageIcon(Resources.getImage("action_datasetlist_hide.png")));
		objectListToggle.setSelectedIcon(new ImageIcon(Resources.getImage("action_datasetlist_show.png")));
		previewToggle = previewAction.createToggleButton(false, false, true, true);
		sioToggle = sioAction.createToggleButton(false, false, true, true);
		scToggle = scAction.createToggleButton(false, false, true, true);
		acToggle = acAction.createToggleButton(true, false, true, true);

		//If only one view at a time is allowed, we need a button group
		if (!simultaneousViewAllowed) {
			// In exclusive mode the group lets at most one of the four view toggles be selected.
			// The object list toggle stays outside the group.
			viewButtonGroup = new ButtonGroup();
			viewButtonGroup.add(previewToggle);
			viewButtonGroup.add(sioToggle);
			viewButtonGroup.add(scToggle);
			viewButtonGroup.add(acToggle);
		}

		styleButton(previewToggle);
		styleButton(sioToggle);
		styleButton(scToggle);
		styleButton(acToggle);

		copySpatialButton = copySpatialAction.createButton(false, true, true);
		copyAttributeButton = copyAttributeAction.createButton(false, true, true);
		styleButton(copySpatialButton);
		styleButton(copyAttributeButton);
		
		leftTopToolbar = OrbitComponents.createToolBar();
		leftTopToolbar.addLeft(objectListToggle);
		leftTopToolbar.addLeft(subToolbar);
		leftTopToolbar.addLeft(functionsToolbar);
		
		OToolBar toolbar = OrbitComponents.createToolBar();
		toolbar.addLeft(leftTopToolbar);
		toolbar.addRight(optionsToolbar);
		
		//Create components
		table = OrbitComponents.createTable();
		table.getSelectionModel().addListSelectionListener(this);
		tableScrollPane = OrbitComponents.createScrollPane(table);
		tableScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		tree = OrbitComponents.createTree();
		// The preferred height is taken from the bare tree before it is wrapped, and it fixes the
		// scroll pane's preferred height.
		int treeHeight = (int) tree.getPreferredSize().getHeight();
		treeScrollPane = OrbitComponents.createScrollPane(tree);
	
		treeScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		Components.setPreferredHeight(treeScrollPane, treeHeight);
		treeScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		previewComponent = OrbitComponents.createPanel(new BorderLayout());
		// Every resize of the preview panel rebuilds the preview through componentResized.
		previewComponent.addComponentListener(this);

		//Set models
		String title = Settings.getLanguage("objectinspector.nosioselection.label", "No SIO selected");
		treeModel = new DefaultTreeModel(new DefaultMutableTreeNode(title));
		// The fifth, untitled column holds the focus button in the SC view. Rows are added with
		// only four values, so that cell carries no data.
		String[] headerTitles = new String[] { "Type", "X", "Y", "Z", "" };
		tableModel = new ViewerTableModel(this,1,headerTitles);

		//Attribute component
		attributeComponent = new AttributeComponent(this);

		//Content panel
		contentPanel = OrbitComponents.createPanel(new BorderLayout());

		//Main component
		mainComponent = OrbitComponents.createPanel(new BorderLayout());
		mainComponent.add(toolbar, BorderLayout.NORTH);
		mainComponent.add(contentPanel, BorderLayout.CENTER);


		//Update GUI
		updateView();
	}

	/**
	 * Gets if the simultaneous view is allowed.
	 *
	 * @param inspector
	 * @param fast
	 * @return boolean
	 */
	private static boolean isSimultaneousViewAllowed(ObjectInspector inspector, boolean fast) {
		//Vars
		PreferencePackage pp;
		UIFApplication app;
		UIFDesktop desktop;
		PreferenceManager pm;
		
		//Check
		if (inspector == null) {
			// Every failed lookup on the way to the preference, including an exception, counts as
			// not allowed. The inspector option to ignore the setting wins over the preference.
			return false;
		}
		
		try {
			//Ignore
			if (inspector.getOptions().getIgnoreAllowSimultaneousViewing()) {
				return false;
			}
			
			//Get application
			if ((app = inspector.getApplication()) == null) {
				return false;
			}
			
			//Get desktop
			if ((desktop = app.getDesktop()) == null) {
				return false;
			}
			
			//Get preference manager
			if ((pm = desktop.getPreferenceManager()) == null) {
				return false;
			}
			
			//Get package
			if ((pp = pm.getPackage("uif")) == null) {
				return false;
			}
			
			//Return setting
			return pp.getBoolean("SelectionObjectInspectorAllowSimultaneousView", false);
		} catch (Exception e) {
			Message.printError("ObjectViewer", e, "Error while getting 'object-inspector-allow-simultaneous-view' setting");
			return false;
		}
	}

	/**
	 * Styles the given <code>button</code>.
	 * 
	 * @param button
	 * @return {@link AbstractButton}
	 */
	private static AbstractButton styleButton(AbstractButton button) {
		button.setMargin(new Insets(0, 0, 0, 0));
		button.setAlignmentY(0.5F);
		return button;
	}

	/**
	 * Gets the main component of the viewer.
	 *
	 * @return JComponent
	 */
	protected final JComponent getComponent() {
		return mainComponent;
	}

	/**
	 * Gets the inspector.
	 *
	 * @return ObjectInspector
	 */
	public final ObjectInspector getInspector() {
		return inspector;
	}

	/**
	 * Gets the sub view mode.
	 *
	 * @return the subMode
	 */
	public final int getView() {
		return view;
	}

	/**
	 * Sets the mode (sub mode).
	 *
	 * @param subMode
	 */
	public final void setView(int subMode) {
		Message.print("ObjectViewer", "Set current view : " + subMode);
		this.view = subMode;
		updateView();
	}

	/**
	 * Gets the function group or <code>null</code> if the function group is not supported.
	 * 
	 * @return {@link ViewportFunctionGroup}
	 */
	public final ViewportFunctionGroup getFunctionGroup(DataSetEditor editor) {
		return (attributeComponent.getEditACFunctionGroup(editor));
	}

	/**
	 * Gets the attribute component.
	 *
	 * @return {@link AttributeComponent}
	 */
	public final AttributeComponent getAttributeComponent() {
		return (attributeComponent);
	}

	/**
	 * Gets the preview component.
	 *
	 * @return JComponent
	 */
	public final JComponent getPreviewComponent() {
		return previewComponent;
	}

	/**
	 * Updates the sub toolbars.
	 *
	 */
	public final void updateSubToolbars() {
		//Vars
		ObjectInspectorOptions options;
		
		//Update sub-toolbar
		subToolbar.removeAll();
		
		//Update sub-toolbar:toggle buttons
		options = inspector.getOptions();
		// The view toggles appear only if the options allow it and an object or a model is
		// selected.
		if ((options.isToggleButtonsVisible()) && ((getSelectedObject() != null) || (getSelectedModel() != null))) {
			subToolbar.add(previewToggle);
			subToolbar.add(sioToggle);
			subToolbar.add(scToggle);
			subToolbar.add(acToggle);
		}

		subToolbar.revalidate();
		subToolbar.repaint();
		
		//Update clipboard toolbar
		clipboardToolbar.removeAll();
		options = inspector.getOptions();
		if (options.isClipboardVisible()) {
			// Which copy buttons appear depends on the toggles selected at this moment.
			// updateLayout places clipboardToolbar afterwards, but only in exclusive mode.
			if (scToggle.isSelected()) {
				clipboardToolbar.add(copySpatialButton, HorizontalLayout.place(0, true, true));
			}
			if (acToggle.isSelected()) {
				clipboardToolbar.add(copyAttributeButton, HorizontalLayout.place(0, true, true));
			}
		}
		
		clipboardToolbar.revalidate();
		clipboardToolbar.repaint();
		
		//Update options toolbar
		optionsToolbar.removeAll();
		// When an object is selected, its options panel wins over the model's.
		if ((attributeComponent != null) && (attributeComponent.isEditingAllowed())){
			if (getSelectedObject() != null) {
				optionsToolbar.add(attributeComponent.getObjectOptionsFunctionsPanel());
			}
			else if (getSelectedModel() != null) {
				optionsToolbar.add(attributeComponent.getModelOptionsFunctionsPanel());
			}
		}
		optionsToolbar.revalidate();
		optionsToolbar.repaint();
	}

	/**
	 * Gets the width of the options menu button.
	 * 
	 * @return int
	 */
	public final int getWidthOptionsMenuButton() {
		return optionsToolbar.getWidth();
	}

	/**
	 * Sets the preferred width of the left top toolbar (negative to reset).
	 *
	 * @param width
	 */
	public final void setPreferredWidthLeftTopToolbar(int width) {
		// A null preferred size lets the layout compute the toolbar width again.
		if (width < 0) {
			leftTopToolbar.setPreferredSize(null);
		}
		else {
			Components.setPreferredWidth(leftTopToolbar, width);
		}
		leftTopToolbar.revalidate();
		leftTopToolbar.repaint();
	}

	/**
	 * Sets the visibilities of the toggle buttons.
	 * 
	 * @param visible
	 */
	private void setToggleButtonsVisible(boolean visible) {
		previewToggle.setVisible(visible);
		sioToggle.setVisible(visible);
		scToggle.setVisible(visible);
		acToggle.setVisible(visible);
	}

	/**
	 * Clears a table model.
	 *
	 * @param model
	 */
	private static void clearTableModel(DefaultTableModel model){
		// Rows are removed from last to first, so the indices still to be removed don't shift.
		for(int i=model.getRowCount()-1;i>=0;i--){
			model.removeRow(i);
		}
		// A structure change makes a JTable that builds its columns from the model recreate them,
		// which drops the renderer and editor set on column 4. setTableModel sets them again
		// whenever the SC view is shown.
		model.fireTableStructureChanged();
	}

	/**
	 * Expands all nodes.
	 * @param tree
	 */
	private static void expandAllRows(JTree tree) {
		// getRowCount is read again on every pass because expanding a row adds its children as new
		// rows. That way nested nodes are reached in the same loop.
		for (int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}
	}

	/**
	 * Updates the layout (if switched between object editor and preview).
	 *
	 */
	private void updateLayout(JComponent toolbar, JComponent component) {
		//Simultaneous view NOT allowed
		if (!simultaneousViewAllowed) {
			// Exclusive mode: the functions toolbar holds the given view toolbar, the clipboard
			// toolbar and, for a selected object, the delete button. A content component is shown
			// only while an object or model is selected.
			functionsToolbar.removeAll();
			if ((getSelectedObject() != null) || (getSelectedModel() != null)) {			
				if (toolbar != null){
					functionsToolbar.add(toolbar, HorizontalLayout.place(0, true, true));
				}
				functionsToolbar.add(clipboardToolbar, HorizontalLayout.place(0, true, true));
			}
			if (getSelectedObject() != null) {
				functionsToolbar.add(inspector.getObjectListViewer().getDeleteActiveObjectButton(),
						HorizontalLayout.place(0, true, true));
			}
			
			functionsToolbar.revalidate();
			functionsToolbar.repaint();
			contentPanel.removeAll();
			if (((getSelectedObject() != null) || (getSelectedModel() != null)) && (component != null)) {
				contentPanel.add(component, BorderLayout.CENTER);
			}
			contentPanel.validate();
			contentPanel.repaint();
		//Simultaneous view allowed
		} else {
			functionsToolbar.removeAll();
			// attributeToolbar stays null until the AC view has been shown once, so the check
			// avoids adding null.
			if (((getSelectedObject() != null) || (getSelectedModel() != null)) && (acToggle.isSelected()) && attributeToolbar != null){
				functionsToolbar.add(attributeToolbar, HorizontalLayout.place(0, true, true));
			}
			if (getSelectedObject() != null) {
				functionsToolbar.add(inspector.getObjectListViewer().getDeleteActiveObjectButton(),
						HorizontalLayout.place(0, true, true));
			}
			
			functionsToolbar.revalidate();
			functionsToolbar.repaint();
			contentPanel.removeAll();
			if ((getSelectedObject() != null) || (getSelectedModel() != null)) {
				// The fifteen branches cover every non-empty combination of the four toggles.
				// Components are always ordered preview, tree, table, attributes from WEST to
				// EAST. With no toggle selected, nothing is added and the panel stays empty.
				if (previewToggle.isSelected() && !sioToggle.isSelected() && !scToggle.isSelected() && !acToggle.isSelected()) {
					//Case 1.
					contentPanel.add(previewComponent, BorderLayout.CENTER);
				} else if (!previewToggle.isSelected() && sioToggle.isSelected() && !scToggle.isSelected() && !acToggle.isSelected()) {
					//Case 2.
					contentPanel.add(treeScrollPane, BorderLayout.CENTER);
				} else if (!previewToggle.isSelected() && !sioToggle.isSelected() && scToggle.isSelected() && !acToggle.isSelected()) {
					//Case 3.
					contentPanel.add(tableScrollPane, BorderLayout.CENTER);
				} else if (!previewToggle.isSelected() && !sioToggle.isSelected() && !scToggle.isSelected() && acToggle.isSelected()) {
					//Case 4.
					contentPanel.add(attributeComponent.getComponent(), BorderLayout.CENTER);
				} else if (previewToggle.isSelected() && sioToggle.isSelected() && !scToggle.isSelected() && !acToggle.isSelected()) {
					//Case 5. 
					contentPanel.add(createPreviewScrollPane(), BorderLayout.WEST);
					contentPanel.add(createTreeScrollPane(), BorderLayout.CENTER);
				} else if (!previewToggle.isSelected() && !sioToggle.isSelected() && scToggle.isSelected() && acToggle.isSelected()) {
					//Case 6.
					contentPanel.add(tableScrollPane, BorderLayout.WEST);
					contentPanel.add(attributeComponent.getComponent(), BorderLayout.CENTER);
				} else if (previewToggle.isSelected() && !sioToggle.isSelected() && scToggle.isSelected() && !acToggle.isSelected()) {
					//Case 7.
					contentPanel.add(createPreviewScrollPane(), BorderLayout.WEST);
					contentPanel.add(tableScrollPane, BorderLayout.CENTER);
				} else if (previewToggle.isSelected() && !sioToggle.isSelected() && !scToggle.isSelected() && acToggle.isSelected()) {
					//Case 8.
					contentPanel.add(createPreviewScrollPane(), BorderLayout.WEST);
					contentPanel.add(attributeComponent.getComponent(), BorderLayout.CENTER);
				} else if (!previewToggle.isSelected() && sioToggle.isSelected() && scToggle.isSelected() && !acToggle.isSelected()) {
					//Case 9.
					contentPanel.add(createTreeScrollPane(), BorderLayout.WEST);
					contentPanel.add(tableScrollPane, BorderLayout.CENTER);
				} else if (!previewToggle.isSelected() && sioToggle.isSelected() && !scToggle.isSelected() && acToggle.isSelected()) {
					//Case 10.
					contentPanel.add(createTreeScrollPane(), BorderLayout.WEST);
					contentPanel.add(attributeComponent.getComponent(), BorderLayout.CENTER);
				} else if (previewToggle.isSelected() && sioToggle.isSelected() && scToggle.isSelected() && !acToggle.isSelected()) {
					//Case 11.
					contentPanel.add(createPreviewScrollPane(), BorderLayout.WEST);
					contentPanel.add(createTreeScrollPane(), BorderLayout.CENTER);
					contentPanel.add(tableScrollPane, BorderLayout.EAST);
				} else if (!previewToggle.isSelected() && sioToggle.isSelected() && scToggle.isSelected() && acToggle.isSelected()) {
					//Case 12.
					contentPanel.add(createTreeScrollPane(), BorderLayout.WEST);
					contentPanel.add(tableScrollPane, BorderLayout.CENTER);
					contentPanel.add(attributeComponent.getComponent(), BorderLayout.EAST);
				} else if (previewToggle.isSelected() && !sioToggle.isSelected() && scToggle.isSelected() && acToggle.isSelected()) {
					//Case 13.
					contentPanel.add(createPreviewScrollPane(), BorderLayout.WEST);
					contentPanel.add(tableScrollPane, BorderLayout.CENTER);
					contentPanel.add(attributeComponent.getComponent(), BorderLayout.EAST);
				} else if (previewToggle.isSelected() && sioToggle.isSelected() && !scToggle.isSelected() && acToggle.isSelected()) {
					//Case 14.
					contentPanel.add(createPreviewScrollPane(), BorderLayout.WEST);
					contentPanel.add(createTreeScrollPane(), BorderLayout.CENTER);
					contentPanel.add(attributeComponent.getComponent(), BorderLayout.EAST);
				} else if (previewToggle.isSelected() && sioToggle.isSelected() && scToggle.isSelected() && acToggle.isSelected()) {
					//Case 15.
					contentPanel.add(createPreviewScrollPane(), BorderLayout.WEST);
					// BorderLayout has only three horizontal slots, so with all four views shown
					// the tree and the table share a nested panel in CENTER.
					JPanel combiPanel1 = OrbitComponents.createPanel(new BorderLayout());
					combiPanel1.add(createTreeScrollPane(), BorderLayout.WEST);
					combiPanel1.add(tableScrollPane, BorderLayout.CENTER);
					contentPanel.add(combiPanel1, BorderLayout.CENTER);
					contentPanel.add(attributeComponent.getComponent(), BorderLayout.EAST);
				}

				//Expand all rows of the sio tree
				expandAllRows(tree);
				treeScrollPane.revalidate();
				treeScrollPane.repaint();
				tree.revalidate();
				tree.repaint();
			}
			contentPanel.validate();
			contentPanel.repaint();
		}
	}

	/**
	 * Creates a tree scroll pane
	 * 
	 * @return {@link JScrollPane} 
	 */
	private JScrollPane createTreeScrollPane() {
		// The existing treeScrollPane is wrapped again and given a fixed preferred width of 250.
		// Adding it here takes it out of any earlier parent, since a Swing component has one
		// parent.
		JScrollPane scrollPane = OrbitComponents.createScrollPane(treeScrollPane);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		Components.setPreferredWidth(scrollPane, 250);
		return (scrollPane);
	}

	/**
	 * Creates a preview scroll pane
	 * 
	 * @return {@link JScrollPane} 
	 */
	private JScrollPane createPreviewScrollPane() {
		// The preview panel is moved into a new scroll pane each time, with a preferred width of
		// 200.
		JScrollPane scrollPane = OrbitComponents.createScrollPane(previewComponent);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		Components.setPreferredWidth(scrollPane, 200);
		return (scrollPane);
	}

	/**
	 * Sets a tree model.
	 *
	 * @param model
	 */
	private void setTreeModel(DefaultTreeModel model) {
		tree.setModel(model);
		
		//Expand all rows of the sio tree
		expandAllRows(tree);
		
		updateLayout(null, treeScrollPane);
	}

	/**
	 * Sets a table model.
	 *
	 * @param model
	 */
	private void setTableModel(DefaultTableModel model) {
		table.setModel(model);
		table.repaint();
		
		//Set functions row
		if (view == 1) {
			// view 1 is VIEW_SC. Only in that view does column 4 render and edit the focus action,
			// limited to 25 pixels.
			table.getColumnModel().getColumn(4).setCellRenderer(new ToolActionCell(focusAction, false, true, true, false));
			table.getColumnModel().getColumn(4).setCellEditor(new ToolActionCell(focusAction, false, true, true, false));
			table.getColumnModel().getColumn(4).setMaxWidth(25);
			table.getColumnModel().getColumn(4).setPreferredWidth(25);
		} else {
			// getColumn(4) would throw on a model with fewer than five columns, so the cell
			// renderer and editor are cleared only when that column exists.
			if (table.getModel().getColumnCount() >= 5) {
				table.getColumnModel().getColumn(4).setCellRenderer(null);
				table.getColumnModel().getColumn(4).setCellEditor(null);
			}
		}
		updateLayout(null, tableScrollPane);
	}

	/**
	 * Gets the appropriate {@link DataSetEditor}.
	 *
	 * @return DataSetEditor
	 */
	public final DataSetEditor getDataSetEditor() {
		return (inspector.getApplication().getDesktop().getDataSetEditor());
	}

	/**
	 * Gets the selected data set.
	 *
	 * @return I_DataSet
	 */
	final I_DataSet getSelectedDataSet() {
		return (inspector.getObjectController().getSelectedDataSet());
	}

	/**
	 * Gets whether or not the current data set is editable.
	 * 
	 * @return boolean
	 */
	final boolean isSelectedDataSetEditable() {
		//Vars
		I_DataSet dataSet;
		
		//Check
		if ((dataSet = getSelectedDataSet()) == null) {
			return (false);
		}
		
		//Check
		try {
			return dataSet.isContentEditable();
		} catch (Exception e) {
			Message.printError("ObjectViewer", e, "Error while checking dataset");
			return (false);
		}
	}

	/**
	 * Gets whether the selected object may be deleted (editing allowed, editable data set).
	 * 
	 * @return boolean
	 */
	final boolean isDeleteEnabled() {
		return inspector.getOptions().isEditingAllowed() && (getSelectedObject() != null) && isSelectedDataSetEditable();
	}

	/**
	 * Gets whether or not the current data set is recordable.
	 * 
	 * @return boolean
	 */
	final boolean isSelectedDataSetRecordable() {
		//Check
		try {
			return ResourceUtils.isRecordableCandidate(getSelectedDataSet());
		} catch (Exception e) {
			Message.printError("ObjectViewer", e, "Error while checking recordable dataset");
			return (false);
		}
	}

	/**
	 * Gets the selected model.
	 *
	 * @return ModelDefinition
	 */
	final ModelDefinition getSelectedModel() {
		return (inspector.getObjectController().getSelectedModel());
	}

	/**
	 * Gets the selected sio.
	 *
	 * @return SpatialInformationObject
	 */
	final SpatialInformationObject getSelectedObject() {
		return (inspector.getObjectController().getSelectedObject());
	}

	/**
	 * Updates the toolbars and the shown component according to the current view.
	 *
	 */
	private void updateView() {
		//Update toggle buttons
		updateSubToolbars();
		
		//Update component with recently selected toggle button action
		if (view == VIEW_SC) {
			// The toggles are hidden while no data set or model is present, and then the views
			// other than AC and NONE leave the content as it was.
			if (scToggle.isVisible()){
				setTableModel(tableModel);
			}
		} else if (view == VIEW_AC) {
			// Created on first use and reused afterwards, its contents rebuilt each time. A
			// selected object wins over a selected model.
			if (attributeToolbar == null) {
				attributeToolbar = OrbitComponents.createToolBar();
				attributeToolbar.setBorder(null);
			}
			attributeToolbar.removeAll();
			if (inspector.getObjectController().getSelectedObject() != null){
				attributeToolbar.add(attributeComponent.getTableSelectionPanel());
				attributeToolbar.add(attributeComponent.getObjectFunctionsPanel(), HorizontalLayout.place(5, true, true));
			} else if (inspector.getObjectController().getSelectedModel() != null) {
				attributeToolbar.add(attributeComponent.getTableSelectionPanel());
				attributeToolbar.add(attributeComponent.getModelFunctionsPanel(), HorizontalLayout.place(5, true, true));
			}
			attributeToolbar.revalidate();
			attributeToolbar.repaint();
			updateLayout(attributeToolbar, attributeComponent.getComponent());
		} else if (view == VIEW_SIO) {
			if (sioToggle.isVisible()){
				setTreeModel(treeModel);
			}
		} else if (view == VIEW_PREVIEW) {
			if (previewToggle.isVisible()){
				updateLayout(null, previewComponent);
			}
		} else if (view == VIEW_NONE) {
			// Views 3 and 4 match no branch, so only the sub toolbars are refreshed for them.
			updateLayout(null, null);
		}
	}

	/**
	 * Updates the preview component.
	 *
	 */
	private void updatePreview() {
		//Vars
		ObjectList viewerComponent;
		ObjectViewComponent viewComponent;

		//Create component and add to panel
		try {
			// The old preview is cleared even when the toggle is hidden, so a hidden toggle leaves
			// the preview empty.
			previewComponent.removeAll();
			if (!previewToggle.isVisible()) {
				return;
			}
			viewerComponent = inspector.getObjectList();
			ObjectWrapper[] objectsToView = inspector.getObjectController().getAllObjects();
			// A new preview component is built on every call, meaning on every resize and every
			// selection change.
			viewComponent = new ObjectViewComponent(viewerComponent, objectsToView);
			previewComponent.add(viewComponent);
			previewComponent.validate();
		} catch (Exception e) {
			Message.printError("ObjectViewer", e, "Error while showing object preview");
		}
	}

	/**
	 * Gets the Coordinate at [index] of the given SPath.
	 *
	 * @param path
	 * @param index
	 * @return Coordinate
	 */
	static Coordinate getCoordinateAt(SPath path, int index) {
		//Vars
		int j, coordCount;
		Coordinate coordinate;
		Segment segment;
		SegmentIterator iterator;

		//Get coordinate index
		int pos = 0;

		//Iterate
		iterator = path.getSegmentIterator();
		// Index positions run over all segments in iteration order, and a segment with no
		// coordinates still takes one position. This matches the rows fillCoordinateTable writes,
		// so a table row index can be used here directly. Example: segments with 2, 0 and 3
		// coordinates give positions 0-1, 2 for the empty one, and 3-5.
		while (iterator.hasNext()) {
			segment = iterator.next();
			coordCount = segment.getCoordinateCount();

			for (j = 0; j < coordCount; j++) {
				coordinate = segment.getCoordinate(j);
				if (pos == index) {
					return (coordinate);
				}

				pos++;
			}
			// An empty segment takes a position but has no coordinate to return. An index that
			// lands on it, or one past the last position, gives null.
			if (coordCount == 0) {
				pos++;
			}
		}
		return (null);
	}

	/**
	 * Fill the coordinate table.
	 *
	 */
	private void fillCoordinateTable() throws Exception {
		//Clear table
		clearTableModel(tableModel);
		if (!scToggle.isVisible()) {
			return;
		}

		//Vars
		int i;
		
		//Get selected objects
		ObjectWrapper[] selectedObjects = inspector.getObjectController().getAllObjects();
		// Coordinates are listed only when exactly one object is selected; otherwise the table
		// stays empty.
		if (selectedObjects.length != 1){
			return;
		}
		SpatialInformationObject sio = selectedObjects[0].getObject();
		
		//Get spatial object
		SpatialObject spatialObject = sio.getSpatialObject();
		if (spatialObject == null) {
			return;
		}
		
		//Point
		if (spatialObject.getType() == 1) {
			SpatialPoint point = (SpatialPoint) spatialObject;
			for (i = 0; i < point.getCoordinateCount(); i++) {
				Coordinate coordinate = point.getCoordinate(i);
				Object[] rowData = new Object[4];
				rowData[0] = "Point";
				rowData[1] = coordinate.getX();
				rowData[2] = coordinate.getY();
				rowData[3] = coordinate.getZ();
				tableModel.addRow(rowData);
			}
		}
		
		//Line or area
		else if ((spatialObject.getType() == 6) || (spatialObject.getType() == 5)) {
			Segment segment;
			SegmentIterator iterator;
			SPath path = ((SpatialPath) spatialObject).getPath();
			
			iterator = path.getSegmentIterator();
			while (iterator.hasNext()) {
				segment = iterator.next();
				
				int type = segment.getType();
				String typeString = SegmentUtil.getTypeName(type);
				
				int coordCount = segment.getCoordinateCount();
				for (i = 0; i < coordCount; i++) {
					Coordinate coordinate = segment.getCoordinate(i);

					Object[] rowData = new Object[4];
					// The index suffix appears only for segments with more than one coordinate. A
					// segment of three coordinates gives "name:0", "name:1", "name:2".
					rowData[0] = typeString + (coordCount > 1 ? ":" + i : "");
					rowData[1] = coordinate.getX();
					rowData[2] = coordinate.getY();
					rowData[3] = coordinate.getZ();
					tableModel.addRow(rowData);
				}
				if (coordCount == 0) {
					// An empty segment still gets one row, with null X, Y and Z. This keeps row
					// indices in step with getCoordinateAt, and getSelectedCoordinates skips such
					// rows because of the nulls.
					tableModel.addRow(new Object[] { typeString, null, null, null });
				}
			}
		}
	}

	/**
	 * Event when one of the actions are performed.
	 *
	 * @see ToolAction.Listener#actionPerformed(ToolAction)
	 */
	public final void actionPerformed(ToolAction action) {
		//Vars
		Coordinate coordinate;
		
		//Show/hide
		if (action == objectListAction) {
			// This flips the option that shows the side panels, and the inspector then rebuilds
			// its components.
			inspector.getOptions().switchShowLeftAndRightPanel();
			inspector.updateComponents();
		}
		
		//View: preview
		else if (action == previewAction) {
			view = VIEW_PREVIEW;
			updateView();
		}
		
		//View: sio
		else if (action == sioAction) {
			view = VIEW_SIO;
			updateView();
		}

		//View: sc
		else if (action == scAction) {
			view = VIEW_SC;
			updateView();
		}

		//View: ac
		else if (action == acAction) {
			view = VIEW_AC;
			updateView();
		}
		
		//Focus
		else if (action == focusAction) {
			//Vars
			I_DataSet dataSet;
			String crs;
			
			//Check
			try {
				if ((dataSet = getSelectedDataSet()) == null) {
					return;
				}
				if ((crs = dataSet.getDataSetDescription().getCRS()) == null) {
					return;
				}
				
				//Get row
				int row = table.getSelectedRow();
				// Cells are read through toString, so any value type that prints as a number
				// works.
				Object x = tableModel.getValueAt(row, 1);
				Object y = tableModel.getValueAt(row, 2);
				if ((x != null) && (y != null)) {
					double value1 = Numbers.getDouble(x.toString(), Double.NaN);
					double value2 = Numbers.getDouble(y.toString(), Double.NaN);
					if (!Double.isNaN(value1) && !Double.isNaN(value2)) {
						// A Z that doesn't parse as a number gives a 2D coordinate instead of a 3D
						// one.
						double value3 = Numbers.getDouble(tableModel.getValueAt(row, 3).toString(), Double.NaN);
						if (!Double.isNaN(value3)) {
							coordinate = new Coord3dDouble(value1, value2, value3);
						}
						else {
							coordinate = new Coord2dDouble(value1, value2);
						}
						
						//Focus to coordinate
						CRSCoordinate crsCoordinate = new CRSCoordinate(crs, coordinate);
						ViewingManager viewingManager = inspector.getApplication().getDesktop().getViewingManager();
						viewingManager.focusAllViews(crsCoordinate, null, true, false);
					}
				}
			} catch (Exception e) {
				Message.printError("ObjectViewer", e, "Error while focus to coordinate.");
			}
		}
		
		//SC: Copy spatial component to clipboard
		else if (action == this.copySpatialAction) {
			//Vars
			SpatialInformationObject[] sios;
			
			//Get sio's
			try {
				ObjectWrapper[] wrappers = inspector.getObjectController().getAllObjects();
				if ((wrappers == null) || (wrappers.length == 0)) {
					return;
				}
				sios = new SpatialInformationObject[wrappers.length];
				for (int i=0; i<sios.length; i++) {
					sios[i] = wrappers[i].getObject();
				}
				
				//Invoke export
				CSVExport.copySpatialComponentToClipboard(sios, inspector.getApplication().getDesktop().getKeyboardManager().getCtrlStatus());
			} catch (Exception e) {
				Message.printError("ObjectViewer", e, "Error while copy spatial component to clipboard.");
			}
		}
		
		//AC: Copy attribute component to clipboard
		else if (action == this.copyAttributeAction) {
			//Vars
			I_DataSet dataSet;
			ModelDefinition model;
			SpatialInformationObject[] sios;
			
			//Get sio's
			try {
				// The attribute copy needs a data set and a selected model in addition to the
				// selected objects.
				if ((dataSet = getSelectedDataSet()) == null) {
					return;
				}
				if ((model = getSelectedModel()) == null) {
					return;
				}
				ObjectWrapper[] wrappers = inspector.getObjectController().getAllObjects();
				if ((wrappers == null) || (wrappers.length == 0)) {
					return;
				}
				sios = new SpatialInformationObject[wrappers.length];
				for (int i=0; i<sios.length; i++) {
					sios[i] = wrappers[i].getObject();
				}
				
				//Invoke export
				CSVExport.copyAttributeComponentToClipboard(dataSet, model, sios,
						inspector.getApplication().getDesktop().getKeyboardManager().getCtrlStatus());
			} catch (Exception e) {
				Message.printError("ObjectViewer", e, "Error while copy attribute component to clipboard.");
			}
		}
	}

	/**
	 * Resets the view.
	 *
	 */
	private void resetView() {
		//Reset tables and tree
		clearTableModel(tableModel);
		String title = Settings.getLanguage("objectinspector.nosioselection.label", "No SIO selected");
		// The tree keeps showing the old model until setTreeModel runs for the SIO view. Later
		// roots are set on this new instance.
		treeModel = new DefaultTreeModel(new DefaultMutableTreeNode(title));
		reloadAttributeComponent();

		//Reset action
		setListViewerActions();

		//Reset preview
		previewComponent.removeAll();
		previewComponent.revalidate();
		previewComponent.repaint();

		//Set model
		updateView();
	}

	/**
	 * Event when the preview component is resized.
	 *
	 * @see ComponentListener#componentResized(ComponentEvent)
	 */
	public final void componentResized(ComponentEvent event) {
		CursorManager.setBusyCursor();

		//Update preview
		try {
			updatePreview();
		} catch (Exception e) {
			Message.printError("ObjectViewer", e, "Error while processing resize");
		}

		// The busy cursor is always cleared, because any failure in the preview update is caught
		// above.
		CursorManager.clearBusyCursor();
	}

	/**
	 * Not used.
	 *
	 * @see ComponentListener#componentHidden(ComponentEvent)
	 */
	public final void componentHidden(ComponentEvent event) {
	}

	/**
	 * Not used.
	 *
	 * @see ComponentListener#componentMoved(ComponentEvent)
	 */
	public final void componentMoved(ComponentEvent event) {
	}

	/**
	 * Not used.
	 *
	 * @see ComponentListener#componentShown(ComponentEvent)
	 */
	public final void componentShown(ComponentEvent event) {
	}

	/**
	 * Event when the object list has changed.
	 *
	 * @see ObjectController.Listener#changedList(ObjectController)
	 */
	public final void changedList(ObjectController controller) {
		changedSelection(controller);
	}

	/**
	 * Event when the selection has changed: rebuilds the sio tree, the coordinate table,
	 * the attribute component and the preview.
	 *
	 * @see ObjectController.Listener#changedSelection(ObjectController)
	 */
	public final void changedSelection(ObjectController controller) {
		//Vars
		I_DataSet dataSet;
		ModelDefinition[] modelDefinitions;

		try {
			//Check data set
			if (((dataSet = getSelectedDataSet()) == null) || dataSet.isClosed()) {
				// A missing or closed data set, or one without models, resets every view and hides
				// the view toggles.
				resetView();
				setToggleButtonsVisible(false);
				return;
			}

			//Check models
			if (((modelDefinitions = dataSet.getModelDefinitions()) == null) || (modelDefinitions.length == 0)) {
				resetView();
				setToggleButtonsVisible(false);
				return;
			}

			setToggleButtonsVisible(true);

			// A failure while building the views is logged here, and the toggles are still made
			// visible afterwards.
			try {
				Message.print("ObjectViewer", "Set object");

				//Update tree
				if (sioToggle.isVisible()) {
					ObjectWrapper[] wrappers = inspector.getObjectController().getAllObjects();
					ModelDefinition[] models = inspector.getObjectController().getAllModels();

					//Root
					String objectName = (wrappers.length == 1)
							? "Spatial Information Object (Id: " + wrappers[0].getObject().getObjectId() + ")"
							: "Spatial Information Objects (" + wrappers.length + ")";
					DefaultMutableTreeNode root = new DefaultMutableTreeNode(objectName);

					//Spatial
					DefaultMutableTreeNode spatial = new DefaultMutableTreeNode("Spatial Component");
					root.add(spatial);

					//Type
					ModelDefinition model = getSelectedModel();
					String type;
					// The type label comes from the selected model alone, not from each object.
					if (model == null) {
						type = null;
					}
					else if (model.getSpatialObjectType() == 3) {
						type = "Image";
					}
					else {
						switch (model.getSpatialGeometry()) {
							case 0:
								type = "Point";
								break;
							case 1:
								type = "Line";
								break;
							case 2:
								type = "Area";
								break;
							default:
								type = "Not Specified";
								break;
						}
					}

					//Info
					int coordinateCount = 0;
					int partCount = 0;
					// closed starts as true and is combined with every path, so one open path
					// makes it false. For example, two paths, one open, give false.
					boolean closed = true;
					boolean hasPaths = false;
					boolean hasPoints = false;
					double length = 0.0;
					double area = 0.0;

					//Calculate information
					for (int i = 0; i < wrappers.length; i++) {
						SpatialInformationObject sio;
						SpatialObject spatialObject;
						if (((sio = wrappers[i].getObject()) != null)
								&& ((spatialObject = sio.getSpatialObject()) != null)) {
							if (spatialObject.getType() == 1) {
								coordinateCount += ((SpatialPoint) spatialObject).getCoordinateCount();
								hasPoints = true;
							}
							else if (((spatialObject.getType() == 6) || (spatialObject.getType() == 5))
									&& (spatialObject instanceof SpatialPath)) {
								SPath path = ((SpatialPath) spatialObject).getPath();
								coordinateCount += path.getCoordinateCount();
								partCount += path.getPartCount();
								closed = closed && path.isClosed();
								hasPaths = true;
								for (int j = 0; j < path.getPartCount(); j++) {
									length += path.getPart(j).calculateLength();
								}
								// Area is summed over closed paths only, while length is summed
								// over all parts of every path.
								if (path.isClosed()) {
									area += Areas.calculateSurfaceArea(path);
								}
							}
						}
					}

					//Set spatial component
					if (type != null) {
						spatial.add(new DefaultMutableTreeNode("Type: " + type));
					}
					// Closed is shown only for a selection made up entirely of paths. Zero counts,
					// length and area produce no node.
					if (hasPaths && !hasPoints) {
						spatial.add(new DefaultMutableTreeNode("Closed: " + closed));
					}
					if (coordinateCount > 0) {
						spatial.add(new DefaultMutableTreeNode("Coordinate Count: " + coordinateCount));
					}
					if (partCount > 0) {
						spatial.add(new DefaultMutableTreeNode("Part Count: " + partCount));
					}
					if (length > 0.0) {
						spatial.add(new DefaultMutableTreeNode("Length: " + Numbers.doubleToString(length, 2)));
					}
					if (area > 0.0) {
						spatial.add(new DefaultMutableTreeNode("Area: " + Numbers.doubleToString(area, 2)));
					}

					//Boundaries
					SpatialBounds bounds = new SpatialBounds();
					// Bounds are merged over all objects. The min and max nodes appear only if the
					// merged bounds are valid.
					for (int i = 0; i < wrappers.length; i++) {
						bounds.add(wrappers[i].getObject().getSpatialObjectBounds());
					}
					if (bounds.isValid()) {
						spatial.add(new DefaultMutableTreeNode("Minimum X: " + Numbers.doubleToString(bounds.getMinX(), 2)));
						spatial.add(new DefaultMutableTreeNode("Maximum X: " + Numbers.doubleToString(bounds.getMaxX(), 2)));
						spatial.add(new DefaultMutableTreeNode("Minimum Y: " + Numbers.doubleToString(bounds.getMinY(), 2)));
						spatial.add(new DefaultMutableTreeNode("Maximum Y: " + Numbers.doubleToString(bounds.getMaxY(), 2)));
					}

					//Set attributes component
					DefaultMutableTreeNode attributes = new DefaultMutableTreeNode("Attribute Component");
					root.add(attributes);

					// With exactly one model, each of its attribute sets is listed with the number
					// of sets found across all objects, e.g. "Name (4 Attributes, 2 Sets)".
					// Otherwise only the total number of attribute sets is shown.
					if (models.length == 1) {
						//One model: list the attribute sets of the model
						ModelDefinition singleModel = models[0];
						for (int i = 0; i < singleModel.getAttributeSetCount(); i++) {
							AttributeSetDefinition setDefinition = singleModel.getAttributeSet(i);
							int setCount = 0;
							for (int j = 0; j < wrappers.length; j++) {
								setCount += wrappers[j].getObject()
										.getAttributeSets(wrappers[j].getDataSet(), singleModel,
										singleModel.getAttributeSet(i)).length;
							}
							String label = setDefinition.getUserName() + " (" + singleModel.getAttributeSet(i).size()
									+ " Attributes, ";
							if (setCount > 1) {
								label = label + setCount + " Sets)";
							}
							else if (setCount == 1) {
								label = label + "1 Set)";
							}
							else {
								label = label + "No Sets)";
							}
							attributes.add(new DefaultMutableTreeNode(label));
						}
					}
					else {
						//Several models: only count the attribute sets
						int count = 0;
						for (int i = 0; i < wrappers.length; i++) {
							count += wrappers[i].getObject().getAttributeSetCount();
						}
						if (count > 1) {
							attributes.add(new DefaultMutableTreeNode(count + " Attribute Sets"));
						}
						else if (count == 1) {
							attributes.add(new DefaultMutableTreeNode("1 Attribute Set"));
						}
						else {
							attributes.add(new DefaultMutableTreeNode("No Attribute Sets"));
						}
					}
					// Setting the root on the shared model updates a tree already showing it.
					treeModel.setRoot(root);
				}

				// The table and the preview are filled before updateView, so setTableModel and the
				// layout show the new content.
				fillCoordinateTable();
				reloadAttributeComponent();
				setListViewerActions();
				updatePreview();
				updateView();
			} catch (Exception e) {
				Message.printError("ObjectViewer", e, "Exception while setting object for object viewer");
			}
			setToggleButtonsVisible(true);
		} catch (Exception e) {
			Message.printError("ObjectViewer", e, "Error while changed selection");
		}
	}

	/**
	 * Reloads the attribute component.
	 */
	public final void reloadAttributeComponent() {
		attributeComponent.changedSelection();
	}

	/**
	 * Hides the object list component.
	 *
	 */
	protected final void hideObjectListComponent() {
		// The action is run only if the toggle is not yet selected, so repeated calls don't switch
		// the panels back.
		if (!objectListToggle.isSelected()) {
			objectListToggle.setSelected(true);
			objectListAction.doAction();
		}
	}

	/**
	 * Sets the right list viewer actions.
	 *
	 */
	public final void setListViewerActions() {
		inspector.getObjectListViewer().updateActionStates();
	}

	/**
	 * Updates the edit component (if attribute editing is allowed).
	 *
	 */
	public final void updateEditingAllowed() {
		attributeComponent.updateEditingAllowed();
	}

	/**
	 * Gets the selected coordinates of the coordinate view.
	 *
	 * @param objectList
	 * @return Coordinate[]
	 */
	private Coordinate[] getSelectedCoordinates(ObjectList objectList) {
		try {
			//Vars
			int row;
			Double x, y, z;
			I_DataSet dataSet;
			CoordinateTransform transform;
			Coordinate coordinate;
			ArrayList<Coordinate> coordinates;
			ViewDefinition viewDefinition;

			//Get active data set
			if ((dataSet = getSelectedDataSet()) == null) {
				return null;
			}

			//Create transform to viewport
			viewDefinition = objectList.getViewportComponent().getViewport().getViewDefinition();
			// Coordinates are converted from the data set CRS to the viewport CRS. A null
			// transform leaves them unchanged.
			transform = ViewTransform.create(dataSet.getDataSetDescription().getCRS(), viewDefinition.getCRS());

			//Get selected rows
			int[] rows = table.getSelectedRows();
			if (rows == null) {
				return null;
			}
			coordinates = new ArrayList<Coordinate>();
			for (int i=0; i<rows.length; i++) {
				row = rows[i];
				x = (Double) tableModel.getValueAt(row, 1);
				y = (Double) tableModel.getValueAt(row, 2);
				z = (Double) tableModel.getValueAt(row, 3);
				// Rows with any null value, such as those for empty segments, are skipped.
				if ((x != null) && (y != null) && (z != null)) {
					coordinate = new Coord3dDouble(x, y, z);
					if (transform != null)	{
						coordinate = transform.transform(coordinate);
					}
					coordinates.add(coordinate);
				}
			}
			// Callers get null rather than an empty array when nothing usable is selected.
			if (coordinates.size() == 0) {
				return null;
			}

			//Return
			return (coordinates.toArray(new Coordinate[0]));
		} catch (Exception e) {
			Message.printError("ObjectViewer", e, "Error while getting selected coordinates");
			return null;
		}
	}

	/**
	 * Event when coordinates are selected in the list.
	 *
	 * @see ListSelectionListener#valueChanged(ListSelectionEvent)
	 */
	public final void valueChanged(ListSelectionEvent event) {
		//Check source
		if (event.getSource() == table.getSelectionModel()) {
			//Vars
			Coordinate[] coordinates;
			ObjectList objectList;

			//Check
			if ((objectList = inspector.getObjectList()) == null) {
				return;
			}

			//Get selected coordinates
			coordinates = null;
			// Only the SC view yields coordinates. Any other view clears the highlight.
			if (view == VIEW_SC) {
				coordinates = getSelectedCoordinates(objectList);
			}

			//Set highlight coordinates (or clear)
			if ((coordinates == null) && (objectList.getHighlightCoordinates() == null)) {
				// When nothing is highlighted and nothing is selected, no repaint is needed.
				return;
			}
			objectList.setHighlightCoordinates(coordinates);

			//Repaint
			objectList.getViewportComponent().getComponent().repaint();
		}
	}

	/**
	 * Not used.
	 *
	 * @see ViewportListener#viewportPostRender(I_Viewport)
	 */
	public final void viewportPostRender(I_Viewport viewport) {
	}

	/**
	 * Checks whether the simultaneous view setting has changed and updates the
	 * button group and layout accordingly.
	 *
	 * @see ViewportListener#viewportPreRender(I_Viewport)
	 */
	public final void viewportPreRender(I_Viewport viewport) {
		//Vars
		boolean allowed;
		
		//Check
		allowed = isSimultaneousViewAllowed(inspector, false);
		// This runs before every viewport render, so the preference is read again each time, and
		// the group and layout change only when the value flips. When switching back to
		// simultaneous viewing, the group always exists, because the previous exclusive state
		// either came from the constructor or was just built here. The toggles are taken out of
		// the group but the group is kept.
		if (allowed != simultaneousViewAllowed) {
			//Set
			this.simultaneousViewAllowed = allowed;
			
			//Create button group if necessary
			if (!this.simultaneousViewAllowed) {
				if (viewButtonGroup == null) {
					viewButtonGroup = new ButtonGroup();
				}
				// If several toggles are selected when they join the group, ButtonGroup deselects
				// every one added after the first selected one. acToggle is then forced on, so the
				// attribute editor is the single view left.
				viewButtonGroup.add(previewToggle);
				viewButtonGroup.add(sioToggle);
				viewButtonGroup.add(scToggle);
				viewButtonGroup.add(acToggle);
				
				//Set attribute toggle pressed to show attribute editor immediately
				acToggle.setSelected(true);
				
				//Show attribute editor
				view = VIEW_AC;
				updateLayout(attributeToolbar, attributeComponent.getComponent());
			} else {
				//Remove button group
				viewButtonGroup.remove(previewToggle);
				viewButtonGroup.remove(sioToggle);
				viewButtonGroup.remove(scToggle);
				viewButtonGroup.remove(acToggle);
			}
		}
	}

}
