package com.torvibex.app.ext.mapping.wizard;

import com.torvibex.app.ext.mapping.MappingExtension;
import com.torvibex.app.ext.mapping.MappingManager;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.mapping.util.template.ITemplateParametersListener;
import com.torvibex.app.ext.mapping.util.template.TemplateParametersComponent;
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
import com.torvibex.tool.mapping.MoMaNames;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.DropTextField;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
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
 * Step to create a Mapping Resource.
 */
public final class CreateMappingResourceStep implements ITemplateParametersListener, DropTextField.TargetListener, I_WizardStep2, ActionListener, ItemListener, KeyListener {

    // <editor-fold desc="Fields (private)">

    /**
     * The Wizard.
     */
    private I_Wizard wizard;

    /**
     * The panel of this step.
     */
    private JPanel panel;

    /**
     * The type combobox.
     */
    private JComboBox typeComboBox;

    /**
     * The name text field.
     */
    private JTextField nameTextField;

    /**
     * The template combobox.
     */
    private JComboBox templateComboBox;

    /**
     * The add template button.
     */
    private JButton addTemplateButton;

    /**
     * The remove template button.
     */
    private JButton removeTemplateButton;

    /**
     * The directory text field.
     */
    private JTextField directoryTextField;

    /**
     * The directory button.
     */
    private JButton directoryButton;

    /**
     * The create button.
     */
    private JButton createButton;

    /**
     * The label to show the status.
     */
    private JLabel statusLabel;

    /**
     * The panel with the variable parameters.
     */
    private TemplateParametersComponent templateParametersComponent;

    /**
     * The project declaration.
     */
    private ProjectDeclaration projectDeclaration;

    /**
     * The extension.
     */
    private MappingExtension extension;

    // </editor-fold>

    /**
     * Creates a step to create a new MappingResource.
     * @param extension The mapping extension.
     * @param wizard The wizard.
     */
    public CreateMappingResourceStep(MappingExtension extension, I_Wizard wizard) {
        // The extension is stored before any control is built, because the template parameters
        // component is constructed from the extension's application further down.
        this.extension = extension;
        this.wizard = wizard;

        //Define the panel
        this.panel = WizardStyle.getPanel();

        //Mapping type list
        this.typeComboBox = OrbitComponents.createComboBox();
        // The step itself listens to its controls, so their events land in actionPerformed,
        // itemStateChanged or keyReleased, which tell the sources apart by object identity.
        this.typeComboBox.addItemListener(this);

        //Create button
        this.createButton = OrbitComponents.createButton(
                Settings.getLanguage("mapping.step.create.button.create", "Create"));
        this.createButton.addActionListener(this);

        //Name
        this.nameTextField = OrbitComponents.createTextField(20);
        // A key listener rather than a document listener: the Create button state is re-evaluated
        // on every key release in the name field.
        this.nameTextField.addKeyListener(this);

        //Template
        this.templateComboBox = OrbitComponents.createComboBox();
        this.templateComboBox.addItemListener(this);
        Components.setPreferredWidth(this.templateComboBox, 200);

        this.addTemplateButton = OrbitComponents.createButton(
                Resources.getImageIcon("action_plus.png"));
        // The plus and minus buttons get a fixed 20 by 24 size so they sit as small icon buttons
        // beside the template combobox in one horizontal row.
        this.addTemplateButton.setPreferredSize(new Dimension(20, 24));
        this.addTemplateButton.addActionListener(this);
        this.removeTemplateButton = OrbitComponents.createButton(
                Resources.getImageIcon("action_minus.png"));
        this.removeTemplateButton.setPreferredSize(new Dimension(20, 24));
        this.removeTemplateButton.addActionListener(this);

        JPanel templatePanel = OrbitComponents.createPanel(new HorizontalLayout());
        templatePanel.add(this.templateComboBox, HorizontalLayout.place(0));
        templatePanel.add(this.addTemplateButton, HorizontalLayout.place(5));
        templatePanel.add(this.removeTemplateButton, HorizontalLayout.place(5));

        String baseHelp = Settings.getLanguage("ext_panorama.run.create.templates.value", "https://docs.example/kb/mm_templates");
        // The parameters component receives this step as its listener, which gives it access to
        // the current template and type through the ITemplateParametersListener methods at the end
        // of the class.
        this.templateParametersComponent = new TemplateParametersComponent(this.extension.getApplication(), this, baseHelp, false);

        //Directory
        this.directoryTextField = OrbitComponents.createTextField(20);
        this.directoryTextField.addKeyListener(this);

        // The wrapper is not kept in a field; it reports drops on the directory field back through
        // dropText, which decides whether the dropped text is accepted.
        new DropTextField(this.directoryTextField, this);

        this.directoryButton = OrbitLookAndFeel.getFileSelectionButton();
        this.directoryButton.addActionListener(this);
        JPanel directoryPanel = OrbitLookAndFeel.getFileSelectionPanel(this.directoryTextField, this.directoryButton);

        //Form panel
        JPanel formPanel = OrbitComponents.createPanel();
        // A two-column table, so the following adds alternate label and control: Type, Directory,
        // Name and Template each occupy one row.
        formPanel.setLayout(new TableLayout2(2, new Insets(5, 5, 5, 5), 5, 5));
        formPanel.add(OrbitComponents.createLabel(Settings.getLanguage("mapping.step.create.label.type", "Type") + " : "));
        formPanel.add(this.typeComboBox, TableLayout2.place(true, false));
        formPanel.add(OrbitComponents.createLabel(Settings.getLanguage("mapping.step.create.label.directory", "Directory") + " : "));
        formPanel.add(directoryPanel, TableLayout2.place(true, false));
        formPanel.add(OrbitComponents.createLabel(Settings.getLanguage("mapping.step.create.label.name", "Name") + " : "));
        formPanel.add(this.nameTextField, TableLayout2.place(true, false));
        formPanel.add(OrbitComponents.createLabel(Settings.getLanguage("mapping.step.create.label.template", "Template") + " : "));
        formPanel.add(templatePanel);

        //Place components in the step panel
        WizardStyle.components(this.panel, new JComponent[]{formPanel}, 0);
        // The parameters panel goes between the form and the Create button, and the status label
        // is appended last so results appear under the button.
        WizardStyle.components(this.panel, new JComponent[]{this.templateParametersComponent.getPanel()}, 0);
        WizardStyle.components(this.panel, new JComponent[]{this.createButton}, 5);

        this.statusLabel = OrbitComponents.createLabel("");

        // After the layout is complete, the final updateControls call disables the inputs for as
        // long as no type is selected.
        WizardStyle.components(this.panel, new JComponent[]{this.statusLabel}, 2);

        //Update controls
        updateControls();
    }

