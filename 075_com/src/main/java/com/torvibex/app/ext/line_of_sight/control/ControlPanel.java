package com.torvibex.app.ext.line_of_sight.control;

import com.torvibex.app.ext.line_of_sight.LineOfSightExtension;
import com.torvibex.app.ext.line_of_sight.analyze.AnalyzeLineOfSight;
import com.torvibex.app.ext.line_of_sight.datatype.LineOfSightDataType;
import com.torvibex.app.ext.line_of_sight.model.LineOfSightDetector;
import com.torvibex.app.framework.Application;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.listeners.DetectorParameterExtListener;
import com.torvibex.detection.listeners.DetectorParameterExtUpdater;
import com.torvibex.detection.model.DetectorAllParametersWindow;
import com.torvibex.detection.model.IParameterListener;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.interactive.path3D.ControlManager;
import com.torvibex.orbitx.interactive.path3D.TrajectoryTrimManager;
import com.torvibex.orbitx.interactive.path3D.draw.Mapcanvas2DOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.Mapcanvas3DOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.MapcanvasGLOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawObject;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawUtils;
import com.torvibex.orbitx.interactive.path3D.points.IPointsOfInterest;
import com.torvibex.orbitx.interactive.path3D.points.PointsOfInterest;
import com.torvibex.orbitx.interactive.path3D.publics.IOverlayDrawContext;
import com.torvibex.orbitx.interactive.path3D.range.IRangeOfInterest;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterestComponent;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterestObject;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.selection.ObjectList;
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
 * Control panel for the extension Line of Sight.
 * <p>
 * It opens the data type, sets the components of the interface and links the interaction with the analysis to detect the line of sight and the visualization
 * of the results in the view. It closes the data type and saves it.
 * </p>
 * @see LineOfSightDataType
 * @see ControlManager
 * @see DataSetList
 */
public final class ControlPanel implements DetectorParameterExtListener, IParameterListener, IPointsOfInterest, IOverlayDrawContext, IRangeOfInterest, IDelegateJobListener, ITaskListener, IManageProject, DrawIntermediateResultsContext, ActionListener {

    /**
     * Title of the interface for the line of sight.
     */
    public static final String LINE_OF_SIGHT_DIALOG_TITLE  = Settings.getLanguage("line_of_sight.dialog.title", "Lines Of Sight");

    /**
     * Label of the line of sight.
     */
    public static final String LINE_OF_SIGHT_LABEL  = Settings.getLanguage("line_of_sight.label", "Lines Of Sight");

    /**
     * Name of the extension for the line of sight which is displayed to the user.
     */
    public static final String LINE_OF_SIGHT_NAME  = Settings.getLanguage("line_of_sight.name", "Line Of Sight Analysis");

    /**
     * Extension.
     */
    private LineOfSightExtension extension;

    /**
     * Component to manage the projects (project .olos).
     */
    private ManageProjectPanel projectPanel;

    /**
     * Component to import the points of interest (seed points).
     */
    private PointsOfInterest pointsOfInterest;

    /**
     * Component to select the method to set the range of interest.
     */
    private RangeOfInterestComponent rangeOfInterest;

    /**
     * Data type to process the line of sight.
     */
    private LineOfSightDataType dataType;

    /**
     * Analysis to detect the line of sight.
     */
    private AnalyzeLineOfSight analyzer;

    /**
     * Main panel in the sidebar.
     */
    private JPanel mainPanel;

    /**
     * Label with 'detected' text.
     */
    private JLabel detectedLabel;

    /**
     * Label with the number of detected lines of sight.
     */
    private JLabel detectedCountLabel;

    /**
     * Progress bar of the analysis.
     */
    private ToolProgressBar progressBar;

    /**
     * Button to open the window of all parameters without text.
     */
    private JButton allParametersButton;

    /**
     * Button to open the window of all parameters with text.
     */
    private JButton allParametersButtonWithText;

    /**
     * Window to show all parameters in one window.
     */
    private DetectorAllParametersWindow allParametersWindow;

    /**
     * Panel in the section where parameters are displayed.
     */
    private JPanel parametersContainer;

    /**
     * Label for the points of interest.
     */
    private JLabel pointsLabel;

    /**
     * Label with the number of points of interest.
     */
    private JLabel pointsCountLabel;

    /**
     * Section of the parameters.
     */
    private JPanel parametersPanel;

    /**
     * Sidebar panel in the section where parameters are displayed.
     */
    private JPanel sideBarPanel;

    /**
     * Task manager.
     */
    private TaskManager taskManager;


