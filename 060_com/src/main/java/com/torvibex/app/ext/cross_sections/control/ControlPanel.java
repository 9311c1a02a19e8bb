/*
 * Acts as the central controller of the cross-sections sidebar. It builds the sidebar panels,
 * holds the open SectionsDataType project and the selected Section, starts the detector-backed
 * background processes and installs section overlays into the photo, 3D and GL viewers. A project
 * moves through one path: openProjectFile or openSectionsDataType calls createSectionsDataType,
 * then dataType.openProject, then prepareViewers and resetAfterProjectChange; closing and deleting
 * end with the same last two steps. A null dataType means no project is open, and most methods
 * return early or return null/false in that case. busy() checks every stored process handle and
 * the export state, and it decides both menu enabling and whether a data-set change may open a
 * project automatically.
 */
package com.torvibex.app.ext.cross_sections.control;

import com.torvibex.app.ext.cross_sections.CrossSectionsExtension;
import com.torvibex.app.ext.cross_sections.datatype.SectionsDataType;
import com.torvibex.app.ext.cross_sections.functions.SelectSection2DFunction;
import com.torvibex.app.ext.cross_sections.functions.SelectSection3DFunction;
import com.torvibex.app.ext.cross_sections.manager.ProfileManager;
import com.torvibex.app.ext.cross_sections.manager.SectionsManager;
import com.torvibex.app.ext.cross_sections.models.ProfileObject;
import com.torvibex.app.ext.cross_sections.models.Section;
import com.torvibex.app.ext.cross_sections.overlay.Sections3DOverlay;
import com.torvibex.app.ext.cross_sections.overlay.SectionsMap2DOverlay;
import com.torvibex.app.ext.cross_sections.process.CalculateAllSlopesViaDetector;
import com.torvibex.app.ext.cross_sections.process.PrepareAllProfilesViaDetector;
import com.torvibex.app.ext.cross_sections.process.PrepareAllSelectionsViaDetector;
import com.torvibex.app.ext.cross_sections.process.PrepareOneProfileViaDetector;
import com.torvibex.app.ext.cross_sections.process.ProcessSectionViaDetector;
import com.torvibex.app.ext.cross_sections.tab.SectionTab;
import com.torvibex.app.ext.cross_sections.tab.models.ProfilePoint;
import com.torvibex.app.ext.cross_sections.models.ProfileSIO;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.app.ext.panorama.publics.IViewerListener;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.TabArea;
import com.torvibex.detection.listeners.DetectorParameterExtListener;
import com.torvibex.detection.listeners.DetectorParameterExtUpdater;
import com.torvibex.detection.model.IParameterListener;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.interactive.path3D.TrajectoryTrimManager;
import com.torvibex.orbitx.interactive.path3D.draw.Mapcanvas2DOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.Mapcanvas3DOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.MapcanvasGLOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawObject;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawUtils;
import com.torvibex.orbitx.interactive.path3D.publics.IOverlayDrawContext;
import com.torvibex.orbitx.interactive.path3D.range.IRangeOfInterest;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterestComponent;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterestObject;
import com.torvibex.orbitx.pointcloud.datatype.PointCloudLayer;
import com.torvibex.orbitx.pointcloud.model.PointCloudSelectionParameters;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.SelectionManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.progress.DefaultProgressMonitor;
import com.torvibex.orbitx.uif.util.project.IManageProject;
import com.torvibex.orbitx.uif.util.project.ManageProjectPanel;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.util.project.OpenProject;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.orbitx.uif.viewer.clip.SliceViewManager;
import com.torvibex.orbitx.uif.viewer.functions.PanFunction3D;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingPointCloudSelectionSettings;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.KeyboardManager;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.PanFunction;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitColor;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * One instance serves as the listener or context for viewer changes, detector parameters, overlay
 * drawing, range of interest, project management and preference changes, so every callback below
 * reads the same dataType and selectedSection fields.
 */
