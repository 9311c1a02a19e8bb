/*
 * Shows the oblique photos of one view direction inside a Swing panel and keeps them aimed at a
 * focus point. The constructor opens an ORBIT client, builds a Viewer with a fixed projection,
 * registers pan and measure functions, overlays and a toolbar, and hooks this object up as mouse,
 * function and hover-preference listener. focusTo is the central path: it maps a point to the
 * footprint CRS, asks the view interface for the photo id of this direction, loads that photo in a
 * local CRS if it differs from the current one, and sets pan, tilt, roll and ground height toward
 * the point. The current-photo fields are filled together in focusTo and reset together by the two
 * clear methods. Toolbar clicks toggle dialogs and point-cloud visibility, and a mouse release
 * with continuous panning calls focusTo again once the view centre leaves the current photo's
 * footprint.
 */
package com.torvibex.app.ext.oblique.client.manager;

import com.torvibex.app.ext.oblique.client.action.SnapshotAction;
import com.torvibex.app.ext.oblique.client.util.SettingsControlPanel;
import com.torvibex.app.ext.oblique.datatype.ObliqueDataType;
import com.torvibex.app.ext.oblique.function.FollowFocusAndZoomFunction;
import com.torvibex.app.ext.oblique.function.FollowFocusFunction;
import com.torvibex.app.ext.oblique.function.FollowZoomFunction;
import com.torvibex.app.ext.oblique.gesture.GestureShowMovePosition;
import com.torvibex.app.ext.oblique.overlay.FocusViewerOverlay;
import com.torvibex.app.ext.oblique.overlay.MoveViewerOverlay;
import com.torvibex.app.ext.oblique.overlay.ParameterOverlay;
import com.torvibex.app.ext.oblique.project.Project;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoImageFile;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.pointcloud.datatype.PointCloudLayer;
import com.torvibex.orbitx.pointcloud.datatype.PointCloudLayerControlPanel;
import com.torvibex.orbitx.tool_photo.datatype.LayerPhoto1;
import com.torvibex.orbitx.tool_photo.datatype.PhotoSetDataType;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.cursor.ViewCursorProperties;
import com.torvibex.orbitx.uif.viewer.display.DefaultViewComponent;
import com.torvibex.orbitx.uif.viewer.functions.ActionToolBar;
import com.torvibex.orbitx.uif.viewer.functions.PanFunction3D;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureFunction3D;
import com.torvibex.orbitx.uif.viewer.overlay.ObjectOverlay;
import com.torvibex.orbitx.uif.viewer.overlay.ObjectOverlayControlPanel;
import com.torvibex.orbitx.uif.viewport.BasicFunctionGroup;
import com.torvibex.orbitx.uif.viewport.Hover3DManager;
import com.torvibex.orbitx.uif.viewport.Hover3DPreferences;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.Files;
import com.torvibex.tool.clipboard.ClipboardUtil;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * One instance acts as the listener for function activation, hover preferences, toolbar buttons
 * and mouse events on its own view component; actionPerformed tells the buttons apart by comparing
 * the event source with each button field.
 */
public final class ObliqueViewer implements Hover3DPreferences.ChangeListener, ViewportFunctionManager.FunctionListener, ActionListener, MouseListener, MouseMotionListener {

    /**
     * Tag passed to every Message call so log lines from this viewer can be told apart.
     */
    private static final String    P = "ObliqueViewer";

    /**
     * Shared oblique context that every project, photo, CRS, dialog and control-center lookup in
     * this viewer goes through.
     */
    private ObliqueViewInterface   viewInterface;

    private I_OrbitClient          orbitClient;
    private Viewer                 spatialViewer;

    private JPanel                 borderPanel;

    /**
     * Key passed to getProject, getPhotoIdWithDirection and checkInsideCurrentPhoto; getRollAngle
     * recognises only "N", "E", "S" and "W".
     */
    private String                 viewDirection;

    // The photo image that we are viewing!
    private PhotoSetDataType       currentPhotoSetDataType;
    /**
     * Set in focusTo once a photo id resolves to an object; getRollAngle reads it for the absolute
     * roll.
     */
    private DataSetObject          currentDataSetObject;
    /**
     * Holds the photo after switchToLocalCrs, so its projection is in the local CRS used for
     * aiming, not necessarily the dataset CRS.
     */
    private PhotoImageFile         currentPhotoFile;
    /**
     * Compared with each new lookup in focusTo to decide between loading a new photo and only
     * re-aiming the current one.
     */
    private String                 currentPhotoId;
    /**
     * Zero means the half-camera field of view has not yet been applied; only the two clear
     * methods set it back to zero, and loading a different photo in focusTo leaves it unchanged.
     */
    private double                 fieldOfView;

    // Toolbar:
    private ActionToolBar          toolBar;
    /**
     * Settings, snapshot and vector buttons use this as their listener; measureButton comes
     * ready-made from the view interface and actionPerformed has no branch for it.
     */
    private ActionToolBar.Button   settingsButton;
    private ActionToolBar.Button   measureButton;
    private ActionToolBar.Button   snapshotButton;
    private ActionToolBar.Button   vectorButton;
    /**
     * Two images: index 0 is the dimmed look used when no point cloud exists, index 1 the active
     * look.
     */
    private ActionToolBar.Button   pointCloudLegendButton;
    /**
     * Three images: 0 dimmed (no point cloud), 1 point cloud hidden, 2 point cloud shown;
     * applyPointCloudRendering and actionPerformed pick the index.
     */
    private ActionToolBar.Button   pointCloudButton;

    // Interaction:
    private PanFunction3D          panFunction;
    /**
     * The three follow functions are not added to the function group; setViewerFunction makes them
     * active directly on the viewer.
     */
    private FollowFocusFunction    followFocusFunction;
    private FollowZoomFunction     followZoomFunction;
    private FollowFocusAndZoomFunction followFocusAndZoomFunction;
    private GestureShowMovePosition showMovePositionGesture;

