/*
 * Swing editor for an elevation legend style. It reads the modifier set of a data set's first
 * legend setup and shows the colour type, the colours or palette, the range option, an offset
 * slider and a wireframe toggle, writing every change back into that same modifier set. edit fills
 * the controls while the updating flag mutes action events, then pushes each value back through
 * setColorMode and the update methods. A user change reaches setParameter through actionPerformed,
 * colorChanged or stateChanged, and then writeLegend rebuilds a one-setup legend from the shared
 * modifiers, stores it for the data set and re-renders the viewer. rebuildLayout regenerates the
 * table when the type or data set changes.
 */
package com.torvibex.orbitx.uif.legendeditor.editors.style;

import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.render.ParameterDescription;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.ElevationRenderer;
import com.torvibex.orbit.core.render.style.ElevationStyle;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.tool.Components;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.gradient.Gradient;
import com.torvibex.tool.gradient.GradientComponent;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.ui.component.OColorButton;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class ElevationStyleEditor implements OColorButton.EditListener, ActionListener, ChangeListener {
    private Viewer viewer;
    /**
     * Set by edit(I_DataSet). While it is null, rebuildLayout leaves the range options out and
     * writeLegend stores nothing, though it still re-renders.
     */
    private I_DataSet dataSet;
    private JComboBox<ItemHolder> typeCombo;
    private OColorButton color1Button;
    private OColorButton color2Button;
    /**
     * Holds the two colour buttons. It is the preview shown in paletteHolder in two-colour mode,
     * and the source of the two-colour popup item's icon.
     */
    private JPanel colorButtonsPanel;
    private JButton arrowButton;
    private JPopupMenu palettePopup;
    private JComponent basicGradient;
    private JComponent altitudeGradient;
    private JComponent orbitGradient;
    private JComponent softGradient;
    private JComponent greyGradient;
    /**
     * Shows either the colour buttons or one gradient preview, followed by the arrow button.
     * setColorMode swaps its contents.
     */
    private JPanel paletteHolder;
    private JMenuItem twoColorItem;
    private JMenuItem basicItem;
    private JMenuItem altitudeItem;
    private JMenuItem orbitItem;
    private JMenuItem softItem;
    private JMenuItem greyItem;
    /**
     * Holds one of the MODE_ constants. It starts at MODE_BASIC and is kept when the user switches
     * to the one-colour type and back, so the previous palette can be restored.
     */
    private int colorMode;
    private JRadioButton globalRangeButton;
    private JRadioButton visibleRangeButton;
    private JRadioButton fixedRangeButton;
    private JTextField fixedRangeField;
    private JSlider offsetSlider;
    private JCheckBox wireframeCheck;
    private JPanel editorPanel;
    private JPanel contentPanel;
    /**
     * Filled by rebuildLayout with only two of the three range radio buttons, chosen by the data
     * set name.
     */
    private JPanel rangePanel;
    private JPanel rangeFieldsPanel;
    private JLabel colorLabel;
    private JLabel rangeLabel;
    private JLabel wireframeLabel;
    /**
     * Prefix put before each parameter name when looking up modifiers, for example "Elevation." as
     * passed by edit(I_DataSet).
     */
    private String parameterPrefix;
    /**
     * The modifier set being edited. It is shared with the legend setup it came from and reused
     * as-is in every legend that writeLegend builds.
     */
    private ModifierSet modifiers;
    private JDialog dialog;
    /**
     * True while edit copies stored values into the controls. actionPerformed returns at once
     * while it is set, so selecting a combo index does not write the legend halfway through.
     */
    private boolean updating;

    public ElevationStyleEditor(Viewer viewer) {
        this.viewer = viewer;
        this.colorMode = MODE_BASIC;
        // The item codes match the stored colour-type strings. "Elevation" covers both the
        // TwoColors and the Palette types, and "Fixed" covers OneColor; edit and isOneColor read
        // these arrays.
        ItemHolder itemTwo = new ItemHolder(new String[]{"TwoColors", "Palette"}, Settings.getLanguage("legend.elevation.color.type.elevation", "Elevation"));
        ItemHolder itemOne = new ItemHolder(new String[]{"OneColor"}, Settings.getLanguage("legend.elevation.color.type.fixed", "Fixed"));
        this.typeCombo = OrbitComponents.createComboBox(OrbitComponents.ComboBoxStyle.Hud, new ItemHolder[]{itemTwo, itemOne});
        this.typeCombo.addActionListener(this);
        String chooseColorToolTip = OrbitNaming.getTextChooseColor();
        this.color1Button = new OColorButton(this, Color.YELLOW, chooseColorToolTip);
        this.color1Button.getComponent().setPreferredSize(new Dimension(20, 20));
        this.color2Button = new OColorButton(this, Color.RED, chooseColorToolTip);
        this.color2Button.getComponent().setPreferredSize(new Dimension(20, 20));
        // Each gradient preview is 45 by 20 pixels, the same size as the popup items. The previews
        // are shown in paletteHolder when their mode is active.
        this.basicGradient = new GradientComponent(45, 20, new Gradient("Palette1", ElevationStyle.PALETTE_BASIC));
        this.altitudeGradient = new GradientComponent(45, 20, new Gradient("Palette2", ElevationStyle.PALETTE_ALTITUDE));
        this.orbitGradient = new GradientComponent(45, 20, new Gradient("Palette3", ElevationStyle.PALETTE_ORBIT));
        this.softGradient = new GradientComponent(45, 20, new Gradient("Palette4", ElevationStyle.PALETTE_SOFT));
        this.greyGradient = new GradientComponent(45, 20, new Gradient("Palette5", ElevationStyle.PALETTE_GREY));
        // Opens the palette popup, and it stays after whichever preview setColorMode puts in
        // paletteHolder. updateControls hides it in one-colour mode.
        this.arrowButton = OrbitComponents.createButton(OrbitComponents.ButtonStyle.Image, new ImageIcon(Resources.getImage("ogx_hud_arrow_down.png")), null);
        this.arrowButton.setPreferredSize(new Dimension(12, 8));
        this.arrowButton.setBorder(new EmptyBorder(10, 0, 0, 0));
        this.arrowButton.addActionListener(this);
        this.colorButtonsPanel = OrbitComponents.createPanel(new HorizontalLayout());
        this.colorButtonsPanel.add(this.color1Button.getComponent(), HorizontalLayout.place(0, true));
        this.colorButtonsPanel.add(this.color2Button.getComponent(), HorizontalLayout.place(5, true));
        this.paletteHolder = OrbitComponents.createPanel(new HorizontalLayout());
        this.paletteHolder.add(this.colorButtonsPanel, HorizontalLayout.place(0, true));
        this.paletteHolder.add(this.arrowButton, HorizontalLayout.place(2, true));
        this.palettePopup = new JPopupMenu();
        this.palettePopup.setPreferredSize(new Dimension(70, 141));
        // Each popup item's icon is made once, here, from its preview component. The items keep
        // this order: two colours, then the five palettes.
        this.twoColorItem = new JMenuItem(new ImageIcon(Components.paintToImage(this.colorButtonsPanel)));
        this.twoColorItem.addActionListener(this);
        this.twoColorItem.setPreferredSize(new Dimension(45, 20));
        this.twoColorItem.setBorder(new EmptyBorder(2, 10, 2, 10));
        this.palettePopup.add(this.twoColorItem);
        this.basicItem = new JMenuItem(new ImageIcon(Components.paintToImage(this.basicGradient)));
        this.basicItem.addActionListener(this);
        this.basicItem.setPreferredSize(new Dimension(45, 20));
        this.basicItem.setBorder(new EmptyBorder(2, 10, 2, 10));
        this.palettePopup.add(this.basicItem);
        this.altitudeItem = new JMenuItem(new ImageIcon(Components.paintToImage(this.altitudeGradient)));
        this.altitudeItem.addActionListener(this);
        this.altitudeItem.setPreferredSize(new Dimension(45, 20));
        this.altitudeItem.setBorder(new EmptyBorder(2, 10, 2, 10));
        this.palettePopup.add(this.altitudeItem);
        this.orbitItem = new JMenuItem(new ImageIcon(Components.paintToImage(this.orbitGradient)));
        this.orbitItem.addActionListener(this);
        this.orbitItem.setPreferredSize(new Dimension(45, 20));
        this.orbitItem.setBorder(new EmptyBorder(2, 10, 2, 10));
        this.palettePopup.add(this.orbitItem);
        this.softItem = new JMenuItem(new ImageIcon(Components.paintToImage(this.softGradient)));
        this.softItem.addActionListener(this);
        this.softItem.setPreferredSize(new Dimension(45, 20));
        this.softItem.setBorder(new EmptyBorder(2, 10, 2, 10));
        this.palettePopup.add(this.softItem);
        this.greyItem = new JMenuItem(new ImageIcon(Components.paintToImage(this.greyGradient)));
        this.greyItem.addActionListener(this);
        this.greyItem.setPreferredSize(new Dimension(45, 20));
        this.greyItem.setBorder(new EmptyBorder(2, 10, 2, 10));
        this.palettePopup.add(this.greyItem);
        // Global is selected at first. The button group keeps exactly one of the three options
        // selected, and rebuildLayout may move the selection to visible.
        this.globalRangeButton = OrbitComponents.createRadioButton(OrbitComponents.RadioButtonStyle.Hud, Settings.getLanguage("legend.elevation.global.range", "Global range"), null, true);
        this.globalRangeButton.addActionListener(this);
        this.visibleRangeButton = OrbitComponents.createRadioButton(OrbitComponents.RadioButtonStyle.Hud, Settings.getLanguage("legend.elevation.visible.range", "Visible range"), null, false);
        this.visibleRangeButton.addActionListener(this);
        this.fixedRangeButton = OrbitComponents.createRadioButton(OrbitComponents.RadioButtonStyle.Hud, Settings.getLanguage("legend.elevation.fixed.range", "Fixed range"), null, false);
        this.fixedRangeButton.addActionListener(this);
        ButtonGroup rangeGroup = new ButtonGroup();
        rangeGroup.add(this.globalRangeButton);
        rangeGroup.add(this.visibleRangeButton);
        rangeGroup.add(this.fixedRangeButton);
        // The default text "10" only matters until edit overwrites the field with the stored fixed
        // range.
        this.fixedRangeField = OrbitComponents.createTextField(OrbitComponents.TextFieldStyle.Hud, "10", 3);
        this.fixedRangeField.addActionListener(this);
        // The integer range 0 to 100 stands for an offset of 0.0 to 1.0. updateFixedOffset divides
        // by 100 and edit multiplies by 100.
        this.offsetSlider = OrbitComponents.createSlider(OrbitComponents.SliderStyle.Hud, 0, 100);
        this.offsetSlider.addChangeListener(this);
        Components.setPreferredWidth(this.offsetSlider, 50);
        JPanel fixedRangePanel = OrbitComponents.createPanel(new HorizontalLayout());
        fixedRangePanel.add(this.fixedRangeField, HorizontalLayout.place(0));
        fixedRangePanel.add(OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud, "m"), HorizontalLayout.place(2));
        this.rangePanel = OrbitComponents.createPanel(new VerticalLayout());
        this.rangeFieldsPanel = OrbitComponents.createPanel(new VerticalLayout());
        // Blank labels act as spacers in the column beside the range options, ahead of the
        // fixed-range field and the slider.
        this.rangeFieldsPanel.add(new JLabel(" "), VerticalLayout.place(0));
        this.rangeFieldsPanel.add(new JLabel(" "), VerticalLayout.place(2));
        this.rangeFieldsPanel.add(fixedRangePanel, VerticalLayout.place(2));
        this.rangeFieldsPanel.add(this.offsetSlider, VerticalLayout.place(4));
        this.wireframeCheck = OrbitComponents.createCheckBox(OrbitComponents.CheckBoxStyle.Hud, Settings.getLanguage("legend.elevation.wireframe.show", "Show"), null, false);
        this.wireframeCheck.addActionListener(this);
        this.colorLabel = OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud, Settings.getLanguage("legend.elevation.color", "Color"));
        this.rangeLabel = OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud, Settings.getLanguage("legend.elevation.range", "Range"));
        this.wireframeLabel = OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud, Settings.getLanguage("legend.elevation.wireframe", "Wireframe"));
        // Five cells per row. rebuildLayout always adds cells in groups of five: label, spacer,
        // control, spacer, extra.
        this.contentPanel = OrbitComponents.createPanel(new TableLayout(5));
        this.editorPanel = OrbitComponents.createPanel(new VerticalLayout(3, 0.0F));
        this.editorPanel.setOpaque(false);
        this.editorPanel.setPreferredSize(new Dimension(290, 150));
        this.editorPanel.setBorder(new EmptyBorder(5, 15, 5, 15));
        this.editorPanel.add(this.contentPanel, VerticalLayout.place(0, true));
        // Lays the panel out without writing a legend. No data set is set yet, so the range row
        // appears with an empty rangePanel because the default type is not one colour.
        this.updateControls(false, true);
    }

    public final JComponent getComponent() {
        return this.editorPanel;
    }

    /**
     * Created on the first call only. Later calls return the same dialog and ignore their
     * arguments, so the component passed the first time is the one shown.
     */
    public final JDialog getDialog(JFrame container, JComponent component) {
        if (this.dialog == null) {
            this.dialog = OrbitComponents.createDialog(OrbitComponents.DialogStyle.Hud, container);
            this.dialog.setTitle(Settings.getLanguage("torvibex.tools.dem.legend", "Legend"));
            this.dialog.getContentPane().add(component);
            this.dialog.pack();
            Components.centerOn(container, this.dialog);
        }
        return this.dialog;
    }

    /**
     * Rebuilds the range option list and the whole content table from the current combo selection
     * and data set. When a dialog exists it is re-packed because the preferred height changes
     * between 60 and 150.
     */
    private void rebuildLayout() {
        this.rangePanel.removeAll();
        if (this.dataSet != null) {
            // Data sets ending in ".ovf" show global and fixed; any other data set shows visible
            // and fixed. A selection of the hidden option is moved to the shown one first, so the
            // group never keeps a selection that cannot be seen.
            if (this.dataSet.getDataSetName().endsWith(".ovf")) {
                if (this.visibleRangeButton.isSelected()) {
                    this.globalRangeButton.setSelected(true);
                }
                rangePanel.add(this.globalRangeButton, VerticalLayout.place(0));
                rangePanel.add(this.fixedRangeButton, VerticalLayout.place(2));
                rangePanel.add(new JLabel(" "), VerticalLayout.place(4));
            } else {
                // Data sets whose name does not end in ".ovf" get no global-range option, so a
                // global selection is moved to visible before the buttons are laid out.
                if (this.globalRangeButton.isSelected()) {
                    this.visibleRangeButton.setSelected(true);
                }
                rangePanel.add(this.visibleRangeButton, VerticalLayout.place(0));
                rangePanel.add(this.fixedRangeButton, VerticalLayout.place(2));
                rangePanel.add(new JLabel(" "), VerticalLayout.place(4));
            }
        }
        this.rangePanel.validate();
        this.rangePanel.repaint();
        this.contentPanel.removeAll();
        this.contentPanel.add(this.colorLabel);
        this.contentPanel.add(new JLabel("  "));
        this.contentPanel.add(this.typeCombo);
        this.contentPanel.add(new JLabel("  "));
        this.contentPanel.add(this.paletteHolder);
        // The range and offset row exists only for the elevation type. A one-colour legend has
        // just the colour and wireframe rows.
        if (!this.isOneColor()) {
            this.contentPanel.add(this.rangeLabel);
            this.contentPanel.add(new JLabel("  "));
            this.contentPanel.add(this.rangePanel);
            this.contentPanel.add(new JLabel("  "));
            this.contentPanel.add(this.rangeFieldsPanel);
        }
        this.contentPanel.add(this.wireframeLabel);
        // Empty labels pad the wireframe row to five cells so the table keeps its column
        // alignment.
        this.contentPanel.add(new JLabel(""));
        this.contentPanel.add(this.wireframeCheck);
        this.contentPanel.add(new JLabel(""));
        this.contentPanel.add(new JLabel(""));
        if (this.isOneColor()) {
            this.editorPanel.setPreferredSize(new Dimension(290, 60));
            if (this.dialog != null) {
                this.dialog.pack();
            }
        } else {
            this.editorPanel.setPreferredSize(new Dimension(290, 150));
            if (this.dialog != null) {
                this.dialog.pack();
            }
        }
        this.contentPanel.validate();
        this.contentPanel.repaint();
    }

    /**
     * The key becomes the parameter prefix and the modifiers become the shared set, and both must
     * be set before any findModifier call. Each read goes through findModifier, so a missing
     * parameter is added to the set with its default value.
     */
    public final void edit(String key, ModifierSet modifiers) {
        this.parameterPrefix = key;
        this.modifiers = modifiers;
        this.updating = true;
        Message.print("ElevationStyleEditor", "Set components of the editor");
        String type = (String) this.findModifier(ElevationStyle._COLOR_TYPE).getDefaultPValue(ElevationStyle._COLOR_TYPE);
        Message.print("ElevationStyleEditor", ElevationStyle._COLOR_TYPE.getName() + " --> " + type);
        // The break leaves only the inner loop. A type that appears in no item's codes leaves the
        // current selection unchanged. For example "Palette" matches the second code of item 0,
        // and "OneColor" selects item 1.
        for (int i = 0; i < this.typeCombo.getItemCount(); ++i) {
            ItemHolder holder = this.typeCombo.getItemAt(i);
            String[] codes = (String[]) holder.getObject();
            for (int j = 0; j < codes.length; ++j) {
                if (type.equals(codes[j])) {
                    this.typeCombo.setSelectedIndex(i);
                    break;
                }
            }
        }
        // An unrecognised palette name keeps the previous colorMode. Both TwoColors and OneColor
        // map to MODE_FIXED.
        if (type.equals("Palette")) {
            String palette = (String) this.findModifier(ElevationStyle._COLOR_PALETTE).getDefaultPValue(ElevationStyle._COLOR_PALETTE);
            Message.print("ElevationStyleEditor", ElevationStyle._COLOR_PALETTE.getName() + " --> " + palette);
            if (palette.equals("BASIC")) {
                this.colorMode = MODE_BASIC;
            } else if (palette.equals("ALTITUDE")) {
                this.colorMode = MODE_ALTITUDE;
            } else if (palette.equals("ORBIT")) {
                this.colorMode = MODE_ORBIT;
            } else if (palette.equals("SOFT")) {
                this.colorMode = MODE_SOFT;
            } else if (palette.equals("GREY")) {
                this.colorMode = MODE_GREY;
            }
        } else {
            this.colorMode = MODE_FIXED;
        }
        Color color1 = (Color) this.findModifier(ElevationStyle._COLOR1).getDefaultPValue(ElevationStyle._COLOR1);
        Message.print("ElevationStyleEditor", ElevationStyle._COLOR1.getName() + " --> " + color1);
        this.color1Button.setColor(color1);
        Color color2 = (Color) this.findModifier(ElevationStyle._COLOR2).getDefaultPValue(ElevationStyle._COLOR2);
        Message.print("ElevationStyleEditor", ElevationStyle._COLOR2.getName() + " --> " + color2);
        this.color2Button.setColor(color2);
        double offset = (Double) this.findModifier(ElevationStyle._COLOR_FIXED_OFFSET).getDefaultPValue(ElevationStyle._COLOR_FIXED_OFFSET);
        Message.print("ElevationStyleEditor", ElevationStyle._COLOR_FIXED_OFFSET.getName() + " --> " + offset);
        // A stored offset of 0.25 becomes 25, and the cast truncates, so 0.257 also becomes 25.
        // stateChanged does not check updating, so if the value changes here the slider listener
        // writes the offset and the legend at once.
        this.offsetSlider.setValue((int) (offset * 100.0));
        double fixedRange = (Double) this.findModifier(ElevationStyle._COLOR_FIXED_RANGE).getDefaultPValue(ElevationStyle._COLOR_FIXED_RANGE);
        // A fixed range of 0 means no fixed range, so global is chosen here. rebuildLayout later
        // changes that to visible for data sets not ending in ".ovf", so global and visible are
        // not told apart in storage.
        if (fixedRange == 0.) {
            this.globalRangeButton.setSelected(true);
        } else {
            this.fixedRangeButton.setSelected(true);
        }
        Message.print("ElevationStyleEditor", ElevationStyle._COLOR_FIXED_RANGE.getName() + " --> " + fixedRange);
        // String concatenation writes the double as Java prints it, so 10 appears as "10.0".
        this.fixedRangeField.setText("" + fixedRange);
        int wiredframe = (Integer) this.findModifier(ElevationStyle._WIREFRAME).getDefaultPValue(ElevationStyle._WIREFRAME);
        Message.print("ElevationStyleEditor", ElevationStyle._WIREFRAME.getName() + " --> " + wiredframe);
        if (wiredframe == 0) {
            this.wireframeCheck.setSelected(false);
        } else {
            this.wireframeCheck.setSelected(true);
        }
        // Events are enabled again before the write-back. The calls below store each control's
        // value and write the legend: once from setColorMode and once from each of the five update
        // calls.
        this.updating = false;
        this.updateControls(false, true);
        this.setColorMode(this.colorMode);
        this.updateColor1(true);
        this.updateColor2(true);
        this.updateFixedRange(true);
        this.updateFixedOffset(true);
        this.updateWireframe(true);
    }

    /**
     * Edits the first setup of the data set's legend under the "Elevation." prefix. dataSet is
     * assigned before the legend is read, so it stays set even when the lookup fails and the error
     * is only logged.
     */
    public final void edit(I_DataSet dataSet) {
        try {
            this.dataSet = dataSet;
            Legend legend = dataSet.getLegend();
            LegendSetup setup = legend.get(0);
            this.edit("Elevation.", setup.getModifierSet());
        } catch (Exception e) {
            Message.printError("ElevationStyleEditor", e, "Error while editing legend");
        }
    }

    /**
     * Finds the modifier named prefix plus parameter name. When there is none, it creates one with
     * the parameter's default value and adds it to the shared set, so later lookups find the same
     * modifier.
     */
    private Modifier findModifier(ParameterDescription description) {
        Modifier modif = this.modifiers.find(this.parameterPrefix + description.getName(), null);
        if (modif == null) {
            modif = Modifier.create(description.addPrefix(this.parameterPrefix), description.getDefaultValue());
            this.modifiers.add(modif);
        }
        return modif;
    }

    /**
     * Changes only the in-memory modifier. Nothing reaches the data set until writeLegend runs.
     */
    private void setParameter(ParameterDescription description, Object value) {
        Modifier modif = this.findModifier(description);
        modif.setDefaultValue(description, value);
    }

    /**
     * Builds a new legend with a single setup of id 1 that wraps the shared modifier set. It
     * writes that legend to a file named after the data set with the "olg" extension and then
     * attaches it to the data set. It skips all of this when no data set is set or the data set is
     * closed. The render call sits outside the try, so the view is refreshed even when writing
     * fails.
     */
    private void writeLegend(boolean refreshView) {
        try {
            if (this.dataSet != null && !this.dataSet.isClosed()) {
                Legend legend = Legend.create();
                LegendSetup setup = new LegendSetup(1L, new ElevationRenderer(), this.modifiers);
                legend.add(setup);
                Message.print("ElevationStyleEditor", "Write elevation-legend");
                String legendFile = Files.replaceExtension(this.dataSet.getDataSetName(), "olg");
                LegendStore.writeLegend(legendFile, "Elevation Legend", legend, false);
                this.dataSet.setLegend(legend);
            }
        } catch (Exception e) {
            Message.printError("ElevationStyleEditor", e, "Error while create a legend");
        }
        this.viewer.getViewComponent().render(true);
    }

    /**
     * True only when the selected item's codes contain "OneColor", compared without regard to
     * case; with the two items built in the constructor, that is the "Fixed" item.
     */
    private boolean isOneColor() {
        ItemHolder holder = (ItemHolder) this.typeCombo.getSelectedItem();
        String[] codes = (String[]) holder.getObject();
        for (int i = 0; i < codes.length; ++i) {
            if (codes[i].equalsIgnoreCase("OneColor")) {
                return true;
            }
        }
        return false;
    }

    private void updateControls(boolean refreshLegend, boolean refreshPropertiesPanel) {
        if (refreshLegend) {
            this.writeLegend(true);
        }
        // The local flag ends up true when the selection is not one colour. The second colour
        // button and the palette arrow are shown only in that case, while the first colour button
        // is always shown.
        boolean oneColor = true;
        if (this.isOneColor()) {
            oneColor = false;
        }
        this.color1Button.getComponent().setEnabled(true);
        this.color1Button.getComponent().setVisible(true);
        this.color2Button.getComponent().setEnabled(oneColor);
        this.color2Button.getComponent().setVisible(oneColor);
        this.arrowButton.setEnabled(oneColor);
        this.arrowButton.setVisible(oneColor);
        this.rebuildLayout();
    }

    /**
     * Puts the preview for the mode into paletteHolder and stores the matching colour-type and
     * palette parameters, then writes the legend. MODE_FIXED stores OneColor or TwoColors
     * depending on the combo, together with both button colours. An unknown mode shows only the
     * arrow and stores nothing.
     */
    private void setColorMode(int colorMode) {
        this.colorMode = colorMode;
        this.paletteHolder.removeAll();
        if (colorMode == MODE_FIXED) {
            this.paletteHolder.add(this.colorButtonsPanel, HorizontalLayout.place(0, true));
            this.paletteHolder.add(this.arrowButton, HorizontalLayout.place(2, true));
            if (this.isOneColor()) {
                setParameter(ElevationStyle._COLOR_TYPE, "OneColor");
                setParameter(ElevationStyle._COLOR1, this.color1Button.getColor());
                setParameter(ElevationStyle._COLOR2, this.color2Button.getColor());
            } else {
                setParameter(ElevationStyle._COLOR_TYPE, "TwoColors");
                setParameter(ElevationStyle._COLOR1, this.color1Button.getColor());
                setParameter(ElevationStyle._COLOR2, this.color2Button.getColor());
            }
        } else if (colorMode == MODE_BASIC) {
            this.paletteHolder.add(this.basicGradient, HorizontalLayout.place(0, true));
            this.paletteHolder.add(this.arrowButton, HorizontalLayout.place(2, true));
            setParameter(ElevationStyle._COLOR_TYPE, "Palette");
            setParameter(ElevationStyle._COLOR_PALETTE, "BASIC");
        } else if (colorMode == MODE_ALTITUDE) {
            this.paletteHolder.add(this.altitudeGradient, HorizontalLayout.place(0, true));
            this.paletteHolder.add(this.arrowButton, HorizontalLayout.place(2, true));
            setParameter(ElevationStyle._COLOR_TYPE, "Palette");
            setParameter(ElevationStyle._COLOR_PALETTE, "ALTITUDE");
        } else if (colorMode == MODE_ORBIT) {
            this.paletteHolder.add(this.orbitGradient, HorizontalLayout.place(0, true));
            this.paletteHolder.add(this.arrowButton, HorizontalLayout.place(2, true));
            setParameter(ElevationStyle._COLOR_TYPE, "Palette");
            setParameter(ElevationStyle._COLOR_PALETTE, "ORBIT");
        } else if (colorMode == MODE_SOFT) {
            this.paletteHolder.add(this.softGradient, HorizontalLayout.place(0, true));
            this.paletteHolder.add(this.arrowButton, HorizontalLayout.place(2, true));
            setParameter(ElevationStyle._COLOR_TYPE, "Palette");
            setParameter(ElevationStyle._COLOR_PALETTE, "SOFT");
        } else if (colorMode == MODE_GREY) {
            this.paletteHolder.add(this.greyGradient, HorizontalLayout.place(0, true));
            this.paletteHolder.add(this.arrowButton, HorizontalLayout.place(2, true));
            setParameter(ElevationStyle._COLOR_TYPE, "Palette");
            setParameter(ElevationStyle._COLOR_PALETTE, "GREY");
        } else {
            this.paletteHolder.add(this.arrowButton, HorizontalLayout.place(0, true));
        }
        this.paletteHolder.revalidate();
        this.paletteHolder.repaint();
        this.writeLegend(true);
    }

    /**
     * Whichever option is selected, updateFixedRange decides the stored value itself: the field's
     * number when fixed is selected, and 0 otherwise.
     */
    private void onRangeChanged(boolean writeModifier) {
        if (this.globalRangeButton.isSelected()) {
            this.updateFixedRange(true);
        } else if (this.visibleRangeButton.isSelected()) {
            this.updateFixedRange(true);
        } else if (this.fixedRangeButton.isSelected()) {
            this.updateFixedRange(true);
        }
    }

    private void updateColor1(boolean writeModifier) {
        Color color = this.color1Button.getColor();
        setParameter(ElevationStyle._COLOR1, color);
        if (writeModifier) {
            writeLegend(true);
        }
    }

    private void updateColor2(boolean writeModifier) {
        Color color = this.color2Button.getColor();
        setParameter(ElevationStyle._COLOR2, color);
        if (writeModifier) {
            writeLegend(true);
        }
    }

    private void updateFixedRange(boolean writeModifier) {
        // Unparseable text falls back to the default of 0.0 given here. A value of 0 is also
        // stored whenever fixed is not selected, for example global with the text "10" still
        // stores 0.
        double value = Numbers.getDouble(this.fixedRangeField.getText(), 0.0);
        if (!this.fixedRangeButton.isSelected()) {
            value = 0.0;
        }
        setParameter(ElevationStyle._COLOR_FIXED_RANGE, value);
        if (writeModifier) {
            writeLegend(true);
        }
    }

    private void updateFixedOffset(boolean writeModifier) {
        // The integer slider value becomes a fraction, so 37 is stored as 0.37.
        double value = this.offsetSlider.getValue() / 100.0;
        setParameter(ElevationStyle._COLOR_FIXED_OFFSET, value);
        if (writeModifier) {
            writeLegend(true);
        }
    }

    private void updateWireframe(boolean writeModifier) {
        // The wireframe flag is stored as the integer 1 or 0, which matches how edit reads it
        // back.
        Integer value = this.wireframeCheck.isSelected() ? 1 : 0;
        setParameter(ElevationStyle._WIREFRAME, value);
        if (writeModifier) {
            writeLegend(true);
        }
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        if (this.updating) {
            return;
        }

        // updateControls writes the legend and rebuilds the layout first, then the colour
        // parameters are stored. After switching from Fixed back to Elevation, colorMode is still
        // MODE_FIXED, so the legend comes back as TwoColors rather than as the palette used
        // before.
        if (event.getSource() == this.typeCombo) {
            this.updateControls(true, true);

            if (this.isOneColor()) {
                this.setColorMode(MODE_FIXED);
            } else {
                this.setColorMode(this.colorMode);
            }
        }

        if (event.getSource() == this.arrowButton) {
            // Shows the popup 60 pixels left of and 22 pixels below the arrow button's origin.
            this.palettePopup.show(this.arrowButton, -60, 22);
        }

        if (event.getSource() == this.globalRangeButton) {
            this.onRangeChanged(true);
        }

        if (event.getSource() == this.visibleRangeButton) {
            this.onRangeChanged(true);
        }

        if (event.getSource() == this.fixedRangeButton) {
            this.onRangeChanged(true);
        }

        if (event.getSource() == this.fixedRangeField) {
            this.updateFixedRange(true);
        }

        if (event.getSource() == this.twoColorItem) {
            this.setColorMode(MODE_FIXED);
        }

        if (event.getSource() == this.basicItem) {
            this.setColorMode(MODE_BASIC);
        }

        if (event.getSource() == this.altitudeItem) {
            this.setColorMode(MODE_ALTITUDE);
        }

        if (event.getSource() == this.orbitItem) {
            this.setColorMode(MODE_ORBIT);
        }

        if (event.getSource() == this.softItem) {
            this.setColorMode(MODE_SOFT);
        }

        if (event.getSource() == this.greyItem) {
            this.setColorMode(MODE_GREY);
        }

        if (event.getSource() == this.wireframeCheck) {
            this.updateWireframe(true);
        }
    }

    /**
     * Callback from either OColorButton. The new colour is read back from the button itself rather
     * than from the argument.
     */
    public final void colorChanged(OColorButton button, Color color) {
        if (button == this.color1Button) {
            this.updateColor1(true);
        }
        if (button == this.color2Button) {
            this.updateColor2(true);
        }
    }

    @Override
    public final void stateChanged(ChangeEvent event) {
        if (event.getSource() == this.offsetSlider) {
            this.updateFixedOffset(true);
        }
    }

    /**
     * Color modes: two colors or one of the palettes
     */
    
    private static final int MODE_FIXED = 0;
    /**
     * The numbering follows the popup's item order, but the code compares the modes only for
     * equality.
     */
    private static final int MODE_BASIC = 1;
    private static final int MODE_ALTITUDE = 2;
    private static final int MODE_ORBIT = 3;
    private static final int MODE_SOFT = 4;
    private static final int MODE_GREY = 5;

}
