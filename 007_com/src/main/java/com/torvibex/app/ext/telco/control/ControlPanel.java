/*
 * Builds and drives the Swing side panel of the telco extension. It lays out project, input,
 * options and process sections and keeps them in step with one current TelcoDataType held in
 * dataType, which is null while no project is open. Project requests arrive through the
 * IManageProject callbacks, setPointCloudDataSet and openTelcoDataType; each one replaces dataType
 * through resetDataType and then calls refreshAll. Edits to radios, checkboxes, radius, color and
 * combo boxes reach the listener methods, which write into dataType and mostly save the project
 * file. Analysis runs through the task manager's delegate-job callbacks, and the refresh steps
 * disable controls while isBusy reports work in progress.
 */
package com.torvibex.app.ext.telco.control;

import com.torvibex.app.ext.telco.TelcoExtension;
import com.torvibex.app.ext.telco.analyze.AnalyzeTelcoOperations;
import com.torvibex.app.ext.telco.datatype.TelcoDataType;
import com.torvibex.app.ext.telco.manager.TelcoManager;
import com.torvibex.app.ext.telco.manager.TelcoPanelListener;
import com.torvibex.app.framework.Application;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterestComponent;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterestObject;
import com.torvibex.orbitx.pointcloud.rendergl.HighlightVolume;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.datasetlist.ResourceDataType;
import com.torvibex.orbitx.uif.task.manager.IDelegateJobListener;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.IManageProject;
import com.torvibex.orbitx.uif.util.project.ManageProjectPanel;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.util.project.OpenProject;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.Components;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OColorButton;
import com.torvibex.tool.ui.component.ONumericTextField;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Gui of extension.
 */
