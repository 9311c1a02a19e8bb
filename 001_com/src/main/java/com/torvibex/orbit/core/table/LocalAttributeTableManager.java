package com.torvibex.orbit.core.table;

import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeNameList;
import com.torvibex.orbit.core.object.attribute.AttributeSet;

/**
 * The attribute table manager of datasets without attribute tables: the attribute sets are
 * those stored with the objects, and the meta attribute set is computed from the object.
 */
public final class LocalAttributeTableManager implements AttributeTableManager {
    private static final LocalAttributeTableManager instance = new LocalAttributeTableManager();

    private LocalAttributeTableManager() {
    }

    /** @return the single instance */
    public static LocalAttributeTableManager getInstance() {
        return instance;
    }

    /** @return the sets of the object with the definition id, or its meta attribute set */
    public AttributeSet[] getAttributeSets(SpatialInformationObject object, ModelDefinition model, AttributeSetDefinition attributeSet,
            AttributeNameList attributeNames) {
        if (ModelDefinition.isMetaAttributeSetId(attributeSet.getId()))
            return model.getObjectMetaAttributeSets(object, attributeNames);
        return object.filterAttributeSetId(attributeSet.getId());
    }

    /** Throws: local datasets have no attribute tables. */
    public AttributeTable getTable(String tableName, AttributeNameList columns) {
        throw new IllegalArgumentException("LocalAttributeTableManager : No attribute table '" + tableName + "' in local datasets");
    }
}
