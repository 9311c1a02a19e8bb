package com.torvibex.orbitx.gltf;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.rendergl.graphics.GLMatrix;
import com.torvibex.tool.Strings;
import com.torvibex.tool.buffer.ByteBufferRange;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.JSON;
import com.torvibex.tool.generic.Pair;
import com.torvibex.tool.image.util.ImageLoader;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.stream.EndianReader;
import com.torvibex.tool.update.ViewUpdateProvider;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A glTF 2.0 model: the parsed document with its buffers, accessors, images, materials, meshes,
 * nodes and scenes. Texture images are decoded in the background after the model is built.
 */
public final class Model {

    /** Public switch for the debug messages of the glTF classes. */
    public static boolean DEBUG = false;

    /** The magic of a b3dm file ("b3dm"). */
    private static final int MAGIC_B3DM = 0x6D643362;

    /** Identifiers that are unique over all models, for the GL caches. */
    private static final AtomicInteger IDENTIFIERS = new AtomicInteger(1);

    /** Decodes the texture images of the models in the background. */
    private static final ExecutorService IMAGE_DECODER = Executors.newFixedThreadPool(2, r -> {
        Thread thread = new Thread(r, "glTF image decoder");
        thread.setDaemon(true);
        return thread;
    });

    private final String fileName;
    private final DataKey document;
    private final GLB glb;
    private final TreeMap<String, ByteBufferRange> bufferDatas;
    private final ViewUpdateProvider updateProvider;
    private Transform3D modelTransform;

    private final ArrayList<Buffer> buffers = new ArrayList<>();
    private final ArrayList<BufferView> bufferViews = new ArrayList<>();
    private final ArrayList<Accessor> accessors = new ArrayList<>();
    private final ArrayList<Image> images = new ArrayList<>();
    private final ArrayList<Texture> textures = new ArrayList<>();
    private final ArrayList<Material> materials = new ArrayList<>();
    private final ArrayList<Mesh> meshes = new ArrayList<>();
    private final ArrayList<Node> nodes = new ArrayList<>();
    private final ArrayList<Scene> scenes = new ArrayList<>();

    private Material defaultMaterial;
    private SpatialBounds spatialBounds;
    private volatile boolean loadingData;

    private Model(String fileName, GLB glb, DataKey document, ViewUpdateProvider updateProvider,
                  TreeMap<String, ByteBufferRange> bufferDatas) {
        this.fileName = fileName;
        this.glb = glb;
        this.document = document;
        this.updateProvider = updateProvider;
        this.bufferDatas = bufferDatas;
        this.loadingData = false;
    }

    /**
     * Parse the JSON of a model (or of a tile feature table), ignoring trailing padding.
     * @param jsonData the UTF-8 JSON bytes
     * @return the document
     */
    public static DataKey parseModelData(ByteBufferRange jsonData) {
        byte[] data = jsonData.getBuffer();
        int length = jsonData.getSize();
        // GLB and tile chunks are padded with spaces or zeros up to 4 or 8 bytes.
        while (length > 0 && (data[jsonData.getOffset() + length - 1] == 0 || data[jsonData.getOffset() + length - 1] == ' ')) {
            length--;
        }
        String json = Strings.bytesToString(data, jsonData.getOffset(), length, "UTF-8");
        DataKey document = JSON.decode(json);
        if (document == null) {
            throw new IllegalArgumentException("Model : Empty JSON document");
        }
        return document;
    }

