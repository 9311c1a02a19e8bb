package com.torvibex.mapping3d.model.publication;

import com.torvibex.mapping3d.model.user.User;
import com.torvibex.mapping3d.model.user.UserGroup;
import com.torvibex.tool.datakey.DataKey;

/**
 * A right to view a publication, given to one user (scope "user") or to the members of a group
 * (scope "usergroup").
 */
public final class PublicationPermission {

    public String scope = null;
    public User user = null;
    public UserGroup userGroup = null;

    /**
     * Writes the non-null fields as children of root.
     *
     * @param root the key to fill
     * @return root
     */
    public DataKey toDataKey(DataKey root) {
        if (this.scope != null)      root.addChild(new DataKey("scope", this.scope));
        if (this.user != null)       this.user.toDataKey(root.addChild(new DataKey("user", "")));
        if (this.userGroup != null)  this.userGroup.toDataKey(root.addChild(new DataKey("usergroup", "")));
        return root;
    }

    /**
     * Reads a permission from a key written by toDataKey.
     *
     * @param root the key, or null
     * @return the permission, or null for a null key
     */
    public static PublicationPermission fromDataKey(DataKey root) {
        if (root == null) return null;
        PublicationPermission permission = new PublicationPermission();
        permission.scope = root.getChildValue("scope", null);
        permission.user = User.fromDataKey(root.getChild("user"));
        permission.userGroup = UserGroup.fromDataKey(root.getChild("usergroup"));
        return permission;
    }
}
