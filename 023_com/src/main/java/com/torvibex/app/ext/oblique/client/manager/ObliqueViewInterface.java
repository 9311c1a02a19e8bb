package com.torvibex.app.ext.oblique.client.manager;

import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.mapping.util.dem.DemUtils;
import com.torvibex.app.ext.mapping.util.pointcloud.PointCloudMeasurement;
import com.torvibex.app.ext.oblique.ObliqueExtension;
import com.torvibex.app.ext.oblique.client.util.ControlCenter;
import com.torvibex.app.ext.oblique.client.util.SettingsControlPanel;
import com.torvibex.app.ext.oblique.datatype.ObliqueDataType;
import com.torvibex.app.ext.oblique.model.CameraObject;
import com.torvibex.app.ext.oblique.model.DisplayObliques;
import com.torvibex.app.ext.oblique.model.SettingsItem;
import com.torvibex.app.ext.oblique.overlay.FocusMapcanvasOverlay;
import com.torvibex.app.ext.oblique.overlay.FootprintsOverlay;
import com.torvibex.app.ext.oblique.overlay.MoveMapcanvasOverlay;
import com.torvibex.app.ext.oblique.overlay.ParameterOverlay;
import com.torvibex.app.ext.oblique.project.Project;
import com.torvibex.app.ext.oblique.project.ProjectType;
import com.torvibex.app.ext.oblique.project.local.LocalProject;
import com.torvibex.app.ext.oblique.publics.IObliqueViewInterface;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.TabArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.geom.OBounds3D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.ViewTransform;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.render.layer.LayerUseContext;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.photo.BufferPixelPosition;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoImageFile;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.tool_photo.datatype.PhotoSetDataType;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.orbitx.uif.viewer.ViewerGroupListener;
import com.torvibex.orbitx.uif.viewer.ViewerPreferences;
import com.torvibex.orbitx.uif.viewer.functions.ActionToolBar;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureFunction3D;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureProvider;
import com.torvibex.orbitx.uif.viewer.measure2.UseExtraMeasureOptions;
import com.torvibex.orbitx.uif.viewer.measure2.ViewerMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.model.SnapPoint;
import com.torvibex.orbitx.uif.viewer.overlay.ObjectOverlay;
import com.torvibex.orbitx.uif.viewer.overlay.ObjectOverlayControlPanel;
import com.torvibex.orbitx.uif.viewer.overlay.ObjectOverlayUpdater;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.cursor.CursorFactory;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/**
 * Ties the four oblique viewers (north, south, west, east) to the main map. It builds their side
 * panels or tab content, keeps the map and focus overlays, turns mouse motion over the viewport
 * into a move position, and answers measurement requests for the viewers it registers with the
 * measure manager.
 */
public final class ObliqueViewInterface implements IObliqueViewInterface, LayerUseContext, ViewerGroup, ViewerPreferences, MeasureProvider, ActionListener, ComponentListener, MouseListener, MouseMotionListener, MouseWheelListener {

    public static final double DEFAULT_FOV = 20.0;

    /** Length of the cross in pixel */
    public static final int LENGTH_CROSS = 4;
    
    /** Identification-string for the north oblique viewer */
    public static final String OBLIQUE_VIEWER_N = "N";
    /** Identification-string for the south oblique viewer */
    public static final String OBLIQUE_VIEWER_S = "S";
    /** Identification-string for the west oblique viewer */
    public static final String OBLIQUE_VIEWER_W = "W";
    /** Identification-string for the east oblique viewer */
    public static final String OBLIQUE_VIEWER_E = "E";
    
    /** Display mode for only the northern camera */
    public static final int DISPLAY_MODE_N_1 = 1;
    /** Display mode for only the southern camera */
    public static final int DISPLAY_MODE_S_2 = 2;
    /** Display mode for only the western camera */
    public static final int DISPLAY_MODE_W_3 = 3;
    /** Display mode for only the eastern camera */
    public static final int DISPLAY_MODE_E_4 = 4;
    
    /** Horizontal representation in the obliques-tab */
    public static final int DISPLAY_OBLIQUES_TAB_HOR = 0;
    /** Vertical representation in the obliques-tab */
    public static final int DISPLAY_OBLIQUES_TAB_VER = 1;
    /** Tiled representation in the obliques-tab */
    public static final int DISPLAY_OBLIQUES_TAB_TILED = 2;

    /** The owning extension */
    private ObliqueExtension extension;
    /** The desktop */
    private UIFDesktop desktop;
    
    /** The map-container (map-panel) */
    private JPanel mapContainer;
    /** The left panel (containing oblique viewers) */
    private JPanel leftPanel;
    /** The right panel (containing oblique viewers) */
    private JPanel rightPanel;
    
    /** The north oblique viewer */
    private ObliqueViewer northViewer;
    /** The south oblique viewer */
    private ObliqueViewer southViewer;
    /** The west oblique viewer */
    private ObliqueViewer westViewer;
    /** The east oblique viewer */
    private ObliqueViewer eastViewer;
    /** All viewers */
    private ObliqueViewer[] viewers;

    /** The listeners so that is informed when the viewer changes */
    private ArrayList<ViewerGroupListener> groupListeners;
    
    /** The focus manager */
    private FocusManager focusManager;
    /** The project manager */
    private ObliqueProjectManager projectManager;
    
    /** Parameters for the object-overlay */
    private ObjectOverlay.RenderParameters objectOverlayParameters;
    /** The control-panel for the object-overlay */
    private ObjectOverlayControlPanel objectOverlayControlPanel;
    /** Updater for the object-overlays */
    private ObjectOverlayUpdater objectOverlayUpdater;
    
    /** Toolbar-button object */
    private ActionToolBar.Button toolBarButton;
    
    /** Parameters for the parameter-overlay (photo-parameters) */
    private ParameterOverlay.RenderParameters parameterOverlayParameters;
    
    /** The measurement tool */
    private MeasureManager measureManager;
    /** The settings panel */
    private SettingsControlPanel settingsControlPanel;
    
    /** The tab-panel (for display in tab-panel) */
    private JPanel tabPanel;
    /** The scroll-pane for the tab-panel */
    private JScrollPane tabScrollPane;
    /** Label for the default empty tab-panel content */
    private JLabel placeholderLabel;
    
    /** The display mode of the obliques (if shown in the MapCanvas) */
    private DisplayObliques displayObliques;
    
    /** The TabArea of the system */
    private TabArea tabArea;
    /** Reference to the panel */
    private PluginPanel pluginPanel;

    /** Viewer currently used to focus the mapcanvas on */
    private ObliqueViewer focusViewer;
    
    /** The stroke width of the selected overlay-item */
    private float overlayStrokeWidth;
    /** The alpha composite of the selected overlay-item */
    private Composite overlayComposite;
    /** The color of the selected overlay-item */
    protected Color overlayColor;
    
    /** The overlay for the focus on the mapcanvas */
    private FocusMapcanvasOverlay focusMapcanvasOverlay;
    /** The overlay for the move on the mapcanvas */
    private MoveMapcanvasOverlay moveMapcanvasOverlay;
    /** The overlay for the footprints */
    private FootprintsOverlay footprintsOverlay;
    
    /** The most recently released MouseEvent */
    private MouseEvent releasedMouseEvent;
    
    /** Flag, if the mouse has been dragged since the last press */
    private boolean mouseDraggedSincePress;
    
