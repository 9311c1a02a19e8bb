package com.torvibex.orbitx.gltf;

import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.graphics.GLBuffer;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.graphics.GLTexture;
import com.torvibex.orbit.core.rendergl.layer.RenderRequest;
import com.torvibex.orbit.core.rendergl.mesh.TextureTriangle;
import com.torvibex.tool.Strings;
import com.torvibex.tool.buffers.ByteBuffer;
import com.torvibex.tool.collection.IntegerMap;
import com.torvibex.tool.image.util.ImageLoader;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * Class used to render the model.
 * Stores OpenGL buffers, textures and programs for the rendering of the mode.
 */
public final class GLTFRenderer {

    /**
     * Store the local projection of the model.
     */
    private String crs;

    /**
     * The model.
     */
    private Model model;


    /**
     * Associated rendering programs.
     */
    private IntegerMap<MeshRenderProgram> programs;

    /**
     * OpenGL buffers for the model.
     */
    private IntegerMap<GLBuffer> buffers;

    /**
     * OpenGL textures for the model.
     */
    private IntegerMap<GLTexture> textures;

    /**
     * Stores the associated mesh renderers.
     */
    private IntegerMap<MeshRenderer> renderers;

    /**
     * Construct a new renderer.
     * @param crs the model projection.
     * @param model the model.
     * @param programs the associated programs.
     */
    public GLTFRenderer(String crs, Model model, IntegerMap<MeshRenderProgram> programs) {
        // The program map belongs to the caller and is not cleared or deleted by close or resetGL.
        this.crs = crs;
        this.model = model;
        this.programs = programs;

        buffers = new IntegerMap<>();
        textures = new IntegerMap<>();
        renderers = new IntegerMap<>();
    }

    /**
     * Close the renderer
     * @param g the current graphic context on which close the model data
     */
    public final void close (GLGraphics g) {
        // GPU buffers and textures are deleted before the mesh renderers are closed. The maps are
        // cleared, so later use recreates everything.
        for (int key : buffers.getKeys()) {
            GLBuffer buffer = buffers.get(key);
            g.deleteBuffer(buffer);
        }
        buffers.clear();

        for (int key : textures.getKeys()) {
            GLTexture texture = textures.get(key);
            g.deleteTexture(texture);
        }
        textures.clear();

        for (int key : renderers.getKeys()) {
            MeshRenderer renderer = renderers.get(key);
            renderer.close(g);
        }
        renderers.clear();
    }

    public final Model getModel () {
        return model;
    }

    /**
     * Bind a buffer view and create the buffer view in the GPU if required.
     * @param g The current graphic context.
     * @param glBufferType the type of GL buffer
     * @param bufferView the buffer view to bind
     * @return the compiled GLBuffer
     */
    public final GLBuffer bindBufferView (GLGraphics g, int glBufferType, BufferView bufferView) {
        // The cache key is the buffer view identifier alone. Binding the same view with a
        // different buffer type reuses the buffer created the first time.
        GLBuffer buffer = buffers.get(bufferView.getIdentifier());
        if (buffer == null) {
            // Create and buffer data
            buffer = g.createBuffer();
            // Bind buffer
            g.bindBuffer(glBufferType, buffer);
            // Buffer data
            byte[] data = bufferView.getViewData().toByteArray();
            if (Model.DEBUG) {
                Message.print("GLTFRenderer", "Uploading buffer view '" + bufferView.getName() + "' size " + data.length);
            }
            // The data is uploaded once. Later changes to the view data reach the GPU only after
            // close or resetGL empties the cache.
            g.bufferData(glBufferType, ByteBuffer.fromByteArray(data), GLGraphics.STATIC_DRAW);

            buffers.set(bufferView.getIdentifier(), buffer);
        } else {
            // Bind buffer
            if (Model.DEBUG) {
                Message.print("GLTFRenderer", "Binding buffer view '" + bufferView.getName() + "'");
            }
            // A cached buffer is still bound on every call, so callers can rely on it being bound
            // when this returns.
            g.bindBuffer(glBufferType, buffer);
        }
        return buffer;
    }

    /**
     * Get the texture and create the texture in the GPU if required.
     * @param g The current graphic context
     * @param texture The texture information
     * @return the compiled GLTexture
     */
    public final GLTexture getTexture (GLGraphics g, Texture texture) {
        // Textures are cached by identifier, and their size is taken from the image loader bounds.
        // The label includes the texture index and the model file name to tell textures apart.
        GLTexture gltTexture = textures.get(texture.getIdentifier());
        if (gltTexture == null) {
            ImageLoader imageLoader = texture.getSource().getImageLoader();
            int width = imageLoader.getBounds().width;
            int height = imageLoader.getBounds().height;

            if (Model.DEBUG) {
                Message.print("GLTFRenderer", "Creating gl texture " + texture.getIndex() + " size " + width + "x" + height);
            }

            gltTexture = g.createTexture("glTF:texture" + texture.getIndex() + ":" + model.getFileName(), width, height, 3);
            // texImage2D fills the texture currently bound to that target, so the bind comes
            // first.
            g.bindTexture(GLGraphics.TEXTURE_2D, gltTexture);
            g.texImage2D(GLGraphics.TEXTURE_2D, 0, GLGraphics.RGB8,
                    width, height, 0, GLGraphics.RGB, GLGraphics.UNSIGNED_BYTE,
                    imageLoader);

            textures.set(texture.getIdentifier(), gltTexture);
        }
        return gltTexture;
    }

