/*
 * Builds the floorplan edit side panel: point, area, delete, undo/redo and new-object functions
 * are created inside one embedded group registered with the side bar's data set editor, and each
 * function's button is wrapped as a side-bar button and laid out in three rows. Clicks arrive in
 * actionPerformed, which checks for top view, and for new objects also a 3D viewer and a
 * recordable data set, before clicking the function's own button. For point and new-object editing
 * it then asks the side bar to install gestures. As a data set list listener it keeps the
 * new-object target in step with the recordable data set and falls back to the 3D pan function
 * when none is left. setButtonsEnabled switches all buttons together, and the two area side
 * buttons are further gated on the selection and the recordable model.
 */
package com.torvibex.app.ext.floorplan_builder;

import com.torvibex.orbitx.interactive.edit.function.EmbeddedEditFunctions;
import com.torvibex.orbitx.interactive.edit.function.object.DeleteFunction;
import com.torvibex.orbitx.interactive.edit.function.object.NewObjectBehaviourFunction;
import com.torvibex.orbitx.interactive.edit.function.object.SquareFunction;
import com.torvibex.orbitx.interactive.edit.function.point.AddPointFunction;
import com.torvibex.orbitx.interactive.edit.function.point.MovePointFunction;
import com.torvibex.orbitx.interactive.edit.function.point.RemovePointFunction;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.dataseteditor.util.RedoFunction;
import com.torvibex.orbitx.uif.dataseteditor.util.UndoFunction;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.datasetlist.ModelItem;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.functions.GestureMoveParallel;
import com.torvibex.orbitx.uif.viewer.functions.PanFunction3D;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3D;
import com.torvibex.orbitx.uif.viewer.functions.SelectFunction3D;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The various edit functions.
 *
 */
final class EditFunctions implements DataSetList.Listener, ActionListener {

    /**
     * Used for the current selection, the data set list and the 3D viewport function manager.
     */
    private UIFDesktop desktop;
    /**
     * Supplies the data set editor, the top-view check, the 3D viewer, gesture installation and
     * the two area start methods used by the side buttons.
     */
    private FloorplanBuilderSideBar sideBar;

    /**
     * Owns every function created here. It is registered with the data set editor's function
     * manager under the name "FloorplanEditFunctions" and also carries the new-object data set and
     * model.
     */
    private EmbeddedEditFunctions embeddedFunctions;

    /**
     * Not created here but looked up from the editor's function manager, so the start and clear
     * buttons drive that existing shared instance.
     */
    private SelectFunction3D selectFunction;
    private DeleteFunction deleteFunction;
    private UndoFunction undoFunction;
    private RedoFunction redoFunction;
    private NewObjectBehaviourFunction newObjectFunction;
    private MovePointFunction movePointFunction;
    private AddPointFunction addPointFunction;
    private RemovePointFunction removePointFunction;
    /**
     * adjustAreaFunction and createAreaFunction are both SquareFunction instances in the same
     * group; they differ only in the second constructor argument, 0 and 1.
     */
    private SquareFunction adjustAreaFunction;
    private SquareFunction createAreaFunction;
    private JButton selectStartButton;
    private JButton clearButton;
    private JButton deleteButton;
    private JButton undoButton;
    private JButton redoButton;
    private JButton newObjectButton;
    private JButton movePointButton;
    private JButton addPointButton;
    private JButton removePointButton;
    private JButton adjustAreaButton;
    private JButton createAreaButton;
    /**
     * extendAreaButton and createAreaSideButton have no function behind them: their clicks go to
     * the side bar's startAdjustArea and startCreateArea, and setButtonsEnabled gates them on the
     * area type.
     */
    private JButton extendAreaButton;
    private JButton createAreaSideButton;

    private JPanel sidePanel;

    /**
     * Set while actionPerformed runs. A nested call made while it is set, for example one
     * dispatched back here by a doClick, returns at once.
     */
    private boolean handlingEvent;

