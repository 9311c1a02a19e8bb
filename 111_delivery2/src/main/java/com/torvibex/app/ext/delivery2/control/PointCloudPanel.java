/*
 * Builds and drives the point-cloud part of the delivery process tab: a format combo box filled
 * from the consolidation format list, a process check box and a write-options panel. setPanel
 * copies the current delivery data type into these controls, enabledComponents decides which of
 * them are editable from the process panel's state, and the getters read the choices back. Every
 * user change to the combo box, the check box or the write options ends in
 * processPanel.setValuesInXMLFile. The updating flag stops selections made in code from triggering
 * that write-back.
 */
package com.torvibex.app.ext.delivery2.control;

import com.torvibex.app.ext.consolidation.process2.ConsolidationParameters;
import com.torvibex.app.ext.delivery2.datatype.DeliveryDataType;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.util.PointCloudWriteOptionsListener;
import com.torvibex.orbitx.pointcloud.util.PointCloudWriteOptionsPanel;
import com.torvibex.orbitx.pointcloud.util.StandardWriters;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * If the Source is a point cloud, this is the panel to process it.
 */
public final class PointCloudPanel implements PointCloudWriteOptionsListener, ActionListener {

    /**
     * Owning panel; it supplies the control center, the selected option (orbit run, export,
     * catalog list) and the processing state, and it receives every write-back.
     */
    private ProcessPanel processPanel;
    private ControlCenter controlCenter;
    private JComboBox formatComboBox;
    private JCheckBox processCheckBox;
    private PointCloudWriteOptionsPanel writeOptionsPanel;
    private JLabel formatLabel;
    private JPanel panel;
    /**
     * Set while setPanel or setDefaultWhenStartNewDelivery change the controls in code, so
     * actionPerformed ignores the events this produces instead of writing half-applied values back
     * to the XML settings.
     */
    private boolean updating;

