/*
 * Builds and drives the cross-section view-settings side-bar block: check boxes, two radio pairs
 * and two overlay colour buttons, placed under the range-of-interest check boxes that the control
 * panel supplies. setPanel copies the current data type's stored SettingsItem strings into the
 * controls. enabledComponents then decides which controls may be used, based on the busy state,
 * the data type, whether sections exist and the selected section's profile. The getters read each
 * control back either as a boolean or as the "true"/"false" and colour strings that setPanel
 * parses. User edits reach actionPerformed or colorChanged, which ask the ControlPanel to save
 * properties and repaint, while the updating flag keeps colour notifications raised during
 * setPanel from being saved back.
 */
package com.torvibex.app.ext.cross_sections.control;

import com.torvibex.app.ext.cross_sections.datatype.SectionsDataType;
import com.torvibex.app.ext.cross_sections.models.ProfileObject;
import com.torvibex.app.ext.cross_sections.models.Section;
import com.torvibex.app.ext.cross_sections.models.SettingsItem;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterestComponent;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.Colors;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OColorButton;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

/**
 * View-settings panel for the Cross Sections view settings side bar block.
 */
public final class ViewSettingsPanel implements OColorButton.EditListener, ActionListener {
    /**
     * Default overlay colours, used as the colour buttons' start colours, when no data type is
     * loaded, when a stored colour string is null or blank, and when the section is not along a
     * path; each is also passed to Colors.parseColor together with the stored text.
     */
    public static final Color COLOR_OVERLAY_NEXT = Color.MAGENTA;
    public static final Color COLOR_OVERLAY_PREVIOUS = Color.ORANGE;
    /**
     * Control panel.
     */
    private ControlPanel controlPanel;
    /**
     * Component: Main component.
     */
    private JPanel component;
    /**
     * Component: Show width objects.
     */
    private JCheckBox showWidthObjects;
    /**
     * Component: Show point cloud.
     */
    private JCheckBox showPointCloud;
    /**
     * Component: Show point cloud: filtered.
     */
    private JRadioButton showPointCloudFilteredRadio;
    /**
     * Component: Show point cloud: full.
     */
    private JRadioButton showPointCloudFullRadio;
    /**
     * Component: Show profile bounding box.
     */
    private JCheckBox showProfileBoundingBox;
    /**
     * Component: Show profile.
     */
    private JCheckBox showProfile;
    /**
     * Component: Point sequence.
     */
    private JLabel pointSequenceLabel;
    /**
     * Component: Left to Right.
     */
    private JRadioButton pointSequenceLeftToRightRadio;
    /**
     * Component: Measured.
     */
    private JRadioButton pointSequenceMeasuredRadio;
    /**
     * Component: Show distances and slopes.
     */
    private JCheckBox showDistancesAndSlopes;
    /**
     * Component: Overlay next.
     */
    private JCheckBox overlayNext;
    /**
     * Component: Overlay previous.
     */
    private JCheckBox overlayPrevious;
    /**
     * Component: Overlay next: Color.
     */
    private OColorButton overlayNextColorButton;
    /**
     * Component: Overlay previous: Color.
     */
    private OColorButton overlayPreviousColorButton;
    /**
     * Updating.
     */
    private boolean updating;

