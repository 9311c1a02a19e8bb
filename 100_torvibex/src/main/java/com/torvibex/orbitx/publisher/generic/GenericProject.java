package com.torvibex.orbitx.publisher.generic;

import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbitx.publisher.publics.TimePeriod;
import com.torvibex.tool.promise.APromise;

import java.util.ArrayList;
import java.util.List;

/**
 * A generic model is the base class to use resources within view renderings.
 * Models are loaded from a generic resources factory.
 */
public abstract class GenericProject {

    /**
     * The WGS84 EPSG code.
     */
    public static final String WGS84 = "4326";

    /**
     * The project resource.
     */
    private Resource resource;

    /**
     * Resource location.
     */
    private String location;

    /**
     * project ready promise.
     */
    private APromise<GenericProject> readyPromise;

    /**
     * Create a generic model form a resource and a location
     *
     * @param resource The project resource.
     * @param location The project location.
     * @throws Exception An exception if needed.
     */
    public GenericProject(Resource resource, String location)
            throws Exception {
        // Neither value is checked here; file projects allow a null resource in getTags.
        this.resource = resource;
        this.location = location;
        // The promise starts unsettled. Subclasses resolve it with themselves once loaded or
        // reject it with the load error, and they also test isResolved() on it to skip a second
        // load.
        readyPromise = new APromise<>();
    }

    /**
     * Test if a project has point cloud data (to render in 3D)
     *
     * @return True if the project includes point cloud data.
     */
    public abstract boolean hasPointCloudData();

    /**
     * Test if a project has vector (overlay) data (areas, lines, points) to
     * render in 2D view.
     *
     * @param addToLegend Flag passed on to child projects.
     * @return True if the project includes vector data.
     */
    public abstract boolean hasVectorData(boolean addToLegend);

    /**
     * Test if a project includes an image layer.
     *
     * @return True if the project include an image layer
     */
    public abstract boolean hasImageData();

    /**
     * Test if a project includes a 3D mesh layer.
     *
     * @return True if the project include a 3D mesh layer.
     */
    public abstract boolean hasMeshData();

    /**
     * Get a promise to wait for the model to be loaded.
     *
     * @return Return the promise on the model.
     */
    public APromise<GenericProject> isReady() {
        // Returns the same promise instance for the object's whole lifetime, so every caller waits
        // on one shared outcome.
        return readyPromise;
    }

    /**
     * Close data access.
     */
    public abstract void close();

    /**
     * Get the model resource.
     *
     * @return The model resource.
     */
    public Resource getResource() {
        // Returns the stored reference, so changes made through it are seen by this project.
        return resource;
    }

    /**
     * Get the project location.
     *
     * @return The project location.
     */
    public String getLocation() {
        return location;
    }

    /**
     * Get the list of file based projects.
     *
     * @return The file based projects.
     */
    public abstract ArrayList<GenericProjectFile> getFileProjects();

    /**
     * Get the geometry types (point, line, areas) used in the project.
     *
     * @return The geometry types used in the project.
     */
    public abstract int[] getSpatialGeometryTypes();

    /**
     * Get the spatial types included in the project.
     *
     * @return The spatial types included in the project.
     */
    public abstract int[] getSpatialTypes();

    /**
     * Get all non-spacial tags in the model.
     *
     * @param table        The name of the data table to search in. Can be set to
     *                     NULL to search in all tables.
     * @param useChildren  True to use children models tags.
     * @param exclusions   A list of excluded tags.
     * @param noValueTypes True to get no-value columns.
     * @return All tags in the model.
     */
    public abstract ArrayList<String> getTags(String table, boolean useChildren, String[] exclusions,
                                              boolean noValueTypes);

    /**
     * Get the time periods of all datasets in the project.
     *
     * @param isDatasetSchema True to collect the periods of child projects.
     * @return The list of dataset time periods.
     */
    abstract ArrayList<TimePeriod> getTimePeriods(boolean isDatasetSchema);

    /**
     * Filter project depending on its distance to a specific point.
     *
     * @param project    The project to filter.
     * @param extent     The extent to check.
     * @param limitSqure The square distance to the extent.
     * @return Always false.
     */
    public static boolean filterDistance(GenericProject project, List<CRSCoordinate> extent, double limitSqure) {
        // The arguments are not read, so no project is filtered by distance here.
        return false;
    }

}
