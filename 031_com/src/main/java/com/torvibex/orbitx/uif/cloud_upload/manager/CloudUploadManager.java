package com.torvibex.orbitx.uif.cloud_upload.manager;

import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.util.PointCloudUtils;
import com.torvibex.orbitx.uif.util.tags.TagsManager;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.ImageIcon;

/**
 * This class is the cloud upload manager. It holds the metadata field names
 * and dispatches the upload, refresh and sign-in/sign-out events to the
 * registered listeners.
 */
public final class CloudUploadManager
{







    /** Upload type display */
    public static final String UPLOAD_TYPE_GENERIC = "Generic";







    /** Upload type display */
    public static final String UPLOAD_TYPE_MAPPING = "Mapping";







    /** Upload type display */
    public static final String UPLOAD_TYPE_ASSET = "Asset";








    /** Metadata field */
    public static final String METADATA_FIELD_CONTENT_TYPE = "content_type";








    /** Metadata field */
    public final static String METADATA_FIELD_RESOURCE_CREATED_BY = "resource_created_by";








    /** Metadata field */
    public final static String METADATA_FIELD_RESOURCE_LAST_UPDATED_BY = "resource_last_updated_by";








    /** Metadata field */
    public final static String METADATA_FIELD_COLLECTION_JOB = "collection_job";








    /** Metadata field */
    public final static String METADATA_FIELD_COLLECTION_COMMENT = "collection_comment";








    /** Metadata field */
    public final static String METADATA_FIELD_COPYRIGHT = "copyright";








    /** Metadata field */
    public final static String METADATA_FIELD_COPYRIGHT_URL = "copyright_url";








    /** Metadata field */
    public final static String METADATA_FIELD_COLLECTION_DATE_START = "collection_start";








    /** Metadata field */
    public final static String METADATA_FIELD_COLLECTION_DATE_STOP = "collection_stop";








    /** Metadata field */
    public final static String METADATA_FIELD_COLLECTION_VEHICLE = "collection_vehicle";








    /** Metadata field */
    public final static String METADATA_FIELD_COLLECTION_SYSTEM = "collection_system";








    /** Metadata field */
    public final static String METADATA_FIELD_COLLECTION_DRIVER = "collection_driver";








    /** Metadata field */
    public final static String METADATA_FIELD_COLLECTION_OPERATOR = "collection_operator";








    /** Metadata field */
    public final static String METADATA_FIELD_COLLECTION_TIMEZONE = "collection_timezone";
    








    /** Metadata field */
    public final static String METADATA_FIELD_CRS = "crs";








    /** Metadata field */
    public final static String METADATA_FIELD_TAGS = "tags";








    /** Metadata field */
    public final static String METADATA_FIELD_WGS_BOUNDS_MINX = "wgsbounds_minx";








    /** Metadata field */
    public final static String METADATA_FIELD_WGS_BOUNDS_MINY = "wgsbounds_miny";








    /** Metadata field */
    public final static String METADATA_FIELD_WGS_BOUNDS_MINZ = "wgsbounds_minz";








    /** Metadata field */
    public final static String METADATA_FIELD_WGS_BOUNDS_MAXX = "wgsbounds_maxx";








    /** Metadata field */
    public final static String METADATA_FIELD_WGS_BOUNDS_MAXY = "wgsbounds_maxy";








    /** Metadata field */
    public final static String METADATA_FIELD_WGS_BOUNDS_MAXZ = "wgsbounds_maxz";








    /** Metadata field associated to upable resource */
    public final static String METADATA_FIELD_FORMAT_VERSION = "format_version";








    /** Metadata field associated to upable resource */
    public final static String METADATA_FIELD_LAST_MODIFIED_DATE = "last_modified_date";








    /** Metadata field associated to upable resource */
    public final static String METADATA_FIELD_BOX_DATASET = "box_dataset";








    /** Metadata field associated to upable resource */
    public final static String METADATA_FIELD_THUMBNAIL = "thumbnail";








    /** Metadata field associated to the "generic" upload type */
    public final static String METADATA_FIELD_METADATA_URL = "metadata_url";








    /** Metadata field associated to the "generic" upload type */
    public final static String METADATA_FIELD_PROVIDER_URL = "provider_url";








    /** Metadata field associated to the "generic" upload type */
    public final static String METADATA_FIELD_VERSION = "version";








    /** Metadata field associated to the "point cloud" upload type */
    public final static String METADATA_FIELD_CAMERA_HEIGHT = "camera_height";








    /** Metadata field associated to the "point cloud" upload type */
    public final static String METADATA_FIELD_TRAJECTORY_CRS = "trajectory_crs";








    /** Metadata field associated to the "point cloud" upload type */
    public final static String METADATA_FIELD_TRAJECTORY_LENGTH = "trajectory_length";








    /** Metadata field associated to the "point cloud" upload type */
    public final static String METADATA_FIELD_TRAJECTORY_TIMESTAMP = "trajectory_timestamp";








    /** Metadata field associated to the "point cloud" upload type */
    public final static String METADATA_FIELD_PANORAMA_CRS = "panorama_crs";








    /** Metadata field associated to the "point cloud" upload type */
    public final static String METADATA_FIELD_PANORAMA_POSITION_COUNT = "panorama_position_count";








    /** Metadata field associated to the "point cloud" upload type */
    public final static String METADATA_FIELD_PANORAMA_TIMESTAMP = "panorama_timestamp";








    /** Metadata field associated to the "point cloud" upload type */
    public final static String METADATA_FIELD_PLANAR_CRS = "planar_crs";








    /** Metadata field associated to the "point cloud" upload type */
    public final static String METADATA_FIELD_PLANAR_POSITION_COUNT = "planar_position_count";








    /** Metadata field associated to the "point cloud" upload type */
    public final static String METADATA_FIELD_PLANAR_TIMESTAMP = "planar_timestamp";








    /** Metadata field associated to the "point cloud" upload type */
    public final static String METADATA_FIELD_DTM_AVAILABLE = "dtm_available";








    /** Metadata field associated to the "point cloud" upload type */
    public final static String METADATA_FIELD_DTM_CRS = "dtm_crs";








    /** Metadata field associated to the "point cloud" upload type */
    public final static String METADATA_FIELD_FOOTPRINTS_AVAILABLE = "footprints_available";








    /** Metadata field associated to the "point cloud" upload type */
    public final static String METADATA_FIELD_FOOTPRINTS_COUNT = "footprints_count";








    /** Metadata field associated to the "point cloud" upload type */
    public final static String METADATA_FIELD_FOOTPRINTS_CRS = "footprints_crs";








    /** Metadata field associated to the "point cloud" upload type */
    public final static String METADATA_FIELD_ORTHO_AVAILABLE = "ortho_available";








    /** Metadata field associated to the "point cloud" upload type */
    public final static String METADATA_FIELD_ORTHO_CRS = "ortho_crs";








    /** Metadata field associated to the "point cloud" upload type */
    public final static String METADATA_FIELD_MESH_AVAILABLE = "mesh_available";








