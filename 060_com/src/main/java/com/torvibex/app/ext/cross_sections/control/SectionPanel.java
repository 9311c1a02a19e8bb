/*
 * Builds and drives the sidebar panel where the user picks the section type (cross sections along
 * a path or a random profile), edits the path or free section, and sets the repeat, width,
 * thickness, height and class settings of the sections. Settings move from the SectionsDataType
 * held by ControlPanel into the fields through setPanel and refreshPanel. User edits go back
 * through ControlPanel.saveProperties when Enter is pressed, when the width option changes or when
 * objects are selected. Each such save runs saveAndRefresh, which clears the old section output,
 * stores the settings, recalculates sections through SectionsManager and refreshes the viewers.
 * The updatingFields flag keeps listeners quiet while fields are filled, and enabledComponents
 * must run after any state change to re-enable controls and swap the progress, content and width
 * panels.
 */
package com.torvibex.app.ext.cross_sections.control;

import com.torvibex.app.ext.cross_sections.datatype.SectionsDataType;
import com.torvibex.app.ext.cross_sections.manager.SectionsManager;
import com.torvibex.app.ext.cross_sections.models.SettingsItem;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.trajectory.AreaTrajectory;
import com.torvibex.app.ext.panorama.trajectory.SimplifiedTrajectory;
import com.torvibex.detection.DetectionMethod;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.interactive.path3D.PathComponent;
import com.torvibex.orbitx.interactive.path3D.model.AreaTrajectoryObject;
import com.torvibex.orbitx.interactive.path3D.model.DataSetPathLine;
import com.torvibex.orbitx.interactive.path3D.publics.IPathListener;
import com.torvibex.orbitx.interactive.path3D.publics.ITrajectoryListener;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterestComponent;
import com.torvibex.orbitx.interactive.path3D.selected.GetSelectedObjects;
import com.torvibex.orbitx.interactive.path3D.selected.IGetSelectedObjects;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.block.BlockPanel;
import com.torvibex.orbitx.uif.util.progress.DefaultProgressMonitor;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.util.unit.UnitManager;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.ui.component.ONumericTextField;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Panel Section - contains:
 *
 * <ul>
 *  <li>RangeOfInterestComponent</li>
 *  <li>PathComponent</li>
 * </ul>
 */
