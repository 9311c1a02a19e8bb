/*
 * Plugs ground control point and trajectory adjustment tools into the application's sidebar and
 * serves adjustment data to other code through ITrajectoryExtension. createExtension must run
 * first. It stores the application and base directory, builds the two control centers, adds the
 * GCP panel and, when configuration allows, the adjustment panel. It then registers the class as
 * sidebar listener and reads the GCP thresholds from config/configuration.ini. openExtension adds
 * the control centers' listeners. closeExtension removes the panels and the listener and closes
 * the adjustment control center's Orbit client. Static helpers turn GPS-second values into text,
 * counted from a GregorianCalendar epoch.
 */
package com.torvibex.app.ext.trajectory;

import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.ext.trajectory.adjustment.control.ControlCenterAdjustment;
import com.torvibex.app.ext.trajectory.adjustment.datatype.TrajectoryDataType;
import com.torvibex.app.ext.trajectory.adjustment.manager.SettingsManager;
import com.torvibex.app.ext.trajectory.gcp.components.GroundControlPoints;
import com.torvibex.app.ext.trajectory.gcp.control.ControlCenterGCP;
import com.torvibex.app.ext.trajectory.gcp.model.ControlPoint;
import com.torvibex.app.ext.trajectory.publics.ITrajectoryExtension;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.SideBarAreaListener;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbitx.interactive.path3D.model.TrajectoryLine;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustments;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.overlay.ObjectOverlayControlPanel;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.resource.Resources;
import com.torvibex.toolx.license.LicenseRequest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Properties;

/**
 * Extension for trajectory adjustments
 */
public final class TrajectoryExtension extends AbstractExtension implements ITrajectoryExtension, SideBarAreaListener {
    
    /**
     * Both formats are shared by the static formatters: TIMESTAMP_FORMAT shows date and time,
     * TIME_FORMAT only the time of day.
     */
    public static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
    
    /**
     * Set in createExtension. Most getters below dereference it, so they require that call to have
     * happened.
     */
    private Application application;
    private String extensionId;
    /**
     * Root for config/configuration.ini, which every configuration reader resolves against.
     */
    private String baseDirectory;
    private String extensionType;
    private LicenseRequest licenseRequest;
    /**
     * Resolved lazily by getPanoramaViewer and cached once found.
     */
    private IPanoramaViewer panoramaViewer;
    
    // ACTIONS FOR THE SIDEBAR PANELS
    private ToolAction gcpMenuAction = ToolActionFactory.create("", "trajectory.menu.gcp", "Ground Control Points", null, null);
    private ToolAction adjustmentMenuAction = ToolActionFactory.create("", "trajectory.menu.adjustment", "Trajectory", null, null);
    
    // CONTROL CENTERS
    private ControlCenterGCP controlCenterGCP;
    private ControlCenterAdjustment controlCenterAdjustment;
    
    // PANELS
    private PluginPanel gcpPanel;
    private PluginPanel adjustmentPanel;
    
    /**
     * Follows the visibility of the GCP panel in the sidebar, and read by
     * showGroundControlPointsOnOverlay.
     */
    private boolean overlayGcpVisible;
    
    /**
     * Read once in createExtension; defaults to 10.0 when no value can be read.
     */
    private double maximumDistanceGCP;
    
    /**
     * Read once in createExtension; defaults to 60.0 when no value can be read.
     */
    private double minimumTimeIntervalGCP;

    public TrajectoryExtension() {
        
    }
   
    @Override
    public String getExtensionName() {
        return "trajectory";
    }

    @Override
    public String getExtensionType() {
        // Null until createExtension stores the type passed by the framework.
        return extensionType;
    }

    @Override
    public void saveToWorkspace(String ext_id, DataKey dataKey) {
        
    }

    @Override
    public void loadFromWorkspace(String ext_id, DataKey dataKey) {
        
    }

    @Override
    public Object getComponent(String comp_id) {
        return null;
    }

    @Override
    public void activateWizard(String step) {
        
    }

    /**
     * Returns false while adjustmentPanel is null, either before createExtension or when
     * configuration hid the panel. Otherwise the check is left to DefaultSideBarArea against that
     * panel.
     */
    @Override
    public Object doAction(String action, Object... args) throws Exception {
        if(adjustmentPanel == null) {
            return false;
        }
        return DefaultSideBarArea.checkAction(action, getWorkspace(), adjustmentPanel);
    }

