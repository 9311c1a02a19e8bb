/*
 * Shows a Swing panel for choosing how an OIF image is written, and converts between that panel
 * and a Properties map. The selected pixel size decides which other controls are active. 24
 * enables the compression combo, and the quality slider too when its Custom entry is picked. 1
 * enables the threshold combo, while 8 and 32 enable neither. getComponent or setProperties must
 * run first, because only buildUi creates the controls the other methods use. The updating flag is
 * raised around changes this class makes itself, so the event callbacks skip them and the single
 * listener hears only of user edits.
 */
package com.torvibex.toolx.image.ext.oif;

import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.image.WriteOptionsEditor;
import com.torvibex.tool.image.WriteOptionsEditorListener;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * {@link WriteOptionsEditor} to configure options for the OIF image format.
 */
public final class OIFWriteOptionsEditor implements WriteOptionsEditor, ActionListener, ChangeListener {
    /**
     * The ButtonGroup made in buildUi keeps exactly one of these four selected; 24 starts
     * selected.
     */
    private JRadioButton pixelSize1Button;
    private JRadioButton pixelSize8Button;
    private JRadioButton pixelSize24Button;
    private JRadioButton pixelSize32Button;
    /**
     * Each entry holds a compression keyword, or a null object for Custom; that null is what
     * setQualityControlsEnabled and getProperties test for.
     */
    private JComboBox<ItemHolder> compressionCombo;
    /**
     * Entries hold the Integer thresholds 180, 200 and 240, which are written out as the threshold
     * property.
     */
    private JComboBox<ItemHolder> thresholdCombo;
    /**
     * Range 10 to 100, starting at 75; its value is only written out when Custom compression is
     * chosen.
     */
    private JSlider qualitySlider;
    /**
     * Placed in the slider's label table at position 50, this label shows the current slider value
     * rather than a fixed caption.
     */
    private JLabel qualityValueLabel;
    private JLabel lowQualityLabel;
    private JLabel highQualityLabel;
    private JLabel pixelSizeLabel;
    private JLabel compressionLabel;
    private JLabel thresholdLabel;
    /**
     * Stays null until buildUi runs; getComponent and setProperties test it so the UI is built
     * only once.
     */
    private JComponent rootPanel;
    /**
     * Holds only one listener, which may be null.
     */
    private WriteOptionsEditorListener listener;
    /**
     * True while this class changes its own controls, so actionPerformed and stateChanged drop the
     * events those changes raise.
     */
    private boolean updating;

