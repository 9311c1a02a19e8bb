package com.torvibex.orbitx.publisher.generic;

import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.mapping3d.session.Session;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.rendergl.vector.VectorDataSet;
import com.torvibex.orbitx.pointcloud.rendergl.PointCloudDataModel;
import com.torvibex.orbitx.pointcloud.rendergl.PointCloudLayer;
import com.torvibex.orbitx.publisher.dataset.DataSetFactory;
import com.torvibex.orbitx.publisher.dataset.ImageLayer;
import com.torvibex.orbitx.publisher.dataset.MeshLayer;
import com.torvibex.orbitx.publisher.mobile.MobileProject;
import com.torvibex.orbitx.publisher.publics.TimePeriod;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * A file based project that can be loaded in a project group.
 */
public class GenericProjectFile extends GenericProject implements Comparable<GenericProjectFile> {

    /**
     * The vector data set.
     */
    private VectorDataSet vectorDataSet;

    /**
     * The point vector modifier set for legend.
     */
    private ModifierSet pointsLegendModifiers;

    /**
     * The lines vector modifier set for legend.
     */
    private ModifierSet linesLegendModifiers;

    /**
     * The areas vector modifier set for legend.
     */
    private ModifierSet areasLegendModifiers;

    /**
     * The point cloud data model.
     */
    private PointCloudDataModel pointCloudDataModel;

    /**
     * The session
     */
    private Session session;

    /**
     * Create a file project.
     *
     * @param resource The project resource.
     * @param location The project file name.
     * @param session  A session on the Mapping3D server.
     * @throws Exception An exception if the project cannot be created.
     */
    public GenericProjectFile(Resource resource, String location, Session session)
            throws Exception {
        // All fields are set before load() runs at the end of the constructor, so the ready
        // promise is already settled when construction returns.
        super(resource, location);
        this.vectorDataSet = null;
        this.session = session;
        pointsLegendModifiers = new ModifierSet();
        linesLegendModifiers = new ModifierSet();
        areasLegendModifiers = new ModifierSet();
        pointCloudDataModel = null;
        // load() catches its own errors, so a failed load still yields an object; the error is
        // visible only through the rejected isReady() promise.
        load();
    }

    /**
     * Get the list of file based projects.
     * @return A list holding only this project.
     */
    @Override
    public ArrayList<GenericProjectFile> getFileProjects() {
        ArrayList<GenericProjectFile> projects = new ArrayList<>();
        projects.add(this);
        return projects;
    }

    /**
     * Load the project.
     *
     * @throws Exception
     */
    private GenericProjectFile load() throws Exception {
        // Returns early when the project is already loaded.
        if (isReady().isResolved()) {
            return this;
        }
        try {
            // A location can be both a vector and a point cloud resource; each test opens its own
            // model. Without a session (as the GL driver opens files) vector data opens without a
            // login.
            if(VectorDataSet.isVectorResource(getLocation())){
                // Collects features read while opening; the map is not kept after the call.
                TreeMap features = new TreeMap<>();
                this.vectorDataSet = VectorDataSet.openResource(getLocation(),
                        (session == null) ? null : session.getLogin(), this.getResource(), true, new DataSetFactory(), features);
            }
            if(PointCloudLayer.isPointCloudResource(getLocation())){
                pointCloudDataModel = new PointCloudDataModel(getLocation());
            }
            // Resolved only after both opens succeed. An exception rejects the promise instead,
            // and fields set before it stay set.
            isReady().resolve(this);
        } catch (Exception e) {
            Message.printError("GenericProjectFile", e, "Error opening oblique project.");
            isReady().reject(e);
        }
        return this;
    }

    /**
     * Close data access.
     */
    @Override
    public void close() {
        // Both references are cleared, so the has-data tests report false after close and a second
        // close does nothing.
        if (pointCloudDataModel != null) {
            pointCloudDataModel.close();
        }
        pointCloudDataModel = null;
        try{
            if (vectorDataSet != null) {
                vectorDataSet.getDataSet().close();
            }
            // Skipped when closing the vector dataset throws; the reference then stays set.
            vectorDataSet = null;
        }catch (Exception e){
            Message.printError("GenericProjectFile", e, "Error closing shared vector dataset.");
        }
    }

