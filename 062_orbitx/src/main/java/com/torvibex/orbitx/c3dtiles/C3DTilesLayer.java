/*
 * Opens a 3D Tiles tileset or an I3S scene layer as a view layer, builds a tile tree with a
 * spatial index over it, and draws the visible tiles each frame. The constructor runs loadTileset
 * at once: it reads the CRS, the merged .ini and runtime settings and the tileset JSON (or a JSON
 * built from the I3S root node), may switch to a local metric CRS, and then resolves or rejects
 * the ready promise. Each frame prepareToRender fills a C3DTilesRenderRequest with visible and
 * loading tiles, starts tile loads and computes a near/far range. render3D and getObjectNormals
 * then walk that request's visible tiles through their GLTF renderers, and close releases the tile
 * set before the shared shader programs.
 */
package com.torvibex.orbitx.c3dtiles;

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
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.rendergl.DataBlock;
import com.torvibex.orbit.core.rendergl.FrameDefinition;
import com.torvibex.orbit.core.rendergl.RenderModes;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.data.DataModelBlock;
import com.torvibex.orbit.core.rendergl.data.DataSpatialIndex;
import com.torvibex.orbit.core.rendergl.data.ViewRequest;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.graphics.GLMatrix;
import com.torvibex.orbit.core.rendergl.layer.RenderRequest;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.ResourceCRS;
import com.torvibex.orbitx.gltf.GLTFRenderer;
import com.torvibex.orbitx.gltf.MeshRenderProgram;
import com.torvibex.orbitx.i3s.DataLoader;
import com.torvibex.orbitx.i3s.DataLoaderFileSystem;
import com.torvibex.orbitx.i3s.DataLoaderSLPK;
import com.torvibex.orbitx.i3s.DataLoaderSceneServer;
import com.torvibex.orbitx.i3s.SceneLayer;
import com.torvibex.orbitx.i3s.SceneNode;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.collection.IntegerMap;
import com.torvibex.tool.counter.Counter;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.JSON;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.promise.APromise;
import com.torvibex.tool.resource.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

/**
 * 3DTILES/3DSceneLayer tileset data layer.
 */

public final class C3DTilesLayer extends ViewLayer
{

	/**
	 * EPSG code used when neither the .ord resource nor an I3S scene layer supplies a CRS.
	 */
	public static final String	DEFAULT_ECEF_CRS	= "4978";
	/**
	 * Layer type codes returned by getType; the constructor picks one from the file suffix.
	 */
	public static final int		TYPE_3DTILES	= 0;
	public static final int		TYPE_I3S		= 1;
											
	private String				resourceName;
	/**
	 * CRS the data was read in, set after the default fallback, so it is not null after a
	 * successful load.
	 */
	private String				originalFileCRS;
	/**
	 * Starts as the data CRS and is replaced by the name of the created local CRS when loadTileset
	 * switches to one.
	 */
	private String				fileCRS;
	private int					layerType;
	private Properties			runtimeConfiguration;
	/**
	 * The .ini properties with the runtime properties copied over them, so runtime values win on
	 * equal keys.
	 */
	private Properties			configuration;
	private SceneLayer			sceneLayerI3S;
	private TileSet				tileSet;
	/**
	 * Built over the root tile; null before a successful load and after close, which makes
	 * prepareToRender skip tile fetching.
	 */
	private DataSpatialIndex	spatialIndex;
	private boolean				ignoreRootTransform;
	private double				transparency;
	private boolean				hideMesh;
	private double				clipDistance;
	
	/**
	 * Resolved with this layer after a successful load, rejected on any exception caught in
	 * loadTileset.
	 */
	private APromise<ViewLayer>	readyPromise;
	/**
	 * Replaced by the manager passed to each prepareToRender call.
	 */
	private ViewRenderManager	renderManager;
	/**
	 * Keyed by int code; every program in it is closed and the map cleared in close.
	 */
	private IntegerMap<MeshRenderProgram>	renderPrograms; // cache for shared shader programs
							
