package com.torvibex.app.ext.mapping.metadata;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

import java.util.ArrayList;

/**
 * Summary of a mapping resource as stored in its metadata: sizes, CRS, bounds and the trajectory, image, point cloud and grid data information, mostly as text.
 */
public final class InfoObject implements I_DataObject {

    private static final DataPropertyDefinition crsDefinition = new DataPropertyDefinition("crs", "p0", "9", false);
    private static final DataPropertyDefinition versionDefinition = new DataPropertyDefinition("version", "p1", "9", false);
    private static final DataPropertyDefinition tagsDefinition = new DataPropertyDefinition("tags", "p2", "9", false);
    private static final DataPropertyDefinition totalSizeDefinition = new DataPropertyDefinition("total_size", "p3", "9", false);
    private static final DataPropertyDefinition cameraHeightDefinition = new DataPropertyDefinition("camera_height", "p4", "9", false);
    private static final DataPropertyDefinition wgsBoundsMinxDefinition = new DataPropertyDefinition("wgs_bounds_minx", "p5", "9", false);
    private static final DataPropertyDefinition wgsBoundsMinyDefinition = new DataPropertyDefinition("wgs_bounds_miny", "p6", "9", false);
    private static final DataPropertyDefinition wgsBoundsMinzDefinition = new DataPropertyDefinition("wgs_bounds_minz", "p7", "9", false);
    private static final DataPropertyDefinition wgsBoundsMaxxDefinition = new DataPropertyDefinition("wgs_bounds_maxx", "p8", "9", false);
    private static final DataPropertyDefinition wgsBoundsMaxyDefinition = new DataPropertyDefinition("wgs_bounds_maxy", "p9", "9", false);
    private static final DataPropertyDefinition wgsBoundsMaxzDefinition = new DataPropertyDefinition("wgs_bounds_maxz", "p10", "9", false);
    private static final DataPropertyDefinition trajectoryLengthDefinition = new DataPropertyDefinition("trajectory_length", "p11", "9", false);
    private static final DataPropertyDefinition trajectoryCrsDefinition = new DataPropertyDefinition("trajectory_crs", "p12", "9", false);
    private static final DataPropertyDefinition trajectoryTimestampDefinition = new DataPropertyDefinition("trajectory_timestamp", "p13", "9", false);
    private static final DataPropertyDefinition trajectoryTimestampMinDefinition = new DataPropertyDefinition("trajectory_timestamp_min", "p14", "9", false);
    private static final DataPropertyDefinition trajectoryTimestampMaxDefinition = new DataPropertyDefinition("trajectory_timestamp_max", "p15", "9", false);
    private static final DataPropertyDefinition trajectoryFiletypeDefinition = new DataPropertyDefinition("trajectory_filetype", "p16", "9", false);
    private static final DataPropertyDefinition sphericalImagesCountDefinition = new DataPropertyDefinition("spherical_images_count", "p17", "9", false);
    private static final DataPropertyDefinition sphericalImagesCrsDefinition = new DataPropertyDefinition("spherical_images_crs", "p18", "9", false);
    private static final DataPropertyDefinition sphericalImagesTimestampDefinition = new DataPropertyDefinition("spherical_images_timestamp", "p19", "9", false);
    private static final DataPropertyDefinition sphericalImagesTimestampMinDefinition = new DataPropertyDefinition("spherical_images_timestamp_min", "p20", "9", false);
    private static final DataPropertyDefinition sphericalImagesTimestampMaxDefinition = new DataPropertyDefinition("spherical_images_timestamp_max", "p21", "9", false);
    private static final DataPropertyDefinition sphericalImagesOriginalCountDefinition = new DataPropertyDefinition("spherical_images_original_count", "p22", "9", false);
    private static final DataPropertyDefinition sphericalImagesOriginalVolumeDefinition = new DataPropertyDefinition("spherical_images_original_volume", "p23", "9", false);
    private static final DataPropertyDefinition sphericalImagesOriginalFiletypeDefinition = new DataPropertyDefinition("spherical_images_original_filetype", "p24", "9", false);
    private static final DataPropertyDefinition sphericalImagesProcessedCountDefinition = new DataPropertyDefinition("spherical_images_processed_count", "p25", "9", false);
    private static final DataPropertyDefinition sphericalImagesProcessedVolumeDefinition = new DataPropertyDefinition("spherical_images_processed_volume", "p26", "9", false);
    private static final DataPropertyDefinition sphericalImagesProcessedFiletypeDefinition = new DataPropertyDefinition("spherical_images_processed_filetype", "p27", "9", false);
    private static final DataPropertyDefinition planarImagesCountDefinition = new DataPropertyDefinition("planar_images_count", "p28", "9", false);
    private static final DataPropertyDefinition planarImagesCrsDefinition = new DataPropertyDefinition("planar_images_crs", "p29", "9", false);
    private static final DataPropertyDefinition planarImagesTimestampDefinition = new DataPropertyDefinition("planar_images_timestamp", "p30", "9", false);
    private static final DataPropertyDefinition planarImagesTimestampMinDefinition = new DataPropertyDefinition("planar_images_timestamp_min", "p31", "9", false);
    private static final DataPropertyDefinition planarImagesTimestampMaxDefinition = new DataPropertyDefinition("planar_images_timestamp_max", "p32", "9", false);
    private static final DataPropertyDefinition planarsDefinition = new DataPropertyDefinition("planar", "p33", PlanarConfiguration.class.getName(), true);
    private static final DataPropertyDefinition pointcloudCountDefinition = new DataPropertyDefinition("pointcloud_count", "p34", "9", false);
    private static final DataPropertyDefinition pointcloudCrsDefinition = new DataPropertyDefinition("pointcloud_crs", "p35", "9", false);
    private static final DataPropertyDefinition pointcloudCrsHeaderDefinition = new DataPropertyDefinition("pointcloud_crs_header", "p36", "9", false);
    private static final DataPropertyDefinition pointcloudVersionDefinition = new DataPropertyDefinition("pointcloud_version", "p37", "9", false);
    private static final DataPropertyDefinition pointcloudVolumeDefinition = new DataPropertyDefinition("pointcloud_volume", "p38", "9", false);
    private static final DataPropertyDefinition pointcloudFiletypeDefinition = new DataPropertyDefinition("pointcloud_filetype", "p39", "9", false);
    private static final DataPropertyDefinition pointcloudRgbDefinition = new DataPropertyDefinition("pointcloud_rgb", "p40", "9", false);
    private static final DataPropertyDefinition pointcloudIntensityDefinition = new DataPropertyDefinition("pointcloud_intensity", "p41", "9", false);
    private static final DataPropertyDefinition pointcloudTimestampDefinition = new DataPropertyDefinition("pointcloud_timestamp", "p42", "9", false);
    private static final DataPropertyDefinition pointcloudTimestampMinDefinition = new DataPropertyDefinition("pointcloud_timestamp_min", "p43", "9", false);
    private static final DataPropertyDefinition pointcloudTimestampMaxDefinition = new DataPropertyDefinition("pointcloud_timestamp_max", "p44", "9", false);
    private static final DataPropertyDefinition pointcloudOrthoRgbDefinition = new DataPropertyDefinition("pointcloud_ortho_rgb", "p45", "9", false);
    private static final DataPropertyDefinition pointcloudOrthoIntensityDefinition = new DataPropertyDefinition("pointcloud_ortho_intensity", "p46", "9", false);
    private static final DataPropertyDefinition pointcloudOrthoHeightDefinition = new DataPropertyDefinition("pointcloud_ortho_height", "p47", "9", false);
    private static final DataPropertyDefinition pointcloudOrthoFixedDefinition = new DataPropertyDefinition("pointcloud_ortho_fixed", "p48", "9", false);
    private static final DataPropertyDefinition panoramasOrthoDefinition = new DataPropertyDefinition("panoramas_ortho", "p49", "9", false);
    private static final DataPropertyDefinition dtmAvailableDefinition = new DataPropertyDefinition("dtm_available", "p50", "9", false);
    private static final DataPropertyDefinition dtmCrsDefinition = new DataPropertyDefinition("dtm_crs", "p51", "9", false);
    private static final DataPropertyDefinition orthoAvailableDefinition = new DataPropertyDefinition("ortho_available", "p52", "9", false);
    private static final DataPropertyDefinition orthoCrsDefinition = new DataPropertyDefinition("ortho_crs", "p53", "9", false);
    private static final DataPropertyDefinition orthoVolumeDefinition = new DataPropertyDefinition("ortho_volume", "p54", "9", false);
    private static final DataPropertyDefinition meshAvailableDefinition = new DataPropertyDefinition("mesh_available", "p55", "9", false);
    private static final DataPropertyDefinition meshCrsDefinition = new DataPropertyDefinition("mesh_crs", "p56", "9", false);
    private static final DataPropertyDefinition meshVolumeDefinition = new DataPropertyDefinition("mesh_volume", "p57", "9", false);
    private static final DataPropertyDefinition footprintsAvailableDefinition = new DataPropertyDefinition("footprints_available", "p58", "9", false);
    private static final DataPropertyDefinition footprintsCountDefinition = new DataPropertyDefinition("footprints_count", "p59", "9", false);
    private static final DataPropertyDefinition footprintsCrsDefinition = new DataPropertyDefinition("footprints_crs", "p60", "9", false);
    private static final DataPropertyDefinition[] definitions = {
            crsDefinition, versionDefinition, tagsDefinition, totalSizeDefinition, cameraHeightDefinition,
            wgsBoundsMinxDefinition, wgsBoundsMinyDefinition, wgsBoundsMinzDefinition,
            wgsBoundsMaxxDefinition, wgsBoundsMaxyDefinition, wgsBoundsMaxzDefinition,
            trajectoryLengthDefinition, trajectoryCrsDefinition, trajectoryTimestampDefinition,
            trajectoryTimestampMinDefinition, trajectoryTimestampMaxDefinition, trajectoryFiletypeDefinition,
            sphericalImagesCountDefinition, sphericalImagesCrsDefinition, sphericalImagesTimestampDefinition,
            sphericalImagesTimestampMinDefinition, sphericalImagesTimestampMaxDefinition,
            sphericalImagesOriginalCountDefinition, sphericalImagesOriginalVolumeDefinition,
            sphericalImagesOriginalFiletypeDefinition, sphericalImagesProcessedCountDefinition,
            sphericalImagesProcessedVolumeDefinition, sphericalImagesProcessedFiletypeDefinition,
            planarImagesCountDefinition, planarImagesCrsDefinition, planarImagesTimestampDefinition,
            planarImagesTimestampMinDefinition, planarImagesTimestampMaxDefinition, planarsDefinition,
            pointcloudCountDefinition, pointcloudCrsDefinition, pointcloudCrsHeaderDefinition,
            pointcloudVersionDefinition, pointcloudVolumeDefinition, pointcloudFiletypeDefinition,
            pointcloudRgbDefinition, pointcloudIntensityDefinition, pointcloudTimestampDefinition,
            pointcloudTimestampMinDefinition, pointcloudTimestampMaxDefinition, pointcloudOrthoRgbDefinition,
            pointcloudOrthoIntensityDefinition, pointcloudOrthoHeightDefinition,
            pointcloudOrthoFixedDefinition, panoramasOrthoDefinition, dtmAvailableDefinition,
            dtmCrsDefinition, orthoAvailableDefinition, orthoCrsDefinition, orthoVolumeDefinition,
            meshAvailableDefinition, meshCrsDefinition, meshVolumeDefinition, footprintsAvailableDefinition,
            footprintsCountDefinition, footprintsCrsDefinition
    };

