package com.torvibex.app.ext.cloud3dm.model;

import com.torvibex.app.ext.cloud3dm.control.CloudUploadControl;
import com.torvibex.app.ext.cloud3dm.control.CloudUploadPanel;
import com.torvibex.mapping3d.model.resource.StorageSpace;
import com.torvibex.tool.Strings;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

import javax.swing.JComboBox;

/**
 * This class acts as a container for all data related to upload files of a
 * user: the resources and symbols in the cloud storage of that user.
 */
@SuppressWarnings("unused")
public final class Mapping3DRequest {

    /**
     * Set once by the constructor and never replaced, so every lookup below reads this user's
     * storage spaces and limits.
     */
    private Mapping3DUser user;

    /**
     * Null until setResponse is called; this class never reads it itself.
     */
    private String response;
    private ArrayList<Mapping3DResource> resources;
    private ArrayList<Mapping3DSymbol> symbols;

    /**
     * Constructor
     *
     * @param user a 3D Mapping user
     */
    public Mapping3DRequest(Mapping3DUser user) {
        // Both lists start empty and are only changed through the add and clear methods below.
        this.user = user;
        resources = new ArrayList<Mapping3DResource>();
        symbols = new ArrayList<Mapping3DSymbol>();
    }

    /**
     * Gets the user.
     *
     * @return a 3D mapping user
     */
    public final Mapping3DUser getMapping3DUser() {
        return user;
    }

    /**
     * Gets the access token of the user.
     *
     * @return an access token
     */
    public final String getAccessToken() {
        return user.getAccessToken();
    }

    /**
     * Gets the user identifier.
     *
     * @return an id
     */
    public final Long getUserId() {
        return user.getUserId();
    }

    /**
     * Gets the user name.
     *
     * @return a name
     */
    public final String getUserName() {
        return user.getUserName();
    }

    /**
     * Gets the organisation identifier.
     *
     * @return an id
     */
    public final Long getOrganisationId() {
        return user.getOrganisationId();
    }

    /**
     * Gets a storage name.
     *
     * @param storageSpaceId an id
     * @return a name
     */
    public final String getStorageSpaceName(Long storageSpaceId) {
        StorageSpace space;
        String name;
        // Needs setStorageSpaces to have been called on the user first, otherwise the array is
        // null and the loop throws.
        StorageSpace[] spaces = user.getStorageSpaces();
        for (int i = 0; i < spaces.length; i++) {
            space = spaces[i];
            if (space.id == storageSpaceId) {
                // A null or blank name falls back to the numeric id as text, so a matched space
                // never yields an empty label.
                if ((name = firstCommaPart(space.name)) == null) {
                    name = "" + space.id;
                }
                return name;
            }
        }
        // Returned only when no storage space matches the given id.
        return "<no name>";
    }

    /**
     * Gets the index for the default storage space.
     *
     * @param holders items
     * @return an index
     */
    public final int indexDefaultStorageSpace(ItemHolder[] holders) {
        // The holders are expected to come from getDataCenters, so each one wraps a StorageSpace
        // and the cast below holds.
        Long defaultStorageSpaceId = user.getDefaultStorageSpaceId();
        Message.print("Mapping3DRequest", "Default Storage Space id : " + defaultStorageSpaceId);
        ItemHolder holder;
        StorageSpace space;
        for (int i = 0; i < holders.length; i++) {
            holder = holders[i];
            space = (StorageSpace) holder.getObject();
            Message.print("Mapping3DRequest", "Check Storage Space id : " + space.id);
            if (space.id == defaultStorageSpaceId) {
                return i;
            }
        }
        // With no match the first entry is selected; this also returns 0 when the holders array is
        // empty.
        return 0;
    }

    /**
     * Utility method to get the first element before the ','
     *
     * @param s a string
     * @return a string
     */
    private static String firstCommaPart(String s) {
        // Returns null for null, blank or unsplittable input so callers can substitute the space
        // id as the label.
        if (s == null) {
            return null;
        }
        if (s.trim().length() == 0) {
            return null;
        }
        String[] parts = Strings.split(s, ",");
        if (parts == null || parts.length == 0) {
            return null;
        }
        return parts[0];
    }

