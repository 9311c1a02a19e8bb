/*
 * Builds the three side panels (Profiles, Slopes, Delivery) of a cross-section tool and turns
 * their button events into calls on the shared ControlPanel, which holds the data type, the
 * selected section and the flags for running tasks. Every button, radio and checkbox is registered
 * with this object as its listener, and actionPerformed tells the sources apart by identity.
 * enabledComponents reads the ControlPanel state to enable or disable each control and, for each
 * long task, to swap its button panel for the matching progress panel. Cancel buttons ask a
 * progress monitor to cancel and stay disabled until the matching reset method restores them.
 * Reports go out through ReportManager, which calls back into createReport(IReportListener,
 * ReportComponent) to fill in one section's data.
 */
package com.torvibex.app.ext.cross_sections.control;

import com.torvibex.app.ext.cross_sections.datatype.SectionsDataType;
import com.torvibex.app.ext.cross_sections.delivery.ExportSection;
import com.torvibex.app.ext.cross_sections.delivery.ReportSection;
import com.torvibex.app.ext.cross_sections.model.CrossSectionDetector;
import com.torvibex.app.ext.cross_sections.models.Section;
import com.torvibex.core.report.ReportManager;
import com.torvibex.core.report.model.ReportComponent;
import com.torvibex.core.report.publics.IReportListener;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.model.DetectorAllParametersWindow;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.block.BlockPanel;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

/**
 * Main panel of the extension, it contains the JToggleButton to draw a profile
 * and the information concerning the profile.
 */
public final class ProcessPanel implements IReportListener, ActionListener {

        /**
         * Control Panel to communicate with other panels
         */
        private ControlPanel controlPanel;

        //****************TAB****************************************************
        /**
         * Panel containing the profiles panel
         */
        private JPanel profilesPanel;

        /**
         * Panel containing the slopes panel
         */
        private JPanel slopesPanel;

        /**
         * Panel containing the export panel
         */
        private JPanel deliveryPanel;

        //**************PROFILE PANEL************************************************ 
        /**
         * Toggle button to start or stop drawing a profile
         */
        private JToggleButton drawProfileButton;

        /**
         * Button to generate a profile of the selected point
         */
        private JButton prepareOneProfileButton;

        /**
         * Button to delete one profile
         */
        private JButton deleteProfileButton;

        //***************EXPORT PANEL*************************************
        /**
         * Radio Button to export all cross sections
         */
        private JRadioButton allSectionsRadio;

        /**
         * Radio Button to export the selected section
         */
        private JRadioButton currentSectionRadio;

        /**
         * Group the radio button togeher
         */
        private ButtonGroup sectionsGroup;

        /**
         * Export the profile / profiles
         */
        private JButton exportButton;

        /**
         * Report manager
         */
        private ReportManager reportManager;
        /**
         * Button supplied by reportManager for the "report_type_profile" type. Every use checks it
         * for null, so when it is absent it is never enabled and never added to the export actions
         * panel.
         */
        private JButton reportButton;

        /**
         * Point cloud CheckBox
         */
        private JCheckBox pointCloudCheckBox;

        /**
         * Label giving info about the profile points
         */
        private JLabel pointsLabel;

        /**
         * Computed number of profile points
         */
        private JLabel pointCountLabel;
        /**
         * Icon button that opens or closes parametersWindow; it shares that toggle behaviour with
         * allParametersTextButton in actionPerformed.
         */
        private JButton allParametersButton;
        /**
         * Text version of allParametersButton, with the same toggle behaviour and the same
         * enabling rules.
         */
        private JButton allParametersTextButton;
        /**
         * Null when no parameters window is held. actionPerformed sets it when a window is built
         * and clears it when a visible window is closed.
         */
        private DetectorAllParametersWindow parametersWindow;
        /**
         * Handed to PropertiesUtils.fillParameters together with profileSettingsPanel and both
         * parameter buttons.
         */
        private JPanel parametersContainer;

        /**
         * Progress bar for the prepare all profile button
         */
        private ToolProgressBar prepareAllProgressBar;

        /**
         * Prepare all profiles button
         */
        private JButton prepareAllButton;

        /**
         * Cancel prepare all profiles button
         */
        private JButton cancelPrepareAllButton;

        /**
         * Panel for the prepare all profiles button
         */
        private JPanel prepareAllButtonPanel;

        /**
         * Panel that involve the prepare all profiles task bar
         */
        private JPanel prepareAllProgressPanel;

        /**
         * Progress bar of the panel prepare one profile
         */
        private ToolProgressBar prepareOneProgressBar;

