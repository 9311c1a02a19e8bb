/*
 * Keeps a list of SDK MapObjects (points, lines and areas) and draws them into a map view, either
 * with GL triangle renderers or with Java2D onto a Graphics2D, depending on the useWebGL flag.
 * setObjects fills the list and an id-to-position index, and getDataBounds lazily gathers all
 * geometry in EPSG:4326 and puts it into a local plane CRS centered on it, which is the model
 * space of the GL path. prepareToRender must run each frame before render3D, render2D or the find
 * methods, because it stores the view in the shared renderRequest and builds the z models. The GL
 * path caches triangle data per object in objectBlocks. The Java2D path reprojects every object
 * each frame, and its screen-space shapes are also what findObjects and findMapObjects test
 * against a selection rectangle.
 */
package com.torvibex.orbitx.publisher.mapobject;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ZModel;
import com.torvibex.orbit.core.coordinate.ZModelHorizontal;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform3D;
import com.torvibex.orbit.core.datamodel.DataContentType;
import com.torvibex.orbit.core.datamodel.DataContentTypes;
import com.torvibex.orbit.core.geom.OBounds3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Range;
import com.torvibex.orbit.core.geom.Rotation3D;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.MapObjectReference;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ObjectProjection;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayHotspotHandler;
import com.torvibex.orbit.core.render.display.DisplayHotspotPart;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.symbol.SymbolLibrary;
import com.torvibex.orbit.core.render.symbol.SymbolRenderer;
import com.torvibex.orbit.core.render.symbol.image.ImageSymbol;
import com.torvibex.orbit.core.render.symbol.vector.VectorSymbol;
import com.torvibex.orbit.core.rendergl.FrameDefinition;
import com.torvibex.orbit.core.rendergl.RenderModes;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.graphics.GLMatrix;
import com.torvibex.orbit.core.rendergl.layer.RenderRequest;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbit.core.rendergl.object.SpatialPointRenderer;
import com.torvibex.orbit.core.rendergl.object.SpatialTriangleRenderer;
import com.torvibex.orbit.core.rendergl.vector.VectorRendering;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.publisher.publics.SDKCoordinate;
import com.torvibex.orbitx.publisher.publics.SDKUtil;
import com.torvibex.orbitx.publisher.publics.SymbolLibraryUtil;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.tool.Colors;
import com.torvibex.tool.Fonts;
import com.torvibex.tool.Strings;
import com.torvibex.tool.Times;
import com.torvibex.tool.message.Message;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import dalratra.mapping3d.sdk.viewer.Coordinate;
import dalratra.mapping3d.sdk.viewer.MapObject;

/**
 * The object list, its index and the cached GL blocks persist until setObjects replaces them; the
 * view, z models and matrices are refreshed in each prepareToRender.
 */
public class MapObjectLayer extends ViewLayer
{
    /**
     * Used as the source tag for every log message of this layer.
     */
    public static final String NAME = "MapObjectLayer";
    
    /**
     * Property key read in the constructor; only a Boolean value is used, and a missing key leaves
     * GL rendering off.
     */
    public static final String CONFIG_WEBGL_RENDERING = "configGLRendering";
    
    /**
     * When true, label offsets and symbol paths are used as given in screen space instead of being
     * rotated by the view heading and pitch.
     */
    public static final String CONFIG_SYMBOLS_PREPROJECTED = "configSymbolsPreprojected";
    
    /**
     * When true, isClippedByDistance returns false for every object, whatever the clip distance or
     * render-mode view depth.
     */
    public static final String CONFIG_VIEW_DEPTH_IGNORE = "configViewDepthIngore";
    
    /**
     * These defaults apply when a MapObject leaves the matching property unset, that is a null
     * color or -1 for a size or width.
     */
    private static Color defaultLineColor = Colors.fromRGBA(0,0,255,255);
    
    /**
     * Same blue as the line default but with alpha 25 of 255, so filled areas stay mostly
     * transparent.
     */
    private static Color defaultFillColor = Colors.fromRGBA(0,0,255,25);
    
    /**
     * Symbol size passed to SymbolRenderer; the hit box of a drawn symbol is built from half of
     * it.
     */
    private static double defaultSymbolSize = 12.0;
    
    private static double defaultLineWidth = 1.0;
    
    /**
     * Looked up in symbolLibrary when an object has neither symbolPath nor symbolUrl.
     */
    private static String defaultSymbolName = "circle_filled";
    
    private static int defaultLabelFontSize = 14;
    
    private static String defaultLabelFontName = "Arial";
    
    private static Color defaultLabelColor = Colors.fromRGBA(255,255,255,255);
    
    /**
     * A position in this list is the value stored in objectIndex and the slot in objectBlocks, so
     * the three must change together.
     */
    private ArrayList<MapObject> objects;
    
    /**
     * Filled lazily by render3D, where slot i holds the triangle data for objects[i]; setObjects
     * and close release it through closeBlockData.
     */
    private ArrayList<MapObjectBlock> objectBlocks; 
    
    /**
     * In the code shown it is read only to reject duplicate ids in setObjects.
     */
    private TreeMap<String,Integer> objectIndex; //objectId -> index in objects 
    
    /**
     * Optional; when set, prepareToRender calls it each frame before checking whether the object
     * list is empty.
     */
    private MapObjectFactory factory;
    
    /**
     * Supplies the current render mode for the limitToRenderModes checks and is handed to the
     * symbol cache when an image symbol must be loaded.
     */
    private MapViewer mapViewer;
    
    /**
     * One request object reused for every frame: prepareToRender overwrites its view and, in GL
     * mode, its matrices and near/far range, and the find methods read its view.
     */
    private RenderRequest renderRequest;
    
    /**
     * Horizontal z model at the view's default Z; rebuilt in each prepareToRender and null before
     * the first call.
     */
    private ZModelHorizontal zModelDefault;
    
    /**
     * Like zModelDefault but raised by renderRequest.zValue.
     */
    private ZModelHorizontal zModelOffset;
    
    /**
     * Combined with the render mode's view depth through RenderModes.combineViewDepths; it is 0
     * after construction.
     */
    private double clipDistance;
    
    /**
     * The renderers exist only once GL rendering has been switched on; fillRenderer draws area
     * interiors, and lineRenderer draws lines and area outlines.
     */
    private SpatialTriangleRenderer fillRenderer;
    
    private SpatialTriangleRenderer lineRenderer;
    
    /**
     * Prepared in each GL frame by prepareToRender.
     */
    private SpatialPointRenderer pointRenderer;
    
    private boolean useWebGL;
    
    private boolean symbolsPreprojected;
    
    private boolean viewDepthIgnored;
    
    /**
     * Cached result of getDataBounds, in EPSG:4326 or in the layer's own dynamic local CRS.
     */
    private CRSSpatialBounds dataBounds;
    
