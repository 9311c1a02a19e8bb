/*
 * Builds and drives a Swing sidebar that lets a user set up, run or reopen a ContextInsights
 * detection job, and also runs queued jobs of that type for the task manager. User choices flow
 * through actionPerformed and dropText into one CCInsightDataType held in dataType. That object is
 * created from the job type combo, discarded through closeDataType, and fed the target location,
 * detector location, mapping run and point cloud. refreshAll recomputes combo selections, swaps
 * panel contents, toggles section visibility and then enablement, in that order. The updating flag
 * is raised around programmatic combo selections so actionPerformed ignores the events they fire,
 * and the listeners the constructor attaches must be removed again through close.
 */
package com.torvibex.app.ext.cc_insight.control;

import com.torvibex.app.ext.cc_insight.CCInsightExtension;
import com.torvibex.app.ext.cc_insight.analyze.AnalyzeCCInsight;
import com.torvibex.app.ext.cc_insight.datatype.CCInsightDataType;
import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPanoramaExtension;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IProjectListener;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultPreferencePanel;
import com.torvibex.detection.insight.InsightDetector;
import com.torvibex.detection.insight.InsightDetectorManager;
import com.torvibex.detection.insight.detector.model.ContextInsightsDetector;
import com.torvibex.detection.insight.publics.InsightUtil;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.task.manager.IDelegateJobListener;
import com.torvibex.orbitx.uif.task.manager.ITaskListener;
import com.torvibex.orbitx.uif.task.manager.ImportTask;
import com.torvibex.orbitx.uif.task.manager.ProcessTask;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.task.manager.TaskSeriesManager;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.document.Document;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.DropTextField;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Serves as listener for panorama projects, the dataset list, delegated jobs, queued tasks,
 * dropped text and its own widgets, so every callback ends up reading or changing the same
 * dataType and combo state.
 */