	/**
	 * Test if the specified file name is a 3d-tiles tileset resource.
	 */
	public static boolean canOpen(String fileName) {
		
    	if (fileName == null) {
			return false;
		}
    
    	// Matching is by suffix only, so any name ending in .json is accepted without looking at
    	// its content; e.g. 'scene/3dSceneLayer.json.gz' passes through the later check.
    	if (Strings.endsWith(fileName, ".3dtiles")) {
    		return true;
		}
    	
    	if (Strings.endsWith(fileName, ".w3sm")) {
    		return true;
		}
    	
    	// check if tileset.json
    	if (Strings.endsWith(fileName, ".json")) {
    		return true;
		}
    	if (Strings.endsWith(fileName, ".slpk")) {
    		return true;
		}
    	if (Strings.endsWith(fileName, "3dSceneLayer.json.gz")) {
    		return true;
		}
    	if (Strings.endsWith(fileName, ".i3s")) {
    		return true;
		}
    	
		return false;
	}
	
	
    /**
     * Load C3D tile set data.
     */
    public C3DTilesLayer(String fileName, 
    		Properties runtimeConfiguration,
    		ViewRenderManager renderManager) throws Exception {
    	
    	this.resourceName = fileName;
    	this.runtimeConfiguration = runtimeConfiguration;
    	this.renderManager = renderManager;
    	
    	// Defaults to 3D Tiles; the suffix checks below switch to I3S, e.g. 'site.slpk' gives
    	// TYPE_I3S while 'site.3dtiles' stays TYPE_3DTILES.
    	layerType = TYPE_3DTILES;
    	
    	if (Strings.endsWith(resourceName, ".slpk")) {
    		layerType = TYPE_I3S;
    	}
    	if (Strings.endsWith(resourceName, "3dSceneLayer.json.gz")) {
    		layerType = TYPE_I3S;
    	}
    	if (Strings.endsWith(resourceName, ".i3s")) {
    		layerType = TYPE_I3S;
    	}
    	
    	this.originalFileCRS = null;
    	this.fileCRS = null;
    	this.configuration = null;
    	this.sceneLayerI3S = null;
    	this.tileSet = null;
    	this.spatialIndex = null;
    	this.ignoreRootTransform = false;
    	this.transparency = 0;
    	this.hideMesh = false;
    	this.clipDistance = 0.0;
    	this.readyPromise = null;
    	this.readyPromise = new APromise<ViewLayer>();
    	this.renderPrograms = new IntegerMap<MeshRenderProgram>();
    	
    	// Loading runs synchronously here; loadTileset catches its own exceptions, so a failed
    	// load surfaces only as a rejected ready promise, not as an exception from new.
    	loadTileset();
    }
    
    
    /**
     * Returns a promise that will be resolved when this layer is ready.
     */
    @Override
	public APromise<ViewLayer> isReady() {
    	// Because loading runs inside the constructor, this promise has normally been settled by
    	// the time a caller gets the layer.
    	return readyPromise;
    }
    
    
    /**
     * Search for a location in the tileset json data.
     */
    private static OPoint3D findPeekLocation(DataKey json, String fileCRS, 
    		Transform3D transform) {
    	/*
    	"root": {
                "boundingVolume": {
                    "region": [
                        -1.3196595204101562,
                        0.698736180979581,
                        -1.3193892051311193,
                        0.6988659903650655,
                        18.34283447265625,
                        59.17988586425781
                    ]
    	 */
    	DataKey[] roots = json.getChildren("root");
    	
    	// Takes the first root and bounding volume pair that VolumeFactory can parse and whose
    	// bounds are valid; the center of those bounds, computed with the tileset transform and
    	// file CRS, is then passed through the root's own transform t.
    	for (DataKey root : roots) {
    		Transform3D t = Transform3D.fromColumnMajor(
        			root.getChildDoubleValues("transform"));
        	// A root without a transform array gets a default Transform3D.
        	if (t == null) {
        		t = new Transform3D();
			}
        	
    		DataKey[] boundingVolumes =
    				root.getChildren("boundingVolume");
    		
    		for (DataKey boundingVolume : boundingVolumes) {
    			Volume volume = VolumeFactory.create(boundingVolume);
    			if (volume == null) {
    				continue;
    			}
    			SpatialBounds bounds = volume.getSpatialBounds(transform, 
    					fileCRS);
    			if (!bounds.isValid()) {
    				continue;
    			}
    			return t.transform2I(bounds.getCenterPoint3D());
    		}
    	}
    	
    	// Reached when no root yields a usable volume; the JSON is printed and the caller gets
    	// null.
    	Message.print("C3DTilesLayer", "Peek location not found in JSON:");
    	json.print();
    	
    	return null;
    }
    
    
    /**
     * Load the tileset json data.
     */
    private C3DTilesLayer loadTileset() throws Exception {
    	DataKey json;
    	
    	try {
	    	// get the CRS for the 3D file
	    	Message.print("C3DTilesLayer", "Reading 3D tileset file '" + 
	    			resourceName + "'");
	    	
	    	// The CRS is read from the resource named like the tileset with extension 'ord', e.g.
	    	// 'city.json' gives 'city.ord'; waitFor blocks until it is known and a null result
	    	// falls back later to the I3S layer CRS or DEFAULT_ECEF_CRS.
	    	APromise<String> fileCRSPromise = ResourceCRS.getResourceCRSAsync(
	    			FileSystem.replaceExtension(resourceName, "ord"));
	    	fileCRS = fileCRSPromise.waitFor();
	    	
	    	Message.print("C3DTilesLayer", "The tileset CRS is " + fileCRS);
	    	
	    	// get the configuration (*.ini file) for the 3D file
	    	String iniFileName = FileSystem.replaceExtension(resourceName, "ini");
	    	configuration = Resources.getProperties(iniFileName);
	    	// A missing .ini gives an empty Properties, so every getProperty below returns its
	    	// default.
	    	if (configuration == null) {
				configuration = new Properties();
			}
	    	Message.print("C3DTilesLayer", "The tileset file configuration is " +
	    			configuration);
	    	
	    	// get the (runtime) configuration for the 3D file
	    	if (runtimeConfiguration != null) {
	    		configuration.putAll(runtimeConfiguration);
			}
	    	Message.print("C3DTilesLayer", "The tileset runtime configuration " +
	    			"is " + configuration);
	    	
	    	String txtX = configuration.getProperty("translation.x", "0.0");
	    	String txtY = configuration.getProperty("translation.y", "0.0");
	    	String txtZ = configuration.getProperty("translation.z", "0.0");
	    	// Non-numeric translation text throws NumberFormatException, which the catch below
	    	// turns into a rejected promise; e.g. translation.z=12.5 with the others unset gives a
	    	// translation of (0, 0, 12.5).
	    	double tx = Double.parseDouble(txtX);
	    	double ty = Double.parseDouble(txtY);
	    	double tz = Double.parseDouble(txtZ);
	    	Transform3D tileSetTransform =
	    			Transform3D.createTranslation(tx, ty, tz);
	    	
	    	Message.print("C3DTilesLayer", "The tileset transform is " +
	    			tx + "," + ty + "," + tz);
	    	
	    	// get the tile set json root tile data
	    	OPoint3D peekLocation = null;
	    	if (layerType == TYPE_I3S) {
	    		// read I3S data
	    		Message.print("C3DTilesLayer", "Reading I3S scene layer data");
	    		DataLoader dataLoader = null;
	    		
	    		// .slpk files use the package loader and .i3s names use the scene server at the
	    		// configured 'url'; anything else, such as 3dSceneLayer.json.gz, falls back to the
	    		// file system loader.
	    		if (Strings.endsWith(resourceName, ".slpk")) {
		    		dataLoader = new DataLoaderSLPK(resourceName);
		    	}
		    	if (Strings.endsWith(resourceName, ".i3s")) {
		    		String url = configuration.getProperty("url", "");
		    		dataLoader = new DataLoaderSceneServer(null, url);
		    	}
	    		
		    	if (dataLoader == null) {
		    		dataLoader = new DataLoaderFileSystem(resourceName);
				}
		    	
		    	SceneLayer loadedSceneLayer = SceneLayer.loadFile(dataLoader, 
		    			null);
		    	loadedSceneLayer.getRootNode();
		    	sceneLayerI3S = loadedSceneLayer;
	    		
		    	SceneNode rootNode = sceneLayerI3S.getRootNode();
		    	peekLocation = rootNode.getBoundsCenter();
	        	
		    	// generate JSON from the scene layer
	    		json = new DataKey("", "");
	    		// The built JSON follows the 3D Tiles layout root, content, url, with the I3S root
	    		// node id as the url, so TileSet is created the same way for both layer types.
	    		DataKey jsonRoot = json.addChild(new DataKey("root", ""));
	    		DataKey jsonContentRoot = jsonRoot.addChild(new DataKey(
	    				"content", ""));
	    		jsonContentRoot.addChild(new DataKey("url", rootNode.getId()));
	    		
	    		// The .ord CRS takes precedence; the scene layer's CRS is used only when none was
	    		// found.
	    		if (fileCRS == null) {
	            	fileCRS = sceneLayerI3S.getCRS();
				}
	    	}
	    	else {
		    	// read 3DTiles data
	    		Message.print("C3DTilesLayer", "Reading 3D-tile tileset data");
	    		// The tileset JSON comes from the resource name with its extension replaced by
	    		// 'json', so 'city.3dtiles' reads 'city.json'; the bytes pass through
	    		// Tile.decodeRawFileData before UTF-8 decoding.
	    		byte[] compressedData = FileSystem.readFile(FileSystem.
	    				replaceExtension(resourceName, "json"));
				
	    		byte[] byteData = Tile.decodeRawFileData(compressedData);
				String jsonString = Strings.bytesToString(byteData, 0, 
						byteData.length, "UTF-8");
				
		    	json = JSON.decode(jsonString);
		    	
		    	// search for a location described in the tileset json data
		    	peekLocation = findPeekLocation(json, fileCRS, tileSetTransform);
	    	}
	    	
	    	if (fileCRS == null) {
				fileCRS = DEFAULT_ECEF_CRS;
			}
	    	
	    	// check if a local CRS transform is needed
	    	boolean localCRS = false;
	    	// A local CRS is wanted when the CRS is not metric (for example geographic degrees) or
	    	// is geocentric, such as the ECEF default 4978.
	    	if (!CRS.isMetricCRS(fileCRS)) {
				localCRS = true;
			}
	    	if (CRS.getCRS(fileCRS).isGeoCentric()) {
				localCRS = true;
			}
	    	
	    	// check if the local CRS is disabled
	    	String disableCRSTxt = 
	    			configuration.getProperty("disable.local.crs", "false");
	    	boolean disableCRS = disableCRSTxt.equalsIgnoreCase("true");
	    	
	    	// disable.local.crs=true overrides both tests above.
	    	if (disableCRS) {
				localCRS = false;
			}
	    	
 	    	Message.print("C3DTilesLayer", "Create local CRS? " + localCRS + 
	    			" (disabled? " + disableCRS + ")");
	    	
	    	// Recorded before the switch below, so getOriginalFileCRS keeps the data CRS while
	    	// getFileCRS may report the local one.
	    	this.originalFileCRS = fileCRS;
	    	
	    	if (localCRS) {
	    		
	    		// create a local CRS
		    	OPoint3D wgs84Location = CRSTransform.transformPoint(
		    			peekLocation, fileCRS, "4326");
		    	
		    	String localCRSName = LocalGeoGraphicPlane.createMetricCRS(
		    			"4326", 
		    			wgs84Location.getCoordinate());
		    	
	    		Message.print("C3DTilesLayer", "Created local CRS '" + 
		    			localCRSName + "' transform at location " + 
		    			peekLocation + " in CRS " + fileCRS);
		    	Message.print("C3DTilesLayer", "WGS84 lon " + 
		    			wgs84Location.getX() +
		    			", lat " + wgs84Location.getY() + 
		    			", z " + wgs84Location.getZ());
		    	
		    	Transform3D t = CRSTransform.createTransform3D(fileCRS,
		    			peekLocation,
		    			localCRSName);
		    	
		    	Message.print("C3DTilesLayer", "Local transform is " + t);
		    	
		    	// switch the tileset to the local CRS
	    		tileSetTransform = tileSetTransform.concat(t);
	    		fileCRS = localCRSName;
	    	}
	    	
	    	ignoreRootTransform = false;
	    	
	    	// check the configuration for the root transform setting
	    	String ignoreRootTransformTxt = 
	    			configuration.getProperty("ignore.root.transform", null);
	    	
	    	// An explicit ignore.root.transform setting wins; only when it is absent do .w3sm
	    	// files default to true and all other files to false.
	    	if (ignoreRootTransformTxt != null) {
	    		ignoreRootTransform = Strings.equalsIgnoreCase(ignoreRootTransformTxt, "true");
			}
	    	else {
	    		// assign a default
	    		if (Strings.endsWith(resourceName, ".w3sm")) {
					ignoreRootTransform = true;
				}
	    	}
	    	
	    	Message.print("C3DTilesLayer", "Ignore the root transform? " + 
	    			ignoreRootTransform);
	    	
	    	// create the tileset
	    	Message.print("C3DTilesLayer", "Creating tileset");
	    	// The tile set receives the CRS and transform as adjusted above, so with a local CRS
	    	// its tiles are placed in that CRS.
	    	tileSet = new TileSet(this, null, resourceName, json, fileCRS, 
		    		tileSetTransform);
	    	
	    	
	    	String errorScaleFactorTxt = 
	    			configuration.getProperty("geometric.error.scale.factor", "1.0");
	    	// Parsed like the translations, so a non-numeric value rejects the load; the default
	    	// 1.0 is passed to the tile set unchanged.
	    	double scaleFactor = Double.parseDouble(errorScaleFactorTxt);
	    	tileSet.setErrorScaleFactor(scaleFactor);
	    	Message.print("C3DTilesLayer", "The geometric error scale factor is " +
	    			scaleFactor);
	    	
	    	// get the multi-resolution configuration
	    	String disableMultiStr = 
	    			configuration.getProperty("disable.multi.resolution", "false");
	    	boolean disableMultiResolution = 
	    			Strings.equalsIgnoreCase(disableMultiStr, "true");
	    	tileSet.setDisableMultiResolution(disableMultiResolution);
	    	Message.print("C3DTilesLayer", "The disable-multi-resolution " +
	    			"configuration is " + disableMultiResolution);
	    	
	    	// Needs the root tile, so it is built only after the tile set exists.
	    	spatialIndex = new DataSpatialIndex(tileSet.getRootTile(), null);
	    	
	    	// prepare the layer CRS of the root tile
	    	CRSFactory2.prepareForArea(tileSet.getCRS(), 
	    			tileSet.getRootTile().getSpatialBounds().getRectangle(),
	    			resourceName);
	    	
	    	// A repaint is requested so the loaded layer gets drawn; no manager means no repaint.
	    	if (renderManager != null) {
				renderManager.requestRepaint();
			}
	    	
	    	// Resolved only after every field above is set, so listeners see a complete layer.
	    	readyPromise.resolve(this);
	    	
	    	Message.print("C3DTilesLayer", "The layer spatial bounds are " +
	    			getDataBounds());
    	}
    	catch(Exception e) {
    		Message.printError("C3DTilesLayer", e, "Error reading data");
    		// Fields set before the exception stay as they are; tileSet and spatialIndex may still
    		// be null.
    		readyPromise.reject(this);
    	}
    	
    	return this;
    }

    
    /**
     * Tile-set type is either 0 (3D-Tiles) or 1 (I3S).
     */
    public int getType() {
    	return this.layerType;
    }

    
    /**
     * Tile-set type is 1 (I3S).
     */
	public SceneLayer getSceneLayerI3S() {
		// Null for 3D Tiles layers and whenever the I3S load did not get this far.
		return sceneLayerI3S;
	}
    
    
    /**
     * Returns the underlying tile set object.
     */
	public TileSet getTileSet() {
		return tileSet;
	}

	
	/**
	 * Returns the configuration data of this tile set.
	 */
	public Properties getConfiguration() {
		return configuration;
	}
	
	
	/**
	 * True to ignore the root transform.
	 */
	public boolean isIgnoreRootTransform() {
		return ignoreRootTransform;
	}
    
	
	/**
	 * Returns the original CRS (CRS of the tileset).
	 */
	@Override
	public String getOriginalFileCRS() {
		return originalFileCRS;
	}
	
	
	/**
	 * Returns the CRS of the tileset (may be a created local CRS).
	 */
	@Override
	public String getFileCRS() {
		return fileCRS;
	}

	
	/**
	 * Returns the view render manager that holds this view layer.
	 */
	ViewRenderManager getRenderManager() {
		// Returns whichever manager the most recent prepareToRender call stored, or the
		// constructor's one before any frame.
		return renderManager;
	}

	
	/**
	 * Returns the shared shader programs attached to this view layer.
	 */
	IntegerMap<MeshRenderProgram> getRenderPrograms() {
		// The same map instance for the layer's lifetime; close empties it.
		return renderPrograms;
	}

	
	/**
	 * Get the transparency value for the data set.
	 */
	public double getTransparency() {
		return transparency;
	}
	
	
	/**
	 * Set the transparency value for the data set.
	 */
	public void setTransparency(double transparency) {
		// Passed to each tile's GLTF renderer in render3D.
		this.transparency = transparency;
	}
	
	
	/**
	 * Returns true to hide the mesh display.
	 */
	public boolean getHideMesh() {
		return hideMesh;
	}
	
	
	/**
	 * Set the hide mesh render flag.
	 */
	public void setHideMesh(boolean hideMesh) {
		// Read in prepareToRender to decide whether to fetch and draw tiles, and passed on to each
		// tile's renderer.
		this.hideMesh = hideMesh;
	}


