package com.torvibex.orbitx.publisher.publics;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.MapObjectReference;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;
import com.torvibex.orbitx.publisher.mapobject.MapObjectLayer;
import com.torvibex.orbitx.publisher.mapobject.MapObjectResourceView;
import com.torvibex.orbitx.publisher.mobile.MobileProject;
import com.torvibex.orbitx.publisher.mobile.PhotoObject;
import com.torvibex.orbitx.publisher.mobile.SimplifiedTrajectoryObject;
import com.torvibex.orbitx.publisher.publics.model.PhotoPosition;
import com.torvibex.orbitx.publisher.publics.model.SimplifiedTrajectory;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.Colors;
import com.torvibex.tool.message.Message;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.ArrayList;

import dalratra.mapping3d.sdk.viewer.Bounds;
import dalratra.mapping3d.sdk.viewer.CoordinatePart;
import dalratra.mapping3d.sdk.viewer.CoordinatePath;
import dalratra.mapping3d.sdk.viewer.MapObject;

/**
 * Some general utility methods
 */
public class SDKUtil {

  
  /**
   * Transform a coordinate to the given CRS
   * @param coord the coordinate to transform to the given CRS
   * @param crs the CRS we want the coordinate in
   * @return the transformed coordinate if everything went fine, null otherwise
   */
  public static SDKCoordinate transformSDKCoordinate(SDKCoordinate coord, String crs) {
    // The source CRS is taken from the coordinate itself, and both it and the target must be known
    // to CRSFactory. Otherwise null is returned and no transform is tried.
    if (coord == null || CRSFactory.findCRS(coord.coordinate.crs)==null) return null;
    if (crs == null || CRSFactory.findCRS(crs)==null) return null;
    // The result is labelled with the target CRS. force2D is false, so a 3D input stays 3D as long
    // as the transform returns a Coord3dDouble.
    return SDKUtil.createSDKCoordinateFromStringAndCoordinate(crs, CRSTransform.transformCoordinate(SDKUtil.createOrbitCoordinateFromCoordinate(coord), coord.coordinate.crs, crs), false);
  }

  /**
   * Interpolate the two colors (alpha included). 
   * @param c1 the first color
   * @param c2 the second color
   * @param ratio the ratio percentage, 0 gives c1 and 1 gives c2
   * @return the interpolated color
   */
  public static SDKColor interpolateColors(SDKColor c1, SDKColor c2, double ratio) {
    // A null first color gives null. A null second color gives c1 whatever the ratio.
    if (c1 == null) return null;
    if (c2 == null) return c1;
    // The ratio is clamped here, so the blend below only ever sees values strictly between 0 and
    // 1.
    if (ratio<=0) return c1;
    if (ratio>=1) return c2;
    int c1a = c1.color.alpha;
    int c1r = c1.color.red;
    int c1g = c1.color.green;
    int c1b = c1.color.blue;
    
    int c2a = c2.color.alpha;
    int c2r = c2.color.red;
    int c2g = c2.color.green;
    int c2b = c2.color.blue;
    
    // The int cast truncates toward zero, so results lean toward c1. For example, 0 to 255 at 0.5
    // gives 127, while 255 to 0 at 0.5 gives 128.
    int ra = c1a + (int) ((c2a - c1a) * ratio),
        rr = c1r + (int) ((c2r - c1r) * ratio),
        rg = c1g + (int) ((c2g - c1g) * ratio),
        rb = c1b + (int) ((c2b - c1b) * ratio);
    
    return SDKColor.fromRGBA(rr,rg,rb,ra);
  }
  
  /**
   * Create an SDKCoordinate from an CRSCoordinate.
   *
   *@param  coord the coordinate to create an SDKCoordinate from
   *@return a newly created SDKCoordinate from the given CRSCoordinate
   */
  public static SDKCoordinate createSDKCoordinateFromCRSCoordinate(CRSCoordinate coord) {
    return createSDKCoordinateFromStringAndCoordinate(coord.getCRS(), coord.getCoordinate(), false);
  }
  
