/*
 * Builds a small camera-frustum pyramid, drawn as screen-space map objects, for each photo
 * position near the camera in a 3D aerial-mapping view. updateDisplayLayer walks every camera's
 * photo position data sets and keeps points that lie within 250 units of the projection origin and
 * project inside the viewport. It records their distances in a Range and sorts them farthest
 * first. addPhotoPositionObjects turns each pyramid into a filled base rectangle plus an edge
 * outline, coloured by the photo's active, relevant or focus state, and fills precede outlines in
 * the list handed to the display layer.
 */
package com.torvibex.orbitx.publisher.mobile;

import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Range;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.vector.VectorBlock;
import com.torvibex.orbit.core.rendergl.vector.VectorDataModel;
import com.torvibex.orbit.core.rendergl.vector.VectorDataSet;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.project.PhotoAttributes;
import com.torvibex.orbitx.publisher.mapobject.DataSetMapObject;
import com.torvibex.orbitx.publisher.mapobject.MapObjectFactory;
import com.torvibex.orbitx.publisher.mapobject.MapObjectLayer;
import com.torvibex.orbitx.publisher.publics.SDKColor;
import com.torvibex.orbitx.publisher.publics.SDKUtil;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import dalratra.mapping3d.sdk.viewer.Color;
import dalratra.mapping3d.sdk.viewer.Coordinate;
import dalratra.mapping3d.sdk.viewer.CoordinatePart;
import dalratra.mapping3d.sdk.viewer.CoordinatePath;
import dalratra.mapping3d.sdk.viewer.MapObject;

/**
 * Serves as its own layer's factory, so the pyramid objects are rebuilt from the view passed to
 * each render preparation.
 */
final class PlanarPyramidAerialLayer implements MapObjectFactory
{
	private MobileResourceView resourceView;
	private MapObjectLayer displayLayer;

	public PlanarPyramidAerialLayer(MobileResourceView resourceView)
	{
		this.resourceView = resourceView;
		
		TreeMap<String,Object> config;
		
		config = new TreeMap<String,Object>();
		// The symbol paths built later hold pixel offsets from each object's anchor, already
		// projected, which this flag declares to the layer.
		config.put("configSymbolsPreprojected", true);

		this.displayLayer = new MapObjectLayer(resourceView.getViewer(),"PlanarPyramidAerialLayer",config);
		// Registers this object so the layer calls prepareToRenderMapObjectLayer, which
		// regenerates the objects.
		this.displayLayer.setFactory(this);
	}
	
	public MapObjectLayer getDisplayLayer()
	{
		return this.displayLayer;
	}
	
