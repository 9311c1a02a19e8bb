package com.torvibex.orbitx.mesh.rendergl;

import com.torvibex.orbit.core.coordinate.system.CRSFactory2;
import com.torvibex.orbit.core.datamodel.DataContentType;
import com.torvibex.orbit.core.datamodel.DataContentTypes;
import com.torvibex.orbit.core.geom.OBounds3D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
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
import com.torvibex.orbit.core.rendergl.image.ImageTexture;
import com.torvibex.orbit.core.rendergl.layer.ObjectBlock;
import com.torvibex.orbit.core.rendergl.layer.ObjectFormat;
import com.torvibex.orbit.core.rendergl.layer.ObjectPool;
import com.torvibex.orbit.core.rendergl.layer.RenderRequest;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbit.core.rendergl.mesh.TextureTriangle;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.ResourceCRS;
import com.torvibex.tool.Strings;
import com.torvibex.tool.image.tile.TiledImageFactory;
import com.torvibex.tool.image.tile.TiledImageSet;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.promise.APromise;

import java.util.ArrayList;

/**
 * Renders a texture mesh layer (a .texmesh.ovf, .texmesh.obj or .texmesh.opf file).
 */
public final class TextureMeshLayer extends ViewLayer {

    private String resourceName;
    private String crs;
    private SpatialBounds bounds;

    /** Imported texture mesh converted to an object pool */
    private ObjectPool objectPool;
    private boolean hasMaterial;

    private APromise<ViewLayer> ready;

    //Modifiers
    private ModifierSet modifiers;

    //Map image tiles
    private ImageTexture imageTexture;

    //Renderer
    private TextureMeshRenderer renderer;

    /**
     * Returns whether the specified resource name is a texture mesh resource.
     */
    public static boolean isTextureMeshResource(String resourceName){
        // Matching is by case-sensitive suffix only, and a null name is never a texture mesh.
        if (resourceName==null) { return false; }

        else if (resourceName.endsWith(".texmesh.ovf")) { return true; } //$NON-NLS-1$
        else if (resourceName.endsWith(".texmesh.obj")) { return true; } //$NON-NLS-1$
        else if (resourceName.endsWith(".texmesh.opf")) { return true; } //$NON-NLS-1$ //ObjectPool file

        return false;
    }

    /**
     * Creates a new TextureMeshLayer for the given file name. The following
     * types are supported: 1) .texmesh.ovf and 2) .texmesh.obj (texture triangle files),
     * 3) .texmesh.opf (object pool file).
     *
     * @param resourceName The name of the file.
     * @param modifiers The set of modifiers that apply to this layer
     * @exception Exception Loading the resource failed.
     */
    public TextureMeshLayer(String resourceName, ModifierSet modifiers) throws Exception {
        this.resourceName = resourceName;        
        // A null argument becomes an empty set, so render requests always carry a non-null
        // modifier set.
        this.modifiers = ((modifiers==null) ? new ModifierSet() : modifiers);
        this.ready = new APromise<>();
        this.renderer = new TextureMeshRenderer();
        this.hasMaterial = false;
        // Loading runs synchronously here, so isReady() is already resolved once the constructor
        // returns. A failure while loading throws out of the constructor and leaves the promise
        // unresolved.
        load();
    }

    @Override
    public final APromise<ViewLayer> isReady() { return ready; }
    
