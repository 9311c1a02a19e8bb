/*
 * Builds the data set properties view as an ONavigator with three categories (properties, legend,
 * attributes), each entry a ComponentWrapper around a supplied sub-editor's component. The
 * constructor adds entries conditionally from desktop flags and the modus, and hands the five
 * legend entries to the LegendEditor, which all wrap the same legend component.
 * enabledItemsNavigator must run whenever the data set changes: it re-enables entries, then
 * disables those that make no sense for the data set's kind. getDialogPanel lazily wraps the panel
 * with OK, Cancel and Apply buttons handled by actionPerformed, and preferenceItemOpen redirects
 * the basic legend entry for point cloud and TIN/DEM data sets.
 */
package com.torvibex.orbitx.uif.datasetproperties;

import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.datasetproperties.general.DataSetGeneralProperties;
import com.torvibex.orbitx.uif.datasetproperties.metadata.DataSetMetadataProperties;
import com.torvibex.orbitx.uif.datasetproperties.structure.DataSetStructureEditor;
import com.torvibex.orbitx.uif.legendeditor.LegendEditor;
import com.torvibex.orbitx.uif.mapping.MappingManager;
import com.torvibex.orbitx.uif.tablejoin.TableJoin;
import com.torvibex.orbitx.uif.tableview.TableView;
import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.tool.Components;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.ComponentWrapper;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.ONavigator;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A panel with an ONavigator to manage the dataset properties
 * 
 */
public class DataSetPropertiesMainPanel extends JPanel implements ONavigator.Listener, ActionListener {

    /**
     * Source of the desktop flags, the current data set, the window to hide and applyProperties.
     */
    private DataSetPropertiesView view;
    private ONavigator navigator;
    private JPanel generalPanel;
    private JPanel metadataPanel;
    private JPanel tableViewPanel;
    private JPanel spacerPanel;
    private JPanel joinPanel;
    private LegendEditor legendEditor;
    private JComponent tableViewComponent;
    private JComponent generalComponent;
    private JComponent metadataComponent;
    private JComponent structureComponent;
    /**
     * A getModus() value of 2 or more adds the join entry to the navigator.
     */
    private DataSetPropertiesModus modus;
    private JPanel buttonPanel;
    private JButton okButton;
    private JButton cancelButton;
    private JButton applyButton;
    private JPanel dialogPanel;
    /**
     * The five legend entries all wrap legendEditor's single component; they differ only in their
     * action prefix, which the legend editor uses to tell which page was opened.
     */
    private ComponentWrapper legendGeneralItem;
    private ComponentWrapper legendBasicItem;
    private ComponentWrapper legendClassificationItem;
    private ComponentWrapper legendLabelingItem;
    private ComponentWrapper legendChartsItem;
    private ComponentWrapper structureItem;
    private ComponentWrapper joinItem;
    private ComponentWrapper generalItem;
    private ComponentWrapper metadataItem;
    /**
     * Entries may be created but never added (structure, join, charts); enabledItemsNavigator
     * still toggles them.
     */
    private ComponentWrapper tableViewItem;
    private TableJoin tableJoin;
    private TableView tableView;
    private DataSetGeneralProperties generalProperties;
    private DataSetMetadataProperties metadataProperties;
    private DataSetStructureEditor structureEditor;