    public ViewSettingsPanel(ControlPanel controlPanel) {
        // Assigned first because the side-bar assembly below calls getRangeOfInterestComponent,
        // which reads this field, so the ControlPanel must already be able to return its
        // RangeOfInterestComponent while this constructor runs.
        this.controlPanel = controlPanel;

        // Show point cloud
        this.showPointCloud = OrbitComponents.createCheckBox(Settings.getLanguage("cross_sections.view_settings.panel.checkbox.show_pointcloud", "Point Cloud selection"));
        // Each control registers this panel as its ActionListener, so every user click is routed
        // through the source identity checks in actionPerformed.
        this.showPointCloud.addActionListener(this);

        // Show point cloud: Filtered
        this.showPointCloudFilteredRadio = OrbitComponents.createRadioButton(Settings.getLanguage("cross_sections.view_settings.panel.radiobutton.filtered", "Filtered"));
        this.showPointCloudFilteredRadio.setIconTextGap(2);
        this.showPointCloudFilteredRadio.addActionListener(this);

        // Show point cloud: Full
        this.showPointCloudFullRadio = OrbitComponents.createRadioButton(Settings.getLanguage("cross_sections.view_settings.panel.radiobutton.full", "Full"));
        this.showPointCloudFullRadio.setIconTextGap(2);
        this.showPointCloudFullRadio.addActionListener(this);

        // Group
        ButtonGroup showPointCloudGroup = new ButtonGroup();
        // The group lets at most one of Filtered and Full be selected; neither is selected here,
        // so the first selection comes from enabledComponents.
        showPointCloudGroup.add(this.showPointCloudFilteredRadio);
        showPointCloudGroup.add(this.showPointCloudFullRadio);

        // Show width objects
        this.showWidthObjects = OrbitComponents.createCheckBox(Settings.getLanguage("cross_sections.view_settings.panel.checkbox.show_width_objects", "Show width objects"));
        this.showWidthObjects.addActionListener(this);

        // Show profile bounding box
        this.showProfileBoundingBox = OrbitComponents.createCheckBox(Settings.getLanguage("cross_sections.view_settings.panel.checkbox.show_profile_box", "Profile bounding box"));
        this.showProfileBoundingBox.addActionListener(this);

        // Show profile
        this.showProfile = OrbitComponents.createCheckBox(Settings.getLanguage("cross_sections.view_settings.panel.checkbox.show_profile", "Profile"));
        this.showProfile.addActionListener(this);

        // Point sequence label
        this.pointSequenceLabel = OrbitComponents.createLabel(Settings.getLanguage("cross_sections.view_settings.panel.label.point_sequence", "Profile point sequence") + " : ");

        // Left-Right sequence
        this.pointSequenceLeftToRightRadio = OrbitComponents.createRadioButton(Settings.getLanguage("cross_sections.view_settings.panel.radiobutton.left_right", "Left-Right"));
        this.pointSequenceLeftToRightRadio.setIconTextGap(2);
        this.pointSequenceLeftToRightRadio.addActionListener(this);
        // Left-Right is the starting point order; once the group below holds both radios, one of
        // the two stays selected and selecting the other deselects it.
        this.pointSequenceLeftToRightRadio.setSelected(true);

        // Measured-sequence
        this.pointSequenceMeasuredRadio = OrbitComponents.createRadioButton(Settings.getLanguage("cross_sections.view_settings.panel.radiobutton.order_measure", "Measured"));
        this.pointSequenceMeasuredRadio.setIconTextGap(2);
        this.pointSequenceMeasuredRadio.addActionListener(this);

        // Group
        ButtonGroup pointSequenceGroup = new ButtonGroup();
        pointSequenceGroup.add(this.pointSequenceLeftToRightRadio);
        pointSequenceGroup.add(this.pointSequenceMeasuredRadio);

        // Overlay next
        this.overlayNext = OrbitComponents.createCheckBox(Settings.getLanguage("cross_sections.view_settings.panel.checkbox.overlay.next", "Next section"));
        this.overlayNext.addActionListener(this);

        // Overlay previous
        this.overlayPrevious = OrbitComponents.createCheckBox(Settings.getLanguage("cross_sections.view_settings.panel.checkbox.overlay.previous", "Previous section"));
        this.overlayPrevious.addActionListener(this);

        // show distances and slopes
        this.showDistancesAndSlopes = OrbitComponents.createCheckBox(Settings.getLanguage("cross_sections.view_settings.panel.checkbox.show.distances", "Distances & Slopes"));
        this.showDistancesAndSlopes.addActionListener(this);

        // Color next
        overlayNextColorButton = new OColorButton(this, COLOR_OVERLAY_NEXT);
        overlayNextColorButton.getComponent().setPreferredSize(new Dimension(20, 20));

        // Color previous
        overlayPreviousColorButton = new OColorButton(this, COLOR_OVERLAY_PREVIOUS);
        overlayPreviousColorButton.getComponent().setPreferredSize(new Dimension(20, 20));

        // Radio point cloud
        JPanel radioPanel = OrbitComponents.createPanel(new HorizontalLayout());
        radioPanel.add(this.showPointCloudFilteredRadio, HorizontalLayout.place(0));
        radioPanel.add(this.showPointCloudFullRadio, HorizontalLayout.place(10));
        // The left border of 10 indents the Filtered and Full radios under the Point Cloud check
        // box they refine.
        radioPanel.setBorder(new EmptyBorder(0, 10, 0, 0));

        // Panel point sequence
        JPanel sequencePanel = OrbitComponents.createPanel(new HorizontalLayout());
        sequencePanel.add(this.pointSequenceLeftToRightRadio, HorizontalLayout.place(0));
        sequencePanel.add(this.pointSequenceMeasuredRadio, HorizontalLayout.place(10));
        // Same indentation for the two sequence radios under the point sequence label.
        sequencePanel.setBorder(new EmptyBorder(0, 10, 0, 0));

        // Color- OverlayNext panel
        JPanel overlayNextPanel = OrbitComponents.createPanel(new HorizontalLayout());
        overlayNextPanel.add(overlayNext, HorizontalLayout.place(0));
        overlayNextPanel.add(overlayNextColorButton.getComponent(), HorizontalLayout.place(10));

        // Color- OverlayPrevious panel
        JPanel overlayPreviousPanel = OrbitComponents.createPanel(new HorizontalLayout());
        overlayPreviousPanel.add(overlayPrevious, HorizontalLayout.place(0));
        overlayPreviousPanel.add(overlayPreviousColorButton.getComponent(), HorizontalLayout.place(10));

        // Panel box
        JPanel sideBarPanel = OrbitLookAndFeel.createSideBarPanel();
        sideBarPanel.setLayout(new VerticalLayout());
        // The range-of-interest check boxes are not created here but taken from the control
        // panel's component; their selection and enabling are driven through
        // selectViewSettingCheckBoxes and the enable/disable calls in the methods below.
        sideBarPanel.add(getRangeOfInterestComponent().getPanelViewSettingCheckBoxes(), VerticalLayout.place(0, true));
        sideBarPanel.add(showWidthObjects, VerticalLayout.place(5, true));
        sideBarPanel.add(showProfileBoundingBox, VerticalLayout.place(5, true));
        sideBarPanel.add(showPointCloud, VerticalLayout.place(5, true));
        // Point cloud options
        sideBarPanel.add(radioPanel, VerticalLayout.place(0, true));
        // Profile options
        sideBarPanel.add(showProfile, VerticalLayout.place(2, true));
        sideBarPanel.add(pointSequenceLabel, VerticalLayout.place(2, true));
        sideBarPanel.add(sequencePanel, VerticalLayout.place(0, true));
        sideBarPanel.add(showDistancesAndSlopes, VerticalLayout.place(2, true));
        // Overlay previous and next sections
        sideBarPanel.add(overlayNextPanel, VerticalLayout.place(5, true));
        sideBarPanel.add(overlayPreviousPanel, VerticalLayout.place(2, true));

        // Main component
        this.component = OrbitComponents.createPanel(new VerticalLayout(0, 0.0F));
        // The finished side bar is wrapped by ManageProjectUtils into the view-settings block
        // panel, and this outer panel is the one getComponent returns.
        this.component.add(ManageProjectUtils.getBlockPanelViewSettings(sideBarPanel), VerticalLayout.place(0, true));
    }

