package com.torvibex.app.ext.image_coverage.control;

import com.torvibex.app.ext.image_coverage.ImageCoverageExtension;
import com.torvibex.app.ext.image_coverage.analyze.AnalyzeImageCoverage;
import com.torvibex.app.ext.image_coverage.datatype.ImageCoverageDataType;
import com.torvibex.app.ext.image_coverage.model.ImageCoverageDetector;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPanoramaExtension;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IProjectListener;
import com.torvibex.app.framework.Application;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.listeners.DetectorParameterExtListener;
import com.torvibex.detection.listeners.DetectorParameterExtUpdater;
import com.torvibex.detection.model.DetectorAllParametersWindow2;
import com.torvibex.detection.model.IParameterListener;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.interactive.path3D.TrajectoryTrimManager;
import com.torvibex.orbitx.interactive.path3D.areas.AreasOfInterest;
import com.torvibex.orbitx.interactive.path3D.areas.IAreasOfInterest;
import com.torvibex.orbitx.interactive.path3D.draw.Mapcanvas2DOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.Mapcanvas3DOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.MapcanvasGLOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawObject;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawUtils;
import com.torvibex.orbitx.interactive.path3D.publics.IOverlayDrawContext;
import com.torvibex.orbitx.interactive.path3D.range.IRangeOfInterest;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterestComponent;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterestObject;
import com.torvibex.orbitx.uif.crschooser.CRSChooser;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.selection.ObjectList;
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
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.orbitx.uif.viewer.clip.SliceViewManager;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.Components;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Control panel for the image coverage detection extension.
 */