public final class ControlPanel implements IViewerListener, DetectorParameterExtListener,
        IParameterListener, IOverlayDrawContext, IRangeOfInterest, IManageProject,
		PreferenceManager.ChangeListener{

    /**
     * These labels are looked up once, when the class loads, through Settings.getLanguage, and
     * fall back to the English default shown when no translation exists.
     */
    public static final String CROSS_SECTIONS_TAB_VIEWER = Settings.getLanguage("cross_sections.tab.viewer", "Profile Viewer");
    public static final String CROSS_SECTIONS_DIALOG_TITLE = Settings.getLanguage("cross_sections.dialog.title", "Cross Sections");

    public static final String CROSS_SECTIONS_DIALOG_SAVE_TITLE = Settings.getLanguage("cross_sections.dialog.save.title", "Save Profile");
    public static final String CROSS_SECTIONS_DIALOG_OPEN_TITLE = Settings.getLanguage("cross_sections.dialog.open.title", "Open Profile");
    public static final String CROSS_SECTIONS_DIALOG_EXPORT_TITLE = Settings.getLanguage("cross_sections.dialog.export.title", "Export Profile");

    public static final String CROSS_SECTIONS_LABEL = Settings.getLanguage("cross_sections.label", "Profiles");
    public static final String CROSS_SECTIONS_NAME = Settings.getLanguage("cross_sections.name", "Profiles & Cross Sections");

    /**
     * The owning extension supplies the application, desktop, workspace, properties and panorama
     * viewer that the getters below pass on.
     */
    private CrossSectionsExtension extension;
    private JPanel panel;

    /**
     * Filled lazily by getPanoramaViewer and then reused; it stays null until the extension
     * returns a viewer.
     */
    private IPanoramaViewer panoramaViewer;

    private TabArea tabArea;
    private PluginPanel pluginPanel;

    private RangeOfInterestComponent rangeOfInterestComponent;
    private SectionsDataType dataType;
    private SectionTab sectionTab;

    private SectionPanel sectionPanel;
    private ProcessPanel processPanel;
    private ViewSettingsPanel viewSettingsPanel;

    private ManageProjectPanel manageProjectPanel;

    /**
     * Both managers receive this controller in the constructor, so they share its dataType and
     * panels.
     */
    private SectionsManager sectionsManager;
    private ProfileManager profileManager;
    /**
     * These three flags are set only while a project is being opened, closed or deleted.
     * openProjectWithDataSet reads them to ignore data-set selection events caused by that work,
     * which would otherwise start a second open in the middle of it.
     */
    private boolean openingProject;
    private boolean closingProject;
    private boolean deletingProject;

    /**
     * Rebuilt from scratch by prepareViewers and read by renderViewers. It is null until the first
     * prepareViewers call and empty when no project is open.
     */
    private ArrayList<Viewer> viewers;
    private Section selectedSection;
    /**
     * Handles to the most recently started process of each kind, kept so busy() and the
     * preparing/calculating queries can ask whether they are still running. Starting a new process
     * replaces the handle.
     */
    private PrepareAllSelectionsViaDetector prepareAllSelectionsProcess;
    private PrepareAllProfilesViaDetector prepareAllProfilesProcess;
    private PrepareOneProfileViaDetector prepareOneProfileProcess;
    private CalculateAllSlopesViaDetector calculateAllSlopesProcess;
    private ProcessSectionViaDetector processSectionProcess;
    private SelectSection2DFunction selectSection2DFunction;
    private SelectSection3DFunction selectSection3DFunction;

    /**
     * Any exception while building the UI components is logged and not rethrown, so construction
     * continues to the overlay and listener setup. The process panel is built here but is not
     * added to the sidebar panel; its sub-panels are reached through getProfilesPanel,
     * getSlopesPanel and getDeliveryPanel.
     */
    public ControlPanel(CrossSectionsExtension extension) throws Exception{
        this.extension = extension;
        this.sectionsManager = new SectionsManager(this);
        this.profileManager = new ProfileManager(this);
        try {

            // The string key scopes this project panel to the cross-sections extension; the two
            // trailing arguments are passed as null.
            manageProjectPanel = new ManageProjectPanel(getDesktop(), this, "ext_cross_sections",
                    null, null);
            RangeOfInterestObject rangeObject = new RangeOfInterestObject(CROSS_SECTIONS_LABEL);
            // Allows a path to be offered as the reference in the range-of-interest object before
            // the component wraps it.
            rangeObject.setOptionPathAvailable();
            rangeOfInterestComponent = new RangeOfInterestComponent(rangeObject, this);
            sectionTab = new SectionTab(this);
            tabArea = this.extension.getWorkspace().getTabArea();
            // The section tab's component is wrapped in a plugin panel labelled with the viewer
            // tab title; refreshViewerTab adds or removes it from the workspace tab area.
            pluginPanel = new PluginPanel(this.extension, sectionTab.getComponent()).setLabel(CROSS_SECTIONS_TAB_VIEWER);
            processPanel = new ProcessPanel(this);
            processPanel.setPanel();
            sectionPanel = new SectionPanel(this);
            sectionPanel.setPanel();
            viewSettingsPanel = new ViewSettingsPanel(this);
            viewSettingsPanel.setPanel();
            // Stacks the project panel, the section panel and the view-settings panel vertically;
            // the first argument of place is 0 for the project panel and 2 for the other two.
            this.panel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
            panel.add(manageProjectPanel.getComponent(), VerticalLayout.place(0, true));
            panel.add(sectionPanel.getComponent(), VerticalLayout.place(2, true));
            panel.add(viewSettingsPanel.getComponent(), VerticalLayout.place(2, true));
        } catch (Exception e) {
            Message.printError("ControlPanel", e, "Error while create components");
        }
        // The overlay instances are not kept in fields; each receives this controller as its
        // drawing context.
        new SectionsMap2DOverlay(this);
        new Mapcanvas2DOverlay(this);
        new Mapcanvas3DOverlay(this);
        new MapcanvasGLOverlay(this);
        // Brings every panel's enabled state in line with the current project and busy state,
        // which is no project at this point.
        enabledComponents();
        getPreferenceManager().addChangeListener(this);
        this.selectSection2DFunction = new SelectSection2DFunction(this);
        this.selectSection3DFunction = new SelectSection3DFunction(this);
        // Registers for detector parameter changes so detectorParameterExtChanged can update the
        // open project's detector.
        DetectorParameterExtUpdater.addDetectorParameterListener(this);
    }

    public final File getExtensionDirectory(){
        return extension.getExtensionDirectory();
    }

    public final RangeOfInterestComponent getRangeOfInterestComponent(){
        return rangeOfInterestComponent;
    }

    public final CrossSectionsExtension getExtension(){
        return extension;
    }

    public final Application getApplication(){
        return extension.getApplication();
    }

    public final I_OrbitClient getOrbitClient(){
        return getApplication().getOrbitClient();
    }

    public final UIFDesktop getDesktop() {
        return extension.getDesktop();
    }

    public final DataKey getProperties(){
        return extension.getProperties();
    }

    public final DataSetList getDataSetList(){
        return getDesktop().getDataSetList();
    }

    /**
     * Returns the data set currently chosen in the project panel, which can differ from the data
     * set of the open project.
     */
    public final I_DataSet getSelectedDataSet(){
        return manageProjectPanel.getSelectedDataSet();
    }

    /**
     * Does nothing when no panorama viewer is available yet. Once registered, changedViewers
     * rebuilds the viewer list whenever the photo viewers change.
     */
    public final void addPanoramaListeners(){
		IPanoramaViewer viewer = getPanoramaViewer();
		if(viewer != null){
			viewer.addViewerListener(this);
		}
	}

    public final JComponent getComponent(){
        return panel;
    }

    public final SectionsDataType getDataType(){
        return dataType;
    }

    /**
     * Closes the project and its detector window before dropping the reference. It is safe to call
     * when no project is open, and a second call does nothing.
     */
    public final void clearSectionsDataType(){
        if(dataType != null){
            dataType.closeProject();
            processPanel.closeDetectorWindow();
        }
        dataType = null;
    }

    public final KeyboardManager getKeyboardManager(){
        return getDesktop().getViewportFunctionManager().getKeyboardManager();
    }

    public final ViewportFunctionManager getViewportFunctionManager2D(){
        return getDesktop().getViewportFunctionManager();
    }

    public final StandardFunctionGroup getStandardFunctionGroup(){
        return getDesktop().getStandardFunctionGroup();
    }

    public final I_ViewportComponent getViewportComponent2D(){
        return getDesktop().getViewportComponent2D();
    }

    public final I_ViewportComponent getViewportComponent3D(){
        return getDesktop().getViewportFunctionManager3D().getViewportComponent();
    }

    public final ViewerComponent getViewerComponent3D() {
        return getDesktop().getViewerComponent3D();
    }

    public final ViewerComponent getViewerComponentGL() {
        return getDesktop().getViewerComponentGL();
    }

    public final SliceViewManager getSliceViewManager(){
        return getDesktop().getSliceViewManager();
    }

    public final ViewerGroup getViewerGroup(){
        return getDesktop().getViewingManager().getViewerGroup();
    }

    public final Viewer getMap3DViewer() {
        return getViewerComponent3D().getViewer();
    }

    public final ViewportFunctionManager getViewFunctionManager3D(){
        return getMap3DViewer().getViewFunctionManager();
    }

    /**
     * With no section the result is GRAY_7. Otherwise the 3D viewer's background is used, and
     * WHITE is returned when the view definition or its background is missing. For example, a
     * selected section with a null view definition gives WHITE.
     */
    public final Color getBackgroundColor(Section section){
        if(section == null){
            return OrbitColor.GRAY_7;
        }else{
            ViewDefinition definition = getViewerComponent3D().getViewDefinition();
            if(definition == null){
                return Color.WHITE;
            }else{
                Color color = definition.getBackground();
                if(color == null){
                    return Color.WHITE;
                }else{
                    return color;
                }
            }
        }
    }

    public final SelectionManager getSelectionManager(){
        return getDesktop().getSelectionManager();
    }

    public final PreferenceManager getPreferenceManager() {
        return getDesktop().getPreferenceManager();
    }

    public final ObjectList getSelectedObjects(){
        return getSelectionManager().getSelectedObjects();
    }

    public final Color getActiveObjectColor(){
        return getSelectedObjects().getActiveObjectColor();
    }

    public final Color getObjectColor(){
        return getSelectedObjects().getObjectColor();
    }

    public final boolean isView3D(){
        return getDesktop().isView3D();
    }

    /**
     * Returns the view definition of the 2D viewport or the 3D viewport, depending on which view
     * mode the desktop reports as active.
     */
    public final ViewDefinition getViewDefinition(){
        if(!isView3D()){
            return getViewportComponent2D().getViewDefinition();
        }else{
            return getViewportComponent3D().getViewDefinition();
        }
    }

    public final SectionTab getSectionTab(){
        return sectionTab;
    }

    public final SectionsManager getSectionsManager(){
        return sectionsManager;
    }

    public final ProfileManager getProfileManager(){
        return profileManager;
    }

    public final boolean isCrossSectionAlongPath(){
        return sectionPanel.isCrossSectionAlongPath();
    }

    public final boolean isRandomProfile(){
        return sectionPanel.isRandomProfile();
    }

    /**
     * Only a strictly positive repeat interval counts as valid, so 0.0 or a negative value gives
     * false. A NaN interval also gives false, because the comparison fails.
     */
    public final boolean hasCorrectInterval(){
        if(sectionPanel.getRepeatInterval() > 0.){
            return true;
        }else{
            return false;
        }
    }

    /**
     * The thickness follows the same rule: 0.5 passes, while 0.0 and negative values fail.
     */
    public final boolean hasCorrectThickness(){
        if(sectionPanel.getSectionThickness() > 0.){
            return true;
        }else{
            return false;
        }
    }

    public final void setNewZ(double newZ){
        sectionPanel.setNewZ(newZ);
    }

    public final I_DataSet getPathDataSet(){
        return sectionPanel.getPathDataSet();
    }

    public final boolean canOverlay(){
        return sectionPanel.canOverlay();
    }

    public final DefaultProgressMonitor getProgressMonitorCreateSelectionFile(){
        return sectionPanel.getProgressMonitorCreateSelectionFile();
    }

    public final String getPathLength(){
        return sectionPanel.getPathLength();
    }

    public final boolean showPointCloud(){
        return viewSettingsPanel.showPointCloud();
    }

    public final boolean showPointCloudFiltered(){
        return viewSettingsPanel.showPointCloudFiltered();
    }

    public final boolean showDistancesAndSlopes(){
        return viewSettingsPanel.showDistancesAndSlopes();
    }

    public final Color getOverlayNextColor(){
        return viewSettingsPanel.getColorOverlayNext();
    }

    public final boolean isOverlayNext(){
        return viewSettingsPanel.isOverlayNext();
    }

    public final Color getOverlayPreviousColor(){
        return viewSettingsPanel.getColorOverlayPrevious();
    }

    public final boolean isOverlayPrevious(){
        return viewSettingsPanel.isOverlayPrevious();
    }

    public final boolean showPaths(){
        return viewSettingsPanel.showPaths();
    }

    public final boolean showWidthObjects(){
        return viewSettingsPanel.showWidthObjects();
    }

    public final boolean showProfileBoundingBox(){
        return viewSettingsPanel.showProfileBoundingBox();
    }

    public final boolean showProfile(){
        return viewSettingsPanel.showProfile();
    }

    public final boolean pointSequenceFromLeftToRight(){
        return viewSettingsPanel.pointSequenceFromLeftToRight();
    }

    public final JPanel getProfilesPanel(){
        return processPanel.getProfilesPanel();
    }

    public final JPanel getSlopesPanel(){
        return processPanel.getSlopesPanel();
    }

    public final JPanel getDeliveryPanel(){
        return processPanel.getDeliveryPanel();
    }

    public final boolean isDrawProfile(){
        return processPanel.isDrawProfile();
    }

    public final boolean isPointCloudSelected(){
        return processPanel.isPointCloudSelected();
    }

    public final boolean isCurrentSectionSelected(){
        return processPanel.isCurrentSectionSelected();
    }

    public final void clearProcessPanel(){
        processPanel.clearPanel();
    }

    public final void setLabelProfilePoints(){
        if(processPanel != null){
            processPanel.setLabelProfilePoints();
        }
    }

    public final void createReport(String name){
        processPanel.createReport(name);
    }

    /**
     * Passing true adds the plugin panel to the tab area and brings it to the front; passing false
     * removes it.
     */
    public final void refreshViewerTab(boolean add){
        if(add){
            tabArea.addPanel(pluginPanel);
            tabArea.showPanel(pluginPanel);
        }else{
            tabArea.removePanel(pluginPanel);
        }
    }

    private void renderViewport2D(){
        I_ViewportComponent viewportComponent2D = getViewportComponent2D();
        viewportComponent2D.render();
    }

    /**
     * Forces a render of each viewer collected by prepareViewers. Null viewers and viewers without
     * a view component are skipped, and a null list renders nothing.
     */
    private void renderViewers(){
        if(viewers != null){
            for(int i = 0 ; i < viewers.size() ; i++){
                Viewer viewer = viewers.get(i);
                if(viewer != null){
                    if(viewer.getViewComponent() != null){
                        viewer.getViewComponent().render(true);
                    }
                }
            }
        }
    }

    /**
     * true runs the section tab's full viewer processing; false only repaints it.
     */
    public final void repaintSectionViewer(boolean processViewer){
        if(processViewer){
            sectionTab.processViewer();
        }else{
            sectionTab.repaintViewer(true);
        }
    }

    public final void repaintSectionViewer(){
        sectionTab.repaintSectionViewer();
    }

    /**
     * Updates the section tab first and then the photo/3D/GL viewers and the 2D viewport, so the
     * overlays see the refreshed section state.
     */
    public final void repaintAll(boolean processViewer){
        repaintSectionViewer(processViewer);
        renderViewers();
        renderViewport2D();
    }

    /**
     * Renders only the map-side views and leaves the section tab untouched.
     */
    public final void repaintAll(){
        renderViewers();
        renderViewport2D();
    }

    /**
     * Activates the section-picking function for the view mode now in use. It is set only when not
     * already active, so repeated calls do not restart it.
     */
    public final void setSelectFunction(){
        if(!isView3D()){
            if(!getViewportFunctionManager2D().isActiveFunction(selectSection2DFunction)){
                getViewportFunctionManager2D().setActiveFunction(selectSection2DFunction);
            }
        }else{
            if(!getViewFunctionManager3D().isActiveFunction(selectSection3DFunction)){
                getViewFunctionManager3D().setActiveFunction(selectSection3DFunction);
            }
        }
    }

    /**
     * Falls back to the pan function only when the section-picking function is the active one, so
     * a function the user chose in the meantime is left alone.
     */
    public final void clearSelectFunction(){
        if(!isView3D()){
            if(getViewportFunctionManager2D().isActiveFunction(selectSection2DFunction)){
                PanFunction panFunction = (PanFunction) getViewportFunctionManager2D().findFunction(PanFunction.class);
                getViewportFunctionManager2D().setActiveFunction(panFunction);
            }
        }else{
            if(getViewFunctionManager3D().isActiveFunction(selectSection3DFunction)){
                PanFunction3D panFunction3D = (PanFunction3D) getViewFunctionManager3D().findFunction(PanFunction3D.class);
                getViewFunctionManager3D().setActiveFunction(panFunction3D);
            }
        }
    }

    /**
     * Removes the profile OVF file through the sections manager, then updates the views and the
     * enabled state so they show the missing profile.
     */
    public final void deleteProfile(){
        sectionsManager.deleteProfileOVFFile();
        repaintAll(true);
        enabledComponents();
    }

    /**
     * Resets the section tab viewer to the selected section before refreshing the panels.
     * refreshSection2 below does the same panel refresh without resetting the viewer.
     */
    public final void refreshSection(){
        sectionTab.resetViewer(getSelectedSection());
        processPanel.setPanel();
        viewSettingsPanel.setPanel();
        enabledComponents();
    }

    public final void refreshSection2(){
        processPanel.setPanel();
        viewSettingsPanel.setPanel();
        enabledComponents();
    }

    /**
     * Runs after a detector process finishes. The sections are refreshed from the given data type,
     * then the profile objects are rebuilt under the progress monitor, then the viewer list and
     * overlays are prepared, and last everything is repainted, including the section tab
     * processing.
     */
    public final void refreshAfterDetector(SectionsDataType dataType, DefaultProgressMonitor progressMonitor){
        SectionsManager sectionsManager = getSectionsManager();
        sectionsManager.refreshSections(dataType);
        sectionsManager.processProfileObjects(dataType, progressMonitor);
        prepareViewers();
        repaintAll(true);
    }

    public final void setXLengthFromMapcanvas(double xMapcanvas){
        sectionTab.setXLengthFromMapcanvas(xMapcanvas);
    }

    public final ArrayList<ProfilePoint> getSortProfilePoints(){
        return sectionTab.getSortProfilePoints();
    }

    public final String getWidthValue(){
        return sectionTab.getWidthValue();
    }

    public final String getHeightValue(){
        return sectionTab.getHeightValue();
    }

    /**
     * Set only through setSelectedSection; null means no section is chosen.
     */
    public final Section getSelectedSection(){
        return selectedSection;
    }

    public final BufferedImage getCurrentSnapshot(){
        return sectionTab.getCurrentSnapshot();
    }

    /**
     * Returns true only when a project is open, a section is selected, that section has a profile
     * object with an OVF file name, and the data type yields at least one profile point for that
     * file. Any missing link in that chain gives false.
     */
    public final boolean hasProfile(){
        if(dataType == null){
            return false;
        }else{
            if(selectedSection == null){
                return false;
            }else{
                ProfileObject profileObject = selectedSection.getProfileObject();
                if(profileObject == null){
                    return false;
                }else{
                    String ovfFilename = profileObject.getProfileOvfFileName();
                    if(ovfFilename == null){
                        return false;
                    }else{
                        ArrayList<ProfileSIO> profilePoints = ProfileManager.getProfilePointsFromDataSet(dataType, ovfFilename);
                        if(profilePoints.size() == 0){
                            return false;
                        }else{
                            return true;
                        }
                    }
                }
            }
        }
    }

    /**
     * A non-null section is processed at once with process(null). That process object is not
     * stored, so busy() does not see it. The section tab is re-centred even when the section is
     * cleared to null.
     */
    public final void setSelectedSection(Section selectedSection){
        this.selectedSection = selectedSection;
        if(this.selectedSection != null){
            ProcessSectionViaDetector process = new ProcessSectionViaDetector(this, dataType, this.selectedSection);
            process.process(null);
        }
        sectionTab.setPanelCenter();
    }

    /**
     * Unlike setSelectedSection, the process is started through startProcess and kept in
     * processSectionProcess, so processingSection and busy() can follow it.
     */
    public final void startProcessingSection(Section section){
        processSectionProcess = new ProcessSectionViaDetector(this, dataType, section);
        processSectionProcess.startProcess();
    }

    /**
     * Returns false both when no section process was ever started and when the last one has
     * finished.
     */
    public final boolean processingSection(){
        if(processSectionProcess != null){
            if(processSectionProcess.processing()){
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing without a project. The point-cloud selection display is cleared before the new
     * process starts, and the new handle replaces the previous one.
     */
    public final void prepareAllSelections(DefaultProgressMonitor progressMonitor){
        if(dataType == null){
            return;
        }
        clearPointcloudParameters();
        this.prepareAllSelectionsProcess = new PrepareAllSelectionsViaDetector(this, dataType, progressMonitor);
        prepareAllSelectionsProcess.startProcess();
    }

    public final boolean preparingAllSelections(){
        if(prepareAllSelectionsProcess != null){
            if(prepareAllSelectionsProcess.processing()){
                return true;
            }
        }
        return false;
    }

    /**
     * Follows the same pattern as prepareAllSelections: a project is required, the point-cloud
     * display is cleared, and the process handle is kept for busy().
     */
    public final void prepareAllProfiles(DefaultProgressMonitor progressMonitor){
        if(dataType == null){
            return;
        }
        clearPointcloudParameters();
        this.prepareAllProfilesProcess = new PrepareAllProfilesViaDetector(this, dataType, progressMonitor);
        prepareAllProfilesProcess.startProcess();
    }

    public final boolean preparingAllProfiles(){
        if(prepareAllProfilesProcess != null){
            if(prepareAllProfilesProcess.processing()){
                return true;
            }
        }
        return false;
    }

    /**
     * Prepares the profile for the section selected at call time; the section is passed to the
     * process when it is created.
     */
    public final void prepareOneProfile(DefaultProgressMonitor progressMonitor){
        if(dataType == null){
            return;
        }
        clearPointcloudParameters();
        prepareOneProfileProcess = new PrepareOneProfileViaDetector(this, dataType, getSelectedSection(), progressMonitor);
        prepareOneProfileProcess.startProcess();
    }

    public final boolean preparingOneProfile(){
        if(prepareOneProfileProcess != null){
            if(prepareOneProfileProcess.processing()){
                return true;
            }
        }
        return false;
    }

    /**
     * Requires a project; the slope calculation is tracked through calculateAllSlopesProcess.
     */
    public final void calculateAllSlopes(DefaultProgressMonitor progressMonitor){
        if(dataType == null){
            return;
        }
        clearPointcloudParameters();
        calculateAllSlopesProcess = new CalculateAllSlopesViaDetector(this, dataType, progressMonitor);
        calculateAllSlopesProcess.startProcess();
    }

    public final boolean calculatingAllSlopes(){
        if(calculateAllSlopesProcess != null){
            if(calculateAllSlopesProcess.processing()){
                return true;
            }
        }
        return false;
    }

    /**
     * Reports false when the process panel does not exist, so busy() works even if the constructor
     * failed to build it.
     */
    public final boolean exportingProfiles(){
        if(processPanel == null){
            return false;
        }else{
            return processPanel.exportingProfiles();
        }
    }

    /**
     * Returns true as soon as any tracked process is running or an export is in progress. The
     * result decides the project-menu enabling in enabledComponents and blocks automatic project
     * opening in openProjectWithDataSet.
     */
    public final boolean busy(){
        if(preparingAllSelections()){
            return true;
        }
        if(preparingAllProfiles()){
            return true;
        }
        if(preparingOneProfile()){
            return true;
        }
        if(calculatingAllSlopes()){
            return true;
        }
        if(processingSection()){
            return true;
        }
        if(exportingProfiles()){
            return true;
        }
        return false;
    }

    /**
     * When both CRS strings are equal, the same coordinate object is returned without a copy.
     * Otherwise a copy of the input is transformed and wrapped in a new 2D coordinate. crsIn must
     * not be null because equals is called on it.
     */
    public static Coord2dDouble transformCoordinate(Coord2dDouble coord2d, String crsIn, String crsOut){
		Coord2dDouble coord2dNew;
		if(crsIn.equals(crsOut)){
			 coord2dNew = coord2d;
			 return coord2dNew;
		}
		CRSTransform crsTransform = new CRSTransform(crsIn, crsOut);
		coord2dNew = Coord2dDouble.fromCoordinate(crsTransform.transform(coord2d.copy()));
        return coord2dNew;
    }

    /**
     * This is the 3D counterpart of the method above, with the same rules: equal CRS strings
     * return the input instance, and different ones transform a copy.
     */
    public static Coord3dDouble transformCoordinate(Coord3dDouble coord3d, String crsIn, String crsOut){
		Coord3dDouble coord3dNew;
		if(crsIn.equals(crsOut)){
			 coord3dNew = coord3d;
			 return coord3dNew;
		}
		CRSTransform crsTransform = new CRSTransform(crsIn, crsOut);
		coord3dNew = Coord3dDouble.fromCoordinate(crsTransform.transform(coord3d.copy()));
        return coord3dNew;
    }

    /**
     * Clears the sections manager and rebuilds each panel from the current dataType. The project
     * name field is set to empty when no project is open, and the open-project list is refreshed.
     * Every open, close and delete path ends here.
     */
    private void resetAfterProjectChange(){
        sectionsManager.clearManager();
        clearPointcloudParameters();
        sectionPanel.setPanel();
        viewSettingsPanel.setPanel();
        processPanel.setPanel();
        processPanel.fillParameters();
        processPanel.clearPanel();
        sectionTab.setTab();
        enabledComponents();
        if(dataType == null){
            manageProjectPanel.setTextFieldNameProject("");
        }else{
            manageProjectPanel.setTextFieldNameProject(dataType.getNameProject());
        }
        updateOpenListManager();
    }

    public final void setSectionTab() {
        sectionTab.setTab();
        enabledComponents();
    }

	/**
	 * Lets the project panel choose a data set only when no project is open yet, so an open
	 * project is not replaced when the sidebar first appears.
	 */
	public final void selectDataSetInComboBoxWhenOpeningSidebarFirstTime(){
		if(dataType == null){
			manageProjectPanel.selectDataSetInComboBoxWhenOpeningSidebarFirstTime();
		}
	}

    /**
     * busy() is evaluated once here and passed to the project menu, so the menu items reflect
     * whether any process or export is running.
     */
    public final void enabledComponents() {
        sectionPanel.enabledComponents();
        viewSettingsPanel.enabledComponents();
        processPanel.enabledComponents();
        sectionTab.enabledComponents();
        manageProjectPanel.enabledMenuItems(busy());
    }

    public final void resetButtonCancelPrepareAllSelections(){
        sectionPanel.resetButtonCancelPrepareAllSelections();
    }

    public final void resetButtonCancelPrepareAllProfiles(){
        processPanel.resetButtonCancelPrepareAllProfiles();
    }

    public final void resetButtonCancelPrepareOneProfile(){
        processPanel.resetButtonCancelPrepareOneProfile();
    }

    public final void resetButtonCancelCalculateAllSlopes(){
        processPanel.resetButtonCancelCalculateAllSlopes();
    }

    public final void setSectionAfterProcess(){
        sectionPanel.setSectionAfterProcess();
    }

    /**
     * The point-cloud display is cleared while the old dataType still exists, because
     * clearPointcloudParameters does nothing once dataType is null. Only then is the old project
     * closed and a new, empty data type created.
     */
    private void createSectionsDataType(){
        clearPointcloudParameters();
        clearSectionsDataType();
        dataType = new SectionsDataType(this);
    }

    /**
     * The argument is used as a file path and a missing file returns silently. openingProject is
     * reset in finally, so an exception during open cannot leave it set. When open reports
     * failure, the new data type is discarded; in both cases the viewers and panels are rebuilt
     * for the resulting state.
     */
    private void openProjectFile(String opcFileName, boolean isMenu) throws Exception{
        File oprFile = new File(opcFileName);
        if(!oprFile.exists()){
            return;
        }
        createSectionsDataType();
        boolean set;
        openingProject = true;
        try {
            set = dataType.openProject(oprFile, this, isMenu);
        } finally {
            openingProject = false;
        }
        if(!set){
            clearSectionsDataType();
        }else{
            addProfileToRecentManager(dataType.getRecentFileName());
        }
        prepareViewers();
        resetAfterProjectChange();
    }

    /**
     * A null or missing project file shows the no-project error dialog and changes nothing.
     * Otherwise the source point-cloud file name is derived from the project file before opening,
     * and a successful open is added to the recent list.
     */
    public final void openSectionsDataType(File oprFile){
    	if(oprFile == null || !oprFile.exists()){
			ManageProjectUtils.showErrorNoProjectFile(CROSS_SECTIONS_DIALOG_TITLE);
    		return;
		}
		Message.print("ControlPanel", "Open sections datatype with opr-file '" + oprFile.getPath() + "'");
        createSectionsDataType();
        openingProject = true;
        String opcFileName = SectionsDataType.getSourceFile(oprFile);
        boolean set = dataType.openProject(oprFile, opcFileName, this);
        openingProject = false;
        if(!set){
            clearSectionsDataType();
        }else{
            addProfileToRecentManager(dataType.getRecentFileName());
        }
        prepareViewers();
        resetAfterProjectChange();
    }

    /**
     * Does nothing without a project. Errors while saving are logged and not rethrown.
     */
    public final void saveTypeProfile(int currentProfile){
        try {
            if (dataType == null) {
                return;
            }else{
                dataType.saveTypeProfile(currentProfile);
            }
        } catch (Exception e) {
            Message.printError("ControlPanel", e, "Error while saving the type profile");
        }
    }

    /**
     * Follows the same guard and error handling as saveTypeProfile, applied to the width option.
     */
    public final void saveWidthOption(int widthOption){
        try {
            if (dataType == null) {
                return;
            }else{
                dataType.saveWidthOption(widthOption);
            }
        } catch (Exception e) {
            Message.printError("ControlPanel", e, "Error while saving the width option");
        }
    }

    /**
     * The along-path mode saves the full set of section and overlay settings. Random-profile mode
     * saves only thickness, height, class filters and the display settings that apply to it.
     * Numeric panel values are turned into strings by concatenation; for example, a repeat
     * interval of 5.0 is stored as "5.0".
     */
    public final void saveProperties(boolean updateSelectedObjects){
        try {
            if (dataType == null) {
                return;
            } else {
				if(isCrossSectionAlongPath()){
	                String section_offset_on_the_path = "" + sectionPanel.getRepeatOffset();
	                String section_repeat_on_the_path = "" + sectionPanel.getRepeatInterval();
	                String section_width_option = "" + sectionPanel.getSectionWidthOption();
	                String section_fixed_width = "" + sectionPanel.getSectionFixedWidth();
	                String section_offset_along_the_path_to_left = "" + sectionPanel.getSectionOffsetLeftWidth();
					String section_offset_along_the_path_to_right = "" + sectionPanel.getSectionOffsetRightWidth();
	                String section_thickness = "" + sectionPanel.getSectionThickness();
	                String section_height = "" + sectionPanel.getSectionHeight();
	                String classes_to_include = sectionPanel.getClassesInclude();
	                String classes_to_exclude = sectionPanel.getClassesExclude();
	                String settings_show_overlay_next = viewSettingsPanel.getOverlayNext();
	                String settings_overlay_next_color = viewSettingsPanel.getOverlayNextColor();
	                String settings_show_overlay_previous = viewSettingsPanel.getOverlayPrevious();
	                String settings_overlay_previous_color = viewSettingsPanel.getOverlayPreviousColor();
					String settings_show_distances_and_slopes = viewSettingsPanel.getShowDistancesAndSlopes();
					String settings_show_point_cloud = viewSettingsPanel.getShowPointCloud();
					String settings_show_with_object = viewSettingsPanel.getShowWidthObjects();
	                String settings_show_profile_bounding_box = viewSettingsPanel.getShowProfileBoundingBox();
					String settings_show_profile = viewSettingsPanel.getShowProfile();
	                String settings_point_sequence_from_left_to_right = viewSettingsPanel.getPointSequenceFromLeftToRight();
					dataType.setSettingsManagerAlongPath(
	    					section_offset_on_the_path, section_repeat_on_the_path, section_width_option, section_fixed_width,
	    					section_offset_along_the_path_to_left, section_offset_along_the_path_to_right,
	    					section_thickness, section_height,
	    					classes_to_include, classes_to_exclude,
	    					settings_show_overlay_next, settings_overlay_next_color,
	    					settings_show_overlay_previous, settings_overlay_previous_color,
							settings_show_distances_and_slopes, settings_show_point_cloud, settings_show_with_object,
	                        settings_show_profile_bounding_box, settings_show_profile,
							settings_point_sequence_from_left_to_right);
		    	}else{
	                String section_thickness = "" + sectionPanel.getSectionThickness();
	                String section_height = "" + sectionPanel.getSectionHeight();
	                String classes_to_include = sectionPanel.getClassesInclude();
	                String classes_to_exclude = sectionPanel.getClassesExclude();
					String settings_show_distances_and_slopes = viewSettingsPanel.getShowDistancesAndSlopes();
					String settings_show_point_cloud = viewSettingsPanel.getShowPointCloud();
	                String settings_show_profile_bounding_box = viewSettingsPanel.getShowProfileBoundingBox();
					String settings_show_profile = viewSettingsPanel.getShowProfile();
	                String settings_point_sequence_from_left_to_right = viewSettingsPanel.getPointSequenceFromLeftToRight();
	    			dataType.setSettingsManagerRandom(
	        					section_thickness, section_height,
	        					classes_to_include, classes_to_exclude,
								settings_show_distances_and_slopes, settings_show_point_cloud,
	                            settings_show_profile_bounding_box, settings_show_profile,
								settings_point_sequence_from_left_to_right);
		    	}
                // Passing true also makes the data type update its selected objects after the
                // settings are stored.
                if(updateSelectedObjects){
                    dataType.updateGetSelectedObjects();
                }
            }
        } catch (Exception e) {
            Message.printError("ControlPanel", e, "Error while saving the properties");
        }
    }

    /**
     * closingProject is set for the whole sequence and reset in finally, so openProjectWithDataSet
     * ignores data-set events caused by closing. The point-cloud display is cleared before the
     * data type is dropped, for the reason given at createSectionsDataType.
     */
    private void closeProject(){
		try {
			closingProject = true;
			clearPointcloudParameters();
			clearSectionsDataType();
			prepareViewers();
			resetAfterProjectChange();
		} catch (Exception e) {
			Message.printError("ControlPanel", e, "Error while close project");
		} finally {
			closingProject = false;
		}
    }

    public final void updateOpenListManager(){
        manageProjectPanel.updateOpenListManager();
    }

    public final void addProfileToRecentManager(String oprFileName){
        manageProjectPanel.addProjectToRecentManager(oprFileName);
    }

    public final void removeProfileFromRecentManager(String oprFileName){
        manageProjectPanel.removeProjectFromRecentManager(oprFileName);
    }

    /**
     * Caches the first non-null viewer the extension returns. While the result is null, each call
     * asks the extension again.
     */
    public final IPanoramaViewer getPanoramaViewer(){
        if(panoramaViewer == null){
            panoramaViewer = extension.getPanoramaViewer();
        }
        return panoramaViewer;
    }

    /**
     * Both of these calls pass the panorama viewer, which may be null, on to MoMaDataType.
     */
    public final double getHeightAdjustment(double x){
        return MoMaDataType.getHeightAdjustment(getPanoramaViewer(), x);
    }

    public final String getNameProject(){
        return MoMaDataType.getProjectName(getPanoramaViewer());
    }

    /**
     * Works on the data type passed in rather than the field. It returns null when that data type
     * has no point-cloud modifier set.
     */
    public final PointCloudLayer.RenderParameters getPointcloudRenderParameters(SectionsDataType dataType){
        ModifierSet modifierSet = dataType.getModifierSetPointCloud();
        if(modifierSet == null){
            return null;
        }else{
            return dataType.getRenderParametersPointCloud(modifierSet);
        }
    }

    /**
     * Sending the action with an empty argument array resets the point-cloud selection panel.
     * Without a project nothing is sent, and errors are logged.
     */
    public final void clearPointcloudParameters(){
        try {
            if (dataType == null) {
                return;
            }
            extension.getApplication().doAction("changePointCloudSelectionPanel", new Object[0]);
        } catch (Exception e) {
            Message.printError("ControlPanel", e, "Error while clear point cloud parameters.");
        }
    }

    /**
     * The list is replaced before the null check, so with no project renderViewers finds an empty
     * list. For each photo viewer, the 3D viewer and the GL viewer, a Sections3DOverlay is added
     * only when none is already present, so repeated calls never stack duplicate overlays. Each
     * viewer is then added to the list.
     */
    public final void prepareViewers(){
    	viewers = new ArrayList<>();
        if(dataType == null){
            return;
        }
        IPanoramaViewer panoramaViewer = getPanoramaViewer();
        if(panoramaViewer != null){
        	int nb_2d = panoramaViewer.getPhotoViewerCount();
			Viewer viewer_2d;
			IPhotoViewer photoViewer;
			I_ViewportOverlay overlays[];
			I_ViewportOverlay overlay;
			boolean exist;
			// Photo viewers that return null are skipped, so the list can hold fewer entries than
			// getPhotoViewerCount reports.
			for(int i = 0 ; i < nb_2d ; i++){
				photoViewer = panoramaViewer.getPhotoViewer(i);
				if(photoViewer != null){
					viewer_2d = photoViewer.getSpatialViewer();
					overlays = viewer_2d.getViewComponent().getDynamicViewOverlays();
					exist = false;
					for(int j = 0 ; j < overlays.length ; j++){
						overlay = overlays[j];
						if(overlay instanceof Sections3DOverlay){
							exist = true;
						}
					}
					if(!exist){
						Message.print("ControlPanel", "Add dynamic view overlay '" + Sections3DOverlay.class.getSimpleName() + "'");
						Sections3DOverlay sections3dOverlay = new Sections3DOverlay(this);
						viewer_2d.getViewComponent().addDynamicViewOverlay(sections3dOverlay);
					}
					viewers.add(viewer_2d);
				}
			}
        }
        ViewerComponent viewerComponent3D = getViewerComponent3D();
        if(viewerComponent3D != null){
        	I_ViewportOverlay overlays[] = viewerComponent3D.getDynamicViewOverlays();
        	I_ViewportOverlay overlay;
			boolean exist = false;
			for(int j = 0 ; j < overlays.length ; j++){
				overlay = overlays[j];
				if(overlay instanceof Sections3DOverlay){
					exist = true;
				}
			}
			if(!exist){
				Message.print("ControlPanel", "Add dynamic view overlay '" + Sections3DOverlay.class.getSimpleName() + "'");
				Sections3DOverlay sections3dOverlay = new Sections3DOverlay(this);
            	viewerComponent3D.addDynamicViewOverlay(sections3dOverlay);
            }
            viewers.add(viewerComponent3D.getViewer());
        }
        ViewerComponent viewerComponentGL = getViewerComponentGL();
        if(viewerComponentGL != null){
        	I_ViewportOverlay overlays[] = viewerComponentGL.getDynamicViewOverlays();
        	I_ViewportOverlay overlay;
			boolean exist = false;
			for(int j = 0 ; j < overlays.length ; j++){
				overlay = overlays[j];
				if(overlay instanceof Sections3DOverlay){
					exist = true;
				}
			}
			if(!exist){
				Message.print("ControlPanel", "Add dynamic view overlay '" + Sections3DOverlay.class.getSimpleName() + "'");
				Sections3DOverlay sections3dOverlay = new Sections3DOverlay(this);
            	viewerComponentGL.addDynamicViewOverlay(sections3dOverlay);
            }
            viewers.add(viewerComponentGL.getViewer());
        }
        // Shows the selected section's point-cloud selection only when a section is selected,
        // point clouds are to be shown, a data set is chosen and the section's ops file exists. In
        // every other case the empty-argument action resets the selection panel.
        Message.print("ControlPanel", "Set pointcloud parameters");
        try {
            SectionsDataType dataType = this.dataType;
            if (selectedSection == null) {
                extension.getApplication().doAction("changePointCloudSelectionPanel", new Object[0]);
            } else if (!showPointCloud()) {
                extension.getApplication().doAction("changePointCloudSelectionPanel", new Object[0]);
            } else {
                I_DataSet dataSet = getSelectedDataSet();
                if (dataSet == null) {
                    extension.getApplication().doAction("changePointCloudSelectionPanel", new Object[0]);
                } else {
                    // The selection file is looked up by section number, so each section has its
                    // own ops file.
                    String opsFileName = dataType.getSelectionOpsFileName(selectedSection.getNumber());
                    if (!FileSystem.exists(opsFileName)) {
                        extension.getApplication().doAction("changePointCloudSelectionPanel", new Object[0]);
                    } else {
                        String tabName = "SelectHighlight";
                        String forceStyle = "OutsideNormal";
                        Color selectColorOverride = PointCloudSelectionParameters.DEFAULT_SELECT_COLOR;
                        // The settings below set the tab name, a forced style and the default
                        // select colour for the highlight, and they are passed with the data set
                        // and the ops file name.
                        ViewingPointCloudSelectionSettings viewSettings = new ViewingPointCloudSelectionSettings(false);
                        viewSettings.setViewSettings(tabName, forceStyle, selectColorOverride, null);
                        extension.getApplication().doAction("changePointCloudSelectionPanel", new Object[]{
                                dataSet, opsFileName, viewSettings});
                    }
                }
            }
        } catch (Exception e) {
            Message.printError("ControlPanel", e, "Error while set pointcloud parameters");
        }
    }

	/**
	 * Rebuilding the viewer list installs the section overlay in any photo viewer added since the
	 * last call.
	 */
	@Override
	public void changedViewers(IPanoramaViewer viewer){
		prepareViewers();
	}

	@Override
	public void changedViewerMode(IPanoramaViewer viewer, IPhotoViewer photoViewer){
	}

	/**
	 * Returns true only when both the sidebar and this extension's plugin panel are visible.
	 */
	public final boolean sidebarOpen(){
		if (!extension.isSidebarVisible()) {
			return false;
		} else if (!extension.isPluginPanelVisible()) {
			return false;
		} else {
			return true;
		}
	}

	/*
    * Preference Manager ChangeListener
    */
	@Override
	public void packageAdded(PreferenceManager preferenceManager, String packageRef){
	}

	/**
	 * Only changes to the "uif" preference package relabel the section panel; other packages are
	 * ignored.
	 */
	@Override
	public void packageChanged(PreferenceManager preferenceManager, String packageRef){
		if(packageRef != null && packageRef.equals("uif")){
			sectionPanel.setLabels();
		}
	}

	@Override
	public void packageKeyChanged(PreferenceManager preferenceManager, String packageRef, String key){
	}

	@Override
	public void packageRemoved(PreferenceManager preferenceManager, String packageRef){
	}

	/*
	 * IManageProject
	 */
	@Override
	public File getProjectFile(){
		// Returns null when no project is open.
		if (dataType == null) {
			return null;
		} else {
			return dataType.getProjectFile();
		}
	}

	/**
	 * Resolves the project file for a data-set name through SectionsDataType, whether or not a
	 * project is open.
	 */
	@Override
	public File checkProjectFile(String dataSetName){
		return SectionsDataType.getPathOprFile(dataSetName);
	}

	@Override
	public  ArrayList<OpenProject>  getProjectFiles(String dataSetName){
		return SectionsDataType.getOprFiles(dataSetName);
	}

	/**
	 * An open project is exactly a non-null dataType.
	 */
	@Override
	public boolean hasProject(){
		if (dataType == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * With no project open, every file is reported as not open.
	 */
	@Override
	public boolean isProjectFileOpen(File projectFile){
		if (dataType != null) {
			return dataType.sameOprFile(projectFile);
		}
		return false;
	}

	/**
	 * Reopens from the current project's point-cloud file when a project is open, otherwise from
	 * the data set selected in the project panel. With neither available nothing happens, and
	 * errors are logged.
	 */
	@Override
	public void newMenuAction(){
		try {
			if (dataType != null) {
				openProjectFile(dataType.getOpcFileName(), false);
			} else {
				I_DataSet dataSet = getSelectedDataSet();
				if (dataSet != null) {
					openProjectFile(dataSet.getDataSetName(), false);
				}
			}
		} catch (Exception e) {
			Message.printError("ControlPanel", e, "Error while create new project");
		}
	}

	/**
	 * Runs only after the confirmation dialog returns 1. The project directory is read before
	 * clearSectionsDataType sets dataType to null. The entry is then removed from the recent list,
	 * the project and viewers are cleared, and the directory is deleted. The finally block
	 * rebuilds the panels and resets deletingProject even if the deletion throws.
	 */
	@Override
	public void deleteMenuAction(){
		try {
			if (dataType != null) {
				Message.printError("ControlPanel", "Delete current profile");
				String message = Settings.getLanguage("cross_sections.datatype.question.dialog.delete.message", "Do you want delete the current profile!");
				int result = MessageDialog.showQuestionDialog(panel, message, CROSS_SECTIONS_DIALOG_TITLE, 1);
				if (result == 1) {
					deletingProject = true;
					try {
						File directory = dataType.getProjectDirectory();
						removeProfileFromRecentManager(dataType.getRecentFileName());
						clearPointcloudParameters();
						clearSectionsDataType();
					    prepareViewers();
						DetectionUtils.deleteProjectDirectory(directory);
					} finally {
						resetAfterProjectChange();
						deletingProject = false;
					}
				}
			}
		} catch (Exception e) {
			Message.printError("ControlPanel", e, "Error while delete project");
		}
	}

	@Override
	public void closeMenuAction(){
		closeProject();
	}

	/**
	 * After opening, the view zooms to the path data set.
	 */
	@Override
	public void openProject(File oprFile){
		openSectionsDataType(oprFile);
		sectionPanel.zoomToPathDataSet(true);
	}

	/**
	 * Returns at once while a project is being opened, and a null data set closes the current
	 * project. Otherwise it opens automatically only when the plugin panel is showing, no close or
	 * delete is in progress, nothing is busy, checkOpc accepts the file and the file differs from
	 * the open project's. For example, selecting the data set that is already open leaves it
	 * unchanged. The zoom runs in every case that passes the first two checks.
	 */
	@Override
	public void openProjectWithDataSet(I_DataSet dataSet){
		try {
			if (openingProject) {
				return;
			}
			if (dataSet == null) {
				closeProject();
				return;
			}
			String opcFileName = dataSet.getDataSetName();
			if (opcFileName != null) {
				try {
					if (((JComponent) extension.getPluginPanel().getComponent()).isShowing()) {
						if (!closingProject && !deletingProject) {
							if (!busy()) {
								if (SectionsDataType.checkOpc(opcFileName)) {
									String opc2 = opcFileName;
									String opc1 = (dataType != null) ? dataType.getOpcFileName() : null;
									if (opc1 == null || !opc1.equals(opc2)) {
										Message.print("ControlPanel", "* Point Cloud file : " + opcFileName);
										openProjectFile(opcFileName, true);
									}
								}
							}
						}
					}
				} catch (Exception e) {
					Message.printError("ControlPanel", e, "Create section datatype");
				}
			}
			sectionPanel.zoomToPathDataSet(true);
		} catch (Exception e) {
			Message.printError("ControlPanel", e, "Error while opening project with point cloud dataset");
		}
	}

	/**
	 * Returns the point-cloud file name of the open project, not the data set chosen in the combo
	 * box.
	 */
	@Override
	public String getSelectedDataSetName(){
		if (dataType == null) {
			return null;
		} else {
			return dataType.getOpcFileName();
		}
	}

	@Override
	public String getLabelProject(){
		if (dataType == null) {
			return null;
		} else {
			return ManageProjectUtils.getLabelProject(dataType.getProjectFile());
		}
	}

	/**
	 * Writes the label into the open project file together with the fixed tag string shown;
	 * without a project nothing is written.
	 */
	@Override
	public void writeLabelProject(String labelProject){
		if (dataType == null) {
			return;
		} else {
			ManageProjectUtils.writeLabelProject(dataType.getProjectFile(), labelProject, "Orbit Profiles");
		}
	}

	/**
	 * Returns null, so no data sets are passed as a black list.
	 */
	@Override
	public ArrayList<String> getBlackListDataSets(){
		return null;
	}

	/*
	 * IOverlayDrawContext
	 */
	@Override
	public boolean canRenderOverlay(){
		if (dataType != null) {
			return true;
		}
		return false;
	}

	/**
	 * The path is included when paths are shown. The data type's selected lines are included when
	 * width objects are shown, each with its stroke set to 1 before it is added. If neither option
	 * is on, the list is empty, not null.
	 */
	@Override
	public ArrayList<OverlayDrawObject> hasPaths(){
		ArrayList<OverlayDrawObject> list = new ArrayList<>();
		if(showPaths()){
			CRSSpatialObject path = sectionPanel.getPath();
			if(path != null){
				ArrayList<OverlayDrawObject> objects = OverlayDrawUtils.getListDrawObjects(path);
				if(objects != null){
					list.addAll(objects);
				}
			}
		}
		if(showWidthObjects()){
			ArrayList<OverlayDrawObject> objects = dataType.getSelectedLines();
			if(objects != null){
				for(int i = 0 ; i < objects.size() ; i++){
					objects.get(i).setStroke(1.f);
				}
				list.addAll(objects);
			}
		}
		return list;
	}

	@Override
	public ArrayList<OverlayDrawObject> hasShapes(){
		return null;
	}

	@Override
	public TrajectoryTrimManager hasBands(){
		return null;
	}

	/**
	 * Returns the selected areas as fences under the same width-object setting, again with stroke
	 * 1; otherwise it returns an empty list.
	 */
	@Override
	public ArrayList<OverlayDrawObject> hasFences(){
		ArrayList<OverlayDrawObject> list = new ArrayList<>();
		if(showWidthObjects()){
			ArrayList<OverlayDrawObject> objects = dataType.getSelectedAreas();
			if(objects != null){
				for(int i = 0 ; i < objects.size() ; i++){
					objects.get(i).setStroke(1.f);
				}
				list.addAll(objects);
			}
		}
		return list;
	}

	@Override
	public ArrayList<OverlayDrawObject> hasPointsOfInterest(){
		return null;
	}

	@Override
	public OverlayDrawObject hasGroundPlane(){
		return null;
	}

	@Override
	public ArrayList<OverlayDrawObject> hasResults(){
		return null;
	}

    /*
     * IParameterListener
     */
    @Override
    public void change(String updateParameterName){
        // Writes the changed parameter into the project's parameters file from the detector's
        // current map, then lets the process panel react in the detector window. Without a project
        // nothing happens.
        if(dataType != null){
            TreeMap mapParameters = dataType.getDetector().getParameters();
            PropertiesUtils.changeParameter(dataType.getParametersFile(), mapParameters, updateParameterName);
            processPanel.checkDetectorWindow(updateParameterName);
        }
    }

    /**
     * Both dependent-parameter callbacks go to the open project's detector and are ignored when no
     * project is open.
     */
    @Override
    public void enabledComponentsWithDependentParameterNames(String updateParameterName){
        if(dataType != null){
            dataType.getDetector().enabledComponentsWithDependentParameterNames(dataType.getParametersFile(), updateParameterName);
		}
    }

    @Override
    public void selectComponentsWithDependentParameterNames(String updateParameterName){
        if(dataType != null){
            dataType.getDetector().selectComponentsWithDependentParameterNames(updateParameterName);
        }
    }

    /*
     * DetectorParameterExtListener
     */
    @Override
    public void detectorParameterExtChanged(String featureType, String parameterName){
        // Changes for another feature type are ignored. Matching ones set the single parameter,
        // and its components, from the parameters file.
        if(dataType == null){
            return;
        }else{
            if(dataType.getDetector().isFeatureType(featureType)){
                dataType.getDetector().setOneParameterAndComponents(dataType.getParametersFile(), parameterName);
            }
        }
    }

	/*
   	 * IRangeOfInterest
   	 */

	@Override
	public boolean canDisplayReferencePanels(){
		// The reference panels are available only while a project is open.
		if (dataType != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void methodOptionChanged(){

	}

	/**
	 * The section panel is created after the range-of-interest component, so this check covers a
	 * callback that arrives before it exists.
	 */
	@Override
	public void referenceOptionChanged(){
		if (sectionPanel != null) {
			sectionPanel.updatePathComponent();
		}
	}

	/**
	 * Repaints the map-side views only, and only when a project is open.
	 */
	@Override
	public void viewSettingChanged(){
		if(dataType != null){
			repaintAll();
		}
	}

	/**
	 * In random-profile mode the reference combo box is disabled.
	 */
	@Override
	public boolean disableReferenceComboBox(){
		return isRandomProfile();
	}
}
