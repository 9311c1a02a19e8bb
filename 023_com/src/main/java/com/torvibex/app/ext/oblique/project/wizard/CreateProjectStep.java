/*
 * Collects a project name, a template and a location, and on the create button builds an oblique
 * project in a chosen or derived directory. The template folder is copied into that directory, its
 * parameters are substituted, and the project is then registered and opened. Every edit, selection
 * and file choice runs updateButtonStates, which enables the create and remove-template buttons
 * only when the inputs allow them. projectDeclaration remembers the project made since the step
 * was last activated, so cancelling the wizard can remove it again. Templates can also be imported
 * or deleted, and each time the combo model is rebuilt from the template store.
 */
package com.torvibex.app.ext.oblique.project.wizard;

import com.torvibex.app.ext.mapping.request.RemoveProjectRequest;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.mapping.util.template.ITemplateParametersListener;
import com.torvibex.app.ext.mapping.util.template.TemplateParametersComponent;
import com.torvibex.app.ext.oblique.ObliqueExtension;
import com.torvibex.app.ext.oblique.client.manager.ObliqueViewerManager;
import com.torvibex.app.ext.oblique.project.Project;
import com.torvibex.app.ext.oblique.publics.IObliqueViewer;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.ext.publisher.util.TemplateParameters;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.tool.Components;
import com.torvibex.tool.Files;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.TableLayout2;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Create-project step to create an Oblique project.
 *
 */
public final class CreateProjectStep extends AbstractWizardStep implements ITemplateParametersListener,I_WizardStep2, ActionListener, ItemListener, KeyListener {

    /**
     * Kept so that a successful creation can enable finishing and refresh the step states through
     * the wizard's event manager.
     */
    private I_Wizard wizard;
    /**
     * The same object as the ext argument, cast in the constructor, so ext must be an
     * ObliqueViewerManager or construction fails with a ClassCastException.
     */
    private ObliqueViewerManager viewerManager;
    private JTextField nameField;
    private JComboBox typeComboBox;
    private JButton addTemplateButton;
    private JButton removeTemplateButton;
    private JTextField locationField;
    private JButton locationButton;
    private JButton createButton;
    private JLabel statusLabel;
    /**
     * Panel for the per-template parameters such as the two CRS values; this step is passed as its
     * listener.
     */
    private TemplateParametersComponent templateParameters;
    /**
     * Non-null only after createProject has registered a project. It is cleared at the start of
     * each creation and on step activation, and a cancel removes the project it names.
     */
    private ProjectDeclaration projectDeclaration;

    /**
     * Create the step.
     *
     * @param wizard the parent wizard
     * @param ext the parent extension
     */
    public CreateProjectStep(I_Wizard wizard, IObliqueViewer ext) {
        // Uses localized step name and tooltip, falling back to the given English text when no
        // language entry exists.
        this(wizard, ext, Settings.getLanguage("oblique.project.create.name", "Create"), Settings.getLanguage("oblique.project.create.tooltip", "Create oblique project"));
    }

