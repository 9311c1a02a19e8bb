/*
 * Builds a side panel that shows one 3D tool at a time, chosen by the integer type held in a
 * ToolsTypes object. The navigate methods and the popup-menu handler set that type and then call
 * refreshPanel. refreshPanel empties the panel and adds the matching tool component in the center
 * with a title above it. The popup menu is built once, on the first call to getPopupMenu, and
 * cached. Since the type lives in ToolsTypes, a change made through the same instance elsewhere
 * shows up on the next refresh.
 */
package com.torvibex.app.torvibex.sidebar;

import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingPointCloudSelectionSettings;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/************************************************************************************************
 * SideBar that show the tools panels.
 ***********************************************************************************************/

public class ToolsSideBar3D implements ActionListener {

    /**
     * The different Tools
     */
    private ToolsTypes toolsTypes;

    /**
     * The panel showing the tools
     */
    private JPanel panel;

    /**
     * Menu to switch tool
     */
    private JPopupMenu popupMenu;


    /**
     * The constructor of the class.
     * @param toolsTypes
     */
    public ToolsSideBar3D(ToolsTypes toolsTypes) {
        // Keeps a reference to the ToolsTypes whose type field decides which tool refreshPanel
        // shows.
        this.toolsTypes = toolsTypes;
        // The panel is created once and reused. refreshPanel only swaps its children, so a caller
        // holding the panel returned by getComponent sees every later switch.
        this.panel = OrbitComponents.createPanel(new BorderLayout());
    }

    /**
     * Reload the panel (used when another tool is selected)
     */
    private void refreshPanel(){
        // Removes the previous tool and title so the panel holds only the pair added below.
        panel.removeAll();
        // Each branch puts the tool in CENTER and a title panel in NORTH. Three titles come from
        // Settings.getLanguage with an English fallback, and the other-tools and 3D-editing titles
        // come from those objects.
        if(toolsTypes.getType()==ToolsTypes.TYPE_3D_POINTCLOUD){
            // - - - - - - - - - - - - - - - - - - - 3D POINT CLOUD - - - - - - - -
            panel.add(toolsTypes.getPointCloudSelection().getComponent(), BorderLayout.CENTER);
            panel.add(OrbitLookAndFeel.getTitlePanel(
                    Settings.getLanguage("torvibex.tools.3d_pointcloud.selection.label", "3D Point Cloud Selection")), BorderLayout.NORTH);
        } else if(toolsTypes.getType()==ToolsTypes.TYPE_3D_CLIP){
            // - - - - - - - - - - - - - - - - - - - 3D CLIPPING - - - - - - - -
            panel.add(toolsTypes.getPointCloudClipping().getComponent(), BorderLayout.CENTER);
            panel.add(OrbitLookAndFeel.getTitlePanel(
                    Settings.getLanguage("torvibex.tools.3d_pointcloud.clip.label", "3D Point Cloud Clipping")), BorderLayout.NORTH);
        } else if(toolsTypes.getType()==ToolsTypes.TYPE_3D_ANNO){
            // - - - - - - - - - - - - - - - - - - - 3D ANNOTATION - - - - - - - -
            panel.add(toolsTypes.getAnnotationControlPanel().getComponent(), BorderLayout.CENTER);
            panel.add(OrbitLookAndFeel.getTitlePanel(
                    Settings.getLanguage("torvibex.tools.3d_annotations.label", "3D Annotations")), BorderLayout.NORTH);
        } else if(toolsTypes.getType()==ToolsTypes.TYPE_OTHER) {
            // - - - - - - - - - - - - - - - - - - - OTHER - - - - - - - - - - - - -
            panel.add(toolsTypes.getOtherTools().getComponent(false), BorderLayout.CENTER);
            // The 3D sidebar passes false to getComponent here, while the GL sidebar passes true
            // for the same call.
            panel.add(OrbitLookAndFeel.getTitlePanel(toolsTypes.getOtherTools().getTitle()), BorderLayout.NORTH);
        } else if(toolsTypes.getType()==ToolsTypes.TYPE_3D_EDIT){
            // - - - - - - - - - - - - - - - - - - - 3D EDITING - - - - - - - -
            panel.add(toolsTypes.get3DEdits().getComponent(), BorderLayout.CENTER);
            panel.add(OrbitLookAndFeel.getTitlePanel(toolsTypes.get3DEdits().getTitle()), BorderLayout.NORTH);
        } else {
            // Unknown type: fall back to a default tool
            if(!toolsTypes.isImportUpload()) {
                // With no import running, an unknown type becomes point cloud selection. For
                // example, the default 0 of a fresh ToolsTypes falls here. During an import the
                // type becomes the other tools instead.
                toolsTypes.setType(ToolsTypes.TYPE_3D_POINTCLOUD);
            } else {
                toolsTypes.setType(ToolsTypes.TYPE_OTHER);
            }
            // -- -- -- -- -- -- -- -- -- -- Redo
            if(toolsTypes.getType()==ToolsTypes.TYPE_3D_POINTCLOUD){
                // setType only stores the value, so this re-check matches the type set just above
                // and one of the two branches always runs.
                panel.add(toolsTypes.getPointCloudSelection().getComponent(), BorderLayout.CENTER);
                panel.add(OrbitLookAndFeel.getTitlePanel(
                        Settings.getLanguage("torvibex.tools.3d_pointcloud.selection.label", "3D Point Cloud Selection")), BorderLayout.NORTH);
            } else if(toolsTypes.getType()==ToolsTypes.TYPE_OTHER) {
                // - - - - - - - - - - - - - - - - - - - OTHER - - - - - - - - - - - - -
                panel.add(toolsTypes.getOtherTools().getComponent(false), BorderLayout.CENTER);
                panel.add(OrbitLookAndFeel.getTitlePanel(toolsTypes.getOtherTools().getTitle()), BorderLayout.NORTH);
            }
        }
        // After removeAll and add, revalidate lays out the new children and repaint redraws the
        // area the old ones covered.
        panel.revalidate();
        panel.repaint();
    }

