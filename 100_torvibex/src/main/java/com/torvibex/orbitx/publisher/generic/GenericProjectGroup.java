package com.torvibex.orbitx.publisher.generic;

import com.torvibex.mapping3d.account.Login;
import com.torvibex.mapping3d.model.Mapping3D;
import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.mapping3d.model.resource.StorageSpace;
import com.torvibex.mapping3d.session.Session;
import com.torvibex.orbitx.publisher.mobile.MobileProject;
import com.torvibex.orbitx.publisher.publics.TimePeriod;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MInteger;

import java.util.ArrayList;
import java.util.List;

/**
 * A project group is a group of file projects.
 */
public class GenericProjectGroup extends GenericProject {

    /**
     * Child file projects.
     */
    private ArrayList<GenericProjectFile> files;

    /**
     * Create a project group.
     *
     * @param resource   The group resource.
     * @param location   The group file name.
     * @param session    A session on the Mapping3D server. If {@code null},
     *                   no child project is loaded.
     * @param linkFilter The link filter passed to the resource queries.
     * @throws Exception An exception if the group cannot be created.
     */
    public GenericProjectGroup(Resource resource, String location, Session session,
                               Long linkFilter) throws Exception {
        // files is created before loadData runs, so every method that loops over children always
        // has a non-null list.
        super(resource, location);
        files = new ArrayList<>();
        // Without a session the group stays empty, and nothing in this class resolves or rejects
        // its ready promise.
        if (session != null) {
            loadData(resource, linkFilter, session);
        }
    }

    /**
     * Obtain a list of tags according to a certain dataset.
     *
     * @param dataset     The dataset to get tags from.
     * @param isReal      False to only get tags of the group resource. Set to true
     *                    to get tags of the child projects instead.
     * @param tagTypes    A list of excluded tag types.
     * @param isAttribute Unused.
     * @return The list of tags, or {@code null} if children are asked and there are none.
     */
    @Override
    public ArrayList<String> getTags(String dataset, boolean isReal, String[] tagTypes, boolean isAttribute) {
        ArrayList<String> tags = new ArrayList<>();
        // When isReal is false, only the group resource's own tags are read. When true, only the
        // children are read, and a group with no children returns null rather than an empty list.
        if (!isReal) {
            if (getResource().tags != null) {
                tags.addAll(MobileProject.filterTags(getResource().tags, dataset, tagTypes));
            }
        } else {
            if (files.size() == 0) {
                return null;
            }
            for (GenericProjectFile project : files) {
                // Tags from all children are concatenated without removing duplicates.
                ArrayList<String> layerTags = project.getTags(dataset, isReal, tagTypes, false);
                if (layerTags != null) {
                    tags.addAll(layerTags);
                }
            }
        }
        return tags;
    }

    /**
     * Obtain a list of time periods.
     *
     * @param isDatasetSchema False to only use the group resource. Set to true
     *                        to collect the periods of the child projects.
     * @return The list of time periods, or {@code null} if children are asked and there are none.
     */
    @Override
    public ArrayList<TimePeriod> getTimePeriods(boolean isDatasetSchema) {
        ArrayList<TimePeriod> timePeriods = new ArrayList<>();
        // Same split as getTags: either the group resource's period, or the children's periods,
        // with null when there are no children.
        if (!isDatasetSchema) {
            TimePeriod time = MobileProject.getTimePeriod(getResource());
            if (time != null) {
                timePeriods.add(time);
            }
        } else {
            if (files.size() == 0) {
                return null;
            }
            for (GenericProjectFile project : files) {
                ArrayList<TimePeriod> layerTags = project.getTimePeriods(isDatasetSchema);
                if (layerTags != null) {
                    timePeriods.addAll(layerTags);
                }
            }
        }
        return timePeriods;
    }