public final class ControlPanel implements TelcoPanelListener, DataSetList.Listener, IDelegateJobListener,
        IManageProject, OColorButton.EditListener, ActionListener, FocusListener, ItemListener, KeyListener {

    /**
     * Localized labels are read once, when the class loads, through Settings, with the English
     * text as the fallback. The dialog title is reused by every error and delete dialog, and
     * TELCO_LABEL names the range of interest object.
     */
    public final static String TELCO_DIALOG_TITLE = Settings.getLanguage("telco.dialog.title",
            "Telco Operations");
    public final static String TELCO_LABEL = Settings.getLanguage("telco.label", "Telco");
    public final static String TELCO_NAME = Settings.getLanguage("telco.name", "Telco Operations");

    /**
     * Owning extension. The application, desktop, viewports and extension directory are reached
     * through it on each call rather than stored here, so it must be assigned before any of those
     * getters run.
     */
    private TelcoExtension telcoExtension;
    /**
     * Built in the constructor from the desktop measure manager, with this panel passed as its
     * listener.
     */
    private TelcoManager telcoManager;

    private JPanel mainPanel;
    private RangeOfInterestComponent rangeOfInterestComponent;
    /**
     * Current project, or null when none is open. It is never repointed in place: resetDataType
     * swaps in a fresh object and clearTelcoDataType sets it back to null, so callers re-read it
     * after either call.
     */
    private TelcoDataType dataType;
    /**
     * Runs the analysis for the current project; its isAnalyzing state is one of the two
     * conditions checked by isBusy.
     */
    private AnalyzeTelcoOperations analyzer;
    /**
     * Project header (new, open, close, delete, recent list) that calls back into this class
     * through the IManageProject methods.
     */
    private ManageProjectPanel projectPanel;
    /**
     * Shared by the delegate job panel, the analyzer (which receives its monitor in startNow) and
     * cancelNow, which requests cancel on that same monitor.
     */
    private ToolProgressBar progressBar;
    /**
     * Cached from the desktop at construction, so getTaskManager returns the same instance for the
     * panel's lifetime.
     */
    private TaskManager taskManager;

    private JButton startButton;
    private JButton newButton;
    private JButton clearButton;
    private JButton clearAllButton;
    private JLabel volumeCountLabel;
    private JLabel objectCountLabel;
    private JLabel radiusLabel;
    private JLabel colorLabel;
    private ONumericTextField radiusField;
    private JRadioButton drawLineOfSightRadio;
    private JRadioButton selectImportRadio;
    private JComboBox<ItemHolder> input1ComboBox;
    private JComboBox<ItemHolder> input2ComboBox;
    private JCheckBox highlightObstructionsBox;
    private JCheckBox displayInformationBox;
    private JCheckBox applyFresnelBox;
    private OColorButton colorButton;
    /**
     * Its content is swapped by updateButtonsPanel: a row of action buttons in draw mode, the two
     * input combo boxes in select mode, and nothing when no project is open.
     */
    private JPanel buttonsPanel;
    /**
     * True only while updateOptionsFromDataType copies project values into the controls. The
     * action, item, focus and color handlers return early while it is set, so events raised by
     * those programmatic changes are not written back into the project or saved.
     */
    private boolean updatingUi;

    /**
     * Constructor.
     *
     * @param telcoExtension Telco extension
     */
    public ControlPanel(TelcoExtension telcoExtension) {
        // Must be assigned first, since getDesktop, used on the next lines, goes through
        // telcoExtension.
        this.telcoExtension = telcoExtension;

        telcoManager = new TelcoManager(getDesktop().getMeasureManager(), this);
        analyzer = new AnalyzeTelcoOperations(this);
        taskManager = getDesktop().getTaskManager();

        // The project panel receives this object as its IManageProject, so its menu actions end up
        // in newMenuAction, deleteMenuAction, closeMenuAction and openProject.
        projectPanel = new ManageProjectPanel(getDesktop(), this, "ext_telco",
                null, null);

        // The range of interest object is labelled with TELCO_LABEL and wrapped in the component
        // returned by getRangeOfInterestComponent.
        RangeOfInterestObject rangeOfInterestObject = new RangeOfInterestObject(
                ControlPanel.TELCO_LABEL);
        rangeOfInterestComponent = new RangeOfInterestComponent(rangeOfInterestObject, null);

        // Both combo boxes report to itemStateChanged. They stay empty and disabled until
        // select-and-import mode is active and setInputComboBoxes fills them.
        input1ComboBox = OrbitComponents.createComboBox();
        Components.setPreferredWidth(input1ComboBox, 160);
        input1ComboBox.addItemListener(this);
        input2ComboBox = OrbitComponents.createComboBox();
        Components.setPreferredWidth(input2ComboBox, 160);
        input2ComboBox.addItemListener(this);
        startButton = OrbitComponents.createButton(
                Settings.getLanguage("telco.control.button.start", "Start"));
        startButton.addActionListener(this);
        newButton = OrbitComponents.createButton(
                Settings.getLanguage("telco.control.button.new", "New"));
        newButton.addActionListener(this);
        clearButton = OrbitComponents.createButton(
                Settings.getLanguage("telco.control.button.clear", "Clear"));
        clearButton.addActionListener(this);
        clearAllButton = OrbitComponents.createButton(
                Settings.getLanguage("telco.control.button.clear_all", "Clear All"));
        clearAllButton.addActionListener(this);
        volumeCountLabel = OrbitComponents.createLabel("");
        objectCountLabel = OrbitComponents.createLabel("");
        radiusLabel = OrbitComponents.createLabel(
                Settings.getLanguage("telco.control.label.radius", "Radius") + " : ");
        colorLabel = OrbitComponents.createLabel(
                Settings.getLanguage("telco.control.label.color", "Color") + " : ");
        // The radius is committed only when Enter is released in the field (keyReleased) or when
        // the field loses focus (focusLost), not on every keystroke.
        radiusField = OrbitComponents.createNumericTextField(0.5, 6, 6);
        radiusField.addKeyListener(this);
        radiusField.addFocusListener(this);
        // The color button reports edits to colorChanged; it starts with TelcoManager.COLOR until
        // a project or the empty state sets its color.
        colorButton = new OColorButton(this, TelcoManager.COLOR);
        colorButton.getComponent().setPreferredSize(new Dimension(30, 20));
        progressBar = new ToolProgressBar();

        drawLineOfSightRadio = OrbitComponents.createRadioButton(
                Settings.getLanguage("telco.control.radiobutton.draw_line_of_sight",
                        "Draw Line of Sight"));
        drawLineOfSightRadio.addActionListener(this);
        selectImportRadio = OrbitComponents.createRadioButton(
                Settings.getLanguage("telco.control.radiobutton.select", "Select & Import"));
        selectImportRadio.addActionListener(this);
        // The group makes the two input modes mutually exclusive. Their action events switch the
        // project input between 0 for drawing and 1 for select-and-import.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(drawLineOfSightRadio);
        buttonGroup.add(selectImportRadio);

        highlightObstructionsBox = OrbitComponents.createCheckBox(
                Settings.getLanguage("telco.control.checkbox.highlight_obstructions",
                        "Highlight Obstructions"));
        highlightObstructionsBox.addActionListener(this);
        displayInformationBox = OrbitComponents.createCheckBox(Settings.getLanguage(
                "telco.control.checkbox.display_information", "Display Information"));
        displayInformationBox.addActionListener(this);
        applyFresnelBox = OrbitComponents.createCheckBox(
                Settings.getLanguage("telco.control.checkbox.apply_fresnel", "Apply Fresnel Calculation"));
        applyFresnelBox.addActionListener(this);

        // Left empty here; updateButtonsPanel fills it according to the selected mode.
        buttonsPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));

        // The two-column table pairs each radio with its count label: the highlight volume count
        // beside draw mode and the two object counts beside select mode.
        JPanel sourcePanel = OrbitComponents
                .createPanel(new TableLayout(2, new Insets(0, 0, 0, 0), 10, 0));
        sourcePanel.add(drawLineOfSightRadio);
        sourcePanel.add(volumeCountLabel);
        sourcePanel.add(selectImportRadio);
        sourcePanel.add(objectCountLabel);

        // The input section stacks the mode table above the swappable buttons panel.
        JPanel inputSideBar = OrbitLookAndFeel.createSideBarPanel();
        inputSideBar.setLayout(new VerticalLayout(0, 0.5f));
        inputSideBar.add(sourcePanel, VerticalLayout.place(0, true, true));
        inputSideBar.add(buttonsPanel, VerticalLayout.place(5, true, true));

        JPanel optionsTable = OrbitComponents.createPanel(new TableLayout(1, 1));
        optionsTable.add(highlightObstructionsBox);
        optionsTable.add(displayInformationBox);
        optionsTable.add(applyFresnelBox);

        JPanel radiusPanel = OrbitComponents.createPanel(new TableLayout(2, 1));
        radiusPanel.add(radiusLabel);
        radiusPanel.add(radiusField);
        radiusPanel.add(colorLabel);
        radiusPanel.add(colorButton.getComponent());

        JPanel optionsSideBar = OrbitLookAndFeel.createSideBarPanel();
        optionsSideBar.setLayout(new VerticalLayout(0, 0.5f));
        optionsSideBar.add(optionsTable, VerticalLayout.place(0, true, true));
        optionsSideBar.add(radiusPanel, VerticalLayout.place(5, true, true));

        // The task manager builds the process section around this listener and progressBar. Its
        // start and cancel controls lead to startNow and cancelNow.
        JPanel delegateJobPanel = getTaskManager().getDelegateJobPanel(this, progressBar, true, null,
                null, true, false);

        // The main panel stacks four sections in order: project header, input, options and
        // process.
        mainPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.5f));
        mainPanel.add(projectPanel.getComponent(), VerticalLayout.place(0, true));
        mainPanel.add(ManageProjectUtils.getPanelInput(inputSideBar), VerticalLayout.place(2, true));
        mainPanel.add(ManageProjectUtils.getPanelOptions(optionsSideBar), VerticalLayout.place(2, true));
        mainPanel.add(ManageProjectUtils.getPanelProcess(delegateJobPanel), VerticalLayout.place(2, true));

        // With dataType still null, this leaves every control disabled, selects draw mode and
        // shows empty counts.
        refreshAll();
        // Registered last, so dataset list changes reach changedItems only after every widget
        // exists.
        getDesktop().getDataSetList().addListener(this);
    }

    /**
     * Get extension directory.
     *
     * @return Extension directory
     */
    public final File getExtensionDirectory() {
        return telcoExtension.getExtensionDirectory();
    }

    /**
     * Get range of interest component.
     *
     * @return Range of interest component.
     */
    public final RangeOfInterestComponent getRangeOfInterestComponent() {
        return rangeOfInterestComponent;
    }

    /**
     * Root panel that the extension embeds in its sidebar.
     */
    public final JComponent getComponent() {
        return mainPanel;
    }

    /**
     * Get Telco extension.
     *
     * @return Telco extension
     */
    public final TelcoExtension getExtension() {
        return telcoExtension;
    }

    /**
     * Get Orbit application.
     *
     * @return Orbit application
     */
    public final Application getApplication() {
        return getExtension().getApplication();
    }

    /**
     * Get Orbit client.
     *
     * @return Orbit client
     */
    public final I_OrbitClient getOrbitClient() {
        return getApplication().getOrbitClient();
    }

    /**
     * Get Orbit desktop.
     *
     * @return Orbit desktop
     */
    public final UIFDesktop getDesktop() {
        // Resolved on every call through the extension, as are the dataset list and viewport
        // getters below.
        return getExtension().getDesktop();
    }

    /**
     * Get datasetlist.
     *
     * @return datasetlist
     */
    public final DataSetList getDataSetList() {
        return getDesktop().getDataSetList();
    }

    /**
     * Get 2D viewport.
     *
     * @return 2D viewport
     */
    public final I_ViewportComponent getViewportComponent2D() {
        return getDesktop().getViewportComponent2D();
    }

    /**
     * Get 3D viewport.
     *
     * @return 3D viewport
     */
    public final ViewerComponent getViewerComponent3D() {
        return getDesktop().getViewerComponent3D();
    }

    /**
     * Get task manager.
     *
     * @return Task manager
     */
    public final TaskManager getTaskManager() {
        return taskManager;
    }

    /**
     * Get telco manager.
     *
     * @return manager
     */
    public final TelcoManager getTelcoManager() {
        return telcoManager;
    }

    /**
     * Get telco datatype
     *
     * @return Telco datatype
     */
    public final TelcoDataType getDataType() {
        // May be null; callers must check before use.
        return dataType;
    }

    /**
     * Employ the telco manager to refresh the highlight volumes.
     */
    public final void displayHighlightVolumesWhenChangeViewerToGL() {
        // The redraw is done by the telco manager alone; dataType is not consulted here.
        telcoManager.refreshHighlightVolumes(false);
    }

    /**
     * Is open file oto.
     *
     * @param file File oto
     * @return {@code true} is open
     */
    public final boolean isOpen(File file) {
        // Without a project no file counts as open; otherwise the comparison is left to the data
        // type. It gives the same answer as isProjectFileOpen.
        if (dataType == null) {
            return false;
        }
        return dataType.sameOtoFile(file);
    }

    /**
     * Reset dataType.
     */
    private void resetDataType() {
        // The old project is closed first, so there is at most one open project. The fresh object
        // is then stored in dataType; callers open a project on it and clear it again if opening
        // fails.
        clearTelcoDataType();
        dataType = new TelcoDataType(this);
    }

    /**
     * Clear telco data type.
     */
    public final void clearTelcoDataType() {
        // Closing the project and re-rendering both viewports removes its drawings from the views.
        // The field is nulled even when it was already null, so repeated calls do no harm.
        if (dataType != null) {
            dataType.closeProject();
            getViewportComponent2D().render();
            getViewerComponent3D().render();
        }
        dataType = null;
    }

    /**
     * Create or open project.
     *
     * @param pointCloudDataSet Point cloud dataset
     */
    public final void setPointCloudDataSet(I_DataSet pointCloudDataSet) {
        try {
            // While analysis or processing runs, a dataset change is ignored and the open project
            // stays as it is.
            if (isBusy()) {
                return;
            }
            // A null dataset means nothing is selected; it closes the current project and
            // refreshes the panel to the empty state.
            if (pointCloudDataSet == null) {
                resetProject();
                return;
            }
            TelcoDataType dataType = getDataType();
            String name;
            // Reselecting the dataset of the open project is a no-op. For example, with a project
            // on "scan1", selecting "scan1" again returns here. A different name, or a project
            // with no dataset name, goes on to replace the project.
            if (dataType != null && (name = dataType.getPointCloudDataSetName()) != null && name.equals(
                    pointCloudDataSet.getDataSetName())) {
                return;
            }
            resetDataType();
            // Re-read after resetDataType, because the local variable still points at the closed
            // object.
            dataType = getDataType();

            boolean open = dataType.openProject(pointCloudDataSet, true);
            // A failed open leaves no half-open project: the new data type is cleared and the
            // panel shows the empty state.
            if (!open) {
                clearTelcoDataType();
                refreshAll();
                return;
            }
            // Only a successful open adds the project to the recent list before the full refresh.
            addRecentProject(dataType.getRecentFileName());
            refreshAll();
        } catch (Exception ex) {
            Message.printError(ControlPanel.class.getSimpleName(), ex,
                    "Error while set point cloud dataset");
        }
    }

    /**
     * Open telco datatype with the passed oto-file.
     *
     * @param otoFile Oto-file
     */
    public final void openTelcoDataType(File otoFile) {
        // A missing or absent oto-file shows an error dialog and leaves the current project
        // untouched.
        if (otoFile == null || !otoFile.exists()) {
            ManageProjectUtils.showErrorNoProjectFile(TELCO_DIALOG_TITLE);
            return;
        }
        Message.print(ControlPanel.class.getSimpleName(),
                "Open telco datatype with oto-file '" + otoFile.getPath() + "'");

        // The current project is closed before the file is read, so a failed open ends with no
        // project open.
        resetDataType();
        // The source dataset name stored with the oto-file is needed both to open the project and
        // afterwards to select that dataset in the dataset list.
        String sourceFileName = TelcoDataType.getSourceFile(otoFile);
        TelcoDataType dataType = getDataType();
        boolean open = dataType.openProject(otoFile, sourceFileName);
        if (!open) {
            clearTelcoDataType();
            refreshAll();
            return;
        }
        ManageProjectUtils.selectDataSetInDatasetList(getDesktop().getDataSetList(), sourceFileName);
        addRecentProject(dataType.getRecentFileName());
        refreshAll();
    }

    /**
     * Is analyzing or processing.
     *
     * @return {@code true} if analyzing or processing
     */
    private boolean isBusy() {
        // True while the analyzer is running or while the task manager reports processing for this
        // listener. The refresh steps use it to lock the controls during work.
        if (analyzer.isAnalyzing()) {
            return true;
        }
        if (getTaskManager().isProcessing(this)) {
            return true;
        }
        return false;
    }

    /**
     * Fill input combo box with point model datasets.
     *
     * @param inputComboBox Input combo box
     * @param dataSetList   Dataset list
     * @param input         Input number
     */
    private static void fillInputComboBox(JComboBox<ItemHolder> inputComboBox, DataSetList dataSetList,
                                          int input) {
        // Each call builds a new model. The first entry is a placeholder holder with a null
        // object, which itemStateChanged ignores. Then one entry is added for each dataset that
        // passes the checks below, labelled with the last path part of its name.
        try {
            DefaultComboBoxModel<ItemHolder> model = new DefaultComboBoxModel<>();
            model.addElement(new ItemHolder(null, Settings.getLanguage("telco.control.input.combobox.choose",
                    "- Choose input -")));
            for (int i = 0; i < dataSetList.size(); i++) {
                DataSetItem item = dataSetList.get(i);
                I_DataSet dataSet = item.getDataSet();
                int res = ResourceDataType.determineType(dataSet);
                // 10: model dataset
                if (res != ResourceDataType.TYPE_POINT) {
                    continue;
                }
                // Only the first model's definition decides whether a dataset is listed; datasets
                // without models or without a definition are skipped.
                Model[] models = dataSet.getModels();
                if (models == null || models.length <= 0) {
                    continue;
                }
                Model model0 = models[0];
                ModelDefinition definitionModel = model0.getDefinition();
                if (definitionModel == null) {
                    continue;
                }
                // 1: point objects
                if (definitionModel.getSpatialObjectType() != 1) {
                    continue;
                }
                // The label is the last path part of the dataset name, so a dataset named
                // "/data/poles" shows as "poles".
                File file = new File(dataSet.getDataSetName());
                model.addElement(new ItemHolder(dataSet, file.getName()));
            }
            // The model is installed only after the loop; when an exception interrupts the loop,
            // the combo box keeps its previous model.
            inputComboBox.setModel(model);
        } catch (Exception ex) {
            Message.printError(ControlPanel.class.getSimpleName(), ex, "Error while fill input combobox.");
        }
    }

    /**
     * Set input options.
     */
    public final void setInputOptions() {
        // Busy state disables the mode radios and the four action buttons without touching the
        // count labels.
        if (isBusy()) {
            drawLineOfSightRadio.setEnabled(false);
            selectImportRadio.setEnabled(false);
            startButton.setEnabled(false);
            newButton.setEnabled(false);
            clearButton.setEnabled(false);
            clearAllButton.setEnabled(false);
            return;
        }
        // With no project, the same controls are disabled and both count labels are blanked.
        if (dataType == null) {
            drawLineOfSightRadio.setEnabled(false);
            selectImportRadio.setEnabled(false);
            startButton.setEnabled(false);
            newButton.setEnabled(false);
            clearButton.setEnabled(false);
            clearAllButton.setEnabled(false);
            volumeCountLabel.setText("");
            objectCountLabel.setText("");
            return;
        }
        drawLineOfSightRadio.setEnabled(true);
        selectImportRadio.setEnabled(true);
        volumeCountLabel.setText("");
        objectCountLabel.setText("");
        // All four buttons are reset to disabled first, so only the branch for the selected mode
        // turns any of them back on.
        startButton.setEnabled(false);
        newButton.setEnabled(false);
        clearButton.setEnabled(false);
        clearAllButton.setEnabled(false);
        // In draw mode Start is always available. New and Clear need a current highlight volume,
        // and Clear All needs at least one volume. The count shown is the number of highlight
        // volumes.
        if (drawLineOfSightRadio.isSelected()) {
            volumeCountLabel.setText("" + dataType.getSizeHighlightVolumes());
            startButton.setEnabled(true);
            boolean hasHighlightVolume = dataType.hasHighlightVolume();
            newButton.setEnabled(hasHighlightVolume);
            clearButton.setEnabled(hasHighlightVolume);
            boolean hasHighlightVolumes = dataType.hasHighlightVolumes();
            clearAllButton.setEnabled(hasHighlightVolumes);
        } else if (selectImportRadio.isSelected()) {
            objectCountLabel
                    .setText(dataType.getNumberOfObjectsInput1() + "/" + dataType.getNumberOfObjectsInput2());
        }
    }

    /**
     * Set input comboboxes.
     */
    public final void setInputComboBoxes() {
        // While busy, the combo boxes are disabled but keep their models, so the chosen inputs
        // stay visible.
        if (isBusy()) {
            input1ComboBox.setEnabled(false);
            input2ComboBox.setEnabled(false);
            return;
        }
        if (dataType == null) {
            input1ComboBox.setModel(new DefaultComboBoxModel<>());
            input1ComboBox.setEnabled(false);
            input2ComboBox.setModel(new DefaultComboBoxModel<>());
            input2ComboBox.setEnabled(false);
            return;
        }
        // In select mode both combo boxes are rebuilt from the dataset list on every call, which
        // also happens on each dataset list change. After a rebuild the placeholder is selected,
        // because DefaultComboBoxModel selects the first element added. Its null object makes
        // itemStateChanged import nothing.
        if (selectImportRadio.isSelected()) {
            fillInputComboBox(input1ComboBox, getDesktop().getDataSetList(), 1);
            input1ComboBox.setEnabled(true);
            fillInputComboBox(input2ComboBox, getDesktop().getDataSetList(), 1);
            input2ComboBox.setEnabled(true);
        } else {
            // In draw mode, or with no project, both combo boxes are emptied and disabled.
            input1ComboBox.setModel(new DefaultComboBoxModel<>());
            input1ComboBox.setEnabled(false);
            input2ComboBox.setModel(new DefaultComboBoxModel<>());
            input2ComboBox.setEnabled(false);
        }
    }

    /**
     * Update buttons panel.
     */
    private void updateButtonsPanel() {
        // All content is removed before the chosen layout is added, so switching modes never
        // leaves both layouts shown. The buttons and combo boxes are reused, not recreated.
        buttonsPanel.removeAll();
        if (dataType != null) {
            if (drawLineOfSightRadio.isSelected()) {
                JPanel panel = OrbitComponents.createPanel(new HorizontalLayout());
                panel.add(startButton, HorizontalLayout.place(0));
                panel.add(newButton, HorizontalLayout.place(3));
                panel.add(clearButton, HorizontalLayout.place(3));
                panel.add(clearAllButton, HorizontalLayout.place(3));
                buttonsPanel.add(panel);
            } else if (selectImportRadio.isSelected()) {
                JPanel panel = OrbitComponents.createPanel(new TableLayout(1, 1));
                panel.add(input1ComboBox);
                panel.add(input2ComboBox);
                buttonsPanel.add(panel);
            }
        }
        // Revalidate and repaint are needed because the children change after the panel is already
        // displayed.
        buttonsPanel.revalidate();
        buttonsPanel.repaint();
    }

    @Override
    public final void refresh() {
        setInputOptions();
        enabledComponents();
    }

    @Override
    public final void saveHighlightVolumes(ArrayList<HighlightVolume> highlightVolumes) {
        if (dataType != null) {
            dataType.saveHighlightVolumes(highlightVolumes);
        }
    }

    /**
     * Refresh all panel.
     */
    private void refreshAll() {
        // Option values are loaded first because every later step reads the radio selection. The
        // combo boxes are filled before updateButtonsPanel places them. The project name and open
        // list come last.
        updateOptionsFromDataType();
        enabledComponents();
        setInputOptions();
        setInputComboBoxes();
        updateButtonsPanel();
        enabledMenuItems();
        updateProjectName();
        projectPanel.updateOpenListManager();
    }

    /**
     * Update Project name in text field.
     */
    private void updateProjectName() {
        // A null name clears the project text field when no project is open.
        TelcoDataType dataType = getDataType();
        if (dataType == null) {
            projectPanel.setTextFieldNameProject(null);
            return;
        }
        projectPanel.setTextFieldNameProject(dataType.getNameProject());
    }

    /**
     * Select point cloud dataset in combobox panel when there isn't datatype. Select point cloud dataset when
     * opening the sidebar of extension the first time.
     */
    public final void selectDataSetInComboBoxWhenOpeningSidebarFirstTime() {
        // Acts only when no project is open, so an open project's dataset is never replaced by
        // this automatic selection.
        if (dataType != null) {
            return;
        }
        projectPanel.selectDataSetInComboBoxWhenOpeningSidebarFirstTime();
    }

    /**
     * Enable or disable menu items.
     */
    public final void enabledMenuItems() {
        // Hands the busy state to the project panel for its own menu item enabling.
        projectPanel.enabledMenuItems(isBusy());
    }

    /**
     * Update options panel.
     */
    private void updateOptionsFromDataType() {
        // While busy nothing is copied, so the controls keep their current values.
        if (isBusy()) {
            return;
        }
        // The flag is set before any control changes and cleared after, so the handlers skip
        // events from these programmatic updates.
        updatingUi = true;
        TelcoDataType dataType = getDataType();
        // Defaults shown with no project: draw mode, all checkboxes off, an empty radius and a
        // yellow color.
        if (dataType == null) {
            drawLineOfSightRadio.setSelected(true);
            selectImportRadio.setSelected(false);
            highlightObstructionsBox.setSelected(false);
            displayInformationBox.setSelected(false);
            applyFresnelBox.setSelected(false);
            radiusField.setText("");
            colorButton.setColor(Color.YELLOW);
            ManageProjectUtils.clearProgressMonitor(progressBar);
        } else {
            // The select radio is set to the negation of the draw radio, so exactly one mode is
            // selected, matching the project's stored input.
            drawLineOfSightRadio.setSelected(dataType.isInputDraw());
            selectImportRadio.setSelected(!dataType.isInputDraw());
            highlightObstructionsBox.setSelected(dataType.isHighlightObstructions());
            displayInformationBox.setSelected(dataType.isDisplayInformation());
            applyFresnelBox.setSelected(dataType.isApplyFresnelCalculation());
            radiusField.setText("" + dataType.getRadius());
            colorButton.setColor(dataType.getColor());
            ManageProjectUtils.clearProgressMonitor(progressBar);
        }
        updatingUi = false;
    }

    /**
     * Enable or disable the option's panel components.
     */
    public final void enabledComponents() {
        // While busy, every option control is disabled and the task manager's components receive
        // true.
        if (isBusy()) {
            highlightObstructionsBox.setEnabled(false);
            displayInformationBox.setEnabled(false);
            applyFresnelBox.setEnabled(false);
            radiusLabel.setEnabled(false);
            radiusField.setEnabled(false);
            colorLabel.setEnabled(false);
            colorButton.enabled(false);
            getTaskManager().enabledComponents(this, true);
            return;
        }
        TelcoDataType dataType = getDataType();
        // With no project, the option controls are disabled and the task manager's components
        // receive false.
        if (dataType == null) {
            highlightObstructionsBox.setEnabled(false);
            displayInformationBox.setEnabled(false);
            applyFresnelBox.setEnabled(false);
            radiusLabel.setEnabled(false);
            radiusField.setEnabled(false);
            colorLabel.setEnabled(false);
            colorButton.enabled(false);
            getTaskManager().enabledComponents(this, false);
            return;
        }
        highlightObstructionsBox.setEnabled(true);
        displayInformationBox.setEnabled(true);
        // The Fresnel checkbox is set disabled here as well, so with this method it is disabled in
        // every state.
        applyFresnelBox.setEnabled(false);
        radiusLabel.setEnabled(true);
        radiusField.setEnabled(true);
        colorLabel.setEnabled(true);
        colorButton.enabled(true);
        // In draw mode the task manager receives false. In select mode it receives true only when
        // both inputs have been imported; with one input or none, false.
        if (drawLineOfSightRadio.isSelected()) {
            getTaskManager().enabledComponents(this, false);
        } else {
            boolean hasInput1 = dataType.hasInput1();
            boolean hasInput2 = dataType.hasInput2();
            boolean hasInput = hasInput1 && hasInput2;
            getTaskManager().enabledComponents(this, hasInput);
        }
    }

    /**
     * Reset project.
     */
    private void resetProject() throws Exception {
        // Shared by closeMenuAction and by setPointCloudDataSet when the dataset is null.
        clearTelcoDataType();
        refreshAll();
    }

    /**
     * Finished analyzing.
     */
    public final void finishedAnalyzing() {
        // Each outcome first updates the progress bar, then asks the task manager to cancel the
        // process registered for this listener. The three methods differ only in the progress bar
        // call.
        ManageProjectUtils.finishedAnalyzing(progressBar);
        getTaskManager().cancelProcess(this);
    }

    /**
     * Failed analyzing.
     */
    public final void failedAnalyzing() {
        ManageProjectUtils.failedAnalyzing(progressBar);
        getTaskManager().cancelProcess(this);
    }

    /**
     * Cancelled analyzing.
     */
    public final void cancelledAnalyzing() {
        ManageProjectUtils.cancelledAnalyzing(progressBar);
        getTaskManager().cancelProcess(this);
    }

    @Override
    public final void actionPerformed(ActionEvent evt) {
        // Events raised while updateOptionsFromDataType sets the controls are ignored.
        if (updatingUi) {
            return;
        }
        // Each action needs an open project; without one the event is dropped.
        if (startButton == evt.getSource()) {
            if (dataType != null) {
                dataType.toStartMeasure();
            }
        } else if (newButton == evt.getSource()) {
            if (dataType != null) {
                dataType.startNewHighlightVolume();
            }
        } else if (clearButton == evt.getSource()) {
            if (dataType != null) {
                dataType.clearSelectedHighlightVolume();
            }
        } else if (clearAllButton == evt.getSource()) {
            if (dataType != null) {
                dataType.clearHighlightVolumes(true);
            }
        } else if (highlightObstructionsBox == evt.getSource()) {
            if (dataType != null) {
                dataType.setHighlightObstructions(highlightObstructionsBox.isSelected());
            }
        } else if (displayInformationBox == evt.getSource()) {
            if (dataType != null) {
                dataType.setDisplayInformation(displayInformationBox.isSelected());
            }
        } else if (applyFresnelBox == evt.getSource()) {
            if (dataType != null) {
                dataType.setApplyFresnelCalculation(applyFresnelBox.isSelected());
            }
        } else if (drawLineOfSightRadio == evt.getSource()) {
            // Switching mode stores the input kind (0 draw, 1 select), saves the project and
            // reloads its highlight volumes. Then it reruns the enabling, combo box and layout
            // steps in that order. The radio is already selected when the action fires, so those
            // steps see the new mode.
            if (dataType != null) {
                dataType.setInput(0);
                dataType.saveProjectFile(false);
                dataType.setHighlightVolumes();
                enabledComponents();
                ManageProjectUtils.clearProgressMonitor(progressBar);
                setInputOptions();
                setInputComboBoxes();
                updateButtonsPanel();
            }
        } else if (selectImportRadio == evt.getSource()) {
            if (dataType != null) {
                dataType.setInput(1);
                dataType.saveProjectFile(false);
                dataType.setHighlightVolumes();
                enabledComponents();
                ManageProjectUtils.clearProgressMonitor(progressBar);
                setInputOptions();
                setInputComboBoxes();
                updateButtonsPanel();
            }
        }
    }

    /**
     * Add project to recent manager.
     *
     * @param projectRecentName Project recent name
     */
    private void addRecentProject(String projectRecentName) {
        // The name comes from the data type's getRecentFileName on each successful open or new
        // project.
        projectPanel.addProjectToRecentManager(projectRecentName);
    }

    /**
     * Get the current project file of manager.
     * <p>
     * from (IManageProject).
     * </p>
     *
     * @return File oto
     */
    @Override
    public final File getProjectFile() {
        // Null without a project; the project panel treats that as nothing to act on.
        if (dataType == null) {
            return null;
        }
        return dataType.getProjectFile();
    }

    /**
     * Check the passed project-file.
     * <p>
     * from (IManageProject).
     * </p>
     *
     * @param projectFilename Project-file name
     * @return Project file
     */
    @Override
    public final File checkProjectFile(String projectFilename) {
        // Resolution of a project name to its oto-file is left to a static helper of the data
        // type.
        return TelcoDataType.getPathOtoFile(projectFilename);
    }

    /**
     * Get the projects for the passed source data set.
     * <p>
     * from (IManageProject).
     * </p>
     *
     * @param sourceDataSet Source data set name
     * @return Project files
     */
    @Override
    public final ArrayList<OpenProject> getProjectFiles(String sourceDataSet) {
        // Lists the oto projects stored for the named source dataset through a static helper, so
        // no project needs to be open.
        return TelcoDataType.getOtoFiles(sourceDataSet);
    }

    /**
     * Find out if there is any project.
     * <p>
     * from (IManageProject).
     * </p>
     *
     * @return {@code true} if there is a project open
     */
    @Override
    public final boolean hasProject() {
        // True exactly when dataType is non-null.
        if (getDataType() == null) {
            return false;
        }
        return true;
    }

    /**
     * Check if the passed project-file is open.
     * <p>
     * from (IManageProject).
     * </p>
     *
     * @param file Project-file
     * @return {@code true} if the project-file is open
     */
    @Override
    public final boolean isProjectFileOpen(File file) {
        // Same rule as isOpen: false without a project, otherwise the data type compares the file.
        TelcoDataType tmp = getDataType();
        if (tmp != null) {
            return tmp.sameOtoFile(file);
        }
        return false;
    }

    /**
     * Process new project event.
     * <p>
     * from (IManageProject).
     * </p>
     */
    @Override
    public final void newMenuAction() {
        try {
            // With no project, a new project is created on the dataset selected in the project
            // panel. Nothing happens when no dataset is selected.
            if (dataType == null) {
                I_DataSet pointCloudDataSet = projectPanel.getSelectedDataSet();
                if (pointCloudDataSet == null) {
                    return;
                }
                resetDataType();
                boolean open = dataType.openProject(pointCloudDataSet, false);
                if (!open) {
                    clearTelcoDataType();
                } else {
                    addRecentProject(dataType.getRecentFileName());
                }
                refreshAll();
                return;
            }
            // With a project open, a new project is created on the same dataset. When that project
            // has no dataset, nothing changes.
            I_DataSet pointCloudDataSet = dataType.getPointCloudDataSet();
            if (pointCloudDataSet == null) {
                return;
            }
            // Captured before resetDataType, which closes the current object and replaces the
            // field.
            File projectFile = dataType.getOTOFile();
            resetDataType();
            boolean open = dataType.openProject(pointCloudDataSet, false);
            if (!open) {
                clearTelcoDataType();
            } else {
                // The new project receives the previous oto-file through copyProjectFile before it
                // is added to the recent list.
                dataType.copyProjectFile(projectFile);
                addRecentProject(dataType.getRecentFileName());
            }
            refreshAll();
        } catch (Exception ex) {
            Message.printError(ControlPanel.class.getSimpleName(), ex, "Error while create new project");
        }
    }

    /**
     * Process delete project event.
     * <p>
     * from (IManageProject).
     * </p>
     */
    @Override
    public final void deleteMenuAction() {
        try {
            if (dataType == null) {
                return;
            }
            // Acts only after the user confirms. The directory and recent name are read first
            // because clearTelcoDataType nulls dataType. The project is closed before its
            // directory is deleted.
            if (ManageProjectUtils.showQuestionDeleteProject(mainPanel, TELCO_DIALOG_TITLE)) {
                File projectDirectory = dataType.getProjectDirectory();
                String projectRecentFilename = dataType.getRecentFileName();
                projectPanel.removeProjectFromRecentManager(projectRecentFilename);
                clearTelcoDataType();
                DetectionUtils.deleteProjectDirectory(projectDirectory);
                refreshAll();
            }
        } catch (Exception ex) {
            Message.printError(ControlPanel.class.getSimpleName(), ex, "Error while delete project");
        }
    }

    /**
     * Process close project event.
     * <p>
     * from (IManageProject).
     * </p>
     */
    @Override
    public final void closeMenuAction() {
        try {
            // Closing clears the project and refreshes the panel to the empty state; errors are
            // only logged.
            resetProject();
        } catch (Exception ex) {
            Message.printError(ControlPanel.class.getSimpleName(), ex, "Error while close project");
        }
    }

    /**
     * Process opening project event comes from the list of recent projects.
     * <p>
     * from (IManageProject).
     * </p>
     *
     * @param file Oto-file
     */
    @Override
    public final void openProject(File file) {
        // Recent-list opens use the same path as opening an oto-file directly, including the error
        // dialog for a missing file.
        openTelcoDataType(file);
    }

    /**
     * Process opening project event comes from the dataset-list.
     * <p>
     * from (IManageProject).
     * </p>
     *
     * @param dataSet Point cloud dataset
     */
    @Override
    public final void openProjectWithDataSet(I_DataSet dataSet) {
        // Opens from the dataset list go through setPointCloudDataSet, so its busy and
        // same-dataset checks apply.
        setPointCloudDataSet(dataSet);
    }

    /**
     * Get the name of selected point cloud dataset.
     * <p>
     * from (IManageProject).
     * </p>
     *
     * @return Name of point cloud dataset
     */
    @Override
    public final String getSelectedDataSetName() {
        // Null when no project is open.
        TelcoDataType dataType = getDataType();
        if (dataType == null) {
            return null;
        }
        return dataType.getPointCloudDataSetName();
    }

    /**
     * Get the label of manager.
     * <p>
     * from (IManageProject).
     * </p>
     *
     * @return Label of project
     */
    @Override
    public final String getLabelProject() {
        TelcoDataType dataType = getDataType();
        if (dataType == null) {
            return null;
        }
        // The label is read from the project file by ManageProjectUtils; null without a project.
        return ManageProjectUtils.getLabelProject(dataType.getProjectFile());
    }

    /**
     * Write label of manager.
     * <p>
     * from (IManageProject).
     * </p>
     *
     * @param label Label of project
     */
    @Override
    public final void writeLabelProject(String label) {
        TelcoDataType dataType = getDataType();
        if (dataType == null) {
            return;
        }
        // Writes the label into the current project file with a fixed application name; ignored
        // without a project.
        ManageProjectUtils.writeLabelProject(dataType.getProjectFile(), label, "Orbit Telco Operations");
    }

    /**
     * Get the black list of the dataset.
     * <p>
     * from (IManageProject).
     * </p>
     *
     * @return {@code null}, there is no black list
     */
    @Override
    public final ArrayList<String> getBlackListDataSets() {
        return null;
    }

    /**
     * To delegate to a delegate job.
     * <p>
     * from (IDelegateJobListener).
     * </p>
     *
     * @return {@code true} if there is a datatype
     */
    @Override
    public final boolean delegateTo() {
        // Returns true when a project is open and false otherwise; the log line is printed in both
        // cases.
        Message.print(ControlPanel.class.getSimpleName(), "Save Telco Operations");
        TelcoDataType dataType = getDataType();
        if (dataType != null) {
            dataType.getExtensionDirectory().getName();
            dataType.getOTOFile().getPath();
            dataType.getPointCloudDataSetName();
            return true;
        }
        return false;
    }

    /**
     * To start a job.
     * <p>
     * from (IDelegateJobListener).
     * </p>
     *
     * @return {@code true} if analyzing was started
     */
    @Override
    public final boolean startNow() {
        // With a project open, the progress bar is cleared, the analyzer is bound to the current
        // project and the progress monitor, and then started. Without a project, false is returned
        // and nothing starts.
        Message.print(ControlPanel.class.getSimpleName(), "Start Telco Operations");
        TelcoDataType dataType = getDataType();
        if (dataType != null) {
            ManageProjectUtils.clearProgressMonitor(progressBar);
            analyzer.setParameters(dataType, progressBar.getMonitor());
            analyzer.startAnalyze();
            return true;
        }
        return false;
    }

    /**
     * To stop a job.
     * <p>
     * from (IDelegateJobListener).
     * </p>
     *
     * @return {@code false}
     */
    @Override
    public final boolean stopNow() {
        // Returns false without acting.
        return false;
    }

    /**
     * To cancel a job.
     * <p>
     * from (IDelegateJobListener).
     * </p>
     *
     * @return {@code true} if cancelling was requested
     */
    @Override
    public final boolean cancelNow() {
        // Only sets a cancel request on the shared progress monitor, and only when a project is
        // open.
        Message.print(ControlPanel.class.getSimpleName(), "Cancel Telco Operations");
        TelcoDataType dataType = getDataType();
        if (dataType != null) {
            progressBar.getMonitor().requestCancel();
            return true;
        }
        return false;
    }

    /**
     * Get boolean value delegate or start a job.
     *
     * @return {@code true}
     */
    @Override
    public final boolean canDelegateToOrStartNow() {
        // Returns true unconditionally.
        return true;
    }

    @Override
    public final void focusGained(FocusEvent focusEvent) {
    }

    @Override
    public final void focusLost(FocusEvent focusEvent) {
        // Only the radius field is handled. Losing focus writes its current number into the
        // project and saves it, unless the controls are being loaded from the project.
        if (updatingUi) {
            return;
        }
        TelcoDataType dataType;
        if (radiusField == focusEvent.getSource()) {
            dataType = getDataType();
            if (dataType != null) {
                dataType.setRadius(radiusField.getDouble());
                dataType.saveProjectFile(false);
            }
        }
    }

    @Override
    public final void itemStateChanged(ItemEvent itemEvent) {
        // Events during option loading are ignored. An empty selection, or the placeholder whose
        // holder object is null, returns without importing.
        if (updatingUi) {
            return;
        }
        if (input1ComboBox == itemEvent.getSource()) {
            TelcoDataType dataType = getDataType();
            if (dataType == null) {
                return;
            }
            Object obj = input1ComboBox.getSelectedItem();
            if (obj == null) {
                return;
            }
            ItemHolder holder = (ItemHolder) obj;
            obj = holder.getObject();
            if (obj == null) {
                return;
            }
            I_DataSet dataSet = (I_DataSet) obj;
            // The chosen dataset becomes the project's first input. The counts and the task
            // manager enabling are then recomputed, since Start depends on both inputs.
            dataType.importInput1(dataSet);
            setInputOptions();
            enabledComponents();
        } else if (input2ComboBox == itemEvent.getSource()) {
            TelcoDataType dataType = getDataType();
            if (dataType == null) {
                return;
            }
            Object obj = input2ComboBox.getSelectedItem();
            if (obj == null) {
                return;
            }
            ItemHolder holder = (ItemHolder) obj;
            obj = holder.getObject();
            if (obj == null) {
                return;
            }
            I_DataSet dataSet = (I_DataSet) obj;
            // Same as the first combo box, but imports the dataset as the second input.
            dataType.importInput2(dataSet);
            setInputOptions();
            enabledComponents();
        }
    }

    @Override
    public final void changedItem(DataSetList datasetList, int eventCode, DataSetListItem item) {
    }

    @Override
    public final void changedItems(DataSetList datasetList) {
        // Only the whole-list change is handled: it refills the input combo boxes, which happens
        // in select mode only. The other dataset list events are ignored.
        setInputComboBoxes();
    }

    @Override
    public final void changedRecordableItem(DataSetList datasetList, DataSetListItem item) {
    }

    @Override
    public final void changedPrimaryItem(DataSetList datasetList, DataSetListItem item) {
    }

    @Override
    public final void changedSelectedItem(DataSetList datasetList, DataSetListItem item) {
    }

    @Override
    public final void moved(DataSetList datasetList, DataSetListItem item) {
    }

    @Override
    public final void save(DataSetList datasetList, DataSetListItem item) {
    }

    @Override
    public final void showContextMenu(DataSetList datasetList, DataSetListItem item, Component comp, int x, int y) {
    }

    @Override
    public final void colorChanged(OColorButton colorButton, Color newColor) {
        // Only this panel's color button is handled. A null color or a missing project leaves the
        // stored color unchanged; otherwise the color is saved to the project file.
        if (updatingUi) {
            return;
        }
        TelcoDataType dataType;
        if (colorButton == this.colorButton) {
            dataType = getDataType();
            if (dataType != null) {
                if (newColor == null) {
                    return;
                }
                dataType.setColor(newColor);
                dataType.saveProjectFile(false);
            }
        }
    }

    @Override
    public final void keyPressed(KeyEvent keyEvent) {
    }

    @Override
    public final void keyReleased(KeyEvent keyEvent) {
        TelcoDataType dataType;
        // Releasing Enter in the radius field commits and saves the radius, the same as focusLost;
        // other keys and other sources are ignored.
        if (keyEvent.getSource() == radiusField && keyEvent.getKeyChar() == '\n') {
            dataType = getDataType();
            if (dataType != null) {
                dataType.setRadius(radiusField.getDouble());
                dataType.saveProjectFile(false);
            }
        }
    }

    @Override
    public final void keyTyped(KeyEvent keyEvent) {
    }
}