    /** Metadata field associated to the "point cloud" upload type */
    public final static String METADATA_FIELD_MESH_CRS = "mesh_crs";
    








    /** Metadata field associated to the "point cloud" upload type */
    public final static String METADATA_FIELD_SUFFIX_IMAGE_COUNT = "_image_count";
    








    /** Metadata field associated to the "asset" upload type */
    public final static String METADATA_FIELD_OBJECT_COUNT = "object_count";








    /** Metadata field associated to the "asset" upload type */
    public final static String METADATA_FIELD_OBJECT_POINT_COUNT = "object_point_count";








    /** Metadata field associated to the "asset" upload type */
    public final static String METADATA_FIELD_OBJECT_LINE_COUNT = "object_line_count";








    /** Metadata field associated to the "asset" upload type */
    public final static String METADATA_FIELD_OBJECT_AREA_COUNT = "object_area_count";








    /** Metadata field associated to the "asset" upload type */
    public final static String METADATA_FIELD_OBJECT_SPATIAL_TYPE = "object_spatial_type";
    







    /** Metadata field associated to the "panoramic" upload type */
    public final static String METADATA_FIELD_PIXELSIZE = "pixelsize";






    







    /** Metadata field associated to the "panoramic" upload type */
    public final static String METADATA_FIELD_IMAGE_COUNT = "image_count";
    







    /* Metadata field associated to the "point cloud" upload type */
    public final static String METADATA_FIELD_POINTCLOUD_CRS = "pointcloud_crs";
    







    /* Metadata field associated to the "point cloud" upload type */
    public final static String METADATA_FIELD_POINTCLOUD_CRS_HEADER = "pointcloud_crs_header";
    







    /* Metadata field associated to the "point cloud" upload type */
    public final static String METADATA_FIELD_POINTCLOUD_VERSION = "pointcloud_version";
    







    /* Metadata field associated to the "point cloud" upload type */
    public final static String METADATA_FIELD_POINTCLOUD_POINT_COUNT = "pointcloud_point_count";
    







    /* Metadata field associated to the "point cloud" upload type */
    public final static String METADATA_FIELD_POINTCLOUD_INTENSITY = "pointcloud_intensity";
    







    /* Metadata field associated to the "point cloud" upload type */
    public final static String METADATA_FIELD_POINTCLOUD_RGB = "pointcloud_rgb";
    







    /* Metadata field associated to the "point cloud" upload type */
    public final static String METADATA_FIELD_POINTCLOUD_TIMESTAMP = "pointcloud_timestamp";
    







    /* Metadata field associated to the "point cloud" upload type */
    public final static String METADATA_FIELD_POINTCLOUD_TIMESTAMP_MIN = "pointcloud_timestamp_min";
    







    /* Metadata field associated to the "point cloud" upload type */
    public final static String METADATA_FIELD_POINTCLOUD_TIMESTAMP_MAX = "pointcloud_timestamp_max";
    







    /* Metadata field associated to the "point cloud" upload type */
    public final static String METADATA_FIELD_POINTCLOUD_LEVEL_COUNT = "pointcloud_level_count";
    







    /* Metadata field associated to the "point cloud" upload type */
    public final static String METADATA_FIELD_POINTCLOUD_TILE_GRID_ORIGIN_X = "pointcloud_tile_grid_origin_x";
    







    /* Metadata field associated to the "point cloud" upload type */
    public final static String METADATA_FIELD_POINTCLOUD_TILE_GRID_ORIGIN_Y = "pointcloud_tile_grid_origin_y";
    







    /* Metadata field associated to the "point cloud" upload type */
    public final static String METADATA_FIELD_POINTCLOUD_TILE_GRID_ORIGIN_Z = "pointcloud_tile_grid_origin_z";
    







    /* Metadata field associated to the "point cloud" upload type */
    public final static String METADATA_FIELD_POINTCLOUD_TILE_SIZE_X = "pointcloud_tile_size_x";
    







    /* Metadata field associated to the "point cloud" upload type */
    public final static String METADATA_FIELD_POINTCLOUD_TILE_SIZE_Y = "pointcloud_tile_size_y";
    







    /* Metadata field associated to the "point cloud" upload type */
    public final static String METADATA_FIELD_POINTCLOUD_TILE_SIZE_Z = "pointcloud_tile_size_z";
    







    /* Metadata field associated to the "point cloud" upload type */
    public final static String METADATA_FIELD_POINTCLOUD_LEVEL_NUMBER_PREFIX = "pointcloud_level_number_";
    







    /* Metadata field associated to the "point cloud" upload type */
    public final static String METADATA_FIELD_POINTCLOUD_CLASSIFICATION_NUMBER = "pointcloud_classification_number";
    







    /* Metadata field associated to the "point cloud" upload type */
    public final static String METADATA_FIELD_POINTCLOUD_CLASSIFICATION_COUNT_PREFIX = "pointcloud_classification_count_";








    /** Field of the upload resource except metadata */
    public final static String METADATA_FIELD_TYPE = "type";








    /** Field of the upload resource except metadata */
    public final static String METADATA_FIELD_FILES = "files";








    /** Field of the upload resource except metadata */
    public final static String METADATA_FIELD_VOLUME_SIZE = "volume_size";








    /** Field of the upload resource except metadata */
    public final static String METADATA_FIELD_CAN_BE_UPLOAD = "can_be_upload";








    /** Field of the upload resource except metadata */
    public final static String METADATA_FIELD_CHECK_DATE = "check_date";








    /** Field of the upload resource except metadata */
    public final static String METADATA_FIELD_CHECK_REASON = "check_reason";








    /** Field of the upload resource except metadata */
    public final static String METADATA_FIELD_DATA_CONTROL = "data_control";








    /** Value of the decimal Kilo unit */
    private static final long decimalKilo = Numbers.intToLong(1000);
    
    /** Value of the decimal Mega unit */
    private static final long decimalMega = Numbers.mulLong(
                    decimalKilo, decimalKilo);
    
    /** Value of the decimal Giga unit */
    private static final long decimalGiga = Numbers.mulLong(
                    decimalMega, decimalKilo);
    
    /** Value of the decimal Tera unit */
    private static final long decimalTera = Numbers.mulLong(
                    decimalGiga, decimalKilo);
    
    /** Value of the decimal Peta unit */
    private static final long decimalPeta = Numbers.mulLong(
                    decimalTera, decimalKilo);
    
    /** Value of the decimal Exa unit */
    private static final long decimalExa = Numbers.mulLong(
                    decimalPeta, decimalKilo);








    /** Value of the binary Kibi unit */
    private static final long binaryKibi = Numbers.intToLong(1024);
    
    /** Value of the binary Mebi unit */
    private static final long binaryMebi = Numbers.mulLong(
                    binaryKibi, binaryKibi);
    
    /** Value of the binary Gibi unit */
    private static final long binaryGibi = Numbers.mulLong(
                    binaryMebi, binaryKibi);
    