    /**
     * Create the step.
     *
     * @param wizard the parent wizard
     * @param ext the parent extension
     * @param name the name of the step
     * @param tooltip the tooltip of the step
     */
    public CreateProjectStep(I_Wizard wizard, IObliqueViewer ext, String name, String tooltip) {
        super(wizard, name, tooltip);
        // Rejected here because a cast of null succeeds, so a null module would otherwise only
        // fail on first use of viewerManager.
        if (ext == null) {
            throw new IllegalArgumentException("CreateProjectStep : The oblique module is null");
        }

        this.wizard = wizard;
        this.viewerManager = (ObliqueViewerManager) ext;

        JPanel step = WizardStyle.stepPanel();

        /** Name, type and location panel **/
        JPanel basicPanel;
        basicPanel = OrbitComponents.createPanel();
        // Two-column table, so components must be added in label-then-field pairs to keep each row
        // aligned.
        basicPanel.setLayout(new TableLayout2(2, new Insets(10, 10, 10, 10), 5, 5));

        /** Text **/
        WizardStyle.text(step, Settings.getLanguage("oblique.project.create.text1", "Specify the project parameters."), 10);

        /** Button create **/
        createButton = OrbitComponents.createButton(Settings.getLanguage("oblique.project.create.button", "Create"));
        // Creation happens only on this click, routed through actionPerformed to createProject.
        createButton.addActionListener(this);

        /** Name **/
        basicPanel.add(OrbitComponents.createLabel(Settings.getLanguage("oblique.project.create.name.label", "Name") + " : "));
        nameField = OrbitComponents.createTextField();
        // Each released key in the name field re-evaluates the button states.
        nameField.addKeyListener(this);
        basicPanel.add(nameField, TableLayout2.place(true, false));

        /** Type list **/
        DefaultComboBoxModel model = createTemplateModel(viewerManager);
        typeComboBox = OrbitComponents.createComboBox(model);
        Components.setPreferredWidth(typeComboBox, 200);
        // A selection change reloads the parameter panel for the new template and rechecks the
        // buttons.
        typeComboBox.addItemListener(this);

        /** Add template **/
        addTemplateButton = OrbitComponents.createButton(Resources.getImageIcon("action_plus.png"));
        addTemplateButton.setPreferredSize(new Dimension(20, 24));
        addTemplateButton.addActionListener(this);

        /** Remove template **/
        removeTemplateButton = OrbitComponents.createButton(Resources.getImageIcon("action_minus.png"));
        removeTemplateButton.setPreferredSize(new Dimension(20, 24));
        removeTemplateButton.addActionListener(this);

        JPanel typePanel = OrbitComponents.createPanel(new HorizontalLayout());
        typePanel.add(typeComboBox, HorizontalLayout.place(0));
        typePanel.add(addTemplateButton, HorizontalLayout.place(2));
        typePanel.add(removeTemplateButton, HorizontalLayout.place(2));

        basicPanel.add(OrbitComponents.createLabel(Settings.getLanguage("oblique.project.create.type", "Type") + " : "));
        basicPanel.add(typePanel);

        basicPanel.add(OrbitComponents.createLabel(Settings.getLanguage("oblique.project.create.location", "Location") + " : "));
        locationField = OrbitComponents.createTextField(18);
        locationField.addKeyListener(this);
        // Opens a directory chooser whose result is written into locationField.
        locationButton = OrbitLookAndFeel.getFileSelectionButton();
        locationButton.addActionListener(this);
        basicPanel.add(OrbitLookAndFeel.getFileSelectionPanel(locationField, locationButton), TableLayout2.place(true, false));

        /** Template parameters **/
        String templatesHRef = Settings.getLanguage("oblique.project.create.templates.value", "https://kb.example/oblique_mapping/desktop/core/manage_import/templates");
        templateParameters = new TemplateParametersComponent(viewerManager.getContext().getApplication(),this,templatesHRef, false);

        WizardStyle.components(step, new JComponent[]{basicPanel}, 0);
        WizardStyle.components(step, new JComponent[]{templateParameters.getPanel()}, 0);
        WizardStyle.text(step, Settings.getLanguage("oblique.project.create.text2", "Press the button below to create a new project."), 5);
        WizardStyle.components(step, new JComponent[]{createButton}, 5);

        statusLabel = OrbitComponents.createLabel("");
        WizardStyle.components(step, new JComponent[]{statusLabel}, 2);
        
        // The superclass frame is built first, then the step panel is placed inside it and
        // installed as the step component.
        JPanel mainPanel = super.generateBasicComponent();
                
        WizardStyle.component(mainPanel, step, VerticalLayout.place(5, true, true));
        super.setComponent(mainPanel);

        // The model starts on the "-choose-" placeholder, so both the create and remove-template
        // buttons begin disabled.
        updateButtonStates();
    }

    /**
     * Update states of the buttons depending on the parameters.
     */
    private void updateButtonStates() {
        // Checks are ordered and stop at the first failure: a real template, then an existing
        // directory, then a non-blank name. Only the remove button depends on the template alone.
        Object item = typeComboBox.getSelectedItem();
        ItemHolder ih = (ItemHolder) item;
        if (ih.getObject() == null) {
            removeTemplateButton.setEnabled(false);
            createButton.setEnabled(false);
            return;
        } else {
            // The title is the template folder name. Templates found in the program directory
            // cannot be removed, so the remove button is enabled only for added templates.
            String templateKey = ih.getTitle();
            removeTemplateButton.setEnabled(!viewerManager.isTemplateInProgramDirectory(templateKey));
        }

        String location = locationField.getText();
        // An empty location gives a File that is not a directory, so an unset location keeps the
        // create button off.
        File locationFile = new File(location);

        if (!locationFile.isDirectory()) {
            createButton.setEnabled(false);
            return;
        }

        String projectName = nameField.getText();
        // Trimmed, so a name of "  " counts as empty, while createProject later accepts such a
        // name because it checks only the untrimmed length.
        if (projectName.trim().length() == 0) {
            createButton.setEnabled(false);
            return;
        }

        createButton.setEnabled(true);
    }

