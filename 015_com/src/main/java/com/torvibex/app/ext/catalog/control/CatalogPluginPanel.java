/*
 * Builds the catalog panel, which switches between three resource tabs (generic, mapping and
 * asset) according to the type picked in a combo box. The combo box selection is the shared state:
 * nearly every public method reads it through getSelectedResourceType and forwards the call to the
 * matching tab, or does nothing or returns a fallback for an unknown type. The constructor only
 * builds empty containers. setPanelAtStartup must run before anything that reads the selected
 * type, because it loads the combo model, fills the tabs and lays out the header and center for
 * the first time. Later, a combo change triggers refreshLayout, which rebuilds both areas and
 * resets map selection through the ControlCenter.
 */
package com.torvibex.app.ext.catalog.control;

import com.torvibex.app.ext.catalog.ResourceTypes;
import com.torvibex.app.ext.catalog.asset.model.AssetResource;
import com.torvibex.app.ext.catalog.component.CatalogUtil;
import com.torvibex.app.ext.catalog.generic.model.GenericResource;
import com.torvibex.app.ext.catalog.mapping.model.MappingResource;
import com.torvibex.app.ext.catalog.overlay.MapOverlayObject;
import com.torvibex.app.ext.catalog.process.ProcessFastModeAsset;
import com.torvibex.app.ext.catalog.process.ProcessFastModeGeneric;
import com.torvibex.app.ext.catalog.process.ProcessFastModeMapping;
import com.torvibex.app.ext.catalog.tabs.AssetTab;
import com.torvibex.app.ext.catalog.tabs.GenericTab;
import com.torvibex.app.ext.catalog.tabs.MappingTab;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.tool.Components;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OMenuButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Acts as listener for three sources: the combo box and checkbox (ActionListener), the select tool
 * action (ToolAction.Listener) and data set open and close events from the Orbit client.
 */
public final class CatalogPluginPanel implements I_DataSetListener, ToolAction.Listener, ActionListener {

    public static final String TYPE_NONE = "none";
    public static final String TYPE_ALL = "all";
    private ControlCenter controlCenter;
    private JPanel mainPanel;
    private GenericTab genericTab;
    private MappingTab mappingTab;
    private AssetTab assetTab;
    private ToolAction selectAction;
    /**
     * Fetched lazily from the application by getResourcesMenuButton, so it is null until first
     * needed and may stay null.
     */
    private OMenuButton resourcesMenuButton;
    /**
     * Each model item is expected to be an ItemHolder whose object is a String type key such as
     * "resource_mapping"; setResourceType and getSelectedResourceType cast on that basis.
     */
    private JComboBox resourceTypeComboBox;
    private JButton selectButton;
    private JCheckBox displayCoveragesCheckBox;
    private JPanel headerPanel;
    private JPanel toolbarPanel;
    private JPanel centerPanel;
    /**
     * True only while setPanelAtStartup selects the initial type, so that actionPerformed ignores
     * the combo event that selection can fire and the layout is not built before the tabs are
     * filled.
     */
    private boolean settingResourceType;

    //============================//
    //CONSTRUCTION METHOD BEGIN


