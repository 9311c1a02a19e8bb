/*
 * Turns one mapping resource of a project declaration into display-ready catalog text, paired
 * numbers, an upload message and a status colour key. The constructor fills every text field with
 * " - " and every number with 0, and setContentObject later overwrites them from the attached
 * content object's log, info, cloud, image and relevant parts, computing the colour key last. Most
 * lookups that need the content object return null or false until setContentObject has run, but
 * isAvailable, isArchive and therefore getAvailable and getResourceOpenInOrbit read it directly.
 * search matches a query, ignoring case, against the text fields and the info tags.
 */
package com.torvibex.app.ext.catalog.mapping.model;

import com.torvibex.app.ext.catalog.component.CatalogUtil;
import com.torvibex.app.ext.catalog.mapping.server.ContentMappingResourceObject;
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

public final class MappingResource {

    /**
     * Only stored by the constructor and read back through getCatalogType.
     */
    private String catalogType;
    private ProjectDeclaration projectDeclaration;
    /**
     * Starts as CatalogUtil.DEFAULT_COLOR and changes only through setColor; it is separate from
     * the status colour that getColorStatus derives from state.
     */
    private Color color;

    private String name;
    private String date;
    /**
     * Readable status built from the log metadata; it keeps its earlier value when there is no log
     * object or CatalogUtil yields no metadata status.
     */
    private String status;
    /**
     * Colour key passed to StatusUtil.getColorStatus: "nothing", "grey", "blue", "yellow",
     * "green", or whatever StatusUtil.getStatus returns for a resource that can be consolidated.
     */
    private String state;

    private ConsolidationCheck consolidationCheck;

    private String trajectory;
    /**
     * Numeric companion of trajectory, parsed from the same raw text with 0 as the fallback given
     * to Numbers.getDouble.
     */
    private Double trajectoryLength;

    /**
     * Holds info.sizeSphericals() as text, while sphericalsPositions is parsed from
     * getSphericalImagesCount, so the shown count and the number come from different sources; an
     * empty string means the info had no spherical count.
     */
    private String sphericalsImageCount;
    private String sphericalsImageLabel;
    private Long sphericalsPositions;

    /**
     * Original and optimized labels come from the ImageObject and become "" when no image object
     * is attached.
     */
    private String originalSphericals;
    private String optimizedSphericals;

    private String originalSphericalsPercentage;
    private String optimizedSphericalsPercentage;
    /**
     * Optimized spherical image files percentage as a number, 0 without an image object.
     */
    private Double sphericalsPercentage;

    /**
     * Planar fields follow the same rules as the spherical fields above.
     */
    private String planarsImageCount;
    private String planarsImageLabel;
    private Long planarsPositions;

    private String originalPlanars;
    private String optimizedPlanars;

    private String originalPlanarsPercentage;
    private String optimizedPlanarsPercentage;
    private Double planarsPercentage;

    /**
     * Point cloud label with its parsed count; both become "" and 0 when the info holds no point
     * cloud count.
     */
    private String pointCloud;
    private Long pointCloudCount;
    private String dtm;
    private String ortho;
    private String mesh;

    /**
     * Size label from CalculatedInfo.convertToStringRepresentation, with the raw size parsed as a
     * long beside it.
     */
    private String totalSize;
    private Long totalSizeNumber;
    private String relevantSize;
    private Long relevantSizeNumber;

    // upload state prefix ("0_", "1_" or "2_") followed by a message
    private String web;
    /**
     * True only when the cloud object's getCanBeUpload text is exactly "true"; reset to false on
     * each setContentObject call that finds a cloud object.
     */
    private boolean uploadable;

    /**
     * Null until setContentObject; the null checks in the getters below exist for this window.
     */
    private ContentMappingResourceObject contentObject;

    private boolean openInOrbit;
    /**
     * When true, getAvailable and getResourceOpenInOrbit return null instead of a "true" or
     * "false" text.
     */
    private boolean hideUnavailable;

