package com.torvibex.tool.wizard2;

import java.util.ArrayList;

/**
 * The ordered steps of a wizard and the index of the current step <br>
 * Moving to another step deactivates the current step, activates the new one and informs the
 * listeners of the wizard's event manager <br>
 */
public final class WizardStepList {

    /**
     * Event sent to a step that stops being the current step <br>
     */
    private static final String EVENT_DEACTIVATED = "deactivatedStep";

    /**
     * Event sent to a step that becomes the current step <br>
     */
    private static final String EVENT_ACTIVATED = "activatedStep";

    /**
     * Wizard to which the steps belong <br>
     */
    private final I_Wizard wizard;

    /**
     * Steps of the wizard <br>
     */
    private final ArrayList<I_WizardStep> steps = new ArrayList<I_WizardStep>();

    /**
     * Index of the current step; 0 while the list is empty <br>
     */
    private int stepIndex = 0;

    /**
     * Index of the step that was current before the last change; -1 before the first change <br>
     */
    private int previousStepIndex = -1;

    /**
     * Create an empty step list <br>
     * The event manager of the wizard is looked up on use, so it may be created after this list <br>
     * @param wizard Wizard to which the steps belong
     */
    public WizardStepList(I_Wizard wizard) {
        this.wizard = wizard;
    }

    /**
     * Remove all steps; the index goes back to the first step <br>
     */
    public void clear() {
        steps.clear();
        stepIndex = 0;
        previousStepIndex = -1;
    }

    /**
     * Add a step at the end of the list <br>
     * @param step Step to add
     */
    public void add(I_WizardStep step) {
        steps.add(step);
    }

    /**
     * Return the number of steps <br>
     * @return Number of steps
     */
    public int size() {
        return steps.size();
    }

    /**
     * Return the step at an index <br>
     * @param index Index of the step
     * @return Step at the index
     */
    public I_WizardStep get(int index) {
        return steps.get(index);
    }

    /**
     * Return the index of a step <br>
     * @param step Step to look for
     * @return Index of the step, or -1 if it is not in the list
     */
    public int find(I_WizardStep step) {
        return steps.indexOf(step);
    }

    /**
     * Return the index of the current step <br>
     * @return Index of the current step
     */
    public int getStepIndex() {
        return stepIndex;
    }

    /**
     * Return the index of the step that was current before the current one, so a step that is
     * activated can tell where the wizard comes from <br>
     * @return Index of the previous step, or -1 before the first change
     */
    public int getPreviousStepIndex() {
        return previousStepIndex;
    }

    /**
     * Make the step at the index the current step <br>
     * An index outside the list is ignored <br>
     * @param index Index of the new current step
     */
    public void setStepIndex(int index) {
        if (index < 0 || index >= steps.size()) {
            return;
        }

        // Deactivate the step that is left
        if (stepIndex != index && stepIndex < steps.size()) {
            sendEvent(steps.get(stepIndex), EVENT_DEACTIVATED, null);
        }

        // Activate the new current step
        previousStepIndex = stepIndex;
        stepIndex = index;
        I_WizardStep step = steps.get(index);
        step.activatedStep();
        sendEvent(step, EVENT_ACTIVATED, null);

        wizard.getEventManager().fireStepIndexChange();
    }

    /**
     * Make a step the current step; a step not in the list is ignored <br>
     * @param step New current step
     */
    public void setStep(I_WizardStep step) {
        setStepIndex(find(step));
    }

    /**
     * Move to the first enabled step after the current one, if there is one <br>
     */
    public void nextStep() {
        for (int i = stepIndex + 1; i < steps.size(); i++) {
            if (steps.get(i).isEnabled()) {
                setStepIndex(i);
                return;
            }
        }
    }

    /**
     * Move to the last enabled step before the current one, if there is one <br>
     */
    public void previousStep() {
        for (int i = Math.min(stepIndex, steps.size()) - 1; i >= 0; i--) {
            if (steps.get(i).isEnabled()) {
                setStepIndex(i);
                return;
            }
        }
    }

    /**
     * Send an event to every step that processes events ({@link I_WizardStep2}) <br>
     * @param id Identifier of the event
     * @param object Parameter of the event (may be null)
     */
    public void fireEvent(String id, Object object) {
        // A copy is walked, as a step may end the wizard and clear the list
        for (I_WizardStep step : new ArrayList<I_WizardStep>(steps)) {
            sendEvent(step, id, object);
        }
    }

    /**
     * Send an event to a step if it processes events <br>
     */
    private static void sendEvent(I_WizardStep step, String id, Object object) {
        if (step instanceof I_WizardStep2) {
            ((I_WizardStep2) step).processEvent(id, object);
        }
    }
}
