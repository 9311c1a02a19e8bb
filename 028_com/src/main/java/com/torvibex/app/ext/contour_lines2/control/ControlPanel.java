package com.torvibex.app.ext.contour_lines2.control;

import com.torvibex.app.ext.contour_lines2.ContourLinesExtension;
import com.torvibex.app.ext.contour_lines2.analyze.AnalyzeContourLines;
import com.torvibex.app.ext.contour_lines2.datatype.ContourLinesDataType;
import com.torvibex.app.ext.contour_lines2.model.ContourLinesDetector;
import com.torvibex.app.framework.Application;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.listeners.DetectorParameterExtListener;
import com.torvibex.detection.listeners.DetectorParameterExtUpdater;
import com.torvibex.detection.model.DetectorAllParametersWindow;
import com.torvibex.detection.model.IParameterListener;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.interactive.path3D.ControlManager;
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
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This class is responsible to control the panel of the GUI.
 */
public final class ControlPanel implements DetectorParameterExtListener,
        IParameterListener, IFenceListener, IOverlayDrawContext,
        IRangeOfInterest, IDelegateJobListener, ITaskListener,
        IManageProject, DrawIntermediateResultsContext,
        PreferenceManager.ChangeListener, ActionListener {

    /** Constant used for the title of the Contour Lines dialog */
    public static final String CONTOUR_LINES_DIALOG_TITLE = Settings.getLanguage(
            "contour_lines.dialog.title", "Contour Lines");

    /** Constant used for the label of the Contour Lines range of interest */
    public static final String CONTOUR_LINES_LABEL = Settings.getLanguage(
            "contour_lines.label", "Contour Lines");

    /** Constant used for the name of Contour Lines */
    public static final String CONTOUR_LINES_NAME = Settings.getLanguage(
            "contour_lines.name", "Contour Lines");

    //The class model

    /** The extension with all resources to create the UI */
    private ContourLinesExtension extension;

    /** The panel component used to save the project */
    private ManageProjectPanel projectPanel;
        
    /** The fence component */
    private FenceComponent fenceComponent;

    /** The signal range of interest component */
    private RangeOfInterestComponent rangeOfInterestComponent;

    /** The data type that generates all data to perform the contour lines analysis */
    private  ContourLinesDataType dataType;

    /** The analyzer that performs the analysis in a separate thread */
    private AnalyzeContourLines analyzer;


    //The UI elements

    /** The panel that contains the controls */
    private JPanel mainPanel;

    //Short labels
    private JLabel contoursLabelTitle;
    /**
     * Shows the number of detected objects. It is empty when no project is open or while busy.
     */
    private JLabel contoursValueLabel;

    /** The progress bar to display the progress of the analysis */
    private ToolProgressBar progressBar;

    /** The button to add all parameters for any detector */
    private JButton allParametersButton;
    private JButton allParametersTextButton;
    /**
     * Null until the all-parameters window is first opened, and again after this panel closes or
     * discards it.
     */
    private DetectorAllParametersWindow allParametersWindow;

    /** The container where the parameters' panel is added */
    private JPanel parameterContainer;

    /** The label that indicates the surface */
    private JLabel surfaceLabel;

    /** The label that contains the surface area */
	private JLabel areaLabel;

    /** The panel that contains parameters */
    private JPanel parametersPanel;

    /** The side bar panel that holds the parameters */
    private JPanel sideBarPanel;

    /**
     * Fetched once in the constructor; getTaskManager() returns this instance.
     */
    private TaskManager taskManager;

    /**
     * ControlPanel constructor, initialize all the attributes of this class
     * and add data listeners
     * @param extension the extension that creates the UI
     */
    public ControlPanel(ContourLinesExtension extension) {
        this.extension = extension;
        // The task manager is fetched before the delegate job panel is built, because
        // getTaskManager() only returns this field. close() removes the listener from this same
        // instance.
        taskManager = getDesktop().getTaskManager();
        taskManager.addTaskListener(this);
        projectPanel = new ManageProjectPanel(getDesktop(), this, "ext_contour_lines",
                null, null, false, OrbitNaming.getTextSource());

        // The area option is made available on the range of interest object before its component
        // is built from it.
        RangeOfInterestObject rangeOfInterestObject = new RangeOfInterestObject(CONTOUR_LINES_LABEL);
        rangeOfInterestObject.setOptionAreaAvailable();
        rangeOfInterestComponent = new RangeOfInterestComponent(rangeOfInterestObject, this);

        fenceComponent = new FenceComponent(getApplication(), rangeOfInterestComponent, CONTOUR_LINES_DIALOG_TITLE);
        fenceComponent.setSuffixName("Contour Lines");
        // The fence dataset is kept out of the dataset list.
        fenceComponent.setShowFenceDataSetInDataSetList(false);
        fenceComponent.addFenceListener(this);

        //Add the fence component to a panel
        JPanel fenceContainer = OrbitComponents.createPanel(new FlowLayout(
                FlowLayout.CENTER, 0, 0));
        fenceContainer.add(fenceComponent.getComponent());

        //Create the top labels
        surfaceLabel = ManageProjectUtils.getLabelSurface();
        areaLabel = OrbitComponents.createLabel("");
        progressBar = new ToolProgressBar();
        contoursLabelTitle = OrbitComponents.createLabel(
                Settings.getLanguage("contour_lines.label.contours", "Contours")
                + " : ");
        contoursValueLabel = OrbitComponents.createLabel("");


        //Add the surface and area labels
        JPanel surfaceAndAreaPanel = OrbitComponents.createPanel(new HorizontalLayout());
        surfaceAndAreaPanel.add(surfaceLabel, HorizontalLayout.place(0));
        surfaceAndAreaPanel.add(areaLabel, HorizontalLayout.place(0));

        //Create the reference area panel with the fence and the labels
        JPanel labelsPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
        labelsPanel.add(fenceContainer,
                VerticalLayout.place(0, true, true));
        labelsPanel.add(surfaceAndAreaPanel,
                VerticalLayout.place(0, true, true));
        // The fence together with the surface and area labels forms the reference panel of the
        // range of interest.
        rangeOfInterestComponent.setReferencePanelArea(labelsPanel);

        allParametersButton = OrbitComponents.createAllParameterButton(this);
		allParametersTextButton = OrbitComponents.createAllParameterButtonWithText(this);

        this.sideBarPanel = OrbitLookAndFeel.createSideBarPanel();

        this.parameterContainer = OrbitComponents.createPanel(new BorderLayout());

        // The progress bar must already exist here. The same bar is cleared by the panel, handed
        // to the analyzer through its monitor and updated by the outcome methods below.
        JPanel delegateJobPanel = getTaskManager().getDelegateJobPanel(this, progressBar, true, null, true, true);

        JPanel resultsPanel = OrbitComponents.createPanel(new HorizontalLayout());
        resultsPanel.add(contoursLabelTitle, HorizontalLayout.place(0));
        resultsPanel.add(contoursValueLabel, HorizontalLayout.place(0));
        JPanel resultsSidebar = OrbitLookAndFeel.createSideBarPanel();
        resultsSidebar.add(resultsPanel, VerticalLayout.place(0, true));

        JPanel displaySettingPanelSidebar = OrbitLookAndFeel.createSideBarPanel();
        displaySettingPanelSidebar.setLayout(new VerticalLayout(0, 0.5f));
        displaySettingPanelSidebar.add(rangeOfInterestComponent.getPanelViewSettingCheckBoxes(),
                VerticalLayout.place(0, true, true));


        //Create the main panel
        mainPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.5f));

        mainPanel.add(projectPanel.getComponent(), VerticalLayout.place(0, true));
        mainPanel.add(rangeOfInterestComponent.getComponent(), VerticalLayout.place(2, true));
        // The parametersPanel field is assigned here, before refreshAll calls updateOptionArea on
        // it.
        parametersPanel = ManageProjectUtils.getPanelParameters(sideBarPanel);
        mainPanel.add(parametersPanel, VerticalLayout.place(2, true));
        mainPanel.add(ManageProjectUtils.getPanelAnalyze(delegateJobPanel),
                VerticalLayout.place(2, true));
        mainPanel.add(ManageProjectUtils.getPanelResults(resultsSidebar),
                VerticalLayout.place(2, true));
        mainPanel.add(
                ManageProjectUtils.getBlockPanelViewSettings(displaySettingPanelSidebar),
                VerticalLayout.place(2, true));

        // The analyzer must exist before refreshAll below. isProcessing calls analyzer.busy() and
        // would throw a NullPointerException on a null analyzer.
        this.analyzer = new AnalyzeContourLines(this);

        // These overlays and the intermediate result overlays below get this panel as their
        // context. None of them is kept in a field.
        new Mapcanvas2DOverlay(this);
        new Mapcanvas3DOverlay(this);
        new MapcanvasGLOverlay(this);
        new DrawIntermediateResults2DOverlay(this);
        new DrawIntermediateResults3DOverlay(this);
        new DrawIntermediateResultsGLOverlay(this);

        // dataType is still null here, so this puts every control into the no-project state before
        // the listeners below are registered.
        refreshAll();

        getPreferenceManager().addChangeListener(this);
        DetectorParameterExtUpdater.addDetectorParameterListener(this);

    }

    /**
     * Get the extension directory
     * @return the extension directory
     */
    public File getExtensionDirectory() {
        return extension.getExtensionDirectory();
    }

    /**
     * Get the signal range of interest component
     * @return the range of interest component
     */
    public RangeOfInterestComponent getRangeOfInterestComponent() {
        return rangeOfInterestComponent;
    }

    /**
     * Stop listening to the task manager, the preferences and the detector parameters
     */
    public void close() {
        ControlPanel control = this;
        // Removes the task listener added in the constructor from the same task manager instance.
        control.taskManager.removeTaskListener(this);
        getPreferenceManager().removeChangeListener(this);
        DetectorParameterExtUpdater.removeDetectorParameterListener(this);
    }

    /**
     * Get the component to display the controls
     * @return the component that contains the controls
     */
    public JComponent getComponent() {
        return mainPanel;
    }

    /**
     * Get the application component
     * @return the current application
     */
    public Application getApplication() {
        return extension.getApplication();
    }

    /**
     * Get the Orbit Client
     * @return the Orbit Client
     */
    public I_OrbitClient getOrbitClient() {
        return getApplication().getOrbitClient();
    }

    /**
     * Get the dataset list component 
     * @return the dataset list
     */
    public DataSetList getDataSetList() {
        return getDesktop().getDataSetList();
    }

    /**
     * Get the desktop of the application
     * @return the application desktop
     */
    public UIFDesktop getDesktop() {
        return extension.getDesktop();
    }

    /**
     * Get the properties
     * @return the properties
     */
    public DataKey getProperties() {
        return extension.getProperties();
    }

    /**
     * Get the 2D viewport component
     * @return the 2D viewport
     */
    public I_ViewportComponent getViewportComponent2D() {
        return getDesktop().getViewportComponent2D();
    }

    /**
     * Get the 3D viewport component
     * @return the 3D viewport
     */
    public ViewerComponent getViewerComponent3D() {
        return getDesktop().getViewerComponent3D();
    }

    /**
     * Get the OpenGL viewport component
     * @return the OpenGL viewport
     */
    public ViewerComponent getViewerComponentGL() {
        return getDesktop().getViewerComponentGL();
    }

    /**
     * Get the slice view manager
     * @return the slice view manager
     */
    public SliceViewManager getSliceViewManager() {
        return getDesktop().getSliceViewManager();
    }

    /**
     * Get the viewer group
     * @return the viewer group
     */
    public ViewerGroup getViewerGroup() {
        return getDesktop().getViewingManager().getViewerGroup();
    }

    /**
     * Get the Orbit preferences manager
     * @return the preferences manager
     */
    public PreferenceManager getPreferenceManager() {
        return getDesktop().getPreferenceManager();
    }

    /**
     * Get the task manager
     * @return the task manager
     */
    public TaskManager getTaskManager() {
        return taskManager;
    }

    /**
     * Get the data type
     * @return the data type
     */
    public ContourLinesDataType getDataType() {
        return dataType;
    }

    /**
     * Create a new data type
     */
    private void resetDataType() {
        //Close the current datatype
        closeDataType();

        // The previous data type is always closed first, so at most one project is open in the
        // panel. Callers still have to open a project on the new instance.
        dataType = new ContourLinesDataType(this);

    }

    /**
     * Close the data type
     */
    private void closeDataType() {
        if (dataType != null) {
            dataType.closeProject();
            // A full render is used so the viewers drop what the closed project drew.
            renderViewers(true);
            // Only a visible window is closed here. A hidden one stays referenced until the next
            // all-parameters button click discards it.
            if (allParametersWindow != null
                    && allParametersWindow.isVisible()) {
                allParametersWindow.close();
                allParametersWindow = null;
            }
        }
        // This is set to null even when it was already null, so closing with no project open
        // changes nothing else.
        dataType = null;
    }

    /**
     * Close the data type and refresh
     */
    private void closeProjectAndRefresh() {
        closeDataType();
        refreshAll();
    }

    /**
     * Rerender the viewers
     * @param fullRender true to fully render the 2D viewport,
     * false for a normal render of the 2D viewport
     */
    private void renderViewers(boolean fullRender) {
        // The 3D viewer always gets a full render; only the 2D viewport depends on the flag.
        getViewerComponent3D().render(true);
        if (fullRender) {
            getViewportComponent2D().render(true);
        } else {
            getViewportComponent2D().render();
        }
    }

    /**
     * Refresh the panel UI
     */
    private void refreshAll() {
        // Components are loaded from the project first. The visibility, enabled state and labels
        // set next read the fence, area and parameters loaded here.
        updateComponentsFromProject();
        updateOptionArea();
        fillParameters();
        enabledComponents();
        updateAreaLabel();
        setDetectedObjectsLabel();
        updateProjectName();
        
        ControlPanel control = this;
        control.projectPanel.updateOpenListManager();
    }
    /**
     * Update the option area, show or hide the panel with parameters
     */
    private void updateOptionArea() {
        //If the datatype does not exist (is null) or the option area is not
        //used in the datatype
        if (dataType == null || !rangeOfInterestComponent.optionArea()) {
            // Parameters are hidden when no project is open or the area option is not selected.
            parametersPanel.setVisible(false);
        } else {
            parametersPanel.setVisible(true);
        }
    }

    /**
     * Return true if the detector is busy
     * @return true if the analyze is working false otherwise
     */
    private boolean isProcessing() {
        // Busy means either a task manager job for this panel or the in-panel analyzer is running.
        // Both block project changes and input controls.
        if(getTaskManager().isProcessing(this) ||analyzer.busy()){
            return true;
        }
        return false;
    }

    /**
     * Update the input file, the delineation
     */
    private void updateComponentsFromProject() {
        //if the detector is busy, return
        if(isProcessing()){
            // Nothing is reloaded while busy, so a running analysis keeps its fence, area and
            // parameters.
            return;
        }
        if (dataType == null) {
            rangeOfInterestComponent.setOptionArea();
            fenceComponent.setFenceDirectory(null, null);
            fenceComponent.setPointCloudFile(null);
            areaLabel.setText("");
            ManageProjectUtils.clearProgressMonitor(progressBar);
            rangeOfInterestComponent.selectViewSettingCheckBoxes();
            rangeOfInterestComponent.refreshReferencePanels();
            contoursValueLabel.setText("");
        } else {
            //Load the fence
            fenceComponent.setFenceDirectory(dataType.getAreaDirectory(), null);
            //Load the surface
            fenceComponent.setPointCloudFile(dataType.getPointCloudFile());

            // The area is read back from the fence component only after the fence directory and
            // point cloud file above are set. This way it reflects the current project.
            I_DataSet dataSetArea = fenceComponent.getFenceDataSet();
            dataType.setArea(dataSetArea);
            ManageProjectUtils.clearProgressMonitor(progressBar);

            //Set the parameters
            dataType.getDetector().setParametersAndComponentsWithFile(
                dataType.getParametersFile());
            rangeOfInterestComponent.refreshReferencePanels();
        }
    }

    /**
     * Update the state (enabled or disabled) of the components used in the
     * panel depending of the analyze state
     */
    public void enabledComponents() {
        //If the detector is busy
        if (isProcessing()) {
            // While busy, every input is disabled, including the controls in an open
            // all-parameters window.
            projectPanel.enabledMenuItems(true);
            if (dataType != null) {
                dataType.getDetector().disabledComponents();
            }
            // The task manager controls stay enabled only when the task manager itself runs this
            // panel's job. When only the in-panel analyzer is busy, they are disabled.
            if(getTaskManager().isProcessing(this)) {
                getTaskManager().enabledComponents(this, true);
			} else {
                getTaskManager().enabledComponents(this, false);
            }
            rangeOfInterestComponent.enabledComponents(false);
            fenceComponent.enabledComponents(false);
            surfaceLabel.setEnabled(false);
            areaLabel.setEnabled(false);
            rangeOfInterestComponent.disabledViewSettingCheckBoxes();
            contoursLabelTitle.setEnabled(false);
            contoursValueLabel.setEnabled(false);
            allParametersButton.setEnabled(false);
            allParametersTextButton.setEnabled(false);
            if (allParametersWindow != null) {
                allParametersWindow.disabledParameterComponentsInThisWindow();
            }
            
        } else {
            projectPanel.enabledMenuItems(false);
            //There is no project in our datatype
            if (dataType == null) {
                // With no project, every control and both contour labels are disabled.
                rangeOfInterestComponent.enabledComponents(false);
                fenceComponent.enabledComponents(false);
                surfaceLabel.setEnabled(false);
                areaLabel.setEnabled(false);
                allParametersButton.setEnabled(false);
                allParametersTextButton.setEnabled(false);
                getTaskManager().enabledComponents(this, false);
                rangeOfInterestComponent.disabledViewSettingCheckBoxes();
                contoursLabelTitle.setEnabled(false);
                contoursValueLabel.setEnabled(false);
            //A project was already open (dataType != null)
            } else {
                rangeOfInterestComponent.enabledComponents(true);
                fenceComponent.enabledComponents(true);
                surfaceLabel.setEnabled(true);
                areaLabel.setEnabled(true);
                dataType.getDetector().enabledComponents();
                allParametersButton.setEnabled(true);
                allParametersTextButton.setEnabled(true);
                //If the option area is used
                if (rangeOfInterestComponent.optionArea()) {
					// Task manager controls are enabled only when the area option is selected. Of
					// the view setting checkboxes, only the third follows project state, namely
					// whether the project has an area.
					getTaskManager().enabledComponents(this, true);
                    //Enable to show the output file only if we have an area
                    rangeOfInterestComponent.enabledViewSettingCheckBoxes(false,
                        false, dataType.hasArea(), false, false);
                } else {
                    getTaskManager().enabledComponents(this, false);
                }
				//Enable the number of contours only when a detected file exists
            	if (dataType.hasDetectedFile()) {
					// The contour count is enabled only when a detected file exists for the
					// project.
					contoursLabelTitle.setEnabled(true);
            		contoursValueLabel.setEnabled(true);
				} else {
                    //Disable number of detected objects when there is no
					//detected file
					contoursLabelTitle.setEnabled(false);
            		contoursValueLabel.setEnabled(false);
				}
                if (allParametersWindow != null) {
                    allParametersWindow.enabledParameterComponentsInThisWindow(null, null);
                }
            }
        }
    }

    /**
     * Update the name of the current project in the label
     */
    private void updateProjectName() {
        //Clear the name if there is no project
        if (dataType == null) {
            projectPanel.setTextFieldNameProject(null);
        } else {
            projectPanel.setTextFieldNameProject(dataType.getNameProject());
        }
    }

    /**
     * Select the first dataset in the association with the UI list
     */
    public void selectDataSetInComboBoxWhenOpeningSidebarFirstTime() {
        //Only if the current is datatype is null
        if (dataType == null) {
            //Select the first point cloud dataset
        	projectPanel.selectDataSetInComboBoxWhenOpeningSidebarFirstTime();
        }
    }

    /**
     * Set the area text
     */
    private void updateAreaLabel() {
        if (dataType == null) {
            areaLabel.setText("");
        } else {
            areaLabel.setText(dataType.getArea());
        }
    }

    /**
     * Set the Detected objects text
     */
    public void setDetectedObjectsLabel() {
        if (dataType == null) {
           contoursValueLabel.setText("");
        } else {
            // The count is blanked while busy, so the number from an earlier run is not shown
            // during a new analysis.
            if (isProcessing()) {
                contoursValueLabel.setText("");
            } else {
                contoursValueLabel.setText(dataType.getNumberOfDetectedObjects());
            }
        }
    }

    /**
     * Zoom to dataset
     */
    private void zoomToDataSet() {
        // Only the area option leads to a pan. Failures are logged and never reach the caller.
        try {
            if (dataType == null) {
                return;
            }
            //Zoom on the area
            if (rangeOfInterestComponent.optionArea()) {
                I_DataSet dataSetArea = fenceComponent.getFenceDataSet();
                ControlManager.panToProject(getDesktop(), dataSetArea);
            }
        } catch (Exception e) {
            Message.printError("ControlPanel", e, "Error while zoom to dataset");
        }
    }
    
    //API of ActionListener
    /**
     * Event when the user click on the "all parameter chooser" button
     * @param event the action event
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        //If the selected button is the button to add all parameter to any detector
        if (event.getSource() == allParametersButton || event.getSource() == allParametersTextButton) {
            //If the all parameter window is visible
            if (allParametersWindow != null) {
                // The button toggles the window. A visible window is closed and nothing else
                // happens; a hidden one is discarded and a new one is built.
                if (allParametersWindow.isVisible()) {
                    allParametersWindow.close();
                    allParametersWindow = null;
                    return;
                } else {
                    allParametersWindow = null;
                }
            }
            // The window opens only with a project whose parameters file exists on disk. Otherwise
            // the click only resets the window reference above.
            if (dataType != null) {
                //Get the parameters file
                File parametersFile = dataType.getParametersFile();
                //The parameters file exists ?
                if (parametersFile.exists()) {
                    //Get the current detector
                    FeatureDetector detector = dataType.getDetector().getFeatureDetector();
                    //Get the detector type (automated)
                    String detectorType = "automated";
                    // The detector type is fixed to "automated" for both the parameter names and
                    // the window.
                    ArrayList<String> allParametersNames =
                            dataType.getDetector().getAllParameters(detectorType);
                    //Open the all parameters windows
                    allParametersWindow = new DetectorAllParametersWindow(
                            getDesktop().getPreferenceManager(),
                            parametersFile,
                            getApplication().getFrame(),
                            detector,
                            detectorType,
                            allParametersNames,
                            sideBarPanel,
                            null);
                }
            }
        }
    }

    /**
     * Fill the container of the parameter with the panel
     * the parameter panel is not null
     */
    private void fillParameters() {
        // This local shadows the parametersPanel field, and the field is not changed here. A null
        // panel is passed when no project is open.
        JPanel parametersPanel = null;
        if (dataType != null) {
            ContourLinesDetector detector = dataType.getDetector();
            parametersPanel = detector.getParameterPanel();
        }
        PropertiesUtils.fillParameters(sideBarPanel, parameterContainer,
                parametersPanel, allParametersButton, allParametersTextButton);
    }

    /**
     * Try to add the project file in the recent manager
     * @param filename name of the added file
     */
    private void addRecentProject(String filename) {
        projectPanel.addProjectToRecentManager(filename);
    }

    /**
     * Open a new point cloud dataset
     * @param dataSet the new dataset to open
     */
    public void setPointCloudDataSet(I_DataSet dataSet) {
        //If the detector is busy return
        try {
            // Changing the dataset is ignored while an analysis runs for this panel.
            if(isProcessing()){
                return;
            }

            //If the dataset is null
            if (dataSet == null) {
                //Close current datatype
                closeProjectAndRefresh();
                // A null dataset closes the current project and leaves the panel with no project.
                return;
            }

            //Check if the dataset is already the one of the open datatype
            String nameDataSet = null;
            //If datatype is open and is not a new project
            boolean b = (dataType != null) && ((nameDataSet =
                    dataType.getPointCloudDataSetName()) != null) &&
                    nameDataSet.equals(dataSet.getDataSetName());
            //Return if b is true
            if (b) {
                // Selecting the dataset that the open project already uses keeps that project. A
                // project whose point cloud dataset name is null never matches, so a new data type
                // is created for it.
                return;
            }
            //Create a new datatype
            resetDataType();
            //Open the new dataset
            boolean success = dataType.openProject(dataSet, this, true);
            // On failure dataType becomes null again. refreshAll and zoomToDataSet below still run
            // and handle that state.
            if (!success) {
                closeDataType();
            } else {
                //When success add the name file to the recent manager
                addRecentProject(dataType.getRecentFileName());
            }
            //Update the graphic components
            refreshAll();
            zoomToDataSet();
        } catch (Exception e) {
            // Errors are only logged; the panel keeps whatever state it had reached.
            Message.printError("ControlPanel", e,
                    "Error while set point cloud dataset");
        }
    }

    

    /**
     * Open a project with an ocl-file
     * @param oclFile the ocl-file of the project
     */
    public void openDataType(File oclFile) {
        // A null or missing ocl-file only shows an error, and the current project stays open.
        if (oclFile == null || !oclFile.exists()) {
            ManageProjectUtils.showErrorNoProjectFile(CONTOUR_LINES_DIALOG_TITLE);
            return;
        }
        Message.print("ControlPanel", "Open contour lines datatype " +
                "with ocl-file '" + oclFile.getPath() + "'");
        resetDataType();
        // The source point cloud dataset name is read from the ocl-file itself, before the project
        // is opened.
        String pointCloudDataSetName = ContourLinesDataType.getSourceFile(oclFile);
        boolean success = dataType.openProject(oclFile, pointCloudDataSetName,
                this);
        if (!success) {
            closeDataType();
        } else {
            // The dataset list selection follows the project only when it opened.
            ManageProjectUtils.selectDataSetInDatasetList(getDataSetList(),
                    pointCloudDataSetName);
            //Add the project to the recent manager
            addRecentProject(dataType.getRecentFileName());
        }
        refreshAll();
        zoomToDataSet();
    }

    /**
     * Finish the analyzing
     */
    public void finishedAnalyzing() {
        ManageProjectUtils.finishedAnalyzing(progressBar);
        // Every outcome ends with cancelProcess(this). The task manager's process for this panel
        // is released whether the run finished, failed, was cancelled or was stopped.
        getTaskManager().cancelProcess(this);
    }

    /**
     * Failed the analyzing
     */
    public void failedAnalyzing() {
        ManageProjectUtils.failedAnalyzing(progressBar);
        getTaskManager().cancelProcess(this);
    }

    /**
     * Cancel the analyzing
     */
    public void cancelledAnalyzing() {
        ManageProjectUtils.cancelledAnalyzing(progressBar);
        getTaskManager().cancelProcess(this);
    }

    /**
     * Stop the analyzing
     */
    public void stoppedAnalyzing() {
        ManageProjectUtils.stoppedAnalyzing(progressBar);
        getTaskManager().cancelProcess(this);
    }

    //API DrawIntermediateResultsContext
    /**
     * Return true if the intermediate analyze results can be rendered
     * @return true if a project is open false otherwise
     */
    @Override
    public boolean canRenderIntermediateResults() {
        if (dataType != null) {
            return true;
        }
        return false;
    }

    /**
     * Method to select if the intermediate results are drawn
     * @param g2 viewer Graphics 2D
     * @param viewDefinition Current view definition
     */
    @Override
    public void drawIntermediateResults(Graphics2D g2,
            ViewDefinition viewDefinition) {
        // Intermediate results are drawn only while busy. canRenderIntermediateResults only checks
        // that a project is open.
        if(isProcessing()){
            analyzer.drawIntermediateResults(g2, viewDefinition);
        }
    }

    //API IManageProject
    /**
     * Get the ocl project file of the current project
     * @return the ocl-file, or null if no project is open
     */
    @Override
    public File getProjectFile() {
        if (dataType == null) {
            return null;
        }
        return dataType.getOCLFile();
    }

    /**
     * Check if the file is an ocl-file
     * @param pathName name of the path
     * @return the path of the ocl-file if the ocl-file exists
     */
    @Override
    public File checkProjectFile(String pathName) {
        return ContourLinesDataType.getPathOclFile(pathName);
    }

    /**
     * Get all ocl-files in the directory
     * @param dirName the name of the directory
     * @return all ocl-files in the directory
     */
    @Override
    public ArrayList<OpenProject> getProjectFiles(String dirName) {
        return ContourLinesDataType.getOclFiles(dirName);
    }

    /**
     * Return the project state
     * @return true if a project is open in the desktop false otherwise
     */
    @Override
    public boolean hasProject() {
        if(dataType == null){
            return false;
        }
        return true;
    }

    /**
     * Compare two files
     * @param file the file to compare
     * @return true if the files are the same false otherwise
     */
    @Override
    public boolean isProjectFileOpen(File file) {
        if (dataType != null) {
            return dataType.sameOclFile(file);
        }
        return false;
    }

    /**
     * Method to create a new ocl-file
     */
    @Override
    public void newMenuAction() {
        try {
            ControlPanel control = this;
        	ControlPanel comp = control;
            //The datatype is null
            if (comp.dataType == null) {
                //Check if a dataset is selected
                boolean success;
                // With no project open, the dataset selected in the project panel is used. Nothing
                // happens when none is selected.
                I_DataSet pointCloudDataSet = comp.projectPanel.getSelectedDataSet();
                if (pointCloudDataSet != null) {
                    //Create a new datatype
                    comp.resetDataType();
                    //Open the new dataset
                    success = comp.dataType.openProject(pointCloudDataSet,
                            comp, false);
                    // As in setPointCloudDataSet, a failed open leaves dataType null. Here
                    // openProject gets false as its third argument, whereas setPointCloudDataSet
                    // passes true.
                    if (!success) {
                        comp.closeDataType();
                    } else {
                        //When success add the name file to the recent manager
                        comp.addRecentProject(comp.dataType.getRecentFileName());
                    }
                    comp.refreshAll();
                }
                return;
            }
            //The datatype exists, get the point cloud dataset in the current
            //datatype
            I_DataSet pointCloudDataSet = comp.dataType.getPointCloudDataSet();
            // With a project open, the new project is built on that project's point cloud dataset.
            // Without one, the current project stays open.
            if (pointCloudDataSet == null) {
                return;
            }

            //Create a new datatype
            comp.resetDataType();
            //Open the new dataset
            boolean success = comp.dataType.openProject(pointCloudDataSet, comp, false);
            if (!success) {
                comp.closeDataType();
            } else {
                //When success add the name file to the recent manager
                comp.addRecentProject(comp.dataType.getRecentFileName());
            }
            comp.refreshAll();
        } catch (Exception e) {
            Message.printError("ControlPanel", e,
                    "Error while create new project");
        }
    }

    /**
     * Method called when the delete menu is activated
     */
    @Override
    public void deleteMenuAction() {
        try {
            ControlPanel control = this;
        	ControlPanel comp = control;
            if (comp.dataType == null) {
                return;
            }
            // Nothing is removed unless the user confirms.
            boolean b = ManageProjectUtils.showQuestionDeleteProject(comp.mainPanel, CONTOUR_LINES_DIALOG_TITLE);
            if (!b) {
                return;
            }
            // The directory and recent file name are read before closeDataType, which sets
            // dataType to null.
            File projectDirectory = comp.dataType.getProjectDirectory();
            String projectFilename = comp.dataType.getRecentFileName();
            comp.projectPanel.removeProjectFromRecentManager(projectFilename);
            // The project is closed before its directory is deleted.
            comp.closeDataType();
            DetectionUtils.deleteProjectDirectory(projectDirectory);

            //Refresh the panel
            comp.refreshAll();
        } catch (Exception e) {
            Message.printError("ControlPanel", e, "Error while delete project");
        }
    }

    /**
     * Method called when the user click on the "close project" menu item
     */
    @Override
    public void closeMenuAction() {
        try {
            closeProjectAndRefresh();
        } catch (Exception e) {
            Message.printError("ControlPanel", e, "Error while close project");
        }
    }

    /**
     * Method to open a project in TorviBex and set up its components
     * @param file project to be open
     */
   @Override
    public void openProject(File file) {
        openDataType(file);
    }

    /**
     * Method invoked by handlers to set the point cloud dataset
     * @param newLasDataSet : new point cloud set
     */
    @Override
    public void openProjectWithDataSet(I_DataSet newLasDataSet) {
        setPointCloudDataSet(newLasDataSet);
    }

    /**
     * Get the name of the current point cloud dataset
     * @return the name of the current pointcloud dataset
     */
    @Override
    public String getSelectedDataSetName() {
        if (dataType == null) {
            return null;
        }
        return dataType.getPointCloudDataSetName();
    }

    

    /**
     * Get the label project
     * @return the label project
     */
    @Override
    public String getLabelProject() {
        if (dataType == null) {
            return null;
        }
        File projectFile = dataType.getProjectFile();
        return ManageProjectUtils.getLabelProject(projectFile);
    }

    /**
     * Write the text in the label project
     * @param text new text
     */
    @Override
    public void writeLabelProject(String text) {
        if (dataType == null) {
            return;
        }
        ManageProjectUtils.writeLabelProject(dataType.getProjectFile(), text, "Orbit Contour Lines");
    }

    

    /**
     * Get the blacklist datasets
     * @return null
     */
    @Override
    public ArrayList<String> getBlackListDataSets(){
        return null;
    }

    //API ITaskListener
    /**
     * Get the label to display as information about the task
     * @param series  the series manager
     * @return the message to return
     */
    @Override
    public String getLabel(ProcessTask series) {
        try {
            //Get the task type
            String type = series.getTaskType();
            //Evaluate the task type = the one this extension can process
            if (!type.equals("Contour_Lines")) {
                // Tasks of any other type get no label from this panel.
                return null;
            }
            //Get the import task
            ImportTask importTask = series.getImportTask();
            //If the import is null, there is no label
            if (importTask == null) {
                return null;
            }
            //Set up the path to the projects in the import
            String fileLocation = importTask.getLocation();
            //When the file location is null or empty
            if (fileLocation == null || fileLocation.trim().length() == 0) {
                // The checks run in this order and the first failing one picks the message. A
                // blank location (including whitespace only) comes first, then a missing ocl-file,
                // then a missing detected file. MESSAGE_4 means all three are present.
                return TaskSeriesManager.MESSAGE_1;
            }
            //When the ocl-file does not exist
            File oclFile = new File(fileLocation);
            if (!oclFile.exists()) {
                return TaskSeriesManager.MESSAGE_2;
            }
            //When the detected file does not exist
            if (!ContourLinesDataType.hasDetectedFileWithProjectFile(oclFile)) {
                return TaskSeriesManager.MESSAGE_3;
            }
            return TaskSeriesManager.MESSAGE_4;
        } catch (Exception e) {
            // Any exception is logged and reported as no label rather than passed on to the task
            // manager.
            Message.printError("ControlPanel", e, "Error while get label 'Contour_Lines'");
            return null;
        }
    }

    /**
     * Process a task that is related to this extension.
     * Open the project of the task and run the analysis on it
     * @param task the task to process
     */
    @Override
    public void processTask(ProcessTask task) {
        //Get the task type
        String type = task.getTaskType();
        //Evaluate the task type = the one this extension can process
        if (!type.equals("Contour_Lines")) {
            return;
        }
        Message.print("ControlPanel", "Process Task : " + type);
        //Get the import task
        ImportTask importTask = task.getImportTask();
        //If the import is null, do nothing
        if (importTask == null) {
            return;
        }
        //We need to open the inputs first.
        I_OrbitClient client = null;
        try {
            //Get the ocl-file
            File oclFile = importTask.getLocationFile();
            //Create a new datatype
            ContourLinesDataType datatype = new ContourLinesDataType(this);
            //Create a new client
            client = OrbitClientFactory.create();
            // The task runs on its own data type and a freshly opened client. The project shown in
            // the panel and the analyzer field are never read or replaced here.
            client.open();
            //Open the project from the task manager
            boolean success = datatype.openProjectFromTaskManager(client, oclFile);
            if (success) {
                //Open the parameters file
                File parametersFile = datatype.getParametersFile();
                //Get the parameters
                TreeMap<String, Object> parameters = PropertiesUtils.getSavedParameters(parametersFile.getPath());
                //Run the analysis
                success = AnalyzeContourLines.analyze(this, datatype,
                        parameters, task.getProgressMonitor());
                if (success) {
                    // READY means the analysis returned true. FAILED means the project could not
                    // be opened or the analysis returned false. ERROR means an exception was
                    // thrown.
                    task.setProgress(TaskSeriesManager.PROGRESS_READY);
                } else {
                    task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
                }
            } else {
                task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
            }
        } catch (Exception e) {
            Message.printError("ControlPanel", e, "Error while process task 'Contour_Lines'");
            task.setProgress(TaskSeriesManager.PROGRESS_ERROR);
        } finally {
            if (client != null) {
                try {
                    client.close();
                } catch (Exception e) {
                    Message.printError("ControlPanel", e, "Error while close client.");
                }
            }
        }
    }

    /**
     * Remove a task that is related to this extension.
     * @param task the task to remove
     */
    @Override
    public void removeTask(ProcessTask task) {
        //Get the task type
        String type = task.getTaskType();
        //Evaluate the task type = the one this extension can process
        if (!type.equals("Contour_Lines")) {
            // Beyond the type check there is nothing to do for this extension.
            return;
        }
    }

    //API IDelegateJobListener
    

    /**
     * Save the analyze
     * @return true if it is saved false otherwise
     */
    @Override
    public boolean delegateTo() {
        Message.print("ControlPanel", "Save Contour Lines");
        // The task type saved below must stay equal to the "Contour_Lines" string checked in
        // getLabel, processTask and removeTask. If they differ, a saved task is never handled by
        // this panel.
        ControlPanel control = this;
        ControlPanel comp = control;
        //Only if an analyze is set up
        if (comp.dataType != null) {
            //Get the extension name
            String extensionName = comp.dataType.getExtensionDirectory().getName();
            //Get the ExtensionType
            String extensionType = "Contour_Lines";
            //Get the ocl-file path
            String oclFilePath = comp.dataType.getOCLFile().getPath();
            //Get the dataset name
            String pointCloudDataSetName = comp.dataType.getPointCloudDataSetName();
            //Save the task
			comp.getTaskManager().saveTask(extensionName, extensionType, oclFilePath, pointCloudDataSetName, new Date());
            return true;
        }
        return false;
    }

    /**
     * Start the analyze now
     * @return true if it is started false otherwise
     */
    @Override
    public boolean startNow() {
        // The ocl-file is saved before the run starts. Parameters are read back from the
        // parameters file rather than from the detector; change() writes every edit to that file,
        // so both hold the same values.
        Message.print("ControlPanel", "Start Contour Lines");
        ControlPanel control = this;
        ControlPanel comp = control;
        //Only if an analyze is set up
        if (comp.dataType != null) {
            //Save the ocl-file
            comp.dataType.saveProjectFile(true);
            //Preset the progress bar
            ManageProjectUtils.clearProgressMonitor(comp.progressBar);
            //Get the 3D viewer
            ViewerComponent viewer3D = comp.getViewerComponent3D();
            //Get the 2D viewer
            I_ViewportComponent viewer2D = comp.getViewportComponent2D();
            //Open the parameters file
            File parametersFile = comp.dataType.getParametersFile();
            //Get all parameters and store them in parameters (key :parameter value : parameter value)
            TreeMap<String, Object> parameters =
                    PropertiesUtils.getSavedParameters(parametersFile.getPath());
            //Set the analyzer
            comp.analyzer.setAttributes(comp.dataType, viewer3D, viewer2D,
                    parameters, comp.progressBar.getMonitor());
            //Start the analyzer
            comp.analyzer.startAnalyze();
            // True only means the analysis was started, not that it finished.
            return true;
        }
        return false;
    }

    /**
     * The user asked to cancel
     * @return true if it is done false otherwise
     */
    @Override
    public boolean cancelNow() {
        Message.print("ControlPanel", "Cancel Contour Lines");
        ControlPanel control = this;
        ControlPanel comp = control;
        //Only if an analyze is set up
        if (comp.dataType != null) {
            // This is only a request on the progress monitor that startNow passed to the analyzer
            // through setAttributes.
            comp.progressBar.getMonitor().requestCancel();
            return true;
        }
        return false;
    }

    /**
     * The user asked to stop
     * @return true if it is done false otherwise
     */
    @Override
    public boolean stopNow() {
        Message.print("ControlPanel", "Stop Contour Lines");
        ControlPanel control = this;
        ControlPanel comp = control;
        //Only if an analyze is set up
        if (comp.dataType != null) {
            // This uses the same monitor as cancelNow, but makes a stop request instead of a
            // cancel request.
            comp.progressBar.getMonitor().requestStop();
            return true;
        }
        return false;
    }

    /**
     * Return if the extension can be delegate to a job or start now.
     * @return true if the extension can process the data
     */
    @Override
    public boolean canDelegateToOrStartNow() {
        // This is always true. delegateTo and startNow themselves return false when no project is
        // open.
        return true;
    }

    

    //API IParameterListener
    /**
     * Invoked when one parameter is changed
     */
    @Override
    public void change(String key) {
        // Each edit is written to the parameters file at once. startNow and processTask read
        // parameters from that file, not from the detector.
        if (dataType != null) {
            ContourLinesDetector detector = dataType.getDetector();
            //Get the current parameters
            TreeMap<String, Object> parameters = detector.getParameters();
            //Select the parameters file of the current project
            File propFile = dataType.getParametersFile();
            //Store the new value
            PropertiesUtils.changeParameter(propFile, parameters, key);
            // An open all-parameters window is updated to show the same value.
            if (allParametersWindow != null) {
                allParametersWindow.setOneParameterAndComponents(key);
            }
        }
    }

    /**
     * Enable the panel components when there is a dependent parameter
     * @param parameterName dependent parameter name
     */
    @Override
    public void enabledComponentsWithDependentParameterNames(String parameterName) {
        if (dataType != null) {
            ContourLinesDetector detector = dataType.getDetector();
            //Select the parameters file of the current project
            File propFile = dataType.getParametersFile();
            detector.enabledComponentsWithDependentParameterNames(propFile, parameterName);
        }
    }

    /**
     * Affect a parameter to the dependent panel components
     * @param parameterName name of the parameter
     */
    @Override
    public void selectComponentsWithDependentParameterNames(String parameterName) {
        if (dataType != null) {
            ContourLinesDetector detector = dataType.getDetector();
            detector.selectComponentsWithDependentParameterNames(parameterName);
        }
    }

    //API Fence listener
    /**
     * Property change of the fence manager
     * @param layerDataSet : the intersected area
     */
    @Override
    public void changedDataSet(FenceComponent c, I_DataSet layerDataSet,
            boolean showFence) {
        //Configure the project
        if (dataType != null) {
            //Close datasets
            dataType.closeDataSets();
            //Clear the intermediate folder
            DetectionUtils.clearAnalyzeDirectory(dataType.getAnalyzeDirectory());
            //Set the area
            dataType.setArea(layerDataSet);
        }
        // When a project is open, its datasets have been closed, the analyze directory cleared and
        // the new area set above, since results for the old area no longer apply. The progress,
        // labels, enabled state and viewers below are refreshed in every case.
        ManageProjectUtils.clearProgressMonitor(progressBar);
        updateAreaLabel();
        setDetectedObjectsLabel();
        enabledComponents();
        renderViewers(false);
    }

    //API ChangeListener
    /**
     * One package is added the preference manager
     * @param manager : preference manager
     * @param packageName : package name
     */
    @Override
    public void packageAdded(PreferenceManager manager, String packageName) {
    }

    /**
     * One package is changed
     * @param manager : preference manager
     * @param packageName : package name
     */
    @Override
    public void packageChanged(PreferenceManager manager, String packageName) {
        // Only changes to the uif package refresh the area text. A null package name is ignored.
        if (packageName != null && packageName.equals("uif")) {
            updateAreaLabel();
        }
    }

    /**
     * One package key is changed
     * @param manager : preference manager
     * @param packageName : package name
     * @param key : key name
     */
    @Override
    public void packageKeyChanged(PreferenceManager manager, String packageName,
            String key) {
    }

    /**
     * One package is removed
     * @param manager : preference manager
     * @param packageName : package name
     */
    @Override
    public void packageRemoved(PreferenceManager manager, String packageName) {
    }

    //API IOverlay
    /**
     * Return true if the overlay can be rendered.
     * @return true if the overlay can be rendered
     */
    @Override
    public boolean canRenderOverlay() {
        //Render only if the project is set up
        if (dataType != null) {
            return true;
        }
        return false;
    }

    /**
     * Return the objects to draw used in the overlay
     * @return null
     */
    @Override
    public ArrayList<OverlayDrawObject> hasPaths() {
        return null;
    }

    /**
     * Return the objects to draw used in the overlay
     * @return null
     */
    @Override
    public ArrayList<OverlayDrawObject> hasShapes() {
        return null;
    }

    /**
     * Return the objects to draw used in the overlay
     * @return null
     */
    @Override
    public TrajectoryTrimManager hasBands() {
        return null;
    }

    /**
     * Return the objects to draw used in the overlay
     * @return the fence objects to draw, or null
     */
    @Override
    public ArrayList<OverlayDrawObject> hasFences() {
        //Show the delineation only if the range of interest is used
        if (rangeOfInterestComponent.optionArea()
                && rangeOfInterestComponent.showAreas()) {
            //Get the area
            SpatialArea area = dataType.getSpatialArea();
            // Fences are returned only when the area option and area display are both on and the
            // project has a spatial area; otherwise null.
            if (area != null) {
                //Initialize a list of overlay objects
                return OverlayDrawUtils.getListDrawObjects(area,
                        dataType.getAreaCRS());
            }
        }
        return null;
    }

    /**
     * Return the objects to draw used in the overlay
     * @return null
     */
    @Override
    public ArrayList<OverlayDrawObject> hasPointsOfInterest() {
        return null;
    }

    /**
     * Return the objects to draw used in the overlay
     * @return null
     */
    @Override
    public OverlayDrawObject hasGroundPlane() {
        return null;
    }

    /**
     * Return the objects to draw used in the overlay
     * @return null
     */
    @Override
    public ArrayList<OverlayDrawObject> hasResults() {
        return null;
    }

    //API DetectorParameterExtListener
    /**
     * Invoked when an external parameter changed
     * @param idDetectorType id of the detector
     * @param idParamExt id of the parameter
     */
    @Override
    public void detectorParameterExtChanged(String idDetectorType, String idParamExt) {
        //return if no project is set up
        if(dataType == null){
            return;
        }
        //Return if the external feature type is not the one of this detector
        if (!dataType.getDetector().isFeatureType(idDetectorType)) {
            // External changes for other detector types are ignored.
            return;
        }
        //Update the parameter and its components
        dataType.getDetector().setOneParameterAndComponents(dataType.getParametersFile(), idParamExt);
    }

    //API ReferencePanelListener
    /**
     * Return true if the reference panels can be displayed
     * @return true if the reference panels can be displayed false otherwise
     */
    @Override
    public boolean canDisplayReferencePanels() {
        if(dataType != null){
            return true;
        }
        return false;
    }

    /**
     * Method invoked when the option area is changed
     */
    @Override
    public void methodOptionChanged() {
        if (dataType != null) {
            //Save the ocl-file
            dataType.saveProjectFile(false);
            // The ocl-file is saved before the panel follows the new option. Parameters, progress
            // and enabled state then match that option.
            updateOptionArea();
            //Refill parameters
            fillParameters();
            //Reset the progress bar
            ManageProjectUtils.clearProgressMonitor(progressBar);
            //Update the state of the components
            enabledComponents();
        }
    }

    /**
     * Method invoked when the fence option is changed
     */
    @Override
    public void referenceOptionChanged() {
        // The range of interest component is created with this panel as listener before
        // fenceComponent exists. A call made during construction therefore finds it null.
        if (fenceComponent != null) {
            fenceComponent.updateComponent();
        }
    } 

    /**
     *Return true The combo box to select the layer in the reference panel
     * must be disabled
     * @return true when the combo box is disabled false overwise
     */
    @Override
    public boolean disableReferenceComboBox() {
        return false;
    }

    /**
     * Method invoked when view settings are changed
     */
    @Override
    public void viewSettingChanged() {
        if (dataType != null) {
            // A normal 2D render is used here; only closing a project uses a full render.
            renderViewers(false);
        }
    }

}
