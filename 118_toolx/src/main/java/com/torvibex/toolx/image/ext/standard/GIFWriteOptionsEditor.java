/*
 * Edits one GIF write property with a check box that is built on the first call to any public
 * method, so the methods can be called in any order. The box state goes out and comes in as
 * Properties under the keys "type" and "interlaced". User changes to the box are reported to the
 * single listener, while changes made by setProperties are not.
 */
package com.torvibex.toolx.image.ext.standard;

import com.torvibex.tool.image.WriteOptionsEditor;
import com.torvibex.tool.image.WriteOptionsEditorListener;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * Edits the GIF write property "interlaced". The component is built on first use.
 */
public class GIFWriteOptionsEditor implements WriteOptionsEditor, ItemListener {

    private JCheckBox interlacedBox;
    private JComponent component;
    private WriteOptionsEditorListener listener;
    /**
     * True only while setProperties sets the box, so that itemStateChanged does not report that
     * change as a user edit.
     */
    private boolean ignoreEvents;

    private void buildComponents() {
        interlacedBox = OrbitComponents.createCheckBox(
                Settings.getLanguage("toolx.label.interlaced.text", "Interlaced"), false);
        interlacedBox.setToolTipText(Settings.getLanguage("toolx.label.interlaced.tooltip",
                "Write the rows of the image interlaced"));
        interlacedBox.addItemListener(this);
        component = OrbitComponents.createPanel(new HorizontalLayout());
        component.add(interlacedBox, HorizontalLayout.place(5, 0.5f));
    }

    @Override
    public JComponent getComponent() {
        if (component == null) buildComponents();
        return component;
    }

    @Override
    public Properties getProperties() {
        if (component == null) buildComponents();
        Properties props = new Properties();
        props.setProperty("type", "gif");
        // Gives "true" or "false", which setProperties reads back ignoring case; a missing key
        // there means false.
        props.setProperty("interlaced", "" + interlacedBox.isSelected());
        return props;
    }

    @Override
    public void setProperties(Properties properties) {
        ignoreEvents = true;
        if (component == null) buildComponents();
        interlacedBox.setSelected(properties.getProperty("interlaced", "false").equalsIgnoreCase("true"));
        ignoreEvents = false;
    }

    @Override
    public void enabledComponents(boolean enable) {
        if (component == null) buildComponents();
        interlacedBox.setEnabled(enable);
    }

    @Override
    public void addWriteOptionsEditorListener(WriteOptionsEditorListener listener) {
        // Keeps one listener only: a later call replaces the earlier one.
        this.listener = listener;
    }

    @Override
    public void itemStateChanged(ItemEvent evt) {
        if (!ignoreEvents && listener != null) listener.propertyChanged(this);
    }
}
