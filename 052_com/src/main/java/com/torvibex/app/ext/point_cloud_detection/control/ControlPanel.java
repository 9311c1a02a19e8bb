/*
 * Builds and drives the sidebar that configures and runs detection of boxes, seed points and
 * voxels from point cloud files. A PointCloudDetectionDataType serves as the single model behind
 * the Swing widgets. Widget events, drops, browse dialogs and calls from other extensions each
 * write into that model and then call refreshAll, which derives missing target values, copies the
 * model back into the widgets, rebuilds visibility and parameter tables, and sets enabled state
 * and result counts. Running goes through the desktop TaskManager: startNow feeds the collected
 * detector parameters to the AnalyzePointCloudDetection instance, delegateTo saves a batch task
 * with parameter and property files, and processTask later runs such a task on a model of its own.
 * While isBusy reports a running job, the refresh steps, external setters, drops and name typing
 * leave the model and widgets alone.
 */
package com.torvibex.app.ext.point_cloud_detection.control;

import com.torvibex.app.ext.point_cloud_detection.PointCloudDetectionExtension;
import com.torvibex.app.ext.point_cloud_detection.analyze.AnalyzePointCloudDetection;
import com.torvibex.app.ext.point_cloud_detection.datatype.PointCloudDetectionDataType;
import com.torvibex.app.framework.Application;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.model.IParameterListener;
import com.torvibex.detection.model.ParameterDetector;
import com.torvibex.detection.model.PreferenceDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSSourceTarget;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.uif.crschooser.CRSChooser;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.task.manager.IDelegateJobListener;
import com.torvibex.orbitx.uif.task.manager.ITaskListener;
import com.torvibex.orbitx.uif.task.manager.ImportTask;
import com.torvibex.orbitx.uif.task.manager.ProcessTask;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.task.manager.TaskSeriesManager;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.DropTextField;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.ui.border.RoundLineBorder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Sidebar panel of the point cloud detection extension.
 */
