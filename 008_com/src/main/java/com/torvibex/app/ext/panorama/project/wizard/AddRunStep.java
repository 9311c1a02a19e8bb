/*
 * Provides a wizard step where the user picks a single Mapping Resource file or a root directory
 * and registers it as a run declaration with the panorama viewer. All button, radio and key events
 * arrive in actionPerformed and keyReleased. These route to updateAddButton, addMappingResource,
 * addMappingResources, openRun or replaceRun, and each reports its outcome through showStatus,
 * which sets the two labels and decides whether the Open and Replace buttons appear. The
 * single-file path resolves a project file from the location, the sanitized name and any project
 * properties file it finds, runs the directory, type and reuse checks, then declares and opens the
 * run. The directory path declares every subdirectory that passes similar checks without calling
 * ChooseRunStep.openProject. The fields currentRun and addedRuns carry the result of the last add
 * between calls, and processEvent uses currentRun to undo a single add when the wizard is
 * cancelled.
 */
package com.torvibex.app.ext.panorama.project.wizard;

import com.torvibex.app.ext.mapping.license_restrictions.DataLicenseTypeRestrictions;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.TableLayout2;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.mapping.MoMaNames;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Wizard step to add Mapping Resources.
 */
public final class AddRunStep extends AbstractWizardStep implements I_WizardStep2, ActionListener, KeyListener {

    // Status
    private static final int STATUS_SUCCESS = 0;
    /**
     * Status codes understood by showStatus; STATUS_BUSY changes neither label, while STATUS_NONE,
     * like any code not matched there, clears both labels and drops addedRuns.
     */
    private static final int STATUS_ERROR = 1;
    private static final int STATUS_NAME_USED = 2;
    private static final int STATUS_RUN_USED = 3;
    private static final int STATUS_RUN_OPEN = 4;
    private static final int STATUS_BUSY = 5;
    private static final int STATUS_NONE = 6;

    /**
     * Used to fire canFinish and step-state changes after an add, open or replace succeeds; unlike
     * the viewer it is not checked for null.
     */
    private I_Wizard wizard;// The wizard

    /**
     * Source of the declared runs and the open project, and target of every add, remove, close and
     * type check in this step; the constructor rejects null.
     */
    private PanoramaViewer viewer;// The panorama module

    /**
     * Run name; in single mode it is filled from the parent directory of the chosen file and must
     * be non-blank before Add is enabled, while in directory mode it is disabled and cleared
     * because subdirectory names become the run names.
     */
    private JTextField nameField;// Field to get the run name

    private JLabel nameLabel; // Label for the name field

    /**
     * Path of the chosen .omr or panorama_positions.ovf file in single mode, or of the root
     * directory in directory mode.
     */
    private JTextField locationField;// Field to get the location

    private JLabel locationLabel;// Label for the location field

    private JButton browseButton;// Button to browse

    /**
     * Open and Replace are created in the constructor but only placed into actionPanel by
     * showStatus, for the name-used and run-used states.
     */
    private JButton openButton;// Button to open an existing Mapping Resources

    private JButton replaceButton;// Button to replace an existing Mapping Resources

    /**
     * Holds whichever of the Open and Replace buttons the last status exposes; showStatus empties
     * it on every call.
     */
    private JPanel actionPanel;

    private JButton addButton;// Button to add one Mapping Resources

    private JLabel statusLabel;// Label for the status

    private JLabel detailLabel;// Label for description

    private JRadioButton singleRadioButton;// Single Mapping Resources radio button

    private JRadioButton directoryRadioButton;// Mapping Resources directory radio button

    /**
     * Declaration created by the last single add; null until addMappingResource gets past all
     * checks, reset on step activation, and read on cancel to remove the run again and by
     * replaceRun to decide whether to restore the replaced declaration.
     */
    private ProjectDeclaration currentRun;// Current declaration added

    /**
     * Project file paths added by the last directory scan; its size appears in the success
     * message, and showStatus sets it back to null for STATUS_NONE, so a single add reports
     * success without a count.
     */
    private ArrayList<String> addedRuns;// Path of added Mapping Resources

    /**
     * Wizard step to add a Mapping Resource.
     *
     * @param wizard Wizard
     * @param panorama Panorama module
     */
    public AddRunStep(I_Wizard wizard, PanoramaViewer panorama) {
        // Delegates with the step name and tooltip looked up from the language settings under the
        // ext_panorama.run.add keys.
        this(wizard, panorama, Settings.getLanguage("ext_panorama.run.add.name", "Add"),
                Settings.getLanguage("ext_panorama.run.add.tooltip", "Add Mapping Resource"));
    }