    /** Value of the binary Tebi unit */
    private static final long binaryTebi = Numbers.mulLong(
                    binaryGibi, binaryKibi);
    
    /** Value of the binary Pebi unit */
    private static final long binaryPebi = Numbers.mulLong(
                    binaryTebi, binaryKibi);
    
    /** Value of the binary Exbi unit */
    private static final long binaryExbi = Numbers.mulLong(
                    binaryPebi, binaryKibi);
    





    /** Default content type for an asset */
    public final static String DEFAULT_CONTENT_TYPE_ASSET = "asset";
    





    /** Default content type for a reference data */
    public final static String DEFAULT_CONTENT_TYPE_REFERENCE = "reference";
    





    /** Default content type for a mesh asset */
    public final static String DEFAULT_CONTENT_TYPE_MESH = "mesh";
    




    /** Default content type for a mobile mapping */
    public final static String DEFAULT_CONTENT_TYPE_MOBILE = "mms";

    


    /** Default content type for a UAS mapping */
    public final static String DEFAULT_CONTENT_TYPE_UAS = "uas";

    


    /** Default content type for an indoor mapping */
    public final static String DEFAULT_CONTENT_TYPE_INDOOR = "indoor";

    


    /** Default content type for an oblique mapping */
    public final static String DEFAULT_CONTENT_TYPE_OBLIQUE = "oblique";

    


    /** Default content type for a terrestrial mapping */
    public final static String DEFAULT_CONTENT_TYPE_TERRESTRIAL = "terrestrial";

    








    /** All the know contents types to be verified before upload */
    private static final String[] knownContentTypes = {
        
        // User or technical
        DEFAULT_CONTENT_TYPE_ASSET,
        DEFAULT_CONTENT_TYPE_REFERENCE,
        DEFAULT_CONTENT_TYPE_MESH,
        
        // environement type
        "indoor", "outdoor", "road", "rail", "airborne", "water",
        
        // Platform Type
        "airplane", DEFAULT_CONTENT_TYPE_MOBILE, DEFAULT_CONTENT_TYPE_UAS,
        DEFAULT_CONTENT_TYPE_OBLIQUE, DEFAULT_CONTENT_TYPE_TERRESTRIAL,
        
        "static", "backpack", "handheld", "trolley"
    };








    /** List of the listeners of the CloudUpload */
    private ArrayList<ICloudUploadListener> uploadListeners;
    








    /** List of the listeners of refresh on the CloudUpload */
    private ArrayList<ICloudUploadRefreshListener> refreshListeners;
    







    /** List of the listeners of the sign-in/sign-out of the CloudUpload */
    private ArrayList<ICloudUploadSignListener> signListeners;
    








    /**
     * Return true if a token is in the list of semi-colon separated strings
     * 
     * @param token Token to search
     * @param tokens Token list (null accepted)
     * @return Result
     */
    private static boolean containsToken(
                    String token,
                    String tokens)
    {
        // A null or empty list never contains a token.
        if (tokens == null || Strings.getLength(tokens) == 0)
        {
            return false;
        }

        // Split in an array
        String[] contentTypes = Strings.split(tokens, ";");

        // Find the token in this array
        for (int i = 0; i < contentTypes.length; i++)
        {
            String contentType = contentTypes[i];

            // Tokens are compared with equals, so matching is exact and case-sensitive.
            if (contentType.equals(token))
            {
                return true;
            }
        }

        return false;
    }








    /**
     * Return the content type defined in the data properties.
     * 
     * @param dataProperties Data properties
     * @return The content type, or null if not defined
     */
    public static String getContentType(Properties dataProperties)
    {
        // The content type is read from the "content.type" key given by getPContentType. This is a
        // different key from METADATA_FIELD_CONTENT_TYPE ("content_type"). Null properties or a
        // missing key give null.
        if (dataProperties == null)
        {
            return null;
        }

        // Get the content type
        String type = dataProperties.getProperty(getPContentType(), null);

        return type;
    }








    /**
     * Gets the p content type.
     *
     * @return the p content type
     */
    public static String getPContentType()
    {
        return "content.type";
    }








    /**
     * Return true if a mobile mapping is defined in the data properties.
     * A missing or empty content type counts as a mobile mapping.
     * 
     * @param dataProperties Data properties
     * @return Result
     */
    public static boolean checkMobileMapping(Properties dataProperties)
    {
        // Get the content type
        String contentType = getContentType(dataProperties);

        // Mobile mapping is the default, so a missing or empty content type counts as mobile. The
        // other check methods return false in that case because containsToken does.
        if (contentType == null || Strings.getLength(contentType) == 0)
        {
            return true;
        }

        // Analyze the string
        return containsToken("mms", contentType);
    }








    /**
     * Return true if a UAS mapping is defined in the data properties.
     * 
     * @param dataProperties Data properties
     * @return Result
     */
    public static boolean checkUASMapping(Properties dataProperties)
    {
        // Get the content type
        String contentType = getContentType(dataProperties);

        // Analyze the string
        return containsToken("uas", contentType);
    }








    /**
     * Check if the content is 'indoor'
     *
     * @param dataProperties the data properties
     * @return true, if successful
     */
    public static boolean checkIndoorMapping(Properties dataProperties)
    {
        // Get the content type
        String contentType = getContentType(dataProperties);

        // Analyze the string
        return containsToken("indoor", contentType);
    }








    /**
     * Check if the content is 'oblique'
     *
     * @param dataProperties the data properties
     * @return true, if successful
     */
    public static boolean checkObliqueMapping(Properties dataProperties)
    {
        // Get the content type
        String contentType = getContentType(dataProperties);

        // Analyze the string
        return containsToken("oblique", contentType);
    }








    /**
     * Check if the content is 'terrestrial'
     *
     * @param dataProperties the data properties
     * @return true, if successful
     */
    public static boolean checkTerrestrialMapping(Properties dataProperties)
    {
        // Get the content type
        String contentType = getContentType(dataProperties);

        // Analyze the string
        return containsToken("terrestrial", contentType);
    }








    /**
     * Get the Tags from the Metadata properties.
     * The tags are removed from these metadata.
     * 
     * @param uploadProperties the upload resource properties
     * @return The tags
     */
    public static ArrayList<String> getTagsFromMetadataAndRemove(
        Properties uploadProperties)
    {
        if (uploadProperties == null)
        {
            return null;
        }

        // String
        Object objectTags = uploadProperties.get(METADATA_FIELD_TAGS);

        // get is used rather than getProperty, so a value of any type is accepted through
        // toString. The result is null both for null properties and for absent tags. The tags key
        // is removed only when tags were found.
        if (objectTags == null)
        {
            return null;
        }

        // Get
        ArrayList<String> tags = TagsManager.splitTags(objectTags.toString());

        // Remove
        uploadProperties.remove(METADATA_FIELD_TAGS);

        return tags;

    }








