/*
 * Models a stored data resource and converts it to and from the DataKey tree used by the tool
 * library. It follows the same layout as the other models: nullable fields are written only when
 * set. Storage space, user and organisation are written as nested objects holding just an id. Tags
 * become a quoted bracket list, metadata becomes name/value pairs, and permissions and links
 * delegate to their own types. fromDataKey rebuilds an instance via the constructor. It derives
 * the directory from the file path rather than reading it, and getDataDirectory does the same
 * derivation lazily. A shared static date formatter is kept in GMT.
 */
package com.torvibex.mapping3d.model.resource;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.JSON;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

public final class Resource {

    // System resources
    public final static long SYSTEM_RESOURCE_ID = Numbers.intToLong(-1);
    /**
     * Uses the same "system/" segment that createSystemResource puts into file and directory.
     */
    public final static String SYSTEM_RESOURCE_PREFIX = "<SYSTEMPATH>/system/";
    /**
     * Built during class initialisation, before the MYSQL_DATE_FORMAT initialiser further down
     * runs. The formatter its constructor assigns is then replaced by that initialiser and the
     * static block.
     */
    public final static Resource SYSTEM_RESOURCE = createSystemResource();
    
    public Long id = null;
    public String id2 = null;
    public String name = null;
    public String description = null;
    public String file = null;
    public Long storage_spaceId = null;
    public String storage_space_type = null;
    public String directory = null;
    public String type = null;
    public Long userId = null;
    public Long organisationId = null;
    public Long upload_pct = null;
    public Long num_files = null;
    public Long num_bytes = null;
    public String created_at = null;
    public String modified_at = null;
    public String refreshed_at = null;
    public String status = null;
    public ArrayList<String> tags;
    public String thumbnail_image = null;

    // Service flags
    public Integer is_basemap = 0;
    public Integer is_dem = 0;
    public Integer is_lref = 0;
    public Integer is_wfs = 0;
    public Integer is_wms = 0;

    // resource metadata is stored in a Java Properties object
    public Properties resource_metadata;

    // resource permissions is in an array
    public ArrayList<ResourcePermission> resource_permissions = null;

    /**
     * Null means no link list; fromDataKey fills it only when a resource_link array is present.
     */
    public ArrayList<ResourceLink> resource_links = null;

    /**
     * Values for the status field; nothing in this class reads them.
     */
    public final static String STATUS_NEW = "new";
    public final static String STATUS_UPLOADING = "uploading";
    public final static String STATUS_READY = "ready";
    public final static String STATUS_DELETING = "deleting";
    public final static String STATUS_DELETED = "deleted";

    // Some metadata names
    public final static String METADATA_GROUP_LABEL = "groupLabel";
    public final static String METADATA_GROUP_COLOR = "groupColor";
    public final static String METADATA_GROUP_RESOURCE_IDS = "groupResourceIds";

    /**
     * True only when the resource's type equals one of the two listed strings. A null resource
     * makes the field access throw NullPointerException.
     */
    public static boolean isGroup(Resource resource) {
        return Strings.listContains(new String[]{
            "ogp",
            "omp"
        }, resource.type);
    }

    public static SimpleDateFormat MYSQL_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    static {
        // Runs after the field initialiser above, so the formatter it replaces ends up in GMT.
        MYSQL_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Every construction replaces the shared static formatter with a new one set to GMT. The field
     * initialiser alone leaves it in the JVM default zone; the static block after it sets GMT.
     */
    public Resource() {
        // Create the date format for MySQL friendly dates
        Resource.MYSQL_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Resource.MYSQL_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));

        // Clear fields
        clear();