    /**
     * Placeholders keep every text getter non-null before content is attached, except getWeb,
     * which stays null until a cloud object is read.
     */
    public MappingResource(String catalogType, ProjectDeclaration projectDeclaration, boolean hideUnavailable) {
        this.catalogType = catalogType;
        this.projectDeclaration = projectDeclaration;
        this.color = CatalogUtil.DEFAULT_COLOR;
        this.name = "Mapping Resource";
        this.date = " - ";
        this.status = " - ";
        this.state = "nothing";
        this.consolidationCheck = null;
        this.trajectory = " - ";
        this.trajectoryLength = 0D;
        this.sphericalsImageCount = " - ";
        this.sphericalsImageLabel = " - ";
        this.sphericalsPositions = 0L;
        this.originalSphericals = " - ";
        this.optimizedSphericals = " - ";
        this.originalSphericalsPercentage = " - ";
        this.optimizedSphericalsPercentage = " - ";
        this.sphericalsPercentage = 0D;
        this.planarsImageCount = " - ";
        this.planarsImageLabel = " - ";
        this.planarsPositions = 0L;
        this.originalPlanars = " - ";
        this.optimizedPlanars = " - ";
        this.originalPlanarsPercentage = " - ";
        this.optimizedPlanarsPercentage = " - ";
        this.planarsPercentage = 0D;
        this.pointCloud = " - ";
        this.pointCloudCount = 0L;
        this.dtm = " - ";
        this.ortho = " - ";
        this.mesh = " - ";
        this.totalSize = " - ";
        this.totalSizeNumber = 0L;
        this.relevantSize = " - ";
        this.relevantSizeNumber = 0L;
        this.web = null;
        this.uploadable = false;
        this.contentObject = null;
        this.openInOrbit = false;
        this.hideUnavailable = hideUnavailable;
    }

    public final String getCatalogType() {
        return catalogType;
    }

    public final String getDeclarationName() {
        return projectDeclaration.getName();
    }

    public final ProjectDeclaration getProjectDeclaration() {
        return projectDeclaration;
    }

    public final String getProjectFile() {
        return projectDeclaration.getProjectFile();
    }

    /**
     * Calls equals on the argument, so a null argument throws, while a null project file in the
     * declaration simply gives false.
     */
    public final boolean sameProjectFile(String projectFile) {
        return projectFile.equals(getProjectFile());
    }

    public final void setColor(Color color) {
        this.color = color;
    }

    public final Color getColor() {
        return color;
    }

    /**
     * Null before setContentObject; afterwards the content object decides.
     */
    public final CRSSpatialBounds getBoundsEnvelope() {
        if (contentObject == null) {
            return null;
        }
        return contentObject.getBoundsEnvelope();
    }

    public final CRSSpatialObject getAreaEnvelope() {
        if (contentObject == null) {
            return null;
        }
        return contentObject.getAreaEnvelope();
    }

