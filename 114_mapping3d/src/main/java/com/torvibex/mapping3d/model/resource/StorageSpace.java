package com.torvibex.mapping3d.model.resource;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.datakey.DataKey;

import java.util.Properties;

/**
 * Plain data holder for a storage space: where the files of resources are kept. Its type is
 * "private", "public" or "hybrid"; a hybrid space is served by its own node, described by
 * hybrid_settings (see ServerNode). Fields are public and may be null.
 */
public final class StorageSpace {

    public Long id = null;
    public String code = null;
    public String name = null;
    public String type = null;
    public Properties hybrid_settings = null;

    @Override
    public String toString() {
        return "StorageSpace[id=" + this.id + ",code='" + this.code + "',name='" + this.name + "',type='" + this.type + "']";
    }

    /**
     * Writes the non-null fields as children of root; the hybrid settings become one object.
     *
     * @param root the key to fill
     * @return root
     */
    public DataKey toDataKey(DataKey root) {
        if (this.id != null)    root.addChild(new DataKey("id", this.id.toString()));
        if (this.code != null)  root.addChild(new DataKey("code", this.code));
        if (this.name != null)  root.addChild(new DataKey("name", this.name));
        if (this.type != null)  root.addChild(new DataKey("type", this.type));
        if (this.hybrid_settings != null) {
            DataKey settingsKey = root.addChild(new DataKey("hybrid_settings", ""));
            for (String name : this.hybrid_settings.stringPropertyNames()) {
                settingsKey.addChild(new DataKey(name, this.hybrid_settings.getProperty(name)));
            }
        }
        return root;
    }

    /**
     * Reads a storage space from a key written by toDataKey.
     *
     * @param root the key, or null
     * @return the storage space, or null for a null key
     */
    public static StorageSpace fromDataKey(DataKey root) {
        if (root == null) return null;
        StorageSpace space = new StorageSpace();
        space.id = Numbers.parseLong(root.getChildValue("id", null));
        space.code = root.getChildValue("code", null);
        space.name = root.getChildValue("name", null);
        space.type = root.getChildValue("type", null);
        DataKey settingsKey = root.getChild("hybrid_settings");
        if (settingsKey != null) {
            space.hybrid_settings = new Properties();
            for (DataKey setting : settingsKey.listChildren()) {
                if (setting.getValue() != null) space.hybrid_settings.setProperty(setting.getName(), setting.getValue());
            }
        }
        return space;
    }

    /**
     * Reads a list of storage spaces; a null entry gives null at the same index.
     *
     * @param dataKeyList the keys
     * @return the storage spaces
     */
    public static StorageSpace[] fromDataKeyList(DataKey[] dataKeyList) {
        StorageSpace[] spaces = new StorageSpace[dataKeyList.length];
        for (int i = 0; i < dataKeyList.length; i++) {
            spaces[i] = StorageSpace.fromDataKey(dataKeyList[i]);
        }
        return spaces;
    }
}