    /**
     * Written only by activatedFunction; while true, mouse moves and exits are forwarded to the
     * move-position gesture.
     */
    private boolean                measureActive;

    /**
     * Created lazily by getPointCloudControlPanel on the first call that finds a point-cloud
     * layer, then reused for the viewer's lifetime.
     */
    private PointCloudLayerControlPanel pointCloudControlPanel;

    // ------------------------
    // ---------- MAIN --------
    // ------------------------

    public ObliqueViewer (ObliqueViewInterface viewInterface, int frameIndex,
                          boolean frameBorder, boolean frameReplaceTree, String viewDirection) throws Exception {
        this.viewInterface = viewInterface;
        this.viewDirection = viewDirection;

        // Open the ORBIT* client:
        orbitClient = OrbitClientFactory.create();
        // The client is opened here before it is handed to the viewer through setOrbitClient
        // below.
        orbitClient.open();

        // Each follow function receives this viewer and the view interface; pan and focus cursors
        // are set per function so each mode shows its own label.
        followFocusFunction = new FollowFocusFunction (this, viewInterface, null);
        Cursor pan  = ObliqueViewInterface.getPanCursor   ("Follow Focus");
        Cursor focus = ObliqueViewInterface.getFocusCursor ("Follow Focus");
        followFocusFunction.setDefaultCursors (pan, focus);

        followZoomFunction = new FollowZoomFunction (this, viewInterface, null);
        followZoomFunction.setDefaultCursor (ObliqueViewInterface.getPanCursor("Follow Zoom"));

        followFocusAndZoomFunction = new FollowFocusAndZoomFunction (this, viewInterface, null);
        pan = ObliqueViewInterface.getPanCursor ("Follow Focus and Zoom");
        focus = ObliqueViewInterface.getFocusCursor ("Follow Focus and Zoom");
        followFocusAndZoomFunction.setDefaultCursors (pan, focus);

        // Create the viewer component:
        spatialViewer = new Viewer (viewInterface, viewInterface);
        spatialViewer.setName ("ObliqueView " + frameIndex);
        spatialViewer.setViewerId ("" + frameIndex);
        spatialViewer.setOrbitClient (orbitClient);
        spatialViewer.setViewComponent (new DefaultViewComponent(spatialViewer));
        spatialViewer.setViewBackground (Color.WHITE);
        
        // Align the viewer with the North and set to default FOV:
        spatialViewer.setViewAngles (0.0, 0.0);
        // Sizes the fixed projection for a 500-pixel raster over the viewer's current field of
        // view; focusTo later switches to a 300-pixel raster over the camera's field of view when
        // the first photo opens.
        double pixelSize = Viewer.getPixelSize (500, spatialViewer.getViewFOV());
        spatialViewer.setFixedProjection (pixelSize, null);

        // Interaction with the viewer. PAN is the default function:
        ViewerComponent viewComponent = spatialViewer.getViewComponent();
        // The function manager belongs to the view component; registering this as listener lets
        // activatedFunction follow switches between pan and measure.
        ViewportFunctionManager viewFunc = new ViewportFunctionManager (viewComponent);
        BasicFunctionGroup     viewComponentFuncGroup = new BasicFunctionGroup (viewFunc, "ViewerFunctions");
        viewFunc.add (viewComponentFuncGroup);
        viewFunc.addListener (this);

        // Pan function:
        panFunction = new PanFunction3D (spatialViewer, viewComponentFuncGroup);
        showMovePositionGesture = new GestureShowMovePosition (viewInterface, this);
        // The gesture is also driven directly from mouseMoved and mouseExited while measuring, so
        // it works outside the pan function too.
        panFunction.getExtraGestures().add (showMovePositionGesture);
        panFunction.setDefaultCursor (ObliqueViewInterface.getPanCursor("Pan"));
        viewComponentFuncGroup.addFunction (panFunction);
        // The shared measure function is placed in the same group so activatedFunction can find it
        // through findFunction on this manager.
        viewComponentFuncGroup.addFunction (this.viewInterface.getMeasureManager().getMeasureFunction3D());
        viewFunc.setDefaultFunction (panFunction);

        // Some overlays as usual:
        viewComponent.addStaticViewOverlay (new ObjectOverlay (spatialViewer, this.viewInterface.getDesktop(),
                                                               this.viewInterface.getObjectOverlayParameters(), null));
        viewComponent.addStaticViewOverlay (new ParameterOverlay (this.viewInterface, this, this.viewInterface.getParameterOverlayParameters()));
        viewComponent.addStaticViewOverlay (new FocusViewerOverlay (this.viewInterface, this));
        viewComponent.addStaticViewOverlay (new MoveViewerOverlay (this.viewInterface, this));  

        // Setup the toolbar:
        toolBar = new ActionToolBar (spatialViewer);
        snapshotButton = new ActionToolBar.Button (ImageUtil.toBufferedImage(Resources.getImage("obliques_snapshot.png")), this);
        settingsButton = new ActionToolBar.Button (ImageUtil.toBufferedImage(Resources.getImage("obliques_settings.png")), this);
        // Obtained by name from the view interface, so this viewer shares that button instead of
        // creating its own.
        measureButton  = this.viewInterface.getToolBarAction ("measure");

        vectorButton = new ActionToolBar.Button (ImageUtil.toBufferedImage(Resources.getImage("obliques_vector.png")), this);

        // Icon order matters: the index passed to setImage selects the dimmed or active look.
        BufferedImage[] icons = new BufferedImage[] {
                ImageUtil.toBufferedImage (Resources.getImage("obliques_pointcloud_legend_dim.png")),
                ImageUtil.toBufferedImage (Resources.getImage("obliques_pointcloud_legend.png")) };
        String tooltip = Settings.getLanguage ("oblique.viewer.toolbar.show_pointcloud_legend.tooltip", "Change presentation of point cloud.");
        pointCloudLegendButton = new ActionToolBar.Button (icons, this, tooltip);  

        icons = new BufferedImage[] {
                ImageUtil.toBufferedImage (Resources.getImage("obliques_pointcloud_dim.png")),
                ImageUtil.toBufferedImage (Resources.getImage("obliques_pointcloud_off.png")),
                ImageUtil.toBufferedImage (Resources.getImage("obliques_pointcloud_on.png")) };
        tooltip = Settings.getLanguage ("oblique.viewer.toolbar.show_pointcloud.tooltip", "Display / Hide point cloud.");
        pointCloudButton = new ActionToolBar.Button (icons, this, tooltip);   
        
        // Runs after every button exists, since updateButtons adds all of them to the toolbar
        // whenever a project is present.
        updateButtons();
        toolBar.doLayout();
        viewComponent.addDynamicViewOverlay (toolBar);

        // Place to the main panel:
        int gap = frameBorder ? 0 : 3;
        borderPanel = OrbitComponents.createPanel (new BorderLayout());
        borderPanel.setBorder (BorderFactory.createEmptyBorder(gap, 3, 0, 3));
        borderPanel.add (viewComponent.getComponent(), BorderLayout.CENTER);

        // These listeners feed the move-position gesture while measuring and the
        // continuous-panning check in mouseReleased.
        viewComponent.getComponent().addMouseListener (this);
        viewComponent.getComponent().addMouseMotionListener (this);
        
        // Listen for changes of the hover preferences:
        Hover3DManager hoverPrefs = this.viewInterface.getDesktop().getViewportFunctionManager().getHover3DManager();
        // Hover-preference changes arrive in preferencesChanged and are copied onto this viewer's
        // cursor.
        hoverPrefs.addChangeListener (this);
    }
    
