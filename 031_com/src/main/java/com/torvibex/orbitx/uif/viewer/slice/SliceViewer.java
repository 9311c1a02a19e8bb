/*
 * Builds and drives a second 3D viewer that shows a thin box-shaped slice of a parent viewer's
 * scene. It keeps that slice, its clip and its drawn outline in step across the parent viewer, an
 * optional GL map viewer and the 2D map. A slice button sets a slice mode and arms place-point
 * functions on the parent, map and 2D views. Their pointPlaced callbacks pass the clicks to
 * SliceViewUtils, which returns the slice anchor, and before every slice render viewportPreRender
 * turns that anchor and the thickness slider into a clip box. One object listens to buttons,
 * sliders, mouse, measurements and preferences, and close must be called to undo the overlay and
 * listener registrations made in the constructor.
 */
package com.torvibex.orbitx.uif.viewer.slice;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.render.ViewClip;
import com.torvibex.orbit.core.render.ViewClipBox;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.buffer.ViewBuffer;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.orbitx.uif.sliceview.SliceViewUtils;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.BasicViewerGroup;
import com.torvibex.orbitx.uif.viewer.BasicViewerPreferences;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.ViewerMenuItem;
import com.torvibex.orbitx.uif.viewer.ViewerPreferences;
import com.torvibex.orbitx.uif.viewer.action.FocusOtherViewsHereAction;
import com.torvibex.orbitx.uif.viewer.action.SetReferenceZAction;
import com.torvibex.orbitx.uif.viewer.action.ShowViewMetadataAction;
import com.torvibex.orbitx.uif.viewer.clip.SliceViewManager;
import com.torvibex.orbitx.uif.viewer.display.DefaultViewComponent;
import com.torvibex.orbitx.uif.viewer.functions.GestureContextMenu;
import com.torvibex.orbitx.uif.viewer.functions.GestureMoveParallel;
import com.torvibex.orbitx.uif.viewer.functions.GestureRepaint;
import com.torvibex.orbitx.uif.viewer.functions.GestureZoomWheel;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3D;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3DListener;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureFunction3D;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureListener;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.ViewerMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.graphics.GraphicAttributes;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingManager;
import com.torvibex.orbitx.uif.viewport.BasicFunctionGroup;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.snap.SnapAnimation3D;
import com.torvibex.orbitx.uif.viewport.standard.BackgroundColorFunction;
import com.torvibex.orbitx.uif.viewport.standard.PlacePointFunction;
import com.torvibex.orbitx.uif.viewport.standard.PlacePointFunctionListener;
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mouse.MouseGesture;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OColorButton;
import com.torvibex.tool.ui.component.ONumericTextField;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A slice viewer is a viewer opened on a parent viewer.
 * It displays a slice of the content of the parent viewer.
 * A slice viewer is always associated to a parent viewer.
 * The slice can be created horizontally, vertically, from 3 points, from the view cursor,
 * perpendicularly or horizontally from 3 clicks.
 * <p>
 * A slice viewer also allows to clip the parent viewer by the slice.
 */
