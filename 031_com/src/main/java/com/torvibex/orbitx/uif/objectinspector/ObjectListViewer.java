/*
 * Builds the object inspector's list panel: a toolbar, a swappable center view and a navigation
 * strip, all wired to ToolActions whose events come back to this class. The constructor creates
 * the actions, the three views (tree, table and summary tree), the options menu and the layout,
 * then shows the tree view. actionPerformed(ToolAction) dispatches by action identity to list
 * edits, selection-tool activation, deletion through the desktop's DataSetEditor, or a view-mode
 * change followed by refreshView. A separate actionPerformed(ActionEvent) keeps the "Link with
 * Map" menu item and the lazily created checkbox in step and forwards the change to the last
 * linked table view.
 */
package com.torvibex.orbitx.uif.objectinspector;

import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.dataseteditor.util.RedoFunction;
import com.torvibex.orbitx.uif.dataseteditor.util.UndoFunction;
import com.torvibex.orbitx.uif.objectinspector.objectlistview.ObjectListNavigation;
import com.torvibex.orbitx.uif.objectinspector.objectlistview.ObjectListTableView;
import com.torvibex.orbitx.uif.objectinspector.objectlistview.ObjectListTreeView;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.tableview.ITableView;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.functions.SelectFunction3D;
import com.torvibex.orbitx.uif.viewport.standard.SelectFunction;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.tool.Components;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OMenuButton;
import com.torvibex.tool.ui.component.OToolBar;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JPanel;

public final class ObjectListViewer implements ToolAction.Listener, ActionListener
{
    /**
     * Source of the objects, inspector and desktop; every getter chain below starts from it, so it
     * must be non-null before the constructor's first desktop lookup.
     */
    private ObjectController controller;
    private ObjectListTreeView treeView;
    private ObjectListTableView tableView;
    private ObjectListTreeView summaryTreeView;
    /**
     * Selects which view refreshView shows: 1 tree, 2 table, 3 summary tree; any other value
     * leaves the panel untouched.
     */
    private int viewMode;
    private JPanel viewPanel;
    private ObjectListManager manager;
    private ObjectListNavigation navigation;
    private JComponent component;
    private ToolAction selectAction;
    private ToolAction removeAction, removeInverseAction, invertSelectionAction;
    private ToolAction panToAction;
    private JCheckBoxMenuItem panToMenuItem;
    private ToolAction linkWithMapAction;
    /**
     * Stays null in a simplified application, which turns off both link-with-map features below.
     */
    private JCheckBoxMenuItem linkWithMapMenuItem;
    private JCheckBox linkWithMapCheckBox;
    /**
     * Table view passed in the most recent getLinkWithMapCheckBox call; only this one view is told
     * about link toggles.
     */
    private ITableView linkedTableView;
    private ToolAction treeModeAction, tableModeAction, summaryTreeModeAction;
    private ToolAction deleteObjectsAction;
    private ToolAction deleteActiveObjectAction;
    private OMenuButton optionsMenuButton;
    /**
     * Looked up by name from the desktop's function manager and may be null; the matching button
     * is then never created.
     */
    private UndoFunction undoFunction;
    private RedoFunction redoFunction;
    private JButton undoButton;
    private JButton redoButton;

    /* **********************************************************************************************************************
     *	Constructor
     *
     * **********************************************************************************************************************/