    /**
     * Removes the tags from the metadata.
     *
     * @param uploadProperties the upload resource properties
     */
    public static void removeTagsFromMetadata(Properties uploadProperties)
    {
        // Null properties are ignored. Removing an absent key does nothing.
        if (uploadProperties == null)
        {
            return;
        }
        uploadProperties.remove(METADATA_FIELD_TAGS);
    }








    /**
     * Return true if this content type is an asset
     * 
     * @param contentType Content type
     * @return Result
     */
    public static boolean isAssetContentType(String contentType)
    {
        // The comparison is exact and case-sensitive, and null is never an asset.
        if (contentType == null)
        {
            return false;
        }

        return contentType.equals(DEFAULT_CONTENT_TYPE_ASSET);
    }








    /**
     * Return true if this content type is a reference data
     * 
     * @param contentType Content type
     * @return Result
     */
    public static boolean isReferenceContentType(String contentType)
    {
        // The comparison is exact and case-sensitive, and null is never reference data.
        if (contentType == null)
        {
            return false;
        }

        return contentType.equals(DEFAULT_CONTENT_TYPE_REFERENCE);
    }








    /**
     * Gets the label from a defaultContentType
     * 
     * @param defaultContentType the default content type
     * @return the label from default content type
     */
    public static String getLabelFromDefaultContentType(
        String defaultContentType)
    {
        if (defaultContentType == null)
        {
            return "";
        }
        // "uas" is labelled "aerial" here, while its internal name below stays "uas". Null or any
        // other content type gives "".
        if (defaultContentType.equals(DEFAULT_CONTENT_TYPE_MOBILE))
        {
            return "mobile";
        }
        if (defaultContentType.equals(DEFAULT_CONTENT_TYPE_UAS))
        {
            return "aerial";
        }
        if (defaultContentType.equals(DEFAULT_CONTENT_TYPE_INDOOR))
        {
            return "indoor";
        }
        if (defaultContentType.equals(DEFAULT_CONTENT_TYPE_OBLIQUE))
        {
            return "oblique";
        }
        if (defaultContentType.equals(DEFAULT_CONTENT_TYPE_TERRESTRIAL))
        {
            return "terrestrial";
        }

        return "";
    }








    /**
     * Gets the internal name from a defaultContentType
     * 
     * @param defaultContentType the default content type
     * @return the internal name from default content type
     */
    public static String getInternNameFromDefaultContentType(
        String defaultContentType)
    {
        if (defaultContentType == null)
        {
            return "";
        }
        // "mms" maps to the internal name "mobile". Null or any other content type gives "".
        if (defaultContentType.equals(DEFAULT_CONTENT_TYPE_MOBILE))
        {
            return "mobile";
        }
        if (defaultContentType.equals(DEFAULT_CONTENT_TYPE_UAS))
        {
            return "uas";
        }
        if (defaultContentType.equals(DEFAULT_CONTENT_TYPE_INDOOR))
        {
            return "indoor";
        }
        if (defaultContentType.equals(DEFAULT_CONTENT_TYPE_OBLIQUE))
        {
            return "oblique";
        }
        if (defaultContentType.equals(DEFAULT_CONTENT_TYPE_TERRESTRIAL))
        {
            return "terrestrial";
        }

        return "";
    }








    /**
     * Gets the image icon from a defaultContentType
     * 
     * @param defaultContentType the default content type
     * @return the image icon from default content type
     */
    public static ImageIcon getMappingGroupIcon(String defaultContentType)
    {
        // Null and unrecognised content types both get the mobile mapping icon.
        if (defaultContentType == null)
        {
            return Resources.getImageIcon("DSItem-mobile-mapping.png");
        }
        if (defaultContentType.equals(DEFAULT_CONTENT_TYPE_MOBILE))
        {
            return Resources.getImageIcon("DSItem-mobile-mapping.png");
        }
        if (defaultContentType.equals(DEFAULT_CONTENT_TYPE_UAS))
        {
            return Resources.getImageIcon("DSItem-uas-mapping.png");
        }
        if (defaultContentType.equals(DEFAULT_CONTENT_TYPE_INDOOR))
        {
            return Resources.getImageIcon("DSItem-indoor-mapping.png");
        }
        if (defaultContentType.equals(DEFAULT_CONTENT_TYPE_OBLIQUE))
        {
            return Resources.getImageIcon("DSItem-oblique-mapping.png");
        }
        if (defaultContentType.equals(DEFAULT_CONTENT_TYPE_TERRESTRIAL))
        {
            return Resources.getImageIcon("DSItem-terrestrial-mapping.png");
        }

        return Resources.getImageIcon("DSItem-mobile-mapping.png");
    }








