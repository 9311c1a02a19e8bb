/*
 * Builds a Swing options panel with an "Ignore Bounds" check box and a point origin mode combo
 * box, and converts their state to and from a Properties object. setReadOptions fills the controls
 * from the keys "IgnoreLASBounds" and "mode", and getReadOptions reads them back, but only from
 * controls that are showing and enabled. Either control's action event is forwarded to a single
 * registered listener. visibleComponents and enabledComponents decide which rows appear and
 * respond, and so which keys getReadOptions returns.
 */
package com.torvibex.orbitx.pointcloud.util;

import com.torvibex.orbit.core.rendergl.util.GLUtils;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PointCloudReadOptionsPanel implements ActionListener {

     private JPanel panel;
     private JCheckBox ignoreBoundsCheckBox;
     private JComboBox modeComboBox;
     private JLabel lasHeaderLabel;
     private JLabel pointOriginLabel;
     private JPanel lasHeaderPanel;
     private JPanel pointOriginPanel;
     private PointCloudReadOptionsListener readOptionsListener;

     public PointCloudReadOptionsPanel() {

          ignoreBoundsCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("driver.pointcloud.options.checkbox.ignore.las_header", "Ignore Bounds"));
          // Starting checked matches the "true" default that setReadOptions uses when the key is
          // missing.
          ignoreBoundsCheckBox.setSelected(true);
          ignoreBoundsCheckBox.addActionListener(this);

          //Combo Mode
          modeComboBox = OrbitComponents.createComboBox();
          // setReadOptions and getReadOptions cast each item of this model to an ItemHolder whose
          // object is a String, so the model must keep that form.
          modeComboBox.setModel(GLUtils.getSampleModes());
          modeComboBox.addActionListener(this);

          lasHeaderLabel = OrbitComponents.createLabel(Settings.getLanguage("driver.pointcloud.options.label.las_header", "Las Header")+" : ");
          pointOriginLabel = OrbitComponents.createLabel(Settings.getLanguage("driver.pointcloud.options.label.point_origin", "Point Origin")+" : ");

          lasHeaderPanel = OrbitComponents.createPanel(new HorizontalLayout());
          lasHeaderPanel.add(lasHeaderLabel, HorizontalLayout.place(0));
          lasHeaderPanel.add(ignoreBoundsCheckBox, HorizontalLayout.place(5));

          pointOriginPanel = OrbitComponents.createPanel(new HorizontalLayout());
          pointOriginPanel.add(pointOriginLabel, HorizontalLayout.place(0));
          pointOriginPanel.add(modeComboBox, HorizontalLayout.place(0));

          panel = OrbitComponents.createPanel(new VerticalLayout());
          // The finally block re-lays out the panel even if adding a row throws.
          try{
               panel.removeAll();
               panel.add(lasHeaderPanel, VerticalLayout.place(0));
               panel.add(pointOriginPanel, VerticalLayout.place(5));
          }
          finally {
               panel.revalidate();
               panel.repaint();
               panel.doLayout();
          }


     }

     /**
      * Disabling the controls also removes their keys from getReadOptions, which skips disabled
      * controls.
      */
     public void enabledComponents(boolean enabled) {
          ignoreBoundsCheckBox.setEnabled(enabled);
          modeComboBox.setEnabled(enabled);
          lasHeaderLabel.setEnabled(enabled);
          pointOriginLabel.setEnabled(enabled);

     }

     /**
      * Configure what components are visible into this panel
      * @param lasHeader define if the lasHeader UI is visible or not
      * @param originPoint define if the originPoint UI is visible or not
      */
     public void visibleComponents(boolean lasHeader, boolean originPoint) {
          // The panel is rebuilt from scratch on each call; with both flags false it is left
          // empty.
          panel.removeAll();

          if(lasHeader) {
               panel.add(lasHeaderPanel, VerticalLayout.place(0));
          }
          if(originPoint) {
               panel.add(pointOriginPanel, VerticalLayout.place(0));
          }

          panel.revalidate();
          panel.repaint();
     }

     /**
      * Set all read option values in the panel.
      */
     public void setReadOptions(Properties options) {
          // A missing key yields "true", so bounds are ignored unless the options say otherwise.
          boolean ignoreBounds = Numbers.getBoolean(options.getProperty("IgnoreLASBounds", "true"), true);
          ignoreBoundsCheckBox.setSelected(ignoreBounds);

          String mode = null;
          // The mode text is matched to an item's string ignoring case; a missing key or no match
          // leaves the current selection as it is.
          if((mode=options.getProperty("mode", null))!=null) {
               for(int i=0; i<modeComboBox.getItemCount(); i++) {
                    ItemHolder item = (ItemHolder)modeComboBox.getItemAt(i);
                    String s = (String)item.getObject();
                    if(s.equalsIgnoreCase(mode)) {
                         modeComboBox.setSelectedIndex(i);
                         break;
                    }
               }
          }
     }

     /**
      * Return the read options.
      * <p>The properties may contain the keys "IgnoreLASBounds" and "mode".</p>
      */
     public Properties getReadOptions() {
          Properties p = new Properties();

          // isShowing is false until the panel is displayed on screen, so a panel that is not on
          // screen returns empty Properties.
          if(ignoreBoundsCheckBox.isShowing() && ignoreBoundsCheckBox.isEnabled()) {
               // The flag is stored as the text "true" or "false", which setReadOptions reads
               // back.
               p.put("IgnoreLASBounds", ""+ignoreBoundsCheckBox.isSelected());
          }
          if (modeComboBox.isShowing() && modeComboBox.isEnabled()) {
               ItemHolder item = (ItemHolder)modeComboBox.getSelectedItem();
               String val = (String)item.getObject();
               p.put("mode", val);
          }

          return p;
     }

     @Override
     public void actionPerformed(ActionEvent e) {
          // Both controls trigger the same notification; events from any other source are ignored.
          if(ignoreBoundsCheckBox == e.getSource()) {
               notifyReadPropertyChanged();
               return;
          }
          else if(modeComboBox == e.getSource()) {
               notifyReadPropertyChanged();
               return;
          }
     }

     /**
      * Get the read options panel.
      */
     public JPanel getOptionsPanel() {
          return panel;
     }

     /**
      * Notify the listener that a read option has changed.
      */
     private void notifyReadPropertyChanged() {
          // Reading the field once keeps the null check and the call on the same listener.
          PointCloudReadOptionsListener l = readOptionsListener;
          if(l!=null){
               l.readPropertyChanged();
          }
     }

     public void addReadOptionsEditorListener(PointCloudReadOptionsListener ptl) {
          // Only one listener is kept: a new one replaces the old, and passing null stops
          // notifications.
          this.readOptionsListener = ptl;
     }
}
