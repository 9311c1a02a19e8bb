/*
 * Builds the image section of the delivery process panel from Swing controls and two image
 * write-option editors, one for OMI and one for JPG, and keeps them in step with the delivery.
 * setPanel loads the controls from the control center's DeliveryDataType, or only clears
 * optimizing and blurring for SHP output. enabledComponents then works out which controls can be
 * edited from the processing state, the data type, the output format and the optimize choice.
 * Button clicks and editor changes come back to this object as listener, which then calls the
 * process panel. Other code reads the choices through the is and get methods, which fall back to
 * fixed defaults for editor values that are missing.
 */
package com.torvibex.app.ext.delivery2.control;

import com.torvibex.app.ext.delivery2.datatype.DeliveryDataType;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.WriteOptionsEditor;
import com.torvibex.tool.image.WriteOptionsEditorListener;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

/**
 * Image section of the delivery process panel: original and processed image handling (move or
 * copy), the optimizing of the images delivered with its blurring, and the OMI/JPG writer options
 * of the optimized images. Every user change is persisted through ProcessPanel.setValuesInXMLFile.
 */
public final class ImagePanel implements WriteOptionsEditorListener, ActionListener {

    /**
     * The owning panel; it answers whether processing runs and whether SHP is the vector format,
     * and it stores the choices.
     */
    private ProcessPanel processPanel;
    /**
     * Taken once from the process panel; each load and each enabling check asks it for the current
     * DeliveryDataType, which may be null.
     */
    private ControlCenter controlCenter;

    private JPanel mainPanel;

    /**
     * The OMI editor supplies the pixelsize, compression and threshold options; the JPG editor
     * below supplies quality.
     */
    private WriteOptionsEditor omiEditor;
    private WriteOptionsEditor jpgEditor;

    /**
     * Holds both option editors; it is filled at the end of the constructor, after the editors
     * exist.
     */
    private JPanel writerPanel;
    private JCheckBox originalCheckBox;
    private JCheckBox processedCheckBox;
    private JCheckBox optimizeCheckBox;
    private JCheckBox blurringCheckBox;
    private JRadioButton originalMoveRadio;
    private JRadioButton originalCopyRadio;
    private JRadioButton processedMoveRadio;
    private JRadioButton processedCopyRadio;

    /**
     * While true, actionPerformed returns at once, so setPanel and setDefaultWhenStartNewDelivery
     * set it around their changes to the controls.
     */
    private boolean updating;