    /**
     *
     * @param desktop UIF desktop.
     * @param sideBar Side bar.
     */
    EditFunctions(UIFDesktop desktop, FloorplanBuilderSideBar sideBar) {

        this.desktop = desktop;
        this.sideBar = sideBar;

        // The editor's function manager serves both the embedded group and the select function
        // lookup, so the side bar must already hold its editor when this constructor runs.
        DataSetEditor dataSetEditor = this.sideBar.getDataSetEditor();

        this.embeddedFunctions = new EmbeddedEditFunctions(dataSetEditor.getFunctionManager(),
                "FloorplanEditFunctions", dataSetEditor);
        // The cast assumes the manager holds a SelectFunction3D; findFunction is searched by
        // class.
        this.selectFunction = (SelectFunction3D) dataSetEditor.getFunctionManager().
                findFunction(SelectFunction3D.class);

        // Each function is built with the group as owner and then added to it. The buttons below
        // are taken from these functions, so this block has to run first.
        this.deleteFunction = new DeleteFunction(this.embeddedFunctions);
        this.embeddedFunctions.addFunction(this.deleteFunction);

        this.undoFunction = new UndoFunction(this.embeddedFunctions);
        this.embeddedFunctions.addFunction(this.undoFunction);

        this.redoFunction = new RedoFunction(this.embeddedFunctions);
        this.embeddedFunctions.addFunction(this.redoFunction);

        this.newObjectFunction = new NewObjectBehaviourFunction(this.embeddedFunctions);
        this.embeddedFunctions.addFunction(this.newObjectFunction);

        this.movePointFunction = new MovePointFunction(this.embeddedFunctions,
                0, null);
        this.embeddedFunctions.addFunction(this.movePointFunction);

        this.addPointFunction = new AddPointFunction(this.embeddedFunctions);
        this.embeddedFunctions.addFunction(this.addPointFunction);

        this.removePointFunction = new RemovePointFunction(this.embeddedFunctions);
        this.embeddedFunctions.addFunction(this.removePointFunction);

        this.adjustAreaFunction = new SquareFunction(this.embeddedFunctions,
                0);
        this.embeddedFunctions.addFunction(this.adjustAreaFunction);

        this.createAreaFunction = new SquareFunction(this.embeddedFunctions,
                1);
        this.embeddedFunctions.addFunction(this.createAreaFunction);

        // Each side-bar button wraps a function's button or a select action's button and registers
        // this class as listener, so a click passes through actionPerformed and its top-view
        // check. Undo and redo are wrapped with a null listener.
        this.selectStartButton = FloorplanBuilderSideBar.createSideBarButton(
                this.selectFunction.getStartAction().createButton(false, true, true), this);
        this.clearButton = FloorplanBuilderSideBar.createSideBarButton(this.selectFunction.getClearAction().
                createButton(false, true, true), this);
        this.deleteButton = FloorplanBuilderSideBar.createSideBarButton(
                this.deleteFunction.getButton(), this);
        this.undoButton = FloorplanBuilderSideBar.createSideBarButton(
                this.undoFunction.getButton(), null);
        this.redoButton = FloorplanBuilderSideBar.createSideBarButton(
                this.redoFunction.getButton(), null);
        this.newObjectButton = FloorplanBuilderSideBar.createSideBarButton(
                this.newObjectFunction.getButton(), this);
        // The point functions' getButton results are cast to JButton, unlike the other functions'
        // buttons.
        this.movePointButton = FloorplanBuilderSideBar.createSideBarButton(
                (JButton) this.movePointFunction.getButton(), this);
        this.addPointButton = FloorplanBuilderSideBar.createSideBarButton(
                (JButton) this.addPointFunction.getButton(), this);
        this.removePointButton = FloorplanBuilderSideBar.createSideBarButton(
                (JButton) this.removePointFunction.getButton(), this);
        this.adjustAreaButton = FloorplanBuilderSideBar.createSideBarButton(
                this.adjustAreaFunction.getButton(), this);
        this.createAreaButton = FloorplanBuilderSideBar.createSideBarButton(
                this.createAreaFunction.getButton(), this);

        // The plain button is replaced by the styled side-bar version, and the listener is
        // attached to the returned instance, which is the one stored and laid out.
        this.extendAreaButton = OrbitComponents.createButton(OrbitComponents.DEFAULT_BUTTON_STYLE,
                Resources.getImageIcon("floorplan_extend_area.gif"), null);
        this.extendAreaButton = OrbitLookAndFeel.createSideBarPanelButton(this.extendAreaButton);
        this.extendAreaButton.addActionListener(this);

        this.createAreaSideButton = OrbitComponents.createButton(OrbitComponents.DEFAULT_BUTTON_STYLE,
                Resources.getImageIcon("floorplan_create_area_2.gif"), null);
        this.createAreaSideButton = OrbitLookAndFeel.createSideBarPanelButton(
                this.createAreaSideButton);
        this.createAreaSideButton.addActionListener(this);

        // The side panel stacks three horizontal rows: select, clear, undo, redo and delete; then
        // new object and the four area buttons; then the three point buttons.
        this.sidePanel = OrbitLookAndFeel.createSideBarPanel(new VerticalLayout());

        JPanel buttonPanel = OrbitComponents.createPanel(new HorizontalLayout());
        buttonPanel.add(this.selectStartButton,
                HorizontalLayout.place(0));
        buttonPanel.add(this.clearButton,
                HorizontalLayout.place(2));
        buttonPanel.add(this.undoButton,
                HorizontalLayout.place(2));
        buttonPanel.add(this.redoButton,
                HorizontalLayout.place(2));
        buttonPanel.add(this.deleteButton,
                HorizontalLayout.place(2));
        this.sidePanel.add(buttonPanel,
                VerticalLayout.place(2, false));

        buttonPanel = OrbitComponents.createPanel(new HorizontalLayout());
        buttonPanel.add(this.newObjectButton,
                HorizontalLayout.place(0));
        buttonPanel.add(this.createAreaSideButton,
                HorizontalLayout.place(2));
        buttonPanel.add(this.extendAreaButton,
                HorizontalLayout.place(2));
        buttonPanel.add(this.adjustAreaButton,
                HorizontalLayout.place(2));
        buttonPanel.add(this.createAreaButton,
                HorizontalLayout.place(2));
        this.sidePanel.add(buttonPanel,
                VerticalLayout.place(2, false));

        buttonPanel = OrbitComponents.createPanel(new HorizontalLayout());
        buttonPanel.add(this.movePointButton,
                HorizontalLayout.place(2));
        buttonPanel.add(this.addPointButton,
                HorizontalLayout.place(2));
        buttonPanel.add(this.removePointButton,
                HorizontalLayout.place(2));
        this.sidePanel.add(buttonPanel,
                VerticalLayout.place(2, false));

        // Registered last, once every function exists, because changedRecordableItem compares the
        // active function with the new-object and point functions.
        this.desktop.getDataSetList().addListener(this);

    }

