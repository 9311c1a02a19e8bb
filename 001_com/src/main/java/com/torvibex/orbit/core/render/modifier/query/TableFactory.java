package com.torvibex.orbit.core.render.modifier.query;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeNameList;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Builds and transforms query tables.
 */
public final class TableFactory {

    private TableFactory() {
    }

    /**
     * Creates the table of an object's attribute sets of one definition: a column per attribute of
     * the set and a row per attribute set of the object.
     * @param dataSet The dataset of the object.
     * @param md The model definition.
     * @param setDef The attribute set definition.
     * @param list The attributes the query uses (all attributes of the set are read).
     * @param sio The object.
     * @return The table.
     * @throws Exception if the attribute sets cannot be read.
     */
    public static QTable createAttributeTable(DataSet dataSet, ModelDefinition md, AttributeSetDefinition setDef,
        AttributeNameList list, SpatialInformationObject sio) throws Exception {
        int n = setDef.size();
        QColumn[] columns = new QColumn[n];
        for (int i = 0; i < n; i++) {
            columns[i] = new QColumn(setDef.get(i).getName(), setDef.getName(), setDef.get(i));
        }
        QTable table = new QTable(setDef.getName(), columns);
        AttributeSet[] sets = sio.getAttributeSets(dataSet, md, setDef);
        for (AttributeSet set : sets) {
            table.addRow(set.getObjects(sio, setDef));
        }
        return table;
    }

    /**
     * Joins tables side by side: the columns of all tables, and as many rows as the longest
     * table, missing values being null.
     * @param name The name of the new table.
     * @param tables The tables.
     * @return The joined table (the only table when there is one).
     */
    public static QTable joinTables(String name, QTable[] tables) {
        if (tables.length == 1) {
            return tables[0];
        }
        ArrayList<QColumn> columns = new ArrayList<QColumn>();
        int rows = 0;
        for (QTable t : tables) {
            for (int i = 0; i < t.getColumnCount(); i++) {
                columns.add(t.getColumn(i));
            }
            rows = Math.max(rows, t.getRowCount());
        }
        QTable result = new QTable(name, columns.toArray(new QColumn[0]));
        for (int r = 0; r < rows; r++) {
            Object[] values = new Object[columns.size()];
            int offset = 0;
            for (QTable t : tables) {
                if (r < t.getRowCount()) {
                    System.arraycopy(t.getRow(r).getValues(), 0, values, offset, t.getColumnCount());
                }
                offset += t.getColumnCount();
            }
            result.addRow(values);
        }
        return result;
    }

    /**
     * Keeps the rows for which a filter is true.
     * @param table The table.
     * @param filter The filter (null keeps all rows).
     * @return The filtered table.
     */
    public static QTable filterRows(QTable table, QFunction filter) {
        if (filter == null) {
            return table;
        }
        QTable result = new QTable(table.getName(), columns(table));
        for (int r = 0; r < table.getRowCount(); r++) {
            if (QFunction.isTrue(filter.evaluate(table, table.getRow(r)))) {
                result.addRow(table.getRow(r).getValues());
            }
        }
        return result;
    }

    /**
     * Computes new columns from expressions on each row.
     * @param table The table.
     * @param name The name of the new table.
     * @param columns The new columns.
     * @param functions The expression of each new column.
     * @return The new table.
     */
    public static QTable filterColumns(QTable table, String name, QColumn[] columns, QFunction[] functions) {
        QTable result = new QTable(name, columns);
        for (int r = 0; r < table.getRowCount(); r++) {
            Object[] values = new Object[columns.length];
            for (int c = 0; c < columns.length; c++) {
                values[c] = functions[c].evaluate(table, table.getRow(r));
            }
            result.addRow(values);
        }
        return result;
    }

    /**
     * Applies an operation on the rows: distinct, first, last, reverse, sort or count.
     * @param table The table.
     * @param operation The operation name.
     * @return The new table (the table itself for an unknown operation).
     */
    public static QTable processTable(QTable table, String operation) {
        String op = operation.trim().toLowerCase();
        ArrayList<Object[]> rows = new ArrayList<Object[]>();
        for (int r = 0; r < table.getRowCount(); r++) {
            rows.add(table.getRow(r).getValues());
        }
        switch (op) {
            case "distinct": {
                ArrayList<Object[]> distinct = new ArrayList<Object[]>();
                for (Object[] row : rows) {
                    boolean found = false;
                    for (Object[] d : distinct) {
                        found |= Arrays.equals(d, row);
                    }
                    if (!found) {
                        distinct.add(row);
                    }
                }
                rows = distinct;
                break;
            }
            case "first":
                rows = new ArrayList<Object[]>(rows.subList(0, Math.min(1, rows.size())));
                break;
            case "last":
                rows = new ArrayList<Object[]>(rows.subList(Math.max(0, rows.size() - 1), rows.size()));
                break;
            case "reverse":
                Collections.reverse(rows);
                break;
            case "sort":
                Collections.sort(rows, new Comparator<Object[]>() {
                    @Override
                    public int compare(Object[] a, Object[] b) {
                        for (int i = 0; i < a.length; i++) {
                            String sa = a[i] == null ? "" : a[i].toString(), sb = b[i] == null ? "" : b[i].toString();
                            int c = sa.compareTo(sb);
                            if (c != 0) {
                                return c;
                            }
                        }
                        return 0;
                    }
                });
                break;
            case "count": {
                QTable count = new QTable(table.getName(), new QColumn[] { new QColumn("count", null, null) });
                count.addRow(new Object[] { Integer.valueOf(rows.size()) });
                return count;
            }
            default:
                Message.printWarning("TableFactory", "Unknown table operation '" + operation + "'");
                return table;
        }
        QTable result = new QTable(table.getName(), columns(table));
        for (Object[] row : rows) {
            result.addRow(row);
        }
        return result;
    }

    private static QColumn[] columns(QTable table) {
        QColumn[] columns = new QColumn[table.getColumnCount()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = table.getColumn(i);
        }
        return columns;
    }
}
