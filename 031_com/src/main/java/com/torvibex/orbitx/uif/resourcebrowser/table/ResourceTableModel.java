/*
 * Keeps a snapshot array of the resources in a list that the filter accepts, and answers every row
 * count, row lookup and cell value from that snapshot. Only fireRowCountUpdate rebuilds the
 * snapshot. Each table column holds a column id, which picks both the header text and the cell
 * value. setResourceList rebuilds the rows at once, but setFilter does not, so fireRowCountUpdate
 * must follow a filter change.
 */
package com.torvibex.orbitx.uif.resourcebrowser.table;

import com.torvibex.orbitx.uif.resourcebrowser.node.I_ResourceLocationNode;
import com.torvibex.orbitx.uif.resourcebrowser.resource.Resource;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceFilter;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceList;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * The rows of the resource table: the resources of a list accepted by the filter, in the
 * columns chosen (see the column ids of {@link I_ResourceLocationNode}).
 */
public final class ResourceTableModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;

    /**
     * The name column alone is the default, and setColumns falls back to it.
     */
    private int[] columns = { I_ResourceLocationNode.COLUMN_NAME };
    private ResourceList resourceList = new ResourceList();
    private ResourceFilter filter;
    /** The resources shown. */
    private Resource[] rows = new Resource[0];

    /**
     * @param columns the column ids
     */
    public void setColumns(int[] columns) {
        // A null or empty array also gives the name column, so the table never has zero columns;
        // the clone keeps later edits to the caller's array out of the model.
        this.columns = (columns == null || columns.length == 0) ? new int[] { I_ResourceLocationNode.COLUMN_NAME }
                : columns.clone();
        fireTableStructureChanged();
    }

    /**
     * @return the column ids
     */
    public int[] getColumns() {
        // A copy is returned, so callers cannot change the columns without a structure event.
        return columns.clone();
    }

    /**
     * @param resourceList the resources shown
     */
    public void setResourceList(ResourceList resourceList) {
        // Null becomes an empty list, so fireRowCountUpdate can loop without a null check.
        this.resourceList = (resourceList == null) ? new ResourceList() : resourceList;
        fireRowCountUpdate();
    }

    /**
     * @param filter the filter of the resources (null to show all)
     */
    public void setFilter(ResourceFilter filter) {
        // The rows still reflect the old filter until fireRowCountUpdate runs.
        this.filter = filter;
    }

    /**
     * Reads the rows again from the list and the filter.
     */
    public void fireRowCountUpdate() {
        // List order is kept; for example, a list of 5 with 2 accepted gives 2 rows.
        ArrayList<Resource> accepted = new ArrayList<Resource>();
        for (int i = 0; i < resourceList.count(); i++) {
            Resource resource = resourceList.get(i);
            if (filter == null || filter.accepts(resource)) {
                accepted.add(resource);
            }
        }
        // The rows array is replaced whole, not edited in place.
        rows = accepted.toArray(new Resource[0]);
        fireTableDataChanged();
    }

    /**
     * @return true when no resource is shown
     */
    public boolean isEmpty() {
        return rows.length == 0;
    }

    /**
     * @param row a row
     * @return the resource of the row
     */
    public Resource getResource(int row) {
        // The row is a model index, and an index outside the snapshot throws
        // ArrayIndexOutOfBoundsException.
        return rows[row];
    }

    @Override
    public int getRowCount() {
        return rows.length;
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public String getColumnName(int column) {
        switch (columns[column]) {
            case I_ResourceLocationNode.COLUMN_FORMAT:
                return Settings.getLanguage("resourcebrowser.column.format", "Format");
            case I_ResourceLocationNode.COLUMN_SIZE:
                return Settings.getLanguage("resourcebrowser.column.size", "Size");
            case I_ResourceLocationNode.COLUMN_DESCRIPTION:
                return Settings.getLanguage("resourcebrowser.column.description", "Description");
            case I_ResourceLocationNode.COLUMN_LAST_MODIFIED:
                return Settings.getLanguage("resourcebrowser.column.last_modified", "Last Modified");
            case I_ResourceLocationNode.COLUMN_LOCATION:
                return Settings.getLanguage("resourcebrowser.column.location", "Location");
            default:
                // COLUMN_NAME and any unknown id both land here.
                return Settings.getLanguage("resourcebrowser.column.name", "Name");
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        Resource resource = rows[row];
        switch (columns[column]) {
            case I_ResourceLocationNode.COLUMN_FORMAT:
                return resource.getFormat();
            case I_ResourceLocationNode.COLUMN_SIZE:
                // A negative size shows as empty, and sizes round up to whole KB: 1 byte gives
                // (1+1023)/1024 = 1 KB, 1024 gives 1 KB, 1025 gives 2 KB and 0 gives 0 KB.
                return (resource.getSize() < 0) ? "" : Long.toString((resource.getSize() + 1023) / 1024) + " KB";
            case I_ResourceLocationNode.COLUMN_DESCRIPTION:
                return resource.getDescription();
            case I_ResourceLocationNode.COLUMN_LAST_MODIFIED:
                String date = Resource.describeLastModified(resource.getLastModified());
                // A null description of the date shows as an empty cell.
                return (date == null) ? "" : date;
            case I_ResourceLocationNode.COLUMN_LOCATION:
                // A resource with no location shows an empty cell; otherwise the folder path or
                // server address is shown.
                return (resource.getLocation() == null) ? "" : resource.getLocation().getLocation();
            default:
                return resource.getName();
        }
    }
}