    /**
     *
     * @return Edit functions panel.
     */
    final JPanel getPanel() {

        // Returns the same panel on every call; it is built once in the constructor.
        return this.sidePanel;

    }

    /**
     *
     * @return Edit functions embedded group.
     */
    public final ViewportFunctionGroup getGroup() {

        // Returns the embedded group holding all functions created here, typed as a
        // ViewportFunctionGroup.
        return this.embeddedFunctions;

    }

    /**
     *
     * @param enable True to enable buttons, false to disable.
     */
    final void setButtonsEnabled(boolean enable) {

        // These eleven function-backed buttons follow the flag directly; the two area side buttons
        // below are also checked against the current selection and recordable state.
        this.selectStartButton.setEnabled(enable);
        this.clearButton.setEnabled(enable);
        this.deleteButton.setEnabled(enable);
        this.undoButton.setEnabled(enable);
        this.redoButton.setEnabled(enable);
        this.newObjectButton.setEnabled(enable);
        this.movePointButton.setEnabled(enable);
        this.addPointButton.setEnabled(enable);
        this.removePointButton.setEnabled(enable);
        this.adjustAreaButton.setEnabled(enable);
        this.createAreaButton.setEnabled(enable);

        // extendAreaButton is enabled only when enable is true and exactly one object is selected
        // whose model has spatial object type FunctionCreateNewArea2.AREA_TYPE. For example, two
        // selected areas, or one selected object of another type, leave it disabled.
        if (enable) {
            ObjectList selection = this.desktop.getSelectedObjectList();
            if (selection.size() == 1) {
                ObjectWrapper selected = selection.get(0);
                if (selected.getModelDefinition().getSpatialObjectType() == FunctionCreateNewArea2.AREA_TYPE) {
                    this.extendAreaButton.setEnabled(enable);
                }
                else {
                    this.extendAreaButton.setEnabled(false);
                }
            }
            else {
                this.extendAreaButton.setEnabled(false);
            }
        }
        else {
            this.extendAreaButton.setEnabled(false);
        }

        // createAreaSideButton is enabled only when enable is true and the recordable model has
        // the area type; with no recordable data set it is disabled.
        if (enable) {
            ModelItem recordable = this.desktop.getDataSetList().getRecordable();
            if (recordable != null) {
                if (recordable.getModel().getSpatialObjectType() == FunctionCreateNewArea2.AREA_TYPE) {
                    this.createAreaSideButton.setEnabled(enable);
                }
                else {
                    this.createAreaSideButton.setEnabled(false);
                }
            }
            else {
                this.createAreaSideButton.setEnabled(false);
            }
        }
        else {
            this.createAreaSideButton.setEnabled(false);
        }

    }

