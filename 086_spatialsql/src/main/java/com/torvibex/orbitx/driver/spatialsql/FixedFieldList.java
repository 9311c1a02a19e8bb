package com.torvibex.orbitx.driver.spatialsql;

import com.torvibex.tool.Strings;
import com.torvibex.tool.connection.Column;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

// Class holding a "Fixed Field List": fields that get specific, fixed values.
public final class FixedFieldList
{
	private FixedField[] fields = null;

	public FixedFieldList ( FixedField[] fields ){
		this.fields = fields;
	}

	public final FixedField[] getList (){
		return fields;
	}

	// Parses a fixed field list ("field:value;field:value") for a specific table.
	static FixedFieldList parse(SpatialTable table, String param) {
		// Empty input gives an empty list rather than null, so later loops need no check.
		if (param.length() == 0)
			return new FixedFieldList(new FixedField[0]);
	
		// Create a list from the string
		String[] array = Strings.splitAdvanced(param, ";", "", "", "'");
		
		ArrayList list = new ArrayList();
		
		for (String fixedField : array ){
			// Split it
			int sep = fixedField.indexOf(":");
			// Each entry must contain a colon; without one, indexOf returns -1 and substring
			// throws.
			String field = fixedField.substring(0, sep).trim();
			String value = fixedField.substring(sep + 1).trim();
	
			// Get rid of any quotes surrounding the value
			if (value.startsWith("'") && value.endsWith("'") && value.length() >= 2)
				value = value.substring(1, value.length() - 1);
	
			// Debug output
			Message.print("FixedFieldList", "Adding fixed field '" + field + "', value '" + value + "'");
	
			// Look for '<null>';
			if (value.equalsIgnoreCase("<null>"))
				value = null;
	
			// Try to find the field
			Column fieldEntry = table.findColumn(field);
	
			// An unknown field aborts the whole parse instead of being skipped.
			if (fieldEntry == null)
				throw new RuntimeException( "FixedFieldList : Unable to find fixed field '" + field
							+ "' in table '" + table.getTableName() + "'");
	
			// Convert the value to the column's type
			Object castedValue = null;
	
			// A "<null>" value stays null whatever the column type.
			if (value == null) {
				castedValue = null;
			} 
			else if (fieldEntry.isNumericInteger()) {
				// Non-integer text such as "abc" throws NumberFormatException here.
				castedValue = new Integer(value);
			} 
			else if (fieldEntry.isCharacter()) {
				castedValue = value;
			} 
			else {
				Message.printWarning("FixedFieldList",
									"The SQL type of fixed field '" + fieldEntry
										+ "' is neither Integer or Character");
	
				castedValue = value;
			}

			list.add(new FixedField(field, castedValue));
		}
		
		return new FixedFieldList((FixedField[]) list.toArray(new FixedField[0]));
	}

	// Method to add where restrictions
	public final void addRestrictions(ArrayList<String> list ){
		for (FixedField fixedField : fields){
			fixedField.addRestriction(list);
		}
	}

	// Adds the insert values of all fixed fields
	public final void setInsertValues(ArrayList<String> tables, ArrayList<Object> values ){

		// Debugging info
		Message.print("FixedFieldList", "Setting " + fields.length + " fixed fields");

		for( FixedField fixedField : fields ){
			fixedField.setInsertValue(tables, values);
		}
	}
}