    /** Reads the resource specified when creating this object. */
    private TextureMeshLayer load() throws Exception {

        //If this is an object pool file
        if(resourceName.endsWith(".texmesh.opf")){
            //Load the object pool
            crs = ResourceCRS.getResourceCRSAsync(
                    FileSystem.replaceExtension(resourceName,"ord")).waitFor();
            Message.print("TextureMeshLayer", "Reading object pool in CRS "+crs); //$NON-NLS-1$ //$NON-NLS-2$
            OBounds3D bbox = new OBounds3D();
            objectPool = ObjectPoolReader.readFile(resourceName,crs,bbox);
            // The reader fills the box as offsets from the pool origin. Moving it by that origin
            // puts the layer bounds in the same absolute coordinates as the triangle-file path
            // uses.
            bbox.move(objectPool.getOriginX(), objectPool.getOriginY(), objectPool.getOriginZ());
            bounds = bbox.toSpatialBounds();
            Message.print("TextureMeshLayer", "Read object pool");
        }else{
            //Load the texture triangles
            ArrayList<TextureTriangle> tris = new ArrayList<>();
            Message.print("TextureMeshLayer", "Reading texture triangle file '"+resourceName+"'"); //$NON-NLS-1$ //$NON-NLS-2$
            this.crs = TextureTriangleFileReader.readTriangleFile(resourceName,tris);
            Message.print("TextureMeshLayer", "Read "+tris.size()+" triangles (crs "+crs+")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

            hasMaterial = false;
            // The bounds are the union of all triangle vertices in the CRS returned by the file
            // reader.
            bounds = new SpatialBounds();
            for(TextureTriangle tri : tris){
                bounds.addPoint(tri.getPoint0().getPosition());
                bounds.addPoint(tri.getPoint1().getPosition());
                bounds.addPoint(tri.getPoint2().getPosition());
                // One textured triangle is enough to mark the layer as having material. Object
                // pool files leave this false.
                if(tri.getMaterial()!=null){ hasMaterial = true; }
            }

            //Group triangles together
            OPoint3D objectOrigin = OPoint3D.fromCoordinate(bounds.getCenter3D(),false);
            Message.print("TextureMeshLayer", "Object origin is "+objectOrigin); //$NON-NLS-1$ //$NON-NLS-2$
            ArrayList<ArrayList<TextureTriangle>> triGroups = TextureTriangle.groupTriangles(tris, 2000);
            ArrayList<ObjectBlock> blocks = new ArrayList<>();
            for(int i=0;i<triGroups.size();i++){
                ObjectBlock block = TextureMeshRenderer.createObjectBlock(i,triGroups.get(i),objectOrigin);
                blocks.add(block);
            }

            // This is an integer average, logged as 0 when there are no groups. For example, 4500
            // triangles in 3 groups logs 1500 per block.
            Message.print("TextureMeshLayer",
                    "Grouped triangles into "+triGroups.size()+" object blocks ("+
                            (triGroups.isEmpty() ? 0 : tris.size()/triGroups.size())+" per block)");

            //Create vertex blocks pool
            objectPool = new ObjectPool(crs,objectOrigin,7938,
                    ObjectFormat.getObjectSize(7938));
            for(ObjectBlock block : blocks){ objectPool.addBlock(block); }
            Message.print("TextureMeshLayer","Created object pool");
        }

        //Load the image texture (if any)
        imageTexture = null;
        // Every supported resource name contains ".texmesh.", so an image is opened for each one,
        // including object pool files.
        if(Strings.contains(resourceName,".texmesh.")){
            // Only the first mesh suffix is swapped for the image extension, so "area.texmesh.obj"
            // reads the image "area.omi".
            String image = resourceName.replace(".texmesh.ovf",".omi")
                    .replace(".texmesh.opf",".omi").replace(".texmesh.obj",".omi");
            Message.print("TextureMeshLayer", "Reading image '"+image+"'"); //$NON-NLS-1$ //$NON-NLS-2$
            TiledImageSet imageSet = TiledImageFactory.getImageReader(image).openFileAsync(image);
            imageTexture = new ImageTexture(imageSet,0);
            Message.print("TextureMeshLayer",
                    "Read image ("+imageTexture.getImageWidth()+"x"+imageTexture.getImageHeight()+")");
        }

        //Check if CRS needs to be/is loaded
        CRSFactory2.prepareForArea(crs,bounds.getRectangle(),resourceName);

        //Layer ready
        this.ready.resolve(this);
        return this;
    }


    //LAYER API METHODS
    //-----------------

    /**
     * Releases the image texture and renderer resources.
     * @param g The graphics
     */
    public final void close(GLGraphics g){
        // Each field is nulled after release, so a repeated close skips it. Once objectPool is
        // null, prepareToRender and render3D both skip the renderer.
        if(imageTexture!=null){ imageTexture.close(g); imageTexture=null; }
        if(renderer!=null){ renderer.close(g); renderer=null; }
        objectPool = null;
    }

    @Override
    public final String getResourceName(){ return this.resourceName; }

    @Override
    public final DataContentType getDataContentType() { return DataContentTypes.TIN; }

    @Override
    public final CRSSpatialBounds getDataBounds() { return new CRSSpatialBounds(crs,bounds); }

    @Override
    public final ArrayList<DataBlock> getDataBlocks() { return objectPool.listDataBlocks(); }

    /**
     * This is a no-op because the object pool is built once at load and kept for the lifetime of
     * the layer.
     */
    @Override
    public final void doGarbageCollect(ViewRenderManager viewManager) { return; }

    @Override
    public final void resetGL(GLGraphics g) {
        if(this.imageTexture!=null){ this.imageTexture.resetGL(g); }
        // The renderer is reset even when no image texture exists.
        this.renderer.resetGL(g);
    }

    @Override
    public final RenderRequest prepareToRender(
            FrameDefinition frameDef, GLGraphics g,
            final ViewRenderManager viewManager, final ViewDefinition viewDef,
            final Transform3D globeTransform) {
        //Create the render request
        RenderRequest request = new RenderRequest();
        request.view = viewDef;
        request.objectPool = objectPool;
        request.modifiers = this.modifiers;

        //Perform some work on the image texture
        boolean repaintRequest = false;
        // The image loads a step per frame. Requesting a repaint keeps frames coming until it is
        // ready, and render3D draws nothing until then, so the mesh never appears without its
        // texture.
        if(this.imageTexture!=null && !this.imageTexture.isReady()){
            repaintRequest = true;
            this.imageTexture.doSomeWork(g);
        }

        //Render objects
        if(this.objectPool!=null){ renderer.prepareToRender(frameDef,g,viewManager,request); }

        //If a repaint is requested
        if(repaintRequest){ viewManager.requestRepaint(); }
        //Return the render request
        return request;
    }

    @Override
    public final void render3D(
            GLGraphics g, ViewRenderManager viewManager,
            RenderRequest renderRequest) {

        //Check if visible
        if(!isVisible()){ return; }
        //Check if image is ready
        if(imageTexture!=null && !imageTexture.isReady()){ return; }
        //Check if ready
        if(objectPool==null){ return; }
        //Render
        renderer.render(g,viewManager,renderRequest,imageTexture);
    }

    @Override
    public final void fillDepthBuffer(RenderRequest request, DepthBuffer depthBuffer) {
        TextureMeshRenderer.fillDepthBuffer(request, depthBuffer);
    }

    @Override
    public final void getObjectNormals(
			RenderRequest request, int pixelx, int pixely,
			ArrayList<OLine3D> normals) {
        TextureMeshRenderer.getObjectNormals(request, pixelx, pixely, normals);
	}
}