    /**
     * Read a .gltf, .glb or .b3dm file.
     * @param fileName the file
     * @return the GLB container (null for a .gltf file) and the document
     */
    public static Pair<GLB, DataKey> readFile(String fileName) throws Exception {
        byte[] data = FileSystem.readFile(fileName);
        if (data.length >= 4 && EndianReader.LITTLE.readBufferInt(data, 0) == MAGIC_B3DM) {
            // A b3dm file: skip the 28-byte header and the feature and batch tables.
            if (data.length < 28) {
                throw new IllegalArgumentException("Model : Invalid b3dm size " + data.length);
            }
            int featureJsonLength = EndianReader.LITTLE.readBufferInt(data, 12);
            int glbOffset = 28 + featureJsonLength + EndianReader.LITTLE.readBufferInt(data, 16)
                    + EndianReader.LITTLE.readBufferInt(data, 20) + EndianReader.LITTLE.readBufferInt(data, 24);
            GLB glb = new GLB(data, glbOffset);
            DataKey document = parseModelData(glb.getJSON());
            // The RTC center of the feature table becomes the CESIUM_RTC extension.
            DataKey featureTable = (featureJsonLength > 0) ? parseModelData(new ByteBufferRange(data, 28, featureJsonLength)) : null;
            if (featureTable != null && featureTable.getChildren("RTC_CENTER").length == 3) {
                DataKey extensions = document.getChild("extensions");
                if (extensions == null) {
                    extensions = document.addChild(new DataKey("extensions", ""));
                }
                DataKey rtc = extensions.addChild(new DataKey("CESIUM_RTC", ""));
                for (DataKey value : featureTable.getChildren("RTC_CENTER")) {
                    rtc.addChild(new DataKey("center", value.getValue()));
                }
            }
            return new Pair<>(glb, document);
        }
        if (GLB.acceptsData(data, 0)) {
            GLB glb = new GLB(data, 0);
            return new Pair<>(glb, parseModelData(glb.getJSON()));
        }
        return new Pair<>(null, parseModelData(ByteBufferRange.wrap(data)));
    }

    /**
     * Build a model from its document.
     * @param fileName the model file or URL (relative URIs are resolved against it)
     * @param glb the GLB container holding the binary chunk, or null
     * @param document the glTF document
     * @param modelTransform the transform of the model into its CRS, or null
     * @param scale the scale of the model coordinates
     * @param upAxis the up axis of the model ("Y" by default, "Z" or "X"); the document's
     * asset.gltfUpAxis wins
     * @param updateProvider asked to update the views once the images are decoded, or null
     * @param bufferDatas data of buffers by URI, or null
     * @return the model, or null when the document is not a glTF 2 document
     */
    public static Model fromData(String fileName, GLB glb, DataKey document, Transform3D modelTransform, double scale,
                                 String upAxis, ViewUpdateProvider updateProvider,
                                 TreeMap<String, ByteBufferRange> bufferDatas) throws Exception {
        if (document == null) {
            return null;
        }
        DataKey versionKey = document.getChildWithPath("asset/version");
        String version = (versionKey == null) ? null : versionKey.getValue();
        if (version == null || !version.startsWith("2")) {
            Message.printWarning("Model", "Unsupported glTF version '" + version + "' in '" + fileName + "'");
            return null;
        }
        Model model = new Model(fileName, glb, document, updateProvider, bufferDatas);

        /* Model transform: placement, RTC center, scale and up axis. */
        Transform3D transform = (modelTransform == null) ? new Transform3D() : modelTransform.copy();
        for (DataKey extensions : document.getChildren("extensions")) {
            DataKey rtc = extensions.getChild("CESIUM_RTC");
            if (rtc != null) {
                double[] center = rtc.getChildDoubleValues("center");
                if (center.length >= 3) {
                    transform.translate(center[0], center[1], center[2]);
                }
            }
        }
        if (scale != 1.0) {
            transform.multiply(Transform3D.createWithColumns(new OPoint3D(scale, 0, 0, false),
                    new OPoint3D(0, scale, 0, false), new OPoint3D(0, 0, scale, false), null));
        }
        DataKey axisKey = document.getChildWithPath("asset/gltfUpAxis");
        String axis = (axisKey != null) ? axisKey.getValue() : upAxis;
        if (axis == null || Strings.equalsIgnoreCase(axis, "Y")) {
            transform.multiply(Transform3D.createAxisRotation(OPoint3D.UNIT_X, 90.0));
        } else if (Strings.equalsIgnoreCase(axis, "X")) {
            transform.multiply(Transform3D.createAxisRotation(OPoint3D.UNIT_Y, -90.0));
        }
        model.modelTransform = transform;

        /* Objects, in dependency order; each registers itself in the model. */
        DataKey[] keys = document.getChildren("buffers");
        for (int i = 0; i < keys.length; i++) {
            Buffer buffer = new Buffer(model, keys[i], i);
            String uri = keys[i].getChildValue("uri", null);
            int byteLength = keys[i].getChildIntValue("byteLength", 0);
            ByteBufferRange data = null;
            if (uri == null && glb != null && i == 0) {
                data = glb.getBinary();
            } else if (uri != null && bufferDatas != null) {
                data = bufferDatas.get(uri);
            }
            buffer.initialize(uri, byteLength, data);
        }
        keys = document.getChildren("bufferViews");
        for (int i = 0; i < keys.length; i++) {
            BufferView view = new BufferView(model, keys[i], i);
            view.initialize(model.getBuffer(keys[i].getChildIntValue("buffer", -1)),
                    keys[i].getChildIntValue("byteOffset", 0), keys[i].getChildIntValue("byteLength", 0),
                    keys[i].getChildIntValue("byteStride", 0), keys[i].getChildIntValue("target", 0));
        }
        keys = document.getChildren("accessors");
        for (int i = 0; i < keys.length; i++) {
            Accessor accessor = new Accessor(model, keys[i], i);
            int viewIndex = keys[i].getChildIntValue("bufferView", -1);
            accessor.initialize((viewIndex < 0) ? null : model.getBufferView(viewIndex),
                    keys[i].getChildIntValue("byteOffset", 0), keys[i].getChildIntValue("componentType", 0),
                    keys[i].getChildIntValue("count", 0), keys[i].getChildValue("type", "SCALAR"),
                    (keys[i].getChildren("min").length > 0) ? keys[i].getChildDoubleValues("min") : null,
                    (keys[i].getChildren("max").length > 0) ? keys[i].getChildDoubleValues("max") : null);
        }
        keys = document.getChildren("images");
        for (int i = 0; i < keys.length; i++) {
            model.images.add(new Image(model, keys[i], i));
        }
        keys = document.getChildren("textures");
        for (int i = 0; i < keys.length; i++) {
            model.textures.add(new Texture(model, keys[i], i));
        }
        keys = document.getChildren("materials");
        for (int i = 0; i < keys.length; i++) {
            model.materials.add(new Material(model, keys[i], i));
        }
        keys = document.getChildren("meshes");
        for (int i = 0; i < keys.length; i++) {
            model.meshes.add(new Mesh(model, keys[i], i));
        }
        keys = document.getChildren("nodes");
        for (int i = 0; i < keys.length; i++) {
            model.nodes.add(new Node(model, keys[i], i));
        }
        for (Node node : model.nodes) {
            node.linkChildren();
        }
        keys = document.getChildren("scenes");
        for (int i = 0; i < keys.length; i++) {
            model.scenes.add(new Scene(model, keys[i], i));
        }
        if (keys.length == 0 && model.nodes.size() > 0) {
            // Without scenes, the nodes that are nobody's child form the scene.
            model.scenes.add(new Scene(model, null, 0));
        }

        model.startImageDecoding();
        return model;
    }

