/*
 * Builds and drives the Swing side-bar panel of the blurring extension. The constructor assembles
 * a search field, blur and erase toggles, a blur-intensity slider, two erase-color buttons, a
 * preview checkbox, single-click box-size fields, the deliver step and a view-settings side panel,
 * then calls setPanels to fill them from the current project. The instance is its own listener for
 * actions, keys, slider changes, color edits and text drops, and routes each event by comparing
 * the event source with its fields. Slider and color edits are written both to the
 * PropertiesManager preferences and to the current LocalProject project type before photos are
 * reloaded through the BlurringManager. enabledComponents recomputes which controls are usable
 * from three inputs: a busy delivery, a missing project and the preview checkbox.
 */
package com.torvibex.app.ext.blurring.control;

import com.torvibex.app.ext.blurring.BlurringExtension;
import com.torvibex.app.ext.blurring.deliver.DeliverImageryStep;
import com.torvibex.app.ext.blurring.manager.BlurringManager;
import com.torvibex.app.ext.blurring.manager.PropertiesManager;
import com.torvibex.app.ext.blurring.objects.BlurRegion;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectType;
import com.torvibex.app.ext.panorama.project.local.LocalProject;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.app.ext.panorama.util.ImageDirManager;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.selection.SelectionManager;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.Components;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.DropTextField;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OColorButton;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Document;

/**
 * Extension class controls of the blurring panel
 *
 */
public final class ControlCenter implements DropTextField.TargetListener, OColorButton.EditListener, ActionListener, KeyListener, ChangeListener {

    /** Blur color */
    public final static Color BLUR_COLOR = new Color(51, 51, 255, 255);

    /** Erase color */
    public final static Color ERASE_COLOR = Color.RED;



    // *************************************************************************************
    // Field
    // *************************************************************************************

    private BlurringExtension blurringExtension;

    // Main panel
    private JPanel mainPanel;

    // Deliver step
    private DeliverImageryStep deliverStep;
    /**
     * Range 4 to 64; its value is the blur factor, stored in the preferences and in the
     * LocalProject.
     */
    private JSlider blurSlider;
    /**
     * Erase color used above the horizon; its initial color comes from the preferences.
     */
    private OColorButton eraseAboveButton;
    /**
     * Erase color used below the horizon; its initial color comes from the preferences.
     */
    private OColorButton eraseBelowButton;
    /**
     * Turns the LocalProject blurring flag on or off; while it is selected, the region-editing
     * controls are disabled.
     */
    private JCheckBox previewCheckBox;
    /**
     * Read by singleClick(); it only appears in the layout when the extension reports isMarker().
     */
    private JCheckBox singleClickCheckBox;
    /**
     * The blur and erase toggles are kept mutually exclusive by actionPerformed, and getType reads
     * which one is selected.
     */
    private JToggleButton blurToggle;
    private JToggleButton eraseToggle;

    /**
     * Pressing Enter searches for the typed photo id; the field is also a drop target for a report
     * XML path.
     */
    private JTextField searchField;
    /**
     * Width and height of the single-click box, parsed with the fallbacks 40 and 20.
     */
    private JTextField widthField;
    private JTextField heightField;
    /**
     * Opens a run through the panorama viewer when clicked.
     */
    private JButton openButton;
    /**
     * Asks for confirmation, then deletes all visible blur regions.
     */
    private JButton deleteButton;

    /**
     * Labels that are enabled and disabled together with the slider and the erase buttons.
     */
    private JLabel blurLabel;
    private JLabel eraseLabel;
    /**
     * Read-only text shown in the side panel when the viewer is not mobile mapping.
     */
    private JTextArea messageArea;

    // Side panel
    private JPanel sidePanel;

    // Edit panel
    private JPanel blurPanel;
    /**
     * Holds the label and both erase-color buttons; it is added to the side panel only in the
     * mobile-mapping case.
     */
    private JPanel erasePanel;

    // Properties manager
    private PropertiesManager propertiesManager;



    // *************************************************************************************
    // Constructor
    // *************************************************************************************

    /**
     * Constructor
     * 
     * @param blurringExtension
     * @throws Exception 
     *      If a exception occurs
     */
    public ControlCenter(BlurringExtension blurringExtension) throws Exception {
    
        // propertiesManager must exist before the slider and erase buttons read their initial
        // values from it, and deliverStep must exist before setPanels uses it at the end.
        this.blurringExtension = blurringExtension;
    
        // Properties
        propertiesManager = new PropertiesManager(blurringExtension.getDesktop().getPreferenceManager(), new Properties());

        // Deliver step
        deliverStep = new DeliverImageryStep(this);

        // Search filed
        searchField = OrbitComponents.createSearchTextField();
        // Enter is handled in keyReleased, and wrapping the field in DropTextField with this as
        // target makes dropped text arrive in dropText.
        searchField.addKeyListener(this);
        new DropTextField(searchField, this);

        // Blur slider
        blurSlider = OrbitComponents.createSlider(4, 64);
        // With ticks every 4 between 4 and 64 there are 15 intervals; stateChanged only acts once
        // the user stops dragging.
        blurSlider.setMajorTickSpacing(4);
        blurSlider.addChangeListener(this);
        Components.setPreferredWidth(blurSlider, 100);

        // Erase colors
        eraseAboveButton = new OColorButton(this, propertiesManager.getEraseColorAboveHorizon());
        // Both color buttons get a fixed preferred size of 30 by 20 pixels.
        eraseAboveButton.getComponent().setPreferredSize(new Dimension(30, 20));
        eraseBelowButton = new OColorButton(this, propertiesManager.getEraseColorBelowHorizon());
        eraseBelowButton.getComponent().setPreferredSize(new Dimension(30, 20));

        // Preview checkbox
        previewCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("blurring.checkbox.preview.blur_erase", "Preview Blur & Erase"));
        // Clicks reach actionPerformed, which applies or removes the preview and re-renders the
        // viewers.
        previewCheckBox.addActionListener(this);