    @Override
    public void createExtension(Application application, I_Service orbitService, String extensionId, String baseDirectory, String extensionType, int languageId, DataKey workspaceKey, Properties properties) throws Exception {
        this.application = application;
        this.extensionId = extensionId;
        this.baseDirectory = baseDirectory;
        this.extensionType = extensionType;
        
        licenseRequest = new LicenseRequest("262", "Orbit Mobile Mapping Trajectory Adjustment", null);        
        
        // CREATE THE CONTROL CENTERS
        controlCenterGCP = new ControlCenterGCP(this);
        controlCenterAdjustment = new ControlCenterAdjustment(this);
        
        gcpPanel = new PluginPanel(this, controlCenterGCP.getComponent()).copyFromAction(gcpMenuAction).setShortLabel(ControlCenterAdjustment.TRAJECTORY_GCP_NAME);
        getWorkspace().getSidebarArea().addPanel(gcpPanel);
        
        // SHOW THE TRAJECTORY TAB AND SIDEBAR ?
        if(showTrajectoryTabAndSidebar()) {
            adjustmentPanel = new PluginPanel(this, controlCenterAdjustment.getComponent()).copyFromAction(adjustmentMenuAction).setShortLabel(ControlCenterAdjustment.TRAJECTORY_NAME);
            getWorkspace().getSidebarArea().addPanel(adjustmentPanel);
        } else {
            Message.print("TrajectoryExtension", "The trajectory tab and sidebar is invisible!");
        }
        
        // The listener is registered after the panels are added, so changedVisiblePanel can
        // compare against a non-null gcpPanel.
        getWorkspace().getSidebarArea().addListener(this);
        
        // MAXIMUM DISTANCE
        this.maximumDistanceGCP = readMaximumDistanceGCP();
        Message.print("TrajectoryExtension", "Maximum distance GCP = " + maximumDistanceGCP);
        
        // MINIMUM TIME INTERVAL
        this.minimumTimeIntervalGCP = readMinimumTimeIntervalGCP();
        Message.print("TrajectoryExtension", "Minimum time interval GCP = " + minimumTimeIntervalGCP);
    }

    @Override
    public void openExtension() throws Exception {
        // Panorama listeners are added only when the adjustment panel exists; the GCP listeners
        // are always added.
        if(hasAdjustmentPanel()) {
            getControlCenterAdjustment().addPanoramaListeners();
        }    
        getControlCenterGCP().addListeners();
    }

    @Override
    public void closeExtension() throws Exception {
        // REMOVE THE PANELS AND THE LISTENER FROM THE SIDEBAR
        getWorkspace().getSidebarArea().removeAll(this);
        getWorkspace().getSidebarArea().removeListener(this);
        // This runs without a null check, so closing requires createExtension to have created the
        // control center.
        getControlCenterAdjustment().closeOrbitClient();
    }

    public Application getApplication() {
        return application;
    }
    
    public UIFDesktop getDesktop() {
        return getApplication().getDesktop();
    }

    public Workspace getWorkspace() {
        return getApplication().getWorkspace();
    }
    
    public boolean showTrajectoryTabAndSidebar() {
        // If the configuration file is missing or unreadable, getConfigurationProperty returns
        // null instead of "true". The fallback then rests on the second argument of
        // Numbers.getBoolean.
        String show = getConfigurationProperty("SHOW_TRAJECTORY_TAB_SIDEBAR", "true");
        return Numbers.getBoolean(show, true); 
    }
    
    /**
     * Returns the property or its default when the file loads. Returns null when the file is
     * missing, when no Properties come back, or when reading throws, because the exception is
     * swallowed.
     */
    private String getConfigurationProperty(String property, String defaultValue) {
        try {
            File fileConfig = new File(baseDirectory, "/config/configuration.ini");
            if(fileConfig.exists()) {
                Properties properties = Resources.getProperties(fileConfig.getPath());
                if(properties != null) {
                    String str = properties.getProperty(property, defaultValue);
                    return str;
                }
            }    
        } catch(Exception e) {
            
        }
        return null;
    }
    
    public ControlCenterAdjustment getControlCenterAdjustment() {
        return controlCenterAdjustment;
    }   
    
    public boolean hasAdjustmentPanel() {
        return (adjustmentPanel != null);
    }
    
    public ControlCenterGCP getControlCenterGCP() {
        return controlCenterGCP;
    }
    
    public GroundControlPoints getGroundControlPoints() {
        return getControlCenterGCP().getGroundControlPoints();
    }
    