    /**
     * Decode the texture images in the background and ask for a view update when done.
     */
    private void startImageDecoding() {
        if (images.isEmpty()) {
            return;
        }
        loadingData = true;
        final ArrayList<Image> toDecode = new ArrayList<>(images);
        IMAGE_DECODER.execute(() -> {
            try {
                for (Image image : toDecode) {
                    ImageLoader loader = image.getImageLoader();
                    if (loader != null) {
                        loader.load();
                    }
                }
            } finally {
                loadingData = false;
            }
            if (updateProvider != null) {
                updateProvider.requestViewUpdate(null, this);
            }
        });
    }

    /**
     * Get the file name (or URL) of the model.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Get the transform of the model coordinates into its CRS.
     */
    public Transform3D getModelTransform() {
        return modelTransform;
    }

    /**
     * Get the scenes.
     */
    public ArrayList<Scene> getScenes() {
        return scenes;
    }

    /**
     * Get the images.
     */
    public ArrayList<Image> getImages() {
        return images;
    }

    /**
     * Get the number of buffers.
     */
    public int getBufferCount() {
        return buffers.size();
    }

    /**
     * Get the number of buffer views.
     */
    public int getBufferViewCount() {
        return bufferViews.size();
    }

    /**
     * Get the number of accessors.
     */
    public int getAccessorCount() {
        return accessors.size();
    }

    /**
     * True while texture images are being decoded.
     */
    public boolean isLoadingData() {
        return loadingData;
    }

    /**
     * Get the bounds of the scene geometry, transformed into the model CRS.
     */
    public synchronized SpatialBounds getSpatialBounds() {
        if (spatialBounds == null) {
            SpatialBounds bounds = new SpatialBounds();
            for (Scene scene : scenes) {
                for (Node node : scene.getRootNodes()) {
                    addNodeBounds(node, modelTransform, bounds);
                }
            }
            spatialBounds = bounds;
        }
        return spatialBounds;
    }

