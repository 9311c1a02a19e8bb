/*
 * Loads a 3D model from a file path and draws it as a view layer. The constructor loads
 * synchronously: it picks an importer by file extension, reads the model CRS from a sibling ".ord"
 * file and the translation, scale and up axis from a sibling ".ini" file. For glTF-style files it
 * may first move the model into a local metric CRS, then builds a GLTFRenderer and settles the
 * readiness promise. Each frame, prepareToRender fills a RenderRequest and stores the render
 * manager, and render3D passes the user settings to the renderer. The stored manager is what lets
 * requestViewUpdate and a finished load trigger repaints.
 */
package com.torvibex.orbitx.gltf;

import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory2;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.datamodel.DataContentType;
import com.torvibex.orbit.core.datamodel.DataContentTypes;
import com.torvibex.orbit.core.geom.OBounds3D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Range;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.rendergl.DataBlock;
import com.torvibex.orbit.core.rendergl.FrameDefinition;
import com.torvibex.orbit.core.rendergl.RenderModes;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.graphics.GLMatrix;
import com.torvibex.orbit.core.rendergl.layer.RenderRequest;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.ResourceCRS;
import com.torvibex.orbitx.c3dtiles.TileSet;
import com.torvibex.orbitx.citymodel.ImportCityModel;
import com.torvibex.tool.Strings;
import com.torvibex.tool.collection.IntegerMap;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.generic.Pair;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.promise.APromise;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.update.ViewUpdateProvider;

import java.util.ArrayList;
import java.util.Properties;

/**
 * ViewLayer for rendering glTF files.
 */
public final class GLTFLayer extends ViewLayer implements ViewUpdateProvider {

    /**
     * Full path name
     */
    private String resourcePath;
    /**
     * CRS of the resource
     */
    private String modelCrs;
    /**
     * Model configuration properties
     */
    private Properties properties;
    /**
     * User transparency level
     */
    private double transparency;
    /**
     * User hide mesh
     */
    private boolean hideMesh;
    /**
     * User clip distance max
     */
    private double clipDistance;

    /**
     * Stays null until loadModel builds a model, and is null again after close; most methods check
     * it before doing anything.
     */
    private Model model;

    /**
     * Created only after the model is built, and cleared together with the model in close, so a
     * non-null renderer implies a non-null model.
     */
    private GLTFRenderer renderer;

    /**
     * Resolved when the model and renderer are built; rejected when an importer returns null or
     * any exception is caught in loadModel.
     */
    private APromise<ViewLayer> readyPromise;

    /**
     * Null until the first prepareToRender call, so repaint requests made before any frame has
     * been prepared do nothing.
     */
    private ViewRenderManager renderManager;

    /**
     * Check a file can be opened
     * @param fileName the file name
     * @return true if the file can be opened
     */
    public static boolean canOpen (String fileName) {
        // A null name is rejected outright rather than passed to Strings.endsWith.
        if (fileName == null) {
            return false;
        }
        if (Strings.endsWith(fileName, ".gltf")) {
            return true;
        }
        if (Strings.endsWith(fileName, ".glb")) {
            return true;
        }
        // ".b3dm" has no dedicated importer in loadModel, so it goes through the same
        // Model.readFile path as ".gltf" and ".glb".
        if (Strings.endsWith(fileName, ".b3dm")) {
            return true;
        }
        if (Strings.endsWith(fileName, ".obj")) {
            return true;
        }
        if (Strings.endsWith(fileName, ".gml")) {
            return true;
        }
        // Any other extension, including a name with no extension, cannot be opened.
        return false;
    }

    /**
     * Construct a GLTFLayer
     * @param resourcePath  full path name
     */
    public GLTFLayer(String resourcePath) throws Exception {
        super ();
        this.resourcePath = resourcePath;
        modelCrs = null;
        properties = null;
        model = null;
        renderer = null;
        readyPromise = null;
        renderManager = null;
        transparency = 0;
        hideMesh = false;
        clipDistance = 0;
        // The promise must exist before loadModel runs, because loadModel resolves or rejects it.
        readyPromise = new APromise<>();
        // Loading finishes before the constructor returns. Read errors are caught inside loadModel
        // and reported by rejecting the promise instead of being thrown.
        loadModel();
    }

    @Override
    public final APromise<ViewLayer> isReady () {
        return readyPromise;
    }

