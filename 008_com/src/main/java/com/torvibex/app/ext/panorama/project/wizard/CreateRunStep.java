/*
 * A wizard step that creates a new mapping run, called a Mapping Resource, from a project template
 * chosen in a combo box. The location field, name field and template selection feed
 * updateButtonStates, which gates the Create button; pressing it runs createRun. createRun
 * validates the input, resolves or builds the run directory, applies the template parameters,
 * registers a ProjectDeclaration with the viewer and opens it. The declaration is kept in a field
 * so that a later cancelledWizard event can remove the run again, while activatedStep rebuilds the
 * template list and clears the form.
 */
package com.torvibex.app.ext.panorama.project.wizard;

import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.mapping.util.template.ITemplateParametersListener;
import com.torvibex.app.ext.mapping.util.template.TemplateParametersComponent;
import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.ext.publisher.util.TemplateParameters;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.tool.Components;
import com.torvibex.tool.Files;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.TableLayout2;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.mapping.MoMaNames;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.DropTextField;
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
 * Registered as the listener for its own buttons, combo box, text fields, drop target and template
 * parameter panel, so each callback first checks the event source to tell which control fired.
 */
public final class CreateRunStep extends AbstractWizardStep implements ITemplateParametersListener, DropTextField.TargetListener, I_WizardStep2, ActionListener, ItemListener, KeyListener {
    private I_Wizard wizard;
    private PanoramaViewer panoramaViewer;
    private JTextField nameField;
    private JComboBox templateComboBox;
    private JButton addTemplateButton;
    private JButton removeTemplateButton;
    private JTextField locationField;
    private JButton locationButton;
    private JButton createButton;
    private JLabel statusLabel;
    private TemplateParametersComponent templateParametersComponent;
    /**
     * Holds the run registered by the latest createRun attempt. It is set just before the run is
     * opened and reset at the start of each attempt and on step activation; cancelledWizard uses
     * it to decide which run to remove.
     */
    private ProjectDeclaration declaration;

    public CreateRunStep(I_Wizard wizard, IPanoramaViewer panoramaViewer) {
        this(wizard, panoramaViewer, Settings.getLanguage("ext_panorama.run.create.name", "Create Mapping Resource"), Settings.getLanguage("ext_panorama.run.create.tooltip", "Create a Mapping Resource"));
    }

