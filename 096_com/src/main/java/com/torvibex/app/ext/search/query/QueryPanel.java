package com.torvibex.app.ext.search.query;

import com.torvibex.orbit.core.filter.ext.AttributeRestriction;
import com.torvibex.orbit.core.filter.ext.AttributeSetCombinationFilter;
import com.torvibex.orbit.core.filter.ext.CombinedAttributeSetFilter;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.attribute.AttributeSetHolder;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectListListener;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.SelectionTable;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

/**
 * The panel that allows queries on a attributeset. A panel is constructed for a
 * single model and attributeset.
 */

public final class QueryPanel implements ObjectListListener, SelectionTable.Listener,
		ActionListener {

	/**
	 * The query context
	 */

	private QueryContext context;

	/**
	 * The table model for the table
	 */

	private QueryTableModel tableModel;

	/**
	 * The selection table
	 */

	private SelectionTable table;

	/**
	 * The query panel
	 */

	private JPanel panel;

	/**
	 * Show the objects on the map
	 */

	private JMenuItem showOnMapItem;

	/**
	 * Popup
	 */

	private JPopupMenu popupMenu;
	
	/**
	 * Create a panel dynamically.
	 */

	public QueryPanel(QueryContext context) {

		// The context must be set before buildUi, which reads columns and widths from it.
		this.context = context;

		// The selection listener is registered only after the table model exists.
		buildUi();

		// listen to changes in the selected objects
		this.context.getSelectedObjects().addListener(this);
	}

	/**
	 * Build the UI of the query panel.
	 */

	private void buildUi() {

		// Texts come from the language settings, with English fallbacks; only MS is never
		// translated.
		Properties labels = new Properties();
		labels.setProperty("AL", Settings.getLanguage("attributequery.amount", "Amount"));
		labels.setProperty("RL", Settings.getLanguage("attributequery.restrict.by", "Restrict List : column")+" ");
		labels.setProperty("RV", " "+Settings.getLanguage("attributequery.restrict.value", "with value")+" ");
		labels.setProperty("ACRBL", Settings.getLanguage("attributequery.accept", "Show On Map"));
		labels.setProperty("APRBL", Settings.getLanguage("attributequery.apply", "Make List"));
		labels.setProperty("CRBL", Settings.getLanguage("attributequery.clear", "Clear Restrictions"));
		labels.setProperty("MS", "multiple selection");

		// build the list with column information
		tableModel = new QueryTableModel(context);
		
		int[] visible = context.getVisible();
		
		int[] restrictable = context.getRestrictable();
		
		table = new SelectionTable(labels, tableModel, visible, restrictable);
		
		table.addActionListener(this);

		// With auto-resize off, Swing keeps the widths set below instead of stretching columns to
		// the panel width.
		table.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		
		int columnCount = table.getTable().getColumnModel().getColumnCount();

		// size the table columns
		for (int i = 0; i < columnCount; i++) {
			// Index i goes to getColumnWidth, so configured widths need an entry for each table
			// column.
			table.setColumnWidth(i, context.getColumnWidth(i));
		}

		table.getApplyButton().setToolTipText(Settings.getLanguage("attributequery.apply.tooltip", "Apply the restrictions and fill the list"));

		table.getAcceptButton().setToolTipText(Settings.getLanguage("attributequery.accept.tooltip", "Show the selected rows"));

		table.getClearButton().setToolTipText(Settings.getLanguage("attributequery.clear.tooltip", "Clear the restrictions and empty the list"));

		showOnMapItem = OrbitComponents.createMenuItem(Settings.getLanguage("attributequery.show.on.map", "Show on map"));
		// actionPerformed matches this exact command.
		showOnMapItem.setActionCommand("showOnMap");
		showOnMapItem.addActionListener(this);

		// build the popup
		popupMenu = OrbitComponents.createPopupMenu();
		popupMenu.setLabel(Settings.getLanguage("attributequery.popup", "Attribute Query"));
		popupMenu.add(showOnMapItem);

		table.setPopupMenuSingleSelection(popupMenu);

		//  create the panel
		panel = OrbitComponents
				.createPanel(new BorderLayout());
		panel.add(table.getComponent(), BorderLayout.CENTER);
	}

	/**
	 * Get the query context.
	 */

	public QueryContext getContext() {
		return context;
	}

	/**
	 * Get the component.
	 */

	public JComponent getComponent() {
		return panel;
	}

	/**
	 * Find all attributeset records for the given filter.
	 */

	private AttributeSetHolder[] findAttributeSets(CombinedAttributeSetFilter attributesFilter) throws Exception {

		// use the find objects command on the dataset

		// create a filter

		String dataSetName = context.getDataSet().getDataSetName();
		
		// The model id is widened to long for the filter and the attribute set lookup.
		long modelId = context.getModel().getId();

		String attributeSetName = context.getAttributeSet().getName();

		AttributeSetCombinationFilter objectFilter = new AttributeSetCombinationFilter(dataSetName, modelId, attributesFilter);

		// Objects are filtered first; their attribute sets are fetched in a second call by object
		// id.
		ObjectHolder[] objectHolders = context.getDataSet().filterObjects(objectFilter);

		// get all object ids

		long[] objectIds = new long[objectHolders.length];

		for (int i = 0; i < objectHolders.length; i++) {
			objectIds[i] = objectHolders[i].getObjectId();
		}

		// sort them

		Arrays.sort(objectIds);

		// get the attributesets of these objects

		AttributeSetHolder[] setHolders = context.getDataSet()
				.getAttributeSets(modelId, objectIds, attributeSetName,
						context.getMaximumAttributeRecords());

		// A null result is taken by applyRestrictionsPerformed to mean the maximum was exceeded.
		return setHolders;
	}

	/**
	 * Apply the restrictions to all records.
	 */

	public void applyRestrictionsPerformed(SelectionTable selectionTable) {
		
		try {
			// Every path below clears this busy cursor, including the exception path.
			CursorManager.setBusyCursor();

			// get all restrictions and create a filter

			CombinedAttributeSetFilter attributesFilter = new CombinedAttributeSetFilter("and");

			String attributeSetName = context.getAttributeSet().getName();

			// iterate all columns

			int columnCount = tableModel.getColumnCount();

			Message.print("QueryPanel", "Creating the attribute filter");

			// The same index i reads the table restriction and the attribute set, so table columns
			// must follow attribute set order.
			for (int i = 0; i < columnCount; i++) {
				String restriction = table.getColumnRestriction(i);
				
				// Columns without a restriction add nothing to the "and" filter.
				if (restriction == null || restriction.length() == 0) {
					continue;
				}

				String attributeName = context.getAttributeSet().get(i).getName();

				Object[] values = context.getRestrictionValues(i, restriction);

				// A restriction that cannot be parsed is dropped, which widens the query instead
				// of failing.
				if (values != null) {

					Message.print("QueryPanel", "Filter attribute '" + attributeName + "' :");

					// add a restriction to the total filter
					for (int j = 0; j < values.length; j++) {
						Message.print("QueryPanel", " Value '" + values[j] + "' ("
								+ values[j].getClass().getName() + ")");
					}

					// A single value in an IN list is an equality test.
					AttributeRestriction attributeFilter = new AttributeRestriction(
							attributeSetName, attributeName, "IN", values);

					attributesFilter.add(attributeFilter);
				}
			}

			// get the corresponding records in the list

			// find all attributesets

			AttributeSetHolder[] attributeSets = findAttributeSets(attributesFilter);

			// show the result, null when the maximum was exceeded

			if (attributeSets == null) {
				// show an empty list
				tableModel.setRecords(new AttributeSetHolder[0]);
				// Cleared before the dialog, so the cursor is normal while it is shown.
				CursorManager.clearBusyCursor();

				String message = Settings.getLanguage("attributequery.max.exceeded.message", "The maximum number of rows has been exceeded. Please restrict your query.");
				String title = Settings.getLanguage("attributequery.max.exceeded.title", "Query");
				MessageDialog.showErrorDialog(panel, message, title);
			}
			else {
				tableModel.setRecords(attributeSets);
			}
			
			CursorManager.clearBusyCursor();
		} 
		catch (Exception e) {
			// Also cleared on failure, before the error dialog.
			CursorManager.clearBusyCursor();
			Message.printError("QueryPanel", e, "Error while applying restrictions");

			String message = Settings.getLanguage("attributequery.queryerror.message", "An error has occured while querying the attributes.");
			String title = Settings.getLanguage("attributequery.queryerror.title", "Query");
			MessageDialog.showErrorDialog(panel, message, title);
		}
	}

	/**
	 * Accept the rows. Show them as objects on the map
	 */

	public void acceptRowsPerformed(SelectionTable selectionTable, boolean showOnMap) {
		
		try {
			// accepting rows without selection has no effect
			CursorManager.setBusyCursor();

			// Rows come from the current table selection.
			int[] rows = table.getSelectedRows();

			// get the object ids of the selected rows

			long[] objectIds = tableModel.getObjectIds(rows);
			
			String dataSetName = context.getDataSet().getDataSetName();
			
			long modelId = context.getModel().getId();
			
			ObjectReference[] objectReferences = new ObjectReference[objectIds.length];
			
			for (int i = 0; i < objectIds.length; i++) {
				objectReferences[i] = new ObjectReference(dataSetName, modelId, objectIds[i]);
			}
			
			ObjectWrapper[] objectWrappers = ObjectWrapper.create(context.getDataSet().getOrbitClient(), objectReferences);

			// No objects found leaves the query list and the map view unchanged.
			if (objectWrappers.length == 0) {
				// when no object are found
				CursorManager.clearBusyCursor();
				return;
			}

			// replace the list with these objects

			context.getQueryObjects().replace(objectWrappers);

			// show the objects

			context.getQueryObjects().zoomTo();

			CursorManager.clearBusyCursor();
		} 
		catch (Exception e) {
			CursorManager.clearBusyCursor();
			Message.printError("QueryPanel", e, "Error while accepting rows");

			String message = Settings.getLanguage("attributequery.applyerror.message", "An error has occured showing the attribute rows.");
			String title = Settings.getLanguage("attributequery.applyerror.title", "Query");
			MessageDialog.showErrorDialog(panel, message, title);
		}

	}

	/**
	 * Clear the attribute rows.
	 */

	public void clearRestrictionsPerformed(SelectionTable selectionTable) {
		
		// clear all restrictions
		table.clearAllColumnRestrictions();
		
		// clear the list
		tableModel.setRecords(new AttributeSetHolder[0]);
	}

	/**
	 * The action was performed.
	 */

	public void actionPerformed(ActionEvent event) {
		
		// Only the popup's showOnMap command is handled; other commands are ignored.
		if (event.getActionCommand().equals("showOnMap")) {
			// show the objects on the map
			acceptRowsPerformed(table, true);
		}
	}

	/**
	 * The selected objects have changed.
	 */

	public void changedObjects(ObjectList list) {
		
		try {
			// update all attribute row records in the model
			ObjectList objectList = list;

			// collect the attributeset holders for this model
			ArrayList allRecords = new ArrayList();

			String dataSetName = context.getDataSet().getDataSetName();
			
			long modelId = context.getModel().getId();

			// Only objects with the same dataset name and model id contribute; others are ignored.
			for (int i = 0; i < objectList.size(); i++) {
				ObjectWrapper objectWrapper = objectList.get(i);

				if (objectWrapper.getDataSet().getDataSetName().equals(dataSetName)
						&& objectWrapper.getModelDefinition().getId() == modelId) {
					// same dataset, same model

					// get the attributeset in this object

					AttributeSet[] attributeSet = objectWrapper.getObject().getAttributeSets(
									objectWrapper.getDataSet(),
									objectWrapper.getModelDefinition(),
									context.getAttributeSet());

					// One object can give several records, each a separate row with the same
					// object id.
					for (int j = 0; j < attributeSet.length; j++) {

						allRecords.add(new AttributeSetHolder(objectWrapper
								.getObject().getObjectId(), attributeSet[j]));
					}
				}
			}

			// set the default list, the table will refresh

			AttributeSetHolder[] defaultRecords = (AttributeSetHolder[]) allRecords
					.toArray(new AttributeSetHolder[0]);

			// The null check guards a notification that comes before buildUi has created the
			// model.
			if (tableModel != null) {
				this.tableModel.setRecords(defaultRecords);
			}
		} 
		catch (Exception e) {
			// On failure the table keeps its previous records.
			Message.printError("QueryPanel", e, "Error while getting attribute rows");
		}
	}

	/**
	 * Changes to the active object do not affect this panel.
	 */
	public void changedActiveObject(ObjectList list) {
	}

}
