/*
 * Builds the floorplan side bar, a two-tab Swing panel whose controls drive the 3D viewer. They
 * switch between a frozen parallel top view and a free perspective view, let the user draw a
 * two-point reference axis, clip the point cloud to a horizontal slab, and show a side reference
 * image. Control events arrive in actionPerformed and stateChanged, and most paths end in
 * applyViewClip, updateReferencePanel and enableComponents, which re-read shared fields (axisLine,
 * clipBox, viewClip and the radio and check boxes) rather than taking arguments. One lazily
 * created PlacePointFunction3D serves the axis, symbol and area tools, and placeMode decides which
 * of them handles each placed point. Viewport, function-manager, snap, data-set and selection
 * callbacks keep the clip, the ground height and the enabled controls in step with changes made
 * elsewhere.
 */
package com.torvibex.app.ext.floorplan_builder;

import static com.torvibex.tool.Numbers.doubleToString;
import static com.torvibex.tool.setting.Settings.getLanguage;
import static com.torvibex.tool.ui.OrbitComponents.createButton;
import static com.torvibex.tool.ui.OrbitComponents.createCheckBox;
import static com.torvibex.tool.ui.OrbitComponents.createLabel;
import static com.torvibex.tool.ui.OrbitComponents.createPanel;
import static com.torvibex.tool.ui.OrbitComponents.createRadioButton;
import static com.torvibex.tool.ui.OrbitComponents.createTextField;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OBounds3D;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.render.ViewClipBox;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.ViewRasterParallel;
import com.torvibex.orbit.core.render.buffer.ViewBuffer;
import com.torvibex.orbit.core.render.display.DisplayBufferMono;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.render.symbol.Symbol;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.dataseteditor.UIManager;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.datasetlist.ModelItem;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectListListener;
import com.torvibex.orbitx.uif.symbolpicker.SimpleSymbolPicker;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.action.NavigationActions;
import com.torvibex.orbitx.uif.viewer.clip.ISliceView;
import com.torvibex.orbitx.uif.viewer.clip.SliceView;
import com.torvibex.orbitx.uif.viewer.clip.SliceViewManager;
import com.torvibex.orbitx.uif.viewer.cursor.CalculatorHorizontalPlane;
import com.torvibex.orbitx.uif.viewer.cursor.CalculatorPlane3D;
import com.torvibex.orbitx.uif.viewer.display.BasicViewComponent;
import com.torvibex.orbitx.uif.viewer.functions.GestureContextMenu;
import com.torvibex.orbitx.uif.viewer.functions.GestureMoveParallel;
import com.torvibex.orbitx.uif.viewer.functions.GestureZoom;
import com.torvibex.orbitx.uif.viewer.functions.PanFunction3D;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3D;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3DListener;
import com.torvibex.orbitx.uif.viewport.BasicFunctionGroup;
import com.torvibex.orbitx.uif.viewport.SnapManager;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mouse.MouseGesture;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitComponents.SliderStyle;
import com.torvibex.tool.ui.component.OTabPanel;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Side bar panel for FloorplanBuilder.
 *
 */
