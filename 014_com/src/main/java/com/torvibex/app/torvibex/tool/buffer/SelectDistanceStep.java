package com.torvibex.app.torvibex.tool.buffer;

import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.ONumericTextField;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Buffer wizard step choosing the buffer distance: a fixed distance (distance type 1) or a
 * numeric attribute of the source objects (distance type 2, only when their model is known), the
 * number of rings and whether the buffers are merged.
 */
public class SelectDistanceStep extends AbstractWizardStep implements ActionListener {

    /** A fixed distance. */
    public static final int DISTANCE_FIXED = 1;
    /** A distance read from an attribute. */
    public static final int DISTANCE_ATTRIBUTE = 2;

    /**
     * Told about the choices of the step.
     */
    public interface Listener {

        /**
         * @param distance the distance type (DISTANCE_FIXED or DISTANCE_ATTRIBUTE)
         */
        void distanceSet(int distance);

        /**
         * @param multi true when several rings are made
         */
        void multipleRingsSet(boolean multi);

        /**
         * @param bool true when the buffers are merged into one area
         */
        void mergeSet(boolean bool);
    }

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private final JRadioButton fixedRadio;
    private final JRadioButton attributeRadio;
    private final ONumericTextField distanceField;
    private final AttributeSelectionComboBoxModel attributeModel;
    private final JComboBox attributeBox;
    private final JCheckBox ringsCheckBox;
    private final ONumericTextField ringCountField;
    private final JCheckBox mergeCheckBox;
    private boolean hasModel = false;

