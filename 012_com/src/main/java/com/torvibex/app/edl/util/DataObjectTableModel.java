/*
 * Adapts a DataObject to a Swing table model: each row is a nested DataObject fetched by index,
 * and each cell is read from that row by column position, with Date values turned into text.
 * setData swaps the backing object without notifying the table, so fireRowCountUpdate must be
 * called afterwards for views to refresh.
 */
package com.torvibex.app.edl.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

public final class DataObjectTableModel extends AbstractTableModel
{

    private String[] columnNames;
    private DataObject data;

    /**
     * Format used to display date values
     */
    private SimpleDateFormat dateFormat;

    public DataObjectTableModel(String[] columnNames)
    {
        this.columnNames = columnNames;
        this.dateFormat = new SimpleDateFormat("yyyy.MM.dd");
    }

    public final DataObject getData()
    {
        return this.data;
    }

    public final void setData(DataObject data)
    {
        this.data = data;
    }

    public final DataObject getDataObject(int ridx)
    {
        return this.data.getDataObject(ridx);
    }

    @Override
    public final int getRowCount()
    {
        // With no data set the table reports zero rows, so a view can be built before setData is
        // called.
        return (this.data == null ? 0 : this.data.size());
    }

    @Override
    public final int getColumnCount()
    {
        return this.columnNames.length;
    }

    @Override
    public final String getColumnName(int column)
    {
        return this.columnNames[column];
    }

    @Override
    public final Object getValueAt(int ridx, int cidx)
    {
        DataObject data = this.data.getDataObject(ridx);
        Object value = data.getObject(cidx);

        if (value instanceof Date)
        {
            // Dates come back as formatted strings, so sorting or rendering that column works on
            // text rather than Date objects.
            value = this.dateFormat.format((Date) value);
        }

        return value;
    }

    public final void fireRowCountUpdate()
    {
        fireTableChanged(new TableModelEvent(this));
    }
}