    /**
     * A null viewer is rejected with IllegalArgumentException before any UI is built. The viewer
     * is then cast to the concrete PanoramaViewer, so any other IPanoramaViewer implementation
     * fails here with ClassCastException.
     */
    public CreateRunStep(I_Wizard wizard, IPanoramaViewer panoramaViewer, String name, String description) {
        super(wizard, name, description);
        if (panoramaViewer == null) {
            throw new IllegalArgumentException("CreateRunStep : The panorama module is null");
        } else {
            this.wizard = wizard;
            this.panoramaViewer = (PanoramaViewer)panoramaViewer;
            JPanel panel = WizardStyle.stepPanel();
            JPanel formPanel = OrbitComponents.createPanel();
            // The form is a two-column table: each label is added right before its field, so the
            // adding order below fixes the label and field pairing for the Location, Name and Type
            // rows.
            formPanel.setLayout(new TableLayout2(2, new Insets(2, 8, 8, 8), 5, 3));
            this.createButton = OrbitComponents.createButton(Settings.getLanguage("ext_panorama.run.create.button", "Create"));
            this.createButton.addActionListener(this);
            this.nameField = OrbitComponents.createTextField(20);
            this.nameField.addKeyListener(this);
            this.templateComboBox = OrbitComponents.createComboBox();
            this.templateComboBox.addItemListener(this);
            Components.setPreferredWidth(this.templateComboBox, 200);
            this.addTemplateButton = OrbitComponents.createButton(Resources.getImageIcon("action_plus.png"));
            this.addTemplateButton.setPreferredSize(new Dimension(20, 24));
            this.addTemplateButton.addActionListener(this);
            this.removeTemplateButton = OrbitComponents.createButton(Resources.getImageIcon("action_minus.png"));
            this.removeTemplateButton.setPreferredSize(new Dimension(20, 24));
            this.removeTemplateButton.addActionListener(this);
            JPanel buttonPanel = OrbitComponents.createPanel(new HorizontalLayout());
            buttonPanel.add(this.templateComboBox, HorizontalLayout.place(0));
            buttonPanel.add(this.addTemplateButton, HorizontalLayout.place(2));
            buttonPanel.add(this.removeTemplateButton, HorizontalLayout.place(2));
            String helpInfo = Settings.getLanguage("ext_panorama.run.create.templates.value", "https://mapping-help.example/kb/mm_templates");
            this.templateParametersComponent = new TemplateParametersComponent(this.panoramaViewer.getContext().getApplication(), this, helpInfo, false);
            this.locationField = OrbitComponents.createTextField(20);
            this.locationField.addKeyListener(this);
            // Wraps the location field so that text dropped onto it is reported back through
            // dropText, which then refreshes the button states.
            DropTextField dropTextField = new DropTextField(this.locationField, this);
            this.locationButton = OrbitLookAndFeel.getFileSelectionButton();
            this.locationButton.addActionListener(this);
            JPanel locationPanel = OrbitLookAndFeel.getFileSelectionPanel(this.locationField, this.locationButton);
            formPanel.add(OrbitComponents.createLabel(Settings.getLanguage("ext_panorama.run.create.location", "Location:")));
            formPanel.add(locationPanel, TableLayout2.place(true, false));
            formPanel.add(OrbitComponents.createLabel(Settings.getLanguage("ext_panorama.run.create.name.label", "Name:")));
            formPanel.add(this.nameField, TableLayout2.place(true, false));
            formPanel.add(OrbitComponents.createLabel(Settings.getLanguage("ext_panorama.run.create.type", "Type:")));
            formPanel.add(buttonPanel);
            WizardStyle.components(panel, new JComponent[]{formPanel}, 0);
            WizardStyle.components(panel, new JComponent[]{this.templateParametersComponent.getPanel()}, 0);
            WizardStyle.text(panel, Settings.getLanguage("ext_panorama.run.create.text2", "Press the button below to create a new run."), 5);
            WizardStyle.components(panel, new JComponent[]{this.createButton}, 5);
            this.statusLabel = OrbitComponents.createLabel("");
            WizardStyle.components(panel, new JComponent[]{this.statusLabel}, 2);
            JPanel wizardStepPanel = this.generateBasicComponent();
            WizardStyle.component(wizardStepPanel, panel, VerticalLayout.place(5, true, true));
            super.setComponent(wizardStepPanel);
            // At construction the combo box has no model entries yet, so the selected item is null
            // and both the Create and Remove buttons start disabled until activatedStep fills the
            // list.
            this.updateButtonStates();
        }
    }

    /**
     * Recomputes which buttons are usable from the current form state. Remove and Create need a
     * real template, meaning a selection whose object is not null, so the "-choose-" placeholder
     * disables both. Create also needs an existing directory in the location field and a name that
     * is not blank after trimming.
     */
    private void updateButtonStates() {
        // Create Button & Remove Template Button
        Object selectedItem = this.templateComboBox.getSelectedItem();
        if (selectedItem == null) {
            this.removeTemplateButton.setEnabled(false);
            this.createButton.setEnabled(false);
            return;
        }
        ItemHolder holder = (ItemHolder)selectedItem;
        if (holder.getObject() == null) {
            this.removeTemplateButton.setEnabled(false);
            this.createButton.setEnabled(false);
            return;
        }
        String type = holder.getTitle();
        // Templates that the viewer reports as living in the program directory cannot be removed;
        // only templates outside it enable the minus button.
        this.removeTemplateButton.setEnabled(!this.panoramaViewer.isTemplateInProgramDirectory(type));
        // Create Button
        String folderPath = this.locationField.getText();
        File folder = new File(folderPath);
        if (!folder.isDirectory()) {
            this.createButton.setEnabled(false);
            return;
        }
        String name = this.nameField.getText();
        if (name.trim().length() == 0) {
            this.createButton.setEnabled(false);
            return;
        }
        this.createButton.setEnabled(true);
    }

