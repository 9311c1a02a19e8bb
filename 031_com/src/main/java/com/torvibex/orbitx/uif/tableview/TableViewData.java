package com.torvibex.orbitx.uif.tableview;

import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.attribute.AttributeSetHolder;
import com.torvibex.orbit.core.object.attribute.AttributeStatistics;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.datasetstatistics.DatasetStatistics;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.tablemodel.SortedTableModel;

import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;

/**
 * The data of a table view: the data set, model and attribute set shown, and the attribute sets
 * of the objects read from the data set (one row an attribute set, in a sortable model). Rows
 * moved up by the user stay on top until the attribute set changes.
 */
final class TableViewData {

    private final TableViewTableModel tableModel;
    private final SortedTableModel sortedModel;
    private I_DataSet dataSet;
    private ModelDefinition modelDefinition;
    private AttributeSetDefinition attributeSetDefinition;
    /** The rows shown, in model order. */
    private AttributeSetHolder[] holders = new AttributeSetHolder[0];
    /** Keys ("object id/set id") of the rows moved up, in their order on top. */
    private final ArrayList<String> upKeys = new ArrayList<String>();

    /**
     * @param view the table view
     * @param table the table showing the data
     */
    TableViewData(TableView view, JTable table) {
        tableModel = new TableViewTableModel(view);
        sortedModel = new SortedTableModel(tableModel);
        sortedModel.setTable(table);
        sortedModel.addSortListener(view);
    }

    /** @return the data set shown (may be null) */
    I_DataSet getDataSet() {
        return dataSet;
    }

    /**
     * Sets the data set shown. The model and attribute set are kept when the same data set is
     * set again and still has them, else cleared.
     *
     * @param newDataSet the data set (null for none)
     */
    void setDataSet(I_DataSet newDataSet) {
        boolean same = newDataSet != null && dataSet != null
                && newDataSet.getDataSetName().equals(dataSet.getDataSetName());
        dataSet = newDataSet;
        if (!same || modelDefinition == null) {
            modelDefinition = null;
            attributeSetDefinition = null;
            upKeys.clear();
            return;
        }
        try {
            modelDefinition = dataSet.getModelDefinition(modelDefinition.getId());
        } catch (Exception e) {
            Message.printError("TableViewData", e, "Error while reading the model of " + dataSet.getDataSetName());
            modelDefinition = null;
        }
        attributeSetDefinition = (modelDefinition == null || attributeSetDefinition == null) ? null
                : modelDefinition.findAttributeSet(attributeSetDefinition.getName());
    }

    /** @return the model shown (may be null) */
    ModelDefinition getModelDefinition() {
        return modelDefinition;
    }

    /**
     * Sets the model shown; a new model clears the attribute set.
     *
     * @param definition the model (null for none)
     * @return true if the model changed
     */
    boolean setModelDefinition(ModelDefinition definition) {
        if (definition == null ? modelDefinition == null
                : (modelDefinition != null && modelDefinition.getId() == definition.getId())) {
            return false;
        }
        modelDefinition = definition;
        attributeSetDefinition = null;
        upKeys.clear();
        return true;
    }

    /** @return the attribute set shown (may be null) */
    AttributeSetDefinition getAttributeSetDefinition() {
        return attributeSetDefinition;
    }

    /**
     * Sets the attribute set shown.
     *
     * @param definition the attribute set (null for none)
     * @return true if the attribute set changed
     */
    boolean setAttributeSetDefinition(AttributeSetDefinition definition) {
        if (definition == null ? attributeSetDefinition == null
                : (attributeSetDefinition != null && attributeSetDefinition.getName().equals(definition.getName()))) {
            return false;
        }
        attributeSetDefinition = definition;
        upKeys.clear();
        return true;
    }

    /**
     * Fills a combo box with an empty entry and the models of the data set, selecting the model
     * shown.
     *
     * @param comboBox the combo box
     */
    void fillModelComboBox(JComboBox<ItemHolder> comboBox) {
        DefaultComboBoxModel<ItemHolder> items = new DefaultComboBoxModel<ItemHolder>();
        items.addElement(new ItemHolder(null, ""));
        if (dataSet != null) {
            try {
                ModelDefinition[] models = dataSet.getModelDefinitions();
                for (int i = 0; models != null && i < models.length; i++) {
                    ItemHolder item = new ItemHolder(models[i], name(models[i].getUserName(), models[i].getName()));
                    items.addElement(item);
                    if (modelDefinition != null && models[i].getId() == modelDefinition.getId()) {
                        items.setSelectedItem(item);
                    }
                }
            } catch (Exception e) {
                Message.printError("TableViewData", e, "Error while listing the models of " + dataSet.getDataSetName());
            }
        }
        comboBox.setModel(items);
    }