    /**
     * @param wizard the buffer wizard
     */
    public SelectDistanceStep(I_Wizard wizard) {
        super(wizard, Settings.getLanguage("uif.bufferwizard.distance.username", "Distance"),
                Settings.getLanguage("uif.bufferwizard.distance.title", "Select the buffer distance"));

        fixedRadio = OrbitComponents.createRadioButton(Settings.getLanguage("uif.bufferwizard.distance.fixed", "Fixed distance"));
        attributeRadio = OrbitComponents.createRadioButton(Settings.getLanguage("uif.bufferwizard.distance.attribute",
                "Distance from attribute"));
        ButtonGroup group = new ButtonGroup();
        group.add(fixedRadio);
        group.add(attributeRadio);
        fixedRadio.setSelected(true);

        distanceField = OrbitComponents.createNumericTextField(1D, 5, 8);
        attributeModel = new AttributeSelectionComboBoxModel();
        // Boolean and text attributes cannot hold a distance.
        attributeModel.addBlackListTypes(new int[]{1, 8});
        attributeBox = OrbitComponents.createComboBox(attributeModel);
        ringsCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("uif.bufferwizard.distance.rings", "Multiple rings"));
        ringCountField = OrbitComponents.createNumericTextField(2D, 3, 0);
        mergeCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("uif.bufferwizard.distance.merge", "Dissolve objects"));

        fixedRadio.addActionListener(this);
        attributeRadio.addActionListener(this);
        attributeBox.addActionListener(this);
        ringsCheckBox.addActionListener(this);
        mergeCheckBox.addActionListener(this);
        KeyAdapter keys = new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                checkCompleted();
            }
        };
        distanceField.addKeyListener(keys);
        ringCountField.addKeyListener(keys);

        JPanel ringPanel = OrbitComponents.createPanel(new HorizontalLayout());
        ringPanel.add(ringsCheckBox, HorizontalLayout.place(0));
        ringPanel.add(ringCountField, HorizontalLayout.place(5));

        JPanel choices = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
        choices.add(fixedRadio, VerticalLayout.place(0));
        choices.add(distanceField, VerticalLayout.place(2));
        choices.add(attributeRadio, VerticalLayout.place(10));
        choices.add(attributeBox, VerticalLayout.place(2));
        choices.add(ringPanel, VerticalLayout.place(10));
        choices.add(mergeCheckBox, VerticalLayout.place(5));

        JPanel panel = generateBasicComponent();
        WizardStyle.text(panel, Settings.getLanguage("uif.bufferwizard.distance.description",
                "Choose the distance of the buffer around each object."), 5);
        WizardStyle.component(panel, choices);
        setComponent(panel);
        updateEnabled();
        checkCompleted();
    }

    /**
     * @param listener told about the choices of the step
     */
    public void addListener(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    /**
     * Tell the step which objects are buffered.
     * @param source the source of the buffer wizard
     * @param modelDefinition the model of the source objects (null when unknown)
     * @param hasModel true when the source objects share a known model, so an attribute can
     *            give the distance
     */
    public void setSource(int source, ModelDefinition modelDefinition, boolean hasModel) {
        this.hasModel = hasModel && modelDefinition != null;
        if (this.hasModel) {
            attributeModel.setModel(modelDefinition);
        }
        else {
            attributeModel.clear();
            fixedRadio.setSelected(true);
        }
        updateEnabled();
        checkCompleted();
    }

    @Override
    public void activatedStep() {
        super.activatedStep();
        fireDistance();
        for (Listener listener : listeners) {
            listener.multipleRingsSet(ringsCheckBox.isSelected());
            listener.mergeSet(mergeCheckBox.isSelected());
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        updateEnabled();
        if (e.getSource() == fixedRadio || e.getSource() == attributeRadio) {
            fireDistance();
        }
        else if (e.getSource() == ringsCheckBox) {
            for (Listener listener : listeners) {
                listener.multipleRingsSet(ringsCheckBox.isSelected());
            }
        }
        else if (e.getSource() == mergeCheckBox) {
            for (Listener listener : listeners) {
                listener.mergeSet(mergeCheckBox.isSelected());
            }
        }
        checkCompleted();
    }

    /**
     * @return the number of rings (1 without multiple rings)
     */
    public int getNumberOfRings() {
        if (!ringsCheckBox.isSelected()) {
            return 1;
        }
        return Math.max(1, ringCountField.getInteger());
    }

    /**
     * @return true when the buffers are merged into one area
     */
    public boolean getMergeObjects() {
        return mergeCheckBox.isSelected();
    }

    /**
     * @return the fixed distance
     */
    public double getSelectedFixedDistance() {
        return distanceField.getDouble();
    }

    /**
     * @return the model whose attribute gives the distance, or null
     */
    public ModelDefinition getSelectedModelDefinition() {
        return attributeModel.getModelDefinition();
    }

    /**
     * @return the attribute set of the distance attribute, or null
     */
    public AttributeSetDefinition getSelectedAttributeSetDefinition() {
        Object[] selected = getSelectedAttribute();
        return selected == null ? null : (AttributeSetDefinition) selected[0];
    }

    /**
     * @return the distance attribute, or null
     */
    public AttributeDefinition getSelectedAttributeDefinition() {
        Object[] selected = getSelectedAttribute();
        return selected == null ? null : (AttributeDefinition) selected[1];
    }

    /** The {set, attribute} pair of the chosen attribute, or null. */
    private Object[] getSelectedAttribute() {
        Object item = attributeModel.getSelectedItem();
        return item instanceof ItemHolder ? (Object[]) ((ItemHolder) item).getObject() : null;
    }

    /** Announce the distance type. */
    private void fireDistance() {
        int type = attributeRadio.isSelected() ? DISTANCE_ATTRIBUTE : DISTANCE_FIXED;
        for (Listener listener : listeners) {
            listener.distanceSet(type);
        }
    }

    /** Enable the inputs of the chosen options. */
    private void updateEnabled() {
        attributeRadio.setEnabled(hasModel);
        distanceField.setEnabled(fixedRadio.isSelected());
        attributeBox.setEnabled(attributeRadio.isSelected());
        ringCountField.setEnabled(ringsCheckBox.isSelected());
    }

    /** Complete with a positive distance or a chosen attribute, and a positive ring count. */
    private void checkCompleted() {
        boolean complete = fixedRadio.isSelected() ? distanceField.getDouble() > 0 : getSelectedAttribute() != null;
        if (ringsCheckBox.isSelected() && ringCountField.getInteger() < 1) {
            complete = false;
        }
        setCompleted(complete);
    }
}
