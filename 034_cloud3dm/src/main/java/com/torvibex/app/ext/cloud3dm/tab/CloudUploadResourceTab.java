/*
 * Builds a Swing panel that lists the resources of a mapping request in a sortable, searchable
 * table and keeps its selection in step with the upload panel's sidebar. refreshTab or
 * addResourceToTab fill the full item list, sort it newest first and pass it to applyFilter, which
 * rebuilds the table model and the parallel visibleItems list from the search text. The
 * SortedTableModel converts between the rows the user sees and positions in visibleItems, in both
 * directions. A single-row selection made with the mouse or keys is pushed to the upload panel,
 * selectRow handles selections coming the other way, and the updatingSelection flag stops a pushed
 * selection from being applied back to the table.
 */
package com.torvibex.app.ext.cloud3dm.tab;

import com.torvibex.app.ext.cloud3dm.control.CloudUploadPanel;
import com.torvibex.app.ext.cloud3dm.model.Mapping3DRequest;
import com.torvibex.app.ext.cloud3dm.model.Mapping3DResource;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.tablemodel.SortedTableModel;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.plaf.ClearSearchListener;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.text.JTextComponent;

public final class CloudUploadResourceTab implements SortedTableModel.SortListener, ClearSearchListener, ActionListener, KeyListener, MouseListener {

    private CloudUploadPanel uploadPanel;

    private JPanel mainPanel;
    private JTextField searchField;
    private JLabel countLabel;
    private JPanel tablePanel;
    private JLabel infoLabel;
    private JButton refreshButton;

    private CloudUploadResourceTableModel tableModel;
    private SortedTableModel sortedModel;
    private CloudUploadResourceCellRenderer cellRenderer;
    private JTable table;

    /**
     * All items from the last request plus any added one by one, kept sorted newest first; the
     * search filter never removes entries from this list.
     */
    private ArrayList<CloudUploadItem> items;
    /**
     * Items that passed the search, in the same order as the rows of tableModel, so index i here
     * is model row i; applyFilter rebuilds it together with the model, and it must not be changed
     * on its own.
     */
    private ArrayList<CloudUploadItem> visibleItems;

    // Set while the tab itself pushes a selection to the sidebar, so the echo back is ignored
    private boolean updatingSelection;