  /**
   * Create an SDKCoordinate from a crs (String) and a Coordinate
   * @param crs the crs id
   * @param coord the coordinate
   * @param force2D force the creation of a 2D coordinate
   * @return a newly created SDKCoordinate
   */
  public static SDKCoordinate createSDKCoordinateFromStringAndCoordinate(String crs, Coordinate coord, boolean force2D) {
    // Only Coord2dDouble counts as 2D. With force2D set, any Coordinate type is reduced to X and
    // Y.
    boolean coord2D = coord!=null && (coord instanceof Coord2dDouble); 
    if (coord==null) return null;
    if (coord2D || force2D) {
      return SDKCoordinate.fromXY(crs, coord.getX(), coord.getY());
    }
    else {
      // Without force2D, only Coord3dDouble yields a 3D result. Any other coordinate type gives
      // null.
      if (coord instanceof Coord3dDouble) {
        return SDKCoordinate.fromXYZ(crs, coord.getX(), coord.getY(), coord.getZ());
      }
      else return null;
    }
  }

  /**
   * Create an SDKBounds from a CRSBounds
   * @param bounds the bounds
   * @return the new SDKBounds
   */
  public static Bounds createSDKBoundsFromCRSSpatialBounds(CRSSpatialBounds bounds) {
    SpatialBounds b = bounds.getBounds();
    // Invalid bounds give a Bounds that carries only the CRS and no extents.
    if (!b.isValid()) return new Bounds(bounds.getCRS());
    if (b.is3D()) {
      return Bounds.fromXYZ(bounds.getCRS(), b.getMinX(), b.getMinY(), b.getMinZ(), b.getMaxX(), b.getMaxY(), b.getMaxZ());
    }
    else {
      return Bounds.fromXY(bounds.getCRS(), b.getMinX(), b.getMinY(), b.getMaxX(), b.getMaxY());      
    }
  }

  /**
   * Create an orbit Coordinate from a SDKCoordinate
   * @param coord the SDKCoordinate
   * @return the new Coordinate
   */
  public static Coordinate createOrbitCoordinateFromCoordinate(SDKCoordinate coord) {
    if (coord==null) return null;
    // The is3D flag alone decides the dimension. When it is false, z is dropped.
    if (coord.coordinate.is3D) return new Coord3dDouble(coord.coordinate.x,coord.coordinate.y,coord.coordinate.z);
    else return new Coord2dDouble(coord.coordinate.x, coord.coordinate.y);
  }
  
  /**
   * Create a CRSCoordinate from an SDKCoordinate.
   *
   *@param  coord      the SDKCoordinate
   *@param  defaultCRS the CRS to use when the coordinate does not contain a CRS information
   *@return            the newly created CRSCoordinate
   */
  public static CRSCoordinate createOrbitCRSCoordinateFromCoordinate(SDKCoordinate coord, String defaultCRS) {
    if (coord==null) return null;
    String crs = coord.coordinate.crs;
    // The coordinate's own CRS wins. defaultCRS is used only when that is null, and the result may
    // still have a null CRS if both are null.
    if (crs == null) crs = defaultCRS;
    Coordinate c = createOrbitCoordinateFromCoordinate(coord);
    return new CRSCoordinate(crs, c);
  }

  /**
   * Create an OPoint3D from an SDKCoordinate
   *@param coord the coordinate
   *@param lockedMode the locked mode
   *@return the new OPoint3D
   */
  public static OPoint3D createOrbitOPoint3D(SDKCoordinate coord, boolean lockedMode) {
    if (coord==null) return null;
    // z is read even when the coordinate is flagged 2D.
    return new OPoint3D(coord.coordinate.x, coord.coordinate.y, coord.coordinate.z, lockedMode);
  }
  
  /**
   * Create an OPoint2D from an SDKCoordinate
   *@param coord the coordinate
   *@param lockedMode the locked mode
   *@return the new OPoint2D
   */
  public static OPoint2D createOrbitOPoint2D(SDKCoordinate coord, boolean lockedMode) {
    if (coord==null) return null;
    return new OPoint2D(coord.coordinate.x, coord.coordinate.y, lockedMode);
  }
  
  /**
   * Create a CRSSpatialBounds from a SDKBounds.
   *
   *@param  bounds The SDKBounds
   *@return        The CRSSpatialBounds
   */

