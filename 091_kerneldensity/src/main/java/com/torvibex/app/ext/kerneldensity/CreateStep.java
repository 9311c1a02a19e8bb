package com.torvibex.app.ext.kerneldensity;

import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.tool.Files;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Last step: the raster file the kernel density is written to, and the button that makes it.
 * The target proposed is the source dataset's file with "kde_" before its name, as a raster
 * ("omi"). The step is open once the colors are chosen and completed when the density is made.
 */
public class CreateStep implements I_WizardStep, ActionListener {

    private final String userName = Settings.getLanguage("kerneldensity.wizard.step4.username", "Create");
    private final String description = Settings.getLanguage("kerneldensity.wizard.step4.description", "Create the kernel density");

    private final I_Wizard wizard;
    private final SourceStep sourceStep;
    private final ArrayList<Listener> listeners = new ArrayList<Listener>();

    private JPanel component;
    private JTextField targetField;
    private JButton createButton;
    private JLabel statusLabel;
    private boolean enabled;
    private boolean kernelMade;

    /**
     * Create the step.
     *
     * @param wizard     the wizard of the step
     * @param sourceStep the step holding the source, whose file names the proposed target
     */
    public CreateStep(I_Wizard wizard, SourceStep sourceStep) {
        this.wizard = wizard;
        this.sourceStep = sourceStep;
    }

    /**
     * Add a listener told when the user asks for the density.
     *
     * @param listener the listener
     */
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Open or close the step, as the colors are chosen or not.
     *
     * @param showSet true when the colors are chosen
     */
    public void setShow(boolean showSet) {
        enabled = showSet;
        if (!showSet) {
            kernelMade = false;
        }
        wizard.getEventManager().fireStepStatesChange();
    }

    /**
     * Record whether the density of the current settings was made; a made density completes the
     * step and lets the wizard finish.
     *
     * @param made true when the density was made
     */
    public void setKernelMade(boolean made) {
        kernelMade = made;
        if (statusLabel != null) {
            statusLabel.setText(made ? Settings.getLanguage("kerneldensity.wizard.step4.made", "The kernel density is made.") : "");
        }
        wizard.getEventManager().fireCanFinish(made);
        wizard.getEventManager().fireStepStatesChange();
    }

    /**
     * @return true when the density was made
     */
    public boolean isKernelMade() {
        return kernelMade;
    }

    /**
     * @return the raster file to write
     */
    public String getTarget() {
        getComponent();
        return targetField.getText().trim();
    }

    /**
     * The proposed target: the source's file with "kde_" before its name and the "omi" extension,
     * or an empty text when the source is no file.
     */
    private String proposeTarget() {
        I_DataSet dataSet = sourceStep.getDataSet();
        if (dataSet == null) {
            return "";
        }
        File source = new File(dataSet.getDataSetName());
        if (source.getParentFile() == null) {
            return "";
        }
        String[] split = Files.split3(Files.replaceExtension(source.getPath(), "omi"));
        return split[0] + "kde_" + split[1] + split[2];
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == createButton) {
            for (Listener listener : listeners) {
                listener.createRequested();
            }
        }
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
            targetField = OrbitComponents.createTextField(30);
            createButton = OrbitComponents.createButton(Settings.getLanguage("kerneldensity.wizard.step4.create", "Create"));
            createButton.addActionListener(this);
            statusLabel = OrbitComponents.createLabel("");
            WizardStyle.subTitle(component, Settings.getLanguage("kerneldensity.wizard.step4.target", "Target raster"));
            WizardStyle.component(component, targetField);
            WizardStyle.component(component, createButton);
            WizardStyle.component(component, statusLabel);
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
        return kernelMade;
    }

    /** A target is proposed when the field is empty. */
    @Override
    public void activatedStep() {
        getComponent();
        if (targetField.getText().trim().length() == 0) {
            targetField.setText(proposeTarget());
        }
    }

    /**
     * Listener of the create button.
     */
    public interface Listener {

        /**
         * The user asks for the kernel density.
         */
        void createRequested();
    }
}
