package com.torvibex.app.torvibex.script;

import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultTabArea;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.script.ScriptRunnerSecure;
import com.torvibex.script.runtime.RuntimeContext;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Properties;

import javax.swing.JPanel;

/**
 * Script extension, used to run a script from a panel in the application tab area.
 *
 */

public final class ScriptExtension implements AppExtension,DefaultTabArea.ITabAreaListener,RuntimeContext {
    private Application application;
    private String extensionName;
    private String basePath;
    private String extensionType;
    private JPanel tabPanel;
    private PluginPanel pluginPanel;
    /**
     * Set once and never cleared, so the script runs at most once for each extension instance.
     */
    private boolean scriptStarted;

    /**
     * Method called to create and initialize an application extension
     * @param application reference to the shared application object
     * @param serviceInterface service interface
     * @param name name of the extension
     * @param basePath the path used to load assets associated to the extension
     * @param type the type of extension
     * @param port port number
     * @param relativeScriptPath data key passed to the extension
     * @param settings settings passed to the extension
     * @throws Exception if an error occurs in the process of creating the extension
     */
    @Override
    public final void createExtension(Application application,I_Service serviceInterface,String name,String basePath,
            String type,int port,DataKey relativeScriptPath,Properties settings) throws Exception {
        // Only stores values. openExtension and showPanel depend on application and basePath being
        // set here first.
        this.application=application;
        this.extensionName=name;
        this.basePath=basePath;
        this.extensionType=type;
    }

    /**
     * Method called to prepare the opening of an extension.
     * @throws Exception if an error occurs in the process of opening the extension
     */
    @Override
    public final void openExtension() throws Exception {
        // The tab label comes from script.ini in the extension's base path and defaults to
        // "Script" when TabName is absent.
        Properties settings=Resources.getProperties(basePath+"/script.ini");

        tabPanel=new JPanel(new BorderLayout());

        String label=settings.getProperty("TabName","Script");

        // pluginPanel must be assigned before the listener is registered, because showPanel
        // compares incoming panels against this exact instance.
        pluginPanel=new PluginPanel(this,tabPanel).setLabel(label);
        application.getWorkspace().getTabArea().addPanel(pluginPanel);
        application.getWorkspace().getTabArea().addListener(this);
    }

    /**
     * Method called to close an extension.
     * @throws Exception if an error occurs in the process of closing the extension
     */
    @Override
    public final void closeExtension() throws Exception {
        application.getWorkspace().getTabArea().removeListener(this);
    }

    /**
     * Method called by the application extension manager to query the extension name.
     * @return the extension name
     */
    @Override
    public final String getExtensionName() {
        return extensionName;
    }

    /**
     * Method called by the application extension manager to query the extension type.
     * @return the extension type
     */
    public final String getExtensionType() {
        return extensionType;
    }

    /**
     * Method called to save the extension configuration to the application workspace.
     * @param name name use to generate the data key identifier
     * @param key key to fill with the extension specific data to save to the workspace
     */
    @Override
    public final void saveToWorkspace(String name,DataKey key) {
    }

    /**
     * Method called to load the extension configuration to the application workspace.
     * @param name name use to generate the data key identifier
     * @param key key to read the extension specific data to load from the workspace
     */
    @Override
    public final void loadFromWorkspace(String name,DataKey key) {
    }

    /**
     * Method called to query a component referenced by the specified name.
     * @param name name of the component to query
     * @return the component or null if the component was not found
     */
    public final Object getComponent(String name) {
        // No named components are exposed, so this always returns null.
        return null;
    }

    /**
     * Method called to activate a wizard panel.
     * @param name name of the wizard panel to activate
     */
    public final void activateWizard(String name) {
    }

    /**
     * Method called to do a defined action.
     * @param name name of the action to trigger
     * @param args arguments of the action to use
     * @return Object returned by the action, if necessary
     * @throws Exception if an error occurs during the execution of the action
     */
    public final Object doAction(String name,Object... args) throws Exception {
        return null;
    }

    /**
     * Method called when the application selects a new tab panel to show in the active tab area.
     * The script is run the first time the extension panel is shown.
     * @param panel tab panel to show
     */
    public final void showPanel(PluginPanel panel) {
        // This is an identity comparison. Selections of other panels and any later reselection of
        // this panel are ignored.
        if ((panel==pluginPanel)&&(!scriptStarted)) {
            // Set before the try block, so a script that fails to start is not retried the next
            // time the tab is shown.
            scriptStarted=true;

            try {
                // script.ini is read again here, so changes made after openExtension still apply
                // to the first run.
                Properties settings=Resources.getProperties(basePath+"/script.ini");

                // The search path is the system script directory followed by the extension's own
                // script directory, joined by ';'.
                String scriptPath=Settings.replaceMetaMappings("<SYSTEMPATH>/script")+";"+basePath+"/script";

                String className=settings.getProperty("ClassName","");

                // A missing Argument.Count means no arguments. A non-numeric or negative value
                // throws, the error is logged below, and the script is not run.
                int argumentCount=Integer.parseInt(settings.getProperty("Argument.Count","0"));
                String[] argumentList=new String[argumentCount];

                for (int index=0;index<argumentCount;index++) {
                    // A missing Argument.N becomes an empty string, so later arguments keep their
                    // positions.
                    argumentList[index]=settings.getProperty("Argument."+index,"");
                }

                ScriptRunnerSecure.runScript(this,scriptPath,className,new Arguments(argumentList));
            }
            catch (Exception exception) {
                // Errors are logged and not rethrown, so the tab area never receives them.
                Message.printError("ScriptExtension",exception,"Error while running script");
            }
        }
    }

    /**
     * Method called to request a refresh of the position of the object inspector tree view.
     * @param foundPosition refresh flag
     */
    public final void refreshPositionObjectInspector(boolean foundPosition) {
    }

    /**
     * Method called to query a property value from the extension.
     * @param name name of the property
     * @return property value
     */
    public final Object getParameterValue(String name) {
        return null;
    }

    /**
     * Method called to set a property value to the application.
     * @param name name of the property
     * @param value property value
     */
    public final void setParameterValue(String name,Object value) {
    }

    /**
     * Method called to do the specified action on the panel context.
     * @param name panel context
     * @param context context data
     * @return request action result
     */
    public final Object doContextAction(String name,Object[] context) {
        return null;
    }

    /**
     * Method called to display a component in the extension panel.
     * @param component component to show
     */
    public final void showApplicationComponent(Component component) {
        // Any previously shown component is removed, so only the component added most recently
        // occupies the centre.
        tabPanel.removeAll();
        tabPanel.add(component,BorderLayout.CENTER);
        tabPanel.revalidate();
        tabPanel.repaint();
    }
}
