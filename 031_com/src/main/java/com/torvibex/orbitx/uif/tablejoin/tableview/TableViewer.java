package com.torvibex.orbitx.uif.tablejoin.tableview;

import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.table.AttributeTable;
import com.torvibex.orbitx.uif.util.ComponentWindow;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * A window showing the rows of an attribute table (for instance the source table of a join).
 * When rows may be selected, choosing a row (Select button or double click) tells the listeners
 * the column names and the values of the row, then closes the window.
 */
public final class TableViewer {

    /**
     * Told when a row of the table is chosen.
     */
    public interface ActionListener {

        /**
         * A row was chosen.
         *
         * @param selectedAttributes the column names of the table
         * @param value the values of the row, one a column
         */
        void selectAction(String[] selectedAttributes, Object[] value);
    }

    private final AttributeTable attributeTable;
    private final JTable table;
    private final ComponentWindow window;
    private final ArrayList<ActionListener> listeners = new ArrayList<ActionListener>();

    /**
     * Creates and shows the window.
     *
     * @param parent a component of the window owning this one (may be null)
     * @param attributeTable the table shown
     * @param selectable true when a row may be chosen
     */
    public TableViewer(Component parent, AttributeTable attributeTable, boolean selectable) {
        this.attributeTable = attributeTable;
        table = OrbitComponents.createTable();
        table.setModel(new RowModel(attributeTable));
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JPanel panel = OrbitComponents.createPanel(new BorderLayout());
        panel.add(OrbitComponents.createScrollPane(table), BorderLayout.CENTER);
        panel.setPreferredSize(new Dimension(500, 300));
        if (selectable) {
            JButton selectButton = OrbitComponents.createButton(Settings.getLanguage("tablejoin.viewer.select", "Select"));
            selectButton.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    choose();
                }
            });
            JPanel buttons = OrbitComponents.createPanel(new FlowLayout(FlowLayout.RIGHT));
            buttons.add(selectButton);
            panel.add(buttons, BorderLayout.SOUTH);
            table.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent event) {
                    if (event.getClickCount() == 2) {
                        choose();
                    }
                }
            });
        }
        window = new ComponentWindow(parent, attributeTable.getName(),
                new ComponentWindow.SimpleContent(attributeTable.getName(), panel), false);
        window.getWindow().setVisible(true);
    }

    /**
     * @param listener told when a row is chosen
     */
    public void addActionListener(ActionListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /* Tells the listeners the selected row and closes the window. */
    private void choose() {
        int row = table.getSelectedRow();
        if (row < 0) {
            return;
        }
        AttributeSetDefinition columns = attributeTable.getColumns();
        String[] names = new String[columns.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = columns.get(i).getName();
        }
        Object[] values = attributeTable.getRow(table.convertRowIndexToModel(row)).clone();
        window.getWindow().setVisible(false);
        ActionListener[] array = listeners.toArray(new ActionListener[0]);
        for (int i = 0; i < array.length; i++) {
            array[i].selectAction(names, values);
        }
    }

    /**
     * The rows of the attribute table.
     */
    private static final class RowModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;
        private final AttributeTable attributeTable;

        RowModel(AttributeTable attributeTable) {
            this.attributeTable = attributeTable;
        }

        @Override
        public int getRowCount() {
            return attributeTable.getRowCount();
        }

        @Override
        public int getColumnCount() {
            return attributeTable.getColumns().size();
        }

        @Override
        public String getColumnName(int column) {
            String userName = attributeTable.getColumns().get(column).getUserName();
            return (userName != null) ? userName : attributeTable.getColumns().get(column).getName();
        }

        @Override
        public Object getValueAt(int row, int column) {
            return attributeTable.getRow(row)[column];
        }
    }
}
