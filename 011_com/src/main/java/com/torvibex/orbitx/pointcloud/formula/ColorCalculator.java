package com.torvibex.orbitx.pointcloud.formula;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.HasXYZ;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.PlaneFinder;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.surface.ObjectColorSpace;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.datatype.PointCloudLayer;
import com.torvibex.orbitx.pointcloud.datatype.PointCloudViewRenderer;
import com.torvibex.orbitx.pointcloud.datatype.render.PointCloudStyle;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.Grid3D;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.orbitx.pointcloud.orbit.PointCloudDataSet;
import com.torvibex.orbitx.pointcloud.tool.classification.ListClassifications;
import com.torvibex.orbitx.pointcloud.util.CloudPointList;
import com.torvibex.orbitx.pointcloud.util.PointCloudUtils;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.license.LicenseManager;

import java.util.ArrayList;
import java.util.TreeMap;

public final class ColorCalculator extends AttributeFormula {
	private String sourceCrs;
	private String targetCrs;
	private OPoint3D lightDirection; //The direction of the (virtual) light
	private TreeMap<Integer, Integer> classificationColors; //The color in which each classification is colored
	private AttributeValue defaultColor; //The default color
	private PointAttribute colorAttribute; //The assigned attribute name and default value
	//
	private CRSTransform crsTransform; //The coordinates transformation routine from source to target CRS
	private PointCloudLayer.RenderParameters renderParameters; //The rendering parameters if one is given
	//
	private PointCloudReaderMR reader; //The MultiResolution reader (the level is clipped to the processed level and coded in it)
	private int level; //The processed level
	private long levelPointCount; //The number of points in the processed level
	private Grid3D tileGrid; //The tile grid of the level, given by the reader
	private TileIndex currentTile; //The tile from which the points are currently read
	private ArrayList<OPoint3D> tilePoints; //The temporary points loaded from a neighborhood of tiles
	private ArrayList<CloudPoint> cloudPoints; //The buffer of points as read from a tile
	private Coord3dDouble transformedPoint; //The temporary transformed point to be used
	private ArrayList<OPoint3D> nearbyPoints; //The temporary nearby points within a search radius
	private ArrayList<HasXYZ> localPoints; //The temporary local points found inside of a local search radius
	//
	private boolean hasIntensity; //Set to true if the reader has intensity data
	private boolean hasClassification; //Set to true if the reader has classification data
	private ReadRequest readRequest; //The read request for default attributes and optionally intensity and classification
	private ModelDefinition modelDefinition; //The model definition as created from the PointCloudDataSet functions
	private SpatialInformationObject pointObject; //The point cloud object used for temporally filling with the CloudPoint values
	
	//
	//The constructor method. The inner formula calculator is initiated
	private ColorCalculator(String sourceCrs, String colorCrs, OPoint3D pathDirection, PointCloudLayer.RenderParameters renderParameters, String classFile, int defaultColorValue)
	throws Exception {
		//Initiate the base class
		super();
		//The source CRS to read the points from. It's a non-CRS string for a metric formula
		this.sourceCrs = sourceCrs;
		//The color CRS to be used, set equal to null for auto setting at prepareFor
		this.targetCrs = null;
		//The light direction used for shading (null for no shading)
		this.lightDirection = pathDirection;
		//The render parameters to be used in height/intensity coloring mode
		this.renderParameters = renderParameters;
		if(this.renderParameters != null) {
			this.renderParameters.print();
		}
		//Init the classification colors table
		this.classificationColors = ListClassifications.readClassificationColorsFile(classFile);
		// A null table means no classification file was read; classification coloring is then
		// disabled.
		if(this.classificationColors != null) {
			Message.print("ColorCalculator", "Classification colors : "+this.classificationColors.size());
		}
		//Initiate the default color as the given one
		this.defaultColor = AttributeValue.createColor(defaultColorValue);
		//Create the point attribute for the color and use a given default value
		this.colorAttribute = new PointAttribute(StandardAttributes.COLOR.getName(), StandardAttributes.COLOR.getDescription(), 
				this.defaultColor.getType(), this.defaultColor);
		//Init with null the transformation routine that depends on the current CRS candidate
		this.crsTransform = null;
		//Initially the reader does not exist
		this.reader = null; //The MultiResolution reader (the level is clipped to the processed level and coded in it)
		this.level = 0;
		this.levelPointCount = 0;
		this.tileGrid = null;
		this.currentTile = null;
		this.tilePoints = new ArrayList<OPoint3D>();
		this.cloudPoints = new ArrayList<CloudPoint>();
		this.transformedPoint = new Coord3dDouble(0.0, 0.0, 0.0);
		this.nearbyPoints = new ArrayList<OPoint3D>();
		this.localPoints = new ArrayList<HasXYZ>();
		this.hasIntensity = false;
		this.hasClassification = false;
		//
		this.readRequest = null;
		this.modelDefinition = null;
		this.pointObject = null;
	}