    /**
     * Gets the description of a metadata field.
     *
     * @param field the field
     * @return the metadata description
     */
    public static String getMetadataDescription(String field)
    {
        // *********************************************
        // Gobal

        // If error
        if (field == null)
        {
            // A null field gives "error". Any field not matched below falls through and is
            // returned unchanged as its own description. The prefix tests come after all exact
            // matches.
            return "error";
        }

        // Content Type
        if (field.equals(METADATA_FIELD_CONTENT_TYPE))
        {
            return "Content Type";
        }

        // Resource_created_by
        if (field.equals(METADATA_FIELD_RESOURCE_CREATED_BY))
        {
            return "Created By";
        }

        // Resource_last_updated_by
        if (field.equals(METADATA_FIELD_RESOURCE_LAST_UPDATED_BY))
        {
            return "Last Updated By";
        }

        // Collection job
        if (field.equals(METADATA_FIELD_COLLECTION_JOB))
        {
            return "Collection Job";
        }

        // Collection comment
        if (field.equals(METADATA_FIELD_COLLECTION_COMMENT))
        {
            return "Collection Comment";
        }

        // Copyright
        if (field.equals(METADATA_FIELD_COPYRIGHT))
        {
            return "Copyright";
        }

        // Copyright URL
        if (field.equals(METADATA_FIELD_COPYRIGHT_URL))
        {
            return "Copyright URL";
        }

        // Collection date
        if (field.equals(METADATA_FIELD_COLLECTION_DATE_START))
        {
            return "Collection Start Date";
        }
        if (field.equals(METADATA_FIELD_COLLECTION_DATE_STOP))
        {
            return "Collection Stop Date";
        }

        // Collection vehicle
        if (field.equals(METADATA_FIELD_COLLECTION_VEHICLE))
        {
            return "Collection Vehicle";
        }

        // Collection system
        if (field.equals(METADATA_FIELD_COLLECTION_SYSTEM))
        {
            return "Collection System";
        }

        // Collection driver
        if (field.equals(METADATA_FIELD_COLLECTION_DRIVER))
        {
            return "Collection Driver";
        }

        // Collection operator
        if (field.equals(METADATA_FIELD_COLLECTION_OPERATOR))
        {
            return "Collection Operator";
        }

        // Collection timezone
        if (field.equals(METADATA_FIELD_COLLECTION_TIMEZONE))
        {
            return "Collection Timezone";
        }

        // CRS
        if (field.equals(METADATA_FIELD_CRS))
        {
            return "CRS";
        }

        // Tags
        if (field.equals(METADATA_FIELD_TAGS))
        {
            return "Tags";
        }

        // WGS Bounds
        if (field.equals(METADATA_FIELD_WGS_BOUNDS_MINX))
        {
            return "WGS bounds Min X";
        }
        if (field.equals(METADATA_FIELD_WGS_BOUNDS_MINY))
        {
            return "WGS bounds Min Y";
        }
        if (field.equals(METADATA_FIELD_WGS_BOUNDS_MINZ))
        {
            return "WGS bounds Min Z";
        }
        if (field.equals(METADATA_FIELD_WGS_BOUNDS_MAXX))
        {
            return "WGS bounds Max X";
        }
        if (field.equals(METADATA_FIELD_WGS_BOUNDS_MAXY))
        {
            return "WGS bounds Max Y";
        }
        if (field.equals(METADATA_FIELD_WGS_BOUNDS_MAXZ))
        {
            return "WGS bounds Max Z";
        }

        // UP

        // Format version
        if (field.equals(METADATA_FIELD_FORMAT_VERSION))
        {
            return "Format version";
        }

        // Last Modified Date,
        if (field.equals(METADATA_FIELD_LAST_MODIFIED_DATE))
        {
            return "Last Modified Date";
        }

        // DataSet maybe a BoxDataSet?
        if (field.equals(METADATA_FIELD_BOX_DATASET))
        {
            return "Box DataSet ?";
        }

        // Thumbnail?
        if (field.equals(METADATA_FIELD_THUMBNAIL))
        {
            return "Thumbnail";
        }

        // Metadata
        if (field.equals(METADATA_FIELD_METADATA_URL))
        {
            return "Metadata URL";
        }

        // Provider
        if (field.equals(METADATA_FIELD_PROVIDER_URL))
        {
            return "Provider URL";
        }

        // Version
        if (field.equals(METADATA_FIELD_VERSION))
        {
            return "Version";
        }

        // Camera Height
        if (field.equals(METADATA_FIELD_CAMERA_HEIGHT))
        {
            return "Camera height";
        }

        // *********************************************
        // Trajectory

        // CRS
        if (field.equals(METADATA_FIELD_TRAJECTORY_CRS))
        {
            return "Trajectory CRS";
        }

        // Length
        if (field.equals(METADATA_FIELD_TRAJECTORY_LENGTH))
        {
            return "Trajectory length";
        }

        // Timestamp
        if (field.equals(METADATA_FIELD_TRAJECTORY_TIMESTAMP))
        {
            return "Trajectory timestamp?";
        }

        // *********************************************
        // Pointcloud

        // CRS
        if (field.equals(METADATA_FIELD_POINTCLOUD_CRS))
        {
            return "Point Cloud CRS";
        }

        // CRS
        if (field.equals(METADATA_FIELD_POINTCLOUD_CRS_HEADER))
        {
            return "CRS Header";
        }

        // Version
        if (field.equals(METADATA_FIELD_POINTCLOUD_VERSION))
        {
            return "Format version";
        }

        // Point count
        if (field.equals(METADATA_FIELD_POINTCLOUD_POINT_COUNT))
        {
            return "Point count";
        }

        // Intensity
        if (field.equals(METADATA_FIELD_POINTCLOUD_INTENSITY))
        {
            return "Attribute intensity ?";
        }

        // RGB
        if (field.equals(METADATA_FIELD_POINTCLOUD_RGB))
        {
            return "Attribute RGB ?";
        }

        // Timestamp
        if (field.equals(METADATA_FIELD_POINTCLOUD_TIMESTAMP))
        {
            return "Attribute timestamp ?";
        }
        if (field.equals(METADATA_FIELD_POINTCLOUD_TIMESTAMP_MIN))
        {
            return "Attribute timestamp min";
        }
        if (field.equals(METADATA_FIELD_POINTCLOUD_TIMESTAMP_MAX))
        {
            return "Attribute timestamp max";
        }

        // Level
        if (field.equals(METADATA_FIELD_POINTCLOUD_LEVEL_COUNT))
        {
            return "Level count";
        }

        // Tile grid origin
        if (field.equals(METADATA_FIELD_POINTCLOUD_TILE_GRID_ORIGIN_X))
        {
            return "Tile grid origin X";
        }
        if (field.equals(METADATA_FIELD_POINTCLOUD_TILE_GRID_ORIGIN_Y))
        {
            return "Tile grid origin Y";
        }
        if (field.equals(METADATA_FIELD_POINTCLOUD_TILE_GRID_ORIGIN_Z))
        {
            return "Tile grid origin Z";
        }

        // Tile size
        if (field.equals(METADATA_FIELD_POINTCLOUD_TILE_SIZE_X))
        {
            return "Tile size X";
        }
        if (field.equals(METADATA_FIELD_POINTCLOUD_TILE_SIZE_Y))
        {
            return "Tile size Y";
        }
        if (field.equals(METADATA_FIELD_POINTCLOUD_TILE_SIZE_Z))
        {
            return "Tile size Z";
        }

        // Level number
        if (field.startsWith(METADATA_FIELD_POINTCLOUD_LEVEL_NUMBER_PREFIX))
        {
            // Numbers
            String num = field.replace(
                METADATA_FIELD_POINTCLOUD_LEVEL_NUMBER_PREFIX, "");
            // Single-digit level numbers are zero-padded. "pointcloud_level_number_3" gives "Level
            // 03" and "pointcloud_level_number_12" gives "Level 12". replace removes every
            // occurrence of the prefix, not only the leading one.
            if (num.trim().length() == 1)
            {
                num = "0" + num;
            }

            return "Level " + num;
        }

        // Classification count
        if (field.equals(METADATA_FIELD_POINTCLOUD_CLASSIFICATION_NUMBER))
        {
            // The exact key "pointcloud_classification_number" is labelled "Classification count".
            // Keys that start with the classification count prefix are labelled by class title
            // below.
            return "Classification count";
        }

        // Classification number
        if (field
            .startsWith(METADATA_FIELD_POINTCLOUD_CLASSIFICATION_COUNT_PREFIX))
        {
            // Numbers
            String num = field.replace(
                METADATA_FIELD_POINTCLOUD_CLASSIFICATION_COUNT_PREFIX, "");

            // Try to get the title in the documentated classes
            String title = PointCloudUtils.getClassTitle(num);
            // The text after the prefix is passed to getClassTitle as a string, and its result is
            // returned as is.
            return title;
        }

        // *********************************************
        // Panorama

        // CRS
        if (field.equals(METADATA_FIELD_PANORAMA_CRS))
        {
            return "Panorama CRS";
        }

        // position count
        if (field.equals(METADATA_FIELD_PANORAMA_POSITION_COUNT))
        {
            return "Panorama position count";
        }

        // Timestamp
        if (field.equals(METADATA_FIELD_PANORAMA_TIMESTAMP))
        {
            return "Panorama timestamp?";
        }

        // *********************************************
        // Planar

        // CRS
        if (field.equals(METADATA_FIELD_PLANAR_CRS))
        {
            return "Planar CRS";
        }

        // position count
        if (field.equals(METADATA_FIELD_PLANAR_POSITION_COUNT))
        {
            return "Planar position count";
        }

        // Timestamp
        if (field.equals(METADATA_FIELD_PLANAR_TIMESTAMP))
        {
            return "Planar timestamp?";
        }

        // *********************************************
        // DTM

        // Available
        if (field.equals(METADATA_FIELD_DTM_AVAILABLE))
        {
            return "DTM available?";
        }

        // CRS
        if (field.equals(METADATA_FIELD_DTM_CRS))
        {
            return "DTM CRS";
        }

        // *********************************************
        // Footprints

        // Available
        if (field.equals(METADATA_FIELD_FOOTPRINTS_AVAILABLE))
        {
            return "Footprints available?";
        }

        // Count
        if (field.equals(METADATA_FIELD_FOOTPRINTS_COUNT))
        {
            return "Footprints count";
        }

        // CRS
        if (field.equals(METADATA_FIELD_FOOTPRINTS_CRS))
        {
            return "Footprints CRS";
        }

        // *********************************************
        // Ortho

        // Available
        if (field.equals(METADATA_FIELD_ORTHO_AVAILABLE))
        {
            return "Ortho available?";
        }

        // CRS
        if (field.equals(METADATA_FIELD_ORTHO_CRS))
        {
            return "Ortho CRS";
        }

        // *********************************************
        // Mesh

        // Available
        if (field.equals(METADATA_FIELD_MESH_AVAILABLE))
        {
            return "Mesh available?";
        }

        // CRS
        if (field.equals(METADATA_FIELD_MESH_CRS))
        {
            return "Mesh CRS";
        }

        // *********************************************
        // Images

        // Suffix Count
        if (field.equals(METADATA_FIELD_SUFFIX_IMAGE_COUNT))
        {
            return "Suffix Image count";
        }

        // *********************************************
        // Asset

        // Object count
        if (field.equals(METADATA_FIELD_OBJECT_COUNT))
        {
            return "Object count";
        }

        // Object point count
        if (field.equals(METADATA_FIELD_OBJECT_POINT_COUNT))
        {
            return "Point count";
        }

        // Object line count
        if (field.equals(METADATA_FIELD_OBJECT_LINE_COUNT))
        {
            return "Line count";
        }

        // Object Area count
        if (field.equals(METADATA_FIELD_OBJECT_AREA_COUNT))
        {
            return "Area count";
        }

        // Object Spatial Type
        if (field.equals(METADATA_FIELD_OBJECT_SPATIAL_TYPE))
        {
            return "Object Spatial Type";
        }

        // *********************************************
        // Panoramic

        // Pixel Size
        if (field.equals(METADATA_FIELD_PIXELSIZE))
        {
            return "Pixelsize";
        }

        // *********************************************
        // Upload resource

        // Image Count
        if (field.equals(METADATA_FIELD_IMAGE_COUNT))
        {
            return "Image count";
        }

        // Type
        if (field.equals(METADATA_FIELD_TYPE))
        {
            return "Type";
        }

        // Files
        if (field.equals(METADATA_FIELD_FILES))
        {
            return "Number of files";
        }

        // Volume
        if (field.equals(METADATA_FIELD_VOLUME_SIZE))
        {
            return "Volume";
        }

        // Can be upload
        if (field.equals(METADATA_FIELD_CAN_BE_UPLOAD))
        {
            return "Can be upload?";
        }

        // Check date
        if (field.equals(METADATA_FIELD_CHECK_DATE))
        {
            return "Check date";
        }

        // Check reason
        if (field.equals(METADATA_FIELD_CHECK_REASON))
        {
            return "Check reason";
        }

        // Data control
        if (field.equals(METADATA_FIELD_DATA_CONTROL))
        {
            return "Data control";
        }

        // Unknown data field
        return field;
    }