    /**
     * Get the RangeOfInterestComponent.
     *
     * @return RangeOfInterestComponent.
     */
    public final RangeOfInterestComponent getRangeOfInterestComponent() {
        // Pure delegation, so this panel keeps no reference of its own to the range-of-interest
        // component and always sees the control panel's current one.
        return controlPanel.getRangeOfInterestComponent();
    }

    /**
     * Get the component.
     *
     * @return Component.
     */
    public final JComponent getComponent() {
        // The same instance, built once in the constructor, is returned on every call.
        return component;
    }

    /**
     * Set the side bar panel.
     */
    public final void setPanel() {
        // Raised for the whole load so that colorChanged returns at once for any notification
        // caused by the setColor calls below; actionPerformed does not read this flag, and Swing's
        // setSelected on a button does not fire action events anyway.
        updating = true;

        // Data-type.
        final SectionsDataType dataType = controlPanel.getDataType();
        // Without a data type the controls fall back to fixed defaults: point cloud, bounding box
        // and profile on, width objects, overlays and distances off, Left-Right order and the
        // default overlay colours.
        if (dataType == null) {
            this.getRangeOfInterestComponent().selectViewSettingCheckBoxes();
            this.showPointCloud.setSelected(true);
            this.showWidthObjects.setSelected(false);
            this.showProfileBoundingBox.setSelected(true);
            this.showProfile.setSelected(true);

            this.pointSequenceLeftToRightRadio.setSelected(true);
            this.overlayNext.setSelected(false);
            this.overlayPrevious.setSelected(false);
            this.showDistancesAndSlopes.setSelected(false);
            // Color
            this.overlayNextColorButton.setColor(COLOR_OVERLAY_NEXT);
            this.overlayPreviousColorButton.setColor(COLOR_OVERLAY_PREVIOUS);
        } else {
            // Along a path every setting, including width objects, both overlays and their
            // colours, is read from the stored SettingsItem.
            if (controlPanel.isCrossSectionAlongPath()) {
                final SettingsItem settings = dataType.getSettingsItem();

                // Overlay next
                String overlayNext = settings.getOverlayNext();
                // Stored flags are strings and only an exact, case-sensitive "true" selects the
                // box, so null, "false", "TRUE" or " true" all leave it cleared; this matches the
                // "true"/"false" text the String getters below produce.
                if (overlayNext != null && overlayNext.equals("true")) {
                    this.overlayNext.setSelected(true);
                } else {
                    this.overlayNext.setSelected(false);
                }
                // Overlay previous
                String overlayPrevious = settings.getOverlayPrevious();
                if (overlayPrevious != null && overlayPrevious.equals("true")) {
                    this.overlayPrevious.setSelected(true);
                } else {
                    this.overlayPrevious.setSelected(false);
                }
                // Show distances and slopes.
                String showDistancesAndSlopes = settings.getShowDistancesAndSlopes();
                if (showDistancesAndSlopes != null && showDistancesAndSlopes.equals("true")) {
                    this.showDistancesAndSlopes.setSelected(true);
                } else {
                    this.showDistancesAndSlopes.setSelected(false);
                }
                // Show point cloud.
                String showPointCloud = settings.getShowPointCloud();
                if (showPointCloud != null && showPointCloud.equals("true")) {
                    this.showPointCloud.setSelected(true);
                } else {
                    this.showPointCloud.setSelected(false);
                }
                // Show width objects.
                String showWidthObjects = settings.getShowWidthObjects();
                if (showWidthObjects != null && showWidthObjects.equals("true")) {
                    this.showWidthObjects.setSelected(true);
                } else {
                    this.showWidthObjects.setSelected(false);
                }
                // Show profile bounding box.
                String showProfileBoundingBox = settings.getShowProfileBoundingBox();
                if (showProfileBoundingBox != null && showProfileBoundingBox.equals("true")) {
                    this.showProfileBoundingBox.setSelected(true);
                } else {
                    this.showProfileBoundingBox.setSelected(false);
                }
                // Show profile.
                String showProfile = settings.getShowProfile();
                if (showProfile != null && showProfile.equals("true")) {
                    this.showProfile.setSelected(true);
                } else {
                    this.showProfile.setSelected(false);
                }
                // Point sequence from left to right.
                String pointSequence = settings.getPointSequenceFromLeftToRight();
                // Anything other than exactly "true", a null value included, selects Measured;
                // because the radios share a group this also clears Left-Right.
                if (pointSequence != null && pointSequence.equals("true")) {
                    pointSequenceLeftToRightRadio.setSelected(true);
                } else {
                    pointSequenceMeasuredRadio.setSelected(true);
                }
                // Overlay next: Color
                String colorOverlayNextString = settings.getOverlayNextColor();
                // A null, empty or whitespace-only string such as "  " skips parsing and restores
                // the default colour; any other text goes to Colors.parseColor with the default as
                // its second argument.
                if (colorOverlayNextString != null && colorOverlayNextString.trim().length() != 0) {
                    // Parser
                    Color colorOverlayNext = Colors.parseColor(colorOverlayNextString, COLOR_OVERLAY_NEXT);
                    this.overlayNextColorButton.setColor(colorOverlayNext);
                } else {
                    this.overlayNextColorButton.setColor(COLOR_OVERLAY_NEXT);
                }
                // Overlay previous: Color
                String colorOverlayPreviousString = settings.getOverlayPreviousColor();
                // Same rule as the next-overlay colour, with the orange default.
                if (colorOverlayPreviousString != null && colorOverlayPreviousString.trim().length() != 0) {
                    // Parser
                    Color colorOverlayPrevious = Colors.parseColor(colorOverlayPreviousString, COLOR_OVERLAY_PREVIOUS);
                    this.overlayPreviousColorButton.setColor(colorOverlayPrevious);
                } else {
                    this.overlayPreviousColorButton.setColor(COLOR_OVERLAY_PREVIOUS);
                }
            } else {
                // Not along a path the settings item is still read for the display flags, but both
                // overlays are forced off and both colours reset to the defaults whatever is
                // stored; the width objects box is not read in this branch and keeps its current
                // state.
                final SettingsItem settings = dataType.getSettingsItem();

                // Overlay next/previous
                this.overlayNext.setSelected(false);
                this.overlayPrevious.setSelected(false);
                // Show distances and slopes.
                String showDistancesAndSlopes = settings.getShowDistancesAndSlopes();
                if (showDistancesAndSlopes != null && showDistancesAndSlopes.equals("true")) {
                    this.showDistancesAndSlopes.setSelected(true);
                } else {
                    this.showDistancesAndSlopes.setSelected(false);
                }
                // Show point cloud.
                String showPointCloud = settings.getShowPointCloud();
                if (showPointCloud != null && showPointCloud.equals("true")) {
                    this.showPointCloud.setSelected(true);
                } else {
                    this.showPointCloud.setSelected(false);
                }
                // Show profile bounding box.
                String showProfileBoundingBox = settings.getShowProfileBoundingBox();
                if (showProfileBoundingBox != null && showProfileBoundingBox.equals("true")) {
                    this.showProfileBoundingBox.setSelected(true);
                } else {
                    this.showProfileBoundingBox.setSelected(false);
                }
                // Show profile.
                String showProfile = settings.getShowProfile();
                if (showProfile != null && showProfile.equals("true")) {
                    this.showProfile.setSelected(true);
                } else {
                    this.showProfile.setSelected(false);
                }
                // Point sequence from left to right.
                String pointSequence = settings.getPointSequenceFromLeftToRight();
                if (pointSequence != null && pointSequence.equals("true")) {
                    pointSequenceLeftToRightRadio.setSelected(true);
                } else {
                    pointSequenceMeasuredRadio.setSelected(true);
                }

                // Overlay next: Color
                this.overlayNextColorButton.setColor(COLOR_OVERLAY_NEXT);
                // Overlay previous: Color
                this.overlayPreviousColorButton.setColor(COLOR_OVERLAY_PREVIOUS);
            }
        }

        // From here on, colour edits again reach the save-and-repaint path in colorChanged.
        updating = false;
    }