    /**
     * Creates the panel
     * @param view : the dataset view
     * @param tableJoin : the table join panel
     * @param tableView : the physical table panel
     * @param generalProperties : the general properties panel
     * @param metadataProperties : the metadata properties panel
     * @param structureEditor : the structure editor
     * @param legendEditor : the legend editor
     * @param modus : the properties modus
     */
    public DataSetPropertiesMainPanel(final DataSetPropertiesView view,
            final TableJoin tableJoin,
            final TableView tableView,
            final DataSetGeneralProperties generalProperties,
            final DataSetMetadataProperties metadataProperties,
            final DataSetStructureEditor structureEditor,
            final LegendEditor legendEditor,
            final DataSetPropertiesModus modus) {
        super();
        this.view = view;
        this.modus = modus;
        this.legendEditor = legendEditor;
        this.tableJoin = tableJoin;
        this.tableView = tableView;
        this.generalProperties = generalProperties;
        this.metadataProperties = metadataProperties;
        this.structureEditor = structureEditor;

        // Panels from OrbitComponents replace plain JPanels so the navigator's look applies.
        this.setOpaque(false);

        this.generalPanel = OrbitComponents.createPanel();
        this.metadataPanel = OrbitComponents.createPanel();
        this.tableViewPanel = OrbitComponents.createPanel();
        this.spacerPanel = OrbitComponents.createPanel();


        // The joinTable panel
        this.joinPanel = Components.assembleContainer(tableJoin.getComponent(), 0.5f, true, 0f, true);

        // Each sub-editor builds its component here; the wrappers below hold these exact
        // instances, so they must exist before the ComponentWrappers are created.
        this.tableViewComponent = this.tableView.getComponent();
        this.generalComponent = this.generalProperties.getComponent();
        this.metadataComponent = this.metadataProperties.getComponent();
        this.structureComponent = this.structureEditor.getComponent();

        this.spacerPanel.setLayout(new BorderLayout());


        // The attribute table panel
        this.tableViewPanel.setLayout(new BorderLayout());
        this.tableViewPanel.add(this.tableViewComponent, BorderLayout.CENTER);

        this.generalPanel.setLayout(new BorderLayout());
        // Placing the general and metadata components at NORTH keeps them at preferred height at
        // the top instead of stretching over the page.
        this.generalPanel.add(this.generalComponent, BorderLayout.NORTH);

        this.metadataPanel.setLayout(new BorderLayout());
        this.metadataPanel.add(this.metadataComponent, BorderLayout.NORTH);

        // This panel listens to the navigator to intercept legend page openings in
        // preferenceItemOpen.
        this.navigator = new ONavigator(true);
        this.navigator.addListener(this);

        String category1 = Settings.getLanguage("datasetproperties.category.properties.name", "Dataset Properties");
        String category2 = Settings.getLanguage("datasetproperties.category.legend.name", "Legend");
        String category3 = Settings.getLanguage("datasetproperties.category.attributes.name", "Attributes");


        // copyFromActionPrefix takes the entry's label and other display data from settings under
        // the given prefix.
        this.generalItem = (new ComponentWrapper(this.generalPanel)).copyFromActionPrefix("datasetproperties.item.general");
        this.metadataItem = (new ComponentWrapper(this.metadataPanel)).copyFromActionPrefix("datasetproperties.item.metadata");
        this.structureItem = (new ComponentWrapper(this.structureComponent)).copyFromActionPrefix("datasetproperties.item.structure");
        this.joinItem = (new ComponentWrapper(this.joinPanel)).copyFromActionPrefix("datasetproperties.item.join");
        this.legendGeneralItem = (new ComponentWrapper(this.legendEditor.getComponent())).copyFromActionPrefix("datasetproperties.item.legend_general");
        this.legendBasicItem = (new ComponentWrapper(this.legendEditor.getComponent())).copyFromActionPrefix("datasetproperties.item.legend_basic");
        this.legendClassificationItem = (new ComponentWrapper(this.legendEditor.getComponent())).copyFromActionPrefix("datasetproperties.item.legend_classification");
        this.legendLabelingItem = (new ComponentWrapper(this.legendEditor.getComponent())).copyFromActionPrefix("datasetproperties.item.legend_labeling");
        this.legendChartsItem = (new ComponentWrapper(this.legendEditor.getComponent())).copyFromActionPrefix("datasetproperties.item.legend_charts");

        this.tableViewItem = (new ComponentWrapper(this.tableViewPanel)).copyFromActionPrefix("datasetproperties.item.tableview");


        this.navigator.addItem(category1, generalItem);
        this.navigator.addItem(category1, metadataItem);
        // The structure editor is not offered on an explorer desktop; setToStructureTab relies on
        // this same check.
        if (!this.view.getDesktop().isExplorer()) {
            this.navigator.addItem(category1, structureItem);
        }
        // The join entry is added only for modus 2 or higher, e.g. modus 1 shows general, metadata
        // and, outside explorer, structure only.
        if (this.modus.getModus() >= 2) {
            this.navigator.addItem(category1, joinItem);
        }
        this.navigator.addItem(category2, legendGeneralItem);
        this.navigator.addItem(category2, legendBasicItem);
        this.navigator.addItem(category2, legendClassificationItem);
        this.navigator.addItem(category2, legendLabelingItem);
        // Charts are left out on an import-upload desktop, and setToChartsTab repeats this check.
        if (!this.view.getDesktop().isImportUpload()) {
            this.navigator.addItem(category2, legendChartsItem);
        }
        this.navigator.addItem(category3, tableViewItem);

        // Must follow the addItem calls so the legend editor receives entries already registered
        // with the navigator; the list includes the charts entry even when it was not added.
        this.legendEditor.setNavigator(this.navigator, Arrays.asList(legendGeneralItem, legendBasicItem, legendClassificationItem, legendLabelingItem, legendChartsItem));

        this.setLayout(new BorderLayout());
        
        // Only the navigator's component is shown; the sub-panels are reached through its entries.
        this.add(navigator.getComponent(), BorderLayout.CENTER);

    }
    
    public void setToGeneralTab(){
        navigator.openItem(generalItem);
    }
    