public final class SliceViewer
  implements I_ViewportOverlay, ViewportListener, PlacePointFunction3DListener, MeasureListener,
  PlacePointFunctionListener, PreferenceManager.ChangeListener, OColorButton.EditListener, ActionListener,
  MouseListener, ChangeListener {
    /** String constant for creation of a horizontal slice. */
    public static final String HOR_SLICE = "horizontal";
    /** String constant for creation of a vertical slice. */
    public static final String VER_SLICE = "vertical";
    /** String constant for creation of an "other" slice. */
    public static final String OTHER_SLICE = "other";
    // attributes required to build object
    private Viewer parentViewer;
    /**
     * Optional GL map viewer taken from the desktop; every use below is behind a null check, so
     * slices also work when the desktop has none.
     */
    private ViewerComponent mapViewerComponent;
    /**
     * Read once in the constructor to choose one of the two panel layouts; nothing changes it
     * afterwards.
     */
    private boolean compactMode;
    // components required for building object
    private PlacePointFunction3D parentPlacePointFunction;
    /**
     * Place-point function on the map viewer; it stays null when mapViewerComponent is null, and
     * every call through it checks for that.
     */
    private PlacePointFunction3D mapPlacePointFunction;
    /**
     * 2D map counterpart of the 3D place-point functions; its picks arrive in the Point2D overload
     * of pointPlaced, not the 3D one.
     */
    private PlacePointFunction map2DPlacePointFunction;
    /**
     * Map coordinates of the accepted 2D clicks, appended one per click in step with
     * map2DPlacePointFunction, and emptied when 2D picking ends or the viewer closes.
     */
    private ArrayList<CRSCoordinate> map2DCoordinates;
    // slice creation mode, from 11 to 16 depending on the pressed slice button
    private int sliceMode;
    // components
    private UIFDesktop desktop;
    /**
     * Viewer created and owned here; its view clip is the slice box rebuilt in viewportPreRender,
     * and its view component fills the center panel.
     */
    private Viewer sliceViewer;
    private JButton horizontalSliceButton;
    private JButton verticalSliceButton;
    private JButton otherSliceButton;
    private JButton viewCursorSliceButton;
    private JButton perpendicularSliceButton;
    private JButton horizontal3ClicksButton;
    /**
     * Place-point function of the slice view itself; it is the default and active function there
     * and is reconfigured for the normal, measure and clip-by-height interaction modes.
     */
    private PlacePointFunction3D placePointFunction;
    // 0: normal, 21: measure, 22: clip by height
    private int interactionMode;
    /**
     * Shows the clip box origin as X, Y and Z with three decimals; viewportPreRender writes it
     * before each slice render.
     */
    private JLabel positionLabel;
    private JSlider positionSlider;
    /**
     * Compact-layout label showing the raw position slider value followed by cm.
     */
    private JLabel positionValueLabel;
    /**
     * True only around the programmatic reset of the position slider to 0, so that stateChanged
     * ignores the change event that reset fires.
     */
    private boolean updatingSlider;
    private JButton previousButton;
    private JButton nextButton;
    /**
     * Step size for moveSlice; its value is divided by 100 before it scales the view direction,
     * and it is saved as the position state property.
     */
    private ONumericTextField positionField;
    /**
     * Full-layout label showing the thickness slider value divided by 100 with two decimals;
     * written during pre-render.
     */
    private JLabel thicknessValueLabel;
    private JSlider thicknessSlider;
    /**
     * Compact-layout label showing the raw thickness slider value followed by cm, e.g. 20 cm for
     * the default.
     */
    private JLabel thicknessUnitLabel;
    private JCheckBox overlayCheckBox1;
    private JCheckBox measurementsCheckBox;
    private JButton measureButton;
    private JButton clipByHeightButton;
    private JButton clearClipButton;
    private JButton exportClipButton;
    /**
     * Holds either the clip-by-height button or the clear and export buttons; updateClipButtons
     * swaps them depending on whether the parent viewer currently has a clip.
     */
    private JPanel clipParentPanel;
    /**
     * The three panels are handed out by the getters for the host to place; what each contains
     * depends on compactMode, and the south panel stays empty in compact mode.
     */
    private JPanel northPanel;
    private JPanel centerPanel;
    private JPanel southPanel;
    // specific to this viewer
    private OPoint3D sliceAnchor;
    /**
     * Anchor saved at the first adjusting event of a position-slider drag. Offsets are applied to
     * it rather than to the moving sliceAnchor, so a drag does not add up offsets; it is cleared
     * when the drag ends.
     */
    private OPoint3D dragAnchor;
    /**
     * Three-state choice of how the slice box is drawn in the parent view: null draws slice 0
     * only, true the whole box, false its center plane.
     */
    private Boolean typeRendering;
    /**
     * False unless setUseMeasureFunctionality turns it on; while false, measure-manager callbacks
     * that would enter measure mode return at once.
     */
    private boolean useMeasureFunctionality;

        /**
         * Creates a new slice viewer created from the specified viewer.
         *
         * @param desktop      desktop to which is linked this slice viewer
         * @param parentViewer parent viewer this slice viewer is linked to.
         * @param compactMode  {@code true} if this slice viewer must be displayed in compact mode
         * @param sliceType    name of this slice viewer
         * @param properties   state properties of this slice viewer
         * @see #close
         */
        public SliceViewer(UIFDesktop desktop, Viewer parentViewer, boolean compactMode, String sliceType, Properties properties) {
          // Fields are stored first because the rest of the constructor and the listener callbacks
          // read them.
          this.desktop = desktop;
          //get references to the parameters that will be used later
          this.parentViewer = parentViewer;
          this.compactMode = compactMode;
          // May be null; the map place-point function, the map overlay registration and the map
          // renders are then skipped.
          this.mapViewerComponent = desktop.getViewerComponentGL();
          //create specific object
          String viewName = sliceType; //by default the viewer name is the slice type.
          // The slice viewer gets its own viewer group and preferences instead of the parent's;
          // syncPreferences later copies only the inverse-zoom flag across.
          BasicViewerGroup viewerGroup = new BasicViewerGroup();
          BasicViewerPreferences preferences = new BasicViewerPreferences();
          this.sliceViewer = new Viewer(viewerGroup, preferences);
          this.sliceViewer.setViewerId("sliceViewer");
          //set the slice render mode
          this.sliceViewer.setProperty("RenderMode", "slice");
          this.sliceViewer.setName(viewName);
          viewerGroup.addViewer(this.sliceViewer); //add slice viewer to viewer group list
          // Background, client and layer list factory are taken from the parent so the slice view
          // draws the same data source with the same look.
          this.sliceViewer.setViewBackground(this.parentViewer.getViewBackground());
          this.sliceViewer.setOrbitClient(this.parentViewer.getOrbitClient());
          this.sliceViewer.setViewportLayerListFactory(this.parentViewer.getViewportLayerListFactory());
          DefaultViewComponent viewComponent = new DefaultViewComponent(this.sliceViewer); //create gui component
          viewComponent.setClearBusyCursorAfterRepaint(true);
          this.sliceViewer.setViewComponent(viewComponent);
          //set functions for the slice viewer
          ViewportFunctionManager viewFunctionManager = this.parentViewer.getViewFunctionManager();
          // A separate function manager bound to the slice view component, sharing the parent's
          // application and preference manager, so functions added here act on the slice view
          // only.
          ViewportFunctionManager functionManager = new ViewportFunctionManager(viewFunctionManager.getApplication(), viewFunctionManager.getPreferenceManager(), this.sliceViewer.getViewComponent());
          this.sliceViewer.setViewFunctionManager(functionManager);
          BasicFunctionGroup functionGroup = new BasicFunctionGroup(this.sliceViewer.getViewFunctionManager(), "BasicFunctionGroup");
          this.sliceViewer.getViewFunctionManager().add(functionGroup);
          // The slice view's own place-point function starts without drawn points or move lines;
          // measure mode and clip-by-height mode switch these on later.
          this.placePointFunction = new PlacePointFunction3D(this.sliceViewer, functionGroup, this);
          this.placePointFunction.setDrawPoints(false);
          this.placePointFunction.setDrawMoveLines(false);
          // These gestures keep panning, wheel zoom, repaint and the context menu available in the
          // slice view while the place-point function is active.
          this.placePointFunction.setBasicGestures(new MouseGesture[]{
            new GestureMoveParallel(this.sliceViewer, this.placePointFunction, true),
            new GestureZoomWheel(this.sliceViewer, this.placePointFunction),
            new GestureRepaint(this.sliceViewer, this.placePointFunction),
            new GestureContextMenu(this.sliceViewer, this.placePointFunction)
          });
          functionGroup.addFunction(this.placePointFunction);
          // Set as both default and active function so clicks in the slice view reach pointPlaced
          // from the start.
          this.sliceViewer.getViewFunctionManager().setDefaultFunction(this.placePointFunction);
          this.sliceViewer.getViewFunctionManager().setActiveFunction(this.placePointFunction);
          //set place point functions for the parent viewer
          this.parentPlacePointFunction = new PlacePointFunction3D(this.parentViewer, functionGroup, this);
          this.parentPlacePointFunction.setDrawPoints(true);
          this.parentPlacePointFunction.setDrawMoveLines(true);
          if (this.mapViewerComponent != null) {
            this.mapPlacePointFunction = new PlacePointFunction3D(this.mapViewerComponent.getMapViewer(), functionGroup, this);
            this.mapPlacePointFunction.setDrawPoints(true);
            this.mapPlacePointFunction.setDrawMoveLines(true);
          }
          // The 2D function is built on the first function of the desktop's 2D manager and copies
          // colour and line width from the parent place-point function, so picks look alike in 2D
          // and 3D.
          ViewportFunctionManager viewportFunctionManager2D = desktop.getViewportFunctionManager2D();
          this.map2DPlacePointFunction = new PlacePointFunction(viewportFunctionManager2D.get(0),
                                                                desktop.getViewportComponent2D(),
                                                                this);
          this.map2DPlacePointFunction.setColorGraphics(this.parentPlacePointFunction.getColorGraphics());
          this.map2DPlacePointFunction.setStrokeGraphics(new BasicStroke(this.parentPlacePointFunction.getLineWidth()));
          this.map2DPlacePointFunction.setDrawPoints(true);
          this.map2DPlacePointFunction.setDrawLines(true);
          this.map2DPlacePointFunction.setDrawMoveLines(true);
          this.map2DCoordinates = new ArrayList<CRSCoordinate>();
          String viewCRS = this.parentViewer.getViewCRS();
          // A null position with the parent's CRS gives the slice view a default camera until a
          // slice is created.
          this.sliceViewer.setViewPosition(viewCRS, null); //set default position
          // With this flag the context menu of the slice view holds only the three items added
          // below.
          this.sliceViewer.setOnlyAddedPopupMenuItems(true);
          // Each menu action acts through the desktop's viewing manager on this slice viewer.
          ViewingManager viewingManager = desktop.getViewingManager();
          JMenuItem menuItem = new ShowViewMetadataAction(viewingManager, this.sliceViewer).getMenuItem();
          this.sliceViewer.addLastPopupMenuItem(new ViewerMenuItem(menuItem, true));
          JMenuItem menuItem1 = new FocusOtherViewsHereAction(viewingManager, this.sliceViewer).getMenuItem();
          this.sliceViewer.addLastPopupMenuItem(new ViewerMenuItem(menuItem1, true));
          JMenuItem menuItem2 = new SetReferenceZAction(viewingManager, this.sliceViewer).getMenuItem();
          this.sliceViewer.addLastPopupMenuItem(new ViewerMenuItem(menuItem2, true));
            Properties initialProperties = properties;
            this.horizontalSliceButton = OrbitComponents.createButton(Settings.getLanguage("uif.slice.viewer.create.horizontal.slice", "Horizontal"));
            // All buttons, checkboxes and sliders report to this object, and actionPerformed or
            // stateChanged tells them apart by comparing the event source.
            this.horizontalSliceButton.addActionListener(this);
            this.verticalSliceButton = OrbitComponents.createButton(Settings.getLanguage("uif.slice.viewer.create.vertical.slice", "Vertical"));
            this.verticalSliceButton.addActionListener(this);
            this.otherSliceButton = OrbitComponents.createButton(Settings.getLanguage("uif.slice.viewer.create.slice", "Other"));
            this.otherSliceButton.addActionListener(this);
            this.viewCursorSliceButton = OrbitComponents.createButton(Settings.getLanguage("uif.slice.viewer.create.slice.viewcursor", "Cursor"));
            this.viewCursorSliceButton.addActionListener(this);
            this.perpendicularSliceButton = OrbitComponents.createButton(Settings.getLanguage("uif.slice.viewer.create.slice.perpendicular", "Perpendicular"));
            this.perpendicularSliceButton.addActionListener(this);
            this.horizontal3ClicksButton = OrbitComponents.createButton(Settings.getLanguage(
              "uif.slice.viewer.create.horizontal.slice.3clicks", "Horizontal 3 clicks"));
            this.horizontal3ClicksButton.addActionListener(this);
            this.positionLabel = OrbitComponents.createLabel("X: Y: Z:");
            this.positionValueLabel = OrbitComponents.createLabel("xxx m");
            // Position slider is centred on 0 with range -500 to 500; stateChanged treats any
            // non-zero value as an offset and snaps the slider back to 0 when a drag ends.
            this.positionSlider = OrbitComponents.createSlider(OrbitComponents.SliderStyle.Plain, -500, +500);
            this.positionSlider.setValue(0);
            this.positionSlider.addChangeListener(this);
            this.previousButton = OrbitComponents.createButton(OrbitComponents.ButtonStyle.Image,
                    ToolActionFactory.loadIcon("wiz_previous.png"),
                    null);
            this.previousButton.addActionListener(this);
            this.nextButton = OrbitComponents.createButton(OrbitComponents.ButtonStyle.Image,
                    ToolActionFactory.loadIcon("wiz_next.png"),
                    null);
            this.nextButton.addActionListener(this);
            // Saved state is read from the optional properties with a default for each value; the
            // empty-string concatenation turns a missing key into the text null, so Numbers always
            // receives a string and its second argument is the fallback.
            double position = 100.0;
            if (initialProperties != null) {
              position = Numbers.getDouble("" + initialProperties.get("position"), 100.0);
            }
            this.positionField = OrbitComponents.createNumericTextField(position, 6, 3);
            this.thicknessValueLabel = OrbitComponents.createLabel("000.000");
            this.thicknessUnitLabel = OrbitComponents.createLabel("xxx m");
            // Thickness range is 1 to 200; viewportPreRender divides the value by 100, so the
            // default 20 gives a box width of 0.2.
            this.thicknessSlider = OrbitComponents.createSlider(OrbitComponents.SliderStyle.Plain, 1, 200);
            int thickness = 20;
            if (initialProperties != null) {
              thickness = Numbers.getInteger("" + initialProperties.get("thickness"), 20);
            }
            this.thicknessSlider.setValue(thickness);
            this.thicknessSlider.addChangeListener(this);
            // Overlay and measurement flags default to true and use the same missing-key handling
            // as position and thickness.
            boolean overlay = true;
            if (initialProperties != null) {
              overlay = Numbers.getBoolean("" + initialProperties.get("overlay"), true);
            }
            this.overlayCheckBox1 = OrbitComponents.createCheckBox(Settings.getLanguage("uif.slice.viewer.overlay", "Display Slice on Map"),
                    overlay);
            this.overlayCheckBox1.addActionListener(this);
            boolean measurements = true;
            if (initialProperties != null) {
              measurements = Numbers.getBoolean("" + initialProperties.get("measurements"), true);
            }
            this.measurementsCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("uif.slice.viewer.measurements", "Show Measurements on Slice"),
                    measurements);
            this.measurementsCheckBox.addActionListener(this);
            this.measureButton = OrbitComponents.createButton(Settings.getLanguage("uif.slice.viewer.create.start.measure", "Measure"));
            this.measureButton.addActionListener(this);
            this.clipByHeightButton = OrbitComponents.createButton(Settings.getLanguage("uif.slice.viewer.create.clip_by_height", "Clip by Height"));
            this.clipByHeightButton.addActionListener(this);
            this.clearClipButton = OrbitComponents.createButton(Settings.getLanguage("uif.slice.viewer.create.clear_clip", "Clear Clip"));
            this.clearClipButton.addActionListener(this);
            this.exportClipButton = OrbitComponents.createButton(Settings.getLanguage("uif.slice.viewer.create.export_clip", "Export Clip"));
            this.exportClipButton.addActionListener(this);
            // Left-aligned flow panel whose children are replaced by updateClipButtons; both
            // layouts place it, to the right of the controls.
            this.clipParentPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
            // Full layout: creation buttons and actions on top, view in the center, position and
            // thickness sliders with options below. The previous and next buttons and the numeric
            // step field are placed only in the compact layout.
            if (!this.compactMode) {
              JPanel panel = OrbitComponents.createPanel(new HorizontalLayout().setExtraBorder(5));
              panel.add(this.horizontalSliceButton, HorizontalLayout.place(0));
              panel.add(this.verticalSliceButton, HorizontalLayout.place(5));
              panel.add(this.otherSliceButton, HorizontalLayout.place(5));
              panel.add(this.viewCursorSliceButton, HorizontalLayout.place(5));
              panel.add(this.perpendicularSliceButton, HorizontalLayout.place(5));
              panel.add(this.horizontal3ClicksButton, HorizontalLayout.place(5));
              this.centerPanel = OrbitComponents.createPanel(new BorderLayout());
              this.centerPanel.add(this.sliceViewer.getViewComponent().getComponent(), BorderLayout.CENTER);
              this.southPanel = OrbitComponents.createPanel(new VerticalLayout().setExtraBorder(5));
              JPanel positionPanel = OrbitComponents.createPanel(new HorizontalLayout());
              positionPanel.add(OrbitComponents.createLabel(Settings.getLanguage("uif.slice.viewer.position", "Slice Position") + " : "),
                    HorizontalLayout.place(0));
              positionPanel.add(this.positionLabel, HorizontalLayout.place(5));
              this.southPanel.add(positionPanel, VerticalLayout.place(5, false));
              this.southPanel.add(this.positionSlider, VerticalLayout.place(5, true));
              JPanel thicknessPanel = OrbitComponents.createPanel(new HorizontalLayout());
              thicknessPanel.add(OrbitComponents.createLabel(Settings.getLanguage("uif.slice.viewer.thickness", "Slice Thickness") + " : "),
                    HorizontalLayout.place(0));
              thicknessPanel.add(this.thicknessValueLabel, HorizontalLayout.place(5));
              this.southPanel.add(thicknessPanel, VerticalLayout.place(5, false));
              this.southPanel.add(this.thicknessSlider, VerticalLayout.place(5, true));
              JPanel optionsPanel = OrbitComponents.createPanel(new HorizontalLayout());
              optionsPanel.add(this.overlayCheckBox1, HorizontalLayout.place(0));
              optionsPanel.add(this.measurementsCheckBox, HorizontalLayout.place(5));
              JPanel actionsPanel = OrbitComponents.createPanel(new HorizontalLayout());
              actionsPanel.setBorder(new EmptyBorder(0, 0, 0, 5));
              actionsPanel.add(this.measureButton, HorizontalLayout.place(0));
              actionsPanel.add(this.clipParentPanel, HorizontalLayout.place(5));
              this.southPanel.add(optionsPanel, VerticalLayout.place(5, true));
              this.northPanel = OrbitComponents.createPanel(new BorderLayout());
              this.northPanel.add(panel, BorderLayout.WEST);
              this.northPanel.add(actionsPanel, BorderLayout.EAST);
            } else {
              // Compact layout: one row of thickness, position, step navigation and checkboxes,
              // with the clip buttons to its right. The creation buttons are not placed, yet the
              // doXxx action methods still fire them through doClick.
              JPanel navigationPanel = OrbitComponents.createPanel(new HorizontalLayout());
              navigationPanel.add(this.previousButton, HorizontalLayout.place(0));
              navigationPanel.add(this.positionField, HorizontalLayout.place(0));
              navigationPanel.add(this.nextButton, HorizontalLayout.place(0));
              JPanel upperPanel = OrbitComponents.createPanel(new HorizontalLayout());
              upperPanel.add(OrbitComponents.createLabel(Settings.getLanguage("uif.slice.viewer.thickness", "Thickness")),
                     HorizontalLayout.place(0));
              Components.setPreferredWidth(this.thicknessSlider, 100);
              upperPanel.add(this.thicknessSlider, HorizontalLayout.place(0));
              upperPanel.add(this.thicknessUnitLabel, HorizontalLayout.place(0));
              upperPanel.add(OrbitComponents.createLabel(Settings.getLanguage("uif.slice.viewer.position", "Position")),
                     HorizontalLayout.place(12));
              Components.setPreferredWidth(this.positionSlider, 100);
              upperPanel.add(this.positionSlider, HorizontalLayout.place(0));
              upperPanel.add(this.positionValueLabel, HorizontalLayout.place(0));
              upperPanel.add(navigationPanel, HorizontalLayout.place(10));
              this.overlayCheckBox1.setHorizontalTextPosition(JCheckBox.LEFT);
              this.measurementsCheckBox.setHorizontalTextPosition(JCheckBox.LEFT);
              upperPanel.add(this.overlayCheckBox1, HorizontalLayout.place(12));
              upperPanel.add(this.measurementsCheckBox, HorizontalLayout.place(12));
              this.clipByHeightButton.setToolTipText(Settings.getLanguage("uif.slice.viewer.create.start.clip.tooltip",
                      "Clip by Slice"));
              this.clearClipButton.setToolTipText(Settings.getLanguage("uif.slice.viewer.create.clear.clip.tooltip",
                      "Clear Clip"));
              this.exportClipButton.setToolTipText(Settings.getLanguage("uif.slice.viewer.create.export.clip.tooltip",
                      "Export Clip"));
              this.northPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
              this.northPanel.add(upperPanel);
              JPanel horizontalPanel = OrbitComponents.createPanel(new BorderLayout());
              horizontalPanel.add(this.northPanel, BorderLayout.CENTER);
              horizontalPanel.add(this.clipParentPanel, BorderLayout.EAST);
              this.centerPanel = OrbitComponents.createPanel(new BorderLayout());
              this.centerPanel.add(this.sliceViewer.getViewComponent().getComponent(), BorderLayout.CENTER);
              this.southPanel = OrbitComponents.createPanel(new VerticalLayout().setExtraBorder(5));
            }
            //add listeners
            sliceViewer.getViewComponent().addStaticViewOverlay(this);
            sliceViewer.getViewComponent().getViewport().addListener(this);
            new Repainter(this.parentViewer, sliceViewer);
            //initialize
            setHoverVisible(false);
            updateClipButtons();
            updateThicknessLabel();
            updatePositionLabel();
            sliceViewer.getViewComponent().getComponent().addMouseListener(this);
            syncPreferences();
            //add listeners
            // These registrations are undone in close.
            this.parentViewer.getViewComponent().addStaticViewOverlay(this);
            if (this.mapViewerComponent != null) {
              this.mapViewerComponent.addDynamicViewOverlay(this);
            }
            this.desktop.getViewportComponent2D().addOverlay(this);
            this.desktop.getPreferenceManager().addChangeListener(this);
            this.desktop.getMeasureManager().addMeasureListener(this);
        }

    /** Creates a new instance of a slice viewer of type OTHER_SLICE. */
    public SliceViewer(UIFDesktop desktop, Viewer parentViewer) {
        // Full layout, OTHER_SLICE name and no saved state, so every control starts at its
        // default.
        this(desktop, parentViewer, false, OTHER_SLICE, null);
    }


    /** Adds a measure overlay component for the slice viewer. */
    public final void addMeasureOverlay() {
          // The measure manager's overlay is drawn on top of the slice view so measurements made
          // in it show there.
          sliceViewer.getViewComponent().addDynamicViewOverlay(desktop.getMeasureManager().getMeasureOverlay());
        }

    /** Returns the clip parent panel. */
    public final JPanel getClipParentPanel() {
          return clipParentPanel;
        }

    /** Returns the north panel. */
    public final JPanel getNorthPanel() {
          return northPanel;
        }

    /** Returns the center panel. */
    public final JPanel getCenterPanel() {
          return centerPanel;
        }

    /** Returns the south panel. */
    public final JPanel getSouthPanel() {
          return southPanel;
        }


    /** Returns the parent viewer. */
    public final Viewer getParentViewer() {
          return parentViewer;
        }

    /** Returns the slice viewer. */
    public final Viewer getSliceViewer() {
          return sliceViewer;
        }


    //********************************************************************************************

    /**
     * Returns the state properties of this slice viewer.
     * @return the state properties of this slice viewer.
     * @see Properties
     */
    public final Properties getStateProperties() {
          // Writes the four values the constructor reads back, under the same keys, so passing the
          // result to a new SliceViewer restores thickness, step, overlay and measurement
          // settings; the slice geometry itself is not stored.
          Properties properties = new Properties();
          properties.setProperty("thickness", "" + thicknessSlider.getValue());
          properties.setProperty("position", "" + positionField.getDouble());
          properties.setProperty("overlay", "" + overlayCheckBox1.isSelected());
          properties.setProperty("measurements", "" + measurementsCheckBox.isSelected());
          return properties;
        }

    private void updateThicknessLabel() {
          // Shows the raw thickness slider value with a cm suffix.
          thicknessUnitLabel.setText(thicknessSlider.getValue() + " cm");
        }

    private void updatePositionLabel() {
          positionValueLabel.setText(positionSlider.getValue() + " cm");
        }

    /**
     * Sets the type of rendering of the slice viewer.
     * @param rendering the type of rendering of the slice viewer
     */
    public final void setTypeRendering(Boolean rendering) {
          // The next overlay render picks up the new value; see the typeRendering field for what
          // null, true and false draw.
          typeRendering = rendering;
        }

    /**
     * Sets the use of the measure functionality for this slice viewer.
     * @param enabled indicates if this slice viewer uses the measure functionality
     */
    public final void setUseMeasureFunctionality(boolean enabled) {
          useMeasureFunctionality = enabled;
        }

    /** Adds the view component of the slice viewer to the specified background function. */
    public final void addSliceViewerToBackgroundFunction(BackgroundColorFunction function) {
          function.addViewportComponent(sliceViewer.getViewComponent());
        }


    private void updateClipButtons() {
          // The panel is rebuilt from scratch each time; without removeAll repeated calls would
          // stack duplicate buttons.
          clipParentPanel.removeAll();
          if (parentViewer.getViewClip() != null) {
            clipParentPanel.add(clearClipButton);
            clipParentPanel.add(exportClipButton);
          } else {
            clipParentPanel.add(clipByHeightButton);
          }
          // Revalidate and repaint make Swing lay out and show the changed children at once.
          clipParentPanel.revalidate();
          clipParentPanel.repaint();
        }


    /** Informs the slice view listeners about this slice viewer. */
    private void informListeners(Double value) {
      // Listeners receive null after a clip is cleared or the viewer closes, and the result of
      // SliceViewUtils.doClipParent after a clip by height; nothing happens when the desktop has
      // no slice view manager.
      SliceViewManager sliceViewManager = desktop.getSliceViewManager();
      if (sliceViewManager == null) {
        return;
      }
      sliceViewManager.informListenersSliceViews(this, value);
    }

    /** Informs listeners that the slice viewer changed. */
    private void informListenersChanged(Component sourceComponent) {
      // Called after a slice is placed and before each slice render, with the slice view's
      // component as the source.
      SliceViewManager sliceViewManager = desktop.getSliceViewManager();
      if (sliceViewManager == null) {
        return;
      }
      sliceViewManager.informListenersChangedSliceViews(sourceComponent);
    }

    /** Enables the "clip by height" button depending on the slice mode. */
     private void updateClipByHeightButton() {
       // Whether clipping by height is allowed depends only on the current slice mode, as judged
       // by SliceViewUtils.
       clipByHeightButton.setEnabled(SliceViewUtils.canClipByHeight(sliceMode));
     }

    private void renderAll() {
      // Re-renders every view that can show the slice outline: the parent, the 2D map and, if
      // present, the map viewer.
      parentViewer.getViewComponent().render(true);
      desktop.getViewportComponent2D().render(false);
      if (mapViewerComponent != null) {
        mapViewerComponent.render(false);
      }
    }


    //********************************************************************************************

    /**
     * Sets the view cursor of the slice viewer as visible or not.
     * @param visible indicates if the view cursor of the slice viewer is visible
     */
    public final void setHoverVisible(boolean visible) {
          // Visibility is stored on the slice view's cursor properties; the constructor starts it
          // hidden.
          this.getSliceViewer().getViewCursor().getProperties().setVisible(visible);
        }

    /** Returns the thickness slider. */
    public final JSlider getThicknessSlider() {
          return thicknessSlider;
        }

    /**
     * Sets the overlay checkbox.
     * @param selected displays the slice on the map if {@code true}
     */
    public final void setOverlayCheckBox(boolean selected) {
          overlayCheckBox1.setSelected(selected);
          // Rendering all views makes the outline appear or vanish immediately instead of at the
          // next repaint.
          renderAll();
        }

    /**
     * Creates a vertical slice from the two points of the specified line, or clears the clip if the line is null.
     * @param line line in the slice viewer plane.
     */
    public final void createVerticalSlice3(OLine3D line) {
          if (line != null) {
            // The pixel size of the slice view and the two line end points act as the two clicks
            // of a vertical slice, and the returned anchor replaces the current one; a null line
            // clears the parent clip instead.
            int width = sliceViewer.getViewComponent().getComponent().getWidth();
            int height = sliceViewer.getViewComponent().getComponent().getHeight();
            sliceAnchor = SliceViewUtils.createVerticalSlice2Clicks(parentViewer, sliceViewer,
                                                                    parentViewer.getViewCRS(), width, height,
                                                                    line.getPoint0(), line.getPoint1(), 1.0);
          } else {
            clearClip();
          }
        }

    /** Sets the place point function as active. */
    public final void activatedPlacePointFunction() {
          // Starts the place-point function only when it is not already active, so repeated calls
          // do no harm.
          ViewportFunctionManager manager = sliceViewer.getViewFunctionManager();
          if (!manager.isActiveFunction(placePointFunction)) {
            Message.print("SliceViewer", "Start place-point function");
            placePointFunction.doStart();
          }
        }

    /** Renders the slice viewer and updates the clip buttons if the slice mode allows clipping by height. */
    public final void doClipByHeight() {
          // Builds no clip itself: it re-renders the slice view and refreshes the clip buttons,
          // and does nothing when the slice mode does not allow clipping by height.
          if (SliceViewUtils.canClipByHeight(sliceMode)) {
            sliceViewer.getViewComponent().render(true);
            updateClipButtons();
          }
        }

    /** Remove the clip from the parent viewer. */
    private void clearClip() {
          // Clears the clip on the parent and, if present, the map viewer; the slice viewer's own
          // clip box is left alone and rebuilt at its next pre-render.
          SliceViewUtils.clearClipParent(parentViewer);
            if (mapViewerComponent != null) {
                SliceViewUtils.clearClipParent(mapViewerComponent.getMapViewer());
            }
          sliceViewer.getViewComponent().render(true);
          updateClipButtons();
          informListeners(null);
        }

    /** Do the "horizontal slice 1 click" action. */
    public final void doHorizontalSlice1ClickAction() {
          // The six doXxx methods simulate a button press, so actionPerformed runs the same path
          // as a user click, even for buttons the compact layout does not place.
          horizontalSliceButton.doClick();
        }

    /** Do the "vertical slice (2 clicks)" action. */
    public final void doVerticalSlice2ClicksAction() {
          verticalSliceButton.doClick();
        }

    /** Do the "other slice (3 clicks)" action. */
    public final void doOtherSlice3ClicksAction() {
          otherSliceButton.doClick();
        }

    /** Do the "view cursor slice (1 click)" action. */
    public final void doViewCursorSlice1ClickAction() {
          viewCursorSliceButton.doClick();
        }

    /** Do the "perpendicular slice (3 clicks)" action. */
    public final void doPerpendicularSlice3ClicksAction() {
          perpendicularSliceButton.doClick();
        }

    /** Do the "horizontal slice (3 clicks)" action. */
    public final void doHorizontalSlice3ClicksAction() {
          horizontal3ClicksButton.doClick();
        }
    //********************************************************************************************

    private void moveSlice(boolean forward) {
          // Moves the slice along the render view direction by the numeric field value divided by
          // 100; e.g. the default 100 shifts anchor and camera by one whole view-direction vector.
          // Without a slice, or with a zero step, nothing happens.
          if (sliceAnchor == null) {
            return;
          }
          double delta = positionField.getDouble();
          if (delta == 0.0) {
            return;
          }
          // The flag only picks the sign of the step.
          if (!(forward)) {
            delta = -delta;
          }
          Message.print("SliceViewer", "New position : " + delta);
          ViewProjection viewProjection = sliceViewer.getRenderViewProjection();
          OPoint3D vD = viewProjection.getViewDirection();
          OPoint3D offset = vD.scale(delta / 100.0);
          sliceAnchor = sliceAnchor.add(offset);
          // Points placed earlier no longer lie on the moved slice, so they are dropped.
          placePointFunction.clearPoints();
          // The camera moves by the same offset as the anchor, so the slice keeps its place in the
          // view.
          OPoint3D position = sliceViewer.getViewPosition().copy(true);
          OPoint3D newPosition = position.add(offset);
          sliceViewer.setViewPosition(sliceViewer.getViewCRS(), newPosition);
        }

    /** Updates the slice anchor and the camera of a vertical slice viewer. */
    public final void updateSliceAnchorOfVerticalSliceViewer(OPoint3D anchor, OPoint3D direction) {
          // Ignored until a slice exists; the anchor is then replaced by a copy of the given
          // point.
          if (sliceAnchor == null) {
            return;
          }
          OPoint3D unitDirection = direction.setLength(1.0);
          sliceAnchor = anchor.copy(true);
          // The camera sits 10 units from the anchor along the normalised direction and looks back
          // at it. Example: direction (0,2,0) gives unit (0,1,0), camera at anchor plus (0,10,0)
          // and dir (0,-10,0), from which pan and tilt are taken with roll 0.
          OPoint3D cameraPosition = sliceAnchor.add(unitDirection.scale(10.0));
          OPoint3D dir = sliceAnchor.subtract(cameraPosition);
          double pan = ViewProjection.getPanAngle(dir);
          double tilt = ViewProjection.getTiltAngle(dir);
          sliceViewer.setViewPositionAndAngles(sliceViewer.getViewCRS(), cameraPosition,
                                               pan,	tilt, 0.0,
                                               sliceViewer.getViewRasterPixelSize(),
                                               true);
        }

    //********************************************************************************************

    /** Catch events from buttons. */
    public final void actionPerformed(ActionEvent event) {
          // Each of the six slice buttons drops the current anchor, stores its mode 11 to 16, arms
          // the parent, map and 2D place-point functions for that mode and re-checks the
          // clip-by-height button; a new slice appears only when the armed functions report points
          // through pointPlaced.
          if (event.getSource() == horizontalSliceButton) {
            this.sliceAnchor = null;
            this.sliceMode = 11;
            SliceViewUtils.setCreateSliceFunction(this.sliceMode, this.parentPlacePointFunction, this.parentViewer);
            if (this.mapPlacePointFunction != null) {
              // The map viewer is armed only when it exists, in every slice branch.
              SliceViewUtils.setCreateSliceFunction(this.sliceMode, this.mapPlacePointFunction, this.mapViewerComponent.getMapViewer());
            }
            SliceViewUtils.setCreateSliceFunctionMap2D(this.sliceMode, this.map2DPlacePointFunction, this.map2DCoordinates);
            this.updateClipByHeightButton();
          } else
            if (event.getSource() == verticalSliceButton) {
              this.sliceAnchor = null;
              this.sliceMode = 12;
              SliceViewUtils.setCreateSliceFunction(this.sliceMode, this.parentPlacePointFunction, this.parentViewer);
              if (this.mapPlacePointFunction != null) {
                SliceViewUtils.setCreateSliceFunction(this.sliceMode, this.mapPlacePointFunction, this.mapViewerComponent.getMapViewer());
              }
              SliceViewUtils.setCreateSliceFunctionMap2D(this.sliceMode, this.map2DPlacePointFunction, this.map2DCoordinates);
              this.updateClipByHeightButton();
            } else
              if (event.getSource() == otherSliceButton) {
                this.sliceAnchor = null;
                this.sliceMode = 13;
                SliceViewUtils.setCreateSliceFunction(this.sliceMode, this.parentPlacePointFunction, this.parentViewer);
                if (this.mapPlacePointFunction != null) {
                  SliceViewUtils.setCreateSliceFunction(this.sliceMode, this.mapPlacePointFunction, this.mapViewerComponent.getMapViewer());
                }
                SliceViewUtils.setCreateSliceFunctionMap2D(this.sliceMode, this.map2DPlacePointFunction, this.map2DCoordinates);
                this.updateClipByHeightButton();
              } else
                if (event.getSource() == viewCursorSliceButton) {
                  this.sliceAnchor = null;
                  this.sliceMode = 14;
                  SliceViewUtils.setCreateSliceFunction(this.sliceMode, this.parentPlacePointFunction, this.parentViewer);
                  if (this.mapPlacePointFunction != null) {
                    SliceViewUtils.setCreateSliceFunction(this.sliceMode, this.mapPlacePointFunction, this.mapViewerComponent.getMapViewer());
                  }
                  SliceViewUtils.setCreateSliceFunctionMap2D(this.sliceMode, this.map2DPlacePointFunction, this.map2DCoordinates);
                  this.updateClipByHeightButton();
                } else
                  if (event.getSource() == perpendicularSliceButton) {
                    this.sliceAnchor = null;
                    this.sliceMode = 15;
                    SliceViewUtils.setCreateSliceFunction(this.sliceMode, this.parentPlacePointFunction, this.parentViewer);
                    if (this.mapPlacePointFunction != null) {
                      SliceViewUtils.setCreateSliceFunction(this.sliceMode, this.mapPlacePointFunction, this.mapViewerComponent.getMapViewer());
                    }
                    SliceViewUtils.setCreateSliceFunctionMap2D(this.sliceMode, this.map2DPlacePointFunction, this.map2DCoordinates);
                    this.updateClipByHeightButton();
                  } else
                    if (event.getSource() == horizontal3ClicksButton) {
                      this.sliceAnchor = null;
                      this.sliceMode = 16;
                      SliceViewUtils.setCreateSliceFunction(this.sliceMode, this.parentPlacePointFunction, this.parentViewer);
                      if (this.mapPlacePointFunction != null) {
                        SliceViewUtils.setCreateSliceFunction(this.sliceMode, this.mapPlacePointFunction, this.mapViewerComponent.getMapViewer());
                      }
                      SliceViewUtils.setCreateSliceFunctionMap2D(this.sliceMode, this.map2DPlacePointFunction, this.map2DCoordinates);
                      this.updateClipByHeightButton();
                    } else
                      if (event.getSource() == overlayCheckBox1) {
                        // renderViewportOverlay checks the overlay checkbox, so rendering all
                        // views is enough to show or hide the outline.
                        renderAll();
                      } else
                        if (event.getSource() == measurementsCheckBox) {
                          // Showing or hiding measurements in the slice view is left to
                          // SliceViewUtils with the checkbox state.
                          SliceViewUtils.setShowMeasurements(sliceViewer, measurementsCheckBox.isSelected());
                        } else
                          if (event.getSource() == measureButton) {
                            // The measure button toggles on interactionMode: 21 means measuring,
                            // so a press stops it, and any other value starts it.
                            if (this.interactionMode == 21) {
                              // Deactivate measure
                              ViewportFunctionManager v3DViewportFunctionManager =
                                              this.parentViewer.getViewFunctionManager();
                              ViewportFunction viewportFunction = v3DViewportFunctionManager.getActiveFunction();
                              // The parent's measurement is stopped only when its active function
                              // is a 3D measure function.
                              MeasureFunction3D measureFunction3D = !(viewportFunction instanceof MeasureFunction3D) ? null : (MeasureFunction3D) viewportFunction;
                              if (measureFunction3D != null) {
                                measureFunction3D.stopMeasure();
                              }
                              // Back to normal mode: the slice place-point function stops drawing
                              // points, forgets them and the button text returns to Measure.
                              this.interactionMode = 0;
                              this.activatedPlacePointFunction();
                              this.placePointFunction.setOverlayPointImage(null);
                              this.placePointFunction.setDrawConstructionPoint(false);
                              this.placePointFunction.setDrawPoints(false);
                              this.placePointFunction.setDrawMoveLines(false);
                              this.placePointFunction.clearPoints();
                              this.measureButton.setText(Settings.getLanguage("uif.slice.viewer.create.start.measure", "Measure"));
                              this.sliceViewer.getViewComponent().render();
                            } else {
                              // Activate measure
                              MeasureManager measureManager = this.desktop.getMeasureManager();
                              MeasureFunction3D measureFunction3D0 = measureManager.getMeasureFunction3D();
                              // The parent switches to the desktop's 3D measure function when one
                              // exists; pointPlaced forwards slice clicks only while such a
                              // function is active on the parent.
                              if (measureFunction3D0 != null) {
                                this.parentViewer.getViewFunctionManager().setActiveFunction(measureFunction3D0);
                              }
                              this.interactionMode = 21;
                              this.activatedPlacePointFunction();
                              // In measure mode placed points are shown with a yellow vertex image
                              // but without move lines.
                              this.placePointFunction.setOverlayPointImage(GraphicAttributes.getVertexHandlerYellow());
                              this.placePointFunction.setDrawConstructionPoint(false);
                              this.placePointFunction.setDrawPoints(true);
                              this.placePointFunction.setDrawMoveLines(false);
                              this.placePointFunction.clearPoints();
                              this.placePointFunction.setMode(3);
                              this.measureButton.setText(Settings.getLanguage("uif.slice.viewer.create.start.measure.stop", "Stop Measure"));
                            }
                          } else
                            if (event.getSource() == clipByHeightButton) {
                              // Clip-by-height mode 22 makes pointPlaced wait for two points in
                              // the slice view and then clip the parent through them; points and
                              // move lines are drawn so the pick stays visible.
                              this.interactionMode = 22;
                              this.activatedPlacePointFunction();
                              this.placePointFunction.setOverlayPointImage(null);
                              this.placePointFunction.setDrawConstructionPoint(false);
                              this.placePointFunction.setDrawPoints(true);
                              this.placePointFunction.setDrawMoveLines(true);
                              this.placePointFunction.clearPoints();
                              this.placePointFunction.setMode(3);
                            } else
                              if (event.getSource() == clearClipButton) {
                                clearClip();
                              } else
                                if (event.getSource() == exportClipButton) {
                                  // Export runs only for a box clip and when the desktop has a
                                  // slice view manager; otherwise the press does nothing.
                                  ViewClip viewClip = this.parentViewer.getViewClip();
                                  if (viewClip != null) {
                                    if (viewClip instanceof ViewClipBox) {
                                      SliceViewManager sliceViewManager =this.desktop.getSliceViewManager();
                                      if (sliceViewManager != null) {
                                        sliceViewManager.exportParentClip((ViewClipBox)viewClip);
                                      }
                                    }
                         }
                                } else
                                  if (event.getSource() == previousButton) {
                                    moveSlice(true);
                                  } else
                                    if (event.getSource() == nextButton) {
                                      moveSlice(false);
                                    }
        }


    /** Catch events from sliders. */
    public final void stateChanged(ChangeEvent event) {
          // A thickness change re-renders the slice view, whose pre-render rebuilds the box from
          // the new value.
          if (event.getSource() == thicknessSlider) {
            sliceViewer.getViewComponent().render(true);
            updateThicknessLabel();
          }
          if (event.getSource() == positionSlider) {
            // This guard skips the event fired by the reset to 0 further down.
            if (!(this.updatingSlider)) {
              int slider = this.positionSlider.getValue();
              // A zero value, or no anchor at all, moves nothing, but the label is still updated.
              if (slider != 0 && (this.sliceAnchor != null || this.dragAnchor != null)) {
                // The offset is the negated slider value divided by 100 along the view direction;
                // e.g. slider 50 moves the anchor by -0.5 view-direction vectors.
                int delta = -(int) ((double) slider);
                ViewProjection viewProjection = this.sliceViewer.getRenderViewProjection();
                OPoint3D vD = viewProjection.getViewDirection();
                // While dragging, the offset is applied to the anchor saved at drag start, so each
                // event replaces the previous offset instead of adding to it.
                if (this.positionSlider.getValueIsAdjusting()) {
                 if (this.dragAnchor == null) {
                  this.dragAnchor = this.sliceAnchor.asImmutable();
                }
                OPoint3D anchor = this.dragAnchor;
                this.sliceAnchor = anchor.add(vD.scale((double) delta / 100.0));
                } else {
                  // When the change is final, the offset is committed from the drag anchor, or
                  // from the current anchor for a change made without dragging; the drag anchor is
                  // dropped and the slider snaps back to 0, so the next move starts from the new
                  // slice.
                  OPoint3D anchor2 = (this.dragAnchor == null) ? this.sliceAnchor : this.dragAnchor;
                  this.sliceAnchor = anchor2.add(vD.scale((double) delta / 100.0));
                  this.dragAnchor = null;
                  this.updatingSlider = true;
                  this.positionSlider.setValue(0);
                  this.updatingSlider = false;
                }
                // Old points no longer lie on the moved slice, and the render rebuilds the box at
                // the new anchor.
                this.placePointFunction.clearPoints();
                this.sliceViewer.getViewComponent().render(true);
              }
            }
            updatePositionLabel();
          }
        }


    //********************************************************************************************

    /** Catch events from the place point function. */
    public final void pointPlaced(PlacePointFunction3D function, OPoint3D point) {
          // Clicks on the parent or map viewer feed slice creation: SliceViewUtils turns the
          // placed points for the current mode into an anchor, and only a non-null anchor switches
          // the desktop back to pan functions.
          if (function == parentPlacePointFunction) {
            sliceAnchor = SliceViewUtils.pointPlaced(sliceMode, parentPlacePointFunction, parentViewer, sliceViewer);
            if (sliceAnchor != null) {
              SliceViewUtils.activatePanFunctions(desktop);
            }
            informListenersChanged(this.sliceViewer.getViewComponent().getComponent());
          } else
            if (function == mapPlacePointFunction) {
              sliceAnchor = SliceViewUtils.pointPlaced(sliceMode, mapPlacePointFunction, mapViewerComponent.getMapViewer(), sliceViewer);
              if (sliceAnchor != null) {
                SliceViewUtils.activatePanFunctions(desktop);
              }
              informListenersChanged(this.sliceViewer.getViewComponent().getComponent());
            } else
              if (function == placePointFunction) {
                // In measure mode a slice click becomes a measurement for the parent's active 3D
                // measure function, with the world point projected to a pixel through the slice
                // view's display projection.
                if (interactionMode == 21)  {
                  ViewportFunctionManager v3DViewportFunctionManager = parentViewer.getViewFunctionManager();
                  ViewportFunction viewportFunction = v3DViewportFunctionManager.getActiveFunction();
                  if (viewportFunction instanceof MeasureFunction3D) {
                    ViewProjection vp = sliceViewer.getViewComponent().getDisplayViewProjection();
                    OPoint3D pixel = OPoint3D.create();
                    vp.worldToPixel(point, pixel);
                    ViewerMeasurement viewerMeasurement = new ViewerMeasurement(parentViewer, vp, pixel, point);
                    viewerMeasurement.setViewerComponent(sliceViewer.getViewComponent().getComponent());
                    // Add point to measure
                    MeasureFunction3D measureFunction3D = ((MeasureFunction3D) viewportFunction);
                    // Restart the point list from this point when the measure manager has results.
                    if (desktop.getMeasureManager().hasResults()) {
                      placePointFunction.clearPoints();
                      placePointFunction.getPointList().add(point);
                    }
                    measureFunction3D.addMeasurement(viewerMeasurement);
                    Message.print("SliceViewer", "Adding measurement");
                    // Add a small snap dot geometry
                    new SnapAnimation3D(this.sliceViewer.getViewComponent(), point, Color.DARK_GRAY);
                  }
                }
                // In clip-by-height mode the first two points define the clip; they are read and
                // cleared before clipping, so the next clicks start a new pair. The map viewer
                // gets the same clip, but only the parent's result is reported to listeners.
                if (interactionMode == 22) {
                  if (placePointFunction.getPointCount() >= 2) {
                    OPoint3D point0 = placePointFunction.getPoint(0);
                    OPoint3D point1 = placePointFunction.getPoint(1);
                    placePointFunction.clearPoints();
                    double clipResult = SliceViewUtils.doClipParent(parentViewer, sliceViewer, point0, point1);
                    if (mapViewerComponent != null) {
                      SliceViewUtils.doClipParent(mapViewerComponent.getMapViewer(), sliceViewer, point0, point1);
                    }
                    updateClipButtons();
                    informListeners(clipResult);
                  }
                }
              }
        }

    /** Catch events from the place point function. */
    public final void finishedPointPlacement(PlacePointFunction3D function) {
        }


    //********************************************************************************************

    /** Catch events from the viewport. */
    public final void viewportPreRender(I_Viewport viewport) {
          // Without a slice there is nothing to clip, and the viewport is left unchanged.
          if (sliceAnchor == null) {
            return;
          }

          if (this.sliceAnchor != null) {
            Viewer sliceViewer = this.sliceViewer;
            // Slider value divided by 100 is the box width, e.g. 20 gives 0.2; the box is built
            // around the anchor with the current render projection.
            double w = this.thicknessSlider.getValue() / 100.0;
            SpatialBox box = SliceViewUtils.createSliceBoxAt(this.sliceViewer.getRenderViewProjection(), this.sliceAnchor, null, w);
            this.thicknessValueLabel.setText(Numbers.doubleToString(w, 2));
            OPoint3D anchor = box.getOrigin();
            this.positionLabel.setText("X:" + Numbers.doubleToString(anchor.getX(), 3) + "  Y:" + Numbers.doubleToString(anchor.getY(), 3) + "  Z:" + Numbers.doubleToString(anchor.getZ(), 3));
            // The same box becomes both the slice view's cursor and its clip.
            SliceViewUtils.setViewCursor(this.sliceViewer, box);
            SliceViewUtils.setViewClipBox(sliceViewer, box);
            // When the outline is shown on the other views, they are rendered too so it follows
            // the new box.
            if (this.overlayCheckBox1.isSelected()) {
              this.renderAll();
            }
          }
          // The slice clip is copied into the viewport's view definition so the render that
          // follows is cut by the new box.
          ViewDefinition viewDefinition = viewport.getViewDefinition();
          viewDefinition.setViewClip(sliceViewer.getViewClip());
          viewport.setViewDefinition(viewDefinition);
          informListenersChanged(this.sliceViewer.getViewComponent().getComponent());
        }

    /** Catch events from the viewport. */
    public final void viewportPostRender(I_Viewport viewport) {
          // unused
        }


    //********************************************************************************************

    /** Catch events from the static viewer overlay. */
    public final void renderViewportOverlay(Graphics2D g, ViewDefinition viewDefinition, TreeMap<String, Object> parameters) {
          // Draws the slice outline in whichever view is rendering: the parent gets the slice box,
          // the map viewer a filled box, the slice view the parent's clip box, and a call without
          // a VIEWER parameter is treated as the 2D map. Nothing is drawn while the checkbox is
          // off or the needed clip or buffer is missing.
          if (!(overlayCheckBox1.isSelected())) {
            return;
          } else {
            ViewerComponent viewerComponent = (ViewerComponent) parameters.get("VIEWER");
            if (viewerComponent != null) {
              if (parentViewer.getViewComponent() == viewerComponent) {
                ViewClipBox viewClipBox = (ViewClipBox) sliceViewer.getViewClip();
                if (viewClipBox == null) {
                  return;
                }
                SpatialBox box = viewClipBox.getBox();
                ViewBuffer viewBuffer = (ViewBuffer) parameters.get("ViewBuffer");
                if (viewBuffer == null) {
                  return;
                }
                // Outline colour follows the selected-object colour, with its darker shade for the
                // second colour.
                Color color = desktop.getSelectedObjectList().getObjectColor();
                if (typeRendering == null) {
                  box.drawSlices(new int[]{0}, g, viewBuffer, color, 0.4, color.darker(), 1.0,
                          0.25);
                } else {
                  if (typeRendering) {
                    box.draw(g, viewBuffer, color, 0.4, color.darker(), 1.0, 0.25);
                  } else {
                    box.drawCenterPlane(g, viewBuffer, color, 0.4, color.darker(), 1.0, 0.25);
                  }
                }
              } else if (mapViewerComponent != null && mapViewerComponent == viewerComponent) {
                ViewClipBox viewClipBox = (ViewClipBox) sliceViewer.getViewClip();
                if (viewClipBox == null) {
                  return;
                }
                SpatialBox box = viewClipBox.getBox();
                ViewProjection viewProjection = viewerComponent.getDisplayViewProjection();
                Color color = desktop.getSelectedObjectList().getObjectColor();
                box.drawFillBox(g, viewProjection, color, 0.4f, color.darker(), 1.0, 0.5f);
              } else if (sliceViewer.getViewComponent() == viewerComponent) {
                // In the slice view itself the box drawn is the parent's clip, so a clip by height
                // is visible in the slice.
                ViewClipBox viewClipBox = (ViewClipBox) parentViewer.getViewClip();
                if (viewClipBox == null) {
                  return;
                }
                SpatialBox box = viewClipBox.getBox();
                ViewBuffer viewBuffer = (ViewBuffer) parameters.get("ViewBuffer");
                if (viewBuffer == null) {
                  return;
                }
                Color color = desktop.getSelectedObjectList().getObjectColor();
                box.draw(g, viewBuffer, color, 0.4, color.darker(), 1.0, 0.25);
              }
            } else {
              // Without a VIEWER entry the call comes from the 2D map, and the box is drawn with
              // the map's view definition.
              ViewClipBox viewClipBox = (ViewClipBox) sliceViewer.getViewClip();
              if (viewClipBox == null) {
                return;
              }
              SpatialBox box = viewClipBox.getBox();
              Color color = desktop.getSelectedObjectList().getObjectColor();
              box.drawOnMap2D(g, viewDefinition, color, 0.4f, color.darker(), 1.0, 0.5f);
            }
          }
        }


    //********************************************************************************************

    /** Catch events from the color editor button. */
    public final void colorChanged(OColorButton source, Color color) {
          // Any colour edit re-renders all views so the outlines use the new colour.
          renderAll();
        }

    /** Close this slice viewer and remove all listeners. */
    public final void close() {
          Message.print("SliceViewer", "Close slice viewer");
          // Removes the registrations on the parent, map, 2D map, preference and measure managers,
          // so this object stops drawing there and receiving their callbacks.
          this.parentViewer.getViewComponent().removeStaticViewOverlay(this);
          if (this.mapViewerComponent != null) {
            this.mapViewerComponent.removeDynamicViewOverlay(this);
          }
          this.desktop.getViewportComponent2D().removeOverlay(this);
          this.desktop.getPreferenceManager().removeChangeListener(this);
          this.desktop.getMeasureManager().removeMeasureListener(this);
          // With no anchor, any later pre-render returns early; 2D picking is also stopped and its
          // coordinates dropped.
          sliceAnchor = null;
          map2DPlacePointFunction.stop();
          map2DCoordinates.clear();

          // All clips are cleared and each view re-rendered; updateClipButtons then shows the
          // clip-by-height button again, and listeners receive null.
          parentViewer.setViewClip(null);
          parentViewer.getViewComponent().render(true);
          if (mapViewerComponent != null) {
            mapViewerComponent.getMapViewer().setViewClip(null);
            mapViewerComponent.render(true);
          }
          sliceViewer.setViewClip(null);
          sliceViewer.getViewComponent().render(true);
          updateClipButtons();
          informListeners(null);
        }

    //********************************************************************************************

    private void enterMeasureMode() {
      // Measure mode follows the parent: it is entered only when the feature is enabled and the
      // parent's active function is a 3D measure function; otherwise measure mode is left.
      if (!useMeasureFunctionality) {
        return;
      }
      ViewportFunctionManager v3DViewportFunctionManager = parentViewer.getViewFunctionManager();
      ViewportFunction viewportFunction = v3DViewportFunctionManager.getActiveFunction();
      if (viewportFunction instanceof MeasureFunction3D) {
        interactionMode = 21;
        placePointFunction.setOverlayPointImage(GraphicAttributes.getVertexHandlerYellow());
        placePointFunction.setDrawConstructionPoint(false);
        placePointFunction.setDrawPoints(true);
        placePointFunction.setDrawMoveLines(false);
        placePointFunction.clearPoints();
        placePointFunction.setMode(3);
        sliceViewer.getViewComponent().render();
      } else {
        exitMeasureMode();
      }
    }

    private void exitMeasureMode() {
      // Shared way out of measure mode: back to mode 0, with slice view points hidden and cleared,
      // then a re-render.
      interactionMode = 0;
      placePointFunction.setOverlayPointImage(null);
      placePointFunction.setDrawConstructionPoint(false);
      placePointFunction.setDrawPoints(false);
      placePointFunction.setDrawMoveLines(false);
      placePointFunction.clearPoints();
      sliceViewer.getViewComponent().render();
    }

    /** Catch MeasureListener event. */
    public final void measuredPositions(MeasureManager manager) {
          // Every measurement event re-checks the parent's function through enterMeasureMode,
          // keeping the slice view in step with it.
          enterMeasureMode();
        }

    /** Catch MeasureListener event. */
    public final void measuredObject(MeasureManager manager) {
          enterMeasureMode();
        }

    /** Catch MeasureListener event. */
    public final void measuredPoint(MeasureManager manager, ViewerMeasurement measure) {
          enterMeasureMode();
        }

    /** Catch MeasureListener event. */
    public final void startedMeasure(MeasureManager manager) {
          enterMeasureMode();
        }

    /** Catch MeasureListener event. */
    public final void stoppedMeasure(MeasureManager manager) {
          enterMeasureMode();
        }

    /** Catch MeasureListener event. */
    public final void deactivatingMeasureFunction(MeasureManager manager) {
          // Deactivation always leaves measure mode, whatever useMeasureFunctionality says.
          exitMeasureMode();
        }

    /** Catch MeasureListener event. */
    public final void replaceMeasure(MeasureManager manager) {
          // A replaced measurement only needs the slice view to redraw.
          sliceViewer.getViewComponent().render();
        }

    /** Always allows sending the selection file to the point cloud selection sidebar. */
    public final boolean canSendSelectionFileToPointCloudSelectionSidebar(MeasureManager manager) {
          return true;
        }

    /**
     * Stops the current measurement on a double-click while measuring in the slice viewer.
     * @param e  the event that characterizes the user action
     */
    public final void mouseClicked(MouseEvent e) {
          // A double click stops the parent's 3D measurement, but only while the slice place-point
          // function is active in measure mode; single clicks are handled by the place-point
          // function.
          if (e.getClickCount() == 2) {
            ViewportFunction viewportFunction = sliceViewer.getViewFunctionManager().getActiveFunction();
            if (viewportFunction == placePointFunction) {
              if (interactionMode == 21) {
                ViewportFunctionManager v3DViewportFunctionManager = parentViewer.getViewFunctionManager();
                ViewportFunction vpf = v3DViewportFunctionManager.getActiveFunction();
                if (vpf instanceof MeasureFunction3D) {
                  MeasureFunction3D measureFunction3D = (MeasureFunction3D) vpf;
                  measureFunction3D.stopMeasure();
                }
              }
            }
          }
        }

    public final void mouseEntered(MouseEvent e) {
      // unused
    }

    public final void mouseExited(MouseEvent e) {
      // unused
    }

    public final void mousePressed(MouseEvent e) {
      // unused
    }

    public final void mouseReleased(MouseEvent e) {
      // unused
    }

    //********************************************************************************************

    private void syncPreferences() {
          // Copies only the inverse-zoom flag from the parent, and only when the slice viewer uses
          // BasicViewerPreferences; missing preferences on either side leave the flag unchanged.
          ViewerPreferences preferences = sliceViewer.getPreferences();
          if (preferences == null) {
            return;
          }
          if (preferences instanceof BasicViewerPreferences) {
            BasicViewerPreferences basicPreferences = (BasicViewerPreferences) preferences;
            preferences = parentViewer.getPreferences();
            if (preferences == null) {
              return;
            }
            boolean inverse = preferences.isInverseZoom();
            basicPreferences.setInverseZoom(inverse);
          }
        }

    /**
     * Catch events from the PreferenceManager.
     * @param manager the source of the event
     * @param packageName name of the package that holds the modified key
     */
    public final void packageChanged(PreferenceManager manager, String packageName) {
          // Only changes to the uif package trigger a resync, and a null package name is ignored.
          if (packageName == null) {
            return;
          }
          if (packageName.equals("uif")) {
            syncPreferences();
          }
        }

    public final void packageAdded(PreferenceManager manager, String packageName) {
        }

    public final void packageKeyChanged(PreferenceManager manager, String packageName, String keyName) {
        }

    public final void packageRemoved(PreferenceManager manager, String packageName) {
        }


    //********************************************************************************************

    /** Catch events from the place point function 2D. */
    public final void pointPlaced(PlacePointFunction function, Point2D.Double worldPoint) {
          if (function == map2DPlacePointFunction) {
            // A 2D click is accepted only when the viewing manager gives a cursor position in the
            // 2D view's CRS; otherwise no point is added and the slice is unchanged.
            I_ViewportComponent vC = desktop.getViewportComponent2D();
            Component component = vC.getComponent();
            String crs2D = vC.getViewDefinition().getCRS();
            CRSCoordinate crsCoordinate = desktop.getViewingManager().getCursorPosition(component, crs2D);
            if (crsCoordinate == null) {
              return;
            }
            // Point and coordinate are appended together so the two lists stay the same length.
            map2DPlacePointFunction.addPoint(worldPoint);
            map2DCoordinates.add(crsCoordinate);
            // The reference ground height supplies the Z value that 2D clicks lack.
            double terrainZ = desktop.getViewingManager().getReferenceGroundHeight();
            sliceAnchor = SliceViewUtils.pointPlacedOnMap2D(sliceMode, map2DPlacePointFunction, map2DCoordinates,
                                                            desktop.getViewportComponent2D(), terrainZ,
                                  sliceViewer);
            informListenersChanged(this.sliceViewer.getViewComponent().getComponent());
          }
        }

    /** Catch events from the place point function 2D. */
    public final void pointDragged(PlacePointFunction function, Point point0, Point point1) {
          // unused
        }

    /** Catch events from the place point function 2D. */
    public final void pointClicked(PlacePointFunction function) {
          // CLOSE
          if ((function == map2DPlacePointFunction) &&
              (sliceAnchor != null)) {
            // Once the 2D clicks have produced a slice, the next click event ends 2D picking,
            // clears the stored coordinates and switches back to pan functions.
            map2DPlacePointFunction.stop();
            map2DCoordinates.clear();
            SliceViewUtils.activatePanFunctions(desktop);
          }
        }

        public final boolean canDraggingWithLeftMouseButton(PlacePointFunction function) {
            // Dragging with the left mouse button is allowed for every 2D place-point function.
            return true;
        }
    }