    /**
     * Update the controls.
     */
    private void updateControls() {
        //Check type selected
        if(getSelectedType() == null) {
            // With no type selected every input, including the template parameters panel, is
            // disabled; nothing else on the form can be used until a type exists.
            this.directoryTextField.setEnabled(false);
            this.directoryButton.setEnabled(false);
            this.nameTextField.setEnabled(false);
            this.templateComboBox.setEnabled(false);
            this.addTemplateButton.setEnabled(false);
            this.removeTemplateButton.setEnabled(false);
            this.templateParametersComponent.enabledComponents(false);
            this.createButton.setEnabled(false);
        }
        else {
            this.directoryTextField.setEnabled(true);
            this.directoryButton.setEnabled(true);
            this.nameTextField.setEnabled(true);
            this.templateComboBox.setEnabled(true);
            this.addTemplateButton.setEnabled(true);
            // From here on a type is selected, and the remaining checks only decide the remove and
            // Create buttons, in the order template, directory, name.
            this.templateParametersComponent.enabledComponents(true);

            //Check template selected
            String title = getSelectedTemplateTitle();
            // The placeholder entry counts as no template, because getSelectedTemplateHolder maps
            // it to null.
            if(title == null) {
                this.removeTemplateButton.setEnabled(false);
                this.createButton.setEnabled(false);
            }
            else {
                //Not remove template when is in the program directory
                boolean templateInProgram = this.extension.getMappingWizardManager().isTemplateInProgramDirectory(getSelectedType(), title);
                // Templates that the manager reports as lying in the program directory cannot be
                // removed; only the others enable the minus button.
                this.removeTemplateButton.setEnabled(!templateInProgram);

                //Check directory
                String directoryText = this.directoryTextField.getText();
                File existingDirectory = new File(directoryText);
                // The directory text must name an existing directory at this moment; for example a
                // not yet created path such as a new folder under an existing one keeps Create
                // disabled, even though createMappingResource itself can create subdirectories.
                if(!existingDirectory.isDirectory()) {
                    this.createButton.setEnabled(false);
                }
                else {
                    //Check name
                    String name = this.nameTextField.getText();
                    // Whitespace-only names count as empty; for example "   " trims to length 0
                    // and keeps Create disabled.
                    if(name.trim().length() == 0) {
                        this.createButton.setEnabled(false);
                    }
                    else {
                        //Enable the create button - Template parameters are checked when creating the Mapping Resource
                        this.createButton.setEnabled(true);
                    }
                }
            }
        }
    }

    /**
     * Returns the selected type or null.
     * @return The selected type or null.
     */
    private String getSelectedType() {
        // Type items are ItemHolder objects whose object is the type key string and whose title is
        // the short description shown to the user; the casts rely on that shape from
        // createTypeModel.
        Object selectedObject = this.typeComboBox.getSelectedItem();
        if(selectedObject == null) {
            return null;
        }
        ItemHolder selectedHolder = (ItemHolder)selectedObject;
        return (String)selectedHolder.getObject();
    }

    /**
     * Select a type.
     * @param type The type to select.
     */
    private void selectType(String type) {
        DefaultComboBoxModel model = (DefaultComboBoxModel)this.typeComboBox.getModel();
        // Linear search by type key; the first match is selected, and when nothing matches, for
        // example for a null key, the current selection stays unchanged.
        for(int i = 0; i < model.getSize(); i++) {
            ItemHolder holder = (ItemHolder)model.getElementAt(i);
            String currentType = (String)holder.getObject();
            if(currentType.equals(type)) {
                model.setSelectedItem(holder);
                break;
            }
        }
    }