    /**
     * Builds UI.
     */
    private void buildUi() {
        final JPanel psButtonRow;

        psButtonRow = OrbitComponents.createPanel(new HorizontalLayout());
        psButtonRow.setBorder(new EmptyBorder(0, 5, 0, 0));
        this.pixelSize1Button = OrbitComponents.createRadioButton("1", false);
        this.pixelSize1Button.addActionListener(this);
        this.pixelSize8Button = OrbitComponents.createRadioButton("8", false);
        this.pixelSize8Button.addActionListener(this);
        this.pixelSize24Button = OrbitComponents.createRadioButton("24", true);
        this.pixelSize24Button.addActionListener(this);
        this.pixelSize32Button = OrbitComponents.createRadioButton("32", false);
        this.pixelSize32Button.addActionListener(this);
        // The group makes the buttons mutually exclusive; without it several sizes could be on,
        // and getProperties would report only the first one in its if chain.
        ButtonGroup bg = new ButtonGroup();
        bg.add(this.pixelSize1Button);
        bg.add(this.pixelSize8Button);
        bg.add(this.pixelSize24Button);
        bg.add(this.pixelSize32Button);
        psButtonRow.add(pixelSize1Button, HorizontalLayout.place(10, 0.5f));
        psButtonRow.add(pixelSize8Button, HorizontalLayout.place(5, 0.5f));
        psButtonRow.add(pixelSize24Button, HorizontalLayout.place(5, 0.5f));
        psButtonRow.add(pixelSize32Button, HorizontalLayout.place(5, 0.5f));

        final JPanel pixelSizeColumn = OrbitComponents.createPanel(new VerticalLayout());
        this.pixelSizeLabel = OrbitComponents.createLabel(Settings.getLanguage("toolx.label.pixelsize.text", "Pixelsize") + " : ");
        this.pixelSizeLabel.setToolTipText(Settings.getLanguage("toolx.label.pixelsize.tooltip", "The number of bits per pixel of the image"));
        pixelSizeColumn.add(this.pixelSizeLabel, VerticalLayout.place(0));
        pixelSizeColumn.add(psButtonRow, VerticalLayout.place(2));

        final JPanel compressionControlPanel;
        compressionControlPanel = OrbitComponents.createPanel(new HorizontalLayout());
        compressionControlPanel.setBorder(new EmptyBorder(0, 5, 0, 0));
        this.compressionCombo = OrbitComponents.createComboBox(new ItemHolder[0]);
        // The stored keyword becomes the compression property text unchanged.
        this.compressionCombo.addItem(new ItemHolder("none", Settings.getLanguage("toolx.label.compression.lossless.text", "Lossless")));
        this.compressionCombo.addItem(new ItemHolder("poor", Settings.getLanguage("toolx.label.compression.smallest.text", "Lossy - Smallest File")));
        this.compressionCombo.addItem(new ItemHolder("average", Settings.getLanguage("toolx.label.compression.standard.text", "Lossy - Standard")));
        this.compressionCombo.addItem(new ItemHolder("quality", Settings.getLanguage("toolx.label.compression.quality.text", "Lossy - Quality")));
        // The null object marks Custom; choosing this entry is the only way the quality slider
        // becomes enabled.
        this.compressionCombo.addItem(new ItemHolder(null, Settings.getLanguage("toolx.label.compression.custom.text", "Custom")));
        // Index 2, Lossy - Standard, is selected before the listener is added, so building the UI
        // sends no action into actionPerformed.
        this.compressionCombo.setSelectedIndex(2);
        this.compressionCombo.addActionListener(this);
        compressionControlPanel.add(this.compressionCombo, HorizontalLayout.place(10, 0.5f));

        final JPanel compressionColumn;
        compressionColumn = OrbitComponents.createPanel(new VerticalLayout());
        this.compressionLabel = OrbitComponents.createLabel(Settings.getLanguage("toolx.label.compression.text", "Compression") + " : ");
        this.compressionLabel.setToolTipText(Settings.getLanguage("toolx.label.compression.tooltip", "The type of compression for the image"));
        compressionColumn.add(this.compressionLabel, VerticalLayout.place(0));
        compressionColumn.add(compressionControlPanel, VerticalLayout.place(2));

        this.qualitySlider = OrbitComponents.createSlider(10, 100);
        Components.setPreferredWidth(this.qualitySlider, 170);
        Components.setPreferredHeight(this.qualitySlider, 35);
        this.qualitySlider.getModel().setValue(75);
        this.qualitySlider.addChangeListener(this);
        // The table maps slider positions to labels: Low at 10, the live value label at 50 and
        // High at 100. setQualityLabelsEnabled later walks this same table.
        Dictionary dictionary = new Hashtable();
        this.lowQualityLabel = OrbitComponents.createLabel(Settings.getLanguage("toolx.label.compression.slider.low", "Low"));
        this.lowQualityLabel.setBorder(new EmptyBorder(5, 0, 0, 0));
        dictionary.put(10, this.lowQualityLabel);
        this.qualityValueLabel = OrbitComponents.createLabel("100");
        this.qualityValueLabel.setBorder(new EmptyBorder(5, 0, 0, 0));
        dictionary.put(50, this.qualityValueLabel);
        this.highQualityLabel = OrbitComponents.createLabel(Settings.getLanguage("toolx.label.compression.slider.high", "High"));
        this.highQualityLabel.setBorder(new EmptyBorder(5, 0, 0, 0));
        dictionary.put(100, this.highQualityLabel);
        this.qualitySlider.setLabelTable(dictionary);
        this.qualitySlider.setPaintLabels(true);
        // Replaces the placeholder text 100 with the starting value, 75.
        this.qualityValueLabel.setText(qualitySlider.getValue() + "");
        compressionColumn.add(this.qualitySlider, VerticalLayout.place(2));

        final JPanel thresholdControlPanel;
        thresholdControlPanel = OrbitComponents.createPanel(new HorizontalLayout());
        thresholdControlPanel.setBorder(new EmptyBorder(0, 5, 0, 0));
        this.thresholdCombo = OrbitComponents.createComboBox(new ItemHolder[0]);
        // No selection is set here, so the first entry added, 180, is the one shown until
        // setProperties or the user picks another.
        this.thresholdCombo.addItem(new ItemHolder(180, Settings.getLanguage("toolx.label.threshold.light.text", "LIGHT")));
        this.thresholdCombo.addItem(new ItemHolder(200, Settings.getLanguage("toolx.label.threshold.medium.text", "MEDIUM")));
        this.thresholdCombo.addItem(new ItemHolder(240, Settings.getLanguage("toolx.label.threshold.dark.text", "DARK")));
        this.thresholdCombo.addActionListener(this);
        thresholdControlPanel.add(this.thresholdCombo, HorizontalLayout.place(10, 0.5f));

        final JPanel thresholdColumn;
        thresholdColumn = OrbitComponents.createPanel(new VerticalLayout());
        this.thresholdLabel = OrbitComponents.createLabel(Settings.getLanguage("toolx.label.threshold.text", "Threshold") + " : ");
        this.thresholdLabel.setToolTipText(Settings.getLanguage("toolx.label.threshold.tooltip", "The threshold for determining black or white in 1 bit images"));
        thresholdColumn.add(this.thresholdLabel, VerticalLayout.place(0));
        thresholdColumn.add(thresholdControlPanel, VerticalLayout.place(2));

        // The three groups stack vertically, with 10 pixels between them.
        final JPanel columns = OrbitComponents.createPanel(new VerticalLayout());
        columns.add(pixelSizeColumn, VerticalLayout.place(0, true));
        columns.add(compressionColumn, VerticalLayout.place(10, true));
        columns.add(thresholdColumn, VerticalLayout.place(10, true));

        rootPanel = OrbitComponents.createPanel(new HorizontalLayout());
        rootPanel.add(columns, HorizontalLayout.place(0, 0.0f));
    }