    /**
     * creates a new object list viewer
     *
     * @param controller the object controller
     */
    public ObjectListViewer(ObjectController controller)
    {
        // Stored first because getDesktop, isImportUpload and isExplorer all reach the desktop
        // through the controller's inspector.
        this.controller = controller;

        // create various UI components

        undoFunction = (UndoFunction)getDesktop().getViewportFunctionManager().findFunction("EditFunctionGroup",
                                                "UndoFunction");
        // Both lookups cast the found function, so a function registered under these names must be
        // of the matching type.
        redoFunction = (RedoFunction)getDesktop().getViewportFunctionManager().findFunction("EditFunctionGroup",
                                                "RedoFunction");

        // commands
        treeModeAction = ToolActionFactory.create("", "objectinspector.treemode", this);
        tableModeAction = ToolActionFactory.create("", "objectinspector.tablemode", this);
        summaryTreeModeAction = ToolActionFactory.create("", "objectinspector.summarytreemode", this);
        // Created through ToolAction.create rather than the factory; its button is only placed
        // when the desktop is in import-upload mode.
        selectAction = ToolAction.create("", "function.select.activate", this);

        removeAction = ToolActionFactory.create("objectinspector_object_remove",
                                                "objectinspector.object.remove", "Remove Selection",
                                                "Remove the selected object from the list", this);
        removeInverseAction = ToolActionFactory.create("objectinspector_object_remove_inverse",
                                                       "objectinspector.object.remove_inverse",
                                                       "Remove Other", "Remove the un-selected objects from the list", this);
        invertSelectionAction = ToolActionFactory.create("objectinspector_invert_selection",
                                                         "objectinspector.invert.selection",
                                                         "Invert Selection", "Select the unselected objects", this);
        panToAction = ToolActionFactory.create("objectinspector_pan_to", "objectinspector.pan.to", "PanTo", "Pan to the selected object from the list", this);
        // Given no ToolAction listener; its toggles reach this class instead through the
        // ActionListener added to the menu item and checkbox.
        linkWithMapAction = ToolActionFactory.create("objectinspector_link_with_map",
                "objectinspector.link.with.map", "Link with Map", "Link the Map selection to the Attribute Table", null);
        deleteObjectsAction = ToolActionFactory.create("objectinspector_objects_delete",
                "objectinspector.objects.delete", "Delete Objects", "Delete the selected objects", this);
        deleteActiveObjectAction = ToolActionFactory.create("objectinspector_active_object_delete",
                "objectinspector.active.object.delete", "Delete Active Object", "Delete the selected active object", "obj_delete.gif", this);

        // create views
        treeView = new ObjectListTreeView(controller, false, true);
        // All three views are built up front and kept alive, so switching mode only swaps which
        // component sits in viewPanel.
        tableView = new ObjectListTableView(controller);
        summaryTreeView = new ObjectListTreeView(controller, true, true);
        // The manager gets this viewer and supplies the New, Open, Save, Save As and Export
        // actions added to the options menu.
        manager = new ObjectListManager(this);
        navigation = new ObjectListNavigation(controller);

        if (undoFunction != null)
        {
            // Guarded because the undo function may be missing; the toolbar code below relies on a
            // null button meaning "not available".
            undoButton = undoFunction.getAction().createButton(false, true, true);
        }

        if (redoFunction != null)
        {
            redoButton = redoFunction.getAction().createButton(false, true, true);
        }

        // create toolbar
        OToolBar toolBar = OrbitComponents.createToolBar();

        // In import-upload mode the toolbar gains a select-tool button and loses the options menu
        // (see the check further down).
        if (isImportUpload())
        {
            JButton selectButton = selectAction.createButton(false, true, true);

            // Toolbar buttons are fixed at 22 pixels preferred width; the options button uses 24.
            Components.setPreferredWidth(selectButton, 22);
            toolBar.add(selectButton);
        }

        JButton removeButton = removeAction.createButton(false, true, true);

        Components.setPreferredWidth(removeButton, 22);
        toolBar.add(removeButton);

        JButton deleteObjectsButton = deleteObjectsAction.createButton(false, true, true);

        Components.setPreferredWidth(deleteObjectsButton, 22);
        toolBar.add(deleteObjectsButton);

        if (undoButton != null)
        {
            Components.setPreferredWidth(undoButton, 22);
            toolBar.add(undoButton);
        }

        if (redoButton != null)
        {
            Components.setPreferredWidth(redoButton, 22);
            toolBar.add(redoButton);
        }

        // Options menu button
        optionsMenuButton = OrbitLookAndFeel.createOptionsMenuButton();

        manager.getNewAction().addTo(optionsMenuButton.getPopupMenu());
        manager.getOpenAction().addTo(optionsMenuButton.getPopupMenu());
        manager.getSaveAction().addTo(optionsMenuButton.getPopupMenu());
        manager.getSaveAsAction().addTo(optionsMenuButton.getPopupMenu());
        optionsMenuButton.addSeparator();

        optionsMenuButton.add(removeAction.addTo(optionsMenuButton.getPopupMenu()));
        optionsMenuButton.add(removeInverseAction.addTo(optionsMenuButton.getPopupMenu()));
        optionsMenuButton.add(invertSelectionAction.addTo(optionsMenuButton.getPopupMenu()));

        optionsMenuButton.addSeparator();

        // Pan-to is a check item, not a command: the controller reads its state through
        // isPanToSelected, and toggling it triggers checkAutoPan.
        panToMenuItem = panToAction.addAsCheckBox(optionsMenuButton.getPopupMenu(), null, false, true, false, true);

        // Skipped in a simplified application, which leaves linkWithMapMenuItem null;
        // isLinkWithMap then returns false and getLinkWithMapCheckBox returns null.
        if (!Start.isSimplifiedApplication())
        {
            linkWithMapMenuItem = linkWithMapAction.addAsCheckBox(optionsMenuButton.getPopupMenu(), null, false, true, false, true);
            // Registered as a plain Swing listener so actionPerformed(ActionEvent) can mirror the
            // state onto the checkbox and call doLinkFromMap.
            linkWithMapMenuItem.addActionListener(this);
        }

        optionsMenuButton.addSeparator();

        optionsMenuButton.add(deleteObjectsAction.addTo(optionsMenuButton.getPopupMenu()));

        // Export is offered everywhere except explorer mode.
        if (!isExplorer())
        {
            manager.getExportAction().addTo(optionsMenuButton.getPopupMenu());
        }

        if (!isImportUpload())
        {
            Components.setPreferredWidth(optionsMenuButton.getComponent(), 24);
            toolBar.addRight(optionsMenuButton.getComponent());
        }

        // Button group for mode buttons
        {
        	ButtonGroup vnormal = new ButtonGroup();
        	vnormal.add(null);
        	vnormal.add(null);
        	vnormal.add(null);
        }

        // create components
        viewPanel = OrbitComponents.createPanel(new BorderLayout());

        JPanel navigationPanel = OrbitComponents.createPanel(new BorderLayout());

        // The navigation component sits at the bottom of its own panel, which in turn is the south
        // part of the whole viewer.
        navigationPanel.add(navigation.getComponent(), BorderLayout.SOUTH);

        component = OrbitComponents.createPanel(new BorderLayout(0, 0));
        component.add(toolBar, BorderLayout.NORTH);
        component.add(viewPanel, BorderLayout.CENTER);
        component.add(navigationPanel, BorderLayout.SOUTH);

        // initialize components: start in tree mode
        viewMode = 1;

        // Must run after viewPanel exists; with viewMode 1 it puts the tree view in the center.
        refreshView();
    }