	//
	// Inherited methods
	//

	@Override
	public final PointAttribute getFormulaAttribute() {
		return this.colorAttribute;
	}

	@Override
	public final AttributeValue getDefaultAttributeValue() {
		return this.defaultColor;
	}

	@Override
	public final void prepareFor(PointCloudReaderMR reader, int level)
	throws Exception {
		//Get the level clipped reader for safety
		this.reader = reader.clipToLevelRange(level, 1);
		this.level = level;
		this.levelPointCount = reader.getLevelPointCount(level);
		//Reset the loaded current tile to null
		this.currentTile = null;
		this.tilePoints.clear();
		this.cloudPoints.clear();
		//Get the tile grid of this level
		this.tileGrid = reader.getLevelTileGrid(level);
		//If this is level 0 then prepare the target CRS and the transformation routine
		if(this.level == 0) {
			//*** Take care first of the source ***
			//Check if the reader has already a color channel... warn anyway
			boolean hasColorChannel = this.reader.hasPointData(StandardAttributes.COLOR.getName());
			if(hasColorChannel) {
				Message.printWarning("ColorCalculator", "This pointcloud already has a color channel");
			}
			//Get the bounds of the level points
			SpatialBounds bounds = this.reader.getLevelPointBounds(0);
			//If no target has been defined set the local metric plane as the target
			if(targetCrs == null) {
				// Chosen only while targetCrs is still null; the metric plane is centred on the
				// level 0 bounds.
				this.targetCrs = LocalGeoGraphicPlane.createMetricCRS(this.sourceCrs, bounds.getCenter3D());
			}
			//Now create the transformer
			this.crsTransform = new CRSTransform(this.sourceCrs, this.targetCrs);
			bounds.transform(this.crsTransform, false); //transform but don't fix
			//*** Now take care of the targets ******
			//If we are in height or intensity mode, set up the height range and initiate the color table
			if(this.renderParameters != null) {
				//Init the given height range
				if(this.renderParameters.hasFixedStaticHeightRange()) {
					this.renderParameters.getHeightRange().setMin(
							this.renderParameters.getStaticHeightRange().getMin());
					this.renderParameters.getHeightRange().setMax(
							this.renderParameters.getStaticHeightRange().getMax());
					Message.print("ColorCalculator", "Using custom global height range "+
							this.renderParameters.getHeightRange());
				}
				else {
					this.renderParameters.getHeightRange().setMin(bounds.getMinZ());
					this.renderParameters.getHeightRange().setMax(bounds.getMaxZ());
					Message.print("ColorCalculator", "Using file global height range "+
							this.renderParameters.getHeightRange());
				}
				//Initiate the color table from the render parameters
				PointCloudViewRenderer.prepareColorTable(this.renderParameters);
			}
			//If in intensity mode, get the range and reset the color table
			if(this.renderParameters != null) {
				//Check if the user has given a static intensity range to be used
				if(this.renderParameters.hasFixedStaticIntensityRange()) {
					this.hasIntensity = this.reader.hasPointData(StandardAttributes.INTENSITY.getName());
					this.renderParameters.getIntensityRange().setMin(
							this.renderParameters.getStaticIntensityRange().getMin());
					this.renderParameters.getIntensityRange().setMax(
							this.renderParameters.getStaticIntensityRange().getMax());
					Message.print("ColorCalculator", "Using custom global intensity range "+
							this.renderParameters.getIntensityRange());
				}
				else {
					this.hasIntensity = this.reader.hasPointData(StandardAttributes.INTENSITY.getName());
					if(this.hasIntensity) {
						this.renderParameters.getIntensityRange().setMin(this.reader.getMinAttributeValue(
								StandardAttributes.INTENSITY).asDouble());
					}
					if(this.hasIntensity){
						this.renderParameters.getIntensityRange().setMax(this.reader.getMaxAttributeValue(
								StandardAttributes.INTENSITY).asDouble());
					}
					Message.print("ColorCalculator", "Using file global intensity range "+
							this.renderParameters.getIntensityRange());
				}
			}
			//Prepare the temporary objects to read the point cloud
			this.readRequest = ReadRequest.create(false, this.hasIntensity, false, 0);
			this.modelDefinition = PointCloudDataSet.createModelDefinition(this.reader);
			this.pointObject = PointCloudDataSet.createObject(new CloudPoint(), this.readRequest, this.modelDefinition);
			//If classification check wether it exists
			if(this.classificationColors != null) {
				// Classification is looked for only when a colors table was loaded; otherwise
				// hasClassification stays false and class colors are never applied.
				this.hasClassification = this.reader.hasPointData(StandardAttributes.CLASSIFICATION.getName());
				if(this.hasClassification) {
					this.readRequest.addExtraAttribute(StandardAttributes.CLASSIFICATION.getName());
				}
				Message.print("ColorCalculator", "Classification? "+this.hasClassification);
			}
		}
	}

