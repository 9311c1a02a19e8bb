package com.torvibex.orbitx.driver.fme.common;

import COM.safe.fmeobjects.IFMEFeature;
import COM.safe.fmeobjects.IFMEFeatureVector;
import COM.safe.fmeobjects.IFMESession;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPath;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.tool.spatial.Arcs;
import com.torvibex.orbit.tool.spatial.line.PathConnector;
import com.torvibex.tool.Angles;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/*
 * Provides tools for creating a spatial object from an FME feature.
 */
public final class FMESpatialObject
{
  // Fixed coordinate model of FME
  public static final CoordinateModel COORDINATE_MODEL = CoordinateModel.CM_3D;

  // Returns a description of a geometry type
  public static String getGeometryDescription(int geometry)
  {
    // Unlisted codes give "Unknown:" followed by the number, for example 16 gives "Unknown:16".
    switch(geometry)
    {
      case 0   : return "FME_GEOM_UNDEFINED";
      case 1   : return "FME_GEOM_POINT";
      case 2   : return "FME_GEOM_LINE";
      case 4   : return "FME_GEOM_POLYGON";
      case 8   : return "FME_GEOM_DONUT";
      case 256 : return "FME_GEOM_PIP";
      case 512 : return "FME_GEOM_AGGREGATE";
      default  : return "Unknown:" + geometry;
    }
  }

  // Creates a coordinate from a feature
  private static Coordinate getCoordinate(IFMEFeature feature, int coordinateId) throws Exception
  {
    // Only a feature without coordinates gives null. Otherwise coordinateId must lie in 0 to
    // numCoords()-1.
    if (feature.numCoords() == 0)
      return null;
    return new Coord3dDouble(feature.getXCoordinate(coordinateId),
                             feature.getYCoordinate(coordinateId),
                             feature.getZCoordinate(coordinateId));
  }

  // Returns all coordinates of a feature
  private static Coordinate[] getCoordinates(IFMEFeature feature) throws Exception
  {
    // The loop runs only when numCoords() is above 0, so every entry is non-null.
    Coordinate result[] = new Coordinate[feature.numCoords()];

    // Compute coordinates
    for (int i = 0; i < result.length; ++i)
      result[i] = getCoordinate(feature, i);

    return result;
  }

  // Creates point object
  private static SpatialPoint createPointObject(IFMESession session, IFMEFeature feature) throws Exception
  {
    // Codes follow getGeometryDescription: 0 undefined, 1 point, 2 line, 4 polygon, 8 donut, 256
    // pip, 512 aggregate.
    switch (feature.getGeometryType())
    {
      // Undefined
      case 0 :
        // Ignore object
        return null;

      // Point: Return xyz
      case 1 :
        // Read coordinates, ignoring empty ones
        Coordinate result[] = getCoordinates(feature);
        if (result.length == 0)
          return null;

        // Copy coordinates
        return new SpatialPoint(COORDINATE_MODEL, result);

      // Lines? Should be impossible
      case 2 :
      // Line, polygon and donut geometry under a point type raise an error rather than being
      // skipped.
      case 4 :
      case 8 :
        // Check line geometry
        throw new RuntimeException("FMESpatialObject : Did not expect lines when reading point");

      // Ignore pip geometry
      case 256 :
        // Ignore object
        return null;

      // Aggregate: Read all coordinates
      case 512 :
        {
          // Read coordinates
          ArrayList coordinates = new ArrayList();
          IFMEFeatureVector parts = session.createFeatureVector();
          // Coordinates of all parts merge into one multi-coordinate point. For example, parts
          // with 1 and 3 coordinates give a point of 4 coordinates.
          feature.splitAggregate(parts, true);
          int partCount = parts.entries();
          for (int i = 0; i < partCount; ++i)
          {
            IFMEFeature sub = parts.getAt(i);
            Coordinate result2[] = getCoordinates(sub);
            for (int j = 0; j < result2.length; ++j)
              coordinates.add(result2[j]);
          }//endfor
          // The coordinates were copied into new objects, so nothing refers to the parts after
          // disposal.
          parts.dispose();

          // Copy coordinates, ignoring empty ones
          Coordinate result2[] = (Coordinate[])coordinates.toArray(new Coordinate[0]);
          if (result2.length == 0)
            return null;
          return new SpatialPoint(COORDINATE_MODEL, result2);
        }

      // Fail for unimplemented cases
      default:
        throw new RuntimeException("FMESpatialObject : Illegal FME geometry " + feature.getGeometryType());
    }
  }