  public static CRSSpatialBounds createOrbitCRSSpatialBounds(Bounds bounds) {
    if (bounds==null) return null;
    if (bounds.is3D) return new CRSSpatialBounds(bounds.crs, SpatialBounds.fromXYZ(bounds.minX, bounds.minY, bounds.minZ, bounds.maxX, bounds.maxY, bounds.maxZ));
    else return new CRSSpatialBounds(bounds.crs, SpatialBounds.fromXY(bounds.minX, bounds.minY, bounds.maxX, bounds.maxY));
  }
  

  
  /**
   * Create a photo position from a photo object.
   *
   *@param  photo    The photo to create the photo position from.
   *@param position_crs    The CRS used to express the coordinates of the photo position.  If <code>null</code> then the photo's CRS is used
   *@return          The photo position.
   */
  public static PhotoPosition createSDKPhotoPositionMobile(PhotoObject photo, String position_crs) {
    PhotoPosition myValue = null;
    // photo.run and its resource must be non-null. Only the id itself may be null, in which case
    // the run string is null.
    Long runId = photo.run.getResource().id;
    // Without a target CRS, the photo's own position and CRS are used. Otherwise the position is
    // converted from the WGS84 position, not from photo.position.
    if (position_crs==null) {
          myValue = new PhotoPosition(
                      PhotoIdentifier.createFromObject(photo).toString(),
                      SDKCoordinate.unwrap(SDKUtil.createSDKCoordinateFromCRSCoordinate(photo.position)),
                      (runId != null ? runId.toString() : null));
    }
    else {  
      myValue = new PhotoPosition(
          PhotoIdentifier.createFromObject(photo).toString(),
          SDKCoordinate.unwrap(SDKUtil.createSDKCoordinateFromStringAndCoordinate(position_crs, photo.positionWGS84.transformTo(position_crs).getCoordinate(), false)),
          (runId != null ? runId.toString() : null));        
    }
    // The planar check comes first. If neither camera kind matches, type keeps whatever the
    // constructor set.
    if (MobileProject.isPlanarCamera(photo.cameraDirectory)) {   
      myValue.type = "planar";
    }
    else if (MobileProject.isSphericalCamera(photo.cameraDirectory)) {
      myValue.type = "spherical";
    }
    return myValue;
  }

  /**
   * Create a coordinate path from a SpatialObject (which may be a line or a multiline)
   * @param crs its CRS
   * @param obj the line or multiline
   * @param force2D force the coordinates to be 2D
   * @return the coordinate path
   */
  public static CoordinatePath createSDKCoordinatePath(String crs, SpatialObject obj, boolean force2D) {
    CoordinatePath path = new CoordinatePath();
    path.crs = crs;
    SPath spath = obj.getPath();
    for (SPart part : spath.listParts()) {
      // Parts are created with no CRS of their own; only the path carries crs.
      CoordinatePart sdkPart = createSDKCoordinatePart(null,part,force2D);
      path.parts.add(sdkPart);
    }
    return path;
  }

  /**
   * Create a SDK CoordinatePath from an SPart instance
   * @param crs the CRS of the part, may be null
   * @param part the SPart instance
   * @param force2D force the coordinate to be 2D
   * @return the CoordinatePart instance, never null
   */
  public static CoordinatePart createSDKCoordinatePart(String crs, SPart part, boolean force2D) {
    CoordinatePart cpart = new CoordinatePart();
    cpart.crs = crs;
    for (Coordinate coord : part.listCoordinates()) {
      dalratra.mapping3d.sdk.viewer.Coordinate latlng = 
          SDKCoordinate.unwrap(SDKUtil.createSDKCoordinateFromStringAndCoordinate(null,coord, force2D));
      cpart.points.add(latlng);
    }
    return cpart;
  }
  
