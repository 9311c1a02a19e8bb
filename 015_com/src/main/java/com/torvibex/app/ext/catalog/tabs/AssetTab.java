package com.torvibex.app.ext.catalog.tabs;

import com.torvibex.app.ext.catalog.asset.model.AssetResource;
import com.torvibex.app.ext.catalog.asset.model.AssetResourcesCellRenderer;
import com.torvibex.app.ext.catalog.asset.model.AssetResourcesTableModel;
import com.torvibex.app.ext.catalog.asset.server.ContentAssetResourceObject;
import com.torvibex.app.ext.catalog.component.CatalogUtil;
import com.torvibex.app.ext.catalog.control.AssetControls;
import com.torvibex.app.ext.catalog.control.ColorUtil;
import com.torvibex.app.ext.catalog.control.ControlCenter;
import com.torvibex.app.ext.catalog.control.OpenCloseAssetResources;
import com.torvibex.app.ext.catalog.filter.CatalogAssetFilter;
import com.torvibex.app.ext.catalog.overlay.MapOverlayObject;
import com.torvibex.app.ext.catalog.process.ProcessFastModeAsset;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.detection.util.point_cloud.ConvertPointCloudToObject;
import com.torvibex.orbitx.uif.mapping.AssetInventoryManager;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.tablemodel.SortedTableModel;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.plaf.ClearSearchListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

/**
 * Tab with assets.
 *
 * Here all the Catalog assets are shown in a table.
 */
public final class AssetTab implements SortedTableModel.SortListener, ClearSearchListener, ActionListener, KeyListener, MouseListener {

    /**
     * Reference to the ControlCenter.
     */
    private ControlCenter controlCenter;
    /**
     * Class with the Actions that can be performed on the assets.
     */
    private AssetActions assetActions;
    /**
     * Class with the open and close actions on the asset-resources.
     */
    private OpenCloseAssetResources openCloseResources;
    /**
     * Combobox with the list of options of Assets to be shown in the table.
     */
    private JComboBox optionsComboBox;
    /**
     * Textfield to search for assets.
     */
    private JTextField searchField;
    /**
     * Label with the number of selected Assets and the total amount of Assets in the table.
     */
    private JLabel countLabel;
    /**
     * Button to refresh the Catalog-list.
     */
    private JButton refreshButton;
    /**
     * Checkbox to show archived assets.
     */
    private JCheckBox archivedCheckBox;

    // Menu-items
    /**
     * Open selected Asset in ORBIT.
     */
    private JMenuItem openMenuItem;
    /**
     * Close selected Asset in ORBIT.
     */
    private JMenuItem closeMenuItem;
    /**
     * Duplicate selected Asset.
     */
    private JMenuItem duplicateMenuItem;
    /**
     * Archive or unarchive selected Asset(s).
     */
    private JMenuItem archiveMenuItem;
    /**
     * Remove selected Asset from the Catalog.
     */
    private JMenuItem removeMenuItem;
    /**
     * Generate data for selected Asset.
     */
    private JMenuItem generateDataMenuItem;
    /**
     * Convert PointCloud to Objects for selected Asset.
     */
    private JMenuItem convertToObjectsMenuItem;
    /**
     * Refresh the metadata from the selected Asset(s).
     */
    private JMenuItem refreshMetadataMenuItem;

    // Table
    /**
     * Table with assets.
     */
    private JTable resourceTable;
    /**
     * ScrollPane with the assets.
     */
    private JScrollPane tableScrollPane;
    /**
     * model of the table.
     */
    private AssetResourcesTableModel tableModel;
    /**
     * Model of the table which sorts the table when clicking on the column-head.
     */
    private SortedTableModel sortedTableModel;
    /**
     * Complete list of all the Assets in the Catalog.
     */
    private ArrayList<AssetResource> allAssetResources;

    /**
     * A popup-menu containing the menu-items.
     */
    private JPopupMenu popupMenu;
    /**
     * List of selected Assets currently selected.
     */
    private ArrayList<AssetResource> selectedResources;
    /**
     * Panel holding the options in order to filter the Assets.
     */
    private JPanel optionsPanel;
    /**
     * Panel holding the table with assets.
     */
    private JPanel centerPanel;
    /**
     * Panel containing the search field and the other controls.
     */
    private JPanel northPanel;
    /**
     * Panel holding the count label, the archived checkbox and the button 'refresh'.
     */
    private JPanel searchPanel;
    /**
     * Panel holding the search field.
     */
    private JPanel controlsPanel;

    /**
     * Indicate if the plugin is in 'fast'-mode.
     */
    private boolean fastMode;
    /**
     * Indicate if the plugin is in 'Process'-mode.
     */
    private boolean processMode;
    /**
     * Temporary stop the actionListener on the combobox with options.
     */
    private boolean updatingOptions;

    /**
     * Constructor
     * @param controlCenter reference to the ControlCenter
     */
    public AssetTab(ControlCenter controlCenter) {
        this.controlCenter = controlCenter;

        this.assetActions = new AssetActions(this);
        this.openCloseResources = new OpenCloseAssetResources(this);
        
        fastMode = true;
        processMode = false;
        allAssetResources = new ArrayList<AssetResource>();

        // create the components
        optionsComboBox = OrbitComponents.createComboBox();
        optionsComboBox.addActionListener(this);
        searchField = OrbitComponents.createSearchTextFieldBigWithClear(this);
        Components.setPreferredHeight(searchField, 27);
        searchField.addKeyListener(this);
        // This text is replaced by the count on each updateStatusAndRepaint.
        countLabel = OrbitComponents.createLabel("1 / 10");
        refreshButton = OrbitLookAndFeel.createButtonRefresh(this, Settings.getLanguage("catalog.tab.button.refresh.tooltip", "Refresh the Catalog"));
        archivedCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("catalog.tab.checkbox.archived.assets", "Archived Resources"));
        archivedCheckBox.addActionListener(this);
        archivedCheckBox.setBorder(new EmptyBorder(0, 30, 0, 0));

