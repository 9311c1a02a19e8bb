/*
 * Table model backing the catalog asset tab, holding one AssetResource per row in an ArrayList.
 * The public column indices are shared with the cell renderer, which picks a component for each
 * column by these numbers. getValueAt maps each column index to one resource getter. Callers fill
 * the list with addAssetResource, replace entries with setAssetResource or empty it with
 * clearTable. None of these fires a table event, so the table learns of changes only through the
 * caller.
 */
package com.torvibex.app.ext.catalog.asset.model;

import com.torvibex.app.ext.catalog.control.AssetControls;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Table model used to show and handle the information related to the
 * asset resources provided by the catalog tab
 */
public final class AssetResourcesTableModel extends AbstractTableModel {
	
	/**Index column Open resources*/
	public static int INDEX_OPEN = 0;
	/**Index column Type resources*/
	public static int INDEX_TYPE = 1;
	/**Index column Name resources*/
	public static int INDEX_NAME = 2;
	/**Index column Format resources*/
	public static int INDEX_FORMAT = 3;
	/**Index column Projects resources*/
	public static int INDEX_PROJECTS = 4;
	/**Index column Objects resources*/
	public static int INDEX_OBJECTS = 5;
	/**Index column Last modifed resources*/
	public static int INDEX_LAST_MODIFIED = 6;
	/**Index column CRS resources*/
	public static int INDEX_CRS = 7;
	/**Index column Files resources*/
	public static int INDEX_FILES = 8;
	/**Index column Total size resources*/
	public static int INDEX_TOTAL_SIZE = 9;
	/**Index column Color resources*/
	public static int INDEX_COLOR = 10;
	/**Index column Web resources*/
	public static int INDEX_WEB = 11;
	/**Index column Available resources*/
	public static int INDEX_AVAILABLE = 12;
	/**Number of columns*/
	public static int COUNT = 13;
	/**
	 * Rows in insertion order; getAssetResource hands out this same list, so changes made through
	 * it change the model directly.
	 */
	private ArrayList<AssetResource> resources = new ArrayList<AssetResource>();

	/**
	 * 
	 *Add an asset resource to the list of resources.
	 * 
	 * @param assetResource
	 *            Asset resource
	 */
	public final void addAssetResource(AssetResource assetResource) {
		resources.add(assetResource);
	}
	
	/**
	 * 
	 *Replace the asset resource with the same intern directory name in the list of resources.
	 * 
	 * @param assetResource
	 *            Asset resource
	 */
	public final void setAssetResource(AssetResource assetResource) {
		// Scans linearly for the first row whose intern directory name equals the new resource's
		// and overwrites it in place. If no row matches, nothing is added and the list is
		// unchanged.
		AssetResource actualResource;
		for (int i = 0; i < resources.size(); i++) {
			actualResource = resources.get(i);
			if(actualResource.getInternDirName().equals(assetResource.getInternDirName())){
				resources.set(i, assetResource);
				return;
			}
		}
	}
	
	/**
	 * Get the list of the asset resources.
	 * @return Asset resource
	 */
	public final ArrayList<AssetResource> getAssetResource() {
		return resources;
	}

	/**
	 * Clear the table
	 */
	public final void clearTable() {
		resources.clear();
	}

	@Override
	public final int getRowCount() {
		return resources.size();
	}

	@Override
	public final int getColumnCount() {
		// COUNT has to stay one past the highest index constant (12 + 1 = 13), or a column would
		// be missing or left without a value.
		return COUNT;
	}

	@Override
	public final String getColumnName(int columnIndex) {
		// The open column has an empty header because it only holds the open check box drawn by
		// the renderer.
		if (columnIndex == INDEX_OPEN) {
			return "";
		} else if (columnIndex == INDEX_TYPE) {
			return Settings.getLanguage("catalog.assets.table.model.type", "Type");
		} else if (columnIndex == INDEX_NAME) {
			return Settings.getLanguage("catalog.assets.table.model.name", "Name");
		} else if (columnIndex == INDEX_FORMAT) {
			return Settings.getLanguage("catalog.assets.table.model.format", "Format");
		} else if (columnIndex == INDEX_PROJECTS) {
			return Settings.getLanguage("catalog.assets.table.model.projects", "Projects");
		} else if (columnIndex == INDEX_OBJECTS) {
			return Settings.getLanguage("catalog.assets.table.model.objects", "# objects");
		} else if (columnIndex == INDEX_LAST_MODIFIED) {
			return Settings.getLanguage("catalog.assets.table.model.last_mod", "Last Modified");
		} else if (columnIndex == INDEX_CRS) {
			return Settings.getLanguage("catalog.assets.table.model.crs", "CRS");
		} else if (columnIndex == INDEX_FILES) {
			return Settings.getLanguage("catalog.assets.table.model.files", "Files");
		} else if (columnIndex == INDEX_TOTAL_SIZE) {
			return Settings.getLanguage("catalog.assets.table.model.total.size", "Total Size");
		} else if (columnIndex == INDEX_COLOR) {
			return Settings.getLanguage("catalog.assets.table.model.color", "Color");
		} else if (columnIndex == INDEX_WEB) {
			return Settings.getLanguage("catalog.assets.table.model.html5", "Web");
		} else if (columnIndex == INDEX_AVAILABLE) {
			return Settings.getLanguage("catalog.assets.table.model.avail", "Avail.");
		} else {
			// An index matching no constant gets its own number as the header, e.g. column 13 gets
			// the header "13".
			return "" + columnIndex;
		}
	}

