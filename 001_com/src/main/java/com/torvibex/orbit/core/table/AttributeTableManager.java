package com.torvibex.orbit.core.table;

import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeNameList;
import com.torvibex.orbit.core.object.attribute.AttributeSet;

/**
 * Gives the attribute sets of objects, those stored with the objects and those joined from
 * attribute tables, and the tables themselves.
 */
public interface AttributeTableManager {
    /**
     * Gives the attribute sets of an object of a definition.
     * @param object the object
     * @param model the model definition
     * @param attributeSet the attribute set definition
     * @param attributeNames the attributes that are needed, or null for all
     * @return the sets, an empty array when there are none
     * @throws Exception when joined rows cannot be read
     */
    AttributeSet[] getAttributeSets(SpatialInformationObject object, ModelDefinition model, AttributeSetDefinition attributeSet,
            AttributeNameList attributeNames) throws Exception;

    /**
     * Gives an attribute table.
     * @param tableName the table name
     * @param columns the columns that are needed, or null for all
     * @return the table
     * @throws Exception when the table does not exist or cannot be read
     */
    AttributeTable getTable(String tableName, AttributeNameList columns) throws Exception;
}
