/*
 * Drives one catalog tab that lists run groups, runs or resources in three Swing tables. The
 * tables are fed from in-memory lists loaded from the catalog extension and filtered by an archive
 * checkbox and the search text. The control center's table type decides which table, archive
 * checkbox and popup menu are active, and layout, count label, menu state and popups all branch on
 * it. A table selection is held in the selectedRunGroups, selectedRuns and selectedResources lists
 * and mirrored into overlay objects of the 2D, 3D or GL overlay for the active view, after which
 * control panels and map canvas are refreshed. Listener-driven refresh methods merge changed
 * declarations into the lists, rebuild the tables, then reset menus and selection, while menu
 * actions forward to the control center, catalog extern and extension.
 */
package com.torvibex.app.ext.catalog2.control;

import com.torvibex.app.ext.catalog2.CatalogExtension;
import com.torvibex.app.ext.catalog2.CatalogExtern;
import com.torvibex.app.ext.catalog2.CatalogTypes;
import com.torvibex.app.ext.catalog2.mapping.model.MappingRunData;
import com.torvibex.app.ext.catalog2.mapping.model.MappingRunGroupData;
import com.torvibex.app.ext.catalog2.mapping.model.MappingRunGroupsCellRenderer;
import com.torvibex.app.ext.catalog2.mapping.model.MappingRunGroupsTableModel;
import com.torvibex.app.ext.catalog2.mapping.model.MappingRunsCellRenderer;
import com.torvibex.app.ext.catalog2.mapping.model.MappingRunsTableModel;
import com.torvibex.app.ext.catalog2.mapping.server.ContentMappingRunGroupObject;
import com.torvibex.app.ext.catalog2.mapping.server.ContentMappingRunObject;
import com.torvibex.app.ext.catalog2.model.CatalogTypeViewer;
import com.torvibex.app.ext.catalog2.overlay.MapOverlayObject;
import com.torvibex.app.ext.catalog2.overlay.Mapcanvas2DLabelOverlay;
import com.torvibex.app.ext.catalog2.overlay.Mapcanvas2DOverlay;
import com.torvibex.app.ext.catalog2.overlay.Mapcanvas3DLabelOverlay;
import com.torvibex.app.ext.catalog2.overlay.Mapcanvas3DOverlay;
import com.torvibex.app.ext.catalog2.overlay.MapcanvasGLLabelOverlay;
import com.torvibex.app.ext.catalog2.overlay.MapcanvasGLOverlay;
import com.torvibex.app.ext.catalog2.process.ProcessFastMode;
import com.torvibex.app.ext.catalog2.process.ReviewDataAction;
import com.torvibex.app.ext.catalog2.process.ReviewImageAvailabilityAction;
import com.torvibex.app.ext.catalog2.resources.model.ResourceData;
import com.torvibex.app.ext.catalog2.resources.model.ResourcesCellRenderer;
import com.torvibex.app.ext.catalog2.resources.model.ResourcesTableModel;
import com.torvibex.app.ext.catalog2.resources.server.ContentResourceObject;
import com.torvibex.app.ext.consolidation.consolidation.ConsolidationCheck;
import com.torvibex.app.ext.consolidation.publics.IConsolidationExtension;
import com.torvibex.app.ext.mapping.logging.AddLogObject;
import com.torvibex.app.ext.mapping.logging.ConsolidatedLogObject;
import com.torvibex.app.ext.mapping.logging.DeliveryLogObject;
import com.torvibex.app.ext.mapping.logging.ExportLogObject;
import com.torvibex.app.ext.mapping.logging.ImportLogObject;
import com.torvibex.app.ext.mapping.logging.InProcessLogObject;
import com.torvibex.app.ext.mapping.logging.LogObject;
import com.torvibex.app.ext.mapping.logging.ProcessedLogObject;
import com.torvibex.app.ext.mapping.metadata.MetaDataStatussen;
import com.torvibex.app.ext.mapping.util.CreateGeoreferenceFile;
import com.torvibex.app.ext.mapping.util.StatusUtil;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectChecks;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.ocr.OCRUtil;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.tool.Components;
import com.torvibex.tool.Dates;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.tablemodel.SortedTableModel;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * The class is its own listener for sort events, buttons, checkboxes, menu items, keys and mouse
 * events on all three tables. Each handler therefore tells sources apart by comparing the event
 * source against the fields by identity, and an event from a component not matched by any branch
 * is simply ignored.
 */
public final class CatalogTab implements SortedTableModel.SortListener, ActionListener, KeyListener, MouseListener {
    /**
     * Day-precision format used by setRunGroupDates both to turn collection dates into stored
     * strings and to parse those strings back for comparison. It is static, so every tab instance
     * uses the same formatter object.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    // BASIC DATA
    private ControlCenter controlCenter;
    /**
     * Supplies the catalog type string and the panorama viewer; a null viewer makes the change
     * methods skip their work and makes updateMenuEnabled disable most run and group items.
     */
    private CatalogTypeViewer catalogTypeViewer;
    private JPanel mainPanel;
    /**
     * Only overlays whose viewer component exists in the control center are built in the
     * constructor, so any of these six may stay null. The per-view dispatch methods further down
     * call the overlay of the active view without a null check, so that view's overlay is expected
     * to exist.
     */
    private Mapcanvas2DOverlay mapCanvas2DOverlay;
    private Mapcanvas3DOverlay mapCanvas3DOverlay;
    private MapcanvasGLOverlay mapCanvasGLOverlay;
    private Mapcanvas2DLabelOverlay mapCanvas2DLabelOverlay;
    private Mapcanvas3DLabelOverlay mapCanvas3DLabelOverlay;
    private MapcanvasGLLabelOverlay mapCanvasGLLabelOverlay;

    // COMPONENTS
    private JTextField searchField;
    /**
     * Holds exactly one child at a time: the search field, or one of the two progress bars while a
     * review action is busy, swapped by setSearchPanel.
     */
    private JPanel searchPanel;
    /**
     * Shows "selected / total" for the active table. The "1 / 10" text set in the constructor is
     * only a starting text and is replaced on the first updateCountLabel call.
     */
    private JLabel pageLabel;
    private JButton refreshButton;
    /**
     * Chooses between the run-group table and the run table for mapping catalogs; setTableType
     * reads it, and the resource layout never shows it.
     */
    private JCheckBox showRunGroupsCheckBox;
    /**
     * Each archive checkbox makes its table's filter exclusive: when checked only archived records
     * pass, when clear only non-archived records pass, so no state shows both at once.
     */
    private JCheckBox archivedRunsCheckBox;
    private JCheckBox archivedRunGroupsCheckBox;
    private JCheckBox archivedResourcesCheckBox;
    /**
     * Menu items come in run and run-group pairs where an action applies to both tables; for
     * delivery and archive both items of a pair lead to the same control-center call in
     * actionPerformed.
     */
    private JMenuItem addDeliveryRunItem;
    private JMenuItem addDeliveryRunGroupItem;
    private JMenuItem removeDeliveryRunItem;
    private JMenuItem removeDeliveryRunGroupItem;
    private JMenuItem clearDeliveryRunItem;
    private JMenuItem clearDeliveryRunGroupItem;
    private JMenuItem archiveRunItem;
    private JMenuItem archiveRunGroupItem;
    private JMenuItem openRunItem;
    private JMenuItem openRunGroupItem;
    private JMenuItem editRunItem;
    private JMenuItem editRunGroupItem;
    private JMenuItem optimizeImageryItem;
    private JMenuItem georeferenceRunItem;
    private JMenuItem retainAttributesItem;
    private JMenuItem closeRunItem;
    private JMenuItem closeRunGroupItem;
    private JMenuItem consolidateRunItem;
    private JMenuItem showAllRunsItem;
    private JMenuItem createRunGroupItem;
    private JMenuItem removeRunItem;
    private JMenuItem removeRunGroupItem;
    private JMenuItem reviewImageItem;
    private JMenuItem reviewDataItem;
    private JMenuItem copyRunsItem;
    private JMenuItem pasteRunsItem;
    private JMenuItem openResourceItem;
    private JMenuItem closeResourceItem;
    private JMenuItem optimizeResourceItem;
    private JMenuItem convertResourceItem;
    private JMenuItem archiveResourceItem;
    private JMenuItem removeResourceItem;
    private JMenuItem reviewResourceDataItem;


    // TABLES
    private JTable runGroupsTable;
    private JScrollPane runGroupsScrollPane;
    private MappingRunGroupsTableModel runGroupsTableModel;
    /**
     * Wraps the plain model for sorting. Row numbers coming from the table are mapped through
     * getUnsortedRowIndex before a record is read from the plain model, so a sorted view still
     * resolves to the right record.
     */
    private SortedTableModel runGroupsSortedModel;
    /**
     * Full, unfiltered list from the catalog; the table model holds only the subset passing
     * showMappingRunGroupData. Merge methods assign a new list to this field rather than editing
     * it.
     */
    private ArrayList<MappingRunGroupData> runGroupDataList;
    /**
     * Set once switchType has filled this table the first time. Nothing in this class sets it back
     * to false, so later switches skip that first fill and rely on the setTab(null) call at the
     * end of switchType.
     */
    private boolean runGroupsLoaded;

    private JTable runsTable;
    private JScrollPane runsScrollPane;
    private MappingRunsTableModel runsTableModel;
    private SortedTableModel runsSortedModel;
    private ArrayList<MappingRunData> runDataList;
    private boolean runsLoaded;

    private JTable resourcesTable;
    private JScrollPane resourcesScrollPane;
    private ResourcesTableModel resourcesTableModel;
    private SortedTableModel resourcesSortedModel;
    private ArrayList<ResourceData> resourceDataList;
    private boolean resourcesLoaded;


    // POPUP MENUS
    private JPopupMenu runsPopupMenu;
    private JPopupMenu runGroupsPopupMenu;
    private JPopupMenu resourcesPopupMenu;

    // PROGRESS BARS
    private ToolProgressBar imageProgressBar;
    /**
     * Shown in place of the search field while the data review runs; its monitor is handed to
     * ProjectChecks.saveInfoConfiguration for each project in reviewDataVolumeMapping.
     */
    private ToolProgressBar dataProgressBar;

    // ACTIONS
    private ReviewImageAvailabilityAction imageAvailabilityAction;
    /**
     * While either action reports busy, updateMenuEnabled disables the run actions and
     * setSearchPanel shows the matching progress bar instead of the search field.
     */
    private ReviewDataAction reviewDataAction;

    // SELECTIONS
    private ArrayList<MappingRunGroupData> selectedRunGroups;
    /**
     * A null list means nothing has been selected since the last reset. An empty list arises when
     * every chosen row still has null availability. updateMenuEnabled disables the same items for
     * both cases.
     */
    private ArrayList<MappingRunData> selectedRuns;
    private ArrayList<ResourceData> selectedResources;
    /**
     * Run names captured by the copy item and read by the paste item. Paste never clears it, so
     * the same names can be pasted into several groups until the next copy replaces them.
     */
    private ArrayList<String> pasteRunNames;

    // SELECTED OVERLAY OBJECTS
    private ArrayList<MapOverlayObject> selectedOverlayObjects;


    // OTHERS
    private int savedResourceRowIndex;
    /**
     * Starts true and is handed to every data object built by the create methods. When true,
     * switchType launches ProcessFastMode, and createRunData skips building a ConsolidationCheck.
     */
    private boolean fastMode;