    /**
     * Returns the selected template holder or null.
     * @return The selected template holder or null.
     */
    private ItemHolder getSelectedTemplateHolder() {
        // A holder with a null object is the placeholder that createTemplateModel adds first, so
        // it is reported as no selection just like an empty combobox.
        Object selectedObject = this.templateComboBox.getSelectedItem();
        if(selectedObject == null) {
            return null;
        }
        ItemHolder selectedHolder = (ItemHolder)selectedObject;
        if(selectedHolder.getObject() == null) {
            return null;
        }
        return selectedHolder;
    }

    /**
     * Returns the selected template title or null.
     * @return The selected template title or null.
     */
    private String getSelectedTemplateTitle() {
        // The title is the template directory name, which is what getProjectTemplate and
        // isTemplateInProgramDirectory use to locate the template.
        ItemHolder holder = getSelectedTemplateHolder();
        if(holder == null) {
            return null;
        }
        return holder.getTitle();
    }

    /**
     * Select a template.
     * @param title The title of the template to select.
     */
    private void selectTemplate(String title) {
        DefaultComboBoxModel model = (DefaultComboBoxModel)this.templateComboBox.getModel();
        // The placeholder is skipped and entries are matched on their displayed title; the first
        // match wins, and without a match the selection is left as it was.
        for(int i = 0; i < model.getSize(); i++) {
            ItemHolder holder = (ItemHolder)model.getElementAt(i);
            Object o = holder.getObject();
            if(o == null) {
                continue;
            }
            String currentTitle = holder.getTitle();
            if(currentTitle.equals(title)) {
                model.setSelectedItem(holder);
                break;
            }
        }
    }

    /**
     * Create the template model.
     * @param mappingWizardManager The mapping wizard manager.
     * @param mappingResourceType The type of Mapping Resource.
     * @return The created template model.
     */
    private static DefaultComboBoxModel createTemplateModel(MappingWizardManager mappingWizardManager, String mappingResourceType) {
        //Create the model
        DefaultComboBoxModel model = new DefaultComboBoxModel();

        //Add the first element
        model.addElement(new ItemHolder(null, Settings.getLanguage("uif.choose", "-choose-")));
        // DefaultComboBoxModel selects the first element added, so a fresh template model always
        // starts on the placeholder at index 0, which resetStep relies on when it selects index 0.
        try {
            //Get the Mapping Resource templates
            File[] templates = mappingWizardManager.getProjectTemplates(mappingResourceType);
            // A null array from the manager yields a model holding only the placeholder.
            if(templates != null) {
                for(int i = 0; i < templates.length; i++) {
                    File template = templates[i];
                    String name = template.getName();

                    //Get project properties file
                    File projectPropertiesFile = MoMaNames.getProjectPropertiesFile(template);
                    // A template directory is listed only when it holds a project properties file
                    // whose project type is non-blank and not "group"; a template declared as
                    // "group", or one without a properties file, is left out silently.
                    if(projectPropertiesFile.exists()) {
                        //Get type
                        Properties projectProperties = Resources.getProperties(projectPropertiesFile.getPath());
                        String projectType = MoMaNames.getProjectType(projectProperties);
                        if((projectType.trim().length() != 0) && !projectType.equals("group")) {
                            Message.print("CreateMappingResourceStep", "Add template with type '" + projectType + "' and name '" + name + "'");
                            // The holder keeps the project type as its object and the directory
                            // name as its title, so later lookups and selections work on the name.
                            model.addElement(new ItemHolder(projectType, name));
                        }
                    }
                }
            }
        }
        catch(Exception ex) {
            // A failure while scanning is logged and the model built so far is still returned,
            // keeping the placeholder plus any templates added before the failure.
            Message.printError("CreateMappingResourceStep", ex, "Error while fill combobox with templates.");
        }
        return model;
    }

    @Override
    public JComponent getComponent() {
        // The same panel also serves as parent component for the dialogs opened by this step.
        return this.panel;
    }

    @Override
    public boolean canProceed() {
        // The step never blocks navigation and always reports itself enabled and completed;
        // finishing is granted separately through fireCanFinish after a successful creation.
        return true;
    }

    @Override
    public String getUserName() {
        return Settings.getLanguage("mapping.step.create.username", "Create");
    }

    @Override
    public String getDescription() {
        return Settings.getLanguage("mapping.step.create.description", "Create new Mapping Resource");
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
        return true;
    }

    /**
     * Left empty on purpose: activation work is done when processEvent receives the
     * "activatedStep" event.
     */
    @Override
    public void activatedStep() {
    }

