/*
 * Represents a photo project file as a dataset that viewers can show. Both constructors follow the
 * same steps: open an orbit client, create three render parameter sets, open or create the
 * PhotoProject at the dataset location, then name the location after the file. createLayers hands
 * those parameter objects to three layers. The layer methods first check that a layer belongs to
 * this dataset, then dispatch on its class. closeGroup releases the project and then the client,
 * so methods that use the project must run before it.
 */
package com.torvibex.orbitx.tool_photo.datatype;

import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.datatype.AbstractDataType;
import com.torvibex.orbit.core.datatype.DataType;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.graphics.ViewOverlay;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.render.layer.LayerUseContext;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.tool.Components;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mouse.MouseGesture;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JPopupMenu;

/**
 * A set of photographs, backed by a photo project file.
 */
public final class PhotoSetDataType extends AbstractDataType
        implements DataType {

    /** The type of this data type. */
    public final static String TYPE = "PhotoSet";

    /** Render parameters for layer 1 */
    private LayerPhoto1.RenderParameters photo1RenderParameters;

    /** Render parameters for layer 2 */
    private LayerPhoto2.RenderParameters photo2RenderParameters;

    /** Render parameters for photo markers */
    private LayerPhotoMarker.RenderParameters markerRenderParameters;

    /** Client that is used to access orbit system */
    private I_OrbitClient orbitClient;

    /** The photo project */
    private PhotoProject project;

    /** The properties of this datatype. */
    private Properties properties;

    /**
     * Create a new photoset data type
     * @param location
     * @throws Exception
     */
    public PhotoSetDataType(DataSetLocation location,
            Properties properties) throws Exception {
        super(location);

        this.properties = properties;

        // open orbit system

        orbitClient = OrbitClientFactory.create();
        // The client is opened before the project is built, so a failed project open must close it
        // again in the catch block below.
        orbitClient.open();

        // These parameter objects are created once per dataset and later passed to every layer set
        // that createLayers builds.
        photo1RenderParameters = new LayerPhoto1.RenderParameters();
        photo2RenderParameters = new LayerPhoto2.RenderParameters();
        markerRenderParameters = new LayerPhotoMarker.RenderParameters();

        // obtain the name of the project file
        String projectLocation = location.getLocation();

        // open up the project
        try {
            project = new PhotoProject(projectLocation);
        } catch (Exception ex) {
            // A failure while closing is only logged, so the exception that is rethrown is always
            // the original project error; the client field is cleared so no half-built instance
            // keeps a client reference.
            try {
                orbitClient.close();
            } catch (Exception closeEx) {
                Message.printError("PhotoSetDataType", closeEx
                        , "Error while closing orbit client");
            }
            orbitClient = null;
            throw ex;
        }

        // set the user name of the dataset
        location.setUserName(Files.trimPathAndExtension(projectLocation));
    }


    /**
     * Create a new photoset data type
     * @param location The location of the project file.
     * @param projectType The type for new project.
     * @param demModel The model to DEM.
     * @throws Exception
     */
    public PhotoSetDataType(DataSetLocation location
        , Properties properties
        , String projectType
        , ModelDefinition demModel) throws Exception {
        // Same sequence as the opening constructor, except the project is created with the given
        // project type and DEM model instead of being opened as it stands.
        super(location);

        this.properties = properties;

        // open orbit system

        orbitClient = OrbitClientFactory.create();
        orbitClient.open();

        photo1RenderParameters = new LayerPhoto1.RenderParameters();
        photo2RenderParameters = new LayerPhoto2.RenderParameters();
        markerRenderParameters = new LayerPhotoMarker.RenderParameters();

        // obtain the name of the project file
        String projectLocation = location.getLocation();

        // open up the project
        try {
            // On failure the catch block closes and clears the client, exactly as the opening
            // constructor does, and rethrows the project error.
            project = new PhotoProject(projectLocation, projectType, demModel);
        } catch (Exception ex) {
            try {
                orbitClient.close();
            } catch (Exception closeEx) {
                Message.printError("PhotoSetDataType", closeEx
                        , "Error while closing orbit client");
            }
            orbitClient = null;
            throw ex;
        }

        // set the user name of the dataset
        location.setUserName(Files.trimPathAndExtension(projectLocation));
    }

    /**
     * @return The render parameters of photo.
     */
    public final LayerPhoto1.RenderParameters getPhoto1RenderParameters() {
        // Returns the same object given to LayerPhoto1 and, as its second parameter set, to
        // LayerPhotoMarker in createLayers.
        return photo1RenderParameters;
    }


    /**
     * @return The render parameters of the second photo layer.
     */
    public final LayerPhoto2.RenderParameters getPhoto2RenderParameters() {
        // Returns the same object given to LayerPhoto2 in createLayers.
        return photo2RenderParameters;
    }

    /**
     * @return The render parameters for photo markers.
     */
    public final LayerPhotoMarker.RenderParameters
                                   getPhotoMarkerRenderParameters() {
        // Returns the same object given to LayerPhotoMarker in createLayers.
        return markerRenderParameters;
    }

    /**
     * @return The currently active project.
     */
    public final PhotoProject getProject() {
        // Null after closeGroup.
        return project;
    }

    public final String getDataTypeIdentifier() {
        return TYPE;
    }

    /**
     * @return the projection to which this dataset is currently referenced.
     * @throws Exception
     */
    public final String getCRS() throws Exception {
        // Delegates to the project, so it needs a project that is still open and non-null, i.e. a
        // call before closeGroup.
        return project.getCRS();
    }

    /**
     * @return the spatial bounds of the project's photo model.
     * @throws Exception
     */
    public final SpatialBounds getSpatialBounds() throws Exception {
        // Bounds come from the project's photo model; like getCRS it requires that closeGroup has
        // not yet run.
        return project.getPhotoModel().getBounds();
    }

    /**
     * A new empty array on each call; a photo set has no nested data types.
     */
    public final DataType[] getEmbeddedDataTypes() {
        // no members
        return new DataType[0];
    }

    public final Layer[] createLayers(Object client) {

        // Only Viewer clients get layers; any other client, null included, gets an empty array.
        if (!(client instanceof Viewer))
            return new Layer[0];

        Viewer viewer = (Viewer) client;

        ArrayList<Layer> layers = new ArrayList<Layer>();

        // Layers are built in the order photo 1, photo 2, markers. The marker layer also receives
        // photo1RenderParameters, so it shares that parameter object with the first photo layer.
        layers.add(new LayerPhoto1(viewer, this, photo1RenderParameters));
        layers.add(new LayerPhoto2(viewer, this, photo2RenderParameters));
        layers.add(new LayerPhotoMarker(viewer
            , this
            , markerRenderParameters
            , photo1RenderParameters));

        return layers.toArray(new Layer[0]);
    }

    public final boolean hasCreatedLayer(Layer layer) {
        // Ownership test used by the layer methods below: a layer counts only if it is a data type
        // layer, its location matches this dataset's, and it is one of the three layer classes
        // createLayers builds.
        if (!layer.isDataTypeLayer())
            return false;

        if (!layer.getDataTypeLocation().same(getLocation()))
            return false;

        if (layer instanceof LayerPhoto1)
            return true;

        if (layer instanceof LayerPhoto2)
            return true;

        if (layer instanceof LayerPhotoMarker)
            return true;

        return false;
    }

    public final void editLayerParameters(Layer layer, Component mainFrame
            , LayerUseContext context) {
        // Repeats the first two ownership checks inline instead of calling hasCreatedLayer; layers
        // of other datasets are ignored without error.
        if (!layer.isDataTypeLayer())
            return;

        if (!layer.getDataTypeLocation().same(getLocation()))
            return;

        if (layer instanceof LayerPhoto1) {
            LayerPhoto1 layer1 = (LayerPhoto1) layer;
            // The control panel is requested from the layer itself, parented to the frame that
            // contains mainFrame.
            LayerPhoto1ControlPanel panel = layer1.getParameterControlPanel(
                    (JFrame) Components.getParentFrame(mainFrame));

            // The layer and its use context are set before the panel is shown, so the panel opens
            // on this layer's settings.
            panel.setLayer(layer, context);
            panel.show(true);
        }

        if (layer instanceof LayerPhoto2) {
            LayerPhoto2 layer2 = (LayerPhoto2) layer;
            LayerPhoto2ControlPanel panel = layer2.getParameterControlPanel(
                    (JFrame) Components.getParentFrame(mainFrame));

            panel.setLayer(layer, context);
            panel.show(true);
        }

        if (layer instanceof LayerPhotoMarker) {
            LayerPhotoMarker markers = (LayerPhotoMarker) layer;
            LayerPhotoMarkerControlPanel panel
                    = markers.getParameterControlPanel(
                    (JFrame) Components.getParentFrame(mainFrame));

            panel.setLayer(layer, context);
            panel.show(true);
        }
    }

    /**
     * The photo layers supply gestures through getMouseGestures, the marker layer through
     * getGestures; foreign layers get an empty array.
     */
    public final MouseGesture[] getLayerMouseGestures(Layer layer) {
        if (!hasCreatedLayer(layer))
            return new MouseGesture[0];

        if (layer instanceof LayerPhoto1)
            return LayerPhoto1.getMouseGestures();

        if (layer instanceof LayerPhoto2)
            return LayerPhoto2.getMouseGestures();

        if (layer instanceof LayerPhotoMarker)
            return LayerPhotoMarker.getGestures();

        return new MouseGesture[0];
    }

    public final ViewOverlay[] getLayerOverlays(Layer layer) {
        if (!hasCreatedLayer(layer))
            return new ViewOverlay[0];

        // Overlays come from the layer instance for both photo layers, but from a static method
        // for the marker layer.
        if (layer instanceof LayerPhoto1) {
            LayerPhoto1 layer1 = (LayerPhoto1) layer;
            return layer1.getOverlays();
        }

        if (layer instanceof LayerPhoto2) {
            LayerPhoto2 layer2 = (LayerPhoto2) layer;
            return layer2.getOverlays();
        }

        if (layer instanceof LayerPhotoMarker)
            return LayerPhotoMarker.getOverlays();

        return new ViewOverlay[0];
    }

    /**
     * Only LayerPhoto2 adds entries to the popup menu; the other owned layers leave it unchanged.
     */
    public final void addLayerActions(Layer layer, JPopupMenu menu) {
        if (!hasCreatedLayer(layer))
            return;

        if (layer instanceof LayerPhoto2) {
            LayerPhoto2 layer2 = (LayerPhoto2) layer;
            layer2.addToMenu(menu);
        }
    }


    @Override
    public final void closeGroup() throws Exception {
        // The log message names the dataset by its location with the extension removed.
        Message.print("PhotoSetDataType"
                , "Closing datatype '" + Files.trimExtension(getLocation().getLocation()) + "'");

        // The project is closed before the orbit client. Each close failure is logged and
        // swallowed, so one failure does not stop the rest of the shutdown.
        if (project != null)
            try {
                project.close();
            } catch (Exception ex) {
                Message.printError("PhotoSetDataType", ex
                        , "Error while closing project");
            }
        // Cleared even when close failed; a second closeGroup call then skips this close, as it
        // does the client close below.
        project = null;

        if (orbitClient != null)
            try {
                orbitClient.close();
            } catch (Exception ex) {
                Message.printError("PhotoSetDataType", ex
                        , "Error while closing orbit client");
            }
        orbitClient = null;

        // The superclass runs last, after this type's own resources are released.
        super.closeGroup();
    }
}