    private static void addNodeBounds(Node node, Transform3D parentTransform, SpatialBounds bounds) {
        Transform3D transform = (node.getTransform() == null) ? parentTransform
                : Transform3D.multiply2(parentTransform, node.getTransform());
        for (Mesh mesh : node.getMeshes()) {
            for (MeshPrimitive primitive : mesh.getPrimitives()) {
                Accessor position = primitive.findAttributeByName("POSITION");
                if (position != null) {
                    addAccessorBounds(position, transform, bounds);
                }
            }
        }
        for (Node child : node.getChildren()) {
            addNodeBounds(child, transform, bounds);
        }
    }

    private static void addAccessorBounds(Accessor position, Transform3D transform, SpatialBounds bounds) {
        GLMatrix decode = position.getDecodeMatrix();
        double[] min = position.getMin();
        double[] max = position.getMax();
        OPoint3D p = OPoint3D.create();
        if (min != null && max != null && min.length >= 3 && max.length >= 3) {
            // The 8 corners of the accessor box.
            for (int i = 0; i < 8; i++) {
                p.setXYZ(((i & 1) == 0) ? min[0] : max[0], ((i & 2) == 0) ? min[1] : max[1], ((i & 4) == 0) ? min[2] : max[2]);
                if (decode != null) {
                    decode.transformPoint(p);
                }
                transform.transform(p, p);
                bounds.addPoint(p);
            }
            return;
        }
        // Without min and max, every position is read.
        for (int i = 0; i < position.getCount(); i++) {
            p.setXYZ(position.readValue(i, 0), position.readValue(i, 1), position.readValue(i, 2));
            if (decode != null) {
                decode.transformPoint(p);
            }
            transform.transform(p, p);
            bounds.addPoint(p);
        }
    }

    /**
     * Release the buffer data and images of the model.
     */
    public void close() {
        for (Buffer buffer : buffers) {
            buffer.close();
        }
        for (Image image : images) {
            image.close();
        }
    }

    /* Package access for the model objects. */

    static int nextIdentifier() {
        return IDENTIFIERS.getAndIncrement();
    }

    void addBuffer(Buffer buffer) {
        buffers.add(buffer);
    }

    void addBufferView(BufferView view) {
        bufferViews.add(view);
    }

    void addAccessor(Accessor accessor) {
        accessors.add(accessor);
    }

    Buffer getBuffer(int index) {
        return get(buffers, index, "buffer");
    }

    BufferView getBufferView(int index) {
        return get(bufferViews, index, "buffer view");
    }

    Accessor getAccessor(int index) {
        return get(accessors, index, "accessor");
    }

    Image getImage(int index) {
        return get(images, index, "image");
    }

    Texture getTexture(int index) {
        return get(textures, index, "texture");
    }

    Mesh getMesh(int index) {
        return get(meshes, index, "mesh");
    }

    Node getNode(int index) {
        return get(nodes, index, "node");
    }

    ArrayList<Node> getNodes() {
        return nodes;
    }

    /**
     * Get a material; -1 gives the default material of the glTF specification.
     */
    Material getMaterial(int index) {
        if (index < 0) {
            if (defaultMaterial == null) {
                defaultMaterial = new Material(this, new DataKey("", ""), -1);
            }
            return defaultMaterial;
        }
        return get(materials, index, "material");
    }

    /**
     * Get the data given for a buffer URI, or null.
     */
    ByteBufferRange getBufferData(String uri) {
        return (bufferDatas == null) ? null : bufferDatas.get(uri);
    }

    /**
     * Resolve a URI relative to the model file.
     */
    String resolveURI(String uri) {
        if (uri.contains("://") || uri.startsWith("/") || (uri.length() > 1 && uri.charAt(1) == ':')) {
            return uri;
        }
        String parent = FileSystem.getParentFile(fileName);
        return (parent.length() == 0) ? uri : parent + "/" + uri;
    }

    private static <T> T get(ArrayList<T> list, int index, String what) {
        if (index < 0 || index >= list.size()) {
            throw new IllegalArgumentException("Model : Invalid " + what + " index " + index);
        }
        return list.get(index);
    }
}
