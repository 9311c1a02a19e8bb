package com.torvibex.mapping3d.model.user;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.JSON;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain data holder for a user group. Its type names the rights the group gives, e.g.
 * "resource_admin" or "resource_uploader". Fields are public and may be null.
 */
public final class UserGroup {

    public Long id = null;
    public String name = null;
    public String type = null;
    /** The members (often holding only their id). */
    public ArrayList<User> users = null;

    @Override
    public String toString() {
        return "UserGroup[id=" + this.id + ",name='" + this.name + "',type='" + this.type + "']";
    }

    /**
     * Writes the non-null fields as children of root.
     *
     * @param root the key to fill
     * @return root
     */
    public DataKey toDataKey(DataKey root) {
        if (this.id != null)    root.addChild(new DataKey("id", this.id.toString()));
        if (this.name != null)  root.addChild(new DataKey("name", this.name));
        if (this.type != null)  root.addChild(new DataKey("type", this.type));
        List<DataKey> userKeys = null;
        if (this.users != null) {
            userKeys = new ArrayList<DataKey>();
            for (User user : this.users) userKeys.add(user.toDataKey(root.addChild(new DataKey("user", ""))));
        }
        JSON.setArrayListValue(root, "user", userKeys);
        return root;
    }

    /**
     * Reads a group from a key written by toDataKey.
     *
     * @param root the key, or null
     * @return the group, or null for a null key
     */
    public static UserGroup fromDataKey(DataKey root) {
        if (root == null) return null;
        UserGroup userGroup = new UserGroup();
        userGroup.id = Numbers.parseLong(root.getChildValue("id", null));
        userGroup.name = root.getChildValue("name", null);
        userGroup.type = root.getChildValue("type", null);
        DataKey[] userKeys = JSON.getArrayValueLegacy(root, "user");
        if (userKeys != null) {
            userGroup.users = new ArrayList<User>();
            for (DataKey userKey : userKeys) userGroup.users.add(User.fromDataKey(userKey));
        }
        return userGroup;
    }
}