	@Override
	public double getClipDistance() {
		return clipDistance;
	}


	@Override
	public void setClipDistance(double clipDistance) {
		// Combined with the render mode depth into the request's viewDepth in prepareToRender.
		this.clipDistance = clipDistance;
	}


	@Override
	public void close(GLGraphics g) {
		Message.print("C3DTilesLayer", "Closing 3D tileset file '" + 
    			resourceName + "'");
		
		// tileSet is nulled so a second close skips it, and its index so rendering skips it.
		// Shared shader programs are closed only after the tiles that use them.
		if (tileSet != null) {
			tileSet.close(g);
			tileSet = null;
			spatialIndex = null;
		}
		
		// delete shared shader programs
		int[] codes = renderPrograms.getKeys();
		for (int i = 0; i < codes.length; i++) {
			MeshRenderProgram program = renderPrograms.get(codes[i]);
			program.close();
		}
		
		renderPrograms.clear();
	}
	
	
	/**
	 * Returns the file name of the C3D tile set resource.
	 */
	public String getResourceName() {
		return resourceName;
	}


	@Override
	public DataContentType getDataContentType() {
		// I3S layers report the content type of their scene layer; all 3D Tiles layers report TIN.
		if (layerType == C3DTilesLayer.TYPE_I3S) {
			return sceneLayerI3S.getDataContentType();
		}

		return DataContentTypes.TIN;
	}