    /**
     * Select a project template.
     * @param type the name of the template to select
     */
    private void selectTemplate(String type) {
        // Linear search by folder name that skips the placeholder; with no match the current
        // selection stays unchanged.
        DefaultComboBoxModel model = (DefaultComboBoxModel) typeComboBox.getModel();
        for (int i = 0; i < model.getSize(); i++) {
            ItemHolder ih = (ItemHolder) model.getElementAt(i);
            Object o = ih.getObject();
            if (o != null) {
                String key = ih.getTitle();
                if (key.equals(type)) {
                    // Selecting a different item makes the combo box fire item events, which
                    // reload the parameter panel and the button states.
                    model.setSelectedItem(ih);
                    return;
                }
            }
        }
    }

    /**
     * Determine the combo box model with a list of project types.
     *
     * @param ext the oblique viewer manager
     * @return a combo box model
     */
    private static DefaultComboBoxModel createTemplateModel(ObliqueViewerManager ext) {
        // Each entry holds the project type as its object and the template folder name as its
        // title. The placeholder is the only entry whose object is null.
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        model.addElement(new ItemHolder(null, Settings.getLanguage("uif.choose", "-choose-")));

        try {
            File[] templates = ext.getProjectTemplates();
            for (int i = 0; i < templates.length; i++) {
                File template = templates[i];
                String templateKey = template.getName();
                String projectPropertiesFile = Project.getProjectPropertiesFile(template.getPath());
                // Folders without a project properties file are skipped, so they never appear in
                // the list.
                if (projectPropertiesFile != null && FileSystem.exists(projectPropertiesFile)) {
                    String value = Project.getPropertyProjectType(projectPropertiesFile);
                    Message.print("CreateProjectStep", "Add item with type '" + value + "' and name '" + templateKey + "'");
                    model.addElement(new ItemHolder(value, templateKey));
                }
            }
        } catch (Exception e) {
            // A failure stops the scan but still returns the entries added so far, always
            // including the placeholder.
            Message.printError("CreateProjectStep", e, "Error while fill combobox with templates.");
        }

        return model;
    }

    /**
     * Navigation is never blocked by this step; finishing is enabled separately by fireCanFinish
     * once a project exists.
     */
    public boolean canProceed() {
        return true;
    }