final class FloorplanBuilderSideBar implements I_ViewportOverlay, ViewportListener, 
    DataSetList.Listener, ObjectListListener, SimpleSymbolPicker.Listener, ISliceView, PlacePointFunction3DListener, 
    SnapManager.Listener, ViewportFunctionManager.FunctionListener, ActionListener, ChangeListener {

    /**
     * Owning extension; every access to the desktop, workspace and 3D viewer goes through it.
     */
    private FloorplanBuilderExtension extension;
    private OTabPanel tabPanel;
    private JRadioButton topViewRadio;
    private JRadioButton freeViewRadio;
    private JButton setAxisButton;
    private JButton removeAxisButton;
    private JCheckBox showAxisCheckBox;
    private static final Color axisColor = Color.RED;
    /**
     * Reference axis in world XY, set from the first two points of a mode-20 placement. Null means
     * no axis: the top view is then not rotated, the reference view uses an east-west line through
     * the cloud center, and the axis buttons and full-extent box stay mostly disabled.
     */
    private OLine2D axisLine;

    private JCheckBox clipByHeightCheckBox;
    private JSlider clipHeightSlider;
    private JTextField clipHeightField;
    private JLabel clipHeightLabel;
    private JLabel thicknessValueLabel;
    private JSlider thicknessSlider;
    private JLabel thicknessLabel;
    
    /**
     * Shared point-placement function, created on the first startPlacement call and reused
     * afterwards; callbacks compare against it to ignore other placement functions.
     */
    private PlacePointFunction3D placeFunction;
    /**
     * Which consumer gets the placed points: 20 builds the axis, and the PLACE_MODE constants of
     * the symbol and area functions route to those functions.
     */
    private int placeMode;
    private DataSetEditor dataSetEditor;
    private EditFunctions editFunctions;
    private FunctionPlaceSymbol placeSymbolFunction;
    private FunctionAdjustArea adjustAreaFunction;
    private FunctionCreateNewArea2 createAreaFunction;
    private ConstructionFunctions constructionFunctions;
    private ReferenceViewPanel referencePanel;
    /**
     * Last rendered reference image; null outside the top view or when rendering failed.
     * viewportPostRender compares its background with the viewport's to decide on a re-render.
     */
    private ViewBuffer referenceBuffer;
    private JCheckBox fullExtentCheckBox;
    private JPanel mainPanel;
    private SimpleSymbolPicker symbolPicker;
    private JPanel symbolsPanel;
    private BasicFunctionGroup functionGroup;
    private NavigationFunction navigationFunction;
    /**
     * Guards addOverlay so this object is registered as a dynamic overlay at most once.
     */
    private boolean overlayAdded;

    /**
     * Bounds of the point-cloud layers only, refreshed by updateClipBox; getAxisSpan reads it and
     * relies on it being valid whenever clipBox is non-null.
     */
    private OBounds3D sceneBounds;

    /**
     * World direction of the view's Z axis, computed in updateClipBox; used as the clip axis and
     * as the normal of the cursor plane.
     */
    private OPoint3D viewNormal;
    /**
     * Slab that does the height clipping. It is null until updateClipBox finds a projection and
     * valid point-cloud bounds, and every reader checks for null.
     */
    private SpatialBox clipBox;
    private ViewClipBox viewClip;

    /**
     * Set while the navigation function is being deactivated, so that activatedFunction can tell a
     * pan activation that directly follows it.
     */
    private boolean exitTopViewPending;

    /**
     * Builds all widgets first, then the editor and function helpers, then the tabs. It registers
     * listeners last, so no callback can reach a half-built side bar.
     */
    FloorplanBuilderSideBar(FloorplanBuilderExtension extension) {
        this.extension = extension;
        topViewRadio = createRadioButton(getLanguage("floorplan.view.freeze", "Floorplan Freeze"));
        topViewRadio.addActionListener(this);
        freeViewRadio = createRadioButton(getLanguage("floorplan.view.free", "Free"));
        freeViewRadio.addActionListener(this);
        JPanel viewPanel = OrbitLookAndFeel.createSideBarPanel(new VerticalLayout());
        viewPanel.add(topViewRadio, VerticalLayout.place(0));
        viewPanel.add(freeViewRadio, VerticalLayout.place(2));
        ButtonGroup viewButtonGroup = new ButtonGroup();
        viewButtonGroup.add(topViewRadio);
        viewButtonGroup.add(freeViewRadio);
        // Free view is the initial mode, so top-view-only tools start disabled in
        // enableComponents.
        freeViewRadio.setSelected(true);
        setAxisButton = createButton(getLanguage("floorplan.draw.axis.set", "Set"));
        setAxisButton.addActionListener(this);
        removeAxisButton = createButton(getLanguage("floorplan.draw.axis.remove", "Remove"));
        removeAxisButton.addActionListener(this);
        JPanel axisButtonsPanel = OrbitComponents.createPanel(new HorizontalLayout());
        axisButtonsPanel.add(setAxisButton, HorizontalLayout.place(0));
        axisButtonsPanel.add(removeAxisButton, HorizontalLayout.place(5));
        JPanel axisButtonsPanel2 = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
        axisButtonsPanel2.add(axisButtonsPanel);
        // The axis is shown by default once one exists; the overlay also requires the top view.
        showAxisCheckBox = createCheckBox(getLanguage("floorplan.show.axis", "Show longest axis"), null, true);
        showAxisCheckBox.addActionListener(this);
        JPanel axisPanel = OrbitLookAndFeel.createSideBarPanel(new VerticalLayout());
        axisPanel.add(axisButtonsPanel2, VerticalLayout.place(0, true));
        axisPanel.add(showAxisCheckBox, VerticalLayout.place(2));
        clipByHeightCheckBox = createCheckBox(getLanguage("floorplan.apply.clip_by_height", "Clip by Height"), null, false);
        clipByHeightCheckBox.addActionListener(this);
        clipHeightField = createTextField(6);
        clipHeightField.addActionListener(this);
        clipHeightLabel = createLabel(getLanguage("floorplan.view.clip_height", "Clip Height") + " : ");
        JPanel clipHeightPanel = createPanel(new HorizontalLayout());
        clipHeightPanel.add(clipHeightLabel, HorizontalLayout.place(0));
        clipHeightPanel.add(clipHeightField, HorizontalLayout.place(2));
        // Slider position is inverted into a fraction by getClipFraction: 0 maps to the top end of
        // the axis span parameter (1.0) and 100 to 0.0.
        clipHeightSlider = OrbitComponents.createSlider(SliderStyle.Plain, 0, 100);
        clipHeightSlider.addChangeListener(this);
        Components.setPreferredWidth(clipHeightSlider, 175);
        thicknessValueLabel = createLabel("000.000");
        thicknessLabel = createLabel(getLanguage("floorplan.clip.thickness", "Clip Thickness") + " : ");
        JPanel thicknessPanel = createPanel(new HorizontalLayout());
        thicknessPanel.add(thicknessLabel, HorizontalLayout.place(0));
        thicknessPanel.add(thicknessValueLabel, HorizontalLayout.place(5));
        // Minimum of 1 keeps the slab thickness above zero: values 1 to 100 become 0.01 to 1.00 in
        // getThickness.
        thicknessSlider = OrbitComponents.createSlider(SliderStyle.Plain, 1, 100);
        thicknessSlider.addChangeListener(this);
        Components.setPreferredWidth(thicknessSlider, 175);
        JPanel clippingPanel = OrbitLookAndFeel.createSideBarPanel(new VerticalLayout());
        clippingPanel.add(clipByHeightCheckBox, VerticalLayout.place(0));
        clippingPanel.add(clipHeightPanel, VerticalLayout.place(5));
        clippingPanel.add(clipHeightSlider, VerticalLayout.place(5));
        clippingPanel.add(thicknessPanel, VerticalLayout.place(5));
        clippingPanel.add(thicknessSlider, VerticalLayout.place(5));
        ViewportFunctionManager viewportFunctionManager3D = this.extension.getDesktop().getViewportFunctionManager3D();
        I_OrbitClient orbitClient = this.extension.getDesktop().getOrbitClient();
        // The editor is built on the desktop's 3D function manager, client and selection, and is
        // later attached to functionGroup so placement functions can edit data sets.
        dataSetEditor = new DataSetEditor(viewportFunctionManager3D, orbitClient, this.extension.getDesktop().getSelectedObjectList());
        UIManager uiManager = dataSetEditor.getUIManager();
        uiManager.setDataSetList(this.extension.getDesktop().getDataSetList());
        editFunctions = new EditFunctions(this.extension.getDesktop(), this);
        JPanel objectsPanel = editFunctions.getPanel();
        placeSymbolFunction = new FunctionPlaceSymbol(this.extension.getDesktop(), this);
        adjustAreaFunction = new FunctionAdjustArea(this.extension.getDesktop(), this);
        createAreaFunction = new FunctionCreateNewArea2(this.extension.getDesktop(), this);
        constructionFunctions = new ConstructionFunctions(this.extension.getDesktop(), this);
        //reference panel
        JPanel referencePanel2 = OrbitLookAndFeel.createSideBarPanel(new BorderLayout());
        referencePanel = new ReferenceViewPanel(this);
        referencePanel.setPreferredSize(new Dimension(160, 160));
        referencePanel2.add(referencePanel, BorderLayout.CENTER);
        fullExtentCheckBox = createCheckBox(getLanguage("floorplan.reference.panel.checkbox.full_extent", "Full Extent"));
        fullExtentCheckBox.addActionListener(this);
        referencePanel2.add(fullExtentCheckBox, BorderLayout.SOUTH);
        JPanel referencePanel3 = OrbitComponents.createPanel(new BorderLayout());
        referencePanel3.add(referencePanel2, BorderLayout.SOUTH);
        //main panel
        mainPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0F));
        mainPanel.add(OrbitLookAndFeel.createSideBarTitledPanel(getLanguage("floorplan.map_3D.panel.title", "Map3D"), viewPanel), VerticalLayout.place(0, true));
        mainPanel.add(OrbitLookAndFeel.createSideBarTitledPanel(getLanguage("floorplan.longest_axis.panel.title", "Longest Axis"), axisPanel), VerticalLayout.place(2, true));
        mainPanel.add(OrbitLookAndFeel.createSideBarTitledPanel(getLanguage("floorplan.floor_clipping.panel.title", "Floor Clipping"), clippingPanel), VerticalLayout.place(2, true));
        mainPanel.add(OrbitLookAndFeel.createSideBarTitledPanel(getLanguage("floorplan.objects.panel.title", "Objects"), objectsPanel), VerticalLayout.place(2, true));
        mainPanel.add(OrbitLookAndFeel.createSideBarTitledPanel(getLanguage("floorplan.reference.panel.title", "Reference View"), referencePanel3), VerticalLayout.place(2, true, true));
        //symbols
        symbolPicker = new SimpleSymbolPicker();
        symbolPicker.addListener(this);
        symbolPicker.setDrawFullExtent(true);
        symbolPicker.setLibrary("FloorplanBuilder");
        symbolPicker.updatePanelSize(175);
        JPanel symbolsPanel2 = OrbitComponents.createPanel(new BorderLayout());
        symbolsPanel2.add(symbolPicker.getComponent(), BorderLayout.CENTER);
        symbolsPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0F));
        symbolsPanel.add(OrbitLookAndFeel.createSideBarTitledPanel(getLanguage("floorplan.symbols", "Symbols"), symbolsPanel2), VerticalLayout.place(5, true));
        tabPanel = OrbitComponents.createTabPanel();
        tabPanel.addTab(getLanguage("floorplan.tab.main", "Main"), mainPanel);
        tabPanel.addTab(getLanguage("floorplan.tab.symbols", "Symbols"), symbolsPanel);
        // Called before navigationFunction exists, which is fine because enableComponents reads
        // only editFunctions, constructionFunctions and widgets created above.
        enableComponents();
        functionGroup = new BasicFunctionGroup(this.extension.getDesktop().getViewportFunctionManager3D(), 
            "FloorplanFunctions");
        functionGroup.setDataSetEditor(dataSetEditor);
        this.extension.getDesktop().getViewportFunctionManager3D().add(functionGroup); //before constructing NavigationFunction
        navigationFunction = new NavigationFunction(this, this.extension.getDesktop().getViewerComponent3D().getViewer(), 
            functionGroup);
        //register listeners
        this.extension.getDesktop().getOrbitClient().addDataSetListener(new OrbitClientAdapter() {

            public void init(I_OrbitClient client) {
                updateClipBox(getViewer3D());
                updateReferencePanel();
            }
        });
        this.extension.getDesktop().getViewerComponent3D().getViewport().addListener(this);
        this.extension.getDesktop().getViewportFunctionManager3D().addListener(this);
        this.extension.getDesktop().getViewportFunctionManager3D().getSnapManager().addListener(this);
        this.extension.getDesktop().getDataSetList().addListener(this);
        this.extension.getDesktop().getSelectedObjectList().addListener(this);
        SliceViewManager sliceViewManager = this.extension.getDesktop().getSliceViewManager();
        // Slice-view coupling is optional; without a manager, applyClipByHeight does nothing and
        // updateClipByHeight is never called back.
        if(sliceViewManager != null) {
            sliceViewManager.setInterfaceSliceView(this);
        }
    }

    /**PACKAGE METHODS**/
    
    public final Viewer getViewer3D() {
        // Callers treat a null result as "not in 3D mode" and bail out with a warning.
        return extension.getViewer3D();
    }

    final JComponent getTabPanel() {
        return tabPanel;
    }

    final DataSetEditor getDataSetEditor() {
        return dataSetEditor;
    }

    /**
     * Wraps a model button in side-bar styling, copying its tooltip; the listener is optional.
     */
    static JButton createSideBarButton(JButton model, ActionListener listener) {
        JButton button = OrbitLookAndFeel.createSideBarPanelButton(model);
        if(listener != null) {
            button.addActionListener(listener);
        }
        button.setToolTipText(model.getToolTipText());
        return button;
    }

    /**
     * Replaces every mouse gesture on the 3D view with zoom, context menu and parallel move, all
     * bound to the given function, so earlier gestures no longer fire.
     */
    final void installGestures(ViewportFunction function) {
        Viewer viewer = extension.getDesktop().getViewerComponent3D().getViewer();
        viewer.getViewComponent().getMouseController().clearGestures();
        viewer.getViewComponent().getMouseController().addGesture(new GestureZoom(viewer, function));
        viewer.getViewComponent().getMouseController().addGesture(new GestureContextMenu(viewer, function));
        viewer.getViewComponent().getMouseController()
                .addGesture(new GestureMoveParallel(viewer, function, true));
    }

    final boolean isTopView() {
        return topViewRadio.isSelected();
    }
    
    final boolean isFullExtent() {
        return fullExtentCheckBox.isSelected();
    }

    /**PRIVATE METHODS**/
    
    private static SpatialBounds getPointCloudBounds(Viewer viewer) {
        //keep only point cloud layers
        ArrayList<Layer> layers = viewer.getViewportLayers();
        // Walks the list backwards so that removing an entry does not shift the indices still to
        // be visited.
        for(int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            boolean pointcloud = false;
            if(layer.getDataSet() != null) {
                try {
                    pointcloud = ResourceUtils.isPointCloudDataSet(layer.getDataSet());
                }
                catch(Exception e) {
                    Message.printError("FloorplanBuilderSideBar", e, "Error while checking for pointcloud");
                }
            }
            if(!pointcloud) {
                layers.remove(i);
            }
        }
        // Bounds of the remaining point-cloud layers; callers check validity because the list may
        // end up empty.
        return viewer.getDataBounds(layers);
    }

    private double getClipFraction() {
        // Inverts the slider into an axis fraction: slider 25 gives 1.0 - 0.25 = 0.75, slider 0
        // gives 1.0 and slider 100 gives 0.0.
        return 1.0 - (double) clipHeightSlider.getValue() / 100.0;
    }

    private double getThickness() {
        // Slider 40 gives a slab thickness of 0.40; updateClipBox and stateChanged put half of it
        // into the box's Z size.
        return (double) thicknessSlider.getValue() / 100.0;
    }

    private OLine3D getAxisSpan() { //span of the scene bounds along the view normal
        // clipBox is only non-null after updateClipBox found valid sceneBounds, so this guard also
        // protects the use of sceneBounds below.
        if(clipBox == null) {
            return null;
        }
        OPoint3D center = sceneBounds.getCenter();
        OPoint3D b = center.add(viewNormal);
        // Line through the scene center along the view normal; each bounds corner is projected
        // onto it to get a parameter along that direction.
        OLine3D axis = new OLine3D(center, b, false);
        double pmin = 0.0, pmax = 0.0;
        OPoint3D corner = OPoint3D.create();
        // Keeps the smallest and largest projection over all 8 corners; corner 0 seeds both so the
        // comparisons start from a real value.
        for(int i = 0; i < 8; i++) {
            sceneBounds.getCorner(i, corner);
            double p = axis.getProjection(corner);
            if(i == 0) {
                pmin = p;
                pmax = p;
            }
            if(p < pmin) {
                pmin = p;
            } else if(p > pmax) {
                pmax = p;
            }
        }
        // Returns the segment between the extreme projections, so it covers the whole scene along
        // the view normal; getClipFraction and getPointAtZ are read against this segment.
        OPoint3D pa = axis.getPoint(pmin);
        OPoint3D pb = axis.getPoint(pmax);
        return new OLine3D(pa, pb, false);
    }

    private void applyClipByHeight() {
        SliceViewManager sliceViewManager = extension.getDesktop().getSliceViewManager();
        if(sliceViewManager == null) {
            return;
        }

            // Hands the clip change to the slice-view manager, which can call back into
            // updateClipByHeight.
            sliceViewManager.doClipByHeight();

    }

    private void updateClipHeight(Viewer viewer) { //update clip height field in units of geographical height
        if(clipBox == null) {
            // Builds the slab lazily. updateClipBox calls back into this method only after clipBox
            // is set, so the recursion is at most one level deep.
            updateClipBox(viewer);
        }
        if(clipBox == null) {
            return; //in case updateClipBox returns because of 'invalid bounds'
        }
        OLine3D axis = getAxisSpan();
        if(axis == null) {
            return;
        }
        // The fraction is taken along the span line and that point becomes the slab center. Its Z
        // is shown with 5 decimals as the clip height in world units.
        OPoint3D point = axis.getPoint(getClipFraction());
        clipBox.setOrigin(point);
        double z = point.getZ();
        clipHeightField.setText(doubleToString(z, 5));
    }

    final void updateClipBox(Viewer viewer) {
        // Cleared first, so every early return below leaves both null and callers see "no clip
        // available".
        clipBox = null;
        viewClip = null;
        ViewProjection projection = viewer.getRenderViewProjection();
        if(projection == null) {
            return;
        }
        OPoint3D x = new OPoint3D(1.0, 0.0, 0.0, true);
        OPoint3D y = new OPoint3D(0.0, 1.0, 0.0, true);
        OPoint3D z = new OPoint3D(0.0, 0.0, 1.0, true);
        //view axes expressed as world directions
        projection.viewToWorld(x, x);
        // viewToWorld maps positions, so subtracting the projection origin turns each transformed
        // unit point into a world direction for that view axis.
        x._subtract(projection.getOrigin());
        projection.viewToWorld(y, y);
        y._subtract(projection.getOrigin());
        projection.viewToWorld(z, z);
        z._subtract(projection.getOrigin());
        viewNormal = z.asImmutable();
        // Only point-cloud layers count, so the slab and its span ignore other data.
        sceneBounds = OBounds3D.fromBounds(getPointCloudBounds(viewer));
        if(!sceneBounds.isValid()) {
            return;
        }
        // Half the bounds diagonal: a 30 by 40 by 0 box has diagonal 50, giving 25 for both
        // horizontal sizes, so the slab covers the scene in every rotation.
        double radius = 0.5 * sceneBounds.getSize().getLength();
        double thickness = getThickness();
        thicknessValueLabel.setText(doubleToString(thickness, 2));
        // The box is built at the origin with unit sizes and is then resized and oriented;
        // updateClipHeight moves its origin onto the span.
        clipBox = new SpatialBox(projection.getCRS(), new OPoint3D(0, 0, 0, false), 1, 1, 1);
        clipBox.setSizeX(radius);
        clipBox.setSizeY(radius);
        clipBox.setSizeZ(0.5 * thickness);
        clipBox.setDirections(x, y, z);
        viewClip = new ViewClipBox(clipBox);
        viewClip.setInsideMode(12);
        viewClip.setOutsideMode(23);
        // Positions the new slab from the current slider value before any caller installs
        // viewClip.
        updateClipHeight(viewer);
    }

    final void applyViewClip() { //respecting user selection state
        Viewer viewer = getViewer3D();
        if(viewer == null) {
            Message.printWarning("FloorplanBuilderSideBar", "Not in 3D mode");
            return;
        }
        // Clipping on: the slab is recomputed, installed, and used both as the cursor plane and as
        // the ground height, so placed points land on the clipped floor.
        if(clipByHeightCheckBox.isSelected()) {
            updateClipHeight(viewer);
            viewer.setViewClip(viewClip);
            if(viewClip != null) {
                // Plane through the slab center with the view normal, so the cursor follows the
                // cut level instead of the terrain.
                OPlane3D plane = OPlane3D.create(viewClip.getBox().getOrigin(), viewNormal);
                viewer.getViewCursor().setPositionCalculator(new CalculatorPlane3D(plane));
            } else {
                viewer.getViewCursor().setPositionCalculator(null);
            }
            if(viewClip != null) {
                // The slab center's Z becomes the ground height, which foundSnapCoordinate later
                // uses for snapped points that have Z 0.
                viewer.setGroundHeight(viewClip.getBox().getOrigin().getZ());
            }
            applyClipByHeight();
        } else {
            // If clipping is off and no clip is set, this returns without rendering, but still
            // refreshes the controls.
            if(viewer.getViewClip() == null) {
                enableComponents();
                return;
            }
            // The ground height from the clip no longer applies: back to the reference height.
            viewer.setGroundHeight(extension.getDesktop().getViewingManager().getReferenceGroundHeight());
            // The clip is removed only after the ground height is restored, and the cursor
            // calculator is reset so positions no longer follow the old slab.
            viewer.setViewClip(null);
            viewer.getViewCursor().setPositionCalculator(null);
            applyClipByHeight();
        }
        // Full render, then the reference panel repaints, which is needed because the clip state
        // is also shown there.
        viewer.getViewComponent().render(true);
        referencePanel.repaint();
        enableComponents();
    }

    public final void enableComponents() {
        // Without a 3D viewer every control is disabled. Otherwise the view radios and the clip
        // box stay on, and the rest depends on the top view, the axis and the clip check box.
        Viewer viewer = getViewer3D();
        if(viewer == null) {
            topViewRadio.setEnabled(false);
            freeViewRadio.setEnabled(false);
            clipByHeightCheckBox.setEnabled(false);
            editFunctions.setButtonsEnabled(false);
            constructionFunctions.setComponentsEnabled(false);
            fullExtentCheckBox.setEnabled(false);
            showAxisCheckBox.setEnabled(false);
            setAxisButton.setEnabled(false);
            removeAxisButton.setEnabled(false);
            clipHeightSlider.setEnabled(false);
            clipHeightField.setEnabled(false);
            clipHeightLabel.setEnabled(false);
            thicknessValueLabel.setEnabled(false);
            thicknessSlider.setEnabled(false);
            thicknessLabel.setEnabled(false);
        } else {
            topViewRadio.setEnabled(true);
            freeViewRadio.setEnabled(true);
            clipByHeightCheckBox.setEnabled(true);
            boolean topView = topViewRadio.isSelected();
            // Editing buttons need both a recordable data set and the top view; without a
            // recordable item they stay off even in top view.
            ModelItem recordable = extension.getDesktop().getDataSetList().getRecordable();
            if(recordable == null) {
                editFunctions.setButtonsEnabled(false);
            } else {
                editFunctions.setButtonsEnabled(topView);
            }
            constructionFunctions.setComponentsEnabled(topView);
            // Without an axis only the Set button can be active, and only in top view; the
            // full-extent, show and remove controls need an existing axis.
            if(axisLine == null) {
                fullExtentCheckBox.setEnabled(false);
                showAxisCheckBox.setEnabled(false); //no axis to show
                setAxisButton.setEnabled(topView);
                removeAxisButton.setEnabled(false);
            } else {
                fullExtentCheckBox.setEnabled(topView);
                showAxisCheckBox.setEnabled(topView);
                setAxisButton.setEnabled(topView);
                removeAxisButton.setEnabled(topView);
            }
            // Height and thickness controls follow the clip check box only, independent of the
            // view mode.
            if(clipByHeightCheckBox.isSelected()) {
                clipHeightSlider.setEnabled(true);
                clipHeightField.setEnabled(true);
                clipHeightLabel.setEnabled(true);
                thicknessValueLabel.setEnabled(true);
                thicknessSlider.setEnabled(true);
                thicknessLabel.setEnabled(true);
            } else {
                clipHeightSlider.setEnabled(false);
                clipHeightField.setEnabled(false);
                clipHeightLabel.setEnabled(false);
                thicknessValueLabel.setEnabled(false);
                thicknessSlider.setEnabled(false);
                thicknessLabel.setEnabled(false);
            }
        }
    }

    final void addOverlay(Viewer viewer) {
        // Repeated calls, for example each time an axis is drawn, must not register the overlay
        // twice.
        if(overlayAdded) {
            return;
        }
        overlayAdded = true;
        viewer.getViewComponent().addDynamicViewOverlay(this);
    }

    private void enterTopView() {
        // If the 2D canvas is active, the 3D element is made visible first; getViewer3D below can
        // still return null, which is reported.
        if(!extension.getDesktop().isView3D()) {
            extension.getWorkspace().setElementVisible("torvibex_map3D");
            Message.print("FloorplanBuilderSideBar", "Switched to 3D mapcanvas");
        }
        Viewer viewer = getViewer3D();
        if(viewer == null) {
            Message.printWarning("FloorplanBuilderSideBar", "Not in 3D mode");
            return;
        }
        // Top view uses a parallel projection, no stereo and the side bar's navigation function,
        // with the navigation state reset before the camera moves.
        viewer.setParallelProjection();
        viewer.setStereo(false);
        viewer.setActiveFunction(navigationFunction);
        navigationFunction.resetNavigation();
        double angle = 0.0;
        if(axisLine != null) {
            // Heading from the axis direction in degrees minus 90: direction (1, 0) gives atan2(1,
            // 0) = 90 and a heading of 0, direction (0, 1) gives -90.
            angle = Math.atan2(axisLine.getDirection().getX(), axisLine.getDirection().getY()) * (180.0 / Math.PI) - 90.0;
        }
        if(axisLine == null) {
            NavigationActions.doTop(viewer, false, angle);
        } else {
            String viewCRS = viewer.getViewCRS();
            ArrayList<CRSSpatialBounds> bounds = new ArrayList<CRSSpatialBounds>();
            // Frames the camera on the axis endpoints, lifted to the current ground height when
            // there is one.
            SpatialBounds spatialBounds = SpatialBounds.fromCoordinates(axisLine.getPoint0().getCoordinate(), 
                    axisLine.getPoint1().getCoordinate());
            SpatialBounds copy = spatialBounds.copy();
            double zOffset = 0.0;
            if(viewer.getGroundHeight() != null) {
                zOffset = viewer.getGroundHeight();
            }
            copy.moveXYZ(0.0, 0.0, zOffset);
            // Margin of a tenth of the larger horizontal size: an axis 20 long in X gives a margin
            // of 2.
            copy.extendMargin(0.1 * Math.max(copy.getSizeY(), copy.getSizeX()), false);
            bounds.add(new CRSSpatialBounds(viewCRS, copy));
            NavigationActions.doTop(viewer, bounds, angle);
        }
        // The view changed, so the slab orientation must be rebuilt before the clip is reapplied,
        // the reference image re-rendered and the controls refreshed.
        updateClipBox(viewer);
        applyViewClip();
        updateReferencePanel();
        enableComponents();
    }

    private void applyAltitude() {
        // The typed height only moves the slider, which needs an active clip.
        if(!clipByHeightCheckBox.isSelected()) {
            Message.printWarning("FloorplanBuilderSideBar", "The altitude field only works when clipping is applied");
            return;
        }
        Viewer viewer = getViewer3D();
        if(viewer == null) {
            Message.printWarning("FloorplanBuilderSideBar", "Not in 3D mode");
            return;
        }
        ViewProjection projection = viewer.getViewComponent().getDisplayViewProjection();
        if(projection == null) {
            return;
        }
        // Unparseable text is read as 0.0 and then clamped like any other value.
        double requestedAltitude = Numbers.getDouble(clipHeightField.getText(), 0.0);
        Message.printDebug("FloorplanBuilderSideBar", "Requested altitude " + requestedAltitude);
        OLine3D axis = getAxisSpan();
        double factor;
        if(axis == null) {
            factor = getClipFraction();
        } else {
            // With a span, the altitude is turned into its parameter along the span. Without one
            // (no slab yet), the current slider fraction is kept.
            factor = axis.getPointAtZ(requestedAltitude);
        }
        // Clamped to 0..1 so the slider stays in range: an altitude above the scene top gives 1.0
        // and slider 0.
        if(factor < 0.0) {
            factor = 0.0;
        } else if(factor > 1.0) {
            factor = 1.0;
        }
        // Inverse of getClipFraction, so a factor of 0.3 sets slider 70. If the value changes, the
        // slider fires stateChanged, which reapplies the clip at the new height.
        clipHeightSlider.setValue((int) (100 * (1.0 - factor)));
        Message.printDebug("FloorplanBuilderSideBar", "Slider is " + clipHeightSlider.getValue());
        referencePanel.repaint();
    }

    final PlacePointFunction3D startPlacement(int mode, boolean snap) {
        placeMode = mode;
        // The function is created once and added to functionGroup, so later calls only change the
        // mode and the gestures.
        if(placeFunction == null) {
            placeFunction = new PlacePointFunction3D(getViewer3D(), editFunctions.getGroup(), this);
            placeFunction.setSnap(true); //once set always set
            placeFunction.setFinishFunction(null);
            placeFunction.setTextFinishPlacing(getLanguage("floorplan.menu_item_stop", "Stop Object"));
            functionGroup.addFunction(placeFunction);
        }
        ArrayList<MouseGesture> gestures = new ArrayList<MouseGesture>();
        // Takes the first four gestures of the set that matches the current view mode, then adds
        // the common one, for five basic gestures. Both arrays must hold at least four entries.
        if(topViewRadio.isSelected()) {
            MouseGesture[] arr1 = navigationFunction.getTopViewGestures();
            for(int i = 0; i < 4; i++) {
                gestures.add(arr1[i]);
            }
        } else {
            MouseGesture[] arr2 = navigationFunction.getFreeViewGestures();
            for(int i = 0; i < 4; i++) {
                gestures.add(arr2[i]);
            }
        }
        gestures.add(navigationFunction.getCommonGesture());
        placeFunction.setBasicGestures(gestures.toArray(new MouseGesture[0]));
        return placeFunction;
    }

    private ViewBuffer renderReferenceView() {
        try {
            Viewer viewer = getViewer3D();
            if(viewer == null) {
                Message.printWarning("FloorplanBuilderSideBar", "Not in 3D mode");
                return null;
            }
            OLine2D line = axisLine;
            // Default line spans the cloud's X size, half east and half west of its center, at the
            // center's Y.
            if(line == null) { //default east-west line through the point cloud center
                SpatialBounds bounds = getPointCloudBounds(viewer);
                // An invalid bounds result means no point cloud is loaded, so there is no line and
                // nothing is rendered.
                if(bounds.isInvalid()) { //check if the point cloud is loaded
                    line = null;
                } else {
                    OPoint2D o = OPoint2D.fromCoordinate(bounds.getCenter2D(), true);
                    double lx = bounds.getSizeX();
                    OPoint2D a = new OPoint2D(o.getX() + 0.5 * lx, o.getY(), true); //east
                    OPoint2D b = new OPoint2D(o.getX() - 0.5 * lx, o.getY(), true); //west
                    line = OLine2D.fromPoints(a, b);
                }
            }
            if(line == null) {
                Message.printWarning("FloorplanBuilderSideBar", "No axis line");
                return null;
            }
            // The scene center gives the camera height and the point the camera looks through.
            SpatialBounds scene = getPointCloudBounds(viewer);
            if(scene.isInvalid()) {
                return null;
            }
            OPoint3D pnt = OPoint3D.fromCoordinate(scene.getCenter3D(), false);
            double size = 0.0;
            // Image width in world units is either the larger horizontal scene size or the axis
            // length.
            if(fullExtentCheckBox.isSelected()) {
                size = Math.max(scene.getSizeX(), scene.getSizeY());
            } else {
                size = line.getLength();
            }
            size *= 1.1; //plus 10% margin
            // The camera looks along the line perpendicular to the axis through the scene center,
            // so the image is a side elevation along the axis.
            OLine2D camera2D = line.getPerpendicular(pnt.to2D());
            double angle = 180.0 / Math.PI * Math.atan2(camera2D.getDirection().getX(), camera2D.getDirection().getY());
            // The camera sits one image width back along the perpendicular, facing the center; the
            // heading comes from the perpendicular's direction.
            OPoint2D pos2d = camera2D.getPointAtDistance(-size);
            OPoint3D pos = new OPoint3D(pos2d.getX(), pos2d.getY(), pnt.getZ(), false);
            // Parallel raster centered in the panel with a pixel size of width over panel width: a
            // size of 50 gives 55 with the margin, and at 160 pixels that is 0.34375 units per
            // pixel.
            ViewProjection projection = new ViewProjection(pos, viewer.getViewCRS(), angle, 
                0.0, 0.0, new ViewRasterParallel(referencePanel.getWidth(), referencePanel.getHeight(), 
                    0.5 * referencePanel.getWidth(), 0.5 * referencePanel.getHeight(), 
                    size / (double) referencePanel.getWidth()));
            ViewDefinition definition = ViewDefinition.createFromProjection(projection);
            definition.setFillBackground(true);
            definition.setBackground(viewer.getViewBackground());
            DisplayBufferMono display = BasicViewComponent.renderMono(viewer, definition, false);
            return display.getViewBuffer();
        } catch(Exception ex) {
            Message.printError("FloorplanBuilderSideBar", ex, "Error while creating reference view");
            return null;
        }
    }

    private void updateReferencePanel() {
        // The reference image exists only in top view; in free view the buffer is dropped so the
        // panel is blank.
        if(topViewRadio.isSelected()) {
            referenceBuffer = renderReferenceView();
        } else {
            referenceBuffer = null;
        }
        Viewer viewer = getViewer3D();
        if(viewer != null) {
            referencePanel.setBackground(viewer.getViewBackground());
        }
        if(referenceBuffer != null) {
            referencePanel.setImage(referenceBuffer.getColorBuffer().getImageRGB());
        } else {
            referencePanel.setImage(null);
        }
    }

    final void startAdjustArea() {
        // Both area tools start their own function, then put the handle box manager into the edit
        // function's mode.
        adjustAreaFunction.startFunction();
        editFunctions.getGroup().getHandleBoxManager().setMode(editFunctions.getEditFunction());
    }

    final void startCreateArea() {
        createAreaFunction.startFunction();
        editFunctions.getGroup().getHandleBoxManager().setMode(editFunctions.getEditFunction());
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // The source checks are independent ifs; each source matches one branch because the
        // sources are distinct widgets.
        if(e.getSource() == topViewRadio) {
            enterTopView();
        }
        if(e.getSource() == freeViewRadio) {
            Viewer viewer = getViewer3D();
            if(viewer == null) {
                Message.printWarning("FloorplanBuilderSideBar", "Not in 3D mode");
            } else {
                viewer.setViewRoll(0.0); //always be sure to disable roll
                viewer.setPerspectiveProjection();
                viewer.setStereo(false);
                viewer.setActiveFunction(viewer.getDefaultFunction());
                // Leaves the top view by re-aiming from above with the current pan heading, now in
                // perspective and with the viewer's default function.
                NavigationActions.doTop(viewer, false, viewer.getViewPan());
                viewer.getViewComponent().render(true);
                updateReferencePanel();
                enableComponents();
            }
        }
        if(e.getSource() == setAxisButton) { //from ui
            Viewer viewer = getViewer3D();
            if(viewer == null) {
                Message.printWarning("FloorplanBuilderSideBar", "Not in 3D mode");
            } else if(!topViewRadio.isSelected()) {
                Message.print("FloorplanBuilderSideBar", "Not in top view");
            } else {
                // The axis is drawn on the Z = 0 plane, matching the overlay, which projects the
                // axis endpoints at Z 0.
                viewer.getViewCursor().setPositionCalculator(new CalculatorHorizontalPlane(0.0));
                addOverlay(viewer);
                Message.print("FloorplanBuilderSideBar", "Drawing reference axis");
                // Mode 20 makes pointPlaced build the axis once two points are placed.
                PlacePointFunction3D function = startPlacement(20, true);
                function.setMode(3);
                function.setDrawPoints(true);
                function.setDrawMoveLines(true);
                function.doStart();
            }
        }
        if(e.getSource() == removeAxisButton) { //from ui
            Viewer viewer = getViewer3D();
            if(viewer == null) {
                Message.printWarning("FloorplanBuilderSideBar", "Not in 3D mode");
            } else {
                // Clearing the axis re-renders the reference view with the default east-west line
                // and disables the axis controls.
                axisLine = null;
                updateReferencePanel();
                enableComponents();
                viewer.getViewComponent().render(true);
            }
        }
        if(e.getSource() == showAxisCheckBox) {
            Viewer viewer = getViewer3D();
            if(viewer == null) {
                Message.printWarning("FloorplanBuilderSideBar", "Not in 3D mode");
            } else {
                viewer.getViewComponent().render(true);
            }
        }
        if(e.getSource() == clipByHeightCheckBox) {
            applyViewClip();
        }
        if(e.getSource() == clipHeightField) {
            // Enter in the height field moves the slider, which reapplies the clip through
            // stateChanged.
            applyAltitude();
        }
        if(e.getSource() == fullExtentCheckBox) {
            updateReferencePanel();
        }
    }

    @Override
    public final void stateChanged(ChangeEvent e) {
        // Slider moves rerun applyViewClip, which repositions the slab through updateClipHeight.
        if(e.getSource() == clipHeightSlider) {
            applyViewClip();
        }
        if(e.getSource() == thicknessSlider) {
            // The new thickness is written into the existing box before the clip is reapplied;
            // without a box, only the reapply runs.
            if(clipBox != null) {
                double thickness = getThickness();
                thicknessValueLabel.setText(doubleToString(thickness, 2));
                clipBox.setSizeZ(0.5 * thickness);
            }
            applyViewClip();
        }
    }

    public final void pointPlaced(PlacePointFunction3D function, OPoint3D p) {
        if(function == placeFunction) {
            // Only the first two points matter; the points are then cleared and the top view
            // re-aims along the new axis.
            if(placeMode == 20 && placeFunction.getPointCount() >= 2) {
                axisLine = new OLine2D(placeFunction.getPoint(0).to2D(), placeFunction.getPoint(1).to2D(), false);
                placeFunction.clearPoints();
                Message.print("FloorplanBuilderSideBar", "Created axis line " + axisLine);
                updateReferencePanel();
                enterTopView();
                enableComponents();
            }
            // Symbol and adjust-area points are passed on for each click, while create-area is
            // handled only once placement finishes.
            if(placeMode == FunctionPlaceSymbol.PLACE_MODE) {
                placeSymbolFunction.handlePointPlaced(placeFunction);
            }
            if(placeMode == FunctionAdjustArea.PLACE_MODE) {
                adjustAreaFunction.handlePointPlaced(placeFunction);
            }
        }
    }

    public final void finishedPointPlacement(PlacePointFunction3D function) {
        if(function == placeFunction) {
            // New areas are built from the complete point list when placement ends, not per point.
            if(placeMode == FunctionCreateNewArea2.PLACE_MODE) {
                createAreaFunction.handlePlacementFinished(placeFunction);
            }
        }
    }

    final ViewBuffer getReferenceBuffer() {
        return referenceBuffer;
    }

    public final void renderViewportOverlay(Graphics2D g2, ViewDefinition view, TreeMap<String, Object> properties) {
        Viewer viewer = getViewer3D();
        if(viewer == null) {
            return;
        }
        // The axis is drawn only in top view with the show box checked; its endpoints are
        // projected at Z 0 to pixels, in red with a 2-pixel stroke.
        if(axisLine != null && showAxisCheckBox.isSelected() && topViewRadio.isSelected()) {
            ViewProjection projection = view.getProjection();
            OPoint3D p1 = OPoint3D.create();
            projection.worldToPixel(axisLine.getPoint0().to3D(0.0), p1);
            OPoint3D p2 = OPoint3D.create();
            projection.worldToPixel(axisLine.getPoint1().to3D(0.0), p2);
            Point2D.Double a = new Point2D.Double(p1.getX(), p1.getY());
            Point2D.Double b = new Point2D.Double(p2.getX(), p2.getY());
            g2.setColor(axisColor);
            g2.setStroke(new BasicStroke(2.0f));
            g2.draw(new Line2D.Double(a, b));
        }
        // Tool previews follow the mouse while the shared placement function is active.
        if(viewer.getActiveFunction() == placeFunction) {
            if(placeMode == FunctionPlaceSymbol.PLACE_MODE) {
                Point cursorPosition = viewer.getViewCursor().getMousePosition();
                FunctionPlaceSymbol.renderPreview(g2, view, placeFunction, cursorPosition);
            }
            if(placeMode == FunctionAdjustArea.PLACE_MODE) {
                Point cursorPosition = viewer.getViewCursor().getMousePosition();
            }
            if(placeMode == FunctionCreateNewArea2.PLACE_MODE) {
                Point cursorPosition = viewer.getViewCursor().getMousePosition();
                FunctionCreateNewArea2.renderPreview(g2, view, placeFunction, cursorPosition);
            }
        }
    }

    /**
     * Data-set changes can move the point cloud, so the reference image is re-rendered.
     */
    protected final void changedDataSets() {
        updateReferencePanel();
    }

    public final void viewportPreRender(I_Viewport viewport) {
    }

    public final void viewportPostRender(I_Viewport viewport) { //refresh when the background color changed
        // The reference image is rendered with the viewer background, so a background change
        // detected after a render triggers a fresh image.
        if(referenceBuffer != null && !referenceBuffer.getDefinition().getBackground().equals(viewport.getViewDefinition().getBackground())) {
            updateReferencePanel();
        }
    }

    /**
     * Switches back to the free view when PanFunction3D is activated right after
     * NavigationFunction has been deactivated.
     */
    public final void activatedFunction(ViewportFunctionManager manager) throws Exception {
        // The pan function is activated right after navigation was being deactivated: clicking the
        // free radio runs the full free-view path in actionPerformed.
        if(manager.getActiveFunction() instanceof PanFunction3D && exitTopViewPending) {
            Message.print("FloorplanBuilderSideBar", "Exiting top view because of pan function activation and navigation deactivation");
            freeViewRadio.doClick();
        }
        // The flag is cleared after every activation, so only the activation right after the
        // deactivation counts.
        exitTopViewPending = false;
    }

    public final void deactivatingFunction(ViewportFunctionManager manager) throws Exception {
        // At this point the active function is still the one being deactivated.
        if(manager.getActiveFunction() instanceof NavigationFunction) {
            exitTopViewPending = true;
        }
    }

    public final void triggeringFunction(ViewportFunctionManager manager) throws Exception {
    }

    public final void symbolSelected(SimpleSymbolPicker picker, Symbol symbol) {
        // The picked symbol is used by the next symbol placement.
        placeSymbolFunction.setSymbol(symbol);
    }

    public final void foundSnapCoordinate(SnapManager manager, Coordinate source, Coordinate target) {
        if(target == null) {
            return;
        }
        // Only snapped targets that have a Z component equal to 0.0 are lifted, so real heights
        // from snapped data are kept.
        if(target.getComponent("Z") != null) {
            if(target.getZ() != 0.0) {
                return;
            }
            Viewer viewer = getViewer3D();
            if(viewer == null) {
                return;
            }
            Double groundHeight = viewer.getGroundHeight();
            if(groundHeight == null) {
                return;
            }
            // The lift applies only to the placement and edit functions; other functions keep the
            // raw snap result.
            if(viewer.getActiveFunction() == placeFunction || viewer.getActiveFunction() == editFunctions.getEditFunction()) {
                double z = groundHeight;
                Message.print("FloorplanBuilderSideBar", "Set ground height : " + z);
                target.setZ(z);
            }
        }
    }

    public final void updateClipByHeight(SliceView sliceView, Double level) {
        Viewer viewer = getViewer3D();
        if(viewer == null) {
            return;
        }
        // The check box mirrors whether the viewer currently has a clip, so clipping set through
        // the slice view shows up here.
        if(viewer.getViewClip() == null) {
            clipByHeightCheckBox.setSelected(false);
        } else {
            clipByHeightCheckBox.setSelected(true);
        }
        // A reported level goes into the height field and applyAltitude moves the slider to match;
        // the clip is reapplied only if the slider value changes.
        if(level != null) {
            clipHeightField.setText(Numbers.doubleToString(level, 5));
            applyAltitude(); //update into slider
        }
        enableComponents();
    }

    public final void changedSliceViews(Component source) {
    }

    public final void changedItem(DataSetList list, int i, DataSetListItem item) {
    }

    public final void changedItems(DataSetList list) {
    }

    public final void changedRecordableItem(DataSetList list, DataSetListItem item) {
        enableComponents(); //enables/disables the object manipulation interface
    }

    public final void changedPrimaryItem(DataSetList list, DataSetListItem item) {
    }

    public final void changedSelectedItem(DataSetList list, DataSetListItem item) {
    }

    public final void moved(DataSetList list, DataSetListItem item) {
    }

    public final void save(DataSetList list, DataSetListItem item) {
    }

    public final void showContextMenu(DataSetList list, DataSetListItem item, Component component, int x, int y) {
    }

    public final void changedActiveObject(ObjectList list) {
        // A change of the active object can change which edit buttons apply, so the enabled state
        // is recomputed.
        enableComponents();
    }

    public final void changedObjects(ObjectList list) {
    }

}