	@Override
	public final boolean needsGeometry() {
		// Position is needed for the CRS transform, the height color and the neighbourhood search.
		return true; //In order to calculate the height!
	}

	@Override
	public final boolean needsAttribute(int attributeIndex, PointAttribute readAttribute) {
		//If this is the intensity attribute of the reader (but this is for the target attribute)
		if(readAttribute.hasName(StandardAttributes.INTENSITY.getName())) {
			// Intensity is always requested here, whatever the coloring mode.
			return true; //Only if in intensity mode (but this is not included here)
		}
		else if(readAttribute.hasName(StandardAttributes.CLASSIFICATION.getName())) {
			//If no classification info is provided, exit
			if(this.classificationColors == null) {
				return false;
			}
			return true;
		}
		else {
			return false; //This is not intensity, classification or our target attribute!
		}
	}

	@Override
	public final boolean isDefaultBlock(BlockIndex blockIndex)
	throws Exception {
		// No block is treated as default, so every point gets a computed color.
		return false;
	}

	@Override
	public final boolean isDefaultTile(BlockIndex blockIndex, TileIndex tileIndex)
	throws Exception {
		// No tile is treated as default either.
		return false;
	}

	//
	// Calculator Functions
	//

	//This creates and returns a local "neighbor" tile points cloud by asking the reader for the points inside the
	//bounds of the given tileIndex extended by a margin. It reuses the previous tile if matching
	private ArrayList<OPoint3D> loadTilePoints(TileIndex tileIndex, double neighborMargin)
	throws Exception {
		//If this is a repeated read, quick exit
		if(tileIndex == this.currentTile) {
			return this.tilePoints; //The current neighbor bounding box already covers this
		}
		//Update this as the previous tile
		this.currentTile = tileIndex;
		this.tilePoints.clear();
		//The tile bounds are in the source CRS - Get the bounding-box in target CRS
		SpatialBounds neighborBounds = this.tileGrid.getTileBounds(tileIndex.getGridIndex());
		neighborBounds.transform(this.crsTransform, false); //transform but don't fix
		// The margin equals the largest search radius (0.64), so neighbours lying across the tile
		// edge are still found for points near that edge.
		neighborBounds.extendMargin(neighborMargin , true); //Expand tile extent for search radius
		//Request the tile indexes of this bounding box
		TileIndex[] tileIndexes = this.reader.getTileIndexesBox3D(this.sourceCrs, this.targetCrs, neighborBounds, 0.0);
		//If there are no points, exit
		if(tileIndexes.length == 0) {
			// No tiles in range leaves tilePoints empty while currentTile is still updated, so the
			// same tile is not queried again.
			return this.tilePoints;
		}
		//Read the points given in the tile indexes into the buffer array
		ReadRequest readRequest = ReadRequest.getGeometry();
		this.cloudPoints.clear();
		CloudPointList cloudPointList = new CloudPointList(this.cloudPoints);
		for(int  t = 0; t < tileIndexes.length; t++) {
			this.reader.readTilePoints(tileIndexes[t], readRequest, cloudPointList);
		}
		//Copy the cloud points into the object that can be used
		for(int i = 0; i < this.cloudPoints.size(); i++) {
			//Get the point
			CloudPoint point = this.cloudPoints.get(i);
			//Create a temporary position coordinate
			this.transformedPoint.setX(point.getX());
			this.transformedPoint.setY(point.getY());
			this.transformedPoint.setZ(point.getZ());
			//Transform the point
			this.crsTransform.transformTo(this.transformedPoint, this.transformedPoint);
			//Now also check wether it's inside the bounding box
			if(neighborBounds.contains3D(this.transformedPoint)) {
				this.tilePoints.add(OPoint3D.fromCoordinate(this.transformedPoint, false));
			}
		}
		//Reset the buffer array
		this.cloudPoints.clear();
		return this.tilePoints;
	}
	
