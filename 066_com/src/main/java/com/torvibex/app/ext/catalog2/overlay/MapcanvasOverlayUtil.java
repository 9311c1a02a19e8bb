package com.torvibex.app.ext.catalog2.overlay;

import com.torvibex.app.ext.catalog2.control.CatalogTab;
import com.torvibex.app.ext.catalog2.control.ControlCenter;
import com.torvibex.app.ext.catalog2.mapping.model.MappingRunData;
import com.torvibex.app.ext.catalog2.mapping.model.MappingRunGroupData;
import com.torvibex.app.ext.catalog2.resources.model.ResourceData;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.tool.message.Message;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * Utilities for drawing overlay objects on the mapcanvas.
 */
public final class MapcanvasOverlayUtil 
{
  /*--------------------------------------------------------------------------*/
  /*                     Create the list of overlay objects                   */
  /*--------------------------------------------------------------------------*/
  /**
   * Create a list of overlay objects.
   * @param catalogTab Catalog tab singleton.
   * @return List of overlay objects.
   */
  public static ArrayList<MapOverlayObject> createList(final CatalogTab catalogTab) 
  {
    final ArrayList<MapOverlayObject> listOverlayObjects = new ArrayList<MapOverlayObject>();
  
    // Numbering starts at 1 and continues across runs, groups and resources, so numbers are unique
    // within one list. With 2 runs and 3 groups, the groups get 3 to 5 and the first resource gets
    // 6.
    int overObjectCount = 1;
    
    try 
    {
      
      // Add all mapping runs 
      final ArrayList<MappingRunData> mappingRuns = catalogTab.getMappingRunsInTable();
      for (int index = 0; index < mappingRuns.size(); index++) 
      {
        final MappingRunData mappingRunData = mappingRuns.get(index);
        // These table type strings must match the ones tested in
        // getOverlayObjectsWithMappingRunData and getOverlayObjectsWithMappingRunGroupData.
        final MapOverlayObject mappingRunObject = new MapOverlayObject("table_type_run",
          overObjectCount, mappingRunData.getProjectDeclaration());
        mappingRunObject.setMappingRunData(mappingRunData);
        overObjectCount++;
        listOverlayObjects.add(mappingRunObject);
      }
      
      // Add all mapping run groups
      final ArrayList<MappingRunGroupData> mappingRunGroups = catalogTab.getMappingRunGroupsInTable();
      for (int index = 0; index < mappingRunGroups.size(); index++) 
      {
        final MappingRunGroupData mappingRunGroupData = mappingRunGroups.get(index);
        final MapOverlayObject mappingRunGroupObject = new MapOverlayObject("table_type_run_group",
          overObjectCount, mappingRunGroupData.getProjectDeclaration());
        mappingRunGroupObject.setMappingRunGroupData(mappingRunGroupData);
        overObjectCount++;
        listOverlayObjects.add(mappingRunGroupObject);
      }
      
      // Add all resources
      final ArrayList<ResourceData> resources = catalogTab.getResourcesInTable();
      for (int index = 0; index < resources.size(); index++) 
      {
        final ResourceData resourceData = resources.get(index);
        final MapOverlayObject resourceObject = new MapOverlayObject("table_type_resource",
          overObjectCount, resourceData.getProjectDeclaration());
        resourceObject.setResourceData(resourceData);
        overObjectCount++;
        listOverlayObjects.add(resourceObject);
      }
    } 
    catch (final Exception exception) 
    {
      // An exception stops all remaining additions, but the objects added so far are still
      // returned, so the list can be partial.
      Message.printError("MapcanvasOverlayUtil", exception,"Error while create list overlay objects");
    }
    
    Message.print("MapcanvasOverlayUtil", "Number of overlay objects : " + listOverlayObjects.size());
    
    // Never null, because the list is created before the try block.
    return listOverlayObjects;
  }
  
