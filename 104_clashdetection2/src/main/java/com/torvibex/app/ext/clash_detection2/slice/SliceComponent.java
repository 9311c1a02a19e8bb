/*
 * Runs a toggle button and a Swing panel that switch a "PositionShape" mode on and off, passing
 * data and events to one registered ISliceListener. A button press reaches actionPerformed, which
 * calls setPositionShapeMode; that sets the mode, tells the listener, relabels the button,
 * rebuilds the panel from the SliceViewer's panels and re-renders the parent view.
 * enabledComponents enables the button only when the listener's data type has a shape manager, a
 * shape and a traject, and the viewer has a parent CRS. Changes to the first data set list item
 * ask the extension to re-check this until the button is enabled with a CRS.
 */
package com.torvibex.app.ext.clash_detection2.slice;

import com.torvibex.app.ext.clash_detection2.ClashDetectionExtension;
import com.torvibex.app.ext.clash_detection2.datatype.ClashDetectionDataType;
import com.torvibex.app.ext.clash_detection2.slice.publics.ISliceListener;
import com.torvibex.app.framework.Application;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class SliceComponent implements  DataSetList.Listener, ToolAction.Listener {
    private ClashDetectionExtension extension;
    private Application application;
    private JPanel panel;
    private SliceViewer viewer;
    private ToolAction action;
    private JToggleButton toggleButton;
    /**
     * Holds either null or the literal "PositionShape"; setPositionShapeMode is the only place it
     * is assigned.
     */
    private String mode;

    /**
     * Single slot, so only one listener is notified at a time.
     */
    private ISliceListener listener;

    public SliceComponent(ClashDetectionExtension extension) {
        this.extension = extension;
        application = this.extension.getApplication();
        // Passing this as the listener routes button presses to actionPerformed.
        action = ToolActionFactory.create("", "clash_detection.slice.action.position.shape", "Position Shape on Path", "", this);
        toggleButton = action.createToggleButton(false, true, false, true);
        viewer = new SliceViewer(application, this);
        panel = OrbitComponents.createPanel(new BorderLayout());
        // The mode is still null here, so the panel starts empty and the button starts disabled.
        updatePanel();
        enabledComponents(false);
        this.extension.getDesktop().getDataSetList().addListener(this);

    }

    public JComponent getComponent() {
        return this.panel;
    }

    /**
     * Add a listener on the SliceClash
     * @param listener
     */
    public void addSlicePathListener(ISliceListener listener){
        // Replaces any earlier listener rather than adding to it.
        this.listener = listener;
    }

    /**
     * Remove the listener on the SliceClash
     */
    public void removeSlicePathListener(){
        listener = null;
    }


    private void notifyPositionShapeActivated(boolean activated){
        if (listener != null){
            listener.activatedPositionShape(activated);
        }
    }

    public ClashDetectionDataType getDataType(){
        // Stays null when no listener is registered, which enabledComponents treats as not ready.
        ClashDetectionDataType dataType = null;
        if (listener != null){
            dataType = listener.getDataType();
        }
        return dataType;
    }

    /**
     * Asks the listener to refresh the selected shape according to the current mode
     */
    private void refreshSelectedShape(){
        if (listener != null){
            // Sends the current mode so the listener knows whether to show the shape as being
            // positioned.
            listener.refreshSelectedShape(isModePositionShapeActivated());
        }
    }

    /**
     * set the new position of the shape on trajet
     * @param value the new position
     */
    public void setNewShapePosition(int value){
        if (listener != null){
            listener.setNewShapePosition(value);
        }
    }

    /**
     * Update the panel according to the selected tool.
     */
    private void updatePanel(){
        // The panel is cleared first, so with a null mode it ends up empty.
        panel.removeAll();
        if(mode != null && mode.equals("PositionShape")) {
            panel.add(viewer.getTopPanel(), BorderLayout.NORTH);
            panel.add(viewer.getViewPanel(), BorderLayout.CENTER);
        }
        // Swing needs revalidate and repaint after removeAll and add for the new layout to show.
        panel.revalidate();
        panel.repaint();
    }

    /**
     * Returns the toggleButton using
     * @return the toggleButton using
     */
    public JToggleButton getToggleButtonPositionShape(){
        return toggleButton;
    }

    /**
     * Enabled ( or not ) the toggle button according to the data type
     * having a shape and a traject, and the viewer having a parent CRS
     * @param test
     */
    public void enabledComponents(boolean test){
        // A false argument disables the button whatever the data holds.
        if (!test){
            toggleButton.setEnabled(false);
        } else {
            ClashDetectionDataType dataType = getDataType();
            // The null checks come first, so hasShape and hasTraject are called only on a present
            // data type with a shape manager.
            boolean enabled = dataType != null && dataType.getShapeManager() != null && dataType.hasShape() && dataType.hasTraject();
            if (!enabled){
                toggleButton.setEnabled(false);
            } else {
                toggleButton.setEnabled(true);

                /*
                No parent CRS found, disabled components
                 */
                if (viewer.getParentCRS() == null) {
                    Message.printError("SliceComponent", "No parent CRS");
                    toggleButton.setEnabled(false);
                }else{
                    toggleButton.setEnabled(true);
                    // After this the component stops hearing list changes, so later edits to item
                    // 0 no longer call extension.enabledComponents.
                    extension.getDesktop().getDataSetList().removeListener(this);
                }
            }
        }

    }

    /**
     * Returns whether the position shape mode is active
     * @return true if the position shape mode is active
     */
    public boolean isModePositionShapeActivated(){
        if (mode == null){
            return false;
        } else if (mode == "PositionShape") {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Update the view with the clash_detection.slice state
     */
    private void setPositionShapeMode(boolean newmode){
        if (newmode){
            application.getWorkspace().setLayoutDefault();
            viewer.selectPositionShapeOnPath();
            // The mode is set before updatePanel and refreshSelectedShape because both read it.
            this.mode = "PositionShape";
            notifyPositionShapeActivated(true);
            toggleButton.setText(Settings.getLanguage("clash_detection.slice.action.position.shape.done", "Done"));

            /*
                    Update the slicePanel
             */
            updatePanel();
            refreshSelectedShape();

            // The vertical slice is built only when a parent CRS exists, sized to the panel's
            // current height.
            if (viewer.getParentCRS() != null ){
                viewer.createVerticalSlice(panel.getHeight());
            }
            viewer.getParentViewer().getViewComponent().render(true);
        } else {
            viewer.deselectPositionShapeOnPath();
            // Clearing the mode before updatePanel leaves the panel empty, and
            // refreshSelectedShape then reports the mode as off.
            this.mode = null;
            notifyPositionShapeActivated(false);
            toggleButton.setText(Settings.getLanguage("clash_detection.slice.action.position.shape.name", "Position Shape on Path"));
            /*
             * Update the slicePanel
             */
            updatePanel();
            refreshSelectedShape();
            viewer.getParentViewer().getViewComponent().render(true);

        }

    }

    //ToolAction.Listener
    @Override
    public void actionPerformed(ToolAction action) {
        if (this.action == action){
            Message.print("SliceComponent", "Position Shape on Path");
            // isSelected gives the state after the click, so a selected button enters the mode and
            // an unselected one leaves it.
            if (toggleButton.isSelected()){ //It's a toggle button
                setPositionShapeMode(true);
            } else {
                setPositionShapeMode(false);
            }
        }
    }

    //DataSetList.Listener
    @Override
    public void changedItem(DataSetList dataSetList, int i, DataSetListItem dataSetListItem) {
        // Only changes to the item at index 0 trigger a re-check of the enabled state.
        if (i == 0 ){
            extension.enabledComponents();
        }
    }

    /**
     * This and the other list events below have no effect on this component.
     */
    @Override
    public void changedItems(DataSetList dataSetList) {

    }

    @Override
    public void changedSelectedItem(DataSetList dataSetList, DataSetListItem dataSetListItem) {

    }

    @Override
    public void changedRecordableItem(DataSetList dataSetList, DataSetListItem dataSetListItem) {

    }

    @Override
    public void changedPrimaryItem(DataSetList dataSetList, DataSetListItem dataSetListItem) {

    }

    @Override
    public void showContextMenu(DataSetList dataSetList, DataSetListItem dataSetListItem, Component component, int i, int i1) {

    }

    @Override
    public void moved(DataSetList dataSetList, DataSetListItem dataSetListItem) {

    }

    @Override
    public void save(DataSetList dataSetList, DataSetListItem dataSetListItem) {

    }
}
