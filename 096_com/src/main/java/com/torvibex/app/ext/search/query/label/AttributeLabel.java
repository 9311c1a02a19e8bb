/*
 * Declares AttributeLabel, an empty package-private type that AttributeLabelComparator orders.
 */
package com.torvibex.app.ext.search.query.label;

final class AttributeLabel {
}
