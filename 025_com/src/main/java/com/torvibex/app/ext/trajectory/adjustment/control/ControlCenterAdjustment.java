package com.torvibex.app.ext.trajectory.adjustment.control;

import com.torvibex.app.ext.mapping.logging.ConsolidatedLogObject;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.datatype.LayerTrajectory;
import com.torvibex.app.ext.panorama.datatype.LayerTrajectoryControlPanel;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectManager;
import com.torvibex.app.ext.panorama.project.ProjectType;
import com.torvibex.app.ext.panorama.project.local.LocalProject;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.app.ext.panorama.publics.IProjectListener;
import com.torvibex.app.ext.panorama.publics.ITrajectoryListener;
import com.torvibex.app.ext.panorama.trajectory.LegendPanel;
import com.torvibex.app.ext.panorama.trajectory.TPoint;
import com.torvibex.app.ext.panorama.trajectory.Trajectory;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.ext.trajectory.TrajectoryExtension;
import com.torvibex.app.ext.trajectory.adjustment.datatype.TrajectoryDataType;
import com.torvibex.app.ext.trajectory.adjustment.manager.PointCloudManager;
import com.torvibex.app.ext.trajectory.adjustment.manager.SettingsManager;
import com.torvibex.app.ext.trajectory.adjustment.manager.TrajectoryManager;
import com.torvibex.app.ext.trajectory.adjustment.model.ControlPointWithTrajectoryLines;
import com.torvibex.app.ext.trajectory.adjustment.model.PointCloudSegment;
import com.torvibex.app.ext.trajectory.adjustment.model.ReloadViewer;
import com.torvibex.app.ext.trajectory.adjustment.model.TimePosition;
import com.torvibex.app.ext.trajectory.adjustment.model.TimestampControl;
import com.torvibex.app.ext.trajectory.adjustment.model.UnprocessedSegment;
import com.torvibex.app.ext.trajectory.adjustment.overlay.Mapcanvas2DOverlay;
import com.torvibex.app.ext.trajectory.adjustment.overlay.Mapcanvas3DOverlay;
import com.torvibex.app.ext.trajectory.adjustment.overlay.PreviewAdjustedTrajectoryMapcanvas2DOverlay;
import com.torvibex.app.ext.trajectory.adjustment.overlay.PreviewAdjustedTrajectoryMapcanvas3DOverlay;
import com.torvibex.app.ext.trajectory.adjustment.overlay.SegmentMapcanvas2DOverlay;
import com.torvibex.app.ext.trajectory.adjustment.overlay.SegmentMapcanvas3DOverlay;
import com.torvibex.app.ext.trajectory.adjustment.part.TimeRange;
import com.torvibex.app.ext.trajectory.gcp.components.GroundControlPoints;
import com.torvibex.app.ext.trajectory.gcp.model.ControlPoint;
import com.torvibex.app.ext.trajectory.tab.GraphTab;
import com.torvibex.app.ext.trajectory.tab.GraphViewport;
import com.torvibex.app.ext.trajectory.tab.Map2DPosition;
import com.torvibex.app.ext.trajectory.tab.Map3DPosition;
import com.torvibex.app.ext.trajectory.tab.models.GCP;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultTabArea;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.TabArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbitx.interactive.path3D.PathComponent;
import com.torvibex.orbitx.interactive.path3D.model.DataSetPathLine;
import com.torvibex.orbitx.interactive.path3D.model.TrajectoryLine;
import com.torvibex.orbitx.interactive.path3D.path.PathController;
import com.torvibex.orbitx.pointcloud.datatype.PointCloudLayer;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustment;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustments;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TControlPoint;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.selection.SelectionManager;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.io.FileMonitor;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.mapping.MoMaNames;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.ORangeSlider;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Central coordinator of trajectory adjustment. It owns the overlays, graph tab, adjustment panel
 * and managers, caches per-run lists, and reacts to project, trajectory-slider and tab events.
 */
public final class ControlCenterAdjustment implements IProjectListener, ITrajectoryListener, DefaultTabArea.ITabAreaListener {
    public static final String TRAJECTORY_TAB_GRAPH = Settings.getLanguage("trajectory.tab.graph", "Trajectory Graph");
    public static final String TRAJECTORY_DIALOG_TITLE = Settings.getLanguage("trajectory.dialog.title", "Trajectory Adjustment");
    public static final String TRAJECTORY_LABEL = Settings.getLanguage("trajectory.label", "Trajectory");
    public static final String TRAJECTORY_NAME = Settings.getLanguage("trajectory.name", "Trajectory");
    public static final String TRAJECTORY_GCP_NAME = Settings.getLanguage("trajectory.gcp.name", "Ground Control Points");
    public static final String TRAJECTORY_DIALOG_EXECUTE_TITLE = Settings.getLanguage("trajectory.dialog.execute.title", "Execute");
    public static final String TRAJECTORY_DIALOG_SELECT_TITLE = Settings.getLanguage("trajectory.dialog.select.title", "Select Trajectory");

    /* Line width factors of trajectory lines */
    public static final double FACTOR_LINE_WIDTH_LOCATION = 10;
    public static final double FACTOR_LINE_WIDTH_GCP = 8;
    public static final double FACTOR_LINE_WIDTH_TRAJECTORY = 6;
        
    private TrajectoryExtension trajectoryExtension;
    
    /* OrbitClient interface */
    private I_OrbitClient orbitClient;
    
    private JPanel mainPanel;
    private IPanoramaViewer panoramaViewer;
    
    /* This is the current Mapping Resource */
    private Project currentMoMaRun;
    
    /* Tab area */
    private TabArea tabArea;
    
    /* Trajectory graph panel */
    private PluginPanel graphPanel;
    
    /* True whenever graph tab is visible */
    private boolean trajectoryGraphTabVisible;
    
    /* Data type to adjust the current trajectory segment */
    private TrajectoryDataType trajectoryDataType;
    
    /* TAB with the trajectory graph */
    private GraphTab graphTab;
    
    /* Adjustment panel */
    private AdjustmentPanel adjustmentPanel;
    
    /* Trajectory overlay on the 2D map viewer */
    private Mapcanvas2DOverlay mapcanvas2DOverlay;
    
    /* Segment overlay on the 2D map viewer */
    private SegmentMapcanvas2DOverlay segmentMapcanvas2DOverlay;
    
    /* Trajectory overlay on the 3D map viewer */
    private Mapcanvas3DOverlay mapcanvas3DOverlay;
    
    /* Segment overlay on the 3D map viewer */
    private SegmentMapcanvas3DOverlay segmentMapcanvas3DOverlay;
    
    /* Saved adjustments */
    private TAdjustment[] savedAdjustments;
    
    /* These are the adjusted control points */
    private ArrayList<ControlPoint> adjustedControlPoints;
    
    /* Used when a Mapping Resource is loading */
    private boolean loadingProject;
    
    /* Trajectory manager */
    private TrajectoryManager trajectoryManager;
    
    /* Point Cloud manager */
    private PointCloudManager pointCloudManager;
    
    /* Manage 2D time positions */
    private Map2DPosition map2DPosition;
    
    /* Manage 3D time positions */
    private Map3DPosition map3DPosition;
    
    /* All adjustments which are available */
    private TAdjustments allAdjustments;
    
    /* Unprocessed segments */
    private ArrayList<UnprocessedSegment> unprocessedSegments;
    
    /* Adjusted Point Cloud segments */
    private ArrayList<PointCloudSegment> adjustedPointCloudSegments;
    
    /* All control points of the current Mapping Resource */
    private ArrayList<ControlPoint> controlPoints;
    
    /* GCP data set of the current run */
    private I_DataSet runGcpDataSet;
    
    /* Trajectories */
    private Trajectory[] trajectories;
    
    public ControlCenterAdjustment(TrajectoryExtension trajectoryExtension) throws Exception {
        this.trajectoryExtension = trajectoryExtension;
        
        this.adjustedControlPoints = new ArrayList<>();
        
        // Failures here are only logged, and construction continues either way.
        try {
            this.orbitClient = OrbitClientFactory.create();
            this.orbitClient.open();
        } catch (Exception ex) {
            Message.printError("ControlCenterAdjustment", ex, "Error while opening orbitclient");
        }
        
        // Everything below exists only when the extension shows the tab and sidebar. Most methods
        // of this class dereference these fields and presume this branch ran.
        if (this.trajectoryExtension.showTrajectoryTabAndSidebar()) {
            try {
                this.mapcanvas2DOverlay = new Mapcanvas2DOverlay(this);
                this.mapcanvas3DOverlay = new Mapcanvas3DOverlay(this);

                this.segmentMapcanvas2DOverlay = new SegmentMapcanvas2DOverlay(this);
                this.segmentMapcanvas3DOverlay = new SegmentMapcanvas3DOverlay(this);

                // No reference to these two overlays is kept here.
                new PreviewAdjustedTrajectoryMapcanvas2DOverlay(this);
                new PreviewAdjustedTrajectoryMapcanvas3DOverlay(this);

                this.graphTab = new GraphTab(this);
                
                // Add tab area listener
                this.tabArea = this.getWorkspace().getTabArea();
                this.graphPanel = new PluginPanel(this.trajectoryExtension, this.graphTab.getComponent()).setLabel(TRAJECTORY_TAB_GRAPH);
                // The listener is added after graphPanel exists, since showPanel compares panels
                // against it.
                this.tabArea.addListener(this);
                
                this.adjustmentPanel = new AdjustmentPanel(this);
                this.adjustmentPanel.setPanel();

                this.mainPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0F));

                this.mainPanel.add(this.adjustmentPanel.getComponent(), VerticalLayout.place(0, true));
            } catch (Exception ex) {
                Message.printError("ControlCenterAdjustment", ex, "Error while create components");
            }
            
            this.trajectoryManager = new TrajectoryManager(this);
            this.pointCloudManager = new PointCloudManager(this);

            this.map2DPosition = new Map2DPosition(this);
            this.map3DPosition = new Map3DPosition(this);

