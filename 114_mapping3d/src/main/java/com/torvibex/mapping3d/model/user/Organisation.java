package com.torvibex.mapping3d.model.user;

import com.torvibex.mapping3d.model.resource.StorageSpace;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.JSON;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain data holder for the organisation of a user, with its storage spaces. Fields are public and
 * may be null.
 */
public final class Organisation {

    public Long id = null;
    public String name = null;
    public String status = null;
    public String country = null;
    public String website = null;
    /** The URL of the organisation logo. */
    public String avatar = null;
    public Boolean payments_ok = null;
    /** The storage the organisation may use, in bytes. */
    public Long storage_amount = null;
    public StorageSpace default_storage_space = null;
    public ArrayList<StorageSpace> storage_space = null;

    @Override
    public String toString() {
        return "Organisation[id=" + this.id + ",name='" + this.name + "']";
    }

    /**
     * Writes the non-null fields as children of root.
     *
     * @param root the key to fill
     * @return root
     */
    public DataKey toDataKey(DataKey root) {
        if (this.id != null)                    root.addChild(new DataKey("id", this.id.toString()));
        if (this.name != null)                  root.addChild(new DataKey("name", this.name));
        if (this.status != null)                root.addChild(new DataKey("status", this.status));
        if (this.country != null)               root.addChild(new DataKey("country", this.country));
        if (this.website != null)               root.addChild(new DataKey("website", this.website));
        if (this.avatar != null)                root.addChild(new DataKey("avatar", this.avatar));
        if (this.payments_ok != null)           root.addChild(new DataKey("payments_ok", this.payments_ok.toString()));
        if (this.storage_amount != null)        root.addChild(new DataKey("storage_amount", this.storage_amount.toString()));
        if (this.default_storage_space != null) this.default_storage_space.toDataKey(root.addChild(new DataKey("default_storage_space", "")));
        List<DataKey> spaceKeys = null;
        if (this.storage_space != null) {
            spaceKeys = new ArrayList<DataKey>();
            for (StorageSpace space : this.storage_space) spaceKeys.add(space.toDataKey(root.addChild(new DataKey("storage_space", ""))));
        }
        JSON.setArrayListValue(root, "storage_space", spaceKeys);
        return root;
    }

    /**
     * Reads an organisation from a key written by toDataKey.
     *
     * @param root the key, or null
     * @return the organisation, or null for a null key
     */
    public static Organisation fromDataKey(DataKey root) {
        if (root == null) return null;
        Organisation organisation = new Organisation();
        organisation.id = Numbers.parseLong(root.getChildValue("id", null));
        organisation.name = root.getChildValue("name", null);
        organisation.status = root.getChildValue("status", null);
        organisation.country = root.getChildValue("country", null);
        organisation.website = root.getChildValue("website", null);
        organisation.avatar = root.getChildValue("avatar", null);
        String paymentsOk = root.getChildValue("payments_ok", null);
        organisation.payments_ok = (paymentsOk == null) ? null : Boolean.valueOf(Numbers.getBoolean(paymentsOk, false));
        organisation.storage_amount = Numbers.parseLong(root.getChildValue("storage_amount", null));
        organisation.default_storage_space = StorageSpace.fromDataKey(root.getChild("default_storage_space"));
        DataKey[] spaceKeys = JSON.getArrayValueLegacy(root, "storage_space");
        if (spaceKeys != null) {
            organisation.storage_space = new ArrayList<StorageSpace>();
            for (DataKey spaceKey : spaceKeys) organisation.storage_space.add(StorageSpace.fromDataKey(spaceKey));
        }
        return organisation;
    }
}
