package com.torvibex.app.ext.panorama.publics;

import com.torvibex.app.ext.panorama.client.util.ForwardIntersectionCouple;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectManager;
import com.torvibex.app.ext.panorama.util.oblique.ObliqueManager;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.functions.ActionToolBar;
import com.torvibex.orbitx.uif.viewer.overlay.ObjectOverlayControlPanel;
import com.torvibex.tool.asset.AssetSnapshot;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Public panorama interface
 */
public interface IPanoramaViewer {

    /**
     * Return the control panel
     * @return the control panel or null if it does not exist
     */
    public JPanel getControlPanel ();


    /**
     * Unlike getControlPanel, no null contract is declared here, so callers should not assume a
     * non-null panel.
     */
    public JPanel getControlPanelAsset ();

    /**
     * Return an action base on his name
     * @param actionName Name of the action
     * @return the action of null if it does not exist
     */
    public JComponent getAction (String actionName);


    /**
     * Return a Tool Bar action
     * @param actionName Name of the toolBarAction
     * @return The toolBarAction of null if it does not exist
     */
    public ActionToolBar.Button getToolBarAction (String actionName);


    /**
     * Return the desktop
     * @return the desktop
     */
    public UIFDesktop getDesktop ();



    /**
     * Returns the project data type as MoMaDataType. It declares no checked exception, unlike the
     * photo getters below.
     */
    public MoMaDataType getProjectDataType();


    /**
     * Manager object for projects. It is separate from getProject(), which returns a single
     * Project.
     */
    public ProjectManager getProjectManager();


    /**
     * Return the oblique manager
     * @return The oblique manager
     */
    public  ObliqueManager getObliqueManager();



    /**
     * Takes no name and declares no exception. The overload getProject(String) further down can
     * throw, so code switching between the two must handle Exception.
     */
    public Project getProject();


    /**
     * Photo dataset exposed only as the generic I_DataSet type. Any narrower type must be checked
     * by the caller before casting.
     */
    public I_DataSet getPanoramaPhotoDataSet();


    /**
     * Return the position of the photo on the map
     * @param photo
     * @return
     * @throws Exception
     */
    public Coordinate getPhotoMapPosition (ObjectWrapper photo) throws Exception;


    /**
     * Return the photo ID of the photo of the photo map wrapper
     * @param photoMapWrapper
     * @return the photo ID
     * @throws Exception
     */
    public String getPhotoId(ObjectWrapper photoMapWrapper) throws Exception;


    /**
     * Return the north pan angle of the photo
     * @param photoMapWrapper
     * @return
     * @throws Exception
     */
    public double getNorthPanAngle(ObjectWrapper photoMapWrapper) throws Exception;


    /**
     * Return the north tilt angle of the photo
     * @param photoMapWrapper
     * @return
     * @throws Exception
     */
    public double getNorthTiltAngle(ObjectWrapper photoMapWrapper) throws Exception;


    /**
     * Return the roll angle of the photo
     * @param photoMapWrapper
     * @return
     * @throws Exception
     */
    public double getNorthRollAngle(ObjectWrapper photoMapWrapper) throws Exception;


    /**
     * Return the vehicle pan angle of the photo
     * @param photoMapWrapper
     * @return
     * @throws Exception
     */
    public double getVehiclePanAngle(ObjectWrapper photoMapWrapper) throws Exception;


    /**
     * Return the time stamp of the photo
     * @param photoMapWrapper
     * @return
     * @throws Exception
     */
    public  String getTimestamp(ObjectWrapper photoMapWrapper) throws Exception;


    /**
     * Repaint all viewers
     * @param maxPriority
     */
    public void repaintAllViewers (boolean maxPriority);


    /**
     * Return the number of photo viewer that are open
     * @return  the number of photo viewer that are open
     */
    public int getPhotoViewerCount();



    /**
     * Return an Photo viewers according to the  number of photo viewer that are open
     * @param idx
     * @return a Photo viewers according to the  number of photo viewer that are open
     */
    public IPhotoViewer getPhotoViewer(int idx);

    /**
     * Return a photo viewer on the following id or null if it does not exist
     * @param id
     * @return
     */
    public IPhotoViewer findPhotoViewer(int id);


    /**
     * Return the photo viewer with the wrapper
     * @param wrapper
     * @return
     */
    public  IPhotoViewer findPhotoViewer (ObjectWrapper wrapper);