	/**
	 * Appends at most one fill and one outline object for the pyramid, to the two output lists. It
	 * appends nothing if the photo's attribute set or projection is missing, or if any step
	 * throws.
	 */
	private void addPhotoPositionObjects(ViewProjection projection,PlanarPyramid pyramid,Range range,ArrayList<MapObject> fillMapObjects,ArrayList<MapObject> outlineMapObjects,PhotoObject focusPhoto,ArrayList<PhotoObject> activePhotos,ArrayList<PhotoObject> relevantPhotos)
	{
		try
		{
			String photoId = ""+pyramid.photoObject.getNamedAttributeValue(null,pyramid.photoBlock.data.getDefinition(),"Attributes",PhotoAttributes.PHOTO_ID.getName());
			// A null focus photo means no photo is in focus.
			boolean isFocus = focusPhoto == null ? false : Strings.equals(focusPhoto.photoId,photoId);
			boolean isActive = false;
			for (PhotoObject activePhoto : activePhotos) if (Strings.equals(activePhoto.photoId,photoId)) isActive = true;
			boolean isRelevant = false;
			// relevantPhotos is null when the workspace hides relevant photos, which leaves
			// isRelevant false.
			if (relevantPhotos != null) for (PhotoObject relevantPhoto : relevantPhotos) if (Strings.equals(relevantPhoto.photoId,photoId)) isRelevant = true;
			Color colorWhite = Color.fromRGB(255,255,255);
			Color color;
			Color colorFillTrans = Color.fromRGBA(255,255,255,128);
			Color colorBase = SDKColor.unwrap(SDKUtil.createSDKColorFromColor(this.resourceView.getResource().getResourceColor()));
			// Each channel is roughly the midpoint of the resource colour and white, e.g. red 100
			// becomes about 177.
			Color colorFocus = new Color(Math.round((colorBase.red + colorWhite.red)/2),Math.round((colorBase.green + colorWhite.green)/2),Math.round((colorBase.blue + colorWhite.blue)/2),255);
			Color colorFillMin = gradientStartColor;
			Color colorFillMax = gradientEndColor;
			color = colorBase;
			AttributeSetDefinition photoAttrsDef = pyramid.photoBlock.data.getDefinition().findAttributeSet("Attributes");
			// Returning here leaves both output lists untouched for this photo.
			if (photoAttrsDef == null) return;
			AttributeSet photoAttrsSet = pyramid.photoObject.getAttributeSet(null,pyramid.photoBlock.data.getDefinition(),photoAttrsDef);
			if (photoAttrsSet == null) return;
			PhotoProjection photoProjection = PhotoProjection.createFromObjectAttributes(projection.getCRS(),pyramid.viewPosition,photoAttrsDef.list(),photoAttrsSet.getRawObjects(),null,null);
			if (photoProjection == null) return;
			Transform3D vt2w = photoProjection.getViewToWorldTransform();
			// Swapped so that local Y acts as the viewing depth used by the corner points below.
			vt2w.swapYZ();
			String objectId = ""+pyramid.photoObject.getNamedAttributeValue(null,pyramid.photoBlock.data.getDefinition(),"Attributes",PhotoAttributes.PHOTO_ID.getName());
			// Current camera properties
			double cameraFOV = Numbers.getDouble(""+pyramid.photoObject.getNamedAttributeValue(null,pyramid.photoBlock.data.getDefinition(),"Attributes",PhotoAttributes.CAMERA_FOV.getName()),90.0);
			// Missing or unparsable values fall back to a 90 degree field of view and a square
			// aspect ratio.
			double cameraAspectRatio = Numbers.getDouble(""+pyramid.photoObject.getNamedAttributeValue(null,pyramid.photoBlock.data.getDefinition(),"Attributes",PhotoAttributes.CAMERA_ASPECT_RATIO.getName()),1.0);
			// Nearer pyramids are drawn larger
			double interpolation = 1.5 - range.getInterpolation(pyramid.viewDistance);
			// Depth is about 20 to 30 pixels' worth of world size at the photo's distance. If the
			// interpolation returns 0.25, the factor is 1.25 and the depth is 25 pixel sizes.
			double distance = 20 * interpolation * projection.getRaster().getPixelSizeAtDistance(pyramid.viewDistance);
			// Half of the field of view, degrees to radians
			double halfWidth = distance * Math.tan(cameraFOV * 0.5 * 0.017453292519943295);
			// With a 90 degree FOV, tan 45° is 1, so halfWidth equals the depth. An aspect ratio
			// of 1.5 then gives halfHeight = depth / 1.5.
			double halfHeight = halfWidth / cameraAspectRatio;
			// Create points (at current position)

			OPoint3D A = new OPoint3D(-halfWidth,distance,halfHeight,true);
			OPoint3D B = new OPoint3D( halfWidth,distance,halfHeight,true);
			OPoint3D C = new OPoint3D( halfWidth,distance,-halfHeight,true);
			OPoint3D D = new OPoint3D(-halfWidth,distance,-halfHeight,true);
			OPoint3D E = new OPoint3D(0,0,0,true);
	
			vt2w.transform(A,A);
			vt2w.transform(B,B);
			vt2w.transform(C,C);
			vt2w.transform(D,D);
			vt2w.transform(E,E);
			
			// After this, each point holds screen pixel coordinates instead of world coordinates.
			projection.worldToPixel(A,A);
			projection.worldToPixel(B,B);
			projection.worldToPixel(C,C);
			projection.worldToPixel(D,D);
			projection.worldToPixel(E,E);
			
			// Make all points relative to the apex
			A._subtract(E);
			B._subtract(E);
			C._subtract(E);
			D._subtract(E);
			// E must be zeroed last, because A to D subtract its pixel position first.
			E._subtract(E);

			// oc is therefore the origin, and the symbol is anchored at spatialPoint.
			Coordinate oc = Coordinate.fromXYZ(projection.getCRS(),E.getX(),E.getY(),E.getZ());
			Coordinate ac = Coordinate.fromXYZ(projection.getCRS(),A.getX(),A.getY(),A.getZ());
			Coordinate bc = Coordinate.fromXYZ(projection.getCRS(),B.getX(),B.getY(),B.getZ());
			Coordinate cc = Coordinate.fromXYZ(projection.getCRS(),C.getX(),C.getY(),C.getZ());
			Coordinate dc = Coordinate.fromXYZ(projection.getCRS(),D.getX(),D.getY(),D.getZ());
			
			CoordinatePath outline;
			
			CoordinatePath path;
			CoordinatePart part;
			
			path = new CoordinatePath();
			part = new CoordinatePart();
			part.points.add(ac);
			part.points.add(bc);
			part.points.add(cc);
			part.points.add(dc);
			// Repeating A closes the ring so the base is a closed polygon to fill.
			part.points.add(ac);
			path.parts.add(part);
			
			DataSetMapObject fillMapObject = new DataSetMapObject(pyramid.getDataSetObject());
			
			fillMapObject.objectId = objectId + "_fill";
			// Both objects anchor at the camera position, so their apex-relative offsets land on
			// the photo's position.
			fillMapObject.spatialPoint = Coordinate.fromXYZ(projection.getCRS(),pyramid.viewPosition.getX(),pyramid.viewPosition.getY(),pyramid.viewPosition.getZ());
			
			// t places this pyramid's distance within the range of all collected distances and
			// drives the fill gradient.
			double t = range.getInterpolation(pyramid.viewDistance);
			// Zero line width draws the base fill only, and the outline object supplies the edges.
			fillMapObject.lineWidth = 0;
			fillMapObject.symbolPath = path;
			
			outline = new CoordinatePath();
			// Four apex-to-corner edges, then the four base edges.
			outline.parts.add(CoordinatePart.createLine(oc,ac));
			outline.parts.add(CoordinatePart.createLine(oc,bc));
			outline.parts.add(CoordinatePart.createLine(oc,dc));
			outline.parts.add(CoordinatePart.createLine(oc,cc));
			
			outline.parts.add(CoordinatePart.createLine(ac,bc));
			outline.parts.add(CoordinatePart.createLine(bc,cc));
			outline.parts.add(CoordinatePart.createLine(cc,dc));
			outline.parts.add(CoordinatePart.createLine(dc,ac));

			{
				DataSetMapObject outlineMapObject = new DataSetMapObject(pyramid.getDataSetObject());
				
				outlineMapObject.objectId = objectId + "_outline";
				outlineMapObject.spatialPoint = Coordinate.fromXYZ(projection.getCRS(),pyramid.viewPosition.getX(),pyramid.viewPosition.getY(),pyramid.viewPosition.getZ());
				// Alpha 0 so the outline object shows edges only.
				outlineMapObject.fillColor = transparentColor;
				outlineMapObject.lineWidth = 1;
				outlineMapObject.symbolPath = outline;
				
				// Active wins over relevant, then focus. Active and plain photos get the distance
				// gradient fill, while relevant and focus photos get a translucent white fill.
				if (isActive)
				{
					outlineMapObject.color = colorWhite;
					fillMapObject.fillColor = SDKUtil.interpolateColors(SDKColor.wrap(colorFillMin),SDKColor.wrap(colorFillMax),t).color;
				}
				else if (isRelevant)
				{
					outlineMapObject.color = color;
					fillMapObject.fillColor = colorFillTrans;
				}
				else if (isFocus)
				{
					outlineMapObject.color = colorFocus;
					fillMapObject.fillColor = colorFillTrans;
				}
				else
				{
					outlineMapObject.color = color;
					fillMapObject.fillColor = SDKUtil.interpolateColors(SDKColor.wrap(colorFillMin),SDKColor.wrap(colorFillMax),t).color;
				}
				
				// Reached only when every step succeeded, so each photo adds its fill and outline
				// together or not at all.
				fillMapObjects.add(fillMapObject);
				outlineMapObjects.add(outlineMapObject);
			}
		}
		catch (Exception e)
		{
			// Catching per photo keeps one bad photo from dropping the rest.
			Message.printError("PlanarPyramidAerialLayer",e,"Error while creating photo position map object");
		}
	}

