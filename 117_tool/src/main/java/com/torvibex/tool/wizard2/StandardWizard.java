package com.torvibex.tool.wizard2;

import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.container.NavigationComponent;
import com.torvibex.tool.wizard2.container.OverviewComponent;

import java.awt.BorderLayout;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Standard implementation of the {@link I_Wizard} interface <br>
 * <br>
 */
public final class StandardWizard implements I_Wizard {

    /**
     * Context of the wizard <br>
     */
    private Context context;

    /**
     * Unique internal name of the wizard <br>
     */
    private String internalName;

    /**
     * Name of the wizard (may be displayed to the user) <br>
     */
    private String userName;

    /**
     * Should the wizard have a table of content <br>
     */
    private boolean tableOfContent;

    /**
     * Does the wizard has a single step <br>
     */
    private boolean singleStep;

    /**
     * The additional helper component <br>
     */
    private JComponent helpComponent;

    /**
     * Steps of the wizard <br>
     */
    private I_WizardStep[] steps;

    /**
     * The wizard step list <br>
     */
    private WizardStepList stepList;

    /**
     * The wizard event manager <br>
     */
    private WizardEventManager eventManager;

    /**
     * The panel used to display additional content to the user <br>
     */
    private JPanel extensionPanel;

    /**
     * The component of the wizard <br>
     */
    private JComponent component;

    /**
     * The overview component <br>
     */
    private OverviewComponent overviewComponent;

    /**
     * The navigation component <br>
     */
    private NavigationComponent navigationComponent;

    /**
     * Free parameters associated to the wizard <br>
     */
    private HashMap<String, Object> parameters;

    /**
     * Interface between the wizard and the context <br>
     * <br>
     */
    public interface Context {
        /**
         * Show the wizard <br>
         * @param wizard Wizard to be shown
         * @param component Component attached to the Wizard
         */
        public void showWizard(StandardWizard wizard, JComponent component);

        /**
         * Is the Wizard currently displayed <br>
         * @param wizard Wizard to be checked
         * @param component Component attached to the Wizard
         * @return If the Wizard is currently displayed
         */
        public boolean isShowingWizard(StandardWizard wizard, JComponent component);

        /**
         * Set the width of the extended part of the wizard <br>
         * @param wizard Wizard to which the width is attributed to
         * @param width New width of the extended part
         */
        public void setExtendedWizardWidth(StandardWizard wizard, int width);
    }

    /**
     * Initialisation of the wizard <br>
     * @param context Context of the wizard
     * @param internalName Unique internal name of the wizard
     * @param userName Name displayed to the user
     * @param tableOfContent Does the wizard have a table of content
     * @param singleStep Does the wizard have a single step
     * @param helpComponent Additional help component
     */
    public StandardWizard(Context context, String internalName, String userName, boolean tableOfContent, boolean singleStep, JComponent helpComponent) {
        // The step list and event manager are created before the overview and navigation
        // components, which receive this wizard while it is still being constructed.
        this.context = context;
        this.internalName = internalName;
        this.userName = userName;
        this.tableOfContent = tableOfContent;
        this.singleStep = singleStep;
        this.helpComponent = helpComponent;

        // Initialize internal attributes
        stepList = new WizardStepList(this);
        eventManager = new WizardEventManager();
        extensionPanel = OrbitComponents.createPanel(new BorderLayout());
        overviewComponent = new OverviewComponent(this);
        navigationComponent = new NavigationComponent(2, this);

        // The wizard component gets no extension component and keeps its title. The extension
        // panel is kept separately and sized through the context.
        component = WizardStyle.wizardPanel(this, overviewComponent, navigationComponent);

        // Create the free parameters
        parameters = new HashMap<String, Object>();
    }

    /**
     * Return the context to which the wizard belongs <br>
     * @return Context of the wizard
     */
    public final Context getContext() {
        return context;
    }

    /**
     * Return the extension panel <br>
     * @return Extension panel
     */
    public final JPanel getExtensionPanel() {
        return extensionPanel;
    }

    /**
     * Return the wizard navigation component <br>
     * @return Navigation component
     */
    public final NavigationComponent getNavigationComponent() {
        return navigationComponent;
    }