        // create the MenuItems
        openMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("catalog.tab.menu_item.open_asset", "Open Resource"));
        openMenuItem.addActionListener(this);
        closeMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("catalog.tab.menu_item.close_asset", "Close Resource"));
        closeMenuItem.addActionListener(this);
        duplicateMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("catalog.tab.menu_item.duplicate_structure", "Duplicate structure and Create Asset Resource"));
        duplicateMenuItem.addActionListener(this);
        archiveMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("catalog.tab.menu_item.archive_asset", "Archive Resources"));
        archiveMenuItem.addActionListener(this);
        removeMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("catalog.tab.menu_item.remove_from_catalog", "Remove from Catalog"));
        removeMenuItem.addActionListener(this);
        generateDataMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("catalog.tab.menu_item.generate_data", "Generate Data"));
        generateDataMenuItem.addActionListener(this);
        convertToObjectsMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("catalog.tab.menu_item.convert_to_objects", "Convert Point Cloud to Objects"));
        convertToObjectsMenuItem.addActionListener(this);
        refreshMetadataMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("catalog.tab.menu_item.refresh_metadata", "Refresh Metadata"));
        refreshMetadataMenuItem.addActionListener(this);

        // create the table
        tableModel = new AssetResourcesTableModel();
        sortedTableModel = new SortedTableModel(tableModel);
        resourceTable = OrbitComponents.createTable();
        resourceTable.setModel(sortedTableModel);
        sortedTableModel.setTable(resourceTable);
        sortedTableModel.addSortListener(this);
        resourceTable.getTableHeader().setReorderingAllowed(false);
        // The auto-created row sorter is what selectRowsInTable resets through getRowSorter().
        resourceTable.setAutoCreateRowSorter(true);
        resourceTable.addMouseListener(this);
        resourceTable.addKeyListener(this);
        resourceTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        AssetResourcesCellRenderer tableCellRenderer = new AssetResourcesCellRenderer(this, sortedTableModel);
        resourceTable.setDefaultRenderer(Object.class, tableCellRenderer);
        tableModel.setWidthTable(resourceTable);
        // create the scrollpane with the table
        tableScrollPane = OrbitComponents.createScrollPane(resourceTable, 20, 31);

        // create the PopupMenus
        popupMenu = OrbitComponents.createPopupMenu();
        popupMenu.add(openMenuItem);
        popupMenu.add(closeMenuItem);
        popupMenu.add(duplicateMenuItem);
        popupMenu.add(archiveMenuItem);
        popupMenu.add(removeMenuItem);
        popupMenu.add(generateDataMenuItem);
        popupMenu.add(convertToObjectsMenuItem);
        popupMenu.add(refreshMetadataMenuItem);

        // create the panels
        optionsPanel = OrbitComponents.createPanel(new HorizontalLayout());
        controlsPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        controlsPanel.add(searchField);
        searchPanel = OrbitComponents.createPanel(new HorizontalLayout());
        searchPanel.add(countLabel, HorizontalLayout.place(0));
        searchPanel.add(archivedCheckBox, HorizontalLayout.place(10));
        searchPanel.add(refreshButton, HorizontalLayout.place(10));

        // Main panels
        northPanel = OrbitComponents.createPanel(new BorderLayout());

        centerPanel = OrbitComponents.createPanel(new BorderLayout());
        centerPanel.setBorder(new EmptyBorder(5,5,5,5));
    }

    public final void setGroupNameAfterLoadingWorkspace() {
        openCloseResources.setGroupNameAfterLoadingWorkspace();
    }

    /**
     * Fill in the combobox with the options, and show it in the optionsPanel if there are more than one
     * item in the combobox.
     */
    public final void fillInOptionsPanel() {
        optionsPanel.removeAll();
        DefaultComboBoxModel model = new DefaultComboBoxModel<>();
        // add option "All".
        model.addElement(new ItemHolder("all", Settings.getLanguage("catalog.tab.radiobutton.all", "All")));
        // the file- and database-based options are only added when the debug-setting is set
        if (Numbers.getBoolean(Settings.get(Settings.DEBUG_MAARTEN2, null), false)) {
            model.addElement(new ItemHolder("file_based", Settings.getLanguage("catalog.tab.radiobutton.file_based", "File - Based")));
            model.addElement(new ItemHolder("database_based", Settings.getLanguage("catalog.tab.radiobutton.database_based", "Database - Based")));
        }
        optionsComboBox.setModel(model);
        // if there are more than one item in the combobox, then show it in the options-panel
        if (CatalogUtil.hasMoreThanOneItem(optionsComboBox)) {
            optionsPanel.add(optionsComboBox, HorizontalLayout.place(0));
        }
        optionsPanel.revalidate();
        optionsPanel.repaint();
    }
    /**
     * Select the option "All" and refresh the table.
     */
    public final void setOptionAll() {
        selectOption("all");
        applyFilterAndRefresh(null, false);
    }

    // BUSY WITH ACTION
    
    /**
     * Check if the Asset-Panel is busy with an action.
     * @return
     */
    public final boolean busyWithAction() {
        return false;
    }
    
    // CONTROL CENTER
    
    /**
     * Return the ControlCenter.
     * @return
     */
    public final ControlCenter getControlCenter() {
        return controlCenter;
    }

    /**
     * Get the ORBIT-desktop.
     * @return
     */
    public final UIFDesktop getDesktop() {
        return controlCenter.getDesktop();
    }
    /**
     * Get the status of the 'Ctrl-Key' in the keyboardManager.
     * @return
     */
    public final boolean getCtrlStatus() {
        return controlCenter.getKeyboardManager().getCtrlStatus();
    }
    /**
     * Get the Asset-Resources which are opened in ORBIT.
     * @return
     */
    public final ArrayList<AssetResource> getOpenedAssetResources() {
        ArrayList<AssetResource> list = new ArrayList<AssetResource>();
        ArrayList<AssetResource> assets = getAllAssetResources();
        // All catalog assets are checked, including those hidden from the table by a filter or by
        // archive state.
        for (int i = 0; i < assets.size(); i++) {
            AssetResource assetResource = assets.get(i);
            if (AssetControls.isAssetResourceOpenInOrbit(getDesktop(), assetResource.getDataSetName())) {
                list.add(assetResource);
            }
        }
        return list;
    }
    
    // COMPONENTS
    
    /**
     * Return the optionPanel.
     * @return
     */
    public final JPanel getOptionsPanel() {
        return optionsPanel;
    }
    /**
     * Get the northPanel.
     * @return
     */
    public final JPanel getNorthPanel() {
        return northPanel;
    }
    /**
     * Return the centerPanel.
     * @return
     */
    public final JPanel getCenterPanel() {
        return centerPanel;
    }
    
    
    // FILTER
    
    /**
     * Select one of the options.
     * @param option
     */
    private void selectOption(String option) {
        for (int i = 0; i < optionsComboBox.getModel().getSize(); i++) {
            Object object = optionsComboBox.getModel().getElementAt(i);
            if (object != null) {
                ItemHolder itemHolder = (ItemHolder)object;
                String value = (String)itemHolder.getObject();
                if (value.equals(option)) {
                    // setSelectedIndex fires actionPerformed synchronously. The flag makes that
                    // handler return early, so callers can select an option and then do their own
                    // single refresh instead of refreshing twice.
                    updatingOptions = true;
                    optionsComboBox.setSelectedIndex(i);
                    updatingOptions = false;
                    return;
                }
            }
        }
    }
    /**
     * Get the option-value of the selected item in the option-combobox.
     * @return
     */
    private String getSelectedOptionValue() {
        Object object = optionsComboBox.getSelectedItem();
        ItemHolder itemHolder = (ItemHolder)object;
        String value = (String)itemHolder.getObject();
        return value;
    }
    /**
     * Check if option 'None' is set.
     * @return
     */
    public final boolean isNoneSelected() {
        return getSelectedOptionValue().equals("none");
    }
    /**
     * Check if option 'All' is set.
     * @return
     */
    public final boolean isAllSelected() {
        return getSelectedOptionValue().equals("all");
    }
    /**
     * Check if the selected option is for file-based.
     * @return
     */
    public final boolean isFileBasedSelected() {
        return getSelectedOptionValue().equals("file_based");
    }
    /**
     * Check if the selected option is for database-based.
     * @return
     */
    public final boolean isDatabaseBasedSelected() {
        return getSelectedOptionValue().equals("database_based");
    }
    /**
     * Indicate if the plugin is working in 'fast' mode or not.
     * @param fastMode
     */
    public final void setFastMode(boolean fastMode) {
        this.fastMode = fastMode;
    }
    /**
     * Indicate if the plugin is active in a ThreadProcess.
     * @return
     */
    public final boolean isProcessModeActive() {
        return processMode;
    }
    /**
     * Set the Process-mode.
     * @param processMode
     */
    public final void setProcessMode(boolean processMode) {
        this.processMode = processMode;
    }
    /**
     * Check if the checkbox 'archived' is selected, meaning that 'archived' assets must be
     * shown in the table.
     * @return
     */
    public final boolean isSelectedCheckBoxListArchive() {
        return archivedCheckBox.isSelected();
    }

    // TABLE
    
    /**
     * Clear the table selection and reset the selectedResources list.
     */
    private void clearTableSelection() {
        resourceTable.clearSelection();
        // selectedResources becomes null, not empty. Every reader checks for null, and the count
        // label then shows 0 selected.
        selectedResources = null;
    }
    public final void repaintTable() {
        resourceTable.revalidate();
        resourceTable.repaint();
    }
    /**
     * Get the Background-color of the table.
     * @return
     */
    public final Color getTableBackgroundColor() {
        return resourceTable.getBackground();
    }
    
    // SELECTION
    
    /**
     * Check if the AssetResource of the mapOverlayObject is selected or not.
     * @param mapOverlayObject
     * @return
     */
    public final boolean isSelectedOverlayObject(MapOverlayObject mapOverlayObject) {
        if (selectedResources == null || selectedResources.size() == 0) {
            return false;
        }
        AssetResource assetResource = mapOverlayObject.getAssetResource();
        if (assetResource == null) {
            return false;
        }
        for (int i = 0; i < selectedResources.size(); i++) {
            AssetResource resource = selectedResources.get(i);
            // Comparison is by identity. An AssetResource rebuilt for the same internDirName, as
            // getAssetResourceViaInternDirName always does, does not count as selected.
            if (resource == assetResource) {
                return true;
            }
        }
        return false;
    }

    /**
     * From the argument-list, get the MapOverlayObjects which can be found in the
     * list with selected assets and return it.
     * @return
     */
    public final ArrayList<MapOverlayObject> getSelectedOverlayObjects(ArrayList<MapOverlayObject> overlayObjects) {
        if (selectedResources == null || selectedResources.size() == 0) {
            // Returns null rather than an empty list when nothing is selected; an empty list means
            // a selection exists but none of the given overlays belong to it.
            return null;
        }
        ArrayList<MapOverlayObject> mapOverlayObjects = new ArrayList<MapOverlayObject>();
        for (int i = 0; i < overlayObjects.size(); i++) {
            MapOverlayObject mapOverlayObject = overlayObjects.get(i);
            AssetResource assetResource = mapOverlayObject.getAssetResource();
            if (assetResource != null) {
                // search for the asset in the selected list
                for (int j = 0; j < selectedResources.size(); j++) {
                    AssetResource resource = selectedResources.get(j);
                    if (resource == assetResource) {
                        mapOverlayObjects.add(mapOverlayObject);
                        break;
                    }
                }
            }
        }
        return mapOverlayObjects;
    }

    // PROCESS THREAD
    
    /**
     * Enabled or disable components when starting/stopping a ThreadProcess.
     */
    public final void setComponentsWhenProcessThread() {
        if (processMode) {
            archivedCheckBox.setEnabled(false);
            refreshButton.setEnabled(false);
            // While a process runs, only one row can be selected, and the archive checkbox and
            // refresh button are disabled.
            resourceTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            controlCenter.enabledComponentsPluginPanel();
        }
        else {
            archivedCheckBox.setEnabled(true);
            refreshButton.setEnabled(true);
            resourceTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            controlCenter.enabledComponentsPluginPanel();
        }
    }
    
    // OVERLAY
    
    /**
     * Create the mapOverlayObjects from the assets, which are added to the mapcanvas.
     */
    public final void createOverlayObjectList() {
        controlCenter.createOverlayObjectList();
    }
    
    // PANELS
    
    /**
     * Set the controlPanels depending on the option which is set.
     */
    public final void setControlPanels() {
        controlCenter.setControlPanels();
    }

    /**
     * Refresh the uploaded resources in the extension.
     */
    public final void doRefreshUploadResources() {
        controlCenter.getExtension().doRefreshUploadResources();
    }

    /**
     * If the NONE-option is selected, then switch to the All-Option.
     */
    public final void checkIfOptionNoneSelected() {
        if (isNoneSelected()) {
            selectOption("all");
            applyFilterAndRefresh(null, false);
        }
    }
    
    // TABLE

    /**
     * Rebuild the panels, reload the table and select the given resource, either via the
     * fast-mode process or directly.
     */
    private void applyFilterAndRefresh(String resourcePath, boolean addedManually) {
        northPanel.removeAll();
        centerPanel.removeAll();

        // With the 'none' option, both panels stay empty and no table or search controls are
        // shown.
        if (!isNoneSelected()) {
            northPanel.add(controlsPanel, BorderLayout.CENTER);
            northPanel.add(searchPanel, BorderLayout.EAST);
            centerPanel.add(tableScrollPane, BorderLayout.CENTER);
        }
        northPanel.revalidate();
        northPanel.repaint();
        centerPanel.revalidate();
        centerPanel.repaint();
        // first reset the table
        reloadTable();
        // The table is reset first in both paths. In fast mode, selection, overlays and upload
        // refresh are left to ProcessFastModeAsset; otherwise they are done here.
        if (fastMode) {
            new ProcessFastModeAsset(this, resourcePath, addedManually).startProcess();
        }
        else {
            selectAssetResourceInTable(resourcePath);
            createOverlayObjectList();
            // Only an asset added by the user triggers a refresh of the uploaded resources.
            if (addedManually) {
                doRefreshUploadResources();
            }
        }
    }

    /**
     * Update the label with the new count and selected rows, clear and build the overlayList and
     * reset the controlPanels.
     * @param rebuildOverlayList
     */
    private void updateStatusAndRepaint(boolean rebuildOverlayList) {
        // rebuild the overlay-list
        if (rebuildOverlayList) {
            createOverlayObjectList();
        }
        else {
            setControlPanels();
        }
        // update the countLabel
        int mAssetResourceCount = tableModel.getRowCount();
        int mAssetResourceSelectedCount = 0;
        if (selectedResources != null) {
            mAssetResourceSelectedCount = selectedResources.size();
        }
        countLabel.setText(mAssetResourceSelectedCount + " / " + mAssetResourceCount);
        // repaint the mapcanvas
        controlCenter.repaintMapcanvas();
    }

    /**
     * Check if the table can show the specific asset-resource or not, depending on the archive-checkbox,
     * the search-text and the catalog filter.
     * @param assetResource
     * @return
     */
    public final boolean showAssetResource(AssetResource assetResource) {
        // The archive checkbox is an exclusive switch. When checked, only archived assets are
        // shown; when unchecked, only non-archived ones.
        if (isSelectedCheckBoxListArchive() && !assetResource.isArchive()) {
            return false;
        }
        if (!isSelectedCheckBoxListArchive() && assetResource.isArchive()) {
            return false;
        }
        // Called for every asset on every reload, including each key release in the search field.
        if (!assetResource.search(searchField.getText())) {
            return false;
        }
        if (!CatalogAssetFilter.canShowAssetResourceInTab(this, assetResource)) {
            return false;
        }
        return true;
    }

    /**
     * Set a new asset-resource in the table.
     * @param assetResource
     */
    public final void setNewAssetResource(AssetResource assetResource) {
        int index = resourceTable.getSelectedRow();
        tableModel.setAssetResource(assetResource);
        tableModel.fireTableDataChanged();
        resourceTable.revalidate();
        resourceTable.repaint();
        // show the selected row again
        if (index>=0) {
            resourceTable.setRowSelectionInterval(index, index);
        }
    }

    /**
     * Select the row of this Asset-Resource in the table, defined by the path.
     * @param resourcePath
     */
    public final void selectAssetResourceInTable(String resourcePath) {
        if (resourcePath == null) {
            return;
        }
        Message.print("AssetTab", "Select an Asset Resource in table : "+resourcePath);
        // normalize the path via a File
        resourcePath = new File(resourcePath).getPath();
        // search for the asset in the table-list
        int count = tableModel.getRowCount();
        for (int i=0; i<count; i++) {
            // The loop runs over view rows. Each view row is mapped to its model row before the
            // record is read, and the view index i is what gets selected and scrolled to.
            int index = sortedTableModel.getUnsortedRowIndex(i);
            AssetResource assetResource = tableModel.getRecord(index);
            if (resourcePath.equals(assetResource.getResourceFile().getPath())) {
                resourceTable.setRowSelectionInterval(i, i);
                resourceTable.scrollRectToVisible(new Rectangle(resourceTable.getCellRect(i, 0, true)));
                selectedResources = new ArrayList<AssetResource>();
                selectedResources.add(assetResource);
                updateStatusAndRepaint(false);
                return;
            }
        }
    }

    /**
     * Get the AssetResource defined by the row-index.
     * @param row
     * @return
     */
    public final AssetResource getAssetResource(int row) {
        // row is a model index, not a view row; callers holding a view row must map it through
        // sortedTableModel first.
        return tableModel.getRecord(row);
    }
    /**
     * Get all the AssetResources from the tableModel.
    * @return
     */
    public final ArrayList<AssetResource> getAssetResourcesInTable() {
        return tableModel.getAssetResource();
    }
    /**
     * Get all the AssetResources.
     * @return
     */
    public final ArrayList<AssetResource> getAllAssetResources() {
        return allAssetResources;
    }
    /**
     * Check if the AssetResource is already added for that path or not.
     * @param file
     * @return
     */
    public final boolean assetResourceAlreadyAdded(File file) {
        ArrayList<AssetResource> assets = getAllAssetResources();
        // if there are no assets, then the asset can be added
        if (assets == null) {
            return false;
        }
        // compare the new asset with all existing, if they are not already added
        String filename = file.getPath();
        for (int i = 0; i < assets.size(); i++) {
            AssetResource assetResource = assets.get(i);
            // The path is compared as given, without the File normalisation used in
            // selectAssetResourceInTable.
            if (filename.equals(assetResource.getResourceFile().getPath())) {
                // asset already added, return true
                return true;
            }
        }
        return false;
    }

    public final AssetResource getAssetResourceViaInternDirName(String internDirName) {
        ContentAssetResourceObject contentObject = controlCenter.getExtension().getContentAssetResource(null, internDirName);
        if (contentObject == null) {
            return null;
        }
        // Get the projectResource from the contentObject
        ProjectDeclaration declaration = contentObject.getDeclaration();
        // Get the assetResource from the contentObject
        AssetResource assetResource = new AssetResource(declaration, contentObject.getInternDirName(), fastMode);
        assetResource.setColor(ColorUtil.getColor(contentObject.getColor()));
        assetResource.setContentObject(contentObject);
        // Return the AssetResource
        return assetResource;
    }

    /**
     * Get the List of all available assets in the catalog.
     */
    public final void getCatalogAssetResources() {
        try {
            Message.print("AssetTab", "Get catalog-asset-resources");
            // The list is cleared before the extension is queried. If the query throws, the tab is
            // left with no assets or only those added before the exception, and the error is only
            // logged.
            allAssetResources.clear();
            ContentAssetResourceObject[] contents = controlCenter.getExtension().getContentsAssetResources(true);
            AssetResource[] assetResources = null;
            if (contents != null) {
                assetResources = new AssetResource[contents.length];
                for (int i = 0; i < contents.length; i++) {
                    ContentAssetResourceObject contentObject = contents[i];
                    // Create an Asset-Resource, based on the Declaration and the File and Fast-Mode
                    AssetResource assetResource = new AssetResource(contentObject.getDeclaration(), contentObject.getInternDirName(), true);
                    assetResource.setColor(ColorUtil.getColor(contentObject.getColor()));
                    assetResource.setContentObject(contentObject);
                    assetResources[i] = assetResource;
                }
            }
            // Add the available assets
            if (assetResources != null) {
                Message.print("AssetTab", "Asset Resources with data : " + assetResources.length);
                for (int i = 0; i < assetResources.length; i++) {
                    AssetResource assetResource = assetResources[i];
                    if (assetResource != null) {
                        allAssetResources.add(assetResource);
                    }
                }
            }
            Message.print("AssetTab", "Catalog-asset-resources : " + allAssetResources.size());
        }
        catch (Exception e) {
            Message.printError("AssetTab", e, "Error while get catalog-asset-resources");
            return;
        }
    }
    /**
     * Update and repaint the tablemodels.
     */
    private void refreshTableModels() {
        tableModel.fireTableDataChanged();
        sortedTableModel.fireTableDataChanged();
    }
    /**
     * Clear the table.
     */
    private void resetTable() {
        clearTableSelection();
        tableModel.clearTable();
        refreshTableModels();
    }
    /**
     * Add the AssetResources to the Table, depending which options are set.
     */
    private void reloadTable() {
        try {
            CursorManager.setBusyCursor();
            resetTable();
            // While the table is disabled, the mouse handlers return immediately, so clicks cannot
            // act on a half-built model. The finally block re-enables the table and clears the
            // busy cursor even if filling fails.
            resourceTable.setEnabled(false);

            Message.print("AssetTab", "Add catalog-asset-resources : " + allAssetResources.size());
            // find out which assets are going to be added to the table and add them
            for (int i=0; i<allAssetResources.size(); i++) {
                AssetResource assetResource = allAssetResources.get(i);
                // check if this asset can be added to the table
                if (showAssetResource(assetResource)) {
                    tableModel.addAssetResource(assetResource);
                }
            }
            refreshTableModels();
            updateStatusAndRepaint(false);
        }
        catch (Exception e) {
            Message.printError("AssetTab", e, "Error while set asset resources table");
        }
        finally {
            CursorManager.clearBusyCursor();
            resourceTable.setEnabled(true);
        }
    }
    /**
     * Add new InternDirNames to the asset-resources and table-model.
     * @param internDirNames
     */
    private void addInternDirNames(ArrayList<String> internDirNames) {
        try {
            Message.print("AssetTab", "Add Asset Resources : "+internDirNames.size());
            Message.print("AssetTab", "Old Asset Resources : "+allAssetResources.size());
            resetTable();
            resourceTable.setEnabled(false);

            // The new list replaces allAssetResources only after it is complete. Existing assets
            // keep their order, and the new ones are appended.
            ArrayList<AssetResource> newAssetResources = new ArrayList<AssetResource>();
            // copy the old assets again
            for (int i=0; i<allAssetResources.size(); i++) {
                AssetResource assetResource = allAssetResources.get(i);
                newAssetResources.add(assetResource);
                // check if this asset can be added to the table
                if (showAssetResource(assetResource)) {
                    tableModel.addAssetResource(assetResource);
                }
            }
            // add the new assets
            for (int i=0; i<internDirNames.size(); i++) {
                // find the asset for this internDirName
                String internDirName = internDirNames.get(i);
                AssetResource assetResource = getAssetResourceViaInternDirName(internDirName);
                // An internDirName the extension no longer knows is skipped silently.
                if (assetResource != null) {
                    newAssetResources.add(assetResource);
                    // check if this asset can be added to the table
                    if (showAssetResource(assetResource)) {
                        tableModel.addAssetResource(assetResource);
                    }
                }
            }
            allAssetResources = newAssetResources;
            Message.print("AssetTab", "New Asset Resources : "+allAssetResources.size());
            refreshTableModels();
            updateStatusAndRepaint(false);
        }
        catch (Exception e) {
            Message.printError("AssetTab", e, "Error while set asset resources table after adding");
        }
        finally {
            resourceTable.setEnabled(true);
        }
    }
    /**
     * Remove the removingAssets from the Catalog and the table.
     * @param removingAssets
     */
    protected final void setAssetTableAfterRemoving(ArrayList<AssetResource> removingAssets) {
        try {
            Message.print("AssetTab", "Remove Asset Resources : "+removingAssets.size());
            Message.print("AssetTab", "Old Asset Resources : "+allAssetResources.size());
            resetTable();
            resourceTable.setEnabled(false);

            ArrayList<AssetResource> newAssetResources = new ArrayList<AssetResource>();
            // copy the old assets again
            for (int i=0; i<allAssetResources.size(); i++) {
                AssetResource assetResource = allAssetResources.get(i);
                boolean inList = false;
                // search if this asset is within the removingAssets or not
                for (int j=0; j<removingAssets.size(); j++) {
                    AssetResource removingAsset = removingAssets.get(j);
                    String removingInternDirName = removingAsset.getInternDirName();
                    String assetInternDirName = assetResource.getInternDirName();
                    // Assets are matched by internDirName with equals, not by identity, so the
                    // caller may pass separate instances of the same assets.
                    if (removingInternDirName.equals(assetInternDirName)) {
                        inList = true;
                        break;
                    }
                }
                if (!inList) {
                    newAssetResources.add(assetResource);
                    // check if this asset can be added to the table
                    if (showAssetResource(assetResource)) {
                        tableModel.addAssetResource(assetResource);
                    }
                }
            }
            allAssetResources = newAssetResources;
            Message.print("AssetTab", "New Asset Resources : "+allAssetResources.size());
            refreshTableModels();
            updateStatusAndRepaint(false);
        }
        catch (Exception e) {
            Message.printError("AssetTab", e, "Error while set asset resources table after removing");
        }
        finally {
            resourceTable.setEnabled(true);
        }
    }
    /**
     * Update the assets
     * @param updatingAssets
     */
    protected final void setAssetTableAfterUpdating(ArrayList<AssetResource> updatingAssets) {
        try {
            Message.print("AssetTab", "Update Asset Resources : "+updatingAssets.size());
            Message.print("AssetTab", "Old Asset Resources : "+allAssetResources.size());
            resetTable();
            resourceTable.setEnabled(false);
            
            ArrayList<AssetResource> newAssetResources = new ArrayList<AssetResource>();
            // copy the old assets again
            for (int i=0; i<allAssetResources.size(); i++) {
                AssetResource assetResource = allAssetResources.get(i);
                boolean inList = false;
                // search if this asset is within the updatingAssets or not
                for (int j=0; j<updatingAssets.size(); j++) {
                    AssetResource removingAsset = updatingAssets.get(j);
                    String removingInternDirName = removingAsset.getInternDirName();
                    String assetInternDirName = assetResource.getInternDirName();
                    if (removingInternDirName.equals(assetInternDirName)) {
                        inList = true;
                        break;
                    }
                }
                if (!inList) {
                    newAssetResources.add(assetResource);
                    // check if this asset can be added to the table
                    if (showAssetResource(assetResource)) {
                        tableModel.addAssetResource(assetResource);
                    }
                }
                else {
                    // find the asset for this internDirName and refresh it
                    String internDirName = assetResource.getInternDirName();
                    // An updated asset is re-read from the extension and put back at its old
                    // position. If the lookup returns null, the old instance is kept, so the asset
                    // is never lost by an update.
                    AssetResource newAssetResource = getAssetResourceViaInternDirName(internDirName);
                    if (newAssetResource != null) {
                        newAssetResources.add(newAssetResource);
                        // check if this asset can be added to the table
                        if (showAssetResource(newAssetResource)) {
                            tableModel.addAssetResource(newAssetResource);
                        }
                    }
                    else {
                        newAssetResources.add(assetResource);
                        // check if this asset can be added to the table
                        if (showAssetResource(assetResource)) {
                            tableModel.addAssetResource(assetResource);
                        }
                    }
                }
            }
            allAssetResources = newAssetResources;
            Message.print("AssetTab", "New Asset Resources : "+allAssetResources.size());
            refreshTableModels();
            updateStatusAndRepaint(false);
        }
        catch (Exception e) {
            Message.printError("AssetTab", e, "Error while set asset resources table after updating");
        }
        finally {
            resourceTable.setEnabled(true);
        }
    }

    /**
     * Select the rows from the list of mapOverlayObjects which are already added, and create a sublist of not
     * selected assets which are added after the selected ones.
     * @param selectedOverlayObjects
     */
    public final void selectRowsInTable(ArrayList<MapOverlayObject> selectedOverlayObjects, boolean manualSelected) {
        clearTableSelection();
        // set directly the selected status
        updateStatusAndRepaint(false);
        if (selectedOverlayObjects == null) {
            return;
        }
        // use for this search the real table-model
        resourceTable.getRowSorter().setSortKeys(null);
        tableModel.fireTableStructureChanged();
        tableModel.setWidthTable(resourceTable);

        // create a new selectedResources list, which will be defined for the menuItems
        selectedResources = new ArrayList<AssetResource>();

        // init a second list, which holds the objects not selected
        ArrayList<AssetResource> notSelectedAssets = new ArrayList<AssetResource>();
        int selectedItems = 0;
        // loop through all the rows and check if something is selected or not
        int rows = tableModel.getRowCount();
        for (int i=0; i<rows; i++) {
            AssetResource assetResource = tableModel.getRecord(i);
            // if the asset is available, then move on
            if (assetResource.getAvailable() != null) {
                // check if selected a row or not
                boolean selected = false;
                for (int j=0; j<selectedOverlayObjects.size(); j++) {
                    MapOverlayObject selectedMapOverlayObject = selectedOverlayObjects.get(j);
                    String projectFile = selectedMapOverlayObject.getProjectFile();
                    // Matching is by exact path string against the overlay object's project file.
                    // Paths spelled differently for the same file do not match.
                    if (projectFile.equals(assetResource.getResourceFile().getPath())) {
                        // this asset was selected
                        selected = true;
                        selectedResources.add(assetResource);
                        selectedItems++;
                        break;
                    }
                }
                // object was not selected, then add it to the not-selected list
                if (!selected) {
                    notSelectedAssets.add(assetResource);
                }
            }
            else {
                // unavailable assets cannot be selected, but stay in the table
                notSelectedAssets.add(assetResource);
            }
        }
        // Clear the table and start adding the selected assets
        tableModel.clearTable();
        resourceTable.clearSelection();
        // add the selected assets
        for (int i=0; i<selectedResources.size(); i++) {
            AssetResource selectedAssetResource = selectedResources.get(i);
            tableModel.addAssetResource(selectedAssetResource);
        }
        // add the not selected assets
        for (int i=0; i<notSelectedAssets.size(); i++) {
            AssetResource availableAssetResource = notSelectedAssets.get(i);
            tableModel.addAssetResource(availableAssetResource);
        }
        // repaint the table
        repaintTable();
        // select the assets
        if (selectedItems != 0) {
            // The selected assets occupy rows 0..selectedItems-1. For example, 3 matches out of 12
            // rows give the interval 0..2.
            int lastSelectedItem = selectedItems-1;
            resourceTable.setRowSelectionInterval(0, lastSelectedItem);
        }
        if (manualSelected) {
            resourceTable.scrollRectToVisible(resourceTable.getCellRect(0, 0, true));
        }
        // update the status and repaint the mapcanvas when all selected
        updateStatusAndRepaint(false);
    }

    // POPUP MENU methods

    /**
     * Handle a click on the table and rebuild the list of selected assets.
     * @param evt
     * @param leftClick
     */
    private void handleTableClick(MouseEvent evt, boolean leftClick) {
        // initialise the selectedResources-list
        selectedResources = new ArrayList<AssetResource>();
        int colIndex = resourceTable.columnAtPoint(evt.getPoint());
        // if left-clicked on the ICON-column, then open or close this asset
        if (leftClick && resourceTable.getSelectedRows().length == 1 && colIndex == AssetResourcesTableModel.INDEX_OPEN) {
            int rowIndex = resourceTable.rowAtPoint(evt.getPoint());
            int index = sortedTableModel.getUnsortedRowIndex(rowIndex);
            AssetResource assetResource = tableModel.getRecord(index);
            if (assetResource.getAvailable() != null) {
                selectedResources.add(assetResource);
            }
            // open or close the layer
            String value = assetResource.getResourceOpenInOrbit();
            // The open state is a string. Only "true" closes the asset, any other non-null value
            // opens it, and null does nothing.
            if (value != null) {
                if (value.equals("true")) {
                    assetActions.closeAssetResource(assetResource);
                }
                else {
                    assetActions.openAssetResource(assetResource);
                }
            }
        }
        // when left-clicked on the COLOR, then change the color
        else if (leftClick && resourceTable.getSelectedRows().length == 1 && colIndex == AssetResourcesTableModel.INDEX_COLOR) {
            int rowIndex = resourceTable.rowAtPoint(evt.getPoint());
            int index = sortedTableModel.getUnsortedRowIndex(rowIndex);
            AssetResource assetResource = tableModel.getRecord(index);
            if (assetResource.getAvailable() != null) {
                // Cancelling the dialog returns null, so the colour is left unchanged and the
                // extension is not updated. The asset is still selected.
                Color newColor = JColorChooser.showDialog(null, Settings.getLanguage("catalog.tab.choosecolor.assets.title", "Choose Asset Color"), assetResource.getColor());
                if (newColor != null) {
                    assetResource.setColor(newColor);
                    String stringColor = ColorUtil.getColor(newColor);
                    String internDirName = assetResource.getInternDirName();
                    controlCenter.getExtension().updateColorAssetResource(assetResource.getProjectDeclaration(), stringColor, internDirName);
                }
                selectedResources.add(assetResource);
                resourceTable.repaint();
            }
        }
        // clicked on the rest of the columns, then add the selected assets and update the mapcanvas
        else {
            int[] rows = resourceTable.getSelectedRows();
            for (int i=0; i<rows.length; i++) {
                // get the row-index of the table
                int rowIndex = rows[i];
                // get the row-index of the index-model
                int index = sortedTableModel.getUnsortedRowIndex(rowIndex);
                AssetResource assetResource = tableModel.getRecord(index);
                if (assetResource.getAvailable() != null) {
                    selectedResources.add(assetResource);
                }
            }
            // double-click on one row then zoom to this asset
            int clickCount = evt.getClickCount();
            // Zooming happens only when the double-click leaves exactly one available asset
            // selected.
            if (clickCount == 2 && selectedResources.size() == 1) {
                AssetResource assetResource = selectedResources.get(0);
                controlCenter.setMapcanvasWithBounds(assetResource.getBounds2());
            }
        }
        // update the status and repaint the mapcanvas
        updateStatusAndRepaint(processMode);
    }

    /**
     * Show the JPopupMenu.
     * @param invoker
     * @param x
     * @param y
     */
    private void showPopupMenu(Component invoker, int x, int y) {
        // Actions can only be proceeded when no process is active
        boolean canBeProceeded = !isProcessModeActive();
        // The convert-menuitem is only visible when there are listeners for the conversion
        convertToObjectsMenuItem.setVisible(ConvertPointCloudToObject.hasListeners());
        if (selectedResources != null && selectedResources.size() != 0) {
            if (selectedResources.size() == 1) {
                AssetResource assetResource = selectedResources.get(0);
                // canBeOpenedInOrbit returns a tri-state value. null disables both open and close;
                // otherwise close is enabled only when opening is not, and only if the inventory
                // manager allows closing.
                Boolean enabled = AssetActions.canBeOpenedInOrbit(controlCenter, assetResource);
                if (enabled == null) {
                    openMenuItem.setEnabled(false);
                    closeMenuItem.setEnabled(false);
                }
                else {
                    openMenuItem.setEnabled(enabled);
                    AssetInventoryManager inventoryManager = getDesktop().getAssetInventoryManager();
                    if (inventoryManager.canCloseAssetResource(assetResource.getDataSetName(), false)) {
                        closeMenuItem.setEnabled(!enabled);
                    }
                    else {
                        closeMenuItem.setEnabled(false);
                    }
                }
                duplicateMenuItem.setEnabled(true);
                generateDataMenuItem.setEnabled(assetResource.getExistingDataSetFile() != null);
                convertToObjectsMenuItem.setEnabled(true);
            }
            else {
                // Open, close, duplicate, generate and convert act on a single asset, so they are
                // disabled for multi-selection.
                openMenuItem.setEnabled(false);
                closeMenuItem.setEnabled(false);
                duplicateMenuItem.setEnabled(false);
                generateDataMenuItem.setEnabled(false);
                convertToObjectsMenuItem.setEnabled(false);
            }
            // Archive, remove and metadata refresh work on all selected assets, but not while a
            // process is running.
            archiveMenuItem.setEnabled(canBeProceeded);
            removeMenuItem.setEnabled(canBeProceeded);
            // Return true if all assets are available
            boolean allAvailable = true;
            for (int i=0; i<selectedResources.size(); i++) {
                // get the asset
                AssetResource assetResource = selectedResources.get(i);
                // if one of the assets is not available, then the metadata cannot be refreshed
                if (!assetResource.isAvailable()) {
                    allAvailable = false;
                    break;
                }
            }
            refreshMetadataMenuItem.setEnabled(canBeProceeded && allAvailable);
        }
        else {
            openMenuItem.setEnabled(false);
            closeMenuItem.setEnabled(false);
            duplicateMenuItem.setEnabled(false);
            archiveMenuItem.setEnabled(false);
            removeMenuItem.setEnabled(false);
            generateDataMenuItem.setEnabled(false);
            convertToObjectsMenuItem.setEnabled(false);
            refreshMetadataMenuItem.setEnabled(false);
        }
        // Visibility is decided separately from enabling. In archive view, open, close and refresh
        // are hidden regardless of their enabled state.
        if (isSelectedCheckBoxListArchive()) {
            // hide the open, close and refresh items for archived assets
            openMenuItem.setVisible(false);
            closeMenuItem.setVisible(false);
            refreshMetadataMenuItem.setVisible(false);
        }
        else {
            if (selectedResources != null && selectedResources.size() == 1) {
                AssetResource assetResource = this.selectedResources.get(0);
                Boolean enabled = AssetActions.canBeOpenedInOrbit(controlCenter, assetResource);
                if (enabled == null) {
                    openMenuItem.setVisible(true);
                    closeMenuItem.setVisible(false);
                }
                else {
                    openMenuItem.setVisible(enabled);
                    closeMenuItem.setVisible(!enabled);
                }
            }
            else {
                openMenuItem.setVisible(true);
                closeMenuItem.setVisible(false);
            }
            refreshMetadataMenuItem.setVisible(true);
        }
        popupMenu.show(invoker, x, y);
    }

    /**
     * Select the row of the Asset in the table; when the option 'All' is not set,
     * first select it and refresh the table.
     * @param assetPath
     */
    public final void showAssetResourceInTable(String assetPath) {
        // if selected to view all assets, then just select the table-row
        if (isAllSelected()) {
            // select the Asset-Resource in the table
            selectAssetResourceInTable(assetPath);
            // rebuild the overlay-list
            createOverlayObjectList();
        }
        // else first select 'View all Assets' and then select the table-row
        else {
            // view all the assets in the table
            selectOption("all");
            // Refresh the list, but do not refresh the uploaded resources
            applyFilterAndRefresh(assetPath, false);
        }
    }
    /**
     * Add the new assetpath to the Catalog.
     * @param assetPath
     */
    public final void addAssetResource(String assetPath) {
        if (assetPath == null) {
            return;
        }
        Message.print("AssetTab", "Add Asset Resource : "+assetPath);
        String internDirName = controlCenter.getExtension().addContentAssetResource(assetPath);
        // A null internDirName means the extension did not add the asset, and the tab is left
        // untouched.
        if (internDirName == null) {
            return;
        }
        Message.print("AssetTab", "Added intern dir-name = "+internDirName);

        // Select 'All' items in the combobox
        if (!isAllSelected()) {
            selectOption("all");
        }
        String uniqueInternDirName = internDirName;
        // add this asset to the table
        try {
            Message.print("AssetTab", "Add Asset Resource : "+assetPath+" ("+uniqueInternDirName+")");
            Message.print("AssetTab", "Old Asset Resources : "+allAssetResources.size());
            resetTable();
            resourceTable.setEnabled(false);

            ArrayList<AssetResource> newAssetResources = new ArrayList<AssetResource>();
            // copy the old assets again
            for (int i=0; i<allAssetResources.size(); i++) {
                AssetResource assetResource = allAssetResources.get(i);
                newAssetResources.add(assetResource);
                // check if this asset can be added to the table
                if (showAssetResource(assetResource)) {
                    tableModel.addAssetResource(assetResource);
                }
            }
            // add the new asset
            AssetResource newAssetResource = getAssetResourceViaInternDirName(uniqueInternDirName);
            if (newAssetResource != null) {
                newAssetResources.add(newAssetResource);
                // check if this asset can be added to the table
                if (showAssetResource(newAssetResource)) {
                    tableModel.addAssetResource(newAssetResource);
                }
            }
            allAssetResources = newAssetResources;
            Message.print("AssetTab", "New Asset Resources : "+allAssetResources.size());
            refreshTableModels();
            updateStatusAndRepaint(false);
        }
        catch (Exception e) {
            Message.printError("AssetTab", e, "Error while set asset resources table after adding");
        }
        finally {
            resourceTable.setEnabled(true);
        }
        // Refresh the list and the uploaded resources
        applyFilterAndRefresh(assetPath, true);
    }
    /**
     * After loading the workspace, all asset-resources which were loaded from the workspace-file are added to the
     * catalog, then the overlay is created and the uploaded resources are refreshed.
     * @param assetPaths
     */
    public final void addAssetResourcesAfterLoadingWorkspace(ArrayList<String> assetPaths) {
        ArrayList<String> addedIntern = new ArrayList<String>();
        // add all asset-resources to the catalog
        for (int i = 0; i < assetPaths.size(); i++) {
            String assetPath = assetPaths.get(i);
            Message.print("AssetTab", "Add Asset Resource : "+assetPath);
            String internDirName = controlCenter.getExtension().addContentAssetResource(assetPath);
            if (internDirName != null) {
                Message.print("AssetTab", "Added intern dir-name = "+internDirName);
                addedIntern.add(internDirName);
            }
        }
        // add all assets to the table
        if (addedIntern.size() > 0) {
            addInternDirNames(addedIntern);
            // create the overlay-list
            createOverlayObjectList();
            // update the list of uploaded resources
            doRefreshUploadResources();
        }
    }

    // EVENTS

    /**
     * Action performed on the components of this tab.
     * @param evt
     */
    @Override
    public final void actionPerformed(ActionEvent evt) {
        // REFRESH BUTTON
        if (refreshButton == evt.getSource()) {
            // First set the FastMode
            fastMode = true;
            // then call the refresh-method, which is done with the preset-options
            applyFilterAndRefresh(null, false);
        }
        // LIST-SELECTION
        else if (optionsComboBox == evt.getSource()) {
            // Only programmatic changes through selectOption set this flag. A user change always
            // rebuilds the panels and reloads the table.
            if (updatingOptions) {
                // option must be selected programmatically, so skip all this
                return;
            }
            // then call the refresh-method, which is done with the preset-options
            applyFilterAndRefresh(null, false);
        }
        // ARCHIVED CHECKBOX
        else if (archivedCheckBox == evt.getSource()) {
            // Set the archive text of the archive-menuItem
            if (isSelectedCheckBoxListArchive()) {
                archiveMenuItem.setText(Settings.getLanguage("catalog.panel.overview.button.unarchive_asset", "Unarchive Resources"));
            }
            else {
                archiveMenuItem.setText(Settings.getLanguage("catalog.panel.overview.button.archive_asset", "Archive Resources"));
            }
            // Show the 'archived' assets in the table 
            reloadTable();
            // Rebuild the overlay-list
            createOverlayObjectList();
        }
        // MENU-ITEMS
        // OPEN AN ASSET
        else if (openMenuItem == evt.getSource()) {
            // Single-asset actions read the first selected asset. They rely on showPopupMenu
            // having disabled these items when the selection is empty.
            assetActions.openAssetResource(this.selectedResources.get(0));
        }
        // CLOSE AN ASSET
        else if (closeMenuItem == evt.getSource()) {
            assetActions.closeAssetResource(this.selectedResources.get(0));
        }
        // DUPLICATE THE STRUCTURE
        else if (duplicateMenuItem == evt.getSource()) {
            if (controlCenter.getWorkspace().canOpenAnotherWizard(true)) {
                assetActions.duplicateStructure(this.selectedResources.get(0));
            }
        }
        // ARCHIVE AN ASSET
        else if (archiveMenuItem == evt.getSource()) {
            assetActions.archiveAssetResources(this.selectedResources);
        }
        // REMOVE THE ASSET FROM THE CONTENT
        else if (removeMenuItem == evt.getSource()) {
            assetActions.removeAssetResources(this.selectedResources);
        }
        // GENERATE DATA FROM THE CONTENT
        else if (generateDataMenuItem == evt.getSource()) {
            if (controlCenter.getWorkspace().canOpenAnotherWizard(true)) {
                assetActions.generateData(this.controlCenter, this.selectedResources.get(0));
            }
        }
        // CONVERT POINTCLOUD TO OBJECTS
        else if (convertToObjectsMenuItem == evt.getSource()) {
            assetActions.convertPointCloudToObjects(this.selectedResources.get(0));
        }
        // REFRESH THE METADATA
        else if (refreshMetadataMenuItem == evt.getSource()) {
            assetActions.updateAssetResources(this.selectedResources);
        }
    }

    @Override
    public final void keyPressed(KeyEvent evt) {
    }
    /**
     * Keylistening on the table for selecting the rows with the up- and down-keys,
     * and on the search field for reloading the table.
     * @param evt
     */
    @Override
    public final void keyReleased(KeyEvent evt) {
        if (evt.getSource() == resourceTable) {
            int keyCode  = evt.getKeyCode();
            // Only these keys rebuild selectedResources from the table; other keys leave it as it
            // was. Unavailable rows are never added.
            if (keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_UP ||
                keyCode == KeyEvent.VK_ENTER || keyCode == KeyEvent.VK_A) {
                // calculate the selected list again
                selectedResources = new ArrayList<AssetResource>();
                // add the selected rows
                int[] rows = resourceTable.getSelectedRows();
                for (int i=0; i<rows.length; i++) {
                    // get the row-index of the table
                    int rowIndex = rows[i];
                    // get the row-index of the index-model
                    int index = sortedTableModel.getUnsortedRowIndex(rowIndex);
                    AssetResource assetResource = tableModel.getRecord(index);
                    if (assetResource.getAvailable() != null) {
                        selectedResources.add(assetResource);
                    }
                }
                // update the status and repaint the mapcanvas
                updateStatusAndRepaint(false);
            }
        }
        else if (evt.getSource() == searchField) {
            // reload table
            reloadTable();
            // rebuild the overlay-list
            createOverlayObjectList();
        }
    }

    @Override
    public final void keyTyped(KeyEvent evt) {
    }


    // MOUSE EVENTS

    /**
     * mouseListener for the popup-menu.
     * @param evt
     */
    @Override
    public final void mouseClicked(MouseEvent evt) {
        if (evt.getSource() == resourceTable) {
            // Ignored while reloadTable or an add, remove or update rebuild has the table
            // disabled.
            if (!resourceTable.isEnabled()) {
                return;
            }
            if (SwingUtilities.isRightMouseButton(evt)) {
                showPopupMenu(evt.getComponent(), evt.getX(), evt.getY());
            }
        }
    }

    @Override
    public final void mouseEntered(MouseEvent evt) {
    }

    @Override
    public final void mouseExited(MouseEvent evt) {
    }
    /**
     * When pressed with the rightMouseButton on a row which is not selected, then select that row.
     * @param evt
     */
    @Override
    public final void mousePressed(MouseEvent evt) {
        if (evt.getSource() == resourceTable) {
            if (!resourceTable.isEnabled()) {
                return;
            }
            
            if (SwingUtilities.isRightMouseButton(evt)) {
                boolean rowIsNotSelected = true;
                // get the index of the row which was clicked
                int rowIndex = resourceTable.rowAtPoint(evt.getPoint());
                int selectedRows[] = resourceTable.getSelectedRows();
                for (int i=0; i<selectedRows.length; i++) {
                    if (rowIndex == selectedRows[i]) {
                        // then one can skip this, because the row is already selected
                        rowIsNotSelected = false;
                        break;
                    }
                }
                // select the row which was clicked
                if (rowIsNotSelected) {
                    // A right-click on an unselected row replaces the selection with that row, so
                    // the popup acts on the row under the mouse. A right-click inside an existing
                    // selection keeps the selection.
                    resourceTable.setRowSelectionInterval(rowIndex, rowIndex);
                    handleTableClick(evt, false);
                }
            }
        }
    }
    /**
     * When released with the rightMouseButton, then show the popupmenu; with the leftMouseButton
     * handle the click on the table.
     * @param evt
     */
    @Override
    public final void mouseReleased(MouseEvent evt) {
        if (evt.getSource() == resourceTable) {
            if (!resourceTable.isEnabled()) {
                return;
            }
            if (SwingUtilities.isRightMouseButton(evt)) {
                // show the popupMenu
                showPopupMenu(evt.getComponent(), evt.getX(), evt.getY());
            }
            else if (SwingUtilities.isLeftMouseButton(evt)) {
                // update the status and repaint the mapcanvas
                handleTableClick(evt, true);
            }
        }
    }

    // SortListener
    
    public final void afterSort(int colModel) {
        // Sorting changes which asset sits at each view row, so the selection is dropped instead
        // of being carried over.
        clearTableSelection();
        repaintTable();
        // update the status and repaint the mapcanvas
        updateStatusAndRepaint(false);
    }

    public final void beforeSort(int colModel) {
    }

    public final void afterOneClickOnHeaderColumn(int colModel) {
        clearTableSelection();
        repaintTable();
        // update the status and repaint the mapcanvas
        updateStatusAndRepaint(false);
    }
    
    
    // CLEAR SEARCH LISTENER

    public final void clearSearch(JTextComponent component) {
        if (component == searchField) {
            searchField.setText("");
            reloadTable();
            createOverlayObjectList();
        }
    }
}