        /**
         * Cancel prepare one button
         */
        private JButton cancelPrepareOneButton;

        /**
         * Panel to involve the prepare one profile button
         */
        private JPanel prepareOneButtonPanel;

        /**
         * Panel to hold the progress bar of the profile preparing
         */
        private JPanel prepareOneProgressPanel;
        /**
         * Bar whose monitor goes to controlPanel.calculateAllSlopes; the cancel handler and
         * resetButtonCancelCalculateAllSlopes use the same monitor.
         */
        private ToolProgressBar slopesProgressBar;
        /**
         * Starts the slopes task. It is enabled only when a data type is loaded, the control panel
         * is not busy and the sections manager has sections.
         */
        private JButton calculateSlopesButton;
        /**
         * Asks the slopes monitor to cancel. It then stays disabled until
         * resetButtonCancelCalculateAllSlopes enables it again.
         */
        private JButton cancelSlopesButton;
        /**
         * Shown in slopesActionsPanel while no slope calculation is running.
         */
        private JPanel slopesButtonPanel;
        /**
         * Cancel button plus slopes bar, shown in slopesActionsPanel while
         * controlPanel.calculatingAllSlopes() is true.
         */
        private JPanel slopesProgressPanel;

        /**
         * Export selected sections
         */
        private ExportSection exportSection;
        /**
         * One bar shared by every ExportSection created here. It replaces the export and report
         * buttons in exportActionsPanel while controlPanel.exportingProfiles() is true.
         */
        private ToolProgressBar exportProgressBar;

        //**********GLOBAL***********************************************************
        /**
         * Panel which contains the prepare all profiles button or its progress bar
         */
        private JPanel profileActionsPanel;

        /**
         * Panel containing the task bar and the button stop
         */
        private JPanel oneProfileActionsPanel;
        /**
         * Holds either slopesButtonPanel or slopesProgressPanel. enabledComponents empties and
         * refills it on every call.
         */
        private JPanel slopesActionsPanel;

        /**
         * Holds either exportProgressBar or the export and report buttons, and is rebuilt the same
         * way as the other action panels.
         */
        private JPanel exportActionsPanel;

        /**
         * Target of fillParameters, and also handed to the all-parameters window when that window
         * is built.
         */
        private JPanel profileSettingsPanel;


        /**
         * Constructor of the class
         *
         * @param controlPanel
         */
        public ProcessPanel(ControlPanel controlPanel) {
                // Every method below reads state or starts work through this reference, so the
                // panel cannot work without it.
                this.controlPanel = controlPanel;


                // The label of this toggle is set by clearToggleButtons to match its selected
                // state.
                drawProfileButton = OrbitComponents.createToggleButton(
                        OrbitNaming.getDrawText());
                drawProfileButton.addActionListener(this);


                prepareOneProfileButton = OrbitComponents.createButton(OrbitNaming.getGenerateText());
                prepareOneProfileButton.addActionListener(this);

                deleteProfileButton = OrbitComponents.createButton(OrbitNaming.getClearText());
                deleteProfileButton.addActionListener(this);

                // Registered with this object as its listener; actionPerformed recognises the
                // button by reference.
                exportButton = ManageProjectUtils.getExportButton(this);

                reportManager = new ReportManager();
                // The type key passed here is the one checked again in both createReport methods.
                reportButton = reportManager.getReportButton("report_type_profile", this);

                pointCloudCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("cross_sections.process.panel.checkbox.export.pointcloud", "Point Cloud"));
                pointCloudCheckBox.addActionListener(this);

                pointsLabel = OrbitComponents.createLabel(Settings.getLanguage("cross_sections.process.panel.label.points", "points"));
                pointCountLabel = OrbitComponents.createLabel("");

                allSectionsRadio = OrbitComponents.createRadioButton(Settings.getLanguage("cross_sections.process.panel.radiobutton.all", "All sections"));
                allSectionsRadio.addActionListener(this);

                currentSectionRadio = OrbitComponents.createRadioButton(Settings.getLanguage("cross_sections.process.panel.radiobutton.current_section", "Current"));
                currentSectionRadio.addActionListener(this);

                // Grouping the radios makes them exclusive, and it lets setPanel clear both at
                // once with clearSelection when no data type is loaded.
                sectionsGroup = new ButtonGroup();
                sectionsGroup.add(allSectionsRadio);
                sectionsGroup.add(currentSectionRadio);
                // Created once and reused by every export, so successive exports all report to
                // this same bar.
                exportProgressBar = new ToolProgressBar();



