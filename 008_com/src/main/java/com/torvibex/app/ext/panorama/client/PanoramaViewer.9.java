package com.torvibex.app.ext.panorama.client;

import com.torvibex.app.ext.mapping.request.AddRunRequest;
import com.torvibex.app.ext.mapping.request.GetRunReply;
import com.torvibex.app.ext.mapping.request.GetRunRequest;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectType;
import com.torvibex.app.ext.panorama.project.group.GroupProject;
import com.torvibex.app.ext.panorama.project.wizard.ChooseRunStep;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.TabArea;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.render.layer.LayerUseContext;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.pointcloud.datatype.PointCloudLayerControlPanel;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.task.manager.ITaskListener;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.orbitx.uif.viewer.ViewerPreferences;
import com.torvibex.orbitx.uif.viewer.functions.ActionToolBar;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3DListener;
import com.torvibex.orbitx.uif.viewer.overlay.ObjectOverlayControlPanel;
import com.torvibex.orbitx.uif.viewer.viewing.ViewGroundPositionProvider;
import com.torvibex.orbitx.uif.viewer.viewing.ViewPointFunctionListener;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.PlacePointFunctionListener;
import com.torvibex.tool.Angles;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.ui.component.OAdvancedSlider;
import com.torvibex.tool.wizard2.StandardWizard;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeListener;

/**
 * Groups the photo viewers of one panorama tab. Display settings come from the context, viewer
 * preferences from the preferences panel, and photo data from the open project.
 */