    /**
     * Set whenever the object list changes, so that getDataBounds recomputes.
     */
    private boolean boundsDirty;
    
    private String resourceName;
    
    /**
     * Source of the automatic ids _ID1, _ID2 and so on; it restarts at 1 on each setObjects call.
     */
    private int objectIdCounter;
    
    /**
     * Null means the layer draws in every render mode; otherwise the viewer's current mode must
     * appear in this array.
     */
    private String[] limitToRenderModes;
    
    /**
     * When null, render2D registers no hotspots.
     */
    private DisplayHotspotHandler hotspotHandler;
    
    private SymbolLibrary symbolLibrary;
    
    /**
     * Static, so every layer instance shares it; it is reset to 0 in each prepareToRender and
     * gives each hotspot a distinct name of the form "Area" plus a number.
     */
    private static int hotspotCounter;
    
    /**
     * Stored for callers through getUseDepthRendering and setUseDepthRendering; true after
     * construction.
     */
    private boolean useDepthRendering;
    
    /**
     * Order matters here: the list and index must exist before setObjects resets them, and the
     * flags must be read from properties before setUseWebGL creates the GL renderers.
     */
    public MapObjectLayer(MapViewer mapViewer,String resourceName,TreeMap<String,Object> properties)
    {
        this.mapViewer = mapViewer;
        objects = new ArrayList<MapObject>();
        objectIndex = new TreeMap<String,Integer>();
        this.resourceName = resourceName;
        factory = null;
        limitToRenderModes = null;
        clipDistance = 0.0;
        useDepthRendering = true;
        renderRequest = new RenderRequest();
        renderRequest.objectBlocks = new ArrayList<>();
        // With a null list this only clears state and marks the bounds dirty; objectBlocks is
        // still null, so no blocks are closed.
        setObjects(null,null);
        useWebGL = false;
        symbolsPreprojected = false;
        viewDepthIgnored = false;
        if (properties!=null)
        {
            Boolean webGL;
            // The same pattern applies to all three keys: a missing key keeps the false default
            // set just above.
            if ((webGL=(Boolean)properties.get(CONFIG_WEBGL_RENDERING))!=null && webGL instanceof Boolean)
                useWebGL = (boolean)webGL;
            Boolean preprojected;
            if ((preprojected=(Boolean)properties.get(CONFIG_SYMBOLS_PREPROJECTED))!=null && preprojected instanceof Boolean)
                symbolsPreprojected = (boolean)preprojected;
            Boolean viewDepthIgnore;
            if ((viewDepthIgnore=(Boolean)properties.get(CONFIG_VIEW_DEPTH_IGNORE))!=null && viewDepthIgnore instanceof Boolean)
                viewDepthIgnored = (boolean)viewDepthIgnore;
        }
        Message.print(NAME,"Symbols pre-projected: '" + symbolsPreprojected + "'");
        fillRenderer = null;
        lineRenderer = null;
        pointRenderer = null;
        // The renderers are nulled first, so setUseWebGL creates all three when GL rendering is
        // configured.
        setUseWebGL(useWebGL);
        loadSymbolLibrary();
    }
    
    /**
     * Creates each missing renderer when GL is enabled; turning GL off keeps the existing
     * renderers, and turning it back on reuses them.
     */
    public void setUseWebGL(boolean useWebGL)
    {
        this.useWebGL = useWebGL;
        Message.print(NAME,"GL-rendering configuration is '" + this.useWebGL + "'");
        if (this.useWebGL && fillRenderer==null)
            fillRenderer = new SpatialTriangleRenderer(false,new ArrayList<>(),new ModifierSet());
        if (this.useWebGL && lineRenderer==null)
            lineRenderer = new SpatialTriangleRenderer(false,new ArrayList<>(),new ModifierSet());
        if (this.useWebGL && pointRenderer==null)
            pointRenderer = new SpatialPointRenderer(null,false);
    }
    
    /**
     * Sets the library that projectPoint searches for named symbols to the shared default from
     * SymbolLibraryUtil.
     */
    public void loadSymbolLibrary(){
        symbolLibrary = SymbolLibraryUtil.getDefaultSymbolLibrary();
    }
    
    public MapObjectFactory getFactory()
    {
        return factory;
    }
    
    public void setFactory(MapObjectFactory factory)
    {
        this.factory = factory;
    }
    
    public boolean getUseDepthRendering()
    {
        return useDepthRendering;
    }
    
    public void setUseDepthRendering(boolean useDepth)
    {
        useDepthRendering = useDepth;
    }
    
    /**
     * Replaces the whole object set: it closes and drops the cached GL blocks, resets the ids and
     * the index, then appends each non-null object in order. An object without an objectId gets
     * the next automatic id; an object whose given id is already indexed is skipped with a
     * warning, so the first one wins. Example: ids null, "a", "a", null keep three objects, named
     * _ID1, a and _ID2. The passed objects are changed in place when they get an id.
     */
    public void setObjects(List<MapObject> list,String[] renderModes)
    {
        objects.clear();
        if (objectBlocks!=null)
        {
            // closeBlockData releases each block's GL data before the list is emptied.
            for (MapObjectBlock objectBlock : objectBlocks)
                objectBlock.closeBlockData();
            objectBlocks.clear();
        }
        objectIdCounter = 1;
        objectIndex.clear();
        boundsDirty = true;
        if (list!=null)
        {
            for (MapObject mapObject : list)
                if (mapObject!=null)
                {
                    if (mapObject.objectId==null) //automatically create an identifier, if none yet
                        mapObject.objectId = "_ID" + (objectIdCounter++);
                    else if (objectIndex.containsKey(mapObject.objectId))
                    {
                        Message.printWarning(NAME,"Not adding object '" + mapObject.objectId + "' because an object with that objectId already exists.");
                        continue;
                    }
                    // This local variable hides the field of the same name; it holds the position
                    // the object gets in objects.
                    int objectIndex = objects.size();
                    objects.add(mapObject);
                    this.objectIndex.put(mapObject.objectId,objectIndex);
                }
            boundsDirty = true;
        }
    }
    
    /**
     * The GL data of this layer is freed through closeBlockData in setObjects and close instead.
     */
    public void doGarbageCollect(ViewRenderManager renderManager)
    {
        //nothing to do
    }
    