public final class ControlPanel
    implements IProjectListener, DataSetList.Listener,
	IDelegateJobListener, ITaskListener, DropTextField.TargetListener, ActionListener
{
    /**
     * Dialog title
     */
    public static final String CC_INSIGHT_DIALOG_TITLE = 
	Settings.getLanguage("cc_insight.dialog.title",
			     "ContextInsights");
    /**
     * Label name
     */
    public static final String CC_INSIGHT_LABEL = 
	Settings.getLanguage("cc_insight.label",
			     "Insights");
	/**
     * Name of the process
     */
    public static final String CC_INSIGHT_NAME = Settings.getLanguage("cc_insight.name", "ContextInsights");

    /**
     * Extension
     */
    private CCInsightExtension extension;

    /**
     * Current datatype
     */
    private CCInsightDataType dataType;

    /**
     * Analyze Data Type
     */
    private AnalyzeCCInsight analyzer;

    /**
     * Root panel
     */
    private JPanel rootPanel;

    /**
     * Show preferences for Insights button
     */
    private JButton preferencesButton;

    /**
     * Preferences button label
     */
    private JLabel preferencesLabel;

    /**
     * Status label
     */
    private JLabel statusLabel;

    /**
     * Create new job and open existing job radio buttons
     */
    private JRadioButton newJobRadio, openJobRadio;

    /**
     * Annotation type combo
     */
    private JComboBox<ItemHolder> jobTypeCombo;

    /**
     * Detector combo
     */
    private JComboBox<ItemHolder> detectorCombo;

    /**
     * Mapping combo
     */
    private JComboBox<ItemHolder> mappingCombo;

    /** 
     * Select the point cloud exist in the workspace panel
     */
    private JComboBox<ItemHolder> pointCloudCombo;

    /**
     * Target location
     */
    private JTextField targetField;

    /**
     * Select target location button
     */
    private JButton targetButton;

    /**
     * Input the location to open job file
     */
    private JTextField jobFileField;
    
    /**
     * Select job location button
     */
    private JButton jobFileButton;

    /**
     * Progress bar
     */
    private ToolProgressBar progressBar;

    /**
     * Button to open the image annotations step.
     */
    private JButton importAnnotationsButton;

    /**
     * Button to open the result location
     */
    private JButton openJobLocationButton;

    /**
     * Button to add the segmented point cloud result
     */
    private JButton addPointCloudButton;

    /**
     * Button to import the ContextInsights result (3D objects)
     */
    private JButton importObjectsButton;

    /**
     * Button to open the result location
     */
    private JButton openResultLocationButton;

    /**
     * Panel to select the target location
     */
    private JPanel newJobPanel;

    /**
     * Panel to open Job FIle
     */
    private JPanel openJobPanel;

    /**
     * Panel detector
     */
    private JPanel detectorPanel;

    /**
     * Detector panel (with a title and combo-box)
     */
    private JPanel detectorSectionPanel;

    /**
     * Panel mapping runs
     */
    private JPanel mappingPanel;

    /**
     * Source panel (with a title and combo-box)
     */
    private JPanel sourceSectionPanel;

    /**
     * Panel to add the image results.
     */
    private JPanel imageResultsPanel;

    /**
     * Panel to add the point cloud results.
     */
    private JPanel pointCloudResultsPanel;

    /**
     * The Task Manager
     */
    private TaskManager taskManager;

    /**
     * Flag to check if is updating panel
     */
    private boolean updating;

    /**
     * Constructor
     * @param extension CC Insight extension
     */
    public ControlPanel(CCInsightExtension extension)
    {
	// Widgets are created first, then nested into titled sections, and only after that are models
	// filled and state refreshed; listeners on panorama viewers and the dataset list are attached
	// last so no callback sees a half-built panel.
	this.extension = extension;
	taskManager = getDesktop().getTaskManager();
	// This task listener is removed again in close.
	taskManager.addTaskListener(this);
	preferencesButton = OrbitLookAndFeel.createButtonShowPreferences(this);
	preferencesLabel = OrbitComponents.createLabel(Settings.getLanguage("cc_insight.label.preferences",
									    "ContextInsights Preferences"));
	statusLabel = ManageProjectUtils.getRedDotLabelWithTooltip(" - ");
	newJobRadio = OrbitComponents.createRadioButton(Settings.getLanguage("cc_insight.radiobutton.new",
									  "Create new job"));
	// New-job mode is the default, so the target section shows first and the open-job section is
	// hidden by updateVisibility.
	newJobRadio.setSelected(true);
	newJobRadio.addActionListener(this);
	openJobRadio = OrbitComponents.createRadioButton(Settings.getLanguage("cc_insight.radiobutton.open",
									      "Open existing job"));
	openJobRadio.addActionListener(this);
	// The group makes the two radios mutually exclusive; both report to actionPerformed, which
	// switches the visible sections and recomputes the target location.
	ButtonGroup detectorButtonGroup = new ButtonGroup();
	detectorButtonGroup.add(newJobRadio);
	detectorButtonGroup.add(openJobRadio);
	jobTypeCombo = OrbitComponents.createComboBox();
	jobTypeCombo.addActionListener(this);
	detectorCombo = OrbitComponents.createComboBox();
	detectorCombo.addActionListener(this);
	mappingCombo = OrbitComponents.createComboBox();
	mappingCombo.addActionListener(this);
	pointCloudCombo = OrbitComponents.createComboBox();
	pointCloudCombo.addActionListener(this);
	targetField = OrbitLookAndFeel.getFileSelectionTextField();
	// The wrapper is given this panel as its target listener, so dropped paths reach dropText
	// together with the field that received them.
	new DropTextField(targetField, this);
	targetButton = OrbitLookAndFeel.getFileSelectionButton();
	targetButton.addActionListener(this);
	jobFileField = OrbitLookAndFeel.getFileSelectionTextField();
	new DropTextField(jobFileField, this);
	jobFileButton = OrbitLookAndFeel.getFileSelectionButton();
	jobFileButton.addActionListener(this);
	progressBar = new ToolProgressBar();
	importAnnotationsButton = ManageProjectUtils.getImportImageAnnotationsButton(this);
	openJobLocationButton = ManageProjectUtils.getOpenFileLocationButton(this);
	addPointCloudButton = ManageProjectUtils.getAddSegmentedPointCloudButton(this);
	importObjectsButton = ManageProjectUtils.getImportObjectsButton(this);
	// A second instance of the same kind of button; actionPerformed treats it like
	// openJobLocationButton and opens the result job directory.
	openResultLocationButton = ManageProjectUtils.getOpenFileLocationButton(this);
	JPanel preferencesPanel = ManageProjectUtils.getPanelPreferences(preferencesButton, 
									 preferencesLabel,
									 statusLabel, true);
	JPanel detectorTypePanel = OrbitComponents.createPanel(new VerticalLayout());
	detectorTypePanel.add(newJobRadio, VerticalLayout.place(0));
	detectorTypePanel.add(openJobRadio, VerticalLayout.place(2));
	JPanel newJobTypePanel = OrbitLookAndFeel.createSideBarPanel();
	newJobTypePanel.add(detectorTypePanel, VerticalLayout.place(0, true));
	JPanel newJobFilePanel = OrbitLookAndFeel.getFileSelectionPanel(targetField, targetButton);
	JPanel targetPanel = OrbitLookAndFeel.createSideBarPanel();
	targetPanel.add(newJobFilePanel, VerticalLayout.place(0, true));
	JPanel openJobFilePanel = OrbitLookAndFeel.getFileSelectionPanel(jobFileField, jobFileButton);
	JPanel openJobPanel = OrbitLookAndFeel.createSideBarPanel();
	openJobPanel.add(openJobFilePanel, VerticalLayout.place(0, true));
	JPanel cjTypePanel = OrbitComponents.createPanel(new BorderLayout());
	cjTypePanel.add(jobTypeCombo, BorderLayout.CENTER);
	JPanel annotationTypePanel = OrbitLookAndFeel.createSideBarPanel();
	annotationTypePanel.add(cjTypePanel, VerticalLayout.place(0, true));
	// The field holds an inner BorderLayout panel whose content updateDetectorPanel swaps; the
	// local variable of the same name declared next is only the sidebar wrapper around it.
	detectorPanel = OrbitComponents.createPanel(new BorderLayout());
	JPanel detectorPanel = OrbitLookAndFeel.createSideBarPanel();
	detectorPanel.add(this.detectorPanel, VerticalLayout.place(0, true));
	// Same pattern as the detector slot: the field is the holder into which updateMappingPanel
	// puts either mappingCombo or pointCloudCombo.
	mappingPanel = OrbitComponents.createPanel(new BorderLayout());
	JPanel mappingPanel = OrbitLookAndFeel.createSideBarPanel();
	mappingPanel.add(this.mappingPanel, VerticalLayout.place(0, true));
	// This panel is passed as listener for the delegate-job controls, whose callbacks are
	// delegateTo, startNow, cancelNow and stopNow further down.
	JPanel delegateJobPanel = getTaskManager().getDelegateJobPanel(this, progressBar,
								       true, null, true, false);
	JPanel panelButton = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
	panelButton.add(importAnnotationsButton);
	JPanel openJobLocationPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
	openJobLocationPanel.add(openJobLocationButton);
	JPanel imageResultsPanel = OrbitLookAndFeel.createSideBarPanel();
	imageResultsPanel.add(panelButton, VerticalLayout.place(0, true));
	imageResultsPanel.add(openJobLocationPanel, VerticalLayout.place(2, true));
	JPanel addPointCloudPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
	addPointCloudPanel.add(addPointCloudButton);
	JPanel importObjectsPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
	importObjectsPanel.add(importObjectsButton);
	JPanel openResultLocationPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
	openResultLocationPanel.add(openResultLocationButton);
	JPanel pointCloudResultsPanel = OrbitLookAndFeel.createSideBarPanel();
	pointCloudResultsPanel.add(addPointCloudPanel, VerticalLayout.place(0, true));
	pointCloudResultsPanel.add(importObjectsPanel, VerticalLayout.place(0, true));
	pointCloudResultsPanel.add(openResultLocationPanel, VerticalLayout.place(2, true));
	rootPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.5f));
	rootPanel.add(ManageProjectUtils.getPanelPreferences(preferencesPanel), VerticalLayout.place(0, true));
	rootPanel.add(ManageProjectUtils.getPanelAction(newJobTypePanel), VerticalLayout.place(2, true));
	newJobPanel = ManageProjectUtils.getPanelTarget(targetPanel);
	rootPanel.add(newJobPanel, VerticalLayout.place(2, true));
	// The field keeps the titled section, not the local sidebar panel, because updateVisibility
	// shows or hides the whole section.
	this.openJobPanel = ManageProjectUtils.getPanelOrbitContextInsightsJob(openJobPanel);
	rootPanel.add(this.openJobPanel, VerticalLayout.place(2, true));
	rootPanel.add(ManageProjectUtils.getPanelAnnotationType(annotationTypePanel), VerticalLayout.place(2, true));
	detectorSectionPanel = ManageProjectUtils.getPanelDetector(detectorPanel);
	rootPanel.add(detectorSectionPanel, VerticalLayout.place(2, true));
	sourceSectionPanel = ManageProjectUtils.getPanelSource(mappingPanel);
	rootPanel.add(sourceSectionPanel, VerticalLayout.place(2, true));
	rootPanel.add(ManageProjectUtils.getPanelAnalyze(delegateJobPanel), VerticalLayout.place(2, true));
	// As with the open-job section, the fields keep the titled result sections so each can be
	// hidden as a unit.
	this.imageResultsPanel = ManageProjectUtils.getPanelResults(imageResultsPanel);
	rootPanel.add(this.imageResultsPanel, VerticalLayout.place(2, true));
	this.pointCloudResultsPanel = ManageProjectUtils.getPanelResults(pointCloudResultsPanel);
	rootPanel.add(this.pointCloudResultsPanel, VerticalLayout.place(2, true));
	// The job type list only offers types for which at least one installed detector is usable.
	ArrayList<ContextInsightsDetector> list = extension.getContextInsightsDetectors();
	setJobTypeModel(list);
	// The analyzer must exist before refreshAll below, because updateState and enabledComponents
	// call isBusy, which queries analyzer.busy().
	analyzer = new AnalyzeCCInsight(this);
	// With no data type yet, fillDetectors yields a model holding only the choose-detector
	// placeholder.
	fillDetectors((ArrayList<ContextInsightsDetector>) null);
	fillMappingResources(extension.getPanoramaExtensions());
	// Passing false twice means no detector or mapping run is auto-picked; this only syncs panels
	// and enablement with the empty starting state.
	refreshAll(false, false);
	registerListeners();
    }

    /**
     * Get extension directory.
     * @return The extension directory of the plugin
     */
    public final File getExtensionDirectory() {
	return extension.getExtensionDirectory();
    }

    /**
     * Close panel.
     */
    public final void close()
    {
	// Undoes what the constructor and registerListeners attached, so the task manager, panorama
	// viewers and dataset list stop calling into a discarded panel. When there are no panorama
	// extensions, only the task and dataset list listeners are removed.
	taskManager.removeTaskListener(this);
	IPanoramaExtension[] extensions = extension.getPanoramaExtensions();
	if (extensions != null) {
	    for (int i=0; i<extensions.length; i++) {
		extensions[i].getPanoramaViewer().removeProjectListener(this);
	    }
	}
	extension.getDesktop().getDataSetList().removeListener(this);
    }

    /**
     * Refresh sidebar.
     */
    public final void refreshSidebar(boolean typeChanged) {
	// With typeChanged, the job type model is rebuilt from the current detector list and the
	// previous job type and detector are restored by key when still present. Example: if the old
	// job type vanished and the new model holds the placeholder plus exactly one type (size 2),
	// that type is selected and a fresh data type is created; with zero or several types the data
	// type is closed.
	if(typeChanged) {
	    // The job type is read before setJobTypeModel replaces the model, which resets the
	    // selection to the placeholder.
	    String jobType = null;
	    InsightDetector insightDetector = getSelectedDetector();
	    if (insightDetector != null) {
		jobType = insightDetector.getJobType();
	    }
	    ArrayList<ContextInsightsDetector> list = extension.getContextInsightsDetectors();
	    setJobTypeModel(list);
	    int index = indexOfJobType(jobType);
	    // Restoring by index happens under updating, so the existing dataType is kept rather than
	    // rebuilt.
	    if (index >= 0) {
		updating = true;
		jobTypeCombo.setSelectedIndex(index);
		updating = false;
	    } else if (jobTypeCombo.getModel().getSize() == 2) {
		updating = true;
		jobTypeCombo.setSelectedIndex(1);
		updating = false;
		createDataTypeFromSelection();
	    } else {
		closeDataType();
	    }
	    // Read before fillDetectors replaces the model, since the new model starts with its
	    // placeholder selected.
	    String detectorLocation = getSelectedDetectorLocation();
	    // fillDetectors lists detectors only while dataType is non-null, so after closeDataType
	    // above the combo holds just the placeholder.
	    fillDetectors(list);
	    index = indexOfDetectorLocation(detectorLocation);
	    if (index >= 0) {
		updating = true;
		detectorCombo.setSelectedIndex(index);
		updating = false;
	    } else if (detectorCombo.getModel().getSize() == 2) {
		updating = true;
		detectorCombo.setSelectedIndex(1);
		updating = false;
	    }
	    // The data type receives whatever location is now shown, which is null when restoring
	    // failed and several detectors remain.
	    if (dataType != null) {
		dataType.setDetectorLocation(getSelectedDetectorLocation());
	    }
	}
	// Runs whether or not the type changed, so a false argument only refreshes panels and
	// enablement.
	refreshAll(false, false);
    }

    /**
     * Register panel as listeners for extensions and desktop.
     */
    private void registerListeners()
    {
	// Each panorama viewer reports project changes through changedProject, which refills the
	// mapping combo; the dataset list reports through changedItems, which refills point clouds.
	IPanoramaExtension[] extensions = extension.getPanoramaExtensions();
	if (extensions != null) {
	    for (int i=0; i<extensions.length; i++) {
		IPanoramaViewer panel = extensions[i].getPanoramaViewer();
		panel.addProjectListener(this);
	    }
	}
	DataSetList dataSetList = extension.getDesktop().getDataSetList();
	dataSetList.addListener(this);
    }

    /**
     * Check that this job type has detectors available
     * @param jobType Job type
     * @param list List of Insight Detectors
     * @return True if a detector can be used for the job type
     */
    private static boolean hasUsableDetector(String jobType, ArrayList<ContextInsightsDetector> list) {
	// Returns true on the first detector InsightUtil accepts for the job type; a null or empty
	// list gives false.
	if(list != null) {
	    for(int i=0; i<list.size(); i++) {
		ContextInsightsDetector detector = list.get(i);
		if(InsightUtil.canBeUsed(jobType, detector)) {
		    return true;
		}
	    }
	}
	return false;
    }
    
    /**
     * Create job type combo box model.
     * @param list Insight detectors
     * @return combo box model
     */
    private static DefaultComboBoxModel<ItemHolder> createJobTypeModel(ArrayList<ContextInsightsDetector> list) {
	// Index 0 is a placeholder with a null object; real entries carry the InsightDetector itself,
	// which getSelectedDetector and indexOfJobType unwrap.
	DefaultComboBoxModel<ItemHolder> m = new DefaultComboBoxModel<>();
	try {
	    m.addElement(new ItemHolder(null, Settings.getLanguage("cc_insight.combobox.type.choose", "- Choose Annotation Type -")));
	    ArrayList<InsightDetector> list2 = InsightDetectorManager.getDetectors();
	    // Each registered detector contributes an entry only if its job type passes both checks;
	    // rejected types are logged as warnings and left out, so a model size of 2 means exactly
	    // one usable type.
	    for(int i=0; i<list2.size(); i++) {
		InsightDetector detector = list2.get(i);
		String jobType = detector.getJobType();
		if (InsightDetectorManager.detectorCanBeUsed(jobType) == false) {
		    Message.printWarning("ControlPanel", "Job type '" + jobType + "' can't be used!");
		} else if (hasUsableDetector(jobType, list) == false) {
		    Message.printWarning("ControlPanel", "Job type '" + jobType + "' has no detector available!");
		} else {
		    m.addElement(new ItemHolder(detector, detector.getName()));
		}
	    }
	} catch (Exception e) {
	    // An exception ends the loop, but the model is still returned with whatever entries were
	    // added before the failure.
	    Message.printError("ControlPanel", e, "Error while add job types to model.");
	}        
	return m;
    }

    /**
     * Set job type combo box model.
     * @param list Insight detectors
     */
    private void setJobTypeModel(ArrayList<ContextInsightsDetector> list) {
	// DefaultComboBoxModel selects its first added element, so after this call the placeholder is
	// selected and callers wanting the old job type must restore it by index.
	DefaultComboBoxModel<ItemHolder> m = createJobTypeModel(list);
	jobTypeCombo.setModel(m);
    }

    /**
     * Fill detectors.
     * @param list Insight detectors
     */
    private void fillDetectors(ArrayList<ContextInsightsDetector> list)
    {
	try {
	    // Entries pair the detector location string, the key used by indexOfDetectorLocation and
	    // setDetectorLocation, with the detector's display name.
	    DefaultComboBoxModel m = new DefaultComboBoxModel();
	    m.addElement(new ItemHolder(null, OrbitNaming.getTextChooseDetector2()));
	    // Without a data type there is no job type to match, so only the placeholder is offered;
	    // the constructor relies on this by passing null.
	    if (dataType != null && list != null) {
		for(int i = 0; i < list.size(); i++) {
		    ContextInsightsDetector detector = list.get(i);
		    // Detectors that do not fit the selected job type are logged and skipped.
		    if (!dataType.canUseThisDetectorForJobType(detector)) {
			Message.print("ControlPanel",
				      "Detector '"+ detector.getDisplayName() + "' can't be used for selected job type!");
		    } else {
			String name = detector.getLocation();
			String obj = detector.getDisplayName();
			m.addElement(new ItemHolder(name, obj));
		    }
		}
	    }
	    // The new model drops the previous selection; refreshSidebar and updateState restore or
	    // auto-select afterwards.
	    detectorCombo.setModel(m);
	} catch (Exception e) {
	    Message.printError("ControlPanel", e, "Error while fill detectors.");
	}
    }
    
    /**
     * Fill mapping resources.
     * @param extensions Extensions
     */
    private void fillMappingResources(IPanoramaExtension[] extensions)
    {
        try {
            DefaultComboBoxModel m = new DefaultComboBoxModel();
	    // Entries key on the project file name, which getSelectedOmrFileName returns and the data
	    // type stores as its omr file name; viewers with no open project are skipped.
	    m.addElement(new ItemHolder(null, OrbitNaming.getTextChooseMappingResource2()));
            if(extensions != null) {
                for (int i = 0; i < extensions.length; i++) {
                    IPanoramaExtension e = extensions[i];
                    IPanoramaViewer v = e.getPanoramaViewer();
		    Project project = v.getProject();
		    if(project != null) {
                        String name = project.getProjectFileName();
			String obj = project.getName();
                        m.addElement(new ItemHolder(name, obj));
                    }
                }
            }
            mappingCombo.setModel(m);
	} catch (Exception e) {
	    Message.printError("ControlPanel", e, "Error while fill Mapping Resources.");
	}
    }
    
    /**
     * Fill points clouds.
     * @param dataSetList Orbit dataset list
     */
    private void fillPointClouds(DataSetList dataSetList)
    {
        // The point cloud combo only matters when the data type asks for a point cloud; otherwise
        // it is left untouched.
        if(dataType==null || dataType.choosePointCloud()==false)
            return;
        // The current selection is captured before the model is replaced so it can be restored by
        // dataset name afterwards.
        String nameToUse = getSelectedOpcFileName();
        try {
            DefaultComboBoxModel m = new DefaultComboBoxModel();
            m.addElement(new ItemHolder(null, OrbitNaming.getTextChoosePointCloud2()));
	    if(dataSetList != null) {
		for (int i = 0; i < dataSetList.size(); i++) {
                    DataSetItem item = dataSetList.get(i);
                    I_DataSet dataSet = item.getDataSet();
                    // Only point cloud datasets are listed, keyed by dataset name and labelled
                    // with the description's user name or else the file name; a dataset
                    // "/data/site/scan.opc" without description shows "scan.opc".
                    if(ResourceUtils.isPointCloudDataSet(dataSet)) {
                        String name = dataSet.getDataSetName();
                        String obj = null;
                        DataSetDescription description = dataSet.getDataSetDescription();
                        if(description == null) {
                            File f = new File(dataSet.getDataSetName());
                            obj = f.getName();
                        } else {
                            obj = description.getUserName();
                            if(obj == null) {
                                File f = new File(dataSet.getDataSetName());
                                obj = f.getName();
                            }
                        }
                        m.addElement(new ItemHolder(name, obj));
                    }
		}
            }
            pointCloudCombo.setModel(m);
	} catch (Exception e) {
	    Message.printError("ControlPanel", e, "Error while fill point clouds.");
        }
        // The earlier choice is restored by case-insensitive name match. If nothing was chosen
        // before and exactly one cloud exists (size 2), it is selected; if the earlier cloud
        // vanished, the placeholder stays selected.
        int index = indexOfOpcFile(nameToUse);
        if(index >= 0) {
            updating = true;
            pointCloudCombo.setSelectedIndex(index);
            updating = false;
        } else if(nameToUse == null &&
                  pointCloudCombo.getModel().getSize() == 2) {
            updating = true;
            pointCloudCombo.setSelectedIndex(1);
            updating = false;
        }
        // The data type is synced with the combo and receives null for the placeholder, so a
        // removed dataset clears its point cloud.
        dataType.setOpcFileName(getSelectedOpcFileName());
        enabledComponents();
    }

    /**
     * Update visibility panels
     */
    private void updateVisibility() {
	// Exactly one of the new-job and open-job sections shows, following the radio buttons.
	if(newJobRadio.isSelected()) {
	    newJobPanel.setVisible(true);
	    openJobPanel.setVisible(false);
	} else {
	    newJobPanel.setVisible(false);
	    openJobPanel.setVisible(true);
	}
	// Without a data type only the preferences, mode, location, annotation type and analyze
	// sections remain visible.
	if(dataType == null) {
	    detectorSectionPanel.setVisible(false);
	    sourceSectionPanel.setVisible(false);
	    imageResultsPanel.setVisible(false);
	    pointCloudResultsPanel.setVisible(false);
	} else {
	    detectorSectionPanel.setVisible(true);
	    sourceSectionPanel.setVisible(true);
	    // Image job types show the annotation result section and 3D point cloud segmentation shows
	    // the point cloud result section; for any other job type neither branch runs and both
	    // result sections keep their previous visibility.
	    if (dataType.isInsightDetector(InsightDetectorManager.JOB_TYPE_IMAGE_2D_OBJECT) ||
		dataType.isInsightDetector(InsightDetectorManager.JOB_TYPE_IMAGE_2D_SEGMENTATION)) {
		imageResultsPanel.setVisible(true);
		pointCloudResultsPanel.setVisible(false);
	    } else if (dataType.isInsightDetector(InsightDetectorManager.JOB_TYPE_POINTCLOUD_3D_SEGMENTATION)) {
		pointCloudResultsPanel.setVisible(true);
		imageResultsPanel.setVisible(false);
	    }
	}
    }

    /**
     * Update detector panel
     */
    private void updateDetectorPanel() {
	// The combo is detached and re-added so it appears only while a data type exists; revalidate
	// and repaint are needed because the container content changed after display.
	detectorPanel.removeAll();
	if (dataType != null) {
	    detectorPanel.add(detectorCombo, BorderLayout.CENTER);
	}
	detectorPanel.revalidate();
        detectorPanel.repaint();
    }

    /**
     * Update mapping panel
     */
    private void updateMappingPanel() {
	// The slot holds at most one combo, mapping runs taking precedence over point clouds; when the
	// data type asks for neither, the slot stays empty.
	mappingPanel.removeAll();
	if (dataType != null) {
	    if(dataType.chooseMappingRun()) {
		mappingPanel.add(mappingCombo, BorderLayout.CENTER);
	    } else if(dataType.choosePointCloud()) {
		// Point clouds are refilled before display so the list reflects the current datasets.
		fillPointClouds(extension.getDesktop().getDataSetList());
		mappingPanel.add(pointCloudCombo, BorderLayout.CENTER);
	    }
	}
	mappingPanel.revalidate();
        mappingPanel.repaint();
    }

    /**
     * Root panel
     * @return Panel
     */
    public final JComponent getComponent() {
	return rootPanel;
    }

    /**
     * Get application.
     * @return Application
     */
    public final Application getApplication() {
	return extension.getApplication();
    }

    /**
     * Get orbit client.
     * @return orbit client
     */
    public final I_OrbitClient getOrbitClient() {
	Application application = getApplication();
	return application.getOrbitClient();
    }

    /**
     * Get desktop.
     * @return Desktop
     */
    public final UIFDesktop getDesktop() {
	return extension.getDesktop();
    }

    /**
     * Get Task Manager.
     * @return Task Manager
     */
    public final TaskManager getTaskManager() {
	return taskManager;
    }

    /**
     * Get current datatype.
     * @return Data type
     */
    public final CCInsightDataType getDataType() {
	return dataType;
    }

    /**
     * Returns the current detectors directory.
     * @return Detectors directory
     */
    public final File getDetectorsDirectory() {
        return extension.getDetectorsDirectory();
    }

    /**
     * Get detector directory message.
     * @return Message or null
     */
    private String getDetectorsMessage() {
	// Null when a detectors directory is configured; otherwise the hint that updateState puts as
	// tooltip on the red status dot.
	String error = null;
	File file = getDetectorsDirectory();
	if(file == null) {
	    error = Settings.getLanguage("cc_insight.directory.text.detetcors",
					 "Select directory with detectors in preference panel");
	}
	return error;
    }

    /**
     * Get selected detector.
     * @return Detector or null
     */
    private InsightDetector getSelectedDetector() {
	// Null both for no selection and for the placeholder, whose object is null; otherwise the
	// InsightDetector stored by createJobTypeModel.
	Object ret = jobTypeCombo.getSelectedItem();
	if(ret == null) {
	    return null;
	}
	ItemHolder item = (ItemHolder) ret;
	ret = item.getObject();
	if(ret == null) {
	    return null;
	}
	return (InsightDetector) ret;
    }

    /**
     * Get index of job type.
     * @param jobType Job type
     * @return Index or -1
     */
    private int indexOfJobType(String jobType)
    {
        // Compares job types exactly, case included, skipping the placeholder; the first match
        // wins, and null input gives -1 so callers fall back to their defaults.
        if(jobType==null)
            return -1;
        DefaultComboBoxModel m = (DefaultComboBoxModel) jobTypeCombo.getModel();
        for(int i=0; i<m.getSize(); i++) {
            ItemHolder item = (ItemHolder) m.getElementAt(i);
            Object obj = item.getObject();
            if(obj!=null) {
		InsightDetector detector = (InsightDetector) obj;
		String name = detector.getJobType();
                if(name.equals(jobType))
                    return i;
            }
        }
        return -1;
    }
    
    /**
     * Get selected detector location.
     * @return Detector location or null
     */
    private String getSelectedDetectorLocation() {
	// Same unwrapping as getSelectedDetector, giving the location string stored by fillDetectors,
	// or null for the placeholder.
	Object ret = detectorCombo.getSelectedItem();
	if(ret == null)
	    return null;
	ItemHolder item = (ItemHolder) ret;
	ret = item.getObject();
	if(ret == null)
	    return null;
	return (String) ret;
    }
    
    /**
     * Get index of detector location.
     * @param detectorLocation Detector location
     * @return Index or -1
     */
    private int indexOfDetectorLocation(String detectorLocation) {
        // Locations compare exactly, so a path differing only in letter case is not found.
        if(detectorLocation==null)
            return -1;
        DefaultComboBoxModel m = (DefaultComboBoxModel) detectorCombo.getModel();
        for(int i=0; i<m.getSize(); i++) {
            ItemHolder item = (ItemHolder) m.getElementAt(i);
            Object obj = item.getObject();
            if(obj!=null) {
                String loc = (String) obj;
                if(loc.equals(detectorLocation))
                    return i;
            }
        }
        return -1;
    }

    /**
     * Get selected Omr file name.
     * @return name or null
     */
    private String getSelectedOmrFileName() {
	// Gives the project file name stored by fillMappingResources, or null for the placeholder.
	Object ret = mappingCombo.getSelectedItem();
	if(ret == null)
	    return null;
	ItemHolder item = (ItemHolder) ret;
	ret = item.getObject();
	if(ret==null)
	    return null;
	return (String) ret;
    }
    
    /**
     * Get index of omr file name.
     * @param omrFileName Omr file name
     * @return Index or -1
     */
    private int indexOfOmrFile(String omrFileName)
    {
        // Unlike the job type and detector lookups, file names compare ignoring case, so
        // "C:\Runs\A.omr" matches "c:\runs\a.omr".
        if(omrFileName==null)
            return -1;
        DefaultComboBoxModel m = (DefaultComboBoxModel) mappingCombo.getModel();
        for(int i=0; i<m.getSize(); i++) {
            ItemHolder item = (ItemHolder) m.getElementAt(i);
            Object obj = item.getObject();
            if(obj!=null)
                if(omrFileName.equalsIgnoreCase((String) item.getObject()))
                    return i;
        }
        return -1;
    }

    /**
     * Get selected Opc file name.
     * @return name or null
     */
    private String getSelectedOpcFileName()
    {
	// Gives the dataset name stored by fillPointClouds, or null for the placeholder.
	Object ret = pointCloudCombo.getSelectedItem();
	if(ret == null)
	    return null;
	ItemHolder item = (ItemHolder) ret;
	ret = item.getObject();
	if(ret==null)
	    return null;
	return (String) ret;
    }
    
    /**
     * Get index of opc file name.
     * @param opcFileName Opc file name
     * @return Index or -1
     */
    private int indexOfOpcFile(String opcFileName)
    {
        // Ignores case like indexOfOmrFile.
        if(opcFileName==null)
            return -1;
        DefaultComboBoxModel m = (DefaultComboBoxModel) pointCloudCombo.getModel();
        for(int i=0; i<m.getSize(); i++) {
            ItemHolder item = (ItemHolder) m.getElementAt(i);
            Object obj = item.getObject();
            if(obj!=null)
                if(opcFileName.equalsIgnoreCase((String) item.getObject()))
                    return i;
        }
        return -1;
    }
    
    /**
     * Close data type.
     */
    private void closeDataType() {
	// The old data type is closed before being dropped; afterwards dataType stays null until
	// createDataTypeFromSelection or openJobFile builds a new one.
	if (dataType != null) {
	    dataType.closeDataType();
	}
	dataType = null;
    }
    
    /**
     * Refresh panels.
     */
    private void refreshAll(boolean updateDetectors, boolean updateMapping) {
	// updateState runs first so combo selections and the data type's detector and mapping are
	// final before panels are rebuilt and enablement is computed from them; the flags ask it to
	// refill and auto-pick a single detector or a single mapping run.
	updateState(false, updateDetectors, updateMapping);
	updateDetectorPanel();
	updateMappingPanel();
	updateVisibility();
	enabledComponents();
    }

    /**
     * Check that panel is busy for processing an analyze
     * @return True if busy
     */
    private boolean isBusy() {
	// Busy while the task manager reports this panel as processing or the local analyzer is
	// running; either case blocks state changes and disables inputs.
	if(getTaskManager().isProcessing(this) ||
	   analyzer.busy()) {
	    return true;
	}
	return false;
    }

    /**
     * Update panel (job type, detector, point cloud).
     * @param updateJobType Update job type
     * @param updateDetectors Update detectors
     * @param updateMapping Update mapping
     */
    private void updateState(boolean updateJobType, boolean updateDetectors, boolean updateMapping) {
	// While busy nothing changes, so a running analysis keeps the selections it started with.
	if(isBusy()) {
	    return;
	}
	// The red status dot shows only when no detectors directory is set, carrying the hint as
	// tooltip.
	String err = getDetectorsMessage();
	if(err == null) {
	    statusLabel.setToolTipText(null);
	    statusLabel.setVisible(false);
	} else {
	    statusLabel.setToolTipText(err);
	    statusLabel.setVisible(true);
	}
	// With no data type, selections are reset unless updateJobType may auto-choose the only job
	// type (placeholder plus one type), which creates the data type at once.
	if(dataType == null) {
	    if(updateJobType) {
		if(jobTypeCombo.getModel().getSize() == 2) {
		    updating = true;
		    jobTypeCombo.setSelectedIndex(1);
		    // Called directly because the selection made under updating is ignored by
		    // actionPerformed.
		    createDataTypeFromSelection();
		    updating = false;
		} else {
		    // Not wrapped in updating: the resulting events reach the detector and mapping
		    // branches of actionPerformed, which return at once since dataType is null.
		    detectorCombo.setSelectedIndex(0);
		    mappingCombo.setSelectedIndex(0);
		}
	    } else {
		detectorCombo.setSelectedIndex(0);
		mappingCombo.setSelectedIndex(0);
	    }
	    ManageProjectUtils.clearProgressMonitor(progressBar);
	} else {
	    // Detectors are refilled on request and auto-selected when exactly one fits; a model of
	    // placeholder plus one location selects index 1 and hands that location to the data type.
	    if(updateDetectors == true) {
		ArrayList<ContextInsightsDetector> list = extension.getContextInsightsDetectors();
		fillDetectors(list);
		if(detectorCombo.getModel().getSize() == 2) {
		    updating = true;
		    detectorCombo.setSelectedIndex(1);
		    updating = false;
		    dataType.setDetectorLocation(getSelectedDetectorLocation());
		}
	    }
	    // Mapping auto-selection only applies to job types that use mapping runs; point cloud
	    // selection is handled inside fillPointClouds.
	    if(updateMapping == true && dataType.chooseMappingRun() == true) {
		if(mappingCombo.getModel().getSize() == 2) {
		    updating = true;
		    mappingCombo.setSelectedIndex(1);
		    updating = false;
		    dataType.setOmrFileName(getSelectedOmrFileName()); 
		}
	    }
	    ManageProjectUtils.clearProgressMonitor(progressBar);
	}  
    }

    /**
     * Update enabled panel components.
     */
    public final void enabledComponents()
    {
	// While busy, every input and result button is disabled while the task manager's components
	// for this panel are passed true.
	if(isBusy()) {
	    extension.enabledPreferenceComponents(false);
	    newJobRadio.setEnabled(false);
	    openJobRadio.setEnabled(false);
	    jobTypeCombo.setEnabled(false);
	    detectorCombo.setEnabled(false);
	    mappingCombo.setEnabled(false);
	    pointCloudCombo.setEnabled(false);
	    targetField.setEnabled(false);
	    targetButton.setEnabled(false);
	    jobFileField.setEnabled(false);
	    jobFileButton.setEnabled(false);
	    getTaskManager().enabledComponents(this, true);
	    importAnnotationsButton.setEnabled(false);
	    addPointCloudButton.setEnabled(false);
	    importObjectsButton.setEnabled(false);
	    openJobLocationButton.setEnabled(false);
	    openResultLocationButton.setEnabled(false);
	    return;
	}
	extension.enabledPreferenceComponents(true);
	newJobRadio.setEnabled(true);
	openJobRadio.setEnabled(true);
	targetField.setEnabled(true);
	targetButton.setEnabled(true);
	jobFileField.setEnabled(true);
	jobFileButton.setEnabled(true);
	boolean enabledJobType;
	// The job type can only be chosen once the active mode has a location: a non-blank target
	// directory for a new job, or a job file path for an opened one. A target of "   " trims to
	// empty, counts as missing and disables the combo.
	if (newJobRadio.isSelected()) {
	    String targetDirPath = targetField.getText();
	    if(targetDirPath != null && targetDirPath.trim().length() == 0) {
		targetDirPath = null;
	    }
	    enabledJobType = targetDirPath != null;
	} else {
	    String jobFilePath = jobFileField.getText();
	    if(jobFilePath != null && jobFilePath.trim().length() == 0) {
		jobFilePath = null;
	    }
	    enabledJobType = jobFilePath != null;
	}
	jobTypeCombo.setEnabled(enabledJobType);
	// Later steps unlock in order: the detector combo needs a data type and a location, the
	// mapping and point cloud combos need a chosen detector, and starting depends on
	// canStartDetection.
	if(dataType == null) {
	    detectorCombo.setEnabled(false);
	    mappingCombo.setEnabled(false);
	    pointCloudCombo.setEnabled(false);
	    getTaskManager().enabledComponents(this, false);
	    importAnnotationsButton.setEnabled(false);
	    addPointCloudButton.setEnabled(false);
	    importObjectsButton.setEnabled(false);
	    openJobLocationButton.setEnabled(false);
	    openResultLocationButton.setEnabled(false);
	    return;
	}
	if(!enabledJobType) {
	    detectorCombo.setEnabled(false);
	    mappingCombo.setEnabled(false);
	    pointCloudCombo.setEnabled(false);
	    getTaskManager().enabledComponents(this, false);
	    importAnnotationsButton.setEnabled(false);
	    openJobLocationButton.setEnabled(false);
	    addPointCloudButton.setEnabled(false);
	    importObjectsButton.setEnabled(false);
	    openResultLocationButton.setEnabled(false);
	    return;
	}
	detectorCombo.setEnabled(true);
	boolean enabledDetector = dataType.getDetectorLocation() != null;
	mappingCombo.setEnabled(enabledDetector);
	pointCloudCombo.setEnabled(enabledDetector);
	getTaskManager().enabledComponents(this, dataType.canStartDetection());
	boolean btnENable = dataType.canOpenImageAnnotationsStep();
	importAnnotationsButton.setEnabled(btnENable);
	// openResultPointCloud is used with open=false as a probe, true only when a segmented result
	// file exists and is not yet loaded in the orbit client, so the button disables once the
	// result is added.
	btnENable = openResultPointCloud(dataType.canAddSegmentedPointCloud(), false);
	addPointCloudButton.setEnabled(btnENable);
	btnENable = dataType.canOpenImportObjectsTool();
	importObjectsButton.setEnabled(btnENable);
	// Both location buttons follow hasResult.
	btnENable = dataType.hasResult();
	openJobLocationButton.setEnabled(btnENable);
	openResultLocationButton.setEnabled(btnENable);
    }
    
    public final void finishedAnalyzing() {
	ManageProjectUtils.finishedAnalyzing(progressBar);
	// Each of the four analyzing outcome methods marks the progress bar in its own way and then
	// calls cancelProcess for this panel on the task manager.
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

    public final void stoppedAnalyzing() {
	ManageProjectUtils.stoppedAnalyzing(progressBar);
	getTaskManager().cancelProcess(this);	
    }
    
    /**
     * Update data type target location.
     */
    private void updateTargetLocation() {
	// Without a data type nothing is stored; the field text stays as typed.
	if(dataType == null) {
	    return;
	}
	String targetLocation = null;
	if(newJobRadio.isSelected()) {
	    targetLocation = targetField.getText();
	} else {
	    // In open-job mode the target is the directory two levels above the job file, so
	    // "/work/jobs/run1/job.oci" gives "/work/jobs", the same layout openJobFile assumes.
	    String jobFilePath = jobFileField.getText();
	    if(jobFilePath != null && jobFilePath.trim().length() > 0) {
		File file = new File(jobFilePath);
		File directory = file.getParentFile();
		targetLocation = directory.getParent();
	    }
	}
	// Blank text becomes null so the data type never holds a whitespace-only location.
	if(targetLocation != null && targetLocation.trim().length() == 0) {
	    targetLocation = null;
	}
	dataType.setTargetLocation(targetLocation);
    }
    
    /**
     * Create data type from current selection.
     */
    private void createDataTypeFromSelection() {
	// Any previous data type is closed even if the same job type is chosen again; its target comes
	// back through updateTargetLocation and its detector and mapping through the auto-selection in
	// refreshAll(true, true).
	closeDataType();
	InsightDetector insightDetector = getSelectedDetector();
	// The placeholder yields no detector, leaving dataType null, which hides the detector and
	// source sections.
	if(insightDetector != null) {
	    dataType = new CCInsightDataType(this, insightDetector);
	    updateTargetLocation();
	}
	refreshAll(true, true);
    }

    /**
     * Open job from job file path.
     * @param jobFilePath Job file path
     * @return True if successfully
     */
    private boolean openJobFile(String jobFilePath) {
	// Only paths ending exactly in ".oci" (case-sensitive) are accepted; every early failure
	// returns false and callers then reset the panel to the placeholder.
	if(jobFilePath.endsWith(".oci") == false) {
	    return false;
	}
	Properties properties = InsightUtil.getPropertiesWithOciFile(jobFilePath);
	if(properties == null) {
	    return false;
	}
	String jobType = InsightUtil.getJobType(properties);
	if(jobType == null) {
	    return false;
	}
	// The job type saved in the file must be one currently offered in the combo.
	int index = indexOfJobType(jobType);
	if(index < 0) {
	    return false;
	}
	// Selected under updating so actionPerformed does not build a second data type; it is built
	// right below instead.
	updating = true;
	jobTypeCombo.setSelectedIndex(index);
	updating = false;
	closeDataType();
	InsightDetector insightDetector = getSelectedDetector();
	if(insightDetector != null) {
	    dataType = new CCInsightDataType(this, insightDetector);
	    File jobFile = new File(jobFilePath);
	    File jobDir = jobFile.getParentFile();
	    // The job file's own directory is recorded as the finished job directory and its parent as
	    // the target location, the same grandparent rule as updateTargetLocation.
	    dataType.setSuccessfullyJobDirectory(jobDir);
	    String targetLocation = jobDir.getParent();
	    dataType.setTargetLocation(targetLocation);
	}
	if(dataType == null) {
	    return false;
	}
	jobFileField.setText(jobFilePath);
	// refreshAll(true, false) refills detectors for the new job type before the saved detector is
	// looked up, and skips mapping auto-selection so the saved run takes precedence.
	refreshAll(true, false);
	String detectorLocation = InsightUtil.getDetectorLocation(properties);
	index = indexOfDetectorLocation(detectorLocation);
	if(index >= 0) {
	    updating = true;
	    detectorCombo.setSelectedIndex(index);
	    updating = false;
	}
	// Whatever the combo now shows, whether the saved detector, an auto-picked single one or the
	// placeholder (null), becomes the data type's detector.
	detectorLocation = getSelectedDetectorLocation();
	dataType.setDetectorLocation(detectorLocation);
	// The saved mapping run is selected when listed; otherwise, if its file exists, the viewer
	// owning that project opens it as another run when it can; in all remaining cases the
	// placeholder is selected.
	String omrFileName = InsightUtil.getOmrFileName(properties);
	index = indexOfOmrFile(omrFileName);
	if(index >= 0) {
	    updating = true;
	    mappingCombo.setSelectedIndex(index);
	    updating = false;
	} else if(omrFileName != null && omrFileName.trim().length() != 0 && new File(omrFileName).exists()) {
	    IPanoramaViewer panoramaViewer = PanoramaExtensionUtils.getPanoramaViewerWithProjectFileNameWithCheckAllRuns(getApplication(),
														      omrFileName);
	    if(panoramaViewer != null && panoramaViewer.canOpenAnotherRun()) {
		dataType.setOmrFileName(omrFileName);
		panoramaViewer.openRun(omrFileName, false, true,false);
	    } else {
		// Can't open a new run
		updating = true;
		mappingCombo.setSelectedIndex(0);
		updating = false;
	    }
	} else {
	    updating = true;
	    mappingCombo.setSelectedIndex(0);
	    updating = false;
	}
	// The data type is synced with the combo after the attempt, which overrides the value set in
	// the open-run branch with the current combo selection.
	omrFileName = getSelectedOmrFileName();
	dataType.setOmrFileName(omrFileName);
	// The saved point cloud is restored likewise: selected when listed, otherwise opened through
	// the orbit client when the file exists and then looked up by dataset name, with fallbacks to
	// the placeholder.
	String opcFileName = InsightUtil.getOpcFileName(properties);
	index = indexOfOpcFile(opcFileName);
	if(index >= 0) {
	    updating = true;
	    pointCloudCombo.setSelectedIndex(index);
	    updating = false;
	} else if(opcFileName != null && opcFileName.trim().length() != 0 && new File(opcFileName).exists()) {
	    try {
		I_OrbitClient orbitClient = getApplication().getOrbitClient();
		I_DataSet dataSet = orbitClient.openDataSet(opcFileName);
		if(dataSet != null) {
		    index = indexOfOpcFile(dataSet.getDataSetName());
		    if(index >= 0) {
			updating = true;
			pointCloudCombo.setSelectedIndex(index);
			updating = false;
		    } else {
			// The size check guards setSelectedIndex(0), which throws IllegalArgumentException on
			// an empty model.
			if(pointCloudCombo.getModel().getSize() > 0) {
			    updating = true;
			    pointCloudCombo.setSelectedIndex(0);
			    updating = false;
			}
		    }
		} else {
		    if(pointCloudCombo.getModel().getSize() > 0) {
			updating = true;
			pointCloudCombo.setSelectedIndex(0);
			updating = false;
		    }
		}
	    } catch (Exception e) {
		// Exceptions while opening the dataset are logged and the method carries on, so the job
		// still opens without its point cloud.
		Message.printError("ControlPanel", e, "Open point cloud dataset.");
	    }
	} else if(pointCloudCombo.getModel().getSize() > 0) {
	    updating = true;
	    pointCloudCombo.setSelectedIndex(0);
	    updating = false;
	}
	opcFileName = getSelectedOpcFileName();
	dataType.setOpcFileName(opcFileName);
	enabledComponents();
	// Returns true once a data type exists, even when the detector, mapping run or point cloud
	// could not be restored.
	return true;
    }

    /**
     * Open ContextInsights result location
     * @param canAdd Can be added to orbit client
     * @param open Add to orbit client
     * @return True if can open
     */
    private boolean openResultPointCloud(boolean canAdd, boolean open) {
	// Works both as an enablement probe (open=false) and as the add action (open=true). With an
	// existing result not yet loaded, the probe returns true and the action opens it and returns
	// false; an already loaded or missing result, no data type, or canAdd false always give false.
	if(canAdd == false) {
	    return false;
	}
	if(dataType == null) {
	    return false;
	}
	File resultFile = dataType.getResultFilePointCloud();
	if(resultFile == null || resultFile.exists() == false) {
	    return false;
	}
	try {
	    I_OrbitClient orbitClient = getOrbitClient();
	    I_DataSet dataSet = orbitClient.findDataSet(resultFile.getPath());
	    if(dataSet != null) {
		return false;
	    }
	    if(open == false) {
		return true;
	    }
	    orbitClient.openDataSet(resultFile.getPath());
	    return false;
	} catch (Exception e) {
	    // Exceptions from the orbit client are logged and treated as false.
	    Message.printError("ControlPanel", e, "Error while open dataset.");
	}
	return false;
    }
    
    @Override
    public final void actionPerformed(ActionEvent event)
    {
	// Programmatic selections made under updating fire events here; ignoring them keeps such
	// changes from rebuilding the data type or overwriting its settings.
	if(updating) {
	    return;
	}
	if(preferencesButton == event.getSource()) {
	    Application app = extension.getApplication();
	    String tab = DefaultPreferencePanel.PREFERENCE_GROUP_EXTRACT;
	    app.openPreferenceItem(tab, "context_insights");
	    return;
	}
	// Switching to new-job mode fills an empty target field from the open job's grandparent
	// directory, so a reopened job's location carries over.
	if(event.getSource() == newJobRadio) {
	    String newTargetDirectory = targetField.getText();
	    if(newTargetDirectory == null || newTargetDirectory.trim().length() == 0) {
		String openJobFilePath = jobFileField.getText();
		if(openJobFilePath != null && openJobFilePath.trim().length() > 0) {
		    File openJobFile = new File(openJobFilePath);
		    File openJobDir = openJobFile.getParentFile();
		    String targetDirectory = openJobDir.getParent();
		    targetField.setText(targetDirectory);
		}
	    }
	    // If no job type is chosen yet and a target is now set, the sole available job type is
	    // auto-selected and the data type built directly, since the guarded selection does not
	    // reach the jobTypeCombo branch.
	    InsightDetector insightDetector = getSelectedDetector();
	    if(insightDetector == null) {
		newTargetDirectory = targetField.getText();
		if(newTargetDirectory != null && newTargetDirectory.trim().length() > 0) {
		    if(jobTypeCombo.getModel().getSize() == 2) {
			updating = true;
			jobTypeCombo.setSelectedIndex(1);
			createDataTypeFromSelection();
			updating = false;
		    }
		}
	    }
	    // Sections are shown first, then the target location is derived from the now-active mode,
	    // then enabling is recomputed from both.
	    updateVisibility();
	    updateTargetLocation();
	    enabledComponents();
	    return;
	}
	// Open-job mode only changes visibility, target derivation and enabling; the existing data
	// type is kept.
	if(event.getSource() == openJobRadio) {
	    updateVisibility();
	    updateTargetLocation();
	    enabledComponents();
	    return;
	}
	if(event.getSource() == jobFileButton) {
	    String dialogTitle = CC_INSIGHT_DIALOG_TITLE +
		" - " + Settings.getLanguage("cc_insight.select_job.title", "Select job file");
	    String defaultLocation = null;
	    // The dialog starts in the folder of the current result file when there is one.
	    if(dataType != null && dataType.hasResult()) {
		File file = dataType.getResultFile();
		defaultLocation = file.getParent();
	    }
	    String selectedFilePath = FileSelection.selectReadFile(dialogTitle, null, defaultLocation,
								   new String[]{"oci"},
								   new String[]{"Orbit ContextInsights"});
	    if(selectedFilePath != null) {
		boolean successfully = openJobFile(selectedFilePath);
		// A failed open clears the field and selects the placeholder; createDataTypeFromSelection
		// then closes any data type, leaving the panel empty.
		if (successfully == false) {
		    jobFileField.setText("");
		    updating = true;
		    jobTypeCombo.setSelectedIndex(0);
		    updating = false;
		    createDataTypeFromSelection();
		}
	    }
	    return;
	}
	if(event.getSource() == jobTypeCombo) {
	    // Any user change of job type rebuilds the data type.
	    createDataTypeFromSelection();
	    return;
	}
	if(event.getSource() == detectorCombo) {
	    if(dataType == null) {
		return;
	    }
	    String detectorLocation = getSelectedDetectorLocation();
	    dataType.setDetectorLocation(detectorLocation);
	    // updateMapping is set so a newly chosen detector can immediately auto-pick the mapping
	    // run when only one exists.
	    updateState(false, false, true);
	    enabledComponents();
	    return;
	}
	if(event.getSource() == mappingCombo) {
	    if(dataType == null) {
		return;
	    }
	    // The selection, or null for the placeholder, is stored and status and enabling are
	    // refreshed without any auto-selection.
	    String omrFileName = getSelectedOmrFileName();
	    dataType.setOmrFileName(omrFileName);
	    updateState(false, false, false);
	    enabledComponents();
	    return;
	}
	if(event.getSource() == pointCloudCombo) {
	    if(dataType == null) {
		return;
	    }
	    String opcFileName = getSelectedOpcFileName();
	    dataType.setOpcFileName(opcFileName);
	    updateState(false, false, false);
	    enabledComponents();
	    return;
	}
	if(event.getSource() == targetButton) {
	    // Blank text becomes null so the directory dialog uses its own default.
	    String defaultDir = targetField.getText();
	    if(defaultDir != null &&
	       defaultDir.trim().length() == 0) {
		defaultDir = null;
	    }
	    String title = CC_INSIGHT_DIALOG_TITLE +
		" - " + 
		Settings.getLanguage("cc_insight.target_dir", "Choose target location");
	    String filePath = FileSelection.selectDirectory(title, null, defaultDir);
	    // Cancelling leaves both the field and the data type unchanged.
	    if(filePath == null) {
		// Action canceled
		return;
	    }
	    // The target is cleared on the data type and the field before validation, so a path that
	    // does not exist or is not a directory leaves no target and disables the job type combo.
	    if(dataType != null) {
		dataType.setTargetLocation(null);
	    }
	    targetField.setText("");
	    boolean showError = false;
	    File targetDirectory = new File(filePath);
	    if(targetDirectory.exists() == false) {
		showError = true;
	    } else {
		if(targetDirectory.isDirectory() == false) {
		    showError = true;
		}
	    }
	    if(showError == false) {
		if(dataType != null) {
		    dataType.setTargetLocation(targetDirectory.getAbsolutePath());
		}
	    }
	    if(showError == false) {
		targetField.setText(targetDirectory.getAbsolutePath());
	    }
	    // With a target now set, updateState may auto-select the sole job type, detector and
	    // mapping run.
	    updateState(true, true, true);
	    enabledComponents();
	    return;
	}
	// The annotation step needs a mapping run whose project is open in a panorama viewer;
	// otherwise nothing happens.
	if(event.getSource() == importAnnotationsButton) {
	    if(dataType == null) {
		return;
	    }
	    String omrFileName = dataType.getOmrFileName();
	    if(omrFileName == null) {
		return;
	    }
	    IPanoramaViewer panoramaViewer = PanoramaExtensionUtils.getPanoramaViewerWithProjectFileName(getApplication(),
													 omrFileName);
	    if(panoramaViewer == null) {
		return;
	    }
	    // editRun receives the annotation step flag, the segmentation flag and the result path,
	    // which stays null when no result file exists yet.
	    boolean importAnnotations = dataType.openImageAnnotationsStep();
	    boolean selectedObjects = dataType.isSegmentationFile();
	    String importFilePath = null;
	    File importFile = dataType.getResultFile();
	    if(importFile != null) {
		if(importFile.exists() == true) {
		    importFilePath = importFile.getPath();
		}
	    }
	    panoramaViewer.editRun(importAnnotations, importFilePath, selectedObjects);
	    return;
	}
	// The result job directory is opened with Document.openDocument only when it exists and is a
	// directory.
	if(event.getSource() == openJobLocationButton) {
	    if(dataType == null) {
		return;
	    }
	    File resultDir = dataType.getResultJobDirectory();
	    if(resultDir != null) {
		if(resultDir.exists() == true &&
		   resultDir.isDirectory() == true) {
		    Document.openDocument(resultDir.getAbsolutePath());
		}
	    }
	    return;
	}
	if(event.getSource() == addPointCloudButton) {
	    // Action mode: loads the segmented result into the orbit client unless it is already
	    // loaded.
	    openResultPointCloud(true, true);
	    return;
	}
	if(event.getSource() == importObjectsButton) {
	    if(dataType == null) {
		return;
	    }
	    // The result file path goes to the application action "setContextSceneFileAsImport";
	    // failures are logged and ignored.
	    File resultFile = dataType.getResultFile();
	    if(resultFile != null && resultFile.exists() == true) {
		try {
		    String path = resultFile.getPath();
		    String action = "setContextSceneFileAsImport";
		    Message.print("ControlPanel",
				  "Open 'Context Scene 3D Objects' tool with file '" + path + "'.");
		    getApplication().doAction(action, new Object[]{path});
		} catch (Exception e) {
		    Message.printError("ControlPanel", e,
				  "Error while trigger the application action 'setContextSceneFileAsImport'");
		}
	    }
	    return;
	}
	if(event.getSource() == openResultLocationButton) {
	    if(dataType == null) {
		return;
	    }
	    File resultDir = dataType.getResultJobDirectory();
	    if(resultDir != null) {
		if(resultDir.exists() == true &&
		   resultDir.isDirectory() == true) {
		    Document.openDocument(resultDir.getAbsolutePath());
		}
	    }
	    return;
	}
    }

    // ---------------------------------------------------
    // Code to manage process tasks
    // ---------------------------------------------------

    @Override
    public final String getLabel(ProcessTask task) {
	// Only ContextInsights tasks get a label; others, tasks without an import task, and exceptions
	// give null. A blank detector location gives MESSAGE_1, a missing one gives "Detector not
	// available", no saved properties for the task id gives MESSAGE_10, and anything else
	// MESSAGE_3.
	try {
	    String taskType = task.getTaskType();
	    if(taskType.equals("ContextInsights") == false) {
		// Can't process this task type
		return null;
	    }
	    ImportTask importTask = task.getImportTask();
	    if(importTask == null) {
		return null;
	    }
	    String detectorLocation = importTask.getLocation();
	    if(detectorLocation == null || detectorLocation.trim().length() == 0) {
		return TaskSeriesManager.MESSAGE_1;
	    } else {
		if(FileSystem.exists(detectorLocation) == false) {
		    // Can't start now.
		    return "Detector not available";
		}
	    }
	    String taskId = importTask.getId();
	    Properties properties = TaskSeriesManager.getPropertiesWithTaskId(taskId);
	    if(properties == null) {
		// Can't find properties file.
		return TaskSeriesManager.MESSAGE_10;
	    }
	    return TaskSeriesManager.MESSAGE_3;
	} catch (Exception e) {
	    Message.printError("ControlPanel", e, "Error while get label 'ContextInsights'");
	    return null;
	}
    }

    @Override
    public final void processTask(ProcessTask task) {
	// Tasks of other types are ignored without touching their progress.
	String taskType = task.getTaskType();
	if(taskType.equals("ContextInsights") == false) {
	    // Can't process this task type
	    return;
	}
	Message.print("ControlPanel", 
		      "Process Task : " + taskType);
	ImportTask importTask = task.getImportTask();
	if(importTask == null) {
	    // Import task is null
	    return;
	}
	// Required properties are checked in order (job type, detector location and its existence,
	// target location and its existence, a registered detector for the job type), and the first
	// missing one marks PROGRESS_FAILED and returns.
	try {
	    String taskId = importTask.getId();
	    Message.print("ControlPanel", 
			  "Task Id : " + taskId);
	    Properties properties = TaskSeriesManager.getPropertiesWithTaskId(taskId);
	    if(properties == null) {
		Message.printError("ControlPanel", 
				   "Properties not found!");
		task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
		return;
	    }
	    Message.print("ControlPanel", 
			  "Properties = " + properties);
	    String jobType = InsightUtil.getJobType(properties);
	    if(jobType == null) {
		Message.printError("ControlPanel", 
				   "Job Type not found in properties!");
		task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
		return;
	    }
	    Message.print("ControlPanel", 
			  "Job Type = " + jobType);
	    String detectorLocation = InsightUtil.getDetectorLocation(properties);
	    if(detectorLocation == null) {
		Message.printError("ControlPanel", 
				   "Detector location not found in properties!");
		task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
		return;
	    }
	    Message.print("ControlPanel", 
			  "Detector location = " + detectorLocation);
	    if(FileSystem.exists(detectorLocation) == false) {
		Message.printError("ControlPanel", 
				   "Detector location not exists!");
		task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
		return;
	    }
	    String targetLocation = InsightUtil.getTargetLocation(properties);
	    if(targetLocation == null) {
		Message.printError("ControlPanel", 
				   "Target location not found in properties!");
		task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
		return;
	    }
	    Message.print("ControlPanel", 
			  "Target location = " + targetLocation);
	    if(FileSystem.exists(targetLocation) == false) {
		Message.printError("ControlPanel", 
				   "Target location not exists!");
		task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
		return;
	    }
	    InsightDetector detector = InsightDetectorManager.findDetector(jobType);
	    if(detector == null) {
		Message.printError("ControlPanel", 
				   "Insight detector not available!");
		task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
		return;
	    }
	    Message.print("ControlPanel", 
			  "Insight detector = " + detector.getName());
	    // Queued tasks use a fresh data type built from the saved properties, separate from the
	    // panel's dataType, so running a task leaves the sidebar selections alone.
	    CCInsightDataType dataType = new CCInsightDataType(this, detector);
	    String omrFileName = InsightUtil.getOmrFileName(properties);
	    Message.print("ControlPanel", 
			  "Omr filename = " + omrFileName);
	    String opcFileName = InsightUtil.getOpcFileName(properties);
	    Message.print("ControlPanel", 
			  "Opc filename = " + opcFileName);
	    dataType.setDetectorLocation(detectorLocation);
	    dataType.setOmrFileName(omrFileName);
	    dataType.setOpcFileName(opcFileName);
	    dataType.setTargetLocation(targetLocation);
	    // The analysis runs within this call on the task's own monitor; a null return means
	    // success and marks PROGRESS_READY, any other value PROGRESS_FAILED.
	    String v = AnalyzeCCInsight.analyze(this, dataType, task.getProgressMonitor());
	    if(v == null) {
		task.setProgress(TaskSeriesManager.PROGRESS_READY);
	    } else {
		task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
	    }
	} catch (Exception e) {
	    Message.printError("ControlPanel", e, "Error while process task 'ContextInsights'");
	   // Unexpected exceptions mark PROGRESS_ERROR, which is distinct from PROGRESS_FAILED.
	   task.setProgress(TaskSeriesManager.PROGRESS_ERROR);
	}
    }

    @Override
    public final void removeTask(ProcessTask task) {
	String taskType = task.getTaskType();
	if(taskType.equals("ContextInsights") == false) {
	    // Can't process this task type
	    return;
	}
    }

    @Override
    public final boolean delegateTo() {
	// Manage click on the Delegate For option show in right pane
	Message.print("ControlPanel", "Save ContextInsights");
	// The current job is saved for later: a task is registered under the extension directory name,
	// type "ContextInsights" and the detector location, then its properties are written to a file
	// keyed by the returned task id, which getLabel and processTask read back.
	if(dataType != null) {
	    String extensionId = dataType.getExtensionDirectory().getName();
	    String location = dataType.getDetectorLocation();
	    String taskId = getTaskManager().saveTask(extensionId, "ContextInsights", location, null, new Date());
	    if(taskId == null) {
		return false;
	    } else {
		File propertiesFile = TaskSeriesManager.savePropertiesTaskIdFile(taskId, dataType.getProperties());
		if(propertiesFile == null) {
		    // A missing properties file raises a RuntimeException instead of returning false,
		    // after the task itself was already saved.
		    throw new RuntimeException("ControlPanel : Unable to save properties task-id file!");
		}
		taskManager.init();
	    }
	    return true;
	}
	return false;
    }

    @Override
    public final boolean startNow() {
	// Manage click on the Start Now option show in right pane
	Message.print("ControlPanel", "Start ContextInsights");
	if(dataType != null) {
	    // The progress bar is cleared, then the analyzer gets the data type and the bar's monitor
	    // before starting, so isBusy reports busy from here on.
	    ManageProjectUtils.clearProgressMonitor(progressBar);
	    analyzer.setAttributes(dataType, progressBar.getMonitor());
	    analyzer.startAnalyze();
	    return true;
	} else {
	    return false;
	}
    }

    @Override
    public final boolean cancelNow() {
	Message.print("ControlPanel", "Cancel ContextInsights");
	if(dataType != null) {
	    // Cancel and stop are only requests on the shared progress monitor; both return true
	    // whenever a data type exists.
	    progressBar.getMonitor().requestCancel();
	    return true;
	} else {
	    return false;
	}
    }

    @Override
    public final boolean stopNow() {
	Message.print("ControlPanel", "Stop ContextInsights");
	if(dataType != null) {
	    progressBar.getMonitor().requestStop();
	    return true;
	} else {
	    return false;
	}
    }

    @Override
    public final boolean canDelegateToOrStartNow() {
	return true;
    }

    // ---------------------------------------------------
    // Code to manage the opened project panel
    // ---------------------------------------------------

    @Override
    public final void changedProject(IPanoramaViewer panel)
    {
	// The data type's mapping run is remembered before the combo is refilled and then searched
	// again, ignoring case.
	String omrFileNameToUse = null;
	if(dataType != null)
	    omrFileNameToUse = dataType.getOmrFileName();
        fillMappingResources(extension.getPanoramaExtensions());
	String prefName = omrFileNameToUse;
	boolean found = false;
	if(prefName != null) {
	    DefaultComboBoxModel m = (DefaultComboBoxModel) mappingCombo.getModel();
	    for(int i=0; i<m.getSize(); i++) {
		ItemHolder item = (ItemHolder) m.getElementAt(i);
		if(item.getObject() != null) {
		    String name = (String) item.getObject();
		    if(prefName.equalsIgnoreCase(name)) {
			found = true;
		    }
		}
            }
	}
	// If the run is gone, the data type loses its omr file name and the refilled combo shows its
	// placeholder; if still listed, it is reselected without updating, so the mapping branch of
	// actionPerformed stores it again and refreshes state.
	if(!found) {
	    if(dataType != null)
		dataType.setOmrFileName(null);
	} else {
		String name = omrFileNameToUse;
                if(name!=null) {
                    DefaultComboBoxModel m = (DefaultComboBoxModel) mappingCombo.getModel();
                    for(int i=0; i<m.getSize(); i++) {
                        ItemHolder item = (ItemHolder) m.getElementAt(i);
                        if(item.getObject() != null) {
                            String name1 = (String) item.getObject();
                            if(name.equalsIgnoreCase(name1)) {
				mappingCombo.setSelectedIndex(i);
                                break;
                            }
			}
		    }
		}
	}
	// The mapping slot is rebuilt too, which also refills point clouds when the data type uses
	// them.
	updateMappingPanel();
        enabledComponents();
    }
   
    @Override
    public final boolean dropText(JTextField textField) {
	// Drops are refused while busy or onto a disabled field; false tells the caller the drop was
	// not handled.
	if(isBusy()) {
	    return false;
	}
	if(targetField == textField) {
	    if(targetField.isEnabled() == false) {
		// Button Action disabled
		return false;
	    }
	    String value = textField.getText();
	    // A target drop is accepted only when the text names an existing directory; the data type
	    // gets the absolute path while the field keeps the dropped text.
	    File file = new File(value);
	    if(file.isDirectory() == false) {
		return false;
	    }
	    if(dataType != null) {
		dataType.setTargetLocation(file.getAbsolutePath());
	    }
	    // The same refresh as after choosing a target with the button.
	    updateState(true, true, true);
	    enabledComponents();
	    return true;
	}
	if(jobFileField == textField) {
	    if(jobFileField.isEnabled() == false) {
		// Button Action disabled
		return false;
	    }
	    String value = textField.getText();
	    // The dropped job file must exist as a file; a failed open resets the panel like the job
	    // file button does, yet the drop still reports true.
	    File file = new File(value);
	    if(file.isFile() == false) {
		return false;
	    }
	    boolean successfully = openJobFile(file.getAbsolutePath());
	    if(successfully == false) {
		textField.setText("");
		updating = true;
		jobTypeCombo.setSelectedIndex(0);
		updating = false;
		createDataTypeFromSelection();
	    }
	    return true;
	}
	return false;
    }

    // ---------------------------------------------------
    // Code to manage datasetlist
    // ---------------------------------------------------

    @Override
    public final void changedItem(DataSetList dataSetList, int oldIndex, DataSetListItem newItem) {
    }

    @Override
    public final void changedItems(DataSetList dataSetList) {
	// Only bulk changes to the dataset list refill the point cloud combo; the other dataset list
	// callbacks have empty bodies.
	fillPointClouds(dataSetList);
    }

    @Override
    public final void changedRecordableItem(DataSetList dataSetList, DataSetListItem newItem) {
    }

    @Override
    public final void changedPrimaryItem(DataSetList dataSetList, DataSetListItem newItem) {
    }

    @Override
    public final void moved(DataSetList dataSetList, DataSetListItem fromOldItem) {
    }

    @Override
    public final void save(DataSetList dataSetList, DataSetListItem item) {
    }

    @Override
    public final void showContextMenu(DataSetList dataSetList, DataSetListItem item, Component sender, int sx, int sy) {
    }

    @Override
    public final void changedSelectedItem(DataSetList dataSetList, DataSetListItem item) {
    }
}