    /**
     * Methods to obtain/manage the list and the manager.
     *
     * @return the viewer component
     */
    public final JComponent getComponent()
    {
        return component;
    }

    public final ObjectInspector getInspector()
    {
        return controller.getInspector();
    }

    public final UIFDesktop getDesktop()
    {
        return getInspector().getApplication().getDesktop();
    }

    public final boolean isExplorer()
    {
        return getDesktop().isExplorer();
    }

    public final boolean isImportUpload()
    {
        return getDesktop().isImportUpload();
    }

    public final ObjectListTableView getTableView()
    {
        return tableView;
    }

    public final ObjectListTreeView getTreeView()
    {
        return treeView;
    }

    public final ObjectListTreeView getSummaryTreeView()
    {
        return summaryTreeView;
    }

    public final ObjectListManager getManager()
    {
        return manager;
    }

    public final ObjectListNavigation getNavigation()
    {
        return navigation;
    }

    public final JButton getDeleteActiveObjectButton()
    {
        // Builds a new button on each call; every such button shares deleteActiveObjectAction, so
        // they enable and disable together.
        return deleteActiveObjectAction.createButton(false, true, true);
    }

    /* **********************************************************************************************************************
     *	Set view
     *
     * **********************************************************************************************************************/

    /**
     * changes the current view
     *
     * @param component the new curent view
     */
    private void setViewComponent(JComponent component)
    {
        // Errors while swapping are reported and swallowed, so a failed swap can leave viewPanel
        // empty rather than propagate.
        try
        {
            // removes the current view
            viewPanel.removeAll();

            // add the component if not null
            if (component != null)
            {
                // Passing null leaves the panel empty after removeAll.
                viewPanel.add(BorderLayout.CENTER, component);
            }

            // validates the container, to notify changes
            viewPanel.validate();

            // repaints the container
            viewPanel.repaint();
        }

        // error while changing the view
        catch (Exception e)
        {
            // Reports the failure through the tool's message channel under this class's simple
            // name.
            Message.printError(getClass().getSimpleName(), e, "Error while changing view");
        }
    }