    /**
     * Recomputes only when boundsDirty is set. All geometry is first gathered in EPSG:4326, so
     * objects given in different CRSs add up to one box. Then a dynamic local plane CRS centered
     * on that box is created or reused, and the result is the box transformed into it. Without any
     * valid geometry the result is an empty box in 4326.
     */
    @Override
    public CRSSpatialBounds getDataBounds()
    {
        if (boundsDirty)
        {
            // The flag is cleared first, so one change causes one recomputation.
            boundsDirty = false;
            CRSSpatialBounds objectBounds = null;
            SpatialBounds objectSpatialBounds = new SpatialBounds();
            for (MapObject object : objects)
                if (object!=null)
                {
                    //collect all objects in the same CS, regardless of the coordinates provided in the object
                    SpatialObject objectSpatialObject = getSpatialObject(object,"4326");
                    if (objectSpatialObject!=null)
                        objectSpatialBounds.add(objectSpatialObject.getBoundingBox());
                }
            // The bounds stay invalid when no object yields geometry, for example with an empty
            // list.
            if (!objectSpatialBounds.isValid())
                objectBounds = new CRSSpatialBounds("4326",new SpatialBounds());
            else
            {
                // The existing local CRS is kept only if its origin, mapped back to 4326, still
                // lies inside the new 2D bounds; otherwise a new CRS is centered on the new
                // bounds.
                boolean recreateDynamicCRS = (dataBounds==null);
                if (dataBounds!=null)
                {
                    //check, if the current bounds still contain the 0 point; as the CRS contains the coordinates of the zero point, need to recreate the CRS if new objects are outside existing bounds 
                    Coord3dDouble zeroPoint = new Coord3dDouble(0,0,0);
                    recreateDynamicCRS = !objectSpatialBounds.getBoundingBox().contains2D(CRSTransform.transformCoordinate(zeroPoint,dataBounds.getCRS(),"4326"));
                }
                if (recreateDynamicCRS)
                {
                    // The previous dynamic CRS is unregistered before a new one with the same name
                    // is created.
                    if (dataBounds!=null)
                        CRSFactory.removeDynamicCRS(CRSFactory.findCRS(dataBounds.getCRS()));
                    //create new CS
                    CRS localCRS = LocalGeoGraphicPlane.createLocalCRS("LocalCRS" + getResourceName(),CRSFactory.getCRS("4326"),objectSpatialBounds.getCenterX() * (Math.PI / 180),objectSpatialBounds.getCenterY() * (Math.PI / 180),true);
                    // The CRS code, as a string, is the key that render3D later passes to
                    // getSpatialObject and VectorRendering.
                    objectBounds = new CRSSpatialBounds("" + localCRS.getCode(),objectSpatialBounds.transformToCRS("4326","" + localCRS.getCode()));
                }
                else
                    objectBounds = new CRSSpatialBounds(dataBounds.getCRS(),objectSpatialBounds.transformToCRS("4326",dataBounds.getCRS()));
            }
            dataBounds = objectBounds;
        }
        return dataBounds;
    }
    
    /**
     * Frees the GL block data and unregisters the layer's dynamic CRS; a 4326 result from
     * getDataBounds is left alone because it was not created here.
     */
    @Override
    public void close(GLGraphics glGraphics)
    {
        super.close(glGraphics);
        if (objectBlocks!=null)
        {
            for (MapObjectBlock mapObjectBlock : objectBlocks)
                mapObjectBlock.closeBlockData();
        }
        //remove the dynamic CRS again (if created)
        if (dataBounds!=null && !Strings.equals(dataBounds.getCRS(),"4326"))
            CRSFactory.removeDynamicCRS(CRSFactory.findCRS(dataBounds.getCRS()));
    }
    
    public DataContentType getDataContentType()
    {
        return DataContentTypes.DATA;
    }

    @Override
    public String getResourceName()
    {
        return resourceName;
    }

    /**
     * Stores the view and builds both z models. It returns the same request early, with no z
     * models or matrices, when the render mode is excluded, the layer is hidden or there are no
     * objects. In GL mode it also sets the view and model matrices around the center of the data
     * bounds, a near/far range, and prepares the three renderers.
     */
    public RenderRequest prepareToRender(FrameDefinition frame,GLGraphics glGraphics,ViewRenderManager renderManager,ViewDefinition view,Transform3D crsTransform)
    {
        //init. hotspot management
        hotspotCounter = 0;
        this.renderRequest.view = view;
        //handle visibility
        if (limitToRenderModes!=null && !Strings.listContains(limitToRenderModes,mapViewer.getRenderMode()))
            return this.renderRequest;
        if (!this.isVisible())
            return this.renderRequest;
        //handle factory
        if (factory!=null)
            factory.prepareToRenderMapObjectLayer(this,renderManager,view,crsTransform);
        if (objects.size()==0)
            return this.renderRequest;
        //prepare for WebGL rendering; use a container that is around the current object bounds
        this.zModelDefault = new ZModelHorizontal(view.getDefaultZ());
        // zValue is added on top of the view default; for example a default of 0 and a zValue of 5
        // give a plane at 5.
        this.zModelOffset = new ZModelHorizontal(view.getDefaultZ() + this.renderRequest.zValue);
        if (useWebGL)
        {
            //determine type of ZMode to be applied, based on 3D range of data
            int zMode = 3;
            if (this.getDataBounds().getBounds().getSizeZ()>0)
                zMode = 0; //use local ZMode in case of Z data existance
            //create view matrices
            this.renderRequest.viewMatrix = ViewRenderManager.createViewMatrix(this.renderRequest.view.getProjection());
            // The first getDataBounds call in a frame does any pending recomputation; later calls
            // return the cache.
            String crs = this.getDataBounds().getCRS();
            OBounds3D cBounds3D = OBounds3D.fromBounds(this.getDataBounds().getBounds());
            OPoint3D centerPoint = cBounds3D.getCenter();
            // The model transform maps the layer's local CRS into the view and is anchored at the
            // center of the data bounds.
            Transform3D modelTransform = ViewRenderManager.createCRSTransformation(this.renderRequest.view.getProjection(),crs,centerPoint);
            this.renderRequest.modelMatrix = GLMatrix.fromTransform(modelTransform);
            //need the model matrix already here to get near/far settings
            OBounds3D transformedBounds = this.renderRequest.modelMatrix.transformBounds(cBounds3D);
            // The near/far range is computed from the bounds after the model matrix is applied,
            // which is why the matrix is built before this step.
            this.renderRequest.customNearFar = Range.getNearFarRangeZ(transformedBounds,zMode,0.0,this.renderRequest.view).moveMax(100);
            //init. renderer 
            if (useWebGL)
                fillRenderer.prepareToRender(frame,glGraphics,renderManager,this.renderRequest);
            if (useWebGL)
                lineRenderer.prepareToRender(frame,glGraphics,renderManager,this.renderRequest);
            if (useWebGL)
                pointRenderer.prepareToRender(frame,glGraphics,renderManager,this.renderRequest);
            return this.renderRequest;
        }
        else
            return this.renderRequest;
    }
    