    /** The coordinate reference system of the resource. */
    private String crs = "";
    /** The version of the resource. */
    private String version = "";
    /** The tags of the resource. */
    private String tags = "";
    /** The total size in bytes of the resource directory. */
    private String totalSize = "";
    /** The camera height. */
    private String cameraHeight = "";
    /** The minimum x of the WGS84 bounds. */
    private String wgsBoundsMinx = "";
    /** The minimum y of the WGS84 bounds. */
    private String wgsBoundsMiny = "";
    /** The minimum z of the WGS84 bounds. */
    private String wgsBoundsMinz = "";
    /** The maximum x of the WGS84 bounds. */
    private String wgsBoundsMaxx = "";
    /** The maximum y of the WGS84 bounds. */
    private String wgsBoundsMaxy = "";
    /** The maximum z of the WGS84 bounds. */
    private String wgsBoundsMaxz = "";
    /** The length of the trajectory. */
    private String trajectoryLength = "";
    /** The CRS of the trajectory. */
    private String trajectoryCrs = "";
    /** The whether the trajectory has timestamps ("true" or "false"). */
    private String trajectoryTimestamp = "";
    /** The first trajectory timestamp. */
    private String trajectoryTimestampMin = "";
    /** The last trajectory timestamp. */
    private String trajectoryTimestampMax = "";
    /** The file type of the trajectory. */
    private String trajectoryFiletype = "";
    /** The number of spherical images. */
    private String sphericalImagesCount = "";
    /** The CRS of the spherical images. */
    private String sphericalImagesCrs = "";
    /** The whether the spherical images have timestamps ("true" or "false"). */
    private String sphericalImagesTimestamp = "";
    /** The first spherical image timestamp. */
    private String sphericalImagesTimestampMin = "";
    /** The last spherical image timestamp. */
    private String sphericalImagesTimestampMax = "";
    /** The number of original spherical image files. */
    private String sphericalImagesOriginalCount = "";
    /** The size in bytes of the original spherical image files. */
    private String sphericalImagesOriginalVolume = "";
    /** The file type of the original spherical images. */
    private String sphericalImagesOriginalFiletype = "";
    /** The number of processed spherical image files. */
    private String sphericalImagesProcessedCount = "";
    /** The size in bytes of the processed spherical image files. */
    private String sphericalImagesProcessedVolume = "";
    /** The file type of the processed spherical images. */
    private String sphericalImagesProcessedFiletype = "";
    /** The number of planar images. */
    private String planarImagesCount = "";
    /** The CRS of the planar images. */
    private String planarImagesCrs = "";
    /** The whether the planar images have timestamps ("true" or "false"). */
    private String planarImagesTimestamp = "";
    /** The first planar image timestamp. */
    private String planarImagesTimestampMin = "";
    /** The last planar image timestamp. */
    private String planarImagesTimestampMax = "";
    /** The planar image directories. */
    private final ArrayList<PlanarConfiguration> planars = new ArrayList<PlanarConfiguration>();
    /** The number of points of the point cloud. */
    private String pointcloudCount = "";
    /** The CRS of the point cloud. */
    private String pointcloudCrs = "";
    /** The CRS in the point cloud header. */
    private String pointcloudCrsHeader = "";
    /** The version of the point cloud file. */
    private String pointcloudVersion = "";
    /** The size in bytes of the point cloud. */
    private String pointcloudVolume = "";
    /** The file type of the point cloud. */
    private String pointcloudFiletype = "";
    /** The whether the point cloud has colours ("true" or "false"). */
    private String pointcloudRgb = "";
    /** The whether the point cloud has intensities ("true" or "false"). */
    private String pointcloudIntensity = "";
    /** The whether the point cloud has timestamps ("true" or "false"). */
    private String pointcloudTimestamp = "";
    /** The first point cloud timestamp. */
    private String pointcloudTimestampMin = "";
    /** The last point cloud timestamp. */
    private String pointcloudTimestampMax = "";
    /** The whether a colour point cloud ortho exists. */
    private String pointcloudOrthoRgb = "";
    /** The whether an intensity point cloud ortho exists. */
    private String pointcloudOrthoIntensity = "";
    /** The whether a height point cloud ortho exists. */
    private String pointcloudOrthoHeight = "";
    /** The whether a fixed colour point cloud ortho exists. */
    private String pointcloudOrthoFixed = "";
    /** The whether a panorama ortho exists. */
    private String panoramasOrtho = "";
    /** The whether a DTM is available ("true" or "false"). */
    private String dtmAvailable = "";
    /** The CRS of the DTM. */
    private String dtmCrs = "";
    /** The whether an ortho image is available ("true" or "false"). */
    private String orthoAvailable = "";
    /** The CRS of the ortho image. */
    private String orthoCrs = "";
    /** The size in bytes of the ortho image. */
    private String orthoVolume = "";
    /** The whether a mesh is available ("true" or "false"). */
    private String meshAvailable = "";
    /** The CRS of the mesh. */
    private String meshCrs = "";
    /** The size in bytes of the mesh. */
    private String meshVolume = "";
    /** The whether footprints are available ("true" or "false"). */
    private String footprintsAvailable = "";
    /** The number of footprints. */
    private String footprintsCount = "";
    /** The CRS of the footprints. */
    private String footprintsCrs = "";