    /**
     * Enables/disables the quality slider labels.
     *
     * @param b true = Enable, false = disable
     */
    private void setQualityLabelsEnabled(final boolean b) {
        // Every value is cast to JLabel, which holds because buildUi put only labels into this
        // table.
        final Dictionary labelTable = this.qualitySlider.getLabelTable();

        for (final Enumeration e = labelTable.keys(); e.hasMoreElements(); ) {
            final JLabel label = (JLabel) labelTable.get(e.nextElement());

            label.setEnabled(b);
        }
    }

    /**
     * Enables/disables the quality controls.
     *
     * @param b true = Enable, false = disable.
     */
    private void setQualityControlsEnabled(final boolean b) {
        ItemHolder item;

        // Disabling turns off the combo, the slider and the slider labels together.
        if (!b) {
            this.compressionCombo.setEnabled(false);
            this.qualitySlider.setEnabled(false);
            setQualityLabelsEnabled(false);

            return;
        }

        // Enabling starts with the slider off and turns it back on only if the selected entry has
        // a null object (Custom). For example, Lossy - Quality leaves the slider greyed while its
        // value stays as it was.
        this.compressionCombo.setEnabled(true);
        this.qualitySlider.setEnabled(false);
        setQualityLabelsEnabled(false);

        item = (ItemHolder) this.compressionCombo.getSelectedItem();

        if (item != null) {
            final Object object = item.getObject();

            if (object == null) {
                this.qualitySlider.setEnabled(true);
                setQualityLabelsEnabled(true);
            }
        }
    }

    /**
     * Resets defaults.
     */
    private void resetDefaults() {
        // Selects 24 bits and applies the matching enabled state, then notifies once. The
        // compression choice and slider value are left untouched.
        this.updating = true;
        this.pixelSize24Button.setSelected(true);
        setQualityControlsEnabled(true);
        this.thresholdCombo.setEnabled(false);
        notifyListener();
        this.updating = false;
    }

    public final JComponent getComponent() {
        // The first call builds the controls and applies the 24-bit state; later calls return the
        // same panel.
        if (this.rootPanel == null) {
            buildUi();
            resetDefaults();
        }

        return this.rootPanel;
    }