    /**
     * Constructor of this panel
     * @param processPanel the mother panel that contains all the attributes
     */
    public PointCloudPanel(ProcessPanel processPanel){
        this.processPanel = processPanel;
        this.controlCenter = this.processPanel.getControlCenter();
        // GUI
        panel = OrbitComponents.createPanel(new VerticalLayout(5, 0.5f));
        panel.setBorder(new EmptyBorder(5, 0, 0, 0));
        formatLabel = OrbitComponents.createLabel(Settings.getLanguage("delivery.tab.vector.format.label", "Format")+ " : ");
        formatComboBox = OrbitComponents.createComboBox();
        // Each item holds the raw format string as its object and the upper-cased string as its
        // label; getPointCloudFormat and setPanel work with the object, not the label.
        formatComboBox.setModel(new DefaultComboBoxModel(createFormatItems().toArray()));
        // This panel listens to both controls itself; actionPerformed tells them apart by the
        // event source.
        formatComboBox.addActionListener(this);
        processCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("delivery.tab.vector.process.checkbox", "Process point cloud"));
        processCheckBox.addActionListener(this);
        writeOptionsPanel = new PointCloudWriteOptionsPanel(false, false);
        // Edits in the write-options panel come back through propertyChanged.
        writeOptionsPanel.addWriteOptionsEditorListener(this);
        // add components to horizontal panels
        JPanel panel1 = OrbitComponents.createPanel(new HorizontalLayout(5, 0.5f));
        panel1.add(formatLabel, HorizontalLayout.place(0));
        panel1.add(formatComboBox, HorizontalLayout.place(0));
        JPanel panel2 = OrbitComponents.createPanel(new HorizontalLayout(5, 0.5f));
        panel2.add(processCheckBox, HorizontalLayout.place(0));
        // add horizontal panels to vertical panel
        panel.add(panel1, VerticalLayout.place(0));
        panel.add(panel2, VerticalLayout.place(5));
        panel.add(writeOptionsPanel.getOptionsPanel(), VerticalLayout.place(5));
    }

    /**
     * @return all the item that will contains the combobox
     */
    private static List<ItemHolder> createFormatItems(){
        List<ItemHolder> list = new ArrayList<ItemHolder>();
        for(int i=0; i<ConsolidationParameters.POINT_CLOUD_FORMATS.length; i++){
            String value = ConsolidationParameters.POINT_CLOUD_FORMATS[i];
            // The label is only the upper-cased value: for example "abc" is shown as "ABC" but
            // stored and compared as "abc".
            String name = ConsolidationParameters.POINT_CLOUD_FORMATS[i].toUpperCase();
            list.add(new ItemHolder(value, name));
        }
        return list;
    }

    /**
     *
     * @return Point cloud panel to draw in the tab
     */
    public JComponent getComponent() {
        return panel;
    }

    /**
     * Set the information in the interface according to XML settings.
     *
     * @param isNewCreation If it is a Creation?
     */
    public void setPanel(boolean isNewCreation) {
        try {
            // Raised first because setSelectedIndex on a combo box fires an ActionEvent, which
            // would otherwise reach actionPerformed and save to XML in the middle of the update.
            updating = true;
            // get mapping resource selected
            DeliveryDataType deliveryDataType = controlCenter.getDeliveryDataType();
            if(!isNewCreation){
                if(deliveryDataType != null){
                    // select the format
                    String format = deliveryDataType.getPointCloudFormat();
                    // Linear search by stored format string; if no item matches, the current
                    // selection is left unchanged.
                    DefaultComboBoxModel model = (DefaultComboBoxModel) formatComboBox.getModel();
                    for(int i=0; i<model.getSize(); i++){
                        ItemHolder item = (ItemHolder) model.getElementAt(i);
                        String elem = (String) item.getObject();
                        if(elem.equals(format)){
                            formatComboBox.setSelectedIndex(i);
                            break;
                        }
                    }
                    // select the process checkBox
                    String type = deliveryDataType.getPointCloudType();
                    // "process" is the same string getPointCloudType returns for a checked box,
                    // and any other value unchecks it.
                    if(type.equals("process")){
                        processCheckBox.setSelected(true);
                    }
                    else{
                        processCheckBox.setSelected(false);
                    }
                    // settings interface
                    Properties properties = ControlCenter.getPointCloudProperties(deliveryDataType);
                    // Restores the write options saved with the delivery into the options panel.
                    writeOptionsPanel.setTargetWriteOptions(properties);
                }
            }else{
                if(deliveryDataType != null){
                    // For a new creation the default index depends on the selected option: 0 for
                    // an orbit run, 1 for export. With neither option selected, the combo box
                    // keeps its current selection.
                    if(processPanel.isOrbitRunSelected()){
                        formatComboBox.setSelectedIndex(0);
                    }else if(processPanel.isExportSelected()){
                        formatComboBox.setSelectedIndex(1);
                    }
                }
            }
            updating = false;
        }
        catch (Exception e){
            Message.printError("PointCloudPanel", e, "Error while set components");
        }
        finally {
            updating = false;
        }
        // Runs after the finally block, so even after a caught exception the enabled states and
        // the options for the selected format are refreshed.
        enabledComponents();
        writeOptionsPanel.updateTargetFormatOptions(getPointCloudFormat());
    }

    /**
     * Update the enable of the components according to process.
     *
     */
    public void enabledComponents() {
        // The checks run in order and each one returns early. While processing, every control
        // except the label is locked. After that, a missing delivery data type or nothing selected
        // disables all controls.
        if(processPanel.isProcessing()){
            formatComboBox.setEnabled(false);
            processCheckBox.setEnabled(false);
            writeOptionsPanel.disabledComponents();
            return;
        }
        DeliveryDataType deliveryDataType = controlCenter.getDeliveryDataType();
        if(deliveryDataType == null){
            formatLabel.setEnabled(false);
            formatComboBox.setEnabled(false);
            processCheckBox.setEnabled(false);
            writeOptionsPanel.disabledComponents();
            return;
        }
        boolean option = processPanel.getControlCenter().checkSelectedSomething(deliveryDataType);
        if(!option){
            formatLabel.setEnabled(false);
            formatComboBox.setEnabled(false);
            processCheckBox.setEnabled(false);
            writeOptionsPanel.disabledComponents();
            return;
        }
        // if select run catalog and add Mapping Resource
        if(processPanel.isCatalogListSelected() && processPanel.isOrbitRunSelected() && deliveryDataType.getCatalogRuns().length == 1){
            formatLabel.setEnabled(true);
            formatComboBox.setEnabled(false);
        }
        else{
            formatLabel.setEnabled(true);
            if(processPanel.isOrbitRunSelected()){
                formatComboBox.setEnabled(false);
            }
            else{
                formatComboBox.setEnabled(true);
            }
        }
        processCheckBox.setEnabled(true);
        // The write options follow the process check box, so unchecking it greys them out when
        // actionPerformed calls this method.
        writeOptionsPanel.enabledComponents(processCheckBox.isSelected());
    }

    /**
     * Init the view if it is a new creation.
     */
    public void setDefaultWhenStartNewDelivery(){
        // Guarded like setPanel so the default selection is not written back. It does not itself
        // refresh enabled states or write options.
        updating = true;
        formatComboBox.setSelectedIndex(0);
        processCheckBox.setSelected(true);
        updating = false;
    }

    /**
     *
     * @return the Point Cloud output format chosen in the combobox
     */
    public String getPointCloudFormat() {
        // The selected item is cast and dereferenced directly, so a combo box with no selection
        // makes this throw.
        ItemHolder elem = (ItemHolder) formatComboBox.getSelectedItem();
        return (String) elem.getObject();
    }

    /**
     *
     * @return the Point Cloud type if the option "Process" is selected
     */
    public String getPointCloudType() {
        // setPanel later compares against these two strings, and only "process" reads back as
        // checked.
        if(processCheckBox.isSelected()){
            return "process";
        }
        else{
            return "nothing";
        }
    }

    /**
     *
     * @return the properties "Strip attributes timestamp"
     */
    public boolean getPointCloudStripAttibutesTimestamp() {
        // The timestamp, RGB and intensity getters and the two numeric getters below all read the
        // options stored for "opc", whatever format is selected in the combo box; true is passed
        // as the last argument of writeAttribute.
        String format = "opc";
        Properties props = writeOptionsPanel.getTargetWriteOptions(format);
        return StandardWriters.writeAttribute(props, StandardAttributes.GPS_TIME.getName(), true);
    }

    /**
     *
     * @return the properties "Strip attributes RGB"
     */
    public boolean getPointCloudStripAttibutesRGB() {
        String format = "opc";
        Properties props = writeOptionsPanel.getTargetWriteOptions(format);
        return StandardWriters.writeAttribute(props, StandardAttributes.COLOR.getName(), true);
    }

    /**
     *
     * @return the properties "Strip attributes Intensity"
     */
    public boolean getPointCloudStripAttibutesIntensity() {
        String format = "opc";
        Properties props = writeOptionsPanel.getTargetWriteOptions(format);
        return StandardWriters.writeAttribute(props, StandardAttributes.INTENSITY.getName(), true);
    }

    /**
     *
     * @return the properties "Filter points" (decimation) (Optimize density)
     */
    public int getPointCloudFilterPoints() {
        String format = "opc";
        Properties props = writeOptionsPanel.getTargetWriteOptions(format);
        // The threshold is read from "density.filter.threshold", with 1 passed to
        // Numbers.getInteger as the fallback.
        return Numbers.getInteger(props.getProperty("density.filter.threshold"), 1);
    }

    /**
     *
     * @return the properties "Density" (required density)
     */
    public double getPointCloudDensity() {
        String format = "opc";
        Properties props = writeOptionsPanel.getTargetWriteOptions(format);
        // Reads "block.size", with 1.0 passed to Numbers.getDouble as the fallback.
        return Numbers.getDouble(props.getProperty("block.size"), 1.0);
    }

    /**
     * If the format or the type change, the panel is updated in consequence.
     *
     * @param e The event
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Ignores events caused by code that raised the updating flag.
        if(updating){
            return;
        }
        if(formatComboBox == e.getSource()){
            // The options panel is switched to the new format before saving, so the saved values
            // belong to that format.
            writeOptionsPanel.updateTargetFormatOptions(getPointCloudFormat());
            processPanel.setValuesInXMLFile(null, null, null);
        }
        if(processCheckBox == e.getSource()){
            // Re-evaluates enabled states because the write options depend on the check box.
            enabledComponents();
            processPanel.setValuesInXMLFile(null, null, null);
        }
    }

    /**
     * Write-options callback; each option edit is saved at once through the same write-back that
     * actionPerformed uses.
     */
    @Override
    public void propertyChanged() {
        processPanel.setValuesInXMLFile(null, null, null);
    }
}
