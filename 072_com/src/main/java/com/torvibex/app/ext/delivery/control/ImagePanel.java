/*
 * Builds the image-options section of the delivery process panel and keeps it in step with the
 * delivery data type held by the control center. The constructor lays out a format combo box,
 * check boxes for original and processed images with their move/copy or move/copy/process radio
 * groups, a blurring check box and a slot for a writer-options editor. Two editors, one for OMI
 * and one for JPG, are created once and swapped into that slot according to the selected format.
 * setPanel loads or adjusts the widgets and then lets enabledComponents decide what may be edited.
 * Every user change, whether in a widget or an editor, asks ProcessPanel to store the values
 * through setValuesInXMLFile, and the updating flag silences those requests while code sets
 * widgets itself.
 */
package com.torvibex.app.ext.delivery.control;

import com.torvibex.app.ext.consolidation.process.ConsolidationParameters;
import com.torvibex.app.ext.delivery.datatype.DeliveryDataType;
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.WriteOptionsEditor;
import com.torvibex.tool.image.WriteOptionsEditorListener;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

public final class ImagePanel implements WriteOptionsEditorListener, ActionListener {

    private ProcessPanel processPanel;
    private ControlCenter controlCenter;

    private JPanel mainPanel;

    /**
     * Both editors live for the whole panel: updateWriterComponent swaps their components into
     * writerPanel, and setPanel and the getters write and read their Properties.
     */
    private WriteOptionsEditor omiEditor;
    private WriteOptionsEditor jpgEditor;

    /**
     * Holds the options editor for the selected format, or a placeholder label when the format has
     * none.
     */
    private JPanel writerPanel;
    private JCheckBox originalCheckBox;
    private JCheckBox processedCheckBox;
    private JCheckBox blurringCheckBox;
    private JComboBox formatComboBox;
    private JLabel formatLabel;
    private JRadioButton originalMoveRadio;
    private JRadioButton originalCopyRadio;
    private JRadioButton processedMoveRadio;
    private JRadioButton processedCopyRadio;
    private JRadioButton processedProcessRadio;

    /**
     * True while code sets widgets, so that actionPerformed returns at once; without it, a
     * programmatic JComboBox.setSelectedIndex, which fires an ActionEvent, would trigger a write.
     */
    private boolean updating;

