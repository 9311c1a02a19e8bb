/*
 * Builds the Swing side-bar panel where the user picks a detector, opens or creates a project on a
 * point cloud dataset, sets an area or a trajectory, edits parameters and runs the analysis now or
 * as a queued task. Shared state lives in two fields: selectedDetector, taken from the combobox,
 * and dataType, the open project or null. The project-opening paths call createDataType, then
 * openProject, then refreshAll, which reloads the components and recomputes which controls are
 * enabled. Overlays, the test controller, the task manager and the fence, path and trim components
 * call back through the implemented interfaces. close unregisters the listeners the constructor
 * adds.
 */
package com.torvibex.app.ext.automated_feature_extraction.control;

import com.torvibex.app.ext.automated_feature_extraction.AutomatedFeatureExtractionExtension;
import com.torvibex.app.ext.automated_feature_extraction.analyze.AnalyzeAutomatedDetection;
import com.torvibex.app.ext.automated_feature_extraction.datatype.AutomatedFeatureExtractionDataType;
import com.torvibex.app.ext.automated_feature_extraction.model.AutomatedDetector;
import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.trajectory.AreaTrajectory;
import com.torvibex.app.ext.panorama.trajectory.SimplifiedTrajectory;
import com.torvibex.app.framework.Application;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.listeners.DetectorParameterExtListener;
import com.torvibex.detection.listeners.DetectorParameterExtUpdater;
import com.torvibex.detection.model.DetectorAllParametersWindow;
import com.torvibex.detection.model.IParameterListener;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.detection.util.trim.TrimDetection;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.interactive.path3D.FenceComponent;
import com.torvibex.orbitx.interactive.path3D.PathComponent;
import com.torvibex.orbitx.interactive.path3D.TrajectoryTrimComponent;
import com.torvibex.orbitx.interactive.path3D.TrajectoryTrimManager;
import com.torvibex.orbitx.interactive.path3D.draw.Mapcanvas2DOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.Mapcanvas3DOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.MapcanvasGLOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawObject;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawUtils;
import com.torvibex.orbitx.interactive.path3D.model.AreaTrajectoryObject;
import com.torvibex.orbitx.interactive.path3D.model.DataSetPathLine;
import com.torvibex.orbitx.interactive.path3D.publics.IFenceListener;
import com.torvibex.orbitx.interactive.path3D.publics.IOverlayDrawContext;
import com.torvibex.orbitx.interactive.path3D.publics.IPathListener;
import com.torvibex.orbitx.interactive.path3D.publics.ITrajectoryListener;
import com.torvibex.orbitx.interactive.path3D.publics.ITrajectoryTrimListener;
import com.torvibex.orbitx.interactive.path3D.test.ITestController;
import com.torvibex.orbitx.interactive.path3D.test.TestController;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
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
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.orbitx.uif.viewer.clip.SliceViewManager;
import com.torvibex.orbitx.uif.viewer.overlay.intermediate.DrawIntermediateResults2DOverlay;
import com.torvibex.orbitx.uif.viewer.overlay.intermediate.DrawIntermediateResults3DOverlay;
import com.torvibex.orbitx.uif.viewer.overlay.intermediate.DrawIntermediateResultsContext;
import com.torvibex.orbitx.uif.viewer.overlay.intermediate.DrawIntermediateResultsGLOverlay;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingPointCloudSelectionSettings;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A control panel for the AutomatedFeatureExtractionExtension
 */
