package com.torvibex.tool.wizard2;

import javax.swing.JComponent;

/**
 * General interface for a step of a wizard <br>
 */
public interface I_WizardStep {

    /**
     * Return the name of the step (is used for display to the user) <br>
     * @return Name of the step
     */
    public String getUserName();

    /**
     * Return the description of the step (used as its title) <br>
     * @return Description of the step
     */
    public String getDescription();

    /**
     * Return the main component of the step <br>
     * @return Component of the step
     */
    public JComponent getComponent();

    /**
     * Return the help component of the step <br>
     * @return Help component of the step, or null if it has none
     */
    public JComponent getHelpComponent();

    /**
     * Return whether the step can be reached by the user <br>
     * @return Is the step enabled
     */
    public boolean isEnabled();

    /**
     * Return whether the step has been completed <br>
     * @return Is the step completed
     */
    public boolean isCompleted();

    /**
     * Called when the step becomes the current step of the wizard <br>
     */
    public void activatedStep();
}