    /**
     * Define the font of the text displayed in this popupMenu
     * @param popupMenu
     */
    public void setFontPopupMenu(JPopupMenu popupMenu){
        // Acts only when the menu passed in is the same instance that getPopupMenu cached,
        // compared by reference. Before getPopupMenu has run, the cached field is null and the
        // call does nothing.
        if(this.popupMenu!=null && popupMenu==this.popupMenu){
            // Delegates to ToolsOther.setFontPopupMenu, giving it the current type, the
            // other-tools title and TYPE_OTHER.
            ToolsOther.setFontPopupMenu(this.popupMenu, toolsTypes.getType(), toolsTypes.getOtherTools().getTitle(), ToolsTypes.TYPE_OTHER);
        }
    }

    /**
     * Return the menu to choice the current tool
     * @return
     */
    public JPopupMenu getPopupMenu() {
        // The menu is built only on the first call and later calls return it, so items and
        // listeners are never added twice. A later change of isImportUpload does not alter which
        // items it holds.
        if(popupMenu==null) {
            popupMenu = OrbitComponents.createPopupMenu();
            // During an import, the point cloud, clipping, annotation and 3D editing entries and
            // the separator are all skipped. The menu then holds only what the other tools add.
            if(!toolsTypes.isImportUpload()) {
                JMenuItem menu;
                // POINT CLOUD SELECTION ||||||||||||||
                menu = OrbitComponents.createMenuItem(Settings.getLanguage("torvibex.tools.3d_pointcloud.selection.label", "3D Point Cloud Selection"));
                // The action command strings equal the ToolsTypes constants (3, 4, 5, 6) and must
                // match the checks in actionPerformed.
                menu.setActionCommand("3");
                // Each item reports to this object's actionPerformed, which reads the action
                // command to pick the tool.
                menu.addActionListener(this);
                popupMenu.add(menu);
                // CLIP MAP |||||||||||||||||||||||||||
                menu = OrbitComponents.createMenuItem(Settings.getLanguage("torvibex.tools.3d_pointcloud.clip.label", "3D Point Cloud Clipping"));
                menu.setActionCommand("4");
                menu.addActionListener(this);
                popupMenu.add(menu);
                // ANNOTATION |||||||||||||||||||||||||
                menu = OrbitComponents.createMenuItem(Settings.getLanguage("torvibex.tools.3d_annotations.label", "3D Annotations"));
                menu.setActionCommand("5");
                menu.addActionListener(this);
                popupMenu.add(menu);
                // The 3D editing item is built by Tools3DEditing, with this object as its
                // listener.
                popupMenu.add(toolsTypes.get3DEdits().getMenuItem(ToolsTypes.TYPE_3D_EDIT, this));
                popupMenu.addSeparator();
            }
            // Runs in both cases. The other tools' entries go after the separator, or make up the
            // whole menu during an import.
            toolsTypes.getOtherTools().setPopupMenu(popupMenu, false);
        }
        return popupMenu;
    }

