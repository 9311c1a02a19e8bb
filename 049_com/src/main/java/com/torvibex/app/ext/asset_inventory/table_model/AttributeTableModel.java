/*
 * Presents the attribute definitions held by an AttributeStep as a read-only Swing table with four
 * columns: name, display name, data type description and rule. Each call asks the step for its
 * current list, so the rows follow whatever the step holds and no copy is kept here. The INDEX_
 * constants tie column positions to the fields read in getValueAt.
 */
package com.torvibex.app.ext.asset_inventory.table_model;

import com.torvibex.app.ext.asset_inventory.steps.AttributeStep;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for the attribute step.
 */
public final class AttributeTableModel
        extends AbstractTableModel
{
	/**
	 * These labels are static final, so they are resolved once when the class is initialised, and
	 * a later change of settings does not relabel an open table.
	 */
	private static final String nameLabel = Settings.getLanguage("asset_inventory.attribute.model.name", "Name");
	private static final String displayLabel = Settings.getLanguage("asset_inventory.attribute.model.display", "Display");
	private static final String dataTypeLabel = Settings.getLanguage("asset_inventory.attribute.model.datatype", "Data type");
	private static final String ruleLabel = Settings.getLanguage("asset_inventory.attribute.model.rule", "Rule");


    /**
     * The order must match the INDEX_ constants below, and getColumnCount takes its length.
     */
    public static final String[] COLUMN_NAMES = {
			nameLabel,
			displayLabel,
			dataTypeLabel,
			ruleLabel
    };

    public static final int INDEX_NAME = 0;
    public static final int INDEX_DISPLAY = 1;
    public static final int INDEX_DATA_TYPE = 2;
    public static final int INDEX_RULE = 3;

    private AttributeStep attributeStep;

    /**
     * Creates a new TableModel.
     *
     * @param attributeStep Step
     */
    public AttributeTableModel(AttributeStep attributeStep)
    {
        this.attributeStep = attributeStep;
    }


    /**
     * @see TableModel
     */
    @Override
    public final int getRowCount()
    {
        return attributeStep.getAttributes().size();
    }


    /**
     * @see TableModel
     */
    @Override
    public final int getColumnCount()
    {
        return COLUMN_NAMES.length;
    }


    /**
     * @see TableModel
     */
    @Override
    public final String getColumnName(int columnIndex)
    {
	    if (columnIndex == INDEX_NAME)
	    {
		    return nameLabel;
	    }
	    else if (columnIndex == INDEX_DISPLAY)
	    {
		    return displayLabel;
	    }
	    else if (columnIndex == INDEX_DATA_TYPE)
	    {
		    return dataTypeLabel;
	    }
	    else if (columnIndex == INDEX_RULE)
	    {
		    return ruleLabel;
	    }

	    // Any index outside 0..3 is shown as its own number; for example, column 7 gets the header
	    // "7".
	    return "" + columnIndex;
    }


    /**
     * @see TableModel
     */
    @Override
    public final Object getValueAt(int rowIndex, int columnIndex)
    {
        // A negative row or an empty list yields an empty cell (null) instead of a list lookup.
        if (rowIndex < 0)
        {
            return null;
        }

        ArrayList<AttributeDefinition> attributeDefinitions = attributeStep.getAttributes();

        if (attributeDefinitions.size() == 0)
        {
            return null;
        }

        AttributeDefinition attributeDefinition = attributeDefinitions.get(rowIndex);

        if (columnIndex == INDEX_NAME)
        {
            return attributeDefinition.getName();
        }
        else if (columnIndex == INDEX_DISPLAY)
        {
            return attributeDefinition.getUserName();
        }
        else if (columnIndex == INDEX_DATA_TYPE)
        {
            return attributeDefinition.getTypeDescription();
        }
        else if (columnIndex == INDEX_RULE)
        {
	        // The rule text is derived from the definition itself by the step's static helper.
	        return AttributeStep.getRule(attributeDefinition);
        }

        // An unknown column gives an empty string rather than null.
        return "";
    }


    /**
     * @see TableModel
     */
    @Override
    public final boolean isCellEditable(int rowIndex, int columnIndex)
    {
        return false;
    }
}
