/*
 * Builds a Swing preferences panel for the hover 3D measure and writes each edit straight into the
 * "hover" preference package, plus two viewer flags into the "uif" package. The constructor reads
 * the current values through Hover3DPreferences, creates and wires the controls, and then calls
 * the save methods once, so the stored values and the enabled or greyed state of dependent
 * controls match the controls before layout. After that, clicks, slider moves, text edits and two
 * keyboard shortcuts are routed by source identity to save methods. Each save method puts a value,
 * signals that the package changed and flushes.
 */
package com.torvibex.app.torvibex.preferencepanel;

import com.torvibex.orbitx.uif.application.UIFWorkspaceElement;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewport.Hover3DPreferences;
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.preference.PreferencePackage;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * GUI used to set the preferences of the 3D measure.
 *
 */
public final class PreferencesOf3DHoverMeasure implements ToolAction.Listener,
        ActionListener, ChangeListener {

    /**
     * Supplies the keyboard manager that receives the two shortcut actions, and the viewing
     * manager that provides the cursor, synchronize and focus position checkboxes instead of this
     * class creating them.
     */
    private UIFDesktop desktop;
    /**
     * Source of the "hover" package, written by the savePreference overloads, and of the "uif"
     * package, which the static getters read and the two viewer checkboxes write.
     */
    private PreferenceManager preferenceManager;
    /**
     * Wraps the two-column main panel; it is assigned only at the very end of the constructor, and
     * getComponent returns its component.
     */
    private PreferencesPanel preferencesPanel;
    /**
     * Shortcut that steps the selected measure technique through a full cycle, while
     * measureModeTypeAction steps only within two three-member rings; actionPerformed(ToolAction)
     * tells the two apart by identity.
     */
    private ToolAction measureModeAction;
    private ToolAction measureModeTypeAction;
    /**
     * Read once in the constructor; it decides both whether meshIntersectionRadio is laid out and
     * whether the measure mode shortcut cycles through it when the debug setting is off.
     */
    private boolean mapGLVisible;
    private JCheckBox showHoverCheckBox;
    private JTextField minSizeField;
    private JTextField maxSizeField;
    /**
     * Range 1 to 100; a stored count outside it is clamped by the slider model, and the
     * constructor's saveMinPointCount then writes the clamped value back.
     */
    private JSlider minPointCountSlider;
    /**
     * Shows the slider value as text; saveMinPointCount fills it, and saveMeasureTechnique blanks
     * it while closestPointRadio is selected.
     */
    private JLabel minPointCountLabel;
    private JTextField minCursorDistanceField;
    private JTextField clusterGapSizeField;
    private JSlider transparencySlider;
    private JLabel transparencyLabel;
    private JCheckBox showUsedPointsCheckBox;
    private JCheckBox showSearchRadiusCheckBox;
    private JCheckBox showPlaneInclinationCheckBox;
    private JCheckBox showPointDeviationCheckBox;
    private JRadioButton measure3DRadio;
    private JRadioButton meshIntersectionRadio;
    private JRadioButton closestPointRadio;
    private JRadioButton flatSurfaceRadio;
    private JRadioButton ridgesCornersRadio;
    /**
     * Enabled only while ridgesCornersRadio is selected, yet its selected state is kept and saved
     * separately under "MeasureSnapToRidgeOrCorner".
     */
    private JCheckBox snapToRidgeCheckBox;
    private JRadioButton demIntersectionRadio;
    private JRadioButton forwardIntersectionRadio;
    private JRadioButton referencePlanesRadio;
    private JRadioButton groundSurfaceRadio;
    private JRadioButton floatingMarkRadio;
    private JCheckBox linearReferencingCheckBox;
    private JCheckBox centerZRangeCheckBox;
    private JTextField fixedDistanceLengthField;
    private JLabel fixedDistanceLengthLabel;
    private JLabel fixedDistanceUnitLabel;
    private JTextField boxSizeField;
    private JLabel boxSizeLabel;
    private JLabel boxSizeUnitLabel;
    private JCheckBox catenaryStraightLineCheckBox;
    private JCheckBox autoCopyCheckBox;
    private JCheckBox copyMultiplePartsCheckBox;
    /**
     * These three checkboxes come from the desktop's viewing manager; the cursor and synchronize
     * ones are stored in the "uif" package, not in "hover".
     */
    private JCheckBox cursorPositionCheckBox;
    private JCheckBox synchronizePositionCheckBox;
    private JCheckBox focusPositionCheckBox;
    private JCheckBox limitToPointCloudCheckBox;
    private JCheckBox focusToEndCheckBox;

    /**
     * Create a new Panel to set the PreferencesOf3DHoverMeasure
     * @param desktop UIFDesktop
     * @param preferenceManager PreferenceManager
     */
    public PreferencesOf3DHoverMeasure(UIFDesktop desktop,
            PreferenceManager preferenceManager) {
        this.desktop = desktop;
        this.preferenceManager = preferenceManager;

        // Captured before any layout, so the technique panel built below and the measure mode
        // cycle in actionPerformed(ToolAction) see the same value for this object's lifetime.
        this.mapGLVisible = UIFWorkspaceElement.isMapGLVisible();

        // hoverSettings is only another reference to this, so every hoverSettings.x below is the
        // same field as this.x.
        PreferencesOf3DHoverMeasure hoverSettings = this;

        // Registered with the desktop keyboard manager with this object as listener, so a
        // triggered shortcut arrives in actionPerformed(ToolAction) and is matched there by
        // identity.
        hoverSettings.measureModeAction = ToolActionFactory.create("", "torvibex.preferences.hover.action.switch.measure_mode",
                "Switch Measure Mode", null, hoverSettings);
        hoverSettings.desktop.getKeyboardManager().add(hoverSettings.measureModeAction);

        // The second shortcut is created and registered the same way; it only rotates within the
        // point cloud or the intersection subsets of techniques.
        hoverSettings.measureModeTypeAction = ToolActionFactory.create("", "torvibex.preferences.hover.action.switch.measure_mode_type",
                "Switch Measure Mode Type", null, hoverSettings);
        hoverSettings.desktop.getKeyboardManager().add(hoverSettings.measureModeTypeAction);

        // Each checkbox starts from its stored value and sends clicks to
        // actionPerformed(ActionEvent), which dispatches on the event source.
        hoverSettings.showHoverCheckBox = OrbitComponents.createCheckBox(
                Settings.getLanguage("torvibex.preferences.hover.show_hover","Show hover"), null,
                Hover3DPreferences.showHover(hoverSettings.preferenceManager));
        hoverSettings.showHoverCheckBox.addActionListener(hoverSettings);

        // Text fields start from the stored number turned into text; listenToTextField makes every
        // insert or removal save the field again, so typing "25" saves once after "2" and again
        // after "25".
        hoverSettings.minSizeField = OrbitComponents.createTextField(Hover3DPreferences.getMinSize(hoverSettings.preferenceManager) + "", 5);
        hoverSettings.listenToTextField(hoverSettings.minSizeField);

        hoverSettings.maxSizeField = OrbitComponents.createTextField(Hover3DPreferences.getMaxSize(hoverSettings.preferenceManager) + "", 5);
        hoverSettings.listenToTextField(hoverSettings.maxSizeField);

        hoverSettings.minPointCountSlider = OrbitComponents.createSlider(1, 100);
        // setValue runs before the listener is added, so loading the stored count does not save
        // it; the batch of save calls further down stores it.
        hoverSettings.minPointCountSlider.getModel().setValue(Hover3DPreferences.getMinPointCount(hoverSettings.preferenceManager));
        hoverSettings.minPointCountSlider.addChangeListener(hoverSettings);
        Components.setPreferredWidth(hoverSettings.minPointCountSlider, 100);

        // This text is replaced before the panel is shown: saveMinPointCount, called later in the
        // constructor, writes the slider value here, and saveMeasureTechnique may then blank it.
        hoverSettings.minPointCountLabel = OrbitComponents.createLabel("1000 ");

        hoverSettings.minCursorDistanceField = OrbitComponents.createTextField(Hover3DPreferences.getMinCursorDistance(hoverSettings.preferenceManager) + "", 5);
        hoverSettings.listenToTextField(hoverSettings.minCursorDistanceField);

        hoverSettings.clusterGapSizeField = OrbitComponents.createTextField(Hover3DPreferences.getClusterGapSize(hoverSettings.preferenceManager) + "", 5);
        hoverSettings.listenToTextField(hoverSettings.clusterGapSizeField);

        hoverSettings.transparencySlider = OrbitComponents.createSlider(0, 100);
        // The slider shows opacity, not transparency. A stored 0.25 gives 100 - 25 = 75. The value
        // is rounded, so a stored 0.333 gives 100 - 33 = 67, and the save in this constructor
        // writes back 0.33. A stored value outside 0..1 falls outside the slider range, is clamped
        // by the model and is saved back clamped. The listener is added only after setValue, so
        // this line alone stores nothing.
        hoverSettings.transparencySlider.getModel().setValue(100 - (int) Math.round(100.0 * Hover3DPreferences.getTransparency(hoverSettings.preferenceManager)));
        Components.setPreferredWidth(hoverSettings.transparencySlider, 100);
        hoverSettings.transparencySlider.addChangeListener(hoverSettings);

        // Like minPointCountLabel, this placeholder is overwritten by saveTransparency in the
        // constructor, for example with "75 %" for a stored transparency of 0.25.
        hoverSettings.transparencyLabel = OrbitComponents.createLabel("100 % ");

        hoverSettings.showUsedPointsCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("torvibex.preferences.hover.show_used_points",
                "Show used points"), null,
                Hover3DPreferences.showUsedPoints(hoverSettings.preferenceManager));
        hoverSettings.showUsedPointsCheckBox.addActionListener(hoverSettings);

        hoverSettings.showSearchRadiusCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("torvibex.preferences.hover.show_search_radius",
                "Show search radius"), null,
                Hover3DPreferences.showSearchRadius(hoverSettings.preferenceManager));
        hoverSettings.showSearchRadiusCheckBox.addActionListener(hoverSettings);

        hoverSettings.showPlaneInclinationCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("torvibex.preferences.hover.show_plane_inclination",
                "Show plane inclination"), null,
                Hover3DPreferences.showPlaneInclination(hoverSettings.preferenceManager));
        hoverSettings.showPlaneInclinationCheckBox.addActionListener(hoverSettings);

        hoverSettings.showPointDeviationCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("torvibex.preferences.hover.show_point_deviation",
                "Show point deviation"), null,
                Hover3DPreferences.showPointDeviation(hoverSettings.preferenceManager));
        hoverSettings.showPointDeviationCheckBox.addActionListener(hoverSettings);

        // Radio buttons start unselected; once all ten are in one group, the stored technique code
        // selects one of them below.
        hoverSettings.measure3DRadio = OrbitComponents.createRadioButton(Settings.getLanguage("torvibex.preferences.hover.3d_measurement",
                "3D Measurement"), null);
        hoverSettings.measure3DRadio.setBorder(new EmptyBorder(0, 5, 0, 0));
        hoverSettings.measure3DRadio.addActionListener(hoverSettings);

        hoverSettings.closestPointRadio = OrbitComponents.createRadioButton(Settings.getLanguage("torvibex.preferences.hover.closest_point",
                "Point Cloud Closest Point"), null);
        hoverSettings.closestPointRadio.setBorder(new EmptyBorder(0, 5, 0, 0));
        hoverSettings.closestPointRadio.addActionListener(hoverSettings);

        hoverSettings.flatSurfaceRadio = OrbitComponents.createRadioButton(Settings.getLanguage("torvibex.preferences.hover.flat_surface_intersection",
                "Point Cloud Flat Surface Intersection"), null);
        hoverSettings.flatSurfaceRadio.setBorder(new EmptyBorder(0, 5, 0, 0));
        hoverSettings.flatSurfaceRadio.addActionListener(hoverSettings);

        hoverSettings.ridgesCornersRadio = OrbitComponents.createRadioButton(Settings.getLanguage("torvibex.preferences.hover.ridges_corners",
                "Point Cloud Ridges and Corners"), null);
        hoverSettings.ridgesCornersRadio.setBorder(new EmptyBorder(0, 5, 0, 0));
        hoverSettings.ridgesCornersRadio.addActionListener(hoverSettings);

        hoverSettings.meshIntersectionRadio = OrbitComponents.createRadioButton(Settings.getLanguage("torvibex.preferences.hover.mesh_intersection",
                "Mesh Intersection"), null);
        hoverSettings.meshIntersectionRadio.setBorder(new EmptyBorder(0, 5, 0, 0));
        hoverSettings.meshIntersectionRadio.addActionListener(hoverSettings);

        hoverSettings.demIntersectionRadio = OrbitComponents.createRadioButton(Settings.getLanguage("torvibex.preferences.hover.dem_intersection",
                "DEM Intersection"), null);
        hoverSettings.demIntersectionRadio.setBorder(new EmptyBorder(0, 5, 0, 0));
        hoverSettings.demIntersectionRadio.addActionListener(hoverSettings);

        hoverSettings.forwardIntersectionRadio = OrbitComponents.createRadioButton(Settings.getLanguage("torvibex.preferences.hover.forward_intersection",
                "Forward Intersection"), null);
        hoverSettings.forwardIntersectionRadio.setBorder(new EmptyBorder(0, 5, 0, 0));
        hoverSettings.forwardIntersectionRadio.addActionListener(hoverSettings);

        hoverSettings.referencePlanesRadio = OrbitComponents.createRadioButton(Settings.getLanguage("torvibex.preferences.hover.reference_planes_intersection",
                "Reference Planes Intersection"), null);
        hoverSettings.referencePlanesRadio.setBorder(new EmptyBorder(0, 5, 0, 0));
        hoverSettings.referencePlanesRadio.addActionListener(hoverSettings);

        hoverSettings.groundSurfaceRadio = OrbitComponents.createRadioButton(Settings.getLanguage("torvibex.preferences.hover.ground_surface_intersection",
                "Ground Surface Intersection"), null);
        hoverSettings.groundSurfaceRadio.setBorder(new EmptyBorder(0, 5, 0, 0));
        hoverSettings.groundSurfaceRadio.addActionListener(hoverSettings);

        hoverSettings.floatingMarkRadio = OrbitComponents.createRadioButton(Settings.getLanguage("torvibex.preferences.hover.floating_mark",
                "Floating Mark"), null);
        hoverSettings.floatingMarkRadio.setBorder(new EmptyBorder(0, 5, 0, 0));
        hoverSettings.floatingMarkRadio.addActionListener(hoverSettings);

        // Gets a 20 pixel left inset against the radios' 5 and is laid out right after
        // ridgesCornersRadio; saveMeasureTechnique enables it only for that technique.
        hoverSettings.snapToRidgeCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("torvibex.preferences.hover.snap_to_ridge_or_corner",
                "Snap to ridge or corner"));
        hoverSettings.snapToRidgeCheckBox.setBorder(new EmptyBorder(0, 20, 0, 0));
        hoverSettings.snapToRidgeCheckBox.setSelected(Hover3DPreferences.useSnapToRidgeOrCorner(hoverSettings.preferenceManager));
        hoverSettings.snapToRidgeCheckBox.addActionListener(hoverSettings);

        // Group the radio buttons
        ButtonGroup group = new ButtonGroup();
        // A single group keeps at most one technique selected, which saveMeasureTechnique and both
        // shortcut branches rely on when they test the radios in order and act on the first
        // selected one.
        group.add(hoverSettings.measure3DRadio);
        group.add(hoverSettings.closestPointRadio);
        group.add(hoverSettings.flatSurfaceRadio);
        group.add(hoverSettings.ridgesCornersRadio);
        group.add(hoverSettings.meshIntersectionRadio);
        group.add(hoverSettings.demIntersectionRadio);
        group.add(hoverSettings.forwardIntersectionRadio);
        group.add(hoverSettings.referencePlanesRadio);
        group.add(hoverSettings.groundSurfaceRadio);
        group.add(hoverSettings.floatingMarkRadio);

        // Select the appropriate measure technique
        PreferencesOf3DHoverMeasure manager = hoverSettings;
        // Codes map to radios here and in saveMeasureTechnique, and the two tables must stay
        // identical or a saved choice reloads as a different radio; for example 9 selects
        // measure3DRadio in both. A code outside 0 to 9 selects nothing, and the later
        // saveMeasureTechnique call then stores no technique.
        int technique = Hover3DPreferences.getMeasureTechnique(hoverSettings.preferenceManager);
        if (technique == 9) { manager.measure3DRadio.setSelected(true); }
        else if (technique == 0) { manager.closestPointRadio.setSelected(true); }
        else if (technique == 1) { manager.flatSurfaceRadio.setSelected(true); }
        else if (technique == 2) { manager.ridgesCornersRadio.setSelected(true); }
        else if (technique == 7) { manager.meshIntersectionRadio.setSelected(true); }
        else if (technique == 3) { manager.demIntersectionRadio.setSelected(true); }
        else if (technique == 4) { manager.forwardIntersectionRadio.setSelected(true); }
        else if (technique == 5) { manager.referencePlanesRadio.setSelected(true); }
        else if (technique == 6) { manager.groundSurfaceRadio.setSelected(true); }
        else if (technique == 8) { manager.floatingMarkRadio.setSelected(true); }

        // linearReferencingCheckBox and centerZRangeCheckBox each gate the label, field and unit
        // row built just after them; saveMeasureLinearReferencing and saveMeasureCenterZRange
        // switch that enabled state.
        hoverSettings.linearReferencingCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("torvibex.preferences.hover.linear_referencing",
                "Enable linear referencing"));
        hoverSettings.linearReferencingCheckBox.setSelected(Hover3DPreferences.measureLinearReferencing(hoverSettings.preferenceManager));
        hoverSettings.linearReferencingCheckBox.addActionListener(hoverSettings);

        hoverSettings.centerZRangeCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("torvibex.preferences.hover.center_z_range",
                "Calculate center Z-range"));
        hoverSettings.centerZRangeCheckBox.setSelected(Hover3DPreferences.measureCenterZRange(hoverSettings.preferenceManager));
        hoverSettings.centerZRangeCheckBox.addActionListener(hoverSettings);

        hoverSettings.fixedDistanceLengthLabel = OrbitComponents.createLabel(Settings.getLanguage("torvibex.preferences.hover.fixed_distance_length",
                "Fixed distance length"));
        hoverSettings.fixedDistanceUnitLabel = OrbitComponents.createLabel("m");

        hoverSettings.fixedDistanceLengthField = OrbitComponents.createTextField(Hover3DPreferences.getFixedDistanceLength(hoverSettings.preferenceManager) + "", 3);
        hoverSettings.listenToTextField(hoverSettings.fixedDistanceLengthField);

        // The label, field and unit label share one row with a 10 pixel left inset;
        // saveMeasureLinearReferencing enables or disables these three components, not the row
        // panel itself.
        JPanel fixedDistancePanel = OrbitComponents.createPanel(new HorizontalLayout());
        fixedDistancePanel.setBorder(new EmptyBorder(0, 10, 0, 0));
        fixedDistancePanel.add(hoverSettings.fixedDistanceLengthLabel, HorizontalLayout.place(0, true));
        fixedDistancePanel.add(hoverSettings.fixedDistanceLengthField, HorizontalLayout.place(2, true));
        fixedDistancePanel.add(hoverSettings.fixedDistanceUnitLabel, HorizontalLayout.place(5, true));

        hoverSettings.boxSizeLabel = OrbitComponents.createLabel(Settings.getLanguage("torvibex.preferences.hover.box_size",
                "Search area"));
        hoverSettings.boxSizeUnitLabel = OrbitComponents.createLabel("m");

        // Loaded with the center Z-range box size and saved under "MeasureBoxSizeCenterZRange",
        // with 1.0 passed as the default together with the text.
        hoverSettings.boxSizeField = OrbitComponents.createTextField(Hover3DPreferences.getBoxSizeCenterZRange(hoverSettings.preferenceManager) + "", 3);
        hoverSettings.listenToTextField(hoverSettings.boxSizeField);

        JPanel boxSizeCenterZPanel = OrbitComponents.createPanel(new HorizontalLayout());
        boxSizeCenterZPanel.setBorder(new EmptyBorder(0, 10, 0, 0));
        boxSizeCenterZPanel.add(hoverSettings.boxSizeLabel, HorizontalLayout.place(0, true));
        boxSizeCenterZPanel.add(hoverSettings.boxSizeField, HorizontalLayout.place(2, true));
        boxSizeCenterZPanel.add(hoverSettings.boxSizeUnitLabel, HorizontalLayout.place(5, true));

        hoverSettings.catenaryStraightLineCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("torvibex.preferences.hover.catenary_straight_line",
                "Simplify catenary measurement to straight line"));
        hoverSettings.catenaryStraightLineCheckBox.setSelected(Hover3DPreferences.measureCatenaryStraightLine(hoverSettings.preferenceManager));
        hoverSettings.catenaryStraightLineCheckBox.addActionListener(hoverSettings);

        hoverSettings.autoCopyCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("torvibex.preferences.hover.automatically_copy",
                "Auto copy measurement to recorded dataset"));
        hoverSettings.autoCopyCheckBox.setSelected(Hover3DPreferences.automaticallyCopyToFeature(hoverSettings.preferenceManager));
        hoverSettings.autoCopyCheckBox.addActionListener(hoverSettings);

        hoverSettings.copyMultiplePartsCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("torvibex.preferences.hover.copy_multiple_parts",
                "Copy multiple parts meas. to individual features"));
        hoverSettings.copyMultiplePartsCheckBox.setSelected(Hover3DPreferences.copyMultipleParts(hoverSettings.preferenceManager));
        hoverSettings.copyMultiplePartsCheckBox.addActionListener(hoverSettings);

        hoverSettings.limitToPointCloudCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("torvibex.preferences.hover.limit_selection",
                "Limit to point cloud selection (if available)"));
        hoverSettings.limitToPointCloudCheckBox.setSelected(Hover3DPreferences.limitToPointCloudSelection(hoverSettings.preferenceManager));
        hoverSettings.limitToPointCloudCheckBox.addActionListener(hoverSettings);

        hoverSettings.focusToEndCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("torvibex.preferences.hover.focus_end",
                "Focus to end of semi-automated Line measurement"));
        hoverSettings.focusToEndCheckBox.setSelected(Hover3DPreferences.focusToFurthestEndOfMeasurement(hoverSettings.preferenceManager));
        hoverSettings.focusToEndCheckBox.addActionListener(hoverSettings);

        // setSelected does not fire an ActionEvent, and the listener is added afterwards, so
        // loading the "uif" value into the viewing manager's checkbox writes nothing back.
        hoverSettings.cursorPositionCheckBox = hoverSettings.desktop.getViewingManager().getCheckBoxCursorPosition();
        hoverSettings.cursorPositionCheckBox.setSelected(showCursorPosition(hoverSettings.preferenceManager));
        hoverSettings.cursorPositionCheckBox.addActionListener(hoverSettings);

        hoverSettings.synchronizePositionCheckBox = hoverSettings.desktop.getViewingManager().getCheckBoxSynchronizePosition();
        hoverSettings.synchronizePositionCheckBox.setSelected(showSynchronizePosition(hoverSettings.preferenceManager));
        hoverSettings.synchronizePositionCheckBox.addActionListener(hoverSettings);

        // This checkbox gets neither a stored value nor a listener here; it is only placed in the
        // appearance panel when the debug setting is on.
        hoverSettings.focusPositionCheckBox = hoverSettings.desktop.getViewingManager().getCheckBoxFocusPosition();

        // Store the current component values and update the dependent components
        hoverSettings.saveMeasureLinearReferencing();
        hoverSettings.saveMeasureCenterZRange();
        hoverSettings.saveCatenaryStraightLine();
        hoverSettings.saveAutoCopy();
        hoverSettings.saveCopyMultipleParts();
        hoverSettings.saveLimitToPointCloud();
        hoverSettings.saveFocusToFurthestEnd();

        hoverSettings.saveShowHover();
        hoverSettings.saveMinSize();
        hoverSettings.saveMaxSize();
        hoverSettings.saveClusterGapSize();
        hoverSettings.saveMinPointCount();
        hoverSettings.saveMinCursorDistance();
        hoverSettings.saveTransparency();
        hoverSettings.saveShowUsedPoints();
        hoverSettings.saveShowSearchRadius();
        // Runs after saveMinPointCount, so with closestPointRadio selected the label that
        // saveMinPointCount just filled is blanked again. ShowPlaneInclination and
        // ShowPointDeviation are absent from this batch; they are written only when their checkbox
        // is clicked.
        hoverSettings.saveMeasureTechnique();
        hoverSettings.saveSnapToRidgeOrCorner();

        hoverSettings.saveFixedDistanceLength();
        hoverSettings.saveBoxSizeCenterZRange();

        // Add the components to the panel
        JLabel searchLabel = OrbitComponents.createLabel(Settings.getLanguage("torvibex.preferences.hover.search_radius",
                "Search Radius"));
        // The search radius row reads, for example, "5 to 25 pixels", with minSizeField first and
        // maxSizeField after the "to" label.
        JPanel searchRadiusPanel = OrbitComponents.createPanel(new HorizontalLayout());
        searchRadiusPanel.add(hoverSettings.minSizeField, HorizontalLayout.place(0, true));
        searchRadiusPanel.add(OrbitComponents.createLabel(Settings.getLanguage("torvibex.preferences.hover.to",
                "to")), HorizontalLayout.place(5, true));
        searchRadiusPanel.add(hoverSettings.maxSizeField, HorizontalLayout.place(5, true));
        searchRadiusPanel.add(OrbitComponents.createLabel(Settings.getLanguage("torvibex.preferences.hover.pixels",
                "pixels")), HorizontalLayout.place(5, true));
        
        JLabel pointCountLabel = OrbitComponents.createLabel(Settings.getLanguage("torvibex.preferences.hover.min_points",
                "Min # points"));
        JPanel pointCountPanel = OrbitComponents.createPanel(new HorizontalLayout());
        pointCountPanel.add(hoverSettings.minPointCountSlider, HorizontalLayout.place(0, true));
        pointCountPanel.add(hoverSettings.minPointCountLabel, HorizontalLayout.place(5, true));

        JLabel minCursorLabel = OrbitComponents.createLabel(Settings.getLanguage("torvibex.preferences.hover.min_distance",
                "Min distance"));
        JPanel minCursorPanel = OrbitComponents.createPanel(new HorizontalLayout());
        minCursorPanel.add(hoverSettings.minCursorDistanceField, HorizontalLayout.place(0, true));
        minCursorPanel.add(OrbitComponents.createLabel("m"), HorizontalLayout.place(5, true));

        JLabel clusterGapSizeLabel = OrbitComponents.createLabel(Settings.getLanguage("torvibex.preferences.hover.cluster_gap_size",
                "Cluster gap size"));
        JPanel clusterGapSizePanel = OrbitComponents.createPanel(new HorizontalLayout());
        clusterGapSizePanel.add(hoverSettings.clusterGapSizeField, HorizontalLayout.place(0, true));
        clusterGapSizePanel.add(OrbitComponents.createLabel("m"), HorizontalLayout.place(5, true));
        
        // This local label shadows the field of the same name, so inside the constructor the plain
        // name transparencyLabel is this caption, while hoverSettings.transparencyLabel is the
        // percent label filled by saveTransparency.
        JLabel transparencyLabel = OrbitComponents.createLabel(Settings.getLanguage("torvibex.preferences.hover.transparency",
                "Transparency"));
        JPanel transparencyPanel = OrbitComponents.createPanel(new HorizontalLayout());
        transparencyPanel.add(transparencyLabel, HorizontalLayout.place(0, true));
        transparencyPanel.add(hoverSettings.transparencySlider, HorizontalLayout.place(5, true));
        transparencyPanel.add(hoverSettings.transparencyLabel, HorizontalLayout.place(5, true));

        // Panel for the query parameters
        JPanel param = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("torvibex.preferences.hover.query.title",
                "Query Parameters"), true);
        // Controls are added as label and panel pairs in a fixed order into a two-column
        // TableLayout: search radius, minimum point count, minimum cursor distance and cluster gap
        // size.
        param.setLayout(new TableLayout(2));
        param.add(searchLabel);
        param.add(searchRadiusPanel);
        param.add(pointCountLabel);
        param.add(pointCountPanel);
        param.add(minCursorLabel);
        param.add(minCursorPanel);
        param.add(clusterGapSizeLabel);
        param.add(clusterGapSizePanel);
        
        // Add a panel for selecting the measure technique
        JPanel measureTechnique;
        // The debug setting is read here once for the layout and read again on each measure mode
        // shortcut; "false" is passed as the setting default and false as the parsing fallback.
        boolean debugEnabled = Numbers.getBoolean(
                Settings.get(Settings.DEBUG_MAARTEN, "false"), false);
        String mtTitle = Settings.getLanguage("torvibex.preferences.hover.measure_technique.title",
                "Measure Techniques");
        // There are three layouts. Without debug, meshIntersectionRadio appears only when
        // mapGLVisible is true. With debug, both meshIntersectionRadio and floatingMarkRadio
        // appear. A radio left out of the panel stays in the button group, so a stored code such
        // as 8 still selects floatingMarkRadio while it is hidden.
        if (!debugEnabled) {
            if (hoverSettings.mapGLVisible) {
                measureTechnique = OrbitLookAndFeel.createSideBarTitledPanel(mtTitle, true, 3,
                    new JComponent[] {
                        hoverSettings.measure3DRadio,
                        hoverSettings.closestPointRadio,
                        hoverSettings.flatSurfaceRadio,
                        hoverSettings.ridgesCornersRadio,
                        hoverSettings.snapToRidgeCheckBox,
                        hoverSettings.meshIntersectionRadio,
                        hoverSettings.demIntersectionRadio,
                        hoverSettings.forwardIntersectionRadio,
                        hoverSettings.referencePlanesRadio,
                        hoverSettings.groundSurfaceRadio
                    });
            } else {
                measureTechnique = OrbitLookAndFeel.createSideBarTitledPanel(mtTitle, true, 3,
                    new JComponent[] {
                        hoverSettings.measure3DRadio,
                        hoverSettings.closestPointRadio,
                        hoverSettings.flatSurfaceRadio,
                        hoverSettings.ridgesCornersRadio,
                        hoverSettings.snapToRidgeCheckBox,
                        hoverSettings.demIntersectionRadio,
                        hoverSettings.forwardIntersectionRadio,
                        hoverSettings.referencePlanesRadio,
                        hoverSettings.groundSurfaceRadio
                    });
            }
        } else {
            measureTechnique = OrbitLookAndFeel.createSideBarTitledPanel(mtTitle, true, 3,
                new JComponent[] {
                    hoverSettings.measure3DRadio,
                    hoverSettings.closestPointRadio,
                    hoverSettings.flatSurfaceRadio,
                    hoverSettings.ridgesCornersRadio,
                    hoverSettings.snapToRidgeCheckBox,
                    hoverSettings.meshIntersectionRadio,
                    hoverSettings.demIntersectionRadio,
                    hoverSettings.forwardIntersectionRadio,
                    hoverSettings.referencePlanesRadio,
                    hoverSettings.groundSurfaceRadio,
                    hoverSettings.floatingMarkRadio
                });
        }

        // Panel for measurement options
        JPanel moPanel = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("torvibex.preferences.hover.measure_options.title",
                "Measure Options"), true, 4,
                new JComponent[] {
                    hoverSettings.linearReferencingCheckBox,
                    fixedDistancePanel,
                    hoverSettings.centerZRangeCheckBox,
                    boxSizeCenterZPanel,
                    hoverSettings.catenaryStraightLineCheckBox,
                    hoverSettings.autoCopyCheckBox,
                    hoverSettings.copyMultiplePartsCheckBox,
                    hoverSettings.limitToPointCloudCheckBox,
                    hoverSettings.focusToEndCheckBox
                });

        // Panel for the appearance options
        JPanel options;
        // With debug on, the appearance panel also lists focusPositionCheckBox after the two
        // viewer position checkboxes; otherwise the two lists match.
        if (debugEnabled) {
            options = OrbitLookAndFeel.createSideBarTitledPanel(OrbitNaming.getTextAppearance(),
                true, 4,
                new JComponent[] {
                    hoverSettings.cursorPositionCheckBox,
                    hoverSettings.synchronizePositionCheckBox,
                    hoverSettings.focusPositionCheckBox,
                    hoverSettings.showHoverCheckBox,
                    hoverSettings.showUsedPointsCheckBox,
                    hoverSettings.showSearchRadiusCheckBox,
                    hoverSettings.showPlaneInclinationCheckBox,
                    hoverSettings.showPointDeviationCheckBox,
                    transparencyPanel
                });
        } else {
            options = OrbitLookAndFeel.createSideBarTitledPanel(OrbitNaming.getTextAppearance(),
                true, 4,
                new JComponent[] {
                    hoverSettings.cursorPositionCheckBox,
                    hoverSettings.synchronizePositionCheckBox,
                    hoverSettings.showHoverCheckBox,
                    hoverSettings.showUsedPointsCheckBox,
                    hoverSettings.showSearchRadiusCheckBox,
                    hoverSettings.showPlaneInclinationCheckBox,
                    hoverSettings.showPointDeviationCheckBox,
                    transparencyPanel
                });
        }

        // Arrange the previous panels in two columns
        JPanel left = OrbitComponents.createPanel(new VerticalLayout(0, 0.0F));
        // The left column stacks the technique and measure options panels, and the right column
        // stacks the query parameters and appearance panels; GridLayout(1,2) gives both columns
        // equal width.
        left.add(measureTechnique, VerticalLayout.place(0, true, false));
        left.add(moPanel, VerticalLayout.place(0, true, true));
        left.setBorder(new EmptyBorder(0, 0, 0, 5));

        JPanel right = OrbitComponents.createPanel(new VerticalLayout(0, 0.0F));
        right.add(param, VerticalLayout.place(0, true, false));
        right.add(options, VerticalLayout.place(0, true, true));

        JPanel mainPanel = OrbitComponents.createPanel(new GridLayout(1,2));
        mainPanel.add(left);
        mainPanel.add(right);

        // Assigned only after the whole layout exists, so getComponent has something to return
        // once construction finishes.
        hoverSettings.preferencesPanel = new PreferencesPanel();
        hoverSettings.preferencesPanel.add(mainPanel);
    }

    /**
     * All three DocumentListener callbacks route to actionPerformed(JTextField), so each inserted
     * or removed character saves the field's full current text, including the empty text seen
     * while a value is being retyped.
     */
    private void listenToTextField (final JTextField field) {
        field.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void changedUpdate(DocumentEvent ev) {
                actionPerformed(field);
            }

            @Override
            public void insertUpdate(DocumentEvent ev) {
                actionPerformed(field);
            }

            @Override
            public void removeUpdate(DocumentEvent ev) {
                actionPerformed(field);
            }

        });
    }

    /**
     * Get the JComponent of the PreferencesPanel
     * @return the component of the preferences panel
     */
    public final JComponent getComponent() {
        // Delegates to the PreferencesPanel that the constructor creates as its last step.
        return preferencesPanel.getComponent();
    }
    
    /**
     * Save one preference of the hover module
     * @param property Name of the property
     * @param value Value of the property
     */
    private void savePreference(String property, boolean value) {
        // Reads the "hover" package, puts one value, signals the change and flushes, so each click
        // or keystroke reaches storage at once. A null package makes put throw a
        // NullPointerException, which the catch logs through Message.printError like any other
        // exception. The control keeps its new state even though nothing was stored.
        try {
            PreferencePackage preferenceHover = preferenceManager.getPackage("hover");
            preferenceHover.put(property, value);
            preferenceManager.signalPackageChanged("hover");
            preferenceManager.flush();
        } catch (Exception ex) {
            Message.printError("PreferencesOf3DHoverMeasure", ex, "Error while saving preferences");
        }
    }

    /**
     * Save one preference of the hover module
     * @param property Name of the property
     * @param value Value of the property
     */
    private void savePreference(String property, double value) {
        // Java picks among the three overloads by the argument's static type; for example
        // saveTransparency passes 1.0 minus the slider fraction, a double, and lands here.
        try {
            PreferencePackage preferenceHover = preferenceManager.getPackage("hover");
            preferenceHover.put(property, value);
            preferenceManager.signalPackageChanged("hover");
            preferenceManager.flush();
        } catch (Exception ex) {
            Message.printError("PreferencesOf3DHoverMeasure", ex, "Error while saving preferences");
        }
    }

    /**
     * Save one preference of the hover module
     * @param property Name of the property
     * @param value Value of the property
     */
    private void savePreference(String property, int value) {
        // Receives the slider count from saveMinPointCount and the integer literal codes from
        // saveMeasureTechnique.
        try {
            PreferencePackage preferenceHover = preferenceManager.getPackage("hover");
            preferenceHover.put(property, value);
            preferenceManager.signalPackageChanged("hover");
            preferenceManager.flush();
        } catch (Exception ex) {
            Message.printError("PreferencesOf3DHoverMeasure", ex, "Error while saving preferences");
        }
    }

    /**
     * Save the preference of showHover
     */
    private void saveShowHover() {
        savePreference("ShowHover", showHoverCheckBox.isSelected());
    }
    
    /**
     * Save the preference of minSize
     */
    private void saveMinSize() {
        // 5 is the default handed to Numbers.getInteger along with the field text; saveMaxSize
        // passes 25 the same way.
        savePreference("MinSize", Numbers.getInteger(minSizeField.getText(), 5));
    }

    /**
     * Save preference of maxSize
     */
    private void saveMaxSize() {
        savePreference("MaxSize", Numbers.getInteger(maxSizeField.getText(), 25));
    }
    
    /**
     * Save preference of clusterGapSize
     */
    private void saveClusterGapSize() {
        // 0.1 is the default passed with the text; the other text fields pass 0.01 for minimum
        // cursor distance, 2.0 for fixed distance length and 1.0 for box size.
        savePreference("ClusterGapSize", Numbers.getDouble(clusterGapSizeField.getText(), 0.1));
    }
    
    /**
     * Save preference of minPointCount
     */
    private void saveMinPointCount() {
        // Also restores the label text that saveMeasureTechnique blanks; a slider at 12 shows "12"
        // and saves 12.
        int minPointCount = minPointCountSlider.getModel().getValue();
        minPointCountLabel.setText(minPointCount + "");
        savePreference("MinPointCount", minPointCount);
    }
    
    /**
     * Save preference of minCursorDistance
     */
    private void saveMinCursorDistance() {
        savePreference("MinCursorDistance", Numbers.getDouble(minCursorDistanceField.getText(), 0.01));
    }
    
    /**
     * Save preference of transparency
     */
    private void saveTransparency() {
        // A slider at 75 gives 0.75, the label "75 %" and a saved Transparency of 0.25, which is
        // the reverse of the constructor's load of 100 minus the rounded stored value times 100.
        int value = transparencySlider.getModel().getValue();
        double transparency = value / 100.0;
        transparencyLabel.setText(value + " %");
        savePreference("Transparency", 1.0 - transparency);
    }
    
    /**
     * Save preference of showUsedPoints
     */
    private void saveShowUsedPoints() {
        savePreference("ShowUsedPoints", showUsedPointsCheckBox.isSelected());
    }
    
    /**
     * Save preference of showSearchRadius
     */
    private void saveShowSearchRadius() {
        savePreference("ShowSearchRadius", showSearchRadiusCheckBox.isSelected());
    }

    /**
     * Save preference of the measureTechnique
     */
    private void saveMeasureTechnique() {
        // Tests the radios in a fixed order and saves the code of the first selected one, so the
        // mapping here must mirror the constructor's table. With no radio selected nothing is
        // saved, but the display updates below still run.
        if (measure3DRadio.isSelected()) {
            savePreference("MeasureTechnique", 9);
        } else if (closestPointRadio.isSelected()) {
            savePreference("MeasureTechnique", 0);
        } else if (flatSurfaceRadio.isSelected()) {
            savePreference("MeasureTechnique", 1);
        } else if (ridgesCornersRadio.isSelected()) {
            savePreference("MeasureTechnique", 2);
        } else if (meshIntersectionRadio.isSelected()) {
            savePreference("MeasureTechnique", 7);
        } else if (demIntersectionRadio.isSelected()) {
            savePreference("MeasureTechnique", 3);
        } else if (forwardIntersectionRadio.isSelected()) {
            savePreference("MeasureTechnique", 4);
        } else if (referencePlanesRadio.isSelected()) {
            savePreference("MeasureTechnique", 5);
        } else if (groundSurfaceRadio.isSelected()) {
            savePreference("MeasureTechnique", 6);
        } else if (floatingMarkRadio.isSelected()) {
            savePreference("MeasureTechnique", 8);
        }
        
        // Grey out some options while 3D measurement is selected
        if (measure3DRadio.isSelected()) {
            // Only the text colour changes; the greyed radios stay enabled and selectable.
            // measure3DRadio itself is never greyed, so its foreground serves as the normal colour
            // that the else branch copies back.
            flatSurfaceRadio.setForeground(Color.GRAY);
            ridgesCornersRadio.setForeground(Color.GRAY);
            forwardIntersectionRadio.setForeground(Color.GRAY);
            floatingMarkRadio.setForeground(Color.GRAY);
        } else {
            flatSurfaceRadio.setForeground(measure3DRadio.getForeground());
            ridgesCornersRadio.setForeground(measure3DRadio.getForeground());
            forwardIntersectionRadio.setForeground(measure3DRadio.getForeground());
            floatingMarkRadio.setForeground(measure3DRadio.getForeground());
        }
        // Disabling the snap checkbox neither clears nor re-saves its MeasureSnapToRidgeOrCorner
        // value.
        snapToRidgeCheckBox.setEnabled(ridgesCornersRadio.isSelected());

        // Update the minPointCountSlider and minPointCountLabel
        if (closestPointRadio.isSelected()) {
            // With closestPointRadio selected, the slider is disabled and the label emptied, but
            // MinPointCount keeps its last saved value. Any other technique re-enables both, and
            // saveMinPointCount saves the slider value again and refills the label.
            minPointCountSlider.setEnabled(false);
            minPointCountLabel.setEnabled(false);
            minPointCountLabel.setText("");
        } else {
            minPointCountSlider.setEnabled(true);
            minPointCountLabel.setEnabled(true);
            saveMinPointCount();
        }
    }

    /**
     * Save the preference of MeasureLinearReferencing
     */
    private void saveMeasureLinearReferencing() {
        // Saves the flag and enables the fixed distance field, label and unit together; the field
        // text is left as it is and stays saved while the field is disabled.
        boolean selected = linearReferencingCheckBox.isSelected();
        savePreference("MeasureLinearReferencing", selected);
        fixedDistanceLengthField.setEnabled(selected);
        fixedDistanceLengthLabel.setEnabled(selected);
        fixedDistanceUnitLabel.setEnabled(selected);
    }

    /**
     * Save the preference of center Z Range calculation
     */
    private void saveMeasureCenterZRange() {
        // Same pattern as saveMeasureLinearReferencing, applied to the box size field, label and
        // unit.
        boolean selected = centerZRangeCheckBox.isSelected();
        savePreference("MeasureCenterZRange", selected);
        boxSizeField.setEnabled(selected);
        boxSizeLabel.setEnabled(selected);
        boxSizeUnitLabel.setEnabled(selected);
    }

    /**
     * Save the preference of CatenaryStraightLine
     */
    private void saveCatenaryStraightLine() {
        savePreference("MeasureCatenaryStraightLine", catenaryStraightLineCheckBox.isSelected());
    }
    
    /**
     * Save the preference of the automatic copy option
     */
    private void saveAutoCopy() {
        // Like the other checkbox saves, this stores isSelected under its own key and touches no
        // other control.
        savePreference("MeasureAutomaticallyCopyToFeature", autoCopyCheckBox.isSelected());
    }

    /**
     * Save the preference of the copy multiple parts check box
     */
    private void saveCopyMultipleParts() {
        savePreference("MeasureCopyMultipleParts", copyMultiplePartsCheckBox.isSelected());
    }

    /**
     * Save the preference of the "limit to point cloud selection" option
     */
    private void saveLimitToPointCloud() {
        savePreference("MeasureLimitToPointCloudSelection", limitToPointCloudCheckBox.isSelected());
    }

    /**
     * Save the preference of the "focus to end" option
     */
    private void saveFocusToFurthestEnd() {
        savePreference("MeasureFocusToFurthestEndOfMeasurement", focusToEndCheckBox.isSelected());
    }

    /**
     * Save the preference of the fixed distance length
     */
    private void saveFixedDistanceLength() {
        // Runs on each edit of fixedDistanceLengthField, whatever the linear referencing state;
        // 2.0 is the default passed with the text.
        savePreference("MeasureFixedDistanceLength", Numbers.getDouble(fixedDistanceLengthField.getText(), 2.0));
    }

    /**
     * Save the preference of the center Z-range box size
     */
    private void saveBoxSizeCenterZRange() {
        savePreference("MeasureBoxSizeCenterZRange", Numbers.getDouble(boxSizeField.getText(), 1.0));
    }

    /**
     * Save the preference of snapping to ridges or corners
     */
    private void saveSnapToRidgeOrCorner() {
        savePreference("MeasureSnapToRidgeOrCorner", snapToRidgeCheckBox.isSelected());
    }

    /**
     * Get "ViewingShowCursorPosition" from the preferences of the uif package
     * @param preferenceManager PreferenceManager
     * @return True if the cursor position of the viewer should be shown
     */
    public static boolean showCursorPosition(PreferenceManager preferenceManager) {
        // Reads from the "uif" package, not "hover". A missing package gives false, and any
        // exception also gives false after being logged. Being static, it needs no instance, and
        // the constructor uses it to initialise the viewing manager's cursor checkbox.
        try {
            PreferencePackage pp = preferenceManager.getPackage("uif");
            if (null == pp) {
                return false;
            } else {
                return pp.getBoolean("ViewingShowCursorPosition", false);
            }
        } catch (Exception ex) {
            Message.printError("PreferencesOf3DHoverMeasure", ex,
                    "Error while get 'show cursor position'");
            return false;
        }
    }

    /**
     * Get "ViewingShowSynchronizePosition" from the preferences of the uif package
     * @param preferenceManager PreferenceManager
     * @return True if the synchronised position of the viewer should be shown
     */
    public static boolean showSynchronizePosition(PreferenceManager preferenceManager) {
        // Same pattern as showCursorPosition, for the "ViewingShowSynchronizePosition" flag.
        try {
            PreferencePackage pp = preferenceManager.getPackage("uif");
            if (null == pp) {
                return false;
            } else {
                return pp.getBoolean("ViewingShowSynchronizePosition", false);
            }
        } catch (Exception ex) {
            Message.printError("PreferencesOf3DHoverMeasure", ex,
                    "Error while get 'show synchronize position'");            
            return false;
        }
    }