    /**
     * Re-installs the component for the current mode even if it is already shown, which is
     * harmless because setViewComponent removes everything first.
     */
    private void refreshView()
    {
        // 1 = tree, 2 = table, 3 = summary tree
        if (viewMode == 1)
        {
            setViewComponent(treeView.getComponent());
        }
        else if (viewMode == 2)
        {
            setViewComponent(tableView.getComponent());
        }
        else if (viewMode == 3)
        {
            setViewComponent(summaryTreeView.getComponent());
        }
    }

    /* **********************************************************************************************************************
     *	Misc
     *
     * **********************************************************************************************************************/

    /**
     * replaces the inspector's object list with all objects of the controller,
     * or removes those objects from it
     *
     * @param replace true to replace, false to remove
     */
    private void replaceOrRemoveObjects(boolean replace)
    {
        // Works on every object the controller returns from getAllObjects, not on the inspector
        // list's own selection.
        try
        {
            // get the objects of the controller and the inspector's list
            ObjectWrapper[] wrappers = controller.getAllObjects();
            // The list is the inspector's, so changes here are seen by everything else reading
            // that ObjectList.
            ObjectList list = getInspector().getObjectList();

            if (replace)
            {
                // replace the list content with the objects
                list.replace(wrappers);
            }
            else
            {
                // remove the objects from the list
                list.remove(wrappers);
            }
        }

        // error while replacing objects
        catch (Exception e)
        {
            // Any failure from either branch ends up here with one shared message.
            Message.printError(getClass().getSimpleName(), e, "Error while removing/retaining objects");
        }
    }

    final boolean isPanToSelected()
    {
        // panToMenuItem is always created in the constructor, so this never hits null once
        // construction has finished.
        return panToMenuItem.isSelected();
    }

    /**
     * checking if the selection from the map view/editor Viewport and the table are linked
     * @return true if linked with the map
     */
    public final boolean isLinkWithMap()
    {
        // Null only in a simplified application, where the menu item is never built.
        if (linkWithMapMenuItem == null)
        {
            return false;
        }

        return linkWithMapMenuItem.isSelected();
    }

    public final JCheckBox getLinkWithMapCheckBox(ITableView linkedTableView)
    {
        // Returns null in a simplified application, so callers must handle a missing checkbox.
        if (linkWithMapMenuItem == null)
        {
            return null;
        }

        // Overwritten on every call, so only the table view from the latest call receives
        // doLinkToMap and doLinkFromMap.
        this.linkedTableView = linkedTableView;

        // One checkbox is built lazily and shared; its first state is copied from the menu item so
        // the two start in agreement.
        if (linkWithMapCheckBox == null)
        {
            linkWithMapCheckBox = linkWithMapAction.createCheckBox(linkWithMapMenuItem.isSelected());
            linkWithMapCheckBox.setToolTipText(Settings.getLanguage("objectinspector.link.with.map.checkbox.tooltip", "Link the Attribute Table to the Map selection"));
            linkWithMapCheckBox.addActionListener(this);
        }
                
        return linkWithMapCheckBox;
    }