            // Starts with empty lists that count as loaded.
            this.setLists();
        }
    }
    
    /**
     * Close OrbitClient.
     */
    public void closeOrbitClient() {
        try {
            if (this.orbitClient != null) this.orbitClient.close();
        } catch (Exception ex) {
            Message.printError("ControlCenterAdjustment", ex, "Error while closing orbitclient");
        }
    }
    
    /**
     * Open a data set with the specified name.
     * @param name
     * @return 
     */
    public I_DataSet openDataSet(String name) {
        try {
            return this.orbitClient.openDataSet(name);
        } catch (Exception ex) {
            Message.printError("ControlCenterAdjustment", ex, "Error while open dataset");
        }
        return null;
    }
    
    /**
     * Close a reference to a data set.
     * @param name 
     */
    public void closeDataSet(String name) {
        try {
            this.orbitClient.closeDataSet(name);
        } catch (Exception ex) {
            Message.printError("ControlCenterAdjustment", ex, "Error while close dataset");
        }
    }
    
    /**
     * Clear all.
     */
    public void clear() {
        // null marks each list as not loaded, so the lazy getters ask the managers again.
        // savedAdjustments is left alone; clearAdjustments handles it.
        this.allAdjustments = null;
        
        this.unprocessedSegments = null;
        
        this.adjustedPointCloudSegments = null;
                
        this.controlPoints = null;
    }
    
    /**
     * Set the lists. These are all lists to manage or process a trajectory
     * segment.
     */
    public void setLists() {
        // Empty but non-null lists count as loaded. The lazy getters return them as they are until
        // clear() runs.
        this.allAdjustments = new TAdjustments(new TAdjustment[0]);
        
        this.unprocessedSegments = new ArrayList<UnprocessedSegment>();
        
        this.adjustedPointCloudSegments = new ArrayList<PointCloudSegment>();
        
        this.controlPoints = new ArrayList<ControlPoint>();
    }
    
    /**
     * Add Panorama listener.
     */
    public void addPanoramaListeners() {
        this.panoramaViewer = this.getPanoramaViewer();
        if (this.panoramaViewer != null) {
            this.panoramaViewer.addProjectListener(this);
        }
        this.adjustmentPanel.addPanoramaListeners();
    }
        
    /**
     * Get the Trajectory extension.
     * @return 
     */
    public TrajectoryExtension getTrajectoryExtension() {
        return this.trajectoryExtension;
    }
    
    /**
     * Get the Orbit application.
     * @return 
     */
    public Application getApplication() {
        return this.getTrajectoryExtension().getApplication();
    }
    
    /**
     * Get the 'OrbitClient' object from the application.
     * @return 
     */
    public I_OrbitClient getOrbitClient() {
        return this.getApplication().getOrbitClient();
    }
    
    /**
     * Get the desktop.
     * @return 
     */
    public UIFDesktop getDesktop() {
        return this.getTrajectoryExtension().getDesktop();
    }
    
    /**
     * Get the workspace.
     * @return 
     */
    public Workspace getWorkspace() {
        return this.getTrajectoryExtension().getWorkspace();
    }
    
    /**
     * Return True if CTRL-key is pushed.
     * @return 
     */
    public boolean getCtrlStatus() {
        return this.getDesktop().getViewportFunctionManager().getKeyboardManager().getCtrlStatus();
    }
    
    /**
     * Get the component with the Control Points.
     * @return
     */
    public GroundControlPoints getGroundControlPoints() {
        return this.getTrajectoryExtension().getGroundControlPoints();
    }
    
    /**
     * Get the data set list.
     */
    public DataSetList getDataSetList() {
        return this.getDesktop().getDataSetList();
    }
    
    /**
     * Get the main component.
     * @return 
     */
    public JComponent getComponent() {
        return this.mainPanel;
    }
    
    /**
     * Get the Trajectory data type.
     * @return 
     */
    public TrajectoryDataType getTrajectoryDataType() {
        return this.trajectoryDataType;
    }
    
    /**
     * Return True if same ommta-file.
     * @param ommtaFile
     * @return 
     */
    public boolean sameOmmtaFile(File ommtaFile) {
        try {
            // Returns false without an open data type and on any exception.
            if (this.getTrajectoryDataType() == null) return false;
            return this.getTrajectoryDataType().sameOmmtaFile(ommtaFile);
        } catch (Exception ex) {
            Message.printError("ControlCenterAdjustment", ex, "Error while check the same ommta file");
        }
        return false;
    }
    
    /**
     * Show only the selected segment or not.
     * @param controlCenterAdjustment
     * @param ommtaFile
     * @param isCurrentMoMaRun
     * @param currentScenarioSegment
     * @return 
     */
    public static boolean showSegment(ControlCenterAdjustment controlCenterAdjustment, File ommtaFile, boolean isCurrentMoMaRun, boolean currentScenarioSegment) {
        // Truth table. The current scenario segment of the current run is always shown. The
        // current scenario segment of another run is shown unless it is the open segment's file.
        // Another segment of the current run is shown only when it is the open segment's file.
        // Anything else is hidden.
        if (currentScenarioSegment) {
            if (isCurrentMoMaRun) return true;
            if (controlCenterAdjustment.sameOmmtaFile(ommtaFile)) return false;
            return true;
        } else {
            if (isCurrentMoMaRun) return controlCenterAdjustment.sameOmmtaFile(ommtaFile);
        }
        return false;
    }
    
    /**
     * Get the 2D viewport function manager.
     * @return 
     */
    public ViewportFunctionManager getViewportFunctionManager2D() {
        return this.getDesktop().getViewportFunctionManager2D();
    }
    
    /**
     * Get the standard function group of the 2D viewport function manager.
     * @return 
     */
    public StandardFunctionGroup getStandardFunctionGroup() {
        return this.getDesktop().getStandardFunctionGroup();
    }
    
    /**
     * Get the 2D viewport component.
     * @return 
     */
    public I_ViewportComponent getViewportComponent() {
        return this.getDesktop().getViewportComponent();
    }
    
    /**
     * Get the 3D viewer component.
     * @return 
     */
    public ViewerComponent getViewerComponent() {
        return this.getDesktop().getViewerComponent3D();
    }
    
    /**
     * Get the 3D viewer.
     * @return 
     */
    public Viewer getMap3DViewer() {
        return this.getViewerComponent().getViewer();
    }
    
    /**
     * Return True if the 3D viewer component is visible.
     * @return 
     */
    public boolean isView3D() {
        return this.getDesktop().isView3D();
    }
    
    /**
     * Get the selection manager from the desktop.
     * @return 
     */
    public SelectionManager getSelectionManager() {
        return this.getDesktop().getSelectionManager();
    }
    
    /**
     * Get all selected objects.
     * @return 
     */
    public ObjectList getSelectedObjects() {
        return this.getSelectionManager().getSelectedObjects();
    }
    
    /**
     * Get the standard selected color.
     * @return 
     */
    public Color getSelectedColor() {
        return new Color(255, 185, 0);
    }
    
    /**
     * Get the view definition of the 2D viewport.
     * @return 
     */
    public ViewDefinition getViewDefinition2D() {
        return this.getViewportComponent().getViewDefinition();
    }
    
    /**
     * Get the default view definition of the 3D viewer component.
     * @return 
     */
    public ViewDefinition getViewDefinition3D() {
        return this.getViewerComponent().getViewDefinition();
    }
    
    /**
     * Get the graph-tab.
     * @return 
     */
    public GraphTab getGraphTab() {
        return this.graphTab;
    }
    
    /**
     * Show the trajectory graph-tab.
     */
    public void showGraphTab() {
        this.tabArea.showPanel(this.graphPanel);
    }
    
    /**
     * Set the trajectory line.
     * @param trajectoryLine
     * @param lineWidth The line width
     */
    public void setTrajectoryLine(TrajectoryLine trajectoryLine, double lineWidth) {
        // Set trajectory to overlays
        this.mapcanvas2DOverlay.setTrajectoryLine(trajectoryLine, lineWidth);
        this.mapcanvas3DOverlay.setTrajectoryLine(trajectoryLine, lineWidth);
        
        this.repaintMapcanvas();
    }
    
    /**
     * Set segment information
     */
    public void setSegmentInformation() {
        this.adjustmentPanel.setSegmentInformation();
    }
    
    /**
     * Repaint the 2D and 3D viewport with the trajectory overlay.
     */
    public void repaintMapcanvas() {
        this.getViewportComponent().render();
        this.getViewerComponent().render();
    }
    
    /**
     * Render the 2D map.
     */
    public void render2DMapcanvas() {
        this.getViewportComponent().render(true);
    }
    
    /**
     * Return the time positions of the 2D or 3D map.
     * @return 
     */
    public ArrayList<TimePosition> getTimesMapPosition() {
        // Takes the time positions of whichever map viewer is visible.
        if (this.isView3D()) {
            return this.map3DPosition.getTimePositions();
        } else {
            return this.map2DPosition.getTimePositions();
        }
    }
    
    /**
     * Get all control points.
     * @return
     */
    public ArrayList<ControlPoint> getControlPoints() {
        // A null load result is not cached, so every call retries while there is no run or no GCP
        // file.
        if (this.controlPoints != null) return this.controlPoints;
        this.controlPoints = this.loadControlPoints();
        return this.controlPoints;
    }
    
    /**
     * Load all control points.
     * @return 
     */
    private ArrayList<ControlPoint> loadControlPoints() {
        try {
            Project momaRun = this.getMoMaRun();
            if (momaRun == null) return null;
            
            // Get the trajectory adjustment directory
            File trDir = TrajectoryDataType.getTrajectoryAdjustmentDirectory(momaRun.getProjectFile());
            if (trDir == null) return null;
            
            // Get GCP directory
            File gcpDir = TrajectoryDataType.getGcpDirectory(trDir);
            
            // Test the GCP directory
            if (!gcpDir.exists()) return null;
            
            // Get run GCP file
            File file = TrajectoryDataType.getRunGroundControlPointFile(gcpDir);
            
            // Test control points file
            if (!file.exists()) return null;
            
            // Open GCP DataSet
            I_OrbitClient orbitClient = OrbitClientFactory.create();
            // Uses its own client instance, not the field. The GCP data set is closed after the
            // control points are read.
            orbitClient.open();
            try {
                I_DataSet gcpDataSet = orbitClient.openDataSet(file.getPath());
                if (gcpDataSet == null) return null;
                
                // Get GCPs
                ArrayList<ControlPoint> controlPoints = GroundControlPoints.getControlPoints(gcpDataSet);
                
                // Close GCP DataSet
                orbitClient.closeDataSet(file.getPath());
                
                return controlPoints;
            } finally {
                orbitClient.close();
            }
        } catch (Exception ex) {
            Message.printError("ControlCenterAdjustment", ex, "Error while get control points.");
        }
        return null;
    }
    
    /**
     * Repaint the graph.
     */
    public void repaintGraph() {
        // Caches are cleared first, so processViewport works from freshly loaded lists.
        this.clear();
        this.graphTab.processViewport();
    }
    
    /**
     * Return True if preview adjusted trajectory.
     * @return 
     */
    public boolean isPreviewAdjustedTrajectory() {
        return this.adjustmentPanel.isPreviewAdjustedTrajectory();
    }
    
    /**
     * Return True if show original data.
     * @return 
     */
    public boolean showOriginalData() {
        return this.adjustmentPanel.showOriginalData();
    }
    
    /**
     * Return True if show adjusted data.
     * @return 
     */
    public boolean showAdjustedData() {
        return this.adjustmentPanel.showAdjustedData();
    }
    
    /**
     * Return True if show changes only.
     * @return 
     */
    public boolean changesOnly() {
        return this.adjustmentPanel.changesOnly();
    }
    
    /**
     * Return True if highlight changes.
     * @return 
     */
    public boolean highlightChanges() {
        return this.adjustmentPanel.highlightChanges();
    }
    
    /**
     * Return True if show pcc of opened segment.
     * @return 
     */
    public boolean showOpenedSegmentOnMapcanvas() {
        return this.adjustmentPanel.showOpenedSegmentOnMapcanvas();
    }
    
    /**
     * Return True if show pcc of all segments.
     * @return 
     */
    public boolean showAllSegmentsOnMapcanvas() {
        return this.adjustmentPanel.showAllSegmentsOnMapcanvas();
    }
    
    /**
     * Refresh after executing.
     * @param dataType
     * @param addAdjustedSegment
     */
    public void refreshAfterExecuting(TrajectoryDataType dataType, boolean addAdjustedSegment) {
        this.adjustmentPanel.refreshAfterExecuting(dataType, addAdjustedSegment);
        this.enabledComponents(true);
        this.adjustmentPanel.enabledToggleButtonSelectPart(true);
    }
    
    
    /**
     * Click the 'Select Trajectory Part' button.
     */
    public void doClickSelectPart() {
        this.adjustmentPanel.doClickSelectPart();
    }
    
    /**
     * Update the adjustment panel and the graph tab.
     */
    private void updatePanelsAndTab() {
        this.adjustmentPanel.setPanel();
        this.graphTab.setTab(false);
    }
    
    /**
     * Calculate list with control points (and timestamps)
     */
    public void calculateListControlPointTrajectory() {
        this.graphTab.calculateListControlPointTrajectory(this.getTrajectoryLines());
    }
    
    /**
     * Center on the GCP line.
     * @param id
     */
    public void centerGCPLine(String id) {
        this.graphTab.centerGCPLine(id);
    }
    
    /**
     * Set the automatic calculation of the time.
     * @param visible
     */
    public void setAutoCalculateTime(boolean visible) {
        this.graphTab.setAutoCalculateTime(visible);
    }
    
    /**
     * Return True if it is allowed to open another trajectory segment.
     * @return 
     */
    public boolean canOpenOtherSegment() {
        // A running execution, an analysis or an active part selection each block opening another
        // segment.
        if (this.adjustmentPanel.isExecute()) return false;
        if (this.adjustmentPanel.isAnalyze()) return false;
        if (this.isSelectPartSelected()) return false;
        if (this.adjustmentPanel.isSelectTrajectoryPartSelected()) return false;
        return true;
    }
    
    /**
     * Returns true if the select part button is selected.
     * @return 
     */
    public boolean isSelectPartSelected() {
        return this.adjustmentPanel.isSelectPartSelected();
    }
    
    /**
     * Create new 'Trajectory datatype'.
     * @throws Exception 
     */
    private void replaceTrajectoryDataType() throws Exception {
        // Store the old trajectory data type
        TrajectoryDataType oldTrajectoryDataType = this.trajectoryDataType;

        // Close old trajectory data type
        if (oldTrajectoryDataType != null) {
            // The old data type is closed before the new one is created, so two are never open at
            // once. The field is replaced even if the caller's create or open then fails.
            oldTrajectoryDataType.closeProject();
        }
        
        // Add new Trajectory DataType
        this.trajectoryDataType = new TrajectoryDataType(this);
    }
    
    /**
     * Create new 'Trajectory' files in the 'Trajectory' directory of the 
     * current Mapping Resource.
     * @throws Exception 
     */
    public void createNewTrajectoryDataType() throws Exception {
        String file = this.getMomaProjectFile();
        Message.print("ControlCenterAdjustment", "Project-file : " + file);
                
        // Test project file
        if (file == null) return;
        // Same file-type rule as createNewTrajectoryDataTypesWhenAnalyzing. A null or missing file
        // returns before the panels are updated; a wrong type clears the data type and still
        // updates them.
        if (!MoMaNames.endsWithOmrFile(file) && !file.endsWith("panorama_positions.ovf")) {
            Message.printError("ControlCenterAdjustment", "No project-file selected!");
            String title = Settings.getLanguage(
                "trajectory.datatype.warning.dialog.new.message", 
                "No project-file selected!");
            MessageDialog.showErrorDialog(
                null, 
                title, 
                TRAJECTORY_DIALOG_TITLE);
            this.trajectoryDataType = null;
        } else {
            File momaProjectFile = new File(file);
            if (!momaProjectFile.exists()) return;
            
            this.clear();
            this.clearAdjustments();
            // Create trajectory data type
            this.replaceTrajectoryDataType();
            
            // True if project file loading
            this.loadingProject = true;
            // Create project
            boolean result = this.trajectoryDataType.createNewProject(
                momaProjectFile);
            // False when loading finished
            this.loadingProject = false;
            // loadingProject is true only around createNewProject, and changedProject skips
            // closeMenuAction while it is set. A failed create drops the new data type.
            if (!result) {
                // Set trajectory data type to null
                this.trajectoryDataType = null;
            }
            else {
                this.adjustmentPanel.addSegmentToRecentManager(this.trajectoryDataType.getRecentFileName());
            }
        }
        this.updatePanelsAndTab();
    }
    
    /**
     * Create new 'Trajectory' file in the 'Trajectory' directory of the current
     * Mapping Resource when doing an analyzing and during this analyzing a 
     * segment was selected.
     * @param pathComponent
     * @param project The Mapping Resource
     * @param startGPSTime The start time
     * @param endGPSTime The end time
     * @param ommtaFiles Other ommta-files declared in the current Mapping Resource
     * @param minLength The minimum length of a segment
     * @throws Exception 
     */
    public static void createNewTrajectoryDataTypesWhenAnalyzing(PathComponent pathComponent, Project project, double startGPSTime, double endGPSTime, ArrayList<File> ommtaFiles, double minLength) throws Exception {
        // Get the MoMa project file
        File pFile = project.getProjectFile();
        
        // Test project file
        if (!pFile.exists()) return;
        // Only project files accepted by MoMaNames.endsWithOmrFile, or ending in
        // "panorama_positions.ovf", can get a segment. Any other file returns silently.
        String pFilePath = pFile.getPath();
        if (!MoMaNames.endsWithOmrFile(pFilePath) && !pFilePath.endsWith("panorama_positions.ovf")) return;
        
        double startTime = startGPSTime;
        double endTime = endGPSTime;
        
        // Trims the requested range [startGPSTime, endGPSTime] against the stored time range of
        // every existing segment. The containment tests are half-open: a start equal to an
        // existing end, or an end equal to an existing start, only touches that segment. The flags
        // accumulate over all segments, and when several segments match, the bound taken from the
        // last one in list order is used.
        if (ommtaFiles.size() > 0) {
            boolean insideExisting = false;
            boolean insideEx = false;
            boolean overlap = false;
            double startOverlap = 0; double endOverlap = 0; double capOverlap = 0;
            for (int i = 0; i < ommtaFiles.size(); i++) {
                File ommtaFile = ommtaFiles.get(i);
                File folder = ommtaFile.getParentFile();

                // Get existing folder
                File existingFolder = TrajectoryDataType.getSegmentTrajectoryDirectory(folder);

                // A folder that gives no time range, or a range without exactly two values, is
                // left out of the overlap test.
                double[] tr = TimeRange.getTimeRange(existingFolder);
                if (tr != null) {
                    if (tr.length == 2) {
                        double startEx = tr[0];
                        double endEx = tr[1];
                        
                        if ((startGPSTime >= startEx) && (startGPSTime < endEx)) {
                            insideExisting = true;
                            startOverlap = endEx;
                        }
                        
                        if ((endGPSTime > startEx) && (endGPSTime <= endEx)) {
                            insideEx = true;
                            endOverlap = startEx;
                        }
                        
                        // Full overlap needs the request to start before and end after the
                        // existing segment. It is only consulted below when neither end falls
                        // inside any segment, so a start or end trim takes precedence over it.
                        if ((startGPSTime < startEx && endGPSTime > startEx) && (startGPSTime < endEx && endGPSTime > endEx)) {
                            overlap = true;
                            capOverlap = startEx;
                        }
                    }
                }
            }
            
            // Worked example with one existing segment [100, 200]. A request [120, 180] sets both
            // flags and is rejected. A request [150, 250] becomes [200, 250], and [50, 150]
            // becomes [50, 100]. A request [50, 250] covers the segment fully and also becomes
            // [50, 100]. The two flags can also come from two different segments, and that rejects
            // the request too.
            if (insideExisting && insideEx) {
                Message.printError("ControlCenterAdjustment", "- Overlap with other segment!");
                return ;
            }
            if (!insideExisting && insideEx) {
                Message.printWarning("ControlCenterAdjustment", "- Overlap with other segment (end-segment)");
                endTime = endOverlap;
            } else if (insideExisting && !insideEx) {
                Message.printWarning("ControlCenterAdjustment", "- Overlap with other segment (start-segment)");
                startTime = startOverlap;
            } else if (overlap) {
                Message.printWarning("ControlCenterAdjustment", "- Overlap (full) with other segment");
                endTime = capOverlap;
            }
        }
            
        Message.print("ControlCenterAdjustment", "Start TIME : " + startTime);
        Message.print("ControlCenterAdjustment", "End TIME : " + endTime);
        
        // Get new path
        ArrayList<TrajectoryLine> newPath = TrajectoryManager.getTrajectoryLines(project, startTime, endTime);
        Message.print("ControlCenterAdjustment", "New path : " + newPath.size());
        // If the trimmed range holds no trajectory lines, no segment is created and only an error
        // is logged.
        if (newPath.size() == 0) {
            Message.printError("ControlCenterAdjustment", "Can't create new ommta-segment because no path");
            return ;
        }
        
        // Get length of trajectory line
        double length = PathController.getPathLength(newPath);
        Message.print("ControlCenterAdjustment", "Path length : " + length);
        // minLength is compared with the value from PathController.getPathLength, so both must be
        // in the same unit.
        if (length < minLength) {
            Message.printError("ControlCenterAdjustment", "Can't create new ommta-segment because length of path is less than minimum size");
            return;
        }
        
        // Create new project with 'Trajectory adjustment' directory
        File ommtaFile = TrajectoryDataType.createNewProject(project);

        // A null result from createNewProject leaves the path component unchanged.
        if (ommtaFile != null) {
            // Add the trajectory to the path component
            PathComponent.setNewPathWithTrajectoryLines(
                pathComponent, 
                ommtaFile, 
                newPath);
        }
    }
    
    /**
     * Open a 'Trajectory datatype' by select an ommta-file with 
     * the <code>FileSelection</code> dialog.
     * @param directory The location of the file location
     * @throws Exception 
     */
    public void openTrajectoryDataTypeWithDirectoryLocation(File directory) throws Exception {
        String[] extensions = new String[] {"ommta"};
        String[] descriptions = {"Orbit Mobile Mapping Trajectory Adjustment"};
        String ommtaFilePath = FileSelection.selectReadFile(null, this.mainPanel, directory.getPath(), extensions, descriptions);
        
        // Test project file
        if (ommtaFilePath == null) return;
        // Cancel and blank input both leave everything unchanged.
        if (ommtaFilePath.trim().length() == 0) return;
        
        File file = new File(ommtaFilePath);
        this.openTrajectoryDataType(file);
    }
    
    /**
     * Open a 'Trajectory datatype' by an ommta-file.
     * @param ommtaFile
     * @throws Exception 
     */
    public void openTrajectoryDataType(File ommtaFile) throws Exception {
        // A null or missing file leaves the current data type open and untouched.
        if (ommtaFile == null) return;
        if (!ommtaFile.exists()) return;
        
        // Log
        Message.print("ControlCenterAdjustment", "Open trajectory datatype with ommta-file '" + ommtaFile + "'");
        
        this.clear();
        
        // Create trajectory data type
        this.replaceTrajectoryDataType();
        
        // True if project file loading
        this.loadingProject = true;
        // Open project
        boolean result = this.trajectoryDataType.openProject(ommtaFile);
        // False when loading finished
        this.loadingProject = false;
        // Same loadingProject rule as in createNewTrajectoryDataType. A failed open leaves no data
        // type.
        if (!result) {
            // Set trajectory data type to null
            this.trajectoryDataType = null;
        } else {
            this.adjustmentPanel.addSegmentToRecentManager(this.trajectoryDataType.getRecentFileName());
        }
        
        // Clear adjustments
        this.clearAdjustments();
        
        // Saved adjustments were cleared just above; otherwise getAdjustments would keep returning
        // those of the previous segment.
        this.updatePanelsAndTab();
    }
    
    /**
     * Close the trajectory data type.
     * @throws Exception
     */
    public void closeTrajectoryDataType() throws Exception {
        if (this.trajectoryDataType != null) {
            this.trajectoryDataType.closeProject();
            this.trajectoryDataType = null;
            this.updatePanelsAndTab();
        }
    }
    
    /**
     * Release files in the ommta-file directory.
     * @param folder
     * @throws Exception 
     */
    private static void releaseFiles(File folder) throws Exception {
        if (folder == null) return;
        if (!folder.exists()) return;
        
        File[] files = folder.listFiles();
        
        // Recurses into subdirectories, so every file below the segment directory is released
        // before the folder is deleted.
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            
            if (file.isDirectory()) {
                releaseFiles(file);
            } else {
                String path = file.getPath();
                FileMonitor.releaseFile(path);
            }
        }
    }
    
    /**
     * Delete the current trajectory data type.
     * @throws Exception 
     */
    public void deleteTrajectoryDataType() throws Exception {
        if (this.trajectoryDataType == null) return;
        
        // Log
        Message.printError("ControlCenterAdjustment", "Delete current segment");
        
        // Ask for deleting
        String message = Settings.getLanguage(
            "trajectory.datatype.question.dialog.delete.message", 
            "Do you want delete the current segment!");
        int n = MessageDialog.showQuestionDialog(
            this.mainPanel, 
            message, 
            TRAJECTORY_DIALOG_TITLE, 
            1);
        // Deletion goes ahead only when the dialog returns 1.
        if (n == 1) {
            // Order matters here. Files are released before deletion. Whether an adjusted point
            // cloud segment exists is read before the adjusted segments are cleared. The
            // recent-file name is read before trajectoryDataType becomes null. The folder is
            // deleted only after the data type is dropped, and adjusted segments are recreated
            // only after the folder is gone.
            File folder = this.trajectoryDataType.getSegmentDirectory();
            
            // Release files that have open streams
            releaseFiles(folder);
            
            // Will the adjusted PCC disappear? When that is the case, write to log.
            boolean adjustedExists = this.pointCloudManager.hasAdjustedPointCloudSegment(
                this.trajectoryDataType);
            
            // Clear all adjusted PCC's
            this.pointCloudManager.clearAdjustedPointCloudSegments();
            
            // Delete the 'local-'segment reference
            this.trajectoryDataType.deleteProject();
            
            // Remove segment from recent manager
            this.adjustmentPanel.removeSegmentFromRecentManager(
                this.trajectoryDataType.getRecentFileName());
            
            // Clear trajectory data type
            this.trajectoryDataType = null;
            
            // Delete all files in this folder
            Files.deleteFile(folder, true);
            
            // The process log entry is written only when the deleted segment had an adjusted point
            // cloud segment and a run is available.
            Project momaRun = this.getMoMaRun();
            if (momaRun != null) {
                // Write to log that we delete an adjusted segment
                if (adjustedExists) {
                    String userLogin = this.getApplication().getUserLoginName();
                    MappingUtil.writeInProcessLogObject(momaRun.getProjectDirectory(), userLogin, "delete_segment");
                }
            }

            // Create all adjusted PCC's
            this.pointCloudManager.createAdjustedPointCloudSegments();

            // Update the open segments list
            this.adjustmentPanel.updateOpenListManager();
            
            // Clear the current adjustments data and repaint the tab
            this.clear();
            this.updatePanelsAndTab();
        }
    }
    
    /**
     * Transform a 3D coordinate.
     * @param coordinate
     * @param fromCRS
     * @param toCRS
     * @return 
     */
    public static Coord3dDouble transformCoordinate(Coord3dDouble coordinate, String fromCRS, String toCRS) {
        // Return input when fromCRS is equal to toCRS
        if (fromCRS.equals(toCRS)) return coordinate;
        
        // Create transform
        CRSTransform trans = new CRSTransform(fromCRS, toCRS);
        
        // Do transformation
        return trans.transform(coordinate);
    }
    
    /**
     * Transform an SPath object.
     * @param path
     * @param fromCRS
     * @param toCRS
     * @return 
     */
    public static SPath transformSPath(SPath path, String fromCRS, String toCRS) {
        // Always returns a copy, even when the CRSs match, so the caller's path is never
        // transformed in place. fromCRS must not be null.
        SPath newSPath = path.copy(true);
        
        // Return input when fromCRS is equal to toCRS
        if (fromCRS.equals(toCRS)) return newSPath;
        
        // Create transform
        CRSTransform trans = new CRSTransform(fromCRS, toCRS);
        
        // Do transformation
        newSPath.transform(trans, false);
        
        return newSPath;
    }
    
    /**
     * Transform an SPart object.
     * @param part
     * @param fromCRS
     * @param toCRS
     * @return 
     */
    public static SPart transformSPart(SPart part, String fromCRS, String toCRS) {
        // Always returns a copy, even when the CRSs match. fromCRS must not be null.
        SPart newSPart = part.copy(true);
        
        // Return input when fromCRS is equal to toCRS
        if (fromCRS.equals(toCRS)) return newSPart;
        
        // Create transform
        CRSTransform trans = new CRSTransform(fromCRS, toCRS);
        
        // Do transformation
        newSPart.transform(trans, false);
        
        return newSPart;
    }
    
    /**
     * Return the trajectory length.
     * @return 
     */
    public double getTrajectoryLength() {
        // Returns 0, not an error, when no data type is open or the path data set is missing or
        // closed.
        if (this.trajectoryDataType == null) return 0;
        I_DataSet dataSet = this.getPathComponent().getPathDataSet();
        if (dataSet == null) return 0;
        if (dataSet.isClosed()) return 0;
        return this.getPathComponent().getDoublePathLength();
    }
    
    /**
     * Return the CRS of the trajectory data set.
     * @return 
     */
    public String getCRSTrajectoryDataSet() {
        DataSetDescription description = null;
        // The data set is reopened by name through this class's client only to read its
        // description, and it is closed straight after. Any failure gives null.
        try {
            // Get trajectory data set
            I_DataSet dataSet = this.getPathComponent().getPathDataSet();
            if (dataSet == null) return null;
            
            // Open data set
            I_DataSet openedDataSet = this.openDataSet(dataSet.getDataSetName());

            // Get data set description
            description = openedDataSet.getDataSetDescription();

            // Close data set
            this.closeDataSet(dataSet.getDataSetName());
        } catch (Exception ex) {
            Message.printError("ControlCenterAdjustment", ex, "Error while get CRS trajectory dataset");
        }
        
        // Return CRS
        if (description == null) return null;
        return description.getCRS();
    }
    
    /**
     * Get the selected CRS of the GCPs.
     * @return 
     */
    public String getSelectedCRS() {
        return this.getGroundControlPoints().getSelectedCRS();
    }
    
    /**
     * Get the GCP model of the current Mapping Resource.
     * @param file
     * @param trajectoryLines
     * @return
     */
    public Model getGcpModel(File file, ArrayList<TrajectoryLine> trajectoryLines) {
        return this.trajectoryExtension.getGcpModel(file, trajectoryLines);
    }
    
    /**
     * Return the GCP model.
     * @param controlPoints
     * @param tolerance
     * @return 
     */
    public Model getGcpModel(ArrayList<ControlPoint> controlPoints, String tolerance) {
        return this.getGroundControlPoints().getGcpModel(controlPoints, tolerance);
    }
    
    /**
     * Return True if show all measured GCP.
     * @return 
     */
    public boolean showAllMeasuredGCPs() {
        return this.getGroundControlPoints().showAllMeasuredGCPs();
    }
    
    /**
     * Return True if show GCP's outside tolerance.
     * @return 
     */
    public boolean showGCPsOutsideTolerance() {
        return this.getGroundControlPoints().showGCPsOutsideTolerance();
    }
    
    /**
     * Return True if show none GCP's.
     * @return 
     */
    public boolean showNoneGCPs() {
        return this.getGroundControlPoints().showNoneGCPs();
    }
    
    /**
     * Return True if the control point is OK.
     * @param controlPoint
     * @return 
     */
    public boolean isPointOK(ControlPoint controlPoint) {
        return this.getGroundControlPoints().isPointOK(controlPoint);
    }
    
    /**
     * Returns True if point is selected.
     * @param id The id of the control point
     * @return 
     */
    public boolean isPointSelected(String id) {
        return this.getGroundControlPoints().isPointSelected(id);
    }
    
    /**
     * Returns True if point is in list.
     * @param id
     * @return 
     */
    public boolean isPointInList(String id) {
        return this.getGroundControlPoints().isPointInList(id);
    }
    
    /**
     * Save timestamp auto calculate.
     * @param timestamp The timestamp GPS-time
     */
    public void saveTimestampAutoCalculate(double timestamp) {
        this.getGroundControlPoints().saveTimestampAutoCalculate(timestamp);
    }
    
    /**
     * Get the spatial bounds of the specified dataset.
     * @param dataSet
     * @return Returns null if the dataset has no CRS or no valid spatial 
     * bounds.
     * @throws Exception 
     */
    public static CRSSpatialBounds getDataSetBounds(I_DataSet dataSet) throws Exception {
        // Get CRS
        String crs = dataSet.getDataSetDescription().getCRS();
        // Returns null without a CRS or with null or invalid bounds, so every returned bounds
        // object carries a CRS.
        if (crs == null) return null;
        
        // Get spatial bounds
        SpatialBounds spatialBounds = dataSet.getBounds();
        if (spatialBounds == null) return null;
        if (!spatialBounds.isValid()) return null;
        
        return new CRSSpatialBounds(crs, spatialBounds);
    }
    
    /**
     * Set specific items when change dataset from list.
     * @param dataSet
     */
    public void setItemsWhenChangeDataset(I_DataSet dataSet) {
        // Opens the 3D viewer only while the graph tab is not showing.
        if (!this.graphTab.isShowing()) this.adjustmentPanel.show3DViewer(dataSet);
        this.refreshControlCenterAdjustment();
    }
    
    /**
     * Open 3D viewer with top view.
     */
    public void open3DViewerOnTopView() {
        this.adjustmentPanel.open3DViewerOnTopView();
    }
    
    /**
     * Get all 'reload' viewers.
     * @param panoramaViewer
     * @return 
     */
    public ArrayList<ReloadViewer> getReloadViewers(IPanoramaViewer panoramaViewer) {
        ArrayList<ReloadViewer> reloadViewers = new ArrayList<ReloadViewer>();
        
        int n = panoramaViewer.getPhotoViewerCount();
        Message.print("ControlCenterAdjustment", "Number of photo viewers : " + n);
        // Records are kept in photo viewer index order, which setReloadViewers relies on.
        for (int i = 0; i < n; i++) {
            IPhotoViewer photoViewer = panoramaViewer.getPhotoViewer(i);
            
            double fov = photoViewer.getFOV();
            double tilt = photoViewer.getTilt();
            double pan = photoViewer.getPan();
            
            Viewer spatialViewer = photoViewer.getSpatialViewer();
            
            // Get view settings
            OPoint3D viewPosition = spatialViewer.getViewPosition();
            String crs = spatialViewer.getViewCRS();
                        
            // Add reload viewer
            reloadViewers.add(new ReloadViewer(pan, tilt, fov, viewPosition, crs));
        }
        Message.print("ControlCenterAdjustment", "Number of reload viewers : " + reloadViewers.size());
        
        return reloadViewers;
    }
    
    /**
     * Set reload viewers.
     * @param panoramaViewer
     * @param reloadViewers 
     */
    public void setReloadViewers(IPanoramaViewer panoramaViewer, ArrayList<ReloadViewer> reloadViewers) {
        try {
            /* Set main viewer */
            for (int i = 0; i < reloadViewers.size(); i++) {
                ReloadViewer reloadViewer = reloadViewers.get(i);
                
                // Called once per saved record, in list order.
                panoramaViewer.show3D(
                    reloadViewer.getViewPosition(), 
                    reloadViewer.getPan(), 
                    reloadViewer.getZ());
            }
            
            /* Set photo viewers */
            int n = panoramaViewer.getPhotoViewerCount();
            Message.print("ControlCenterAdjustment", "Number of photo viewers : " + n);
            // Assumes at least as many saved records as there are photo viewers now. A larger
            // count ends in an exception that the catch below logs, leaving the later viewers
            // unchanged.
            for (int i = 0; i < n; i++) {
                ReloadViewer reloadViewer = reloadViewers.get(i);
                
                IPhotoViewer photoViewer = panoramaViewer.getPhotoViewer(i);
                
                // Set tilt
                photoViewer.getSpatialViewer().setViewTilt(reloadViewer.getTilt());
                // Set fov
                photoViewer.getSpatialViewer().setViewFOV(reloadViewer.getFov());
            }
        } catch (Exception ex) {
            Message.printError("ControlCenterAdjustment", ex, "error while set relaod viewers");
        }
    }
    
    /**
     * Open the run job gcp-dataset.
     * @param create Update the GCP dataset
     */
    public void openRunGcpDataSet(boolean create) {
        // The previous reference is closed first, so repeated refreshes do not stack open
        // references. A failed open leaves runGcpDataSet null, and the changing and removing
        // methods then return without doing anything.
        if (this.runGcpDataSet != null) {
            this.closeDataSet(this.runGcpDataSet.getDataSetName());
        }
        this.runGcpDataSet = this.openOrCreateGcpDataSet(create);
    }
    
    /**
     * Get the run gcp-dataset.
     * @return 
     */
    public I_DataSet getRunGcpDataSet() {
        return this.runGcpDataSet;
    }
    
    /**
     * Create a GCP dataset in the appropriate directory.
     * @param gcpDir The directory with the GCP dataset
     * @return
     * @throws Exception 
     */
    private I_DataSet createGcpDataSet(File gcpDir) throws Exception {
        // Get GCP model
        Model gcpModel = this.getGcpModel(gcpDir, this.getTrajectoryLines());
        // A null model means there is nothing to write: the existing file is opened if it exists,
        // otherwise null is returned.
        Message.print("ControlCenterAdjustment", "Mapping Resource GCP model : " + gcpModel);
        
        // No model: open the existing dataset
        if (gcpModel == null) {
            /* Get run GCP file */
            File runGcpFile = TrajectoryDataType.getRunGroundControlPointFile(gcpDir);
            if (!runGcpFile.exists()) return null;
            
            return this.openDataSet(runGcpFile.getPath());
        }
        
        /* Get run GCP file */
        File runGcpFile = TrajectoryDataType.getRunGroundControlPointFile(gcpDir);
        
        // Open (or create) DataSet
        I_DataSet dataSet = this.openDataSet(runGcpFile.getPath());
        if (dataSet == null) return null;
        
        // Create DataSetDescription
        String createGcpName = Settings.getLanguage("trajectory.export.dataset.username", "Ground Contol Points");
        // The description is replaced, not merged. Only the path, the user name and, when one is
        // selected, the CRS are set.
        DataSetDescription dataSetDescription = new DataSetDescription(runGcpFile.getPath());
        dataSetDescription.setUserName(createGcpName);
        
        // Set DataSetDescription
        String crs = this.getSelectedCRS();
        if (crs != null) {
            dataSetDescription.setCRS(crs);
        }
        dataSet.setDataSetDescription(dataSetDescription);
        
        // Set control point model
        dataSet.setModels(new Model[] {gcpModel});

        // Save dataset
        dataSet.save();
        
        /* Write ord-file */
        File ordFile = new File(Files.replaceExtension(runGcpFile.getPath(), "ord"));
        // The .ord file next to the data set is deleted and written again from the same
        // description and model definition.
        if (ordFile.exists()) ordFile.delete();
        ModelDefinition[] modelDefinitions = new ModelDefinition[] {gcpModel.getDefinition()};
        ResourceDescriptor.writeFile(ordFile.getPath(), dataSetDescription, modelDefinitions);
        
        return dataSet;
    }
    
    /**
     * Open or create GPC dataset.
     * @param create Create a new dataset
     * @return Returns null if no dataset is available.
     */
    private I_DataSet openOrCreateGcpDataSet(boolean create) {
        try {
            Project momaRun = this.getMoMaRun();
            // Falls back to the unchecked run, so the GCP data set can still be opened or created
            // for a run the adjustment itself rejects.
            if (momaRun == null) 
                momaRun = this.getMoMaRunWithoutChecks();
            if (momaRun == null) {
                Message.printWarning("ControlCenterAdjustment", "No Mapping Resource available");
                return null;
            }
            
            Message.print("ControlCenterAdjustment", "Create Mapping Resource GCP DataSet");
            
            /* Get the trajectory adjustment directory */
            File taDir = TrajectoryDataType.getDirectoryTrajectoryAdjustment(momaRun.getProjectDirectory());
            
            /* Test the directory */
            if (!taDir.exists()) {
                // mkdir creates a single level, so the project directory must already exist. A
                // failure gives null without a message.
                boolean result = taDir.mkdir();
                if (!result) return null;
            }
            
            /* Get GCP directory */
            File gcpDir = TrajectoryDataType.getGcpDirectory(taDir);
            
            /* Test GCP directory */
            if (!gcpDir.exists()) {
                boolean result = gcpDir.mkdir();
                if (!result) return null;
            }
            
            /* Create a new dataset ? */
            Message.print("ControlCenterAdjustment", "Update Mapping Resource GCP dataset ? " + create);
            // With create, the data set is rebuilt from the current GCPs. Otherwise an existing
            // file is reused only if it has the trajectory and timestamp columns; if it lacks
            // them, it is closed and rebuilt.
            if (create) {
                return this.createGcpDataSet(gcpDir);
            }
            
            /* Get run GCP file */
            File runGcpFile = TrajectoryDataType.getRunGroundControlPointFile(gcpDir);
            // Without create and without an existing file, nothing is created.
            if (!runGcpFile.exists()) return null;
            
            // Open (or create) DataSet
            I_DataSet dataSet = this.openDataSet(runGcpFile.getPath());
            
            /* Test trajectory column ! */
            boolean rightModel = GroundControlPoints.hasColumnsTrajectoryAndTimestamp(dataSet);
            Message.print("ControlCenterAdjustment", "Has columns 'trajectory' and 'timestamp' ? " + rightModel);
            if (rightModel) return dataSet;
            
            /* Close data set */
            if (dataSet != null)
                this.closeDataSet(dataSet.getDataSetName());
            
            /* Create new */
            return this.createGcpDataSet(gcpDir);
        } catch (Exception ex) {
            Message.printError("ControlCenterAdjustment", ex, "Error while create Mapping Resource gcp dataset");
        }
        return null;
    }
    
    /**
     * Refresh after GCP data set changed.
     */
    public void refreshControlCenterAdjustment() {
        // Reopens without rebuilding; only the saved adjustments and the graph are refreshed.
        this.openRunGcpDataSet(false);

        /* Clear adjustments */
        this.clearAdjustments();

        /* Repaint graph */
        this.repaintGraph();
    }
    
    /**
     * Refresh after GCP data set changed.
     * @param create
     */
    public void refreshControlCenterAdjustmentFromGCP(boolean create) {
        // Control point timestamps are recalculated before the graph is repainted, because with
        // create the data set has just been rebuilt.
        this.openRunGcpDataSet(create);

        /* Clear adjustments */
        this.clearAdjustments();

        /* Calculate time position control points */
        this.calculateListControlPointTrajectory();

        /* Repaint graph */
        this.repaintGraph();
    }
    
    /**
     * Change control points in the run GCP data set.
     * @param controlPoints The changed control points
     */
    public void changingControlPoints(ArrayList<ControlPoint> controlPoints) {
        if (controlPoints == null) return;
        try {
            Message.print("ControlCenterAdjustment", "CHANGING CONTROL POINTS : " + controlPoints.size());
            
            // Test the control point resource
            if (this.runGcpDataSet == null) return;
            
            // Get the GCP model
            Model gcpModel = GroundControlPoints.getModel(this.runGcpDataSet);
            if (gcpModel == null) return;
            
            // Get the attribute set count
            int n = gcpModel.getDefinition().getAttributeSetCount();
            if (n < 0) return;
            
            // Get attribute set from the GCP model
            AttributeSetDefinition setDef = gcpModel.getDefinition().getAttributeSet(0);
            if (setDef == null) return;
            
            // Get the CRS
            String crs = this.runGcpDataSet.getDataSetDescription().getCRS();
            
            // Change control points (try to change an existing control point)
            int size = gcpModel.getObjectCount();
            // Every object whose id matches is updated, duplicates included, and all changes are
            // saved once at the end. Only attribute set 0 is read and written.
            for (int i = 0; i < controlPoints.size(); i++) {
                ControlPoint controlPoint = controlPoints.get(i);
                
                String id = controlPoint.getId();
                for (int index = 0; index < size; index++) {
                    SpatialInformationObject obj = gcpModel.getObject(index);
                    String id2 = GroundControlPoints.getId(setDef, obj);
                    if (id2.equals(id)) {
                        // Create a new attributeset which will be used 
                        // to change the control point
                        AttributeSet attrSet = GroundControlPoints.createAttributeSet(
                            setDef,
                            controlPoint,
                            crs,
                            controlPoint.hasTrajectoryPoint(),
                            controlPoint.getTimestamp(),
                            0);
                        
                        Message.print("ControlCenterAdjustment", " - CHANGING GCP with id '" + id2 + "'");
                        // Set the attributeset
                        obj.setAttributeSet(0, attrSet);
                    }
                }
            }

            // Save the data set
            this.runGcpDataSet.save();
            
        } catch (Exception ex) {
            Message.printError("ControlCenterAdjustment", ex, "Error while changing control points");
        }
    }
    
    /**
     * Remove control points from the run GCP data set.
     * @param controlPoints The removed control points
     */
    public void removingControlPoints(ArrayList<ControlPoint> controlPoints) {
        if (controlPoints == null) return;
        try {
            Message.print("ControlCenterAdjustment", "REMOVING CONTROL POINT : " + controlPoints.size());
            
            // Test the control point resource
            if (this.runGcpDataSet == null) return;
            
            // Get the GCP model
            Model gcpModel = GroundControlPoints.getModel(this.runGcpDataSet);
            if (gcpModel == null) return;
            
            // Get the attribute set count
            int n = gcpModel.getDefinition().getAttributeSetCount();
            if (n < 0) return;
            
            // Get attribute set from the GCP model
            AttributeSetDefinition setDef = gcpModel.getDefinition().getAttributeSet(0);
            if (setDef == null) return;
            
            // Remove control points
            for (int i = 0; i < controlPoints.size(); i++) {
                ControlPoint controlPoint = controlPoints.get(i);
                
                String id = controlPoint.getId();
                // getObjectCount is read again on each pass because removeObject shrinks the
                // model. The break removes only the first object with this id, so duplicates need
                // repeated entries.
                for (int index = 0; index < gcpModel.getObjectCount(); index++) {
                    SpatialInformationObject object = gcpModel.getObject(index);
                    
                    String oid = GroundControlPoints.getId(setDef, object);
                    if (oid.equals(id)) {
                        Message.print("ControlCenterAdjustment", " - REMOVING GCP with id '" + oid + "'");
                        gcpModel.removeObject(object);
                        break;
                    }
                }
            }
            
            // Save the data set
            this.runGcpDataSet.save();
        } catch (Exception ex) {
            Message.printError("ControlCenterAdjustment", ex, "Error while removing control point");
        }
    }
    
    /**
     * Remove all control points.
     */
    public void removingControlPoints() {
        // Empties the model and saves it; the data set itself stays open.
        try {
            Message.print("ControlCenterAdjustment", "REMOVING CONTROL POINTS");

            // Test the control point resource
            if (this.runGcpDataSet == null) return;
            
            // Get the GCP model
            Model gcpModel = GroundControlPoints.getModel(this.runGcpDataSet);
            if (gcpModel == null) return;
            
            // Remove all objects from model
            gcpModel.clearObjects();
                        
            // Save the data set
            this.runGcpDataSet.save();
        } catch (Exception ex) {
            Message.printError("ControlCenterAdjustment", ex, "Error while removing control points");
        }
    }
    
    /**
     * Enable 'View Settings' button.
     */
    public void enabledViewSettings() {
        this.adjustmentPanel.enabledViewSettings();
    }
    
    /**
     * Enable 'Execute/Remove' button.
     */
    public void enabledExecuteRemoveButton() {
        this.adjustmentPanel.enabledExecuteRemoveButton();
    }
    
    /**
     * Enable menu items.
     */
    public void enabledMenuItems() {
        this.adjustmentPanel.enabledMenuItems();
    }
    
    /**
     * Enable components in the main panel.
     */
    public void enabledComponents(boolean reset) {
        this.adjustmentPanel.enabledComponents(reset);
    }
    
    /**
     * Set panel after deleting the adjusted data.
     */
    public void setPanelsAfterDeleteAdjustedData() {
        this.adjustmentPanel.setPanelAfterDeleteAdjustedData();
    }
    
    /**
     * Return True if select trajectory.
     * @return 
     */
    public boolean isSelectTrajectory() {
        return this.adjustmentPanel.isSelectTrajectory();
    }
    
    /**
     * Do the same as 'New' from the menu.
     */
    public void newMenuAction() {
        this.adjustmentPanel.newMenuAction();
    }
    
    /**
     * Get the panorama viewer.
     * @return 
     */
    public IPanoramaViewer getPanoramaViewer() {
        // A null viewer is not cached, so the next call asks the extension again.
        if (this.panoramaViewer == null) {
            this.panoramaViewer = this.trajectoryExtension.getPanoramaViewer();
        }
        return this.panoramaViewer;
    }
    
    /**
     * Find a MoMa project by name.
     * @param name
     * @return 
     */
    public ProjectDeclaration findMoMaProject(String name) {
        IPanoramaViewer panoramaViewer = this.getPanoramaViewer();
        if (panoramaViewer == null) return null;
        return panoramaViewer.findProject(name);
    }
    
    /**
     * Open an existing MoMa project.
     * @param name
     * @return 
     */
    public Project openMoMaProject(String name) {
        IPanoramaViewer panoramaViewer = this.getPanoramaViewer();
        if (panoramaViewer == null) return null;
        return panoramaViewer.openProject(name);
    }
    
    /**
     * Returns the current Mapping Resource.
     * @return 
     */
    public Project getMoMaRun() {
        // The cached run is kept until changedProject clears it or its project file becomes null.
        // While no usable run exists, every call runs refreshMoMaRun again, including its tab
        // removal and its checks.
        if (this.currentMoMaRun != null) {
            if (this.currentMoMaRun.getProjectFile() == null) {
                this.currentMoMaRun = this.refreshMoMaRun();
                return this.currentMoMaRun;
            } else {
                return this.currentMoMaRun;
            }
        }
        this.currentMoMaRun = this.refreshMoMaRun();
        return this.currentMoMaRun;
    }
    
    /**
     * Reset the current Mapping Resource.
     */
    public void resetMoMaRun() {
        Message.print("ControlCenterAdjustment", "Reset Mapping Resource");
        this.currentMoMaRun = this.refreshMoMaRun();
    }
    
    /**
     * Refresh the current Mapping Resource.
     * @return 
     */
    private Project refreshMoMaRun() {
        // The graph tab is removed first and added back only after every check passes, so it is
        // shown only for a usable run. The checks are: version 3, a local project, no
        // consolidation log entries, and, if a point cloud exists, the GPS time attribute. A run
        // without a point cloud file passes.
        try {            
            if (this.tabArea != null)
                this.tabArea.removePanel(this.graphPanel);
            
            IPanoramaViewer panoramaViewer = this.getPanoramaViewer();
            if (panoramaViewer == null) return null;
                        
            Project run = panoramaViewer.getProject();
            if (run == null) return null;
            if (!run.isVersion3()) return null;
            
            // Only local projects
            ProjectType type = run.getType();
            // The cast to Object lets the instanceof test compile whatever the static relation
            // between ProjectType and LocalProject.
            if (!((Object) type instanceof LocalProject)) return null;
            
            // Do not allow a consolidated Mapping Resource to be used!
            ConsolidatedLogObject[] consolidatedLogObjects = MappingUtil.getConsolidatedLogObjects(run.getProjectDirectory());
            if (consolidatedLogObjects != null) {
                if (consolidatedLogObjects.length > 0) {
                    Message.printWarning("ControlCenterAdjustment", "Consolidated Mapping Resource --> can't be used");
                    
                    return null;
                }
            }
            
            // Check the point cloud
            String pccPath = run.getPointCloudFile();
            if (pccPath != null) {
                PointCloudReaderMR pointCloudReader = OPCFile.createReader(pccPath);

                // Check GPS time attribute
                boolean hasAttribute = PointAttribute.indexOf(pointCloudReader.getPointAttributes(), StandardAttributes.GPS_TIME) >= 0;
                // The reader is opened only to read the attribute list, and it is closed before
                // the decision.
                pointCloudReader.close();
                if (!hasAttribute) {
                    Message.printWarning("ControlCenterAdjustment", "Point cloud '" + pccPath + "' does not have the '" + StandardAttributes.GPS_TIME.getName() + "' attribute --> can't be used");
                    return null;
                }
            }
            
            if (this.tabArea != null)
                this.tabArea.addPanel(this.graphPanel);
            
            return run;
        } catch (Exception ex) {
            Message.printError("ControlCenterAdjustment", ex, "Error while refresh Mapping Resource");
        }
        return null;
    }
    
    /**
     * Get the Mapping Resource. Do not check for consolidation and check the 
     * 'GPS time' attribute.
     * @return 
     */
    public Project getMoMaRunWithoutChecks() {
        // Same as refreshMoMaRun but without the consolidation and GPS time checks. It does not
        // touch the tab and does not cache its result.
        try {            
            IPanoramaViewer panoramaViewer = this.getPanoramaViewer();
            if (panoramaViewer == null) return null;
                        
            Project run = panoramaViewer.getProject();
            if (run == null) return null;
            if (!run.isVersion3()) return null;
            
            // Only local projects
            ProjectType type = run.getType();
            if (!((Object) type instanceof LocalProject)) return null;
            
            return run;
        } catch (Exception ex) {
            Message.printError("ControlCenterAdjustment", ex, "Error while get Mapping Resource");
        }
        return null;
    }
    
    /**
     * Get the project-file from the declaration.
     * @return 
     */
    public String getMomaProjectFile() {
        Project momaRun = this.getMoMaRun();
        if (momaRun == null) return null;
        
        ProjectDeclaration declaration = momaRun.getDeclaration();
        if (declaration == null) return null;

        return declaration.getProjectFile();
    }
    
    /**
     * Get the project data type.
     * @return 
     */
    private MoMaDataType getMoMaDataType() {
        IPanoramaViewer panoramaViewer = this.getPanoramaViewer();
        if (panoramaViewer == null) return null;
        return panoramaViewer.getProjectDataType();
    }
    
    /**
     * Get the project manager.
     * @return 
     */
    public ProjectManager getProjectManager() {
        IPanoramaViewer panoramaViewer = this.getPanoramaViewer();
        if (panoramaViewer == null) return null;
        return panoramaViewer.getProjectManager();
    }
    
    /**
     * Returns True when the project has already been opened.
     * @param file The Mapping Resource file which we want check
     * @return 
     */
    public boolean isMomaProjectFileOpen(String file) {
        String momaFile = this.getMomaProjectFile();
        if (momaFile == null) return false;
        if (momaFile.equals(file)) return true;
        return false;
    }
    
    /**
     * Return the trajectory render parameters of the current Mapping Resource.
     * @return
     */
    public LayerTrajectory.RenderParameters getTrajectoryRenderParameters() {
        MoMaDataType projectDataType = this.getMoMaDataType();
        if (projectDataType == null) return null;
        return projectDataType.getTrajectoryRenderParameters();
    }
    
    /**
     * Return the point cloud render parameters of the current Mapping Resource.
     * @return 
     */
    public PointCloudLayer.RenderParameters getPointcloudRenderParameters() {
        MoMaDataType projectDataType = this.getMoMaDataType();
        if (projectDataType == null) return null;
        return projectDataType.getPointCloudRenderParameters();
    }
    
    /**
     * Return the time range of the Point Cloud Render Parameters.
     * @return 
     */
    public Double[] getPointCloudTimeRange() {
        // Get point cloud render parameters
        PointCloudLayer.RenderParameters renderParams = this.getPointcloudRenderParameters();
        // A size or reference of zero means the filter is off, and null is returned. Example:
        // reference 1000 and size 20 give [990, 1010].
        if (renderParams == null) return null;
        double sizeT = renderParams.getTimeFilterSize();
        if (sizeT == 0) return null;
        
        double referenceT = renderParams.getTimeFilterReference();
        if (referenceT == 0) return null;
        double halfSizeT = sizeT / 2;
        
        // In GPS time
        double minGPSTime = referenceT - halfSizeT;
        double maxGPSTime = referenceT + halfSizeT;
        
        return new Double[] {minGPSTime, maxGPSTime};
    }
    
    /**
     * Set time filter reference
     * @param gpsTime
     */
    public void setTimeFilterReference(double gpsTime) {
        this.applyTimeFilterReference(gpsTime);
    }
    
    /**
     * Reset time filter reference. 
     */
    public void clearTimeFilterReference() {
        // 0 is the reset value, so a reference of exactly 0 cannot be told apart from no
        // reference; getPointCloudTimeRange returns null for it.
        this.applyTimeFilterReference(0);
    }
    
    /**
     * Set the time filter reference.
     * @param gpsTime GPS-time reference. Set 0 for reset.
     */
    private void applyTimeFilterReference(double gpsTime) {
        IPanoramaViewer panoramaViewer = this.getPanoramaViewer();
        if (panoramaViewer == null) return;
        
        Message.print("ControlCenterAdjustment", "SET REFERENCE TIME : " + gpsTime);
        
        // Set time filter reference to point cloud
        PointCloudLayer.RenderParameters renderParams = this.getPointcloudRenderParameters();
        if (renderParams != null) {
            renderParams.setTimeFilterReference(gpsTime);
        }
        
        // Render the photo viewer(s)
        int n = panoramaViewer.getPhotoViewerCount();
        // Each photo viewer is rendered again so the new reference takes effect in all of them.
        for (int i = 0; i < n; i++) {
            IPhotoViewer photoViewer = panoramaViewer.getPhotoViewer(i);
            
            // Apply changes
            photoViewer.getSpatialViewer().getViewComponent().render(true);
        }
    }
    
    /**
     * Return the Trajectory Parameter control panel.
     * @return
     */
    public LayerTrajectoryControlPanel getTrajectoryParameterControlPanel() {
        MoMaDataType projectDataType = this.getMoMaDataType();
        if (projectDataType == null) return null;
        return projectDataType.getTrajectoryParameterControlPanel(this.trajectoryExtension.getDesktop().getViewportComponent().getComponent());
    }
    
    /**
     * Returns the legend panel from the Trajectory Parameter control panel.
     * @param showTrajectory Show trajectory immediately. Use <code>null</code> as
     * value to not change.
     * @return 
     */
    public LegendPanel getLegendPanel(Boolean showTrajectory) {
        LayerTrajectoryControlPanel trajectoryControlPanel = this.getTrajectoryParameterControlPanel();
        if (trajectoryControlPanel == null) return null;
        
        // Set trajectory visibility
        if (showTrajectory != null) {
            trajectoryControlPanel.setVisible(showTrajectory);
        }
        
        return trajectoryControlPanel.getLegendPanel();
    }
    
    /**
     * This method will *always* display the trajectory.
     * @throws Exception
     */
    public void setTrajectoryVisible() throws Exception {
        // Check the show trajectory checkbox
        this.adjustmentPanel.selectCheckBoxShowTrajectory(true);
        
        this.visibleTrajectory(null);
        
        // Open graph tab
        this.showGraphTab();
    }
    
    /**
     * Move the segment and trajectory overlays to the front.
     */
    public void moveSegmentMapcanvasOverlayToFront() {
        /** 
         * 2D
         */
        // Move segment trajectory overlay to front
        this.segmentMapcanvas2DOverlay.moveOverlayToFront();
        // Move trajectory overlay to front
        this.mapcanvas2DOverlay.moveOverlayToFront();
        
        /**
         * 3D
         */
        // Move segment trajectory overlay to front
        this.segmentMapcanvas3DOverlay.moveOverlayToFront();
        // Move trajectory overlay to front
        this.mapcanvas3DOverlay.moveOverlayToFront();
    }
    
    /**
     * Display or hide the trajectory and set up the legend panel.
     * @param visibleAndCreate Trajectory visibility; <code>null</code> to not change it
     * @throws Exception 
     */
    public void visibleTrajectory(Boolean visibleAndCreate) throws Exception {
        // Get the legend panel 
        LegendPanel legendPanel = this.getLegendPanel(visibleAndCreate);
        if (legendPanel == null) return;
        
        // Get the trajectory render parameters
        LayerTrajectory.RenderParameters trajectoryRenderParams = 
            this.getTrajectoryRenderParameters();
        if (trajectoryRenderParams == null) return;
        
        // Calculate necessary data for legend panel
        legendPanel.calculate(this.getTrajectories());
        
        JCheckBox checkBoxShowTrajectory = this.adjustmentPanel.getCheckBoxShowTrajectory();
        
        // Add 'Show trajectory' checkbox
        legendPanel.addShowTrajectoryCheckBox(checkBoxShowTrajectory);
        
        // Show or hide the selection box
        legendPanel.setShowTrajectory(checkBoxShowTrajectory);
    }
    
    /**
     * Return True if trajectories.
     * @return 
     */
    public boolean hasTrajectories() {
        return MoMaDataType.hasTrajectories(this.getPanoramaViewer());
    }
    
    /**
     * Get all trajectories of the current Mapping Resource.
     * @return 
     */
    public Trajectory[] getTrajectories() {
        MoMaDataType momaRun = this.getMoMaDataType();
        if (momaRun == null) return null;
        
        // While adjusted data is shown, the array from the last call made without adjusted data is
        // returned instead of a new fetch. It is null if no such call has happened yet.
        if (this.adjustmentPanel.showAdjustedData()) {
            return this.trajectories;
        } else {
            this.trajectories = momaRun.getTrajectories();
            return this.trajectories;
        }
    }
    
    /**
     * Return the height adjustment.
     * @param zGroundValue
     * @return 
     */
    public double getHeightAdjustment(double zGroundValue) {
        return MoMaDataType.getHeightAdjustment(this.getPanoramaViewer(), zGroundValue);
    }
    
    /**
     * Get trajectory overlay size pixels.
     * @return
     */
    public double getTrajectoryOverlaySizePixels() {
        Project momaRun = this.getMoMaRun();
        // Defaults to 10 pixels without a run.
        if (momaRun == null) return 10;
        return momaRun.getTrajectoryOverlaySizePixels();
    }
    
    /**
     * Get the point cloud file of the current Mapping Resource.
     * @return
     */
    public String getPointCloudFile() {
        try {
            Project momaRun = this.getMoMaRun();
            if (momaRun == null) return null;
            return momaRun.getPointCloudFile();
        } catch (Exception ex) {
            Message.printError("ControlCenterAdjustment", ex, "Error while get point cloud file");
        }
        return null;
    }
    
    /**
     * Get the trajectory file of the current Mapping Resource.
     * @return 
     */
    public File getTrajectoryFile() {
        try {
            Project momaRun = this.getMoMaRun();
            if (momaRun == null) return null;
            return momaRun.getSimplifiedTrajectoryFile();
        } catch (Exception ex) {
            Message.printError("ControlCenterAdjustment", ex, "Error while get trajectory file");
        }
        return null;
    }
    
    /**
     * Get the CRS of the current Trajectory.
     * @return
     * @throws Exception 
     */
    public String getTrajectoryCRS() throws Exception {
        Trajectory[] trajectories = this.getTrajectories();
        if (trajectories == null) return null;
        if (trajectories.length == 0) return null;
        // The first trajectory's CRS stands for all of them.
        Trajectory trajectory =  trajectories[0];
        return trajectory.getCRS();
    }
    
    /**
     * Get the CRS of the current Point Cloud.
     * @return
     * @throws Exception 
     */
    public String getPointcloudCRS() throws Exception {
        MoMaDataType momaRun = this.getMoMaDataType();
        if (momaRun == null) return null;
        I_DataSet dataSet = momaRun.getPointCloudDataSet();
        if (dataSet == null) return null;
        
        // Get DataSetDescription
        DataSetDescription description;
        description = dataSet.getDataSetDescription();
        if (description == null) return null;
        return description.getCRS();
    }
    
    /**
     * Returns the photo data set.
     * @param run
     * @return
     * @throws Exception 
     */
    public I_DataSet getPhotoDataSet(Project run) throws Exception {
        if (run == null) return null;
        // Panorama positions are preferred; Planar is used only without a Panorama data set.
        I_DataSet dataSet = run.getPhotoDataSet("Panorama");
        if (dataSet != null) return dataSet;
        
        dataSet = run.getPhotoDataSet("Planar");
        if (dataSet != null) return dataSet;
        
        return null;
    }
    
    /**
     * Return True if the first positions of trajectory and photo positions have
     * a timestamp.
     * @param run
     * @return 
     */
    public boolean checkTimestamp(Project run) {
        try {
            Message.print("ControlCenterAdjustment", "Check timestamp photo positions");
            // Photo viewer
            IPanoramaViewer viewer = this.getPanoramaViewer();
            
            // Get photo dataset
            I_DataSet photoDataSet = this.getPhotoDataSet(run);
            if (photoDataSet != null) {
                // Loop through model definitions
                ModelDefinition[] defs = photoDataSet.getModelDefinitions();
                // Only the first object of the first block of each model definition is tested, and
                // only the first point of each trajectory. An empty first block ends the test for
                // that definition. No photo data set or no trajectories counts as having
                // timestamps, and an exception counts as not having them.
                for (ModelDefinition def : defs) {
                    // Get models
                    ModelIterator iterator = photoDataSet.getModel(def.getId(), null, true, true, null);
                    while (true) {
                        Model model = iterator.nextBlock();
                        if (model == null) break;
                        if (model.getObjectCount() <= 0) break;

                        // Get spatial object
                        int i = 0;
                        SpatialInformationObject object = model.getObject(i);

                        // Get timestamp
                        String timestamp = viewer.getTimestamp(new ObjectWrapper(photoDataSet, def, object));
                        if (timestamp == null) {
                            // The iterator is closed before the early return.
                            iterator.close(); return false;
                        }

                        break;
                    }
                    iterator.close();
                }
            }

            Message.print("ControlCenterAdjustment", "Check timestamp trajectory");
            // Get all trajectories of the current run
            Trajectory[] trajectories = this.getTrajectories();
            if (trajectories != null) {
                // Trajectories
                for (int t = 0; t < trajectories.length; t++) {
                    Trajectory trajectory = trajectories[t];

                    // Get list of points
                    ArrayList<TPoint> pointList = trajectory.getPointList();
                    if (pointList.size() > 0) {
                        // Check the first element only
                        int i = 0;

                        // Get first point
                        TPoint point = pointList.get(i);
                        boolean hasTimestamp = point.hasTimestamp();
                        if (!hasTimestamp) return false;
                    }
                }
            }
            
            Message.print("ControlCenterAdjustment", "We have timestamps");
            return true;
        } catch (Exception ex) {
            Message.printError("ControlCenterAdjustment", ex, "Error while check timestamps");
        }
        return false;
    }
    
    /**
     * Clear adjustments of the TAB.
     */
    public void clearAdjustments() {
        this.savedAdjustments = null;
    }
    
    /**
     * Returns all saved adjustments.
     * @return 
     */
    public TAdjustment[] getSavedAdjustments() {
        return this.savedAdjustments;
    }
    
    /**
     * Return the number of measured GCPs and GCPs of the current time range. 
     * @param dataType
     * @return 
     */
    public Integer[] getSegmentInformation(TrajectoryDataType dataType) {
        if (dataType == null) return null;
        try {
            // Get graph viewport
            GraphViewport viewport = this.graphTab.getGraphViewport();

            // Get the number of GCP's
            int n = viewport.sizeGCPs();
            // No GCPs in the viewport gives null, not [0, 0].
            if (n == 0) return null;
            
            // Get the ommta-file
            File ommtaFile = dataType.getFileOMMTA();
            if (ommtaFile == null) return null;
            
            // Get time range of the opened segment
            double[] timeRange = this.getSegmentTimeRange(ommtaFile);
            if (timeRange == null) return null;
            
            double startTime = timeRange[0];
            double endTime = timeRange[1];

            // Counters
            int count = 0;
            int countMeasured = 0;

            // Loop through GCP's
            for (int i = 0; i < n; i++) {
                // Get GCP
                GCP gcp = viewport.getGCP(i);

                // Get GPS time
                double t = gcp.getTimeGCP();

                // The range is half-open, [start, end): a GCP exactly at the end time is not
                // counted. The result is [measured, total]; for example, five GCPs in range with
                // three measured give [3, 5].
                if (t >= startTime && t < endTime) {
                    count++;
                    
                    // Count the measured control points
                    ControlPoint controlPoint = gcp.getControlPoint();
                    CRSCoordinate measured = controlPoint.getMeasuredPosition();
                    if (measured != null) countMeasured++;
                }
            }
            
            Message.print("ControlCenterAdjustment", "Return segment information");

            Integer[] result = new Integer[2];
            result[0] = countMeasured;
            result[1] = count;

            return result;
        } catch (Exception ex) {
            Message.printError("ControlCenterAdjustment", ex, "Error while get segment information");
        }
        return null;
    }
    
    /**
     * Get the path component.
     * @return 
     */
    public PathComponent getPathComponent() {
        return this.adjustmentPanel.getPathComponent();
    }
    
    /**
     * Get all current path lines.
     * @return 
     */
    public ArrayList<DataSetPathLine> getDataSetPathLines() {
        // Get all dataset-path lines
        return this.getPathComponent().getListDataSetPathLines();
    }
    
    /**
     * Return start and end time of the selected trajectory part.
     * @return array with two items (start-time, end-time) OR null
     */
    public double[] getSelectedTimeRange() {
        // Get all dataset-path lines
        ArrayList<DataSetPathLine> trajectoryParts = this.getDataSetPathLines();
        if (trajectoryParts == null || trajectoryParts.size() == 0) return null;
        
        // Get first and last line
        DataSetPathLine firstLine = trajectoryParts.get(0);
        // Assumes the path lines are in time order: the start comes from the first line's first
        // time and the end from the last line's second time.
        DataSetPathLine lastLine = trajectoryParts.get(trajectoryParts.size() - 1);
        
        // Get time stamps
        double startTime = TrajectoryExtension.getGPSTime(firstLine.getGPSTime1());
        double endTime = TrajectoryExtension.getGPSTime(lastLine.getGPSTime2());
        
        return new double[] {startTime, endTime};
    }
    
    /**
     * Return start and end time of the dataset-path lines of the adjustment panel.
     * @return array with two items (start-time, end-time) OR null
     */
    public double[] getTimeRange(){
        // Same rule as getSelectedTimeRange, applied to the adjustment panel's list fetched with
        // true.
        ArrayList<DataSetPathLine> trajectoryParts=adjustmentPanel.getDataSetPathLines(true);
        if (trajectoryParts == null || trajectoryParts.size() == 0) return null;
        DataSetPathLine firstLine = trajectoryParts.get(0);
        DataSetPathLine lastLine = trajectoryParts.get(trajectoryParts.size() - 1);
        double startTime = TrajectoryExtension.getGPSTime(firstLine.getGPSTime1());
        double endTime = TrajectoryExtension.getGPSTime(lastLine.getGPSTime2());
        return new double[]{startTime,endTime};
    }
    
    /**
     * Get integer for cap modes: start/end mode (1: extend nearest, otherwise 0).
     * @param ommtaFile
     * @return 
     */
    public static Integer[] getCapModes(File ommtaFile) {
        // Any failure while reading the settings leaves [0, 0]. Example: "CAP_EXTEND_NEAREST" for
        // start and any other value for end give [1, 0].
        Integer[] result = new Integer[] {0, 0};
        try {
            // Get cap modes
            String[] capModes = SettingsManager.getCapModes(ommtaFile);

            result = new Integer[]{0, 0};

            if (capModes[0].equals("CAP_EXTEND_NEAREST")) result[0] = 1;
            if (capModes[1].equals("CAP_EXTEND_NEAREST")) result[1] = 1;
        } catch (Exception ex) {
            Message.printError("ControlCenterAdjustment", ex, "Error while get cap modes.");
        }
        return result;
    }
    
    /**
     * Get integer array for start/end cap modes (1: extend nearest, otherwise 0).
     * @param dataType
     * @return [0] = start cap mode<br>[1] = end cap mode
     */
    public static Integer[] getCapModes(TrajectoryDataType dataType) {
        Integer[] capModes = new Integer[] {0, 0};
        
        if (dataType == null) return capModes;
        if (dataType.getFileOMMTA() == null) return capModes;
        return getCapModes(dataType.getFileOMMTA());
    }
    
    /**
     * Get interpolation method.
     * @param interpolationMethod
     * @return Either "line" or "curve"
     */
    public static String getInterpolationMethod(String interpolationMethod) {
        // Only the exact value "CURVED" maps to "curve"; anything else, other casing included,
        // gives "line". The File overload falls back to "curve" when reading fails, so an
        // unreadable setting and an unknown one give different results.
        if (interpolationMethod.equals("CURVED")) 
            return "curve"; 
        else 
            return "line";
    }
    
    /**
     * Get the interpolation method. This can either be 'curve' or 'line'.
     * @param ommtaFile 
     * @return
     */
    public static String getInterpolationMethod(File ommtaFile) {
        String interpolationMethod = "curve";
        try {
            interpolationMethod = getInterpolationMethod(SettingsManager.getInterpolationMethod(ommtaFile));
        } catch (Exception ex) {
            Message.printError("ControlCenterAdjustment", ex, "Error while get interpolation method.");
        }
        return interpolationMethod;
    }
    
    /**
     * Get the interpolation method. This can either be 'curve' or 'line'.
     * @param dataType
     * @return
     */
    public static String getInterpolationMethod(TrajectoryDataType dataType) {
        if (dataType == null) return "curve";
        if (dataType.getFileOMMTA() == null) return "curve";
        return getInterpolationMethod(dataType.getFileOMMTA());
    }
    
    /**
     * Get adjustment mode (Adjust or Remove).
     * @param dataType
     * @return "Adjust", "Remove" or "nothing"
     */
    public static String getAdjustmentMode(TrajectoryDataType dataType) {
        if (dataType == null) return "nothing";
        if (dataType.isRemovedSegment()) return "Remove";
        return "Adjust";
    }
    
    /**
     * Get adjustment mode (Adjust or Remove)
     * @param note 
     * @return  "Adjust", "Remove" or "nothing"
     */
    public static String getAdjustmentMode(String note) {
        if (note == null) return "nothing";
        // Only the exact note "Removed" gives Remove; any other non-null note means Adjust.
        if (note.equals("Removed")) return "Remove";
        return "Adjust";
    }
    
    /**
     * Return the adjustments of the selected trajectory part. The result is
     * saved until the adjustments are cleared.
     * @param adjustmentMode Adjustment mode. For instance 'Adjust' or 'Remove'.
     * @param caps Start and end cap modes
     * @param interpolationMethod Use 'line' or 'curve'
     * @return 
     */
    public TAdjustment[] getAdjustments(String adjustmentMode, Integer[] caps, String interpolationMethod) {
        // The cached result is returned as it is, whatever mode, caps or method is passed now.
        // Call clearAdjustments first to recompute with new arguments. The early null returns
        // below leave the cache empty, so the next call tries again.
        if (this.savedAdjustments != null) return this.savedAdjustments;
        
        // Clear adjusted control points
        this.adjustedControlPoints.clear();
        
        // This list contains all adjustments
        ArrayList<TAdjustment> adjustments = new ArrayList<TAdjustment>();
        
        // adjustedControlPoints was emptied just above. It is refilled only with control points
        // that end up in this adjustment, so it always matches the latest fresh computation.
        try {
            Message.print("ControlCenterAdjustment", "- ADJUSTMENT MODE : " + adjustmentMode);
            
            // Get time range
            double[] timeRange = this.getSelectedTimeRange();
            if (timeRange == null) {
                Message.print("ControlCenterAdjustment", "TIME RANGE is 'null'");
                return null;
            }
            
            double startTime = timeRange[0];
            double endTime = timeRange[1];
            
            Message.print("ControlCenterAdjustment", "- Start GPS-time trajectory part : " + startTime);
            Message.print("ControlCenterAdjustment", "- End GPS-time trajectory part : " + endTime);
            
            // Get the gcp model
            Model gcpModel = GroundControlPoints.getModel(this.getRunGcpDataSet());
        
            // Create adjustment
            TAdjustment adjustment = new TAdjustment(adjustmentMode, startTime, endTime);
            
            // A Remove adjustment carries no control points; only its time range and the
            // interpolation method go into calculate. A mode that is neither Adjust nor Remove
            // (case-insensitive) adds nothing, and an empty array is cached.
            if (adjustmentMode.equalsIgnoreCase("Remove")) {
                // Calculate coefficients
                adjustment.calculate(interpolationMethod);

                Message.print("ControlCenterAdjustment", "* ADD ADJUSTMENT (MODE REMOVE) *");
                
                // Add adjustment
                adjustments.add(adjustment);
            } else if (adjustmentMode.equalsIgnoreCase("Adjust")) {
                // Set cap modes
                adjustment.setStartCap(caps[0]);
                // caps must hold at least two entries: [0] is the start cap and [1] is the end
                // cap, as built by getCapModes.
                adjustment.setEndCap(caps[1]);

                // Get graph viewport
                GraphViewport viewport = this.graphTab.getGraphViewport();

                // Get the number of control points
                int n = viewport.sizeGCPs();
                Message.print("ControlCenterAdjustment", "- Number of GCP's : " + n);
                // Without GCPs in the graph viewport nothing is cached, unlike the empty result
                // cached for an unknown mode.
                if (n == 0) return null;

                // Definition of the CRS of the TAdjustment point and controlPoint is important !!!
                String crsTrajectory = this.getTrajectoryCRS();
                // Every control point coordinate is transformed into this CRS below, so the points
                // passed to TAdjustment share the trajectory's coordinates.
                if (crsTrajectory == null) return null;

                Message.print("ControlCenterAdjustment", "CRS trajectory : " + crsTrajectory);

                // Loop through control points
                for (int i = 0; i < n; i++) {
                    // Get GCP
                    GCP gcp = viewport.getGCP(i);

                    // Get ControlPoint
                    ControlPoint controlPoint = gcp.getControlPoint();
                    
                    // Get the 3D measured coordinate from the GCP
                    CRSCoordinate measured = controlPoint.getMeasuredPosition();

                    // A GCP without a measured position has no offset to contribute and is
                    // skipped.
                    if (measured == null) continue;

                    // Get the 3D position coordinate from the GCP
                    CRSCoordinate position = controlPoint.getPosition();

                    // Get the GPS time of the controlpoint
                    Double t = GroundControlPoints.getTimestampGCP(gcpModel, controlPoint.getId());
                    // The timestamp is looked up by id in the run GCP model, not taken from the
                    // graph. A GCP missing from that model is skipped even when the graph shows
                    // it.
                    if (t == null) continue;
                    double gpsTime = t;

                    // Test time
                    boolean has_t = adjustment.hasT(gpsTime);
                    Message.print("ControlCenterAdjustment", "Add to adjustment : " + has_t);

                    // Only points inside the adjustment's time range are added. The same control
                    // point is recorded in adjustedControlPoints, so the two lists stay in step.
                    if (has_t) {
                        // Transform measured ccordinate
                        CRSCoordinate measured_trajectory = measured.transformTo(crsTrajectory);

                        // Transform position coordinate
                        CRSCoordinate position_trajectory = position.transformTo(crsTrajectory);

                        // Get 3D OPoint
                        OPoint3D measuredPoint = OPoint3D.fromCoordinate(
                            measured_trajectory.getCoordinate(), false);
                        
                        // Get 3D OPoint
                        OPoint3D positionPoint = OPoint3D.fromCoordinate(
                            position_trajectory.getCoordinate(), false);

                        // Create TControlPoint
                        TControlPoint point = new TControlPoint(crsTrajectory, measuredPoint, positionPoint);

                        Message.print("ControlCenterAdjustment", "  ADD POINT with timestamp " + gpsTime + " *");

                        // Add control point
                        adjustment.addPoint(gpsTime, point);
                        
                        this.adjustedControlPoints.add(controlPoint);
                    }
                }
                
                // Calculate coefficients
                adjustment.calculate(interpolationMethod);
                
                Message.print("ControlCenterAdjustment", "* ADD ADJUSTMENT (MODE ADJUST) *");

                // Add adjustment
                adjustments.add(adjustment);
            }
        } catch (Exception ex) {
            // On an exception, the adjustments collected so far (possibly none) are still cached
            // below.
            Message.printError("ControlCenterAdjustment", ex, "Error while get adjustments.");
        }
        
        // Convert to Array
        this.savedAdjustments = adjustments.toArray(new TAdjustment[0]);
        
        // Set segment information
        this.adjustmentPanel.setSegmentInformationOfGCPs();
        
        // Enable checkBoxPreview
        this.adjustmentPanel.enabledCheckBoxPreview();
        
        return this.savedAdjustments;
    }
    
    /**
     * Get the adjustments for the parts outside a removed segment. The 
     * adjustments are *not* saved by the method 
     * <code>getAdjustments(String, Integer[], String)</code>!
     * @param adjustment The adjustment of the removed segment
     * @return 
     */
    public TAdjustments getRemovedAdjustments(TAdjustment adjustment) {
        // Builds neutral adjustments for the parts of the whole time range before and after a
        // removed segment. The result is not cached.
        ArrayList<TAdjustment> result = new ArrayList<TAdjustment>();
        
        try {
            // Get time range of the whole point cloud
            double[] timeRange = this.getOriginalTimeRange();
            if (timeRange == null) return null;
            
            // Start and end time of the removed segment
            double startGPST = adjustment.getStartTime();
            double endGPST = adjustment.getEndTime();
            
            // Get start/end GPS-times
            double startGPST2 = timeRange[0];
            double endGPST2 = timeRange[1];
            
            // True if start/end different
            boolean t1 = startGPST != startGPST2;
            boolean t2 = endGPST != endGPST2;
            
            // Example: with the whole range [1000, 2000] and the removed segment [1200, 1500], the
            // parts are [999, 1200] and [1500, 2001]; the outer bounds are widened by one time
            // unit. The tests above are exact double comparisons, so a removed segment starting at
            // exactly 1000 produces no leading part.
            if (t1) {
                // Create new TAdjustment (ADD TO RESULT) 
                TAdjustment adj_1 = new TAdjustment(startGPST2- 1, startGPST);
                // Calculate arrays
                adj_1.calculate();
                // Add adjustment
                result.add(adj_1);
            }
            if (t2) {
                // Create new TAdjustment
                TAdjustment adj_2 = new TAdjustment(endGPST, endGPST2 + 1);
                // Calculate arrays
                adj_2.calculate();
                // Add adjustment
                result.add(adj_2);
            }
        } catch (Exception ex) {
            Message.printError("ControlCenterAdjustment", ex, "Error while get removed adjustments");
        }
        
        // Returns null, not an empty TAdjustments, when neither part exists or the whole time
        // range could not be read.
        if (result.size() == 0) return null;
        
        return new TAdjustments(result.toArray(new TAdjustment[0]));
    }
    
    /**
     * Return TAdjustments for an adjusted segment.
     * @param currentAdjustment Used to get start and end time
     * @param done True when the creation of the PCC's is processed
     * @param caps The caps are used on the first and last point
     * @return 
     */
    public TAdjustments getAdjustedAdjustments(TAdjustment currentAdjustment, boolean done, Integer[] caps) {
        // This list contains all adjustments
        ArrayList<TAdjustment> result = new ArrayList<TAdjustment>();

        try {
            // When done, the result is only a neutral adjustment over this segment's own time
            // range; currentAdjustment itself is not included.
            if (done) {                                
                // Start and end time of this segment
                double startGPST = currentAdjustment.getStartTime();
                double endGPST = currentAdjustment.getEndTime();

                // Create adjustment
                TAdjustment adj = new TAdjustment(startGPST, endGPST);
                
                // Calculate adjustment
                adj.calculate();
                
                // Add the adjustment
                result.add(adj);
            } else {
                // Get time range of the whole point cloud
                double[] timeRange = this.getOriginalTimeRange();
                if (timeRange == null) return null;
                
                // Start and end time of the segment
                double startGPST = currentAdjustment.getStartTime();
                double endGPST = currentAdjustment.getEndTime();

                // Get start/end GPS-times
                double startGPST2 = timeRange[0];
                double endGPST2 = timeRange[1];

                // True if start/end different
                boolean t1 = startGPST != startGPST2;
                boolean t2 = endGPST != endGPST2;

                // When not done, Remove adjustments cover the parts outside the segment. Example
                // with whole range [1000, 2000] and segment [1200, 1500]: Remove [999, 1200],
                // Remove [1500, 2001], then currentAdjustment. The caps are set on
                // currentAdjustment, which changes the caller's object; caps needs two entries.
                if (t1) {
                    // Create adjustment for time range : [  |-------]          
                    TAdjustment adj = new TAdjustment("Remove", startGPST2 - 1, startGPST);
                    
                    // Set cap modes
                    currentAdjustment.setStartCap(caps[0]);
                    currentAdjustment.setEndCap(caps[1]);
                    
                    // Calculate adjustment
                    adj.calculate();
                    
                    // Add the adjustment
                    result.add(adj);
                }
                if (t2) {
                    // Create adjustment for time range : [-------|  ]          
                    TAdjustment adj = new TAdjustment("Remove", endGPST, endGPST2 + 1);

                    // Set cap modes
                    currentAdjustment.setStartCap(caps[0]);
                    currentAdjustment.setEndCap(caps[1]);
                    
                    // Calculate adjustment
                    adj.calculate();
                    
                    // Add the adjustment
                    result.add(adj);
                }
                
                // Add current adjustment (is added as last element)
                result.add(currentAdjustment);
            }
        } catch (Exception ex) {
            Message.printError("ControlCenterAdjustment", ex, "Error while get adjusted adjustments");
        }
        
        // Returns null when the list stayed empty, for instance when the whole time range is
        // missing or an exception came before any add.
        if (result.size() == 0) return null;
        
        return new TAdjustments(result.toArray(new TAdjustment[0]));
    }
    
    /**
     * Return the existing ommta-files of all segment directories of the run.
     * @param run The Mapping Resource which is open
     * @return 
     */
    public static ArrayList<File> getOmmtaFilesOfTheCurrentRun(File run) {
        // Only direct subfolders whose names pass checkNameSegment and that hold an existing ommta
        // file count. The order follows File.listFiles, which is unspecified. Never null; the list
        // is empty when the directory is missing or on error.
        ArrayList<File> ommtaFiles = new ArrayList<File>();
        try {
            // Get the trajectory adjustment directory
            File trDir = TrajectoryDataType.getTrajectoryAdjustmentDirectory(run);
            if (trDir == null) return ommtaFiles;
            
            // Get all files of this directory
            File[] files = trDir.listFiles();
            
            // Loop through files
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                boolean dir = file.isDirectory();
                
                if (dir) {
                    // This is taking the foldername
                    String name = file.getName();
                
                    // Check name
                    boolean isSegment = TrajectoryDataType.checkNameSegment(name);
                    
                    if (isSegment) {
                        // Get the ommta-file
                        File ommtaFile = TrajectoryDataType.getOMMTAFile(file);
                        
                        // Check existence ommta-file
                        boolean exists = ommtaFile.exists();
                        
                        if (exists) ommtaFiles.add(ommtaFile);
                    }
                }
            }
        } catch (Exception ex) {
            Message.printError("ControlCenterAdjustment", ex, "Error while get ommta-files of the current Mapping Resource");
        }
        return ommtaFiles;
    }
    
    /**
     * Get the GPS timestamp of a control point and the trajectory line whose 
     * time range contains it. This method is used when we have a control 
     * point with timestamp.
     * @param gcpModel The model of the GCP's
     * @param trajectoryLines Use these trajectory lines to find the line.
     * @param controlPoint This control point has both measured an position coordinate
     * @return 
     */
    public static TimestampControl[] getTimeControlPoint(Model gcpModel, ArrayList<TrajectoryLine> trajectoryLines, ControlPoint controlPoint) {
        // Get the timestamp of the control point
        Double t = GroundControlPoints.getTimestampGCP(gcpModel, controlPoint.getId());        
        // Returns an empty array, not null, when the GCP has no timestamp or no line covers it.
        if (t == null) return new TimestampControl[0];
        // Get GPS time
        double gpsTime = t;
        
        // Loop through trajectory lines
        for (int j = 0; j < trajectoryLines.size(); j++) {
            // Get the trajectory line
            TrajectoryLine trajectoryLine = trajectoryLines.get(j);
            // Get GPS times
            double startTime = trajectoryLine.getGPSTime1();
            double endTime = trajectoryLine.getGPSTime2();
            // Test if GPS time of the control point is in the time range of this line
            boolean t2 = gpsTime >= startTime && gpsTime < endTime;
            // The range is half-open, [GPSTime1, GPSTime2). A timestamp equal to the last line's
            // end matches no line, and a zero-length line never matches, so the division below
            // never divides by zero. Example: a line from 100 to 110 and t = 104 give 0.4, the
            // point 40% along the view line.
            if (t2) {
                // Calculate the percentage (0 - 1.0) of the time on the line
                double percentage = (gpsTime - startTime) / (endTime - startTime);
                
                // Get OPoint3D
                OLine3D vline = trajectoryLine.getViewLine();
                OPoint3D vPoint = vline.getPoint(percentage);
                
                // Create object
                TimestampControl timeControl = new TimestampControl(controlPoint, gpsTime, trajectoryLine, vPoint);
                
                // Return result
                return new TimestampControl[] {timeControl};
            }
        }
                
        return new TimestampControl[0];
    }
    
    /**
     * Get the GPS timestamps of a control point from the nearby trajectory 
     * lines. The trajectory lines within the search distance are grouped and
     * for each group the best line is used to calculate the timestamp value.
     * @param trajectoryLines
     * @param controlPoint This control point should at least have the projected position
     * @param searchDistance 
     * @param tolerance
     * @return One TimestampControl for each group of trajectory lines.
     */
    public static TimestampControl[] getTimeControlPoint(ArrayList<TrajectoryLine> trajectoryLines, ControlPoint controlPoint, double searchDistance, double tolerance) {
        ArrayList<TimestampControl> timeControlPoints = new ArrayList<TimestampControl>();
        // A null line list returns an empty array before the control point is touched. Past this
        // line, calculateProjectedPosition changes the caller's control point.
        if (trajectoryLines == null) return timeControlPoints.toArray(new TimestampControl[0]);
        
        // Calculate projected position
        controlPoint.calculateProjectedPosition();

        // Create progressing control point
        ControlPointWithTrajectoryLines progressingControlPoint = new ControlPointWithTrajectoryLines(controlPoint);
        
        // Get projected point
        Coordinate coordinate = progressingControlPoint.getProjectedPoint();
        // Distances and the projection are computed in the projected CRS, and each line centre is
        // transformed into it first.
        String projectedCRS = progressingControlPoint.getProjectedCRS();
        
        // Loop through trajectory lines
        for (int i = 0; i < trajectoryLines.size(); i++) {
            // Get trajectory line
            TrajectoryLine trajectoryLine = trajectoryLines.get(i);

            // Get the center location of this line
            Coord3dDouble centerLine = trajectoryLine.getCenterLine();
            
            // Transform centerLine coordinate
            centerLine = transformCoordinate(centerLine, trajectoryLine.getCRS(), projectedCRS);
        
            // Get distance from coordinate tot center line
            double distance = CoordinateUtils.distance3D(coordinate, centerLine);

            // Lines whose centre is farther than searchDistance (a 3D distance in projected CRS
            // units) are ignored. The rest are grouped by ControlPointWithTrajectoryLines using
            // tolerance, and each group gives one timestamp.
            if (distance > searchDistance) continue;
            
            // Add trajectory line
            progressingControlPoint.addTrajectoryLine(trajectoryLine, tolerance);
        }
        
        Set<String> keys = progressingControlPoint.keys();
        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
                        
            TrajectoryLine bestTrajectoryLine = progressingControlPoint.getBestTrajectoryLine(key, coordinate, projectedCRS);
            // A group without a best line adds nothing, so fewer entries than groups can be
            // returned.
            if (bestTrajectoryLine == null) continue;
            
            // Get horizontal projected line
            OLine3D oline = bestTrajectoryLine.getProjectedLine(projectedCRS);
            
            // Get projection point on the line
            Coordinate originalCoordinate = coordinate;
            OPoint3D originalPoint = new OPoint3D(
                originalCoordinate.getX(), 
                originalCoordinate.getY(),
                originalCoordinate.getZ(),
                false);
            // The stored point is this unclamped projection, so it can lie beyond the ends of the
            // line even though the percentage is clamped below.
            OPoint3D projectedPoint = oline.getProjectionPoint(originalPoint);
            
            // Get the percentage using the horizontal line (0 - 1)
            double percentage = oline.getProjection(projectedPoint);
            
            // Correct percentage if it is outside range (0 - 1)
            if (percentage < 0) {
                // Clamping keeps the timestamp inside the best line's time span. For a line from
                // 100 to 110, a projection of 1.3 gives 110 and 0.25 gives 102.5.
                percentage = 0;
            } else if (percentage > 1) {
                percentage = 1;
            }
            
            // Get start and end time
            double timeStart = bestTrajectoryLine.getGPSTime1();
            double timeEnd = bestTrajectoryLine.getGPSTime2();
            
            // Calculate timestamp of the projected point
            double timestamp = timeStart + (timeEnd - timeStart) * percentage;
            
            // Add TimestampControl
            TimestampControl timeControlPoint = new TimestampControl(
                    controlPoint, timestamp, bestTrajectoryLine, projectedPoint);
            timeControlPoints.add(timeControlPoint);
        }
        
        return timeControlPoints.toArray(new TimestampControl[0]);
    }
    
    /**
     * Get time range from 'Adjusted point cloud segment' or 'Unprocessed segment'.
     * @param ommtaFile
     * @return first element is start-time and second element is end-time
     * @throws Exception 
     */
    private double[] getSegmentTimeRange(File ommtaFile) throws Exception {
        // Get 'Adjusted point cloud segment'
        PointCloudSegment adjustedSegment = this.pointCloudManager.getAdjustedPointCloudSegment(ommtaFile);
        // An adjusted point cloud segment wins over an unprocessed one. The getUnprocessedSegments
        // call below also fills the field the loop reads. Paths are compared as exact strings.
        if (adjustedSegment != null) return adjustedSegment.getTimeRange();
        
        // Get 'Unprocessed segment'
        if (this.getUnprocessedSegments() != null) {
            // Loop through all unprocessed segments
            for (int i = 0; i < this.unprocessedSegments.size(); i++) {
                // Get unprocessed segment
                UnprocessedSegment unprocessedSegment = this.unprocessedSegments.get(i);

                // Get ommta-file
                File file = unprocessedSegment.getOmmtaFile();

                // Compare path
                if (file.getPath().equals(ommtaFile.getPath())) return unprocessedSegment.getTimeRange();
            }
        }
        
        return null;
    }
    
    /**
     * Return start and end timestamp of all photo (panoramic and planar) positions.
     * @param momaRun The run with an opened Panorama-project
     * @return The first element of the array is start time, the second 
     * element is end time.
     */
    private static double[] getPhotoTimeRange(Project momaRun) {
        Message.print("ControlCenterAdjustment", "Get timestamps of the photo positions");
        
        // Start and end time
        Double startTime = null;
        Double endTime = null;
        
        // Takes the minimum and maximum raw timestamps over the Panorama and Planar positions;
        // empty blocks are skipped here. Timestamps are parsed with 0.0 as the fallback value.
        // Returns null when no object had a timestamp.
        try {
            if (momaRun != null) {   
                I_DataSet dataSet;
 
                // Get panorama photo positions
                dataSet = momaRun.getDataSet("Panorama");
                if (dataSet != null) {
                    ModelDefinition[] defs = dataSet.getModelDefinitions();
                    for (ModelDefinition def : defs) {
                        ModelIterator iterator = dataSet.getModel(def.getId(), null, true, true, null);
                        while (true) {
                            Model model = iterator.nextBlock();
                            if (model == null) break;
                            if (model.getObjectCount() <= 0) continue;

                            for (int i = 0; i < model.getObjectCount(); i++) {
                                SpatialInformationObject object = model.getObject(i);
                                
                                ObjectWrapper object2 = new ObjectWrapper(dataSet, def, object);
                                String timestamp = momaRun.getRawTimestamp(object2);
                                if (timestamp != null) {
                                    double d = Numbers.getDouble(timestamp, 0.0);

                                    if (startTime == null) {
                                        startTime = d;
                                    } else {
                                        if (startTime > d) startTime = d;
                                    }

                                    if (endTime == null) {
                                        endTime = d;
                                    } else {
                                        if (endTime < d) endTime = d;
                                    }
                                }
                            }
                        }
                        iterator.close();
                    }
                }
                
                // Get planar photo positions
                dataSet = momaRun.getDataSet("Planar");
                if (dataSet != null) {
                    ModelDefinition[] defs = dataSet.getModelDefinitions();
                    for (ModelDefinition def : defs) {
                        ModelIterator iterator = dataSet.getModel(def.getId(), null, true, true, null);
                        while (true) {
                            Model model = iterator.nextBlock();
                            if (model == null) break;
                            if (model.getObjectCount() <= 0) continue;
                            
                            for (int i = 0; i < model.getObjectCount(); i++) {
                                SpatialInformationObject object = model.getObject(i);
                                
                                ObjectWrapper object2 = new ObjectWrapper(dataSet, def, object);
                                String timestamp = momaRun.getRawTimestamp(object2);
                                if (timestamp != null) {
                                    double d = Numbers.getDouble(timestamp, 0.0);

                                    if (startTime == null) {
                                        startTime = d;
                                    } else {
                                        if (startTime > d) startTime = d;
                                    }

                                    if (endTime == null) {
                                        endTime = d;
                                    } else {
                                        if (endTime < d) endTime = d;
                                    }
                                }
                            }
                        }
                        iterator.close();
                    }
                }
            }
        } catch (Exception ex) {
            Message.printError("ControlCenterAdjustment", ex, "Error while get start time and end time from photo dataset");
        }
        
        Message.print("ControlCenterAdjustment", "Start time photo positions = " + startTime);
        Message.print("ControlCenterAdjustment", "End time photo positions = " + endTime);
        
        if (startTime != null && endTime != null) return new double[] {startTime, endTime};
        
        return null;
    }
    
    /**
     * Return start and end time of whole point cloud.
     * @return 
     * @throws Exception 
     */
    private double[] getOriginalTimeRange() throws Exception {
        // Get original PCC segment
        PointCloudSegment originalPointCloudSegment = this.pointCloudManager.getOriginalPointCloudSegment();
        // Prefers the cached original segment, then one created from the point cloud file, then
        // the photo position times. The result can still be null.
        if (originalPointCloudSegment != null) return originalPointCloudSegment.getTimeRange();
        
        // Create original PCC segment
        originalPointCloudSegment = this.pointCloudManager.createOriginalPointCloudSegment(this.getPointCloudFile());
        if (originalPointCloudSegment == null) {
            // We return time range from photo positions
            return getPhotoTimeRange(this.getMoMaRun());
        }
        return originalPointCloudSegment.getTimeRange();
    }
    
    /**
     * Return all adjustments of the current Mapping Resource.
     * @return 
     */
    public TAdjustments getAllAdjustments() {
        // A null result is not kept, so the next call computes again.
        if (this.allAdjustments != null) return this.allAdjustments;

        Project momaRun = this.getMoMaRun();
        if (momaRun == null) return null;

        this.allAdjustments = this.getAllAdjustments(momaRun.getProjectFile());
        return this.allAdjustments;
    }
    
    /**
     * Get the TControlPoint.
     * @param crsTrajectory
     * @param measured
     * @param position
     * @return 
     */
    public static TControlPoint getTControlPoint(String crsTrajectory, CRSCoordinate measured, CRSCoordinate position) {
        // Transform measured ccordinate
        CRSCoordinate measured_trajectory = measured.transformTo(crsTrajectory);
        
        // Transform position coordinate
        CRSCoordinate position_trajectory = position.transformTo(crsTrajectory);
        
        // Get 3D OPoint
        OPoint3D measuredPoint = OPoint3D.fromCoordinate(
            measured_trajectory.getCoordinate(), false);

        // Get 3D OPoint
        OPoint3D positionPoint = OPoint3D.fromCoordinate(
            position_trajectory.getCoordinate(), false);

        // Create TControlPoint
        TControlPoint point = new TControlPoint(crsTrajectory, measuredPoint, positionPoint);
        
        return point;
    }
    
    /**
     * Return TAdjustments of the adjusted segments of the Mapping Resource.
     * All calculations are done.
     * @param momaRun The project file of the Mapping Resource
     * @return 
     */
    public TAdjustments getAllAdjustments(File momaRun) {
        // This list contains all adjustments
        ArrayList<TAdjustment> adjustments = new ArrayList<TAdjustment>();
        
        // Builds an adjustment for every segment whose settings mark it "Adjusted". Each one uses
        // that segment's own caps and interpolation method. GCP timestamps come from the stored
        // GCP model, not from spatial matching.
        try {
            // Get trajectory lines
            ArrayList<TrajectoryLine> trajectoryLines = this.trajectoryManager.getTrajectoryLines();
            if (trajectoryLines == null) return null;
            if (trajectoryLines.size() == 0) return null;
            
            // Get CRS
            String crs = this.getTrajectoryCRS();
            if (crs == null) return null;
            
            // Get ommta-files
            ArrayList<File> ommtaFiles = getOmmtaFilesOfTheCurrentRun(momaRun);
            if (ommtaFiles.size() == 0) return null;
            
            /* Orbit client */
            I_OrbitClient orbitClient = OrbitClientFactory.create();
            // A separate client is opened only to read the run GCP file. It is closed again before
            // the segment loop, after the control points and the model have been read.
            orbitClient.open();
            
            // GCP model
            ArrayList<ControlPoint> controlPoints = null;
            Model gcp_model = null;
            
            /* Get trajectory adjustment directory */
            File taDir = TrajectoryDataType.getTrajectoryAdjustmentDirectory(momaRun);
            if (taDir != null) {                
                File gcpDir = TrajectoryDataType.getGcpDirectory(taDir);
                if (gcpDir.exists()) {
                    File file = TrajectoryDataType.getRunGroundControlPointFile(gcpDir);
                    if (file.exists()) {
                        I_DataSet gcp_dataSet = orbitClient.openDataSet(file.getPath());
                        if (gcp_dataSet != null) {                            
                            controlPoints = GroundControlPoints.getControlPoints(gcp_dataSet);
                            gcp_model = GroundControlPoints.getModel(gcp_dataSet);
                            orbitClient.closeDataSet(file.getPath());
                        }
                    }
                }
            }
            orbitClient.close();
            
            // Loop through ommta-files
            for (int i = 0; i < ommtaFiles.size(); i++) {
                File ommtaFile = ommtaFiles.get(i);
                
                // We need sub-type = 'Adjusted'
                String subType = SettingsManager.getSubType(ommtaFile);
                boolean adjustedPart = subType.equals("Adjusted");
                if (!adjustedPart) continue;
                
                // Get GPS time range
                double[] timeRange = this.getSegmentTimeRange(ommtaFile);
                if (timeRange == null) continue;
                double startTime = timeRange[0];
                double endTime = timeRange[1];
                
                // Without a run GCP file every segment is skipped, and an empty TAdjustments is
                // returned rather than null.
                if (controlPoints == null) continue;
                if (gcp_model == null) continue;
                
                Integer[] caps = getCapModes(ommtaFile);
                                
                // Create adjustment
                TAdjustment adjustment = new TAdjustment("Adjust", startTime, endTime);
                adjustment.setStartCap(caps[0]);
                adjustment.setEndCap(caps[1]);
                
                Message.print("ControlCenterAdjustment", "Number of GCP's : " + controlPoints.size());
                
                // Loop through control points
                for (int j = 0; j < controlPoints.size(); j++) {
                    // Get control point from model
                    ControlPoint controlPoint = controlPoints.get(j);
                    
                    // Get the 3D measured coordinate from the GCP
                    CRSCoordinate measured = controlPoint.getMeasuredPosition();

                    if (measured == null) continue;

                    // Get GPS time(s) from the GCP model and trajectory lines
                    TimestampControl[] timeControlPoints = getTimeControlPoint(gcp_model, trajectoryLines, controlPoint);
                    // Called with a model, getTimeControlPoint yields at most one entry, taken
                    // from the first trajectory line that contains the timestamp.
                    if (timeControlPoints.length == 0) continue;

                    // Time control points
                    for (int k = 0; k < timeControlPoints.length; k++) {
                        // Get time control point
                        TimestampControl timeControlPoint = timeControlPoints[k];

                        // Get the GPS time
                        double gpsTime = timeControlPoint.getTimestamp();

                        // Test time
                        boolean has_t = adjustment.hasT(gpsTime);

                        if (has_t) {
                            Message.print("ControlCenterAdjustment", "* ADD ADJUSTMENT (ALL)*");
                            
                            // Get control point
                            TControlPoint tControlPoint = getTControlPoint(crs, measured, controlPoint.getPosition());

                            // Add control point
                            adjustment.addPoint(gpsTime, tControlPoint);
                        }
                    }
                }
                
                Message.print("ControlCenterAdjustment", "ADD ADJUSTMENT TO LIST --> " + ommtaFile.getParentFile().getName());

                // Calculate coefficients
                adjustment.calculate(getInterpolationMethod(ommtaFile));
                
                // Add adjustment (with the calculation)
                adjustments.add(adjustment);
            }
        } catch (Exception ex) {
            Message.printError("ControlCenterAdjustment", ex, "Error while get adjustments.");
        }
        
        // Build object from Array
        TAdjustment[] array = adjustments.toArray(new TAdjustment[0]);
        // Non-null even when no segment qualified; only the early returns above give null.
        return new TAdjustments(array);
    }
    
    /**
     * Create adjusted point cloud segments.
     */
    public void createAdjustedPointCloudSegments() {
        this.pointCloudManager.createAdjustedPointCloudSegments();
    }
    
    /**
     * Clear adjusted point cloud segments.
     */
    public void clearAdjustedPointCloudSegments() {
        this.pointCloudManager.clearAdjustedPointCloudSegments();
    }
    
    /**
     * Get all adjusted segments.
     * @return 
     */
    public ArrayList<PointCloudSegment> getAdjustedPointCloudSegments() {
        // Cached until clear() sets the field back to null.
        if (this.adjustedPointCloudSegments != null) return this.adjustedPointCloudSegments;
        
        this.adjustedPointCloudSegments = this.pointCloudManager.getAdjustedPointCloudSegments();
        return this.adjustedPointCloudSegments;
    }
    
    /**
     * Get all unprocessed segments.
     * @return 
     */
    public ArrayList<UnprocessedSegment> getUnprocessedSegments() {
        // Cached until clear() sets the field back to null. An empty list from setLists also
        // counts as cached.
        if (this.unprocessedSegments != null) return this.unprocessedSegments;
        
        this.unprocessedSegments = this.pointCloudManager.getUnprocessedSegments();
        return this.unprocessedSegments;
    }
    
    /**
     * Check if the time range, which is given, is inside any other unprocessed
     * segment.
     * @param startGPS
     * @param endGPS
     * @return 
     */
    public boolean checkTimestampUnprocessedSegments(double startGPS, double endGPS) {
        // Get all unprocessed segments
        ArrayList<UnprocessedSegment> unprocessed = this.getUnprocessedSegments();
        
        // The current segment is excluded, so a selection may lie inside it.
        for (int i = 0; i < unprocessed.size(); i++) {
            UnprocessedSegment segment = unprocessed.get(i);
            
            // Unprocessed current segment is allowed
            if (segment.isCurrentSegment()) continue;
            
            // True if inside the time range
            boolean inside = segment.insideTimeRange(startGPS, endGPS);
            
            // Return result
            if (inside) return true;
        }
        
        return false;
    }
    
    /**
     * Create the original pointcloud-segment.
     * @param pointCloudFile
     * @return PointCloudSegment
     */
    public PointCloudSegment createOriginalPointCloudSegment(String pointCloudFile) {
        return this.pointCloudManager.createOriginalPointCloudSegment(pointCloudFile);
    }
    
    /**
     * Return the original pointcloud-segment.
     * @return 
     */
    public PointCloudSegment getOriginalPointCloudSegment() {
        return this.pointCloudManager.getOriginalPointCloudSegment();
    }
    
    /**
     * Close the original pointcloud-segment.
     */
    public void closeOriginalPointCloudSegment() {
        this.pointCloudManager.closeOriginalPointCloudSegment();
    }
    
    /**
     * Get the original point cloud reader.
     * @return PointCloudReaderMR
     * @throws Exception 
     */
    public PointCloudReaderMR getOriginalPointCloudReader() throws Exception {
        return this.pointCloudManager.getOriginalPointCloudReader();
    }
    
    /**
     * Method is called when the project changed. We reset settings of some
     * objects.
     */
    @Override
    public void changedProject(IPanoramaViewer panoramaViewer) {
        // Order matters. The cached run is dropped first, so getPointCloudFile and later calls
        // check the new project. The adjusted and original point cloud segments are rebuilt for
        // it, and the trajectory is recalculated before the panels and tab are updated.
        this.currentMoMaRun = null;
        
        // Clear all adjusted point cloud segments
        this.pointCloudManager.clearAdjustedPointCloudSegments();
        
        // Create adjusted point cloud segments
        this.pointCloudManager.createAdjustedPointCloudSegments();
        
        // Close original point cloud segment
        this.pointCloudManager.closeOriginalPointCloudSegment();
        
        // Create original point cloud segment
        this.pointCloudManager.createOriginalPointCloudSegment(this.getPointCloudFile());
        
        // Calculate trajectory
        this.trajectoryManager.calculate();
        
        // Update the open segments list
        this.adjustmentPanel.updateOpenListManager();
        
        // Enabled menu items
        this.adjustmentPanel.enabledMenuItems();
        
        // Enabled path component
        this.adjustmentPanel.enabledPathComponent();
        
        // Enabled view settings
        this.adjustmentPanel.enabledViewSettings();
        
        // Enabled analyze components
        this.adjustmentPanel.enabledAnalyzeComponents();
        
        // Close 'menu' action
        if (!this.loadingProject) this.adjustmentPanel.closeMenuAction();
        
        // Add listener to legend panel
        LayerTrajectoryControlPanel trajectoryControlPanel = this.getTrajectoryParameterControlPanel();
        if (trajectoryControlPanel != null) {
            // Prevents this listener from being registered again on every project change.
            if (!trajectoryControlPanel.hasTrajectoryListener(this)) {
                trajectoryControlPanel.addTrajectoryListener(this);
            }
        }
        
        // Make trajectory visible if tab is showing
        if (this.graphTab.getComponent().isShowing()) {
            LayerTrajectory.RenderParameters trajectoryRenderParams = 
                this.getTrajectoryRenderParameters();
            if (trajectoryRenderParams != null) {
                this.makeTrajectoryVisible();
            }
        } 
        
        // Without project data the lists become empty and count as loaded. With project data they
        // are cleared so they reload lazily.
        if (panoramaViewer.getProjectDataType() == null) {
            this.setLists();
        } else {
            // Clear adjustments
            this.clear();
        }
        
        // Update tab
        this.graphTab.setTab(true);
        // The graph tab is updated last, once the lists are in their final state.
        this.graphTab.refresh();
    }
    
    /**
     * Method is called when the range slider of the trajectory changed.
     * @param rangeSlider
     */
    @Override
    public void changedSlider(ORangeSlider rangeSlider) {
        LegendPanel legendPanel = this.getLegendPanel(null);
        if (legendPanel != null) {
            // Show or hide the selection box
            JCheckBox checkBoxShow = legendPanel.getVisibilityCheckBox();
            // Keeps the adjustment panel's checkbox in step with the legend's visibility checkbox.
            if (checkBoxShow != null) {
                this.adjustmentPanel.selectCheckBoxShowTrajectory(checkBoxShow.isSelected());
            }
        }
        
        this.graphTab.refresh();
    }
    
    /**
     * Returns the time positions of a trajectory line.
     * @param trajectoryLine
     * @return 
     */
    public double[] getTimePositions(TrajectoryLine trajectoryLine) {
        return this.trajectoryManager.getTimePositions(trajectoryLine);
    }
    
    /**
     * Returns the time position of a trajectory line.
     * @param id
     * @return 
     */
    public double getTimePosition(String id) {
        return this.trajectoryManager.getTimePosition(id);
    }
    
    /**
     * Get the time position.
     * @param position
     * @return 
     */
    public double getTimePosition(double position) {
        return this.trajectoryManager.getTimePosition(position);
    }
    
    /**
     * Returns the GPS start time.
     * @return GPS-time
     */
    public double getStartTime() {
        return this.trajectoryManager.getStartTime();
    }
    
    /**
     * Get all trajectory lines.
     * @return 
     */
    public ArrayList<TrajectoryLine> getTrajectoryLines() {
        if (this.trajectoryManager == null) return null;
        return this.trajectoryManager.getTrajectoryLines();
    }
    
    /**
     * Return True if trajectory lines.
     * @return 
     */
    public boolean hasTrajectoryLines() {
        if (this.trajectoryManager == null) return false;
        ArrayList<TrajectoryLine> trajectoryLines = this.getTrajectoryLines();
        if (trajectoryLines == null) return false;
        if (trajectoryLines.size() == 0) return false;
        return true;
    }
    
    /**
     * Gets the GPS time of the trajectory manager.
     * @return GPS time
     */
    public double getTime() {
        return this.trajectoryManager.getTime();
    }
    
    /**
     * Set trajectory and rendering parameters visible.
     */
    private void makeTrajectoryVisible() {
        try {
            Message.print("ControlCenterAdjustment", "Tab '" + TRAJECTORY_TAB_GRAPH + "' is visible --> set trajectory visible");
            // Check the show trajectory checkbox
            this.adjustmentPanel.selectCheckBoxShowTrajectory(true);
        
            this.visibleTrajectory(null);
        } catch (Exception ex) {
            Message.printError("ControlCenterAdjustment", ex, "Check the visibility of the trajectory");
        }
    }
   
    public boolean isTrajectoryGraphTabVisible() {
        return this.trajectoryGraphTabVisible;
    }
    
    /**
     * Event raised when a panel is show in the tab.
     * @param panel
     */
    @Override
    public void showPanel(PluginPanel panel) {
        // Reset variable
        this.trajectoryGraphTabVisible = false;
        
        // The flag is reset on every panel switch, so it is true only while the graph panel is the
        // one shown.
        if (panel == null) return;
        
        if (panel == this.graphPanel) {
            // Change value of variable
            this.trajectoryGraphTabVisible = true;
            
            LayerTrajectory.RenderParameters trajectoryRenderParams = 
                this.getTrajectoryRenderParameters();
            if (trajectoryRenderParams != null) {
                // Turns the trajectory on only when it is hidden, and leaves a visible one as it
                // is.
                if (!trajectoryRenderParams.isVisible()) {
                    // Check trajectory AND show render parameters
                    this.makeTrajectoryVisible();
                }
            }

            // Set scroll bar
            this.graphTab.setScrollBar();

            // Move segment trajectory overlay to front
            this.moveSegmentMapcanvasOverlayToFront();

            // Repaint both mapcanvas(s)
            this.repaintMapcanvas();
        }
    }
    
    /**
     * Does nothing.
     */
    public void refreshPositionObjectInspector(boolean showObject) {
    }
}