    public void showControlPoint(ControlPoint controlPoint, boolean showAllGCP, boolean centerLocation) {
        
        // SHOW THE GCP PANEL
        getWorkspace().getSidebarArea().showPanel(gcpPanel);
        // The GCP panel is shown first; the display of the point itself is left to the GCP control
        // center.
        getControlCenterGCP().showControlPoint(controlPoint, showAllGCP, centerLocation);
    }
    
    public double getMaximumDistanceGCP() {
        return maximumDistanceGCP;
    }
    
    public double getMinimumTimeIntervalGCP() {
        return minimumTimeIntervalGCP;
    }
    
    public Model getGcpModel(File gcpFile, ArrayList<TrajectoryLine> alTrajectoryLine) {
        // The two configured thresholds are passed with the file and trajectory lines to build the
        // model.
        return getGroundControlPoints().getGcpModel(gcpFile, alTrajectoryLine, getMaximumDistanceGCP(), getMinimumTimeIntervalGCP());
    }
    
    /**
     * Three cases return 10.0: an absent file, a null Properties and a read exception. An absent
     * key also reaches Numbers.getDouble as "10.0". For example, MAXIMUM_DISTANCE_GCP=25 in the
     * file yields 25.0.
     */
    private double readMaximumDistanceGCP() {
        try {
            String key = "MAXIMUM_DISTANCE_GCP";
            double defaultValue = 10.0;
            File fileConfig = new File(baseDirectory, "/config/configuration.ini");
            if(fileConfig.exists()) {
                Properties properties = Resources.getProperties(fileConfig.getPath());
                if(properties != null) {
                    String str = properties.getProperty(key, "" + defaultValue);
                    double value = Numbers.getDouble(str, defaultValue);
                    return value;
                }
            }            
        } catch(Exception e) {
            
        }
        return 10.0;
    }
    
    /**
     * Follows the same steps as readMaximumDistanceGCP, with key MINIMUM_TIME_INTERVAL_GCP and
     * 60.0 as every fallback.
     */
    private double readMinimumTimeIntervalGCP() {
        try {
            String key = "MINIMUM_TIME_INTERVAL_GCP";
            double defaultValue = 60.0;
            File fileConfig = new File(baseDirectory, "/config/configuration.ini");
            if(fileConfig.exists()) {
                Properties properties = Resources.getProperties(fileConfig.getPath());
                if(properties != null) {
                    String str = properties.getProperty(key, "" + defaultValue);
                    double value = Numbers.getDouble(str, defaultValue);
                    return value;
                }
            }            
        } catch(Exception e) {
            
        }
        return 60.0;
    }
    
    /**
     * Unlike the two readers above, this one rereads the file on each call; 5.0 is the fallback
     * for a missing file, null Properties, an exception or an absent key.
     */
    public double getMinimumGapSizeFromConfigurationFile() {
        try {
            String key = "MINIMUM_GAP_SIZE";
            double defaultValue = 5.0;
            File fileConfig = new File(baseDirectory, "/config/configuration.ini");
            if(fileConfig.exists()) {
                Properties properties = Resources.getProperties(fileConfig.getPath());
                if(properties != null) {
                    String str = properties.getProperty(key, "" + defaultValue);
                    double value = Numbers.getDouble(str, defaultValue);
                    return value;
                }
            }            
        } catch(Exception e) {
            
        }
        return 5.0;
    }
    
    /**
     * Null or blank input gives 0.0. Any other text is parsed with 0.0 as the Numbers.getDouble
     * fallback.
     */
    public static double getGPSTime(String strTime) {
        if(strTime == null) {
            return 0.0;
        } else if(strTime.trim().length() == 0) {
            return 0.0;
        } else {
            return Numbers.getDouble(strTime, 0.0);
        }
    }
    
    /**
     * The value is added to the epoch as seconds. Only values strictly between 900000000 and
     * 2000000000 are formatted, and others return null. Because the upper bound lies below
     * Integer.MAX_VALUE (2147483647), the int cast cannot overflow.
     */
    public static String formatTimeStamp(long timeMillisecond) {
        if(timeMillisecond == 0) {
            return null;
        } else if(timeMillisecond <= 900000000L) {
            return null;
        } else if(timeMillisecond >= 2000000000L) {
            return null;
        } else {
            GregorianCalendar calendar = new GregorianCalendar(1980, 0, 6, 0, 0, 0);
            calendar.add(GregorianCalendar.SECOND, (int)timeMillisecond);
            return TIMESTAMP_FORMAT.format(calendar.getTime());
        }
    }
    
