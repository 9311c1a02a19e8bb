package com.torvibex.tool.wizard2;

/**
 * Wizard step that can block the next button and that receives the wizard events <br>
 */
public interface I_WizardStep2 extends I_WizardStep {

    /**
     * Return whether the wizard may move on to the next step <br>
     * @return Can the wizard proceed
     */
    public boolean canProceed();

    /**
     * Process a wizard event, such as "activatedStep", "deactivatedStep", "cancelledWizard" or "stoppedWizard" <br>
     * @param id Identifier of the event
     * @param object Parameter of the event (may be null)
     */
    public void processEvent(String id, Object object);
}
