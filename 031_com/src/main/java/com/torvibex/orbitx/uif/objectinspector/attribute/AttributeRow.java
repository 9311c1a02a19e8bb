/*
 * Holds one column of cell values for the attribute table, either read from an attribute set in
 * the order of the given definitions or taken from a ready array, so index i matches definition
 * row i.
 */
package com.torvibex.orbitx.uif.objectinspector.attribute;

import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;

import java.util.ArrayList;

public final class AttributeRow {
    private Object[] values;

    public AttributeRow(SpatialInformationObject object, AttributeSetDefinition asd,
            AttributeDefinition[] afd, AttributeSet attributeSet) {
        ArrayList vect = new ArrayList();

        for (int i = 0; i < afd.length; i++) {
            AttributeDefinition ad = afd[i];

            // Looks up each value by attribute name, passing the definition's default value along
            // for getObject to use.
            Object o = attributeSet.getObject(object, asd, ad.getName(),
                    ad.getDefaultValue());
            vect.add(o);
        }

        this.values = vect.toArray(new Object[0]);
    }

    public AttributeRow(Object[] values) {
        // The array is kept, not copied, so later writes through setAttributeValue change the
        // caller's array too.
        this.values = values;
    }

    public final Object getAttributeValue(int i) {
        return values[i];
    }

    public final void setAttributeValue(int i, Object value) {
        values[i] = value;
    }

    public final int size() {
        return values.length;
    }
}