    /**
     * Rebuilds the toolbar from scratch: buttons appear only when a project exists for this
     * direction and the desktop is not importing or uploading, so in either other case the toolbar
     * stays empty. Returns at once while the constructor has not yet created the toolbar.
     */
    final void updateButtons() {
        if (toolBar == null) {
            return;    
        }
        PhotoSetDataType photoSetDataType = viewInterface.getObliqueProjectManager().getProject (viewDirection);
        boolean hasProject = (photoSetDataType != null) ? true : false;

        // Load toolbar:
        toolBar.clearButtons();
        if (!viewInterface.getDesktop().isImportUpload()) {   // Only show buttons when not importing / uploading!
            if (hasProject) {
                toolBar.addPrimaryButton (snapshotButton);
                toolBar.addPrimaryButton (measureButton);
                toolBar.addPrimaryButton (vectorButton);
                toolBar.addPrimaryButton (pointCloudLegendButton);
                toolBar.addPrimaryButton (pointCloudButton);
                toolBar.addPrimaryButton (settingsButton);                
            }
            // The secondary set is a subset of the primary buttons: snapshot and point cloud only.
            if (hasProject) {
                toolBar.addSecondaryButton (snapshotButton);
                toolBar.addSecondaryButton (pointCloudButton);
            }
        }
        toolBar.doLayout();
    }
    
    /**
     * Without a frame border the top gap is 0 when the frame replaces the tree and 3 otherwise,
     * with 3-pixel sides; with a frame border a fixed 2,1,2,1 border is used instead.
     */
    public final void setPanelBorder (boolean frameBorder, boolean frameReplaceTree) {
        if (!frameBorder) {
            int gap = frameReplaceTree ? 0 : 3;
            borderPanel.setBorder (BorderFactory.createEmptyBorder(gap, 3, 0, 3));
        }
        else {
            borderPanel.setBorder (BorderFactory.createEmptyBorder(2,1,2,1));   // (Slightly) More compact...
        }
    }

    // ------------------------
    // ----- Public methods ---
    // ------------------------

    public final JComponent getComponent() {
        return borderPanel;
    }
    
    public final I_OrbitClient getOrbitClient() {
        return orbitClient;
    }

    public final Viewer getSpatialViewer() {
        return spatialViewer;
    }

    /**
     * Scans the viewport layers in order and returns the first point-cloud layer, or null when
     * there is none; each call scans again, so results follow refreshLayers.
     */
    private PointCloudLayer getPointCloudLayer() {
        ArrayList<Layer> layers = (ArrayList<Layer>) (ArrayList) spatialViewer.getViewportLayers();
        for (Layer layer : layers) {
            if (layer instanceof PointCloudLayer) {
                return (PointCloudLayer) layer;
            }
        }
        return null;
    }

    /**
     * The showAllPoints flag is taken from whether a photo is open when the panel is first created
     * and stays fixed, because the panel is cached; when no layer exists a warning is logged, null
     * is returned and the next call tries again.
     */
    private PointCloudLayerControlPanel getPointCloudControlPanel() {
        if (pointCloudControlPanel == null) {
            PointCloudLayer layer = getPointCloudLayer();
            if (layer != null) {
                boolean showAllPoints = currentPhotoFile != null ? true : false;
                pointCloudControlPanel = layer.getParameterControlPanel (borderPanel, showAllPoints, null);
                pointCloudControlPanel.setLayerUseContext (layer, viewInterface, showAllPoints);
            }
            else {
                Message.printWarning (P, "No point cloud layer!");
            }
        }
        return pointCloudControlPanel;
    }
        