    /** Flag, if the warning should be shown when opening the first original image */
    private boolean warningOnFirstImage;

    
    public ObliqueViewInterface(ObliqueExtension extension, UIFDesktop desktop) {
        
        // The extension must be set before getApplication and getWorkspace are used below, since
        // both read it.
        this.extension = extension;
        this.desktop = desktop;
        
        // The overlays receive this instance while most fields are still unset.
        this.focusMapcanvasOverlay = new FocusMapcanvasOverlay(this);
        this.moveMapcanvasOverlay = new MoveMapcanvasOverlay(this);
        this.footprintsOverlay = new FootprintsOverlay(this);

        this.overlayStrokeWidth = 2.0f;
        // Alpha 1.0 with SRC_OVER draws the selected overlay item fully opaque.
        this.overlayComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
        this.overlayColor = Color.RED;
        
        this.warningOnFirstImage = false;
                
        //create the core components
        this.focusManager = new FocusManager(this);
        this.projectManager = new ObliqueProjectManager(this);

        //initialize the object-overlay
        this.objectOverlayParameters = new ObjectOverlay.RenderParameters();
        // Set before the updater is created, which receives this same parameters object.
        this.objectOverlayParameters.setBufferDistance(10000.0);
        this.objectOverlayUpdater = new ObjectOverlayUpdater(objectOverlayParameters, this, desktop, getApplication());
        
        String showableName = Settings.getLanguage("oblique.dataset.overlay.show.text", "Display on Obliques");
        String tooltip = Settings.getLanguage("oblique.dataset.overlay.show.tooltip", "Show this dataset on the obliques");
        this.objectOverlayUpdater.setTextCheckBoxMenuItem(showableName, tooltip);

        //initialize the parameter-overlay
        this.parameterOverlayParameters = new ParameterOverlay.RenderParameters();
        
        //init listeners
        this.groupListeners = new ArrayList<ViewerGroupListener>();

        // The measure manager belongs to the desktop and is shared. openProject registers the
        // oblique viewers with it.
        this.measureManager = this.desktop.getMeasureManager();
        
        //listener to the viewport-component
        Component component = this.desktop.getViewportComponent().getComponent();
        // Mouse moves, clicks, releases and exits over the main viewport drive the move position
        // and focus of the oblique viewers. The wheel listener is not attached here.
        component.addMouseMotionListener(this);
        component.addMouseListener(this);
        
        try {
            //set the toolbar button
            BufferedImage icoNormal = ImageUtil.toBufferedImage(Resources.getImage("mmpano_measure.png"));
            BufferedImage icoDisabled = ImageUtil.toBufferedImage(Resources.getImage("mmpano_measure_dim.png"));
            BufferedImage[] imageIcons = {icoNormal, icoDisabled};
            this.toolBarButton = new ActionToolBar.Button(imageIcons, this, null);
            
            //the map-container must be a panel with a border-layout
            Container grandParent = getWorkspace().getMapComponent().getParent().getParent();
            if (grandParent instanceof JPanel && ((JPanel) grandParent).getLayout() instanceof BorderLayout) {
                this.mapContainer = (JPanel) grandParent;
            } else {
                // Without such a container all four viewers, the viewers array and displayObliques
                // stay null. getViewers, renderViewers, refreshLayers and updateToolbarViewers
                // check for this and do nothing or return empty results.
                this.mapContainer = null;
            }
        
            //create the oblique viewers
            if (this.mapContainer != null) {
                // The numbers 1 to 4 follow the DISPLAY_MODE_* numbering and match the indices
                // passed to displayObliques.isOnTop in updatePanelBorders. The direction constant
                // is the viewer's name, as looked up by getObliqueViewer.
                this.northViewer = new ObliqueViewer(this, 1, true, true, OBLIQUE_VIEWER_N);
                this.southViewer = new ObliqueViewer(this, 2, false, false, OBLIQUE_VIEWER_S);
                this.westViewer = new ObliqueViewer(this, 3, false, true, OBLIQUE_VIEWER_W);
                this.eastViewer = new ObliqueViewer(this, 4, true, false, OBLIQUE_VIEWER_E);
                this.viewers = new ObliqueViewer[]{northViewer, southViewer, westViewer, eastViewer};

                //put the viewers into the panels
                JPanel subPanel = new JPanel(new GridLayout(2, 1));
                subPanel.add(northViewer.getComponent());
                subPanel.add(westViewer.getComponent());

                leftPanel = new JPanel(new BorderLayout());
                leftPanel.add(subPanel, BorderLayout.CENTER);

                // The right column shows east above south.
                subPanel = new JPanel(new GridLayout(2, 1));
                subPanel.add(eastViewer.getComponent());
                subPanel.add(southViewer.getComponent());

                rightPanel = new JPanel(new BorderLayout());
                rightPanel.add(subPanel, BorderLayout.CENTER);
                
                //add to the map-canvas
                mapContainer.add(leftPanel, BorderLayout.WEST);
                mapContainer.add(rightPanel, BorderLayout.EAST);
                
                // displayObliques is only created together with the viewers. getViewers and
                // getVisibleObliqueViewers reach it only after their four-viewer null check.
                this.displayObliques = new DisplayObliques(null);        
            }
            
        } catch (Exception e) {
            Message.printError("ObliqueViewInterface", e, "Error while creating the view-interface");
        }
                
        //default tab-panel content
        this.tabPanel = OrbitComponents.createPanel(new FlowLayout());
        tabPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        
        this.tabScrollPane = OrbitComponents.createScrollPane(tabPanel);
        tabScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        
        // The placeholder text depends on whether the desktop imports through upload.
        if (this.desktop.isImportUpload()) {
            this.placeholderLabel = OrbitComponents.createLabel(Settings.getLanguage("oblique.tab.panel.label.default2",
                    "Open oblique project via catalog to show the viewers."));
        }
        else {
            this.placeholderLabel = OrbitComponents.createLabel(Settings.getLanguage("oblique.tab.panel.label.default", 
                    "Obliques are shown on the mapcanvas."));
        }
        placeholderLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 0));
        tabPanel.add(placeholderLabel);
        
        //display in a tab
        this.tabArea = getWorkspace().getTabArea();
        
        String tabName = Settings.getLanguage("oblique.tab.name", "Oblique Mapping");
        // The tab is added once at construction. changeDisplayObliques only swaps its content.
        this.pluginPanel = new PluginPanel(extension, tabScrollPane).setLabel(tabName);
        tabArea.addPanel(pluginPanel);

        // Sets the initial panel widths from the current state.
        updatePanelSizes();        
    }
    
    
    public final MeasureManager getMeasureManager() {
        return this.measureManager;
    }
    
    /**
     * Get a cursor for the pan-function.
     * @param name
     * @return
     */
    public static Cursor getPanCursor(final String name) {
        String fileName = "cursor_pan.gif";
        Cursor defaultCursor = new Cursor(Cursor.HAND_CURSOR);
        
        return CursorFactory.create(fileName, defaultCursor, name);
    }
    
    /**
     * Get the cursor for the focus-function.
     * @param name
     * @return
     */
    public static Cursor getFocusCursor(final String name) {
        String fileName = "cursor_draw_small.gif";
        Cursor defaultCursor = new Cursor(Cursor.CROSSHAIR_CURSOR);
        
        return CursorFactory.create(fileName, defaultCursor, name);
    }
    
    /**
     * Listens on the map component's parent, so resizing the map area recalculates the side panel
     * widths through componentResized.
     */
    public final void addComponentListener() {
        JComponent component = getWorkspace().getMapComponent();
        
        Container parent = component.getParent();
        parent.addComponentListener(this);
    }
    
    private void updatePanelSizes() {
        
        // Nothing to size when the map container was not found or creation failed.
        if (leftPanel == null || rightPanel == null) {
            return;
        }
        
        // With no project list the side panels are collapsed to zero width. This check comes
        // before the isInTabs and displayObliques checks.
        if (projectManager.getProjects() == null) {
            leftPanel.setPreferredSize(new Dimension(0, 200));
            rightPanel.setPreferredSize(new Dimension(0, 200));
            return;
        }
        
        //check if the obliques are diaplayed in the tabs
        ObliqueViewInterface view = this;
        
        // In tab mode the viewers live in the tab panel, so both map side panels are collapsed.
        if (extension.isInTabs()) {
            leftPanel.setPreferredSize(new Dimension(0, 0));
            rightPanel.setPreferredSize(new Dimension(0, 0));
            return;
        }
        //check for what we have to show
        else if (this.displayObliques.showNothing()) {
            leftPanel.setPreferredSize(new Dimension(0, 0));
            rightPanel.setPreferredSize(new Dimension(0, 0));
            return;
            
        } else if (this.displayObliques.showLeftAndRight()) {
            Component component = getWorkspace().getMapComponent();
            // The current panel widths are added back because the panels take their space from the
            // same container as the map. The share is then measured against the whole row, not
            // against what is left of the map after the panels took their part.
            int mapWidth = component.getWidth() + leftPanel.getWidth() + rightPanel.getWidth();
            // Same as 2 * (mapWidth / 8): a quarter of the row, rounded down to an even number.
            // 1000 px gives 125 << 1 = 250, and 1003 px also gives 250, so both side panels always
            // get the same even width.
            int width = (mapWidth/8)<<1; //width of the left/right panel is 1/4 of the mapcanvas-width
            
            leftPanel.setPreferredSize(new Dimension(width, 200));
            rightPanel.setPreferredSize(new Dimension(width, 200));
            return;
            
        } else if (this.displayObliques.showLeft()) {
            Component component = getWorkspace().getMapComponent();
            int mapWidth = component.getWidth() + leftPanel.getWidth() + rightPanel.getWidth();
            // Integer division: a 1001 px row gives a 500 px left panel, and the right panel is
            // collapsed to zero width.
            int width = mapWidth/2; //width of the left panel is 1/2 of the mapcanvas-width
            
            leftPanel.setPreferredSize(new Dimension(width, 200));
            rightPanel.setPreferredSize(new Dimension(0, 0));
            return;
            
        } else if (this.displayObliques.showRight()) {
            Component component = getWorkspace().getMapComponent();
            int mapWidth = component.getWidth() + leftPanel.getWidth() + rightPanel.getWidth();
            // Same rule mirrored: a 1001 px row gives a 500 px right panel, and the left one
            // collapses.
            int width = mapWidth/2; //width of the right panel is 1/2 of the mapcanvas-width
            
            leftPanel.setPreferredSize(new Dimension(0, 0));
            rightPanel.setPreferredSize(new Dimension(width, 200));
            return;
            
        }
    }
    
    /**
     * Open an oblique project.
     * @param projectDataType
     */
    public final void openProject(ObliqueDataType projectDataType) {
        
        //add the measure-viewers if not exist
        if (MeasureFunction3D.getMeasureProvider(northViewer.getSpatialViewer()) == null) {
            getMeasureManager().addViewer(northViewer.getSpatialViewer());
            MeasureFunction3D.setMeasureProvider(northViewer.getSpatialViewer(), this);
        }
        //add the measure-viewers if not exist
        if (MeasureFunction3D.getMeasureProvider(eastViewer.getSpatialViewer()) == null) {
            getMeasureManager().addViewer(eastViewer.getSpatialViewer());
            MeasureFunction3D.setMeasureProvider(eastViewer.getSpatialViewer(), this);
        }
        //add the measure-viewers if not exist
        if (MeasureFunction3D.getMeasureProvider(southViewer.getSpatialViewer()) == null) {
            getMeasureManager().addViewer(southViewer.getSpatialViewer());
            MeasureFunction3D.setMeasureProvider(southViewer.getSpatialViewer(), this);
        }
        //add the measure-viewers if not exist
        if (MeasureFunction3D.getMeasureProvider(westViewer.getSpatialViewer()) == null) {
            getMeasureManager().addViewer(westViewer.getSpatialViewer());
            MeasureFunction3D.setMeasureProvider(westViewer.getSpatialViewer(), this);
        }
        
        // Reset before opening, so the first-image warning only reflects a request made for the
        // project now being opened.
        this.warningOnFirstImage = false;
        // Opening uses the current data type from the extension. The toolbar, layers and rendering
        // below then work on the newly opened project.
        this.projectManager.openProject(projectDataType);
        
        //update the default-photo in the toolbar
        updateToolbarViewers();
        
        refreshLayers();
        renderViewers(true);
        
    }

    /**
     * Close the current open project. 
     */
    public final void closeProject() {
        
        // After closing, layers are refreshed and the viewers rendered with a clear, so no image
        // of the closed project stays on screen.
        this.projectManager.closeProject();
        
        refreshLayers();
        renderViewers(true);
        
        //update the default-photo in the toolbar
        updateToolbarViewers();

    }

    /**
     * Pass the project-state on to the control-center.
     * 
     * @param enable
     */
    public final void setProjectInControlCenter(boolean enable) {
        
        getControlCenter().setProject(enable);
    }

    /**
     * Set the flag, that a warning dialog should be shown
     * when opening the first original image.
     */
    public final void setShowWarningWhenOpeningFirstOriginalImage() {
        this.warningOnFirstImage = true;
    }
    
    /**
     * Check, if we have to show a warning dialog when opening
     * an original image
     * @return Returns true => show warning
     */
    public final boolean showWarningWhenOpeningFirstOriginalImage() {
        return this.warningOnFirstImage;
    }
    
    /**
     * Get the parameters for the parameter-overlay.
     * @return
     */
    public final ParameterOverlay.RenderParameters getParameterOverlayParameters() {
        return this.parameterOverlayParameters;
    }

    /**
     * Get the parameters for the object-overlay.
     * @return
     */
    public final ObjectOverlay.RenderParameters getObjectOverlayParameters() {
        return this.objectOverlayParameters;
    }

    /**
     * Get the Flag, if the position should be shown in the other views.
     * @return
     */
    public final boolean showPositionOnOtherViews() {
        return getParameterOverlayParameters().showPositionOnOtherViews();
    }
    
    /**
     * Get a list of all camera-objects, that are availiable in the
     * project.
     * In case of no oblique-type-object, an empty-array list is returned.
     * @return
     */
    public final ArrayList<CameraObject> getCameraObjects() {
        
        // A fresh empty list is returned when no data type is open; callers may change it freely.
        ObliqueDataType obliqueDataType = getObliqueDataType();
        if (obliqueDataType == null) {
            return new ArrayList<CameraObject>();
        }
        
        return obliqueDataType.getCameraObjects();
    }
    
    /**
     * Query the photo-projects of the current oblique-datatype.
     * 
     * @param isQuery
     * @param cameraNames The selected cameras
     */
    public final void queryPhotoProjects(boolean isQuery, String[] cameraNames) {
        // The data type may be null here when no project is open.
        this.projectManager.queryPhotoProjects(getObliqueDataType(), isQuery, cameraNames);
    }
    
    /**
     * Get the maximal zoom-screen distance or the
     * default value of 2500 meters.
     * In case of no open proect we also return the default value.
     * 
     * @return Scale-focus-to value [m]
     */
    public final double getScaleFocusTo() {
        
        Project project = projectManager.getProject();
        if (project == null) {
            return 2500.0;
        }
        
        // A missing or unreadable property falls back to 2500.0 through Numbers.getDouble.
        String text = project.getPropertyScaleFocusTo();
        double max = Numbers.getDouble(text, 2500.0);
        
        return max;
    }

    /**
     * Check, if the open project defines a scale-focus-to value.
     * In case of no open project we return false.
     * 
     * @return
     */
    public final boolean hasScaleFocusTo() {
        
        Project project = projectManager.getProject();
        if (project == null) {
            return false;
        }
        
        // Only presence is checked. A non-numeric value still counts as defined, while
        // getScaleFocusTo then returns 2500.0.
        String text = project.getPropertyScaleFocusTo();
        if (text == null) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Get the maximal search-overlap in degree or the
     * default value of 20°.
     * In case of no open proect we also return the default value.
     * @return
     */
    public final double getSearchOverlap() {
        
        Project project = projectManager.getProject();
        if (project == null) {
            return DEFAULT_FOV;
        }
        
        String text = project.getPropertySearchOverlap();
        // Same fallback rule as getScaleFocusTo, with DEFAULT_FOV (20.0) as the default.
        double max = Numbers.getDouble(text, DEFAULT_FOV);
        
        return max;
    }
    
    /**
     * Get the icon for the viewing direction.
     * In case of that the given point is inside the image, we need
     * to show the normal icon (in colors).
     * Otherwise, on a missing or white background, the black icon is shown.
     * 
     * @param direction The viewing direction N, S, W or E
     * @param photoImage The photo-image object
     * @param projection The view-projection
     * @param x
     * @param y
     * @return
     */
    public final BufferedImage getIconViewDirection(final String direction, final PhotoImage photoImage, final ViewProjection projection, int x, int y) {
        
        // A null direction gives no icon. An unknown direction string also ends in null through
        // the helpers.
        if (direction == null) {
            return null;
        }
        
        ViewDefinition viewDef = this.desktop.getViewport().getViewDefinition();
        Color bg = viewDef.getBackground();
        // With no background or a white one, the colored icon is shown only where the pixel falls
        // inside the photo; elsewhere the black icon is used.
        if (bg == null) {
            boolean isInside = isPointInImage(photoImage, projection, x, y);
            if (isInside) {
                return getDirectionIcon(direction);
            }
            return getBlackDirectionIcon(direction);
        }
        //change the background-icon, when the white background is displayed
        //show the black-icons only when there is no data there
        else if (bg.equals(Color.WHITE)) {
            boolean isInside = isPointInImage(photoImage, projection, x, y);
            if (isInside) {
                return getDirectionIcon(direction);
            }
            return getBlackDirectionIcon(direction);
        }
                
        // Any other background color always gets the colored icon.
        return getDirectionIcon(direction);
    }

    /**
     * Helper method to get the directional icon.
     * @param direction
     * @return
     */
    private static BufferedImage getDirectionIcon(final String direction) {
        
        if (direction.equals(OBLIQUE_VIEWER_N)) {
            return ImageUtil.toBufferedImage(Resources.getImage("oblique_north_up.png"));
        }
        
        if (direction.equals(OBLIQUE_VIEWER_S)) {
            return ImageUtil.toBufferedImage(Resources.getImage("oblique_south_up.png"));
        }
        
        if (direction.equals(OBLIQUE_VIEWER_W)) {
            return ImageUtil.toBufferedImage(Resources.getImage("oblique_west_up.png"));
        }
        
        if (direction.equals(OBLIQUE_VIEWER_E)) {
            return ImageUtil.toBufferedImage(Resources.getImage("oblique_east_up.png"));
        }
        
        return null;
    }
    
    /**
     * Helper method to get the black variant of the directional icon.
     * @param direction
     * @return
     */
    private static BufferedImage getBlackDirectionIcon(final String direction) {
        if (direction.equals(OBLIQUE_VIEWER_N)) {
            return ImageUtil.toBufferedImage(Resources.getImage("oblique_north_up_black.png"));
        }
        
        if (direction.equals(OBLIQUE_VIEWER_S)) {
            return ImageUtil.toBufferedImage(Resources.getImage("oblique_south_up_black.png"));
        }
        
        if (direction.equals(OBLIQUE_VIEWER_W)) {
            return ImageUtil.toBufferedImage(Resources.getImage("oblique_west_up_black.png"));
        }
        
        if (direction.equals(OBLIQUE_VIEWER_E)) {
            return ImageUtil.toBufferedImage(Resources.getImage("oblique_east_up_black.png"));
        }

        return null;
    }
    
    /**
     * Check, if the given pixel position lies inside the image.
     * 
     * @param photoImage
     * @param projection
     * @param x
     * @param y
     * @return
     */
    private static boolean isPointInImage(final PhotoImage photoImage, final ViewProjection projection, int x, int y) { 
                 
        OPoint3D viewPoint = OPoint3D.create();
        OPoint3D worldPoint = OPoint3D.create();
        // Pixel to view coordinates first, then view to world. worldPoint is both the input and
        // the output of viewToWorld.
        projection.getRaster().pixelToView(x, y, viewPoint, worldPoint);
        projection.viewToWorld(worldPoint, worldPoint);
            
        //transform the world-point to a image-point
        BufferPixelPosition imagePosition = BufferPixelPosition.create();
        // The world point is projected into the photo's pixel grid. A point that cannot be
        // projected counts as outside.
        boolean isProjectPoint = photoImage.getProjection().getPixelPositionWorld(worldPoint, imagePosition, true);
        if (!isProjectPoint) {
            return false;
        }
        
        //crop the selection
        return photoImage.getProjection().getCamera().isInside(imagePosition);
    }

    
    /**
     * Get the color for the given direction.
     * @param direction = N, S, W or E
     * @return
     */
    public final Color getColorFootprint(final String direction) {
        
        // Without a settings item every direction is drawn magenta.
        SettingsItem settingsItem = extension.getSettingsItem();
        if (settingsItem == null) {
            return Color.MAGENTA;
        }
        
        // A direction-specific color from the settings takes precedence over the named
        // per-direction getters below.
        Color c = settingsItem.getFootprintColor(direction);
        if (c != null) {
            return c;
        }
        
        // direction.equals is called here, so a null direction throws once the settings exist and
        // no color was found for it.
        if (direction.equals(OBLIQUE_VIEWER_N)) {
            return settingsItem.getColorFootprintNorth();
            
        } else if (direction.equals(OBLIQUE_VIEWER_S)) {
            return settingsItem.getColorFootprintSouth();
            
        } else if (direction.equals(OBLIQUE_VIEWER_W)) {
            return settingsItem.getColorFootprintWest();
            
        } else if (direction.equals(OBLIQUE_VIEWER_E)) {
            return settingsItem.getColorFootprintEast();
        }

        
        // Directions other than N, S, W and E fall back to magenta.
        return Color.MAGENTA;
    }

    /**
     * Get 3d-point of the given 3d-point projected to another crs.
     * @param point
     * @param fromCRS
     * @param toCRS
     * @return
     */
    public static Coord3dDouble getProjectedPoint(final OPoint3D point, String fromCRS, String toCRS) {
        
        // A new transform is built on every call.
        CRSTransform transform = new CRSTransform(fromCRS, toCRS);
        
        Coord3dDouble fromCoord = new Coord3dDouble(point.getX(), point.getY(), point.getZ());
        Coord3dDouble toCoord = transform.transform(fromCoord);

        return toCoord;
    }
    
    /**
     * Transform the given path from one crs to another.
     * 
     * @param path
     * @param fromCRS
     * @param toCRS
     * @return
     */
    public static SPath getTransformedSPath(SPath path, String fromCRS, String toCRS) {
        
        CRSTransform transform = new CRSTransform(fromCRS, toCRS);
        // Returns the same SPath instance that was passed in.
        path.transform(transform, false);
        
        return path;
    }

    /**
     * Check if the given oblique-viewer has the currently visible
     * 3d-viewer for this orientation.
     * @param obliqueViewer
     * @return
     */
    public final boolean isCurrentOblique(ObliqueViewer obliqueViewer) {
        
        // True only when the viewer shows a photo and its spatial viewer is among those getViewers
        // reports for the current display mode.
        if (obliqueViewer == null) {
            return false;
        }
        
        PhotoImage photoImage = obliqueViewer.getCurrentPhotoImage();
        if (photoImage == null) {
            return false;
        }
        
        //check, if the viewer is the currently shown 3d-viewer
        Viewer[] viewers = getViewers();
        for (int i=0 ; i<viewers.length ; i++) {
            if (obliqueViewer.getSpatialViewer() == viewers[i]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Get the stroke-width of the selected overlay-item.
     * @return
     */
    public final float getOverlayStrokeWidth() {
        
        return this.overlayStrokeWidth;
    }
    
    /**
     * Get the composite of the selected overlay-item.
     * @return
     */
    public final Composite getOverlayComposite() {
        
        return this.overlayComposite;
    }
    
    /**
     * Get the color of the selected overlay-item.
     * @return
     */
    public final Color getOverlayColor() {
        
        return this.overlayColor;
    }
    
    /**
     * Get the focus-overlay on the mapcanvas.
     * @return
     */
    public final FocusMapcanvasOverlay getFocusMapcanvasOverlay() {
        
        return this.focusMapcanvasOverlay;
    }

    /**
     * Get the move-overlay on the mapcanvas.
     * @return
     */
    public final MoveMapcanvasOverlay getMoveMapcanvasOverlay() {
        
        return this.moveMapcanvasOverlay;
    }

    /**
     * Get the footprints-overlay of the selected images.
     * @return
     */
    public final FootprintsOverlay getFootprintsOverlay() {
        
        return this.footprintsOverlay;
    }
    
    /**
     * Re-applies the current display mode, for example after a project or the tab setting changed.
     */
    public final void changeDisplayObliques() {
        changeDisplayObliques(this.displayObliques);
    }
    
    /**
     * Change the way the predefined oblique images
     * are shown in the MapCanvas.
     * We remove the viewers from the panels and
     * put them together as we want to see.
     * @param displayObliques
     */
    public final void changeDisplayObliques(final DisplayObliques displayObliques) {
        
        // Stored even in the no-project branch, because updatePanelSizes and updatePanelBorders
        // read it afterwards.
        this.displayObliques = displayObliques;
        
        //check if the obliques tab must to be shown
        ObliqueViewInterface view = this;
        
        //remove, when no projects exist
        if (projectManager.getProjects() == null) {
            // With no projects the viewers are removed from both map panels and the tab goes back
            // to the placeholder.
            leftPanel.removeAll();
            rightPanel.removeAll();

            leftPanel.revalidate();
            leftPanel.repaint();
            rightPanel.revalidate();
            rightPanel.repaint();
            updatePanelSizes();

            tabPanel.removeAll();
            // The tab branch hands tabPanel to setTabPanel, so the layout is put back to the
            // FlowLayout the placeholder was first shown with.
            tabPanel.setLayout(new FlowLayout());
            tabPanel.add(placeholderLabel);
            tabPanel.validate();
            tabPanel.repaint();
            
            updatePanelBorders();
        }
        //check if the obliques are displayed in the tabs
        else if (extension.isInTabs()) {
            leftPanel.removeAll();
            rightPanel.removeAll();
            
            leftPanel.revalidate();
            leftPanel.repaint();
            rightPanel.revalidate();
            rightPanel.repaint();
            updatePanelSizes();

            // The tab mode and the image-direction flag decide how the four viewers are arranged
            // in the tab.
            int tabMode = extension.getTabMode();
            boolean forImageDirection = byImageDirection();
            
            tabPanel.removeAll();
            this.displayObliques.setTabPanel(tabPanel, tabMode, forImageDirection, northViewer, southViewer, westViewer, eastViewer);
            tabPanel.validate();
            tabPanel.repaint();
            
            updatePanelBorders();
            
            //activate the tab
            getWorkspace().getTabArea().showPanel(pluginPanel);
        }
        //show the position in the MapCanvas
        else {
            leftPanel.removeAll();
            rightPanel.removeAll();

            // A null panel leaves that side empty; updatePanelSizes then sizes it from
            // displayObliques.
            JPanel jPanel = this.displayObliques.getLeftPanelMap(northViewer, southViewer, westViewer, eastViewer);
            if (jPanel != null) {
                leftPanel.add(jPanel, BorderLayout.CENTER);
            }
            
            jPanel = this.displayObliques.getRightPanelMap(northViewer, southViewer, westViewer, eastViewer);
            if (jPanel != null) {
                rightPanel.add(jPanel, BorderLayout.CENTER);
            }
            
            updatePanelBorders();

            leftPanel.revalidate();
            leftPanel.repaint();
            rightPanel.revalidate();
            rightPanel.repaint();
            // Sizes are recalculated only after the new content is in place.
            updatePanelSizes();

            //update the default tab-panel content (so that the old obliques does not stay there)
            tabPanel.removeAll();
            tabPanel.setLayout(new FlowLayout());
            tabPanel.add(placeholderLabel);
            tabPanel.revalidate();
            tabPanel.repaint();
        
            updatePanelBorders();
        }
        
        // Every branch ends by refreshing the viewer toolbars for the new arrangement.
        updateToolbarViewers();
    }
    
    /**
     * Return, if the currently loaded obliques will depend
     * on the image-direction only.
     * @return
     */
    public final boolean byImageDirection() {
        // This flag also selects the fast-viewing model in getFastViewingModel.
        return getControlCenter().byImageDirection();
    }
    
    /**
     * Get the names of the cameras as selected in the control-center.
     * @return
     */
    public final String[] getSelectedCameraNames() {
        return getControlCenter().getSelectedCameraNames();
    }
    
    /**
     * Update the toolbar-viewers.
     */
    public final void updateToolbarViewers() {
        
        //abort when not initialized
        if (this.viewers == null) {
            return;
        }
        
        //check all viewers
        for (ObliqueViewer viewer: this.viewers) {
            viewer.updateButtons();
        }
    }
    

    @Override
    public final Viewer[] getViewers() {
        
        // An empty array, never null, when the viewers were not created.
        if (northViewer == null || eastViewer == null ||
                southViewer == null || westViewer == null) {
            return new Viewer[0];
        }
        
        return this.displayObliques.getViewers(northViewer, southViewer, westViewer, eastViewer);
    }

    /**
     * Get a list of all oblique-viewers that are visible to the
     * user.
     * @return
     */
    public final ObliqueViewer[] getVisibleObliqueViewers() {
        
        // Same guard as getViewers: an empty array when any viewer is missing.
        if (northViewer == null || eastViewer == null ||
                southViewer == null || westViewer == null) {
            return new ObliqueViewer[0];
        }
        
        return this.displayObliques.getVisibleObliqueViewers(northViewer, southViewer, westViewer, eastViewer);
    }
    
    @Override
    public final void renderViewers(boolean clear) {
        
        if (this.viewers == null) {
            return;
        }
        
        // Only viewers that currently show a photo are rendered; the others keep their content.
        for (int i=0 ; i<this.viewers.length ; i++) {
            ObliqueViewer obliqueViewer = this.viewers[i];
            
            //render only when a photo is availiable
            PhotoImage photoImage = obliqueViewer.getCurrentPhotoImage();
            if (photoImage != null) {
                obliqueViewer.getSpatialViewer().getViewComponent().render(clear);
            }
        }

        
    }
    
    /**
     * Update the layers of the obliques.
     */
    public final void refreshLayers() {
                
        if (this.viewers == null) {
            return;
        }
        
        // Layers are refreshed before the point-cloud rendering is applied to each viewer.
        for (ObliqueViewer viewer: this.viewers) {
            viewer.refreshLayers();
              
            //paint the point-cloud
            viewer.applyPointCloudRendering();
        }
    }
    
    //---------------------------------------------------------------------------
    // extensions to ViewerGroup Interface
    
    @Override
    public final void addGroupListener(ViewerGroupListener listener) {
        groupListeners.add(listener);
    }

    @Override
    public final void removeGroupListener(ViewerGroupListener listener) {
        groupListeners.remove(listener);
    }

    @Override
    public final ViewerGroupListener[] getGroupListeners() {
        // Returns a copy; changing the array does not change the registered listeners.
        return groupListeners.toArray(new ViewerGroupListener[0]);
    }
    

    @Override
    public final MapViewer findReferenceViewer() {
        
        //nothing to do here...
        return null;
    }
    
    @Override
    public final MapViewer findViewerById(final String id) {
        
        //nothing to do here...
        return null;
    }
    
    @Override
    public final void informViewerListeners() {
        
        // Get all listeners
        ViewerGroupListener[] listeners = groupListeners.toArray(new ViewerGroupListener[0]);
        // Execute the listeners
        for (ViewerGroupListener listener: listeners) {
            listener.changedViewers(this);
        }
    }
    
    /**
     * Define the available functions to use.
     * We need to keep the given function also when the focus is switched
     * from one oblique-viewer to another.
     * @param function
     */
    public final void setFunction(String function) {
        
        // The viewers array must exist here; this loop has no null check.
        for (ObliqueViewer obliqueViewer: viewers) {            
            obliqueViewer.setViewerFunction(function);
        }
    }
    
    /**
     * Update the panel borders of the oblique-viewers.
     */
    private void updatePanelBorders() {
        
        ObliqueViewInterface view = this;
        boolean displayInTabs = extension.isInTabs();
        
        // The indices 1 to 4 are the same ones the viewers were created with.
        northViewer.setPanelBorder(displayInTabs, displayObliques.isOnTop(1));
        southViewer.setPanelBorder(displayInTabs, displayObliques.isOnTop(2));
        westViewer.setPanelBorder(displayInTabs, displayObliques.isOnTop(3));
        eastViewer.setPanelBorder(displayInTabs, displayObliques.isOnTop(4));
    }
    
    /**
     * Check, if the given viewer should be ignored as
     * we are using a viewer in the follow-view-mode.
     * Then we ignore all viewers, that are not those with
     * the currently visible data.
     * @param viewerComponent
     * @return
     */
    public final boolean isFollowFocusViewer(ViewerComponent viewerComponent) {
        
        //focus-viewer can be ignored
        boolean followFocus = isFollowFocus();
        // A viewer is ignored only when follow-focus is on, a focus viewer is set, and the
        // component belongs to a different viewer. With no focus viewer nothing is ignored.
        if (followFocus) {
            if (focusViewer == null) {
                return false;
            }

            Viewer viewer = viewerComponent.getViewer();
            if (viewer == focusViewer.getSpatialViewer()) { //focus-viewer!
                return false;
            }

            return true;
        }

        //viewer-focus is disabled
        return false;
    }
    
    /**
     * Set the focused viewer
     * @param obliqueViewer
     */
    public final void setFocusViewer(final ObliqueViewer obliqueViewer) {
        this.focusViewer = obliqueViewer;
    }
    
    /**
     * Check, if the inverse zoom has been selected by the user.
     * Always false.
     * @return
     */
    public final boolean isInverseZoom() {
        
        return false;
    }
    
    @Override
    public final Properties getConfiguration() {
        
        // A new, empty Properties object on every call; changes to it are not kept.
        return new Properties();
    }
    
    /**
     * Get the generic application.
     * @return
     */
    public final Workspace getWorkspace() {
        return getApplication().getWorkspace();
    }
    
    /**
     * Get the orbit-gis application
     * @return
     */
    public final Application getApplication() {
        
        ObliqueViewInterface view = this;
        return view.extension.getApplication();
    }
    
    /**
     * Get the oblique-viewer manager.
     * @return
     */
    public final ObliqueViewerManager getObliqueViewerManager() {
        
        ObliqueViewInterface view = this;
        return view.extension.getObliqueViewerManager();
    }
    
    /**
     * Get the control-center
     * @return
     */
    public final ControlCenter getControlCenter() {
        
        ObliqueViewInterface view = this;
        return view.extension.getControlCenter();
    }
    
    /**
     * Repaint the extension.
     * @param clear
     */
    public final void repaint(boolean clear) {
        
        ObliqueViewInterface view = this;
        view.extension.repaint(clear);
    }
    
    /**
     * Repaint the extension and render the oblique-viewers.
     * @param clear
     * @param renderIcos Clear-flag for rendering the viewers
     */
    public final void repaint(boolean clear, boolean renderIcos) {
        
        // The extension is repainted first, then the viewers are rendered with renderIcos as their
        // clear flag.
        repaint(clear);
        renderViewers(renderIcos);
    }
    
    /**
     * Return, if the map should be shown with north upwards or orient
     * after the preview and control-panel.
     * @return
     */
    public final boolean isKeepNorthUpwards() {
        
        ObliqueViewInterface view = this;
        return view.extension.isKeepNorthUpwards();
    }
    
    /**
     * Get all shown viewers.
     * @return
     */
    public final ObliqueViewer[] getObliqueViewers() {
        return this.viewers;
    }
    
    /**
     * Get the focus-manager.
     * @return
     */
    public final FocusManager getFocusManager() {
        return this.focusManager;
    }
    
    /**
     * Get the project-manager.
     * @return
     */
    public final ObliqueProjectManager getObliqueProjectManager() {
        return this.projectManager;
    }
    
    /**
     * Get a specific oblique-viewer.
     * 
     * @param name Name of the viewer (N, S, W or E)
     * @return
     */
    public final ObliqueViewer getObliqueViewer(String name) {
        // Unknown names give null. A null name throws on equals.
        if (name.equals(ObliqueViewInterface.OBLIQUE_VIEWER_N)) {
            return this.northViewer;
        }
        
        if (name.equals(ObliqueViewInterface.OBLIQUE_VIEWER_S)) {
            return this.southViewer;
        }

        if (name.equals(ObliqueViewInterface.OBLIQUE_VIEWER_W)) {
            return this.westViewer;
        }

        if (name.equals(ObliqueViewInterface.OBLIQUE_VIEWER_E)) {
            return this.eastViewer;
        }

        return null;
    }
    
    /**
     * Set the background of the viewer.
     */
    public final void setViewerBackground(Color backgroundColor) {
        
        // Only viewers whose background actually differs are changed and re-rendered.
        // getViewBackground must not return null here.
        for (int i=0 ; i<viewers.length ; i++) {
            Viewer viewer = viewers[i].getSpatialViewer();
            
            if (viewer.getViewBackground().equals(backgroundColor) == false) {
                viewer.setViewBackground(backgroundColor);
            
                //update the viewport
                viewer.getViewComponent().render(true);
            }
        }
    }
    
    /**
     * Helper method to get the control-panel for the object-overlay.
     * @param obliqueViewer
     * @return
     */
    public final ObjectOverlayControlPanel getObjectOverlayControlPanel(ObliqueViewer obliqueViewer) {
        
        // Created once on first use. Its dialog position comes from the viewer of that first call,
        // and later calls ignore the viewer argument.
        if (this.objectOverlayControlPanel == null) {
            this.objectOverlayControlPanel = new ObjectOverlayControlPanel(this.objectOverlayParameters, this, mapContainer);
            ArrayList<String> invisibleItems = new ArrayList<String>();
            // The distance item is hidden in the oblique viewers.
            invisibleItems.add("ITEM_DISTANCE");
            this.objectOverlayControlPanel.setItemsInvisible(invisibleItems);
            this.objectOverlayControlPanel.updateLabels();

            //location depends on the viewer and the position of the viewer
            Viewer spatialViewer = obliqueViewer.getSpatialViewer();
            JComponent component = spatialViewer.getViewComponent().getComponent();
            // getLocationOnScreen throws IllegalComponentStateException when the component is not
            // showing.
            Point point = component.getLocationOnScreen();

            // The dialog opens 30 px right of and 30 px below the viewer's top-left corner on
            // screen.
            this.objectOverlayControlPanel.getDialog().setLocation(point.x + 30, point.y + 30);
        }

        return this.objectOverlayControlPanel;
    }

    /**
     * Get the updater for updating the object-overlay.
     * @return
     */
    public final ObjectOverlayUpdater getObjectOverlayUpdater() {
        return this.objectOverlayUpdater;
    }
    
    /**
     * Get the control-panel for the settings.
     * @param obliqueViewer
     * @return
     */
    public final SettingsControlPanel getSettingsControlPanel(ObliqueViewer obliqueViewer) {

        // Also created once. When the first caller passes no viewer, the dialog keeps its default
        // position.
        if (this.settingsControlPanel == null) {
            this.settingsControlPanel = new SettingsControlPanel(this);
            
            if (obliqueViewer != null) {
            
                //location depends on the viewer and the position of the viewer
                Viewer spatialViewer = obliqueViewer.getSpatialViewer();
                JComponent component = spatialViewer.getViewComponent().getComponent();
                Point point = component.getLocationOnScreen();

                this.settingsControlPanel.getDialog().setLocation(point.x + 30, point.y + 30);
            }
        }

        return this.settingsControlPanel;
    }

    //-----------------------------------------------------
    // methods for the measurement (needed to use the MeasureManager)
    
    @Override
    public final JComponent getAction(String action) {
        // Matches "measure" case-insensitively and returns a new JButton on each call. Other names
        // give null.
        if (action.equalsIgnoreCase("measure")) {
            return new JButton("dummy");
        }
        
        return null;
    }

    @Override
    public final JPanel getControlPanel() {
        
        //no control panel needed
        return null;
    }

    /**
     * Get the desktop.
     * @return
     */
    public final UIFDesktop getDesktop() {
        return this.desktop;
    }
    
    /**
     * Set this tab as defined with visible/invisible in the snapshot.
     * 
     * @param defined
     */
    public final void setVisibleOnSnapshot(boolean defined) {
        
        // The key must match the one read in isVisibleOnSnapshot.
        desktop.getViewingManager().setVisibleOnSnapshot("ObliqueView", defined);
    }
    
    /**
     * Check, if this tab has been shown in the previously made snapshot
     * 
     * @param parameters
     * @return
     */
    public final boolean isVisibleOnSnapshot(TreeMap<String,Object> parameters) {
        
        return desktop.getViewingManager().isVisibleOnSnapshot(parameters, "ObliqueView");
    }

    /**
     * Return, if the follow-zoom has been selected in the control-center.
     * @return
     */
    public final boolean isFollowZoom() {
        return getControlCenter().isFollowZoom();
    }
    
    /**
     * Return, if the follow-focus has been selected in the control-center.
     * @return
     */
    public final boolean isFollowFocus() {
        return getControlCenter().isFollowFocus();
    }

    /**
     * Get the toolbar-button.
     * @return
     */
    public final ActionToolBar.Button getToolBarAction(String actionName) {
        if (actionName.equalsIgnoreCase("measure")) {
            return this.toolBarButton;
        }
        
        return null;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {

        //check for the toolbar-button
        Object source = event.getSource();
        
        if (source == this.toolBarButton) {
            // Acts as a toggle: the measure element is shown when hidden; otherwise
            // setElementVisible(null) hides it.
            boolean measureIsVisible = getApplication().getWorkspace().isElementVisible("torvibex_measure");
            
            //show the measure-element
            if (measureIsVisible == false) {
                getApplication().getWorkspace().setElementVisible("torvibex_measure");
            }
            //hide it, as it is already shown
            else {
                getApplication().getWorkspace().setElementVisible(null);
            }
        }
    }
    
    /**
     * Get the crs of the opened project.
     * Throws an exception, when the project-crs could not be read.
     * @return
     */
    public final String getProjectCRS() {
            
        // Only the second call is inside the try, so only its exceptions are wrapped in the
        // RuntimeException.
        if (projectManager.getProjectCRS() == null) {
            return null;
        }
        
        try {
            return projectManager.getProjectCRS();
        } catch (Exception e) {
            throw new RuntimeException("ObliqueViewInterface : Failed to get the project CRS", e);
        }
    }
    
    /**
     * Convert the view-coordinate to the CRS of the dataset.
     * @param viewDef
     * @param screenPoint
     * @param targetCRS
     * @return
     */
    public static Point2D.Double viewToDataSet(ViewDefinition viewDef, Point2D.Double screenPoint, String targetCRS) {
        
        //check, that the target-crs is not null
        if (targetCRS == null) {
            //No target-crs defined
            return screenPoint;
        }
        
        try {

            String viewCRS = viewDef.getCRS();
            // The transform goes from the target CRS to the view CRS; viewToDataSetCoordinate
            // applies it in the view-to-dataset direction.
            CoordinateTransform trans = ViewTransform.create(targetCRS, viewCRS);

            Coordinate coo = new Coord2dDouble(screenPoint.x, screenPoint.y);
            Coordinate dataSetCoo = ViewTransform.viewToDataSetCoordinate(coo, trans);

            return new Point2D.Double(dataSetCoo.getX(), dataSetCoo.getY());

        } catch (Exception e) {
            Message.printError("ObliqueViewInterface", e, "Error while converting coordinate");
        }

        // On a conversion error the unconverted point is returned after logging.
        return screenPoint;
    }
    
    /**
     * Set the move-position, using the z-position at the view-origin
     * @param viewDef
     * @param event
     */
    private void updateMovePosition(ViewDefinition viewDef, MouseEvent event) {
        
        String viewCRS = viewDef.getCRS();
        if (viewCRS == null) {
            return;
        }
        
        // May be null. viewToDataSet then leaves the point in the view system's coordinates.
        String projectCRS = getProjectCRS();
        
        //get the raw screen-position and projected onto the system-view
        Point2D.Double rawScreen = new Point2D.Double(event.getX(), event.getY());
        // Source and destination are the same object, so rawScreen is overwritten with the system
        // coordinates.
        viewDef.getWorkSet().getRenderToSystemTransform().transform(rawScreen, rawScreen);

        //change the crs from the view-system to the crs of the photo-system
        Point2D.Double rawData = viewToDataSet(viewDef, rawScreen, projectCRS);

        // The height is taken at the view origin, not under the cursor. Every cursor position in
        // the same view gets the same z until the view itself moves.
        double z = this.focusManager.getZ(viewCRS, viewDef.getOriginX(), viewDef.getOriginY());
        OPoint3D movePos = new OPoint3D(rawData.getX(), rawData.getY(), z, false);

        //give the move-point to the project-manager
        getObliqueProjectManager().setMovePosition(movePos, null);
    }
    
    @Override
    public final void mouseDragged(MouseEvent event) {
        this.mouseDraggedSincePress = true;
    }
    
    @Override
    public final void mouseMoved(MouseEvent event) {
        
        // Clearing the stored release here means setReleasedMouseEvent only replays a release that
        // no later move has already superseded. A move updates the move position by itself.
        this.releasedMouseEvent = null;
        
        ViewDefinition viewDef = this.desktop.getViewport().getViewDefinition();
        // There is no move position before the view has a system area.
        if (viewDef.hasSystemArea() == false) {
            return;
        }
        
        // The move position is updated first, then the viewers are rendered so they show it.
        updateMovePosition(viewDef, event);
        
        //render the current oblique-images, as the move-point has been changed
        renderViewers(true);
    }
    
    @Override
    public final void componentHidden(ComponentEvent e) {}
    
    @Override
    public final void componentMoved(ComponentEvent e) {}
    
    @Override
    public final void componentResized(ComponentEvent e) {
        // Only resizing changes the side panel widths; moving, showing and hiding do not.
        updatePanelSizes();
    }
    
    @Override
    public final void componentShown(ComponentEvent e) {}

    /**
     * Show the position in the map by centering the view on it.
     * @param viewerComponent
     * @param crs Projection of the given point where to focus
     * @param point
     */
    public final void showPositionOnMap(final I_ViewportComponent viewerComponent, final String crs, final Coordinate point)  {

        if (viewerComponent == null) {
            return;
        }
        
        try {
            
            ViewDefinition viewDef = viewerComponent.getViewport().getViewDefinition();
            
            //check for defined view
            if (viewDef.hasSystemArea() == false) {
                return;
            }
            
            //check for 3d-viewport (only update a 2d-viewport)
            if (viewDef.is2D() == false) {
                return;
            }
            
            //check for defined dataset
            SpatialBounds bounds = viewDef.getWorkSet().getSpatialBounds();
            if (bounds.isValid() == false) {
                return;
            }
            
            //get the coordinate in view-crs 
            CoordinateTransform trans = ViewTransform.create(crs, viewDef.getCRS());
            Coordinate coo = ViewTransform.dataSetToViewCoordinate(point, trans);
            
            //change the view definition
            double scale = viewDef.getScale();
            double rotation = viewDef.getOrientation();
            // Scale and rotation are kept; only the center moves to the converted point.
            viewDef.setPointSystemArea(coo.getX(), coo.getY(), scale, rotation);
            viewerComponent.getViewport().setViewDefinition(viewDef);
            viewerComponent.getComponent().repaint();  //to remove traces

            //change the focus-position
            getFocusMapcanvasOverlay().setFocusPosition(coo);
            
        } catch (Exception e) {
            Message.printError("ObliqueViewInterface", e, "Error while panning to show the position on map");
        }
    }

    /**
     * Show the move position on the map.
     * @param viewerComponent
     * @param crs Projection of the given point
     * @param point
     */
    public final void showMovePositionOnMap(final I_ViewportComponent viewerComponent, final String crs, final Coordinate point)  {

        if (viewerComponent == null) {
            return;
        }
        
        try {
            
            ViewDefinition viewDef = viewerComponent.getViewport().getViewDefinition();
            
            //check for defined view
            if (viewDef.hasSystemArea() == false) {
                return;
            }
            
            //check for 3d-viewport (only update a 2d-viewport)
            if (viewDef.is2D() == false) {
                return;
            }
            
            //check for defined dataset
            SpatialBounds bounds = viewDef.getWorkSet().getSpatialBounds();
            if (bounds.isValid() == false) {
                return;
            }
            
            //get the coordinate in view-crs
            CoordinateTransform trans = ViewTransform.create(crs, viewDef.getCRS());
            Coordinate coo = ViewTransform.dataSetToViewCoordinate(point, trans);
                        
            //change the move-position
            getMoveMapcanvasOverlay().setMovePosition(coo);
            
        } catch (Exception e) {
            Message.printError("ObliqueViewInterface", e, "Error while showing the move position on map");
        }
    }
    
    /**
     * Get the currently opened oblique-datatype.
     * @return
     */
    public final ObliqueDataType getObliqueDataType() {
        
        ObliqueViewInterface view = this;
        return view.extension.getProjectDataType();
    }
    
    /**
     * Get the photo-dataset-object having the given id within the given photo-set.
     * 
     * @return
     */
    public final DataSetObject getDataSetObject(PhotoSetDataType photoSetDataType, String phoId) {
        
        try {
            PhotoProject photoProject = photoSetDataType.getProject();
            
            // Linear scan: the first photo whose id equals phoId wins. Null when none matches or
            // on any error.
            for (int i=0 ; i<photoProject.getPhotoCount() ; i++) {
                DataSetObject dataSetObject = photoProject.getPhoto(i);
                
                String id = PhotoProject.getPhotoId(dataSetObject);
                if (id != null && id.equals(phoId)) {
                    return dataSetObject;
                }
            }

            return null;

        } catch (Exception e) {
            Message.printError("ObliqueViewInterface", e, "Error while get photo-dataset-object with photo-id '" + phoId + "'");
            
            return null;
        }
    }
    
    /**
     * Get the photo-image.
     * @param phoId
     * @param dataSetObject
     * @return
     */
    public final PhotoImageFile getPhotoImage(String phoId, DataSetObject dataSetObject) {
        
        if (dataSetObject == null) {
            return null;
        }
        
        try {

            // When no data type is open this throws, and the catch below logs it and returns null.
            Project project = getObliqueDataType().getProject();
            if (project == null) {
                return null;
            }
            
            //get the crs of the planar dataset
            I_DataSet dataSet = project.getDataSet("Planar");
            if (dataSet == null) {
                return null;
            }
            
            String crs = dataSet.getDataSetDescription().getCRS();
            if (crs == null) {
                return null;
            }

            ObjectWrapper objectWrapper = Project.findPhotoInDataSet(dataSet, phoId);
            if (objectWrapper == null) {
                return null;
            }
            
            //get the photo-image
            String[] fileNames = project.getType().getPhotoImageFileNames(objectWrapper);
            if (fileNames == null || fileNames.length == 0) {
                return null;
            }
            
            //check if one file exists
            String file = fileNames[0];
            File tmp = new File(file);
            if (tmp.exists() == false) {
                return null;
            }
            
            // A created image of another type fails this cast and ends in the catch, returning
            // null.
            PhotoImageFile photoImage = (PhotoImageFile)PhotoProject.createPhotoImage(dataSetObject, fileNames, crs);
            return photoImage;

        } catch (Exception e) {
            Message.printError("ObliqueViewInterface", e, "Error while get photo-image with photo-id '" + phoId + "'");
            return null;
        }
    }
    
    /**
     * Get the photo-id of the given spatial-object-view-footprint
     * @param fastViewingModel
     * @param object
     * @return
     */
    public static String getAttributePhotoId(final Model fastViewingModel, SpatialInformationObject object) {
        // The id is read from the "Attributes" group as a String.
        String phoId = (String)object.getAttribute(fastViewingModel.getDefinition(), "Attributes", "OG_PHOTO_ID"); 
        return phoId;
    }
    
    /**
     * Get the footprint having the given photo-id.
     * @param direction N, S, W or E
     * @param phoId
     * @return
     */
    public final SPath getFootprintWithPhotoId(final String direction, final String phoId) {
        
        try {
            
            //get the fast-viewing-model
            Model fastViewingModel = getFastViewingModel(direction);
            if (fastViewingModel == null) {
                return null;
            }
            
            //check all objects
            for (int i=0 ; i<fastViewingModel.getObjectCount() ; i++) {
                SpatialInformationObject object = fastViewingModel.getObject(i);
                
                //get the photo-id
                String phoIdObject = getAttributePhotoId(fastViewingModel, object);
                // A null phoId never matches. The first footprint with the id is returned.
                if (phoIdObject.equals(phoId)) {
                    
                    // The footprint objects are expected to be areas; anything else ends in the
                    // catch.
                    SpatialArea spatialArea = (SpatialArea)object.getSpatialObject();
                    SPath footprint = spatialArea.getPath();
                    return footprint;
                }
            }
            
            return null;
            
        }  catch (Exception e) {
            Message.printError("ObliqueViewInterface", e, "Error while get footprint with photo-id '" + phoId + "'.");
            return null;
        }
    }
    
    /**
     * Get all footprint-objects having the given direction.
     * @param fastViewingModel
     * @param name
     * @return
     */
    public final SpatialInformationObject[] getFootprints(final Model fastViewingModel, final String name) {
        
        SpatialInformationObject[] selObjects = null;
        
        ArrayList<SpatialInformationObject> objects = new ArrayList<SpatialInformationObject>();
        
        try {
            //check if all files should be checked
            if (name.equals(ControlCenter.CHOICE_IMAGES_CURRENT) || name.equals(ControlCenter.CHOICE_IMAGES_ALL)) {
                selObjects = fastViewingModel.getObjects();
            }
            //check on photo-direction only
            else {
                for (int i=0 ; i<fastViewingModel.getObjectCount() ; i++) {
                    SpatialInformationObject object = fastViewingModel.getObject(i);

                    //get the direction
                    String d = (String)object.getAttribute(fastViewingModel.getDefinition(), "Attributes", "OG_CAMERA_NAME"); 
                    if (d == null) {
                        continue;
                    }
                    if (d.equals(name) == false) {
                        continue;
                    }

                    objects.add(object);
                }
                
            }

        }  catch (Exception e) {
            Message.printError("ObliqueViewInterface", e, "Error while get footprints with name '" + name + "'.");
        }
        
        //copy, when not all objects chosen
        if (selObjects == null) {
            // The result is never null. After an error during filtering, the matches found up to
            // then are returned.
            selObjects = objects.toArray(new SpatialInformationObject[0]);
        }

        return selObjects;
    }
    
    /**
     * Get the photo-id of the footprint having the given direction.
     * The choice is between N, S, W or E.
     * The footprint, where the coordinate lies nearest to the center of the footprints is taken.
     * 
     * @param direction
     * @param dataSetPoint
     * @return
     */
    public final String getPhotoIdWithDirection(final String direction, final OPoint3D dataSetPoint) {
        
        try {
            
            //get the fast-viewing-model
            Model fastViewingModel = getFastViewingModel(direction);
            if (fastViewingModel == null) {
                return null;
            }
            
            //---------------
            //check all objects to find the nearest to the center of the footprint

            //first check, if the point lies inside one of the spatial objects
            double minDist = 0.0;
            String minPhoId = null;
            
            for (int i=0 ; i<fastViewingModel.getObjectCount() ; i++) {
                SpatialInformationObject object = fastViewingModel.getObject(i);
                
                SpatialArea spatialArea1 = (SpatialArea)object.getSpatialObject();
                SPath path1 = spatialArea1.getPath();
                OBounds3D bounds1 = new OBounds3D();
                path1.addBounds3D(bounds1);
                
                SpatialBounds sbounds1 = bounds1.toSpatialBounds();
                // This is a test against the footprint's bounding box. A point in a corner of the
                // box but outside a rotated footprint still counts as a candidate.
                // checkInsideCurrentPhoto tests the polygon itself.
                boolean inside = sbounds1.contains2D(dataSetPoint.getCoordinate());
                if (inside == false) {
                    continue;
                }
                
                //check on distance to center of the spatial-object
                Coordinate centerCoo;
                Coordinate[] coords = spatialArea1.listCoordinates();
                
                // For a four-corner footprint the center is where the diagonals 0-2 and 1-3 cross.
                // For corners (0,0), (10,0), (10,10), (0,10) that is (5,5).
                if (coords.length == 4) {
                    //get intersection between the 2 diagonals of the polygon
                    OLine3D diagonal1 = OLine3D.fromPoints(OPoint3D.fromCoordinate(coords[0], false), OPoint3D.fromCoordinate(coords[2], false));
                    OLine3D diagonal2 = OLine3D.fromPoints(OPoint3D.fromCoordinate(coords[1], false), OPoint3D.fromCoordinate(coords[3], false));
                    
                    double ratio = diagonal1.getIntersection(diagonal2);
                    OPoint3D p = diagonal1.getPoint(ratio);
                    centerCoo = p.getCoordinate();
                }
                else {
                    // Any other vertex count falls back to the centroid of the area.
                    centerCoo = spatialArea1.getCentroid();
                }
                
                //get the distance to the center-coordinate of the spatial object
                double dist = dataSetPoint.getDistanceXYZ(centerCoo.getX(), centerCoo.getY(), centerCoo.getZ());
                
                //check for the nearest distance-center
                if (minPhoId == null) {
                    minDist = dist;
                    minPhoId = getAttributePhotoId(fastViewingModel, object);
                }
                else if (dist < minDist) {
                    minDist = dist;
                    minPhoId = getAttributePhotoId(fastViewingModel, object);
                }
            }
            
            // Null when no footprint box contains the point or no model exists for the direction.
            return minPhoId;
            
        }  catch (Exception e) {
            Message.printError("ObliqueViewInterface", e, "Error while get photo-id with direction '" + direction + "'.");
            return null;
        }
    }
    
    /**
     * Check, if a given point lies inside the given image.
     * Therefore we search for the footprint of the given image.
     * 
     * @param direction
     * @param phoId
     * @param dataSetPoint
     * @return
     */
    public final boolean checkInsideCurrentPhoto(String direction, String phoId, OPoint3D dataSetPoint) {
        
        if (phoId == null) {
            return false;
        }
        
        try {
            
            //get the footprint, having the current-photo
            SPath footprint = getFootprintWithPhotoId(direction, phoId);
            // No footprint for this photo counts as outside.
            if (footprint == null) {
                return false;
            }
            
            //check, if the given point lies inside the footprint
            return footprint.contains(dataSetPoint.getX(), dataSetPoint.getY());
            
        } catch (Exception e) {
            Message.printError("ObliqueViewInterface", e, "Error while check inside current photo.");
            return false;
        }
    }
    
    /**
     * Get the CRS of the footprints.
     * @return
     */
    public final String getCRSFootprints() {
        
        try {
            I_DataSet dataSet = getFootprintsDataSet();
            if (dataSet == null) {
                return null;
            }
            
            DataSetDescription desc = dataSet.getDataSetDescription();
            if (desc == null) {
                return null;
            }
            
            return desc.getCRS();
            
        } catch (Exception e) {
            Message.printError("ObliqueViewInterface", e, "error while get CRS of the footprints");
            return null;
        }
    }

    /**
     * Get the fast-viewing-model having the given direction.
     * The choice is between N, S, W or E.
     * 
     * @param direction
     * @return
     */
    private Model getFastViewingModel(String direction) throws Exception {
        
        if (direction == null) {
            return null;
        }
        
        ObliqueDataType projectDataType = extension.getProjectDataType();
        if (projectDataType == null) {
            return null;
        }
        
        // The image-direction flag from the control center picks which fast-viewing model is used.
        return projectDataType.getFastViewingModel(byImageDirection(), direction);
    }

    /**
     * Get the footprints-dataset
     * @return
     */
    private I_DataSet getFootprintsDataSet() {
        
        ObliqueDataType projectDataType = extension.getProjectDataType();
        if (projectDataType == null) {
            return null;
        }
        
        return projectDataType.getFootprintsDataSet();
    }
    
    /**
     * Get the model, which represents the footprints of all images.
     * 
     * @return
     */
    public final Model getFootprintsModel() {
        
        ObliqueDataType projectDataType = extension.getProjectDataType();
        if (projectDataType == null) {
            return null;
        }
        
        return projectDataType.getFootprintsModel();
    }
    
    /**
     * Get the number of footprints.
     * Returns 0 in the case of no footprints.
     * 
     * @return
     */
    public final int numberOfFootprints() throws Exception {
        
        I_DataSet dataSet = getFootprintsDataSet();

        if (dataSet == null) {
            return 0;
        }
        
        // The long count is cast to int; counts above Integer.MAX_VALUE wrap around.
        return (int)dataSet.getObjectCount();
    }
    
    /**
     * Get the number of processed positions/images.
     * Returns 0 in the case of no dataset.
     * 
     * @return
     */
    public final long numberOfPositions() throws Exception {
        
        ObliqueDataType projectDataType = extension.getProjectDataType();
        if (projectDataType == null) {
            return 0;
        }
        
        Project project = projectDataType.getProject();
        // A project is assumed to exist once a data type is open.
        I_DataSet dataSet = project.getPhotoDataSet("Planar");
        if (dataSet == null) {
            return 0;
        }
        
        return dataSet.getObjectCount();
    }
    
    /**
     * Get the number of original images and processed images.
     * 
     * @return
     */
    public final Integer[] numberOfImages() throws Exception {
        
        // fo counts original photos and fp processed ones. The result is always {fo, fp}.
        int fo = 0, fp = 0;
        
        ObliqueDataType projectDataType = extension.getProjectDataType();
        if (projectDataType == null) {
            return new Integer[]{fo, fp};
        }
        
        Project project = projectDataType.getProject();
        if (project == null) {
            return new Integer[]{fo, fp};
        }
        
        //get all planar-directories
        File projectDir = project.getProjectDirectory();
        File[] dirs = projectDir.listFiles();
        
        for (int i=0 ; i<dirs.length ; i++) {
            File dir = dirs[i];
            
            if (dir.isDirectory() == false) {
                continue;
            }
            
            String name = dir.getName();
            // Only subdirectories whose names start with "planar" are counted, case-sensitive.
            if (name.startsWith("planar") == false) {
                continue;
            }
            
            //get the directory having the original photos
            File filteredDir = MappingUtil.checkLinkDirectory(dir, "original", false);
            if (filteredDir.exists()) {
                int nb = countFilesWithExtension(filteredDir, project.getPropertyPhotoFileExtension());
                fo += nb;
            }
            
            //get the directory having the processed photos
            File processedDir = MappingUtil.checkLinkDirectory(dir, "processed", false);
            if (processedDir.exists()) {
                int nb = countFilesWithExtension(processedDir, Project.getProcessedPhotoFileExt());
                fp += nb;
            }
        }

        return new Integer[]{fo, fp};
    }
    
    /**
     * Count all files in the given directory having the given extension.
     * @param directory
     * @param fileExt
     * @return
     */
    private static int countFilesWithExtension(File directory, String fileExt) {
        
        int nb = 0;
        
        try {
            if (directory.exists() == false) {
                return 0;
            }
            
            File[] files = directory.listFiles();
            for (int i=0 ; i<files.length ; i++) {
                File file = files[i];
                
                if (file.isDirectory()) {
                    continue;
                }
                
                String path = file.getPath();
                // This is a case-sensitive suffix test on the whole path. An extension given
                // without a dot, such as "jpg", also matches a name like "ajpg".
                if (path.endsWith(fileExt)) {
                    nb++;
                }
            }
            
        } catch (Exception e) {
            // After an error the files counted so far are still returned.
            Message.printError("ObliqueViewInterface", e, "Error while get number of files");
        }
        
        return nb;
    }

    /**
     * Get the zoom-factor based, based on the scrolling of the mouse-wheel.
     * @param rotation value of >0 is away from the user
     * @return
     */
    public final double getZoom(int rotation) {
            
        // A wheel step toward the user zooms by 1.2; a step away uses 1/1.2, about 0.833. Only the
        // sign counts: a rotation of 3 gives the same factor as 1.
        double zoomFactor = 1.2;

        if (rotation>0) {
            zoomFactor = 1/zoomFactor;
        }

        return zoomFactor;
    }
    
    @Override
    public final void mouseWheelMoved(MouseWheelEvent event) {

        // if active
        if (!isFollowZoom()) {
            return;
        }

        //ignore ctrl+scroll
        if (event.isControlDown()) {
            return;
        }

        //ignore shift+scroll
        if (event.isShiftDown()) {
            return;
        }

        int rotation = event.getWheelRotation();

        // A zero rotation has no direction, so nothing is applied.
        if (rotation==0) {
            return;
        }

        double zoomFactor = getZoom(rotation);
        
        //apply the zoom to all oblique-viewers
        ObliqueViewer[] viewers = getObliqueViewers();
        for (ObliqueViewer obliqueViewer: viewers) {
            // Pan and tilt stay unchanged; only the zoom factor is applied to every oblique
            // viewer.
            obliqueViewer.getSpatialViewer().moveViewAngles(0.0, 0.0, zoomFactor);
        }
    }
    
    /**
     * Return, if the given viewer shows currently a photo.
     * @param viewer
     * @return
     */
    public final boolean isCurrentPhotoImage(ObliqueViewer viewer) {
        
        PhotoImage currentImage = viewer.getCurrentPhotoImage();
        if (currentImage == null) {
            return false;
        }
        return true;
    }
    
    @Override
    public final void mouseClicked(MouseEvent event) {
        
        int clicks = event.getClickCount();
        // Only single clicks trigger a focus.
        if (clicks == 1) { //do not use double-clicks

            boolean followPosition = isFollowFocus();
            
            //focus when the follow-position is enabled
            if (followPosition) {
                focusManager.focus();
            }
        }
    }

    @Override
    public final void mouseEntered(MouseEvent event) {

        //nothing to do
    }
    
    @Override
    public final void mouseExited(MouseEvent event) {

        //reset the move-position on the mapcanvas - here to show in all oblique-viewers
        getObliqueProjectManager().setMovePosition(null, null);
        
        //render the current oblique-images, as the move-point has been changed
        renderViewers(true);
    }
    
    @Override
    public final void mousePressed(MouseEvent event) {
        
        this.mouseDraggedSincePress = false;
    }
    
    /**
     * Helper method to update the viewers with the MouseEvent from MouseRelease
     */
    public final void setReleasedMouseEvent() {
        
        // Nothing is replayed when there was no release yet, or when the pointer has moved since
        // the last release.
        if (this.releasedMouseEvent != null) {
            ViewDefinition viewDef = this.desktop.getViewport().getViewDefinition();
            if (viewDef.hasSystemArea() == false) {
                return;
            }

            updateMovePosition(viewDef, releasedMouseEvent);
        }
    }
    
    @Override
    public final void mouseReleased(MouseEvent event) {
        
        //helper for later (when mouseMove does not receive an update)
        this.releasedMouseEvent = event;

        //focus when the follow-position is enabled (clicks are handled in mouseClicked)
        boolean followPosition = isFollowFocus();
        
        if (followPosition && this.mouseDraggedSincePress) {
            focusManager.focus();
        }
    }

    @Override
    public final boolean canCreateMeasurement(MapViewer viewer) {
        //we will calculate a measurement for any viewer that is given to the manager!
        return true;
    }
    
    /**
     * Get the measurement for the DEM.
     * @return
     */
    @Override
    public final ViewerMeasurement createDEMMeasurement(MapViewer viewer, int x, int y) {
        
        ObliqueDataType obliqueDataType = getObliqueDataType();
        if (obliqueDataType == null) {
            return null;
        }
        
        // The intersection uses the DTM of the open data type at the clicked pixel.
        ViewerMeasurement measurement = DemUtils.getDemIntersection(obliqueDataType.getDtmDataType(), (Viewer) viewer, x, y);
        
        if (measurement != null) {
            Message.print("ObliqueViewInterface", "*MEASURE : Found DEM intersection");
        }
        else {
            Message.print("ObliqueViewInterface", "*MEASURE : No DEM measurement created");
        }
        return measurement;
    }
    
    /**
     * Get the measurement for the reference-planes.
     * @return
     */
    @Override
    public final ViewerMeasurement createReferencePlanesMeasurement(MapViewer viewer, int x, int y, String xyPlaneName, boolean plane) {

        ObliqueDataType obliqueDataType = getObliqueDataType();
        if (obliqueDataType == null) {
            return null;
        }

        ViewerMeasurement measurement = UseExtraMeasureOptions.useReferencePlanesIntersection(
                getDesktop().getDataSetList(),
                (Viewer) viewer, x, y, xyPlaneName, plane);
        
        if (measurement != null) {
            Message.print("ObliqueViewInterface", "*MEASURE : Found Reference Planes intersection");
        }
        else {
            Message.print("ObliqueViewInterface", "*MEASURE : No Reference Planes measurement created");
        }
        return measurement;
    }
    
    /**
     * Get the measurement of the point-cloud.
     * @param viewer
     * @param x
     * @param y
     * @return
     */
    @Override
    public final ViewerMeasurement createPointCloudMeasurement(MapViewer viewer, int x, int y) {
        
        try {
        
            ObliqueDataType obliqueDataType = getObliqueDataType();
            if (obliqueDataType == null) {
                return null;
            }

            Project project = obliqueDataType.getProject();
            ProjectType projectType = project.getType();

            //check if we have a photo-project type
            if (projectType instanceof LocalProject) {
                return null;
            }
            
            //get the DataSetObject to which the viewer, we have clicked on, belongs
            Viewer v = (Viewer) viewer;
            DataSetObject dataSetObject = null;
            // The clicked viewer is matched by identity against the four spatial viewers. An
            // unknown viewer leaves dataSetObject null.
            if (northViewer.getSpatialViewer() == v) {
                dataSetObject = northViewer.getCurrentDataSetObject();
            }
            else if (southViewer.getSpatialViewer() == v) {
                dataSetObject = southViewer.getCurrentDataSetObject();
            }
            else if (eastViewer.getSpatialViewer() == v) {
                dataSetObject = eastViewer.getCurrentDataSetObject();
            }
            else if (westViewer.getSpatialViewer() == v) {
                dataSetObject = westViewer.getCurrentDataSetObject();
            }
            
            if (dataSetObject == null) {
                Message.print("ObliqueViewInterface", "*MEASURE : No Point Cloud measurement created");
                return null;
            }

            // The photo is looked up in the "Planar" dataset by the model and object ids of the
            // shown object.
            ObjectWrapper photoObjectWrapper = projectType.findPhoto("Planar", null,
                    dataSetObject.getModelId(), dataSetObject.getObjectId());
            if (photoObjectWrapper == null) {
                Message.print("ObliqueViewInterface", "*MEASURE : No Point Cloud measurement created");
                return null;
            }

            //now get the viewport of the viewer
            Viewer oViewer = (Viewer) viewer;
            
            Message.print("ObliqueViewInterface", "Checking PointCloud intersection at (" + x + "," + y + ")");

            //compute the pan and tilt position of the x,y position
            ViewProjection p = oViewer.getViewComponent().getDisplayViewProjection();
            // Pan and tilt of the clicked pixel come from the display projection of the clicked
            // viewer.
            double pan = p.getPanAt(x, y);
            double tilt = p.getTiltAt(x, y);
            Message.print("ObliqueViewInterface", "Pan: " + pan);
            Message.print("ObliqueViewInterface", "Tilt: " + tilt);
            
            //get the intersection with the point-cloud
            PointCloudMeasurement pointCloudIntersection = projectType.getPointCloudIntersection(null, photoObjectWrapper, pan, tilt);

            ViewerMeasurement measurement = null;
            if (pointCloudIntersection == null) {
                Message.printWarning("ObliqueViewInterface", "No PointCloud intersection found");
                measurement = null;
            }
            else {

                //ensure that the intersection point is expressed in the CRS of the viewport
                String crs = p.getCRS();
                // The intersection is converted into the viewport CRS before the measurement is
                // built from it.
                pointCloudIntersection.transformTo(crs);

                //create the measurement with the primary-point = clicked position on the screen
                OPoint3D cloudPoint = OPoint3D.fromCoordinate(pointCloudIntersection.getPosition(), false);
                Message.print("ObliqueViewInterface", "Found PointCloud intersection " + cloudPoint + " (crs " + crs + ")");
                // The primary point is the clicked screen pixel with z 0; the second is the
                // point-cloud position.
                measurement = new ViewerMeasurement(oViewer, p, new OPoint3D(x, y, 0.0, false), cloudPoint);
            }

            if (measurement != null) {
                Message.print("ObliqueViewInterface", "*MEASURE : Found Point Cloud intersection");
            }
            else {
                Message.print("ObliqueViewInterface", "*MEASURE : No Point Cloud measurement created");
            }

            return measurement;
            
        } catch (Exception e) {
            Message.printError("ObliqueViewInterface", e, "Error while checking Point Cloud intersection");
            return null;
        }
    }
    
    /**
     * Get the photo-id of the spatial-viewer playing.
     * @param viewer
     * @return
     */
    @Override
    public final String getPhotoId(MapViewer viewer) {

        // Viewers other than the four oblique ones give null.
        Viewer v = (Viewer) viewer;
        
        if (northViewer.getSpatialViewer() == v) {
            DataSetObject dataSetObject = northViewer.getCurrentDataSetObject();
            if (dataSetObject == null) {
                return null;
            }

            return PhotoProject.getPhotoId(dataSetObject);
        }
        
        if (southViewer.getSpatialViewer() == v) {
            DataSetObject dataSetObject = southViewer.getCurrentDataSetObject();
            if (dataSetObject == null) {
                return null;
            }

            return PhotoProject.getPhotoId(dataSetObject);
        }
        
        if (eastViewer.getSpatialViewer() == v) {
            DataSetObject dataSetObject = eastViewer.getCurrentDataSetObject();
            if (dataSetObject == null) {
                return null;
            }

            return PhotoProject.getPhotoId(dataSetObject);
        }
        
        if (westViewer.getSpatialViewer() == v) {
            DataSetObject dataSetObject = westViewer.getCurrentDataSetObject();
            if (dataSetObject == null) {
                return null;
            }

            return PhotoProject.getPhotoId(dataSetObject);
        }
        
        return null;
    }
    
    /**
     * Not supported, returns null.
     * @param mapViewer
     * @return
     */
    @Override
    public final Double getFieldOfView(MapViewer mapViewer) {
        
        return null;
    }
    
    /**
     * Not supported, returns null.
     * @param mapViewer
     * @return
     */
    @Override
    public final Double getViewHeading(MapViewer mapViewer) {
        
        return null;
    }
    
    /**
     * Not supported, returns null.
     * @param mapViewer
     * @return
     */
    @Override
    public final Double getViewTilt(MapViewer mapViewer) {
        
        return null;
    }
    
    /**
     * Not supported, returns null.
     * @param mapViewer
     * @return
     */
    @Override
    public final String getMappingResourceName(MapViewer mapViewer) {
        
        return null;
    }
    
    /**
     * Not supported, returns null.
     * @param dataSetList
     * @param viewer
     * @param iFPoint
     * @param tol
     * @param leavesOnly
     * @return
     */
    @Override
    public final SnapPoint trySnapToVectorOverlays(DataSetList dataSetList, ViewerComponent viewer, Point iFPoint, int tol, boolean leavesOnly) {
        
        return null;
    }
    
    /**
     * A layer has changed, we need to re-render the viewers.
     * @param layer
     */
    @Override
    public final void changedLayer(Layer layer) {
        // Any layer change re-renders the viewers that show a photo, with a clear.
        renderViewers(true);
    }
}
