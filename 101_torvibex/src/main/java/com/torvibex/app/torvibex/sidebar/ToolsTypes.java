/*
 * Holds the current tool type as an int for the sidebars, together with one instance of each tool
 * panel, all created in the constructor. Sidebars read and write the type through setType and
 * getType and fetch the panels through the getters. Because the panels are kept here, each panel's
 * state survives the panel swaps in the sidebars. The desktop, the application, the workspace and
 * the import state are all reached through the MainModule passed in.
 */
package com.torvibex.app.torvibex.sidebar;

import com.torvibex.app.torvibex.application.MainModule;
import com.torvibex.orbitx.tool_pointcloud.selection.PointCloudSelectionPanel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.annotation.AnnotationControlPanel;
import com.torvibex.orbitx.uif.viewer.clip.MapClipPanel;

/************************************************************************************************
 * Manage the different tools.
 ***********************************************************************************************/

public class ToolsTypes {

    /**
     * The different types of tools
     */
    protected final static int TYPE_2D_EDIT = 0;
    /**
     * The 3D sidebar uses these values as menu action commands, compared as strings such as "3",
     * and the GL sidebar's handler also accepts "7". Neither ToolsSideBar3D nor ToolsSideBarGL
     * displays types 0 to 2; on refresh both replace them with a fallback.
     */
    protected final static int TYPE_2D_CONS = 1;
    protected final static int TYPE_2D_ANNO = 2;
    protected final static int TYPE_3D_POINTCLOUD = 3;
    protected final static int TYPE_3D_CLIP = 4;
    protected final static int TYPE_3D_ANNO = 5;
    protected final static int TYPE_3D_EDIT = 6;
    protected final static int TYPE_OTHER = 7;

    /**
     * Main module of TorviBex
     */
    private MainModule mainModule;

    /**
     * One type at a time
     */
    private int type;

    /**
     * Each tool has a class
     */
    private Tools2DEditing tools2DEdits;
    /**
     * One instance per tool, assigned in the constructor and not reassigned in this class, so each
     * getter returns the same object every time.
     */
    private Tools2DConstructions tools2DConstructions;
    private Tools2DAnnotations tools2DAnnotations;
    private PointCloudSelectionPanel pointCloudSelection;
    private MapClipPanel pointCloudClipping;
    private AnnotationControlPanel annotationControlPanel;
    private Tools3DEditing tools3DEdits;
    private ToolsOther otherTools;

    /**
     * Constructor of the class
     * @param mainModule
     * @param otherTools
     */
    public ToolsTypes(MainModule mainModule, ToolsOtherContext otherTools){
        // Must be assigned first, because getDesktop, called just below, reads mainModule.
        this.mainModule = mainModule;

        this.tools2DEdits = new Tools2DEditing(mainModule.getApplication());
        this.tools2DConstructions = new Tools2DConstructions(getDesktop());
        this.tools2DAnnotations = new Tools2DAnnotations(getDesktop());

        this.pointCloudSelection = new PointCloudSelectionPanel(getDesktop());
        this.pointCloudClipping = new MapClipPanel(getDesktop());
        this.annotationControlPanel = new AnnotationControlPanel(getDesktop());

        this.tools3DEdits = new Tools3DEditing(mainModule.getApplication());

        // The parameter named otherTools is a ToolsOtherContext; ToolsOther is built from it and
        // the application.
        this.otherTools = new ToolsOther(mainModule.getApplication(), otherTools);
    }

    /**
     * Return the desktop of the view module
     * @return
     */
    private UIFDesktop getDesktop(){
        // Fetched from the view module on each call rather than stored.
        return mainModule.getViewModule().getDesktop();
    }

    /**
     * Show TorviBex Tools if TorviBex Sidebar is used
     */
    public void showSidebarWithTools(){
        // Makes the workspace element "torvibex_tools" visible. The sidebars call this before
        // switching tools.
        mainModule.getApplication().getWorkspace().setElementVisible("torvibex_tools");
    }

    /**
     * Return true if current import
     * @return
     */
    public boolean isImportUpload(){
        // Delegates to MainModule on each call, so the value is never cached here.
        return mainModule.isImportUpload();
    }

    /**
     * Methods to manage the type of tools
     */
    public void setType(int type){
        // Stores any int with no range check. Until set, type holds the Java default 0,
        // TYPE_2D_EDIT, which the sidebars treat as unknown and replace on refresh.
        this.type = type;
    }
    public int getType() {
        return type;
    }

    /**
     * Getter for each type of tool
     * @return
     */
    public Tools2DEditing get2DEdits() {
        return tools2DEdits;
    }

    public Tools2DConstructions get2DConstructions() {
        return tools2DConstructions;
    }

    public Tools2DAnnotations get2DAnnotations() {
        return tools2DAnnotations;
    }

    public PointCloudSelectionPanel getPointCloudSelection() {
        return pointCloudSelection;
    }

    public MapClipPanel getPointCloudClipping() {
        return pointCloudClipping;
    }

    public AnnotationControlPanel getAnnotationControlPanel() {
        return annotationControlPanel;
    }

    public Tools3DEditing get3DEdits() {
        return tools3DEdits;
    }

    public ToolsOther getOtherTools() {
        return otherTools;
    }
}
