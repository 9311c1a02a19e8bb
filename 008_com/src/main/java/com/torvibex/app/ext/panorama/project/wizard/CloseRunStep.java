/*
 * Closes the Panorama viewer's currently opened Run from a single-button wizard step. When the
 * step is activated, the status label is cleared. When the button is pressed, actionPerformed
 * checks in order that the viewer has a project data type, that it holds a project, and that the
 * project is not a group. Any failed check shows an info dialog and an error status and stops
 * there. Otherwise the project is closed, the wizard is told it may finish but no longer cancel,
 * and the status shows success.
 */
package com.torvibex.app.ext.panorama.project.wizard;

import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.group.GroupProject;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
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

/**
 * This wizard step enables to close the currently opened Run
 */
public final class CloseRunStep extends AbstractWizardStep implements I_WizardStep2, ActionListener
    {

    /** Status codes used by {@link #setStatus} */
    private static final int SUCCESS = 0;
    /**
     * ERROR and EMPTY are private codes read only by setStatus, where EMPTY has no branch of its
     * own and falls into the final else that blanks the label.
     */
    private static final int ERROR = 1;
    private static final int EMPTY = 2;

    /** Wizard */
    private I_Wizard wizard;
    /** Reference to the Panorama viewer */
    private IPanoramaViewer viewer;

    /** Button used to close the currently opened Run */
    private JButton closeButton;
    /** Label containing the status */
    private JLabel statusLabel;

    /**
     * Create a new CloseRunStep
     *
     * @param wizard Wizard
     * @param viewer Viewer
     */
    public CloseRunStep(I_Wizard wizard,
                        IPanoramaViewer viewer)
        {
        // Delegates to the four-argument constructor, passing the step name and tooltip looked up
        // through Settings under the run.close keys.
        this(wizard, viewer,
            Settings.getLanguage("ext_panorama.run.close.name", "Close"),
            Settings.getLanguage("ext_panorama.run.close.tooltip", "Close Mapping Resource"));

        }

    /**
     * Create a new CloseRunStep
     *
     * @param wizard Wizard
     * @param viewer The Panorama viewer
     * @param username Username
     * @param description Description
     */
    public CloseRunStep(I_Wizard wizard,
                        IPanoramaViewer viewer,
                        String username,
                        String description)
        {

        super(wizard, username, description);

        // Rejecting a null viewer here lets actionPerformed call viewer methods without its own
        // null check.
        if (viewer == null)
            throw new IllegalArgumentException("CloseRunStep : The panorama viewer is null");

        this.wizard = wizard;
        this.viewer = viewer;

        JPanel contents = WizardStyle.stepPanel();

        // --------------------------------------------
        // Info label
        String infoText = Settings.getLanguage("ext_panorama.run.close.text", "Click the button to close the currently opened Run.");
        WizardStyle.text(contents, infoText, 10);

        // --------------------------------------------
        // Action button
        closeButton = OrbitComponents.createButton(Settings.getLanguage("ext_panorama.run.close.button", "Close"));

        // The step itself is the listener, so actionPerformed must compare the event source with
        // closeButton before acting.
        closeButton.addActionListener(this);
        WizardStyle.button(contents, closeButton, 10);

        // --------------------------------------------
        // Status label
        statusLabel = OrbitComponents.createLabel("");
        WizardStyle.components(contents, new JComponent[]{statusLabel}, 0);

        // --------------------------------------------
        // Contents
        JPanel comp = super.generateBasicComponent();
        WizardStyle.component(comp, contents, VerticalLayout.place(5, true, true));

        // The visible component is the base class's basic panel with the step contents placed
        // inside it.
        super.setComponent(comp);

        }

    /**
     * Always true because the step has nothing to validate; closing happens through the button,
     * not through wizard navigation.
     */
    public final boolean canProceed()
        {
        return true;
        }

    public final void processEvent(String eventName, Object eventObject)
        {

        if (eventName.equals("activatedStep"))
            {

            // Clears any success or error text left from an earlier activation of the same step.
            setStatus(EMPTY);

            }

        if (eventName.equals("deactivatedStep"))
            {


            }

        if (eventName.equals("cancelledWizard"))
            {

            }

        if (eventName.equals("stoppedWizard"))
            {

            }

        }

    /**
     * This method is invoked as an action response. It closes the currently
     * opened Run, unless no Run or a group of Runs is opened.
     */
    @Override
    public final void actionPerformed(ActionEvent evt)
        {

        if (evt.getSource() == closeButton)
            {

            try
                {


                // Blanks the label first so that an earlier outcome is not still shown while the
                // checks run or a dialog is open.
                setStatus(EMPTY);

                final MoMaDataType projectDataType = this.viewer.getProjectDataType();

                // First of three guards. Each guard sets ERROR, logs a message, shows an info
                // dialog with no parent component and returns before anything is closed.
                if (projectDataType == null)
                    {

                    setStatus(ERROR);

                    Message.print("CloseRunStep", "No currently opened mapping Mapping Resource");

                    MessageDialog.showInfoDialog(
                                                   null,
                                                   Settings.getLanguage("ext_panorama.close.run.step.dialog.message",
                                                                        "No currently opened Mapping Resource"),
                                                   Settings.getLanguage("ext_panorama.close.run.step.dialog.title",
                                                                        "Close"));


                    return;

                    }

                final Project project = projectDataType.getProject();

                // The data type can exist without holding a project, so this is checked separately
                // from the data type itself.
                if (project == null)
                    {

                    setStatus(ERROR);

                    Message.print("CloseRunStep", "No Mapping Resource opened");

                    MessageDialog.showInfoDialog(
                                                   null,
                                                   Settings.getLanguage("ext_panorama.close.run.step.dialog.message1",
                                                                        "No Mapping Resource opened"),
                                                   Settings.getLanguage("ext_panorama.close.run.step.dialog.title",
                                                                        "Close"));


                    return;

                    }

                // A group of Runs is refused here, so this step closes only a single Run.
                if (project.getType() instanceof GroupProject)
                    {

                    setStatus(ERROR);

                    Message.print("CloseRunStep", "There is a group project opened");

                    MessageDialog.showInfoDialog(
                                                   null,
                                                   Settings.getLanguage("ext_panorama.close.run.step.dialog.message2",
                                                                        "There is a Group of Runs opened"),
                                                   Settings.getLanguage("ext_panorama.close.run.step.dialog.title",
                                                                        "Close"));


                    return;

                    }
                
                // Reached only when all three guards pass.
                viewer.closeCurrentProject();

                wizard.getEventManager().fireCanFinish(true);
                // Cancel is disabled after the close because the project is already closed; finish
                // is enabled so the user can leave the wizard.
                wizard.getEventManager().fireCanCancel(false);
                wizard.getEventManager().fireStepStatesChange();

                // Success is shown only if closeCurrentProject and the three event calls returned
                // without throwing.
                setStatus(SUCCESS);

                }
            catch (Exception ex)
                {

                // Any exception from the viewer, the dialogs or the event manager ends here, so
                // the label shows failure instead of the exception escaping the button handler.
                Message.printError("CloseRunStep", ex, "Error while closing Mapping Resource");
                setStatus(ERROR);

                }

            }


        }

    /**
     * Maps SUCCESS and ERROR to localized texts; any other code, including EMPTY, sets the label
     * to the empty string.
     */
    private void setStatus(int code)
        {

        if (code == SUCCESS)
            {



            statusLabel.setText(Settings.getLanguage("ext_panorama.step.success.label.operation", "Operation successful"));



            }
        else if (code == ERROR)
            {

            statusLabel.setText(Settings.getLanguage("ext_panorama.step.not.success.label", "Operation not successful"));


            }
        else
            {
            statusLabel.setText("");

            }

        }

    }