    @Override
    public void processEvent(String eventName, Object param){
        // Both models are rebuilt on each activation, so types or templates added since the last
        // visit appear. The new type model selects its first sorted entry, the template model is
        // built for that type, and resetStep then switches to the extension's default type; if
        // that differs, the selection change reaches itemStateChanged, which builds the template
        // list again.
        if(eventName.equals("activatedStep")){
            //Add items to type list
            this.typeComboBox.setModel(createTypeModel());

            //Update template list
            this.templateComboBox.setModel(createTemplateModel(this.extension.getMappingWizardManager(), getSelectedType()));

            //Reset step
            resetStep();
        }
        else if(eventName.equals("deactivatedStep")) {
            //Nothing to do here
        }
        else if(eventName.equals("cancelledWizard")) {
            //Check the declaration to delete the Mapping Resource
            if(this.projectDeclaration != null) {
                // Only a resource created by this step is removed, because projectDeclaration is
                // set by createMappingResource and cleared by every reset and type change; removal
                // uses the type currently selected.
                String name = this.projectDeclaration.getName();
                Message.print("CreateMappingResourceStep", "Remove Mapping Resource '" + name + "'");
                boolean closeAndRemove = this.extension.getMappingWizardManager().closeAndRemoveMappingResource(getSelectedType(), this.projectDeclaration);
                // A stopped wizard, handled below, only resets the form and leaves a created
                // resource in place.
                Message.print("CreateMappingResourceStep", "Is created Mapping Resource '" + name + "' removed? --> " + closeAndRemove);
            }

            //Reset step
            resetStep();
        }
        else if(eventName.equals("stoppedWizard")) {
            //Reset step
            resetStep();
        }
    }

