package com.torvibex.orbitx.mesh.rendergl;

import com.torvibex.orbit.core.coordinate.system.CRSFactory2;
import com.torvibex.orbit.core.datamodel.DataContentType;
import com.torvibex.orbit.core.datamodel.DataContentTypes;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.OTriangle3D;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.buffer.DepthBuffer;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.rendergl.DataBlock;
import com.torvibex.orbit.core.rendergl.FrameDefinition;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.layer.ObjectFormat;
import com.torvibex.orbit.core.rendergl.layer.ObjectPool;
import com.torvibex.orbit.core.rendergl.layer.RenderRequest;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbit.core.rendergl.mesh.TexturePoint;
import com.torvibex.orbit.core.rendergl.mesh.TextureTriangle;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.promise.APromise;

import java.awt.Color;
import java.util.ArrayList;

/**
 * Renders a height mesh (a .heightmesh.ovf TIN) colored by height: the corners go from blue at the
 * lowest Z of the mesh, through cyan, green and yellow, to red at the highest.
 */
public final class HeightLayer extends ViewLayer {

    private final String resourceName;
    private String crs;
    private SpatialBounds bounds;
    private ObjectPool objectPool;
    private final APromise<ViewLayer> ready;
    private final ModifierSet modifiers;
    private TextureMeshRenderer renderer;

    /**
     * Check if a resource is a height mesh (by its case-sensitive suffix).
     * @param resourceName The resource name, may be null
     * @return True for a name ending with .heightmesh.ovf
     */
    public static boolean isHeightMeshResource(String resourceName) {
        if (resourceName == null)
            return false;
        return resourceName.endsWith(".heightmesh.ovf");
    }

    /**
     * Create the layer of a height mesh; the mesh is read here.
     * @param resourceName The height mesh file
     * @param modifiers The legend modifiers of the layer, null for none
     * @throws Exception The mesh cannot be read
     */
    public HeightLayer(String resourceName, ModifierSet modifiers) throws Exception {
        this.resourceName = resourceName;
        this.modifiers = (modifiers == null) ? new ModifierSet() : modifiers;
        this.ready = new APromise<ViewLayer>();
        this.renderer = new TextureMeshRenderer();
        load();
    }

    /**
     * Get the color of a height in a height range.
     * @param z The height
     * @param minZ The lowest height
     * @param maxZ The highest height
     * @return The ARGB color (opaque)
     */
    static int getHeightColor(double z, double minZ, double maxZ) {
        double t = (maxZ > minZ) ? (z - minZ) / (maxZ - minZ) : 0.5;
        t = Math.max(0.0, Math.min(1.0, t));
        /* The hue goes from blue (2/3) down to red (0). */
        return Color.HSBtoRGB((float)((1.0 - t) * 2.0 / 3.0), 1f, 1f) | 0xFF000000;
    }

    @Override
    public final APromise<ViewLayer> isReady() {
        return ready;
    }

    /** Read the mesh and pack it in the object pool. */
    private void load() throws Exception {
        /* Read the triangles and their height range. */
        ArrayList<OTriangle3D> triangles = new ArrayList<OTriangle3D>();
        crs = TriangleFileReader.readTriangleFile(resourceName, triangles);
        bounds = new SpatialBounds();
        for (OTriangle3D triangle : triangles) {
            bounds.addPoint(triangle.getPoint0());
            bounds.addPoint(triangle.getPoint1());
            bounds.addPoint(triangle.getPoint2());
        }
        if (triangles.isEmpty())
            throw new RuntimeException("HeightLayer : Height mesh '" + resourceName + "' has no triangles");
        double minZ = bounds.getMinZ(), maxZ = bounds.getMaxZ();
        Message.print("HeightLayer", "Read " + triangles.size() + " triangles from Z " + minZ + " to " + maxZ);

        /* Color the corners by height. */
        ArrayList<TextureTriangle> colored = new ArrayList<TextureTriangle>();
        OPoint2D noTexture = new OPoint2D(0.0, 0.0, false);
        for (OTriangle3D triangle : triangles) {
            OPoint3D[] corners = {triangle.getPoint0(), triangle.getPoint1(), triangle.getPoint2()};
            OPoint3D normal = TextureTriangleFileReader.getFaceNormal(corners[0], corners[1], corners[2]);
            TexturePoint[] points = new TexturePoint[3];
            for (int k = 0; k < 3; k++)
                points[k] = new TexturePoint(corners[k], normal, noTexture, getHeightColor(corners[k].getZ(), minZ, maxZ));
            colored.add(new TextureTriangle(points[0], points[1], points[2]));
        }

        /* Group the triangles in blocks around the center. */
        OPoint3D origin = OPoint3D.fromCoordinate(bounds.getCenter3D(), false);
        ArrayList<ArrayList<TextureTriangle>> groups = TextureTriangle.groupTriangles(colored, 2000);
        objectPool = new ObjectPool(crs, origin, 7938, ObjectFormat.getObjectSize(7938));
        for (int i = 0; i < groups.size(); i++)
            objectPool.addBlock(TextureMeshRenderer.createObjectBlock(i, groups.get(i), origin));
        Message.print("HeightLayer", "Grouped triangles into " + groups.size() + " object blocks");

        CRSFactory2.prepareForArea(crs, bounds.getRectangle(), resourceName);
        ready.resolve(this);
    }

    /**
     * Release the renderer resources.
     */
    @Override
    public final void close(GLGraphics g) {
        if (renderer != null) {
            renderer.close(g);
            renderer = null;
        }
        objectPool = null;
    }

    @Override
    public final String getResourceName() {
        return resourceName;
    }

    @Override
    public final DataContentType getDataContentType() {
        return DataContentTypes.TIN;
    }

    @Override
    public final CRSSpatialBounds getDataBounds() {
        return new CRSSpatialBounds(crs, bounds);
    }

    @Override
    public final ArrayList<DataBlock> getDataBlocks() {
        return (objectPool == null) ? new ArrayList<DataBlock>() : objectPool.listDataBlocks();
    }

    /**
     * The pool is built once when the layer is read and kept while it is open.
     */
    @Override
    public final void doGarbageCollect(ViewRenderManager viewRenderManager) {
        return;
    }

    @Override
    public final void resetGL(GLGraphics g) {
        if (renderer != null)
            renderer.resetGL(g);
    }

    @Override
    public final RenderRequest prepareToRender(FrameDefinition frameDefinition, GLGraphics g, ViewRenderManager viewRenderManager,
                                               ViewDefinition view, Transform3D parentTransform) {
        RenderRequest request = new RenderRequest();
        request.view = view;
        request.objectPool = objectPool;
        request.modifiers = modifiers;
        if (objectPool != null && renderer != null)
            renderer.prepareToRender(frameDefinition, g, viewRenderManager, request);
        return request;
    }

    @Override
    public final void render3D(GLGraphics g, ViewRenderManager viewRenderManager, RenderRequest request) {
        if (!isVisible() || objectPool == null || renderer == null)
            return;
        renderer.render(g, viewRenderManager, request, null);
    }

    @Override
    public final void fillDepthBuffer(RenderRequest request, DepthBuffer depthBuffer) {
        TextureMeshRenderer.fillDepthBuffer(request, depthBuffer);
    }

    @Override
    public final void getObjectNormals(RenderRequest request, int x, int y, ArrayList<OLine3D> normals) {
        TextureMeshRenderer.getObjectNormals(request, x, y, normals);
    }
}