    /**
     * Applies the control panel's settings, labels the panel with the point-cloud dataset name
     * when there is one, then syncs both point-cloud buttons with the layer's state; any exception
     * is logged and not passed on.
     */
    public final void applyPointCloudRendering() {
        try {
            Message.print (P, "Apply point cloud rendering");
            
            PointCloudLayerControlPanel panel = getPointCloudControlPanel();
            if (panel != null) {
                panel.applySettings();
                ObliqueDataType obliqueDataType = viewInterface.getObliqueDataType();
                if (obliqueDataType != null) {
                    I_DataSet pointCloudDataSet = obliqueDataType.getPointCloudDataSet();
                    if (pointCloudDataSet != null) {
                        panel.setDataSetName (pointCloudDataSet.getDataSetName());
                    }                    
                }

                // Stays false when there is no point-cloud layer, so the button branch below never
                // calls methods on a null layer.
                boolean show = false;
                if (getPointCloudLayer() != null) {
                    show = getPointCloudLayer().hasPointCloud();
                }
                Message.print(P, "Have pointcloud data? " + show);
                
                // Example: a layer with data that is hidden gets image 1 and is enabled; a layer
                // without data gets image 0 and is disabled.
                if (!show) {
                    pointCloudButton.setImage (0);   // No point cloud!
                }
                else if (!getPointCloudLayer().isPointCloudVisible()) {
                    pointCloudButton.setImage (1);
                }
                else {
                    pointCloudButton.setImage (2);
                }
                pointCloudButton.setEnabled (show);
                
                // Legend button:
                if (show) {
                    // The legend button follows the same data test: active image and enabled only
                    // when point-cloud data exists.
                    pointCloudLegendButton.setImage (1);
                }
                else {
                    pointCloudLegendButton.setImage (0);
                }
                pointCloudLegendButton.setEnabled(show);
            }
            else {
                // No control panel means no point-cloud layer, so both buttons are dimmed and
                // disabled.
                pointCloudButton.setImage (0);
                pointCloudButton.setEnabled (false);
                
                pointCloudLegendButton.setImage (0);
                pointCloudLegendButton.setEnabled(false);
            }
        }
        catch (Exception e) {
            Message.printError (P, e, "Error while apply point cloud rendering.");
        }
    }

    // ------------------------
    // ----- Spatial viewer ---
    // ------------------------

    // Remove all layers, then add all layers according to the 'Oblique data type'.
    final void refreshLayers() {
        Message.print (P, "Refresh layers");
        // Clearing first keeps layers of an earlier data type from staying in the viewer; the data
        // type's layers are added next and the active overlay datasets are appended after them.
        spatialViewer.getViewportLayers().clear();

        // Add all installed layers in a project:
        ObliqueDataType obliqueDataType = viewInterface.getObliqueDataType();
        if (obliqueDataType != null) {
            for (Layer layer : obliqueDataType.createLayers (spatialViewer)) {
                spatialViewer.addViewportLayer (layer);
            }
        }

        // Add all active datasets for overlay:
        viewInterface.getObjectOverlayParameters().addDataSetLayers (spatialViewer);
    }

    /**
     * Does nothing unless this direction has a project with at least one photo. A null name
     * selects pan; unknown names leave the active function unchanged. Each branch sets the active
     * function on the viewer and then activates it.
     */
    public final void setViewerFunction (String functionName) {
        PhotoSetDataType photoSetDataType = viewInterface.getObliqueProjectManager().getProject (viewDirection);
        if (photoSetDataType == null) {
            return;
        }

        PhotoProject photoProject = photoSetDataType.getProject();
        if (photoProject == null) {
            return;
        }

        int photoCount = photoProject.getPhotoCount();
        if (photoCount == 0) {
            return;
        }

        if (functionName == null) {
            spatialViewer.setActiveFunction (panFunction);
            panFunction.activate();
        }
        else if (functionName.equals ("FollowFocus")) {
            spatialViewer.setActiveFunction (followFocusFunction);
            followFocusFunction.activate();
        }
        else if (functionName.equals ("FollowZoom")) {
            spatialViewer.setActiveFunction (followZoomFunction);
            followZoomFunction.activate();
        }
        else if (functionName.equals ("FollowFocusAndZoom")) {
            spatialViewer.setActiveFunction (followFocusAndZoomFunction);
            followFocusAndZoomFunction.activate();
        }
    }

    // ------------------------
    // ----- Photo querying ---
    // ------------------------

    public final PhotoSetDataType getCurrentPhotoSetDataType() {
        return currentPhotoSetDataType;
    }

    public final DataSetObject getCurrentDataSetObject() {
        return currentDataSetObject;
    }

    public final PhotoImage getCurrentPhotoImage() {
        return currentPhotoFile;
    }

    public final String getCurrentPhotoId() {
        return currentPhotoId;
    }

    /**
     * Needs an open photo with at least one file name: with no photo open, currentPhotoFile is
     * null and a NullPointerException is thrown. Only the first file name is used.
     */
    public final String getCurrentNamePhoto() {
        String fileNames[] = currentPhotoFile.getFileNames();
        
        //Traitement permettant l'affichage de la photo sur laquelle on "travaille"
        String filePath = fileNames[0];
        File file = new File(filePath);
        String test = file.getPath();
        String[] splitFilePath = Files.split3(test);
        //On recupere en [1] le nom de la photo
        String baseNamePhotoFile = splitFilePath[1];
        return baseNamePhotoFile;
    }

    public final BufferedImage getIconViewDirection (PhotoImage photoFile, ViewProjection outputView, int width, int height) {
        // Forwards to the view interface with this viewer's direction added.
        return viewInterface.getIconViewDirection (viewDirection, photoFile, outputView, width, height);
    }

    public final String getViewDirection() {
        return viewDirection;
    }

    // ------------------------
    // ---------- Other -------
    // ------------------------

    // Out of photo!
    final void clearCurrentPhoto() {
        currentPhotoId      = null;
        currentPhotoSetDataType = null;
        currentDataSetObject = null;
        currentPhotoFile   = null;
        fieldOfView = 0;

        Message.print (P, "-Step out of photo");
        LayerPhoto1.stepOutOfPhoto (spatialViewer);
    }

    // Reset viewer with this panel:
    final void clearLayersAndPhoto() {
        // Unlike clearCurrentPhoto, this first empties the viewport layers, so refreshLayers must
        // run before anything is shown again.
        spatialViewer.getViewportLayers().clear();

        currentPhotoId      = null;
        currentPhotoSetDataType = null;
        currentDataSetObject = null;
        currentPhotoFile   = null;
        fieldOfView = 0;

        Message.print (P, "-Step out of photo");
        LayerPhoto1.stepOutOfPhoto (spatialViewer);
    }