    /**
     * Registers this panel as action listener on all four radio buttons and all four checkboxes,
     * and as options listener on both editors, so every change made by the user passes through
     * actionPerformed or propertyChanged.
     */
    public ImagePanel(ProcessPanel processPanel){
        this.processPanel = processPanel;
        this.controlCenter = this.processPanel.getControlCenter();

        this.mainPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.5f));
        this.mainPanel.setBorder(new EmptyBorder(5, 0, 0, 0));

        // Both Move buttons share one language key, and so do both Copy buttons; only the group
        // and the row they sit in tell them apart.
        this.processedMoveRadio = OrbitComponents.createRadioButton(Settings.getLanguage("delivery.tab.image.move.radiobutton", "Move"));
        this.processedMoveRadio.addActionListener(this);
        this.processedCopyRadio = OrbitComponents.createRadioButton(Settings.getLanguage("delivery.tab.image.copy.radiobutton", "Copy"));
        this.processedCopyRadio.addActionListener(this);
        this.originalMoveRadio = OrbitComponents.createRadioButton(Settings.getLanguage("delivery.tab.image.move.radiobutton", "Move"));
        this.originalMoveRadio.addActionListener(this);
        this.originalCopyRadio = OrbitComponents.createRadioButton(Settings.getLanguage("delivery.tab.image.copy.radiobutton", "Copy"));
        this.originalCopyRadio.addActionListener(this);
        // Two separate groups, so one original mode and one processed mode are chosen
        // independently.
        ButtonGroup originalButtonGroup = new ButtonGroup();
        originalButtonGroup.add(this.originalMoveRadio);
        originalButtonGroup.add(this.originalCopyRadio);
        ButtonGroup processedButtonGroup = new ButtonGroup();
        processedButtonGroup.add(this.processedMoveRadio);
        processedButtonGroup.add(this.processedCopyRadio);

        this.originalCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("delivery.tab.image.original.checkbox", "Original"));
        this.originalCheckBox.addActionListener(this);
        this.processedCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("delivery.tab.image.processed.checkbox", "Processed"));
        this.processedCheckBox.addActionListener(this);
        this.optimizeCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("delivery.tab.image.optimize.checkbox", "Optimize imagery"));
        this.optimizeCheckBox.addActionListener(this);
        this.blurringCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("delivery.tab.image.blurring.checkbox", "Apply blurring"));
        this.blurringCheckBox.addActionListener(this);
        this.blurringCheckBox.setBorder(new EmptyBorder(0, 2, 0, 0));

        this.writerPanel = OrbitComponents.createPanel(new BorderLayout());

        // Parts of the panel.
        JPanel processedMethodPanel = OrbitComponents.createPanel(new HorizontalLayout(5, 0.5f));
        processedMethodPanel.setBorder(new EmptyBorder(0, 2, 0, 0));
        processedMethodPanel.add(this.processedMoveRadio, HorizontalLayout.place(0));
        processedMethodPanel.add(this.processedCopyRadio, HorizontalLayout.place(2));

        JPanel originalMethodPanel = OrbitComponents.createPanel(new HorizontalLayout(5, 0.5f));
        originalMethodPanel.setBorder(new EmptyBorder(0, 2, 0, 0));
        originalMethodPanel.add(this.originalMoveRadio, HorizontalLayout.place(0));
        originalMethodPanel.add(this.originalCopyRadio, HorizontalLayout.place(2));

        // Add to panel.
        this.mainPanel.add(this.originalCheckBox, VerticalLayout.place(0));
        this.mainPanel.add(originalMethodPanel, VerticalLayout.place(5));
        this.mainPanel.add(this.processedCheckBox, VerticalLayout.place(5));
        this.mainPanel.add(processedMethodPanel, VerticalLayout.place(5));
        this.mainPanel.add(this.optimizeCheckBox, VerticalLayout.place(5));
        this.mainPanel.add(this.blurringCheckBox, VerticalLayout.place(5));
        this.mainPanel.add(this.writerPanel, VerticalLayout.place(5));

        // Initialize the image write options editors.
        this.omiEditor = ImageWriteManager.createWriter("dummy.omi").getWriteOptionsEditor("omi");
        this.omiEditor.addWriteOptionsEditorListener(this);

        this.jpgEditor = ImageWriteManager.createWriter("dummy.jpg").getWriteOptionsEditor("jpg");
        this.jpgEditor.addWriteOptionsEditorListener(this);

        // The optimized images take both writers' options.
        JPanel editors = OrbitComponents.createPanel(new VerticalLayout(5, 0.5f));
        editors.add(this.jpgEditor.getComponent(), VerticalLayout.place(0));
        editors.add(this.omiEditor.getComponent(), VerticalLayout.place(5));
        this.writerPanel.add(editors, BorderLayout.CENTER);
    }

    public JComponent getComponent(){
        return this.mainPanel;
    }

    /**
     * With isEmpty true, the current choices are kept and only adjusted: SHP output delivers the
     * images as they are, so optimizing and blurring are cleared. With false, every control is
     * loaded from the DeliveryDataType. Either way, enabling is refreshed afterwards.
     */
    public void setPanel(boolean isEmpty) {
        try {
            this.updating = true;
            // Without a data type neither branch changes a control, but enabling is still
            // refreshed below.
            DeliveryDataType dataType = this.controlCenter.getDeliveryDataType();
            if (isEmpty){
                // Example: the panel is not empty-reset, the data type exists and SHP is chosen,
                // so both optimize and blurring end up unselected while the other choices stay as
                // the user left them.
                if (dataType != null && this.processPanel.isShpFormat()){
                    this.optimizeCheckBox.setSelected(false);
                    this.blurringCheckBox.setSelected(false);
                }
            } else if (dataType != null){
                this.originalCheckBox.setSelected(dataType.getImageOriginal());
                this.processedCheckBox.setSelected(dataType.getImageProcessed());
                // Any value other than "copy" selects Move, as the data type reads it.
                if (dataType.getImageOriginalType().equals("copy")){
                    this.originalCopyRadio.setSelected(true);
                } else {
                    this.originalMoveRadio.setSelected(true);
                }
                if (dataType.getImageProcessedType().equals("copy")){
                    this.processedCopyRadio.setSelected(true);
                } else {
                    this.processedMoveRadio.setSelected(true);
                }
                this.optimizeCheckBox.setSelected(dataType.getImageOptimize());
                this.blurringCheckBox.setSelected(dataType.getImageProcessedBlurring());
                // The keys quality, pixelsize, compression and threshold are the ones the getters
                // below read back.
                Properties p = new Properties();
                // The int values are turned into text because Properties holds strings;
                // compression is already text.
                p.setProperty("quality", ""+dataType.getImageProcessedQuality());
                this.jpgEditor.setProperties(p);
                Properties omip = new Properties();
                omip.setProperty("pixelsize", ""+dataType.getImageProcessedPixelsize());
                omip.setProperty("compression", dataType.getImageProcessedCompression());
                omip.setProperty("threshold", ""+dataType.getImageProcessedThreshold());
                this.omiEditor.setProperties(omip);
            }
            this.updating = false;
        } catch (Exception e){
            Message.printError(ImagePanel.class.getSimpleName(), e, "Error while set components");
        } finally {
            // Also clears the flag when loading throws, so later clicks by the user are stored
            // again.
            this.updating = false;
        }
        // Runs after the try block, so enabling is refreshed even when loading values throws.
        this.enabledComponents();
    }

    /**
     * All controls are disabled while processing, without a data type or when nothing is
     * selected. SHP output disables optimizing and blurring; the writer options and blurring
     * follow the optimize choice.
     */
    public void enabledComponents() {
        // Example: not processing, a data type present and something selected keeps enabled true;
        // with SHP output optimize becomes false, and so do blurring and both editors, whatever
        // the optimize box shows.
        boolean enabled = !this.processPanel.isProcessing();
        DeliveryDataType dataType = this.controlCenter.getDeliveryDataType();
        // The data type is fetched again here, so it may be null even when setPanel had one.
        if (enabled && (dataType == null || !this.processPanel.getControlCenter().checkSelectedSomething(dataType))){
            enabled = false;
        }
        this.originalCheckBox.setEnabled(enabled);
        this.originalMoveRadio.setEnabled(enabled);
        this.originalCopyRadio.setEnabled(enabled);
        this.processedCheckBox.setEnabled(enabled);
        this.processedMoveRadio.setEnabled(enabled);
        this.processedCopyRadio.setEnabled(enabled);
        boolean optimize = enabled && !this.processPanel.isShpFormat();
        this.optimizeCheckBox.setEnabled(optimize);
        // Blurring and the writer options need three things at once: editable controls, a format
        // other than SHP and the optimize box selected.
        boolean options = optimize && this.optimizeCheckBox.isSelected();
        this.blurringCheckBox.setEnabled(options);
        this.omiEditor.enabledComponents(options);
        this.jpgEditor.enabledComponents(options);
    }

    /**
     * Resets both checkboxes off, Move on both sides and no optimizing. This runs under the
     * updating flag, so nothing is written to the XML file.
     */
    public void setDefaultWhenStartNewDelivery() {
        // Selecting Move in each group drops Copy, since each group allows one selection; enabling
        // is not refreshed here.
        this.updating = true;
        this.originalCheckBox.setSelected(false);
        this.originalMoveRadio.setSelected(true);
        this.processedCheckBox.setSelected(false);
        this.processedMoveRadio.setSelected(true);
        this.optimizeCheckBox.setSelected(false);
        this.blurringCheckBox.setSelected(false);
        this.updating = false;
    }

    public boolean isOriginalSelected(){
        return this.originalCheckBox.isSelected();
    }

    public boolean isProcessedSelected(){
        return this.processedCheckBox.isSelected();
    }

    public boolean isOptimizeImagerySelected(){
        return this.optimizeCheckBox.isSelected();
    }

    public boolean isApplyBlurringSelected(){
        return this.blurringCheckBox.isSelected();
    }

    public String getImageOriginalType(){
        // Any state other than Copy selected, including neither button selected, reads as "move".
        return this.originalCopyRadio.isSelected() ? "copy" : "move";
    }

    public String getImageProcessedType(){
        return this.processedCopyRadio.isSelected() ? "copy" : "move";
    }

    public int getProcessedQuality() {
        Properties p = this.jpgEditor.getProperties();
        // Falls back to a quality of 75 when the JPG editor gives no quality value.
        return Numbers.getInteger(p.getProperty("quality"), 75);
    }

    public int getProcessedPixelSize() {
        Properties p = this.omiEditor.getProperties();
        // Falls back to 24 when the OMI editor gives no pixelsize value.
        return Numbers.getInteger(p.getProperty("pixelsize"), 24);
    }

    public String getProcessedCompression() {
        Properties p = this.omiEditor.getProperties();
        // Falls back to "average" when the OMI editor gives no compression value.
        return p.getProperty("compression", "average");
    }

    public int getProcessedThreshold() {
        Properties p = this.omiEditor.getProperties();
        // The default threshold is the data type's own constant, so the panel and the data type
        // agree on it.
        return Numbers.getInteger(p.getProperty("threshold"), DeliveryDataType.IMAGE_PROCESSED_THRESHOLD);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // Changes made while loading or resetting are not stored back.
        if (this.updating){
            return;
        }
        // The optimize choice changes what can be edited; every control persists.
        if (this.optimizeCheckBox == actionEvent.getSource()){
            this.enabledComponents();
        }
        // For the optimize box the enabling is refreshed before the values are stored; every other
        // control is stored without a refresh.
        this.processPanel.setValuesInXMLFile(null, null, null);
    }

    @Override
    public void propertyChanged(WriteOptionsEditor writeOptionsEditor) {
        // Any editor other than the OMI one is logged as JPG; unlike actionPerformed this method
        // does not check the updating flag.
        Message.print(ImagePanel.class.getSimpleName(), "Target write options ("
            + (writeOptionsEditor == this.omiEditor ? "OMI" : "JPG") + ") changed");
        this.processPanel.setValuesInXMLFile(null, null, null);
    }
}