    /**
     * Gets the file.
     *
     * @param dataFile the data file
     * @param extension the extension replacing the data file's one
     * @return the file
     */
    public static File getFile(String dataFile, String extension)
    {
        // The path is dataFile with its extension replaced by the given one. Building the File
        // does not require it to exist.
        File file = new File(Files.replaceExtension(dataFile, extension));
        return file;
    }








    /**
     * Check file.
     *
     * @param dataFile the data file
     * @param extension the extension replacing the data file's one
     * @return true, if successful
     */
    public static boolean checkFile(String dataFile, String extension)
    {
        // Check if the file exists
        File file = getFile(dataFile, extension);
        // Only existence is tested. A directory at that path also counts as present.
        if (!file.exists())
        {
            return false;
        }

        // Okay
        return true;
    }








    /**
     * Returns the multiplier of the storage unit.
     *
     * @return 1024 if the binary storage unit is set, 1000 if its decimal.
     */
    public static long getSizeMultiplier()
    {

        // The preference is read at every call, so a change of storage unit applies from the next
        // call.
        if (Start.hasStorageUnitBinary()) // binary
        {
            return binaryKibi;
        }
        else
        {
            return decimalKilo;
        }
    }








    /**
     * Change the file size in byte to something understandable for the user,
     * using his preferences. This allows to display the size of the file like
     * 183.5 kilobyte or 186290 byte of file.
     *
     * @param fileSize the file size that need to be translated into
     *            understandable value.
     * @return A formated String.
     */
    public static String getFileSizeRepresentation(long fileSize)
    {
        // Construction of the physical representation
        long[] possibleUnitSize =
            {
                decimalExa, decimalPeta, decimalTera, decimalGiga, decimalMega, decimalKilo, 1};

        // The binary array must stay parallel to possibleUnitName and keep its descending order.
        // The names are the same in both modes, so binary sizes are still labelled KB, MB and so
        // on. 10^18 and 2^60 both fit in a long, so EB is the largest unit a long size can reach.
        if (Start.hasStorageUnitBinary())
        {
            possibleUnitSize =
                new long[]
                    {
                        binaryExbi, binaryPebi, binaryTebi, binaryGibi,
                        binaryMebi, binaryKibi, 1};
        }

        String[] possibleUnitName =
            {"EB", "PB", "TB", "GB", "MB", "KB", "B"};

        String result = null;

        // Zero and negative sizes log an error and return "0" with no unit name.
        if (fileSize < 1)
        {
            // Error. The fileSize should be positive.
            Message.printError("CloudUploadManager", "Invalid file size: "
                + fileSize);
            result = "0";
        }
        else
        {
            // Loop, it should stop when a result is found.
            for (int i = 0; i < possibleUnitSize.length; i++)
            {
                // The size of the unit to test.
                long unit = possibleUnitSize[i];
                // The name of the unit to test.
                String unitName = possibleUnitName[i];
                // Units run from largest to smallest, so the first unit not larger than the size
                // is chosen. The last unit is 1, so any size of at least 1 finds a unit, and the
                // result is never null on this branch.
                if (fileSize < unit)
                {
                    continue;
                }
                // The right unit is found!
                double displayedValue = fileSize;
                if (unit > 1)
                {
                    // Example: 186290 bytes gives 186290 / 1000 = 186.29, shown as "186.3 KB" in
                    // decimal mode. In binary mode it gives 186290 / 1024 ≈ 181.92, shown as
                    // "181.9 KB".
                    displayedValue = ((double)fileSize) / unit;
                }
                // The pattern groups thousands and keeps at most one decimal, with separators from
                // the default locale. 1500 bytes in decimal mode gives "1.5 KB". 999 bytes falls
                // through to unit 1 and gives "999 B".
                DecimalFormat df = new DecimalFormat("#,##0.#");
                String stringValue = df.format(displayedValue);
                result = stringValue + " " + unitName;
                break;
            }
        }

        return result;
    }