//---------------------------------------- Listener
    
    /**
     * Perform action on a JTextfield
     * @param textfield the edited text field
     */
    protected final void actionPerformed(JTextField textfield) {
        // Dispatches on object identity; each of the six fields passed to listenToTextField has
        // its own branch here, and any other field is ignored.
        if (textfield == minSizeField) {
            saveMinSize();
        } else if (textfield == maxSizeField) {
            saveMaxSize();
        } else if (textfield == minCursorDistanceField) {
            saveMinCursorDistance();
        } else if (textfield == clusterGapSizeField) {
            saveClusterGapSize();
        } else if (textfield == fixedDistanceLengthField) {
            saveFixedDistanceLength();
        } else if (textfield == boxSizeField) {
            saveBoxSizeCenterZRange();
        }
    }
    
    /**
     * This method is called when the value of a slider is changed
     * @param ev ChangeEvent
     */
    @Override
    public final void stateChanged(ChangeEvent ev) {
        // A slider fires change events as its model value changes, including while it is dragged,
        // so each intermediate value is saved and flushed in turn.
        if (ev.getSource() == minPointCountSlider) {
            saveMinPointCount();
        } else if (ev.getSource() == transparencySlider) {
            saveTransparency();
        }
    }

    /**
     * This method is called when a button is pressed
     * @param ae ActionEvent
     */
    @Override
    public final void actionPerformed(ActionEvent ae) {
        // Routes a click by comparing the event source against each field. Every radio branch
        // calls the same saveMeasureTechnique, which reads the whole group rather than the source.
        // ShowPlaneInclination and ShowPointDeviation are written inline, since they have no
        // separate save method.
        if (ae.getSource() == showHoverCheckBox) {
            saveShowHover();
        } else if (ae.getSource() == minSizeField) {
            saveMinSize();
        } else if (ae.getSource() == maxSizeField) {
            saveMaxSize();
        } else if (ae.getSource() == minCursorDistanceField) {
            saveMinCursorDistance();
        } else if (ae.getSource() ==  clusterGapSizeField) {
            saveClusterGapSize();
        } else if (ae.getSource() == showUsedPointsCheckBox) {
            saveShowUsedPoints();
        } else if (ae.getSource() == showSearchRadiusCheckBox) {
            saveShowSearchRadius();
        } else if (ae.getSource() == showPlaneInclinationCheckBox) {
            savePreference("ShowPlaneInclination", showPlaneInclinationCheckBox.isSelected());
        } else if (ae.getSource() == showPointDeviationCheckBox) {
            savePreference("ShowPointDeviation", showPointDeviationCheckBox.isSelected());
        } else if (ae.getSource() == measure3DRadio) {
            saveMeasureTechnique();
        } else if (ae.getSource() == meshIntersectionRadio) {
            saveMeasureTechnique();
        } else if (ae.getSource() == closestPointRadio) {
            saveMeasureTechnique();
        } else if (ae.getSource() == flatSurfaceRadio) {
            saveMeasureTechnique();
        } else if (ae.getSource() == ridgesCornersRadio) {
            saveMeasureTechnique();
        } else if (ae.getSource() == snapToRidgeCheckBox) {
            saveSnapToRidgeOrCorner();
        } else if (ae.getSource() == demIntersectionRadio) {
            saveMeasureTechnique();
        } else if (ae.getSource() == forwardIntersectionRadio) {
            saveMeasureTechnique();
        } else if (ae.getSource() == referencePlanesRadio) {
            saveMeasureTechnique();
        } else if (ae.getSource() == groundSurfaceRadio) {
            saveMeasureTechnique();
        } else if (ae.getSource() == floatingMarkRadio) {
            saveMeasureTechnique();
        } else if (ae.getSource() == linearReferencingCheckBox) {
            saveMeasureLinearReferencing();
        } else if (ae.getSource() == fixedDistanceLengthField) {
            saveFixedDistanceLength();
        } else if (ae.getSource() == centerZRangeCheckBox) {
            saveMeasureCenterZRange();
        } else if (ae.getSource() == boxSizeField) {
            saveBoxSizeCenterZRange();
        } else if (ae.getSource() == catenaryStraightLineCheckBox) {
            saveCatenaryStraightLine();
        } else if (ae.getSource() == autoCopyCheckBox) {
            saveAutoCopy();
        } else if (ae.getSource() == copyMultiplePartsCheckBox) {
            saveCopyMultipleParts();
        } else if (ae.getSource() == limitToPointCloudCheckBox) {
            saveLimitToPointCloud();
        } else if (ae.getSource() == focusToEndCheckBox) {
            saveFocusToFurthestEnd();
        } else if (ae.getSource() == this.cursorPositionCheckBox) {
            // Both viewer checkboxes write to "uif" with the same put, signal and flush sequence
            // as savePreference. If the package is missing the method returns without saving, and
            // the checkbox keeps its toggled state while the stored value stays unchanged.
            try {
                PreferencePackage pp = this.preferenceManager.getPackage("uif");
                if (null == pp) {
                    return;
                }
                
                pp.put("ViewingShowCursorPosition", this.cursorPositionCheckBox.isSelected());
                this.preferenceManager.signalPackageChanged("uif");
                this.preferenceManager.flush();
            } catch (Exception ex) {
                Message.printError("PreferencesOf3DHoverMeasure", ex, "Error while saving 'show cursor position' in uif preferences");
            }
        } else if (ae.getSource() == this.synchronizePositionCheckBox) {
            try {
                PreferencePackage pp = this.preferenceManager.getPackage("uif");
                if (null == pp) {
                    return;
                }
                
                pp.put("ViewingShowSynchronizePosition", this.synchronizePositionCheckBox.isSelected());
                this.preferenceManager.signalPackageChanged("uif");
                this.preferenceManager.flush();
            } catch (Exception ex) {
                Message.printError("PreferencesOf3DHoverMeasure", ex, "Error while saving 'show synchronize position' in uif preferences");
            }            
        }
    }

    /**
     * This method is executed when the keyboard shortcut is used
     * @param action ToolAction
     */
    @Override
    public final void actionPerformed(ToolAction action) {
        // Matches the two registered actions by identity; any other action changes nothing.
        if (this.measureModeAction == action) {
            // Switch the measure mode
            Message.print("PreferencesOf3DHoverMeasure", "SWITCH MEASURE MODE");
            // Read again on every press, whereas the panel layout used the value read in the
            // constructor.
            boolean debugEnabled = Numbers.getBoolean(
                    Settings.get(Settings.DEBUG_MAARTEN, "false"), false);
            if (!debugEnabled) {
                // Each cycle follows the layout order and wraps back to measure3DRadio; for
                // example groundSurfaceRadio moves to measure3DRadio. A selected radio missing
                // from the active cycle, such as floatingMarkRadio while debug is off, matches no
                // branch and stays selected.
                if (this.mapGLVisible) {
                    if (measure3DRadio.isSelected()) {
                        closestPointRadio.setSelected(true);
                    } else if (closestPointRadio.isSelected()) {
                        flatSurfaceRadio.setSelected(true);
                    } else if (flatSurfaceRadio.isSelected()) {
                        ridgesCornersRadio.setSelected(true);
                    } else if (ridgesCornersRadio.isSelected()) {
                        meshIntersectionRadio.setSelected(true);
                    } else if (meshIntersectionRadio.isSelected()) {
                        demIntersectionRadio.setSelected(true);
                    } else if (demIntersectionRadio.isSelected()) {
                        forwardIntersectionRadio.setSelected(true);
                    } else if (forwardIntersectionRadio.isSelected()) {
                        referencePlanesRadio.setSelected(true);
                    } else if (referencePlanesRadio.isSelected()) {
                        groundSurfaceRadio.setSelected(true);
                    } else if (groundSurfaceRadio.isSelected()) {
                        measure3DRadio.setSelected(true);
                    }
                } else {
                    // Without mapGL, the cycle skips meshIntersectionRadio and goes from
                    // ridgesCornersRadio straight to demIntersectionRadio; if
                    // meshIntersectionRadio is selected anyway, the press changes nothing.
                    if (measure3DRadio.isSelected()) {
                        closestPointRadio.setSelected(true);
                    } else if (closestPointRadio.isSelected()) {
                        flatSurfaceRadio.setSelected(true);
                    } else if (flatSurfaceRadio.isSelected()) {
                        ridgesCornersRadio.setSelected(true);
                    } else if (ridgesCornersRadio.isSelected()) {
                        demIntersectionRadio.setSelected(true);
                    } else if (demIntersectionRadio.isSelected()) {
                        forwardIntersectionRadio.setSelected(true);
                    } else if (forwardIntersectionRadio.isSelected()) {
                        referencePlanesRadio.setSelected(true);
                    } else if (referencePlanesRadio.isSelected()) {
                        groundSurfaceRadio.setSelected(true);
                    } else if (groundSurfaceRadio.isSelected()) {
                        measure3DRadio.setSelected(true);
                    }
                }
            } else {
                // The debug cycle places floatingMarkRadio between groundSurfaceRadio and
                // measure3DRadio, so it runs through all ten radios.
                if (measure3DRadio.isSelected()) {
                    closestPointRadio.setSelected(true);
                } else if (closestPointRadio.isSelected()) {
                    flatSurfaceRadio.setSelected(true);
                } else if (flatSurfaceRadio.isSelected()) {
                    ridgesCornersRadio.setSelected(true);
                } else if (ridgesCornersRadio.isSelected()) {
                    meshIntersectionRadio.setSelected(true);
                } else if (meshIntersectionRadio.isSelected()) {
                    demIntersectionRadio.setSelected(true);
                } else if (demIntersectionRadio.isSelected()) {
                    forwardIntersectionRadio.setSelected(true);
                } else if (forwardIntersectionRadio.isSelected()) {
                    referencePlanesRadio.setSelected(true);
                } else if (referencePlanesRadio.isSelected()) {
                    groundSurfaceRadio.setSelected(true);
                } else if (groundSurfaceRadio.isSelected()) {
                    floatingMarkRadio.setSelected(true);
                } else if (floatingMarkRadio.isSelected()) {
                    measure3DRadio.setSelected(true);
                }
            }
            // setSelected on a radio fires no ActionEvent, so actionPerformed(ActionEvent) is not
            // reached. This explicit call stores the new code and refreshes greying, snap enabling
            // and the point count controls.
            saveMeasureTechnique(); 
        } else if (this.measureModeTypeAction == action) {
            // Switch the measure mode type
            Message.print("PreferencesOf3DHoverMeasure", "SWITCH MEASURE MODE TYPE");
            // There are two separate three-step rings: closest point, flat surface, ridges and
            // corners; and forward intersection, reference planes, ground surface. Only one radio
            // is selected, so at most one chain acts; flatSurfaceRadio becomes ridgesCornersRadio,
            // and the second chain finds none of its radios selected.
            if (closestPointRadio.isSelected()) {
                flatSurfaceRadio.setSelected(true);
            } else if (flatSurfaceRadio.isSelected()) {
                ridgesCornersRadio.setSelected(true);
            } else if (ridgesCornersRadio.isSelected()) {
                this.closestPointRadio.setSelected(true);
            }
            if (forwardIntersectionRadio.isSelected()) {
                referencePlanesRadio.setSelected(true);
            } else if (referencePlanesRadio.isSelected()) {
                groundSurfaceRadio.setSelected(true);
            } else if (groundSurfaceRadio.isSelected()) {
                forwardIntersectionRadio.setSelected(true);
            }
            // Any technique outside both rings, such as measure3DRadio, is left unchanged, and
            // this call only saves its current code again.
            saveMeasureTechnique();
        }
    }
}
