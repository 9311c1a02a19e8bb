package com.torvibex.app.ext.catalog2.mapping.model;

import com.torvibex.app.ext.catalog2.control.ControlCenter;
import com.torvibex.app.ext.catalog2.mapping.server.ContentMappingRunGroupObject;
import com.torvibex.app.ext.catalog2.mapping.server.ContentMappingRunObject;
import com.torvibex.app.ext.mapping.metadata.CalculatedInfo;
import com.torvibex.app.ext.mapping.metadata.InfoObject;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.uif.util.tags.TagsManager;
import com.torvibex.tool.Numbers;

import java.awt.Color;
import java.util.ArrayList;

/**
 * Class that manage a set of information of {@link ContentMappingRunGroupObject}
 * objects
 */
public final class MappingRunGroupData {
    /**
     * Holds the display strings for a group of mapping runs. The totals are summed over the info
     * objects of the runs it contains.
     */
    private String catalogType;
    //The project declaration of this data
    private ProjectDeclaration projectDeclaration;

    private Color color;
    private String title;
    private String oldestRun;
    private String newestRun;
    private String trajectory;
    //Calculated data
    private String sphericals;
    private String planars;
    private String pointCloud;
    private String totalSize;
    private ContentMappingRunGroupObject contentObject;
    private boolean availableDisabled;

    /**
     * Base constructor
     * @param catalogType The catalog type of the data
     * @param projectDeclaration The project info, not null
     * @param availableDisabled If the "Available" column is disabled in the current tab configuration
     */
    public MappingRunGroupData(String catalogType, ProjectDeclaration projectDeclaration, boolean availableDisabled) {
        this.catalogType = catalogType;
        this.projectDeclaration = projectDeclaration;
        this.color = ControlCenter.DEFAULT_COLOR;
        this.title = "Group of Runs";
        // " - " is shown until setContentObject computes totals, or until the oldest and newest
        // run are set from outside.
        this.oldestRun = " - ";
        this.newestRun = " - ";
        this.trajectory = " - ";
        this.sphericals = " - ";
        this.planars = " - ";
        this.pointCloud = " - ";
        this.totalSize = " - ";
        this.contentObject = null;
        this.availableDisabled = availableDisabled;
    }

    /**
     * Get the catalog type
     * @return the type of catalog
     */
    public final String getCatalogType(){
        return catalogType;
    }

    /**
     * Get the name
     * @return the name
     */
    public final String getName() {
        return projectDeclaration.getName();
    }

    /**
     * Gets the project declaration of this data item
     * @return the project info of the data item
     */
    public final ProjectDeclaration getProjectDeclaration() {
        return projectDeclaration;
    }

    /**
     * Gets the project's file
     * @return the file
     */
    public final String getProjectFile() {
        return projectDeclaration.getProjectFile();
    }

    /**
     * Set the color associated to the data
     * @param color the color of the run
     */
    public final void setColor(Color color) {
        this.color = color;
    }

    /**
     * Get the color assigned to the data
     * @return the color of the data
     */
    public final Color getColor(){
        return this.color;
    }

    /**
     * Gets the CRSSpatialBounds of the data
     * @param transformCode the code of the CRS to transform the bounds to
     * @return the CRSSpatialBounds of the data
     */
    public final CRSSpatialBounds getBoundsEnvelope(String transformCode) {
        // Returns null before a content object is set.
        if (contentObject == null) {
            return null;
        }

        // Each run's envelope is transformed to transformCode before merging, so all bounds share
        // one CRS. Runs without an envelope are skipped. If no run has one, the result wraps an
        // empty SpatialBounds.
        SpatialBounds bounds = new SpatialBounds();
        ContentMappingRunObject[] objects = getContentMappingRunObjects();
        for(int i = 0 ; i < objects.length ; i++){
            ContentMappingRunObject object = objects[i];
            CRSSpatialBounds envelope = object.getBoundsEnvelope();
            if(envelope != null){
                bounds.add(envelope.transformTo(transformCode).getBounds());
            }

        }
        return new CRSSpatialBounds(transformCode, bounds);
    }

