/*
 * Models a publication and converts it to and from the DataKey tree used by the tool library.
 * Scalar fields map one-to-one onto child keys. Tags become a quoted, comma-joined bracket list.
 * Service flags become 1 or 0. Workspace, creator and permissions delegate to those types' own
 * toDataKey and fromDataKey. fromDataKey builds a fresh instance with the no-argument constructor
 * and fills every field it finds; patchUserMode can be called afterwards to give a missing user
 * mode a value.
 */
package com.torvibex.mapping3d.model.publication;

import com.torvibex.mapping3d.model.user.User;
import com.torvibex.mapping3d.model.workspace.Workspace;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.JSON;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;

public final class Publication {

    /**
     * Chosen by patchUserMode when no user mode is set and concurrentUseMax is null or not
     * positive.
     */
    public static final String DEFAULT_USER_MODE = "named";

    public Long id = null;
    public String name, userMode, description, configuration,annotation_data, logoImage,logoUrl,logoType, thumbnailImage;
    public Workspace workspace = null;
    public List<PublicationPermission> publicationPermissions = null;
    public Integer concurrentUseMin = null;
    public Integer concurrentUseMax = null;
    public ArrayList<String> tags;
    public User createdByUser;

    // Service flags
    public Integer is_wfs = 0;
    public Integer is_wfst = 0;
    public Integer is_wms = 0;

    public String allow_ip = null;

    /**
     * Because clear() runs after the field initialisers, every field of a new instance is null,
     * including the 0-initialised flags.
     */
    public Publication() {
        // Set all fields to null
        clear();
    }

    public final void clear() {
        this.id = null;
        this.name = null;
        this.userMode = null;
        this.description = null;
        this.configuration = null;
        this.annotation_data = null;
        this.logoImage = null;
        this.logoUrl = null;
        this.logoType = null;
        this.thumbnailImage = null;
        this.workspace = null;
        this.publicationPermissions = null;
        this.concurrentUseMin = null;
        this.concurrentUseMax = null;
        this.tags = null;
        this.createdByUser = null;
        this.is_wfs = null;
        this.is_wfst = null;
        this.is_wms = null;
        this.allow_ip = null;
    }

    @Override
    public String toString() {
        return "Publication[" + "id=" + this.id + ",name='" + this.name + "']";
    }

    /**
     * Appends children to the given root and returns that same root. Null fields are skipped, so
     * only populated values are written. Calling it twice on one root adds each child twice.
     */
    public DataKey toDataKey(DataKey root) {
        // Write all fields to root child keys
        if (this.id != null)        root.addChild(new DataKey("id", this.id.toString()));
        if (this.name != null)      root.addChild(new DataKey("name", this.name));
        if (this.userMode != null)  root.addChild(new DataKey("user_mode", this.userMode));
        if (this.description != null)       root.addChild(new DataKey("description", this.description));
        if (this.configuration != null)     root.addChild(new DataKey("configuration", this.configuration));
        if (this.annotation_data != null)   root.addChild(new DataKey("annotation_data", this.annotation_data));
        if (this.logoImage != null)         root.addChild(new DataKey("logo_image", this.logoImage));
        if (this.logoUrl != null)           root.addChild(new DataKey("logo_url", this.logoUrl));
        if (this.logoType != null)          root.addChild(new DataKey("logo_type", this.logoType));
        if (this.thumbnailImage != null)    root.addChild(new DataKey("thumbnail_image", this.thumbnailImage));
        // addChild returns the new child, so the user and workspace serialise themselves under a
        // nested key rather than onto root.
        if (this.createdByUser != null)     this.createdByUser.toDataKey(root.addChild(new DataKey("created_by_user", "")));
        if (this.workspace != null)         this.workspace.toDataKey(root.addChild(new DataKey("workspace", "")));

        // Write tags
        if (this.tags != null) {
            List<String> tagList = new ArrayList<String>();
            String tag;
            // Null entries are dropped and the rest are quoted by Strings.quote. For tags a, null,
            // b, two quoted items go into the list, joined with a comma inside square brackets.
            for (Object tagObj : this.tags) if ((tag = (String)tagObj) != null) tagList.add(Strings.quote(tag));
            root.addChild(new DataKey("tags", "[" + Strings.join(tagList.toArray(new String[0]), ",") + "]"));
        }

        // Write concurrent users
        if (this.concurrentUseMin != null)  root.addChild(new DataKey("concurrent_use_min", "" + this.concurrentUseMin));
        if (this.concurrentUseMax != null)  root.addChild(new DataKey("concurrent_use_max", "" + this.concurrentUseMax));

        // Write service flags
        if (this.is_wfs != null)    root.addChild(new DataKey("is_wfs", "" + this.is_wfs));
        if (this.is_wfst != null)   root.addChild(new DataKey("is_wfst", "" + this.is_wfst));
        if (this.is_wms != null)    root.addChild(new DataKey("is_wms", "" + this.is_wms));

        // The value is written as-is; fromDataKey reads it back without parsing.
        if (this.allow_ip != null)  root.addChild(new DataKey("allow_ip", "" + this.allow_ip));

        // Write permissions
        DataKey permissionsKey;
        List<DataKey> publicationPermissionsKeys = null;
        // Each permission gets its own publication_permission child. JSON.setArrayListValue is
        // then called with those keys, or with null when there is no permission list.
        if (this.publicationPermissions != null) {
            publicationPermissionsKeys = new ArrayList<DataKey>();
            for (PublicationPermission publicationPermission : this.publicationPermissions) {
                permissionsKey = root.addChild(new DataKey("publication_permission", ""));
                publicationPermission.toDataKey(permissionsKey);
                publicationPermissionsKeys.add(permissionsKey);
            }
        }
        JSON.setArrayListValue(root, "publication_permission", publicationPermissionsKeys);

        return root;
    }

