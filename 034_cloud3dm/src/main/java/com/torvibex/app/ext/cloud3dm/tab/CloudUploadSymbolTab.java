/*
 * Shows the symbols of a mapping request in a sortable table with a search field and keeps a
 * single-row selection in step with the upload panel's sidebar. refreshTab or addSymbolToTab fill
 * the item list, sort it newest first and hand it to applyFilter, which rebuilds the table model
 * together with visibleItems from the search text. The SortedTableModel converts displayed rows
 * and visibleItems positions into each other. Table selections go to the upload panel through
 * onSelectionChanged, outside selections arrive through selectRow, and updatingSelection keeps the
 * two from feeding each other.
 */
package com.torvibex.app.ext.cloud3dm.tab;

import com.torvibex.app.ext.cloud3dm.control.CloudUploadPanel;
import com.torvibex.app.ext.cloud3dm.model.Mapping3DRequest;
import com.torvibex.app.ext.cloud3dm.model.Mapping3DSymbol;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.tablemodel.SortedTableModel;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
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

public final class CloudUploadSymbolTab implements SortedTableModel.SortListener, ActionListener, KeyListener, MouseListener {

    private CloudUploadPanel uploadPanel;

    private JPanel mainPanel;
    private JTextField searchField;
    private JPanel searchPanel;
    private JPanel tablePanel;
    private JLabel infoLabel;
    private JButton refreshButton;

    private CloudUploadSymbolTableModel tableModel;
    private SortedTableModel sortedModel;
    private CloudUploadSymbolCellRenderer cellRenderer;
    private JTable table;

    /**
     * Every symbol from the last request plus those added singly, kept sorted newest first;
     * filtering never removes entries from this list.
     */
    private ArrayList<CloudUploadItem> items;
    // Items currently shown in the table after filtering, in model row order
    private ArrayList<CloudUploadItem> visibleItems;

    // Set while the tab itself pushes a selection to the sidebar, so the echo back is ignored
    private boolean updatingSelection;