    /**
     * Sets the title of the run
     * @param title the title of the run
     */
    public final void setTitle(String title) {
        this.title = title;
    }

    /**
     * Get the title assigned to the run
     * @return the title of the run
     */
    public final String getTitle() {
        return this.title;
    }

    /**
     * Gets the amount of mapping runs contained
     * @return the amount of mapping runs contained
     */
    public final String getNumberOfRuns() {
        if(contentObject == null){
            // "0" rather than " - " when no content object is attached.
            return "0";
        }
        return "" + contentObject.getContentMappingRunObjects().length;
    }
    
    /**
     * Sets the oldest run in this object
     * @param oldestRun the oldest run in this object
     */
    public final void setOldestRun(String oldestRun) {
        this.oldestRun = oldestRun;
    }

    /**
     * Gets the oldest run in this object
     * @return the oldest run in this object
     */
    public final String getOldestRun() {
        return oldestRun;
    }
    /**
     * Sets the newest run in this object
     * @param newestRun the newest run in this object
     */
    public final void setNewestRun(String newestRun) {
        this.newestRun = newestRun;
    }

    /**
     * Gets the newest run in this object
     * @return the newest run in this object
     */
    public final String getNewestRun() {
        return newestRun;
    }

    /**
     * Get the calculated trajectory information for this group, using the information of the info objects
     * @return the trajectory length
     */
    public final String getTrajectory() {
        return trajectory;
    }

    /**
     * Get the calculated spherical images amount for this group, using the information of the info objects
     * @return the calculated spherical images amount
     */
    public final String getSphericals(){
        return sphericals;
    }

    /**
     * Get the calculated planar images amount for this group, using the information of the info objects
     * @return the calculated planar images amount
     */
    public final String getPlanars(){
        return planars;
    }

    /**
     * Get the calculated point clouds for this group, using the information of the info objects
     * @return the calculated point clouds
     */
    public final String getPointCloud(){
        return pointCloud;
    }

    /**
     * Get the calculated total size for this group, using the information of the info objects
     * @return the calculated size
     */
    public final String getTotalSize(){
        return totalSize;
    }

    /**
     * Gets the content object of this data item
     * @return the content object
     */
    public final ContentMappingRunGroupObject getContentObject() {
        return contentObject;
    }

    /**
     * Set the content object for the mapping run group
     * @param contentObject the content object to manage
     */
    public final void setContentObject(ContentMappingRunGroupObject contentObject) {
        // A null contentObject leaves every total at its earlier value, because
        // getContentMappingRunObjects then returns null.
        this.contentObject = contentObject;
        ContentMappingRunObject[] objects = getContentMappingRunObjects();
        if(objects != null){
            double trajectory = 0.0;
            int sphericals = 0;
            int planars = 0;
            long pointcloud = 0L;
            long totalSize = 0L;
            for(int i = 0 ; i < objects.length ; i++){
                ContentMappingRunObject object = objects[i];
                InfoObject infoObject = object.getInfoObject();
                // Runs without an info object add nothing to the totals.
                if(infoObject != null){
                    // Values that Numbers cannot read count as 0. Example: trajectories "1.5", ""
                    // and "2" sum to 3.5.
                    trajectory += Numbers.getDouble(infoObject.getTrajectoryLength(), 0.0);
                    // The image counts are summed as int, while point clouds and size use long.
                    sphericals += Numbers.getInteger(infoObject.getSphericalImagesCount(), 0);
                    planars += Numbers.getInteger(infoObject.getPlanarImagesCount(), 0);
                    pointcloud += Numbers.getLong(infoObject.getPointcloudCount(), 0L);
                    totalSize  += Numbers.getLong(infoObject.getTotalSize(), 0L);
                }
            }

            // A zero total shows " - " instead of a formatted zero. Sphericals and planars below
            // always show the number, even "0".
            if(trajectory == 0){
                this.trajectory = " - ";
            }else{
                // "" + trajectory gives the Java double text, such as "3.5". From 10^7 upward it
                // is written in exponent form, such as "1.0E7".
                this.trajectory = CalculatedInfo.getLabelTrajectoryLength("" + trajectory);
            }
            this.sphericals = "" + sphericals;
            this.planars = "" + planars;
            if(pointcloud == 0){
                this.pointCloud = " - ";
            }else{
                this.pointCloud = CalculatedInfo.getLabelPointcloud("" + pointcloud);
            }
            if(totalSize == 0){
                this.totalSize = " - ";
            }else{
                this.totalSize = CalculatedInfo.convertToStringRepresentation("" + totalSize);
            }
        }
    }