    /**
     * Enable / disable components.
     */
    public final void enabledComponents() {
        // Busy.
        if (controlPanel.busy()) {
            // View selection panel.
            this.getRangeOfInterestComponent().disabledViewSettingCheckBoxes();

            // While the control panel is busy, every control in the block is disabled but
            // selections are left untouched, unlike the no-data-type branch below, which also
            // forces Filtered.
            this.showPointCloud.setEnabled(false);
            this.showWidthObjects.setEnabled(false);
            this.showProfileBoundingBox.setEnabled(false);
            this.showProfile.setEnabled(false);
            // Point sequence
            this.pointSequenceLabel.setEnabled(false);
            this.pointSequenceLeftToRightRadio.setEnabled(false);
            this.pointSequenceMeasuredRadio.setEnabled(false);
            // Overlay
            this.overlayNext.setEnabled(false);
            this.overlayPrevious.setEnabled(false);
            this.showDistancesAndSlopes.setEnabled(false);
            // Color
            this.overlayNextColorButton.enabled(false);
            this.overlayPreviousColorButton.enabled(false);
            // Point cloud: Filtered
            this.showPointCloudFilteredRadio.setEnabled(false);
            this.showPointCloudFullRadio.setEnabled(false);
        }
        // Not busy.
        else {
            // Data-type.
            final SectionsDataType dataType = controlPanel.getDataType();
            if (dataType == null) {
                // View selection panel.
                this.getRangeOfInterestComponent().disabledViewSettingCheckBoxes();

                // No data type: the same lockdown as the busy case, plus the point-cloud tooltip
                // is cleared and Filtered is selected.
                this.showPointCloud.setEnabled(false);
                this.showWidthObjects.setEnabled(false);
                this.showProfileBoundingBox.setEnabled(false);
                this.showProfile.setEnabled(false);
                // Point sequence
                this.pointSequenceLabel.setEnabled(false);
                this.pointSequenceLeftToRightRadio.setEnabled(false);
                this.pointSequenceMeasuredRadio.setEnabled(false);
                // Overlay
                this.overlayNext.setEnabled(false);
                this.overlayPrevious.setEnabled(false);
                this.showDistancesAndSlopes.setEnabled(false);
                // Color
                this.overlayNextColorButton.enabled(false);
                this.overlayPreviousColorButton.enabled(false);

                this.showPointCloud.setToolTipText(null);
                // Point cloud: Filtered
                this.showPointCloudFilteredRadio.setSelected(true);
                this.showPointCloudFilteredRadio.setEnabled(false);
                this.showPointCloudFullRadio.setEnabled(false);
            } else {
                // View selection panel.
                this.getRangeOfInterestComponent().enabledViewSettingCheckBoxes(controlPanel.getPathDataSet() != null, false, false, false, false);

                // Enable width objects check box.
                showWidthObjects.setEnabled(false);
                int widthOption;
                // Width objects are offered only along a path with width option 2 or 3. Because &&
                // short-circuits, getWidthOption is read only when the path test passes; along a
                // path with option 1 the box stays disabled.
                if (controlPanel.isCrossSectionAlongPath() && ((widthOption = dataType.getWidthOption()) == 2 || widthOption == 3)) {
                    showWidthObjects.setEnabled(true);
                }

                // Sections.
                if (controlPanel.getSectionsManager().hasSections()) {
                    // With sections present the bounding box is always usable, while profile,
                    // sequence, distances and overlay controls start disabled and are re-enabled
                    // below only for a selected section.
                    this.showProfileBoundingBox.setEnabled(true);
                    this.showProfile.setEnabled(false);
                    // Point sequence
                    this.pointSequenceLabel.setEnabled(false);
                    this.pointSequenceLeftToRightRadio.setEnabled(false);
                    this.pointSequenceMeasuredRadio.setEnabled(false);
                    // Compute distances and slopes.
                    this.showDistancesAndSlopes.setEnabled(false);
                    // Overlay
                    this.overlayNext.setEnabled(false);
                    this.overlayPrevious.setEnabled(false);
                    this.overlayNextColorButton.enabled(false);
                    this.overlayPreviousColorButton.enabled(false);
                    // Section.
                    final Section section = controlPanel.getSelectedSection();
                    if (section != null) {
                        // Profile
                        final ProfileObject profile = section.getProfileObject();
                        if (profile != null) {
                            // Profile, sequence and distance controls require a profile whose OVF
                            // file name is set; a profile object without one leaves them disabled.
                            if (profile.getProfileOvfFileName() != null) {
                                // Show profile.
                                this.showProfile.setEnabled(true);
                                // Point sequence
                                this.pointSequenceLabel.setEnabled(true);
                                this.pointSequenceLeftToRightRadio.setEnabled(true);
                                this.pointSequenceMeasuredRadio.setEnabled(true);
                                // Compute distances and slopes.
                                this.showDistancesAndSlopes.setEnabled(true);
                            }
                        }

                        // Enable overlay's.
                        if (controlPanel.isCrossSectionAlongPath()) {
                            // Overlays of the next and previous section, with their colour
                            // buttons, are offered only along a path and only when a section is
                            // selected.
                            this.overlayNext.setEnabled(true);
                            this.overlayPrevious.setEnabled(true);
                            this.overlayNextColorButton.enabled(true);
                            this.overlayPreviousColorButton.enabled(true);
                        } else {
                            this.overlayNext.setEnabled(false);
                            this.overlayPrevious.setEnabled(false);
                            this.overlayNextColorButton.enabled(false);
                            this.overlayPreviousColorButton.enabled(false);
                        }
                    }

                    // Point cloud.
                    this.showPointCloud.setEnabled(false);
                    // The point cloud is first reset to disabled, with no tooltip and Full
                    // selected; the block below overrides this only when a selected section has a
                    // profile.
                    this.showPointCloud.setToolTipText(null);
                    // Point cloud: Filtered
                    this.showPointCloudFullRadio.setSelected(true);
                    this.showPointCloudFilteredRadio.setEnabled(false);
                    this.showPointCloudFullRadio.setEnabled(false);

                    if (section != null) {
                        final ProfileObject profile = section.getProfileObject();
                        if (profile != null) {
                            // The box becomes usable only if the profile has a selection-ops file
                            // name, but the point-count tooltip is set for any profile, e.g.
                            // "250000 points to show" with the default text.
                            this.showPointCloud.setEnabled(profile.getSelectionOpsFileName() != null);
                            final int sizeCloudPoints = profile.sizeCloudPoints();
                            this.showPointCloud.setToolTipText(sizeCloudPoints + " " + Settings.getLanguage("cross_sections.view_settings.panel.tooltip.points", "points to show"));
                            // Above 100000 points the Filtered/Full choice is offered with
                            // Filtered preselected; at or below it, e.g. 100000 or 8000 points,
                            // Full stays selected and both radios stay disabled. This runs on
                            // every call, so each call selects Filtered again for a large cloud.
                            if (sizeCloudPoints > 100000) {
                                this.showPointCloudFilteredRadio.setSelected(true);
                                this.showPointCloudFilteredRadio.setEnabled(true);
                                this.showPointCloudFullRadio.setEnabled(true);
                            }
                        }
                    }
                }
                // No-sections.
                else {
                    // No sections: everything in this block is disabled, while the
                    // range-of-interest and width-object settings made above stand as set.
                    this.showPointCloud.setEnabled(false);
                    this.showProfileBoundingBox.setEnabled(false);
                    this.showProfile.setEnabled(false);
                    // Point sequence
                    this.pointSequenceLabel.setEnabled(false);
                    this.pointSequenceLeftToRightRadio.setEnabled(false);
                    this.pointSequenceMeasuredRadio.setEnabled(false);
                    // Compute distances and slopes.
                    this.showDistancesAndSlopes.setEnabled(false);
                    // Overlay
                    this.overlayNext.setEnabled(false);
                    this.overlayPrevious.setEnabled(false);
                    this.overlayNextColorButton.enabled(false);
                    this.overlayPreviousColorButton.enabled(false);
                    // Point cloud: Filtered
                    this.showPointCloudFilteredRadio.setEnabled(false);
                    this.showPointCloudFullRadio.setEnabled(false);
                }
            }
        }
    }

