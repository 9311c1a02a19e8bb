/*
 * Builds the side-bar panel for generating contour lines from a data set's 3D points, and manages
 * the project behind it. The panel holds at most one ContourLinesDataType at a time, null when no
 * project is open. The project menu actions create, dispose or replace it and then call refreshAll
 * so that the widgets, menu items and project name follow its state. The start action runs a
 * worker thread that builds the point list through the data type and then calls createContours.
 * createContours triangulates the points, collects paths for each height, turns them into a model,
 * stores it in an in-memory data set and writes an output file with a descriptor. The volatile
 * running flag locks the UI during a run, and the same start button then requests cancellation
 * through the progress monitor.
 */
package com.torvibex.app.ext.contour_lines.control;

import com.torvibex.app.ext.contour_lines.ContourLinesExtension;
import com.torvibex.app.ext.contour_lines.contour.ContourGenerator;
import com.torvibex.app.ext.contour_lines.datatype.ContourLinesDataType;
import com.torvibex.app.ext.contour_lines.legend.ContourLegend;
import com.torvibex.app.ext.contour_lines.model.Triangulator;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.orbit.system.dataset.operation.change.SetModels;
import com.torvibex.orbitx.interactive.path3D.FenceComponent;
import com.torvibex.orbitx.interactive.path3D.TrajectoryTrimManager;
import com.torvibex.orbitx.interactive.path3D.draw.Mapcanvas2DOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.Mapcanvas3DOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.MapcanvasGLOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawObject;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawUtils;
import com.torvibex.orbitx.interactive.path3D.publics.IFenceListener;
import com.torvibex.orbitx.interactive.path3D.publics.IOverlayDrawContext;
import com.torvibex.orbitx.interactive.path3D.range.IRangeOfInterest;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterestComponent;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterestObject;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.resourcebrowser.ResourceBrowser;
import com.torvibex.orbitx.uif.resourcebrowser.resource.Resource;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.progress.DefaultProgressMonitor;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.IManageProject;
import com.torvibex.orbitx.uif.util.project.ManageProjectPanel;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.util.project.OpenProject;
import com.torvibex.orbitx.uif.util.textfield.NumericJTextField;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.orbitx.uif.viewer.clip.SliceViewManager;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.Files;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.StatusList;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Each component built in the constructor gets this instance as its listener: the fence component,
 * the range-of-interest component, the start action, the TIN check box and the step field. So
 * every UI callback below lands on this one object.
 */