    /**
     * Creates the object with empty values.
     */
    public InfoObject() {
    }

    /**
     * Creates the object from its stored properties; a property not stored keeps its empty value.
     * @param initializer the initializer
     * @throws Exception when a property cannot be set
     */
    public InfoObject(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter valueSetter) throws PropertyNotFoundException {
        if (definition == crsDefinition) {
            valueSetter.setString(crs);
        }
        else if (definition == versionDefinition) {
            valueSetter.setString(version);
        }
        else if (definition == tagsDefinition) {
            valueSetter.setString(tags);
        }
        else if (definition == totalSizeDefinition) {
            valueSetter.setString(totalSize);
        }
        else if (definition == cameraHeightDefinition) {
            valueSetter.setString(cameraHeight);
        }
        else if (definition == wgsBoundsMinxDefinition) {
            valueSetter.setString(wgsBoundsMinx);
        }
        else if (definition == wgsBoundsMinyDefinition) {
            valueSetter.setString(wgsBoundsMiny);
        }
        else if (definition == wgsBoundsMinzDefinition) {
            valueSetter.setString(wgsBoundsMinz);
        }
        else if (definition == wgsBoundsMaxxDefinition) {
            valueSetter.setString(wgsBoundsMaxx);
        }
        else if (definition == wgsBoundsMaxyDefinition) {
            valueSetter.setString(wgsBoundsMaxy);
        }
        else if (definition == wgsBoundsMaxzDefinition) {
            valueSetter.setString(wgsBoundsMaxz);
        }
        else if (definition == trajectoryLengthDefinition) {
            valueSetter.setString(trajectoryLength);
        }
        else if (definition == trajectoryCrsDefinition) {
            valueSetter.setString(trajectoryCrs);
        }
        else if (definition == trajectoryTimestampDefinition) {
            valueSetter.setString(trajectoryTimestamp);
        }
        else if (definition == trajectoryTimestampMinDefinition) {
            valueSetter.setString(trajectoryTimestampMin);
        }
        else if (definition == trajectoryTimestampMaxDefinition) {
            valueSetter.setString(trajectoryTimestampMax);
        }
        else if (definition == trajectoryFiletypeDefinition) {
            valueSetter.setString(trajectoryFiletype);
        }
        else if (definition == sphericalImagesCountDefinition) {
            valueSetter.setString(sphericalImagesCount);
        }
        else if (definition == sphericalImagesCrsDefinition) {
            valueSetter.setString(sphericalImagesCrs);
        }
        else if (definition == sphericalImagesTimestampDefinition) {
            valueSetter.setString(sphericalImagesTimestamp);
        }
        else if (definition == sphericalImagesTimestampMinDefinition) {
            valueSetter.setString(sphericalImagesTimestampMin);
        }
        else if (definition == sphericalImagesTimestampMaxDefinition) {
            valueSetter.setString(sphericalImagesTimestampMax);
        }
        else if (definition == sphericalImagesOriginalCountDefinition) {
            valueSetter.setString(sphericalImagesOriginalCount);
        }
        else if (definition == sphericalImagesOriginalVolumeDefinition) {
            valueSetter.setString(sphericalImagesOriginalVolume);
        }
        else if (definition == sphericalImagesOriginalFiletypeDefinition) {
            valueSetter.setString(sphericalImagesOriginalFiletype);
        }
        else if (definition == sphericalImagesProcessedCountDefinition) {
            valueSetter.setString(sphericalImagesProcessedCount);
        }
        else if (definition == sphericalImagesProcessedVolumeDefinition) {
            valueSetter.setString(sphericalImagesProcessedVolume);
        }
        else if (definition == sphericalImagesProcessedFiletypeDefinition) {
            valueSetter.setString(sphericalImagesProcessedFiletype);
        }
        else if (definition == planarImagesCountDefinition) {
            valueSetter.setString(planarImagesCount);
        }
        else if (definition == planarImagesCrsDefinition) {
            valueSetter.setString(planarImagesCrs);
        }
        else if (definition == planarImagesTimestampDefinition) {
            valueSetter.setString(planarImagesTimestamp);
        }
        else if (definition == planarImagesTimestampMinDefinition) {
            valueSetter.setString(planarImagesTimestampMin);
        }
        else if (definition == planarImagesTimestampMaxDefinition) {
            valueSetter.setString(planarImagesTimestampMax);
        }
        else if (definition == planarsDefinition) {
            valueSetter.setObjects(planars.toArray());
        }
        else if (definition == pointcloudCountDefinition) {
            valueSetter.setString(pointcloudCount);
        }
        else if (definition == pointcloudCrsDefinition) {
            valueSetter.setString(pointcloudCrs);
        }
        else if (definition == pointcloudCrsHeaderDefinition) {
            valueSetter.setString(pointcloudCrsHeader);
        }
        else if (definition == pointcloudVersionDefinition) {
            valueSetter.setString(pointcloudVersion);
        }
        else if (definition == pointcloudVolumeDefinition) {
            valueSetter.setString(pointcloudVolume);
        }
        else if (definition == pointcloudFiletypeDefinition) {
            valueSetter.setString(pointcloudFiletype);
        }
        else if (definition == pointcloudRgbDefinition) {
            valueSetter.setString(pointcloudRgb);
        }
        else if (definition == pointcloudIntensityDefinition) {
            valueSetter.setString(pointcloudIntensity);
        }
        else if (definition == pointcloudTimestampDefinition) {
            valueSetter.setString(pointcloudTimestamp);
        }
        else if (definition == pointcloudTimestampMinDefinition) {
            valueSetter.setString(pointcloudTimestampMin);
        }
        else if (definition == pointcloudTimestampMaxDefinition) {
            valueSetter.setString(pointcloudTimestampMax);
        }
        else if (definition == pointcloudOrthoRgbDefinition) {
            valueSetter.setString(pointcloudOrthoRgb);
        }
        else if (definition == pointcloudOrthoIntensityDefinition) {
            valueSetter.setString(pointcloudOrthoIntensity);
        }
        else if (definition == pointcloudOrthoHeightDefinition) {
            valueSetter.setString(pointcloudOrthoHeight);
        }
        else if (definition == pointcloudOrthoFixedDefinition) {
            valueSetter.setString(pointcloudOrthoFixed);
        }
        else if (definition == panoramasOrthoDefinition) {
            valueSetter.setString(panoramasOrtho);
        }
        else if (definition == dtmAvailableDefinition) {
            valueSetter.setString(dtmAvailable);
        }
        else if (definition == dtmCrsDefinition) {
            valueSetter.setString(dtmCrs);
        }
        else if (definition == orthoAvailableDefinition) {
            valueSetter.setString(orthoAvailable);
        }
        else if (definition == orthoCrsDefinition) {
            valueSetter.setString(orthoCrs);
        }
        else if (definition == orthoVolumeDefinition) {
            valueSetter.setString(orthoVolume);
        }
        else if (definition == meshAvailableDefinition) {
            valueSetter.setString(meshAvailable);
        }
        else if (definition == meshCrsDefinition) {
            valueSetter.setString(meshCrs);
        }
        else if (definition == meshVolumeDefinition) {
            valueSetter.setString(meshVolume);
        }
        else if (definition == footprintsAvailableDefinition) {
            valueSetter.setString(footprintsAvailable);
        }
        else if (definition == footprintsCountDefinition) {
            valueSetter.setString(footprintsCount);
        }
        else if (definition == footprintsCrsDefinition) {
            valueSetter.setString(footprintsCrs);
        }
        else {
            throw new PropertyNotFoundException(definition);
        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter valueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == crsDefinition) {
            crs = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == versionDefinition) {
            version = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == tagsDefinition) {
            tags = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == totalSizeDefinition) {
            totalSize = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == cameraHeightDefinition) {
            cameraHeight = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == wgsBoundsMinxDefinition) {
            wgsBoundsMinx = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == wgsBoundsMinyDefinition) {
            wgsBoundsMiny = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == wgsBoundsMinzDefinition) {
            wgsBoundsMinz = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == wgsBoundsMaxxDefinition) {
            wgsBoundsMaxx = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == wgsBoundsMaxyDefinition) {
            wgsBoundsMaxy = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == wgsBoundsMaxzDefinition) {
            wgsBoundsMaxz = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == trajectoryLengthDefinition) {
            trajectoryLength = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == trajectoryCrsDefinition) {
            trajectoryCrs = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == trajectoryTimestampDefinition) {
            trajectoryTimestamp = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == trajectoryTimestampMinDefinition) {
            trajectoryTimestampMin = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == trajectoryTimestampMaxDefinition) {
            trajectoryTimestampMax = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == trajectoryFiletypeDefinition) {
            trajectoryFiletype = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == sphericalImagesCountDefinition) {
            sphericalImagesCount = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == sphericalImagesCrsDefinition) {
            sphericalImagesCrs = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == sphericalImagesTimestampDefinition) {
            sphericalImagesTimestamp = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == sphericalImagesTimestampMinDefinition) {
            sphericalImagesTimestampMin = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == sphericalImagesTimestampMaxDefinition) {
            sphericalImagesTimestampMax = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == sphericalImagesOriginalCountDefinition) {
            sphericalImagesOriginalCount = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == sphericalImagesOriginalVolumeDefinition) {
            sphericalImagesOriginalVolume = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == sphericalImagesOriginalFiletypeDefinition) {
            sphericalImagesOriginalFiletype = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == sphericalImagesProcessedCountDefinition) {
            sphericalImagesProcessedCount = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == sphericalImagesProcessedVolumeDefinition) {
            sphericalImagesProcessedVolume = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == sphericalImagesProcessedFiletypeDefinition) {
            sphericalImagesProcessedFiletype = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == planarImagesCountDefinition) {
            planarImagesCount = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == planarImagesCrsDefinition) {
            planarImagesCrs = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == planarImagesTimestampDefinition) {
            planarImagesTimestamp = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == planarImagesTimestampMinDefinition) {
            planarImagesTimestampMin = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == planarImagesTimestampMaxDefinition) {
            planarImagesTimestampMax = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == planarsDefinition) {
            planars.clear();
            I_DataObject[] values = valueGetter.getObjects();
            if (values != null) {
                for (I_DataObject value : values) {
                    planars.add((PlanarConfiguration) value);
                }
            }
        }
        else if (definition == pointcloudCountDefinition) {
            pointcloudCount = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == pointcloudCrsDefinition) {
            pointcloudCrs = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == pointcloudCrsHeaderDefinition) {
            pointcloudCrsHeader = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == pointcloudVersionDefinition) {
            pointcloudVersion = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == pointcloudVolumeDefinition) {
            pointcloudVolume = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == pointcloudFiletypeDefinition) {
            pointcloudFiletype = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == pointcloudRgbDefinition) {
            pointcloudRgb = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == pointcloudIntensityDefinition) {
            pointcloudIntensity = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == pointcloudTimestampDefinition) {
            pointcloudTimestamp = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == pointcloudTimestampMinDefinition) {
            pointcloudTimestampMin = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == pointcloudTimestampMaxDefinition) {
            pointcloudTimestampMax = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == pointcloudOrthoRgbDefinition) {
            pointcloudOrthoRgb = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == pointcloudOrthoIntensityDefinition) {
            pointcloudOrthoIntensity = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == pointcloudOrthoHeightDefinition) {
            pointcloudOrthoHeight = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == pointcloudOrthoFixedDefinition) {
            pointcloudOrthoFixed = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == panoramasOrthoDefinition) {
            panoramasOrtho = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == dtmAvailableDefinition) {
            dtmAvailable = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == dtmCrsDefinition) {
            dtmCrs = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == orthoAvailableDefinition) {
            orthoAvailable = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == orthoCrsDefinition) {
            orthoCrs = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == orthoVolumeDefinition) {
            orthoVolume = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == meshAvailableDefinition) {
            meshAvailable = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == meshCrsDefinition) {
            meshCrs = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == meshVolumeDefinition) {
            meshVolume = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == footprintsAvailableDefinition) {
            footprintsAvailable = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == footprintsCountDefinition) {
            footprintsCount = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == footprintsCrsDefinition) {
            footprintsCrs = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else {
            throw new PropertyNotFoundException(definition);
        }
    }

    /**
     * Get the coordinate reference system of the resource.
     * @return the coordinate reference system of the resource
     */
    public String getCRS() {
        return crs;
    }

    /**
     * Set the coordinate reference system of the resource.
     * @param value the coordinate reference system of the resource; null is kept as empty
     */
    public void setCRS(String value) {
        crs = (value == null) ? "" : value;
    }

    /**
     * Get the version of the resource.
     * @return the version of the resource
     */
    public String getVersion() {
        return version;
    }

    /**
     * Set the version of the resource.
     * @param value the version of the resource; null is kept as empty
     */
    public void setVersion(String value) {
        version = (value == null) ? "" : value;
    }

    /**
     * Get the tags of the resource.
     * @return the tags of the resource
     */
    public String getTags() {
        return tags;
    }

    /**
     * Set the tags of the resource.
     * @param value the tags of the resource; null is kept as empty
     */
    public void setTags(String value) {
        tags = (value == null) ? "" : value;
    }

    /**
     * Get the total size in bytes of the resource directory.
     * @return the total size in bytes of the resource directory
     */
    public String getTotalSize() {
        return totalSize;
    }

    /**
     * Set the total size in bytes of the resource directory.
     * @param value the total size in bytes of the resource directory; null is kept as empty
     */
    public void setTotalSize(String value) {
        totalSize = (value == null) ? "" : value;
    }

    /**
     * Get the camera height.
     * @return the camera height
     */
    public String getCameraHeight() {
        return cameraHeight;
    }

    /**
     * Set the camera height.
     * @param value the camera height; null is kept as empty
     */
    public void setCameraHeight(String value) {
        cameraHeight = (value == null) ? "" : value;
    }

    /**
     * Get the minimum x of the WGS84 bounds.
     * @return the minimum x of the WGS84 bounds
     */
    public String getWgsBoundsMinx() {
        return wgsBoundsMinx;
    }

    /**
     * Set the minimum x of the WGS84 bounds.
     * @param value the minimum x of the WGS84 bounds; null is kept as empty
     */
    public void setWgsBoundsMinx(String value) {
        wgsBoundsMinx = (value == null) ? "" : value;
    }

    /**
     * Get the minimum y of the WGS84 bounds.
     * @return the minimum y of the WGS84 bounds
     */
    public String getWgsBoundsMiny() {
        return wgsBoundsMiny;
    }

    /**
     * Set the minimum y of the WGS84 bounds.
     * @param value the minimum y of the WGS84 bounds; null is kept as empty
     */
    public void setWgsBoundsMiny(String value) {
        wgsBoundsMiny = (value == null) ? "" : value;
    }

    /**
     * Get the minimum z of the WGS84 bounds.
     * @return the minimum z of the WGS84 bounds
     */
    public String getWgsBoundsMinz() {
        return wgsBoundsMinz;
    }

    /**
     * Set the minimum z of the WGS84 bounds.
     * @param value the minimum z of the WGS84 bounds; null is kept as empty
     */
    public void setWgsBoundsMinz(String value) {
        wgsBoundsMinz = (value == null) ? "" : value;
    }

    /**
     * Get the maximum x of the WGS84 bounds.
     * @return the maximum x of the WGS84 bounds
     */
    public String getWgsBoundsMaxx() {
        return wgsBoundsMaxx;
    }

    /**
     * Set the maximum x of the WGS84 bounds.
     * @param value the maximum x of the WGS84 bounds; null is kept as empty
     */
    public void setWgsBoundsMaxx(String value) {
        wgsBoundsMaxx = (value == null) ? "" : value;
    }

    /**
     * Get the maximum y of the WGS84 bounds.
     * @return the maximum y of the WGS84 bounds
     */
    public String getWgsBoundsMaxy() {
        return wgsBoundsMaxy;
    }

    /**
     * Set the maximum y of the WGS84 bounds.
     * @param value the maximum y of the WGS84 bounds; null is kept as empty
     */
    public void setWgsBoundsMaxy(String value) {
        wgsBoundsMaxy = (value == null) ? "" : value;
    }

    /**
     * Get the maximum z of the WGS84 bounds.
     * @return the maximum z of the WGS84 bounds
     */
    public String getWgsBoundsMaxz() {
        return wgsBoundsMaxz;
    }

    /**
     * Set the maximum z of the WGS84 bounds.
     * @param value the maximum z of the WGS84 bounds; null is kept as empty
     */
    public void setWgsBoundsMaxz(String value) {
        wgsBoundsMaxz = (value == null) ? "" : value;
    }

    /**
     * Get the length of the trajectory.
     * @return the length of the trajectory
     */
    public String getTrajectoryLength() {
        return trajectoryLength;
    }

    /**
     * Set the length of the trajectory.
     * @param value the length of the trajectory; null is kept as empty
     */
    public void setTrajectoryLength(String value) {
        trajectoryLength = (value == null) ? "" : value;
    }

    /**
     * Get the CRS of the trajectory.
     * @return the CRS of the trajectory
     */
    public String getTrajectoryCRS() {
        return trajectoryCrs;
    }

    /**
     * Set the CRS of the trajectory.
     * @param value the CRS of the trajectory; null is kept as empty
     */
    public void setTrajectoryCRS(String value) {
        trajectoryCrs = (value == null) ? "" : value;
    }

    /**
     * Get the whether the trajectory has timestamps ("true" or "false").
     * @return the whether the trajectory has timestamps ("true" or "false")
     */
    public String getTrajectoryTimestamp() {
        return trajectoryTimestamp;
    }

    /**
     * Set the whether the trajectory has timestamps ("true" or "false").
     * @param value the whether the trajectory has timestamps ("true" or "false"); null is kept as empty
     */
    public void setTrajectoryTimestamp(String value) {
        trajectoryTimestamp = (value == null) ? "" : value;
    }

    /**
     * Get the first trajectory timestamp.
     * @return the first trajectory timestamp
     */
    public String getTrajectoryTimestampMin() {
        return trajectoryTimestampMin;
    }

    /**
     * Set the first trajectory timestamp.
     * @param value the first trajectory timestamp; null is kept as empty
     */
    public void setTrajectoryTimestampMin(String value) {
        trajectoryTimestampMin = (value == null) ? "" : value;
    }

    /**
     * Get the last trajectory timestamp.
     * @return the last trajectory timestamp
     */
    public String getTrajectoryTimestampMax() {
        return trajectoryTimestampMax;
    }

    /**
     * Set the last trajectory timestamp.
     * @param value the last trajectory timestamp; null is kept as empty
     */
    public void setTrajectoryTimestampMax(String value) {
        trajectoryTimestampMax = (value == null) ? "" : value;
    }

    /**
     * Get the file type of the trajectory.
     * @return the file type of the trajectory
     */
    public String getTrajectoryFiletype() {
        return trajectoryFiletype;
    }

    /**
     * Set the file type of the trajectory.
     * @param value the file type of the trajectory; null is kept as empty
     */
    public void setTrajectoryFiletype(String value) {
        trajectoryFiletype = (value == null) ? "" : value;
    }

    /**
     * Get the number of spherical images.
     * @return the number of spherical images
     */
    public String getSphericalImagesCount() {
        return sphericalImagesCount;
    }

    /**
     * Set the number of spherical images.
     * @param value the number of spherical images; null is kept as empty
     */
    public void setSphericalImagesCount(String value) {
        sphericalImagesCount = (value == null) ? "" : value;
    }

    /**
     * Get the CRS of the spherical images.
     * @return the CRS of the spherical images
     */
    public String getSphericalImagesCrs() {
        return sphericalImagesCrs;
    }

    /**
     * Set the CRS of the spherical images.
     * @param value the CRS of the spherical images; null is kept as empty
     */
    public void setSphericalImagesCrs(String value) {
        sphericalImagesCrs = (value == null) ? "" : value;
    }

    /**
     * Get the whether the spherical images have timestamps ("true" or "false").
     * @return the whether the spherical images have timestamps ("true" or "false")
     */
    public String getSphericalImagesTimestamp() {
        return sphericalImagesTimestamp;
    }

    /**
     * Set the whether the spherical images have timestamps ("true" or "false").
     * @param value the whether the spherical images have timestamps ("true" or "false"); null is kept as empty
     */
    public void setSphericalImagesTimestamp(String value) {
        sphericalImagesTimestamp = (value == null) ? "" : value;
    }

    /**
     * Get the first spherical image timestamp.
     * @return the first spherical image timestamp
     */
    public String getSphericalImagesTimestampMin() {
        return sphericalImagesTimestampMin;
    }

    /**
     * Set the first spherical image timestamp.
     * @param value the first spherical image timestamp; null is kept as empty
     */
    public void setSphericalImagesTimestampMin(String value) {
        sphericalImagesTimestampMin = (value == null) ? "" : value;
    }

    /**
     * Get the last spherical image timestamp.
     * @return the last spherical image timestamp
     */
    public String getSphericalImagesTimestampMax() {
        return sphericalImagesTimestampMax;
    }

    /**
     * Set the last spherical image timestamp.
     * @param value the last spherical image timestamp; null is kept as empty
     */
    public void setSphericalImagesTimestampMax(String value) {
        sphericalImagesTimestampMax = (value == null) ? "" : value;
    }

    /**
     * Get the number of original spherical image files.
     * @return the number of original spherical image files
     */
    public String getSphericalImagesOriginalCount() {
        return sphericalImagesOriginalCount;
    }

    /**
     * Set the number of original spherical image files.
     * @param value the number of original spherical image files
     */
    public void setSphericalImagesOriginalCount(int value) {
        sphericalImagesOriginalCount = String.valueOf(value);
    }

    /**
     * Get the size in bytes of the original spherical image files.
     * @return the size in bytes of the original spherical image files
     */
    public String getSphericalImagesOriginalVolume() {
        return sphericalImagesOriginalVolume;
    }

    /**
     * Set the size in bytes of the original spherical image files.
     * @param value the size in bytes of the original spherical image files; null is kept as empty
     */
    public void setSphericalImagesOriginalVolume(String value) {
        sphericalImagesOriginalVolume = (value == null) ? "" : value;
    }

    /**
     * Get the file type of the original spherical images.
     * @return the file type of the original spherical images
     */
    public String getSphericalImagesOriginalFiletype() {
        return sphericalImagesOriginalFiletype;
    }

    /**
     * Set the file type of the original spherical images.
     * @param value the file type of the original spherical images; null is kept as empty
     */
    public void setSphericalImagesOriginalFiletype(String value) {
        sphericalImagesOriginalFiletype = (value == null) ? "" : value;
    }

    /**
     * Get the number of processed spherical image files.
     * @return the number of processed spherical image files
     */
    public String getSphericalImagesProcessedCount() {
        return sphericalImagesProcessedCount;
    }

    /**
     * Set the number of processed spherical image files.
     * @param value the number of processed spherical image files
     */
    public void setSphericalImagesProcessedCount(int value) {
        sphericalImagesProcessedCount = String.valueOf(value);
    }

    /**
     * Get the size in bytes of the processed spherical image files.
     * @return the size in bytes of the processed spherical image files
     */
    public String getSphericalImagesProcessedVolume() {
        return sphericalImagesProcessedVolume;
    }

    /**
     * Set the size in bytes of the processed spherical image files.
     * @param value the size in bytes of the processed spherical image files; null is kept as empty
     */
    public void setSphericalImagesProcessedVolume(String value) {
        sphericalImagesProcessedVolume = (value == null) ? "" : value;
    }

    /**
     * Get the file type of the processed spherical images.
     * @return the file type of the processed spherical images
     */
    public String getSphericalImagesProcessedFiletype() {
        return sphericalImagesProcessedFiletype;
    }

    /**
     * Set the file type of the processed spherical images.
     * @param value the file type of the processed spherical images; null is kept as empty
     */
    public void setSphericalImagesProcessedFiletype(String value) {
        sphericalImagesProcessedFiletype = (value == null) ? "" : value;
    }

    /**
     * Get the number of planar images.
     * @return the number of planar images
     */
    public String getPlanarImagesCount() {
        return planarImagesCount;
    }

    /**
     * Set the number of planar images.
     * @param value the number of planar images; null is kept as empty
     */
    public void setPlanarImagesCount(String value) {
        planarImagesCount = (value == null) ? "" : value;
    }

    /**
     * Get the CRS of the planar images.
     * @return the CRS of the planar images
     */
    public String getPlanarImagesCrs() {
        return planarImagesCrs;
    }

    /**
     * Set the CRS of the planar images.
     * @param value the CRS of the planar images; null is kept as empty
     */
    public void setPlanarImagesCrs(String value) {
        planarImagesCrs = (value == null) ? "" : value;
    }

    /**
     * Get the whether the planar images have timestamps ("true" or "false").
     * @return the whether the planar images have timestamps ("true" or "false")
     */
    public String getPlanarImagesTimestamp() {
        return planarImagesTimestamp;
    }

    /**
     * Set the whether the planar images have timestamps ("true" or "false").
     * @param value the whether the planar images have timestamps ("true" or "false"); null is kept as empty
     */
    public void setPlanarImagesTimestamp(String value) {
        planarImagesTimestamp = (value == null) ? "" : value;
    }

    /**
     * Get the first planar image timestamp.
     * @return the first planar image timestamp
     */
    public String getPlanarImagesTimestampMin() {
        return planarImagesTimestampMin;
    }

    /**
     * Set the first planar image timestamp.
     * @param value the first planar image timestamp; null is kept as empty
     */
    public void setPlanarImagesTimestampMin(String value) {
        planarImagesTimestampMin = (value == null) ? "" : value;
    }

    /**
     * Get the last planar image timestamp.
     * @return the last planar image timestamp
     */
    public String getPlanarImagesTimestampMax() {
        return planarImagesTimestampMax;
    }

    /**
     * Set the last planar image timestamp.
     * @param value the last planar image timestamp; null is kept as empty
     */
    public void setPlanarImagesTimestampMax(String value) {
        planarImagesTimestampMax = (value == null) ? "" : value;
    }

    /**
     * Get the planar image directories.
     * @return the planar image directories, an empty array when there are none
     */
    public PlanarConfiguration[] getPlanars() {
        return planars.toArray(new PlanarConfiguration[0]);
    }

    /**
     * Get the number of points of the point cloud.
     * @return the number of points of the point cloud
     */
    public String getPointcloudCount() {
        return pointcloudCount;
    }

    /**
     * Set the number of points of the point cloud.
     * @param value the number of points of the point cloud; null is kept as empty
     */
    public void setPointcloudCount(String value) {
        pointcloudCount = (value == null) ? "" : value;
    }

    /**
     * Get the CRS of the point cloud.
     * @return the CRS of the point cloud
     */
    public String getPointcloudCrs() {
        return pointcloudCrs;
    }

    /**
     * Set the CRS of the point cloud.
     * @param value the CRS of the point cloud; null is kept as empty
     */
    public void setPointcloudCrs(String value) {
        pointcloudCrs = (value == null) ? "" : value;
    }

    /**
     * Get the CRS in the point cloud header.
     * @return the CRS in the point cloud header
     */
    public String getPointcloudCrsHeader() {
        return pointcloudCrsHeader;
    }

    /**
     * Set the CRS in the point cloud header.
     * @param value the CRS in the point cloud header; null is kept as empty
     */
    public void setPointcloudCrsHeader(String value) {
        pointcloudCrsHeader = (value == null) ? "" : value;
    }

    /**
     * Get the version of the point cloud file.
     * @return the version of the point cloud file
     */
    public String getPointcloudVersion() {
        return pointcloudVersion;
    }

    /**
     * Set the version of the point cloud file.
     * @param value the version of the point cloud file; null is kept as empty
     */
    public void setPointcloudVersion(String value) {
        pointcloudVersion = (value == null) ? "" : value;
    }

    /**
     * Get the size in bytes of the point cloud.
     * @return the size in bytes of the point cloud
     */
    public String getPointcloudVolume() {
        return pointcloudVolume;
    }

    /**
     * Set the size in bytes of the point cloud.
     * @param value the size in bytes of the point cloud; null is kept as empty
     */
    public void setPointcloudVolume(String value) {
        pointcloudVolume = (value == null) ? "" : value;
    }

    /**
     * Get the file type of the point cloud.
     * @return the file type of the point cloud
     */
    public String getPointcloudFiletype() {
        return pointcloudFiletype;
    }

    /**
     * Set the file type of the point cloud.
     * @param value the file type of the point cloud; null is kept as empty
     */
    public void setPointcloudFiletype(String value) {
        pointcloudFiletype = (value == null) ? "" : value;
    }

    /**
     * Get the whether the point cloud has colours ("true" or "false").
     * @return the whether the point cloud has colours ("true" or "false")
     */
    public String getPointcloudRgb() {
        return pointcloudRgb;
    }

    /**
     * Set the whether the point cloud has colours ("true" or "false").
     * @param value the whether the point cloud has colours ("true" or "false"); null is kept as empty
     */
    public void setPointcloudRgb(String value) {
        pointcloudRgb = (value == null) ? "" : value;
    }

    /**
     * Get the whether the point cloud has intensities ("true" or "false").
     * @return the whether the point cloud has intensities ("true" or "false")
     */
    public String getPointcloudIntensity() {
        return pointcloudIntensity;
    }

    /**
     * Set the whether the point cloud has intensities ("true" or "false").
     * @param value the whether the point cloud has intensities ("true" or "false"); null is kept as empty
     */
    public void setPointcloudIntensity(String value) {
        pointcloudIntensity = (value == null) ? "" : value;
    }

    /**
     * Get the whether the point cloud has timestamps ("true" or "false").
     * @return the whether the point cloud has timestamps ("true" or "false")
     */
    public String getPointcloudTimestamp() {
        return pointcloudTimestamp;
    }

    /**
     * Set the whether the point cloud has timestamps ("true" or "false").
     * @param value the whether the point cloud has timestamps ("true" or "false"); null is kept as empty
     */
    public void setPointcloudTimestamp(String value) {
        pointcloudTimestamp = (value == null) ? "" : value;
    }

    /**
     * Get the first point cloud timestamp.
     * @return the first point cloud timestamp
     */
    public String getPointcloudTimestampMin() {
        return pointcloudTimestampMin;
    }

    /**
     * Set the first point cloud timestamp.
     * @param value the first point cloud timestamp; null is kept as empty
     */
    public void setPointcloudTimestampMin(String value) {
        pointcloudTimestampMin = (value == null) ? "" : value;
    }

    /**
     * Get the last point cloud timestamp.
     * @return the last point cloud timestamp
     */
    public String getPointcloudTimestampMax() {
        return pointcloudTimestampMax;
    }

    /**
     * Set the last point cloud timestamp.
     * @param value the last point cloud timestamp; null is kept as empty
     */
    public void setPointcloudTimestampMax(String value) {
        pointcloudTimestampMax = (value == null) ? "" : value;
    }

    /**
     * Set the whether a colour point cloud ortho exists.
     * @param value the whether a colour point cloud ortho exists
     */
    public void setPointcloudOrthoRgb(boolean value) {
        pointcloudOrthoRgb = String.valueOf(value);
    }

    /**
     * Set the whether an intensity point cloud ortho exists.
     * @param value the whether an intensity point cloud ortho exists
     */
    public void setPointcloudOrthoIntensity(boolean value) {
        pointcloudOrthoIntensity = String.valueOf(value);
    }

    /**
     * Set the whether a height point cloud ortho exists.
     * @param value the whether a height point cloud ortho exists
     */
    public void setPointcloudOrthoHeight(boolean value) {
        pointcloudOrthoHeight = String.valueOf(value);
    }

    /**
     * Set the whether a fixed colour point cloud ortho exists.
     * @param value the whether a fixed colour point cloud ortho exists
     */
    public void setPointcloudOrthoFixed(boolean value) {
        pointcloudOrthoFixed = String.valueOf(value);
    }

    /**
     * Set the whether a panorama ortho exists.
     * @param value the whether a panorama ortho exists
     */
    public void setPanoramasOrtho(boolean value) {
        panoramasOrtho = String.valueOf(value);
    }

    /**
     * Get the whether a DTM is available ("true" or "false").
     * @return the whether a DTM is available ("true" or "false")
     */
    public String getDtmAvailable() {
        return dtmAvailable;
    }

    /**
     * Set the whether a DTM is available ("true" or "false").
     * @param value the whether a DTM is available ("true" or "false"); null is kept as empty
     */
    public void setDtmAvailable(String value) {
        dtmAvailable = (value == null) ? "" : value;
    }

    /**
     * Get the CRS of the DTM.
     * @return the CRS of the DTM
     */
    public String getDtmCRS() {
        return dtmCrs;
    }

    /**
     * Set the CRS of the DTM.
     * @param value the CRS of the DTM; null is kept as empty
     */
    public void setDtmCrs(String value) {
        dtmCrs = (value == null) ? "" : value;
    }

    /**
     * Get the whether an ortho image is available ("true" or "false").
     * @return the whether an ortho image is available ("true" or "false")
     */
    public String getOrthoAvailable() {
        return orthoAvailable;
    }

    /**
     * Set the whether an ortho image is available ("true" or "false").
     * @param value the whether an ortho image is available ("true" or "false"); null is kept as empty
     */
    public void setOrthoAvailable(String value) {
        orthoAvailable = (value == null) ? "" : value;
    }

    /**
     * Get the CRS of the ortho image.
     * @return the CRS of the ortho image
     */
    public String getOrthoCRS() {
        return orthoCrs;
    }

    /**
     * Set the CRS of the ortho image.
     * @param value the CRS of the ortho image; null is kept as empty
     */
    public void setOrthoCrs(String value) {
        orthoCrs = (value == null) ? "" : value;
    }

    /**
     * Get the size in bytes of the ortho image.
     * @return the size in bytes of the ortho image
     */
    public String getOrthoVolume() {
        return orthoVolume;
    }

    /**
     * Set the size in bytes of the ortho image.
     * @param value the size in bytes of the ortho image; null is kept as empty
     */
    public void setOrthoVolume(String value) {
        orthoVolume = (value == null) ? "" : value;
    }

    /**
     * Get the whether a mesh is available ("true" or "false").
     * @return the whether a mesh is available ("true" or "false")
     */
    public String getMeshAvailable() {
        return meshAvailable;
    }

    /**
     * Set the whether a mesh is available ("true" or "false").
     * @param value the whether a mesh is available ("true" or "false"); null is kept as empty
     */
    public void setMeshAvailable(String value) {
        meshAvailable = (value == null) ? "" : value;
    }

    /**
     * Get the CRS of the mesh.
     * @return the CRS of the mesh
     */
    public String getMeshCRS() {
        return meshCrs;
    }

    /**
     * Set the CRS of the mesh.
     * @param value the CRS of the mesh; null is kept as empty
     */
    public void setMeshCrs(String value) {
        meshCrs = (value == null) ? "" : value;
    }

    /**
     * Get the size in bytes of the mesh.
     * @return the size in bytes of the mesh
     */
    public String getMeshVolume() {
        return meshVolume;
    }

    /**
     * Set the size in bytes of the mesh.
     * @param value the size in bytes of the mesh; null is kept as empty
     */
    public void setMeshVolume(String value) {
        meshVolume = (value == null) ? "" : value;
    }

    /**
     * Get the whether footprints are available ("true" or "false").
     * @return the whether footprints are available ("true" or "false")
     */
    public String getFootprintsAvailable() {
        return footprintsAvailable;
    }

    /**
     * Set the whether footprints are available ("true" or "false").
     * @param value the whether footprints are available ("true" or "false"); null is kept as empty
     */
    public void setFootprintsAvailable(String value) {
        footprintsAvailable = (value == null) ? "" : value;
    }

    /**
     * Get the number of footprints.
     * @return the number of footprints
     */
    public String getFootprintsCount() {
        return footprintsCount;
    }

    /**
     * Set the number of footprints.
     * @param value the number of footprints; null is kept as empty
     */
    public void setFootprintsCount(String value) {
        footprintsCount = (value == null) ? "" : value;
    }

    /**
     * Get the CRS of the footprints.
     * @return the CRS of the footprints
     */
    public String getFootprintsCrs() {
        return footprintsCrs;
    }

    /**
     * Set the CRS of the footprints.
     * @param value the CRS of the footprints; null is kept as empty
     */
    public void setFootprintsCrs(String value) {
        footprintsCrs = (value == null) ? "" : value;
    }

    /**
     * Add the information of a planar image directory.
     * @param planar the planar image directory information
     */
    public void setPlanar(PlanarConfiguration planar) {
        planars.add(planar);
    }

    /**
     * Remove the information of all planar image directories.
     */
    public void clearPlanars() {
        planars.clear();
    }

    /**
     * Get the number of planar image directories.
     * @return the number of planar image directories
     */
    public int sizePlanars() {
        return planars.size();
    }

    /**
     * Get the number of spherical image directories: the resource has one (panorama1) when it
     * has spherical images.
     * @return 1 when a spherical image count is set, else 0
     */
    public int sizeSphericals() {
        return (sphericalImagesCount.trim().length() == 0) ? 0 : 1;
    }
}