    public final void setProperties(final Properties p) {
        final String quality;
        final String pixelSize;
        String compression;

        // The flag stays up through the whole method, so the combo and slider changes made here
        // raise no callbacks and the listener is never notified.
        this.updating = true;

        // The UI is built here without resetDefaults, so the enabled states are settled only by
        // the last two statements of this method.
        if (this.rootPanel == null) {
            buildUi();
        }

        // A missing or unknown pixelsize falls back to 24; for example, 16 selects the 24 button.
        pixelSize = p.getProperty("pixelsize", "24");

        if (pixelSize.equals("1")) {
            this.pixelSize1Button.setSelected(true);
        } else if (pixelSize.equals("8")) {
            this.pixelSize8Button.setSelected(true);
        } else if (pixelSize.equals("24")) {
            this.pixelSize24Button.setSelected(true);
        } else if (pixelSize.equals("32")) {
            this.pixelSize32Button.setSelected(true);
        } else {
            this.pixelSize24Button.setSelected(true);
        }

        // Compression settings are read only for 24 bits; for other sizes the combo and slider
        // keep their earlier state.
        if (this.pixelSize24Button.isSelected()) {
            // A JPEGQuality entry takes precedence over compression: it moves the slider and picks
            // Custom, mirroring what getProperties writes for Custom.
            quality = p.getProperty("JPEGQuality", null);

            if (quality != null) {
                final int i;
                final int t;

                // 75 is passed as the fallback for Numbers. JSlider keeps the value inside 10 to
                // 100, so 150 ends up as 100.
                t = Numbers.getInteger(quality, 75);
                this.qualitySlider.setValue(t);
                // The label is set here because stateChanged ignores the slider event while
                // updating is true.
                this.qualityValueLabel.setText(this.qualitySlider.getValue() + "");
                // Null is the key that only the Custom entry carries; a negative index leaves the
                // selection as it was.
                i = Components.findItemHolder((DefaultComboBoxModel) this.compressionCombo.getModel(), false, null);

                if (i >= 0) {
                    this.compressionCombo.setSelectedIndex(i);
                }
            } else {
                // Without JPEGQuality, the compression keyword picks the matching entry, so poor
                // selects Lossy - Smallest File. A keyword with no match gives a negative index
                // and keeps the current selection.
                compression = p.getProperty("compression", "");
                final int i = Components.findItemHolder((DefaultComboBoxModel) this.compressionCombo.getModel(), false, compression);

                if (i >= 0) {
                    this.compressionCombo.setSelectedIndex(i);
                }
            }
        }

        if (this.pixelSize1Button.isSelected()) {
            final int t;
            final int i;
            final String threshold = p.getProperty("threshold", null);

            // 200 (MEDIUM) is passed as the fallback. A value other than 180, 200 or 240 finds no
            // entry and leaves the selection unchanged.
            t = Numbers.getInteger(threshold, 200);
            i = Components.findItemHolder((DefaultComboBoxModel) this.thresholdCombo.getModel(), false, t);

            if (i >= 0) {
                this.thresholdCombo.setSelectedIndex(i);
            }
        }

        // The enabled states follow the final radio selection, which may be the 24-bit fallback
        // rather than the size that was asked for.
        setQualityControlsEnabled(this.pixelSize24Button.isSelected());
        this.thresholdCombo.setEnabled(this.pixelSize1Button.isSelected());
        this.updating = false;
    }

