/*
 * Mutable bean carrying sixteen clash-detection settings, each held as a String, including ones
 * that read as flags, margins or point counts. Parsing, defaults and validation are left to
 * callers; each field stays null until its setter runs. There is only the default constructor and
 * no equality, copy or conversion logic.
 */
package com.torvibex.app.ext.clash_detection.model;

public class SettingsItem {

    /**
     * Like every field here, stored exactly as given.
     */
    private String sourceExtension;
    /**
     * Flag-like settings are text, so writer and reader must agree on the same string form, for
     * example "true" versus "1", for comparisons to match.
     */
    private String flagAllhits;
    private String includeNearHits;
    private String includeWatchList;
    private String showHits;
    private String showNearHits;
    private String showWatchList;
    private String showFollowUpOnly;
    private String cutBottom;
    /**
     * Two separate point-count settings; this class neither relates nor checks them against each
     * other.
     */
    private String minPointsForCluster;
    private String minimumNumberOfPoints;
    /**
     * Margins are text with no unit or number format enforced; a non-numeric value only fails
     * where a caller parses it.
     */
    private String marginNearHits;
    private String marginWatchList;
    /**
     * Kept as raw text like the rest; no range is applied.
     */
    private String valueTrajectoryPathAdjustment;
    /**
     * Free text; no set of allowed shapes or positions is checked.
     */
    private String shape;
    private String positionShape;

    /**
     * Setters accept null and empty strings alike, and each getter returns exactly what was last
     * set.
     */
    public void setSourceExtension(String sourceExtension) {
        this.sourceExtension = sourceExtension;
    }

    public String getSourceExtension() {
        return sourceExtension;
    }

    public void setFlagAllhits(String flagAllhits) {
        this.flagAllhits = flagAllhits;
    }

    public void setIncludeNearHits(String includeNearHits) {
        this.includeNearHits = includeNearHits;
    }

    public void setIncludeWatchList(String includeWatchList) {
        this.includeWatchList = includeWatchList;
    }

    public void setShowHits(String showHits) {
        this.showHits = showHits;
    }

    public void setShowNearHits(String showNearHits) {
        this.showNearHits = showNearHits;
    }

    public void setShowWatchList(String showWatchList) {
        this.showWatchList = showWatchList;
    }

    public void setShowFollowUpOnly(String showFollowUpOnly) {
        this.showFollowUpOnly = showFollowUpOnly;
    }

    public void setCutBottom(String cutBottom) {
        this.cutBottom = cutBottom;
    }

    public void setMinPointsForCluster(String minPointsForCluster) {
        this.minPointsForCluster = minPointsForCluster;
    }

    public void setMinimumNumberOfPoints(String minimumNumberOfPoints) {
        this.minimumNumberOfPoints = minimumNumberOfPoints;
    }

    public void setMarginNearHits(String marginNearHits) {
        this.marginNearHits = marginNearHits;
    }

    public void setMarginWatchList(String marginWatchList) {
        this.marginWatchList = marginWatchList;
    }

    public void setValueTrajectoryPathAdjustment(String valueTrajectoryPathAdjustment) {
        this.valueTrajectoryPathAdjustment = valueTrajectoryPathAdjustment;
    }

    public void setShape(String shape) {
        this.shape = shape;
    }

    public void setPositionShape(String positionShape) {
        this.positionShape = positionShape;
    }

    /**
     * Getters do no conversion, so an unset setting comes back as null rather than a default.
     */
    public String getFlagAllhits() {
        return flagAllhits;
    }

    public String getIncludeNearHits() {
        return includeNearHits;
    }

    public String getIncludeWatchList() {
        return includeWatchList;
    }

    public String getShowHits() {
        return showHits;
    }

    public String getShowNearHits() {
        return showNearHits;
    }

    public String getShowWatchList() {
        return showWatchList;
    }

    public String getShowFollowUpOnly() {
        return showFollowUpOnly;
    }

    public String getCutBottom() {
        return cutBottom;
    }

    public String getMinPointsForCluster() {
        return minPointsForCluster;
    }

    public String getMinimumNumberOfPoints() {
        return minimumNumberOfPoints;
    }

    public String getMarginNearHits() {
        return marginNearHits;
    }

    public String getMarginWatchList() {
        return marginWatchList;
    }

    public String getValueTrajectoryPathAdjustment() {
        return valueTrajectoryPathAdjustment;
    }

    public String getShape() {
        return shape;
    }

    public String getPositionShape() {
        return positionShape;
    }

}