    public ImagePanel(ProcessPanel processPanel){
        this.processPanel = processPanel;
        this.controlCenter = this.processPanel.getControlCenter();

        this.mainPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.5f));
        this.mainPanel.setBorder(new EmptyBorder(5, 0, 0, 0));

        this.formatLabel = OrbitComponents.createLabel(Settings.getLanguage("delivery.tab.vector.format.label", "Format") + " : ");
        this.formatComboBox = OrbitComponents.createComboBox();
        // A DefaultComboBoxModel built from an array selects its first entry, so getImageFormat
        // has a selection whenever IMAGE_FORMATS is non-empty.
        this.formatComboBox.setModel(new DefaultComboBoxModel(getFormatItems().toArray()));
        this.formatComboBox.addActionListener(this);

        this.processedMoveRadio = OrbitComponents.createRadioButton(Settings.getLanguage("delivery.tab.image.move.radiobutton", "Move"));
        this.processedMoveRadio.addActionListener(this);
        this.processedCopyRadio = OrbitComponents.createRadioButton(Settings.getLanguage("delivery.tab.image.copy.radiobutton", "Copy"));
        this.processedCopyRadio.addActionListener(this);
        this.processedProcessRadio = OrbitComponents.createRadioButton(Settings.getLanguage("delivery.tab.image.process.radiobutton", "Process"));
        this.processedProcessRadio.addActionListener(this);
        this.originalMoveRadio = OrbitComponents.createRadioButton(Settings.getLanguage("delivery.tab.image.move.radiobutton", "Move"));
        this.originalMoveRadio.addActionListener(this);
        this.originalCopyRadio = OrbitComponents.createRadioButton(Settings.getLanguage("delivery.tab.image.copy.radiobutton", "Copy"));
        this.originalCopyRadio.addActionListener(this);
        // Each group allows one selection, and choosing a radio clears the others in its group
        // without firing their action events; the original group has no process option.
        ButtonGroup originalButtonGroup = new ButtonGroup();
        originalButtonGroup.add(this.originalMoveRadio);
        originalButtonGroup.add(this.originalCopyRadio);
        ButtonGroup processedButtonGroup = new ButtonGroup();
        processedButtonGroup.add(this.processedMoveRadio);
        processedButtonGroup.add(this.processedCopyRadio);
        processedButtonGroup.add(this.processedProcessRadio);

        this.originalCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("delivery.tab.image.original.checkbox", "Original"));
        this.originalCheckBox.addActionListener(this);
        this.processedCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("delivery.tab.image.processed.checkbox", "Processed"));
        this.processedCheckBox.addActionListener(this);
        this.blurringCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("delivery.tab.image.blurring.checkbox", "Apply blurring"));
        this.blurringCheckBox.addActionListener(this);
        this.blurringCheckBox.setBorder(new EmptyBorder(0, 2, 0, 0));

        this.writerPanel = OrbitComponents.createPanel(new BorderLayout());

        // Parts of the panel.
        JPanel formatPanel = OrbitComponents.createPanel(new HorizontalLayout(5, 0.5f));
        formatPanel.add(this.formatLabel, HorizontalLayout.place(0));
        formatPanel.add(this.formatComboBox, HorizontalLayout.place(0));

        JPanel processedMethodPanel = OrbitComponents.createPanel(new HorizontalLayout(5, 0.5f));
        processedMethodPanel.setBorder(new EmptyBorder(0, 2, 0, 0));
        processedMethodPanel.add(this.processedMoveRadio, HorizontalLayout.place(0));
        processedMethodPanel.add(this.processedCopyRadio, HorizontalLayout.place(2));
        processedMethodPanel.add(this.processedProcessRadio, HorizontalLayout.place(2));

        JPanel originalMethodPanel = OrbitComponents.createPanel(new HorizontalLayout(5, 0.5f));
        originalMethodPanel.setBorder(new EmptyBorder(0, 2, 0, 0));
        originalMethodPanel.add(this.originalMoveRadio, HorizontalLayout.place(0));
        originalMethodPanel.add(this.originalCopyRadio, HorizontalLayout.place(2));

        // Add to panel.
        this.mainPanel.add(formatPanel, VerticalLayout.place(0));
        this.mainPanel.add(this.originalCheckBox, VerticalLayout.place(5));
        this.mainPanel.add(originalMethodPanel, VerticalLayout.place(5));
        this.mainPanel.add(this.processedCheckBox, VerticalLayout.place(5));
        this.mainPanel.add(processedMethodPanel, VerticalLayout.place(5));
        this.mainPanel.add(this.blurringCheckBox, VerticalLayout.place(5));
        this.mainPanel.add(this.writerPanel, VerticalLayout.place(5));

        // Initialize the image write options editors.
        this.omiEditor = ImageWriteManager.createWriter("dummy.omi").getWriteOptionsEditor("omi");
        this.omiEditor.addWriteOptionsEditorListener(this);
        this.omiEditor.getComponent();

        this.jpgEditor = ImageWriteManager.createWriter("dummy.jpg").getWriteOptionsEditor("jpg");
        this.jpgEditor.addWriteOptionsEditorListener(this);
        this.jpgEditor.getComponent();
    }

    /**
     * Pairs each key in ConsolidationParameters.IMAGE_FORMATS with its upper-case form, for
     * example 'jpg' with 'JPG'; the raw key is what getImageFormat returns and what
     * updateWriterComponent matches on.
     */
    private static java.util.List<ItemHolder> getFormatItems(){
        List<ItemHolder> formats = new ArrayList<>();
        for (int i = 0; i < ConsolidationParameters.IMAGE_FORMATS.length; i++) {
            String k = ConsolidationParameters.IMAGE_FORMATS[i];
            String v = ConsolidationParameters.IMAGE_FORMATS[i].toUpperCase();
            formats.add(new ItemHolder(k, v));
        }
        return formats;
    }

    public JComponent getComponent(){
        return this.mainPanel;
    }

    /**
     * With isEmpty true, the widgets keep their values and are only adjusted to the current
     * process-panel state; otherwise every widget and both editors are loaded from the control
     * center's data type. With no data type the widgets are left alone, and in every case the
     * enable state and writer panel are refreshed afterwards, even after an exception.
     */
    public void setPanel(boolean isEmpty) {
        try {
            this.updating = true;
            if (isEmpty){
                DeliveryDataType dataType = this.controlCenter.getDeliveryDataType();
                if (dataType != null){
                    // A selected orbit run forces the first format, and enabledComponents then
                    // locks the combo box as well.
                    if (this.processPanel.isOrbitRunSelected()){
                        this.formatComboBox.setSelectedIndex(0);
                    }
                    // enabledComponents disables the process radio for shp format, so a selected
                    // process radio falls back to copy here.
                    if (this.processPanel.isShpFormat()){
                        if (this.processedProcessRadio.isSelected()){
                            this.processedCopyRadio.setSelected(true);
                        }
                    }
                }
            } else {
                DeliveryDataType dataType = this.controlCenter.getDeliveryDataType();
                if (dataType != null){
                    String imgFormat = dataType.getImageFormat();
                    DefaultComboBoxModel model = (DefaultComboBoxModel) this.formatComboBox.getModel();
                    // Selects the entry whose key equals the stored format; if no entry matches,
                    // the current selection stays.
                    for (int n=0; n<model.getSize(); n++){
                        ItemHolder itemHolder = (ItemHolder) model.getElementAt(n);
                        String object = (String) itemHolder.getObject();
                        if (object.equals(imgFormat)) {
                            this.formatComboBox.setSelectedIndex(n);
                            break;
                        }
                    }
                    this.originalCheckBox.setSelected(dataType.getImageOriginal());
                    this.processedCheckBox.setSelected(dataType.getImageProcessed());
                    String origType = dataType.getImageOriginalType();
                    // Any stored value other than 'copy' selects move; a null value throws
                    // NullPointerException, which the catch below logs, leaving the later fields
                    // unchanged.
                    if (origType.equals("copy")){
                        this.originalCopyRadio.setSelected(true);
                    } else {
                        this.originalMoveRadio.setSelected(true);
                    }
                    String processedType = dataType.getImageProcessedType();
                    // Maps 'copy' and 'process' to their radios and any other value to move, the
                    // reverse of getImageProcessedType.
                    if (processedType.equals("copy")){
                        this.processedCopyRadio.setSelected(true);
                    } else if(processedType.equals("process")){
                        this.processedProcessRadio.setSelected(true);
                    } else {
                        this.processedMoveRadio.setSelected(true);
                    }
                    this.blurringCheckBox.setSelected(dataType.getImageProcessedBlurring());
                    int quality = dataType.getImageProcessedQuality();
                    // The editors receive their values as strings in Properties; for example, a
                    // quality of 80 is stored as quality='80', which getProcessedQuality later
                    // reads from the editor's properties.
                    Properties p = new Properties();
                    p.setProperty("quality", ""+quality);
                    this.jpgEditor.setProperties(p);
                    int pixelsize = dataType.getImageProcessedPixelsize();
                    String compression = dataType.getImageProcessedCompression();
                    int threshold = dataType.getImageProcessedThreshold();
                    Properties omip = new Properties();
                    omip.setProperty("pixelsize", ""+pixelsize);
                    // Properties.setProperty throws NullPointerException for a null value, so a
                    // null compression stops the load here and the catch logs it.
                    omip.setProperty("compression", compression);
                    omip.setProperty("threshold", ""+threshold);
                    this.omiEditor.setProperties(omip);
                }
            }
        } catch (Exception e){
            String msg = "Error while set components";
            Message.printError(ImagePanel.class.getSimpleName(), e, msg);
        } finally {
            // Cleared in finally so that a failed load cannot leave actionPerformed silenced.
            this.updating = false;
        }
        // Runs after the flag is cleared, and updateWriterComponent shows the editor for the
        // format just selected.
        this.enabledComponents();
        this.updateWriterComponent(this.getImageFormat());
    }

    /**
     * Works as a cascade. All option widgets and both editors are disabled while processing, when
     * there is no data type, when checkImageDirectories fails, or when checkSelectedSomething
     * finds nothing selected. Otherwise everything is enabled, except that a selected orbit run
     * locks the format combo box, and shp format locks the process radio, the blurring box and
     * both editors.
     */
    public void enabledComponents() {
        if (this.processPanel.isProcessing()){
            this.formatComboBox.setEnabled(false);
            this.processedMoveRadio.setEnabled(false);
            this.processedCopyRadio.setEnabled(false);
            this.processedProcessRadio.setEnabled(false);
            this.originalMoveRadio.setEnabled(false);
            this.originalCopyRadio.setEnabled(false);
            this.originalCheckBox.setEnabled(false);
            this.processedCheckBox.setEnabled(false);
            this.blurringCheckBox.setEnabled(false);
            this.omiEditor.enabledComponents(false);
            this.jpgEditor.enabledComponents(false);
        } else {
            DeliveryDataType dataType = this.controlCenter.getDeliveryDataType();
            if (dataType == null){
                // Only this branch and its sibling set the format label; the processing branch
                // leaves it in its previous state.
                this.formatLabel.setEnabled(false);
                this.formatComboBox.setEnabled(false);
                this.processedMoveRadio.setEnabled(false);
                this.processedCopyRadio.setEnabled(false);
                this.processedProcessRadio.setEnabled(false);
                this.originalMoveRadio.setEnabled(false);
                this.originalCopyRadio.setEnabled(false);
                this.originalCheckBox.setEnabled(false);
                this.processedCheckBox.setEnabled(false);
                this.blurringCheckBox.setEnabled(false);
                this.omiEditor.enabledComponents(false);
                this.jpgEditor.enabledComponents(false);
            } else {
                this.formatLabel.setEnabled(true);
                ControlCenter controlCenter = this.processPanel.getControlCenter();
                if (!controlCenter.checkImageDirectories(dataType)){
                    this.formatComboBox.setEnabled(false);
                    this.processedMoveRadio.setEnabled(false);
                    this.processedCopyRadio.setEnabled(false);
                    this.processedProcessRadio.setEnabled(false);
                    this.originalMoveRadio.setEnabled(false);
                    this.originalCopyRadio.setEnabled(false);
                    this.originalCheckBox.setEnabled(false);
                    this.processedCheckBox.setEnabled(false);
                    this.blurringCheckBox.setEnabled(false);
                    this.omiEditor.enabledComponents(false);
                    this.jpgEditor.enabledComponents(false);
                } else {
                    if (!controlCenter.checkSelectedSomething(dataType)){
                        this.formatComboBox.setEnabled(false);
                        this.processedMoveRadio.setEnabled(false);
                        this.processedCopyRadio.setEnabled(false);
                        this.processedProcessRadio.setEnabled(false);
                        this.originalMoveRadio.setEnabled(false);
                        this.originalCopyRadio.setEnabled(false);
                        this.originalCheckBox.setEnabled(false);
                        this.processedCheckBox.setEnabled(false);
                        this.blurringCheckBox.setEnabled(false);
                        this.omiEditor.enabledComponents(false);
                        this.jpgEditor.enabledComponents(false);
                    } else {
                        if (this.processPanel.isOrbitRunSelected()){
                            this.formatComboBox.setEnabled(false);
                        } else {
                            this.formatComboBox.setEnabled(true);
                        }
                        this.processedMoveRadio.setEnabled(true);
                        this.processedCopyRadio.setEnabled(true);
                        this.originalMoveRadio.setEnabled(true);
                        this.originalCopyRadio.setEnabled(true);
                        this.originalCheckBox.setEnabled(true);
                        this.processedCheckBox.setEnabled(true);
                        if (this.processPanel.isShpFormat()){
                            this.processedProcessRadio.setEnabled(false);
                            this.blurringCheckBox.setEnabled(false);
                            this.omiEditor.enabledComponents(false);
                            this.jpgEditor.enabledComponents(false);
                        } else {
                            this.processedProcessRadio.setEnabled(true);
                            this.blurringCheckBox.setEnabled(true);
                            this.omiEditor.enabledComponents(true);
                            this.jpgEditor.enabledComponents(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets the choices for a new delivery: the first format, both check boxes off, move in both
     * groups and no blurring. Because updating is set, nothing is written and the writer panel is
     * not swapped; editor properties are not touched.
     */
    public void setDefaultWhenStartNewDelivery() {
        this.updating = true;
        this.formatComboBox.setSelectedIndex(0);
        this.originalCheckBox.setSelected(false);
        this.originalMoveRadio.setSelected(true);
        this.processedCheckBox.setSelected(false);
        this.processedMoveRadio.setSelected(true);
        this.blurringCheckBox.setSelected(false);
        this.updating = false;
    }

    /**
     * Nests the component in a row and then a column built by Components; used only for the
     * placeholder label shown when a format has no editor.
     */
    private static JPanel wrapComponent(JComponent component) {
        JPanel middle = Components.assembleRow(null, 0.5f, true, component);
        JPanel big = Components.assembleColumn(new Insets(0, 0, 0,0), 0.5f, true, middle);
        return big;
    }

    /**
     * Shows the OMI editor for key 'omi', the JPG editor for 'jpg', and a 'No options available.'
     * label for any other key. Errors while adding are logged, and the finally block revalidates
     * and repaints so the panel is laid out again even when adding failed.
     */
    private void updateWriterComponent(String writerKey) {
        try {
            this.writerPanel.removeAll();
            try {
                if (writerKey.equals("omi")){
                    writerPanel.add(this.omiEditor.getComponent(), BorderLayout.CENTER);
                } else if (writerKey.equals("jpg")){
                    writerPanel.add(this.jpgEditor.getComponent(), BorderLayout.CENTER);
                } else {
                    writerPanel.add(wrapComponent(OrbitComponents.createH5Label("No options available.")));
                }
            } catch (Exception e) {
                Message.printError(ImagePanel.class.getSimpleName(), e, "Error while get image writer");
            }
        } finally {
            this.writerPanel.revalidate();
            this.writerPanel.repaint();
            this.writerPanel.doLayout();
        }
    }

    /**
     * Returns the key of the selected ItemHolder, not its upper-case text; with no selection the
     * cast gives null and getObject throws NullPointerException.
     */
    public String getImageFormat(){
        ItemHolder itemHolder = (ItemHolder) this.formatComboBox.getSelectedItem();
        return (String) itemHolder.getObject();
    }

    public boolean isOriginalSelected(){
        return this.originalCheckBox.isSelected();
    }

    public boolean isProcessedSelected(){
        return this.processedCheckBox.isSelected();
    }

    public boolean isApplyBlurringSelected(){
        return this.blurringCheckBox.isSelected();
    }

    /**
     * Reads the radio group directly; the result is move when copy is not selected, including when
     * neither radio is selected.
     */
    public String getImageOriginalType(){
        if (this.originalCopyRadio.isSelected()){
            return "copy";
        } else {
            return "move";
        }
    }

    /**
     * Checks copy first, then process; the result is move when neither is selected.
     */
    public String getImageProcessedType(){
        if (this.processedCopyRadio.isSelected()){
            return "copy";
        } else if (this.processedProcessRadio.isSelected()){
            return "process";
        } else {
            return "move";
        }
    }

    /**
     * Reads the JPG editor's quality property, with 75 given to Numbers.getInteger as the default.
     */
    public int getProcessedQuality() {
        Properties p = this.jpgEditor.getProperties();
        return Numbers.getInteger(p.getProperty("quality"), 75);
    }

    /**
     * 24 is the default given to Numbers.getInteger for pixelsize.
     */
    public int getProcessedPixelSize() {
        Properties p = this.omiEditor.getProperties();
        return Numbers.getInteger(p.getProperty("pixelsize"), 24);
    }

    public String getProcessedCompression() {
        Properties p = this.omiEditor.getProperties();
        // Properties.getProperty returns 'average' only when the key is absent.
        return p.getProperty("compression", "average");
    }

    public int getProcessedThreshold() {
        Properties p = this.omiEditor.getProperties();
        // The default threshold comes from the DeliveryDataType constant, so it changes with that
        // constant.
        return Numbers.getInteger(p.getProperty("threshold"), DeliveryDataType.IMAGE_PROCESSED_THRESHOLD);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // Every widget event passes through here, and none of them write while updating is true.
        if (this.updating){
            return;
        }
        // A format change swaps the options editor before the write; the other widgets only
        // trigger the write.
        if (this.formatComboBox == actionEvent.getSource()){
            this.updateWriterComponent(this.getImageFormat());
            this.processPanel.setValuesInXMLFile(null, null, null);
        }
        // Clicking a radio that is already selected still fires an ActionEvent, so that click also
        // writes.
        if (this.originalMoveRadio == actionEvent.getSource()){
            this.processPanel.setValuesInXMLFile(null, null, null);
        }
        if (this.originalCopyRadio == actionEvent.getSource()){
            this.processPanel.setValuesInXMLFile(null, null, null);
        }
        if (this.processedMoveRadio == actionEvent.getSource()){
            this.processPanel.setValuesInXMLFile(null, null, null);
        }
        if (this.processedCopyRadio == actionEvent.getSource()){
            this.processPanel.setValuesInXMLFile(null, null, null);
        }
        if (this.processedProcessRadio == actionEvent.getSource()){
            this.processPanel.setValuesInXMLFile(null, null, null);
        }
        if (this.originalCheckBox == actionEvent.getSource()){
            this.processPanel.setValuesInXMLFile(null, null, null);
        }
        if (this.processedCheckBox == actionEvent.getSource()){
            this.processPanel.setValuesInXMLFile(null, null, null);
        }
        if (this.blurringCheckBox == actionEvent.getSource()){
            this.processPanel.setValuesInXMLFile(null, null, null);
        }
    }

    @Override
    public void propertyChanged(WriteOptionsEditor writeOptionsEditor) {
        // Editors are told apart by identity; events from any editor other than the two registered
        // in the constructor are ignored.
        if (writeOptionsEditor == this.omiEditor){
            Message.print(ImagePanel.class.getSimpleName(), "Target write options (OMI) changed");
            this.processPanel.setValuesInXMLFile(null, null, null);
        } else if (writeOptionsEditor == this.jpgEditor){
            Message.print(ImagePanel.class.getSimpleName(), "Target write options (JPG) changed");
            this.processPanel.setValuesInXMLFile(null, null, null);
        }
    }


}