	@Override
	public final Object getValueAt(int rowIndex, int columnIndex) {
		// A negative row or an empty list yields null instead of an exception.
		if (rowIndex < 0 || resources.size() == 0) {
			return null;
		}
		AssetResource resource = resources.get(rowIndex);
		if (columnIndex == INDEX_OPEN) {
			// Gives null when the resource is restricted or not available, otherwise the text
			// "true" or "false".
			return resource.getResourceOpenInOrbit();
		} else if (columnIndex == INDEX_TYPE) {
			return resource.getObjectSpatialType();
		} else if (columnIndex == INDEX_NAME) {
			return resource.getName();
		} else if (columnIndex == INDEX_FORMAT) {
			return resource.getFormat();
		} else if (columnIndex == INDEX_PROJECTS) {
			// The project names array is turned into one display value by
			// AssetControls.getProjects.
			return AssetControls.getProjects(resource.getProjects());
		} else if (columnIndex == INDEX_OBJECTS) {
			return resource.getObjects();
		} else if (columnIndex == INDEX_LAST_MODIFIED) {
			return resource.getLastModified();
		} else if (columnIndex == INDEX_CRS) {
			return resource.getCRS();
		} else if (columnIndex == INDEX_FILES) {
			return resource.getFiles();
		} else if (columnIndex == INDEX_TOTAL_SIZE) {
			// Gives the numeric volume size (0 when the property is missing) rather than the
			// formatted text; the renderer shows the formatted string from the resource instead.
			return resource.getTotal_Size();
		} else if (columnIndex == INDEX_COLOR) {
			return resource.getColor();
		} else if (columnIndex == INDEX_WEB) {
			return resource.getWeb();
		} else if (columnIndex == INDEX_AVAILABLE) {
			return resource.getAvailable();
		}
		// Any column outside the known indices yields an empty string.
		return "";
	}

	/**
	 * Get the asset resource of the resources.
	 * 
	 * @param index int index row 
	 * @return Asset resource of the resources
	 */
	public final AssetResource getRecord(int index) {
		// Uses the same guard as getValueAt: a negative index or an empty list gives null.
		if (resources.size() == 0 || index < 0) {
			return null;
		}
		return resources.get(index);
	}

	@Override
	public final boolean isCellEditable(int rowIndex, int columnIndex) {
		// No cell is editable, so the open column's check box is display only.
		return false;
	}
	
	/**
	 * Set the table column widths.
	 * 
	 * @param table JTable
	 */
	public final void setWidthTable(JTable table) {
		// Preferred, minimum and maximum widths are set to one value for every column except name
		// and projects, which pins those columns. The pinned widths add up to
		// 30+35+50+80+130+110+70+70+40+45+45 = 705 pixels, so any table width above that goes to
		// the name and projects columns.
		table.getColumnModel().getColumn(INDEX_OPEN).setPreferredWidth(30);
		table.getColumnModel().getColumn(INDEX_OPEN).setMinWidth(30);
		table.getColumnModel().getColumn(INDEX_OPEN).setMaxWidth(30);
		table.getColumnModel().getColumn(INDEX_TYPE).setPreferredWidth(35);
		table.getColumnModel().getColumn(INDEX_TYPE).setMinWidth(35);
		table.getColumnModel().getColumn(INDEX_TYPE).setMaxWidth(35);
		table.getColumnModel().getColumn(INDEX_FORMAT).setPreferredWidth(50);
		table.getColumnModel().getColumn(INDEX_FORMAT).setMinWidth(50);
		table.getColumnModel().getColumn(INDEX_FORMAT).setMaxWidth(50);
		table.getColumnModel().getColumn(INDEX_OBJECTS)
				.setPreferredWidth(80);
		table.getColumnModel().getColumn(INDEX_OBJECTS)
				.setMinWidth(80);
		table.getColumnModel().getColumn(INDEX_OBJECTS)
				.setMaxWidth(80);
		table.getColumnModel().getColumn(INDEX_LAST_MODIFIED)
				.setPreferredWidth(130);
		table.getColumnModel().getColumn(INDEX_LAST_MODIFIED)
				.setMinWidth(130);
		table.getColumnModel().getColumn(INDEX_LAST_MODIFIED)
				.setMaxWidth(130);
		table.getColumnModel().getColumn(INDEX_CRS).setPreferredWidth(110);
		table.getColumnModel().getColumn(INDEX_CRS).setMinWidth(110);
		table.getColumnModel().getColumn(INDEX_CRS).setMaxWidth(110);
		table.getColumnModel().getColumn(INDEX_FILES).setPreferredWidth(70);
		table.getColumnModel().getColumn(INDEX_FILES).setMinWidth(70);
		table.getColumnModel().getColumn(INDEX_FILES).setMaxWidth(70);
		table.getColumnModel().getColumn(INDEX_TOTAL_SIZE)
				.setPreferredWidth(70);
		table.getColumnModel().getColumn(INDEX_TOTAL_SIZE)
				.setMinWidth(70);
		table.getColumnModel().getColumn(INDEX_TOTAL_SIZE)
				.setMaxWidth(70);
		table.getColumnModel().getColumn(INDEX_COLOR)
				.setPreferredWidth(40);
		table.getColumnModel().getColumn(INDEX_COLOR)
				.setMinWidth(40);
		table.getColumnModel().getColumn(INDEX_COLOR)
				.setMaxWidth(40);
		table.getColumnModel().getColumn(INDEX_WEB)
				.setPreferredWidth(45);
		table.getColumnModel().getColumn(INDEX_WEB)
				.setMinWidth(45);
		table.getColumnModel().getColumn(INDEX_WEB)
				.setMaxWidth(45);
		table.getColumnModel().getColumn(INDEX_AVAILABLE)
				.setPreferredWidth(45);
		table.getColumnModel().getColumn(INDEX_AVAILABLE)
				.setMinWidth(45);
		table.getColumnModel().getColumn(INDEX_AVAILABLE)
				.setMaxWidth(45);
	}

}
