/*
 * Builds the map objects for the planar camera photos of a mobile resource each time its layer is
 * prepared for rendering. prepareToRenderMapObjectLayer collects photo positions near the view
 * origin from the planar cameras' position data sets. It turns visible nearby or zoomed-in photos
 * into PlanarPyramid entries and folds the rest into per-group bounds when the project has no
 * spherical camera. In 3D mode each entry becomes a filled quad plus an outline through
 * addPhotoPyramidObjects, and in 2D mode a heading symbol. Symbol coordinates are pixel offsets
 * from the camera position, and the whole object list replaces the layer content on every pass.
 */
package com.torvibex.orbitx.publisher.mobile;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Range;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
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
import com.torvibex.orbitx.publisher.mapobject.FootprintGenerator;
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
 * Layer to visualize planar camera positions as pyramids (3D view) or as
 * position symbols (2D view).
 * 
 */

final class PlanarPyramidStreetlevelLayer implements MapObjectFactory
  {

  /**
   * Source of the project, resource, viewer and highlighted photos, read again on every render
   * pass.
   */
  private MobileResourceView resourceView;
  private MapObjectLayer displayLayer = null;
  
  /**
   * Projection of the last render pass; null before the first pass, after clearLastView, and after
   * a pass in which a model reported pending blocks.
   */
  private ViewProjection lastProjection;
  /**
   * Project resource color as text at the last pass, or null when the project has none.
   */
  private String lastResourceColor;
  
  /**
   * Group circle color used when the project has no resource color; addPhotoPyramidObjects
   * declares a local of the same name that hides it.
   */
  private final static Color defaultColor = Color.fromRGB( 46, 88, 158 );
  /**
   * Light and dark translucent greys; pyramid fills are interpolated between them by the pyramid's
   * interpolated distance.
   */
  private final static Color lightFillColor = Color.fromRGBA( 150, 150, 150, 128 );
  private final static Color darkFillColor = Color.fromRGBA( 75, 75, 75, 128 );
  private final static Color emphasizeColor = Color.fromRGBA( 255, 165, 0, 128 );
  
  public PlanarPyramidStreetlevelLayer( MobileResourceView resourceView )
    {
    
    this.resourceView = resourceView;
    
    TreeMap<String, Object> configParameters = new TreeMap<String, Object>();
    // Declares symbol paths as already projected, which matches the pixel offsets
    // addPhotoPyramidObjects builds by subtracting the camera's pixel.
    configParameters.put( "configSymbolsPreprojected", Boolean.TRUE );
    this.displayLayer = new MapObjectLayer( resourceView.getViewer(), "PlanarPyramidStreetlevelLayer", configParameters );
    // Registers this object as the layer's factory, whose prepareToRenderMapObjectLayer fills the
    // layer.
    this.displayLayer.setFactory( this );
    
    this.lastProjection = null;
    this.lastResourceColor = null;
    
    }
  
  public final MapObjectLayer getDisplayLayer()
    { return this.displayLayer; }
  
  /**
   * Leaves the same state as a render pass that found pending blocks.
   */
  public final void clearLastView()
    {
    this.lastProjection = null;
    }
  
  /**
   * Appends one fill object and one outline object for a 3D pyramid, keyed by photo id plus
   * "_fill" or "_line" and anchored at the camera position. It returns without output when the
   * "Attributes" set or the PhotoProjection cannot be obtained, and logs any exception instead of
   * throwing it. activePhotos4 is iterated without a null check; relevantPhotos may be null.
   */
  private void addPhotoPyramidObjects( ViewProjection projection, PlanarPyramid pyramid, Range distanceRange, ArrayList<MapObject> fillOutputObjects, ArrayList<MapObject> lineOutputObjects,
    PhotoObject focusPhoto, ArrayList<PhotoObject> activePhotos4, ArrayList<PhotoObject> relevantPhotos )
    {
    
    try
      {
      
      // String concatenation turns a null attribute value into the text "null", so photoId is
      // never null.
      String photoId = "" + pyramid.photoObject.getNamedAttributeValue( null, pyramid.photoBlock.data.getDefinition(), "Attributes", PhotoAttributes.PHOTO_ID.getName() );
      boolean isFocusPhoto = ( focusPhoto == null ? false : Strings.equals( focusPhoto.photoId, photoId ) );
      boolean isActivePhotos = false;
      // Linear scan by photo id that keeps going after a match.
      for( PhotoObject object : activePhotos4 )
        {
        if( Strings.equals( object.photoId, photoId ) ) isActivePhotos = true;
        }
      boolean isRelevantPhotos  = false;
      if( relevantPhotos != null )
        {
        for( PhotoObject object : relevantPhotos )
          {
          if( Strings.equals( object.photoId, photoId ) ) isRelevantPhotos = true;
          }
        }

      Color whiteColor = Color.fromRGB( 255, 255, 255 );
      Color alphaColor = Color.fromRGBA( 255, 255, 255, 128 );
      
      Color resourceColor = SDKColor.unwrap( SDKUtil.createSDKColorFromColor( this.resourceView.getResource().getResourceColor() ) );
     
      Color redColor = resourceColor;
      Color grayRedColor = resourceColor;
      // Pale outline color halfway between the resource color and white on each channel, e.g.
      // resource (55, 95, 155) gives (155, 175, 205); grayRedColor is the same object as
      // resourceColor.
      Color defaultColor = new Color( Math.round((resourceColor.red + whiteColor.red)/2), Math.round((grayRedColor.green + whiteColor.green)/2),
      Math.round((grayRedColor.blue + whiteColor.blue)/2), 255 );
      Color fillColor4 = PlanarPyramidStreetlevelLayer.lightFillColor;
      Color fillColor = PlanarPyramidStreetlevelLayer.darkFillColor;
      
      // Get view projection

      AttributeSetDefinition attributeSetDefinition;
      // A missing attribute set, attribute values or projection ends the method before anything is
      // added.
      if( ( attributeSetDefinition = pyramid.photoBlock.data.getDefinition().findAttributeSet( "Attributes" ) ) == null )
        return;
      
      AttributeSet attributeSet;
      if( ( attributeSet = pyramid.photoObject.getAttributeSet( null, pyramid.photoBlock.data.getDefinition(), attributeSetDefinition ) ) == null ) return;
      
      PhotoProjection viewProjection;
      if( ( viewProjection = PhotoProjection.createFromObjectAttributes( projection.getCRS(), pyramid.viewPosition, attributeSetDefinition.list(), attributeSet.getRawObjects(), null, null ) ) == null )
        return;
      
      Transform3D cameraToWorld = viewProjection.getViewToWorldTransform();
      
      // Swap Y and Z axes
      
      cameraToWorld.swapYZ();
      
      // Attribute values go through "" + first, so missing ones arrive as the text "null"; 90
      // degrees and 1.0 are the fallbacks handed to Numbers.getDouble.
      double imageFov, aspectRatio;
      
      // Note: this uses the settings from the photo that belongs to the pyramid
      
      imageFov         = Numbers.getDouble( "" + pyramid.photoObject.getNamedAttributeValue( null, pyramid.photoBlock.data.getDefinition(), "Attributes", PhotoAttributes.CAMERA_FOV.getName() ), 90.0 );
      aspectRatio      = Numbers.getDouble( "" + pyramid.photoObject.getNamedAttributeValue( null, pyramid.photoBlock.data.getDefinition(), "Attributes", PhotoAttributes.CAMERA_ASPECT_RATIO.getName() ), 1.0 );

      // Derive pyramid size
      
      double distance = distanceRange.getInterpolation( pyramid.viewDistance );
      // Width scales by (1.5 - distance): a distance of 0 gives 30 pixel sizes at the photo's view
      // distance, and 1 gives 10.
      double width    = ( 1.5 - distance )*20.0*projection.getRaster().getPixelSizeAtDistance( pyramid.viewDistance );
      // The constant is pi/180, turning half the field of view into radians; with the 90 degree
      // fallback tan(45°) is 1, so halfWidth equals width.
      double halfWidth = width*Math.tan( imageFov*0.5*0.017453292519943295 );
      // For example an aspect ratio of 1.5 makes halfHeight two thirds of halfWidth.
      double halfHeight = halfWidth/aspectRatio;
      
      // Create the pyramid tips, then transform them into the pixel space of the view
      
      OPoint3D farUpLeft    = new OPoint3D( -halfWidth, 0.0, halfHeight, true );
      OPoint3D farUpRight   = new OPoint3D( halfWidth, 0.0, halfHeight, true );
      OPoint3D farDownLeft  = new OPoint3D( -halfWidth, 0.0, -halfHeight, true );
      OPoint3D farDownRight = new OPoint3D( halfWidth, 0.0, -halfHeight, true );
      OPoint3D nearPosition = new OPoint3D( 0.0, 0.0, 0.0, true );
      // All five points take the same camera-to-world transform and then go into view pixels; the
      // corners lie on the camera-space y = 0 plane around the origin, and nearPosition is the
      // camera itself.
      cameraToWorld.transform( farUpLeft,    farUpLeft );
      cameraToWorld.transform( farUpRight,   farUpRight );
      cameraToWorld.transform( farDownLeft,  farDownLeft );
      cameraToWorld.transform( farDownRight, farDownRight );
      cameraToWorld.transform( nearPosition, nearPosition );
      
      projection.worldToPixel( farUpLeft,    farUpLeft );
      projection.worldToPixel( farUpRight,   farUpRight );
      projection.worldToPixel( farDownLeft,  farDownLeft );
      projection.worldToPixel( farDownRight, farDownRight );
      projection.worldToPixel( nearPosition, nearPosition );

      // Turns the corners into pixel offsets from the camera's pixel. nearPosition must be
      // subtracted last because it is the reference; zeroing it first would leave the corners
      // unchanged.
      farUpLeft._subtract( nearPosition );
      farUpRight._subtract( nearPosition );
      farDownLeft._subtract( nearPosition );
      farDownRight._subtract( nearPosition );
      nearPosition._subtract( nearPosition );
      
      // These Coordinates carry pixel offsets rather than positions in the projection CRS, as the
      // preprojected-symbol setting expects.
      Coordinate coordinate1 = Coordinate.fromXYZ( projection.getCRS(), farUpLeft.getX(),    farUpLeft.getY(),    farUpLeft.getZ()    );
      Coordinate coordinate2 = Coordinate.fromXYZ( projection.getCRS(), farUpRight.getX(),   farUpRight.getY(),   farUpRight.getZ()   );
      Coordinate coordinate3 = Coordinate.fromXYZ( projection.getCRS(), farDownLeft.getX(),  farDownLeft.getY(),  farDownLeft.getZ()  );
      Coordinate coordinate4 = Coordinate.fromXYZ( projection.getCRS(), farDownRight.getX(), farDownRight.getY(), farDownRight.getZ() );

      // Create fill (polygon)
      
      CoordinatePath fillPath = new CoordinatePath();
      // Ring order up-left, up-right, down-right, down-left, then back to the start traces the
      // quad without crossing; putting coordinate3 before coordinate4 would give a bow-tie.
      CoordinatePart part1;
      ( part1 = new CoordinatePart() ).points.add( coordinate1 );
      part1.points.add( coordinate2 );
      part1.points.add( coordinate4 );
      part1.points.add( coordinate3 );
      part1.points.add( coordinate1 );
      fillPath.parts.add( part1 );
      
      // The symbol is placed at the camera position
      
      DataSetMapObject fillObject;
      ( fillObject = new DataSetMapObject( pyramid.getDataSetObject() ) ).objectId = photoId + "_fill";
      // Fill and outline share the camera position as anchor, so their pixel offsets are placed
      // around it.
      fillObject.spatialPoint = Coordinate.fromXYZ( projection.getCRS(), pyramid.viewPosition.getX(), pyramid.viewPosition.getY(), pyramid.viewPosition.getZ() );
      fillObject.lineWidth = 0.0; // Color = fill only
      fillObject.symbolPath = fillPath;
      fillObject.symbolSize = 0.0;
      fillOutputObjects.add( fillObject );
      
      // Create "wire"
      
      CoordinatePath path2 = new CoordinatePath();
      // Make square with connected corners
      path2.parts.add( CoordinatePart.createLine( coordinate1, coordinate2 ) );
      // Four separate two-point segments that together retrace the fill's ring.
      path2.parts.add( CoordinatePart.createLine( coordinate2, coordinate4 ) );
      path2.parts.add( CoordinatePart.createLine( coordinate4, coordinate3 ) );
      path2.parts.add( CoordinatePart.createLine( coordinate3, coordinate1 ) );
      
      DataSetMapObject lineObject;
      ( lineObject = new DataSetMapObject( pyramid.getDataSetObject() ) ).objectId = photoId + "_line";
      lineObject.spatialPoint = Coordinate.fromXYZ( projection.getCRS(), pyramid.viewPosition.getX(), pyramid.viewPosition.getY(), pyramid.viewPosition.getZ() );      
      lineObject.lineWidth = 1.0;
      lineObject.symbolPath = path2;
      lineObject.symbolSize = 0.0;
      
      // Priority is active, then focus, then relevant, then all others; a photo in several lists
      // takes the first match. Active gets a white outline, focus the pale resource color, the
      // rest the resource color; focus and relevant get a translucent white fill, the others a
      // distance-graded grey.
      if( isActivePhotos )
        {
        lineObject.color = whiteColor;
        // fillObject is already in the output list, so setting its color here still reaches the
        // output.
        fillObject.fillColor = SDKUtil.interpolateColors( SDKColor.wrap( fillColor4 ), SDKColor.wrap( fillColor ), distance ).color;
        }
      else if( isFocusPhoto )
        {
        lineObject.color = defaultColor;
        fillObject.fillColor = alphaColor;
        }
      else if( isRelevantPhotos )
        {
        lineObject.color = redColor;
        fillObject.fillColor = alphaColor;
        }
      else
        {
        lineObject.color = redColor;
        fillObject.fillColor = SDKUtil.interpolateColors( SDKColor.wrap( fillColor4 ), SDKColor.wrap( fillColor ), distance ).color;
        }
      
      lineOutputObjects.add( lineObject );
      
      } catch( Exception e )
        {
        // Logged and swallowed so one bad photo does not stop the other pyramids.
        Message.printError( "PlanarPyramidMobileLayer", e, "Error while creating photo position map object" );
        }
    
    }
  
  /**
   * Grows the bounds of the photo's group by one point. A null map, used when the project has a
   * spherical camera, and a photo without a group id are both ignored; the first point of a group
   * creates its bounds entry.
   */
  private static void addPointToGroupBounds( TreeMap<String, SpatialBounds> groupBoundsList, DataSet photoDataSet, ModelDefinition photoModel, SpatialInformationObject photoObject, OPoint3D point )
    throws Exception
    {
    
    if( groupBoundsList == null ) return;
    
    String groupId;
    if( ( groupId = PlanarPhotos.getGroupId( photoDataSet, photoModel, photoObject ) ) == null ) return;
    
    SpatialBounds bounds;
    if( ( bounds = groupBoundsList.get( groupId ) ) == null )
      {
      groupBoundsList.put( groupId, bounds = new SpatialBounds() );
      bounds.addPoint( point );
      return;
      }
    
    bounds.addPoint( point );
    
    }
  
  @Override
  public final void prepareToRenderMapObjectLayer( MapObjectLayer layer, ViewRenderManager renderManager, ViewDefinition view, Transform3D modelToViewTransform )
    {
    
    // Kept only for lastResourceColor; the group circle color reads the project color again below.
    String resourceColor = ( this.resourceView.getProject().getResourceColor() != null ? this.resourceView.getProject().getResourceColor().toString() : null );
    
    ViewProjection projection = view.getProjection();
    
    this.lastProjection = projection;
    this.lastResourceColor = resourceColor;
    
    ArrayList<MapObject> fillObjects2d = new ArrayList<MapObject>();
    ArrayList<MapObject> lineObjects2d = new ArrayList<MapObject>();
    ArrayList<MapObject> groupObjects2d = new ArrayList<MapObject>();

    // Iterate over photo trajectories
    
    TreeMap<String, SpatialBounds> stationaryPhotoGroups = null;
    // Group bounds are collected only for projects without a spherical camera; otherwise the null
    // map turns addPointToGroupBounds into a no-op.
    if( !this.resourceView.getProject().hasSphericalCamera() ) stationaryPhotoGroups = new TreeMap<String, SpatialBounds>();
    
    boolean show3D = false;
    boolean show2D = false;
        
    String renderMode;
    // A null render mode counts as 3D; any value other than "3d" or "2d" enables neither, so the
    // layer is set to an empty list.
    if( ( renderMode = this.resourceView.getViewer().getRenderMode() ) == null ) renderMode = "3d";
    if( Strings.equals( renderMode, "3d" ) ) show3D = true;
    if( Strings.equals( renderMode, "2d" ) ) show2D = true;
    
    if( this.resourceView.getProject().isUASMapping() )
      {
      show2D = false; // Do not show anything for UAS mapping mode
      show3D = false;
      }
    
    boolean updatePending = false;
    // With both flags off this block is skipped and the layer is emptied below.
    if( show3D || show2D )
      {
      
      // "4978" is the EPSG code for WGS 84 earth-centred coordinates; blocks are searched in a box
      // sized 20 on each axis around the view origin in that system.
      Coord3dDouble viewCenterGeocentric = CRSTransform.transformCoordinate( projection.getOrigin().getCoordinate(), projection.getCRS(), "4978" );
      SpatialBounds worldVisibleBounds3D = SpatialBounds.fromCoordinate( viewCenterGeocentric, 20.0, 20.0, 20.0 );
      CRSSpatialBounds searchBounds = new CRSSpatialBounds( "4978", worldVisibleBounds3D );
      
      // Iterate over planar cameras and determine visible blocks
      
      ArrayList<PlanarPyramid> planarPyramids = new ArrayList<PlanarPyramid>();
      // Holds the view distances of visible 3D pyramids only; it stays empty in 2D mode.
      Range distanceRange = new Range();
      
      // Iterate over cameras
      
      OPoint3D pixelCoordinate = OPoint3D.create();
      
      // In a zoomed-out 2D view with no group map every photo would be dropped, so the cameras are
      // skipped outright; non-planar cameras are skipped too. A failing model is logged and the
      // remaining models continue.
      for( String cameraName : this.resourceView.getProject().getCameras() )
        {
        
        // Skip planar cameras in a zoomed out 2D view when no group symbols are collected
        
        if( show2D && ( view.getScale() < 0 ) && ( stationaryPhotoGroups == null ) ) continue;
        if( !MobileProject.isPlanarCamera( cameraName ) )
          continue;
        
        // Iterate over photo (position) data sets
        
        for( VectorDataSet vectorDataSet : this.resourceView.getProject().getPhotoPositionDataSets( cameraName ) )
          {
          
          for( VectorDataModel vectorModel : vectorDataSet.getModels() )
            {
           
            try
              {
              
              ArrayList<VectorBlock> pyramidDataBlocks = new ArrayList<VectorBlock>();
              // A true result marks blocks as still pending, which clears lastProjection at the
              // end of the pass; the blocks already returned are still used.
              if( vectorModel.getBlocksForView( view, pyramidDataBlocks, searchBounds ) ) updatePending = true;
              for( VectorBlock block : pyramidDataBlocks )
                {
            
                // Blocks without a data CRS or data are skipped.
                if( ( block.dataCRS == null ) || ( block.data == null ) )
                  continue;
                
                for( int index = 0; index < block.data.getObjectCount(); index++ )
                  {
                  
                  SpatialInformationObject photoObject = block.data.getObject( index );
                  // The cast assumes point geometry; any other type throws, and the catch below
                  // drops the rest of this model.
                  SpatialPoint spatialObject = (SpatialPoint)photoObject.getSpatialObject();
                  
                  // Converted into the view CRS so the distance and pixel tests use the view's
                  // units.
                  OPoint3D viewPosition = CRSTransform.transformPoint( OPoint3D.fromCoordinate( spatialObject.getCoordinate( 0 ), false ), block.dataCRS, projection.getCRS() );
                  
                  double viewDistance  = projection.getOrigin().getDistance( viewPosition );
                  
                  if( show3D )
                    {
                    
                    // In 3D mode, planar camera icons are only visible nearby
                    
                    if ( viewDistance > 20.0 )
                      {
                      // In 3D, photos farther than 20 from the view origin only feed their group's
                      // bounds.
                      addPointToGroupBounds( stationaryPhotoGroups, vectorDataSet.getDataSet(), vectorModel.getModelDefinition(), photoObject, viewPosition );
                      continue;
                      }
                    
                    }
                  else
                    {
                    
                    // In 2D mode, planar camera icons are only visible when zoomed in.
                    
                    if( view.getScale() < 0 )
                      {
                      // A negative view scale counts as zoomed out; such photos only feed their
                      // group's bounds.
                      addPointToGroupBounds( stationaryPhotoGroups, vectorDataSet.getDataSet(), vectorModel.getModelDefinition(), photoObject, viewPosition );
                      continue;
                      }
                    
                    }
                  
                  // Skip photos that are outside the visible view
                  
                  if( !projection.worldToPixel( viewPosition, pixelCoordinate ) ) continue;
                  // Photos that do not project into the view get neither a symbol nor a group
                  // contribution.
                  if( !projection.isPixelInside( pixelCoordinate ) ) continue;
                  
                  // Only visible 3D photos shape the range that sets pyramid size and fill shade.
                  if( show3D ) distanceRange.add( viewDistance );
                  
                  // Initialize pyramid with the view position and distance
                  
                  PlanarPyramid pyramid = new PlanarPyramid( block, photoObject, viewPosition, viewDistance );
                  
                  pyramid.setDataSetObject( new DataSetObject( vectorDataSet.getDataSet(), vectorModel.getModelDefinition(), photoObject ) );
                  
                  planarPyramids.add( pyramid );
                        
                  }
                
                }
              
              } catch( Exception e )
                {
                Message.printError( "PlanarPyramidMobileLayer", e, "Error while getting data blocks" );
                }
            
            }
        
          }
        
        }
      
      // Add camera groups that belong to stationary cameras (only collected when the project has no spherical camera)
      
      if( stationaryPhotoGroups != null )
        {
        
        // Each group becomes one circle outline at the centre of its bounds, in 2D and in 3D;
        // TreeMap iteration orders them by group id.
        for( String groupId : stationaryPhotoGroups.keySet() )
          {
          
          SpatialBounds groupBounds = stationaryPhotoGroups.get( groupId );
          
          try
            {
            
            OPoint3D viewPosition = groupBounds.getCenterPoint3D();
           
            MapObject circleObject;
            ( circleObject = new MapObject() ).objectId = groupId;
            circleObject.spatialPoint = Coordinate.fromXYZ( projection.getCRS(), viewPosition.getX(), viewPosition.getY(), viewPosition.getZ() );
            
            // Project resource color at full alpha, otherwise the static defaultColor.
            circleObject.color = ( this.resourceView.getProject().getResourceColor() != null ?
              SDKColor.unwrap( SDKUtil.createSDKColorFromColorAndAlpha( this.resourceView.getProject().getResourceColor(), 255 ) ) : defaultColor );
            circleObject.symbolName = "circle_outline";
            circleObject.symbolSize = 10.0;

            groupObjects2d.add( circleObject );
          
            } catch( Exception e )
              {
              Message.printError( "PlanarPyramidMobileLayer", e, "Error while creating map object when no sphericals" );
              }
          
          }
        
        }
      
      // Sort pyramids
      
      Collections.sort( planarPyramids, new PlanarPyramidSorter() );
      
      Message.print( "PlanarPyramidMobileLayer", "Updating pyramid layer, " + planarPyramids.size() + " photos (with lever arm fix)" );
      // The range is logged only once at least one distance was added.
      if( distanceRange.isValid() ) Message.print( "PlanarPyramidMobileLayer", "Distance range " + Numbers.doubleToString( distanceRange.getMin(), 1 ) + " to " + Numbers.doubleToString( distanceRange.getMax(), 1 ) );

      PhotoObject focusPhoto = this.resourceView.getResource().getFocusPhoto();
      
      ArrayList<PhotoObject> activePhotos = this.resourceView.getResource().getActivePhotos();
      
      // Relevant photos are fetched only when the workspace shows them and stay null otherwise,
      // which addPhotoPyramidObjects accepts.
      ArrayList<PhotoObject> relevantPhotos = null;
      if( this.resourceView.getResource().getWorkspace().getShowRelevantPhotos() )
        {
        relevantPhotos = this.resourceView.getResource().getRelevantPhotos();
        }
      
      for( PlanarPyramid pyramid : planarPyramids )
        {
        
        // 3D output goes through addPhotoPyramidObjects; 2D output is built inline below.
        if( show3D ) this.addPhotoPyramidObjects( projection, pyramid, distanceRange, fillObjects2d, lineObjects2d, focusPhoto, activePhotos, relevantPhotos );
        else if( show2D )
          {
          
          try
            {
            
            Color positionColor = SDKColor.unwrap( SDKUtil.createSDKColorFromColor( this.resourceView.getResource().getResourceColor() ) );
            
            AttributeSetDefinition attributeSetDefinition;
            // These continue statements skip only the current pyramid when its attributes or
            // projection are missing.
            if( ( attributeSetDefinition = pyramid.photoBlock.data.getDefinition().findAttributeSet( "Attributes" ) ) == null ) continue;
            AttributeSet attributeSet;
            if( ( attributeSet = pyramid.photoObject.getAttributeSet( null, pyramid.photoBlock.data.getDefinition(), attributeSetDefinition ) ) == null ) continue;
            PhotoProjection viewProjection;
            if( ( viewProjection = PhotoProjection.createFromObjectAttributes( projection.getCRS(), pyramid.viewPosition, attributeSetDefinition.list(), attributeSet.getRawObjects(), null, null ) ) == null )
              continue;
            
            String photoId = "" + pyramid.photoObject.getNamedAttributeValue( null, pyramid.photoBlock.data.getDefinition(), "Attributes", PhotoAttributes.PHOTO_ID.getName() );
            
            // The symbol path is built from the photo projection's pan value.
            CoordinatePath positionPath = FootprintGenerator.getPhotoPositionPlanarSymbolPath( viewProjection.getPan() );
           
            DataSetMapObject positionObject;
            ( positionObject = new DataSetMapObject( pyramid.getDataSetObject() ) ).objectId = photoId;
            positionObject.spatialPoint = Coordinate.fromXYZ( projection.getCRS(), pyramid.viewPosition.getX(), pyramid.viewPosition.getY(), pyramid.viewPosition.getZ() );
            // Zero line width and symbol size as for the 3D fill, so the symbol shows as a fill in
            // the resource color, keyed by the bare photo id.
            positionObject.lineWidth = 0.0;
            positionObject.symbolPath = positionPath;
            positionObject.symbolSize = 0.0;
            positionObject.fillColor = positionColor;

            lineObjects2d.add( positionObject );

            } catch( Exception e )
              {
              Message.printError( "PlanarPyramidMobileLayer", e, "Error while creating photo position map object" );
              }

          }
        
        }
      
      }

    // Update layer

    List<MapObject> objectList = new ArrayList<MapObject>( fillObjects2d.size() + lineObjects2d.size() + groupObjects2d.size() );
    // Objects are listed fills first, then outlines and 2D symbols, then group circles; setObjects
    // replaces the layer content each pass, so an empty list clears it.
    objectList.addAll( fillObjects2d );
    objectList.addAll( lineObjects2d );
    objectList.addAll( groupObjects2d );
    
    this.displayLayer.setObjects( objectList, null );
  
    // Pending blocks leave lastProjection null, the same as after clearLastView.
    if( updatePending ) this.lastProjection = null;
   
    }   
  
  }
