package com.torvibex.orbit.core.render.modifier;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeNameList;
import com.torvibex.orbit.core.render.modifier.query.QColumn;
import com.torvibex.orbit.core.render.modifier.query.QFunction;
import com.torvibex.orbit.core.render.modifier.query.QTable;
import com.torvibex.orbit.core.render.modifier.query.TableFactory;
import com.torvibex.tool.Strings;
import com.torvibex.tool.Types;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * attribute query object; runs an operation on a set of attributes
 */
public final class AttributeQuery implements I_DataObject {

    /** property name */
    public static final String ATTRIBUTE_SEQUENCE = "attributesequence";

    /** property name */
    public static final String ATTRIBUTE_SEQUENCE_SETNAME = "attributesequence_setname";

    /** property definition */
    private static final DataPropertyDefinition SET_NAME_DEFINITION = new DataPropertyDefinition(
            "SetName", "s", "9", false);

    /** property definition */
    private static final DataPropertyDefinition ROW_FILTER_DEFINITION = new DataPropertyDefinition(
            "RowFilter", "rf", "9", false);

    /** property definition */
    private static final DataPropertyDefinition TABLE_OPERATION_DEFINITION = new DataPropertyDefinition(
            "TableOperation", "to", "9",
            false);

    /** property definition */
    private static final DataPropertyDefinition SELECTION_DEFINITION = new DataPropertyDefinition(
            "Selection", "a", AttributeSelection.class.getName(), true);

    /** list of property definitions */
    private static final DataPropertyDefinition[] PROPERTY_DEFINITIONS = {
            SET_NAME_DEFINITION, ROW_FILTER_DEFINITION,
            TABLE_OPERATION_DEFINITION, SELECTION_DEFINITION };

    /** attribute set name; can be a comma-separated list */
    private String attributeSetName;

    /** row filter for attribute values */
    private String rowFilter;

    /** table operation for attribute values */
    private String tableOperation;

    /** selections */
    private ArrayList<AttributeSelection> selections;

    /**
     * new attribute query
     * @param name attribute set name; can be a comma-separated list
     */
    public AttributeQuery(String name) {
        super();
        this.attributeSetName = name;
        this.rowFilter = null;
        this.tableOperation = null;
        this.selections = new ArrayList<AttributeSelection>();
    }

    /**
     * create a simple attribute query for a function of one attribute
     * @param setName attribute set name; can be a comma-separated list
     * @param functionName function with one parameter
     * @return AttributeQuery
     */
    public static AttributeQuery create(String setName,String functionName) {
        AttributeQuery q = new AttributeQuery(setName);
        q.addSelection(new AttributeSelection(functionName,null));
        return q;
    }

