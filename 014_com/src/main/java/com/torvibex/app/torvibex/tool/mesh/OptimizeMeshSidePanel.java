/*
 * Collects a mesh source (one file or a directory of files), a source and target CRS and a target
 * folder and name, then runs an OptimizeMesh job on a background thread. Every user event, whether
 * an action, a drop, a key release or a combo or check-box change, first updates some fields and
 * then calls updateEnabled. updateEnabled recomputes which controls are enabled, matches the
 * format combo to the source, rebuilds the sourceFiles list, fills the CRS fields and decides
 * whether start may be pressed. The start handler consumes the sourceFiles list and the target
 * built by buildTargetFile. The processing flag is shared by the event thread and the worker
 * thread and locks the panel while a job runs. The static format arrays filled during construction
 * drive the file dialogs and the drop checks.
 */
package com.torvibex.app.torvibex.tool.mesh;

import com.torvibex.app.torvibex.tool.license_restrictions.DataLicenseTypeRestrictions;
import com.torvibex.app.torvibex.tool.util.BrowseManagePanel;
import com.torvibex.orbit.core.coordinate.system.CRSSourceTarget;
import com.torvibex.orbit.core.rendergl.util.GLUtils;
import com.torvibex.orbitx.c3dtiles.tools.CCGenerateLOD;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.Files;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.DropTextField;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * One instance receives tool actions, drops on its four text fields, Swing action events from the
 * combo box, check boxes and CRS buttons, and key events from the two target fields; nearly every
 * route ends in updateEnabled.
 */
public class OptimizeMeshSidePanel implements ToolAction.Listener, DropTextField.TargetListener, ActionListener , KeyListener {
    /**
     * Used as the label for results added to the desktop and as the title of the error dialog;
     * "Optimize Mesh" is the fallback text when no translation is found.
     */
    static final String dialogTitle = Settings.getLanguage("torvibex_tools.optimizemesh.dialog.title", "Optimize Mesh");
    /**
     * Static and rewritten by buildFormatItems on every construction, so all instances share the
     * extension list of the most recently built panel. Holds the lower-case extensions in
     * insertion order, not the sorted combo order.
     */
    private static String[] formatExtensions;
    /**
     * Parallel to formatExtensions: the entry at each index describes the extension at the same
     * index, and both are passed together to the file dialogs.
     */
    private static String[] formatDescriptions;
    private BrowseManagePanel browsePanel;
    private JPanel mainPanel;
    UIFDesktop desktop;
    /**
     * When true the obj, 3mx and 3sm entries are added to the format list in addition to omi and
     * slpk.
     */
    private boolean extendedFormats;
    /** Actions of the panel. */
    private ToolAction sourceDirectoryAction;
    private ToolAction sourceFileAction;
    private ToolAction     browseSourceDirectoryAction;
    private ToolAction     browseSourceFileAction;
    private ToolAction     browseTargetDirectoryAction;
    private ToolAction          startAction;
    private ToolAction cancelAction;
    /** Fields. */
    private JTextField sourceDirectoryField;
    private JTextField sourceFileField;
    private JTextField targetDirectoryField;
    private JTextField targetNameField;
    /**
     * Its monitor is handed to OptimizeMesh and is also the channel through which the start and
     * cancel actions request cancellation.
     */
    ToolProgressBar progressBar;
    /** GUI. */
    private JRadioButton sourceDirectoryRadio;
    private JRadioButton sourceFileRadio;
    private JButton sourceCrsButton;
    private JTextField      sourceCrsField;
    private JButton targetCrsButton;
    private JTextField  targetCrsField;
    // Selection panels.
    private JPanel      sourceOptionsPanel;
    private JPanel      targetOptionsPanel;
    private JCheckBox   includeSubfoldersCheckBox ;
    private JCheckBox   addResultCheckBox;
    private JCheckBox     overwriteCheckBox;
    private JLabel formatLabel;
    private JLabel      targetNameLabel;
    private JLabel  overwriteRedDotLabel;
    private JLabel      sourceRedDotLabel;
    // Source format selection.
    private JComboBox<ItemHolder> formatComboBox;
    /** All source files */
    private ArrayList<String> sourceFiles;
    /**
     * While true, updateEnabled disables every input and returns early, setSourceFile,
     * tryToSetThisTab and dropText refuse new input, and pressing start requests a cancel instead
     * of starting a job.
     */
    boolean processing;
    /**
     * True only around programmatic setSelectedIndex calls in updateEnabled, so the ActionEvent
     * the combo fires then is ignored instead of re-entering updateEnabled.
     */
    private boolean suppressEvents;