  // Creates a path part from the coordinates of a feature
  private static SPart createPart(IFMEFeature feature) throws Exception
  {
    // Read coordinates, ignoring empty ones
    int count = feature.numCoords();
    // One coordinate cannot form a segment, so features with 0 or 1 coordinates give no part.
    if (count <= 1)
      return null;

    // Create part from coordinates
    SPart part = new SPart(COORDINATE_MODEL);
    // The part starts at coordinate 0 and draws a segment to each following coordinate, so 4
    // coordinates give 3 segments.
    part.moveTo(getCoordinate(feature, 0));
    for (int i = 1; i < count; ++i)
      part.lineTo(getCoordinate(feature, i));
    return part;
  }

  // Connects the parts of a path and closes each connected part; the connected path is returned
  private static SPath closePaths(SPath path)
  {
    // Join parts to connect parts without exact connectivity
    SPath connected = PathConnector.connect(new SPath[] { path }, 0.0);

    // Close all parts automatically, as there is no way to define whether this is the case
    for (int i = 0; i < connected.getPartCount(); ++i)
    {
      SPart part = connected.getPart(i);
      // Parts that are already closed are left as they are.
      if (!part.isClosed())
        part.close();
    }//endfor

    return connected;
  }

  // Returns a line or an area
  private static SpatialPath createSpatialPath(IFMESession session, IFMEFeature feature,
                                               boolean isArea) throws Exception
  {
    switch (feature.getGeometryType())
    {
      // Undefined
      case 0 :
        // Ignore object
        return null;

      // Point: Not expected for lines or areas
      case 1 :
        throw new RuntimeException("FMESpatialObject : Did not expect points when reading line or area");

      // Line: Return line
      // Polygon: Return area
      case 2 :
      // Line and polygon share one path. isArea, not the geometry code, decides between
      // SpatialArea and SpatialLine.
      case 4 :
        // Read coordinates, ignoring empty ones
        SPath path = null;
        SPart part = createPart(feature);
        if (part != null)
          path = SPath.fromPart(part);

        // Close area, if requested
        if (isArea && path != null)
          path = closePaths(path);

        // Return object, if available
        if (path == null)
          return null;
        if (isArea)
          return new SpatialArea(path);
        return new SpatialLine(path);

      // Donut: Return shape
      case 8 :
        {
          // Process each donut part
          path = new SPath(COORDINATE_MODEL);
          IFMEFeatureVector parts = session.createFeatureVector();
          // Each donut part becomes a separate part of one path; parts with fewer than two
          // coordinates are skipped.
          feature.getDonutParts(parts);
          int partCount = parts.entries();
          for (int i = 0; i < partCount; ++i)
          {
            IFMEFeature sub = parts.getAt(i);
            part = createPart(sub);
            if (part != null)
              path.addPart(part);
          }//endfor
          parts.dispose();

          // Return object, if available
          if (path.getPartCount() == 0)
            return null;

          // Close area, if requested
          if (isArea)
            path = closePaths(path);

          // Return object, if available
          if (isArea)
            return new SpatialArea(path);
          return new SpatialLine(path);
        }

      // Ignore pip geometry
      case 256 :
        // Ignore object
        return null;

      // Aggregate: Read all coordinates
      case 512 :
        {
          // Process each aggregate part
          path = new SPath(COORDINATE_MODEL);
          IFMEFeatureVector parts = session.createFeatureVector();
          // Aggregate parts stay separate parts of one path; they are connected only by closePaths
          // when isArea is set.
          feature.splitAggregate(parts, true);
          int partCount = parts.entries();
          for (int i = 0; i < partCount; ++i)
          {
            IFMEFeature sub = parts.getAt(i);
            part = createPart(sub);
            if (part != null)
              path.addPart(part);
          }//endfor
          parts.dispose();

          // Return object, if available
          if (path.getPartCount() == 0)
            return null;

          // Close area, if requested
          if (isArea)
            path = closePaths(path);

          // Return object, if available
          if (isArea)
            return new SpatialArea(path);
          return new SpatialLine(path);
        }

      // Fail for unimplemented cases
      default:
        throw new RuntimeException("FMESpatialObject : Illegal FME geometry " + feature.getGeometryType());
    }
  }