    /**
     * new AttributeQuery for a data object creator
     * @param initializer I_DataObjectInitializer
     * @return I_DataObject
     */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        // Starts with a null set name, so until the initializer sets SetName, the query methods
        // return empty or null results.
        return initializer.setPropertyValues(new AttributeQuery(null));
    }

    /* (non-Javadoc)
     * @see I_DataObject#getPropertyDefinitions()
     */
    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, PROPERTY_DEFINITIONS, null,
                null);
    }

    /* (non-Javadoc)
     * @see I_DataObject#getPropertyValue(DataPropertyDefinition, I_PropertyValueSetter)
     */
    @Override
    public void getPropertyValue(DataPropertyDefinition def,
            I_PropertyValueSetter setter) throws PropertyNotFoundException {
        // Definitions are matched by identity. Only the static instances published by
        // getPropertyDefinitions are recognised; any other object throws
        // PropertyNotFoundException.
        if (def == SET_NAME_DEFINITION) {
            setter.setString(this.attributeSetName);
        } else if (def == ROW_FILTER_DEFINITION) {
            setter.setString(this.rowFilter);
        } else if (def == TABLE_OPERATION_DEFINITION) {
            setter.setString(this.tableOperation);
        } else if (def == SELECTION_DEFINITION) {
            setter.setObjects(this.selections.toArray());
        } else {
            throw new PropertyNotFoundException(def);
        }
    }

    /* (non-Javadoc)
     * @see I_DataObject#setPropertyValue(DataPropertyDefinition, I_PropertyValueGetter)
     */
    @Override
    public void setPropertyValue(DataPropertyDefinition def,
            I_PropertyValueGetter getter) throws PropertyNotFoundException,
            InvalidPropertyValueException {
        // Same identity matching as getPropertyValue.
        if (def == SET_NAME_DEFINITION) {
            this.attributeSetName = getter.getString();
        } else if (def == ROW_FILTER_DEFINITION) {
            this.rowFilter = getter.getString();
        } else if (def == TABLE_OPERATION_DEFINITION) {
            this.tableOperation = getter.getString();
        } else if (def == SELECTION_DEFINITION) {
            // Replaces the whole selection list rather than appending to it.
            this.selections = Types.getTypedList(getter.getObjects(),
                    new AttributeSelection[0]);
        } else {
            throw new PropertyNotFoundException(def);
        }
    }

    /**
     * get the attribute set name
     * @return attribute set name
     */
    public final String getAttributeSetName() {
        return this.attributeSetName;
    }

    /**
     * set the attribute set name
     * @param name new name
     */
    public final void setAttributeSetName(String name) {
        this.attributeSetName = name;
    }

    /**
     * get the row filter
     * @return row filter
     */
    public final String getRowFilter() {
        return this.rowFilter;
    }

    /**
     * set the row filter
     * @param filter row filter
     */
    public final void setRowFilter(String filter) {
        this.rowFilter = filter;
    }

    /**
     * get table operation
     * @return table operation
     */
    public final String getTableOperation() {
        return this.tableOperation;
    }

    /**
     * set table operation
     * @param operation new table operation
     */
    public final void setTableOperation(String operation) {
        this.tableOperation = operation;
    }

    /**
     * get selection count
     * @return selection count
     */
    public final int getSelectionCount() {
        return this.selections.size();
    }

    /**
     * get a selection
     * @param index index
     * @return AttributeSelection
     */
    public final AttributeSelection getSelection(int index) {
        return this.selections.get(index);
    }

    /**
     * list the selections
     * @return list of AttributeSelection objects
     */
    public final AttributeSelection[] listSelections() {
        return this.selections.toArray(new AttributeSelection[0]);
    }

    /**
     * define a new selection
     * @param attr AttributeSelection
     */
    public final void addSelection(AttributeSelection attr) {
        this.selections.add(attr);
    }

    /**
     * remove a selection
     * @param attr AttributeSelection to remove
     */
    public final void removeSelection(AttributeSelection attr) {
        this.selections.remove(attr);
    }

    /**
     * clear the selections
     */
    public final void clearSelections() {
        this.selections.clear();
    }

    /**
     * get the attribute set (uses the first defined type of the comma-separated list)
     * @param md model definition
     * @return AttributeSetDefinition
     */
    public final AttributeSetDefinition getAttributeSetDefinition(
            ModelDefinition md) {
        // Only the first entry of the comma-separated name is looked up; for "a,b" that is "a". A
        // missing set throws instead of returning null.
        String attributeSetName = Strings.split(this.attributeSetName, ",")[0];
        AttributeSetDefinition asd = md.findAttributeSet(attributeSetName);
        if (asd == null) {
            throw new RuntimeException(
                    "AttributeQuery : Attribute set '" + attributeSetName
                            + "' not found in model definition " + md);
        }

        return asd;
    }

    /**
     * find the attribute set that has a given attribute
     * @param md ModelDefinition
     * @param attributeName attribute name
     * @return AttributeSetDefinition or null
     */
    private AttributeSetDefinition findAttributeSetWithAttribute(
            ModelDefinition md, String attributeName) {
        // Sets are tried in list order and sets absent from the model are skipped. The first set
        // that defines the attribute wins, so an attribute present in both "a" and "b" resolves to
        // "a".
        for (String attributeSetName : Strings.split(this.attributeSetName, ",")) {
            AttributeSetDefinition asd = md.findAttributeSet(attributeSetName);
            if (asd == null) {
                continue;
            }
            AttributeDefinition ad = asd.find(attributeName);
            if (ad == null) {
                continue;
            }
            return asd;
        }
        return null;
    }

    /**
     * get the attribute definition describing the result values
     * @param md model definition
     * @return array of AttributeDefinitions, or null if a selection cannot be resolved
     */
    public final AttributeDefinition[] getAttributeDefinitions(
            ModelDefinition md) {
        // A null set name gives an empty array, while an unresolvable selection gives null.
        // Callers have to handle both cases.
        if (this.attributeSetName == null) {
            return new AttributeDefinition[0];
        }

        // Entry i describes selection i. Only the first column named by each selection's function
        // is used to pick the definition.
        AttributeDefinition[] result = new AttributeDefinition[this.selections.size()];
        for (int i = 0; i < result.length; i++) {
            QFunction f = QFunction.fromString(this.getSelection(i).getName());
            String attributeName = f.getFirstColumnName();
            if (attributeName == null) {
                return null;
            }
            AttributeSetDefinition setDef = this.findAttributeSetWithAttribute(
                    md, attributeName);
            if (setDef == null) {
                return null;
            }
            AttributeDefinition def = setDef.find(attributeName);
            if (def == null) {
                return null;
            }
            result[i] = def;
        }

        return result;
    }

    /**
     * get the attribute separators describing the result values
     * @return array of separators
     */
    public final String[] getAttributeSeparators() {
        // Aligned by index with the selections. Entries are null where a selection has no
        // separator.
        String[] result = new String[this.selections.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = this.getSelection(i).getSeparator();
        }
        return result;
    }

    /**
     * add the attributes used by this query
     * @param list AttributeNameList
     */
    public final void addUsedAttributes(AttributeNameList list) {
        // A null set name adds nothing.
        if (this.attributeSetName == null) {
            return;
        }
        for (int i = 0; i < this.getSelectionCount(); i++) {
            QFunction f = QFunction.fromString(this.getSelection(i).getName());
            // The whole attributeSetName string is passed as the set name, including any commas.
            // addUsedModelAttributes passes the resolved set instead.
            f.addUsedAttributes(this.attributeSetName, list);
        }
    }

    /**
     * add the attributes used by this query adjusted to the given model definition
     * @param md ModelDefinition
     * @param list AttributeNameList
     */
    public final void addUsedModelAttributes(ModelDefinition md,
            AttributeNameList list) {
        if (this.attributeSetName == null) {
            return;
        }
        for (int i = 0; i < this.getSelectionCount(); i++) {
            QFunction f = QFunction.fromString(this.getSelection(i).getName());
            // Selections whose first column is not found in any listed set are skipped.
            // getAttributeDefinitions returns null in the same case.
            String attributeName = f.getFirstColumnName();
            if (attributeName == null) {
                continue;
            }
            AttributeSetDefinition setDef = this.findAttributeSetWithAttribute(
                    md, attributeName);
            if (setDef == null) {
                continue;
            }
            f.addUsedAttributes(setDef.getName(), list);
        }
    }

    /**
     * run query
     * @param dataSet DataSet
     * @param md model definition
     * @param sio SpatialInformationObject
     * @return QTable
     * @throws Exception Exception
     */
    public final QTable runQuery(DataSet dataSet, ModelDefinition md,
            SpatialInformationObject sio) throws Exception {
        // Missing inputs produce a warning and a null table. getAttributes turns that null into
        // zero rows.
        if (md == null) {
            Message.printWarning("AttributeQuery",
                    "No model definition for attribute query");
            return null;
        }
        if (sio == null) {
            Message.printWarning("AttributeQuery",
                    "No object for attribute query");
            return null;
        }
        if (this.attributeSetName == null) {
            Message.printWarning("AttributeQuery",
                    "No attributeSetName for attribute query");
            return null;
        }

        // select attribute sets
        String[] attributeSetNames = Strings.split(this.attributeSetName, ",");
        int selectionCount = this.getSelectionCount();
        QFunction[] selectedFunctions = new QFunction[selectionCount];
        for (int i = 0; i < selectionCount; i++) {
            // Each function is parsed once. The same instances are reused for every set and again
            // for the column filter.
            selectedFunctions[i] = QFunction.fromString(this.getSelection(i)
                    .getName());
        }
        QTable[] tables = new QTable[attributeSetNames.length];
        for (int i = 0; i < attributeSetNames.length; i++) {
            // get data
            AttributeSetDefinition setDef = md.findAttributeSet(attributeSetNames[i]);
            // A single missing set aborts the whole query, unlike findAttributeSetWithAttribute,
            // which skips it.
            if (setDef == null) {
                Message.printWarning("AttributeQuery", "Attribute set '"
                        + attributeSetNames[i] + "' not found in model "
                        + md.getId());
                return null;
            }
            // Each set's table is built only with the attributes the selections use, named against
            // that set.
            AttributeNameList list = new AttributeNameList();
            for (QFunction f : selectedFunctions) {
                f.addUsedAttributes(setDef.getName(), list);
            }
            tables[i] = TableFactory.createAttributeTable(dataSet, md, setDef,
                    list, sio);
        }

        // join tables
        QTable resultTable = TableFactory.joinTables("AttributeQuery", tables);

        // filter rows
        resultTable = TableFactory.filterRows(resultTable,
                QFunction.fromString(this.rowFilter));

        // filter columns
        QColumn[] columns = new QColumn[selectionCount];
        for (int i = 0; i < selectionCount; i++) {
            String name = this.getSelection(i).getName();
            AttributeDefinition def = null;
            // The column is looked up by the full selection name in the joined and filtered table.
            // The definition stays null when no such column exists.
            QColumn c = resultTable.findColumn(name);
            if (c != null) {
                def = c.getAttribute();
            }
            columns[i] = new QColumn(name, null, def);
        }
        resultTable = TableFactory.filterColumns(resultTable, "AttributeQuery",
                columns, selectedFunctions);

        // process table value if requested
        if (this.tableOperation != null) {
            // Operations run left to right, each on the previous result; "a,b" applies a, then b
            // to a's output.
            String[] opNames = Strings.split(this.tableOperation, ",");
            for (int i = 0; i < opNames.length; i++) {
                resultTable = TableFactory.processTable(resultTable, opNames[i]);
            }
        }

        return resultTable;
    }

    /**
     * get attributes
     * @param dataSet DataSet
     * @param md model definition
     * @param sio SpatialInformationObject
     * @return array of array of attribute values
     * @throws Exception Exception
     */
    public final Object[][] getAttributes(DataSet dataSet, ModelDefinition md,
            SpatialInformationObject sio) throws Exception {
        QTable resultTable = this.runQuery(dataSet, md, sio);
        // A null query result yields an empty array, never null.
        int nRows = (resultTable == null ? 0 : resultTable.getRowCount());
        Object[][] attrValues = new Object[nRows][];
        for (int i = 0; i < nRows; i++) {
            attrValues[i] = resultTable.getRow(i).getValues();
        }
        return attrValues;
    }

    /**
     * make a copy.
     * @return a copy of this object
     */
    public final AttributeQuery copy() {
        AttributeQuery copy = new AttributeQuery(this.attributeSetName);
        copy.attributeSetName = this.attributeSetName;
        copy.rowFilter = this.rowFilter;
        copy.tableOperation = this.tableOperation;
        // Selections are copied one by one, so editing the copy's selections leaves this query
        // unchanged. The string fields are immutable and shared.
        copy.selections = new ArrayList<AttributeSelection>(
                this.selections.size());
        for (int i = 0; i < this.selections.size(); i++) {
            AttributeSelection s2 = this.selections.get(i).copy();
            copy.selections.add(s2);
        }
        return copy;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[AttributeQuery:");
        buffer.append("attributesetname='");
        buffer.append(this.attributeSetName);
        buffer.append("',selections=(");
        int n = this.getSelectionCount();
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                buffer.append(',');
            }
            buffer.append(this.getSelection(i).getName());
        }
        buffer.append(")]");
        return buffer.toString();
    }
}
