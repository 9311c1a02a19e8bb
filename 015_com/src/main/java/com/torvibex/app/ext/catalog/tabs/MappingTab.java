/*
 * Shows the catalog's mapping resources in a sortable, multi-selection table and turns table
 * clicks, key presses and popup-menu choices into catalog operations. getCatalogMappingResources
 * fills the master list allResources, and applyMappingType and reloadTable then copy into
 * tableModel only the resources that pass showMappingResource (archive checkbox, search text,
 * CatalogMappingFilter). The JTable sees those rows through sortedModel, so a view row must go
 * through getUnsortedRowIndex before getRecord. The current selection is kept in selectedResources
 * and pushed to the ControlCenter, which rebuilds overlays, control panels and the map canvas.
 * Menu commands go to a MappingActions instance, and the refreshTablesFromListeners methods
 * rebuild allResources and the table after resources are changed, removed or archived elsewhere.
 */
package com.torvibex.app.ext.catalog.tabs;

import com.torvibex.app.ext.catalog.CatalogExtern;
import com.torvibex.app.ext.catalog.CatalogTypes;
import com.torvibex.app.ext.catalog.component.CatalogUtil;
import com.torvibex.app.ext.catalog.control.ColorUtil;
import com.torvibex.app.ext.catalog.control.ControlCenter;
import com.torvibex.app.ext.catalog.filter.CatalogMappingFilter;
import com.torvibex.app.ext.catalog.mapping.model.MappingResource;
import com.torvibex.app.ext.catalog.mapping.model.MappingResourcesCellRenderer;
import com.torvibex.app.ext.catalog.mapping.model.MappingResourcesTableModel;
import com.torvibex.app.ext.catalog.mapping.server.ContentMappingResourceObject;
import com.torvibex.app.ext.catalog.overlay.MapOverlayObject;
import com.torvibex.app.ext.catalog.process.ProcessFastModeMapping;
import com.torvibex.app.ext.catalog.process.ReviewDataAction;
import com.torvibex.app.ext.catalog.process.ReviewImageAvailabilityAction;
import com.torvibex.app.ext.consolidation.consolidation.ConsolidationCheck;
import com.torvibex.app.ext.consolidation.publics.IConsolidationExtension;
import com.torvibex.app.ext.mapping.MappingManager;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.tool.Components;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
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
 * The tab registers itself as the listener on its own combo box, checkbox, search field, refresh
 * button, menu items, table and sorted model. Each callback therefore tells its sources apart by
 * comparing the event source with these fields by identity, not by reading event commands.
 */
public final class MappingTab implements SortedTableModel.SortListener, ClearSearchListener, ActionListener, KeyListener, MouseListener {
    /**
     * Central hub for everything outside the table: overlay creation, control panels, map canvas
     * repaint and zoom, the catalog extern and the plugin extension that builds content objects.
     */
    private ControlCenter controlCenter;

    /**
     * Built with this tab, so each menu command it runs works on this tab's selection and table.
     */
    private MappingActions actions;

    // Mapping Type
    private JComboBox typeComboBox;
    /**
     * Its text is the search filter applied in showMappingResource, and every key release in it
     * re-filters the table.
     */
    private JTextField searchField;
    /**
     * Shows "selected / rows in table", as set by updateCountLabel. The constructor's "1 / 10"
     * text is only shown until the first count update.
     */
    private JLabel countLabel;
    /**
     * Forces fast mode and re-applies the current mapping type. It is disabled while process mode
     * is active.
     */
    private JButton refreshButton;

    // Options
    private JCheckBox archivedCheckBox;

    // Menu
    private JMenuItem addToDeliveryItem;
    private JMenuItem removeFromDeliveryItem;
    /**
     * Its label switches between archive and unarchive when the archived checkbox is toggled,
     * because in the archived view the same command acts on archived resources.
     */
    private JMenuItem archiveItem;
    private JMenuItem openItem;
    private JMenuItem replaceItem;
    private JMenuItem importProcessItem;
    private JMenuItem generateDataItem;
    private JMenuItem editItem;
    private JMenuItem optimizeImageryItem;
    private JMenuItem createTemplateItem;
    private JMenuItem georeferenceItem;
    private JMenuItem retainAttributesItem;
    private JMenuItem closeItem;
    private JMenuItem consolidateItem;
    private JMenuItem removeItem;
    private JMenuItem reviewImageItem;
    private JMenuItem reviewDataItem;

    // Table
    private JTable table;
    /**
     * Wraps the table. applyMappingType adds it to centerPanel only when a type other than "none"
     * is selected.
     */
    private JScrollPane scrollPane;
    /**
     * Holds only the rows that passed showMappingResource, in the order they were added. getRecord
     * takes an index into this model, not a view row of the JTable.
     */
    private MappingResourcesTableModel tableModel;
    /**
     * Sorting layer the JTable is attached to. Its sort callbacks (afterSort,
     * afterOneClickOnHeaderColumn) drop the selection because view rows move.
     */
    private SortedTableModel sortedModel;
    /**
     * Built once in the constructor, and its items are enabled and shown again on every
     * showPopupMenu call.
     */
    private JPopupMenu popupMenu;

    /**
     * While the image review runs, setSearchPanel puts this bar in place of the search field. It
     * is handed to MappingActions when that review starts.
     */
    private ToolProgressBar imageProgressBar;
    /**
     * Shown in place of the search field while the data review runs, but only if the image review
     * is not also busy.
     */
    private ToolProgressBar dataProgressBar;
    /**
     * Busy state of this action, together with reviewDataAction, decides busyWithAction,
     * setSearchPanel and whether most popup items are enabled.
     */
    private ReviewImageAvailabilityAction reviewImageAction;
    private ReviewDataAction reviewDataAction;

    // Resources
    private ArrayList<MappingResource> allResources;
    /**
     * Null means no selection has been recorded yet. An empty list can follow a click on rows
     * whose getAvailable() is null. Entries are compared by identity, so they must be the same
     * instances held by the table and overlays.
     */
    private ArrayList<MappingResource> selectedResources;

    // Panels
    private JPanel optionsPanel;
    /**
     * Holds the table scroll pane when a type other than "none" is selected.
     */
    private JPanel centerPanel;
    /**
     * Combines searchPanel (centre) and toolsPanel (east). applyMappingType rebuilds it.
     */
    private JPanel northPanel;
    /**
     * Holds either the search field or one of the progress bars, chosen by setSearchPanel.
     */
    private JPanel searchPanel;
    /**
     * Holds the count label, archived checkbox and refresh button, placed by applyMappingType.
     */
    private JPanel toolsPanel;

    // Boolean
    private boolean fastMode;
    /**
     * When true, the refresh button and archive, remove and review menu items are disabled, the
     * table allows single selection only, and mouse selection rebuilds overlays instead of just
     * control panels.
     */
    private boolean processMode;
    /**
     * Raised while selectMappingType changes the combo selection itself, so actionPerformed
     * ignores the resulting event instead of re-applying the type a second time.
     */
    private boolean updatingTypeCombo;


    /**
     * Creates and wires all components but loads no resources and lays out no content. The table
     * stays empty until getCatalogMappingResources and applyMappingType (or setOptionAll) are
     * called.
     */
    public MappingTab(ControlCenter controlCenter) {
        super();

        this.controlCenter = controlCenter;
        this.actions = new MappingActions(this);

        // Init vars
        this.fastMode = true;
        // Starts in fast mode and outside process mode, with an empty master list and a null
        // selection.
        this.processMode = false;
        this.allResources = new ArrayList<MappingResource>();

        // Upload
        boolean isImportUploadInstance = controlCenter.isImportUpload();

        // Create components
        this.imageProgressBar = new ToolProgressBar();
        // Both progress bars get the same 250 by 22 size so that swapping them into searchPanel
        // does not change the layout.
        Components.setPreferredWidth(imageProgressBar.getComponent(), 250);
        Components.setPreferredHeight(imageProgressBar.getComponent(), 22);
        this.dataProgressBar = new ToolProgressBar();
        Components.setPreferredWidth(dataProgressBar.getComponent(), 250);
        Components.setPreferredHeight(dataProgressBar.getComponent(), 22);
        // Left without items here. fillInOptionsPanel installs its model, and until then none of
        // the is*Selected checks can be used.
        this.typeComboBox = OrbitComponents.createComboBox();
        typeComboBox.addActionListener(this);
        // Created with this tab as its clear listener, so the field's clear control calls
        // clearSearch.
        this.searchField = OrbitComponents.createSearchTextFieldBigWithClear(this);
        Components.setPreferredHeight(searchField, 27);
        searchField.addKeyListener(this);
        this.countLabel = OrbitComponents.createLabel("1 / 10");
        this.refreshButton = OrbitLookAndFeel.createButtonRefresh(this, Settings.getLanguage("catalog.tab.button.refresh.tooltip", "Refresh the Catalog"));

        // When checked, only archived resources are listed. When unchecked, only non-archived ones
        // are listed, because showMappingResource tests both directions.
        this.archivedCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("catalog.tab.checkbox.archived.runs", "Archived Resources"));
        archivedCheckBox.addActionListener(this);
        // A left inset of 30 pixels separates the checkbox from the count label in toolsPanel.
        archivedCheckBox.setBorder(new EmptyBorder(0, 30, 0, 0));