    /**
     * Create the project.
     *
     */
    private void createProject() {
        try {
            // Cleared first so that after any early return or exception a later cancel removes
            // nothing.
            projectDeclaration = null;

            // 2 blanks the status label, so the early returns below end with no success or failure
            // shown.
            setStatus(2);

            String projectName = nameField.getText();
            if (projectName.length() == 0) {
                return;
            }

            String projectNameF = projectName;
            // Repeats until MappingUtil.checkWrongCharacters reports nothing, replacing each
            // reported substring with "_". For example, if it reports "/" for "a/b", the name
            // becomes "a_b". The cleaned name is used for the directory, the declaration and the
            // permissions.
            for (String illegalString = MappingUtil.checkWrongCharacters(projectNameF); illegalString != null; illegalString = MappingUtil.checkWrongCharacters(projectNameF)) {
                projectNameF = projectNameF.replace(illegalString, "_");
            }
            projectName = projectNameF;

            ItemHolder ih = (ItemHolder) typeComboBox.getSelectedItem();
            if (ih == null) {
                return;
            }

            // The project type read from the template's properties; null means the placeholder is
            // selected.
            String type = (String) ih.getObject();
            if (type == null) {
                return;
            }

            String location = locationField.getText();
            if (location.length() == 0) {
                return;
            }

            Message.print("CreateProjectStep", "Creating project '" + projectName + "' (" + type + ")");

            String templateKey = ih.getTitle();

            // The name of the directory with the template files
            Message.print("CreateProjectStep", "Template folder '" + templateKey + "'");

            // The template directory
            File projectTemplateDirectory = viewerManager.getProjectTemplate(templateKey);
            if (projectTemplateDirectory.exists() == false) {
                Message.print("CreateProjectStep", "Failed to find project template directory '" + projectTemplateDirectory.getPath() + "'");
                setStatus(1);
                return;
            }

            // Check the template parameter for CRS
            if (!templateParameters.checkTemplateParameterCRS()) {
                Message.print("CreateProjectStep", "Wrong CRS for '{PARAM_CRS}' template parameter");

                setStatus(1);
                String m = OrbitNaming.getTextChooseCRS();
                String t = Settings.getLanguage("oblique.project.template.parameter.crs.message", "Wrong template parameter 'CRS'");
                MessageDialog.showErrorDialog(getComponent(), t, m);
                return;
            }

            // Check the template parameter for CRS2
            if (!templateParameters.checkTemplateParameterCRS2()) {
                Message.print("CreateProjectStep", "Wrong CRS for '{PARAM_CRS2}' template parameter");

                setStatus(1);
                String m = OrbitNaming.getTextChooseCRS();
                String t = Settings.getLanguage("oblique.project.template.parameter.crs2.message", "Wrong template parameter 'CRS2'");
                MessageDialog.showErrorDialog(getComponent(), t, m);
                return;
            }

            // Check if in the current directory a project exists
            File projectDirectory;
            // Three cases decide the target. With location /data/p: if /data/p holds project
            // properties it is reused, else if /data does it is reused, else /data/p/<name> is
            // used.
            boolean existingProject = false;
            String projectPropertiesFile = Project.getProjectPropertiesFile(location);
            if (projectPropertiesFile != null && FileSystem.exists(projectPropertiesFile)) {
                existingProject = FileSystem.exists(projectPropertiesFile);
                Message.print("CreateProjectStep", "Existing oblique directory is '" + location + "'");

                projectDirectory = new File(location);

            } else {
                // look one level up if a project is already existing
                File parentDirectory = new File(location).getParentFile();
                String parentPropertiesFile = Project.getProjectPropertiesFile(parentDirectory.getPath());
                if (parentPropertiesFile != null && FileSystem.exists(parentPropertiesFile)) {
                    Message.print("CreateProjectStep", "Existing oblique parent directory is '" + parentDirectory + "'");
                    projectDirectory = parentDirectory;
                    // The parent case always marks the project as existing, so no template is
                    // copied over it.
                    parentDirectory.getParentFile().getPath();
                    existingProject = true;

                } else {
                    // Default is to create a sub-directory
                    projectDirectory = new File(location, projectName);
                    String subPropertiesFile = Project.getProjectPropertiesFile(projectDirectory.getPath());
                    // In the subfolder case the project counts as existing only when an earlier
                    // run already left a properties file there.
                    if (subPropertiesFile != null) {
                        existingProject = FileSystem.exists(subPropertiesFile);
                    }
                    if (existingProject) {
                        Message.print("CreateProjectStep", "Existing oblique subdirectory is '" + projectDirectory + "'");
                    } else {
                        Message.print("CreateProjectStep", "New oblique directory is '" + projectDirectory + "'");
                    }

                    if (projectDirectory.exists() == false) {
                        // Created before copying, so the template copy has a destination even for
                        // a new path.
                        projectDirectory.mkdirs();
                    }
                }
            }

            // Copy the template into the project directory
            if (!existingProject) {
                Message.print("CreateProjectStep", "Copying project template directory '" + projectTemplateDirectory.getPath() + "' to '" + projectDirectory.getPath() + "'");
                Files.copyDirectory(projectTemplateDirectory, projectDirectory, true, new byte[4096], false);
            }

            // Determine the project properties
            projectPropertiesFile = Project.getProjectPropertiesFile(projectDirectory.getPath());
            if (projectPropertiesFile == null) {
                Message.printError("CreateProjectStep", "Unable to find the project properties in '" + projectDirectory + "'");
                return;
            }

            /** Set template parameters **/
           Properties templateProperties = templateParameters.getTemplateProperties();
           // Substitution over the whole project directory runs only when the panel supplied at
           // least one parameter.
           if (templateProperties.size() > 0) {
           Message.print("CreateProjectStep", "Process directory with template parameters");
           TemplateParameters.processDirectory(projectDirectory, templateProperties);
            }

            // Determine project file
            String projectFile = Project.getPropertyProjectFile(projectPropertiesFile).trim();
            // An empty project.file is fatal only for a new project. For an existing one it
            // continues, and lasProjectFile then resolves to the project directory itself.
            if (projectFile.length() == 0 && !existingProject) {
                Message.printError("CreateProjectStep", "Missing 'project.file' property in the project properties '" + projectPropertiesFile + "'");
                return;
            }

            /** Add missing folders in images directory **/
            templateParameters.setImageTypeTemplateParameters(projectDirectory);

            File lasProjectFile = new File(projectDirectory, projectFile);
            Message.print("CreateProjectStep", "Project file is '" + projectFile + "'");

            // Create the project declaration
            Properties properties = new Properties();
            // The declaration carries only the project file path under the key ProjectFile.
            properties.setProperty("ProjectFile", lasProjectFile.getPath());
            projectDeclaration = new ProjectDeclaration(projectName, properties);

            //Add to all available projects 
            Message.print("CreateProjectStep", "Adding declaration");
            // From here on projectDeclaration is set, so a later cancel of the wizard removes this
            // project.
            viewerManager.addProject(projectDeclaration, true);

            // Add user-permissions to new project
            I_Service service = viewerManager.getContext().getExtensionServer();
            String login = viewerManager.getContext().getApplication().getServerLogin().getLoginId();
            Message.print("CreateProjectStep", "- Update user-permissions -");
            // Grants the current server login and user access to the new project name on the
            // extension server.
            ObliqueExtension.setConfiguration(service, login, projectName, viewerManager.getContext().getApplication().getUserLoginName()); 

            // Open the new project
            Project project = OpenProject.setProject(viewerManager.getExtension(), projectDeclaration, true);
            // The import log entry is written only when the project actually opened.
            if (project != null) {
                // write into the import log the user, template-name and crs
                String username = viewerManager.getContext().getApplication().getUserLoginName();
                String crs = templateParameters.getTemplateCRS();
                String crs2 = templateParameters.getTemplateCRS2();
                MappingUtil.writeImportLogObject(project.getProjectDirectory(), username, templateKey, crs, crs2);
            }

            // Finishing becomes possible only here, after registration, permissions and opening
            // have all run without an exception.
            wizard.getEventManager().fireCanFinish(true);
            wizard.getEventManager().fireStepStatesChange();

            // The success status is shown only when no earlier step returned or threw.
            setStatus(0);

            Message.print("CreateProjectStep", "Start Setup Project Wizard? " + !existingProject);
            // Only newly created projects go on to the setup wizard; existing projects skip it.
            if (!existingProject) {
                viewerManager.setup();
            }         
            
            templateParameters.clearParametersTab();
            
        } catch (Exception e) {
            // Any failure is logged and the status label keeps its last value, usually blank.
            // Steps already done, such as copied files or a registration, stay in place.
            Message.printError("CreateProjectStep", e, "Error while creating project");
        }
    }

