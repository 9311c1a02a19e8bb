/*
 * Provides a wizard step where the user picks a source model definition for a dataset item and a
 * target asset resource, then inserts the dataset's data into that resource on a background
 * thread. setDataSetItem fills the source labels and both combo boxes, and selection changes go
 * through itemStateChanged, which refreshes the spatial type and the target list.
 * enabledComponents derives every widget's enabled state from the busy flag and the current
 * selections. The Start button validates the inputs, sets busy and runs startAction on a worker
 * thread, which posts its result back to the event thread to clear busy and tell the wizard
 * whether it can finish or cancel.
 */
package com.torvibex.app.ext.asset_inventory.steps;

import com.torvibex.app.ext.asset_inventory.AssetInventoryClient;
import com.torvibex.app.ext.asset_inventory.wizards.InsertAssetResourceWizard;
import com.torvibex.app.ext.catalog.asset.model.AssetResource;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialObjectUtil;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.util.progress.DefaultProgressMonitor;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public final class InsertStep implements I_WizardStep2, ActionListener, ItemListener {
    /**
     * Owning wizard, the source of the asset client passed to the insertion and of the event
     * manager that receives the can-cancel and can-finish signals when an insertion ends.
     */
    InsertAssetResourceWizard wizard;
    /**
     * Main panel.
     */
    private JPanel mainPanel;
    /**
     * Dataset item.
     */
    private DataSetItem dataSetItem;
    /**
     * Detail panel.
     */
    private JPanel detailPanel;
    /**
     * Labels.
     */
    private JLabel originLabel;
    private JLabel originValue;
    private JLabel nameLabel;
    private JLabel nameValue;
    private JLabel modelLabel;
    private JComboBox<ItemHolder> modelComboBox;
    private JLabel spatialTypeLabel;
    private JLabel spatialTypeValue;
    /**
     * Asset resources combo box for asset resource linked to target.
     */
    private JLabel targetNameLabel;
    private JComboBox<ItemHolder> assetResourceComboBox;
    /**
     * Control widgets.
     */
    private JButton startButton;
    private JButton stopButton;
    /**
     * Progression widget.
     */
    ToolProgressBar progressBar;
    /**
     * When true, item changes are ignored.
     */
    private boolean refilling;
    /**
     * when true, is busy to insert.
     */
    boolean busy;

    /**
     * Create the step and initialize the user interface.
     * @param wizard Wizard owner
     */
    public InsertStep(InsertAssetResourceWizard wizard) {
        this.wizard = wizard;
        // source section
        mainPanel = WizardStyle.getPanel();
        WizardStyle.text(mainPanel, OrbitNaming.getTextSource(), true,
                5);
        // detail part is empty
        originLabel = OrbitComponents.createLabel(
                Settings.getLanguage("asset_inventory.procedure.label.origin", "Origin") + " : ");
        originValue = OrbitComponents.createLabel("");
        nameLabel = OrbitComponents.createLabel(
                Settings.getLanguage("asset_inventory.procedure.label.name", "Name") + " : ");
        nameValue = OrbitComponents.createLabel("");
        modelLabel = OrbitComponents.createLabel(
                Settings.getLanguage("asset_inventory.procedure.label.model", "Model") + " : ");
        modelComboBox = OrbitComponents.createComboBox();
        // Model selection changes reach itemStateChanged, which recomputes the spatial type and
        // rebuilds the target list for the newly chosen model.
        modelComboBox.addItemListener(this);
        spatialTypeLabel = OrbitComponents.createLabel(
                Settings.getLanguage("asset_inventory.procedure.label.spatial_type", "Spatial Type") + " : ");
        spatialTypeValue = OrbitComponents.createLabel("");
        // Two-column table so each label sits beside its value. It stays empty here and gets its
        // rows only when setDataSetItem is called.
        detailPanel = OrbitComponents.createPanel(new TableLayout(2));
        detailPanel.setBorder(new EmptyBorder(0, 10, 0, 0));
        WizardStyle.component(mainPanel, detailPanel,
                5, true);
        // target asset resource section
        WizardStyle.text(mainPanel, OrbitNaming.getTextTarget(), true,
                10);
        targetNameLabel = OrbitComponents.createLabel(
                Settings.getLanguage("asset_inventory.procedure.label.name", "Name") + " : ");
        assetResourceComboBox = OrbitComponents.createComboBox();
        // Target selection changes reach itemStateChanged, which re-evaluates whether Start can be
        // enabled unless a refill is in progress.
        assetResourceComboBox.addItemListener(this);
        JPanel targetPanel;
        targetPanel = OrbitComponents.createPanel(new TableLayout(2));
        targetPanel.setBorder(new EmptyBorder(0, 10, 0, 0));
        targetPanel.add(targetNameLabel);
        targetPanel.add(assetResourceComboBox);
        WizardStyle.component(mainPanel, targetPanel,
                5, true);
        // command section
        startButton = OrbitComponents.createButton(OrbitNaming.getStartText());
        startButton.addActionListener(this);
        stopButton = OrbitComponents.createButton(OrbitNaming.getStopText());
        stopButton.addActionListener(this);
        WizardStyle.buttons(mainPanel, new JButton[]{startButton, stopButton},
                10);
        // progression
        progressBar = new ToolProgressBar();
        // One progress bar serves every run. Its monitor is passed to the insertion and also
        // receives the stop request from the Stop button.
        mainPanel.add(progressBar.getComponent(),
                VerticalLayout.place(2, true));
    }

    /**
     * Fill the combo box with the available asset resources.
     * Do nothing when is busy.
     */
    public void refillComboBoxAssetResources() {
        // While an insertion runs, the target list is left as it is, so the widgets keep matching
        // the parameters the worker captured when it started.
        if (busy) {
            Message.print("InsertStep", "Inserting to Asset resource is busy!");
            return;
        }
        // Raised so the selection events fired while the combo box is cleared and refilled are
        // ignored by itemStateChanged. enabledComponents is then run once, after the refill
        // finishes.
        refilling = true;
        // try to save existing asset resource
        AssetResource currentAssetResource = AssetStepUtils
                .getSelectedAssetResource(assetResourceComboBox);
        // list all restricted asset resource related to model
        String origin = null;
        // With no dataset item set yet, origin stays null and is passed on like that to the
        // restricted-resource filter.
        if (dataSetItem != null) {
            origin = dataSetItem.getDataSetName();
        }
        AssetStepUtils.fillComboRestrictedAssetResources(
                wizard.getClient(),
                AssetStepUtils.getSelectedModelDefinition(modelComboBox),
                origin,
                assetResourceComboBox);
        // try to set initial selected item
        AssetStepUtils.trySelectAssetResource(
                assetResourceComboBox,
                currentAssetResource);
        enabledComponents();
        refilling = false;
    }

    /**
     * Set the current dataset item object.
     * Do nothing when is busy.
     * @param dataSetItem DataSet item
     */
    public void setDataSetItem(DataSetItem dataSetItem) {
        try {
            // The busy check runs inside the try, so even this early return still goes through the
            // surrounding catch-all structure.
            if (busy) {
                Message.print("InsertStep", "Inserting to Asset resource is busy!");
                return;
            }
            // update dataset item
            this.dataSetItem = dataSetItem;
            Message.print("InsertStep",
                    "Use dataset item to start : " + this.dataSetItem
                            .getDataSetName());
            // update existing fields
            String origin = AssetStepUtils.getOrigin(this.dataSetItem, false);
            originValue.setText(origin);
            String itemName = this.dataSetItem.getTitle();
            nameValue.setText(itemName);
            AssetStepUtils.fillComboModelDefinitions(this.dataSetItem,
                    modelComboBox);
            // Must follow fillComboModelDefinitions, because the spatial type is read from
            // whichever model the combo box now has selected.
            updateSpatialType();
            // update the detail panel
            detailPanel.removeAll();
            detailPanel.add(originLabel);
            detailPanel.add(originValue);
            detailPanel.add(nameLabel);
            detailPanel.add(nameValue);
            if (modelComboBox.getItemCount() > 1) {
                detailPanel.add(modelLabel);
                detailPanel.add(modelComboBox);
            }
            detailPanel.add(spatialTypeLabel);
            detailPanel.add(spatialTypeValue);
            // Adding and removing children only marks the layout invalid, so revalidate recomputes
            // the layout and repaint redraws the panel.
            detailPanel.revalidate();
            detailPanel.repaint();
            // update target combo box
            String originName = this.dataSetItem.getDataSetName();
            // Unlike refillComboBoxAssetResources, this fill neither preserves the previous target
            // selection nor raises refilling.
            AssetStepUtils.fillComboRestrictedAssetResources(
                    wizard.getClient(),
                    AssetStepUtils.getSelectedModelDefinition(modelComboBox),
                    originName,
                    assetResourceComboBox);
            // enabled components
            ManageProjectUtils.finishedAnalyzing(progressBar);
            ManageProjectUtils.clearProgressMonitor(progressBar);
            enabledComponents();
        } catch (Exception ex) {
            Message.printError("InsertStep", ex, "Error while set dataset item.");
        }
    }

    /**
     * Update spatial type label.
     */
    private void updateSpatialType() {
        // Cleared first, so the label stays empty when no model definition is selected.
        spatialTypeValue.setText("");
        ModelDefinition modelDefinition = AssetStepUtils
                .getSelectedModelDefinition(
                        modelComboBox);
        if (modelDefinition != null) {
            String typeName = SpatialObjectUtil.describeType2(
                    modelDefinition.getSpatialObjectType());
            spatialTypeValue.setText(typeName);
        }
    }

    /**
     * Enabled/disabled components
     */
    protected void enabledComponents() {
        // During an insertion only Stop can be used, so the user cannot change the inputs the
        // worker already holds.
        if (busy) {
            originValue.setEnabled(false);
            nameValue.setEnabled(false);
            modelComboBox.setEnabled(false);
            spatialTypeValue.setEnabled(false);
            assetResourceComboBox.setEnabled(false);
            startButton.setEnabled(false);
            stopButton.setEnabled(true);
        } else {
            originValue.setEnabled(true);
            nameValue.setEnabled(true);
            // With zero or one model definition there is nothing to choose, so the combo box stays
            // disabled.
            modelComboBox.setEnabled(modelComboBox.getItemCount() > 1);
            spatialTypeValue.setEnabled(true);
            assetResourceComboBox.setEnabled(
                    assetResourceComboBox.getItemCount() > 0);
            stopButton.setEnabled(false);
            // Start needs both a usable source model and a usable target resource. If either check
            // fails, Start stays disabled.
            boolean okStart = AssetStepUtils.hasSourceInput(
                    AssetStepUtils.getSelectedModelDefinition(modelComboBox));
            okStart =
                    okStart && AssetStepUtils.hasTargetInput(
                            AssetStepUtils.getSelectedAssetResource(
                                    assetResourceComboBox));
            startButton.setEnabled(okStart);
        }

    }

    /**
     * Insert data to asset resource.
     * @param client Client access for asset modules.
     * @param dataSetItem Input dataset
     * @param modelDefinition Model definition, link with the dataset
     * @param assetResource Target asset resource
     * @param name List filled during the insertion, one entry per inserted object
     * @param monitor Progress monitor
     * @return Resulting file, null when the insertion failed
     */
    protected File startAction(AssetInventoryClient client,
                               DataSetItem dataSetItem,
                               ModelDefinition modelDefinition,
                               AssetResource assetResource,
                               ArrayList<String> name,
                               DefaultProgressMonitor monitor) {
        // Runs on the worker thread started in actionPerformed, not on the event thread.
        ManageProjectUtils.clearProgressMonitor(progressBar);
        // A null file means the insertion failed. The name list is filled with one entry for each
        // inserted object and is read afterwards for the count message.
        File file = client.getAssetResourceManager()
                .insertDataToAssetResource(dataSetItem, modelDefinition, assetResource, name, monitor);
        if (file != null) {
            // fires event dataset
            I_DataSet dataSet = client.getOrbitClient()
                    .findDataSet(assetResource.getDataSetName());
            if (dataSet != null) {
                dataSet.fireChangeEvent();
            }
        }
        return file;
    }

    @Override
    public String getUserName() {
        // Localized title of the step, with "Insert" as the fallback text.
        return Settings.getLanguage("asset_inventory.wizard.insert.step.username", "Insert");
    }

    @Override
    public String getDescription() {
        return Settings.getLanguage("asset_inventory.wizard.insert.step.description", "Insert data to existing Asset resource");
    }

    @Override
    public JComponent getComponent() {
        return mainPanel;
    }

    @Override
    public JComponent getHelpComponent() {
        return null;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isCompleted() {
        // Always completed and always able to proceed. Whether the wizard can finish is signalled
        // through the event manager after each insertion instead.
        return true;
    }

    @Override
    public void processEvent(String name,
                             Object sender) {

    }

    @Override
    public boolean canProceed() {
        return true;
    }

    @Override
    public void activatedStep() {

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == startButton) {
            // start button
            if (busy) {
                return;
            }
            // The checks run in order: dataset item, open dataset, model, target. Each failure
            // logs the error, shows a dialog and returns before busy is set, so nothing is left
            // locked.
            if (dataSetItem == null) {
                Message.printError("InsertStep", "No source dataset available!");
                MessageDialog.showErrorDialog(null,
                        Settings.getLanguage("asset_inventory.source_dataset.dialog.message",
                                "No source dataset available!"),
                        AssetInventoryClient.ERROR_TITLE);
                return;
            }
            if (dataSetItem.getDataSet().isClosed()) {
                Message.printError("InsertStep", "Source dataset has been closed!");
                MessageDialog.showErrorDialog(null,
                        Settings.getLanguage("asset_inventory.source_dataset_closed.dialog.message",
                                "Source dataset has been closed!"),
                        AssetInventoryClient.ERROR_TITLE);
                return;
            }
            if (AssetStepUtils.getSelectedModelDefinition(modelComboBox) == null) {
                Message.printError("InsertStep", "No source model available!");
                MessageDialog.showErrorDialog(null,
                        Settings.getLanguage("asset_inventory.source_model.dialog.message",
                                "No source model available!"),
                        AssetInventoryClient.ERROR_TITLE);
                return;
            }
            if (AssetStepUtils.getSelectedAssetResource(assetResourceComboBox) == null) {
                Message.printError("InsertStep", "No target asset resource available!");
                MessageDialog.showErrorDialog(null,
                        Settings.getLanguage("asset_inventory.target_asset_resource.dialog.message",
                                "No target asset resource available!"),
                        AssetInventoryClient.ERROR_TITLE);
                return;
            }
            // insert process
            busy = true;
            enabledComponents();
            // control parameters
            final AssetInventoryClient client = wizard.getClient();
            final DataSetItem dataSetItem = this.dataSetItem;
            final ModelDefinition modelDefinition = AssetStepUtils.getSelectedModelDefinition(modelComboBox);
            final AssetResource assetResource = AssetStepUtils.getSelectedAssetResource(assetResourceComboBox);
            Message.print("InsertStep", "Start inserting asset resource");
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Filled by the insertion, then read for the count message once the worker has
                    // finished.
                    ArrayList<String> objectIds = new ArrayList<>();
                    File exceptionFile = null;
                    try {
                        exceptionFile = startAction(client,
                                dataSetItem,
                                modelDefinition,
                                assetResource,
                                objectIds,
                                progressBar.getMonitor());
                    } catch (Exception ex) {
                        Message.printError("InsertStep", ex, "Error while inserting asset resource");
                    } finally {
                        // Stays null both when startAction reports failure and when it throws, so
                        // both cases take the failure branch below.
                        final File result = exceptionFile;
                        // busy, the widgets, the wizard events and the progress bar are updated on
                        // the event thread, after the worker is done.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                busy = false;
                                enabledComponents();
                                // Failure: the wizard may cancel but not finish, and the progress
                                // bar shows the failed state.
                                if (result == null) {
                                    wizard.getEventManager().fireCanCancel(true);
                                    wizard.getEventManager().fireCanFinish(false);
                                    ManageProjectUtils.failedAnalyzing(progressBar);
                                } else {
                                    // Success: finishing is allowed and cancelling is not. For
                                    // example, 12 names in objectIds produce the message "Number
                                    // of inserted asset objects : 12".
                                    wizard.getEventManager().fireCanCancel(false);
                                    wizard.getEventManager().fireCanFinish(true);
                                    Message.print("InsertStep", "Number of inserted asset objects = "
                                            + objectIds.size());
                                    ManageProjectUtils.finishedAnalyzing(progressBar);
                                    String textMessage = Settings
                                            .getLanguage("asset_inventory.wizard.import.objects.number",
                                                    "Number of inserted asset objects")
                                            + " : " + objectIds.size();
                                    progressBar.getMonitor().setMessage(textMessage);
                                }
                                Message.print("InsertStep", "Inserting asset resource done");
                            }
                        });
                    }
                }
            });
            thread.start();
        } else if (e.getSource() == stopButton) {
            // Stop only sends a request to the monitor. busy stays true until the work posted by the
            // worker's finally block runs on the event thread.
            progressBar.getMonitor().requestStop();
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // A selection change fires DESELECTED for the old item and SELECTED for the new one. Only
        // the SELECTED event is handled, so each change is processed once.
        if (e.getStateChange() == ItemEvent.DESELECTED) {
            return;
        }
        if (e.getSource() == modelComboBox) {
            updateSpatialType();
            // The list of allowed targets depends on the model, so it is rebuilt, keeping the
            // current target when it is still allowed.
            refillComboBoxAssetResources();
        } else if (e.getSource() == assetResourceComboBox) {
            // Events fired while refillComboBoxAssetResources rebuilds the list are skipped,
            // because that method updates the enabled states itself at the end.
            if (refilling) {
                return;
            }
            enabledComponents();
        }
    }

}