    /**
     * Get the component to display.
     * @return
     */
    public JComponent getComponent(){
        // Rebuilds the content on every call, so the returned panel matches the current type,
        // including a type changed through the shared ToolsTypes.
        refreshPanel();
        return panel;
    }

    //#####################################################################################
    // Switch
    //#####################################################################################

    /**
     * Trigger on the point cloud selection
     */
    public void navigateToPointCloudSelection(){
        // Each navigate method stores the new type and then refreshes. Calling setType alone would
        // leave the old tool on screen until the next refresh.
        toolsTypes.setType(ToolsTypes.TYPE_3D_POINTCLOUD);
        refreshPanel();
    }

    /**
     * Trigger on the map clip panel
     */
    public void navigateToMapClip(){
        toolsTypes.setType(ToolsTypes.TYPE_3D_CLIP);
        refreshPanel();
    }

    /**
     * Trigger on the annotation panel
     */
    public void navigateTo3DAnnotations(){
        toolsTypes.setType(ToolsTypes.TYPE_3D_ANNO);
        refreshPanel();
    }

    /**
     * Trigger on the 3D editing panel
     */
    public void navigateTo3DEditing(){
        toolsTypes.setType(ToolsTypes.TYPE_3D_EDIT);
        refreshPanel();
    }

    /**
     * Trigger on other tools panel
     */
    public void navigateToTools(){
        toolsTypes.setType(ToolsTypes.TYPE_OTHER);
        refreshPanel();
    }

    /**
     * Trigger when a new map is selected
     */
    public void switchedMapCanvas(){}

    /**
     * Change the point cloud displayed in the point cloud selection panel
     * @param pointCloudID
     * @param pointCloudTitle
     * @return
     */
    public boolean setNewSelectionInPointCloudSelectionSidebar(String pointCloudID, String pointCloudTitle){
        // Delegates to the point cloud selection panel and returns its result without switching
        // the shown tool.
        return toolsTypes.getPointCloudSelection().changeSelection(pointCloudID, pointCloudTitle);
    }

    /**
     * Change the point cloud displayed in the point cloud selection panel
     * @param pointCloudID
     * @param pointCloudTitle
     * @return
     */
    public boolean changeSelectionInPointCloudSelectionSidebar(I_DataSet pointCloudID, String pointCloudTitle, ViewingPointCloudSelectionSettings selectionSettings){
        // Switches to the selection panel only when settings are given and ask for the sidebar.
        // With null settings the selection still changes, but the shown tool stays as it is.
        if(selectionSettings!=null && selectionSettings.showPointCloudSelectionSidebar()){
            navigateToPointCloudSelection();
        }
        // The settings are passed on unchanged, including null.
        return toolsTypes.getPointCloudSelection().changeSelection(pointCloudID, pointCloudTitle, selectionSettings);
    }

    /**
     * Menu handler
     * @param actionEvent
     */
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // Events from sources other than menu items are ignored.
        Object object = actionEvent.getSource();
        JMenuItem currentMenu;
        String id;
        if(object instanceof JMenuItem){
            currentMenu = (JMenuItem)object;
            id = currentMenu.getActionCommand();
            // A null action command returns before the sidebar is shown or anything changes.
            if(id==null){ return; }
            // The tools sidebar is made visible before the switch. This happens for any non-null
            // command, even one that matches none of the branches below.
            toolsTypes.showSidebarWithTools();
            // For example, the clipping item's command "4" leads to navigateToMapClip, which sets
            // type 4 and shows the MapClipPanel.
            if(id.equals("3")) {
                navigateToPointCloudSelection();
            } else if(id.equals("4")) {
                navigateToMapClip();
            } else if(id.equals("5")) {
                navigateTo3DAnnotations();
            } else if(id.equals("6")) {
                navigateTo3DEditing();
            }
            // Runs after every handled menu event, whichever tool was chosen, so the annotation
            // panel is notified even when another tool became visible.
            toolsTypes.getAnnotationControlPanel().changeVisibleSidebarPanel();
        }
    }



}
