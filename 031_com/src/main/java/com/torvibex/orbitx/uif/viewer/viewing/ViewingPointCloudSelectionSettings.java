package com.torvibex.orbitx.uif.viewer.viewing;

import java.awt.Color;

/**
 * About point cloud selection view
 */
public class ViewingPointCloudSelectionSettings {

    /**
     * Show the point cloud selection sidebar
     */
    private boolean showSidebar;
    /**
     * Is the view settings set
     */
    private boolean viewSettingsSet;
    /**
     * Point cloud selection visualization
     */
    private String selectionMethod;
    private String outsideMethod;
    private Color selectionColor;
    private Color outsideColor;

    /**
     * Create ViewingPointCloudSelectionSettings from sidebar view settings
     *
     * @param showSidebar Show sidebar
     */
    public ViewingPointCloudSelectionSettings(boolean showSidebar) {

        // The view settings count as unset until setViewSettings or setDefaultViewSettings is
        // called.
        this.showSidebar = showSidebar;
        this.viewSettingsSet = false;
    }

    /**
     * Set the view settings
     *
     * @param selectionMethod Method for the selection
     * @param outsideMethod Method for outside of the selection
     * @param selectionColor Color for the selection
     * @param outsideColor Color for outside of the selection
     */
    public void setViewSettings(String selectionMethod, String outsideMethod,
            Color selectionColor, Color outsideColor) {

        this.viewSettingsSet = true;
        this.selectionMethod = selectionMethod;
        this.outsideMethod = outsideMethod;
        this.selectionColor = selectionColor;
        this.outsideColor = outsideColor;

    }

    /**
     * Set the default view settings
     */
    public void setDefaultViewSettings() {

        // These match the fallbacks in ViewingPointCloudSelection. The null colours there mean a
        // yellow selection colour and no outside colour.
        this.viewSettingsSet = true;
        this.selectionMethod = "SelectHighlight";
        this.outsideMethod = "OutsideNormal";
        this.selectionColor = null;
        this.outsideColor = null;
    }

    /**
     * Show point cloud selection sidebar
     *
     * @return Should the sidebar be shown
     */
    public boolean showPointCloudSelectionSidebar() {
        return showSidebar;
    }

    /**
     * Is the view settings set
     *
     * @return Is the view settings set
     */
    public boolean setTheViewSettings() {
        // True once either setter has run, even if the values it was given are null.
        return viewSettingsSet;
    }

    /**
     * Get the selection method
     *
     * @return Selection method
     */
    public String getSelectionMethod() {
        return selectionMethod;
    }

    /**
     * Get the outside method
     *
     * @return Outside method
     */
    public String getOutsideMethod() {
        return outsideMethod;
    }

    /**
     * Get the selection color
     *
     * @return Selection color
     */
    public Color getSelectionColor() {
        return selectionColor;
    }

    /**
     * Get the outside color
     *
     * @return Outside color
     */
    public Color getOutsideColor() {
        return outsideColor;
    }
}
