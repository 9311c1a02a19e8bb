package com.torvibex.app.ext.panorama.client;

import com.torvibex.app.ext.mapping.MappingManager;
import com.torvibex.app.ext.panorama.client.action.NextPreviousImage;
import com.torvibex.app.ext.panorama.client.action.PanoramaPlayAction;
import com.torvibex.app.ext.panorama.client.action.UpdateFieldOfView;
import com.torvibex.app.ext.panorama.client.overlay.Panorama2DOverlay;
import com.torvibex.app.ext.panorama.client.overlay.Panorama3DOverlay;
import com.torvibex.app.ext.panorama.client.overlay.PanoramaGLOverlay;
import com.torvibex.app.ext.panorama.client.overlay.ParameterOverlay;
import com.torvibex.app.ext.panorama.client.overlay.SettingsControlPanel;
import com.torvibex.app.ext.panorama.publics.ICatalogMappingListener;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IProjectListener;
import com.torvibex.app.ext.panorama.publics.IViewerListener;
import com.torvibex.app.ext.panorama.util.consolidation.ManageImagesAtConsolidation;
import com.torvibex.app.ext.panorama.util.oblique.ObliqueManager;
import com.torvibex.app.ext.panorama.util.viewing.ViewingMappingManager;
import com.torvibex.orbit.core.render.layer.LayerUseContext;
import com.torvibex.orbitx.uif.application.UIFWorkspaceElement;
import com.torvibex.orbitx.uif.task.manager.ITaskListener;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.orbitx.uif.viewer.ViewerGroupListener;
import com.torvibex.orbitx.uif.viewer.ViewerMenuItem;
import com.torvibex.orbitx.uif.viewer.ViewerPreferences;
import com.torvibex.orbitx.uif.viewer.functions.ActionToolBar;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3D;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3DListener;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.overlay.CursorOnMapOverlay;
import com.torvibex.orbitx.uif.viewer.overlay.ObjectOverlay;
import com.torvibex.orbitx.uif.viewer.overlay.ObjectOverlayControlPanel;
import com.torvibex.orbitx.uif.viewer.overlay.ObjectOverlayUpdater;
import com.torvibex.orbitx.uif.viewer.viewing.ViewGroundPositionProvider;
import com.torvibex.orbitx.uif.viewer.viewing.ViewPointFunction;
import com.torvibex.orbitx.uif.viewer.viewing.ViewPointFunctionListener;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingManager;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.PlacePointFunction;
import com.torvibex.orbitx.uif.viewport.standard.PlacePointFunctionListener;
import com.torvibex.tool.Components;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OAdvancedSlider;
import com.torvibex.tool.ui.component.OToolBar;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.StandardWizard;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Element;

/**
 * Central controller of the panorama viewer. It implements every listener and provider interface
 * itself, so tool actions, viewport functions, menu items, check boxes, the gamma slider, the
 * cursor manager and the viewing manager all call back into this single object.
 */