  /**
   * Get overlay objects with some mapping run data.
   * @param listOverlayObjects List of overlay objects.
   * @param mappingRuns List of mapping runs.
   * @return List of overlay objects with some mapping run data.
   */
  public static ArrayList<MapOverlayObject> getOverlayObjectsWithMappingRunData(
    final ArrayList<MapOverlayObject> listOverlayObjects,
    final ArrayList<MappingRunData> mappingRuns) 
  {
    final ArrayList<MapOverlayObject> objects = 
      new ArrayList<MapOverlayObject>();
    
    // if the list of mapping runs is not null.
    if (mappingRuns != null) 
    {
      // for all mapping runs.
      for (int i = 0; i< mappingRuns.size(); i++) 
      {
        // get the mapping run.
        final MappingRunData mappingRun = mappingRuns.get(i);
        final ProjectDeclaration projectFile = mappingRun.getProjectDeclaration();

        // search all overlay objects with the thematic catalog.
        for (int j = 0; j < listOverlayObjects.size(); j++) 
        {
          final MapOverlayObject object = listOverlayObjects.get(j);
          // Objects with catalog type "catalog_resources" are skipped even if their table type
          // matches.
          if (!object.getCatalogType().equals("catalog_resources")) 
          {
            // search overlay objects with the mapping run data.
            if (object.getTableType().equals("table_type_run") && 
                object.getProjectDeclaration() == projectFile) 
            {
              // Declarations are compared by reference, not with equals(). An object is added once
              // for every matching run, so several runs sharing one declaration produce duplicate
              // entries.
              objects.add(object);
            }
          }
        }
      }
    }
    
    // A null mappingRuns list gives an empty result. listOverlayObjects itself must not be null.
    return objects;
  }  
  
  /**
   * Get overlay objects with some mapping run group data.
   * @param listOverlayObjects List of overlay objects.
   * @param mappingRunGroups List of mapping run groups.
   * @return List of overlay objects with some mapping run group data.
   */
  public static ArrayList<MapOverlayObject> getOverlayObjectsWithMappingRunGroupData(
    final ArrayList<MapOverlayObject> listOverlayObjects,
    final ArrayList<MappingRunGroupData> mappingRunGroups) 
  {
    final ArrayList<MapOverlayObject> objects = 
      new ArrayList<MapOverlayObject>();
    
    // if the list of mapping run group is not null.
    if (mappingRunGroups != null) 
    {
      // for all mapping run group.
      for (int i = 0; i < mappingRunGroups.size(); i++) 
      {
        // get the mapping run group.
        final MappingRunGroupData mappingRunGroup = mappingRunGroups.get(i);
        final ProjectDeclaration projectFile = mappingRunGroup.getProjectDeclaration();

        // search all overlay objects with the thematic catalog.
        for (int j = 0; j < listOverlayObjects.size(); j++) 
        {
          final MapOverlayObject object = listOverlayObjects.get(j);
          if (!object.getCatalogType().equals("catalog_resources")) 
          {
            // search overlay objects with the mapping run group data.
            if (object.getTableType().equals("table_type_run_group") && 
                object.getProjectDeclaration() == projectFile) 
            {
              // Same reference comparison and duplicate behaviour as for mapping runs, applied to
              // groups.
              objects.add(object);
            }
          }
        }
      }
    }
    
    return objects;
  }    
  