	@Override //Calculates a Color based on neighborhood shading or input color scheme
	public final void getFormulaValue(BlockIndex blockIndex, TileIndex tileIndex, 
			CloudPoint geometry, AttributeValue colorValue) throws Exception {
		//Init the value once more
		colorValue.setColor(this.defaultColor.getColor());
		// Progress is printed every 10000 points, including index 0.
		if(geometry.getIndex() % 10000L == 0L) {
			Message.print("ColorCalculator", "Point "+this.level+"/"+geometry.getIndex()+" of "+this.levelPointCount);
		}
		new Coord3dDouble(0.0, 0.0, 0.0);
		//Get the transformed geometry point
		this.transformedPoint.setX(geometry.getX());
		this.transformedPoint.setY(geometry.getY());
		this.transformedPoint.setZ(geometry.getZ());
		this.crsTransform.transformTo(this.transformedPoint, this.transformedPoint);
		OPoint3D center = OPoint3D.fromCoordinate(this.transformedPoint, false);
		// The caller's CloudPoint is overwritten with target CRS coordinates, so after this call
		// the geometry no longer holds source CRS values.
		geometry.setX(center.getX());
		geometry.setY(center.getY());
		geometry.setZ(center.getZ());
		PointCloudDataSet.updateObject(geometry, readRequest, this.pointObject, this.modelDefinition);
		//
		//Where to get the Color from?
		//
		//Start with no color
		int color = 0; //TRANSPARENT BLACK!
		//If we are using rendering parameters, use it (and tinting)
		if(this.renderParameters != null) {
			color = PointCloudViewRenderer.getRenderColor(this.renderParameters, this.modelDefinition, this.pointObject, center.getZ(), 0.0);
		}
		//Check if we need to look for a classification color first
		if(this.hasClassification) {
			AttributeValue classificationValue = geometry.getNamedAttributeValue(StandardAttributes.CLASSIFICATION.getName());
			if(classificationValue != null) {
				Integer classColor = this.classificationColors.get(classificationValue.asInt());
				if(classColor != null) { //If category wasn't defined don't change color
					color = (classColor.intValue());
				}
			}
		}
		//In DirectionalShading mode we calculate the normal vector and use it for shading
		if(this.lightDirection != null) {
			//Load the points of the tile (and reuse previously loaded tile if it's the same)
			//and the neighbor tiles (using a margin of 0.64 units)
			ArrayList<OPoint3D> referencePoints = loadTilePoints(tileIndex, 0.64);
			//Filter the points to select the nearby ones (within a radius of 0.64)
			this.nearbyPoints.clear();
			for(int  i = 0; i < referencePoints.size(); i++) {
				OPoint3D point = referencePoints.get(i);
				// Prefilter to the largest search radius (0.64 squared is 0.4096) so the radius
				// loop below scans only this smaller list.
				if(point.getSquaredDistance(center) <= 0.64*0.64) {
					this.nearbyPoints.add(point);
				}
			}
			//Start from a radius of 2 (divided by 100 below)
			double radius = 2.0;
			//For up to 6 times (radii 0.02, 0.04, 0.08, 0.16, 0.32, 0.64) search
			for(int t = 1; t <= 6; t++) {
				//The temporary radius, divided by 100
				double localRadius = radius / 100.0; //Remember this is distance, not the squared!
				//Square it (it's as efficient)
				double squaredRadius = localRadius * localRadius;
				//Create the local points array (not changing the nearby one)
				this.localPoints.clear();
				//Find the local points (local search)
				for(int i = 0; i < nearbyPoints.size(); i++) {
					//Get the point
					OPoint3D point = nearbyPoints.get(i);
					//If it's nearby append it
					if(point.getSquaredDistance(center) <= squaredRadius) {
						this.localPoints.add(point);
					}
				}
				//If enough points found quit the loop
				if(this.localPoints.size() >= 5) {
					break;
				}
				//If not double the radius for the next step
				radius *= 2.0;
			}
			//Try to get a defining plane normal from these local points
			OPlane3D localPlane = PlaneFinder.getOrthogonalPlane(this.localPoints);
			if(localPlane == null) { //If no plane found, upright direction
				localPlane = OPlane3D.createHorizontal(center);
			}
			//Now get the angle between the light direction and the local normal vector
			OPoint3D planeNormal = localPlane.getNormal();
			//Calculate the angle between the highlight direction and the normal vector (dot product)
			double dotProductAngle = planeNormal.dotProduct(this.lightDirection);
			//If we are seeing the plane from "behind"
			if(planeNormal.getZ() < 0.0) {
				dotProductAngle = -dotProductAngle;
			}
			//Clamp the dot product values at +/-0.3
			if(dotProductAngle < -0.3) {
				dotProductAngle = -0.3;
			}
			if(dotProductAngle > 0.3) {
				dotProductAngle = 0.3;
			}
			//Get the color shading based on this normal angle
			color = ObjectColorSpace.shadeColor(color, dotProductAngle);
		}
		//Now set the calculated color
		colorValue.setColor(color);
	}