    /**
     * Get show point cloud.
     *
     * @return Show point cloud.
     */
    public final String getShowPointCloud() {
        // Concatenating with the empty string yields exactly "true" or "false", the form setPanel
        // compares against; the boolean method below reads the same box.
        return "" + this.showPointCloud.isSelected();
    }

    /**
     * Get show point cloud.
     *
     * @return Show point cloud.
     */
    public final boolean showPointCloud() {
        return this.showPointCloud.isSelected();
    }

    /**
     * Get show point cloud: filtered.
     *
     * @return Show point cloud:filtered.
     */
    public final boolean showPointCloudFiltered() {
        // Reads the radio directly, so it reports the selection even while the radios are
        // disabled, e.g. Filtered after enabledComponents preselected it for a large cloud.
        return this.showPointCloudFilteredRadio.isSelected();
    }

    /**
     * Get overlay next.
     *
     * @return Overlay next.
     */
    public final String getOverlayNext() {
        // String form, "true" or "false", of the next-overlay box, matching what setPanel reads
        // back from the settings.
        return "" + this.overlayNext.isSelected();
    }

    /**
     * Get overlay next.
     *
     * @return Overlay next.
     */
    public final boolean isOverlayNext() {
        // Boolean form of the same next-overlay box.
        return this.overlayNext.isSelected();
    }

