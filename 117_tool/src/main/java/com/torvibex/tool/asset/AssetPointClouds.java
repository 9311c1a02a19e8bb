package com.torvibex.tool.asset;

import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The point cloud metadata management class.
 */
public class AssetPointClouds {

    /** The records element name. */
    private static String recordsElementName = "RECORDS";

    /** The record element name. */
    private static String recordElementName = "RECORD";

    /** The name element name. */
    private static String nameElementName = "NAME";

    /** The created element name. */
    private static String createdElementName = "CREATED";

    /** The resource id element name. */
    private static String orbitResourceIdElementName = "ORBIT_RESOURCE_ID";

    /** The point cloud metadata. */
    private ArrayList<AssetPointCloud> pointClouds = new ArrayList<AssetPointCloud>();

    /** Whether the last read of the pointclouds file failed. */
    private boolean readFailed = false;

    /**
     * Initialize the pointclouds metadata.
     * 
     * @param pointCloudsFile
     *            The XML file describing the pointclouds metadata.
     */
    public void updatePointClouds(File pointCloudsFile) {

        // Clear current pointclouds list.
        pointClouds.clear();
        readFailed = false;

        // Exceptions are logged and swallowed. Since the list was cleared first, a failed read
        // leaves it empty or only partly filled.
        try {
            // A null or missing file leaves the list empty without an error.
            if (pointCloudsFile != null) {
                Message.print("AssetPointClouds", "Path to file with pointclouds = " + pointCloudsFile.getPath());
                if (pointCloudsFile.exists()) {
                    // Get pointclouds.
                    Document document = XMLDocuments.readDocument(pointCloudsFile.getAbsolutePath());
                    if (document != null) {
                        Node mainNode = XMLDocuments.getChild(document, recordsElementName);
                        if (mainNode != null) {
                            Node[] nodes = XMLDocuments.getChildren(mainNode, recordElementName);
                            for (Node node : nodes) {
                                // The name.
                                String name = null;
                                Node[] children = XMLDocuments.getChildren(node, nameElementName);
                                if (children != null && children.length > 0) {
                                    // Only the first NAME child is read, and the same holds for
                                    // the other fields.
                                    name = children[0].getTextContent();
                                }
                                // A record without a NAME element is logged and skipped, so the
                                // loaded list can hold fewer entries than the file has records.
                                if (name == null) {
                                    Message.printError("AssetPointClouds", "No name!");
                                }
                                else {
                                    // Date the pointcloud was created.
                                    String created = null;
                                    children = XMLDocuments.getChildren(node, createdElementName);
                                    if (children != null && children.length > 0) {
                                        created = children[0].getTextContent();
                                    }
                                    // A missing creation date becomes an empty string. The
                                    // resource id has no default and may stay null.
                                    if (created == null) {
                                        created = "";
                                    }
                                    // The pointcloud resource id.
                                    String orbitResourceId = null;
                                    children = XMLDocuments.getChildren(node, orbitResourceIdElementName);
                                    if (children != null && children.length > 0) {
                                        orbitResourceId = children[0].getTextContent();
                                    }

                                    // Add a new pointcloud metadata.
                                    pointClouds.add(new AssetPointCloud(name, created, orbitResourceId));
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            Message.printError("AssetPointClouds", e, "Error while reading pointclouds.");
            readFailed = true;
        }
    }

    /**
     * Write in a XML file the current pointclouds metadata.
     * 
     * @param pointCloudsFile
     *            The XML file describing the pointclouds metadata.
     */
    public void storePointClouds(File pointCloudsFile) {

        // The whole file is rebuilt from the in-memory list on every call, which each add and
        // remove method below relies on.
        if (pointCloudsFile == null) {
            Message.printError("AssetPointClouds", "Can't store the pointclouds file!");

            return;
        }

        try {
            Document document = XMLDocuments.newDocument();
            Element recordsElement = XMLDocuments.appendElement(document, recordsElementName, null);

            // Append all point cloud metadata.
            for (int i = 0; i < pointClouds.size(); i++) {
                AssetPointCloud pointCloud = pointClouds.get(i);

                // Append the record element.
                Element recordElement = XMLDocuments.appendElement(recordsElement, recordElementName, null);

                // Append the name element.
                XMLDocuments.appendElement(recordElement, nameElementName, pointCloud.getName());

                // Append the pointcloud creation date element.
                XMLDocuments.appendElement(recordElement, createdElementName, pointCloud.getCreated());

                // Append the pointcloud resource id element.
                String orbitResourceId = pointCloud.getOrbitResourceId();
                // The element is left out for a null id, so storing and reloading keeps it null
                // rather than writing an empty value. Name and date are written whatever they
                // hold.
                if (orbitResourceId != null) {
                    XMLDocuments.appendElement(recordElement, orbitResourceIdElementName, orbitResourceId);
                }

            }

            // Write the XML file containing point cloud metadata.
            Message.print("AssetPointClouds", "Store pointclouds to : " + pointCloudsFile.getPath());
            XMLDocuments.writeDocument(document, pointCloudsFile.getPath(), true);

        }
        catch (Exception e) {
            Message.printError("AssetPointClouds", e, "Error while writing pointclouds.");
        }
    }

    /**
     * Get the pointclouds metadata.
     * 
     * @return The pointclouds metadata.
     */
    public ArrayList<AssetPointCloud> getPointClouds() {
        // The live list is returned, not a copy. removePointClouds swaps in a new list, so
        // references taken before that call stop tracking this object.
        return pointClouds;
    }

    /**
     * Add some pointclouds metadata and update the corresponding XML file.
     * 
     * @param pointCloudsFile
     *            The XML file describing the pointclouds metadata.
     * @param newPointClouds
     *            The new pointclouds metadata to add.
     */
    public void addPointClouds(File pointCloudsFile, ArrayList<AssetPointCloud> newPointClouds) {

        if (pointCloudsFile == null) {
            Message.printError("AssetPointClouds", "No pointclouds file!");

            return;
        }
        if (newPointClouds == null) {
            Message.printError("AssetPointClouds", "No pointclouds to add!");

            return;
        }

        // Add the new pointclouds metadata.
        for (int i = 0; i < newPointClouds.size(); i++) {
            AssetPointCloud newPointCloud = newPointClouds.get(i);
            // Entries are appended as given, and names are not checked for duplicates. A later
            // removePointClouds by that name drops every copy.
            pointClouds.add(newPointCloud);
        }

        // Update xml file.
        storePointClouds(pointCloudsFile);
    }

    /**
     * Get the point cloud metadata from some point cloud names and remove them
     * from the point clouds metadata.
     * 
     * @param pointCloudsFile
     *            The XML file describing the point clouds metadata.
     * @param pointCloudNames
     *            The point cloud names to remove from the point clouds
     *            metadata.
     */
    public void removePointClouds(File pointCloudsFile, ArrayList<String> pointCloudNames) {

        if (pointCloudsFile == null) {
            Message.printError("AssetPointClouds", "No pointclouds file!");

            return;
        }
        if (pointCloudNames == null) {
            Message.printError("AssetPointClouds", "No deleted pointcloud names!");

            return;
        }

        // Remove the point cloud metadata.
        ArrayList<AssetPointCloud> pointClouds2 = new ArrayList<AssetPointCloud>();
        for (int i = 0; i < pointClouds.size(); i++) {
            AssetPointCloud pointCloud = pointClouds.get(i);
            // Names are compared with equals. An empty list removes nothing, but the file is still
            // rewritten.
            if (!pointCloudNames.contains(pointCloud.getName())) {
                pointClouds2.add(pointCloud);
            }
        }
        pointClouds = pointClouds2;

        // Update xml file.
        storePointClouds(pointCloudsFile);
    }

    /**
     * Remove all point clouds metadata.
     * 
     * @param pointCloudsFile
     *            The XML file describing the point clouds metadata.
     */
    public void removeAllPointClouds(File pointCloudsFile) {

        if (pointCloudsFile == null) {
            Message.printError("AssetPointClouds", "No pointclouds file!");

            return;
        }

        // Remove all pointclouds metadata.
        pointClouds.clear();

        // Update xml file.
        storePointClouds(pointCloudsFile);
    }

    /**
     * Rename point clouds metadata from old prefix to new prefix name.
     * 
     * @param pointCloudsFile
     *            The XML file describing the point clouds metadata.
     * @param oldPrefixName
     *            The old prefix name to change.
     * @param newPrefixName
     *            The new prefix name to set.
     */
    public void renamePointCloudsToPrefix(File pointCloudsFile, String oldPrefixName, String newPrefixName) {

        // Read current pointclouds.
        updatePointClouds(pointCloudsFile);
        if (readFailed) {
            Message.printError("AssetPointClouds", "Can't rename the pointclouds!");

            return;
        }

        // Change point cloud name.
        for (int i = 0; i < pointClouds.size(); i++) {
            // The list was just reloaded from the file, so in-memory changes not yet stored are
            // lost before renaming. Names are never null here, because nameless records were
            // skipped on load.
            AssetPointCloud pointCloud = pointClouds.get(i);
            String name = pointCloud.getName();
            // With old prefix "a_" and new prefix "b_", "a_pointcloud1" becomes "b_pointcloud1".
            if (name.startsWith(oldPrefixName)) {
                name = newPrefixName + name.substring(oldPrefixName.length());
                pointCloud.setName(name);
            }
        }

        // Update xml file.
        storePointClouds(pointCloudsFile);
    }
}