    /**
     * Get the mesh renderer for a mesh primitive.
     * @param mesh the mesh
     * @param meshPrimitive the mesh primitive
     * @return the mesh renderer
     */
    private MeshRenderer getRenderer (Mesh mesh, MeshPrimitive meshPrimitive) {
        // There is one MeshRenderer per primitive identifier, shared by rendering, normal
        // collection and triangle collection. The mesh is used only when the renderer is first
        // created.
        MeshRenderer meshRenderer = renderers.get(meshPrimitive.getIdentifier());
        if (meshRenderer == null) {
            meshRenderer = new MeshRenderer(this, mesh, meshPrimitive);
            renderers.set(meshPrimitive.getIdentifier(), meshRenderer);
        }
        return meshRenderer;
    }

    /**
     * Render the mesh primitives associated with a node.
     * @param g The current graphic context.
     * @param viewRenderManager the current view render manager
     * @param renderRequest the current request
     * @param node The node to render
     * @param nodeTransform The parent transform.
     * @param transparency Apply a transparency to the rendered mesh.
     * @param hideMesh Hide the mesh.
     * @param clipDepth the view depth distance to clip
     */
    private void renderNode(GLGraphics g, ViewRenderManager viewRenderManager, RenderRequest renderRequest,
                            Node node, Transform3D nodeTransform, double transparency, boolean hideMesh, double clipDepth) {
        // A node without a local transform uses its parent's transform unchanged. Its children
        // inherit the combined result.
        Transform3D currentTransform = nodeTransform;
        Transform3D localTransform = node.getTransform();
        if (localTransform != null) {
            currentTransform = Transform3D.multiply2(currentTransform, localTransform);
        }
        for (Mesh mesh : node.getMeshes()) {
            for (MeshPrimitive meshPrimitive : mesh.getPrimitives()) {
                MeshRenderer meshRenderer = getRenderer(mesh, meshPrimitive);
                meshRenderer.render(g, viewRenderManager, renderRequest, currentTransform, programs, transparency, hideMesh, clipDepth);
            }
        }

        node.getCamera();

        // Null children end the recursion, so the recursion depth follows the node hierarchy
        // depth.
        Node[] children = node.getChildren();
        if (children != null) {
            for (Node childNode : children) {
                renderNode(g, viewRenderManager, renderRequest, childNode, currentTransform, transparency, hideMesh, clipDepth);
            }
        }
    }

    /**
     * Render the model.
     * @param g The current graphic context.
     * @param renderRequest the current request
     * @param viewRenderManager the current view render manager
     * @param transparency Apply a transparency to the rendered mesh.
     * @param hideMesh Hide the mesh.
     */
    public final void render (GLGraphics g, ViewRenderManager viewRenderManager, RenderRequest renderRequest,
                              double transparency, boolean hideMesh, double clipDepth) {
        if (Model.DEBUG) {
            Message.print("GLTFRenderer", "Rendering glTF model '" + model.getFileName() + "'");
        }

        // Composition order is outer transform first and model transform second. A placement
        // transform replaces the CRS conversion entirely.
        Transform3D transform = new Transform3D();
        if (renderRequest.placementTransform != null) {
            transform.multiply(renderRequest.placementTransform);
        } else {
            String viewCRS = renderRequest.view.getCRS();
            // The CRS names are compared ignoring case. Conversion is anchored at the view origin
            // expressed in the model CRS.
            if (!Strings.equalsIgnoreCase(viewCRS, crs)) {
                OPoint3D modelLocation = CRSTransform.transformPoint(renderRequest.view.getProjection().getOrigin(),
                        viewCRS, crs);
                Transform3D modelTransform = CRSTransform.createTransform3D(crs, modelLocation, viewCRS);
                transform.multiply(modelTransform);
            }
        }
        if (model.getModelTransform() != null) {
            transform.multiply(model.getModelTransform());
        }

        // Every scene is rendered, not only one selected scene.
        for (Scene scene : model.getScenes()) {
            for (Node node : scene.getRootNodes()) {
                renderNode(g, viewRenderManager, renderRequest, node, transform, transparency, hideMesh, clipDepth);
            }
        }

    }