    /**
     * Get the location of the model
     * This is used to create a local geographic CRS for the mode
     * @param modelKey the model document
     * @return the model location, or null if not found
     */
    private static OPoint3D peekLocation (DataKey modelKey) {
        // First look in the CESIUM_RTC extension
        for (DataKey extensionsKey : modelKey.getChildren("extensions")) {
            // Every child of each "extensions" key is checked by name, so CESIUM_RTC is found
            // wherever it sits among the extensions.
            for (DataKey extensionKey : extensionsKey.listChildren()) {
                if (Strings.equals(extensionKey.getName(), "CESIUM_RTC")) {
                    DataKey[] centerKeys = extensionKey.getChildren("center");
                    // Fewer than three center values fall through to the node search. A
                    // non-numeric value throws NumberFormatException, which loadModel's catch
                    // turns into a rejected promise.
                    if (centerKeys.length >= 3) {
                        double x = Double.parseDouble(centerKeys[0].getValue());
                        double y = Double.parseDouble(centerKeys[1].getValue());
                        double z = Double.parseDouble(centerKeys[2].getValue());
                        return new OPoint3D(x,y,z, false);
                    }
                }
            }
        }
        // Look at the translation of the first node
        for (DataKey nodeKey : modelKey.getChildren("nodes")) {
            // The first node whose transform parses decides the location; later nodes are ignored.
            Transform3D transform = Node.parseTransform(nodeKey);
            if (transform != null) {
                return transform.getTranslation();
            }
        }
        // Look for any child key named node_*
        for (DataKey nodeKey : modelKey.getChildren("nodes")) {
            // This second pass looks one level deeper, at children of node entries whose names
            // start with "node_".
            for (DataKey key : nodeKey.listChildren()) {
                if (Strings.startsWith(key.getName(), "node_")) {
                    Transform3D transform = Node.parseTransform(key);
                    if (transform != null) {
                        return transform.getTranslation();
                    }
                }
            }
        }
        // The whole JSON document is printed to help diagnose the failure before null is returned.
        Message.print("GLTFLayer", "Peek location not found in JSON:");
        modelKey.print();
        return null;
    }

