/*
 * Provides a single wizard step whose button closes the oblique project currently open in the
 * viewer manager. The click handler checks for an open project and closes it. It then enables
 * finish, disables cancel and shows the outcome through setStatus. processEvent only clears the
 * status on activation, and when the wizard is cancelled or stopped it marks the extension's
 * wizard as closed; nothing is undone on cancel.
 */
package com.torvibex.app.ext.oblique.project.wizard;

import com.torvibex.app.ext.oblique.client.manager.ObliqueViewerManager;
import com.torvibex.app.ext.oblique.datatype.ObliqueDataType;
import com.torvibex.app.ext.oblique.publics.IObliqueViewer;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class CloseProjectStep extends AbstractWizardStep implements I_WizardStep2,
        ActionListener {

    /** Status values of the step. */
    private static final int STATUS_OK = 0;
    private static final int STATUS_FAILED = 1;
    private static final int STATUS_IDLE = 2;

    /** Default name and tooltip of the close-oblique-project step. */
    private static final String closeName;
    /**
     * Read once when the class is loaded; the short constructor passes them as the step name and
     * tooltip.
     */
    private static final String closeTooltip;
    static {
        closeName = Settings.getLanguage("oblique.project.close.name", "Close");
        closeTooltip = Settings.getLanguage("oblique.project.close.tooltip",
                "Close oblique project");
    }

    /** Parent wizard*/
    private I_Wizard wizard;

    /** Viewer manager. */
    private ObliqueViewerManager viewerManager;

    // COMPONENTS
    private JButton closeButton;
    private JLabel statusLabel;

    public CloseProjectStep(final I_Wizard wizard, final IObliqueViewer editorManager) {
        this(wizard, editorManager, closeName, closeTooltip);
    }

    /**
     * Create a close-oblique-project step.
     *
     * @param wizard Wizard creating this step.
     * @param editorManager Oblique management module associated to this step.
     * @param name  Step's name
     * @param description Step's description.
     * @throws IllegalArgumentException If the management module is null.
     */
    public CloseProjectStep(final I_Wizard wizard, final IObliqueViewer editorManager,
            final String name, final String description) {
        super(wizard, name, description);
        // The viewer is required because every cancel, stop and click uses it.
        if (editorManager == null) {
            throw new IllegalArgumentException("CloseProjectStep : The oblique viewer manager "
                    + "is null");
        }

        this.wizard = wizard;
        // The cast means an IObliqueViewer that is not an ObliqueViewerManager fails here with a
        // ClassCastException, after the null check has passed.
        this.viewerManager = (ObliqueViewerManager) editorManager;

        // STEP COMPONENT
        JPanel stepComponent = WizardStyle.stepPanel();

        WizardStyle.text(stepComponent, Settings.getLanguage(
                "oblique.project.close.text",
                "Click the button to close the currently "
                        + "opened project."), 10);

        // ADD BUTTON
        closeButton = OrbitComponents.createButton(Settings.getLanguage(
                "oblique.project.close.button", "Close Project"));
        closeButton.addActionListener(this);
        WizardStyle.button(stepComponent, closeButton, 10);

        statusLabel = OrbitComponents.createLabel("");
        WizardStyle.components(stepComponent, new JComponent[]{statusLabel}, 0);

        // ADD STEP COMPONENT
        JPanel component = super.generateBasicComponent();
        WizardStyle.component(component, stepComponent, VerticalLayout.place(5, true,
                true));
        super.setComponent(component);
    }

    @Override
    public boolean canProceed() {
        // Always true; finishing is enabled by the close button instead, while CloseProjectWizard
        // starts with finish disabled.
        return true;
    }

    @Override
    public void processEvent(final String event, final Object data) {
        // ACTIONS THAT HAVE TO BE DONE IN EVERY CASE
        if (event.equals("activatedStep")) {
            // Reactivation clears any earlier success or failure message.
            setStatus(STATUS_IDLE);
        }

        if (event.equals("deactivatedStep")) {
        }

        // Cancel only clears the wizard-open flag, so a project closed by this step stays closed.
        if (event.equals("cancelledWizard")) {
            // SEND THE "END OF WIZARD" EVENT
            viewerManager.getExtension().setWizardOpen(false);
        }

        if (event.equals("stoppedWizard")) {
            viewerManager.getExtension().setWizardOpen(false);
        }
    }

    @Override
    public void actionPerformed(final ActionEvent event) {
        if (event.getSource() == closeButton) {
            try {
                final ObliqueDataType dataType = viewerManager.getProjectDataType();
                // A null data type is taken to mean no project is open: the user is told so and
                // the status label is left as it was.
                if (dataType == null) {
                    Message.print("CloseProjectStep", "No currently opened oblique project ");
                    MessageDialog.showInfoDialog(null,
                            Settings.getLanguage("oblique.close.project.step.dialog.message",
                                    "No currently opened oblique project"),
                            Settings.getLanguage("oblique.close.project.step.dialog.title",
                                    "Close"));
                    return;
                }

                viewerManager.closingProject();

                wizard.getEventManager().fireCanFinish(true);
                // After a close, cancel is disabled and finish enabled, so the wizard can then
                // only be ended by finishing.
                wizard.getEventManager().fireCanCancel(false);
                wizard.getEventManager().fireStepStatesChange();

                setStatus(STATUS_OK);
            } catch (Exception e1) {
                // A failure while closing or firing events shows the failed status; any button
                // states already fired before the exception remain.
                Message.printError("CloseProjectStep", e1, "Error while closing project");
                setStatus(STATUS_FAILED);
            }
        }
    }

    /**
     * Set the status of this step.
     * @param status Status to set one of {@link #STATUS_OK}, {@link #STATUS_FAILED}
     * or {@link #STATUS_IDLE}.
     */
    private void setStatus(final int status) {
        if (status == STATUS_OK) {
            // This success text uses a different settings key from the one in AddProjectStep.
            statusLabel.setText(Settings.getLanguage(
                    "oblique.step.success.label.operation", "Operation successful"));
        } else if (status == STATUS_FAILED) {
            statusLabel.setText(Settings.getLanguage(
                    "oblique.step.not.success.label", "Operation not successful"));
        } else {
            statusLabel.setText("");
        }
    }
}
