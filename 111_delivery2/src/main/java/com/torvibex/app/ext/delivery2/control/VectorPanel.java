package com.torvibex.app.ext.delivery2.control;

import com.torvibex.app.ext.consolidation.process.ConsolidationParameters;
import com.torvibex.app.ext.delivery2.datatype.DeliveryDataType;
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

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Panel that allows to define the properties for the acquisition of the vector files.
 */
public final class VectorPanel implements ActionListener {
        
        //Panel that contains the execution process panel.
        private ProcessPanel processPanel;
        
        /**
         * Taken from processPanel once in the constructor and never reassigned.
         */
        private ControlCenter controlCenter;
        
        /**
         * Each item is an ItemHolder of a VECTOR_FORMATS string with an upper-case label.
         * setPanel's fixed indices 0 and 2 need at least three entries in that order.
         */
        private JComboBox formatComboBox;
        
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
        public VectorPanel(ProcessPanel processPanel) {
                this.processPanel = processPanel;
                this.controlCenter = processPanel.getControlCenter();
                mainPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.5f));
                mainPanel.setBorder(new EmptyBorder(5, 0, 0, 0));
                
                formatLabel = OrbitComponents.createLabel(Settings.getLanguage("delivery.tab.vector.format.label", "Format") +" : ");
                formatComboBox = OrbitComponents.createComboBox();
                // Item order follows VECTOR_FORMATS, and the fixed indices in setPanel rely on
                // that order.
                formatComboBox.setModel(new DefaultComboBoxModel(formatItems().toArray()));
                formatComboBox.addActionListener(this);
                
                JPanel panel = OrbitComponents.createPanel(new HorizontalLayout(5, 0.5f));
                panel.add(formatLabel, HorizontalLayout.place(0));
                panel.add(formatComboBox, HorizontalLayout.place(0));
                
                mainPanel.add(panel, VerticalLayout.place(0));
        }        

        /**
        * Returns the items for the formats
        *
        * @return A list with the items.
        */
        private static List<ItemHolder> formatItems() {
                List<ItemHolder> items = new ArrayList<>();
               
                for (int i=0; i<ConsolidationParameters.VECTOR_FORMATS.length; i++) {
                        String format = ConsolidationParameters.VECTOR_FORMATS[i];
                        String formatName = ConsolidationParameters.VECTOR_FORMATS[i].toUpperCase();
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
                        // setSelectedIndex fires ActionEvents to this listener. The flag makes
                        // actionPerformed ignore them while the panel is filled.
                        updating = true;
                        
                        DeliveryDataType deliveryDataType = controlCenter.getDeliveryDataType();
                        if(!isNewDelivery) {                                
                                if(deliveryDataType != null) {
                                        String format = deliveryDataType.getVectorFormat();
                                        // If the saved format matches no item, or is null, the
                                        // current selection is kept.
                                        DefaultComboBoxModel model = (DefaultComboBoxModel)formatComboBox.getModel();
                                        for(int i=0; i<model.getSize(); i++) {
                                                ItemHolder itemHolder = (ItemHolder)model.getElementAt(i);
                                                String itemFormat = (String)itemHolder.getObject();
                                                if(itemFormat.equals(format)) {
                                                        formatComboBox.setSelectedIndex(i);
                                                        break;
                                                }
                                        }                                        
                                }
                        }
                        else if(deliveryDataType != null) {
                                // Index 0 is used for an orbit run and index 2 for an export. If
                                // neither is selected, the current format is kept.
                                if(processPanel.isOrbitRunSelected()) {
                                        formatComboBox.setSelectedIndex(0);
                                }
                                else if(processPanel.isExportSelected()) {
                                        formatComboBox.setSelectedIndex(2);
                                }
                        }
                        
                        updating = false;
                } catch (Exception ex) {
                        Message.printError("VectorPanel", ex, "Error while set components");
                } finally {
                        updating = false;
                }                
                
                // This call sits after the try block, so enabling is recomputed even when setting
                // the components failed.
                enabledComponents();
        }
        
        /**
         * Enable or disable components of this panel.
         */
        public void enabledComponents() {
                // While processing, only the combo is disabled and the label keeps its previous
                // state.
                if(processPanel.isProcessing()) {
                        formatComboBox.setEnabled(false);
                        
                        return;
                }
                
                DeliveryDataType deliveryDataType = controlCenter.getDeliveryDataType();               
                if(deliveryDataType == null) {
                        formatLabel.setEnabled(false);
                        formatComboBox.setEnabled(false);
                        
                        return;
                }
                formatLabel.setEnabled(true);
                
                // With nothing selected for the delivery, the label stays enabled but the format
                // cannot be changed.
                if(!processPanel.getControlCenter().checkSelectedSomething(deliveryDataType)) {
                        formatComboBox.setEnabled(false);
                        
                        return;
                }
                
                // The format is locked whenever an orbit run is selected.
                if(processPanel.isOrbitRunSelected()) {
                        formatComboBox.setEnabled(false);
                }
                else {
                        formatComboBox.setEnabled(true);
                }
        }
        
         /**
         * Sets the default values to the components of the panel when is created new delivery.
         */
        public void setDefaultWhenStartNewDelivery() {
                updating = true;
                
                // Requires at least one entry in VECTOR_FORMATS.
                formatComboBox.setSelectedIndex(0);
                
                updating = false;
        }
        
        /**
         * Returns the format of the target vector files.
         * 
         * @return Format.
         */
        public String getVectorFormat() {
                // Precondition: the combo has a selected item.
                ItemHolder itemHolder = (ItemHolder)formatComboBox.getSelectedItem();
                return (String)itemHolder.getObject();
        }
        
        /**
         * Returns true if the format is shp or false otherwise.
         * 
         * @return If it is shp.
         */
        public boolean isShpFormat() {
                String format = getVectorFormat();
                // The comparison uses the stored value, not the upper-case label, and is
                // case-sensitive.
                if(format.equals("shp")) {
                        return true;
                }
                
                return false;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
                // Skips the events fired by setPanel and setDefaultWhenStartNewDelivery.
                if(updating) return;
                
                if(formatComboBox == e.getSource()) {
                        // A vector format change refreshes the image panel first, then writes the
                        // values to the XML file.
                        processPanel.setImagePanel();
                        processPanel.setValuesInXMLFile(null, null, null);
                }
        }
}