    /**
     * Get overlay next color.
     *
     * @return Overlay next color.
     */
    public final String getOverlayNextColor() {
        // Serialises the button's current colour with Colors.toString; setPanel turns the stored
        // text back into a colour through Colors.parseColor.
        return Colors.toString(this.overlayNextColorButton.getColor());
    }

    /**
     * Get overlay next color.
     *
     * @return Overlay next color.
     */
    public final Color getColorOverlayNext() {
        // Colour object form of the value that getOverlayNextColor serialises.
        return this.overlayNextColorButton.getColor();
    }

    /**
     * Get overlay previous.
     *
     * @return Overlay previous.
     */
    public final String getOverlayPrevious() {
        // String form, "true" or "false", of the previous-overlay box.
        return "" + this.overlayPrevious.isSelected();
    }

    /**
     * Get overlay previous.
     *
     * @return Overlay previous.
     */
    public final boolean isOverlayPrevious() {
        // Boolean form of the same previous-overlay box.
        return this.overlayPrevious.isSelected();
    }

    /**
     * Get overlay previous color.
     *
     * @return Overlay previous color.
     */
    public final String getOverlayPreviousColor() {
        // Serialised previous-overlay colour, read back by setPanel with the orange default as
        // fallback argument.
        return Colors.toString(this.overlayPreviousColorButton.getColor());
    }