        // Single click checkbox
        singleClickCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("blurring.checkbox.single.click", "Single click"));

        // Blur / erase toggle buttons
        blurToggle = OrbitComponents.createToggleButton(Settings.getLanguage("blurring.togglebutton.blur", "Blur"));
        // Both toggles share this listener; selecting one deselects the other in actionPerformed.
        blurToggle.addActionListener(this);
        eraseToggle = OrbitComponents.createToggleButton(Settings.getLanguage("blurring.togglebutton.erase", "Erase"));
        eraseToggle.addActionListener(this);

        // Width textfield
        widthField = OrbitComponents.createTextField(3);
        // The initial text "40" matches the fallback used in getSingleClickWidth.
        widthField.setText("40");
        widthField.setToolTipText(Settings.getLanguage("blurring.textfield.single_click.width.tooltip", "Set the width of the box"));

        // Height textfield
        heightField = OrbitComponents.createTextField(3);
        // The initial text "20" matches the fallback used in getSingleClickHeight.
        heightField.setText("20");
        heightField.setToolTipText(Settings.getLanguage("blurring.textfield.single_click.height.tooltip", "Set the height of the box"));
 
        // Buttons
        openButton = ManageProjectUtils.getOpenProcedureButton(this);
        // Both buttons are created with this as their listener, so actionPerformed can identify
        // them by comparing the event source.
        deleteButton = ManageProjectUtils.getDeleteButton(this);

        // Labels
        blurLabel = OrbitComponents.createLabel(Settings.getLanguage("blurring.label.blur.intensity", "Blur") + " : ");
        eraseLabel = OrbitComponents.createLabel(Settings.getLanguage("blurring.label.erase.horizon", "Erase") + " : ");

        // Message area
        messageArea = OrbitComponents.createTextArea(false);
        // Display-only text that wraps at word boundaries.
        messageArea.setEditable(false);
        messageArea.setWrapStyleWord(true);
        
        // Create edit panel

        // Blur edit panel
        blurPanel = OrbitComponents.createPanel(new HorizontalLayout());
        blurPanel.add(blurLabel, HorizontalLayout.place(0));
        blurPanel.add(blurSlider, HorizontalLayout.place(5));

        // Erase edit panel
        erasePanel = OrbitComponents.createPanel(new HorizontalLayout());
        erasePanel.add(eraseLabel, HorizontalLayout.place(0));
        erasePanel.add(eraseAboveButton.getComponent(), HorizontalLayout.place(5));
        erasePanel.add(eraseBelowButton.getComponent(), HorizontalLayout.place(10));

        // Create side panel
        sidePanel = OrbitLookAndFeel.createSideBarPanel();
        // Left empty here; setPanels clears it and fills it each time it runs.
        sidePanel.setLayout(new VerticalLayout());

        // Create main panel
        JPanel btnPanel = OrbitComponents.createPanel(new HorizontalLayout());
        // Blur, erase and delete-all buttons sit in a single row.
        btnPanel.add(blurToggle, HorizontalLayout.place(0));
        btnPanel.add(eraseToggle, HorizontalLayout.place(5));
        btnPanel.add(deleteButton, HorizontalLayout.place(5));

        JPanel flowPanel = OrbitLookAndFeel.createSideBarPanel();
        flowPanel.setLayout(new VerticalLayout(5, 0.5f));
        flowPanel.add(openButton);

        JPanel toolsPanel = OrbitLookAndFeel.createSideBarPanel();
        toolsPanel.setLayout(new VerticalLayout(5, 0.5f));
        toolsPanel.add(btnPanel);

        // Without isMarker() the single-click controls stay out of the layout, but singleClick()
        // and the size getters still read them.
        if (blurringExtension.isMarker()) {
            JPanel singleClickPanel = OrbitComponents.createPanel(new HorizontalLayout(2, 0.5f));
            singleClickPanel.add(singleClickCheckBox);
            singleClickPanel.add(widthField);
            singleClickPanel.add(heightField);
            toolsPanel.add(singleClickPanel);
        }

        JPanel deliverPanel = OrbitLookAndFeel.createSideBarPanel();
        deliverPanel.setLayout(new VerticalLayout(5, 0.5f));
        deliverPanel.add(deliverStep.getPanel(), VerticalLayout.place(0, true));

        // Blocks are stacked in this order: search field, manage-annotations block,
        // annotate-images block, titled deliver block and view-settings block.
        mainPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
        mainPanel.add(searchField, VerticalLayout.place(0, true));
        JPanel manageProject = ManageProjectUtils.getPanelManageAnnotations(flowPanel);
        mainPanel.add(manageProject, VerticalLayout.place(2, true));
        JPanel imagePanel = ManageProjectUtils.getPanelAnnotateImages(toolsPanel);
        mainPanel.add(imagePanel, VerticalLayout.place(2, true));

        JPanel deliver = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("blurring.panel.label.deliver", "Deliver"), new JComponent[] { deliverPanel });
        mainPanel.add(deliver, VerticalLayout.place(2, true));

        // Fill view settings block
        JPanel viewPanel = ManageProjectUtils.getBlockPanelViewSettings(sidePanel);
        // The view-settings block wraps sidePanel, whose contents depend on the panorama viewer.
        mainPanel.add(viewPanel, VerticalLayout.place(2, true));

        // Initialize components on the panel
        this.setPanels();
    }



    // *************************************************************************************
    // Methods
    // *************************************************************************************

    /** @return the BlurringExtension */
    public final BlurringExtension getBlurringExtension() {
        return blurringExtension;
    }

    /** @return the BlurringManager */
    public final BlurringManager getBlurringManager() {
        // Forwards to the extension on each call, so it may return null; stateChanged guards
        // against that.
        return blurringExtension.getBlurringManager();
    }

    /** @return the desktop */
    public final UIFDesktop getDesktop() {
        return blurringExtension.getDesktop();
    }

    /** @return the Panorama viewer */
    public final IPanoramaViewer getPanoramaViewer() {
        return blurringExtension.getPanoramaViewer();
    }

    /** @return the SelectionManager of the desktop */
    public final SelectionManager getSelectionManager() {
        // Each call reads the selection manager through the desktop rather than caching it.
        return getDesktop().getSelectionManager();
    }

    /** @return the seection of all objects of the SelectionManager */
    public final ObjectList getSelectedObjects() {
        return getSelectionManager().getSelectedObjects();
    }

    /** @return the color of the active object */
    public final Color getActiveObjectColor() {
        // Both color getters read from the current selection list of the desktop.
        return getSelectedObjects().getActiveObjectColor();
    }

    /** @return the color of the selected object */
    public final Color getObjectColor() {
        return getSelectedObjects().getObjectColor();
    }

    /** @return true if the single-click checkbox is selected */
    public final boolean singleClick() {
        return singleClickCheckBox.isSelected();
    }

    /** @return the width value of the single-click */
    public final int getSingleClickWidth() {
        // 40 is passed as the fallback value, matching the field's initial text.
        return Numbers.getInteger(widthField.getText(), 40);
    }

    /** @return the height value of the single-click */
    public final int getSingleClickHeight() {
        // 20 is passed as the fallback value, matching the field's initial text.
        return Numbers.getInteger(heightField.getText(), 20);
    }

    /** @return the control center component */
    public final JComponent getComponent() {
        return mainPanel;
    }

    /** @return true if the control center is visible in side bar */
    public final boolean isExtensionVisibleInSideBar() {
        // Swing reports isShowing only while the panel and all its ancestors are displayed.
        return mainPanel.isShowing();
    }

    /** @return true if the preview blur & erase checkbox is selected */
    public final boolean previewBlurErase() {
        return previewCheckBox.isSelected();
    }

    /** @return true if the deliver panel is busy */
    public final boolean busyDeliver() {
        // Used by enabledComponents to lock every control while a delivery runs.
        return deliverStep.busy();
    }

    /**
     * Returns "blur" or "erase" for whichever toggle is selected, checking blur first, or null
     * when neither is.
     */
    public final String getType() {

        if (blurToggle.isSelected()) {
            return "blur";
        } else if (eraseToggle.isSelected()) {
            return "erase";
        } else {
            return null;
        }
    }

    /** Set components values of all panels */
    public final void setPanels() {

    // Any exception that escapes the inner blocks is logged here, so the caller never sees it.
    try {
        // Project
        Project project = blurringExtension.getProject();
        // With no project every control goes back to its default, and the deliver step receives a
        // null project.
        if (project == null) {
            searchField.setText("");
            previewCheckBox.setSelected(false);
            // JSlider.setValue fires stateChanged when the value differs, and stateChanged then
            // applies the factor and reloads photos.
            blurSlider.setValue(propertiesManager.getBlurFactor());
            blurSlider.setToolTipText(null);
            blurToggle.setSelected(false);
            eraseToggle.setSelected(false);
            deliverStep.setComponents(project);
            setLabelsDelivery();
            deliverStep.updateTargetFormatOptions();
        } else {
            // With a project only the search text is cleared; the slider, colors and preview state
            // are set by the blocks below.
            searchField.setText("");
            // Set labels of delivery of the imagery
            setLabelsDelivery();
            // Set components of the delivery of the imagery
            deliverStep.updateTargetFormatOptions();
        }

        // Enabling
        enabledComponents();
        // The deliver panel is set up after the enabled states, so it sees them.
        deliverStep.setDeliverPanel();

    // Blur
        try {
            // Each block reads the project again and catches its own exception, so a failure in
            // one block does not skip the others.
            Project currentProject = blurringExtension.getProject();
            if (currentProject == null) {
                blurSlider.setValue(propertiesManager.getBlurFactor());
                blurSlider.setToolTipText(null);
            } else {
                // With a project the stored factor is shown in the tooltip, and applyBlurFactor
                // writes it back to the project and clears its blur manager.
                blurSlider.setValue(propertiesManager.getBlurFactor());
                blurSlider.setToolTipText("" + propertiesManager.getBlurFactor());
                applyBlurFactor();
            }
        } catch (Exception ex) {
            Message.printError("ControlCenter", ex, "Error while set slider blur intensity");
        }
        // Erase
        try {
            Project currentProject = blurringExtension.getProject();
            if (currentProject != null) {
                // Erase colors are restored from the preferences only while a project exists.
                eraseAboveButton.setColor(propertiesManager.getEraseColorAboveHorizon());
                eraseBelowButton.setColor(propertiesManager.getEraseColorBelowHorizon());
            }
        } catch (Exception ex) {
            Message.printError("ControlCenter", ex, "Error while set erase colors");
        }
        // BlurringManager
        try {
            Project currentProject = blurringExtension.getProject();
            if (currentProject != null) {
                ProjectType type = currentProject.getType();
                // The preview checkbox mirrors the project's blurring flag only for LocalProject
                // types; setSelected fires no ActionEvent, so no photos are reloaded here.
                if (type instanceof LocalProject) {
                    LocalProject localProject = (LocalProject) type;
                    previewCheckBox.setSelected(localProject.isBlurringEnabled());
                }
            }
        } catch (Exception ex) {
            Message.printError("ControlCenter", ex, "Error while set checkbox 'Apply Blurring'");
        }

        // Mapping
        sidePanel.removeAll();

        IPanoramaViewer panoramaViewer = getPanoramaViewer();
        if (panoramaViewer != null) {
            // Only a mobile-mapping viewer offers the preview and erase controls; any other viewer
            // gets an explanatory message that names its mapping description.
            if (panoramaViewer.isMobileMapping()) {
                sidePanel.add(previewCheckBox, VerticalLayout.place(0));
                sidePanel.add(erasePanel, VerticalLayout.place(5));
            } else {
                String message = Settings.getLanguage("blurring.label.no_preview", "No preview Blur & Erase possible for primary Mapping extension")+ " '" + panoramaViewer.getMappingDescription() + "'";
                messageArea.setText(message);
                messageArea.setOpaque(false);
                sidePanel.setOpaque(false);
                sidePanel.add(messageArea, VerticalLayout.place(0, true));
            }
        } else {
            // Without a panorama viewer only a "No Mapping extension" label is shown.
            sidePanel.add(OrbitComponents.createLabel(Settings.getLanguage("blurring.label.no_mapping", "No Mapping extension")), VerticalLayout.place(0));
        }

        // Update components
        sidePanel.revalidate();
        // The revalidate and repaint calls make Swing lay out and redraw the rebuilt side panel.
        sidePanel.repaint();

        // Project
        try {
            Project currentProject = blurringExtension.getProject();
            if (currentProject != null) {
                ProjectType type = currentProject.getType();
                if (type instanceof LocalProject) {
                    LocalProject localProject = (LocalProject) type;
                    // Writes the current slider and button values back into the LocalProject, so
                    // the project matches the controls even when they came from the preferences.
                    localProject.setBlurFactor(blurSlider.getValue());
                    localProject.setColorEraseAboveHorizon(eraseAboveButton.getColor());
                    localProject.setColorEraseBelowHorizon(eraseBelowButton.getColor());
                }
            }
        } catch (Exception ex) {
            Message.printError("ControlCenter", ex, "Error while set blur configuration");
        }
    }catch (Exception e){
        // Logs errors from the project-dependent steps outside the inner try blocks.
        Message.printError("ControlCenter",e,"Set panels.");
    }
    }

    /** Set enabled state of the delivery panel */
    public final void setEnabledDeliveryStep() {
        deliverStep.setEnabled();
    }

    /** Set labels of the delivery panel */
    public final void setLabelsDelivery() {

        // Chooses the count shown in the deliver progress label; it falls back to 0 for no
        // project, no viewer, no photo viewers or no data set.
        try {
            Project project = blurringExtension.getProject();
            if (project != null) {
                // In current-image mode only the open photo viewers are counted; otherwise the
                // label uses the object count of the project's photo data set.
                if (deliverStep.isCurrentImage()) {
                    IPanoramaViewer panoramaViewer = getPanoramaViewer();
                    if (panoramaViewer == null) {
                        deliverStep.setLabelProgressbar(0);
                    } else {

                        int photoCount = panoramaViewer.getPhotoViewerCount();
                        if (photoCount == 0) {
                            deliverStep.setLabelProgressbar(0);
                        } else {

                            int numberOfFiles = 0;
                            Project project2 = blurringExtension.getProject();

                            // Counts only viewers whose map object resolves to exactly one image
                            // file name; for example, name lists ["a.jpg"], null and
                            // ["b.jpg","c.jpg"] give a count of 1.
                            for (int i = 0; i < photoCount; i++) {
                                IPhotoViewer photoViewer = panoramaViewer.getPhotoViewer(i);
                                ObjectWrapper w = photoViewer.getMapObject();
                                String[] imageNames = project2.getType().getPhotoImageFileNames(w);
                                if (imageNames != null) {
                                    if (imageNames.length != 0) {
                                        if (imageNames.length == 1) {
                                            numberOfFiles++;
                                        }
                                    }
                                }
                            }
                            deliverStep.setLabelProgressbar(numberOfFiles);
                        }
                    }
                } else {
                    I_DataSet dataSet = ImageDirManager.getPhotoDataSet(project);
                    if (dataSet == null) {
                        deliverStep.setLabelProgressbar(0);
                    } else {
                        // The data set's object count is cast to int for the label.
                        int numberOfFiles = (int) dataSet.getObjectCount();
                        deliverStep.setLabelProgressbar(numberOfFiles);
                    }
                }

            } else {
                deliverStep.setLabelProgressbar(0);
            }
        } catch (Exception ex) {
            // Errors are logged and leave the label as it was.
            Message.printError("ControlCenter", ex, "Error while set labels of the delivery");
        }
    }

    /** Set enabled state of all components */
    public final void enabledComponents() {

        // A busy delivery disables every control, whether or not a project is open.
        if (busyDeliver()) {

            searchField.setEnabled(false);
            openButton.setEnabled(false);
            previewCheckBox.setEnabled(false);
            blurToggle.setEnabled(false);
            eraseToggle.setEnabled(false);
            deleteButton.setEnabled(false);
            blurLabel.setEnabled(false);
            blurSlider.setEnabled(false);
            eraseLabel.setEnabled(false);
            eraseAboveButton.enabled(false);
            eraseBelowButton.enabled(false);
            singleClickCheckBox.setEnabled(false);
            heightField.setEnabled(false);
            widthField.setEnabled(false);
            messageArea.setEnabled(false);

        } else {

            // Without a project every control is disabled, just as during a delivery.
            Project project = blurringExtension.getProject();
            if (project == null) {

                searchField.setEnabled(false);
                openButton.setEnabled(false);
                previewCheckBox.setEnabled(false);
                blurToggle.setEnabled(false);
                eraseToggle.setEnabled(false);
                deleteButton.setEnabled(false);
                blurLabel.setEnabled(false);
                blurSlider.setEnabled(false);
                eraseLabel.setEnabled(false);
                eraseAboveButton.enabled(false);
                eraseBelowButton.enabled(false);
                singleClickCheckBox.setEnabled(false);
                heightField.setEnabled(false);
                widthField.setEnabled(false);
                messageArea.setEnabled(false);

            } else {

                // Once a project exists and no delivery runs, the preview checkbox is always
                // usable so the preview can be turned off again.
                previewCheckBox.setEnabled(true);

                if (previewCheckBox.isSelected()) {

                    // While the preview is on, searching, opening, region toggles, delete-all and
                    // single-click input are locked.
                    searchField.setEnabled(false);
                    openButton.setEnabled(false);
                    blurToggle.setEnabled(false);
                    eraseToggle.setEnabled(false);
                    deleteButton.setEnabled(false);

                    // In preview mode only the intensity slider and the erase colors can stay
                    // enabled, each only when the manager has that configuration.
                    boolean enabled = getBlurringManager().hasBlurConfiguration();
                    blurLabel.setEnabled(enabled);
                    blurSlider.setEnabled(enabled);

                    enabled = getBlurringManager().hasEraseConfiguration();
                    eraseLabel.setEnabled(enabled);
                    eraseAboveButton.enabled(enabled);
                    eraseBelowButton.enabled(enabled);

                    singleClickCheckBox.setEnabled(false);
                    heightField.setEnabled(false);
                    widthField.setEnabled(false);
                    messageArea.setEnabled(false);

                } else {

                    // Without preview the general controls are enabled, and the blur and erase
                    // controls are gated by their configurations; for example, with blur but no
                    // erase configuration the erase toggle and color buttons stay disabled.
                    boolean enabledBlur = getBlurringManager().hasBlurConfiguration();
                    boolean enabledErase = getBlurringManager().hasEraseConfiguration();

                    searchField.setEnabled(true);
                    openButton.setEnabled(true);
                    blurToggle.setEnabled(enabledBlur);
                    eraseToggle.setEnabled(enabledErase);
                    deleteButton.setEnabled(true);
                    blurLabel.setEnabled(enabledBlur);
                    blurSlider.setEnabled(enabledBlur);
                    eraseLabel.setEnabled(enabledErase);
                    eraseAboveButton.enabled(enabledErase);
                    eraseBelowButton.enabled(enabledErase);
                    singleClickCheckBox.setEnabled(true);
                    heightField.setEnabled(true);
                    widthField.setEnabled(true);
                    messageArea.setEnabled(true);
                }
            }
        }

        // Runs in every branch, so the deliver step always recomputes its own enabled state last.
        deliverStep.setEnabled();
    }

    /** @return the image of the vertex */
    public static Image getImageVertex() {
        return Resources.getImage("vertex_handler_gray.png");
    }

    /** @return the image of the delete of the blur area */
    public static BufferedImage getDeleteImage(String mode) {

        // Any mode other than "erase" gets the blur image; mode must not be null, because equals
        // is called on it.
        String fileName = "delete_blur_area.png";
        if (mode.equals("erase")) {
            fileName = "delete_erase_area.png";
        }
        Image image = Resources.getImage(fileName);
        BufferedImage bi = ImageUtil.toBufferedImage(image);
        // A missing resource raises a RuntimeException rather than returning null.
        if (bi == null) {
            throw new RuntimeException("ControlCenter : Image '" + fileName + "' not found");
        } else {
            return bi;
        }
    }

    /** Click button on the control center */
    @Override
    public final void actionPerformed(ActionEvent event) {

        // Events are routed by comparing the source with the fields, so only components created
        // with this listener reach a branch.
        if (event.getSource() == openButton) {

            // Does nothing when the extension has no panorama viewer.
            IPanoramaViewer panoramic = blurringExtension.getPanoramaViewer();
            if (panoramic != null) {
                // Open a run
                panoramic.editRun(true, null, false);
            }

        } else if (event.getSource() == previewCheckBox) {

            // Automatically deselect the blur & erase toggle buttons in photo viewers
            getBlurringManager().deactivatedBlurFunction();

            // Apply state
            enabledComponents();
            // enabledComponents runs first, so the lock on the controls matches the new preview
            // state; then the project flag is set, photos are reloaded and the viewers are
            // redrawn.
            applyBlurring(previewCheckBox.isSelected());
            getBlurringManager().renderViewers();

        } else if (event.getSource() == blurToggle) {

            // Deselecting the other toggle keeps at most one mode active; the manager receives the
            // clicked toggle's new state, so clicking a selected toggle passes false.
            eraseToggle.setSelected(false);
            getBlurringManager().activatedBlurFunction(blurToggle.isSelected());
            // Drops any region being drawn and the current selection, then re-renders.
            clearSelectedBlurRegions();

        } else if (event.getSource() == eraseToggle) {

            blurToggle.setSelected(false);
            getBlurringManager().activatedBlurFunction(eraseToggle.isSelected());
            // Drops any region being drawn and the current selection, then re-renders.
            clearSelectedBlurRegions();

        } else if (event.getSource() == deleteButton) {

            try {
                // The counts are read before asking, so the dialog can show them; with zero
                // regions nothing is asked and nothing is deleted.
                int viewers = getBlurringManager().sizeBlurViewers();
                int regions = getBlurringManager().sizeAllBlurRegions();
                if (regions > 0) {
                    Message.print("ControlCenter", "Delete " + regions + " blur region(s) in " + viewers + " viewer(s).");
                    String title = Settings.getLanguage("blurring.show.question.dialog.delete.all.title", "Delete All");
                    String message = Settings.getLanguage("blurring.show.question.dialog.delete.all.message1", "Delete")+" '" + regions +"' "+ Settings.getLanguage("blurring.show.question.dialog.delete.all.message2", "blur region(s) in") +" '" + viewers + "' "+Settings.getLanguage("blurring.show.question.dialog.delete.all.message3", "viewer(s).");

                    // Deletion runs only when the question dialog returns 1.
                    if (MessageDialog.showQuestionDialog(mainPanel, message, title, 1) == 1) {

                        // Delete all blur region
                        getBlurringManager().deleteAllVisibleBlurRegions();
                        // Clears the leftover new-region and selection state, then redraws the
                        // viewers.
                        clearSelectedBlurRegions();
                    }
                }
            } catch (Exception ex) {
                // A failure is only logged; the question dialog is not shown again.
                Message.printError("ControlCenter", ex, "Error while delete all visible blur-regions.");
            }
        }
    }

    /** Clear selected blur regions */
    public final void clearSelectedBlurRegions() {
        // Clears the region being drawn, then the selection, then redraws; any exception is logged
        // instead of being thrown.
        try {
            getBlurringManager().clearNewBlurRegion();
            getBlurringManager().clearSelectedBlurRegions();
            getBlurringManager().renderViewers();
        } catch (Exception ex) {
            Message.printError("ControlCenter", ex, "Error while clear selected blur-regions.");
        }
    }

    /** Delete blur region
     * 
     * @param blurRegion 
     *      The BlurRegion
     */
    public final void deleteBlurRegion(BlurRegion blurRegion) {
        try {
            // After deleting, the selection is cleared and the viewers are redrawn, so no
            // reference to the deleted region remains selected.
            getBlurringManager().deleteBlurRegion(blurRegion);
            clearSelectedBlurRegions();
        } catch (Exception ex) {
            Message.printError("ControlCenter", ex, "Error while delete blur-region.");
        }
    }

    /** Deselect the blur toggle button and erase toggle button */
    public final void deselectBlurRegionsToggleButtons() {

        // setSelected fires no ActionEvent, so the manager is not told here that the function was
        // switched off.
        blurToggle.setSelected(false);
        eraseToggle.setSelected(false);
    }

    @Override
    public final void keyPressed(KeyEvent event) { // Nothing to do
    }

    @Override
    public final void keyReleased(KeyEvent event) {

        // The key char is compared with VK_ENTER, whose value is the newline character that Enter
        // produces.
        if (event.getSource() == searchField) {
            // Open photoviewer with the photo-id
            if (event.getKeyChar() == KeyEvent.VK_ENTER) {
                // The raw field text is passed on without trimming.
                String photoId = searchField.getText();
                getBlurringManager().searchImage(photoId);
            }
        }
    }

    @Override
    public final void keyTyped(KeyEvent event) { // Nothing to do
    }

    /** Check and deselect the apply blurring option in viewers if this option is active */
    public final void checkDeselectApplyBlurringInViewers() {

        // Only acts when the preview is on; setSelected fires no ActionEvent, so the flag is
        // cleared and the viewers are redrawn explicitly.
        if (previewCheckBox.isSelected()) {
            previewCheckBox.setSelected(false);
            applyBlurring(false);
            getBlurringManager().renderViewers();
        }
    }

    /** Apply the blur */
    private void applyBlurring(boolean isApplied) {
        // Does nothing without a project or when the project type is not a LocalProject.
        Project project = blurringExtension.getProject();
        if (project != null) {
            ProjectType type = project.getType();
            if (type instanceof LocalProject) {
                LocalProject localProject = (LocalProject) type;
                localProject.setBlurringEnabled(isApplied);
                // Photos are reloaded so the viewers pick up the changed blurring flag.
                getBlurringManager().reloadPhotos();
            }
        }
    }

    /** Set the blur factor */
    private void applyBlurFactor() {
            // Stores the slider value in the preferences and in the LocalProject, clears the
            // project's blur manager and shows the value as tooltip; it does not reload photos
            // itself.
            try {
                Project project = blurringExtension.getProject();
                if (project != null) {
                    ProjectType type = project.getType();
                    if (type instanceof LocalProject) {
                        LocalProject localProject = (LocalProject) type;
                        int blurFactor = blurSlider.getValue();
                        Message.print("ControlCenter", "New value slider blur intensity : " + blurFactor);
                        propertiesManager.setBlurFactor(blurFactor);
                        localProject.setBlurFactor(blurFactor);
                        localProject.clearBlurManager();
                        // The tooltip shows the raw factor, for example "16".
                        blurSlider.setToolTipText(""+blurFactor);
                    }
                }
            } catch (Exception ex) {
                // Errors are logged, so the slider keeps its value even if the project was not
                // updated.
                Message.printError("ControlCenter", ex, "Error while set blur configuration");
            }

    }

    /** Set erase color
     *
     * @param erase
     *          The position (above | below)
     * @param color
     *          The color
     */
    private void applyEraseColor(String erase, Color color) {

        // Any position other than "above" or "below" changes no color but still clears the erase
        // manager and reloads photos.
        Project project = blurringExtension.getProject();
        if (project != null) {
            ProjectType type = project.getType();
            if (type instanceof LocalProject) {
                LocalProject localProject = (LocalProject) type;
                if (erase.equals("above")) {
                    propertiesManager.setEraseColorAboveHorizon(color);
                    localProject.setColorEraseAboveHorizon(color);
                } else if (erase.equals("below")) {
                    propertiesManager.setEraseColorBelowHorizon(color);
                    localProject.setColorEraseBelowHorizon(color);
                }
                // Clearing the erase manager after the color change, then reloading photos, makes
                // the viewers use the new colors.
                localProject.clearEraseManager();
                getBlurringManager().reloadPhotos();
            }
        }
    }

    /** Slider state changed */
    @Override
    public final void stateChanged(ChangeEvent event) {

        // While the knob is being dragged getValueIsAdjusting is true, so the factor is applied
        // and photos are reloaded once on release rather than at every step.
        if (event.getSource() == blurSlider) {
            if (!blurSlider.getValueIsAdjusting()) {
                // Returns early when the extension has no blurring manager yet.
                if (getBlurringManager() == null) {
                    return;
                }
                applyBlurFactor();
                // Photos are reloaded here because applyBlurFactor does not reload them.
                getBlurringManager().reloadPhotos();
            }
        }
    }

    /** Colors changed */
    @Override
    public final void colorChanged(OColorButton button, Color color) {
        // Only the two erase buttons created with this listener are handled.
        if (button == eraseAboveButton) {
            applyEraseColor("above", color);
        } else if (button == eraseBelowButton) {
            applyEraseColor("below", color);
        }
    }

    /**
     * Returns the parsed document only for an existing regular file whose split name starts with
     * "report_" and whose extension is exactly ".xml", and whose ProblemReport element has
     * ProjectName, RunName and PhotoID children; each failed check is logged and returns null,
     * while read and parse exceptions propagate.
     */
    private static Document readBlurReport(String name) throws Exception {

        // A null or blank path is rejected without logging.
        if (name == null) {
            return null;
        }
        if (name.trim().length() == 0) {
            return null;
        }

        File file = new File(name);
        if (!file.exists()) {
            Message.printError("ControlCenter", "Not exists");
            return null;
        }
        if (!file.isFile()) {
            Message.printError("ControlCenter", "No file");
            return null;
        }

        // Part 1 is treated as the name and part 2 as the extension; the comparison with ".xml" is
        // case-sensitive.
        String[] elements = Files.split3(file.getPath());
        if (elements == null) {
            Message.printError("ControlCenter", "Can't split the drop file");
            return null;
        }
        if (elements.length != 3) {
            Message.printError("ControlCenter", "Can't split the drop file");
            return null;
        }
        if (!elements[2].equals(".xml")) {
            Message.printError("ControlCenter", "No extension '.xml'");
            return null;
        }
        if (!elements[1].startsWith("report_")) {
            Message.printError("ControlCenter", "No prefix 'report_'");
            return null;
        }

        // The stream is closed in the finally block even when parsing throws.
        FileInputStream fis = new FileInputStream(file);
        Document d;
        try {
            // Parse file
            d = XMLDocuments.readDocument(fis);
        } finally {
            fis.close();
        }
        if (d == null) {
            return null;
        }

        // ProjectName is only checked for presence; dropText later reads just RunName and PhotoID.
        String projectName = XMLDocuments.getChildValue(d, "ProblemReport/ProjectName", null);
        if (projectName == null) {
            Message.printError("ControlCenter", "No child 'ProblemReport/ProjectName'");
            return null;
        }
        String runName = XMLDocuments.getChildValue(d, "ProblemReport/RunName", null);
        if (runName == null) {
            Message.printError("ControlCenter", "No child 'ProblemReport/RunName'");
            return null;
        }
        String photoID = XMLDocuments.getChildValue(d, "ProblemReport/PhotoID", null);
        if (photoID == null) {
            Message.printError("ControlCenter", "No child 'ProblemReport/PhotoID'");
            return null;
        }

        // RunName and PhotoID are known to be non-null at this point, which dropText relies on.
        return d;
    }

    /** Drop text */
    @Override
    public final boolean dropText(JTextField textField) {
        
        // Only drops onto the search field are handled; any other field returns false.
        if (searchField == textField) {
            try {

                String text = searchField.getText();
                // The dropped text is treated as a file path to a blur report.
                Document d = readBlurReport(text);
                if (d != null) {
                    Message.print("ControlCenter", "Try open image using blur report xml : ");

                    String runName = XMLDocuments.getChildValue(d, "ProblemReport/RunName", null);
                    Message.print("ControlCenter", " - ProblemReport --> RunName : "+runName);

                    String photoID = XMLDocuments.getChildValue(d, "ProblemReport/PhotoID", null);
                    Message.print("ControlCenter", " - ProblemReport --> PhotoID : "+photoID);

                    // getOpenedProject decides whether a run is already open.
                    Project project = blurringExtension.getOpenedProject();
                    // No project is open: the first run whose name matches RunName, ignoring case,
                    // is opened and its photo is shown.
                    if (project == null) { // No project is open
                        // Find the project in the panoramic runs
                        ProjectDeclaration[] projectDeclarations = getPanoramaViewer().getRuns();
                        // Without any runs the drop is refused.
                        if (projectDeclarations == null) {
                            return false;
                        }
                        for (int i = 0; i < projectDeclarations.length; i++) {
                            ProjectDeclaration projectDeclaration = projectDeclarations[i];
                            if (runName.equalsIgnoreCase(projectDeclaration.getName())) {
                                // The search field then holds the photo id instead of the file
                                // path.
                                Project p = getPanoramaViewer().openRun(projectDeclaration.getProjectFile(), true, true, false);
                                // Open the found photoviewer
                                getBlurringManager().openPhotoViewerWithPhotoId(p, photoID);
                                // Set photoID in searchField
                                searchField.setText(photoID);
                                // Leave method
                                return true;
                            }
                        }
                    } else { // Project is open
                        // Get the name of the opened project
                        String openedProjectName = project.getName();
                        // Find the project in the panoramic runs
                        ProjectDeclaration[] projectDeclarations = getPanoramaViewer().getRuns();
                        if (projectDeclarations == null) {
                            return false;
                        }
                        // The run name is matched ignoring case, but the open project is compared
                        // with the declaration name case-sensitively; for example, with RunName
                        // "runA", declaration "RunA" and open project "RunA" the open project is
                        // reused, while an open project "runa" is closed and "RunA" is opened.
                        for (int i = 0; i < projectDeclarations.length; i++) {
                            ProjectDeclaration projectDeclaration = projectDeclarations[i];
                            String p1 = projectDeclaration.getName();
                            if (runName.equalsIgnoreCase(p1)) {
                                if (openedProjectName.equals(p1)) {
                                    // Open the found photoviewer
                                    getBlurringManager().openPhotoViewerWithPhotoId(project, photoID);
                                    // Set photoID in searchField
                                    searchField.setText(photoID);
                                    // Leave method
                                    return true;
                                } else {
                                    // Close current project
                                    getPanoramaViewer().closeCurrentProject();
                                    // Open the run
                                    Project p = getPanoramaViewer().openRun(projectDeclaration.getProjectFile(), true, true, false);
                                    // Open the found photoviewer
                                    getBlurringManager().openPhotoViewerWithPhotoId(p, photoID);
                                    // Set photoID in searchField
                                    searchField.setText(photoID);
                                    // Leave method
                                    return true;
                                }
                            }
                        }
                    }
                }
                // False when the report is invalid or no declared run matches RunName.
                return false;
            } catch (Exception ex) {
                // Exceptions, including read and parse failures from readBlurReport, are logged
                // and the drop returns false.
                Message.printError("ControlCenter", ex, "Error while drop text search textfield");
            }
            return false;
        }
        // Drops onto any other text field are not handled.
        return false;
    }
}