    /**
     * The int cast drops fractional seconds, and only the time of day is printed. For example,
     * 3661.7 becomes 3661 seconds after midnight, which formats as 01:01:01.
     */
    public static String formatTime(double time) {
        GregorianCalendar calendar = new GregorianCalendar(1980, 0, 6, 0, 0, 0);
        calendar.add(GregorianCalendar.SECOND, (int)time);
        return TIME_FORMAT.format(calendar.getTime());
    }
    
    public boolean showGroundControlPointsOnOverlay() {
        return overlayGcpVisible;
    }
    
    public IPanoramaViewer getPanoramaViewer() {
        if(panoramaViewer == null) {
            // Looked up under "mobile". A null result is not cached, so the lookup is retried on
            // the next call.
            panoramaViewer = PanoramaExtensionUtils.getPanoramaViewer(getApplication(), "mobile");
        }
        return panoramaViewer;
    }
    
    /**
     * Returns 0.0 when there is no viewer, and the overlay's default distance when the viewer has
     * no overlay panel.
     */
    public double getViewDepth() {
        if(getPanoramaViewer() == null) {
            return 0.0;
        } 
        ObjectOverlayControlPanel overlay = getPanoramaViewer().getObjectOverlayControlPanel();
        if(overlay == null) {
            return ObjectOverlayControlPanel.getDefaultDistance();
        } else {
            return overlay.getDistance();
        }
    }

    @Override
    public void changedVisiblePanel(SideBarArea sideBarArea, PluginPanel panel, boolean visible) {
        // The panel is the visible one (the boolean only tells a resize). The overlay flag is set
        // while the GCP panel is shown; any other panel, or none, clears it and hides the
        // auto-detection window.
        if(gcpPanel == panel) {
            overlayGcpVisible = true;
        } else {
            overlayGcpVisible = false;
            getGroundControlPoints().setAutoDetectionWindowInvisible();
        }
    }    
    
    @Override
    public TAdjustments getAdjustments(ProjectDeclaration projectDeclaration) {
        // The configured maximum distance is passed along with the lazily resolved viewer.
        return TrajectoryAdjustments.getAdjustments(getPanoramaViewer(), projectDeclaration, getMaximumDistanceGCP());
    }
    
    @Override
    public boolean canBeConsolidated(File ommtaFile) throws Exception {
        
        // CHECK THE PANORAMA VERSION
        int version = Project.getVersion(ommtaFile.getParentFile());
        if(!Project.isVersion3(version)) {
            return false;
        }

        // TRAJECTORY ADJUST DIRECTORY
        File fileTrajectoryAdjustDirectory = TrajectoryDataType.getTrajectoryAdjustmentDirectory(ommtaFile);
        if(fileTrajectoryAdjustDirectory != null) {
            File[] files = fileTrajectoryAdjustDirectory.listFiles();
            for(int i = 0 ; i < files.length ; i++) {
                File fileSegment = files[i];
                boolean isDir = fileSegment.isDirectory();
                if(isDir) {

                    String name = fileSegment.getName();
                    // Only subdirectories whose names pass checkNameSegment are treated as
                    // segments; plain files and other folders are ignored.
                    if(TrajectoryDataType.checkNameSegment(name)) {
                        File fileOmm = TrajectoryDataType.getOMMTAFile(fileSegment);

                        // The first qualifying segment returns true. A Removed segment always
                        // qualifies, and an Adjusted one qualifies only if its adjusted OPC file
                        // exists. Selected, Missing and any other subtype are passed over.
                        String subType = SettingsManager.getSubType(fileOmm);
                        if(subType.equals("Selected") || subType.equals("Missing")) {
                            // GO TO THE NEXT FILE
                        } else {
                            if(subType.equals("Adjusted")) {                                
                                File fileAdjustedDir = TrajectoryDataType.getSegmentAdjustedDirectory(fileSegment);
                                if(fileAdjustedDir.exists()) {
                                    File fileOPCAdjusted = TrajectoryDataType.getAdjustedOPCFile(fileAdjustedDir);
                                    if(fileOPCAdjusted != null && fileOPCAdjusted.exists()) {
                                        return true;
                                    }    
                                } 
                            } else if(subType.equals("Removed")) {
                                return true;
                            }    
                        }      
                    }      
                }     
            }    
        }
        return false;
    }
}