  /**
   * Creates a SimplifiedTrajectory from a simplifiedTrajectoryObject.
   * @param t the trajectory object.
   * @param trajCRS a CRS (not used).
   * @param force2D force the coordinates to be 2D
   * @return the new SimplifiedTrajectory object.
   */
  public static SimplifiedTrajectory createSDKSimplifiedTrajectory(SimplifiedTrajectoryObject t, String trajCRS, boolean force2D) {
    // Get the group or run id if it is available
    Long id = null;
    // A group id takes precedence over a run id. With neither, the trajectory id is null.
    if (t.group != null) id = t.group.getResource().id;
    else if (t.run != null) id = t.run.getResource().id;
    
    // Create the trajectory
    SimplifiedTrajectory st = new SimplifiedTrajectory(
        createSDKCoordinatePath(t.spatialObject.getCRS(),t.spatialObject.getObject(), force2D),
        (id != null ? id.toString() : null)
        );
      // Finished
      return st;
    }

  /**
   * Remove objects matching the given dataset name
   * @param list the object list
   * @param dataSetName the dataset name
   */
  public static void removeObjectsWithDataSetName(ObjectList list, String dataSetName) {
    if (list==null || dataSetName==null) return;
    ArrayList<ObjectWrapper> newList = new ArrayList();
    for (int i = 0; i<list.size(); i++) {
      ObjectWrapper w = list.get(i);
      // Wrappers from other datasets are kept, and so are wrappers whose dataset name is null.
      if (!dataSetName.equals(w.getDataSetName())) newList.add(w);
    }
    // The filtered list is passed back through the same addObjects call that
    // setObjectListWithDataSetObjects uses.
    list.addObjects(1, newList.toArray(new ObjectWrapper[0]));
  }

  /**
   * Set the object list with the given objects, replacing existing ones
   * @param list the object list
   * @param objects the DataSetObject instances to add
   */
  public static void setObjectListWithDataSetObjects(ObjectList list, ArrayList<DataSetObject> objects) {
    // A null list or null objects leaves the list untouched. An empty objects list passes an empty
    // array.
    if (list==null || objects == null) return;
    ArrayList<ObjectWrapper> newList = new ArrayList();
    for (DataSetObject o : objects) {
      ObjectWrapper w = ObjectWrapper.fromObject(o);
      newList.add(w);
    }
    list.addObjects(1, newList.toArray(new ObjectWrapper[0]));
  }

  /**
   * Get the CRSCoordinate associated to the currently active object (if any)
   * @param list the object list
   * @return the coordinate
   */
  public static CRSCoordinate getCoordinateActiveObject(ObjectList list) throws Exception {
    if (list==null) return null;
    ObjectWrapper wrapper = list.getActiveObject();
    if (wrapper == null) return null;
    // Every missing link in the chain (dataset, description, CRS, model) gives null rather than an
    // exception.
    if (wrapper.getRawDataSet() == null || wrapper.getRawDataSet().getDataSetDescription() == null) return null;
    String crs = wrapper.getRawDataSet().getDataSetDescription().getCRS();
    if (crs == null) return null;
    ModelDefinition md = wrapper.getModelDefinition();
    if (md == null) return null;
    Coordinate c = null;
    // The model's Z component decides whether the 3D or 2D bounds center is used. getObject() must
    // be non-null here.
    if (md.getCoordinateModel().hasComponentZ()) {
      c = wrapper.getObject().getSpatialObjectBounds().getCenter3D();
    }
    else {
      c = wrapper.getObject().getSpatialObjectBounds().getCenter2D();
    }
    if (c == null) return null;
    Message.print("SDKUtil","We have an active-object-coordinate '"+c+"' (crs:"+crs+")");
    return new CRSCoordinate(crs, c);      
  }

  /**
   * Create a coordinate path (a sequence of parts made of coordinates) 
   * from an SPath instance (where each part is made of segments).
   * @param crs the crs to use for the path (each coordinate will be in this system)
   * @param path the path instance
   * @param force2D force the coordinates to be 2D only
   * @return the path (a sequence of parts)
   */
  public static CoordinatePath createSDKPathFromSPath(String crs, SPath path, boolean force2D) {
    CoordinatePath cpath = new CoordinatePath();
    cpath.crs = crs;
    // Unlike createSDKCoordinatePath, each part and each point here is given the path's crs.
    for (int i = 0; i <path.getPartCount(); ++i) {
      CoordinatePart cpart = createSDKPartFromLineSegments(crs, path.getPart(i), force2D);
      cpath.parts.add(cpart);
    }
    return cpath;
  }
  