    /**
     * Show extended panel component <br>
     * @param extendedComponent Component to show in the extended panel
     * @param extendedWidth Width of the extended panel
     */
    public final void showExtended(JComponent extendedComponent, int extendedWidth) {
        // A null component hides the extension panel and reports width 0. In that case the given
        // width is ignored.
        if (extendedComponent == null) {
            // Remove the previous component form the extension panel
            extensionPanel.removeAll();
            extensionPanel.setVisible(false);

            context.setExtendedWizardWidth(this, 0);
        } else {
            // Clear the previous component and add the new one
            extensionPanel.removeAll();
            extensionPanel.add(extendedComponent);
            extensionPanel.setVisible(true);

            context.setExtendedWizardWidth(this, extendedWidth);
        }
    }

    /**
     * Hide the extended panel <br>
     */
    public final void hideExtended() {
        showExtended(null, 0);
    }

    /**
     * Get the steps of the wizard <br>
     * @return Steps of the wizard or null if the steps have not been set
     */
    public final I_WizardStep[] getSteps() {
        return steps;
    }

    /**
     * Set the steps of the wizard <br>
     * This steps should be set before the wizard is started <br>
     * @param steps Steps of the wizard
     */
    public final void setSteps(I_WizardStep[] steps) {
        this.steps = steps;
    }

    @Override
	public final void start() {
        // Make sure we have steps to go through
        if (steps == null) {
            // setSteps must be called before start; the exception names the wizard by its internal
            // name.
            throw new RuntimeException("StandardWizard : The steps of wizard '" + internalName + "' have not been set");
        }

        // The list is cleared first so that starting again does not add the steps twice.
        stepList.clear();

        // Add each step to the list
        for (int i = 0; i < steps.length; i++) {
            stepList.add(steps[i]);
        }

        // Inform of the step configuration change
        getEventManager().fireStepConfigurationChange();

        // Also indicate that we can cancel the wizard
        getEventManager().fireCanCancel(true);

        // Set the wizard to the first step
        getStepList().setStepIndex(0);
    }

    /**
     * Close the wizard <br>
     */
    private void closeWizard() {
        // The context is passed a null component to stop showing this wizard.
        stepList.clear();

        // Make sure the wizard is not the one displayed anymore
        context.showWizard(this, null);
    }

    @Override
	public final void cancel() {
        // Inform that the wizard has been cancelled
        getStepList().fireEvent("cancelledWizard", null);

        // Hide the wizard
        closeWizard();
    }

    @Override
	public final void finish() {
        // Inform that the wizard has stopped
        getStepList().fireEvent("stoppedWizard", null);

        // Hide the wizard
        closeWizard();
    }

    @Override
	public final String getInternalName() {
        return internalName;
    }

    @Override
	public final String getUserName() {
        return userName;
    }

    @Override
	public final WizardStepList getStepList() {
        return stepList;
    }

    @Override
	public final JComponent getComponent() {
        return component;
    }

    @Override
	public final JComponent getHelpComponent() {
        return helpComponent;
    }

    @Override
	public final WizardEventManager getEventManager() {
        return eventManager;
    }

    @Override
	public final boolean hasTableOfContent() {
        return tableOfContent;
    }

    @Override
	public final boolean isSingleStep() {
        return singleStep;
    }

    /**
     * Move to the next step <br>
     */
    public final void nextStep() {
        getStepList().nextStep();
    }

    /**
     * Move to the previous step <br>
     */
    public final void previousStep() {
        getStepList().previousStep();
    }

    /**
     * Return the free parameter associated to the specific key <br>
     * @param key Key of the free parameter
     * @return Associated parameter or null if none is associated to the key
     */
    public final Object getParameter(String key) {
        // Returns null both for an unknown key and for a key stored with a null value.
        return parameters.get(key);
    }

    /**
     * Set the free parameter to be associated to a specific key <br>
     * @param key Key of the parameter
     * @param value New parameter
     */
    public final void setParameter(String key, Object value) {
        parameters.put(key, value);
    }

    /**
     * Clear the free parameters  <br>
     * This method will not clear the steps, for that see {@link #setSteps(I_WizardStep[])} <br>
     */
    public final void clearParameters() {
        // Only the free parameters are removed; the steps and the step list are kept.
        parameters.clear();
    }
}
