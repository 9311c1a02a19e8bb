package com.torvibex.toolx.datatable;

import com.torvibex.tool.table.ColumnDefinition;
import com.torvibex.tool.table.ColumnFilter;
import com.torvibex.tool.table.I_QueryResult;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.table.RowFilter;
import com.torvibex.tool.table.RowFilterRestriction;

/**
 * Set of field indexes holding the values of selected fields of a source table
 */
public class FieldIndexSet {

    private FieldIndex[] fieldIndexes;

    /**
     * This object build a set of indexes for  all selected fields
     */
    public FieldIndexSet(I_Table table,
                         int rowCount,
                         int[] fields) throws Exception {
        int columnCount = fields.length;
        this.fieldIndexes = new FieldIndex[columnCount];
        for(int iField = 0; iField < columnCount;iField++) {
            // Each index holds one slot per row, so rowCount must be at least the number of rows
            // the query returns.
            fieldIndexes[iField] = new FieldIndex(fields[iField],new Object[rowCount]);
        }
        ColumnDefinition[] columnDefinitions = table.getColumnDefinitions();
        String[] fieldNames = new String[columnCount];
        for(int iField = 0;iField < columnCount;iField++) {
            fieldNames[iField] = columnDefinitions[fields[iField]].getName();
        }
        ColumnFilter columnFilter = new ColumnFilter(fieldNames);
        I_QueryResult queryResult = table.query(
                0,
                columnFilter,
                null,
                null);
        // iRow counts rows in the order the query returns them, and that position is the row
        // number isRejected later reads.
        int iRow = 0;
        try {
        while(queryResult.next()) {
            for(int iField = 0; iField < columnCount; iField++) {
                // Result columns are 1-based and follow the order of fieldNames, so column
                // iField+1 belongs to fields[iField].
                Object value = queryResult.getObject(iField+1);
                fieldIndexes[iField].setValue(iRow, value);
            }
            iRow++;
        }
        } finally {
            queryResult.close();
        }
    }

    /**
     * Return true if the row is not allowed by one of the defined restrictions in the specified field indexes
     * @param row source row
     * @param rowFilter Filter settings
     * @param rowFilterFields fields of the restrictions, in restriction order
     * @return True if one constraint rejects the row, false if the row matches all conditions
     */
    public boolean isRejected(int row,
                              RowFilter rowFilter,
                              int[] rowFilterFields) {
        for(int iRestriction=0;iRestriction<rowFilterFields.length;iRestriction++) {
            int rowFilterLine = rowFilterFields[iRestriction];
            FieldIndex fieldIndex  =null;
            // The first index built for that field is used.
            for(int iIndex=0;iIndex<this.fieldIndexes.length;iIndex++) {
                if(this.fieldIndexes[iIndex].getFieldIndex()==rowFilterLine) {
                    fieldIndex = this.fieldIndexes[iIndex];
                    break;
                }
            }
            // A restriction on a field that has no index here is skipped and never rejects the
            // row.
            if(fieldIndex!=null) {
                // Restrictions are looked up by position, so rowFilterFields must follow the
                // restriction order.
                Object[] allowedValues = rowFilter.getRestriction(iRestriction).getAllowedValues();
                // Test if this row is not valid
                if(!RowFilterRestriction.checkOperatorIn(fieldIndex.getValue(row),allowedValues)) {
                    return true;
                }
            }
        }
        // With no restriction fields, every row is accepted.
        return false;
    }
}
