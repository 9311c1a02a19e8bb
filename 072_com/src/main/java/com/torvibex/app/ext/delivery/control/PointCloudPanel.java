/*
 * Builds the point cloud part of a delivery dialog, where the user picks a target format, how the
 * files are obtained (move, copy or process) and the writer options. The constructor creates the
 * controls and registers this object as listener on the combo box, the three radio buttons and the
 * write options panel. setPanel loads the current delivery from the ControlCenter while the
 * updating flag is set, then calls enabledComponents, which decides which controls are editable
 * from the ProcessPanel selection state. User edits arrive in actionPerformed or propertyChanged
 * and are written out through processPanel.setValuesInXMLFile, and the getters read back the
 * chosen format, type and "opc" writer options.
 */
package com.torvibex.app.ext.delivery.control;

import com.torvibex.app.ext.consolidation.process.ConsolidationParameters;
import com.torvibex.app.ext.delivery.datatype.DeliveryDataType;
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

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

/**
 * Panel that allows to define the properties for the acquisition of the point cloud.
 */
public final class PointCloudPanel implements PointCloudWriteOptionsListener, ActionListener {
        
        //Panel that contains the execution process panel.
        private ProcessPanel processPanel;
        
        /**
         * Read from the process panel once in the constructor; it supplies the delivery whose
         * values this panel shows.
         */
        private ControlCenter controlCenter;
        
        /**
         * Holds ItemHolder entries whose object is the format key and whose label is that key in
         * upper case; getPointCloudFormat returns the key, not the label.
         */
        private JComboBox formatComboBox;
        
        /**
         * The three radio buttons share one ButtonGroup, so at most one is selected;
         * getPointCloudType maps them to "move", "copy" and "process".
         */
        private JRadioButton moveButton;
        
        private JRadioButton copyButton;
        
        private JRadioButton processButton;
        
        /**
         * Its edits come back through propertyChanged, and its enabled state is driven from
         * enabledComponents.
         */
        private PointCloudWriteOptionsPanel writeOptionsPanel;
        
        /**
         * Kept as a field because enabledComponents toggles the label separately from the combo
         * box, for example leaving it enabled when only the combo box is locked.
         */
        private JLabel formatLabel;
        
        //Input panel that contains all the components of this panel
        private JPanel mainPanel;
        
        //True while the components are set programmatically, so events are ignored
        private boolean updating;
        
