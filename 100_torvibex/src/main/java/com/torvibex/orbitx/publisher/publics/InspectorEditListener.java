/*
 * Callback run whenever the inspector edit manager's selection or edit state changes.
 */
package com.torvibex.orbitx.publisher.publics;

public interface InspectorEditListener
{
    public void fireEventInspectorEdit();
}
