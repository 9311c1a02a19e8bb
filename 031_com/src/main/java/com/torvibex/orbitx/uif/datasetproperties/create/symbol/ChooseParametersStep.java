package com.torvibex.orbitx.uif.datasetproperties.create.symbol;

import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * The second step of the symbol wizard: which attributes choose, turn and size the symbols.
 * Either the attributes Name, Orientation and Size are made in an attribute set (automatic
 * mode), or existing attributes are chosen; and the units of the size and orientation.
 */
public final class ChooseParametersStep extends AbstractWizardStep implements ActionListener {

    /** The mode making the symbol attributes automatically */
    static final int MODE_AUTOMATIC = 10;
    /** The mode using attributes chosen by the user */
    static final int MODE_CHOSEN = 20;

    private static final String[] SIZE_TYPES = { "UNSCALED", "SCALED" };
    private static final String[] SIZE_UNITS = { "POINT", "MM", "METER", "SYSTEM" };
    private static final String[] ORIENTATION_UNITS = { "DEG", "RAD", "GON" };

    private final JRadioButton automaticRadio;
    private final JRadioButton chosenRadio;
    private final JComboBox<ItemHolder> attributeSetCombo;
    private final JComboBox<ItemHolder> choiceCombo;
    private final JComboBox<ItemHolder> orientationCombo;
    private final JComboBox<ItemHolder> sizeCombo;
    private final JComboBox<String> sizeTypeCombo;
    private final JComboBox<String> sizeUnitCombo;
    private final JComboBox<String> orientationUnitCombo;

    /**
     * @param wizard the symbol wizard
     */
    public ChooseParametersStep(I_Wizard wizard) {
        super(wizard, Settings.getLanguage("uif.symbolwizard.parameters.username", "Attributes"),
                Settings.getLanguage("uif.symbolwizard.parameters.description",
                        "Choose the attributes giving the name, orientation and size of the symbols."));
        automaticRadio = OrbitComponents.createRadioButton(Settings.getLanguage("uif.symbolwizard.parameters.automatic",
                "Create the attributes Name, Orientation and Size in"), true);
        chosenRadio = OrbitComponents.createRadioButton(Settings.getLanguage("uif.symbolwizard.parameters.chosen",
                "Use existing attributes"), false);
        ButtonGroup group = new ButtonGroup();
        group.add(automaticRadio);
        group.add(chosenRadio);
        automaticRadio.addActionListener(this);
        chosenRadio.addActionListener(this);
        attributeSetCombo = OrbitComponents.createComboBox(new ItemHolder[0]);
        choiceCombo = OrbitComponents.createComboBox(new ItemHolder[0]);
        orientationCombo = OrbitComponents.createComboBox(new ItemHolder[0]);
        sizeCombo = OrbitComponents.createComboBox(new ItemHolder[0]);
        sizeTypeCombo = OrbitComponents.createComboBox(SIZE_TYPES);
        sizeUnitCombo = OrbitComponents.createComboBox(SIZE_UNITS);
        orientationUnitCombo = OrbitComponents.createComboBox(ORIENTATION_UNITS);

        JPanel panel = generateBasicComponent();
        WizardStyle.text(panel, getDescription(), 8);
        JPanel fields = OrbitComponents.createPanel(new TableLayout(2));
        fields.add(automaticRadio);
        fields.add(attributeSetCombo);
        fields.add(chosenRadio);
        fields.add(OrbitComponents.createLabel(""));
        addRow(fields, "name", "Symbol name", choiceCombo);
        addRow(fields, "orientation", "Orientation", orientationCombo);
        addRow(fields, "size", "Size", sizeCombo);
        addRow(fields, "sizetype", "Size type", sizeTypeCombo);
        addRow(fields, "sizeunit", "Size unit", sizeUnitCombo);
        addRow(fields, "orientationunit", "Orientation unit", orientationUnitCombo);
        WizardStyle.component(panel, fields);
        setComponent(panel);
        updateFields();
    }