    public void setToMetadataTab(){
        navigator.openItem(metadataItem);
    }
    
    /**
     * Disabled entries are skipped, so a data set kind that disabled the legend leaves the current
     * page unchanged.
     */
    public void setToLegendTab(){
        if(legendBasicItem.isEnabled())
            navigator.openItem(legendBasicItem); 
    }
    
    public void setToLabelsTab(){
        if(legendLabelingItem.isEnabled())
            navigator.openItem(legendLabelingItem); 
    }
    
    /**
     * The charts entry was never added on an import-upload desktop, so opening it is refused
     * before checking its enabled state.
     */
    public void setToChartsTab(){
        if (view.getDesktop().isImportUpload()) {
            return;
        }
        if(legendChartsItem.isEnabled())
            navigator.openItem(legendChartsItem); 
    }
    
    /**
     * Matches the constructor, which adds no structure entry on an explorer desktop.
     */
    public void setToStructureTab(){
        if (view.getDesktop().isExplorer()) {
            return;
        }
        navigator.openItem(structureItem);
    }
 
    public void setToAttributeTableTab(){
        if(tableViewItem.isEnabled())
            navigator.openItem(tableViewItem); 
    }
    
    /**
     * Returns the navigator to its home page listing all categories.
     */
    public void goToDataSetProperties() {
        navigator.goHome();
    }
          
    /**
     * Enabled the items in the navigator panel 
     * @param is dataset
     * @throws Exception
     */
    public void enabledItemsNavigator(final I_DataSet is) throws Exception {
        // With no data set every legend entry stays enabled; otherwise the legend is editable only
        // when the permissions allow display edits.
        boolean isWriteable = true;
        if (is != null) {
            isWriteable = is.getDataSetPermissions().isDisplayEditable();
        }

        // First reset each entry to its default state, so disabling below reflects only the
        // current data set and never leftovers from a previous one.
        if (this.structureItem != null) {
            this.structureItem.setEnabled(true);
        }
        if (this.joinItem != null) {
            this.joinItem.setEnabled(true);
        }
        if (this.legendGeneralItem != null) {
            this.legendGeneralItem.setEnabled(isWriteable);
        }
        if (this.legendBasicItem != null) {
            this.legendBasicItem.setEnabled(isWriteable);
        }
        if (this.legendClassificationItem != null) {
            this.legendClassificationItem.setEnabled(isWriteable);
        }
        if (this.legendLabelingItem != null) {
            this.legendLabelingItem.setEnabled(isWriteable);
        }
        if (this.legendChartsItem != null) {
            this.legendChartsItem.setEnabled(isWriteable);
        }
        if (this.tableViewItem != null) {
            this.tableViewItem.setEnabled(true);
        }
        
        // Each kind check below feeds one or more disable rules; a data set can match several,
        // e.g. a TIN may count for both the DEM/TIN and TIN checks.
        boolean isPointCloudDataSet = ResourceUtils.isPointCloudDataSet(is);
        boolean isDemOrTinDataSet = ResourceUtils.isDemDataSet(is);
        boolean isTinDataSet = ResourceUtils.isTinDataSet(is);
        boolean isImageDataSet = ResourceUtils.isImageDataSet(is);
        boolean isMeshDataSet = ResourceUtils.isMeshDataSet(is);
        boolean isMixedReality = ResourceUtils.isMixedRealityMesh(is);
        // A data set tied to a mapping project file cannot be joined.
        boolean hasMapping = MappingManager.getMappingProjectFile(view.getDesktop(), is) != null;
        
        boolean disable = false;

        // Mixed reality meshes lose only the structure editor.
        if (this.structureItem != null && isMixedReality) {
            this.structureItem.setEnabled(false);
            disable = true;
        }
        // Joins are disabled for point clouds, DEM/TIN, TIN, image and mesh data sets, and for
        // mapped data sets.
        if (this.joinItem != null && (isPointCloudDataSet || isDemOrTinDataSet || isTinDataSet || isImageDataSet || isMeshDataSet || hasMapping)) {
            this.joinItem.setEnabled(false);
            disable = true;
        }
        // The basic legend entry is never disabled here, so point cloud and DEM data sets keep one
        // legend page that preferenceItemOpen then redirects.
        if (this.legendGeneralItem != null && (isPointCloudDataSet || isTinDataSet || isMeshDataSet)) {
            this.legendGeneralItem.setEnabled(false);
            disable = true;
        }
        if (this.legendClassificationItem != null && (isTinDataSet || isMeshDataSet)) {
            this.legendClassificationItem.setEnabled(false);
            disable = true;
        }
        if (this.legendLabelingItem != null && (isPointCloudDataSet || isDemOrTinDataSet || isTinDataSet || isImageDataSet || isMeshDataSet)) {
            this.legendLabelingItem.setEnabled(false);
            disable = true;
        }
        if (this.legendChartsItem != null && (isPointCloudDataSet || isDemOrTinDataSet || isTinDataSet || isImageDataSet || isMeshDataSet)) {
            this.legendChartsItem.setEnabled(false);
            disable = true;
        }
        if (this.tableViewItem != null && (isPointCloudDataSet || isDemOrTinDataSet || isTinDataSet || isImageDataSet || isMeshDataSet)) {
            this.tableViewItem.setEnabled(false);
            disable = true;
        }
        // Refresh after all changes so the navigator redraws entries with their new enabled state.
        this.navigator.refresh();
        // If the page currently open was just disabled, fall back to home so the user is not left
        // on an unusable editor.
        if (disable == true) {
            ComponentWrapper componentWrapper = this.navigator.getSelectedPreferenceItem();
            if (componentWrapper != null && !componentWrapper.isEnabled()) {
                this.navigator.goHome();
            }
        }

    }

