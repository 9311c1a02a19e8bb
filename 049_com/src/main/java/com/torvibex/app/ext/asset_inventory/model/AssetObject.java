package com.torvibex.app.ext.asset_inventory.model;

import com.torvibex.app.ext.asset_inventory.AssetInventoryClient;
import com.torvibex.app.ext.asset_inventory.document.LinkDocuments;
import com.torvibex.app.ext.asset_inventory.manager.AssetObjectManager;
import com.torvibex.app.ext.asset_inventory.photo.LinkPhotos;
import com.torvibex.app.ext.asset_inventory.point_cloud.LinkPointClouds;
import com.torvibex.app.ext.catalog.asset.model.AssetResource;
import com.torvibex.app.ext.catalog.control.AssetControls;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.asset.AssetDocument;
import com.torvibex.tool.asset.AssetPointCloud;
import com.torvibex.tool.asset.AssetSnapshot;
import com.torvibex.tool.asset.AssetUtils;
import com.torvibex.tool.io.FileSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Class to manage an object in the Asset inventory extension of TorviBex
 */
public final class AssetObject {

    /**
     * The resource directory
     */
    private File resourceDirectory;

    /**
     * The data set file
     */
    private File dataSetFile;

    /**
     * The label of the object
     */
    private String label;

    /**
     * The object name field or blank if is the default object
     */
    private String objectName;

    /**
     * The object Id
     */
    private int objectId;

    /**
     * A manager for the link photos
     */
    private LinkPhotos linkPhotos;

    /**
     * A manager for the link point clouds
     */
    private LinkPointClouds linkPointClouds;

    /**
     * A manager for the link documents
     */
    private LinkDocuments linkDocuments;

    /**
     * Constructor by default
     *
     * @param resourceDirectory  The resource directory
     * @param dataSetFile The data set file
     * @param label The label of the object
     * @param objectName The name of the object or blank if is default
     * @param objectId The object Id
     */
    public AssetObject(File resourceDirectory, File dataSetFile, String label, String objectName, int objectId) {
        // The link managers are handed this object while it is still being built, so every field
        // is assigned before the first manager is created.
        this.resourceDirectory = resourceDirectory;
        this.dataSetFile = dataSetFile;
        this.label = label;
        this.objectName = objectName;
        this.objectId = objectId;
        // Each manager is created and filled straight away, so the link lists are already loaded
        // when the constructor returns.
        this.linkPhotos = new LinkPhotos(this);
        this.linkPhotos.updateLinks();
        this. linkPointClouds = new LinkPointClouds(this);
        this.linkPointClouds.updateLinks();
        this.linkDocuments = new LinkDocuments(this);
        this.linkDocuments.updateLinks();
    }

    /**
     * Update the link to the assets (photos/point cloud/...)
     */
    public final void updateLinks(){
        // Reloads photos, point clouds and documents in that order. The add and delete methods
        // below do not call this, so call it yourself after changing the linked files.
        this.linkPhotos.updateLinks();
        this.linkPointClouds.updateLinks();
        this.linkDocuments.updateLinks();
    }

    /**
     * Get the directory that contains the information for the data Id and asks to create the sub directories
     * @return the directory
     */
    public final File getDataIdDirectoryAndCreateDirs(){
        //We call to Assetutils
        return AssetUtils.getDataIdDirectoryAndCreateDirs(this.resourceDirectory,this.objectId);
    }

    /**
     * Get the data set name of the asset object
     *
     * @return The path of the data set file
     */
    public final String getDataSetName() {
        // Requires dataSetFile to be non-null. Only findObject checks for null before using it.
        return this.dataSetFile.getPath();
    }

    /**
     * Do we have the same data set name
     *
     * @param assetResource The resource to test
     * @return True we have the same result
     */
    public final boolean sameDataSet(AssetResource assetResource){
        //We call to assetControls
        return AssetControls.sameAssetDataSetName(assetResource.getDataSetName(),this.getDataSetName());
    }

    /**
     * Find the object
     * @param assetClient The asset client
     * @return The object wrapper or null
     */
    public final ObjectWrapper findObject(AssetInventoryClient assetClient) {
        // Without a data set file there is nothing to search, so the manager is never called.
        if (this.dataSetFile == null) {
            return null;
        }
        //We ask the manager to find the object
        return AssetObjectManager.findObject(assetClient,this.dataSetFile.getPath(), this.objectName, this.objectId);
    }

    /**
     * get the object id
     * @return  The objectId
     */
    public final int getObjectId(){
        return this.objectId;
    }

