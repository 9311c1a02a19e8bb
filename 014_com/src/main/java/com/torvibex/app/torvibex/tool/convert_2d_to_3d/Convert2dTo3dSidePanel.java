/*
 * Builds and drives a Swing side panel that turns 2D vector files (ovf, ovt or shp), either one
 * file or the files of a directory, into 3D ovf files. The user picks one of four modes and, for
 * vertex, top or bottom heights, a source such as an attribute, a DEM, a fixed value, the ground
 * height, the object itself or a point cloud. Most events end in refreshPanels,
 * refreshAfterSourceChange or updateEnabled, which rebuild combo models and enabled state from the
 * current selections. Start pairs sources with targets and runs a Convert2dTo3dWorker thread, and
 * getInput turns the chosen keys into a value map.
 */
package com.torvibex.app.torvibex.tool.convert_2d_to_3d;

import com.torvibex.app.framework.Application;
import com.torvibex.app.torvibex.tool.license_restrictions.DataLicenseTypeRestrictions;
import com.torvibex.detection.DetectorManager;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.dem.datatype.DEM;
import com.torvibex.orbitx.dem.datatype.DEMDataType;
import com.torvibex.orbitx.pointcloud.format.opc.file3.OPCReader;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.viewer.viewing.ViewGroundHeightListener;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingManager;
import com.torvibex.tool.Files;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.ComboBoxPopupMenuListener;
import com.torvibex.tool.ui.DropTextField;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.ui.component.ONumericTextField;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * One object receives every listener callback of the panel: Swing action, item and key events,
 * ToolAction clicks, text drops, data set list changes and ground height changes. Each handler
 * tells its sources apart by comparing the event source with the component fields by reference. A
 * new control must therefore be added to the matching handler's chain of comparisons, or its
 * events are ignored.
 */