        // And create the metadata Properties object
        this.resource_metadata = new Properties();
    }

    /**
     * Nulls every field, including resource_metadata, which the constructor recreates right after
     * calling this.
     */
    public final void clear() {
        this.id = null;
        this.id2 = null;
        this.name = null;
        this.description = null;
        this.file = null;
        this.storage_spaceId = null;
        this.storage_space_type = null;
        this.directory = null;
        this.type = null;
        this.userId = null;
        this.organisationId = null;
        this.upload_pct = null;
        this.num_files = null;
        this.num_bytes = null;
        this.created_at = null;
        this.modified_at = null;
        this.refreshed_at = null;
        this.status = null;
        this.tags = null;
        this.thumbnail_image = null;
        this.is_basemap = null;
        this.is_dem = null;
        this.is_lref = null;
        this.is_wfs = null;
        this.is_wms = null;
        this.resource_metadata = null;
        this.resource_permissions = null;
        this.resource_links = null;
    }

    /**
     * Passes through the constructor, so the result has a fresh metadata Properties and null
     * service flags. Only id, storage space 1, name, file and directory are set.
     */
    public static Resource createSystemResource() {
        Resource systemResource = new Resource();
        systemResource.id = Resource.SYSTEM_RESOURCE_ID;
        systemResource.storage_spaceId = 1l;
        systemResource.name = "system";
        systemResource.file = "system/";
        systemResource.directory = "system/";
        return systemResource;
    }

    /**
     * The derived directory is cached in the field, so a later change to file is not reflected
     * until directory is cleared. If the parent of file is "a/b", the result is "a/b/". When both
     * fields are null, null is returned.
     */
    public final String getDataDirectory() {
        // If the directory is null and the file is not, calculate the directory
        if (this.directory == null && this.file != null)
            this.directory = FileSystem.getParentFile(this.file) + "/";
        // Return the directory field
        return this.directory;
    }

    @Override
    public String toString() {
        return ("[Resource:"
                + "id=" + this.id
                + ",id2='" + this.id2
                + "',name='" + this.name
                + "',storage_space=" + this.storage_spaceId
                + ",storage_space_type='" + this.storage_space_type
                + "',file='" + this.file
                + "',type='" + this.type
                + "',basemap=" + this.is_basemap
                + ",dem=" + this.is_dem
                + ",lref=" + this.is_lref
                + "',wfs=" + this.is_wfs
                + ",wms=" + this.is_wms
                + ",userId=" + this.userId
                + ",organisationId=" + this.organisationId
                + ",num_files=" + this.num_files
                + ",num_bytes=" + this.num_bytes
                + ",created_at=" + this.created_at
                + ",modified_at=" + this.modified_at
                + ",refreshed_at=" + this.refreshed_at
                + ",status=" + this.status
                + "]"
        );

    }

    /**
     * Plain concatenation: organisation 7 and resource 42 give "org-7/res-42/data/". A null
     * argument appears as the text "null".
     */
    public static String getDefaultDataLocation(final Long organisationId, final Long resourceId) {
        return "org-" + organisationId + "/res-" + resourceId + "/data/";
    }
    
    /**
     * Appends children to the given root and returns that root; each null field is skipped.
     * directory is not written, because fromDataKey re-derives it from file.
     */
    public DataKey toDataKey(DataKey root) {
        // Write all fields to root child keys
        if (this.id != null)                root.addChild(new DataKey("id", this.id.toString()));
        if (this.id2 != null)               root.addChild(new DataKey("id2", this.id2));
        if (this.name != null)              root.addChild(new DataKey("name", this.name));
        if (this.description != null)       root.addChild(new DataKey("description", this.description));
        // addChild returns the child it added, so the id lands inside a nested storage_space
        // object; fromDataKey reads it back from the same nesting. The user and organisation
        // entries below work the same way.
        if (this.storage_spaceId != null)   root.addChild(new DataKey("storage_space", "")).addChild(new DataKey("id", this.storage_spaceId.toString()));
        if (this.storage_space_type != null) {
                                            root.addChild(new DataKey("storage_space_type", this.storage_space_type));
        }
        if (this.file != null)              root.addChild(new DataKey("file", this.file));
        if (this.type != null)              root.addChild(new DataKey("type", this.type));
        if (this.userId != null)            root.addChild(new DataKey("user", "")).addChild(new DataKey("id", this.userId.toString()));
        if (this.organisationId != null)    root.addChild(new DataKey("organisation", "")).addChild(new DataKey("id", this.organisationId.toString()));
        if (this.upload_pct != null)        root.addChild(new DataKey("upload_pct", this.upload_pct.toString()));
        if (this.num_files != null)         root.addChild(new DataKey("num_files", this.num_files.toString()));
        if (this.num_bytes != null)         root.addChild(new DataKey("num_bytes", this.num_bytes.toString()));
        if (this.created_at != null)        root.addChild(new DataKey("created_at", this.created_at));
        if (this.modified_at != null)       root.addChild(new DataKey("modified_at", this.modified_at));
        if (this.refreshed_at != null)      root.addChild(new DataKey("refreshed_at", this.refreshed_at));
        if (this.status != null)            root.addChild(new DataKey("status", this.status));
        if (this.thumbnail_image != null)   root.addChild(new DataKey("thumbnail_image", this.thumbnail_image));

        // Write tags
        if (this.tags != null) {
            List<String> tagList = new ArrayList<String>();
            String tag;
            // Null tags are dropped before quoting. For a, null and b, only the two quoted items
            // are joined with commas inside square brackets.
            for (Object tagObj : this.tags) if ((tag = (String)tagObj) != null) tagList.add(Strings.quote(tag));
            root.addChild(new DataKey("tags", "[" + Strings.join(tagList.toArray(new String[0]), ",") + "]"));
        }

        // Write the service flags
        if (this.is_basemap != null)        root.addChild(new DataKey("is_basemap", "" + this.is_basemap));
        if (this.is_dem != null)            root.addChild(new DataKey("is_dem", "" + this.is_dem));
        if (this.is_lref != null)           root.addChild(new DataKey("is_lref", "" + this.is_lref));
        if (this.is_wfs != null)            root.addChild(new DataKey("is_wfs", "" + this.is_wfs));
        if (this.is_wms != null)            root.addChild(new DataKey("is_wms", "" + this.is_wms));

        // Write metadata
        DataKey metadataKey;
        List<DataKey> metadataKeys = null;
        if (this.resource_metadata != null) {
            metadataKeys = new ArrayList<DataKey>();
            // Each property becomes its own resource_metadata child holding a name and a value.
            // The order follows stringPropertyNames, which is a Set and so has no defined order.
            for (String name : this.resource_metadata.stringPropertyNames()) {
                metadataKey = root.addChild(new DataKey("resource_metadata", ""));
                metadataKey.addChild(new DataKey("name", name));
                metadataKey.addChild(new DataKey("value", this.resource_metadata.getProperty(name)));
                metadataKeys.add(metadataKey);
            }

        }
        // Called even when metadataKeys is null, which is the case when there is no Properties
        // object; the two lists below are handled the same way.
        JSON.setArrayListValue(root, "resource_metadata", metadataKeys);

        // Write the resource permissions
        DataKey permissionKey;
        List<DataKey> permissionKeys = null;
        if (this.resource_permissions != null) {
            permissionKeys = new ArrayList<DataKey>();
            for (ResourcePermission resourcePermission : this.resource_permissions) {
                permissionKey = root.addChild(new DataKey("resource_permission", ""));
                resourcePermission.toDataKey(permissionKey);
                permissionKeys.add(permissionKey);
            }

        }
        JSON.setArrayListValue(root, "resource_permission", permissionKeys);

        // Write the resource links
        DataKey linkKey;
        List<DataKey> linkKeys = null;
        // Each link serialises itself into its own resource_link child, mirroring how permissions
        // are written above.
        if (this.resource_links != null) {
            linkKeys = new ArrayList<DataKey>();
            for (ResourceLink resourceLink : this.resource_links) {
                linkKey = root.addChild(new DataKey("resource_link", ""));
                resourceLink.toDataKey(linkKey);
                linkKeys.add(linkKey);
            }

        }
        JSON.setArrayListValue(root, "resource_link", linkKeys);

        return root;
    }

    /**
     * Returns null for a null root. The constructor call replaces the shared date formatter with a
     * new GMT one each time, so parsing a list resets it once per element.
     */
    public static Resource fromDataKey(DataKey root) {
        if (root == null) return null;

         // Determine fields
        Resource resource = new Resource();
        // Numbers.parseLong receives null when the child is absent.
        resource.id = Numbers.parseLong(root.getChildValue("id", null));
        resource.id2 = root.getChildValue("id2", null);
        resource.name = root.getChildValue("name", null);
        resource.description = root.getChildValue("description", null);
        // The nested id is read only when a storage_space child exists; otherwise storage_spaceId
        // stays null. The user and organisation ids below follow the same rule.
        if (root.hasChild("storage_space")) resource.storage_spaceId = Numbers.parseLong(root.getChild("storage_space").getChildValue("id", null));
        resource.storage_space_type = root.getChildValue("storage_space_type", null);
        resource.file = root.getChildValue("file", null);
        // Computed eagerly with the same rule as getDataDirectory; a file of null leaves directory
        // null.
        resource.directory = (resource.file == null ? null : FileSystem.getParentFile(resource.file) + "/");
        resource.type = root.getChildValue("type", null);
        if (root.hasChild("user")) resource.userId = Numbers.parseLong(root.getChild("user").getChildValue("id", null));
        if (root.hasChild("organisation")) resource.organisationId = Numbers.parseLong(root.getChild("organisation").getChildValue("id", null));
        resource.upload_pct = Numbers.parseLong(root.getChildValue("upload_pct", null));
        resource.num_files = Numbers.parseLong(root.getChildValue("num_files", null));
        resource.num_bytes = Numbers.parseLong(root.getChildValue("num_bytes", null));
        resource.created_at = root.getChildValue("created_at", null);
        resource.modified_at = root.getChildValue("modified_at", null);
        resource.refreshed_at = root.getChildValue("refreshed_at", null);
        resource.status = root.getChildValue("status", null);
        resource.thumbnail_image = root.getChildValue("thumbnail_image", null);

        // Determine service flags
        resource.is_basemap = Numbers.getBoolean(root.getChildValue("is_basemap", null), false) ? 1 : 0;
        resource.is_dem = Numbers.getBoolean(root.getChildValue("is_dem", null), false) ? 1 : 0;
        resource.is_lref = Numbers.getBoolean(root.getChildValue("is_lref", null), false) ? 1 : 0;
        resource.is_wfs = Numbers.getBoolean(root.getChildValue("is_wfs", null), false) ? 1 : 0;
        resource.is_wms = Numbers.getBoolean(root.getChildValue("is_wms", null), false) ? 1 : 0;

        // Determine tags
        DataKey tagKeyList;
        String tagKeyListValue;
        if ((tagKeyListValue = root.getChildValue("tags", null)) != null) {
            try {
                // The list exists before decoding, so a parse error, which is caught and printed,
                // leaves an empty or partly filled list instead of null.
                resource.tags = new ArrayList<String>();
                // Wrapping the stored bracket list as the "ids" member lets it decode as a JSON
                // object; each child's value becomes a tag.
                tagKeyList = JSON.decode("{\"ids\":" + tagKeyListValue + "}");
                for (DataKey tagKey : tagKeyList.listChildren()) resource.tags.add(tagKey.getValue());
            } catch (Exception ex) {
                Message.printError("Resource", ex, "Error parsing resource tags : '" + tagKeyListValue + "'");
            }
        }

        // Determine resource metadata
        resource.resource_metadata = new Properties();
        DataKey[] metadataKeys;
        DataKey metadataKey;
        // Metadata is always a non-null Properties after this method; it is empty when no
        // resource_metadata array is present. A repeated name keeps the value that comes last.
        if ((metadataKeys = JSON.getArrayValueLegacy(root, "resource_metadata")) != null) {
            String metadataName;
            String metadataValue;
            for (DataKey resourceMetadata : metadataKeys) {
                metadataKey = resourceMetadata;
                // Each metadata entry is expected to carry both a name and a value child.
                metadataName = metadataKey.getChild("name").getValue();
                metadataValue = metadataKey.getChild("value").getValue();
                resource.resource_metadata.setProperty(metadataName, metadataValue);
            }
        }

        // Determine permissions
        DataKey[] resourcePermissionKeys;
        // The permissions and links lists stay null when their arrays are absent, matching the
        // nulls toDataKey skips.
        if ((resourcePermissionKeys = JSON.getArrayValueLegacy(root, "resource_permission")) != null) {
            resource.resource_permissions = new ArrayList<ResourcePermission>();
            for (DataKey resourcePermissionKey : resourcePermissionKeys) {
                resource.resource_permissions.add(ResourcePermission.fromDataKey(resourcePermissionKey));
            }        
        }

        // Determine links
        DataKey[] resourceLinkKeys;
        DataKey resourceLinkKey;
        if ((resourceLinkKeys = JSON.getArrayValueLegacy(root, "resource_link")) != null) {
            resource.resource_links = new ArrayList<ResourceLink>();
            for (DataKey r : resourceLinkKeys) {
                resourceLinkKey = r;
                resource.resource_links.add(ResourceLink.fromDataKey(resourceLinkKey));
            }
        }

        return resource;
    }

    /**
     * Keeps input length and order; a null array throws NullPointerException, and a null element
     * yields a null entry.
     */
    public static Resource[] fromDataKeyList(DataKey[] dataKeyList) {
        Resource[] resources = new Resource[dataKeyList.length];
        for (int i = 0; i < dataKeyList.length; i++) {
            resources[i] = Resource.fromDataKey(dataKeyList[i]);
        }
        return resources;
    }

}
