package com.torvibex.tool.wizard2;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * An abstract implementation of the wizard step interface <br>.
 */
public abstract class AbstractWizardStep implements I_WizardStep {

    public final static String MODULE="AbstractWizardStep";

    /**
     * The wizard to which the wizard step belongs. <br>
     */
    protected I_Wizard wizard;

    /**
     * Name of the wizard step (displayed to the user) <br>
     */
    private String userName;

    /**
     * Description of the wizard step <br>
     */
    private String description;

    /**
     * The main component for the step <br>
     */
    private JComponent component;

    /**
     * The additional helper component for the step <br>
     */
    private JComponent helpComponent;

    /**
     * Is this step enabled <br>
     */
    private boolean enabled;

    /**
     * Is this step enabled by the user (causes update of the enabled value) <br>
     */
    private boolean enabledByUser;

    /**
     * Is this step completed <br>
     */
    private boolean completed;

    /**
     * Is this step completed by the user (causes update of the completed value) <br>
     */
    private boolean completedByUser;

    /**
     * Steps that are required to be completed for this step to be enabled <br>
     */
    protected List<I_WizardStep> requiredSteps;

    /**
     * Is currently updating state <br>
     */
    boolean updatingState;

    /**
     * Wizard step completed listener <br>
     */
    private WizardEventManager.Listener stepListener;

    /**
     * Should this step finish the wizard when completed? <br>
     */
    private boolean finishOnCompletion;

    

    /**
     * Create an abstract wizard step.
     * @param wizard Wizard to which this step belongs
     * @param userName Name given to the step
     * @param description Description of the step
     */
    public AbstractWizardStep(I_Wizard wizard, String userName, String description) {
        // Enabled and enabledByUser start as true, so the first updateEnabled below sees no change
        // and fires no event.
        this.userName = userName;
        this.description = description;
        enabled = true;
        enabledByUser = true;

        this.wizard = wizard;
        
        // With no required steps yet, both updates find no change (enabled stays true, completed
        // stays false), so the wizard's event manager is not called during construction.
        updateEnabled();
        updateCompleted();
    }

    /**
     * Generate the basic panel common to all the steps
     * @return Panel containing the step name and the border
     */
    protected JPanel generateBasicComponent() {
        // Create the panel in which everything will be displayed
        JPanel panel = WizardStyle.getPanel();
        WizardStyle.setOuterBorder(panel);

        // Add the name of the step to the panel
        if (wizard.hasTableOfContent()) {
            WizardStyle.addStepTitle(panel, getDescription());
        } else if (!wizard.isSingleStep()) {
            WizardStyle.addStepTitle(panel, getDescription());
        }

        return panel;
    }

	public void setFinishOnCompletion(boolean finishOnCompletion) {
        this.finishOnCompletion = finishOnCompletion;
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
        return component;
    }

    @Override
	public JComponent getHelpComponent() {
        return helpComponent;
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
        // Do nothing by default
    }

    /**
     * Add a required step to the list of steps required to be completed before this step is enabled. <br>
     * If the required step is not completed this will not be enabled. <br>
     * @param requiredStep Required step
     */
    public void addRequiredStep(I_WizardStep requiredStep) {
        // The listener is registered only when the list is created. The same listener object is
        // kept and reused after clearRequiredSteps, so it is never registered twice at once.
        if (requiredSteps == null) {
            requiredSteps = new ArrayList<I_WizardStep>();

            // Register to changes in the states of the required steps
            wizard.getEventManager().addListener(stepListener == null ? (stepListener = new WizardEventManager.Listener() {
                @Override
				public void changedStepConfiguration() {
                }

                @Override
				public void changedStepStates() {
                    // Re-evaluates this step whenever any step's state changes, so completing a
                    // required step can enable this one.
                    updateState();
                }

                @Override
				public void changedStepIndex() {
                }

                @Override
				public void canCancel(boolean enabled) {
                }

                @Override
				public void canFinish(boolean enabled) {
                }
            }) : stepListener);
        }

        // No duplicate check is made; a step added twice must simply be completed to count.
        requiredSteps.add(requiredStep);

        // Update the state as the step has been modified
        updateEnabled();
        // Enabled is updated before completed because completed is derived from the new enabled
        // value.
        updateCompleted();
    }