    /**
     * Fills a combo box with the attribute sets of the model, selecting the one shown.
     *
     * @param comboBox the combo box
     */
    void fillAttributeSetComboBox(JComboBox<ItemHolder> comboBox) {
        DefaultComboBoxModel<ItemHolder> items = new DefaultComboBoxModel<ItemHolder>();
        for (int i = 0; modelDefinition != null && i < modelDefinition.getAttributeSetCount(); i++) {
            AttributeSetDefinition set = modelDefinition.getAttributeSet(i);
            ItemHolder item = new ItemHolder(set, name(set.getUserName(), set.getName()));
            items.addElement(item);
            if (attributeSetDefinition != null && set.getName().equals(attributeSetDefinition.getName())) {
                items.setSelectedItem(item);
            }
        }
        comboBox.setModel(items);
    }

    /* The user name, else the name. */
    private static String name(String userName, String name) {
        return (userName != null && userName.length() > 0) ? userName : name;
    }

    /**
     * Reads the attribute sets of the objects of the model (at most rowLimit rows), the rows
     * moved up first.
     *
     * @param rowLimit the maximum number of rows
     */
    void loadData(int rowLimit) {
        ArrayList<AttributeSetHolder> rows = new ArrayList<AttributeSetHolder>();
        if (dataSet != null && modelDefinition != null && attributeSetDefinition != null) {
            try {
                Model model = dataSet.getModel(modelDefinition.getId());
                for (int i = 0; model != null && i < model.getObjectCount() && rows.size() < rowLimit; i++) {
                    SpatialInformationObject object = model.getObject(i);
                    AttributeSet[] sets = object.getAttributeSets(dataSet, modelDefinition, attributeSetDefinition);
                    for (int j = 0; j < sets.length && rows.size() < rowLimit; j++) {
                        rows.add(new AttributeSetHolder(object.getObjectId(), sets[j]));
                    }
                }
                if (rows.size() >= rowLimit) {
                    Message.printWarning("TableViewData", "Only the first " + rowLimit + " rows are shown");
                }
            } catch (Exception e) {
                Message.printError("TableViewData", e, "Error while reading the attributes of " + dataSet.getDataSetName());
            }
        }
        holders = orderUp(rows);
        tableModel.setAttributeSets(attributeSetDefinition, holders);
    }

    /* Puts the rows moved up first, in their order. */
    private AttributeSetHolder[] orderUp(ArrayList<AttributeSetHolder> rows) {
        ArrayList<AttributeSetHolder> ordered = new ArrayList<AttributeSetHolder>();
        for (int k = 0; k < upKeys.size(); k++) {
            for (int i = 0; i < rows.size(); i++) {
                if (key(rows.get(i)).equals(upKeys.get(k))) {
                    ordered.add(rows.remove(i));
                    break;
                }
            }
        }
        ordered.addAll(rows);
        return ordered.toArray(new AttributeSetHolder[0]);
    }

    /* The key of a row. */
    private static String key(AttributeSetHolder holder) {
        return holder.getObjectId() + "/" + holder.getAttributeSet().getSetId();
    }

    /**
     * @param row a row of the table (view order)
     * @return the index of the row in the data
     */
    int getAttributeIndex(int row) {
        return sortedModel.getUnsortedRowIndex(row);
    }

    /**
     * Moves rows to the top of the table, in the order given.
     *
     * @param viewRows rows of the table (view order)
     */
    void selectionsUp(int[] viewRows) {
        ArrayList<String> moved = new ArrayList<String>();
        for (int i = 0; i < viewRows.length; i++) {
            moved.add(key(holders[getAttributeIndex(viewRows[i])]));
        }
        upKeys.removeAll(moved);
        upKeys.addAll(0, moved);
        ArrayList<AttributeSetHolder> rows = new ArrayList<AttributeSetHolder>();
        for (int i = 0; i < holders.length; i++) {
            rows.add(holders[i]);
        }
        holders = orderUp(rows);
        tableModel.setAttributeSets(attributeSetDefinition, holders);
    }

    /**
     * Forgets the rows moved up (the next load shows the data set order).
     */
    void clearSelectionsUp() {
        upKeys.clear();
    }

    /**
     * Deletes the objects of the selected rows from the data set.
     *
     * @return true if objects were deleted
     */
    boolean deleteSelectedObjects() {
        return tableModel.deleteSelectedObjects();
    }

    /**
     * Computes the statistics of the values of a column over the rows read and shows them.
     *
     * @param statistics the statistics display
     * @param column the column of the data (0 is the object id, else attribute column - 1)
     */
    void fillStatistics(DatasetStatistics statistics, int column) {
        if (attributeSetDefinition == null || column < 1 || column > attributeSetDefinition.size()) {
            return;
        }
        AttributeDefinition attribute = attributeSetDefinition.get(column - 1);
        AttributeStatistics values = new AttributeStatistics();
        for (int i = 0; i < holders.length; i++) {
            values.addValue(holders[i].getAttributeSet().getObjectAt(null, attributeSetDefinition, attribute,
                    column - 1, null));
        }
        statistics.setStatistics(attribute, values);
    }
}