	@Override
	public CRSSpatialBounds getDataBounds() {
		return tileSet.getSpatialBounds();
	}


	@Override
	public ArrayList<DataBlock> getDataBlocks() {
		// Always a new empty list; tiles reach rendering through the spatial index in
		// prepareToRender instead.
		ArrayList<DataBlock> result =
				new ArrayList<DataBlock>();
		return result;
	}


	@Override
	public void doGarbageCollect(ViewRenderManager renderManager) {
	}


	@Override
	public void resetGL(GLGraphics g) {
		// The null check lets this run after close or after a failed load.
		if (tileSet != null) {
			tileSet.getRootTile().resetGL(g);
		}
	}

	
	/**
	 * Prepare for rendering of this object.
	 * 
	 * @param fd
	 * 		Frame definition.
	 * @param renderManager
	 * 		The render manager.
	 * @param view
	 * 		View definition.
	 * @param oldTProjViewMatrix
	 * 		The transformation matrix updated from the previous (or current)
	 * 		frame.
	 * @return
	 * 		Render request object.
	 */
	@Override
	public RenderRequest prepareToRender(FrameDefinition fd, 
			GLGraphics g,
			ViewRenderManager renderManager, 
			ViewDefinition view, 
			Transform3D oldTProjViewMatrix) {
		
		// A new request is built every frame, so block lists never carry over between frames.
		C3DTilesRenderRequest request = new C3DTilesRenderRequest();
		request.view = view;
		request.objectBlocks = new ArrayList<>();
		// The model matrix comes from the root tile's transform; a closed or unloaded layer gets
		// GLMatrix.create instead.
		request.modelMatrix = (tileSet == null) ? 
			GLMatrix.create() : GLMatrix.fromTransform(tileSet.
				getRootTile().getTransform());
		request.viewMatrix = ViewRenderManager.createViewMatrix(
				view.getProjection());
		
		double layerRenderDepth = getClipDistance();
		String renderMode = renderManager.getRenderMode();
		if (renderMode == null) {
			renderMode = "3d";
		}
		// A null render mode is treated as '3d', the same rule isRenderModeSupported applies.
		double renderModeDepth = RenderModes.getRenderModeViewDepth(renderMode);
		request.viewDepth = RenderModes.combineViewDepths(layerRenderDepth, 
				renderModeDepth);
		
		// Stored so getObjectNormals, which receives no manager, checks the render mode against
		// the latest one.
		this.renderManager = renderManager;
		
		// find the render function
		String currentFunctionName = renderManager.getActiveFunctionName();
		if (currentFunctionName == null) {
			currentFunctionName = "";
		}
		
		boolean isMeasuring = currentFunctionName.startsWith("Measure");
		isMeasuring = isMeasuring || currentFunctionName.startsWith("PlacePoint");
		boolean isMouseInView = renderManager.isViewCursorVisible();
		
		boolean renderMesh = false;
		// An invisible layer fetches and draws nothing; with hideMesh the mesh shows only while a
		// Measure* or PlacePoint* function is active or the view cursor is visible, e.g. active
		// function 'MeasureDistance' gives renderMesh true.
		if (isVisible()) {
			if (hideMesh) {
				renderMesh = isMeasuring || isMouseInView;
			} else {
				renderMesh = true;
			}
		}
		
		Counter loadingCounter = new Counter(0, 1);
		Counter loadedCounter = new Counter(0, 1);
		
		// A null index, after close or a failed load, skips fetching even when the mesh would be
		// shown.
		if (renderMesh && (spatialIndex != null)) {
			
			String tileSetCRS = fileCRS;
			String projectionCRS = view.getCRS();
			Transform3D dataTransform = null;
			
			// The data transform is built only when the view CRS differs from the tileset CRS,
			// ignoring case, anchored at the view origin converted into the tileset CRS; equal
			// CRSs leave it null.
			if (!Strings.equalsIgnoreCase(projectionCRS, tileSetCRS)) {
				OPoint3D viewOrigin = view.getProjection().getOrigin();
				OPoint3D dataOrigin = CRSTransform.transformPoint(viewOrigin, 
						projectionCRS, tileSetCRS);
				dataTransform = CRSTransform.createTransform3D(tileSetCRS, 
						dataOrigin,
						projectionCRS);
			}
			
			// get the visible data blocks
			ViewProjection viewProj = fd.fetchProjection;
			
			if (TileSet.DEBUG) {
				Message.print("C3DTilesLayer", "Fetching 3D tiles '" + resourceName + 
						"' for view " + viewProj);
			}
			
			ViewRequest viewRequest = new ViewRequest(
					dataTransform,
					viewProj, 
					request.viewDepth,
					renderManager.getFrameTime());
			
			// Fills the request's loadingBlocks with tiles that still need content and
			// visibleBlocks with tiles to draw.
			spatialIndex.renderView3D(viewRequest, 
					request.loadingBlocks, 
					request.visibleBlocks);
			
			if (TileSet.DEBUG) {
				Message.print("C3DTilesLayer", "Rendering " + request.visibleBlocks.size() + " tiles");
			}
			if (TileSet.DEBUG) {
				Message.print("C3DTilesLayer", "Loading " + request.loadingBlocks.size() + " tiles");
			}
			
			// load tiles
			// - get the total loading count
			tileSet.getRootTile().countLoadingTiles(loadingCounter,
					loadedCounter);
			
			// New loads start only while fewer than 2 tiles are counted as loading; Numbers.minInt
			// with the loading-block count and 1 sets how many may start, and fast render sets it
			// to 0.
			if (loadingCounter.get() < 2) { // limit parallel loadings to 2
				int maxLoading = Numbers.minInt(request.loadingBlocks.size(), 1);
				
				if (renderManager.isFastRender()) {
					maxLoading = 0;
				}
				
				if (maxLoading > 0) {
					// Sorted with LoadSorter for this view, so the first entries after sorting are
					// the ones started.
					Collections.sort(request.loadingBlocks, 
							new LoadSorter(view));
					
					for (int i = 0; i < maxLoading; i++) {
						Tile tile = (Tile) request.loadingBlocks.get(i);
						
						Message.print("C3DTilesLayer", "Loading tile '" + tile.getPath() + "'");
						
						// Counted before the read so loadingData below also reflects the tile
						// started in this frame.
						loadingCounter.next();
						try {
							tile.readContentNonBlocking();
						} 
						catch (Exception e) {
							// A failing tile is only logged, so the rest of the frame still
							// renders.
							Message.printError("C3DTilesLayer", e, "Error while loading tile content");
						}
					}
				}
			}
			
			request.customNearFar = new Range();
			
			// The near/far range is the union of the ranges of renderable visible tiles, with each
			// tile's bounds first moved from the tileset CRS into the view CRS.
			for (DataModelBlock block : request.visibleBlocks) {
				Tile tile = (Tile) block;
				
				TileContentFormat tileContent = tile.getContent();
				if (tileContent != null) {
					if (tileContent.canRender()) {
						// tile content can be used to update the near/far
						SpatialBounds sb = tile.getSpatialBounds();
						sb = sb.transformToCRS(fileCRS, view.getCRS());
						Range br = Range.getNearFarRangeZ(OBounds3D.fromBounds(sb), 
								0, 0.0, view);
						request.customNearFar.addRange(br);
					}
				}
			}
			
			// The far end is scaled by 1.1 through scaleMax, leaving a margin beyond the farthest
			// tile.
			request.customNearFar.scaleMax(1.1);
		}
		
		// Both counters stay 0 when nothing was fetched, giving loadingData false and
		// loadedTileCount 0.
		request.loadingData = loadingCounter.get() > 0;
		request.loadedTileCount = loadedCounter.get();
		
		return request;
	}
	
	
	/**
	 * Accepts '3d' and '2d', ignoring case, and any photo mode; a null mode counts as '3d'.
	 */
	private static boolean isRenderModeSupported(ViewRenderManager renderManager) {
		String renderMode = renderManager.getRenderMode();
		if (renderMode == null) {
			renderMode = "3d";
		}
		
		if (Strings.equalsIgnoreCase(renderMode, "3d")) {
			return true;
		}
		
		if (Strings.equalsIgnoreCase(renderMode, "2d")) {
			return true;
		}
		
		if (RenderModes.isPhotoMode(renderMode)) {
			return true;
		}
		
		return false;
	}
	