    /**
     * Revert the step back to its default state.
     */
    private void resetStep() {
        // Resets every input. Selecting index 0 returns the combo box to the placeholder, and
        // updateButtonStates then disables both buttons.
        nameField.setText("");
        typeComboBox.setSelectedIndex(0);
        locationField.setText("");
        templateParameters.clearComponent();
        setStatus(2);
        updateButtonStates();
    }

    /**
     * Reacts to the wizard lifecycle ids. Cancelling tries to undo the project made in this
     * activation, while stopping keeps it.
     */
    public void processEvent(String id, Object source) {

        if (id.equals("activatedStep")) {
            // Forgets the previous declaration, so a cancel only undoes projects created during
            // this activation.
            projectDeclaration = null;
            resetStep();
        }

        if (id.equals("deactivatedStep")) {
        }

        if (id.equals("cancelledWizard")) {
            // The labelled block lets a declined close skip the removal while resetStep and the
            // wizard-open flag below still run.
            removeProject:
            try {
                if (projectDeclaration != null) {
                    Message.print("CreateProjectStep", "Removing project '" + projectDeclaration.getName() + "'");

                    // check if the project is already open
                    if (OpenProject.isCurrentProject(viewerManager, projectDeclaration)) {
                        Message.print("CreateProjectStep", "Project '" + projectDeclaration.getName() + "' is open");
                        String title = Settings.getLanguage("oblique.remove.project.title", "Remove project");
                        String message = Settings.getLanguage("oblique.remove.project.message1", "You are about to remove the currently opened project.")
                                + "\n" + Settings.getLanguage("oblique.remove.project.message2", "If continued this project will be closed and removed.");
                        // Only answer 1 counts as confirmation; any other answer keeps the open
                        // project.
                        int answer = MessageDialog.showQuestionDialog(null, message, title, 2);
                        if (answer != 1) {
                            // keep the project, but still reset the step below
                            break removeProject;
                        } else {
                            Message.print("CreateProjectStep", "Closing the current project");
                            // The open project is closed before it is removed on the server.
                            viewerManager.closeCurrentProject();

                        }
                    }
                    // remove the project
                    I_Service service = viewerManager.getContext().getExtensionServer();
                    String login = viewerManager.getContext().getApplication().getServerLogin().getLoginId();
                    // Removes the project by its declared name for the current server login.
                    service.process(new RemoveProjectRequest(login, new String[]{projectDeclaration.getName()}));

                    // Refresh the user-configuration
                    ObliqueExtension.refreshConfiguration(service, login);
                    updateButtonStates();
                }
            } catch (Exception e) {
                Message.printError("CreateProjectStep", e, "Error while removing project");
            }

            resetStep();
            // Both cancel and stop reset the step and mark the wizard as closed in the extension.
            viewerManager.getExtension().setWizardOpen(false);
        }

        if (id.equals("stoppedWizard")) {
            resetStep();
            viewerManager.getExtension().setWizardOpen(false);
        }
    }