    /**
     * Clear the list of required steps to be completed before this step is enabled.
     */
    public void clearRequiredSteps() {
        if (requiredSteps != null) {
            requiredSteps.clear();
            requiredSteps = null;
            // The list is set to null so that the next addRequiredStep registers the listener
            // again.
            wizard.getEventManager().removeListener(stepListener);
        }

        // Update the state as the step has been modified
        updateEnabled();
        updateCompleted();
    }

    /**
     * Set the main component of the step. <br>
     *
     * @param component New component for the step
     */
    protected void setComponent(JComponent component) {
        this.component = component;
    }

    /**
     * Set the helper component of the step. <br>
     *
     * @param helpComponent New helper component for the step
     */
    protected void setHelpComponent(JComponent helpComponent) {
        this.helpComponent = helpComponent;
    }

    /**
     * Set whether the step is enabled by the user <br>
     * This will affect the value of enabled <br>
     * @param enabledByUser Is this step enabled by the user?
     */
    public void setEnabled(boolean enabledByUser) {
        this.enabledByUser = enabledByUser;

        // Disabling the step also clears completed; re-enabling restores it from completedByUser.
        updateEnabled();

        // The completed state has to be updated as well
        updateCompleted();
    }

    /**
     * Set whether the step is completed by the user <br>
     * This will affect the value of completed <br>
     * @param completedByUser Has this step been completed by the user?
     */
    protected void setCompleted(boolean completedByUser) {
        this.completedByUser = completedByUser;

        updateCompleted();
    }

    /**
     * Update the state of the enabled value <br>
     * It will fire a step states change event if the new enabled is different than the previous value <br>
     */
    private void updateEnabled() {
        boolean newEnabled = computeEnabled();

        // Only fire the event if there is a difference
        if (newEnabled != enabled) {
            try {
                // The flag is true only while the new value is stored and the event is fired.
                updatingState = true;

                enabled = newEnabled;

                // Notify change of step states
                // This includes both step enabled and completed
                wizard.getEventManager().fireStepStatesChange();
            } finally {
                // The flag is reset even if a listener throws.
                updatingState = false;
            }
        }
    }

    /**
     * Update the state of the completed value <br>
     * It will fire a step states change event if the new completed is different than the previous value <br>
     */
    private void updateCompleted() {
        // A disabled step is never completed, even when completedByUser is true.
        boolean newCompleted = enabled && completedByUser;

        // Only fire the event if there is a difference
        if (newCompleted != completed) {
            try {
                updatingState = true;

                completed = newCompleted;

                // Notify change of step states
                // This includes both step enabled and completed
                wizard.getEventManager().fireStepStatesChange();

                // The finish state is only reported when completed actually changes, and it
                // carries the new value.
                if (finishOnCompletion) {
                    wizard.getEventManager().fireCanFinish(completed);
                }
            } finally {
                updatingState = false;
            }
        }
    }

    /**
     * Update the state of the enabled and completed values together <br>
     * Enabled is updated before completed
     */
    protected void updateState() {
        // Order matters: completed depends on enabled.
        updateEnabled();
        updateCompleted();
    }

    /**
     * Compute the enabled value <br>
     * Will check is the enabled value has been set to true and that all the required steps have been completed
     * @return Enabled status of the step
     */
    private boolean computeEnabled() {
        // See if there is still a step that is not completed
        if (enabledByUser && requiredSteps != null && requiredSteps.size() > 0) {
            // Required steps are only checked when the user has enabled the step. A null or empty
            // list leaves the result equal to enabledByUser.
            for (I_WizardStep requiredStep : requiredSteps) {
                if (!requiredStep.isCompleted()) {
                    return false;
                }
            }
        }

        return enabledByUser;
    }
}