    /**
     * Wizard step to add a Mapping Resource.
     *
     * @param wizard Wizard
     * @param panorama Panorama module
     * @param name Name of step
     * @param description Description
     */
    public AddRunStep(I_Wizard wizard, PanoramaViewer panorama, String name, String description) {
        super(wizard, name, description);
        // The viewer is validated before any component is built, so a null module fails at
        // construction rather than on the first button press.
        if (panorama == null) {
            throw new IllegalArgumentException("AddRunStep : The panorama module is null");
        }
        // Initialize step
        this.wizard = wizard;
        viewer = panorama;

        // Step Panel
        JPanel step = WizardStyle.stepPanel();

        // Field Panel
        JPanel fieldPanel = OrbitComponents.createPanel();
        fieldPanel.setLayout(new TableLayout2(2, new Insets(5, 5, 5, 5), 5, 10));
        // Explanation text
        String text = Settings.getLanguage("ext_panorama.run.add.text1", "Select a Mapping Resource") + " : ";
        WizardStyle.text(step, text, 10);
        // Add Button
        addButton = OrbitComponents.createButton(Settings.getLanguage("ext_panorama.run.add.button", "Add"));
        addButton.addActionListener(this);
        // Open Button
        openButton = OrbitComponents.createButton(Settings.getLanguage("ext_panorama.run.open.button", "Open"));
        openButton.addActionListener(this);
        // Replace Button
        replaceButton = OrbitComponents.createButton(Settings.getLanguage("ext_panorama.run.replace.button", "Replace"));
        replaceButton.addActionListener(this);
        // Single Mapping Resources Radio Button
        singleRadioButton = OrbitComponents.createRadioButton(Settings.getLanguage("ext_panorama.run.add.radiobutton.single", "Single"));
        // Single mode is the default; updateAddButton and the Add handler read this selection to
        // choose between file and directory handling.
        singleRadioButton.setSelected(true);
        singleRadioButton.addActionListener(this);
        // Directory Radio Button
        directoryRadioButton = OrbitComponents.createRadioButton(Settings.getLanguage("ext_panorama.run.add.radiobutton.all", "All from directory"));
        directoryRadioButton.addActionListener(this);
        // Add to group
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(singleRadioButton);
        buttonGroup.add(directoryRadioButton);
        // Add to Panel
        JPanel radioPanel = OrbitComponents.createPanel(new HorizontalLayout());
        radioPanel.add(singleRadioButton, HorizontalLayout.place(0));
        radioPanel.add(directoryRadioButton, HorizontalLayout.place(10));
        WizardStyle.components(step, new JComponent[]{radioPanel}, 2);
        //Action Panel
        actionPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER));
        // Source Label
        locationLabel = OrbitComponents.createLabel(Settings.getLanguage("ext_panorama.run.add.source.label", "Source") + " : ");
        fieldPanel.add(locationLabel);
        // Location Field
        locationField = OrbitComponents.createTextFieldNotEditable(19);
        // Key releases on both fields re-run updateAddButton; browsing fills the fields
        // programmatically and calls updateAddButton itself.
        locationField.addKeyListener(this);
        // Browse button
        browseButton = OrbitLookAndFeel.getFileSelectionButton();
        browseButton.addActionListener(this);
        // Add to panel
        fieldPanel.add(OrbitLookAndFeel.getFileSelectionPanel(locationField, browseButton), TableLayout2.place(true, false));
        // Name Label
        nameLabel = OrbitComponents.createLabel(Settings.getLanguage("ext_panorama.run.add.name.label", "Name") + " : ");
        fieldPanel.add(nameLabel);
        // Name Field
        nameField = OrbitComponents.createTextFieldNotEditable(20);
        nameField.addKeyListener(this);
        // Add to panel
        fieldPanel.add(nameField, TableLayout2.place(true, false));
        // Add field panel
        WizardStyle.components(step, new JComponent[]{fieldPanel}, 0);
        // Add Add button
        WizardStyle.components(step, new JComponent[]{addButton}, 5);
        // Add status panel
        statusLabel = OrbitComponents.createLabel("");
        WizardStyle.components(step, new JComponent[]{statusLabel}, 5);
        detailLabel = OrbitComponents.createLabel("");
        // Second status line for the optional detail text passed to showStatus; the action panel
        // added next starts empty and is filled by showStatus.
        WizardStyle.components(step, new JComponent[]{detailLabel}, 0);
        // Add action panel
        WizardStyle.components(step, new JComponent[]{actionPanel}, 2);
        // Add basic component
        JPanel all = super.generateBasicComponent();
        // The step panel is wrapped in the base component of AbstractWizardStep, and that wrapper
        // is registered as this step's component.
        WizardStyle.component(all, step, VerticalLayout.place(5, true, true));
        super.setComponent(all);
        // Update add button
        updateAddButton();
    }

    /**
     * The step never blocks navigation; finishing is enabled separately through fireCanFinish once
     * a run has been added or opened.
     */
    @Override
    public final boolean canProceed() {
        return true;
    }

    /**
     * Update the add button if it is possible to add the Mapping Resource.
     */
    private void updateAddButton() {
        // Disabled first, so every early return below leaves Add disabled and only a fully valid
        // selection enables it.
        addButton.setEnabled(false);
        if (singleRadioButton.isSelected()) {
            // Single Mapping Resources : Location
            String location = locationField.getText();
            // An empty location gives new File(""), which is neither a file nor a directory, so a
            // blank field keeps Add disabled in both modes.
            File source = new File(location);

            // Exists and is file
            if (!source.isFile()) {
                return;
            }
            String filename = source.getName();

            // Is OMR file
            if (!((filename.toLowerCase().endsWith(".omr")) || filename.equals("panorama_positions.ovf"))) {
                return;
            }
            // Name
            String name = nameField.getText();
            // A name made only of spaces keeps Add disabled.
            if (name.trim().length() == 0) {
                return;
            }
            addButton.setEnabled(true);
        } else {
            // All from directory
            String location = locationField.getText();
            File source = new File(location);

            // Exists and is directory
            if (!source.isDirectory()) {
                return;
            }
            addButton.setEnabled(true);
        }
    }

    /**
     * Add the Mapping Resource.
     *
     * @return TRUE if run added, FALSE if not
     */
    private boolean addMappingResource() {
        try {
            // Cleared first so that a failed attempt leaves no declaration for the cancel handler
            // or replaceRun to act on.
            currentRun = null;
            // STATUS_NONE also resets addedRuns, so the success message of a single add carries no
            // count.
            showStatus(STATUS_NONE, null);

            /**
             * Select the panorama directory with : <br> Simple case : OMR
             * file <br> One directory up : Location<br> Other directory up :
             * Location + Name
             */
            // Run name
            String name = nameField.getText();
            // An empty name returns false with a cleared status and no log message.
            if (name.length() == 0) {
                return false;
            }
            // Ensure the name is a valid directory name
            String forbiddenChar = MappingUtil.checkWrongCharacters(name);
            // Each character reported by MappingUtil.checkWrongCharacters is replaced with an
            // underscore and the check repeats until none is reported; if it reports "/" for
            // "a/b", the name becomes "a_b". The sanitized name is used both for the directory
            // lookup and the declaration.
            while (forbiddenChar != null) {
                name = name.replace(forbiddenChar, "_");
                forbiddenChar = MappingUtil.checkWrongCharacters(name);
            }
            // Location
            String location = locationField.getText();
            // Unlike an empty name, an empty location is logged and shown as an error with a
            // detail line.
            if (location.length() == 0) {
                Message.printError("AddRunStep",
                        "Location is empty");
                showStatus(STATUS_ERROR, "Location is empty");
                return false;
            }
            Message.print("AddRunStep",
                    "Adding Mapping Resource '" + name + "'");
            Message.print("AddRunStep",
                    "Root directory '" + location + "'");
            // Get the project file
            File projectFile;
            // An existing .omr location is used directly as the project file; otherwise the
            // project properties file is looked for in the location itself, then in its parent
            // directory, then in the subdirectory of the location named after the run.
            if (location.toLowerCase().endsWith(".omr") && (new File(location)).exists()) {
                // Simple : Location is the OMR file 
                projectFile = new File(location);
            } else {
                File projectFileOrDirectory = null;
                // Existing directory
                File root = new File(location);
                // First case: the location is itself a processed directory, for example /data/runA
                // holding its project properties file.
                File propertiesFile = MoMaNames.getProjectPropertiesFile(root);
                boolean exists = propertiesFile.exists();
                if (exists) {
                    // Directory one level up 
                    Message.print("AddRunStep",
                            "Existing panorama directory is '" + location + "'");
                    projectFileOrDirectory = root;
                } else {
                    // Search the selected parent directory for the project properties file
                    File parent = (new File(location)).getParentFile();
                    // Second case: the location is a file inside the processed directory, for
                    // example /data/runA/panorama_positions.ovf picked in single mode, so its
                    // parent /data/runA is used.
                    propertiesFile = MoMaNames.getProjectPropertiesFile(parent);
                    if (propertiesFile.exists()) {
                        Message.print("AddRunStep",
                                "Existing panorama parent directory is '" + parent + "'");
                        projectFileOrDirectory = parent;
                        // location is moved to the directory above the processed one, /data in the
                        // example above.
                        parent = parent.getParentFile();
                        location = parent.getPath();
                        exists = true;
                    } else {
                        // Combination of location and name 
                        parent = new File(location, name);
                        // Third case: the location is the parent and the run name selects the
                        // subdirectory, for example /data plus name runA gives /data/runA.
                        propertiesFile = MoMaNames.getProjectPropertiesFile(parent);
                        exists = propertiesFile.exists();
                        // When none of the three places holds a properties file, the user gets an
                        // error dialog as well as the error status, and nothing is declared.
                        if (!exists) {
                            // No local panorama
                            showStatus(STATUS_ERROR, null);
                            Message.print("AddRunStep",
                                    "No panorama directory at '" + location + "'");
                            // Open a dialog
                            String title = Settings.getLanguage(
                                    "ext_panorama.run.add.dialog.title",
                                    "Add Mapping Resource");
                            MessageDialog.showErrorDialog(null,
                                    Settings.getLanguage(
                                            "ext_panorama.run.add.notfound",
                                            "The selected file and location "
                                            + "has not been recognized as a "
                                            + "processed Orbit Mapping Resource"),
                                    title);
                            return false;
                        } else {
                            projectFileOrDirectory = parent;
                        }
                    }
                }
                // Read project properties
                propertiesFile = MoMaNames.getProjectPropertiesFile(projectFileOrDirectory);
                // Whichever case matched, the properties file is located again in the chosen
                // directory and read.
                Properties properties = Resources.getProperties(propertiesFile.getPath());
                // A null result from Resources.getProperties is treated as a missing or unreadable
                // properties file.
                if (properties == null) {
                    Message.printError("AddRunStep",
                            "Unable to find the '" + propertiesFile + "' project properties in '" + projectFileOrDirectory + "'");
                    showStatus(STATUS_ERROR, null);
                    return false;
                }
                // Get project file name from properties
                String projectFileName = MoMaNames.getProjectFileFromProperties(properties);
                // Without a project file entry, a default is chosen by probing the directory; each
                // later match overrides the earlier one, so configuration.ini wins over
                // panorama_positions.ovt, which wins over panorama_positions.ovf. With only an
                // .ovf present the .ovf is used; with none of the three, panorama_positions.ovt.
                if (projectFileName.length() == 0) {
                    if (!exists) {
                        Message.printError("AddRunStep",
                                "Missing 'project.file' property in the project properties '" + propertiesFile + "'");
                        showStatus(STATUS_ERROR, null);
                        return false;
                    }
                    projectFileName = "panorama_positions.ovt";
                    File candidate = new File(projectFileOrDirectory, "panorama_positions.ovf");
                    if (candidate.exists()) {
                        projectFileName = "panorama_positions.ovf";
                    }
                    candidate = new File(projectFileOrDirectory, "panorama_positions.ovt");
                    if (candidate.exists()) {
                        projectFileName = "panorama_positions.ovt";
                    }
                    candidate = new File(projectFileOrDirectory, "configuration.ini");
                    if (candidate.exists()) {
                        projectFileName = "configuration.ini";
                    }
                }

                // The project file always lies inside the resolved directory, so its parent is
                // that directory for the restriction check below.
                projectFile = new File(projectFileOrDirectory, projectFileName);
                Message.print("AddRunStep",
                        "Project file is '" + projectFileName + "'");
            }

            // Checks
            boolean valid;

            // Check if the source is in the forbidden directory
            valid = DataLicenseTypeRestrictions.checkMappingDirectory(projectFile.getParentFile());
            // Checks run in order: the directory restriction on the project file's parent, the
            // content type through the viewer, then reuse of name and location among the declared
            // runs; the first failure returns false with an error status.
            if (!valid) {
                Message.printError("AddRunStep",
                        "Invalid project directory");
                showStatus(STATUS_ERROR, "Invalid project directory");
                return false;
            }
            // Check if the source is correct
            valid = viewer.checkMappingType(projectFile);
            if (!valid) {
                Message.printError("AddRunStep",
                        "Invalid content type");
                showStatus(STATUS_ERROR, "Invalid content type");
                return false;
            }
            // Check if the name and the location already exists
            ProjectDeclaration[] runs = viewer.getRuns();
            String nameAlreadyExists = viewer.isNameRunAlreadyInUse(runs, name);
            String locationAlreadyExists = viewer.isLocationRunAlreadyInUse(runs, projectFile.getPath());
            // Name and location both taken means this exact run is already declared, so only Open
            // is offered; a taken name alone offers Open and Replace; a taken location under a new
            // name is not rejected here.
            if (nameAlreadyExists != null && locationAlreadyExists != null) {
                // Run already in use
                showStatus(STATUS_RUN_USED, null);
                return false;
            } else if (nameAlreadyExists != null) {
                // Run name already in use
                showStatus(STATUS_NAME_USED, null);
                return false;
            }

            // Create declaration
            Properties p = new Properties();
            // The declaration stores only the project file path under the ProjectFile key, with
            // the sanitized name as its name.
            p.setProperty("ProjectFile", projectFile.getPath());
            // currentRun is set before the run is added, so a later cancel can remove it even when
            // opening fails.
            currentRun = new ProjectDeclaration(name, p);
            Message.print("AddRunStep",
                    "Adding declaration");
            // Open
            viewer.addRun(currentRun, true);
            // A null project from ChooseRunStep.openProject leaves the declaration added but
            // reports an error.
            Project project = ChooseRunStep.openProject(viewer, currentRun, true, false);
            if (project != null) {
                // Project correctly opened
                // Save add log event
                String userLogin = viewer.getContext().getApplication().getUserLoginName();
                MappingUtil.writeAddLogObject(project.getProjectDirectory(), userLogin);
                // Open the next/edit step
                viewer.getContext().openWizard("OptimizeMappingResource", null);
                // Update wizard
                wizard.getEventManager().fireCanFinish(true);
                wizard.getEventManager().fireStepStatesChange();
                showStatus(STATUS_SUCCESS, null);
                return true;
            } else {
                // Could not open the Mapping Resource
                showStatus(STATUS_ERROR, null);
                return false;
            }
        } catch (Exception e) {
            // Any exception is logged and shown as a generic error; currentRun keeps whatever
            // value it had reached, so a cancel can still remove a declaration created before the
            // failure.
            Message.printError("AddRunStep",
                    e, "Error while adding Mapping Resource");
            showStatus(STATUS_ERROR, null);
            return false;
        }
    }

    /**
     * Add the Mapping Resources that could be seen from the directory.
     */
    private void addMappingResources() {
        try {
            // Clearing the status also drops the previous addedRuns before a new list is made
            // below.
            showStatus(STATUS_NONE, null);
            // Location
            String location = locationField.getText();
            if (location.length() == 0) {
                return;
            }
            File f = new File(location);
            // Unlike updateAddButton, which only disables Add, a missing or non-directory root
            // here produces a visible error.
            if ((!f.exists()) || !f.isDirectory()) {
                Message.printError("AddRunStep",
                        "Root directory is not correct");
                showStatus(STATUS_ERROR, "Invalid root directory");
                return;
            }
            Message.print("AddRunStep",
                    "Adding Mapping Resources");
            Message.print("AddRunStep",
                    "Root directory '" + location + "'");

            // Search existing declaration
            ProjectDeclaration[] declarations = viewer.getRuns();

            // The declarations above are read once before the loop, so name and location checks
            // compare each subdirectory only against runs declared before this scan; the list is
            // fresh per scan and only receives paths of runs the viewer returns after adding.
            addedRuns = new ArrayList<String>();
            File rootDirectory = new File(location);
            File[] files = rootDirectory.listFiles();
            Message.print("AddRunStep",
                    "Checking " + files.length + " files");
            // An empty directory returns silently with a blank status, unlike the error shown when
            // entries exist but none is added.
            if (files.length == 0) {
                // No files at all
                return;
            }

            // Each subdirectory is a candidate run named after itself; plain files are skipped,
            // and every failed check logs a warning and moves to the next entry instead of
            // aborting the scan.
            for (int i = 0; i < files.length; i++) {// For each file/directory at root directory
                File fileAt = files[i];
                if (!fileAt.isDirectory()) {
                    // Not a directory
                    continue;
                }
                // The run name is the name of the directory
                String name = fileAt.getName();
                Message.print("AddRunStep", "Directory name : " + name);

                // Check if name is correct 
                String nameAlreadyExists = viewer.isNameRunAlreadyInUse(declarations, name);
                // The name is checked before anything is read from disk, so a subdirectory whose
                // name is taken is skipped even if its content is new.
                if (nameAlreadyExists != null) {
                    // Run name already in use
                    Message.printWarning("AddRunStep",
                            "Name '" + name + "' already is use");
                    continue;
                }
                // Check the mapping resource
                File propertiesFile = MoMaNames.getProjectPropertiesFile(fileAt);
                if (propertiesFile.exists()) {
                    Message.print("AddRunStep",
                            "Existing Mapping Resource directory is '" + fileAt.getPath() + "'");
                } else {
                    // No project properties file: try to create it from an oblique project
                    File omr = MoMaNames.getOmrFileInDirectory(fileAt);
                    // For example, in oblique mode a directory holding only orbit_oblique.oop gets
                    // a new OMR file, whereas a directory that already has an OMR file but no
                    // properties file is skipped.
                    if (!viewer.isObliqueMapping() || omr.exists()) {
                        Message.printWarning("AddRunStep",
                                "No Mapping Resource directory at '" + fileAt.getPath() + "'");
                        continue;
                    }
                    // Search orbit_oblique.oop file.
                    File oop = new File(fileAt, "orbit_oblique.oop");
                    if (!oop.exists()) {
                        Message.printWarning("AddRunStep",
                                "No orbit_oblique.oop file found at '" + fileAt.getPath() + "'");
                        continue;
                    }
                    // Create OMR file
                    File omrFile = PanoramaExtensionUtils.createOmrFromOop(oop);
                    if (omrFile == null || !omrFile.exists()) {
                        Message.printWarning("AddRunStep",
                                "Can't create " + omr.getName() + " file at '" + fileAt.getPath() + "'");
                        continue;
                    }
                    // The generated OMR file is read below, and the directory is skipped unless
                    // its content names the project file.
                    propertiesFile = omrFile;
                }
                // Read properties
                Properties properties = Resources.getProperties(propertiesFile.getPath());
                if (properties == null) {
                    Message.printWarning("AddRunStep",
                            "Unable to find the '" + propertiesFile + "' project properties in '" + fileAt.getPath() + "'");
                    continue;
                }
                // Get project file name
                String projectFileName = MoMaNames.getProjectFileFromProperties(properties);
                // Unlike the single add, no default project file is probed here: a missing entry
                // skips the directory.
                if (projectFileName.length() == 0) {
                    Message.printWarning("AddRunStep",
                            "Missing 'project.file' property in the project properties '" + propertiesFile + "'");
                    continue;
                }
                // The project file
                File projectFile = new File(fileAt, projectFileName);
                Message.print("AddRunStep",
                        "Project file is '" + projectFileName + "'");

                // Check if the project file is correct 
                if (!projectFile.exists()) {
                    // A missing project file skips the directory; the single add does not test
                    // existence before its type check.
                    Message.printWarning("AddRunStep",
                            "Project file is not correct");
                    continue;
                }

                // Check if the location is already used 
                String locationAlreadyExists = viewer.isLocationRunAlreadyInUse(declarations, projectFile.getPath());
                // Unlike the single add, a taken location alone is enough to skip the directory.
                if (locationAlreadyExists != null) {
                    // Location already in use
                    Message.printWarning("AddRunStep",
                            "Location of the Mapping Resource is already is use");
                    continue;
                }
                // Check mapping type (project type and license)
                boolean valid = viewer.checkMappingType(projectFile);
                if (!valid) {
                    Message.printWarning("AddRunStep",
                            "Invalid content type");
                    continue;
                }

                // Create declaration
                Properties p = new Properties();
                p.setProperty("ProjectFile", projectFile.getPath());
                ProjectDeclaration newRun = new ProjectDeclaration(name, p);
                Message.print("AddRunStep",
                        "Adding declaration");
                // The run is declared without opening it; viewer.getRun then looks the project up
                // by file path, and only a non-null result is counted and gets an add log entry.
                viewer.addRun(newRun, true);
                // Save new file get
                Project project = viewer.getRun(projectFile.getPath());
                if (project != null) {
                    addedRuns.add(project.getProjectFile().getPath());
                    // Save add log event
                    String userLogin = viewer.getContext().getApplication().getUserLoginName();
                    MappingUtil.writeAddLogObject(project.getProjectDirectory(), userLogin);
                }
            }
            Message.print("AddRunStep",
                    "Number of added Mapping Resources : " + addedRuns.size());
            // Zero additions after at least one entry was examined is reported as an error with a
            // detail message.
            if (addedRuns.size() == 0) {
                showStatus(STATUS_ERROR, "No Mapping Resources added");
                return;
            }
            // Update wizard
            wizard.getEventManager().fireCanFinish(true);
            wizard.getEventManager().fireStepStatesChange();
            showStatus(STATUS_SUCCESS, null);
        } catch (Exception e) {
            Message.printError("AddRunStep",
                    e, "Error while adding Mapping Resources");
            showStatus(STATUS_ERROR, null);
        }
    }

    /**
     * Set the location and name of the Run from a File.
     *
     * @param file The first Mapping Resource file
     */
    public final void setStep(File file) {
        // Set single run
        singleRadioButton.setSelected(true);
        // The name is the parent directory of the given file, as when browsing, and the file's
        // absolute path becomes the location; setSelected above fires no ActionEvent, so the radio
        // handler's field reset does not run.
        nameField.setText(file.getParentFile().getName());
        locationField.setText(file.getAbsolutePath());
        // The name-used status is shown without consulting the declarations, which exposes the
        // Open and Replace buttons for this name.
        showStatus(STATUS_NAME_USED, null);
        updateAddButton();
    }

    /**
     * Reset the default values for this panel.
     */
    private void resetFields() {
        // Clearing both fields and the status also empties actionPanel, and the final
        // updateAddButton disables Add because an empty location is neither a file nor a
        // directory.
        nameField.setText("");
        locationField.setText("");
        showStatus(STATUS_NONE, null);
        updateAddButton();
    }

    /**
     * Handles wizard lifecycle events by name; deactivatedStep is matched but does nothing.
     */
    @Override
    public final void processEvent(String event, Object value) {
        // Step activated!
        if (event.equals("activatedStep")) {
            // Each activation starts clean, so a run added in an earlier pass is not removed by a
            // later cancel.
            currentRun = null;
            resetFields();
        }
        // Step deactivated!
        if (event.equals("deactivatedStep")) {
        }
        // Cancelled wizard!
        if (event.equals("cancelledWizard")) {
            // Remove run
            try {
                // Only the run added by addMappingResource is undone; runs added by a directory
                // scan are not tracked in currentRun.
                if (currentRun != null) {
                    Message.print("AddRunStep",
                            "Removing Mapping Resource '" + currentRun.getName() + "'");
                    // If the added run is the project currently open, the user must confirm before
                    // it is closed and removed; any answer other than 1 keeps both the project and
                    // its declaration.
                    if (ChooseRunStep.isCurrentProject(viewer, currentRun)) {
                        Message.print("AddRunStep",
                                "Mapping Resource '" + currentRun.getName() + "' is open");
                        String title = Settings.getLanguage("ext_panorama.remove.run.title",
                                "Remove Mapping Resource");
                        String message = Settings.getLanguage("ext_panorama.remove.run.message1",
                                "You are about to remove the currently opened Mapping Resource.");
                        message = message + "\n" + Settings.getLanguage("ext_panorama.remove.run.message2",
                                "If continued this Mapping Resource will be closed and removed.");
                        int choice = MessageDialog.showQuestionDialog(viewer.getComponent(), message, title, 2);
                        if (choice == 1) {
                            // Close current 
                            Message.print("AddRunStep",
                                    "Closing the current Mapping Resource");
                            viewer.closeCurrentProject();
                            // Remove 
                            viewer.removeRun(currentRun);
                        }
                    } else {
                        // Remove
                        viewer.removeRun(currentRun);
                    }
                }
            } catch (Exception e) {
                Message.printError("AddRunStep",
                        e, "Error while removing Mapping Resource");
            }
            // Fields are reset after the removal attempt, including when it threw.
            resetFields();
        }
        // Stopped wizard!
        if (event.equals("stoppedWizard")) {
            // Stopping resets the fields but leaves currentRun, so only activation clears it.
            resetFields();
        }
    }

    /**
     * Open the Mapping Resource with the same name as the current.
     */
    private void openRun() {
        try {
            // Name
            String runName = nameField.getText();
            // Open works from the name field alone; the location is ignored.
            if (runName.length() == 0) {
                return;
            }
            ProjectDeclaration[] run = viewer.getRuns();
            if (run == null) {
                return;
            }
// Search for Mapping Resource
            ProjectDeclaration search;
            for (int i = 0; i < run.length; i++) {
                search = run[i];
                String name = search.getName();
                // Names are compared ignoring case and the first matching declaration is used;
                // with no match the method returns without changing the status.
                if (name.equalsIgnoreCase(runName)) {
                    // Is run already open?
                    Project current = viewer.getProject();
                    if (current != null) {
                        File projectFile = current.getProjectFile();
                        // The open project is compared by file path with the declaration's stored
                        // project file; an exact match shows the already-open status instead of
                        // reopening.
                        if (projectFile.getPath().equals(search.getProjectFile())) {
                            // This Mapping Resource is already open
                            showStatus(STATUS_RUN_OPEN, null);
                            return;
                        }
                    }
                    // Open 
                    Project project = ChooseRunStep.openProject(viewer, search, true, true);
                    if (project != null) {
                        // Project opened correctly
                        // Save open log event
                        String userLogin = viewer.getContext().getApplication().getUserLoginName();
                        // Success writes an open log entry rather than the add log entry that
                        // addMappingResource writes.
                        MappingUtil.writeOpenLogObject(project.getProjectDirectory(), userLogin);
                        // Open the next/edit step
                        viewer.getContext().openWizard("OptimizeMappingResource", null);
                        // Update wizard
                        wizard.getEventManager().fireCanFinish(true);
                        wizard.getEventManager().fireStepStatesChange();
                        showStatus(STATUS_SUCCESS, null);
                        return;
                    } else {
                        // Could not open the Mapping Resource
                        showStatus(STATUS_ERROR, null);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            Message.printError("AddRunStep",
                    e, "Error while opening Mapping Resource");
            showStatus(STATUS_ERROR, null);
        }
    }

    /**
     * Replace the Mapping Resource with the same name as the current by the one at the location.
     */
    private void replaceRun() {
        try {
            // Name
            String runName = nameField.getText();
            if (runName.length() == 0) {
                return;
            }
            // Location
            String newLocation = locationField.getText();
            if (newLocation.length() == 0) {
                Message.printError("AddRunStep",
                        "Location is empty");
                showStatus(STATUS_ERROR, "Location is empty");
                return;

            }
            // The location must exist; an .omr location is taken as the new project file,
            // otherwise the project properties file inside the location is used.
            File f = new File(newLocation);
            if ((!f.exists()) ) {
                Message.printError("AddRunStep",
                        "Location not exists");
                showStatus(STATUS_ERROR, "Location not exists");
                return;

            }
            File file;
            if (newLocation.toLowerCase().endsWith(".omr")) {
                file = f;
            } else {
                file = MoMaNames.getProjectPropertiesFile(f);
            }
            // The directory holding that file must have an existing parent and be named exactly
            // like the run; /data/runA/runA.omr with name runA gives directory /data/runA and
            // parent /data. This name match is case-sensitive, unlike the declaration search
            // below.
            f = file.getParentFile();
            File par = f.getParentFile();
            if (!par.exists()) {
                Message.printError("AddRunStep",
                        "Parent directory is not exists");
                showStatus(STATUS_ERROR, "Parent directory is not exists");
                return;
            }
            if(!f.getName().equals(runName)){
                Message.printError("AddRunStep",
                        "Project directory is not correct");
                showStatus(STATUS_ERROR, "Project directory is not correct");
                return;
            }
            if(!MoMaNames.endsWithOmrFile(file.getPath())){
                Message.printError("AddRunStep",
                        "Project file name is not correct");
                showStatus(STATUS_ERROR, "Project file name is not correct");
                return;                
            }
            ProjectDeclaration[] run = viewer.getRuns();
            if (run == null) {
                Message.printError("AddRunStep",
                        "No existing Mapping Resources");
                showStatus(STATUS_ERROR, "No existing Mapping Resources");
                return;
            }
// Search for Mapping Resource
            ProjectDeclaration search;
            for (int i = 0; i < run.length; i++) {
                search = run[i];
                String name = search.getName();
                // Only the first declaration whose name matches ignoring case is replaced; with no
                // match nothing happens.
                if (name.equalsIgnoreCase(runName)) {
                    // Location not used
                    String locationAlreadyExists = viewer.isLocationRunAlreadyInUse(run, file.getPath());
                    // If the new file is already declared under any name, nothing is removed and
                    // only Open is offered.
                    if (locationAlreadyExists != null) {
                        // Location already in use
                        showStatus(STATUS_RUN_USED, null);
                        return;
                    }
                    // Is run already open?
                    Project current = viewer.getProject();
                    // An open project belonging to the replaced declaration is closed before that
                    // declaration is removed.
                    if (current != null) {
                        File projectFile = current.getProjectFile();
                        if (projectFile.getPath().equals(search.getProjectFile())) {
                            // This Mapping Resource is open : close it
                            viewer.closeProject();
                        }
                    }
                    // Remove current
                    viewer.removeRun(search);
                    // Add new
                    boolean result = addMappingResource();
                    // addMappingResource re-reads the name and location fields and redoes its own
                    // resolution and checks. On failure the old declaration is re-added only when
                    // no new declaration was created, that is when addMappingResource returned
                    // before setting currentRun.
                    if (result) {
                        // Update wizard
                        wizard.getEventManager().fireCanFinish(true);
                        wizard.getEventManager().fireStepStatesChange();
                        showStatus(STATUS_SUCCESS, null);
                    } else if (currentRun == null) {
                        // Restore the previous declaration
                        viewer.addRun(search, true);
                    }
                    return;
                }
            }
        } catch (Exception e) {
            Message.printError("AddRunStep",
                    e, "Error while replacing Mapping Resource");
            showStatus(STATUS_ERROR, null);
        }
    }

    /**
     * Dispatches on the event source; each branch returns after its work, so one click triggers
     * one action.
     */
    @Override
    public final void actionPerformed(ActionEvent ev) {
        // Browse
        if (ev.getSource() == browseButton) {
            // A non-empty location seeds the file dialog's starting location.
            if (locationField.getText().length() > 0) {
                FileSelection.setLastLocation(new File(locationField.getText()));
            }
            if (singleRadioButton.isSelected()) {
                // Single Mapping Resource
                // File dialog
                String fileName = FileSelection.selectReadFile(Settings.getLanguage("ext_panorama.run.add.dialog.title", "Add Mapping Resource"), null, null, null);
                // A cancelled dialog changes nothing; a file that is neither .omr,
                // panorama_positions.ovf nor, in oblique mode, .oop also leaves the fields
                // unchanged.
                if (fileName != null) {
                    File selection = new File(fileName);
                    String name = selection.getName();
                    // For an accepted file the run name defaults to its parent directory, for
                    // example /data/runA/runA.omr gives runA.
                    if (name.toLowerCase().endsWith(".omr") || name.equals("panorama_positions.ovf")) {
                        locationField.setText(fileName);
                        FileSelection.setLastLocation(fileName);
                        File par = selection.getParentFile();
                        nameField.setText(par.getName());
                        showStatus(STATUS_NONE, null);
                    } else if (viewer.isObliqueMapping() && name.toLowerCase().endsWith(".oop")) {
                        // In oblique mode a chosen .oop file is first converted to an OMR file and
                        // the fields point at that generated file; a null result leaves the fields
                        // as they were.
                        File omrFile = PanoramaExtensionUtils.createOmrFromOop(selection);
                        if (omrFile != null) {
                            locationField.setText(omrFile.getAbsolutePath());
                            FileSelection.setLastLocation(omrFile.getAbsoluteFile());
                            File par = omrFile.getParentFile();
                            nameField.setText(par.getName());
                            showStatus(STATUS_NONE, null);
                        }
                    }
                }
            } else {
                // All from directory
                String directory = FileSelection.selectReadDirectory(
                        Settings.getLanguage("ext_panorama.run.add.dialog.title2",
                                "Add Mapping Resources"), null, null);
                if (directory != null) {
                    File f = new File(directory);
                    if (f.exists()) {
                        locationField.setText(directory);
                        FileSelection.setLastLocation(directory);
                        // The name is cleared because run names are taken from subdirectories at
                        // add time.
                        nameField.setText("");
                        showStatus(STATUS_NONE, null);
                    }
                }
            }
            // Add is re-evaluated after every browse, including a cancelled dialog.
            updateAddButton();
            return;
        }
        // Add
        if (ev.getSource() == addButton) {
            // The radio selection at click time decides between the single add and the directory
            // scan.
            if (singleRadioButton.isSelected()) {
                addMappingResource();
            } else {
                addMappingResources();
            }
            return;
        }
        //Open
        if (ev.getSource() == openButton) {
            openRun();
            return;
        }
        //Replace 
        if (ev.getSource() == replaceButton) {
            replaceRun();
            return;
        }
        // Individual radio button
        if (ev.getSource() == singleRadioButton) {
            // Switching mode clears both fields and the status so a file path is never checked as
            // a directory or the reverse; the name field is enabled only in single mode.
            resetFields();
            nameField.setEnabled(true);
            nameLabel.setEnabled(true);
            updateAddButton();
            return;
        }
        // Directory radio button
        if (ev.getSource() == directoryRadioButton) {
            resetFields();
            nameField.setEnabled(false);
            nameLabel.setEnabled(false);
            updateAddButton();
            return;
        }
    }

    /**
     * Maps a status code to the status label, the detail line and the buttons shown in
     * actionPanel; message is used only for STATUS_ERROR.
     */
    private void showStatus(int status, String message) {
        // Emptied first so each status shows only the buttons it adds here; the revalidate and
        // repaint at the end make the change visible.
        actionPanel.removeAll();
        if (status == STATUS_SUCCESS) {
            // The count appears only after a directory scan, since every other path clears
            // addedRuns through STATUS_NONE first; three added runs give the suffix (3 Mapping
            // Resources added).
            if ((addedRuns != null) && (addedRuns.size() > 0)) {
                String number = "(" + addedRuns.size() + " Mapping Resources added)";
                statusLabel.setText(Settings.getLanguage("ext_panorama.step.success.label", "Successful operation") + " " + number);
                detailLabel.setText("");
            } else {
                statusLabel.setText(Settings.getLanguage("ext_panorama.step.success.label", "Successful operation"));
                detailLabel.setText("");
            }
        } else if (status == STATUS_ERROR) {
            statusLabel.setText(Settings.getLanguage("ext_panorama.step.not.success.label", "Operation not successful"));
            // A null message clears the detail line, so a detail from an earlier error is not
            // kept.
            if (message == null) {
                detailLabel.setText("");
            } else {
                detailLabel.setText(message);
            }
        } else if (status == STATUS_NAME_USED) {
            // A taken name offers both opening the existing run and replacing it with the chosen
            // location.
            statusLabel.setText(Settings.getLanguage("ext_panorama.step.name.already.use.label", "This name is already in use."));
            detailLabel.setText("");
            actionPanel.add(openButton);
            actionPanel.add(replaceButton);
        } else if (status == STATUS_RUN_USED) {
            // The same run being already declared offers only Open.
            statusLabel.setText(Settings.getLanguage("ext_panorama.step.run.already.use.label", "This Mapping Resource is already available."));
            detailLabel.setText("");
            actionPanel.add(openButton);
        } else if (status == STATUS_RUN_OPEN) {
            statusLabel.setText(Settings.getLanguage("ext_panorama.step.run.already.open.label", "This Mapping Resource is already open."));
            detailLabel.setText("");
        } else if (status == STATUS_BUSY) {
            // Busy status
        } else {
            // STATUS_NONE and any unknown code clear both labels and forget the previous directory
            // result; STATUS_BUSY, matched above, changes neither label but still leaves the
            // action panel empty.
            addedRuns = null;
            statusLabel.setText("");
            detailLabel.setText("");
        }
        actionPanel.revalidate();
        actionPanel.repaint();
    }

    @Override
    public final void keyPressed(KeyEvent ev) {
    }

    @Override
    public final void keyReleased(KeyEvent ev) {
        // Both fields feed the same validation, so any key release on either re-checks whether Add
        // can be enabled.
        if (nameField == ev.getSource()) {
            // Name is updated
            updateAddButton();
        } else if (locationField == ev.getSource()) {
            // Location is updated
            updateAddButton();
        }
    }

    @Override
    public final void keyTyped(KeyEvent ev) {
    }
}
