package com.torvibex.tool.application;

import com.torvibex.tool.license.LicenseKey;
import com.torvibex.tool.login.ServerLogin;
import com.torvibex.tool.ui.component.OMenuButton;
import com.torvibex.tool.ui.component.OToolBar;

import java.awt.Container;

import javax.swing.JFrame;
import javax.swing.JMenuBar;

/**
 * A Java interface to use when you want to create an application to fit with the 'ToolApplication' stadards :
 *      - it must be able to register ToolApplicationListeners
 *      - it must be able to provide a JFrame and a Container
 *      - it must have a MenuBar
 *      - it must have a ToolBar
 *      - it must have a ResourcesMenu
 *      - it must have a Workspace
 *      - if can provide some 'components' with names identifying them
 *      - it can provide some 'extensions'
 *      - it must know the user login names (user and group)
 *      - it can receive (or do) an action
 */
public interface ToolApplication {

    /**
     * Add a ToolApplicationListener to this ToolApplication.
     *
     * @param toolApplicationListener : the ToolApplicationListener to add
     */
    public void addListener(ToolApplicationListener toolApplicationListener);

    /**
     * Remove a ToolApplicationListener from this ToolApplication.
     *
     * @param toolApplicationListener : the ToolApplicationListener to remove
     */
    public void removeListener(ToolApplicationListener toolApplicationListener);

    /**
     * Get the Container of this ToolApplication.
     *
     * @return : the Container of this ToolApplication
     */
    public Container getContainer();

    /**
     * Get the JFrame fitting in this ToolApplication.
     *
     * @return : the JFrame fitting in this ToolApplication
     */
    public JFrame getFrame();

    /**
     * Get this application's menubar.
     *
     * @return : this application's menubar
     */
    public JMenuBar getMenuBar();

    /**
     * Get this application's resources menu.
     *
     * @return : this application's resources menu
     */
    public OMenuButton getResourcesMenu();

    /**
     * Get this application's toolbar.
     *
     * @return : this application's toolbar
     */
    public OToolBar getToolBar();

    /**
     * Get this application's workspace.
     *
     * @return : this application's workspace
     */
    public ToolWorkspace getToolWorkspace();

    /**
     * Get some components of this ToolApplication, based on their names
     *
     * @param componentName : the name of the component we are looking for
     * @return : the component if found, null otherwise
     */
    public Object getComponent(String componentName);

    /**
     * List the ToolApplicationExtensions of this ToolApplication
     *
     * @return : the ToolApplicationExtensions of this ToolApplication
     */
    public ToolAppExtension[] listExtensions();

    /**
     * Find a ToolApplicationExtension thanks to its name.
     *
     * @param extensionName : the ToolApplicationExtension name
     * @return : the ToolApplicationExtension found
     */
    public ToolAppExtension findExtension(String extensionName);

    /**
     * Find a ToolApplicationExtension thanks to its type.
     *
     * @param extensionType : the ToolApplicationExtension type
     * @return : the ToolApplicationExtension found
     */
    public <T>T findExtension(Class<T> extensionType);

    /**
     * Get a ToolApplicationExtension thanks to its name.
     *
     * @param extensionName : the ToolApplicationExtension name
     * @return : the ToolApplicationExtension
     */
    public ToolAppExtension getExtension(String extensionName);

    /**
     * Transform an absolute path into a relative path from this ToolApplication Workspace.
     *
     * @param absolutePath : the absolute path
     * @return : the relative workspace path
     */
    public String makeRelativeToWorkspace(String absolutePath, String fileSeparator);

    /**
     * Transform a relative path into an absolute path from this ToolApplication Workspace.
     *
     * @param relativePath : the relative Path
     * @return : the absolute workspace path
     */
    public String makeAbsoluteFromWorkspace(String relativePath, String fileSeparator);

    /**
     * Get the License Key used by the application. May be null
     *
     * @return : the License Key
     */
    public LicenseKey getLicenseKey();

    /**
     * Get the current connection to the server.
     *
     * @return : the current connection to the server
     */
    public ServerLogin getServerLogin();

    /**
     * Get the current userName (to display in the UI).
     *
     * @return : the current userName
     */
    public String getUserDisplayName();

    /**
     * Get the current user login Name (used to connect to the server).
     *
     * @return : the current user login Name
     */
    public String getUserLoginName();

    /**
     * Get the current user password.
     *
     * @return : the current user password
     */
    public String getUserLoginPassword();

    /**
     * Get the current group name (if any, null otherwise).
     *
     * @return : the current group name
     */
    public String getUserGroupLoginName();

    /**
     * Do an action.
     *
     * @param actionName              : the name of the action to apply
     * @param actionArguments         : the action arguments
     * @return : the result (depends on the action done)
     */
    public Object doAction(String actionName, Object... actionArguments)
    throws Exception;

    /**
     * Request to open the specified panel in the preference panel dialog.
     *
     * @param panelName
     * @param parameter
     */
    public void openPreferenceItem(String panelName, String parameter);

    /*
     * Show the detector panel in the preference panel dialog
     */
    public void showDetectorInPreferencePanel(String detectorName);

}