    /**
     * Get overlay previous color.
     *
     * @return Overlay previous color.
     */
    public final Color getColorOverlayPrevious() {
        // Colour object form of the value that getOverlayPreviousColor serialises.
        return this.overlayPreviousColorButton.getColor();
    }

    /**
     * Get show distances and slopes.
     *
     * @return Show distances and slopes.
     */
    public final String getShowDistancesAndSlopes() {
        // "true" or "false" text of the distances-and-slopes box, matching setPanel's exact
        // comparison.
        return "" + this.showDistancesAndSlopes.isSelected();
    }

    /**
     * Get show distances and slopes.
     *
     * @return Show distances and slopes.
     */
    public final boolean showDistancesAndSlopes() {
        // Boolean form of the same box.
        return this.showDistancesAndSlopes.isSelected();
    }

    /**
     * Get show paths.
     *
     * @return Show paths.
     */
    public final boolean showPaths() {
        // Path visibility is held by the range-of-interest check boxes, not by this panel, so the
        // answer is delegated there.
        return this.getRangeOfInterestComponent().showPaths();
    }

    /**
     * Get show width objects.
     *
     * @return Show width objects.
     */
    public final String getShowWidthObjects() {
        // "true" or "false" text of the width-objects box; setPanel reads it back only along a
        // path.
        return "" + this.showWidthObjects.isSelected();
    }

    /**
     * Get show width objects.
     *
     * @return Show width objects.
     */
    public final boolean showWidthObjects() {
        // Boolean form of the same box.
        return this.showWidthObjects.isSelected();
    }

    /**
     * Get show profile bounding box.
     *
     * @return Show profile bounding box.
     */
    public final String getShowProfileBoundingBox() {
        // "true" or "false" text of the bounding-box check box.
        return "" + this.showProfileBoundingBox.isSelected();
    }