    /* **********************************************************************************************************************
     *	Action states
     *
     * **********************************************************************************************************************/

    final void updateActionStates()
    {
        // Both delete actions follow the same flag from the inspector's object viewer.
        deleteObjectsAction.setEnabled(getInspector().getObjectViewer().isDeleteEnabled());
        deleteActiveObjectAction.setEnabled(getInspector().getObjectViewer().isDeleteEnabled());
    }

    public final void updateEditingAllowed()
    {
        // Only the undo and redo buttons react; the remove and delete buttons keep their
        // visibility.
        boolean enabled = getInspector().getOptions().isEditingAllowed();

        if (undoButton != null)
        {
            undoButton.setVisible(enabled);
        }

        if (redoButton != null)
        {
            redoButton.setVisible(enabled);
        }
    }

    /**
     * Handles only the link-with-map sources; other ActionEvents fall through with no effect.
     */
    @Override
    public final void actionPerformed(ActionEvent event)
    {
        // synchronize the Linked with map checkbox and the menu item
        if (event.getSource() == linkWithMapCheckBox)
        {
            // Swing's setSelected does not fire an ActionEvent, so mirroring the state here does
            // not bounce back into this method.
            linkWithMapMenuItem.setSelected(linkWithMapCheckBox.isSelected());

            if (linkedTableView != null)
            {
                // A checkbox click pushes the table's state to the map, whereas a menu-item click
                // below pulls from the map.
                linkedTableView.doLinkToMap();
            }
        }
        else if (event.getSource() == linkWithMapMenuItem)
        {
            if (linkWithMapCheckBox != null)
            {
                // The checkbox may not exist yet if no table view has asked for it.
                linkWithMapCheckBox.setSelected(linkWithMapMenuItem.isSelected());
            }

            if (linkedTableView != null)
            {
                linkedTableView.doLinkFromMap();
            }
        }
    }

