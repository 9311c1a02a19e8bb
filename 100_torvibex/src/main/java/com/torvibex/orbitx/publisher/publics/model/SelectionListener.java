/*
 * Callback interface told, without arguments, that the selection has changed.
 */
package com.torvibex.orbitx.publisher.publics.model;

public interface SelectionListener {
    void selectionChanged();
}