        this.openItem = OrbitComponents.createMenuItem(Settings.getLanguage("catalog.tab.button.open_run", "Open Resource"));
        openItem.addActionListener(this);
        this.replaceItem = OrbitComponents.createMenuItem(Settings.getLanguage("catalog.tab.button.replace_run", "Replace Resource"));
        replaceItem.addActionListener(this);
        this.importProcessItem = OrbitComponents.createMenuItem(Settings.getLanguage("catalog.tab.button.import_process_run", "Import & Process Resource"));
        importProcessItem.addActionListener(this);
        this.generateDataItem = OrbitComponents.createMenuItem(Settings.getLanguage("catalog.tab.button.generate_data", "Generate Data"));
        generateDataItem.addActionListener(this);
        this.editItem = OrbitComponents.createMenuItem(Settings.getLanguage("catalog.tab.button.edit_run", "Edit Resource"));
        editItem.addActionListener(this);
        this.optimizeImageryItem = OrbitComponents.createMenuItem(Settings.getLanguage("catalog.tab.button.optimize_imagery_run", "Optimize Imagery"));
        optimizeImageryItem.addActionListener(this);
        this.createTemplateItem = OrbitComponents.createMenuItem(Settings.getLanguage("catalog.tab.button.create_template", "Create Template"));
        createTemplateItem.addActionListener(this);
        this.georeferenceItem = OrbitComponents.createMenuItem(Settings.getLanguage("catalog.tab.button.georeference_run", "Georeference Resource"));
        georeferenceItem.addActionListener(this);
        this.retainAttributesItem = OrbitComponents.createMenuItem(Settings.getLanguage("catalog.tab.button.retain_attributes_run", "Retain Orbit Attributes"));
        retainAttributesItem.addActionListener(this);
        this.closeItem = OrbitComponents.createMenuItem(Settings.getLanguage("catalog.tab.button.close_run", "Close Resource"));
        closeItem.addActionListener(this);
        this.consolidateItem = OrbitComponents.createMenuItem(Settings.getLanguage("catalog.tab.button.consolidate_run", "Consolidate Resource"));
        consolidateItem.addActionListener(this);
        this.archiveItem = OrbitComponents.createMenuItem(Settings.getLanguage("catalog.tab.button.archive_run", "Archive Resources"));
        archiveItem.addActionListener(this);
        this.addToDeliveryItem = OrbitComponents.createMenuItem(Settings.getLanguage("catalog.tab.button.add_delivery_run", "Add to delivery"));
        addToDeliveryItem.addActionListener(this);
        this.removeFromDeliveryItem = OrbitComponents.createMenuItem(Settings.getLanguage("catalog.tab.button.remove_delivery_run", "Remove from delivery"));
        removeFromDeliveryItem.addActionListener(this);
        this.removeItem = OrbitComponents.createMenuItem(Settings.getLanguage("catalog.tab.button.remove_run", "Remove Resources"));
        removeItem.addActionListener(this);
        this.reviewImageItem = OrbitComponents.createMenuItem(Settings.getLanguage("catalog.tab.button.calculate_image", "Review Image Availability"));
        reviewImageItem.addActionListener(this);
        this.reviewDataItem = OrbitComponents.createMenuItem(Settings.getLanguage("catalog.tab.button.recalculate", "Review Data for 3DM Viewer"));
        reviewDataItem.addActionListener(this);

        this.tableModel = new MappingResourcesTableModel();
        // The JTable is given sortedModel while rows are stored in tableModel, so both are fired
        // whenever rows change.
        this.sortedModel = new SortedTableModel(tableModel);
        this.table = OrbitComponents.createTable();
        table.setModel(sortedModel);
        sortedModel.setTable(table);
        // Registers afterSort, beforeSort and afterOneClickOnHeaderColumn, which reset the
        // selection whenever the view order changes.
        sortedModel.addSortListener(this);
        table.getTableHeader().setReorderingAllowed(false);
        // Installs a JTable row sorter over the current model. selectRowsInTable later clears its
        // sort keys through getRowSorter().
        table.setAutoCreateRowSorter(true);
        table.addMouseListener(this);
        table.addKeyListener(this);
        // Multiple intervals are allowed by default. setComponentsWhenProcessThread switches to
        // single selection in process mode and back again afterwards.
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The renderer gets this tab and the sorted model so it can map view rows back to
        // resources and query the tab while painting.
        MappingResourcesCellRenderer mrcr = new MappingResourcesCellRenderer(this, sortedModel);
        table.setDefaultRenderer(Object.class, mrcr);
        // Column widths are applied from the model here and again after selectRowsInTable fires a
        // structure change, which resets columns.
        tableModel.setWidthTable(table);

        this.scrollPane = OrbitComponents.createScrollPane(table, 20, 31);
        this.popupMenu = OrbitComponents.createPopupMenu();
        // Menu order is fixed at construction. showPopupMenu only toggles enabled and visible
        // state, never adds or removes items.
        popupMenu.add(openItem);
        popupMenu.add(replaceItem);
        popupMenu.add(closeItem);
        popupMenu.add(importProcessItem);
        popupMenu.add(generateDataItem);
        popupMenu.add(editItem);
        popupMenu.add(optimizeImageryItem);
        // In an import-upload instance the template, georeference, retain, consolidate and
        // delivery items are never added. showPopupMenu still sets their state, which has no
        // visible effect there.
        if (!isImportUploadInstance) {
            popupMenu.add(createTemplateItem);
            popupMenu.add(georeferenceItem);
            popupMenu.add(retainAttributesItem);
            popupMenu.add(consolidateItem);
            popupMenu.add(addToDeliveryItem);
            popupMenu.add(removeFromDeliveryItem);
        }
        // Archive, remove and both review items are present in every instance.
        popupMenu.add(archiveItem);
        popupMenu.add(removeItem);
        popupMenu.add(reviewImageItem);
        popupMenu.add(reviewDataItem);

        // Holds only the mapping-type combo box, placed by fillInOptionsPanel.
        this.optionsPanel = OrbitComponents.createPanel(new HorizontalLayout());
        // FlowLayout(1, 0, 0) is a centred flow with no gaps, so the search field or progress bar
        // sits centred with no padding.
        this.searchPanel = OrbitComponents.createPanel(new FlowLayout(1, 0, 0));
        this.toolsPanel = OrbitComponents.createPanel(new HorizontalLayout());
        this.northPanel = OrbitComponents.createPanel(new BorderLayout());

        this.centerPanel = OrbitComponents.createPanel(new BorderLayout());
        // A 5-pixel margin on every side of the table area.
        centerPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        // Actions
        this.reviewImageAction = new ReviewImageAvailabilityAction(this);
        // Both review actions must exist before the constructor ends, because the setSearchPanel
        // call that follows asks each of them whether it is busy.
        this.reviewDataAction = new ReviewDataAction(this);

