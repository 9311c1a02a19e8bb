/*
 * Provides a single wizard step in which the user picks an Orbit oblique project file, names it,
 * and adds it with the Add button. The file button fills the read-only path field and proposes a
 * name. The Add button runs addProject, which finds the project properties and checks the
 * directory. It then registers a ProjectDeclaration with the viewer manager, stores the
 * configuration on the server and opens the project. The declaration field carries the added
 * project from addProject to processEvent: on cancel that project is closed if open and removed
 * from the server, and every wizard-ending event clears the fields and marks the extension's
 * wizard as no longer open.
 */
package com.torvibex.app.ext.oblique.project.wizard;

import com.torvibex.app.ext.mapping.license_restrictions.DataLicenseTypeRestrictions;
import com.torvibex.app.ext.mapping.request.RemoveProjectRequest;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.oblique.ObliqueExtension;
import com.torvibex.app.ext.oblique.client.manager.ObliqueViewerManager;
import com.torvibex.app.ext.oblique.project.Project;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.layout.TableLayout2;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Step that allows selecting a oblique project.
 */
public final class AddProjectStep extends AbstractWizardStep implements I_WizardStep2,
        ActionListener {

    /** Status values of the step. */
    private static final int STATUS_OK = 0;
    /**
     * Only setStatus reads these values: STATUS_OK and STATUS_FAILED show a localized message, and
     * STATUS_IDLE empties the status label.
     */
    private static final int STATUS_FAILED = 1;
    private static final int STATUS_IDLE = 2;

    /** Parent wizard. */
    private I_Wizard wizard;

    /** Viewer manager. */
    private ObliqueViewerManager viewerManager;

    // COMPONENTS
    private JTextField nameField;
    /**
     * The root directory field holds whatever path the file chooser returned; addProject accepts a
     * project directory, the project file itself, or a directory containing a subdirectory named
     * after the project.
     */
    private JTextField rootDirectoryField;
    private JButton fileSelectionButton;
    private JButton addButton;
    private JLabel statusLabel;

    /** Current added declaration. */
    private ProjectDeclaration declaration;

    /**
     * Create a step that allows to add a oblique project
     *
     * @param wizard Parent wizard
     * @param viewerManager Viewer management module associated to this step.
     */
    public AddProjectStep(final I_Wizard wizard,
                          final ObliqueViewerManager viewerManager) {
        // Delegates with the localized step name and tooltip; the viewer manager is checked by the
        // other constructor.
        this(wizard, viewerManager,
                Settings.getLanguage("oblique.project.add.name", "Add"),
                Settings.getLanguage("oblique.project.add.tooltip", "Add oblique project"));
    }

    /**
     * Creates a step that allows to add a new project.
     *
     * @param wizard Parent wizard of this step.
     * @param viewerManager Viewer management module associated to this step.
     * @param name Step's name
     * @param tooltip Step's tooltip.
     */
    public AddProjectStep(final I_Wizard wizard,
                          final ObliqueViewerManager viewerManager,
            final String name, final String tooltip) {
        super(wizard, name, tooltip);

        // Only the viewer manager is checked, and the step fails at construction because
        // addProject and processEvent dereference it on every use.
        if (viewerManager == null) {
            throw new IllegalArgumentException("AddProjectStep : The oblique module" +
                    " is null");
        }

        this.wizard = wizard;
        this.viewerManager = viewerManager;

        // STEP COMPONENT
        JPanel stepComponent = WizardStyle.stepPanel();

        // INFORMATION CONTAINER
        JPanel infoComponent = OrbitComponents.createPanel();
        infoComponent.setLayout(new TableLayout2(2, new Insets(10, 10, 10, 10), 5, 10));

        WizardStyle.text(stepComponent, Settings.getLanguage(
                "oblique.project.add.text1", "Select an Orbit oblique project") + " : ", 10);

        // ADD BUTTON
        addButton = OrbitComponents.createButton(Settings.getLanguage(
                "oblique.project.add.button", "Add Project"));
        addButton.addActionListener(this);

        infoComponent.add(OrbitComponents.createLabel(Settings.getLanguage(
                "oblique.project.add.project.label", "Project") + " : "));
        // Not editable, so the path changes only through the file chooser in actionPerformed or
        // through reset.
        rootDirectoryField = OrbitComponents.createTextFieldNotEditable(19);
        fileSelectionButton = OrbitLookAndFeel.getFileSelectionButton();
        // The step listens to both of its buttons, and actionPerformed tells them apart by event
        // source.
        fileSelectionButton.addActionListener(this);
        infoComponent.add(OrbitLookAndFeel.getFileSelectionPanel(rootDirectoryField,
                fileSelectionButton), TableLayout2.place(true, false));

        infoComponent.add(OrbitComponents.createLabel(Settings.getLanguage(
                "oblique.project.add.name.label", "Name") + " : "));
        nameField = OrbitComponents.createTextField();
        infoComponent.add(nameField, TableLayout2.place(true, false));

        // ADD INFORMATION PANEL
        WizardStyle.components(stepComponent, new JComponent[]{infoComponent}, 5);
        WizardStyle.text(stepComponent, Settings.getLanguage("oblique.project.add.text2",
                "Click on the button to add the selected project")
                + " : ", 10);

        // ADD-BUTTON ROW
        WizardStyle.components(stepComponent, new JComponent[]{addButton}, 10);

        // STATUS LABEL
        statusLabel = OrbitComponents.createLabel("");
        WizardStyle.components(stepComponent, new JComponent[]{statusLabel},
                8);

        // ADD STEP COMPONENT
        JPanel component = super.generateBasicComponent();
        WizardStyle.component(component, stepComponent, VerticalLayout.place(5, true,
                true));
        super.setComponent(component);
    }

    @Override
    public boolean canProceed() {
        // Always true, so moving on is never blocked here; completion is gated instead by
        // fireCanFinish, which addProject raises only after the project opens, while
        // AddProjectWizard starts with finish disabled.
        return true;
    }

    /**
     * Adds the project selected in the step's fields, registers its
     * configuration on the server and opens it.
     */
    private void addProject() {
        File projectFile;
        File projectDirectory;
        boolean modCreation;

        try {
            // Clearing the declaration first means a failed attempt leaves nothing for a later
            // cancel to remove; once set further down, it stays set even if a later call throws,
            // so cancelling still removes a half-added project.
            declaration = null;
            setStatus(STATUS_IDLE);

            String name = nameField.getText();

            // An empty name is rejected before the directory is looked at.
            if (name.length() == 0) {
                Message.printError("AddProjectStep", "No name");
                setStatus(STATUS_FAILED);
                return;
            }
            String res;
            // Each substring reported by MappingUtil.checkWrongCharacters is replaced with an
            // underscore until none remains; for instance, if it reported "/" for "a/b", the name
            // would become "a_b".
            while( (res = MappingUtil.checkWrongCharacters(name)) != null) {
                name = name.replace(res, "_");
            }

            String rootDirectory = rootDirectoryField.getText();
            if (rootDirectory.length() == 0) {
                Message.printError("AddProjectStep", "No root directory");
                setStatus(STATUS_FAILED);
                return;
            }

            Message.print("AddProjectStep", "Adding project '" + name + "'");

            // The project directory is resolved in three tries: the selected path itself, then its
            // parent (for when the path is the project file), then a subdirectory of it named
            // after the project. Only a failed third try shows an error dialog.
            String projectProperties = Project.getProjectPropertiesFile(rootDirectory);

            // First check the rootDirectory
            if (projectProperties != null && FileSystem.exists(projectProperties)) {
                modCreation = FileSystem.exists(projectProperties);
                projectDirectory = new File(rootDirectory);
                Message.print("AddProjectStep", "Existing oblique directory is '"
                        + rootDirectory + "'");
            } else {
                // Then check the parent as the user MAY have selected the project file
                projectDirectory = new File(rootDirectory).getParentFile();
                // Example: for a selected file .../Harbor/orbit_oblique.oop, the parent .../Harbor
                // is checked here.
                projectProperties = Project.getProjectPropertiesFile(
                        projectDirectory.getPath());
                if (projectProperties == null || !FileSystem.exists(projectProperties)) {
                    // Last try is root/name, so a root of .../projects with the name Harbor gives
                    // .../projects/Harbor.
                    projectDirectory = new File(rootDirectory, name);
                    projectProperties = Project.getProjectPropertiesFile(
                            projectDirectory.getPath());
                    if (projectProperties != null) {
                        FileSystem.exists(projectProperties);
                    }
                    modCreation = FileSystem.exists(projectProperties);
                    if (!modCreation) {
                        Message.printError("AddProjectStep", "No oblique directory at '"
                                + rootDirectory + "'");
                        setStatus(STATUS_FAILED);
                        final String title = Settings.getLanguage(
                                "oblique.project.add.dialog.title", "Add project");
                        MessageDialog.showErrorDialog(null, Settings.getLanguage(
                                        "oblique.project.add.notfound",
                                        "The selected file and location"
                                                + " has not been recognized as "
                                                + "a processed Orbit Oblique "
                                                + "project"), title);
                        return;
                    }
                } else {
                    modCreation = true;
                    Message.print("AddProjectStep", "Existing oblique parent directory "
                            + "is '" + projectDirectory + "'");
                    rootDirectory = projectDirectory.getParentFile().getPath();
                }
            }

            // The properties path is recomputed from the final project directory, whichever of the
            // three tries matched.
            projectProperties = Project.getProjectPropertiesFile(
                    projectDirectory.getPath());

            if (projectProperties == null) {
                Message.printError("AddProjectStep", "Unable to find the project "
                        + "properties in '" + projectDirectory + "'");
                setStatus(STATUS_FAILED);
                return;
            }

            // The project.file property gives the project file path, trimmed of surrounding
            // whitespace and then resolved against projectDirectory.
            String projectPath = Project.getPropertyProjectFile(
                    projectProperties).trim();
            if (projectPath.length() == 0 && !modCreation) {
                Message.printError("AddProjectStep", "Missing 'project.file' property "
                        + "in the project properties '"
                        + projectProperties + "'");
                setStatus(STATUS_FAILED);
                return;
            }
            projectFile = new File(projectDirectory, projectPath);

            // The license check below is given the folder that holds the project file, not the
            // path the user selected.
            Message.print("AddProjectStep", "Project file is '" + projectPath + "'");

            // Verify the project file is in an Orbit OBLIQUE directory
            boolean isOblique = DataLicenseTypeRestrictions.checkMappingDirectory(
                    projectFile.getParentFile());

            if (!isOblique) {
                Message.printError("AddProjectStep", "Invalid project directory");
                setStatus(STATUS_FAILED);
                return;
            }

            // Project found and valid --> create the declaration
            Properties declarationProperties = new Properties();
            // The declaration carries only the resolved project file path, under the ProjectFile
            // key, together with the cleaned-up name.
            declarationProperties.setProperty("ProjectFile",
                    projectFile.getPath());

            // Create the declaration and add it to the viewer manager
            declaration = new ProjectDeclaration(name,
                    declarationProperties);

            Message.print("AddProjectStep", "Adding declaration");
            // The declaration is registered before the server configuration and the open. A
            // failure in those later calls leaves it in the declaration field, where a cancel will
            // find and remove it.
            viewerManager.addProject(declaration, true);

            // Set the configuration to the server
            ObliqueExtension.setConfiguration(
                    viewerManager.getContext().getExtensionServer(),
                    viewerManager.getContext().getApplication().getServerLogin().
                    getLoginId(),
                    name,
                    viewerManager.getContext().getApplication().
                        getUserLoginName());

            Project project = OpenProject.setProject(viewerManager.getExtension(),
                    declaration, false);
            // A null result from OpenProject.setProject counts as failure: finish stays disabled
            // and the status shows failure.
            if (project != null) {
                String userName = viewerManager.getContext().
                        getApplication().getUserLoginName();
                // Only after a successful open is the add logged in the project directory under
                // the user's login name and the wizard allowed to finish.
                MappingUtil.writeAddLogObject(project.getProjectDirectory(), userName);
                wizard.getEventManager().fireCanFinish(true);
                wizard.getEventManager().fireStepStatesChange();
                setStatus(STATUS_OK);
            } else {
                setStatus(STATUS_FAILED);
            }
        } catch (Exception e1) {
            // Any exception in the sequence ends with the failed status; steps already done, such
            // as registering the declaration, are not rolled back here.
            Message.printError("AddProjectStep", e1, "Error while adding project");
            setStatus(STATUS_FAILED);
        }
    }

    /**
     * Reset the GUI of the step to its default state.
     */
    private void reset() {
        // Clears both input fields and the status label but leaves declaration as is, so callers
        // that need it cleared do that themselves.
        nameField.setText("");
        rootDirectoryField.setText("");
        setStatus(STATUS_IDLE);
    }

    @Override
    public void processEvent(final String event, final Object data) {
        // ACTIONS THAT HAVE TO BE DONE IN EVERY CASE
        if (event.equals("activatedStep")) {
            // Re-activating the step forgets the previously added project, so a later cancel will
            // not remove it.
            declaration = null;
            reset();
        }

        if (event.equals("deactivatedStep")) {
        }

        if (event.equals("cancelledWizard")) {
            // PERFORM ACTIONS !
            try {
                // AN ADDED PROJECT WAS CANCELED --> REMOVE IT
                if (declaration != null) {
                    Message.print("AddProjectStep", "Removing project '"
                            + declaration.getName() + "'");
                    // An open project is closed before removal, and the user is asked first.
                    if (OpenProject.isCurrentProject(viewerManager, declaration)) {
                        Message.print("AddProjectStep", "Project '"
                               + declaration.getName() + "' is open");
                        // The project is currently open: ask the user before closing it.
                        final String title = Settings.getLanguage(
                                "oblique.remove.project.title", "Remove project");
                        int answer = MessageDialog.showQuestionDialog(null,
                                Settings.getLanguage("oblique.remove.project.message1",
                                        "You are about to remove the currently "
                                                + "opened project.") + "\n"
                                        + Settings.getLanguage(
                                        "oblique.remove.project.message2",
                                        "If continued this project will be closed "
                                                + "and removed."),
                                title, 2);
                        // Any answer other than 1 keeps the project: the step resets and ends the
                        // wizard without removing anything from the server.
                        if (answer != 1) {
                            reset();
                            viewerManager.getExtension().setWizardOpen(false);
                            return;
                        }
                        Message.print("AddProjectStep", "Closing the current project");
                        viewerManager.closeCurrentProject();
                    }

                    // Removal is done on the extension server by project name, using the same
                    // login id that addProject used when storing the configuration; the
                    // configuration is then refreshed.
                    I_Service service = viewerManager.getContext().getExtensionServer();
                    String applicationId = viewerManager.getContext().
                            getApplication().getServerLogin().getLoginId();

                    // Remove the project from the server and refresh the configuration
                    service.process(new RemoveProjectRequest(applicationId,
                            new String[]{declaration.getName()}));

                    ObliqueExtension.refreshConfiguration(service, applicationId);
                }
            } catch (Exception e1) {
                // Errors are only logged, and the reset and end-of-wizard flag below still run.
                Message.printError("AddProjectStep", e1, "Error while removing project");
            }

            // RESET GUI AND SEND THE "END OF WIZARD" EVENT
            reset();
            viewerManager.getExtension().setWizardOpen(false);
        }

        // A normal stop keeps the added project and only clears the fields.
        if (event.equals("stoppedWizard")) {
            reset();
            viewerManager.getExtension().setWizardOpen(false);
        }
    }

    @Override
    public void actionPerformed(final ActionEvent event) {
        if (event.getSource() == fileSelectionButton) {
            // The chooser opens at the previously selected path when the field is not empty.
            if (rootDirectoryField.getText().length() > 0) {
                FileSelection.setLastLocation(new File(rootDirectoryField.getText()));
            }
            String newRootDirectory = FileSelection.selectReadFile(Settings.getLanguage(
                    "oblique.project.add.dialog.title",
                    "Add project"), null, null, null);
            if (newRootDirectory != null) {
                File projectFile = new File(newRootDirectory);
                // Only the "orbit_oblique.oop" project file is accepted
                String fileName = projectFile.getName();
                // Any other file name is ignored silently, leaving both fields unchanged. For
                // .../Harbor/orbit_oblique.oop the field gets that path and the name becomes
                // Harbor, which addProject then resolves through the parent-directory try.
                if (fileName.equals("orbit_oblique.oop")) {
                    // Keep the selected file and use its parent's name as project name
                    rootDirectoryField.setText(newRootDirectory);
                    FileSelection.setLastLocation(newRootDirectory);
                    File file = projectFile.getParentFile();
                    nameField.setText(file.getName());
                }
            }
        }
        if (event.getSource() == addButton) {
            // addProject runs synchronously inside the click handler, including its server calls
            // and dialogs.
            addProject();
        }
    }

    /**
     * Set the status of this step.
     * @param status Status to set one of {@link #STATUS_OK}, {@link #STATUS_FAILED}
     * or {@link #STATUS_IDLE}.
     */
    private void setStatus(final int status) {
        if (status == STATUS_OK) {
            statusLabel.setText(Settings.getLanguage("oblique.step.success.label",
                    "Successful operation"));
        } else if (status == STATUS_FAILED) {
            statusLabel.setText(Settings.getLanguage("oblique.step.not.success.label",
                    "Operation not successful"));
        } else {
            // STATUS_IDLE and any other value clear the label.
            statusLabel.setText("");
        }
    }
}