                // The three action panels start empty; they get content only when
                // enabledComponents runs.
                profileActionsPanel = OrbitComponents.createPanel(new VerticalLayout());
                oneProfileActionsPanel = OrbitComponents.createPanel(new VerticalLayout());
                slopesActionsPanel =  OrbitComponents.createPanel(new VerticalLayout());
        
                //ALL PARAMETERS Window
                allParametersButton = OrbitComponents.createAllParameterButton(this);
                allParametersTextButton = OrbitComponents.createAllParameterButtonWithText(this);
                parametersContainer = OrbitComponents.createPanel(new BorderLayout());
                // Vertical layout with a gap of 5; the detector's parameter controls are placed
                // here by fillParameters.
                profileSettingsPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0f));

                //***
                //PROFILES PANEL
                //***

                // Prepare all profiles panel
                prepareAllButton = OrbitComponents.createButton(Settings.getLanguage("cross_sections.process.panel.button.prepare_all_profiles", "Prepare All Profiles"));
                prepareAllButton.addActionListener(this);
                // All three cancel buttons come from the same factory with this object as
                // listener. actionPerformed tells them apart only by identity.
                cancelPrepareAllButton = ManageProjectUtils.getCancelButton(this);
                prepareAllProgressBar = new ToolProgressBar();
                prepareAllButtonPanel = ManageProjectUtils.getButtonPanel();
                prepareAllButtonPanel.add(prepareAllButton);
                // Temporary holder reused for each cancel-button wrapper; only the progress panel
                // built around it is kept.
                JPanel p;
                p = ManageProjectUtils.getButtonPanel();
                p.add(cancelPrepareAllButton);
                // Pairs the cancel button with the progress bar. enabledComponents shows this
                // panel instead of prepareAllButtonPanel while all profiles are being prepared.
                prepareAllProgressPanel = ManageProjectUtils.getProgressPanel(p, prepareAllProgressBar);

                // One profile preparation panel
                cancelPrepareOneButton = ManageProjectUtils.getCancelButton(this);
                prepareOneProgressBar = new ToolProgressBar();
                p = ManageProjectUtils.getButtonPanel();
                p.add(cancelPrepareOneButton);
                // Shown in place of prepareOneButtonPanel while one profile is being prepared, so
                // the draw, generate, clear and count controls are hidden during that task.
                prepareOneProgressPanel = ManageProjectUtils.getProgressPanel(p, prepareOneProgressBar);


                //***
                // SLOPES PANEL
                //***
                calculateSlopesButton = OrbitComponents.createButton(Settings.getLanguage("cross_sections.process.panel.button.calculate_slopes", "Calculate Slopes"));
                calculateSlopesButton.addActionListener(this);
                cancelSlopesButton = ManageProjectUtils.getCancelButton(this);
                slopesProgressBar = new ToolProgressBar();
                slopesButtonPanel = ManageProjectUtils.getButtonPanel();
                slopesButtonPanel.add(calculateSlopesButton);
                p = ManageProjectUtils.getButtonPanel();
                p.add(cancelSlopesButton);
                slopesProgressPanel = ManageProjectUtils.getProgressPanel(p, slopesProgressBar);

                //****
                // EXPORT PANEL
                //****
                exportActionsPanel = ManageProjectUtils.getButtonPanel();
                // Current is placed first and All at an offset of 10 in a horizontal row on the
                // delivery panel.
                JPanel radioButtonPanel = OrbitComponents.createPanel(new HorizontalLayout());
                radioButtonPanel.add(currentSectionRadio, HorizontalLayout.place(0));
                radioButtonPanel.add(allSectionsRadio, HorizontalLayout.place(10));

                // Centered flow with 3-pixel gaps. The point count and its "point"/"points" word
                // sit right after the buttons, so they read as one phrase, for example "12
                // points".
                prepareOneButtonPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 3, 0));
                 prepareOneButtonPanel.add(drawProfileButton);
                 prepareOneButtonPanel.add(prepareOneProfileButton);
                 prepareOneButtonPanel.add(deleteProfileButton);
                 prepareOneButtonPanel.add(pointCountLabel);
                 prepareOneButtonPanel.add(pointsLabel);
                 
                // Stacks the parameter settings, then the prepare-all actions, then the
                // one-profile actions, with the vertical gaps given by each place call.
                JPanel profilesSidePanel = OrbitLookAndFeel.createSideBarPanel();
                profilesSidePanel.setLayout(new VerticalLayout(0, 0.5f));
                profilesSidePanel.add(profileSettingsPanel, VerticalLayout.place(0, true));
                profilesSidePanel.add(profileActionsPanel,  VerticalLayout.place(5, true));
                profilesSidePanel.add(oneProfileActionsPanel, VerticalLayout.place(2, true));
                
                
                JPanel slopesSidePanel = OrbitLookAndFeel.createSideBarPanel();
                slopesSidePanel.setLayout(new VerticalLayout(0, 0.5f));
                slopesSidePanel.add(slopesActionsPanel, VerticalLayout.place(5, true));
                
                JPanel deliverySidePanel = OrbitLookAndFeel.createSideBarPanel();
                deliverySidePanel.setLayout(new VerticalLayout());
                // The delivery panel stacks the point cloud option, the section-scope radios and
                // the export actions, in that order.
                deliverySidePanel.add(pointCloudCheckBox, VerticalLayout.place(0, true));
                deliverySidePanel.add(radioButtonPanel, VerticalLayout.place(2, true));
                deliverySidePanel.add(exportActionsPanel, VerticalLayout.place(5, true));
                
                // Each side panel is wrapped in a titled block; only the resulting JPanel is kept
                // and exposed through the getters.
                profilesPanel = new BlockPanel(Settings.getLanguage("cross_sections.process.panel.label.profiles", "Profiles"), profilesSidePanel).getPanel();
                slopesPanel = new BlockPanel(Settings.getLanguage("cross_sections.process.panel.label.slopes", "Slopes"), slopesSidePanel).getPanel();
                deliveryPanel = new BlockPanel(Settings.getLanguage("cross_sections.process.panel.label.delivery", "Delivery"), deliverySidePanel).getPanel();
    
        }

        /**
         * Return the profiles panel.
         *
         * @return
         */
        public final JPanel getProfilesPanel() {
                // Returns the block built in the constructor, so every call gives the same
                // instance.
                return profilesPanel;
        }

        public final JPanel getSlopesPanel() {
                return slopesPanel;
        }

        public final JPanel getDeliveryPanel() {
                return deliveryPanel;
        }

        /**
         * Update Process panel when user changes its selection (selected table)
         */
        public final void setPanel() {
                // With no data type the toggle, checkbox and radio choice are reset. Otherwise a
                // default radio is chosen. With no selected section, All is chosen when the cross
                // section runs along a path and Current otherwise. With a selected section, All is
                // chosen only when the sections manager reports no sections, and Current in every
                // other case.
                SectionsDataType dataType = controlPanel.getDataType();
                if (dataType == null) {
                        clearToggleButtons(false);
                        pointCloudCheckBox.setSelected(false);
                        sectionsGroup.clearSelection();
                } else {
                        Section selectedSection = controlPanel.getSectionTab().getSelectedSection();
                        if (selectedSection == null) {
                                if (controlPanel.isCrossSectionAlongPath()) {
                                allSectionsRadio.setSelected(true);
                                } else {
                                currentSectionRadio.setSelected(true);
                                }
                        } else {
                                if (!controlPanel.getSectionsManager().hasSections()) {
                                allSectionsRadio.setSelected(true);
                                } else {
                                allSectionsRadio.setSelected(false);
                                currentSectionRadio.setSelected(true);
                                }
                        }
                        // Load the detector parameters from the data type's parameters file
                        CrossSectionDetector cd = dataType.getDetector();
                        // Reloads the detector from its parameters file each time the selection
                        // changes, so its controls show that data type's stored values.
                        cd.setParametersAndComponentsWithFile(dataType.getParametersFile());
                }
                // Runs on both branches, so the point count is cleared when no data type is loaded
                // and recounted otherwise.
                setLabelProfilePoints();
        }
        /**
         * Function called to display the parameter panel for the profil settings
         */
        public final void fillParameters(){
           // Stays null when no data type is loaded, and PropertiesUtils.fillParameters then gets
           // no detector panel.
           JPanel detectorPanel = null;
                if (controlPanel.getDataType() != null) {
                        CrossSectionDetector rd = controlPanel.getDataType().getDetector();
                        detectorPanel = rd.getParameterDetectorPanel();
                }
                PropertiesUtils.fillParameters(profileSettingsPanel, parametersContainer, detectorPanel, allParametersButton, allParametersTextButton);
        }
        /**
         * Clear the Process panel
         */
        public final void clearPanel() {
                clearToggleButtons(false);
                setLabelProfilePoints();
        }

        /**
         * Set the label number of profile points.
         */
        public final void setLabelProfilePoints() {
                // Both labels are emptied without a data type. Otherwise the count comes from the
                // section tab and picks singular or plural, for example 1 gives "1 point" while 0
                // or 3 give "0 points" or "3 points".
                SectionsDataType dataType = controlPanel.getDataType();
                if (dataType == null) {
                        pointCountLabel.setText("");
                        pointsLabel.setText("");
                } else {
                        int profilePoints = controlPanel.getSectionTab().countProfilePoints();
                        pointCountLabel.setText("" + profilePoints);
                        if (profilePoints == 1) {
                                pointsLabel.setText(Settings.getLanguage("cross_sections.process.panel.label.point", "point"));
                        } else {
                                pointsLabel.setText(Settings.getLanguage("cross_sections.process.panel.label.points", "points"));
                        }
                }
        }

        /**
         * Enable or disable buttons, radiobuttons and checkbox according to the
         * defined rules.
         */
        public final void enabledComponents() {

                // While the control panel is busy, every control is disabled, along with the
                // detector's own components and any open parameters window, so no second task can
                // start.
                if (controlPanel.busy()) {
                        // Prepare All profiles
                        prepareAllButton.setEnabled(false);
                        // Calculate all slopes
                        calculateSlopesButton.setEnabled(false);
                        drawProfileButton.setEnabled(false);
                        prepareOneProfileButton.setEnabled(false);
                        deleteProfileButton.setEnabled(false);
                        exportButton.setEnabled(false);
                        if (reportButton != null) {
                                reportButton.setEnabled(false);
                        }
                        allSectionsRadio.setEnabled(false);
                        currentSectionRadio.setEnabled(false);
                        pointCloudCheckBox.setEnabled(false);
                        pointsLabel.setEnabled(false);
                        pointCountLabel.setEnabled(false);

                        allParametersButton.setEnabled(false);
                        allParametersTextButton.setEnabled(false);
                        
                        if (controlPanel.getDataType() != null) {
                                CrossSectionDetector rd = controlPanel.getDataType().getDetector();
                                rd.disabledComponents();
                        }
                        if (parametersWindow != null) {
                                this.parametersWindow.disabledParameterComponentsInThisWindow();
                        }
                } else {
                        SectionsDataType dataType = controlPanel.getDataType();


                        // No data type: the same controls are disabled, but the detector and the
                        // parameters window are not touched because there is no detector to reach.
                        if (dataType == null) {

                                prepareAllButton.setEnabled(false);
                                calculateSlopesButton.setEnabled(false);
                                drawProfileButton.setEnabled(false);
                                prepareOneProfileButton.setEnabled(false);
                                deleteProfileButton.setEnabled(false);
                                exportButton.setEnabled(false);
                                if (reportButton != null) {
                                        reportButton.setEnabled(false);
                                }
                                allSectionsRadio.setEnabled(false);
                                currentSectionRadio.setEnabled(false);
                                pointCloudCheckBox.setEnabled(false);
                                pointsLabel.setEnabled(false);
                                pointCountLabel.setEnabled(false);
                                allParametersButton.setEnabled(false);
                                allParametersTextButton.setEnabled(false);

                        } else {

                                // Managers to have information of the sections state
                                boolean hasSections = controlPanel.getSectionsManager().hasSections();


                                // Prepare All profiles button and Calculate all slopes
                                prepareAllButton.setEnabled(hasSections);
                                calculateSlopesButton.setEnabled(hasSections);


                                Section selectedSection = controlPanel.getSectionTab().getSelectedSection();

                                // With a section selected, Current is always available, but All is
                                // blocked for random profiles. Drawing, generating and the point
                                // count become usable.
                                if (selectedSection != null) { // A section is selected in the tab
                                        if (controlPanel.isRandomProfile()) {
                                                allSectionsRadio.setEnabled(false);
                                        } else {
                                                allSectionsRadio.setEnabled(true);
                                        }
                                        currentSectionRadio.setEnabled(true);
                                        drawProfileButton.setEnabled(true);
                                        prepareOneProfileButton.setEnabled(true);
                                        pointsLabel.setEnabled(true);
                                        pointCountLabel.setEnabled(true);
                                } else { // No section selected in the tab
                                        // Disable draw and preparation buttons
                                        if (controlPanel.isRandomProfile()) {
                                                allSectionsRadio.setEnabled(false);
                                        } else {
                                                allSectionsRadio.setEnabled(hasSections);
                                        }

                                        currentSectionRadio.setEnabled(false);
                                        drawProfileButton.setEnabled(false);
                                        prepareOneProfileButton.setEnabled(false);
                                        pointsLabel.setEnabled(false);
                                        pointCountLabel.setEnabled(false);
                                }

                                // Export button
                                if (allSectionsRadio.isEnabled() || currentSectionRadio.isEnabled()) {
                                        exportButton.setEnabled(true);
                                } else {
                                        exportButton.setEnabled(false);
                                }

                                // Report button
                                if (currentSectionRadio.isSelected()) {
                                        if (reportButton != null) {
                                                reportButton.setEnabled(currentSectionRadio.isEnabled());
                                        }
                                } else {
                                        if (reportButton != null) {
                                                reportButton.setEnabled(false);
                                        }
                                }

                                pointCloudCheckBox.setEnabled(hasSections);
                                // Clearing depends only on whether the control panel holds a
                                // profile, whatever the selection.
                                deleteProfileButton.setEnabled(controlPanel.hasProfile());
                                allParametersButton.setEnabled(true);
                                allParametersTextButton.setEnabled(true);
                                dataType.getDetector().enabledComponents();
                                if (parametersWindow != null) {
                                        parametersWindow.enabledParameterComponentsInThisWindow(null, null);
                                }
                        }
                }
                
                // Put the right panel
                // prepareAll button
                this.profileActionsPanel.removeAll();
                if (controlPanel.preparingAllProfiles()) {
                        profileActionsPanel.add(prepareAllProgressPanel, VerticalLayout.place(0, true));
                } else {
                        profileActionsPanel.add(prepareAllButtonPanel, VerticalLayout.place(0, true));
                }
                profileActionsPanel.revalidate();
                profileActionsPanel.repaint();
                
                // prepareOneProfile button
                this.oneProfileActionsPanel.removeAll();
                // While one profile is being prepared, its progress panel replaces the draw,
                // generate and clear row.
                if(controlPanel.preparingOneProfile()){
                    oneProfileActionsPanel.add(prepareOneProgressPanel,VerticalLayout.place(0, true));
                } else {
                    oneProfileActionsPanel.add(prepareOneButtonPanel,VerticalLayout.place(0, true));
                }
                oneProfileActionsPanel.revalidate();
                oneProfileActionsPanel.repaint();
                
                // Calculate all slopes button
                this.slopesActionsPanel.removeAll();
                if(controlPanel.calculatingAllSlopes()){
                    slopesActionsPanel.add(slopesProgressPanel, VerticalLayout.place(0, true));
                } else {
                    slopesActionsPanel.add(slopesButtonPanel, VerticalLayout.place(0, true));
                }
                slopesActionsPanel.revalidate();
                slopesActionsPanel.repaint();
                

                // Export section
                this.exportActionsPanel.removeAll();
                // During an export only the shared progress bar is shown; the export and report
                // buttons are taken out of the panel until it ends.
                if(controlPanel.exportingProfiles()){
                    exportActionsPanel.add(exportProgressBar.getComponent());
                } else{
                    exportActionsPanel.add(exportButton);
                    if(reportButton != null) {
                        exportActionsPanel.add(reportButton);
                    }
                }
                exportActionsPanel.revalidate();
                exportActionsPanel.repaint();
                
        }


        /**
         * check if the drawProfileButton is selected or not
         *
         * @return
         */
        public final boolean isDrawProfile() {
                // Reads the toggle's current selection, which clearToggleButtons and user clicks
                // both change.
                return drawProfileButton.isSelected();
        }

        /**
         * check if the pointCloudCheckBox is selected or not
         * @return
         */
        public final boolean isPointCloudSelected() {
                return (pointCloudCheckBox.isSelected());
        }

        /**
         * True only while the Current radio is chosen; both radios can be unselected after
         * setPanel clears the group.
         */
        public final boolean isCurrentSectionSelected() {
                return currentSectionRadio.isSelected();
        }

        /**
         * Set the value of the toggle button
         *
         * @param newProfile
         */
        public final void clearToggleButtons(boolean newProfile) {
                // Sets the selection first and then derives the label from it, giving "Stop" while
                // drawing and "Draw Profile" otherwise. Passing false from setPanel or clearPanel
                // ends drawing mode.
                drawProfileButton.setSelected(newProfile);
                if (drawProfileButton.isSelected()) {
                        drawProfileButton.setText(Settings.getLanguage("cross_sections.process.panel.togglebutton.draw.profile.stop", "Stop"));
                } else {
                        drawProfileButton.setText(Settings.getLanguage("cross_sections.process.panel.togglebutton.draw.profile", "Draw Profile"));
                }

        }

        public final boolean exportingProfiles() {
                // False before any export has been started, because exportSection is only assigned
                // when an export begins.
                if (exportSection == null) {
                        return false;
                } else {
                        return exportSection.exporting();
                }
        }

        @Override
        public final void actionPerformed(ActionEvent e) {
                // Swing has already flipped the toggle when this event arrives, so passing its own
                // state back only refreshes the label.
                if (drawProfileButton == e.getSource()) {
                        clearToggleButtons(drawProfileButton.isSelected());
                } else if (prepareOneProfileButton == e.getSource()) {
                        Message.print("ProcessPanel", "Start preparing one profile");
                        // The progress bar's monitor goes to the control panel so the task can
                        // report progress and see a cancel request from cancelPrepareOneButton.
                        controlPanel.prepareOneProfile(prepareOneProgressBar.getMonitor());
                } else if (cancelPrepareOneButton == e.getSource()) {
                        // Cancelling only raises a request on the monitor. The button stays
                        // disabled and shows the cancelling text until
                        // resetButtonCancelPrepareOneProfile restores it after the task finishes.
                        prepareOneProgressBar.getMonitor().requestCancel();
                        cancelPrepareOneButton.setEnabled(false);
                        cancelPrepareOneButton.setText(OrbitNaming.getCancellingText());
                } else if (deleteProfileButton == e.getSource()) {
                        controlPanel.deleteProfile();
                } else if (allSectionsRadio == e.getSource()) {
                        // Changing the radio goes back through the control panel's enable pass, so
                        // the report button follows the new selection.
                        controlPanel.enabledComponents();
                } else if (currentSectionRadio == e.getSource()) {
                        controlPanel.enabledComponents();
                } else if (exportButton == e.getSource()) {
                        // With All chosen, the manager's full list is exported. An empty list
                        // starts nothing and leaves exportSection as it was.
                        if (allSectionsRadio.isSelected()) {
                                ArrayList<Section> secToExport = controlPanel.getSectionsManager().getSections();
                                if(secToExport.size() != 0) {
                                        // Each export replaces the previous ExportSection, so
                                        // exportingProfiles and the report callback always look at
                                        // the latest one.
                                        exportSection = new ExportSection(controlPanel, secToExport, exportProgressBar);
                                        exportSection.startExport();
                                }
                        } else if (currentSectionRadio.isSelected()) {
                                // With Current chosen, the selected section is wrapped in a
                                // one-element list. No selection means no export.
                                Section sec = controlPanel.getSelectedSection();
                                if (sec != null) {
                                        ArrayList<Section> listSec = new ArrayList<Section>();
                                        listSec.add(sec);
                                        exportSection = new ExportSection(controlPanel, listSec, exportProgressBar);
                                        exportSection.startExport();
                                }
                        }
                } else if (prepareAllButton == e.getSource()) {
                        Message.print("ProcessPanel", "Start preparing all profiles");
                        controlPanel.prepareAllProfiles(prepareAllProgressBar.getMonitor());
                } else if (cancelPrepareAllButton == e.getSource()) {
                        // Same cancel pattern as the one-profile case;
                        // resetButtonCancelPrepareAllProfiles re-enables the button and restores
                        // its text.
                        prepareAllProgressBar.getMonitor().requestCancel();
                        cancelPrepareAllButton.setEnabled(false);
                        cancelPrepareAllButton.setText(OrbitNaming.getCancellingText());
                } else if (calculateSlopesButton == e.getSource()) {
                        Message.print("ProcessPanel", "Start calculating all slopes");
                        controlPanel.calculateAllSlopes(slopesProgressBar.getMonitor());
                } else if (cancelSlopesButton == e.getSource()) {
                        // Same cancel pattern for slopes, undone by
                        // resetButtonCancelCalculateAllSlopes.
                        slopesProgressBar.getMonitor().requestCancel();
                        cancelSlopesButton.setEnabled(false);
                        cancelSlopesButton.setText(OrbitNaming.getCancellingText());
                }else if((e.getSource() == allParametersButton)||(e.getSource() == allParametersTextButton)){
                       // The two parameter buttons act as a toggle. A visible window is closed and
                       // forgotten, and the method returns. A held but hidden window is dropped so
                       // that a fresh one is built below.
                       if (parametersWindow != null) {
                                if (parametersWindow.isVisible()) {
                                        parametersWindow.close();
                                        parametersWindow = null;
                                        return;
                                } else {
                                        parametersWindow = null;
                                }
                        }
                        SectionsDataType dataType = controlPanel.getDataType();
                        if (dataType != null) {
                                File parameterFile = dataType.getParametersFile();
                                // A window is built only when the data type's parameters file
                                // exists. Otherwise parametersWindow stays null and the click
                                // shows nothing.
                                if (parameterFile.exists()) {

                                        FeatureDetector featureDetector = dataType.getDetector().getFeatureDetector();
                                        // The same "automated" mode selects the parameter list and
                                        // is also passed to the window.
                                        String detectorMode = "automated";
                                        ArrayList parameterDetectors = dataType.getDetector().getAllParameters(detectorMode);
                                        // The window gets profileSettingsPanel as well as the
                                        // parameters file, the detector and the chosen parameter
                                        // list.
                                        this.parametersWindow = new DetectorAllParametersWindow(controlPanel.getPreferenceManager(),
                                                parameterFile,
                                                controlPanel.getApplication().getFrame(), featureDetector, detectorMode, parameterDetectors, profileSettingsPanel, null);
                                }
                        }
                }
        }
 
        /**
        * If the parameters window is open, the function close it
        */
        public final void closeDetectorWindow(){
                // Only a visible window is closed and released; a hidden one keeps its reference
                // until the parameter buttons are used again.
                if (parametersWindow != null) {
                        if (parametersWindow.isVisible()) {
                                parametersWindow.close();
                                parametersWindow = null;
                        }
                }
        }
        /**
         * If the parameters window is open, the function check if the parameter name that been change here is display in the detector window.
         * @param nameParameter 
         */
        public final void checkDetectorWindow(String nameParameter) {                
                // Passes the changed parameter name to any open window so it can update that one
                // parameter and its component; this does nothing when no window is held.
                if (parametersWindow != null) {
                        parametersWindow.setOneParameterAndComponents(nameParameter);}
        }

        /**
         * Reset prepareAllButton and cancelPrepareAllButton and progress bars
         */
        public final void resetButtonCancelPrepareAllProfiles() {
                // Called after the prepare-all task has finished. It clears the bar's monitor and
                // undoes what the cancel handler did to the button, so the next run starts fresh.
                ManageProjectUtils.finishedAnalyzing(prepareAllProgressBar);
                ManageProjectUtils.clearProgressMonitor(prepareAllProgressBar);
                cancelPrepareAllButton.setEnabled(true);
                cancelPrepareAllButton.setText(OrbitNaming.getCancelText());
        }

        public final void resetButtonCancelPrepareOneProfile() {
                // Same reset for the one-profile task's bar and cancel button.
                ManageProjectUtils.finishedAnalyzing(prepareOneProgressBar);
                ManageProjectUtils.clearProgressMonitor(prepareOneProgressBar);
                cancelPrepareOneButton.setEnabled(true);
                cancelPrepareOneButton.setText(OrbitNaming.getCancelText());
        }

        public final void resetButtonCancelCalculateAllSlopes() {
                // Same reset for the slopes task's bar and cancel button.
                ManageProjectUtils.finishedAnalyzing(slopesProgressBar);
                ManageProjectUtils.clearProgressMonitor(slopesProgressBar);
                cancelSlopesButton.setEnabled(true);
                cancelSlopesButton.setText(OrbitNaming.getCancelText());
        }

        //**********COMMANDS FOR THE REPORT*********************      
        public final void createReport(String filePath) {
                // A null path is ignored. Otherwise the manager builds a "report_type_profile"
                // report and calls back createReport(IReportListener, ReportComponent) to fill it.
                if (filePath == null) {
                        return;
                }
                reportManager.createReport("report_type_profile", filePath, false);
        }

        @Override
        public final void createReport(IReportListener reportListener, ReportComponent component) {
                // Only requests addressed to this listener for the profile report type are
                // handled; anything else is ignored.
                if (reportListener == this) {
                        if (component.isReportType("report_type_profile")) {
                                int currentExport = 0;
                                Section section;
                                // During an export, the section is looked up by the index the
                                // exporter is currently on, for example index 2 gives
                                // getSection(2). Outside an export, the selected section is used.
                                if ((exportSection != null) && (exportSection.exporting())) {
                                        currentExport = exportSection.getNumberSection();
                                        Message.print("ProcessPanel", "Fill report information for section number : " + currentExport);
                                        section = controlPanel.getSectionsManager().getSection(currentExport);
                                } else {
                                        Message.print("ProcessPanel", "Fill report information for selected section");
                                        section = controlPanel.getSelectedSection();
                                }
                                ReportSection.fillReportInformation(controlPanel, section, component);
                        }
                }
        }
}