public final class ControlPanel implements DetectorParameterExtListener,
        IParameterListener, IFenceListener, IOverlayDrawContext,
		IPathListener, ITrajectoryListener, ITrajectoryTrimListener, ITestController,
		IDelegateJobListener, ITaskListener, IManageProject,
        DrawIntermediateResultsContext, ActionListener,ItemListener {

	/** The dialog title */
	public static final String AUTOMATED_FEATURE_EXTRACTION_DIALOG_TITLE = Settings.
			getLanguage("automated_feature_extraction.dialog.title",
            "Automated Extractions");
	/** The label */
	public static final String AUTOMATED_FEATURE_EXTRACTION_LABEL = Settings.
			getLanguage("automated_feature_extraction.label",
            "Automated Extractions");
	/** The name */
	public static final String AUTOMATED_FEATURE_EXTRACTION_NAME = Settings.
			getLanguage("automated_feature_extraction.name",
            "Automated Feature Extraction");

    /** The extension that opened this panel */
    private AutomatedFeatureExtractionExtension extension;
    
	/** The combobox to select the detector */
	private JComboBox<ItemHolder> detectorComboBox;
    
	/** The ManageProjectPanel */
	private ManageProjectPanel projectPanel;
	/** The FenceComponent */
	private FenceComponent fenceComponent;
	/** The PathComponent */
	private PathComponent pathComponent;
	/** The TestController */
	private TestController testController;

	/** The AutomatedFeatureExtractionDataType */
	private AutomatedFeatureExtractionDataType dataType;
	/** The AnalyzeDetection */
	private AnalyzeAutomatedDetection analyzeDetection;

	/** The main panel */
	private JPanel mainPanel;

	/** The checkbox to show area */
	private JCheckBox areaCheckBox;
	/** The checkbox to show path */
	private JCheckBox pathCheckBox;

	/** The label detected objects */
	private JLabel detectedObjectsTitle;
	/** The label value for detected objects */
	private JLabel detectedObjectsValue;
	/** The label candidates objects */
	private JLabel candidatesObjectsTitle;
	/** The label value for candidates objects */
	private JLabel candidatesObjectsValue;
    
	/** The title label for the area */
	private JLabel areaTitleLabel;
	/** The value label of the area */
	private JLabel areaValueLabel;
	/** The title label for the length of the path */
	private JLabel lengthTitleLabel;
	/** The value label for the length of the path */
	private JLabel lengthValueLabel;

	/** The tool progress bar */
	private ToolProgressBar progressBar;

	/** The button to show the selection */
	private JButton showSelectionButton;
	/** The button to clear the selection */
	private JButton clearSelectionButton;
	/** The button to open the dialog with all parameters */
	private JButton allParametersButton;
	/** The button to open the dialog with all parameters with text */
	private JButton allParametersWithTextButton;

	/** The dialog with all parameters to edit */
	private DetectorAllParametersWindow allParametersWindow;

	/** The panel holding the parameters of the selected detector */
	private JPanel parameterPanel;

	/** The TrajectoryTrimComponent */
	private TrajectoryTrimComponent trajectoryTrimComponent;
	/** The panel with the trajectory trim components */
	private JPanel trajectoryTrimPanel;
	/** The side panel with the parameters */
	private JPanel parametersSidePanel;
	/** The panel for area delimitation */
	private JPanel areaDelimitationPanel;
	/** The panel for path */
	private JPanel pathPanel;
	/** The options panel */
	private JPanel optionsPanel;

	/** The selected detector */
	private AutomatedDetector selectedDetector;

	/** The TaskManager */
	private TaskManager taskManager;

	/** Flag indicating the panel is updating */
	private boolean updating;

	/**
	 * Constructor
	 * @param extension AutomatedFeatureExtractionExtension
	 */
    public ControlPanel(AutomatedFeatureExtractionExtension extension) {
        // Must be assigned first: getDesktop and getApplication, used on the very next lines, both
        // read through this field.
        this.extension = extension;

		// The field is set once here and reused by getTaskManager; registering as a task listener
		// makes the task manager route queued tasks to getLabel, processTask and removeTask, and
		// close removes the registration again.
		this.taskManager = getDesktop().getTaskManager();
		this.taskManager.addTaskListener(this);

		// Create the pulldown
		detectorComboBox = OrbitComponents.createComboBox();
		// Selection changes reach itemStateChanged; fillDetectorList raises the updating flag so
		// that replacing the combobox model does not trigger that handler.
		detectorComboBox.addItemListener(this);

        // The project panel receives this panel as its IManageProject, so its menu entries come
        // back as newMenuAction, deleteMenuAction, closeMenuAction, openProject and
        // openProjectWithDataSet.
        this.projectPanel = new ManageProjectPanel(getDesktop(),this,
				"ext_automated_feature_extraction", null, null, false, OrbitNaming.getTextSource());

		//Create the fence component
		this.fenceComponent = new FenceComponent(getApplication(),
        		AUTOMATED_FEATURE_EXTRACTION_DIALOG_TITLE,
        		true, true, false, false, false, true, false, true);
		// The fence dataset is kept out of the dataset list; each change of it comes back through
		// changedDataSet(FenceComponent, ...), which discards earlier outputs and stores the new
		// area in dataType.
		this.fenceComponent.setSuffixName("Automated Extraction");
		this.fenceComponent.setShowFenceDataSetInDataSetList(false);
		this.fenceComponent.addFenceListener(this);
		// Create the panel with the FenceComponent
		JPanel fencePanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER,0,0));
		fencePanel.add(fenceComponent.getComponent());
		// Create the area labels
		this.areaTitleLabel = ManageProjectUtils.getLabelArea();
		this.areaValueLabel = OrbitComponents.createLabel("");

		// Create the PathComponent
		this.pathComponent = new PathComponent(getApplication(),
        		AUTOMATED_FEATURE_EXTRACTION_DIALOG_TITLE, true,
				true, false, false, false, false, true, false, false, true,
				true);
		// Same setup as the fence component, plus zooming to the path dataset turned off here;
		// zoomToSelectedDataSet performs the zoom explicitly after a project opens.
		this.pathComponent.setTextToggleButtonsDrawOnMap();
		this.pathComponent.setSuffixName("Automated Extraction");
		this.pathComponent.setShowPathDataSetInDataSetList(false);
		this.pathComponent.setZoomToDataSet(false);
		// Two roles are registered: the path listener receives changedDataSet(PathComponent, ...),
		// and the trajectory listener receives checkTimestamp and selectTrajectory.
		this.pathComponent.addPathListener(this);
		this.pathComponent.setTrajectoryListener(this);
		// Create the panel with the PathComponent
		JPanel pathPanel0 = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER,0,0));
		pathPanel0.add(pathComponent.getComponent());
		// Create the path labels
		this.lengthTitleLabel = ManageProjectUtils.getLabelLength();
		this.lengthValueLabel = OrbitComponents.createLabel("");

		// Create the test controller
		this.testController = new TestController(getDesktop(), this);

		// Create the show area checkbox
		this.areaCheckBox = OrbitComponents.createCheckBox(
				Settings.getLanguage("automated_feature_extraction.checkbox.area",
                        "Show area"));
		// Both checkboxes only change what the overlays draw: actionPerformed re-renders the
		// views, and showArea or showPath are read by hasFences, hasPaths and hasBands.
		this.areaCheckBox.addActionListener(this);
		// Create the show path checkbox
		this.pathCheckBox = OrbitComponents.createCheckBox(
				Settings.getLanguage("automated_feature_extraction.checkbox.path",
                        "Show path"));
		this.pathCheckBox.addActionListener(this);

		// Analyze
        this.progressBar = new ToolProgressBar();
        // The title labels carry a trailing " : " so the value label placed beside them reads as
        // "Detected Objects : 12".
        this.detectedObjectsTitle = OrbitComponents.createLabel(
				Settings.getLanguage(
						"automated_feature_extraction.label.detected_objects",
                        "Detected Objects") + " : ");
		this.detectedObjectsValue = OrbitComponents.createLabel("");
		this.candidatesObjectsTitle = OrbitComponents.createLabel(
				Settings.getLanguage(
						"automated_feature_extraction.label.candidates_objects",
                        "Candidates Objects") + " : ");
		this.candidatesObjectsValue = OrbitComponents.createLabel("");

		// The buttons are created with this panel as listener; actionPerformed tells them apart by
		// comparing the event source with these fields by identity.
		this.showSelectionButton = ManageProjectUtils.getShowSelectionButton(this);
		this.clearSelectionButton = ManageProjectUtils.getClearSelectionButton(this);

		// Create the trajectory trim component
		this.trajectoryTrimComponent = new TrajectoryTrimComponent(0, this);
		JPanel detectorPanel = OrbitLookAndFeel.createSideBarPanel();
        detectorPanel.add(detectorComboBox, VerticalLayout.place(0,true));

		// Panel area
		JPanel areaLabelPanelTitle = OrbitComponents.createPanel(new HorizontalLayout());
		areaLabelPanelTitle.add(areaTitleLabel,HorizontalLayout.place(0));
		areaLabelPanelTitle.add(areaValueLabel,HorizontalLayout.place(0));
		JPanel areaInputPanel = OrbitLookAndFeel.createSideBarPanel();
		areaInputPanel.add(fencePanel,VerticalLayout.place(0, true, true));
		areaInputPanel.add(areaLabelPanelTitle, VerticalLayout.place(0,true, true));

		// Panel path
		JPanel pathLabelPanelTitle = OrbitComponents.createPanel(new HorizontalLayout());
		pathLabelPanelTitle.add(this.lengthTitleLabel,HorizontalLayout.place(0));
		pathLabelPanelTitle.add(this.lengthValueLabel,HorizontalLayout.place(0));

		// The trim panel starts with the layout for index 0, which is also what
		// updateTrimComponents uses when no detector is selected.
		trajectoryTrimPanel = TrajectoryTrimComponent.getPanelToUse();
    	trajectoryTrimComponent.addComponents(trajectoryTrimPanel, 0);

		JPanel pathInputPanel = OrbitLookAndFeel.createSideBarPanel();
		// The path block stacks the path component, the length label row and the trim controls,
		// with a gap of 5 before the trim panel.
		pathInputPanel.add(pathPanel0,VerticalLayout.place(0, true, true));
		pathInputPanel.add(pathLabelPanelTitle, VerticalLayout.place(0, true, true));
		pathInputPanel.add(trajectoryTrimPanel, VerticalLayout.place(5, true, true));

		// Create all the parameters button
		allParametersButton = OrbitComponents.createAllParameterButton(this);
		allParametersWithTextButton = OrbitComponents.createAllParameterButtonWithText(this);

		// Panel parameters
		parametersSidePanel = OrbitLookAndFeel.createSideBarPanel();
		// parameterPanel is the holder into which itemStateChanged puts the selected detector's
		// own parameter panel via PropertiesUtils.fillParameters.
		parameterPanel = OrbitComponents.createPanel(new BorderLayout());

		// Panel analyze
		TaskManager taskManager = getTaskManager();
        // The local variable shadows the field but holds the same object; the job panel receives
        // this panel as its IDelegateJobListener, so its controls end in delegateTo, startNow,
        // cancelNow and stopNow.
        JPanel analyzePanel = taskManager.getDelegateJobPanel(this, progressBar, true, null, true, true);

		// Panel detected object
		JPanel detectedObjectsLabelPanelTitle = OrbitComponents.createPanel(new HorizontalLayout());
		detectedObjectsLabelPanelTitle.add(detectedObjectsTitle, HorizontalLayout.place(0));
		detectedObjectsLabelPanelTitle.add(detectedObjectsValue, HorizontalLayout.place(0));
		JPanel candidatesObjectsLabelPanelTitle = OrbitComponents.createPanel(new HorizontalLayout());
		candidatesObjectsLabelPanelTitle.add(candidatesObjectsTitle, HorizontalLayout.place(0));
		candidatesObjectsLabelPanelTitle.add(candidatesObjectsValue, HorizontalLayout.place(0));
		// Result counts appear here; enabledComponents greys each row unless the project has the
		// matching results or candidates file.
		JPanel detectedObjectsSidePanel = OrbitLookAndFeel.createSideBarPanel();
		detectedObjectsSidePanel.add(detectedObjectsLabelPanelTitle, VerticalLayout.place(0, true));
		detectedObjectsSidePanel.add(candidatesObjectsLabelPanelTitle, VerticalLayout.place(2, true));

		// Panel view settings
		optionsPanel = OrbitComponents.createPanel(new VerticalLayout());
		JPanel buttons = OrbitComponents.createPanel(new HorizontalLayout());
		buttons.add(showSelectionButton, HorizontalLayout.place(0));
		buttons.add(clearSelectionButton, HorizontalLayout.place(5));
		JPanel SSButtons = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER,0,0));
		SSButtons.add(buttons);
		JPanel viewSettingsSidePanel = OrbitLookAndFeel.createSideBarPanel();
		viewSettingsSidePanel.setLayout(new VerticalLayout(0,0.5f));
		viewSettingsSidePanel.add(optionsPanel, VerticalLayout.place(0, true, true));
		viewSettingsSidePanel.add(SSButtons, VerticalLayout.place(5, true, true));

		// Create mainPanel
		mainPanel = OrbitComponents.createPanel(new VerticalLayout(0,0.5f));
		mainPanel.add(OrbitLookAndFeel.createSideBarTitledPanel(
				Settings.getLanguage("automated_feature_extraction.label.detectors",
                        "Detectors"),
                new JComponent[]{detectorPanel}), VerticalLayout.place(0,true));
		mainPanel.add(projectPanel.getComponent(),
                VerticalLayout.place(2,true));

		// Panel to choose the area or trajectory relying on the type of detector selected
		areaDelimitationPanel = ManageProjectUtils.getPanelAreaDelimitation(areaInputPanel);
		mainPanel.add(areaDelimitationPanel,
                VerticalLayout.place(2, true));
		pathPanel = ManageProjectUtils.getPanelPath(pathInputPanel);
		mainPanel.add(pathPanel,
				VerticalLayout.place(2, true));

		mainPanel.add(ManageProjectUtils.getPanelParameters(parametersSidePanel),
				VerticalLayout.place(2, true));
		mainPanel.add(testController.getComponent(),
				VerticalLayout.place(2,true));
		mainPanel.add(ManageProjectUtils.getPanelAnalyze(analyzePanel),
				VerticalLayout.place(2, true));
		mainPanel.add(ManageProjectUtils.getPanelResults(detectedObjectsSidePanel),
				VerticalLayout.place(2, true));
		mainPanel.add(ManageProjectUtils.getBlockPanelViewSettings(viewSettingsSidePanel),
				VerticalLayout.place(2, true));

		// Runs after the combobox and all panels exist and before refreshAll, so the model already
		// starts with the "- Choose -" entry and no detector is selected.
		fillDetectorList(extension.getProperties());

		// create the AnalyzeAutomatedDetection
        analyzeDetection = new AnalyzeAutomatedDetection(this);
        // create the overlays to draw the intermediate results
		new Mapcanvas2DOverlay(this);
		new Mapcanvas3DOverlay(this);
		new MapcanvasGLOverlay(this);
		new DrawIntermediateResults2DOverlay(this);
		new DrawIntermediateResults3DOverlay(this);
		new DrawIntermediateResultsGLOverlay(this);

        // At this point dataType and selectedDetector are both null, so refreshAll clears the
        // inputs, hides the area and path blocks and takes the no-detector branch of
        // enabledComponents.
        refreshAll();

		// Listen to parameter changes made elsewhere for the detectors
		DetectorParameterExtUpdater.addDetectorParameterListener(this);
    }

	/**
	 * Get the extension directory
	 *
	 * @return File
	 */
	public final File getExtensionDirectory() {
		// Delegates to the extension that created the panel.
		return extension.getExtensionDirectory();
	}

	/**
	 * Close the control panel
	 */
	public final void close() {
		// Removes the listeners added in the constructor and closes the test controller.
		taskManager.removeTaskListener(this);
		DetectorParameterExtUpdater.removeDetectorParameterListener(this);
		testController.close();
	}

	/**
	 * Fill the automated feature detector list
	 * of default detectors in the combobox
	 *
	 * @param props DataKey
	 */
	private void fillDetectorList(DataKey props) {
        try {
            // Set before the model is built; the finally block lowers it again even when building
            // the list throws.
            updating = true;
            // A new model is built and swapped in at the end, instead of editing the current one,
            // so the combobox changes only once.
            DefaultComboBoxModel<ItemHolder> model = new DefaultComboBoxModel<>();
            // - Choose -
            model.addElement(new ItemHolder(null, Settings.getLanguage(
            		"automated_feature_extraction.combobox.choose", "- Choose -")));

			// Find all the properties of the detectors
			DataKey[] detsProps = PropertiesUtils.getDetectorsProperties(props);
			if (detsProps != null){
	            // Get automated detectors
	            ArrayList<AutomatedDetector> automatedDetectors = AutomatedFeatureExtractionExtension.
	            		getAutomatedDetectors(getDesktop());
				Message.print("ControlPanel", "-- Number of automated detectors : " +
	                    automatedDetectors.size());
				for (int i = 0; i < automatedDetectors.size(); i++){
	                AutomatedDetector automatedDetector = automatedDetectors.get(i);
	                Message.print("ControlPanel", "Try to add '" + automatedDetector.getLabel() + "'");
					// A detector whose parameter lists cannot be built is logged and left out of
					// the combobox, so it can never be selected.
					boolean okAdded = automatedDetector.
							createParameterListFromDetector(); // Creates the parameter lists for this detector
					if (!okAdded){
						Message.printWarning("ControlPanel",
								"Can't added to the list of automated detectors");
						continue;
					}
					// Check the properties
					String featureType = automatedDetector.getFeatureType();
					// Properties are looked up per feature type; for example a detector of feature
					// type X gets the editable names listed under X in detsProps.
					DataKey dkProps = PropertiesUtils.getDetectorProperties(detsProps, featureType);
					// The three steps below must stay in this order: the edit modes and the
					// sorting work on the editable name list, and createPanels builds the panels
					// from the result.
					ArrayList<String> editableNameList = PropertiesUtils.getEditableParametersList(dkProps);
					// Set the edit modes
					automatedDetector.setEditModes(this, editableNameList);
					// Sort the editable name list before creating the panel
					automatedDetector.sortParameterList(editableNameList);
					// Create the panels
					automatedDetector.createPanels();

					// The ItemHolder pairs the detector with its display label;
					// getSelectedDetector and getAutomatedDetector read the detector back through
					// getObject.
					model.addElement(new ItemHolder(automatedDetector,
	                        automatedDetector.getLabel()));
				}
			}
			// Reached only when no exception was thrown; on failure the combobox keeps its
			// previous model and the error is logged.
			detectorComboBox.setModel(model);
        }catch(Exception e){
            Message.printError("ControlPanel", e, "Fill automated detectors.");
        }finally{
            updating = false;
        }
    }

	/**
	 * Returns the component of the ControlPanel
	 * @return JComponent
	 */
	public final JComponent getComponent(){
		return mainPanel;
	}

	//
	// Trajectory Trim
	//

	/**
	 * Get the trajectory trimming mode.
	 * @return int
	 * */
 	public final int getTrajectoryTrimMode(){
 		// Both trim values are read straight from the trim component, so they reflect the current
 		// slider settings, not a value stored in the project.
 		return trajectoryTrimComponent.getMode();
	}
	/**
	 * Get the type of the trajectory trimming.
	 * @return int
	 */
	public final int getTrajectoryTrimType(){
		return trajectoryTrimComponent.getType();
	}

	/**
	 * Get the application
	 * @return Application
	 */
	public final Application getApplication(){
		return extension.getApplication();
	}

	//
	// Containers
	//

	/**
	 * Get the orbit client
	 * @return I_OrbitClient
	 */
	public final I_OrbitClient getOrbitClient(){
		// The accessors below hold no state; each walks from the extension through the application
		// or desktop on every call.
		return getApplication().getOrbitClient();
	}

	/**
	 * Get the dataset list
	 * @return DataSetList
	 */
	public final DataSetList getDataSetList(){
		return getDesktop().getDataSetList();
	}

	/**
	 * Get the UIFDesktop
	 * @return UIFDesktop
	 */
	public final UIFDesktop getDesktop(){
		return extension.getDesktop();
	}

	/**
	 * Get the viewport 2D component
	 * @return I_ViewportComponent
	 */
	public final I_ViewportComponent getViewportComponent2D(){
		return getDesktop().getViewportComponent2D();
	}

	/**
	 * Get the 3D viewer component
	 * @return ViewerComponent
	 */
	public final ViewerComponent getViewerComponent3D(){
		return getDesktop().getViewerComponent3D();
	}

	/**
	 * Get the GL viewer component
	 * @return ViewerComponent
	 */
	public final ViewerComponent getViewerComponentGL(){
		return getDesktop().getViewerComponentGL();
	}

	/**
	 * Get the SliceViewManager
	 * @return SliceViewManager
	 */
	public final SliceViewManager getSliceViewManager(){
		return getDesktop().getSliceViewManager();
	}

	/**
	 * Get the ViewerGroup
	 * @return ViewerGroup
	 */
	public final ViewerGroup getViewerGroup(){
		// The viewer group is reached through the desktop's viewing manager rather than directly.
		return getDesktop().getViewingManager().getViewerGroup();
	}

	/**
	 * Get the flag if the panel is visible
	 * @return boolean
	 */
	public final boolean isThisPanelVisibleInSidebar() {
		return extension.isThisPanelVisibleInSidebar();
	}

	/**
	 * Get the TaskManager
	 * @return TaskManager
	 */
	public final TaskManager getTaskManager(){
		return taskManager;
	}

	//
	// DataType
	//

	/**
	 * Get the AutomatedFeatureExtractionDataType
	 * @return AutomatedFeatureExtractionDataType
	 */
	public final AutomatedFeatureExtractionDataType getDataType(){
		// Null while no project is open; most methods of this panel check for that before using
		// it.
		return dataType;
	}

	/**
	 * Create the AutomatedFeatureExtractionDataType
	 */
	private void createDataType(){
		// Closing first guarantees that at most one project is open; callers must still call
		// openProject on the new instance and close it again if that fails.
		closeDataType();
		this.dataType = new AutomatedFeatureExtractionDataType(this);
	}

	/**
	 * Close the AutomatedFeatureExtractionDataType
	 */
	private void closeDataType(){
		// With no project there is nothing to close and no render is triggered.
		if (dataType != null){
			dataType.closeProject();
			// A full render after closing removes the area, path and intermediate drawings of the
			// closed project from both views.
			renderViews(true);
			// Only a visible window is closed; a hidden one stays referenced until actionPerformed
			// discards it on the next parameters button click.
			if (allParametersWindow != null && allParametersWindow.isVisible()) {
				// Close window
				allParametersWindow.close();
				allParametersWindow = null;
			}
		}
		// Cleared in every case, so after this call hasProject returns false.
		dataType = null;
	}

	/**
	 * Close the AutomatedFeatureExtractionDataType and refresh the panel.
	 */
	private void closeProjectAndRefresh(){
		// Used when the user closes the project or when an empty point cloud dataset is selected;
		// refreshAll then resets every input to the no-project state.
		closeDataType();
		refreshAll();
	}

	//
	// Detectors
	//

	/**
	 * Get the selected Detector
	 * @return Detector
	 */
	private AutomatedDetector getSelectedDetector(){
		// The selected item is cast to ItemHolder; the "- Choose -" entry holds null, so selecting
		// it yields a null detector.
		Object item = detectorComboBox.getSelectedItem();
		ItemHolder itemHolder = (ItemHolder) item;
		AutomatedDetector automatedDetector = null;
		Object obj = itemHolder.getObject();
		if (obj != null){
			automatedDetector = (AutomatedDetector) obj;
		}
		return automatedDetector;
	}

	//
	// Panel
	//

	/**
	 * Render the 2D and 3D view
	 * @param fullRender boolean
	 */
	private void renderViews(boolean fullRender){
		// The 3D view is rendered the same way on every call; only the 2D viewport switches
		// between render(true) for a full render and the plain render().
		getViewerComponent3D().render(true);
		if (fullRender) {
			getViewportComponent2D().render(true);
		}
		else {
			getViewportComponent2D().render();
		}
	}

	/**
	 * Refresh all
	 */
	private void refreshAll(){
		// Update the components with the project file
		loadProjectIntoComponents();
		// Update the panels depending on the detector
		updatePanelVisibility();
		// Update the trajectory trim component
		updateTrimComponents();
		// Update the options depending on the view
		updateAreaOptions();
		// Update all the components
		enabledComponents();
		// Update the label
		updateAreaLabel();
		// The labels read area, length and counts from dataType after loadProjectIntoComponents
		// has stored the fence and path datasets into it, so they reflect the freshly loaded
		// project.
		updateLengthLabel();
		setDetectedObjectsLabel();
		setCandidatesObjectsLabel();
		// Update the text field with the project file name
		updateProjectNameField();
		// Update the project panel
		projectPanel.updateOpenListManager();
	}

	/**
	 * Update the panels depending on the selected feature type
	 */
	private void updatePanelVisibility(){
		// Three cases: no detector hides both blocks; traffic-sign and 2D-template detectors show
		// only the path block; any other feature type shows only the area block.
		if (this.selectedDetector == null){
			this.areaDelimitationPanel.setVisible(false);
			this.pathPanel.setVisible(false);
		}
		else {
			if(this.selectedDetector.isFeatureType(DetectorManager.FEATURETYPE_TRAFFIC_SIGN)) {
				// Show only path
				this.areaDelimitationPanel.setVisible(false);
				this.pathPanel.setVisible(true);
			}
			else if (selectedDetector.isFeatureType(DetectorManager.FEATURETYPE_TEMPLATE_2D)) {
				// Show only path
				this.areaDelimitationPanel.setVisible(false);
				this.pathPanel.setVisible(true);
			}
			else {
				// Show only area
				this.areaDelimitationPanel.setVisible(true);
				this.pathPanel.setVisible(false);
			}
		}
	}

	/**
	 * Update the trim components
	 */
	private void updateTrimComponents(){
		// Update the trim
		if (this.selectedDetector != null){
			// Only the 2D-template detector gets trim layout 1; traffic-sign and area detectors,
			// and the no-detector state, use layout 0.
			if (selectedDetector.isFeatureType(DetectorManager.FEATURETYPE_TEMPLATE_2D)) {
				trajectoryTrimComponent.addComponents(trajectoryTrimPanel, 1);
			}
			else {
				trajectoryTrimComponent.addComponents(trajectoryTrimPanel, 0);
			}
		}
		else{
			trajectoryTrimComponent.addComponents(trajectoryTrimPanel, 0);
		}
	}

	/**
	 * Update the area options depending on the selected feature type
	 */
	private void updateAreaOptions(){
		// The options panel is rebuilt from scratch: path-based detectors get the path checkbox,
		// other detectors the area checkbox, and with no detector it stays empty.
		this.optionsPanel.removeAll();
		if (this.selectedDetector != null){
			if(this.selectedDetector.isFeatureType(DetectorManager.FEATURETYPE_TRAFFIC_SIGN)) {
				this.optionsPanel.add(pathCheckBox,VerticalLayout.place(0,true, true));
			}
			else if (this.selectedDetector.isFeatureType(DetectorManager.FEATURETYPE_TEMPLATE_2D)) {
				this.optionsPanel.add(pathCheckBox,VerticalLayout.place(0,true, true));
			}
			else {
				this.optionsPanel.add(areaCheckBox,VerticalLayout.place(0,true, true));
			}
		}
		// Needed because children are swapped after the panel is already displayed; without them
		// the old checkbox could stay on screen.
		this.optionsPanel.revalidate();
		this.optionsPanel.repaint();
	}

	/**
	 * Get the automated detector with the feature type
	 * @param featureType String
	 * @return AutomatedDetector or null
	 */
	public final AutomatedDetector getAutomatedDetector(String featureType){
		// The cast relies on fillDetectorList having installed a DefaultComboBoxModel; the first
		// detector whose feature type matches is returned, and the "- Choose -" entry is skipped
		// by its null object.
		DefaultComboBoxModel<ItemHolder> model = (DefaultComboBoxModel<ItemHolder>)detectorComboBox.getModel();
		for (int i = 0; i < model.getSize(); i++){
			ItemHolder holder = model.getElementAt(i);
			if (holder.getObject() != null){
				AutomatedDetector automatedDetector = (AutomatedDetector) holder.getObject();
				if (automatedDetector.isFeatureType(featureType)){
					return automatedDetector;
				}
			}
		}
		return null;
	}

	/**
	 * Test if is busy
	 * @return boolean
	 */
	private boolean isBusy() {
		// Processing or analyzing
		if (!getTaskManager().isProcessing(this) && !this.analyzeDetection.busy()) {
			// Busy means either the task manager reports a running process for this panel or
			// analyzeDetection is busy; both must be idle for false.
			return false;
		}
		return true;
	}
	/**
	 * Load the data type into the components
	 */
	private void loadProjectIntoComponents(){
		// While busy the components are left untouched, so an analysis in progress keeps the
		// fence, path and parameter state it started with.
		if (isBusy()) {
			return;
		}
		if (dataType == null){
			// With no project every input is cleared, and both show checkboxes are reselected so
			// the next opened project starts with its area and path drawn.
			this.fenceComponent.setFenceDirectory(null, null);
			fenceComponent.setPointCloudFile(null);
			this.areaValueLabel.setText("");
			this.pathComponent.setPathDirectory(null);
			pathComponent.setPointCloudFile(null);
			this.lengthValueLabel.setText("");
			ManageProjectUtils.clearProgressMonitor(progressBar);
			areaCheckBox.setSelected(true);
			pathCheckBox.setSelected(true);
			detectedObjectsValue.setText("");
			candidatesObjectsValue.setText("");
			this.trajectoryTrimComponent.setComponents();
			return;
		}
		// The directory is set before the dataset is read back: the component loads its dataset
		// from the project's area directory, and that dataset is then stored in dataType.
		this.fenceComponent.setFenceDirectory(dataType.getAreaDirectory(), null);
		this.fenceComponent.setPointCloudFile(dataType.getPointCloudFile());
		this.dataType.setArea(fenceComponent.getFenceDataSet());
		// Same two-step pattern for the trajectory: point the path component at the project's
		// trajectory directory, then hand the loaded path dataset to dataType.
		this.pathComponent.setPathDirectory(this.dataType.getTrajectDirectory());
		this.pathComponent.setPointCloudFile(this.dataType.getPointCloudFile());
		this.dataType.setTraject(pathComponent.getPathDataSet());
		ManageProjectUtils.clearProgressMonitor(progressBar);
		// Loads the detector's parameter values and components from the project's parameters file;
		// this relies on selectedDetector being set whenever a project is open.
		selectedDetector.setParametersAndComponentsWithFile(dataType.getParametersFile());
		this.trajectoryTrimComponent.setComponents();
	}

	/*
	 * ITestController
	 */

	/**
	 * Update the test components
	 */
	public final void setTestComponents(){
		testController.setComponents();
	}

	/**
	 * Update the enabled options
	 */
	public final void enabledComponents(){
		// Four states are handled in order: busy, no detector, detector but no project, and
		// project open; each early state returns before the later ones run.
		if (isBusy()) {
			this.detectorComboBox.setEnabled(false);
			this.projectPanel.enabledMenuItems(true);
			this.selectedDetector.disabledComponents();
			this.fenceComponent.enabledComponents(false);
			this.pathComponent.enabledComponents(false);
			// While busy, the task manager's job components stay enabled only when the task
			// manager itself is processing for this panel, not when only analyzeDetection is busy.
			if (getTaskManager().isProcessing(this)) {
				getTaskManager().enabledComponents(this, true);
			}
			else {
				getTaskManager().enabledComponents(this, false);
			}
			this.areaCheckBox.setEnabled(false);
			this.pathCheckBox.setEnabled(false);
			this.areaTitleLabel.setEnabled(false);
			this.areaValueLabel.setEnabled(false);
			this.lengthTitleLabel.setEnabled(false);
			this.lengthValueLabel.setEnabled(false);
			this.detectedObjectsTitle.setEnabled(false);
			this.detectedObjectsValue.setEnabled(false);
			this.candidatesObjectsTitle.setEnabled(false);
			this.candidatesObjectsValue.setEnabled(false);

			this.showSelectionButton.setEnabled(false);
			this.clearSelectionButton.setEnabled(false);
			this.allParametersButton.setEnabled(false);
			this.allParametersWithTextButton.setEnabled(false);
			this.trajectoryTrimComponent.enabledComponents(false);
			this.testController.enabledComponents(true);

			// An open all-parameters window is locked as well, so parameters cannot change during
			// a run.
			if (allParametersWindow != null) {
				// Disable window
				allParametersWindow.disabledParameterComponentsInThisWindow();
			}
			return;
		}
		this.detectorComboBox.setEnabled(true);
		// With no detector only the combobox and the project menu items stay usable; everything
		// tied to a project is disabled.
		if (this.selectedDetector == null){
			this.projectPanel.enabledMenuItems(true);
			this.fenceComponent.enabledComponents(false);
			this.pathComponent.enabledComponents(false);
			getTaskManager().enabledComponents(this, false);
			this.areaCheckBox.setEnabled(false);
			this.pathCheckBox.setEnabled(false);
			this.areaTitleLabel.setEnabled(false);
			this.areaValueLabel.setEnabled(false);
			this.lengthTitleLabel.setEnabled(false);
			this.lengthValueLabel.setEnabled(false);
			this.detectedObjectsTitle.setEnabled(false);
			this.detectedObjectsValue.setEnabled(false);
			this.candidatesObjectsTitle.setEnabled(false);
			this.candidatesObjectsValue.setEnabled(false);

			this.showSelectionButton.setEnabled(false);
			this.clearSelectionButton.setEnabled(false);
			this.allParametersButton.setEnabled(false);
			this.allParametersWithTextButton.setEnabled(false);
			this.trajectoryTrimComponent.enabledComponents(false);
			this.testController.enabledComponents(true);
			return;
		}
		// From here on a detector is selected, and the project menu items are passed false.
		this.projectPanel.enabledMenuItems(false);
		// Detector but no project: parameters and inputs stay disabled until a project is created
		// or opened.
		if (dataType == null){
			this.selectedDetector.disabledComponents();
			this.allParametersButton.setEnabled(false);
			this.allParametersWithTextButton.setEnabled(false);
			this.fenceComponent.enabledComponents(false);
			this.pathComponent.enabledComponents(false);
			getTaskManager().enabledComponents(this, false);
			this.areaCheckBox.setEnabled(false);
			this.pathCheckBox.setEnabled(false);
			this.areaTitleLabel.setEnabled(false);
			this.areaValueLabel.setEnabled(false);
			this.lengthTitleLabel.setEnabled(false);
			this.lengthValueLabel.setEnabled(false);
			this.detectedObjectsTitle.setEnabled(false);
			this.detectedObjectsValue.setEnabled(false);
			this.candidatesObjectsTitle.setEnabled(false);
			this.candidatesObjectsValue.setEnabled(false);
			this.showSelectionButton.setEnabled(false);
			this.clearSelectionButton.setEnabled(false);
			this.trajectoryTrimComponent.enabledComponents(false);
			this.testController.enabledComponents(true);
			return;
		}
		// Parameters
		this.selectedDetector.enabledComponents();
		this.allParametersButton.setEnabled(true);
		this.allParametersWithTextButton.setEnabled(true);

		this.fenceComponent.enabledComponents(true);
		this.pathComponent.enabledComponents(true);

		boolean isTrafficSign = selectedDetector.
				isFeatureType(DetectorManager.FEATURETYPE_TRAFFIC_SIGN);
		boolean isTwoD = selectedDetector.
				isFeatureType(DetectorManager.FEATURETYPE_TEMPLATE_2D);
		// The run controls depend on the detector: path-based detectors need a trajectory first,
		// area detectors can run at once; for example a traffic-sign project without a trajectory
		// keeps the start control disabled.
		if(isTrafficSign) {
			getTaskManager().enabledComponents(this, dataType.hasTraject());
		}
		else if (isTwoD) {
			getTaskManager().enabledComponents(this, dataType.hasTraject());
		}
		else {
			getTaskManager().enabledComponents(this, true);
		}

		// The show checkbox matching the detector is enabled once its input exists; the other one
		// stays disabled.
		if(isTrafficSign) {
			// Show path
			this.areaCheckBox.setEnabled(false);
			this.pathCheckBox.setEnabled(dataType.hasTraject());
		}
		else if (isTwoD) {
			// Show path
			this.areaCheckBox.setEnabled(false);
			this.pathCheckBox.setEnabled(dataType.hasTraject());
		}
		else {
			// Show area
			this.areaCheckBox.setEnabled(dataType.hasArea());
			this.pathCheckBox.setEnabled(false);
		}

		this.areaTitleLabel.setEnabled(true);
		this.areaValueLabel.setEnabled(true);
		this.lengthTitleLabel.setEnabled(true);
		this.lengthValueLabel.setEnabled(true);

		this.trajectoryTrimComponent.enabledComponents(true);

		// Showing or clearing the selection is possible only when the project has an OPS file.
		this.showSelectionButton.setEnabled(dataType.hasOPSFile());
		this.clearSelectionButton.setEnabled(dataType.hasOPSFile());

		// Each result row lights up only when its file exists, so an unanalysed project shows both
		// rows greyed.
		if (dataType.hasResultsFile()){
			this.detectedObjectsTitle.setEnabled(true);
			this.detectedObjectsValue.setEnabled(true);
		}
		else{
			this.detectedObjectsTitle.setEnabled(false);
			this.detectedObjectsValue.setEnabled(false);
		}
		if (dataType.hasCandidatesFile()){
			this.candidatesObjectsTitle.setEnabled(true);
			this.candidatesObjectsValue.setEnabled(true);
		}
		else{
			this.candidatesObjectsTitle.setEnabled(false);
			this.candidatesObjectsValue.setEnabled(false);
		}

		// The test controller receives false when a project is open and true in the three earlier
		// states.
		this.testController.enabledComponents(false);

		// Re-enables the components of an open all-parameters window, passing null for both
		// arguments.
		if (allParametersWindow != null) {
			// Enabled window
			allParametersWindow.enabledParameterComponentsInThisWindow(null,null);
		}
	}

	/*
	 * Show selection
	 */

	/**
	 * Clear the Point Cloud Selection Panel
	 */
	public final void clearPointCloudSelectionPanel(){
		try {
			Message.print("ControlPanel", "Clear the Point Cloud selection panel");
			// The same application action with an empty argument array is used here, while the
			// show-selection branch of actionPerformed passes the dataset, file path and settings.
			extension.getApplication().doAction("changePointCloudSelectionPanel", new Object[0]);
		}
		catch(Exception e){
			Message.printError("ControlPanel", e, "Error while clear point cloud selection panel");
		}
	}

	//
	// Project
	//

	/**
	 * Update the projectPanel with the name of the project file
	 */
	private void updateProjectNameField() {
	    // A null name clears the project name field when no project is open.
	    if (dataType == null) {
	        projectPanel.setTextFieldNameProject(null);
	        return;
        }
        projectPanel.setTextFieldNameProject(dataType.getNameProject());
    }

    /**
     * Update the area label
     */
    private void updateAreaLabel() {
    	if (dataType == null) {
    		areaValueLabel.setText("");
    		return;
		}
		// The area text comes from dataType, which loadProjectIntoComponents and the fence
		// listener keep in step with the fence dataset.
		areaValueLabel.setText(dataType.getArea());
	}

	/**
	 * Update the length label
	 */
	private void updateLengthLabel() {
		if (dataType == null) {
			lengthValueLabel.setText("");
			return;
		}
		lengthValueLabel.setText(dataType.getTraject());
	}

	/**
	 * Update the detected objects label
	 */
	public final void setDetectedObjectsLabel() {
		if (dataType == null) {
			detectedObjectsValue.setText("");
			return;
		}
		// Counts are read from dataType as text; they are refreshed after analysis through this
		// public method and after input changes through the listeners.
		detectedObjectsValue.setText(dataType.getDetectedObjects());
	}

	/**
	 * Update the candidates objects label
	 */
	public final void setCandidatesObjectsLabel() {
    	if (dataType == null) {
    		candidatesObjectsValue.setText("");
    		return;
		}
		candidatesObjectsValue.setText(dataType.getCandidatesObjects());
	}

	//
	// Zoom to
	//

	/**
	 * Zoom to area or path dataset.
	 * @param resetInitialView boolean
	 */
	private void zoomToSelectedDataSet(boolean resetInitialView){
		try {
			// With no detector there is nothing to zoom to; the feature type decides whether the
			// path or the fence dataset is used, mirroring updatePanelVisibility.
			if (this.selectedDetector == null){
				return;
			}
			if (selectedDetector.isFeatureType(DetectorManager.FEATURETYPE_TRAFFIC_SIGN)) {
				I_DataSet dataSet = pathComponent.getPathDataSet();
				if (dataSet != null){
					pathComponent.zoomToDataSet(dataSet, true);
				}
			}
			else if (selectedDetector.isFeatureType(DetectorManager.FEATURETYPE_TEMPLATE_2D)) {
				I_DataSet dataSet = pathComponent.getPathDataSet();
				if (dataSet != null){
					pathComponent.zoomToDataSet(dataSet, true);
				}
			}
			else {
				I_DataSet dataSet = fenceComponent.getFenceDataSet();
				if (dataSet != null){
					fenceComponent.zoomToDataSet(dataSet, true);
				}
			}
		}
		catch(Exception e){
			// Zoom failures are logged and do not stop the project from opening.
			Message.printError("ControlPanel", e, "Error while zoom to dataset");
		}
	}

	//
	// Flags
	//

	/**
	 * Flag indicating if the area must be visible
	 * @return boolean
	 */
	public final boolean showArea(){
		// Read by hasFences on every overlay draw, so toggling the checkbox takes effect on the
		// next render.
		return areaCheckBox.isSelected();
	}

	/**
	 * Flag indicating if the path must be visible
	 * @return boolean
	 */
	public final boolean showPath(){
		return pathCheckBox.isSelected();
	}

	/*
	 * ActionListener
	 */

	@Override
	public final void actionPerformed(ActionEvent e) {
		// Events raised while the combobox model is being replaced are ignored.
		if (updating) {
			return;
		}
		if(e.getSource() == areaCheckBox){
			// Only redraws: hasFences reads the checkbox state during rendering, and
			// renderViews(false) keeps the 2D render light.
			renderViews(false); // Repaint the 2D and 3D
		}
		else if(e.getSource() == pathCheckBox){
			if (dataType != null) {
				// The trajectory bands are checked before the redraw so hasBands finds them when
				// the path is shown again.
				this.dataType.checkCalculateTrajectoryBands();
			}
			renderViews(false); // Repaint the 2D and 3D
		}
		else if (e.getSource() == showSelectionButton) {
			try {
				if (dataType != null) {
					// Show the 'OPS' file of the point cloud data set in the selection panel
					File opsFile = dataType.getOPSFile();
					if (opsFile != null) {
						I_DataSet pointCloudDataSet = dataType.getPointCloudDataSet();
						String pointCloudFile = opsFile.getPath();
						ViewingPointCloudSelectionSettings settings = new ViewingPointCloudSelectionSettings(true);
						settings.setDefaultViewSettings();
						extension.getApplication().doAction("changePointCloudSelectionPanel",
								new Object[]{pointCloudDataSet, pointCloudFile, settings});
					}
				}
			} catch (Exception e1) {
				Message.printError("ControlPanel", e1, "Error while change point cloud selection panel");
			}
			// Called after both the show and clear branches so the button states reflect the new
			// selection panel.
			enabledComponents();
		}
		else if (e.getSource() == clearSelectionButton) {
			clearPointCloudSelectionPanel();
			enabledComponents();
		}
		else if(e.getSource() == allParametersButton ||
				e.getSource() == allParametersWithTextButton){
			// The buttons toggle the window: a click while it is visible closes it and stops; a
			// hidden one is dropped and a new one is created below.
			if (allParametersWindow != null) {
				if (allParametersWindow.isVisible()) {
					// Close window
					allParametersWindow.close();
					allParametersWindow = null;
					return;
				}
				else {
					allParametersWindow = null;
				}
			}
			if (dataType == null){
				return;
			}
			File parFile = dataType.getParametersFile();
			// The window is created only when the project's parameters file exists; otherwise the
			// click has no effect beyond discarding the old reference.
			if (parFile.exists()){
				FeatureDetector featureDetector = dataType.getDetector().getFeatureDetector();
				ArrayList<String>allParameters = dataType.getDetector().getAllParameters();
				// The window edits the same parameters file and side panel as this panel, and
				// change and detectorParameterExtChanged keep the two in step.
				allParametersWindow = new DetectorAllParametersWindow(
						getDesktop().getPreferenceManager(),
						parFile,getApplication().getFrame(),
						featureDetector,"automated",allParameters,
						parametersSidePanel, null);
			}
		}
	}

	/*
	 * ItemListener
	 */

	@Override
	public final void itemStateChanged(ItemEvent e) {
		// Guard for the model swap in fillDetectorList; setModel can fire selection events.
		if (updating) {
			return;
		}
		if(detectorComboBox == e.getSource()){
			// Swing fires a DESELECTED and a SELECTED event for one change; both run this branch,
			// and the second pass reads the same selection and repeats the same updates.
			this.projectPanel.deselectDataSetInComboBox(); // deselect the dataset in the combobox

			// Changing the detector leaves dataType as it is; only the panels, options and
			// parameter panel are switched.
			this.selectedDetector = getSelectedDetector();

			// Update
			updatePanelVisibility();
			updateTrimComponents();

			// Update the options and view depending on the detector
			updateAreaOptions();

			// Set the one parameter panel
			JPanel aPanel = null;
			if (this.selectedDetector != null){
				aPanel = this.selectedDetector.getParameterPanel();
			}

			// Fill the parameters in the side panel
			PropertiesUtils.fillParameters(parametersSidePanel, parameterPanel, aPanel,
					allParametersButton, allParametersWithTextButton);
			enabledComponents();
		}
	}

	/*
	 * IManageProject
	 */

	/**
	 * Add the Recent Files menu
	 * @param recentFileName String
	 */
	private void addRecentProject(String recentFileName) {
		// Every successful open or create adds the project here; deleteMenuAction removes it.
		projectPanel.addProjectToRecentManager(recentFileName);
	}

	/**
	 * Set the PointCloudDataSet
	 * @param pointCloudDataSet I_DataSet
	 */
	public final void setPointCloudDataSet(I_DataSet pointCloudDataSet){
		try {
			// Dataset changes during a run are ignored entirely.
			if (isBusy()) {
				return;
			}
			// Selecting no dataset closes the open project.
			if (pointCloudDataSet == null){
				closeProjectAndRefresh();
				return;
			}
			// Nothing to do if the dataset is already the point cloud dataset of the project
			String pcdsName;
			// Datasets are compared by name; for example reselecting the dataset the project was
			// opened on returns without reopening, while a different name reopens.
			boolean equalTo = false;
			if (dataType != null){
				pcdsName = this.dataType.getPointCloudDataSetName();
				if (pcdsName != null){
					equalTo = pcdsName.equals(pointCloudDataSet.getDataSetName());
				}
			}
			if (equalTo) {
				return;
			}
			// Create
			createDataType();
			// Open
			boolean ok = dataType.openProject(this.selectedDetector, pointCloudDataSet, true);
			// On failure the half-opened project is closed and the panel reset, so no partly
			// loaded project stays in dataType.
			if (!ok){
				closeDataType();
				refreshAll();
				return;
			}
			// Recent files
			addRecentProject(dataType.getRecentFileName());
			// Refresh
			refreshAll();
			// Zoom to selected area or trajectory
			zoomToSelectedDataSet(true);
		}
		catch(Exception e){
			Message.printError("ControlPanel", e, "Error while set point cloud dataset");
		}
	}
	/**
	 * Open the data type from the oae file
	 * @param oaeFile File
	 */
	public final void openDataType(File oaeFile){
		// A missing or absent project file shows an error dialog and leaves the current project
		// open.
		if (oaeFile == null || !oaeFile.exists()){
			// Show error no oae file selected
			ManageProjectUtils.showErrorNoProjectFile(AUTOMATED_FEATURE_EXTRACTION_DIALOG_TITLE);
			return;
		}
		Message.print("ControlPanel",
				"Open automated extraction datatype with oae-file '" + oaeFile.getPath() + "'");
		// Get the selected detector
		AutomatedDetector detector = getSelectedDetector();
		// A detector must already be selected; the project file's feature type is checked against
		// it instead of switching detectors.
		if (detector == null) {
			Message.printError("ControlPanel", "No automated detector selected!");
			return;
		}
		// Get the feature type
		// Show a dialog if the detector doesn't agree with the selected detector
		String featureType = AutomatedFeatureExtractionDataType.getFeatureType(oaeFile);
		// On mismatch the user is told which detector the project needs, and the current project
		// stays open.
		if (!detector.isFeatureType(featureType)) {
			// Show warning message and do not switch to another detector
			try {
				String detectorName = DetectorManager.findDetectorName(featureType);
				String message1 = Settings.getLanguage("automated_feature_extraction.dialog.feature_type" +
								".message",
						"First, select the correct detector in the dropdown list!");
				String message2 = Settings.getLanguage("automated_feature_extraction.dialog.feature_type" +
						".message1","The detector is") + " '" + detectorName + "'";
				MessageDialog.showWarningDialog(null,message1 + "\n" + message2,
						Settings.getLanguage("automated_feature_extraction.dialog.feature_type.title",
								"Feature type"));
			} catch (Exception e) {
				Message.printError("ControlPanel", e, "Error while show detector warning.");
			}
			return;
		}
		createDataType();
		// The source file is derived from the project file and the detector's directory name, then
		// used both to open the project and to select its dataset in the list.
		String sourceFile = AutomatedFeatureExtractionDataType.getSourceFile(
				oaeFile,detector.getDirectoryName());
		boolean ok = dataType.openProject(oaeFile, featureType, sourceFile);
		if (!ok){
			closeDataType();
			refreshAll();
			return;
		}
		// Select the area or path in the dataset list
		ManageProjectUtils.selectDataSetInDatasetList(getDesktop().getDataSetList(), sourceFile);
		// Recent projects
		addRecentProject(dataType.getRecentFileName());
		// Refresh
		refreshAll();
		// Zoom to selected area
		zoomToSelectedDataSet(true);
	}

	/**
	 * Finished analyzing
	 */
	public final void finishedAnalyzing() {
		// Each of the four outcome methods sets its own progress bar state, then tells the task
		// manager this panel's process has ended.
		ManageProjectUtils.finishedAnalyzing(progressBar);
		getTaskManager().cancelProcess(this);
	}

	/**
	 * Failed during analyzing
	 */
	public final void failedAnalyzing() {
		ManageProjectUtils.failedAnalyzing(progressBar);
		getTaskManager().cancelProcess(this);
	}

	/**
	 * Cancelled the analyzing
	 */
	public final void cancelledAnalyzing() {
		ManageProjectUtils.cancelledAnalyzing(progressBar);
		getTaskManager().cancelProcess(this);
	}

	/**
	 * Stopped analyzing
	 */
	public final void stoppedAnalyzing() {
		ManageProjectUtils.stoppedAnalyzing(progressBar);
		getTaskManager().cancelProcess(this);
	}

	/**
	 * Close the dataset
	 * @param file File
	 */
	public final void closeDataSet(File file) {
		try {
			// A missing file or a dataset not open in the client is skipped; a null file throws
			// inside the try and is only logged.
			if (file.exists()) {
				I_DataSet dataSet = getOrbitClient().findDataSet(file.getPath());
				if (dataSet != null) {
					getOrbitClient().closeDataSet(file.getPath());
				}
			}
		}
		catch(Exception e){
			Message.printError("ControlPanel", e, "Error while close dataset.");
		}
	}

	/**
	 * Open the dataset
	 * @param file File
	 * @param selectInDataSetList boolean
	 */
	public final void openDataSet(File file, boolean selectInDataSetList) {
		try {
			if (file.exists()) {
				// The dataset is opened whether or not it is selected; with the flag set and the
				// item found, it is selected, made visible and the list redrawn.
				I_DataSet dataSet = getOrbitClient().openDataSet(file.getPath());
				// Select the results
				if (selectInDataSetList && dataSet != null) {
					DataSetList dataSetList = getDesktop().getDataSetList();
					DataSetItem dataSetItem = dataSetList.find(dataSet);
					if (dataSetItem != null) {
						Message.print("ControlPanel", "Set dataset item : " + dataSetItem.getDataSetName());
						dataSetList.setSelected(dataSetItem);
						dataSetItem.setVisible(true);
						dataSetList.refreshDisplay();
					}
				}
			}
		}
		catch(Exception e){
			Message.printError("ControlPanel", e, "Error while open dataset.");
		}
	}

	/*
	 * DrawIntermediateResultsContext
	 */

	/**
	 * Flag indicating if the intermediate result overlay can
	 * be rendered.
	 *
	 * @return boolean
	 */
	@Override
	public final boolean canRenderIntermediateResults() {
		// Intermediate results can be drawn only while a project is open.
		if (this.dataType != null) {
			return true;
		}
		return false;
	}

	/**
	 * Draw the intermediate results in the viewToDrawOn.
	 *
	 * @param viewToDrawOn Graphics2D
	 * @param viewDef ViewDefinition
	 */
	@Override
	public final void drawIntermediateResults(Graphics2D viewToDrawOn,
                                              ViewDefinition viewDef) {
		// Outside a run there are no intermediate results, so nothing is drawn.
		if (!isBusy()){
			return;
		}
		analyzeDetection.drawIntermediateResults(viewToDrawOn, viewDef);
	}

	/*
	 * IManageProject
	 */

	@Override
	public final File getProjectFile() {
		if (dataType == null) {
			return null;
		}
		// Null when no project is open; otherwise the project's oae file.
		return dataType.getOAEFile();
	}

	@Override
	public final File checkProjectFile(String fileName) {
		// Maps a file name to its oae file through the data type's static helper, without needing
		// an open project.
		File oae = AutomatedFeatureExtractionDataType.getPathOaeFile(fileName);
		return oae;
	}

	@Override
	public final ArrayList<OpenProject> getProjectFiles(String hashCode) {
		// Without a detector no project files are listed; the list is filtered by the selected
		// detector's directory name.
		if (this.selectedDetector == null) {
			return new ArrayList<>();
		}
		return AutomatedFeatureExtractionDataType.getOaeFiles(hashCode, selectedDetector.getDirectoryName());
	}

	@Override
	public final boolean hasProject() {
		if (dataType == null) {
			return false;
		}
		return true;
	}

	@Override
	public final boolean isProjectFileOpen(File oaeFile) {
		if (dataType != null) {
			// Compares the given file with the open project's oae file; false when no project is
			// open.
			return this.dataType.sameOaeFile(oaeFile);
		}
		return false;
	}

	@Override
	public final void newMenuAction() {
		try {
			// With no project the new project is built on the dataset selected in the project
			// panel; nothing happens when none is selected.
			if (dataType == null) {
				// Get the selected dataset
				I_DataSet selectedDataSet = this.projectPanel.getSelectedDataSet();
				if (selectedDataSet == null) {
					return;
				}
				// Create
				createDataType();
				// Open
				boolean ok = dataType.openProject(this.selectedDetector, selectedDataSet, false);
				if (!ok){
					closeDataType();
				}
				else {
					// Recent projects
					addRecentProject(dataType.getRecentFileName());
				}
				// Refresh
				refreshAll();
				return;
			}
			// Get the dataset
			I_DataSet dataSet = this.dataType.getPointCloudDataSet();
			if (dataSet == null) {
				return;
			}
			createDataType();
			boolean ok = dataType.openProject(this.selectedDetector, dataSet, false);
			if (!ok){
				closeDataType();
			}
			else {
				// Recent projects
				addRecentProject(dataType.getRecentFileName());
			}
			// Refresh
			refreshAll();
		}
		catch (Exception e) {
			Message.printError("ControlPanel", e, "Error while create new project");
		}
	}

	@Override
	public final void deleteMenuAction() {
		try {
			if (dataType == null) {
				return;
			}
			// Show question message dialog
			boolean ok = ManageProjectUtils.showQuestionDeleteProject(this.mainPanel, AUTOMATED_FEATURE_EXTRACTION_DIALOG_TITLE);
			if (ok) {
				// Delete project directory
				File directory = dataType.getProjectDirectory();
				String recentFileName = dataType.getRecentFileName();
				projectPanel.removeProjectFromRecentManager(recentFileName);
				closeDataType();
				DetectionUtils.deleteProjectDirectory(directory);
				refreshAll();
			}
		} catch (Exception e) {
			Message.printError("ControlPanel", e, "Error while delete project");
		}
	}

	@Override
	public final void closeMenuAction() {
		try {
			closeProjectAndRefresh();
		}
		catch(Exception e){
			Message.printError("ControlPanel", e, "Error while close project");
		}
	}

	@Override
	public final void openProject(File oae) {
		openDataType(oae);
	}

	@Override
	public final void openProjectWithDataSet(I_DataSet selectedDataSet) {
		setPointCloudDataSet(selectedDataSet);
	}

	@Override
	public final String getSelectedDataSetName() {
		if (dataType == null) {
			return null;
		}
		// Null when no project is open.
		return this.dataType.getPointCloudDataSetName();
	}

	@Override
	public final String getLabelProject() {
		if (dataType == null) {
			return null;
		}
		// Project label reading and writing go through the project file; with no project the label
		// is null and writes are dropped.
		return ManageProjectUtils.getLabelProject(dataType.getProjectFile());
	}

	@Override
	public final void writeLabelProject(String label) {
		if (dataType == null) {
			return;
		}
		ManageProjectUtils.writeLabelProject(dataType.getProjectFile(), label, "Orbit Automated Extraction");
	}

	@Override
	public final ArrayList<String> getBlackListDataSets() {
		return null;
	}

	/*
	 * ITaskListener
	 */

	public final String getLabel(ProcessTask processTask){
		try {
			// Only tasks of type "AutomatedExtraction", the type saved in delegateTo, are
			// labelled; others return null.
			String type = processTask.getTaskType();
			if (!type.equals("AutomatedExtraction")){
				return null;
			}
			ImportTask importTask = processTask.getImportTask();
            if (importTask == null) {
                return null;
            }
            // Location
            String locationFile = importTask.getLocation();
            // The checks run in order: empty location gives MESSAGE_1, a missing project file
            // MESSAGE_2, a project without results file MESSAGE_3, and otherwise MESSAGE_4.
            if (locationFile == null || locationFile.trim().length() == 0){
            	return TaskSeriesManager.MESSAGE_1;
            }
            File projectFile = new File(locationFile);
            if (!projectFile.exists()){
            	return TaskSeriesManager.MESSAGE_2;
            }
			File file = AutomatedFeatureExtractionDataType.getResultsFileWithProjectFile(projectFile);
			if (!file.exists()){
				return TaskSeriesManager.MESSAGE_3;
			}
			return TaskSeriesManager.MESSAGE_4;
		}
		catch(Exception e){
			Message.printError("ControlPanel", e, "Error while get label 'AutomatedExtraction'");
		}
		return null;
	}

	@Override
	public final void processTask(ProcessTask processTask) {
		// Get task type
		String type = processTask.getTaskType();
		// Same type filter as getLabel, so tasks of other extensions are left to their own
		// listeners.
		if (!type.equals("AutomatedExtraction")){
			return;
		}
		Message.print("ControlPanel", "Process Task : " + type);
        ImportTask importTask = processTask.getImportTask();
        if (importTask == null) {
            return;
        }
		I_OrbitClient client = null;
		try {
			// Get file
			File file = importTask.getLocationFile();
			// Open project
			AutomatedFeatureExtractionDataType dataType = new AutomatedFeatureExtractionDataType(this);
			client = OrbitClientFactory.create();
			client.open();
			// Open the project from the 'oae' file
			boolean opened = dataType.openProjectFromTaskManager(client, file);
			if (opened) {
				// Get the parameters
				File parFile = dataType.getParametersFile();
				// Parameters are read from the saved parameters file, so the task runs with the
				// values last written to disk.
				TreeMap<String, Object> params = PropertiesUtils.getSavedParameters(parFile.getPath());
				// Start analyzing dataType
				boolean ok = AnalyzeAutomatedDetection.analyze(this, dataType, params, processTask.getProgressMonitor());
				// The result is reported through the task's progress: READY on success, FAILED on
				// a failed analysis or unopened project, ERROR on an exception.
				if (ok) {
					processTask.setProgress(TaskSeriesManager.PROGRESS_READY);
				}
				else {
					processTask.setProgress(TaskSeriesManager.PROGRESS_FAILED);
				}
			} else {
				processTask.setProgress(TaskSeriesManager.PROGRESS_FAILED);
			}
		}
		catch(Exception e){
			Message.printError("ControlPanel", e, "Error while process task 'AutomatedExtraction'");
			processTask.setProgress(TaskSeriesManager.PROGRESS_ERROR);
		}
		finally {
			// Close client
			if (client != null) {
				try {
					client.close();
				}
				catch(Exception e){
					Message.printError("ControlPanel", e, "Error while close client.");
				}
			}
		}
	}

	@Override
	public final void removeTask(ProcessTask processTask) {
		String type = processTask.getTaskType();
		if (!type.equals("AutomatedExtraction")){
			return;
		}
	}

	/*
	 * IDelegateJobListener
	 */

	@Override
	public final boolean delegateTo() {
		Message.print("ControlPanel", "Save Automated Feature Extraction");
		if (dataType != null){
			// The saved task carries the type string that getLabel and processTask filter on, the
			// oae path they later open, the dataset name and the current time.
			String extensionName = dataType.getExtensionDirectory().getName();
			File oaeFile = dataType.getOAEFile();
			String oaeFilePath = oaeFile.getPath();
			String dataSetName = dataType.getPointCloudDataSetName();
			getTaskManager().saveTask(extensionName, "AutomatedExtraction", oaeFilePath, dataSetName, new Date());
			return true;
		}
		return false;
	}

	@Override
	public final boolean startNow() {
		Message.print("ControlPanel", "Start Automated Feature Extraction");
		if (dataType != null){
			// Save project file
			dataType.saveProjectFile();
			// Clear the progress monitor
			ManageProjectUtils.clearProgressMonitor(progressBar);
			// Get the ViewerComponent3D
			ViewerComponent viewerComponent3D = getViewerComponent3D();
			// Get the I_ViewportComponent
			I_ViewportComponent viewport2D = getViewportComponent2D();
			// Get the parameters
			File parFile = dataType.getParametersFile();
			// Parameters come from the saved file, not from the detector components.
			TreeMap<String, Object> params = PropertiesUtils.getSavedParameters(parFile.getPath());
			// Set the attributes
			analyzeDetection.setAttributes(dataType, viewerComponent3D, viewport2D,
					params, progressBar.getMonitor());
			// Start Analyzing
			analyzeDetection.startAnalyze();
			return true;
		}
		return false;
	}

	@Override
	public final boolean cancelNow() {
		Message.print("ControlPanel", "Cancel Automated Feature Extraction");
		if (dataType != null){
			// Only a request is set on the monitor given to the analysis in startNow; the run
			// itself decides when to end.
			progressBar.getMonitor().requestCancel();
			return true;
		}
		return false;
	}

	@Override
	public final boolean stopNow() {
		Message.print("ControlPanel", "Stop Automated Feature Extraction");
		if (dataType != null){
			progressBar.getMonitor().requestStop();
			return true;
		}
		return false;
	}

	@Override
	public final boolean canDelegateToOrStartNow() {
		// Returns true in every state; availability of the controls is handled by
		// enabledComponents.
		return true;
	}

	/*
	 * IFenceListener
	 */

	@Override
	public final void changedDataSet(FenceComponent comp, I_DataSet dataSet,
			boolean fieldsInXYPlane) {

		// A new area makes earlier outputs stale: candidates, results and detected areas are
		// closed and the analyze directory emptied before the area is stored.
		if (dataType != null) {
			// Candidates
			File candidatesFile = this.dataType.getCandidatesFile();
			this.closeDataSet(candidatesFile);
			// Results
			File resultsFile = this.dataType.getResultsFile();
			this.closeDataSet(resultsFile);
			// Detected Areas
			File detectedAreasFile = this.dataType.getDetectedAreasFile();
			this.closeDataSet(detectedAreasFile);
			// Current directory
			File analyzeDir = this.dataType.getAnalyzeDirectory();
			DetectionUtils.clearAnalyzeDirectory(analyzeDir);
			// Set area
			this.dataType.setArea(dataSet);
		}
		// Clear the progress bar
		ManageProjectUtils.clearProgressMonitor(progressBar);
		// Update the area label
		updateAreaLabel();
		// Update the detected objects label
		setDetectedObjectsLabel();
		// Update the candidates objects label
		setCandidatesObjectsLabel();
		// Update the enabled components
		enabledComponents();
		// Render the views
		renderViews(false);
	}

	/*
	 * IPathListener
	 */

	@Override
	public final void changedDataSet(PathComponent comp, I_DataSet dataSet, boolean elevation,
                               double offset) {
		// Same clean-up as for a new area, but the new trajectory is stored instead.
		if (dataType != null) {
			// Candidates
			File candidatesFile = this.dataType.getCandidatesFile();
			this.closeDataSet(candidatesFile);
			// Results
			File resultsFile = this.dataType.getResultsFile();
			this.closeDataSet(resultsFile);
			// Detected Areas
			File detectedAreasFile = this.dataType.getDetectedAreasFile();
			this.closeDataSet(detectedAreasFile);
			// Current directory
			File analyzeDir = this.dataType.getAnalyzeDirectory();
			DetectionUtils.clearAnalyzeDirectory(analyzeDir);
			// Set trajectory
			this.dataType.setTraject(dataSet);
		}
		// Clear the progress bar
		ManageProjectUtils.clearProgressMonitor(this.progressBar);
		// Update the length label
		updateLengthLabel();
		// Update the detected objects label
		setDetectedObjectsLabel();
		// Update the candidates objects label
		setCandidatesObjectsLabel();
		// Update the enabled components
		enabledComponents();
		// Render the views
		renderViews(false);
	}

	/*
	 * ITrajectoryListener
	 */

	public final boolean checkTimestamp(PathComponent comp, double min, double max){
		// Always false; the timestamps are not checked.
		return false;
	}

	public final void selectTrajectory(PathComponent comp, boolean enabled){}

	/*
	 * IParameterListener
	 */

	public final void change(String parameterName) {
		// A parameter edit is written straight into the project's parameters file, and an open
		// all-parameters window is updated to the same value.
		if (dataType != null){
			TreeMap<String, Object> parameters = dataType.getDetector().getParameters();
			PropertiesUtils.changeParameter(dataType.getParametersFile(),
					parameters, parameterName);
			if (allParametersWindow != null) {
				allParametersWindow.setOneParameterAndComponents(parameterName);
			}
		}
	}

	public final void enabledComponentsWithDependentParameterNames(String parameterName) {
		// Enables or disables dependent components using the values in the project's parameters
		// file.
		if (dataType != null){
			this.dataType.getDetector().enabledComponentsWithDependentParameterNames(
					dataType.getParametersFile(), parameterName);
		}
	}

	public final void selectComponentsWithDependentParameterNames(String parameterName) {
		if (dataType != null){
			this.dataType.getDetector().selectComponentsWithDependentParameterNames(parameterName);
		}
	}

	/*
	 * ITrajectoryTrimListener
	 */
	
	@Override
	public final void changedTrimSlider(TrajectoryTrimComponent comp, String option) {
		if (dataType == null) {
			return;
		}
		// The slider option is passed to dataType as the band in focus, then the views are redrawn
		// so the bands update.
		this.dataType.setBandFocus(option);
		renderViews(false);
	}
	
	/**
	 * Focused at trim slider
	 */
	@Override
	public final void focusedTrimSlider(TrajectoryTrimComponent comp, String option) {
		if (dataType == null) {
			return;
		}
		// Focus on a slider marks that option in dataType and redraws.
		this.dataType.setFocusGained(option);
		renderViews(false);
	}
	
	/**
	 * The trim detection
	 */
	@Override
	public final TrimDetection getTrimDetection(TrajectoryTrimComponent comp) {
		if (dataType == null) {
			return null;
		}
		// Null while no project is open; otherwise the project's trim settings.
		return dataType.getTrimDetection();
	}

	/**
	 * Refresh the trajectory bands
	 */
	@Override
	public final void refreshTrajectoryBands(TrajectoryTrimComponent comp, String option) {
		if (dataType == null) {
			return;
		}
		// The trim settings are saved before the bands are recomputed from them, then redrawn.
		this.dataType.saveTrimDetection();
		this.dataType.refreshTrajectoryBands(option);
		this.renderViews(false);
	}
    
	/*
	 * Trajectories
	 */

	public final ArrayList<DataSetPathLine> getDataSetPathLines(boolean allLines){
		if (dataType == null){
			return null;
		}
		// The panorama viewer is looked up by the project's point cloud file; its trajectories and
		// height adjustment feed the simplified path lines.
		IPanoramaViewer viewer = PanoramaExtensionUtils.getPanoramaViewerWithPointCloudFile(
				getApplication(), dataType.getPointCloudFile());
		return SimplifiedTrajectory.getDataSetPathLines(MoMaDataType.getTrajectories(viewer), null, allLines,
				MoMaDataType.getHeightAdjustment(viewer, 2.2));
	}
	
	public final boolean hasTrajectories() {
        if (dataType == null) {
        	return false;
        }
		IPanoramaViewer viewer = PanoramaExtensionUtils.getPanoramaViewerWithPointCloudFile(
				getApplication(), dataType.getPointCloudFile());
        // False without a project; otherwise depends on the viewer found for the point cloud file.
        return MoMaDataType.hasTrajectories(viewer);
    }

    public final ArrayList<AreaTrajectoryObject> getAreaTrajectoryObjects() {
        if (dataType == null) {
            return null;
        }
        IPanoramaViewer viewer = PanoramaExtensionUtils.getPanoramaViewerWithPointCloudFile(
				getApplication(), dataType.getPointCloudFile());
        // Without a matching panorama viewer there are no area trajectory objects.
        if (viewer == null) {
            return null;
        }
        return AreaTrajectory.getAreaTrajectoryObjects(viewer.getProject());
    }

    public final boolean hasAreaTrajectoryObjects() {
        if (dataType == null) {
        	return false;
        }
        IPanoramaViewer viewer = PanoramaExtensionUtils.getPanoramaViewerWithPointCloudFile(
				getApplication(), dataType.getPointCloudFile());
        if (viewer == null) {
        	return false;
        }
        return AreaTrajectory.hasAreaTrajectoryObjects(viewer.getProject());
    }

	/*
	 * IOverlayDrawContext
	 */

	/**
	 * Flag indicating if the drawing will happen
	 * @return boolean
	 */
	@Override
	public final boolean canRenderOverlay(){
		// All overlay hooks below read dataType without a null check and rely on a project being
		// open.
		if (dataType != null){
			return true;
		}
		return false;
	}

	/**
	 * Get a list of overlay drawable polylines
	 * @return ArrayList<OverlayDrawObject>
	 */
	@Override
	public final ArrayList<OverlayDrawObject> hasPaths(){
        // The path is drawn only while the path checkbox is selected and the project has a
        // trajectory line, in the trajectory's CRS.
        if (!showPath()) {
        	return null;
        }
        SpatialLine poly = dataType.getTrajectoryLine();
        if (poly != null) {
        	return OverlayDrawUtils.getListDrawObjects(poly, dataType.getTrajectoryCRS());
        }
        return null;
	}

	/**
	 * Get a list of overlay drawable shapes
	 * @return ArrayList<OverlayDrawObject>
	 */
	@Override
	public final ArrayList<OverlayDrawObject> hasShapes(){
		return null;
	}

	/**
	 * Get the TrajectoryTrimManager
	 * @return TrajectoryTrimManager
	 */
	@Override
	public final TrajectoryTrimManager hasBands(){
        if (!showPath()) {
        	return null;
        }
        // Bands are returned through the project's trim manager, and only when bands exist.
        HashMap<?, ?> bands = dataType.getBands();
        if (bands != null) {
            return dataType.getTrajectoryTrimManager();
        }
        return null;
	}

	/**
	 * Get a list of overlay drawable spatial areas
	 * @return ArrayList<OverlayDrawObject>
	 */
	@Override
	public final ArrayList<OverlayDrawObject> hasFences(){
        // The fence is drawn only while the area checkbox is selected and the project has a
        // spatial area, in the area's CRS.
        if (!showArea()) {
        	return null;
        }
        SpatialArea spatialArea = dataType.getSpatialArea();
		if (spatialArea != null) {
			return OverlayDrawUtils.getListDrawObjects(spatialArea, dataType.getAreaCRS());
		}
		return null;
	}

	/**
	 * Get a list of overlay drawable points of interest
	 * @return ArrayList<OverlayDrawObject>
	 */
	@Override
	public final ArrayList<OverlayDrawObject> hasPointsOfInterest(){
		return null;
	}

	/**
	 * Get an overlay drawable ground plane
	 * @return a OverlayDrawObject
	 */
	@Override
	public final OverlayDrawObject hasGroundPlane(){
		return null;
	}

	/**
	 * Get a list of overlay drawable detection results
	 * @return ArrayList<OverlayDrawObject>
	 */
	@Override
	public final ArrayList<OverlayDrawObject> hasResults(){
		return null;
	}

	/*
	 * Test coordinate
	 */

	public final boolean canGetTestCoordinate(){
		// A test coordinate can be picked only with an open project and no run in progress.
		if (dataType != null && !isBusy()){
			return true;
		}
		return false;
	}

	public final boolean hasTestCoordinate(){
		if (dataType == null){
			return false;
		}
		return dataType.hasTestCoordinate();
	}

	public final void setTestCoordinate(CRSCoordinate coordinate) {
		if (dataType == null){
			return;
		}
		// Storing the coordinate changes what the test controller may do, so the enabled state is
		// recomputed.
		dataType.setTestCoordinate(coordinate);
		enabledComponents();
	}

	public final boolean startTestService(ProgressMonitor progressMonitor){
		if (dataType != null){
			// Clear the progress monitor
			ManageProjectUtils.clearProgressMonitor(progressBar);
			File parFile = dataType.getParametersFile();
			// The test uses the parameters saved on disk, like startNow.
			TreeMap<String, Object> params = PropertiesUtils.getSavedParameters(parFile.getPath());
			this.analyzeDetection.setAttributes(dataType, params, progressMonitor);

			// Start test
			analyzeDetection.startTest();
			return true;
		}
		return false;
	}

	public final boolean testServiceRunning(){
		// Guards the window before the constructor creates analyzeDetection.
		if (analyzeDetection == null){
			return false;
		}
		return analyzeDetection.busyTest();
	}

	/*
	 * DetectorParameterExtListener
	 */

	/**
	 * Update the parameter of the detector when it has the given feature type.
	 * @param codeName String
	 * @param parameterName String
	 */
	@Override
    public final void detectorParameterExtChanged(String codeName, String parameterName) {
        if (dataType == null){
            return;
        }
		// Only the open project's detector is updated, and only when its feature type matches
		// codeName; with no project the change is ignored.
		if (dataType.getDetector().isFeatureType(codeName)) {
			dataType.getDetector().setOneParameterAndComponents(
					dataType.getParametersFile(), parameterName);
		}
    }
}