    /**
     * The main panel of the CatalogPanel
     */
    public CatalogPluginPanel(ControlCenter controlCenter) {
        // The layout is not built here; the header and center panels stay empty until
        // setPanelAtStartup calls refreshLayout.
        this.controlCenter = controlCenter;

        //create the select action
        this.selectAction = ToolActionFactory.create("",
                "catalog.panel.overview.button.select",
                "Select",
                "Select on Map Canvas",
                new ImageIcon(Resources.getImage("action_select.gif")),
                this);

        //create the combobox
        resourceTypeComboBox = OrbitComponents.createComboBox();
        // The listener is attached before any model is set; events from the combo are handled in
        // actionPerformed(ActionEvent).
        resourceTypeComboBox.addActionListener(this);

        //create the tabs
        genericTab = new GenericTab(controlCenter);
        mappingTab = new MappingTab(controlCenter);
        assetTab = new AssetTab(controlCenter);

        //create the buttons
        selectButton = selectAction.createButton(false, true, true);
        // The same button and checkbox instances are reused for every resource type;
        // updateHeaderPanel re-adds them to the toolbar on each switch instead of creating new
        // ones.
        OrbitLookAndFeel.setSizeAndMargin(selectButton);
        displayCoveragesCheckBox = OrbitComponents.createCheckBox(
                Settings.getLanguage(
                        "catalog.panel.overview.checkbox.display_coverages",
                        "Display Coverages on Map"));
        displayCoveragesCheckBox.addActionListener(this);

        //put all the panels together
        toolbarPanel = OrbitComponents.createPanel(new HorizontalLayout());
        // The right-hand inset keeps some space between the toolbar on the WEST side and the tab's
        // north panel placed in CENTER of the header.
        toolbarPanel.setBorder(new EmptyBorder(0, 0, 0, 30));
        headerPanel = OrbitComponents.createPanel(new BorderLayout());
        headerPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        Components.setPreferredHeight(headerPanel, 35);
        centerPanel = OrbitComponents.createPanel(new BorderLayout());
        mainPanel = OrbitComponents.createPanel(new BorderLayout());

        mainPanel.add(headerPanel, BorderLayout.NORTH);
        mainPanel.add(centerPanel, BorderLayout.CENTER);

        // Registered last, after every field is set, so openedDataSet and closedDataSet can call
        // repaintTables. Those calls still need a model in the combo box, which setPanelAtStartup
        // supplies.
        controlCenter.getOrbitClient().addDataSetListener(this);
    }

    public final JComponent getComponent() {
        return this.mainPanel;
    }

    public final void setPanelAtStartup() {
        // The model must be in place before setResourceType, which searches it, and before any
        // call that reads the selected type.
        resourceTypeComboBox.setModel(ResourceTypes.getResourceTypesModel());
        settingResourceType =
                true;
        // Mapping is the initial type. The flag around this call stops actionPerformed from
        // running refreshLayout while the tabs are still empty.
        setResourceType("resource_mapping");
        settingResourceType =
                false;

        // Options panels are filled before refreshLayout because updateHeaderPanel adds a tab's
        // options panel only when it already contains components.
        genericTab.fillInOptionsPanel();
        genericTab.getCatalogGenericResources();
        mappingTab.fillInOptionsPanel();
        mappingTab.getCatalogMappingResources();

        assetTab.fillInOptionsPanel();
        assetTab.getCatalogAssetResources();

        Message.print("CatalogPluginPanel", "START LOADING DATA IN BACKGROUND");
        // Each tab gets its own fast-mode process, created with null and false and started at
        // once, one after the other.
        ProcessFastModeGeneric processGeneric = new ProcessFastModeGeneric(genericTab, null, false);
        processGeneric.startProcess();
        ProcessFastModeMapping processMapping = new ProcessFastModeMapping(mappingTab, null, false);
        processMapping.startProcess();
        ProcessFastModeAsset processAsset = new ProcessFastModeAsset(assetTab, null, false);
        processAsset.startProcess();

        genericTab.setOptionAll();
        mappingTab.setOptionAll();
        assetTab.setOptionAll();

        // Builds the header and center for the type chosen above, then stops any selection and
        // rebuilds the overlay list.
        refreshLayout();
    }

    public final void setGroupNameAfterLoadingWorkspace() {
        assetTab.setGroupNameAfterLoadingWorkspace();
    }

    public final boolean busyWithProcessOrAction() {
        // Only the tab of the selected type is asked. With mapping selected, a busy asset tab
        // still yields false. An unknown type also yields false.
        if (getSelectedResourceType().equals("resource_generic")) {
            if (genericTab.isProcessModeActive()) {
                return true;
            }
            // Reached only when the generic tab is not in process mode, so the result then depends
            // solely on busyWithAction.
            return genericTab.busyWithAction();
        } else if (getSelectedResourceType().equals("resource_mapping")) {
            if (mappingTab.isProcessModeActive()) {
                return true;
            }
            return mappingTab.busyWithAction();
        } else if (getSelectedResourceType().equals("resource_asset")) {
            if (assetTab.isProcessModeActive()) {
                return true;
            }
            return assetTab.busyWithAction();
        }
        return false;
    }