    /**
     * Gets a list of data centers for the given user.
     *
     * @return a list of data centers
     */
    public final ItemHolder[] getDataCenters() {
        // One holder per storage space, in the same order as the user's array, so indexes from
        // indexDefaultStorageSpace line up with these items.
        ArrayList<ItemHolder> ret = new ArrayList<ItemHolder>();
        StorageSpace[] spaces = user.getStorageSpaces();
        StorageSpace space;
        String name;
        for (int i = 0; i < spaces.length; i++) {
            space = spaces[i];
            // An unusable name is logged as a warning and replaced by the space id, so the list
            // always has exactly as many entries as there are spaces.
            if ((name = firstCommaPart(space.name)) == null) {
                Message.printWarning("Mapping3DRequest", "No correct datacenter name : " + space.name);
                name = "" + space.id;
            }
            ret.add(new ItemHolder(space, name));
        }
        return ret.toArray(new ItemHolder[0]);
    }

    /**
     * Gets the selected storage spaces.
     *
     * @param storageSpaceCombo a combo box
     * @return an id
     */
    public final Long getSelectedStorageSpaceId(JComboBox storageSpaceCombo) {
        // The combo must hold ItemHolders wrapping StorageSpace objects, and an item must be
        // selected; with no selection this value is null and the next line throws.
        ItemHolder selectedItem = (ItemHolder) storageSpaceCombo.getSelectedItem();
        StorageSpace storageSpace = (StorageSpace) selectedItem.getObject();
        Long id = storageSpace.id;
        return id;
    }

    /**
     * Gets the response.
     *
     * @return a response
     */
    public final String getResponse() {
        return response;
    }

    /**
     * Sets the response.
     *
     * @param response a response from the server
     */
    public final void setResponse(String response) {
        this.response = response;
    }

    /**
     * Adds a resource.
     *
     * @param r a resource
     */
    public final void addMapping3DResource(Mapping3DResource r) {
        resources.add(r);
    }

    /**
     * Clears the resources.
     */
    public final void clearMapping3DResources() {
        resources.clear();
    }

    /**
     * Gets the size.
     *
     * @return a size
     */
    public final int size() {
        return resources.size();
    }

    /**
     * Gets a resource.
     *
     * @param i the position
     * @return a resource
     */
    public final Mapping3DResource getMapping3DResource(int i) {
        return resources.get(i);
    }

    /**
     * This method select all resources which can be shown in the extension for
     * the respective user. An administrator sees all resources, other users
     * only those accepted by CloudUploadControl.
     *
     * @return an array of resources
     */
    public final Mapping3DResource[] getMapping3DResourcesForTab() {
        Mapping3DResource r;
        if (user.isAdministrator()) {
            // Administrators bypass the per-resource check entirely; unlike getMapping3DResources,
            // no status filtering happens here.
            return resources.toArray(new Mapping3DResource[0]);
        }
        ArrayList<Mapping3DResource> ret = new ArrayList<Mapping3DResource>();
        for (int i = 0; i < resources.size(); i++) {
            r = resources.get(i);
            if (!CloudUploadControl.showResourceInTab(user, r)) {
                continue;
            }
            ret.add(r);
        }
        // A fresh array, so changes the caller makes to it do not touch the stored list.
        return ret.toArray(new Mapping3DResource[0]);
    }

    /**
     * This method select all resources which can be shown in the extension for
     * the respective user.
     *
     * @param uploadTab tab data
     * @param search a text
     * @return an array of resources
     */
    public final Mapping3DResource[] getMapping3DResources(String uploadTab, String search) {
        // Each resource lands in at most one tab: "Mapping" takes omr and oop, "Asset" takes oar,
        // "Generic" takes every other type. Any other tab name yields an empty array.
        Mapping3DResource r;
        String resourceType;
        String resourceStatus;
        ArrayList<Mapping3DResource> ret = new ArrayList<Mapping3DResource>();
        for (int i = 0; i < resources.size(); i++) {
            r = resources.get(i);
            resourceType = r.getResourceType();
            resourceStatus = r.getResourceStatus();
            // Status and type must be non-null. Status and tab names are matched case-sensitively,
            // types case-insensitively.
            if (resourceStatus.equals("deleting") || resourceStatus.equals("deleted")) {
                Message.print("Mapping3DRequest", "Cloud resource '" + r.getResourceName() + "' has status 'deleted' or 'deleting'.");
                continue;
            }
            if (uploadTab.equals("Mapping") && (resourceType.equalsIgnoreCase("omr") || resourceType.equalsIgnoreCase("oop"))) {
                if (CloudUploadControl.showResourceInSidebar(search, user, r)) {
                    ret.add(r);
                }
            } else if (uploadTab.equals("Asset") && (resourceType.equalsIgnoreCase("oar"))) {
                if (CloudUploadControl.showResourceInSidebar(search, user, r)) {
                    ret.add(r);
                }
            } else if (uploadTab.equals("Generic") && !(resourceType.equalsIgnoreCase("omr") || resourceType.equalsIgnoreCase("oop") || resourceType.equalsIgnoreCase("oar"))) {
                if (CloudUploadControl.showResourceInSidebar(search, user, r)) {
                    ret.add(r);
                }
            }
        }
        return ret.toArray(new Mapping3DResource[0]);
    }