        // Panels
        setSearchPanel();
    }

    /**
     * Rebuilds the type choices from scratch: "all" first, then one entry per mapping type the
     * catalog supports. Because DefaultComboBoxModel selects the first element added to an empty
     * model, "all" becomes the selection.
     */
    public final void fillInOptionsPanel() {
        // Clear panel
        optionsPanel.removeAll();

        // Mapping Type combobox
        DefaultComboBoxModel<ItemHolder> model = new DefaultComboBoxModel<ItemHolder>();
        // The ItemHolder object ("all", "catalog_uas_mapping" and so on) is the key that
        // selectMappingType and the is*Selected checks compare. The second argument is only the
        // displayed text.
        model.addElement(new ItemHolder("all", Settings.getLanguage("catalog.tab.radiobutton.all", "All")));
        if (CatalogTypes.hasMappingType(controlCenter, "catalog_uas_mapping")) {
            model.addElement(new ItemHolder("catalog_uas_mapping", MappingManager.getMappingShortDescription("uas")));
        }
        if (CatalogTypes.hasMappingType(controlCenter, "catalog_indoor_mapping")) {
            model.addElement(new ItemHolder("catalog_indoor_mapping", MappingManager.getMappingShortDescription("indoor")));
        }
        if (CatalogTypes.hasMappingType(controlCenter, "catalog_mobile_mapping")) {
            model.addElement(new ItemHolder("catalog_mobile_mapping", MappingManager.getMappingShortDescription("mobile")));
        }
        if (CatalogTypes.hasMappingType(controlCenter, "catalog_oblique_mapping")) {
            model.addElement(new ItemHolder("catalog_oblique_mapping", MappingManager.getMappingShortDescription("oblique")));
        }
        if (CatalogTypes.hasMappingType(controlCenter, "catalog_terrestrial_mapping")) {
            model.addElement(new ItemHolder("catalog_terrestrial_mapping", MappingManager.getMappingShortDescription("terrestrial")));
        }
        typeComboBox.setModel(model);
        // The combo box is placed in the panel only when CatalogUtil.hasMoreThanOneItem reports
        // true for it. Otherwise the options panel stays empty.
        if (CatalogUtil.hasMoreThanOneItem(typeComboBox)) {
            optionsPanel.add(typeComboBox, HorizontalLayout.place(0));
        }

        // Refresh panel
        optionsPanel.revalidate();
        // Revalidate and repaint are needed because components were removed and added after the
        // panel may already be on screen.
        optionsPanel.repaint();
    }

    /**
     * Resets the filter to "all" and reloads with nothing to select. The selection is changed
     * under the updatingTypeCombo guard, so applyMappingType runs once, from here.
     */
    public final void setOptionAll() {
        selectMappingType("all");
        applyMappingType(null, false);
    }

    //***************************************************************
    // Busy Action
    //***************************************************************

    public final boolean busyWithAction() {
        // True while either review action is still running.
        if (reviewImageAction.busy()) {
            return true;
        }
        if (reviewDataAction.busy()) {
            return true;
        }
        return false;
    }

    //***************************************************************
    // Getters
    //***************************************************************

    public final ControlCenter getControlCenter() {
        // Returns the hub passed to the constructor. The tab holds no other reference to it.
        return this.controlCenter;
    }

    /**
     * Looked up through the control center on every call, not cached in the tab.
     */
    public final CatalogExtern getCatalogExtern() {
        return controlCenter.getCatalogExtern();
    }

    public final JPanel getOptionsPanel() {
        return optionsPanel;
    }

    public final JPanel getNorthPanel() {
        return this.northPanel;
    }

    /**
     * Image progress takes precedence over data progress, and the search field shows only when
     * neither review is busy. It must be called again whenever a review starts or ends for the
     * panel to switch.
     */
    public final void setSearchPanel() {
        searchPanel.removeAll();
        if (reviewImageAction.busy()) {
            searchPanel.add(imageProgressBar.getComponent());
        } else if (reviewDataAction.busy()) {
            searchPanel.add(dataProgressBar.getComponent());
        } else {
            searchPanel.add(searchField);
        }
        searchPanel.revalidate();
        searchPanel.repaint();
    }

    public final JPanel getCenterPanel() {
        return this.centerPanel;
    }

    //***************************************************************
    // Set Type Combo Box
    //***************************************************************

    private void selectMappingType(String mappingType) {
        // Linear search of the combo model by ItemHolder key. When no entry matches, the current
        // selection is left unchanged. The casts assume every element is an ItemHolder holding a
        // String, which is what fillInOptionsPanel inserts.
        for (int i = 0; i < typeComboBox.getModel().getSize(); i++) {
            Object typeObject = typeComboBox.getModel().getElementAt(i);
            if (typeObject != null) {
                ItemHolder ih = (ItemHolder) typeObject;
                String type = (String) ih.getObject();
                if (type.equals(mappingType)) {
                    // The flag is raised only around setSelectedIndex, so the action event it
                    // fires is skipped and the caller decides when applyMappingType runs.
                    this.updatingTypeCombo = true;
                    typeComboBox.setSelectedIndex(i);
                    this.updatingTypeCombo = false;
                    return;
                }
            }
        }
    }

    /**
     * Reads the key of the selected ItemHolder. The combo must have a selected item, otherwise the
     * cast result is null and getObject throws.
     */
    private String getSelectedMappingType() {
        Object typeObject = typeComboBox.getSelectedItem();
        ItemHolder ih = (ItemHolder) typeObject;
        String type = (String) ih.getObject();
        return type;
    }

    /**
     * Compares with "none". No item added by fillInOptionsPanel carries that key, so with that
     * model this returns false.
     */
    public final boolean isNoneSelected() {
        String type = getSelectedMappingType();
        return type.equals("none");
    }

    /**
     * "all" is the key fillInOptionsPanel always adds first.
     */
    public final boolean isAllSelected() {
        String type = getSelectedMappingType();
        return type.equals("all");
    }

    public final boolean isMobileSelected() {
        String type = getSelectedMappingType();
        return type.equals("catalog_mobile_mapping");
    }

    /**
     * The aerial choice corresponds to the "catalog_uas_mapping" key.
     */
    public final boolean isAerialSelected() {
        String type = getSelectedMappingType();
        return type.equals("catalog_uas_mapping");
    }

    public final boolean isObliqueSelected() {
        String type = getSelectedMappingType();
        return type.equals("catalog_oblique_mapping");
    }

    public final boolean isIndoorSelected() {
        String type = getSelectedMappingType();
        return type.equals("catalog_indoor_mapping");
    }

    public final boolean isTerrestrialSelected() {
        String type = getSelectedMappingType();
        return type.equals("catalog_terrestrial_mapping");
    }

    //***************************************************************
    // Process Mode
    //***************************************************************

    public final void setFastMode(boolean fastMode) {
        // Read by getMappingResource when building single resources and by applyMappingType to
        // choose between the fast-mode process and direct selection.
        this.fastMode = fastMode;
    }

    public final boolean isProcessModeActive() {
        return this.processMode;
    }

    /**
     * Only stores the flag. setComponentsWhenProcessThread applies it to the refresh button and
     * selection mode, and showPopupMenu and handleTableClick read it.
     */
    public final void setProcessMode(boolean processMode) {
        this.processMode = processMode;
    }

    //***************************************************************
    // Table
    //***************************************************************

    private void clearResources() {
        // Reset selection
        table.clearSelection();
        // Unlike clearSelection, the table rows are also emptied and both models are fired, so the
        // view is blank before a rebuild.
        selectedResources = null;

        // Clear table
        tableModel.clearTable();
        // Fired immediately so that the JTable does not keep rows that no longer exist in the
        // model while the refresh methods repopulate it.
        fireTablesChanged();
    }

    /**
     * Clears the JTable and the recorded selection without refreshing anything. Callers follow
     * with refreshAfterSelection or a reload.
     */
    private void clearSelection() {
        // Reset selection
        table.clearSelection();
        selectedResources = null;
    }

    /**
     * Revalidate and repaint only. No model event is fired, so it does not notify model listeners.
     */
    public final void repaintTable() {
        table.revalidate();
        table.repaint();
    }

    /**
     * The renderer or other callers can match the table's background colour without holding the
     * table.
     */
    public final Color getTableBackgroundColor() {
        return table.getBackground();
    }

    /**
     * Matches by object identity between the overlay's MappingResource and the selected ones, so
     * an overlay still pointing at a replaced instance never matches. The refresh methods rebuild
     * the overlay list after replacing instances.
     */
    public final boolean isSelectedOverlayObject(MapOverlayObject overlayObject) {
        if (selectedResources == null || selectedResources.size() == 0) {
            return false;
        }
        MappingResource mappingResource = overlayObject.getMappingResource();
        if (mappingResource == null) {
            return false;
        }
        for (int i = 0; i < selectedResources.size(); i++) {
            MappingResource mr = selectedResources.get(i);
            if (mr == mappingResource) {
                return true;
            }
        }
        return false;
    }

    public final ArrayList<MapOverlayObject> getSelectedOverlayObjects(ArrayList<MapOverlayObject> overlayObjects) {
        // Returns null rather than an empty list when nothing is selected. Callers must handle
        // both null and empty.
        if (selectedResources == null || selectedResources.size() == 0) {
            return null;
        }
        // The result keeps the order of overlayObjects. Each overlay is added at most once because
        // the inner loop stops at the first identical selected resource.
        ArrayList<MapOverlayObject> selectedOverlayList = new ArrayList<MapOverlayObject>();
        for (int i = 0; i < overlayObjects.size(); i++) {
            MapOverlayObject overlayObject = overlayObjects.get(i);
            MappingResource mappingResource = overlayObject.getMappingResource();
            if (mappingResource != null) {
                for (int j = 0; j < selectedResources.size(); j++) {
                    MappingResource mr = selectedResources.get(j);
                    if (mr == mappingResource) {
                        selectedOverlayList.add(overlayObject);
                        break;
                    }
                }
            }
        }
        return selectedOverlayList;
    }

    /**
     * Used by other classes to know whether the tab currently lists archived resources.
     */
    public final boolean isSelectedCheckBoxListArchive() {
        return this.archivedCheckBox.isSelected();
    }

    //***************************************************************
    // Enabled Table Mouse Listener
    //***************************************************************

    /**
     * Enable or disable the table
     */
    private void setTableEnabled(boolean enabled) {
        // The mouse handlers return early while the table is disabled, so clicks during a reload
        // do nothing.
        table.setEnabled(enabled);
    }

    /**
     * Same effect as setTableEnabled. The listener refresh methods disable the table for the whole
     * rebuild and re-enable it in finally.
     */
    private void setTableEnabledState(boolean enabled) {
        table.setEnabled(enabled);
    }

    //***************************************************************
    // Fire table changed
    //***************************************************************

    /**
     * Fire modifications to table model from mapping resources list
     */
    private void fireModelsChanged() {
        // Fire updates
        tableModel.fireTableDataChanged();
        // Both models are fired because the JTable listens to sortedModel while the rows live in
        // tableModel.
        sortedModel.fireTableDataChanged();
    }

    /**
     * Fire table data changed
     */
    private void fireTablesChanged() {
        // Fire updates
        tableModel.fireTableDataChanged();
        // Same pair of events as fireModelsChanged, used by clearResources and the listener
        // refresh methods.
        sortedModel.fireTableDataChanged();
    }

    //***************************************************************
    // Mapping Resources list
    //***************************************************************

    /**
     * Get the mapping resource with his declaration
     */
    public final MappingResource getMappingResource(String type, ProjectDeclaration declaration) {
        // Try to get content object from the declaration and apply the color
        ContentMappingResourceObject object = controlCenter.getExtension().getContentMappingResource(type, declaration);
        // Returns null when the extension has no content object for this declaration. Every caller
        // skips or drops the resource in that case.
        if (object == null) {
            return null;
        }

        // Create mapping resource object
        MappingResource mappingResource = new MappingResource(type, declaration, fastMode);
        // The name comes from the declaration here, while getCatalogMappingResources takes it from
        // the content object.
        mappingResource.setName(declaration.getName());
        mappingResource.setColor(ColorUtil.getColor(object.getColor()));

        // Check resource to be consolidated
        ConsolidationCheck cCheck = null;
        // A consolidation check is built only outside fast mode and only for non-archived content.
        // Otherwise null is passed, which getCatalogMappingResources always does.
        if (!fastMode && !object.isArchive()) {
            cCheck = new ConsolidationCheck(getCatalogExtern().getTrajectoryExtension(), object.getDeclaration());
        }
        // The content object and check are attached after name and colour so the resource is
        // complete before it is returned.
        mappingResource.setContentObject(object, cCheck);

        return mappingResource;
    }

    /**
     * Get the list of the different mapping resources in the catalog
     */
    public final void getCatalogMappingResources() {
        // Rebuilds allResources from the catalog for every known mapping type but does not touch
        // the table. A caller must follow with reloadTable or applyMappingType to show the result.
        // An exception is only logged, which can leave the list partly filled.
        try {
            String logTag = "MappingTab";

            Message.print(logTag, "Get Catalog Mapping Resources");

            // Clear curent list and add new one
            allResources.clear();

            // Add all runs
            for (int i = 0; i < CatalogTypes.MAPPING_TYPES.length; i++) {
                // Get mapping type
                String type = CatalogTypes.MAPPING_TYPES[i];

                // Verify if catalog contain this type
                if (!CatalogTypes.hasMappingType(controlCenter, type)) {
                    // A type the catalog does not support is skipped entirely, so its resources
                    // are never loaded.
                    continue;
                }
                Message.print(logTag, "Get Mapping Resources of type : " + type);

                // Get the list of mapping declaration from the catalog
                ProjectDeclaration[] declarations = getCatalogExtern().getMappingResources(type);
                // A null declaration array or content array skips just this type. The other types
                // are still loaded.
                if (declarations == null) {
                    continue;
                }
                Message.print(logTag, "Number of Mapping Resources : " + declarations.length);

                // Get the content objects from plugin
                ContentMappingResourceObject[] contents = controlCenter.getExtension().getContentsMappingResources(type, declarations, true);
                // Content objects are fetched for all declarations of a type in one call, not one
                // call per declaration as in getMappingResource.
                if (contents == null) {
                    continue;
                }

                // Create mapping resources with content objects
                MappingResource[] resources = new MappingResource[contents.length];
                // Bulk loading always builds fast-mode resources (true), whatever the fastMode
                // field says.
                for (int j = 0; j < contents.length; j++) {
                    ContentMappingResourceObject object = contents[j];
                    MappingResource mappingResource = new MappingResource(type, object.getDeclaration(), true);
                    mappingResource.setName(object.getName());
                    mappingResource.setColor(ColorUtil.getColor(object.getColor()));
                    // No consolidation check is attached during bulk loading, unlike the non-fast
                    // path of getMappingResource.
                    mappingResource.setContentObject(object, null);
                    resources[j] = mappingResource;
                }
                Message.print(logTag, "Mapping Resources with data : " + resources.length);

                // Add mapping resources to the list
                for (int j = 0; j < resources.length; j++) {
                    MappingResource mappingResource = resources[j];
                    if (mappingResource == null) {
                        continue;
                    }
                    // Resources are appended type by type in MAPPING_TYPES order, and within a
                    // type in the order the extension returned them.
                    this.allResources.add(mappingResource);
                }
            }
            // The total logged here is the master count before any filtering. The table may show
            // fewer rows.
            Message.print(logTag, "Catalog Mapping Resources : " + allResources.size());
        } catch (Exception e) {
            Message.printError("MappingTab", e, "Error while get Catalog Mapping Resources");
        }
    }

    //***************************************************************
    // Apply a table model to the table
    //***************************************************************

    /**
     * Reload table with list of resources
     */
    private void reloadTable() {
        // Re-filters allResources into tableModel with showMappingResource, keeping master-list
        // order. It resets the selection and refreshes control panels and the count, but not
        // overlays, which callers rebuild themselves when needed.
        try {
            String logTag = "MappingTab";

            // Busy cursor
            CursorManager.setBusyCursor();

            // Reset selection
            clearSelection();

            // Clear table
            tableModel.clearTable();
            // Fired after clearing so the view drops the old rows before new ones are added.
            fireModelsChanged();
            // Disabled during the rebuild so mouse handlers ignore clicks on rows that are being
            // replaced.
            setTableEnabled(false);

            // Add all resources to the table
            Message.print(logTag, "Add Mapping Resources : " + allResources.size());
            for (int i = 0; i < allResources.size(); i++) {
                MappingResource mappingResource = allResources.get(i);
                if (showMappingResource(mappingResource)) {
                    tableModel.addMappingResource(mappingResource);
                }
            }
            fireModelsChanged();
            // Passing false updates control panels, count and canvas only. Overlays are left for
            // the caller.
            refreshAfterSelection(false);
        } catch (Exception e) {
            Message.printError("MappingTab", e, "Error while set mapping resources table");
        } finally {
            CursorManager.clearBusyCursor();
            // Runs in finally so that the cursor and table come back even when filtering throws.
            setTableEnabled(true);
        }
    }

    /**
     * Replaces each resource in allResources whose project file matches one of the given resources
     * with a fresh one built from that resource's declaration, at the same index. For example,
     * with [A, B, C] and an input B' sharing B's project file, B is rebuilt from B' and A and C
     * stay. When the rebuild returns null the old entry stays.
     */
    public final void refreshMappingResourcesTableFromListeners(MappingResource[] mappingResources) {
        try {
            String logTag = "MappingTab";

            // Busy cursor
            CursorManager.setBusyCursor();
            Message.print(logTag, "Refresh Mapping Resources : " + allResources.size());
            Message.print(logTag, "Number of Mapping Resources to refresh : " + mappingResources.length);

            // Reset selection
            clearSelection();
            // The selection is dropped because the instances it points to may be replaced.
            setTableEnabled(false);

            // Refresh resources
            for (int i = 0; i < allResources.size(); i++) {
                // Outer loop over the master list, inner loop over the inputs. The first input
                // with the same project file wins and the inner loop stops.
                MappingResource mr = allResources.get(i);
                for (int j = 0; j < mappingResources.length; j++) {
                    MappingResource mrr = mappingResources[j];
                    ProjectDeclaration declaration = mrr.getProjectDeclaration();
                    if (!mr.sameProjectFile(declaration.getProjectFile())) {
                        continue;
                    }
                    Message.print(logTag, "Get new Mapping Resource : " + mr.getDeclarationName());
                    MappingResource resource = getMappingResource(mr.getCatalogType(), declaration);
                    if (resource == null) {
                        break;
                    }
                    Message.print(logTag, "Set new Mapping Resource");
                    // The rebuilt instance replaces the old one in place, so positions in
                    // allResources do not change.
                    allResources.set(i, resource);
                    // The table row is updated only when the rebuilt resource passes the current
                    // filters. Otherwise tableModel is not touched.
                    if (showMappingResource(resource)) {
                        tableModel.setMappingResource(resource);
                    }
                    break;
                }
            }
            // Overlays are rebuilt afterwards because existing overlays may still reference the
            // replaced instances.
            fireModelsChanged();

            // Control Panels
            createOverlayObjectList();
            updateCountLabel();
        } catch (Exception e) {
            Message.printError("MappingTab", e, "Error while refresh Mapping Resource table from listeners");
        } finally {
            CursorManager.clearBusyCursor();
            setTableEnabled(true);
        }
    }

    /**
     * Rebuilds the master list after resources changed. Declarations with no existing resource are
     * added first as new resources of the given type, then each existing resource follows in
     * order, rebuilt when a declaration matches and kept otherwise. For example, [A, B] with
     * declarations [B', C] becomes [C, A, rebuilt B].
     */
    public final void refreshTablesFromListenersAfterChanging(String type, ProjectDeclaration[] declarations) {
        try {
            String logTag = "MappingTab";

            // Busy cursor
            CursorManager.setBusyCursor();
            Message.print(logTag, "Old Mapping Resources : " + allResources.size());

            // Reset selection and table
            clearResources();
            // The table is emptied by clearResources above and refilled row by row in the same
            // order as newResources.
            setTableEnabledState(false);
            ArrayList<MappingResource> newResources = new ArrayList<MappingResource>();

            // Refresh resources
            for (int i = 0; i < declarations.length; i++) {
                // First pass: only declarations whose project file matches no existing resource
                // create a new resource. The type argument is used only for these.
                ProjectDeclaration declaration = declarations[i];
                boolean exist = false;
                for (int j = 0; j < allResources.size(); j++) {
                    MappingResource mr = allResources.get(j);
                    if (mr.sameProjectFile(declaration.getProjectFile())) {
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    MappingResource resource = getMappingResource(type, declaration);
                    if (resource == null) {
                        continue;
                    }
                    newResources.add(resource);
                    if (showMappingResource(resource)) {
                        tableModel.addMappingResource(resource);
                    }
                }
            }
            // Second pass keeps existing resources in their old order. A matched resource keeps
            // its own catalog type when rebuilt.
            for (int i = 0; i < allResources.size(); i++) {
                MappingResource mr = allResources.get(i);
                // Stays true when no declaration matches. Such a resource is kept unchanged, not
                // deleted.
                boolean delete = true;
                for (int j = 0; j < declarations.length; j++) {
                    ProjectDeclaration declaration = declarations[j];
                    if (!mr.sameProjectFile(declaration.getProjectFile())) {
                        continue;
                    }
                    delete = false;
                    MappingResource resource = getMappingResource(mr.getCatalogType(), declaration);
                    if (resource == null) {
                        // A matched resource whose rebuild returns null has delete already false,
                        // so it is left out of the new list.
                        break;
                    }
                    newResources.add(resource);
                    if (showMappingResource(resource)) {
                        tableModel.addMappingResource(resource);
                    }
                    break;
                }
                if (delete) {
                    newResources.add(mr);
                    if (showMappingResource(mr)) {
                        tableModel.addMappingResource(mr);
                    }
                }
            }

            // Reset new list
            this.allResources = newResources;
            Message.print(logTag, "New Mapping Resources : " + allResources.size());

            // allResources is a new list object after this method, so a list obtained earlier from
            // getAllMappingResources no longer reflects the tab.
            fireTablesChanged();

            // Control Panels
            createOverlayObjectList();
            updateCountLabel();
        } catch (Exception e) {
            Message.printError("MappingTab", e, "Error while set table from listeners after changing");
        } finally {
            CursorManager.clearBusyCursor();
            setTableEnabledState(true);
        }
    }

    /**
     * Keeps only the resources whose project file matches none of the given declarations, without
     * rebuilding any of them. For example, [A, B, C] with declarations [B] becomes [A, C].
     */
    public final void refreshTablesFromListenersAfterRemoving(ProjectDeclaration[] declarations) {
        try {
            String logTag = "MappingTab";

            // Busy cursor
            CursorManager.setBusyCursor();
            Message.print(logTag, "Remove declarations : " + declarations.length);
            Message.print(logTag, "Old Mapping Resources : " + allResources.size());

            // Reset selection and table
            clearResources();
            setTableEnabledState(false);
            // The surviving resources keep their old order and are re-added to the table only if
            // they pass the current filters.
            ArrayList<MappingResource> newResources = new ArrayList<MappingResource>();

            // Refresh resources
            for (int i = 0; i < allResources.size(); i++) {
                MappingResource mr = allResources.get(i);
                boolean exist = false;
                for (int j = 0; j < declarations.length; j++) {
                    ProjectDeclaration declaration = declarations[j];
                    if (mr.sameProjectFile(declaration.getProjectFile())) {
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    newResources.add(mr);
                    if (showMappingResource(mr)) {
                        tableModel.addMappingResource(mr);
                    }
                }
            }

            // Reset new list
            this.allResources = newResources;
            Message.print(logTag, "New Mapping Resources : " + allResources.size());

            fireTablesChanged();

            // Control Panels
            createOverlayObjectList();
            updateCountLabel();
        } catch (Exception e) {
            Message.printError("MappingTab", e, "Error while refresh tables from listeners after removing");
        } finally {
            CursorManager.clearBusyCursor();
            setTableEnabledState(true);
        }
    }

    /**
     * Rebuilds every resource whose project file matches an archived declaration and keeps the
     * others unchanged, in master-list order. A matched resource whose rebuild returns null is
     * dropped. With the archived checkbox off, a rebuilt resource that reports isArchive() stays
     * in allResources but gets no table row.
     */
    public final void refreshTablesFromListenersAfterArchivering(ProjectDeclaration[] declarations) {
        try {
            String logTag = "MappingTab";

            // Busy cursor
            CursorManager.setBusyCursor();
            Message.print(logTag, "Archived declarations : " + declarations.length);
            Message.print(logTag, "Old Mapping Resources : " + allResources.size());

            // Reset selection and table
            clearResources();
            setTableEnabledState(false);
            ArrayList<MappingResource> newResources = new ArrayList<MappingResource>();

            // Refresh resources
            for (int i = 0; i < allResources.size(); i++) {
                // exist marks a match even when the rebuild fails, which is why a failed rebuild
                // is dropped instead of kept.
                MappingResource mr = allResources.get(i);
                boolean exist = false;
                for (int j = 0; j < declarations.length; j++) {
                    ProjectDeclaration declaration = declarations[j];
                    if (mr.sameProjectFile(declaration.getProjectFile())) {
                        exist = true;
                        MappingResource resource = getMappingResource(mr.getCatalogType(), declaration);
                        if (resource == null) {
                            break;
                        }
                        newResources.add(resource);
                        if (showMappingResource(resource)) {
                            tableModel.addMappingResource(resource);
                        }
                        break;
                    }
                }
                if (!exist) {
                    newResources.add(mr);
                    if (showMappingResource(mr)) {
                        tableModel.addMappingResource(mr);
                    }
                }
            }

            // Reset new list
            this.allResources = newResources;
            Message.print(logTag, "New Mapping Resources : " + allResources.size());

            fireTablesChanged();

            // Control Panels
            createOverlayObjectList();
            updateCountLabel();
        } catch (Exception e) {
            Message.printError("MappingTab", e, "Error while refresh tables from listeners after archivering");
        } finally {
            CursorManager.clearBusyCursor();
            setTableEnabledState(true);
        }
    }

    //***************************************************************
    // Set Selection to the table
    //***************************************************************

    public final void selectRowsInTable(ArrayList<MapOverlayObject> overlays, boolean scroll) {
        // Clear Selection
        clearSelection();
        // The previous selection is cleared and panels refreshed before any early return, so a
        // null overlay list leaves the table unchanged but unselected.
        refreshAfterSelection(false);

        // No overlays -> exit
        if (overlays == null) {
            return;
        }

        // Disable sorting
        table.getRowSorter().setSortKeys(null);
        // The selection below assumes the first selectedCount view rows are the matched resources,
        // so sort keys are cleared and a structure change is fired first. That event resets
        // columns, hence the width call after it.
        tableModel.fireTableStructureChanged();

        // Set column widths
        tableModel.setWidthTable(table);

        // After this point selectedResources is never null. It is an empty list when no overlay
        // matches.
        selectedResources = new ArrayList<MappingResource>();
        ArrayList<MappingResource> unSelectedResources = new ArrayList<MappingResource>();

        int selectedCount = 0;
        int rowCount = tableModel.getRowCount();
        // Splits the current rows into matched and unmatched. For example, rows [A, B, C, D] with
        // overlays for B and D give [B, D] and [A, C].
        for (int i = 0; i < rowCount; i++) {
            MappingResource mr = tableModel.getRecord(i);
            // Rows with a null getAvailable() cannot be selected, but stay in the table.
            if (mr.getAvailable() == null) {
                // A row whose getAvailable() is null is never selected, even if an overlay points
                // at its project file.
                unSelectedResources.add(mr);
                continue;
            }
            boolean selectedResource = false;
            for (int j = 0; j < overlays.size(); j++) {
                MapOverlayObject overlay = overlays.get(j);
                if (mr.sameProjectFile(overlay.getProjectFile())) {
                    selectedResources.add(mr);
                    selectedCount++;
                    selectedResource = true;
                    break;
                }
            }
            if (!selectedResource) {
                unSelectedResources.add(mr);
            }
        }

        // Refresh Table Model
        tableModel.clearTable();
        // The model is refilled with matched rows first, so the selection is a single interval at
        // the top. In the example the order becomes [B, D, A, C] and the count reads "2 / 4".
        table.clearSelection();
        for (int i = 0; i < selectedResources.size(); i++) {
            MappingResource mr = selectedResources.get(i);
            tableModel.addMappingResource(mr);
        }
        for (int i = 0; i < unSelectedResources.size(); i++) {
            MappingResource mr = unSelectedResources.get(i);
            tableModel.addMappingResource(mr);
        }
        repaintTable();

        // Set selection
        if (selectedCount != 0) {
            // Guarded because setRowSelectionInterval(0, -1) would throw when nothing matched.
            table.setRowSelectionInterval(0, selectedCount - 1);
        }
        // Scrolls to the first row, where the selected block now starts.
        if (scroll) {
            table.scrollRectToVisible(table.getCellRect(0, 0, true));
        }
        // Updates control panels and the count label for the new selection. Overlays are not
        // rebuilt here.
        refreshAfterSelection(false);
    }

    //***************************************************************
    // Tool Panel Mapping Resources more Options
    //***************************************************************

    public final void setComponentsWhenProcessThread() {
        // In process mode refresh is disabled and only single selection is allowed. Otherwise both
        // are restored. The plugin panel is asked to update in both cases.
        if (processMode) {
            refreshButton.setEnabled(false);
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            controlCenter.enabledComponentsPluginPanel();
            return;
        }
        refreshButton.setEnabled(true);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        controlCenter.enabledComponentsPluginPanel();
    }

    /**
     * Enables or disables every filter control and the table together while a review runs, then
     * lets the control center update the plugin panel.
     */
    public final void enabledComponentsWhenReviewThread(boolean enabled) {
        typeComboBox.setEnabled(enabled);
        searchField.setEnabled(enabled);
        archivedCheckBox.setEnabled(enabled);
        refreshButton.setEnabled(enabled);
        countLabel.setEnabled(enabled);
        table.setEnabled(enabled);
        controlCenter.enabledComponentsPluginPanel();
    }

    //***************************************************************
    // Global Methods
    //***************************************************************

    /**
     * Create the overlays list with mapping resources selected in table
     */
    public final void createOverlayObjectList() {
        // The control center builds overlays from this tab's selection through
        // isSelectedOverlayObject and getSelectedOverlayObjects.
        controlCenter.createOverlayObjectList();
    }

    /**
     * Update the Control panels (plugin item and plugin panel)
     */
    public final void setControlPanels() {
        // Refreshes only the plugin item and plugin panel, without rebuilding overlays.
        controlCenter.setControlPanels();
    }

    /**
     * Refresh upload orbit resources after a changing
     */
    public final void doRefreshUploadResources() {
        // Delegates to the plugin extension. The tab keeps no upload state of its own.
        controlCenter.getExtension().doRefreshUploadResources();
    }

    //****************************************************************
    // Manage Table
    //****************************************************************

    public final void checkIfOptionNoneSelected() {
        // Falls back to "all" and reloads when "none" is the current type.
        if (isNoneSelected()) {
            selectMappingType("all");
            applyMappingType(null, false);
        }
    }

    //***************************************************************
    // Apply an item type
    //***************************************************************

    /**
     * Apply an item type selected in type combo box
     * Set Panel options and reload table
     * Fills in the table from the type
     */
    private void applyMappingType(String selectResourceRawdPath, boolean sameSelection) {
        // Clear control panel
        toolsPanel.removeAll();
        // All three panels are emptied first, so with "none" selected they stay empty and only the
        // options panel remains.
        northPanel.removeAll();
        centerPanel.removeAll();

        // Add search field and button
        if (!isNoneSelected()) {
            // Count label, archived checkbox and refresh button go left to right with 10-pixel
            // gaps.
            toolsPanel.add(countLabel, HorizontalLayout.place(0));
            toolsPanel.add(archivedCheckBox, HorizontalLayout.place(10));
            toolsPanel.add(refreshButton, HorizontalLayout.place(10));

            // Refresh north panel (item type panel + search panel)
            northPanel.add(searchPanel, BorderLayout.CENTER);
            // Search field or progress bar in the centre, tools on the east edge.
            northPanel.add(toolsPanel, BorderLayout.EAST);

            // Add table
            centerPanel.add(scrollPane, BorderLayout.CENTER);
        }

        // Refresh panel
        toolsPanel.revalidate();
        // Each rebuilt panel is revalidated and repainted so the new layout appears at once.
        toolsPanel.repaint();
        northPanel.revalidate();
        northPanel.repaint();
        centerPanel.revalidate();
        centerPanel.repaint();

        // Reload mapping resources table
        reloadTable();

        // Check process
        if (fastMode) {
            // Start Process
            ProcessFastModeMapping processFastModeMapping = new ProcessFastModeMapping(this, selectResourceRawdPath, false);
            // In fast mode the path to select is handed to ProcessFastModeMapping, and this method
            // does not select anything itself. Outside fast mode the resource is selected directly
            // and overlays are rebuilt here.
            processFastModeMapping.startProcess();
        } else {
            // Set select declaration
            selectResourceInTable(selectResourceRawdPath);

            // Create overlay list
            createOverlayObjectList();
        }
    }

    /**
     * Both numbers come from the table, not the master list. For example, 2 selected out of 15
     * visible rows gives "2 / 15", and a null selection counts as 0. Resources hidden by filters
     * are not counted.
     */
    private void updateCountLabel() {
        int itemCount = tableModel.getRowCount();
        int selectedCount = 0;
        if (selectedResources != null) {
            selectedCount = selectedResources.size();
        }
        countLabel.setText(selectedCount + " / " + itemCount);
    }

    /**
     * Refresh panels and layers after selection a resource
     */
    private void refreshAfterSelection(boolean createOverlayObjects) {
        // Refresh panel
        if (createOverlayObjects) {
            // True rebuilds overlays through the control center, while false only refreshes
            // control panels. Both paths update the count and repaint the map canvas.
            createOverlayObjectList();
        } else {
            setControlPanels();
        }
        updateCountLabel();

        // Repaint mapcanvas
        controlCenter.repaintMapcanvas();
    }

    //***************************************************************
    // Mapping Resource Table
    //***************************************************************

    public final boolean showMappingResource(MappingResource mappingResource) {
        // Check if only archive or to-process resource to show
        if (this.archivedCheckBox.isSelected() && !mappingResource.isArchive()) {
            // The archive rule is exact in both directions: a checked box shows only archived
            // resources and an unchecked box shows only non-archived ones, before search text is
            // even looked at.
            return false;
        }
        if (!this.archivedCheckBox.isSelected() && mappingResource.isArchive()) {
            return false;
        }

        // Search filter
        if (!mappingResource.search(searchField.getText())) {
            // Search text is tested next, and only resources that pass both rules reach
            // CatalogMappingFilter, which receives this tab and can read its current settings.
            return false;
        }

        // Mapping Filter
        return CatalogMappingFilter.canShowMappingResourceInTab(this, mappingResource);
    }

    /**
     * Set a mapping resource after changing and repaint table
     */
    public final void setNewMappingResource(MappingResource mappingResource) {
        // Keeps the selected view row index, not the resource, and re-selects that index after the
        // update. selectedResources is not changed.
        int index = table.getSelectedRow();
        tableModel.setMappingResource(mappingResource);
        tableModel.fireTableDataChanged();
        table.revalidate();
        table.repaint();
        // A negative index means nothing was selected, so no selection is restored.
        if (index >= 0) {
            table.setRowSelectionInterval(index, index);
        }
    }

    public final void selectResourceInTable(String selectResourcePath) {
        // Check if any selected resource
        if (selectResourcePath == null) {
            return;
        }
        // A null path is a no-op. When no row matches, the table and the selection stay as they
        // were.
        Message.print("MappingTab", "Select a resource in table : " + selectResourcePath);

        // Get search resource file
        File file = new File(selectResourcePath);
        // Both paths go through java.io.File so that separators are normalised the same way before
        // the string comparison.
        String filePath = file.getPath();

        // Set data to the table
        int rowCount = tableModel.getRowCount();
        // Iterates view rows and maps each one to a model index, so the row selected and scrolled
        // to is the view row showing the match.
        for (int i = 0; i < rowCount; i++) {
            int unsortedIndex = sortedModel.getUnsortedRowIndex(i);

            // Get mapping resource
            MappingResource res = tableModel.getRecord(unsortedIndex);

            // Get get mapping path file
            File f = new File(res.getProjectFile());
            String path = f.getPath();
            if (!filePath.equals(path)) {
                // Not the right declaration
                continue;
            }

            // Select resources
            table.setRowSelectionInterval(i, i);

            // Scroll
            Rectangle rect = new Rectangle(table.getCellRect(i, 0, true));
            table.scrollRectToVisible(rect);

            // Get selected resources
            selectedResources = new ArrayList<MappingResource>();
            // The selection becomes exactly this one resource, regardless of its getAvailable()
            // value. Only the first matching row is used.
            selectedResources.add(res);

            // Panels and the count are refreshed here. Overlays are left to the caller, as
            // showMappingResourceInTable does.
            refreshAfterSelection(false);
            return;
        }
    }

    /**
     * Only the filtered rows, in model order rather than view order.
     */
    public final ArrayList<MappingResource> getMappingResourcesInTable() {
        return this.tableModel.getMappingResources();
    }

    /**
     * Returns the live master list. It is replaced by a new list object on the listener refreshes.
     */
    public final ArrayList<MappingResource> getAllMappingResources() {
        return this.allResources;
    }

    /**
     * The argument is a model index. A view row must be converted with the sorted model first.
     */
    public final MappingResource getMappingResource(int row) {
        return tableModel.getRecord(row);
    }

    /**
     * May be null when no selection was recorded, or empty after clicks on unavailable rows.
     */
    protected final ArrayList<MappingResource> getSelectedMappingResources() {
        return selectedResources;
    }

    public final MappingResource getSelectedMappingResource() {
        if (selectedResources == null) {
            return null;
        }
        // Returns a resource only when exactly one is selected. Zero or several selected give
        // null.
        if (selectedResources.size() == 1) {
            return selectedResources.get(0);
        }
        return null;
    }

    /**
     * When "all" is already shown the resource is selected directly and overlays rebuilt.
     * Otherwise the type switches to "all" under the guard and applyMappingType reloads and
     * selects it, in fast mode through the process.
     */
    public final void showMappingResourceInTable(String selectResourcePath) {
        // Check filter type
        if (isAllSelected()) {
            selectResourceInTable(selectResourcePath);
            createOverlayObjectList();
            return;
        }

        // Change type filter to "all"
        selectMappingType("all");
        applyMappingType(selectResourcePath, false);
    }

    //***************************************************************
    // Action
    //***************************************************************

    private void handleTableClick(MouseEvent e, boolean isLeftClick) {
        // The selection is rebuilt from scratch on every click, so rows that are no longer
        // selected drop out.
        selectedResources = new ArrayList<MappingResource>();
        int column = table.columnAtPoint(e.getPoint());

        // With individual colouring enabled, a single-row left click on the open column toggles
        // open and close instead of just selecting.
        if (isLeftClick &&
                controlCenter.useIndividualMappingResourcesColoring() && table.getSelectedRows().length == 1 && column == MappingResourcesTableModel.INDEX_OPEN) {
            int row = table.rowAtPoint(e.getPoint());
            // The clicked view row is converted to a model index before the record is read.
            MappingResource resource = tableModel.getRecord(sortedModel.getUnsortedRowIndex(row));
            // An unavailable row is not added to the selection, although the open or close toggle
            // below still runs.
            if (resource.getAvailable() != null) {
                selectedResources.add(resource);
            }
            // Check if mapping resource is open
            String openInOrbit = resource.getResourceOpenInOrbit();
            // The open state is a string: "true" closes the resource, any other non-null value
            // opens it, and null does nothing.
            if (openInOrbit != null) {
                if (openInOrbit.equals("true")) {
                    actions.closeMappingResource();
                } else {
                    actions.openMappingResource();
                }
            }
        } else if (isLeftClick &&
                controlCenter.useIndividualMappingResourcesColoring() && table.getSelectedRows().length == 1 && column == MappingResourcesTableModel.INDEX_COLOR) {
            // The colour column, under the same single-row condition, opens a colour chooser for
            // that resource.
            int row = table.rowAtPoint(e.getPoint());
            MappingResource resource = tableModel.getRecord(sortedModel.getUnsortedRowIndex(row));
            if (resource.getAvailable() != null) {
                // Choose color in JColorChooser
                Color color = JColorChooser.showDialog(null, Settings.getLanguage("catalog.tab.choosecolor.resources.title", "Choose Mapping Resources Color"), resource.getColor());
                // JColorChooser.showDialog returns null on cancel, so the colour stays, but the
                // resource is still selected and the table repainted.
                if (color != null) {
                    resource.setColor(color);

                    // Set color to file content
                    String rgb = ColorUtil.getColor(color);
                    // The chosen Color is turned into a string by ColorUtil.getColor and stored
                    // through the extension, the reverse of the conversion made when the resource
                    // was built.
                    this.controlCenter.getExtension().updateColorMappingResource(resource.getCatalogType(), resource.getProjectDeclaration(), rgb);
                }
                // Inside the availability check, so an unavailable row gets neither the chooser
                // nor the selection.
                selectedResources.add(resource);
                table.repaint();
            }
        } else {
            // Get selected resources
            int[] selectedRows = table.getSelectedRows();
            // Every other click collects the JTable's current selection, mapping view rows to
            // model indices.
            for (int i = 0; i < selectedRows.length; i++) {
                int selectRow = selectedRows[i];
                int row = sortedModel.getUnsortedRowIndex(selectRow);
                MappingResource resource = tableModel.getRecord(row);
                // Rows with a null getAvailable() can be highlighted in the table but are left
                // out, so the count label can show fewer than the highlighted rows.
                if (resource.getAvailable() != null) {
                    selectedResources.add(resource);
                }
            }

            // Zoom selected resource in double click
            int clickCount = e.getClickCount();
            // Zooming the map to the resource bounds needs a double click and exactly one
            // available resource in the selection.
            if (clickCount == 2 && selectedResources.size() == 1) {
                MappingResource resource = selectedResources.get(0);
                controlCenter.setMapcanvasWithBounds(resource.getBoundsEnvelope());
            }
        }

        // Refresh panels
        refreshAfterSelection(processMode);
    }

    /**
     * Show the popup menu according to the selected layers
     */
    private void showPopupMenu(Component component, int x, int y) {
        // Process mode blocks only archive, remove and both review items. The other items depend
        // on the selection alone.
        boolean enableMenu = !processMode;
        // While either review runs this is false, so every branch except the null one falls to the
        // last, which disables all items.
        boolean enableFastModeMenu = !reviewImageAction.busy() && !reviewDataAction.busy();

        // With no recorded selection every item is disabled, consolidate included, before the
        // later checks.
        if (selectedResources == null) {
            openItem.setEnabled(false);
            replaceItem.setEnabled(false);
            importProcessItem.setEnabled(false);
            generateDataItem.setEnabled(false);
            editItem.setEnabled(false);
            optimizeImageryItem.setEnabled(false);
            createTemplateItem.setEnabled(false);
            georeferenceItem.setEnabled(false);
            retainAttributesItem.setEnabled(false);
            closeItem.setEnabled(false);
            consolidateItem.setEnabled(false);
            addToDeliveryItem.setEnabled(false);
            removeFromDeliveryItem.setEnabled(false);
            archiveItem.setEnabled(false);
            removeItem.setEnabled(false);
            reviewImageItem.setEnabled(false);
            reviewDataItem.setEnabled(false);
        } else if (enableFastModeMenu && selectedResources.size() == 1) {
            // Single selection: open and replace are mutually exclusive on availability,
            // georeference also needs a point cloud, and removing from delivery is always allowed.
            MappingResource mr = this.selectedResources.get(0);
            boolean isAvailable = mr.isAvailable();
            openItem.setEnabled(isAvailable);
            replaceItem.setEnabled(!isAvailable);
            boolean hasPointCloud = mr.hasPointCloud();
            georeferenceItem.setEnabled(isAvailable && hasPointCloud);
            retainAttributesItem.setEnabled(isAvailable);
            closeItem.setEnabled(isAvailable);
            // Whether the import and process wizard applies is decided by MappingActions, not by
            // availability here.
            boolean canBeImportedProcessed = this.actions.canOpenImportProcessWizard(mr);
            importProcessItem.setEnabled(canBeImportedProcessed);
            generateDataItem.setEnabled(isAvailable);
            editItem.setEnabled(isAvailable);
            optimizeImageryItem.setEnabled(isAvailable);
            createTemplateItem.setEnabled(isAvailable);
            addToDeliveryItem.setEnabled(isAvailable);
            removeFromDeliveryItem.setEnabled(true);

            // Menu with popup enabled
            archiveItem.setEnabled(enableMenu);
            // Archive and remove need only process mode off, while reviews also need the resource
            // to be available.
            removeItem.setEnabled(enableMenu);
            reviewImageItem.setEnabled(enableMenu && isAvailable);
            reviewDataItem.setEnabled(enableMenu && isAvailable);
        } else if (enableFastModeMenu && selectedResources.size() > 1) {
            // Several selected: single-resource actions are off and both delivery items on.
            // Reviews need every selected resource to be available.
            openItem.setEnabled(false);
            replaceItem.setEnabled(false);
            importProcessItem.setEnabled(false);
            generateDataItem.setEnabled(false);
            editItem.setEnabled(false);
            optimizeImageryItem.setEnabled(false);
            createTemplateItem.setEnabled(false);
            georeferenceItem.setEnabled(false);
            retainAttributesItem.setEnabled(false);
            closeItem.setEnabled(false);
            addToDeliveryItem.setEnabled(true);
            removeFromDeliveryItem.setEnabled(true);

            // Menu with popup enabled
            archiveItem.setEnabled(enableMenu);
            removeItem.setEnabled(enableMenu);
            // One unavailable resource in the selection is enough to block both reviews.
            boolean canBeReviewed = true;
            for (int i = 0; i < selectedResources.size(); i++) {
                MappingResource mr = this.selectedResources.get(i);
                if (!mr.isAvailable()) {
                    canBeReviewed = false;
                    break;
                }
            }
            reviewImageItem.setEnabled(enableMenu && canBeReviewed);
            reviewDataItem.setEnabled(enableMenu && canBeReviewed);
        } else {
            // Reached with an empty selection or while a review is busy, and everything except
            // consolidate is disabled here.
            openItem.setEnabled(false);
            replaceItem.setEnabled(false);
            importProcessItem.setEnabled(false);
            generateDataItem.setEnabled(false);
            editItem.setEnabled(false);
            optimizeImageryItem.setEnabled(false);
            createTemplateItem.setEnabled(false);
            georeferenceItem.setEnabled(false);
            retainAttributesItem.setEnabled(false);
            closeItem.setEnabled(false);
            addToDeliveryItem.setEnabled(false);
            removeFromDeliveryItem.setEnabled(false);

            // Menu with popup enabled
            archiveItem.setEnabled(false);
            removeItem.setEnabled(false);
            reviewImageItem.setEnabled(false);
            reviewDataItem.setEnabled(false);
        }

        // Check consolidation
        IConsolidationExtension consolidationExtension = controlCenter.getCatalogExtern().getConsolidationExtension();
        // Consolidation overrides the branches above. It needs a consolidation extension, exactly
        // one selected resource and that resource's canBeConsolidate.
        if (consolidationExtension == null || this.selectedResources == null || this.selectedResources.size() != 1) {
            consolidateItem.setEnabled(false);
        } else {
            MappingResource mr = this.selectedResources.get(0);
            boolean canBeConsolidate = mr.canBeConsolidate();
            consolidateItem.setEnabled(canBeConsolidate);
        }

        // Not a feature extraction product
        boolean aerial = !(controlCenter.getExtension().isFeatureExtractionProduct());

        // Archive option
        if (archivedCheckBox.isSelected()) {
            // In the archived view only archive (labelled unarchive) and remove stay visible,
            // whatever their enabled state.
            openItem.setVisible(false);
            replaceItem.setVisible(false);
            closeItem.setVisible(false);
            importProcessItem.setVisible(false);
            generateDataItem.setVisible(false);
            editItem.setVisible(false);
            optimizeImageryItem.setVisible(false);
            createTemplateItem.setVisible(false);
            georeferenceItem.setVisible(false);
            retainAttributesItem.setVisible(false);
            consolidateItem.setVisible(false);
            addToDeliveryItem.setVisible(false);
            removeFromDeliveryItem.setVisible(false);
            reviewImageItem.setVisible(false);
            reviewDataItem.setVisible(false);
        } else {
            // Set visible according to whether the resource is open or available
            if (selectedResources != null && selectedResources.size() == 1) {
                // The open state is asked of the catalog extern by type and project file, not read
                // from the resource.
                MappingResource mr = this.selectedResources.get(0);
                // When open, only close is visible. When not open, open and replace are shown by
                // availability, just like their enabled state.
                boolean isOpen = controlCenter.getCatalogExtern().isMappingOpen(mr.getCatalogType(), mr.getProjectFile());
                if (isOpen) {
                    openItem.setVisible(false);
                    replaceItem.setVisible(false);
                    closeItem.setVisible(true);
                } else {
                    boolean isAvailable = mr.isAvailable();
                    openItem.setVisible(isAvailable);
                    replaceItem.setVisible(!isAvailable);
                    closeItem.setVisible(false);
                }
            } else {
                // With several or no resources selected, open is visible and close and replace are
                // hidden. Enablement above already disabled open in those cases.
                openItem.setVisible(true);
                replaceItem.setVisible(false);
                closeItem.setVisible(false);
            }
            // aerial is true only when the extension is not a feature extraction product, and it
            // controls generate data, template, georeference, consolidate and the delivery items.
            importProcessItem.setVisible(true);

            generateDataItem.setVisible(aerial);
            editItem.setVisible(true);
            optimizeImageryItem.setVisible(true);
            createTemplateItem.setVisible(aerial);
            georeferenceItem.setVisible(aerial);
            retainAttributesItem.setVisible(true);
            consolidateItem.setVisible(aerial);

            // Delivery items
            if (!aerial) {
                // Delivery items are hidden for feature extraction products and when the catalog
                // has no delivery data type.
                addToDeliveryItem.setVisible(false);
                removeFromDeliveryItem.setVisible(false);
            } else if (!controlCenter.getCatalogExtern().hasDeliveryDataType()) {
                addToDeliveryItem.setVisible(false);
                removeFromDeliveryItem.setVisible(false);
            } else {
                // Delivery
                int selected = 0;
                // An unavailable resource not already delivered counts as both not available and
                // delivered, and a delivered one counts only as delivered.
                int notAvailable = 0;
                int delivered = 0;
                // A null selection leaves all three counts at zero, which shows the add item.
                if (this.selectedResources != null) {
                    for (int i = 0; i < this.selectedResources.size(); i++) {
                        selected++;
                        MappingResource mr = this.selectedResources.get(i);
                        // Delivery is looked up by declaration name.
                        if (controlCenter.getCatalogExtern().isDeliveryMappingResource(mr.getDeclarationName())) {
                            delivered++;
                        } else if (!mr.isAvailable()) {
                            // Example: with one delivered and one unavailable resource selected,
                            // selected is 2, notAvailable 1 and delivered 2, so the remove item
                            // shows. With one more available and undelivered resource, delivered
                            // is 2 of 3, so add shows.
                            notAvailable++;
                            delivered++;
                        }
                    }
                }

                //  Update menu items visibility
                if (selected == 0) {
                    // selected is zero for a null or empty selection.
                    addToDeliveryItem.setVisible(true);
                    removeFromDeliveryItem.setVisible(false);
                } else if (selected == notAvailable) {
                    // Checked before the delivered test because an all-unavailable selection also
                    // makes delivered equal selected. In that case neither item is shown.
                    addToDeliveryItem.setVisible(false);
                    removeFromDeliveryItem.setVisible(false);
                } else if (selected == delivered) {
                    // Every selected resource is delivered or unavailable, with at least one
                    // available, so only removal is offered.
                    addToDeliveryItem.setVisible(false);
                    removeFromDeliveryItem.setVisible(true);
                } else {
                    // At least one selected resource is available and undelivered, so adding is
                    // offered.
                    addToDeliveryItem.setVisible(true);
                    removeFromDeliveryItem.setVisible(false);
                }
            }

            // Reviews
            reviewImageItem.setVisible(true);
            // Both review items are visible outside the archived view. Their enabled state was
            // decided above.
            reviewDataItem.setVisible(true);
        }

        // Show popup
        popupMenu.show(component, x, y);
    }

    //*******************
    // Actions
    //*******************

    public final void changeMappingResource(ProjectDeclaration declaration) {
        // Thin delegates to MappingActions for callers outside the tab.
        this.actions.changeMappingResource(declaration);
    }

    /**
     * The data progress bar is handed over so that setSearchPanel can show it while the review
     * runs.
     */
    public final void reviewDataVolumeMapping() {
        this.actions.reviewDataVolumeMapping(this.dataProgressBar);
    }

    /**
     * The image progress bar is handed over for the same swap in setSearchPanel.
     */
    public final void reviewImageAvailabilityMapping() {
        this.actions.reviewImageAvailabilityMapping(this.imageProgressBar);
    }

    //***************************************************************
    // Interfaces
    //***************************************************************

    @Override
    public final void actionPerformed(ActionEvent ae) {
        // Button refresh
        if (refreshButton == ae.getSource()) {
            // Refresh forces fast mode and re-applies the current type with nothing to select.
            this.fastMode = true;
            applyMappingType(null, false);
            return;
        }

        // Combo Box type
        if (typeComboBox == ae.getSource()) {
            // Skips events fired by selectMappingType, which applies the type itself.
            if (this.updatingTypeCombo) {
                return;
            }
            // A user change of type reloads the table and panels with nothing to select.
            applyMappingType(null, false);
            return;
        }

        // Checkbox list of archived runs
        if (archivedCheckBox == ae.getSource()) {
            // The archive item is relabelled because in the archived view it unarchives. The table
            // is then re-filtered and overlays rebuilt.
            if (archivedCheckBox.isSelected()) {
                archiveItem.setText(Settings.getLanguage("catalog.panel.overview.button.unarchive_run", "Unarchive Resources"));
            } else {
                archiveItem.setText(Settings.getLanguage("catalog.panel.overview.button.archive_run", "Archive Resources"));
            }

            // Reload table
            reloadTable();
            // reloadTable does not rebuild overlays, so it is done here.
            createOverlayObjectList();
            return;
        }

        // Menu Item Open Mapping Resource
        if (openItem == ae.getSource()) {
            // The menu branches each return after one delegated action, so only one handler runs
            // per event.
            this.actions.openMappingResource();
            return;
        }

        // Menu Item Import Process Resource
        if (importProcessItem == ae.getSource()) {
            this.actions.importProcessMappingResource();
            return;
        }

        // Menu Item Replace Mapping Resource
        if (replaceItem == ae.getSource()) {
            // The user picks an .omr file. Any error text returned by MappingActions is shown in a
            // dialog with the same title.
            String title = Settings.getLanguage("catalog.tab.dialog.replace.title", "Replace Mapping Resource");

            // Choose orbit Mapping Resource file
            String filePath = FileSelection.selectReadFile(title, null, null, new String[]{"omr"}, new String[]{"Orbit Mapping Resource"});

            // Replace
            String errorMessage = this.actions.replaceMappingResource(filePath);
            // A null result means the replacement reported no error and no dialog is shown.
            if (errorMessage != null) {
                MessageDialog.showErrorDialog(null, errorMessage, title);
            }
            return;
        }

        // Menu Item Generate Data Mapping Resource
        if (generateDataItem == ae.getSource()) {
            this.actions.generateDataMappingResource();
            return;
        }

        // Menu Item Edit Mapping Resource
        if (editItem == ae.getSource()) {
            this.actions.editMappingResource();
            return;
        }

        // Menu Item Optimize Imagery Mapping Resource
        if (optimizeImageryItem == ae.getSource()) {
            this.actions.optimizeImageryMappingResource();
            return;
        }

        // Menu Item Template Mapping Resource
        if (createTemplateItem == ae.getSource()) {
            this.actions.createTemplateMappingResource();
            return;
        }

        // Menu Item Georeferent Mapping Resource
        if (georeferenceItem == ae.getSource()) {
            this.actions.navigateToGeoreferencePointCloudSidebarMappingResource();
            return;
        }

        // Menu Item Retain Orbit Attributes
        if (retainAttributesItem == ae.getSource()) {
            this.actions.retainOrbitAttributesMappingResource();
            return;
        }

        // Menu Item Close Mapping Resource
        if (closeItem == ae.getSource()) {
            this.actions.closeMappingResource();
            return;
        }

        // Menu Item Consolidate Mapping Resource
        if (consolidateItem == ae.getSource()) {
            this.actions.consolidateMappingResource();
            return;
        }

        // Menu Item Archive Mapping Resources
        if (archiveItem == ae.getSource()) {
            this.actions.archiveList();
            return;
        }

        // Menu Item Add to Delivery Mapping Resources
        if (addToDeliveryItem == ae.getSource()) {
            this.actions.addToDelivery();
            return;
        }

        // Menu Item Remove from delivery Resources
        if (removeFromDeliveryItem == ae.getSource()) {
            this.actions.removeToDelivery();
            return;
        }

        // Menu Item Remove Mapping Resources
        if (removeItem == ae.getSource()) {
            this.actions.removeMappingResources();
            return;
        }

        // Menu Item Calculate Mapping Resources
        if (reviewImageItem == ae.getSource()) {
            // Reviews are started on the tab's own action objects, not through MappingActions.
            reviewImageAction.startReview();
            return;
        }

        // Menu Item ReviewData Mapping Resources
        if (reviewDataItem == ae.getSource()) {
            // Last branch, so it has no return after it.
            reviewDataAction.startReview();
        }
    }

    /**
     * Unused. Selection is read on key release, after the JTable has handled the key press.
     */
    @Override
    public final void keyPressed(KeyEvent ke) {
    }

    /**
     * On the table, arrow keys, Enter and A rebuild the selection from the JTable, so keyboard
     * moves and select-all update panels. Other keys on the table are ignored.
     */
    @Override
    public final void keyReleased(KeyEvent ke) {
        // Up, down, enter and A
        if (ke.getSource() == table) {
            // VK_A matches whatever modifiers are held, so a plain A release also triggers a
            // refresh.
            int keyCode = ke.getKeyCode();
            if (keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_ENTER || keyCode == KeyEvent.VK_A) {
                // Get selected resources
                selectedResources = new ArrayList<MappingResource>();
                // Same rule as mouse selection: view rows go to model indices, and rows with a
                // null getAvailable() are left out.
                int[] selectedRows = table.getSelectedRows();
                for (int i = 0; i < selectedRows.length; i++) {
                    int selectedRow = selectedRows[i];
                    int row = sortedModel.getUnsortedRowIndex(selectedRow);
                    MappingResource resource = tableModel.getRecord(row);
                    if (resource.getAvailable() != null) {
                        selectedResources.add(resource);
                    }
                }

                // Refresh panels
                refreshAfterSelection(false);
                // Keyboard selection refreshes panels and count but never rebuilds overlays, even
                // in process mode.
                return;
            }
            // The table branch returns here so the search branch below is never tested for table
            // events.
            return;
        }

        // Search
        if (ke.getSource() == searchField) {
            // Reload table
            reloadTable();
            // Every key release in the search field re-filters the table and rebuilds overlays,
            // including keys that do not change the text.
            createOverlayObjectList();
        }
    }

    /**
     * Unused, as only key releases are handled.
     */
    @Override
    public final void keyTyped(KeyEvent ke) {
    }

    @Override
    public final void mouseClicked(MouseEvent e) {
        // Clicks are ignored while the table is disabled during reloads and reviews.
        if (e.getSource() == table) {
            if (!table.isEnabled()) {
                return;
            }
            // A right click shows the popup for whatever mousePressed left selected.
            if (SwingUtilities.isRightMouseButton(e)) {
                // Show popup menu
                showPopupMenu(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    /**
     * Unused mouse callbacks, required by MouseListener.
     */
    @Override
    public final void mouseEntered(MouseEvent e) {
    }

    @Override
    public final void mouseExited(MouseEvent e) {
    }

    /**
     * On a right press outside the current selection, only the pressed row is selected and the
     * recorded selection rebuilt. A right press inside a multi-row selection keeps it, so the
     * popup acts on all of them.
     */
    @Override
    public final void mousePressed(MouseEvent e) {
        // Presses are ignored while the table is disabled.
        if (e.getSource() == table) {
            if (!table.isEnabled()) {
                return;
            }
            // Left presses are left to the JTable. This tab reads the result on release.
            if (SwingUtilities.isRightMouseButton(e)) {
                // Detect right selection
                boolean changedSelection = true;

                // Get row from pixel point
                int row = table.rowAtPoint(e.getPoint());

                // Get selected rows in table
                int[] selectedRows = table.getSelectedRows();
                // changedSelection ends false when the pressed row is already one of the selected
                // rows.
                for (int i = 0; i < selectedRows.length; i++) {
                    if (row == selectedRows[i]) {
                        changedSelection = false;
                        break;
                    }
                }

                // Returning here keeps the existing selection for the popup that follows.
                if (!changedSelection) {
                    return;
                }

                // Select only the clicked row
                table.setRowSelectionInterval(row, row);

                // Get selected resources
                handleTableClick(e, false);
            }
        }
    }

    /**
     * Selection is read on release so that the JTable's own handling of the press has already
     * updated the rows.
     */
    @Override
    public final void mouseReleased(MouseEvent e) {
        // Releases are ignored while the table is disabled.
        if (e.getSource() == table) {
            if (!table.isEnabled()) {
                return;
            }
            // A right release shows the popup, and a left release rebuilds the selection and may
            // toggle open state, change colour or zoom.
            if (SwingUtilities.isRightMouseButton(e)) {
                showPopupMenu(e.getComponent(), e.getX(), e.getY());
            } else if (SwingUtilities.isLeftMouseButton(e)) {
                // Passing true lets the open and colour column shortcuts in handleTableClick
                // apply.
                handleTableClick(e, true);
            }
        }
    }

    //***************************************************************
    // Interfaces
    //***************************************************************

    public final void afterSort(int col) {
        // After a sort the view order differs, so the selection is dropped and panels and count
        // are refreshed for an empty selection.
        clearSelection();
        repaintTable();
        refreshAfterSelection(false);
    }

    /**
     * Nothing needs doing before a sort.
     */
    public final void beforeSort(int col) {
    }

    /**
     * A header click is treated like a sort: selection dropped, table repainted, panels refreshed.
     */
    public final void afterOneClickOnHeaderColumn(int col) {
        clearSelection();
        repaintTable();
        refreshAfterSelection(false);
    }

    //***************************************************************
    // Interface Clear Search Listener
    //***************************************************************

    public final void clearSearch(JTextComponent searchField) {
        // Reacts only to this tab's own search field. Emptying it shows every resource allowed by
        // the other filters and rebuilds overlays.
        if (searchField == this.searchField) {
            // Clear search field
            this.searchField.setText("");

            // Reload table
            reloadTable();
            // As with typed searches, overlays are rebuilt after the re-filter because reloadTable
            // does not rebuild them.
            createOverlayObjectList();
        }
    }
}
