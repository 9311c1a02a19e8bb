/*
 * Builds the softcopy sidebar panel and drives a SoftCopyManager from its buttons.
 * SoftCopyExtension creates one instance in openExtension, passes each new project to setRun from
 * changedProject, and calls close from closeExtension. setRun and every button handled in
 * actionPerformed first update the manager, then call refresh, so the enabled buttons follow three
 * things: whether a project is open, whether the manager holds objects, and whether the stereo
 * frame is visible. The stereo frame is built lazily from the desktop's stereo viewer component.
 * The selected photo pair is kept as two ids, which every refresh clears.
 */
package com.torvibex.app.ext.softcopy.control;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.softcopy.SoftCopyExtension;
import com.torvibex.app.ext.softcopy.manager.SoftCopyManager;
import com.torvibex.app.ext.softcopy.model.SoftCopyObject;
import com.torvibex.app.ext.softcopy.overlay.SoftCopyOverlay;
import com.torvibex.app.framework.workspace.DefaultPreferencePanel;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.display.DualScreen;
import com.torvibex.tool.Versions;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Acts as the single ActionListener for all of its buttons and tells them apart by event source in
 * actionPerformed.
 */
public final class ControlPanel implements ActionListener {

    /**
     * English label: "SoftCopy"
     */
    public static final String SOFTCOPY_DIALOG_TITLE = Settings.getLanguage("softcopy.dialog.title", "SoftCopy");
    /**
     * English label: "Soft"
     */
    public static final String SOFTCOPY_LABEL = Settings.getLanguage("softcopy.label", "Soft");
    /**
     * English label: "SoftCopy"
     */
    public static final String SOFTCOPY_NAME = Settings.getLanguage("softcopy.name", "SoftCopy");

    private SoftCopyExtension extension;
    private SoftCopyManager manager;
    /**
     * The open project, or null when none is open; refresh treats null as the no-project state and
     * disables the project and frame buttons.
     */
    private Project project;
    /**
     * Ids of the selected left and right photos, set only by setPhotoPair and passed to the
     * manager when the pair is opened.
     */
    private String leftPhotoId;
    private String rightPhotoId;

    private JPanel panel;
    /**
     * Stays null until stereoFrame() manages to build it, and is then reused for the life of this
     * panel.
     */
    private JFrame stereoFrame;

    private JLabel statusLabel;
    private JLabel projectLabel;
    private JButton openFrameButton;
    private JButton closeFrameButton;
    private JButton startButton;
    private JButton closeButton;
    private JButton preferencesButton;

    private JLabel leftPairLabel;
    private JLabel rightPairLabel;
    private JButton openPairButton;
    private JButton closePairButton;

    /**
     * The constructor of this object.<br/>
     * The SoftCopy extension is associated to this object.
     *
     * @param extension The SoftCopy extension owning this panel.
     */
    public ControlPanel(SoftCopyExtension extension) {
        this.extension = extension;
        // Each panel owns its own manager, so the objects listed by getSoftCopyObjects belong to
        // this panel alone.
        this.manager = new SoftCopyManager();

        {
            statusLabel = OrbitComponents.createLabel("");
            statusLabel.setFont(statusLabel.getFont().deriveFont(Font.BOLD));
            projectLabel = OrbitComponents.createLabel("");
            projectLabel.setFont(projectLabel.getFont().deriveFont(11.f));

            openFrameButton = OrbitComponents.createButton(Settings.getLanguage("softcopy.button.frame_open", "Open"));
            openFrameButton.addActionListener(this);

            closeFrameButton = OrbitComponents.createButton(Settings.getLanguage("softcopy.button.frame_close", "Close"));
            closeFrameButton.addActionListener(this);

            startButton = OrbitComponents.createButton(Settings.getLanguage("softcopy.button.start", "Start"));
            startButton.addActionListener(this);

            closeButton = OrbitComponents.createButton(Settings.getLanguage("softcopy.button.close", "Close"));
            closeButton.addActionListener(this);

            leftPairLabel = OrbitComponents.createLabel("");
            rightPairLabel = OrbitComponents.createLabel("");

            openPairButton = OrbitComponents.createButton(Settings.getLanguage("softcopy.button.pair_open", "Open"));
            openPairButton.addActionListener(this);

            closePairButton = OrbitComponents.createButton(Settings.getLanguage("softcopy.button.pair_close", "Close"));
            closePairButton.addActionListener(this);

            // The button is given this panel as its listener, and actionPerformed opens the
            // preference item named "softcopy", the intern name that SoftCopyExtension gives its
            // preferences panel.
            preferencesButton = OrbitLookAndFeel.createButtonShowPreferences(this);
            JLabel label = OrbitComponents.createLabel(OrbitNaming.getTextShowPreferences());
            JPanel panelPreferences = ManageProjectUtils.getPanelPreferences(preferencesButton, label, null, false);
            
            JPanel frameOperation = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
                frameOperation.add(openFrameButton);
                frameOperation.add(closeFrameButton);

            JPanel projectOperation = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
                projectOperation.add(startButton);
                projectOperation.add(closeButton);

            {
                JPanel pairOperation = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
                    pairOperation.add(openPairButton);
                    pairOperation.add(closePairButton);
                JPanel pairPanel = OrbitComponents.createPanel(new VerticalLayout());
                    pairPanel.add(OrbitComponents.createLabel(Settings.getLanguage("softcopy.label.pair", "The photo pair to open") + " : "), VerticalLayout.place(0));
                    pairPanel.add(leftPairLabel, VerticalLayout.place(0));
                    pairPanel.add(rightPairLabel, VerticalLayout.place(0));
                    pairPanel.add(pairOperation, VerticalLayout.place(5, true));

                JPanel projectPanel = OrbitLookAndFeel.createSideBarPanel();
                    projectPanel.add(panelPreferences, VerticalLayout.place(0));
                    projectPanel.add(projectLabel, VerticalLayout.place(5));
                    projectPanel.add(projectOperation, VerticalLayout.place(5, true));

                JPanel windowPanel = OrbitLookAndFeel.createSideBarPanel();
                    windowPanel.add(statusLabel, VerticalLayout.place(0));
                    windowPanel.add(frameOperation, VerticalLayout.place(5, true));
                    windowPanel.add(pairPanel, VerticalLayout.place(5, true));
                
                panel = OrbitComponents.createPanel(new VerticalLayout(0, 0.5f));
                    panel.add(ManageProjectUtils.getPanelProject(projectPanel), VerticalLayout.place(0, true));
                    panel.add(OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("softcopy.label.window", "Window"), windowPanel),  VerticalLayout.place(2, true));
            }
            // Must run after every widget exists, because refresh also calls setPhotoPair, which
            // writes to the pair labels and buttons; with no project yet, it starts with all
            // project and frame buttons disabled.
            refresh();
        }