    //============================//
    //GENERIC TAB


    public final boolean genericResourceAlreadyAdded(String resourceName) {
        // These pass-through methods go straight to their own tab, whichever resource type the
        // combo box currently shows.
        return genericTab.genericResourceAlreadyAdded(resourceName);
    }

    public final void showGenericResourceInTable(String resourceName) {
        genericTab.showGenericResourceInTable(resourceName);
    }

    public final void showGenericResourceInTableIfAvailable(String resourceName) {
        genericTab.showGenericResourceInTableIfAvailable(resourceName);
    }

    public final void addGenericResource(String resourceName, String package_name) {
        genericTab.addGenericResource(resourceName, package_name);
    }

    public final ArrayList<GenericResource> getGenericResourcesInTable() {
        return genericTab.getGenericResourcesInTable();
    }

    public final ArrayList<GenericResource> getAllGenericResources() {
        return genericTab.getAllGenericResources();
    }


    //============================//
    //ASSET TAB


    public final ArrayList<AssetResource> getOpenedAssetResources() {
        return assetTab.getOpenedAssetResources();
    }

    public final void showAssetResourceInTable(String resourceName) {
        assetTab.showAssetResourceInTable(resourceName);
    }

    public final void addAssetResource(String resourceName) {
        assetTab.addAssetResource(resourceName);
    }

    public final ArrayList<AssetResource> getAssetResourcesInTable() {
        return assetTab.getAssetResourcesInTable();
    }

    public final ArrayList<AssetResource> getAllAssetResources() {
        return assetTab.getAllAssetResources();
    }


    //============================//
    //MAPPING TAB


    public final void showMappingResourceInTable(String resourceName) {
        mappingTab.showMappingResourceInTable(resourceName);
    }

    public final MappingResource getSelectedMappingResource() {
        return mappingTab.getSelectedMappingResource();
    }

    public final ArrayList<MappingResource> getMappingResourcesInTable() {
        return mappingTab.getMappingResourcesInTable();
    }

    public final ArrayList<MappingResource> getAllMappingResources() {
        return mappingTab.getAllMappingResources();
    }

    public final void refreshMappingTablesFromListenersAfterChanging(
            String oldName, ProjectDeclaration[] newProjectDec) {
        // Forwards the old name and the new declarations unchanged; the mapping tab handles the
        // table refresh itself.
        mappingTab.refreshTablesFromListenersAfterChanging(oldName, newProjectDec);
    }

    public final void refreshMappingTablesFromListenersAfterRemoving(ProjectDeclaration[] projectDec) {
        mappingTab.refreshTablesFromListenersAfterRemoving(projectDec);
    }

    public final void refreshMappingTablesFromListenersAfterArchivering(ProjectDeclaration[] projectDec) {
        mappingTab.refreshTablesFromListenersAfterArchivering(projectDec);
    }

    public final void changeMappingResource(ProjectDeclaration projectDec) {
        mappingTab.changeMappingResource(projectDec);
    }


    //============================//
    //CATALOG PANEL


    public final void enabledComponents() {
        // Both flags start false, so a type that matches none of the three branches disables the
        // menu button, combo box, select button and checkbox.
        boolean combobox_enabled = false;
        boolean components_enabled = false;

        if (getSelectedResourceType().equals("resource_generic")) {
            // The type switchers (menu button and combo) stay usable unless the current tab is
            // busy with an action. For example, a busy mapping tab locks the combo, so the user
            // cannot switch away during the action.
            combobox_enabled = true && !genericTab.busyWithAction();
            // The select button and coverage checkbox need a selection other than "none" in the
            // tab, and process mode overrides this below. For example, an option selected but
            // process mode active gives false.
            components_enabled = true && !genericTab.isNoneSelected();
            if (genericTab.isProcessModeActive()) {
                components_enabled =
                        false;
            }
        } else if (getSelectedResourceType().equals("resource_mapping")) {
            combobox_enabled = true && !mappingTab.busyWithAction();
            components_enabled = true && !mappingTab.isNoneSelected();
            if (mappingTab.isProcessModeActive()) {
                components_enabled =
                        false;
            }
        } else if (getSelectedResourceType().equals("resource_asset")) {
            combobox_enabled = true && !assetTab.busyWithAction();
            components_enabled = true && !assetTab.isNoneSelected();
            if (assetTab.isProcessModeActive()) {
                components_enabled =
                        false;
            }
        }

        // The menu button can be null when the application supplies none, so it is only touched
        // when present.
        if (getResourcesMenuButton() != null) {
            getResourcesMenuButton().getComponent().setEnabled(combobox_enabled);
        }
        resourceTypeComboBox.setEnabled(combobox_enabled);
        selectButton.setEnabled(components_enabled);
        displayCoveragesCheckBox.setEnabled(components_enabled);
    }