    /**
     * In image-direction mode the roll comes from the direction letter, and any other letter keeps
     * 0. Otherwise it is the object's absolute roll plus 180 with no wrap, e.g. 30 gives 210 and
     * 270 gives 450. Any exception, such as no current object, yields 0.
     */
    private double getRollAngle () {
        double roll = 0;
        try {
            if (viewInterface.byImageDirection()) {   // 0, 90, 180 or 270 by view direction
                if (viewDirection.equals("N"))        roll = 0;
                else if (viewDirection.equals("E"))   roll = 90;
                else if (viewDirection.equals("S"))   roll = 180;
                else if (viewDirection.equals("W"))   roll = 270;
            }
            else {
                roll = PhotoProject.getAbsoluteRoll (currentDataSetObject) + 180;
            }
        }
        catch (Exception e) {
            Message.printError (P, e, "Error while get roll");
            roll = 0;
        }
        return roll;
    }

    // ------------------------
    // -------- focusTo() -----
    // ------------------------

    // Opens the best photo of this view direction for the point and aims the view at it.

    public final void focusTo (String coordinateSystem, OPoint3D point, ObliqueViewer panel) {
        // When the viewer manager forbids focusing, any open photo is dropped and nothing else
        // happens; without an open photo this is a plain return.
        if (!viewInterface.getObliqueViewerManager().canFocusViewers()) {
            if (currentPhotoFile != null) {
                clearCurrentPhoto();    // Focusing is not possible: clear the photo!
            }
            return;
        }
        // Stores the viewer passed in, which is not always this one; mouseReleased passes this.
        viewInterface.setFocusViewer (panel);    // Remember which viewer was focused!!

        String footPrintsCRS = viewInterface.getCRSFootprints();
        if (footPrintsCRS == null) {
            clearCurrentPhoto();    // Could have data in a non-footprint CRS!
            return;
        }
        // The footprint-CRS point is used only for the photo lookup; the original point and CRS
        // are kept for aiming further down.
        OPoint3D footPoint = CRSTransform.transformPoint (point, coordinateSystem, footPrintsCRS);

        String newPhotoId = viewInterface.getPhotoIdWithDirection (viewDirection, footPoint);

        if (newPhotoId == null) {
            clearCurrentPhoto();
            return;   // We found no photo with any kind of ID!
        }

        // Opening a different photo? If the newFile is different from the current file:
        if ((currentPhotoId == null) || !currentPhotoId.equals(newPhotoId)) {    // New photo!
            // Captured before currentPhotoId is overwritten; it decides below whether the zoom is
            // reset or kept.
            boolean alreadyHaveAPhoto = (currentPhotoId != null);

            // Here we have a new photo id, and we need to set the photo to the layer:
            Message.print (P, "Better photo of the direction : " + viewDirection);
            currentPhotoId = newPhotoId;
            currentPhotoSetDataType = viewInterface.getObliqueProjectManager().getProject (viewDirection);
            currentDataSetObject = viewInterface.getDataSetObject (currentPhotoSetDataType, currentPhotoId);
            if (currentDataSetObject == null) {
                clearCurrentPhoto();
                return;   // We did find a photo in the project, but there is no source object!
            }

            // Load the photo:
            PhotoImageFile photoFile = viewInterface.getPhotoImage (currentPhotoId, currentDataSetObject);
            if (photoFile == null) {
                clearCurrentPhoto();
                return;   // We found the photo in the adapter but we could not open the photo!
            }

            // Check if the selected photo is already optimized:
            // Optimized photos currently have no warning message:
            boolean optimized = false;
            
            // Only the first file name is checked: the photo counts as optimized when it ends with
            // the processed-photo extension.
            if ((photoFile != null) && (photoFile.getFileNames() != null) && (photoFile.getFileNames().length != 0)) {
                String fileName = photoFile.getFileNames()[0];
                String optimizedExtension = Project.getProcessedPhotoFileExtension();    // Extension for optimized photos!
                optimized = fileName.endsWith (optimizedExtension);
            }
            // Instead give an warning message to the user:
            if (!optimized) {
                // The flag is read and set on the shared view interface before the dialog opens,
                // so the warning appears only the first time any original image is opened through
                // that interface.
                if (!viewInterface.showWarningWhenOpeningFirstOriginalImage()) {
                    viewInterface.setShowWarningWhenOpeningFirstOriginalImage();
                    String title   = Settings.getLanguage ("oblique.open.original.title", "Opening original image");
                    String message = Settings.getLanguage ("oblique.open.original.message1", "You are about to open Oblique original images.") + "\n" + 
                                     Settings.getLanguage ("oblique.open.original.message2", "For a good performance it is advised to optimize all original images.");
                    MessageDialog.showWarningDialog (null, message, title);
                }
            }

            // Before we send the photo to the viewer, we need to switch to a local coordinate system...
            photoFile = switchToLocalCrs (currentDataSetObject, photoFile);

            Message.print (P, "Opening photo in local CRS '" + photoFile.getProjection().getPositionCRS() + "'");
            currentPhotoFile = photoFile;

            // Load photo:
            Message.print (P, "-Step into photo with id");
            // Steps into the photo only after currentPhotoFile is set, so overlays reading the
            // current photo see the new one.
            LayerPhoto1.stepIntoPhoto (spatialViewer, currentPhotoSetDataType, currentPhotoSetDataType.getProject(), currentDataSetObject, photoFile);

            double pixelSize = 0;
            // Example: on the first photo a camera field of view sets a pixel size for a 300-pixel
            // raster; when replacing a photo the viewer's current raster pixel size is kept, so
            // the zoom scale does not jump.
            if (!alreadyHaveAPhoto) {
                // First time we open a photo, adjust pixel size to photo:
                pixelSize = Viewer.getPixelSize (300,  // Make raster small!
                                                 photoFile.getCamera().getFOV());
            }
            else {
                pixelSize = spatialViewer.getViewRasterPixelSize(); // Keep the zoom scale on open photo!
            }
            spatialViewer.setFixedProjection (pixelSize, null);

            // Adjust the focus of the view:
            PhotoProjection orientation = currentPhotoFile.getProjection();
            OPoint3D position = orientation.getPosition();

            Message.print (P, "-PhotoID is " + currentPhotoId);
            Message.print (P, "Photo position is " + position + " (crs " + orientation.getPositionCRS() + ")");
            Message.print (P, "-- Focus position is " + point + " (crs " + coordinateSystem + ")");

            // Example: camera at (0,0,100) and focus at (50,0,0) in the local CRS give direction
            // (50,0,-100), from which the pan and tilt angles are taken.
            OPoint3D localFocusPos = CRSTransform.transformPoint (point, coordinateSystem, orientation.getPositionCRS());
            OPoint3D focusDir = localFocusPos.subtract (position);

            Message.print (P, "Direction is " + focusDir);
            double panAngle = ViewProjection.getPanAngle (focusDir);
            double tiltAngle = ViewProjection.getTiltAngle (focusDir);

            // Keeps the current field of view; the roll passed here is overwritten just below.
            spatialViewer.setViewAngles (panAngle, tiltAngle, spatialViewer.getViewFOV(), spatialViewer.getViewRoll(), false);

            Message.print (P, "Pan angle is " + panAngle);
            Message.print (P, "Tilt angle is " + tiltAngle);

            // North-upwards rotates the view by getRollAngle; otherwise roll 0 keeps it level.
            boolean northUpwards = viewInterface.isKeepNorthUpwards();
            if (northUpwards) {
                // To keep north upwards we rotate the view:
                double roll = getRollAngle();
                spatialViewer.setViewRoll (roll);
            }
            else {
                spatialViewer.setViewRoll (0);   // Keep the view level!
            }

            // The ground height is the focus point's height in the photo's local CRS, not in the
            // caller's CRS.
            spatialViewer.setGroundHeight (new Double(localFocusPos.getZ()));

            // Only the new-photo branch renders here; render errors are logged so a failed draw
            // does not undo the photo change.
            try {
                spatialViewer.getViewComponent().renderCurrentView();
            }
            catch (Exception e) {
                Message.printError (P, e, "Error during render current view");
            }
        }
        else {   // We already have the right photo loaded!
            // Adjust the focus of the view:
            PhotoProjection orientation = currentPhotoFile.getProjection();
            OPoint3D position = orientation.getPosition();

            Message.print (P, "PhotoID is " + currentPhotoId);
            Message.print (P, "Photo position is " + position + " (crs " + orientation.getPositionCRS() + ")");
            Message.print (P, "Focus position is " + point + " (crs " + coordinateSystem + ")");

            OPoint3D localFocusPos = CRSTransform.transformPoint (point, coordinateSystem, orientation.getPositionCRS());
            OPoint3D focusDir = localFocusPos.subtract (position);

            Message.print (P, "Direction is " + focusDir);
            double panAngle = ViewProjection.getPanAngle (focusDir);
            double tiltAngle = ViewProjection.getTiltAngle (focusDir);
            
            // The first re-aim after a clear sets the field of view to half the camera's, e.g. 60
            // becomes 30, with 20 used when that is not positive; later re-aims keep the viewer's
            // current field of view, so user zoom is preserved.
            if (fieldOfView == 0) {
                double actualFOV = orientation.getCamera().getFOV();
                Message.print (P, "FOV of the camera " + actualFOV);
                
                fieldOfView = actualFOV / 2;
                if (fieldOfView <= 0.0) {
                    fieldOfView = 20.0;
                }
                Message.print (P, "FOV is " + fieldOfView);

                spatialViewer.setViewAngles (panAngle, tiltAngle, fieldOfView, spatialViewer.getViewRoll(), false);
            }
            else {
                spatialViewer.setViewAngles (panAngle, tiltAngle, spatialViewer.getViewFOV(), spatialViewer.getViewRoll(), false);
            }

            Message.print (P, "Pan angle is " + panAngle);
            Message.print (P, "Tilt angle is " + tiltAngle);
            boolean northUpwards = viewInterface.isKeepNorthUpwards();
            if (northUpwards) {
                // To keep north upwards we rotate the view:
                double roll = getRollAngle();
                spatialViewer.setViewRoll (roll);
            }
            else {
                spatialViewer.setViewRoll (0);   // Keep the view level!
            }
            spatialViewer.setGroundHeight (new Double(localFocusPos.getZ()));
        }
    }

