package com.torvibex.tool.image;

import java.util.Properties;

import javax.swing.JComponent;

/**
 * A component to edit the write properties of an image format.
 */
public interface WriteOptionsEditor {

    /**
     * @return the editing component, or null when there is nothing to edit.
     */
    JComponent getComponent();

    /**
     * @return the write properties as edited.
     */
    Properties getProperties();

    /**
     * Shows write properties in the editor.
     * @param properties the properties.
     */
    void setProperties(Properties properties);

    /**
     * @param enable true to enable the editing components.
     */
    void enabledComponents(boolean enable);

    /**
     * Sets the listener told of each change; it replaces the previous one.
     * @param listener the listener, or null.
     */
    void addWriteOptionsEditorListener(WriteOptionsEditorListener listener);
}