    public final Properties getProperties() {
        final Properties p;

        p = new Properties();
        // This needs the controls built by getComponent or setProperties. type is always oif, and
        // pixelsize is always written, with 24 as the final fallback.
        p.setProperty("type", "oif");

        if (this.pixelSize1Button.isSelected()) {
            p.setProperty("pixelsize", "1");
        } else if (this.pixelSize8Button.isSelected()) {
            p.setProperty("pixelsize", "8");
        } else if (this.pixelSize24Button.isSelected()) {
            p.setProperty("pixelsize", "24");
        } else if (this.pixelSize32Button.isSelected()) {
            p.setProperty("pixelsize", "32");
        } else {
            p.setProperty("pixelsize", "24");
        }

        // Only 24 bits writes compression. A preset writes its keyword; Custom writes quality plus
        // the slider value, so Custom at 60 gives compression=quality and JPEGQuality=60.
        if (this.pixelSize24Button.isSelected()) {
            final ItemHolder item;

            item = (ItemHolder) this.compressionCombo.getSelectedItem();

            if (item != null) {
                final Object object = item.getObject();

                if (object != null) {
                    p.setProperty("compression", object + "");
                } else {
                    final int i;

                    p.setProperty("compression", "quality");
                    i = this.qualitySlider.getValue();

                    if (i > 0) {
                        p.setProperty("JPEGQuality", i + "");
                    }
                }
            }
        }

        // Only 1 bit writes threshold, as the text of the selected entry's Integer, for example
        // 240 for DARK.
        if (this.pixelSize1Button.isSelected()) {
            final ItemHolder item = (ItemHolder) this.thresholdCombo.getSelectedItem();

            if (item != null) {
                p.setProperty("threshold", item.getObject() + "");
            }
        }

        return p;
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {
        // While updating is true, events are ignored. This includes the compression combo's
        // selection change in setProperties, which would otherwise force 24 bits and notify.
        if (this.updating) {
            return;
        }

        if (e.getSource() == this.pixelSize1Button) {
            // Each pixel-size branch raises the flag, applies its control state and notifies the
            // listener once.
            this.updating = true;
            this.pixelSize1Button.setSelected(true);
            setQualityControlsEnabled(false);
            this.thresholdCombo.setEnabled(true);
            notifyListener();
            this.updating = false;
        } else if (e.getSource() == this.pixelSize8Button) {
            this.updating = true;
            this.pixelSize8Button.setSelected(true);
            setQualityControlsEnabled(false);
            this.thresholdCombo.setEnabled(false);
            notifyListener();
            this.updating = false;
        } else if (e.getSource() == this.pixelSize24Button) {
            // 24 bits reuses resetDefaults, which re-enables the compression controls and disables
            // the threshold combo.
            resetDefaults();
        } else if (e.getSource() == this.pixelSize32Button) {
            this.updating = true;
            this.pixelSize32Button.setSelected(true);
            setQualityControlsEnabled(false);
            this.thresholdCombo.setEnabled(false);
            notifyListener();
            this.updating = false;
        } else if (e.getSource() == this.compressionCombo) {
            // A compression choice selects 24 bits again, then checks whether the new entry should
            // enable the slider.
            this.updating = true;
            this.pixelSize24Button.setSelected(true);
            setQualityControlsEnabled(true);
            notifyListener();
            this.updating = false;
        } else if (e.getSource() == this.thresholdCombo) {
            // A threshold change only needs a notification, since no other control depends on it.
            notifyListener();
        }
    }

    @Override
    public final void stateChanged(final ChangeEvent e) {
        if (this.updating) {
            return;
        }

        // Keeps the label at position 50 in step with the slider, and notifies the listener on
        // every change event, including each step of a drag.
        if (e.getSource() == this.qualitySlider) {
            this.qualityValueLabel.setText(this.qualitySlider.getValue() + "");
            notifyListener();
        }
    }

    public final void enabledComponents(final boolean b) {
        // This needs the controls to exist. Disabling turns off every control and the three
        // captions; the slider labels follow through setQualityControlsEnabled.
        if (!b) {
            this.pixelSize1Button.setEnabled(false);
            this.pixelSize8Button.setEnabled(false);
            this.pixelSize24Button.setEnabled(false);
            this.pixelSize32Button.setEnabled(false);
            setQualityControlsEnabled(false);
            this.thresholdCombo.setEnabled(false);
            this.pixelSizeLabel.setEnabled(false);
            this.compressionLabel.setEnabled(false);
            this.thresholdLabel.setEnabled(false);
        } else {
            // Re-enabling restores the state for the current pixel size, using the same rules as
            // actionPerformed, instead of turning everything on.
            this.pixelSize1Button.setEnabled(true);
            this.pixelSize8Button.setEnabled(true);
            this.pixelSize24Button.setEnabled(true);
            this.pixelSize32Button.setEnabled(true);
            this.pixelSizeLabel.setEnabled(true);
            this.compressionLabel.setEnabled(true);
            this.thresholdLabel.setEnabled(true);

            if (this.pixelSize1Button.isSelected()) {
                setQualityControlsEnabled(false);
                this.thresholdCombo.setEnabled(true);
            } else if (this.pixelSize8Button.isSelected()) {
                setQualityControlsEnabled(false);
                this.thresholdCombo.setEnabled(false);
            } else if (this.pixelSize24Button.isSelected()) {
                setQualityControlsEnabled(true);
                this.thresholdCombo.setEnabled(false);
            } else if (this.pixelSize32Button.isSelected()) {
                setQualityControlsEnabled(false);
                this.thresholdCombo.setEnabled(false);
            }
        }
    }

    /**
     * Notifies the listener of a change.
     */
    private void notifyListener() {
        // Passes this editor itself to the listener; with no listener set, nothing is called.
        if (this.listener != null) {
            this.listener.propertyChanged(this);
        }
    }

    /**
     * Replaces any earlier listener instead of adding to a list; passing null stops notifications.
     */
    public final void addWriteOptionsEditorListener(final WriteOptionsEditorListener l) {
        this.listener = l;
    }
}
