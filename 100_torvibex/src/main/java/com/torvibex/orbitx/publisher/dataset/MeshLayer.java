package com.torvibex.orbitx.publisher.dataset;

import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbit.system.viewer.IMapViewer;
import com.torvibex.orbitx.c3dtiles.C3DTilesLayer;
import com.torvibex.orbitx.gltf.GLTFLayer;
import com.torvibex.orbitx.mesh.rendergl.DrapeMeshLayer;
import com.torvibex.orbitx.mesh.rendergl.HeightLayer;
import com.torvibex.orbitx.mesh.rendergl.TextureMeshLayer;
import com.torvibex.tool.message.Message;

/**
 * Factory for 3D mesh layers.
 */
public final class MeshLayer {

    /**
     * Constructor.
     */
    private MeshLayer() {
    }

    /**
     * Create a resource layer.
     *
     * @param viewer           The viewer to render in.
     * @param resourceLocation The resource location.
     * @param modifiers        The modifier set to apply to the layer.
     * @return The created layer, or {@code null} if the resource isn't a mesh.
     * @throws Exception An exception if the layer cannot be opened.
     */
    public static ViewLayer createResourceLayer(IMapViewer viewer, String resourceLocation, ModifierSet modifiers)
            throws Exception {
        Message.print("MeshLayer", "Loading mesh '" + resourceLocation + "'");
        ViewLayer layer = null;
        // Tests run in this order and the first match wins, so a location several tests accept
        // opens as C3D Tiles first, then glTF, then texture, drape and height mesh.
        if (C3DTilesLayer.canOpen(resourceLocation)) {
            // C3D Tiles and glTF layers are awaited until ready before returning. Texture, drape
            // and height layers are returned right after construction, and only these three
            // receive the modifier set.
            layer = new C3DTilesLayer(resourceLocation, null, viewer.getViewRenderManager()).isReady().waitFor();
            Message.print("MeshLayer", "Opened C3D Tiles '" + resourceLocation + "'");
        } else if (GLTFLayer.canOpen(resourceLocation)) {
            layer = new GLTFLayer(resourceLocation).isReady().waitFor();
            Message.print("MeshLayer", "Opened glTF '" + resourceLocation + "'");
        } else if (TextureMeshLayer.isTextureMeshResource(resourceLocation)) {
            layer = new TextureMeshLayer(resourceLocation, modifiers);
            Message.print("MeshLayer", "Opened texture mesh '" + resourceLocation + "'");
        } else if (DrapeMeshLayer.isDrapeMeshResource(resourceLocation)) {
            layer = new DrapeMeshLayer(resourceLocation, modifiers);
            Message.print("MeshLayer", "Opened drape mesh '" + resourceLocation + "'");
        } else if (HeightLayer.isHeightMeshResource(resourceLocation)) {
            layer = new HeightLayer(resourceLocation, modifiers);
            Message.print("MeshLayer", "Opened height mesh '" + resourceLocation + "'");
        }
        // Also reached when no test matched, in which case the returned layer is null.
        Message.print("MeshLayer", "Opened mesh '" + resourceLocation + "'");
        return layer;
    }

    /**
     * Test if a resource can be opened as a mesh layer.
     *
     * @param resourceLocation The resource location.
     * @return True if the resource is a mesh resource.
     */
    public static boolean isMeshLayer(String resourceLocation) {
        // Accepts the same five kinds as createResourceLayer, with the texture mesh test last; the
        // order changes only which test ends the search, not the result.
        if (C3DTilesLayer.canOpen(resourceLocation)) {
            return true;
        }
        if (GLTFLayer.canOpen(resourceLocation)) {
            return true;
        }
        if (DrapeMeshLayer.isDrapeMeshResource(resourceLocation)) {
            return true;
        }
        if (HeightLayer.isHeightMeshResource(resourceLocation)) {
            return true;
        }
        return TextureMeshLayer.isTextureMeshResource(resourceLocation);
    }
}