    /**
     * From a true/false text, return a display text for user
     * 
     * @param trueFalseText trueFalse
     * @return yes/no
     */
    public static String checkFalseOrTrue(String trueFalseText)
    {
        if (trueFalseText == null)
        {
            // Null is passed through as null. "true" and "false" are matched ignoring case, and
            // any other text is returned unchanged.
            return trueFalseText;
        }
        else if (trueFalseText.equalsIgnoreCase("true"))
        {
            return "yes";
        }
        else if (trueFalseText.equalsIgnoreCase("false"))
        {
            return "no";
        }
        return trueFalseText;
    }








    /**
     * Copy related property into the metadata properties
     *
     * @param glassbox the glassbox properties
     * @param glassboxField the glassbox field
     * @param metadata the metadata properties
     * @param metadataField the metadata field
     */
    private static void copyProperty(Properties glassbox, String glassboxField,
        Properties metadata, String metadataField)
    {
        // If value
        String value = glassbox.getProperty(glassboxField, null);
        // An absent glassbox key leaves any existing metadata value in place rather than clearing
        // it.
        if (value == null)
        {
            return;
        }

        // Set property
        metadata.setProperty(metadataField, value);
    }








    /**
     * Sets the metadata properties.
     * 
     * @param glassboxProperties the glassbox properties
     * @param metadataProperties the metadata properties
     */
    public static void setMetadataProperties(Properties glassboxProperties,
        Properties metadataProperties)
    {
        // If either set is null nothing is copied. Otherwise only keys present in the glassbox
        // properties are written.
        if (glassboxProperties == null || metadataProperties == null)
        {
            return;
        }

        // Job and Comment
        copyProperty(glassboxProperties, "metadata_type_job", metadataProperties, METADATA_FIELD_COLLECTION_JOB);
        copyProperty(glassboxProperties, "metadata_type_comment", metadataProperties, METADATA_FIELD_COLLECTION_COMMENT);

        // Copyright
        copyProperty(glassboxProperties, "metadata_type_copyright", metadataProperties,METADATA_FIELD_COPYRIGHT);
        copyProperty(glassboxProperties, "metadata_type_copyright_url", metadataProperties,METADATA_FIELD_COPYRIGHT_URL);

        // Collection date
        copyProperty(glassboxProperties, "metadata_type_collection_date", metadataProperties,METADATA_FIELD_COLLECTION_DATE_START);
        // The glassbox key "metadata_type_collection_date" fills the start date, and this one
        // fills the stop date.
        copyProperty(glassboxProperties, "metadata_type_collection_date_stop", metadataProperties,METADATA_FIELD_COLLECTION_DATE_STOP);

        // Collection vehicle etc...
        copyProperty(glassboxProperties, "metadata_type_collection_vehicle", metadataProperties,METADATA_FIELD_COLLECTION_VEHICLE);
        copyProperty(glassboxProperties, "metadata_type_collection_system", metadataProperties,METADATA_FIELD_COLLECTION_SYSTEM);
        copyProperty(glassboxProperties, "metadata_type_collection_driver", metadataProperties,METADATA_FIELD_COLLECTION_DRIVER);
        copyProperty(glassboxProperties, "metadata_type_collection_operator", metadataProperties,METADATA_FIELD_COLLECTION_OPERATOR);
        copyProperty(glassboxProperties, "metadata_type_collection_timezone", metadataProperties,METADATA_FIELD_COLLECTION_TIMEZONE);
    }








    /**
     * Sets the wgs bounds to properties.
     *
     * @param crsBounds the spatial bounds
     * @param properties the properties
     */
    public static void setWgsBoundsToProperties(CRSSpatialBounds crsBounds,
        Properties properties)
    {
        // Null bounds leave the properties untouched. When bounds are given, properties must be
        // non-null.
        if (crsBounds == null)
        {
            return;
        }

        // Rebuild bounds in WGS84
        CRSSpatialBounds wgsBounds = crsBounds.transformTo("4326");
        // The bounds are first transformed to EPSG:4326 (WGS 84), so all six values are in that
        // CRS. Each value is stored using Java's default string conversion.
        SpatialBounds spatialBounds = wgsBounds.getBounds();

        properties.setProperty(METADATA_FIELD_WGS_BOUNDS_MINX, spatialBounds.getMinX() + "");
        properties.setProperty(METADATA_FIELD_WGS_BOUNDS_MINY, spatialBounds.getMinY() + "");
        properties.setProperty(METADATA_FIELD_WGS_BOUNDS_MINZ, spatialBounds.getMinZ() + "");
        properties.setProperty(METADATA_FIELD_WGS_BOUNDS_MAXX, spatialBounds.getMaxX() + "");
        properties.setProperty(METADATA_FIELD_WGS_BOUNDS_MAXY, spatialBounds.getMaxY() + "");
        properties.setProperty(METADATA_FIELD_WGS_BOUNDS_MAXZ, spatialBounds.getMaxZ() + "");
    }











    /**
     * Constructor
     */
    public CloudUploadManager()
    {
        // Each manager owns its own three listener lists, and every list starts empty.
        uploadListeners = new ArrayList<ICloudUploadListener>();
        refreshListeners = new ArrayList<ICloudUploadRefreshListener>();
        signListeners = new ArrayList<ICloudUploadSignListener>();
    }








    /**
     * Add a listener.
     *
     * @param listener the listener to add
     */
    public final void addUploadListener(ICloudUploadListener listener)
    {
        // Verify if the listener is already present
        if (!uploadListeners.contains(listener))
        {
            // Duplicates, as judged by equals, are ignored, so a listener is called at most once
            // per event.
            uploadListeners.add(listener);
        }
    }








    /**
     * Remove a listener.
     *
     * @param listener the listener to remove
     */
    public final void removeUploadListener(ICloudUploadListener listener)
    {
        // Removing a listener that was never added does nothing.
        uploadListeners.remove(listener);
    }