    public final void repaintTables() {
        // Only the visible tab's table is repainted; tables of the other types are left as they
        // are.
        if (getSelectedResourceType().equals("resource_generic")) {
            genericTab.repaintTable();
        } else if (getSelectedResourceType().equals("resource_mapping")) {
            mappingTab.repaintTable();
        } else if (getSelectedResourceType().equals("resource_asset")) {
            assetTab.repaintTable();
        }
    }

    /**
     * color_backup is returned only when the selected type matches none of the three tab types.
     */
    public final Color getTableBackgroundColor(Color color_backup) {
        if (getSelectedResourceType().equals("resource_generic")) {
            return genericTab.getTableBackgroundColor();
        } else if (getSelectedResourceType().equals("resource_mapping")) {
            return mappingTab.getTableBackgroundColor();
        } else if (getSelectedResourceType().equals("resource_asset")) {
            return assetTab.getTableBackgroundColor();
        } else {
            return color_backup;
        }
    }

    public final boolean isSelectedOverlayObject(MapOverlayObject overlay_object) {
        // A null overlay object is never selected, and the check runs before any tab is consulted.
        if (overlay_object == null) {
            return false;
        }
        if (getSelectedResourceType().equals("resource_generic")) {
            return genericTab.isSelectedOverlayObject(overlay_object);
        } else if (getSelectedResourceType().equals("resource_mapping")) {
            return mappingTab.isSelectedOverlayObject(overlay_object);
        } else if (getSelectedResourceType().equals("resource_asset")) {
            return assetTab.isSelectedOverlayObject(overlay_object);
        } else {
            return false;
        }
    }

    public final ArrayList<MapOverlayObject> getSelectedOverlayObjects(
            ArrayList<MapOverlayObject> controlcenter_oos) {
        // A null or empty input gives null rather than an empty list, as does an unknown type, so
        // callers must check for null.
        if (controlcenter_oos == null || controlcenter_oos.size() == 0) {
            return null;
        }
        if (getSelectedResourceType().equals("resource_generic")) {
            return genericTab.getSelectedOverlayObjects(controlcenter_oos);
        } else if (getSelectedResourceType().equals("resource_mapping")) {
            return mappingTab.getSelectedOverlayObjects(controlcenter_oos);
        } else if (getSelectedResourceType().equals("resource_asset")) {
            return assetTab.getSelectedOverlayObjects(controlcenter_oos);
        }
        return null;
    }

    public final void selectRowsInTable(
            ArrayList<MapOverlayObject> mapcanvas_oos,
            boolean add_selected_row_instead_of_replace) {
        if (getSelectedResourceType().equals("resource_generic")) {
            genericTab.selectRowsInTable(mapcanvas_oos, add_selected_row_instead_of_replace);
        } else if (getSelectedResourceType().equals("resource_mapping")) {
            mappingTab.selectRowsInTable(mapcanvas_oos, add_selected_row_instead_of_replace);
        } else if (getSelectedResourceType().equals("resource_asset")) {
            assetTab.selectRowsInTable(mapcanvas_oos, add_selected_row_instead_of_replace);
        }
    }

    public final boolean displayCoveragesOnMap() {
        // Reads the live checkbox state. Toggling the box triggers a map repaint in
        // actionPerformed, so painting code can pick up the new value.
        return displayCoveragesCheckBox.isSelected();
    }


