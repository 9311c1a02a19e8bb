package com.torvibex.app.torvibex.tool.clipextract.panel.ext;

/**
 * The list through which the panels of the extract wizard hear of the work outside them: the
 * areas selected on the map and the results of an extraction.
 */
public interface I_ListenerList {

    /**
     * A panel told of the selected areas and of the extraction results.
     */
    public interface Listener {

        /**
         * The selected areas changed.
         *
         * @param areaCount the number of selected closed areas
         */
        public void changedAreas(int areaCount);

        /**
         * An extraction ended.
         *
         * @param resultName the dataset written, null when nothing was extracted
         * @param objectCount the number of objects extracted
         */
        public void extracted(String resultName, int objectCount);
    }

    /**
     * @param listener the listener to tell
     */
    public void addListener(Listener listener);

    /**
     * @param listener the listener to tell no longer
     */
    public void removeListener(Listener listener);
}
