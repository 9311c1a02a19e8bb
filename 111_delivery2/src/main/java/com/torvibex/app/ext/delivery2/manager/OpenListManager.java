/*
 * Lists the delivery XML files found in the delivery directory in popup menus and opens the one
 * the user picks. addManagedPopup must register at least one menu before createList runs, since
 * the popup list is only created there. createList rescans the directory and rebuilds each
 * registered popup: old items lose this listener, the shared item-to-file map is emptied, and one
 * item per delivery is added, in bold when it names the open delivery's file. A click looks up the
 * item's file in that map and either reports that the delivery is already open or has the control
 * center open it.
 */
package com.torvibex.app.ext.delivery2.manager;

import com.torvibex.app.ext.delivery2.control.ControlCenter;
import com.torvibex.app.ext.delivery2.datatype.DeliveryDataType;
import com.torvibex.app.ext.delivery2.model.OpenDelivery;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 *
 * This class is managed the open delivery datatype xml list.
 */

public class OpenListManager implements ActionListener {
    private ControlCenter controlCenter;
    private List<OpenDelivery> deliveries;
    private List<JPopupMenu> managedPopups;
    /**
     * Cleared at the start of every popup rebuild, then filled with the items of the menu being
     * rebuilt; actionPerformed resolves a clicked item only through this map.
     */
    private Map<JMenuItem, File> fileByItem;

    public OpenListManager(ControlCenter controlCenter) {
        this.controlCenter = controlCenter;
        this.deliveries =  new ArrayList<OpenDelivery>();
        this.fileByItem = new HashMap<JMenuItem, File>();
    }
    
    /**
     * Null menus are ignored and a menu already registered is not added twice, so createList
     * rebuilds each menu once.
     */
    public void addManagedPopup(JPopupMenu menu){
    	if(menu==null)
    		return;
    	if(this.managedPopups==null)
    		managedPopups = new ArrayList<JPopupMenu>();
    	if(!this.managedPopups.contains(menu))
    		managedPopups.add(menu);
    }
    
    private void updatePopup(JPopupMenu menu) {
        try {

            // Detaching this listener before removeAll keeps discarded items from still sending
            // clicks to this manager.
            for(Component component : menu.getComponents()) {
                if(component instanceof JMenuItem) {
                    ((JMenuItem)component).removeActionListener(this);
                }
            }

            menu.removeAll();
            fileByItem.clear();

            for(int i = 0; i < deliveries.size(); i++) {
                OpenDelivery openDelivery = deliveries.get(i);
                File xmlFile = openDelivery.getXmlFile();                

                String name = openDelivery.getName();
                
                JMenuItem item = OrbitComponents.createMenuItem(name);
                Font font = item.getFont();
                Font fontBold = font.deriveFont(Font.BOLD);
                boolean isOpen = false;
                        
                // With no open delivery every item keeps the plain font; otherwise only the item
                // whose file matches the open delivery's XML file is bold.
                DeliveryDataType dd = controlCenter.getDeliveryDataType();
                if(dd != null){
                    isOpen = dd.sameXMLFile(xmlFile);
                }
                if(isOpen){
                    item.setFont(fontBold);
                }
                else{
                    item.setFont(font);
                }
         
                fileByItem.put(item, xmlFile);
                item.addActionListener(this);   

                menu.add(item);
            }
            
        } catch(Exception e) {
            Message.printError(OpenListManager.class.getSimpleName(),
                    e, "Error while update popup");
        } 
    }

    public int size(){
        return deliveries.size();
    }

    public void createList(){
    	// Replaces the whole list with a fresh scan, so deleted or new XML files show up on the
    	// next rebuild.
    	deliveries = DeliveryDataType.getXmlFilesInDeliveryDirectory(this.controlCenter.getDeliveryExtension().getDeliveryDirectory());
        for(JPopupMenu menu:managedPopups){
        	updatePopup(menu);
        }

    }

    public void actionPerformed(ActionEvent e) {
        try {
            JMenuItem sourceMenuItem = (JMenuItem)e.getSource();
            File xmlFile = fileByItem.get(sourceMenuItem);
            DeliveryDataType dd = controlCenter.getDeliveryDataType();
            // Reopening the delivery already shown would discard nothing useful, so the user only
            // gets an info dialog and nothing is reloaded.
            if(dd != null && dd.sameXMLFile(xmlFile)) {
                Message.print(OpenListManager.class.getSimpleName(), "Delivery already open");
                String msg =
                        Settings.getLanguage("delivery.open.list.dialog.message",
                                "Delivery already open!");
                MessageDialog.showInfoDialog(controlCenter.getComponent(), msg, ControlCenter.DELIVERY_DIALOG_TITLE);
                return;
            }
            
            // The delivery is opened first and the listeners are told afterwards, so they see the
            // new data type.
            controlCenter.openDeliveryDataType(xmlFile.getPath());
            controlCenter.getDeliveryExtension().informChangeDataTypeListeners(true);
        } catch(Exception ex) {
            Message.printError(OpenListManager.class.getSimpleName(),
                    ex, "Error while open delivery datatype with xml-file");
        }
    }

}