    /**
     * Get show profile bounding box.
     *
     * @return Show profile bounding box.
     */
    public final boolean showProfileBoundingBox() {
        // Boolean form of the same box.
        return this.showProfileBoundingBox.isSelected();
    }

    /**
     * Get show profile.
     *
     * @return Show profile.
     */
    public final String getShowProfile() {
        // "true" or "false" text of the profile check box.
        return "" + this.showProfile.isSelected();
    }

    /**
     * Get show profile.
     *
     * @return Show profile.
     */
    public final boolean showProfile() {
        // Boolean form of the same box.
        return this.showProfile.isSelected();
    }

    /**
     * Get point sequence from left to right.
     *
     * @return Point sequence from left to right.
     */
    public final String getPointSequenceFromLeftToRight() {
        // The empty string comes last here but gives the same "true"/"false" text; "false" means
        // Measured is selected, since the two radios share a group.
        return pointSequenceLeftToRightRadio.isSelected() + "";
    }

    /**
     * Get point sequence from left to right.
     *
     * @return Point sequence from left to right.
     */
    public final boolean pointSequenceFromLeftToRight() {
        // Boolean form; false means the Measured radio holds the selection.
        return pointSequenceLeftToRightRadio.isSelected();
    }

    /**
     * Dispatches on the identity of the event source. Every branch saves properties with false
     * before redrawing, so the stored settings already hold the new state when the viewers
     * repaint; every branch but the point cloud calls repaintAll(true).
     */
    @Override
    public final void actionPerformed(ActionEvent event) {
        // Toggling the point cloud is the only case that repaints just the section viewer and then
        // calls prepareViewers instead of repainting everything.
        if (this.showPointCloud == event.getSource()) {
            this.controlPanel.saveProperties(false);
            this.controlPanel.repaintSectionViewer(true);
            this.controlPanel.prepareViewers();
        } else if (this.overlayNext == event.getSource()) {
            this.controlPanel.saveProperties(false);
            this.controlPanel.repaintAll(true);
        } else if (this.overlayPrevious == event.getSource()) {
            this.controlPanel.saveProperties(false);
            this.controlPanel.repaintAll(true);
        } else if (this.showDistancesAndSlopes == event.getSource()) {
            this.controlPanel.saveProperties(false);
            this.controlPanel.repaintAll(true);
        } else if (this.showWidthObjects == event.getSource()) {
            this.controlPanel.saveProperties(false);
            this.controlPanel.repaintAll(true);
        } else if (this.showProfileBoundingBox == event.getSource()) {
            this.controlPanel.saveProperties(false);
            this.controlPanel.repaintAll(true);
        } else if (this.showProfile == event.getSource()) {
            this.controlPanel.saveProperties(false);
            this.controlPanel.repaintAll(true);
        } else if (this.showPointCloudFilteredRadio == event.getSource()) {
            // The point-cloud and sequence radios each have their own branch, though all four do
            // the same save and full repaint.
            this.controlPanel.saveProperties(false);
            this.controlPanel.repaintAll(true);
        } else if (this.showPointCloudFullRadio == event.getSource()) {
            this.controlPanel.saveProperties(false);
            this.controlPanel.repaintAll(true);
        } else if (this.pointSequenceLeftToRightRadio == event.getSource()) {
            this.controlPanel.saveProperties(false);
            this.controlPanel.repaintAll(true);
        } else if (this.pointSequenceMeasuredRadio == event.getSource()) {
            this.controlPanel.saveProperties(false);
            this.controlPanel.repaintAll(true);
        }
    }

    /**
     * Reached for edits on either colour button; unlike actionPerformed, it repaints with
     * repaintAll(false).
     */
    @Override
    public final void colorChanged(OColorButton source, Color newColor) {
        // Ignores notifications while setPanel is loading, so applying a stored or default colour
        // is not saved straight back.
        if (updating) {
            return;
        }

        // Overlay next.
        if (source == this.overlayNextColorButton) {
            // Changes arriving while the button's component is disabled, as enabledComponents
            // leaves it whenever overlays are not offered, are dropped without saving or
            // repainting.
            if (!this.overlayNextColorButton.getComponent().isEnabled()) {
                return;
            }

            // Repaint.
            this.controlPanel.saveProperties(false);
            this.controlPanel.repaintAll(false);
        }
        // Overlay previous.
        else if (source == this.overlayPreviousColorButton) {
            // Same guard for the previous-overlay button before its save and repaint.
            if (!this.overlayPreviousColorButton.getComponent().isEnabled()) {
                return;
            }

            // Repaint.
            this.controlPanel.saveProperties(false);
            this.controlPanel.repaintAll(false);
        }
    }
}