    //============================//
    //LAYOUT


    private void refreshLayout() {
        // Reads the type once and passes it on, so the header and center are built for the same
        // type.
        String rsc_type = getSelectedResourceType();
        Message.print("CatalogPluginPanel", "Set resource type = " + rsc_type);

        updateHeaderPanel(rsc_type);
        updateCenterPanel(rsc_type);

        // The order matters: the panels are rebuilt first, then any active map selection is
        // stopped and the overlay list is recreated for the new type.
        controlCenter.stopSelecting();
        controlCenter.createOverlayObjectList();
    }

    private OMenuButton getResourcesMenuButton() {
        // Only a non-null result is cached; while the application returns null, each call asks
        // again.
        if (resourcesMenuButton == null) {
            resourcesMenuButton = controlCenter.getExtension().getApplication().getResourcesMenu();
        }
        return resourcesMenuButton;
    }

    private void updateHeaderPanel(String rsc_type) {
        // Clearing first lets the shared combo box, select button and checkbox be re-added without
        // stacking duplicates. For an unknown type the toolbar stays empty.
        toolbarPanel.removeAll();
        if (rsc_type.equals("resource_generic")) {
            if (getResourcesMenuButton() != null) {
                // The three branches add the same sequence (menu button, combo box, optional
                // options panel, select button, checkbox) and differ only in which tab's options
                // panel they use.
                toolbarPanel.add(getResourcesMenuButton().getComponent(), HorizontalLayout.place(
                        0));
            }
            toolbarPanel.add(resourceTypeComboBox, HorizontalLayout.place(5));
            if (CatalogUtil.hasComponentsInPanel(genericTab.getOptionsPanel())) {
                toolbarPanel.add(genericTab.getOptionsPanel(), HorizontalLayout.place(10));
            }
            toolbarPanel.add(selectButton, HorizontalLayout.place(
                    10));
            toolbarPanel.add(displayCoveragesCheckBox, HorizontalLayout.place(10));
        } else if (rsc_type.equals("resource_mapping")) {
            if (getResourcesMenuButton() != null) {
                toolbarPanel.add(getResourcesMenuButton().getComponent(), HorizontalLayout.place(
                        0));
            }
            toolbarPanel.add(resourceTypeComboBox, HorizontalLayout.place(5));
            if (CatalogUtil.hasComponentsInPanel(mappingTab.getOptionsPanel())) {
                toolbarPanel.add(mappingTab.getOptionsPanel(), HorizontalLayout.place(10));
            }
            toolbarPanel.add(selectButton, HorizontalLayout.place(
                    10));
            toolbarPanel.add(displayCoveragesCheckBox, HorizontalLayout.place(10));
        } else if (rsc_type.equals("resource_asset")) {
            if (getResourcesMenuButton() != null) {
                toolbarPanel.add(getResourcesMenuButton().getComponent(), HorizontalLayout.place(
                        0));
            }
            toolbarPanel.add(resourceTypeComboBox, HorizontalLayout.place(5));
            if (CatalogUtil.hasComponentsInPanel(assetTab.getOptionsPanel())) {
                toolbarPanel.add(assetTab.getOptionsPanel(), HorizontalLayout.place(10));
            }
            toolbarPanel.add(selectButton, HorizontalLayout.place(
                    10));
            toolbarPanel.add(displayCoveragesCheckBox, HorizontalLayout.place(10));
        }
        // revalidate and repaint are needed because children were removed and added after the
        // panel was shown; without them Swing would keep the old layout on screen.
        toolbarPanel.revalidate();
        toolbarPanel.repaint();

        headerPanel.removeAll();
        // The toolbar sits on the left and the tab's north panel takes the remaining width in
        // CENTER.
        headerPanel.add(toolbarPanel, BorderLayout.WEST);
        if (rsc_type.equals("resource_generic")) {
            headerPanel.add(genericTab.getNorthPanel(), BorderLayout.CENTER);
        } else if (rsc_type.equals("resource_mapping")) {
            headerPanel.add(mappingTab.getNorthPanel(), BorderLayout.CENTER);
        } else if (rsc_type.equals("resource_asset")) {
            headerPanel.add(assetTab.getNorthPanel(), BorderLayout.CENTER);
        }
        headerPanel.revalidate();
        headerPanel.repaint();
    }