    /**
     * Draws lines and areas with the GL renderers, using blocks cached by object index. Colors and
     * widths are resolved every frame, so color changes show at once, while geometry is built only
     * for a slot that has no block yet. A point object gets a block with no triangle data, so
     * nothing is drawn for it here. An exception ends the loop for the rest of the frame and is
     * logged.
     */
    public void render3D(GLGraphics glGraphics,ViewRenderManager renderManager,RenderRequest renderRequest)
    {
        //check, if this layer should be rendered for the current rendering mode
        if (limitToRenderModes!=null && !Strings.listContains(limitToRenderModes,mapViewer.getRenderMode()))
            return;
        if (!isVisible())
            return;
        if (!useWebGL)
            return;
        //render MapObjects
        try
        {
            MapObjectLayer layer = this;
            if (!layer.isVisible() || layer.objects.size()==0)
                return;
            renderRequest.view.getProjection();
            //add distance clipping to profile clipping
            double viewDepthValue = RenderModes.combineViewDepths(layer.clipDistance,RenderModes.getRenderModeViewDepth(renderManager.getRenderMode()));
            //render in WebGL
            int zMode = 3;
            // Same zMode choice as in prepareToRender: 0 when the data has any Z extent, 3
            // otherwise.
            if (layer.getDataBounds().getBounds().getSizeZ()>0)
                zMode = 0; //use local ZMode in case of Z data existance
            if (layer.objectBlocks==null)
                layer.objectBlocks = new ArrayList<MapObjectBlock>();
            for (int mapObjectIndex=0; mapObjectIndex<layer.objects.size(); mapObjectIndex++)
            {
                MapObject mapObject = layer.objects.get(mapObjectIndex);
                // The slot is missing on the first frame or after the list grew; an existing block
                // is reused as it is.
                MapObjectBlock objectBlock = (mapObjectIndex<layer.objectBlocks.size()) ? layer.objectBlocks.get(mapObjectIndex) : null;
                if (mapObject!=null)
                {
                    //use the CRS of the layer's data bounds
                    String crs = layer.getDataBounds().getCRS();
                    //convert the objects to a spatial object in the CRS for handling
                    SpatialObject spatialObject = getSpatialObject(mapObject,crs);
                    //first set the defaults for those properties that are not set
                    Color fillColor = defaultFillColor;
                    Color lineColor = defaultLineColor;
                    double lineWidth = defaultLineWidth;
                    // -1 marks an unset width; a width of zero or less is raised to 1 below.
                    if (mapObject.lineWidth!=-1.0)
                        lineWidth = mapObject.lineWidth;
                    if (mapObject.fillColor!=null)
                        fillColor = Colors.fromRGBA(mapObject.fillColor.red,mapObject.fillColor.green,mapObject.fillColor.blue,mapObject.fillColor.alpha);
                    if (mapObject.color!=null)
                        lineColor = Colors.fromRGBA(mapObject.color.red,mapObject.color.green,mapObject.color.blue,mapObject.color.alpha);
                    //create OpenGL objects and render them
                    if (lineWidth<=0)
                        lineWidth = 1.0;
                    //create the blocks, if this has not been done yet
                    if (objectBlock==null)
                    {
                        // Triangles are built relative to the center of the object's own bounding
                        // box.
                        objectBlock = new MapObjectBlock("id",mapObject,Times.currentTime());
                        if (spatialObject instanceof SpatialLine) //check, if there is a line we can render
                            objectBlock.glLineTriangles = VectorRendering.createSpatialLineObjects(Arrays.asList(spatialObject),crs,spatialObject.getBoundingBox().getCenterPoint3D(),1.0);
                        else if (spatialObject instanceof SpatialArea)
                        {
                            //check, if there is an area we can render
                            objectBlock.glFillTriangles = VectorRendering.createSpatialFillObjects(Arrays.asList(spatialObject),crs,spatialObject.getBoundingBox().getCenterPoint3D(),false);
                            objectBlock.glLineTriangles = VectorRendering.createSpatialLineObjects(Arrays.asList(spatialObject),crs,spatialObject.getBoundingBox().getCenterPoint3D(),1.0);
                        }
                        // Keeps objectBlocks aligned with objects; because slots are filled in
                        // index order, a new block normally goes at the end.
                        if (mapObjectIndex<layer.objectBlocks.size())
                            layer.objectBlocks.set(mapObjectIndex,objectBlock);
                        else
                            layer.objectBlocks.add(objectBlock);
                    }
                    if (objectBlock.glFillTriangles!=null)
                        layer.fillRenderer.renderObjectPool(glGraphics,renderManager,objectBlock.glFillTriangles,zMode,0.0,renderRequest.view,renderRequest.objectNearFar,null,fillColor,0.0,false,viewDepthValue);
                    if (objectBlock.glLineTriangles!=null)
                    {
                        if (lineWidth<=0)
                            lineWidth = 1.0;
                        layer.lineRenderer.renderObjectPool(glGraphics,renderManager,objectBlock.glLineTriangles,zMode,0.0,renderRequest.view,renderRequest.objectNearFar,null,lineColor,lineWidth,true,viewDepthValue);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Message.printError(MapObjectLayer.NAME,e,"Error while rendering mapobjects.");
        }
    }
    
    /**
     * Java2D path, used when GL is off: every object is reprojected into screen space each frame
     * and drawn by type. It is then labeled, and a DataSetMapObject is also registered as a
     * hotspot when a handler is set. Objects beyond the view depth are skipped before any drawing.
     */
    public void render2D(
        Graphics2D g,
        ViewRenderManager renderManager,
        RenderRequest renderRequest)
    {
        //check, if this layer should be rendered for the current rendering mode
        if (limitToRenderModes!=null && !Strings.listContains(limitToRenderModes,mapViewer.getRenderMode()))
            return;
        if (!isVisible())
            return;
        if (useWebGL)
            return;
        //render MapObjects
        MapObjectLayer layer = this;
        if (!layer.isVisible() || layer.objects.size()==0)
            return;
        //render using normal Java2D
        ViewProjection viewProjection = renderRequest.view.getProjection();
        //create rotation transform
        Transform3D rotationTransform = null;
        OPoint3D viewAngles = viewProjection.getAngles();
        // The screen-facing rotation is built only when the heading is not 0 and the pitch is not
        // -90, which is looking straight down. For example, heading 30 and pitch -60 rotate by 30
        // degrees about X, then by -30 about Z. It turns symbol paths and label offsets.
        if (viewAngles.getX()!=0 && viewAngles.getY()!=-90)
        {
            //rotate Z forward for rendering in screen space
            rotationTransform = Transform3D.createIdentity();
            rotationTransform = rotationTransform.concat(Rotation3D.getRotationX(viewAngles.getY()+90).getTransform3D());
            rotationTransform = rotationTransform.concat(Rotation3D.getRotationZ(-viewAngles.getX()).getTransform3D());
        }
        //determine viewDepth value for objects to render
        double viewDepthValue = RenderModes.combineViewDepths(layer.clipDistance,RenderModes.getRenderModeViewDepth(renderManager.getRenderMode()));
        // The view depth is computed once per call and used for every object.
        for (MapObject mapObject : layer.objects)
            if (mapObject!=null)
            {
                //get the object as a spatial object in the view's CS; do this first for clipping
                SpatialObject spatialObject = getSpatialObject(mapObject,viewProjection.getCRS());
                if (isClippedByDistance(layer,spatialObject,viewDepthValue,renderRequest))
                    continue;
                SpatialObject projectedObject = null;
                // Each projection method also returns the screen-space shape, which becomes the
                // hotspot outline.
                if (spatialObject instanceof SpatialPoint)
                    projectedObject = projectPoint(g,renderRequest,viewProjection,mapObject,rotationTransform);
                else if (spatialObject instanceof SpatialLine)
                    projectedObject = projectLine(g,renderRequest,viewProjection,mapObject);
                else if (spatialObject instanceof SpatialArea)
                    projectedObject = projectArea(g,renderRequest,viewProjection,mapObject);
                // The label is drawn even when the projection returned null; drawLabel projects
                // again by itself and returns if nothing is visible.
                if (mapObject.label!=null && spatialObject!=null)
                    drawLabel(g,viewProjection,mapObject,spatialObject,rotationTransform);
                //if applicable, add hotspot entry for the object
                if (projectedObject!=null && layer.hotspotHandler!=null && mapObject instanceof DataSetMapObject)
                {
                    DataSetObject dataSetObject = ((DataSetMapObject)mapObject).getDataSetObject();
                    // The hotspot distance is measured in 3D, in the view CRS, from the object's
                    // centroid to the view origin.
                    double distance = CoordinateUtils.distance3D(spatialObject.getCentroid(),viewProjection.getOrigin().getCoordinate());
                    // Only the first part of the projected path becomes the hotspot shape.
                    renderManager.getDisplayHotspotList().add(new DisplayHotspotPart(layer.hotspotHandler,dataSetObject,distance,"Area" + MapObjectLayer.hotspotCounter,projectedObject.getPath().getFirstPart()));
                    MapObjectLayer.hotspotCounter++;
                }
            }
    }

    /**
     * Returns the dataset objects of those DataSetMapObjects whose projected screen box overlaps
     * the rectangle. Projection runs with a null Graphics2D, so nothing is drawn. The view CRS and
     * heading come from the layer's own renderRequest set in prepareToRender, and the projection
     * and frame come from the argument. Overlap is tested on bounding boxes, so a rectangle that
     * misses a diagonal line can still find it.
     */
    public ArrayList<DataSetObject> findObjects(RenderRequest renderRequest,Rectangle rectangle)
    {
        //extract the DataSetObjects within the given rectangle
        ArrayList<DataSetObject> dataSetObjects = new ArrayList<DataSetObject>();
        if (!isVisible())
            return dataSetObjects;
        //check, if the layer is limited to rendering modes that do not include the current one
        if (this.limitToRenderModes!=null && !Strings.listContains(this.limitToRenderModes,mapViewer.getRenderMode()))
            return dataSetObjects;
        // The render manager of the request's frame supplies the render mode for depth clipping.
        double viewDepthValue = RenderModes.combineViewDepths(this.clipDistance,RenderModes.getRenderModeViewDepth(renderRequest.frameDefinition.renderManager.getRenderMode()));
        //create a spatial bounds object from the rectangle to use here
        SpatialBounds spatialBounds = SpatialBounds.fromXY(rectangle.getMinX(),rectangle.getMinY(),rectangle.getMaxX(),rectangle.getMaxY());
        //create rotation transform
        Transform3D rotationTransform = null;
        OPoint3D viewAngles = this.renderRequest.view.getProjection().getAngles();
        if (viewAngles.getX()!=0 && viewAngles.getY()!=-90)
        {
            //rotate Z forward for rendering in screen space
            rotationTransform = Transform3D.createIdentity();
            rotationTransform = rotationTransform.concat(Rotation3D.getRotationX(viewAngles.getY()+90).getTransform3D());
            rotationTransform = rotationTransform.concat(Rotation3D.getRotationZ(-viewAngles.getX()).getTransform3D());
        }
        //collect the layer objects that are DataSetMapObjects and are covered in the given rectangle
        for (MapObject mapObject : this.objects)
            if (mapObject instanceof DataSetMapObject)
            {
                DataSetMapObject dataSetMapObject = (DataSetMapObject)mapObject;
                // An object without a dataset object has nothing to return and is skipped.
                if (dataSetMapObject.getDataSetObject()==null)
                    continue;
                SpatialObject spatialObject = getSpatialObject(mapObject,this.renderRequest.view.getCRS());
                SpatialObject projectedObject = null;
                if (isClippedByDistance(this,spatialObject,viewDepthValue,renderRequest))
                    continue;
                if (spatialObject instanceof SpatialPoint)
                    projectedObject = projectPoint(null,renderRequest,renderRequest.view.getProjection(),mapObject,rotationTransform);
                else if (spatialObject instanceof SpatialLine)
                    projectedObject = projectLine(null,renderRequest,renderRequest.view.getProjection(),mapObject);
                else if (spatialObject instanceof SpatialArea)
                    projectedObject = projectArea(null,renderRequest,renderRequest.view.getProjection(),mapObject);
                if (projectedObject==null)
                {
                    if (mapObject.label!=null && spatialObject!=null)
                        drawLabel(null,renderRequest.view.getProjection(),mapObject,spatialObject,rotationTransform);
                }
                //check if the projected object intersects the given rectangle
                if (projectedObject!=null && projectedObject.getBoundingBox().hasOverlap2D(spatialBounds))
                    dataSetObjects.add(dataSetMapObject.getDataSetObject());
            }
        return dataSetObjects;
    }

    /**
     * Counterpart of findObjects for every other object: only objects that are not
     * DataSetMapObjects are tested, so each object can be reported by at most one of the two
     * methods. Matches are returned as references built by SDKUtil from this layer and the object.
     */
    public ArrayList<MapObjectReference> findMapObjects(RenderRequest renderRequest,Rectangle rectangle)
    {
        //extract the map objects within the given rectangle
        ArrayList<MapObjectReference> mapObjects = new ArrayList<MapObjectReference>();
        if (!isVisible())
            return mapObjects;
        //check, if the layer is limited to rendering modes that do not include the current one
        if (this.limitToRenderModes!=null && !Strings.listContains(this.limitToRenderModes,mapViewer.getRenderMode()))
            return mapObjects;
        double viewDepthValue = RenderModes.combineViewDepths(this.clipDistance,RenderModes.getRenderModeViewDepth(renderRequest.frameDefinition.renderManager.getRenderMode()));
        //create a spatial bounds object from the rectangle to use here
        SpatialBounds spatialBounds = SpatialBounds.fromXY(rectangle.getMinX(),rectangle.getMinY(),rectangle.getMaxX(),rectangle.getMaxY());
        // The CRS is read from the layer's own renderRequest, which prepareToRender filled with
        // the current view.
        String crs = this.renderRequest.view.getCRS();
        //create rotation transform
        Transform3D rotationTransform = null;
        OPoint3D viewAngles = this.renderRequest.view.getProjection().getAngles();
        if (viewAngles.getX()!=0 && viewAngles.getY()!=-90)
        {
            //rotate Z forward for rendering in screen space
            rotationTransform = Transform3D.createIdentity();
            rotationTransform = rotationTransform.concat(Rotation3D.getRotationX(viewAngles.getY()+90).getTransform3D());
            rotationTransform = rotationTransform.concat(Rotation3D.getRotationZ(-viewAngles.getX()).getTransform3D());
        }
        //collect the layer objects that are covered in the given rectangle
        for (MapObject mapObject : this.objects)
            if (!(mapObject instanceof DataSetMapObject))
            {
                SpatialObject spatialObject = getSpatialObject(mapObject,crs);
                SpatialObject projectedObject = null;
                if (isClippedByDistance(this,spatialObject,viewDepthValue,renderRequest))
                    continue;
                if (spatialObject instanceof SpatialPoint)
                    projectedObject = projectPoint(null,renderRequest,renderRequest.view.getProjection(),mapObject,rotationTransform);
                else if (spatialObject instanceof SpatialLine)
                    projectedObject = projectLine(null,renderRequest,renderRequest.view.getProjection(),mapObject);
                else if (spatialObject instanceof SpatialArea)
                    projectedObject = projectArea(null,renderRequest,renderRequest.view.getProjection(),mapObject);
                if (projectedObject==null)
                {
                    if (mapObject.label!=null && spatialObject!=null)
                        drawLabel(null,renderRequest.view.getProjection(),mapObject,spatialObject,rotationTransform);
                }
                //check if the projected object intersects the given rectangle
                if (projectedObject!=null && projectedObject.getBoundingBox().hasOverlap2D(spatialBounds))
                    mapObjects.add(SDKUtil.getMapObjectReference(this,mapObject));
            }
        return mapObjects;
    }
    
    /**
     * Takes effect on the next render or find call, where it is combined with the render mode's
     * view depth; a combined value of 0 or less turns off distance clipping in
     * isClippedByDistance.
     */
    public void setClipDistance(double clipDistance)
    {
        this.clipDistance = clipDistance;
    }
    
    /**
     * Returns true when the center of the object's bounds lies farther than viewDepthValue from
     * the frame origin; 2D objects are measured in XY only and 3D objects in XYZ. Example with a
     * depth of 500 and the origin at 0,0: a 2D center at 300,400 is exactly 500 away and is kept,
     * while one at 300,401 is clipped. Objects with any other coordinate model return false.
     */
    private static boolean isClippedByDistance(MapObjectLayer layer,SpatialObject objectSpatialObject,double viewDepthValue,RenderRequest renderRequest)
    {
        if (layer.viewDepthIgnored)
            return false;
        if (viewDepthValue>0)
        {
            //for 2D data, measure distance to viewpoint in 2D
            if (objectSpatialObject.getCoordinateModel()==CoordinateModel.CM_2D)
            {
                Coord3dDouble center2D = objectSpatialObject.getBounds().getCenter3D();
                double distance = CoordinateUtils.distance2D(center2D,renderRequest.frameView.getOrigin3D());
                if (distance>viewDepthValue)
                    return true;
            }
            //for 3D data, measure distance to viewpoint in 3D for clipping
            if (objectSpatialObject.getCoordinateModel()==CoordinateModel.CM_3D)
            {
                Coord3dDouble center3D = objectSpatialObject.getBounds().getCenter3D();
                double distance = CoordinateUtils.distance3D(center3D,renderRequest.frameView.getOrigin3D());
                if (distance>viewDepthValue)
                    return true;
            }
        }
        return false;
    }
    
    /**
     * Decides from the first coordinate (the point, or the first point of the first part) whether
     * the object is 3D; empty geometry counts as 2D. A 2D object gets zModelOffset, because the
     * second test overrides the first. A 3D object gets zModelDefault in zMode 2, zModelOffset in
     * zMode 3, and null in any other mode.
     */
    private ZModel getZModel(RenderRequest renderRequest,MapObject mapObject)
    {
        boolean is3D = false;
        if (mapObject.spatialPoint!=null)
            is3D = mapObject.spatialPoint.is3D;
        else if (mapObject.spatialLine!=null && mapObject.spatialLine.parts.size()>0 && mapObject.spatialLine.parts.get(0).points.size()>0)
            is3D = ((mapObject.spatialLine.parts.get(0)).points.get(0)).is3D;
        else if (mapObject.spatialArea!=null && mapObject.spatialArea.parts.size()>0 && mapObject.spatialArea.parts.get(0).points.size()>0)
            is3D = ((mapObject.spatialArea.parts.get(0)).points.get(0)).is3D;
        ZModelHorizontal zModel = null;
        int zMode = renderRequest.zMode;
        double zValue = renderRequest.zValue;
        if (!is3D || zMode==2)
            zModel = this.zModelDefault;
        if (!is3D || zMode==3)
            zModel = this.zModelOffset;
        return zModel;
    }
    
    /**
     * Centers the label on the projected centroid, with the baseline half a text height below it;
     * for example, centroid 100,50 and a 40 by 14 text box give 80,57. A labelPosition offset is
     * added in screen units, rotated by the view first unless symbols are preprojected. The
     * previous font is restored, but the color stays changed.
     */
    private void drawLabel(Graphics2D g,ViewProjection viewProjection,MapObject mapObject,SpatialObject spatialObject,Transform3D rotationTransform)
    {
        if (g==null)
            return;
        SpatialObject projectedObject = ObjectProjection.projectSpatialObject(spatialObject,null,viewProjection);
        if (projectedObject==null)
            return;
        com.torvibex.orbit.core.coordinate.Coordinate centroid = projectedObject.getCentroid();
        //try to find properties for the label that can be used for drawing
        int labelFontSize = defaultLabelFontSize;
        Color labelColor = defaultLabelColor;
        String labelFontName = defaultLabelFontName;
        // -1 means unset; a given size is cut to whole points by the int cast.
        if (mapObject.labelFontSize!=-1)
            labelFontSize = (int)mapObject.labelFontSize;
        if (mapObject.labelFontName!=null)
            labelFontName = mapObject.labelFontName;
        if (mapObject.labelColor!=null)
            labelColor = Colors.fromRGBA(mapObject.labelColor.red,mapObject.labelColor.green,mapObject.labelColor.blue,mapObject.labelColor.alpha);
        Font labelFont = new Font(labelFontName,Font.PLAIN,labelFontSize);
        FontRenderContext frc = new FontRenderContext(null,false,false);
        Rectangle2D textBounds = Fonts.getStringBounds(mapObject.label,labelFont,frc,g);
        int textX = (int)(centroid.getX() - (textBounds.getWidth()/2.0));
        int textY = (int)(centroid.getY() + (textBounds.getHeight()/2.0));
        //if applicable, move the label position in screen coordinates for a label offset
        if (mapObject.labelPosition!=null)
        {
            Coord3dDouble labelOffset = new Coord3dDouble(mapObject.labelPosition.x,mapObject.labelPosition.y,0.0);
            if (!symbolsPreprojected && rotationTransform!=null)
                CoordinateUtils.transformCoordinate(labelOffset,new CoordinateTransform3D(rotationTransform),false);
            // Offsets are rounded to whole pixels before being added.
            textX += Math.round(labelOffset.getX());
            textY += Math.round(labelOffset.getY());
        }
        Font currentFont = g.getFont();
        g.setColor(labelColor);
        g.setFont(labelFont);
        g.drawString(mapObject.label,textX,textY);
        g.setFont(currentFont);
    }
    
    /**
     * Projects the point to screen and draws it with the first property that is set, in the order
     * symbolPath, symbolUrl, named library symbol. For a drawn symbol the returned object is the
     * symbol's footprint, so hit tests cover the symbol; otherwise the bare projected point is
     * returned. A path symbol yields its footprint even with a null Graphics2D.
     */
    private SpatialObject projectPoint(Graphics2D g,RenderRequest renderRequest,ViewProjection viewProjection,MapObject mapObject,Transform3D rotationTransform)
    {
        ZModel pointZModel = getZModel(renderRequest,mapObject);
        SpatialPoint local2DObject = getSpatialPoint(mapObject,viewProjection.getCRS());
        SpatialObject projectedObject = ObjectProjection.projectSpatialObject(local2DObject,pointZModel,viewProjection);
        if (projectedObject==null)
            return projectedObject;
        //first set the defaults for those properties that are not set
        Color strokeColor = defaultLineColor;
        Color fillColor = defaultFillColor;
        double symbolSize = defaultSymbolSize;
        double lineWidth = defaultLineWidth;
        String symbolName = defaultSymbolName;
        //set specific properties once they are available
        if (mapObject.color!=null)
            strokeColor = Colors.fromRGBA(mapObject.color.red,mapObject.color.green,mapObject.color.blue,mapObject.color.alpha);
        if (mapObject.fillColor!=null)
            fillColor = Colors.fromRGBA(mapObject.fillColor.red,mapObject.fillColor.green,mapObject.fillColor.blue,mapObject.fillColor.alpha);
        if (mapObject.symbolSize!=-1)
            symbolSize = mapObject.symbolSize;
        if (mapObject.lineWidth!=-1.0)
            lineWidth = mapObject.lineWidth;
        if (mapObject.symbolName!=null)
            symbolName = mapObject.symbolName;
        if (mapObject.symbolPath!=null)
        {
            //get path as SPath object
            SPath path = SDKUtil.getPath(mapObject.symbolPath,null,null,true,false);
            //rotate the path so that it faces the user
            if (!symbolsPreprojected && rotationTransform!=null)
                path.transform(new CoordinateTransform3D(rotationTransform),false);
            //move to final location
            path.transformAffine(AffineTransform.getTranslateInstance(projectedObject.getCentroid().getX(),projectedObject.getCentroid().getY()));
            if (g!=null)
            {
                if (fillColor!=null && fillColor.getAlpha()>0)
                {
                    g.setColor(fillColor);
                    g.fill(path);
                }
                if (strokeColor!=null && strokeColor.getAlpha()>0 && lineWidth>0)
                {
                    // The stroke width is rounded to whole pixels here, so 1.4 becomes 1 and 1.5
                    // becomes 2; lines and areas keep fractional widths.
                    g.setStroke(new BasicStroke(Math.round(lineWidth)));
                    g.setColor(strokeColor);
                    g.draw(path);
                }
            }
            projectedObject = new SpatialArea(path);
        }
        else if (mapObject.symbolUrl!=null)
        {
            //handle the image url
            ImageSymbol cachedSymbol = MapObjectSymbolCache.getInstance().getSymbol(mapObject.symbolUrl);
            // Not cached yet: the url is handed to the cache together with the viewer for loading,
            // this call draws nothing, and the projected point is returned.
            if(cachedSymbol == null){
                MapObjectSymbolCache.getInstance().loadSymbolAndRepaint(mapViewer,mapObject.symbolUrl,mapObject.symbolUrl);
            } else {
                try
                {
                    double x = projectedObject.getCentroid().getX();
                    double y = projectedObject.getCentroid().getY();
                    SymbolRenderer.renderSymbolDirect(cachedSymbol,new ViewGraphics(g),x,y,symbolSize,0,strokeColor,fillColor);
                }
                catch (Exception e)
                {
                    Message.printError(MapObjectLayer.NAME,e,"Error rendering symbol.");
                }
                // The footprint is a box around the centroid built from half the symbol size in X
                // and Y, which is 6 for the default size of 12.
                projectedObject = new SpatialArea(SpatialBounds.fromCoordinate(projectedObject.getCentroid(),symbolSize/2,symbolSize/2,0).getPath2D());
            }
        }
        else
        {
            //render using symbol library if the symbol is found
            VectorSymbol symbol;
            // The found symbol is only checked for presence; drawing goes through SymbolRenderer
            // by library name and symbol name.
            if(symbolName != null && symbolLibrary != null && (symbol = (VectorSymbol)(Object)symbolLibrary.findSymbol(symbolName))!=null){
                try
                {
                    double x = projectedObject.getCentroid().getX();
                    double y = projectedObject.getCentroid().getY();
                    ViewGraphics vg = new ViewGraphics(g);
                    SymbolRenderer.renderSymbol("DefaultSymbols",symbolName,vg,x,y,symbolSize,0,strokeColor,fillColor);
                }
                catch (Exception e)
                {
                    Message.printError(MapObjectLayer.NAME,e,"Error rendering symbol.");
                }
                projectedObject = new SpatialArea(SpatialBounds.fromCoordinate(projectedObject.getCentroid(),symbolSize/2,symbolSize/2,0).getPath2D());
            }
        }
        return projectedObject;
    }
    
    /**
     * Projects the line with its z model and, when a Graphics2D is given, strokes it with the
     * object's color and width or the defaults. A fully transparent color or a width of 0 or less
     * draws nothing. The projected line is returned either way, for hotspots and hit tests.
     */
    private SpatialObject projectLine(Graphics2D g,RenderRequest renderRequest,ViewProjection viewProjection,MapObject mapObject)
    {
        ZModel lineZModel = this.getZModel(renderRequest,mapObject);
        SpatialLine local2DObject = getSpatialLine(mapObject,viewProjection.getCRS());
        SpatialObject projectedObject = ObjectProjection.projectSpatialObject(local2DObject,lineZModel,viewProjection);
        if (projectedObject==null)
            return projectedObject;
        if (g!=null)
        {
            Color strokeColor = defaultLineColor;
            double lineWidth = defaultLineWidth;
            if (mapObject.lineWidth!=-1)
                lineWidth = mapObject.lineWidth;
            if (mapObject.color!=null)
                strokeColor = Colors.fromRGBA(mapObject.color.red,mapObject.color.green,mapObject.color.blue,mapObject.color.alpha);
            if (strokeColor!=null && strokeColor.getAlpha()>0 && lineWidth>0)
            {
                g.setStroke(new BasicStroke((float)lineWidth));
                g.setColor(strokeColor);
                g.draw(projectedObject.getPath());
            }
        }
        return projectedObject;
    }
    
    /**
     * Works like projectLine, but fills first and then strokes, so the outline lies on top; the
     * fill is skipped when its alpha is 0. The debug message is also printed when only the
     * Graphics2D is missing, as in the find methods.
     */
    private SpatialObject projectArea(Graphics2D g,RenderRequest renderRequest,ViewProjection viewProjection,MapObject mapObject)
    {
        ZModel areaZModel = this.getZModel(renderRequest,mapObject);
        SpatialArea local2DObject = getSpatialArea(mapObject,viewProjection.getCRS());
        SpatialObject projectedObject = ObjectProjection.projectSpatialObject(local2DObject,areaZModel,viewProjection);
        if (projectedObject!=null && g!=null)
        {
            //first set the defaults for those properties that are not set
            Color fillColor = defaultFillColor;
            Color strokeColor = defaultLineColor;
            double lineWidth = defaultLineWidth;
            if (mapObject.lineWidth!=-1)
                lineWidth = mapObject.lineWidth;
            if (mapObject.fillColor!=null)
                fillColor = Colors.fromRGBA(mapObject.fillColor.red,mapObject.fillColor.green,mapObject.fillColor.blue,mapObject.fillColor.alpha);
            if (mapObject.color!=null)
                strokeColor = Colors.fromRGBA(mapObject.color.red,mapObject.color.green,mapObject.color.blue,mapObject.color.alpha);
            if (fillColor!=null && fillColor.getAlpha()>0)
            {
                g.setColor(fillColor);
                g.fill(projectedObject.getPath());
            }
            if (strokeColor!=null && strokeColor.getAlpha()>0 && lineWidth>0)
            {
                g.setStroke(new BasicStroke((float)lineWidth));
                g.setColor(strokeColor);
                g.draw(projectedObject.getPath());
            }
        }
        else
            Message.printDebug(MapObjectLayer.NAME,"Area not visible.");
        return projectedObject;
    }
    
    /**
     * Chooses the geometry from the first non-null field in the order point, line, area, so an
     * object with both a point and an area is handled as a point. Returns null for a null object
     * or one without geometry.
     */
    public static SpatialObject getSpatialObject(MapObject mapObject,String targetCRS)
    {
        if (mapObject==null)
            return null;
        else if (mapObject.spatialPoint!=null)
            return getSpatialPoint(mapObject,targetCRS);
        else if (mapObject.spatialLine!=null)
            return getSpatialLine(mapObject,targetCRS);
        else if (mapObject.spatialArea!=null)
            return getSpatialArea(mapObject,targetCRS);
        else
            return null;
    }
    
    private static SpatialArea getSpatialArea(MapObject mapObject,String targetCRS)
    {
        // Builds the path from the SDK geometry and transforms it from the geometry's own crs into
        // targetCRS; it differs from getSpatialLine only in the last flag.
        SPath sPath = SDKUtil.getPath(mapObject.spatialArea,mapObject.spatialArea.crs,targetCRS,false,true);
        return new SpatialArea(sPath);
    }
    
    private static SpatialLine getSpatialLine(MapObject mapObject,String targetCRS)
    {
        SPath sPath = SDKUtil.getPath(mapObject.spatialLine,mapObject.spatialLine.crs,targetCRS,false,false);
        return new SpatialLine(sPath);
    }
    
    /**
     * A null or "pixel" target means no transformation, and the SDK coordinate is taken as it is.
     * Otherwise it is turned into a CRS coordinate and transformed into targetCRS.
     */
    private static SpatialPoint getSpatialPoint(MapObject mapObject,String targetCRS)
    {
        com.torvibex.orbit.core.coordinate.Coordinate coordinate;
        if (targetCRS==null || Strings.equals(targetCRS,"pixel"))
            coordinate = SDKUtil.createOrbitCoordinateFromCoordinate(SDKCoordinate.wrap(mapObject.spatialPoint));
        else
        {
            //get the coordinate as CRSCoordinate
            CRSCoordinate crsCoordinate = SDKUtil.createOrbitCRSCoordinateFromCoordinate(SDKCoordinate.wrap(mapObject.spatialPoint),targetCRS);
            //transform the source coordinate into the target CRS
            crsCoordinate = crsCoordinate.transformTo(targetCRS);
            coordinate = crsCoordinate.getCoordinate();
        }
        return new SpatialPoint(CoordinateModel.getInstanceForCoordinate(coordinate),new com.torvibex.orbit.core.coordinate.Coordinate[] {coordinate});
    }
    
    /**
     * Throws on the first rule that fails, checked in order: null id, empty id, then no point,
     * line or area. It is static and does not consult the layer's index, so a duplicate id passes.
     */
    public static void checkMapObject(MapObject mapObject) throws Exception
    {
        if (mapObject.objectId==null)
            throw new Exception("Object not valid : objectId is  null.");
        if (Strings.getLength(mapObject.objectId)==0)
            throw new Exception("Object not valid : objectId is empty.");
        if (mapObject.spatialPoint==null && mapObject.spatialLine==null && mapObject.spatialArea==null)
            throw new Exception("Object not valid : no spatial area.");
    }

    /**
     * Null lifts the limit; the array is kept by reference and read on every render and find call.
     */
    public void setLimitToRenderModes(String[] renderModes)
    {
        limitToRenderModes = renderModes; 
    }

    /**
     * Hotspots are registered with this handler only by the Java2D path in render2D.
     */
    public void setHotspotHandler(DisplayHotspotHandler handler)
    {
        hotspotHandler = handler;
    }

}