    /**
     * Create the Mapping Resource.
     */
    private void createMappingResource() {
        // The declaration is cleared first so a failed attempt leaves nothing for a later cancel
        // to remove; it is set again just before the resource is added.
        try {
            //Reset the declaration
            this.projectDeclaration = null;

            //Clear the status
            showStatus(3);

            //Name of the Mapping Resource
            String name = this.nameTextField.getText();
            // These three early returns leave the status blank; in normal use updateControls has
            // already disabled Create for a blank name, a missing template or an empty directory
            // field.
            if((name == null) || (name.trim().length() == 0)) {
                return;
            }

            //Update wrong characters
            String findChar;
            // Repeats until checkWrongCharacters reports nothing, each pass replacing every
            // occurrence of the reported character with an underscore; for example, if it reported
            // "?" for "site?1", the name would become "site_1".
            while((findChar = MappingUtil.checkWrongCharacters(name)) != null) {
                name = name.replace(findChar, "_");
            }

            Message.print("CreateMappingResourceStep", "Creating Mapping Resource '" + name + "'");

            //Template name
            String template = getSelectedTemplateTitle();
            Message.print("CreateMappingResourceStep", "Template '" + template + "' selected");
            if(template == null) {
                return;
            }

            //Get and check the directory
            String directoryText = this.directoryTextField.getText();
            if((directoryText == null) || (directoryText.trim().length() == 0)) {
                return;
            }

            //Check if already exist a Mapping Resource with same name
            boolean existMappingResourceName = this.extension.getMappingWizardManager().isNameMappingResourceAlreadyInUse(getSelectedType(), name);
            // The uniqueness check runs on the sanitized name within the selected type, and a
            // clash shows the dedicated status 2 instead of the generic failure.
            if(existMappingResourceName) {
                Message.printError("CreateMappingResourceStep", "Name Mapping Resource '" + name + "' already in use!");
                showStatus(2);
                return;
            }

            //Get the template directory
            File templateDirectory = this.extension.getMappingWizardManager().getProjectTemplate(getSelectedType(), template);
            // The template is resolved by its directory name for the selected type; a missing
            // directory stops creation before anything is written to the target.
            if((templateDirectory == null) || !templateDirectory.exists()) {
                Message.printError("CreateMappingResourceStep", "Failed to find project template directory '" + templateDirectory + "'");
                showStatus(1);
                return;
            }

            //Check if template parameters are valid
            //Check CRS Templates Parameters
            boolean checkParameterCrs = this.templateParametersComponent.checkTemplateParameterCRS();
            // The four parameter checks run in fixed order, CRS, CRS2, camera height and timestamp
            // offset; the first failure logs, sets the failure status and shows an error dialog,
            // so one problem is reported per click, and all of them run before the target
            // directory is touched.
            if(!checkParameterCrs) {
                Message.printError("CreateMappingResourceStep", "Wrong CRS for '{PARAM_CRS}' template parameter");
                showStatus(1);

                String errorMessage = Settings.getLanguage("mapping.step.create.template.parameter.crs.message", "Wrong template parameter 'CRS'");
                String textChooseCrs = OrbitNaming.getTextChooseCRS();
                MessageDialog.showErrorDialog(getComponent(), errorMessage, textChooseCrs);
                return;
            }

            boolean checkParameterCrs2 = this.templateParametersComponent.checkTemplateParameterCRS2();
            if(!checkParameterCrs2) {
                Message.printError("CreateMappingResourceStep", "Wrong CRS for '{PARAM_CRS2}' template parameter");
                showStatus(1);

                String errorMessage = Settings.getLanguage("mapping.step.create.template.parameter.crs2.message", "Wrong template parameter 'CRS2'");
                String textChooseCrs = OrbitNaming.getTextChooseCRS();
                MessageDialog.showErrorDialog(getComponent(), errorMessage, textChooseCrs);
                return;
            }

            //Check Camera Height Templates Parameters
            boolean checkParameterCameraHeight = this.templateParametersComponent.checkTemplateParameterCameraHeight();
            if(!checkParameterCameraHeight) {
                Message.printError("CreateMappingResourceStep", "Wrong Camera Height for '{PARAM_CAMERA_HEIGHT}' template parameter");
                showStatus(1);

                String choosePathTitle = Settings.getLanguage("mapping.step.create.template.parameter.camera_height.title", "Choose Camera Height");
                String errorMessage = Settings.getLanguage("mapping.step.create.template.parameter.camera_height.message", "Wrong template parameter 'Camera Height'");
                MessageDialog.showErrorDialog(getComponent(), errorMessage, choosePathTitle);
                return;
            }

            //Check Timestamp Offset Templates Parameter
            boolean checkParamTimestmapOffset = this.templateParametersComponent.checkTemplateParameterTimestampOffset();
            if(!checkParamTimestmapOffset) {
                Message.printError("CreateMappingResourceStep", "Wrong Timestamp Offset for '{PARAM_TIMESTAMP_OFFSET}' template parameter");
                showStatus(1);

                String choosePathTitle = Settings.getLanguage("mapping.step.create.template.parameter.timestamp_offset.title", "Choose Timestamp Offset");
                String errorMessage = Settings.getLanguage("mapping.step.create.template.parameter.timestamp_offset.message", "Wrong template parameter 'Timestamp Offset'");
                MessageDialog.showErrorDialog(getComponent(), errorMessage, choosePathTitle);
                return;
            }

            // existProperties records whether a project properties file was already present; it
            // decides below whether the template is copied, whether a missing project file entry
            // is tolerated and whether the setup wizard is started.
            boolean existProperties;
            File mappingResourceDirectory;
            File panoramaDirectoryFile = MoMaNames.getProjectPropertiesFile(new File(directoryText));
            // The target is resolved in three cases tried in order; first, when the chosen
            // directory itself holds project properties, it is reused and the typed name is kept.
            if(panoramaDirectoryFile.exists()) {
                //Panorama directory is existing
                Message.print("CreateMappingResourceStep", "Existing panorama directory is '" + directoryText + "'");
                existProperties = true;
                mappingResourceDirectory = new File(directoryText);
            }
            else {
                //Check parent directory
                File parentDirectory = new File(directoryText).getParentFile();
                // Second, when the parent holds project properties, the parent becomes the
                // resource directory and its folder name replaces the typed name; for example
                // choosing "/data/siteA/images" inside an existing resource "/data/siteA" yields
                // the resource "/data/siteA" named "siteA".
                if((parentDirectory != null) && MoMaNames.getProjectPropertiesFile(parentDirectory).exists()) {
                    //Parent directory is existing
                    Message.print("CreateMappingResourceStep", "Existing panorama parent directory is '" + parentDirectory + "'");
                    existProperties = true;
                    mappingResourceDirectory = parentDirectory;
                    mappingResourceDirectory.getParentFile().getPath();

                    //Update the name of the Mapping Resource
                    name = mappingResourceDirectory.getName();
                }
                else {

                    //Check subdirectory
                    mappingResourceDirectory = new File(directoryText, name);
                    // Third, the resource lives in a subdirectory named after the sanitized name,
                    // for example "/data" and "north" give "/data/north"; it is reused when it
                    // already holds properties and treated as new otherwise.
                    panoramaDirectoryFile = MoMaNames.getProjectPropertiesFile(mappingResourceDirectory);
                    if(panoramaDirectoryFile.exists()) {
                        //Panorama subdirectory is existing
                        Message.print("CreateMappingResourceStep", "Existing panorama subdirectory is '" + mappingResourceDirectory + "'");
                        existProperties = true;
                    }
                    else {
                        //Non-existing directory
                        Message.print("CreateMappingResourceStep", "New panorama directory is '" + mappingResourceDirectory + "'");
                        existProperties = false;
                    }

                    //Create the directory if not exists
                    if(!mappingResourceDirectory.exists()) {
                        // The subdirectory, including missing parents, is created in both
                        // sub-cases; an existing one is left as it is.
                        mappingResourceDirectory.mkdirs();
                    }
                }
            }

            //Copy template to the destination directory
            if(!existProperties) {
                Message.print("CreateMappingResourceStep", "Copying project template directory '" + templateDirectory.getPath() + "' to '" + mappingResourceDirectory.getPath() + "'");
                // Only a new resource receives the template files; an existing resource keeps its
                // current content.
                Files.copyDirectory(templateDirectory, mappingResourceDirectory, true, new byte[4096], false);
            }

            File propertiesFile = MoMaNames.getProjectPropertiesFile(mappingResourceDirectory);
            Properties projectProperties = Resources.getProperties(propertiesFile.getPath());
            // The properties must be readable at this point for new and existing resources alike,
            // otherwise creation stops with the failure status.
            if(projectProperties == null) {
                Message.printError("CreateMappingResourceStep", "Unable to find the '" + propertiesFile + "' project properties in '" + mappingResourceDirectory + "'");
                showStatus(1);
                return;
            }

            //Apply the template parameters to the files in the directory
            Properties templateProperties = this.templateParametersComponent.getTemplateProperties();
            // Parameter substitution runs over the whole resource directory whenever parameters
            // are set, for existing resources as well as freshly copied ones.
            if(templateProperties.size() > 0) {
                Message.print("CreateMappingResourceStep", "Process directory with template parameters");
                TemplateParameters.processDirectory(mappingResourceDirectory, templateProperties);
            }

            //Get the project file from the project properties
            String projectFileName = MoMaNames.getProjectFileFromProperties(projectProperties);
            // An empty project file entry is an error only for a new resource; an existing one
            // falls back to whichever known project file is present.
            if(projectFileName.length() == 0) {
                if(!existProperties) {
                    Message.printError("CreateMappingResourceStep", "Missing 'project.file' property in the project properties '" + propertiesFile + "'");
                    showStatus(1);
                    return;
                }

                // Precedence is configuration.ini, then the .ovt file, then the .ovf file, with
                // the .ovt name as default when none exists; with only the .ovf file present the
                // result is .ovf, with both .ovf and .ovt it ends as .ovt.
                projectFileName = "panorama_positions.ovt";
                if(new File(mappingResourceDirectory, "panorama_positions.ovf").exists()) {
                    projectFileName = "panorama_positions.ovf";
                }
                if(new File(mappingResourceDirectory, "panorama_positions.ovt").exists()) {
                    //ovt takes precedence over ovf
                    projectFileName = "panorama_positions.ovt";
                }
                if(new File(mappingResourceDirectory, "configuration.ini").exists()) {
                    //ini takes precedence over ovf and ovt
                    projectFileName = "configuration.ini";
                }
            }

            //Set component template parameters
            this.templateParametersComponent.setImageTypeTemplateParameters(mappingResourceDirectory);

            //Project file
            File projectFile = new File(mappingResourceDirectory, projectFileName);
            Message.print("CreateMappingResourceStep", "Project file is '" + projectFileName + "'");

            //Declaration properties
            Properties propertiesDec = new Properties();
            propertiesDec.setProperty("ProjectFile", projectFile.getPath());
            // The declaration carries only the project file path; it is stored in the field before
            // adding, and it stays set even when the add below returns null.
            this.projectDeclaration = new ProjectDeclaration(name, propertiesDec);

            //Add to the Workspace and open
            Message.print("CreateMappingResourceStep", "Adding declaration");
            // A non-null file means the manager added and opened the resource, and it is where the
            // import log is written; null is reported only as a plain failure.
            File file = this.extension.getMappingWizardManager().addAndOpenMappingResource(getSelectedType(), this.projectDeclaration);
            if(file != null) {
                //Write default import log file
                MappingUtil.writeImportLogObject(
                        file,
                        this.extension.getApplication().getUserLoginName(),
                        template,
                        this.templateParametersComponent.getTemplateCRS(),
                        this.templateParametersComponent.getTemplateCRS2());

                //Set can finish
                this.wizard.getEventManager().fireCanFinish(true);
                // Finishing and cancelling become possible only after a successful creation, and a
                // later cancel removes the resource through the "cancelledWizard" branch of
                // processEvent.
                this.wizard.getEventManager().fireCanCancel(true);

                //Fire the changed step states
                this.wizard.getEventManager().fireStepStatesChange();

                //Show successful message
                showStatus(0);

                //Start editing the Mapping Resource when it did not exist
                Message.print("CreateMappingResourceStep", "Start Setup Mapping Resource Wizard? " + !existProperties);
                // The setup wizard is started only for a newly created resource, not when an
                // existing one was merely registered.
                if(!existProperties) {
                    this.extension.getMappingWizardManager().startEditMappingResource(getSelectedType());
                }
                
                //Clear parameter tab
                this.templateParametersComponent.clearParametersTab();
            }
            else {
                showStatus(1);
            }
        }
        catch(Exception ex) {
            // Any exception, including from file copying, ends with the failure status; files
            // already copied and the declaration field are not rolled back here.
            Message.printError("CreateMappingResourceStep", ex, "Error while creating Mapping Resource");

            //Show not successful
            showStatus(1);
        }
    }

