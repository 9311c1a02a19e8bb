package com.torvibex.app.ext.kerneldensity;

import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.component.ONumericTextField;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.WizardStyle;

import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Second step: the settings of the kernel density. The bandwidth is the radius of the kernel
 * around each point and the cell size the size of a raster cell, both in units of the source
 * dataset; the number of classes divides the densities for the legend. The step is open once a
 * source is chosen, and completed while all three are positive.
 */
public class SettingStep implements I_WizardStep, DocumentListener {

    private final String userName = Settings.getLanguage("kerneldensity.wizard.step2.username", "Setting");
    private final String description = Settings.getLanguage("kerneldensity.wizard.step2.description", "Settings of the kernel density");

    private final I_Wizard wizard;
    private final ArrayList<Listener> listeners = new ArrayList<Listener>();

    private JPanel component;
    private ONumericTextField bandwidthField;
    private ONumericTextField cellSizeField;
    private ONumericTextField classCountField;
    private boolean enabled;
    private boolean completed;

    /**
     * Create the step.
     *
     * @param wizard the wizard of the step
     */
    public SettingStep(I_Wizard wizard) {
        this.wizard = wizard;
    }

    /**
     * Add a listener told when the settings become valid or invalid.
     *
     * @param listener the listener
     */
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Open or close the step, as the source is chosen or not.
     *
     * @param sourceSet true when the source is chosen
     */
    public void setSource(boolean sourceSet) {
        enabled = sourceSet;
        updateState();
    }

    /**
     * @return the radius of the kernel, in dataset units
     */
    public double getBandwidth() {
        getComponent();
        return bandwidthField.getDouble();
    }

    /**
     * @return the size of a raster cell, in dataset units
     */
    public double getCellSize() {
        getComponent();
        return cellSizeField.getDouble();
    }

    /**
     * @return the number of classes of the legend
     */
    public int getClassCount() {
        getComponent();
        return (int) Math.round(classCountField.getDouble());
    }

    /** Completed while the step is open and the three values are positive; the listeners are told. */
    private void updateState() {
        getComponent();
        completed = enabled && (bandwidthField.getDouble() > 0.0) && (cellSizeField.getDouble() > 0.0) && (getClassCount() > 0);
        for (Listener listener : listeners) {
            listener.settingSet(completed);
        }
        wizard.getEventManager().fireStepStatesChange();
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        updateState();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        updateState();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        updateState();
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public JComponent getComponent() {
        if (component == null) {
            component = WizardStyle.getPanel();
            WizardStyle.setOuterBorder(component);
            WizardStyle.stepTitle(component, description);
            bandwidthField = new ONumericTextField(100.0, 9, 3);
            cellSizeField = new ONumericTextField(10.0, 9, 3);
            classCountField = new ONumericTextField(5.0, 3, 0);
            WizardStyle.subTitle(component, Settings.getLanguage("kerneldensity.wizard.step2.bandwidth", "Bandwidth (search radius)"));
            WizardStyle.component(component, bandwidthField);
            WizardStyle.subTitle(component, Settings.getLanguage("kerneldensity.wizard.step2.cellsize", "Cell size"));
            WizardStyle.component(component, cellSizeField);
            WizardStyle.subTitle(component, Settings.getLanguage("kerneldensity.wizard.step2.classes", "Number of classes"));
            WizardStyle.component(component, classCountField);
            /* Listened to once all fields exist. */
            bandwidthField.getDocument().addDocumentListener(this);
            cellSizeField.getDocument().addDocumentListener(this);
            classCountField.getDocument().addDocumentListener(this);
        }
        return component;
    }

    @Override
    public JComponent getHelpComponent() {
        return null;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isCompleted() {
        return completed;
    }

    @Override
    public void activatedStep() {
        updateState();
    }

    /**
     * Listener of the settings.
     */
    public interface Listener {

        /**
         * The settings became valid or invalid.
         *
         * @param set true when the settings are valid
         */
        void settingSet(boolean set);
    }
}
