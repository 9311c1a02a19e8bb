package com.torvibex.app.ext.asset_inventory.tab;

import com.torvibex.app.ext.asset_inventory.AssetInventoryClient;
import com.torvibex.app.ext.asset_inventory.model.AssetObject;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OTabPanel;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * This tab panel manages all information of the selected AssetObject.
 *
 */
public class InspectorTab implements ToolAction.Listener {

    /**
     * Reference to the client.
     */
    private AssetInventoryClient client;

    /**
     * TabPanel with the snapshot and point cloud panels.
     */
    private OTabPanel tabPanel;

    /**
     * Action used to delete the selected snapshots, point clouds and link documents.
     */
    private ToolAction deleteAction;

    /**
     * Title of the selected object.
     */
    private JLabel titleLabel;

    /**
     * TabPanel using for manage snapshots.
     */
    private SnapshotPanel snapshotPanel;

    /**
     * TabPanel using for manage point clouds.
     */
    private PointCloudPanel pointCloudPanel;

    /**
     * Panel using for manage DocumentLinks (files associated to an AssetObject).
     */
    private DocumentPanel documentPanel;

    /**
     * Constructor.
     * @param client Reference to the client.
     * @throws Exception Throws by ToolActionFactory.create().
     */
    public InspectorTab(AssetInventoryClient client) throws Exception {
        this.client = client;

        //Create the delete action.
        deleteAction = ToolActionFactory.create("",
                "asset_inventory.tab.action.item.delete", "Delete", "Delete selected item",this);
        // The action is registered with the client after it is created, so the delete shortcut
        // reaches actionPerformed below.
        this.client.addActionToKeyboardManager(deleteAction);

        Message.print("InspectorTab", "Create tab 'Asset Inspector'");

        //Create the tabPanel.
        tabPanel = OrbitComponents.createTabPanel(0);

        //Add the asset title.
        titleLabel = OrbitComponents.createLabel("");
        // The asset title sits on the right side of the tab strip and is not a tab itself.
        tabPanel.addRight(titleLabel);

        //Add the snapshot tabPanel.
        snapshotPanel = new SnapshotPanel(this.client);
        tabPanel.add(Settings.getLanguage("asset_inventory.tab.snapshots", "Snapshots"), snapshotPanel.getComponent());

        //Add the point clouds tabPanel.
        pointCloudPanel =new PointCloudPanel(this.client);
        // Tabs appear in the order they are added: snapshots first, then point clouds.
        tabPanel.add(Settings.getLanguage("asset_inventory.tab.point_clouds", "Point Clouds"), pointCloudPanel.getComponent());

        //Create the document panel.
        documentPanel =new DocumentPanel(this.client);
    }

    /**
     * Returns the component representing the asset inspector panel.
     * @return Component representing the asset inspector panel.
     */
    public JComponent getComponent() {
        return tabPanel;
    }

    /**
     * Returns a top panel with a border style.
     * @param topComponent Component inserted into the panel.
     * @return top panel with the right border style.
     */
    protected static JPanel createTopPanel(JPanel topComponent) {
        JPanel topPanel = OrbitComponents.createPanel(new BorderLayout());
        // A null component leaves only the bordered empty panel; DocumentPanel passes null.
        if(topComponent != null) {
            topPanel.add(topComponent, BorderLayout.WEST);
        }
        // This adds 5 pixels of padding on every side.
        topPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        return topPanel;
    }

    /**
     * Returns the addMappingSnapshot button in the SnapshotPanel.
     * @return addMappingSnapshot button in the SnapshotPanel.
     */
    public JButton getButtonAddMappingSnapshots() {
        return this.snapshotPanel.getButtonAddMappingSnapshots();
    }

    /**
     * Returns the addMapSnapshot button in the SnapshotPanel.
     * @return addMapSnapshot button in the SnapshotPanel.
     */
    public JButton getButtonAddMapSnapshot() {
        return this.snapshotPanel.getButtonAddMapSnapshot();
    }

    /**
     * Returns the addPointCloudSelection button in the PointCloudPanel.
     * @return addPointCloudSelection button in the PointCloudPanel.
     */
    public JButton getButtonAddPointCloudSelection() {
        return this.pointCloudPanel.getButtonAddPointCloudSelection();
    }

    /**
     * Selects the snapshot tab and shows this tab in the workspace.
     */
    public void setSnapshotTabPanel() {
        // The inner tab is selected first, and then the whole inspector is brought to the front of
        // the workspace.
        tabPanel.setSelectedComponent(this.snapshotPanel.getComponent());
        client.getWorkspace().setSelectedTab(this.getComponent());
    }