    /**
     * Picks the CRS used to view the photo: the dataset CRS when it is projected, otherwise a
     * per-photo local plane. The photo is rebuilt with a transformed orientation only when that
     * CRS differs, ignoring case, from the photo's position CRS. On any exception the input file
     * is returned.
     */
    private static PhotoImageFile switchToLocalCrs (DataSetObject currentDataSetObject, PhotoImageFile photoFile) {
        // For rendering photos we need to switch the photo image as well!
        // Is the CRS of the dataset a projected CRS?
        try {
            String datasetCRS = currentDataSetObject.getDataSet().getDataSetDescription().getCRS();

            CRS crsOfTheDataSet = CRS.getCRS (datasetCRS);
            boolean projectedDataSetCSR = crsOfTheDataSet.isProjected();

            String localCrs = null;
            if (projectedDataSetCSR) {
                localCrs = datasetCRS;
            }
            else {
                // Reuse the local CRS of the photo if it was created before, else create a new one:
                String photoId = PhotoProject.getPhotoId (currentDataSetObject);
                // The name is tied to the photo id, so opening the same photo again finds and
                // reuses the CRS made the first time.
                String localCrsName = "ObliquePhoto:" + photoId;
                CRS localCRSObject = CRSFactory.findDynamicCRSByName (localCrsName);
                if (localCRSObject != null) {
                    localCrs = "" + localCRSObject.getCode();
                }
                else {
                    // The plane is centred on the first coordinate of the object's geometry,
                    // converted to longitude and latitude in EPSG 4326.
                    Coordinate objectCoords[] = currentDataSetObject.getObject().getSpatialObject().listCoordinates();
                    Coordinate objectCoord = objectCoords[0];
                    CRSTransform transform = new CRSTransform (datasetCRS, "4326");
                    Coordinate geoCoordinate = transform.transform (objectCoord);

                    double lonDeg = geoCoordinate.getX();
                    double latDeg = geoCoordinate.getY();

                    // Degrees are converted to radians for createLocalCRS, e.g. 10 degrees becomes
                    // about 0.1745.
                    double lonRad = lonDeg * (Math.PI / 180);
                    double latRad = latDeg * (Math.PI / 180);

                    localCRSObject = LocalGeoGraphicPlane.createLocalCRS (localCrsName, CRSFactory.getCRS("4326"), lonRad, latRad, true);
                    localCrs = "" + localCRSObject.getCode();

                    Message.print (P, "Created photo local CRS (" + localCrs + ") at (" + lonDeg + "," + latDeg + ")");
                }
            }
            String useLocalCrs = localCrs;

            if ((useLocalCrs != null) && !useLocalCrs.equalsIgnoreCase(photoFile.getProjection().getPositionCRS())) {
                Message.print (P, "Switching photo (crs " + photoFile.getProjection().getPositionCRS() + ") to local crs " + useLocalCrs + " for viewing");
                PhotoProjection orientation = photoFile.getProjection().transformToCRS (useLocalCrs);
                // The new file keeps the original file names and carries only the transformed
                // orientation.
                photoFile = new PhotoImageFile (photoFile.getFileNames(), orientation);
            }
            return photoFile;
        }
        catch (Exception e) {
            Message.printError (P, e, "Error while switching to local CRS");
            return photoFile;
        }
    }