	@Override
	public void render3D(GLGraphics g, ViewRenderManager renderManager, 
			RenderRequest renderRequest) {
		
		if (!isVisible()) {
			if (TileSet.DEBUG) {
				Message.print("C3DTilesLayer", "C3DTileSet layer not visible");
			}
			return;
		}
		
		if (!isRenderModeSupported(renderManager)) {
			if (TileSet.DEBUG) {
				Message.print("C3DTilesLayer", "C3DTileSet layer rendering not allowed");
			}
			return;
		}
		
		C3DTilesRenderRequest request = (C3DTilesRenderRequest) renderRequest;
		
		// The size sum only feeds the log line below, divided by 1024 twice and printed with one
		// decimal as 'mb'.
		double contentSize = 0;
		for (DataModelBlock block : request.visibleBlocks) {
			Tile tile = (Tile) block;
			contentSize += tile.getContentSize();
		}
		String sizeTxt = Numbers.doubleToString(contentSize / 1024 / 1024, 1);
		
		double totalContentSize = (tileSet == null) ? 0 : 
			tileSet.getRootTile().getTotalContentSize();
		String totalSizeTxt = Numbers.doubleToString(totalContentSize / 1024.0 / 1024.0, 1);
		
		Message.print("C3DTilesLayer", "Rendering 3D tiles layer '" + FileSystem.getName(resourceName, true) + "', " + 
				request.visibleBlocks.size() + " tiles visible (" + sizeTxt + " mb), loading " + 
				request.loadingBlocks.size() + ", loaded " + request.loadedTileCount + " (" + 
				totalSizeTxt + " mb)");
		
		// Only tiles whose content exists and can render are drawn, each through its own GLTF
		// renderer with the layer transparency, hideMesh and view depth.
		for (DataModelBlock block : request.visibleBlocks) {
			Tile tile = (Tile) block;
			
			if (TileSet.DEBUG) {
				Message.print("C3DTilesLayer", 
						"Rendering tile '" + tile.getPath() + 
						"' (" + tile.getContentFileName() + ")");
			}
			
			TileContentFormat tileContent = tile.getContent();
			if (tileContent != null) {
				if (tileContent.canRender()) {
					GLTFRenderer r = tileContent.getGLTFRenderer();
					
					if (r != null) {
						r.render(g, renderManager, request, 
								transparency,
								hideMesh,
								request.viewDepth);
					}
					else {
						if (TileSet.DEBUG) {
							Message.print("C3DTilesLayer", "No GLTF renderer for tile content");
						}
					}
				}
			}
			else {
				// The warning appears only for tiles that name a content URL but have no content;
				// tiles without a URL are skipped silently.
				if (tile.getContentURL() != null) {
					Message.printWarning("C3DTilesLayer", "No content for rendering tile '" +
							tile.getPath() + "', contentURL '" + tile.getContentURL() + "'");
				}
			}
		}
	}