    /**
     *
     * @return New behaviour object function.
     */
    final NewObjectBehaviourFunction getNewObjectFunction() {

        // This is the instance that changedRecordableItem compares with the active 3D function.
        return this.newObjectFunction;

    }

    /**
     * The function that edits the vertices of the selected objects: while it is active, the
     * handle boxes of the selection are shown and snapped points keep to the floor level.
     *
     * @return The move point function.
     */
    final ViewportFunction getEditFunction() {

        return this.movePointFunction;

    }

    /**
     *
     * @param e Action event.
     */
    @Override
    public final void actionPerformed(ActionEvent e) {

        // Re-entry guard: while one event is being handled, any nested event is dropped.
        if (this.handlingEvent) {
            return;
        }
        // The checks below are separate ifs, each comparing the event source by identity with one
        // button.
        this.handlingEvent = true;

        if (e.getSource() == this.selectStartButton) {
            // Every branch except the extend and create area side buttons requires top view;
            // otherwise only a warning is printed and nothing runs.
            if (!this.sideBar.isTopView()) {
                Message.printWarning("EditFunctions", "Not in top view");
            }
            else {
                this.selectFunction.getStartAction().doAction();
                Viewer viewer = this.sideBar.getViewer3D();
                if (viewer != null) {
                    // After selection starts, a GestureMoveParallel (panning) is added to the 3D
                    // viewer's mouse controller. Without a 3D viewer only the start action runs.
                    viewer.getViewComponent().getMouseController().addGesture(
                            new GestureMoveParallel(viewer, this.selectFunction, true));
                }
            }
        }
        if (e.getSource() == this.clearButton) {
            if (!this.sideBar.isTopView()) {
                Message.printWarning("EditFunctions", "Not in top view");
            }
            else {
                this.selectFunction.getClearAction().doAction();
            }
        }
        if (e.getSource() == this.deleteButton) {
            if (!this.sideBar.isTopView()) {
                Message.printWarning("EditFunctions", "Not in top view");
            }
            else {
                // Swing's doClick fires the function button's listeners synchronously, so the
                // function runs as if its own button had been pressed.
                this.deleteFunction.getButton().doClick();
            }
        }
        if (e.getSource() == this.undoButton) {
            if (!this.sideBar.isTopView()) {
                Message.printWarning("EditFunctions", "Not in top view");
            }
            else {
                this.undoFunction.getButton().doClick();
            }
        }
        if (e.getSource() == this.redoButton) {
            if (!this.sideBar.isTopView()) {
                Message.printWarning("EditFunctions", "Not in top view");
            }
            else {
                this.redoFunction.getButton().doClick();
            }
        }
        if (e.getSource() == this.newObjectButton) {
            if (!this.sideBar.isTopView()) {
                Message.printWarning("EditFunctions", "Not in top view");
            }
            else {
                // New objects need top view, a 3D viewer and a recordable data set. Each missing
                // condition prints its own warning and stops the branch.
                Viewer viewer = this.sideBar.getViewer3D();
                if (viewer == null) {
                    Message.printWarning("EditFunctions", "Not in 3D mode");
                }
                else {
                    ModelItem recordable = this.desktop.getDataSetList().getRecordable();
                    if (recordable == null) {
                        Message.printWarning("EditFunctions", "No recordable dataset");
                    }
                    else {
                        // The group's target data set and model are set from the current
                        // recordable item just before the function starts, so the new object goes
                        // into that data set.
                        this.embeddedFunctions.setSelectedNewObjectProps(
                                new ItemHolder(new Object[] {recordable.getDataSet(), recordable.getModel()}, ""));
                        this.newObjectFunction.getButton().doClick();
                        // Only new object and the three point functions get side-bar gestures
                        // installed; the area, delete, undo and redo functions are only clicked.
                        this.sideBar.installGestures(this.newObjectFunction);
                    }
                }
            }
        }
        if (e.getSource() == this.movePointButton) {
            if (!this.sideBar.isTopView()) {
                Message.printWarning("EditFunctions", "Not in top view");
            }
            else {
                this.movePointFunction.getButton().doClick();
                this.sideBar.installGestures(this.movePointFunction);
            }
        }
        if (e.getSource() == this.addPointButton) {
            if (!this.sideBar.isTopView()) {
                Message.printWarning("EditFunctions", "Not in top view");
            }
            else {
                this.addPointFunction.getButton().doClick();
                this.sideBar.installGestures(this.addPointFunction);
            }
        }
        if (e.getSource() == this.removePointButton) {
            if (!this.sideBar.isTopView()) {
                Message.printWarning("EditFunctions", "Not in top view");
            }
            else {
                this.removePointFunction.getButton().doClick();
                this.sideBar.installGestures(this.removePointFunction);
            }
        }
        if (e.getSource() == this.adjustAreaButton) {
            if (!this.sideBar.isTopView()) {
                Message.printWarning("EditFunctions", "Not in top view");
            }
            else {
                this.adjustAreaFunction.getButton().doClick();
            }
        }
        if (e.getSource() == this.createAreaButton) {
            if (!this.sideBar.isTopView()) {
                Message.printWarning("EditFunctions", "Not in top view");
            }
            else {
                this.createAreaFunction.getButton().doClick();
            }
        }
        // These two branches skip the top-view check and hand control to the side bar.
        if (e.getSource() == this.extendAreaButton) {
            this.sideBar.startAdjustArea();
        }
        if (e.getSource() == this.createAreaSideButton) {
            this.sideBar.startCreateArea();
        }

        // Reset only after all branches, so any doClick made above runs while the guard is still
        // set.
        this.handlingEvent = false;

    }

