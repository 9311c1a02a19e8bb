/*
 * Maps resource id strings to an Identifiers key whose children hold named long cloud identifiers,
 * read from hybrid_resources.xml in the service data directory. One shared instance comes from
 * getInstance, and init must run before the other methods, which read the map it creates.
 * setCloudIdentifier refuses a name and value pair that another resource already holds, and it
 * rewrites the whole file after every change. Lookups scan all resources linearly.
 */
package com.torvibex.orbitx.publisher.service;

import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStoreXML;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.ServiceDataPath;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;

public class HybridResources {
    public static final String MODULE = "HybridResources";

    private static HybridResources instance;

    private String filePath;
    /**
     * Keyed by resource id as a string, so iteration follows text order: "10" comes before "9".
     * Null until init runs.
     */
    private Map<String, DataKey> identifiersByResource;

    public static HybridResources getInstance() {
        if (instance == null) {
            instance = new HybridResources();
        }

        return instance;
    }

    private HybridResources() {
    }

    /**
     * Only the first call has an effect; later calls keep the file path and map from the first,
     * even with a different dataPath.
     */
    public void init(ServiceDataPath dataPath) throws Exception {
        if (identifiersByResource == null) {
            this.filePath = new File(dataPath.getPath(), "hybrid_resources.xml").getAbsolutePath();
            this.loadResources();
        }
    }

    private void loadResources() throws Exception {
        this.identifiersByResource = new TreeMap<String, DataKey>();

        // A missing file leaves an empty map, and the first save creates the file.
        if (!FileSystem.fileExists(filePath)) {
            return;
        }

        Document document = XMLDocuments.readDocument(filePath);
        DataKey rootDataKey = DataKeyStoreXML.asDataKey(document);

        // Entries without a ResourceId or an Identifiers child are dropped, and a later save
        // rewrites the file without them.
        for (DataKey resourceDataKey : rootDataKey.getChildren("HybridResource")) {
            String resourceId;
            if ((resourceId = resourceDataKey.getChildValue("ResourceId", null)) == null) {
                continue;
            }

            DataKey identifiersDataKey;
            if ((identifiersDataKey = resourceDataKey.getChild("Identifiers")) == null) {
                continue;
            }

            identifiersByResource.put(resourceId, identifiersDataKey);
        }

        Message.print(MODULE, "Loaded " + identifiersByResource.size() + " resources with cloud identifiers.");
    }

    private void saveResources() throws Exception {
        DataKey rootDataKey = new DataKey("HybridResources", "");
        for (String resourceId : identifiersByResource.keySet()) {
            DataKey resourceDataKey;
            (resourceDataKey = new DataKey("HybridResource", null)).addChild(new DataKey("ResourceId", resourceId));

            DataKey identifiersDataKey = identifiersByResource.get(resourceId);
            // A resource whose Identifiers key has no children, as after its last identifier was
            // cleared, is left out of the file but stays in the in-memory map until the next load.
            if (identifiersDataKey.getChildCount() != 0) {
                resourceDataKey.addChild(identifiersDataKey);
                rootDataKey.addChild(resourceDataKey);
            }
        }

        Document document;
        XMLDocuments.writeDocument(document = DataKeyStoreXML.asDocument(rootDataKey), filePath, true);
        Message.print(MODULE, "Saved resources.");
    }

    public boolean isIdentifierUsed(String identifierName, Long identifierValue) {
        for (String resourceId : identifiersByResource.keySet()) {
            DataKey identifiersDataKey = identifiersByResource.get(resourceId);
            Long resourceIdentifierValue = identifiersDataKey.getChildLongValue(identifierName, 0L);
            // A name the resource lacks, or a stored value of 0, never counts as used; hasChild
            // keeps the 0L default from matching.
            if (identifiersDataKey.hasChild(identifierName) && resourceIdentifierValue != 0 && Numbers.equalsLong(resourceIdentifierValue, identifierValue)) {
                return true;
            }
        }
        return false;
    }

    public String getResourceIdForIdentifier(String identifierName, Long identifierValue) {
        for (String resourceId : identifiersByResource.keySet()) {
            DataKey identifiersDataKey = identifiersByResource.get(resourceId);
            Long resourceIdentifierValue = identifiersDataKey.getChildLongValue(identifierName, 0L);
            // Uses the same test as isIdentifierUsed, so after that method returns true this scan
            // finds a resource; the first one in key order wins.
            if (identifiersDataKey.hasChild(identifierName) && resourceIdentifierValue != 0 && Numbers.equalsLong(resourceIdentifierValue, identifierValue)) {
                return resourceId;
            }
        }
        return null;
    }

    public Long getCloudIdentifier(Resource resource, String identifierName) {
        String resourceId = "" + resource.id.toString();
        DataKey identifiersDataKey;
        if ((identifiersDataKey = identifiersByResource.get(resourceId)) == null) {
            return null;
        }

        if (!identifiersDataKey.hasChild(identifierName)) {
            return null;
        }

        // Null means the resource has no entry or lacks this name; otherwise the stored value is
        // returned, with 0 as the fallback given to getChildLongValue.
        return identifiersDataKey.getChildLongValue(identifierName, 0L);
    }

    public void setCloudIdentifier(Resource resource, String identifierName, Long identifierValue) throws Exception {
        if (identifierName == null) {
            // A null name is treated as "live".
            identifierName = "live";
        }
        String resourceId = "" + resource.id.toString();

        if (!identifiersByResource.containsKey(resourceId)) {
            identifiersByResource.put(resourceId, new DataKey("Identifiers", null));
        }

        DataKey identifiersDataKey = identifiersByResource.get(resourceId);

        // A null value clears the identifier. The resource's entry stays even if it is now empty,
        // and saveResources leaves it out of the file.
        if (identifierValue == null) {
            if (identifiersDataKey.hasChild(identifierName)) {
                identifiersDataKey.removeChild(identifiersDataKey.getChild(identifierName));
            }
        } else {
            // Example: resource 5 holds live=42. Setting live=42 on resource 7 throws and names 5,
            // while setting it on 5 again passes and rewrites the same value.
            if (isIdentifierUsed(identifierName, identifierValue)) {
                String currentResourceId;
                if ((currentResourceId = getResourceIdForIdentifier(identifierName, identifierValue)).equals(resourceId)) {
                    // Already set to the same value
                    // Don't change anything
                } else {
                    throw new RuntimeException("Failed to set '" + identifierName + "' cloud identifier '" + identifierValue +
                            "' to '" + resourceId + "'.  Identifier is already registered to '" + currentResourceId + "'.");
                }
            }

            if (!identifiersDataKey.hasChild(identifierName)) {
                identifiersDataKey.addChild(new DataKey(identifierName, identifierValue.toString()));
            } else {
                identifiersDataKey.getChild(identifierName).setValue(identifierValue.toString());
            }
        }

        if (identifierValue != null) {
            Message.print(MODULE, "Set '" + identifierName + "' cloud identifier for '" + resourceId +
                    "' to " + identifierValue);
        } else {
            Message.print(MODULE, "Cleared '" + identifierName + "' cloud identifier for '" + resourceId +
                    "'.");
        }

        // The whole file is rewritten after every set or clear, including one that changed
        // nothing.
        saveResources();
    }
}