    /**
     * Test if a project has point cloud data (to render in 3D)
     *
     * @return True if the project includes point cloud data.
     */
    @Override
    public boolean hasPointCloudData() {
        // The group reports a kind of data as soon as one child has it; an empty group reports
        // none.
        for (GenericProject mobile : files) {
            if (mobile.hasPointCloudData()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Test if a project has vector (overlay) data (areas, lines, points) to
     * render in 2D view.
     *
     * @param isDataSetSchema Flag passed on to the child projects.
     * @return True if the project includes vector data.
     */
    @Override
    public boolean hasVectorData(boolean isDataSetSchema) {
        for (GenericProject mobile : files) {
            if (mobile.hasVectorData(isDataSetSchema)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Test if a project includes an image layer.
     *
     * @return True if the project include an image layer
     */
    @Override
    public boolean hasImageData() {
        for (GenericProject mobile : files) {
            if (mobile.hasImageData()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Test if a project includes a 3D mesh layer.
     *
     * @return True if the project include a 3D mesh layer.
     */
    @Override
    public boolean hasMeshData() {
        for (GenericProject mobile : files) {
            if (mobile.hasMeshData()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the list of file based projects.
     * @return A copy of the child file projects.
     */
    @Override
    public ArrayList<GenericProjectFile> getFileProjects() {
        ArrayList<GenericProjectFile> projects = new ArrayList<>();
        // Callers get a new list, so changing it leaves the group unchanged; the projects in it
        // are shared.
        projects.addAll(files);
        return projects;
    }

    /**
     * Load project data.
     *
     * @return The loaded project group.
     * @throws Exception An exception if the loading failed.
     */
    private GenericProjectGroup loadData(Resource resource,
                                         Long linkFilter, Session session) throws Exception {
        Message.print("GenericProjectGroup", "loadData()");
        // Returns early when the group is already loaded.
        if (isReady().isResolved()) {
            return this;
        }
        try {
            // Links and children are both queried in the group resource's storage space.
            StorageSpace srcStorageSpace = session.getStorageSpaces().findById(resource.storage_spaceId);
            Login storageLogin = session.getStorageSpaceLogin(srcStorageSpace);

            // List the links of the group resource.
            MInteger linksResponseCode = new MInteger(0);
            StorageSpace linksStorageSpace = session.getStorageSpaces().findById(resource.storage_spaceId);
            List<Long> linkIds = Mapping3D.getResourceLinks(linksStorageSpace,
                    session.getStorageSpaceLogin(linksStorageSpace).getAccessToken(), resource.id, linkFilter,
                    linksResponseCode);
            List<Long> links;
            // A failed link query is logged and treated as having no links, so the group still
            // resolves, with no children.
            if (!Mapping3D.isOK(linksResponseCode)) {
                Message.printError("GenericProjectGroup", null,
                        "Failed to get resource links of group " + resource.id + ", response "
                                + linksResponseCode.get());
                links = new ArrayList<>(0);
            } else {
                links = linkIds;
            }
            // links is either the list created above or the one getResourceLinks returned; this
            // cast requires the latter to be an ArrayList.
            ArrayList<Long> linkList = (ArrayList<Long>) links;
            if (links.size() > 0) {
                MInteger listResponseCode = new MInteger(0);
                Resource[] childResources = Mapping3D.getResourceList(srcStorageSpace,
                        storageLogin.getAccessToken(), linkList, linkFilter,
                        "resource_metadata(or(name=\"crs\",name=\"panorama_position_count\",name=\"planar_position_count\",name%=\"wgsbounds_%\",name=\"collection_start\",name=\"collection_stop\"))",
                        listResponseCode);
                // A failed list request is only warned about; the loop below still runs over the
                // array that came back.
                if (!Mapping3D.isOK(listResponseCode)) {
                    Message.printWarning("GenericProjectGroup",
                            "Failed to get child resource declarations for group resource " + resource.id
                                    + ", response " + listResponseCode.get() + ".");
                }
                for (Resource childResource : childResources) {
                    Long srcResourceId = childResource.id;
                    Message.print("GenericProjectGroup", "Mapping Resource id: " + srcResourceId.toString());
                    // Only children whose status is "ready" are opened; others are skipped with a
                    // warning and do not fail the group.
                    if (!"ready".equals(childResource.status)) {
                        Message.printWarning("GenericProjectGroup",
                                "Skipping resource '" + srcResourceId + "' because it's not ready for use.");
                    } else {
                        // The child resource is opened in the session before its server file name
                        // is resolved and its file project is built.
                        session.openResource(childResource);
                        String location = session.getServerFileName(childResource.file);
                        // Child projects share the group's session and load inside their
                        // constructors.
                        GenericProjectFile mobile = new GenericProjectFile(childResource, location, session);
                        files.add(mobile);
                    }
                }
            }
            // Waits on each child's promise in list order before the group resolves.
            waitForProjects();
            isReady().resolve(this);
        } catch (Exception e) {
            Message.printError("GenericProjectGroup", e, "Error opening mobile project group");
            // Any exception, including one from a child, rejects the group; children already added
            // stay in files.
            isReady().reject(e);
        }
        return this;
    }

    /**
     * Wait for all projects to be opened before load the rest.
     *
     * @return The opened project.
     * @throws Exception An exception if something went bad.
     */
    private GenericProjectGroup waitForProjects() throws Exception {
        Message.print("GenericProjectGroup", "Waiting for all group projects");
        for (GenericProject mobile : files) {
            Message.print("GenericProjectGroup", "Waiting for group project '" + mobile.getLocation() + "'");
            mobile.isReady().waitFor();
        }
        Message.print("GenericProjectGroup", "Waited for all group projects");
        return this;
    }

    /**
     * Close data access.
     */
    @Override
    public void close() {
        // Closes every child; the group holds no data of its own.
        for (GenericProject mobile : files) {
            mobile.close();
        }
    }

    /**
     * Get the geometry types (point, line, areas) used in the child projects.
     *
     * @return The geometry types used in the project.
     */
    @Override
    public int[] getSpatialGeometryTypes() {
        // Two passes: the first sums the lengths to size the array, the second copies each child's
        // types in child order. Children with 2 and 3 types give length 5, with the second child's
        // types at indexes 2 to 4. Each child's method is called twice.
        int totalLength = 0;
        for (GenericProject model : files) {
            totalLength += model.getSpatialGeometryTypes().length;
        }
        int[] ret = new int[totalLength];
        int counter = 0;
        for (int i = 0; i < files.size(); i++) {
            int[] geomTypes = this.files.get(i).getSpatialGeometryTypes();
            for (int j = 0; j < geomTypes.length; j++) {
                ret[counter++] = geomTypes[j];
            }
        }
        return ret;
    }

    /**
     * Get the spatial types included in the project.
     *
     * @return The spatial types included in the project.
     */
    @Override
    public int[] getSpatialTypes() {
        // Same two-pass concatenation as getSpatialGeometryTypes. Each child adds an empty array
        // without vector data, or one entry with it.
        int totalLength = 0;
        for (GenericProject model : files) {
            totalLength += model.getSpatialTypes().length;
        }
        int[] ret = new int[totalLength];
        int counter = 0;
        for (int i = 0; i < files.size(); i++) {
            int[] spatialTypes = this.files.get(i).getSpatialTypes();
            for (int j = 0; j < spatialTypes.length; j++) {
                ret[counter++] = spatialTypes[j];
            }
        }
        return ret;
    }
}
