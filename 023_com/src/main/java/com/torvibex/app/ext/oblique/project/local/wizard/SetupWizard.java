package com.torvibex.app.ext.oblique.project.local.wizard;

import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.WizardEventManager;
import com.torvibex.tool.wizard2.WizardStepList;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.BorderLayout;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Wizard for setting up, creating, importing data in an Oblique project.
 *
 */
public final class SetupWizard implements I_Wizard {
    /**
     * Viewer context
     */
    private Context context;
    /**
     * Internal name of the wizard
     */
    private String internalName;
    /**
     * User name of the wizard
     */
    private String userName;
    /**
     * Help component for the wizard steps
     */
    private JComponent helpComponent;
    /**
     * The contained wizard steps
     */
    private I_WizardStep[] steps;
    /**
     * The list of the current steps
     */
    private WizardStepList stepList;
    /**
     * The event manager of the wizard
     */
    private WizardEventManager eventManager;
    /**
     * Panel for extension of the main wizard panel
     */
    private JPanel extensionPanel;
    /**
     * Main wizard panel
     */
    private JComponent component;
    /**
     * Key/value store shared by the steps. Duplicate keys overwrite, and only clearParameters
     * empties it.
     */
    private HashMap<String, Object> parameters;
    /**
     * While false, cancel and finish keep the wizard open and send the user to the last step. A
     * confirmed cancel sets it back to true.
     */
    private boolean canClose;

    /**
     * Create a new wizard
     *
     * @param context       The viewer context
     * @param internalName  The internal name of the wizard
     * @param userName      The user name of the wizard
     * @param helpComponent The help component of the wizard steps
     */
    public SetupWizard(Context context, String internalName, String userName,
                       JComponent helpComponent) {
        this.context = context;
        this.internalName = internalName;
        this.userName = userName;
        this.helpComponent = helpComponent;
        // stepList, eventManager and extensionPanel are assigned before wizardPanel(this) receives
        // this wizard.
        stepList = new WizardStepList(this);
        eventManager = new WizardEventManager();
        extensionPanel = OrbitComponents.createPanel(new BorderLayout());
        component = WizardStyle.wizardPanel(this);
        parameters = new HashMap<>();
        canClose = true;
    }

    /**
     * Get the viewer context
     *
     * @return The viewer context
     */
    public Context getContext() {
        return context;
    }

    /**
     * Get the panel used for extending the main wizard panel.
     *
     * @return The extension panel
     */
    public JPanel getExtensionPanel() {
        return extensionPanel;
    }

    /**
     * Show extended panel attached to this wizard
     */
    public void showExtended(JComponent panel, int width) {
        // A null panel hides the extension area and reports width 0. removeAll runs first in both
        // branches, so at most one panel is attached.
        if (panel == null) {
            extensionPanel.removeAll();
            extensionPanel.setVisible(false);
            context.setExtendedWizardWidth(this, 0);
        } else {
            extensionPanel.removeAll();
            extensionPanel.add(panel);
            extensionPanel.setVisible(true);
            context.setExtendedWizardWidth(this, width);
        }
    }

    /**
     * Hide the extended panel of the current wizard.
     */
    public void hideExtended() {
        showExtended(null, 0);
    }

    public I_WizardStep[] getSteps() {
        return steps;
    }

    public void setSteps(I_WizardStep[] steps) {
        this.steps = steps;
    }

    /**
     * Start the current wizard.
     */
    public void start() {
        // setSteps must be called before start. Each start rebuilds stepList from the array and
        // shows the first step.
        if (steps == null) {
            throw new RuntimeException("SetupWizard : The steps of wizard '"
                    + internalName + "' have not been set");
        }
        stepList.clear();
        for (int i = 0; i < steps.length; i++) {
            stepList.add(steps[i]);
        }
        // The configuration change is fired before the index is set to 0, so the step list is
        // already rebuilt when the first step is shown.
        getEventManager().fireStepConfigurationChange();
        getEventManager().fireCanCancel(true);
        getStepList().setStepIndex(0);
    }

