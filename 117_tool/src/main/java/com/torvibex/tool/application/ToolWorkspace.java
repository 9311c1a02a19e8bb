package com.torvibex.tool.application;

import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.I_WizardStep;

import javax.swing.JComponent;

/**
 * An interface to use when you want to create a Workspace compatible with a ToolApplication, that is :
 *      - it handle informations about if there's a wizard in this ToolApplication, and
 *            if we can open another wizard
 *        it handle the current Wizard component in the Workspace
 *      - it handles the wizard assistant panel (from an ObjectInspector or from the extensions)
 *      - it notifies WorkspaceElementListeners
 */
public interface ToolWorkspace {

    /**
     * Is there a wizardComponent in this ToolWorkspace ?
     *
     * @return : true if there is a wizardComponent in this ToolWorkspace, false otherwise
     */
    public boolean hasWizardComponent();

    /**
     * Set a Wizard in this Workspace.
     *
     * @param wizard : the Wizard to set
     */
    public void setWizard(I_Wizard wizard);

    /**
     * Can we open a wizard ?
     *
     * @param showErrorMessage : should we show an error message if we can't open another wizard ?
     * @return : true if another wizard can be opened, false otherwise
     */
    public boolean canOpenAnotherWizard(boolean showErrorMessage);

    /**
     * Get the Wizard set in this ToolWorkspace.
     *
     * @return : the current Wizard set in this ToolWorkspace
     */
    public I_Wizard getWizard();

    /**
     * Get the WizardStep for the Wizard set in this ToolWorkspace.
     *
     * @return : the WizardStep for the Wizard set in this ToolWorkspace
     */
    public I_WizardStep getWizardStep();

    /**
     * Set a Panel to display the WizardHelpPanel in this ToolWorkspace
     *
     * @param wizardHelpPanel : the WizardHelpPanel to set
     */
    public void setWizardHelpPanel(JComponent wizardHelpPanel);

    /**
     * Set a Panel to display the ObjectInspectorPanel in this ToolWorkspace.
     *
     * @param panel : the ObjectInspectorPanel to set
     */
    public void setWizardAssistantPanelFromObjectInspector(JComponent panel);

    /**
     * Set a Panel to display the ExtensionsPanel in this ToolWorkspace.
     *
     * @param panel : the ExtensionsPanel to set
     */
    public void setWizardAssistantPanelFromExtensions(JComponent panel);

    /**
     * Get the Panel that displays the WizardAssistant in this ToolWorkspace.
     *
     * @return : the Panel that display the WizardAssistant in this ToolWorkspace
     */
    public JComponent getWizardAssistantPanel();

    /**
     * Show the object inspector panel
     */
    public void showObjectInspector();

    /**
     * Is a specified element visible in this ToolWorkspace ?
     *
     * @param menuComponentId : the name of the component
     * @return : true if the component is visible in this ToolWorkspace, false otherwise
     */
    public boolean isElementVisible(String menuComponentId);

    /**
     * Set a specified element visible in this ToolWorkspace ?
     *
     * @param menuComponentId : the name of the component
     * @return : true if the component should be visible in this ToolWorkspace, false otherwise
     */
    public boolean setElementVisible(String menuComponentId);

    /**
     * Add a WorkspaceElementListener.
     *
     * @param workspaceElementListener : the WorkspaceElementListener to add
     */
    public void addElementListener(WorkspaceElementListener workspaceElementListener);

    /**
     * Remove a WorkspaceElementListener.
     *
     * @param workspaceElementListener : the WorkspaceElementListener to remove
     */
    public void removeElementListener(WorkspaceElementListener workspaceElementListener);
}