public final class ControlPanel
	implements IProjectListener, DetectorParameterExtListener, IParameterListener,
			   IAreasOfInterest, IOverlayDrawContext, IRangeOfInterest,
			   IDelegateJobListener, ITaskListener, ActionListener, ItemListener {

	/**
	 * Texts come from the language settings, with the English string as fallback.
	 */
	public static final String IMAGE_COVERAGE_DIALOG_TITLE = Settings.getLanguage("image_coverage.dialog.title", "Image Coverage by Point Cloud");
	public static final String IMAGE_COVERAGE_LABEL = Settings.getLanguage("image_coverage.label", "Image Coverage");
	public static final String IMAGE_COVERAGE_NAME = Settings.getLanguage("image_coverage.name", "Image Coverage by Point Cloud");
	
	/* GUI */
	private ImageCoverageExtension extension;
	private AreasOfInterest areasOfInterest;
	private RangeOfInterestComponent rangeComponent;
	private ImageCoverageDataType dataType;
	private AnalyzeImageCoverage analyzer;
	private JPanel mainPanel;
	private JComboBox<ItemHolder> mappingCombo;
	private JLabel surfaceLabel;
	private JLabel areasLabel;
	private JTextField targetField;
	private JButton targetButton;
	private JTextField crsField;
	private JButton crsButton;
	private JLabel detectedLabel;
	private JLabel resultsLabel;
	private JButton allParamsButton;
	private JButton allParamsButtonText;
	private DetectorAllParametersWindow2 parametersWindow;
	private JPanel parametersContainer;
	private ToolProgressBar progressBar;
	private JPanel parametersPanel;
	private JPanel parametersSidePanel;
	private TaskManager taskManager;
	/**
	 * True only while fillMappingCombo rebuilds the combo; itemStateChanged returns early while it
	 * is set.
	 */
	private boolean updatingCombo;

	/**
	 * Creates a new control panel.
	 */
	public ControlPanel(ImageCoverageExtension extension) {
		this.extension = extension;
		/* manage task */
		this.taskManager = getDesktop().getTaskManager();
		// Registering lets the task manager call getLabel, processTask and removeTask for queued
		// tasks.
		this.taskManager.addTaskListener(this); 			
		/* range of interest */
		RangeOfInterestObject object = new RangeOfInterestObject(IMAGE_COVERAGE_LABEL);
		// This panel works with multiple areas of interest.
		object.setOptionMultipleAreasAvailable();
		this.rangeComponent = new RangeOfInterestComponent(object, this);
		this.areasOfInterest = new AreasOfInterest(this.getDesktop(), rangeComponent, this, IMAGE_COVERAGE_DIALOG_TITLE, false);
		JPanel panelAreasOfInterest = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		panelAreasOfInterest.add(this.areasOfInterest.getComponent());
		this.surfaceLabel = ManageProjectUtils.getLabelSurface();
		this.areasLabel = OrbitComponents.createLabel("");
		/* source */
		this.mappingCombo = OrbitComponents.createComboBox();
		mappingCombo.addItemListener(this);
		Components.setPreferredWidth(mappingCombo, 120);
		/* target */
		this.targetField = OrbitLookAndFeel.getFileSelectionTextField();
		this.targetButton = OrbitLookAndFeel.getFileSelectionButton();
		targetButton.addActionListener(this);
		this.crsField = OrbitLookAndFeel.getCRSSelectionTextField();
		this.crsButton = OrbitLookAndFeel.getCRSSelectionButton();
		crsButton.addActionListener(this);
		/* progress */
		this.progressBar = new ToolProgressBar();
		/* results */
		this.detectedLabel = ManageProjectUtils.getLabelDetected();
		this.resultsLabel = OrbitComponents.createLabel("");
		/* source panel */
		JPanel mappingPanel = OrbitComponents.createPanel(new VerticalLayout());
		JPanel sourcePanel = OrbitLookAndFeel.createSideBarPanel();
		sourcePanel.add(mappingCombo, VerticalLayout.place(0, true));
		sourcePanel.add(mappingPanel, VerticalLayout.place(2));
		/* reference panel */
		JPanel panelRangeOfInterest = OrbitComponents.createPanel(new HorizontalLayout());
		panelRangeOfInterest.add(surfaceLabel, HorizontalLayout.place(0));
		panelRangeOfInterest.add(areasLabel, HorizontalLayout.place(0));
		JPanel panelRangeComponents = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
		panelRangeComponents.add(panelAreasOfInterest, VerticalLayout.place(0, true, true));
		panelRangeComponents.add(panelRangeOfInterest, VerticalLayout.place(0, true, true));
		rangeComponent.setReferencePanelMultipleAreas(panelRangeComponents);
		/* target panel */
		JPanel targetFilePanel = OrbitLookAndFeel.getFileSelectionPanel(targetField, targetButton);
		JPanel crsFilePanel = OrbitLookAndFeel.getCRSSelectionPanel(crsField, crsButton);
		JPanel targetPanel = OrbitLookAndFeel.createSideBarPanel();
		targetPanel.add(targetFilePanel, VerticalLayout.place(0));
		targetPanel.add(crsFilePanel, VerticalLayout.place(5));
		/* parameters panel */
		allParamsButton = OrbitComponents.createAllParameterButton(this);
		allParamsButtonText = OrbitComponents.createAllParameterButtonWithText(this);
		parametersSidePanel = OrbitLookAndFeel.createSideBarPanel();
		parametersContainer = OrbitComponents.createPanel(new BorderLayout());
		/* analyze panel */
		JPanel analyzePanel = getTaskManager().getDelegateJobPanel(this, progressBar, true, false, true);
		/* results panel */
		JPanel resultsPanel = OrbitComponents.createPanel(new HorizontalLayout());
		resultsPanel.add(detectedLabel, HorizontalLayout.place(0));
		resultsPanel.add(resultsLabel, HorizontalLayout.place(0));
		JPanel sidePanelResults = OrbitLookAndFeel.createSideBarPanel();
		sidePanelResults.add(resultsPanel, VerticalLayout.place(0, true));
		/* view settings panel */
		JPanel panelCheckButtons = OrbitLookAndFeel.createSideBarPanel();
		panelCheckButtons.setLayout(new VerticalLayout(0, 0.5f));
		panelCheckButtons.add(rangeComponent.getPanelViewSettingCheckBoxes(), VerticalLayout.place(0, true, true));
		this.mainPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.5f));
		mainPanel.add(ManageProjectUtils.getPanelSource(sourcePanel), VerticalLayout.place(0, true));
		mainPanel.add(rangeComponent.getComponent(), VerticalLayout.place(2, true));
		mainPanel.add(ManageProjectUtils.getPanelTarget(targetPanel), VerticalLayout.place(2, true));
		this.parametersPanel = ManageProjectUtils.getPanelParameters(parametersSidePanel);
		mainPanel.add(parametersPanel, VerticalLayout.place(2, true));
		mainPanel.add(ManageProjectUtils.getPanelAnalyze(analyzePanel), VerticalLayout.place(2, true));
		mainPanel.add(ManageProjectUtils.getPanelResults(sidePanelResults), VerticalLayout.place(2, true));
		mainPanel.add(ManageProjectUtils.getBlockPanelViewSettings(panelCheckButtons), VerticalLayout.place(2, true));
		/* fill the control panel */
		fillMappingCombo();
		/* analyze */
		this.analyzer = new AnalyzeImageCoverage(this);
		/* draw overlay */
		new Mapcanvas2DOverlay(this);
		// The overlays are not stored here; this panel is their draw context through the
		// IOverlayDrawContext methods.
		new Mapcanvas3DOverlay(this);
		new MapcanvasGLOverlay(this);
		/* refresh */
		refreshAll();
		/* listen */
		addProjectListeners();
		DetectorParameterExtUpdater.addDetectorParameterListener(this);
	}

	/**
	 * To get the directory of the extension.
	 * @return
	 */
	public final File getExtensionDirectory() {
		return extension.getExtensionDirectory();
	}

	//
	// Accessor
	//

	/**
	 * To get the range of interest component.
	 * @return
	 */
	public final RangeOfInterestComponent getRangeOfInterestComponent() {
		return rangeComponent;
	}

	//
	// Project
	//

	/* mapping resource combo */
	private void fillMappingCombo() {
		try {
			// The flag stays set while the model is replaced and the previous selection restored,
			// so itemStateChanged ignores the selection events this fires and the open project is
			// not closed and reopened.
			updatingCombo = true;
			/* current selected project */
			String filename = null;
			// The file name is read before setModel replaces the model, since the old selection is
			// lost with it.
			Project p = getSelectedProject();
			if (p != null) {
				filename = p.getProjectFileName();
			}
			/* new project combo model */
			DefaultComboBoxModel<ItemHolder> model = new DefaultComboBoxModel<ItemHolder>();
			// The first entry carries a null project and acts as the choose prompt;
			// getSelectedProject returns null for it.
			ItemHolder item = new ItemHolder(null, OrbitNaming.getTextChooseMappingResource2());
			model.addElement(item);
			IPanoramaExtension[] extensions = extension.getPanoramaExtensions();
			if (extensions != null) {
				for (int i=0; i<extensions.length; i++) {
					IPanoramaExtension ext = extensions[i];
					IPanoramaViewer viewer = ext.getPanoramaViewer();
					p = viewer.getProject();
					if (p != null) {
						// check Point Cloud
						I_DataSet dataset = p.getDataSet("PointCloud");
						if (dataset != null) {
							String name = p.getName();
							item = new ItemHolder(p, name);
							model.addElement(item);
						}
					}
				}
			}
			mappingCombo.setModel(model);
			/* current selected project */
			if (filename != null) {
				boolean found = false;
				// Projects are matched by project file name rather than by object, so a rebuilt
				// list still finds the same project.
				for (int i=0; i<model.getSize(); i++) {
					item = model.getElementAt(i);
					p = (Project) item.getObject();
					if (p != null) {
						String name = p.getProjectFileName();
						if (name.equals(filename)) {
							mappingCombo.setSelectedIndex(i);
							found = true;
							break;
						}
					}
				}
				// The project that was open is no longer listed, so its data and the parameters
				// window are closed and the panel falls back to the empty state.
				if (!found) {
					if (dataType != null) { // selected project closed
						/* close the project data */
						dataType.closeProject();
						/* close the parameters window */
						if (parametersWindow != null && parametersWindow.isVisible()) {
							parametersWindow.close();
						}
						dataType = null;
						/* refresh all */
						refreshAll();
					}
				}
			}
			updatingCombo = false;
		} catch (Exception ex) {
			Message.printError("ControlPanel", ex, "Fill combobox with Mapping Resources.");
		}
	}

	/* add project listeners */
	private void addProjectListeners() {
		IPanoramaExtension[] extensions = extension.getPanoramaExtensions();
		if (extensions != null) {
			for (int i=0; i<extensions.length; i++) {
				IPanoramaExtension ext = extensions[i];
				IPanoramaViewer viewer = ext.getPanoramaViewer();
				viewer.addProjectListener(this);
			}
		}
	}

	/**
	 * To get the GUI component of the control panel.
	 */
	public final JComponent getComponent() {
		return mainPanel;
	}		

	//
	// Components
	//

	/**
	 * To get the component application.
	 */
	public final Application getApplication() {
		return extension.getApplication();
	}

	/**
	 * To get the TorviBex client.
	 */
	public final I_OrbitClient getOrbitClient() {
		return getApplication().getOrbitClient();
	}

	/**
	 * To get the dataset list.
	 */
	public final DataSetList getDataSetList() {
		return getDesktop().getDataSetList();
	}		

	/**
	 * To get the UIF desktop component.
	 */
	public final UIFDesktop getDesktop() {
		return extension.getDesktop();
	}

	/**
	 * To get the properties.
	 */
	public final DataKey getProperties() {
		return extension.getProperties();
	}

	/**
	 * To get the 2d view port component.
	 */
	public final I_ViewportComponent getViewportComponent2D() {
		return getDesktop().getViewportComponent2D();
	}		

	/**
	 * To get the 3d view port componet.
	 */
	public final ViewerComponent getViewerComponent3D() {
		return getDesktop().getViewerComponent3D();
	}

	/**
	 * To get the GL view port componet.
	 */
	public final ViewerComponent getViewerComponentGL() {
		return getDesktop().getViewerComponentGL();
	}		

	/**
	 * To get the slice view manager.
	 */
	public final SliceViewManager getSliceViewManager() {
		return getDesktop().getSliceViewManager();
	}

	/**
	 * To get the viewer group.
	 */
	public final ViewerGroup getViewerGroup() {
		return getDesktop().getViewingManager().getViewerGroup();
	}

	/**
	 * To get the preference manager.
	 */
	public final PreferenceManager getPreferenceManager() {
		return getDesktop().getPreferenceManager();
	}

	/**
	 * To get the task manager.
	 */
	public final TaskManager getTaskManager() {
		return taskManager;
	}		

	/* Get the selected project */
	private Project getSelectedProject() {
		Project p = null;
		// get the selected item in the combobox
		Object select = mappingCombo.getSelectedItem();
		if (select != null) {
			// get the associated project
			ItemHolder item = (ItemHolder) select;
			Object obj = item.getObject();
			if (obj == null) {
				return null;
			}
			p = (Project) obj;
		}
		return p;
	}

	//
	// Gui
	//

	/**
	 * Refresh the control panel.
	 */
	public final void doRefreshPanel() {
		// With no project open, the extension may name a project file; selecting its combo entry
		// fires itemStateChanged, which opens it. With a project open only the target fields and
		// enabled states are refreshed.
		if (dataType == null) {
			/* change the project selection ? */
			String filename = extension.changeSourceSelectionForMappingRunBasedExtensions(true);
			Message.print("ControlPanel", "Change source selection? " + filename);
			if (filename != null) {
				/* select the new project name */
				DefaultComboBoxModel model = (DefaultComboBoxModel) mappingCombo.getModel();
				for (int i=0; i<model.getSize(); i++) {
					ItemHolder item = (ItemHolder) model.getElementAt(i);
					Object obj = item.getObject();
					if (obj != null) {
						Project p = (Project) obj;
						String name = p.getProjectFileName();
						if (name.equals(filename)) {
							mappingCombo.setSelectedIndex(i);
							break;
						}
					}
				}
			}
		} else { // mapping path
			/* refresh the target components */
			refreshComponents();
			/* enabled components */
			enabledComponents();
		}
	}		

	/* refresh the target components */
	private void refreshTargetComponents() {
		/* refresh components */
		refreshComponents();
		/* enabled components */
		enabledComponents();
	}

	/* refresh all components */
	private void refreshAll() {
		/* refresh components */
		refreshComponents();
		/* refresh parameters panel */
		updateParametersVisibility();
		/* fill parameters */
		fillParameters();
		/* enable components */
		enabledComponents();
		/* refresh labels */
		refreshAreasLabel();
		setResultsLabel();
	}		

	/* show or hide the parameters panel */
	private void updateParametersVisibility() {
		if (dataType == null) {
			parametersPanel.setVisible(false);
			return;
		}
		parametersPanel.setVisible(true);
	}

	/* test if is busy detecting */
	private boolean isBusy() {
		// Busy covers both a job the task manager runs for this panel and an analysis started here
		// with startNow.
		if (getTaskManager().isProcessing(this) || analyzer.busy()) { 
			return true;
		}
		return false;
	}		

	/* refresh components */
	private void refreshComponents() {
		// Busy
		if (isBusy() == true) { 
			return;
		}
		// selected project ?
		if (dataType == null) {
			// clear range components
			rangeComponent.setOptionMultipleAreas();
			areasLabel.setText("");
			// clear target panel
			targetField.setText("");
			crsField.setText("");
			// clear analyze panel
			ManageProjectUtils.clearProgressMonitor(progressBar);
			// clear results
			resultsLabel.setText("");
			// reset check button
			rangeComponent.selectViewSettingCheckBoxes();
			// reference panels is visible ?
			rangeComponent.refreshReferencePanels();
		} else {
			// set range components
			dataType.setAreasOfInterest();
			// refresh target panel
			String dirname = dataType.getTargetLocation();
			targetField.setText(dirname);
			String epsg = dataType.getTargetCRS();
			crsField.setText(epsg);
			// refresh analyze panel
			ManageProjectUtils.clearProgressMonitor(progressBar);
			// reference panels is visible ?
			rangeComponent.refreshReferencePanels();
		}
	}		

	/* enabled components */
	public final void enabledComponents() {
		if (isBusy() == true) {
			mappingCombo.setEnabled(false);
			rangeComponent.enabledComponents(false);
			areasOfInterest.enabledComponents(false);
			surfaceLabel.setEnabled(false);
			areasLabel.setEnabled(false);
			if (parametersWindow != null) {
				parametersWindow.disabledParameterComponents();
			}
			targetField.setEnabled(false);
			targetButton.setEnabled(false);
			crsField.setEnabled(false);
			crsButton.setEnabled(false);
			if (dataType != null) { 
				dataType.getDetector().disabledComponents();
			}
			// isBusy() is true in this branch, so this passes true.
			getTaskManager().enabledComponents(this, isBusy());
			detectedLabel.setEnabled(false);
			resultsLabel.setEnabled(false);
			allParamsButton.setEnabled(false);
			allParamsButtonText.setEnabled(false);
			rangeComponent.disabledViewSettingCheckBoxes();
		} else {
			mappingCombo.setEnabled(true);
			// enabled parameter chooser toolbar
			if (parametersWindow != null) {
				parametersWindow.enabledParameterComponents(null, null);
			}
			// selected project ?
			if (dataType == null) {
				rangeComponent.enabledComponents(false);
				areasOfInterest.enabledComponents(false);
				surfaceLabel.setEnabled(false);
				areasLabel.setEnabled(false);
				targetField.setEnabled(false);
				targetButton.setEnabled(false);
				crsField.setEnabled(false);
				crsButton.setEnabled(false);
				allParamsButton.setEnabled(false);
				allParamsButtonText.setEnabled(false);
				getTaskManager().enabledComponents(this, false);
				detectedLabel.setEnabled(false);
				resultsLabel.setEnabled(false);
				rangeComponent.disabledViewSettingCheckBoxes();
			} else {
				rangeComponent.enabledComponents(true);
				areasOfInterest.enabledComponents(true);
				surfaceLabel.setEnabled(true);
				areasLabel.setEnabled(true);
				targetField.setEnabled(true);
				targetButton.setEnabled(true);
				crsField.setEnabled(true);
				crsButton.setEnabled(true);
				dataType.getDetector().enabledComponents(null);
				allParamsButton.setEnabled(true);
				allParamsButtonText.setEnabled(true);
				// Delegate and start become available only when both a target location and a
				// target CRS are set.
				boolean enabledDelegateAndStart =
						dataType.hasTargetLocation() && dataType.hasTargetCRS();
				getTaskManager().enabledComponents(this, enabledDelegateAndStart);
				if (dataType.hasDetectedFile()) {
					detectedLabel.setEnabled(true);
					resultsLabel.setEnabled(true);
				} else {
					detectedLabel.setEnabled(false);
					resultsLabel.setEnabled(false);
				}
				// Only the areas of interest check box can be enabled, and only when the project
				// has areas.
				rangeComponent.enabledViewSettingCheckBoxes(false,						// length track
															false,						// zoom
															false,						// trajectory
															dataType.hasAreasOfInterest(),// areas of interest
															false);						// points of interest
			}
		}
	}		

	/* refresh the areas label */ 
	private void refreshAreasLabel() {
		if (dataType == null) {
			areasLabel.setText("");
			return;
		}
		String text = dataType.getAreas();
		areasLabel.setText(text);
	}

	/* update the results label */
	public final void setResultsLabel() {
		if (dataType == null) { // no project
			resultsLabel.setText("");
			return;
		}
		// The count is blanked while an analysis runs and shown again once it has ended.
		if (isBusy() == true) { // busy
			resultsLabel.setText("");
			return;
		}
		String text = dataType.getNumberOfDetectedObjects();
		resultsLabel.setText(text);
	}

	/* render */
	private void render(boolean clean) {
		// Both the 3D viewer and the 2D viewport are redrawn so overlays stay in step in each.
		ViewerComponent component = getViewerComponent3D();
		component.render(true);
		I_ViewportComponent viewport = getViewportComponent2D();
		viewport.render();
	}		

	//
	// ActionListener
	//

	@Override
	public final void actionPerformed(ActionEvent e) {
		if (e.getSource() == targetButton) {
			if (dataType == null) { 
				return;
			}
			/* dirname selected ? */
			String proposal = targetField.getText();
			// A blank field is passed to the chooser as no proposal.
			if (proposal != null && proposal.trim().length() == 0) {
				proposal = null;
			}
			String title = IMAGE_COVERAGE_DIALOG_TITLE + " - " +
					Settings.getLanguage("image_coverage.target_dir", "Choose target location");
			String dirname = FileSelection.selectDirectory(title, null, proposal);
			if (dirname == null) {
				return;
			}
			// The location is cleared first, so a chosen path that is not an existing directory
			// leaves the project with no target.
			dataType.setTargetLocation(null);
			File f = new File(dirname);
			if (f.exists() && f.isDirectory()) {
				dataType.setTargetLocation(f.getAbsolutePath());
			}
			refreshTargetComponents();
			setResultsLabel();
			// Datasets are reopened because they depend on the target location just set.
			dataType.openDataSets();
			return;
		}
		if (e.getSource() == crsButton) {
			if (dataType == null) { 
				return;
			}
			/* has the proposal CRS ? */
			String proposal = crsField.getText();
			if (proposal == null || proposal.trim().length() == 0) {
				proposal = null;
			}
			/* select CRS */
			String authCode = CRSChooser.editCRS(getDesktop(), getDesktop().getViewportComponent().getComponent(), proposal);
			dataType.setTargetCRS(authCode);
			refreshTargetComponents();		
			return;
		}
		// The parameter buttons toggle: a click while the window is visible closes it.
		if (e.getSource() == allParamsButton || e.getSource() == allParamsButtonText) {
			if (parametersWindow != null && parametersWindow.isVisible()) {
				parametersWindow.close();
				return;
			}
			// The window is created lazily on first use and then reused.
			if (dataType != null) {
				if (parametersWindow != null) {
					parametersWindow.show();
				} else {
					createParametersWindow();
					parametersWindow.show();
				}
			}
			return;
		}
	}		

	/* create all parameters window */
	private void createParametersWindow() {
		FeatureDetector featureDetector =
				dataType.getDetector().getFeatureDetector();
		// The same string names the parameter set read from the detector and titles the window.
		String title = "automated";
		ArrayList allParameters =
				dataType.getDetector().getAllParameters(title); 
		parametersWindow =
				new DetectorAllParametersWindow2(getDesktop().getPreferenceManager(),			
												getApplication().getFrame(),
												featureDetector,
												title,
												allParameters,
												parametersSidePanel,
												null);
		parametersWindow.enabledParameterComponents(null, null);
	}		

	/* fill parameters panel */
	private void fillParameters() {
		JPanel parametersPanel = null;
		if (dataType != null) {
			ImageCoverageDetector detector = dataType.getDetector();
			/* read the parameters file */
			File propertiesFile = dataType.getParametersFile(getDesktop().getPreferenceManager());
			// The parameters are reloaded from the parameters file each time the panel is
			// refreshed for a project.
			detector.setParametersAndComponentsWithFile(propertiesFile);
			/* get the parameters panel */
			parametersPanel = detector.getParameterDetectorPanel();
		}
		// With no project open a null panel is passed, so the parameter area is emptied.
		PropertiesUtils.fillParameters(parametersSidePanel,
										parametersContainer,
										parametersPanel,
										allParamsButton,
										allParamsButtonText);
	}

	//
	// Analyzing
	//

	/**
	 * Analyzing is finished.
	 */
	public final void finishedAnalyzing() {
		ManageProjectUtils.finishedAnalyzing(progressBar);
		/* refresh GUI */
		getTaskManager().cancelProcess(this);
	}

	/**
	 * Analyzing is failed.
	 */
	public final void failedAnalyzing() {
		ManageProjectUtils.failedAnalyzing(progressBar);
		/* refresh GUI */
		getTaskManager().cancelProcess(this);
	}

	/**
	 * The analysis is canceled.
	 */
	public final void cancelledAnalyzing() {
		ManageProjectUtils.cancelledAnalyzing(progressBar);
		/* refresh GUI */
		getTaskManager().cancelProcess(this);
	}		

	/**
	 * The analysis is stopped.
	 */
	public final void stoppedAnalyzing() {
		ManageProjectUtils.stoppedAnalyzing(progressBar);
		/* refresh GUI */
		getTaskManager().cancelProcess(this);
	}		

	//
	// IDelegateJobListener
	//

	/**
	 * To delegate to the task manager of TorviBex.
	 * @return
	 */
	public final boolean delegateTo() {
		Message.print("ControlPanel", "Save Image Coverage");
		if (dataType != null) {
			String extensionName =
					dataType.getExtensionDirectory().getName();
			String projectName =
					dataType.getProjectFileName();
			Date date = new Date();
			String taskId =
					getTaskManager().saveTask(extensionName,
											"Image_Coverage",
											projectName,
											null,
											date);
			if (taskId != null) {
				/* save parameters task-id file */
				if (parametersWindow == null) {
					// The parameters are taken from the window, so it is created here if the user
					// never opened it.
					createParametersWindow();
				}
				// Parameters, properties and areas of interest are each written to files keyed by
				// the task id, which processTask reads back later. Any failure throws after the
				// task itself has been saved.
				TreeMap copy =
						dataType.getDetectorParameters(parametersWindow);
				File file =	TaskSeriesManager
						.saveParametersTaskIdFile(taskId, copy);
				if (file == null) {
					throw new RuntimeException("ControlPanel : Unable to save parameters "
											+ "task-id file!");
				}
				/* save properties task-id file */
				file = TaskSeriesManager
						.savePropertiesTaskIdFile(taskId, dataType.getProperties());
				if (file == null) {
					throw new RuntimeException("ControlPanel : Unable to save properties "
											+ "task-id file!");
				}
				/* save areas-of-interest task-id file */
				if (dataType.hasAreasOfInterest()) {
					File aoiFile = dataType.getAreasOfInterestFile();
					if (aoiFile == null) {
						throw new RuntimeException("ControlPanel : Unable to get areas-to-interest"
												+ " file!");
					}
					String filename = aoiFile.getName();
					File file2 = TaskSeriesManager
							.getTargetTaskIdFile(taskId, filename);
					if (file2 == null) {
						throw new RuntimeException("ControlPanel : Unable to save areas-to-interest"
											   	+ " task-id file!");
					}
					String saved = dataType.saveAreasOfInterest(file2);
					if (saved == null) {
						throw new RuntimeException("ControlPanel : Unable to save areas-to-interest!");
					}
				}
				/* refresh the task manager */
				getTaskManager().init();
				return true;
			}
			// False when the task manager did not save the task, and likewise when no project is
			// open.
			return false;
		}
		return false;
	}

	/**
	 * To process the job immediately.
	 * @return
	 */
	public final boolean startNow() {
		Message.print("ControlPanel", "Start Image Coverage");
		if (dataType != null) {
			ManageProjectUtils.clearProgressMonitor(progressBar);
			if (parametersWindow == null) {
				createParametersWindow();
			}
			// The same parameter source as delegateTo, so a run started now and a delegated run
			// use identical settings.
			TreeMap parameters = dataType.getDetectorParameters(parametersWindow);
			analyzer.setAttributes(dataType, parameters, progressBar.getMonitor());
			// The analysis ends through finishedAnalyzing, failedAnalyzing, cancelledAnalyzing or
			// stoppedAnalyzing, each of which resets the task manager state for this panel.
			analyzer.startAnalyze();
			return true;
		}
		return false;
	}

	/**
	 * To cancel the job.
	 * @return
	 */
	public final boolean cancelNow() {
		Message.print("ControlPanel", "Cancel Image Coverage");
		if (dataType != null) {
			// Cancel and stop only place a request on the progress monitor; the running analysis
			// reacts to it and reports back through the matching callback.
			progressBar.getMonitor().requestCancel();
			return true;
		}
		return false;
	}		

	/**
	 * To stop the job.
	 * @return
	 */
	public final boolean stopNow() {
		Message.print("ControlPanel", "Stop Image Coverage");
		if (dataType != null) {
			progressBar.getMonitor().requestStop();
			return true;
		}
		return false;
	}

	/**
	 * Determines if it is possible to process immediately or delay.
	 * @return
	 */
	public final boolean canDelegateToOrStartNow() {
		// Both delegating and starting now are always offered; enabledComponents decides whether
		// their controls are usable.
		return true;
	}		

	//
	// IParameterListener
	//

	/**
	 * A parameter is changed.
	 * @param name
	 */
	@Override
	public final void change(String name) {
		if (dataType != null) {
			/* refresh the parameters file */
			File propertiesFile = dataType.getParametersFile(getDesktop().getPreferenceManager());
			// The changed parameter is written to the parameters file first, then the open window
			// is brought in line with it.
			PropertiesUtils.changeParameter(propertiesFile, dataType.getDetector().getParameters(), name);
			if (parametersWindow != null) {
				parametersWindow.setOneParameterAndComponents(name);
			}
		}
	}

	/**
	 * Enabled or disabled components with dependent parameter.
	 * @param name
	 */
	@Override
	public final void enabledComponentsWithDependentParameterNames(String name) {
		if (dataType != null) {
			File propertiesFile = dataType.getParametersFile(getDesktop().getPreferenceManager());
			dataType.getDetector().enabledComponentsWithDependentParameterNames(propertiesFile, name, null);
		}
	}		

	/**
	 * Select of deselect components with dependent parameter.
	 * @param name
	 */
	@Override
	public final void selectComponentsWithDependentParameterNames(String name) {
		if (dataType != null) {
			dataType.getDetector().selectComponentsWithDependentParameterNames(name);
		}
	}		

	//
	// ItemListener
	//

	/**
	 * To listen the selection of the project.
	 * @param e
	 */
	@Override
	public final void itemStateChanged(ItemEvent e) {
		/* not selected */
		if (e.getStateChange() == ItemEvent.DESELECTED) {
			return;
		}
		/* updating combo content ? */
		if (updatingCombo) {
			return;
		}
		/* project selection has changed */
		if (mappingCombo == e.getSource()) { 
			/* get the selected project */
			Project project = getSelectedProject();
			/* close the previous project */
			if (dataType != null) {
				/* close the project data */
				dataType.closeProject();
				/* close the parameters window */
				if (parametersWindow != null && parametersWindow.isVisible()) {
					parametersWindow.close();
				}
				dataType = null;
			}
			/* project selected, open the project */
			if (project != null) {
				/* create project data type */
				this.dataType = new ImageCoverageDataType(this);
				/* open project */
				File extensionDir = dataType.getExtensionDirectory();
				boolean opened = dataType.openProject(project, extensionDir, this);
				// A project that fails to open leaves dataType null, so the refresh below shows
				// the empty state and the combo still shows the chosen entry.
				if (!opened) {
					dataType = null;
				} else {
					dataType.openDataSets();
				}
			}
			/* refresh all */
			refreshAll();
		}
	}

	//
	// Project Listener
	//

	/**
	 * To listen the changing of the project.
	 * @param viewer
	 */
	@Override
	public final void changedProject(IPanoramaViewer viewer) {
		/* refresh project selection combobox */
		fillMappingCombo();
	}

	//
	// ITaskListener
	//

	/**
	 * To get the label text.
	 */
	public final String getLabel(ProcessTask task) {
		try {
			/* check task type */
			String taskType = task.getTaskType();
			// Tasks of other types belong to other listeners; null tells the task manager this
			// panel has no label for them.
			if (!taskType.equals("Image_Coverage")) {
				return null;
			}
			/* get the task */
			ImportTask importTask = task.getImportTask();
			if (importTask == null) {
				return null;
			}
			/* get the project file */
			String filename = importTask.getLocation();
			if (filename == null || filename.trim().length() == 0) {
				return TaskSeriesManager.MESSAGE_1;
			}
			/* project file exists? */
			if (!FileSystem.exists(filename)) {
				return TaskSeriesManager.MESSAGE_2;
			}
			/* get target location */
			String taskId = importTask.getId();
			Properties properties = TaskSeriesManager
					.getPropertiesWithTaskId(taskId);
			if (properties == null) {
				return TaskSeriesManager.MESSAGE_10;
			}
			String targetLocation = ImageCoverageDataType.getTargetLocation(properties);
			if (targetLocation == null || !FileSystem.exists(targetLocation)) {
				return TaskSeriesManager.MESSAGE_11;
			}
			/* detected file exists ? */
			if (ImageCoverageDataType.hasDetectedFileWithProjectFile(targetLocation, filename)) {
				return TaskSeriesManager.MESSAGE_4;
			}
			return TaskSeriesManager.MESSAGE_3;
		} catch (Exception ex) {
			Message.printError("ControlPanel", ex, "Error while get label 'Image_Coverage'");
			return null;
		}
	}

	/**
	 * To process the task.
	 */
	public final void processTask(ProcessTask task) {
		/* check task type */
		String taskType = task.getTaskType();
		if (!taskType.equals("Image_Coverage")) {
			return;
		}
		Message.print("ControlPanel", "Process Task : " + taskType);
		ImportTask importTask = task.getImportTask();
		if (importTask == null) {
			return;
		}
		try {
			/* get project file name */
			String filename = importTask.getLocation();
			// Missing inputs return without setting a progress status; only a failed open or
			// analysis sets FAILED and an exception sets ERROR.
			if (filename == null || filename.trim().length() == 0) {
				return;
			}
			Message.print("ControlPanel", "Location project file : " + filename);
			/* project file exists? */
			if (!FileSystem.exists(filename)) {
				return;
			}
			/* get task id */
			String taskId = importTask.getId();
			Message.print("ControlPanel", "Task Id : " + taskId);
			/* get properties */
			Properties properties = TaskSeriesManager
					.getPropertiesWithTaskId(taskId);
			if (properties == null) {
				return;
			}
			Message.print("ControlPanel", "Properties = " + properties);
			/* get parameters */
			TreeMap parameters = TaskSeriesManager
					.getParametersWithTaskId(taskId);
			if (parameters == null) {
				return;
			}
			Message.print("ControlPanel", "Parameters = " + parameters);
			/* create project data */
			ImageCoverageDataType dataType = new ImageCoverageDataType(this);
			/* open project */
			boolean opened = dataType.openProjectFromTaskManager(filename, properties);
			if (!opened) {
				/* set task status to FAILED */
				task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
				return;
			}
			/* analyze */
			boolean analyzed = AnalyzeImageCoverage
					.analyze(dataType, parameters, null, task.getProgressMonitor());
			if (analyzed) {
				task.setProgress(TaskSeriesManager.PROGRESS_READY); 	
			} else {
				task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
			}
		} catch (Exception ex) {
			Message.printError("ControlPanel", ex, "Error while process task 'Image_Coverage'");
			task.setProgress(TaskSeriesManager.PROGRESS_ERROR);
		}
	}

	/**
	 * To remove task.
	 * @param task
	 */
	public final void removeTask(ProcessTask task) {
		/* check task type */
		String taskType = task.getTaskType();
		// Nothing is done on removal, even for this panel's own task type.
		if (!taskType.equals("Image_Coverage")) {
			return;
		}	
	}

	//
	// IAreasOfInterest
	//

	/**
	 * To know if there is a data type opened.
	 * @return
	 */
	public final boolean hasDataTypeWhenAreasOfInterestUsed() {
		// True exactly when a project is open in the panel.
		if (dataType != null) {
			return true;
		}
		return false;
	}

	/**
	 * To know if there are some areas of interest.
	 * @return
	 */
	public final boolean hasListAreasOfInterest() {
		if (dataType == null) {
			return false;
		}
		return dataType.hasAreasOfInterest();
	}

	/**
	 * To refresh the areas of interest.
	 */
	public final void refreshAreasOfInterest() {
		refreshAreasLabel();
		// Enabled states are refreshed because the areas check box depends on whether areas exist.
		enabledComponents();
		render(false);
	}

	/**
	 * To add areas of interest.
	 * @param objects
	 * @return
	 */
	public final String addAreasOfInterest(ObjectList objects) {
		// Requires an open project; dataType is used without a null check.
		return dataType.addAreasOfInterest(objects);
	}

	/**
	 * To add areas of interest.
	 * @param f
	 * @return
	 */
	public final String addAreasOfInterest(File f) {
		return dataType.addAreasOfInterest(f);
	}

	/**
	 * To remove the areas of interest.
	 */
	public final void removeAreasOfInterest() {
		dataType.removeAreasOfInterest();
	}

	//
	// IOverlayDrawContext
	//

	/**
	 * Determines if we can draw on the 2d and 3d map canvas.
	 * @return
	 */
	public final boolean canRenderOverlay() {
		// Overlays are drawn only for an open project that has a project file name.
		if (dataType == null) {
			return false;
		}
		String filename = dataType.getProjectFileName();
		if (filename != null) {
			return true;
		}
		return false;
	}

	/**
	 * To get the paths.
	 * @return
	 */
	public final ArrayList<OverlayDrawObject> hasPaths() {
		// Only fences are ever supplied; every other overlay kind returns null.
		return null;
	}

	/**
	 * To get the shapes.
	 * @return
	 */
	public final ArrayList<OverlayDrawObject> hasShapes() {
		return null;
	}

	/**
	 * To get the bands.
	 * @return
	 */
	public final TrajectoryTrimManager hasBands() {
		return null;
	}

	/**
	 * To get the fences.
	 * @return
	 */
	public final ArrayList<OverlayDrawObject> hasFences() {
		// Fences are drawn only while the areas view setting is switched on.
		if (rangeComponent.showAreas()) {
			ArrayList<OverlayDrawObject> fences = 
					OverlayDrawUtils.getListDrawObjects(dataType.getAreasOfInterest());
			return fences;
		}
		return null;
	}

	/**
	 * To get the points of interest.
	 * @return
	 */
	public final ArrayList<OverlayDrawObject> hasPointsOfInterest() {
		return null;
	}

	/**
	 * To get the ground plane.
	 * @return
	 */
	public final OverlayDrawObject hasGroundPlane() {
		return null;
	}

	/**
	 * To get the results.
	 * @return
	 */
	public final ArrayList<OverlayDrawObject> hasResults() {
		return null;
	}

	//
	// DetectorParameterExtListener
	//

	/**
	 * To get the specific parameters and components.
	 */
	public final void detectorParameterExtChanged(String featureType,
												  String name) {
		if (dataType == null) {
			return;
		}
		// Changes for other feature types are ignored; only this project's detector is updated.
		if (dataType.getDetector().isFeatureType(featureType)) {
			/* refresh the parameters file */
			File propertiesFile = dataType
					.getParametersFile(getDesktop().getPreferenceManager());
			dataType.getDetector().setOneParameterAndComponents(propertiesFile, name);
		}
	}		

	//
	// IRangeOfInterest
	//

	/**
	 * Determines if we can display reference panels.
	 * @return
	 */
	@Override
	public final boolean canDisplayReferencePanels() {
		if (dataType != null) {
			return true;
		}
		return false;
	}

	/**
	 * Called when the method option changes.
	 */
	@Override
	public final void methodOptionChanged() {
	}

	/**
	 * Reference panel is changed by user.
	 */
	@Override
	public final void referenceOptionChanged() {
		// rangeComponent receives this panel as listener before areasOfInterest is assigned in the
		// constructor, so callbacks can arrive while it is still null.
		if (areasOfInterest != null) {
			areasOfInterest.updateComponent();
		}
	}

	@Override
	public final void viewSettingChanged() {
		// Nothing is drawn without a project, so no render is needed then.
		if (dataType != null) {
			render(false);
		}
	}		

	/**
	 * Determines if the reference combo box is disabled.
	 * @return
	 */
	@Override
	public final boolean disableReferenceComboBox() {
		return false;
	}
}