    private void closeWizard() {
        stepList.clear();
        context.showWizard(this, null);
    }

    @Override
    public void cancel() {

        // cancel the wizard
        if (canClose) {
            // cancelledWizard is fired before closeWizard, so steps can still prompt and request
            // cancellation while the wizard is shown.
            getStepList().fireEvent("cancelledWizard", null);
            closeWizard();
        } else {

            String msg1 = Settings.getLanguage(
                    "oblique.process.data.question.dialog.process.title",
                    "Process data");
            String msg2 = Settings
                    .getLanguage(
                            "oblique.process.data.question.dialog.process.message1",
                            "You have changed the camera positions.")
                    + "\n"
                    + Settings
                    .getLanguage(
                            "oblique.process.data.question.dialog.process.message2",
                            "Processing the data is required to use the current project.")
                    + "\n"
                    + Settings
                    .getLanguage(
                            "oblique.generic.data.question.dialog.process.message3",
                            "Do you want to close this wizard?");
            int resp = MessageDialog.showQuestionDialog(null, msg2, msg1,
                    1);
            // OK_OPTION keeps the wizard open on the last step. Any other answer cancels and
            // closes it.
            if (resp == JOptionPane.OK_OPTION) {
                lastStep();
                return;

            }

            getStepList().fireEvent("cancelledWizard", null);
            closeWizard();
            canClose = true;
        }

    }

    @Override
    public void finish() {
        // stoppedWizard is only fired when closing is allowed. Otherwise the user is informed and
        // moved to the last step, with no event.
        if (canClose) {
            // Finish the wizard
            getStepList().fireEvent("stoppedWizard", null);
            closeWizard();
        } else {
            String msg1 = Settings.getLanguage(
                    "oblique.process.data.question.dialog.process.title",
                    "Process data");
            String msg2 = Settings
                    .getLanguage(
                            "oblique.process.data.question.dialog.process.message1",
                            "You have changed the camera positions.")
                    + "\n"
                    + Settings
                    .getLanguage(
                            "oblique.process.data.question.dialog.process.message2",
                            "Processing the data is required to use the current project.");
            MessageDialog.showInfoDialog(null, msg2, msg1);
            lastStep();
        }

    }

    @Override
    public String getInternalName() {
        return internalName;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public WizardStepList getStepList() {
        return stepList;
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
    public WizardEventManager getEventManager() {
        return eventManager;
    }

    @Override
    public boolean hasTableOfContent() {
        return false;
    }

    @Override
    public boolean isSingleStep() {
        return false;
    }

    public void nextStep() {
        getStepList().nextStep();
    }

    public void previousStep() {
        getStepList().previousStep();
    }

    public void lastStep() {
        getStepList().setStepIndex(getStepList().size() - 1);
    }

    public Object getParameter(String key) {
        return parameters.get(key);
    }

    public void setParameter(String key, Object value) {
        parameters.put(key, value);
    }

    public void clearParameters() {
        parameters.clear();
    }

    public boolean canClose() {
        return canClose;
    }

    public void setCanCloseParameter(boolean canCloseParameter) {
        this.canClose=canCloseParameter;
    }

    /**
     * Context of the Oblique viewer for the wizard
     */
    public interface Context {
        /**
         * Show the wizard
         *
         * @param wizard The wizard to extend
         * @param panel  Panel of the extended wizard
         */
        public void showWizard(SetupWizard wizard, JComponent panel);

        /**
         * Is the current wizard showing
         *
         * @param wizard The current wizard
         * @param panel  The panel of the wizard
         * @return True if the wizard is showing.
         */
        public boolean isShowingWizard(SetupWizard wizard, JComponent panel);

        /**
         * Set the extended wizard width
         *
         * @param wizard The wizard
         * @param width  The width
         */
        public void setExtendedWizardWidth(SetupWizard wizard, int width);

    }

}