public final class PanoramaViewer implements IPanoramaViewer, LayerUseContext,
        ITaskListener, ViewerGroup, ViewerPreferences,
        PlacePointFunction3DListener, ViewGroundPositionProvider,
        ViewPointFunctionListener, ViewportFunctionManager.FunctionListener, PlacePointFunctionListener,
        ToolAction.ConsumerListener, CursorManager.I_CursorSetter, ActionListener, ChangeListener {

    /**
     * Key naming the lower bound of the tilt range.
     */
    public static final String MIN_TILT = "TILT.RANGE.MIN";
    /**
     * Key naming the upper bound of the tilt range.
     */
    public static final String MAX_TILT = "TILT.RANGE.MAX";
    /**
     * the viewer context
     */
    private Context context;
    /**
     * the properties of the <b>PanoramaViewer</b> class
     */
    private Properties properties;
    /**
     * the preferences panel of the global panorama viewer
     */
    private PanoramaPreferencesPanel preferencesPanel;
    /**
     * the XML configuration element
     */
    private Element configElement;
    /**
     * the desktop
     */
    private UIFDesktop desktop;
    /**
     * the wizard context
     */
    private StandardWizard.Context wizardContext;
    /**
     * the mapping context
     */
    private MappingManager.Context mappingContext;
    /**
     * the 'select and focus' tool action
     */
    private ToolAction activateOpenViewAction;
    /**
     * the 'open next photo'
     */
    private ToolAction toolAction;
    /**
     * the 'open previous photo'
     */
    private ToolAction openPreviousPhotoAction;
    /**
     * the 'close all viewers'
     */
    private ToolAction closeAllViewersAction;
    /**
     * the 'create snapshot'
     */
    private ToolAction createSnapshotAction;
    /**
     * the 'switch to point cloud view'
     */
    private ToolAction switchToPointCloudAction;
    /**
     * the 'switch to image view'
     */
    private ToolAction switchToImageAction;
    /**
     * the 'switch visibility of point cloud'
     */
    private ToolAction switchPointCloudVisibilityAction;
    /**
     * the 'open viewers with jump up'
     */
    private ToolAction openViewersJumpUpAction;
    /**
     * the 'open viewers with jump down'
     */
    private ToolAction openViewersJumpDownAction;
    /**
     * the 'Open nearby image via 3D photo positions'
     */
    private ToolAction openNearbyImageAction;
    /**
     * the 'rotate right'
     */
    private ToolAction rotateRightAction;
    /**
     * the 'rotate left'
     */
    private ToolAction rotateLeftAction;
    /**
     * the 'Open next alternative image or pair'
     */
    private ToolAction openNextAlternativeAction;
    /**
     * the 'Open previous alternative image or pair'
     */
    private ToolAction openPreviousAlternativeAction;
    /**
     * the selection button
     */
    private JButton selectButton;
    /**
     * the 'follow focus' button
     */
    private JButton activateViewButton;
    /**
     * the reset button
     */
    private JButton resetAllButton;
    /**
     * the clear button
     */
    private JButton clearAllButton;
    /**
     * the setup button
     */
    private JButton setupButton;
    /**
     * the "Setup annotations" button
     */
    private JButton setupAnnotationsButton;
    /**
     * the measure button
     */
    private ActionToolBar.Button measureButton;
    /**
     * the synchronize check box
     */
    private JCheckBox syncCheckBox;
    /**
     * the thumbnail check box
     */
    private JCheckBox thumbnailCheckBox;
    /**
     * the gamma correction slider
     */
    private OAdvancedSlider gammaSlider;
    /**
     * the radio button, with timer
     */
    private JRadioButton withTimerRadio;
    /**
     * the radio button, without timer
     */
    private JRadioButton withoutTimerRadio;
    /**
     * the radio button, with timer + pano
     */
    private JRadioButton loopRadioButton;
    /**
     * the radio button, without timer + pano
     */
    private JRadioButton panoramaRadio;
    /**
     * the first action panel (select, follow focus, reset, synchronize,
     * thumbnails, clear)
     */
    private JPanel actionPanel1;
    /**
     * the second action panel
     */
    private JPanel actionPanel2;
    /**
     * the left toolbar panel (contains all buttons and other actions to be
     * aligned on the left)
     */
    private JPanel leftToolBarPanel;
    /**
     * the right panel with buttons to be aligned to the right
     */
    private JPanel actionPanel4;
    /**
     * the control panel
     */
    private JPanel controlPanel;
    /**
     * a further control panel of the left toolbar panel
     */
    private JPanel controlPanelAsset;
    /**
     * the tool bar
     */
    private OToolBar toolBar;
    /**
     * the center panel
     */
    private JPanel centerPanel;
    /**
     * the content panel
     */
    private JPanel contentPanel;
    /**
     * the panorama viewer open view function in the 2D viewport
     */
    private PlacePointFunction openViewFunction2D;
    /**
     * a panorama viewer open view function in the 3D viewport
     */
    private PlacePointFunction3D openViewFunction3D;
    /**
     * a panorama viewer open view function in the GL viewport
     */
    private PlacePointFunction3D openViewFunctionGL;
    /**
     * a panorama viewer focus view function in the 2D viewport
     */
    private ViewPointFunction focusViewFunction2D;
    /**
     * a panorama viewer focus view function in the 3D viewport
     */
    private ViewPointFunction focusViewFunction3D;
    /**
     * a panorama viewer focus view function in the GL viewport
     */
    private ViewPointFunction focusViewFunctionGL;
    /**
     * the current mode of the <b>PanoramaViewer</b> class
     */
    private int currentMode;
    /**
     * the 2D panorama overlay
     */
    private Panorama2DOverlay panorama2DOverlay;
    /**
     * the 3D panorama overlay
     */
    private Panorama3DOverlay panorama3DOverlay;
    /**
     * the GL panorama overlay
     */
    private PanoramaGLOverlay panoramaGLOverlay;
    /**
     * the object overlay render parameters
     */
    private ObjectOverlay.RenderParameters objectOverlayParameters;
    /**
     * the control panel of the object overlay
     */
    private ObjectOverlayControlPanel objectOverlayControlPanel;
    /**
     * the object overlay updater
     */
    private ObjectOverlayUpdater objectOverlayUpdater;
    /**
     * the render parameters of the parameter overlay
     */
    private ParameterOverlay.RenderParameters parameterOverlayParameters;
    /**
     * the play action
     */
    private PanoramaPlayAction playAction;
    /**
     * the overlay displaying the cursor on the map
     */
    private CursorOnMapOverlay cursorOverlay;
    /**
     * the settings control panel
     */
    private SettingsControlPanel settingsControlPanel;
    /**
     * the controller for the 'previous' and 'next' images
     */
    private NextPreviousImage nextPreviousImage;
    /**
     * the list of photo viewers
     */
    private ArrayList<PhotoViewer> photoViewers;
    /**
     * the list of panorama viewer listeners
     */
    private ArrayList<IViewerListener> viewerListeners;
    /**
     * the list of project listeners
     */
    private ArrayList<IProjectListener> projectListeners;
    /**
     * the list of viewer group listeners
     */
    private ArrayList<ViewerGroupListener> viewerGroupListeners;
    /**
     * the catalog mapping listener
     */
    private ICatalogMappingListener catalogMappingListener;
    private StandardWizard mappingWizard;
    private StandardWizard closeRunWizard;
    private StandardWizard importRunWizard;
    private StandardWizard addRunWizard;
    private StandardWizard measureWizard;
    private StandardWizard removeRunWizard;
    private StandardWizard consolidationWizard;
    private StandardWizard generateDataMappingResourceWizard;
    /**
     * the wizard steps
     */
    private I_WizardStep[] templateSteps;
    /**
     * the oblique manager
     */
    private ObliqueManager obliqueManager;
    /**
     * the consolidation image manager
     */
    private ManageImagesAtConsolidation consolidationImageManager;
    /**
     * the alternative navigation couples
     */
    private NavigationAlternativeCouples alternativeCouples;
    /**
     * the measure manager
     */
    private MeasureManager measureManager;
    /**
     * the "Open View" popup menu item of the 2D viewport
     */
    private JMenuItem firstMenuItem;
    /**
     * the menu entry in the 3D viewer
     */
    private ViewerMenuItem viewer3DMenuItem;
    /**
     * the menu entry in the GL viewer
     */
    private ViewerMenuItem viewerGLMenuItem;
    private String annotationsStepName;
    /**
     * the activation state of this panorama viewer
     */
    private boolean active;

    /**
     * Creates a new panorama viewer.
     */
    public PanoramaViewer(Context context, Properties properties, Element configElement, UIFDesktop desktop, StandardWizard.Context wizardContext, MappingManager.Context mappingContext) {
        // Local alias for this, used for every field access in the constructor.
        final PanoramaViewer viewer = this;
        //===== init properties
        viewer.context = context;
        // All constructor arguments are stored before anything else, because initialize() and the
        // component setup below read them.
        viewer.properties = properties;
        viewer.configElement = configElement;
        viewer.desktop = desktop;
        viewer.wizardContext = wizardContext;
        viewer.mappingContext = mappingContext;
        // initialize() runs after the constructor arguments are stored, so it can read the
        // context, properties, desktop and wizard or mapping contexts. It runs before the listener
        // lists below exist, so it must not touch photoViewers or any of the listener lists, which
        // are still null at this point.
        viewer.initialize();
        //===== Create lists
        viewer.photoViewers = new ArrayList<>();
        viewer.viewerListeners = new ArrayList<>();
        viewer.projectListeners = new ArrayList<>();
        viewer.viewerGroupListeners = new ArrayList<>();
        //===== 'select and focus' action
        viewer.activateOpenViewAction = ToolActionFactory.create("", "ext_panorama.select.and.focus", "Select", null, viewer);
        // Each tool action is created with this viewer as its consumer listener and registered
        // with the keyboard manager right after creation, so its shortcut works as soon as the
        // constructor ends.
        viewer.getKeyboardManager().add(viewer.activateOpenViewAction);
        //===== 'open next photo' action
        viewer.toolAction = ToolActionFactory.create("", "ext_panorama.open_next_photo", "Open Next Photo", null, viewer);
        // The field is named toolAction, but it holds the 'open next photo' action.
        viewer.getKeyboardManager().add(viewer.toolAction);
        //===== 'open previous photo' action
        viewer.openPreviousPhotoAction = ToolActionFactory.create("", "ext_panorama.open_previous_photo", "Open Previous Photo", null, viewer);
        viewer.getKeyboardManager().add(viewer.openPreviousPhotoAction);
        //===== 'close all viewers' action
        viewer.closeAllViewersAction = ToolActionFactory.create("", "ext_panorama.close_all_viewers", "Close All Viewers", null, viewer);
        viewer.getKeyboardManager().add(viewer.closeAllViewersAction);
        //===== 'create snapshot' action
        viewer.createSnapshotAction = ToolActionFactory.create("", "ext_panorama.create_snapshot", "Create Snapshot", null, viewer);
        viewer.getKeyboardManager().add(viewer.createSnapshotAction);
        //===== 'switch to point cloud view'
        viewer.switchToPointCloudAction = ToolActionFactory.create("", "ext_panorama.switch_view_to_pointcloud_view", "Switch View To Point Cloud View", null, viewer);
        viewer.getKeyboardManager().add(viewer.switchToPointCloudAction);
        //===== 'switch to image view'
        viewer.switchToImageAction = ToolActionFactory.create("", "ext_panorama.switch_view_to_image_view", "Switch View To Image View", null, viewer);
        viewer.getKeyboardManager().add(viewer.switchToImageAction);
        //===== 'switch visibility of point cloud'
        viewer.switchPointCloudVisibilityAction = ToolActionFactory.create("", "ext_panorama.switch_pointcloud_visibility", "Switch Point Cloud Visibility", null, viewer);
        viewer.getKeyboardManager().add(viewer.switchPointCloudVisibilityAction);
        //===== 'open viewers with jump up' action
        viewer.openViewersJumpUpAction = ToolActionFactory.create("", "ext_panorama.open_viewers_with_jump.up", "Open viewers with jump up", null, viewer);
        viewer.getKeyboardManager().add(viewer.openViewersJumpUpAction);
        //===== 'open viewers with jump down' action
        viewer.openViewersJumpDownAction = ToolActionFactory.create("", "ext_panorama.open_viewers_with_jump.down", "Open viewers with jump down", null, viewer);
        viewer.getKeyboardManager().add(viewer.openViewersJumpDownAction);
        //===== 'Open nearby image via 3D photo positions' action
        viewer.openNearbyImageAction = ToolActionFactory.create("", "ext_panorama.settings.checkbox.open_image_via_photo_position", "Open nearby image via 3D photo positions", null, viewer);
        viewer.getKeyboardManager().add(viewer.openNearbyImageAction);
        //===== 'rotate right' action
        viewer.rotateRightAction = ToolActionFactory.create("", "ext_panorama.rotate_right_view", "Rotate View to the right", null, viewer);
        viewer.getKeyboardManager().add(viewer.rotateRightAction);
        //===== 'rotate left' action
        viewer.rotateLeftAction = ToolActionFactory.create("", "ext_panorama.rotate_left_view", "Rotate View to the left", null, viewer);
        viewer.getKeyboardManager().add(viewer.rotateLeftAction);
        //===== 'Open next alternative image or pair'
        viewer.openNextAlternativeAction = ToolActionFactory.create("", "ext_panorama.open_next_alternative_image", "Open next alternative image or pair", null, viewer);
        viewer.getKeyboardManager().add(viewer.openNextAlternativeAction);
        //===== 'Open previous alternative image or pair'
        viewer.openPreviousAlternativeAction = ToolActionFactory.create("", "ext_panorama.open_previous_alternative_image", "Open previous alternative image or pair", null, viewer);
        viewer.getKeyboardManager().add(viewer.openPreviousAlternativeAction);
        //=====
        try {
            //===== create preferences panel
            viewer.preferencesPanel = new PanoramaPreferencesPanel(viewer, viewer.getPreferenceManager(), new Properties());
            //===== create components
            // tool bar components
            {
                //===== 'select'
                viewer.selectButton = viewer.activateOpenViewAction.createButton();
                viewer.selectButton.setBorderPainted(false);
                //===== 'follow focus'
                viewer.activateViewButton = viewer.createButton2(Settings.getLanguage("ext_panorama.focus", "Follow Focus"));
                //===== 'measure'
                BufferedImage[] images = new BufferedImage[]{
                    ImageUtil.toBufferedImage(Resources.getImage("mmpano_measure.png")),
                    ImageUtil.toBufferedImage(Resources.getImage("mmpano_measure_dim.png"))
                };
                String toolTip = Settings.getLanguage("ext_panorama.viewer.toolbar.measure.tooltip", "Open measure window.");
                // The two images are the regular measure icon and its dimmed variant, in the order
                // of their resource names.
                viewer.measureButton = new ActionToolBar.Button(images, viewer, toolTip);
                //===== 'reset all'
                viewer.resetAllButton = viewer.createButton2(Settings.getLanguage("ext_panorama.resetall", "Reset all"));
                //===== 'clear all'
                viewer.clearAllButton = viewer.createButton2(Settings.getLanguage("ext_panorama.clear", "Clear all"));
                //===== 'setup'
                viewer.setupButton = viewer.createButton2(Settings.getLanguage("ext_panorama.setup", "Setup"));
                //===== 'setup annotations' button
                viewer.setupAnnotationsButton = viewer.createButton2(Settings.getLanguage("ext_panorama.setup_annotations", "Setup Annotations"));
                //===== 'synchronize the views' check box
                viewer.syncCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("ext_panorama.sync", "Synchronize"));
                //===== 'thumbnails' check box
                viewer.thumbnailCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("ext_panorama.thumbnails", "Thumbnails"));
                // Only the thumbnail check box reports to this viewer here. The synchronize check
                // box gets no listener in this constructor.
                viewer.thumbnailCheckBox.addActionListener(viewer);
                //===== 'gamma correction' slider
                viewer.gammaSlider = new OAdvancedSlider();
                viewer.gammaSlider.setToolTipText(Settings.getLanguage("ext_panorama.viewer.toolbar.gamma_slider.tooltip", "Change gamma correction factor of the image"));
                viewer.gammaSlider.setLimits(1.6, 0.35);
                // The starting value is set before this viewer is added as a change listener.
                // Setting it therefore does not call back into this viewer, and 1.0 lies between
                // the two limits given above.
                viewer.gammaSlider.setValue(1.0);
                viewer.gammaSlider.addChangeListener(viewer);
                viewer.gammaSlider.setShowLabel(false);
                viewer.gammaSlider.setShowBoundaryIcons(false);
                // Fixes the slider's preferred width at 160 pixels so the flow layout of the
                // toolbar does not shrink it.
                Components.setPreferredWidth(viewer.gammaSlider.getComponent(), 160);
                //===== radio buttons
                viewer.withTimerRadio = OrbitComponents.createRadioButton("With timer)");
                // The first radio button is selected at start. The ButtonGroup below makes the
                // four choices mutually exclusive.
                viewer.withTimerRadio.setSelected(true);
                viewer.withoutTimerRadio = OrbitComponents.createRadioButton("Without timer");
                viewer.loopRadioButton = OrbitComponents.createRadioButton("With timer + pano");
                viewer.panoramaRadio = OrbitComponents.createRadioButton("Without timer + pano");
                {
                    // The group is only held locally; Swing keeps it reachable through the button
                    // models of its members.
                    ButtonGroup group = new ButtonGroup();
                    group.add(viewer.withTimerRadio);
                    group.add(viewer.withoutTimerRadio);
                    group.add(viewer.loopRadioButton);
                    group.add(viewer.panoramaRadio);
                }
                // action panels for this component
                {
                    //===== first action panel
                    viewer.actionPanel1 = OrbitComponents.createPanel(new FlowLayout(FlowLayout.LEFT, 4, 4));
                    viewer.actionPanel1.add(viewer.selectButton);
                    viewer.actionPanel1.add(viewer.activateViewButton);
                    viewer.actionPanel1.add(viewer.resetAllButton);
                    // Blank labels act as spacers between the control groups.
                    viewer.actionPanel1.add(OrbitComponents.createLabel("  "));
                    viewer.actionPanel1.add(viewer.syncCheckBox);
                    viewer.actionPanel1.add(OrbitComponents.createLabel(" "));
                    viewer.actionPanel1.add(viewer.thumbnailCheckBox);
                    viewer.actionPanel1.add(OrbitComponents.createLabel(" "));
                    viewer.actionPanel1.add(viewer.clearAllButton);
                }
                {
                    //===== second action panel
                    viewer.actionPanel2 = OrbitComponents.createPanel(new FlowLayout(FlowLayout.LEFT, 4, 4));
                }

                //===== left tool bar panel
                viewer.leftToolBarPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                viewer.controlPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                viewer.controlPanelAsset = OrbitComponents.createPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                viewer.actionPanel4 = OrbitComponents.createPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                // The order of these add calls is the left-to-right order of the panels in the
                // left part of the toolbar.
                viewer.leftToolBarPanel.add(viewer.actionPanel1);
                viewer.leftToolBarPanel.add(viewer.actionPanel2);
                viewer.leftToolBarPanel.add(viewer.controlPanel);
                viewer.leftToolBarPanel.add(viewer.controlPanelAsset);

                viewer.toolBar = new OToolBar();
                viewer.toolBar.addLeft(viewer.leftToolBarPanel);
                // actionPanel4 is the only panel placed on the right side of the toolbar.
                viewer.toolBar.addRight(viewer.actionPanel4);
            }
            //===== center panel
            {
                viewer.centerPanel = OrbitComponents.createPanel(new BorderLayout());
            }
            // FRAME
            {
                //===== content panel
                viewer.contentPanel = OrbitComponents.createPanel(new BorderLayout());
                // The toolbar sits above the center panel, which takes all remaining space.
                viewer.contentPanel.add(viewer.toolBar, BorderLayout.NORTH);
                viewer.contentPanel.add(viewer.centerPanel, BorderLayout.CENTER);
            }
            //===== 'open view' and 'focus view' functions of the 2D viewport
            if (viewer.getViewportComponent2D() != null) {
                viewer.openViewFunction2D = new PlacePointFunction(viewer.getStandardFunctionGroup(), viewer.getViewportComponent2D(), viewer, null);
                viewer.openViewFunction2D.setDisplayName(Settings.getLanguage("ext_panorama.function.open_view.display_name", "Open View"));
                // The 2D open-view function draws the placed points, while the 3D and GL ones
                // below do not.
                viewer.openViewFunction2D.setDrawPoints(true);
                viewer.openViewFunction2D.setDrawMoveLines(false);
                viewer.openViewFunction2D.setDrawDragLines(false);
                // For the 2D viewport the viewport component is passed and the view component is
                // null. The 3D and GL variants below pass them the other way round.
                viewer.focusViewFunction2D = new ViewPointFunction(viewer.desktop.getViewingManager(), viewer.getViewportComponent2D(), null, viewer.getStandardFunctionGroup());
                viewer.focusViewFunction2D.setDisplayName(Settings.getLanguage("ext_panorama.function.focus_view.display_name", "Focus View"));
                // Only the 2D focus function is told to fire drag events. The 3D and GL ones are
                // left at their default.
                viewer.focusViewFunction2D.setFireDragEvents(true);
                viewer.focusViewFunction2D.addListener(viewer);
            }
            //===== 'open view' and 'focus view' functions of the 3D viewer
            if (viewer.getViewerComponent3D() != null) {
                Viewer viewer3D = viewer.getViewerComponent3D().getViewer();
                // The 3D and GL functions join their viewer's default function group, while the 2D
                // ones use the standard function group of this viewer.
                viewer.openViewFunction3D = new PlacePointFunction3D(viewer3D, viewer3D.getDefaultFunction().getGroup(), viewer, null);
                viewer.openViewFunction3D.setDisplayName(Settings.getLanguage("ext_panorama.function.open_view.display_name", "Open View"));
                viewer.openViewFunction3D.setDrawPoints(false);
                viewer.openViewFunction3D.setDrawMoveLines(false);
                viewer.focusViewFunction3D = new ViewPointFunction(viewer.desktop.getViewingManager(), null, viewer3D.getViewComponent(), viewer3D.getDefaultFunction().getGroup());
                viewer.focusViewFunction3D.setDisplayName(Settings.getLanguage("ext_panorama.function.focus_view.display_name", "Focus View"));
                viewer.focusViewFunction3D.addListener(viewer);
            }
            //===== 'open view' and 'focus view' functions of the GL viewer
            if (viewer.getViewerComponentGL() != null) {
                Viewer viewerGL = viewer.getViewerComponentGL().getViewer();
                viewer.openViewFunctionGL = new PlacePointFunction3D(viewerGL, viewerGL.getDefaultFunction().getGroup(), viewer, null);
                viewer.openViewFunctionGL.setDisplayName(Settings.getLanguage("ext_panorama.function.open_view.display_name", "Open View"));
                viewer.openViewFunctionGL.setDrawPoints(false);
                viewer.openViewFunctionGL.setDrawMoveLines(false);
                viewer.focusViewFunctionGL = new ViewPointFunction(viewer.desktop.getViewingManager(), null, viewerGL.getViewComponent(), viewerGL.getDefaultFunction().getGroup());
                viewer.focusViewFunctionGL.setDisplayName(Settings.getLanguage("ext_panorama.function.focus_view.display_name", "Focus View"));
                viewer.focusViewFunctionGL.addListener(viewer);
            }
        } catch (Exception e) {
            // The error is logged and not rethrown, so a viewer is still constructed after a
            // failure here.
            Message.printError("PanoramaViewer", e, "Error while creating panorama viewer components");
        }
        //===== init overlays
        if (viewer.getViewportComponent2D() != null) {
            viewer.panorama2DOverlay = new Panorama2DOverlay(viewer);
        }
        if (viewer.getViewerComponent3D() != null) {
            viewer.panorama3DOverlay = new Panorama3DOverlay(viewer);
        }
        if (viewer.getViewerComponentGL() != null) {
            viewer.panoramaGLOverlay = new PanoramaGLOverlay(viewer);
        }
        //===== init object overlay parameters belonging to the panorama viewer
        viewer.objectOverlayParameters = new ObjectOverlay.RenderParameters();
        // Buffered rendering is switched off only when the setting is "true", in any letter case.
        // The default "false", and any other text, keeps the render parameters' own default.
        if (Settings.get("moma.object.overlay.direct", "false").equalsIgnoreCase("true")) {
            viewer.objectOverlayParameters.setBufferedRendering(false);
        }
        // Needs context to be non-null, because it asks it for the application.
        viewer.objectOverlayUpdater = new ObjectOverlayUpdater(viewer.objectOverlayParameters, viewer, viewer.desktop, viewer.context.getApplication());
        // Texts of the object overlay menu entry come from the mapping language. The English
        // strings are the fallbacks.
        String texte = viewer.getMappingLanguage("dataset.overlay.show.name", "Display in Mobile Mapping");
        String tooltipText = viewer.getMappingLanguage("dataset.overlay.show.tooltip", "Display this dataset in the Mobile Mapping view");
        viewer.objectOverlayUpdater.setTextCheckBoxMenuItem(texte, tooltipText);

        //===== create the play action
        viewer.playAction = new PanoramaPlayAction(viewer, viewer);
        //===== create cursor on map overlay
        viewer.cursorOverlay = new CursorOnMapOverlay(viewer);
        //===== create the parameters of the parameter overlay
        viewer.parameterOverlayParameters = new ParameterOverlay.RenderParameters();
        // The cursor overlay is added to getViewportComponent() without a null check, unlike the
        // 2D, 3D and GL components elsewhere in this constructor.
        viewer.getViewportComponent().addOverlay(viewer.cursorOverlay);
        //===== create 'Next' and 'Previous' image controller
        viewer.nextPreviousImage = new NextPreviousImage(viewer);
        //===== get the measure manager of the desktop
        viewer.measureManager = viewer.desktop.getMeasureManager();
        //===== create "Open View" menu entries for the 2D, 3D and GL viewports, if the workspace element 'open_view' is visible
        if (UIFWorkspaceElement.isVisible("torvibex_map", "open_view")) {
            //===== create "Open View" menu item for the 2D viewport
            if (viewer.getViewportComponent2D() != null) {
                String meesage = viewer.getMappingLanguage("menu_item.open.view", "Open Mobile Mapping View");
                viewer.firstMenuItem = OrbitComponents.createMenuItem(meesage);
                // The 2D entry starts disabled. All three entries use the same text and report to
                // this viewer's actionPerformed.
                viewer.firstMenuItem.setEnabled(false);
                viewer.firstMenuItem.addActionListener(viewer);
                viewer.getViewportFunctionManager2D().addPopupMenuItem(viewer.firstMenuItem);
            }
            //===== create the menu item for the 3D viewer and add it to the viewer menu
            if (viewer.getViewerComponent3D() != null) {
                JMenuItem menuItem = OrbitComponents.createMenuItem(viewer.getMappingLanguage("menu_item.open.view", "Open Mobile Mapping View"));
                menuItem.addActionListener(viewer);
                viewer.viewer3DMenuItem = new ViewerMenuItem(menuItem, false);
                viewer.getViewerComponent3D().getViewer().addPopupMenuItem(viewer.viewer3DMenuItem);
            }
            //===== create the menu item for the GL viewer and add it to the viewer menu
            if (viewer.getViewerComponentGL() != null) {
                JMenuItem menuItem = OrbitComponents.createMenuItem(viewer.getMappingLanguage("menu_item.open.view", "Open Mobile Mapping View"));
                menuItem.addActionListener(viewer);
                viewer.viewerGLMenuItem = new ViewerMenuItem(menuItem, false);
                viewer.getViewerComponentGL().getViewer().addPopupMenuItem(viewer.viewerGLMenuItem);
            }
        }
        //===== enable components
        viewer.enabledComponents();
        //===== init preferences
        viewer.getPreferencesPanel().init();
        //===== create oblique manager for oblique mapping
        if (viewer.isObliqueMapping()) {
            viewer.obliqueManager = new ObliqueManager();
        }
        //===== adds the current panorama viewer as a cursor setter
        CursorManager.addCursorSetter(viewer);
        //===== add the current panorama viewer as a view ground position provider
        ViewingManager.addViewGroundPositionProvider(viewer);
        //===== create viewing mapping manager
        new ViewingMappingManager(viewer.desktop.getViewingManager(), viewer);
        //===== add the current panorama viewer as a function listener
        if (viewer.desktop.getViewportFunctionManager2D() != null) {
            viewer.desktop.getViewportFunctionManager2D().addListener(viewer);
        }
        if (viewer.desktop.getViewportFunctionManager3D() != null) {
            viewer.desktop.getViewportFunctionManager3D().addListener(viewer);
        }
        if (viewer.desktop.getViewportFunctionManagerGL() != null) {
            viewer.desktop.getViewportFunctionManagerGL().addListener(viewer);
        }
        //===== add the "Update field of view" action
        if (viewer.isMobileMapping()) {
            new UpdateFieldOfView(viewer);
        }
    }

}
