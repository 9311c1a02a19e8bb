package com.torvibex.app.ext.catalog2.mapping.model;

import com.torvibex.app.ext.catalog2.control.CatalogTab;
import com.torvibex.app.ext.catalog2.control.ControlCenter;
import com.torvibex.app.ext.catalog2.mapping.server.ContentMappingRunObject;
import com.torvibex.app.ext.consolidation.consolidation.ConsolidationCheck;
import com.torvibex.app.ext.mapping.logging.AddLogObject;
import com.torvibex.app.ext.mapping.logging.ConsolidatedLogObject;
import com.torvibex.app.ext.mapping.logging.DeliveryLogObject;
import com.torvibex.app.ext.mapping.logging.ExportLogObject;
import com.torvibex.app.ext.mapping.logging.ImportLogObject;
import com.torvibex.app.ext.mapping.logging.LogObject;
import com.torvibex.app.ext.mapping.logging.ProcessedLogObject;
import com.torvibex.app.ext.mapping.metadata.CalculatedInfo;
import com.torvibex.app.ext.mapping.metadata.CloudObject;
import com.torvibex.app.ext.mapping.metadata.ImageObject;
import com.torvibex.app.ext.mapping.metadata.InfoObject;
import com.torvibex.app.ext.mapping.metadata.RelevantObject;
import com.torvibex.app.ext.mapping.util.StatusUtil;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbitx.uif.catalog.manager.CloudUploadUtil;
import com.torvibex.orbitx.uif.cloud_upload.manager.UploadResource;
import com.torvibex.orbitx.uif.util.tags.TagsManager;
import com.torvibex.tool.Numbers;

import java.awt.Color;

/**
 * Class that manage a set of information of {@link ContentMappingRunObject}
 * objects
 */
public final class MappingRunData {
    /**
     * Holds the display strings for one mapping run. Every text field starts as " - " and stays
     * that way until setContentObject fills it. An empty string means the run's info reported
     * nothing for that field.
     */
    private String catalogType;
    private ProjectDeclaration projectDeclaration;

    private Color color;
    private String title;
    private String date;
    private String status;
    private String state;
    private ConsolidationCheck consolidationCheck;
    private String trajectory;
    private String sphericalsSize;       // for sphericals
    private String sphericalsImagesLabel;       // for sphericals
    private String originalSphericals;
    private String optimizedSphericals;
    private String originalSphericalsPercentage;
    private String optimizedSphericalsPercentage;
    private String planarsSize;             // for planars
    private String planarsImagesLabel;             // for planars
    private String originalPlanars;
    private String optimizedPlanars;
    private String originalPlanarsPercentage;
    private String optimizedPlanarsPercentage;
    private String pointCloud;
    private String dtm;
    private String ortho;
    private String mesh;
    private String totalSize;
    private String relevantSize;
    private String web;
    private boolean canBeUpload;
    private ContentMappingRunObject contentObject;
    private boolean availableDisabled;

