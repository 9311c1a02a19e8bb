/*
 * Builds and runs the Swing panel for a delivery job. The user picks a source (a catalog list of
 * mapping resources, optionally limited by a fence, or a segment path on a trajectory), an option
 * (create an Orbit run from a template, or export), a target name and location, and format
 * settings held by the vector, image and point cloud sub-panels. Each user edit goes through
 * setValuesInXMLFile, which reads every control and hands the values to ControlCenter. setPanel
 * works the other way, loading the stored DeliveryDataType back into the controls while the
 * updating flag mutes listeners. updateEnabledState decides which controls and the start action
 * can be used. Starting runs OptionCreate or OptionExport on a worker thread whose result comes
 * back to the event thread through finishedMonitor, failedMonitor or cancelledMonitor.
 */
package com.torvibex.app.ext.delivery.control;

import com.torvibex.app.ext.delivery.DeliveryExtension;
import com.torvibex.app.ext.delivery.datatype.DeliveryDataType;
import com.torvibex.app.ext.delivery.process.OptionCreate;
import com.torvibex.app.ext.delivery.process.OptionExport;
import com.torvibex.app.ext.delivery.process.OptionTask;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.mapping.util.template.ITemplateParametersListener;
import com.torvibex.app.ext.mapping.util.template.TemplateParametersComponent;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.local.LocalProject;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.trajectory.AreaTrajectory;
import com.torvibex.app.ext.panorama.trajectory.SimplifiedTrajectory;
import com.torvibex.app.ext.panorama.trajectory.Trajectory;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.tool.ogc.WellKnownText;
import com.torvibex.orbit.tool.spatial.area.Areas;
import com.torvibex.orbitx.interactive.fence.FenceDataSet;
import com.torvibex.orbitx.interactive.fence.function.FenceFunctionGroup;
import com.torvibex.orbitx.interactive.path3D.ControlManager;
import com.torvibex.orbitx.interactive.path3D.PathComponent;
import com.torvibex.orbitx.interactive.path3D.model.AreaTrajectoryObject;
import com.torvibex.orbitx.interactive.path3D.model.DataSetPathLine;
import com.torvibex.orbitx.interactive.path3D.model.WKTObject;
import com.torvibex.orbitx.interactive.path3D.path.PathController;
import com.torvibex.orbitx.interactive.path3D.publics.IPathListener;
import com.torvibex.orbitx.interactive.path3D.publics.ITrajectoryListener;
import com.torvibex.orbitx.uif.task.manager.IDelegateJobListener;
import com.torvibex.orbitx.uif.task.manager.ITaskListener;
import com.torvibex.orbitx.uif.task.manager.ImportTask;
import com.torvibex.orbitx.uif.task.manager.ProcessTask;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.task.manager.TaskSeriesManager;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.Components;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.io.FileMonitor;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.TableLayout2;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.mapping.MoMaNames;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.Code;
import com.torvibex.tool.status.Status;
import com.torvibex.tool.status.StatusList;
import com.torvibex.tool.ui.ComboBoxPopupMenuListener;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.ui.component.OTabPanel;

import java.awt.BorderLayout;
import java.awt.Font;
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

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * One object serves as the listener for templates, fences, paths, trajectories, delegate jobs, the
 * task list, tool actions, buttons, combo items and keys. Handlers that receive a source object
 * check it against the panel's own components, so a new control must also be wired into the
 * matching handler.
 */