  /**
   * Get overlay objects with some resources data.
   * @param listOverlayObjects List of overlay objects.
   * @param resources List of resources.
   * @return List of overlay objects with some resources data.
   */
  public static ArrayList<MapOverlayObject> getOverlayObjectsWithResourceData(
    final ArrayList<MapOverlayObject> listOverlayObjects,
    final ArrayList<ResourceData> resources) 
  {
    final ArrayList<MapOverlayObject> objects = 
        new ArrayList<MapOverlayObject>();
    
    // if the list of resources is not null.
    if (resources != null) 
    {
      // for all resources.
      for (int i = 0; i < resources.size(); i++) 
      {
        // get the resource.
        final ResourceData resource = resources.get(i);
        final ProjectDeclaration projectFile = resource.getProjectDeclaration();

        // search all overlay objects with the resources catalog.
        for (int j = 0; j < listOverlayObjects.size(); j++) 
        {
          final MapOverlayObject object = listOverlayObjects.get(j);
          if (object.getCatalogType().equals("catalog_resources")) 
          {
            // search overlay objects with the resource data.
            if (object.getProjectDeclaration() == projectFile) 
            {
              // Only the catalog type and the declaration's identity are checked. The table type
              // is ignored, so any table type inside the resources catalog matches.
              objects.add(object);
            }
          }
        }
      }
    }
    
    return objects;
  }
  
  
  /*--------------------------------------------------------------------------*/
  /*                 Get Coordinate form screen conversion                    */
  /*--------------------------------------------------------------------------*/
  /**
   * Get pixel coordinate for a single point. 
   * @param projection Projection of the view. 
   * @param point Point to project.
   * @return Result point (projection). In case of failed, return null.
   */
  public static OPoint3D getPixelCoordinate(final ViewProjection projection, final OPoint3D point) 
  {
    // Create a point with zero coordinates.
    final OPoint3D resultPoint = OPoint3D.create();
    
    // Try to convert with world coordinates to pixel coordinates
    if (!projection.worldToPixel(point, resultPoint)) 
    {
      // Null tells callers the point has no pixel position. resultPoint is created on each call,
      // so returned points are never shared between calls.
      return null;
    }
    else
    {
      return resultPoint;
    }
  }
  
  
  /*--------------------------------------------------------------------------*/
  /*                      Check visibility of a segment.                      */
  /*--------------------------------------------------------------------------*/  
  /**
   * Check if one point is inside the current screen.
   * @param coordinate Coordinate to draw.
   * @param viewDefinition Specify details for rendering a view of the model.
   * @return True if the point is inside the screen, false otherwise.
   */
  public static boolean isPointVisible(
      final Coordinate coordinate, 
      final ViewDefinition viewDefinition) 
  {
    // Create 3D point.
    final OPoint3D source = new OPoint3D(coordinate.getX(),
                                         coordinate.getY(),
                                         coordinate.getZ(),
                                         false);
    
    // Convert source point to pixel coordinates.
    final OPoint3D projected = getPixelCoordinate(viewDefinition.getProjection(), source);
      
    // Check if the point can't be converted to pixel coordinates.
    if (projected == null) 
    {
      return false;
    }
    else
    {
      // Check the pixel position against the bounds of the current screen.
      final int x = (int) projected.getX(); 
      final int y = (int) projected.getY();
      // The int casts truncate toward zero, so a pixel x of -0.7 becomes 0 and counts as on
      // screen. Width and height are exclusive bounds: a valid x ends up in 0..width-1.
      if(x < 0 || y < 0 || x >= viewDefinition.getViewWidth() ||
         y >= viewDefinition.getViewHeight()) 
      {
        return false;
      }
      else
      {
        return true;
      }
    }
  }
  
  /**
   * Check if the segment is draw on the screen.
   * @param segment Segment to draw.
   * @param viewDefinition Specify details for rendering a view of the model.
   * @return True if the segment is draw, false otherwise.
   */
  public static boolean isSegmentVisible(
      final LineSegment segment, final ViewDefinition viewDefinition) 
  {
    // Get the first and last point of the segment.
    final Coordinate point0 = segment.getPoint0();
    final Coordinate point1 = segment.getPoint1();
    
    // Check is the two points are visible on the current screen.
    if(!isPointVisible(point0, viewDefinition) && 
       !isPointVisible(point1, viewDefinition)) 
    {
      return false;
    }
    else
    {
      return true;
    }  
  }
  
  
  /*--------------------------------------------------------------------------*/
  /*           Creates S path of segment and add the drawing coordinates      */
  /*--------------------------------------------------------------------------*/  
  
