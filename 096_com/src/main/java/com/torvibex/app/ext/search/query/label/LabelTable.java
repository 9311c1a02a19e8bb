/*
 * Declares LabelTable, an empty package-private type with no members.
 */
package com.torvibex.app.ext.search.query.label;

final class LabelTable {
}