public final class ControlPanel implements IFenceListener, IOverlayDrawContext, IRangeOfInterest, IManageProject,
		ToolAction.Listener, ActionListener, FocusListener {
	/**
	 * Localized texts are resolved once, at class load, with the English text as fallback. The
	 * dialog title is reused for the fence component and for the project error and delete prompts.
	 */
	public static final String CONTOUR_LINES_DIALOG_TITLE = Settings
			.getLanguage("contour_lines.dialog.title", "Contour Lines");
	public static final String CONTOUR_LINES_LABEL = Settings.getLanguage("contour_lines.label", "Contours");
	public static final String CONTOUR_LINES_NAME = Settings.getLanguage("contour_lines.name", "Contour Lines");

	/**
	 * Owner of the desktop, client, view definition and legend template file used throughout.
	 */
	private ContourLinesExtension extension;
	private RangeOfInterestComponent rangeOfInterestComponent;
	/**
	 * The current project. Null means no project is open, and most methods below branch on this to
	 * disable widgets or to return null.
	 */
	private ContourLinesDataType dataType;
	private JPanel mainPanel;
	private ManageProjectPanel manageProjectPanel;
	private ToolAction startAction;
	private JButton actionButton;
	private JLabel stepLabel;
	private JLabel unitLabel;
	private ToolProgressBar progressBar;
	private NumericJTextField stepTextField;
	/**
	 * Read back into the data type only through actionPerformed(ActionEvent); for data sets that
	 * are not point clouds updateFields forces it on.
	 */
	private JCheckBox calculateTinCheckBox;
	/**
	 * Nothing listens to this box; its state is read directly when a run starts.
	 */
	private JCheckBox filterPointCloudCheckBox;
	private FenceComponent fenceComponent;
	private JLabel lengthLabel;
	private JLabel lengthValueLabel;
	/**
	 * Set to true on the UI thread when a run starts and reset by the worker thread when it ends;
	 * volatile so the value written by either thread is seen by the other.
	 */
	private volatile boolean running;

	/**
	 * The widgets are built in dependency order: the fence component needs the range-of-interest
	 * component, and the reference panel is attached only after the fence and length rows exist.
	 * refreshAll runs last, so with dataType still null every control starts disabled and cleared.
	 */
	public ControlPanel(final ContourLinesExtension extension) {
		this.extension = extension;

		// The action is created with this as listener, so its button clicks arrive in
		// actionPerformed(ToolAction).
		this.startAction = ManageProjectUtils.getStartAction(this);

		// Create manage project panel
		this.manageProjectPanel = new ManageProjectPanel(getDesktop(), this, "ext_contour_lines", null,
				null);

		// *******************************************************************
		// Create range of interest with fence component
		// *******************************************************************

		RangeOfInterestObject rangeOfInterestObject = new RangeOfInterestObject(CONTOUR_LINES_LABEL);
		// Turns on the area option so the range of interest can use a fence outline as its
		// reference.
		rangeOfInterestObject.setOptionAreaAvailable();
		rangeOfInterestComponent = new RangeOfInterestComponent(rangeOfInterestObject, this);

		this.fenceComponent = new FenceComponent(extension.getApplication(), rangeOfInterestComponent, CONTOUR_LINES_DIALOG_TITLE);
		this.fenceComponent.setSuffixName("Contour Lines");
		// Keeps the fence data set out of the data set list and turns off zooming to it.
		this.fenceComponent.setShowFenceDataSetInDataSetList(false);
		this.fenceComponent.setZoomToDataSet(false);
		// Fence changes come back through changedDataSet, which stores the new fence in the data
		// type and redraws.
		this.fenceComponent.addFenceListener(this);

		JPanel panelFence = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		panelFence.add(this.fenceComponent.getComponent());

		this.lengthLabel = ManageProjectUtils.getLabelLength();
		this.lengthValueLabel = OrbitComponents.createLabel("");

		JPanel panelLength = OrbitComponents.createPanel(new HorizontalLayout());
		panelLength.add(this.lengthLabel, HorizontalLayout.place(0));
		panelLength.add(this.lengthValueLabel, HorizontalLayout.place(0));

		// *******************************************************************
		// Calculate options
		// *******************************************************************
		this.stepTextField = new NumericJTextField(1.0, 5, 5);
		// Focus events drive both clearing the progress text (focusGained) and validating the
		// typed step (focusLost).
		this.stepTextField.addFocusListener(this);
		// Placeholder only; updateFields later writes either "0.0" or the project's step size into
		// the field.
		this.stepTextField.setValue(0.0);
		
		// The button comes from the start action, so enabledComponents only swaps its text between
		// start and cancel; the click handling stays in actionPerformed(ToolAction).
		actionButton = startAction.createButton();

		JPanel panelButton = ManageProjectUtils.getButtonPanel();
		panelButton.add(this.actionButton);

		// Create labels
		this.stepLabel = OrbitComponents
				.createLabel(Settings.getLanguage("contour_lines.label.contour_step", "Step") + " : ");
		this.stepLabel.setToolTipText(Settings.getLanguage("contour_lines.label.contour_step.tooltip", "Contour step size"));
		this.unitLabel = OrbitComponents.createLabel("m");
        this.calculateTinCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("contour_lines.checkbox.calculate_tin", "Calculating with TIN"));
        // TIN choices are pushed to the data type as soon as they change, not at run start.
        this.calculateTinCheckBox.addActionListener(this);
        this.filterPointCloudCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("contour_lines.checkbox.filtering_pc", "Filter Point Cloud") );
		this.progressBar = new ToolProgressBar();
		
		// Create main range of interest
		JPanel panelRangeOfInterest = OrbitComponents.createPanel(new VerticalLayout(0, 0.0F));
		panelRangeOfInterest.add(panelFence, VerticalLayout.place(0, true, true));
		panelRangeOfInterest.add(panelLength, VerticalLayout.place(0, true, true));
		// The fence and length rows become the area reference panel shown by the range-of-interest
		// component.
		rangeOfInterestComponent.setReferencePanelArea(panelRangeOfInterest);
		
		// Step / unit
		JPanel panelStepUnit = OrbitComponents.createPanel(new HorizontalLayout());
		panelStepUnit.add(this.stepLabel, HorizontalLayout.place(0));
		panelStepUnit.add(this.stepTextField, HorizontalLayout.place(2));
		panelStepUnit.add(this.unitLabel, HorizontalLayout.place(2));
		
		// Create options panel
		JPanel panelOptions = OrbitLookAndFeel.createSideBarPanel(new VerticalLayout());
		panelOptions.add(panelStepUnit, VerticalLayout.place(0, true));
		panelOptions.add(this.calculateTinCheckBox, VerticalLayout.place(10, true));
		panelOptions.add(this.filterPointCloudCheckBox, VerticalLayout.place(10, true));
		panelOptions.add(ManageProjectUtils.getProgressPanel(panelButton, this.progressBar), VerticalLayout.place(10, true));
		
		// Create panel with titled border for the calculate options
		JPanel panelCalculate = OrbitLookAndFeel.createSideBarTitledPanel(
				Settings.getLanguage("contour_lines.label.calculate", "Calculate"),
				new JComponent[] { panelOptions });

		// *******************************************************************
		// View settings
		// *******************************************************************
		JPanel sideBarViewSettings = OrbitLookAndFeel.createSideBarPanel();
		// The view-setting check boxes belong to the range-of-interest component;
		// enabledComponents decides which are active.
		sideBarViewSettings.add(rangeOfInterestComponent.getPanelViewSettingCheckBoxes());
		
		// Create panel with titled border
		JPanel panelViewSettingsWithBorder = ManageProjectUtils.getBlockPanelViewSettings(sideBarViewSettings);

		// Create main panel
		mainPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0F));
		// Vertical order of the side bar: project management, range of interest, calculation
		// options, view settings.
		mainPanel.add(this.manageProjectPanel.getComponent(), VerticalLayout.place(0, true));
		mainPanel.add(rangeOfInterestComponent.getComponent(), VerticalLayout.place(2, true));
		mainPanel.add(panelCalculate, VerticalLayout.place(2, true));
		mainPanel.add(panelViewSettingsWithBorder, VerticalLayout.place(2, true));

		// With no project yet, this clears the fields and disables all controls except the project
		// panel.
		refreshAll();
		
		// Create overlay drawer
		new Mapcanvas2DOverlay(this);
		new Mapcanvas3DOverlay(this);
		new MapcanvasGLOverlay(this);
	}

	public final RangeOfInterestComponent getRangeOfInterestComponent() {
		return rangeOfInterestComponent;
	}

	public final JComponent getComponent() {
		return mainPanel;
	}

	/**
	 * Three states. While running, the inputs are locked. When idle with a project, controls are
	 * enabled according to the data set kind and the fence directory. When idle without a project,
	 * everything is disabled.
	 */
	protected final void enabledComponents() {
		if (running) {
			rangeOfInterestComponent.enabledComponents(false);
			fenceComponent.enabledComponents(false);
			lengthLabel.setEnabled(false);
			lengthValueLabel.setEnabled(false);
			// The button is not disabled while running, because a second click on the same action
			// is what requests cancellation.
			actionButton.setText(OrbitNaming.getCancelText());
			stepTextField.setEnabled(false);
			calculateTinCheckBox.setEnabled(false);
			filterPointCloudCheckBox.setEnabled(false);
			rangeOfInterestComponent.disabledViewSettingCheckBoxes();
		} else {
			actionButton.setText(OrbitNaming.getStartText());
			if (dataType != null) {
				rangeOfInterestComponent.enabledComponents(true);
				// The fence controls are only usable when the project's fence directory exists on
				// disk; refreshAll sets that directory in updateFields just before this runs.
				if ((fenceComponent.getFenceDirectory() != null) && fenceComponent.getFenceDirectory().exists()) {
					fenceComponent.enabledComponents(true);
				} else {
					fenceComponent.enabledComponents(false);
				}
				lengthLabel.setEnabled(true);
				lengthValueLabel.setEnabled(true);
				stepLabel.setEnabled(true);
				unitLabel.setEnabled(true);
                // The TIN option is only offered for point-cloud data set types; for other types
                // updateFields has already forced TIN on.
                if(dataType.isPointCloudDataSetType()) {
                    calculateTinCheckBox.setEnabled(true);
                } else {
                    calculateTinCheckBox.setEnabled(false);
                }
                filterPointCloudCheckBox.setEnabled(true);
                // Only the third view-setting flag depends on the project; it is true when the
                // data type holds a fence outline.
                rangeOfInterestComponent.enabledViewSettingCheckBoxes(false, false, dataType.getFence() != null, false, false);
				stepTextField.setEnabled(true);
				actionButton.setEnabled(true);
			} else {
				rangeOfInterestComponent.enabledComponents(false);
				fenceComponent.enabledComponents(false);
				lengthLabel.setEnabled(false);
				lengthValueLabel.setEnabled(false);
				stepLabel.setEnabled(false);
				unitLabel.setEnabled(false);
                calculateTinCheckBox.setEnabled(false);
                filterPointCloudCheckBox.setEnabled(false);
                rangeOfInterestComponent.disabledViewSettingCheckBoxes();
				stepTextField.setEnabled(false);
				actionButton.setEnabled(false);
			}
		}
	}

	/**
	 * Skipped while running, so a run's settings are not overwritten from the data type
	 * mid-calculation. Otherwise it loads the fence, step size, TIN choice and filter level from
	 * the current project, or resets to defaults when there is none.
	 */
	private void updateFields() {
		if (!running) {
			if (dataType != null) {
				// The fence directory must be set first, because the fence data set handed to the
				// data type on the next line is read from the component after that change.
				fenceComponent.setFenceDirectory(dataType.getFenceDirectory(), null);
				dataType.setFence(fenceComponent.getFenceDataSet());
				stepTextField.setText("" + dataType.getContourStepSize());
				ManageProjectUtils.clearProgressMonitor(progressBar);
                // For other data set types TIN is forced on in both the check box and the data
                // type, so a run never uses a stale non-TIN setting.
                if(dataType.isPointCloudDataSetType()) {
                    calculateTinCheckBox.setSelected(dataType.calculateWithTin());
                } else {
                    calculateTinCheckBox.setSelected(true);
                    dataType.setCalculateWithTin(true);
                }
                // A filter level of 0 hides the filter box and clears it. Any other level shows it
                // selected with the level in the label; for example, level 3 gives "Filter Point
                // Cloud (level:3)".
                int filterLevel = dataType.getFilterLevel();
                if(filterLevel == 0) {
                    filterPointCloudCheckBox.setVisible(false);
                    filterPointCloudCheckBox.setSelected(false);
                } else {
                    filterPointCloudCheckBox.setVisible(true);
                    filterPointCloudCheckBox.setSelected(true);
                    String label = Settings.getLanguage("contour_lines.checkbox.filtering_pc", "Filter Point Cloud") + " (level:" + filterLevel + ")";
                    filterPointCloudCheckBox.setText(label);
                }
			} else {
				// With no project the fence is cleared and the defaults are restored: step "0.0",
				// TIN on, filter box hidden.
				fenceComponent.setFenceDirectory(null, null);
				stepTextField.setText("0.0");
				ManageProjectUtils.clearProgressMonitor(progressBar);
                calculateTinCheckBox.setSelected(true);
                filterPointCloudCheckBox.setVisible(false);
                filterPointCloudCheckBox.setSelected(false);
				rangeOfInterestComponent.selectViewSettingCheckBoxes();
			}
			rangeOfInterestComponent.refreshReferencePanels();
			// Only a point-cloud data set hands its active file to the fence component; every
			// other case clears it.
			if(this.dataType != null) {
				if(dataType.isPointCloudDataSet()) {
					fenceComponent.setPointCloudFile(dataType.getFileActiveDataSet());
				} else {
					fenceComponent.setPointCloudFile(null);
				}
			} else {
				fenceComponent.setPointCloudFile(null);
			}
			updateLength();
		}
	}

	/**
	 * Shows the fence length text from the data type, or an empty label with no project.
	 */
	private void updateLength() {
		if (dataType == null) {
			lengthValueLabel.setText("");
		} else {
			lengthValueLabel.setText(dataType.getFenceLength());
		}
	}

	/**
	 * The project menu's enabled state depends only on whether a run is in progress.
	 */
	protected final void enabledMenuItems() {
		manageProjectPanel.enabledMenuItems(running);
	}

	public final ContourLinesDataType getDataType() {
		return dataType;
	}

	private void createDataType() {
		dataType = new ContourLinesDataType(this);
	}

	/**
	 * Closes the current data type before dropping it. Callers pair this with createDataType so
	 * only one project is open at a time.
	 */
	private void disposeDataType() {
		if (dataType != null) {
			dataType.close();
		}
		dataType = null;
	}

	public final UIFDesktop getDesktop() {
		return extension.getDesktop();
	}

	public final DataSetList getDataSetList() {
		return getDesktop().getDataSetList();
	}

	public final I_OrbitClient getOrbitClient() {
		return extension.getOrbitClient();
	}
	
	public final I_ViewportComponent getViewportComponent2D() {
		return getDesktop().getViewportComponent2D();
	}
	
	public final ViewerComponent getViewerComponent3D() {
		return getDesktop().getViewerComponent3D();
	}
	
	public final ViewerComponent getViewerComponentGL() {
		return getDesktop().getViewerComponentGL();
	}

	public final SliceViewManager getSliceViewManager() {
		return getDesktop().getSliceViewManager();
	}

	public final ViewerGroup getViewerGroup() {
		return getDesktop().getViewingManager().getViewerGroup();
	}
	
	/**
	 * Redraws the 2D and 3D views; the GL viewer is not asked to render here.
	 */
	private void renderViewers() {
		getViewportComponent2D().render();
    	getViewerComponent3D().render();
    }

	public final ViewDefinition getViewDefinition() {
		return extension.getViewDefinition();
	}

	private void updateProjectName() {
		if (dataType == null) {
			manageProjectPanel.setTextFieldNameProject(null);
		} else {
			manageProjectPanel.setTextFieldNameProject(dataType.getNameProject());
		}
	}

	/**
	 * Lets the project panel preselect a data set the first time the side bar opens, but only
	 * while no project is loaded.
	 */
	public final void selectDataSetInComboBoxWhenOpeningSidebarFirstTime() {
		if (dataType == null) {
			manageProjectPanel.selectDataSetInComboBoxWhenOpeningSidebarFirstTime();
		}
	}

	/**
	 * updateFields runs before enabledComponents because the latter checks the fence directory
	 * that updateFields sets from the project.
	 */
	private void refreshAll() {
		updateFields();
		enabledComponents();
		enabledMenuItems();
		updateProjectName();
		manageProjectPanel.updateOpenListManager();
	}
	
	/**
	 * Builds a 3D model with one attribute set, "Attributes", holding the "Height" value used as
	 * both the primary and the map-tip attribute. Each map entry becomes one line object whose
	 * parts are all parts of all paths for that level. For example, {100.0: [p1 with 2 parts, p2
	 * with 1 part]} gives one object with 3 parts and Height 100.0.
	 */
	public static Model generateContourModel(Map<Double, SPath[]> mapLevelStrips) {

		AttributeSetDefinition pathAttributeSetDefinition=new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
		pathAttributeSetDefinition.add(new AttributeDefinition("Height", "", 7, null));
		
		ModelDefinition pathModelDefinition=new ModelDefinition(1L, "Model", CoordinateModel.CM_3D, 5, 1);
		pathModelDefinition.setPrimaryAttributeSet("Attributes");
		pathModelDefinition.setPrimaryAttribute("Height");
		pathModelDefinition.setMapTipAttributeSet("Attributes");
		pathModelDefinition.setMapTipAttribute("Height");
		pathModelDefinition.addAttributeSet(pathAttributeSetDefinition);
		Model pathModel=Model.create(pathModelDefinition);	
		
		int count=1;
		// Object order follows the map's key iteration; for the HashMap built in createContours
		// that order is not sorted by height.
		for(Double level : mapLevelStrips.keySet()) {
			SPath allpath = new SPath(CoordinateModel.CM_3D);
			for(SPath p : mapLevelStrips.get(level)) {
				for(int i=0; i<p.getPartCount(); i++) {
					allpath.addPart(p.getPart(i));
				}
			}
			
			// Each attribute set carries the level as its only value, matching the single "Height"
			// definition above.
			AttributeSet as=AttributeSet.create(pathAttributeSetDefinition, 1L, new Object[] { level.doubleValue() }, true);
			// count++ numbers the objects 1, 2, 3… in iteration order.
			pathModel.addObject(new SpatialInformationObject(count++,new SpatialLine(allpath),new AttributeSet[] {as}), true);
		}
		
		return pathModel;
	}
	
	
    /**
     * Runs on the worker thread. It returns null on success, a message string on failure or on an
     * early cancel, and null again if cancellation is noticed right after contour calculation. The
     * stages are: points, heights, triangulation, contours, model, in-memory data set, output file
     * with descriptor, then workspace update. Any exception is turned into an error message.
     */
    protected static String createContours(ContourLinesDataType dataType, boolean calculateWithTin, File ogl,DefaultProgressMonitor monitor) {
		try {
			String resultMsg = null;
			
			// Get list of 3D-points
			ArrayList pointList = dataType.getPoint3DList();
			// An empty point list stops before any triangulation and becomes the run's result
			// message.
			if (pointList.size() == 0) {
				resultMsg = "No 3D-points available";
			} else {
				Message.print("ControlPanel", "Contours generation started with " + pointList.size() + " points");

				if (monitor != null) {
					monitor.setMessage("Calculate heights");
				}

				HashMap<Double, SPath[]> mapLevelStrips = new HashMap<Double, SPath[]>();
				
				// Calculate heights for the contours
				Double[] heights = dataType.getCalculatedHeights();
				Message.print("ControlPanel", "Heights calculated : " + heights.length);
				
				// Cancellation is checked between stages; an early cancel returns the cancelled
				// text as the result.
				if (monitor != null && monitor.shouldCancel()) {
					resultMsg = OrbitNaming.getCancelledText();
				} else {
					Message.print("ControlPanel", "Triangulate started");
					Triangulator.Result triangulationResult = Triangulator.get(null).triangulate(
							pointList, true, monitor);
					if (triangulationResult == null) {
						resultMsg = "No results";
					} else if (monitor != null && monitor.shouldCancel()) {
						resultMsg = OrbitNaming.getCancelledText();
					} else {
						Message.print("ControlPanel", "Triangulate has result");
						ContourGenerator contourGenerator = new ContourGenerator(triangulationResult);
						Message.print("ControlPanel", "Contours generator created");
						
						if (monitor != null && monitor.shouldCancel()) {
							resultMsg = OrbitNaming.getCancelledText();
						} else {
								if (monitor != null) {
									monitor.setMessage("Calculate contours");
								}

								// calculateContours reports failure with false, which is turned
								// into checkError for the branch below.
								boolean retval = contourGenerator.calculateContours(heights, monitor);
								boolean checkError = !retval;

							// A cancel during contour calculation returns null here; the worker's
							// own shouldCancel check then shows the cancelled text.
							if(monitor.shouldCancel()) {
								Message.print("ControlPanel", "Cancel");
								return null;
							}
							
							Message.print("ControlPanel", "Contours generator started");
							if (checkError) {
								resultMsg = "Create contours failed";
							} else {
								// One map entry per height; equal heights share a key, so a later
								// put replaces the earlier paths.
								for (Double height : heights) {
									mapLevelStrips.put(height, contourGenerator.getPathsFor(height, CoordinateModel.CM_3D));
								}								
								
								if (monitor != null) {
									monitor.setMessage("Create files");
								}
								
								// Create contour legend
								Legend legend = ContourLegend.create(dataType, ogl, "Height");
								
								// Contour-strips to OL-model
								Model pathModel = generateContourModel(mapLevelStrips);
								// Wraps the single contour model and legend so the models can be
								// applied to the memory data set below.
								DataSetUnit dataSetUnit = DataSetUnit.fromName("Contours", new Model[] { pathModel }, legend);

                                I_DataSet memoryDataSet = null;
                                // The memory data set at this location is reused across runs. If
                                // the client cannot find it, adding a workspace resource with that
                                // location creates it, and the lookup is repeated.
                                String outputMemoryLocation = "Contour.memory";
                                I_DataSet inputDataSet = dataType.getOrbitClient().findDataSet(outputMemoryLocation);
                                ResourceBrowser resourceBrowser = dataType.getDesktop().getResourceBrowser();

                                if (inputDataSet == null) {
                                    resourceBrowser.getWorkspaceList().add(new Resource(outputMemoryLocation));
                                    inputDataSet = dataType.getOrbitClient().findDataSet(outputMemoryLocation);
                                }

                                String activeCRS = dataType.getActiveCRS();
                                Message.print("ControlPanel", "Active CRS is '" + activeCRS + "'");
                                // The memory data set takes the active CRS, which is also written
                                // into the output descriptor below.
                                inputDataSet.getDataSetDescription().setCRS(activeCRS);

                                // Replace the models of the memory data set
                                DataSetChangeList dataSetChangeList = DataSetChangeList.fromChange(new SetModels(dataSetUnit.getModels()));
                                inputDataSet.applyChanges(dataSetChangeList, false, new StatusList());
                                // Without a legend template the data set keeps its default legend.
                                if (legend != null) inputDataSet.setLegend(legend);
                                memoryDataSet = inputDataSet;

                                // Load memory data set
                                String outputOVFLocation = dataType.getOutputOVFLocation();

                                // The models are read back from the memory data set by their
                                // definition IDs, one first block each, so the file receives what
                                // the memory data set holds after the change.
                                long[] modelIDs = new long[memoryDataSet.getModelDefinitions().length];
                                for (int i = 0; i < modelIDs.length; i++) {
                                    modelIDs[i] = memoryDataSet.getModelDefinitions()[i].getId();
                                }
                                Model[] models = new Model[modelIDs.length];
                                for (int i = 0; i < modelIDs.length; i++) {
                                    models[i] = memoryDataSet.getModel(modelIDs[i], null, true, true, null).nextBlock();
                                }
                                // The output file and descriptor are only written when the memory
                                // data set has at least one model.
                                if (models.length > 0) {
                                    I_DataSet outputDataSet = dataType.openDataSet(outputOVFLocation);
                                    try {

                                    // save model
                                    outputDataSet.setModels(models, true);

                                    // save descriptor
                                    String outputORDLocation = dataType.getOutputORDLocation();
                                    File ordFile = new File(outputORDLocation);
                                    // An existing descriptor is deleted first so the file written
                                    // next holds only this run's description.
                                    if (ordFile.exists()) {
                                        ordFile.delete();
                                    }
                                    DataSetDescription dataSetDescription = new DataSetDescription(outputOVFLocation);
                                    dataSetDescription.setUserName(dataType.getOutputUserName());
                                    dataSetDescription.setCRS(activeCRS);
                                    Message.print("ControlPanel", "Writing Contour Descriptor File");

                                    ResourceDescriptor.writeFile(ordFile.getPath(), dataSetDescription, outputDataSet.getModelDefinitions());
                                    } finally {

                                    // The finally block always closes the output data set and
                                    // releases it through the data type, even if writing the
                                    // models or descriptor throws.
                                    outputDataSet.close();
                                    dataType.closeDataSet(outputOVFLocation);
                                    }
                                }

                                // old files exists => replace it
                                if (new File(outputOVFLocation).exists()) {
                                    if (resourceBrowser.getWorkspaceList().contains(new Resource(outputOVFLocation))) {
                                        resourceBrowser.getWorkspaceList().remove(new Resource(outputOVFLocation));
                                    }
                                    if (resourceBrowser.getWorkspaceList().contains(new Resource(outputMemoryLocation))) {
                                        resourceBrowser.getWorkspaceList().remove(new Resource(outputMemoryLocation));
                                    }
                                    resourceBrowser.getWorkspaceList().add(new Resource(outputOVFLocation));
                                    DataSetItem dataSetItem = dataType.getDesktop().getDataSetList().find(outputOVFLocation);
                                    if (dataSetItem != null) {
                                        dataSetItem.setVisible(true);
                                    }
                                }
                                // Shows the memory data set too, but only if the data set list
                                // still has an item for it after the workspace changes above.
                                DataSetItem dataSetItem = dataType.getDesktop().getDataSetList().find(outputMemoryLocation);
                                if (dataSetItem != null) {
                                    dataSetItem.setVisible(true);
                                }

							}
						}
					}
				}
			}

			return resultMsg;
		} catch (Exception e) {
			Message.printError("ControlPanel", e, "Error while create contours");
			return "Error create contours";
		}
	}

	/**
	 * The same action starts or cancels depending on running; actions other than startAction are
	 * ignored.
	 */
	public final void actionPerformed(ToolAction action) {
		if (startAction == action) {
			if (running) {
				Message.print("ControlPanel", "Contour Cancel Action");
				// Cancelling only flags the monitor; the worker notices it at its next
				// shouldCancel check.
				progressBar.getMonitor().requestCancel();
			} else {
				Message.print("ControlPanel", "Contour Step Action");
				// Start
				running = true;
				enabledComponents();
				enabledMenuItems();
				// The worker runs two stages: point list, then contours. Every ending resets
				// running, refreshes the enabled states and menu items, finishes the task and
				// clears the cancel flag. The four endings are a cancel or an error after the
				// point list, and a cancel or the final result after the contours.
				Thread thread = new Thread(new Runnable() {
					public void run() {
						progressBar.getMonitor().newIndeterminateTask("Creating point list");

						// Create point list
						double contourStepSize = dataType.getContourStepSize();
						boolean calculateWithTin = dataType.calculateWithTin();
						String resultCreatePointList = dataType.createPointList(contourStepSize,
                                calculateWithTin, filterPointCloudCheckBox.isSelected(), progressBar.getMonitor());
						// Cancel is checked before the result, so a cancelled run shows the
						// cancelled text instead of a partial message.
						if (progressBar.getMonitor().shouldCancel()) {
							Message.print("ControlPanel", "Cancel");
							// Stop
							running = false;
							enabledComponents();
							enabledMenuItems();
							progressBar.getMonitor().finishTask();
							progressBar.getMonitor().setMessage(OrbitNaming.getCancelledText());
							// Clearing the cancel request keeps this run's request from cancelling
							// the next run.
							progressBar.getMonitor().resetCancel();
						} else {
							Message.print("ControlPanel", "Created point list : " + resultCreatePointList);
							// A non-null result from createPointList is an error message and ends
							// the run; null means the points are ready.
							if (resultCreatePointList != null) {
								// Stop
								running = false;
								enabledComponents();
								enabledMenuItems();
								progressBar.getMonitor().finishTask();

								progressBar.getMonitor().setMessage(resultCreatePointList);
								progressBar.getMonitor().resetCancel();
							} else {
								progressBar.getMonitor().newIndeterminateTask("Creating contours");

								// Create contours
								File oglfile = extension.getOlgFile();
								String resultCreateContours = createContours(dataType, calculateWithTin, oglfile, progressBar.getMonitor());

								// This also catches createContours returning null after a cancel,
								// which would otherwise look like success.
								if (progressBar.getMonitor().shouldCancel()) {
									Message.print("ControlPanel", "Cancel");
									// Stop
									running = false;
									enabledComponents();
									enabledMenuItems();
									progressBar.getMonitor().finishTask();
									progressBar.getMonitor().setMessage(OrbitNaming.getCancelledText());
									progressBar.getMonitor().resetCancel();
								} else {
									Message.print("ControlPanel", "Created contours : " + resultCreateContours);
									if (resultCreateContours != null) {
										// Stop
										running = false;
										enabledComponents();
										enabledMenuItems();
										progressBar.getMonitor().finishTask();

										progressBar.getMonitor().setMessage(resultCreateContours);
										progressBar.getMonitor().resetCancel();
									} else {
										// Stop
										running = false;
										enabledComponents();
										enabledMenuItems();
										progressBar.getMonitor().finishTask();
										progressBar.getMonitor().resetCancel();
									}
								}
							}
						}
					}
				});
				thread.start();
			}
		}
	}

	/**
	 * Only the step field registers this listener; focusing it clears the progress text left by
	 * the last run.
	 */
	public final void focusGained(FocusEvent e) {
		ManageProjectUtils.clearProgressMonitor(progressBar);
	}

	/**
	 * Repairs the typed step before storing it. Input that fails to parse becomes "10.0", and a
	 * value of zero or less becomes "0.5"; for example, "-2" is replaced by "0.5". The field's
	 * value is then read back after the repair and stored in the data type.
	 */
	public final void focusLost(FocusEvent e) {
		if(e.getSource() == stepTextField) {
			String value = stepTextField.getText();
			double d = 10.0;
			try {
				d = Double.parseDouble(value);
			} catch (NumberFormatException nfe) {
				stepTextField.setText("10.0");
			}
			if(d <= 0.0) {
				stepTextField.setText("0.5");
			}
			
			if(dataType != null) {
				dataType.setContourStepSize(stepTextField.getValue());
			}
		}
	}

	private void addRecentProject(String recent) {
		manageProjectPanel.addProjectToRecentManager(recent);
	}

	/**
	 * The project file reported to the project manager is the data type's OCL file, or null when
	 * nothing is open.
	 */
	public final File getProjectFile() {
		if (dataType == null) {
			return null;
		} else {
			return dataType.getOCLFile();
		}
	}

	/**
	 * Static lookups by recent-project name; they work without an open project.
	 */
	public final File checkProjectFile(String recent) {
		return ContourLinesDataType.getPathOclFile(recent);
	}

	public final ArrayList<OpenProject> getProjectFiles(String recent) {
		return ContourLinesDataType.getOclFiles(recent);
	}

	public final boolean hasProject() {
		if (dataType == null) {
			return false;
		} else {
			return true;
		}
	}

	public final boolean isProjectFileOpen(File oclFile) {
		if (dataType != null) {
			return dataType.sameOclFile(oclFile);
		}
		return false;
	}

	/**
	 * With a project open, a new project is created for the same active data set; otherwise the
	 * data set selected in the project panel is used. A failed open disposes the new data type,
	 * leaving no project.
	 */
	public final void newMenuAction() {
		Message.print("ControlPanel", "New datatype 'Contour Lines'");
		if (dataType != null) {
			// Read before disposeDataType, which closes the data type and clears the field.
			I_DataSet dataSet = dataType.getActiveDataSet();
			if (dataSet != null) {
				disposeDataType();
				createDataType();
				boolean ok = dataType.openProject(dataSet, false);
				if (! ok) {
					disposeDataType();
				} else {
					addRecentProject(dataType.getRecentFileName());
				}
				refreshAll();
			}
		} else {
			I_DataSet dataSet = manageProjectPanel.getSelectedDataSet();
			if (dataSet != null) {
				createDataType();
				boolean ok = dataType.openProject(dataSet, false);
				if (! ok) {
					disposeDataType();
				} else {
					addRecentProject(dataType.getRecentFileName());
				}
				refreshAll();
			}
		}
	}

	/**
	 * Asks for confirmation, then drops the recent entry, closes the project and deletes its
	 * directory. The directory and recent name are read first because dataType is null after
	 * disposal.
	 */
	public final void deleteMenuAction() {
		Message.print("ControlPanel", "Delete datatype 'Contour Lines'");
		if (dataType != null) {
			if(ManageProjectUtils.showQuestionDeleteProject(mainPanel, CONTOUR_LINES_DIALOG_TITLE)) {
				File file = dataType.getProjectDirectory();
                String recentFileName = dataType.getRecentFileName();
                manageProjectPanel.removeProjectFromRecentManager(recentFileName);

				disposeDataType();
				
				// Delete project directory
				Files.deleteFile(file, true);
				
				refreshAll();
			}
		}
	}

	public final void closeMenuAction() {
		Message.print("ControlPanel", "Close datatype 'Contour Lines'");
		disposeDataType();
		refreshAll();
	}

	/**
	 * Requires an existing file and shows an error dialog otherwise. While a run is in progress
	 * the request is silently ignored. On success the source data set named by the project file is
	 * selected in the data set list.
	 */
	public final void openProject(File file) {
		if ((file != null) && file.exists()) {
			if (!running) {
				Message.print("ControlPanel", "Open datatype 'Contour Lines' with ocl-file '" + file.getPath() + "'");
				disposeDataType();
				createDataType();
				String name = ContourLinesDataType.getSourceFile(file);
				boolean ok = dataType.openProject(file, name);
				if (ok) {
					Message.print("ControlPanel", "Datatype 'Contour Lines' opened");
					ManageProjectUtils.selectDataSetInDatasetList(getDesktop().getDataSetList(), name);
					addRecentProject(dataType.getRecentFileName());
				} else {
					Message.print("ControlPanel", "Can't open datatype 'Contour Lines'");
					// Clears the field so the panel shows no project after a failed open.
					dataType = null;
				}
				refreshAll();
			}
		} else {
			ManageProjectUtils.showErrorNoProjectFile(CONTOUR_LINES_DIALOG_TITLE);
		}
	}

	/**
	 * Ignored while running, and a no-op when the active data set already has this name. A data
	 * set whose description passes correctDataSetType gets a fresh project. A null or unsupported
	 * data set closes the current project instead. Exceptions are only logged.
	 */
	public final void openProjectWithDataSet(I_DataSet dataSet) {
		try {
			if (!running) {
				if(dataSet != null){
					if((dataType != null) && dataType.getActiveDataSetName().equals(dataSet.getDataSetName())) {
						return;
					} else {
						// Check the data format
						DataSetDescription description = dataSet.getDataSetDescription();
						if ((description != null) && ContourLinesDataType.correctDataSetType(description.getDataType())) {
							disposeDataType();
							createDataType();
							boolean ok = dataType.openProject(dataSet, true);
							if (!ok) {
								Message.print("ControlPanel", "Can't open datatype 'Contour Lines'");
								dataType = null;
							} else {
								Message.print("ControlPanel", "Datatype 'Contour Lines' opened");
								addRecentProject(dataType.getRecentFileName());
							}
							refreshAll();
							return;
						}
					}
				}
				
				disposeDataType();
				refreshAll();
			}
		} catch (Exception e) {
			Message.printError("ControlPanel", e, "Error while set datatype 'Contour Lines'");
		}
		
	}

	public final String getSelectedDataSetName() {
		if (dataType == null) {
			return null;
		} else {
			return dataType.getActiveDataSetName();
		}
	}

	/**
	 * The label is stored in the project file; both the read and the write do nothing useful
	 * without a project.
	 */
	public final String getLabelProject() {
		if (dataType == null) {
			return null;
		} else {
			File file = dataType.getProjectFile();
			return ManageProjectUtils.getLabelProject(file);
		}
	}

	public final void writeLabelProject(String value) {
		if (dataType == null) {
			return;
		}
		
		File projectFile = dataType.getProjectFile();
		ManageProjectUtils.writeLabelProject(projectFile, value, "Orbit Contour Lines");
	}

	/**
	 * Returns null rather than an empty list.
	 */
	public final ArrayList<String> getBlackListDataSets() {
		return null;
	}

	/**
	 * Only the TIN check box is wired to this listener, and its choice is stored only while a
	 * project is open.
	 */
	public final void actionPerformed(ActionEvent evt) {
        if((calculateTinCheckBox == evt.getSource()) && (dataType != null)) {
            dataType.setCalculateWithTin(calculateTinCheckBox.isSelected());
        }
    }
    
    /**
     * A new fence changes the stored outline, the length text and the fence view-setting flag, so
     * all three are refreshed before the 2D and 3D views redraw.
     */
    public final void changedDataSet(FenceComponent source, I_DataSet dataSet, boolean dataSetModified) {
    	if(dataType != null) {
    		dataType.setFence(dataSet);
    	}
    	updateLength();
    	enabledComponents();
    	renderViewers();
    }

	/**
	 * Overlays are drawn only while a project is open.
	 */
	public final boolean canRenderOverlay() {
		if (dataType != null) {
			return true;
		}
		return false;
	}

	/**
	 * The overlay hooks that return null contribute nothing to draw; hasFences is the only hook
	 * here that returns content.
	 */
	public final ArrayList<OverlayDrawObject> hasPaths() {
		return null;
	}

	public final ArrayList<OverlayDrawObject> hasShapes() {
		return null;
	}

	public final TrajectoryTrimManager hasBands() {
		return null;
	}

	/**
	 * The fence outline is drawn as an area, in the fence's CRS, only when area display is
	 * switched on and a fence exists.
	 */
	public final ArrayList<OverlayDrawObject> hasFences() {
		ArrayList<OverlayDrawObject> fences = null;
		if (rangeOfInterestComponent.showAreas()) {
			SPath fence = dataType.getFence();
			if (fence != null) {
				fences = OverlayDrawUtils.getListDrawObjects(new SpatialArea(fence), dataType.getFenceCRS());
			}
		}
		return fences;
	}

	public final ArrayList<OverlayDrawObject> hasPointsOfInterest() {
		return null;
	}

	public final OverlayDrawObject hasGroundPlane() {
		return null;
	}

	public final ArrayList<OverlayDrawObject> hasResults() {
		return null;
	}

	/**
	 * Reference panels are shown only while a project is open.
	 */
	public final boolean canDisplayReferencePanels() {
		if (dataType != null) {
			return true;
		}
		return false;
	}

	/**
	 * A method change clears the old progress text and recomputes the enabled states.
	 */
	public final void methodOptionChanged() {
		if (dataType != null) {
			ManageProjectUtils.clearProgressMonitor(progressBar);
			enabledComponents();
		}
	}

	/**
	 * fenceComponent is assigned only after the range-of-interest component has been built with
	 * this as listener, so the null check covers a callback arriving before then.
	 */
	public final void referenceOptionChanged() {
		if (fenceComponent != null) {
			fenceComponent.updateComponent();
		}
	}

	/**
	 * View-setting changes only trigger a redraw when a project exists to draw.
	 */
	public final void viewSettingChanged() {
		if (dataType != null) {
			renderViewers();
		}
	}

	public final boolean disableReferenceComboBox() {
		return false;
	}
}