    /**
     * Obtain the tags of the project resource.
     *
     * @param dataset     The dataset to get tags from.
     * @param isReal      Unused for a file project.
     * @param tagTypes    A list of excluded tag types.
     * @param isAttribute Unused for a file project.
     * @return The list of tags.
     */
    @Override
    public ArrayList<String> getTags(String dataset, boolean isReal, String[] tagTypes, boolean isAttribute) {
        // A missing resource or missing tags gives an empty list, never null.
        Resource resource = getResource();
        if (resource == null) {
            return new ArrayList<>();
        }
        if (resource.tags == null) {
            return new ArrayList<>();
        }
        return MobileProject.filterTags(resource.tags, dataset, tagTypes);
    }

    /**
     * Obtain the time period of the project resource.
     *
     * @param datasetSchema Unused for a file project.
     * @return The list of time periods of the resource.
     */
    @Override
    public ArrayList<TimePeriod> getTimePeriods(boolean datasetSchema) {
        ArrayList<TimePeriod> timePeriods = new ArrayList<>();
        // A file project has at most one time period.
        TimePeriod time = MobileProject.getTimePeriod(getResource());
        if (time != null) {
            timePeriods.add(time);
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
        if (this.pointCloudDataModel != null) {
            return true;
        }
        return false;
    }

    /**
     * Test if a project has vector (overlay) data (areas, lines, points) to
     * render in 2D view.
     *
     * @param addToLegend Unused for a file project.
     * @return True if the project includes vector data.
     */
    @Override
    public boolean hasVectorData(boolean addToLegend) {
        if (this.vectorDataSet != null) {
            return true;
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
        // Image and mesh checks look only at the location name. Point cloud and vector checks
        // depend on what load() opened.
        return ImageLayer.isImageResource(getLocation());
    }

    /**
     * Test if a project includes a 3D mesh layer.
     *
     * @return True if the project include a 3D mesh layer.
     */
    @Override
    public boolean hasMeshData() {
        return MeshLayer.isMeshLayer(getLocation());
    }

    /**
     * Get the vector dataset.
     *
     * @return The vector dataset.
     */
    public VectorDataSet getVectorDataSet() {
        return this.vectorDataSet;
    }

    /**
     * The three legend modifier sets start empty in the constructor and are returned by reference,
     * so callers fill them in place.
     */
    public ModifierSet getVectorLegendModifierSetForPoints() {
        return pointsLegendModifiers;
    }

    public ModifierSet getVectorLegendModifierSetForLines() {
        return linesLegendModifiers;
    }

    public ModifierSet getVectorLegendModifierSetForAreas() {
        return areasLegendModifiers;
    }

    /**
     * Get the point cloud data model or {@code null} if not set.
     *
     * @return The point cloud data model.
     */
    public PointCloudDataModel getPointCloudDataModel() {
        return pointCloudDataModel;
    }

    /**
     * Get the spatial types included in the project.
     *
     * @return The spatial types included in the project, or {@code null} on error.
     */
    @Override
    public int[] getSpatialTypes() {
        try{
            // Empty array without vector data. Otherwise one element: the spatial type derived
            // from the description and all model definitions.
            if(vectorDataSet==null) {
                return new int[0];
            }
            DataSet dst = vectorDataSet.getDataSet();
            if(dst == null){
                return new int[0];
            }
            DataSetDescription description = dst.getDataSetDescription() ;
            if(description == null){
                return new int[0];
            }
            return new int[]{DataSetDescription.getSpatialType(description, dst.getModelDefinitions())};

        }catch (Exception e){
            Message.printError("GenericProjectFile", e,"Error while get spatial type");
        }
        // Reached only after an exception was caught and logged.
        return null;
    }

    /**
     * Get the geometry types (point, line, areas) used in the project.
     *
     * @return The geometry type of each model definition.
     */
    @Override
    public int[] getSpatialGeometryTypes() {
        // One entry per model definition, in definition order; three definitions give an array of
        // length 3.
        try{
            if(vectorDataSet==null) {
                return new int[0];
            }
            DataSet dst = vectorDataSet.getDataSet();
            // Any exception here, including from a missing dataset, is logged and gives an empty
            // array.
            ModelDefinition[] def = dst.getModelDefinitions();
            int[] ret = new int[def.length];
            for(int i=0;i<def.length;i++){
                ret[i] = def[i].getSpatialGeometry();
            }
            return ret;

        }catch (Exception e){
            Message.printError("GenericProjectFile", e,"Error while get spatial type");
        }
        return new int[0];
    }

    /**
     * Compare the resource ids. Used to compare projects in groups.
     *
     * @param other The other project.
     * @return The comparison result.
     */
    @Override
    public int compareTo(GenericProjectFile other) {
        // Orders by resource id, so both projects need a resource with a non-null id.
        Resource r = getResource();
        Resource r2 = other.getResource();
        return r.id.compareTo(r2.id);
    }
}