    /**
     * Collect the triangle normals of a node and its children.
     * @param renderRequest the current request
     * @param maxLevel maximum level to test
     * @param maxNumberOfTiles maximum number of tiles to test
     * @param normalLines normals to append to
     * @param node The node to collect from
     * @param nodeTransform The parent transform.
     */
    private void collectNormals(RenderRequest renderRequest, int maxLevel, int maxNumberOfTiles,
                                ArrayList<OLine3D> normalLines,Node node, Transform3D nodeTransform) {
        Transform3D currentTransform = nodeTransform;
        Transform3D localTransform = node.getTransform();
        if (localTransform != null) {
            currentTransform = Transform3D.multiply2(currentTransform, localTransform);
        }
        for (Mesh mesh : node.getMeshes()) {
            for (MeshPrimitive meshPrimitive : mesh.getPrimitives()) {
                MeshRenderer meshRenderer = getRenderer(mesh, meshPrimitive);
                if (meshRenderer != null) {
                    meshRenderer.getTriangleNormals(renderRequest, currentTransform, maxLevel, maxNumberOfTiles, normalLines);
                }
            }
        }

        node.getCamera();

        Node[] children = node.getChildren();
        if (children != null) {
            for (Node childNode : children) {
                collectNormals(renderRequest, maxLevel, maxNumberOfTiles, normalLines, childNode, currentTransform);
            }
        }
    }

    /**
     * Collect normals to display.
     * @param renderRequest the current request
     * @param maxLevel max level to test
     * @param maxNumberOfTiles max number of tiles to test
     * @param normalLines to fill
     */
    public final void getMeshNormals(RenderRequest renderRequest, int maxLevel, int maxNumberOfTiles,
                                     ArrayList<OLine3D> normalLines) {
        // Unlike render, the placement transform is not considered here. Only the CRS conversion
        // and the model transform apply.
        String viewCRS = renderRequest.view.getCRS();
        Transform3D transform = new Transform3D();

        if (!Strings.equalsIgnoreCase(viewCRS, crs)) {
            OPoint3D modelLocation = CRSTransform.transformPoint(renderRequest.view.getProjection().getOrigin(),
                    viewCRS, crs);
            // The fresh transform is replaced by the conversion result, and the model transform is
            // multiplied onto it.
            transform = CRSTransform.createTransform3D(crs, modelLocation, viewCRS);
        }

        if (model.getModelTransform() != null) {
            transform.multiply(model.getModelTransform());
        }

        for (Scene scene : model.getScenes()) {
            for (Node node : scene.getRootNodes()) {
                collectNormals(renderRequest, maxLevel, maxNumberOfTiles, normalLines, node, transform);
            }
        }
    }

    /**
     * Clear all buffers, textures and renderers
     * when the OpenGL context is no more valid.
     * @param g The current graphic context
     */
    public final void resetGL (GLGraphics g) {
        // The context is no longer valid, so handles are forgotten without any delete calls, and g
        // is not used. Buffers, textures and renderers are recreated lazily on the next use.
        buffers.clear();
        textures.clear();
        renderers.clear();
    }

    /**
     * Collect the triangles of a node and its children.
     * @param node The node to collect from
     * @param nodeTransform Incoming parent transform
     * @param textureFileName image file name (null to avoid filtering)
     */
    private void collectTriangles(ArrayList<TextureTriangle> triangles, Node node, Transform3D nodeTransform, String textureFileName) {
        Transform3D currentTransform = nodeTransform;
        Transform3D localTransform = node.getTransform();
        if (localTransform != null) {
            currentTransform = Transform3D.multiply2(currentTransform, localTransform);
        }
        for (Mesh mesh : node.getMeshes()) {
            for (MeshPrimitive meshPrimitive : mesh.getPrimitives()) {
                boolean collect = true;
                // With a file name, only primitives whose base color texture source name matches
                // exactly are collected. Primitives without a texture or image are excluded. Null
                // collects everything.
                if (textureFileName != null) {
                    // Filter by texture path
                    collect = false;
                    Texture colorTexture = meshPrimitive.getMaterial().getBaseColorTexture();
                    if (colorTexture != null) {
                        Image image = colorTexture.getSource();
                        if (image != null && Strings.equals(image.getName(), textureFileName)) {
                            collect = true;
                        }
                    }
                }
                if (collect) {
                    MeshRenderer meshRenderer = getRenderer(mesh, meshPrimitive);
                    meshRenderer.getTriangles(triangles, currentTransform);
                }
            }
        }

        node.getCamera();

        Node[] children = node.getChildren();
        if (children != null) {
            for (Node childNode : children) {
                collectTriangles(triangles, childNode, currentTransform, textureFileName);
            }
        }

    }

    /**
     * Collect triangles for a model as an array of TextureTriangle.
     * @param modelTransform Model transform, may be null
     * @param triangles Array of TextureTriangle to store the model triangles
     * @param textureFileName image file name (null to avoid filtering)
     */
    public final void getMeshTriangles(Transform3D modelTransform, ArrayList<TextureTriangle> triangles, String textureFileName) {
        // A null modelTransform starts from a new default Transform3D.
        Transform3D transform = (modelTransform == null) ? new Transform3D() : modelTransform.copy();
        if (model.getModelTransform() != null) {
            transform.multiply(model.getModelTransform());
        }

        // Every scene contributes, and triangles are appended to the caller's list without
        // clearing it.
        for (Scene scene : model.getScenes()) {
            for (Node node : scene.getRootNodes()) {
                collectTriangles(triangles, node, transform, textureFileName);
            }
        }
    }
}