    /**
     * Add a Photo Viewer
     *
     * @param photo     The photo to open
     * @param direction Direction to display
     * @param xyzOffset
     */
    public void addPhotoViewer(ObjectWrapper photo, String direction, Double xyzOffset);


    /**
     * Open a photo viewer with the nearest images
     * @param project
     * @param photoId
     * @param dataset
     * @param focusPosition
     * @param mapPhotoWrapper
     * @param vehiclePosition
     */
    public   void addPhotoViewer(Project project, String photoId, I_DataSet dataset, CRSCoordinate focusPosition, ObjectWrapper mapPhotoWrapper, CRSCoordinate vehiclePosition);


    /**
     * Remove a photo viewer
     * @param photoViewer
     */
    public void removePhotoViewer (IPhotoViewer  photoViewer);


    /**
     * Remove all photo viewers
     */
    public void  removeAllPhotoViewers ();


    /**
     * @param wrapper Photo map wrapper
     * @return the system local coordinate associated to the photo
     */
    public String getLocalCRS (ObjectWrapper wrapper);


    /**
     * Add a viewer listener
     * @param listener
     */
    public void addViewerListener (IViewerListener listener);


    /**
     * Remove a viewer listener
     * @param listener
     */
    public void removeViewerListener (IViewerListener listener);


    /**
     * Add a project listener
     * @param listener
     */
    public void addProjectListener (IProjectListener listener);


    /**
     * Remove a project listener
     * @param listener
     */
    public void removeProjectListener (IProjectListener listener);



    /**
     * Returns nothing, so a caller cannot tell from this call whether the viewer was actually
     * raised.
     */
    public void toFront ();


    /**
     * distance and angle are boxed Double, so null can be passed; how null is handled is left to
     * the implementation. Callers must handle the declared Exception.
     */
    public void show3D (CRSCoordinate position, Double distance, Double angle) throws Exception;


    /**
     * Focus the global panorama viewer to the position of the currently shown panoramas
     * @param gaze
     * @param  zoomFactor
     */
    public String focusPanoViewerToPosition (CRSCoordinate gaze, Double zoomFactor, OLine2D line, double drapAngle, boolean showOverlayIfHidden, boolean unconditional, Map<String, Object> results);



    /**
     * Open a project
     * @param path Path of the project
     */
    public Project openProject (String path);


    /**
     * Open a run of the current project
     * @param runName Name of the run
     * @param showMessages Indicates that the method should show message to the user
     * @param runOnDifferentThread Indicates that the run should be open on another thread
     * @return the project to open or null if the project cannot be open
     */
    public Project openRun (String runName, boolean showMessages, boolean runOnDifferentThread, boolean setPlugin);


    /**
     * Replace the name of a run by the current one
     * @param runName Current name of the run
     * @param newRunName The new name of the run
     * @return The new name or null if the action did not occurs
     */
    public String replaceRun (String runName, String newRunName);


    /**
     * Create a new run
     * @param runName Name of the run
     * @param projectDirectory project directory
     * @param set true to set the future run as the current one
     */
    public boolean createRun (String runName, File projectDirectory, boolean set);


    /**
     * Open the run wizard
     */
    public void openRunWizard ();


    /**
     * Remove a run
     * @param run The run
     */
    public void removeRun (ProjectDeclaration run);



    /**
     * Remove multiple runs
     * @param runs
     */
    public  void removeRuns (ProjectDeclaration [] runs);


    /**
     * Edit a run
     * @param showMessages
     * @param runName
     * @param runOnDifferentThread
     */
    public  void editRun (boolean showMessages, String runName, boolean runOnDifferentThread);


    /**
     * Takes no run name or options, so the implementation alone decides which run it works on and
     * how the user is asked for input.
     */
    public void generateDataRun ();


    /**
     * Like generateDataRun, this takes no arguments; the target run is chosen inside the
     * implementation.
     */
    public void optimizeImageryRun ();


    /**
     * No parameters and no return value, so a caller cannot learn from this call whether a
     * template was created.
     */
    public void createTemplate ();


    /**
     * Runs without arguments. canOpenImportProcessWizard is the separate query for whether the
     * manager should open that wizard.
     */
    public void importProcessRun ();