    public CloudUploadSymbolTab(CloudUploadPanel cloudUploadPanel) {
        uploadPanel=cloudUploadPanel;

        items = new ArrayList<>();
        visibleItems = new ArrayList<>();

        infoLabel = OrbitComponents.createLabel(Settings.getLanguage("cloud_upload.tab.symbol.display.label", "Overview of your uploaded models and models you registered for upload to 3D Mapping Cloud."));
        // This search field has no clear listener, so filtering runs only when Enter is pressed in
        // it.
        searchField = OrbitComponents.createSearchTextFieldBig();
        searchField.addKeyListener(this);
        // A centered flow layout with zero gaps keeps the search field at its preferred size in
        // the middle of the header.
        searchPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        searchPanel.add(searchField);
        refreshButton = OrbitLookAndFeel.createButtonRefresh(this, null);

        tablePanel = OrbitComponents.createPanel(new BorderLayout());
        tablePanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));

        tableModel = new CloudUploadSymbolTableModel();
        sortedModel = new SortedTableModel(tableModel);

        table = OrbitComponents.createTable();
        table.setModel(sortedModel);
        // The sorted model is given the table, and this tab listens for its sorts so afterSort can
        // drop the selection.
        sortedModel.setTable(table);
        sortedModel.addSortListener(this);
        table.setRowHeight(18);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setCellSelectionEnabled(true);
        table.getTableHeader().setReorderingAllowed(false);

        cellRenderer = new CloudUploadSymbolCellRenderer(sortedModel);
        table.setDefaultRenderer(Object.class, cellRenderer);

        table.addKeyListener(this);
        table.addMouseListener(this);

        JScrollPane scrollPane = OrbitComponents.createScrollPane(table);
        tablePanel.add(scrollPane, BorderLayout.CENTER);

        JPanel panel;
        (panel = OrbitComponents.createPanel(new BorderLayout())).add(infoLabel, BorderLayout.WEST);
        panel.add(searchPanel, BorderLayout.CENTER);
        panel.add(refreshButton, BorderLayout.EAST);

        mainPanel = OrbitComponents.createPanel(new BorderLayout());
        mainPanel.add(panel, BorderLayout.NORTH);
        mainPanel.add(tablePanel, BorderLayout.CENTER);

        // The refresh button is enabled only when the upload panel reports mapping data;
        // refreshTab checks this again, but addSymbolToTab does not.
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
     * Replaces all items with the request's symbols, and a null request leaves the table empty.
     * Exceptions are logged, not rethrown; after an error, items may hold only the symbols built
     * before it.
     */
    public void refreshTab(Mapping3DRequest mapping3DRequest) {
        try {
            items.clear();
            if (mapping3DRequest != null) {
                Mapping3DSymbol[] mapping3DSymbols = mapping3DRequest.getMapping3DSymbols();

                Message.print("CloudUploadSymbolTab", "Number of symbols for table : "+mapping3DSymbols.length);

                for (Mapping3DSymbol mapping3DSymbol : mapping3DSymbols) {
                    CloudUploadItem symbolItem = new CloudUploadItem(mapping3DSymbol);
                    items.add(symbolItem);
                }
            }
            // Newest first
            Collections.sort(items, new Comparator<CloudUploadItem>() {
                @Override
                public int compare(CloudUploadItem obj1, CloudUploadItem obj2) {
                    int i = 0;
                    Date date1 = obj1.getCreatedDate();
                    Date date2 = obj2.getCreatedDate();
                    // A symbol without a created date sorts after every symbol that has one.
                    if (date1 != null && date2 != null) {
                        // The operands are reversed for descending order: when obj2 is later, the
                        // result is positive and obj2 comes first. Two symbols without dates
                        // compare as 0 and keep their insertion order, because Collections.sort is
                        // stable.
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
            updateRefreshButton();
        } catch (Exception ex) {
            Message.printError("CloudUploadSymbolTab", ex, "Error while refresh symbol tab");
        }
    }

    /**
     * Rebuilds the model and visibleItems together, so model row i always holds element i of
     * visibleItems. For example, 8 symbols of which 2 match give two rows and a visibleItems size
     * of 2; this tab shows no count.
     */
    private void applyFilter() {
        clearTableModel(tableModel);
        visibleItems.clear();
        for (int i = 0; i < items.size(); i++) {
            CloudUploadItem item = items.get(i);
            if (item.search(searchField.getText())) {
                tableModel.addRow(item.getObjects());
                visibleItems.add(item);
            }
        }
        refreshTableView();
    }

    private static void clearTableModel(CloudUploadSymbolTableModel model) {
        // Removing from the last row down keeps the indexes of the rows not yet removed unchanged.
        for (int i = model.getRowCount() - 1; i >= 0; i--)
            model.removeRow(i);
    }

    /**
     * Selects and scrolls to the visible row whose item id equals the given id as a string,
     * returning true when found. It returns false and leaves the table alone while the tab is
     * pushing its own selection, clears the selection for null, and returns false when the id is
     * not among the filtered rows.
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
                    // Index i counts model rows; the sorted model turns it into the displayed row
                    // that the selection and the cell rectangle use.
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
     * Appends one symbol and then re-sorts and re-filters the whole list, so it appears at its
     * date position and only if it matches the search text. Null is ignored, and errors are logged
     * rather than thrown.
     */
    public void addSymbolToTab(Mapping3DSymbol mapping3DSymbol) {
        if (mapping3DSymbol == null) {
            return;
        }
        try {
            CloudUploadItem symbolItem = new CloudUploadItem(mapping3DSymbol);
            items.add(symbolItem);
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
                Message.printError("CloudUploadSymbolTab", ex, "Error while refresh symbol table");
            }
        } catch (Exception ex) {
            Message.printError("CloudUploadSymbolTab", ex, "Error while add symbol to tab");
        }
    }

    /**
     * Columns 0 and 2 to 9 get equal preferred, minimum and maximum widths, which fixes their
     * size; column 1 stretches. Column 2 here is 70 wide, and fewer than ten columns make
     * getColumn throw into the caller's catch.
     */
    private void setColumnWidths() {
        table.getColumnModel().getColumn(0).setPreferredWidth(60);
        table.getColumnModel().getColumn(0).setMinWidth(60);
        table.getColumnModel().getColumn(0).setMaxWidth(60);
        table.getColumnModel().getColumn(2).setPreferredWidth(70);
        table.getColumnModel().getColumn(2).setMinWidth(70);
        table.getColumnModel().getColumn(2).setMaxWidth(70);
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
     * Rows change position after a sort, so the old selection is cleared rather than left on other
     * symbols.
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
     * Only the refresh button is handled, and the reload is left to the upload panel.
     */
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        Object source = actionEvent.getSource();
        if (refreshButton == source) {
            Message.print("CloudUploadSymbolTab", "Refresh the symbol table");
            uploadPanel.refresh();
        }
    }

    /**
     * Acts only on exactly one selected row and skips symbols still uploading or whose id gives 0
     * from Numbers.getLong with its 0 fallback.
     */
    private void onSelectionChanged() {
        if(table.getSelectedRowCount() != 1) {
            return;
        }

        int selectedRow = table.getSelectedRow();
        // The displayed row is turned back into a model row, which is the index into visibleItems.
        int modelRow = sortedModel.getUnsortedRowIndex(selectedRow);
        CloudUploadItem modelItem = visibleItems.get(modelRow);
        if(modelItem.isStatusUploading()) {
            return;
        }

        long idItem = Numbers.getLong(modelItem.getId(), 0L);
        if(idItem==0) {
            return;
        }

        // While the flag is set, a selectRow call reached from the panel during this call returns
        // false instead of reselecting the row.
        updatingSelection = true;
        uploadPanel.setSidebarIfSelectInTab(idItem, true);
        updatingSelection = false;
    }

    @Override
    public void keyPressed(KeyEvent evt) {
        Object source = evt.getSource();
        // The filter is applied only on Enter in the search field.
        if (source == searchField && evt.getKeyChar() == KeyEvent.VK_ENTER) {
            applyFilter();
        }
    }

    @Override
    public void keyReleased(KeyEvent evt) {
        // On key release the table has already moved its selection, so the new row is read here.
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

    @Override
    public void mouseReleased(MouseEvent evt) {
        // Handled on release, after the mouse press has updated the table's selection.
        Object source = evt.getSource();
        if (source == table) {
            onSelectionChanged();
        }
    }

}