	/**
	 * Half-transparent grays; the fill darkens from 150 to 75 as t runs from start to end.
	 */
	private static final Color gradientStartColor = Color.fromRGBA(150, 150, 150, 128);
	private static final Color gradientEndColor = Color.fromRGBA(75, 75, 75, 128);
	private static final Color transparentColor = Color.fromRGBA(150, 150, 150, 0);

	/**
	 * Replaces the whole layer content on each call. Outside 3D aerial mapping the lists stay
	 * empty, which clears the layer.
	 */
	public void updateDisplayLayer(ViewDefinition view)
	{
		this.resourceView.getProject().getResourceColor();
		
		ViewProjection projection = view.getProjection();
		
		ArrayList<MapObject> fillMapObjects = new ArrayList<MapObject>(); 
		ArrayList<MapObject> outlineMapObjects = new ArrayList<MapObject>(); 
		
		boolean is3D = false;
		String renderMode = this.resourceView.getViewer().getRenderMode();
		// A viewer with no render mode is treated as 3D.
		if (renderMode == null) renderMode = "3d";
		if (Strings.equals(renderMode,"3d")) is3D = true;
		
		if (!this.resourceView.getProject().isAerialMapping()) is3D = false;
		
		if (is3D)
		{
			ArrayList<PlanarPyramid> pyramids = new ArrayList<PlanarPyramid>();
			Range range = new Range();
			OPoint3D viewOrigin = OPoint3D.create();
			ArrayList<VectorBlock> blocks = new ArrayList<VectorBlock>();
	
			String[] cameras = resourceView.getProject().getCameras();
			for (String camera : cameras)
			{
				for (VectorDataSet photoPos : this.resourceView.getProject().getPhotoPositionDataSets(camera))
				{
					for (VectorDataModel model : photoPos.getModels())
					{
						try
						{
							// The list is reused, so it is cleared before each model fills it with
							// the blocks visible in this view.
							blocks.clear();
							model.getBlocksForView(view,blocks,null);
							for (VectorBlock block : blocks)
							{
								// Blocks without a CRS or data cannot be transformed, so they are
								// skipped.
								if (block.dataCRS == null || block.data == null) continue;
								block.data.getObjectCount();
								for (int i = 0; i < block.data.getObjectCount(); i++)
								{
									SpatialInformationObject rawPos = block.data.getObject(i);
									
									// Assumes every photo position is a point. A different spatial
									// type throws, and the catch below then drops the rest of this
									// model.
									SpatialPoint pos = (SpatialPoint)rawPos.getSpatialObject();
									
									OPoint3D posAtPyramid = OPoint3D.fromCoordinate(pos.getCoordinate(0),false);
									// Moves the point into the view's CRS so distance and pixel
									// tests use the projection's units.
									OPoint3D posAtView = CRSTransform.transformPoint(posAtPyramid,block.dataCRS,projection.getCRS());
									
									double distance = projection.getOrigin().getDistance(posAtView);
									
									// Photos farther than 250 units from the projection origin get
									// no pyramid.
									if (distance > 250) continue;
									
									// viewOrigin is only a scratch output for the pixel position.
									// Points that cannot be projected or fall off screen are
									// dropped.
									if (!projection.worldToPixel(posAtView,viewOrigin)) continue;
									
									if (!projection.isPixelInside(viewOrigin)) continue;
									
									// Only kept photos widen the range, so size and gradient scale
									// to what is visible.
									range.add(distance);
	
									PlanarPyramid pyramid = new PlanarPyramid(block,rawPos,posAtView,distance);
	
									pyramid.setDataSetObject(new DataSetObject(photoPos.getDataSet(),model.getModelDefinition(),rawPos));
									
									pyramids.add(pyramid);
								}
							}
						}
						catch (Exception e)
						{
							Message.printError("PlanarPyramidAerialLayer",e,"Error while getting data blocks");
						}
					}
				}
			}
			
			// Farthest first, so nearer pyramids are added later within each of the fill and
			// outline groups.
			Collections.sort(pyramids,new PlanarPyramidSorter());
	
			Message.print("PlanarPyramidAerialLayer","Updating pyramid layer, "+pyramids.size()+" photos (with lever arm fix)");
			
			if (range.isValid()) Message.print("PlanarPyramidAerialLayer","Distance range "+Numbers.doubleToString(range.getMin(),1)+" to "+Numbers.doubleToString(range.getMax(),1));
			
			ArrayList<PhotoObject> activePhotos = this.resourceView.getResource().getActivePhotos();
			// Relevant photos count only when the workspace shows them.
			ArrayList<PhotoObject> relevantPhotos = this.resourceView.getResource().getWorkspace().getShowRelevantPhotos() ? this.resourceView.getResource().getRelevantPhotos() : null;
			PhotoObject focusPhoto = this.resourceView.getResource().getFocusPhoto();
			
			for (PlanarPyramid pyramid : pyramids) addPhotoPositionObjects(projection,pyramid,range,fillMapObjects,outlineMapObjects,focusPhoto,activePhotos,relevantPhotos);
		}
		
		// Fills go first and outlines after, so outlines follow every fill in the list.
		List<MapObject> mapObjects = new ArrayList<MapObject>(fillMapObjects.size() + outlineMapObjects.size());
		
		mapObjects.addAll(fillMapObjects);
		mapObjects.addAll(outlineMapObjects);
		
		this.displayLayer.setObjects(mapObjects,null);
	}

	@Override
	public void prepareToRenderMapObjectLayer(MapObjectLayer layer, ViewRenderManager manager, ViewDefinition view, Transform3D w2j)
	{
		// Rebuilds the pyramids from the view being prepared; layer, manager and w2j are not used.
		updateDisplayLayer(view);
	}
	
}
