package com.torvibex.tool.image;

/**
 * Is told when the properties in a write options editor change.
 */
public interface WriteOptionsEditorListener {

    /**
     * @param editor the editor whose properties changed.
     */
    void propertyChanged(WriteOptionsEditor editor);
}