  // Returns a line
  private static SpatialPath createLinePath(IFMESession session, IFMEFeature feature) throws Exception
    { return createSpatialPath(session, feature, false); }

  // Returns an area
  private static SpatialPath createAreaPath(IFMESession session, IFMEFeature feature) throws Exception
    { return createSpatialPath(session, feature, true); }

  // Returns a point for text
  private static SpatialPoint createTextPoint(IFMEFeature feature) throws Exception
  {
    // Read coordinates, ignoring empty ones
    Coordinate coordinate = getCoordinate(feature, 0);
    // Text uses only coordinate 0, and a feature without coordinates gives no point.
    if (coordinate == null)
      return null;

    // Create spatial object
    return SpatialPoint.create(COORDINATE_MODEL, coordinate);
  }

  // Creates a spatial object from a feature
  public static SpatialObject create(int type, IFMESession session, IFMEFeature feature) throws Exception
  {
    // Get FME object type
    String fmeType = feature.getStringAttribute("fme_type");

    // Process type
    if (fmeType.equals("fme_point"))
      return createPointObject(session, feature);
    if (fmeType.equals("fme_line"))
      return createLinePath(session, feature);
    if (fmeType.equals("fme_area"))
      return createAreaPath(session, feature);
    if (fmeType.equals("fme_ellipse"))
    {
      // Read coordinate, ignoring empty ones
      Coordinate coordinate = getCoordinate(feature, 0);
      if (coordinate == null)
        return null;

      // Retrieve ellipse
      double primaryAxis = feature.getDoubleAttribute("fme_primary_axis");
      double secondaryAxis = feature.getDoubleAttribute("fme_secondary_axis");
      // FME angles are in degrees and are converted to radians for Arcs, so 90 becomes about
      // 1.5708.
      double rotoationAngle = Angles.degToRad(feature.getDoubleAttribute("fme_rotation"));

      // Create area
      SPath path = Arcs.createEllipse(COORDINATE_MODEL, coordinate, rotoationAngle,
                                      primaryAxis, secondaryAxis);
      // A null path from Arcs produces no spatial object.
      if (path == null)
        return null;
      return new SpatialArea(path);
    }
    if (fmeType.equals("fme_arc"))
    {
      // Read coordinate, ignoring empty ones
      Coordinate coordinate = getCoordinate(feature, 0);
      if (coordinate == null)
        return null;

      // Retrieve arc
      double primaryAxis = feature.getDoubleAttribute("fme_primary_axis");
      double secondaryAxis = feature.getDoubleAttribute("fme_secondary_axis");
      double rotoationAngle = Angles.degToRad(feature.getDoubleAttribute("fme_rotation"));
      double startAngle = Angles.degToRad(feature.getDoubleAttribute("fme_start_angle"));
      double sweepAngle = Angles.degToRad(feature.getDoubleAttribute("fme_sweep_angle"));

      // Create arc
      SPath path = Arcs.createArc(COORDINATE_MODEL, coordinate, rotoationAngle,
                                  primaryAxis, secondaryAxis, startAngle, sweepAngle);
      if (path == null)
        return null;
      // Arcs are returned as areas. In a model of type 5, FMEModelHolder.createModel replaces such
      // an area with a line on the same path.
      return new SpatialArea(path);
    }
    if (fmeType.equals("fme_text"))
      return createTextPoint(feature);
    // fme_no_geom falls back to the caller's object type, so the geometry code decides; NONE and
    // other types give no spatial object.
    if (fmeType.equals("fme_no_geom"))
    {
      // Use the given object type, nothing for other types
      switch (type)
      {
        case FMEObjectTypes.POINT : return createPointObject(session, feature);
        case FMEObjectTypes.LINE  : return createLinePath(session, feature);
        case FMEObjectTypes.AREA  : return createAreaPath(session, feature);
        case FMEObjectTypes.TEXT  : return createTextPoint(feature);
        default                   : return null;
      }//endswitch
    }//endif

    // Send warning message if 'fme_type' is an unknown type
    Message.printWarning("FMESpatialObject", "Unknown FME type '" + fmeType + "'");
    // An unknown type gives a warning and no geometry rather than an exception.
    return null;
  }

  // Static class, no instances
  private FMESpatialObject()
  {
  }
}
