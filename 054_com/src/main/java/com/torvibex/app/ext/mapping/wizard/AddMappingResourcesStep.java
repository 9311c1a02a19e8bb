/*
 * Registers mapping resources with the extension's MappingWizardManager through a Swing wizard
 * step, either one resource from a chosen file or directory or every qualifying subdirectory of a
 * root directory. The wizard drives it through processEvent: activation loads the sorted mapping
 * types into the type combo and resets the form, while cancel closes and removes the single
 * resource this step added. The browse button, drag-and-drop and setStep fill the source and name
 * fields, updateButtons enables Add from those fields, and Add dispatches on the selected action.
 * Every operation reports through setStatus, whose numeric codes set the two labels and decide
 * whether the Open and Replace buttons are offered for a name that is already registered.
 */
package com.torvibex.app.ext.mapping.wizard;

import com.torvibex.app.ext.mapping.MappingExtension;
import com.torvibex.app.ext.mapping.MappingManager;
import com.torvibex.app.ext.mapping.license_restrictions.DataLicenseTypeRestrictions;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.TableLayout2;
import com.torvibex.tool.mapping.MoMaNames;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.DropTextField;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Panel to add multiple mapping resources.
 */
public final class AddMappingResourcesStep implements DropTextField.TargetListener,
        I_WizardStep2, ActionListener, ItemListener {

    /**
     * The mapping extension.
     */
    private MappingExtension mappingExtension;
    /**
     * The wizard context.
     */
    private I_Wizard wizard;
    /**
     * The main component.
     */
    private JPanel panel;
    /**
     * The action comboBox component.
     */
    private JComboBox actionComboBox;
    /**
     * The type comboBox component.
     */
    private JComboBox typeComboBox;
    /**
     * The name field.
     */
    private JTextField nameField;
    /**
     * The source field.
     */
    private JTextField sourceField;
    /**
     * The button opening the file or directory selection dialog.
     */
    private JButton browseButton;
    /**
     * The add button.
     */
    private JButton addButton;
    /**
     * The open button.
     */
    private JButton openButton;
    /**
     * The replace button.
     */
    private JButton replaceButton;
    /**
     * The button panel.
     */
    private JPanel buttonPanel;
    /**
     * The status label.
     */
    private JLabel statusLabel;
    /**
     * The detail label.
     */
    private JLabel detailLabel;
    /**
     * The added declaration.
     */
    private ProjectDeclaration addedDeclaration;
    /**
     * The paths of the added Mapping Resources.
     */
    private ArrayList<String> addedPaths;

    /**
     * Creates the main panel.
     *
     * @param mappingExtension The mapping extension.
     * @param wizard           The wizard context.
     */
    public AddMappingResourcesStep(MappingExtension mappingExtension, I_Wizard wizard) {
        this.mappingExtension = mappingExtension;
        this.wizard = wizard;

        // Create the main panel
        this.panel = WizardStyle.getPanel();

        // Create the action panel with a combobox
        this.actionComboBox = OrbitComponents.createComboBox();
        {
            // The string keys "single" and "all" are what getSelectedAction returns and
            // isSingleMode compares against; adding the first element to an empty
            // DefaultComboBoxModel also selects it, so single mode is active from construction on.
            DefaultComboBoxModel cmodel = new DefaultComboBoxModel();
            cmodel.addElement(new ItemHolder("single", Settings.getLanguage(
                    "mapping.step.add.action.single", "Single Mapping Resource")));
            cmodel.addElement(new ItemHolder("all", Settings.getLanguage(
                    "mapping.step.add.action.all", "All Mapping Resources from a directory")));
            this.actionComboBox.setModel(cmodel);
        }
        // Registered only after the model is installed; every later change of action resets the
        // form through itemStateChanged.
        this.actionComboBox.addItemListener(this);

        // Create the type panel with a combobox
        this.typeComboBox = OrbitComponents.createComboBox();
        // The type combo stays empty until the activatedStep event fills it, so getSelectedType
        // returns null before the step is first shown.
        this.typeComboBox.addItemListener(this);

        // Create the button add
        this.addButton = OrbitComponents.createButton(Settings.getLanguage(
                "mapping.step.add.button.add", "Add"));
        // Add, Open, Replace and Browse all share this object as listener; actionPerformed tells
        // them apart by event source.
        this.addButton.addActionListener(this);

        // Create the button open
        this.openButton = OrbitComponents.createButton(Settings.getLanguage(
                "mapping.step.add.button.open", "Open"));
        this.openButton.addActionListener(this);

        // Create the button replace
        this.replaceButton = OrbitComponents.createButton(Settings.getLanguage(
                "mapping.step.add.button.replace", "Replace"));
        this.replaceButton.addActionListener(this);

        // Create the button panel holding the open and replace buttons
        this.buttonPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER));

        // Create a browse panel with a drop text field
        this.sourceField = OrbitComponents.createTextFieldNotEditable(19);
        // The wrapper is not stored; it calls dropText on this step, which decides whether a
        // dropped path is accepted.
        new DropTextField(sourceField, this);
        this.browseButton = OrbitLookAndFeel.getFileSelectionButton();
        this.browseButton.addActionListener(this);
        JPanel browsePanel = OrbitLookAndFeel.getFileSelectionPanel(sourceField, browseButton);

        // Create the name field
        this.nameField = OrbitComponents.createTextFieldNotEditable(20);

        // Create the form panel
        JPanel formPanel = OrbitComponents.createPanel();
        {
            formPanel.setLayout(new TableLayout2(2, new Insets(5, 5, 5, 5), 5, 5));

            // Add Action
            formPanel.add(OrbitComponents.createLabel(Settings.getLanguage(
                    "mapping.step.add.label.action", "Action") + " : "));
            formPanel.add(this.actionComboBox, TableLayout2.place(true, false));

            // Add Type
            formPanel.add(OrbitComponents.createLabel(Settings.getLanguage(
                    "mapping.step.add.label.type", "Type") + " : "));
            formPanel.add(this.typeComboBox, TableLayout2.place(true, false));

            // Add Source
            formPanel.add(OrbitComponents.createLabel(Settings.getLanguage(
                    "mapping.step.add.label.source", "Source") + " : "));
            formPanel.add(browsePanel, TableLayout2.place(true, false));

            // Add Name
            formPanel.add(OrbitComponents.createLabel(Settings.getLanguage(
                    "mapping.step.add.label.name", "Name") + " : "));
            formPanel.add(this.nameField, TableLayout2.place(true, false));
        }
        WizardStyle.components(this.panel, new JComponent[]{formPanel}, 0);

        // Add Add button
        WizardStyle.components(this.panel, new JComponent[]{this.addButton}, 5);

        // Add Status label
        this.statusLabel = OrbitComponents.createLabel("");
        // Both labels start empty and are written only by setStatus.
        WizardStyle.components(this.panel, new JComponent[]{this.statusLabel}, 5);

        // Add Detail label
        this.detailLabel = OrbitComponents.createLabel("");
        WizardStyle.components(this.panel, new JComponent[]{this.detailLabel}, 0);

        // Add the button panel
        WizardStyle.components(this.panel, new JComponent[]{this.buttonPanel}, 2);

        // Init UI
        updateButtons();
    }

    /**
     * Prepare the step for a single Mapping Resource whose name is already in use.
     *
     * @param file the Mapping Resource file
     */
    public void setStep(File file) {
        // Select the single action
        DefaultComboBoxModel model = (DefaultComboBoxModel) this.actionComboBox.getModel();
        // Selecting "single" fires itemStateChanged when the action actually changes, and that
        // resets the form; the name and source are therefore written only after the selection.
        for (int i = 0; i < model.getSize(); i++) {
            ItemHolder holder = (ItemHolder) model.getElementAt(i);
            String object = (String) holder.getObject();
            if (object.equals("single")) {
                model.setSelectedItem(holder);

                break;
            }
        }
        // The resource name is the name of the directory holding the file, e.g.
        // /data/siteA/project.omr gives siteA.
        nameField.setText(file.getParentFile().getName());
        sourceField.setText(file.getAbsolutePath());

        // Status 2 reports the name as taken and places Open and Replace in the button panel.
        setStatus(2, null);

        updateButtons();
    }

    /**
     * @see com.torvibex.tool.wizard2.I_WizardStep2#getComponent()
     */
    @Override
    public JComponent getComponent() {
        return panel;
    }

    /**
     * @see com.torvibex.tool.wizard2.I_WizardStep2#canProceed()
     */
    @Override
    public boolean canProceed() {
        // Navigation is never blocked by this step; finishing is enabled instead by the
        // fireCanFinish events sent after a successful add, open or replace.
        return true;
    }

    /**
     * @see com.torvibex.tool.wizard2.I_WizardStep2#isEnabled()
     */
    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * @see com.torvibex.tool.wizard2.I_WizardStep2#isCompleted()
     */
    @Override
    public boolean isCompleted() {
        return true;
    }

    /**
     * @see com.torvibex.tool.wizard2.I_WizardStep2#processEvent(String, Object)
     */
    @Override
    public void processEvent(String eventType, Object eventData) {
        // Each activation builds a fresh type model, so types known to the manager at that moment
        // are listed; they are sorted by type key, not by the description shown.
        if (eventType.equals("activatedStep")) {
            // Initialize types
            DefaultComboBoxModel model = new DefaultComboBoxModel();
            {
                MappingWizardManager manager = mappingExtension.getMappingWizardManager();
                ArrayList<String> types = manager.getMappingTypes();

                Collections.sort(types);

                for (int i = 0; i < types.size(); i++) {
                    String type = types.get(i);
                    String description = MappingManager.getMappingShortDescription(type);
                    // ItemHolder keeps the type key for getSelectedType and selectType and
                    // displays the short description.
                    model.addElement(new ItemHolder(type, description));
                }
            }
            // Set the combobox model
            this.typeComboBox.setModel(model);

            // Init UI
            reset();
        }
        // Leaving the step keeps the form and any added resource as they are.
        if (eventType.equals("deactivatedStep")) {
        }
        // Cancelling undoes only the resource held in addedDeclaration, which is set solely by the
        // single add path.
        if (eventType.equals("cancelledWizard")) {
            if (this.addedDeclaration == null) {
                Message.print(getClass().getSimpleName(), "No added declaration to remove!");
            } else {
                String name = this.addedDeclaration.getName();
                Message.print(getClass().getSimpleName(), "Remove Mapping Resource '" + name + "'");
                // The currently selected type is passed; since a type change clears
                // addedDeclaration, it is the type the resource was added under.
                Message.print(getClass().getSimpleName(), "Is added Mapping Resource '" + name + "' removed? --> " +
                        this.mappingExtension.getMappingWizardManager()
                                .closeAndRemoveMappingResource(
                                        getSelectedType(),
                                        this.addedDeclaration));
            }

            reset();
        }
        // Stopping the wizard keeps any added resource and only clears the form.
        if (eventType.equals("stoppedWizard")) {
            reset();
        }
    }

    /**
     * Add a single Mapping Resource.
     *
     * @return true if the Mapping Resource is added else false
     */
    private boolean addSingleMappingResource() {
        try {
            // Cleared first so that a failed attempt leaves nothing for a later cancel to remove,
            // including when called from the Replace branch.
            this.addedDeclaration = null;

            // Waiting
            setStatus(6, null);

            // Get name field
            String name = this.nameField.getText();
            // A blank name aborts without any message, leaving the waiting status just set.
            if (name == null || name.trim().length() == 0) {
                return false;
            }
            String replace;
            // Each substring reported by checkWrongCharacters is replaced by an underscore and the
            // name is checked again until nothing is reported; only this sanitised name is used
            // from here on.
            while ((replace = MappingUtil.checkWrongCharacters(name)) != null) {
                name = name.replace(replace, "_");
            }

            // Get source field
            String location = this.sourceField.getText();
            // A blank location is logged and shown as the detail text of a failure.
            if (location == null || location.trim().length() == 0) {
                Message.printError(getClass().getSimpleName(), "Location is empty");
                setStatus(1, "Location is empty");
                return false;
            }

            Message.print(getClass().getSimpleName(), "Adding Mapping Resource '" + name + "'");
            Message.print(getClass().getSimpleName(), "Root directory '" + location + "'");

            // The project directory
            File projectDir = null;

            // The project file
            File projectFile;

            // If source is an existing Orbit Mapping Resource
            if (location.toLowerCase().endsWith(".omr") && new File(location).exists()) {
                // An existing .omr file, matched on the extension in any case, is used directly as
                // the project file and skips the properties search below.
                projectFile = new File(location);
            } else {
                // Otherwise the project directory is searched in three places in turn: the
                // location itself, its parent, then a subdirectory of the location named after the
                // resource.
                boolean found = false;
                File testProperties;

                // If the location is the project directory with properties
                testProperties = MoMaNames.getProjectPropertiesFile(new File(location));
                // First candidate: the location is the project directory itself.
                if (testProperties.exists()) {
                    found = true;

                    Message.print(getClass().getSimpleName(), "Existing panorama directory is '" + location + "'");
                    projectDir = new File(location);
                }
                // If the location is the parent directory of the project directory with properties
                else {
                    // Second candidate: the parent of the location, which covers a location naming
                    // a file inside the project directory, such as a panorama_positions.ovf chosen
                    // with Browse.
                    testProperties = MoMaNames.getProjectPropertiesFile(new File(location).getParentFile());
                    if (testProperties.exists()) {
                        found = true;
                        File rootDir = new File(location).getParentFile();

                        Message.print(getClass().getSimpleName(),
                                "Existing panorama parent directory is '" + rootDir + "'");
                        projectDir = rootDir;

                        File parentDir = rootDir.getParentFile();
                        String parent = parentDir.getPath();
                        found = true;
                    }
                    // If location is a root directory, find the project directory with properties
                    else {
                        // Third candidate: the location is a root holding the project, e.g.
                        // location /data with name siteA checks /data/siteA.
                        testProperties = MoMaNames.getProjectPropertiesFile(new File(location, name));
                        if (testProperties.exists()) {
                            found = true;
                            projectDir = new File(location, name);

                        } else {
                            // No candidate holds project properties, so besides the failure status
                            // the user gets a modal error dialog.
                            setStatus(1, null);
                            Message.print(getClass().getSimpleName(), "No panorama directory at '" + location + "'");

                            // Display error message
                            String title = Settings.getLanguage(
                                    "mapping.step.add.dialog.title", "Add Mapping Resource");
                            MessageDialog.showErrorDialog(null, Settings.getLanguage(
                                    "mapping.step.add.notfound", "The selected file and location has not been " +
                                            "recognized as a processed Orbit Mapping Resource"), title);
                            return false;
                        }
                    }
                }

                // Get project properties
                File projectPropertiesFile = MoMaNames.getProjectPropertiesFile(projectDir);
                String rootPath = projectPropertiesFile.getPath();
                Properties projectProperties = Resources.getProperties(rootPath);
                // Properties that cannot be loaded end the attempt as a failure.
                if (projectProperties == null) {
                    Message.printError(getClass().getSimpleName(), "Unable to find the '" +
                            projectPropertiesFile + "' project properties in '" + projectDir + "'");
                    setStatus(1, null);
                    return false;
                }

                // Get project file
                String projectFileName = MoMaNames.getProjectFileFromProperties(projectProperties);
                // An empty project.file property is not fatal once a candidate directory was
                // found; a file name is chosen by what exists in the directory.
                if (projectFileName.length() == 0) {
                    if (!found) {
                        Message.printError(getClass().getSimpleName(),
                                "Missing 'project.file' property in the project properties '" +
                                        projectPropertiesFile + "'");
                        setStatus(1, null);
                        return false;
                    } else {
                        // Each later check overrides the earlier ones, so configuration.ini wins
                        // over panorama_positions.ovt, which wins over panorama_positions.ovf, and
                        // with none present the name stays panorama_positions.ovt; a directory
                        // holding both .ovf and .ovt files gets the .ovt file.
                        projectFileName = "panorama_positions.ovt";
                        if (new File(projectDir, "panorama_positions.ovf").exists()) {
                            projectFileName = "panorama_positions.ovf";
                        }
                        if (new File(projectDir, "panorama_positions.ovt").exists()) {
                            projectFileName = "panorama_positions.ovt";
                        }
                        if (new File(projectDir, "configuration.ini").exists()) {
                            projectFileName = "configuration.ini";
                        }
                    }
                }

                // The project file is built from the directory and the chosen name and is handed
                // as is to the license and type checks.
                projectFile = new File(projectDir, projectFileName);

                Message.print(getClass().getSimpleName(), "Project file is '" + projectFileName + "'");
            }

            // Project directory must be in allowed directories
            if (!DataLicenseTypeRestrictions.checkMappingDirectory(projectFile.getParentFile())) {
                // The license check is made on the directory of the project file, for both the
                // direct .omr path and the searched directory.
                Message.printError(getClass().getSimpleName(), "Invalid project directory");
                setStatus(1, "Invalid project directory");
                return false;
            }

            // Check if type is correct
            if (!mappingExtension.getMappingWizardManager()
                    .checkMappingType(getSelectedType(), projectFile)) {
                // The selected type must accept the project file's content, otherwise the add
                // fails with a detail text.
                Message.printError(getClass().getSimpleName(), "Invalid content type");
                setStatus(1, "Invalid content type");
                return false;
            }

            // Check if name and location are not already in used
            boolean existName = mappingExtension.getMappingWizardManager()
                    .isNameMappingResourceAlreadyInUse(getSelectedType(), name);
            boolean existLocation = mappingExtension.getMappingWizardManager()
                    .isLocationMappingResourceAlreadyInUse(getSelectedType(), projectFile.getPath());
            // Name and location conflicts give three outcomes: both taken gives status 3 with only
            // Open offered, the name alone taken gives status 2 with Open and Replace, and the
            // location alone taken is a failure because another name already points there.
            if (existName && existLocation) {
                setStatus(3, null);
                return false;
            }
            if (existName) {
                // The option open will be available
                setStatus(2, null);
                return false;
            }
            if (existLocation) {
                Message.printError(getClass().getSimpleName(), "The Mapping Resource location is already in use");
                setStatus(1, "The Mapping Resource location is already in use");
                return false;
            }

            // Create mapping resource properties
            Properties properties = new Properties();
            // The declaration carries only the project file path under the ProjectFile key,
            // together with the sanitised name.
            properties.setProperty("ProjectFile", projectFile.getPath());

            // Create the declaration
            this.addedDeclaration = new ProjectDeclaration(name, properties);

            Message.print(getClass().getSimpleName(), "Adding declaration");
            // The returned directory is used for the add log; a null result is reported as
            // failure, and addedDeclaration is already set at this point either way.
            File openDir = mappingExtension.getMappingWizardManager()
                    .addAndOpenMappingResource(getSelectedType(), this.addedDeclaration);

            // Check if open
            if (openDir != null) {
                // Add log object
                MappingUtil.writeAddLogObject(openDir, mappingExtension.getApplication().getUserLoginName());

                // Enable/Disable buttons
                wizard.getEventManager().fireCanFinish(true);
                // Cancel stays enabled after a single add because the cancelledWizard handler can
                // undo it through addedDeclaration.
                wizard.getEventManager().fireCanCancel(true);
                // Lets the wizard re-read this step's state after the finish and cancel flags
                // changed.
                wizard.getEventManager().fireStepStatesChange();

                // Indicate success
                setStatus(0, null);

                // Try to open wizard to Optimize Mapping Resource
                mappingExtension.getMappingWizardManager().tryToOpenWizardOptimizeMappingResource(getSelectedType());

                return true;
            } else {
                // Indicate error
                setStatus(1, null);
                return false;
            }
        } catch (Exception e) {
            // Any exception, including one from the manager, is logged and shown as a failure
            // without detail text.
            Message.printError(getClass().getSimpleName(), e, "Error while adding Mapping Resource");
            setStatus(1, null);
            return false;
        }
    }

    /**
     * Add multiple Mapping Resources.
     */
    private void addMultipleMappingResources() {
        try {
            // Bulk adds never set addedDeclaration, so a later cancel removes nothing they
            // registered.
            this.addedDeclaration = null;

            // Waiting
            setStatus(6, null);

            // Get source field
            String location = sourceField.getText();
            // A blank location returns without a message, leaving the waiting status.
            if (location == null || location.trim().length() == 0) {
                return;
            }

            // Check location is an existing directory
            File root = new File(location);
            // The root must be an existing directory, otherwise the run fails before any entry is
            // examined.
            if (!root.exists() || !root.isDirectory()) {
                Message.printError(getClass().getSimpleName(), "Root directory is not correct");
                setStatus(1, "Invalid root directory");
                return;
            }

            // The addedPaths list is created after the waiting status because setStatus(6) nulls
            // it; setStatus(0) at the end reads its size for the success text.
            Message.print(getClass().getSimpleName(), "Adding Mapping Resources");
            Message.print(getClass().getSimpleName(), "Root directory '" + location + "'");

            // Save added path
            this.addedPaths = new ArrayList<String>();

            // Add file to the list
            File[] files = root.listFiles();

            Message.print(getClass().getSimpleName(), "Checking " + files.length + " files in root directory");
            // Every entry of the root is visited; plain files are ignored and each subdirectory is
            // a candidate named after the directory, without the character replacement done in
            // single mode.
            for (int i = 0; i < files.length; i++) {
                File file = files[i];

                // Check if correct directory
                if (file.isDirectory()) {
                    String name = file.getName();
                    Message.print(getClass().getSimpleName(), "Directory name : " + name);

                    // Check if name is not already in used
                    boolean existName = mappingExtension.getMappingWizardManager()
                            .isNameMappingResourceAlreadyInUse(getSelectedType(), name);
                    // Each failed check from here on logs a warning and moves on to the next
                    // directory instead of stopping the run.
                    if (existName) {
                        Message.printWarning(getClass().getSimpleName(), "Name '" + name + "' already is use");
                        continue;
                    }

                    // Check project properties
                    File projectPropertiesFile = MoMaNames.getProjectPropertiesFile(file);
                    // Check if exists
                    if (!projectPropertiesFile.exists()) {
                        Message.printWarning(getClass().getSimpleName(), "No Mapping Resource directory at '" + file.getPath() + "'");
                        continue;
                    } else {
                        Message.print(getClass().getSimpleName(),
                                "Existing Mapping Resource directory is '" + file.getPath() + "'");
                    }
                    // Get project properties
                    String rootPath = projectPropertiesFile.getPath();
                    Properties projectProperties = Resources.getProperties(rootPath);
                    if (projectProperties == null) {
                        Message.printWarning(getClass().getSimpleName(), "Unable to find the '" +
                                projectPropertiesFile + "' project properties in '" + file.getPath() + "'");
                        continue;
                    }
                    String projectFileName = MoMaNames.getProjectFileFromProperties(projectProperties);
                    // Unlike single mode, an empty project.file property gets no fallback file
                    // name; the directory is skipped.
                    if (projectFileName.length() == 0) {
                        Message.printWarning(getClass().getSimpleName(),
                                "Missing 'project.file' property in the project properties '" +
                                        projectPropertiesFile + "'");
                        continue;
                    }

                    // Get the project file
                    File projectFileTmp = new File(file, projectFileName);

                    Message.print(getClass().getSimpleName(), "Project file is '" + projectFileName + "'");

                    // Check if the project file is correct
                    if (!projectFileTmp.exists()) {
                        // The file named in the properties must exist inside the subdirectory.
                        Message.printWarning(getClass().getSimpleName(), "Project file is not correct");
                        continue;
                    }

                    // Check if location is not already in used
                    boolean existLocation = mappingExtension.getMappingWizardManager()
                            .isLocationMappingResourceAlreadyInUse(getSelectedType(), projectFileTmp.getPath());
                    // A project file already registered under any name is skipped.
                    if (existLocation) {
                        Message.printWarning(getClass().getSimpleName(), "Location of the Mapping Resource is already is use");
                        continue;
                    }

                    // Check if type is correct
                    boolean correctType = mappingExtension.getMappingWizardManager()
                            .checkMappingType(getSelectedType(), projectFileTmp);
                    // Directories whose content does not match the selected type are skipped.
                    if (!correctType) {
                        Message.printWarning(getClass().getSimpleName(), "Invalid content type");
                        continue;
                    }

                    // Create mapping resource properties
                    Properties properties = new Properties();
                    properties.setProperty("ProjectFile", projectFileTmp.getPath());

                    // Create the declaration
                    ProjectDeclaration declaration = new ProjectDeclaration(name, properties);

                    Message.print(getClass().getSimpleName(), "Adding declaration");
                    // addMappingResource registers the resource without opening it; a null result
                    // means it was not added, and the directory is then neither counted nor
                    // logged.
                    File projectDirTmp2 = mappingExtension.getMappingWizardManager()
                            .addMappingResource(getSelectedType(), declaration);
                    // Check if valid
                    if (projectDirTmp2 != null) {
                        // The stored path is used only for its count in the success message.
                        addedPaths.add(projectDirTmp2.getPath());

                        // Add log object
                        String userLoginName = mappingExtension.getApplication().getUserLoginName();
                        // The add log goes to the parent of the returned path, whereas single mode
                        // writes it to the returned directory itself.
                        MappingUtil.writeAddLogObject(projectDirTmp2.getParentFile(), userLoginName);
                    }
                }
            }

            Message.print(getClass().getSimpleName(), "Number of added Mapping Resources : " + addedPaths.size());

            // If no added Mapping Resources, display error message
            if (addedPaths.size() == 0) {
                // Zero additions counts as a failure even when no directory raised an error, e.g.
                // when every subdirectory was skipped.
                setStatus(1, "No Mapping Resources added");
                return;
            }

            // Enable/Disable buttons
            wizard.getEventManager().fireCanFinish(true);
            // Cancel is switched off after a bulk add, since the cancel handler could only remove
            // addedDeclaration and this path leaves it null.
            wizard.getEventManager().fireCanCancel(false);
            wizard.getEventManager().fireStepStatesChange();

            // Indicate success
            setStatus(0, null);
        } catch (Exception e) {
            // An exception stops the loop; resources registered before it stay registered, and the
            // step reports failure.
            Message.printError(getClass().getSimpleName(), e, "Error while adding Mapping Resources");
            setStatus(1, null);
        }
    }

    /**
     * Reset the fields and select the default type.
     */
    private void reset() {
        // Forgetting addedDeclaration means a later cancel no longer removes a resource added
        // before this reset.
        this.addedDeclaration = null;

        // If the default extension is not among the loaded types, selectType leaves the current
        // selection, which after activation is the first sorted type.
        selectType(mappingExtension.getDefaultExtension());
        nameField.setText("");
        sourceField.setText("");

        // Status 6 is the waiting state: both labels are cleared, Open and Replace are removed and
        // addedPaths is nulled.
        setStatus(6, null);

        // Sources were just cleared, so this disables Add.
        updateButtons();
    }

    /**
     * @see ActionListener#actionPerformed(ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Each branch is chosen by comparing the event source by identity with one of the four
        // buttons.
        if (e.getSource() == this.browseButton) {
            // Set current file
            if (this.sourceField.getText().length() > 0) {
                File current = new File(this.sourceField.getText());
                if (current.exists()) {
                    FileSelection.setLastLocation(current);
                }
            }

            if (isSingleMode()) {
                // Select the Orbit Mapping Resource file
                String title = Settings.getLanguage("mapping.step.add.dialog.title",
                        "Add Mapping Resource");
                // A null path means the dialog was dismissed; the fields are then left unchanged.
                String path = FileSelection.selectReadFile(title, null, null, null);
                if (path != null) {
                    File projectFile = new File(path);
                    String projectName = projectFile.getName();
                    // Only an .omr file, in any case, or a file named exactly
                    // panorama_positions.ovf is taken; any other choice leaves both fields
                    // unchanged without a message.
                    if (projectName.toLowerCase().endsWith(".omr") ||
                            projectName.equals("panorama_positions.ovf")) {
                        this.sourceField.setText(projectFile.getPath());
                        // The resource name defaults to the name of the directory holding the
                        // chosen file.
                        this.nameField.setText(projectFile.getParentFile().getName());
                        setStatus(6, null);
                    }
                }
            } else {
                // Select the root directory of all Mapping Resources
                String title = Settings.getLanguage("mapping.step.add.dialog.title2",
                        "Add Mapping Resources");
                String path = FileSelection.selectReadDirectory(title, null, null);
                if (path != null) {
                    File directory = new File(path);
                    if (directory.isDirectory()) {
                        this.sourceField.setText(directory.getPath());
                        // In directory mode the name field is cleared, since each subdirectory
                        // supplies its own name.
                        this.nameField.setText("");
                        setStatus(6, null);
                    }
                }
            }

            // Update the buttons (enable or disable)
            updateButtons();
        } else if (e.getSource() == this.addButton) {

            // Add does not recompute the buttons afterwards, so the same entries can be submitted
            // again; the in-use checks then report the conflict.
            if (isSingleMode()) {
                addSingleMappingResource();
            } else {
                addMultipleMappingResources();
            }
        } else if (e.getSource() == this.openButton) {
            // Open acts on the name field only and reuses the already registered resource of that
            // name.
            try {
                // Get name field
                String name = this.nameField.getText();
                if (name == null || name.trim().length() == 0) {
                    return;
                }

                // A null result is reported as status 4, already open; otherwise the returned
                // directory receives the open log.
                File mappingResourceDir = mappingExtension.getMappingWizardManager()
                        .tryToOpenMappingResource(getSelectedType(), name);
                if (mappingResourceDir == null) {
                    // Already open
                    setStatus(4, null);
                } else {
                    // Add log object
                    MappingUtil.writeOpenLogObject(mappingResourceDir,
                            mappingExtension.getApplication().getUserLoginName());

                    // Enable/Disable buttons
                    wizard.getEventManager().fireCanFinish(true);
                    // Open enables finishing but, unlike single add, sets nothing for cancel,
                    // since addedDeclaration is not set here.
                    wizard.getEventManager().fireStepStatesChange();

                    setStatus(0, null);

                    // Try to open wizard to Optimize Mapping Resource
                    mappingExtension.getMappingWizardManager().tryToOpenWizardOptimizeMappingResource(getSelectedType());
                }
            } catch (Exception ioe) {
                Message.printError(getClass().getSimpleName(), ioe, "Error while opening Mapping Resource");
                setStatus(1, null);
            }
        } else if (e.getSource() == this.replaceButton) {
            // Replace points the existing name at the location in the source field after a series
            // of checks, each ending in a failure status with detail text.
            try {
                // Get name field
                String name = this.nameField.getText();
                if (name == null || name.trim().length() == 0) {
                    return;
                }
                // Get source field
                String location = this.sourceField.getText();
                if (location == null || location.trim().length() == 0) {
                    Message.printError(getClass().getSimpleName(), "Location is empty");
                    setStatus(1, "Location is empty");
                    return;
                }
                // Get the project file
                File projectFile = new File(location);
                // The location must exist on disk; only then are its properties and directory
                // derived.
                if (!projectFile.exists()) {
                    Message.printError(getClass().getSimpleName(), "Location not exists");
                    setStatus(1, "Location not exists");
                    return;
                }

                // Get the project properties
                File projectPropertiesFile;
                // For an .omr location the file itself serves as the properties file; otherwise
                // the properties file is looked up under the location, treated as the project
                // directory.
                if (location.toLowerCase().endsWith(".omr")) {
                    projectPropertiesFile = projectFile;
                }
                // Get project properties
                else {
                    projectPropertiesFile = MoMaNames.getProjectPropertiesFile(projectFile);
                }
                // Get the project directory
                File projectDirectory = projectPropertiesFile.getParentFile();

                // The parent file
                File file = projectDirectory.getParentFile();
                // The directory above the project directory must exist.
                if (!file.exists()) {
                    Message.printError(getClass().getSimpleName(), "Parent directory is not exists");
                    setStatus(1, "Parent directory is not exists");
                    return;
                }

                // Check if the name of the project directory is correct
                if (!projectDirectory.getName().equals(name)) {
                    // The project directory must be named exactly like the resource, case
                    // included, e.g. /data/siteA/x.omr passes only for name siteA.
                    Message.printError(getClass().getSimpleName(), "Project directory is not correct");
                    setStatus(1, "Project directory is not correct");
                    return;
                }

                // Check if the name of the project file is correct
                if (!MoMaNames.endsWithOmrFile(projectPropertiesFile.getPath())) {
                    // The properties path must also pass MoMaNames.endsWithOmrFile.
                    Message.printError(getClass().getSimpleName(), "Project file name is not correct");
                    setStatus(1, "Project file name is not correct");
                    return;
                }

                // Check if location is not already in use
                boolean existLocation = mappingExtension.getMappingWizardManager()
                        .isLocationMappingResourceAlreadyInUse(getSelectedType(), projectPropertiesFile.getPath());
                // A location already registered gives status 3, which offers Open in place of
                // Replace.
                if (existLocation) {
                    Message.printError(getClass().getSimpleName(), "The Mapping Resource location is already in use");
                    setStatus(3, null);
                    return;
                }

                // Remove Mapping Resource
                Message.print(getClass().getSimpleName(), "Is Mapping Resource '" + name + "' removed? --> " +
                        mappingExtension.getMappingWizardManager().removeMappingResource(getSelectedType(), name));

                // Add Mapping Resource with new location
                boolean added = addSingleMappingResource();
                // The resource of this name was removed just before, so addSingleMappingResource
                // no longer sees the name as taken and registers the new location; if that add
                // fails, the old registration stays removed.
                if (added) {
                    // Enable/Disable buttons
                    wizard.getEventManager().fireCanFinish(true);
                    // Repeats the finish and state notifications of a successful single add for
                    // the replace path.
                    wizard.getEventManager().fireStepStatesChange();
                    // Indicate success
                    setStatus(0, null);
                }
            } catch (Exception e2) {
                // Failures anywhere in the removal or re-add are logged and shown without detail
                // text.
                Message.printError(getClass().getSimpleName(), e2, "Error while replacing Mapping Resource");
                setStatus(1, null);
            }
        }
    }

    /**
     * Set one individual status.
     *
     * @param status 0:Success, 1:Not success, 2:Name already use,
     *               3:Resource already available, 4:Resource already open,
     *               5:No change, others:Waiting (clears the status)
     * @param detail the detail text shown for status 1, may be null
     */
    private void setStatus(int status, String detail) {
        // Clear button panel
        buttonPanel.removeAll();

        // Every call starts from an emptied button panel, so Open and Replace are visible only
        // while status 2 or 3 is the latest status.
        if (status == 0) {
            // addedPaths is non-null only after a bulk add, so single-mode success shows the plain
            // text; three added directories give "Successful operation (3 Mapping Resources
            // added)".
            if (this.addedPaths != null && addedPaths.size() > 0) {
                String msg;

                // Singular wording for exactly one added resource.
                if (addedPaths.size() == 1) {
                    msg = "(1 Mapping Resource added)";
                } else {
                    msg = "(" + addedPaths.size() + " Mapping Resources added)";
                }

                statusLabel.setText(Settings.getLanguage("mapping.label.success",
                        "Successful operation") + " " + msg);
                detailLabel.setText("");
            } else {
                statusLabel.setText(Settings.getLanguage("mapping.label.success",
                        "Successful operation"));
                detailLabel.setText("");
            }
        } else if (status == 1) {
            statusLabel.setText(Settings.getLanguage("mapping.label.not_success",
                    "Operation not successful"));
            // A null detail clears any detail text left from an earlier status.
            if (detail == null) {
                detailLabel.setText("");
            } else {
                detailLabel.setText(detail);
            }
        } else if (status == 2) {
            statusLabel.setText(Settings.getLanguage("mapping.label.name_already_use",
                    "This name is already in use."));
            detailLabel.setText("");

            // Status 2 offers both Open for the existing resource and Replace to point its name at
            // the new location.
            buttonPanel.add(openButton);
            buttonPanel.add(replaceButton);
        } else if (status == 3) {
            statusLabel.setText(Settings.getLanguage("mapping.label.resource_already_use",
                    "This Mapping Resource is already available."));
            detailLabel.setText("");

            // Status 3 offers only Open, as name and location already match a registered resource.
            buttonPanel.add(openButton);
        } else if (status == 4) {
            statusLabel.setText(Settings.getLanguage("mapping.label.resource_already_open",
                    "This Mapping Resource is already open."));
            detailLabel.setText("");
        } else if (status == 5) {
            // Nothing
        } else // Waiting
        {
            // Any other code, 6 in this class, is the waiting state and also forgets the bulk
            // result.
            this.addedPaths = null;
            statusLabel.setText("");
            detailLabel.setText("");
        }

        // revalidate and repaint are needed because the panel's children changed after it was laid
        // out.
        buttonPanel.revalidate();
        buttonPanel.repaint();
    }

    /**
     * @see ItemListener#itemStateChanged(ItemEvent)
     */
    @Override
    public void itemStateChanged(final ItemEvent event) {
        // JComboBox reports a selection change as a deselect and a select event, so reset can run
        // twice, which it tolerates; reset also selects the default type, which can fire type
        // events back into this method.
        if (this.actionComboBox == event.getSource()) {
            reset();
            updateButtons();
        } else if (this.typeComboBox == event.getSource()) {
            // A type change forgets addedDeclaration so that cancel never removes it under a
            // different type, and clears the status because the earlier checks were type-specific.
            this.addedDeclaration = null;
            setStatus(6, null);
            updateButtons();
        }
    }

    /**
     * Update buttons.
     */
    private void updateButtons() {
        // Add stays disabled unless the selected mode finds a usable source below.
        boolean flagAdd = false;

        // If single add
        if (isSingleMode()) {
            // In single mode the name field is enabled, as the name comes from the form.
            nameField.setEnabled(true);

            // Check source is an existing Orbit Mapping Resource
            String path = sourceField.getText();
            File file = new File(path);
            // Add needs an existing file ending in .omr in any case, or named
            // panorama_positions.ovf, plus a non-blank name.
            if (file.isFile()) {
                String name = file.getName();

                if (name.toLowerCase().endsWith(".omr")
                        || name.equals("panorama_positions.ovf")) {
                    // Check name is not empty
                    String projectName = nameField.getText();
                    if (projectName.trim().length() != 0) {
                        flagAdd = true;
                    }
                }
            }
        }
        // If multiple add
        else {
            // In directory mode names come from the subdirectories, so the name field is disabled.
            nameField.setEnabled(false);

            // Check location field
            String path = sourceField.getText();
            File file = new File(path);
            // Any existing directory enables Add; its subdirectories are only examined when Add is
            // pressed.
            if (file.isDirectory()) {
                flagAdd = true;
            }
        }

        // Check buttons
        addButton.setEnabled(flagAdd);
    }

    /**
     * Return selected type.
     *
     * @return selected type
     */
    private String getSelectedType() {
        Object item = this.typeComboBox.getSelectedItem();
        // Null before activation, when the type model is still empty; callers pass that on to the
        // manager.
        if (item == null) {
            return null;
        }
        ItemHolder holder = (ItemHolder) item;
        return (String) holder.getObject();
    }

    /**
     * Select a specific type in choice compo.
     *
     * @param type type to select
     */
    private void selectType(final String type) {
        DefaultComboBoxModel model = (DefaultComboBoxModel) this.typeComboBox.getModel();
        // Linear search by type key; with no match the selection is left as it is.
        for (int i = 0; i < model.getSize(); i++) {
            ItemHolder holder = (ItemHolder) model.getElementAt(i);
            String object = (String) holder.getObject();
            if (object.equals(type)) {
                model.setSelectedItem(holder);

                break;
            }
        }
    }

    /**
     * Return selected action.
     *
     * @return selected action
     */
    private String getSelectedAction() {
        Object item = this.actionComboBox.getSelectedItem();
        // Null only if the action model had no selection, which its two elements prevent.
        if (item == null) {
            return null;
        }
        ItemHolder holder = (ItemHolder) item;
        return (String) holder.getObject();
    }

    /**
     * Return true if the action is adding a single Mapping Resource else false.
     *
     * @return true if single mode else false
     */
    private boolean isSingleMode() {
        // Get selected action
        String action = getSelectedAction();

        // The action model always has a selection, since its first element was selected when
        // added, so action is not null here.
        return action.equals("single");
    }

    /**
     * @see I_WizardStep2#getUserName()
     */
    @Override
    public String getUserName() {
        return Settings.getLanguage("mapping.step.add.username", "Add");
    }

    /**
     * @see I_WizardStep2#getDescription()
     */
    @Override
    public String getDescription() {
        return Settings.getLanguage("mapping.step.add.description",
                "Add multiple Mapping Resources");
    }

    /**
     * @see com.torvibex.tool.wizard2.I_WizardStep2#activatedStep()
     */
    @Override
    public void activatedStep() {
    }

    /**
     * @see I_WizardStep2#getHelpComponent()
     */
    @Override
    public JComponent getHelpComponent() {
        // This step provides no help panel.
        return null;
    }

    /**
     * @see DropTextField.TargetListener#dropText(JTextField)
     */
    @Override
    public boolean dropText(JTextField textField) {
        // Returning false rejects the drop; true accepts it after the name and status have been
        // updated.
        if (sourceField == textField) {
            // A disabled source field accepts no drops.
            if (!sourceField.isEnabled()) {
                return false;
            }
            // If single add
            if (isSingleMode()) {
                // Check source is an existing Orbit Mapping Resource
                File file = new File(textField.getText());
                if (!file.isFile()) {
                    return false;
                }
                String name = file.getName();
                // In single mode a drop accepts only .omr files, not panorama_positions.ovf, which
                // Browse and updateButtons also accept.
                if (!name.toLowerCase().endsWith(".omr")) {
                    return false;
                }
                // As with Browse, the name defaults to the directory holding the dropped file.
                nameField.setText(file.getParentFile().getName());
            }
            // If multiple add
            else {
                // Check location field
                File file = new File(textField.getText());
                if (!file.isDirectory()) {
                    return false;
                }
                // A dropped directory in bulk mode clears the name, since each subdirectory
                // supplies its own.
                nameField.setText("");
            }
            // The new source invalidates any earlier status, and the buttons are recomputed for
            // it.
            setStatus(6, null);
            updateButtons();
            return true;
        }
        return false;
    }
}