    /**
     * Selects the point cloud tab and shows this tab in the workspace.
     */
    public void setPointCloudTabPanel() {
        tabPanel.setSelectedComponent(this.pointCloudPanel.getComponent());
        client.getWorkspace().setSelectedTab(this.getComponent());
    }

    /**
     * Selects the document panel and shows this tab in the workspace.
     */
    public void setDocumentTabPanel() {
        tabPanel.setSelectedComponent(this.documentPanel.getComponent());
        client.getWorkspace().setSelectedTab(this.getComponent());
    }

    /**
     * Updates the tab panel when the selected AssetObject is changed.
     */
    public void refreshTab() {
        AssetObject selectedAssetObject;
        if((selectedAssetObject = client.getSelectedAssetObject()) == null) {
            // With no selected AssetObject, the title is set to an empty string instead of keeping
            // the previous label.
            this.titleLabel.setText("");
        } else {
            this.titleLabel.setText(selectedAssetObject.getLabel());
        }
        // All three sub-panels are updated before enableAllComponents, so the button states follow
        // the new selection.
        this.snapshotPanel.updatePanel();
        this.pointCloudPanel.updatePanel();
        this.documentPanel.updatePanel();
        enableAllComponents();
    }

    /**
     * Updates the tab panel when the content of the selected AssetObject is updated and not changed.
     */
    public void updateDisplay() {
        // Unlike refreshTab, this leaves the title label as it is, because the selected
        // AssetObject has not changed.
        this.snapshotPanel.updateDisplay();
        this.pointCloudPanel.updateDisplay();
        this.documentPanel.updateDisplay();
        enableAllComponents();
    }

    /**
     * Updates the tab panels when an object has been added to the AssetObject.
     */
    public void setTabPanelsAfterAddingObject() {
        // Here the button states are not refreshed, unlike refreshTab and updateDisplay.
        this.snapshotPanel.setPanelAfterAddingObject();
        this.pointCloudPanel.setPanelAfterAddingObject();
        this.documentPanel.setPanelAfterAddingObject();
    }

    /**
     * Set the buttons and the menu actions enabled or disabled depending on the selected object.
     */
    private void enableAllComponents() {
        this.snapshotPanel.enabledComponents();
        this.pointCloudPanel.enabledComponents();
        this.documentPanel.enabledComponents();
    }

    /**
     * Clears the snapshot thumbnail cache.
     * @param file Thumbnail file.
     */
    public void clearSnapshotThumbnailCache(File file) {
        // The file is passed on to the snapshot panel, which owns that cache.
        this.snapshotPanel.clearThumbnailCache(file);
    }

    /**
     * Clears the point cloud thumbnail cache.
     * @param file Thumbnail file.
     */
    public void clearPointCloudThumbnailCache(File file) {
        this.pointCloudPanel.clearThumbnailCache(file);
    }

    /**
     * Close all point cloud files associated to the selected AssetObject.
     * @param assetObject Selected AssetObject.
     */
    public void closePointCloudFiles(AssetObject assetObject) {
        this.pointCloudPanel.closePointCloudFiles(assetObject);
    }

    /**
     * Closes only the given point cloud file.
     * @param assetObject Selected AssetObject.
     * @param pointCloudPath Path of the point cloud file.
     */
    public void closePointCloudFile(AssetObject assetObject, String pointCloudPath) {
        this.pointCloudPanel.closePointCloudFile(assetObject, pointCloudPath);
    }

    /**
     * Responds to all available ToolActions on the ToolBar and Menu.
     * @param action The ToolAction that fired an event.
     */
    @Override
    public void actionPerformed(ToolAction action) {
        // Only the delete action is handled; any other ToolAction is ignored.
        if(deleteAction == action) {
            AssetObject selectedAssetObject;
            // Nothing is deleted when no AssetObject is selected.
            if((selectedAssetObject = client.getSelectedAssetObject()) == null) {
                return;
            }
            //Delete the snapshots.
            if(this.snapshotPanel.getComponent().isShowing()) {
                // Only the sub-panel currently on screen handles the delete. The first one found
                // showing, in the order snapshots, point clouds, documents, handles it and the
                // others are skipped.
                this.snapshotPanel.doDeleteAction();
                return;
            }
            //Delete the point clouds.
            if(this.pointCloudPanel.getComponent().isShowing()) {
                this.pointCloudPanel.doDeleteAction();
                return;
            }
            //Delete the document links.
            if(this.documentPanel.getComponent().isShowing()) {
                this.documentPanel.doDeleteAction();
            }
        }
    }
}