	//
	//Static functions
	//

	//Reads the given set of parameters and generates an OPA attribute file that has the ColorAttribute with the same extent
	//as the given pointcloud data-set. If no classification file is provided, the renderParameters are used, otherwise 
	//the associated classification colors. If a renderParameters is not provided (==null) then a default point color is used.
	private static String createColorAttributeFile(String fileName, PointCloudLayer.RenderParameters renderParameters, 
			String classificationFileName, boolean shading, ProgressMonitor monitor) {
		try {
			//Get the CRS of the file to use it as starting one
			String sourceCrs = DataSetCRS.getResourceCRS(fileName);
			//If no source CRS provided we use "3395"
			if(sourceCrs == null) {
				// Default CRS used when the dataset declares none.
				sourceCrs = "3395";
			}
			OPoint3D pathDirection = null; //No light direction means no shading
			// Without shading the light direction stays null and the normal calculation in
			// getFormulaValue is skipped.
			if(shading) {
				pathDirection = ViewProjection.createLightDirection(90.0, 45.0);
			}
			//Create our calculator (using a fixed green color as default)
			ColorCalculator calculator = new ColorCalculator(sourceCrs, null, pathDirection, 
					renderParameters, classificationFileName, 0xFF00A000); //GREEN
			//The file where to write the attribute
			String opaFileName = FileSystem.replaceExtension(fileName, "attribute.Color.opa");
			//Remove the existing color attribute file
			if(FileSystem.exists(opaFileName)) {
				// An existing attribute file must be removed before creation; a failed delete
				// throws and ends in the catch below, returning null.
				if(!FileSystem.deleteFile(opaFileName)) {
					throw new RuntimeException("ColorCalculator : Failed to delete existing file '"+opaFileName+"'");
				}
			}
			//Create the attribute file
			OPCFile.createAttributeFile(fileName, opaFileName, calculator.getFormulaAttribute(), calculator, monitor);
			//If we got here, return the created filename
			return opaFileName;
		}
		catch(Exception exc) {
			Message.printError("ColorCalculator", exc, "Error while creating color attribute file.");
			return null;
		}
	}