public class Convert2dTo3dSidePanel implements DataSetList.Listener, ViewGroundHeightListener, ToolAction.Listener,
        DropTextField.TargetListener, ActionListener, ItemListener, KeyListener {
    /**
     * Parallel arrays: the label at index i describes the extension at index i in the source file
     * and directory dialogs. hasSupportedExtension reads the same array, and selectedSourceFiles,
     * updateTargetPath, updateEnabled and dropText all go through it, so a format added here is
     * accepted wherever a source path is checked.
     */
    private static final String[] EXTENSIONS = {"ovf", "ovt", "shp"};
    private static final String[] EXTENSION_LABELS = {"Orbit Vector File", "Orbit Vector Tiled", "ESRI Shape format"};
    /**
     * The target side only writes ovf. hasOvfExtension checks the target path in file mode and the
     * save dialog offers only this filter, so validation fails for a target such as out.shp.
     */
    private static final String[] OVF_EXTENSIONS = {"ovf"};
    private static final String[] OVF_LABELS = {"Orbit Vector File"};

    /**
     * Kept to open the detector preferences; the desktop is read from it once, in the constructor.
     */
    private Application application;
    private JPanel panel;
    /**
     * Package-private. Gives access to the data set list that feeds the DEM and point cloud boxes,
     * and to the viewing manager that supplies the reference ground height.
     */
    UIFDesktop desktop;

    private JRadioButton sourceFileRadio;
    private JRadioButton sourceDirectoryRadio;
    private JTextField sourceFileField;
    private JTextField sourceDirectoryField;
    private JTextField targetField;
    private ToolAction browseSourceFileAction;
    private ToolAction browseSourceDirectoryAction;
    private ToolAction browseTargetAction;
    private ToolAction startAction;
    private ToolAction cancelAction;
    /**
     * Package-private. Its monitor shows the validation messages of startConversion and receives
     * cancel requests, and updateEnabled resets its task when asked.
     */
    ToolProgressBar progressBar;
    private JRadioButton vertexRadio;
    private JRadioButton boxRadio;
    private JRadioButton areaRadio;
    private JRadioButton lineRadio;
    /**
     * The value boxes hold ItemHolder entries whose object is a key string such as "dem" or
     * "lowest_fixed_height". That key decides which input updateValueSelectors shows, which data
     * box gets filled, how updateEnabled validates and what getInput puts into the map. The same
     * strings must therefore appear in all of these places.
     */
    private JComboBox vertexValueBox;
    private JComboBox highestValueBox;
    private JComboBox lowestValueBox;
    private JLabel topLabel;
    private JLabel bottomLabel;
    private JLabel groundHeightLabel;
    private JLabel overwriteWarningLabel;
    private JCheckBox overwriteCheckBox;
    /**
     * Package-private and created without a listener, so toggling it does not revalidate the
     * panel; only updateEnabled enables or disables it.
     */
    JCheckBox addToListCheckBox;
    /**
     * Each fixed height field lives in its own panel, built in the constructor, so
     * updateValueSelectors can add it as one component for the fixed height choice. getInput reads
     * the field's numeric value directly.
     */
    private ONumericTextField vertexFixedHeightField;
    private ONumericTextField lowestFixedHeightField;
    private ONumericTextField highestFixedHeightField;
    private JPanel vertexFixedHeightPanel;
    private JPanel lowestFixedHeightPanel;
    private JPanel highestFixedHeightPanel;
    /**
     * The attribute, DEM and point cloud boxes get a filled model only while the matching key is
     * selected in their value box. Otherwise they hold an empty model with no selection.
     */
    private JComboBox vertexAttributeBox;
    private JComboBox lowestAttributeBox;
    private JComboBox highestAttributeBox;
    private JComboBox vertexDemBox;
    private JComboBox lowestDemBox;
    private JComboBox highestDemBox;
    private JComboBox vertexPointCloudBox;
    private JComboBox lowestPointCloudBox;
    private JComboBox highestPointCloudBox;
    /**
     * Vertex, lowest and highest each need their own radius label, field and panel because a Swing
     * component can sit in only one container. In box, area and line modes the top and bottom
     * radius inputs are shown at the same time.
     */
    private JLabel vertexSearchRadiusLabel;
    private JLabel vertexSearchRadiusUnitLabel;
    private ONumericTextField vertexSearchRadiusField;
    private JPanel vertexSearchRadiusPanel;
    private JLabel lowestSearchRadiusLabel;
    private JLabel lowestSearchRadiusUnitLabel;
    private ONumericTextField lowestSearchRadiusField;
    private JPanel lowestSearchRadiusPanel;
    private JLabel highestSearchRadiusLabel;
    private JLabel highestSearchRadiusUnitLabel;
    private ONumericTextField highestSearchRadiusField;
    private JPanel highestSearchRadiusPanel;
    /**
     * Only box mode shows these choices, under a top or bottom point cloud. Outline is
     * preselected; choosing full area makes loadPointCloud return the Orbit client's data set
     * instead of opening a reader.
     */
    private JRadioButton highestOutlineRadio;
    private JRadioButton highestFullAreaRadio;
    private JRadioButton lowestOutlineRadio;
    private JRadioButton lowestFullAreaRadio;
    /**
     * Enabled only while the paths are valid and the full area radio of the same side is selected.
     * Both buttons open the same detector preferences.
     */
    private JButton highestPreferencesButton;
    private JButton lowestPreferencesButton;
    /**
     * Its children are replaced by updateReferencePanel each time the mode changes.
     */
    private JPanel referencePanel;
    private JPanel vertexValuePanel;
    private JPanel highestValuePanel;
    private JPanel lowestValuePanel;
    private JPanel highestAreaPanel;
    private JPanel lowestAreaPanel;
    /**
     * Non-null means a conversion is running. updateEnabled then locks the inputs, dropText
     * refuses drops and changedItems skips refreshing. Within this class only startConversion
     * assigns it, and only when it is null, so a second start during a run creates no second
     * thread.
     */
    Thread workerThread;
    /**
     * Collects each OPCReader that loadPointCloud opens, in opening order and across calls. It is
     * created empty in the constructor, and this class only ever adds to it.
     */
    ArrayList<OPCReader> openedReaders;

    /**
     * Builds every component, groups them into source, target, options, 3D reference and action
     * sections, then computes the first state. No mode radio is selected at this point.
     * selectedOption therefore returns -1, all value boxes get empty models, the reference panel
     * stays empty, and updateEnabled computes optionsOk as false.
     */
    public Convert2dTo3dSidePanel(Application application) {
        this.application = application;
        desktop = this.application.getDesktop();
        // actionPerformed(ToolAction) compares the clicked action with these fields by reference,
        // testing browseSourceFileAction first, then the directory and target browse actions.
        startAction = ManageProjectUtils.getStartAction(this);
        cancelAction = ManageProjectUtils.getCancelAction(this);
        browseSourceFileAction = ManageProjectUtils.getBrowseAction(this);
        browseSourceDirectoryAction = ManageProjectUtils.getBrowseAction(this);
        browseTargetAction = ManageProjectUtils.getBrowseAction(this);

        // The source fields are read-only, so a source path only changes through a browse dialog
        // or a drop. The target field is editable, and its key listener revalidates after each key
        // release.
        sourceFileField = OrbitComponents.createTextFieldNotEditable();
        sourceDirectoryField = OrbitComponents.createTextFieldNotEditable();
        targetField = OrbitComponents.createTextField();
        targetField.addKeyListener(this);

        // Let files be dragged in the text fields.
        new DropTextField(sourceFileField, this);
        new DropTextField(sourceDirectoryField, this);
        // Removing the drop target keeps dropped files out of the target field; only the two
        // source fields are wrapped in DropTextField above.
        targetField.setDropTarget(null);

        sourceFileRadio = ManageProjectUtils.getRadioButtonSourceFile(this);
        // File mode is the starting source mode. With an empty source text, the later
        // updateTargetPath call writes ".ovf" as the target.
        sourceFileRadio.setSelected(true);
        sourceDirectoryRadio = ManageProjectUtils.getRadioButtonSourceDirectory(this);
        ButtonGroup sourceGroup = new ButtonGroup();
        sourceGroup.add(sourceFileRadio);
        sourceGroup.add(sourceDirectoryRadio);

        JPanel sourceFileSelectionPanel = ManageProjectUtils.fileSelectionPanel(sourceFileField, browseSourceFileAction);
        JPanel sourceDirectorySelectionPanel = ManageProjectUtils.fileSelectionPanel(sourceDirectoryField, browseSourceDirectoryAction);
        JPanel targetSelectionPanel = ManageProjectUtils.fileSelectionPanel(targetField, browseTargetAction);

        // The overwrite box reports to actionPerformed, which revalidates because the start state
        // depends on it.
        overwriteCheckBox = ManageProjectUtils.getCheckBoxOverwriteExisting(this);
        addToListCheckBox = ManageProjectUtils.getCheckBoxAddResultToDataSetList(null, true);

        // The top and bottom captions are shared by box, area and line modes. updateReferencePanel
        // places them above the highest and lowest value boxes.
        topLabel = OrbitComponents.createLabel(Settings.getLanguage("torvibex_tools.convert_2d_3d.label.top", "Top") + " : ");
        bottomLabel = OrbitComponents.createLabel(Settings.getLanguage("torvibex_tools.convert_2d_3d.label.bottom", "Bottom") + " : ");
        // A single ground height label is reused in every mode's bottom panel. Its text is written
        // by updateValueSelectors and groundHeightChanged, each time with three leading spaces.
        groundHeightLabel = OrbitComponents.createLabel(" ");
        // The red dot next to the overwrite box is driven by checkOverwriteExistingRedDot at the
        // end of updateEnabled.
        overwriteWarningLabel = ManageProjectUtils.getRedDotLabelOverwriteExisting();

        vertexFixedHeightField = OrbitComponents.createNumericTextField(0.0, 6, 8);
        lowestFixedHeightField = OrbitComponents.createNumericTextField(0.0, 6, 8);
        highestFixedHeightField = OrbitComponents.createNumericTextField(0.0, 6, 8);
        vertexFixedHeightPanel = createFieldPanel(vertexFixedHeightField);
        lowestFixedHeightPanel = createFieldPanel(lowestFixedHeightField);
        highestFixedHeightPanel = createFieldPanel(highestFixedHeightField);

        vertexAttributeBox = createPopupComboBox();
        lowestAttributeBox = createPopupComboBox();
        highestAttributeBox = createPopupComboBox();

        vertexDemBox = createPopupComboBox();
        lowestDemBox = createPopupComboBox();
        highestDemBox = createPopupComboBox();

        vertexPointCloudBox = createPopupComboBox();
        lowestPointCloudBox = createPopupComboBox();
        highestPointCloudBox = createPopupComboBox();

        vertexSearchRadiusLabel = OrbitComponents.createLabel(Settings.getLanguage("torvibex_tools.convert_2d_3d.label.search_radius", "Search Radius") + " : ");
        vertexSearchRadiusUnitLabel = OrbitComponents.createLabel("m");
        vertexSearchRadiusField = OrbitComponents.createNumericTextField(0.1, 6, 4);
        vertexSearchRadiusPanel = OrbitComponents.createPanel(new HorizontalLayout());
        vertexSearchRadiusPanel.add(vertexSearchRadiusLabel, HorizontalLayout.place(0));
        vertexSearchRadiusPanel.add(vertexSearchRadiusField, HorizontalLayout.place(0));
        vertexSearchRadiusPanel.add(vertexSearchRadiusUnitLabel, HorizontalLayout.place(1));

        lowestSearchRadiusLabel = OrbitComponents.createLabel(Settings.getLanguage("torvibex_tools.convert_2d_3d.label.search_radius", "Search Radius") + " : ");
        lowestSearchRadiusUnitLabel = OrbitComponents.createLabel("m");
        lowestSearchRadiusField = OrbitComponents.createNumericTextField(0.1, 6, 4);
        lowestSearchRadiusPanel = OrbitComponents.createPanel(new HorizontalLayout());
        lowestSearchRadiusPanel.add(lowestSearchRadiusLabel, HorizontalLayout.place(0));
        lowestSearchRadiusPanel.add(lowestSearchRadiusField, HorizontalLayout.place(0));
        lowestSearchRadiusPanel.add(lowestSearchRadiusUnitLabel, HorizontalLayout.place(1));

        highestSearchRadiusLabel = OrbitComponents.createLabel(Settings.getLanguage("torvibex_tools.convert_2d_3d.label.search_radius", "Search Radius") + " : ");
        highestSearchRadiusUnitLabel = OrbitComponents.createLabel("m");
        highestSearchRadiusField = OrbitComponents.createNumericTextField(0.1, 6, 4);
        highestSearchRadiusPanel = OrbitComponents.createPanel(new HorizontalLayout());
        highestSearchRadiusPanel.add(highestSearchRadiusLabel, HorizontalLayout.place(0));
        highestSearchRadiusPanel.add(highestSearchRadiusField, HorizontalLayout.place(0));
        highestSearchRadiusPanel.add(highestSearchRadiusUnitLabel, HorizontalLayout.place(1));

        // Both highest radios report to actionPerformed, which only revalidates. The ButtonGroup
        // keeps one of them selected, and highestAreaPanel pairs the full area radio with its
        // preferences button so they appear together.
        highestOutlineRadio = OrbitComponents.createRadioButton(Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.use_vertex", "Use outline vertexes"));
        highestOutlineRadio.setSelected(true);
        highestOutlineRadio.addActionListener(this);
        highestFullAreaRadio = OrbitComponents.createRadioButton(Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.use_area", "Use full area"));
        highestFullAreaRadio.addActionListener(this);
        ButtonGroup highestGroup = new ButtonGroup();
        highestGroup.add(highestOutlineRadio);
        highestGroup.add(highestFullAreaRadio);
        highestPreferencesButton = OrbitLookAndFeel.createButtonShowPreferences(this);
        highestAreaPanel = OrbitComponents.createPanel(new HorizontalLayout());
        highestAreaPanel.add(highestFullAreaRadio, HorizontalLayout.place(0));
        highestAreaPanel.add(highestPreferencesButton, HorizontalLayout.place(5));

        // Mirror of the highest outline and full area setup; loadPointCloud reads these radios
        // when its highest flag is false.
        lowestOutlineRadio = OrbitComponents.createRadioButton(Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.use_vertex", "Use outline vertexes"));
        lowestOutlineRadio.setSelected(true);
        lowestOutlineRadio.addActionListener(this);
        lowestFullAreaRadio = OrbitComponents.createRadioButton(Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.use_area", "Use full area"));
        lowestFullAreaRadio.addActionListener(this);
        ButtonGroup lowestGroup = new ButtonGroup();
        lowestGroup.add(lowestOutlineRadio);
        lowestGroup.add(lowestFullAreaRadio);
        lowestPreferencesButton = OrbitLookAndFeel.createButtonShowPreferences(this);
        lowestAreaPanel = OrbitComponents.createPanel(new HorizontalLayout());
        lowestAreaPanel.add(lowestFullAreaRadio, HorizontalLayout.place(0));
        lowestAreaPanel.add(lowestPreferencesButton, HorizontalLayout.place(5));

        // Conversion mode
        vertexRadio = OrbitComponents.createRadioButton(Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.vertex", "3D Vertexes from vertexes"));
        vertexRadio.addActionListener(this);
        boxRadio = OrbitComponents.createRadioButton(Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.3d_box", "3D Boxes from areas"));
        boxRadio.addActionListener(this);
        areaRadio = OrbitComponents.createRadioButton(Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.3d_area", "Vertical areas from segments"));
        areaRadio.addActionListener(this);
        lineRadio = OrbitComponents.createRadioButton(Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.3d_line", "Vertical lines from points"));
        lineRadio.addActionListener(this);

        // The group allows at most one mode. None is selected until the user picks one, and
        // clicking a selected radio does not clear it again.
        ButtonGroup modeGroup = new ButtonGroup();
        modeGroup.add(vertexRadio);
        modeGroup.add(boxRadio);
        modeGroup.add(areaRadio);
        modeGroup.add(lineRadio);

        JPanel modeRadioPanel = OrbitLookAndFeel.createSideBarPanel();
        modeRadioPanel.add(vertexRadio, VerticalLayout.place(0));
        modeRadioPanel.add(boxRadio, VerticalLayout.place(2));
        modeRadioPanel.add(areaRadio, VerticalLayout.place(2));
        modeRadioPanel.add(lineRadio, VerticalLayout.place(2));

        JPanel optionsPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0F));
        optionsPanel.add(ManageProjectUtils.getHeadingOptions(), VerticalLayout.place(0, true));
        optionsPanel.add(modeRadioPanel, VerticalLayout.place(5, true));

        // The value boxes report item events instead of action events. itemStateChanged drops
        // DESELECTED events, so one change of choice causes a single refresh.
        vertexValueBox = OrbitComponents.createComboBox();
        vertexValueBox.addItemListener(this);
        highestValueBox = OrbitComponents.createComboBox();
        highestValueBox.addItemListener(this);
        lowestValueBox = OrbitComponents.createComboBox();
        lowestValueBox.addItemListener(this);

        // Each value panel holds the input for the chosen key, indented by a 10 pixel left border
        // under its value box; updateValueSelectors rebuilds its contents.
        vertexValuePanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0F));
        vertexValuePanel.setBorder(new EmptyBorder(0, 10, 0, 0));
        highestValuePanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0F));
        highestValuePanel.setBorder(new EmptyBorder(0, 10, 0, 0));
        lowestValuePanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0F));
        lowestValuePanel.setBorder(new EmptyBorder(0, 10, 0, 0));

        referencePanel = OrbitLookAndFeel.createSideBarPanel();
        JPanel referenceSectionPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0F));
        referenceSectionPanel.add(OrbitLookAndFeel.createSideBarHeadingForTools(Settings.getLanguage("torvibex_tools.3d_reference.title", "3D reference")), VerticalLayout.place(0, true));
        referenceSectionPanel.add(referencePanel, VerticalLayout.place(5, true));

        // Created before the action panel because its component is placed there next to the start
        // and cancel buttons.
        progressBar = new ToolProgressBar();

        // Put source options together.
        JPanel sourceOptionsPanel = OrbitLookAndFeel.createSideBarPanel();
        sourceOptionsPanel.add(sourceFileRadio, VerticalLayout.place(0, true, false));
        sourceOptionsPanel.add(sourceFileSelectionPanel, VerticalLayout.place(0, true, false));
        sourceOptionsPanel.add(sourceDirectoryRadio, VerticalLayout.place(5, true, false));
        sourceOptionsPanel.add(sourceDirectorySelectionPanel, VerticalLayout.place(0, true, false));
        JPanel sourceSectionPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0F));
        sourceSectionPanel.add(ManageProjectUtils.getHeadingSource(), VerticalLayout.place(0, true));
        sourceSectionPanel.add(sourceOptionsPanel, VerticalLayout.place(5, true));

        // Put target options together.
        JPanel overwritePanel = OrbitComponents.createPanel(new HorizontalLayout());
        overwritePanel.add(overwriteCheckBox, HorizontalLayout.place(0));
        overwritePanel.add(overwriteWarningLabel, HorizontalLayout.place(0));
        JPanel targetOptionsPanel = OrbitLookAndFeel.createSideBarPanel();
        targetOptionsPanel.add(targetSelectionPanel, VerticalLayout.place(0, true, false));
        targetOptionsPanel.add(overwritePanel, VerticalLayout.place(2, true, false));
        targetOptionsPanel.add(addToListCheckBox, VerticalLayout.place(0, true, false));
        JPanel targetSectionPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0F));
        targetSectionPanel.add(ManageProjectUtils.getHeadingTarget(), VerticalLayout.place(0, true));
        targetSectionPanel.add(targetOptionsPanel, VerticalLayout.place(5, true));

        JPanel actionPanel = ManageProjectUtils.actionPanel(OrbitNaming.getConvertText(), startAction.createButton(), cancelAction.createButton(), progressBar.getComponent());

        // Put all the sections together.
        panel = OrbitComponents.createPanel(new VerticalLayout(5, 0.5F));
        panel.add(sourceSectionPanel, VerticalLayout.place(0, 0.5F, true, false));
        panel.add(targetSectionPanel, VerticalLayout.place(5, 0.5F, true, false));
        panel.add(optionsPanel, VerticalLayout.place(5, 0.5F, true, false));
        panel.add(referenceSectionPanel, VerticalLayout.place(5, 0.5F, true, true));
        panel.add(actionPanel, VerticalLayout.place(5, 0.5F, true, false));

        // The first refresh runs with updateSelectors false because no mode is chosen yet and
        // every value panel would stay empty anyway. updateTargetPath comes after the
        // updateEnabled inside refreshPanels, so that first validation pass sees the target field
        // before the default target is written.
        refreshPanels(true, false);
        updateTargetPath();

        // Created after the first refresh; that refresh opens no point cloud, because
        // loadPointCloud is only reached through getInput.
        openedReaders = new ArrayList<>();

        // Register this object as a listener of the various resources for automatic refresh.
        desktop.getDataSetList().addListener(this);
        // Registering last means the data set list and ground height callbacks can only reach the
        // panel after all its fields are set.
        ViewingManager.addViewGroundHeightListener(this);
    }

    /**
     * Wraps a single field so it can be added to a value panel as one component.
     */
    private static JPanel createFieldPanel(JTextField field) {
        JPanel panel = OrbitComponents.createPanel(new HorizontalLayout());
        panel.add(field);
        return panel;
    }

    /**
     * Creates a data box with a fixed preferred size of 165 by 22 pixels, so its preferred width
     * does not depend on its entries, and attaches a ComboBoxPopupMenuListener.
     */
    private static JComboBox createPopupComboBox() {
        JComboBox box = OrbitComponents.createComboBox();
        box.setPreferredSize(new Dimension(165, 22));
        box.addPopupMenuListener(new ComboBoxPopupMenuListener(true, false));
        return box;
    }

    /**
     * Returns the root panel built in the constructor; the same instance is returned on every
     * call.
     */
    public JPanel getPanel() {
        return panel;
    }

    /**
     * Lays out the reference section for the selected mode. Vertex mode shows one value box with
     * its panel, while box, area and line modes share one arrangement: top caption, highest box
     * and panel, then bottom caption, lowest box and panel. With no mode selected the panel is
     * left empty.
     */
    private void updateReferencePanel() {
        referencePanel.removeAll();

        if (vertexRadio.isSelected()) {
            referencePanel.add(vertexValueBox, VerticalLayout.place(0));
            referencePanel.add(vertexValuePanel, VerticalLayout.place(2));
        } else if (boxRadio.isSelected()) {
            referencePanel.add(topLabel, VerticalLayout.place(0));
            referencePanel.add(highestValueBox, VerticalLayout.place(2));
            referencePanel.add(highestValuePanel, VerticalLayout.place(2));
            referencePanel.add(bottomLabel, VerticalLayout.place(10));
            referencePanel.add(lowestValueBox, VerticalLayout.place(2));
            referencePanel.add(lowestValuePanel, VerticalLayout.place(2));
        } else if (areaRadio.isSelected()) {
            referencePanel.add(topLabel, VerticalLayout.place(0));
            referencePanel.add(highestValueBox, VerticalLayout.place(2));
            referencePanel.add(highestValuePanel, VerticalLayout.place(2));
            referencePanel.add(bottomLabel, VerticalLayout.place(10));
            referencePanel.add(lowestValueBox, VerticalLayout.place(2));
            referencePanel.add(lowestValuePanel, VerticalLayout.place(2));
        } else if (lineRadio.isSelected()) {
            referencePanel.add(topLabel, VerticalLayout.place(0));
            referencePanel.add(highestValueBox, VerticalLayout.place(2));
            referencePanel.add(highestValuePanel, VerticalLayout.place(2));
            referencePanel.add(bottomLabel, VerticalLayout.place(10));
            referencePanel.add(lowestValueBox, VerticalLayout.place(2));
            referencePanel.add(lowestValuePanel, VerticalLayout.place(2));
        }

        // removeAll and add do not relayout a displayed container by themselves, so revalidate and
        // repaint follow.
        referencePanel.revalidate();
        referencePanel.repaint();
    }

    /**
     * For each value box, shows the input its selected key needs: a data box, a fixed height
     * panel, the ground height label, point cloud controls, or a blank label when the key is null
     * or needs no input. Keys handled here must match those created by createOptionModel; a key
     * with no branch leaves its panel empty.
     */
    private void updateValueSelectors() {
        vertexValuePanel.removeAll();
        highestValuePanel.removeAll();
        lowestValuePanel.removeAll();

        // Put ground height in the label in any case. The label may be displayed or not, but the content is updated
        // anyway to make sure it has the last number.
        groundHeightLabel.setText("   " + desktop.getViewingManager().getReferenceGroundHeight());

        // Only the panels of the current mode get content; the others stay empty after the
        // removeAll calls above.
        if (vertexRadio.isSelected()) {
            // Add reference components for 3D vertexes from vertexes.
            String key = selectedKey(vertexValueBox);
            // A null key comes from the "- Choose -" item or from an empty model; the blank label
            // is a placeholder.
            if (key == null) {
                vertexValuePanel.add(OrbitComponents.createLabel(" "));
            } else if (key.equals("attribute_value")) {
                vertexValuePanel.add(vertexAttributeBox);
            } else if (key.equals("dem")) {
                vertexValuePanel.add(vertexDemBox);
            } else if (key.equals("fixed_height")) {
                vertexValuePanel.add(vertexFixedHeightPanel);
            } else if (key.equals("lowest_point_cloud")) {
                // The three point cloud keys of vertex mode share one box and one radius panel;
                // the key alone tells lowest, highest and average apart.
                vertexValuePanel.add(vertexPointCloudBox);
                vertexValuePanel.add(vertexSearchRadiusPanel);
            } else if (key.equals("highest_point_cloud")) {
                vertexValuePanel.add(vertexPointCloudBox);
                vertexValuePanel.add(vertexSearchRadiusPanel);
            } else if (key.equals("point_cloud_average")) {
                vertexValuePanel.add(vertexPointCloudBox);
                vertexValuePanel.add(vertexSearchRadiusPanel);
            }
        } else if (boxRadio.isSelected()) {
            // Add reference components for 3D boxes from areas.
            String highestKey = selectedKey(highestValueBox);
            // A null top key shows only a placeholder. The bottom key below is handled
            // independently, so each side can be set in any order.
            if (highestKey == null) {
                highestValuePanel.add(OrbitComponents.createLabel(" "));
            } else if (highestKey.equals("highest_attribute_value")) {
                highestValuePanel.add(highestAttributeBox);
            } else if (highestKey.equals("highest_dem")) {
                highestValuePanel.add(highestDemBox);
            } else if (highestKey.equals("highest_fixed_height")) {
                highestValuePanel.add(highestFixedHeightPanel);
            } else if (highestKey.equals("highest_object_center")) {
                // Object center and object maximum need no extra input; getInput stores "true" for
                // them.
                highestValuePanel.add(OrbitComponents.createLabel(" "));
            } else if (highestKey.equals("highest_object_max")) {
                highestValuePanel.add(OrbitComponents.createLabel(" "));
            } else if (highestKey.equals("highest_point_cloud")) {
                // Only box mode adds the outline and full area choice here; area and line modes
                // show just the point cloud box and the radius.
                highestValuePanel.add(highestPointCloudBox);
                // Add outline area options.
                highestValuePanel.add(highestOutlineRadio);
                highestValuePanel.add(highestAreaPanel);
                // Add search radius.
                highestValuePanel.add(highestSearchRadiusPanel);
            }

            String lowestKey = selectedKey(lowestValueBox);
            if (lowestKey == null) {
                lowestValuePanel.add(OrbitComponents.createLabel(" "));
            } else if (lowestKey.equals("lowest_attribute_value")) {
                lowestValuePanel.add(lowestAttributeBox);
            } else if (lowestKey.equals("lowest_dem")) {
                lowestValuePanel.add(lowestDemBox);
            } else if (lowestKey.equals("lowest_fixed_height")) {
                lowestValuePanel.add(lowestFixedHeightPanel);
            } else if (lowestKey.equals("lowest_ground_height")) {
                // The ground height label was given the current reference height at the start of
                // this method.
                lowestValuePanel.add(groundHeightLabel);
            } else if (lowestKey.equals("lowest_object_center")) {
                lowestValuePanel.add(OrbitComponents.createLabel(" "));
            } else if (lowestKey.equals("lowest_object_min")) {
                lowestValuePanel.add(OrbitComponents.createLabel(" "));
            } else if (lowestKey.equals("lowest_point_cloud")) {
                lowestValuePanel.add(lowestPointCloudBox);
                // Add outline area options.
                lowestValuePanel.add(lowestOutlineRadio);
                lowestValuePanel.add(lowestAreaPanel);
                // Add search radius.
                lowestValuePanel.add(lowestSearchRadiusPanel);
            }
        } else if (areaRadio.isSelected()) {
            // Add reference components for vertical areas from segments.
            String highestKey = selectedKey(highestValueBox);
            if (highestKey == null) {
                highestValuePanel.add(OrbitComponents.createLabel(" "));
            } else if (highestKey.equals("highest_attribute_value")) {
                highestValuePanel.add(highestAttributeBox);
            } else if (highestKey.equals("highest_dem")) {
                highestValuePanel.add(highestDemBox);
            } else if (highestKey.equals("highest_fixed_height")) {
                highestValuePanel.add(highestFixedHeightPanel);
            } else if (highestKey.equals("highest_object_z_value")) {
                highestValuePanel.add(OrbitComponents.createLabel(" "));
            } else if (highestKey.equals("highest_point_cloud")) {
                highestValuePanel.add(highestPointCloudBox);
                // Add search radius.
                highestValuePanel.add(highestSearchRadiusPanel);
            }

            String lowestKey = selectedKey(lowestValueBox);
            if (lowestKey == null) {
                lowestValuePanel.add(OrbitComponents.createLabel(" "));
            } else if (lowestKey.equals("lowest_attribute_value")) {
                lowestValuePanel.add(lowestAttributeBox);
            } else if (lowestKey.equals("lowest_dem")) {
                lowestValuePanel.add(lowestDemBox);
            } else if (lowestKey.equals("lowest_fixed_height")) {
                lowestValuePanel.add(lowestFixedHeightPanel);
            } else if (lowestKey.equals("lowest_ground_height")) {
                lowestValuePanel.add(groundHeightLabel);
            } else if (lowestKey.equals("lowest_object_z_value")) {
                lowestValuePanel.add(OrbitComponents.createLabel(" "));
            } else if (lowestKey.equals("lowest_point_cloud")) {
                lowestValuePanel.add(lowestPointCloudBox);
                // Add search radius.
                lowestValuePanel.add(lowestSearchRadiusPanel);
            }
        } else if (lineRadio.isSelected()) {
            // Add reference components for vertical lines from points.
            String highestKey = selectedKey(highestValueBox);
            if (highestKey == null) {
                highestValuePanel.add(OrbitComponents.createLabel(" "));
            } else if (highestKey.equals("highest_attribute_value")) {
                highestValuePanel.add(highestAttributeBox);
            } else if (highestKey.equals("highest_dem")) {
                highestValuePanel.add(highestDemBox);
            } else if (highestKey.equals("highest_fixed_height")) {
                highestValuePanel.add(highestFixedHeightPanel);
            } else if (highestKey.equals("highest_object_z_value")) {
                highestValuePanel.add(OrbitComponents.createLabel(" "));
            } else if (highestKey.equals("highest_point_cloud")) {
                highestValuePanel.add(highestPointCloudBox);
                // Add search radius.
                highestValuePanel.add(highestSearchRadiusPanel);
            }

            String lowestKey = selectedKey(lowestValueBox);
            if (lowestKey == null) {
                lowestValuePanel.add(OrbitComponents.createLabel(" "));
            } else if (lowestKey.equals("lowest_attribute_value")) {
                lowestValuePanel.add(lowestAttributeBox);
            } else if (lowestKey.equals("lowest_dem")) {
                lowestValuePanel.add(lowestDemBox);
            } else if (lowestKey.equals("lowest_fixed_height")) {
                lowestValuePanel.add(lowestFixedHeightPanel);
            } else if (lowestKey.equals("lowest_ground_height")) {
                lowestValuePanel.add(groundHeightLabel);
            } else if (lowestKey.equals("lowest_object_z_value")) {
                lowestValuePanel.add(OrbitComponents.createLabel(" "));
            } else if (lowestKey.equals("lowest_point_cloud")) {
                lowestValuePanel.add(lowestPointCloudBox);
                // Add search radius.
                lowestValuePanel.add(lowestSearchRadiusPanel);
            }
        }

        // All three panels are revalidated, even though at most two of them changed.
        vertexValuePanel.revalidate();
        vertexValuePanel.repaint();
        highestValuePanel.revalidate();
        highestValuePanel.repaint();
        lowestValuePanel.revalidate();
        lowestValuePanel.repaint();
    }

    /**
     * Sets every control's enabled state from the current state. While workerThread is non-null,
     * everything is locked except the cancel action. Otherwise pathsOk checks the source and
     * target, optionsOk checks that each needed reference has a usable selection, and start is
     * enabled from both through checkOverwriteExistingRedDot. resetProgress only matters in the
     * idle branch; every call in this class passes true.
     */
    protected void updateEnabled(boolean resetProgress) {
        // Running: this locking list must name every input control, or a control left out keeps
        // its previous state and may stay usable during a conversion.
        if (workerThread != null) {
            sourceFileRadio.setEnabled(false);
            sourceDirectoryRadio.setEnabled(false);

            browseSourceFileAction.setEnabled(false);
            sourceFileField.setEnabled(false);
            browseSourceDirectoryAction.setEnabled(false);
            sourceDirectoryField.setEnabled(false);

            browseTargetAction.setEnabled(false);
            targetField.setEnabled(false);

            topLabel.setEnabled(false);
            bottomLabel.setEnabled(false);
            groundHeightLabel.setEnabled(false);

            vertexFixedHeightField.setEnabled(false);
            lowestFixedHeightField.setEnabled(false);
            highestFixedHeightField.setEnabled(false);

            vertexAttributeBox.setEnabled(false);
            lowestAttributeBox.setEnabled(false);
            highestAttributeBox.setEnabled(false);
            vertexDemBox.setEnabled(false);
            lowestDemBox.setEnabled(false);
            highestDemBox.setEnabled(false);
            vertexPointCloudBox.setEnabled(false);
            lowestPointCloudBox.setEnabled(false);
            highestPointCloudBox.setEnabled(false);

            vertexSearchRadiusLabel.setEnabled(false);
            vertexSearchRadiusUnitLabel.setEnabled(false);
            vertexSearchRadiusField.setEnabled(false);
            lowestSearchRadiusLabel.setEnabled(false);
            lowestSearchRadiusUnitLabel.setEnabled(false);
            lowestSearchRadiusField.setEnabled(false);
            highestSearchRadiusLabel.setEnabled(false);
            highestSearchRadiusUnitLabel.setEnabled(false);
            highestSearchRadiusField.setEnabled(false);
            highestOutlineRadio.setEnabled(false);
            highestFullAreaRadio.setEnabled(false);
            lowestOutlineRadio.setEnabled(false);
            lowestFullAreaRadio.setEnabled(false);
            highestPreferencesButton.setEnabled(false);
            lowestPreferencesButton.setEnabled(false);

            vertexRadio.setEnabled(false);
            boxRadio.setEnabled(false);
            lineRadio.setEnabled(false);
            areaRadio.setEnabled(false);

            vertexValueBox.setEnabled(false);
            highestValueBox.setEnabled(false);
            lowestValueBox.setEnabled(false);

            overwriteCheckBox.setEnabled(false);
            addToListCheckBox.setEnabled(false);

            startAction.setEnabled(false);

            cancelAction.setEnabled(true);
        } else {
            // Idle: both source radios are usable, and the browse action and text field of each
            // source follow whether its own radio is selected.
            boolean sourceFileSelected = sourceFileRadio.isSelected();
            boolean sourceDirectorySelected = sourceDirectoryRadio.isSelected();
            // Check if source file input is available (which is the case if the text field has input).
            boolean sourceFileHasInput = ManageProjectUtils.hasInput(sourceFileField);
            boolean sourceDirectoryHasInput = ManageProjectUtils.hasInput(sourceDirectoryField);

            sourceFileRadio.setEnabled(true);
            sourceDirectoryRadio.setEnabled(true);

            browseSourceFileAction.setEnabled(sourceFileSelected);
            sourceFileField.setEnabled(sourceFileSelected);

            browseSourceDirectoryAction.setEnabled(sourceDirectorySelected);
            sourceDirectoryField.setEnabled(sourceDirectorySelected);

            // An empty selected source disables the target browse action, the target field and the
            // top and bottom captions. These follow this input check, not the stricter pathsOk
            // computed below.
            if ((sourceFileSelected && !sourceFileHasInput) ||
                    (sourceDirectorySelected && !sourceDirectoryHasInput)) {
                // Disable the target parts.
                browseTargetAction.setEnabled(false);
                targetField.setEnabled(false);
                topLabel.setEnabled(false);
                bottomLabel.setEnabled(false);
            } else {
                browseTargetAction.setEnabled(true);
                targetField.setEnabled(true);
                topLabel.setEnabled(true);
                bottomLabel.setEnabled(true);
            }

            // File mode example: source /data/roads.shp with target /data/roads.ovf passes if the
            // source exists and /data exists. A target typed as plain roads.ovf has no parent File
            // and fails, as does a target equal to the source. That comparison uses path strings,
            // not resolved files.
            boolean pathsOk;
            if (sourceFileRadio.isSelected()) {
                String source = sourceFileField.getText();
                String target = targetField.getText();
                if (!hasSupportedExtension(source)) {
                    pathsOk = false;
                } else if (!hasOvfExtension(target)) {
                    pathsOk = false;
                } else {
                    File sourceFile = new File(source);
                    File targetFile = new File(target);
                    if (!sourceFile.exists()) {
                        pathsOk = false;
                    } else if (targetFile.getParentFile() == null || !targetFile.getParentFile().exists()) {
                        pathsOk = false;
                    } else if (sourceFile.getPath().equals(targetFile.getPath())) {
                        pathsOk = false;
                    } else {
                        pathsOk = true;
                    }
                }
            } else if (sourceDirectoryRadio.isSelected()) {
                // Directory mode needs both paths to be existing directories. The target may be
                // the source directory itself, which is what updateTargetPath fills in by default.
                String source = sourceDirectoryField.getText();
                String target = targetField.getText();
                if (source == null || target == null) {
                    pathsOk = false;
                } else {
                    File sourceDirectory = new File(source);
                    File targetDirectory = new File(target);
                    if (!sourceDirectory.exists() || !sourceDirectory.isDirectory()) {
                        pathsOk = false;
                    } else if (!targetDirectory.exists() || !targetDirectory.isDirectory()) {
                        pathsOk = false;
                    } else {
                        pathsOk = true;
                    }
                }
            } else {
                pathsOk = false;
            }

            // Every reference and mode control follows pathsOk, so a mode can only be chosen once
            // the paths are valid. The overwrite and add-to-list boxes follow the same rule.
            groundHeightLabel.setEnabled(pathsOk);

            vertexFixedHeightField.setEnabled(pathsOk);
            lowestFixedHeightField.setEnabled(pathsOk);
            highestFixedHeightField.setEnabled(pathsOk);

            vertexAttributeBox.setEnabled(pathsOk);
            lowestAttributeBox.setEnabled(pathsOk);
            highestAttributeBox.setEnabled(pathsOk);

            vertexDemBox.setEnabled(pathsOk);
            lowestDemBox.setEnabled(pathsOk);
            highestDemBox.setEnabled(pathsOk);

            vertexPointCloudBox.setEnabled(pathsOk);
            lowestPointCloudBox.setEnabled(pathsOk);
            highestPointCloudBox.setEnabled(pathsOk);

            vertexSearchRadiusLabel.setEnabled(pathsOk);
            vertexSearchRadiusUnitLabel.setEnabled(pathsOk);
            vertexSearchRadiusField.setEnabled(pathsOk);

            lowestSearchRadiusLabel.setEnabled(pathsOk);
            lowestSearchRadiusUnitLabel.setEnabled(pathsOk);
            lowestSearchRadiusField.setEnabled(pathsOk);

            highestSearchRadiusLabel.setEnabled(pathsOk);
            highestSearchRadiusUnitLabel.setEnabled(pathsOk);
            highestSearchRadiusField.setEnabled(pathsOk);

            highestOutlineRadio.setEnabled(pathsOk);
            highestFullAreaRadio.setEnabled(pathsOk);
            lowestOutlineRadio.setEnabled(pathsOk);
            lowestFullAreaRadio.setEnabled(pathsOk);
            // The preferences buttons also need the full area radio of their own side to be
            // selected. The outline and full area radios call updateEnabled, so this follows each
            // click.
            highestPreferencesButton.setEnabled(pathsOk && highestFullAreaRadio.isSelected());
            lowestPreferencesButton.setEnabled(pathsOk && lowestFullAreaRadio.isSelected());

            vertexRadio.setEnabled(pathsOk);
            boxRadio.setEnabled(pathsOk);
            lineRadio.setEnabled(pathsOk);
            areaRadio.setEnabled(pathsOk);

            vertexValueBox.setEnabled(pathsOk);
            highestValueBox.setEnabled(pathsOk);
            lowestValueBox.setEnabled(pathsOk);

            overwriteCheckBox.setEnabled(pathsOk);
            addToListCheckBox.setEnabled(pathsOk);

            // optionsOk fails on a null key. For keys that read from a data box (attribute, DEM,
            // point cloud), it also fails on a selection that isValidSelection rejects, such as "-
            // Empty -". Keys needing no selection, like fixed height, ground height or the object
            // keys, pass as they are.
            boolean optionsOk;
            if (vertexRadio.isSelected()) {
                String key = selectedKey(vertexValueBox);
                if (key == null) {
                    optionsOk = false;
                } else if (key.equals("attribute_value")) {
                    Object attributeObject = vertexAttributeBox.getSelectedItem();
                    optionsOk = isValidSelection(attributeObject);
                } else if (key.equals("dem")) {
                    Object demObject = vertexDemBox.getSelectedItem();
                    optionsOk = isValidSelection(demObject);
                } else if (key.equals("lowest_point_cloud")) {
                    Object pcObject = vertexPointCloudBox.getSelectedItem();
                    optionsOk = isValidSelection(pcObject);
                } else if (key.equals("highest_point_cloud")) {
                    Object pcObject = vertexPointCloudBox.getSelectedItem();
                    optionsOk = isValidSelection(pcObject);
                } else if (key.equals("point_cloud_average")) {
                    Object pcObject = vertexPointCloudBox.getSelectedItem();
                    optionsOk = isValidSelection(pcObject);
                } else {
                    // fixed_height accepts whatever value the numeric field holds; no range is
                    // checked.
                    optionsOk = true;
                }
            } else if (boxRadio.isSelected()) {
                // Box, area and line modes validate alike: both a top and a bottom key must be
                // chosen, and each must pass its own data check. Example: a top "highest_dem" with
                // only "- Empty -" listed fails, even when the bottom is "lowest_fixed_height".
                String highestKey = selectedKey(highestValueBox);
                String lowestKey = selectedKey(lowestValueBox);
                if (highestKey == null || lowestKey == null) {
                    optionsOk = false;
                } else {
                    boolean highestOk;
                    if (highestKey.equals("highest_attribute_value")) {
                        Object attributeObject = highestAttributeBox.getSelectedItem();
                        highestOk = isValidSelection(attributeObject);
                    } else if (highestKey.equals("highest_dem")) {
                        Object demObject = highestDemBox.getSelectedItem();
                        highestOk = isValidSelection(demObject);
                    } else if (highestKey.equals("highest_point_cloud")) {
                        Object pcObject = highestPointCloudBox.getSelectedItem();
                        highestOk = isValidSelection(pcObject);
                    } else {
                        highestOk = true;
                    }

                    boolean lowestOk;
                    if (lowestKey.equals("lowest_attribute_value")) {
                        Object attributeObject = lowestAttributeBox.getSelectedItem();
                        lowestOk = isValidSelection(attributeObject);
                    } else if (lowestKey.equals("lowest_dem")) {
                        Object demObject = lowestDemBox.getSelectedItem();
                        lowestOk = isValidSelection(demObject);
                    } else if (lowestKey.equals("lowest_point_cloud")) {
                        Object pcObject = lowestPointCloudBox.getSelectedItem();
                        lowestOk = isValidSelection(pcObject);
                    } else {
                        lowestOk = true;
                    }

                    optionsOk = highestOk && lowestOk;
                }
            } else if (areaRadio.isSelected()) {
                String highestKey = selectedKey(highestValueBox);
                String lowestKey = selectedKey(lowestValueBox);
                if (highestKey == null || lowestKey == null) {
                    optionsOk = false;
                } else {
                    boolean highestOk;
                    if (highestKey.equals("highest_attribute_value")) {
                        Object attributeObject = highestAttributeBox.getSelectedItem();
                        highestOk = isValidSelection(attributeObject);
                    } else if (highestKey.equals("highest_dem")) {
                        Object demObject = highestDemBox.getSelectedItem();
                        highestOk = isValidSelection(demObject);
                    } else if (highestKey.equals("highest_point_cloud")) {
                        Object pcObject = highestPointCloudBox.getSelectedItem();
                        highestOk = isValidSelection(pcObject);
                    } else {
                        highestOk = true;
                    }

                    boolean lowestOk;
                    if (lowestKey.equals("lowest_attribute_value")) {
                        Object attributeObject = lowestAttributeBox.getSelectedItem();
                        lowestOk = isValidSelection(attributeObject);
                    } else if (lowestKey.equals("lowest_dem")) {
                        Object demObject = lowestDemBox.getSelectedItem();
                        lowestOk = isValidSelection(demObject);
                    } else if (lowestKey.equals("lowest_point_cloud")) {
                        Object pcObject = lowestPointCloudBox.getSelectedItem();
                        lowestOk = isValidSelection(pcObject);
                    } else {
                        lowestOk = true;
                    }

                    optionsOk = highestOk && lowestOk;
                }
            } else if (lineRadio.isSelected()) {
                String highestKey = selectedKey(highestValueBox);
                String lowestKey = selectedKey(lowestValueBox);
                if (highestKey == null || lowestKey == null) {
                    optionsOk = false;
                } else {
                    boolean highestOk;
                    if (highestKey.equals("highest_attribute_value")) {
                        Object attributeObject = highestAttributeBox.getSelectedItem();
                        highestOk = isValidSelection(attributeObject);
                    } else if (highestKey.equals("highest_dem")) {
                        Object demObject = highestDemBox.getSelectedItem();
                        highestOk = isValidSelection(demObject);
                    } else if (highestKey.equals("highest_point_cloud")) {
                        Object pcObject = highestPointCloudBox.getSelectedItem();
                        highestOk = isValidSelection(pcObject);
                    } else {
                        highestOk = true;
                    }

                    boolean lowestOk;
                    if (lowestKey.equals("lowest_attribute_value")) {
                        Object attributeObject = lowestAttributeBox.getSelectedItem();
                        lowestOk = isValidSelection(attributeObject);
                    } else if (lowestKey.equals("lowest_dem")) {
                        Object demObject = lowestDemBox.getSelectedItem();
                        lowestOk = isValidSelection(demObject);
                    } else if (lowestKey.equals("lowest_point_cloud")) {
                        Object pcObject = lowestPointCloudBox.getSelectedItem();
                        lowestOk = isValidSelection(pcObject);
                    } else {
                        lowestOk = true;
                    }

                    optionsOk = highestOk && lowestOk;
                }
            } else {
                optionsOk = false;
            }

            // Put the paths and options parts of the validation together.
            boolean ok = pathsOk && optionsOk;
            // The combined result and the target text go to checkOverwriteExistingRedDot together
            // with the overwrite check box and warning label. Its return value, not ok alone,
            // decides whether start is enabled.
            boolean startEnabled = ManageProjectUtils.checkOverwriteExistingRedDot(overwriteCheckBox, overwriteWarningLabel, ok,
                    targetField.getText());
            startAction.setEnabled(startEnabled);

            // Cancel is enabled only in the running branch above.
            cancelAction.setEnabled(false);

            if (resetProgress) {
                progressBar.resetTask();
            }
        }
    }

    /**
     * Central refresh. With updateLayout, the reference panel and the value box models are
     * rebuilt, and a fresh model selects its first "- Choose -" item, so every reference choice
     * starts unset. With updateSelectors, the value panels follow the current keys. The data
     * models are then refilled for those keys, and updateEnabled runs last so it validates the
     * final selections. Mode radios pass (true, true), value boxes (false, true) and the
     * constructor (true, false).
     */
    private void refreshPanels(boolean updateLayout, boolean updateSelectors) {
        if (updateLayout) {
            updateReferencePanel();
            updateOptionModels();
        }

        if (updateSelectors) {
            updateValueSelectors();
        }

        updateAttributeModels();
        updateDemModels();
        updatePointCloudModels();
        updateEnabled(true);
    }

    /**
     * Source changes do not touch the mode or the chosen keys. The target path is recomputed
     * first, then the attribute list (which reads the source files) and the DEM and point cloud
     * lists, then validation.
     */
    private void refreshAfterSourceChange() {
        updateTargetPath();
        updateAttributeModels();
        updateDemModels();
        updatePointCloudModels();
        updateEnabled(true);
    }

    /**
     * Checks the path against each entry of EXTENSIONS in turn with Files.hasExtension and stops
     * at the first match.
     */
    private static boolean hasSupportedExtension(String path) {
        for (int i = 0; i < EXTENSIONS.length; i++) {
            if (Files.hasExtension(path, EXTENSIONS[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test against OVF_EXTENSIONS, used for target paths.
     */
    private static boolean hasOvfExtension(String path) {
        for (int i = 0; i < OVF_EXTENSIONS.length; i++) {
            if (Files.hasExtension(path, OVF_EXTENSIONS[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Derives the default target from the source and overwrites whatever was typed in the target
     * field. File mode: a blank source gives ".ovf"; an unsupported name gets ".ovf" appended, so
     * notes.txt becomes notes.txt.ovf; a supported one goes to Convert2dTo3DFiles.getNewTargetPath
     * with "ovf". Directory mode: an existing directory becomes its own target, and any other path
     * gives an empty target.
     */
    private void updateTargetPath() {
        if (sourceFileRadio.isSelected()) {
            String source = sourceFileField.getText();
            if (source.trim().length() == 0) {
                targetField.setText(".ovf");
            } else if (!hasSupportedExtension(source)) {
                targetField.setText(source + ".ovf");
            } else {
                String target = Convert2dTo3DFiles.getNewTargetPath(source, "ovf");
                targetField.setText(target);
            }
        } else if (sourceDirectoryRadio.isSelected()) {
            String source = sourceDirectoryField.getText();
            File path = new File(source);
            if (!path.exists()) {
                targetField.setText("");
            } else {
                targetField.setText(new File(source).getPath());
            }
        } else {
            targetField.setText("");
        }
    }

    /**
     * Reads the key string of a value box's selection. It casts the selection to ItemHolder and
     * its object to String, so it only suits the value boxes; on an attribute box holding plain
     * strings it would throw ClassCastException. A box with an empty model has no selection and
     * also gives null.
     */
    private static String selectedKey(JComboBox box) {
        // Access the key of the current selection in the provided combobox. The "- Choose -" item has no key,
        // so it results in a null key.
        Object object = box.getSelectedItem();
        if (object == null) {
            return null;
        }
        ItemHolder holder = (ItemHolder) object;
        object = holder.getObject();
        if (object == null) {
            return null;
        }
        return (String) object;
    }

    /**
     * Null-safe key test: an unset box never matches, so callers can ask for any key without
     * checking for null first.
     */
    private static boolean isSelectedKey(JComboBox box, String key) {
        String selectedKey = selectedKey(box);
        if (selectedKey == null) {
            return false;
        }
        return selectedKey.equals(key);
    }

    /**
     * Builds the choice list for one value box. The first entry is always the "- Choose -" holder
     * with a null key, and a new DefaultComboBoxModel selects its first added element, so every
     * new model starts with no key. Option 0 ignores highest and lists the vertex keys; options 1
     * to 3 list highest_ or lowest_ keys according to the flag. Options 2 and 3 produce identical
     * lists, and any other option gives only "- Choose -".
     */
    private static DefaultComboBoxModel createOptionModel(int option, boolean highest) {
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        model.addElement(new ItemHolder(null, "- Choose -"));
        if (option == 0) {
            model.addElement(new ItemHolder("attribute_value",
                    Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.attribute_value", "Attribute Value")));
            model.addElement(new ItemHolder("dem",
                    Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.dem_resource", "DEM Resource")));
            model.addElement(new ItemHolder("fixed_height",
                    Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.fixed_height", "Fixed Height")));
            model.addElement(new ItemHolder("lowest_point_cloud",
                    Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.pc_lowest_z", "Point Cloud Lowest Z")));
            model.addElement(new ItemHolder("highest_point_cloud",
                    Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.pc_highest_z", "Point Cloud Highest Z")));
            model.addElement(new ItemHolder("point_cloud_average",
                    Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.pc_average_z", "Point Cloud Average Z")));
        } else if (option == 1) {
            // Box mode offers object center and object highest or lowest Z, and only the bottom
            // list offers ground height.
            if (highest) {
                model.addElement(new ItemHolder("highest_attribute_value",
                        Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.attribute_value", "Attribute Value")));
                model.addElement(new ItemHolder("highest_dem",
                        Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.dem_resource", "DEM Resource")));
                model.addElement(new ItemHolder("highest_fixed_height",
                        Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.fixed_height", "Fixed Height")));
                model.addElement(new ItemHolder("highest_object_center",
                        Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.obj_center_z", "Object Center Z")));
                model.addElement(new ItemHolder("highest_object_max",
                        Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.obj_highest_z", "Object Highest Z")));
                model.addElement(new ItemHolder("highest_point_cloud",
                        Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.pc_highest_z", "Point Cloud Highest Z")));
            } else {
                model.addElement(new ItemHolder("lowest_attribute_value",
                        Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.attribute_value", "Attribute Value")));
                model.addElement(new ItemHolder("lowest_dem",
                        Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.dem_resource", "DEM Resource")));
                model.addElement(new ItemHolder("lowest_fixed_height",
                        Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.fixed_height", "Fixed Height")));
                model.addElement(new ItemHolder("lowest_ground_height",
                        Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.ground_height", "Ground Height")));
                model.addElement(new ItemHolder("lowest_object_center",
                        Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.obj_center_z", "Object Center Z")));
                model.addElement(new ItemHolder("lowest_object_min",
                        Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.obj_lowest_z", "Object Lowest Z")));
                model.addElement(new ItemHolder("lowest_point_cloud",
                        Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.pc_lowest_z", "Point Cloud Lowest Z")));
            }
        } else if (option == 2) {
            // Area and line modes replace the object center and extreme keys with one object Z
            // value key per side.
            if (highest) {
                model.addElement(new ItemHolder("highest_attribute_value",
                        Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.attribute_value", "Attribute Value")));
                model.addElement(new ItemHolder("highest_dem",
                        Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.dem_resource", "DEM Resource")));
                model.addElement(new ItemHolder("highest_fixed_height",
                        Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.fixed_height", "Fixed Height")));
                model.addElement(new ItemHolder("highest_object_z_value",
                        Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.obj_z_value", "Object Z Value")));
                model.addElement(new ItemHolder("highest_point_cloud",
                        Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.pc_highest_z", "Point Cloud Highest Z")));
            } else {
                model.addElement(new ItemHolder("lowest_attribute_value",
                        Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.attribute_value", "Attribute Value")));
                model.addElement(new ItemHolder("lowest_dem",
                        Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.dem_resource", "DEM Resource")));
                model.addElement(new ItemHolder("lowest_fixed_height",
                        Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.fixed_height", "Fixed Height")));
                model.addElement(new ItemHolder("lowest_ground_height",
                        Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.ground_height", "Ground Height")));
                model.addElement(new ItemHolder("lowest_object_z_value",
                        Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.obj_z_value", "Object Z Value")));
                model.addElement(new ItemHolder("lowest_point_cloud",
                        Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.pc_lowest_z", "Point Cloud Lowest Z")));
            }
        } else if (option == 3) {
            if (highest) {
                model.addElement(new ItemHolder("highest_attribute_value",
                        Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.attribute_value", "Attribute Value")));
                model.addElement(new ItemHolder("highest_dem",
                        Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.dem_resource", "DEM Resource")));
                model.addElement(new ItemHolder("highest_fixed_height",
                        Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.fixed_height", "Fixed Height")));
                model.addElement(new ItemHolder("highest_object_z_value",
                        Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.obj_z_value", "Object Z Value")));
                model.addElement(new ItemHolder("highest_point_cloud",
                        Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.pc_highest_z", "Point Cloud Highest Z")));
            } else {
                model.addElement(new ItemHolder("lowest_attribute_value",
                        Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.attribute_value", "Attribute Value")));
                model.addElement(new ItemHolder("lowest_dem",
                        Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.dem_resource", "DEM Resource")));
                model.addElement(new ItemHolder("lowest_fixed_height",
                        Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.fixed_height", "Fixed Height")));
                model.addElement(new ItemHolder("lowest_ground_height",
                        Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.ground_height", "Ground Height")));
                model.addElement(new ItemHolder("lowest_object_z_value",
                        Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.obj_z_value", "Object Z Value")));
                model.addElement(new ItemHolder("lowest_point_cloud",
                        Settings.getLanguage("torvibex_tools.convert_2d_3d.radiobutton.pc_lowest_z", "Point Cloud Lowest Z")));
            }
        }
        return model;
    }

    /**
     * Every value box first gets an empty model, so boxes the mode does not use hold nothing and
     * selectedKey returns null for them. Then the boxes of the current mode get a fresh list. With
     * option -1, all three stay empty.
     */
    private void updateOptionModels() {
        int option = selectedOption();
        vertexValueBox.setModel(new DefaultComboBoxModel());
        highestValueBox.setModel(new DefaultComboBoxModel());
        lowestValueBox.setModel(new DefaultComboBoxModel());
        if (option == 0) {
            vertexValueBox.setModel(createOptionModel(option, true));
        } else if (option == 1) {
            highestValueBox.setModel(createOptionModel(option, true));
            lowestValueBox.setModel(createOptionModel(option, false));
        } else if (option == 2) {
            highestValueBox.setModel(createOptionModel(option, true));
            lowestValueBox.setModel(createOptionModel(option, false));
        } else if (option == 3) {
            highestValueBox.setModel(createOptionModel(option, true));
            lowestValueBox.setModel(createOptionModel(option, false));
        }
    }

    /**
     * Refills an attribute box with the values Convert2dTo3d.getAttributeValues reports for the
     * source files, keeping the previous choice if a value with the same text is still listed. No
     * values gives the single string "- Empty -", which isValidSelection rejects. The reselection
     * loop casts every entry to String. Example: if "HEIGHT" was chosen and is still listed, it is
     * selected again; if it is gone, the model's first entry stays selected.
     */
    private static void fillAttributeBox(JComboBox box, File[] sourceFiles) {
        // Store the current selection (if any) before updating the model.
        Object selection = box.getSelectedItem();
        File[] inputFiles = sourceFiles;
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        ArrayList attributeValues = Convert2dTo3d.getAttributeValues(inputFiles);
        if (attributeValues.isEmpty()) {
            model.addElement("- Empty -");
        } else {
            for (int i = 0; i < attributeValues.size(); i++) {
                model.addElement(attributeValues.get(i));
            }
        }
        box.setModel(model);
        if (selection != null) {
            DefaultComboBoxModel currentModel = (DefaultComboBoxModel) box.getModel();
            for (int i = 0; i < currentModel.getSize(); i++) {
                String value = (String) currentModel.getElementAt(i);
                if (value.equals(selection.toString())) {
                    // Set the previous selection again.
                    box.setSelectedIndex(i);
                    break;
                }
            }
        }
    }

    /**
     * Each side's attribute box is filled only while its key asks for attribute values, and the
     * source files are reread each time. Otherwise the box is emptied, so its old choice is lost
     * once the key changes away.
     */
    private void updateAttributeModels() {
        if (isSelectedKey(vertexValueBox, "attribute_value")) {
            File[] sourceFiles = selectedSourceFiles();
            fillAttributeBox(vertexAttributeBox, sourceFiles);
        } else {
            vertexAttributeBox.setModel(new DefaultComboBoxModel());
        }
        if (isSelectedKey(highestValueBox, "highest_attribute_value")) {
            File[] sourceFiles = selectedSourceFiles();
            fillAttributeBox(highestAttributeBox, sourceFiles);
        } else {
            highestAttributeBox.setModel(new DefaultComboBoxModel());
        }
        if (isSelectedKey(lowestValueBox, "lowest_attribute_value")) {
            File[] sourceFiles = selectedSourceFiles();
            fillAttributeBox(lowestAttributeBox, sourceFiles);
        } else {
            lowestAttributeBox.setModel(new DefaultComboBoxModel());
        }
    }

    /**
     * Lists DEM data sets from the data set list as ItemHolder(file, user name). The file is the
     * data set name after Files.replaceExtension with "dem", and only existing files are listed.
     * With none, the list holds one "- Empty -" holder with a null object, which isValidSelection
     * rejects. On an exception, the error is logged and the entries built so far are returned.
     */
    private static DefaultComboBoxModel createDemModel(DataSetList list) {
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        try {
            for (int i = 0; i < list.size(); i++) {
                DataSetListItem item = (DataSetListItem) list.get(i);
                I_DataSet dataSet = item.getDataSet();
                if (ResourceUtils.isDemDataSet(dataSet)) {
                    String path = dataSet.getDataSetName();
                    path = Files.replaceExtension(path, "dem");
                    File file = new File(path);
                    if (file.exists()) {
                        model.addElement(new ItemHolder(file, dataSet.getUserName()));
                    }
                }
            }
            if (model.getSize() == 0) {
                model.addElement(new ItemHolder(null, "- Empty -"));
            }
        } catch (Exception err) {
            Message.printError("Convert2dTo3dSidePanel", err, "Error while get combobox with DEM resources.");
        }
        return model;
    }

    /**
     * Rebuilds a DEM box from the data set list and reselects the entry whose file path string
     * equals the old one. If the old entry is gone, or was "- Empty -" with no file, the new model
     * keeps its first entry selected.
     */
    private static void fillDemBox(JComboBox box, DataSetList list) {
        Object oldItem = box.getSelectedItem();

        DefaultComboBoxModel model = createDemModel(list);
        box.setModel(model);

        File oldFile = selectedFile(oldItem);
        if (oldFile != null) {
            DefaultComboBoxModel currentModel = (DefaultComboBoxModel) box.getModel();
            for (int i = 0; i < currentModel.getSize(); i++) {
                Object newItem = currentModel.getElementAt(i);
                File newFile = selectedFile(newItem);
                if (newFile != null) {
                    if (newFile.getPath().equals(oldFile.getPath())) {
                        // Set the previous selection again.
                        box.setSelectedIndex(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Fills each DEM box only while its key selects a DEM; all three read the desktop's current
     * data set list.
     */
    private void updateDemModels() {
        if (isSelectedKey(vertexValueBox, "dem")) {
            fillDemBox(vertexDemBox, desktop.getDataSetList());
        } else {
            vertexDemBox.setModel(new DefaultComboBoxModel());
        }
        if (isSelectedKey(highestValueBox, "highest_dem")) {
            fillDemBox(highestDemBox, desktop.getDataSetList());
        } else {
            highestDemBox.setModel(new DefaultComboBoxModel());
        }
        if (isSelectedKey(lowestValueBox, "lowest_dem")) {
            fillDemBox(lowestDemBox, desktop.getDataSetList());
        } else {
            lowestDemBox.setModel(new DefaultComboBoxModel());
        }
    }

    /**
     * Lists point cloud data sets, using the data set name directly as the file path. Unlike the
     * DEM list, no extension change or existence check is applied. Empty-list and error handling
     * match createDemModel.
     */
    private static DefaultComboBoxModel createPointCloudModel(DataSetList list) {
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        try {
            for (int i = 0; i < list.size(); i++) {
                DataSetListItem item = (DataSetListItem) list.get(i);
                I_DataSet dataSet = item.getDataSet();
                if (ResourceUtils.isPointCloudDataSet(dataSet)) {
                    String path = dataSet.getDataSetName();
                    File file = new File(path);
                    model.addElement(new ItemHolder(file, dataSet.getUserName()));
                }
            }
            if (model.getSize() == 0) {
                model.addElement(new ItemHolder(null, "- Empty -"));
            }
        } catch (Exception err) {
            Message.printError("Convert2dTo3dSidePanel", err, "Error while get combobox with Point Cloud resources.");
        }
        return model;
    }

    /**
     * Same reselection by path string as fillDemBox, applied to a point cloud box.
     */
    private static void fillPointCloudBox(JComboBox box, DataSetList list) {
        Object oldItem = box.getSelectedItem();

        DefaultComboBoxModel model = createPointCloudModel(list);
        box.setModel(model);

        File oldFile = selectedFile(oldItem);
        if (oldFile != null) {
            DefaultComboBoxModel currentModel = (DefaultComboBoxModel) box.getModel();
            for (int i = 0; i < currentModel.getSize(); i++) {
                Object newItem = currentModel.getElementAt(i);
                File newFile = selectedFile(newItem);
                if (newFile != null) {
                    if (newFile.getPath().equals(oldFile.getPath())) {
                        // Set the previous selection again.
                        box.setSelectedIndex(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * The vertex point cloud box serves the lowest, highest and average keys alike, so any of the
     * three fills it.
     */
    private void updatePointCloudModels() {
        if (isSelectedKey(vertexValueBox, "highest_point_cloud") ||
                isSelectedKey(vertexValueBox, "lowest_point_cloud") ||
                isSelectedKey(vertexValueBox, "point_cloud_average")) {
            fillPointCloudBox(vertexPointCloudBox, desktop.getDataSetList());
        } else {
            vertexPointCloudBox.setModel(new DefaultComboBoxModel());
        }
        if (isSelectedKey(highestValueBox, "highest_point_cloud")) {
            fillPointCloudBox(highestPointCloudBox, desktop.getDataSetList());
        } else {
            highestPointCloudBox.setModel(new DefaultComboBoxModel());
        }
        if (isSelectedKey(lowestValueBox, "lowest_point_cloud")) {
            fillPointCloudBox(lowestPointCloudBox, desktop.getDataSetList());
        } else {
            lowestPointCloudBox.setModel(new DefaultComboBoxModel());
        }
    }

    /**
     * Maps the mode radios to 0 vertex, 1 box, 2 area and 3 line, or to -1 before any mode is
     * chosen; startConversion refuses -1.
     */
    private int selectedOption() {
        if (vertexRadio.isSelected()) {
            return 0;
        } else if (boxRadio.isSelected()) {
            return 1;
        } else if (areaRadio.isSelected()) {
            return 2;
        } else if (lineRadio.isSelected()) {
            return 3;
        } else {
            return -1;
        }
    }

    /**
     * Decides whether a data box selection can be used. Attribute boxes hold strings, which are
     * valid unless "- Empty -". DEM and point cloud boxes hold ItemHolders, which are valid when
     * they carry an object. Example: ItemHolder(null, "- Empty -") is false, ItemHolder(file,
     * name) is true, and no selection at all is false.
     */
    private static boolean isValidSelection(Object value) {
        if (value == null) {
            return false;
        }

        if (value instanceof String) {
            String stringSelection = (String) value;
            if (stringSelection.equals("- Empty -")) {
                return false;
            }
            return true;
        }

        ItemHolder itemSelection = (ItemHolder) value;
        Object object = itemSelection.getObject();
        if (object == null) {
            return false;
        }

        return true;
    }

    /**
     * Returns the File of a data box entry, or null for no selection or for the "- Empty -"
     * holder. The cast means the value must be an ItemHolder.
     */
    private static File selectedFile(Object value) {
        if (value == null) {
            return null;
        }
        ItemHolder holder = (ItemHolder) value;
        Object object = holder.getObject();
        if (object == null) {
            return null;
        }
        return (File) object;
    }

    /**
     * Opens the chosen DEM through a DEMDataType on a "dem" DataSetLocation built from the
     * absolute path and empty properties. Any failure is logged and null is returned, so getInput
     * can store null for a DEM key.
     */
    private static DEM loadDem(Object value) {
        try {
            File file = selectedFile(value);
            if (file == null) {
                return null;
            }

            DataSetLocation location = new DataSetLocation("dem", file.getAbsolutePath(), null);
            DEMDataType dataType = new DEMDataType(location, new Properties());
            return dataType.getDEM();
        } catch (Exception err) {
            Message.printError("Convert2dTo3dSidePanel", err, "Error while get DEM.");
            return null;
        }
    }

    /**
     * Returns what is stored for a point cloud key. With full false, it opens an OPCReader on the
     * file. With full true, the side's radio decides: outline opens a reader too, while full area
     * returns the client's data set for the file, reusing one found by findDataSet before calling
     * openDataSet. Each reader opened is added to openedReaders. A null client in full area mode
     * throws inside the try, so, like any other failure, it is logged and null is returned.
     */
    private Object loadPointCloud(Object value, boolean full, boolean highest, I_OrbitClient client) {
        try {
            File file = selectedFile(value);
            if (file == null) {
                return null;
            }

            if (!full) {
                OPCReader reader = OPCReader.openFile(file.getAbsolutePath(), false);
                openedReaders.add(reader);
                return reader;
            }

            if (highest) {
                if (highestOutlineRadio.isSelected()) {
                    OPCReader reader = OPCReader.openFile(file.getAbsolutePath(), false);
                    openedReaders.add(reader);
                    return reader;
                } else if (highestFullAreaRadio.isSelected()) {
                    if (client == null) {
                        throw new RuntimeException("Convert2dTo3dSidePanel : Orbit client can't be null!");
                    }
                    I_DataSet set = client.findDataSet(file.getAbsolutePath());
                    if (set != null) {
                        return set;
                    }
                    return client.openDataSet(file.getAbsolutePath());
                } else {
                    return null;
                }
            } else {
                if (lowestOutlineRadio.isSelected()) {
                    OPCReader reader = OPCReader.openFile(file.getAbsolutePath(), false);
                    openedReaders.add(reader);
                    return reader;
                } else if (lowestFullAreaRadio.isSelected()) {
                    if (client == null) {
                        throw new RuntimeException("Convert2dTo3dSidePanel : Orbit client can't be null!");
                    }
                    I_DataSet set = client.findDataSet(file.getAbsolutePath());
                    if (set != null) {
                        return set;
                    }
                    return client.openDataSet(file.getAbsolutePath());
                } else {
                    return null;
                }
            }
        } catch (Exception err) {
            Message.printError("Convert2dTo3dSidePanel", err, "Error while get point cloud object.");
            return null;
        }
    }

    /**
     * Builds the input map for the chosen mode, keyed by the selected value keys. Attribute keys
     * map to the selected string, DEM keys to a loaded DEM, fixed heights to the field value,
     * ground height to the current reference height, object keys to "true", and point cloud keys
     * to a reader or data set plus a radius string. Each used value box must hold a key: equals is
     * called on it, so a null key throws NullPointerException, a case updateEnabled treats as
     * invalid options.
     */
    protected TreeMap<String, Object> getInput(I_OrbitClient client) {
        TreeMap<String, Object> input = new TreeMap<String, Object>();
        if (vertexRadio.isSelected()) {
            String key = selectedKey(vertexValueBox);
            if (key.equals("attribute_value")) {
                input.put(key, vertexAttributeBox.getSelectedItem());
            } else if (key.equals("dem")) {
                input.put(key, loadDem(vertexDemBox.getSelectedItem()));
            } else if (key.equals("fixed_height")) {
                input.put(key, vertexFixedHeightField.getValue());
            } else if (key.equals("lowest_point_cloud")) {
                // Vertex mode opens point clouds with full false and no client, so they are always
                // read through an OPCReader; the radius goes under "search_radius".
                input.put(key, loadPointCloud(vertexPointCloudBox.getSelectedItem(), false, false, null));
                input.put("search_radius", "" + vertexSearchRadiusField.getValue());
            } else if (key.equals("highest_point_cloud")) {
                input.put(key, loadPointCloud(vertexPointCloudBox.getSelectedItem(), false, false, null));
                input.put("search_radius", "" + vertexSearchRadiusField.getValue());
            } else if (key.equals("point_cloud_average")) {
                input.put(key, loadPointCloud(vertexPointCloudBox.getSelectedItem(), false, false, null));
                input.put("search_radius", "" + vertexSearchRadiusField.getValue());
            }
        } else if (boxRadio.isSelected()) {
            String highestKey = selectedKey(highestValueBox);
            if (highestKey.equals("highest_attribute_value")) {
                input.put(highestKey, highestAttributeBox.getSelectedItem());
            } else if (highestKey.equals("highest_dem")) {
                input.put(highestKey, loadDem(highestDemBox.getSelectedItem()));
            } else if (highestKey.equals("highest_fixed_height")) {
                input.put(highestKey, highestFixedHeightField.getValue());
            } else if (highestKey.equals("highest_object_center")) {
                // Object keys carry no value of their own; the string "true" only marks the
                // choice.
                input.put(highestKey, "true");
            } else if (highestKey.equals("highest_object_max")) {
                input.put(highestKey, "true");
            } else if (highestKey.equals("highest_point_cloud")) {
                // Box mode is the only mode that passes full true and the client, so only here do
                // the outline and full area radios take effect.
                input.put(highestKey, loadPointCloud(highestPointCloudBox.getSelectedItem(), true, true, client));
                input.put("highest_search_radius", "" + highestSearchRadiusField.getValue());
            }
            String lowestKey = selectedKey(lowestValueBox);
            if (lowestKey.equals("lowest_attribute_value")) {
                input.put(lowestKey, lowestAttributeBox.getSelectedItem());
            } else if (lowestKey.equals("lowest_dem")) {
                input.put(lowestKey, loadDem(lowestDemBox.getSelectedItem()));
            } else if (lowestKey.equals("lowest_fixed_height")) {
                input.put(lowestKey, lowestFixedHeightField.getValue());
            } else if (lowestKey.equals("lowest_ground_height")) {
                // The ground height is read from the viewing manager at this moment, not from the
                // label text.
                input.put(lowestKey, desktop.getViewingManager().getReferenceGroundHeight());
            } else if (lowestKey.equals("lowest_object_center")) {
                input.put(lowestKey, "true");
            } else if (lowestKey.equals("lowest_object_min")) {
                input.put(lowestKey, "true");
            } else if (lowestKey.equals("lowest_point_cloud")) {
                input.put(lowestKey, loadPointCloud(lowestPointCloudBox.getSelectedItem(), true, false, client));
                input.put("lowest_search_radius", "" + lowestSearchRadiusField.getValue());
            }
        } else if (areaRadio.isSelected()) {
            String highestKey = selectedKey(highestValueBox);
            if (highestKey.equals("highest_attribute_value")) {
                input.put(highestKey, highestAttributeBox.getSelectedItem());
            } else if (highestKey.equals("highest_dem")) {
                input.put(highestKey, loadDem(highestDemBox.getSelectedItem()));
            } else if (highestKey.equals("highest_fixed_height")) {
                input.put(highestKey, highestFixedHeightField.getValue());
            } else if (highestKey.equals("highest_object_z_value")) {
                input.put(highestKey, "true");
            } else if (highestKey.equals("highest_point_cloud")) {
                // Area and line modes pass full false and no client, so their point clouds are
                // always opened as readers.
                input.put(highestKey, loadPointCloud(highestPointCloudBox.getSelectedItem(), false, false, null));
                input.put("highest_search_radius", "" + highestSearchRadiusField.getValue());
            }
            String lowestKey = selectedKey(lowestValueBox);
            if (lowestKey.equals("lowest_attribute_value")) {
                input.put(lowestKey, lowestAttributeBox.getSelectedItem());
            } else if (lowestKey.equals("lowest_dem")) {
                input.put(lowestKey, loadDem(lowestDemBox.getSelectedItem()));
            } else if (lowestKey.equals("lowest_fixed_height")) {
                input.put(lowestKey, lowestFixedHeightField.getValue());
            } else if (lowestKey.equals("lowest_ground_height")) {
                input.put(lowestKey, desktop.getViewingManager().getReferenceGroundHeight());
            } else if (lowestKey.equals("lowest_object_z_value")) {
                input.put(lowestKey, "true");
            } else if (lowestKey.equals("lowest_point_cloud")) {
                input.put(lowestKey, loadPointCloud(lowestPointCloudBox.getSelectedItem(), false, false, null));
                input.put("lowest_search_radius", "" + lowestSearchRadiusField.getValue());
            }
        } else if (lineRadio.isSelected()) {
            String highestKey = selectedKey(highestValueBox);
            if (highestKey.equals("highest_attribute_value")) {
                input.put(highestKey, highestAttributeBox.getSelectedItem());
            } else if (highestKey.equals("highest_dem")) {
                input.put(highestKey, loadDem(highestDemBox.getSelectedItem()));
            } else if (highestKey.equals("highest_fixed_height")) {
                input.put(highestKey, highestFixedHeightField.getValue());
            } else if (highestKey.equals("highest_object_z_value")) {
                input.put(highestKey, "true");
            } else if (highestKey.equals("highest_point_cloud")) {
                input.put(highestKey, loadPointCloud(highestPointCloudBox.getSelectedItem(), false, false, null));
                input.put("highest_search_radius", "" + highestSearchRadiusField.getValue());
            }
            String lowestKey = selectedKey(lowestValueBox);
            if (lowestKey.equals("lowest_attribute_value")) {
                input.put(lowestKey, lowestAttributeBox.getSelectedItem());
            } else if (lowestKey.equals("lowest_dem")) {
                input.put(lowestKey, loadDem(lowestDemBox.getSelectedItem()));
            } else if (lowestKey.equals("lowest_fixed_height")) {
                input.put(lowestKey, lowestFixedHeightField.getValue());
            } else if (lowestKey.equals("lowest_ground_height")) {
                input.put(lowestKey, desktop.getViewingManager().getReferenceGroundHeight());
            } else if (lowestKey.equals("lowest_object_z_value")) {
                input.put(lowestKey, "true");
            } else if (lowestKey.equals("lowest_point_cloud")) {
                input.put(lowestKey, loadPointCloud(lowestPointCloudBox.getSelectedItem(), false, false, null));
                input.put("lowest_search_radius", "" + lowestSearchRadiusField.getValue());
            }
        }

        // Example: box mode with top "highest_fixed_height" at 12.5 and bottom
        // "lowest_ground_height" gives a map with just those two keys. Being a TreeMap, it
        // iterates keys in alphabetical order.
        return input;
    }

    /**
     * In file mode the result is the single source file, or empty for blank text. In directory
     * mode it holds only the regular files directly inside the directory that have one of
     * EXTENSIONS. Subdirectories are not searched.
     */
    private File[] selectedSourceFiles() {
        ArrayList list = new ArrayList();
        if (sourceFileRadio.isSelected()) {
            String path = sourceFileField.getText();
            if (path != null) {
                if (path.trim().length() > 0) {
                    File file = new File(path);
                    list.add(file);
                }
            }
        } else if (sourceDirectoryRadio.isSelected()) {
            String path = sourceDirectoryField.getText();
            if (path != null) {
                if (path.trim().length() > 0) {
                    File directory = new File(path);
                    File[] array = directory.listFiles();
                    // Files come in the order File.listFiles returns them, which is not guaranteed
                    // to be sorted; startConversion builds its target pairs in that same order.
                    for (int i = 0; i < array.length; i++) {
                        File file = array[i];
                        if (file.isFile()) {
                            String pathFile = file.getAbsolutePath();
                            // The same extensions as the browse dialog and drop checks are accepted.
                            if (hasSupportedExtension(pathFile)) {
                                list.add(file);
                            }
                        }
                    }
                }
            }
        }
        return (File[]) list.toArray(new File[0]);
    }

    /**
     * For each converter in order, lists its file with results followed by its file with no
     * results, so n converters give 2n entries; for example, three sources yield six files.
     */
    private static File[] collectResultFiles(Convert2dTo3DFiles[] converters) {
        ArrayList list = new ArrayList();
        for (int i = 0; i < converters.length; i++) {
            Convert2dTo3DFiles converter = converters[i];
            list.add(converter.getTargetFileWithResults());
            list.add(converter.getTargetFileWithNoResults());
        }
        return (File[]) list.toArray(new File[0]);
    }

    /**
     * Checks the sources, pairs each source with a target, checks the mode, then starts the
     * worker. Each failed check writes a message to the progress monitor and returns without
     * starting anything. Path validity is left to updateEnabled; only the counts and the option
     * are checked again here.
     */
    private void startConversion() {
        // Create the source files and the target files.
        File[] sourceFiles = selectedSourceFiles();
        // Message.print writes diagnostic lines for the source count, the target text, the pair
        // count and the option.
        Message.print("Convert2dTo3dSidePanel", "Source files = " + sourceFiles.length);
        if (sourceFiles.length == 0) {
            progressBar.getMonitor().setMessage(Settings.getLanguage("torvibex_tools.convert_2d_3d.source_files", "No source files."));
            return;
        }
        Message.print("Convert2dTo3dSidePanel", "Target field = " + targetField.getText());
        Convert2dTo3DFiles[] targetFiles;
        {
            File[] inputFiles = sourceFiles;
            Convert2dTo3dSidePanel self = this;
            ArrayList targetList = new ArrayList();
            // File mode pairs the single source with the target field's path exactly as typed.
            if (self.sourceFileRadio.isSelected()) {
                File sourceFile = inputFiles[0];
                File targetFile = new File(self.targetField.getText());
                targetList.add(new Convert2dTo3DFiles(sourceFile, targetFile));
            } else if (self.sourceDirectoryRadio.isSelected()) {
                // Directory mode builds each target with new File(folder, name), keeping only the
                // file name of the source after Files.replaceExtension with "ovf". The source's
                // own folder is dropped, so all outputs land directly in the target folder.
                for (int i = 0; i < inputFiles.length; i++) {
                    File sourceFile = inputFiles[i];
                    File targetFolder = new File(self.targetField.getText());
                    String name = sourceFile.getAbsolutePath();
                    name = Files.replaceExtension(name, "ovf");
                    File temp = new File(name);
                    File targetFile = new File(targetFolder, temp.getName());
                    targetList.add(new Convert2dTo3DFiles(sourceFile, targetFile));
                }
            }
            targetFiles = (Convert2dTo3DFiles[]) targetList.toArray(new Convert2dTo3DFiles[0]);
        }
        Message.print("Convert2dTo3dSidePanel", "Convert files = " + targetFiles.length);
        if (targetFiles.length == 0) {
            progressBar.getMonitor().setMessage(Settings.getLanguage("torvibex_tools.convert_2d_3d.target_files", "No target files."));
            return;
        }
        // Both lists are built one to one from sourceFiles, so this check guards the pairing by
        // index.
        if (sourceFiles.length != targetFiles.length) {
            progressBar.getMonitor().setMessage(Settings.getLanguage("torvibex_tools.convert_2d_3d.same_count", "Not the same number of files (source versus target)!"));
            return;
        }

        // Get the conversion option.
        int option = selectedOption();
        Message.print("Convert2dTo3dSidePanel", "Option = " + option);
        // Option -1 means no mode radio is selected.
        if (option < 0) {
            progressBar.getMonitor().setMessage(Settings.getLanguage("torvibex_tools.convert_2d_3d.option", "Wrong option!"));
            return;
        }

        // Collect the result files of all conversions.
        File[] resultFiles = collectResultFiles(targetFiles);

        // Run the conversion in a background thread.
        if (workerThread == null) {
            // The worker receives this panel, the result file list, the source and target pairs
            // and the option number. updateEnabled then sees workerThread set and locks the
            // inputs.
            workerThread = new Thread(new Convert2dTo3dWorker(this, resultFiles, targetFiles, option));
            workerThread.start();
            updateEnabled(true);
        }
    }

    /**
     * Handles ToolAction clicks by comparing the action with the fields. The source browse
     * branches refresh only the target path and the attribute list, since the DEM and point cloud
     * lists do not depend on the source. Validation runs even when the dialog is cancelled.
     */
    public void actionPerformed(ToolAction action) {
        // Event method for all the click actions.
        if (action == browseSourceFileAction) {
            String previous = sourceFileField.getText();
            String title = Settings.getLanguage("torvibex_tools.convert_2d_3d.select.file.title", "Select File");
            String path = DataLicenseTypeRestrictions.selectReadFile(title, panel, previous, EXTENSIONS, EXTENSION_LABELS);
            if (path != null) {
                // A path without a supported extension is stored as empty, which updateTargetPath
                // turns into the target ".ovf" and which then fails validation.
                if (!hasSupportedExtension(path)) {
                    path = "";
                }
                sourceFileField.setText(path);
                updateTargetPath();
                updateAttributeModels();
            }
            updateEnabled(true);
        } else if (action == browseSourceDirectoryAction) {
            String previous = sourceDirectoryField.getText();
            String title = Settings.getLanguage("torvibex_tools.convert_2d_3d.select.dir.title", "Select Directory");
            String path = DataLicenseTypeRestrictions.selectReadDirectoryExt(title, panel, previous, EXTENSIONS, EXTENSION_LABELS, null);
            if (path != null) {
                File file = new File(path);
                // A directory that does not exist is stored as empty, so updateTargetPath clears
                // the target.
                if (!file.exists()) {
                    path = "";
                }
                sourceDirectoryField.setText(path);
                updateTargetPath();
                updateAttributeModels();
            }
            updateEnabled(true);
        } else if (action == browseTargetAction) {
            if (sourceFileRadio.isSelected()) {
                String previous = targetField.getText();
                // A blank target makes the dialog start at ".ovf".
                if (previous.equals("")) {
                    previous = ".ovf";
                }
                Properties properties = new Properties();
                // The overwrite flag travels both ways through the properties: the dialog gets the
                // current state, and its value is copied back to the check box afterwards. The
                // cast expects the dialog to leave a Boolean under "overwrite".
                properties.put("overwrite", overwriteCheckBox.isSelected());
                String title = Settings.getLanguage("torvibex_tools.convert_2d_3d.save.file.title", "Save File");
                String path = FileSelection.selectWriteFile(title, panel, previous, OVF_EXTENSIONS, OVF_LABELS, properties);
                if (path != null) {
                    boolean overwrite = (Boolean) properties.get("overwrite");
                    overwriteCheckBox.setSelected(overwrite);
                    // A chosen name without .ovf gets it appended, e.g. /out/roads becomes
                    // /out/roads.ovf, so file mode validation can accept it.
                    if (!hasOvfExtension(path)) {
                        path = path + ".ovf";
                    }
                    targetField.setText(path);
                }
                updateEnabled(true);
            } else if (sourceDirectoryRadio.isSelected()) {
                // Directory targets are stored as the dialog returns them; the existence check
                // happens in updateEnabled.
                String previous = targetField.getText();
                String title = Settings.getLanguage("torvibex_tools.convert_2d_3d.save.directory.title", "Save Directory");
                String path = FileSelection.selectWriteDirectory(title, panel, previous);
                if (path != null) {
                    targetField.setText(path);
                }
                updateEnabled(true);
            }
        } else if (action == startAction) {
            startConversion();
        } else if (action == cancelAction) {
            // Cancel is disabled at once, so repeated clicks send only one request. This branch
            // only asks the monitor to cancel and leaves workerThread and the other controls as
            // they are.
            cancelAction.setEnabled(false);
            progressBar.getMonitor().requestCancel();
        }
    }

    /**
     * Dispatches Swing action events. Source radios keep the mode and keys, mode radios rebuild
     * everything and reset the reference choices to "- Choose -", and the outline and full area
     * radios and the overwrite box only revalidate.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (sourceFileRadio == e.getSource()) {
            // The source file radio button generates an event.
            refreshAfterSourceChange();
        } else if (sourceDirectoryRadio == e.getSource()) {
            // The source directory radio button generates an event.
            refreshAfterSourceChange();
        } else if (vertexRadio == e.getSource()) {
            // The vertex radio button generates an event.
            refreshPanels(true, true);
        } else if (boxRadio == e.getSource()) {
            // The box radio button generates an event.
            refreshPanels(true, true);
        } else if (areaRadio == e.getSource()) {
            // The area radio button generates an event.
            refreshPanels(true, true);
        } else if (lineRadio == e.getSource()) {
            // The line radio button generates an event.
            refreshPanels(true, true);
        } else if (highestOutlineRadio == e.getSource()) {
            // Update the enabled state of the fields when the outline or full area radio button is selected.
            updateEnabled(true);
        } else if (highestFullAreaRadio == e.getSource()) {
            // Update the enabled state of the fields when the outline or full area radio button is selected.
            updateEnabled(true);
        } else if (lowestOutlineRadio == e.getSource()) {
            // Update the enabled state of the fields when the outline or full area radio button is selected.
            updateEnabled(true);
        } else if (lowestFullAreaRadio == e.getSource()) {
            // Update the enabled state of the fields when the outline or full area radio button is selected.
            updateEnabled(true);
        } else if (highestPreferencesButton == e.getSource() || lowestPreferencesButton == e.getSource()) {
            // Open the detectors panel when the button is pressed to access the preferences.
            application.showDetectorInPreferencePanel(DetectorManager.FEATURETYPE_BOX);
        } else if (overwriteCheckBox == e.getSource()) {
            // Update the enabled state of the fields when the overwrite check box value changes.
            updateEnabled(true);
        }
    }

    /**
     * Invoked when a key from the keyboard has been pressed.
     *
     * @param e The relative key event (ignored for this implementation).
     */
    @Override
    public void keyPressed(KeyEvent e) {
        // Ignored for this implementation.
    }

    /**
     * Invoked when a key from the keyboard has been released.
     *
     * @param e The relative key event.
     */
    @Override
    public void keyReleased(KeyEvent e) {
        if (e.getSource() == targetField) {
            // Typing in this field fires no action event, so the input is validated when a key is released.
            updateEnabled(true);
        }
    }

    /**
     * Invoked when a key from the keyboard has been typed. The KeyEvent only relates to "actual" characters,
     * so not to control keys for example.
     *
     * @param e The relative key event (ignored for this implementation).
     */
    @Override
    public void keyTyped(KeyEvent e) {
        // Ignored for this implementation.
    }

    /**
     * Called through DropTextField for the two source fields; the dropped path is read back from
     * the field's text. Drops are refused while a worker runs. A file must pass
     * DataLicenseTypeRestrictions.checkFileName, be a regular file and have a supported extension,
     * while a directory only has to exist as a directory. Returns true when the drop is taken as
     * the new source.
     */
    public boolean dropText(JTextField field) {
        if (workerThread != null) {
            return false;
        }

        if (sourceFileField == field) {
            String path = field.getText();
            if (!DataLicenseTypeRestrictions.checkFileName(path)) {
                // The dropped file name is not accepted.
                return false;
            }
            File file = new File(path);
            if (!file.isFile()) {
                // The dropped item is not a file.
                return false;
            }
            if (!hasSupportedExtension(path)) {
                // The dropped file does not have a supported extension.
                return false;
            }

            // setSelected fires no ActionEvent, so switching to file mode here relies on the
            // explicit refresh below; the ButtonGroup clears the directory radio.
            if (!sourceFileField.isEnabled()) {
                sourceFileRadio.setSelected(true);
            }
            refreshAfterSourceChange();
            return true;
        } else if (sourceDirectoryField == field) {
            String path = field.getText();
            File file = new File(path);
            if (!file.isDirectory()) {
                // The dropped item is not a directory.
                return false;
            }

            if (!sourceDirectoryField.isEnabled()) {
                sourceDirectoryRadio.setSelected(true);
            }
            refreshAfterSourceChange();
            return true;
        }

        // Other fields do not accept drops.
        return false;
    }

    /**
     * A combo change fires DESELECTED for the old item and SELECTED for the new one, and only the
     * latter refreshes. refreshPanels is called without updateLayout, because rebuilding the
     * option models would replace the model whose new choice triggered this event.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.DESELECTED) {
            // Do not react on deselection.
            return;
        }

        if (vertexValueBox == e.getSource()) {
            // The combo box generates an event.
            refreshPanels(false, true);
        } else if (highestValueBox == e.getSource()) {
            // The combo box generates an event.
            refreshPanels(false, true);
        } else if (lowestValueBox == e.getSource()) {
            // The combo box generates an event.
            refreshPanels(false, true);
        }
    }

    /**
     * Among the data set list callbacks, only changedItems reacts; the others are empty.
     */
    public void changedItem(DataSetList list, int index, DataSetListItem item) {
        // No implementation required.
    }

    public void changedSelectedItem(DataSetList list, DataSetListItem item) {
        // No implementation required.
    }

    public void changedRecordableItem(DataSetList list, DataSetListItem item) {
        // No implementation required.
    }

    public void changedPrimaryItem(DataSetList list, DataSetListItem item) {
        // No implementation required.
    }

    public void showContextMenu(DataSetList list, DataSetListItem item, Component component, int x, int y) {
        // No implementation required.
    }

    public void moved(DataSetList list, DataSetListItem item) {
        // No implementation required.
    }

    public void save(DataSetList list, DataSetListItem item) {
        // No implementation required.
    }

    /**
     * Refreshes the DEM and point cloud lists when the data set list changes, keeping current
     * choices by file path. It is skipped while a worker runs, so updateEnabled cannot unlock the
     * inputs mid-run. The attribute lists are left as they are, since they come from the source
     * files.
     */
    public void changedItems(DataSetList list) {
        if (workerThread != null) {
            // Make sure not enable the widgets when the worker thread is running.
            return;
        }

        // Without a mode, every value box has an empty model, so no DEM or point cloud box can be
        // in use.
        if (vertexRadio.isSelected() || boxRadio.isSelected() || areaRadio.isSelected() || lineRadio.isSelected()) {
            updateDemModels();
            updatePointCloudModels();
            updateEnabled(true);
        }
    }

    /**
     * Only the label text changes; nothing is revalidated. getInput reads the height from the
     * viewing manager itself, so the label serves display only.
     */
    public void groundHeightChanged() {
        groundHeightLabel.setText("   " + desktop.getViewingManager().getReferenceGroundHeight());
    }
}