    private void updateCenterPanel(String rsc_type) {
        // Only one tab's center panel is shown at a time; for an unknown type the center stays
        // empty.
        centerPanel.removeAll();
        if (rsc_type.equals("resource_generic")) {
            centerPanel.add(genericTab.getCenterPanel(), BorderLayout.CENTER);
        } else if (rsc_type.equals("resource_mapping")) {
            centerPanel.add(mappingTab.getCenterPanel(), BorderLayout.CENTER);
        } else if (rsc_type.equals("resource_asset")) {
            centerPanel.add(assetTab.getCenterPanel(), BorderLayout.CENTER);
        }
        centerPanel.revalidate();
        centerPanel.repaint();
    }

    public final void setResourceType(String type) {
        // A null type, or one found in no item, leaves the current selection unchanged.
        if (type == null) {
            return;
        }
        // Linear scan matching the String held by each ItemHolder; null items are skipped and the
        // first match wins. Setting the index can fire an action event, which runs
        // actionPerformed.
        for (int i = 0; i < resourceTypeComboBox.getModel().getSize(); i++) {
            Object item = resourceTypeComboBox.getModel().getElementAt(i);
            if (item != null) {
                ItemHolder item_holder = (ItemHolder) item;
                String type_itemholder = (String) item_holder.getObject();
                if (type_itemholder.equals(type)) {
                    resourceTypeComboBox.setSelectedIndex(i);
                    return;
                }
            }
        }
    }

    public final String getSelectedResourceType() {
        // Requires a selected item: with no selection item_holder is null and the getObject call
        // throws NullPointerException, so this must not run before setPanelAtStartup has set the
        // model and type.
        Object item = resourceTypeComboBox.getSelectedItem();
        ItemHolder item_holder = (ItemHolder) item;
        String type_itemholder = (String) item_holder.getObject();
        return type_itemholder;
    }


    //============================//
    //INTERFACES

    @Override
    public final void actionPerformed(ActionEvent ae) {
        // Sources are compared by identity, since only these two components register this listener
        // for action events.
        if (resourceTypeComboBox == ae.getSource()) {
            // Ignored during the initial selection in setPanelAtStartup, which calls refreshLayout
            // itself once the tabs are ready.
            if (settingResourceType) {
                return;
            }
            // The layout is rebuilt before the tab check, so the tab that is checked is the one
            // now on screen.
            refreshLayout();

            if (getSelectedResourceType().equals(
                    "resource_generic")) {
                genericTab.checkIfOptionNoneSelected();
            } else if (getSelectedResourceType().equals(
                    "resource_mapping")) {
                mappingTab.checkIfOptionNoneSelected();
            } else if (getSelectedResourceType().equals(
                    "resource_asset")) {
                assetTab.checkIfOptionNoneSelected();
            }
        } else if (displayCoveragesCheckBox == ae.getSource()) {
            // Checkbox toggles only trigger a repaint; the map reads the state back through
            // displayCoveragesOnMap.
            controlCenter.repaintMapcanvas();
        }
    }

    @Override
    public final void actionPerformed(ToolAction action) {
        // The select action is the only ToolAction created with this listener; it puts the
        // ControlCenter into map selection mode, which refreshLayout later stops.
        if (action == selectAction) {
            controlCenter.startSelecting();
        }
    }

    @Override
    public final void changedDataSet(I_DataSet dataSet) {
    }

    @Override
    public final void closedDataSet(String dataSetName) {
        // Opening or closing a data set repaints only the visible tab's table; the other data set
        // events are ignored.
        repaintTables();
    }

    @Override
    public final void closingDataSet(I_DataSet dataSet) {
    }

    @Override
    public final void copiedDataSet(I_DataSet source, I_DataSet copy) {
    }

    @Override
    public final void openedDataSet(I_DataSet dataSet) {
        repaintTables();
    }
}