    /**
     * Gets the upload type.
     *
     * @param resourceId a resource id
     * @return an upload type
     */
    public final String getUploadType(long resourceId) {
        // Mirrors the tab partition in getMapping3DResources: omr and oop give "Mapping", oar
        // gives "Asset", anything else gives "Generic".
        Mapping3DResource r;
        String resourceType;
        for (int i = 0; i < resources.size(); i++) {
            r = resources.get(i);
            // Unboxes the stored id, so a resource with a null id throws here.
            if (resourceId == r.getResourceId()) {
                if ((resourceType = r.getResourceType()).equalsIgnoreCase("omr")) {
                    return "Mapping";
                } else if (resourceType.equalsIgnoreCase("oop")) {
                    return "Mapping";
                } else if (resourceType.equalsIgnoreCase("oar")) {
                    return "Asset";
                } else {
                    return "Generic";
                }
            }
        }
        // An id with no matching resource is treated as "Generic" rather than reported as missing.
        return "Generic";
    }

    /**
     * Adds a symbol.
     *
     * @param symbol a symbol
     */
    public final void addMapping3DSymbol(Mapping3DSymbol symbol) {
        symbols.add(symbol);
    }

    /**
     * Clears the symbols.
     */
    public final void clearMapping3DSymbols() {
        symbols.clear();
    }

    /**
     * Gets the symbols.
     *
     * @return symbols
     */
    public final Mapping3DSymbol[] getMapping3DSymbols() {
        // Returns a copy as an array; later add or clear calls do not change it.
        return symbols.toArray(new Mapping3DSymbol[0]);
    }

    /**
     * Calculates if the storage is exceeded.
     *
     * @param total amount space
     * @return true if exceeded otherwise false
     */
    public final boolean storageExceeded(Long total) {
        Long storageAmount = user.getStorageAmount();
        // With no storage amount set this always reports false. When an amount is set, total must
        // not be null, because the comparison unboxes it.
        if (storageAmount != null && storageAmount < total) {
            return true;
        }
        return false;
    }

    /**
     * Checks the available storage.
     *
     * @param checkValue to check
     * @param oldCheckValue value subtracted from the check value
     * @return true if available otherwise false
     */
    public final boolean checkAvailableStorageVolume(Long checkValue, Long oldCheckValue) {
        // Returns false whenever used storage or the storage amount is unknown, so a missing value
        // blocks the check instead of passing it.
        Message.print("Mapping3DRequest", "Check available storage volume");
        Long totalUsedStorage = CloudUploadPanel.getTotalUsedStorage(user);
        if (totalUsedStorage == null) {
            return false;
        }
        Message.print("Mapping3DRequest", "Total used storage : " + totalUsedStorage);
        Long storageAmount = user.getStorageAmount();
        if (storageAmount == null) {
            return false;
        }
        Message.print("Mapping3DRequest", "Storage amount : " + storageAmount);
        // Example: amount 1000 and used 600 leave 400 available.
        long storageAvailable = storageAmount - totalUsedStorage;
        Message.print("Mapping3DRequest", "Storage available : " + storageAvailable);
        // Only the growth counts: new 500 minus old 200 gives 300, which is under 400, so the
        // result is true. Neither argument may be null.
        checkValue -= oldCheckValue;
        Message.print("Mapping3DRequest", "Check value : " + checkValue);
        // Strictly less than, so a request that exactly fills the remaining space returns false.
        if (checkValue < storageAvailable) {
            return true;
        }
        return false;
    }

}