  /**
   * Create an orbit Color (AWT) from an SDKColor 
   * @param c the SDKColor
   * @return the AWT Color
   */
  public static Color createColorFromSDKColor(SDKColor c) {
    if (c==null) return null;
    return Colors.fromRGBA(c.color.red, c.color.green, c.color.blue, c.color.alpha);
  }

  /**
   * Create a new SDKColor from a standard Color with the given alpha
   * @param c the Color
   * @param alpha the alpha (0..255)
   * @return the SDKColor
   */
  public static SDKColor createSDKColorFromColorAndAlpha(Color c, int alpha) {
    return SDKColor.fromRGBA(c.getRed(),c.getGreen(),c.getBlue(),alpha);
  }
  
  /**
   * Create a SDKColor from a standard color instance. 
   * If a transparency value is wanted, use {@link SDKUtil#createSDKColorFromColorAndTransparency(Color, double)}.
   * @param color the Color to convert to an SDKColor
   * @return the SDKColor
   */
  public static SDKColor createSDKColorFromColor(Color color) {
    return SDKColor.fromRGBA(color.getRed(),color.getGreen(),color.getBlue(),color.getAlpha());
  }
  
  /**
   * Create a SDKColor from a standard color with a given transparency value
   * @param color the standard color
   * @param transparencyPercent the transparency percent (0 no transparency, 100 fully transparent)
   * @return the new SDKColor
   */
  public static SDKColor createSDKColorFromColorAndTransparency(Color color, double transparencyPercent) {
    int a = 255;
    double t = transparencyPercent;
    
    // Percent maps linearly onto alpha 255..0. For example, 0 gives 255, 25 gives 191 (truncated
    // from 191.25), and 100 gives 0.
    int alpha = (int) (a - a * (t / 100)); 
    return createSDKColorFromColorAndAlpha(color, alpha);
  }
  
  /**
   * Create an SDKPart from a list of segments (as parts as usually multiparts).
   *
   *@param  part SPart
   *@return      the CoordinatePart instance (not null)
   */
  private static CoordinatePart createSDKPartFromLineSegments(String crs, SPart part, boolean force2D) {
    CoordinatePart cpart = new CoordinatePart();
    cpart.crs = crs;
    LineSegmentIterator lit = new LineSegmentIterator(part.getParametricSegmentIterator(), 0.0);
    int index = 0;
    while (lit.hasNext()) {
      LineSegment s = lit.next();
      // Only the first segment contributes its start point. After that, each segment adds just its
      // end point, so n segments give n+1 points and an empty part gives none.
      if (index == 0) {
        dalratra.mapping3d.sdk.viewer.Coordinate latlng = 
            SDKCoordinate.unwrap(SDKUtil.createSDKCoordinateFromStringAndCoordinate(crs, s.getPoint0(), force2D));
        cpart.points.add(latlng);
      }
      dalratra.mapping3d.sdk.viewer.Coordinate latlng = 
          SDKCoordinate.unwrap(SDKUtil.createSDKCoordinateFromStringAndCoordinate(crs, s.getPoint1(), force2D));
      cpart.points.add(latlng);
      index++;
    }
    return cpart;
  }

  /**
   * Create an SDKPath (with only one part) from an array of points
   * @param points the points
   * @param crs the crs for the coordinates (mandatory)
   * @return the new path instance
   */
  public static CoordinatePath createSDKPathFromPoints(ArrayList<OPoint3D> points, String crs) {
    CoordinatePath path = new CoordinatePath();
    path.crs = crs;
    CoordinatePart part = createSDKPartFromPoints(points,crs);
    path.parts.add(part);
    return path;
  }

  /**
   * Create an SDKPart from an array of points
   * @param points the points
   * @param crs the crs for the coordinates
   * @return the part instance
   */
  public static CoordinatePart createSDKPartFromPoints(ArrayList<OPoint3D> points, String crs) {
    CoordinatePart part = new CoordinatePart();
    part.crs = crs;
    for (OPoint3D p : points) {
      // z is always included, and points get a null CRS; the part's crs applies to them.
      part.points.add(SDKCoordinate.unwrap(SDKCoordinate.fromXYZ(null, p.getX(),p.getY(),p.getZ())));
    }
    return part;
  }

