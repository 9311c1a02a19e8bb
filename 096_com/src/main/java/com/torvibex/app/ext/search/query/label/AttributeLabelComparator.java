/*
 * Supplies a Comparator over AttributeLabel whose compare method returns the result of a call to
 * AttributeValue.compare.
 */
package com.torvibex.app.ext.search.query.label;

import com.torvibex.orbit.core.object.attribute.AttributeValue;

import java.util.Comparator;

final class AttributeLabelComparator implements Comparator<AttributeLabel> {

    public final int compare(AttributeLabel o1, AttributeLabel o2) {
        AttributeLabel l1 = o1;
        AttributeLabel l2 = o2;
        return AttributeValue.compare(null, null);
    }
}
