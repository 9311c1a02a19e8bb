package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A wizard step that does one action on the project of the panorama viewer: a text, the step's
 * own options (addOptions), a start button, a progress bar and a status. The action runs on its
 * own thread; pressing the button again while it runs requests its cancellation. Afterwards the
 * resources of the project data type are reset so that the views show the result.
 */
abstract class ProjectActionStep implements I_WizardStep2, ActionListener {

    /** The panorama viewer. */
    protected final PanoramaViewer viewer;
    /** The step panel. */
    protected final JPanel panel;
    /** The start (and cancel) button. */
    protected final JButton startButton;
    /** The status of the last run. */
    protected final JLabel statusLabel;
    /** The progress bar. */
    protected final ToolProgressBar progressBar;
    /** True while the action runs. */
    protected volatile boolean running;

    /**
     * Build the step panel.
     *
     * @param viewer      The panorama viewer.
     * @param text        The explanation shown on the step.
     * @param buttonText  The text of the start button.
     */
    ProjectActionStep(PanoramaViewer viewer, String text, String buttonText) {
        this.viewer = viewer;
        this.panel = WizardStyle.getPanel();
        WizardStyle.stepTitle(this.panel, getDescription());
        WizardStyle.text(this.panel, text, 5);
        addOptions(this.panel);
        this.startButton = OrbitComponents.createButton(buttonText);
        this.startButton.addActionListener(this);
        this.statusLabel = OrbitComponents.createLabel(GenericSetupWizard.STATUS_NOTHING);
        this.progressBar = new ToolProgressBar();
        WizardStyle.components(this.panel, new JComponent[] { this.startButton, this.statusLabel }, 5);
        WizardStyle.component(this.panel, this.progressBar.getComponent(), 5);
    }

    /**
     * Add the options of the step to its panel (none by default).
     *
     * @param stepPanel The step panel.
     */
    protected void addOptions(JPanel stepPanel) {
        /* The step has no options. */
    }

    /**
     * Do the action.
     *
     * @param project The project of the viewer.
     * @param monitor The progress monitor (cancellation).
     * @return A message of the outcome to show, or null for none.
     * @throws Exception If the action fails.
     */
    protected abstract String process(Project project, ProgressMonitor monitor) throws Exception;

    @Override
    public JComponent getComponent() {
        return this.panel;
    }

    @Override
    public JComponent getHelpComponent() {
        return null;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isCompleted() {
        return !this.running;
    }

    @Override
    public void activatedStep() {
        this.statusLabel.setText(GenericSetupWizard.STATUS_NOTHING);
    }

    @Override
    public boolean canProceed() {
        return !this.running;
    }

    @Override
    public void processEvent(String id, Object object) {
        /* A cancelled or stopped wizard cancels a running action. */
        if (this.running && ("cancelledWizard".equals(id) || "stoppedWizard".equals(id))) {
            this.progressBar.getMonitor().requestCancel();
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() != this.startButton) {
            return;
        }
        if (this.running) {
            this.startButton.setText(OrbitNaming.getCancellingText());
            this.progressBar.getMonitor().requestCancel();
            return;
        }
        final Project project = this.viewer.getProject();
        if (project == null) {
            return;
        }
        final String buttonText = this.startButton.getText();
        this.running = true;
        this.startButton.setText(Settings.getLanguage("ext_panorama.generic.action.cancel", "Cancel"));
        this.statusLabel.setText(GenericSetupWizard.STATUS_IMPORTING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                execute(project);
                startButton.setText(buttonText);
            }
        }, getClass().getSimpleName()).start();
    }

    /**
     * Run the action and show its outcome (called on the worker thread).
     *
     * @param project The project.
     */
    final void execute(Project project) {
        ProgressMonitor monitor = this.progressBar.getMonitor();
        try {
            String outcome = process(project, monitor);
            if (monitor.shouldCancel()) {
                this.statusLabel.setText(GenericSetupWizard.STATUS_CANCELED);
            } else {
                this.statusLabel.setText(GenericSetupWizard.STATUS_DONE);
                if (outcome != null) {
                    MessageDialog.showInfoDialog(this.panel, outcome, getUserName());
                }
            }
            MoMaDataType dataType = this.viewer.getContext().getProjectDataType();
            if (dataType != null) {
                dataType.resetResources(true);
            }
        } catch (Exception e) {
            Message.printError(getClass().getSimpleName(), e, "Error while doing '" + getUserName() + "'");
            this.statusLabel.setText(GenericSetupWizard.STATUS_ERROR);
            MessageDialog.showErrorDialog(this.panel, getUserName() + " : " + e.getMessage(), getUserName());
        } finally {
            monitor.finishTask();
            monitor.resetCancel();
            this.running = false;
        }
    }
}