    /**
     * Builds every component up front whatever the table type, leaving updateLayout to choose what
     * is placed. The steps are ordered because setSearchPanel near the end asks both review
     * actions whether they are busy, and the overlays receive this tab only after its tables and
     * models exist.
     */
    public CatalogTab(ControlCenter controlCenter, CatalogTypeViewer catalogTypeViewer) {
        this.controlCenter = controlCenter;
        this.catalogTypeViewer = catalogTypeViewer;

        this.fastMode = true;

        this.runDataList = new ArrayList<>();
        this.runGroupDataList = new ArrayList<>();
        this.pasteRunNames = new ArrayList<>();
        this.resourceDataList = new ArrayList<>();

        // init
        boolean isImportUpload = this.controlCenter.isImportUpload();

        // 1. PROGRESS BARS
        imageProgressBar = new ToolProgressBar();
        // Both progress bars get a fixed 250 by 22 pixel preferred size before either is ever
        // placed into the search panel.
        Components.setPreferredWidth(imageProgressBar.getComponent(), 250);
        Components.setPreferredHeight(imageProgressBar.getComponent(), 22);

        dataProgressBar = new ToolProgressBar();
        Components.setPreferredWidth(dataProgressBar.getComponent(), 250);
        Components.setPreferredHeight(dataProgressBar.getComponent(), 22);


        // 2. COMPONENTS
        this.searchField = OrbitComponents.createSearchTextFieldBig();
        // The search field's key listener is this tab; pressing Enter in it reapplies the filters
        // through keyPressed.
        Components.setPreferredHeight(this.searchField, 27);
        this.searchField.addKeyListener(this);

        this.searchPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        this.pageLabel = OrbitComponents.createLabel("1 / 10");

        // The refresh button reports to actionPerformed, which forces fast mode on and calls
        // switchType; enabledRefreshButton keeps it disabled while an archive list is shown.
        this.refreshButton = OrbitLookAndFeel.createButtonRefresh(
                this,
                Settings.getLanguage("catalog.tab.button.refresh.tooltip", "Refresh the Catalog"));

        this.showRunGroupsCheckBox = OrbitComponents.createCheckBox(
                Settings.getLanguage("catalog.tab.checkbox.show.run_groups", "Show Groups of Runs"));
        this.showRunGroupsCheckBox.addActionListener(this);

        this.archivedRunGroupsCheckBox = OrbitComponents.createCheckBox(
                Settings.getLanguage("catalog.tab.checkbox.archived.run_groups", "Archived Groups of Runs"));
        this.archivedRunGroupsCheckBox.addActionListener(this);
        // A 30-pixel left border indents each archive checkbox inside the east panel next to the
        // count label.
        this.archivedRunGroupsCheckBox.setBorder(
                new EmptyBorder(0, 30, 0, 0));

        this.archivedRunsCheckBox = OrbitComponents.createCheckBox(
                Settings.getLanguage("catalog.tab.checkbox.archived.runs", "Archived Mapping Resources"));
        this.archivedRunsCheckBox.addActionListener(this);
        this.archivedRunsCheckBox.setBorder(
                new EmptyBorder(0, 30, 0, 0));

        this.archivedResourcesCheckBox = OrbitComponents.createCheckBox(
                Settings.getLanguage("catalog.tab.checkbox.archived.resources", "Archived Resources"));
        this.archivedResourcesCheckBox.addActionListener(this);
        this.archivedResourcesCheckBox.setBorder(
                new EmptyBorder(0, 30, 0, 0));

        // Shared by all three layouts; updateLayout empties it and refills it with the count
        // label, the active table's archive checkbox and the refresh button.
        this.eastPanel = OrbitComponents.createPanel(new HorizontalLayout());


        // 3. POPUP MENU ITEMS
        // 3.1 Run Group
        this.openRunGroupItem = OrbitComponents.createMenuItem(
                Settings.getLanguage("catalog.tab.button.open_run_group", "Open Group of Runs"));
        // Every menu item reports to actionPerformed, which compares the event source against each
        // field in turn and returns after the first match.
        this.openRunGroupItem.addActionListener(this);

        this.openRunItem = OrbitComponents.createMenuItem(
                Settings.getLanguage("catalog.tab.button.open_run", "Open Mapping Resource"));
        this.openRunItem.addActionListener(this);

        this.editRunGroupItem = OrbitComponents.createMenuItem(
                Settings.getLanguage("catalog.tab.button.edit_run_group", "Edit Group of Runs"));
        this.editRunGroupItem.addActionListener(this);

        this.editRunItem = OrbitComponents.createMenuItem(
                Settings.getLanguage("catalog.tab.button.edit_run", "Edit Mapping Resource"));
        this.editRunItem.addActionListener(this);

        this.optimizeImageryItem = OrbitComponents.createMenuItem(
                Settings.getLanguage("catalog.tab.button.optimize_imagery_run", "Optimize Imagery"));
        this.optimizeImageryItem.addActionListener(this);

        // Georeference and retain-attributes items are always created but added to the runs menu
        // only outside the simplified application; updateMenuEnabled still sets their enabled
        // state in both cases.
        this.georeferenceRunItem = OrbitComponents.createMenuItem(
                Settings.getLanguage("catalog.tab.button.georeference_run", "Georeference Mapping Resource"));
        this.georeferenceRunItem.addActionListener(this);

        this.retainAttributesItem = OrbitComponents.createMenuItem(
                Settings.getLanguage("catalog.tab.button.retain_attributes_run", "Retain Orbit Attributes"));
        this.retainAttributesItem.addActionListener(this);

        this.closeRunGroupItem = OrbitComponents.createMenuItem(
                Settings.getLanguage("catalog.tab.button.close_run_group", "Close Group of Runs"));
        this.closeRunGroupItem.addActionListener(this);

        this.closeRunItem = OrbitComponents.createMenuItem(
                Settings.getLanguage("catalog.tab.button.close_run", "Close Mapping Resource"));
        this.closeRunItem.addActionListener(this);

        this.consolidateRunItem = OrbitComponents.createMenuItem(
                Settings.getLanguage("catalog.tab.button.consolidate_run", "Consolidate Mapping Resource"));
        this.consolidateRunItem.addActionListener(this);

        this.showAllRunsItem = OrbitComponents.createMenuItem(
                Settings.getLanguage("catalog.tab.button.show_all_runs_of_run_group", "Show all Mapping Resources of Group of Runs"));
        this.showAllRunsItem.addActionListener(this);

        this.createRunGroupItem = OrbitComponents.createMenuItem(
                Settings.getLanguage("catalog.tab.button.create_new_run_group_from_runs", "Create new Group of Runs from selected Mapping Resources"));
        this.createRunGroupItem.addActionListener(this);

        this.archiveRunItem = OrbitComponents.createMenuItem(
                Settings.getLanguage("catalog.tab.button.archive_run", "Archive Mapping Resources"));
        this.archiveRunItem.addActionListener(this);

        this.archiveRunGroupItem = OrbitComponents.createMenuItem(
                Settings.getLanguage("catalog.tab.button.archive_run_groups", "Archive Groups of Runs"));
        this.archiveRunGroupItem.addActionListener(this);

        this.addDeliveryRunItem = OrbitComponents.createMenuItem(
                Settings.getLanguage("catalog.tab.button.add_delivery_run", "Add to delivery"));
        this.addDeliveryRunItem.addActionListener(this);

        // The run-group delivery items carry their own language keys but, like the run items, lead
        // to addToDelivery, removeToDelivery and clearDeliveryLists on the control center.
        this.addDeliveryRunGroupItem = OrbitComponents.createMenuItem(
                Settings.getLanguage("catalog.tab.button.add_delivery_run_group", "Add to delivery"));
        this.addDeliveryRunGroupItem.addActionListener(this);

        this.removeDeliveryRunItem = OrbitComponents.createMenuItem(
                Settings.getLanguage("catalog.tab.button.remove_delivery_run", "Remove from delivery"));
        this.removeDeliveryRunItem.addActionListener(this);

        this.removeDeliveryRunGroupItem = OrbitComponents.createMenuItem(
                Settings.getLanguage("catalog.tab.button.remove_delivery_run_group", "Remove from delivery"));
        this.removeDeliveryRunGroupItem.addActionListener(this);

        this.clearDeliveryRunItem = OrbitComponents.createMenuItem(
                Settings.getLanguage("catalog.tab.button.clear_delivery_run", "Clear list in delivery"));
        this.clearDeliveryRunItem.addActionListener(this);

        this.clearDeliveryRunGroupItem = OrbitComponents.createMenuItem(
                Settings.getLanguage("catalog.tab.button.clear_delivery_run_group", "Clear list in delivery"));
        this.clearDeliveryRunGroupItem.addActionListener(this);

        this.removeRunItem = OrbitComponents.createMenuItem(
                Settings.getLanguage("catalog.tab.button.remove_run", "Remove Mapping Resources"));
        this.removeRunItem.addActionListener(this);

        this.removeRunGroupItem = OrbitComponents.createMenuItem(
                Settings.getLanguage("catalog.tab.button.remove_run_groups", "Remove Groups of Runs"));
        this.removeRunGroupItem.addActionListener(this);

        this.reviewImageItem = OrbitComponents.createMenuItem(
                Settings.getLanguage("catalog.tab.button.calculate_image", "Review Image Availability"));
        this.reviewImageItem.addActionListener(this);

        // The run and resource review items share one language key. The run item starts
        // ReviewDataAction, while the resource item asks the control center to update the selected
        // resources.
        this.reviewDataItem = OrbitComponents.createMenuItem(
                Settings.getLanguage("catalog.tab.button.recalculate", "Review Data for 3DM Viewer"));
        this.reviewDataItem.addActionListener(this);

        this.copyRunsItem = OrbitComponents.createMenuItem(
                Settings.getLanguage("catalog.tab.button.copy", "Copy Mapping Resources to Group of Runs"));
        this.copyRunsItem.addActionListener(this);

        // Its text gains a count suffix once runs are copied; copying three runs makes the label
        // end in " (3)".
        this.pasteRunsItem = OrbitComponents.createMenuItem(
                Settings.getLanguage("catalog.tab.button.paste", "Paste Mapping Resources to Group of Runs"));
        this.pasteRunsItem.addActionListener(this);


        // 3.2 Resource
        this.openResourceItem = OrbitComponents.createMenuItem(
                Settings.getLanguage("catalog.tab.button.open_resource", "Open Resource"));
        this.openResourceItem.addActionListener(this);

        this.closeResourceItem = OrbitComponents.createMenuItem(
                Settings.getLanguage("catalog.tab.button.close_resource", "Close Resource"));
        this.closeResourceItem.addActionListener(this);

        this.optimizeResourceItem = OrbitComponents.createMenuItem(
                Settings.getLanguage("catalog.tab.button.optimize_resource", "Optimize Resource"));
        this.optimizeResourceItem.addActionListener(this);

        this.convertResourceItem = OrbitComponents.createMenuItem(
                Settings.getLanguage("catalog.tab.button.convert_resource", "Convert Resource"));
        this.convertResourceItem.addActionListener(this);

        this.archiveResourceItem = OrbitComponents.createMenuItem(
                Settings.getLanguage("catalog.tab.button.archive_resource", "Archive Resources"));
        this.archiveResourceItem.addActionListener(this);

        this.removeResourceItem = OrbitComponents.createMenuItem(
                Settings.getLanguage("catalog.tab.button.remove_from_catalog", "Remove from Catalog"));
        this.removeResourceItem.addActionListener(this);

        this.reviewResourceDataItem = OrbitComponents.createMenuItem(
                Settings.getLanguage("catalog.tab.button.recalculate", "Review Data for 3DM Viewer"));
        this.reviewResourceDataItem.addActionListener(this);
        
        // 4. TABLES
        // 4.1 Run Groups
        this.runGroupsTableModel = new MappingRunGroupsTableModel();
        // Each table is wired the same way: the plain model is wrapped by a SortedTableModel that
        // knows its table and reports sorts back here. Column reordering is off, so view column
        // indices from columnAtPoint stay equal to constants such as INDEX_COLOR used in
        // mouseReleased.
        this.runGroupsSortedModel = new SortedTableModel(this.runGroupsTableModel);
        this.runGroupsTable = OrbitComponents.createTable();
        this.runGroupsTable.setModel(this.runGroupsSortedModel);
        this.runGroupsSortedModel.setTable(this.runGroupsTable);
        this.runGroupsSortedModel.addSortListener(this);
        this.runGroupsTable.getTableHeader().setReorderingAllowed(false);
        // The auto-created row sorter is what makes getRowSorter non-null, which selectRowsInTable
        // relies on when it clears the sort keys.
        this.runGroupsTable.setAutoCreateRowSorter(true);
        this.runGroupsTable.addMouseListener(this);
        this.runGroupsTable.addKeyListener(this);
        this.runGroupsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        MappingRunGroupsCellRenderer mappingRunGroupsCellRenderer = new MappingRunGroupsCellRenderer(this, this.runGroupsSortedModel);
        this.runGroupsTable.setDefaultRenderer(Object.class, mappingRunGroupsCellRenderer);
        // Widths are applied once here; selectRowsInTable applies them again after each structure
        // change, because Swing recreates the columns from the model then.
        this.runGroupsTableModel.setWidthTable(this.runGroupsTable);
        this.runGroupsScrollPane = OrbitComponents.createScrollPane(runGroupsTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);


        // In import-upload mode the run-group menu stays empty, since every item is added only
        // outside that mode.
        this.runGroupsPopupMenu = OrbitComponents.createPopupMenu();

        if (!isImportUpload) {
            this.runGroupsPopupMenu.add(this.openRunGroupItem);
            this.runGroupsPopupMenu.add(this.closeRunGroupItem);
            this.runGroupsPopupMenu.add(this.editRunGroupItem);
            this.runGroupsPopupMenu.add(this.pasteRunsItem);
            this.runGroupsPopupMenu.add(this.showAllRunsItem);
            this.runGroupsPopupMenu.add(this.addDeliveryRunGroupItem);
            this.runGroupsPopupMenu.add(this.removeDeliveryRunGroupItem);
            this.runGroupsPopupMenu.add(this.archiveRunGroupItem);
            this.runGroupsPopupMenu.add(this.removeRunGroupItem);
        }


        // 4.2 Runs
        this.runsTableModel = new MappingRunsTableModel();
        this.runsSortedModel = new SortedTableModel(this.runsTableModel);
        this.runsTable = OrbitComponents.createTable();
        this.runsTable.setModel(this.runsSortedModel);
        this.runsSortedModel.setTable(this.runsTable);
        this.runsSortedModel.addSortListener(this);
        this.runsTable.getTableHeader().setReorderingAllowed(false);
        this.runsTable.setAutoCreateRowSorter(true);
        this.runsTable.addMouseListener(this);
        this.runsTable.addKeyListener(this);
        this.runsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        MappingRunsCellRenderer mappingRunsCellRenderer = new MappingRunsCellRenderer(this, this.runsSortedModel);
        this.runsTable.setDefaultRenderer(Object.class, mappingRunsCellRenderer);
        this.runsTableModel.setWidthTable(this.runsTable);
        this.runsScrollPane = OrbitComponents.createScrollPane(runsTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        this.runsPopupMenu = OrbitComponents.createPopupMenu();

        // Open, close, edit, optimize, archive, remove and the two review items are always in the
        // runs menu. Georeference and retain-attributes depend on the simplified application, and
        // consolidation, delivery, group creation and copy on import-upload mode.
        this.runsPopupMenu.add(this.openRunItem);
        this.runsPopupMenu.add(this.closeRunItem);
        this.runsPopupMenu.add(this.editRunItem);
        this.runsPopupMenu.add(this.optimizeImageryItem);
    
        if(!Start.isSimplifiedApplication()) {
            this.runsPopupMenu.add(this.georeferenceRunItem);
            this.runsPopupMenu.add(this.retainAttributesItem);
        }
        
        if (!isImportUpload) {
            this.runsPopupMenu.add(this.consolidateRunItem);
            this.runsPopupMenu.add(this.addDeliveryRunItem);
            this.runsPopupMenu.add(this.removeDeliveryRunItem);
        }

        this.runsPopupMenu.add(this.archiveRunItem);
        this.runsPopupMenu.add(this.removeRunItem);

        if (!isImportUpload) {
            this.runsPopupMenu.add(this.createRunGroupItem);
            this.runsPopupMenu.add(this.copyRunsItem);
        }

        this.runsPopupMenu.add(this.reviewImageItem);
        this.runsPopupMenu.add(this.reviewDataItem);




        // 4.3 Resources
        this.resourcesTableModel = new ResourcesTableModel();
        this.resourcesSortedModel = new SortedTableModel(this.resourcesTableModel);
        this.resourcesTable = OrbitComponents.createTable();
        this.resourcesTable.setModel(this.resourcesSortedModel);
        this.resourcesSortedModel.setTable(this.resourcesTable);
        this.resourcesSortedModel.addSortListener(this);
        this.resourcesTable.getTableHeader().setReorderingAllowed(false);
        this.resourcesTable.setAutoCreateRowSorter(true);
        this.resourcesTable.addMouseListener(this);
        this.resourcesTable.addKeyListener(this);
        this.resourcesTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        ResourcesCellRenderer resourcesCellRenderer = new ResourcesCellRenderer(this, this.resourcesSortedModel);
        this.resourcesTable.setDefaultRenderer(Object.class, resourcesCellRenderer);
        this.resourcesTableModel.setWidthTable(this.resourcesTable);
        this.resourcesScrollPane = OrbitComponents.createScrollPane(resourcesTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);


        this.resourcesPopupMenu = OrbitComponents.createPopupMenu();

        // All resource items are always added except convert, which the simplified application
        // leaves out.
        this.resourcesPopupMenu.add(this.openResourceItem);
        this.resourcesPopupMenu.add(this.closeResourceItem);
        this.resourcesPopupMenu.add(this.optimizeResourceItem);
    
        if(!Start.isSimplifiedApplication()) {         
            this.resourcesPopupMenu.add(this.convertResourceItem);
        }
        
        this.resourcesPopupMenu.add(this.archiveResourceItem);
        this.resourcesPopupMenu.add(this.removeResourceItem);
        this.resourcesPopupMenu.add(this.reviewResourceDataItem);



        // 5. PANELS
        this.northPanel = OrbitComponents.createPanel(new BorderLayout());

        // Only centerPanel is put into mainPanel; northPanel is exposed through getNorthPanel and
        // filled by updateLayout.
        this.centerPanel = OrbitComponents.createPanel(new BorderLayout());
        this.centerPanel.setBorder(new EmptyBorder(5, 5, 5, 5));


        // 6. MAIN PANEL
        this.mainPanel = OrbitComponents.createPanel(new BorderLayout());
        this.mainPanel.add(centerPanel, BorderLayout.CENTER);


        // 7. ACTIONS
        this.imageAvailabilityAction = new ReviewImageAvailabilityAction(this);
        // Both actions have to exist before setSearchPanel runs just below, since it asks each
        // whether it is busy.
        this.reviewDataAction = new ReviewDataAction(this);

        // 8. UPDATE THIS TAB
        setSearchPanel();

        // An overlay and its label overlay are created only for views the control center provides,
        // so a missing 2D viewport leaves both 2D overlays null.
        if (controlCenter.getViewportComponent2D() != null) {
            mapCanvas2DOverlay = new Mapcanvas2DOverlay(controlCenter, this);
        }
        if (controlCenter.getViewerComponent3D() != null) {
            mapCanvas3DOverlay = new Mapcanvas3DOverlay(controlCenter, this);
        }
        if (controlCenter.getViewerComponentGL() != null) {
            mapCanvasGLOverlay = new MapcanvasGLOverlay(controlCenter, this);
        }
        if (controlCenter.getViewportComponent2D() != null) {
            mapCanvas2DLabelOverlay = new Mapcanvas2DLabelOverlay(controlCenter, this);
        }
        if (controlCenter.getViewerComponent3D() != null) {
            mapCanvas3DLabelOverlay = new Mapcanvas3DLabelOverlay(controlCenter, this);
        }
        if (controlCenter.getViewerComponentGL() != null) {
            mapCanvasGLLabelOverlay = new MapcanvasGLLabelOverlay(controlCenter, this);
        }
    }


    /**
     * Returns the panel that holds only the active table; the search bar, count label and
     * checkboxes come from getNorthPanel.
     */
    public final JComponent getComponent() {
        return this.mainPanel;
    }

    public final ControlCenter getControlCenter() {
        return this.controlCenter;
    }

    /**
     * The value "catalog_resources" selects the resource table and makes the run and group loaders
     * skip; any other catalog type is treated as a mapping catalog.
     */
    public final String getCatalogType() {
        return this.catalogTypeViewer.getCatalogType();
    }

    /**
     * Forwards the declarations to the control center the same way changeRuns does, and is skipped
     * silently when the viewer has no panorama viewer. The paste action calls it with the target
     * group's declaration.
     */
    public final void changeRunsOrRunGroups(ProjectDeclaration[] declarations) {
        IPanoramaViewer panoramaViewer = this.catalogTypeViewer.getPanoramaViewer();

        if (panoramaViewer != null) {
            this.controlCenter.changeRuns(panoramaViewer, declarations);
        }
    }

    /**
     * Used by both review methods after their configurations are saved; nothing happens without a
     * panorama viewer.
     */
    public final void changeRuns(ProjectDeclaration[] declarations) {
        IPanoramaViewer panoramaViewer = this.catalogTypeViewer.getPanoramaViewer();

        if (panoramaViewer != null) {
            this.controlCenter.changeRuns(panoramaViewer, declarations);
        }
    }


    public final CatalogExtension getCatalogExtension() {
        return this.controlCenter.getCatalogExtension();
    }

    public final CatalogExtern getCatalogExtern() {
        return getCatalogExtension().getCatalogExtern();
    }

    /**
     * Clears overlay selection first, then table selection through selectRowsInTable(null),
     * rebuilds the overlay lists and refreshes the control panels, so map, tables and panels agree
     * on an empty selection.
     */
    private void resetSelection() {
        setSelectedOverlayObjects(null);
        selectRowsInTable(null, false);
        createList2();
        this.controlCenter.setControlPanels();
    }

    /**
     * Rebuilds the lists of the main overlays that exist; the label overlays are not touched here.
     */
    public final void createList2() {
        if (this.mapCanvas2DOverlay != null) {
            this.mapCanvas2DOverlay.createList();
        }
        if (this.mapCanvas3DOverlay != null) {
            this.mapCanvas3DOverlay.createList();
        }
        if (this.mapCanvasGLOverlay != null) {
            this.mapCanvasGLOverlay.createList();
        }
    }



    // ----------------------------------------------------------
    // MAP OVERLAY OBJECTS
    // ----------------------------------------------------------

    // 1. USE IN THIS CLASS
    public final ArrayList<MapOverlayObject> getSelectedOverlayObjects() {
        // Returns the stored list itself, which is null when nothing is selected; callers can
        // mutate the tab's selection through it.
        return this.selectedOverlayObjects;
    }

    public final void setSelectedOverlayObjects(ArrayList<MapOverlayObject> overlayObjects) {
        this.selectedOverlayObjects = overlayObjects;
    }

    /**
     * Matches by getNumber rather than by identity, so an overlay object rebuilt by createList
     * still counts as selected when its number equals one in the stored list. Null or empty
     * selection gives false.
     */
    public final boolean isSelectedOverlayObject(MapOverlayObject overlayObject) {
        if(this.selectedOverlayObjects == null) {
            return false;
        }

        if(this.selectedOverlayObjects.size() == 0) {
            return false;
        }

        for(int i = 0; i < this.selectedOverlayObjects.size(); i++) {
            MapOverlayObject mapOverlayObject = this.selectedOverlayObjects.get(i);

            if(mapOverlayObject.getNumber() == overlayObject.getNumber()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Picks the overlay by the desktop's active view, checking GL first, then 3D, otherwise 2D;
     * the overlay for that view has to have been created in the constructor.
     */
    public final void startSelecting() {
        if(this.controlCenter.getDesktop().isViewGL()) {
            this.mapCanvasGLOverlay.startSelecting();
        } else if(this.controlCenter.getDesktop().isView3D()) {
            this.mapCanvas3DOverlay.startSelecting();
        } else {
            this.mapCanvas2DOverlay.startSelecting();
        }
    }

    public final void stopSelecting() {
        if(this.controlCenter.getDesktop().isViewGL()) {
            this.mapCanvasGLOverlay.stopSelecting();
        } else if(this.controlCenter.getDesktop().isView3D()) {
            this.mapCanvas3DOverlay.stopSelecting();
        } else {
            this.mapCanvas2DOverlay.stopSelecting();
        }
    }

    /**
     * Makes the first overlay whose project file matches the given location the sole selection,
     * moving its row to the top of the table and refreshing the control panels. With no overlays
     * or no match, the current selection is left unchanged.
     */
    public final void setSelectedOverlayObjectsWithResourceLocation(String resourceLocation) {
        ArrayList<MapOverlayObject> overlayObjects = getOverlayObjects();

        if(overlayObjects == null || overlayObjects.size() == 0) {
            return;
        }

        File f = new File(resourceLocation);

        // look for the resource
        for(int i = 0; i < overlayObjects.size(); i++) {
            MapOverlayObject overlayObject = overlayObjects.get(i);
            File file = overlayObject.getProjectFile2();

            // Both sides are made absolute, so a relative location resolves against the working
            // directory before the string comparison.
            if(file.getAbsolutePath().equals(f.getAbsolutePath())) {
                ArrayList<MapOverlayObject> list = new ArrayList<>();
                list.add(overlayObject);
                setSelectedOverlayObjects(list);

                // select in table
                selectRowsInTable(list, true);

                this.controlCenter.setControlPanels();
                return;
            }
        }
    }

    // 2. USE IN THE 3D VIEW, AND IN BOTH 2D WINDOWS
    public final ArrayList<MapOverlayObject> getOverlayObjects() {
        ArrayList<MapOverlayObject> overlayObjects;
        if(this.controlCenter.getDesktop().isViewGL()) {
            overlayObjects = this.mapCanvasGLOverlay.getOverlayObjects();
        } else if(this.controlCenter.getDesktop().isView3D()) {
            overlayObjects = this.mapCanvas3DOverlay.getOverlayObjects();
        } else {
            overlayObjects = this.mapCanvas2DOverlay.getOverlayObjects();
        }
        return overlayObjects;
    }

    /**
     * The lookups for runs, groups and resources use the same view dispatch as getOverlayObjects
     * and hand the data list to the active overlay; callers pass the selection lists directly,
     * which may be null after a reset.
     */
    public final ArrayList<MapOverlayObject> getOverlayObjectsWithMappingRunData(ArrayList<MappingRunData> mappingRunDataList) {
        ArrayList<MapOverlayObject> overlayObjects;
        if(this.controlCenter.getDesktop().isViewGL()) {
            overlayObjects = this.mapCanvasGLOverlay.getOverlayObjectsWithMappingRunData(mappingRunDataList);
        } else if(this.controlCenter.getDesktop().isView3D()) {
            overlayObjects = this.mapCanvas3DOverlay.getOverlayObjectsWithMappingRunData(mappingRunDataList);
        } else {
            overlayObjects = this.mapCanvas2DOverlay.getOverlayObjectsWithMappingRunData(mappingRunDataList);
        }
        return overlayObjects;
    }

    public final ArrayList<MapOverlayObject> getOverlayObjectsWithMappingRunGroupData(ArrayList<MappingRunGroupData> mappingRunGroupDataList) {
        ArrayList<MapOverlayObject> overlayObjects;
        if(this.controlCenter.getDesktop().isViewGL()) {
            overlayObjects = this.mapCanvasGLOverlay.getOverlayObjectsWithMappingRunGroupData(mappingRunGroupDataList);
        } else if(this.controlCenter.getDesktop().isView3D()) {
            overlayObjects = this.mapCanvas3DOverlay.getOverlayObjectsWithMappingRunGroupData(mappingRunGroupDataList);
        } else {
            overlayObjects = this.mapCanvas2DOverlay.getOverlayObjectsWithMappingRunGroupData(mappingRunGroupDataList);
        }
        return overlayObjects;
    }

    public final ArrayList<MapOverlayObject> getOverlayObjectsWithResourceData(ArrayList<ResourceData> resourceDataList) {
        ArrayList<MapOverlayObject> overlayObjects;
        if(this.controlCenter.getDesktop().isViewGL()) {
            overlayObjects = this.mapCanvasGLOverlay.getOverlayObjectsWithResourceData(resourceDataList);
        } else if(this.controlCenter.getDesktop().isView3D()) {
            overlayObjects = this.mapCanvas3DOverlay.getOverlayObjectsWithResourceData(resourceDataList);
        } else {
            overlayObjects = this.mapCanvas2DOverlay.getOverlayObjectsWithResourceData(resourceDataList);
        }
        return overlayObjects;
    }

    /**
     * True only when the catalog tab is visible and the active view's main overlay reports its
     * function activated; the label overlays are not consulted.
     */
    public final boolean showingNameLabels() {
        boolean b = false;
        boolean catalogTab = this.getCatalogExtension().isTabVisible();

        if(this.controlCenter.getDesktop().isViewGL()) {
            b = this.mapCanvasGLOverlay.isThisFunctionActivated();

        } else if(this.controlCenter.getDesktop().isView3D()) {
            b = this.mapCanvas3DOverlay.isThisFunctionActivated();

        } else {
            b = this.mapCanvas2DOverlay.isThisFunctionActivated();
        }

        if(catalogTab && b) {
            return true;
        }

        return false;
    }


    // ----------------------------------------------------------
    // BUTTONS
    // ----------------------------------------------------------
    public final void enabledRefreshButton(boolean b) {
        // Passing true enables the button only when the active table's archive checkbox is clear,
        // while false always disables it. With archived runs shown, true therefore gives a
        // disabled button.
        this.refreshButton.setEnabled(b ? !isSelectedCheckBoxListArchive() : b);
    }






    // ----------------------------------------------------------
    // MENU
    // ----------------------------------------------------------

    public final JPanel getNorthPanel() {
        return this.northPanel;
    }

    /**
     * Image review wins when both actions are busy, so only the image bar is shown then.
     * revalidate and repaint are needed because the children were swapped after the panel was laid
     * out.
     */
    public final void setSearchPanel() {
        this.searchPanel.removeAll();

        if (this.imageAvailabilityAction.busy()) {
            this.searchPanel.add(this.imageProgressBar.getComponent());
        } else if (this.reviewDataAction.busy()) {
            this.searchPanel.add(this.dataProgressBar.getComponent());
        } else {
            this.searchPanel.add(this.searchField);
        }

        this.searchPanel.revalidate();
        this.searchPanel.repaint();
    }

    private JPanel northPanel;
    private JPanel centerPanel;
    private JPanel eastPanel;

    /**
     * Rebuilds north and center panels for the current table type, leaving both empty for a null
     * or unknown type. The resource layout has no group checkbox, and the count label and refresh
     * button are shared by all three layouts.
     */
    private void updateLayout() {
        this.northPanel.removeAll();
        this.centerPanel.removeAll();

        // 1. get type
        String tableType = this.controlCenter.getTableType();

        if (tableType != null) {
            // TABLE TYPE RESOURCE
            if (tableType.equals("table_type_resource")) {
                // 1. north
                this.northPanel.add(this.searchPanel, BorderLayout.CENTER);

                // A Swing component has only one parent, so adding the shared label and button
                // here takes them out of wherever they were placed before.
                this.eastPanel.removeAll();
                this.eastPanel.add(pageLabel, HorizontalLayout.place(0));
                this.eastPanel.add(this.archivedResourcesCheckBox, HorizontalLayout.place(10));
                this.eastPanel.add(this.refreshButton, HorizontalLayout.place(10));
                this.eastPanel.revalidate();
                this.eastPanel.repaint();

                this.northPanel.add(this.eastPanel, BorderLayout.EAST);

                // 2. center
                this.centerPanel.add(this.resourcesScrollPane, BorderLayout.CENTER);

                // TABLE TYPE RUN GROUP
            } else if (tableType.equals("table_type_run_group")) {
                // 1. north
                this.northPanel.add(this.showRunGroupsCheckBox, BorderLayout.WEST);
                this.northPanel.add(this.searchPanel, BorderLayout.CENTER);

                this.eastPanel.removeAll();
                this.eastPanel.add(pageLabel, HorizontalLayout.place(0));
                this.eastPanel.add(this.archivedRunGroupsCheckBox, HorizontalLayout.place(10));
                this.eastPanel.add(this.refreshButton, HorizontalLayout.place(10));
                this.eastPanel.revalidate();
                this.eastPanel.repaint();

                this.northPanel.add(this.eastPanel, BorderLayout.EAST);

                // 2. center
                this.centerPanel.add(this.runGroupsScrollPane, BorderLayout.CENTER);

                // TABLE TYPE RUN
            } else if (tableType.equals("table_type_run")) {
                // 1. north
                this.northPanel.add(this.showRunGroupsCheckBox, BorderLayout.WEST);
                this.northPanel.add(this.searchPanel, BorderLayout.CENTER);

                this.eastPanel.removeAll();
                this.eastPanel.add(pageLabel, HorizontalLayout.place(0));
                this.eastPanel.add(this.archivedRunsCheckBox, HorizontalLayout.place(10));
                this.eastPanel.add(this.refreshButton, HorizontalLayout.place(10));
                this.eastPanel.revalidate();
                this.eastPanel.repaint();

                this.northPanel.add(this.eastPanel, BorderLayout.EAST);

                // 2. center
                this.centerPanel.add(this.runsScrollPane, BorderLayout.CENTER);
            }
        }

        this.northPanel.revalidate();
        this.centerPanel.revalidate();
        this.northPanel.repaint();
        this.centerPanel.repaint();
    }

    /**
     * The total comes from the plain table model, so it is the filtered row count rather than the
     * full list size; four selected of 57 shown reads "4 / 57". A null type leaves the label
     * empty.
     */
    private void updateCountLabel() {
        this.pageLabel.setText("");

        // 1. get type
        String tableType = this.controlCenter.getTableType();

        if(tableType != null) {
            // TABLE TYPE RESOURCE
            if(tableType.equals("table_type_resource")) {
                int resourceCount = this.resourcesTableModel.getRowCount();
                int selectedResourceCount = 0;

                if(this.selectedResources != null) {
                    selectedResourceCount = this.selectedResources.size();
                }

                this.pageLabel.setText(""+selectedResourceCount+" / "+resourceCount);

                // TABLE TYPE RUN GROUP
            } else if(tableType.equals("table_type_run_group")) {
                int runGroupCount = this.runGroupsTableModel.getRowCount();
                int selectedRunGroupCount = 0;

                if(selectedRunGroups != null) {
                    selectedRunGroupCount = selectedRunGroups.size();
                }

                this.pageLabel.setText(""+selectedRunGroupCount+" / "+runGroupCount);

                // TABLE TYPE RUN
            } else if(tableType.equals("table_type_run")) {
                int runCount = this.runsTableModel.getRowCount();
                int selectedRunCount = 0;

                if(this.selectedRuns != null) {
                    selectedRunCount = this.selectedRuns.size();
                }

                this.pageLabel.setText(""+selectedRunCount+" / "+runCount);
            }
        }
    }

    /**
     * Sets visibility, not enablement, of the open and close items so only one of each pair shows.
     * Without exactly one selected record, open is shown and close hidden.
     */
    private void updateSingleSelectionMenus() {
        // 1. get type
        String tableType = this.controlCenter.getTableType();

        if (tableType != null) {
            // TABLE TYPE RESOURCE
            if (tableType.equals("table_type_resource")) {
                if (this.selectedResources == null || this.selectedResources.size() != 1) {
                    this.openResourceItem.setVisible(true);
                    this.closeResourceItem.setVisible(false);
                } else {
                    ResourceData resourceData = this.selectedResources.get(0);

                    // Test if this resource is someway available, for example as an opened ORBIT resource.
                    // Resource available in software is preferred against file-resource.
                    Boolean isAvailableInSoftware = this.controlCenter.canBeOpenedInOrbit(resourceData);

                    // A null answer is treated like "not open": open shown, close hidden. True
                    // shows open and hides close, false shows close and hides open.
                    if (isAvailableInSoftware == null) {
                        this.openResourceItem.setVisible(true);
                        this.closeResourceItem.setVisible(false);
                    } else {
                        this.openResourceItem.setVisible(isAvailableInSoftware);
                        this.closeResourceItem.setVisible(!isAvailableInSoftware);
                    }
                }
                // TABLE TYPE RUN GROUP
            } else if (tableType.equals("table_type_run_group")) {
                if (this.selectedRunGroups == null || this.selectedRunGroups.size() != 1) {
                    this.openRunGroupItem.setVisible(true);
                    this.closeRunGroupItem.setVisible(false);
                } else {
                    MappingRunGroupData runGroupData = this.selectedRunGroups.get(0);
                    String catalogType = runGroupData.getCatalogType();
                    // The open state is asked of the control center by catalog type and project
                    // file of the single selected record.
                    boolean isOpened = this.controlCenter.isMappingOpen(catalogType, runGroupData.getProjectFile());

                    if (!isOpened) {
                        this.openRunGroupItem.setVisible(true);
                        this.closeRunGroupItem.setVisible(false);
                    } else {
                        this.openRunGroupItem.setVisible(false);
                        this.closeRunGroupItem.setVisible(true);
                    }
                }
                // TABLE TYPE RUN
            } else if (tableType.equals("table_type_run")) {
                if (this.selectedRuns == null || this.selectedRuns.size() != 1) {
                    this.openRunItem.setVisible(true);
                    this.closeRunItem.setVisible(false);
                } else {
                    MappingRunData mappingRunData = this.selectedRuns.get(0);
                    String catalogType = mappingRunData.getCatalogType();
                    boolean isOpened = this.controlCenter.isMappingOpen(catalogType, mappingRunData.getProjectFile());

                    if (!isOpened) {
                        this.openRunItem.setVisible(true);
                        this.closeRunItem.setVisible(false);
                    } else {
                        this.openRunItem.setVisible(false);
                        this.closeRunItem.setVisible(true);
                    }
                }
            }
        }
    }


    // ----------------------------------------------------------
    // TABLE
    // ----------------------------------------------------------
    public final void setTab(MappingRunGroupData mappingRunGroupData) {
        // Make sure layout is correct.
        this.updateLayout();

        // Set data in table.
        try {
            // 1. get type
            Message.print("CatalogTab", "Set the catalog table");

            // Rebuilds the active table from the in-memory lists without reloading. Selections are
            // dropped first, all three models cleared, then only the current type's table is
            // refilled through its show filter. A non-null group limits the runs table to its runs
            // and is ignored for other types.
            this.selectedRunGroups = null;
            this.runGroupsTable.clearSelection();
            this.selectedRuns = null;
            this.runsTable.clearSelection();
            this.selectedResources = null;
            this.resourcesTable.clearSelection();

            String tableType = this.controlCenter.getTableType();

            // Both branches clear all three models, so a null type leaves every table empty.
            if(tableType == null) {
                this.runGroupsTableModel.clearTable();
                this.runsTableModel.clearTable();
                this.resourcesTableModel.clearTable();
            } else {
                this.runGroupsTableModel.clearTable();
                this.runsTableModel.clearTable();
                this.resourcesTableModel.clearTable();

                // TABLE TYPE RESOURCE
                if(tableType.equals("table_type_resource")) {
                    for(int i = 0; i < this.resourceDataList.size(); i++) {
                        ResourceData resourceData = this.resourceDataList.get(i);

                        if(showResourceData(resourceData)) {
                            this.resourcesTableModel.addResourceData(resourceData);
                        }
                    }
                    // TABLE TYPE RUN GROUP
                } else if(tableType.equals("table_type_run_group")) {
                    for(int i = 0; i < this.runGroupDataList.size(); i++) {
                        MappingRunGroupData runGroupData = this.runGroupDataList.get(i);

                        if(showMappingRunGroupData(runGroupData)) {
                            this.runGroupsTableModel.addRunGroupData(runGroupData);
                        }
                    }
                    // TABLE TYPE RUN
                } else if(tableType.equals("table_type_run")) {
                    if (mappingRunGroupData != null) {
                        ArrayList<String> names = mappingRunGroupData.getRunNames();

                        for(int i = 0; i < this.runDataList.size(); i++) {
                            MappingRunData runData = this.runDataList.get(i);

                            // Membership is an exact match of the run's name against the group's
                            // run names, and the archive and search filters still apply on top.
                            if(names.contains(runData.getName())) {
                                if(showMappingRunData(runData)) {
                                    this.runsTableModel.addRunData(runData);
                                }
                            }
                        }
                    } else {
                        for(int i = 0; i < this.runDataList.size(); i++) {
                            MappingRunData runData = this.runDataList.get(i);

                            if(showMappingRunData(runData)) {
                                this.runsTableModel.addRunData(runData);
                            }
                        }
                    }
                }
            }
            // Both the plain and sorted models are notified before the count label reads the plain
            // model's row count.
            refreshAllModels();
            updateCountLabel();
        } catch (Exception e) {
            Message.printError("CatalogTab", e, "Error while set table");
        }

        // Reset menus.
        updateMenuEnabled();
        // Runs outside the try, so menus, selection and map are reset even when filling the table
        // threw.
        resetSelection();
        this.controlCenter.repaintMapcanvas();
    }

    /**
     * Reloads all three lists from the catalog but leaves the tables empty; switchType or
     * setTab(group) fill them later. The loaded flags are not changed here.
     */
    public final void setTab() {
            // Make sure layout is correct.
        this.updateLayout();

        // Load all data and set data.
        try {
            // 1. clear selection
            this.selectedRunGroups = null;
            this.runGroupsTable.clearSelection();
            this.selectedRuns = null;
            this.runsTable.clearSelection();
            this.selectedResources = null;
            this.resourcesTable.clearSelection();

            // 2. Load data
            this.loadMappingRuns();
            // Each loader catches its own exceptions, so a failed run load does not stop groups
            // and resources from loading.
            this.loadRunGroups();
            this.loadResources();

            this.runGroupsTableModel.clearTable();
            this.runsTableModel.clearTable();
            this.resourcesTableModel.clearTable();

            updateCountLabel();
        } catch (Exception e) {
            Message.printError("CatalogTab", e, "Error while set table");
        }

        // Reset menus.
        updateMenuEnabled();
        resetSelection();
    }

    /**
     * Any non-null type other than run group or run falls through to the resource checkbox; a null
     * type gives false.
     */
    public final boolean isSelectedCheckBoxListArchive() {
        String tableType = this.controlCenter.getTableType();

        if(tableType != null) {
            // TABLE TYPE RUN GROUP
            if (tableType.equals("table_type_run_group")) {
                return this.archivedRunGroupsCheckBox.isSelected();
            } else if (tableType.equals("table_type_run")) {
                // TABLE TYPE RUN
                return this.archivedRunsCheckBox.isSelected();
            } else {
                // TABLE TYPE RESOURCE
                return this.archivedResourcesCheckBox.isSelected();
            }
        }

        return false;
    }

    /**
     * The archive item doubles as unarchive while the archived list is shown; both wordings lead
     * to controlCenter.archiveList in actionPerformed.
     */
    private void updateArchiveButtonTexts() {
        // 1. get type
        String tableType = this.controlCenter.getTableType();

        if(tableType != null) {
            // TABLE TYPE RESOURCE
            if (tableType.equals("table_type_resource")) {
                if (this.archivedResourcesCheckBox.isSelected()) {
                    this.archiveResourceItem.setText(Settings.getLanguage("catalog.panel.overview.button.unarchive_resource", "Unarchive Resources"));
                } else {
                    this.archiveResourceItem.setText(Settings.getLanguage("catalog.panel.overview.button.archive_resource", "Archive Resources"));
                }
            } else if (tableType.equals("table_type_run_group")) {
                // TABLE TYPE RUN GROUP
                if (this.archivedRunGroupsCheckBox.isSelected()) {
                    this.archiveRunGroupItem.setText(Settings.getLanguage("catalog.panel.overview.button.unarchive_run_group", "Unarchive Groups of Runs"));
                } else {
                    this.archiveRunGroupItem.setText(Settings.getLanguage("catalog.panel.overview.button.archive_run_group", "Archive Groups of Runs"));
                }

                // TABLE TYPE RUN
            } else {
                if (this.archivedRunsCheckBox.isSelected()) {
                    this.archiveRunItem.setText(Settings.getLanguage("catalog.panel.overview.button.unarchive_run", "Unarchive Mapping Resources"));
                } else {
                    this.archiveRunItem.setText(Settings.getLanguage("catalog.panel.overview.button.archive_run", "Archive Mapping Resources"));
                }
            }
        }
    }

    /**
     * Null is set first, then the final type, which depends only on the catalog type and the group
     * checkbox; a mapping catalog with the checkbox ticked gives "table_type_run_group".
     */
    public final void setTableType() {
        this.controlCenter.setTableType(null);
        if(getCatalogType().equals("catalog_resources")) {
            this.controlCenter.setTableType("table_type_resource");
        } else {
            if(this.showRunGroupsCheckBox.isSelected()) {
                this.controlCenter.setTableType("table_type_run_group");
            } else {
                this.controlCenter.setTableType("table_type_run");
            }
        }
    }

    /**
     * Sets the table type, fills each table once from its list on the first call, then always
     * rebuilds the current table with setTab(null). In fast mode it finally starts ProcessFastMode
     * on this tab.
     */
    public final void switchType() {
        setTableType();

        // Load data.
        if(!this.runGroupsLoaded) {
            try {
                // 1. get run-group data
                CursorManager.setBusyCursor();
                // The flag is set before filling, so an exception part way still marks the table
                // as loaded; the busy cursor is cleared in both the normal and the error path.
                this.runGroupsLoaded = true;
                this.selectedRunGroups = null;
                this.runGroupsTable.clearSelection();
                this.runGroupsTableModel.clearTable();

                Message.print("CatalogTab", "Add catalog-mapping-run-groups : "+this.runGroupDataList.size());

                for(int i = 0; i < this.runGroupDataList.size(); i++) {
                    MappingRunGroupData runGroupData = this.runGroupDataList.get(i);

                    if(showMappingRunGroupData(runGroupData)) {
                        this.runGroupsTableModel.addRunGroupData(runGroupData);
                    }
                }

                updateCountLabel();
                CursorManager.clearBusyCursor();
            } catch (Exception e) {
                Message.printError("CatalogTab", e, "Error while set mapping-run-groups table");
                CursorManager.clearBusyCursor();
            }
        }

        if(!this.runsLoaded) {
            try {
                // 2. get run data
                CursorManager.setBusyCursor();
                this.runsLoaded = true;
                this.selectedRuns = null;
                this.runsTable.clearSelection();
                this.runsTableModel.clearTable();

                Message.print("CatalogTab", "Add catalog-mapping-runs : "+this.runDataList.size());

                for(int i = 0; i < this.runDataList.size(); i++) {
                    MappingRunData runData = this.runDataList.get(i);

                    if(showMappingRunData(runData)) {
                        this.runsTableModel.addRunData(runData);
                    }
                }

                updateCountLabel();
                CursorManager.clearBusyCursor();
            } catch (Exception e) {
                Message.printError("CatalogTab", e, "Error while set mapping-runs table");
                CursorManager.clearBusyCursor();
            }
        }

        if(!this.resourcesLoaded) {
            try {
                // 3. get resources data
                CursorManager.setBusyCursor();
                this.resourcesLoaded = true;
                this.selectedResources = null;
                this.resourcesTable.clearSelection();
                this.resourcesTableModel.clearTable();

                Message.print("CatalogTab", "Add catalog-resources : "+this.resourceDataList.size());

                for(int i = 0; i < this.resourceDataList.size(); i++) {
                    ResourceData resourceData = this.resourceDataList.get(i);

                    if(showResourceData(resourceData)) {
                        this.resourcesTableModel.addResourceData(resourceData);
                    }
                }

                updateCountLabel();
                CursorManager.clearBusyCursor();
            } catch (Exception e) {
                Message.printError("CatalogTab", e, "Error while set resources table");
                CursorManager.clearBusyCursor();
            }
        }

        setTab(null);

        if(this.fastMode) {
            ProcessFastMode processFastMode = new ProcessFastMode(this);
            processFastMode.startProcess();
        }
    }

    /**
     * An empty list gives true, since no element fails the availability check.
     */
    private static boolean allRunsAvailable(ArrayList<MappingRunData> list) {
        for(int i = 0; i < list.size(); i++) {
            MappingRunData mappingRunData = list.get(i);

            if(!mappingRunData.isAvailable()) {
                return false;
            }
        }

        return true;
    }

    private static boolean allResourcesAvailable(ArrayList<ResourceData> list) {
        for(int i = 0; i < list.size(); i++) {
            ResourceData resourceData = list.get(i);

            if(!resourceData.isAvailable()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Enables menu items from the selection lists, the panorama viewer, delivery state and whether
     * a review action is busy. It only sets enablement; visibility is handled by showPopup and
     * updateSingleSelectionMenus.
     */
    private void updateMenuEnabled() {
        // 1. get properties
        String catalogType = getCatalogType();
        IPanoramaViewer panoramaViewer = getCatalogExtension().getPanoramaViewer(catalogType);

        // False while either review runs; it gates run items and the run delivery items, but not
        // the run-group items.
        boolean enable = !imageAvailabilityAction.busy() && !reviewDataAction.busy();

        // Always called with true here, so the refresh button follows only the archive checkbox of
        // the active table.
        this.enabledRefreshButton(true);

        // 2. update delivery
        if (!this.controlCenter.hasDeliveryDataType()) {
            // Without a delivery data type every delivery item is disabled, whatever is selected.
            this.addDeliveryRunGroupItem.setEnabled(false);
            this.addDeliveryRunItem.setEnabled(false);
            this.removeDeliveryRunGroupItem.setEnabled(false);
            this.removeDeliveryRunItem.setEnabled(false);
            this.clearDeliveryRunGroupItem.setEnabled(false);
            this.clearDeliveryRunItem.setEnabled(false);
        } else {
            if (this.selectedRunGroups != null && this.selectedRunGroups.size() > 0) {
                this.addDeliveryRunGroupItem.setEnabled(true);
            } else {
                this.addDeliveryRunGroupItem.setEnabled(false);
            }

            if (this.selectedRuns != null && this.selectedRuns.size() > 0) {
                this.addDeliveryRunItem.setEnabled(enable ? true : false);
            } else {
                this.addDeliveryRunItem.setEnabled(false);
            }

            if (this.controlCenter.hasDeliveryLists()) {
                this.clearDeliveryRunGroupItem.setEnabled(true);
                this.clearDeliveryRunItem.setEnabled(enable ? true : false);
            } else {
                this.clearDeliveryRunGroupItem.setEnabled(false);
                this.clearDeliveryRunItem.setEnabled(false);
            }

            // Remove-from-delivery starts disabled and turns on as soon as any one selected group
            // is already a delivery group.
            this.removeDeliveryRunGroupItem.setEnabled(false);

            if (this.selectedRunGroups != null) {
                for (int i = 0; i < this.selectedRunGroups.size(); i++) {
                    MappingRunGroupData data = this.selectedRunGroups.get(i);
                    String runGroupName = data.getName();

                    if (this.controlCenter.isDeliveryRunGroup(runGroupName)) {
                        this.removeDeliveryRunGroupItem.setEnabled(true);
                    }
                }
            }

            // Same rule for runs, additionally gated by the busy state: one selected run in
            // delivery enables the item only when no review is running.
            this.removeDeliveryRunItem.setEnabled(false);

            if (this.selectedRuns != null) {
                for (int i = 0; i < this.selectedRuns.size(); i++) {
                    MappingRunData data = this.selectedRuns.get(i);
                    String runName = data.getName();

                    if (this.controlCenter.isDeliveryRun(runName)) {
                        this.removeDeliveryRunItem.setEnabled(enable ? true : false);
                    }
                }
            }
        }

        // 3. check menu item status
        if (this.selectedRunGroups == null) {
            // No group selection at all disables every group item, including paste.
            this.openRunGroupItem.setEnabled(false);
            this.editRunGroupItem.setEnabled(false);
            this.closeRunGroupItem.setEnabled(false);
            this.showAllRunsItem.setEnabled(false);
            this.archiveRunGroupItem.setEnabled(false);
            this.removeRunGroupItem.setEnabled(false);
            this.pasteRunsItem.setEnabled(false);
        } else {
            if (panoramaViewer == null) {
                this.openRunGroupItem.setEnabled(false);
                this.editRunGroupItem.setEnabled(false);
                this.closeRunGroupItem.setEnabled(false);
                this.showAllRunsItem.setEnabled(false);
                this.archiveRunGroupItem.setEnabled(false);
                this.removeRunGroupItem.setEnabled(false);
                this.pasteRunsItem.setEnabled(false);
            } else {
                if (this.selectedRunGroups.size() == 1) {
                    // With one group, open, edit, close and show-all follow its availability,
                    // archive and remove stay enabled even for an unavailable group, and paste
                    // needs at least one copied run name.
                    MappingRunGroupData mappingRunGroupData = this.selectedRunGroups.get(0);
                    boolean isAvailable = mappingRunGroupData.isAvailable();

                    this.openRunGroupItem.setEnabled(isAvailable ? true : false);
                    this.editRunGroupItem.setEnabled(isAvailable ? true : false);
                    this.closeRunGroupItem.setEnabled(isAvailable ? true : false);
                    this.showAllRunsItem.setEnabled(isAvailable ? true : false);
                    this.archiveRunGroupItem.setEnabled(true);
                    this.removeRunGroupItem.setEnabled(true);

                    if (this.pasteRunNames.size() == 0) {
                        this.pasteRunsItem.setEnabled(false);
                    } else {
                        this.pasteRunsItem.setEnabled(true);
                    }
                } else if (this.selectedRunGroups.size() > 1) {
                    // Several selected groups allow only archive and remove; every single-group
                    // action is disabled.
                    this.openRunGroupItem.setEnabled(false);
                    this.editRunGroupItem.setEnabled(false);
                    this.closeRunGroupItem.setEnabled(false);
                    this.showAllRunsItem.setEnabled(false);
                    this.archiveRunGroupItem.setEnabled(true);
                    this.removeRunGroupItem.setEnabled(true);
                    this.pasteRunsItem.setEnabled(false);
                } else {
                    this.openRunGroupItem.setEnabled(false);
                    this.editRunGroupItem.setEnabled(false);
                    this.closeRunGroupItem.setEnabled(false);
                    this.showAllRunsItem.setEnabled(false);
                    this.archiveRunGroupItem.setEnabled(false);
                    this.removeRunGroupItem.setEnabled(false);
                    this.pasteRunsItem.setEnabled(false);
                }
            }
        }

        if (this.selectedRuns == null) {
            this.openRunItem.setEnabled(false);
            this.editRunItem.setEnabled(false);
            this.optimizeImageryItem.setEnabled(false);
            this.georeferenceRunItem.setEnabled(false);
            this.retainAttributesItem.setEnabled(false);
            this.closeRunItem.setEnabled(false);
            this.consolidateRunItem.setEnabled(false);
            this.createRunGroupItem.setEnabled(false);
            this.archiveRunItem.setEnabled(false);
            this.removeRunItem.setEnabled(false);
            this.reviewImageItem.setEnabled(false);
            this.reviewDataItem.setEnabled(false);
            this.copyRunsItem.setEnabled(false);
        } else {
            // Without a viewer or while a review is busy, every run item except consolidate is
            // disabled here; consolidate is decided separately below.
            if (panoramaViewer == null || !enable) {
                this.openRunItem.setEnabled(false);
                this.editRunItem.setEnabled(false);
                this.optimizeImageryItem.setEnabled(false);
                this.georeferenceRunItem.setEnabled(false);
                this.retainAttributesItem.setEnabled(false);
                this.closeRunItem.setEnabled(false);
                this.createRunGroupItem.setEnabled(false);
                this.archiveRunItem.setEnabled(false);
                this.removeRunItem.setEnabled(false);
                this.reviewImageItem.setEnabled(false);
                this.reviewDataItem.setEnabled(false);
                this.copyRunsItem.setEnabled(false);
            } else {
                if (this.selectedRuns.size() == 1) {
                    MappingRunData mappingRunData = this.selectedRuns.get(0);
                    boolean isAvailable = mappingRunData.isAvailable();
                    // A single run needs availability for most items; georeference also needs a
                    // point cloud, while archive and remove are enabled regardless of
                    // availability.
                    this.openRunItem.setEnabled(isAvailable);
                    boolean hasDataFile = mappingRunData.hasPointCloud();
                    this.georeferenceRunItem.setEnabled(isAvailable && hasDataFile);
                    this.retainAttributesItem.setEnabled(isAvailable);
                    this.closeRunItem.setEnabled(isAvailable);
                    this.editRunItem.setEnabled(isAvailable);
                    this.optimizeImageryItem.setEnabled(isAvailable);
                    this.createRunGroupItem.setEnabled(isAvailable);
                    this.archiveRunItem.setEnabled(true);
                    this.removeRunItem.setEnabled(true);
                    this.reviewImageItem.setEnabled(isAvailable);
                    this.reviewDataItem.setEnabled(isAvailable);
                    this.copyRunsItem.setEnabled(isAvailable);
                } else if (this.selectedRuns.size() > 1) {
                    this.openRunItem.setEnabled(false);
                    this.editRunItem.setEnabled(false);
                    this.optimizeImageryItem.setEnabled(false);
                    this.georeferenceRunItem.setEnabled(false);
                    this.retainAttributesItem.setEnabled(false);
                    this.closeRunItem.setEnabled(false);

                    // With several runs, group creation, review and copy need every selected run
                    // available; one unavailable run among three disables all of them.
                    boolean isAvailable = allRunsAvailable(selectedRuns);

                    this.createRunGroupItem.setEnabled(isAvailable);
                    this.archiveRunItem.setEnabled(true);
                    this.removeRunItem.setEnabled(true);
                    this.reviewImageItem.setEnabled(isAvailable);
                    this.reviewDataItem.setEnabled(isAvailable);
                    this.copyRunsItem.setEnabled(isAvailable);
                } else {
                    this.openRunItem.setEnabled(false);
                    this.editRunItem.setEnabled(false);
                    this.optimizeImageryItem.setEnabled(false);
                    this.georeferenceRunItem.setEnabled(false);
                    this.retainAttributesItem.setEnabled(false);
                    this.closeRunItem.setEnabled(false);
                    this.createRunGroupItem.setEnabled(false);
                    this.archiveRunItem.setEnabled(false);
                    this.removeRunItem.setEnabled(false);
                    this.reviewImageItem.setEnabled(false);
                    this.reviewDataItem.setEnabled(false);
                    this.copyRunsItem.setEnabled(false);
                }
            }

            // consolidate
            IConsolidationExtension consolidationExtension = getCatalogExtension().getConsolidationExtension();

            // Consolidate needs the consolidation extension and exactly one run, independent of
            // viewer and busy state; the run itself decides through canBeConsolidate.
            if (consolidationExtension != null && this.selectedRuns.size() == 1) {
                MappingRunData mappingRunData = this.selectedRuns.get(0);

                boolean canBeConsolidated = mappingRunData.canBeConsolidate();
                this.consolidateRunItem.setEnabled(canBeConsolidated);
            } else {
                this.consolidateRunItem.setEnabled(false);
            }
        }

        if (this.selectedResources == null) {
            // A null or empty resource selection disables every resource item.
            this.openResourceItem.setEnabled(false);
            this.closeResourceItem.setEnabled(false);
            this.optimizeResourceItem.setEnabled(false);
            this.convertResourceItem.setEnabled(false);
            this.archiveResourceItem.setEnabled(false);
            this.removeResourceItem.setEnabled(false);
            this.reviewResourceDataItem.setEnabled(false);
        } else if (this.selectedResources.size() == 0) {
            this.openResourceItem.setEnabled(false);
            this.closeResourceItem.setEnabled(false);
            this.optimizeResourceItem.setEnabled(false);
            this.convertResourceItem.setEnabled(false);
            this.archiveResourceItem.setEnabled(false);
            this.removeResourceItem.setEnabled(false);
            this.reviewResourceDataItem.setEnabled(false);
        } else {
            if (this.selectedResources.size() == 1) {
                ResourceData resourceData = this.selectedResources.get(0);

                // Test if this resource is someway available, for example as an opened ORBIT resource.
                // Resource available in software is preferred against file-resource.
                Boolean isAvailableInSoftware = this.controlCenter.canBeOpenedInOrbit(resourceData);

                // Same three-way rule as the visibility logic: null disables both open and close,
                // otherwise exactly one of them is enabled.
                if (isAvailableInSoftware == null) {
                    this.openResourceItem.setEnabled(false);
                    this.closeResourceItem.setEnabled(false);
                } else {
                    this.openResourceItem.setEnabled(isAvailableInSoftware);
                    this.closeResourceItem.setEnabled(!isAvailableInSoftware);
                }

                // Optimize is offered only for available resources that cannot be uploaded;
                // convert depends on OCRUtil being able to open the resource file.
                if(resourceData.isAvailable()) {
                    this.optimizeResourceItem.setEnabled(resourceData.canBeUpload() ? false : true);
                    this.convertResourceItem.setEnabled(OCRUtil.canOpen(resourceData.getResourceFile()));
                } else {
                    this.optimizeResourceItem.setEnabled(false);
                    this.convertResourceItem.setEnabled(false);
                }
            } else {
                this.openResourceItem.setEnabled(false);
                this.closeResourceItem.setEnabled(false);
                this.optimizeResourceItem.setEnabled(false);
                this.convertResourceItem.setEnabled(false);
            }

            // Archive and remove accept any non-empty selection; review needs every selected
            // resource available, so one unavailable resource disables it.
            this.archiveResourceItem.setEnabled(true);
            this.removeResourceItem.setEnabled(true);

            boolean isAvailable = allResourcesAvailable(selectedResources);

            this.reviewResourceDataItem.setEnabled(isAvailable);
        }
    }


    // ----------------------------------------------------------
    // LOAD
    // ----------------------------------------------------------
    private void loadResources() {
        // Refills resourceDataList only for the resource catalog, leaving it empty for mapping
        // catalogs. Each content object becomes a fast-mode ResourceData with title, color and
        // content object, then has to pass CatalogResourceFilter, which is told whether this is a
        // simplified import upload.
        try {
            // get catalog resources
            Message.print("CatalogTab", "Get catalog-resources");

            this.resourceDataList.clear();

            String catalogType = getCatalogType();

            if(catalogType.equals("catalog_resources")) {
                boolean isSimplified = this.controlCenter.isSimplifiedImportUpload();

                ContentResourceObject[] contentResourceObjectList = getCatalogExtension().getContentsResources(true);
                ResourceData[] list = null;

                // A null content array adds nothing; the list was cleared above, so the resource
                // table ends empty.
                if (contentResourceObjectList == null) {
                    list = null;
                } else {
                    list = new ResourceData[contentResourceObjectList.length];

                    for (int i = 0; i < contentResourceObjectList.length; i++) {
                        ContentResourceObject contentResourceObject = contentResourceObjectList[i];

                        ResourceData resourceData = new ResourceData(catalogType, contentResourceObject.getDeclaration(), contentResourceObject.getResourceDirName(), true);
                        resourceData.setTitle(contentResourceObject.getName());
                        resourceData.setColor(ColorUtil.getColor(contentResourceObject.getColor()));

                        // set resource object in fast-mode
                        resourceData.setContentObject(contentResourceObject);

                        list[i] = resourceData;
                    }
                }

                ResourceData[] resourceDataList = list;

                if (resourceDataList != null) {
                    Message.print("CatalogTab", "Resources with data : " + resourceDataList.length);

                    for (int i = 0; i < resourceDataList.length; i++) {
                        ResourceData data = resourceDataList[i];

                        if (data == null) {
                            continue;
                        }

                        if(CatalogResourceFilter.canAddResourceToTheList(isSimplified, data)) {
                            this.resourceDataList.add(data);
                        }
                    }
                }

                Message.print("CatalogTab", "Catalog-resources : " + this.resourceDataList.size());
            }
        } catch (Exception e) {
            Message.printError("CatalogTab", e, "Error while get catalog-resources");
        }
    }

    private void loadMappingRuns() {
        // Refills runDataList for mapping catalogs: declarations come from the catalog extern,
        // contents from the extension, and each content object becomes a fast-mode MappingRunData
        // with no consolidation check. A null declaration or content array leaves the list empty.
        try {
            // get catalog mapping runs
            Message.print("CatalogTab", "Get catalog Mapping Resources");

            this.runDataList.clear();

            String catalogType = getCatalogType();

            if(!catalogType.equals("catalog_resources")) {
                // get declarations
                ProjectDeclaration[] declarations = getCatalogExtern().getMappingRuns(catalogType);

                if(declarations != null) {
                    MappingRunData[] mappingRunDataList = null;
                    Message.print("CatalogTab", "Number of Mapping Resources : " + declarations.length);

                    ContentMappingRunObject[] contentMappingRunObjectList = getCatalogExtension().getRunContentsMapping(catalogType, declarations, true);

                    if (contentMappingRunObjectList == null) {
                        mappingRunDataList = null;
                    } else {
                        mappingRunDataList = new MappingRunData[contentMappingRunObjectList.length];

                        for (int i = 0; i < contentMappingRunObjectList.length; i++) {
                            ContentMappingRunObject contentMappingRunObject = contentMappingRunObjectList[i];

                            MappingRunData mappingRunData = new MappingRunData(catalogType, contentMappingRunObject.getDeclaration(), true);
                            mappingRunData.setTitle(contentMappingRunObject.getName());
                            mappingRunData.setColor(ColorUtil.getColor(contentMappingRunObject.getColor()));

                            // set Mapping Resource object in fast-mode
                            mappingRunData.setContentObject(contentMappingRunObject, null);

                            mappingRunDataList[i] = mappingRunData;
                        }
                    }

                    if (mappingRunDataList != null) {
                        Message.print("CatalogTab", "Mapping Resources with data : " + mappingRunDataList.length);

                        for (int i = 0; i < mappingRunDataList.length; i++) {
                            MappingRunData data = mappingRunDataList[i];

                            if (data == null) {
                                continue;
                            }

                            this.runDataList.add(data);
                        }
                    }
                }

                Message.print("CatalogTab", "Catalog Mapping Resources : " + this.runDataList.size());
            }
        } catch (Exception e) {
            Message.printError("CatalogTab", e, "Error while get catalog Mapping Resources");
        }
    }

    private void loadRunGroups() {
        // Same flow as loadMappingRuns for groups, with setRunGroupDates filling oldest and newest
        // collection dates from each group's run contents.
        try {
            // get catalog mapping run groups
            Message.print("CatalogTab", "Get catalog-mapping-run-groups");

            this.runGroupDataList.clear();

            String catalogType = getCatalogType();

            if(!catalogType.equals("catalog_resources")) {
                // get declarations
                ProjectDeclaration[] declarations = getCatalogExtern().getMappingRunGroups(catalogType);

                if(declarations != null) {
                    MappingRunGroupData[] mappingRunGroupDataList = null;
                    Message.print("CatalogTab", "Number of mapping-run-groups : "+declarations.length);

                    ContentMappingRunGroupObject[] contentMappingRunGroupObjectList = getCatalogExtension().getRunGroupContentsMapping(catalogType, declarations, true);

                    if(contentMappingRunGroupObjectList == null) {
                        mappingRunGroupDataList = null;
                    } else {
                        mappingRunGroupDataList = new MappingRunGroupData[contentMappingRunGroupObjectList.length];

                        for(int i = 0; i < contentMappingRunGroupObjectList.length; i++) {
                            ContentMappingRunGroupObject contentMappingRunGroupObject = contentMappingRunGroupObjectList[i];

                            MappingRunGroupData mappingRunGroupData = new MappingRunGroupData(catalogType, contentMappingRunGroupObject.getDeclaration(), true);
                            mappingRunGroupData.setTitle(contentMappingRunGroupObject.getName());
                            mappingRunGroupData.setColor(ColorUtil.getColor(contentMappingRunGroupObject.getColor()));

                            // set Mapping Resource Group object in fast-mode
                            mappingRunGroupData.setContentObject(contentMappingRunGroupObject);
                            setRunGroupDates(mappingRunGroupData);

                            mappingRunGroupDataList[i] = mappingRunGroupData;
                        }
                    }

                    if(mappingRunGroupDataList != null) {
                        Message.print("CatalogTab", "Run-groups with data : " + mappingRunGroupDataList.length);

                        for(int i = 0; i < mappingRunGroupDataList.length; i++) {
                            MappingRunGroupData data = mappingRunGroupDataList[i];

                            if(data == null) {
                                continue;
                            }

                            this.runGroupDataList.add(data);
                        }
                    }
                }

                Message.print("CatalogTab", "Catalog-mapping-run-groups : " + this.runGroupDataList.size());
            }
        } catch (Exception e) {
            Message.printError("CatalogTab", e, "Error while get catalog-mapping-run-groups");
        }
    }

    /**
     * The archive test runs first, then the search text, so with archived runs unticked an
     * archived run stays hidden even when it matches the search.
     */
    public final boolean showMappingRunData(MappingRunData mappingRunData) {
        // 1. archivering
        if(this.archivedRunsCheckBox.isSelected()) {
            if(!mappingRunData.isArchive()) {
                return false;
            }
        } else {
            if(mappingRunData.isArchive()) {
                return false;
            }
        }

        // 2. search
        if(!mappingRunData.search(this.searchField.getText())) {
            return false;
        }

        return true;
    }

    public final boolean showMappingRunGroupData(MappingRunGroupData mappingRunGroupData) {
        // 1. archivering
        if(this.archivedRunGroupsCheckBox.isSelected()) {
            if(!mappingRunGroupData.isArchive()) {
                return false;
            }
        } else {
            if(mappingRunGroupData.isArchive()) {
                return false;
            }
        }

        // 2. search
        if(!mappingRunGroupData.search(this.searchField.getText())) {
            return false;
        }

        return true;
    }

    /**
     * After archive and search, a resource must also fit the control center's type reference
     * according to CatalogResourceFilter.
     */
    public final boolean showResourceData(ResourceData resourceData) {
        // 1. archivering
        if(this.archivedResourcesCheckBox.isSelected()) {
            if(!resourceData.isArchive()) {
                return false;
            }
        } else {
            if(resourceData.isArchive()) {
                return false;
            }
        }

        // 2. search
        if(!resourceData.search(this.searchField.getText())) {
            return false;
        }

        String typeReference = this.controlCenter.getTypeReference();
        return CatalogResourceFilter.canShowResourceInTab(typeReference, resourceData);
    }

    /**
     * Hands the record to the model's setRunData and repaints; runDataList is not touched, so the
     * full list keeps whatever entry it had.
     */
    public final void setNewMappingRunData(MappingRunData mappingRunData) {
        this.runsTableModel.setRunData(mappingRunData);
        this.runsTableModel.fireTableDataChanged();

        this.runsTable.revalidate();
        this.runsTable.repaint();
    }

    public final void setNewMappingRunGroupData(MappingRunGroupData mappingRunGroupData) {
        this.runGroupsTableModel.setRunGroupData(mappingRunGroupData);
        this.runGroupsTableModel.fireTableDataChanged();

        this.runGroupsTable.revalidate();
        this.runGroupsTable.repaint();
    }

    public final void setNewResourceData(ResourceData resourceData) {
        this.resourcesTableModel.setResourceData(resourceData);
        this.resourcesTableModel.fireTableDataChanged();

        this.resourcesTable.revalidate();
        this.resourcesTable.repaint();
    }

    /**
     * Notifies the plain models first and then the sorted wrappers, which are fired explicitly as
     * well.
     */
    private void refreshAllModels() {
        this.runGroupsTableModel.fireTableDataChanged();
        this.runsTableModel.fireTableDataChanged();
        this.resourcesTableModel.fireTableDataChanged();

        this.runGroupsSortedModel.fireTableDataChanged();
        this.runsSortedModel.fireTableDataChanged();
        this.resourcesSortedModel.fireTableDataChanged();
    }

    /**
     * Empties selections and table models only; the full data lists are kept for the merge that
     * each refresh method performs next.
     */
    private void clearAllTables() {
        // Clear selection & tables
        this.selectedRunGroups = null;
        this.runGroupsTable.clearSelection();
        this.selectedRuns = null;
        this.runsTable.clearSelection();
        this.selectedResources = null;
        this.resourcesTable.clearSelection();

        // 2. clear tables
        this.runGroupsTableModel.clearTable();
        this.runsTableModel.clearTable();
        this.resourcesTableModel.clearTable();


        // 3. Refresh all table models
        refreshAllModels();
    }

    /**
     * Merges changed declarations into the group and run lists by project file. Unknown
     * declarations are built with the given catalog type and put first, known ones rebuilt keeping
     * their own type, others kept as they were. Groups [A, B] with declarations [B, C] give [C, A,
     * rebuilt B]; a rebuild returning null drops that entry.
     */
    public final void refreshTableFromListeners(String catalogType, ProjectDeclaration[] declarations) {
        try {
            Message.print("CatalogTab", "Old Mapping Resources : "+this.runDataList.size());
            Message.print("CatalogTab", "Old Mapping-Run-Groups : "+this.runGroupDataList.size());

            // 1. clear
            clearAllTables();

            // 2. add run-groups
            ArrayList<MappingRunGroupData> list2 = new ArrayList<>();

            for(int i = 0; i < declarations.length; i++) {
                ProjectDeclaration projectDeclaration = declarations[i];

                boolean found = false;

                for(int j = 0; j < this.runGroupDataList.size(); j++) {
                    MappingRunGroupData runGroupData = this.runGroupDataList.get(j);

                    String projectFile = runGroupData.getProjectFile();

                    if(projectFile.equals(projectDeclaration.getProjectFile())) {
                        found = true;
                        break;
                    }
                }

                // Every declaration is tried both as a group and as a run; createRunGroupData
                // returns null when the extension has no group content for it, so nothing is added
                // then.
                if(!found) {
                    // ADD new data to the list
                    MappingRunGroupData mappingRunGroupData = createRunGroupData(catalogType, projectDeclaration, this.fastMode);

                    if(mappingRunGroupData != null) {
                        list2.add(mappingRunGroupData);

                        if(showMappingRunGroupData(mappingRunGroupData)) {
                            // to the TABLE
                            this.runGroupsTableModel.addRunGroupData(mappingRunGroupData);
                        }
                    }
                }
            }

            // 3. add back the other run-group data
            for(int i = 0; i < this.runGroupDataList.size(); i++) {
                MappingRunGroupData runGroupData = this.runGroupDataList.get(i);
                boolean found = false;

                for(int j = 0; j < declarations.length; j++) {
                    ProjectDeclaration projectDeclaration = declarations[j];
                    String projectFile = projectDeclaration.getProjectFile();

                    if(projectFile.equals(runGroupData.getProjectFile())) {
                        found = true;

                        // A freshly built record replaces the old object in the new list; the old
                        // object is kept only when no declaration matched it.
                        MappingRunGroupData mappingRunGroupData = createRunGroupData(runGroupData.getCatalogType(), projectDeclaration, this.fastMode);

                        if(mappingRunGroupData != null) {
                            list2.add(mappingRunGroupData);

                            // to the TABLE
                            if(showMappingRunGroupData(mappingRunGroupData)) {
                                this.runGroupsTableModel.addRunGroupData(mappingRunGroupData);
                            }
                        }

                        break;
                    }
                }

                if(!found) {
                    list2.add(runGroupData);

                    // to the TABLE
                    if(showMappingRunGroupData(runGroupData)) {
                        this.runGroupsTableModel.addRunGroupData(runGroupData);
                    }
                }
            }

            // 4. UPDATE
            this.runGroupDataList = list2;

            // 5. add runs
            ArrayList<MappingRunData> list3 = new ArrayList<>();

            for(int i = 0; i < declarations.length; i++) {
                ProjectDeclaration projectDeclaration = declarations[i];

                boolean found = false;

                for(int j = 0; j < this.runDataList.size(); j++) {
                    MappingRunData runData = this.runDataList.get(j);

                    String projectFile = runData.getProjectFile();

                    if(projectFile.equals(projectDeclaration.getProjectFile())) {
                        found = true;
                        break;
                    }
                }

                if(!found) {
                    // ADD new data to the list
                    MappingRunData mappingRunData = createRunData(catalogType, projectDeclaration, this.fastMode);

                    if(mappingRunData != null) {
                        list3.add(mappingRunData);

                        if(showMappingRunData(mappingRunData)) {
                            // to the TABLE
                            this.runsTableModel.addRunData(mappingRunData);
                        }
                    }
                }
            }

            // 6. add back the other run data
            for(int i = 0; i < this.runDataList.size(); i++) {
                MappingRunData runData = this.runDataList.get(i);
                boolean found = false;

                for(int j = 0; j < declarations.length; j++) {
                    ProjectDeclaration projectDeclaration = declarations[j];
                    String projectFile = projectDeclaration.getProjectFile();

                    if(projectFile.equals(runData.getProjectFile())) {
                        found = true;

                        MappingRunData mappingRunData = createRunData(runData.getCatalogType(), projectDeclaration, this.fastMode);

                        if(mappingRunData != null) {
                            list3.add(mappingRunData);

                            if(showMappingRunData(mappingRunData)) {
                                // to the TABLE
                                this.runsTableModel.addRunData(mappingRunData);
                            }
                        }

                        break;
                    }
                }

                if(!found) {
                    list3.add(runData);

                    if(showMappingRunData(runData)) {
                        // to the TABLE
                        this.runsTableModel.addRunData(runData);
                    }
                }
            }

            // 7. UPDATE
            this.runDataList = list3;

            Message.print("CatalogTab", "New Mapping Resources : "+this.runDataList.size());
            Message.print("CatalogTab", "New Mapping-Run-Groups : "+this.runGroupDataList.size());

            // 8. Refresh all table models
            refreshAllModels();
            updateCountLabel();
        } catch (Exception e) {
            Message.printError("CatalogTab", e, "Error while set table from listeners");
        }


        // 9. repaint
        repaintTables();

        // 10. reset menus
        updateMenuEnabled();
        // Reselects the overlay objects that were selected before the rebuild, moving their rows
        // to the top of the refilled table.
        this.selectRowsInTable(this.selectedOverlayObjects, true);
        createList2();

        // 11. Update selected overlay objects (for labels)
        String tableType = this.controlCenter.getTableType();

        // Overlay selection is then recomputed from whatever selectRowsInTable picked, replacing
        // the earlier objects with the active overlay's current ones; an empty result stores null.
        if(tableType != null) {
            // TABLE TYPE RUN GROUP
            if(tableType.equals("table_type_run_group")) {
                ArrayList<MapOverlayObject> mapOverlayObjectList = getOverlayObjectsWithMappingRunGroupData(this.selectedRunGroups);
                if(mapOverlayObjectList.size() == 0) {
                    this.setSelectedOverlayObjects(null);
                } else {
                    this.setSelectedOverlayObjects(mapOverlayObjectList);
                }
                // TABLE TYPE RUN
            } else if(tableType.equals("table_type_run")) {
                ArrayList<MapOverlayObject> mapOverlayObjectList = getOverlayObjectsWithMappingRunData(this.selectedRuns);
                if(mapOverlayObjectList.size() == 0) {
                    this.setSelectedOverlayObjects(null);
                } else {
                    this.setSelectedOverlayObjects(mapOverlayObjectList);
                }
                // TABLE TYPE RESOURCE
            } else {
                ArrayList<MapOverlayObject> mapOverlayObjectList = getOverlayObjectsWithResourceData(this.selectedResources);
                if(mapOverlayObjectList.size() == 0) {
                    this.setSelectedOverlayObjects(null);
                } else {
                    this.setSelectedOverlayObjects(mapOverlayObjectList);
                }
            }
        }

        // 12. enable the control panels buttons
        this.controlCenter.setControlPanels();

        // 13. repaint map canvas
        this.controlCenter.repaintMapcanvas();
    }

    /**
     * Updates runs in place without clearing tables: each run whose project file appears in the
     * declarations is rebuilt at the same list index and, if it passes the filter, handed to the
     * model. Unknown declarations are ignored, and groups and resources are untouched.
     */
    public final void refreshMappingRunTableFromListeners(ProjectDeclaration[] declarations) {
        try {
            // 1. clear
            Message.print("CatalogTab", "Refresh Mapping Resources : "+this.runDataList.size());
            Message.print("CatalogTab", "Number of declarations : "+declarations.length);

            this.selectedRuns = null;
            this.runsTable.clearSelection();

            for(int i = 0; i < this.runDataList.size(); i++) {
                MappingRunData runData = this.runDataList.get(i);

                for(int j = 0; j < declarations.length; j++) {
                    ProjectDeclaration declaration = declarations[j];
                    String projectFile = declaration.getProjectFile();

                    if(projectFile.equals(runData.getProjectFile())) {

                        Message.print("CatalogTab", "Get new mapping data : "+runData.getName());

                        MappingRunData data = createRunData(runData.getCatalogType(), declaration, this.fastMode);

                        // A null rebuild keeps the old record in the list, while the merge methods
                        // drop an entry in that case.
                        if(data != null) {
                            Message.print("CatalogTab", "Set new mapping data");

                            this.runDataList.set(i, data);
                            if(showMappingRunData(data)) {
                                // to the TABLE
                                this.runsTableModel.setRunData(data);
                            }
                        }

                        break;
                    }
                }
            }

            this.runsTable.revalidate();
            this.runsTable.repaint();
            updateCountLabel();
        } catch (Exception e) {
            Message.printError("CatalogTab", e, "Error while set Mapping Resource table from listeners");
        }

        // 12. reset menus
        updateMenuEnabled();

        resetSelection();

        // 13. repaint map canvas
        this.controlCenter.repaintMapcanvas();
    }

    /**
     * Keeps every group and run whose project file is not among the removed declarations,
     * preserving their order, and refills both tables through the show filters.
     */
    public final void refreshTableFromListenersAfterRemoving(ProjectDeclaration[] declarations) {
        try {
            Message.print("CatalogTab", "Remove declarations : "+declarations.length);
            Message.print("CatalogTab", "Old Mapping Resources : "+this.runDataList.size());
            Message.print("CatalogTab", "Old Mapping-Run-Groups : "+this.runGroupDataList.size());

            // 1. clear
            clearAllTables();

            // 2. remove run-groups
            ArrayList<MappingRunGroupData> list2 = new ArrayList<>();

            for(int i = 0; i < this.runGroupDataList.size(); i++) {
                MappingRunGroupData data = this.runGroupDataList.get(i);

                boolean found = false;

                for(int j = 0; j < declarations.length; j++) {
                    ProjectDeclaration declaration = declarations[j];
                    String projectFile = declaration.getProjectFile();

                    if(projectFile.equals(data.getProjectFile())) {
                        found = true;
                        break;
                    }
                }

                if(!found) {
                    // ADD old data to the list
                    list2.add(data);

                    if(showMappingRunGroupData(data)) {
                        // to the TABLE
                        this.runGroupsTableModel.addRunGroupData(data);
                    }
                }
            }

            // 3. UPDATE
            this.runGroupDataList = list2;

            // 4. remove runs
            ArrayList<MappingRunData> list3 = new ArrayList<>();

            for(int i = 0; i < this.runDataList.size(); i++) {
                MappingRunData data = this.runDataList.get(i);

                boolean found = false;

                for(int j = 0; j < declarations.length; j++) {
                    ProjectDeclaration declaration = declarations[j];
                    String projectFile = declaration.getProjectFile();

                    if(projectFile.equals(data.getProjectFile())) {
                        found = true;
                        break;
                    }
                }

                if(!found) {
                    // ADD old data to the list
                    list3.add(data);

                    if(showMappingRunData(data)) {
                        // to the TABLE
                        this.runsTableModel.addRunData(data);
                    }
                }
            }

            // 4. UPDATE
            this.runDataList = list3;

            Message.print("CatalogTab", "New Mapping Resources : "+this.runDataList.size());
            Message.print("CatalogTab", "New Mapping-Run-Groups : "+this.runGroupDataList.size());

            // 5. Refresh models
            refreshAllModels();
            updateCountLabel();
        } catch (Exception e) {
            Message.printError("CatalogTab", e, "Error while set table from listeners after removing");
        }

        // 7. repaint
        repaintTables();

        // 8. reset menus
        updateMenuEnabled();

        resetSelection();

        // 10. repaint map canvas
        this.controlCenter.repaintMapcanvas();
    }

    /**
     * Rebuilds matching groups and runs from their declarations so the changed archive flag is
     * read again; with the archive checkbox clear, a freshly archived run then fails
     * showMappingRunData and leaves the table while staying in runDataList.
     */
    public final void refreshTableFromListenersAfterArchivering(ProjectDeclaration[] declarations) {
        try {
            Message.print("CatalogTab", "Archived declarations : "+declarations.length);
            Message.print("CatalogTab", "Old Mapping Resources : "+this.runDataList.size());
            Message.print("CatalogTab", "Old Mapping-Run-Groups : "+this.runGroupDataList.size());

            // 1. clear
            clearAllTables();

            // 2. add run-groups
            ArrayList<MappingRunGroupData> list2 = new ArrayList<>();

            for(int i = 0; i < this.runGroupDataList.size(); i++) {
                MappingRunGroupData data = this.runGroupDataList.get(i);

                boolean found = false;

                for(int j = 0; j < declarations.length; j++) {
                    ProjectDeclaration declaration = declarations[j];
                    String projectFile = declaration.getProjectFile();

                    if(projectFile.equals(data.getProjectFile())) {
                        found = true;

                        MappingRunGroupData mappingRunGroupData = createRunGroupData(data.getCatalogType(), declaration, this.fastMode);

                        if(mappingRunGroupData != null) {
                            list2.add(mappingRunGroupData);

                            if(showMappingRunGroupData(mappingRunGroupData)) {
                                // to the TABLE
                                this.runGroupsTableModel.addRunGroupData(mappingRunGroupData);
                            }
                        }

                        break;
                    }
                }

                if(!found) {
                    list2.add(data);

                    if(showMappingRunGroupData(data)) {
                        // to the TABLE
                        this.runGroupsTableModel.addRunGroupData(data);
                    }

                }
            }

            // 3. UPDATE
            this.runGroupDataList = list2;

            // 4. add runs
            ArrayList<MappingRunData> list3 = new ArrayList<>();

            for(int i = 0; i < this.runDataList.size(); i++) {
                MappingRunData data = this.runDataList.get(i);

                boolean found = false;

                for(int j = 0; j < declarations.length; j++) {
                    ProjectDeclaration declaration = declarations[j];
                    String projectFile = declaration.getProjectFile();

                    if(projectFile.equals(data.getProjectFile())) {
                        found = true;

                        MappingRunData mappingRunData = createRunData(data.getCatalogType(), declaration, this.fastMode);

                        if(mappingRunData != null) {
                            list3.add(mappingRunData);

                            if(showMappingRunData(mappingRunData)) {
                                // to the TABLE
                                this.runsTableModel.addRunData(mappingRunData);
                            }
                        }

                        break;
                    }
                }

                if(!found) {
                    list3.add(data);

                    if (showMappingRunData(data)) {
                        // to the TABLE
                        this.runsTableModel.addRunData(data);
                    }
                }
            }

            // 4. UPDATE
            this.runDataList = list3;

            Message.print("CatalogTab", "New Mapping Resources : "+this.runDataList.size());
            Message.print("CatalogTab", "New Mapping-Run-Groups : "+this.runGroupDataList.size());

            // 5. Refresh models
            refreshAllModels();
            updateCountLabel();
        } catch (Exception e) {
            Message.printError("CatalogTab", e, "Error while set table from listeners after archivering");
        }

        // 7. repaint
        repaintTables();

        // 8. reset menus
        updateMenuEnabled();
        resetSelection();

        // 10. repaint map canvas
        this.controlCenter.repaintMapcanvas();
    }

    /**
     * Keeps the old resources in order and appends the record built for resourceDirName when the
     * extension knows it; bestResourceName is only used in the log line.
     */
    public final void refreshResourceTableAfterAdding(String catalogType, String bestResourceName, String resourceDirName) {
        try {
            Message.print("CatalogTab", "Add Resource : "+bestResourceName+" ("+resourceDirName+")");
            Message.print("CatalogTab", "Old Resources : "+this.resourceDataList.size());

            // 1. clear
            clearAllTables();

            // 2. add old resources
            ArrayList<ResourceData> list2 = new ArrayList<>();

            for(int i = 0; i < this.resourceDataList.size(); i++) {
                ResourceData data = this.resourceDataList.get(i);
                list2.add(data);

                if(showResourceData(data)) {
                    // to the TABLE
                    this.resourcesTableModel.addResourceData(data);
                }
            }

            // 3. add new resource
            ResourceData resourceData = getResourceData(catalogType, resourceDirName);

            // A null result leaves the list as it was before this call.
            if(resourceData != null) {
                // ADD new data to the list
                list2.add(resourceData);

                if(showResourceData(resourceData)) {
                    // to the TABLE
                    this.resourcesTableModel.addResourceData(resourceData);
                }
            }

            // 4. UPDATE
            this.resourceDataList = list2;

            Message.print("CatalogTab", "New Resources : "+this.resourceDataList.size());

            // 5. Refresh models
            refreshAllModels();
            updateCountLabel();
        } catch (Exception e) {
            Message.printError("CatalogTab", e, "Error while set resource table after adding");
        }


        // 4. repaint
        repaintTables();

        // 5. reset menus
        updateMenuEnabled();

        // 5.1 reset map
        resetSelection();

        // 6. repaint map canvas
        this.controlCenter.repaintMapcanvas();
    }

    /**
     * Matches by resource directory name and rebuilds each match at its position, keeping the old
     * record when the rebuild returns null, so the list never shrinks here.
     */
    public final void refreshResourceTableAfterUpdating(ArrayList<ResourceData> resourceDataArrayList) {
        try {
            Message.print("CatalogTab", "Update Resources : "+resourceDataArrayList.size());
            Message.print("CatalogTab", "Old Resources : "+this.resourceDataList.size());

            // 1. clear
            clearAllTables();

            // 2. add old resources
            ArrayList<ResourceData> list2 = new ArrayList<>();

            for(int i = 0; i < this.resourceDataList.size(); i++) {
                ResourceData data = this.resourceDataList.get(i);

                boolean found = false;

                for(int j = 0; j < resourceDataArrayList.size(); j++) {
                    ResourceData resourceData2 = resourceDataArrayList.get(j);
                    String resourceDirName2 = resourceData2.getResourceDirName();

                    if(resourceDirName2.equals(data.getResourceDirName())) {
                        found = true;
                        break;
                    }
                }

                if(!found) {
                    list2.add(data);

                    if(showResourceData(data)) {
                        // to the TABLE
                        this.resourcesTableModel.addResourceData(data);
                    }
                } else {
                    ResourceData resourceData = getResourceData(data.getCatalogType(), data.getResourceDirName());

                    if(resourceData != null) {
                        // ADD new data to the list
                        list2.add(resourceData);

                        if(showResourceData(resourceData)) {
                            // to the TABLE
                            this.resourcesTableModel.addResourceData(resourceData);
                        }
                    } else {
                        list2.add(data);

                        if(showResourceData(data)) {
                            this.resourcesTableModel.addResourceData(data);
                        }
                    }
                }
            }

            // 3. UPDATE
            this.resourceDataList = list2;

            Message.print("CatalogTab", "New Resources : "+this.resourceDataList.size());

            // 4. Refresh models
            refreshAllModels();
            updateCountLabel();
        } catch (Exception e) {
            Message.printError("CatalogTab", e, "Error while set resource table after updating");
        }


        // 4. repaint
        repaintTables();

        // 5. reset menus
        updateMenuEnabled();
        resetSelection();

        // 6. repaint map canvas
        this.controlCenter.repaintMapcanvas();
    }

    /**
     * Drops resources whose directory name equals one in the given list, keeping the rest in
     * order.
     */
    public final void refreshResourceTableAfterRemoving(ArrayList<ResourceData> resourceDataArrayList) {
        try {
            Message.print("CatalogTab", "Remove Resources : "+resourceDataArrayList.size());
            Message.print("CatalogTab", "Old Resources : "+this.resourceDataList.size());

            // 1. clear
            clearAllTables();

            // 2. add old resources
            ArrayList<ResourceData> list2 = new ArrayList<>();

            for(int i = 0; i < this.resourceDataList.size(); i++) {
                ResourceData data = this.resourceDataList.get(i);

                boolean found = false;

                for(int j = 0; j < resourceDataArrayList.size(); j++) {
                    ResourceData resourceData2 = resourceDataArrayList.get(j);
                    String resourceDirName2 = resourceData2.getResourceDirName();

                    if(resourceDirName2.equals(data.getResourceDirName())) {
                        found = true;
                        break;
                    }
                }

                if(!found) {
                    // ADD data to the list
                    list2.add(data);

                    if(showResourceData(data)) {
                        // to the TABLE
                        this.resourcesTableModel.addResourceData(data);
                    }
                }
            }

            // 3. UPDATE
            this.resourceDataList = list2;

            Message.print("CatalogTab", "New Resources : "+this.resourceDataList.size());

            // 5. Refresh models
            refreshAllModels();
            updateCountLabel();
        } catch (Exception e) {
            Message.printError("CatalogTab", e, "Error while set resource table after removing");
        }


        // 4. repaint
        repaintTables();

        // 5. reset menus
        updateMenuEnabled();
        resetSelection();

        // 6. repaint map canvas
        this.controlCenter.repaintMapcanvas();
    }

    public final void setFastMode(boolean fastMode) {
        this.fastMode = fastMode;
    }

    public final boolean getFastMode() {
        return this.fastMode;
    }

    /**
     * Matches the declaration's name against every loaded group's run names, archived groups
     * included since runGroupDataList is unfiltered. A null declaration or an exception yields
     * false.
     */
    public final boolean belongToMappingRunGroup(ProjectDeclaration declaration) {
        if(declaration == null) {
            return false;
        }

        try {
            String name = declaration.getName();

            for(int i = 0; i < this.runGroupDataList.size(); i++) {
                MappingRunGroupData runGroupData = this.runGroupDataList.get(i);
                ArrayList<String> runNames = runGroupData.getRunNames();

                if(runNames.contains(name)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Message.printError("CatalogTab", e, "Error while check if mapping-run belong to mapping-run-group");
        }

        return false;
    }

    /**
     * Scans a group's run contents for collection-date metadata and stores the oldest and newest
     * as day strings. The " - " default, null and unparsable values are skipped, and when none
     * qualify the group's dates stay untouched. Any exception ends the scan with only a log entry.
     */
    private static void setRunGroupDates(MappingRunGroupData runGroupData) {
        try {
            ContentMappingRunObject[] mappingRunObjects = runGroupData.getContentMappingRunObjects();

            if(mappingRunObjects != null) {
                String date1 = null;
                String date2 = null;

                for(int i = 0; i < mappingRunObjects.length; i++) {
                    ContentMappingRunObject mappingRunObject = mappingRunObjects[i];

                    String s = mappingRunObject.getMetaData("metadata_type_collection_date", " - ");

                    if(s != null) {
                        if(!s.equals(" - ")) {

                            Date date = Dates.parseDate(s, null);

                            if(date != null) {
                                // OLDEST
                                if(date1 == null) {
                                    date1 = dateFormat.format(date);
                                } else {
                                    // The stored string parses back to midnight of its day, so a
                                    // later time on that day counts as newer and re-sets the same
                                    // string, while an equal day never replaces the oldest.
                                    if(date.before(dateFormat.parse(date1))) {
                                        date1 = dateFormat.format(date);
                                    }
                                }

                                // NEWEST
                                if(date2 == null) {
                                    date2 = dateFormat.format(date);
                                } else {
                                    if(date.after(dateFormat.parse(date2))) {
                                        date2 = dateFormat.format(date);
                                    }
                                }
                            }
                        }
                    }
                }

                if(date1 != null) {
                    runGroupData.setOldestRun(date1);
                }

                if(date2 != null) {
                    runGroupData.setNewestRun(date2);
                }
            }
        } catch (Exception e) {
            Message.printError("CatalogTab", e, "Error while set run-group dates.");
        }
    }

    /**
     * Public entry that builds a group record with the tab's current fast-mode flag.
     */
    public final MappingRunGroupData getMappingRunGroupData(String catalogType, ProjectDeclaration projectDeclaration) {
        return createRunGroupData(catalogType, projectDeclaration, this.fastMode);
    }

    /**
     * Returns null when the extension has no group content for the declaration; otherwise builds a
     * record titled with the declaration name, colored from the content object, with its dates
     * filled.
     */
    private MappingRunGroupData createRunGroupData(String catalogType, ProjectDeclaration projectDeclaration, boolean fastMode) {
        // 1. Get object from model
        ContentMappingRunGroupObject contentMappingRunGroupObject = getCatalogExtension().getRunGroupContentMapping(catalogType, projectDeclaration);

        if (contentMappingRunGroupObject == null) {
            return null;
        } else {
            MappingRunGroupData mappingRunGroupData = new MappingRunGroupData(catalogType, projectDeclaration, fastMode);
            mappingRunGroupData.setTitle(projectDeclaration.getName());
            mappingRunGroupData.setColor(ColorUtil.getColor(contentMappingRunGroupObject.getColor()));

            // set Mapping Resource Group object
            mappingRunGroupData.setContentObject(contentMappingRunGroupObject);
            setRunGroupDates(mappingRunGroupData);

            return mappingRunGroupData;
        }
    }

    public final MappingRunData getMappingRunData(String catalogType, ProjectDeclaration projectDeclaration) {
        return createRunData(catalogType, projectDeclaration, this.fastMode);
    }

    /**
     * Returns null when the extension has no run content. A ConsolidationCheck against the
     * trajectory extension is built only outside fast mode and only for non-archived runs;
     * otherwise null is stored with the content object.
     */
    private MappingRunData createRunData(String catalogType, ProjectDeclaration projectDeclaration, boolean fastMode) {
        // 1. Get object from model
        ContentMappingRunObject contentMappingRunObject = getCatalogExtension().getRunContentMapping(catalogType, projectDeclaration);

        if(contentMappingRunObject == null) {
            return null;
        } else {
            MappingRunData mappingRunData = new MappingRunData(catalogType, projectDeclaration, fastMode);
            mappingRunData.setTitle(projectDeclaration.getName());
            mappingRunData.setColor(ColorUtil.getColor(contentMappingRunObject.getColor()));

            ConsolidationCheck consolidationCheck = null;

            if(!fastMode && !contentMappingRunObject.isArchive()) {
                consolidationCheck = new ConsolidationCheck(getCatalogExtern().getTrajectoryExtension(), contentMappingRunObject.getDeclaration());
            }

            // set Mapping Resource object
            mappingRunData.setContentObject(contentMappingRunObject, consolidationCheck);

            return mappingRunData;
        }
    }

    /**
     * Looks the resource up by directory name alone, passing null as the other argument; the given
     * catalog type only labels the new record.
     */
    public final ResourceData getResourceData(String catalogType, String resourceDirName) {
        // 1. Get object from model
        ContentResourceObject contentResourceObject = getCatalogExtension().getContentResource(null, resourceDirName);

        if(contentResourceObject == null) {
            return null;
        } else {
            ProjectDeclaration projectDeclaration = contentResourceObject.getDeclaration();

            ResourceData resourceData = new ResourceData(catalogType, projectDeclaration, contentResourceObject.getResourceDirName(), this.fastMode);
            resourceData.setTitle(projectDeclaration.getName());
            resourceData.setColor(ColorUtil.getColor(contentResourceObject.getColor()));

            // set resource object
            resourceData.setContentObject(contentResourceObject);

            return resourceData;
        }
    }

    /**
     * Searches only rows currently in the filtered table models, so a record hidden by archive or
     * search yields null. Resource overlays, chosen by catalog type, match on resource file;
     * otherwise the overlay's table type picks runs or groups matched on project file.
     */
    public final Color getColor(MapOverlayObject overlayObject) {
        String tableType = overlayObject.getTableType();
        String overlayProjectFile = overlayObject.getProjectFile();

        if(overlayObject.getCatalogType().equals("catalog_resources")) {
            for(int i = 0; i < this.resourcesTableModel.getRowCount(); i++) {
                ResourceData resourceData = this.resourcesTableModel.getRecord(i);
                String projectFile = resourceData.getResourceFile();

                if(overlayProjectFile.equals(projectFile)) {
                    return resourceData.getColor();
                }
            }
        } else if(tableType.equals("table_type_run")) {
            for(int i = 0; i < this.runsTableModel.getRowCount(); i++) {
                MappingRunData runData = this.runsTableModel.getRecord(i);
                String projectFile = runData.getProjectFile();

                if(overlayProjectFile.equals(projectFile)) {
                    return runData.getColor();
                }
            }
        } else if(tableType.equals("table_type_run_group")) {
            for(int i = 0; i < this.runGroupsTableModel.getRowCount(); i++) {
                MappingRunGroupData runGroupData = this.runGroupsTableModel.getRecord(i);
                String projectFile = runGroupData.getProjectFile();

                if(overlayProjectFile.equals(projectFile)) {
                    return runGroupData.getColor();
                }
            }
        }

        return null;
    }

    /**
     * Returns the filtered rows as held by the model, whereas getAllMappingRuns returns the full
     * list.
     */
    public final ArrayList<MappingRunData> getMappingRunsInTable() {
        return this.runsTableModel.getRunData();
    }

    /**
     * Returns the live list. The merge methods assign a new list to the field, so a reference kept
     * by a caller stops tracking the tab after them.
     */
    public final ArrayList<MappingRunData> getAllMappingRuns() {
        return this.runDataList;
    }

    public final ArrayList<MappingRunGroupData> getMappingRunGroupsInTable() {
        return this.runGroupsTableModel.getRunGroupData();
    }

    public final ArrayList<MappingRunGroupData> getAllMappingRunGroups() {
        return this.runGroupDataList;
    }

    public final ArrayList<ResourceData> getResourcesInTable() {
        return this.resourcesTableModel.getResourceData();
    }

    public final ArrayList<ResourceData> getAllResources() {
        return this.resourceDataList;
    }

    /**
     * Returns the lead selected row in view order, or -1 without selection; it is not mapped
     * through the sorted model.
     */
    public final int getSelectedRowMappingRuns() {
        return this.runsTable.getSelectedRow();
    }

    public final int getSelectedRowMappingRunGroups() {
        return this.runGroupsTable.getSelectedRow();
    }

    public final int getSelectedRowResources() {
        return this.resourcesTable.getSelectedRow();
    }

    public final void repaintTables() {
        this.runGroupsTable.revalidate();
        this.runGroupsTable.repaint();
        this.runsTable.revalidate();
        this.runsTable.repaint();
        this.resourcesTable.revalidate();
        this.resourcesTable.repaint();
    }

    /**
     * Maps a view row through the sorted model and reads that record from the plain model.
     */
    public final MappingRunData getMappingRunData(int row) {
        int viewIndex = this.runsSortedModel.getUnsortedRowIndex(row);
        return this.runsTableModel.getRecord(viewIndex);
    }

    public final MappingRunGroupData getMappingRunGroupData(int row) {
        int viewIndex = this.runGroupsSortedModel.getUnsortedRowIndex(row);
        return this.runGroupsTableModel.getRecord(viewIndex);
    }

    public final ResourceData getResourceData(int row) {
        int viewIndex = this.resourcesSortedModel.getUnsortedRowIndex(row);
        return this.resourcesTableModel.getRecord(viewIndex);
    }

    public final boolean isHighlightOrfantRuns() {
        return this.controlCenter.isHighlightOrfantRuns();
    }

    public final Color getTableBackgroundColor() {
        return this.runsTable.getBackground();
    }

    public final boolean isColoredByStatus() {
        return this.controlCenter.isColoredByStatus();
    }

    public final boolean useUniqueColoring() {
        return this.controlCenter.useUniqueColoring();
    }

    /**
     * Turns the given overlay objects into the table selection by moving matching rows to the top
     * and selecting rows 0 to n-1. Rows [r0..r4] with matches r2 and r4 become [r2, r4, r0, r1,
     * r3] with rows 0 to 1 selected. Null clears every selection and only refreshes menus and
     * count.
     */
    public final void selectRowsInTable(ArrayList<MapOverlayObject> overlayObjects, boolean requestFocus) {
        this.runGroupsTable.clearSelection();
        this.runsTable.clearSelection();
        this.resourcesTable.clearSelection();

        this.selectedRunGroups = null;
        this.selectedRuns = null;
        this.selectedResources = null;

        if(overlayObjects == null) {
            updateMenuEnabled();
            updateCountLabel();
            return;
        }

        // 1. Get table type.
        String tableType = this.controlCenter.getTableType();

        if (tableType != null) {
            // TABLE TYPE RESOURCE
            if (tableType.equals("table_type_resource")) {
                // 1. clear sort
                this.resourcesTable.getRowSorter().setSortKeys(null);

                // 3. update tables
                this.resourcesTableModel.fireTableStructureChanged();
                // Sort keys were cleared just above and the structure refired so the rebuilt order
                // shows unsorted; since the structure change recreates the columns, widths are
                // applied again.
                this.resourcesTableModel.setWidthTable(this.resourcesTable);

                // 4. sort first the selected resources
                this.selectedResources = new ArrayList<>();
                ArrayList<ResourceData> resourceDataList2 = new ArrayList<>();
                int counter = 0;

                for(int i = 0; i < this.resourcesTableModel.getRowCount(); i++) {
                    ResourceData resourceData = this.resourcesTableModel.getRecord(i);
                    // Records whose availability is still null cannot be selected, but stay in
                    // the rebuilt table.
                    if (resourceData.getAvailable() != null) {
                        boolean found = false;

                        for (int j = 0; j < overlayObjects.size(); j++) {
                            MapOverlayObject overlayObject = overlayObjects.get(j);
                            String projectFile = overlayObject.getProjectFile();

                            // Overlay and record are paired by file path: resource file for
                            // resources, project file for runs and groups. Each record joins the
                            // selection at most once because the inner loop breaks on the first
                            // match.
                            if (projectFile.equals(resourceData.getResourceFile())) {
                                // to the selection
                                this.selectedResources.add(resourceData);
                                counter++;
                                found = true;
                                break;
                            }
                        }

                        // otherwise add to the other-data
                        if (!found) {
                            resourceDataList2.add(resourceData);
                        }
                    } else {
                        resourceDataList2.add(resourceData);
                    }
                }

                // 5. RELOAD table
                this.resourcesTableModel.clearTable();

                // clear selection again (HACK)
                this.resourcesTable.clearSelection();

                for(int i = 0; i < this.selectedResources.size(); i++) {
                    ResourceData resourceData = this.selectedResources.get(i);
                    this.resourcesTableModel.addResourceData(resourceData);
                }
                for(int i = 0; i < resourceDataList2.size(); i++) {
                    ResourceData resourceData = resourceDataList2.get(i);
                    this.resourcesTableModel.addResourceData(resourceData);
                }

                // 6. REPAINT TABLE
                this.repaintTables();

                // 7. select first
                if(counter != 0) {
                    // counter equals the number of selected records, which now occupy the first
                    // rows, so the interval covers exactly them.
                    this.resourcesTable.setRowSelectionInterval(0, counter - 1);
                }

                // 8. update map?
                if(requestFocus) {
                    // 8.1 scroll to first position
                    int row = 0;
                    int col = 0;
                    this.resourcesTable.scrollRectToVisible(this.resourcesTable.getCellRect(row, col, true));
                }

                // 9. update menu
                updateMenuEnabled();

                // TABLE TYPE RUN GROUP
            } else if (tableType.equals("table_type_run_group")) {
                // 1. clear sort
                this.runGroupsTable.getRowSorter().setSortKeys(null);

                // 3. update tables
                this.runGroupsTableModel.fireTableStructureChanged();
                this.runGroupsTableModel.setWidthTable(this.runGroupsTable);

                // 4. sort first the selected run-groups
                this.selectedRunGroups = new ArrayList<>();
                ArrayList<MappingRunGroupData> runGroupDataList2 = new ArrayList<>();
                int counter = 0;

                // Same rebuild as for resources, with groups matched on project file.
                for(int i = 0; i < this.runGroupsTableModel.getRowCount(); i++) {
                    MappingRunGroupData runGroupData = this.runGroupsTableModel.getRecord(i);
                    if (runGroupData.getAvailable() != null) {
                        boolean found = false;

                        for (int j = 0; j < overlayObjects.size(); j++) {
                            MapOverlayObject overlayObjct = overlayObjects.get(j);
                            String projectFile = overlayObjct.getProjectFile();

                            if (projectFile.equals(runGroupData.getProjectFile())) {
                                // to the selection
                                this.selectedRunGroups.add(runGroupData);
                                counter++;
                                found = true;
                                break;
                            }
                        }

                        // otherwise add to the other-data
                        if (!found) {
                            runGroupDataList2.add(runGroupData);
                        }
                    } else {
                        runGroupDataList2.add(runGroupData);
                    }
                }

                // 5. RELOAD table
                this.runGroupsTableModel.clearTable();

                // clear selection again (HACK)
                this.runGroupsTable.clearSelection();

                for(int i = 0; i < this.selectedRunGroups.size(); i++) {
                    MappingRunGroupData runGroupData = this.selectedRunGroups.get(i);
                    this.runGroupsTableModel.addRunGroupData(runGroupData);
                }
                for(int i = 0; i < runGroupDataList2.size(); i++) {
                    MappingRunGroupData runGroupData = runGroupDataList2.get(i);
                    this.runGroupsTableModel.addRunGroupData(runGroupData);
                }

                // 6. REPAINT TABLE
                this.repaintTables();

                // 7. select first
                if(counter != 0) {
                    this.runGroupsTable.setRowSelectionInterval(0, counter - 1);
                }

                // 8. update map?
                if(requestFocus) {
                    // 8.1 scroll to first position
                    int row = 0;
                    int col = 0;
                    this.runGroupsTable.scrollRectToVisible(this.runGroupsTable.getCellRect(row, col, true));
                }

                // 9. update menu
                updateMenuEnabled();

                // TABLE TYPE RUN
            } else {
                // 1. clear sort
                this.runsTable.getRowSorter().setSortKeys(null);

                // 3. update tables
                this.runsTableModel.fireTableStructureChanged();
                this.runsTableModel.setWidthTable(this.runsTable);

                // 4. sort first the selected runs
                this.selectedRuns = new ArrayList<>();
                ArrayList<MappingRunData> runDataList2 = new ArrayList<>();
                int counter = 0;

                // Same rebuild for runs, with runs matched on project file.
                for(int i = 0; i < this.runsTableModel.getRowCount(); i++) {
                    MappingRunData runData = this.runsTableModel.getRecord(i);
                    if (runData.getAvailable() != null) {
                        boolean found = false;

                        for (int j = 0; j < overlayObjects.size(); j++) {
                            MapOverlayObject overlayObjct = overlayObjects.get(j);
                            String projectFile = overlayObjct.getProjectFile();

                            if (projectFile.equals(runData.getProjectFile())) {
                                // to the selection
                                this.selectedRuns.add(runData);
                                counter++;
                                found = true;
                                break;
                            }
                        }

                        // otherwise add to the other-data
                        if (!found) {
                            runDataList2.add(runData);
                        }
                    } else {
                        runDataList2.add(runData);
                    }
                }

                // 5. RELOAD table
                this.runsTableModel.clearTable();

                // clear selection again (HACK)
                this.runsTable.clearSelection();

                for(int i = 0; i < this.selectedRuns.size(); i++) {
                    MappingRunData runData = this.selectedRuns.get(i);
                    this.runsTableModel.addRunData(runData);
                }
                for(int i = 0; i < runDataList2.size(); i++) {
                    MappingRunData runData = runDataList2.get(i);
                    this.runsTableModel.addRunData(runData);
                }

                // 6. REPAINT TABLE
                this.repaintTables();

                // 7. select first
                if(counter != 0) {
                    this.runsTable.setRowSelectionInterval(0, counter - 1);
                }

                // 8. update map?
                if(requestFocus) {
                    // 8.1 scroll to first position
                    int row = 0;
                    int col = 0;
                    this.runsTable.scrollRectToVisible(this.runsTable.getCellRect(row, col, true));
                }

                // 9. update menu
                updateMenuEnabled();
            }
        }

        updateCountLabel();
    }

    /**
     * Stores the model index of the resource whose file path equals the given one, or -1 when it
     * is absent or the argument is null. getPath compares the paths as written, without resolving
     * them.
     */
    public final void saveRowIndexFromResourceTable(String projectFile) {
        this.savedResourceRowIndex = -1;

        if(projectFile == null) {
            return;
        }

        File f = new File(projectFile);
        String absolutePath1 = f.getPath();

        for(int i = 0; i < this.resourcesTableModel.getRowCount(); i++) {
            ResourceData resourceData = this.resourcesTableModel.getRecord(i);

            File file = new File(resourceData.getResourceFile());
            String absolutePath2 = file.getPath();

            if(absolutePath1.equals(absolutePath2)) {
                this.savedResourceRowIndex = i;
                return;
            }
        }
    }

    public final int getSavedRowIndexFromResourceTable() {
        return this.savedResourceRowIndex;
    }

    @Override
    public final void keyTyped(KeyEvent e) {

    }

    @Override
    public final void keyPressed(KeyEvent e) {
        // Enter in the search field reapplies the filters to the current table through
        // setTab(null); the key char is compared with VK_ENTER, which has the newline value.
        if(e.getSource() == this.searchField) {
            if(e.getKeyChar() == KeyEvent.VK_ENTER) {
                setTab(null);
            }
        }
    }

    @Override
    public final void keyReleased(KeyEvent e) {
        // Arrow keys and Enter select the lead row alone, while releasing A takes every selected
        // row. In resource mode only the resource table is handled; otherwise the group and run
        // tables are told apart by event source.
        int keyCode = e.getKeyCode();

        // 1. get type
        String tableType = this.controlCenter.getTableType();

        // TABLE TYPE RESOURCE
        if (tableType != null && tableType.equals("table_type_resource")) {
            if (e.getSource() == this.resourcesTable) {
                if (keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_ENTER) {
                    int row = resourcesTable.getSelectedRow();
                    selectResource(row, false);
                } else if (keyCode == KeyEvent.VK_A) {
                    int[] rows = resourcesTable.getSelectedRows();
                    selectResourcesByRows(rows);
                }
            }
            // TABLE TYPE RUN GROUP
        } else {
            if (e.getSource() == this.runGroupsTable) {
                if (keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_ENTER) {
                    int row = runGroupsTable.getSelectedRow();
                    selectMappingRunGroup(row, false);
                } else if (keyCode == KeyEvent.VK_A) {
                    int[] rows = runGroupsTable.getSelectedRows();
                    selectRunGroupsByRows(rows);
                }
            }

            // TABLE TYPE RUN
            if (e.getSource() == this.runsTable) {
                if (keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_ENTER) {
                    int row = runsTable.getSelectedRow();
                    selectMappingRun(row, false);
                } else if (keyCode == KeyEvent.VK_A) {
                    int[] rows = runsTable.getSelectedRows();
                    selectRunsByRows(rows);
                }
            }
        }
    }

    /**
     * Selects one run by view row. Negative rows are ignored, requestFocus also sets the table
     * selection, and a record with null availability returns before the selection list changes;
     * otherwise menus, overlays, panels, map and count are refreshed in that order.
     */
    public final void selectMappingRun(int row, boolean requestFocus) {
        if(row < 0) {
            return;
        }
        if(requestFocus) {
            this.runsTable.setRowSelectionInterval(row, row);
        }

        int viewIndex = this.runsSortedModel.getUnsortedRowIndex(row);

        MappingRunData mappingRunData = this.runsTableModel.getRecord(viewIndex);
        if(mappingRunData.getAvailable() == null) {
            return;
        }

        // The list is replaced rather than appended, so this always leaves exactly one selected
        // run.
        this.selectedRuns = new ArrayList<>();
        this.selectedRuns.add(mappingRunData);

        updateMenuEnabled();

        ArrayList<MapOverlayObject> overlayObjects = getOverlayObjectsWithMappingRunData(this.selectedRuns);
        Message.print("CatalogTab", "Select Mapping RUNS : "+overlayObjects.size());

        if(overlayObjects.size() == 0) {
            this.setSelectedOverlayObjects(null);
        } else {
            this.setSelectedOverlayObjects(overlayObjects);
        }

        this.controlCenter.setControlPanels();
        this.controlCenter.repaintMapcanvas();
        updateCountLabel();
    }

    /**
     * Builds the selection from all given view rows, skipping null-availability records, so five
     * rows with two unresolved give three runs.
     */
    private void selectRunsByRows(int[] rows) {
        this.selectedRuns = new ArrayList<>();

        for(int i = 0; i < rows.length; i++) {
            int row = rows[i];
            int viewIndex = this.runsSortedModel.getUnsortedRowIndex(row);

            MappingRunData mappingRunData = this.runsTableModel.getRecord(viewIndex);
            if(mappingRunData.getAvailable() == null) {
                continue;
            }
            this.selectedRuns.add(mappingRunData);
        }

        updateMenuEnabled();

        ArrayList<MapOverlayObject> overlayObjects = getOverlayObjectsWithMappingRunData(this.selectedRuns);
        Message.print("CatalogTab", "Select Mapping RUNS : "+overlayObjects.size());

        if(overlayObjects.size() == 0) {
            this.setSelectedOverlayObjects(null);
        } else {
            this.setSelectedOverlayObjects(overlayObjects);
        }

        this.controlCenter.setControlPanels();
        this.controlCenter.repaintMapcanvas();
        updateCountLabel();
    }

    /**
     * Same steps as selectMappingRun for the group table.
     */
    public final void selectMappingRunGroup(int row, boolean requestFocus) {
        if(row < 0) {
            return;
        }
        if(requestFocus) {
            this.runGroupsTable.setRowSelectionInterval(row, row);
        }

        int viewIndex = this.runGroupsSortedModel.getUnsortedRowIndex(row);

        MappingRunGroupData mappingRunGroupData = this.runGroupsTableModel.getRecord(viewIndex);
        if(mappingRunGroupData.getAvailable() == null) {
            return;
        }

        this.selectedRunGroups = new ArrayList<>();
        this.selectedRunGroups.add(mappingRunGroupData);

        updateMenuEnabled();

        ArrayList<MapOverlayObject> overlayObjects = getOverlayObjectsWithMappingRunGroupData(this.selectedRunGroups);
        Message.print("CatalogTab", "Select Mapping RUN_GROUPS : "+overlayObjects.size());

        if(overlayObjects.size() == 0) {
            this.setSelectedOverlayObjects(null);
        } else {
            this.setSelectedOverlayObjects(overlayObjects);
        }

        this.controlCenter.setControlPanels();
        this.controlCenter.repaintMapcanvas();
        updateCountLabel();
    }

    private void selectRunGroupsByRows(int[] rows) {
        this.selectedRunGroups = new ArrayList<>();

        for(int i = 0; i < rows.length; i++) {
            int row = rows[i];
            int viewIndex = this.runGroupsSortedModel.getUnsortedRowIndex(row);

            MappingRunGroupData mappingRunGroupData = this.runGroupsTableModel.getRecord(viewIndex);
            if(mappingRunGroupData.getAvailable() == null) {
                continue;
            }
            this.selectedRunGroups.add(mappingRunGroupData);
        }

        updateMenuEnabled();

        ArrayList<MapOverlayObject> overlayObjects = getOverlayObjectsWithMappingRunGroupData(this.selectedRunGroups);
        Message.print("CatalogTab", "Select Mapping RUN-GROUPS : "+overlayObjects.size());

        if(overlayObjects.size() == 0) {
            this.setSelectedOverlayObjects(null);
        } else {
            this.setSelectedOverlayObjects(overlayObjects);
        }

        this.controlCenter.setControlPanels();
        this.controlCenter.repaintMapcanvas();
        updateCountLabel();
    }

    /**
     * Like selectMappingRun with one extra guard: an empty table returns before any row mapping.
     */
    public final void selectResource(int row, boolean requestFocus) {
        if(row < 0) {
            return;
        }

        // 1. when resource table empty, don't calculate
        if(this.resourcesTable.getRowCount() == 0) {
            return;
        }

        // 2. Check row
        if(requestFocus) {
            this.resourcesTable.setRowSelectionInterval(row, row);
        }

        int viewIndex = this.resourcesSortedModel.getUnsortedRowIndex(row);

        ResourceData resourceData = this.resourcesTableModel.getRecord(viewIndex);
        if(resourceData.getAvailable() == null) {
            return;
        }

        ArrayList<ResourceData> resourceDataList = new ArrayList<>();
        resourceDataList.add(resourceData);

        this.selectedResources = resourceDataList;
        updateMenuEnabled();

        ArrayList<MapOverlayObject> overlayObjects = getOverlayObjectsWithResourceData(this.selectedResources);
        Message.print("CatalogTab", "Select RESOURCES : "+overlayObjects.size());

        if(overlayObjects.size() == 0) {
            this.setSelectedOverlayObjects(null);
        } else {
            this.setSelectedOverlayObjects(overlayObjects);
        }

        this.controlCenter.setControlPanels();
        this.controlCenter.repaintMapcanvas();
        updateCountLabel();
    }

    private void selectResourcesByRows(int[] rows) {
        this.selectedResources = new ArrayList<>();

        for(int i = 0; i < rows.length; i++) {
            int row = rows[i];
            int viewIndex = this.resourcesSortedModel.getUnsortedRowIndex(row);

            ResourceData resourceData = this.resourcesTableModel.getRecord(viewIndex);
            if(resourceData.getAvailable() == null) {
                continue;
            }
            this.selectedResources.add(resourceData);
        }

        updateMenuEnabled();

        ArrayList<MapOverlayObject> overlayObjects = getOverlayObjectsWithResourceData(this.selectedResources);
        Message.print("CatalogTab", "Select RESOURCES : "+overlayObjects.size());

        if(overlayObjects.size() == 0) {
            this.setSelectedOverlayObjects(null);
        } else {
            this.setSelectedOverlayObjects(overlayObjects);
        }

        this.controlCenter.setControlPanels();
        this.controlCenter.repaintMapcanvas();
        updateCountLabel();
    }

    /**
     * A right button shows the popup from clicked, pressed and released alike, and each call
     * refreshes menu enablement first.
     */
    @Override
    public final void mouseClicked(MouseEvent e) {
        if(SwingUtilities.isRightMouseButton(e)) {
            Component component = e.getComponent();
            showPopup(component, e.getX(), e.getY());
        }
    }

    @Override
    public final void mousePressed(MouseEvent e) {
        if(SwingUtilities.isRightMouseButton(e)) {
            Component component = e.getComponent();
            showPopup(component, e.getX(), e.getY());
        }
    }

    @Override
    public final void mouseReleased(MouseEvent e) {
        // A left-button release rebuilds the clicked table's selection from its selected rows.
        // Double clicks with one resolved record zoom the map, and with unique coloring a click on
        // the color column of a single selected row opens a color chooser.
        if(SwingUtilities.isRightMouseButton(e)) {
            Component component = e.getComponent();
            showPopup(component, e.getX(), e.getY());
        } else {
            // TABLE TYPE RUN GROUP
            if(e.getSource() == this.runGroupsTable) {
                int columnIndex = this.runGroupsTable.columnAtPoint(e.getPoint());

                // COLORING for Run Group
                if(useUniqueColoring()) {
                    // The chooser opens only with exactly one selected row and a click on the
                    // color column; any other click falls through to the normal selection branch.
                    if (this.runGroupsTable.getSelectedRows().length == 1 && columnIndex == MappingRunGroupsTableModel.INDEX_COLOR) {
                        this.selectedRunGroups = new ArrayList<>();

                        int row = this.runGroupsTable.rowAtPoint(e.getPoint());
                        int viewIndex = this.runGroupsSortedModel.getUnsortedRowIndex(row);
                        MappingRunGroupData runGroupData = this.runGroupsTableModel.getRecord(viewIndex);

                        // An unresolved record returns here with selectedRunGroups left empty and
                        // the overlay selection unchanged.
                        if(runGroupData.getAvailable() == null) {
                            return;
                        }

                        // 1. choose color
                        String title = Settings.getLanguage("catalog.tab.choosecolor.run_group.title", "Choose Group of Runs Color");
                        Color selectedColor = JColorChooser.showDialog(null, title, runGroupData.getColor());

                        // 2. update mapping-run-group
                        if (selectedColor != null) {
                            // Cancelling the chooser returns null and keeps the old color; a
                            // chosen color is set on the record and persisted as a string through
                            // updateColorMapping.
                            runGroupData.setColor(selectedColor);
                            String color = ColorUtil.getColor(selectedColor);
                            this.controlCenter.getCatalogExtension().updateColorMapping(
                                    runGroupData.getCatalogType(),
                                    runGroupData.getProjectDeclaration(),
                                    color
                            );
                        }

                        // 3. update selection
                        this.selectedRunGroups.add(runGroupData);
                        this.runGroupsTable.repaint();
                    } else {
                        this.selectedRunGroups = new ArrayList<>();

                        int[] rows = this.runGroupsTable.getSelectedRows();

                        for (int i = 0; i < rows.length; i++) {
                            int row = rows[i];
                            int viewIndex = this.runGroupsSortedModel.getUnsortedRowIndex(row);

                            MappingRunGroupData runGroupData = this.runGroupsTableModel.getRecord(viewIndex);
                            if (runGroupData.getAvailable() == null) {
                                continue;
                            }
                            this.selectedRunGroups.add(runGroupData);
                        }

                        updateMenuEnabled();

                        int clickCount = e.getClickCount();

                        // Zooms only with exactly one resolved group, using its bounds in the
                        // control center's view CRS.
                        if (clickCount == 2 && this.selectedRunGroups.size() == 1) {
                            String srsName = this.controlCenter.getViewCRS();
                            MappingRunGroupData runGroupData = this.selectedRunGroups.get(0);
                            this.controlCenter.setMapcanvasWithBounds(runGroupData.getBoundsEnvelope(srsName));
                        }
                    }
                } else {
                    this.selectedRunGroups = new ArrayList<>();

                    int[] rows = this.runGroupsTable.getSelectedRows();

                    for (int i = 0; i < rows.length; i++) {
                        int row = rows[i];
                        int viewIndex = this.runGroupsSortedModel.getUnsortedRowIndex(row);

                        MappingRunGroupData runGroupData = this.runGroupsTableModel.getRecord(viewIndex);
                        if (runGroupData.getAvailable() == null) {
                            continue;
                        }
                        this.selectedRunGroups.add(runGroupData);
                    }

                    updateMenuEnabled();

                    int clickCount = e.getClickCount();

                    if (clickCount == 2 && this.selectedRunGroups.size() == 1) {
                        String srsName = this.controlCenter.getViewCRS();
                        MappingRunGroupData runGroupData = this.selectedRunGroups.get(0);
                        this.controlCenter.setMapcanvasWithBounds(runGroupData.getBoundsEnvelope(srsName));
                    }
                }

                // list
                ArrayList<MapOverlayObject> overlayObjects = getOverlayObjectsWithMappingRunGroupData(this.selectedRunGroups);
                Message.print("CatalogTab", "Select RUN-GROUPS when mouse clicked : "+overlayObjects.size());
                if(overlayObjects.size() == 0) {
                    this.setSelectedOverlayObjects(null);
                } else {
                    this.setSelectedOverlayObjects(overlayObjects);
                }

                this.controlCenter.setControlPanels();
                this.controlCenter.repaintMapcanvas();
                updateCountLabel();
            }

            // TABLE TYPE RUN
            if(e.getSource() == this.runsTable) {
                int columnIndex = this.runsTable.columnAtPoint(e.getPoint());

                // For runs a double click is handled first: on the status column with one selected
                // row it may bring the consolidation sidebar forward, elsewhere it zooms to a
                // single selected run.
                if(e.getClickCount() == 2) {
                    if (this.runsTable.getSelectedRows().length == 1 && columnIndex == MappingRunsTableModel.INDEX_STATUS) {
                        this.selectedRuns = new ArrayList<>();

                        int row = this.runsTable.rowAtPoint(e.getPoint());
                        int viewIndex = this.runsSortedModel.getUnsortedRowIndex(row);
                        MappingRunData runData = this.runsTableModel.getRecord(viewIndex);

                        if (runData.getAvailable() == null) {
                            return;
                        }

                        boolean canBeConsolidated = runData.canBeConsolidate();
                        Message.print("CatalogTab", "Can be consolidated? " + canBeConsolidated);

                        // The sidebar opens only when the run can be consolidated and the
                        // extension exists; the run becomes the sole selection either way.
                        if (canBeConsolidated && this.getCatalogExtension().getConsolidationExtension() != null) {
                            ProjectDeclaration projectDeclaration = runData.getProjectDeclaration();
                            this.getCatalogExtension().getConsolidationExtension().sidebarToFront(projectDeclaration);
                        }

                        this.selectedRuns.add(runData);
                        updateMenuEnabled();
                        this.runsTable.repaint();
                    } else {
                        this.selectedRuns = new ArrayList<>();

                        int[] rows = this.runsTable.getSelectedRows();

                        for (int i = 0; i < rows.length; i++) {
                            int row = rows[i];
                            int viewIndex = this.runsSortedModel.getUnsortedRowIndex(row);

                            MappingRunData runData = this.runsTableModel.getRecord(viewIndex);
                            if (runData.getAvailable() == null) {
                                continue;
                            }
                            this.selectedRuns.add(runData);
                        }

                        updateMenuEnabled();

                        // Run zoom calls getBoundsEnvelope without a CRS argument, unlike the
                        // group zoom.
                        if (this.selectedRuns.size() == 1) {
                            MappingRunData data = this.selectedRuns.get(0);
                            this.controlCenter.setMapcanvasWithBounds(data.getBoundsEnvelope());
                        }
                    }
                } else {
                    // COLORING
                    if (useUniqueColoring()) {
                        if (this.runsTable.getSelectedRows().length == 1 && columnIndex == MappingRunsTableModel.INDEX_COLOR) {
                            this.selectedRuns = new ArrayList<>();

                            int row = this.runsTable.rowAtPoint(e.getPoint());
                            int viewIndex = this.runsSortedModel.getUnsortedRowIndex(row);
                            MappingRunData runData = this.runsTableModel.getRecord(viewIndex);

                            if (runData.getAvailable() == null) {
                                return;
                            }

                            // 1. choose color
                            String title = Settings.getLanguage("catalog.tab.choosecolor.runs.title", "Choose Run Color");
                            Color selectedColor = JColorChooser.showDialog(null, title, runData.getColor());

                            // 2. update mapping-run
                            if (selectedColor != null) {
                                runData.setColor(selectedColor);
                                String color = ColorUtil.getColor(selectedColor);
                                this.getCatalogExtension().updateColorMapping(
                                        runData.getCatalogType(),
                                        runData.getProjectDeclaration(),
                                        color
                                );
                            }

                            // 3. update selection
                            this.selectedRuns.add(runData);

                            this.runsTable.repaint();
                        } else {
                            this.selectedRuns = new ArrayList<>();

                            int[] rows = this.runsTable.getSelectedRows();

                            for (int i = 0; i < rows.length; i++) {
                                int row = rows[i];
                                int viewIndex = this.runsSortedModel.getUnsortedRowIndex(row);

                                MappingRunData runData = this.runsTableModel.getRecord(viewIndex);
                                if (runData.getAvailable() == null) {
                                    continue;
                                }
                                this.selectedRuns.add(runData);
                            }

                            updateMenuEnabled();
                        }
                    } else {
                        this.selectedRuns = new ArrayList<>();

                        int[] rows = this.runsTable.getSelectedRows();

                        for (int i = 0; i < rows.length; i++) {
                            int row = rows[i];
                            int viewIndex = this.runsSortedModel.getUnsortedRowIndex(row);

                            MappingRunData runData = this.runsTableModel.getRecord(viewIndex);
                            if (runData.getAvailable() == null) {
                                continue;
                            }
                            this.selectedRuns.add(runData);
                        }

                        updateMenuEnabled();
                    }
                }

                // list
                ArrayList<MapOverlayObject> overlayObjects = getOverlayObjectsWithMappingRunData(this.selectedRuns);

                Message.print("CatalogTab", "Select RUNS when mouse clicked : "+overlayObjects.size());

                if(overlayObjects.size() == 0) {
                    this.setSelectedOverlayObjects(null);
                } else {
                    this.setSelectedOverlayObjects(overlayObjects);
                }

                this.controlCenter.setControlPanels();
                this.controlCenter.repaintMapcanvas();
                updateCountLabel();
            }

            // TABLE TYPE RESOURCE
            if(e.getSource() == this.resourcesTable) {
                int columnIndex = this.resourcesTable.columnAtPoint(e.getPoint());

                // COLORING
                if(useUniqueColoring()) {
                    // Resource colors are persisted through updateColorResources together with the
                    // resource directory name.
                    if (this.resourcesTable.getSelectedRows().length == 1 && columnIndex == ResourcesTableModel.INDEX_COLOR) {
                        this.selectedResources = new ArrayList<>();

                        int row = this.resourcesTable.rowAtPoint(e.getPoint());
                        int viewIndex = this.resourcesSortedModel.getUnsortedRowIndex(row);
                        ResourceData resourceData = this.resourcesTableModel.getRecord(viewIndex);

                        if(resourceData.getAvailable() == null) {
                            return;
                        }

                        // 1. choose color
                        String title = Settings.getLanguage("catalog.tab.choosecolor.resources.title", "Choose Resource Color");
                        Color selectedColor = JColorChooser.showDialog(null, title, resourceData.getColor());

                        // 2. update resource
                        if (selectedColor != null) {
                            resourceData.setColor(selectedColor);
                            String color = ColorUtil.getColor(selectedColor);
                            String resourceDir = resourceData.getResourceDirName();
                            this.controlCenter.getCatalogExtension().updateColorResources(resourceData.getProjectDeclaration(), color, resourceDir);
                        }

                        // 3. update selection
                        this.selectedResources.add(resourceData);
                        this.resourcesTable.repaint();
                    } else {
                        this.selectedResources = new ArrayList<>();

                        int[] rows = this.resourcesTable.getSelectedRows();

                        for (int i = 0; i < rows.length; i++) {
                            int row = rows[i];
                            int viewIndex = this.resourcesSortedModel.getUnsortedRowIndex(row);

                            ResourceData resourceData = this.resourcesTableModel.getRecord(viewIndex);
                            if (resourceData.getAvailable() == null) {
                                continue;
                            }
                            this.selectedResources.add(resourceData);
                        }

                        updateMenuEnabled();

                        int clickCount = e.getClickCount();

                        if (clickCount == 2 && this.selectedResources.size() == 1) {
                            ResourceData data = this.selectedResources.get(0);
                            this.controlCenter.setMapcanvasWithBounds(data.getBounds2());
                        }
                    }
                } else {
                    this.selectedResources = new ArrayList<>();

                    int[] rows = this.resourcesTable.getSelectedRows();

                    for (int i = 0; i < rows.length; i++) {
                        int row = rows[i];
                        int viewIndex = this.resourcesSortedModel.getUnsortedRowIndex(row);

                        ResourceData resourceData = this.resourcesTableModel.getRecord(viewIndex);
                        if (resourceData.getAvailable() == null) {
                            continue;
                        }
                        this.selectedResources.add(resourceData);
                    }

                    updateMenuEnabled();

                    int clickCount = e.getClickCount();

                    if (clickCount == 2 && this.selectedResources.size() == 1) {
                        ResourceData data = this.selectedResources.get(0);
                        this.controlCenter.setMapcanvasWithBounds(data.getBounds2());
                    }
                }

                // list
                ArrayList<MapOverlayObject> overlayObjects = getOverlayObjectsWithResourceData(this.selectedResources);

                Message.print("CatalogTab", "Select RESOURCES when mouse clicked : "+overlayObjects.size());

                if(overlayObjects.size() == 0) {
                    this.setSelectedOverlayObjects(null);
                } else {
                    this.setSelectedOverlayObjects(overlayObjects);
                }

                this.controlCenter.setControlPanels();
                this.controlCenter.repaintMapcanvas();
                updateCountLabel();
            }
        }
    }

    @Override
    public final void mouseEntered(MouseEvent e) {

    }

    @Override
    public final void mouseExited(MouseEvent e) {

    }

    /**
     * Returns false without a message when the extern refuses another open group; a failed open
     * shows a warning dialog, and exceptions are logged and also return false.
     */
    private boolean openRunGroup(MappingRunGroupData mappingRunGroupData) {
        try {
            // 1. can open
            String catalogType = mappingRunGroupData.getCatalogType();
            if(!getCatalogExtern().canOpenAnotherRunOrRunGroup(catalogType, "table_type_run_group")) {
                return false;
            }

            // 2. get declaration
            ProjectDeclaration projectDeclaration = mappingRunGroupData.getProjectDeclaration();

            // 3. open project
            boolean b = getCatalogExtern().openMappingProject(catalogType, "table_type_run_group", projectDeclaration);

            if(b) {
                return true;
            } else {
                // 3.1 WARNING
                final String title = Settings.getLanguage("catalog.tab.open.run_group.dialog.title", "Open Group of Runs");
                final String message = Settings.getLanguage("catalog.tab.open.run_group.dialog.message", "Group of Runs cannot be opened!");
                MessageDialog.showWarningDialog(null, message, title);
                return false;
            }
        } catch (Exception e) {
            Message.printError("CatalogTab", e, "Error while open mapping-run-group");
            return false;
        }
    }

    /**
     * On success the trajectory checkbox in the preferences panel is ticked and trajectories are
     * made visible for the catalog type, with null as second argument.
     */
    private boolean openRun(MappingRunData mappingRunData) {
        try {
            // 1. can open
            String catalogType = mappingRunData.getCatalogType();
            if(!getCatalogExtern().canOpenAnotherRunOrRunGroup(catalogType, "table_type_run")) {
                return false;
            }

            // 2. get declaration
            ProjectDeclaration projectDeclaration = mappingRunData.getProjectDeclaration();

            // 3. open project
            boolean b = getCatalogExtern().openMappingProject(catalogType, "table_type_run", projectDeclaration);

            if(b) {
                // 3.1 make trajectories visible
                this.controlCenter.getPreferencesPanel().selectCheckBoxShowTrajectory(true);
                this.getCatalogExtern().visibleTrajectory(catalogType, null);

                return true;
            } else {
                // 3.1 WARNING
                final String title = Settings.getLanguage("catalog.tab.open.run.dialog.title", "Open Mapping Resource");
                final String message = Settings.getLanguage("catalog.tab.open.run.dialog.message", "Mapping Resource cannot be opened!");
                MessageDialog.showWarningDialog(null, message, title);
                return false;
            }
        } catch (Exception e) {
            Message.printError("CatalogTab", e, "Error while open Mapping Resource");
            return false;
        }
    }

    /**
     * Groups the selected runs by catalog type, walking CatalogTypes.CATALOG_MAPPING_TYPES, and
     * makes one remove call per type that has runs. Runs whose type is not in that array are not
     * removed, and the tables are not refreshed by this method.
     */
    private void removeSelectedRuns() {
        try {
            // 1. check selections
            if(this.selectedRuns == null) {
                return;
            }

            for(int l = 0; l < CatalogTypes.CATALOG_MAPPING_TYPES.length; l++) {
                String catalogType = CatalogTypes.CATALOG_MAPPING_TYPES[l];

                ArrayList<ProjectDeclaration> list = new ArrayList<>();

                for(int i = 0; i < this.selectedRuns.size(); i++) {
                    MappingRunData mappingRunData = this.selectedRuns.get(i);

                    if(mappingRunData.getCatalogType().equals(catalogType)) {
                        list.add(mappingRunData.getProjectDeclaration());
                    }
                }

                // 2. remove
                if(list.size() > 0) {
                    getCatalogExtern().removeMappingRuns(catalogType, list.toArray(new ProjectDeclaration[0]));
                }
            }
        } catch (Exception e) {
            Message.printError("CatalogTab", e, "Error while remove selected Mapping Resources");
        }
    }

    private void removeSelectedRunGroups() {
        try {
            // 1. check selections
            if(this.selectedRunGroups == null) {
                return;
            }

            for(int l = 0; l < CatalogTypes.CATALOG_MAPPING_TYPES.length; l++) {
                String catalogType = CatalogTypes.CATALOG_MAPPING_TYPES[l];

                ArrayList<ProjectDeclaration> list = new ArrayList<>();

                for(int i = 0; i < this.selectedRunGroups.size(); i++) {
                    MappingRunGroupData mappingRunGroupData = this.selectedRunGroups.get(i);

                    if(mappingRunGroupData.getCatalogType().equals(catalogType)) {
                        list.add(mappingRunGroupData.getProjectDeclaration());
                    }
                }

                // 2. remove
                if(list.size() > 0) {
                    getCatalogExtern().removeMappingRunGroups(catalogType, list.toArray(new ProjectDeclaration[0]));
                }
            }
        } catch (Exception e) {
            Message.printError("CatalogTab", e, "Error while remove selected mapping-run-groups");
        }
    }

    /**
     * Returns Project objects for the selected runs only in run table type, and null for other
     * types, no selection or an exception. Runs the extern cannot resolve are skipped, so the list
     * can be shorter than the selection or empty.
     */
    public final ArrayList<Project> getSelectedMappingRuns() {
        // 1. get type
        String tableType = this.controlCenter.getTableType();

        if(tableType != null) {
            // TABLE TYPE RUN
            if(tableType.equals("table_type_run")) {
                try {
                    if (this.selectedRuns == null) {
                        Message.printWarning("CatalogTab", "No selected Mapping Resources");
                    } else if (this.selectedRuns.size() == 0) {
                        Message.printWarning("CatalogTab", "No selected Mapping Resources");
                    } else {
                        ArrayList<Project> projects = new ArrayList<>();

                        for (int i = 0; i < this.selectedRuns.size(); i++) {
                            MappingRunData runData = this.selectedRuns.get(i);

                            String catalogType = runData.getCatalogType();
                            String projectFile = runData.getProjectFile();

                            // get Mapping Resource
                            Project project = getCatalogExtern().getMappingRun(catalogType, projectFile);

                            if (project == null) {
                                Message.print("CatalogTab", "Mapping Resource can't be used : " + runData.getName());
                            } else {
                                projects.add(project);
                            }
                        }

                        return projects;
                    }
                } catch (Exception e) {
                    Message.printError("CatalogTab", e, "Error while get selected Mapping Resources");
                }
            } else {
                Message.printWarning("CatalogTab", "No Mapping Resource type selected");
            }
        } else {
            Message.printWarning("CatalogTab", "No table type selected");
        }

        return null;
    }

    /**
     * Null unless exactly one run is selected; every single-run action returns early on null.
     */
    private MappingRunData getSingleSelectedRun() {
        if (this.selectedRuns == null) {
            return null;
        }
        if (this.selectedRuns.size() != 1) {
            return null;
        }
        return this.selectedRuns.get(0);
    }

    private MappingRunGroupData getSingleSelectedRunGroup() {
        if (this.selectedRunGroups == null) {
            return null;
        }
        if (this.selectedRunGroups.size() != 1) {
            return null;
        }
        return this.selectedRunGroups.get(0);
    }

    /**
     * Saves info configuration for each project with the data bar's monitor, then pushes all their
     * declarations through changeRuns in one call and refreshes upload resources. Null or empty
     * input does nothing.
     */
    public final void reviewDataVolumeMapping(ArrayList<Project> runs) {
        // 0. check selection
        if(runs == null) {
            return;
        }

        if(runs.size() == 0) {
            return;
        }

        ArrayList<ProjectDeclaration> declarationList = new ArrayList<>();

        for(int i = 0; i < runs.size(); i++) {
            Project project = runs.get(i);

            ProjectChecks.saveInfoConfiguration(project, this.dataProgressBar.getMonitor());

            // 1. add
            declarationList.add(project.getDeclaration());
        }

        // 2. update model
        changeRuns(declarationList.toArray(new ProjectDeclaration[0]));

        // 3. update upload tab
        this.getCatalogExtension().doRefreshUploadResources();
    }

    /**
     * Same sequence as reviewDataVolumeMapping, saving image configuration with the image bar's
     * monitor instead.
     */
    public final void reviewImageAvailabilityMapping(ArrayList<Project> runs) {
        // 0. check selection
        if(runs == null) {
            return;
        }

        if(runs.size() == 0) {
            return;
        }

        ArrayList<ProjectDeclaration> declarationList = new ArrayList<>();

        for(int i = 0; i < runs.size(); i++) {
            Project project = runs.get(i);

            ProjectChecks.saveImageConfiguration(project, this.imageProgressBar.getMonitor());

            // 1. add
            declarationList.add(project.getDeclaration());
        }

        // 2. update model
        changeRuns(declarationList.toArray(new ProjectDeclaration[0]));

        // 3. update upload tab
        this.getCatalogExtension().doRefreshUploadResources();
    }

    /**
     * Closes the open mapping project of the given catalog and table type; panels and menus are
     * refreshed only when closing succeeds.
     */
    private void closeProject(String catalogType, String tableType) {
        boolean success = getCatalogExtern().closeMappingProject(catalogType, tableType);

        if(success) {
            this.controlCenter.setControlPanels();
            updateMenuEnabled();
        }
    }

    /**
     * Dispatches on event source in a fixed order, each branch returning; an unmatched source
     * falls off the end. Menu actions act on the selection lists as the last selection event left
     * them.
     */
    @Override
    public final void actionPerformed(ActionEvent e) {

        // Refresh
        if(this.refreshButton == e.getSource()) {
            // Refresh forces fast mode back on before switchType, so the rebuild also starts
            // ProcessFastMode.
            this.fastMode = true;
            switchType();
            return;
        }

        // Show All Runs by Run-Group
        if(this.showAllRunsItem == e.getSource()) {
            MappingRunGroupData mappingRunGroupData = getSingleSelectedRunGroup();
            if (mappingRunGroupData == null) {
                return;
            }

            // switch view back
            this.showRunGroupsCheckBox.setSelected(false);
            // setSelected fires no action event, so switchType is called directly; its
            // setTab(null) is then narrowed to the group's runs by setTab(group).
            switchType();

            // show all
            setTab(mappingRunGroupData);
            return;
        }

        // Create new run-group
        if(this.createRunGroupItem == e.getSource()) {
            // 1. check selections
            try {
                if(this.selectedRuns == null) {
                    return;
                }

                // Only the first catalog type that has selected runs gets a group, because the
                // return ends the loop; runs of later types are not included.
                for(int l = 0; l < CatalogTypes.CATALOG_MAPPING_TYPES.length; l++) {
                    String catalogType = CatalogTypes.CATALOG_MAPPING_TYPES[l];

                    ArrayList<ProjectDeclaration> list = new ArrayList<>();

                    for (int i = 0; i < this.selectedRuns.size(); i++) {
                        MappingRunData mappingRunData = this.selectedRuns.get(i);

                        if (mappingRunData.getCatalogType().equals(catalogType)) {
                            list.add(mappingRunData.getProjectDeclaration());
                        }
                    }

                    // 2. create run group
                    if (list.size() > 0) {
                        this.getCatalogExtern().createMappingRunGroup(catalogType, list.toArray(new ProjectDeclaration[0]));
                        return;
                    }
                }
            } catch (Exception e2) {
                Message.printError("CatalogTab", e2, "Error while create a new mapping-run-group");
            }

            return;
        }

        // Open Run Group
        if(this.openRunGroupItem == e.getSource()) {
            MappingRunGroupData mappingRunGroupData = getSingleSelectedRunGroup();
            if (mappingRunGroupData == null) {
                return;
            }

            boolean success = openRunGroup(mappingRunGroupData);

            if(success) {
                this.controlCenter.setControlPanels();
                updateMenuEnabled();
            }
            return;
        }

        // Open Run
        if(this.openRunItem == e.getSource()) {
            MappingRunData mappingRunData = getSingleSelectedRun();
            if (mappingRunData == null) {
                return;
            }

            boolean success = openRun(mappingRunData);

            if(success) {
                this.controlCenter.setControlPanels();
                updateMenuEnabled();
            }
            return;
        }

        // Edit Run Group
        if(this.editRunGroupItem == e.getSource()) {
            MappingRunGroupData mappingRunGroupData = getSingleSelectedRunGroup();
            if (mappingRunGroupData == null) {
                return;
            }

            // 1. edit mapping-extension
            boolean b = this.controlCenter.isMappingOpen(mappingRunGroupData.getCatalogType(), mappingRunGroupData.getProjectFile());
            // An already open group is reused and opened first only when needed; the edit runs
            // only once the group is open.
            if(!b) {
                b = openRunGroup(mappingRunGroupData);
            }

            // 2. edit project if success
            if(b) {
                this.getCatalogExtern().editMappingRunGroup(mappingRunGroupData.getCatalogType());
                this.controlCenter.setControlPanels();
                updateMenuEnabled();
            }
            return;
        }

        // Edit Run
        if(this.editRunItem == e.getSource()) {
            MappingRunData mappingRunData = getSingleSelectedRun();
            if (mappingRunData == null) {
                return;
            }

            // 1. edit mapping-extension
            boolean b = this.controlCenter.isMappingOpen(mappingRunData.getCatalogType(), mappingRunData.getProjectFile());
            if(!b) {
                b = openRun(mappingRunData);
            }

            // 2. edit project if success
            if(b) {
                this.getCatalogExtern().editMappingRun(mappingRunData.getCatalogType());
                this.controlCenter.setControlPanels();
                updateMenuEnabled();
            }
            return;
        }

        // Optimize Imagery Mapping Run
        if(this.optimizeImageryItem == e.getSource()) {
            MappingRunData mappingRunData = getSingleSelectedRun();
            if (mappingRunData == null) {
                return;
            }

            // 1. edit mapping extern
            boolean b = this.controlCenter.isMappingOpen(mappingRunData.getCatalogType(), mappingRunData.getProjectFile());
            // Optimizing follows the same open-if-needed rule as editing a run.
            if(!b) {
                b = openRun(mappingRunData);
            }

            // 2. edit project if success
            if(b) {
                this.getCatalogExtern().optimizeImageryRun(mappingRunData.getCatalogType());
                this.controlCenter.setControlPanels();
                updateMenuEnabled();
            }
            return;
        }

        // Georeference Mapping Run
        if(this.georeferenceRunItem == e.getSource()) {
            try {
                MappingRunData mappingRunData = getSingleSelectedRun();
                if (mappingRunData == null) {
                    return;
                }

                // 1. navigate to Georeference Point Cloud sidebar
                this.getCatalogExtension().getApplication().doAction("navigateToGeoreferencePointCloudSidebar", new Object[0]);

                // 2. set ORBIT project
                File file = new File(mappingRunData.getProjectFile());
                // After navigating to the sidebar, the run's project file is broadcast to the
                // georeference mapping listeners.
                CreateGeoreferenceFile.fireGeoreferenceMappingListeners(file);

            } catch (Exception e2) {
                Message.printError("CatalogTab", e2, "Error while navigate to Georeference Point Cloud sidebar.");
            }
            return;
        }

        // Retain Orbit Attributes
        if(this.retainAttributesItem == e.getSource()) {
            try {
                MappingRunData mappingRunData = getSingleSelectedRun();
                if (mappingRunData == null) {
                    return;
                }

                String projectFile = mappingRunData.getProjectFile();
                // The project file is passed as the only action argument.
                this.getCatalogExtension().getApplication().doAction("retainOrbitAttributes", new Object[] { projectFile });

            } catch (Exception e2) {
                Message.printError("CatalogTab", e2, "Error while navigate to Strip Attributes sidebar.");
            }
            return;
        }

        // Close Run Group
        if(this.closeRunGroupItem == e.getSource()) {
            MappingRunGroupData mappingRunGroupData = getSingleSelectedRunGroup();
            if (mappingRunGroupData == null) {
                return;
            }

            // Closes whatever group project is open for that catalog type, not necessarily the
            // selected one.
            closeProject(mappingRunGroupData.getCatalogType(), "table_type_run_group");

            return;
        }

        // Close Run
        if(this.closeRunItem == e.getSource()) {
            MappingRunData mappingRunData = getSingleSelectedRun();
            if (mappingRunData == null) {
                return;
            }

            closeProject(mappingRunData.getCatalogType(), "table_type_run");

            return;
        }

        // Open Consolidation
        if(this.consolidateRunItem == e.getSource()) {
            // 1. get
            MappingRunData mappingRunData = getSingleSelectedRun();
            if (mappingRunData == null) {
                return;
            }
            // The item is enabled only when the consolidation extension exists, which the call
            // below relies on.
            ProjectDeclaration projectDeclaration = mappingRunData.getProjectDeclaration();

            // 2. navigate to Consolidation tab
            this.getCatalogExtension().getConsolidationExtension().sidebarToFront(projectDeclaration);
            return;
        }

        if(this.showRunGroupsCheckBox == e.getSource()) {
            switchType();
            return;
        }

        if(this.archivedRunGroupsCheckBox == e.getSource()) {
            // Toggling an archive checkbox flips the archive item's wording and refilters the
            // table; the show filters read the checkbox state directly.
            updateArchiveButtonTexts();
            setTab(null);
            return;
        }

        if(this.archivedRunsCheckBox == e.getSource()) {
            updateArchiveButtonTexts();
            setTab(null);
            return;
        }

        if(this.archivedResourcesCheckBox == e.getSource()) {
            updateArchiveButtonTexts();
            setTab(null);
            return;
        }

        // ARCHIVE

        if(this.archiveRunGroupItem == e.getSource()) {
            // Groups, runs and resources all go to archiveList with this tab, for both archiving
            // and unarchiving.
            this.controlCenter.archiveList(this);
            return;
        }

        if(this.archiveRunItem == e.getSource()) {
            this.controlCenter.archiveList(this);
            return;
        }

        // DELIVERY

        if(this.addDeliveryRunGroupItem == e.getSource()) {
            // Delivery calls take no arguments; the tables are repainted afterwards so rows are
            // redrawn after the change.
            this.controlCenter.addToDelivery();
            this.repaintTables();
            return;
        }

        if(this.addDeliveryRunItem == e.getSource()) {
            this.controlCenter.addToDelivery();
            this.repaintTables();
            return;
        }

        if(this.removeDeliveryRunGroupItem == e.getSource()) {
            this.controlCenter.removeToDelivery();
            this.repaintTables();
            return;
        }

        if(this.removeDeliveryRunItem == e.getSource()) {
            this.controlCenter.removeToDelivery();
            this.repaintTables();
            return;
        }

        if(this.clearDeliveryRunGroupItem == e.getSource()) {
            this.controlCenter.clearDeliveryLists();
            this.repaintTables();
            return;
        }

        if(this.clearDeliveryRunItem == e.getSource()) {
            this.controlCenter.clearDeliveryLists();
            this.repaintTables();
            return;
        }

        // CALCULATE (Recalculates)

        if(this.reviewImageItem == e.getSource()) {
            // Only starts the action; this class reacts to its busy state in updateMenuEnabled and
            // setSearchPanel.
            this.imageAvailabilityAction.startReview();
            return;
        }

        if(this.reviewDataItem == e.getSource()) {
            this.reviewDataAction.startReview();
            return;
        }

        // REMOVE

        if(this.removeRunItem == e.getSource()) {
            removeSelectedRuns();
            return;
        }

        if(this.removeRunGroupItem == e.getSource()) {
            removeSelectedRunGroups();
            return;
        }

        // COPY

        if(this.copyRunsItem == e.getSource()) {

            // Copy first empties the stored names and resets the paste label to " (0)", so a null
            // selection leaves nothing to paste.
            this.pasteRunNames.clear();
            this.pasteRunsItem.setText(Settings.getLanguage("catalog.tab.button.paste", "Paste Mapping Resources to Group of Runs")+" (0)");
            if(this.selectedRuns == null) {
                return;
            }
            for(int i = 0; i < this.selectedRuns.size(); i++) {
                MappingRunData mappingRunData = this.selectedRuns.get(i);
                this.pasteRunNames.add(mappingRunData.getName());
            }

            this.pasteRunsItem.setText(Settings.getLanguage("catalog.tab.button.paste", "Paste Mapping Resources to Group of Runs")+" ("+this.pasteRunNames.size()+")");

            return;
        }

        if(this.pasteRunsItem == e.getSource()) {
            // Paste needs copied names and exactly one selected group; the names are added by the
            // extern, then the group's declaration is passed to changeRunsOrRunGroups.
            if(this.pasteRunNames.size() == 0) {
                return;
            }

            MappingRunGroupData mappingRunGroupData = getSingleSelectedRunGroup();
            if (mappingRunGroupData == null) {
                return;
            }

            String catalogType = mappingRunGroupData.getCatalogType();
            String[] runNames = this.pasteRunNames.toArray(new String[0]);
            ProjectDeclaration projectDeclaration = mappingRunGroupData.getProjectDeclaration();
            getCatalogExtern().addRunNamesToRunGroup(catalogType, runNames, projectDeclaration);

            changeRunsOrRunGroups(new ProjectDeclaration[] { projectDeclaration });
            return;
        }

        // RESOURCE

        if(this.openResourceItem == e.getSource()) {
            // Open, close, optimize and convert are enabled only with exactly one selected
            // resource, so the first entry is that resource.
            ResourceData resourceData = this.selectedResources.get(0);

            this.controlCenter.openResource(resourceData);
            return;
        }

        if(this.closeResourceItem == e.getSource()) {
            ResourceData resourceData = this.selectedResources.get(0);
            this.controlCenter.closeResource(resourceData);
            return;
        }

        if(this.optimizeResourceItem == e.getSource()) {
            ResourceData resourceData = this.selectedResources.get(0);
            this.controlCenter.optimizeResource(resourceData);
            return;
        }

        if(this.convertResourceItem == e.getSource()) {
            ResourceData resourceData = this.selectedResources.get(0);
            this.controlCenter.convertResource(resourceData);
            return;
        }

        if(this.archiveResourceItem == e.getSource()) {
            this.controlCenter.archiveList(this);
            return;
        }

        if(this.removeResourceItem == e.getSource()) {
            // Remove and review hand over the whole selection list.
            this.controlCenter.removeResources(this.selectedResources);
            return;
        }

        if(this.reviewResourceDataItem == e.getSource()) {
            this.controlCenter.updateResources(this.selectedResources);
            return;
        }
    }

    /**
     * After any table is sorted, stored selections refer to old row positions, so all three
     * selections, menus, overlays, panels and count are reset.
     */
    @Override
    public final void afterSort(int columnIndex) {
        // 1. clear selection
        this.runGroupsTable.clearSelection();
        this.runsTable.clearSelection();
        this.resourcesTable.clearSelection();
        this.selectedRunGroups = null;
        this.selectedRuns = null;
        this.selectedResources = null;

        // 2. Reset menu
        updateMenuEnabled();

        // 3. Update tables
        repaintTables();
        setSelectedOverlayObjects(null);
        this.controlCenter.setControlPanels();
        this.controlCenter.repaintMapcanvas();
        updateCountLabel();
    }

    @Override
    public final void beforeSort(int columnIndex) {

    }

    @Override
    public final void afterOneClickOnHeaderColumn(int columnIndex) {

    }

    /**
     * Refreshes enablement first, then visibility for the current type. Archived lists hide every
     * item but archive and remove; otherwise updateSingleSelectionMenus picks open or close and
     * the rest are shown. Items never added to a menu are unaffected.
     */
    private void showPopup(Component component, int x, int y) {
        updateMenuEnabled();
        // 1. get type
        String tableType = this.controlCenter.getTableType();

        if(tableType == null) {
            return;
        }
        // TABLE TYPE RESOURCE
        if(tableType.equals("table_type_resource")) {
            if (this.isSelectedCheckBoxListArchive()) {
                this.openResourceItem.setVisible(false);
                this.closeResourceItem.setVisible(false);
                this.optimizeResourceItem.setVisible(false);
                this.convertResourceItem.setVisible(false);
                this.reviewResourceDataItem.setVisible(false);
            } else {
                updateSingleSelectionMenus();
                this.optimizeResourceItem.setVisible(true);
                this.convertResourceItem.setVisible(true);
                this.reviewResourceDataItem.setVisible(true);
            }

            this.resourcesPopupMenu.show(component, x, y);
            // TABLE TYPE RUN
        } else if(tableType.equals("table_type_run")) {
            if (this.isSelectedCheckBoxListArchive()) {
                this.openRunItem.setVisible(false);
                this.closeRunItem.setVisible(false);
                this.editRunItem.setVisible(false);
                this.optimizeImageryItem.setVisible(false);
                this.georeferenceRunItem.setVisible(false);
                this.retainAttributesItem.setVisible(false);
                this.consolidateRunItem.setVisible(false);
                this.addDeliveryRunItem.setVisible(false);
                this.removeDeliveryRunItem.setVisible(false);
                this.createRunGroupItem.setVisible(false);
                this.reviewImageItem.setVisible(false);
                this.reviewDataItem.setVisible(false);
                this.copyRunsItem.setVisible(false);
            } else {
                updateSingleSelectionMenus();
                this.editRunItem.setVisible(true);
                this.optimizeImageryItem.setVisible(true);
                this.georeferenceRunItem.setVisible(true);
                this.retainAttributesItem.setVisible(true);
                this.consolidateRunItem.setVisible(true);
                this.addDeliveryRunItem.setVisible(true);
                this.removeDeliveryRunItem.setVisible(true);
                this.createRunGroupItem.setVisible(true);
                this.reviewImageItem.setVisible(true);
                this.reviewDataItem.setVisible(true);
                this.copyRunsItem.setVisible(true);
            }

            this.runsPopupMenu.show(component, x, y);
            // TABLE TYPE RUN GROUP
        } else if(tableType.equals("table_type_run_group")) {
            if (this.isSelectedCheckBoxListArchive()) {
                this.openRunGroupItem.setVisible(false);
                this.closeRunGroupItem.setVisible(false);
                this.editRunGroupItem.setVisible(false);
                this.showAllRunsItem.setVisible(false);
                this.addDeliveryRunGroupItem.setVisible(false);
                this.removeDeliveryRunGroupItem.setVisible(false);
                this.pasteRunsItem.setVisible(false);
            } else {
                updateSingleSelectionMenus();
                this.editRunGroupItem.setVisible(true);
                this.showAllRunsItem.setVisible(true);
                this.addDeliveryRunGroupItem.setVisible(true);
                this.removeDeliveryRunGroupItem.setVisible(true);
                this.pasteRunsItem.setVisible(true);
            }

            this.runGroupsPopupMenu.show(component, x, y);
        }
    }

    /**
     * Picks one status key by precedence: a consolidatable run is in process or to be
     * consolidated; otherwise processed, consolidated, exported, delivered, added, imported, else
     * null. A log with processed and export entries gives processed. A non-null consolidated array
     * counts even when empty, while processed needs an entry.
     */
    public static String getMetaDataStatus(LogObject logObject, ConsolidationCheck consolidationCheck) {
        ProcessedLogObject[] processedLogObjects = StatusUtil.getProcessedLogObjects(logObject);
        InProcessLogObject[] inProcessLogObjects = StatusUtil.getInProcessLogObjects(logObject);

        // check if can be consolidated
        if (consolidationCheck != null && consolidationCheck.canBeConsolidated()) {
            // still in process?
            if (StatusUtil.inProcess(processedLogObjects, inProcessLogObjects)) {
                return "metadata_status_in_process";
            }

            // to be consolidated
            return "metadata_status_to_be_consolidated";
        }

        // Status: PROCESSED
        if(processedLogObjects != null) {
            if(processedLogObjects.length > 0) {
                return "metadata_status_processed";
            }
        }

        // Status: CONSOLIDATED
        ConsolidatedLogObject[] consolidatedLogObjects = StatusUtil.getConsolidatedLogObjects(logObject);
        if(consolidatedLogObjects != null) {
            return "metadata_status_consolidated";
        }

        // Status: EXPORTED
        ExportLogObject[] exportLogObjects = StatusUtil.getExportLogObjects(logObject);
        if(StatusUtil.isExported(exportLogObjects)) {
            return "metadata_status_exported";
        }

        // Status: DELIVERED
        DeliveryLogObject deliveryLogObject = StatusUtil.getDeliveryLogObject(logObject);
        if(deliveryLogObject != null) {
            return "metadata_status_delivered";
        }

        // Status: ADDED
        AddLogObject addLogObject = StatusUtil.getAddLogObject(logObject);
        if(addLogObject != null) {
            return "metadata_status_added";
        }

        // Status: IMPORTED
        ImportLogObject importLogObject = StatusUtil.getImportLogObject(logObject);
        if(importLogObject != null) {
            return "metadata_status_imported";
        }

        return null;
    }

    /**
     * A null code gives null; any other code is looked up in MetaDataStatussen.
     */
    public static String getStatus(String code) {
        if(code == null) {
            return null;
        }
        return MetaDataStatussen.getStatus(code);
    }
}
