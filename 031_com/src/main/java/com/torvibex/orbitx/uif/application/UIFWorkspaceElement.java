/*
 * Holds the string identifiers of the application's workspace elements and answers whether each
 * map view is shown. Each of the three map checks first consults Start.isSimplifiedApplication. In
 * that mode the answer is fixed whatever the element's own state is. Only outside that mode is the
 * inherited visibility lookup called with the element's identifier.
 */
package com.torvibex.orbitx.uif.application;

import com.torvibex.tool.application.ToolWorkspaceElement;
import com.torvibex.tool.start.Start;

/**
* Name of Workspace Elements
*/
public class UIFWorkspaceElement extends ToolWorkspaceElement {

    /**
     * Identifiers carry the torvibex_ prefix and are passed as they stand to the inherited
     * visibility lookups, so changing a value changes which element a lookup addresses.
     */
    public static final String RESOURCE_BROWSER = "torvibex_resourcebrowser";
    public static final String OBJECT_INSPECTOR = "torvibex_objectinspector";
    public static final String TOOLS_ANNOTATION = "torvibex_tools_annotation" ;
    public static final String TOOLS_CONSTRUCTION = "torvibex_tool_construction" ;
    public static final String TOOLS_2D_EDIT = "torvibex_tool_2d_edit";
    public static final String TOOLS_FENCE = "torvibex_tool_fence";
    /**
     * These three values have no torvibex_ prefix, unlike the identifiers around them.
     */
    public static final String ELEMENT_NAME_VISIBLE = "setElementVisible" ;
    public static final String ELEMENT_NAME_SIDEBAR = "updateSideBar" ;
    public static final String ELEMENT_NAME_WIZARD = "updateWizard" ;
    public static final String MAP = "torvibex_map";
    public static final String MAP2D = "torvibex_map2D";
    public static final String MAP3D = "torvibex_map3D";
    public static final String MAPGL = "torvibex_mapGL";
    public static final String REPORT_MANAGER = "torvibex_report_manager";
    public static final String TASK_MANAGER = "torvibex_task_manager";
    public static final String FEATURE_DETECTION_MANAGER = "torvibex_feature_detection_manager";
    public static final String SLICE_VIEW = "torvibex_slice_view";
    public static final String MENU_WORKSPACE = "torvibex_menu_workspace";
    public static final String EXTENSIONS_TAB = "torvibex_extensions_tab" ;
    public static final String SIDEBAR = "torvibex_sidebar" ;
    public static final String PROCEDURES = "torvibex_procedures";
    public static final String DATASET_LIST = "torvibex_dataset_list";
    public static final String MAIN_TOOLBAR = "torvibex_main_toolbar";
    public static final String PREFERENCE_SETTINGS = "torvibex_preference_settings";
    public static final String LIBRARY_EOS = "torvibex_library_eos";
    public static final String LIBRARY_WEB = "torvibex_library_web";
    public static final String ADD_TO_CATALOG = "torvibex_add_to_catalog";

    /**
     * test if the map2D is visible
     */
    public static boolean isMap2DVisible() {
        // In the simplified application the 2D map is always reported hidden, and isVisible is not
        // asked.
        if (Start.isSimplifiedApplication()){
            return false;
        }else{
            return isVisible(MAP2D) ;
        }
    }

    /**
     * test if the map3D is visible
     */
    public static boolean isMap3DVisible() {
        // Same rule as the 2D map: the simplified application reports the 3D map hidden without a
        // lookup.
        if (Start.isSimplifiedApplication()){
            return false;
        }else{
            return isVisible(MAP3D) ;
        }
    }

    /**
     * test if the mapGL is visible
     */
    public static boolean isMapGLVisible() {
        // This is the opposite of the 2D and 3D checks: in the simplified application the GL map
        // is reported visible, so it is the only one of the three map views that reads as shown
        // there.
        if (Start.isSimplifiedApplication()){
            return true;
        }else{
            // Outside that mode the GL map is checked with isVisible2, while the other two map
            // checks use isVisible.
            return isVisible2(MAPGL) ;
        }
    }
}
