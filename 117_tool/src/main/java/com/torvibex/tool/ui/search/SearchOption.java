package com.torvibex.tool.ui.search;

import com.torvibex.tool.Strings;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;

/**
 * The kind of search done by the geocode search field, named by an action: a plain action such
 * as ACTION_VECTOR, or a linear reference action that carries the path of its dataset.
 */
public class SearchOption {

    /** Action searching the vector data. */
    public static final String ACTION_VECTOR = "vector";

    /** Start of every linear reference action; the dataset path follows it. */
    private static final String LINEAR_REFERENCE_PREFIX = "linear_reference:";

    /** Setting listing the linear reference datasets, separated by ';'. */
    private static final String LINEAR_REFERENCE_FILES = "geocode.linear_reference.files";

    /** The current action. */
    private String action = ACTION_VECTOR;

    /**
     * @return The current action.
     */
    public String getAction() {
        return action;
    }

    /**
     * Changes the action.
     *
     * @param action The action, null for ACTION_VECTOR.
     */
    public void setAction(String action) {
        this.action = action == null ? ACTION_VECTOR : action;
    }

    /**
     * @return True when the current action searches along a linear reference.
     */
    public boolean isLinearRef() {
        return getLinearReferenceFile(action) != null;
    }

    /**
     * @param dataSetPath Path of the linear reference dataset.
     * @return The action searching along that dataset.
     */
    public static String getLinearReferenceAction(String dataSetPath) {
        return LINEAR_REFERENCE_PREFIX + dataSetPath;
    }

    /**
     * @param action An action.
     * @return The dataset path of a linear reference action, or null for any other action.
     */
    public static String getLinearReferenceFile(String action) {
        if (action == null || !action.startsWith(LINEAR_REFERENCE_PREFIX)) {
            return null;
        }
        String path = action.substring(LINEAR_REFERENCE_PREFIX.length());
        return path.length() == 0 ? null : path;
    }

    /**
     * @return The linear reference datasets listed in the settings, in their order; empty when
     * none is set.
     */
    public static ArrayList<String> getLinearReferenceFiles() {
        ArrayList<String> files = new ArrayList<String>();
        ArrayList<String> listed = Strings.splitAsList(Settings.get(LINEAR_REFERENCE_FILES), ";");
        if (listed != null) {
            for (String file : listed) {
                file = file.trim();
                if (file.length() > 0) {
                    files.add(file);
                }
            }
        }
        return files;
    }
}