    /**
     * Load the model and create the renderer
     */
    private GLTFLayer loadModel () throws Exception {
        try {
            Message.print("GLTFLayer", "Reading glTF file '" + resourcePath + "'");

            // Read CRS
            modelCrs = ResourceCRS.getResourceCRSAsync(FileSystem.replaceExtension(resourcePath, "ord")).waitFor();
            Message.print("GLTFLayer", "The model CRS is " + modelCrs);
            if (modelCrs == null) {
                // With no ".ord" CRS, the model is read in the fixed CRS code "3395".
                modelCrs = "3395";
            }

            // Find if we need a local projection
            boolean createLocalCrs = false;
            // A local CRS is needed when the model CRS is not metric or is geocentric; either
            // condition alone is enough.
            if (!CRS.isMetricCRS(modelCrs)) {
                createLocalCrs = true;
            }
            if (CRS.getCRS(modelCrs).isGeoCentric()) {
                createLocalCrs = true;
            }
            Message.print("GLTFLayer", "Create local CRS? " + createLocalCrs);

            // Read ini file for model translation
            properties = Resources.getProperties(FileSystem.replaceExtension(resourcePath, "ini"));
            // A missing ".ini" file yields empty properties, so every default below applies.
            if (properties == null) {
                properties = new Properties();
            }
            Message.print("GLTFLayer", "The model configuration is " + properties);

            // Apply model translation and scale
            double tx = Double.parseDouble(properties.getProperty("translationX", "0.0"));
            double ty = Double.parseDouble(properties.getProperty("translationY", "0.0"));
            double tz = Double.parseDouble(properties.getProperty("translationZ", "0.0"));
            Transform3D modelTranslation = Transform3D.createTranslation(tx, ty, tz);
            double modelScale = Double.parseDouble(properties.getProperty("scale", "1.0"));
            Message.print("GLTFLayer", "The model translation is " + tx + "," + ty + "," + tz);
            Message.print("GLTFLayer", "The model scale is " + modelScale);
            String modelUpAxis = properties.getProperty("upAxis", "Y");
            // The OBJ and GML importers receive only the translation. Scale, up axis and the local
            // CRS step apply only to the glTF path below.
            if (Strings.endsWith(resourcePath, ".obj")) {
                Message.print("GLTFLayer", "Importing OBJ file from '" + resourcePath + "'");
                model = ImportOBJ.readFile(resourcePath, modelTranslation, this);
                if (model == null) {
                    Message.printWarning("GLTFLayer", "Failed to import OBJ file '" + resourcePath + "'");
                    readyPromise.reject(this);
                    return this;
                }
            }
            if (Strings.endsWith(resourcePath, ".gml")) {
                Message.print("GLTFLayer", "Importing GML file from '" + resourcePath + "'");
                model = ImportCityModel.readFile(resourcePath, modelTranslation, 128, this);
                if (model == null) {
                    Message.printWarning("GLTFLayer", "Failed to import GML file '" + resourcePath + "'");
                    readyPromise.reject(this);
                    return this;
                }
            }
            // Read GLB or glTF file
            if (model == null) {
                Pair modelData = Model.readFile(resourcePath);
                GLB glb = (GLB) modelData.getElement0();
                DataKey modelDocument = (DataKey) modelData.getElement1();

                // The local plane is centred on the peeked model location converted to "4326". The
                // model-to-local transform is combined with the user translation, and modelCrs is
                // switched so bounds and rendering use the local CRS.
                if (createLocalCrs) {
                    // Create local geographic CRS in WGS84 at the location of the model
                    OPoint3D modelLocation = peekLocation(modelDocument);
                    String localCRS = LocalGeoGraphicPlane.createMetricCRS("4326",
                            CRSTransform.transformPoint(modelLocation, modelCrs, "4326").getCoordinate());
                    Message.print("GLTFLayer", "Created local CRS '" + localCRS + "' transform at location " + modelLocation + " in CRS " + modelCrs);
                    // Create a transform to the local CRS
                    Transform3D localTransform = CRSTransform.createTransform3D(modelCrs, modelLocation, localCRS);
                    Message.print("GLTFLayer", "Local transform is " + localTransform);
                    // Concat the model transform into the local transform
                    modelTranslation = localTransform.concat(modelTranslation);
                    modelCrs = localCRS;
                }
                // Build model
                model = Model.fromData(resourcePath, glb, modelDocument, modelTranslation, modelScale, modelUpAxis, this, null);
                if (model == null) {
                    Message.printWarning("GLTFLayer", "Failed to read glTF file '" + resourcePath + "'");
                    readyPromise.reject(this);
                    return this;
                }
            }

            Message.print("GLTFLayer", "Read model");
            // Groom CRS for the model bounds
            CRSFactory2.prepareForArea(modelCrs, model.getSpatialBounds().getRectangle(), resourcePath);



            // Create renderer
            renderer = new GLTFRenderer(modelCrs, model, new IntegerMap<MeshRenderProgram>());
            // repaint
            if (renderManager != null) {
                renderManager.requestRepaint();
            }

            readyPromise.resolve(this);

        } catch (Exception ex) {
            Message.printError("GLTFLayer", ex, "Error reading data!");
            readyPromise.reject(this);
        }
        return this;
    }

    /**
     * Read by render3D every frame and passed to the renderer; no range is enforced here.
     */
    public final double getTransparency () {
        return transparency;
    }
    public final void setTransparency (double transparency) {
        this.transparency = transparency;
    }
    public final boolean getHideMesh () {
        return hideMesh;
    }
    /**
     * When true, render3D returns before calling the renderer, so nothing is drawn.
     */
    public final void setHideMesh (boolean hideMesh) {
        this.hideMesh = hideMesh;
    }
    public final double getClipDistance () {
        return clipDistance;
    }
    /**
     * Combined in render3D with the depth of the current render mode before being passed to the
     * renderer.
     */
    public final void setClipDistance (double clipDistance) {
        this.clipDistance = clipDistance;
    }

    /**
     * The renderer is closed first, since it deletes GL buffers and textures. Both fields are
     * nulled, so a second close does nothing and later frames skip drawing.
     */
    public final void close (GLGraphics glGraphics) {
        if (renderer != null) {
            renderer.close(glGraphics);
            renderer = null;
        }
        if (model != null) {
            model.close();
            model = null;
        }
    }

    public final String getResourceName () {
        return resourcePath;
    }

    @Override
    public final DataContentType getDataContentType() {
        return DataContentTypes.TIN;
    }

    @Override
    public final CRSSpatialBounds getDataBounds() {
        // Null both before a successful load and after close.
        if (model == null) {
            return null;
        } else {
            return new CRSSpatialBounds(modelCrs, model.getSpatialBounds());
        }
    }