    /**
     * Create the type model.
     * @return The created type model.
     */
    private DefaultComboBoxModel createTypeModel() {
        DefaultComboBoxModel result = new DefaultComboBoxModel();
        MappingWizardManager wizardManager = this.extension.getMappingWizardManager();
        ArrayList<String> types = wizardManager.getMappingTypes();

        // Sorted by type key in natural String order, so the displayed short descriptions need not
        // appear alphabetically.
        Collections.sort(types);

        for(int i = 0; i < types.size(); i++) {
            String type = types.get(i);
            String name = MappingManager.getMappingShortDescription(type);

            // The holder object is the type key and its title the short description;
            // getSelectedType and selectType depend on this shape.
            ItemHolder holder = new ItemHolder(type, name);
            result.addElement(holder);
        }
        return result;
    }

    /**
     * Reset the step.
     */
    private void resetStep() {
        // Clearing the declaration first means a reset never removes a created resource; only the
        // cancel branch does that, before it resets.
        this.projectDeclaration = null;

        // Switching to the default type can fire itemStateChanged, which rebuilds the template
        // list; selecting index 0 afterwards lands on the placeholder, so no template stays
        // selected.
        selectType(this.extension.getDefaultExtension());
        this.nameTextField.setText("");
        this.templateComboBox.setSelectedIndex(0);
        this.directoryTextField.setText("");
        // The status is cleared and the controls re-evaluated only after every field holds its
        // reset value.
        this.templateParametersComponent.clearComponent();

        //Clear the status
        showStatus(3);

        //Update controls
        updateControls();
    }

