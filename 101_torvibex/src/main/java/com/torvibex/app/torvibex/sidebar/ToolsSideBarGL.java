/*
 * Works like the 3D sidebar but shows only annotations, 3D editing or the other tools, reading and
 * writing the type field of a ToolsTypes. The navigate methods and the menu handler set the type
 * and call refreshPanel, which swaps the center component and the title. The popup menu is built
 * once and cached. On refresh, any other type is replaced with the other tools, including point
 * cloud selection or clipping.
 */
package com.torvibex.app.torvibex.sidebar;

import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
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

public class ToolsSideBarGL implements ActionListener {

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
    public ToolsSideBarGL(ToolsTypes toolsTypes) {
        // Keeps the ToolsTypes whose type decides what refreshPanel shows.
        this.toolsTypes = toolsTypes;
        // One panel for the object's lifetime; only its children change.
        this.panel = OrbitComponents.createPanel(new BorderLayout());
    }

    /**
     * Reload the panel (used when another tool is selected)
     */
    private void refreshPanel(){
        // Clears the old tool and title before the new pair is added.
        panel.removeAll();
        if(toolsTypes.getType()==ToolsTypes.TYPE_3D_ANNO){
            // - - - - - - - - - - - - - - - - - - - 3D ANNOTATION - - - - - - - -
            panel.add(toolsTypes.getAnnotationControlPanel().getComponent(), BorderLayout.CENTER);
            panel.add(OrbitLookAndFeel.getTitlePanel(
                    Settings.getLanguage("torvibex.tools.3d_annotations.label", "3D Annotations")), BorderLayout.NORTH);
        } else if(toolsTypes.getType()==ToolsTypes.TYPE_OTHER) {
            // - - - - - - - - - - - - - - - - - - - OTHER - - - - - - - - - - - - -
            panel.add(toolsTypes.getOtherTools().getComponent(true), BorderLayout.CENTER);
            // This sidebar passes true to the other tools' getComponent, where the 3D sidebar
            // passes false.
            panel.add(OrbitLookAndFeel.getTitlePanel(toolsTypes.getOtherTools().getTitle()), BorderLayout.NORTH);
        } else if(toolsTypes.getType()==ToolsTypes.TYPE_3D_EDIT){
            // - - - - - - - - - - - - - - - - - - - 3D EDITING - - - - - - - -
            panel.add(toolsTypes.get3DEdits().getComponent(), BorderLayout.CENTER);
            panel.add(OrbitLookAndFeel.getTitlePanel(toolsTypes.get3DEdits().getTitle()), BorderLayout.NORTH);
        } else {
            // Unknown type: fall back to the other tools
            toolsTypes.setType(ToolsTypes.TYPE_OTHER);
            // -- -- -- -- -- -- -- -- -- -- Redo
            if(toolsTypes.getType()==ToolsTypes.TYPE_OTHER) {
                // The fallback writes TYPE_OTHER into ToolsTypes. If the 3D sidebar shares that
                // instance and left type 3 or 4, the type becomes 7, and the 3D sidebar also shows
                // the other tools on its next refresh. The re-check always holds, because setType
                // only stores the value.
                panel.add(toolsTypes.getOtherTools().getComponent(true), BorderLayout.CENTER);
                panel.add(OrbitLookAndFeel.getTitlePanel(toolsTypes.getOtherTools().getTitle()), BorderLayout.NORTH);
            }
        }
        // revalidate applies the layout to the new children, and repaint clears what the removed
        // ones drew.
        panel.revalidate();
        panel.repaint();
    }

    /**
     * Define the font of the text displayed in this popupMenu
     * @param popupMenu
     */
    public void setFontPopupMenu(JPopupMenu popupMenu){
        // Acts only on the exact cached menu, compared by reference. The call does nothing until
        // getPopupMenu has built that menu.
        if(this.popupMenu!=null && popupMenu==this.popupMenu){
            ToolsOther.setFontPopupMenu(this.popupMenu, toolsTypes.getType(), toolsTypes.getOtherTools().getTitle(), ToolsTypes.TYPE_OTHER);
        }
    }

    /**
     * Return the menu to choice the current tool
     * @return
     */
    public JPopupMenu getPopupMenu() {
        // The menu is built on the first call and reused, so entries and listeners are added once.
        // isImportUpload is read only at that moment.
        if(popupMenu==null) {
            popupMenu = OrbitComponents.createPopupMenu();
            // During an import, the menu holds only the entries the other tools add.
            if(!toolsTypes.isImportUpload()) {
                JMenuItem menu;
                // ANNOTATION |||||||||||||||||||||||||
                menu = OrbitComponents.createMenuItem(Settings.getLanguage("torvibex.tools.3d_annotations.label", "3D Annotations"));
                // Here only the annotation item gets its command, "5". The editing item comes from
                // Tools3DEditing and the remaining entries from the other tools.
                menu.setActionCommand("5");
                menu.addActionListener(this);
                popupMenu.add(menu);
                popupMenu.add(toolsTypes.get3DEdits().getMenuItem(ToolsTypes.TYPE_3D_EDIT, this));
                popupMenu.addSeparator();
            }
            // Passes true where the 3D sidebar passes false.
            toolsTypes.getOtherTools().setPopupMenu(popupMenu, true);
        }
        return popupMenu;
    }

    /**
     * Get the component to display.
     * @return
     */
    public JComponent getComponent(){
        // Refreshes on every call, so the returned panel matches the current type.
        refreshPanel();
        return panel;
    }

    //#####################################################################################
    // Switch
    //#####################################################################################

    /**
     * Trigger on the annotation panel
     */
    public void navigateTo3DAnnotations(){
        // Each navigate method sets the type and then refreshes. Without the refresh the old tool
        // would stay visible.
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
     * Menu handler
     * @param actionEvent
     */
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        Object object = actionEvent.getSource();
        JMenuItem currentMenu;
        String id;
        if(object instanceof JMenuItem){
            currentMenu = (JMenuItem)object;
            id = currentMenu.getActionCommand();
            // A null command stops here, before the sidebar is shown.
            if(id==null){ return; }
            // The sidebar is shown for any non-null command, even an unmatched one.
            toolsTypes.showSidebarWithTools();
            // Commands "5", "7" and "6" map to types 5, 7 and 6. Any other command, such as "3",
            // changes no type but still shows the sidebar and notifies the annotation panel.
            if(id.equals("5")) {
                navigateTo3DAnnotations();
            } else if(id.equals("7")) {
                navigateToTools();
            } else if(id.equals("6")) {
                navigateTo3DEditing();
            }
            // Runs after every menu event from a menu item with a non-null command, whichever
            // branch ran.
            toolsTypes.getAnnotationControlPanel().changeVisibleSidebarPanel();
        }
    }



}
