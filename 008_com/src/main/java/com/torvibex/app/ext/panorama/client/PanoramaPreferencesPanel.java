/*
 * Builds the Swing preferences panel for the panorama viewer and keeps it in step with one shared
 * Properties object, which is saved through the PreferencePackage named by the viewer. The
 * constructor builds every control and shows some of them only for the viewer's mobile, UAS or
 * oblique mapping mode. It then loads the saved properties, seeds missing view-depth values and
 * sets each control from its property, using mode-dependent defaults and range checks. After that,
 * each edit arrives through actionPerformed, focusLost, the ToolAction callback or
 * changedPropertyEditor, which writes the property, sets the package, flushes, and asks the viewer
 * to repaint, reload or reapply. The viewer reads current values back through the public getters,
 * and init pushes the overlay settings into the viewer.
 */
package com.torvibex.app.ext.panorama.client;

import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.dialog.PropertyDefinition;
import com.torvibex.tool.dialog.PropertyPanel;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.preference.PreferencePackage;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OPopupWrapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/**
 * One instance is the listener for every control it creates: check boxes, text fields, toggles,
 * radio buttons, popup menu actions and the property panel. Each handler picks its branch by
 * comparing the event source or action by identity with the stored fields.
 */
public class PanoramaPreferencesPanel implements ToolAction.Listener, PropertyPanel.ChangeListener, ActionListener, FocusListener {
    /**
     * Boolean overlay setting with the string default "true". applyDisplayViewInformation reads it
     * from the properties and passes it to the viewer's settings control panel.
     */
    public static final PropertyDefinition DISPLAY_VIEW_INFORMATION = new PropertyDefinition("DisplayViewInformation",
            Settings.getLanguage("ext_panorama.settings.display_view_information.name", "Display View Metadata"), Settings.getLanguage("ext_panorama.settings.display_view_information.tooltip"),
            4, 0, "true", null);

    /**
     * Boolean overlay setting with the string default "true". It is read from the properties by
     * includeOverlaysOnSnapshots and applyIncludeOverlaysOnSnapshots, and the second passes it to
     * the viewer as its show-on-print flag.
     */
    public static final PropertyDefinition INCLUDE_OVERLAYS_SNAPHOTS = new PropertyDefinition("IncludeOverlaysSnapshots",
            Settings.getLanguage("ext_panorama.settings.include_overlays_snapshots.name", "Include Overlays on Snapshots"), Settings.getLanguage("ext_panorama.settings.include_overlays_snapshots.tooltip"),
            4, 0, "true", null);

    /**
     * The definition's default is "5", but when the key is missing the constructor stores a
     * mode-dependent value instead: 5 in general, 50 for UAS and 300 for oblique.
     */
    public static final PropertyDefinition MINIMUM_VIEW_DEPTH_POINT_CLOUD  = new PropertyDefinition("MinimumViewDepth",
            Settings.getLanguage("ext_panorama.settings.minimum_view_depth.name", "Minimum View Depth Point Cloud overlay on Image"),
            Settings.getLanguage("ext_panorama.settings.minimum_view_depth.tooltip"), 2, 3, "5", null);

    /**
     * Same rules as the point-cloud depth: the definition's default is "5", and the constructor
     * seeds 5, 50 or 300 by mapping mode when the key is absent.
     */
    public static final PropertyDefinition MINIMUM_VIEW_DEPTH_VECTOR_OVERLAY  = new PropertyDefinition("MinimumViewDepthVectorOverlay",
            Settings.getLanguage("ext_panorama.settings.minimum_view_depth_vector_overlay.name", "Minimum View Depth Vector overlay on Image"),
            Settings.getLanguage("ext_panorama.settings.minimum_view_depth_vector_overlay.tooltip"), 2, 3, "5", null);

    /**
     * The order of this array matters, because the code fetches editor components by position.
     * Index 2 is cast to the point-cloud depth text field and index 3 to the vector-overlay depth
     * text field, so reordering the array would cast or rewrite the wrong editor.
     */
    public static final PropertyDefinition[] SETTINGS_PROPERTIES = {DISPLAY_VIEW_INFORMATION, INCLUDE_OVERLAYS_SNAPHOTS,
        MINIMUM_VIEW_DEPTH_POINT_CLOUD, MINIMUM_VIEW_DEPTH_VECTOR_OVERLAY};

    /**
     * Supplies the mapping-mode flags that decide layout and defaults, the package name used for
     * every save, and the repaint, reload and apply callbacks.
     */
    private PanoramaViewer viewer;
    private PreferenceManager preferenceManager;
    /**
     * Shared, mutable store of every preference this panel touches. Each save sets one key here
     * and then hands the whole object to the package.
     */
    private Properties properties;

    private JCheckBox navigationCheckBox;
    private JTextField minSearchDistanceField;
    private JTextField maxSearchDistanceOpenImageField;
    private JTextField maxSearchDistancePhotoPositionsField;
    /**
     * Kept as a field, unlike the other labels, so updateSingleClickFieldsEnabled can grey it out
     * together with openSingleClickField.
     */
    private JLabel openSingleClickLabel;
    private JTextField openSingleClickField;
    private JTextField openViewersWithJumpField;
    private JCheckBox switchPlanarsCheckBox;
    private JCheckBox navigationClosestPlanarCheckBox;
    private JTextField maxDifferenceOrientationField;
    private JCheckBox navigationNearbyPlanarCheckBox;
    private JCheckBox rotateNorthUpCheckBox;
    private JCheckBox openViaPhotoPositionCheckBox;
    private JCheckBox forwardIntersectionCheckBox;
    private JCheckBox imageDirectionCheckBox;
    /**
     * These three preset toggles and the custom toggle belong to directionButtonGroup, so at most
     * one of the four is selected at a time.
     */
    private ToolAction neswAction;
    private JToggleButton neswToggleButton;
    private ToolAction nsAction;
    private JToggleButton nsToggleButton;
    private ToolAction weAction;
    private JToggleButton weToggleButton;
    private ButtonGroup directionButtonGroup;
    /**
     * The four compass actions are the items of the popup menu attached to
     * customDirectionToggleButton. Picking one copies its label onto that toggle.
     */
    private ToolAction northAction;
    private ToolAction eastAction;
    private ToolAction southAction;
    private ToolAction westAction;
    /**
     * Its text is the single custom direction. saveImageDirection stores that text verbatim as
     * ImageDirection when this toggle is selected, and getImageDirections returns it.
     */
    private JToggleButton customDirectionToggleButton;
    private OPopupWrapper directionPopupWrapper;
    /**
     * Auto play-through speed as a three-way radio group whose stored codes are 0 slow, 1 normal
     * and 2 fast.
     */
    private JRadioButton slowSpeedRadioButton;
    private JRadioButton normalSpeedRadioButton;
    private JRadioButton fastSpeedRadioButton;

    private JPanel mainPanel;
    /**
     * Editor for the four SETTINGS_PROPERTIES. Its edits come back through changedPropertyEditor
     * rather than through actionPerformed.
     */
    private PropertyPanel propertyPanel;