    @Override
    public void actionPerformed(ActionEvent ae){
        // An existing path already in the field becomes the chooser's start location before the
        // dialog opens.
        if(ae.getSource() == this.directoryButton) {
            //Check the directory
            String text = this.directoryTextField.getText();
            if((text.length() > 0)) {
                File testDirectoryFile = new File(this.directoryTextField.getText());
                if(testDirectoryFile.exists()) {
                    //Set the last location to use this directory
                    FileSelection.setLastLocation(testDirectoryFile);
                }
            }

            //Choose directory
            String choosePathTitle = Settings.getLanguage("mapping.step.create.dialog.title", "Create Mapping Resource");
            String directoryString = FileSelection.selectDirectory(choosePathTitle, null, null);
            if(directoryString != null) {
                File directoryFile = new File(directoryString);
                // Only a chosen directory is accepted; anything else leaves the field and the
                // status unchanged.
                if(directoryFile.isDirectory()) {
                    this.directoryTextField.setText(directoryFile.getPath());

                    //Clear the status
                    showStatus(3);

                    //Set controls
                    updateControls();
                }
            }
            return;
        }
        else if(ae.getSource() == this.createButton) {
            createMappingResource();
            return;
        }
        else if(ae.getSource() == this.addTemplateButton) {
            try {
                String choosePathTitle = Settings.getLanguage("mapping.step.create.select.template.title", "Select template");
                String extensions[] = new String[] { "omr" };
                String descriptions[] = new String[] { "Meridian Mapping Resource" };
                String chooseResourcePathString = FileSelection.selectReadFile(choosePathTitle, getComponent(), null, extensions, descriptions);

                if(chooseResourcePathString != null) {
                    //Get the selected Mapping Resource file
                    File chooseResourceFile = new File(chooseResourcePathString);

                    // The chosen file must exist and end as an omr file according to MoMaNames,
                    // otherwise the import ends without a message.
                    if(!chooseResourceFile.exists() || !MoMaNames.endsWithOmrFile(chooseResourceFile.getPath())) {
                        return;
                    }

                    //Get the Mapping Resource directory
                    File directory = chooseResourceFile.getParentFile();

                    //Get the name of the Mapping Resource
                    String name = directory.getName();

                    //Get the destination template directory
                    File destinationDirectory = this.extension.getMappingWizardManager().getProjectTemplate(getSelectedType(), name);
                    // The folder containing the omr file is the template source and its folder
                    // name becomes the template name for the selected type. After copying, the
                    // model is rebuilt and the template selected by that name; if the folder lacks
                    // a properties file with a usable type, createTemplateModel leaves it out and
                    // the placeholder stays selected.
                    if(destinationDirectory == null) {
                        Message.printError("CreateMappingResourceStep", "Error while getting template directory!");
                        return;
                    }

                    //Check directory
                    if(destinationDirectory.exists()) {
                        //Get the choose dialog
                        String title = Settings.getLanguage("mapping.step.create.add.template.title", "Confirm Save As");
                        // An existing template of the same name is deleted before the copy, but
                        // only after confirmation. An answer other than yes (1) cancels and
                        // leaves it untouched.
                        String mes = Settings.getLanguage("mapping.step.create.add.template.message", "already exists.\nDo you want to replace it?");

                        //Show dialog
                        int answer = MessageDialog.showQuestionDialog(getComponent(),
                                name + " " + mes,
                                title, 2);

                        //No or cancel button clicked
                        if(answer != 1) {
                            return;
                        }
                        //Delete destination directory
                        Files.deleteFile(destinationDirectory, true);
                    }

                    //Copy whole directory to the templates directory
                    Files.copyDirectory(directory, destinationDirectory, true, null);

                    //Refresh combobox list
                    this.templateComboBox.setModel(createTemplateModel(this.extension.getMappingWizardManager(), getSelectedType()));

                    //Select the exported Mapping Resource template
                    selectTemplate(name);
                }
                return;
            }
            catch(Exception ex) {
                // Errors from the chooser, deletion or copy are only logged; the status label is
                // not updated for imports.
                Message.printError("CreateMappingResourceStep", ex, "Error while adding new template");
                return;
            }
        }
        else if(ae.getSource() == this.removeTemplateButton) {
            try {
                //Get selected template name
                String selected = getSelectedTemplateTitle();
                if(selected == null) {
                    return;
                }

                Message.print("CreateMappingResourceStep", "Remove template with name '" + selected + "'");

                //Get the template directory
                File templateDirectory = this.extension.getMappingWizardManager().getProjectTemplate(getSelectedType(), selected);
                // A template whose directory cannot be found is ignored without a message.
                if((templateDirectory == null) || !templateDirectory.exists()) {
                    return;
                }
                // The directory is deleted recursively without confirmation; the rebuilt model
                // falls back to the placeholder, and setComponent refreshes the parameters panel
                // before the controls are re-evaluated.
                Files.deleteFile(templateDirectory, true);

                //Refresh combobox list
                this.templateComboBox.setModel(createTemplateModel(this.extension.getMappingWizardManager(), getSelectedType()));

                //Refresh component
                this.templateParametersComponent.setComponent();

                //Set control
                updateControls();
                return;
            }
            catch(Exception ex) {
                Message.printError("CreateMappingResourceStep", ex, "Error while removing template");
                return;
            }
        }
    }