    /**
     * function called when an action is detected
     *
     * @param action the action detected
     */
    public final void actionPerformed(ToolAction action)
    {
        // Actions are matched by identity against the fields created in the constructor.
        if (action == panToAction)
        {
            // The controller decides whether to pan, using the menu item's state read through
            // isPanToSelected.
            controller.checkAutoPan();
        }
        else if (action == selectAction)
        {
            // Chooses which viewport function manager to use: the 2D one, or in a 3D view the GL
            // or plain 3D one.
            UIFDesktop desktop = getDesktop();

            if (!desktop.isView3D())
            {
                // If no select function is registered the lookup returns null and the click does
                // nothing.
                SelectFunction function = (SelectFunction)desktop.getViewportFunctionManager2D().findFunction(SelectFunction.class);

                if (function != null)
                {
                    desktop.getViewportFunctionManager2D().setActiveFunction(function);
                }
            }
            else
            {
                if (desktop.isViewGL())
                {
                    SelectFunction3D function = (SelectFunction3D)desktop.getViewportFunctionManagerGL().findFunction(SelectFunction3D.class);

                    if (function != null)
                    {
                        desktop.getViewportFunctionManagerGL().setActiveFunction(function);
                    }
                }
                else
                {
                    SelectFunction3D function = (SelectFunction3D)desktop.getViewportFunctionManager3D().findFunction(SelectFunction3D.class);

                    if (function != null)
                    {
                        desktop.getViewportFunctionManager3D().setActiveFunction(function);
                    }
                }
            }
        }
        else if (action == removeAction)
        {
            // Remove Selection: drops the controller's objects from the inspector list.
            replaceOrRemoveObjects(false);
        }
        else if (action == removeInverseAction)
        {
            // Remove Other: replaces the list with exactly the controller's objects, which removes
            // everything else.
            replaceOrRemoveObjects(true);
        }
        else if (action == invertSelectionAction)
        {
            // Rebuilds wrappers from the list's holders against the desktop's data sets, then asks
            // ObjectWrapper for the set to select before replacing.
            try
            {
                // get the list
                ObjectList list = getInspector().getObjectList();
                // get all holders
                ObjectHolder[] holders = list.listHolders();
                // returns the objects given a list of holder
                ObjectWrapper[] wrappers = ObjectWrapper.createLenient2(getDesktop().getDataSetList(), holders);
                // get the objects to select from the wrappers
                ObjectWrapper[] invertedObjects = ObjectWrapper.getObjects(wrappers, true);

                // clears the active object
                list.clearActiveObject();
                // replace the list by the inverted one
                list.replace(invertedObjects);
            }

            // error while replacing objects
            catch (Exception e)
            {
                // On failure the list may already have lost its active object, because clearing
                // comes before replace.
                Message.printError(getClass().getSimpleName(), e, "Error while inverting selection");
            }
        }
        else if (action == deleteObjectsAction)
        {
            // Deletes through the desktop's DataSetEditor using its own selected objects, not the
            // inspector list.
            try
            {
                // gets the data set editor
                DataSetEditor editor = getDesktop().getDataSetEditor();
                // get the selection list
                ObjectList list = editor.getSelectedObjects();
                
                // Check if the list contains at least one object
                if (list.size() != 0)
                {
                    // deletes the objects
                    editor.deleteObjects();

                    // gets the standard function group
                    StandardFunctionGroup function = editor.getUIManager().getStandardFunctionGroup();

                    // if it has a handle box manager
                    if ((function != null) && (function.getHandleBoxManager() != null))
                    {
                        // reset the handle
                        function.getHandleBoxManager().resetHandleBoxes();
                    }

                    // invalidates the viewport
                    editor.getUIManager().getViewport().invalidate();

                    // repaints the viewport
                    editor.getUIManager().getViewportComponent().getComponent().repaint();
                }
            }

            // error while deleting the object(s)
            catch (Exception e)
            {
                // A failed delete is reported and swallowed; the viewport is not refreshed in that
                // case.
                Message.printError(getClass().getSimpleName(), e, "Error while deleting object(s)");
            }
        }
        else if (action == deleteActiveObjectAction)
        {
            // Deletes only the editor list's active object; nothing happens when the list is empty
            // or has no active object.
            try
            {
                // gets the data set editor
                DataSetEditor editor = getDesktop().getDataSetEditor();
                // get the selection list
                ObjectList list = editor.getSelectedObjects();

                // Check if the list contains at least one object
                if (list.size() != 0)
                {
                    // get the active object from the list
                    ObjectWrapper activeObject = list.getActiveObject();

                    // Check if the an active object exists in the list then delete it
                    if (activeObject != null)
                    {
                        // deletes the active object
                        editor.deleteObjects(new ObjectWrapper[] {activeObject}, true);

                        // gets the standard function group
                        StandardFunctionGroup function = editor.getUIManager().getStandardFunctionGroup();

                        // if it has a handle box manager
                        if ((function != null) && (function.getHandleBoxManager() != null))
                        {
                            // reset the handle
                            function.getHandleBoxManager().resetHandleBoxes();
                        }

                        // invalidates the viewport
                        editor.getUIManager().getViewport().invalidate();

                        // repaints the viewport
                        editor.getUIManager().getViewportComponent().getComponent().repaint();
                    }
                }
            }

            // error while deleting the active object
            catch (Exception e)
            {
                // Mirrors the multi-delete error handling with its own message.
                Message.printError(getClass().getSimpleName(), e, "Error while deleting active object");
            }
        }
        else
        {
            // updates the view mode: 1 = tree, 2 = table, 3 = summary tree
            if (action == treeModeAction)
            {
                // Any action not matched above lands in this branch; an unknown action leaves
                // viewMode as it was and only refreshes the current view.
                viewMode = 1;
            }
            else if (action == tableModeAction)
            {
                viewMode = 2;
            }
            else if (action == summaryTreeModeAction)
            {
                viewMode = 3;
            }

            // refresh the view
            refreshView();
        }
    }
}