    /**
     * Base constructor
     * @param catalogType The catalog type of the data
     * @param projectDeclaration The project info, not null
     * @param availableDisabled If the "Available" column is disabled in the current tab configuration
     */
    public MappingRunData(String catalogType, ProjectDeclaration projectDeclaration, boolean availableDisabled) {
        // These defaults are what the table shows before a content object is attached. Because the
        // text fields are never null here, search can call toLowerCase on them without a null
        // check.
        this.catalogType = catalogType;
        this.projectDeclaration = projectDeclaration;
        this.color = ControlCenter.DEFAULT_COLOR;
        this.title = "Mapping Resource";
        this.date = " - ";
        this.status = " - ";
        this.state = "nothing";
        this.consolidationCheck = null;
        this.trajectory = " - ";
        this.sphericalsSize = " - ";           // for sphericals
        this.sphericalsImagesLabel = " - ";           // for sphericals
        this.originalSphericals = " - ";
        this.optimizedSphericals = " - ";
        this.originalSphericalsPercentage = " - ";
        this.optimizedSphericalsPercentage = " - ";
        this.planarsSize = " - ";                    // for planars
        this.planarsImagesLabel = " - ";                    // for planars
        this.originalPlanars = " - ";
        this.optimizedPlanars = " - ";
        this.originalPlanarsPercentage = " - ";
        this.optimizedPlanarsPercentage = " - ";
        this.pointCloud = " - ";
        this.dtm = " - ";
        this.ortho = " - ";
        this.mesh = " - ";
        this.totalSize = " - ";
        this.relevantSize = " - ";
        // web stays null until a cloud object is seen in setContentObject. After that it always
        // carries a one-character code and an underscore before the text.
        this.web = null;
        this.canBeUpload = false;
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
     * Gets the project info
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
     * @return the CRSSpatialBounds of the data
     */
    public final CRSSpatialBounds getBoundsEnvelope() {
        if (contentObject == null) {
            return null;
        }
        return contentObject.getBoundsEnvelope();
    }

    /**
     * Gets the CRSSpatialObject of the area of the data
     * @return the CRSSpatialObject of the area of the data
     */
    public final CRSSpatialObject getAreaEnvelope(){
        if (contentObject == null) {
            return null;
        }
        return contentObject.getAreaEnvelope();
    }

    /**
     * Gets the log object of the data
     * @return the log object of the data
     */
    public final LogObject getLogObject(){
        if (contentObject == null) {
            return null;
        }
        return contentObject.getLogObject();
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
     * Get the date of the run
     * @return the date of the run
     */
    public final String getDate(){
        return date;
    }

    /**
     * Get the status of the run
     * @return the status of the run
     */
    public final String getStatus(){
        return status;
    }

    /**
     * Get the state of the run
     * @return the state of the run
     */
    public final String getState() {
        return state;
    }

    /**
     * Gets the trajectory length
     * @return the trajectoryLength of the data
     */
    public final String getTrajectory(){
        return trajectory;
    }

    /**
     * Gets the amount of spherical images
     * @return the amount of spherical images
     */
    public final String getSphericalsCount(){
        // An empty size means the info object had no spherical count, so the whole cell is blank
        // rather than " /  /  / ". Example: size 12, label "340 images", originals "a", optimized
        // "b" gives "12 / 340 images / a / b".
        if (sphericalsSize.length() == 0) {
            return "";
        }
        return sphericalsSize + " / " + sphericalsImagesLabel + " / " + originalSphericals + " / " + optimizedSphericals;
    }

    /**
     * Gets the relation between original and optimized spherical images
     * @return the relation between original and optimized spherical images
     */
    public final String getSphericalsPercentage(){
        // Only the original percentage decides whether the cell is blank. If no image object was
        // present, both percentages are empty, so the cell is blank.
        if (originalSphericalsPercentage.length() == 0) {
            return "";
        }
        return originalSphericalsPercentage + " / " + optimizedSphericalsPercentage;
    }

    /**
     * Gets the amount of planar images
     * @return the amount of planar images
     */
    public final String getPlanarsCount(){
        // Same rule as the spherical count: an empty size blanks the whole cell.
        if (planarsSize.length() == 0) {
            return "";
        }
        return planarsSize + " / " + planarsImagesLabel + " / " + originalPlanars + " / " + optimizedPlanars;
    }

    /**
     * Gets the relation between original and optimized planar images
     * @return the relation between original and optimized planar images
     */
    public final String getPlanarsPercentage(){
        // Keyed on the original percentage only, as for sphericals.
        if (originalPlanarsPercentage.length() == 0) {
            return "";
        }
        return originalPlanarsPercentage + " / " + optimizedPlanarsPercentage;
    }

    /**
     * Gets the amount of point clouds
     * @return the amount of point clouds
     */
    public final String getPointCloud(){
        return pointCloud;
    }

    /**
     * Gets the label of digital terrain model available
     * @return label already formated with "Yes" or "No"
     */
    public final String getDtm(){
        return dtm;
    }

    /**
     * Gets the label of ortophoto available
     * @return label already formated with "Yes" or "No"
     */
    public final String getOrtho(){
        return ortho;
    }

    /**
     * Gets the label of mesh available
     * @return label already formated with "Yes" or "No"
     */
    public final String getMesh(){
        return mesh;
    }

    /**
     * Gets the total size of the data
     * @return the total size of the data
     */
    public final String getTotalSize(){
        return totalSize;
    }

    /**
     * Gets the relevant size of the data
     * @return the relevant size of the data
     */
    public final String getRelevantSize(){
        return relevantSize;
    }

    /**
     * Set the content object for the mapping run
     * @param contentObject the object containing all the logs and information
     * @param consolidationCheck contains if can be consolidated and the message log
     */
    public final void setContentObject(ContentMappingRunObject contentObject, ConsolidationCheck consolidationCheck) {
        // contentObject must not be null, because it is dereferenced right away. Fields that no
        // branch writes keep their constructor value or the value from an earlier call. This
        // applies to status, web and relevantSize.
        this.contentObject = contentObject;
        this.consolidationCheck = consolidationCheck;
        // The date falls back to " - " when the metadata key is absent.
        this.date = getMetaData("metadata_type_collection_date", " - ");
        String metaDataStatus = null;
        LogObject logObject = this.contentObject.getLogObject();
        if (logObject != null) {
            // metaDataStatus stays null when there is no log object. It is used again when the
            // consolidation state is picked below.
            metaDataStatus = CatalogTab.getMetaDataStatus(this.contentObject.getLogObject(), this.consolidationCheck);
            if (metaDataStatus != null) {
                status = CatalogTab.getStatus(metaDataStatus);
            }
        }
        InfoObject infoObject = this.contentObject.getInfoObject();
        if (infoObject != null) {
            // Each info getter must return a non-null string, since length() is called on it. An
            // empty value turns the column into "" rather than a formatted label.
            if (infoObject.getTrajectoryLength().length() > 0) {
                this.trajectory = CalculatedInfo.getLabelTrajectoryLength(infoObject.getTrajectoryLength());
            } else {
                this.trajectory = "";
            }
            if (infoObject.getSphericalImagesCount().length() > 0) {
                this.sphericalsSize = "" + infoObject.sizeSphericals();
                this.sphericalsImagesLabel = CalculatedInfo.getLabelImages(infoObject.getSphericalImagesCount());
            } else {
                this.sphericalsSize = "";
                this.sphericalsImagesLabel = "";
            }
            if (infoObject.getPlanarImagesCount().length() > 0) {
                this.planarsSize = "" + infoObject.sizePlanars();
                this.planarsImagesLabel = CalculatedInfo.getLabelImages(infoObject.getPlanarImagesCount());
            } else {
                this.planarsSize = "";
                this.planarsImagesLabel = "";
            }
            if (infoObject.getPointcloudCount().length() > 0) {
                this.pointCloud = CalculatedInfo.getLabelPointcloud(infoObject.getPointcloudCount());
            } else {
                this.pointCloud = "";
            }
            if (infoObject.getDtmAvailable().length() > 0) {
                this.dtm = CalculatedInfo.isYesOrNo(infoObject.getDtmAvailable());
            } else {
                this.dtm = "";
            }
            if (infoObject.getOrthoAvailable().length() > 0) {
                this.ortho = CalculatedInfo.isYesOrNo(infoObject.getOrthoAvailable());
            } else {
                this.ortho = "";
            }
            if (infoObject.getMeshAvailable().length() > 0) {
                this.mesh = CalculatedInfo.isYesOrNo(infoObject.getMeshAvailable());
            } else {
                this.mesh = "";
            }
            // Unlike the other info fields, total size is converted even when the raw value is
            // empty.
            this.totalSize = CalculatedInfo.convertToStringRepresentation(infoObject.getTotalSize());
        }
        CloudObject cloudObject = this.contentObject.getCloudObject();
        if (cloudObject != null) {
            CloudObject cloud = cloudObject;
            MappingRunData runData = this;
            // Cleared first so upload is allowed only when the cloud object says exactly "true".
            runData.canBeUpload = false;
            if (cloud != null) {
                String canBeUpload;
                if ((canBeUpload = cloud.getCanBeUpload()) != null) {
                    if (canBeUpload.equals("true")) {
                        runData.canBeUpload = true;
                        String dataControl;
                        if ((dataControl = cloud.getDataControl()) != null && dataControl.trim().length() != 0) {
                            // Prefix "2_": upload allowed and a data-control value exists. Blank
                            // or whitespace-only values fall to "1_".
                            runData.web = "2_" + dataControl;
                        } else {
                            String message1 = CloudUploadUtil.MESSAGE_1;
                            // Prefix "1_": upload allowed but no data-control value, so a fixed
                            // message is used.
                            runData.web = "1_" + message1;
                        }
                    } else {
                        String checkReason;
                        // Prefix "0_": upload refused. A blank reason is replaced by a fixed
                        // message so the text after the prefix is never empty.
                        if ((checkReason = cloud.getCheckReason()) == null || checkReason.trim().length() == 0) {
                            checkReason = CloudUploadUtil.MESSAGE_2;
                        }
                        runData.web = "0_" + checkReason;
                    }
                } else {
                    String message0 = CloudUploadUtil.MESSAGE_0;
                    // Prefix "0_" also covers a cloud object with no upload flag at all.
                    runData.web = "0_" + message0;
                }
            }
        }
        ImageObject imageObject = this.contentObject.getImageObject();
        if (imageObject != null) {
            originalSphericals = CalculatedInfo.getLabelOriginalSphericals(imageObject, " - ");
            optimizedSphericals = CalculatedInfo.getLabelOptimizedSphericals(imageObject, " - ");
            originalSphericalsPercentage = CalculatedInfo.getLabelOriginalSphericalsImageFilesPercentage(imageObject, " - ");
            optimizedSphericalsPercentage = CalculatedInfo.getLabelOptimizedSphericalsImageFilesPercentage(imageObject, " - ");
            originalPlanars = CalculatedInfo.getLabelOriginalPlanars(imageObject, " - ");
            optimizedPlanars = CalculatedInfo.getLabelOptimizedPlanars(imageObject, " - ");
            originalPlanarsPercentage = CalculatedInfo.getLabelOriginalPlanarsImageFilesPercentage(imageObject, " - ");
            optimizedPlanarsPercentage  = CalculatedInfo.getLabelOptimizedPlanarsImageFilesPercentage(imageObject, " - ");
        } else {
            // Without an image object the counts and the percentage fields are blanked.
            originalSphericals = "";
            optimizedSphericals = "";
            originalSphericalsPercentage = "";
            optimizedSphericalsPercentage = "";
            originalPlanars = "";
            optimizedPlanars = "";
            originalPlanarsPercentage = "";
            optimizedPlanarsPercentage = "";
        }
        RelevantObject relevantObject = this.contentObject.getRelevantObject();
        if (relevantObject != null) {
            // relevantSize keeps " - " when the run has no relevant object.
            relevantSize = relevantObject.getVolume();
        }

        // State is chosen by first match, so the order of these checks is the priority. It runs:
        // processed, then consolidatable, then consolidated or exported, then delivered, then
        // imported or added, then nothing. Reordering changes the colour of runs that have several
        // log kinds.
        ProcessedLogObject[] processedLogObjects = getProcessedLogObjects();
        if (processedLogObjects != null){
            //With history of processing
            state = "grey";
            return;
        }
        if(consolidationCheck != null && consolidationCheck.canBeConsolidated()){
            //Can be consolidated
            state = StatusUtil.getStatus(metaDataStatus);
            return;
        }

        ConsolidatedLogObject[] consolidatedLogObjects = getConsolidatedLogObjects();
        ExportLogObject[] exportLogObjects = getExportLogObjects();
        // Any consolidated log, even with no export, is enough for green.
        if(consolidatedLogObjects != null || StatusUtil.isExported(exportLogObjects)){
            //Exported or consolidated data
            state = "green";
            return;
        }
        DeliveryLogObject deliveryLogObject = getDeliveryLogObject();
        if(deliveryLogObject != null){
            //Just already delivery
            state = "blue";
            return;
        }
        ImportLogObject importLogObject = getImportLogObject();
        AddLogObject addLogObject = getAddLogObject();
        // Only when neither import nor add is logged does the run count as having no log.
        if(importLogObject == null && addLogObject == null){
            //Nothing log for this data
            state = "nothing";
            return;
        }
        //Has import or add log
        state = "yellow";
    }

    /**
     * Gets the content object of the data
     * @return the content object of the data
     */
    public final ContentMappingRunObject getContentObject() {
        return contentObject;
    }

    /**
     * Gets the add log object (if not present in the log file, in this case returns null)
     * @return the add object or null if not present in the log
     */
    public final AddLogObject getAddLogObject() {
        // The log lookups below return null before a content object is set. They pass the run's
        // log object to StatusUtil, which may itself be null.
        if(contentObject == null){
            return null;
        }

        return StatusUtil.getAddLogObject(contentObject.getLogObject());
    }

    /**
     * Gets the import log object (if not present in the log file, in this case returns null)
     * @return the import object or null if not present in the log
     */
    public final ImportLogObject getImportLogObject() {
        if(contentObject == null){
            return null;
        }

        return StatusUtil.getImportLogObject(contentObject.getLogObject());
    }

    /**
     * Gets the delivery log object
     * @return the delivery log object or null if not present in the log
     */
    public final DeliveryLogObject getDeliveryLogObject() {
        if(contentObject == null){
            return null;
        }

        return StatusUtil.getDeliveryLogObject(contentObject.getLogObject());
    }

    /**
     * Gets the processed log objects
     * @return the processed log objects
     */
    public final ProcessedLogObject[] getProcessedLogObjects(){
        if(contentObject == null){
            return null;
        }

        return StatusUtil.getProcessedLogObjects(contentObject.getLogObject());
    }

    /**
     * Gets the consolidated log objects
     * @return the consolidated log objects
     */
    public final ConsolidatedLogObject[] getConsolidatedLogObjects() {
        if(contentObject == null){
            return null;
        }

        return StatusUtil.getConsolidatedLogObjects(contentObject.getLogObject());
    }

    /**
     * Gets the export log objects
     * @return the export log objects
     */
    public final ExportLogObject[] getExportLogObjects(){
        if(contentObject == null){
            return null;
        }
        
        return StatusUtil.getExportLogObjects(contentObject.getLogObject());
    }

    /**
     * Set the IDs for already uploaded objects
     * @param uploadResource the resource object
     */
    public final void setAlreadyUploadedIDs(UploadResource uploadResource){
        // Does nothing before a content object is set.
        if(contentObject == null){
            return;
        }
        
        StatusUtil.setAlreadyUploadedIDs(contentObject.getLogObject(), uploadResource);
    }

    /**
     * Get the color status associated to the run
     * @return the color status of the data
     */
    public final Color getColorStatus() {
        // The colour is derived from the state string set in setContentObject. Before that call
        // the state is "nothing".
        return StatusUtil.getColorStatus(state);
    }

    /**
     * Get the web relation for the data
     * @return the web information about the data
     */
    public final String getWeb() {
        return web;
    }

    /**
     * Check if the data can be uploaded
     * @return true if the data can be uploaded
     */
    public final boolean canBeUpload() {
        return canBeUpload;
    }

    /**
     * Gets the if the run is available or not
     * @return if the run is available or not
     */
    public final String getAvailable() {
        // null tells the table the "Available" column is turned off. Otherwise the result is
        // "true" or "false".
        if (availableDisabled) {
            return null;
        }
        return "" + isAvailable();
    }

    /**
     * Gets if the item is available
     * @return true, if the item is available
     */
    public final boolean isAvailable() {
        // Requires setContentObject to have been called, as there is no null check here.
        return contentObject.isAvailable();
    }

    /**
     * Gets if the item is archived
     * @return true, if the item is archived
     */
    public final boolean isArchive() {
        // Requires setContentObject to have been called, as there is no null check here.
        return contentObject.isArchive();
    }

    /**
     * Check if one of all the values inside object MappingRunData contains search
     * @param search the search string
     * @return true if search is contained in the values inside of the object
     */
    public final boolean search(String search) {
        // A null or blank search matches every run, so an empty filter shows everything.
        if(search == null || search.trim().length() == 0){
            return true;
        }
        // Lowercased once here, and each field is lowercased before comparing, so matching ignores
        // case. Fields still holding the " - " placeholder match a search for "-".
        search = search.toLowerCase();
        if (title.toLowerCase().contains(search)) {
            return true;
        }
        if (date.toLowerCase().contains(search)) {
            return true;
        }
        if (status.toLowerCase().contains(search)) {
            return true;
        }
        // The length checks skip fields left empty by setContentObject. An empty field cannot
        // contain a non-empty search anyway.
        if (trajectory.length() > 0 && trajectory.toLowerCase().contains(search)) {
            return true;
        }
        if (sphericalsSize.length() > 0 && sphericalsSize.toLowerCase().contains(search)) {
            return true;
        }
        if (sphericalsImagesLabel.length() > 0 && sphericalsImagesLabel.toLowerCase().contains(search)) {
            return true;
        }
        if (originalSphericals.length() > 0 && originalSphericals.toLowerCase().contains(search)) {
            return true;
        }
        if (optimizedSphericals.length() > 0 && optimizedSphericals.toLowerCase().contains(search)) {
            return true;
        }
        if (originalSphericalsPercentage.length() > 0 && originalSphericalsPercentage.toLowerCase().contains(search)) {
            return true;
        }
        if (optimizedSphericalsPercentage.length() > 0 && optimizedSphericalsPercentage.toLowerCase().contains(search)) {
            return true;
        }
        if (planarsSize.length() > 0 && planarsSize.toLowerCase().contains(search)) {
            return true;
        }
        if (planarsImagesLabel.length() > 0 && planarsImagesLabel.toLowerCase().contains(search)) {
            return true;
        }
        if (originalPlanars.length() > 0 && originalPlanars.toLowerCase().contains(search)) {
            return true;
        }
        if (optimizedPlanars.length() > 0 && optimizedPlanars.toLowerCase().contains(search)) {
            return true;
        }
        if (originalPlanarsPercentage.length() > 0 && originalPlanarsPercentage.toLowerCase().contains(search)) {
            return true;
        }
        if (optimizedPlanarsPercentage.length() > 0 && optimizedPlanarsPercentage.toLowerCase().contains(search)) {
            return true;
        }
        if (pointCloud.length() > 0 && pointCloud.toLowerCase().contains(search)) {
            return true;
        }
        // totalSize and relevantSize are never emptied, so they have no length check.
        if (totalSize.toLowerCase().contains(search)) {
            return true;
        }
        if (relevantSize.toLowerCase().contains(search)) {
            return true;
        }
        if(contentObject == null){
            return false;
        }
        InfoObject infoObject = contentObject.getInfoObject();
        if(infoObject == null){
            return false;
        }
        // Tags are checked last, with the lowercased search text.
        if(TagsManager.searchTags(infoObject.getTags(), search)){
            //Search text is contained in some tag of the tags array
            return true;
        }

        return false;
    }

    /**
     * Gets the meta data of this data, using the key to search inside the content object
     * @param key the key for search inside the content object
     * @param defaultValue the default value if was not found the key or some object on the way
     * @return the value of the metadata object using the key or default value if it was not found
     */
    public final String getMetaData(String key, String defaultValue) {
        // Returns defaultValue before a content object is set.
        if(contentObject == null){
            return defaultValue;
        }
        return contentObject.getMetaData(key, defaultValue);
    }

    /**
     * Check if the data can be consolidated
     * @return true if the data can be consolidated
     */
    public final boolean canBeConsolidate() {
        // Same condition that sends state to StatusUtil in setContentObject, so the two stay
        // consistent.
        if(consolidationCheck != null && consolidationCheck.canBeConsolidated()){
            return true;
        }
        return false;
    }

    /**
     * Gets the consolidation message if the data can be consolidated
     * @return the consolidation message, or null if the data can not be consolidated
     */
    public final String getCanBeConsolidateMessage() {
        if(consolidationCheck != null && consolidationCheck.canBeConsolidated()){
            return consolidationCheck.getMessage();
        }
        return null;
    }

    /**
     * Check if the data has point cloud files or not
     * @return true if the data has point cloud files
     */
    public final boolean hasPointCloud() {
        if(contentObject == null){
            return false;
        }
        InfoObject infoObject = contentObject.getInfoObject();
        if(infoObject == null){
            return false;
        }
        // A point-cloud count that Numbers.getLong cannot read falls back to 0 and counts as no
        // point cloud.
        long value = Numbers.getLong(infoObject.getPointcloudCount(), 0L);
        if(value > 0){
            return true;
        }
        return false;
    }
}