    /**
     * Show the status text.
     */
    private void showStatus(int status) {
        // Status codes: 0 success, 1 failure, 2 name already in use; any other value, 3 in this
        // class, clears the label.
        if(status == 0) {
            this.statusLabel.setText(Settings.getLanguage("mapping.label.success", "Successful operation"));
        }
        else if(status == 1) {
            this.statusLabel.setText(Settings.getLanguage("mapping.label.not_success", "Operation not successful"));
        }
        else if(status == 2) {
            this.statusLabel.setText(Settings.getLanguage("mapping.label.name_already_use", "This name is already in use."));
        }
        else {
            this.statusLabel.setText("");
        }
    }

    @Override
    public void itemStateChanged(ItemEvent ie){
        // JComboBox fires a deselect and a select event for one change, so this branch runs twice
        // per type change; each run rebuilds the template list from scratch, giving the same
        // result. Clearing the declaration means a later cancel no longer removes a resource
        // created under the previous type.
        if(this.typeComboBox == ie.getSource()) {
            //Reset declaration
            this.projectDeclaration = null;

            //Update template list
            this.templateComboBox.setModel(createTemplateModel(this.extension.getMappingWizardManager(), getSelectedType()));

            //Set component
            this.templateParametersComponent.setComponent();

            //Clear the status
            showStatus(3);

            //Update controls
            updateControls();
        }
        else if(this.templateComboBox == ie.getSource()) {
            // A template change only refreshes the parameters panel and the controls; an exception
            // from the panel is logged and leaves the controls as they were.
            try {
                //Set component
                this.templateParametersComponent.setComponent();

                //Update controls
                updateControls();
                return;
            }
            catch(Exception ex) {
                Message.printError("CreateMappingResourceStep", ex, "Error while set template panel.");
                return;
            }
        }
    }

    @Override
    public void keyPressed(KeyEvent ke){
        //Nothing to do here
    }

    @Override
    public void keyReleased(KeyEvent ke){
        // Both text fields share this handler so the Create button follows what is typed; pressed
        // and typed events are ignored.
        if(this.nameTextField == ke.getSource()) {
            //Update controls
            updateControls();
            return;
        }
        if(this.directoryTextField == ke.getSource()) {
            //Update controls
            updateControls();
            return;
        }
    }

    @Override
    public void keyTyped(KeyEvent ke){
        //Nothing to do here
    }

    // <editor-fold desc="Implements ITemplateParametersListener">

    @Override
    public ArrayList<File> getImageTypeDirectories(File directory) {
        // These callbacks let the parameters component reach the mapping helpers and the currently
        // selected type through this step.
        return MappingUtil.getImageTypeDirectories(directory);
    }

    @Override
    public File getProjectPropertiesFile(File directory) {
        return MoMaNames.getProjectPropertiesFile(directory);
    }

    @Override
    public File getProjectTemplate(String templateName) {
        // Null is returned both when the manager yields no directory and when it does not exist,
        // so callers only receive existing template directories.
        File templateDirectory = this.extension.getMappingWizardManager().getProjectTemplate(getSelectedType(), templateName);
        if((templateDirectory != null) && templateDirectory.exists()) {
            return templateDirectory;
        }
        return null;
    }

    @Override
    public ItemHolder getTemplateHolder() {
        // Hands the parameters component the current template, with the placeholder reported as
        // null.
        return getSelectedTemplateHolder();
    }

    /**
     * Parameter edits do not change the control state, since parameters are validated only when
     * Create is clicked.
     */
    @Override
    public void changedTemplateParameter() {
    }

    // </editor-fold>

    // <editor-fold desc="Implements DropTextField.TargetListener">

    @Override
    public boolean dropText(JTextField textField) {
        // Only drops on the directory field are handled; returning false rejects the drop.
        if(this.directoryTextField == textField) {
            //Do not accept drop text when field is not enabled
            if(!this.directoryTextField.isEnabled()) {
                return false;
            }

            //Do not accept drop text when it is not a directory
            File dropFile = new File(textField.getText());
            // The dropped text is read back from the field and must name an existing directory, so
            // a dropped file path is refused before the controls are re-evaluated.
            if(!dropFile.isDirectory()) {
                return false;
            }

            //Update controls
            updateControls();
            return true;
        }
        return false;
    }

    // </editor-fold>

}