    @Override
    public void actionPerformed(ActionEvent ae) {

        if (ae.getSource() == locationButton) {
            // Seeds the chooser with the typed location so that it opens there.
            if (locationField.getText().length() > 0) {
                FileSelection.setLastLocation(new File(locationField.getText()));
            }

            String location = FileSelection.selectDirectory(Settings.getLanguage("oblique.project.create.dialog.title", "Create project"), null, null);
            if (location != null) {
                locationField.setText(location);
                FileSelection.setLastLocation(location);
                // A programmatic setText fires no key event, so the buttons are rechecked
                // explicitly.
                updateButtonStates();
            }
        }

        if (ae.getSource() == createButton) {
            createProject();
        }

        /** Add template button **/
        if (ae.getSource() == addTemplateButton) {
            try {
                String title = Settings.getLanguage("oblique.project.create.title", "Select template");
                String[] extensions = {"oop"};
                String[] descriptions = {"Orbit Oblique Project"};
                String selectedFileName = FileSelection.selectReadFile(title, getComponent(), null, extensions, descriptions);

                if (selectedFileName != null) {
                    File file = new File(selectedFileName);
                    // Only a file named orbit_oblique.oop is accepted. Its parent folder becomes
                    // the template, stored under that folder's name.
                    if (file.exists() && file.getPath().endsWith("orbit_oblique.oop")) {

                        File templateDirectory = file.getParentFile();
                        String templateKey = templateDirectory.getName();
                        File projectTemplateDirectory = viewerManager.getProjectTemplate(templateKey);
                        if (projectTemplateDirectory.exists()) {
                            // directory with name already exists
                            String title2 = Settings.getLanguage("oblique.project.create.add.template.title", "Confirm Save As");
                            String message2 = Settings.getLanguage("oblique.project.create.add.template.message", "already exists.\nDo you want to replace it?");

                            int answer = MessageDialog.showQuestionDialog(getComponent(), templateKey + " " + message2, title2, 2);
                            // Answer 1 replaces the template: the old folder is deleted, the new
                            // one copied in, and the list rebuilt with the imported template
                            // selected.
                            if (answer == 1) {
                                // Delete existing directory
                                Files.deleteFile(projectTemplateDirectory, true);
                                Files.copyDirectory(templateDirectory, projectTemplateDirectory, true, null);
                                typeComboBox.setModel(createTemplateModel(viewerManager));
                                selectTemplate(templateKey);
                            }
                        } else {
                            // New names are copied directly, then the list is rebuilt and the new
                            // template selected.
                            Files.copyDirectory(templateDirectory, projectTemplateDirectory, true, null);
                            typeComboBox.setModel(createTemplateModel(viewerManager));
                            selectTemplate(templateKey);
                        }
                    }
                }
            } catch (Exception e) {
                Message.printError("CreateProjectStep", e, "Error while select template");
            }
        }

        /** Remove template button **/
        if (ae.getSource() == removeTemplateButton) {
            try {
                Object item = typeComboBox.getSelectedItem();
                // A null selection or the placeholder is ignored; the button is normally disabled
                // in that state anyway.
                if (item == null) {
                    return;
                }
                ItemHolder ih = (ItemHolder) item;
                if (ih.getObject() == null) {
                    return;
                }
                String templateKey = ih.getTitle();
                Message.print("CreateProjectStep", "Remove template with name '" + templateKey + "'");

                File projectTemplateDirectory = viewerManager.getProjectTemplate(templateKey);
                if (projectTemplateDirectory.exists()) {
                    Files.deleteFile(projectTemplateDirectory, true);
                    // The rebuilt model selects its first element, the placeholder, so after the
                    // parameter panel is reset both buttons turn off.
                    typeComboBox.setModel(createTemplateModel(viewerManager));
                    templateParameters.setComponent();
                    updateButtonStates();
                }
            } catch (Exception e) {
                Message.printError("CreateProjectStep", e, "Error while remove template");
            }
        }
    }