    // ------------------------
    // ----- Event handling ---
    // ------------------------

    @Override
    public final void actionPerformed (ActionEvent evt) {
        // The button checks are separate ifs, not else-ifs; each source matches at most one button
        // field.
        if (evt.getSource() == snapshotButton) {
            ObliqueViewer viewer = this;
            // Exceptions are caught inside, so the busy cursor is cleared below even when the
            // snapshot fails.
            CursorManager.setBusyCursor();

            try {
                Message.print (P, "Exporting the view as an image to the clipboard");

                // Scale factor 1 is passed; a null image leaves the clipboard untouched.
                BufferedImage image = SnapshotAction.createImage (viewer, 1);
                if (image != null) {
                    Message.print (P, "We have a snapshot...");
                    // Put to the clipboard:
                    ClipboardUtil.setImage (image);
                }
            }
            catch (Exception e) {
                Message.printError (P, e, "Error while copying image to clipboard");
            }

            CursorManager.clearBusyCursor();
        }
        if (evt.getSource() == vectorButton) {
            // Toggles the object-overlay dialog, using its current visibility to choose the new
            // state.
            ObjectOverlayControlPanel panel = viewInterface.getObjectOverlayControlPanel (this);
            boolean visible = panel.getDialog().isVisible();
            if (!visible) {
                panel.setVisible (true);
            }
            else {  // Its already visible:
                panel.setVisible (false);
            }
        }
        
        // Ignored while the legend button is disabled, which applyPointCloudRendering does when
        // there is no point-cloud data; the panel can still be null.
        if ((evt.getSource() == pointCloudLegendButton) && pointCloudLegendButton.isEnabled()) {
            PointCloudLayerControlPanel panel = getPointCloudControlPanel();
            if (panel != null) {
                boolean visible = panel.getDialog().isVisible();
                if (visible) {
                    panel.setVisible (false);   // Turn off!
                }
                else {
                    panel.setVisible (true);   // Turn on!
                }
            }
        }
        if (evt.getSource() == pointCloudButton) {
            ObliqueViewer viewer = this;
            if (pointCloudButton.isEnabled()) {
                // Without a layer, the button is dimmed and only the component is repainted; with
                // one, visibility is flipped, image 1 or 2 is set to match, and the view is
                // rendered again.
                if (viewer.getPointCloudLayer() == null) {
                    viewer.pointCloudButton.setImage (0);
                    viewer.spatialViewer.getViewComponent().getComponent().repaint();
                }
                else {
                    boolean visible = viewer.getPointCloudLayer().isPointCloudVisible();
                    if (visible) {
                        viewer.pointCloudButton.setImage (1);   // Turn off!
                        viewer.getPointCloudLayer().setPointCloudVisible (false);
                    }
                    else {
                        viewer.pointCloudButton.setImage (2);   // Turn on!
                        viewer.getPointCloudLayer().setPointCloudVisible (true);
                    }
                    viewer.spatialViewer.getViewComponent().render (true);
                }
            }
        }
        if (evt.getSource() == settingsButton) {
            // Toggles the settings panel from the view interface, using the panel's own
            // visibility.
            SettingsControlPanel panel = viewInterface.getSettingsControlPanel (this);
            boolean visible = panel.isVisible();
            if (visible) {
                panel.setVisible(false);
            }
            else {
                panel.setVisible(true);
            }
        }
    }

    @Override
    public final void activatedFunction (ViewportFunctionManager manager) throws Exception {
        // Without a control center there is no navigation panel to update and no active follow
        // function to restore.
        if (viewInterface.getControlCenter() == null) {
            return;
        }

        // Mark if the 'MeasureFunction3D' is active:
        if (manager.isActiveFunction ((MeasureFunction3D) manager.findFunction (MeasureFunction3D.class))) {
            measureActive = true;
        }
        else {
            measureActive = false;
            setViewerFunction (viewInterface.getControlCenter().getActiveFunctionName());
        }
        viewInterface.getControlCenter().setNavigationPanel (measureActive);
    }

    @Override
    public final void deactivatingFunction (ViewportFunctionManager manager) throws Exception {
    }

    @Override
    public final void triggeringFunction(ViewportFunctionManager manager) throws Exception  {
    }

    // ---------------------------------------
    // --- Mouse Listener & MouseMotion. ---
    // ---------------------------------------

    @Override
    public final void mouseMoved (MouseEvent evt) {
        // Forwards moves to the gesture only while measuring; otherwise the pan function's extra
        // gestures handle it.
        if (measureActive) {
            showMovePositionGesture.mouseMoved (evt);
        }
    }