    /**
     * Call the getUploadResources in the listeners and return the answer.
     * 
     * @param defaultContentType the default content type
     * @param stopJobs True if the jobs must be stopped before the end of the
     *            process.
     * @return the upload resources
     */
    public final UploadResource[] getUploadResources(String defaultContentType,
        boolean stopJobs)
    {
        ICloudUploadListener listener;
        UploadResource[] resources;
        for (int i = 0; i < uploadListeners.size(); i++)
        {
            // Listener
            listener = uploadListeners.get(i);
            resources = listener.getUploadResources(defaultContentType, stopJobs);
            // The first non-null array wins, and the remaining listeners are not called.
            if (resources != null)
            {
                return resources;
            }
        }

        // Callers always get an array, empty when no listener answers.
        return new UploadResource[0];
    }








    /**
     * Get the metadata.
     *
     * @param path the folder path
     * @param dataType DataType of the Upload resource
     * @param defaultContentType the default content type of the mapping
     * @return the metadata
     */
    public final Properties getMetaData(String path, String dataType,
        String defaultContentType)
    {
        ICloudUploadListener listener;
        Properties metaData;
        for (int i = 0; i < uploadListeners.size(); i++)
        {
            // Listener
            listener = uploadListeners.get(i);

            metaData = listener.getMetaData(path, dataType,
                defaultContentType);

            // The first listener that returns non-null metadata wins, and later listeners are not
            // asked.
            if (metaData != null)
            {
                // Check Content Type
                String contentTypes = metaData.getProperty(METADATA_FIELD_CONTENT_TYPE, null);
                if (contentTypes != null)
                {
                    Message.print(CloudUploadManager.class.getSimpleName(),
                        "Content types before check : " + contentTypes);

                    // Only a content type supplied by a listener is filtered. The filtered value
                    // is written back, so a list made only of unknown types is stored as "".
                    contentTypes = checkContentTypes(contentTypes);

                    Message.print(CloudUploadManager.class.getSimpleName(),
                        "Content types after check : " + contentTypes);

                    // Reset
                    metaData.setProperty(METADATA_FIELD_CONTENT_TYPE,
                        contentTypes);
                }

                return metaData;
            }
        }

        // Nothing
        Properties metadata = new Properties();

        // On this fallback path the default content type is stored without filtering. A null
        // default leaves the key absent.
        if (defaultContentType != null)
        {
            metadata.setProperty(METADATA_FIELD_CONTENT_TYPE, defaultContentType);
        }

        return metadata;
    }








    /**
     * Keeps only the known content types of a string of contentTypes.
     *
     * @param contentTypes the content types
     * @return the string
     */
    private String checkContentTypes(String contentTypes)
    {
        // Some times, null or empty
        if (contentTypes == null || contentTypes.trim().length() == 0)
        {
            // Null or blank input comes back unchanged.
            return contentTypes;
        }

        // Separate into a list
        String[] array = contentTypes.split(";");

        // String to return
        String correctContentTypes = "";

        // Keep only the known content types
        for (int i = 0; i < array.length; i++)
        {
            // Content Type
            String contentType = array[i];

            // Verify this content type is really known
            boolean contains = false;

            // Matching ignores case, but a kept token keeps its original spelling, so "MMS" stays
            // "MMS".
            for (int j = 0; j < knownContentTypes.length; j++)
            {
                if (knownContentTypes[j].equalsIgnoreCase(contentType))
                {
                    contains = true;
                    break;
                }
            }

            // If contains, add the content type
            if (contains)
            {
                // Known types are never blank, so this test is only true before the first append.
                // Example: "MMS;foo;road" becomes "MMS;road". If no token is known the result is
                // "", not null. Empty tokens from ";;" match no known type and are dropped.
                if (correctContentTypes.trim().length() == 0)
                {
                    correctContentTypes += contentType;
                }
                else
                {
                    correctContentTypes += ";" + contentType;
                }
            }
        }

        return correctContentTypes;
    }








    /**
     * Resource registered in the data manager.
     *
     * @param glassboxPath the glassbox path
     * @param dataPath the data path
     * @param dataType DataType of the Upload resource
     * @param contentType the content type
     */
    public final void resourceRegistered(String glassboxPath, String dataPath,
        String dataType, String contentType)
    {
        ICloudUploadListener listener;
        // Unlike getUploadResources, every upload listener is called here, in registration order.
        // The loop reads the size on each pass, so a listener added during dispatch is also
        // called.
        for (int i = 0; i < uploadListeners.size(); i++)
        {
            // Listener
            listener = uploadListeners.get(i);
            listener.resourceRegistered(glassboxPath, dataPath, dataType,
                contentType);
        }
    }








    /**
     * Show a mapping, asset in the data manager.
     *
     * @param asset true if this resouce is an asset, false if its a file
     * @param filePath the path of the file
     * @param dataType DataType of the Upload resource
     */
    public final void showResource(boolean asset, String filePath,
        String dataType)
    {
        ICloudUploadListener listener;
        for (int i = 0; i < uploadListeners.size(); i++)
        {
            // Listener
            listener = uploadListeners.get(i);
            // Every upload listener is asked to show the resource, not only the first.
            listener.showResource(asset, filePath, dataType);
        }
    }








    /**
     * Add a listener.
     *
     * @param listener the listener to add
     */
    public final void addRefreshListener(ICloudUploadRefreshListener listener)
    {
        // Verify if the listener is already present
        if (!refreshListeners.contains(listener))
        {
            // Duplicates, as judged by equals, are ignored.
            refreshListeners.add(listener);
        }
    }








    /**
     * Refresh the upload.
     */
    public final void refreshUploadResources()
    {
        ICloudUploadRefreshListener listener;
        for (int i = 0; i < refreshListeners.size(); i++)
        {
            // Listener
            listener = refreshListeners.get(i);
            // Every refresh listener is called, in registration order.
            listener.refreshUploadResources();
        }
    }








    /**
     * Add a listener.
     *
     * @param listener the listener to add
     */
    public final void addUploadSignListener(ICloudUploadSignListener listener)
    {
        // Verify if the listener is already present

        if (!signListeners.contains(listener))
        {
            // Duplicates, as judged by equals, are ignored.
            signListeners.add(listener);
        }
    }








    /**
     * Remove a listener.
     *
     * @param listener the listener to remove
     */
    public final void removeUploadSignListener(ICloudUploadSignListener listener)
    {
        // Removing a listener that was never added does nothing.
        signListeners.remove(listener);
    }








    /**
     * Inform the sign in/out listeners that a sign may be done.
     *
     * @param signIn if the user is signIn
     */
    public final void informSignInOutListeners(boolean signIn)
    {
        Message.print(CloudUploadManager.class.getSimpleName(),
            "Inform sign-in/sign-out listeners : " + signIn);
        ICloudUploadSignListener listener;
        for (int i = 0; i < signListeners.size(); i++)
        {
            // Listener
            listener = signListeners.get(i);
            // Each listener receives exactly one call, signedIn or signedOut, chosen by the flag.
            if (signIn)
            {
                listener.signedIn();
            }
            else
            {
                listener.signedOut();
            }
        }
    }
}