    /**
     * No data blocks are produced; a new empty list is returned on each call.
     */
    public final ArrayList<DataBlock> getDataBlocks() {
        ArrayList<DataBlock> blocks = new ArrayList<>();
        return blocks;
    }

    public final void doGarbageCollect(ViewRenderManager viewRenderManager) {
    }

    /**
     * The renderer clears its buffer, texture and mesh-renderer caches so they are rebuilt on the
     * next render.
     */
    public final void resetGL(GLGraphics glGraphics) {
        if (renderer != null) {
            renderer.resetGL(glGraphics);
        }
    }

    public final RenderRequest prepareToRender(FrameDefinition frameDefinition, GLGraphics glGraphics, ViewRenderManager viewRenderManager, ViewDefinition viewDefinition, Transform3D transform3D) {
        final RenderRequest renderRequest = new RenderRequest();
        renderRequest.view = viewDefinition;
        // The layer reports that it is loading while no model exists.
        renderRequest.loadingData = (model == null) ? true : model.isLoadingData();
        renderRequest.objectBlocks = new ArrayList<>();
        renderRequest.placementTransform = transform3D;
        // Without a model, a freshly created matrix is used instead of the model transform.
        renderRequest.modelMatrix = (model == null) ? GLMatrix.create() : GLMatrix.fromTransform(model.getModelTransform());
        renderRequest.viewMatrix = ViewRenderManager.createViewMatrix(viewDefinition.getProjection());
        if (model != null) {
            // The near/far range comes from the model bounds transformed into the view CRS, with
            // its maximum scaled by 1.1.
            renderRequest.customNearFar = Range.getNearFarRangeZ(OBounds3D.fromBounds(model.getSpatialBounds().transformToCRS(modelCrs, viewDefinition.getCRS())),
                    0, 0, viewDefinition).scaleMax(1.1);
        }
        // Stored for requestViewUpdate and for the repaint at the end of loadModel.
        this.renderManager = viewRenderManager;
        return renderRequest;
    }

    public final void render3D(GLGraphics glGraphics, ViewRenderManager viewRenderManager, RenderRequest renderRequest) {

        // The checks run in order: no model, hidden layer, hidden mesh, no renderer, data still
        // loading; any one of them skips the frame.
        if (model == null) {
            if (Model.DEBUG) Message.print("GLTFLayer", "glTF layer has no model");
            return;
        }
        if (!isVisible()) {
            if (Model.DEBUG) Message.print("GLTFLayer", "glTF layer not visible");
            return;
        }
        if (hideMesh) {
            if (TileSet.DEBUG) Message.print("GLTFLayer", "glTF layer not visible");
            return;
        }
        if (renderer == null) {
            if (Model.DEBUG) Message.print("GLTFLayer", "glTF layer has no renderer");
            return;
        }
        if (model.isLoadingData()) {
            if (Model.DEBUG) Message.print("GLTFLayer", "glTF layer is loading data");
            return;
        }

        double clipDepth = this.clipDistance;
        String renderMode = viewRenderManager.getRenderMode();
        // A view without a render mode is treated as "3d".
        if (renderMode == null) {
            renderMode = "3d";
        }
        // The user clip distance and the render mode's view depth are merged into the one depth
        // the renderer clips at.
        clipDepth = RenderModes.combineViewDepths(clipDepth, RenderModes.getRenderModeViewDepth(renderMode));

        renderer.render(glGraphics, viewRenderManager, renderRequest,
                transparency, hideMesh, clipDepth);
    }

    /**
     * Does nothing while the layer is hidden, before a renderer exists, or while data is loading.
     */
    public final void getObjectNormals(RenderRequest renderRequest, int maxLevel, int maxNumberOfTiles, ArrayList<OLine3D> normalLines) {
        if (!isVisible()) {
            return;
        }

        // The renderer check also protects the model access below, because a renderer only exists
        // while a model does.
        if (renderer == null) {
            return;
        }
        if (model.isLoadingData()) {
            return;
        }

        renderer.getMeshNormals(renderRequest, maxLevel, maxNumberOfTiles, normalLines);
    }

    @Override
    public final void requestViewUpdate(String viewId, Object viewData) {
        if (renderManager != null) {
            renderManager.requestRepaint();
        }
    }
}