    public CloudUploadResourceTab(CloudUploadPanel cloudUploadPanel) {
        uploadPanel = cloudUploadPanel;
        
        items = new ArrayList<>();
        visibleItems = new ArrayList<>();

        infoLabel = OrbitComponents.createLabel(Settings.getLanguage("cloud_upload.tab.display.label", "Overview of your uploaded resources and resources you registered for upload to 3D Mapping Cloud."));
        // The field is created with this tab as its clear-search listener, so clearing it reaches
        // clearSearch below; the key listener adds filtering on Enter.
        searchField = OrbitComponents.createSearchTextFieldBigWithClear(this);
        searchField.addKeyListener(this);
        countLabel = OrbitComponents.createLabel("");
        JPanel panel2;
        (panel2 = OrbitComponents.createPanel(new HorizontalLayout())).add(searchField, HorizontalLayout.place(0));
        panel2.add(countLabel, HorizontalLayout.place(10));
        refreshButton = OrbitLookAndFeel.createButtonRefresh(this, null);

        tablePanel = OrbitComponents.createPanel(new BorderLayout());
        tablePanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));

        tableModel = new CloudUploadResourceTableModel();
        sortedModel = new SortedTableModel(tableModel);

        table = OrbitComponents.createTable();
        table.setModel(sortedModel);
        // The sorted model is given the table and reports each sort to afterSort, which drops the
        // selection.
        sortedModel.setTable(table);
        sortedModel.addSortListener(this);
        table.setRowHeight(18);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setCellSelectionEnabled(true);
        table.getTableHeader().setReorderingAllowed(false);

        // The renderer receives this tab, so it can reach the tab's methods such as
        // getVisibleCloudUploadItem for a displayed row.
        cellRenderer = new CloudUploadResourceCellRenderer(this, sortedModel);
        table.setDefaultRenderer(Object.class, cellRenderer);

        table.addKeyListener(this);
        table.addMouseListener(this);

        JScrollPane scrollPane = OrbitComponents.createScrollPane(table);
        tablePanel.add(scrollPane, BorderLayout.CENTER);

        JPanel panel1;
        (panel1 = OrbitComponents.createPanel(new HorizontalLayout())).add(infoLabel, HorizontalLayout.place(0));
        JPanel panel3;
        (panel3 = OrbitComponents.createPanel(new HorizontalLayout())).add(refreshButton, HorizontalLayout.place(0));
        JPanel panel;
        (panel = OrbitComponents.createPanel(new BorderLayout())).add(panel1, BorderLayout.WEST);
        panel.add(panel2, BorderLayout.CENTER);
        panel.add(panel3, BorderLayout.EAST);

        mainPanel = OrbitComponents.createPanel(new BorderLayout());
        mainPanel.add(panel, BorderLayout.NORTH);
        mainPanel.add(tablePanel, BorderLayout.CENTER);

        // The button starts disabled unless the upload panel already reports mapping data;
        // refreshTab checks this again.
        updateRefreshButton();
    }

    public JPanel getMainComponent() {
        return mainPanel;
    }

    private void refreshTableView() {
        table.revalidate();
        table.repaint();
    }

    private void updateRefreshButton() {
        boolean has = uploadPanel.hasMappingData();
        refreshButton.setEnabled(has);
    }

    /**
     * Replaces the whole item list with the request's resources, and a null request leaves the
     * table empty. Any exception is logged and not rethrown, so callers never see a failure; after
     * an error, items may hold only the resources built before it.
     */
    public void refreshTab(Mapping3DRequest mapping3DRequest) {
        try {
            int i;
            items.clear();
            if (mapping3DRequest != null) {
                Mapping3DResource[] mapping3DResourcesForTab = mapping3DRequest.getMapping3DResourcesForTab();

                Message.print("CloudUploadResourceTab", "Number of resources for table : "+mapping3DResourcesForTab.length);

                for (i = 0; i < mapping3DResourcesForTab.length; i++) {
                    Mapping3DResource mapping3DResource = mapping3DResourcesForTab[i];
                    CloudUploadItem resourceItem = new CloudUploadItem(mapping3DResource);
                    items.add(resourceItem);
                }
            }
            // Newest first
            Collections.sort(items, new Comparator<CloudUploadItem>() {
                @Override
                public int compare(CloudUploadItem obj1, CloudUploadItem obj2) {
                    int i = 0;
                    Date date1 = obj1.getCreatedDate();
                    Date date2 = obj2.getCreatedDate();
                    // An item without a created date is placed after all items that have one.
                    if (date1 != null && date2 != null) {
                        // The operands are reversed for descending order: when obj2 is later, the
                        // result is positive and obj2 comes first. Two items without dates compare
                        // as 0, and because Collections.sort is stable they keep the order in
                        // which they were added.
                        i = date2.compareTo(date1);
                    } else if (date1 != null) {
                        i = -1;
                    } else if (date2 != null) {
                        i = 1;
                    }
                    return i;
                }
            });
            // The filter has to run after the sort, so that the model rows and visibleItems also
            // come out newest first.
            applyFilter();
            setColumnWidths();
            updateRefreshButton();
        } catch (Exception ex) {
            Message.printError("CloudUploadResourceTab", ex, "Error while refresh resource tab");
        }
    }

    /**
     * Rebuilds the model from scratch on every call instead of hiding rows, which keeps
     * visibleItems and the model rows index-aligned. For example, 12 items of which 3 match the
     * current text give three rows and the count label "3 / 12".
     */
    private void applyFilter() {
        clearTableModel(tableModel);
        visibleItems.clear();
        int i;
        for (i = 0; i < items.size(); i++) {
            CloudUploadItem item = items.get(i);
            if (item.search(searchField.getText())) {
                tableModel.addRow(item.getObjects());
                visibleItems.add(item);
            }
        }
        String includedInfo = visibleItems.size() + " / " + items.size();
        countLabel.setText(includedInfo);
        refreshTableView();
    }

    private static void clearTableModel(CloudUploadResourceTableModel model) {
        // Rows are removed from last to first, so each removal leaves the indexes still to be
        // removed unchanged.
        for (int i = model.getRowCount() - 1; i >= 0; i--) {
            model.removeRow(i);
        }
    }

    /**
     * Selects the visible row whose item id equals the given id, scrolls it into view and returns
     * true. It returns false without touching the table while the tab is pushing its own
     * selection, clears the selection for null, and returns false when the id is filtered out or
     * absent. Ids are compared as strings, so id 42 matches only an item id of exactly "42".
     */
    public boolean selectRow(Long id) {
        if (updatingSelection) {
            return false;
        } else if (id == null) {
            table.clearSelection();
            refreshTableView();
            return false;
        } else {
            for (int i = 0; i < visibleItems.size(); i++) {
                CloudUploadItem item = visibleItems.get(i);
                if (item.getId().equals("" + id)) {
                    // Position i in visibleItems is a model row; the sorted model turns it into
                    // the row shown in the current sort order, which is what the selection and the
                    // cell rectangle need.
                    int modelRow = sortedModel.getSortedRowIndex(i);
                    table.setRowSelectionInterval(modelRow, modelRow);
                    refreshTableView();
                    table.scrollRectToVisible(new Rectangle(table.getCellRect(modelRow, 0, true)));
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Adds one resource without reloading the request. The whole list is re-sorted and
     * re-filtered, so the new item lands at its date position and appears only if it matches the
     * current search. Null is ignored, and failures are logged rather than thrown.
     */
    public void addResourceToTab(Mapping3DResource mapping3DResource) {
        if (mapping3DResource == null) {
            return;
        }
        try {
            CloudUploadItem resourceItem = new CloudUploadItem(mapping3DResource);
            items.add(resourceItem);
            try {
                Collections.sort(items, new Comparator<CloudUploadItem>() {
                    @Override
                    public int compare(CloudUploadItem obj1, CloudUploadItem obj2) {
                        int i = 0;
                        Date date1 = obj1.getCreatedDate();
                        Date date2 = obj2.getCreatedDate();
                        if (date1 != null && date2 != null) {
                            i = date2.compareTo(date1);
                        } else if (date1 != null) {
                            i = -1;
                        } else if (date2 != null) {
                            i = 1;
                        }
                        return i;
                    }
                });
                applyFilter();
                setColumnWidths();
            } catch (Exception ex) {
                Message.printError("CloudUploadResourceTab", ex, "Error while refresh resource table");
            }
        } catch (Exception ex) {
            Message.printError("CloudUploadResourceTab", ex, "Error while add resource to tab");
        }
    }

    /**
     * Gives columns 0 and 2 to 9 fixed widths by setting the preferred, minimum and maximum width
     * to the same value; column 1 has no limits and takes the remaining width. The model must have
     * at least ten columns, or getColumn throws and the caller logs the error.
     */
    private void setColumnWidths() {
        table.getColumnModel().getColumn(0).setPreferredWidth(60);
        table.getColumnModel().getColumn(0).setMinWidth(60);
        table.getColumnModel().getColumn(0).setMaxWidth(60);
        table.getColumnModel().getColumn(2).setPreferredWidth(60);
        table.getColumnModel().getColumn(2).setMinWidth(60);
        table.getColumnModel().getColumn(2).setMaxWidth(60);
        table.getColumnModel().getColumn(3).setPreferredWidth(90);
        table.getColumnModel().getColumn(3).setMinWidth(90);
        table.getColumnModel().getColumn(3).setMaxWidth(90);
        table.getColumnModel().getColumn(4).setPreferredWidth(110);
        table.getColumnModel().getColumn(4).setMinWidth(110);
        table.getColumnModel().getColumn(4).setMaxWidth(110);
        table.getColumnModel().getColumn(5).setPreferredWidth(60);
        table.getColumnModel().getColumn(5).setMinWidth(60);
        table.getColumnModel().getColumn(5).setMaxWidth(60);
        table.getColumnModel().getColumn(6).setPreferredWidth(90);
        table.getColumnModel().getColumn(6).setMinWidth(90);
        table.getColumnModel().getColumn(6).setMaxWidth(90);
        table.getColumnModel().getColumn(7).setPreferredWidth(80);
        table.getColumnModel().getColumn(7).setMinWidth(80);
        table.getColumnModel().getColumn(7).setMaxWidth(80);
        table.getColumnModel().getColumn(8).setPreferredWidth(140);
        table.getColumnModel().getColumn(8).setMinWidth(140);
        table.getColumnModel().getColumn(8).setMaxWidth(140);
        table.getColumnModel().getColumn(9).setPreferredWidth(120);
        table.getColumnModel().getColumn(9).setMinWidth(120);
        table.getColumnModel().getColumn(9).setMaxWidth(120);
    }

    /**
     * Sorting moves rows, so an existing selection would point at other items; the selection is
     * cleared instead of being remapped.
     */
    @Override
    public void afterSort(int column) {
        table.clearSelection();
        refreshTableView();
    }

    @Override
    public void beforeSort(int column) {

    }

    @Override
    public void afterOneClickOnHeaderColumn(int column) {

    }

    /**
     * Only the refresh button is handled, and it asks the upload panel to refresh instead of
     * reloading the table here.
     */
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        Object source = actionEvent.getSource();
        if (refreshButton == source) {
            Message.print("CloudUploadResourceTab", "Refresh the resource table");
            uploadPanel.refresh();
        }
    }

    /**
     * Converts a displayed row to its model row and returns the item at that position in
     * visibleItems; the row must lie within the current table, or the list access throws.
     */
    protected CloudUploadItem getVisibleCloudUploadItem(int row) {
        int modelRow = sortedModel.getUnsortedRowIndex(row);
        CloudUploadItem modelItem = visibleItems.get(modelRow);
        return modelItem;
    }

    /**
     * Sends the selected item to the sidebar only when exactly one row is selected. It skips items
     * that are still uploading and items for which Numbers.getLong with its 0 fallback gives 0.
     */
    private void onSelectionChanged() {
        if (table.getSelectedRowCount() != 1) {
            return;
        }

        int selectedRow = table.getSelectedRow();
        CloudUploadItem visibleItem = getVisibleCloudUploadItem(selectedRow);
        if (visibleItem.isStatusUploading()) {
            return;
        }

        long idVisibleItem = Numbers.getLong(visibleItem.getId(), 0L);
        if (idVisibleItem == 0) {
            return;
        }

        // The flag is set around the call, so a selectRow reached during it returns false instead
        // of reselecting the row.
        updatingSelection = true;
        uploadPanel.setSidebarIfSelectInTab(idVisibleItem, false);
        updatingSelection = false;
    }

    @Override
    public void keyPressed(KeyEvent evt) {
        Object source = evt.getSource();
        if (source == searchField && evt.getKeyChar() == KeyEvent.VK_ENTER) {
            applyFilter();
        }
    }

    /**
     * Selection is read on key release, after the table has already applied the key's change to
     * its selection.
     */
    @Override
    public void keyReleased(KeyEvent evt) {
        Object source = evt.getSource();
        if (source == table) {
            onSelectionChanged();
        }
    }

    @Override
    public void keyTyped(KeyEvent event) {

    }

    @Override
    public void mouseClicked(MouseEvent event) {

    }

    @Override
    public void mouseEntered(MouseEvent event) {

    }

    @Override
    public void mouseExited(MouseEvent event) {

    }

    @Override
    public void mousePressed(MouseEvent event) {

    }

    /**
     * Handled on release, once the mouse press has already updated the table's selection.
     */
    @Override
    public void mouseReleased(MouseEvent evt) {
        Object source = evt.getSource();
        if (source == table) {
            onSelectionChanged();
        }
    }

    /**
     * Reacts only to this tab's own search field, emptying it and running the filter again with
     * empty text.
     */
    @Override
    public void clearSearch(JTextComponent field) {
        if (field == searchField) {
            searchField.setText("");
            applyFilter();
        }
    }
}
