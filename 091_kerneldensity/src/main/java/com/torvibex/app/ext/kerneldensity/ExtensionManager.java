/*
 * Adds a sidebar action that opens the kernel density wizard window. The window is created on the
 * first successful click and reused after that. createExtension only stores its arguments.
 * openExtension registers the action, and closeExtension removes everything this object added to
 * the sidebar. actionPerformed shows a warning when the client reports no datasets. Otherwise it
 * builds the window if needed, restarts its wizard and makes it visible. Workspace load and save,
 * component lookup and wizard activation do nothing here.
 */
package com.torvibex.app.ext.kerneldensity;

import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;

import java.util.Properties;

/**
 * Manager of the wizard component to calculate a kernel density.
 *
 */
public final class ExtensionManager extends AbstractExtension implements AppExtension, ToolAction.Listener {

    private Application application;
    private String extensionName;
    private String description;
    private String extensionType;
    /**
     * Stays null until a window is built, and stays null if building fails, so a later click tries
     * again.
     */
    private KernelDensityWizardWindow wizardWindow;

    @Override
    public final void createExtension(Application application, I_Service service, String extensionName, String description, String extensionType, int priority, DataKey key, Properties arg) throws Exception {
        this.application = application;
        this.extensionName = extensionName;
        this.description = description;
        this.extensionType = extensionType;
    }

    @Override
    public final void openExtension() throws Exception {
        application.getWorkspace().getSidebarArea().addAction(this, openAction);
    }

    @Override
    public final void closeExtension() throws Exception {
        application.getWorkspace().getSidebarArea().removeAll(this);
    }

    @Override
    public final String getExtensionName() {
        return extensionName;
    }

    @Override
    public final String getExtensionType() {
        return extensionType;
    }

    @Override
    public final void loadFromWorkspace(String key, DataKey dataKey) {
    }

    @Override
    public final void saveToWorkspace(String key, DataKey dataKey) {
    }

    @Override
    public final Object getComponent(String key) {
        return null;
    }

    @Override
    public final void activateWizard(String key) {
    }

    public final Application getTorviBex() {
        return application;
    }
    /**
     * Built when the object is constructed, so the action exists before openExtension registers
     * it; actionPerformed recognises it by reference, not by its name.
     */
    private ToolAction openAction = ToolActionFactory.create("", "kerneldensity.menu.open.viewer", "Open Kernel Density", null, this);

    /**
     * Opens the kernel density wizard window.
     *
     * @param action
     */
    @Override
    public final void actionPerformed(ToolAction action) {
        if (action == openAction) {
            try {
                if (wizardWindow == null) {
                    // The dataset count is checked only while no window exists; once a window is
                    // built, later clicks reuse it without checking again.
                    boolean hasDataSets = application.getOrbitClient().getDataSetCount() != 0;
                    if (hasDataSets == false) {
                        MessageDialog.showWarningDialog("No dataset list.");
                    } else {
                        try {
                            wizardWindow = new KernelDensityWizardWindow(application.getFrame(), application.getDataSetList(), getTorviBex());
                        } catch (Exception ex) {
                            // A failure is logged and swallowed, leaving wizardWindow null so that
                            // nothing below tries to start or show it.
                            Message.printError("ExtensionManager", ex, "Error while creating kernel density wizard.");
                        }
                        if (wizardWindow != null) {
                            wizardWindow.getKernelDensityWizard().start();
                        }
                    }
                } else {
                    // On reuse, start() sends the existing wizard back to its first step rather
                    // than resuming where the user left it.
                    wizardWindow.getKernelDensityWizard().start();
                }
                // Guards both the creation failure above and the no-dataset branch, where no
                // window was made.
                if (wizardWindow != null) {
                    wizardWindow.getWindow().setVisible(true);
                    Message.print("ExtensionManager", "Opening the kerneldensity window");
                }
            } catch (Exception e) {
                Message.printError("ExtensionManager", e, "Error while opening the window");
            }

        }
    }
}