    /**
     * Get the list of resource references
     * @return a list with resourceID  ---> Orbit resource Id
     */
    public final LinkedHashMap<String,String> getResourceReferences(){
        // Map from local resource id to Orbit resource id, read from the resource directory on
        // every call.
        return AssetUtils.getResourceReferences(this.resourceDirectory);
    }

    /**
     * Get the Orbit Resource Id
     * @param resourceId the local resource Id
     * @return the OrbitResource Id or null
     */
    public final String getOrbitResourceId(String resourceId){
        return AssetUtils.getOrbitResourceId(this.resourceDirectory,resourceId);
    }

    /**
     * Get the link photos
     * @return a list with coordinates and other information about the links to the photos
     */
    public final ArrayList<LinkPhoto> getLinkPhotos(){
        // Returns whatever the photo manager holds from its last updateLinks.
        return linkPhotos.getLinks();
    }

    /**
     * Get the link point clouds
     * @return a list with information about the links to the point clouds
     */
    public final ArrayList<LinkPointCloud> getLinkPointClouds(){
        return linkPointClouds.getLinks();
    }

    /**
     * Get the link documents
     * @return a list with information about the links to the documents
     */
    public final ArrayList<LinkDocument> getLinkDocuments(){
        return linkDocuments.getLinks();
    }

    /**
     * Get the label
     * @return a label with the label and the object id
     */
    public final String getLabel(){
        // A null, empty or whitespace-only label falls back to the data set file name, so a null
        // dataSetFile fails here too. For example, label "Pole" with id 12 gives "Pole / 12".
        String l=this.label;
        if(l==null || l.trim().length()==0) {
            l= FileSystem.getName(this.getDataSetName(),false);
        }
        l=l+" / "+this.getObjectId();
        return l;
    }

    /**
     * Get all the image snapshot files
     * @return The image files
     */
    public final File[] getImageSnapshotFiles(){
        //We call to assetUtils
        return AssetUtils.getImageSnapshotFiles(resourceDirectory, this.objectId);
    }

    /**
     * Get the image point cloud files
     * @return The image files
     */
    public final File[] getImagePointCloudFiles(){
        return AssetUtils.getImagePointCloudFiles(resourceDirectory, this.objectId);
    }

    /**
     * Get all the point clouds files
     *
     * @return The point cloud files
     */
    public final File[] getPointCloudFiles() {
        //We call to assetUtils
        return AssetUtils.getPointCloudFiles(resourceDirectory, this.objectId);
    }

    /**
     * Get all the point clouds SELECTION files
     *
     * @return The point cloud files
     */
    public final File[] getPointCloudSelectionFiles() {
        //We call to assetUtils
        return AssetUtils.getPointCloudSelectionFiles(resourceDirectory, this.objectId);
    }

    /**
     * Get a snapshot file
     * @param name The name of the snapshot file
     * @return The snapshot file or null
     */
    public final File getImageSnapshotFile(String name){
        // Matches exact, case-sensitive file names and returns the first hit. Expects
        // getImageSnapshotFiles to return an array, not null.
        File[] fs=this.getImageSnapshotFiles();
        for(int i=0;i<fs.length;i++){
            File f=fs[i];
            if(f.getName().equals(name)){
                return f;
            }
        }
        return null;
    }

    /**
     * Same lookup as getImageSnapshotFile, but over the point cloud image files. Returns null when
     * no name matches.
     */
    public final File getImagePointCloudFile(String name){
        File[] fs=this.getImagePointCloudFiles();
        for(int i=0;i<fs.length;i++){
            File f=fs[i];
            if(f.getName().equals(name)){
                return f;
            }
        }
        return null;
    }

    /**
     * Get the point cloud file from the image file name
     *
     * @param name The point cloud name
     * @return The point cloud file or null
     */
    public final File getPointCloudFile(String name) {
        //We get the image file
        File imageFile = getImagePointCloudFile(name);
        // The point cloud file is found through its image, so an unknown image name gives null
        // before any path is built.
        if (imageFile == null) {
            return null;
        }
        //We have the image --- try to get the associated file
        File file = AssetUtils.getPointCloudFile(imageFile);
        // The derived path may point to a file that does not exist, so null is returned unless it
        // is on disk.
        if (file.exists() == false) {
            return null;
        }
        return file;
    }

