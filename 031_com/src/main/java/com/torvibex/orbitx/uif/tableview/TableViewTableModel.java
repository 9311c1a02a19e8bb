/*
 * Table model that shows one AttributeSetHolder per row and one column per attribute of the
 * current definition, with a leading column for the object id. setAttributeSets swaps in both the
 * definition and the holders together. Edits and deletes do not act on a single cell. They take
 * the table's current selection, map the selected view rows to holders through
 * tableView.getAttributeIndex, turn those holders into ObjectWrappers and send the change to the
 * data set editor. setValueAt applies one value to every selected row in every selected editable
 * column inside a single Transaction.
 */
package com.torvibex.orbitx.uif.tableview;

import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.AttributeTypes;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.attribute.AttributeSetHolder;
import com.torvibex.orbitx.uif.dataseteditor.transaction.Transaction;
import com.torvibex.orbitx.uif.dataseteditor.transaction.UpdateList;
import com.torvibex.orbitx.uif.dataseteditor.transaction.UpdateObject;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitNaming;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

final class TableViewTableModel extends AbstractTableModel {
	
	/**
	 * Model column 0 holds the object id, so attribute i of the definition sits at model column
	 * i+1, and every column lookup subtracts one.
	 */
	public final static int COLUMN_INDEX_SIO_ID = 0;
	
	private TableView tableView = null;
	private AttributeSetDefinition definition = null;
	private AttributeSetHolder[] holders = null;
	
	TableViewTableModel(TableView tableView) {
		super();
		this.tableView = tableView;
	}
	 
	final void setAttributeSets(AttributeSetDefinition definition,AttributeSetHolder[] attributeSetHolders) {
    	this.definition = definition;
    	this.holders = attributeSetHolders;
    	// A structure change is fired rather than a data change because the column count depends
    	// on the definition.
    	fireTableStructureChanged();
    }
	
	public final int getRowCount() {
		if(holders!=null) {
			return holders.length;
		}
		else {
			return 0;
		}
	}

	public final int getColumnCount() {
		if(definition!=null) {
			// The extra column is the id column, so a definition with 3 attributes gives 4
			// columns.
			return definition.size() + 1;
		}
		else {
			return 0;
		}
	}
	
	public final String getColumnName(int col) {
		if (col==COLUMN_INDEX_SIO_ID) {
			return new String(OrbitNaming.getSioIdText());
		}
	    // Attribute columns are offset by one: column 2 shows the user name of attribute 1.
	    return definition.get(col-1).getUserName();
	}
	
	public final Object getValueAt(int row, int column) {
		
		if (column==COLUMN_INDEX_SIO_ID) {
			// The id is boxed as a Long, so the id column sorts and renders as a number.
			return new Long(holders[row].getObjectId());
		}
		
		int adjustedColumn = column-1;
		// This rejects columns past the end of the definition, for example column 5 when there are
		// 4 attributes.
		if (adjustedColumn>=definition.size()) {
			throw new RuntimeException("TableViewTableModel : "+
			"Requesting invalid column "+adjustedColumn+
			" of attribute set "+definition);
		}
		
		AttributeSet attributeSet = holders[row].getAttributeSet();
		AttributeDefinition attributeDefinition = definition.get(adjustedColumn);
		
		// The value comes from the holder's attribute set, looked up through the shared definition
		// and the attribute's position in it.
		return attributeSet.getObjectAt(null,definition,attributeDefinition,adjustedColumn,null);
		
	}
	
	/**
	 * The selected view rows go through tableView.getAttributeIndex before holders is indexed, so
	 * the table's row number is never used as a holder index directly.
	 */
	private AttributeSetHolder[] getSelectedHolders() {
		/* holders */
		JTable table = tableView.getTable();
		int[] selRows = table.getSelectedRows();
		AttributeSetHolder[] selectedHolders = new AttributeSetHolder[selRows.length];
		for(int i=0; i<selRows.length; i++) {
			int currentRow = selRows[i];
			int attrSetHolderIndex = tableView.getAttributeIndex(currentRow);
			AttributeSetHolder currentHolder = holders[attrSetHolderIndex];
			selectedHolders[i] = currentHolder;
		}
		return selectedHolders;
	}

	/**
	 * Returns true once the delete request has reached the data set editor. It returns false when
	 * nothing is selected, when no wrappers come back for the selection, or when any exception is
	 * caught and logged.
	 */
	final boolean deleteSelectedObjects() {
		/* delete selected objects */
		try {
			/* selected attribute set holders */
			AttributeSetHolder[] selectedHolders = getSelectedHolders();
			if(selectedHolders.length==0) {
				Message.printWarning("TableViewTableModel","No attribute set holders selected!");
				return false;
			}
			Message.print("TableViewTableModel","Selected attribute set holders = "+selectedHolders.length);

			/* object wrappers */
			ObjectWrapper[] objectsToDelete = tableView.getObjectWrappers(selectedHolders);
			if(objectsToDelete==null || objectsToDelete.length==0) {
				Message.printWarning("TableViewTableModel","No objects to delete!");
				return false;
			}
			Message.print("TableViewTableModel","Objects to delete = "+objectsToDelete.length);
			tableView.getDataSetEditor().deleteObjects(objectsToDelete,true);
			
			return true;
		}
		catch(Exception e) {
			Message.printError("TableViewTableModel",e,"Error while deleting objects.");
			return false;
		}
	}

