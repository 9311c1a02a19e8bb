package com.torvibex.app.ext.slopes.control;

import com.torvibex.app.ext.slopes.SlopesExtension;
import com.torvibex.app.ext.slopes.analyze.AnalyzeCalculateSlopes;
import com.torvibex.app.ext.slopes.datatype.SlopesDataType;
import com.torvibex.app.framework.Application;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterestComponent;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterestObject;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.datasetlist.ResourceDataType;
import com.torvibex.orbitx.uif.task.manager.IDelegateJobListener;
import com.torvibex.orbitx.uif.task.manager.ITaskListener;
import com.torvibex.orbitx.uif.task.manager.ImportTask;
import com.torvibex.orbitx.uif.task.manager.ProcessTask;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.task.manager.TaskSeriesManager;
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
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.ONumericTextField;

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
import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

/**
 * The {@link ControlPanel} of the Orbit Slopes Extension
 * contains the following panels (top-down)
 * <ul>
 * <li>Manage Project Panel : project name and project menu</li>
 * <li>Input Panel : Segments or Rectangles selection and the input combo box</li>
 * <li>Options Panel : Slice parameters and the check box options</li>
 * <li>Process Panel : Delegate, Start and Cancel with the progress bar</li>
 * </ul>
 */
public final class ControlPanel implements //
        DataSetList.Listener, //
        IDelegateJobListener, //
        ITaskListener, //
        IManageProject, //
        ToolAction.Listener, //
        ActionListener, //
        FocusListener, //
        ItemListener {

    /**
     * These titles are resolved once, when the class is loaded, with "Slopes" as the fallback
     * text.
     */
    public static final String SLOPES_DIALOG_TITLE =
            Settings.getLanguage("slopes.dialog.title", "Slopes");
    public static final String SLOPES_LABEL =
            Settings.getLanguage("slopes.label", "Slopes");
    public static final String SLOPES_NAME =
            Settings.getLanguage("slopes.name", "Slopes");

    /* Main Extension Object */
    private SlopesExtension extension;

    /* Main Control Panel */
    private JPanel panel;

    /* Range of interest component */
    private RangeOfInterestComponent rangeOfInterestComponent;

    /* The current slopes datatype */
    private SlopesDataType dataType;

    /* Calculate slopes object */
    private AnalyzeCalculateSlopes analyzeCalculateSlopes;

    /* Manage Project Panel */
    private ManageProjectPanel manageProjectPanel;

    /* Delete Tool Action */
    private ToolAction deleteAction;

    /* Labels */
    private JLabel sliceThicknessLabel;
    private JLabel sliceLengthLabel;
    private JLabel zRangeLabel;
    private JLabel minPointsLabel;
    private JLabel sliceThicknessUnitLabel;
    private JLabel sliceLengthUnitLabel;
    private JLabel zRangeUnitLabel;
    private JLabel minPointsUnitLabel;
    private JLabel segmentsCountLabel;
    private JLabel rectanglesCountLabel;
    private JLabel segmentsIconLabel;
    private JLabel rectanglesIconLabel;

    /* Numeric Text Fields */
    private ONumericTextField sliceThicknessField;
    private ONumericTextField sliceLengthField;
    private ONumericTextField zRangeField;
    private ONumericTextField minPointsField;

    /* RadioButtons */
    private JRadioButton segmentsRadioButton;
    private JRadioButton rectanglesRadioButton;

    /* Check Boxes */
    private JCheckBox intermediateFilesCheckBox;
    private JCheckBox createCrossCheckBox;
    private JCheckBox keepSourceAttributesCheckBox;

    /* Combo Box with import dataset lists */
    private JComboBox<ItemHolder> inputComboBox;

    /* Panels holding the delete button */
    private JPanel segmentsButtonPanel;
    private JPanel rectanglesButtonPanel;

    /* Input Panel */
    private JPanel inputPanel;

    /* Progress Monitor */
    private ToolProgressBar progressBar;

    /* The current TaskManager */
    private TaskManager taskManager;

    /* true if this control panel is in an update process from the datatype */
    private boolean updating;

    /**
     * Constructor.
     */
    public ControlPanel(SlopesExtension extension) {
        this.extension = extension;
        analyzeCalculateSlopes = new AnalyzeCalculateSlopes(this);
        deleteAction = ToolActionFactory.create(//
                "",
                "slopes.control.action.delete",
                "Delete",
                "",
                "obj_delete.gif",
                this);

        // The task manager is stored here because getTaskManager() is used below to build the
        // process panel, and it must be set by then.
        taskManager = getDesktop().getTaskManager();
        taskManager.addTaskListener(this);

        manageProjectPanel = new ManageProjectPanel(getDesktop(),
                this, "ext_slopes", null, null);
        
        /* Range Of Interest Object */
        RangeOfInterestObject object = new RangeOfInterestObject(SLOPES_LABEL);
        rangeOfInterestComponent = new RangeOfInterestComponent(object, null);

        inputComboBox = OrbitComponents.createComboBox();
        Components.setPreferredWidth(inputComboBox, 160);
        inputComboBox.addItemListener(this);

        sliceThicknessLabel = OrbitComponents.createLabel(Settings.getLanguage(//
                "slopes.control.label.slice_thickness", "Slice Thickness"));
        sliceLengthLabel = OrbitComponents.createLabel(Settings.getLanguage(//
                "slopes.control.label.slice_length", "Slice Length"));
        zRangeLabel = OrbitComponents.createLabel(Settings.getLanguage(//
                "slopes.control.label.z_range", "Z Range"));
        minPointsLabel = OrbitComponents.createLabel(Settings.getLanguage(//
                "slopes.control.label.min_points", "Min. Points"));
        sliceThicknessUnitLabel = OrbitComponents.createLabel(Settings.getLanguage(//
                "slopes.control.label.meter", "m"));
        sliceLengthUnitLabel = OrbitComponents.createLabel(Settings.getLanguage(//
                "slopes.control.label.meter", "m"));
        zRangeUnitLabel = OrbitComponents.createLabel(Settings.getLanguage(//
                "slopes.control.label.meter", "m"));
        minPointsUnitLabel = OrbitComponents.createLabel(Settings.getLanguage(//
                "slopes.control.label.pts", "pts"));

        sliceThicknessField = OrbitComponents.createNumericTextField(0.1, 6, 3);
        sliceThicknessField.addFocusListener(this);

        sliceLengthField = OrbitComponents.createNumericTextField(0.1, 6, 3);
        sliceLengthField.addFocusListener(this);

        zRangeField = OrbitComponents.createNumericTextField(1.0, 6, 3);
        zRangeField.addFocusListener(this);

        minPointsField = OrbitComponents.createNumericTextField(25.0, 6, 3);
        minPointsField.addFocusListener(this);

        intermediateFilesCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage(//
                "slopes.control.checkbox.intermediate", "Export results per slope"));
        intermediateFilesCheckBox.addActionListener(this);
        intermediateFilesCheckBox.setSelected(false);

        createCrossCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage(//
                "slopes.control.checkbox.create_cross", "Create Cross"));
        createCrossCheckBox.addActionListener(this);

        keepSourceAttributesCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage(//
                "slopes.control.checkbox.source_attributes", "Keep source attributes"));
        keepSourceAttributesCheckBox.addActionListener(this);

        progressBar = new ToolProgressBar();
        
        segmentsRadioButton = OrbitComponents.createRadioButton(Settings.getLanguage(//
                "slopes.control.radiobutton.segments", "Segments"));
        segmentsRadioButton.addActionListener(this);

        rectanglesRadioButton = OrbitComponents.createRadioButton(Settings.getLanguage(//
                "slopes.control.radiobutton.rectangles", "Rectangles"));
        rectanglesRadioButton.addActionListener(this);

        // The ButtonGroup allows at most one kind to be selected. Initially neither is, so with no
        // project open no input kind is active.
        ButtonGroup group = new ButtonGroup();
        group.add(segmentsRadioButton);
        group.add(rectanglesRadioButton);

        segmentsCountLabel = OrbitComponents.createLabel("");
        rectanglesCountLabel = OrbitComponents.createLabel("");
        segmentsIconLabel = OrbitComponents.createLabel(Resources.getImageIcon("DSItem-Type-Line.gif"));
        rectanglesIconLabel = OrbitComponents.createLabel(Resources.getImageIcon("DSItem-Type-Area.gif"));

        segmentsButtonPanel = OrbitComponents.createPanel(new HorizontalLayout());
        segmentsButtonPanel.setBorder(new EmptyBorder(0, 20, 0, 0));
        // The delete slot keeps the same preferred size whether it is empty or holds the delete
        // button.
        segmentsButtonPanel.setPreferredSize(new Dimension(60, 25));

        rectanglesButtonPanel = OrbitComponents.createPanel(new HorizontalLayout());
        rectanglesButtonPanel.setBorder(new EmptyBorder(0, 20, 0, 0));
        rectanglesButtonPanel.setPreferredSize(new Dimension(60, 25));

        inputPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));

        // Eight cells are added in two groups of four (radio button, icon, count, delete slot),
        // one group per kind. The group size matches the 4 passed to TableLayout.
        JPanel buttonsPanel = OrbitComponents.createPanel(//
                new TableLayout(4, new Insets(0, 0, 0, 0), 5, 0));
        buttonsPanel.add(segmentsRadioButton);
        buttonsPanel.add(segmentsIconLabel);
        buttonsPanel.add(segmentsCountLabel);
        buttonsPanel.add(segmentsButtonPanel);
        buttonsPanel.add(rectanglesRadioButton);
        buttonsPanel.add(rectanglesIconLabel);
        buttonsPanel.add(rectanglesCountLabel);
        buttonsPanel.add(rectanglesButtonPanel);

        JPanel inputSidePanel = OrbitLookAndFeel.createSideBarPanel();
        inputSidePanel.setLayout(new VerticalLayout(0, 0.5f));
        inputSidePanel.add(buttonsPanel, //
                VerticalLayout.place(0, true, true));
        inputSidePanel.add(inputPanel, //
                VerticalLayout.place(5, true, true));

        // Cells are added as label, field, unit for each option, three per option.
        JPanel gridLayoutPanel = OrbitComponents.createPanel(//
                new TableLayout(3, 2));
        gridLayoutPanel.add(sliceThicknessLabel);
        gridLayoutPanel.add(sliceThicknessField);
        gridLayoutPanel.add(sliceThicknessUnitLabel);
        gridLayoutPanel.add(sliceLengthLabel);
        gridLayoutPanel.add(sliceLengthField);
        gridLayoutPanel.add(sliceLengthUnitLabel);
        gridLayoutPanel.add(zRangeLabel);
        gridLayoutPanel.add(zRangeField);
        gridLayoutPanel.add(zRangeUnitLabel);
        gridLayoutPanel.add(minPointsLabel);
        gridLayoutPanel.add(minPointsField);
        gridLayoutPanel.add(minPointsUnitLabel);
        
        JPanel optionsSidePanel = OrbitLookAndFeel.createSideBarPanel();
        optionsSidePanel.setLayout(new VerticalLayout(0, 0.5f));
        optionsSidePanel.add(gridLayoutPanel, //
                VerticalLayout.place(0, true, true));
        optionsSidePanel.add(createCrossCheckBox, //
                VerticalLayout.place(5, true, true));
        optionsSidePanel.add(keepSourceAttributesCheckBox, //
                VerticalLayout.place(5, true, true));
        optionsSidePanel.add(intermediateFilesCheckBox, //
                VerticalLayout.place(5, true, true));

        /* PROCESS PANEL */
        JPanel left = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        JPanel processSidePanel = getTaskManager()
                .getDelegateJobPanel(this, progressBar, true, left, null, true, false);

        panel = OrbitComponents.createPanel(new VerticalLayout(0, 0.5f));
        panel.add(manageProjectPanel.getComponent(), VerticalLayout.place(0, true));
        panel.add(ManageProjectUtils.getPanelInput(inputSidePanel), VerticalLayout.place(2, true));
        panel.add(ManageProjectUtils.getPanelOptions(optionsSidePanel), VerticalLayout.place(2, true));
        panel.add(ManageProjectUtils.getPanelProcess(processSidePanel), VerticalLayout.place(2, true));

        // The first refresh runs only after every widget exists. The dataset-list listener is
        // registered last, so changedItems cannot reach setInputComboBox before the combo box is
        // built.
        refreshAll();
        getDesktop().getDataSetList().addListener(this);
    }

    /**
     * Return the extension directory File.
     * @return
     *      Extension directory.
     */
    public final File getExtensionDirectory() {
        return extension.getExtensionDirectory();
    }

    /**
     * Return the RangeOfInterestComponent.
     *
     * @return
     *      The rangeOfInterestComponent.
     */
    public final RangeOfInterestComponent getRangeOfInterestComponent() {
        return rangeOfInterestComponent;
    }

    /**
     * Return the Control Panel component.
     * @return
     *      Control Panel component.
     */
    public final JComponent getComponent() {
        return panel;
    }

    /**
     * Return the Slopes Extension.
     *
     * @return
     *      The slopesExtension.
     */
    public final SlopesExtension getExtension() {
        return extension;
    }

    /**
     * Return the Property.
     * @param key
     *     Key of the Property.
     * @param defaultValue
     *     DefaultValue.
     * @return
     *     Property.
     */
    public final String getProperty(String key, String defaultValue) {
        return getExtension().getProperty(key, defaultValue);
    }

    /**
     * Return the application.
     * @return
     *      Application.
     */
    public final Application getApplication() {
        return getExtension().getApplication();
    }

    /**
     * Return the OrbitClient.
     * @return
     *      OrbitClient.
     */
    public final I_OrbitClient getOrbitClient() {
        return getApplication().getOrbitClient();
    }

    /**
     * Return the UIFDesktop.
     * @return
     *      UIFDesktop.
     */
    public final UIFDesktop getDesktop() {
        return getExtension().getDesktop();
    }

    /**
     * Return the DataSetList
     * @return
     *      DataSetList
     */
    public final DataSetList getDataSetList() {
        return getDesktop().getDataSetList();
    }

    /**
     * Return the I_ViewportComponent (2D)
     * @return
     *      I_ViewportComponent
     */
    public final I_ViewportComponent getViewportComponent2D() {
        return getDesktop().getViewportComponent2D();
    }

    /**
     * Return the ViewerComponent (3D)
     * @return
     *      ViewerComponent
     */
    public final ViewerComponent getViewerComponent3D() {
        return getDesktop().getViewerComponent3D();
    }

    /**
     * Return the Orbit Task Manager.
     * @return
     *      Task Manager.
     */
    public final TaskManager getTaskManager() {
        return taskManager;
    }

    /**
     * Get the current Slopes DataType.
     *
     * @return
     *     Current Slopes DataType.
     */
    public final SlopesDataType getDataType() {
        return dataType;
    }

    /**
     * Check if a file is open.
     * @param file
     *      OSP File
     * @return
     *      true if the file is open.
     */
    public final boolean isOpen(File file) {
        if (dataType == null) {
            return false;
        }
        return dataType.sameOspFile(file);
    }

    private void resetSlopesDataType() {
        clearSlopesDataType();
        dataType = new SlopesDataType(this);
    }

    /**
     * Clear the current Slopes DataType.
     */
    public final void clearSlopesDataType() {
        // Closing also redraws both the 2D and the 3D viewports. dataType ends up null whether or
        // not a project was open.
        if (dataType != null) {
            dataType.closeProject();
            I_ViewportComponent viewport2D = getViewportComponent2D();
            viewport2D.render();

            ViewerComponent viewport3D = getViewerComponent3D();
            viewport3D.render();
        }
        dataType = null;
    }

    /**
     * Create a new DataType from the specify point cloud DataSet
     * @param pointCloudDataSet
     *      Point Cloud DataSet
     */
    public final void setPointCloudDataSet(I_DataSet pointCloudDataSet) {
        try {
            // Changes of point cloud are ignored entirely while an analysis runs in this panel or
            // the task manager is processing it.
            if (isBusy()) {
                return;
            }
            // A null point cloud closes the current project instead of opening one.
            if (pointCloudDataSet == null) {
                /* Close the project */
                closeSlopesProject();
                return;
            }

            /* Check if the datatype was already create. */
            SlopesDataType type = this.getDataType();
            if ((type != null) && (type.getPointCloudDataSetName() != null)) {
                boolean sameDataSetName = type.getPointCloudDataSetName()
                        .equals(pointCloudDataSet.getDataSetName());
                // Datasets are matched by name only. When the name equals the open project's
                // source, the current project is kept and nothing is reopened or refreshed.
                if (sameDataSetName) {
                    return;
                }
            }

            /* Reset the SlopesDataType */
            resetSlopesDataType();

            /* Create a new Project */
            type = getDataType();
            boolean opened = type.openProject(pointCloudDataSet, true);
            // On failure the new data type is cleared again, so dataType is never left pointing to
            // a project that did not open.
            if (!opened) {
                clearSlopesDataType();
                refreshAll();
                return;
            }

            /* Add in Recent Project File Menu */
            addRecentProject(type.getRecentFileName());

            /* Refresh the control panel */
            refreshAll();
        } catch (Exception ex) {
            Message.printError("ControlPanel", ex, "Error while set point cloud dataset");
        }
    }

    /**
     * Create a new DataType from the specify OSP File
     * @param ospFile
     *      OSP File
     */
    public final void openSlopesDataType(File ospFile) {
        // A null or missing OSP file shows an error dialog and leaves the current project open.
        if ((ospFile == null) || !ospFile.exists()) {
            ManageProjectUtils.showErrorNoProjectFile(SLOPES_DIALOG_TITLE);
            return;
        }

        Message.print("ControlPanel", "Open slopes datatype with osp-file '" + ospFile.getPath() + "'");

        /* Reset the SlopesDataType */
        resetSlopesDataType();

        /* Create a new Project */
        String sourceFileName = SlopesDataType.getSourceFile(ospFile);
        SlopesDataType type = this.getDataType();
        // resetSlopesDataType above has already closed any previous project, so a failed open
        // leaves no project at all, not the old one.
        boolean opened = type.openProject(ospFile, sourceFileName);
        if (!opened) {
            clearSlopesDataType();
            refreshAll();
            return;
        }

        /* Select the source DataSet in the dataset list */
        ManageProjectUtils.selectDataSetInDatasetList(getDesktop().getDataSetList(), sourceFileName);

        /* Add in Recent Project File Menu */
        addRecentProject(type.getRecentFileName());

        /* Refresh the sidebar panel */
        refreshAll();
    }

    /**
     * Check if this Extension is busy: analyzing or
     * processed by the task manager.
     * @return
     *      true if this Extension is busy with an process.
     */
    private boolean isBusy() {

        /* Check if this slopes instance is analyzing */
        if (analyzeCalculateSlopes.isAnalyzing()) {
            return true;
        }

        /* Check if this slopes instance is process by the orbit desktop. */
        TaskManager manager = getTaskManager();
        // Busy means either an analysis started from this panel is running, or the task manager
        // reports processing for this listener. Most refresh methods return early or disable
        // inputs when this is true.
        if (manager.isProcessing(this)) {
            return true;
        }

        return false;
    }

    private static void clearPanel(JPanel panel) {
        panel.removeAll();
        panel.revalidate();
        panel.repaint();
    }

    private static void setDeleteButton(JPanel panel, ToolAction deleteAction) {
        panel.removeAll();
        panel.add(deleteAction.createButton(//
                OrbitComponents.ButtonStyle.Image, false, true, false),
                HorizontalLayout.place(0));
        panel.revalidate();
        panel.repaint();
    }


    /**
     * Fill the input combo box with all source segments/rectangles.
     * @param inputComboBox
     *      Input Combo Box.
     * @param list
     *      Current DataSet List.
     * @param spatialObjectType
     *      Spatial Object Type.
     * @param detectionFile
     *      Calculate slopes file, excluded from the list.
     */
    private static void fillInputComboBox(//
            JComboBox<ItemHolder> inputComboBox, //
            DataSetList list, //
            int spatialObjectType, //
            File detectionFile) {
        // Any exception stops the whole fill, including a null detection file, an unresolvable
        // path or a dataset without a description. In that case setModel below is never reached
        // and the combo box keeps its previous model. The error is only logged.
        try {
            /* Create a default combobox model */
            DefaultComboBoxModel<ItemHolder> model = new DefaultComboBoxModel<ItemHolder>();
            // The first entry holds a null object. itemStateChanged ignores it, so selecting "-
            // Choose input -" imports nothing.
            model.addElement(new ItemHolder(null, Settings.getLanguage(//
                    "slopes.control.input.combobox.choose", "- Choose input -")));

            /* Get the detection file name */
            String detectionFileName = detectionFile.getCanonicalPath();

            /* Iterate on each available DataSet */
            DataSetItem item;
            String crs;
            for (int i = 0; i < list.size(); i++) {
                item = list.get(i);

                /* Get the DataSet File Name */
                String fileName = item.getDataSetName();

                /* Exclude itself */
                String canonicalPath = new File(fileName).getCanonicalPath();
                // Both sides are canonical paths. The project's own calculate-slopes file is
                // therefore excluded even when the list names it with a different spelling of the
                // same path.
                boolean sameName = detectionFileName.equals(canonicalPath);
                if (sameName) {
                    continue;
                }

                /* Check the CRS */
                I_DataSet dataset = item.getDataSet();
                crs = dataset.getDataSetDescription().getCRS();
                if ((crs == null)) {
                    continue;
                }

                /* Check if it is a featurecollection */
                int type = ResourceDataType.determineType(dataset);
                // Only datasets whose determined type is 40 or 30 are listed. Every other type is
                // skipped.
                if (!((type == ResourceDataType.TYPE_LINE) || (type == ResourceDataType.TYPE_AREA))) {
                    continue;
                }

                /* Check definition */
                Model[] models = dataset.getModels();
                // Only the first model's definition decides the spatial object type. Later models
                // of the same dataset are not inspected.
                if ((models == null) || (models.length <= 0)) {
                    continue;
                }

                /* Get the first model */
                Model model0 = models[0];

                /* Check definition */
                ModelDefinition definition = model0.getDefinition();
                if (definition == null) {
                    continue;
                }

                /* Check the Spatial Object Type */
                if (definition.getSpatialObjectType() != spatialObjectType) {
                    continue;
                }

                /* Save information */
                File file = new File(fileName);
                // The label is only the last path element. Two datasets with the same file name in
                // different directories show the same text, but each holder keeps its own dataset.
                model.addElement(new ItemHolder(dataset, file.getName()));
            }

            inputComboBox.setModel(model);
        } catch (Exception ex) {
            Message.printError("ControlPanel", ex, "Error while fill input combobox.");
        }
    }

    /**
     * Set the Input Options (delete button and segments or rectangles information).
     */
    public final void setInputOptions() {
        // While busy, only the radio buttons and the delete action are disabled. The count labels
        // and the delete slots keep their last content.
        if (isBusy()) {
            segmentsRadioButton.setEnabled(false);
            rectanglesRadioButton.setEnabled(false);
            deleteAction.setEnabled(false);
            return;
        }

        /* Check the DataType */
        if (dataType == null) {
            segmentsRadioButton.setEnabled(false);
            rectanglesRadioButton.setEnabled(false);
            segmentsIconLabel.setEnabled(false);
            rectanglesIconLabel.setEnabled(false);

            clearPanel(segmentsButtonPanel);
            clearPanel(rectanglesButtonPanel);

            segmentsCountLabel.setText("");
            rectanglesCountLabel.setText("");

            return;
        }

        /* Enabled */
        segmentsRadioButton.setEnabled(true);
        rectanglesRadioButton.setEnabled(true);
        segmentsIconLabel.setEnabled(true);
        rectanglesIconLabel.setEnabled(true);

        /* Get the buttons */
        if (segmentsRadioButton.isSelected()) {
            // There is one delete action shared by both kinds. At most one radio button is
            // selected, so only that kind's slot gets a button, and the action's enabled state
            // follows whether that kind has source data. setDeleteButton creates a new button each
            // time it is called.
            setDeleteButton(segmentsButtonPanel, deleteAction);
            boolean hasSegments = dataType.hasSourceSegments();
            deleteAction.setEnabled(hasSegments);
        } else {
            clearPanel(segmentsButtonPanel);
        }

        if (rectanglesRadioButton.isSelected()) {
            setDeleteButton(rectanglesButtonPanel, deleteAction);
            boolean hasRectangles = dataType.hasSourceRectangles();
            deleteAction.setEnabled(hasRectangles);
        } else {
            clearPanel(rectanglesButtonPanel);
        }

        // The counts are shown for both kinds whatever the selection, as the text returned by the
        // data type.
        segmentsCountLabel.setText(dataType.getNumberOfSegments());
        rectanglesCountLabel.setText(dataType.getNumberOfRectangles());
    }

    /**
     * Set the Input Combo Box.
     */
    public final void setInputComboBox() {
        if (isBusy()) {
            inputComboBox.setEnabled(false);
            return;
        }

        /* Check the DataType */
        if (dataType == null) {
            inputComboBox.setModel(new DefaultComboBoxModel<ItemHolder>());
            inputComboBox.setEnabled(false);
            return;
        }
        /* Check if segments (spatial object type 5) or rectangles (type 6) are selected */
        if (segmentsRadioButton.isSelected()) {
            // The spatial object type passed here must match the radio button. itemStateChanged
            // picks importSegments or importRectangles from the same selection, not from the
            // dataset.
            fillInputComboBox(inputComboBox, getDesktop().getDataSetList(),
                    5, dataType.getCalculateSlopesFile());
            inputComboBox.setEnabled(true);
            return;
        }
        if (rectanglesRadioButton.isSelected()) {
            fillInputComboBox(inputComboBox, getDesktop().getDataSetList(),
                    6, dataType.getCalculateSlopesFile());
            inputComboBox.setEnabled(true);
            return;
        }

        // This is reached when a project is open but neither radio button is selected yet. The
        // combo box is emptied and disabled.
        inputComboBox.setModel(new DefaultComboBoxModel<ItemHolder>());
        inputComboBox.setEnabled(false);
    }

    /**
     * Display the input combo box in the input panel.
     */
    private void updateInputComboPanel() {
        // The combo box appears only while a project is open and one kind is selected. Otherwise
        // the input panel is left empty.
        inputPanel.removeAll();
        if (dataType != null) {
            if (segmentsRadioButton.isSelected()) {
                inputPanel.add(inputComboBox);
            } else if (rectanglesRadioButton.isSelected()) {
                inputPanel.add(inputComboBox);
            }
        }
        inputPanel.revalidate();
        inputPanel.repaint();
    }

    /**
     * Refresh the interface.
     */
    private void refreshAll() {
        // Order matters here. updateFields runs first because it selects the Segments radio button
        // whenever a project is open. setInputOptions, setInputComboBox and updateInputComboPanel
        // all read that selection afterwards. JToggleButton.setSelected fires no ActionEvent, so
        // actionPerformed never runs for that selection, and these calls are the only refresh it
        // gets.
        updateFields();
        enabledComponents();
        setInputOptions();
        setInputComboBox();
        updateInputComboPanel();
        enabledMenuItems();

        /* Manage Project Panel */
        updateProjectName();
        manageProjectPanel.updateOpenListManager();
    }

    /**
     * Update the Project Name.
     */
    private void updateProjectName() {
        SlopesDataType type = getDataType();
        if (type == null) {
            manageProjectPanel.setTextFieldNameProject(null);
        } else {
            manageProjectPanel.setTextFieldNameProject(type.getNameProject());
        }
    }

    /**
     * This runs only when no project is open, so the panel's own dataset choice is left alone once
     * a project exists.
     */
    public final void selectDataSetInComboBoxWhenOpeningSidebarFirstTime() {
        if (dataType == null) {
            manageProjectPanel.selectDataSetInComboBoxWhenOpeningSidebarFirstTime();
        }
    }

    /**
     * Menu items follow isBusy(), so project actions are blocked while an analysis or task is
     * running.
     */
    public final void enabledMenuItems() {
        boolean isBusy = isBusy();
        manageProjectPanel.enabledMenuItems(isBusy);
    }

    /**
     * Update all control panel fields from Slopes DataType.
     */
    private void updateFields() {

        /* Check if something is running ? */
        if (isBusy()) {
            // While an analysis or task runs, the fields are not rewritten from the data type.
            // updating also stays false for the whole call.
            return;
        }

        /* Set update */
        updating = true;

        /* Check if a valid SlopesData exist */
        SlopesDataType type = getDataType();
        // With no project, every field and box is blanked. The radio buttons are left as they are,
        // and the ButtonGroup keeps them unselected until the user or a reopened project selects
        // one. With a project, the values come from the data type and Segments is always the
        // starting selection.
        if (type == null) {
            sliceThicknessField.setText("");
            sliceLengthField.setText("");
            zRangeField.setText("");
            minPointsField.setText("");
            intermediateFilesCheckBox.setSelected(false);
            createCrossCheckBox.setSelected(false);
            keepSourceAttributesCheckBox.setSelected(false);
            ManageProjectUtils.clearProgressMonitor(progressBar);
        } else {
            /* Default is segments */
            segmentsRadioButton.setSelected(true);

            /* Get parameters */
            sliceThicknessField.setText("" + type.getSliceThickness());
            sliceLengthField.setText("" + type.getSliceLength());
            zRangeField.setText("" + type.getZRange());
            minPointsField.setText("" + type.getMinimumPoints());
            intermediateFilesCheckBox.setSelected(type.getIntermediateFiles());
            createCrossCheckBox.setSelected(type.getCreateCross());
            keepSourceAttributesCheckBox.setSelected(type.getKeepSourceAttributes());
            ManageProjectUtils.clearProgressMonitor(progressBar);
        }

        /* Set update */
        updating = false;
    }

    public final void enabledComponents() {

        /* Check if something is running ? */
        if (isBusy()) {
            sliceThicknessField.setEnabled(false);
            sliceLengthField.setEnabled(false);
            zRangeField.setEnabled(false);
            minPointsField.setEnabled(false);
            intermediateFilesCheckBox.setEnabled(false);
            createCrossCheckBox.setEnabled(false);
            keepSourceAttributesCheckBox.setEnabled(false);
            // While busy, the option inputs are disabled but their labels keep their state. The
            // task manager is passed true.
            getTaskManager().enabledComponents(this, true);
            return;
        }

        /* Check if a valid Slopes DataType exist */
        SlopesDataType type = getDataType();
        if (type == null) {
            sliceThicknessLabel.setEnabled(false);
            sliceLengthLabel.setEnabled(false);
            zRangeLabel.setEnabled(false);
            minPointsLabel.setEnabled(false);
            sliceThicknessUnitLabel.setEnabled(false);
            sliceLengthUnitLabel.setEnabled(false);
            zRangeUnitLabel.setEnabled(false);
            minPointsUnitLabel.setEnabled(false);
            sliceThicknessField.setEnabled(false);
            sliceLengthField.setEnabled(false);
            zRangeField.setEnabled(false);
            minPointsField.setEnabled(false);
            intermediateFilesCheckBox.setEnabled(false);
            createCrossCheckBox.setEnabled(false);
            keepSourceAttributesCheckBox.setEnabled(false);
            getTaskManager().enabledComponents(this, false);
        } else {
            sliceThicknessLabel.setEnabled(true);
            sliceLengthLabel.setEnabled(true);
            zRangeLabel.setEnabled(true);
            minPointsLabel.setEnabled(true);
            sliceThicknessUnitLabel.setEnabled(true);
            sliceLengthUnitLabel.setEnabled(true);
            zRangeUnitLabel.setEnabled(true);
            minPointsUnitLabel.setEnabled(true);
            sliceThicknessField.setEnabled(true);
            sliceLengthField.setEnabled(true);
            zRangeField.setEnabled(true);
            minPointsField.setEnabled(true);
            intermediateFilesCheckBox.setEnabled(true);
            createCrossCheckBox.setEnabled(true);
            keepSourceAttributesCheckBox.setEnabled(true);

            /* Check if segments or rectangles are available */
            boolean segmentsAvailable = type.hasSourceSegments() || type.hasSourceRectangles();
            // The flag passed to the task manager is true only when the project holds source
            // segments or source rectangles. Without either, the process panel is told false even
            // though the option fields are enabled.
            getTaskManager().enabledComponents(this, segmentsAvailable);
        }
    }

    /**
     * Close the current slopes project.
     * @throws Exception
     *      Error while closing the project.
     */
    private void closeSlopesProject() throws Exception {

        /* Clear the DataType with the open osp file */
        clearSlopesDataType();

        /* Refresh everything */
        refreshAll();
    }

    /**
     * Close the dataset of the specify file.
     * @param file
     *      DataSet File.
     */
    public final void closeDataSet(File file) {
        try {
            // The dataset is closed only when the file exists and the client has a dataset open
            // under that path. Errors are logged and not thrown.
            if (!file.exists()) {
                return;
            }
            I_DataSet dataSet = getOrbitClient().findDataSet(file.getPath());
            if (dataSet == null) {
                return;
            }
            getOrbitClient().closeDataSet(file.getPath());
        } catch (Exception ex) {
            Message.printError("ControlPanel", ex, "Error while close dataset.");
        }
    }

     /**
     * Open the dataset of the specify file.
     * @param file
     *      DataSet File.
     * @param selectDataSetItem
     *      true to select and show the opened dataset in the dataset list.
     */
    public final void openDataSet(File file, boolean selectDataSetItem) {
        try {
            if (!file.exists()) {
                return;
            }
            I_DataSet dataSet;
            dataSet = getOrbitClient().openDataSet(file.getPath());
            // The opened dataset is selected and made visible only when it was requested and the
            // dataset list contains it.
            if (selectDataSetItem && (dataSet != null)) {
                DataSetList list = getDesktop().getDataSetList();
                DataSetItem item = list.find(dataSet);
                if (item != null) {
                    Message.print("ControlPanel", "Set dataset item : " + item.getDataSetName());
                    list.setSelected(item);
                    item.setVisible(true);
                    list.refreshDisplay();
                }
            }
        } catch (Exception ex) {
            Message.printError("ControlPanel", ex, "Error while open dataset.");
        }
    }

    /**
     * finishedAnalyzing, failedAnalyzing and cancelledAnalyzing each end with cancelProcess(this),
     * so all three outcomes leave the task manager in the same state for this panel.
     */
    public final void finishedAnalyzing() {
        ManageProjectUtils.finishedAnalyzing(progressBar);
        getTaskManager().cancelProcess(this);
    }

    public final void failedAnalyzing() {
        ManageProjectUtils.failedAnalyzing(progressBar);
        getTaskManager().cancelProcess(this);
    }

    public final void cancelledAnalyzing() {
        ManageProjectUtils.cancelledAnalyzing(progressBar);
        getTaskManager().cancelProcess(this);
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        // The updating flag is raised while updateFields writes values into the widgets. Those
        // writes must not be sent back to the data type as user edits, and must not trigger a
        // project save. The same guard is at the top of itemStateChanged and focusLost.
        if (updating) {
            return;
        }

        if (intermediateFilesCheckBox == event.getSource()) {
            SlopesDataType slopesType = getDataType();
            if (slopesType != null) {
                slopesType.setIntermediateFiles(intermediateFilesCheckBox.isSelected());
                // Each check box change is written to the data type and saved to the project file
                // immediately. With no project open, the click changes only the check box.
                slopesType.saveProjectFile(false);
            }
            return;
        }
        if (createCrossCheckBox == event.getSource()) {
            SlopesDataType type = getDataType();
            if (type != null) {
                type.setCreateCross(createCrossCheckBox.isSelected());
                type.saveProjectFile(false);
            }
            return;
        }
        if (keepSourceAttributesCheckBox == event.getSource()) {
            SlopesDataType slopesType = getDataType();
            if (slopesType != null) {
                slopesType.setKeepSourceAttributes(keepSourceAttributesCheckBox.isSelected());
                slopesType.saveProjectFile(false);
            }
            return;
        }
        // Switching kind rebuilds only the input section. The option fields and the process panel
        // are not touched.
        if (segmentsRadioButton == event.getSource()) {
            setInputOptions();
            setInputComboBox();
            updateInputComboPanel();
            return;
        }
        if (rectanglesRadioButton == event.getSource()) {
            setInputOptions();
            setInputComboBox();
            updateInputComboPanel();
            return;
        }
    }

    /**
     * If the delete button is clicked.
     * @param action
     *      Delete Action.
     */
    @Override
    public final void actionPerformed(ToolAction action) {
        if (deleteAction == action) {
            SlopesDataType type = getDataType();
            if (type == null) {
                return;
            }
            // Only the kind that is currently selected is deleted.
            if (segmentsRadioButton.isSelected()) {
                type.deleteSegments();
            } else if (rectanglesRadioButton.isSelected()) {
                type.deleteRectangles();
            }
            setInputOptions();
            setInputComboBox();
            // enabledComponents is needed here because deleting the last segments or rectangles
            // must disable the process panel.
            enabledComponents();
            return;
        }
    }

    @Override
    public final void itemStateChanged(ItemEvent event) {
        if (updating) {
            return;
        }

        /* Check if the input combo box is selected; a change fires a deselect and a select event, the select imports */
        if ((inputComboBox == event.getSource()) && (event.getStateChange() == ItemEvent.SELECTED)) {
            SlopesDataType type = getDataType();
            if (type == null) {
                return;
            }
            Object selectedItem = inputComboBox.getSelectedItem();
            if (selectedItem == null) {
                return;
            }
            ItemHolder holder = (ItemHolder) selectedItem;
            Object object = holder.getObject();
            // This covers the "- Choose input -" placeholder, whose holder object is null. Any
            // other holder in this combo box carries an I_DataSet, as built in fillInputComboBox.
            if (object == null) {
                return;
            }
            I_DataSet dataSet = (I_DataSet) object;
            // The import goes into the currently selected kind. Afterwards the counts, the delete
            // button and the process panel are refreshed, because start availability depends on
            // having source segments or rectangles.
            if (segmentsRadioButton.isSelected()) {
                type.importSegments(dataSet);
            } else if (rectanglesRadioButton.isSelected()) {
                type.importRectangles(dataSet);
            }
            setInputOptions();
            enabledComponents();
            return;
        }
    }

    /**
     * Return the label of this process task.
     * @param task Process Task
     * @return Task label, or null if the task is not a slopes task.
     */
    @Override
    public final String getLabel(ProcessTask task) {
        try {
            /* Check if this process task is for this slopes extension */
            String taskType = task.getTaskType();
            // A null result means this listener does not label the task: either it is not a
            // "Slopes" task or it has no import task. The checks run in a fixed order and the
            // first miss picks the message: blank location, then location missing on disk, then no
            // calculate-slopes file beside it, and otherwise MESSAGE_4.
            if (!taskType.equals("Slopes")) {
                return null;
            }

            /* Check the import task */
            ImportTask importTask = task.getImportTask();
            if (importTask == null) {
                return null;
            }

            /* Get the location */
            String location = importTask.getLocation();

            /* Check if the location exist */
            if ((location == null) || (location.trim().length() == 0)) {
                return TaskSeriesManager.MESSAGE_1;
            }

            /* Get the location file */
            File calcLocation = new File(location);

            /* Check if the location file exist */
            if (!calcLocation.exists()) {
                return TaskSeriesManager.MESSAGE_2;
            }

            /* Check if this calculate slopes file is available. */
            File slopesFile = SlopesDataType.getCalculateSlopesFileWithProjectFile(calcLocation);
            // The calculate-slopes file is derived from the project location, so the task can be
            // labelled without opening the project.
            if (!slopesFile.exists()) {
                return TaskSeriesManager.MESSAGE_3;
            }

            return TaskSeriesManager.MESSAGE_4;
        } catch (Exception ex) {
            Message.printError("ControlPanel", ex, "Error while get label 'Slopes'");
            return null;
        }
    }

    /**
     * Process this task: open the project and calculate the slopes.
     * @param task Process Task
     */
    @Override
    public final void processTask(ProcessTask task) {
        /* Check if this process task is for this calculate slopes extension */
        String taskType = task.getTaskType();
        // The literal "Slopes" must match the task type passed to saveTask in delegateTo and
        // checked in getLabel and removeTask. The comparison is case-sensitive.
        if (!taskType.equals("Slopes")) {
            return;
        }

        Message.print("ControlPanel", "Process Task : " + taskType);
        /* Check the import task */
        ImportTask importTask = task.getImportTask();
        if (importTask == null) {
            return;
        }

        I_OrbitClient client = null;
        try {
            /* Get the location file */
            File file = importTask.getLocationFile();

            /* Get a SlopesDataType depending of the location */
            SlopesDataType type = new SlopesDataType(this);

            /* Create an OrbitClient */
            client = OrbitClientFactory.create();

            /* Open */
            client.open();

            /* Open a project from the Task Manager */
            boolean opened = type.openProjectFromTaskManager(client, file);
            // This runs on a SlopesDataType and a freshly created OrbitClient of its own. The
            // project open in this panel (dataType) and the application's client are not touched,
            // so a queued task can run while the user works on another project.
            if (opened) {

                /* Calculate slopes process */
                boolean success = AnalyzeCalculateSlopes.analyze(type, task.getProgressMonitor());
                if (success) {
                    task.setProgress(TaskSeriesManager.PROGRESS_READY);
                } else {
                    /* Failed ! */
                    task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
                }
            } else {
                /* Failed ! */
                task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
            }
            /* Close project */
            type.closeProject();
        } catch (Exception ex) {
            /* Error */
            Message.printError("ControlPanel", ex, "Error while process task 'Slopes'");
            // When an exception is thrown, the type.closeProject() call above is skipped; the client
            // is closed in finally. The task is marked PROGRESS_ERROR, not PROGRESS_FAILED.
            // PROGRESS_FAILED is kept for a project that did not open or an analysis that returned
            // false.
            task.setProgress(TaskSeriesManager.PROGRESS_ERROR);
        } finally {
            if (client != null) {
                try {
                    client.close();
                } catch (Exception error) {
                    Message.printError("ControlPanel", error, "Error while close client.");
                }
            }
        }
    }

    /**
     * This process task is removed.
     * @param task Task to clean.
     */
    @Override
    public final void removeTask(ProcessTask task) {
        /* Check if this process task is for this calculate slopes extension */
        String taskType = task.getTaskType();
        if (!taskType.equals("Slopes")) {
            return;
        }
    }

    /* =====================================================================
     * FOCUS INTERFACE
     * ===================================================================== */
    /**
     * {@inheritDoc}.
     * @param e
     *      Focus Event.
     */
    @Override
    public final void focusGained(FocusEvent e) {
    }

    /**
     * {@inheritDoc}.
     * @param e Focus Event.
     */
    @Override
    public final void focusLost(FocusEvent e) {
        if (updating) {
            return;
        }

        SlopesDataType type;
        if (sliceThicknessField == e.getSource()) {
            type = getDataType();
            if (type == null) {
                return;
            }
            // Field values reach the data type only when focus leaves the field, and each change
            // is saved to the project file right away.
            type.setSliceThickness(sliceThicknessField.getDouble());
            type.saveProjectFile(false);
        }
        if (sliceLengthField == e.getSource()) {
            type = getDataType();
            if (type == null) {
                return;
            }
            type.setSliceLength(sliceLengthField.getDouble());
            type.saveProjectFile(false);
        }
        if (zRangeField == e.getSource()) {
            type = getDataType();
            if (type == null) {
                return;
            }
            type.setZRange(zRangeField.getDouble());
            type.saveProjectFile(false);
        }
        if (minPointsField == e.getSource()) {
            type = getDataType();
            if (type == null) {
                return;
            }
            // Min. points is read as an integer, while the other three fields are read as doubles.
            type.setMinimumPoints(minPointsField.getInteger());
            type.saveProjectFile(false);
        }
    }

    private void addRecentProject(String fileName) {
        manageProjectPanel.addProjectToRecentManager(fileName);
    }

    /**
     * Return the current project files of the datatype or null if none.
     *
     * @return
     *      Osp project file.
     */
    @Override
    public final File getProjectFile() {
        if (dataType == null) {
            return null;
        }
        return dataType.getProjectFile();
    }

    /**
     * Return the project file given the canonical name (osp main file) or the project directory
     * @param file
     *      Project path.
     * @return
     *      Osp file or null if none.
     */
    @Override
    public final File checkProjectFile(String file) {
        return SlopesDataType.getPathOspFile(file);
    }

    /**
     * Return the project files of the datatype.
     * @param file
     *      Project path.
     * @return
     *      List of all project file.
     */
    @Override
    public final ArrayList<OpenProject> getProjectFiles(String file) {
        return SlopesDataType.getOspFiles(file);
    }

    /**
     * Return true if this extension has a project open.
     * @return
     *      true if this extension has a project open.
     */
    @Override
    public final boolean hasProject() {
        if (getDataType() == null) {
            return false;
        }
        return true;
    }

    /**
     * Return true if this osp file is open in this extension
     * @param ospFile
     *      OSP File
     * @return
     *      true if the osp file is open.
     */
    @Override
    public final boolean isProjectFileOpen(File ospFile) {
        SlopesDataType type = getDataType();
        if (type != null) {
            return type.sameOspFile(ospFile);
        }
        return false;
    }

    /**
     * New Menu Action.
     */
    @Override
    public final void newMenuAction() {
        try {
            SlopesDataType type = this.getDataType();
            // With no project open, New uses the dataset selected in the project panel. With a
            // project open, New rebuilds the project from the same point cloud.
            if (type == null) {
                I_DataSet pointCloudDataSet = manageProjectPanel.getSelectedDataSet();
                if (pointCloudDataSet == null) {
                    return;
                }

                /* Create a new Project */
                this.resetSlopesDataType();
                boolean opened = this.getDataType().openProject(pointCloudDataSet, false);
                if (!opened) {
                    this.clearSlopesDataType();
                } else {
                    this.addRecentProject(this.getDataType().getRecentFileName());
                }
                this.refreshAll();
                return;
            }

            /* Get current DataSet */
            I_DataSet dataSet = type.getPointCloudDataSet();
            if (dataSet == null) {
                return;
            }

            /* Project File */
            File projectFile = dataType.getOSPFile();

            /* Recreate a DataType */
            this.resetSlopesDataType();

            // projectFile was read above, before resetSlopesDataType replaced dataType. After the
            // reset, getDataType() returns the new, empty data type, so the old OSP file could not
            // be reached any more.
            boolean opened = this.getDataType().openProject(dataSet, false);
            if (!opened) {
                this.clearSlopesDataType();
            } else {
                // copyProjectFile runs only after the new project opened successfully. On failure
                // the new data type is cleared, and the old OSP file is not passed on anywhere.
                this.getDataType().copyProjectFile(projectFile);
                this.addRecentProject(this.getDataType().getRecentFileName());
            }
            this.refreshAll();
        } catch (Exception ex) {
            Message.printError("ControlPanel", ex, "Error while create new project");
        }
    }

    /**
     * Delete Menu Action.
     */
    @Override
    public final void deleteMenuAction() {
        try {
            SlopesDataType type = this.getDataType();
            if (type == null) {
                return;
            }

            // Nothing is removed unless the user confirms the deletion.
            boolean canDelete = ManageProjectUtils.showQuestionDeleteProject(panel, SLOPES_DIALOG_TITLE);
            if (canDelete) {
                // The directory and the recent-file name are read before clearSlopesDataType,
                // because that call sets dataType to null. The directory is deleted only after the
                // project has been closed and removed from the recent list.
                File directory = this.getDataType().getProjectDirectory();
                String filePath = this.getDataType().getRecentFileName();
                manageProjectPanel.removeProjectFromRecentManager(filePath);
                this.clearSlopesDataType();
                // This deletes the whole project directory returned by the data type, not just the
                // OSP file.
                DetectionUtils.deleteProjectDirectory(directory);
                this.refreshAll();
            }
        } catch (Exception ex) {
            Message.printError("ControlPanel", ex, "Error while delete project");
        }
    }

    /**
     * Close Menu Action.
     */
    @Override
    public final void closeMenuAction() {
        try {
            this.closeSlopesProject();
        } catch (Exception ex) {
            Message.printError("ControlPanel", ex, "Error while close project");
        }
    }

    /**
     * Open a OSP Project (With the specify osp file).
     * @param ospFile
     *      Osp File.
     */
    @Override
    public final void openProject(File ospFile) {
        openSlopesDataType(ospFile);
    }

    /**
     * Open a OSP Project (With the specify point cloud dataset).
     * @param pointCloud
     *      Point Cloud DataSet.
     */
    @Override
    public final void openProjectWithDataSet(I_DataSet pointCloud) {
        setPointCloudDataSet(pointCloud);
    }

    /**
     * Return the selected dataset name.
     * @return
     *      Selected dataset name.
     */
    @Override
    public final String getSelectedDataSetName() {
        SlopesDataType type = this.getDataType();
        if (type == null) {
            return null;
        }
        return type.getPointCloudDataSetName();
    }

    /**
     * Return the label project.
     * @return Label of the osp project.
     */
    @Override
    public final String getLabelProject() {
        SlopesDataType type = this.getDataType();
        if (type == null) {
            return null;
        }
        return ManageProjectUtils.getLabelProject(type.getProjectFile());
    }

    /**
     * Write Label project.
     * @param label
     *      Label Project.
     */
    @Override
    public final void writeLabelProject(String label) {
        SlopesDataType type = this.getDataType();
        if (type == null) {
            return;
        }
        ManageProjectUtils.writeLabelProject(type.getProjectFile(), label, "Orbit Slopes");
    }

    /**
     * Get the Black List Data Sets.
     * @return
     *      Black List.
     */
    @Override
    public final ArrayList<String> getBlackListDataSets() {
        return null;
    }

    /* =====================================================================
     * I DELEGATE JOB INTERFACE
     * ===================================================================== */
    /**
     * Return true if a delegate task is ready to be added.
     * @return
     *      true if a delegate task is ready to be added.
     */
    @Override
    public final boolean delegateTo() {
        Message.print("ControlPanel", "Save Slopes");

        /* Get DataType */
        final SlopesDataType type = this.getDataType();
        // A delegated task is stored under the "Slopes" type with the OSP path as its location,
        // the point cloud name as its title and the current time.
        if (type == null) {
            return false;
        }

        /* Get extension name.*/
        String extension = dataType.getExtensionDirectory().getName();

        /* Get the location */
        String location = type.getOSPFile().getPath();

        /* Get the title */
        String title = type.getPointCloudDataSetName();

        /* Add this delegate task to the task manager */
        this.getTaskManager().saveTask(extension, "Slopes", location, title, new Date());

        return true;
    }

    /**
     * Return true if this slopes is ready to start.
     * @return
     *      true if this slopes is ready to start.
     */
    @Override
    public final boolean startNow() {
        Message.print("ControlPanel", "Start Slopes");

        /* Get DataType */
        SlopesDataType type = this.getDataType();
        if (type == null) {
            return false;
        }

        /* Reset the progress bar */
        ManageProjectUtils.clearProgressMonitor(progressBar);

        // The progress bar is cleared first, so the analysis reports into a freshly reset monitor.
        // While it runs, isAnalyzing makes isBusy true.
        analyzeCalculateSlopes.setParameters(type, progressBar.getMonitor());
        analyzeCalculateSlopes.startAnalyze();

        return true;
    }

    /**
     * Return true if this calculate slopes can be cancelled.
     * @return
     *      true if this calculate slopes can be cancelled.
     */
    @Override
    public final boolean cancelNow() {
        Message.print("ControlPanel", "Cancel Slopes");

        /* Get DataType */
        SlopesDataType type = this.getDataType();
        // Cancelling only raises a request on the progress monitor and returns at once. It does
        // not wait for the analysis to stop.
        if (type == null) {
            return false;
        }

        /* Cancel request */
        progressBar.getMonitor().requestCancel();

        return true;
    }

    @Override
    public final boolean stopNow() {
        return false;
    }

    /**
     * Return true if this calculate slopes can be delegated or started now.
     * @return
     *      Always true.
     */
    @Override
    public final boolean canDelegateToOrStartNow() {
        return true;
    }

    /* ---------------------------------------------------------------------
     * ITEM LIST INTERFACE
     * --------------------------------------------------------------------- */
    /**
     * {@inheritDoc}.
     * @param item
     *      Item.
     */
    @Override
    public final void changedItem(DataSetList list, int index, DataSetListItem item) {
    }

    /**
     * {@inheritDoc}.
     * @param list
     *      DataSet List.
     */
    @Override
    public final void changedItems(DataSetList list) {
        // The input list is rebuilt whenever the dataset list changes, so newly opened or closed
        // datasets appear or disappear. The other list events are ignored.
        setInputComboBox();
    }

    /**
     * {@inheritDoc}.
     * @param item
     *      Item.
     */
    @Override
    public final void changedRecordableItem(DataSetList list, DataSetListItem item) {
    }

    /**
     * {@inheritDoc}.
     * @param item
     *      Item.
     */
    @Override
    public final void changedPrimaryItem(DataSetList list, DataSetListItem item) {
    }

    /**
     * {@inheritDoc}.
     * @param item
     *      Item.
     */
    @Override
    public final void changedSelectedItem(DataSetList list, DataSetListItem item) {
    }

    /**
     * {@inheritDoc}.
     * @param item
     *      Item.
     */
    @Override
    public final void moved(DataSetList list, DataSetListItem item) {
    }

    /**
     * {@inheritDoc}.
     * @param item
     *      Item.
     */
    @Override
    public final void save(DataSetList list, DataSetListItem item) {
    }

    /**
     * {@inheritDoc}.
     * @param list
     *      DataSet List.
     * @param item
     *      Clicked DataSetListItem.
     * @param menu
     *      Component Menu.
     * @param x
     *      X Location click.
     * @param y
     *      Y Location click.
     */
    @Override
    public final void showContextMenu(DataSetList list, DataSetListItem item, Component menu, int x, int y) {
    }
}