	@Override
	public void getObjectNormals(RenderRequest renderRequest, 
			int screenX, 
			int screenY, 
			ArrayList<OLine3D> normals) {
		
		if (!isVisible()) {
			return;
		}
		
		// Uses the render manager stored by the last prepareToRender, since this method receives
		// none.
		if (!isRenderModeSupported(renderManager)) {
			return;
		}

		Message.print("C3DTilesLayer", "Finding mesh intersections for layer '" + 
				resourceName + "'");
		
		C3DTilesRenderRequest request = (C3DTilesRenderRequest) renderRequest;
		
		for (DataModelBlock block : request.visibleBlocks) {
			Tile tile = (Tile) block;
			
			TileContentFormat tileContent = tile.getContent();
			if (tileContent != null) {
				if (tileContent.canRender()) {
					GLTFRenderer r = tileContent.getGLTFRenderer();
					
					if (r != null) {
						// The list size before and after the call gives the number of normals this
						// tile appended, used only for the log message.
						int startCount = normals.size();
						
						r.getMeshNormals(renderRequest, 
								screenX, 
								screenY, 
								normals);
						
						int normalsFound = normals.size() - startCount;
						if (normalsFound > 0) {
							Message.print("C3DTilesLayer", "Found " + normalsFound + 
									" mesh intersections for tile '" + 
									tile.getContentFileName() + "'");
						}
					}
				}
			}
		}
	}
		
}
