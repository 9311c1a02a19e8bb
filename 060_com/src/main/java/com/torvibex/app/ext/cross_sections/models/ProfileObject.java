/*
 * Holds the data for one numbered profile: three optional name strings and a list of cloud points.
 * The name strings are null until set, and the list starts empty. Points are added with
 * addCloudPoint, and the same list can be counted, tested, cleared or read directly. Section reads
 * this list to find the height range of a cross section.
 */
package com.torvibex.app.ext.cross_sections.models;

import com.torvibex.orbitx.pointcloud.model.CloudPoint;

import java.util.ArrayList;

public final class ProfileObject {
    private int number;
    private String selectionOpsFileName;
    private String crsCloudPoints;
    /**
     * getCloudPoints returns this list itself, so any change a caller makes to it changes the
     * points this object reports.
     */
    private ArrayList<CloudPoint> cloudPoints;
    private String profileOvfFileName;

    public ProfileObject(int number) {
        this.number = number;
        this.selectionOpsFileName = null;
        this.crsCloudPoints = null;
        this.cloudPoints = new ArrayList<CloudPoint>();
        this.profileOvfFileName = null;
    }

    public final int getNumber() {
        return this.number;
    }

    public final void setSelectionOpsFileName(String title) {
        this.selectionOpsFileName = title;
    }

    public final void setCRSCloudPoints(String title) {
        this.crsCloudPoints = title;
    }

    public final void setProfileOvfFileName(String title) {
        this.profileOvfFileName = title;
    }

    public final String getCRSCloudPoints() {
        return this.crsCloudPoints;
    }

    public final String getSelectionOpsFileName() {
        return this.selectionOpsFileName;
    }

    public final String getProfileOvfFileName() {
        return this.profileOvfFileName;
    }

    public final void addCloudPoint(CloudPoint cloudPoint) {
        this.cloudPoints.add(cloudPoint);
    }

    public final int sizeCloudPoints() {
        return this.cloudPoints.size();
    }

    public final ArrayList<CloudPoint> getCloudPoints() {
        return this.cloudPoints;
    }

    public final void clearCloudPoints() {
        this.cloudPoints.clear();
    }

    /**
     * True once at least one point has been added and the list has not been cleared since.
     */
    public final boolean hasCloudPoints() {
        if (this.cloudPoints.size() == 0) {
            return false;
        }
        return true;
    }
}