	public final void setValueAt(Object aValue, int row, int column) {
		try {
			// Outside edit mode the edit is dropped without a message.
			if(!tableView.isEditMode()) {
				return;
			}
			// The value is first checked against the column that was edited. A null from
			// checkValue means it cannot be converted, and the whole edit is abandoned.
			AttributeDefinition singleDefinition = definition.get(column-1);
			if (AttributeTypes.checkValue(singleDefinition,aValue)==null) {
				Message.printWarning("TableViewTableModel","Incorrect value to set!");
				return;
			}
			
			/* selected attribute set holders */
			AttributeSetHolder[] selectedHolders = getSelectedHolders();
			if(selectedHolders.length==0) {
				Message.printWarning("TableViewTableModel","No attribute set holders selected!");
				return;
			}
			Message.print("TableViewTableModel","Selected attribute set holders = "+selectedHolders.length);
			
			/* object wrappers */
			ObjectWrapper[] objectsToUpdate = tableView.getObjectWrappers(selectedHolders);
			if(objectsToUpdate==null || objectsToUpdate.length==0) {
				Message.printWarning("TableViewTableModel","No objects to update!");
				return;
			}
			Message.print("TableViewTableModel","Objects to update = "+objectsToUpdate.length);
			
			/* transaction */
			Transaction transaction = new Transaction(tableView.getDataSetEditor(),
					"Change attributes",objectsToUpdate);
			// The update list holds one UpdateObject per wrapped object. Matching holders against
			// it below decides which objects actually change.
			UpdateList updateList = transaction.getUpdateList();
			
			/* modify update list for every selected cell */
			boolean modfied = false;
			JTable table = tableView.getTable();
			int[] selectedColumns = table.getSelectedColumns();
			for(int i=0; i<selectedColumns.length; i++) {
				// The column parameter is reused here, set to each selected view column converted
				// to its model index.
				column = table.convertColumnIndexToModel(selectedColumns[i]);
				
				if (!tableView.isCellEditable(column)) {
					Message.printWarning("TableViewTableModel","Column is not editable!");
					continue;
				}
				
				/* value to update of */
				AttributeDefinition currentDefinition = definition.get(column-1);
				// The value is checked again for each column because the selected columns can have
				// different attribute types. It must both convert and pass isCompatible.
				Object currentValue = AttributeTypes.checkValue(currentDefinition,aValue);
				if (currentValue==null || !currentDefinition.isCompatible(currentValue)) {
					Message.printWarning("TableViewTableModel","Value not compatible with attribute definition '"+
							currentDefinition.getName()+"'!");
					continue;
				}
				
				Message.print("TableViewTableModel","Update attribute : "+currentDefinition.getName());
				
				/* update attribute-set */
				for(int j=0; j<selectedHolders.length; j++) {
					AttributeSetHolder holder = selectedHolders[j];
					long holderObjectId = holder.getObjectId();
					long holderAttributeSetId = holder.getAttributeSet().getSetId();
					
					// For each holder this finds the update object with the same object id, then
					// that object's attribute set with the same set id. It breaks after the first
					// match, so a holder is written at most once per column.
					updateLoop:
					for(int jj=0; jj<updateList.size(); jj++) {
						UpdateObject updateObject = updateList.get(jj);
						SpatialInformationObject updateSIO = updateObject.getUpdateableObject();
						
						if(holderObjectId==updateSIO.getObjectId()) {
							AttributeSet[] updateAttributeSets = updateSIO.getAttributeSets(
									updateObject.getDataSet(),
									updateObject.getModelDefinition(),
									definition);
							for(int k=0; k<updateAttributeSets.length; k++) {
								AttributeSet updateAttributeSet = updateAttributeSets[k];
								
								if(holderAttributeSetId==updateAttributeSet.getSetId()) {
									/* update object and attribute-set */
									Message.print("TableViewTableModel","UPDATE object-id "+updateSIO.getObjectId()+
											" and set-id "+updateAttributeSet.getSetId());
									
									/* change attribute */
									int attributeIndex = definition.indexOf(currentDefinition.getName());
									updateAttributeSet.setObject(definition,attributeIndex,currentValue);
									
									/* possible to rollback */
									updateObject.setUpdated();
									modfied = true;
									
									break updateLoop;
								}
							}
						}
					}
				}
			}
			
			/* commit transaction */
			if(modfied) {
				transaction.commit();
			}
			else {
				transaction.cancel();
			}
		}
		catch(Exception e) {
			Message.printError("TableViewTableModel",e,"Error while changing attributes.");
		}
    }
    
    /**
     * Editability depends only on the column, so every row of a column behaves the same.
     */
    public final boolean isCellEditable(int row, int column) {
    	return tableView.isCellEditable(column);
    }
}
