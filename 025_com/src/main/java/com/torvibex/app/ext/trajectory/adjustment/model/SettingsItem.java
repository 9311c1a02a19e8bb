/*
 * Mutable holder for four string settings of one item: a sub-type, start and end cap modes and an
 * interpolation method. Each field stays null until its setter runs, and no check is made on the
 * values.
 */
package com.torvibex.app.ext.trajectory.adjustment.model;

/**
 * The getters return whatever was last set, so a caller that reads before setting sees null, not a
 * default.
 */
public class SettingsItem {
    
    private String subType;
    private String startCapMode;
    private String endCapMode;
    private String interpolationMethod;
    
    public void setSubType(String subType) {
        this.subType = subType;
    }
    
    public String getSubType() {
        return subType;
    }
    
    public void setStartCapMode(String startCapMode) {
        this.startCapMode = startCapMode;
    }
    
    public String getStartCapMode() {
        return startCapMode;
    }
    
    public void setEndCapMode(String endCapMode) {
        this.endCapMode = endCapMode;
    }
    
    public String getEndCapMode() {
        return endCapMode;
    }
    
    public void setInterpolationMethod(String interpolationMethod) {
        this.interpolationMethod = interpolationMethod;
    }
    
    public String getInterpolationMethod() {
        return interpolationMethod;
    }
    
}