    /**
     * Find a project according to his name
     * @param name Name of the project
     * @return A declaration of the project or null if it does not exist
     */
    public ProjectDeclaration findProject (String name);


    /**
     * Find a run according to his name
     * @param runName Name of the run
     * @return A declaration of the run or null if it does not exist
     */
    public ProjectDeclaration findRun (String runName);


    /**
     * @return the runs of the current projects
     */
    public ProjectDeclaration [] getRuns ();


    /**
     * Return an opened run of the current project
     * @param runName Name of the run
     * @return Return an opened run of the current project or run a run with the project if the run does not exist
     */
    public Project getRun (String runName) throws Exception;


    /**
     * Return a project
     * @param name
     * @return
     * @throws Exception
     */
    public Project  getProject (String name) throws Exception;


    /**
     * Inform listener of an opened run
     * @param openedRun the opened run
     */
    public void informCatalogListener(Project openedRun);


    /**
     * Takes the same run and forceDeletion arguments as ICatalogMappingListener.archive, which
     * adds only the viewer. Keep the two signatures in step.
     */
    public void archive (ProjectDeclaration run, boolean forceDeletion);


    /**
     * @return Return the Panorama tab
     */
    public PluginPanel getPanoramaTab();


    /**
     * Add a catalog listener
     * @param listener
     */
    public void addCatalogListener (ICatalogMappingListener listener);


    /**
     * Remove a catalog listener
     * @param listener
     */
    public  void removeCatalogListener (ICatalogMappingListener listener);


    /**
     * Close the current project
     */
    public void closeCurrentProject ();


    /**
     * @param runName run name
     * @param ignoreCurrentRun true to ignore the current run
     * @return A String message if the run already exists and another action should be performed
     */
    public String checkRunAlreadyInUse (String runName, boolean ignoreCurrentRun) throws Exception;


    /**
     * @return the object overlay control panel
     */
    public ObjectOverlayControlPanel getObjectOverlayControlPanel ();


    /**
     * Return the template associated to the current project declaration
     * @param name Name of the project
     * @return The template of the project or null if the template is not adapted
     */
    public File getProjectTemplate (String name);



    /**
     * @return The list of templates available for panorama
     */
    public  File [] getProjectTemplates ();


    /**
     * Return true if the name is a run in the current project, null if the name is not available and false if the name is a project
     * @param name
     * @return
     */
    public  Boolean isRun (String name);


    /**
     * Return the type of mapping
     * @return
     */
    public String getMappingDescription ();


    /**
     * Mapping-type queries. Nothing in this interface declares them mutually exclusive, so callers
     * should not rely on exactly one returning true.
     */
    public boolean isMobileMapping ();
    public boolean isUASMapping ();
    public boolean isIndoorMapping ();
    public boolean isObliqueMapping ();
    public boolean isTerrestrialMapping ();


    /**
     * Return true if the overlays should be included on the snapshots
     * @return true if the overlays should be included on the snapshots
     */
    boolean includeOverlaysOnSnapshots ();


    /**
     * Open for  forward intersection
     * @return
     */
    public boolean openForForwardIntersection ();


    /**
     * @return true if another run can be opened
     */
    public boolean canOpenAnotherRun ();


    /**
     * @return true if a run can be closed
     */
    public boolean canCloseRun();


    /**
     * @return true if the Import and process wizard should be opened by the manager
     */
    public boolean canOpenImportProcessWizard();


    /**
     * Create a manage images task at consolidation if needed
     */
    public void createManageImagesAtConsolidation();


    /**
     * @return true if the can be alternative couples
     */
    public boolean hasAlternativeCouples();


    /**
     * @return the alternative couples
     */
    public ForwardIntersectionCouple [] getAlternativeCouples ();


    /**
     * @return the active couple
     */
    public ForwardIntersectionCouple getActiveCouple();


    /**
     * Select the XYZ of a couple from the couple panel
     */
    public void selectCoupleFromSidebar (ForwardIntersectionCouple couple);


    /**
     * @return The focus coordinate of the alternative couple's image
     */
    public CRSCoordinate getFocusCoordinateAlternativeCouple();


    /**
     * Create the file used to find image positions
     */
    public void createImagePixelFiles (ArrayList<AssetSnapshot> assetSnapshots, boolean showMessage, ProgressMonitor monitor);
}