    /**
     * Selects the combo entry whose title equals the folder name, skipping the placeholder, which
     * has a null object. If no title matches, the current selection is left unchanged.
     */
    private void selectTemplate(String templateFolderName) {
        DefaultComboBoxModel<ItemHolder> model = (DefaultComboBoxModel)this.templateComboBox.getModel();
        for(int i = 0; i < model.getSize(); ++i) {
            ItemHolder holder = model.getElementAt(i);
            Object object = holder.getObject();
            if (object != null) {
                String name = holder.getTitle();
                if (name.equals(templateFolderName)) {
                    model.setSelectedItem(holder);
                    break;
                }
            }
        }

    }

    /**
     * Builds a fresh model with the placeholder first, so index 0 always exists for resetForm.
     * Each template folder is added only if its project properties file exists and its project
     * type is neither empty nor "group". The item object is the type and the title is the folder
     * name: for example, folder "Road" with type "panorama" yields ItemHolder("panorama", "Road").
     */
    private static DefaultComboBoxModel<ItemHolder> createTemplateModel(PanoramaViewer panoramaViewer) {
        DefaultComboBoxModel<ItemHolder> model = new DefaultComboBoxModel();
        model.addElement(new ItemHolder((Object)null, Settings.getLanguage("uif.choose", "-choose-")));

        try {
            File[] templates = panoramaViewer.getProjectTemplates();
            for(int i = 0; i < templates.length; ++i) {
                File templateFolder = templates[i];
                String templateName = templateFolder.getName();
                File propertiesFile = MoMaNames.getProjectPropertiesFile(templateFolder);
                if (propertiesFile.exists()) {
                    Properties properties = Resources.getProperties(propertiesFile.getPath());
                    String load = MoMaNames.getProjectType(properties);
                    if (load.length() != 0) {
                        if (!load.equals("group")) {
                            Message.print("CreateRunStep", "Add item with type '" + load + "' and name '" + templateName + "'");
                            model.addElement(new ItemHolder(load, templateName));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while reading templates is logged and the model is returned with
            // whatever entries were added before the error, at least the placeholder.
            Message.printError("CreateRunStep", e, "Error while fill combobox with templates.");
        }

        return model;
    }

    /**
     * The step never blocks moving on; finishing is instead enabled separately through
     * fireCanFinish after a run is created.
     */
    @Override
    public boolean canProceed() {
        return true;
    }

    //<editor-fold desc="createRun" defaultstate="collapsed">
    private void createRun() {
        // Every early return below leaves the status label as cleared by setStatusMessage(3)
        // unless a branch sets a failure or name-in-use message. Any exception is logged and shown
        // as a failure.
        try {
            // Clearing the declaration first means a cancel only removes the run from the latest
            // attempt, and nothing if that attempt stops before a declaration is built.
            declaration = null;
            setStatusMessage(3);
            String name = this.nameField.getText();
            // Name Check
            if (name.length() == 0) {
                return;
            } else {
                String error;
                // Repeatedly asks MappingUtil for an offending substring and replaces every
                // occurrence with "_" until none is reported, so the run name used from here on
                // may differ from the typed text.
                while(true) {
                    error = MappingUtil.checkWrongCharacters(name);
                    if (error == null) {
                        break;
                    }
                    name = name.replace(error, "_");
                }
            }
            ItemHolder selectedItem = (ItemHolder)this.templateComboBox.getSelectedItem();
            // Template Check
            if (selectedItem == null) {
                return;
            }
            // The item object is the project type string stored by createTemplateModel; the
            // placeholder's null object stops creation here.
            String type = (String)selectedItem.getObject();
            if (type == null) {
                return;
            }
            String DirPath = this.locationField.getText();
            // Location Check
            if (DirPath.length() == 0) {
                return;
            }
            //Create Run
            Message.print("CreateRunStep", "Creating Mapping Resource '" + name + "' (" + type + ")");
            // Mapping Resource Name Check
            ProjectDeclaration[] runs = this.panoramaViewer.getRuns();
            // A non-null result means the name already belongs to one of the registered runs, and
            // the user gets the name-in-use status instead of a generic failure.
            String imageDirName = this.panoramaViewer.isNameRunAlreadyInUse(runs, name);
            if (imageDirName != null) {
                setStatusMessage(2);
                return;
            }
            String templateFolderName = selectedItem.getTitle();
            Message.print("CreateRunStep", "Template folder '" + templateFolderName + "'");
            // The template directory is looked up by the combo entry title, which is the template
            // folder name, not by the project type.
            File templateDir = this.panoramaViewer.getProjectTemplate(templateFolderName);
            // Template Directory Check
            if (!templateDir.exists()) {
                Message.printError("CreateRunStep", "Failed to find project template directory '" + templateDir.getPath() + "'");
                setStatusMessage(1);
                return;
            }
            // CRS Check (Main CRS: PARAM_CRS and PARAM_CRS2)
            if (!this.templateParametersComponent.checkTemplateParameterCRS()) {
                Message.printError("CreateRunStep", "Wrong CRS for '{PARAM_CRS}' template parameter");
                setStatusMessage(1);
                String okButton = OrbitNaming.getTextChooseCRS();
                String message = Settings.getLanguage("ext_panorama.run.template.parameter.crs.message", "Wrong template parameter 'CRS'");
                MessageDialog.showErrorDialog(this.getComponent(), message, okButton);
                return;
            }
            if (!this.templateParametersComponent.checkTemplateParameterCRS2()) {
                Message.printError("CreateRunStep", "Wrong CRS for '{PARAM_CRS2}' template parameter");
                setStatusMessage(1);
                String okButton = OrbitNaming.getTextChooseCRS();
                String message = Settings.getLanguage("ext_panorama.run.template.parameter.crs2.message", "Wrong template parameter 'CRS2'");
                MessageDialog.showErrorDialog(this.getComponent(), message, okButton);
                return;
            }
            // Camera Height and Timestamp Offset
            if (!this.templateParametersComponent.checkTemplateParameterCameraHeight()) {
                Message.printError("CreateRunStep", "Wrong Camera Height for '{PARAM_CAMERA_HEIGHT}' template parameter");
                setStatusMessage(1);
                String titleDialog = Settings.getLanguage("ext_panorama.run.template.parameter.camera_height.title", "Choose Camera Height");
                String message = Settings.getLanguage("ext_panorama.run.template.parameter.camera_height.message", "Wrong template parameter 'Camera Height'");
                MessageDialog.showErrorDialog(this.getComponent(), message, titleDialog);
                return;
            }
            if (!this.templateParametersComponent.checkTemplateParameterTimestampOffset()) {
                Message.printError("CreateRunStep", "Wrong Timestamp Offset for '{PARAM_TIMESTAMP_OFFSET}' template parameter");
                setStatusMessage(1);
                String titleDialog = Settings.getLanguage("ext_panorama.run.template.parameter.timestamp_offset.title", "Choose Timestamp Offset");
                String message = Settings.getLanguage("ext_panorama.run.template.parameter.timestamp_offset.message", "Wrong template parameter 'Timestamp Offset'");
                MessageDialog.showErrorDialog(this.getComponent(), message, titleDialog);
                return;
            }
            // Copy Directories
            boolean imageDirExists = false;
            File imageDir;
            // Resolves the run directory in three ways. If the chosen folder already holds project
            // properties, it is reused as is. If its parent holds them, the parent is reused.
            // Otherwise a subfolder named after the run is used and filled from the template when
            // it holds no properties. imageDirExists records whether an existing project was
            // found, which later controls the project file fallback and whether setup starts.
            File imageDir2 = new File(DirPath);
            if (MoMaNames.getProjectPropertiesFile(imageDir2).exists()) {
                imageDirExists = true;
                Message.print("CreateRunStep", "Existing panorama directory is '" + DirPath + "'");
                imageDir = imageDir2;
            } else if ((imageDir2 = new File(DirPath).getParentFile()) != null && MoMaNames.getProjectPropertiesFile(imageDir2).exists()) {
                Message.print("CreateRunStep", "Existing panorama parent directory is '" + imageDir2 + "'");
                imageDirExists = true;
                imageDir = imageDir2;
                String ParentDirName = imageDir.getParentFile().getPath();
                // When the parent folder is reused, the run is named after that folder rather than
                // the typed name. The in-use check is repeated with that name.
                name = imageDir.getName();
                if (this.panoramaViewer.isNameRunAlreadyInUse(runs, name) != null) {
                    setStatusMessage(2);
                    return;
                }
            } else {
                // Example: location "/data" and name "run2" give "/data/run2". The template is
                // copied into it only when no project properties are already present, so an
                // existing project there is never overwritten.
                imageDir = new File(DirPath, name);
                if ((imageDirExists = MoMaNames.getProjectPropertiesFile(imageDir).exists())) {
                    Message.print("CreateRunStep", "Existing panorama subdirectory is '" + imageDir + "'");
                } else {
                    Message.print("CreateRunStep", "New panorama directory is '" + imageDir + "'");
                }

                if (!imageDir.exists()) {
                    imageDir.mkdirs();
                }
                if (!imageDirExists) {
                    Message.print("CreateRunStep", "Copying project template directory '" + templateDir.getPath() + "' to '" + imageDir.getPath() + "'");
                    Files.copyDirectory(templateDir,imageDir, true, new byte[4096], false);
                }
            }

            // The properties are read from the resolved directory, whether it was copied from the
            // template or reused. A null result stops creation with a failure status; the
            // directory created above is left in place.
            File projectPropertiesFile = MoMaNames.getProjectPropertiesFile(imageDir);
            Properties projectProperties = Resources.getProperties(projectPropertiesFile.getPath());
            // Check Properties
            if (projectProperties == null) {
                Message.printError("CreateRunStep", "Unable to find the '" + projectPropertiesFile + "' project properties in '" + imageDir + "'");
                setStatusMessage(1);
                return;
            }
            // Template Parameters
            Properties properties = templateParametersComponent.getTemplateProperties();
            if (properties.size() > 0) {
                Message.print("CreateRunStep", "Process directory with template parameters");
                // Main Process (Template Parameters)
                TemplateParameters.processDirectory(imageDir, properties);
            }
            String projectFileName = MoMaNames.getProjectFileFromProperties(projectProperties);

            // A missing project file entry is an error only for a freshly created directory. For a
            // reused directory, the known file names are probed in order and the last one that
            // exists wins, so configuration.ini beats the .ovt file, which beats the .ovf file.
            // For example, with both .ovf and .ovt present the .ovt file is used, and with none
            // present the .ovt name is kept.
            if (projectFileName.length() == 0) {
                if (!imageDirExists) {
                    Message.printError("CreateRunStep", "Missing 'project.file' property in the project properties '" + projectPropertiesFile + "'");
                    setStatusMessage(1);
                    return;
                }
                projectFileName = "panorama_positions.ovt";
                File otrFile = new File(imageDir, "panorama_positions.ovf");
                if (otrFile.exists()) {
                    projectFileName = "panorama_positions.ovf";
                }

                otrFile = new File(imageDir, "panorama_positions.ovt");
                if (otrFile.exists()) {
                    projectFileName = "panorama_positions.ovt";
                }

                otrFile = new File(imageDir, "configuration.ini");
                if (otrFile.exists()) {
                    projectFileName = "configuration.ini";
                }
            }
            this.templateParametersComponent.setImageTypeTemplateParameters(imageDir);
            File projectFile = new File(imageDir, projectFileName);
            Message.print("CreateRunStep", "Project file is '" + projectFileName + "'");
            properties = new Properties();
            properties.setProperty("ProjectFile", projectFile.getPath());
            // The declaration carries the run name, possibly sanitised or taken from the parent
            // folder, and a single ProjectFile property pointing at the resolved project file.
            this.declaration = new ProjectDeclaration(name, properties);
            Message.print("CreateRunStep", "Adding declaration");
            this.panoramaViewer.addRun(this.declaration, true);
            // The run is registered before it is opened, so if opening fails the declaration stays
            // registered and remains in the field, and a later cancel still removes it.
            Project panoramaProject = ChooseRunStep.openProject(this.panoramaViewer, this.declaration, true, true);
            if (panoramaProject != null) {
                String login = this.panoramaViewer.getContext().getApplication().getUserLoginName();
                String targetCrs = this.templateParametersComponent.getTemplateCRS();
                String exportCrs = this.templateParametersComponent.getTemplateCRS2();
                // Write Import Log Object
                MappingUtil.writeImportLogObject(panoramaProject.getProjectDirectory(), login, templateFolderName, targetCrs, exportCrs);
                // Allow the wizard to finish
                this.wizard.getEventManager().fireCanFinish(true);
                this.wizard.getEventManager().fireStepStatesChange();
                setStatusMessage(0);
                // Start Wizard Setup Project
                boolean startSetupProject = !imageDirExists;
                Message.print("CreateRunStep", "Start Setup Project Wizard? " + startSetupProject);
                if (startSetupProject) {
                    this.panoramaViewer.setup(false, null, false);
                }

                this.templateParametersComponent.clearParametersTab();
            } else {
                setStatusMessage(1);
            }
        } catch (Exception e) {
            Message.printError("CreateRunStep", e, "Error while creating Mapping Resource");
            setStatusMessage(1);
        }
    }
    //</editor-fold>

    private void resetForm() {
        // Index 0 is always the placeholder inserted by createTemplateModel, so resetting selects
        // "-choose-" and updateButtonStates then disables Create and Remove.
        this.nameField.setText("");
        this.templateComboBox.setSelectedIndex(0);
        this.locationField.setText("");
        this.templateParametersComponent.clearComponent();
        setStatusMessage(3);
        updateButtonStates();
    }

    @Override
    public void processEvent(String string, Object object) {
        // Each activation reloads the templates from disk, so templates added or removed elsewhere
        // show up, and forgets any run created during an earlier visit.
        if (string.equals("activatedStep")) {
            this.declaration = null;
            this.templateComboBox.setModel(createTemplateModel(this.panoramaViewer));
            resetForm();
        }
        if (string.equals("deactivatedStep")) {
            // Do nothing
        }
        // Undoes the run created in this step. If that run is the currently open project, the user
        // is asked first, and only an answer of 1 closes and removes it; any other answer keeps
        // the run registered. The form is reset in every case.
        if (string.equals("cancelledWizard")) {
            try {
                if (this.declaration != null) {
                    Message.print("CreateRunStep", "Removing Mapping Resource '" + this.declaration.getName() + "'");
                    if (ChooseRunStep.isCurrentProject(this.panoramaViewer, this.declaration)) {
                        Message.print("CreateRunStep", "Mapping Resource '" + this.declaration.getName() + "' is open");
                        String title = Settings.getLanguage("ext_panorama.remove.run.title", "Remove Mapping Resource");
                        String text1 = Settings.getLanguage("ext_panorama.remove.run.message1", "You are about to remove the currently opened Mapping Resource.");
                        String text2 = Settings.getLanguage("ext_panorama.remove.run.message2", "If continued this Mapping Resource will be closed and removed.");
                        String text = text1 + "\n" + text2;
                        int button = MessageDialog.showQuestionDialog(this.panoramaViewer.getComponent(), text, title, 2);
                        if (button == 1) {
                            Message.print("CreateRunStep", "Closing the current Mapping Resource");
                            this.panoramaViewer.closeCurrentProject();
                            this.panoramaViewer.removeRun(this.declaration);
                        }
                    } else {
                        this.panoramaViewer.removeRun(this.declaration);
                    }
                }
            } catch (Exception e) {
                Message.printError("CreateRunStep", e, "Error while removing Mapping Resource");
            }

            resetForm();
        }
        if (string.equals("stoppedWizard")) {
            resetForm();
        }
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // Before opening the folder chooser, the current location text seeds the chooser's start
        // folder; an empty field leaves the last location unchanged.
        if (actionEvent.getSource() == this.locationButton) {
            // Location Button
            if (this.locationField.getText().length() > 0) {
                FileSelection.setLastLocation(new File(this.locationField.getText()));
            }
            String title = Settings.getLanguage("ext_panorama.run.create.dialog.title", "Create Mapping Resource");
            String Dir = FileSelection.selectDirectory(title, (String)null, (String)null);
            if (Dir != null) {
                this.locationField.setText(Dir);
                FileSelection.setLastLocation(Dir);
                this.updateButtonStates();
            }

        } else if (actionEvent.getSource() == this.createButton) {// Create Button
            createRun();

        } else if (actionEvent.getSource() == this.addTemplateButton) {// Add Template Button
            try {
                String title = Settings.getLanguage("ext_panorama.run.create.title", "Select template");
                String[] filterExt = new String[]{"omr"};
                String[] filterName = new String[]{this.panoramaViewer.getMappingLanguage("run.create.descriptions", "Orbit Mapping Resource")};
                // The chooser is restricted to files with the .omr extension; a null path means
                // the dialog was cancelled.
                String filePath = FileSelection.selectReadFile(title, getComponent(), (String)null, filterExt, filterName);
                if (filePath != null) {
                    File omr = new File(filePath);
                    if (omr.exists()) {
                        // The folder that contains the chosen .omr file is copied whole into the
                        // templates area, named after that folder. An existing template of the
                        // same name is deleted first, once the replace question is answered yes.
                        if (MoMaNames.endsWithOmrFile(omr.getPath())) {
                            File templateFolder = omr.getParentFile();
                            String templateFolderName = templateFolder.getName();
                            // The destination is the template location for the folder name, so two
                            // .omr files in folders with the same name map to the same template.
                            File templateFolderDest = this.panoramaViewer.getProjectTemplate(templateFolderName);
                            if (templateFolderDest.exists()) {
                                title = Settings.getLanguage("ext_panorama.run.create.add.template.title", "Confirm Save As");
                                String message = Settings.getLanguage("ext_panorama.run.create.add.template.message", "already exists.\nDo you want to replace it?");
                                int answer = MessageDialog.showQuestionDialog(this.getComponent(), templateFolderName + " " + message, title, 2);
                                if (answer != 1) {
                                    return;
                                }
                                Files.deleteFile(templateFolderDest, true);
                            }
                            // After copying, the model is rebuilt from disk and the new template
                            // is selected by folder name. It only appears if its properties
                            // declare a non-empty type other than "group".
                            Files.copyDirectory(templateFolder, templateFolderDest, true, (byte[])null);
                            this.templateComboBox.setModel(createTemplateModel(this.panoramaViewer));
                            this.selectTemplate(templateFolderName);
                        }
                    }
                }
            } catch (Exception e) {
                Message.printError("CreateRunStep", e, "Error while select template");
            }

        } else if (actionEvent.getSource() == this.removeTemplateButton) {// Remove Template Button
            try {
                // Only real templates can be removed; the whole template folder is deleted
                // recursively, then the list is rebuilt, which leaves the placeholder or first
                // entry selected, and the parameter panel and buttons are refreshed.
                ItemHolder selectedItem = (ItemHolder)this.templateComboBox.getSelectedItem();
                if (selectedItem != null && selectedItem.getObject() != null) {
                    String templateFolderName = selectedItem.getTitle();
                    Message.print("CreateRunStep", "Remove template with name '" + templateFolderName + "'");
                    File templateFolder = this.panoramaViewer.getProjectTemplate(templateFolderName);
                    if (templateFolder.exists()) {
                        Files.deleteFile(templateFolder, true);
                        this.templateComboBox.setModel(createTemplateModel(this.panoramaViewer));
                        this.templateParametersComponent.setComponent();
                        this.updateButtonStates();
                    }
                }
            } catch (Exception e) {
                Message.printError("CreateRunStep", e, "Error while remove template");
            }
        }

    }

    /**
     * Maps a state code to the status label text: 0 means success, 1 failure, 2 name already in
     * use, and any other value, such as 3, clears the label.
     */
    private void setStatusMessage(int state) {
        if (state == 0) {
            this.statusLabel.setText(Settings.getLanguage("ext_panorama.step.success.label", "Successful operation"));
        } else if (state == 1) {
            this.statusLabel.setText(Settings.getLanguage("ext_panorama.step.not.success.label", "Operation not successful"));
        } else if (state == 2) {
            this.statusLabel.setText(Settings.getLanguage("ext_panorama.step.name.already.use.label", "This name is already in use."));
        } else {
            this.statusLabel.setText("");
        }

    }

    /**
     * A selection change in the combo box rebuilds the template parameter panel for the new
     * template and re-evaluates the buttons; errors are only logged.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        if (this.templateComboBox == e.getSource()) {
            try {
                this.templateParametersComponent.setComponent();
                this.updateButtonStates();
            } catch (Exception exception) {
                Message.printError("CreateRunStep", exception, "Error while set template panel.");
            }
        }

    }

    @Override
    public void keyTyped(KeyEvent e) {

    }

    @Override
    public void keyPressed(KeyEvent e) {

    }

    /**
     * Button states are recomputed after each key release in the name or location field, so Create
     * enables and disables while typing.
     */
    @Override
    public void keyReleased(KeyEvent e) {
        if (this.nameField == e.getSource()) {
            this.updateButtonStates();
        } else if (this.locationField == e.getSource()) {
            this.updateButtonStates();
        }

    }

    /**
     * Delegates to MappingUtil for the image type folders of the given project directory.
     */
    public ArrayList<File> getImageTypeDirectories(File projectDir) {
        return MappingUtil.getImageTypeDirectories(projectDir);
    }

    public File getProjectPropertiesFile(File projectDir) {
        return MoMaNames.getProjectPropertiesFile(projectDir);
    }

    /**
     * Returns null instead of a path when no template folder of that name exists.
     */
    public File getProjectTemplate(String projectType) {
        File projectTypeDir = this.panoramaViewer.getProjectTemplate(projectType);
        return projectTypeDir.exists() ? projectTypeDir : null;
    }

    /**
     * Returns the selected combo entry only when it is a real template; both no selection and the
     * placeholder give null.
     */
    public ItemHolder getTemplateHolder() {
        Object selectedItem = this.templateComboBox.getSelectedItem();
        return selectedItem != null ? ((ItemHolder)selectedItem).getObject() != null ? (ItemHolder)selectedItem : null : null;
    }

    @Override
    public void changedTemplateParameter() {
        // Do nothing
    }

    /**
     * Accepts a drop only on the enabled location field and only when the dropped text names an
     * existing directory; the buttons are refreshed only for an accepted drop.
     */
    @Override
    public boolean dropText(JTextField textField) {
        if (this.locationField == textField) {
            if (!this.locationField.isEnabled()) {
                return false;
            }
            else {
                String locationPath = textField.getText();
                File location = new File(locationPath);
                if (!location.isDirectory()) {
                    return false;
                }
                this.updateButtonStates();
                return true;
            }
        }
        return false;
    }
}