  /**
   * Create a line segment to draw. 
   * @param segment Segment to draw.
   * @param viewDefinition Specify details for rendering a view of the model.
   * @param listToDrawCoordinates List of coordinates to label.
   * @return S path of the line segment (null if not convertible).
   */
  public static SPart createLine3D(
    final LineSegment segment, 
    final ViewDefinition viewDefinition, 
    final ArrayList<Coordinate> listToDrawCoordinates) 
  {
    // Get the first and last point of the segment.
    final Coordinate point0 = segment.getPoint0();
    // Both endpoints are appended before any projection, so they stay in the list even when this
    // method returns null.
    listToDrawCoordinates.add(point0);
    final Coordinate point1 = segment.getPoint1();
    listToDrawCoordinates.add(point1);
      
    // Try to create the first point in pixel coordinates.
    final OPoint3D source0 = new OPoint3D(point0.getX(),
                                          point0.getY(),
                                          point0.getZ(),
                                          false);    
    final OPoint3D point3d0 = getPixelCoordinate(viewDefinition.getProjection(), source0);
    if(point3d0 == null) 
    {
      // Null when either endpoint cannot be projected, so callers must check the result.
      // createLine2D never returns null.
      return null;
    }
    
    // Try to create the last point in pixel coordinates.
    final OPoint3D source1 = new OPoint3D(point1.getX(),
                                          point1.getY(),
                                          point1.getZ(),
                                          false);
    final OPoint3D point3d1 = getPixelCoordinate(viewDefinition.getProjection(), source1);
    if(point3d1 == null) 
    {
      return null;
    }
      
    // Create a path with the two points.
    final SPart sPart = new SPart(CoordinateModel.CM_3D);
    sPart.moveTo(point3d0.getCoordinate());
    sPart.lineTo(point3d1.getCoordinate());
    
    return sPart;
  }
  
  
  /*--------------------------------------------------------------------------*/
  /*                            Draw name label                               */
  /*--------------------------------------------------------------------------*/  
  /**
   * Draw name label.
   * @param graphics Graphcis (Java 2D).
   * @param viewDefinition Specify details for rendering a view of the model. 
   * @param overlayObject Overlay object 3D or 2D.
   * @param spatialPoint Spatial point 3D or 2D.
   */
  public static void drawNameLabel3D(
    final Graphics2D graphics, 
    final ViewDefinition viewDefinition,
    final MapOverlayObject overlayObject,
    final SpatialPoint spatialPoint) 
  {
    // Get the z coordinate of the spatial point.
    final double priorityPoint3D = spatialPoint.getBounds().getCenterZ();
    // Get the centroid of the spatial point.
    final Coord2dDouble centroid = spatialPoint.getCentroid();
        
    // This 80% opacity composite stays set on graphics after return, so anything drawn next with
    // the same graphics is also translucent.
    graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));

    // Create a 3D point.
    final OPoint3D sourcePoint = new OPoint3D(centroid.getX(), centroid.getY(), priorityPoint3D, false);
      
    // Try to convert to pixel coordinates, if successful draw the label.
    final OPoint3D destPoint = getPixelCoordinate(viewDefinition.getProjection(), sourcePoint);
    final int x,y;
    if(destPoint != null) 
    {
      // x is later shifted left by half the string width to centre the label horizontally. For a
      // string 41 pixels wide the shift is 20, since 20.5 is truncated. y is used as the text
      // baseline, so the label sits just above the point.
      x = (int) destPoint.getX(); 
      y = (int) destPoint.getY();
    } 
    else 
    {
      // No label is drawn when the centroid cannot be projected.
      return;
    }
        
    // Get label name
    final String name = overlayObject.getName();
    
    // Create font rendering informations.
    FontRenderContext frc = new FontRenderContext(null, false, false);
    
    // Get bounds of the drawing string
    Rectangle2D bounds = graphics.getFont().getStringBounds(name, frc);
      
    // Draw label centered on the point.
    graphics.drawString(name,x - (int) (bounds.getWidth() / 2.0), y);
  }
  
  
  /**
   * Add coordinate labels for 3D geometry.
   * @param viewDefinition Specify details for rendering a view of the model. 
   * @param listToDrawCoordinates List of coordinate labels.
   * @param spatialBounds Spatial bounds 3D of the table.
   */
  public static void addCoordinateLabels3D(
    final ViewDefinition viewDefinition,
    final ArrayList<Coordinate> listToDrawCoordinates,
    final SpatialBounds spatialBounds) 
  {
    // Get the priority level for labeling on the map canvas.
    final Coord3dDouble min3D = spatialBounds.getMin3D();
    final Coord3dDouble max3D = spatialBounds.getMax3D();
    // All four corners are built at the center Z of the bounds. They are added in the order min
    // corner, max corner, (minX, maxY), then (maxX, minY).
    final double priorityPoint3D =  spatialBounds.getCenterZ();
        
    // Create 3D non-projected point.
    final OPoint3D point1 = new OPoint3D(min3D.getX(), min3D.getY(), priorityPoint3D, false);
    final OPoint3D point2 = new OPoint3D(max3D.getX(), max3D.getY(), priorityPoint3D, false);
    final OPoint3D point3 = new OPoint3D(min3D.getX(), max3D.getY(), priorityPoint3D, false);
    final OPoint3D point4 = new OPoint3D(max3D.getX(), min3D.getY(), priorityPoint3D, false);
    
    // Add path points.
    listToDrawCoordinates.add(point1.getCoordinate());
    listToDrawCoordinates.add(point2.getCoordinate());
    listToDrawCoordinates.add(point3.getCoordinate());
    listToDrawCoordinates.add(point4.getCoordinate());
  }
  
  
  /**
   * Check if the bounds for 3D geometry are valid.
   * @param viewDefinition Specify details for rendering a view of the model.
   * @param spatialBounds Spatial bounds 3D of the table.
   * @return True if the bounds are valid, false otherwise.
   */
  public static boolean validSpatialBounds3D(
    final ViewDefinition viewDefinition, 
    final SpatialBounds spatialBounds) 
  {
    // Get the priority level for labeling on the map canvas.
    final Coord3dDouble min3D = spatialBounds.getMin3D();
    final Coord3dDouble max3D = spatialBounds.getMax3D();
    // Both corners are projected at center Z, so the size test uses the diagonal of the bounds
    // seen at mid-height.
    final double priorityPoint3D =  spatialBounds.getCenterZ();
    
    // Try to create the first point in pixel coordinates.
    final OPoint3D point1 = new OPoint3D(min3D.getX(), 
                                         min3D.getY(), 
                                         priorityPoint3D,
                                         false); 
    final OPoint3D pixelPoint1 = getPixelCoordinate(viewDefinition.getProjection(), point1);
    if(pixelPoint1 == null) 
    {
      return false;
    }
    
    // Try to create the last point in pixel coordinates.
    final OPoint3D point2 = new OPoint3D(max3D.getX(), 
                                         max3D.getY(), 
                                         priorityPoint3D,
                                         false);
    final OPoint3D pixelPoint2 = getPixelCoordinate(viewDefinition.getProjection(), point2);
    if(pixelPoint2 == null) 
    {
      return false;
    }
    
    // Get bounds of the spatial point.
    final int x1 = (int) pixelPoint1.getX();
    final int y1 = (int) pixelPoint1.getY();
    final int x2 = (int) pixelPoint2.getX();
    final int y2 = (int) pixelPoint2.getY();
    
    // Get width and height of the spatial point.
    final int x = Math.abs(x1 - x2);
    final int y = Math.abs(y1 - y2);
    
    // Check if the point can be painted on the view.
    if (x <= 0 || y <= 0) 
    {
      return false;
    } 
    else 
    {
      return  true;
    }      
  }
  
  
  /*--------------------------------------------------------------------------*/
  /*                 Methods below are for 2D geometries.                     */
  /*--------------------------------------------------------------------------*/  
  
  /*--------------------------------------------------------------------------*/
  /*                      Check visibility of a segment.                      */
  /*--------------------------------------------------------------------------*/  
  /**
   * Check if one point is inside the current screen.
   * @param coordinate Coordinate to draw.
   * @param viewDefinition Specify details for rendering a view of the model.
   * @param pixelPoint Recycled pixel point 2D.
   * @return True if the point is inside the screen, false otherwise.
   */
  private static boolean isPointVisible2D(
    final Coordinate coordinate, 
    final ViewDefinition viewDefinition,
    final Point2D.Double pixelPoint) 
  {
    // The caller's pixelPoint is overwritten with the world position and then transformed in
    // place, so after return it holds this point's pixel position. Z is ignored. The affine
    // transform always yields a result, so unlike the 3D check there is no unprojectable case.
    pixelPoint.x = coordinate.getX();
    pixelPoint.y = coordinate.getY();
    
      // Get from system to render transformation.
      AffineTransform atSysToRen =
          viewDefinition.getWorkSet().getSystemToRenderTransform();
      
      // Transform to pixel coordinates.
      atSysToRen.transform(pixelPoint, pixelPoint);
      
      final int x = (int) pixelPoint.x; 
      final int y = (int) pixelPoint.y;
      // Same truncating bounds test as isPointVisible, applied to the transformed 2D position.
      if(x < 0 || y < 0 || x >= viewDefinition.getViewWidth() ||
         y >= viewDefinition.getViewHeight()) 
      {
        return false;
      }
      else
      {
        return true;
      }
  }  