	public static String createColorAttributeFileByCurrentLegend(String fileName, boolean shade, ProgressMonitor monitor) {
		//The legend and setup to be applied
		Legend legend = null;
		LegendSetup legendSetup = null;
		ModifierSet modifierSet = null;
		try
		{
			//Extract the legend file name
			String legendFileName = FileSystem.replaceExtension(fileName, ".olg");
			Message.print("ColorCalculator", "Legend file to use : "+legendFileName);
			//Return if no legend exists
			legend = LegendStore.readLegend(legendFileName);
			if(legend == null) {
				Message.printError("ColorCalculator", "No legend read!");
				return null;
			}
			//Get the legend setup of the active data-set
			legendSetup = legend.get(0);
			if(legendSetup == null) {
				Message.printError("ColorCalculator", "No legend setup found!");
				return null;
			}
			modifierSet = legendSetup.getModifierSet();
			if(modifierSet == null) {
				Message.printError("ColorCalculator", "No modifier set found!");
				return null;
			}
			//Create the render parameters and continue with processing
			PointCloudLayer.RenderParameters renderParameters = PointCloudStyle.createParameters(modifierSet, null, "PointCloud.");
			//If this is certainly a Color based color layer, exit
			if(renderParameters.getColorType() == 1) {
				Message.printError("ColorCalculator", "This pointcloud legend type is set to color, impossible!");
				return null;
			}
			//Create the calculator with these parameters
			return createColorAttributeFile(fileName, renderParameters, null, shade, monitor);
		}
		catch(Exception exc) {
			Message.printError("ColorCalculator", exc, "Error while creating color attribute file by current legend.");
			return null;
		}
	}

	public static String createColorAttributeFileByClassification(String fileName, boolean shade, ProgressMonitor monitor) {
		try
		{
			//Extract the default classification file from the point cloud filename
			String cFileName = PointCloudUtils.getClassificationFileName(fileName);
			//If the classification file doesn't exist, return nothing
			if(!FileSystem.exists(cFileName)) {
				Message.printError("ColorCalculator", "No classification file found!");
				return null;
			}
			//Create the calculator with these parameters
			return createColorAttributeFile(fileName, null, cFileName, shade, monitor);
		}
		catch(Exception exc) {
			Message.printError("ColorCalculator", exc, "Error while creating color attribute file by classification.");
			return null;
		}
	}

	//Loads a pointcloud and generates a color opa attribute file. Accepts the methods "ByLegend" and "ByClassification"
	public static String createColorAttributeFileByMethod(String fileName, String method, boolean shade, ProgressMonitor monitor) {
		// A null method returns null without printing a message.
		if(method == null) {
			return null;
		}
		if(method.equalsIgnoreCase("ByLegend")) {
			return createColorAttributeFileByCurrentLegend(fileName, shade, monitor);
		}
		else if(method.equalsIgnoreCase("ByClassification")) {
			return createColorAttributeFileByClassification(fileName, shade, monitor);
		}
		else {
			Message.printWarning("ColorCalculator", "Unknown ColorizeBy method '"+method+"'");
			return null;
		}
	}
	
	//
	//STANDALONE TEST METHOD
	//
	
	//The entry point when called from terminal.
	public static void main(String[] args)
	{
		//Create the system
		try
		{
			Arguments arguments = new Arguments(args);
			Start.init(arguments);

			//Check a valid license
			LicenseManager.assertInhouse();

			final String fileName = arguments.getValue("file");
			Message.print("ColorCalculator", "File '"+fileName+"'");

			//Check to do shading or not
			final boolean shading = (arguments.getValue("shading", "false").equalsIgnoreCase("true"));
			Message.print("ColorCalculator", "Shading? '"+shading+"'");

			//What method to use? By current legend or by available classification?
			final boolean method = (arguments.getValue("by_current_legend", "true").equalsIgnoreCase("true"));
			Message.print("ColorCalculator", "By current legend? '"+method+"'");

			// Both calls return null on failure instead of throwing, so the result is checked
			// before "Done" is printed.
			String result;
			if(method) {
				result = createColorAttributeFileByCurrentLegend(fileName, shading, null);
			}
			else {
				result = createColorAttributeFileByClassification(fileName, shading, null);
			}
			if(result == null) {
				Message.printError("ColorCalculator", "No color attribute file created.");
				Start.exit(1);
				return;
			}

			Message.print("ColorCalculator", "Done");

			Start.exit(0);
		}
		catch(Exception exc)
		{
			Message.printError("ColorCalculator", exc, "Error");
			// Only exceptions from argument parsing, startup or the license check reach here.
			Start.exit(1);
		}
	}

}
