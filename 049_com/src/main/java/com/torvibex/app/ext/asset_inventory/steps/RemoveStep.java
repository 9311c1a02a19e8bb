package com.torvibex.app.ext.asset_inventory.steps;

import com.torvibex.app.ext.asset_inventory.AssetInventoryClient;
import com.torvibex.app.ext.asset_inventory.wizards.RemoveAssetObjectsWizard;
import com.torvibex.app.ext.catalog.asset.model.AssetResource;
import com.torvibex.app.ext.catalog.control.AssetControls;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectListListener;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.asset.AssetUtils;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The step of removing the asset objects from the specified asset resource.
 */
public final class RemoveStep extends AbstractWizardStep implements 
    ObjectListListener, ActionListener {
    
    /** The parent wizard of this step. */
    private RemoveAssetObjectsWizard wizard;

    // GUI stuffs
    
    private JComboBox resourceCombo;
    private DefaultComboBoxModel comboModel;
    private JButton startButton;
    private JButton stopButton;
    ToolProgressBar progressBar;
    
    /** The selected asset objects in the combo asset resource. */
    ArrayList<ObjectWrapper> selectedObjects;
    
    /** If this step is refilling the combo box. */
    private boolean refilling;
    
    /** If the remove is running. */
    boolean running;

    /**
     * Create the step with the parent wizard, the name and the description of
     * the step.
     */
    public RemoveStep(RemoveAssetObjectsWizard wizard, String name, String description) {
        super(wizard, name, description);
        this.wizard = wizard;
        selectedObjects = new ArrayList<>();
        // create the GUI of this step
        RemoveStep step = this;
        
        JPanel mainPanel = WizardStyle.stepPanel();
        
        step.resourceCombo = OrbitComponents.createComboBox();
        step.comboModel = new DefaultComboBoxModel();
        step.resourceCombo.setModel(comboModel);
        step.resourceCombo.addActionListener(step);
        WizardStyle.components(mainPanel, new JComponent[] { step.resourceCombo }, 
            10);
        
        WizardStyle.text(mainPanel, Settings.getLanguage("asset_inventory.step.remove.text1", 
            "1. Select one or more Asset objects on the Map."), 5);
        WizardStyle.text(mainPanel, Settings.getLanguage("asset_inventory.step.remove.text2", 
            "2. Click the button to remove the selected objects."), 2);
        
        step.startButton = OrbitComponents.createButton(OrbitNaming.getStartText());
        step.startButton.addActionListener(step);
        step.stopButton = OrbitComponents.createButton(OrbitNaming.getStopText());
        step.stopButton.addActionListener(step);
        
        WizardStyle.buttons(mainPanel, new JButton[] { step.startButton, 
            step.stopButton}, 10);
        
        // Progress bar
        step.progressBar = new ToolProgressBar();
        mainPanel.add(step.progressBar.getComponent(), VerticalLayout.place(2, true));
        
        JPanel basicPanel = super.generateBasicComponent();
        WizardStyle.component(basicPanel, mainPanel);
        super.setComponent(basicPanel);
    }
    
    /**
     * Get the client.
     */
    final AssetInventoryClient getClient() {
        return wizard.getClient();
    }
    
    /**
     * Get the selected asset resource in the combo box asset resources.
     */
    public final AssetResource getSelectedAssetResource() {
        return AssetStepUtils.getSelectedAssetResource(resourceCombo);
    }
    
    /**
     * Update the combo box asset resources.
     */
    public final void refillComboBoxAssetResources() {
        // The flag makes actionPerformed ignore the combo events fired while the model is
        // refilled, so enabledComponents does not run against a half-filled combo.
        refilling = true;
        
        // The selection is read before the refill because the refill replaces the combo items. It
        // is restored afterwards when the same resource is still open.
        AssetResource previousSelection = AssetStepUtils
                .getSelectedAssetResource(resourceCombo);
        
        RemoveStep step = this;
        AssetStepUtils.fillOpenedAssetResourcesComboModel(wizard.getClient(), 
                step.comboModel);
        
        // try select the previous selection
        AssetStepUtils.trySelectAssetResource(resourceCombo, previousSelection);
        
        refilling = false;
    }
    
    /**
     * Start this step. Listen the selected object list.
     */
    public final void start() {
        RemoveStep step = this;
        // Each start is paired with stop, which removes this listener, so the step only follows
        // selection changes while it is active.
        step.wizard.getClient().getSelectedObjectList().addListener(step);
    }
    
    /**
     * Stop this step. Stop listening the selected object list.
     */
    public final void stop() {
        RemoveStep step = this;
        step.wizard.getClient().getSelectedObjectList()
                .removeListener(step);
        
        // clear all stuffs
        selectedObjects.clear();
        // selectedObjects is now empty, so this always leaves the start button disabled.
        enabledComponents();
    }

    /**
     * Enabled the GUI components.
     */
    protected final void enabledComponents() {
        // check if we are running the remove algorithm
        if(running) {
            // While a removal runs, only the stop button is usable. The resource and the start
            // button stay locked until the worker thread's end, run on the event thread, resets
            // running.
            this.resourceCombo.setEnabled(false);
            this.startButton.setEnabled(false);
            this.stopButton.setEnabled(true);
            return;
        }
        
        this.resourceCombo.setEnabled(true);
        // update the start button
        this.startButton.setEnabled(AssetStepUtils
                .getSelectedAssetResource(this.resourceCombo) != null
                    && this.selectedObjects.size() > 0);
        
        this.stopButton.setEnabled(false);
    }

    /**
     * The user has modified the selected object, so we have to update the
     * list of selected objects for the current asset resource.
     */
    private void collectSelectedObjects() {
        RemoveStep step = this;
        
        // The list is rebuilt from scratch on every call. It stays empty when no resource is
        // selected.
        step.selectedObjects.clear();
        
        AssetResource assetResource = AssetStepUtils
                .getSelectedAssetResource(step.resourceCombo);
        if(assetResource != null) {
            // get the dataset and get the selected objects for this dataset
            ObjectList objectList = step.getClient().getSelectedObjectList();
            for(int i=0; i<objectList.size(); i++) {
                ObjectWrapper objectWrapper = objectList.get(i);
                String objectDataSetName = objectWrapper.getDataSetName();
                // check if we have to collect this object
                if(AssetControls.sameAssetDataSetName(assetResource
                        .getDataSetName(), objectDataSetName)) {
                    step.selectedObjects.add(objectWrapper);
                }
            }
        }
    }

    /**
     * Remove the specified asset objects of the asset resource.
     * 
     * @return the number of removed asset objects
     */
    protected final int doAction(AssetInventoryClient client, 
            AssetResource assetResource, ArrayList<ObjectWrapper> selectedObjects,
            ProgressMonitor progress) {
        
        // Declared outside the try so the catch can still remove from the dataset the objects whose
        // directories were deleted before the exception.
        ArrayList<ObjectWrapper> objectsToRemove = new ArrayList<>();
        
        try {
            // get the name of attribute id
            String idAttName = assetResource.getObjectIdAttributeName();
            // get the directory of the asset resource
            File directory = assetResource.getDirectory();
            // create a new task
            progress.newTask("Removing Asset objects", 0, selectedObjects.size());
            // loop on all asset objects to remove
            for(int i=0; i<selectedObjects.size(); i++) {
                ObjectWrapper wrapper = selectedObjects.get(i);
                // check if the user has requested to stop this action
                if(progress.shouldStop()) {
                    Message.print("RemoveStep", 
                            "Removing asset objects has been stopped");
                    break;
                }
                // position the message
                progress.positionWithMessage(i+1, "Removing Asset objects");
                // remove the Asset Object directory
                int id = AssetControls.getAssetObjectId(wrapper, idAttName);
                Message.print("RemoveStep", "Try to remove asset object with"
                    + " " + idAttName + " : "+id);
                // An object is deleted from the dataset only when its directory deletion returned
                // true. Objects whose directory could not be deleted stay in the dataset.
                boolean removed = AssetUtils.deleteDataIdDirectory(directory, 
                    id);
                if(removed) {
                    objectsToRemove.add(wrapper);
                }
            }
            
            Message.print("RemoveStep", "Asset objects to remove = "
                    +objectsToRemove.size());
            
            // remove the objects
            if(objectsToRemove.size() > 0) {
                
                // remove the objects from the dataset
                ObjectWrapper[] objects = objectsToRemove.toArray(
                        new ObjectWrapper[0]);
               
                // delete the objects in the dataset editor
                wizard.getClient().getDataSetEditor().deleteObjects(objects, false);
            }
                    
            return objectsToRemove.size();
        } catch (Exception e) {
            Message.printError("RemoveStep", e, 
                "Error while removing asset objects");
            // The objects whose directories were already deleted are removed from the dataset,
            // and -1 reports the failure to the caller.
            if(objectsToRemove.size() > 0) {
                wizard.getClient().getDataSetEditor().deleteObjects(
                        objectsToRemove.toArray(new ObjectWrapper[0]), false);
            }
            return -1;
        }
    }

    public final void activatedStep() {
        // Activating the step during a removal leaves the combo and the selected list untouched.
        if(running) {
            return;
        }
        RemoveStep step = this;
        
        // update the asset resources combo
        step.refilling = true;
        AssetStepUtils.fillOpenedAssetResourcesComboModel(step.wizard
                .getClient(), step.comboModel);
        step.refilling = false;
        // This selection runs after refilling is reset, so the combo event it may fire refreshes
        // the buttons.
        AssetStepUtils.trySelectAssetResourceInComboBox(step.wizard.getClient()
                .getDataSetList(), step.resourceCombo);
        
        // collect the selected objects for the current selected asset resource
        step.collectSelectedObjects();
        
        // This clears the result message and state left on the progress bar by a previous run.
        ManageProjectUtils.finishedAnalyzing(step.progressBar);
        ManageProjectUtils.clearProgressMonitor(step.progressBar);
        
        step.enabledComponents();
    }

    public final void actionPerformed(ActionEvent e) {
        // SELECTED ASSET RESOURCE
        if(e.getSource() == resourceCombo) {
            // Ignores events caused by refilling the model, not by the user.
            if(refilling) {
                return;
            }
            // update the enabled state of the components
            this.enabledComponents();
        }
        // START
        else if(e.getSource() == startButton) {
            RemoveStep step = this;
            // Guards against a second start while a removal is still running.
            if(step.running) {
                return;
            }
            // get the selected asset resource
            final AssetResource assetResource = AssetStepUtils
                    .getSelectedAssetResource(step.resourceCombo);
            if(assetResource == null) {
                return;
            }
            
            if(selectedObjects.size() == 0) {
                return;
            }
            
            // running is set before the thread starts, so a second click is ignored and the
            // buttons are locked before any work begins.
            step.running = true;
            step.enabledComponents();
            final ArrayList<ObjectWrapper> objectsToRemove = new ArrayList<>(selectedObjects);
            
            Message.print("RemoveStep", "Removing asset objects");

            // execute remove action in new thread
            Thread t = new Thread(new Runnable() {
                public void run() {
                    // -1 when the remove action failed
                    int v = -1;
                    try {
                        v = step.doAction(step.getClient(), assetResource, 
                                objectsToRemove, 
                                step.progressBar.getMonitor());
                    }
                    catch(Exception ex) {
                        Message.printError("RemoveStep", ex, 
                            "Error while removing asset objects");
                        v = -1;
                    }
                    // print the result
                    finally {
                        // disable the progress bar running state
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                step.running = false;

                                // update the enabled state of the buttons
                                step.enabledComponents();
                            }
                        });

                        Message.print("RemoveStep", 
                                "Number of removed asset objects = "+v);

                        // update the progress bar
                        if(v >= 0) {
                            // Any v >= 0 counts as finished, including 0 and a run stopped part
                            // way.
                            ManageProjectUtils.finishedAnalyzing(step.progressBar);
                            String s = Settings.getLanguage("asset_inventory"
                                    + ".wizard.process_data.step.snapshot.number",
                                    "Number of removed objects") + " : " + v;
                            step.progressBar.getMonitor().setMessage(s);
                        }
                        else {
                            ManageProjectUtils.failedAnalyzing(step.progressBar);
                        }

                        Message.print("RemoveStep", "Removing asset objects done");
                    }
                }
            });
            t.start();
        }
        // STOP THE ACTION
        else if (e.getSource() == stopButton) {
            // This only requests the stop. doAction sees it before the next object and then breaks
            // out of its loop.
            this.progressBar.getMonitor().requestStop();
        } 
    }

    /**
     * Intentionally empty. Only changes of the active selection rebuild the list.
     */
    public final void changedObjects(ObjectList selectedObjects) {
    }

    public final void changedActiveObject(ObjectList selectedObjects) {
        // The list is rebuilt first, because enabledComponents reads its size.
        this.collectSelectedObjects();
        this.enabledComponents();
    }
}