        {
            new SoftCopyOverlay(this);
        }
    }


    /**
     * Close the project.
     */
    public void close(){
        // Goes through setRun with null, so the manager is checked against no project, the UI
        // returns to its no-project state and the viewport is redrawn.
        setRun(null);
    }

    /**
     * Run the currently opened project.
     *
     * @param project The project to run, or <code>null</code> to close it.
     */
    public void setRun(Project project){
        // The project is stored and the manager is updated before refresh runs, because refresh
        // reads both the project and manager.hasObjects to set the buttons.
        this.project = project;
        this.manager.checkObjects(project);
        refresh();
        renderViewport();
    }

    /**
     * Return the swing component of the Panel.
     *
     * @return The swing component of the Panel.
     */
    public JComponent getComponent(){
        return panel;
    }

    /**
     * Return the application desktop.
     *
     * @return The application desktop.
     */
    public UIFDesktop getDesktop(){
        return extension.getDesktop();
    }

    /**
     * Return the currently opened softcopy objects.
     *
     * @return The currently opened softcopy objects.
     */
    public ArrayList<SoftCopyObject> getSoftCopyObjects(){
        return manager.getObjects();
    }

    /**
     * Returns the 'absolute pan' reference value of the manager.
     *
     * @return The 'absolute pan' reference value of the manager.
     */
    public double getReferencePan(){
        return manager.getReferencePan();
    }

    /**
     * Returns the 'near margin' reference value of the manager.
     *
     * @return The 'near margin' reference value of the manager.
     */
    public double getNearMargin(){
        return manager.getNearMargin();
    }

    /**
     * Return the stereo frame used to display stereo image.
     *
     * @return The stereo frame used to display stereo image.
     */
    private JFrame stereoFrame() {
        // If the desktop has no stereo viewer component, or DualScreen returns no frame, the field
        // stays null and null is returned; the next call tries again.
        if (stereoFrame == null){
            ViewerComponent root = extension.getDesktop().getStereoViewerComponent();
            if (root != null){

                stereoFrame = DualScreen.createStereoFrame("Orbit Stereo Map " + Versions.CURRENT_VERSION);
                if (stereoFrame != null){
                    Image image = Resources.getImage(Start.getFrameIcon());
                    if (image != null) stereoFrame.setIconImage(image);

                    // The desktop's stereo viewer component becomes the frame's content, so
                    // opening a pair in that viewer shows it in this frame.
                    stereoFrame.getContentPane().add(root.getComponent());
                }
            }
        }
        return stereoFrame;
    }

    /**
     * Refresh the user interface of the SoftCopy extension.
     */
    private void refresh() {

        // With no project, the stereo frame is not looked up, so it is never created before a
        // project is opened.
        if (project == null){
            projectLabel.setText(Settings.getLanguage("softcopy.label.open", "Open Aerial Mapping Resource"));
            startButton.setEnabled(false);
            closeButton.setEnabled(false);
            statusLabel.setText(" ");
            openFrameButton.setEnabled(false);
            closeFrameButton.setEnabled(false);
        } else {
            projectLabel.setText(project.getName());
            // Start and close are mutually exclusive: with objects present only close is enabled,
            // and with none only start is enabled.
            startButton.setEnabled(!manager.hasObjects());
            closeButton.setEnabled(manager.hasObjects());

            // This call may build the frame the first time a project is shown, so the status label
            // can change from unavailable to available.
            if (stereoFrame() == null){
                statusLabel.setText(Settings.getLanguage("softcopy.label.stereo.no", "No stereo map available"));
                openFrameButton.setEnabled(false);
                closeFrameButton.setEnabled(false);
            } else {
                statusLabel.setText(Settings.getLanguage("softcopy.label.stereo.ok", "Stereo map available"));
                // Open is enabled only while the frame is hidden and close only while it is shown;
                // for example, after the open button shows the frame, refresh disables open and
                // enables close.
                boolean visible = stereoFrame().isVisible();
                openFrameButton.setEnabled(!visible);
                closeFrameButton.setEnabled(visible);
            }
        }
        // Every refresh clears the selected pair, so a pair chosen before a project change or
        // calculation must be selected again.
        setPhotoPair(null, null);
    }

    /**
     * Render the visual viewport to display new and/or updated graphical elements.
     */
    private void renderViewport(){
        extension.getDesktop().getViewportComponent2D().render();
    }

    /**
     * To define the next photo pair used by the SoftCopyManager to open the left and right photos
     * and display the stereo image.
     *
     * @param leftSoftcopy The SoftCopyObject (left photo).
     * @param rightSoftcopy The SoftCopyObject (right photo).
     */
    public void setPhotoPair(SoftCopyObject leftSoftcopy, SoftCopyObject rightSoftcopy) {
        // Update the selected photo ids
        if (leftSoftcopy == null){
            // A null softcopy clears both the stored id and the visible text, leaving only the
            // label prefix.
            leftPhotoId = null;
            leftPairLabel.setText("Photo Id = ");
        } else {
            leftPhotoId = leftSoftcopy.getPhotoId();
            leftPairLabel.setText("Photo Id = " + leftSoftcopy.getPhotoId());
        }

        if (rightSoftcopy == null){
            rightPhotoId = null;
            rightPairLabel.setText("Photo Id = ");
        } else {
            rightPhotoId = rightSoftcopy.getPhotoId();
            rightPairLabel.setText("Photo Id = " + rightSoftcopy.getPhotoId());
        }

        // Opening needs both ids; for example, a left photo with no right one leaves the open-pair
        // button disabled, as does a softcopy whose getPhotoId returns null.
        if (leftPhotoId == null || rightPhotoId == null){
            openPairButton.setEnabled(false);
        } else {
            openPairButton.setEnabled(true);
        }
        // Setting or clearing a pair leaves the close-pair button disabled.
        closePairButton.setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent event) {

        // Open the stereo frame.
        if (openFrameButton == event.getSource()){
            // Failures are logged instead of propagated. The button is only enabled by refresh
            // when stereoFrame() returned a frame.
            try {
                stereoFrame().setVisible(true);
                refresh();
            } catch (Exception e){
                Message.printError(ControlPanel.class.getSimpleName(), e, "Error while open frame.");
            }
        }

        // Close the stereo frame.
        else if (closeFrameButton == event.getSource()){
            try {
                stereoFrame().setVisible(false);
                refresh();
            } catch (Exception e){
                Message.printError(ControlPanel.class.getSimpleName(), e, "Error while close frame.");
            }
        }

        // Open the preferences page.
        else if (preferencesButton == event.getSource()){
            extension.getApplication().openPreferenceItem(DefaultPreferencePanel.PREFERENCE_GROUP_EXTRACT, "softcopy");
        }

        // Launch calculation.
        else if (startButton == event.getSource()){
            // Uses the DEM of the viewer's current project, which getDEM returns as null when
            // there is no viewer, project data type or DTM; start is only enabled while a project
            // is set.
            manager.createObjects(project, extension.getDEM());
            refresh();
            renderViewport();
        }

        // Close the calculations.
        else if (closeButton == event.getSource()){
            // After clearing, refresh enables start again and disables close, and the viewport is
            // redrawn so the objects are no longer drawn.
            manager.clearObjects();
            refresh();
            renderViewport();
        }

        else if  (openPairButton == event.getSource()) {
            // Uses the ids stored by setPhotoPair; the button is only enabled when both are set.
            manager.openPhotoPair(extension.getDesktop().getStereoViewerComponent(), leftPhotoId, rightPhotoId);
        }

        else if (closePairButton == event.getSource()) {

        }
    }
}