public final class SectionPanel implements IPathListener, ITrajectoryListener, IGetSelectedObjects, ActionListener,
        ItemListener, KeyListener {

    /** default value of the width option combo box. */
    public static final int VALUE_WIDTH_OPTION = 0;

    /** default value repeat offset. */
    public static final double VALUE_REPEAT_OFFSET = 0.0;

    /** default value repeat interval. */
    public static final double VALUE_REPEAT_INTERVAL = 5.0;

    /** default value section fixed width. */
    public static final double VALUE_SECTION_FIXED_WIDTH = 10.0;

    /** default value section offset width (left and right). */
    public static final double VALUE_SECTION_OFFSET_WIDTH = 5.0;

    /** default value section thickness. */
    public static final double VALUE_SECTION_THICKNESS = 0.5;

    /** default value section height. */
    public static final double VALUE_SECTION_HEIGHT = 1.0;

    // Parent which creates this panel.
    private ControlPanel controlPanel;

    // Main panel to show in the side.
    private JPanel mainPanel;

    // Radio Button: cross sections along path.
    private JRadioButton pathRadioButton;

    // Radio Button: random profiles.
    private JRadioButton randomRadioButton;

    /**
     * Groups the two type radio buttons so selecting one deselects the other;
     * isCrossSectionAlongPath and isRandomProfile read their selection state directly.
     */
    private ButtonGroup radioGroup;

    /**
     * Path editor for the along-path mode; this panel listens to it for dataset changes, supplies
     * it with trajectory data, and enabledComponents swaps it in and out of pathContentPanel.
     */
    private PathComponent pathComponent;

    /**
     * Numeric fields hold text in the current display unit; the set...Text helpers convert stored
     * meter strings into that unit, and the public getters convert the text back to meters.
     */
    private ONumericTextField repeatOffsetField;

    private ONumericTextField repeatIntervalField;

    private ONumericTextField fixedWidthField;

    private ONumericTextField offsetLeftWidthField;

    private ONumericTextField offsetRightWidthField;

    private ONumericTextField thicknessField;

    private ONumericTextField heightField;

    /**
     * Free-text class filters; unlike the numeric fields they are saved on key release without
     * clearing or recalculating the sections.
     */
    private JTextField classesIncludeField;

    private JTextField classesExcludeField;

    /**
     * Holds exactly one child, either prepareButtonPanel or prepareProgressPanel, chosen by
     * enabledComponents from ControlPanel.preparingAllSelections.
     */
    private JPanel prepareButtonsHolder;

    /**
     * Shows the path length in along-path mode or the free section length for random profiles;
     * getPathLength returns this text only in along-path mode.
     */
    private JLabel pathLengthLabel;

    /**
     * Number of calculated sections, shown next to sectionsWordLabel which holds the singular or
     * plural word; createSections fills both in along-path mode and blanks them for random
     * profiles.
     */
    private JLabel sectionCountLabel;

    private JLabel lengthLabel;

    private JLabel sectionsWordLabel;


    //Labels with static words
    private JLabel amountLabel;
    private JLabel offsetLabel;
    private JLabel intervalLabel;
    private JLabel widthLabel;
    private JLabel offsetLeftLabel;
    private JLabel offsetRightLabel;
    private JLabel thicknessLabel;
    private JLabel classesIncludeLabel;
    private JLabel classesExcludeLabel;
    private JLabel heightLabel;
    private JLabel classesTitleLabel;

    //labels for units
    private JLabel repeatOffsetUnitLabel;
    private JLabel repeatIntervalUnitLabel;
    private JLabel fixedWidthUnitLabel;
    private JLabel offsetLeftUnitLabel;
    private JLabel offsetRightUnitLabel;
    private JLabel thicknessUnitLabel;
    private JLabel heightUnitLabel;

    /**
     * Its single child is removed and re-added on each enabledComponents call, depending on
     * ControlPanel.processingSection.
     */
    private JPanel pathContentPanel;

    /**
     * Progress bar and cancel button shown in processingPanel while a section is being processed;
     * getProgressMonitorCreateSelectionFile hands out this bar's monitor.
     */
    private ToolProgressBar pathProgressBar;
    private JButton cancelFileButton;
    private JPanel processingPanel;

    /**
     * Each item wraps an integer width option from 0 to 3, added at the end of the constructor;
     * the wrapped value, not the list index, is what getSectionWidthOption returns.
     */
    private JComboBox<ItemHolder> widthOptionComboBox;

    /**
     * widthPanel is rebuilt by enabledComponents to show fixedWidthPanel, the left and right
     * offset rows, or one selector button, according to the datatype's width option.
     */
    private JPanel widthPanel;
    private JPanel fixedWidthPanel;
    private JPanel offsetLeftPanel;
    private JPanel offsetRightPanel;

    /**
     * Selectors used by width options 2 and 3; both call back into this panel's
     * IGetSelectedObjects methods, which tell them apart by identity.
     */
    private GetSelectedObjects lineObjectsSelector;
    private GetSelectedObjects areaObjectSelector;

    /**
     * Its monitor is passed to ControlPanel.prepareAllSelections, and cancelPrepareButton requests
     * cancellation on the same monitor.
     */
    private ToolProgressBar prepareProgressBar;

    private JButton prepareAllButton;
    private JButton cancelPrepareButton;

    /**
     * Built once in the constructor and swapped into prepareButtonsHolder by enabledComponents,
     * one at a time.
     */
    private JPanel prepareButtonPanel;
    private JPanel prepareProgressPanel;

    /**
     * true while the fields are being filled, so listener events are ignored.
     */
    private boolean updatingFields;

    /**
     * overlay blocked.
     */
    private boolean overlayBlocked;

    /**
     * Builds every control and lays them out once. controlPanel must already provide its range of
     * interest component and the profiles, slopes and delivery panels, since all of them are
     * fetched here. Key listeners go on the numeric and class fields, action listeners on the
     * radio and prepare buttons, and an item listener on the width combo box.
     */
    public SectionPanel(ControlPanel parent) {
        this.controlPanel = parent;
        pathRadioButton = OrbitComponents.createRadioButton(Settings
                .getLanguage("cross_sections.section.panel.radiobutton.path",
                        "Cross sections along path"));
        pathRadioButton.addActionListener(this);

        randomRadioButton = OrbitComponents.createRadioButton(Settings
                .getLanguage("cross_sections.section.panel.radiobutton.random",
                        "Random profile"));
        randomRadioButton.addActionListener(this);

        radioGroup = new ButtonGroup();
        radioGroup.add(pathRadioButton);
        radioGroup.add(randomRadioButton);

        // The range of interest component comes from controlPanel; it is fetched again below for
        // the reference panel and the main panel.
        pathComponent = new PathComponent(controlPanel.getApplication(),
                getRangeOfInterestComponent(),
                ControlPanel.CROSS_SECTIONS_DIALOG_TITLE);

        //suffix of the path spatial datasets
        pathComponent.setSuffixName("Profiles");

        //does not show the spatial dataset file in the DataSetList
        pathComponent.setShowPathDataSetInDataSetList(false);

        //does not zoom when a datasets was loaded
        pathComponent.setZoomToDataSet(false);

        //draw the thickness around the path
        pathComponent.setDrawThickness(true);

        //extra z-value of the path
        pathComponent.setExtraZValue(0.2);

        // Dataset changes from the path editor arrive in changedDataSet; the trajectory methods
        // near the end of the class answer the editor's requests for trajectory data.
        pathComponent.addPathListener(this);

        pathComponent.setTrajectoryListener(this);

        pathProgressBar = new ToolProgressBar();
        // ManageProjectUtils builds the button with this panel as its action listener, so its
        // clicks reach actionPerformed.
        cancelFileButton = ManageProjectUtils
                .getCancelButton(this);

        pathLengthLabel = OrbitComponents.createLabel("");

        sectionCountLabel = OrbitComponents.createLabel("");

        //fields for sections
        repeatOffsetField = OrbitComponents.createNumericTextField(VALUE_REPEAT_OFFSET,
                6, 5);
        repeatOffsetField.addKeyListener(this);

        repeatIntervalField = OrbitComponents.createNumericTextField(VALUE_REPEAT_INTERVAL,
                6, 5);
        repeatIntervalField.addKeyListener(this);

        fixedWidthField = OrbitComponents.createNumericTextField(VALUE_SECTION_FIXED_WIDTH,
                6, 5);
        fixedWidthField.addKeyListener(this);

        offsetLeftWidthField = OrbitComponents.createNumericTextField(VALUE_SECTION_OFFSET_WIDTH,
                6, 5);
        offsetLeftWidthField.addKeyListener(this);

        offsetRightWidthField = OrbitComponents.createNumericTextField(VALUE_SECTION_OFFSET_WIDTH,
                6, 5);
        offsetRightWidthField.addKeyListener(this);

        thicknessField = OrbitComponents.createNumericTextField(VALUE_SECTION_THICKNESS,
                6, 5);
        thicknessField.addKeyListener(this);

        heightField = OrbitComponents.createNumericTextField(VALUE_SECTION_HEIGHT,
                6, 5);
        heightField.addKeyListener(this);

        // The class filter tooltips and labels come from DetectionMethod, so they read the same as
        // the detector's own class settings.
        classesIncludeField = OrbitComponents.createTextField(6);
        classesIncludeField.setToolTipText(DetectionMethod.getAutomatedTooltip("detector.classification_classes_include"));
        classesIncludeField.addKeyListener(this);

        classesExcludeField = OrbitComponents.createTextField(6);
        classesExcludeField.setToolTipText(DetectionMethod.getAutomatedTooltip("detector.classification_classes_exclude"));
        classesExcludeField.addKeyListener(this);

        prepareButtonsHolder = OrbitComponents.createPanel(new VerticalLayout());

        // The model starts empty; the four width options are added at the end of the constructor
        // while updatingFields is raised.
        widthOptionComboBox = OrbitComponents.createComboBox(new DefaultComboBoxModel<ItemHolder>());
        widthOptionComboBox.addItemListener(this);

        widthPanel = OrbitComponents.createPanel(new VerticalLayout());
        widthPanel.setBorder(new EmptyBorder(0,15,0,0));


        // Both selectors get this panel as their callback; canSelectNewObjects lets them select
        // only while a datatype exists and the along-path mode is on.
        lineObjectsSelector =
                new GetSelectedObjects(controlPanel.getDesktop(),
                        0, this);

        areaObjectSelector =
                new GetSelectedObjects(controlPanel.getDesktop(),
                        1, this);

        // enabledComponents enables this button only when SectionsManager already holds calculated
        // sections.
        prepareAllButton = OrbitComponents.createButton(Settings
                .getLanguage("cross_sections.section.panel.button.prepare_all_selections",
                        "Prepare All Selections"));
        prepareAllButton.addActionListener(this);

        cancelPrepareButton = ManageProjectUtils
                .getCancelButton(this);

        prepareProgressBar = new ToolProgressBar();

        sectionsWordLabel = OrbitComponents.createLabel("");

        lengthLabel = ManageProjectUtils.getLabelLength();
        offsetLabel = OrbitComponents.createLabel(Settings.getLanguage("cross_sections.section.panel.label.offset",
                "Offset"));
        intervalLabel = OrbitComponents.createLabel(Settings.getLanguage("cross_sections.section.panel.label.interval",
                "Interval"));
        amountLabel = OrbitComponents.createLabel(Settings.getLanguage("cross_sections.section.panel.label.amount",
                "Amount"));
        widthLabel = OrbitComponents.createLabel(Settings.getLanguage("cross_sections.section.panel.label.width",
                "Width"));
        offsetLeftLabel = OrbitComponents.createLabel(Settings.getLanguage("cross_sections.section.panel.label.offset_left",
                "Offset Left"));
        offsetRightLabel = OrbitComponents.createLabel(Settings.getLanguage("cross_sections.section.panel.label.offset_right",
                "Offset Right"));
        thicknessLabel = OrbitComponents.createLabel(Settings.getLanguage("cross_sections.section.panel.label.thickness",
                "Thickness"));
        heightLabel = OrbitComponents.createLabel(Settings.getLanguage("cross_sections.section.panel.label.height",
                "Height"));
        classesTitleLabel = OrbitComponents.createLabel(DetectionMethod.getAutomatedDescription("detector.classification_classes_title"));
        classesTitleLabel.setToolTipText(DetectionMethod.getAutomatedTooltip("detector.classification_classes_title"));

        classesIncludeLabel = OrbitComponents.createLabel(DetectionMethod.getAutomatedDescription("detector.classification_classes_include"));
        classesIncludeLabel.setToolTipText(DetectionMethod.getAutomatedTooltip("detector.classification_classes_include"));
        classesExcludeLabel = OrbitComponents.createLabel(DetectionMethod.getAutomatedDescription("detector.classification_classes_exclude"));
        classesExcludeLabel.setToolTipText(DetectionMethod.getAutomatedTooltip("detector.classification_classes_exclude"));

        repeatOffsetUnitLabel = OrbitComponents.createLabel("");
        repeatIntervalUnitLabel = OrbitComponents.createLabel("");
        fixedWidthUnitLabel = OrbitComponents.createLabel("");
        offsetLeftUnitLabel = OrbitComponents.createLabel("");
        offsetRightUnitLabel = OrbitComponents.createLabel("");
        thicknessUnitLabel = OrbitComponents.createLabel("");
        heightUnitLabel = OrbitComponents.createLabel("");

        //--------------------------------------
        //Section type

        JPanel typePanel = OrbitLookAndFeel.createSideBarPanel();
        // The random profile button is placed above the along-path button.
        typePanel.add(randomRadioButton, VerticalLayout.place(0));
        typePanel.add(pathRadioButton, VerticalLayout.place(0));

        JPanel pathLengthPanel = OrbitComponents.createPanel(new HorizontalLayout());
        pathLengthPanel.add(lengthLabel, HorizontalLayout.place(0));
        pathLengthPanel.add(pathLengthLabel, HorizontalLayout.place(2));

        //--------------------------------------
        //Preparing All Selections

        prepareButtonPanel = ManageProjectUtils.getButtonPanel();
        // prepareButtonPanel and prepareProgressPanel are both built now; only one of them is
        // shown at a time in prepareButtonsHolder.
        prepareButtonPanel.add(prepareAllButton);

        JPanel cancelPreparePanel = ManageProjectUtils.getButtonPanel();
        cancelPreparePanel.add(cancelPrepareButton);

        prepareProgressPanel = ManageProjectUtils.getProgressPanel(cancelPreparePanel, prepareProgressBar);

        //--------------------------------------
        //Create Selections File

        processingPanel = OrbitComponents.createPanel(new BorderLayout());

        JPanel cancelFilePanel = OrbitComponents
                .createPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));

        cancelFilePanel.add(cancelFileButton);
        processingPanel.add(cancelFilePanel, BorderLayout.NORTH);
        // The processing panel puts the cancel button above the progress bar; it replaces the path
        // editor while ControlPanel.processingSection is true.
        processingPanel.add(pathProgressBar.getComponent(), BorderLayout.CENTER);

        /*
        *   Holds either the path component or the processing panel.
        */
        pathContentPanel = OrbitComponents
                .createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0)); //horizontal, vertical

        JPanel pathPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
        pathPanel.add(pathContentPanel, VerticalLayout.place(0, true));
        pathPanel.add(pathLengthPanel, VerticalLayout.place(0, true));

        // Hands pathPanel, the path editor plus its length row, to the range of interest component
        // as its path reference panel; setPanel later calls refreshReferencePanels on it.
        getRangeOfInterestComponent().setReferencePanelPath(pathPanel);

        JPanel repeatOffsetPanel = OrbitComponents.createPanel(new HorizontalLayout());
        repeatOffsetPanel.add(repeatOffsetField, HorizontalLayout.place(0));
        repeatOffsetPanel.add(repeatOffsetUnitLabel, HorizontalLayout.place(2));

        JPanel repeatIntervalPanel = OrbitComponents.createPanel(new HorizontalLayout());
        repeatIntervalPanel.add(repeatIntervalField, HorizontalLayout.place(0));
        repeatIntervalPanel.add(repeatIntervalUnitLabel, HorizontalLayout.place(2));

        JPanel thicknessPanel = OrbitComponents.createPanel(new HorizontalLayout());
        thicknessPanel.add(thicknessField, HorizontalLayout.place(0));
        thicknessPanel.add(thicknessUnitLabel, HorizontalLayout.place(2));

        JPanel heightPanel = OrbitComponents.createPanel(new HorizontalLayout());
        heightPanel.add(heightField, HorizontalLayout.place(0));
        heightPanel.add(heightUnitLabel, HorizontalLayout.place(2));

        // Width

        fixedWidthPanel = OrbitComponents.createPanel(new HorizontalLayout());
        fixedWidthPanel.add(fixedWidthField, HorizontalLayout.place(0));
        fixedWidthPanel.add(fixedWidthUnitLabel, HorizontalLayout.place(2));

        offsetLeftPanel = OrbitComponents.createPanel(new HorizontalLayout());
        offsetLeftPanel.add(offsetLeftWidthField, HorizontalLayout.place(0));
        offsetLeftPanel.add(offsetLeftUnitLabel, HorizontalLayout.place(2));

        offsetRightPanel = OrbitComponents.createPanel(new HorizontalLayout());
        offsetRightPanel.add(offsetRightWidthField, HorizontalLayout.place(0));
        offsetRightPanel.add(offsetRightUnitLabel, HorizontalLayout.place(2));

        JPanel rowPathLength = OrbitComponents.createPanel(new HorizontalLayout());
        rowPathLength.add(sectionCountLabel, HorizontalLayout.place(0));
        rowPathLength.add(sectionsWordLabel, HorizontalLayout.place(5));

        // Repeat

        JPanel repeatTable = OrbitComponents.createPanel(new TableLayout(2, 1));
        // Labels and their value panels are added in pairs, so each label sits just before the row
        // holding its field and unit label.
        repeatTable.add(offsetLabel);
        repeatTable.add(repeatOffsetPanel);
        repeatTable.add(intervalLabel);
        repeatTable.add(repeatIntervalPanel);
        repeatTable.add(thicknessLabel);
        repeatTable.add(thicknessPanel);

        // Sections

        JPanel sectionTable = OrbitComponents.createPanel(new TableLayout(2, 1));
        sectionTable.add(amountLabel);
        sectionTable.add(rowPathLength);
        sectionTable.add(heightLabel);
        sectionTable.add(heightPanel);

        // The class filter table is indented by an empty left border, the same inset widthPanel
        // uses, so both sit under their headings.
        JPanel classesTable = OrbitComponents.createPanel(new TableLayout(2, 1));
        classesTable.setBorder(new EmptyBorder(0,15,0,0));
        classesTable.add(classesIncludeLabel);
        classesTable.add(classesIncludeField);
        classesTable.add(classesExcludeLabel);
        classesTable.add(classesExcludeField);

        JPanel widthOptionPanel = OrbitComponents.createPanel(new HorizontalLayout());
        widthOptionPanel.add(widthLabel, HorizontalLayout.place(0));
        widthOptionPanel.add(widthOptionComboBox, HorizontalLayout.place(5));

        JPanel widthPathPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0f));
        widthPathPanel.add(widthOptionPanel, VerticalLayout.place(0));
        widthPathPanel.add(widthPanel, VerticalLayout.place(5));

        JPanel selectionsPanel = OrbitLookAndFeel.createSideBarPanel();
        selectionsPanel.setLayout(new VerticalLayout(0, 0.5f));
        selectionsPanel.add(repeatTable, VerticalLayout.place(0, 0.0f));
        selectionsPanel.add(widthPathPanel, VerticalLayout.place(5, 0.0f));
        selectionsPanel.add(sectionTable, VerticalLayout.place(5, 0.0f));
        selectionsPanel.add(classesTitleLabel, VerticalLayout.place(5, 0.0f));
        selectionsPanel.add(classesTable, VerticalLayout.place(1, 0.0f));
        selectionsPanel.add(prepareButtonsHolder, VerticalLayout.place(5, true));

        JPanel typeBlock = OrbitLookAndFeel.createSideBarTitledPanel(OrbitNaming
                .getTextSupplement(Settings.getLanguage(
                        "cross_sections.label.type", "Type of Section")),
                new JComponent[]{typePanel});

        JPanel sectionBock = new BlockPanel(Settings.getLanguage(
                "cross_sections.section.panel.label.cross_sections", "Sections"), selectionsPanel)
                .getPanel();

        // Stacks the range of interest component, the type block, the sections block and the
        // profiles, slopes and delivery panels owned by controlPanel.
        mainPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));

        mainPanel.add(getRangeOfInterestComponent().getComponent(),
                VerticalLayout.place(0, true));

        mainPanel.add(typeBlock, VerticalLayout.place(2, true));
        mainPanel.add(sectionBock, VerticalLayout.place(2, true));
        mainPanel.add(controlPanel.getProfilesPanel(), VerticalLayout.place(2, true));
        mainPanel.add(controlPanel.getSlopesPanel(), VerticalLayout.place(2, true));
        mainPanel.add(controlPanel.getDeliveryPanel(), VerticalLayout.place(2, true));

        //---------------------
        //set combo box

        SectionPanel panel = this;
        // The flag is raised while the model is filled because adding the first element to an
        // empty DefaultComboBoxModel selects it, and the resulting item event must not reach
        // itemStateChanged and trigger saveAndRefresh.
        panel.updatingFields = true;
        DefaultComboBoxModel<ItemHolder> comboBoxModel = (DefaultComboBoxModel<ItemHolder>) panel.widthOptionComboBox.getModel();
        comboBoxModel.removeAllElements();

        // The wrapped values are the width options that enabledComponents switches on: 0 fixed
        // width, 1 left and right offsets, 2 two line objects, 3 one area object.
        comboBoxModel.addElement(new ItemHolder(0,
                Settings.getLanguage("cross_sections.section.panel.width_option.fixed", "Fixed")));
        comboBoxModel.addElement(new ItemHolder(1,
                Settings.getLanguage("cross_sections.section.panel.width_option.offset", "Left / Right Offset")));
        comboBoxModel.addElement(new ItemHolder(2,
                Settings.getLanguage("cross_sections.section.panel.width_option.line", "By 2 Line Objects")));
        comboBoxModel.addElement(new ItemHolder(3,
                Settings.getLanguage("cross_sections.section.panel.width_option.area", "By 1 Area Object")));

        panel.updatingFields = false;
    }

    /**
     * Gets the RangeOfInterestComponent
     * @return RangeOfInterestComponent
     */
    public final RangeOfInterestComponent getRangeOfInterestComponent() {
        return controlPanel.getRangeOfInterestComponent();
    }

    /**
     * Gets the JComponent.
     * @return JComponent
     */
    public final JComponent getComponent() {
        return mainPanel;
    }

    /**
     * Calls the method "updateComponent()" in the class PathComponent.
     */
    public final void updatePathComponent() {
        // The null check lets callers ask for an update without regard to whether the path
        // component exists.
        if (pathComponent != null) {
            pathComponent.updateComponent();
        }
    }

    /**
     * Sets the PathComponent to draw only lines for random profiles.
     */
    public final void setDrawOnlyLinesPathComponent() {
        // Random profiles draw only lines, while the along-path mode keeps the thickness drawing
        // turned on in the constructor.
        pathComponent.setDrawOnlyLines(controlPanel.isRandomProfile());
    }

    /**
     * Gets the CRSSpatialObject associated with the PathComponent.
     * @return CRSSpatialObject.
     */
    public final CRSSpatialObject getPath() {
        // In along-path mode the object comes from the path editor; for a random profile it is
        // SectionsManager's free section, which zoomToPathDataSet treats as possibly null.
        if (controlPanel.isCrossSectionAlongPath()) {
            return pathComponent.getSpatialObjectPath();
        } else {
            return controlPanel.getSectionsManager().getFreeSection();
        }
    }

    /**
     * Zooms to the path dataset, or to the bounds of the free section for a random profile.
     * @param selectDataSet boolean passed on to the PathComponent.
     */
    public final void zoomToPathDataSet(boolean selectDataSet) {
        // Any exception while zooming is logged instead of thrown, so actionPerformed finishes its
        // type switch even when zooming fails.
        try {
            if (controlPanel.isCrossSectionAlongPath()) {
                I_DataSet pathDataSet = getPathDataSet();
                if (pathDataSet != null) {
                    pathComponent.zoomToDataSet(pathDataSet, selectDataSet);
                }
            } else {
                CRSSpatialObject freeSection = controlPanel.getSectionsManager().getFreeSection();
                if (freeSection != null) {
                    pathComponent.zoomToBounds(freeSection.getSpatialBounds(), selectDataSet);
                }
            }
        } catch (Exception ex) {
            Message.printError("SectionPanel", ex, "Error while zoom to path dataset");
        }
    }

    /**
     * Fill the settings in the components.
     */
    public final void setPanel() {
        // setPanel raises updatingFields for the whole refill so combo selection changes made
        // while filling do not trigger saveAndRefresh through itemStateChanged.
        updatingFields = true;
        SectionsDataType datatype = controlPanel.getDataType();

        if (datatype == null) {

            // Without a datatype the range of interest is put on its path option and random
            // profile becomes the selected type.
            getRangeOfInterestComponent().setOptionPath();
            getRangeOfInterestComponent().refreshReferencePanels();
            pathRadioButton.setSelected(false);
            randomRadioButton.setSelected(true);

        } else {
            String typeProfile = datatype.getSettingsItem().getTypeProfile();
            // A type profile of "0" selects along-path and any other value selects random profile,
            // matching saveTypeProfile(0) and saveTypeProfile(1) in actionPerformed.
            if (typeProfile.equals("0")) {// along path
                pathRadioButton.setSelected(true);
                randomRadioButton.setSelected(false);
            } else { // random profile
                pathRadioButton.setSelected(false);
                randomRadioButton.setSelected(true);
            }
            getRangeOfInterestComponent().refreshReferencePanels();
        }

        // These calls run after the radio buttons are set, because each branches on the section
        // type.
        setDrawOnlyLinesPathComponent();
        setRepeatFields();
        setSectionFields();

        if (datatype == null) {
            pathComponent.setPathDirectory(null);
            pathComponent.setPointCloudFile(null);
            pathLengthLabel.setText("");
            sectionCountLabel.setText("");
            sectionsWordLabel.setText("");

        } else {
            // With a datatype the path editor is pointed at its path directory and point cloud
            // file, then sections are recalculated from the current path dataset and the labels
            // and unit suffixes refreshed.
            pathComponent.setPathDirectory(datatype.getPathDirectory());
            pathComponent.setPointCloudFile(datatype.getOpcFile());

            createSections(getPathDataSet());
            setLabels();

            controlPanel.refreshSection2();
        }
        updatingFields = false;
    }

    /**
     * Refresh section panel.
     */
    private void refreshPanel() {
        // Same refill as setPanel, but it leaves the range of interest option and reference panels
        // untouched; it runs after a type switch and after processing.
        updatingFields = true;
        SectionsDataType datatype = controlPanel.getDataType();

        if (datatype != null) {
            String typeProfile = datatype.getSettingsItem().getTypeProfile();
            if (typeProfile.equals("0")) {// along path
                pathRadioButton.setSelected(true);
                randomRadioButton.setSelected(false);
            } else { // random profile
                pathRadioButton.setSelected(false);
                randomRadioButton.setSelected(true);
            }
        } else {
            pathRadioButton.setSelected(false);
            randomRadioButton.setSelected(true);
        }

        setDrawOnlyLinesPathComponent();
        setRepeatFields();
        setSectionFields();

        if (datatype == null) {
            pathComponent.setPathDirectory(null);
            pathComponent.setPointCloudFile(null);
            pathLengthLabel.setText("");
            sectionCountLabel.setText("");
            sectionsWordLabel.setText("");

        } else {
            pathComponent.setPathDirectory(datatype.getPathDirectory());
            pathComponent.setPointCloudFile(datatype.getOpcFile());

            createSections(getPathDataSet());
            setLabels();

            controlPanel.refreshSection2();
        }
        updatingFields = false;
    }

    /**
     * Update the path length label.
     */
    private void updatePathLengthLabel() {
        if (controlPanel.isCrossSectionAlongPath()) {
            // Both lengths come as ready-made strings, from the path editor or from
            // SectionsManager, so no unit conversion happens here.
            pathLengthLabel.setText(pathComponent.getStringPathLength());
        } else {
            pathLengthLabel.setText(controlPanel.getSectionsManager().getStringFreeSectionLength());
        }
    }

    /**
     * Gets the path length.
     * @return String.
     */
    public final String getPathLength() {
        // Returns null for random profiles even though the label then shows the free section
        // length, so callers must handle null.
        if (controlPanel.isCrossSectionAlongPath()) {
            return pathLengthLabel.getText();
        } else {
            return null;
        }
    }

    /**
     * Set the label texts.
     */
    public final void setLabels() {
        // Refills the fields, the path length and then the unit suffixes from UnitManager, so
        // after a display unit change the field text and the seven unit labels agree.
        setRepeatFields();
        setSectionFields();
        updatePathLengthLabel();

        SectionPanel panel = this;
        String suffixUnit = UnitManager.getSuffixUnit(null);
        panel.repeatOffsetUnitLabel.setText(suffixUnit);
        panel.repeatIntervalUnitLabel.setText(suffixUnit);
        panel.fixedWidthUnitLabel.setText(suffixUnit);
        panel.offsetLeftUnitLabel.setText(suffixUnit);
        panel.offsetRightUnitLabel.setText(suffixUnit);
        panel.thicknessUnitLabel.setText(suffixUnit);
        panel.heightUnitLabel.setText(suffixUnit);
    }

    /**
     * Set the new z in the spatial object.
     * @param fixedZ double, the new Z.
     */
    public final void setNewZ(double fixedZ) {
        pathComponent.setNewZ(fixedZ);
    }

    /**
     * Gets the spatial dataset that contains the spatial object.
     * @return Spatial Dataset
     */
    public final I_DataSet getPathDataSet() {
        return pathComponent.getPathDataSet();
    }

    /**
     * Gets the progress monitor for the file.
     * @return DefaultProgressMonitor.
     */
    public final DefaultProgressMonitor getProgressMonitorCreateSelectionFile() {
        return pathProgressBar.getMonitor();
    }

    /**
     * Set enabled the fields.
     * @param enabled boolean.
     */
    private void setFieldsEnabled(boolean enabled) {
        // Turns every settings field, its label, its unit label and both object selectors on or
        // off together. fixedWidthField also loses editability when disabled, which
        // enabledComponents relies on to show it read-only for random profiles.
        repeatOffsetField.setEnabled(enabled);
        repeatIntervalField.setEnabled(enabled);
        fixedWidthField.setEnabled(enabled);
        fixedWidthField.setEditable(enabled);
        // Resets the fixed width text color to that of a plain text field, undoing the read-only
        // color that enabledComponents sets for random profiles.
        fixedWidthField.setForeground(OrbitComponents.createTextField().getForeground());
        offsetLeftWidthField.setEnabled(enabled);
        offsetRightWidthField.setEnabled(enabled);
        thicknessField.setEnabled(enabled);
        heightField.setEnabled(enabled);
        classesIncludeField.setEnabled(enabled);
        classesExcludeField.setEnabled(enabled);

        amountLabel.setEnabled(enabled);
        offsetLabel.setEnabled(enabled);
        intervalLabel.setEnabled(enabled);
        widthLabel.setEnabled(enabled);
        offsetLeftLabel.setEnabled(enabled);
        offsetRightLabel.setEnabled(enabled);
        thicknessLabel.setEnabled(enabled);
        heightLabel.setEnabled(enabled);
        classesTitleLabel.setEnabled(enabled);
        classesIncludeLabel.setEnabled(enabled);
        classesExcludeLabel.setEnabled(enabled);

        repeatOffsetUnitLabel.setEnabled(enabled);
        repeatIntervalUnitLabel.setEnabled(enabled);
        fixedWidthUnitLabel.setEnabled(enabled);
        offsetLeftUnitLabel.setEnabled(enabled);
        offsetRightUnitLabel.setEnabled(enabled);
        thicknessUnitLabel.setEnabled(enabled);
        heightUnitLabel.setEnabled(enabled);

        lineObjectsSelector.setEnabled(enabled);
        areaObjectSelector.setEnabled(enabled);
    }

    /**
     * Set enabled or disabled components due to state changes in the object.
     */
    public final void enabledComponents() {

        //set enabled fields
        if (controlPanel.busy()) {

            // While controlPanel is busy every control is disabled, the same as when no datatype
            // is loaded.
            getRangeOfInterestComponent().enabledComponents(false);
            pathRadioButton.setEnabled(false);
            randomRadioButton.setEnabled(false);
            pathComponent.enabledComponents(false);

            lengthLabel.setEnabled(false);
            setFieldsEnabled(false);

            prepareAllButton.setEnabled(false);

            pathLengthLabel.setEnabled(false);
            sectionsWordLabel.setEnabled(false);
            sectionCountLabel.setEnabled(false);
            widthOptionComboBox.setEnabled(false);


        } else {

            SectionsDataType datatype = controlPanel.getDataType();
            if (datatype == null) {

                getRangeOfInterestComponent().enabledComponents(false);

                randomRadioButton.setEnabled(false);
                pathRadioButton.setEnabled(false);
                pathComponent.enabledComponents(false);

                lengthLabel.setEnabled(false);
                setFieldsEnabled(false);

                prepareAllButton.setEnabled(false);

                pathLengthLabel.setEnabled(false);
                sectionsWordLabel.setEnabled(false);
                sectionCountLabel.setEnabled(false);
                widthOptionComboBox.setEnabled(false);

            } else {

                // With a datatype the range of interest, type radios, path editor and length label
                // are usable; the section settings below also need a path dataset.
                getRangeOfInterestComponent().enabledComponents(true);

                randomRadioButton.setEnabled(true);
                pathRadioButton.setEnabled(true);

                pathComponent.enabledComponents(true);

                lengthLabel.setEnabled(true);

                pathLengthLabel.setEnabled(true);

                I_DataSet dataset = getPathDataSet();
                // Without a path dataset there is nothing to cut into sections, so the settings,
                // counts and width combo stay disabled.
                if (dataset == null) {
                    prepareAllButton.setEnabled(false);
                    setFieldsEnabled(false);
                    sectionsWordLabel.setEnabled(false);
                    sectionCountLabel.setEnabled(false);
                    widthOptionComboBox.setEnabled(false);

                } else {

                    // Preparing all selections is offered only once SectionsManager holds
                    // calculated sections.
                    prepareAllButton.setEnabled(controlPanel.getSectionsManager().hasSections());

                    if (controlPanel.isCrossSectionAlongPath()) {

                        setFieldsEnabled(true);
                        sectionsWordLabel.setEnabled(true);
                        sectionCountLabel.setEnabled(true);
                        widthOptionComboBox.setEnabled(true);

                    } else {

                        // Random profile: all settings are disabled first, then thickness, fixed
                        // width, height and the class filters are re-enabled. fixedWidthField
                        // stays non-editable from setFieldsEnabled(false), so it only shows the
                        // free section length in the read-only color. Repeat offset, interval,
                        // offsets, selectors and the width combo stay off.
                        setFieldsEnabled(false);
                        thicknessField.setEnabled(true);
                        fixedWidthField.setEnabled(true);
                        fixedWidthField.setForeground(OrbitComponents.createTextFieldNotEditable().getForeground());
                        heightField.setEnabled(true);
                        classesIncludeField.setEnabled(true);
                        classesExcludeField.setEnabled(true);

                        widthLabel.setEnabled(true);
                        thicknessLabel.setEnabled(true);
                        heightLabel.setEnabled(true);
                        classesTitleLabel.setEnabled(true);
                        classesIncludeLabel.setEnabled(true);
                        classesExcludeLabel.setEnabled(true);

                        fixedWidthUnitLabel.setEnabled(true);
                        thicknessUnitLabel.setEnabled(true);
                        heightUnitLabel.setEnabled(true);

                        sectionsWordLabel.setEnabled(false);
                        sectionCountLabel.setEnabled(false);
                        widthOptionComboBox.setEnabled(false);
                    }
                }
            }
        }

        //----------------
        //set button (Cancel) Prepare All Selections

        SectionPanel panel = this;
        // Emptying and re-adding on every call keeps exactly one child in the holder; revalidate
        // and repaint make Swing lay out and draw the new child.
        panel.prepareButtonsHolder.removeAll();

        if (panel.controlPanel.preparingAllSelections()) {

            panel.prepareButtonsHolder.add(panel.prepareProgressPanel, VerticalLayout.place(0, true));

        } else {

            panel.prepareButtonsHolder.add(panel.prepareButtonPanel, VerticalLayout.place(0, true));
        }

        panel.prepareButtonsHolder.revalidate();
        panel.prepareButtonsHolder.repaint();

        //----------------
        //set button (Cancel) Create Selection File

        panel = this;
        panel.pathContentPanel.removeAll();

        // While a section is processed the path editor is replaced by the cancel button and
        // progress bar.
        if (panel.controlPanel.processingSection()) {

            panel.pathContentPanel.add(panel.processingPanel);

        } else {

            panel.pathContentPanel.add(panel.pathComponent.getComponent());
        }
        panel.pathContentPanel.revalidate();
        panel.pathContentPanel.repaint();

        //----------------
        //set options for width of a section along a profile

        panel = this;

        // The layout is swapped to match the option. It is read from the datatype rather than the
        // combo, so the panel reflects the saved setting; with no datatype or an option outside 0
        // to 3 the panel is left empty.
        panel.widthPanel.removeAll();

        SectionsDataType datatype = panel.controlPanel.getDataType();
        if (datatype != null) {

            int option = datatype.getWidthOption();

            if (option == 0) {

                panel.widthPanel.setLayout(new HorizontalLayout());
                panel.widthPanel.add(panel.fixedWidthPanel, HorizontalLayout.place(0));

            } else if (option == 1) {

                panel.widthPanel.setLayout(new TableLayout(2, 1));
                panel.widthPanel.add(panel.offsetLeftLabel);
                panel.widthPanel.add(panel.offsetLeftPanel);
                panel.widthPanel.add(panel.offsetRightLabel);
                panel.widthPanel.add(panel.offsetRightPanel);


            } else if (option == 2) {

                panel.widthPanel.setLayout(new HorizontalLayout());
                panel.widthPanel.add(panel.lineObjectsSelector.getButton(), HorizontalLayout.place(0));

            } else if (option == 3) {

                panel.widthPanel.setLayout(new HorizontalLayout());
                panel.widthPanel.add(panel.areaObjectSelector.getButton(), HorizontalLayout.place(0));
            }
        }
        panel.widthPanel.revalidate();
        panel.widthPanel.repaint();
    }

    /**
     * set text in field repeat offset
     * @param value String.
     */
    private void setRepeatOffsetText(String value) {
        // null clears the field; otherwise the stored text is read as meters, with
        // VALUE_REPEAT_OFFSET passed as the fallback for text Numbers.getDouble cannot read, and
        // shown through UnitManager in the display unit.
        if (value == null) {
            repeatOffsetField.setText("");
        } else {
            double meters = Numbers.getDouble(value, VALUE_REPEAT_OFFSET);
            String text = UnitManager.getUnitValue1(meters, 2, false,
                    false, null, null);
            repeatOffsetField.setText(text);
        }
    }

    /**
     * set text in field repeat interval
     * @param value String.
     */
    private void setRepeatIntervalText(String value) {
        if (value == null) {
            repeatIntervalField.setText("");
        } else {
            // Same conversion as setRepeatOffsetText, with VALUE_REPEAT_INTERVAL as the fallback.
            double meters = Numbers.getDouble(value, VALUE_REPEAT_INTERVAL);
            String text = UnitManager.getUnitValue1(meters, 2, false,
                    false, null, null);
            repeatIntervalField.setText(text);
        }
    }

    /**
     * Fill the fields in the SectionPanel with the datatype settings.
     */
    private void setRepeatFields() {
        // Without a datatype both fields are cleared. Along a path the stored settings are shown,
        // and a null setting is passed as an empty string so it still goes through the numeric
        // conversion instead of clearing the field.
        SectionsDataType datatype = controlPanel.getDataType();
        if (datatype == null) {
            setRepeatOffsetText(null);
            setRepeatIntervalText(null);
        } else {
            if (controlPanel.isCrossSectionAlongPath()) {
                SettingsItem settingsItem = datatype.getSettingsItem();

                String offset = settingsItem.getRepeatOffset();
                if (offset == null) {
                    setRepeatOffsetText("");
                } else {
                    setRepeatOffsetText(offset);
                }

                String interval = settingsItem.getRepeatInterval();
                if (interval == null) {
                    setRepeatIntervalText("");
                } else {
                    setRepeatIntervalText(interval);
                }
            } else {
                // Random profiles show 0 for offset and interval; enabledComponents keeps both
                // fields disabled in that mode.
                setRepeatOffsetText("0.0");
                setRepeatIntervalText("0.0");
            }
        }
    }

    /**
     * set text in combo box width option.
     * @param value String.
     */
    private void setWidthOption(String value) {

        // The flag stays raised while the selection changes so itemStateChanged ignores the event
        // and no save is triggered.
        updatingFields = true;
        if (value != null) {

            // VALUE_WIDTH_OPTION is passed as the fallback for text that cannot be read as an
            // integer.
            int option = Numbers.getInteger(value, VALUE_WIDTH_OPTION);

            ItemHolder itemHolder;
            int result;

            //search option at the combo box
            DefaultComboBoxModel<ItemHolder> comboBoxModel =
                    (DefaultComboBoxModel<ItemHolder>) widthOptionComboBox.getModel();

            int items = comboBoxModel.getSize();

            // Searches by wrapped value, not by index; with no match the current selection is left
            // as it was. For example "2" matches the third item, the two line objects option.
            for (int i = 0; i < items; i++) {

                itemHolder = comboBoxModel.getElementAt(i);
                result = (Integer) itemHolder.getObject();

                if (result == option) {

                    widthOptionComboBox.setSelectedIndex(i);
                    break;
                }
            }

        } else {

            // A null value selects the first item, the fixed width option.
            widthOptionComboBox.setSelectedIndex(0);
        }
        updatingFields = false;
    }

    /**
     * set text in field fixed width.
     * @param value String.
     */
    private void setFixedWidthText(String value) {
        if (value == null) {
            fixedWidthField.setText("");
        } else {
            // The stored width is read as meters with VALUE_SECTION_FIXED_WIDTH as the fallback
            // and converted to display units.
            double meters = Numbers.getDouble(value,
                    VALUE_SECTION_FIXED_WIDTH);
            String text = UnitManager.getUnitValue1(meters,
                    2, false, false, null, null);
            fixedWidthField.setText(text);
        }
    }

    /**
     * set text in field offset left width.
     * @param value String.
     */
    private void setOffsetLeftText(String value) {
        if (value == null) {
            offsetLeftWidthField.setText("");
        } else {
            // Both offset fields share VALUE_SECTION_OFFSET_WIDTH as their fallback.
            double meters = Numbers.getDouble(value,
                    VALUE_SECTION_OFFSET_WIDTH);
            String text = UnitManager.getUnitValue1(meters,
                    2, false, false, null, null);
            offsetLeftWidthField.setText(text);
        }
    }

    /**
     * set text in field offset right width.
     * @param value String.
     */
    private void setOffsetRightText(String value) {
        if (value == null) {
            offsetRightWidthField.setText("");
        } else {
            double meters = Numbers.getDouble(value,
                    VALUE_SECTION_OFFSET_WIDTH);
            String text = UnitManager.getUnitValue1(meters,
                    2, false, false, null, null);
            offsetRightWidthField.setText(text);
        }
    }

    /**
     * set text in field thickness.
     * @param value String.
     */
    private void setThicknessText(String value) {
        if (value == null) {
            thicknessField.setText("");
        } else {
            // Thickness is read as meters with VALUE_SECTION_THICKNESS as the fallback;
            // changedDataSet also writes the laser point spacing through this method.
            double meters = Numbers.getDouble(value,
                    VALUE_SECTION_THICKNESS);
            String text = UnitManager.getUnitValue1(meters,
                    2, false, false, null, null);
            thicknessField.setText(text);
        }
    }

    /**
     * set text in field height.
     * @param value String.
     */
    private void setHeightText(String value) {
        if (value == null) {
            heightField.setText("");
        } else {
            double meters = Numbers.getDouble(value,
                    VALUE_SECTION_HEIGHT);
            String text = UnitManager.getUnitValue1(meters,
                    2, false, false, null, null);
            heightField.setText(text);
        }
    }

    /**
     * set text in field classes to include.
     * @param value String.
     */
    private void setClassesIncludeText(String value) {
        if (value == null) {
            classesIncludeField.setText("");
        } else {
            // Class filters are shown as stored, with no unit conversion.
            classesIncludeField.setText(value);
        }
    }

    /**
     * set text in field classes to exclude.
     * @param value String.
     */
    private void setClassesExcludeText(String value) {
        if (value == null) {
            classesExcludeField.setText("");
        } else {
            classesExcludeField.setText(value);
        }
    }

    /**
     * Fill the fields for section with the datatype settings.
     */
    private void setSectionFields() {
        // Without a datatype every section field is cleared and the combo falls back to its first
        // item.
        SectionsDataType datatype = controlPanel.getDataType();
        if (datatype == null) {

            setWidthOption(null);
            setFixedWidthText(null);
            setOffsetLeftText(null);
            setOffsetRightText(null);
            setThicknessText(null);
            setHeightText(null);
            setClassesIncludeText(null);
            setClassesExcludeText(null);

        } else {

            if (controlPanel.isCrossSectionAlongPath()) {

                SettingsItem settingsItem = datatype.getSettingsItem();

                // A null setting is passed on as an empty string, so the numeric setters still
                // convert it with their defaults instead of clearing.
                String width = settingsItem.getSectionWidthOption();

                if (width == null) {
                    setWidthOption("");
                } else {
                    setWidthOption(width);
                }

                width = settingsItem.getSectionFixedWidth();
                if (width == null) {
                    setFixedWidthText("");
                } else {
                    setFixedWidthText(width);
                }

                width = settingsItem.getSectionOffsetLeftWidth();
                if (width == null) {
                    setOffsetLeftText("");
                } else {
                    setOffsetLeftText(width);
                }

                width = settingsItem.getSectionOffsetRightWidth();
                if (width == null) {
                    setOffsetRightText("");
                } else {
                    setOffsetRightText(width);
                }

                String thickness = settingsItem.getSectionThickness();
                if (thickness == null) {
                    setThicknessText("");
                } else {
                    setThicknessText(thickness);
                }

                String height = settingsItem.getSectionHeight();

                if (height == null) {
                    setHeightText("");
                } else {
                    setHeightText(height);
                }

                String classes = settingsItem.getClassesInclude();

                if (classes == null) {
                    setClassesIncludeText("");
                } else {
                    setClassesIncludeText(classes);
                }

                classes = settingsItem.getClassesExclude();

                if (classes == null) {
                    setClassesExcludeText("");
                } else {
                    setClassesExcludeText(classes);
                }

            } else {

                SettingsItem settingsItem = datatype.getSettingsItem();

                // Random profiles still take the width option from the settings, but the width
                // itself comes from the free section, and the offset fields get empty strings.
                String width = settingsItem.getSectionWidthOption();

                if (width == null) {
                    setWidthOption("");
                } else {
                    setWidthOption(width);
                }

                // The free section length is turned into a string and parsed again by
                // setFixedWidthText, which converts it to display units; the field is read-only in
                // this mode and only reports that length.
                setFixedWidthText(controlPanel.getSectionsManager().getLengthOfFreeSection() + "");

                setOffsetLeftText("");

                setOffsetRightText("");

                String thickness = settingsItem.getSectionThickness();
                if (thickness == null) {
                    setThicknessText("");
                } else {
                    setThicknessText(thickness);
                }

                String height = settingsItem.getSectionHeight();

                if (height == null) {
                    setHeightText("");
                } else {
                    setHeightText(height);
                }

                String classes = settingsItem.getClassesInclude();

                if (classes == null) {
                    setClassesIncludeText("");
                } else {
                    setClassesIncludeText(classes);
                }

                classes = settingsItem.getClassesExclude();

                if (classes == null) {
                    setClassesExcludeText("");
                } else {
                    setClassesExcludeText(classes);
                }
            }
        }
    }

    /**
     * Get whether the cross sections along path option is selected.
     * @return boolean
     */
    public final boolean isCrossSectionAlongPath() {
        // Reads the radio button directly; the rest of this class asks
        // ControlPanel.isCrossSectionAlongPath instead.
        return pathRadioButton.isSelected();
    }

    /**
     * Get random profile option.
     * @return boolean
     */
    public final boolean isRandomProfile() {
        return randomRadioButton.isSelected();
    }

    /**
     * Get repeat offset in the text field
     * @return double
     */
    public final double getRepeatOffset() {
        // The text is in display units; unreadable text falls back to VALUE_REPEAT_OFFSET, and the
        // number is converted to meters by UnitManager.
        String text = repeatOffsetField.getText();
        double number = Numbers.getDouble(text, VALUE_REPEAT_OFFSET);
        double meters = UnitManager.getMeterValue(number, null);
        return meters;
    }

    /**
     * Get repeat interval in the text field
     * @return double
     */
    public final double getRepeatInterval() {
        String text = repeatIntervalField.getText();
        // Same conversion as getRepeatOffset, with VALUE_REPEAT_INTERVAL as the fallback, so an
        // unreadable field yields 5.0 taken as display units before conversion.
        double number = Numbers.getDouble(text, VALUE_REPEAT_INTERVAL);
        double meters = UnitManager.getMeterValue(number, null);
        return meters;
    }

    /**
     * Get the width option of the section object.
     * @return int.
     */
    public final int getSectionWidthOption() {
        // Returns the Integer wrapped by the selected item, which matches the option numbers used
        // by enabledComponents and setWidthOption.
        ItemHolder itemHolder = (ItemHolder) widthOptionComboBox
                .getSelectedItem();
        int result = (Integer) itemHolder.getObject();
        return result;
    }

    /**
     * Get fixed width of the cross section in the text field
     * @return double
     */
    public final double getSectionFixedWidth() {
        String text = fixedWidthField.getText();
        // Each section getter follows the same path: read display-unit text, fall back to the
        // field's default, convert to meters.
        double number = Numbers.getDouble(text,
                VALUE_SECTION_FIXED_WIDTH);
        double meters = UnitManager.getMeterValue(number, null);
        return meters;
    }

    /**
     * Get the offset left width of the cross section in the text field
     * @return double
     */
    public final double getSectionOffsetLeftWidth() {
        String text = offsetLeftWidthField.getText();
        double number = Numbers.getDouble(text,
                VALUE_SECTION_OFFSET_WIDTH);
        double meters = UnitManager.getMeterValue(number, null);
        return meters;
    }

    /**
     * Get the offset right width of the cross section in the text field
     * @return double
     */
    public final double getSectionOffsetRightWidth() {
        String text = offsetRightWidthField.getText();
        double number = Numbers.getDouble(text,
                VALUE_SECTION_OFFSET_WIDTH);
        double meters = UnitManager.getMeterValue(number, null);
        return meters;
    }

    /**
     * Get section thickness in the text field
     * @return double
     */
    public final double getSectionThickness() {
        String text = thicknessField.getText();
        double number = Numbers.getDouble(text,
                VALUE_SECTION_THICKNESS);
        double meters = UnitManager.getMeterValue(number, null);
        return meters;
    }

    /**
     * Get section height in the text field
     * @return double
     */
    public final double getSectionHeight() {
        String text = heightField.getText();
        double number = Numbers.getDouble(text,
                VALUE_SECTION_HEIGHT);
        double meters = UnitManager.getMeterValue(number, null);
        return meters;
    }

    /**
     * Get the classes to include of the cross section.
     * @return String
     */
    public final String getClassesInclude() {
        String classes = classesIncludeField.getText();
        // A null text is replaced by an empty string, so callers never receive null.
        if (classes == null) {
            classes = "";
        }
        return classes;
    }

    /**
     * Get the classes to exclude of the cross section.
     * @return String
     */
    public final String getClassesExclude() {
        String classes = classesExcludeField.getText();
        if (classes == null) {
            classes = "";
        }
        return classes;
    }

    /**
     * Create sections
     * @param iDataSet I_DataSet
     */
    private void createSections(I_DataSet iDataSet) {
        Message.print("SectionPanel", "- CREATE SECTIONS DATASET -");

        // The along-path flag tells SectionsManager whether to cut sections along the path dataset
        // or to use the free section.
        boolean externPath = controlPanel.isCrossSectionAlongPath();
        SectionsManager manager = controlPanel.getSectionsManager();
        manager.calculateSections(externPath, iDataSet);

        int secCount;
        if (externPath) {
            secCount = manager.sizeSections();
            sectionCountLabel.setText(secCount + "");
            // The count picks the word: 1 gives "1 section", while 0 or 3 give "0 sections" or "3
            // sections".
            if (secCount != 1) {
                sectionsWordLabel.setText(Settings
                        .getLanguage("cross_sections.section.panel.label.sections", "sections"));
            } else {
                sectionsWordLabel.setText(Settings
                        .getLanguage("cross_sections.section.panel.label.section", "section"));
            }

        } else {
            // Random profiles have no section count, so both labels are blanked.
            sectionCountLabel.setText("");
            sectionsWordLabel.setText("");
        }
    }

    /**
     * Clear the point cloud parameters and the process panel, delete the sections dataset
     * and the section directories, and clear the sections manager.
     */
    private void clearSections() {
        // Clears the point cloud parameters and process panel, then closes the datatype's datasets
        // before deleting the sections dataset, the section directories and the analyze directory
        // contents. The manager is cleared last, and enabledComponents then runs so controls match
        // the empty state.
        controlPanel.clearPointcloudParameters();
        controlPanel.clearProcessPanel();

        SectionsDataType datatype = controlPanel.getDataType();
        if (datatype != null) {

            datatype.closeDataSets();
            datatype.deleteSectionsDataSet();

            File analyzeDir = datatype.getAnalyzeDirectory();
            SectionsDataType.deleteSectionDirectories(analyzeDir);

            DetectionUtils.clearAnalyzeDirectory(analyzeDir);
        }

        SectionsManager manager = controlPanel.getSectionsManager();
        manager.clearManager();

        controlPanel.enabledComponents();
    }

    /**
     * Handles the radio buttons, the prepare all selections button and the cancel buttons.
     */
    @Override
    public final void actionPerformed(ActionEvent e) {

        // Switching to along-path clears the current output, stores type 0, refreshes the panels
        // and zooms to the path dataset.
        if (pathRadioButton == e.getSource()) {

            clearSections();
            controlPanel.saveTypeProfile(0);
            refreshAfterChange();

            zoomToPathDataSet(true);

        } else if (randomRadioButton == e.getSource()) {

            clearSections();
            controlPanel.saveTypeProfile(1);
            // Random profiles also reset the width option to 0, the fixed width whose field
            // setSectionFields fills from the free section length.
            controlPanel.saveWidthOption(0);
            refreshAfterChange();

            zoomToPathDataSet(true);

        } else if (prepareAllButton == e.getSource()) {

            Message.print("SectionPanel", "Start preparing all selections");
            // The progress bar's monitor is handed over so the prepare run reports into
            // prepareProgressPanel and can be cancelled through it.
            controlPanel.prepareAllSelections(prepareProgressBar.getMonitor());

        } else if (cancelPrepareButton == e.getSource()) {

            // Only a cancellation request is sent; the button is disabled and shows the cancelling
            // text until resetButtonCancelPrepareAllSelections restores it.
            prepareProgressBar.getMonitor().requestCancel();
            cancelPrepareButton.setEnabled(false);
            cancelPrepareButton.setText(OrbitNaming.getCancellingText());

        } else if (cancelFileButton == e.getSource()) {

            Message.print("SectionPanel", "Cancel create selection file");
        }
    }

    /**
     * Reset the cancel button.
     */
    public final void resetButtonCancelPrepareAllSelections() {
        // Finishes and clears the prepare progress bar, then undoes the disabled state and
        // cancelling text that actionPerformed gave the cancel button.
        ManageProjectUtils.finishedAnalyzing(prepareProgressBar);
        ManageProjectUtils.clearProgressMonitor(prepareProgressBar);
        cancelPrepareButton.setEnabled(true);
        cancelPrepareButton.setText(OrbitNaming.getCancelText());
    }

    /**
     * Sets the reference option of the range of interest for random profiles,
     * then refreshes the section and the panel.
     */
    private void refreshAfterChange() {
        // For random profiles the range of interest is switched to its reference option before
        // refreshSection2 and refreshPanel run, so both see the new option.
        if (controlPanel.isRandomProfile()) {
            getRangeOfInterestComponent().setReferenceOption();
        }
        controlPanel.refreshSection2();
        refreshPanel();
        controlPanel.setSectionTab();
        controlPanel.repaintAll();
    }

    /**
     * The Section panel is refreshed, also the panels with sections are refreshed.
     */
    public final void setSectionAfterProcess() {
        // Refreshes this panel, then shows the section tab and repaints everything through
        // controlPanel.
        refreshPanel();
        controlPanel.setSectionTab();
        controlPanel.repaintAll();
    }

    /**
     * Save the properties of the section, create the sections dataset, refresh the section panel
     * and refresh all the viewers and the canvas.
     * @param editable boolean.
     */
    private void saveAndRefresh(boolean editable) {
        // clearSections runs first so the old dataset and directories are gone before the new
        // settings are saved. Sections are then recalculated from the path dataset, viewers
        // prepared and everything repainted. editable is forwarded to saveProperties: combo
        // changes and object selections pass true, field edits pass false.
        clearSections();

        controlPanel.saveProperties(editable);

        createSections(getPathDataSet());
        controlPanel.prepareViewers();
        controlPanel.refreshSection();
        controlPanel.repaintAll(true);
    }

    /**
     * Gets if can overlay
     * @return boolean
     */
    public final boolean canOverlay() {
        // Returns false only after changedDataSet reported a path change without updated storage;
        // the next changedDataSet call resets the flag.
        if (!overlayBlocked) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void keyPressed(KeyEvent evt) {

    }

    @Override
    public final void keyReleased(KeyEvent evt) {
        // Key events are ignored while fields are filled.
        if (updatingFields) {
            return;
        }
        // Enter in a numeric field saves and recalculates, but only when the field is editable, so
        // Enter in the read-only fixed width field of a random profile does nothing.
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            if (repeatOffsetField == evt.getSource()) {

                if (repeatOffsetField.isEditable()) {
                    saveAndRefresh(false);
                }

            } else if (repeatIntervalField == evt.getSource()) {

                if (repeatIntervalField.isEditable()) {
                    saveAndRefresh(false);
                }

            } else if (fixedWidthField == evt.getSource()) {
                if (fixedWidthField.isEditable()) {
                    saveAndRefresh(false);
                }

            } else if (offsetLeftWidthField == evt.getSource()) {
                if (offsetLeftWidthField.isEditable()) {
                    saveAndRefresh(false);
                }

            } else if (offsetRightWidthField == evt.getSource()) {
                if (offsetRightWidthField.isEditable()) {
                    saveAndRefresh(false);
                }

            } else if (thicknessField == evt.getSource()) {
                if (thicknessField.isEditable()) {
                    saveAndRefresh(false);
                }

            } else if (heightField == evt.getSource()) {

                if (heightField.isEditable()) {
                    saveAndRefresh(false);
                }
            }

        }else if (classesIncludeField == evt.getSource()) {
            if (classesIncludeField.isEditable()) {
                controlPanel.saveProperties(false);
            }
        } else if (classesExcludeField == evt.getSource()) {
            if (classesExcludeField.isEditable()) {
                controlPanel.saveProperties(false);
            }
        }
    }

    @Override
    public final void keyTyped(KeyEvent evt) {

    }

    // LISTENERS

    public final void selectTrajectory(PathComponent pathComponent, boolean zoomToDataSets) {}

    /**
     * Reports false for every time range.
     */
    public final boolean checkTimestamp(PathComponent pathComponent, double timeStart, double timeEnd) {
        return false;
    }

    public final void changedDataSet(PathComponent pathComponent, I_DataSet iDataSet,
                                     boolean updatedStorage, double distanceBetweenLaserPoints) {
        // The overlay block is lifted on every call and set again only by the branch below.
        overlayBlocked = false;
        if (controlPanel.isCrossSectionAlongPath()) {
            // When the path storage was updated the sections are rebuilt from the new dataset and
            // the viewers are prepared again.
            if (updatedStorage) {

                clearSections();
                createSections(iDataSet);
                updatePathLengthLabel();
                controlPanel.prepareViewers();
                controlPanel.refreshSection();

            } else {

                // Otherwise overlay is blocked, SectionsManager is cleared through clearManager2
                // and the section view refreshed without recalculating sections.
                overlayBlocked = true;
                controlPanel.getSectionsManager().clearManager2();
                updatePathLengthLabel();
                controlPanel.refreshSection();
            }

        } else {  // random profile

            // For random profiles a positive laser point spacing becomes the thickness; it is
            // written into the field and saved before the sections are rebuilt. A spacing of zero
            // or less keeps the stored thickness.
            if (distanceBetweenLaserPoints > 0) {

                setThicknessText(Numbers.doubleToString(distanceBetweenLaserPoints, 2));
                controlPanel.saveProperties(false);
            }

            clearSections();
            createSections(iDataSet);

            // Runs after createSections so the fixed width field shows the new free section
            // length.
            setSectionFields();
            updatePathLengthLabel();
            controlPanel.prepareViewers();
            controlPanel.refreshSection();
        }
    }

    /**
     * Get ArrayList with the Trajectories-Lines and/or Points.
     * @return ArrayList.
     */
    public final ArrayList<DataSetPathLine> getDataSetPathLines(boolean onlyPoints) {
        // Trajectories are taken from the panorama viewer and returned as path lines in the
        // current view's CRS, with onlyPoints forwarded and a height adjustment supplied by
        // controlPanel.
        ViewDefinition viewDefinition = controlPanel.getViewDefinition();
        String crs = viewDefinition.getCRS();

        IPanoramaViewer panoramaViewer = controlPanel.getPanoramaViewer();

        return SimplifiedTrajectory.getDataSetPathLines(MoMaDataType.getTrajectories(panoramaViewer), crs,
                onlyPoints, controlPanel.getHeightAdjustment(2.2));
    }

    /**
     * Gets if has Trajectories-Lines and/or Points.
     * @return boolean
     */
    public final boolean hasTrajectories() {
        IPanoramaViewer panoramaViewer = controlPanel.getPanoramaViewer();
        return MoMaDataType.hasTrajectories(panoramaViewer);
    }

    /**
     * Gets ArrayList with the AreaTrajectories.
     * @return ArrayList
     */
    public final ArrayList<AreaTrajectoryObject> getAreaTrajectoryObjects() {

        IPanoramaViewer panoramaViewer = controlPanel.getPanoramaViewer();
        // Without a panorama viewer there is no project to read areas from, so null is returned.
        if (panoramaViewer == null) {
            return null;
        }
        return AreaTrajectory.getAreaTrajectoryObjects(panoramaViewer.getProject());
    }

    /**
     * Gets if has AreaTrajectories.
     * @return boolean
     */
    public final boolean hasAreaTrajectoryObjects() {

        IPanoramaViewer panoramaViewer = controlPanel.getPanoramaViewer();
        if (panoramaViewer == null) {
            // Without a panorama viewer there are no area trajectories to report.
            return false;
        }
        return AreaTrajectory.hasAreaTrajectoryObjects(panoramaViewer.getProject());
    }


    @Override
    public final void itemStateChanged(ItemEvent evt) {
        if (updatingFields) {
            return;
        }
        // A combo box fires DESELECTED for the old item and SELECTED for the new one; ignoring
        // DESELECTED gives one saveAndRefresh per change.
        if (evt.getStateChange() == ItemEvent.DESELECTED) {
            return;
        }

        if (evt.getSource() == widthOptionComboBox) {
            saveAndRefresh(true);
        }
    }

    public final boolean canSelectNewObjects(GetSelectedObjects selectedObjects) {
        // Only this panel's two selectors may select, and only while a datatype is loaded and the
        // along-path mode is on; any other selector is refused.
        if (selectedObjects == lineObjectsSelector ||
                selectedObjects == areaObjectSelector) {

            boolean hasDataType = controlPanel.getDataType() != null;
            if (hasDataType == false) {
                return false;
            }

            boolean alongPath = controlPanel.isCrossSectionAlongPath();
            if (alongPath == false) {
                return false;
            }

            return true;

        } else {
            return false;
        }
    }

    /**
     * Called when line objects from the layers have been selected
     *
     * @param selectedObjects the class that call this method
     * @param newDirectory    the default directory for the JFiles
     * @param side1           the first line object selected
     * @param side2           the second line object selected
     */
    public final void setNewLineObjectsGetSelectedObjects(GetSelectedObjects selectedObjects,
                                                          String newDirectory,
                                                          SpatialLine side1,
                                                          SpatialLine side2) {
        // A null directory ends the call without saving, as does a missing datatype.
        if (newDirectory == null) {
            return;
        }
        SectionsDataType datatype = controlPanel.getDataType();
        if (datatype == null) {
            return;
        }

        if (selectedObjects == lineObjectsSelector) {
            // The two lines are saved to files through the datatype, then saveAndRefresh
            // recalculates the sections with them.
            datatype.save2LineObjectsToFile(newDirectory, side1, side2);
            saveAndRefresh(true);
        }
    }

    /**
     * Called when one area object from the layers has been selected
     *
     * @param selectedObjects the class that call this method
     * @param newDirectory the default directory for the JFiles
     * @param area the area selected
     */
    public final void setNewAreaObjectGetSelectedObjects(GetSelectedObjects selectedObjects,
                                                         String newDirectory,
                                                         SpatialArea area) {
        if (newDirectory == null) {
            return;
        }
        SectionsDataType datatype = controlPanel.getDataType();
        if (datatype == null) {
            return;
        }

        if (selectedObjects == areaObjectSelector) {
            // The area is saved to a file through the datatype, then saveAndRefresh recalculates
            // the sections with it.
            datatype.save1AreaObjectToFile(newDirectory, area);
            saveAndRefresh(true);
        }
    }

    /**
     * Called when the state of the object has changed
     *
     * @param selectedObjects the class that call this method
     */
    public final void updateStateGetSelectedObjects(GetSelectedObjects selectedObjects) {
        if (selectedObjects == lineObjectsSelector ||
                selectedObjects == areaObjectSelector) {

            // Any state change of either selector re-runs controlPanel.enabledComponents so the
            // controls match the new state.
            controlPanel.enabledComponents();
        }
    }
}