    /**
     *
     * @param list Data set list.
     * @param itemIndex Item index.
     * @param item New item.
     */
    public final void changedItem(DataSetList list, int itemIndex, DataSetListItem item) {

    }

    /**
     *
     * @param list Data set list.
     */
    public final void changedItems(DataSetList list) {

    }

    /**
     *
     * @param list Data set list.
     * @param item New primary item.
     */
    public final void changedPrimaryItem(DataSetList list, DataSetListItem item) {

    }

    /**
     *
     * @param list Data set list.
     * @param item New selected item.
     */
    public final void changedSelectedItem(DataSetList list, DataSetListItem item) {

    }

    /**
     *
     * @param list Data set list.
     * @param item New recordable item.
     */
    public final void changedRecordableItem(DataSetList list, DataSetListItem item) {

        // The item argument is not used; the recordable is read again from the desktop's data set
        // list, the same list this class registered with.
        ModelItem recordable = this.desktop.getDataSetList().getRecordable();
        if (recordable == null) {

            Message.printWarning("EditFunctions", "No recordable dataset");
            // With no recordable data set, an active 3D function that places or edits points is
            // replaced by the pan function. That covers new object, any PlacePointFunction3D, and
            // move, remove or add point; other active functions, including the area and delete
            // functions, stay active.
            ViewportFunctionManager manager = this.desktop.getViewportFunctionManager3D();
            ViewportFunction activeFunction = manager.getActiveFunction();
            boolean activatePan = false;
            if (activeFunction != null) {
                if (activeFunction == this.newObjectFunction) {
                    activatePan = true;
                }
                else if (activeFunction instanceof PlacePointFunction3D) {
                    activatePan = true;
                }
                else if (activeFunction == this.movePointFunction) {
                    activatePan = true;
                }
                else if (activeFunction == this.removePointFunction) {
                    activatePan = true;
                }
                else if (activeFunction == this.addPointFunction) {
                    activatePan = true;
                }
            }
            if (activatePan) {
                Message.printWarning("EditFunctions", "Activate pan 3D function");
                // Looked up by class from the same 3D function manager and then made active there.
                PanFunction3D panFunction = (PanFunction3D) this.desktop.getViewportFunctionManager3D().
                        findFunction(PanFunction3D.class);
                this.desktop.getViewportFunctionManager3D().setActiveFunction(panFunction);
            }

        }
        else {

            // With a recordable data set, the group's new-object properties become its data set
            // and model pair, the same pair actionPerformed sets before starting a new object.
            this.embeddedFunctions.setSelectedNewObjectProps(
                    new ItemHolder(new Object[] {recordable.getDataSet(), recordable.getModel()}, ""));

        }

    }

    /**
     *
     * @param list Data set list.
     * @param item Moved item.
     */
    public final void moved(DataSetList list, DataSetListItem item) {

    }

    /**
     *
     * @param list Data set list.
     * @param item Saved item.
     */
    public final void save(DataSetList list, DataSetListItem item) {

    }

    /**
     *
     * @param list Data set list.
     * @param item Selected item.
     * @param component Component.
     * @param x X-coordinate position.
     * @param y Y-coordinate position.
     */
    public final void showContextMenu(DataSetList list, DataSetListItem item,
                                      Component component, int x, int y) {

    }

}
