/*
 * Lists every join of every model of a data set in a single-selection table and opens a viewer on
 * the source table of the chosen join. setDataSet flattens the models and their joins into {model,
 * join} rows, which the inner table model renders as four columns. The selection listener enables
 * the show button only while a row is selected. The action handler maps the selected row back to
 * its join, passes the table name through the data set's meta mappings and opens the table
 * read-only. The data set stored by setDataSet is what the action handler resolves tables against.
 */
package com.torvibex.orbitx.uif.tablejoin;

import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.model.definition.join.JoinDefinition;
import com.torvibex.orbit.core.model.definition.join.JoinedAttributeDefinition;
import com.torvibex.orbit.core.table.AttributeTable;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbitx.uif.datasetproperties.DataSetPropertiesView;
import com.torvibex.orbitx.uif.tablejoin.tableview.TableViewer;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.MetaMappings;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * The table joins of a data set in its properties: one row a join (model, joined attribute set,
 * source table, joined fields), and a button showing the rows of the source table of the
 * selected join.
 */
public final class TableJoin implements ActionListener, ListSelectionListener {

    private final DataSetPropertiesView view;
    private final JoinModel joinModel = new JoinModel();
    private final JTable table;
    private final JButton showButton;
    private final JPanel panel;
    /**
     * Set only by setDataSet; until then actionPerformed returns without doing anything.
     */
    private I_DataSet dataSet;

    /**
     * @param view the data set properties view holding the panel
     */
    public TableJoin(DataSetPropertiesView view) {
        this.view = view;
        table = OrbitComponents.createTable();
        table.setModel(joinModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Selection changes go to valueChanged, which keeps the show button's enabled state in
        // step with the selection.
        table.getSelectionModel().addListSelectionListener(this);
        showButton = OrbitComponents.createButton(Settings.getLanguage("tablejoin.button.show", "Show Table"));
        showButton.addActionListener(this);
        // Starts disabled because no row is selected yet, so there is no join to show.
        showButton.setEnabled(false);
        JPanel buttons = OrbitComponents.createPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(showButton);
        panel = OrbitComponents.createPanel(new BorderLayout());
        panel.add(OrbitComponents.createScrollPane(table), BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
    }

    /**
     * @return the panel
     */
    public JComponent getComponent() {
        return panel;
    }

    /**
     * Shows the joins of a data set.
     *
     * @param dataSet the data set (null for none)
     */
    public void setDataSet(I_DataSet dataSet) {
        this.dataSet = dataSet;
        // Rows are built in a fresh list and swapped in whole, so the table model never sees a
        // half-filled list.
        ArrayList<Object[]> rows = new ArrayList<Object[]>();
        if (dataSet != null) {
            try {
                ModelDefinition[] models = dataSet.getModelDefinitions();
                // A null model array gives no rows. Each join becomes its own row, so a model with
                // two joins gives two rows that share that model.
                for (int m = 0; models != null && m < models.length; m++) {
                    for (int j = 0; j < models[m].getJoinDefinitionCount(); j++) {
                        rows.add(new Object[] { models[m], models[m].getJoinDefinition(j) });
                    }
                }
            } catch (Exception e) {
                // The rows read before the failure are still shown.
                Message.printError("TableJoin", e, "Error while reading the joins of " + dataSet.getDataSetName());
            }
        }
        joinModel.rows = rows;
        joinModel.fireTableDataChanged();
        // The rows have just been replaced and none is chosen yet, so the button is disabled
        // again.
        showButton.setEnabled(false);
    }

    @Override
    public void valueChanged(ListSelectionEvent event) {
        showButton.setEnabled(table.getSelectedRow() >= 0);
    }

    /**
     * Shows the source table of the selected join.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        int row = table.getSelectedRow();
        // Ignores events from other sources, and clicks made with no selection or no data set.
        if (event.getSource() != showButton || row < 0 || dataSet == null) {
            return;
        }
        // The view row is converted to the model index in case the table is sorted. Element 1 of a
        // row is the join, and element 0 is the model.
        JoinDefinition join = (JoinDefinition) joinModel.rows.get(table.convertRowIndexToModel(row))[1];
        try {
            // The source table name goes through the meta mappings of the data set.
            MetaMappings mappings = ResourceDescriptor.getMetaMappings(dataSet.getDataSetName());
            // The mapped name, not the raw source table name, is passed to the table manager.
            String tableName = mappings.process(join.getSourceTableName());
            AttributeTable attributeTable = dataSet.getAttributeTableManager().getTable(tableName, null);
            // The viewer shows its own window from its constructor. Passing false means rows
            // cannot be chosen, so no listener is added.
            new TableViewer(view.getComponent(), attributeTable, false);
        } catch (Exception e) {
            Message.printError("TableJoin", e, "Cannot read table '" + join.getSourceTableName() + "'");
            // The failure is both logged and shown to the user in a dialog over the panel.
            MessageDialog.showErrorDialog(panel, "Cannot read table '" + join.getSourceTableName() + "'", "Error");
        }
    }

    /**
     * The joins of the data set: model and join definition a row.
     */
    private static final class JoinModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;
        /**
         * Read once when the class loads. The order must match the column cases in getValueAt.
         */
        private static final String[] COLUMNS = {
                Settings.getLanguage("tablejoin.column.model", "Model"),
                Settings.getLanguage("tablejoin.column.attributeset", "Attribute Set"),
                Settings.getLanguage("tablejoin.column.table", "Source Table"),
                Settings.getLanguage("tablejoin.column.fields", "Joined Fields") };
        /**
         * Replaced whole by setDataSet. Each entry is a two-element array {ModelDefinition,
         * JoinDefinition}, which getValueAt casts back.
         */
        private ArrayList<Object[]> rows = new ArrayList<Object[]>();

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return COLUMNS.length;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMNS[column];
        }

        @Override
        public Object getValueAt(int row, int column) {
            ModelDefinition model = (ModelDefinition) rows.get(row)[0];
            JoinDefinition join = (JoinDefinition) rows.get(row)[1];
            switch (column) {
                case 0:
                    // Falls back to the internal name only when the user name is null; an empty
                    // user name is shown as it is.
                    return (model.getUserName() != null) ? model.getUserName() : model.getName();
                case 1:
                    return join.getTargetAttributeSetName();
                case 2:
                    return join.getSourceTableName();
                // Column 3 and any higher index land here. For example, fields a joined to column
                // x and b joined to column y give "a = x, b = y".
                default:
                    StringBuilder fields = new StringBuilder();
                    JoinedAttributeDefinition[] joined = join.getJoinedFields();
                    for (int i = 0; i < joined.length; i++) {
                        fields.append((i > 0) ? ", " : "").append(joined[i].getAttributeName()).append(" = ")
                                .append(joined[i].getColumnName());
                    }
                    return fields.toString();
            }
        }
    }
}