    /**
     * Set the status label.
     *
     * @param status 0 for success, 1 for failure, any other value clears the label
     */
    private void setStatus(int status) {
        if (status == 0) {
            statusLabel.setText(Settings.getLanguage("oblique.step.success.label", "Successful operation"));
            return;
        }
        if (status == 1) {
            statusLabel.setText(Settings.getLanguage("oblique.step.not.success.label", "Operation not successful"));
            return;
        }
        statusLabel.setText("");
    }

    @Override
    public void itemStateChanged(ItemEvent ie) {

        // A combo change fires both a deselect and a select event, so the panel reload and the
        // button check run twice per change.
        if (typeComboBox == ie.getSource()) {
            try {
                templateParameters.setComponent();
                updateButtonStates();
            } catch (Exception e) {
                Message.printError("CreateProjectStep", e, "Error while set CRS panel.");
            }
        }
    }

    @Override
    public void keyTyped(KeyEvent ke) {
    }

    @Override
    public void keyPressed(KeyEvent ke) {
    }

    @Override
    public void keyReleased(KeyEvent ke) {

        // Handled on key release, when the field text already includes the typed key.
        if (nameField == ke.getSource()) {
            updateButtonStates();
        }

        if (locationField == ke.getSource()) {
            updateButtonStates();
        }
    }

    /**
     * List directories that are containing at least one file with image-type
     * extension.
     * 
     * @param createDirectoryFile directory to search in
     * @return list with directories as file
     */
    public ArrayList<File> getImageTypeDirectories(File createDirectoryFile) {
        // Delegates to Project without using any state of this step.
        return Project.getImageTypeDirectories(createDirectoryFile);
    }
   
    /**
     * Determine the project properties file - call the project method.
     */
    public File getProjectPropertiesFile(File directory) {
        // Delegates the directory-based lookup to Project.
        return Project.getProjectPropertiesFile(directory);
    }

    /**
     * Get the project template directory - call the module method.
     * @param name   the name of the template directory
     * @return the project template directory
     */
    public File getProjectTemplate(String name) {
        File f = viewerManager.getProjectTemplate(name);
        // Returns null instead of a File for a missing template folder.
        if (f.exists()){
            return f;
        }
        return null;
    }
    
    /**
     * Get name and value of the selected template.
     * 
     * @return selected template
     */
    public ItemHolder getTemplateHolder(){
        Object item = typeComboBox.getSelectedItem();
        if (item != null) {
            ItemHolder ih = (ItemHolder) item;
            // Returns null both for an empty selection and for the placeholder, so callers get
            // only real templates.
            if (ih.getObject() == null) {
                return null;
            } else {
                return ih;
            }
        }
        return null;
    }

    /**
     * Parameter changes need no reaction here, since the button states do not depend on them.
     */
    public void changedTemplateParameter() {
    }
}