    /**
     * Built once on first call and reused; this panel is moved into the dialog panel's centre,
     * above the OK, Cancel and Apply row.
     */
    final JComponent getDialogPanel() {
        if (this.dialogPanel == null) {
            buttonPanel = OrbitComponents.createPanel(new FlowLayout());
            okButton = OrbitComponents.createButton(Settings.getLanguage("datasetproperties.dialog.ok.label", "OK"));
            okButton.setToolTipText(Settings.getLanguage("datasetproperties.dialog.ok.tooltip", "OK"));
            cancelButton = OrbitComponents.createButton(Settings.getLanguage("datasetproperties.dialog.cancel.label", "Cancel"));
            cancelButton.setToolTipText(Settings.getLanguage("datasetproperties.dialog.cancel.tooltip", "Cancel"));
            applyButton = OrbitComponents.createButton(Settings.getLanguage("datasetproperties.dialog.apply.label", "Apply"));
            applyButton.setToolTipText(Settings.getLanguage("datasetproperties.dialog.apply.tooltip", "Apply"));

            buttonPanel.add(okButton);
            buttonPanel.add(cancelButton);
            buttonPanel.add(applyButton);

            // All three buttons share this panel as listener, and actionPerformed tells them apart
            // by source.
            okButton.addActionListener(this);
            cancelButton.addActionListener(this);
            applyButton.addActionListener(this);

            dialogPanel = OrbitComponents.createPanel(new BorderLayout());
            dialogPanel.add(this, BorderLayout.CENTER);
            dialogPanel.add(buttonPanel, BorderLayout.SOUTH);
        }
        
        return dialogPanel;
    }
    
    /**
     * Applies every edited property through the view, then forces the desktop viewport to render
     * again so changes appear at once.
     */
    private void applyAndRender(){
        view.applyProperties();
        view.getDesktop().getViewportComponent().render(true);
    }
    
    /**
     * Only hides the window; the view and its editors stay for reuse.
     */
    private void closeWindow(){
        view.getComponentWindow().getWindow().setVisible(false);
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // OK applies and renders, then closes; Apply does the same but keeps the window open;
        // Cancel only hides it, so changes already applied with Apply remain.
        if(ae.getSource()==okButton){
            applyAndRender();
            closeWindow();
        }else if(ae.getSource()==applyButton){
            applyAndRender();
        }else if(ae.getSource()==cancelButton){
            closeWindow();
        }
    }

    @Override
    public void preferenceHomeOpen(ONavigator nvgtr) {
    }

    /**
     * Reacts only when the opened entry's label equals the basic legend entry's label, and only
     * when a data set is loaded.
     */
    @Override
    public void preferenceItemOpen(ONavigator navigator, String string, String basicLabel) {
        try {
            if (legendBasicItem == null) {
                return;
            }
            if (legendBasicItem.getLabel().equals(basicLabel) == false){
                return;
            }
            I_DataSet dataSet = view.getDataSet();
            if(dataSet == null){
                return;
            } 
            
            boolean isPointCloud;
            boolean isTinTin;
            // A point cloud sends the navigator home and tells the view's listeners true; a
            // TIN/DEM data set sends it home with false; any other data set keeps the basic legend
            // page open.
            if((isPointCloud = ResourceUtils.isPointCloudDataSet(dataSet)) == false){
                if(isTinTin = ResourceUtils.isTinDemDataSet(dataSet)){
                    this.navigator.goHome();
                    view.informListener(false);
                }
                return;
            } else {
                this.navigator.goHome();
                view.informListener(true);
            }

            
            
        } catch (Exception e) {
            // Failures in the data set checks are logged and the navigator stays where it is.
            Message.printError("DataSetPropertiesMainPanel",e,"Error while inform the listener");
        }
    }

   
}
