/*
 * Keeps a list of footprint-colour settings items in memory and mirrors it to an XML file. The
 * file has a Settings_Items root with one Setting_Item element per item, each holding optional
 * North, South, East and West colour children. The constructor makes sure the file exists and then
 * loads it. addSettingsItem and removeSettingsItem change the list and at once rewrite the whole
 * file through saveSettingsItems. With a null file the list lives only in memory, because loading
 * and saving both return early while settingsFile is null; read and write errors are logged and
 * not rethrown.
 */
package com.torvibex.app.ext.oblique.client.manager;

import com.torvibex.app.ext.oblique.model.SettingsItem;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** This manager loads and saves some settings for oblique-images */
public class SettingsManager
{
        /** File to store the settings */
    private File settingsFile;
        /** List of settingsitems */
    private List<SettingsItem> settingsItems;

        /** Creates a new object */
    public SettingsManager(File settingsFile){
        settingsItems = new ArrayList<SettingsItem>();
        // With a null file the field stays null, so the list starts empty and every later save
        // does nothing.
        if(settingsFile==null){ return; }

        // A missing file is first created with only an empty Settings_Items root; if that write
        // fails the error is logged, construction goes on, and loading returns early because the
        // file still does not exist.
        if(!settingsFile.exists()){
            try{
                Document d = XMLDocuments.newDocument();
                XMLDocuments.appendElement(d, "Settings_Items", null);
                XMLDocuments.writeDocument(d, settingsFile.getPath(), true);
            }catch(Exception e){
                Message.printError("SettingsManager", e, "Error while create a new file");
            }
        }

        // The field is set only after the file is prepared, since loadSettings reads it.
        this.settingsFile = settingsFile;
        loadSettings();
        Message.print("SettingsManager", "Number of settings-items : "+settingsItems.size());
    }

    
        /** Returns an array of all settings-items */
    public SettingsItem[] getSettingsItems(){ return settingsItems.toArray(new SettingsItem[0]); }

        /** Adds a new settings-item */
    public void addSettingsItem(SettingsItem item){
        // An item already present, judged by SettingsItem.equals, is ignored and causes no write.
        if(settingsItems.contains(item)){ return; }

        Message.print("SettingsManager", "Add settings-item");
        settingsItems.add(item);
        // Every change rewrites the complete file from the current list.
        saveSettingsItems();
    }

        /** Removes a settings-item */
    public void removeSettingsItem(SettingsItem item){
        // Removing an item that is not in the list does nothing and writes nothing.
        if(!settingsItems.contains(item)){ return; }

        Message.print("SettingsManager", "Remove settings-item");
        settingsItems.remove(item);
        saveSettingsItems();
    }

        /** Loads the settings-items from the settings-file */
    private void loadSettings(){
        if(settingsFile==null){ return; }
        // The list is cleared before reading, so a load replaces earlier contents rather than
        // appending to them.
        settingsItems.clear();
        if(!settingsFile.exists()){ return; }

        try{
            Document d = XMLDocuments.readDocument(settingsFile.getPath());
            if(d==null){ return; }

            Node nodeMain = XMLDocuments.getChild(d, "Settings_Items");
            if(nodeMain==null){ return; }

            Node[] nodes = XMLDocuments.getChildren(nodeMain, "Setting_Item");
            for(int i=0; i<nodes.length; i++){
                Node nodeItem = nodes[i];
                // A missing colour element leaves its setter uncalled, so that colour keeps
                // whatever a new SettingsItem starts with.
                SettingsItem si = new SettingsItem();

                Node ni;
                ni = XMLDocuments.getChild(nodeItem, "FootprintColorNorth");
                if(ni!=null){ si.setFootprintColorNorth(ni.getTextContent()); }
                
                ni = XMLDocuments.getChild(nodeItem, "FootprintColorSouth");
                if(ni!=null){ si.setFootprintColorSouth(ni.getTextContent()); }

                ni = XMLDocuments.getChild(nodeItem, "FootprintColorEast");
                if(ni!=null){ si.setFootprintColorEast(ni.getTextContent()); }

                ni = XMLDocuments.getChild(nodeItem, "FootprintColorWest");
                if(ni!=null){ si.setFootprintColorWest(ni.getTextContent()); }

                settingsItems.add(si);
            }
        }catch(Exception e){
            // If reading fails partway, the items added before the failure stay in the list.
            Message.printError("SettingsManager", e, "Error reading settings-items.");
        }
    }

        /** Saves the settings-items to the settings-file */
    public void saveSettingsItems(){
        if(settingsFile==null){ return; }

        try{
            // A fresh document is built from the list on each save. For example, an item with only
            // north and east colours yields a Setting_Item with two children, and loading it back
            // sets only those two colours.
            Document d= XMLDocuments.newDocument();
            Element elementMain = XMLDocuments.appendElement(d, "Settings_Items", null);
            for(int i=0; i<settingsItems.size(); i++){
                SettingsItem si = settingsItems.get(i);
                Element eItem = XMLDocuments.appendElement(elementMain, "Setting_Item", null);
                String s;
                if((s=si.getFootprintColorNorth())!=null){
                    XMLDocuments.appendElement(eItem, "FootprintColorNorth", s);
                }
                if((s=si.getFootprintColorSouth())!=null){
                    XMLDocuments.appendElement(eItem, "FootprintColorSouth", s);
                }
                if((s=si.getFootprintColorEast())!=null){
                    XMLDocuments.appendElement(eItem, "FootprintColorEast", s);
                }
                if((s=si.getFootprintColorWest())!=null){
                    XMLDocuments.appendElement(eItem, "FootprintColorWest", s);
                }
            }

            XMLDocuments.writeDocument(d, settingsFile.getPath(), true);
        }catch(Exception e){
            Message.printError("SettingsManager", e, "Error saving settings-items.");
        }
    }

}