  /**
   * Get a path (coordinates) in the given space
   * @param path the coordinate pathd
   * @param pathCRS the CRS of the pairs of coordinates
   * @param local_space the wanted local space (| or pixel for pixel)
   * @param force2D if true, the 2D envelope will be used
   * @param close_polygon if true, the path will be a polygon
   * @return the coordinate path in the wanted space
   */
  public static SPath getPath(CoordinatePath path, String pathCRS, String local_space, boolean force2D, boolean close_polygon) {
    // The path is 3D only if every point in every part is 3D. A single 2D point makes the whole
    // path 2D. An empty path stays 3D.
    boolean all3D = true;
    for (int i = 0; i<path.parts.size(); i++) {
      CoordinatePart part = path.parts.get(i);
      for (int j = 0; j<part.points.size(); j++) {
        SDKCoordinate p = SDKCoordinate.wrap(part.points.get(j));
        if (!p.coordinate.is3D) {
          all3D = false;
          break;
        }
      }
      if (!all3D) break;
    }
    CoordinateModel cm = all3D ? CoordinateModel.CM_3D : CoordinateModel.CM_2D;
    SPath spath = new SPath(cm);

    for (int i = 0; i<path.parts.size(); i++) {
      SPart spart = new SPart(cm);
      CoordinatePart part = path.parts.get(i);
      for (int j = 0; j<part.points.size(); j++) {
        Coordinate c;
        // A null or "pixel" space uses the coordinates unchanged, with no CRS transform.
        if ("pixel".equals(local_space) || local_space==null) {
          c = SDKUtil.createOrbitCoordinateFromCoordinate(SDKCoordinate.wrap(part.points.get(j)));
        }
        else {
          SDKCoordinate sdkc = SDKCoordinate.wrap(part.points.get(j));
          // Points without their own CRS are taken to be in pathCRS before transforming.
          if (sdkc.coordinate.crs == null) sdkc.coordinate.crs = pathCRS;
          c = SDKUtil.createOrbitCRSCoordinateFromCoordinate(sdkc, local_space).transformTo(local_space).getCoordinate();
        }
        // The first point of each part starts it, and every later point draws a line from the
        // previous one.
        if (j==0) spart.moveTo(c);
        else spart.lineTo(c);
      }
      if (close_polygon) spart.close();
      spath.addPart(spart);
    }
    
    if (force2D) {
      // The square's half-side is the largest absolute bound value. For example, x in -3..5 and y
      // in -2..4 give size 5, a square from (-5,-5) to (5,5) that encloses the whole path.
      Rectangle r = spath.getBounds();
      // Build a path outside the current path
      double size = Math.max(Math.max(Math.abs(r.getMinX()), Math.abs(r.getMaxX())), Math.max(Math.abs(r.getMinY()), Math.abs(r.getMaxY())));
      SPart spart = new SPart(cm);
      Coordinate c = cm.createXY(-size, -size);
      spart.moveTo(c);
      c = cm.createXY(size, -size);
      spart.moveTo(c);
      c = cm.createXY(size, size);
      spart.moveTo(c);
      c = cm.createXY(-size, size);
      spart.moveTo(c);
      spath.addPart(spart);
    }
    
    return spath;
  }

  /**
   * Get a map object from a reference
   * @param objectRef the reference
   * @return the map object if found
   */
  public static MapObject getMapObject(MapObjectReference objectRef) {
    // The parent layer must be a MapObjectLayer and its factory a MapObjectResourceView; otherwise
    // the casts throw. A null factory gives null.
    MapObjectLayer layer = (MapObjectLayer) objectRef.getParentLayer();
    MapObjectResourceView view = (MapObjectResourceView) layer.getFactory();
    if (view!=null) {
      MapObject object = view.getResource().findMapObjectById(objectRef.getObjectId());
      return object;
    }
    else {
      return null;
    }
  }
  
  /**
   * Get a reference from a map object
   * @param layer the layer
   * @param object the object
   * @return the reference instance
   */
  public static MapObjectReference getMapObjectReference(MapObjectLayer layer, MapObject object) {
    return new MapObjectReference(layer, object.objectId);
  }
  
}
