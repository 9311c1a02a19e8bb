package com.torvibex.app.ext.asset_inventory.steps;

import com.torvibex.app.ext.asset_inventory.AssetInventoryClient;
import com.torvibex.app.ext.asset_inventory.listeners.LinkRecordableDataSetListener;
import com.torvibex.app.ext.catalog.asset.model.AssetResource;
import com.torvibex.app.ext.catalog.control.AssetControls;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Link an asset resource with its proper dataset item in the
 * data set list.
 */
public final class LinkRecordableDataSet implements DataSetList.Listener,
        ToolAction.Listener, ItemListener {
    /**
     * Client for asset classes.
     */
    private AssetInventoryClient client;
    /**
     * Tool action to show a drop down list.
     */
    private ToolAction showComboBoxAction;
    /**
     * The combo box.
     */
    private JComboBox comboBox;
    /**
     * Combo box model.
     */
    private DefaultComboBoxModel comboBoxModel;
    /**
     * Username of attribute for object ID.
     */
    private String objectIdAttributeUsername;
    /**
     * Attributes set definition from the opened dataset.
     */
    private AttributeSetDefinition attributeSetDefinition;
    /**
     * Listener of the recordable dataset.
     */
    private LinkRecordableDataSetListener listener;
    /**
     * When true, item changes are ignored.
     */
    private boolean updating;

    /**
     * Create the link object.
     *
     * @param client Module client
     */
    public LinkRecordableDataSet(AssetInventoryClient client) {
        this.client = client;
        // action to show a drop down list
        showComboBoxAction = ToolActionFactory.create("",
                "asset_inventory.recordable.combobox.action",
                "Show drop down list",
                "", this);
        // combo box
        comboBox = OrbitComponents.createComboBox();
        // The model is kept in a field so the fill helpers and stopLink can change the list
        // directly.
        comboBoxModel = new DefaultComboBoxModel();
        comboBox.setModel(comboBoxModel);
        comboBox.addItemListener(this);
    }

    /**
     * @return JComboBox combo box where asset resources are displayed.
     */
    public JComboBox getComboBox() {
        return comboBox;
    }

    /**
     * @return Selected asset resource combo box.
     */
    public AssetResource getSelectedAssetResource() {
        return AssetStepUtils.getSelectedAssetResource(comboBox);
    }

    /**
     * @return Username of attribute for object ID.
     */
    public String getObjectIdAttributeUsername() {
        // Falls back to the default object ID attribute username while no open dataset has been
        // found for the selected resource.
        if (objectIdAttributeUsername == null) {
            return AssetControls.getAssetObjectIdAttributeUsername();
        }
        return objectIdAttributeUsername;
    }

    /**
     * @return The attribute set definition used in the open dataset,
     * null when no dataset is found for the selected asset resource.
     */
    public AttributeSetDefinition getAttributeSetDefinition() {
        return attributeSetDefinition;
    }

    /**
     * Update parameters from the selected asset resource.
     */
    private void updateParameters() {
        try {
            // Both fields are reset first. No selection, no open dataset or an exception leaves
            // them null rather than holding values from an earlier resource.
            objectIdAttributeUsername = null;
            attributeSetDefinition = null;
            AssetResource assetResource = getSelectedAssetResource();
            if (assetResource != null) {
                I_DataSet dataSet = client.getOrbitClient()
                        .findDataSet(assetResource.getDataSetName());
                if (dataSet != null) {
                    objectIdAttributeUsername = AssetControls
                            .getUserNameObjectId(dataSet,
                                    assetResource.getObjectIdAttributeName());
                    attributeSetDefinition = AssetControls
                            .getAttributeSetDefinition(dataSet);
                }
            }
        } catch (Exception ex) {
            Message.printError("LinkRecordableDataSet", ex,
                    "Error while storing some parameters");
        }
    }

    /**
     * Fill the combo with asset resources.
     */
    public void refillComboBoxAssetResources() {
        // Blocks itemStateChanged, so filling and reselecting do not push a recordable change back
        // to the dataset list.
        updating = true;

        // try to save selected asset resource
        AssetResource assetResource = AssetStepUtils.getSelectedAssetResource(
                comboBox);
        // update the dropdown list
        AssetStepUtils.fillOpenedAssetResourcesComboModel(client,
                comboBoxModel);
        // try to put initial selected asset resource
        AssetStepUtils.trySelectAssetResource(comboBox,
                assetResource);
        // The earlier resource is no longer in the list, so the dataset list's recordable dataset
        // is used instead.
        if (AssetStepUtils.getSelectedAssetResource(comboBox) == null) {
            // still no asset resource is selected
            // select a recordable dataset
            boolean recordable
                    = AssetStepUtils.trySelectRecordableDataSet(client.getDataSetList(),
                    comboBox);
            // The listener is told only when no recordable dataset could be selected here either.
            if (!recordable) {
                updateParameters();
                if (listener != null) {
                    listener.fireChangeRecordableDataSet();
                }
            }
        }
        // update parameters
        updateParameters();
        updating = false;
    }

    /**
     * Start the link with the datasetlist.
     *
     * @param listener Listener of the recordable dataset
     */
    public void startLink(LinkRecordableDataSetListener listener) {
        Message.print("LinkRecordableDataSet", "- Start the link with the datasetlist");
        this.listener = listener;
        client.getDataSetList().addListener(this);
        // update the dropdown list
        updating = true;
        // update the list
        AssetStepUtils.fillOpenedAssetResourcesComboModel(client,
                comboBoxModel);
        AssetStepUtils.trySelectRecordableDataSet(client.getDataSetList(), comboBox);
        AssetStepUtils.trySelectRecordableAssetResourceInComboBox(
                client.getDataSetList(), comboBox);
        updateParameters();
        updating = false;
        // The shortcut is registered only while linked. stopLink removes it again.
        client.addActionToKeyboardManager(showComboBoxAction);
    }

    /**
     * Stop the link with the dataset list.
     */
    public void stopLink() {
        Message.print("LinkRecordableDataSet", "- Stop link with the datasetlist");
        // The listener is dropped and the dataset-list callback removed before the list is
        // emptied. Later changes then reach neither.
        listener = null;
        client.getDataSetList().removeListener(this);
        // Emptying the model can fire selection events. updating keeps them from being pushed to
        // the dataset list.
        updating = true;
        comboBoxModel.removeAllElements();
        updating = false;
        client.removeActionFromKeyboardManager(showComboBoxAction);
    }

    @Override
    public void changedItem(DataSetList dataSetList,
                            int modified,
                            DataSetListItem item) {

    }

    @Override
    public void changedItems(DataSetList dataSetList) {

    }

    @Override
    public void changedRecordableItem(DataSetList dataSetList,
                                      DataSetListItem item) {
        // This change comes from the dataset list. updating stops the resulting combo selection
        // from being written back, which would loop.
        updating = true;
        AssetStepUtils.trySelectRecordableAssetResourceInComboBox(dataSetList,
                comboBox);
        updateParameters();
        if (listener != null) {
            listener.fireChangeRecordableDataSet();
        }
        updating = false;
    }

    @Override
    public void changedPrimaryItem(DataSetList dataSetList,
                                   DataSetListItem item) {

    }

    @Override
    public void moved(DataSetList dataSetList,
                      DataSetListItem item) {

    }

    @Override
    public void save(DataSetList dataSetList, DataSetListItem item) {

    }

    @Override
    public void showContextMenu(DataSetList dataSetList,
                                DataSetListItem item,
                                Component component, int i, int i1) {

    }

    @Override
    public void changedSelectedItem(DataSetList dataSetList,
                                    DataSetListItem item) {

    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Only the SELECTED half of a change is acted on.
        if (e.getStateChange() == ItemEvent.DESELECTED) {
            return;
        }
        if (e.getSource() == comboBox) {
            if (updating) {
                return;
            }
            // recordable asset changed from the combo box
            AssetStepUtils.tryChangeRecordableAssetResourceInDataSetList(client.getDataSetList(), comboBox);
        }
    }

    @Override
    public void actionPerformed(ToolAction action) {
        if (action == showComboBoxAction) {
            // verify that the combo box is shown
            // combobox is not shown or it is empty
            if (!comboBox.isShowing() || comboBox.getItemCount() <= 0) {
                return;
            }
            Message.print("LinkRecordableDataSet", "Show popup combobox with asset resources");
            // show the drop down list of the asset resources
            comboBox.requestFocus();
            comboBox.showPopup();
        }
    }
}