    public final LogObject getLogObject() {
        if (contentObject == null) {
            return null;
        }
        return contentObject.getLogObject();
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public final String getDate() {
        return date;
    }

    public final String getStatus() {
        return status;
    }

    public final String getState() {
        return state;
    }

    public final String getTrajectory() {
        return trajectory;
    }

    /**
     * Underscore getters return the number that pairs with the text getter of the same base name,
     * such as getTrajectory and getTrajectory_Length.
     */
    public final Double getTrajectory_Length() {
        return trajectoryLength;
    }

    /**
     * Joins count, label, original and optimized with " / "; before content is attached each part
     * is " - ", giving " -  /  -  /  -  /  - ". An empty count, set when the info has no spherical
     * count, returns "" whatever the other parts hold.
     */
    public final String getSphericalsCount() {
        if (sphericalsImageCount.length() == 0) {
            return "";
        }
        return sphericalsImageCount + " / "
                + sphericalsImageLabel + " / "
                + originalSphericals + " / "
                + optimizedSphericals;
    }

    public final Long getSphericals_Positions() {
        return sphericalsPositions;
    }

    /**
     * Returns "" when both sides are empty and puts "0" in place of one empty side, so an empty
     * original with optimized "40" gives "0 / 40".
     */
    public final String getSphericalsPercentage() {
        if ((originalSphericalsPercentage.length() == 0) && (optimizedSphericalsPercentage.length() == 0)) {
            return "";
        }
        if (originalSphericalsPercentage.length() == 0) {
            return "0" + " / " + optimizedSphericalsPercentage;
        }
        if (optimizedSphericalsPercentage.length() == 0) {
            return originalSphericalsPercentage + " / " + "0";
        }
        return originalSphericalsPercentage + " / " + optimizedSphericalsPercentage;
    }

    public final Double getSphericals_Percentage() {
        return sphericalsPercentage;
    }

    /**
     * Same joining rule as getSphericalsCount, applied to the planar fields.
     */
    public final String getPlanarsCount() {
        if (planarsImageCount.length() == 0) {
            return "";
        }
        return planarsImageCount + " / "
                + planarsImageLabel + " / "
                + originalPlanars + " / "
                + optimizedPlanars;
    }

    public final Long getPlanars_Positions() {
        return planarsPositions;
    }

    /**
     * Same "0" substitution as getSphericalsPercentage, applied to the planar percentages.
     */
    public final String getPlanarsPercentage() {
        if ((originalPlanarsPercentage.length() == 0) && (optimizedPlanarsPercentage.length() == 0)) {
            return "";
        }
        if (originalPlanarsPercentage.length() == 0) {
            return "0" + " / " + optimizedPlanarsPercentage;
        }
        if (optimizedPlanarsPercentage.length() == 0) {
            return originalPlanarsPercentage + " / " + "0";
        }
        return originalPlanarsPercentage + " / " + optimizedPlanarsPercentage;
    }

    public final Double getPlanars_Percentage() {
        return planarsPercentage;
    }

    public final String getPointCloud() {
        return pointCloud;
    }

    public final Long getPointCloud_Count() {
        return pointCloudCount;
    }

    public final String getDtm() {
        return dtm;
    }

    public final String getOrtho() {
        return ortho;
    }

    public final String getMesh() {
        return mesh;
    }

    public final String getTotalSize() {
        return totalSize;
    }

    public final Long getTotal_Size() {
        return totalSizeNumber;
    }

    public final String getRelevantSize() {
        return relevantSize;
    }

    public final Long getRelevant_Size() {
        return relevantSizeNumber;
    }

    /**
     * Reads the content object's parts in turn and overwrites the matching fields; a part that is
     * null leaves its fields at their earlier values, such as " - " or those of a previous call.
     * The argument is dereferenced without a check, and state is worked out last because it reuses
     * metaStatus from the log step.
     */
    public final void setContentObject(ContentMappingResourceObject contentObject, ConsolidationCheck consolidationCheck) {
        this.contentObject = contentObject;
        this.consolidationCheck = consolidationCheck;

        // Falls back to " - " when the metadata has no collection date.
        date = getMetaData("metadata_type_collection_date", " - ");

        String metaStatus = null;

        LogObject tmp;
        // metaStatus stays null when there is no log object or no metadata status, and the state
        // step below still receives it.
        if ((tmp = this.contentObject.getLogObject()) != null) {
            if ((metaStatus = CatalogUtil.getMetaDataStatus(this.contentObject.getLogObject(), this.consolidationCheck)) != null) {
                status = CatalogUtil.getStatus(metaStatus);
            }
        }

        InfoObject info;
        if ((info = this.contentObject.getInfoObject()) != null) {
            String tmpInformation;

            // An empty trajectory text gives an empty label and 0, so search and display skip it.
            tmpInformation = info.getTrajectoryLength();
            if (tmpInformation.length() > 0) {
                trajectory = CalculatedInfo.getLabelTrajectoryLength(tmpInformation);
                trajectoryLength = Numbers.getDouble(tmpInformation, 0D);
            } else {
                trajectory = "";
                trajectoryLength = 0D;
            }

            // The presence check uses the raw spherical image count, but the shown count is
            // sizeSphericals().
            if (info.getSphericalImagesCount().length() > 0) {
                sphericalsImageCount = "" + info.sizeSphericals();
                sphericalsImageLabel = CalculatedInfo.getLabelImages(info.getSphericalImagesCount());
                sphericalsPositions = Numbers.getLong(info.getSphericalImagesCount(), 0L);
            } else {
                sphericalsImageCount = "";
                sphericalsImageLabel = "";
                sphericalsPositions = 0L;
            }

            if (info.getPlanarImagesCount().length() > 0) {
                planarsImageCount = "" + info.sizePlanars();
                planarsImageLabel = CalculatedInfo.getLabelImages(info.getPlanarImagesCount());
                planarsPositions = Numbers.getLong(info.getPlanarImagesCount(), 0L);
            } else {
                planarsImageCount = "";
                planarsImageLabel = "";
                planarsPositions = 0L;
            }

            tmpInformation = info.getPointcloudCount();
            if (tmpInformation.length() > 0) {
                pointCloud = CalculatedInfo.getLabelPointcloud(tmpInformation);
                pointCloudCount = Numbers.getLong(tmpInformation, 0L);
            } else {
                pointCloud = "";
                pointCloudCount = 0L;
            }

            // DTM, ortho and mesh get yes/no labels, or "" when the info leaves them empty.
            if (info.getDtmAvailable().length() > 0) {
                dtm = CalculatedInfo.isYesOrNo(info.getDtmAvailable());
            } else {
                dtm = "";
            }

            if (info.getOrthoAvailable().length() > 0) {
                ortho = CalculatedInfo.isYesOrNo(info.getOrthoAvailable());
            } else {
                ortho = "";
            }

            if (info.getMeshAvailable().length() > 0) {
                mesh = CalculatedInfo.isYesOrNo(info.getMeshAvailable());
            } else {
                mesh = "";
            }

            // No emptiness check here; the raw total size goes straight to the converter and to
            // Numbers.getLong with 0 as fallback.
            tmpInformation = info.getTotalSize();
            totalSize = CalculatedInfo.convertToStringRepresentation(tmpInformation);
            totalSizeNumber = Numbers.getLong(tmpInformation, 0L);
        }

        CloudObject cloud;
        // web gets a prefix telling the state: "1_" uploadable with no data control text, "2_"
        // uploadable with the data control text, "0_" not uploadable with a reason. When no cloud
        // object exists, web and uploadable keep their earlier values.
        if ((cloud = this.contentObject.getCloudObject()) != null) {
            uploadable = false;
            String tmp2;
            String tmp3;

            if (cloud != null) {
                // A missing getCanBeUpload value gives "0_" with MESSAGE_0; any other text than
                // exactly "true", "TRUE" included, falls to the reason branch.
                if ((tmp2 = cloud.getCanBeUpload()) != null) {
                    if (tmp2.equals("true")) {
                        uploadable = true;
                        // Data control text made only of whitespace counts as absent, so MESSAGE_1
                        // is used.
                        if (((tmp3 = cloud.getDataControl()) == null) || (tmp3.trim().length() == 0)) {
                            web = "1_" + CloudUploadUtil.MESSAGE_1;
                        } else {
                            web = "2_" + tmp3;
                        }
                    } else {
                        // A blank or missing check reason is replaced by MESSAGE_2 before the "0_"
                        // prefix is added.
                        if (((tmp3 = cloud.getCheckReason()) == null) || (tmp3.trim().length() == 0)) {
                            tmp3 = CloudUploadUtil.MESSAGE_2;
                        }
                        web = "0_" + tmp3;
                    }
                } else {
                    web = "0_" + CloudUploadUtil.MESSAGE_0;
                }
            }
        }

        ImageObject image;
        // Labels use " - " as the fallback handed to CalculatedInfo; without an image object every
        // field becomes "", so both percentage getters return "".
        if ((image = this.contentObject.getImageObject()) != null) {
            originalSphericals = CalculatedInfo.getLabelOriginalSphericals(image, " - ");
            optimizedSphericals = CalculatedInfo.getLabelOptimizedSphericals(image, " - ");
            originalSphericalsPercentage = CalculatedInfo.getLabelOriginalSphericalsImageFilesPercentage(image, " - ");
            optimizedSphericalsPercentage = CalculatedInfo.getLabelOptimizedSphericalsImageFilesPercentage(image, " - ");
            sphericalsPercentage = CalculatedInfo.getOptimizedSphericalsImageFilesPercentage(image);

            originalPlanars = CalculatedInfo.getLabelOriginalPlanars(image, " - ");
            optimizedPlanars = CalculatedInfo.getLabelOptimizedPlanars(image, " - ");
            originalPlanarsPercentage = CalculatedInfo.getLabelOriginalPlanarsImageFilesPercentage(image, " - ");
            optimizedPlanarsPercentage = CalculatedInfo.getLabelOptimizedPlanarsImageFilesPercentage(image, " - ");
            planarsPercentage = CalculatedInfo.getOptimizedPlanarsImageFilesPercentage(image);
        } else {
            originalSphericals = "";
            optimizedSphericals = "";
            originalSphericalsPercentage = "";
            optimizedSphericalsPercentage = "";
            sphericalsPercentage = 0D;

            originalPlanars = "";
            optimizedPlanars = "";
            originalPlanarsPercentage = "";
            optimizedPlanarsPercentage = "";
            planarsPercentage = 0D;
        }

        RelevantObject relevant;
        // Relevant size is only refreshed when a relevant object exists; otherwise it keeps " - "
        // and 0 or the earlier values.
        if ((relevant = this.contentObject.getRelevantObject()) != null) {
            String tmpInformation = relevant.getVolumeSize();
            relevantSize = CalculatedInfo.convertToStringRepresentation(tmpInformation);
            relevantSizeNumber = Numbers.getLong(tmpInformation, 0L);
        }

        // state
        ProcessedLogObject[] processedObject;
        // State precedence: processed log entries win with "grey", then a consolidation check that
        // allows consolidation, then delivery, import and add logs, then consolidation or export
        // giving "green".
        if ((processedObject = getProcessedLogObjects()) != null) {
            state = "grey";
            return;
        }
        // Reads the parameter, which at this point is the same object as the field; a null
        // metaStatus is passed through unchanged.
        if ((consolidationCheck != null) && consolidationCheck.canBeConsolidated()) {
            state = StatusUtil.getStatus(metaStatus);
            return;
        }
        ConsolidatedLogObject[] consolidatedObject;
        consolidatedObject = getConsolidatedLogObjects();
        ExportLogObject[] exportObject;
        exportObject = getExportLogObjects();
        // Example: no consolidated logs and nothing exported but a delivery log gives "blue"; no
        // delivery but an import or add log gives "yellow"; none of these gives "nothing".
        if (((consolidatedObject == null) && (!StatusUtil.isExported(exportObject)))) {
            DeliveryLogObject deliveryObject;
            if ((deliveryObject = getDeliveryLogObject()) != null) {
                state = "blue";
                return;
            }
            ImportLogObject importObject;
            importObject = getImportLogObject();
            AddLogObject addObject;
            addObject = getAddLogObject();
            if ((importObject == null) && (addObject == null)) {
                state = "nothing";
            } else {
                state = "yellow";
            }
        } else {
            // Reached when consolidated logs exist or StatusUtil reports the export logs as
            // exported.
            state = "green";
        }
    }

    public final ContentMappingResourceObject getContentObject() {
        return contentObject;
    }

    /**
     * Each log helper returns null before content is attached and otherwise lets StatusUtil pick
     * the entry out of the log object, which may itself be null.
     */
    public final AddLogObject getAddLogObject() {
        if (contentObject == null) {
            return null;
        }
        return StatusUtil.getAddLogObject(contentObject.getLogObject());
    }

    public final ImportLogObject getImportLogObject() {
        if (contentObject == null) {
            return null;
        }
        return StatusUtil.getImportLogObject(contentObject.getLogObject());
    }

    public final DeliveryLogObject getDeliveryLogObject() {
        if (contentObject == null) {
            return null;
        }
        return StatusUtil.getDeliveryLogObject(contentObject.getLogObject());
    }

    public final ProcessedLogObject[] getProcessedLogObjects() {
        if (contentObject == null) {
            return null;
        }
        return StatusUtil.getProcessedLogObjects(contentObject.getLogObject());
    }

    public final ConsolidatedLogObject[] getConsolidatedLogObjects() {
        if (contentObject == null) {
            return null;
        }
        return StatusUtil.getConsolidatedLogObjects(contentObject.getLogObject());
    }

    public final ExportLogObject[] getExportLogObjects() {
        if (contentObject == null) {
            return null;
        }
        return StatusUtil.getExportLogObjects(contentObject.getLogObject());
    }

    /**
     * Does nothing before content is attached, so no IDs are written into the upload resource.
     */
    public final void setAlreadyUploadedIDs(UploadResource resource) {
        if (contentObject == null) {
            return;
        }
        StatusUtil.setAlreadyUploadedIDs(contentObject.getLogObject(), resource);
    }

    /**
     * Colour follows the state key from the last setContentObject call, or "nothing" before it.
     */
    public final Color getColorStatus() {
        return StatusUtil.getColorStatus(state);
    }

    public final String getWeb() {
        return web;
    }

    public final boolean canBeUpload() {
        return uploadable;
    }

    public final boolean isResourceOpenInOrbit() {
        return openInOrbit;
    }

    /**
     * Gives "true" or "false" as text, or null when unavailable entries are hidden or the resource
     * is not available; the availability check needs the content object.
     */
    public final String getResourceOpenInOrbit() {
        if (hideUnavailable) {
            return null;
        }
        if (!isAvailable()) {
            return null;
        }
        return "" + openInOrbit;
    }

    public final void setResourceOpenInOrbit(boolean openInOrbit) {
        this.openInOrbit = openInOrbit;
    }

    /**
     * Returns null when unavailable entries are hidden, otherwise "true" or "false" from the
     * content object.
     */
    public final String getAvailable() {
        if (hideUnavailable) {
            return null;
        }
        return "" + isAvailable();
    }

    /**
     * Dereferences contentObject without a check, so it needs setContentObject first.
     */
    public final boolean isAvailable() {
        return contentObject.isAvailable();
    }

    public final boolean isArchive() {
        return contentObject.isArchive();
    }

    /**
     * A null or blank query matches every resource. The query is lowercased but not trimmed, so "
     * road" must match with its leading space, while "Road" matches a name "North road". The dtm,
     * ortho and mesh labels are not searched.
     */
    public final boolean search(String text) {
        if ((text != null) && (text.trim().length() != 0)) {
            String val = text.toLowerCase();
            if (name.toLowerCase().contains(val)) {
                return true;
            }
            if (date.toLowerCase().contains(val)) {
                return true;
            }
            if (status.toLowerCase().contains(val)) {
                return true;
            }

            if ((trajectory.length() > 0) && (trajectory.toLowerCase().contains(val))) {
                return true;
            }
            if ((sphericalsImageCount.length() > 0) && (sphericalsImageCount.toLowerCase().contains(val))) {
                return true;
            }
            if ((sphericalsImageLabel.length() > 0) && (sphericalsImageLabel.toLowerCase().contains(val))) {
                return true;
            }

            if ((originalSphericals.length() > 0) && (originalSphericals.toLowerCase().contains(val))) {
                return true;
            }
            if ((optimizedSphericals.length() > 0) && (optimizedSphericals.toLowerCase().contains(val))) {
                return true;
            }

            if ((originalSphericalsPercentage.length() > 0) && (originalSphericalsPercentage.toLowerCase().contains(val))) {
                return true;
            }
            if ((optimizedSphericalsPercentage.length() > 0) && (optimizedSphericalsPercentage.toLowerCase().contains(val))) {
                return true;
            }
            if ((planarsImageCount.length() > 0) && (planarsImageCount.toLowerCase().contains(val))) {
                return true;
            }
            if ((planarsImageLabel.length() > 0) && (planarsImageLabel.toLowerCase().contains(val))) {
                return true;
            }

            if ((originalPlanars.length() > 0) && (originalPlanars.toLowerCase().contains(val))) {
                return true;
            }
            if ((optimizedPlanars.length() > 0) && (optimizedPlanars.toLowerCase().contains(val))) {
                return true;
            }

            if ((originalPlanarsPercentage.length() > 0) && (originalPlanarsPercentage.toLowerCase().contains(val))) {
                return true;
            }
            if ((optimizedPlanarsPercentage.length() > 0) && (optimizedPlanarsPercentage.toLowerCase().contains(val))) {
                return true;
            }
            if ((pointCloud.length() > 0) && (pointCloud.toLowerCase().contains(val))) {
                return true;
            }

            // Size labels have no length check, unlike the fields above.
            if (totalSize.toLowerCase().contains(val)) {
                return true;
            }
            if (relevantSize.toLowerCase().contains(val)) {
                return true;
            }

            InfoObject info;
            // Tags are consulted only when both the content object and its info object exist;
            // otherwise this test is false.
            if (contentObject == null
                    ? false
                    : (info = contentObject.getInfoObject()) == null
                    ? false
                    : TagsManager.searchTags(info.getTags(), val)) {
                return true;
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the fallback before content is attached; afterwards the content object gets the same
     * key and fallback.
     */
    public final String getMetaData(String key, String nullValue) {
        if (contentObject == null) {
            return nullValue;
        }
        return contentObject.getMetaData(key, nullValue);
    }

    /**
     * True only with a consolidation check that reports it can be consolidated; a null check
     * counts as false.
     */
    public final boolean canBeConsolidate() {
        if ((consolidationCheck == null) || (!consolidationCheck.canBeConsolidated())) {
            return false;
        }
        return true;
    }

    /**
     * Null under the same conditions where canBeConsolidate is false, otherwise the check's own
     * message.
     */
    public final String getCanBeConsolidateMessage() {
        if ((consolidationCheck == null) || (!consolidationCheck.canBeConsolidated())) {
            return null;
        }
        return consolidationCheck.getMessage();
    }

    /**
     * Reads the info object directly instead of pointCloudCount, parses its count with 0 as
     * fallback and answers true only for a count above zero.
     */
    public final boolean hasPointCloud() {
        long tmp;
        InfoObject info;

        if (contentObject == null) {
            return false;
        }
        if ((info = contentObject.getInfoObject()) == null) {
            return false;
        }
        if ((tmp = Numbers.getLong(info.getPointcloudCount(), 0L)) > 0) {
            return true;
        }
        return false;
    }
}