    /**
     * Get the point cloud selection file from the image file name
     *
     * @param name The point cloud name
     * @return The point cloud selection file or null
     */
    public final File getPointCloudSelectionFile(String name) {
        //We get the image file
        File imageFile = getImagePointCloudFile(name);
        // Same two null cases as getPointCloudFile: unknown image name, or no selection file on
        // disk.
        if (imageFile == null) {
            return null;
        }
        //We have the image --- try to get the associated file
        File file = AssetUtils.getPointCloudSelectionFile(imageFile);
        if (file.exists() == false) {
            return null;
        }
        return file;
    }

    /**
     * Get the position of the snapshot
     * @param name The name of the snapshot
     * @return The position of the snapshot
     */
    public final CRSCoordinate getSnapshotPosition(String name){
        // Reads from the photo manager's loaded links, not from the snapshot files.
        return this.linkPhotos.getCoordinateLinkPhoto(name);
    }

    /**
     * Get the path of the point cloud and the orbit resource id
     * @param pathPCC The path to the pcc
     * @return The path of the orbit resource
     */
    public final String getPathOrbitResource(String pathPCC){
        return this.linkPointClouds.getPathOrbitResource(pathPCC);
    }

    /**
     * Get the point cloud bounds
     *
     * @param name The name of the point cloud file
     * @return The bounds of the point cloud or null
     */
    public final CRSSpatialBounds getPointCloudBounds(String name) {
        //We call to assetControls
        return AssetControls.getSpatialBounds(this.getPointCloudFile(name));
    }

    /**
     * get a document file
     * @param name The name of the document
     * @return The document file or null
     */
    public final File getDocumentFile(String name){
        // Resolved directly from the directory, object id and name. Unlike the point cloud
        // lookups, the file is not checked for existence here.
        File f = AssetUtils.getDocumentFile(this.resourceDirectory,this.objectId,name);
        return f;
    }

    /**
     * Get the linked snapshot file
     *
     * @return The linked file
     */
    public final File getLinkedSnapshotsFile() {
        return AssetUtils.getLinkedSnapshotsFile(resourceDirectory, this.objectId);
    }

    /**
     * Get the linked point clouds file
     *
     * @return The linked file
     */
    public final File getLinkedPointCloudsFile() {
        // Add and delete for point clouds both go through this file, so it must stay the single
        // place the path is built.
        return AssetUtils.getLinkedPointCloudsFile(this.resourceDirectory, this.objectId);
    }

    /**
     * Get the linked documents file
     *
     * @return The linked file
     */
    public final File getLinkedDocumentsFile() {
        // Documents are deleted by id, while snapshots and point clouds are deleted by name.
        return AssetUtils.getLinkedDocumentsFile(this.resourceDirectory,this.objectId);
    }

    /**
     * Add the snapshots to the linked snapshot file
     *
     * @param snapshots The list of snapshots
     */
    public final void addLinkedSnapshots(ArrayList<AssetSnapshot> snapshots) {
        //Get the file
        File file = this.getLinkedSnapshotsFile();
        //We ask to add
        AssetUtils.addLinkedSnapshots(file, snapshots);
    }

    /**
     * Add the point clouds to the linked pc file
     *
     * @param pcs The list of point clouds
     */
    public final void addLinkedPointClouds(ArrayList<AssetPointCloud> pcs) {
        //Get the file
        File file = this.getLinkedPointCloudsFile();
        //We ask to add
        AssetUtils.addLinkedPointClouds(file, pcs);
    }

    /**
     * Add the documents to the linked documents file
     *
     * @param documents The list of documents
     */
    public final void addLinkedDocumentss(ArrayList<AssetDocument> documents) {
        //Get the file
        File file = this.getLinkedDocumentsFile();
        //We ask to add
        AssetUtils.addLinkedDocuments(file, documents);
    }

    /**
     * Delete the linked snapshots
     * @param names The list of snapshots names
     */
    public final void deleteLinkedSnapshots(ArrayList<String> names) {
        //The file
        File file = this.getLinkedSnapshotsFile();
        //Call to asset utils
        AssetUtils.deleteLinkedSnapshots(file, names);
    }

    /**
     * Delete the linked pcs
     * @param names The list of point clouds names
     */
    public final void deleteLinkedPointClouds(ArrayList<String> names) {
        //The file
        File file = this.getLinkedPointCloudsFile();
        //Call to asset utils
        AssetUtils.deleteLinkedPointClouds(file, names);
    }

    /**
     * Delete the linked documents
     *
     * @param ids The list of documents ids
     */
    public final void deleteLinkedDocuments(ArrayList<String> ids) {
        //The file
        File file = this.getLinkedDocumentsFile();
        //Call to asset utils
        AssetUtils.deleteLinkedDocuments(file, ids);
    }
}