    /**
     * Constructor of the panel to show the line of sight in the sidebar.
     *
     * @param extension Extension.
     */
    public ControlPanel(LineOfSightExtension extension) {
        this.extension = extension;

        // Assigned before any other component is built because getTaskManager() returns this
        // field, and it is used at once for the delegate job panel and later by isBusy. The
        // listener registered on the next line is removed again in close().
        this.taskManager=getDesktop().getTaskManager();
        taskManager.addTaskListener(this);


        //management of the projects
        projectPanel = new ManageProjectPanel(getDesktop(), this, "ext_line_of_sight", null, null, false, OrbitNaming.getTextSource());


        //range of interest for the line of sight
        RangeOfInterestObject object = new RangeOfInterestObject(LINE_OF_SIGHT_LABEL);
        // The seed points option must be made available on the object before the component is
        // built from it.
        object.setOptionSeedPointsAvailable();
        rangeOfInterest = new RangeOfInterestComponent(object, this);


        //points of interest
        pointsOfInterest = new PointsOfInterest(getDesktop(), rangeOfInterest, this, LINE_OF_SIGHT_DIALOG_TITLE, false);

        JPanel pointsPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        pointsPanel.add(pointsOfInterest.getComponent());

        pointsLabel = ManageProjectUtils.getLabelPoints();
        pointsCountLabel = OrbitComponents.createLabel("");

        progressBar = new ToolProgressBar();

        detectedLabel = ManageProjectUtils.getLabelDetected();
        detectedCountLabel = OrbitComponents.createLabel("");

        JPanel labelsPanel = OrbitComponents.createPanel(new HorizontalLayout());
        labelsPanel.add(pointsLabel, HorizontalLayout.place(0));
        labelsPanel.add(pointsCountLabel, HorizontalLayout.place(0));

        JPanel seedPointsPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
        seedPointsPanel.add(pointsPanel, VerticalLayout.place(0, true, true));
        seedPointsPanel.add(labelsPanel, VerticalLayout.place(0, true, true));
        // The points importer and the count labels become the reference panel that the range
        // component shows for the seed points option.
        rangeOfInterest.setReferencePanelSeedPoints(seedPointsPanel);


        //parameters
        allParametersButton = OrbitComponents.createAllParameterButton(this);
        allParametersButtonWithText = OrbitComponents.createAllParameterButtonWithText(this);
        // sideBarPanel and parametersContainer are kept in fields because updateParameterPanel
        // refills them and the all-parameters window receives sideBarPanel.
        sideBarPanel = OrbitLookAndFeel.createSideBarPanel();
        parametersContainer = OrbitComponents.createPanel(new BorderLayout());


        //delegatejobpanel
        JPanel panelTaskManagerPanel = getTaskManager().getDelegateJobPanel(this, progressBar, true, null, true, true);


        //detected
        JPanel detectedPanel = OrbitComponents.createPanel(new HorizontalLayout());
        detectedPanel.add(detectedLabel, HorizontalLayout.place(0));
        detectedPanel.add(detectedCountLabel, HorizontalLayout.place(0));

        JPanel resultsPanel = OrbitLookAndFeel.createSideBarPanel();
        resultsPanel.add(detectedPanel, VerticalLayout.place(0, true));


        // panel for view settings checkboxes
        JPanel viewSettingsPanel = OrbitLookAndFeel.createSideBarPanel();
        viewSettingsPanel.setLayout(new VerticalLayout(0, 0.5f));
        viewSettingsPanel.add(rangeOfInterest.getPanelViewSettingCheckBoxes(), VerticalLayout.place(0, true, true));


        //sidebar
        mainPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.5f));
        mainPanel.add(projectPanel.getComponent(), VerticalLayout.place(0, true));
        mainPanel.add(rangeOfInterest.getComponent(), VerticalLayout.place(2, true));
        // Kept in a field because updateParametersPanelVisibility shows or hides this whole
        // section.
        parametersPanel = ManageProjectUtils.getPanelParameters(sideBarPanel);
        mainPanel.add(parametersPanel, VerticalLayout.place(2, true));
        mainPanel.add(ManageProjectUtils.getPanelAnalyze(panelTaskManagerPanel), VerticalLayout.place(2, true));
        mainPanel.add(ManageProjectUtils.getPanelResults(resultsPanel), VerticalLayout.place(2, true));
        mainPanel.add(ManageProjectUtils.getBlockPanelViewSettings(viewSettingsPanel), VerticalLayout.place(2, true));


        //analyze to detect the line of sight
        analyzer = new AnalyzeLineOfSight(this);


        //draw overlays in the viewers
        new Mapcanvas2DOverlay(this);
        // The 2D, 3D and GL overlays are constructed with this panel as their context and are not
        // kept in fields.
        new Mapcanvas3DOverlay(this);
        new MapcanvasGLOverlay(this);

        //draw intermediate results in the viewers
        new DrawIntermediateResults2DOverlay(this);
        // The analyzer created above must exist before refreshAll runs at the end of this
        // constructor, because refreshAll reaches isBusy, which calls analyzer.busy().
        new DrawIntermediateResults3DOverlay(this);
        new DrawIntermediateResultsGLOverlay(this);


        //refresh all components
        refreshAll();


        //listener of detector parameter extensions
        DetectorParameterExtUpdater.addDetectorParameterListener(this);

    }

    /**
     * Returns the directory of the extension.
     *
     * @return Directory.
     */
    public final File getExtensionDirectory(){
        return extension.getExtensionDirectory();
    }

    /**
     * Returns the component to select the range of interest.
     *
     * @return Component.
     */
    public final RangeOfInterestComponent getRangeOfInterestComponent(){
        return rangeOfInterest;
    }

    /**
     * Frees the resources when closing the extension.
     */
    public final void close(){
        // Removes the listeners added in the constructor.
        taskManager.removeTaskListener(this);
        DetectorParameterExtUpdater.removeDetectorParameterListener(this);
    }

    /**
     * Component in the sidebar to choose the line-of-sight-detection.
     *
     * @return Main panel in the sidebar.
     */
    public final JComponent getComponent() {
        return mainPanel;
    }

    /**
     * Application.
     *
     * @return Application.
     */
    public final Application getApplication() {
        return extension.getApplication();
    }

    /**
     * OrbitClient.
     *
     * @return OrbitClient.
     */
    public final I_OrbitClient getOrbitClient() {
        return getApplication().getOrbitClient();
    }

    /**
     * List of datasets opened in the view.
     *
     * @return List of datasets.
     */
    public final DataSetList getDataSetList() {
        return getDesktop().getDataSetList();
    }

    /**
     * Desktop.
     *
     * @return Desktop.
     */
    public final UIFDesktop getDesktop() {
        return extension.getDesktop();
    }

    /**
     * Properties.
     *
     * @return Properties.
     */
    public final DataKey getProperties(){
        return extension.getProperties();
    }

    /**
     * Viewport component for 2D.
     * For example, used for map context.
     *
     * @return Map component.
     */
    public final I_ViewportComponent getViewportComponent2D() {
        return getDesktop().getViewportComponent2D();
    }

    /**
     * Viewer component for 3D.
     * For example, used for map context 3D.
     *
     * @return Viewer component 3D.
     */
    public final ViewerComponent getViewerComponent3D() {
        return getDesktop().getViewerComponent3D();
    }

    /**
     * Viewer component for OpenGL.
     *
     * @return Viewer component OpenGL.
     */
    public final ViewerComponent getViewerComponentGL() {
        return getDesktop().getViewerComponentGL();
    }

    /**
     * Manager to clip the view.
     *
     * @return Manager to clip the view.
     */
    public final SliceViewManager getSliceViewManager() {
        return getDesktop().getSliceViewManager();
    }

    /**
     * Viewer group.
     *
     * @return Viewer group.
     */
    public final ViewerGroup getViewerGroup() {
        return getDesktop().getViewingManager().getViewerGroup();
    }

    /**
     * Preference manager.
     *
     * @return Preference manager.
     */
    public final PreferenceManager getPreferenceManager() {
        return getDesktop().getPreferenceManager();
    }

    /**
     * Returns the task manager.
     *
     * @return Task manager.
     */
    public final TaskManager getTaskManager(){
        return taskManager;
    }

    /**
     * Data type to process the line of sight.
     *
     * @return Data type.
     */
    public final LineOfSightDataType getDataType() {
        return dataType;
    }

    /**
     * Closes the project and creates a new data type.
     */
    private void recreateDataType(){
        // The old project is always closed before a new data type is created, so at most one
        // project is open in the panel.
        closeDataType();
        dataType = new LineOfSightDataType(this);
    }

    /**
     * Closes the project and sets the data type for this project to null.
     */
    private void closeDataType(){
        if (dataType!=null){
            dataType.closeProject();

            //render viewers
            renderViewers(true);

            //allparameters window
            if (allParametersWindow!=null && allParametersWindow.isVisible()){
                // Only a visible window is closed here. A hidden one stays referenced until
                // actionPerformed discards it on the next button press.
                allParametersWindow.close();
                allParametersWindow=null;
            }

        }
        // Always leaves dataType null, even if no project was open, so callers can rely on "no
        // project" afterwards.
        dataType=null;
    }

    /**
     * Closes the project and sets the data type for this project to null and refresh the interface.
     */
    private void closeDataTypeAndRefresh(){
        closeDataType();
        refreshAll();
    }

    /**
     * Renders the viewers in 2D and 3D.
     *
     * @param fullRender <code>true</code> to call the full render of the 2D viewer, <code>false</code> to call the default render of the 2D viewer.
     */
    private void renderViewers(boolean fullRender){
        // The 3D viewer is always fully rendered. Only the 2D viewer switches between full and
        // default render.
        getViewerComponent3D().render(true);
        if (fullRender)
            getViewportComponent2D().render(true);
        else
            getViewportComponent2D().render();
    }

    /**
     * Refresh the interface regarding the data type.
     */
    private void refreshAll(){
        //to refresh the interface regarding the data type
        refreshState();

        //to refresh the parameter panel
        updateParametersPanelVisibility();
        updateParameterPanel();

        //to enable or disable components in the interface
        enabledComponents();

        //to update labels regarding the data type
        updatePointsCountLabel();
        setDetectedObjectsLabel();
        updateProjectName();


        //to refresh project panel
        projectPanel.updateOpenListManager();
    }

    /**
     * Updates the visibility of the parameters panel.
     */
    private void updateParametersPanelVisibility(){
        // The parameter section is shown only with an open project and the seed points option.
        if (dataType!=null && rangeOfInterest.optionSeedPoints())
            parametersPanel.setVisible(true);
        else
            parametersPanel.setVisible(false);
    }

    /**
     * Returns <code>true</code> if the extension is processing a task or an analysis.
     * Returns <code>false</code> if the extension is enabled to execute any kind of action, e.g. start analysis.
     *
     * @return State of the extension.
     */
    private boolean isBusy(){
        // Busy means either the task manager is processing for this listener or the local analyzer
        // is running. Either one blocks opening, closing and refreshing in the guarded methods.
        if (getTaskManager().isProcessing(this) || analyzer.busy())
            return true;
        return false;
    }

    /**
     * Refresh the interface regarding the data type.
     */
    private void refreshState() {
        // While busy, nothing is reset. This keeps the progress bar and the labels intact during
        // an analysis or a queued task.
        if (isBusy())
            return;

        if (dataType==null){
            rangeOfInterest.setOptionSeedPoints();
            ManageProjectUtils.clearProgressMonitor(progressBar);
            rangeOfInterest.selectViewSettingCheckBoxes();
            rangeOfInterest.refreshReferencePanels();
            detectedCountLabel.setText("");
            pointsCountLabel.setText("");
        }
        else{
            dataType.setPointsOfInterest();
            ManageProjectUtils.clearProgressMonitor(progressBar);

            // Reloads the detector parameters and their components from the parameters file, so
            // the panel shows what is stored on disk for this project.
            dataType.getDetector().setParametersAndComponentsWithFile(dataType.getParametersFile());
            rangeOfInterest.refreshReferencePanels();
        }
    }

    /**
     * Enables or disables components in the interface regarding the data type.
     */
    public final void enabledComponents() {
        if (isBusy()){
            projectPanel.enabledMenuItems(true);

            if (dataType!=null)
                dataType.getDetector().disabledComponents();

            // While busy, the task manager controls stay enabled only when the task manager itself
            // is processing for this listener. When only the local analyzer runs, they are
            // disabled.
            if (getTaskManager().isProcessing(this))
                getTaskManager().enabledComponents(this, true);
            else
                getTaskManager().enabledComponents(this, false);

            rangeOfInterest.enabledComponents(false);
            rangeOfInterest.disabledViewSettingCheckBoxes();

            detectedLabel.setEnabled(false);
            detectedCountLabel.setEnabled(false);

            allParametersButton.setEnabled(false);
            allParametersButtonWithText.setEnabled(false);

            pointsOfInterest.enabledComponents(false);
            pointsLabel.setEnabled(false);
            pointsCountLabel.setEnabled(false);

            if (allParametersWindow!=null)
                allParametersWindow.disabledParameterComponentsInThisWindow();
            return;
        }

        projectPanel.enabledMenuItems(false);

        if (dataType==null){
            rangeOfInterest.enabledComponents(false);

            allParametersButton.setEnabled(false);
            allParametersButtonWithText.setEnabled(false);

            getTaskManager().enabledComponents(this, false);
            rangeOfInterest.disabledViewSettingCheckBoxes();

            detectedLabel.setEnabled(false);
            detectedCountLabel.setEnabled(false);

            pointsOfInterest.enabledComponents(false);
            pointsLabel.setEnabled(false);
            pointsCountLabel.setEnabled(false);
            return;
        }

        rangeOfInterest.enabledComponents(true);
        dataType.getDetector().enabledComponents();

        allParametersButton.setEnabled(true);
        allParametersButtonWithText.setEnabled(true);

        if (rangeOfInterest.optionSeedPoints()){
            // Start and Save are enabled only with the seed points option and at least one point
            // of interest. The seed point view checkbox follows the same condition.
            getTaskManager().enabledComponents(this, dataType.hasPointsOfInterest());
            rangeOfInterest.enabledViewSettingCheckBoxes(false, dataType.hasPointsOfInterest(), false, false, false);
        }
        else{
            getTaskManager().enabledComponents(this, false);
            rangeOfInterest.disabledViewSettingCheckBoxes();
        }

        pointsOfInterest.enabledComponents(true);
        pointsLabel.setEnabled(true);
        pointsCountLabel.setEnabled(true);

        // The detected count only applies once a detected file exists for the project.
        if (dataType.hasDetectedFile()){
            detectedLabel.setEnabled(true);
            detectedCountLabel.setEnabled(true);
        }
        else{
            detectedLabel.setEnabled(false);
            detectedCountLabel.setEnabled(false);
        }

        if (allParametersWindow!=null)
            allParametersWindow.enabledParameterComponentsInThisWindow(null, null);
    }

    /**
     * Updates the name of the project.
     */
    private void updateProjectName(){
        if (dataType==null){
            projectPanel.setTextFieldNameProject(null);
            return;
        }

        projectPanel.setTextFieldNameProject(dataType.getNameProject());
    }

    /**
     * Selects the dataset in the datasetlist for the combobox.
     * This option is only used when starting the extension during the first opening of the sidebar.
     */
    public final void selectDataSetInComboBoxWhenOpeningSidebarFirstTime(){
        //select dataset only, if no project exists
        if (dataType==null)
            projectPanel.selectDataSetInComboBoxWhenOpeningSidebarFirstTime();
    }

    /**
     * Updates the label with the number of points of interest.
     */
    private void updatePointsCountLabel() {
        if (dataType==null){
            pointsCountLabel.setText("");
            return;
        }

        // The count is shown as plain decimal text, e.g. 12 gives "12".
        pointsCountLabel.setText("" + dataType.getNumberOfPointsOfInterest());
    }

    /**
     * Updates the label with the number of detected lines of sight.
     */
    public final void setDetectedObjectsLabel() {
        if (dataType==null){
            detectedCountLabel.setText("");
            return;
        }

        // While busy, the count is left blank instead of showing a value.
        if (isBusy()){
            detectedCountLabel.setText("");
            return;
        }


        detectedCountLabel.setText(dataType.getNumberOfDetectedObjects());
    }

    /**
     * Pans to the points of interest.
     */
    private void zoomToPointsOfInterest(){
        try{
            // Bounds exist only for the seed points option. Errors are logged and do not interrupt
            // the open that called this.
            if (dataType!=null && rangeOfInterest.optionSeedPoints()){
                CRSSpatialBounds bounds = dataType.getBoundsPointsOfInterest();
                ControlManager.panToProject(getDesktop(), bounds);
            }
        }
        catch (Exception e){
            Message.printError("ControlPanel", e, "Error while zoom to dataset");
        }
    }

    /**
     * Opens or closes the window of all parameters when one of the parameter buttons is pressed.
     *
     * @param e Source of this event.
     */
    @Override
    public final void actionPerformed(ActionEvent e) {

        // Either parameter button toggles the window. A visible window is closed and nothing else
        // happens. A window that is no longer visible is discarded, and a new one is built in its
        // place.
        if (e.getSource()==allParametersButton || e.getSource()==allParametersButtonWithText){

            if (allParametersWindow!=null){
                if (allParametersWindow.isVisible()){
                    allParametersWindow.close();
                    allParametersWindow=null;
                    return;
                }

                allParametersWindow=null;
            }

            if (dataType!=null){
                File parametersFile = dataType.getParametersFile();
                // Without a parameters file on disk, the press does nothing and
                // allParametersWindow stays null.
                if(parametersFile.exists()){
                    FeatureDetector detector = dataType.getDetector().getFeatureDetector();

                    // The window is always built for the "automated" option; the same string
                    // selects the parameter list and is passed to the window.
                    String selectedOption = "automated";
                    ArrayList list = dataType.getDetector().getAllParameters(selectedOption);

                    allParametersWindow = new DetectorAllParametersWindow(getDesktop().getPreferenceManager(), parametersFile, getApplication().getFrame(), detector, selectedOption, list, sideBarPanel, null);
                }
            }
        }

    }

    /**
     * Updates the parameter panel in the interface regarding the line of sight.
     * In consequence to a new data type, the view of the panel may be refreshed.
     */
    private void updateParameterPanel() {
        JPanel pan = null;
        if (dataType!=null){
            LineOfSightDetector detector = dataType.getDetector();
            pan = detector.getParameterPanel();
        }

        PropertiesUtils.fillParameters(sideBarPanel, parametersContainer, pan, allParametersButton, allParametersButtonWithText);
    }

    /**
     * Adds the project to the recent manager list.
     *
     * @param abspath Path of the project file (.olos).
     */
    private void addRecentProject(String abspath) {
        projectPanel.addProjectToRecentManager(abspath);
    }

    //
    //VIEW LINE OF SIGHT IN THE SIDEBAR
    //

    /**
     * Opens or reopens the extension with a new dataset which consists of one or more point cloud files.
     * If the dataset is null, the project is closed.
     *
     * @param dataSet New dataset.
     */
    public final void setPointCloudDataSet(I_DataSet dataSet) {
        try{
            // Requests made while busy are silently ignored, including a request to close with
            // null.
            if (isBusy())
                return;

            if (dataSet==null){
                closeDataTypeAndRefresh();
                return;
            }

            //if dataset is already opened in the interface, return
            if (dataType!=null){
                String dataSetName = dataType.getPointCloudDataSetName();
                // Datasets are compared by name only. A null name on the open project means the
                // dataset is always reopened.
                if (dataSetName!=null && dataSetName.equals(dataSet.getDataSetName()))
                    return;
            }


            //recreate datatype
            recreateDataType();


            //create or open project
            boolean ok = dataType.openProject(dataSet, this, true);
            // On a failed open, the project is closed and the interface refreshed, and no recent
            // project entry is added.
            if (!ok){
                closeDataType();
                refreshAll();
                return;
            }


            //refresh interface
            addRecentProject(dataType.getRecentFileName());
            // The recent list is updated only after a successful open. The zoom below runs after
            // refreshAll, so the seed points option has already been restored by then.
            refreshAll();


            //update viewers
            zoomToPointsOfInterest();
        }
        catch (Exception e){
            Message.printError("ControlPanel", e, "Error while set point cloud dataset");
        }
    }

    /**
     * Opens the data type with the given project file (.olos).
     *
     * @param olosFile Path of the project file (.olos).
     */
    public final void openDataType(File olosFile){
        // A null or missing file only shows an error dialog; the currently open project stays
        // untouched.
        if (olosFile==null || !olosFile.exists()){
            ManageProjectUtils.showErrorNoProjectFile(LINE_OF_SIGHT_DIALOG_TITLE);
            return;
        }

        Message.print("ControlPanel", "Open line-of-sight datatype with olos-file '"+olosFile.getPath()+"'");


        //recreate datatype
        recreateDataType();


        //create or open project
        String sourceFile = LineOfSightDataType.getSourceFile(olosFile);
        // The source file derived from the .olos file is used both to open the project and, on
        // success, to select the matching dataset in the dataset list.
        boolean ok = dataType.openProject(olosFile, sourceFile, this);
        if (!ok){
            closeDataType();
            refreshAll();
            return;
        }


        //select dataset in the datasetlist
        ManageProjectUtils.selectDataSetInDatasetList(getDataSetList(), sourceFile);


        //refresh interface
        addRecentProject(dataType.getRecentFileName());
        refreshAll();


        //update viewers
        zoomToPointsOfInterest();
    }



    //ANALYZE Interface>>
    //

    /**
     * Is called by the analysis when the processing is finished.
     */
    public final void finishedAnalyzing(){
        // Success also ends with cancelProcess(this), the same as the failure, cancel and stop
        // paths.
        ManageProjectUtils.finishedAnalyzing(progressBar);

        getTaskManager().cancelProcess(this);
    }

    /**
     * Is called by the analysis when the processing fails.
     */
    public final void failedAnalyzing(){
        ManageProjectUtils.failedAnalyzing(progressBar);

        getTaskManager().cancelProcess(this);
    }

    /**
     * Is called by the analysis when the processing is cancelled.
     */
    public final void cancelledAnalyzing() {
        ManageProjectUtils.cancelledAnalyzing(progressBar);

        getTaskManager().cancelProcess(this);
    }

    /**
     * Is called by the analysis when the processing is stopped ('stop', not 'remove').
     */
    public final void stoppedAnalyzing() {
        ManageProjectUtils.stoppedAnalyzing(progressBar);

        getTaskManager().cancelProcess(this);
    }
    //<<ANALYZE Interface
    //


    //
    // Graphics
    //

    //DRAW INTERMEDIATE RESULTS Interface>>
    //

    /**
     * Returns <code>true</code> if the line of sight can be rendered.
     *
     * @return Value if the line of sight can be rendered.
     */
    public final boolean canRenderIntermediateResults() {
        if (dataType==null)
            return false;

        return true;
    }

    /**
     * Renders the intermediate results of the analysis.
     *
     * @param gc Graphics context to draw.
     * @param mapCanvasRenderer Renderer to transform the data.
     */
    @Override
    public final void drawIntermediateResults(Graphics2D gc, ViewDefinition mapCanvasRenderer) {
        // Intermediate results are drawn only while an analysis or a task is running.
        if (isBusy())
            analyzer.drawIntermediateResults(gc, mapCanvasRenderer);
    }
    //<<DRAW INTERMEDIATE RESULTS Interface
    //



    //MENUACTIONS from DEFAULTMENU>>
    //

    /**
     * Returns the path of the project file (.olos).
     * <code>null</code> if no project exists.
     *
     * @return Project file (.olos).
     */
    public final File getProjectFile() {
        if (dataType==null)
            return null;

        return dataType.getOLOSFile();
    }

    /**
     * Returns an existing olosFile regarding the file in the given path.
     *
     * @param abspath Path of the file.
     * @return olosFile regarding the file in the given path.
     */
    public final File checkProjectFile(String abspath) {
        return LineOfSightDataType.getPathOlosFile(abspath);
    }

    /**
     * Returns all project files in the given directory.
     *
     * @param analyzeDir Directory to get all project files.
     * @return List of project files (.olos) in the given path.
     */
    public final ArrayList<OpenProject> getProjectFiles(String analyzeDir) {
        return LineOfSightDataType.getOlosFiles(analyzeDir);
    }

    /**
     * Returns <code>true</code> if a project exists.
     * Returns <code>false</code> if no project exists.
     *
     * @return Value if a project exists.
     */
    public final boolean hasProject() {
        if (dataType==null)
            return false;

        return true;
    }

    /**
     * Returns <code>true</code> if the selected project is open.
     * Returns <code>false</code> if another project is open or no project is open.
     *
     * @param olosFile Project file.
     * @return Value if the project is open.
     */
    public final boolean isProjectFileOpen(File olosFile) {
        if (dataType==null)
            return false;

        return (dataType.sameOlosFile(olosFile));
    }

    /**
     * Creates a new project.
     * If a project exists already, reopen the project with its dataset.
     * If no project exists, create a new project with the selected dataset.
     */
    public final void newMenuAction() {
        try{

            //no project exists, open the selected dataset
            if (dataType==null){
                // With no project open, the dataset comes from the project panel selection.
                // Without a selection, nothing happens.
                I_DataSet dataSet = projectPanel.getSelectedDataSet();
                if (dataSet==null)
                    return;


                //recreate datatype
                recreateDataType();


                //open project without loading the detected file
                boolean ok = dataType.openProject(dataSet, this, false);
                // The third argument is false here, as opposed to true in setPointCloudDataSet.
                // The project opens without loading the detected file, so a new project starts
                // without earlier results.
                if (!ok){
                    closeDataType();
                }
                else{
                    //refresh interface
                    addRecentProject(dataType.getRecentFileName());
                }

                refreshAll();
                return;
            }


            //the project is already opened, reopen it with its dataset
            I_DataSet dataSet = dataType.getPointCloudDataSet();
            // With a project open, the project is recreated on its own dataset. If that dataset is
            // null, the current project stays open unchanged.
            if (dataSet==null)
                return;


            //recreate datatype
            recreateDataType();


            //open project without loading the detected file
            boolean ok = dataType.openProject(dataSet, this, false);
            if (!ok){
                closeDataType();
            }
            else{
                //refresh interface
                addRecentProject(dataType.getRecentFileName());
            }

            //refresh interface
            refreshAll();
        }
        catch (Exception e){
            Message.printError("ControlPanel", e, "Error while create new project");
        }
    }

    /**
     * Deletes the project.
     */
    public final void deleteMenuAction() {
        try{
            // The question dialog is shown only when a project is open; declining leaves
            // everything unchanged.
            if (dataType == null)
                return;

            //show question
            if (!ManageProjectUtils.showQuestionDeleteProject(mainPanel, LINE_OF_SIGHT_DIALOG_TITLE))
                return;

            //get directories
            File directory = dataType.getProjectDirectory();
            // The directory and path are read while dataType is still set, because closeDataType
            // below sets it to null. The project is closed before its directory is deleted.
            String path = dataType.getRecentFileName();


            //remove project from recent files
            projectPanel.removeProjectFromRecentManager(path);


            //close datatype
            closeDataType();


            //delete directory
            DetectionUtils.deleteProjectDirectory(directory);


            //refresh
            refreshAll();
        }
        catch (Exception e){
            Message.printError("ControlPanel", e, "Error while delete project");
        }
    }

    /**
     * Closes the project.
     */
    public final void closeMenuAction() {
        try{
            closeDataTypeAndRefresh();
        }
        catch (Exception e){
            Message.printError("ControlPanel", e, "Error while close project");
        }
    }

    /**
     * Opens the project with the given olos-file.
     *
     * @param olosFile Olos-File of the project.
     */
    public final void openProject(File olosFile) {
        openDataType(olosFile);
    }

    /**
     * Opens the project with the given dataset.
     *
     * @param dataSet Dataset of the project.
     */
    public final void openProjectWithDataSet(I_DataSet dataSet) {
        setPointCloudDataSet(dataSet);
    }
    //<<MENUACTIONS from DEFAULTMENU
    //



    /**
     * Returns the name of the currently displayed dataset.
     * If no project exists, <code>null</code> is returned.
     *
     * @return Name of the displayed dataset.
     */
    @Override
    public final String getSelectedDataSetName() {
        if (dataType==null)
            return null;

        return dataType.getPointCloudDataSetName();
    }



    //LABELS>>
    //

    /**
     * Returns the label of the project file (.olos).
     *
     * @return Label in the project file (.olos).
     */
    public final String getLabelProject() {
        if (dataType==null)
            return null;

        return ManageProjectUtils.getLabelProject(dataType.getProjectFile());
    }

    /**
     * Writes the label 'label' into the project file (.olos).
     *
     * @param label Label.
     */
    public final void writeLabelProject(String label){
        if (dataType==null)
            return;

        ManageProjectUtils.writeLabelProject(dataType.getProjectFile(), label, "Orbit Line Of Sight");
    }
    //<<LABELS
    //



    //METHODS FOR THE TASKMANAGER>>
    //

    /**
     * Returns <code>null</code>.
     *
     * @return <code>null</code>.
     */
    @Override
    public final ArrayList<String> getBlackListDataSets(){
        return null;
    }

    /**
     * Returns a hint text to be displayed in the framework of the series process.
     *
     * @param task Task.
     *
     * @return Hint text or null, if no hint text should be displayed.
     */
    @Override
    public final String getLabel(ProcessTask task) {
        try {

            String type = task.getTaskType();
            // Hints are returned in this order: other task types or no import task give null; an
            // empty location gives MESSAGE_1; a missing file gives MESSAGE_2; no detected file
            // gives MESSAGE_3; otherwise MESSAGE_4. Any exception gives null.
            if (!type.equals("Line_Of_Sight"))
                return null;

            ImportTask importTask = task.getImportTask();
            if (importTask==null)
                return null;

            String location = importTask.getLocation();
            if (location==null || location.trim().length()==0)
                return TaskSeriesManager.MESSAGE_1;

            File file = new File(location);
            if (!file.exists())
                return TaskSeriesManager.MESSAGE_2;

            if (!LineOfSightDataType.hasDetectedFileWithProjectFile(file))
                return TaskSeriesManager.MESSAGE_3;

            return TaskSeriesManager.MESSAGE_4;

        } catch (Exception e) {
            Message.printError("ControlPanel", e, "Error while get label 'Line_Of_Sight'");
        }

        return null;
    }

    /**
     * Processes the analyze.
     *
     * @param task Task.
     */
    @Override
    public final void processTask(ProcessTask task) {
        // Only tasks of type "Line_Of_Sight" are handled. This string must match the type saved in
        // delegateTo.
        String type = task.getTaskType();
        if (!type.equals("Line_Of_Sight"))
            return;


        Message.print("ControlPanel", "Process Task : " + type);

        ImportTask importTask = task.getImportTask();
        if (importTask==null)
            return;

        I_OrbitClient orbitClient = null;
        try{
            // The series task works on its own LineOfSightDataType and its own freshly opened
            // OrbitClient, not on the panel's dataType, so a queued run does not change the
            // project shown in the sidebar.
            File olosFile = importTask.getLocationFile();

            //create datatype
            LineOfSightDataType datatype = new LineOfSightDataType(this);


            //open orbitclient
            orbitClient = OrbitClientFactory.create();
            orbitClient.open();


            //open project
            boolean ok = datatype.openProjectFromTaskManager(orbitClient, olosFile);
            if (ok){
                //read temporary properties
                File parametersFile = datatype.getParametersFile();
                // The analysis reads its parameters from the project's saved parameters file, so
                // it uses the values last written by change(), not the live component state.
                TreeMap properties = PropertiesUtils.getSavedParameters(parametersFile.getPath());

                //analyze
                ok = AnalyzeLineOfSight.analyze(this, datatype, properties, task.getProgressMonitor());

                // READY and FAILED report the analysis result; ERROR is set only when an exception
                // escapes. The client is closed in finally on every path.
                if (ok)
                    task.setProgress(TaskSeriesManager.PROGRESS_READY);
                else
                    task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
            }
            else
                task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
        }
        catch (Exception e) {
            Message.printError("ControlPanel", e, "Error while process task 'Line_Of_Sight'");
            task.setProgress(TaskSeriesManager.PROGRESS_ERROR);
        }
        finally {
            //close orbitclient
            if (orbitClient != null) {
                try {
                    orbitClient.close();
                }
                catch (Exception error) {
                    Message.printError("ControlPanel", error, "Error while close client.");
                }
            }
        }
    }

    /**
     * Removes the task.
     *
     * @param task Task.
     */
    @Override
    public final void removeTask(ProcessTask task) {
        String type = task.getTaskType();
        if (!type.equals("Line_Of_Sight"))
            return;
    }
    //<<METHODS FOR THE TASKMANAGER
    //



    //BUTTONS FOR THE TASKMANAGER>>
    //

    /**
     * Saves the process.
     *
     * @return <code>true</code> if the process is saved, otherwise <code>false</code>.
     */
    @Override
    public final boolean delegateTo() {
        Message.print("ControlPanel", "Save Line Of Sight");

        if (dataType!=null){
            // The task is stored under the name of the data type's extension directory, with the
            // .olos path as source and the current time.
            String projectName = dataType.getExtensionDirectory().getName();


            String type = "Line_Of_Sight";
            String sourceFile = dataType.getOLOSFile().getPath();
            String datasetName = dataType.getPointCloudDataSetName();


            //create task
            Date date = new Date();
            getTaskManager().saveTask(projectName, type, sourceFile, datasetName, date);

            return true;
        }

        return false;
    }

    /**
     * Starts the process.
     *
     * @return <code>true</code> if the process is started, otherwise <code>false</code>.
     */
    @Override
    public final boolean startNow() {
        Message.print("ControlPanel", "Start Line Of Sight");

        if (dataType!=null){

            //save file
            dataType.saveProjectFile(true);


            //clear progressbar
            ManageProjectUtils.clearProgressMonitor(progressBar);


            //analyze
            ViewerComponent viewerComponent3D = getViewerComponent3D();
            I_ViewportComponent viewerComponent2D = getViewportComponent2D();

            //read temporary parameters
            File parametersFile = dataType.getParametersFile();
            // saveProjectFile(true) runs before the parameters are read, so the analysis starts
            // from the saved project state. The same progress monitor is handed to the analyzer
            // and later used by cancelNow and stopNow.
            TreeMap properties = PropertiesUtils.getSavedParameters(parametersFile.getPath());

            analyzer.setAttributes(dataType, viewerComponent3D, viewerComponent2D, properties, progressBar.getMonitor());
            analyzer.startAnalyze();

            return true;
        }

        return false;
    }

    /**
     * Cancels the process.
     *
     * @return <code>true</code> if the process is cancelled, otherwise <code>false</code>.
     */
    @Override
    public final boolean cancelNow() {
        Message.print("ControlPanel", "Cancel Line Of Sight");

        if (dataType!=null){
            // This only places a request on the shared monitor. It returns true whenever a project
            // is open, even if no analysis is running.
            progressBar.getMonitor().requestCancel();
            return true;
        }

        return false;
    }

    /**
     * Stops the process.
     *
     * @return <code>true</code> if the process is stopped, otherwise <code>false</code>.
     */
    @Override
    public final boolean stopNow() {
        Message.print("ControlPanel", "Stop Line Of Sight");

        if (dataType!=null){
            // Like cancelNow, this only requests a stop on the monitor. It reports success
            // whenever a project exists.
            progressBar.getMonitor().requestStop();
            return true;
        }

        return false;
    }

    /**
     * Returns <code>true</code> if the buttons 'Start Now' or 'Save' can be enabled.
     *
     * @return States of the buttons.
     */
    @Override
    public final boolean canDelegateToOrStartNow(){
        // Always true. The controls are actually enabled or disabled by enabledComponents.
        return true;
    }
    //<<BUTTONS FOR THE TASKMANAGER
    //



    //PART FROM IPARAMETERLISTENER>>
    //

    /**
     * Saves the changed parameter in the parameters file and updates the window of all parameters.
     *
     * @param parameterName Name of the parameter which has changed.
     */
    public final void change(String parameterName) {
        if (dataType!=null){
            TreeMap parameters = dataType.getDetector().getParameters();
            // The changed value is written to the parameters file first, so the window and later
            // analyses read the new value.
            PropertiesUtils.changeParameter(dataType.getParametersFile(), parameters, parameterName);

            if (allParametersWindow!=null)
                allParametersWindow.setOneParameterAndComponents(parameterName);
        }
    }

    /**
     * Enables the components which depend on the given parameter.
     *
     * @param parameterName Name of the parameter.
     */
    public final void enabledComponentsWithDependentParameterNames(String parameterName) {
        if (dataType!=null)
            dataType.getDetector().enabledComponentsWithDependentParameterNames(dataType.getParametersFile(), parameterName);
    }

    /**
     * Selects the components which depend on the given parameter.
     *
     * @param parameterName Name of the parameter.
     */
    public final void selectComponentsWithDependentParameterNames(String parameterName) {
        if (dataType!=null)
            dataType.getDetector().selectComponentsWithDependentParameterNames(parameterName);
    }
    //<<PART FROM IPARAMETERLISTENER
    //



    //PART FROM DETECTORPARAMETEREXTLISTENER>>
    //

    /**
     * This method is called when an algorithm wants to notify that a parameter has changed.
     *
     * @param featureType Feature type.
     * @param parameter Name of the parameter which has changed.
     */
    @Override
    public final void detectorParameterExtChanged(String featureType, String parameter) {
        if (dataType==null)
            return;

        LineOfSightDetector detector = dataType.getDetector();
        // Notifications for other feature types are ignored.
        if (detector.isFeatureType(featureType))
            dataType.getDetector().setOneParameterAndComponents(dataType.getParametersFile(), parameter);
    }
    //<<PART FROM DETECTORPARAMETEREXTLISTENER
    //



    //METHODS FOR IPOINTSOFINTEREST>>
    //

    /**
     * Returns the points of interest to draw, if the seed points option is selected and the seed points are shown.
     *
     * @return Points of interest or <code>null</code>.
     */
    @Override
    public final ArrayList<OverlayDrawObject> hasPointsOfInterest(){
        ArrayList points;
        // The assignment inside the condition only runs when both view options hold, so the points
        // list is read only then. An empty list gives null rather than an empty draw list, which
        // is also what every other has… method here returns when there is nothing to draw.
        if (rangeOfInterest.optionSeedPoints() && rangeOfInterest.showSeedPoints() && (points = dataType.getPointsOfInterest()).size() > 0)
            return OverlayDrawUtils.getListDrawObjects(points);

        return null;
    }
    //<<METHODS FOR IPOINTSOFINTEREST
    //



    //METHODS FOR IRANGEOFINTEREST>>
    //

    /**
     * Returns <code>true</code> if the reference panels can be displayed.
     *
     * @return States if the reference panels can be displayed.
     */
    @Override
    public final boolean canDisplayReferencePanels(){
        if (dataType!=null)
            return true;

        return false;
    }

    /**
     * Refreshes the interface when the method of the range of interest is changed.
     */
    @Override
    public final void methodOptionChanged() {
        // The project file is saved with false on every method change, before the panels are
        // rebuilt.
        if (dataType!=null){
            //save dataset in the project file (.olos)
            dataType.saveProjectFile(false);


            //remove allParametersWindow
            if (rangeOfInterest.optionSeedPoints()){
                // The all-parameters window is dropped only when switching to the seed points
                // option. A hidden window is also released here.
                if (allParametersWindow!=null){
                    if (allParametersWindow.isVisible())
                        allParametersWindow.close();
                    allParametersWindow=null;
                }
            }


            //update parameter panel
            updateParametersPanelVisibility();
            // Visibility is set before the panel contents are refilled; both depend on dataType
            // and the seed points option.
            updateParameterPanel();


            //clear progressbar
            ManageProjectUtils.clearProgressMonitor(progressBar);


            //update buttons
            enabledComponents();
        }
    }

    /**
     * Updates the component of the points of interest when the reference option is changed.
     */
    @Override
    public final void referenceOptionChanged() {
        if (pointsOfInterest!=null)
            pointsOfInterest.updateComponent();
    }

    /**
     * Renders the viewers when the view settings are changed.
     */
    @Override
    public final void viewSettingChanged() {
        if (dataType!=null)
            renderViewers(false);
    }
    //<<METHODS FOR IRANGEOFINTEREST
    //



    //**********************************************************************************************
    //always needed empty methods
    //

    /**
     * Returns <code>false</code>, the reference combobox is not disabled.
     *
     * @return <code>false</code>.
     */
    @Override
    public final boolean disableReferenceComboBox(){
        return false;
    }

    /**
     * Returns <code>null</code>.
     *
     * @return <code>null</code>.
     */
    @Override
    public final ArrayList<OverlayDrawObject> hasPaths(){
        return null;
    }

    /**
     * Returns <code>null</code>.
     *
     * @return <code>null</code>.
     */
    @Override
    public final ArrayList<OverlayDrawObject> hasShapes(){
        return null;
    }

    /**
     * Returns <code>null</code>.
     *
     * @return <code>null</code>.
     */
    @Override
    public final TrajectoryTrimManager hasBands(){
        return null;
    }

    /**
     * Returns <code>null</code>.
     *
     * @return <code>null</code>.
     */
    @Override
    public final ArrayList<OverlayDrawObject> hasFences(){
        return null;
    }

    /**
     * Returns <code>null</code>.
     *
     * @return <code>null</code>.
     */
    @Override
    public final ArrayList<OverlayDrawObject> hasResults(){
        return null;
    }

    /**
     * Returns <code>true</code> if the overlay can be rendered.
     *
     * @return Value if the overlay can be rendered.
     */
    @Override
    public final boolean canRenderOverlay(){
        if (dataType!=null)
            return true;

        return false;
    }

    /**
     * Returns <code>null</code>.
     *
     * @return <code>null</code>.
     */
    @Override
    public final OverlayDrawObject hasGroundPlane(){
        return null;
    }


    /**
     * Returns <code>true</code> if a data type exists.
     * 
     * @return <code>true</code> if a data type exists.
     */
    @Override
    public final boolean hasDataTypeWhenPointsOfInterestUsed(){
        if (dataType==null)
            return false;

        return true;
    }

    /**
     * Returns <code>true</code> if the list of points of interest is not empty.
     * 
     * @return <code>true</code> if the list of points of interest is not empty.
     */
    @Override
    public final boolean hasListPointsOfInterest(){
        if (dataType==null)
            return false;

        return dataType.hasPointsOfInterest();
    }

    /**
     * Refreshes the interface when the points of interest are changed.
     */
    @Override
    public final void refreshPointsOfInterest() {
        // Changing the points of interest closes the project datasets and clears the analyze
        // directory, so earlier results no longer match the points and are discarded.
        if (dataType!=null){
            //close datasets
            dataType.closeDataSets();


            //clear analyze directory
            DetectionUtils.clearAnalyzeDirectory(dataType.getAnalyzeDirectory());
        }

        //clear progressbar
        ManageProjectUtils.clearProgressMonitor(progressBar);

        //update labels
        updatePointsCountLabel();
        // The detected label is updated after the analyze directory is cleared, so it reflects the
        // cleared state.
        setDetectedObjectsLabel();

        //update buttons
        enabledComponents();
        renderViewers(false);
    }

    //add points of interest by using a list of objects
    @Override
    public final String addPointsOfInterest(ObjectList list){
        return dataType.addPointsOfInterest(list);
    }

    //add points of interest by using a file
    @Override
    public final String addPointsOfInterest(File file){
        return dataType.addPointsOfInterest(file);
    }

    //remove the points of interest
    @Override
    public final void removePointsOfInterest(){
        dataType.removePointsOfInterest();
    }
}