public final class ControlPanel implements IParameterListener, IDelegateJobListener, ITaskListener, ToolAction.Listener,
											DropTextField.TargetListener,
											ActionListener, KeyListener {

	// extension name
	public static final String POINT_CLOUD_DETECTION_DIALOG_TITLE = Settings.getLanguage("point_cloud_detection.dialog.title","Point Cloud Annotations to Objects");
        /**
         * Looked up through Settings.getLanguage with the given English text as the fallback, like
         * every label in this panel.
         */
        public static final String POINT_CLOUD_DETECTION_LABEL = Settings.getLanguage("point_cloud_detection.label","Point Clouds");
        public static final String POINT_CLOUD_DETECTION_NAME = Settings.getLanguage("point_cloud_detection.name","Point Cloud Annotations to Objects");
	
	
	// extension
	private PointCloudDetectionExtension extension;
	
	// data type
	private PointCloudDetectionDataType dataType;
	// analyzer
	private AnalyzePointCloudDetection analyzer;
	
	// panel
	private JPanel mainPanel;
	
	// actions
	private ToolAction sourceFileAction;
	/**
	 * Each browse action below is a separate instance from the same factory, because
	 * actionPerformed(ToolAction) tells them apart only by object identity.
	 */
	private ToolAction sourceDirAction;
	private ToolAction selectionFileAction;
	private ToolAction selectionDirAction;
	private ToolAction targetLocationAction;
	// source
	private JRadioButton sourceDirRadio;
	private JRadioButton sourceFileRadio;
	/**
	 * Source path fields are not editable; their text comes from the model in updateFieldValues or
	 * from a path dropped on them and checked in dropText.
	 */
	private JTextField sourceFileField;
	private JTextField sourceDirField;
	private JCheckBox includeSourceSubfoldersCheck;
	// selection
	private JCheckBox usePointCloudSelectionCheck;
	/**
	 * Selection widgets only matter in single-file source mode; updateSourceVisibility hides their
	 * whole section otherwise.
	 */
	private JRadioButton selectionDirRadio;
	private JRadioButton selectionFileRadio;
	private JTextField selectionFileField;
	private JTextField selectionDirField;
	private JCheckBox includeSelectionSubfoldersCheck;
	// target
	private JTextField targetLocationField;
	private JLabel targetNameLabel;
	private JTextField targetNameField;
	/**
	 * Shows the model's target CRS; it is changed only through the CRS chooser opened by crsButton
	 * or derived from the first source file in updateTargetFields.
	 */
	private JTextField crsField;
	private JButton crsButton;
	/**
	 * The three output checkboxes map one to one onto the model's box, seed point and voxel
	 * options, and each one is placed in the panel only if its detector was found.
	 */
	private JCheckBox boxesCheck;
	private JCheckBox seedPointsCheck;
	private JCheckBox voxelsCheck;
	// analyze
	private ToolProgressBar progressBar;
	// results
	private JLabel boxesLabel;
	/**
	 * Result labels show the counts returned by the model and are blanked by setResultsLabel while
	 * busy or without a model.
	 */
	private JLabel boxesResultLabel;
	private JLabel seedPointsLabel;
	private JLabel seedPointsResultLabel;
	private JLabel voxelsLabel;
	private JLabel voxelsResultLabel;
	// panels
	private JPanel sourcePanel;
	private JPanel selectionPanel;
	/**
	 * Outer parameters section, shown whenever a model exists; its content is
	 * parameterTablesPanel.
	 */
	private JPanel parametersPanel;
	/**
	 * Emptied and refilled by updateParameterPanel on every refresh, so only sections for checked
	 * outputs are shown.
	 */
	private JPanel parameterTablesPanel;
	
	// batch file manager
	private TaskManager taskManager;

	// preferences
	private PreferenceDetector boxPreferences;
	/**
	 * Preferences exist only for detectors that were found; a null here is the signal, checked
	 * throughout, that the detector is absent.
	 */
	private PreferenceDetector seedPointPreferences;
	private PreferenceDetector voxelPreferences;
	
	// detectors
	private FeatureDetector boxDetector;
	/**
	 * Null when DetectorManager has no "automated" detector for that feature type or when the
	 * lookup threw.
	 */
	private FeatureDetector seedPointDetector;
	private FeatureDetector voxelDetector;
	
	// parameters
	private ArrayList<ParameterDetector> boxParameters;
	/**
	 * Editable detector properties wrapped as ParameterDetector; empty when the detector is null
	 * or has no editable properties.
	 */
	private ArrayList<ParameterDetector> seedPointParameters;
	private ArrayList<ParameterDetector> voxelParameters;
	
	// parameter panels
	private JPanel boxParameterPanel;
	/**
	 * Null when the matching preferences are null; otherwise holds only the non-empty category
	 * tables.
	 */
	private JPanel seedPointParameterPanel;
	private JPanel voxelParameterPanel;
	// parameter names
	private JLabel boxParametersLabel;
	/**
	 * Distinct label instances from the result labels, because a Swing component can have only one
	 * parent and both sections need a caption.
	 */
	private JLabel seedPointParametersLabel;
	private JLabel voxelParametersLabel;
	
	/**
	 * Creates a new {@code ControlPanel}.
	 *
	 */
	public ControlPanel(PointCloudDetectionExtension extension) {
		super();
		
		this.extension = extension;
		
		// Each feature type is looked up with the "automated" key, and preferences are made only
		// for a detector that was found, so a null detector always pairs with null preferences. An
		// exception aborts the remaining lookups; detectors found before it stay set and the later
		// ones remain null.
		try {
			this.boxDetector = DetectorManager.findDetector(DetectorManager.FEATURETYPE_BOX,
					"automated");
			if(this.boxDetector != null) {
				this.boxPreferences = new PreferenceDetector(getDesktop().getPreferenceManager());
			}
			this.seedPointDetector = DetectorManager.findDetector(DetectorManager.FEATURETYPE_SEED_POINT,
					"automated");
			if(this.seedPointDetector != null) {
				this.seedPointPreferences = new PreferenceDetector(getDesktop().getPreferenceManager());
			}
			this.voxelDetector = DetectorManager.findDetector(DetectorManager.FEATURETYPE_VOXEL_FROM_POINTCLOUD,
					"automated");
			if(this.voxelDetector != null) {
				this.voxelPreferences = new PreferenceDetector(getDesktop().getPreferenceManager());
			}
		} catch(Exception e) {
			Message.printError("ControlPanel", e, "Error while get detectors.");
		}
		
		// The lists are created even for a missing detector so later code can pass them around
		// without null checks; addDetectorParameters simply leaves them empty, and this panel
		// becomes the edit listener of every parameter it adds.
		this.boxParameters = new ArrayList<ParameterDetector>();
		ControlPanel.addDetectorParameters(this.boxDetector, this.boxParameters, this);
		
		this.seedPointParameters = new ArrayList<ParameterDetector>();
		ControlPanel.addDetectorParameters(this.seedPointDetector, this.seedPointParameters, this);
		
		this.voxelParameters = new ArrayList<ParameterDetector>();
		ControlPanel.addDetectorParameters(this.voxelDetector, this.voxelParameters, this);
		
		// actions
		this.sourceFileAction = ManageProjectUtils.getBrowseAction(this);
		this.sourceDirAction = ManageProjectUtils.getBrowseAction(this);
		this.selectionFileAction = ManageProjectUtils.getBrowseAction(this);
		this.selectionDirAction = ManageProjectUtils.getBrowseAction(this);
		this.targetLocationAction = ManageProjectUtils.getBrowseAction(this);
		
		// The task manager is cached here because getTaskManager and isBusy read this field;
		// registering as an ITaskListener makes processTask and removeTask below its callbacks.
		this.taskManager = getDesktop().getTaskManager();

		this.taskManager.addTaskListener(this);
		
		// source radio file-dir
		this.sourceFileRadio = ManageProjectUtils.getRadioButtonSourceFile(this);
		this.sourceDirRadio = ManageProjectUtils.getRadioButtonSourceDirectory(this);
		// The group keeps the file and directory radios mutually exclusive; whichever one is
		// selected decides which source option initDataType writes into the model.
		ButtonGroup sourceRadioGroup = new ButtonGroup();
		sourceRadioGroup.add(this.sourceFileRadio);
		sourceRadioGroup.add(this.sourceDirRadio);
		
		// source file-dir fields
		this.sourceFileField = OrbitComponents.createTextFieldNotEditable();
		this.sourceDirField = OrbitComponents.createTextFieldNotEditable();
		this.includeSourceSubfoldersCheck = ManageProjectUtils.getCheckBoxIncludeSubfolders(this);
		// selection
		this.usePointCloudSelectionCheck = OrbitComponents.createCheckBox(Settings.getLanguage("point_cloud_detection.checkbox.use_files","Use Point Cloud Selection Files"));
		this.usePointCloudSelectionCheck.addActionListener(this);
		this.selectionFileRadio = ManageProjectUtils.getRadioButtonSourceFile(this);
		// Preselected so the selection group starts with one choice; updateFieldValues overwrites
		// it from the model on every refresh that has a model.
		this.selectionFileRadio.setSelected(true);
		this.selectionDirRadio = ManageProjectUtils.getRadioButtonSourceDirectory(this);
		ButtonGroup selectionGroup = new ButtonGroup();
		selectionGroup.add(this.selectionFileRadio);
		selectionGroup.add(this.selectionDirRadio);
		// selection dirs
		this.selectionFileField = OrbitComponents.createTextFieldNotEditable();
		this.selectionDirField = OrbitComponents.createTextFieldNotEditable();
		this.includeSelectionSubfoldersCheck = ManageProjectUtils.getCheckBoxIncludeSubfolders(this);
		// target
		this.targetLocationField = OrbitLookAndFeel.getFileSelectionTextField();
		this.targetNameLabel = ManageProjectUtils.getLabelName();
		this.targetNameField = OrbitComponents.createTextField();
		// keyReleased copies the typed name into the model as the user types.
		this.targetNameField.addKeyListener(this);
		
		// Each wrapper sends text dropped into its field to dropText, which checks the path and
		// updates the model or returns false.
		new DropTextField(this.sourceFileField, this);
		new DropTextField(this.sourceDirField, this);
		new DropTextField(this.selectionFileField, this);
		new DropTextField(this.selectionDirField, this);
		new DropTextField(this.targetLocationField, this);
		
		// crs selection
		this.crsField = OrbitLookAndFeel.getCRSSelectionTextField();
		this.crsButton = OrbitLookAndFeel.getCRSSelectionButton();
		// A click opens the CRS chooser in actionPerformed and stores the result as the model's
		// target CRS.
		this.crsButton.addActionListener(this);
		// options
		this.boxesCheck = OrbitComponents.createCheckBox(Settings.getLanguage("point_cloud_detection.checkbox.boxes","Boxes"));
		this.boxesCheck.addActionListener(this);
		this.seedPointsCheck = OrbitComponents.createCheckBox(Settings.getLanguage("point_cloud_detection.checkbox.seed_points","Seed Points"));
		this.seedPointsCheck.addActionListener(this);
		this.voxelsCheck = OrbitComponents.createCheckBox(Settings.getLanguage("point_cloud_detection.checkbox.voxels","Voxels"));
		this.voxelsCheck.addActionListener(this);
		// analyze
		this.progressBar = new ToolProgressBar();
		// results
		this.boxesLabel = OrbitComponents.createLabel(Settings.getLanguage("point_cloud_detection.label.boxes","Boxes") + " : ");
		this.boxesResultLabel = OrbitComponents.createLabel("");
		this.seedPointsLabel = OrbitComponents.createLabel(Settings.getLanguage("point_cloud_detection.label.seed_points","Seed Points") + " : ");
		this.seedPointsResultLabel = OrbitComponents.createLabel("");
		this.voxelsLabel = OrbitComponents.createLabel(Settings.getLanguage("point_cloud_detection.label.voxels","Voxels") + " : ");
		this.voxelsResultLabel = OrbitComponents.createLabel("");

		// SOURCE FILE
		JPanel sourceFileContent = ManageProjectUtils.fileSelectionPanel(this.sourceFileField, this.sourceFileAction);
		// SOURCE DIRECTORY
		JPanel sourceDirContent = ManageProjectUtils.fileSelectionPanel(this.sourceDirField, this.sourceDirAction);
		// SOURCE
		JPanel sourceContent = OrbitComponents.createPanel(new VerticalLayout(0,0.0f));
		sourceContent.add(this.sourceFileRadio, VerticalLayout.place(0,true,false));
		sourceContent.add(sourceFileContent, VerticalLayout.place(0,true,false));
		sourceContent.add(this.sourceDirRadio, VerticalLayout.place(5,true,false));
		sourceContent.add(sourceDirContent, VerticalLayout.place(2,true,false));
		sourceContent.add(this.includeSourceSubfoldersCheck, VerticalLayout.place(2,true));
	    JPanel panelSource = OrbitLookAndFeel.createSideBarPanel();
	    panelSource.add(sourceContent, VerticalLayout.place(0));
	    
	    // SELECTION FILE
	    JPanel selectionFileContent = ManageProjectUtils.fileSelectionPanel(this.selectionFileField, this.selectionFileAction);
	    // SELECTION DIRECTORY
	    JPanel selectionDirContent = ManageProjectUtils.fileSelectionPanel(this.selectionDirField, this.selectionDirAction);
	    // SELECTION
	    JPanel selectionContent = OrbitComponents.createPanel(new VerticalLayout(0,0.0f));
	    selectionContent.add(this.usePointCloudSelectionCheck, VerticalLayout.place(0,true,false));
	    selectionContent.add(this.selectionFileRadio, VerticalLayout.place(5,true,false));
	    selectionContent.add(selectionFileContent, VerticalLayout.place(0,true,false));
	    selectionContent.add(this.selectionDirRadio, VerticalLayout.place(5,true,false));
	    selectionContent.add(selectionDirContent, VerticalLayout.place(2,true,false));
	    selectionContent.add(this.includeSelectionSubfoldersCheck, VerticalLayout.place(2,true));
		JPanel panelSelections = OrbitLookAndFeel.createSideBarPanel();
		panelSelections.add(selectionContent, VerticalLayout.place(0));
		
		// TARGET LOCATION
		JPanel targetLocationContent = ManageProjectUtils.fileSelectionPanel(this.targetLocationField, this.targetLocationAction);
		// TARGET NAME
		JPanel targetNameContent = OrbitComponents.createPanel(new HorizontalLayout(0,0.5f));
		targetNameContent.add(this.targetNameLabel, HorizontalLayout.place(0));
		targetNameContent.add(this.targetNameField, HorizontalLayout.place(0,true,true));
		// CRS
		JPanel crsPanel = OrbitLookAndFeel.getCRSSelectionPanel(this.crsField, this.crsButton);
		// TARGET
		JPanel targetContent = OrbitLookAndFeel.createSideBarPanel(new VerticalLayout(0,0.5f));
		targetContent.add(targetLocationContent, VerticalLayout.place(0));
		targetContent.add(targetNameContent, VerticalLayout.place(5,true));
		targetContent.add(crsPanel, VerticalLayout.place(5));
		// DETECTOR OPTIONS
		if(this.boxDetector != null) {
			targetContent.add(this.boxesCheck, VerticalLayout.place(5));
		}
		if(this.seedPointDetector != null) {
			targetContent.add(this.seedPointsCheck, VerticalLayout.place(2));
		}
		if(this.voxelDetector != null) {
			targetContent.add(this.voxelsCheck, VerticalLayout.place(2));
		}
		// Built once here from the preferences; updateParameterPanel later decides which of these
		// panels to show.
		this.boxParameterPanel = ControlPanel.createParameterPanel(this.boxPreferences, this.boxParameters);
		this.seedPointParameterPanel = ControlPanel.createParameterPanel(this.seedPointPreferences, this.seedPointParameters);
		this.voxelParameterPanel = ControlPanel.createParameterPanel(this.voxelPreferences, this.voxelParameters);
		
		// PARAMETERS
		this.parameterTablesPanel = OrbitLookAndFeel.createSideBarPanel();
		
		this.boxParametersLabel = OrbitComponents.createLabel(Settings.getLanguage("point_cloud_detection.label.boxes","Boxes") + " : ");
		this.seedPointParametersLabel = OrbitComponents.createLabel(Settings.getLanguage("point_cloud_detection.label.seed_points","Seed Points") + " : ");
		this.voxelParametersLabel = OrbitComponents.createLabel(Settings.getLanguage("point_cloud_detection.label.voxels","Voxels") + " : ");
		
		// DELEGATE
		JPanel delegatePanel = getTaskManager().getDelegateJobPanel(this, this.progressBar, true, false, true);
		// RESULT
		JPanel boxesResultPanel = OrbitComponents.createPanel(new HorizontalLayout());
		boxesResultPanel.add(this.boxesLabel, HorizontalLayout.place(0));
		boxesResultPanel.add(this.boxesResultLabel, HorizontalLayout.place(0));
		JPanel seedPointsResultPanel = OrbitComponents.createPanel(new HorizontalLayout());
		seedPointsResultPanel.add(this.seedPointsLabel, HorizontalLayout.place(0));
		seedPointsResultPanel.add(this.seedPointsResultLabel, HorizontalLayout.place(0));
		JPanel voxelsResultPanel = OrbitComponents.createPanel(new HorizontalLayout());
		voxelsResultPanel.add(this.voxelsLabel, HorizontalLayout.place(0));
		voxelsResultPanel.add(this.voxelsResultLabel, HorizontalLayout.place(0));
		JPanel resultContent = OrbitLookAndFeel.createSideBarPanel();
		resultContent.add(boxesResultPanel, VerticalLayout.place(0,true));
		resultContent.add(seedPointsResultPanel, VerticalLayout.place(2,true));
		resultContent.add(voxelsResultPanel, VerticalLayout.place(2,true));
		
		// control panel
		this.mainPanel = OrbitComponents.createPanel(new VerticalLayout(0,0.5f));
		
		// SOURCE
		this.sourcePanel = ManageProjectUtils.getPanelSource(panelSource);
		this.mainPanel.add(this.sourcePanel, VerticalLayout.place(0,true));
		// SELECTIONS
		this.selectionPanel = ManageProjectUtils.getPanelSelection(panelSelections);
		this.mainPanel.add(this.selectionPanel, VerticalLayout.place(2,true));
		// TARGET
		JPanel targetPanel = ManageProjectUtils.getPanelTarget(targetContent);
		this.mainPanel.add(targetPanel, VerticalLayout.place(2,true));
		// PARAMETERS
		this.parametersPanel = ManageProjectUtils.getPanelParameters(this.parameterTablesPanel);
		this.mainPanel.add(this.parametersPanel, VerticalLayout.place(2,true));
		// ANALYZE
		JPanel analyzePanel = ManageProjectUtils.getPanelAnalyze(delegatePanel);
		this.mainPanel.add(analyzePanel, VerticalLayout.place(2,true));
		// RESULTS
		JPanel resultPanel = ManageProjectUtils.getPanelResults(resultContent);
		this.mainPanel.add(resultPanel, VerticalLayout.place(2,true));
		
		// analyzer
		this.analyzer = new AnalyzePointCloudDetection(this);
		
		// init
		this.sourceFileRadio.setSelected(true);
		initDataType();
		refreshAll(false, true);
		
	}
	// GETTER

	public final File getExtensionDirectory() {
		return this.extension.getExtensionDirectory();
	}
	
	/**
	 * Load detector parameters into the list of parameters.
	 * @param detector
	 * @param parameters
	 * @param listener
	 */
	private static void addDetectorParameters(FeatureDetector detector, ArrayList<ParameterDetector> parameters, IParameterListener listener) {
		// A null detector adds nothing; a detector with a null or empty property list adds nothing
		// either. Non-editable properties are only logged, so with 5 properties of which 2 are not
		// editable the list gains 3 parameters and the count message reports the list size.
		if(detector == null) {
			return;
		}
		DetectionPropertyDefinition[] propertyList = detector.getDetectionPropertyList();
		if((propertyList != null) && (propertyList.length > 0)) {
			for(int i=0; i<propertyList.length; i++) {
				DetectionPropertyDefinition property = propertyList[i];
				if(!property.isEditable()) {
					Message.print("ControlPanel", "Not editable property : " + property.getName());
					continue;
				}
				
				ParameterDetector parameter = new ParameterDetector(property);
				Message.print("ControlPanel", "- Add parameter (from " + detector.getFeatureName() + " detector) : " + parameter.getName());
				parameter.setEditMode(listener);
				
				parameters.add(parameter);
			}
			Message.print("ControlPanel", "Number of parameters (from " + detector.getFeatureName() + " detector) : " + parameters.size());
		}
		
	}
	
	/**
	 * Creates a parameter panel (for a detector).
	 * @param preferences
	 * @param parameters
	 * @return
	 */
	private static JPanel createParameterPanel(PreferenceDetector preferences, ArrayList<ParameterDetector> parameters) {
		// Without preferences there is no detector, so null is returned and updateParameterPanel
		// skips the section. Otherwise the same parameter list is split into "algorithm",
		// "filtering" and "output" tables, and only non-empty tables are added: the first with gap
		// 0, later ones with gap 5, even when the algorithm table was skipped.
		if(preferences==null) {
			return null;
		}
		// get the tables
		JPanel tableAlgorithmPanel = ParameterDetector.getTablePanel(preferences, "algorithm", parameters);
		JPanel tableFilteringPanel = ParameterDetector.getTablePanel(preferences, "filtering", parameters);
		JPanel tableOutputPanel = ParameterDetector.getTablePanel(preferences, "output", parameters);
		// vertical panel
		JPanel parameterPanel = OrbitComponents.createPanel(new VerticalLayout(5,0.0f));
		if(tableAlgorithmPanel.getComponentCount() > 0) {
			parameterPanel.add(tableAlgorithmPanel, VerticalLayout.place(0,true));
		}
		if(tableFilteringPanel.getComponentCount() > 0) {
			parameterPanel.add(tableFilteringPanel, VerticalLayout.place(5,true));
		}
		if(tableOutputPanel.getComponentCount() > 0) {
			parameterPanel.add(tableOutputPanel, VerticalLayout.place(5,true));
		}
		// The 10 pixel left inset indents the tables under their detector caption in the
		// parameters section.
		parameterPanel.setBorder(new EmptyBorder(0, 10, 0, 0));
		
		return parameterPanel;
	}

	/**
	 * Returns the graphical user interface.
	 * @return
	 */
	public final JComponent getComponent() {
		return this.mainPanel;
	}
	/**
	 * Returns the {@code Application}.
	 * @return
	 */
	public final Application getApplication() {
		return this.extension.getApplication();
	}
	/**
	 * Returns the {@code I_OrbitClient}.
	 * @return
	 */
	public final I_OrbitClient getOrbitClient() {
		return getApplication().getOrbitClient();
	}
	/**
	 * Returns the {@code DataSetList}.
	 * @return
	 */
	public final DataSetList getDataSetList() {
		return getDesktop().getDataSetList();
	}
	/**
	 * Returns the {@code UIFDesktop} manager.
	 * @return
	 */
	public final UIFDesktop getDesktop() {
		return this.extension.getDesktop();
	}
	/**
	 * Returns the properties.
	 * @return
	 */
	public final DataKey getProperties() {
		return this.extension.getProperties();
	}
	public final TaskManager getTaskManager() {
		return this.taskManager;
	}
	public final FeatureDetector getBoxDetector() {
		return this.boxDetector;
	}
	public final FeatureDetector getSeedPointDetector() {
		return this.seedPointDetector;
	}
	public final FeatureDetector getVoxelDetector() {
		return this.voxelDetector;
	}
	

	// ########################################
	// ### UPDATE PANELS
	
	private void initDataType() {
		// The model is created and its project opened only on the first call; later calls reuse
		// the same instance and only reset its source settings.
		if(this.dataType == null) {
			// init data type
			this.dataType = new PointCloudDetectionDataType(this);
			// init project
			this.dataType.openProject();
		}
		
		// reset datasetname
		this.dataType.setSourceDataSetName(null);
		
		// The model follows the radio state here; if neither radio is selected its source option
		// stays unchanged.
		if(this.sourceFileRadio.isSelected()) {
			this.dataType.setSourceFileOption();
		} else if(this.sourceDirRadio.isSelected()) {
			this.dataType.setSourceDirOption();
		}
		
	}
	
	private void refreshAll(boolean updateCRS, boolean updateEnable) {
		// Order matters: target fields are first written into the model, then the model is copied
		// into the widgets, then visibility, parameter sections, enabled state and result counts
		// are derived from it. The second argument is not read by this method.
		updateTargetFields(updateCRS, true);
		updateFieldValues();
		updateSourceVisibility();
		updateParameterPanel();
		enabledComponents();
		setResultsLabel();
	}
	
	/**
	 * Sets source directory and selection directory visibility.
	 * Must be called before the updateParameterPanel.
	 */
	private void updateSourceVisibility() {
		// The selection section is shown only in single-file source mode; the parameters section
		// is shown whenever a model exists, and its content is rebuilt right after this.
		if(this.dataType == null) {
			this.selectionPanel.setVisible(false);
			this.parametersPanel.setVisible(false);
		} else {
			this.selectionPanel.setVisible(this.dataType.isSourceFileOption());
			this.parametersPanel.setVisible(true);
		}
	}
	
	private void updateParameterPanel() {
		// remove all
		this.parameterTablesPanel.removeAll();
		if(this.dataType != null) {
			// add section
			if(this.boxParameterPanel != null) {
				if(this.dataType.getOptionGetBoxes() && (this.boxParameterPanel.getComponentCount() > 0)) {
					this.parameterTablesPanel.add(this.boxParametersLabel,
							VerticalLayout.place(0,true,false));
					this.parameterTablesPanel.add(this.boxParameterPanel,
						VerticalLayout.place(2,true,false));
				}
			}
			// add section
			if(this.seedPointParameterPanel != null) {
				if(this.dataType.getOptionGetSeedPoints() && (this.seedPointParameterPanel.getComponentCount() > 0)) {
					this.parameterTablesPanel.add(this.seedPointParametersLabel,
							VerticalLayout.place(10,true,false));
					this.parameterTablesPanel.add(this.seedPointParameterPanel,
						VerticalLayout.place(2,true,false));
				}
			}
			// add section
			if(this.voxelParameterPanel != null) {
				if(this.dataType.getOptionGetVoxels() && (this.voxelParameterPanel.getComponentCount() > 0)) {
					this.parameterTablesPanel.add(this.voxelParametersLabel,
							VerticalLayout.place(10,true,false));
					this.parameterTablesPanel.add(this.voxelParameterPanel,
						VerticalLayout.place(2,true,false));
				}
			}
		}
		// update
		this.parameterTablesPanel.revalidate();
		this.parameterTablesPanel.repaint();
	}
	
	/**
	 * Utility to verify if this extension is busy with a delegated process or another process (analyze).
	 * @return
	 */
	private boolean isBusy() {
		// Busy means either the task manager is processing a job for this listener or the analyzer
		// started by startNow is still running.
		return getTaskManager().isProcessing(this) || this.analyzer.busy();
	}
	
	/**
	 * Update information in some fields, manage also some empty fields.
	 * @param updateCRS
	 */
	private void updateTargetFields(boolean updateCRS, boolean updateNameNotEmpty) {
		try {
			// While a job runs the model is left untouched so the running analysis sees stable
			// settings.
			if(isBusy()) {
				return;
			}
			
			if(this.dataType != null) {

				// target location
				String targetLocation = this.targetLocationField.getText();
				if((targetLocation==null) || (targetLocation.trim().length()==0)) {
					// empty field
					if(this.dataType.isSourceFileOption()) {
						// source option : file
						if(this.dataType.hasSourceFile()) {
							String sourceFile = this.dataType.getSourceFile();
							this.dataType.setTargetLocation(new File(sourceFile).getParent());
						}
					} else if(this.dataType.isSourceDirOption()) {
						// source option : directory
						if(this.dataType.hasSourceDirectory()) {
							String sourceDir = this.dataType.getSourceDirectory();
							this.dataType.setTargetLocation(sourceDir);
						}
					}
				}
					
				// target CRS
				if(updateCRS) {
					// source files
					ArrayList<String> sourceFiles = this.dataType.getSourceFiles();
					if(sourceFiles.size() > 0) {
						String sourceFile = sourceFiles.get(0);
						String sourceCRS = CRS.encodeCRSCode(DataSetCRS.getResourceCRS(sourceFile));
						Message.print("ControlPanel", "SOURCE CRS is : " + sourceCRS);
						String targetCRS = CRSSourceTarget.getTargetCRS(sourceCRS);
						Message.print("ControlPanel", "Set TARGET CRS : " + targetCRS);
						this.dataType.setTargetCRS(targetCRS);
					}
				}
				
				// target name
				if(updateNameNotEmpty) {
					// target name
					String targetName = this.targetNameField.getText();
					// An empty name field gives the model the default "new_dataset", so a fresh
					// source is ready to run without typing a name.
					if((targetName==null) || (targetName.trim().length()==0)) {
						this.dataType.setTargetName("new_dataset");
					}
				}
			
			}

		} catch(Exception ex) {
			// Any failure while deriving targets is only logged, leaving the model partly updated
			// and the rest of refreshAll still running.
			Message.printError("ControlPanel", ex, "Update target fields");
		}
	}
	
	/**
	 * Updates the fields with the values of the data type.
	 */
	private void updateFieldValues() {
		// Skipped while busy so the widgets keep showing the settings of the running job.
		if(isBusy()) {
			return;
		}
		
		if(this.dataType != null) {
			
			// source
			this.sourceFileRadio.setSelected(this.dataType.isSourceFileOption());
			this.sourceDirRadio.setSelected(this.dataType.isSourceDirOption());
			// The cast requires the source section to carry a RoundLineBorder. The first matching
			// origin wins for the title suffix: inventory theme, then asset resource, then
			// temporary selection file; otherwise the plain title and default color are used.
			RoundLineBorder sourceBorder = (RoundLineBorder) this.sourcePanel.getBorder(); 
			if(this.dataType.hasInventoryTheme()) {
				sourceBorder.setTitleColor(OrbitLookAndFeel.getFocusColor());
				sourceBorder.setTitle(OrbitNaming.getTextSource() + 
						" (" + Settings.getLanguage("point_cloud_detection.label.inventory_theme","Inventory Theme") + ")");
			} else if(this.dataType.hasAssetResource()) {
				sourceBorder.setTitleColor(OrbitLookAndFeel.getFocusColor());
				sourceBorder.setTitle(OrbitNaming.getTextSource() + 
						" (" + Settings.getLanguage("point_cloud_detection.label.asset_resource","Asset Resource") + ")");
			} else if(this.dataType.hasTemporaryPointCloudSelectionFile()) {
				sourceBorder.setTitleColor(OrbitLookAndFeel.getFocusColor());
				sourceBorder.setTitle(OrbitNaming.getTextSource() + 
						" (" + Settings.getLanguage("point_cloud_detection.label.temporary_selection_file","from Point Cloud Selection") + ")");
			} else {
				sourceBorder.setTitleColor(null);
				sourceBorder.setTitle(OrbitNaming.getTextSource());
			}
			// Source, selection and target widgets are set straight from the model, including the
			// radios, so the model rather than the widgets is the source of truth after each
			// refresh.
			this.sourceFileField.setText(this.dataType.getSourceFile());
			this.sourceDirField.setText(this.dataType.getSourceDirectory());
			this.includeSourceSubfoldersCheck.setSelected(this.dataType.getIncludeSourceSubfolders());
			// selections
			this.usePointCloudSelectionCheck.setSelected(this.dataType.getUsePointCloudSelectionFiles());
			this.selectionFileRadio.setSelected(this.dataType.isSelectionFileOption());
			this.selectionDirRadio.setSelected(this.dataType.isSelectionDirOption());
			this.selectionFileField.setText(this.dataType.getSelectionFile());
			this.selectionDirField.setText(this.dataType.getSelectionDirectory());
			this.includeSelectionSubfoldersCheck.setSelected(this.dataType.getIncludeSelectionSubfolders());
			// target
			this.targetLocationField.setText(this.dataType.getTargetLocation());
			this.targetNameField.setText(this.dataType.getTargetName());
			this.crsField.setText(this.dataType.getTargetCRS());
			this.boxesCheck.setSelected(this.dataType.getOptionGetBoxes());
			this.seedPointsCheck.setSelected(this.dataType.getOptionGetSeedPoints());
			this.voxelsCheck.setSelected(this.dataType.getOptionGetVoxels());
			// clear
			ManageProjectUtils.clearProgressMonitor(this.progressBar);
		} else {
			
			// reset source
			RoundLineBorder sourceBorder = (RoundLineBorder) this.sourcePanel.getBorder(); 
			sourceBorder.setTitleColor(null);
			sourceBorder.setTitle(OrbitNaming.getTextSource());
			this.sourceFileField.setText("");
			this.sourceDirField.setText("");
			this.includeSourceSubfoldersCheck.setSelected(false);
			// source
			this.usePointCloudSelectionCheck.setSelected(false);
			this.selectionFileField.setText("");
			this.selectionDirField.setText("");
			this.includeSelectionSubfoldersCheck.setSelected(false);
			// target
			this.targetLocationField.setText("");
			this.targetNameField.setText("");
			this.crsField.setText("");
			this.boxesCheck.setSelected(false);
			this.seedPointsCheck.setSelected(false);
			this.voxelsCheck.setSelected(false);
			// clear
			ManageProjectUtils.clearProgressMonitor(this.progressBar);
			this.boxesResultLabel.setText("");
			this.seedPointsResultLabel.setText("");
			this.voxelsResultLabel.setText("");
			
		}

	}

	/**
	 * Enable/disable field but also actions according to dataType.
	 */
	public final void enabledComponents() {
		// While busy every input, browse action, preference table and result label is disabled;
		// the task manager receives isBusy() again for its own controls.
		if(isBusy()) {
			
			this.sourceFileRadio.setEnabled(false);
			this.sourceDirRadio.setEnabled(false);
			this.sourceFileField.setEnabled(false);
			this.sourceDirField.setEnabled(false);
			this.sourceFileAction.setEnabled(false);
			this.sourceDirAction.setEnabled(false);
			this.includeSourceSubfoldersCheck.setEnabled(false);
			this.usePointCloudSelectionCheck.setEnabled(false);
			// selection
			this.selectionFileRadio.setEnabled(false);
			this.selectionDirRadio.setEnabled(false);
			this.selectionFileField.setEnabled(false);
			this.selectionDirField.setEnabled(false);
			this.selectionFileAction.setEnabled(false);
			this.selectionDirAction.setEnabled(false);
			this.includeSelectionSubfoldersCheck.setEnabled(false);
			// target
			this.targetLocationField.setEnabled(false);
			this.targetLocationAction.setEnabled(false);
			this.targetNameLabel.setEnabled(false);
			this.targetNameField.setEnabled(false);
			this.crsField.setEnabled(false);
			this.crsButton.setEnabled(false);
			this.boxesCheck.setEnabled(false);
			this.seedPointsCheck.setEnabled(false);
			this.voxelsCheck.setEnabled(false);
			
			if(this.boxPreferences != null) {
				this.boxPreferences.disabledComponents();
			}
			if(this.seedPointPreferences != null) {
				this.seedPointPreferences.disabledComponents();
			}
			if(this.voxelPreferences != null) {
				this.voxelPreferences.disabledComponents();
			}
			
			// BATCH FILE MANAGER
			getTaskManager().enabledComponents(this, isBusy());
			
			this.boxesLabel.setEnabled(false);
			this.boxesResultLabel.setEnabled(false);
			this.seedPointsLabel.setEnabled(false);
			this.seedPointsResultLabel.setEnabled(false);
			this.voxelsLabel.setEnabled(false);
			this.voxelsResultLabel.setEnabled(false);
			this.boxParametersLabel.setEnabled(false);
			this.seedPointParametersLabel.setEnabled(false);
			this.voxelParametersLabel.setEnabled(false);
			
		} else {
			
			// source can be enabled
			this.sourceDirRadio.setEnabled(true);
			this.sourceFileRadio.setEnabled(true);
			
			if(this.dataType == null) {

				this.sourceFileField.setEnabled(false);
				this.sourceDirField.setEnabled(false);
				this.sourceFileAction.setEnabled(false);
				this.sourceDirAction.setEnabled(false);
				this.includeSourceSubfoldersCheck.setEnabled(false);
				this.usePointCloudSelectionCheck.setEnabled(false);
				// source
				this.selectionFileRadio.setEnabled(false);
				this.selectionDirRadio.setEnabled(false);
				this.selectionFileField.setEnabled(false);
				this.selectionDirField.setEnabled(false);
				this.selectionFileAction.setEnabled(false);
				this.selectionDirAction.setEnabled(false);
				this.includeSelectionSubfoldersCheck.setEnabled(false);
				// target
				this.targetLocationField.setEnabled(false);
				this.targetLocationAction.setEnabled(false);
				this.targetNameLabel.setEnabled(false);
				this.targetNameField.setEnabled(false);
				this.crsField.setEnabled(false);
				this.crsButton.setEnabled(false);
				this.boxesCheck.setEnabled(false);
				this.seedPointsCheck.setEnabled(false);
				this.voxelsCheck.setEnabled(false);
				
				if(this.boxPreferences != null) {
					this.boxPreferences.disabledComponents();
				}
				if(this.seedPointPreferences != null) {
					this.seedPointPreferences.disabledComponents();
				}
				if(this.voxelPreferences != null) {
					this.voxelPreferences.disabledComponents();
				}
				
				getTaskManager().enabledComponents(this, false);
				
				this.boxesLabel.setEnabled(false);
				this.boxesResultLabel.setEnabled(false);
				this.seedPointsLabel.setEnabled(false);
				this.seedPointsResultLabel.setEnabled(false);
				this.voxelsLabel.setEnabled(false);
				this.voxelsResultLabel.setEnabled(false);
				this.boxParametersLabel.setEnabled(false);
				this.seedPointParametersLabel.setEnabled(false);
				this.voxelParametersLabel.setEnabled(false);
				
			} else {
				
				// source fields...
				boolean sourceFileOption = this.dataType.isSourceFileOption();
				boolean sourceDirOption = this.dataType.isSourceDirOption();
				boolean hasFile = this.dataType.hasSourceFile();
				boolean hasDir = this.dataType.hasSourceDirectory();
				
				// Target inputs are enabled only when the active source mode has its source set: a
				// source file in file mode, a source directory in directory mode.
				boolean targetOnOff = false;
				if(sourceFileOption) {
					if(hasFile) {
						targetOnOff = true;
					}
				} else if(sourceDirOption) {
					if(hasDir) {
						targetOnOff = true;
					}
				}
				
				boolean pointCloudSelectionOnOff = this.dataType.getUsePointCloudSelectionFiles();
				boolean selectionFileOnOff = this.dataType.isSelectionFileOption();
				boolean selectionDirOnOff = this.dataType.isSelectionDirOption();
				
				this.sourceFileField.setEnabled(sourceFileOption);
				this.sourceDirField.setEnabled(sourceDirOption);
				this.sourceFileAction.setEnabled(sourceFileOption);
				this.sourceDirAction.setEnabled(sourceDirOption);
				this.includeSourceSubfoldersCheck.setEnabled(sourceDirOption);
				// The selection checkbox needs file mode with a source file; the selection radios
				// also need that checkbox on, and each selection field and browse action also
				// needs its own selection option. Example: file mode, file set, selection on,
				// directory option chosen gives enabled radios, directory field, directory action
				// and subfolder box, while the file field and action stay disabled.
				this.usePointCloudSelectionCheck.setEnabled((sourceFileOption && hasFile));
				// selection
				this.selectionFileRadio.setEnabled((sourceFileOption && hasFile && pointCloudSelectionOnOff));
				this.selectionDirRadio.setEnabled((sourceFileOption && hasFile && pointCloudSelectionOnOff));
				this.selectionFileField.setEnabled((selectionFileOnOff && sourceFileOption && hasFile && pointCloudSelectionOnOff));
				this.selectionDirField.setEnabled((selectionDirOnOff && sourceFileOption && hasFile && pointCloudSelectionOnOff));
				this.selectionFileAction.setEnabled((selectionFileOnOff && sourceFileOption && hasFile && pointCloudSelectionOnOff));
				this.selectionDirAction.setEnabled((selectionDirOnOff && sourceFileOption && hasFile && pointCloudSelectionOnOff));
				this.includeSelectionSubfoldersCheck.setEnabled((selectionDirOnOff && sourceFileOption && hasFile && pointCloudSelectionOnOff));
				// target fields...
				this.targetLocationField.setEnabled(targetOnOff);
				this.targetLocationAction.setEnabled(targetOnOff);
				this.targetNameLabel.setEnabled(targetOnOff);
				this.targetNameField.setEnabled(targetOnOff);
				this.crsField.setEnabled(targetOnOff);
				this.crsButton.setEnabled(targetOnOff);
				this.boxesCheck.setEnabled(targetOnOff);
				this.seedPointsCheck.setEnabled(targetOnOff);
				this.voxelsCheck.setEnabled(targetOnOff);
				
				// Preference tables follow the same switch as the target inputs; enabledComponents
				// is called with two nulls.
				if(!targetOnOff) {
					if(this.boxPreferences != null) {
						this.boxPreferences.disabledComponents();
					}
					if(this.seedPointPreferences != null) {
						this.seedPointPreferences.disabledComponents();
					}
					if(this.voxelPreferences != null) {
						this.voxelPreferences.disabledComponents();
					}
				} else {
					if(this.boxPreferences != null) {
						this.boxPreferences.enabledComponents(null, null);
					}
					if(this.seedPointPreferences != null) {
						this.seedPointPreferences.enabledComponents(null, null);
					}
					if(this.voxelPreferences != null) {
						this.voxelPreferences.enabledComponents(null, null);
					}
				}
				
				// TESTS
				// 1. source
				boolean source = true;
				if(this.dataType == null) {
					source = false;
				} else {
					ArrayList<String> sourceFiles = this.dataType.getSourceFiles();
					if(sourceFiles.size() == 0) {
						source = false;
					} else {
						if(this.dataType.isSourceFileOption() && this.dataType.getUsePointCloudSelectionFiles()) {
							ArrayList<String> selectionFiles = this.dataType.getSelectionFiles();
							if(selectionFiles.size() == 0) {
								source = false;
							}
						}
					}
				}
				
				// 2. target (only checked when the source is ready)
				boolean target = true;
				if(!source || this.dataType == null) {
					target = false;
				} else {
					if(!(
							this.dataType.getOptionGetBoxes()
							||
							this.dataType.getOptionGetSeedPoints()
							||
							this.dataType.getOptionGetVoxels()
						)) {
						target = false;
					} else {
						if(!(this.dataType.hasTargetLocation() && this.dataType.hasTargetName() && this.dataType.hasTargetCRS())) {
							target = false;
						}
					}
				}
				
				// Only this combined flag is passed to the task manager for its job controls.
				boolean isReady = (source && target);
				
				// BATCH FILE MANAGER
				getTaskManager().enabledComponents(this, isReady);
				
				// Result rows are enabled per output, by whether the model reports results of that
				// kind.
				boolean hasBoxes = this.dataType.hasBoxes();
				this.boxesLabel.setEnabled(hasBoxes);
				this.boxesResultLabel.setEnabled(hasBoxes);
				boolean hasSeedPoints = this.dataType.hasSeedPoints();
				this.seedPointsLabel.setEnabled(hasSeedPoints);
				this.seedPointsResultLabel.setEnabled(hasSeedPoints);
				boolean hasVoxels = this.dataType.hasVoxels();
				this.voxelsLabel.setEnabled(hasVoxels);
				this.voxelsResultLabel.setEnabled(hasVoxels);
				this.boxParametersLabel.setEnabled(targetOnOff);
				this.seedPointParametersLabel.setEnabled(targetOnOff);
				this.voxelParametersLabel.setEnabled(targetOnOff);
			
			}

		}
	}
	
	/**
	 * Defines the results label according to dataType.
	 */
	public final void setResultsLabel() {
		// Counts are blanked without a model or while busy, so no stale numbers show during a run.
		if(this.dataType == null) {
			this.boxesResultLabel.setText("");
			this.seedPointsResultLabel.setText("");
			this.voxelsResultLabel.setText("");
			return;
		}
		if(isBusy()) {
			this.boxesResultLabel.setText("");
			this.seedPointsResultLabel.setText("");
			this.voxelsResultLabel.setText("");
			return;
		}
		
		
		// The model returns the counts as display strings.
		this.boxesResultLabel.setText(this.dataType.getNumberOfBoxes());
		this.seedPointsResultLabel.setText(this.dataType.getNumberOfSeedPoints());
		this.voxelsResultLabel.setText(this.dataType.getNumberOfVoxels());
	}
	
	private void openSidebar() {
		try {
			// Asks the application to open the sidebar with id "point_cloud_detection"; a failure
			// is only logged.
			getApplication().doAction("openSidebar", new Object[] {"point_cloud_detection"});
		} catch(Exception e) {
			Message.printError("ControlPanel", e, "Error while open this sidebar.");
		}
	}
	
	
	// #########################################
	// ### EXTERNAL SELECTS
	
	/**
	 * Called by an external extension.
	 * @param inputFile
	 * @param selectionFile
	 */
	public final void setPointCloudSelectionFile(String inputFile, String selectionFile) {
		// check busy
		if(isBusy()) {
			// Called from outside this panel, so a running job blocks the change with a warning
			// instead of altering the model under it.
			Message.printWarning("ControlPanel", "Busy with another process!");
			return;
		}
		
		// The model is switched to single-file mode by selecting the file radio and calling
		// initDataType; in file mode the existing model is reused as is.
		if((this.dataType==null) || (this.dataType.isSourceDirOption())) {
			// reset option
			this.sourceFileRadio.setSelected(true);
			// init data-type
			initDataType();
		}
		
		// reset datasetname
		this.dataType.setSourceDataSetName(null);
		
		// source
		this.dataType.setSourceFile(inputFile);
		// selection
		this.dataType.setUsePointCloudSelectionFiles(true);
		// Selection files are turned on and the selection option forced to single file, so the
		// given selection file is the one used.
		if(this.dataType.isSelectionDirOption()) {
			// reset option
			this.dataType.setSelectionFileOption();
		}
		this.dataType.setSelectionFile(selectionFile);
		
		// The CRS is recomputed from the new source file before the sidebar is opened to show the
		// result.
		refreshAll(true, true);
		
		openSidebar();
	}
	
	/**
	 * Called by an external extension.
	 * @param datasetName
	 * @param directory
	 */
	public final void setPointCloudDirectory(String datasetName, String directory) {
		// check busy
		if(isBusy()) {
			Message.printWarning("ControlPanel", "Busy with another process!");
			return;
		}
		
		// The model is switched to directory mode unless it already is.
		if((this.dataType==null) || (this.dataType.isSourceFileOption())) {
			// reset option
			this.sourceDirRadio.setSelected(true);
			// init data-type
			initDataType();
		}
		
		// datasetname
		this.dataType.setSourceDataSetName(datasetName);
		
		// source
		this.dataType.setSourceDirectory(directory);
		// The caller's dataset name is kept, subfolders are included and selection files are
		// turned off, since selection files only apply in single-file mode.
		this.dataType.setIncludeSourceSubfolders(true);
		// selection
		this.dataType.setUsePointCloudSelectionFiles(false);
		
		refreshAll(true, true);
		
		openSidebar();
	}
	
	
	// ########################################
	// ### LISTENERS
	
	// ###
	// ### ActionListener
	@Override
	public final void actionPerformed(ActionEvent event) {
		
		// A source radio click sets the new mode on the model through initDataType, which also
		// clears the dataset name, and recomputes the CRS from the new mode's files.
		if(event.getSource() == this.sourceFileRadio) {
			// init data type
			initDataType();
			
			refreshAll(true, true);
			
		} else if(event.getSource() == this.sourceDirRadio) {
			// init data type
			initDataType();
			
			refreshAll(true, true);
			
		} else if(event.getSource() == this.includeSourceSubfoldersCheck) {
			if(this.dataType == null) {
				return;
			}
			// update data type
			this.dataType.setIncludeSourceSubfolders(this.includeSourceSubfoldersCheck.isSelected());
			
			// Including subfolders can change the source file list and its first file, so the CRS
			// is recomputed.
			refreshAll(true, true);
			
		} else if(event.getSource() == this.usePointCloudSelectionCheck) {
			if(this.dataType == null) {
				return;
			}
			// update data type
			this.dataType.setUsePointCloudSelectionFiles(this.usePointCloudSelectionCheck.isSelected());
			
			// Selection changes do not change the source files, so the CRS lookup is skipped for
			// these branches.
			refreshAll(false, true);
			
		} else if(event.getSource() == this.selectionFileRadio) {
			if(this.dataType == null) {
				return;
			}
			// update data type
			this.dataType.setSelectionFileOption();
			
			refreshAll(false, true);
			
		} else if(event.getSource() == this.selectionDirRadio) {
			if(this.dataType == null) {
				return;
			}
			// update data type
			this.dataType.setSelectionDirOption();
			
			refreshAll(false, true);
			
		} else if(event.getSource() == this.includeSelectionSubfoldersCheck) {
			if(this.dataType == null) {
				return;
			}
			// update data type
			this.dataType.setIncludeSelectionSubfolders(this.includeSelectionSubfoldersCheck.isSelected());
			
			refreshAll(false, true);
			
		} else if(event.getSource() == this.crsButton) {
			
			if(this.dataType == null) {
				return;
			}
			
			// A blank field is passed to the chooser as null; the chooser's return value becomes
			// the model's target CRS as is.
			String crs = this.crsField.getText();
			if((crs != null) && (crs.trim().length() == 0)) {
				crs = null;
			}
			crs = CRSChooser.editCRS(
					getDesktop(),
					getDesktop().getViewportComponent().getComponent(),
					crs
					);
			// update data type
			this.dataType.setTargetCRS(crs);
			
			refreshAll(false, true);
			
		} else if(event.getSource() == this.boxesCheck) {
			
			if(this.dataType == null) {
				return;
			}
			// update data type
			this.dataType.setOptionGetBoxes(this.boxesCheck.isSelected());
			
			// Toggling an output also shows or hides that detector's parameter section and can
			// change readiness, which refreshAll recomputes.
			refreshAll(false, true);
			
		} else if(event.getSource() == this.seedPointsCheck) {
			
			if(this.dataType == null) {
				return;
			}
			// update data type
			this.dataType.setOptionGetSeedPoints(this.seedPointsCheck.isSelected());
			
			refreshAll(false, true);
			
		} else if(event.getSource() == this.voxelsCheck) {
			
			if(this.dataType == null) {
				return;
			}
			// update data type
			this.dataType.setOptionGetVoxels(this.voxelsCheck.isSelected());
			
			refreshAll(false, true);
			
		}
	}

	// ###
	// ### ToolAction.Listener
	
	@Override
	public final void actionPerformed(ToolAction action) {
		
		if(action == this.sourceFileAction) {
			
			if(this.dataType == null) {
				return;
			}
			
			// A blank field opens the dialog with no start path; the dialog offers only the source
			// formats.
			String sourceFile = this.sourceFileField.getText();
			if((sourceFile != null) && (sourceFile.trim().length() == 0)) {
				sourceFile = null;
			}
			
			String title = POINT_CLOUD_DETECTION_DIALOG_TITLE +
					" - " + Settings.getLanguage("point_cloud_detection.source_file","Choose source file") ;
			String pathname = FileSelection.selectReadFile(
					title,
					null,
					sourceFile,
					PointCloudDetectionDataType.SOURCE_FORMATS,
					PointCloudDetectionDataType.SOURCE_DESCRIPTIONS);

			// A cancelled dialog changes nothing. Otherwise the old value is cleared first and the
			// new path stored only if it is an existing file, so a chosen path that is not an
			// existing file leaves the source empty.
			if(pathname != null) {
				// reset datasetname
				this.dataType.setSourceDataSetName(null);

				// update data type
				this.dataType.setSourceFile(null);
				File pathfile = new File(pathname);
				if(pathfile.exists() && (pathfile.isFile())) {
					this.dataType.setSourceFile(pathfile.getAbsolutePath());
				}
				
				// The dataset name is dropped because the source was picked by hand, and the CRS
				// is recomputed from the new file.
				refreshAll(true, true);
			}
			
		} else if(action == this.sourceDirAction) {
			
			if(this.dataType == null) {
				return;
			}
			
			String sourceDir = this.sourceDirField.getText();
			if((sourceDir != null) && (sourceDir.trim().length() == 0)) {
				sourceDir = null;
			}
			
			String title = POINT_CLOUD_DETECTION_DIALOG_TITLE +
					" - " + Settings.getLanguage("point_cloud_detection.source_dir","Choose source directory");
			String pathname = FileSelection.selectReadDirectoryExt(
					title,
					null,
					sourceDir,
					PointCloudDetectionDataType.SOURCE_FORMATS,
					PointCloudDetectionDataType.SOURCE_DESCRIPTIONS,
					null);
			// Same pattern for a source directory: clear, then keep the absolute path only if it
			// is an existing directory, then recompute the CRS.
			if(pathname != null) {
				// reset datasetname
				this.dataType.setSourceDataSetName(null);

				// update data type
				this.dataType.setSourceDirectory(null);
				File pathfile = new File(pathname);
				if(pathfile.exists() && (pathfile.isDirectory())) {
					this.dataType.setSourceDirectory(pathfile.getAbsolutePath());
				}
				
				refreshAll(true, true);
			}
			
		} else if(action == this.selectionFileAction) {
			
			if(this.dataType == null) {
				return;
			}
			
			String sourceFile = this.selectionFileField.getText();
			if((sourceFile != null) && (sourceFile.trim().length() == 0)) {
				sourceFile = null;
			}
			
			String title = POINT_CLOUD_DETECTION_DIALOG_TITLE +
					" - " + Settings.getLanguage("point_cloud_detection.source_file","Choose source file") ;
			// Selection files use their own format lists; the model's source and CRS are left
			// alone.
			String pathname = FileSelection.selectReadFile(
					title,
					null,
					sourceFile,
					PointCloudDetectionDataType.SOURCE_SELECTION_FORMATS,
					PointCloudDetectionDataType.SOURCE_SELECTION_DESCRIPTIONS);

			if(pathname != null) {
				// update data type
				this.dataType.setSelectionFile(null);
				File pathfile = new File(pathname);
				if(pathfile.exists() && (pathfile.isFile())) {
					this.dataType.setSelectionFile(pathfile.getAbsolutePath());
				}
				
				refreshAll(false, true);
			}
			
		} else if(action == this.selectionDirAction) {
			
			if(this.dataType == null) {
				return;
			}
			
			String sourceDir = this.selectionDirField.getText();
			if((sourceDir != null) && (sourceDir.trim().length() == 0)) {
				sourceDir = null;
			}
			
			String title = POINT_CLOUD_DETECTION_DIALOG_TITLE +
					" - " + Settings.getLanguage("point_cloud_detection.source_dir","Choose source directory");
			String pathname = FileSelection.selectReadDirectoryExt(
					title,
					null,
					sourceDir,
					PointCloudDetectionDataType.SOURCE_SELECTION_FORMATS,
					PointCloudDetectionDataType.SOURCE_SELECTION_DESCRIPTIONS,
					null);
			// A selection directory is kept only if it exists as a directory.
			if(pathname != null) {
				// update data type
				this.dataType.setSelectionDirectory(null);
				File pathfile = new File(pathname);
				if(pathfile.exists() && (pathfile.isDirectory())) {
					this.dataType.setSelectionDirectory(pathfile.getAbsolutePath());
				}
				
				refreshAll(false, true);
			}
			
		} else if(action == this.targetLocationAction) {
			
			if(this.dataType == null) {
				return;
			}
			
			String targetLocation = this.targetLocationField.getText();
			if((targetLocation != null) && (targetLocation.trim().length() == 0)) {
				targetLocation = null;
			}
			
			String title = POINT_CLOUD_DETECTION_DIALOG_TITLE + 
					" - " + Settings.getLanguage("point_cloud_detection.target_dir","Choose target location");
			// The target location is kept only if it exists as a directory; no CRS lookup follows.
			String pathname = FileSelection.selectDirectory(
					title,
					null,
					targetLocation);

			if(pathname != null) {
				// update data type
				this.dataType.setTargetLocation(null);
				File pathfile = new File(pathname);
				if(pathfile.exists() && (pathfile.isDirectory())) {
					this.dataType.setTargetLocation(pathfile.getAbsolutePath());
				}

				refreshAll(false, true);
			}
			
		}
	}
	

	// ###
	// ### AnalyzerListener
	
	public final void finishedAnalyzing() {
		
		// Each of the four analyzer callbacks differs only in the progress bar state shown, and
		// each then calls cancelProcess on the task manager with this panel.
		ManageProjectUtils.finishedAnalyzing(this.progressBar);
		
		getTaskManager().cancelProcess(this);
		
	}
	public final void failedAnalyzing() {
		
		ManageProjectUtils.failedAnalyzing(this.progressBar);
		
		getTaskManager().cancelProcess(this);
		
	}
	public final void cancelledAnalyzing() {
		
		ManageProjectUtils.cancelledAnalyzing(this.progressBar);
		
		getTaskManager().cancelProcess(this);
		
	}
	public final void stoppedAnalyzing() {
		
		ManageProjectUtils.stoppedAnalyzing(this.progressBar);
		
		getTaskManager().cancelProcess(this);
		
	}

	// ###
	// ### IParameterListener

	// not used
	public final void change(String parameterName) {
		
	}
	// not used
	public final void selectComponentsWithDependentParameterNames(String parameterName) {
		
	}
	// not used
	public final void enabledComponentsWithDependentParameterNames(String parameterName) {
		
	}
	
	// ###
	// ### IDelegateJobListener

	/**
	 * Collects properties and parameters.
	 * @param dataType
	 * @return
	 */
	private TreeMap<String, Object> collectParameters(PointCloudDetectionDataType dataType) {
		// Parameters are merged into one sorted map only for detectors that exist and whose output
		// is checked. Later merges overwrite equal keys, so if the box and voxel detectors both
		// define "x", the voxel value stays.
		TreeMap<String, Object> parameters = new TreeMap<String, Object>();
		
		if((this.boxPreferences != null) && (dataType.getOptionGetBoxes())) {
			parameters.putAll(this.boxPreferences.getEditParameters());
		}
		if((this.seedPointPreferences != null) && (dataType.getOptionGetSeedPoints())) {
			parameters.putAll(this.seedPointPreferences.getEditParameters());
		}
		if((this.voxelPreferences != null) && (dataType.getOptionGetVoxels())) {
			parameters.putAll(this.voxelPreferences.getEditParameters());
		}
		
		return parameters;
	}
	
	public final boolean canDelegateToOrStartNow() {
		return true;
	}
	
	public final boolean delegateTo() {
		// Saves the current setup as a batch task instead of running it now.
		Message.print("ControlPanel", "Save Point Cloud Detection");
		
		if(this.dataType == null) {
			return false;
		}
		
		// The task is named after the model's extension directory and typed
		// "Point_Cloud_Detection", the type getLabel and processTask filter on.
		String name = this.dataType.getExtensionDirectory().getName();
		// batch file & context
		String sourcePath = this.dataType.getSourceLocation();
		
		String id = getTaskManager().saveTask(
				name,
				"Point_Cloud_Detection",
				sourcePath,
				null,
				new Date()
				);
		// A null id means the task was not saved; both files below are keyed by this id, so they
		// cannot be written without it.
		if(id == null) {
			return false;
		}
		
		// parameters
		File parametersFile = TaskSeriesManager.saveParametersTaskIdFile(
				id,
				collectParameters(this.dataType)
			);
		// Missing parameter or property files throw, leaving the already saved task entry without
		// them.
		if(parametersFile == null) {
			throw new RuntimeException("ControlPanel : Unable to save parameters task-id file!");
		}
		
		// properties
		File propertiesFile = TaskSeriesManager.savePropertiesTaskIdFile(
				id,
				this.dataType.getProperties()
			);
		if(propertiesFile == null) {
			throw new RuntimeException("ControlPanel : Unable to save properties task-id file!");
		}
		
		// init file
		getTaskManager().init();
		
		return true;
	}
	
	public final boolean startNow() {
		Message.print("ControlPanel", "Start Point Cloud Detection");
		
		if(this.dataType == null) {
			return false;
		}
		
		// monitor
		ManageProjectUtils.clearProgressMonitor(this.progressBar);
		
		// test parameters
		TreeMap<String, Object> parameters = collectParameters(this.dataType);
		// The parameters are collected from the current checkboxes and preferences at start time
		// and logged before use.
		PropertiesUtils.printParameters(parameters);
		
		// The analyzer receives the live model, the parameters and the progress bar's monitor, the
		// same monitor that cancelNow and stopNow use for their requests.
		this.analyzer.setAttributes(
				this.dataType,
				parameters,
				this.progressBar.getMonitor()
			);
		
		this.analyzer.startAnalyze();
		
		return true;
	}
	
	@SuppressWarnings("deprecation")
	public final boolean cancelNow() {
		Message.print("ControlPanel", "Cancel Point Cloud Detection");
		
		if(this.dataType == null) {
			return false;
		}
		
		// start cancel
		this.progressBar.getMonitor().requestCancel();
		
		return true;
	}
	
	@SuppressWarnings("deprecation")
	public final boolean stopNow() {
		Message.print("ControlPanel", "Stop Point Cloud Detection");
		
		if(this.dataType == null) {
			return false;
		}
		
		// start stop
		this.progressBar.getMonitor().requestStop();
		
		return true;
	}
	
	public final String getLabel(ProcessTask processTask) {
		try {
			// Only tasks typed "Point_Cloud_Detection" get a label; other types, a missing import
			// task or any exception yield null.
			String taskType = processTask.getTaskType();
			if(!taskType.equals("Point_Cloud_Detection")) {
				return null;
			}
			ImportTask importTask = processTask.getImportTask();
			if(importTask == null) {
				return null;
			}
			
			String taskId = importTask.getId();
			Properties properties = TaskSeriesManager.getPropertiesWithTaskId(taskId);
			if(properties == null) {
				// With no stored properties one message is returned; otherwise the choice depends
				// on whether the stored properties report results.
				return TaskSeriesManager.MESSAGE_10;
			}
			
			if(PointCloudDetectionDataType.hasResults(properties)) {
				return TaskSeriesManager.MESSAGE_4;
			}
			
			// has no results !!!
			return TaskSeriesManager.MESSAGE_3;
		} catch(Exception e) {
			Message.printError("ControlPanel", e, "Error while get label 'Point_Cloud_Detection'");
			return null;
		}
	}
	
	// #################################
	// ### ITaskListener

	public final void processTask(ProcessTask processTask) {
		
		String taskType = processTask.getTaskType();
		
		// Other extensions' task types are ignored.
		if(!taskType.equals("Point_Cloud_Detection")) {
			return;
		}
		
		Message.print("ControlPanel", "Process Task : " + taskType);
		
		ImportTask importTask = processTask.getImportTask();
		if(importTask == null) {
			return;
		}
		
		try {
			// taskId
			String taskId = importTask.getId();
			Message.print("ControlPanel", "Task Id : " + taskId);

			// properties
			Properties properties = TaskSeriesManager.getPropertiesWithTaskId(taskId);
			if(properties == null) {
				return;
			}
			Message.print("ControlPanel", "Properties = " + properties);
			
			// parameters
			TreeMap<String, Object> parameters = TaskSeriesManager.getParametersWithTaskId(taskId);
			if(parameters == null) {
				return;
			}
			Message.print("ControlPanel", "Parameters = " + parameters);

			// data type
			PointCloudDetectionDataType dataType = new PointCloudDetectionDataType(this);
			boolean opened = dataType.openProjectFromTaskManager(properties);
			if(!opened) {
				processTask.setProgress(TaskSeriesManager.PROGRESS_FAILED);
				return;
			}
			
			// analyze
			boolean success = AnalyzePointCloudDetection.analyze(dataType, parameters, processTask.getProgressMonitor());
			if(success) {
				processTask.setProgress(TaskSeriesManager.PROGRESS_READY);
			} else {
				processTask.setProgress(TaskSeriesManager.PROGRESS_FAILED);
			}

		} catch(Exception e) {
			Message.printError("ControlPanel", e, "Error while process task 'Point_Cloud_Detection'");
			processTask.setProgress(TaskSeriesManager.PROGRESS_ERROR);
		}
			
	}
	public final void removeTask(ProcessTask processTask) {
		// Only filters by task type; no cleanup is done here for this panel's tasks.
		String taskType = processTask.getTaskType();
		
		if(!taskType.equals("Point_Cloud_Detection")) {
			return;
		}
		
	}
	
	// ###
	// ### DropTextField.TargetListener
	
	public final boolean dropText(JTextField field) {
		
		// busy
		if(isBusy()) {
			// Drops are refused while busy so the running job's settings stay fixed.
			return false;
		}
		
		// SOURCE
		if(this.sourceFileField == field) {
			// get file
			String pathname = field.getText();
			// A dropped source file must exist as a file and have one of the source extensions;
			// otherwise false is returned.
			File file = new File(pathname);
			if(!file.isFile()) {
				return false;
			}
			// test extension
			if(!ManageProjectUtils.isFileWithExtension(
					PointCloudDetectionDataType.SOURCE_FORMATS,
					file)) {
				return false;
			}
			
			// Dropping a file while in directory mode, or without a model, switches the model to
			// file mode first, just as setPointCloudSelectionFile does.
			if((this.dataType==null) || (this.dataType.isSourceDirOption())) {
				// reset option
				this.sourceFileRadio.setSelected(true);
				// init data-type
				initDataType();
			}
			
			// reset datasetname
			this.dataType.setSourceDataSetName(null);
			
			// update
			this.dataType.setSourceFile(file.getAbsolutePath());
			
			// The CRS is recomputed because the source changed.
			refreshAll(true, true);
			return true;
			
		} else if(this.sourceDirField == field) {
			// get file
			String pathname = field.getText();
			File file = new File(pathname);
			if(!file.isDirectory()) {
				return false;
			}
			
			// A dropped directory switches the model to directory mode if needed, and the CRS is
			// recomputed afterwards.
			if((this.dataType==null) || (this.dataType.isSourceFileOption())) {
				// reset option
				this.sourceDirRadio.setSelected(true);
				// init data-type
				initDataType();
			}
			
			// datasetname
			this.dataType.setSourceDataSetName(null);
			
			// update
			this.dataType.setSourceDirectory(file.getAbsolutePath());

			refreshAll(true, true);
			return true;
			
		}
		
		// SELECTION
		else if(this.selectionFileField == field) {
			// Selection drops need a model with selection files turned on; the file drop also
			// needs a selection extension, and each drop forces the matching selection option.
			if(this.dataType == null) {
				return false;
			}
			// test source options
			if(!this.dataType.getUsePointCloudSelectionFiles()) {
				return false;
			}
			
			// get file
			String pathname = field.getText();
			File file = new File(pathname);
			if(!file.isFile()) {
				return false;
			}
			// test extension
			if(!ManageProjectUtils.isFileWithExtension(
					PointCloudDetectionDataType.SOURCE_SELECTION_FORMATS,
					file)) {
				return false;
			}
			
			if(this.dataType.isSelectionDirOption()) {
				// reset option
				this.dataType.setSelectionFileOption();
			}
			
			// update
			this.dataType.setSelectionFile(file.getAbsolutePath());
			
			refreshAll(false, true);
			return true;
			
		} else if(this.selectionDirField == field) {
			if(this.dataType == null) {
				return false;
			}
			// test source options
			if(!this.dataType.getUsePointCloudSelectionFiles()) {
				return false;
			}
			
			// get file
			String pathname = field.getText();
			File file = new File(pathname);
			if(!file.isDirectory()) {
				return false;
			}
			
			if(this.dataType.isSelectionFileOption()) {
				// reset option
				this.dataType.setSelectionDirOption();
			}
			
			// update
			this.dataType.setSelectionDirectory(file.getAbsolutePath());
			
			refreshAll(false, true);
			return true;
			
		}
		
		// TARGET
		else if(this.targetLocationField == field) {
			if(this.dataType == null) {
				return false;
			}
			
			// test enable location field
			if(!this.targetLocationField.isEnabled()) {
				return false;
			}
			
			// get file
			String pathname = field.getText();
			File file = new File(pathname);
			// Only an existing directory is accepted as target location; the CRS is not
			// recomputed.
			if(!file.isDirectory()) {
				return false;
			}
			
			// update
			this.dataType.setTargetLocation(file.getAbsolutePath());
			
			refreshAll(false, true);
			return true;
			
		}
		
		return false;
	}
	
	
	// ############################################
	// ### KeyListener
	
	@Override
	public final void keyTyped(KeyEvent e) {

	}
	@Override
	public final void keyPressed(KeyEvent e) {
		
	}
	@Override
	public final void keyReleased(KeyEvent e) {
		
		// Ignored while busy or without a model, so typing cannot change a running job's target
		// name.
		if(isBusy()) {
			return;
		}
		
		if(this.dataType == null) {
			return;
		}
		
		if(e.getSource() == this.targetNameField) {
			String targetName = this.targetNameField.getText();
			// A blank name is stored as null, which makes the readiness test fail. Only enabled
			// state and counts are refreshed, not refreshAll, so the "new_dataset" default is not
			// pushed back into the field while the user types.
			if((targetName != null) && (targetName.trim().length() == 0)) {
				targetName = null;
			}
			this.dataType.setTargetName(targetName);
			
			enabledComponents();
			setResultsLabel();
			
		}
		
	}
	
	
}
