/*
 * Builds and drives the panel that lists reality data resources in a sortable, searchable table,
 * with a status line, connect and refresh buttons and a right-click menu for copying SAS URLs.
 * Resources flow from the upload panel's RealityDataRequest into realityDataResources. refreshRows
 * then filters them by the search text into visibleResources and into the table model in the same
 * order, so a model row index is also an index into visibleResources. The cell renderer and the
 * selection handlers rely on that order, translating view rows through the SortedTableModel. User
 * selection changes are pushed to the upload panel's sidebar, while selectRow lets the panel
 * select a row by id, with a flag stopping the two from feeding back into each other.
 */
package com.torvibex.app.ext.contextshare.tab;

import com.torvibex.app.ext.contextshare.control.ContextShareUploadPanel;
import com.torvibex.app.ext.contextshare.model.RealityDataRequest;
import com.torvibex.app.ext.contextshare.model.RealityDataResource;
import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.tool.clipboard.ClipboardUtil;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.tablemodel.SortedTableModel;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.plaf.ClearSearchListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public final class ContextShareUploadResourceTab implements SortedTableModel.SortListener,
        ClearSearchListener, ActionListener, KeyListener, MouseListener {
    
    /**
     * Owning panel, used for the request data, connecting, sidebar sync and SAS URL lookups.
     */
    private ContextShareUploadPanel uploadPanel;
    
    private JPanel mainPanel;
    private JTextField searchField;
    private JLabel countLabel;
    private JPanel tablePanel;
    private JLabel statusLabel;
    private JButton connectButton;
    private JButton refreshButton;
    
    private ContextShareUploadResourceTableModel resourceTableModel;
    private SortedTableModel sortedTableModel;
    private ContextShareUploadResourceCellRenderer cellRenderer;
    private JTable table;
    private JMenuItem getReadSasUrlItem;
    private JMenuItem getWriteSasUrlItem;
    private JPopupMenu popupMenu;
    
    /**
     * All resources from the last refresh plus any added since, unfiltered.
     */
    private ArrayList<RealityDataResource> realityDataResources;
    /**
     * Resources passing the current search, in the same order as the rows of resourceTableModel.
     */
    private ArrayList<RealityDataResource> visibleResources;
    
    /**
     * Set only during the call to setSidebarIfSelectInTab; while it is set, selectRow returns
     * false without touching the table.
     */
    private boolean selectionSyncing; // to prevent infinite recursive programmatic selection syncing
    
    public ContextShareUploadResourceTab(ContextShareUploadPanel uploadPanel) {
        this.uploadPanel = uploadPanel;
        
        // List of reality data resources
        realityDataResources = new ArrayList<>();

        visibleResources = new ArrayList<>();
        
        // Status Label
        statusLabel = OrbitComponents.createLabel("");
        
        // Connect button
        connectButton = OrbitComponents.createButton(Settings.getLanguage(
                "contextshare_upload.button.connect", "Connect"));
        connectButton.addActionListener(this);
        
        // Search row panel
        searchField = OrbitComponents.createSearchTextFieldBigWithClear(this);
        // The key listener lets Enter in the search field re-run the filter, see keyPressed.
        searchField.addKeyListener(this);
        countLabel = OrbitComponents.createLabel("");
        
        JPanel searchRowPanel = OrbitComponents.createPanel(new HorizontalLayout());
        searchRowPanel.add(searchField, HorizontalLayout.place(0));
        searchRowPanel.add(countLabel, HorizontalLayout.place(10));
        
        // Refresh button label
        refreshButton = OrbitLookAndFeel.createButtonRefresh(this,
                Settings.getLanguage("contextshare_upload.tab.button.refresh", "Refresh table with reality data from ContextShare service"));
        
        // TABLE 
        tablePanel = OrbitComponents.createPanel(new BorderLayout());
        tablePanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        
        resourceTableModel = new ContextShareUploadResourceTableModel();
        
        // The table shows the sorted wrapper; the renderer and handlers reach the plain model
        // through it.
        sortedTableModel = new SortedTableModel(resourceTableModel);
        
        table = OrbitComponents.createTable();
        table.setModel(sortedTableModel);
        sortedTableModel.setTable(table);
        
        // Sorting calls back afterSort, which drops the selection.
        sortedTableModel.addSortListener(this);
        
        table.setRowHeight(18);
        // One row at a time, which hasSasUrl, copySasUrl and updateSidebarFromSelection need,
        // since they act only when exactly one row is selected.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setCellSelectionEnabled(true);
        table.getTableHeader().setReorderingAllowed(false);
        
        cellRenderer = new ContextShareUploadResourceCellRenderer(this, sortedTableModel);
        // Registered for Object.class so it draws every column, as DefaultTableModel reports
        // Object as the class of each column.
        table.setDefaultRenderer(Object.class, cellRenderer);
        
        table.addKeyListener(this);
        // The mouse listener drives the popup menu and sidebar sync, and the key listener on the
        // table syncs after keyboard navigation.
        table.addMouseListener(this);
        
        // A JScrollPane for the table
        JScrollPane scrollPane = OrbitComponents.createScrollPane(table);
        
        tablePanel.add(scrollPane, BorderLayout.CENTER);
        
        // Menu 
        getReadSasUrlItem = OrbitComponents.createMenuItem(Settings
                .getLanguage("contextshare_upload.tab.menu_item.get_read_sas_url", "Get read blob container SAS URL"));
        getReadSasUrlItem.addActionListener(this);
        
        getWriteSasUrlItem = OrbitComponents.createMenuItem(Settings
                .getLanguage("contextshare_upload.tab.menu_item.get_write_sas_url", "Get write blob container SAS URL"));
        getWriteSasUrlItem.addActionListener(this);
        
        // Create Popup Menu
        popupMenu = OrbitComponents.createPopupMenu();
        popupMenu.add(getReadSasUrlItem);
        popupMenu.add(getWriteSasUrlItem);
        
        // Left panel
        JPanel leftPanel = OrbitComponents.createPanel(new HorizontalLayout());
        leftPanel.add(statusLabel, HorizontalLayout.place(0));
        leftPanel.add(connectButton, HorizontalLayout.place(5));
        
        // Right panel
        JPanel rightPanel = OrbitComponents.createPanel(new HorizontalLayout());
        rightPanel.add(refreshButton, HorizontalLayout.place(0));
        
        // Title Panel
        JPanel titlePanel = OrbitComponents.createPanel(new BorderLayout());
        titlePanel.add(leftPanel, BorderLayout.WEST);
        titlePanel.add(searchRowPanel, BorderLayout.CENTER);
        titlePanel.add(rightPanel, BorderLayout.EAST);
        
        // Main panel
        mainPanel = OrbitComponents.createPanel(new BorderLayout());
        mainPanel.add(titlePanel, BorderLayout.NORTH);
        mainPanel.add(tablePanel, BorderLayout.CENTER);
    }

    
    /*************************************************************************
     *                                 METHOD                                *
     *************************************************************************/
    
    
    /**
     * Return the main component.
     */
    public final JPanel getMainComponent() {
        return mainPanel;
    }
    
    /**
     * Repaints the table.
     */
    private void repaintTable() {
        table.revalidate();
        table.repaint();
    }
    
    /**
     * Set of title in the reality data resource tab according to the information on context share service.
     */
    public final void setDisplayLabel(boolean isConnected, String projectName) {
        // The button is hidden first, then shown again only when not connected.
        connectButton.setVisible(false);
        if (!isConnected) {
            connectButton.setVisible(true);
            statusLabel.setText(Settings.getLanguage("contextshare_upload.tab.display.label1", 
                    "You are not yet connected to ContextShare."));
        }
        else {
            // Connected without a project name shows a prompt to pick one; otherwise the label
            // reads the localized word, " : " and the name, e.g. "Project : X".
            if (projectName == null) {
                statusLabel.setText(Settings.getLanguage("contextshare_upload.tab.display.label2", 
                        "Please select a ContextShare Project to list all available Reality Data."));
            }
            else {
                statusLabel.setText(Settings.getLanguage("contextshare_upload.tab.display.label3", "Project") + " : "
                        + projectName);
            }
        }
    }
    
    /**
     * Returns the array that contain the resources.
     * 
     * @return The array.
     */
    public final ArrayList<RealityDataResource> getRealityDataResources() {
        // Returns the live list itself, so changes made by callers show up on the next
        // refreshRows.
        return realityDataResources;
    }
    
    /**
     * Refresh the information displayed in the table.
     */
    public final void refreshTab() {
        try {
            Message.print("ContextShareUploadResourceTab", "Refresh the Tab");
            
            CursorManager.setBusyCursor();
            
            // Cleared before reading the request, so a null request leaves the table empty.
            realityDataResources.clear();
            
            RealityDataRequest rdReq = uploadPanel.getRealityDataRequest();
            
            if (rdReq != null) {
                Resource[] resources = rdReq.getResources();
                
                Message.print("ContextShareUploadResourceTab", "Number of resources for table : " + resources.length);
                
                // Each Resource is wrapped in a RealityDataResource in request order.
                for (int i = 0; i < resources.length; i++) {
                    RealityDataResource realityResource = new RealityDataResource(resources[i]);
                    
                    realityDataResources.add(realityResource);
                }
            }
                
            // Refresh the table with data resources
            refreshRows();
            // Column widths are reapplied after the rows are rebuilt.
            setColumnWidths();
            
            CursorManager.clearBusyCursor();
        } catch (Exception ex) {
            Message.printError("ContextShareUploadResourceTab", ex, "Error while refresh Tab");
            
            // The busy cursor is cleared on this path too, because the clear in the try block is
            // skipped when an exception is thrown.
            CursorManager.clearBusyCursor();
        } 
    }

    /**
     * Refresh the reality data resource's rows in the table.
     */
    private void refreshRows() {
        // Clears the table
        clearRows(resourceTableModel);
        
        // Clears the list of visible resources
        visibleResources.clear();
        
        // Filters the rows if we are performing a search, and lists only the visible ones
        for (int i = 0; i < realityDataResources.size(); i++) {
            RealityDataResource realityDataResource = realityDataResources.get(i);
            
            // search decides from the current search field text whether the resource is shown; the
            // model row and the visibleResources entry are added together to keep their indexes
            // aligned.
            if (realityDataResource.search(searchField.getText())) {
                resourceTableModel.addRow(realityDataResource.getObjects());
                
                // Adds to the list of visible rows
                visibleResources.add(realityDataResource);
            }
        }
        
        // Shows the hits on the count label
        String label = visibleResources.size() + " / " + realityDataResources.size();
        // The count reads visible / total, e.g. "3 / 10" when three of ten resources match.
        countLabel.setText(label);
        
        // Repaints the table
        repaintTable();
    }

    /**
     * Clears all rows in the specified {@link ContextShareUploadResourceTableModel}.
     */
    private static void clearRows(ContextShareUploadResourceTableModel tableModel) {
        // Removes rows from the last one down, so each index removed is still in range as the
        // count shrinks.
        int rc = tableModel.getRowCount();
        for (int i = rc - 1; i >= 0; i--) {
            tableModel.removeRow(i);
        }
    }
    
    /**
     * Selects a row in the table.
     */
    public final boolean selectRow(String id) {
        // Ignores calls made while this tab is itself pushing a selection to the sidebar,
        // preventing a loop.
        if (selectionSyncing) {
            return false;
        }
        
        // A null id clears any selection.
        if (id == null) {
            table.clearSelection();
            repaintTable();
            
            // Return false because none found
            return false;
        }
        
        // Selects the correct row in the table
        boolean found = false;
        
        // Searches only filtered resources, so an id hidden by the current search is reported as
        // not found.
        for (int i = 0; i < visibleResources.size(); i++) {
            RealityDataResource r = visibleResources.get(i);
            if (id.equals(r.getId())) {
                // The visibleResources index equals the model row, converted here to the view row
                // shown under the current sort.
                int row = sortedTableModel.getSortedRowIndex(i);
                table.setRowSelectionInterval(row, row);
                repaintTable();
                
                // Scrolls so the selected row's first cell is visible.
                table.scrollRectToVisible(new Rectangle(table.getCellRect(row, 0, true)));
                
                found = true;
                break;
            }
        }
        
        return found;
    }
    
    /**
     * Adds one resource to the full list, rebuilds the filtered rows, then selects it; the
     * selection finds nothing when the current search hides the new resource. Null is ignored and
     * exceptions are only logged.
     */
    public final void addResourceToTab(Resource resource) {
        if (resource == null) {
            return;
        }
        
        try {
            RealityDataResource rrs = new RealityDataResource(resource);
            
            realityDataResources.add(rrs);
            
            refreshRows();
            setColumnWidths();
            
            selectRow(rrs.getId());
        } catch (Exception ex) {
            Message.printError("ContextShareUploadResourceTab", ex, "Error while add resource to tab");
        }
    } 

    /**
     * Fixes the widths of the content type, size and date columns.
     */
    private void setColumnWidths() {
        // Preferred, min and max are set to the same value, fixing content type and size at 80
        // pixels and the two date columns at 120.
        table.getColumnModel().getColumn(ContextShareUploadResourceTableModel.INDEX_CONTENT_TYPE)
                .setPreferredWidth(80);
        table.getColumnModel().getColumn(ContextShareUploadResourceTableModel.INDEX_CONTENT_TYPE).setMinWidth(80);
        table.getColumnModel().getColumn(ContextShareUploadResourceTableModel.INDEX_CONTENT_TYPE).setMaxWidth(80);
        table.getColumnModel().getColumn(ContextShareUploadResourceTableModel.INDEX_SIZE).setPreferredWidth(80);
        table.getColumnModel().getColumn(ContextShareUploadResourceTableModel.INDEX_SIZE).setMinWidth(80);
        table.getColumnModel().getColumn(ContextShareUploadResourceTableModel.INDEX_SIZE).setMaxWidth(80);
        table.getColumnModel().getColumn(ContextShareUploadResourceTableModel.INDEX_CREATED).setPreferredWidth(120);
        table.getColumnModel().getColumn(ContextShareUploadResourceTableModel.INDEX_CREATED).setMinWidth(120);
        table.getColumnModel().getColumn(ContextShareUploadResourceTableModel.INDEX_CREATED).setMaxWidth(120);
        table.getColumnModel().getColumn(ContextShareUploadResourceTableModel.INDEX_MODIFIED).setPreferredWidth(120);
        table.getColumnModel().getColumn(ContextShareUploadResourceTableModel.INDEX_MODIFIED).setMinWidth(120);
        table.getColumnModel().getColumn(ContextShareUploadResourceTableModel.INDEX_MODIFIED).setMaxWidth(120);
    }
    
    /**
     * {@inheritDoc}
     */
    public final void afterSort(int column) {
        // After a sort the view rows point to different resources, so the selection is cleared.
        table.clearSelection();        
        repaintTable();
    }

    /**
     * {@inheritDoc}
     */
    public final void beforeSort(int column) {
        // Not used
    }


    /**
     * {@inheritDoc}
     */
    public final void afterOneClickOnHeaderColumn(int column) {
        // Not used
    }


    /**
     * {@inheritDoc}
     */
    public final void actionPerformed(ActionEvent evt) {
        // The event source is compared by identity against each button and menu item to pick the
        // action.
        if (connectButton == evt.getSource()) {
            uploadPanel.doConnect();
        } 
        else if (refreshButton == evt.getSource()) {
            // The table is rebuilt from the current request before the panel is asked to refresh
            // its list.
            refreshTab();
            uploadPanel.refreshListRealityDataResources();
        }
        else if (getReadSasUrlItem == evt.getSource()) {
            copySasUrl(false);
        }
        else if (getWriteSasUrlItem == evt.getSource()) {
            copySasUrl(true);
        }
    }
    
    /**
     * Show Popup Menu.
     */
    private void showPopupMenu(Component component, int x, int y) {
        // Items are enabled each time the menu opens, querying the panel for a URL of each kind
        // for the single selected row.
        getReadSasUrlItem.setEnabled(hasSasUrl(false));
        getWriteSasUrlItem.setEnabled(hasSasUrl(true));
        
        popupMenu.show(component, x, y);
    }
    
    /**
     * Get the row selected in table.
     */
    protected final RealityDataResource getVisibleRealityDataResource(int row) {
        // Where the row is sorted
        int sortedRow = sortedTableModel.getUnsortedRowIndex(row);
        
        return visibleResources.get(sortedRow);
    }
    
    private void updateSidebarFromSelection() {
        // Only a single selected row is synced; no selection returns early.
        if (table.getSelectedRowCount() != 1) {
            return;
        }
        
        RealityDataResource resource = getVisibleRealityDataResource(table.getSelectedRow());
        String identifier = resource.getId();
        if (identifier == null) {
            return;
        }
        
        // The flag stays set for the whole panel call, so any selectRow call the panel makes back
        // into this tab is ignored.
        selectionSyncing = true;
        uploadPanel.setSidebarIfSelectInTab(identifier);
        selectionSyncing = false;
    }
    
    private boolean hasSasUrl(boolean readAndWrite) {
        if (table.getSelectedRowCount() != 1) {
            return false;
        }
        
        RealityDataResource resource = getVisibleRealityDataResource(table.getSelectedRow());
        
        // readAndWrite true asks for the write URL and false for the read one, matching the two
        // menu items in actionPerformed.
        String sasUrl = uploadPanel.getSAS_URL(resource.getId(), readAndWrite);
        
        if (sasUrl != null) {
            return true;
        }
        
        return false;
    }
    
    private void copySasUrl(boolean readAndWrite) {
        if (table.getSelectedRowCount() != 1) {
            return;
        }
        
        RealityDataResource resource = getVisibleRealityDataResource(table.getSelectedRow());
        
        String identifier = resource.getId();
        if (identifier == null) {
            return;
        }
        
        // Busy cursor is shown only around the panel lookup.
        CursorManager.setBusyCursor();
        
        String sasUrl = uploadPanel.getSAS_URL(identifier, readAndWrite);
        
        CursorManager.clearBusyCursor();
        
        Message.print("ContextShareUploadResourceTab", "SAS URL found = " + (sasUrl != null));
        
        // A found URL goes to the clipboard; otherwise an error dialog with no parent component is
        // shown.
        if (sasUrl != null) {
            ClipboardUtil.setString(sasUrl);
        }
        else {
            String title = Settings.getLanguage("contextshare_upload.tab.dialog.title", "Get SAS URL");
            String message = Settings.getLanguage("contextshare_upload.tab.dialog.message", "No Azure SAS URL was found!");
            MessageDialog.showErrorDialog(null, message, title);
        }
    }
    
    
    /*************************************************************************
     *                            KEY-MOUSE ACTION                           *
     *************************************************************************/
    
    
    /**
     * {@inheritDoc}
     */
    public final void keyPressed(KeyEvent evt) {
        if (evt.getSource() == searchField) {
            // Filtering runs only on Enter, not on every keystroke.
            if (evt.getKeyChar() == '\n') {
                refreshRows();
            }
        }
    }


    /**
     * {@inheritDoc}
     */
    public final void keyReleased(KeyEvent event) {
        if (event.getSource() == table) {
            // A key released on the table covers arrow-key navigation, syncing the sidebar to the
            // newly selected row.
            updateSidebarFromSelection();
        }
    }


    /**
     * {@inheritDoc}
     */
    public final void keyTyped(KeyEvent event) {
        // not used
    }


    /**
     * {@inheritDoc}
     */
    public final void mouseClicked(MouseEvent evt) {
        if (evt.getSource() == table) {
            // The table must be enabled
            if (!table.isEnabled()) {
                return;
            }
            
            // Right click opens the SAS URL menu at the click position.
            if (SwingUtilities.isRightMouseButton(evt)) {
                showPopupMenu(evt.getComponent(), evt.getX(), evt.getY());
            }
        }
    }


    /**
     * {@inheritDoc}
     */
    public final void mouseEntered(MouseEvent event) {
        // not used
    }


    /**
     * {@inheritDoc}
     */
    public final void mouseExited(MouseEvent event) {
        // not used
    }


    /**
     * {@inheritDoc}
     */
    public final void mousePressed(MouseEvent event) {
        // not used
    }


    /**
     * {@inheritDoc}
     */
    public final void mouseReleased(MouseEvent evt) {
        if (evt.getSource() == table) {
            // The table must be enabled
            if (!table.isEnabled()) {
                return;
            }
            
            // Right-button release also opens the popup, while left-button release syncs the
            // sidebar with the row now selected.
            if (SwingUtilities.isRightMouseButton(evt)) {
                showPopupMenu(evt.getComponent(), evt.getX(), evt.getY());
            }
            else if (SwingUtilities.isLeftMouseButton(evt)) {
                updateSidebarFromSelection();
            }
        }
    }

    
    /*************************************************************************
     *                            CLEAR SEARCH ACTION                        *
     *************************************************************************/
    

    /**
     * {@inheritDoc}
     */
    public final void clearSearch(JTextComponent component) {
        // Only this tab's search field is handled; emptying it re-runs the filter so every
        // resource shows again.
        if (component == searchField) {
            searchField.setText("");
            refreshRows();
        }
    }
    

}