        /**
         * Creates a new input panel.
         * 
         * @param processPanel Panel that contains the execution process panel.
         */
        public PointCloudPanel(ProcessPanel processPanel) {
                this.processPanel = processPanel;
                // The control center is taken from the process panel here, so the process panel
                // must already be able to return it when this panel is built.
                this.controlCenter = processPanel.getControlCenter();
                mainPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.5f));
                mainPanel.setBorder(new EmptyBorder(5, 0, 0, 0));
                
                formatLabel = OrbitComponents.createLabel(Settings.getLanguage("delivery.tab.vector.format.label", "Format") +" : ");
                formatComboBox = OrbitComponents.createComboBox();
                // A DefaultComboBoxModel built from a non-empty array selects its first element,
                // so getPointCloudFormat has a value even before setPanel runs.
                formatComboBox.setModel(new DefaultComboBoxModel(formatItems().toArray()));
                // The listener is added after the model is set, so filling the list does not reach
                // actionPerformed.
                formatComboBox.addActionListener(this);
                
                moveButton = OrbitComponents.createRadioButton(Settings.getLanguage("delivery.tab.vector.move.radiobutton", "Move"));
                moveButton.addActionListener(this);
                copyButton = OrbitComponents.createRadioButton(Settings.getLanguage("delivery.tab.vector.copy.radiobutton", "Copy"));
                copyButton.addActionListener(this);
                processButton = OrbitComponents.createRadioButton(Settings.getLanguage("delivery.tab.vector.process.radiobutton", "Process"));
                processButton.addActionListener(this);
                // No button is selected at this point; until setPanel or
                // setDefaultWhenStartNewDelivery selects one, getPointCloudType falls through to
                // "move".
                ButtonGroup buttonGroup = new ButtonGroup();
                buttonGroup.add(moveButton);
                buttonGroup.add(copyButton);
                buttonGroup.add(processButton);
                
                writeOptionsPanel = new PointCloudWriteOptionsPanel(false,false);
                // Any change in the options panel calls propertyChanged, which saves the values at
                // once.
                writeOptionsPanel.addWriteOptionsEditorListener(this);
                
                JPanel panel = OrbitComponents.createPanel(new HorizontalLayout(5, 0.5f));
                panel.add(formatLabel, HorizontalLayout.place(0));
                panel.add(formatComboBox, HorizontalLayout.place(0));
                
                JPanel panel2 = OrbitComponents.createPanel(new HorizontalLayout(5, 0.5f));
                panel2.add(moveButton, HorizontalLayout.place(0));
                panel2.add(copyButton, HorizontalLayout.place(2));
                panel2.add(processButton, HorizontalLayout.place(2));
                
                mainPanel.add(panel, VerticalLayout.place(0));
                mainPanel.add(panel2, VerticalLayout.place(5));
                mainPanel.add(writeOptionsPanel.getOptionsPanel(), VerticalLayout.place(5));
        }        

        /**
        * Returns the items for the formats
        *
        * @return A list with the items.
        */
        private static List<ItemHolder> formatItems() {
                // Keeps the order of ConsolidationParameters.POINT_CLOUD_FORMATS, so the fixed
                // indices 0 and 1 used in setPanel refer to its first and second entries.
                List<ItemHolder> items = new ArrayList<>();
               
                for (int i=0; i<ConsolidationParameters.POINT_CLOUD_FORMATS.length; i++) {
                        String format = ConsolidationParameters.POINT_CLOUD_FORMATS[i];
                        // Only the displayed name is upper-cased; for a key "abc" the item stores
                        // "abc" and shows "ABC".
                        String formatName = ConsolidationParameters.POINT_CLOUD_FORMATS[i].toUpperCase();
                        items.add(new ItemHolder(format, formatName));
                }
      
                return items;
        }   
        
        /**
         * Returns the component of this class that must be shown in the dialog.
         *
         * @return Component.
         */
        public JComponent getComponent() {
                return mainPanel;
        }
        
        /**
         * Sets the components according to the associated delivery.       
         * 
         * @param isNewDelivery True if it is a new delivery, false if it is an edition.
         */
        public void setPanel(boolean isNewDelivery) {
                try {     
                        // Selecting items and buttons in code fires action events; with this flag
                        // set, actionPerformed returns early, so loading values does not write
                        // them back to the XML file.
                        updating = true;
                        
                        DeliveryDataType deliveryDataType = controlCenter.getDeliveryDataType();
                        // An edited delivery restores its stored format, type and write options; a
                        // new delivery picks defaults in the branch further down.
                        if(!isNewDelivery) {                                
                                if(deliveryDataType != null) {
                                        String format = deliveryDataType.getPointCloudFormat();
                                        DefaultComboBoxModel model = (DefaultComboBoxModel)formatComboBox.getModel();
                                        // Linear search on the stored key; if no entry matches,
                                        // the current selection is left unchanged.
                                        for(int i=0; i<model.getSize(); i++) {
                                                ItemHolder itemHolder = (ItemHolder)model.getElementAt(i);
                                                String itemFormat = (String)itemHolder.getObject();
                                                if(itemFormat.equals(format)) {
                                                        formatComboBox.setSelectedIndex(i);
                                                        break;
                                                }
                                        } 
                                        
                                        String type = deliveryDataType.getPointCloudType();
                                        // Any type other than "copy" or "process" selects the move
                                        // button.
                                        if(type.equals("copy")) {
                                                copyButton.setSelected(true);
                                        }
                                        else if(type.equals("process")) {
                                                processButton.setSelected(true);
                                        }
                                        else {
                                                moveButton.setSelected(true);
                                        }
                                        
                                        // The stored point cloud properties are derived from the
                                        // delivery by ControlCenter and handed to the options
                                        // panel.
                                        Properties properties = ControlCenter.getPointCloudProperties(deliveryDataType);                                        
                                        writeOptionsPanel.setTargetWriteOptions(properties);
                                }                                
                        }
                        else if(deliveryDataType != null) {
                                // Move is the default only when the catalog list and orbit run are
                                // both selected and the delivery has exactly one catalog run; with
                                // two runs, for example, process is selected instead.
                                // enabledComponents uses the same condition.
                                if(processPanel.isCatalogListSelected() && processPanel.isOrbitRunSelected() && deliveryDataType.getCatalogRuns().length == 1) {
                                        moveButton.setSelected(true);
                                }
                                else {
                                        processButton.setSelected(true);
                                }
                                
                                // Orbit run selects the first format and export the second; with
                                // neither selected the format stays as it was.
                                if(processPanel.isOrbitRunSelected()) {
                                        formatComboBox.setSelectedIndex(0);
                                }
                                else if(processPanel.isExportSelected()) {
                                        formatComboBox.setSelectedIndex(1);
                                }
                        }
                        
                        // Cleared again in finally so an exception cannot leave the panel ignoring
                        // user events.
                        updating = false;
                } catch (Exception ex) {
                        // Errors are only logged; the method still goes on to refresh the enabled
                        // state and the options format.
                        Message.printError("PointCloudPanel", ex, "Error while set components");
                } finally {
                        updating = false;
                }                
                
                enabledComponents();
                // Needed because the format selection above happened while events were ignored, so
                // actionPerformed did not update the options panel.
                writeOptionsPanel.updateTargetFormatOptions(getPointCloudFormat());
        }
        
        /**
         * Enable or disable components of this panel.
         */
        public void enabledComponents() {
                // The checks run in order and the first one that fails disables the controls and
                // returns; while processing, the label keeps its current state.
                if(processPanel.isProcessing()) {
                        formatComboBox.setEnabled(false);
                        
                        moveButton.setEnabled(false);
                        copyButton.setEnabled(false);
                        processButton.setEnabled(false);
                        writeOptionsPanel.disabledComponents();
                        
                        return;
                }
                
                DeliveryDataType deliveryDataType = controlCenter.getDeliveryDataType();               
                // Without a delivery the label is disabled too; every later branch enables it.
                if(deliveryDataType == null) {
                        formatLabel.setEnabled(false);
                        formatComboBox.setEnabled(false);
                        
                        moveButton.setEnabled(false);
                        copyButton.setEnabled(false);
                        processButton.setEnabled(false);
                        writeOptionsPanel.disabledComponents();
                        
                        return;
                }
                formatLabel.setEnabled(true);
                                
                // When the delivery's point cloud directories fail the check, every control except
                // the label is disabled.
                if(!processPanel.getControlCenter().checkPointCloudDirectories(deliveryDataType)) {
                        formatComboBox.setEnabled(false);
                        
                        moveButton.setEnabled(false);
                        copyButton.setEnabled(false);
                        processButton.setEnabled(false);
                        writeOptionsPanel.disabledComponents();
                        
                        return;
                }
                
                if(!processPanel.getControlCenter().checkSelectedSomething(deliveryDataType)) {
                        moveButton.setEnabled(false);
                        copyButton.setEnabled(false);
                        processButton.setEnabled(false);
                        writeOptionsPanel.disabledComponents();
                        
                        formatComboBox.setEnabled(false);
                        
                        return;
                }
                
                // Same condition as the move default in setPanel: all three ways are offered and
                // the format is locked. Otherwise only process can be chosen.
                if(processPanel.isCatalogListSelected() && processPanel.isOrbitRunSelected() && deliveryDataType.getCatalogRuns().length == 1) {
                        moveButton.setEnabled(true);
                        copyButton.setEnabled(true);
                        processButton.setEnabled(true);
                        // The options panel is told whether process is selected, which is why a
                        // radio button change reruns this method.
                        writeOptionsPanel.enabledComponents(processButton.isSelected());
                        
                        formatComboBox.setEnabled(false);
                }
                else {
                        moveButton.setEnabled(false);
                        copyButton.setEnabled(false);
                        processButton.setEnabled(true);
                        writeOptionsPanel.enabledComponents(processButton.isSelected());
                        
                        // The format can be chosen only when orbit run is not selected.
                        if(processPanel.isOrbitRunSelected()) {
                                formatComboBox.setEnabled(false);
                        }
                        else {
                                formatComboBox.setEnabled(true);
                        }
                }
        }
        
        /**
         * Sets the default values to the components of the panel when is created new delivery.
         */
        public void setDefaultWhenStartNewDelivery() {
                // Events from the two selections below are ignored, so nothing is written to the
                // XML file; enabledComponents and the options format update are not run here.
                updating = true;
                
                formatComboBox.setSelectedIndex(0);
                moveButton.setSelected(true);
                
                updating = false;
        }
        
        /**
         * Returns the format of the target point cloud files.
         * 
         * @return Format.
         */
        public String getPointCloudFormat() {
                ItemHolder itemHolder = (ItemHolder)formatComboBox.getSelectedItem();
                // Returns the stored key, for example "abc" rather than the displayed "ABC".
                return (String)itemHolder.getObject();
        }
        
         /**
         * Returns the type of how to get the point cloud files (move, copy or process).
         * 
         * @return Type.
         */
        public String getPointCloudType() {
                // Copy is checked before process; with no button selected the result is "move".
                if(copyButton.isSelected()) {
                        return "copy";
                }
                else if(processButton.isSelected()) {
                        return "process";
                }
                        
                return "move";     
        }
        
        /**
        * Returns if the GPS timestamp is included in the output point cloud files or not.
        *
        * @return True if it is included, false otherwise.
        */
        public boolean getPointCloudStripAttibutesTimestamp() {
                // Each of the three attribute getters reads the options stored under "opc", not
                // under the format chosen in the combo box, and asks StandardWriters about one
                // attribute name with true as the last argument.
                Properties properties = writeOptionsPanel.getTargetWriteOptions("opc");
                return StandardWriters.writeAttribute(properties, StandardAttributes.GPS_TIME.getName(), true);
        }
        
        /**
        * Returns if the RGB attribues are included in the output point cloud files or not.
        *
        * @return True if it is included, false otherwise.
        */
        public boolean getPointCloudStripAttibutesRGB() {
                Properties properties = writeOptionsPanel.getTargetWriteOptions("opc");
                return StandardWriters.writeAttribute(properties, StandardAttributes.COLOR.getName(), true);
        }
        
        /**
        * Returns if the intensity attribue is included in the output point cloud files or not.
        *
        * @return True if it is included, false otherwise.
        */
        public boolean getPointCloudStripAttibutesIntensity() {
                Properties properties = writeOptionsPanel.getTargetWriteOptions("opc");
                return StandardWriters.writeAttribute(properties, StandardAttributes.INTENSITY.getName(), true);
        }
        
        /**
         * Returns the density filter threshold of points.
         * 
         * @return Number of points.
         */
        public int getPointCloudFilterPoints() {
                Properties properties = writeOptionsPanel.getTargetWriteOptions("opc");
                // The threshold is read as text from the "opc" options and converted by
                // Numbers.getInteger with 1 as the second argument.
                String value = properties.getProperty("density.filter.threshold");
                return Numbers.getInteger(value, 1);
        }
        
         /**
         * Returns the block size with which the point cloud is to be filtered.
         * 
         * @return Density.
         */
        public double getPointCloudDensity() {
                Properties properties = writeOptionsPanel.getTargetWriteOptions("opc");
                String value = properties.getProperty("block.size");
                // Same pattern as the threshold, with the "block.size" key and 1.0 as the second
                // argument to Numbers.getDouble.
                return Numbers.getDouble(value, 1.0);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
                // Events caused by setPanel or setDefaultWhenStartNewDelivery are dropped here, so
                // only user changes are saved.
                if(updating) return;
                
                // A new format switches the options panel to that format's options before the
                // values are saved.
                if(formatComboBox == e.getSource()) {
                        writeOptionsPanel.updateTargetFormatOptions(getPointCloudFormat());
                        processPanel.setValuesInXMLFile(null, null, null);
                }
                // Each radio button reruns enabledComponents, since the options panel's enabled
                // state depends on whether process is selected, and then saves.
                if(moveButton == e.getSource()) {
                        enabledComponents();
                        processPanel.setValuesInXMLFile(null, null, null);
                }
                if(copyButton == e.getSource()) {
                        enabledComponents();
                        processPanel.setValuesInXMLFile(null, null, null);
                }
                if(processButton == e.getSource()) {
                        enabledComponents();
                        processPanel.setValuesInXMLFile(null, null, null);
                }
        }

        @Override
        public void propertyChanged() {
               // Every edit in the write options panel is saved at once, without a check of the
               // updating flag.
               processPanel.setValuesInXMLFile(null, null, null);
        }
}