    /**
     * The steps run in a fixed order: create controls, lay them out by mapping mode, load the
     * properties into the property panel, seed missing depths, then initialise the remaining
     * controls. The controls must exist before the load, because the load and seed steps write
     * into the property panel's editors.
     */
    public PanoramaPreferencesPanel(PanoramaViewer viewer, PreferenceManager preferenceManager, Properties properties) {
        this.viewer = viewer;
        this.preferenceManager = preferenceManager;
        this.properties = properties;

        // Every numeric text field registers for both action (Enter) and focus events. Either way
        // it reaches the same save method, so a value is stored whether the user presses Enter or
        // just leaves the field.
        minSearchDistanceField = OrbitComponents.createTextField(4);
        minSearchDistanceField.addActionListener(this);
        minSearchDistanceField.addFocusListener(this);
        JLabel label = OrbitComponents.createLabel(Settings.getLanguage("ext_panorama.settings.label.min_search_distance_open_image", "Minimum distance to search for photo positions at Open View") + " : ");
        JPanel singleClickPanel = OrbitComponents.createPanel(new HorizontalLayout());
        singleClickPanel.add(label, HorizontalLayout.place(0));
        singleClickPanel.add(minSearchDistanceField, HorizontalLayout.place(0));

        maxSearchDistanceOpenImageField = OrbitComponents.createTextField(4);
        maxSearchDistanceOpenImageField.addActionListener(this);
        maxSearchDistanceOpenImageField.addFocusListener(this);
        label = OrbitComponents.createLabel(Settings.getLanguage("ext_panorama.settings.label.max_search_distance_open_image", "Maximum distance to search for photo positions at Open View") + " : ");
        JPanel openImageDistancePanel = OrbitComponents.createPanel(new HorizontalLayout());
        openImageDistancePanel.add(label, HorizontalLayout.place(0));
        openImageDistancePanel.add(maxSearchDistanceOpenImageField, HorizontalLayout.place(0));

        maxSearchDistancePhotoPositionsField = OrbitComponents.createTextField(4);
        maxSearchDistancePhotoPositionsField.addActionListener(this);
        maxSearchDistancePhotoPositionsField.addFocusListener(this);
        label = OrbitComponents.createLabel(Settings.getLanguage("ext_panorama.settings.label.max_search_distance_photo_positions", "Maximum distance to search for nearby photo positions") + " : ");
        JPanel nearbyImagesDistancePanel = OrbitComponents.createPanel(new HorizontalLayout());
        nearbyImagesDistancePanel.add(label, HorizontalLayout.place(0));
        nearbyImagesDistancePanel.add(maxSearchDistancePhotoPositionsField, HorizontalLayout.place(0));

        // Two columns wide. getImageViewsOpenSingleClick and saveOpenImageViewsSingleClick only
        // accept 1 to 3.
        openSingleClickField = OrbitComponents.createTextField(2);
        openSingleClickField.addActionListener(this);
        openSingleClickField.addFocusListener(this);
        openSingleClickLabel = OrbitComponents.createLabel(Settings.getLanguage("ext_panorama.settings.label.open_single_click", "Number of images to be opened by Open View") + " : ");
        JPanel distancePanel = OrbitComponents.createPanel(new HorizontalLayout());
        distancePanel.add(openSingleClickLabel, HorizontalLayout.place(0));
        distancePanel.add(openSingleClickField, HorizontalLayout.place(0));

        // Two columns wide. Only values from 1 to 99 are kept; anything else falls back to 2.
        openViewersWithJumpField = OrbitComponents.createTextField(2);
        openViewersWithJumpField.addActionListener(this);
        openViewersWithJumpField.addFocusListener(this);
        label = OrbitComponents.createLabel(Settings.getLanguage("ext_panorama.settings.label.open_viewers_with_jump", "Number of images to be skipped by Ctrl + Next Image") + " : ");
        JPanel openViewersWithJumpPanel = OrbitComponents.createPanel(new HorizontalLayout());
        openViewersWithJumpPanel.add(label, HorizontalLayout.place(0));
        openViewersWithJumpPanel.add(openViewersWithJumpField, HorizontalLayout.place(0));

        navigationCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("ext_panorama.settings.checkbox.enable_navigation", "Enable navigation to alternative nearby images"));
        navigationCheckBox.addActionListener(this);
        JPanel navigationPanel = OrbitComponents.createPanel(new VerticalLayout());
        navigationPanel.add(navigationCheckBox, VerticalLayout.place(0));

        switchPlanarsCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("ext_panorama.settings.checkbox.switch_planars", "Automatically open alternative Image near edge of Planar Image"));
        switchPlanarsCheckBox.addActionListener(this);
        JPanel switchPlanarsPanel = OrbitComponents.createPanel(new VerticalLayout());
        switchPlanarsPanel.add(switchPlanarsCheckBox, VerticalLayout.place(0));

        // The label ends with " : " because maxDifferenceOrientationField is placed right after
        // the check box on the same row, as its value.
        navigationClosestPlanarCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("ext_panorama.settings.checkbox.navigation_closest_planar_options", "Open nearby planar image, similar oriented, via direction indicator. Max. diff. orientation") + " : ");
        navigationClosestPlanarCheckBox.addActionListener(this);
        maxDifferenceOrientationField = OrbitComponents.createTextField(4);
        maxDifferenceOrientationField.addActionListener(this);
        maxDifferenceOrientationField.addFocusListener(this);
        JPanel closestPlanarPanel = OrbitComponents.createPanel(new HorizontalLayout());
        closestPlanarPanel.add(navigationClosestPlanarCheckBox, HorizontalLayout.place(0));
        closestPlanarPanel.add(maxDifferenceOrientationField, HorizontalLayout.place(2));

        navigationNearbyPlanarCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("ext_panorama.settings.checkbox.navigation_nearby_planar_options", "Open nearby planar image via its thumbnail"));
        navigationNearbyPlanarCheckBox.addActionListener(this);
        JPanel nearbyPlanarPanel = OrbitComponents.createPanel(new VerticalLayout());
        nearbyPlanarPanel.add(navigationNearbyPlanarCheckBox, VerticalLayout.place(0));

        rotateNorthUpCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("ext_panorama.settings.checkbox.rotate_image_north_up", "Rotate Image to force north up"));
        rotateNorthUpCheckBox.addActionListener(this);
        JPanel rotateImagePanel = OrbitComponents.createPanel(new VerticalLayout());
        rotateImagePanel.add(rotateNorthUpCheckBox, VerticalLayout.place(0));

        openViaPhotoPositionCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("ext_panorama.settings.checkbox.open_image_via_photo_position", "Open nearby image via 3D photo positions"));
        openViaPhotoPositionCheckBox.addActionListener(this);
        JPanel openViaPhotoPanel = OrbitComponents.createPanel(new VerticalLayout());
        openViaPhotoPanel.add(openViaPhotoPositionCheckBox, VerticalLayout.place(0));

        forwardIntersectionCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("ext_panorama.settings.checkbox.open_for_forward_intersection", "Open for Forward Intersection"));
        forwardIntersectionCheckBox.addActionListener(this);
        JPanel openForForwardIntersectionPanel = OrbitComponents.createPanel(new VerticalLayout());
        openForForwardIntersectionPanel.add(forwardIntersectionCheckBox, VerticalLayout.place(0));

        imageDirectionCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("ext_panorama.settings.checkbox.image_direction", "Use Image direction"));
        imageDirectionCheckBox.addActionListener(this);
        // These presets are built with a null listener. Their clicks reach this class through the
        // ActionListener added to each toggle button, not through the ToolAction callback.
        neswAction = ToolActionFactory.create("", "ext_panorama.settings.mode.nesw", "NESW", "", null);
        neswToggleButton = OrbitLookAndFeel.createSideBarPanelToggleButton(neswAction, true, true, false, false);
        neswToggleButton.addActionListener(this);
        nsAction = ToolActionFactory.create("", "ext_panorama.settings.mode.ns", "N-S", "", null);
        nsToggleButton = OrbitLookAndFeel.createSideBarPanelToggleButton(nsAction, false, true, false, false);
        nsToggleButton.addActionListener(this);
        weAction = ToolActionFactory.create("", "ext_panorama.settings.mode.we", "W-E", "", null);
        weToggleButton = OrbitLookAndFeel.createSideBarPanelToggleButton(weAction, false, true, false, false);
        weToggleButton.addActionListener(this);

        // Unlike the presets, the compass actions pass this as their listener, so a menu pick
        // arrives in actionPerformed(ToolAction) and not as an ActionEvent.
        JPopupMenu menu = new JPopupMenu();
        northAction = ToolAction.create("", "", "N", "", this);
        northAction.addTo(menu);
        eastAction = ToolAction.create("", "", "E", "", this);
        eastAction.addTo(menu);
        southAction = ToolAction.create("", "", "S", "", this);
        southAction.addTo(menu);
        westAction = ToolAction.create("", "", "W", "", this);
        westAction.addTo(menu);

        // The custom toggle starts out labelled with the north action's label. The constructor
        // replaces that text when a stored custom direction exists.
        customDirectionToggleButton = OrbitComponents.createToggleButton(northAction.getLabel());
        customDirectionToggleButton.addActionListener(this);
        // Wraps the toggle with the popup menu. directionPopupWrapper.setEnabled is later used to
        // enable or disable the whole custom-direction control at once.
        directionPopupWrapper = new OPopupWrapper(customDirectionToggleButton, menu);
        directionPopupWrapper.setAlignment(0.9f, 1.0f);

        // Grouping the four toggles means that selecting one in code or by a click clears the
        // others. saveImageDirection relies on this when it checks them in order.
        directionButtonGroup = new ButtonGroup();
        directionButtonGroup.add(neswToggleButton);
        directionButtonGroup.add(nsToggleButton);
        directionButtonGroup.add(weToggleButton);
        directionButtonGroup.add(customDirectionToggleButton);

        JPanel directionPanel = OrbitComponents.createPanel(new HorizontalLayout());
        directionPanel.add(imageDirectionCheckBox, HorizontalLayout.place(0));
        directionPanel.add(neswToggleButton, HorizontalLayout.place(10));
        directionPanel.add(nsToggleButton, HorizontalLayout.place(5));
        directionPanel.add(weToggleButton, HorizontalLayout.place(5));
        directionPanel.add(directionPopupWrapper.getComponent(), HorizontalLayout.place(5));

        JPanel mainOpenImagePanel = OrbitComponents.createPanel(new VerticalLayout());
        mainOpenImagePanel.setBorder(OrbitComponents.createTitledBorder(Settings.getLanguage("ext_panorama.open_image_view.name", "Open Image View")));
        // Every control is created whatever the mode, and only its placement is conditional. The
        // getters and handlers can therefore touch hidden controls, and some getters return false
        // for modes in which the control is not shown.
        if (this.viewer.isMobileMapping()) {
            mainOpenImagePanel.add(singleClickPanel, VerticalLayout.place(0, true));
        }
        mainOpenImagePanel.add(openImageDistancePanel, VerticalLayout.place(2, true));
        mainOpenImagePanel.add(nearbyImagesDistancePanel, VerticalLayout.place(2, true));
        mainOpenImagePanel.add(distancePanel, VerticalLayout.place(2, true));
        mainOpenImagePanel.add(openViewersWithJumpPanel, VerticalLayout.place(2, true));
        if (this.viewer.isUASMapping() || this.viewer.isObliqueMapping()) {
            mainOpenImagePanel.add(switchPlanarsPanel, VerticalLayout.place(2, true));
        }
        mainOpenImagePanel.add(openViaPhotoPanel, VerticalLayout.place(10, true));
        if (this.viewer.isMobileMapping()) {
            mainOpenImagePanel.add(openForForwardIntersectionPanel, VerticalLayout.place(10, true));
        }
        // Both planar navigation rows appear only in UAS mode, which matches the UAS-only checks
        // in navigationClosestPlanarOptions and navigationNearbyPlanarOptions.
        if (this.viewer.isUASMapping()) {
            mainOpenImagePanel.add(nearbyPlanarPanel, VerticalLayout.place(0, true));
        }
        if (this.viewer.isUASMapping()) {
            mainOpenImagePanel.add(closestPlanarPanel, VerticalLayout.place(0, true));
        }
        if (this.viewer.isUASMapping() || this.viewer.isObliqueMapping()) {
            mainOpenImagePanel.add(rotateImagePanel, VerticalLayout.place(10, true));
        }
        // The image direction row is shown only in oblique mode. Its state still affects whether
        // the single-click count field is enabled, in every mode.
        if (this.viewer.isObliqueMapping()) {
            mainOpenImagePanel.add(directionPanel, VerticalLayout.place(5, true));
        }

        // The panel is built from SETTINGS_PROPERTIES, so its editor positions follow that array's
        // order. Registering this instance sends each editor change to changedPropertyEditor.
        propertyPanel = new PropertyPanel(SETTINGS_PROPERTIES);
        propertyPanel.addChangeListener(this);
        propertyPanel.getPanel().setBorder(OrbitComponents.createTitledBorder(Settings.getLanguage("ext_panorama.overlays.name", "Overlays")));

        slowSpeedRadioButton = OrbitComponents.createRadioButton(Settings.getLanguage("ext_panorama.settings.radiobutton.speed_slow", "Slow (1 sec/image)"));
        slowSpeedRadioButton.addActionListener(this);
        normalSpeedRadioButton = OrbitComponents.createRadioButton(Settings.getLanguage("ext_panorama.settings.radiobutton.speed_normal", "Normal (0.5 sec/image)"));
        normalSpeedRadioButton.addActionListener(this);
        fastSpeedRadioButton = OrbitComponents.createRadioButton(Settings.getLanguage("ext_panorama.settings.radiobutton.speed_fast", "Fast (0.25 sec/image)"));
        fastSpeedRadioButton.addActionListener(this);

        // Local group: the selected speed is later read only from the individual radio buttons.
        ButtonGroup group = new ButtonGroup();
        group.add(slowSpeedRadioButton);
        group.add(normalSpeedRadioButton);
        group.add(fastSpeedRadioButton);

        JPanel speedPanel = OrbitComponents.createPanel(new HorizontalLayout());
        speedPanel.add(slowSpeedRadioButton, HorizontalLayout.place(0));
        speedPanel.add(normalSpeedRadioButton, HorizontalLayout.place(20));
        speedPanel.add(fastSpeedRadioButton, HorizontalLayout.place(20));

        JPanel panel = OrbitComponents.createPanel(new VerticalLayout());
        panel.setBorder(OrbitComponents.createTitledBorder(Settings.getLanguage("ext_panorama.auto_play_through_speed.name", "Auto Play-Through Speed")));
        panel.add(speedPanel, VerticalLayout.place(0, true));

        mainPanel = OrbitComponents.createPanel(new VerticalLayout());
        mainPanel.add(mainOpenImagePanel, VerticalLayout.place(0, true));
        mainPanel.add(propertyPanel.getPanel(), VerticalLayout.place(5, true));
        mainPanel.add(panel, VerticalLayout.place(5, true));

        // Fills the shared properties from the stored package, then copies the overlay values into
        // the property panel editors. If this fails, the error is only logged and the rest of
        // construction falls back to the defaults given below.
        try {
            PreferencePackage pack = preferenceManager.getPackage(this.viewer.getPackageName());
            pack.getProperties(this.properties);
            propertyPanel.copyToPanel(this.properties);
        } catch (Exception e) {
            Message.printError("PanoramaPreferencesPanel", e, "Error while loading preferences");
        }

        // If the minimum view depth point cloud preference doesn't exist, we set it to the default value
        try {
            // Seeds the point-cloud depth when the key is absent. UAS is tested before oblique, so
            // a viewer reporting both gets 50. The value goes into editor 2, the properties and
            // the package, and is flushed, so later reads always find the key.
            Properties prop = this.properties;
            String minViewDepth = prop.getProperty(MINIMUM_VIEW_DEPTH_POINT_CLOUD.getName(), null);
            if (minViewDepth == null) {
                minViewDepth = "5";
                if (this.viewer.isUASMapping()) {
                    minViewDepth = "50";
                }
                else if (this.viewer.isObliqueMapping()) {
                    minViewDepth = "300";
                }
                JTextField textField = (JTextField) this.propertyPanel.getEditorComponent(2);
                textField.setText(minViewDepth);
                PreferencePackage pack = preferenceManager.getPackage(this.viewer.getPackageName());
                prop.setProperty(MINIMUM_VIEW_DEPTH_POINT_CLOUD.getName(), minViewDepth);
                pack.setProperties(prop);
                this.preferenceManager.flush();
            }
        }
        catch (Exception e) {
            Message.printError("PanoramaPreferencesPanel", e, "Check minimum view depth point cloud");
        }

        // If the minimum view depth vector overlay preference doesn't exist, we set it to the default value
        try {
            // Same seeding for the vector-overlay depth through editor 3. For example, an oblique
            // viewer with no stored value gets "300" shown, stored and flushed.
            Properties prop = this.properties;
            String minViewDepth = prop.getProperty(MINIMUM_VIEW_DEPTH_VECTOR_OVERLAY.getName(), null);
            if (minViewDepth == null) {
                minViewDepth = "5";
                if (this.viewer.isUASMapping()) {
                    minViewDepth = "50";
                }
                else if (this.viewer.isObliqueMapping()) {
                    minViewDepth = "300";
                }
                JTextField textField = (JTextField) this.propertyPanel.getEditorComponent(3);
                textField.setText(minViewDepth);
                PreferencePackage pack = preferenceManager.getPackage(this.viewer.getPackageName());
                prop.setProperty(MINIMUM_VIEW_DEPTH_VECTOR_OVERLAY.getName(), minViewDepth);
                pack.setProperties(prop);
                this.preferenceManager.flush();
            }
        }
        catch (Exception e) {
            Message.printError("PanoramaPreferencesPanel", e, "Check minimum view depth vector overlay");
        }

        // Navigation starts enabled every time the panel is built. The EnableNavigation key is
        // written by actionPerformed but is not read here.
        boolean enableNavigation = true;
        this.navigationCheckBox.setSelected(enableNavigation);
        // Numbers.getBoolean gets both a string default for a missing key and a boolean fallback.
        // A missing key or unreadable text therefore leaves the planar switch off.
        boolean switchPlanars = Numbers.getBoolean(this.properties.getProperty("SwitchPlanarsByPan", "false"), false); // DO NOT SWITCH PLANARS BY DEFAULT
        this.switchPlanarsCheckBox.setSelected(switchPlanars);
        boolean navigationClosestPlanarOptions = Numbers.getBoolean(this.properties.getProperty("NavigationClosestPlanarOptions", "false"), false); // DO NOT USE THIS NAVIGATION MODE BY DEFAULT
        this.navigationClosestPlanarCheckBox.setSelected(navigationClosestPlanarOptions);
        boolean navigationNearbyPlanarOptions = Numbers.getBoolean(this.properties.getProperty("NavigationNearbyPlanarOptions", "false"), false); // DO NOT USE THIS NAVIGATION MODE BY DEFAULT
        this.navigationNearbyPlanarCheckBox.setSelected(navigationNearbyPlanarOptions);
        boolean rotateNorthUp = Numbers.getBoolean(this.properties.getProperty("RotateImageNorthUp", "false"), false);
        this.rotateNorthUpCheckBox.setSelected(rotateNorthUp);
        // Unlike the other check boxes, this one defaults to selected, so photo positions are used
        // unless a stored "false" says otherwise.
        boolean openImageViaPhotoPos = Numbers.getBoolean(this.properties.getProperty("OpenImageViaPhotoPosition", "true"), true);
        this.openViaPhotoPositionCheckBox.setSelected(openImageViaPhotoPos);

        // Called right after the check box is set, so the photo markers match the stored value. It
        // passes false to skip repainting all viewers during construction.
        updatePhotoMarkers(false);

        boolean openForForwardIntersection = Numbers.getBoolean(this.properties.getProperty("OpenForForwardIntersection", "false"), false);
        this.forwardIntersectionCheckBox.setSelected(openForForwardIntersection);
        // Forward intersection has to be set before this call, since a selected box disables the
        // single-click count. The call runs again via updateDirectionControls once the image
        // direction is known.
        updateSingleClickFieldsEnabled();

        // Decoding ImageDirection: a blank value clears the check box. "NSWE", "NS" and "WE"
        // select a preset. Any other text, such as "E", becomes the custom toggle's label and
        // selects it. The NESW preset is stored as "NSWE", matching saveImageDirection.
        String imageDirection = this.properties.getProperty("ImageDirection", "");
        if (imageDirection.trim().length() == 0) {
            this.imageDirectionCheckBox.setSelected(false);
        }
        else {
            this.imageDirectionCheckBox.setSelected(true);
            if (imageDirection.equals("NSWE")) {
                this.neswToggleButton.setSelected(true);
            }
            else if (imageDirection.equals("NS")) {
                this.nsToggleButton.setSelected(true);
            }
            else if (imageDirection.equals("WE")) {
                this.weToggleButton.setSelected(true);
            }
            else {
                this.customDirectionToggleButton.setText(imageDirection);
                this.customDirectionToggleButton.setSelected(true);
            }
        }
        // Syncs the enabled state of the direction toggles with the check box just set. Through
        // updateSingleClickFieldsEnabled, it also re-applies the single-click field state.
        updateDirectionControls();

        // Only 1 and 2 pick normal and fast. 0, a missing key, unreadable text or any other number
        // such as 5 selects slow.
        int autoPlayThroughSpeed = Numbers.getInteger(this.properties.getProperty("AutoPlayThroughSpeed", "0"), 0);
        if (autoPlayThroughSpeed == 1) {
            this.normalSpeedRadioButton.setSelected(true);
        }
        else if (autoPlayThroughSpeed == 2) {
            this.fastSpeedRadioButton.setSelected(true);
        }
        else {
            this.slowSpeedRadioButton.setSelected(true);
        }

        // Values that are zero or negative, such as "-3", are replaced by 2.0. The field shows the
        // double's string form, for example "2.0".
        double minDistance = Numbers.getDouble(this.properties.getProperty("MinimumSearchDistanceOpenImage", 2.0 + ""), 2.0);
        if (minDistance <= 0) {
            minDistance = 2.0;
        }
        this.minSearchDistanceField.setText(minDistance + "");

        // The default search radius for Open View is 50.0, or 250.0 in UAS mode and 500.0 in
        // oblique mode. The same defaults are repeated in getMaximumSearchDistanceOpenImage and
        // saveMaxSearchDistanceOpenImage, and all three must stay equal.
        double defaultDistance = 50.0;
        if (this.viewer.isUASMapping()) {
            defaultDistance = 250.0;
        }
        else if (this.viewer.isObliqueMapping()) {
            defaultDistance = 500.0;
        }
        double maxDistance = Numbers.getDouble(this.properties.getProperty("MaximumSearchDistanceOpenImage", defaultDistance + ""), defaultDistance);
        if (maxDistance <= 0) {
            maxDistance = defaultDistance;
        }
        this.maxSearchDistanceOpenImageField.setText(maxDistance + "");

        // The nearby photo-position radius has its own defaults: 50.0, or 100.0 in UAS mode and
        // 500.0 in oblique mode. They are repeated in getMaximumSearchDistancePhotoPositions and
        // saveMaxSearchDistancePhotoPositions.
        defaultDistance = 50.0;
        if (this.viewer.isUASMapping()) {
            defaultDistance = 100.0;
        }
        else if (this.viewer.isObliqueMapping()) {
            defaultDistance = 500.0;
        }
        maxDistance = Numbers.getDouble(this.properties.getProperty("MaximumSearchDistancePhotoPositions", defaultDistance + ""), defaultDistance);
        if (maxDistance <= 0) {
            maxDistance = defaultDistance;
        }
        this.maxSearchDistancePhotoPositionsField.setText(maxDistance + "");

        // The valid range is 1 to 3. For example, a stored 4 or 0 is shown as 1.
        int imageViewsOpenSingleClick = Numbers.getInteger(this.properties.getProperty("ImageViewsOpenSingleClick", "1"), 1);
        if (imageViewsOpenSingleClick <= 0 || imageViewsOpenSingleClick > 3) {
            imageViewsOpenSingleClick = 1;
        }
        this.openSingleClickField.setText(imageViewsOpenSingleClick + "");

        // The valid range is 1 to 99. For example, a stored 100 or -5 is shown as 2.
        int openViewersWithJump = Numbers.getInteger(this.properties.getProperty("OpenViewersWithJump", "2"), 2);
        if (openViewersWithJump <= 0 || openViewersWithJump >= 100) {
            openViewersWithJump = 2;
        }
        this.openViewersWithJumpField.setText(openViewersWithJump + "");

        // Orientation tolerance is 30.0 unless a positive value is stored, for example "45" shows
        // "45.0".
        double maxDiffOrientation = Numbers.getDouble(this.properties.getProperty("MaximumDifferenceOrientation", 30.0 + ""), 30.0);
        if (maxDiffOrientation <= 0) {
            maxDiffOrientation = 30.0;
        }
        this.maxDifferenceOrientationField.setText(maxDiffOrientation + "");
    }

    /**
     * Returns the outer panel. Its contents depend on the mapping mode the viewer reported during
     * construction.
     */
    public JComponent getComponent() {
        return mainPanel;
    }

    @Override
    public void changedPropertyEditor(PropertyPanel propertyPanel, PropertyDefinition propertyDefinition) {
        if (propertyDefinition == null) {
            return;
        }
        try {
            String name = propertyDefinition.getName();
            if (name.equals(MINIMUM_VIEW_DEPTH_POINT_CLOUD.getName())) {
                JTextField textField = (JTextField)this.propertyPanel.getEditorComponent(2);
                int defaultValue = 5;
                if (this.viewer.isUASMapping()) {
                    defaultValue = 50;
                }
                else if (this.viewer.isObliqueMapping()) {
                    defaultValue = 300;
                }
                int minViewDepthPointCloud = Numbers.getInteger(textField.getText(), defaultValue);
                textField.setText("" + minViewDepthPointCloud);
            }
            else if (name.equals(MINIMUM_VIEW_DEPTH_VECTOR_OVERLAY.getName())) {
                JTextField textField = (JTextField)this.propertyPanel.getEditorComponent(3);
                int defaultValue = 5;
                if (this.viewer.isUASMapping()) {
                    defaultValue = 50;
                }
                else if (this.viewer.isObliqueMapping()) {
                    defaultValue = 300;
                }
                int minViewDepthVectorOverlay = Numbers.getInteger(textField.getText(), defaultValue);
                textField.setText("" + minViewDepthVectorOverlay);
            }
            // The copy and flush run for every change, so all four overlay values are saved
            // together, not only the one that changed.
            propertyPanel.copyFromPanel(this.properties);
            PreferencePackage pack = preferenceManager.getPackage(this.viewer.getPackageName());
            pack.setProperties(this.properties);
            preferenceManager.flush();
            // The viewer is updated only after the flush. The setters it calls are expected to
            // read the new value back through this panel's getters or properties.
            if (name.equals(DISPLAY_VIEW_INFORMATION.getName())) {
                applyDisplayViewInformation();
            }
            else if (name.equals(INCLUDE_OVERLAYS_SNAPHOTS.getName())) {
                applyIncludeOverlaysOnSnapshots();
            }
            else if (name.equals(MINIMUM_VIEW_DEPTH_POINT_CLOUD.getName())) {
                this.viewer.setMinimumViewDepthPointCloud();
            }
            else if (name.equals(MINIMUM_VIEW_DEPTH_VECTOR_OVERLAY.getName())) {
                this.viewer.setMinimumViewDepthVectorOverlay();
            }
        } catch (Exception e) {
            Message.printError("PanoramaPreferencesPanel", e, "Error while saving preferences");
        }
    }

    /**
     * Pushes the current overlay values into the viewer: the display information flag, the
     * snapshot overlay flag and both minimum view depths. It only reads the state the constructor
     * already loaded.
     */
    public void init() {
        Message.print("PanoramaPreferencesPanel", "Initialize preferences panel");

        applyDisplayViewInformation();
        applyIncludeOverlaysOnSnapshots();
        this.viewer.setMinimumViewDepthPointCloud();
        this.viewer.setMinimumViewDepthVectorOverlay();
    }

    /**
     * Reads the shared properties rather than a widget, so it reflects the last value copied from
     * the property panel.
     */
    public boolean includeOverlaysOnSnapshots() {
        return getBooleanProperty(this.properties, INCLUDE_OVERLAYS_SNAPHOTS.getName(), INCLUDE_OVERLAYS_SNAPHOTS.getDefaultValue());
    }

    /**
     * The default string is used in two ways: as the value when the key is missing, and parsed as
     * the fallback when the stored text is unreadable. With "true", a missing key gives true and
     * an unreadable value such as "x" also gives true.
     */
    private static boolean getBooleanProperty(Properties properties, String name, String defaultValue) {
        String result = properties.getProperty(name, defaultValue);
        return Numbers.getBoolean(result, Boolean.parseBoolean(defaultValue));
    }

    private void applyDisplayViewInformation() {
        boolean displayViewInformation = getBooleanProperty(this.properties, DISPLAY_VIEW_INFORMATION.getName(), DISPLAY_VIEW_INFORMATION.getDefaultValue());
        this.viewer.getSettingsControlPanel().setInformation(displayViewInformation);
    }

    private void applyIncludeOverlaysOnSnapshots() {
        boolean includeOverlays = getBooleanProperty(this.properties, INCLUDE_OVERLAYS_SNAPHOTS.getName(), INCLUDE_OVERLAYS_SNAPHOTS.getDefaultValue());
        this.viewer.getSettingsControlPanel().setShowOnPrint(includeOverlays);
    }

    /**
     * A missing key falls back to the definition's string "5" and not the mode default. The mode
     * default only applies when the stored text cannot be read as an integer. Because the
     * constructor seeds the key, it is normally present.
     */
    public int getMinimumViewDepthPointCloud() {
        Properties prop = this.properties;
        String value = prop.getProperty(MINIMUM_VIEW_DEPTH_POINT_CLOUD.getName(), MINIMUM_VIEW_DEPTH_POINT_CLOUD.getDefaultValue());
        int defaultValue = 5;
        if (this.viewer.isUASMapping()) {
            defaultValue = 50;
        }
        else if (this.viewer.isObliqueMapping()) {
            defaultValue = 300;
        }
        return Numbers.getInteger(value, defaultValue);
    }

    /**
     * Same lookup as the point-cloud depth. For example, in oblique mode, stored "abc" gives 300
     * and a missing key gives 5.
     */
    public int getMinimumViewDepthVectorOverlay() {
        Properties prop = this.properties;
        String value = prop.getProperty(MINIMUM_VIEW_DEPTH_VECTOR_OVERLAY.getName(), MINIMUM_VIEW_DEPTH_VECTOR_OVERLAY.getDefaultValue());
        int defaultValue = 5;
        if (this.viewer.isUASMapping()) {
            defaultValue = 50;
        }
        else if (this.viewer.isObliqueMapping()) {
            defaultValue = 300;
        }
        return Numbers.getInteger(value, defaultValue);
    }

    /**
     * The getters read the text field rather than the properties, so text that has been typed but
     * not yet saved is already visible to callers. They apply the same fallback as the save
     * methods: "0" or "" gives 2.0.
     */
    public double getMinimumSearchDistanceOpenImage() {
        double minDistance = Numbers.getDouble(minSearchDistanceField.getText(), 2.0);
        if (minDistance <= 0) {
            minDistance = 2.0;
        }
        return minDistance;
    }

    /**
     * Re-validates the typed text with the mode default. For example, in UAS mode an empty field
     * gives 250.0 and "-1" also gives 250.0.
     */
    public double getMaximumSearchDistanceOpenImage() {
        String text = maxSearchDistanceOpenImageField.getText();
        double defaultDistance = 50.0;
        if (this.viewer.isUASMapping()) {
            defaultDistance = 250.0;
        }
        else if (this.viewer.isObliqueMapping()) {
            defaultDistance = 500.0;
        }
        double maxDistance = Numbers.getDouble(text, defaultDistance);
        if (maxDistance <= 0) {
            maxDistance = defaultDistance;
        }
        return maxDistance;
    }

    /**
     * For example, in oblique mode an empty or nonpositive field gives 500.0, and "75" gives 75.0.
     */
    public double getMaximumSearchDistancePhotoPositions() {
        String text = maxSearchDistancePhotoPositionsField.getText();
        double defaultDistance = 50.0;
        if (this.viewer.isUASMapping()) {
            defaultDistance = 100.0;
        }
        else if (this.viewer.isObliqueMapping()) {
            defaultDistance = 500.0;
        }
        double maxDistance = Numbers.getDouble(text, defaultDistance);
        if (maxDistance <= 0) {
            maxDistance = defaultDistance;
        }
        return maxDistance;
    }

    /**
     * Clamps to the 1 to 3 range by replacing out-of-range values with 1. It does not cap them at
     * 3.
     */
    public int getImageViewsOpenSingleClick() {
        int imageViewsOpenSingleClick = Numbers.getInteger(openSingleClickField.getText(), 1);
        if (imageViewsOpenSingleClick <= 0 || imageViewsOpenSingleClick > 3) {
            imageViewsOpenSingleClick = 1;
        }
        return imageViewsOpenSingleClick;
    }

    /**
     * Out-of-range values, 0 and below or 100 and above, become 2 and are not clamped to the
     * nearest limit.
     */
    public int getOpenViewersWithJump() {
        int openViewersWithJump = Numbers.getInteger(openViewersWithJumpField.getText(), 2);
        if (openViewersWithJump <= 0 || openViewersWithJump >= 100) {
            openViewersWithJump = 2;
        }
        return openViewersWithJump;
    }

    /**
     * Zero, negative or unreadable text gives 30.0.
     */
    public double getMaximumDifferenceOrientation() {
        double maxDiffOrientation = Numbers.getDouble(maxDifferenceOrientationField.getText(), 30.0);
        if (maxDiffOrientation <= 0) {
            maxDiffOrientation = 30.0;
        }
        return maxDiffOrientation;
    }

    /**
     * Reflects only the check box. The constructor always starts it selected.
     */
    public boolean isNavigationEnable() {
        return navigationCheckBox.isSelected();
    }

    /**
     * Outside UAS and oblique modes this returns false even if the hidden check box holds a stored
     * true.
     */
    public boolean switchPlanars() {
        if (!this.viewer.isUASMapping() && !this.viewer.isObliqueMapping()) {
            return false;
        }
        return switchPlanarsCheckBox.isSelected();
    }

    /**
     * Returns false unless the viewer is in UAS mode, the only mode that shows this check box.
     */
    public boolean navigationClosestPlanarOptions() {
        if (!this.viewer.isUASMapping()) {
            return false;
        }
        return navigationClosestPlanarCheckBox.isSelected();
    }

    /**
     * Same UAS-only rule as navigationClosestPlanarOptions.
     */
    public boolean navigationNearbyPlanarOptions() {
        if (!this.viewer.isUASMapping()) {
            return false;
        }
        return navigationNearbyPlanarCheckBox.isSelected();
    }

    /**
     * Returns false outside UAS and oblique modes, where the rotate row is not shown.
     */
    public boolean rotateImageNorthUp() {
        if (!this.viewer.isUASMapping() && !this.viewer.isObliqueMapping()) {
            return false;
        }
        return rotateNorthUpCheckBox.isSelected();
    }

    /**
     * Reads the check box directly. Both the ActionEvent handler and doOpenImageViaPhotoPosition
     * keep its stored property in step.
     */
    public boolean openImageViaPhotoPosition() {
        return openViaPhotoPositionCheckBox.isSelected();
    }

    public boolean openForForwardIntersection() {
        return forwardIntersectionCheckBox.isSelected();
    }

    /**
     * Decodes the stored ImageDirection property, not the buttons, and returns null when it is
     * blank, so callers must check for null. For example, "NS" gives {"N","S"}. For a custom value
     * it returns the toggle's current text, which saveImageDirection stored as the property.
     */
    public String[] getImageDirections() {
        String imageDirection = this.properties.getProperty("ImageDirection", "");
        if (imageDirection.trim().length() == 0) {
            return null;
        }
        if (imageDirection.equals("NSWE")) {
            return new String[] { "N", "S", "W", "E" };
        }
        else if (imageDirection.equals("NS")) {
            return new String[] { "N", "S" };
        }
        else if (imageDirection.equals("WE")) {
            return new String[] { "W", "E" };
        }
        else {
            return new String[] { customDirectionToggleButton.getText() };
        }
    }

    /**
     * Reads the radio buttons. If none is selected, it reports 0 (slow), the same as the
     * constructor's fallback.
     */
    public int getAutoPlayThroughSpeed() {
        if (normalSpeedRadioButton.isSelected()) {
            return 1;
        }
        else if (fastSpeedRadioButton.isSelected()) {
            return 2;
        }
        else {
            return 0;
        }
    }

    /**
     * The marker visibility follows the check box, and the same flag is set for both panorama and
     * planar markers. If the viewer has no project data type yet, it returns without doing
     * anything. Repainting is only done on request.
     */
    private void updatePhotoMarkers(boolean repaint) {
        boolean visible = openViaPhotoPositionCheckBox.isSelected();
        if(this.viewer.getProjectDataType() == null) {
            return;
        }
        this.viewer.getProjectDataType().getPhotoMarkerRenderParameters().setPanoramaVisible(visible);
        this.viewer.getProjectDataType().getPhotoMarkerRenderParameters().setPlanarVisible(visible);
        if( repaint ) {
            this.viewer.repaintAllViewers(true);
        }
    }

    /**
     * Stores the check box state as "true" or "false". The package and the flush follow the same
     * pattern as every other save.
     */
    private void saveOpenImageViaPhotoPosition() {
        try {
            PreferencePackage pack = preferenceManager.getPackage(this.viewer.getPackageName());
            properties.setProperty("OpenImageViaPhotoPosition", openViaPhotoPositionCheckBox.isSelected() + "");
            pack.setProperties(properties);
            preferenceManager.flush();
        } catch (Exception e) {
            Message.printError("PanoramaPreferencesPanel", e, "Error while set open image via photo position");
        }
    }

    /**
     * Each save method follows the same steps: get the package, parse and normalize the field
     * text, set one property, set the package and flush, and log any exception. The field keeps
     * the text as typed; only the stored value is normalized.
     */
    private void saveMinSearchDistanceOpenImage() {
        try {
            PreferencePackage pack = preferenceManager.getPackage(this.viewer.getPackageName());
            double minDistance = Numbers.getDouble(this.minSearchDistanceField.getText(), 2.0);
            if (minDistance <= 0) {
                minDistance = 2.0;
            }
            properties.setProperty("MinimumSearchDistanceOpenImage", minDistance + "");
            pack.setProperties(properties);
            preferenceManager.flush();
        } catch (Exception e) {
            Message.printError("PanoramaPreferencesPanel", e, "Error while set property 'minimum-search-distance-open-image'");
        }
    }

    /**
     * The mode defaults here must match the constructor and getMaximumSearchDistanceOpenImage, or
     * a bad entry would be stored and shown with different fallbacks.
     */
    private void saveMaxSearchDistanceOpenImage() {
        try {
            PreferencePackage pack = preferenceManager.getPackage(this.viewer.getPackageName());
            double defaultDistance = 50.0;
            if (this.viewer.isUASMapping()) {
                defaultDistance = 250.0;
            }
            else if (this.viewer.isObliqueMapping()) {
                defaultDistance = 500.0;
            }
            double maxDistance = Numbers.getDouble(maxSearchDistanceOpenImageField.getText(), defaultDistance);
            if (maxDistance <= 0) {
                maxDistance = defaultDistance;
            }
            properties.setProperty("MaximumSearchDistanceOpenImage", maxDistance + "");
            pack.setProperties(properties);
            preferenceManager.flush();
        } catch (Exception e) {
            Message.printError("PanoramaPreferencesPanel", e, "Error while set property 'maximum-search-distance-open-image'");
        }
    }

    /**
     * After saving, this is the only distance save that asks the viewer to reload photos, because
     * the nearby photo-position radius affects which photos are loaded.
     */
    private void saveMaxSearchDistancePhotoPositions() {
        try {
            PreferencePackage pack = preferenceManager.getPackage(this.viewer.getPackageName());
            double defaultDistance = 50.0;
            if (this.viewer.isUASMapping()) {
                defaultDistance = 100.0;
            }
            else if (this.viewer.isObliqueMapping()) {
                defaultDistance = 500.0;
            }
            double maxDistance = Numbers.getDouble(maxSearchDistancePhotoPositionsField.getText(), defaultDistance);
            if (maxDistance <= 0) {
                maxDistance = defaultDistance;
            }
            properties.setProperty("MaximumSearchDistancePhotoPositions", maxDistance + "");
            pack.setProperties(properties);
            preferenceManager.flush();
            this.viewer.reloadPhotos();
        } catch (Exception e) {
            Message.printError("PanoramaPreferencesPanel", e, "Error while set property 'maximum-search-distance-photo-positions'");
        }
    }

    /**
     * For example, typing "7" stores "1", but the field still shows "7" until the panel is
     * rebuilt. getImageViewsOpenSingleClick then also returns 1.
     */
    private void saveOpenImageViewsSingleClick() {
        try {
            PreferencePackage pack = preferenceManager.getPackage(this.viewer.getPackageName());
            int imageViewsOpenSingleClick = Numbers.getInteger(this.openSingleClickField.getText(), 1);
            if (imageViewsOpenSingleClick <= 0 || imageViewsOpenSingleClick > 3) {
                imageViewsOpenSingleClick = 1;
            }
            properties.setProperty("ImageViewsOpenSingleClick", imageViewsOpenSingleClick + "");
            pack.setProperties(properties);
            preferenceManager.flush();
        } catch (Exception e) {
            Message.printError("PanoramaPreferencesPanel", e, "Error while set property 'open-single-click'");
        }
    }

    /**
     * Unlike the other distance saves, this writes the normalized value back into the field.
     * Typing "150" stores and shows "2".
     */
    private void saveOpenViewersWithJump() {
        try {
            PreferencePackage pack = preferenceManager.getPackage(this.viewer.getPackageName());
            int openViewersWithJump = Numbers.getInteger(this.openViewersWithJumpField.getText(), 2);
            if (openViewersWithJump <= 0 || openViewersWithJump >= 100) {
                openViewersWithJump = 2;
            }
            properties.setProperty("OpenViewersWithJump", openViewersWithJump + "");
            pack.setProperties(properties);
            preferenceManager.flush();
            this.openViewersWithJumpField.setText(openViewersWithJump + "");
        } catch (Exception e) {
            Message.printError("PanoramaPreferencesPanel", e, "Error while set property 'open-viewers-with-jump'");
        }
    }

    /**
     * Zero, negative or unreadable text is stored as "30.0".
     */
    private void saveMaxDifferenceOrientation() {
        try {
            PreferencePackage pack = preferenceManager.getPackage(this.viewer.getPackageName());
            double maxDiffOrientation = Numbers.getDouble(this.maxDifferenceOrientationField.getText(), 30.0);
            if (maxDiffOrientation <= 0) {
                maxDiffOrientation = 30.0;
            }
            properties.setProperty("MaximumDifferenceOrientation", maxDiffOrientation + "");
            pack.setProperties(properties);
            preferenceManager.flush();
        } catch (Exception e) {
            Message.printError("PanoramaPreferencesPanel", e, "Error while set property 'maximum-difference-orientation'");
        }
    }

    /**
     * The single-click count is disabled whenever image direction or forward intersection is
     * selected, and enabled only when both are off.
     */
    private void updateSingleClickFieldsEnabled() {
        if (imageDirectionCheckBox.isSelected()) {
            openSingleClickLabel.setEnabled(false);
            openSingleClickField.setEnabled(false);
        }
        else if (forwardIntersectionCheckBox.isSelected()) {
            openSingleClickLabel.setEnabled(false);
            openSingleClickField.setEnabled(false);
        }
        else {
            openSingleClickLabel.setEnabled(true);
            openSingleClickField.setEnabled(true);
        }
    }

    /**
     * Enables or disables all four direction controls together to match the check box. It then
     * re-runs updateSingleClickFieldsEnabled, since that depends on the same check box.
     */
    private void updateDirectionControls() {
        if (!imageDirectionCheckBox.isSelected()) {
            neswToggleButton.setEnabled(false);
            nsToggleButton.setEnabled(false);
            weToggleButton.setEnabled(false);
            directionPopupWrapper.setEnabled(false);
        }
        else {
            neswToggleButton.setEnabled(true);
            nsToggleButton.setEnabled(true);
            weToggleButton.setEnabled(true);
            directionPopupWrapper.setEnabled(true);
        }
        updateSingleClickFieldsEnabled();
    }

    /**
     * The check box is tested first, so unchecking it stores "" whatever toggle is selected. The
     * toggles are then checked in a fixed order: NESW as "NSWE", NS as "NS", WE as "WE", custom as
     * its label. If the box is checked but no toggle is selected, "" is stored too.
     */
    private void saveImageDirection() {
        try {
            PreferencePackage pack = preferenceManager.getPackage(this.viewer.getPackageName());
            if (!imageDirectionCheckBox.isSelected()) {
                properties.setProperty("ImageDirection", "");
            }
            else if (neswToggleButton.isSelected()) {
                properties.setProperty("ImageDirection", "NSWE");
            }
            else if (nsToggleButton.isSelected()) {
                properties.setProperty("ImageDirection", "NS");
            }
            else if (weToggleButton.isSelected()) {
                properties.setProperty("ImageDirection", "WE");
            }
            else if (customDirectionToggleButton.isSelected()) {
                properties.setProperty("ImageDirection", customDirectionToggleButton.getText());
            }
            else {
                properties.setProperty("ImageDirection", "");
            }
            pack.setProperties(properties);
            preferenceManager.flush();
        } catch (Exception e) {
            Message.printError("PanoramaPreferencesPanel", e, "Error while set image-direction");
        }
    }

    /**
     * Maps the radio buttons to 1 or 2, and otherwise 0, matching the constructor's decoding.
     * After the flush it asks the viewer to apply the new speed.
     */
    private void saveAutoPlayThroughSpeed() {
        try {
            PreferencePackage pack = preferenceManager.getPackage(this.viewer.getPackageName());
            if (normalSpeedRadioButton.isSelected()) {
                properties.setProperty("AutoPlayThroughSpeed", "1");
            }
            else if (fastSpeedRadioButton.isSelected()) {
                properties.setProperty("AutoPlayThroughSpeed", "2");
            }
            else {
                properties.setProperty("AutoPlayThroughSpeed", "0");
            }
            pack.setProperties(properties);
            preferenceManager.flush();
            this.viewer.setAutoPlayThroughPhotos();
        } catch (Exception e) {
            Message.printError("PanoramaPreferencesPanel", e, "Error while set auto-play-through-speed");
        }
    }

    /**
     * Public toggle of the photo-position option from outside the panel. setSelected does not fire
     * an ActionEvent, so this method saves and updates the markers itself, repainting because the
     * panel is already shown.
     */
    public void doOpenImageViaPhotoPosition() {
        openViaPhotoPositionCheckBox.setSelected(!openViaPhotoPositionCheckBox.isSelected());
        saveOpenImageViaPhotoPosition();
        updatePhotoMarkers(true);
    }

    @Override
    public void actionPerformed(ToolAction toolAction) {
        if (toolAction == northAction) {
            customDirectionToggleButton.setText(northAction.getLabel());
            customDirectionToggleButton.setSelected(true);
            saveImageDirection();
        }
        else if (toolAction == eastAction) {
            customDirectionToggleButton.setText(eastAction.getLabel());
            customDirectionToggleButton.setSelected(true);
            saveImageDirection();
        }
        else if (toolAction == southAction) {
            customDirectionToggleButton.setText(southAction.getLabel());
            customDirectionToggleButton.setSelected(true);
            saveImageDirection();
        }
        else if (toolAction == westAction) {
            customDirectionToggleButton.setText(westAction.getLabel());
            customDirectionToggleButton.setSelected(true);
            saveImageDirection();
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == this.navigationCheckBox) {
            try {
                PreferencePackage pack = preferenceManager.getPackage(this.viewer.getPackageName());
                properties.setProperty("EnableNavigation", navigationCheckBox.isSelected() + "");
                pack.setProperties(properties);
                preferenceManager.flush();
            } catch (Exception ioe) {
                Message.printError("PanoramaPreferencesPanel", ioe, "Error while set navigation");
            }
            // The flag is saved before the viewer is told, so the saved value is already up to
            // date when navigation is refreshed or cleared.
            if (navigationCheckBox.isSelected()) {
                this.viewer.updateNavigation();
            }
            else {
                //disable navigation
                this.viewer.clearNavigation();
            }
        }
        else if (e.getSource() == this.switchPlanarsCheckBox) {
            try {
                PreferencePackage pack = preferenceManager.getPackage(this.viewer.getPackageName());
                properties.setProperty("SwitchPlanarsByPan", switchPlanarsCheckBox.isSelected() + "");
                pack.setProperties(properties);
                preferenceManager.flush();
            } catch (Exception ioe) {
                Message.printError("PanoramaPreferencesPanel", ioe, "Error while set switch planars");
            }
            // Switching planars only needs a repaint, not a photo reload.
            this.viewer.repaintAllViewers(true);
        }
        else if (e.getSource() == this.navigationClosestPlanarCheckBox) {
            try {
                PreferencePackage pack = preferenceManager.getPackage(this.viewer.getPackageName());
                properties.setProperty("NavigationClosestPlanarOptions", navigationClosestPlanarCheckBox.isSelected() + "");
                pack.setProperties(properties);
                preferenceManager.flush();
            } catch (Exception ioe) {
                Message.printError("PanoramaPreferencesPanel", ioe, "Error while set navigation closest planar options");
            }
            // Turning closest-planar navigation on reloads photos. Turning it off only repaints.
            if (navigationClosestPlanarCheckBox.isSelected()) {
                this.viewer.reloadPhotos();
            }
            else {
                this.viewer.repaintAllViewers(true);
            }
        }
        else if (e.getSource() == this.navigationNearbyPlanarCheckBox) {
            try {
                PreferencePackage pack = preferenceManager.getPackage(this.viewer.getPackageName());
                properties.setProperty("NavigationNearbyPlanarOptions", navigationNearbyPlanarCheckBox.isSelected() + "");
                pack.setProperties(properties);
                preferenceManager.flush();
            } catch (Exception ioe) {
                Message.printError("PanoramaPreferencesPanel", ioe, "Error while set navigation nearby planar options");
            }
            this.viewer.repaintAllViewers(true);
        }
        else if (e.getSource() == rotateNorthUpCheckBox) {
            try {
                PreferencePackage pack = preferenceManager.getPackage(this.viewer.getPackageName());
                properties.setProperty("RotateImageNorthUp", rotateNorthUpCheckBox.isSelected() + "");
                pack.setProperties(properties);
                preferenceManager.flush();
            } catch (Exception ioe) {
                Message.printError("PanoramaPreferencesPanel", ioe, "Error while set rotate image north up");
            }
            // Rotating north-up reloads photos rather than just repainting.
            this.viewer.reloadPhotos();
        }
        else if (e.getSource() == this.openViaPhotoPositionCheckBox) {
            // Same path as doOpenImageViaPhotoPosition, minus the toggle, because a user click has
            // already changed the check box.
            saveOpenImageViaPhotoPosition();
            updatePhotoMarkers(true);
        }
        else if (e.getSource() == this.forwardIntersectionCheckBox) {
            try {
                PreferencePackage pack = preferenceManager.getPackage(this.viewer.getPackageName());
                properties.setProperty("OpenForForwardIntersection", forwardIntersectionCheckBox.isSelected() + "");
                pack.setProperties(properties);
                preferenceManager.flush();
            } catch (Exception e1) {
                Message.printError("PanoramaPreferencesPanel", e1, "Error while set open for forward intersection");
            }
            // Forward intersection disables or enables the single-click count, so the fields are
            // refreshed after saving.
            updateSingleClickFieldsEnabled();
        }
        else if (e.getSource() == this.minSearchDistanceField) {
            saveMinSearchDistanceOpenImage();
        }
        else if (e.getSource() == this.maxSearchDistanceOpenImageField) {
            saveMaxSearchDistanceOpenImage();
        }
        else if (e.getSource() == this.maxSearchDistancePhotoPositionsField) {
            saveMaxSearchDistancePhotoPositions();
        }
        else if (e.getSource() == this.openSingleClickField) {
            saveOpenImageViewsSingleClick();
        }
        else if (e.getSource() == this.openViewersWithJumpField) {
            saveOpenViewersWithJump();
        }
        else if (e.getSource() == this.maxDifferenceOrientationField) {
            saveMaxDifferenceOrientation();
        }
        else if (e.getSource() == this.imageDirectionCheckBox) {
            // Saves first, then enables or disables the direction controls. If the box is checked
            // while no toggle is selected, the saved value is "" until a toggle is picked.
            saveImageDirection();
            updateDirectionControls();
        }
        else if (e.getSource() == neswToggleButton) {
            saveImageDirection();
        }
        else if (e.getSource() == nsToggleButton) {
            saveImageDirection();
        }
        else if (e.getSource() == weToggleButton) {
            saveImageDirection();
        }
        else if (e.getSource() == customDirectionToggleButton) {
            // A click on the custom toggle saves its current label. The popup menu, not this
            // click, is what changes the label.
            saveImageDirection();
        }
        else if (e.getSource() == slowSpeedRadioButton) {
            saveAutoPlayThroughSpeed();
        }
        else if (e.getSource() == normalSpeedRadioButton) {
            saveAutoPlayThroughSpeed();
        }
        else if (e.getSource() == fastSpeedRadioButton) {
            saveAutoPlayThroughSpeed();
        }
    }

    @Override
    public void focusGained(FocusEvent e) {
    }

    @Override
    public void focusLost(FocusEvent e) {
        if (e.getSource() == this.minSearchDistanceField) {
            saveMinSearchDistanceOpenImage();
        }
        else if (e.getSource() == this.maxSearchDistanceOpenImageField) {
            saveMaxSearchDistanceOpenImage();
        }
        else if (e.getSource() == this.maxSearchDistancePhotoPositionsField) {
            saveMaxSearchDistancePhotoPositions();
        }
        else if (e.getSource() == this.openSingleClickField) {
            saveOpenImageViewsSingleClick();
        }
        else if (e.getSource() == this.openViewersWithJumpField) {
            saveOpenViewersWithJump();
        }
        else if (e.getSource() == this.maxDifferenceOrientationField) {
            saveMaxDifferenceOrientation();
        }
    }

}
