package com.torvibex.orbitx.uif.application;

import com.torvibex.tool.application.ToolAppExtension;
import com.torvibex.tool.application.ToolApplication;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;

/**
 * Helpers for UIF applications and their extensions.
 */
public final class UIFApplications {

    /** The setting listing the intern names of the side panels offered in the OpenGL map */
    public static final String SETTING_MAP_GL_PANELS = "uif.mapgl.panels";

    private UIFApplications() {
    }

    /**
     * Get the intern names of the side panels that are offered while the OpenGL map is shown,
     * in the order of the comma separated setting "uif.mapgl.panels".
     */
    public static String[] getInternNamesMapGL() {
        ArrayList<String> names = new ArrayList<String>();
        String setting = Settings.get(SETTING_MAP_GL_PANELS, "");
        for (String name : setting.split(",")) {
            if (name.trim().length() > 0) {
                names.add(name.trim());
            }
        }
        return names.toArray(new String[0]);
    }

    /**
     * Return true if an extension of the application that opened the dataset shows it.
     * @param application - the application
     * @param dataSetName - the name of the dataset
     */
    public static boolean isDataSetVisibleInExtensions(ToolApplication application, String dataSetName) {
        for (UsesDataSets extension : findExtensions(application, dataSetName)) {
            if (extension.isDataSetVisible(dataSetName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Show or hide a dataset in the extensions of the application that opened it.
     * @param application - the application
     * @param dataSetName - the name of the dataset
     * @param visible - true to show the dataset
     */
    public static void setDataSetVisible(ToolApplication application, String dataSetName, boolean visible) {
        for (UsesDataSets extension : findExtensions(application, dataSetName)) {
            extension.setDataSetVisible(dataSetName, visible);
        }
    }

    /** Get the extensions of the application that opened a dataset. */
    private static ArrayList<UsesDataSets> findExtensions(ToolApplication application, String dataSetName) {
        ArrayList<UsesDataSets> result = new ArrayList<UsesDataSets>();
        ToolAppExtension[] extensions = application.listExtensions();
        if (extensions == null) {
            return result;
        }
        for (ToolAppExtension extension : extensions) {
            if (extension instanceof UsesDataSets && ((UsesDataSets) extension).hasOpenedDataSet(dataSetName)) {
                result.add((UsesDataSets) extension);
            }
        }
        return result;
    }
}
