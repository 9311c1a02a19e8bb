package com.torvibex.tool.wizard2;

import javax.swing.JComponent;

/**
 * General interface for a wizard <br>
 */
public interface I_Wizard {

    /**
     * Start the wizard <br>
     */
    public void start();

    /**
     * Cancel the wizard <br>
     */
    public void cancel();

    /**
     * Finish the wizard <br>
     */
    public void finish();

    /**
     * Return the internal name of the wizard <br>
     * @return Internal name of the wizard
     */
    public String getInternalName();

    /**
     * Return the name of the wizard (is used for display to the user) <br>
     * @return Name of the wizard
     */
    public String getUserName();

    /**
     * Return the list of steps in the wizard <br>
     * @return Wizard step list
     */
    public WizardStepList getStepList();

    /**
     * Return the main component of the wizard <br>
     * @return Component of the wizard
     */
    public JComponent getComponent();

    /**
     * Return the help component of the wizard <br>
     * @return Help component of the wizard
     */
    public JComponent getHelpComponent();

    /**
     * Return the event manager of the wizard <br>
     * @return Event manager of the wizard
     */
    public WizardEventManager getEventManager();

    /**
     * Return whether this wizard contains a table of content <br>
     * @return Whether this wizard contains a table of content
     */
    public boolean hasTableOfContent();

    /**
     * Return whether this wizard only has one step <br>
     * @return Does the wizard have a single step
     */
    public boolean isSingleStep();
}