public final class PanoramaViewer implements IPanoramaViewer,
        LayerUseContext, ITaskListener, ViewerGroup, ViewerPreferences, PlacePointFunction3DListener,
        ViewGroundPositionProvider, ViewPointFunctionListener, ViewportFunctionManager.FunctionListener,
        PlacePointFunctionListener, ToolAction.ConsumerListener, CursorManager.I_CursorSetter, ActionListener,
        ChangeListener {

    private Context context;
    private UIFDesktop desktop;
    private StandardWizard.Context wizardContext;
    private ToolAction consumer;
    private JButton selectButton;
    private JButton activateViewButton;
    private JButton resetAllButton;
    private JButton clearAllButton;
    private JButton setupButton;
    private JButton setupAnnotationsButton;
    private ActionToolBar.Button measureButton;
    private JCheckBox syncCheckBox;
    private JCheckBox thumbnailCheckBox;
    private OAdvancedSlider gammaSlider;
    private JRadioButton withTimerRadio;
    private JRadioButton withoutTimerRadio;
    private JRadioButton loopRadioButton;
    private JRadioButton panoramaRadio;
    
    private JPanel controlPanel;
    private JPanel controlPanelAsset;
    private ArrayList<PhotoViewer> photoViewers;
    private String annotationsStepName;
    private boolean active;
    

    /**
     * Maximizes the view or restores its dimensions and location.
     * @param actionSource The origin of this request.
     */
    public final void setMaximizeOrRestoreView(Component actionSource) {
    	context.setMaximizeOrRestoreView(actionSource);
    }

    public final boolean isRearrangeViewsMaximized() {
    	return context.isRearrangeViewsMaximized();
    }

    public final JButton getReattachButton() {
    	return context.getReattachButton();
    }

    public final boolean showImagePixels() {
    	return context.showImagePixels();
    }

    public final boolean showTagsImagePixels() {
    	return context.showTagsImagePixels();
    }

    public final Color getImagePixelColor() {
    	return context.getImagePixelColor();
    }

    public final boolean showSegmentations() {
    	return context.showSegmentations();
    }

    public final Color getSegmentationColor() {
    	return context.getSegmentationColor();
    }

    public final double getSegmentationTransparency() {
    	return context.getSegmentationTransparency();
    }

    public final boolean isBlurAndEraseExtensionAvailable() {
    	return context.isBlurAndEraseExtensionAvailable();
    }

    public final boolean isVisibleAtOpenMappingResource(String serverConfigName) {
    	return context.isVisibleAtOpenMappingResource(serverConfigName);
    }

    public final int getOpenViewersWithJump() {
    	return getPreferencesPanel().getOpenViewersWithJump();
    }

    public final double getMaximumDifferenceOrientation() {
    	return getPreferencesPanel().getMaximumDifferenceOrientation();
    }

    public final void setMinimumViewDepthPointCloud() {
        int stepDistance = getPreferencesPanel().getMinimumViewDepthPointCloud();
        for (int i = 0; i < photoViewers.size(); i++) {
        	PointCloudLayerControlPanel pointCloud;
            // Viewers without a point cloud legend panel are skipped; the preference is read once
            // for all of them.
            if ((pointCloud = photoViewers.get(i).getPointCloudLegendPanel()) != null) {
                pointCloud.setDistanceStep(stepDistance);
            }
        }
    }

    /**
    * Set the minimum view depth value for the vector overlay
    */
    public final void setMinimumViewDepthVectorOverlay() {
        int stepDistance = getPreferencesPanel().getMinimumViewDepthVectorOverlay();
        ObjectOverlayControlPanel ovl;
        // Without an object overlay panel, the preference is not applied.
        if ((ovl = getObjectOverlayControlPanel()) != null) {
            ovl.setStepDistance(stepDistance);
        }
    }
    
    /**
     * Resets the cursor of the view component of every photo viewer.
     */
    public final void setBusyCursor() {
        for (int i = 0; i < photoViewers.size(); i++) {
            photoViewers.get(i).getSpatialViewer().getViewComponent().resetCursor();
        }
    }

    /**
     * Resets the cursor of the view component of every photo viewer.
     */
    public final void clearBusyCursor() {
        for (int i = 0; i < photoViewers.size(); i++) {
            photoViewers.get(i).getSpatialViewer().getViewComponent().resetCursor();
        }
    }

    /**
     * Get the control panel for this Panorama viewer.
     *
     * @return the control panel
     */
    @Override
    public final JPanel getControlPanel() {
        return controlPanel;
    }

    /**
     * Get the control panel for the asset viewer of this Panorama viewer.
     *
     * @return the control panel
     */
    @Override
    public final JPanel getControlPanelAsset() {
        return controlPanelAsset;
    }

    @Override
    public final JComponent getAction(String name) {
    	// Every lookup, whatever the name, clears the annotation step name and the measure flag;
    	// editRun depends on this order and sets them again after its lookup.
    	annotationsStepName = null;
        active = false;
        // Names are matched ignoring case. An unknown name returns null, and a null name throws.
        if (name.equalsIgnoreCase("select")){
            return selectButton;
        } else if (name.equalsIgnoreCase("focus")){
            return activateViewButton;
        } else if (name.equalsIgnoreCase("resetAll")){
            return resetAllButton;
        } else if (name.equalsIgnoreCase("clear")){
            return clearAllButton;
        } else if (name.equalsIgnoreCase("sync")){
            return syncCheckBox;
        } else if (name.equalsIgnoreCase("thumbnail")){
            return thumbnailCheckBox;
        } else if (name.equalsIgnoreCase("setup")){
            return setupButton;
        } else if (name.equalsIgnoreCase("setup_annotations")){
            return setupAnnotationsButton;
        } else if (name.equalsIgnoreCase("gammaSlider")){
        	return gammaSlider.getComponent();
        } else if (name.equalsIgnoreCase("measure")){
        	return new JButton("dummy");
        } else if (name.equalsIgnoreCase("with_timer")) {
            return withTimerRadio;
        } else if (name.equalsIgnoreCase("without_timer")) {
            return withoutTimerRadio;
        } else if (name.equalsIgnoreCase("with_timer_panorama")) {
            return loopRadioButton;
        } else if (name.equalsIgnoreCase("without_timer_panorama")) {
            return panoramaRadio;
        }
        return null;
    }

    /**
     * Get the toolbar action for the given name.  Returns null if none exists.
     */
    @Override
    public final ActionToolBar.Button getToolBarAction(String name) {
        // Only "measure" (ignoring case) has a toolbar button; any other name returns null.
        if (name.equalsIgnoreCase("measure")){
            return measureButton;
        }
        return null;
    }

    /**
    * Get the local coordinate reference system for the given photo.
    *
    * @return the CRS, or null when no project is open
    */
    @Override
    public final String getLocalCRS(ObjectWrapper shotName) {
        // Null when no project is open; otherwise the project type decides the CRS for the given
        // photo.
        return (context.getProject() == null) ? null 
        	: context.getProject().getType().getPhotoLocalCRS(shotName);
    }

    /**
     * Get the panorama photo data set of the open project.
     *
     * @return the data set, or null when no project is open
     */
    @Override
    public final I_DataSet getPanoramaPhotoDataSet() {
    	// Null when no project is open. Failures while reading the data set come back as unchecked
    	// exceptions, so callers need no throws clause.
    	if (getProject() == null) {
            return null;
        }
    	try {
            return getProject().getType().getDataSet("Panorama");
        } catch (Exception ex) {
            throw new RuntimeException("PanoramaViewer : Failed to get the photo position dataset", ex);
        }
    }

    private I_DataSet getPlanarDataSet() {
        if (getProject() == null) {
            return null;
        }
        try {
            return getProject().getType().getDataSet("Planar");
        } catch (Exception ex) {
            throw new RuntimeException("PanoramaViewer : Failed to get the photo position dataset", ex);
        }
    }

    /**
     * Unlike getPanoramaPhotoDataSet, there is no check for an open project here; with none open
     * this throws NullPointerException.
     */
    public final String getPanoramaPhotoDataSetCRS() throws Exception {
        return context.getProject().getType().getDataSet("Panorama").getDataSetDescription().getCRS();
    }

    /**
    * Get the map coordinates of where a photo was taken.
    *
    * @return the map coordinates for this photo
    * @throws Exception if we have problems
    */
    @Override
    public final Coordinate getPhotoMapPosition(ObjectWrapper photo) throws Exception {
        // The photo accessors below all need an open project and throw when none is open.
        return context.getProject().getPhotoPosition(photo);
    }

    /**
     * Get the photo id for this photo.
     *
     * @return the photo id
     * @throws Exception if we have problems
     */
    @Override
    public final String getPhotoId(ObjectWrapper photo) throws Exception {
        return context.getProject().getPhotoId(photo);
    }

    /**
     * Get the photo compass angle for this photo.
     *
     * @return the photo compass angle
     * @throws Exception if we have problems
     */
    @Override
    public final double getNorthPanAngle(ObjectWrapper photo) throws Exception {
        return context.getProject().getNorthPanAngle(photo);
    }

    /**
     * Get the north tilt angle for this photo.
     *
     * @return the north tilt angle
     * @throws Exception if we have problems
     */
    @Override
    public final double getNorthTiltAngle(ObjectWrapper photo) throws Exception {
        return context.getProject().getNorthTiltAngle(photo);
    }

    /**
     * Get the north roll angle for this photo.
     *
     * @return the north roll angle
     * @throws Exception if we have problems
     */
    @Override
    public final double getNorthRollAngle(ObjectWrapper photo) throws Exception {
        return context.getProject().getNorthRollAngle(photo);
    }

    /**
     * Get the vehicle compass angle for this photo.
     *
     * @return the vehicle compass angle
     * @throws Exception if we have problems
     */
    @Override
    public final double getVehiclePanAngle(ObjectWrapper photo) throws Exception {
        return context.getProject().getVehiclePanAngle(photo);
    }
    
    /**
     * Get the timestamp for this photo.
     *
     * @return the timestamp for this photo
     * @throws Exception if we have problems
     */
    @Override
    public final String getTimestamp(ObjectWrapper photo) throws Exception {
    	return context.getProject().getTimestamp(photo);
    }

    /**
     * Get the number of viewers in this group.
     *
     * @return the number of viewers
     */
    @Override
    public final int getPhotoViewerCount() {
        return getViewerCount();
    }

    /**
     * Get the viewer at the given index.
     *
     * @return the (Photo) viewer
     */
    @Override
    public final IPhotoViewer getPhotoViewer(int index) {
        return getViewer(index);
    }

    /**
     * Find a viewer based on the given photo id.
     *
     * @return the photo viewer (or null)
     */
    @Override
    public final IPhotoViewer findPhotoViewer(int photoId) {
        return findViewer(photoId);
    }

    /**
     * Find a viewer based on the given object wrapper.
     *
     * @return the photo viewer (or null)
     */
    @Override
    public final IPhotoViewer findPhotoViewer(ObjectWrapper photo) {
        return findViewerForObject(photo);
    }

    /**
     * Add a photo viewer.
     */
    @Override
    public final void addPhotoViewer(ObjectWrapper photo, String direction, Double heading) {
    	// Opens with only a heading: tilt and both target positions stay null.
    	this.addPhotoViewer2(photo, direction, null, heading, null, null, null, null, false, null,
        	this.filterNavigableWrappers(((ObjectWrapper[])null)), null);
    }

    /**
     * Add a photo viewer.
     */
    @Override
    public final void addPhotoViewer(Project project, String direction, I_DataSet targetDataSet, CRSCoordinate closestTarget, ObjectWrapper photo, CRSCoordinate mapPos) {
        Double photoTilt = null;
        Double photoHeading = null;
        CRSCoordinate photoPositionPlanar = null;
        CRSCoordinate photoPositionElevated = null;

        // The comparison is case-sensitive and throws on a null direction. Any other value is
        // handled as a planar photo, which gets only a position (when z is above zero) and no
        // heading or tilt.
        if (direction.equals("Panorama")) {
            if (mapPos != null) {
                // mapPos is moved into the CRS of closestTarget so both coordinates share units
                // before their differences are taken; closestTarget must not be null when mapPos
                // is given.
                CRSCoordinate targetPanorama = mapPos.transformTo(closestTarget.getCRS());
                Coordinate coordinatePanorama = targetPanorama.getCoordinate();

                // A z component above zero means the clicked point has a height, so the point
                // itself becomes the target and heading and tilt stay null. A missing z, or z of
                // zero or below, falls back to a level view (tilt 0) facing the point.
                if (coordinatePanorama.getComponent("z") != null && coordinatePanorama.getZ() > 0.0) {
                    photoPositionElevated = targetPanorama;
                } else {
                    photoTilt = 0.0;

                    Coordinate coordinateClosest = closestTarget.getCoordinate();
                    double deltaLongitude = coordinatePanorama.getX() - coordinateClosest.getX();
                    double deltaLatitude = coordinatePanorama.getY() - coordinateClosest.getY();
                    // atan2 takes the east difference first and the north difference second, so
                    // the heading is measured clockwise from north, pointing from the closest
                    // target toward mapPos. Example: dx = 10, dy = 0 gives 90 degrees; dx = 0, dy
                    // = -5 gives 180 degrees.
                    photoHeading = Angles.radToDeg(Math.atan2(deltaLongitude, deltaLatitude));
                }
            } else {
                photoTilt = 0.0;
                // Without a map position, the heading is aimed at the next photo within the
                // maximum search distance, and the view is kept level.
                photoHeading = this.calculateHeadingToNextPhoto(
                    this.getViewDefinition(), project, direction, targetDataSet,
                    closestTarget, photo, true,
                    this.getMaximumSearchDistanceOpenImage());
            }
        } else {
            if (mapPos != null) {
                CRSCoordinate targetPlanar = mapPos.transformTo(closestTarget.getCRS());
                Coordinate coordinatePlanar = targetPlanar.getCoordinate();

                if (coordinatePlanar.getComponent("z") != null && coordinatePlanar.getZ() > 0.0) {
                    photoPositionPlanar = targetPlanar;
                }
            }
        }

        this.addPhotoViewer2(photo, direction, null, photoHeading, photoTilt,
            photoPositionPlanar, photoPositionElevated, null, false, null,
            this.filterNavigableWrappers(((ObjectWrapper[])null)), null);
    }

    /**
     * Remove a photo viewer.
     */
    @Override
    public final void removePhotoViewer(IPhotoViewer photoViewer) {
        // Only PhotoViewer instances are accepted; other IPhotoViewer implementations cause a
        // ClassCastException.
        this.removePhotoViewer2((PhotoViewer)photoViewer);
    }

    /**
     * Remove all photo viewers.
     */
    @Override
    public final void removeAllPhotoViewers() {
        closeAllViewers();
    }

    /**
     * Method that try to show the panorama viewer.
     */
    @Override
    public final void toFront() {
        final TabArea tabArea = context.getApplication().getWorkspace().getTabArea();
        // The panel is shown only when it is not already showing.
        if (!tabArea.isShowingPanel(getPanoramaTab())) {
            tabArea.showPanel(getPanoramaTab());
        }
    }

    /**
     * Method used to obtain the PluginPanel instance associated with our
     * Panorama module.
     * 
     * @return The PluginPanel instance associated with our Panorama module.
     */
    @Override
    public final PluginPanel getPanoramaTab() {
        return context.getPanoramaTab();
    }

    /**
     * Open the given mapping resource.
     *
     * @return the opened project, null otherwise
     */
    @Override
    public final Project openProject(String resource) {
        // Returns null for a null resource, for an unknown resource (no declaration in the reply),
        // or after any logged error. It always opens the first result and shows the resource after
        // opening.
        if (resource == null) {
            return null;
        }
        try {
            I_Service service = getContext().getExtensionServer();
            String loginId = this.getContext().getApplication().getServerLogin().getLoginId();
            Message.print("PanoramaViewer", "Open Mapping Resource : " + resource);
            GetRunReply replyFromConfigName = (GetRunReply)service.process(
                new GetRunRequest(loginId, resource));
            ProjectDeclaration freshDeclaration = replyFromConfigName.getProjectDeclaration();
            if (freshDeclaration == null) {
                return null;
            }
            Message.print("PanoramaViewer", "OK open Mapping Resource");
            final Project freshProject = ChooseRunStep.openProject(PanoramaViewer.this,
                freshDeclaration, true, true);
            if (freshProject != null) {
                String loginName = this.getContext().getApplication().getUserLoginName();
                // The open log is written only when the project really opened.
                MappingUtil.writeOpenLogObject(freshProject.getProjectDirectory(), loginName);
            }
            return freshProject;
        } catch (Exception ex) {
            Message.printError("PanoramaViewer", ex, "Error while open project");
        }
        return null;
    }

    /**
     * Open the given mapping resource.
     *
     * @return the opened project, null otherwise
     */
    @Override
    public final Project openRun(String resource, boolean openFirstResult, boolean showMappingResourceAfterOpen,
        boolean createLocalSearchIndex) {
        if (resource == null) {
            return null;
        }
        try {
            Message.print("PanoramaViewer", "Open Mapping Resource : " + resource);
            I_Service service = getContext().getExtensionServer();
            String loginId = this.getContext().getApplication().getServerLogin().getLoginId();
            GetRunReply replyFromConfigName = (GetRunReply)service.process(
                new GetRunRequest(loginId, resource));
            ProjectDeclaration freshDeclaration = replyFromConfigName.getProjectDeclaration();
            if (freshDeclaration == null) {
                return null;
            }
            Message.print("PanoramaViewer", "OK open Mapping Resource");
            final Project freshProject = ChooseRunStep.openProject(PanoramaViewer.this,
                freshDeclaration, openFirstResult, showMappingResourceAfterOpen);
            if (freshProject != null) {
                String loginName = this.getContext().getApplication().getUserLoginName();
                MappingUtil.writeOpenLogObject(freshProject.getProjectDirectory(), loginName);
                // The optimize wizard runs only after a successful open, never when opening
                // failed.
                if (createLocalSearchIndex) {
                    getContext().openWizard("OptimizeMappingResource", null);
                }
            }
            return freshProject;
        } catch (Exception ex) {
            Message.printError("PanoramaViewer", ex, "Error while open Mapping Resource");
        }
        return null;
    }

    /**
     * Replace the given mapping resource.
     *
     * @return null when worked, a message with description for error, if error.
     */
    @Override
    public final String replaceRun(String configurationName, String runLocation) {
        try {
            if (configurationName == null || runLocation == null) {
                Message.printError("PanoramaViewer", "No input for replace Mapping Resource.");
                return "No input for replace Mapping Resource.";
            }
            ProjectDeclaration[] oldDeclarations = getRuns();
            if (oldDeclarations == null || oldDeclarations.length == 0) {
                Message.printError("PanoramaViewer", "No existing Mapping Resources to replace.");
                return "No existing Mapping Resources to replace.";
            }
            Message.print("PanoramaViewer",
                "Replace Mapping Resource from '" + configurationName + "' to '" + runLocation + "'");

            File f = new File(runLocation);
            File fileLine = f.getParentFile();
            // The run name is the name of the folder that holds the project file. Example:
            // "/data/runA/project.xml" gives "runA". A path without a parent folder throws, and
            // that is reported as the generic error below.
            String runNewName = fileLine.getName();
            Message.print("PanoramaViewer", "New name to use = " + runNewName);

            String runNewNameUsed = isNameRunAlreadyInUse(oldDeclarations, runNewName);
            String runNewLocationUsed = isLocationRunAlreadyInUse(oldDeclarations, f.getPath());
            // Name and location both taken means this run is already registered. The name alone
            // being taken is refused. The location alone being taken is allowed, and the
            // replacement goes ahead.
            if (runNewNameUsed != null && runNewLocationUsed != null) {
                String message = "This Mapping Resource is already available.";
                Message.print("PanoramaViewer", message);
                return message;
            }

            if (runNewNameUsed != null) {
                String message = "This name is already in use.";
                Message.print("PanoramaViewer", message);
                return message;
            }

            Message.print("PanoramaViewer", "The location to the Mapping Resource not exists, "
                + "so we can use the new location.");

            File f2 = new File(configurationName);
            File fileLine2 = f2.getParentFile();
            String oldRunName = fileLine2.getName();
            Message.print("PanoramaViewer", "Not found Mapping Resource name = " + oldRunName);
            boolean isFound = false;
            for (int i = 0; i < oldDeclarations.length; i++) {
                ProjectDeclaration declaration = oldDeclarations[i];
                String name = declaration.getName();
                // The old run is matched by its folder name, ignoring case; only the first match
                // is replaced.
                if (name.equalsIgnoreCase(oldRunName)) {
                    Message.print("PanoramaViewer", "We have the Mapping Resource with name = " + name);
                    Project closeProject = this.getProject();
                    if (closeProject != null) {
                        File fileProjectSelected = closeProject.getProjectFile();
                        // The open project is closed before its declaration is removed, but only
                        // when it is the run being replaced.
                        if (fileProjectSelected.getPath().equals(declaration.getProjectFile())) {
                            closeProject();
                        }
                    }

                    Message.print("PanoramaViewer",
                        "Remove Mapping Resource (when replacing) = " + declaration.getProjectFile());
                    // The old run is removed and the new one added before the open is tried, so if
                    // opening fails those changes stay in place and "not done" is returned.
                    removeRun(declaration);

                    Properties properties = new Properties();
                    properties.setProperty("ProjectFile", f.getPath());
                    ProjectDeclaration newDeclaration = new ProjectDeclaration(runNewName, properties);
                    Message.print("PanoramaViewer", "Adding new declaration '" + f.getPath() + "'");
                    addRun(newDeclaration, true);
                    final Project freshProject = ChooseRunStep.openProject(
                        PanoramaViewer.this, newDeclaration, true, false);
                    if (freshProject != null) {
                        String loginName = this.getContext().getApplication().getUserLoginName();
                        MappingUtil.writeOpenLogObject(freshProject.getProjectDirectory(), loginName);
                        getContext().openWizard("OptimizeMappingResource", null);
                        isFound = true;
                    }
                    break;
                }
            }
            // Null means success; any string is a message for the user. No matching old run also
            // gives "not done".
            return isFound ? null : "Replace Mapping Resource not done.";
        } catch (Exception ex) {
            Message.printError("PanoramaViewer", ex, "Error while replacing Mapping Resource.");
        }
        return "Error while replacing Mapping Resource.";
    }

    /**
     * Create a new Mapping Resource with the given name and project file.
     *
     * @return true if the project file exists and the declaration was handed over to be added
     */
    @Override
    public final boolean createRun(String runNewName, File file, boolean runAlreadyInResources) {
        try {
            if (runNewName == null || file == null) {
                return false;
            }

            if (!file.exists()) {
                return false;
            }

            Message.print("PanoramaViewer",
                "Create Mapping Resource with name '" + runNewName + "' and project-file '" + file.getPath() + "'");

            Properties properties = new Properties();
            properties.setProperty("ProjectFile", file.getPath());
            ProjectDeclaration newDeclaration = new ProjectDeclaration(runNewName, properties);
            Message.print("PanoramaViewer", "Adding Mapping Resource declaration");
            // addRun handles its own exceptions, so true here only means the declaration was
            // handed over, not that the server accepted it.
            addRun(newDeclaration, runAlreadyInResources);
            
            return true;
        } catch (Exception ex) {
            Message.printError("PanoramaViewer", ex, "Error while creating Mapping Resource");
        }
        return false;
    }

    /**
     * Adds the specified Mapping Resource to Mapping Resources.
     *
     * @param declaration The declaration of the Mapping Resource.
     * @param informControlPanel Whether the catalog listeners are informed of the added run.
     */
    public final void addRun(ProjectDeclaration declaration, boolean informControlPanel) {
        try {
            I_Service extensionManager = getContext().getExtensionServer();
            String loginId = getContext().getApplication().getServerLogin().getLoginId();
            extensionManager.process(
                    new AddRunRequest(loginId, declaration));
            // Catalog listeners are told only after the add request returned without an exception.
            // Failures are logged and never reach the caller.
            if (informControlPanel) {
            	informCatalogListenerWhenChangingRuns(new ProjectDeclaration[]{declaration});
            }
        } catch (Exception ex) {
            Message.printError("PanoramaViewer", ex, "Error while adding Mapping Resource");
        }
    }

    /**
     * Edit the open Mapping Resource by triggering the setup (or annotations setup) action.
     * Nothing happens for a group project.
     */
    @Override
    public final void editRun(boolean annotations, String annotationsStepName, boolean activeMeasure) {
    	try {
	        final Project freshProject = getProject();
	
	        if (freshProject == null) {
	            Message.print("PanoramaViewer", "No Mapping Resource is open!");
	            return;
	        }
	        ProjectType type = freshProject.getType();
	        // A group project is skipped without any message.
	        if (!(type instanceof GroupProject)) {
	            JButton component;
	            if (annotations) {
	                component = (JButton) getAction("setup_annotations");
	            } else {
	                component = (JButton) getAction("setup");
	            }
	            // Set only after getAction, because every getAction call resets
	            // annotationsStepName to null and active to false; assigning these before the
	            // lookup would lose both values.
	            this.annotationsStepName = annotationsStepName;
	            this.active = activeMeasure;
	            if (component != null) {
	                // doClick fires the button's action listeners, so the setup runs as if the
	                // user had pressed the button.
	                component.doClick();
	            }
	        }
    	} catch (Exception ex) {
    		Message.printError("PanoramaViewer", ex, "Error while editing Mapping Resource");
    	}
    }
    @Override
    public final void generateDataRun() {
        getContext().openWizard("GenerateDataMappingResource", null);
    }

    @Override
    public final void optimizeImageryRun() {
        getContext().openWizard("ProcessImageryMappingResource", null);
    }

    @Override
    public final void createTemplate() {
        // The same wizard as generateDataRun, started in template mode.
        getContext().openWizard("GenerateDataMappingResource", "Template");
    }

    @Override
    public final void importProcessRun() {
        getContext().openWizard("OptimizeMappingResource", null);
    }
}
