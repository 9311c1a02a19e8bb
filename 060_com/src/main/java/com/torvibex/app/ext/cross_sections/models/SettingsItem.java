/*
 * Holds the cross-section view and profile settings as plain strings. Each one gets a default in
 * the constructor and is then read or replaced through its own getter and setter. Nothing is
 * parsed or checked here: numbers, flags and colours stay as text, so any string, including null,
 * is accepted. Turning values into numbers, booleans or colours is left to the callers.
 */
package com.torvibex.app.ext.cross_sections.models;

import com.torvibex.app.ext.cross_sections.control.ViewSettingsPanel;
import com.torvibex.tool.Colors;

/**
 * Unlike ProfileObject and Section, this class is not declared final.
 */
public class SettingsItem {
    /**
     * Every field is a String: flags use the text "true" or "false", and numbers are decimal text
     * such as "0.5".
     */
    private String typeProfile;
    private String repeatOffset;
    private String repeatInterval;
    /**
     * The width option defaults to "0"; the fixed-width default "10.0" equals the left and right
     * offset defaults added together, 5.0 + 5.0.
     */
    private String sectionWidthOption;
    private String sectionFixedWidth;
    private String sectionOffsetLeftWidth;
    private String sectionOffsetRightWidth;
    private String sectionThickness;
    private String sectionHeight;
    /**
     * The include and exclude class lists both start as empty strings, not null.
     */
    private String classesInclude;
    private String classesExclude;
    /**
     * Each overlay flag is paired with a colour string, and both overlays start switched off.
     */
    private String overlayNext;
    private String overlayNextColor;
    private String overlayPrevious;
    private String overlayPreviousColor;
    /**
     * Display flags: the point cloud, bounding box and profile start shown, while distances/slopes
     * and width objects start hidden.
     */
    private String showDistancesAndSlopes;
    private String showPointCloud;
    private String showWidthObjects;
    private String showProfileBoundingBox;
    private String showProfile;
    private String pointSequenceFromLeftToRight;

    /**
     * Colour defaults are turned into text by Colors.toString from the ViewSettingsPanel constants
     * when each instance is built; every other default is a string literal.
     */
    public SettingsItem() {
        this.typeProfile = "1";
        this.repeatOffset = "0.0";
        this.repeatInterval = "5.0";
        this.sectionWidthOption = "0";
        this.sectionFixedWidth = "10.0";
        this.sectionOffsetLeftWidth = "5.0";
        this.sectionOffsetRightWidth = "5.0";
        this.sectionThickness = "0.5";
        this.sectionHeight = "1.0";
        this.classesInclude = "";
        this.classesExclude = "";
        this.overlayNext = "false";
        this.overlayNextColor = Colors.toString(ViewSettingsPanel.COLOR_OVERLAY_NEXT);
        this.overlayPrevious = "false";
        this.overlayPreviousColor = Colors.toString(ViewSettingsPanel.COLOR_OVERLAY_PREVIOUS);
        this.showDistancesAndSlopes = "false";
        this.showPointCloud = "true";
        this.showWidthObjects = "false";
        this.showProfileBoundingBox = "true";
        this.showProfile = "true";
        this.pointSequenceFromLeftToRight = "true";
    }

    /**
     * Setters store the value as given, with no trimming or validation, so a malformed number only
     * shows up where a caller parses it.
     */
    public void setTypeProfile(String typeProfile) {
        this.typeProfile = typeProfile;
    }

    /**
     * Getters return the stored string unchanged; this one defaults to "1".
     */
    public String getTypeProfile() {
        return this.typeProfile;
    }

    /**
     * The repeat settings default to an offset of "0.0" and an interval of "5.0".
     */
    public void setRepeatOffset(String repeatOffset) {
        this.repeatOffset = repeatOffset;
    }

    public String getRepeatOffset() {
        return this.repeatOffset;
    }

    public void setRepeatInterval(String repeatInterval) {
        this.repeatInterval = repeatInterval;
    }

    public String getRepeatInterval() {
        return this.repeatInterval;
    }

    public void setSectionWidthOption(String value) {
        this.sectionWidthOption = value;
    }

    public String getSectionWidthOption() {
        return this.sectionWidthOption;
    }

    public void setSectionFixedWidth(String value) {
        this.sectionFixedWidth = value;
    }

    public String getSectionFixedWidth() {
        return this.sectionFixedWidth;
    }

    public void setSectionOffsetLeftWidth(String value) {
        this.sectionOffsetLeftWidth = value;
    }

    public String getSectionOffsetLeftWidth() {
        return this.sectionOffsetLeftWidth;
    }

    public void setSectionOffsetRightWidth(String value) {
        this.sectionOffsetRightWidth = value;
    }

    public String getSectionOffsetRightWidth() {
        return this.sectionOffsetRightWidth;
    }

    public void setSectionThickness(String value) {
        this.sectionThickness = value;
    }

    public String getSectionThickness() {
        return this.sectionThickness;
    }

    /**
     * Defaults to "1.0", held as text like the thickness default "0.5".
     */
    public void setSectionHeight(String value) {
        this.sectionHeight = value;
    }

    public String getSectionHeight() {
        return this.sectionHeight;
    }

    public void setClassesInclude(String value) {
        this.classesInclude = value;
    }

    public String getClassesInclude() {
        return this.classesInclude;
    }

    public void setClassesExclude(String value) {
        this.classesExclude = value;
    }

    public String getClassesExclude() {
        return this.classesExclude;
    }

    public void setOverlayNext(String value) {
        this.overlayNext = value;
    }

    public String getOverlayNext() {
        return this.overlayNext;
    }

    public void setOverlayNextColor(String value) {
        this.overlayNextColor = value;
    }

    public String getOverlayNextColor() {
        return this.overlayNextColor;
    }

    public void setOverlayPrevious(String value) {
        this.overlayPrevious = value;
    }

    public String getOverlayPrevious() {
        return this.overlayPrevious;
    }

    public void setOverlayPreviousColor(String value) {
        this.overlayPreviousColor = value;
    }

    public String getOverlayPreviousColor() {
        return this.overlayPreviousColor;
    }

    public void setShowDistancesAndSlopes(String value) {
        this.showDistancesAndSlopes = value;
    }

    public String getShowDistancesAndSlopes() {
        return this.showDistancesAndSlopes;
    }

    public void setShowPointCloud(String value) {
        this.showPointCloud = value;
    }

    public String getShowPointCloud() {
        return this.showPointCloud;
    }

    public void setShowWidthObjects(String value) {
        this.showWidthObjects = value;
    }

    public String getShowWidthObjects() {
        return this.showWidthObjects;
    }

    public void setShowProfileBoundingBox(String value) {
        this.showProfileBoundingBox = value;
    }

    public String getShowProfileBoundingBox() {
        return this.showProfileBoundingBox;
    }

    public void setShowProfile(String value) {
        this.showProfile = value;
    }

    public String getShowProfile() {
        return this.showProfile;
    }

    public void setPointSequenceFromLeftToRight(String value) {
        this.pointSequenceFromLeftToRight = value;
    }

    public String getPointSequenceFromLeftToRight() {
        return this.pointSequenceFromLeftToRight;
    }
}
