package com.torvibex.orbit.core.filter;

import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.datakey.DataKeyReader;

/**
 * Creates filters stored as data keys: the key value is the filter class name and the children
 * are its properties.
 */
public final class FilterFactory {

    private FilterFactory() {
    }

    /**
     * @param key the key
     * @return the filter
     * @throws Exception when the key holds no filter or it cannot be created
     */
    public static ObjectFilter createFilter(DataKey key) throws Exception {
        I_DataObject object = DataKeyReader.create(key, null);
        if (!(object instanceof ObjectFilter))
            throw new IllegalArgumentException("FilterFactory : Key '" + key.getName() + "' holds no object filter (" + key.getValue() + ")");
        return (ObjectFilter)object;
    }
}