    /**
     * Create the optimize mesh tool tab.
     * @param   parent     Parent browsePanel.
     * @param   extendedFormats  Also offer the OBJ, 3MX and 3SM source formats.
     */
    public OptimizeMeshSidePanel(BrowseManagePanel parent, boolean extendedFormats) {
        this.browsePanel = parent;
        this.extendedFormats = extendedFormats;
        // Cached because the viewport supplies default CRS values and the desktop receives
        // finished results.
        desktop = browsePanel.getDesktop();



        // Create actions.
        startAction =                        ManageProjectUtils.getStartAction(this);
        cancelAction =                       ManageProjectUtils.getCancelAction(this);
        sourceDirectoryAction =              ManageProjectUtils.getSourceDirectoryAction(this);
        sourceFileAction =                   ManageProjectUtils.getSourceFileAction(this);
        // The three browse actions come from the same factory call; actionPerformed tells them
        // apart only by reference, so each call must yield its own instance.
        browseSourceDirectoryAction =        ManageProjectUtils.getBrowseAction(this);
        browseSourceFileAction =             ManageProjectUtils.getBrowseAction(this);
        browseTargetDirectoryAction =        ManageProjectUtils.getBrowseAction(this);
        // Create fields.
        sourceDirectoryField = OrbitComponents.createTextFieldNotEditable();
        sourceFileField = OrbitComponents.createTextFieldNotEditable();
        targetDirectoryField = OrbitComponents.createTextField();
        // Typing in a target field re-evaluates the target and the start button on each key
        // release.
        targetDirectoryField.addKeyListener(this);
        targetNameLabel = ManageProjectUtils.getLabelName();
        targetNameField = OrbitComponents.createTextField();
        OrbitLookAndFeel.setFixedWidth(targetNameField, 70);
        targetNameField.addKeyListener(this);
        progressBar = new ToolProgressBar();
        // The DropTextField objects are not kept; each wraps its field and reports drops back
        // through dropText.
        new DropTextField(sourceDirectoryField, this);
        new DropTextField(sourceFileField, this);
        new DropTextField(targetDirectoryField, this);
        new DropTextField(targetNameField, this);
        // Create GUI.
        sourceDirectoryRadio = sourceDirectoryAction.createRadioButton(false, true, false, true);
        sourceFileRadio = sourceFileAction.createRadioButton(true, true, false, true);
        // Grouping makes the two radios exclusive; updateEnabled reads both to decide between file
        // mode and directory mode.
        ButtonGroup sourceType = new ButtonGroup();
        sourceType.add(sourceDirectoryRadio);
        sourceType.add(sourceFileRadio);

        formatLabel = ManageProjectUtils.getLabelFormat();
        formatComboBox = OrbitComponents.createComboBox();
        // Besides returning the combo items, this call fills the static extension and description
        // arrays, so it has to run before any browse dialog or drop check uses them.
        List<ItemHolder> items = buildFormatItems(extendedFormats);
        formatComboBox.setModel(new DefaultComboBoxModel<ItemHolder>(items.toArray(new ItemHolder[0])));
        // User changes to the format re-run updateEnabled with checkInput true; changes made
        // inside updateEnabled are filtered out through suppressEvents.
        formatComboBox.addActionListener(this);
        includeSubfoldersCheckBox = ManageProjectUtils.getCheckBoxIncludeSubfolders(this);
        sourceCrsButton = OrbitLookAndFeel.getCRSSelectionButton();
        // Both CRS buttons are handled in actionPerformed(ActionEvent), which opens the CRS
        // chooser and writes the result back into the matching field.
        sourceCrsButton.addActionListener(this);
        sourceCrsField = OrbitLookAndFeel.getCRSSelectionTextField();
        JPanel sourceCrsPanel = OrbitLookAndFeel.getCRSSelectionPanel(sourceCrsField, sourceCrsButton);
        targetCrsButton = OrbitLookAndFeel.getCRSSelectionButton();
        targetCrsButton.addActionListener(this);
        targetCrsField = OrbitLookAndFeel.getCRSSelectionTextField();
        JPanel targetCrsPanel = OrbitLookAndFeel.getCRSSelectionPanel(targetCrsField, targetCrsButton);
        // No listener is passed, so toggling this box does not re-run updateEnabled; it is only
        // read when a job starts, to decide whether results go to the desktop.
        addResultCheckBox = ManageProjectUtils.getCheckBoxAddResultToDataSetList(null, true);

        // Overwrite existing.
        overwriteCheckBox = ManageProjectUtils.getCheckBoxOverwriteExisting(this);
        overwriteRedDotLabel = ManageProjectUtils.getRedDotLabelOverwriteExisting();
        JPanel panelOverwrite = OrbitComponents.createPanel(new HorizontalLayout());
        panelOverwrite.add(overwriteCheckBox, HorizontalLayout.place(0));
        panelOverwrite.add(overwriteRedDotLabel, HorizontalLayout.place(0));

        // An empty panel that is placed under the format row in formatBox.
        sourceOptionsPanel = OrbitComponents.createPanel();
        targetOptionsPanel = OrbitComponents.createPanel();
        // Shown by updateEnabled when directory mode has input but a format other than obj is
        // selected.
        sourceRedDotLabel = ManageProjectUtils.getRedDotLabelSourceDirectory();

        // Source panels.
        JPanel sourcePanel = OrbitLookAndFeel.createSideBarPanel();
        JPanel sourceDirectoryPanel = ManageProjectUtils.fileSelectionPanel(sourceDirectoryField, browseSourceDirectoryAction);
        JPanel sourceFilePanel = ManageProjectUtils.fileSelectionPanel(sourceFileField, browseSourceFileAction);
        // Shows file mode first, then directory mode with its subfolder option, then the source
        // CRS row, with a small gap before the second radio and the CRS row.
        sourcePanel.add(sourceFileRadio, VerticalLayout.place(0, true,false));
        sourcePanel.add(sourceFilePanel, VerticalLayout.place(0, true, false));
        sourcePanel.add(sourceDirectoryRadio, VerticalLayout.place(5, true,false));
        sourcePanel.add(sourceDirectoryPanel, VerticalLayout.place(0, true, false));
        sourcePanel.add(includeSubfoldersCheckBox, VerticalLayout.place(0, true, false));
        sourcePanel.add(sourceCrsPanel, VerticalLayout.place(5, true));
        JPanel sourceBox = OrbitComponents.createPanel(new VerticalLayout(5, 0.0F));
        sourceBox.add(ManageProjectUtils.getHeadingSource(), VerticalLayout.place(0, true));
        sourceBox.add(sourcePanel, VerticalLayout.place(5, true));
        JPanel formatPanel = OrbitComponents.createPanel(new HorizontalLayout());
        formatPanel.add(formatLabel, HorizontalLayout.place(0));
        formatPanel.add(formatComboBox, HorizontalLayout.place(0));
        formatPanel.add(sourceRedDotLabel, HorizontalLayout.place(0));
        JPanel formatBox = OrbitComponents.createPanel(new VerticalLayout(0, 0.0F));
        formatBox.add(formatPanel, VerticalLayout.place(0, true));
        formatBox.add(sourceOptionsPanel, VerticalLayout.place(5, true));

        // This local wraps formatBox and is the component the main panel shows under the source
        // box.
        JPanel sourceOptionsPanel = ManageProjectUtils.sourceOptionsPanel(formatBox);

        //-------------------

        // Target panels.
        JPanel targetPanel = OrbitLookAndFeel.createSideBarPanel();
        // Shows the target folder row, then the name row, the overwrite row and the add-result
        // option.
        JPanel targetDirectoryPanel = ManageProjectUtils.fileSelectionPanel(targetDirectoryField, browseTargetDirectoryAction);
        targetPanel.add(targetDirectoryPanel, VerticalLayout.place(0, true,false));
        JPanel targetNamePanel = OrbitComponents.createPanel(new HorizontalLayout());
        targetNamePanel.setBorder(new EmptyBorder(0, 0, 0, 2));
        targetNamePanel.add(targetNameLabel, HorizontalLayout.place(0));
        targetNamePanel.add(targetNameField, HorizontalLayout.place(0));
        targetPanel.add(targetNamePanel, VerticalLayout.place(5, true, false));
        targetPanel.add(panelOverwrite, VerticalLayout.place(5, true));
        targetPanel.add(addResultCheckBox, VerticalLayout.place(0, true));
        JPanel targetBox = OrbitComponents.createPanel(new VerticalLayout(5, 0.0F));
        targetBox.add(ManageProjectUtils.getHeadingTarget(), VerticalLayout.place(0, true));
        targetBox.add(targetPanel, VerticalLayout.place(5, true));
        JPanel targetOptionsSidePanel = OrbitLookAndFeel.createSideBarPanel();
        targetOptionsSidePanel.add(this.targetOptionsPanel,VerticalLayout.place(0));
        JPanel targetOptionsBox = OrbitComponents.createPanel(new VerticalLayout(5, 0.0F));
        targetOptionsBox.add(ManageProjectUtils.getHeadingTargetOptions());
        targetOptionsBox.add(targetOptionsSidePanel, VerticalLayout.place(5, true));

        //-------------------

        // Action panel.
        JPanel actionPanel = ManageProjectUtils.actionPanel(OrbitNaming.getConvertText(),
                startAction.createButton(), cancelAction.createButton(), progressBar.getComponent());
        // Main panel; the target options box is not shown.
        mainPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.5f));
        // Stacks source, format options, target and the action row; only the target box is given
        // the extra true flag in its placement.
        mainPanel.add(sourceBox, VerticalLayout.place(5, 0.5f,true, false));
        mainPanel.add(sourceOptionsPanel, VerticalLayout.place(5, .5f,true, false));
        mainPanel.add(targetBox, VerticalLayout.place(5, 0.5f,true, true));
        mainPanel.add(actionPanel, VerticalLayout.place(5, 0.5f,true, false));
        // The first call fills sourceFiles and sets the initial enabled state, so start never
        // reads an unset list.
        updateEnabled(true, true, null);
    }


    /**
     * Set the source file.
     * @param sourceFile    Source file, for example "D:/data/example.slpk"
     */
    public void setSourceFile(String sourceFile) {
        // A request that arrives during a job is logged and dropped, leaving the running job's
        // inputs untouched.
        if (processing) {
            Message.printWarning("OptimizeMeshSidePanel", "Already processing!");
            return;
        }
        Message.print("OptimizeMeshSidePanel", "Set 'Optimize Mesh'-sidebar with file : " + sourceFile);
        // Opening a file this way always asks for the result to be added to the data set list,
        // whatever the box showed before.
        this.addResultCheckBox.setSelected(true);
        sourceFileRadio.setSelected(true);
        sourceFileField.setText(sourceFile);
        // The target fields are derived before updateEnabled runs, because buildTargetFile inside
        // it reads those fields to decide whether start is allowed.
        updateTargetFromPath(sourceFileField.getText());
        updateEnabled(true, true, null);
    }


    /**
     * Builds the combo items and fills the static extension and description arrays at the same
     * time. OMI always comes first in the arrays, then obj, 3mx and 3sm when extendedFormats is
     * set, then slpk. Each item holds the lower-case extension as its object and the upper-case
     * form as its title. Only the returned item list is sorted by title, so combo indices do not
     * match array indices. With extendedFormats true the arrays are [omi, obj, 3mx, 3sm, slpk] and
     * the combo shows 3MX, 3SM, OBJ, OMI, SLPK; with false the arrays are [omi, slpk] and the
     * combo shows OMI, SLPK.
     */
    private static List<ItemHolder> buildFormatItems(boolean extendedFormats) {
        List<ItemHolder> ret = new ArrayList<ItemHolder>();
        List<String> extensions = new ArrayList<String>();
        List<String> descriptions = new ArrayList<String>();
        String title;
        {
            String format = "omi";
            title = format.toUpperCase();
            ret.add(new ItemHolder(format, title));
            extensions.add(format);
            descriptions.add("Orbit Multiresolution Image");
        }
        List<String> realFormats = new ArrayList<String>();
        List<String> realDescriptions = new ArrayList<String>();
        if (extendedFormats) {
            realFormats.add("obj");
            realDescriptions.add("Wavefront format");

            realFormats.add("3mx");
            realDescriptions.add("ContextCapture 3MX");

            realFormats.add("3sm");
            realDescriptions.add("3D Scalable Mesh");
        }
        realFormats.add("slpk");
        realDescriptions.add("Scene Layer Package");

        // realFormats and realDescriptions are filled in step, so index i of one belongs to index
        // i of the other.
        for (int i = 0; i < realFormats.size(); i++) {
            String format = realFormats.get(i);
            title = format.toUpperCase();
            ret.add(new ItemHolder(format, title));
            extensions.add(format);
            descriptions.add(realDescriptions.get(i));
        }

        formatExtensions = (String[]) extensions.toArray(new String[0]);
        formatDescriptions = (String[]) descriptions.toArray(new String[0]);
        // Sorting uses String.compareTo on the titles, so digits sort before letters; "3MX" comes
        // before "OBJ".
        Collections.sort(ret, new Comparator<ItemHolder>() {
            @Override
            public int compare(ItemHolder a, ItemHolder b) {
                return a.getTitle().compareTo(b.getTitle());
            }
        });
        return ret;
    }


    /**
     * Enable or disable components as needed.
     * @param   resetProgress   Reset progress when enabling the browsePanel.
     * @param   checkInput      Check the input settings, and set the target to a default value.
     * @param   headerProperties  Set to the properties of the first input source file,
     *                          in order to make it possible to select the correct format.
     */
    protected void updateEnabled(boolean resetProgress, boolean checkInput, Properties headerProperties) {
        // During a job every input is disabled and the method returns before the progress reset,
        // so the bar keeps showing the running task.
        if (processing) {

            sourceFileRadio.setEnabled(false);
            sourceDirectoryRadio.setEnabled(false);
            // Directory search mode
            sourceDirectoryField.setEnabled(false);
            browseSourceDirectoryAction.setEnabled(false);
            // File selection mode
            sourceFileField.setEnabled(false);
            browseSourceFileAction.setEnabled(false);
            targetDirectoryField.setEnabled(false);
            browseTargetDirectoryAction.setEnabled(false);
            targetNameField.setEnabled(false);
            targetNameLabel.setEnabled(false);
            includeSubfoldersCheckBox.setEnabled(false);
            addResultCheckBox.setEnabled(false);
            overwriteCheckBox.setEnabled(false);
            sourceCrsButton.setEnabled(false);
            sourceCrsField.setEnabled(false);
            targetCrsButton.setEnabled(false);
            targetCrsField.setEnabled(false);
            formatComboBox.setEnabled(false);
            formatLabel.setEnabled(false);
            startAction.setEnabled(false);
            String tmpTargetFormat = getSelectedFormat();
            // For a format that CCGenerateLOD reports as linked to this tool, cancel stays
            // disabled during processing; for any other format it is enabled.
            if (CCGenerateLOD.isFormatLinkedToThisTool(tmpTargetFormat)) {
                cancelAction.setEnabled(false);
            } else {
                cancelAction.setEnabled(true);
            }
            // The progress is not reset while processing.
            return;

        } else {

            // The two radios share a ButtonGroup, so only one of isFileMode and isDirectoryMode
            // can be true.
            boolean isFileMode = sourceFileRadio.isSelected();
            boolean isDirectoryMode = sourceDirectoryRadio.isSelected();
            boolean hasFileInput = ManageProjectUtils.hasInput(sourceFileField);
            boolean hasDirectoryInput = ManageProjectUtils.hasInput(sourceDirectoryField);

            // Source file mode
            sourceFileRadio.setEnabled(true);
            sourceDirectoryRadio.setEnabled(true);
            // Directory search mode
            sourceDirectoryField.setEnabled(isDirectoryMode);
            browseSourceDirectoryAction.setEnabled(isDirectoryMode);
            includeSubfoldersCheckBox.setEnabled(isDirectoryMode);
            // File selection mode
            sourceFileField.setEnabled(isFileMode);
            browseSourceFileAction.setEnabled(isFileMode);

            // When the selected mode has no input yet, the CRS, target, overwrite and add-result
            // controls are disabled. The format combo stays usable in directory mode, so a format
            // can be chosen before a folder is picked.
            if ((isFileMode && !hasFileInput) || (isDirectoryMode && !hasDirectoryInput)) {
                // No input, currently selected
                addResultCheckBox.setEnabled(false);
                overwriteCheckBox.setEnabled(false);
                sourceCrsButton.setEnabled(false);
                sourceCrsField.setEnabled(false);
                targetCrsButton.setEnabled(false);
                targetCrsField.setEnabled(false);
                targetDirectoryField.setEnabled(false);
                browseTargetDirectoryAction.setEnabled(false);
                targetNameField.setEnabled(false);
                targetNameLabel.setEnabled(false);
                formatComboBox.setEnabled(isDirectoryMode);
                formatLabel.setEnabled(isDirectoryMode);

            } else {
                addResultCheckBox.setEnabled(true);
                overwriteCheckBox.setEnabled(true);
                sourceCrsButton.setEnabled(true);
                sourceCrsField.setEnabled(true);
                targetCrsButton.setEnabled(true);
                targetCrsField.setEnabled(true);
                targetDirectoryField.setEnabled(true);
                browseTargetDirectoryAction.setEnabled(true);
                targetNameField.setEnabled(true);
                targetNameLabel.setEnabled(true);
                formatComboBox.setEnabled(isDirectoryMode);
                formatLabel.setEnabled(isDirectoryMode);
            }

            // In directory mode only the properties passed in by the caller can select a format;
            // in file mode they are ignored and the file name's extension is used instead.
            Properties properties = headerProperties;
            if (sourceFileRadio.isSelected()) {
                // The source file has been changed.
                String tmpSourceFile = sourceFileField.getText();
                if (tmpSourceFile != null && tmpSourceFile.trim().length() > 0) {
                    // We have a valid input file name.
                    String tmpTargetFormat = Files.getExtension(tmpSourceFile);
                    // Select the combo-box entry matching the file extension, if any.

                    for (int i = 0; i < formatComboBox.getItemCount(); i++) {
                        ItemHolder item = formatComboBox.getItemAt(i);
                        String tmpItemFormat = (String) item.getObject();
                        if (tmpItemFormat.equalsIgnoreCase(tmpTargetFormat)) {
                            // We can do selection.
                            suppressEvents = true;
                            formatComboBox.setSelectedIndex(i);
                            suppressEvents = false;
                            // Break out
                            break;
                        }
                    }
                }
            } else if (sourceDirectoryRadio.isSelected() && properties != null)  {
                // The "file_extension" value comes from the properties prepared by the directory
                // browse or the directory drop handler.
                String fileExtension = properties.getProperty("file_extension");
                if (fileExtension != null)  {
                    for (int i = 0; i < formatComboBox.getItemCount(); i++) {
                        ItemHolder item = formatComboBox.getItemAt(i);
                        String tmpItemFormat = (String) item.getObject();
                        if (tmpItemFormat.equalsIgnoreCase(fileExtension)) {
                            // We can do selection.
                            suppressEvents = true;
                            formatComboBox.setSelectedIndex(i);
                            suppressEvents = false;
                            // Break out
                            break;
                        }
                    }
                }
            }

            // The combo selection made just above is passed in along with both fields and the
            // subfolder option, so the list reflects the format just matched.
            sourceFiles = ManageProjectUtils.getFileList(isFileMode, isDirectoryMode, sourceFileField,
                    sourceDirectoryField, formatComboBox, includeSubfoldersCheckBox.isSelected());
            Message.print("OptimizeMeshSidePanel", "Number of source files : " + sourceFiles.size());
            for (int i=0; i<sourceFiles.size(); i++)  {
                Message.print("OptimizeMeshSidePanel", "Source file " + i + " : '" + sourceFiles.get(i) + "'");
            }
            // The CRS fields are overwritten only when checkInput is true and at least one source
            // file was found. The source CRS is read from the first file and the target CRS is
            // derived from it, so target-field edits, which pass checkInput false, leave any
            // hand-picked CRS in place.
            if (checkInput == true && sourceFiles.size() > 0) {
                String firstSourceFile = sourceFiles.get(0);
                String sourceCRS = BrowseManagePanel.getSourceCRS(firstSourceFile, desktop.getViewport());
                Message.print("OptimizeMeshSidePanel", "SOURCE CRS is : " + sourceCRS);
                this.sourceCrsField.setText(sourceCRS);
                String targetCRS = CRSSourceTarget.getTargetCRS(sourceCRS);
                this.targetCrsField.setText(targetCRS);
            }

            // getSelectedFormat returns the lower-case format, or null when nothing is selected;
            // the null case skips the obj check further down.
            String tmpTargetFormat = getSelectedFormat();
            Message.print("OptimizeMeshSidePanel", "Selected source format = " + tmpTargetFormat);
            boolean isW3FormatLinkedToThisTool = false;

            if (CCGenerateLOD.isFormatLinkedToThisTool(tmpTargetFormat)) {
                isW3FormatLinkedToThisTool = true;
            }

            Message.print("OptimizeMeshSidePanel", "Plugin format selected? " + isW3FormatLinkedToThisTool);

            // ---- Fixed target file name (.w3sm) for linked formats -----------------------
            if (isW3FormatLinkedToThisTool == true)  {
                // The selected format has a direct connection to this tool.
                targetDirectoryField.setEnabled(false);
                browseTargetDirectoryAction.setEnabled(false);
                targetNameField.setEnabled(false);

                if (sourceFiles.size() > 0) {
                    //Get the first source-file:
                    String firstSourceFile = sourceFiles.get(0);

                    // Predict the corresponding *.w3sm file:
                    String w3smFile = CCGenerateLOD.returnW3SMFileName(firstSourceFile);

                    // Split the w3smFile:
                    String w3smFolder = FileSystem.getParentFile(w3smFile);
                    String w3smFileName = FileSystem.getName(w3smFile, false);

                    // Set the results to the corresponding fields:
                    targetDirectoryField.setText(w3smFolder);
                    targetNameField.setText(w3smFileName);
                } else {
                    // Do not show any results yet.
                    updateTargetFromPath(null);
                }
            }
            // ---- END fixed target file name -------------------------------------------------------------



            boolean targetAvailable = false;
            boolean targetExists = false;

            // A start requires at least one source file; the obj check below can still withdraw
            // this.
            if (sourceFiles.size() > 0) {
                targetAvailable = true;
            }

            // Check whether we have a valid target
            File targetFile = buildTargetFile(isW3FormatLinkedToThisTool);

            if (targetFile != null) {
                targetExists = true;
            }
            Message.print("OptimizeMeshSidePanel", "Target file = " + targetFile);

            // The red dot is hidden on every pass and shown again only when the check below fails,
            // so it never stays visible from an earlier state.
            sourceRedDotLabel.setVisible(false);

            // ---- CHECK SOURCE TYPE ------------------------------------------------------------------------
            if (isDirectoryMode == true && hasDirectoryInput == true && tmpTargetFormat != null) {
                // Directory-mode is selected (as opposed to file-mode) &&
                // directory-input exists &&
                // a format is selected.

                if (tmpTargetFormat.equals("obj") == false)  {
                    // Only *.obj input is allowed if directory-mode is selected.
                    sourceRedDotLabel.setVisible(true);
                    targetAvailable = false;
                }
            }
            // ---- END CHECK SOURCE TYPE --------------------------------------------------------------------


            boolean overwriteAllowed = ManageProjectUtils.checkOverwriteExistingRedDot(overwriteCheckBox, overwriteRedDotLabel, targetExists, targetFile);

            // Start needs both a usable source and overwrite permission; cancel is always disabled
            // when idle because there is no job to cancel.
            startAction.setEnabled(targetAvailable && overwriteAllowed);
            cancelAction.setEnabled(false);
        }

        // Reached only when not processing, since the processing branch returns before this point.
        if (resetProgress) {
            progressBar.resetTask();
        }
    }


    /**
     * Build the target file.
     *
     * @return  Target file, null if not valid.
     */
    private File buildTargetFile(boolean isW3FormatLinkedToThisTool)
    {
        File targetFile;
        String dirName = targetDirectoryField.getText();
        String fileName = targetNameField.getText();

        if (isW3FormatLinkedToThisTool == true)  {
            // The selected format has a direct connection to this tool. Thus we use a
            // fixed targetFile-setting!

            // Check for valid input to text-fields:
            if (dirName == null || dirName.trim().length() == 0)  {
                return null;
            }

            if (fileName == null || fileName.trim().length() == 0)  {
                return null;
            }

            // Build grouped target-file:
            File targetFolder = new File(dirName);
            targetFile = new File(targetFolder, fileName + ".w3sm");

        } else {
            // The selected format does not have a direct connection to this tool. Thus use of a
            // normal targetFile-setting!

            // Check for valid input to text-fields:
            if (dirName == null || dirName.trim().length() == 0)
            {
                return null;
            }

            File tmpTarget = new File(dirName);

            if (tmpTarget.isDirectory() == false)
            {
                return null;
            }

            if (fileName == null || fileName.trim().length() == 0)
            {
                return null;
            }

            if (fileName.endsWith(".w3sm") == true)  {
                fileName = fileName.replace(".w3sm", "");
            }

            // Build grouped target-file:
            File targetFolder = new File(tmpTarget, fileName);
            String targetFileName = fileName + ".w3sm";
            targetFile = new File(targetFolder, targetFileName);
        }

        // Return the modified targetFile:
        return targetFile;
    }


    /**
     * Update the target-directory and target-name fields based on the src specified.
     *
     * @param src The source file/directory
     */
    private void updateTargetFromPath(String src)
    {
        if (src == null || src.trim().length() == 0)
        {
            targetDirectoryField.setText("");
            targetNameField.setText("");
        }
        else
        {
            if (sourceFileRadio.isSelected())
            {
                File f = new File(src);
                if (f.exists() && f.isFile())
                {
                    targetDirectoryField.setText(f.getParent());
                    targetNameField.setText(FileSystem.getName(f.getPath(), false));
                }
                else
                {
                    targetDirectoryField.setText("");
                    targetNameField.setText("");
                }
            }
            else if (sourceDirectoryRadio.isSelected())
            {
                File f = new File(src);
                if (f.exists() && f.isDirectory())
                {
                    targetDirectoryField.setText(f.getPath());
                    targetNameField.setText(f.getName());
                }
                else
                {
                    targetDirectoryField.setText("");
                    targetNameField.setText("");
                }
            }
        }
    }



    @Override
    public void actionPerformed(ToolAction action) {


        // Switching a radio re-derives the target from the newly active source field before the
        // full refresh.
        if (action == sourceDirectoryAction) {
            updateTargetFromPath(sourceDirectoryField.getText());
            updateEnabled(true, true, null);

        } else if (action == sourceFileAction) {
            updateTargetFromPath(sourceFileField.getText());
            updateEnabled(true, true, null);

        } else if (action == browseSourceDirectoryAction) {
            String startDir = sourceDirectoryField.getText();
            Properties tmpProps = new Properties();
            // The dialog also fills tmpProps, which is then checked and passed to updateEnabled so
            // it can preselect the combo format for the chosen folder.
            String tmpFileName = DataLicenseTypeRestrictions.selectReadDirectoryExt(null, mainPanel, startDir, formatExtensions, formatDescriptions, tmpProps);

            // When the dialog returns null the fields stay as they were, but updateEnabled still
            // runs.
            if (tmpFileName != null) {
                // Both CRS fields are reset to the viewport default here; updateEnabled then
                // replaces them with values read from the first source file if any is found.
                String sourceCRS = BrowseManagePanel.getDefaultCRS(desktop.getViewport());
                sourceDirectoryField.setText(tmpFileName);
                sourceCrsField.setText(sourceCRS);
                updateTargetFromPath(sourceDirectoryField.getText());
                targetCrsField.setText(sourceCRS);
                // Check properties:
                tmpProps = ManageProjectUtils.checkSourceFileProperties(tmpProps, sourceDirectoryRadio.isSelected(),
                        sourceDirectoryField, formatExtensions, includeSubfoldersCheckBox.isSelected());
            }
            updateEnabled(true, true, tmpProps);


        } else if (action == browseSourceFileAction) {
            String startFile = sourceFileField.getText();
            String tmpFileTitle = Settings.getLanguage("torvibex_tools.optimizemesh.select.file.title", "Select File");

            String tmpFileName = DataLicenseTypeRestrictions.selectReadFile(tmpFileTitle, mainPanel, startFile, formatExtensions, formatDescriptions, true);

            // Only a name whose extension is in formatExtensions is accepted; any other result
            // leaves the source and CRS fields unchanged.
            if (ManageProjectUtils.isFileWithExtension(formatExtensions, tmpFileName) == true)  {
                String sourceCRS = BrowseManagePanel.getDefaultCRS(desktop.getViewport());
                sourceFileField.setText(tmpFileName);
                sourceCrsField.setText(sourceCRS);
                updateTargetFromPath(sourceFileField.getText());
                targetCrsField.setText(sourceCRS);
            }

            updateEnabled(true, true, null);


        } else if (action == browseTargetDirectoryAction) {
            String startDir = targetDirectoryField.getText();
            String tmpDir = FileSelection.selectWriteDirectory(null, mainPanel, startDir);

            if (tmpDir != null) {
                targetDirectoryField.setText(tmpDir);
                // checkInput is false, so choosing only a new target folder keeps the current CRS
                // fields.
                updateEnabled(true, false, null);
            }

        } else if (action == startAction) {

            // While a job runs, the start button acts as a second cancel button through the shared
            // progress monitor.
            if (processing) {
                progressBar.getMonitor().requestCancel();

            } else {
                // Boolean for source-file or source-dir mode:
                boolean isDirectoryMode = sourceDirectoryRadio.isSelected();
                Message.print("OptimizeMeshSidePanel", "Use source directory " + isDirectoryMode);

                // Snapshot of the list built by the last updateEnabled call, which reflects the
                // fields as they are now because every edit path ends in that call.
                String[] tmpSrcFiles = sourceFiles.toArray(new String[0]);
                Message.print("OptimizeMeshSidePanel", "Source-files : " + tmpSrcFiles.length);

                final OptimizeMeshSidePanel sidePanel = this;
                String tmpTargetFormat = getSelectedFormat();

                boolean isW3FormatLinkedToThisTool = false;

                if (CCGenerateLOD.isFormatLinkedToThisTool(tmpTargetFormat)) {
                    isW3FormatLinkedToThisTool = true;
                }

                ArrayList<String> targetFileArrayList = new ArrayList<String>();
                // The same target rule used to enable start is reused, so the job always gets
                // exactly one target path.
                File targetFile = sidePanel.buildTargetFile(isW3FormatLinkedToThisTool);
                targetFileArrayList.add(targetFile.getPath());

                String[] targetFiles = targetFileArrayList.toArray(new String[0]);
                Message.print("OptimizeMeshSidePanel", "Target-files : " + targetFiles.length);
                String sourceCRS = sourceCrsField.getText();

                // A viewport default is substituted only when the field text is null, not when it
                // is blank.
                if (sourceCRS == null)  {
                    sourceCRS = BrowseManagePanel.getDefaultCRS(desktop.getViewport());
                }

                Message.print("OptimizeMeshSidePanel", "Source CRS is : " + sourceCRS);
                String targetCRS = targetCrsField.getText();

                if (targetCRS == null)  {
                    targetCRS = BrowseManagePanel.getDefaultCRS(desktop.getViewport());
                }

                Message.print("OptimizeMeshSidePanel", "Target CRS is : " + targetCRS);

                // Only add the results to the data set list when requested.
                final String[] tgtFiles;

                // A null tgtFiles tells the completion code to add nothing to the desktop.
                if (addResultCheckBox.isSelected() == true) {
                    tgtFiles = targetFiles;

                } else {
                    tgtFiles = null;
                }

                final OptimizeMesh genLod = new OptimizeMesh(isDirectoryMode, tmpSrcFiles, targetFiles,
                        sourceCRS, targetCRS, progressBar.getMonitor());

                // The job runs off the event thread. After a normal finish, the results are added
                // to the desktop, the panel is refreshed and the bar is reset on the event thread.
                // invokeAndWait keeps the worker alive until that has been done.
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            processing = true;
                            genLod.process();
                            processing = false;

                            SwingUtilities.invokeAndWait(new Runnable() {
                                @Override
                                public void run() {
                                    if (tgtFiles != null) {
                                        for (String tgtFile : tgtFiles) {
                                            // Each result is registered under its lower-case
                                            // extension, with the dialog title as its label.
                                            desktop.addResult(FileSystem.getFileExtensionLC(tgtFile), tgtFile, dialogTitle);
                                        }
                                    }
                                    // Called with processing already cleared, so the panel is
                                    // fully re-evaluated and the inputs unlock.
                                    updateEnabled(false, false, null);
                                    processing = false;
                                    progressBar.resetTask();
                                }
                            });

                        } catch (Exception ex) {
                            // On an exception the flag is cleared, a warning logged and the panel
                            // refreshed on the event thread. No results are added.
                            processing = false;
                            Message.printWarning("OptimizeMeshSidePanel", "Optimize mesh failed : " + ex);
                            final String errorText = "Optimize mesh failed : " + ex;
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    updateEnabled(false, false, null);
                                    progressBar.resetTask();
                                    JOptionPane.showMessageDialog(mainPanel, errorText, dialogTitle, JOptionPane.ERROR_MESSAGE);
                                }
                            });
                        }
                    }
                });
                // The flag is set and the panel locked on the event thread before the worker
                // starts, so a second click on start cannot launch another job.
                processing = true;
                updateEnabled(false, false, null);
                th.start();
            }

        } else if (action == cancelAction) {
            // Let us cancel the thread.
            cancelAction.setEnabled(false);
            progressBar.getMonitor().requestCancel();
        }
    }


    /**
     * The parent browse panel embeds this component and passes it back to tryToSetOtherTab to
     * identify this tab.
     */
    public JPanel getPanel() {
        return mainPanel;
    }


    /**
     * @return The selected source format in lower case, null if none is selected.
     */
    private String getSelectedFormat()  {
        // Item objects are the lower-case extension strings from buildFormatItems, so the String
        // cast holds for every entry.
        ItemHolder tmpHolder = (ItemHolder) formatComboBox.getSelectedItem();

        if (tmpHolder == null)  {
            return null;
        }

        String tmpFormat = (String) tmpHolder.getObject();
        tmpFormat = tmpFormat.toLowerCase();

        return tmpFormat;
    }


    @Override
    public void keyPressed(KeyEvent e) {
        // Not used so far.
    }


    @Override
    public void keyReleased(KeyEvent e) {
        // The key was released (same as typed).
        updateEnabled(true, false, null);

    }


    @Override
    public void keyTyped(KeyEvent e) {
        // We do not use this method. This method is only interested in the
        // char the key represents and not the key that was released.
        // NOTE: This method should not be used for action operations.
    }


    @Override
    public void actionPerformed(ActionEvent e) {

        // Set only while updateEnabled changes the combo itself; without this return that change
        // would call updateEnabled again from inside itself.
        if (suppressEvents)  {
            // Break out immediately. Do not update anything, this might
            // lead to a loop of calls.
            return;
        }

        if (e.getSource() == formatComboBox) {
            // A new format can change which files are collected, so the CRS is re-read as well.
            updateEnabled(true, true, null);

        } else if (e.getSource() == includeSubfoldersCheckBox)  {
            updateEnabled(true, false, null);

        } else if (e.getSource() == overwriteCheckBox) {
            updateEnabled(true, false, null);

        } else if (e.getSource() == sourceCrsButton) {
            // Choosing a source CRS also replaces the target CRS with the one CRSSourceTarget
            // derives from it. Neither CRS branch calls updateEnabled, because the CRS does not
            // affect whether start is enabled.
            String originalCRS = sourceCrsField.getText();
            String newCRS = BrowseManagePanel.chooseCRS(desktop, originalCRS);
            this.sourceCrsField.setText(newCRS);
            String targetCRS = CRSSourceTarget.getTargetCRS(newCRS);
            this.targetCrsField.setText(targetCRS);

        } else if (e.getSource() == targetCrsButton) {
            // Choosing a target CRS leaves the source CRS untouched.
            String originalCRS = targetCrsField.getText();
            String newCRS = BrowseManagePanel.chooseCRS(desktop, originalCRS);
            targetCrsField.setText(newCRS);
        }
    }


    /**
     * Lets the parent offer a file to this tab. The file is refused while processing, when its
     * content type is not "MESH", or when its extension is not in formatExtensions. A false return
     * lets the caller try other tabs.
     */
    public boolean tryToSetThisTab(File file) {
        if (processing) {
            return false;
        }
        if (ManageProjectUtils.correctContentType(file.getAbsolutePath(), "MESH", null) == false) {
            return false;
        }

        if (ManageProjectUtils.isFileWithExtension(formatExtensions, file) == true)  {
            // A disabled file field means directory mode is active; the radio is switched first
            // because updateTargetFromPath branches on the radio state.
            if (sourceFileField.isEnabled() == false)  {
                sourceFileRadio.setSelected(true);
            }
            sourceFileField.setText(file.getAbsolutePath());
            updateTargetFromPath(sourceFileField.getText());
            updateEnabled(true, true, null);
            return true;
        }
        return false;
    }

    @Override
    public boolean dropText(JTextField sourceField) {
        if (processing) {
            return false;
        }
        if (sourceFileField == sourceField) {
            //Consider drag and drop targeted to the sourceFileField
            String sourceFileText = sourceField.getText();
            boolean hasPlaceholder = false;
            // A trailing placeholder is resolved before the checks, so the name is validated and
            // opened in its resolved form.
            if (GLUtils.endsWithPlaceholder(sourceFileText)) {
                hasPlaceholder = true;
                sourceFileText = GLUtils.replacePlaceHolder(sourceFileText);
            }
            // Names rejected by the license rules are ignored without passing them to another tab.
            if (!DataLicenseTypeRestrictions.checkFileName(sourceFileText)) {
                return false;
            }
            File file = new File(sourceFileText);
            if (!file.isFile()) {
                return false;
            }

            // A file whose content type is not a mesh is handed to the parent so another tab can
            // take it.
            if (ManageProjectUtils.correctContentType(sourceFileText, "MESH", null) == false) {
                // Not a mesh; let another tab handle the file.
                browsePanel.tryToSetOtherTab(getPanel(), file);
                return false;
            }
            if (ManageProjectUtils.isFileWithExtension(formatExtensions, file)) {
                if (hasPlaceholder) {
                    // The field already holds the dropped text, so it is rewritten only when a
                    // placeholder was resolved.
                    sourceField.setText(sourceFileText);
                }
                // The radio is set before updateTargetFromPath because that method picks its
                // branch from the radio state.
                if (sourceFileField.isEnabled() == false)  {
                    sourceFileRadio.setSelected(true);
                }
                // Updates.
                updateTargetFromPath(file.getPath());
                updateEnabled(true, true, null);
                return true;
            }

            // A mesh with an extension this panel does not list is offered to the other tabs as
            // well.
            browsePanel.tryToSetOtherTab(getPanel(), file);
            return false;

        } else if (sourceDirectoryField == sourceField) {
            // Drag and drop on the source directory field.
            File file = new File(sourceField.getText());
            if (!file.isDirectory()) {
                return false;
            }
            // As with the file field, the radio switch must come before updateTargetFromPath,
            // which reads it.
            if (sourceDirectoryField.isEnabled() == false)  {
                sourceDirectoryRadio.setSelected(true);
            }
            // Updates
            updateTargetFromPath(file.getPath());
            // The properties are read from the just-dropped folder and handed to updateEnabled so
            // the combo can preselect a matching format.
            Properties tmpProps = ManageProjectUtils.getSourceFileProperties(sourceDirectoryRadio.isSelected(),
                    sourceDirectoryField, formatExtensions, includeSubfoldersCheckBox.isSelected());
            updateEnabled(true, true, tmpProps);
            return true;

        } else if (targetDirectoryField == sourceField) {
            // Drag and drop on the target directory field.
            if (targetDirectoryField.isEnabled() == false) {
                return false;

            } else {
                File file = new File(sourceField.getText());
                if (!file.isDirectory()) {
                    return false;
                }
                targetDirectoryField.setText(file.getPath());
                // Updates
                updateEnabled(true, false, null);
                return true;
            }

        } else if (targetNameField == sourceField) {
            // Drag and drop on the target name field.
            if (targetNameField.isEnabled() == false) {
                return false;

            } else {
                File file = new File(sourceField.getText());
                String fName;
                // A dropped directory gives its name and a dropped file gives
                // FileSystem.getName(path, false). No existence check is made, so any dropped path
                // text yields a name.
                if (file.isDirectory()) {
                    fName = file.getName();
                } else {
                    fName = FileSystem.getName(file.getPath(), false);
                }
                targetNameField.setText(fName);
                // Updates
                updateEnabled(true, false, null);
                return true;
            }

        } else {
            // Drops on any other field are not handled here.
            return false;
        }
    }


}