    /**
     * Gets the if the run group is available or not
     * @return if the run is available or not
     */
    public final String getAvailable() {
        if (availableDisabled) {
            return null;
        }
        // "false" when nothing is attached, and null when the column is turned off, as in
        // MappingRunData.
        if(contentObject == null){
            return "false";
        }
        return "" + contentObject.isAvailable();
    }

    /**
     * false until a content object is attached.
     */
    public final boolean isAvailable() {
        if(contentObject == null){
            return false;
        }
        return contentObject.isAvailable();
    }

    /**
     * false until a content object is attached.
     */
    public final boolean isArchive() {
        if(contentObject == null){
            return false;
        }
        return contentObject.isArchive();
    }

    /**
     * Check if one of all the values inside object MappingRunGroupData contains
     * search
     *
     * @param search the search string
     * @return true if search is contained in the values inside of the object
     */
    public final boolean search(String search) {
        // A null or blank search matches every group.
        if(search == null || search.trim().length() == 0){
            return true;
        }
        search = search.toLowerCase();
        // Group fields are never set to "" by setContentObject, so none needs the length check
        // used in MappingRunData. Fields still at " - " match a search for "-".
        if (title.toLowerCase().contains(search)) {
            return true;
        }
        if (oldestRun.toLowerCase().contains(search)) {
            return true;
        }
        if (newestRun.toLowerCase().contains(search)) {
            return true;
        }
        if (trajectory.toLowerCase().contains(search)) {
            return true;
        }
        if (sphericals.toLowerCase().contains(search)) {
            return true;
        }
        if (planars.toLowerCase().contains(search)) {
            return true;
        }
        if (pointCloud.toLowerCase().contains(search)) {
            return true;
        }
        if (totalSize.toLowerCase().contains(search)) {
            return true;
        }
        if(contentObject == null){
            return false;
        }
        //Search on all the tags of the objects
        boolean foundTag = false;
        ContentMappingRunObject[] objects = getContentMappingRunObjects();
        for(int i = 0 ; i < objects.length ; i++){
            ContentMappingRunObject object = objects[i];
            InfoObject infoObject = object.getInfoObject();
            if(infoObject == null){
                continue;
            }
            if(TagsManager.searchTags(infoObject.getTags(), search)){
                //Search text is contained in some tag of the tags array
                foundTag = true;
                break;
            }
        }
        if(foundTag){
            return true;
        }

        return false;
    }

    /**
     * Gets the names of the mapping runs
     * @return the names of the mapping runs
     */
    public final ArrayList<String> getRunNames(){
        // Names come in the order of the run array. The list is empty, never null, when no content
        // object is attached.
        ArrayList<String> runsNames = new ArrayList<>();
        if(contentObject == null){
            return runsNames;
        }
        ContentMappingRunObject[] objects = getContentMappingRunObjects();
        for(int i = 0 ; i < objects.length ; i++){
            ContentMappingRunObject object = objects[i];
            String name = object.getName();
            runsNames.add(name);
        }
        return runsNames;
    }

    /**
     * Gets all the mapping runs objects
     * @return the mapping runs objects
     */
    public final ContentMappingRunObject[] getContentMappingRunObjects(){
        // null before a content object is set. Callers other than setContentObject check
        // contentObject first.
        if(contentObject == null){
            return null;
        }
        return contentObject.getContentMappingRunObjects();
    }


}