    /**
     * Returns null for a null root; otherwise each field is read from its child key, and absent
     * keys leave the field null, except the service flags.
     */
    public static Publication fromDataKey(DataKey root) {
        if (root == null) return null;

         // Determine fields
        Publication publication = new Publication();
        publication.id = Numbers.parseLong(root.getChildValue("id", null));
        publication.name = root.getChildValue("name", null);
        publication.userMode = root.getChildValue("user_mode", null);
        publication.description = root.getChildValue("description", null);
        publication.configuration = root.getChildValue("configuration", null);
        publication.annotation_data = root.getChildValue("annotation_data", null);
        publication.logoImage = root.getChildValue("logo_image", null);
        publication.logoUrl = root.getChildValue("logo_url", null);
        publication.logoType = root.getChildValue("logo_type", null);
        publication.thumbnailImage = root.getChildValue("thumbnail_image", null);
        publication.workspace = Workspace.fromDataKey(root.getChild("workspace"));

        // Determine concurrent users
        publication.concurrentUseMin = root.getChildValue("concurrent_use_min", null) == null ? null : Integer.parseInt(root.getChildValue("concurrent_use_min", null));
        publication.concurrentUseMax = root.getChildValue("concurrent_use_max", null) == null ? null : Integer.parseInt(root.getChildValue("concurrent_use_max", null));

        // Determine service flags
        publication.is_wfs = Numbers.getBoolean(root.getChildValue("is_wfs", null), false) ? 1 : 0;
        publication.is_wfst = Numbers.getBoolean(root.getChildValue("is_wfst", null), false) ? 1 : 0;
        publication.is_wms = Numbers.getBoolean(root.getChildValue("is_wms", null), false) ? 1 : 0;

        publication.allow_ip = root.getChildValue("allow_ip", null);

        // Determine tags
        DataKey tagKeyList;
        String tagKeyListValue;
        if ((tagKeyListValue = root.getChildValue("tags", null)) != null) {
            try {
                // The list is created before decoding, so if the tag value fails to parse, tags is
                // left as an empty list (or partly filled) rather than null.
                publication.tags = new ArrayList<String>();
                // The stored bracket list is wrapped as the value of an "ids" member so the text
                // decodes as a JSON object; each child value becomes one tag string.
                tagKeyList = JSON.decode("{\"ids\":" + tagKeyListValue + "}");
                for (DataKey tagKey : tagKeyList.listChildren()) publication.tags.add(tagKey.getValue());
            } catch (Exception ex) {
                Message.printError("Publication", ex, "Error parsing resource tags : '" + tagKeyListValue + "'");
            }
        }

        // Determine createdBy
        DataKey createdByUserKey;
        if ((createdByUserKey = root.getChild("created_by_user")) != null) {
            publication.createdByUser = User.fromDataKey(createdByUserKey);
        }

        // Determine permissions
        DataKey[] publicationPermissionKeys;
        // publicationPermissions stays null when the array is absent, which toDataKey treats as no
        // permission list.
        if ((publicationPermissionKeys = JSON.getArrayValueLegacy(root, "publication_permission")) != null) {
            publication.publicationPermissions = new ArrayList<PublicationPermission>();
            for (DataKey publicationPermissionKey : publicationPermissionKeys) {
                publication.publicationPermissions.add(PublicationPermission.fromDataKey(publicationPermissionKey));
            }
        }

        return publication;
    }

    /**
     * Does nothing when a user mode is already present, so it can be called repeatedly.
     */
    public final void patchUserMode() {
        if (this.userMode == null) {
            // Set the default value
            this.userMode = (this.concurrentUseMax != null && this.concurrentUseMax > 0) ? "guest" : Publication.DEFAULT_USER_MODE;
            // Reset the unused values
            this.concurrentUseMin = 0;
            this.concurrentUseMax = 0;
        }
    }

    /**
     * The result has the same length and order as the input; a null input array throws
     * NullPointerException, and a null element becomes a null entry.
     */
    public static Publication[] fromDataKeyList(DataKey[] dataKeyList) {
        Publication[] publications = new Publication[dataKeyList.length];
        for (int i = 0; i < dataKeyList.length; i++) {
            publications[i] = Publication.fromDataKey(dataKeyList[i]);
        }
        return publications;
    }

}