public final class ProcessPanel implements ITemplateParametersListener,
                                           FenceFunctionGroup.FenceListener, IPathListener,
                                           ITrajectoryListener,
                                           IDelegateJobListener, ITaskListener,
                                           ToolAction.Listener, ActionListener,
                                           ItemListener, KeyListener {

    /**
     * Tab titles come from the language settings, with the English text as the fallback when no
     * translation is found.
     */
    public static final String DELIVERY_TAB_IMAGE = 
        Settings.getLanguage("delivery.tab.image", "Image");

    public static final String DELIVERY_TAB_VECTOR = 
        Settings.getLanguage("delivery.tab.vector", "Vector");

    public static final String DELIVERY_TAB_POINT_CLOUD = 
        Settings.getLanguage("delivery.tab.point_cloud", "Point Cloud");
        
    /*
     * Data.
     */

    private ControlCenter controlCenter;

    /*
     * Panel.
     */

    private JPanel mainPanel;

    /**
     * Side-bar tabs holding the vector, image and point cloud sub-panels, added in that order by
     * the constructor.
     */
    private OTabPanel tabPanel;

    /**
     * Segment selection component. This panel is both its path listener and its trajectory
     * listener, so changedDataSet and the trajectory queries below are called from it.
     */
    private PathComponent pathComponent;

    /**
     * Shows the length text that ControlManager computes for the stored segment line in its CRS;
     * it is blanked when there is no data type.
     */
    private JLabel trajectoryLengthLabel;

    private JLabel lengthLabel;

    private ImagePanel imagePanel;

    private VectorPanel vectorPanel;
    
    private PointCloudPanel pointCloudPanel;
    
    /**
     * catalogPanel and segmentPanel are the two alternative contents; updateContentPanel puts one
     * of them into contentPanel, based on the source radio.
     */
    private JPanel catalogPanel;

    private JPanel segmentPanel;

    private JPanel contentPanel;

    /**
     * Clears the stored fence boundary by passing an empty WKT string to setValuesInXMLFile; it is
     * enabled only while a fence area is stored.
     */
    private JButton deleteFenceButton;

    /**
     * Clears the stored segment by passing an empty WKTObject; it is enabled only while a segment
     * line is stored.
     */
    private JButton deleteSegmentButton;

    /**
     * catalogListRadio and segmentRadio form one button group (the source), orbitRunRadio and
     * exportRadio another (the option), so one choice of each is always made.
     */
    private JRadioButton catalogListRadio;

    private JRadioButton segmentRadio;

    private JRadioButton orbitRunRadio;

    private JRadioButton exportRadio;

    /**
     * When ticked with no stored fence area, actionPerformed takes the current fence drawn in the
     * 2D viewport as the boundary.
     */
    private JCheckBox useFenceCheckBox;

    /**
     * Enabled only when the catalog list is the source and nothing is processing; see
     * updateSubDirsOption.
     */
    private JCheckBox createSubDirsCheckBox;

    private JLabel runNameLabel;

    private JLabel runLabel;

    private JLabel segmentNameLabel;

    private JLabel segmentLabel;

    private JLabel nameLabel;

    private JLabel locationLabel;

    private JLabel templateLabel;

    /**
     * Entry 0 is always a placeholder ItemHolder with a null object; every other entry holds the
     * template type as object and the directory name as title.
     */
    private JComboBox templateComboBox;

    private TemplateParametersComponent templateParameters;

    private ToolAction browseAction;

    private JTextField targetNameField;

    private JTextField targetLocationField;

    private ToolProgressBar progressBar;

    /**
     * Raised by setPanel while stored values are loaded into the components, so the listener
     * methods do not write partial state back.
     */
    private boolean updating;

    /*
     * Methods.
     */

    public ProcessPanel(ControlCenter controlCenter) {

        // The three sub-panels are created first and get this panel, so they can call back into it
        // (for example through setValuesInXMLFile) before the rest of the layout exists.
        this.controlCenter = controlCenter;
        this.imagePanel = new ImagePanel(this);
        this.vectorPanel = new VectorPanel(this);
        this.pointCloudPanel = new PointCloudPanel(this);
        // The browse action has this panel as listener; actionPerformed(ToolAction) handles it and
        // fills targetLocationField.
        this.browseAction = ToolActionFactory.create("", "uif.browse", "", "", this);

        /*
         * Panel.
         */

        this.mainPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.5f));

        /*
         * Side-Bar tab panel.
         */

        this.tabPanel = OrbitLookAndFeel.createSideBarTabbedPane();
        // Vector comes first, so it is the tab shown when the panel opens.
        this.tabPanel.addTab(ProcessPanel.DELIVERY_TAB_VECTOR, this.vectorPanel.getComponent());
        this.tabPanel.addTab(ProcessPanel.DELIVERY_TAB_IMAGE, this.imagePanel.getComponent());
        this.tabPanel.addTab(ProcessPanel.DELIVERY_TAB_POINT_CLOUD, this.pointCloudPanel.getComponent());
        
        /*
         * Path component.
         */

        this.pathComponent = new PathComponent(getDeliveryExtension().getApplication(), ControlCenter.DELIVERY_DIALOG_TITLE,
                                               false, false, false, false, false, true, false, false, false, false);
        // The path component is given a suffix, button mode and its button texts before the
        // listeners are added, so no callback arrives half configured.
        this.pathComponent.setSuffixName("Delivery");
        this.pathComponent.setUsingButton(true);
        String draw = Settings.getLanguage("delivery.panel.button.path.select.on.map", "Select on map");
        String cancel = Settings.getLanguage("delivery.panel.button.path.cancel", "Cancel");
        this.pathComponent.setTextToggleButtonDrawTrajectory2DMap(draw, cancel);
        this.pathComponent.setTextToggleButtonDrawTrajectory3DMap(draw, cancel);
        this.pathComponent.setGPSTimes(true);
        // changedDataSet is called through this listener whenever the user selects or clears a
        // segment on the map.
        this.pathComponent.addPathListener(this);
        this.pathComponent.setTrajectoryListener(this);
        // The same directory that clearSelectedPart empties of plain files after each segment
        // change.
        this.pathComponent.setPathDirectory(getDeliveryExtension().getPathDirectory());
        this.pathComponent.setNoChoicePanel(true, true, true, true, true, true, true, true, true, true);

        /*
         * Labels.
         */

        this.trajectoryLengthLabel = OrbitComponents.createLabel("");
        // Unlike the other labels, the caption for the length comes from ManageProjectUtils, so it
        // matches the other project panels.
        this.lengthLabel = ManageProjectUtils.getLabelLength();
        // The run and segment labels use an 11 point font (see createSmallLabel); their text is
        // filled later by setPanel.
        this.runNameLabel = ProcessPanel.createSmallLabel("");
        this.runLabel = ProcessPanel.createSmallLabel("");
        this.segmentNameLabel = ProcessPanel.createSmallLabel("");
        this.segmentLabel = ProcessPanel.createSmallLabel("");
        this.nameLabel = OrbitComponents.createLabel(Settings.getLanguage("delivery.label.name", "Name") + " : ");
        this.locationLabel = OrbitComponents.createLabel(Settings.getLanguage("delivery.label.location", "Location") + " : ");

        /*
         * Delete fence button.
         */

        this.deleteFenceButton = OrbitComponents.createButton(OrbitComponents.ButtonStyle.Image, Resources.getImageIcon("an_delete.gif"), null);
        // Both delete buttons use the same icon and are told apart only by event source in
        // actionPerformed.
        this.deleteFenceButton.addActionListener(this);

        /*
         * Delete segment button.
         */

        this.deleteSegmentButton = OrbitComponents.createButton(OrbitComponents.ButtonStyle.Image, Resources.getImageIcon("an_delete.gif"), null);
        this.deleteSegmentButton.addActionListener(this);

        /*
         * Source and option radio buttons.
         */

        this.catalogListRadio = OrbitComponents.createRadioButton(Settings.getLanguage("delivery.radiobutton.catalog_list",
                                                                                       "Catalog List"));
        this.catalogListRadio.addActionListener(this);
        // Catalog list and Orbit run are the defaults until setPanel loads the stored choice.
        this.catalogListRadio.setSelected(true);
        this.segmentRadio = OrbitComponents.createRadioButton(Settings.getLanguage("delivery.radiobutton.segment", "Segment"));
        this.segmentRadio.addActionListener(this);
        this.orbitRunRadio = OrbitComponents.createRadioButton(Settings.getLanguage("delivery.radiobutton.orbit_run",
                                                                                    "Orbit Mapping Resource"));
        this.orbitRunRadio.addActionListener(this);
        this.orbitRunRadio.setSelected(true);
        this.exportRadio = OrbitComponents.createRadioButton(Settings.getLanguage("delivery.radiobutton.export", "Export"));
        this.exportRadio.addActionListener(this);

        // Two separate groups, so choosing a source never clears the chosen option, and the other
        // way round.
        ButtonGroup group = new ButtonGroup();
        group.add(this.catalogListRadio);
        group.add(this.segmentRadio);

        ButtonGroup group2 = new ButtonGroup();
        group2.add(this.orbitRunRadio);
        group2.add(this.exportRadio);

        /*
         * Use fence.
         */

        this.useFenceCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("delivery.checkbox.use_fence",
                                                                                    "Use fence boundry"));
        this.useFenceCheckBox.addActionListener(this);

        /*
         * Create image sub directories.
         */

        this.createSubDirsCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("delivery.checkbox.create_subs", 
                                                                                         "Create image sub directories"));
        this.createSubDirsCheckBox.addActionListener(this);

        /*
         * Templates.
         */
        this.templateComboBox = OrbitComponents.createComboBox();
        // Selection changes reach itemStateChanged, which is muted while updating is raised.
        this.templateComboBox.addItemListener(this);
        
    	Components.setPreferredWidth(templateComboBox, 110);
    	this.templateComboBox.addPopupMenuListener(new ComboBoxPopupMenuListener(true, false));
    	
        this.templateLabel = OrbitComponents.createLabel(Settings.getLanguage("delivery.label.template", "Template") + " :");
        JPanel templatePanel = OrbitComponents.createPanel();
		// A two-column table layout places the template label and combo box side by side.
		templatePanel.setLayout( new TableLayout2(2, new Insets(0,0,0,0), 2, 2) );
		templatePanel.add(this.templateLabel);
		templatePanel.add(this.templateComboBox);

        // Template parameter edits reach changedTemplateParameter through this listener, which
        // persists the whole panel state.
        this.templateParameters = new TemplateParametersComponent(getDeliveryExtension().getApplication(), this, null, true);

        /*
         * Sub panel.
         */

        JPanel subPanel = OrbitComponents.createPanel();
        // The sub-directory checkbox sits alone in its panel; that panel is not added to any
        // container in the code shown.
        subPanel.add(this.createSubDirsCheckBox);

        /*
         * Add fence listener.
         */

        getFenceFunctionGroup().addFenceListener(this);

        /*
         * Progress bar.
         */

        this.progressBar = new ToolProgressBar();

        /*
         * Target fields.
         */

        this.targetNameField = OrbitComponents.createTextField();
        // Each released key in either target field persists the values and re-checks whether the
        // start action can be enabled, so the button follows the typing.
        this.targetNameField.addKeyListener(this);
        this.targetLocationField = OrbitComponents.createTextField();
        this.targetLocationField.addKeyListener(this);

        /*
         * Length panel.
         */

        JPanel lengthPanel = OrbitComponents.createPanel(new HorizontalLayout());
        // Length row: caption, the computed length, and the delete segment button further right.
        lengthPanel.add(this.lengthLabel, HorizontalLayout.place(0));
        lengthPanel.add(this.trajectoryLengthLabel, HorizontalLayout.place(2));
        lengthPanel.add(this.deleteSegmentButton, HorizontalLayout.place(5));

        /*
         * Catalog panel.
         */

        JPanel runPanel = OrbitComponents.createPanel(new HorizontalLayout());
        runPanel.add(this.runLabel, HorizontalLayout.place(0));
        runPanel.add(this.runNameLabel, HorizontalLayout.place(2));

        JPanel fencePanel = OrbitComponents.createPanel(new HorizontalLayout());
        fencePanel.add(this.useFenceCheckBox, HorizontalLayout.place(0));
        fencePanel.add(this.deleteFenceButton, HorizontalLayout.place(5));

        // Catalog content: the run summary labels above the fence row with its delete button.
        this.catalogPanel = OrbitComponents.createPanel(new VerticalLayout());
        this.catalogPanel.add(runPanel, VerticalLayout.place(0, true));
        this.catalogPanel.add(fencePanel, VerticalLayout.place(2, true));

        /*
         * Segment panel.
         */
        
        JPanel segmentPanel = OrbitComponents.createPanel(new HorizontalLayout());
        segmentPanel.add(this.segmentLabel, HorizontalLayout.place(0));
        segmentPanel.add(this.segmentNameLabel, HorizontalLayout.place(2));
        
        // Segment content: run name labels, the path component and the length row, stacked
        // vertically.
        this.segmentPanel = OrbitComponents.createPanel(new VerticalLayout());
        this.segmentPanel.add(segmentPanel, VerticalLayout.place(0, true));
        this.segmentPanel.add(this.pathComponent.getComponent(), VerticalLayout.place(0, true));
        this.segmentPanel.add(lengthPanel, VerticalLayout.place(0, true));

        /*
         * Content.
         */

        this.contentPanel = OrbitComponents.createPanel(new BorderLayout());

        /*
         * Source panel.
         */

        JPanel sourcePanel = OrbitComponents.createPanel(new HorizontalLayout());
        // Source radios side by side; this panel stays visible while the content below it is
        // swapped.
        sourcePanel.add(this.catalogListRadio, HorizontalLayout.place(0));
        sourcePanel.add(this.segmentRadio, HorizontalLayout.place(10));

        JPanel optionsPanel2 = OrbitComponents.createPanel(new HorizontalLayout());
        optionsPanel2.add(this.orbitRunRadio, HorizontalLayout.place(0));
        optionsPanel2.add(this.exportRadio, HorizontalLayout.place(10));

        /*
         * Source side-bar panel.
         */

        JPanel optionsPanel = OrbitLookAndFeel.createSideBarPanel();
        // Source area: the source radios on top and the swapped content panel under them.
        optionsPanel.setLayout(new VerticalLayout());
        optionsPanel.add(sourcePanel, VerticalLayout.place(0, true));
        optionsPanel.add(this.contentPanel, VerticalLayout.place(5, true));

        /*
         * Target panel.
         */

        JPanel targetPanel = OrbitLookAndFeel.createSideBarPanel();
        targetPanel.setLayout(new VerticalLayout());

        // Location field and browse action combined into one file selection row.
        JPanel pathPanel2 = ManageProjectUtils.fileSelectionPanel(this.targetLocationField, this.browseAction);
        targetPanel.add(this.nameLabel, VerticalLayout.place(0, true, false));
        targetPanel.add(this.targetNameField, VerticalLayout.place(2, true, false));
        targetPanel.add(this.locationLabel, VerticalLayout.place(5, true, false));
        targetPanel.add(pathPanel2, VerticalLayout.place(2, true, false));

        /*
         * Progress panel.
         */

        TaskManager taskManager = getTaskManager();
        // The task manager builds the start, delegate and cancel controls with this panel as
        // IDelegateJobListener, so they call startNow, delegateTo and cancelNow; the progress bar
        // shown is the one whose monitor the worker threads use.
        JPanel progressPanel = taskManager.getDelegateJobPanel(this, this.progressBar, true, true, false);

        /*
         * Options panel.
         */

        JPanel optionsPanel3 = OrbitLookAndFeel.createSideBarPanel();
        optionsPanel3.setLayout(new VerticalLayout());
        optionsPanel3.add(optionsPanel2, VerticalLayout.place(0, true));
        optionsPanel3.add(templatePanel, VerticalLayout.place(5, true));
        // Options area, top to bottom: option radios, template chooser, template parameters,
        // format tabs.
        optionsPanel3.add(this.templateParameters.getPanel(), VerticalLayout.place(0, true));
        optionsPanel3.add(this.tabPanel, VerticalLayout.place(5, true));

        /*
         * Fill panel.
         */

        JPanel panelSource = ManageProjectUtils.getPanelSource(optionsPanel);
        // Main layout order: source, target, options, process.
        this.mainPanel.add(panelSource, VerticalLayout.place(0, true));

        JPanel panelTarget = ManageProjectUtils.getPanelTarget(targetPanel);
        this.mainPanel.add(panelTarget, VerticalLayout.place(2, true));

        JPanel panelOptions = ManageProjectUtils.getPanelOptions(optionsPanel3);
        this.mainPanel.add(panelOptions, VerticalLayout.place(2, true));

        JPanel panelProcess = ManageProjectUtils.getPanelProcess(progressPanel);
        this.mainPanel.add(panelProcess, VerticalLayout.place(2, true));

        /*
         * Add task listener.
         */

        taskManager.addTaskListener(this);
    }
    
    /**
     * Derives an 11 point font from the label's default font and keeps its family and style.
     */
    private static JLabel createSmallLabel(String text) {
        JLabel label = OrbitComponents.createLabel(text);
        Font font = label.getFont();
        Font smallFont = font.deriveFont(11f);
        label.setFont(smallFont);
        return label;
    }
    
    /**
     * Replaces the whole combo model, so any earlier selection is lost; setPanel restores the
     * stored template by title after this has been filled.
     */
    public final void fillComboBoxWithTemplateDirectories() {
		ItemHolder[] items = getTemplateItems();
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		for (int i=0; i<items.length; i++) {
			model.addElement(items[i]);
		}
		this.templateComboBox.setModel(model);
	}
    
    /**
     * Puts the placeholder first, then one item per template directory whose properties file
     * exists and gives a non-empty project type. For example, three directories where one has no
     * properties file and one has an empty type give two items: the placeholder and the third
     * template.
     */
    private ItemHolder[] getTemplateItems() {
		
		ArrayList<ItemHolder> result = new ArrayList<ItemHolder>();
		result.add(new ItemHolder(null, Settings.getLanguage("delivery.label.choose", "-choose-")));
		
		try {
			// getProjectTemplates comes from the extension; any exception here or while reading
			// properties ends the scan, but the items already collected are still returned.
			File[] directories = getDeliveryExtension().getProjectTemplates();
			for (int i=0; i<directories.length; i++) {
				File directory = directories[i];
				String name = directory.getName();
				File propertiesFile = MoMaNames.getProjectPropertiesFile(directory);
				if (propertiesFile.exists()) {
					
					Properties properties = Resources.getProperties(propertiesFile.getPath());
					String type = MoMaNames.getProjectType(properties);
					// Directories with an empty type are skipped, so only templates with a known
					// project type can be chosen.
					if (type.length() != 0) {
						Message.print("ProcessPanel", "Add item with type '" + type + "' and name '" + name + "'");
						result.add(new ItemHolder(type, name));
					}
				}
				
			}
		}
		catch (Exception e) {
			Message.printError("ProcessPanel", e, "Error while fill combobox with templates.");
		}
		// Converts to an array; with no usable templates it holds only the placeholder.
		return result.toArray(new ItemHolder[0]);
	}

    /*
     * Accessors EXT.
     */

    public final JComponent getComponent() {
        return this.mainPanel;
    }

    public final DeliveryExtension getDeliveryExtension() {
        return this.controlCenter.getDeliveryExtension();
    }

    public final ControlCenter getControlCenter() {
        return this.controlCenter;
    }

    public final TaskManager getTaskManager() {
        return this.controlCenter.getTaskManager();
    }

    /**
     * Looks up the fence tools in the 2D viewport by registered name and casts the result, so the
     * group registered under that name must be a FenceFunctionGroup.
     */
    public final FenceFunctionGroup getFenceFunctionGroup() {
        ViewportFunctionManager manager = this.controlCenter.getDesktop().getViewportFunctionManager2D();
        FenceFunctionGroup group = (FenceFunctionGroup) manager.findFunctionGroup("FenceFunctionGroup");
        return group;
    }

    public final DeliveryDataType getDeliveryDataType() {
        return getControlCenter().getDeliveryDataType();
    }

    /**
     * Without a data type the content area stays empty; otherwise the source radio decides which
     * of the two prepared panels is shown. revalidate and repaint are needed because Swing does
     * not relayout after removeAll and add by itself.
     */
    private void updateContentPanel() {
        this.contentPanel.removeAll();
        DeliveryDataType dataType = getDeliveryDataType();
        if (dataType != null) {
            if (this.catalogListRadio.isSelected()) {
                this.contentPanel.add(this.catalogPanel, BorderLayout.CENTER);
            } else {
                this.contentPanel.add(this.segmentPanel, BorderLayout.CENTER);
            }
        }
        this.contentPanel.revalidate();
        this.contentPanel.repaint();
    }

    /**
     * Resets the path component first, then deletes each plain file in the extension's path
     * directory; subdirectories are kept. A null directory stops after the reset, and any
     * exception stops the loop, leaving the remaining files in place.
     */
    public final void clearSelectedPart() {
        this.pathComponent.clearPathDirectory();
        this.pathComponent.clearPanel();
        try {
            File directory = getDeliveryExtension().getPathDirectory();
            if (directory == null) {
                return;
            }
            File[] files = directory.listFiles();
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (!file.isDirectory()) {
                    // The file is released from FileMonitor first, then deleted.
                    FileMonitor.releaseFile(file.getPath());
                    file.delete();
                }
            }
        }
        catch (Exception e) {
            Message.printError("ProcessPanel", e, "Error while deleting files in path directory");
        }
    }

    /**
     * Blanks the label first, so it stays empty when there is no data type.
     */
    private void updateTrajectoryLength() {
        this.trajectoryLengthLabel.setText("");
        DeliveryDataType dataType = getDeliveryDataType();
        if (dataType != null) {
            SpatialLine spatialLine = dataType.getSegmentSpatialLine();
            String crs = dataType.getSegmentSpatialLineCRS();
            String lengthText = ControlManager.getTrajectoryLength(spatialLine, crs);
            this.trajectoryLengthLabel.setText(lengthText);
        }
    }

    /**
     * With removeFile true the current controls are written back and nothing is loaded; with false
     * the stored data type is loaded into the controls. In both cases the summary labels,
     * progress, content panel, enabled state, sub-panels, sub-directory option and segment length
     * are refreshed afterwards.
     */
    public final void setPanel(boolean removeFile) {
        // Does nothing while a delivery runs, so the locked controls keep the values the job
        // started with.
        if (isProcessing()) {
            return;
        }
        if (removeFile) {
            setValuesInXMLFile(null, null, null);
        }
        try {
            // This flag stays raised while stored values are pushed into the components. Both
            // actionPerformed and itemStateChanged ignore events until it is cleared, so the
            // reload does not persist itself field by field. It is cleared at the end of the
            // try block, or in the catch block when the reload fails.
            this.updating = true;
            final DeliveryDataType dataType = getDeliveryDataType();

            if (!removeFile) {

                /*
                 * Source.
                 */

                clearTemplate();
                if (dataType != null) {
                    String type = dataType.getSourceType();
                    Message.print("ProcessPanel", "Source type : " + type);
                    // Only the exact value "CatalogList" selects the catalog source; any other
                    // stored value selects the segment source.
                    if (type.equals("CatalogList")) {
                        this.catalogListRadio.setSelected(true);
                    } else {
                        this.segmentRadio.setSelected(true);
                    }

                    /*
                     * Catalog lists.
                     */

                    dataType.clearCatalogLists();

                    String[] runFiles = dataType.getRunFiles();
                    Message.print("ProcessPanel", "Mapping Resource files : " + runFiles.length);
                    for (int i = 0; i < runFiles.length; i++) {
                        String runFile = runFiles[i];
                        if (runFile.trim().length() == 0) {
                            continue;
                        }
                        ProjectDeclaration declaration = getDeliveryExtension().findRun(runFile);
                        if (declaration != null) {
                            Message.print("ProcessPanel", "Mapping Resource : " + declaration);
                            dataType.addCatalogRun(declaration);
                        } else {
                            Message.printError("ProcessPanel", "Can't found Mapping Resource : " + runFile);
                        }
                    }
                    boolean useFence = dataType.getUseFence();
                    Message.print("ProcessPanel", "Use fence : " + useFence);
                    this.useFenceCheckBox.setSelected(useFence);

                    /*
                     * Fence boundry.
                     */

                    String fenceBoundryWKT = dataType.getFenceBoundry();
                    if (fenceBoundryWKT == null || fenceBoundryWKT.trim().length() == 0) {
                        Message.print("ProcessPanel", "No fence boundry");
                    } else {
                        Message.print("ProcessPanel", "We have a fence boundry");
                    }
                    // Called with null or blank WKT as well; the branch above only logs which case
                    // applies.
                    dataType.setFenceBoundryArea(fenceBoundryWKT);

                    /*
                     * Segment path.
                     */

                    String pathWKT = dataType.getSegmentPath();
                    if (pathWKT == null || pathWKT.trim().length() == 0) {
                        Message.print("ProcessPanel", "No segment path");
                    } else {
                        Message.print("ProcessPanel", "We have a segment path");
                    }
                    String crs = dataType.getSegmentPathCRS();
                    Message.print("ProcessPanel", "CRS of the segment path : " + crs);
                    dataType.setSegmentSpatialLine(pathWKT, crs);

                    /*
                     * Segment Mapping Resource.
                     */

                    Project openProject = getDeliveryExtension().getOpenProject();
                    if (openProject == null) {
                        String segmentRunFile = dataType.getSegmentRunFile();
                        Message.print("ProcessPanel", "Segment Mapping Resource : " + segmentRunFile);
                        dataType.setSegmentRun(null);
                        if (segmentRunFile.trim().length() != 0) {
                            Project segmentRun = getDeliveryExtension().getRun(segmentRunFile);
                            Message.print("ProcessPanel", "Mapping Resource : " + segmentRun);
                            dataType.setSegmentRun(segmentRun);
                        }
                    } else {
                        Message.print("ProcessPanel", "Check open project : " + openProject.getName());
                        boolean checkRun = ControlCenter.checkRun(openProject);
                        if (checkRun) {
                            dataType.setSegmentRun(openProject);
                            String currentSegmentRun = dataType.getSegmentRunFile();
                            String openSegmentRun = openProject.getProjectFile().getPath();
                            if (!currentSegmentRun.equals(openSegmentRun)) {
                                dataType.clearSegmentPath();
                            }
                        } else {
                            String segmentRunFile = dataType.getSegmentRunFile();
                            Message.print("ProcessPanel", "Segment Mapping Resource : " + segmentRunFile);
                            dataType.setSegmentRun(null);
                            if (segmentRunFile.trim().length() != 0) {
                                Project segmentRun = getDeliveryExtension().getRun(segmentRunFile);
                                Message.print("ProcessPanel", "Mapping Resource : " + segmentRun);
                                dataType.setSegmentRun(segmentRun);
                            }
                        }
                    }

                    /*
                     * Template.
                     */

                    String template = dataType.getTemplateName();
                    // Matches by title only among entries with a non-null object, so the
                    // placeholder is never matched; the first match wins.
                    if (template.trim().length() != 0) {
						DefaultComboBoxModel model = (DefaultComboBoxModel)this.templateComboBox.getModel();
						for (int i=0; i<model.getSize(); i++) {
							ItemHolder holder = (ItemHolder)model.getElementAt(i);
							if (holder.getObject() != null) {
								if (template.equals(holder.getTitle())) {
									this.templateComboBox.setSelectedIndex(i);
									break;
								}
							}
						}
                    }
					
                    /*
                     * Template CRS.
                     */

                    this.templateParameters.setComponent();
                    this.templateParameters.setTemplateCRS(dataType.getTemplateCrs());
                    this.templateParameters.setTemplateCRS2(dataType.getTemplateCrs2());
                    this.templateParameters.setTemplateCameraHeight(dataType.getTemplateCameraHeight());
                    this.templateParameters.setTemplateTimestampOffset(dataType.getTemplateTimestampOffset());

                    /*
                     * Target.
                     */

                    String targetName = dataType.getTargetName();
                    Message.print("ProcessPanel", "Target name : " + targetName);
                    this.targetNameField.setText(targetName);
                    String targetLocation = dataType.getTargetLocation();
                    Message.print("ProcessPanel", "Target location : " + targetLocation);
                    this.targetLocationField.setText(targetLocation);

                    /*
                     * Option.
                     */

                    String optionType = dataType.getOptionType();
                    Message.print("ProcessPanel", "Option type : " + optionType);
                    // Only the exact value "OrbitRun" selects the create option; anything else
                    // selects export.
                    if (optionType.equals("OrbitRun")) {
                        this.orbitRunRadio.setSelected(true);
                    } else {
                        this.exportRadio.setSelected(true);
                    }
                }
            }

            /*
             * Set text labels.
             */

            this.runLabel.setText("");
            this.runNameLabel.setText("");

            /*
             * Progress.
             */

            updateProgress();

            if (dataType != null) {

                /*
                 * Catalogs.
                 */

                if (dataType.hasCatalogRuns()) {
                    ProjectDeclaration[] runs = dataType.getCatalogRuns();
                    if (runs.length == 1) {
                        this.runLabel.setText(Settings.getLanguage("delivery.run.label", "Mapping Resource") + " : ");
                        this.runNameLabel.setText(runs[0].getName());
                    } else {
                        this.runLabel.setText(runs.length + " " + Settings.getLanguage("delivery.runs.label", "Mapping Resources selected"));
                        this.runNameLabel.setText("");
                    }
                } else {
                    this.runLabel.setText(Settings.getLanguage("delivery.choose.catalog_list.label", "Add from catalog"));
                    this.runNameLabel.setText("");
                }

                /*
                 * Segment Run.
                 */

                Project segmentRun = dataType.getSegmentRun();
                // Without a segment run the hint asks the user to open a mapping resource first.
                if (segmentRun != null) {
                    this.segmentLabel.setText("");
                    this.segmentNameLabel.setText(segmentRun.getName());
                } else {
                    this.segmentLabel.setText(Settings.getLanguage("delivery.open.segment.label", "First open a Mapping Resource"));
                    this.segmentNameLabel.setText("");
                }
            }

            this.updating = false;
        }
        catch (Exception e) {
            this.updating = false;
            Message.printError("ProcessPanel", e, "Error while set components");
        }
        // These steps run after the try block and after its catch, so the panel is laid out and
        // enabled even when loading failed partway.
        updateContentPanel();
        updateEnabledState();
        setSubPanels(removeFile);
        updateSubDirsOption(removeFile);
        updateTrajectoryLength();
    }

    /**
     * Passes removeFile on to each sub-panel, in the same vector, image, point cloud order as the
     * tabs.
     */
    private void setSubPanels(boolean removeFile) {
        this.vectorPanel.setPanel(removeFile);
        this.imagePanel.setPanel(removeFile);
        this.pointCloudPanel.setPanel(removeFile);
    }

    /**
     * Disabled while processing or when there is no data type, otherwise enabled only for the
     * catalog source. When loading, the tick is taken from the data type. When persisting with the
     * segment source it is unticked; with the catalog source the user's tick is kept.
     */
    private void updateSubDirsOption(boolean removeFile) {
        try {
            if (isProcessing()) {
                this.createSubDirsCheckBox.setEnabled(false);
                return;
            }
            DeliveryDataType dataType = this.controlCenter.getDeliveryDataType();
            if (dataType == null) {
                this.createSubDirsCheckBox.setEnabled(false);
                return;
            }
            this.createSubDirsCheckBox.setEnabled(false);
            if (this.catalogListRadio.isSelected()) {
                this.createSubDirsCheckBox.setEnabled(true);
            }
            if (!removeFile) {
                boolean selected = dataType.getCreateImageSubDirs();
                this.createSubDirsCheckBox.setSelected(selected);
            } else if (this.segmentRadio.isSelected()) {
                this.createSubDirsCheckBox.setSelected(false);
            }
        }
        catch (Exception e) {
            Message.printError("ProcessPanel", e, "Error while set extra options");
        }
    }

    /**
     * Refreshes only the image sub-panel in persist mode.
     */
    public final void setImagePanel() {
        this.imagePanel.setPanel(true);
    }
    
    public final void setDefaultWhenStartNewDelivery() {
        this.vectorPanel.setDefaultWhenStartNewDelivery();
        this.imagePanel.setDefaultWhenStartNewDelivery();
        this.pointCloudPanel.setDefaultWhenStartNewDelivery();
    }

    /**
     * ControlCenter updates its own controls first, then each sub-panel recomputes its enabled
     * state. It is called both when a job starts and when it ends.
     */
    private void setPanelWhenProcessing() {
        this.controlCenter.setPanelWhenProcessing();
        this.vectorPanel.enabledComponents();
        this.imagePanel.enabledComponents();
        this.pointCloudPanel.enabledComponents();
    }

    public final boolean isShpFormat() {
        return this.vectorPanel.isShpFormat();
    }

    /**
     * The bar is cleared unless a data type exists and reports its process done; only then does it
     * show the done text.
     */
    private void updateProgress() {
        try {
            DeliveryDataType dataType = getDeliveryDataType();
            if (dataType == null) {
                ManageProjectUtils.clearProgressMonitor(this.progressBar);
                return;
            }
            boolean processDone = dataType.isProcessDone();
            if (!processDone) {
                ManageProjectUtils.clearProgressMonitor(this.progressBar);
                return;
            }
            this.progressBar.getMonitor().setMessage(OrbitNaming.getDoneText());
        }
        catch (Exception e) {
            Message.printError("ProcessPanel", e, "Error while set progress monitor");
        }
    }

    /**
     * A target is invalid when name or location is blank, when the location does not exist, or
     * when MoMaNames reports a run file for location joined with name. For example, "job1" under
     * an existing "/data" is invalid if the check on "/data/job1" returns true, and the start
     * action then stays disabled.
     */
    private static boolean isTargetInvalid(String name, String location) {
        if (name.trim().length() == 0 || location.trim().length() == 0) {
            return true;
        }
        File locationDirectory = new File(location);
        if (!locationDirectory.exists()) {
            return true;
        }
        File runFile = new File(location, name);
        return MoMaNames.omrFileExistsInDirectory(runFile.getPath());
    }

    /**
     * Collects the complete state of every control and sub-panel and passes it in one call to
     * ControlCenter. Callers pass null for the fence, path and CRS when those are not being
     * changed, an empty string to drop the fence, and an empty WKTObject to drop the segment.
     * Without a data type nothing is written.
     */
    public final void setValuesInXMLFile(String fenceBoundryWKT, WKTObject pathWKTObject, String pathCRS) {
        DeliveryDataType dataType = getDeliveryDataType();
        if (dataType == null) {
            return;
        }

        /*
         * Source.
         */

        String type = "CatalogList";
        if (this.segmentRadio.isSelected()) {
            type = "Segment";
        }

        /*
         * Fence.
         */

        boolean useFence = this.useFenceCheckBox.isSelected();
        String fenceCRS = "";
        // The fence CRS is read from the viewport view only when a boundary is passed; otherwise
        // it is sent empty.
        if (fenceBoundryWKT != null) {
            fenceCRS = this.controlCenter.getViewportComponent().getViewDefinition().getCRS();
        }

        /*
         * Catalog lists.
         */

        ProjectDeclaration[] declarations = dataType.getCatalogRuns();
        ArrayList<String> runFiles = new ArrayList<String>();
        for (int i = 0; i < declarations.length; i++) {
            runFiles.add(declarations[i].getProjectFile());
        }

        /*
         * Segment Run.
         */

        String segmentRunFile = "";
        Project segmentRun = dataType.getSegmentRun();
        if (segmentRun != null) {
            segmentRunFile = segmentRun.getProjectFile().getPath();
        }

        /*
         * Template parameters.
         */

        String template = "";
        String templateCRS = "";
        String templateCRS2 = "";
        String templateCameraHeight = "";
        String templateTimestampOffset = "";
        // Template values are collected only for the create option; export sends empty strings.
        // The placeholder entry gives an empty template name, but the parameter values are still
        // read.
        if (this.orbitRunRadio.isSelected()) {
			ItemHolder holder = (ItemHolder)this.templateComboBox.getSelectedItem();
			if (holder.getObject() != null) {
				template = holder.getTitle();
			}
			templateCRS = this.templateParameters.getTemplateCRS();
			templateCRS2 = this.templateParameters.getTemplateCRS2();
			templateCameraHeight = this.templateParameters.getTemplateCameraHeight();
			templateTimestampOffset = this.templateParameters.getTemplateTimestampOffset();
        }

        /*
         * Target.
         */

        String targetName = this.targetNameField.getText();
        String targetLocation = this.targetLocationField.getText();

        /*
         * Option.
         */

        String option = "OrbitRun";
        if (this.exportRadio.isSelected()) {
            option = "Export";
        }

        /*
         * Vector options.
         */

        String vectorFormat = this.vectorPanel.getVectorFormat();
        
        /*
         * Image options.
         */

        String imageProcessedFormat = this.imagePanel.getImageFormat();
        boolean saveImageOriginal = this.imagePanel.isOriginalSelected();
        String saveImageOriginalFormat = this.imagePanel.getImageOriginalType();
        boolean saveImageProcessed = this.imagePanel.isProcessedSelected();
        String saveImageProcessedFormat = this.imagePanel.getImageProcessedType();
        boolean useImageProcessedBlurring = this.imagePanel.isApplyBlurringSelected();
        int imageProcessedJPEGQuality = this.imagePanel.getProcessedQuality();
        int imageProcessedBytesPerPixel = this.imagePanel.getProcessedPixelSize();
        String imageProcessedTIFFCompression = this.imagePanel.getProcessedCompression();
        int imageProcessedTIFFThreshold = this.imagePanel.getProcessedThreshold();
        
        /*
         * Point Cloud options.
         */
        
        String pointCloudFormat = this.pointCloudPanel.getPointCloudFormat();
        String pointCloudType = this.pointCloudPanel.getPointCloudType();
        boolean pointCloudStripAttibutesTimestamp = this.pointCloudPanel.getPointCloudStripAttibutesTimestamp();
    	boolean pointCloudStripAttibutesRGB = this.pointCloudPanel.getPointCloudStripAttibutesRGB();
    	boolean pointCloudStripAttibutesIntensity = this.pointCloudPanel.getPointCloudStripAttibutesIntensity();
    	int pointCloudFilterPoints = this.pointCloudPanel.getPointCloudFilterPoints();
    	double pointCloudDensity = this.pointCloudPanel.getPointCloudDensity();

        /*
         * Various.
         */

        boolean createImageSubDirs = this.createSubDirsCheckBox.isSelected();

        /*
         * Save values.
         */

        this.controlCenter.setValuesInXMLFile(type, useFence, fenceBoundryWKT, fenceCRS, runFiles.toArray(new String[0]),
                                              pathWKTObject, pathCRS, segmentRunFile, 
                                              template, templateCRS, templateCRS2, templateCameraHeight, templateTimestampOffset, 
                                              targetName, targetLocation, option,
                                              vectorFormat,
                                              imageProcessedFormat, saveImageOriginal, saveImageOriginalFormat, saveImageProcessed, saveImageProcessedFormat, useImageProcessedBlurring,
                                              imageProcessedJPEGQuality, imageProcessedBytesPerPixel, imageProcessedTIFFCompression, imageProcessedTIFFThreshold, 
                                              pointCloudFormat, pointCloudType, pointCloudStripAttibutesTimestamp, pointCloudStripAttibutesRGB, pointCloudStripAttibutesIntensity, pointCloudFilterPoints, pointCloudDensity,
                                              createImageSubDirs);
    }

    /**
     * The panel counts as processing whenever the task manager reports a job for this listener;
     * setPanel, updateSubDirsOption and updateEnabledState all branch on it.
     */
    public final boolean isProcessing() {
        return getTaskManager().isProcessing(this);
    }

    public final boolean isCatalogListSelected() {
        return this.catalogListRadio.isSelected();
    }

    public final boolean isSegmentSelected() {
        return this.segmentRadio.isSelected();
    }

    public final boolean isOrbitRunSelected() {
        return this.orbitRunRadio.isSelected();
    }

    public final boolean isExportSelected() {
        return this.exportRadio.isSelected();
    }

    public final boolean hasPathComponentFile() {
        return this.pathComponent.hasPathFile();
    }

    public final boolean useFenceBoundry() {
        return this.useFenceCheckBox.isSelected();
    }

    /**
     * There are three states. While processing, the task manager's job controls are enabled and
     * the panel's inputs are locked. Without a data type everything is disabled. Otherwise the
     * inputs are enabled and the start action, delete buttons, length labels, path component and
     * template controls each depend on the stored data.
     */
    private void updateEnabledState() {
        if (isProcessing()) {
            // Passing true here keeps the task manager's job controls usable while the panel's own
            // inputs are locked.
            getTaskManager().enabledComponents(this, true);
            this.targetNameField.setEnabled(false);
            this.targetLocationField.setEnabled(false);
            this.browseAction.setEnabled(false);
            this.catalogListRadio.setEnabled(false);
            this.exportRadio.setEnabled(false);
            this.orbitRunRadio.setEnabled(false);
            this.segmentRadio.setEnabled(false);
            this.pathComponent.enabledComponents(false);
            this.trajectoryLengthLabel.setEnabled(false);
            this.lengthLabel.setEnabled(false);
            this.useFenceCheckBox.setEnabled(false);
            this.deleteFenceButton.setEnabled(false);
            this.deleteSegmentButton.setEnabled(false);
            this.runNameLabel.setEnabled(false);
            this.runLabel.setEnabled(false);
        } else {
            DeliveryDataType dataType = getDeliveryDataType();
            if (dataType == null) {
                this.runNameLabel.setEnabled(false);
                this.runLabel.setEnabled(false);
                this.segmentNameLabel.setEnabled(false);
                this.segmentLabel.setEnabled(false);
                this.useFenceCheckBox.setEnabled(false);
                this.deleteFenceButton.setEnabled(false);
                this.deleteSegmentButton.setEnabled(false);
                getTaskManager().enabledComponents(this, false);
                this.targetNameField.setEnabled(false);
                this.targetLocationField.setEnabled(false);
                this.browseAction.setEnabled(false);
                this.nameLabel.setEnabled(false);
                this.locationLabel.setEnabled(false);
                this.catalogListRadio.setEnabled(false);
                this.exportRadio.setEnabled(false);
                this.orbitRunRadio.setEnabled(false);
                this.segmentRadio.setEnabled(false);
                this.pathComponent.enabledComponents(false);
                this.trajectoryLengthLabel.setEnabled(false);
                this.lengthLabel.setEnabled(false);
                this.templateLabel.setEnabled(false);
            } else {
                this.runNameLabel.setEnabled(true);
                this.runLabel.setEnabled(true);
                this.segmentNameLabel.setEnabled(true);
                this.segmentLabel.setEnabled(true);
                this.useFenceCheckBox.setEnabled(true);
                this.targetNameField.setEnabled(true);
                this.targetLocationField.setEnabled(true);
                this.browseAction.setEnabled(true);
                this.nameLabel.setEnabled(true);
                this.locationLabel.setEnabled(true);
                this.catalogListRadio.setEnabled(true);
                this.exportRadio.setEnabled(true);
                this.orbitRunRadio.setEnabled(true);
                this.segmentRadio.setEnabled(true);

                /*
                 * Fence delete button.
                 */

                SpatialArea fence = dataType.getFenceBoundryArea();
                // The delete buttons follow what is stored, not what is drawn: each is enabled
                // only when the data type holds a fence area or a segment line.
                if (fence == null) {
                    this.deleteFenceButton.setEnabled(false);
                } else {
                    this.deleteFenceButton.setEnabled(true);
                }

                /*
                 * Segment delete button.
                 */

                SpatialLine segment = dataType.getSegmentSpatialLine();
                if (segment == null) {
                    this.deleteSegmentButton.setEnabled(false);
                } else {
                    this.deleteSegmentButton.setEnabled(true);
                }

                /*
                 * Trajectory length.
                 */

                if (this.pathComponent.hasPathFile() && this.pathComponent.getDoublePathLength() != 0) {
                    this.trajectoryLengthLabel.setEnabled(true);
                    this.lengthLabel.setEnabled(true);
                } else {
                    if (segment == null) {
                        this.trajectoryLengthLabel.setEnabled(false);
                        this.lengthLabel.setEnabled(false);
                    } else {
                        this.trajectoryLengthLabel.setEnabled(true);
                        this.lengthLabel.setEnabled(true);
                    }
                }

                /*
                 * Start process.
                 */

                getTaskManager().enabledComponents(this, false);
                if (this.catalogListRadio.isSelected()) {
                    if (this.orbitRunRadio.isSelected() || this.exportRadio.isSelected()) {
                        if (dataType.hasCatalogRuns() && !isTargetInvalid(this.targetNameField.getText(), this.targetLocationField.getText())) {
                            getTaskManager().enabledComponents(this, true);
                        }
                    }
                } else {
                    if (this.segmentRadio.isSelected()) {
                        if (this.orbitRunRadio.isSelected() || this.exportRadio.isSelected()) {
                            if (dataType.getSegmentRun() != null && !isTargetInvalid(this.targetNameField.getText(), this.targetLocationField.getText()) && segment != null) {
                                getTaskManager().enabledComponents(this, true);
                            }
                        }
                    }
                }

                /*
                 * Can select new segment ?
                 */

                IPanoramaViewer panoramaViewer = getDeliveryExtension().getPanoramaViewer();
                if (panoramaViewer != null) {
                    MoMaDataType panoramaDataType = panoramaViewer.getProjectDataType();
                    if (panoramaDataType != null) {
                        Trajectory[] trajectories = panoramaDataType.getTrajectories();
                        if (trajectories == null || trajectories.length == 0) {
                            this.pathComponent.enabledComponents(false);
                        } else {
                            Project project = panoramaDataType.getProject();
                            if (project.getType() instanceof LocalProject) {
                                boolean isVersion3 = project.isVersion3();
                                if (isVersion3) {
                                    this.pathComponent.enabledComponents(true);
                                } else {
                                    this.pathComponent.enabledComponents(false);
                                }
                            } else {
                                this.pathComponent.enabledComponents(false);
                            }
                        }
                    } else {
                        this.pathComponent.enabledComponents(false);
                    }
                } else {
                    this.pathComponent.enabledComponents(false);
                }

                /*
                 * Template parameters.
                 */

                this.templateLabel.setEnabled(true);
                if (this.orbitRunRadio.isSelected()) {
					this.templateComboBox.setEnabled(true);
                    this.templateParameters.enabledComponents(true);
                    return;
                }
            }
        }
		this.templateComboBox.setEnabled(false);
        this.templateParameters.enabledComponents(false);
    }

    /**
     * From a worker thread it re-posts itself to the event thread and returns, so all Swing work
     * happens there. cancelProcess runs before updateEnabledState, which branches on isProcessing.
     * setProcessDone comes last, so a later updateProgress shows the done text.
     */
    protected final void finishedMonitor() throws Exception {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    try {
                        finishedMonitor();
                    }
                    catch (Exception e) {
                        Message.printError("ProcessPanel", e, "Error while finishing delivery");
                    }
                }
            });
            return;
        }
        Message.print("ProcessPanel", "Delivery finished");
        ManageProjectUtils.finishedAnalyzing(this.progressBar);
        getTaskManager().cancelProcess(this);
        updateEnabledState();
        setPanelWhenProcessing();
        if (getDeliveryDataType() != null) {
            getDeliveryDataType().setProcessDone();
        }
    }

    /**
     * The message is copied into a final local so the anonymous Runnable can capture it. A null
     * message ends the job without an error dialog.
     */
    protected final void failedMonitor(String message) {
        if (!SwingUtilities.isEventDispatchThread()) {
            final String text = message;
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    failedMonitor(text);
                }
            });
            return;
        }
        Message.print("ProcessPanel", "Delivery failed");
        ManageProjectUtils.failedAnalyzing(this.progressBar);
        getTaskManager().cancelProcess(this);
        updateEnabledState();
        setPanelWhenProcessing();
        if (message != null) {
            MessageDialog.showErrorDialog(this.mainPanel, message, ControlCenter.DELIVERY_DIALOG_TITLE);
        }
    }

    /**
     * Same event-thread hop and cleanup as the other two monitors, but it shows no dialog and does
     * not mark the process done.
     */
    protected final void cancelledMonitor() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    cancelledMonitor();
                }
            });
            return;
        }
        Message.print("ProcessPanel", "Delivery cancelled");
        ManageProjectUtils.cancelledAnalyzing(this.progressBar);
        getTaskManager().cancelProcess(this);
        updateEnabledState();
        setPanelWhenProcessing();
    }

    /**
     * The create job runs on a new thread, so the caller, typically startNow, returns at once. The
     * components are locked and the progress reset before the thread starts. The monitor callbacks
     * are then called from the worker thread and carry out their work on the event thread.
     */
    protected final void createOrbitRun() {
        // The controls are locked and the bar reset on the calling thread before the worker
        // starts. The worker gets local copies of controlCenter and the monitor rather than
        // reading fields.
        try {
            updateEnabledState();
            setPanelWhenProcessing();
            updateProgress();
            final ControlCenter controlCenter = this.controlCenter;
            final ProgressMonitor monitor = this.progressBar.getMonitor();
            new Thread(new Runnable() {

                public void run() {
                    try {
                        StatusList status = new StatusList();
                        OptionCreate.createOrbitRun(controlCenter, status, monitor);
                        // Cancellation is checked after the create call returns and takes priority
                        // over the status list, so a cancelled job never shows as failed.
                        if (monitor.shouldCancel()) {
                            Message.print("ProcessPanel", "'Create Orbit Mapping Resource' cancelled");
                            cancelledMonitor();
                            return;
                        }
                        // An empty status list means success. Otherwise the first status builds
                        // the message from its code description and detail, for example
                        // description "Disk full" with detail "target" gives "Disk full - target";
                        // with no description the detail stands alone.
                        if (status.size() == 0) {
                            Message.print("ProcessPanel", "'Create Orbit Mapping Resource' successfully");
                            finishedMonitor();
                        } else {
                            Message.print("ProcessPanel", "'Create Orbit Mapping Resource' failed");
                            Status code = status.get(0);
                            String message = "";
                            Code codeI = code.getCode();
                            if (codeI != null) {
                                String description = codeI.getDescription();
                                if (description != null) {
                                    message = description;
                                }
                            }
                            if (message.length() == 0) {
                                message = code.getDetail();
                            } else {
                                message = message + " - " + code.getDetail();
                            }
                            failedMonitor(message);
                        }
                    }
                    catch (Exception e) {
                        Message.printError("ProcessPanel", e, "Error while creating");
                        failedMonitor(Settings.getLanguage("delivery.create.error0", "Error while 'Create Orbit Mapping Resource'"));
                    }
                }
            }).start();
        }
        catch (Exception e) {
            Message.printError("ProcessPanel", e, "Error while 'Create Orbit Mapping Resource'");
            failedMonitor(Settings.getLanguage("delivery.create.error0", "Error while 'Create Orbit Mapping Resource'"));
        }
    }

    /**
     * Mirrors createOrbitRun, but calls OptionExport on the worker thread and uses the export
     * texts in its messages.
     */
    protected final void exportToRun() {
        try {
            updateEnabledState();
            setPanelWhenProcessing();
            updateProgress();
            final ControlCenter controlCenter = this.controlCenter;
            final ProgressMonitor monitor = this.progressBar.getMonitor();
            new Thread(new Runnable() {

                public void run() {
                    try {
                        StatusList status = new StatusList();
                        // The worker checks cancellation only after exportToRun returns, so a
                        // cancel request takes effect through the monitor passed in here.
                        OptionExport.exportToRun(controlCenter, status, monitor);
                        if (monitor.shouldCancel()) {
                            Message.print("ProcessPanel", "'Export to Mapping Resource' cancelled");
                            cancelledMonitor();
                            return;
                        }
                        if (status.size() == 0) {
                            Message.print("ProcessPanel", "'Export to Mapping Resource' successfully");
                            finishedMonitor();
                        } else {
                            Message.print("ProcessPanel", "'Export to Mapping Resource' failed");
                            Status code = status.get(0);
                            String message = "";
                            Code codeI = code.getCode();
                            if (codeI != null) {
                                String description = codeI.getDescription();
                                if (description != null) {
                                    message = description;
                                }
                            }
                            if (message.length() == 0) {
                                message = code.getDetail();
                            } else {
                                message = message + " - " + code.getDetail();
                            }
                            failedMonitor(message);
                        }
                    }
                    catch (Exception e) {
                        Message.printError("ProcessPanel", e, "Error while exporting");
                        failedMonitor(Settings.getLanguage("delivery.export.error0", "Error while 'Export to Mapping Resource'"));
                    }
                }
            }).start();
        }
        catch (Exception e) {
            Message.printError("ProcessPanel", e, "Error while 'Export to Mapping Resource'");
            failedMonitor(Settings.getLanguage("delivery.export.error0", "Error while 'Export to Mapping Resource'"));
        }
    }

    /**
     * Saves the job as a task instead of running it. A non-empty status shows the first detail in
     * an error dialog and returns false. An exception is logged and returns false without a
     * dialog.
     */
    private boolean saveTask() {
        try {
            StatusList status = new StatusList();
            OptionTask.saveTask(this.controlCenter, status);
            if (status.size() != 0) {
                Message.print("ProcessPanel", "Save task has failed");
                Status code = status.get(0);
                String detail = code.getDetail();
                Message.print("ProcessPanel", "Detail ERROR : " + detail);
                MessageDialog.showErrorDialog(this.mainPanel, detail, ControlCenter.DELIVERY_DIALOG_TITLE);
                return false;
            }
        }
        catch (Exception e) {
            Message.printError("ProcessPanel", e, "Error while saving task");
            return false;
        }
        Message.print("ProcessPanel", "Save task successfully");
        return true;
    }

    /**
     * Only raises the monitor's cancel request; the worker thread decides when to stop and then
     * reports through cancelledMonitor.
     */
    private boolean cancelDelivery() {
        try {
            this.progressBar.getMonitor().requestCancel();
        }
        catch (Exception e) {
            Message.printError("ProcessPanel", e, "Error while cancelling delivery");
            return false;
        }
        return true;
    }
    
    /**
     * Index 0 is the placeholder, so this deselects any template before the parameter component is
     * refreshed. The item event fired by the selection is ignored when updating is raised.
     */
    private void clearTemplate() {
    	try {
    		this.templateComboBox.setSelectedIndex(0);
    		this.templateParameters.setComponent();
    	}
    	catch (Exception e) {
    		Message.printError("ProcessPanel", e, "Error while clear template parameters");
    	}
    }

    /*
     * Listeners EXT.
     */

    public final void actionPerformed(ActionEvent event) {
        // Events caused by setPanel loading values are ignored here, so the load does not write
        // back state that is only partly restored.
        if (this.updating) {
            return;
        }
        // Changing the source resets the sub-panels and sub-directory option, persists, swaps the
        // content panel and zooms the map.
        if (event.getSource() == this.catalogListRadio) {
            setSubPanels(true);
            updateSubDirsOption(true);
            setValuesInXMLFile(null, null, null);
            updateContentPanel();
            getControlCenter().zoomToBounds();
        }
        if (event.getSource() == this.segmentRadio) {
            setSubPanels(true);
            updateSubDirsOption(true);
            setValuesInXMLFile(null, null, null);
            updateContentPanel();
            getControlCenter().zoomToBounds();
        }
        // Changing the option re-evaluates the enabled state, which turns the template controls on
        // or off; export also clears the template first.
        if (event.getSource() == this.orbitRunRadio) {
            setSubPanels(true);
            setValuesInXMLFile(null, null, null);
            updateEnabledState();
        }
        if (event.getSource() == this.exportRadio) {
            clearTemplate();
            setSubPanels(true);
            setValuesInXMLFile(null, null, null);
            updateEnabledState();
        }
        if (event.getSource() == this.useFenceCheckBox) {
            if (this.useFenceCheckBox.isSelected()) {
                // Only when no fence area is stored: if the fence dataset has at least one part,
                // it becomes the boundary as WKT. An empty fence leaves the boundary unset.
                if (getDeliveryDataType() != null && getDeliveryDataType().getFenceBoundryArea() == null) {
                    FenceDataSet dataSet = getFenceFunctionGroup().getDataSet();
                    if (dataSet != null) {
                        SPath path = dataSet.getPath();
                        int partCount = path.getPartCount();
                        if (partCount > 0) {
                            SpatialArea fence = new SpatialArea(path);
                            Message.print("ProcessPanel", "Surface fence : " + Areas.calculateSurfaceArea(path));
                            String fenceBoundryWKT = WellKnownText.writeObject(6, fence, true, false);
                            if (fenceBoundryWKT != null) {
                                setValuesInXMLFile(fenceBoundryWKT, null, null);
                            }
                        }
                    }
                }
            }
            // This second write runs in every case, so the checkbox state is stored even when no
            // fence was captured.
            setValuesInXMLFile(null, null, null);
            updateEnabledState();
            getControlCenter().zoomToBounds();
            this.controlCenter.repaintMapcanvas();
        }
        if (event.getSource() == this.deleteFenceButton) {
            // An empty string, unlike null, is passed as a boundary value, which is how the stored
            // fence is dropped.
            setValuesInXMLFile("", null, null);
            updateEnabledState();
            this.controlCenter.repaintMapcanvas();
        }
        if (event.getSource() == this.deleteSegmentButton) {
            // An empty WKTObject replaces the stored segment; the length label and delete button
            // are then refreshed to match.
            setValuesInXMLFile(null, new WKTObject(null, 0.0, 0.0), null);
            updateTrajectoryLength();
            updateEnabledState();
            this.controlCenter.repaintMapcanvas();
        }
        if (event.getSource() == this.createSubDirsCheckBox) {
            setValuesInXMLFile(null, null, null);
        }
    }

    /**
     * The field is cleared before the dialog opens, so cancelling or choosing a path that does not
     * exist leaves it empty. setPanel(true) then persists and re-checks the start action.
     */
    public final void actionPerformed(ToolAction event) {
        if (event == this.browseAction) {
            this.targetLocationField.setText("");
            String result = FileSelection.selectWriteDirectory(ControlCenter.DELIVERY_DIALOG_TITLE, this.mainPanel, null);
            if (result != null) {
                File file = new File(result);
                if (file.exists()) {
                    this.targetLocationField.setText(result);
                }
            }
            setPanel(true);
        }
    }

    public final void keyPressed(KeyEvent event) {
    }

    /**
     * Both target fields persist and re-check on every released key, so a name that matches an
     * existing run disables start as it is typed.
     */
    public final void keyReleased(KeyEvent event) {
        if (event.getSource() == this.targetNameField) {
            setValuesInXMLFile(null, null, null);
            updateEnabledState();
        }
        if (event.getSource() == this.targetLocationField) {
            setValuesInXMLFile(null, null, null);
            updateEnabledState();
        }
    }

    public final void keyTyped(KeyEvent event) {
    }

    /**
     * These trajectory callbacks do nothing: no trajectory selection is handled and no timestamp
     * range is accepted.
     */
    public final void selectTrajectory(PathComponent pathComponent, boolean trajectories) {
    }

    public final boolean checkTimestamp(PathComponent pathComponent, double minimumTime, double maximumTime) {
        return false;
    }

    /**
     * Only a selection change writes a new path. An empty dataset, or one that yields no WKT,
     * sends null, otherwise the path goes with its dataset CRS. The path component and its files
     * are then cleared. setPanel(true) runs for every change, selection or not.
     */
    public final void changedDataSet(PathComponent section, I_DataSet dataSet, boolean selectionChanged, double creationTime) {
        try {
            Message.print("ProcessPanel", "Changed dataset from path component");
            if (selectionChanged) {
                Message.print("ProcessPanel", "Number of path-objects : " + dataSet.getObjectCount());
                if (dataSet.getObjectCount() == 0) {
                    setValuesInXMLFile(null, null, null);
                } else {
                    WKTObject wktObject = PathController.getWKTFromSpatialObject(dataSet);
                    if (wktObject == null) {
                        setValuesInXMLFile(null, null, null);
                    } else {
                        String crs = dataSet.getDataSetDescription().getCRS();
                        setValuesInXMLFile(null, wktObject, crs);
                    }
                }
                clearSelectedPart();
            }
            setPanel(true);
        }
        catch (Exception e) {
            Message.printError("ProcessPanel", e, "Error while changed path-dataset");
        }
    }

    /**
     * Returns null for tasks that are not "Delivery", for missing import tasks or when an
     * exception occurs. Otherwise it checks, in order, a blank location, a source file that does
     * not exist and a target that does not exist, and returns the first matching TaskSeriesManager
     * message, or MESSAGE_9 when all checks pass. The target path joins location and name with
     * "/".
     */
    public final String getLabel(ProcessTask processTask) {
        try {
            String type = processTask.getTaskType();
            if (!type.equals("Delivery")) {
                return null;
            }

            /*
             * Get import task.
             */

            ImportTask importTask = processTask.getImportTask();
            if (importTask == null) {
                return null;
            }

            /*
             * Check import source.
             */

            String location = importTask.getLocation();
            if (location == null || location.trim().length() == 0) {
                return TaskSeriesManager.MESSAGE_1;
            }
            File sourceFile = new File(location);
            if (!sourceFile.exists()) {
                return TaskSeriesManager.MESSAGE_2;
            }

            /*
             * Check target.
             */

            String name = DeliveryDataType.getTargetName(sourceFile);
            String targetLocation = DeliveryDataType.getTargetLocation(sourceFile);
            File targetFile = new File(targetLocation + "/" + name);
            if (!targetFile.exists()) {
                return TaskSeriesManager.MESSAGE_3;
            }

        }
        catch (Exception e) {
            Message.printError("ProcessPanel", e, "Error while get label 'Delivery'");
            return null;
        }
        return TaskSeriesManager.MESSAGE_9;
    }

    /**
     * Hands only Delivery tasks that have an import task on to OptionTask; other tasks are
     * ignored.
     */
    public final void processTask(ProcessTask processTask) {
        String type = processTask.getTaskType();
        if (!type.equals("Delivery")) {
            return;
        }
        Message.print("ProcessPanel", "Process Task : " + type);

        /*
         * Get import task.
         */

        ImportTask importTask = processTask.getImportTask();
        if (importTask == null) {
            return;
        }

        OptionTask.processTask(this.controlCenter, processTask);
    }

    /**
     * Apart from the type check this does nothing, so removing a Delivery task needs no cleanup
     * here.
     */
    public final void removeTask(ProcessTask processTask) {
        String type = processTask.getTaskType();
        if (!type.equals("Delivery")) {
            return;
        }
    }

    /**
     * A fence with no parts, or one that cannot be written as WKT, drops the stored boundary
     * through an empty string; otherwise the new WKT is stored.
     */
    public final void changedFence(FenceFunctionGroup group, FenceDataSet dataSet) {
        SPath path = dataSet.getPath();
        int partCount = path.getPartCount();
        if (partCount == 0) {
            setValuesInXMLFile("", null, null);
        } else {
            SpatialArea fence = new SpatialArea(path);
            Message.print("ProcessPanel", "Surface fence : " + Areas.calculateSurfaceArea(path));
            String fenceBoundryWKT = WellKnownText.writeObject(6, fence, true, false);
            if (fenceBoundryWKT == null) {
                setValuesInXMLFile("", null, null);
            } else {
                setValuesInXMLFile(fenceBoundryWKT, null, null);
            }
        }
        updateEnabledState();
    }
    
    /**
     * JComboBox sends one event for the deselected item and one for the newly selected item, so
     * each template change persists twice; updating mutes both during setPanel.
     */
    public final void itemStateChanged(ItemEvent e) {
        if (this.updating) {
            return;
        }
        if (this.templateComboBox == e.getSource()) {
            try {
                this.templateParameters.setComponent();
                setValuesInXMLFile(null, null, null);
                updateEnabledState();
            }
            catch (Exception error) {
                Message.printError("ProcessPanel", error, "Error while set CRS panel.");
            }
        }
    }
	
	/**
	 * Builds path lines from the panorama viewer's trajectories, with or without timestamps; 2.2
	 * is passed to the extension as the argument of getHeightAdjustment.
	 */
	public final ArrayList<DataSetPathLine> getDataSetPathLines(boolean withTimestamp) {
        IPanoramaViewer panoramaViewer = getDeliveryExtension().getPanoramaViewer();
        ArrayList<DataSetPathLine> dataSetPathLines = SimplifiedTrajectory.getDataSetPathLines(MoMaDataType.getTrajectories(panoramaViewer), null, withTimestamp, getDeliveryExtension().getHeightAdjustment(2.2));
        return dataSetPathLines;
    }
	
	public final boolean hasTrajectories() {
        IPanoramaViewer panoramaViewer = getDeliveryExtension().getPanoramaViewer();
        return MoMaDataType.hasTrajectories(panoramaViewer);
    }
	
	/**
	 * Returns null, not an empty list, when no panorama viewer is available;
	 * hasAreaTrajectoryObjects returns false in that case.
	 */
	public final ArrayList<AreaTrajectoryObject> getAreaTrajectoryObjects() {
        IPanoramaViewer panoramaViewer = getDeliveryExtension().getPanoramaViewer();
        if (panoramaViewer == null) {
            return null;
        }
        return AreaTrajectory.getAreaTrajectoryObjects(panoramaViewer.getProject());
    }
	
	public final boolean hasAreaTrajectoryObjects() {
        IPanoramaViewer panoramaViewer = getDeliveryExtension().getPanoramaViewer();
        if (panoramaViewer == null) {
            return false;
        }
        return AreaTrajectory.hasAreaTrajectoryObjects(panoramaViewer.getProject());
    }

    /*
     * Job listener EXT.
     */

    public final boolean delegateTo() {
        // The delegate control saves the job as a task; its result tells the task manager whether
        // saving worked.
        Message.print("ProcessPanel", "Save Delivery");
        return saveTask();
    }

    public final boolean startNow() {
        Message.print("ProcessPanel", "Start Delivery");
        // Export is checked before create; returning true only means the worker was started, not
        // that the job succeeded. With neither option selected nothing starts.
        if (this.exportRadio.isSelected()) {
            Message.print("ProcessPanel", "Export to Mapping Resource");
            exportToRun();
            return true;
        }
        if (this.orbitRunRadio.isSelected()) {
            Message.print("ProcessPanel", "Create Orbit Mapping Resource");
            createOrbitRun();
            return true;
        }
        return false;
    }

    public final boolean cancelNow() {
        // Returns true once the cancel request is made; the job itself ends later through
        // cancelledMonitor.
        Message.print("ProcessPanel", "Cancel Delivery");
        return cancelDelivery();
    }

    /**
     * Stopping is not supported, while delegating or starting is always offered.
     */
    public final boolean stopNow() {
        return false;
    }

    public final boolean canDelegateToOrStartNow() {
        return true;
    }
    
    public final ArrayList<File> getImageTypeDirectories(File sourceDirectory) {
        return MappingUtil.getImageTypeDirectories(sourceDirectory);
    }
    
    public final File getProjectPropertiesFile(File directory) {
        return MoMaNames.getProjectPropertiesFile(directory);
    }
    
    /**
     * Returns null when the extension has no template of that name, when its file does not exist,
     * or when the lookup throws.
     */
    public final File getProjectTemplate(String name) {
        try {
            File project = getDeliveryExtension().getProjectTemplate(name);
            if (project == null) {
            	return null;
            }
            if (!project.exists()) {
            	return null;
            }
            return project;
        }
        catch (Exception e) {
            Message.printError("ProcessPanel", e, "Error while get project template.");
            return null;
        }
    }
    
    /**
     * Returns null both when nothing is selected and when the placeholder is selected, so callers
     * only ever get a real template.
     */
    public final ItemHolder getTemplateHolder() {
    	Object object = this.templateComboBox.getSelectedItem();
    	if (object == null) {
    		return null;
    	}
    	ItemHolder holder = (ItemHolder)object;
    	if (holder.getObject() == null) {
    		return null;
    	}
    	return holder;
    }
    
    /**
     * Any template parameter edit persists the whole panel state, just as other control edits do.
     */
    public final void changedTemplateParameter() {
    	setValuesInXMLFile(null, null, null);
    }
}
