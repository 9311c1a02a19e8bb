/*
 * Lets a user pick the pixel size and compression of a TIFF write and turns the choice into write
 * properties. Whichever public method runs first builds the Swing components lazily.
 * fillCompressions rebuilds the compression list each time the pixel size changes. The
 * ignoreEvents flag is shared state that silences the listener while the code itself changes the
 * selections, so only user choices reach propertyChanged.
 */
package com.torvibex.toolx.image.ext.tiff;

import com.torvibex.tool.Components;
import com.torvibex.tool.image.WriteOptionsEditor;
import com.torvibex.tool.image.WriteOptionsEditorListener;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Properties;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Edits the TIFF write properties: the pixel size (1, 8 or 24 bits) and the compressions the
 * {@link TIFFWriter} offers for it. The components are built on first use.
 */
public class TIFFWriteOptionsEditor implements WriteOptionsEditor, ItemListener {

    /**
     * Holds "1", "8" and "24"; its selection decides which compressions the other combo lists.
     */
    private JComboBox<ItemHolder> pixelSizeCombo;
    private JComboBox<ItemHolder> compressionCombo;
    private JLabel pixelSizeLabel;
    private JLabel compressionLabel;
    private JComponent component;
    private WriteOptionsEditorListener listener;
    /**
     * True while the code changes selections; itemStateChanged then returns without refilling or
     * notifying.
     */
    private boolean ignoreEvents;

    private void buildComponents() {
        pixelSizeLabel = OrbitComponents.createLabel(
                Settings.getLanguage("toolx.label.pixelsize.text", "Pixelsize") + " : ");
        pixelSizeCombo = OrbitComponents.createComboBox(new ItemHolder[0]);
        pixelSizeCombo.addItem(new ItemHolder("1", "1"));
        pixelSizeCombo.addItem(new ItemHolder("8", "8"));
        pixelSizeCombo.addItem(new ItemHolder("24", "24"));
        // Index 2 selects "24", the default pixel size.
        pixelSizeCombo.setSelectedIndex(2);
        compressionLabel = OrbitComponents.createLabel(
                Settings.getLanguage("toolx.label.compression.text", "Compression") + " : ");
        compressionCombo = OrbitComponents.createComboBox(new ItemHolder[0]);
        // Filled before the listeners are added on the next lines, so building fires no item
        // events.
        fillCompressions();
        pixelSizeCombo.addItemListener(this);
        compressionCombo.addItemListener(this);

        JPanel pixelSizePane = OrbitComponents.createPanel(new HorizontalLayout());
        pixelSizePane.add(pixelSizeLabel, HorizontalLayout.place(5, 0.5f));
        pixelSizePane.add(pixelSizeCombo, HorizontalLayout.place(15, 0.5f));
        JPanel compressionPane = OrbitComponents.createPanel(new HorizontalLayout());
        compressionPane.add(compressionLabel, HorizontalLayout.place(5, 0.5f));
        compressionPane.add(compressionCombo, HorizontalLayout.place(15, 0.5f));
        component = OrbitComponents.createPanel(new VerticalLayout());
        component.add(pixelSizePane, VerticalLayout.place(0, true));
        component.add(compressionPane, VerticalLayout.place(5, true));
    }

    /* Lists the compressions of the selected pixel size, keeping the selection when offered. */
    private void fillCompressions() {
        // On the first fill the combo is empty, so "none" is the selection to keep.
        Object selected = (compressionCombo.getSelectedItem() != null)
                ? ((ItemHolder)compressionCombo.getSelectedItem()).getObject() : "none";
        String pixelSize = (String)((ItemHolder)pixelSizeCombo.getSelectedItem()).getObject();
        // The old flag is restored afterwards instead of cleared. A call from setProperties, which
        // already set it, therefore keeps events silenced until that method ends.
        boolean ignore = ignoreEvents;
        ignoreEvents = true;
        compressionCombo.removeAllItems();
        compressionCombo.addItem(new ItemHolder("none",
                Settings.getLanguage("toolx.label.compression.none.text", "None")));
        compressionCombo.addItem(new ItemHolder("packbits", "PackBits"));
        compressionCombo.addItem(new ItemHolder("lzw", "LZW"));
        // CCITT Group 4 is offered only at 1 bit and JPEG only at 24 bits.
        if (pixelSize.equals("1")) compressionCombo.addItem(new ItemHolder("g4", "CCITT Group 4"));
        if (pixelSize.equals("24")) compressionCombo.addItem(new ItemHolder("jpg", "JPEG"));
        int index = Components.findItemHolder((DefaultComboBoxModel<?>)compressionCombo.getModel(), false, selected);
        // A former choice that is no longer offered gives index -1, which falls back to 0, "None".
        // Switching from 24 to 8 with JPEG selected leaves None selected.
        compressionCombo.setSelectedIndex(Math.max(0, index));
        ignoreEvents = ignore;
    }

    @Override
    public JComponent getComponent() {
        if (component == null) buildComponents();
        return component;
    }

    @Override
    public Properties getProperties() {
        // Building first means an untouched editor reports pixelsize 24 and compression none.
        if (component == null) buildComponents();
        Properties props = new Properties();
        props.setProperty("type", "tif");
        props.setProperty("pixelsize", "" + ((ItemHolder)pixelSizeCombo.getSelectedItem()).getObject());
        props.setProperty("compression", "" + ((ItemHolder)compressionCombo.getSelectedItem()).getObject());
        return props;
    }

    @Override
    public void setProperties(Properties properties) {
        // Set before building and kept until the end, so loading properties never notifies the
        // listener.
        ignoreEvents = true;
        if (component == null) buildComponents();
        int index = Components.findItemHolder((DefaultComboBoxModel<?>)pixelSizeCombo.getModel(), false,
                properties.getProperty("pixelsize", "24"));
        // A missing or unknown pixel size leaves the current selection; missing keys default to 24
        // and none.
        if (index >= 0) pixelSizeCombo.setSelectedIndex(index);
        // Refilled before the compression lookup so the list matches the pixel size just chosen.
        fillCompressions();
        index = Components.findItemHolder((DefaultComboBoxModel<?>)compressionCombo.getModel(), false,
                properties.getProperty("compression", "none").toLowerCase());
        if (index >= 0) compressionCombo.setSelectedIndex(index);
        ignoreEvents = false;
    }

    @Override
    public void enabledComponents(boolean enable) {
        if (component == null) buildComponents();
        pixelSizeLabel.setEnabled(enable);
        pixelSizeCombo.setEnabled(enable);
        compressionLabel.setEnabled(enable);
        compressionCombo.setEnabled(enable);
    }

    @Override
    public void addWriteOptionsEditorListener(WriteOptionsEditorListener listener) {
        // Only one listener is kept; a second call replaces the first.
        this.listener = listener;
    }

    @Override
    public void itemStateChanged(ItemEvent evt) {
        // A combo change also fires a DESELECTED event; only SELECTED is handled, so each change
        // notifies once.
        if (ignoreEvents || evt.getStateChange() != ItemEvent.SELECTED) return;
        // The compressions are refilled before the listener is told, so it reads a compression
        // valid for the new pixel size.
        if (evt.getSource() == pixelSizeCombo) fillCompressions();
        if (listener != null) listener.propertyChanged(this);
    }
}