    private static void addRow(JPanel fields, String key, String text, JComboBox<?> combo) {
        fields.add(OrbitComponents.createLabel(Settings.getLanguage("uif.symbolwizard.parameters." + key, text) + " : "));
        fields.add(combo);
    }

    /**
     * Offer the attribute sets and attributes of a model. In automatic mode the set may also be a
     * new one (no choice).
     */
    public void setModel(I_DataSet dataSet, ModelDefinition model) {
        attributeSetCombo.removeAllItems();
        choiceCombo.removeAllItems();
        orientationCombo.removeAllItems();
        sizeCombo.removeAllItems();
        String none = Settings.getLanguage("uif.symbolwizard.parameters.none", "(none)");
        attributeSetCombo.addItem(new ItemHolder(null, Settings.getLanguage("uif.symbolwizard.parameters.newset", "a new attribute set")));
        choiceCombo.addItem(new ItemHolder(null, none));
        orientationCombo.addItem(new ItemHolder(null, none));
        sizeCombo.addItem(new ItemHolder(null, none));
        if (model != null) {
            for (int s = 0; s < model.getAttributeSetCount(); s++) {
                AttributeSetDefinition set = model.getAttributeSet(s);
                attributeSetCombo.addItem(new ItemHolder(set, set.getName()));
                for (int a = 0; a < set.size(); a++) {
                    AttributeDefinition attribute = set.get(a);
                    Object[] choice = { set, attribute };
                    String title = set.getName() + " / " + attribute.getName();
                    if (attribute.getType() == 8) {
                        choiceCombo.addItem(new ItemHolder(choice, title));
                    } else if (attribute.getType() != 1) {
                        orientationCombo.addItem(new ItemHolder(choice, title));
                        sizeCombo.addItem(new ItemHolder(choice, title));
                    }
                }
            }
        }
        setCompleted(model != null);
    }

    private void updateFields() {
        boolean automatic = automaticRadio.isSelected();
        attributeSetCombo.setEnabled(automatic);
        choiceCombo.setEnabled(!automatic);
        orientationCombo.setEnabled(!automatic);
        sizeCombo.setEnabled(!automatic);
    }

    /** Get the mode: automatic (10) or chosen attributes (20). */
    public int getMode() {
        return automaticRadio.isSelected() ? MODE_AUTOMATIC : MODE_CHOSEN;
    }

    /** Get the attribute set the symbol attributes are made in (null for a new one). */
    public AttributeSetDefinition getAttributeSetDefinition() {
        ItemHolder holder = (ItemHolder) attributeSetCombo.getSelectedItem();
        return (holder == null) ? null : (AttributeSetDefinition) holder.getObject();
    }

    /** Get the attribute giving the symbol name, as {set, attribute} (null for none). */
    public Object[] getChoiceAttribute() {
        return getChoice(choiceCombo);
    }

    /** Get the attribute giving the orientation, as {set, attribute} (null for none). */
    public Object[] getOrientationAttribute() {
        return getChoice(orientationCombo);
    }

    /** Get the attribute giving the size, as {set, attribute} (null for none). */
    public Object[] getSizeAttribute() {
        return getChoice(sizeCombo);
    }

    private static Object[] getChoice(JComboBox<ItemHolder> combo) {
        ItemHolder holder = (ItemHolder) combo.getSelectedItem();
        return (holder == null) ? null : (Object[]) holder.getObject();
    }

    /** Get the value type of the size, such as "UNSCALED". */
    public String getSizeType() {
        return (String) sizeTypeCombo.getSelectedItem();
    }

    /** Get the unit of the size, such as "POINT". */
    public String getSizeUnit() {
        return (String) sizeUnitCombo.getSelectedItem();
    }

    /** Get the unit of the orientation, such as "DEG". */
    public String getOrientationUnit() {
        return (String) orientationUnitCombo.getSelectedItem();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        updateFields();
    }

}