    @Override
    public final void mouseDragged(MouseEvent evt) {
    }

    @Override
    public final void mouseClicked(MouseEvent e) {
    }

    @Override
    public final void mouseEntered(MouseEvent e) {
    }

    @Override
    public final void mouseExited(MouseEvent evt) {
        if (measureActive) {
            showMovePositionGesture.mouseExited (evt);
        }
    }

    @Override
    public final void mousePressed(MouseEvent e) {
    }

    /**
     * With continuous panning, a ray is cast through the centre pixel (e.g. 400,300 for an 800x600
     * component) and cut at the focus manager's ground height. A distance of zero or less means no
     * hit in front of the viewer, so nothing happens. If the hit lies inside the current photo's
     * footprint the photo is kept; otherwise focusTo loads the best photo for that point and the
     * view interface repaints.
     */
    @Override
    public final void mouseReleased(MouseEvent evt) {
        ViewProjection viewProjection = spatialViewer.getViewComponent().getDisplayViewProjection();
        if (viewProjection == null) {
            return;
        }

        boolean panToNewView = viewInterface.getControlCenter().continuousPanning();
        if (panToNewView) {
            Viewer panel = spatialViewer;
            int x = panel.getViewComponent().getComponent().getWidth() / 2;
            int y = panel.getViewComponent().getComponent().getHeight() / 2;

            ViewProjection projection = panel.getViewComponent().getDisplayViewProjection();

            OLine3D pointLine = OLine3D.create();
            projection.pixelToWorld (x, y, pointLine);
            OLine3D viewLine = pointLine;

            String crs = viewProjection.getCRS();
            double groundHeight = viewInterface.getFocusManager().getZ (crs, viewLine);
            double distance = viewLine.getPointAtZ (groundHeight);
            if (distance <= 0) {
                return;
            }

            OPoint3D point = viewLine.getPoint (distance);

            // -------- (1) --------
            // Check if the view center point is within the current photo footprint
            // transform point to footprint crs
            String footPrintsCRS = viewInterface.getCRSFootprints();
            // Without a footprint CRS there is nothing to test against, so the view is left as it
            // is.
            if (footPrintsCRS == null) {
                return;   // Could have data in a non-footprint CRS!
            }
            OPoint3D footprintPoint = CRSTransform.transformPoint (point, crs, footPrintsCRS);
            // check if transformed point is inside the footprint
            boolean inRect = viewInterface.checkInsideCurrentPhoto (viewDirection, currentPhotoId, footprintPoint);
            // if inside rect, exit the method
            if (inRect) {
                return;
            }
            // -------- (1) --------

            // if not inside rect then focus to the new point and update the photo
            focusTo (crs, point, this);
            viewInterface.repaint (false);
        }
    }

    // ------------------------
    // ----- Focus point ------
    // ------------------------

    // Acquire the focus point from the mouse event.
    // This point can later be used to focus the viewers!

    public static OPoint3D getFocusPoint (ObliqueViewInterface oblique, ViewerComponent viewer, MouseEvent event) {
        ViewProjection viewProjection = viewer.getDisplayViewProjection();
        if (viewProjection == null) {
            return null;
        }

        // Viewpoint or pick point from the display:
        OLine3D pointLine = OLine3D.create();
        viewProjection.pixelToWorld (event.getX(), event.getY(), pointLine);

        String crs = viewProjection.getCRS();
        double groundHeight = oblique.getFocusManager().getZ (crs, pointLine);

        double distance = pointLine.getPointAtZ (groundHeight);
        if (distance <= 0) {
            return null;
        }
        OPoint3D point = pointLine.getPoint (distance);

        // Convert to project CRS:
        ViewDefinition def = viewer.getViewDefinition();

        String photoProjectCRS = oblique.getProjectCRS();
        OPoint3D result = null;

        Point2D.Double workPoint = new Point2D.Double (point.getX(), point.getY());
        Point2D.Double pt = ObliqueViewInterface.viewToDataSet (def, workPoint, photoProjectCRS);
        result = new OPoint3D (pt.getX(), pt.getY(), groundHeight, false);
        return result;
    }

    /**
     * Copies every hover preference onto the cursor properties; the measure technique also drives
     * the snap and cursor-geometry flags. Then the cursor is moved to its current position and the
     * view redrawn so the change shows at once.
     */
    @Override
    public final void preferencesChanged (boolean visible, int minSize, int maxSize, double clusterGap, int stability,
            double cursorDistance, double transparency, boolean points,
            boolean searchRadius, boolean planarCursor, boolean pointTolerance,
            int measureTechnique, boolean snapToPointAndCorner) {

        // Returns early while the viewer, its component or its cursor do not exist yet.
        if ((spatialViewer == null) || (spatialViewer.getViewComponent() == null) || (spatialViewer.getViewCursor() == null)) {
            return;
        }

        ViewCursorProperties properties = spatialViewer.getViewCursor().getProperties();
        if (properties != null) {
            properties.setVisible (visible);
            properties.setMinimumSize (minSize);
            properties.setMaximumSize (maxSize);
            properties.setClusterGapSize (clusterGap);
            properties.setMinimumPointCount (stability);
            properties.setMinimumCursorDistance (cursorDistance);
            properties.setTransparency (transparency);
            properties.setShowPoints (points);
            properties.setShowSearchArea (searchRadius);
            properties.setShowPlaneInclination (planarCursor);
            properties.setShowPointDeviation (pointTolerance);

            properties.setSnap (ViewCursorProperties.isClosestPoint (measureTechnique));
            properties.setCursorGeometry (ViewCursorProperties.isRidgesAndCornersIntersection (measureTechnique));
            properties.setMeasureTechnique (measureTechnique);
            properties.setSnapToRidgeOrCorner (snapToPointAndCorner);

            // Updates the cursor to match the updated properties.
            spatialViewer.getViewCursor().moveToCurrentPosition();

            // Updates the look of the cursor to match the updated properties:
            spatialViewer.getViewComponent().render (false);
        }
    }
}