/**
 * Check if the segment is draw on the screen.
 * @param segment Segment to draw.
 * @param viewDefinition Specify details for rendering a view of the model.
 * @param pixelPoint Recycled pixel point 2D.
 * @return True if the segment is draw, false otherwise.
 */
  public static boolean isSegmentVisible(
      final LineSegment segment, 
      final ViewDefinition viewDefinition,
      final Point2D.Double pixelPoint) 
  {
    // Get the first and last point of the segment.
    final Coordinate point0 = segment.getPoint0();
    final Coordinate point1 = segment.getPoint1();
    
    // Check is the two points are visible on the current screen.
    if(!isPointVisible2D(point0, viewDefinition, pixelPoint) && 
       !isPointVisible2D(point1, viewDefinition, pixelPoint)) 
    {
      return false;
    }
    else
    {
      return true;
    }  
  }
  
  
/*--------------------------------------------------------------------------*/
/*           Creates S path of segment and add the drawing coordinates      */
/*--------------------------------------------------------------------------*/  
  
  /**
   * Create a line segment to draw. 
   * @param segment Segment to draw.
   * @param viewDefinition Specify details for rendering a view of the model.
   * @param listToDrawCoordinates List of coordinates to label.
   * @return S path of the line segment.
   */
  public static SPart createLine2D(
    final LineSegment segment, 
    final ViewDefinition viewDefinition, 
    final ArrayList<Coordinate> listToDrawCoordinates ) 
  {
    // Get the first and last point of the segment.
    final Coordinate point0 = segment.getPoint0();
    // Endpoints are appended in the order point0, point1. This method always returns a path,
    // because the affine transform cannot fail.
    listToDrawCoordinates.add(point0);
    final Coordinate point1 = segment.getPoint1();
    listToDrawCoordinates.add(point1);
      
    // Try to create the first point in pixel coordinates.
    final Point2D.Double pointPixel0 = new Point2D.Double(point0.getX(),point0.getY());
    // Get from system to render transformation.
    AffineTransform atSysToRen =
        viewDefinition.getWorkSet().getSystemToRenderTransform();
    // Transform to pixel coordinates.
    atSysToRen.transform(pointPixel0, pointPixel0);
   
    // Pixel positions are kept as doubles here, without the truncation used by the visibility and
    // bounds checks.
    final OPoint2D point2d0 = new OPoint2D(pointPixel0.getX(),pointPixel0.getY(),false);
    
    // Try to create the last point in pixel coordinates.
    final Point2D.Double pointPixel1 = new Point2D.Double(point1.getX(),point1.getY());
    // Get from system to render transformation.
    atSysToRen =
        viewDefinition.getWorkSet().getSystemToRenderTransform();
    // Transform to pixel coordinates.
    atSysToRen.transform(pointPixel1, pointPixel1);
   
    final OPoint2D point2d1 = new OPoint2D(pointPixel1.getX(),pointPixel1.getY(),false);   
      
    // Create a path with the two points.
    final SPart sPart = new SPart(CoordinateModel.CM_2D);
    sPart.moveTo(point2d0.getCoordinate());
    sPart.lineTo(point2d1.getCoordinate());
    
    return sPart;
  }
 
  /*--------------------------------------------------------------------------*/
  /*                            Draw name label                               */
  /*--------------------------------------------------------------------------*/
  /**
   * Draw name label.
   * @param graphics Graphics (Java 2D).
   * @param viewDefinition Specify details for rendering a view of the model. 
   * @param overlayObject Overlay object 3D or 2D.
   * @param spatialPoint Spatial point 3D or 2D.
   */
  public static void drawNameLabel2D(
    final Graphics2D graphics, 
    final ViewDefinition viewDefinition,
    final MapOverlayObject overlayObject,
    final SpatialPoint spatialPoint) 
  {
    // Get the centroid of the spatial point.
    final Coord2dDouble centroid = spatialPoint.getCentroid();
        
    // Same lasting composite change as in drawNameLabel3D.
    graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));

    // Create a 2D non-projected point.
    final Point2D.Double sourcePoint = new Point2D.Double(centroid.getX(), centroid.getY());
    // Get from system to render transformation.
    AffineTransform atSysToRen =
        viewDefinition.getWorkSet().getSystemToRenderTransform();
    // Transform to pixel coordinates.
    atSysToRen.transform(sourcePoint, sourcePoint);
    
    // Same centring as the 3D label: y is the baseline and x is shifted left by half the string
    // width. No projection failure is possible here, so a label is always drawn.
    final int x = (int) sourcePoint.getX(); 
    final int y = (int) sourcePoint.getY(); 
      
    // Get label name
    final String name = overlayObject.getName();
    
    // Create font rendering informations.
    FontRenderContext frc = new FontRenderContext(null, false, false);
    
    // Get bounds of the drawing string
    Rectangle2D bounds = graphics.getFont().getStringBounds(name, frc);
      
    // Draw label centered on the point.
    graphics.drawString(name,x - (int) (bounds.getWidth() / 2.0), y);
  }
  
  
  /**
   * Add coordinate labels for 2D geometry.
   * @param viewDefinition Specify details for rendering a view of the model. 
   * @param listToDrawCoordinates List of coordinate labels.
   * @param spatialBounds Spatial bounds of the table.
   */
  public static void addCoordinateLabels2D(
    final ViewDefinition viewDefinition,
    final ArrayList<Coordinate> listToDrawCoordinates,
    final SpatialBounds spatialBounds) 
  {
    // Add path points.
    listToDrawCoordinates.add(spatialBounds.getMin3D());
    // The first two entries are the bounds' min and max coordinates exactly as returned, with
    // their own Z. Only the two mixed corners are built at center Z. The order matches
    // addCoordinateLabels3D.
    listToDrawCoordinates.add(spatialBounds.getMax3D());
    listToDrawCoordinates.add(new Coord3dDouble(spatialBounds.getMinX(),spatialBounds.getMaxY(), spatialBounds.getCenterZ()));
    listToDrawCoordinates.add(new Coord3dDouble(spatialBounds.getMaxX(),spatialBounds.getMinY(), spatialBounds.getCenterZ()));
  }
  
  
  /**
   * Check if the bounds for 2D geometry are valid.
   * @param viewDefinition Specify details for rendering a view of the model.
   * @param spatialBounds Spatial bounds of the table.
   * @return True if the bounds are valid, false otherwise.
   */
  public static boolean validSpatialBounds2D(
    final ViewDefinition viewDefinition, 
    final SpatialBounds spatialBounds) 
  {    
    // Transform to pixel coordinates.
    final Point2D.Double pixelPoint1 = new Point2D.Double(spatialBounds.getMinX(),spatialBounds.getMinY());
    // Get from system to render transformation.
    AffineTransform atSysToRen = viewDefinition.getWorkSet().getSystemToRenderTransform();
    atSysToRen.transform(pixelPoint1, pixelPoint1);
    
    // Transform to pixel coordinates.
    final Point2D.Double pixelPoint2 = new Point2D.Double(spatialBounds.getMaxX(),spatialBounds.getMaxY());
    atSysToRen = viewDefinition.getWorkSet().getSystemToRenderTransform();
    atSysToRen.transform(pixelPoint2, pixelPoint2);
    
    // Get width and height of the spatial point.
    final int x = (int) Math.abs(pixelPoint1.x - pixelPoint2.x);
    final int y = (int) Math.abs(pixelPoint1.y - pixelPoint2.y);
    
    // Check if the point can be painted on the view.
    if (x <= 0 || y <= 0) 
    {        
      return false;
    } 
    else 
    {        
      return  true;
    }      
  }  
  
  /*--------------------------------------------------------------------------*/
  /*                   Check if label must be drawn                           */
  /*--------------------------------------------------------------------------*/  
  
  
  /**
   * Check what extents we can put on the mapcanvas.
   * If there are any MappingRuns for a ProjectFile already added
   * to the mapcanvas, then we do not want to place a overlay object
   * for tha type ProjectFile
   * @param controlCenter ControlCenter singleton
   * @param object Overlay object.
   * @return a boolean.
   */
  public static boolean canOverlaySimplifiedTrajectory(
      final ControlCenter controlCenter, 
      final MapOverlayObject object) 
  {
    // If an exception occurs, the method returns true, because canOverlay keeps its initial value.
    boolean canOverlay = true;
    try 
    {
      final String overlayObjectType = object.getCatalogType();
      final boolean isMappingOpen = controlCenter.isMappingOpen(overlayObjectType, object.getProjectFile());
      final boolean hasTrajectories = controlCenter.hasTrajectories(overlayObjectType);
      
      // Overlay is refused only when a mapping is open for this catalog type and project file and
      // that catalog type also has trajectories.
      if (isMappingOpen && hasTrajectories)
      {
        canOverlay = false;
      }
      else
      {
        canOverlay = true;
      }
    }
    catch (final Exception exception)
    {
      Message.printError("MapcanvasOverlayUtil", exception,"Error while check simplified trajectory");
    }
    
    return canOverlay;    
  }  
}
