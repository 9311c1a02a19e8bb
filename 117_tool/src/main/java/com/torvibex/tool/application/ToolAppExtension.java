package com.torvibex.tool.application;

import com.torvibex.tool.datakey.DataKey;

/**
 * A ToolAppExtension is an interface to use when you want to create an extension of your ToolApplication
 * that must have information to be saved/loaded in the ToolWorkspace OR that should be able to be called
 * to do task that can't easily be done using a typical import/export approach.
 */
public interface ToolAppExtension {

    /**
     * Get the name of this ToolApplication extension.
     *
     * @return : the name of this ToolApplication extension
     */
    public String getExtensionName();

    /**
     * Get the type of this ToolApplication extension.
     *
     * @return : the type of this ToolApplication extension
     */
    public String getExtensionType();

    /**
     * Save informations needed by this ToolAppExtension in the specified directory of the ToolWorkspace.
     *
     * @param destinationDirectoryName : the directory where to save informations
     */
    public void saveToWorkspace(String destinationDirectoryName, DataKey key);

    /**
     * Load and initialize (necessary) informations for this Tool App Extension from the specified directory of the
     * ToolWorkspace.
     *
     * @param sourceDirectoryName : the directory from where to (re)load informations
     */
    public void loadFromWorkspace(String sourceDirectoryName, DataKey key);

    /**
     * Get a component of this Extension, based on its name
     *
     * @param componentName : the name of the component we want
     * @return : the component if found, null otherwise
     */
    public Object getComponent(String componentName);

    /**
     * Activate the specified wizard in this Extension
     *
     * @param wizardName : the name of the wizard to activate
     */
    public void activateWizard(String wizardName);

    /**
     * Do an action with this ToolApplication Extension.
     *
     * @param actionName      : the name of the action to apply
     * @param actionArguments : the action arguments
     * @return : the result (depends on the action done)
     */
    public Object doAction(String actionName, Object... actionArguments)
            throws Exception;
}
