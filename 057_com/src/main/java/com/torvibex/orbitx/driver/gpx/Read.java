package com.torvibex.orbitx.driver.gpx;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.io.TrackedFileReader;

import java.io.BufferedReader;
import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reading of gpx files
 */
final class Read {

  /** The default coordinate model used for the GPX */
  private static final CoordinateModel coordinateModel = CoordinateModel.CM_3D;

  /** Hide the constructor */
  private Read() {
    // Avoid constructing this class
  }

  /** Add missing attribute definitions */
  private static void addAttributeDefinitions(
      AttributeSetDefinition attributeDefinition, Node parent) {
    // Adds one field for each distinct child element name. Only elements count; text and other
    // nodes are skipped.
    NodeList nodes = parent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      if (!(node instanceof Element)) {
        continue;
      }
      String name = node.getNodeName();
      if ((name == null) || (name.length() == 0)) {
        continue;
      }
      // ele becomes the Z coordinate and rtept and trkseg hold geometry, so none of them become
      // fields. Names are compared ignoring case.
      if (name.equalsIgnoreCase("ele")) {
        continue;
      }
      if (name.equalsIgnoreCase("rtept")) {
        continue;
      }
      if (name.equalsIgnoreCase("trkseg")) {
        continue;
      }

      // A name already seen yields no second field, so fields keep the order in which each name
      // first appears.
      AttributeDefinition definition = attributeDefinition.find(name);
      if (definition == null) {
        // Every field gets the same type code 8, whatever the element holds.
        AttributeDefinition newDefinition = new AttributeDefinition(name, null,
            8, null);
        attributeDefinition.add(newDefinition);
      }
    }
  }

  /** Create the model of a list of waypoints */
  public static Model createWaypointModel(Node[] waypoints) {

    // Find the list of fields
    AttributeSetDefinition attributeDefinition = new AttributeSetDefinition(
        AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
    attributeDefinition.setShouldHaveAttributeSets(true);
    // Fields are the union of child names over all waypoints; a waypoint without one of them gets
    // an empty string.
    for (int i = 0; i < waypoints.length; i++) {
      addAttributeDefinitions(attributeDefinition, waypoints[i]);
    }

    // Create the definition
    ModelDefinition modelDefinition = new ModelDefinition(1L, "Waypoints",
        coordinateModel, 1, 0);
    // Model id 1 and spatial type 1 set above must match the checks in GPXDriver.writeResource and
    // the setup ids in Legends.
    modelDefinition.addAttributeSet(attributeDefinition);

    // Return the model
    return Model.create(modelDefinition);
  }

  /** Create the model of a list of routes */
  public static Model createRouteModel(Node[] routes) {

    // Find the list of fields
    AttributeSetDefinition attributeDefinition = new AttributeSetDefinition(
        AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
    attributeDefinition.setShouldHaveAttributeSets(true);
    for (int i = 0; i < routes.length; i++) {
      addAttributeDefinitions(attributeDefinition, routes[i]);
    }

    // Create the definition
    ModelDefinition modelDefinition = new ModelDefinition(2L, "Routes",
        coordinateModel, 5, 1);
    // Model id 2 and spatial type 5 set above must match GPXDriver.writeResource and Legends.
    modelDefinition.addAttributeSet(attributeDefinition);

    // Return the model
    return Model.create(modelDefinition);
  }

  /** Create the model of a list of tracks */
  public static Model createTrackModel(Node[] tracks) {

    // Find the list of fields
    AttributeSetDefinition attributeDefinition = new AttributeSetDefinition(
        AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
    // readPCX5Track passes null. The model then gets an attribute set with no fields, and
    // setShouldHaveAttributeSets is never called.
    if (tracks != null) {
      attributeDefinition.setShouldHaveAttributeSets(true);
      for (int i = 0; i < tracks.length; i++) {
        addAttributeDefinitions(attributeDefinition, tracks[i]);
      }
    }

    // Create the definition
    ModelDefinition modelDefinition = new ModelDefinition(3L, "Tracks",
        coordinateModel, 5, 1);
    // Model id 3 and spatial type 5 set above must match GPXDriver.writeResource and Legends.
    modelDefinition.addAttributeSet(attributeDefinition);

    // Return the model
    return Model.create(modelDefinition);
  }

  /** Create the attribute set from a node */
  private static AttributeSet createAttributeSet(Model model, Element wpt) {
    // Only the first attribute set is used. Values are filled in field order, so value i belongs
    // to field i.
    AttributeSetDefinition definition = model.getDefinition().getAttributeSet(
        0);
    Object[] properties = new Object[definition.size()];
    for (int i = 0; i < properties.length; i++) {
      // A missing child element gives an empty string, so every object has a value for every
      // field.
      properties[i] = XMLDocuments.getChildValue(wpt, definition.get(i)
          .getName(), "");
    }
    return AttributeSet.create(definition, 0L, properties, true);
  }

  /** Add the 'extensions' of a route point */
  private static void addRoutePointExtensions(Element rtept, SPart part) {
    // Extensions are read only when there is exactly one 'extensions' element holding exactly one
    // gpxx:RoutePointExtension; otherwise the route point adds no further vertices.
    Node[] extensions = XMLDocuments.getChildren(rtept, "extensions");
    if (extensions.length != 1) {
      return;
    }

    Node[] routePoints = XMLDocuments.getChildren(extensions[0],
        "gpxx:RoutePointExtension");
    if (routePoints.length != 1) {
      return;
    }

    // Each gpxx:rpt is appended in file order right after its route point, before the next rtept.
    Node[] rpts = XMLDocuments.getChildren(routePoints[0], "gpxx:rpt");
    for (int i = 0; i < rpts.length; i++) {
      Element rpt = (Element) rpts[i];
      // A missing lon or lat gives an empty string, and Double.parseDouble then throws, which
      // aborts the whole read. The same holds for every point read here.
      double x = Double.parseDouble(rpt.getAttribute("lon"));
      double y = Double.parseDouble(rpt.getAttribute("lat"));
      // Elevation defaults to 0.0 when there is no ele element.
      double ele = Double
          .parseDouble(XMLDocuments.getChildValue(rpt, "ele", "0.0"));
      Coord3dDouble coordinate = new Coord3dDouble(x, y, ele);
      part.lineTo(coordinate);
    }
  }

  /** Add a 'rte' node */
  private static void readRoute(Model model, Element rte) {

    // Read the attributes
    AttributeSet attributes = createAttributeSet(model, rte);

    // Read the spatial element
    SPath path = new SPath(coordinateModel);
    SPart part = new SPart(coordinateModel);
    Node[] rtepts = XMLDocuments.getChildren(rte, "rtept");
    for (int i = 0; i < rtepts.length; i++) {
      Element rtept = (Element) rtepts[i];
      double x = Double.parseDouble(rtept.getAttribute("lon"));
      double y = Double.parseDouble(rtept.getAttribute("lat"));
      double ele = Double.parseDouble(XMLDocuments.getChildValue(rtept, "ele",
          "0.0"));
      Coord3dDouble coordinate = new Coord3dDouble(x, y, ele);
      if (i == 0) {
        part.moveTo(coordinate);
      } else {
        part.lineTo(coordinate);
      }

      // Add the extensions
      addRoutePointExtensions(rtept, part);
    }
    // A part is kept only with two or more segments. If it is dropped, the route and its
    // attributes produce no object.
    if (part.getSegmentCount() >= 2) {
      path.addPart(part);
    }

    // Check the path validity
    if (path.getPartCount() == 0) {
      return;
    }
    // Object ids count from 1 in the order objects are added, so skipped routes or tracks take no
    // number.
    SpatialLine line = new SpatialLine(path);

    // Create the object and append it
    model.addObject(new SpatialInformationObject(model.getObjectCount() + 1,
        line, new AttributeSet[] { attributes }), true);
  }

  /** Add a 'trk' node */
  private static void readTrack(Model model, Element trk) {

    // Read the attributes
    AttributeSet attributes = createAttributeSet(model, trk);

    // Read the spatial element
    SPath path = new SPath(coordinateModel);
    // Each trkseg becomes its own part, so separate segments stay unjoined within one line object.
    Node[] segments = XMLDocuments.getChildren(trk, "trkseg");
    for (int i = 0; i < segments.length; i++) {
      Element segment = (Element) segments[i];
      SPart part = new SPart(coordinateModel);
      Node[] trackpoints = XMLDocuments.getChildren(segment, "trkpt");
      for (int j = 0; j < trackpoints.length; j++) {
        Element trkpt = (Element) trackpoints[j];
        double x = Double.parseDouble(trkpt.getAttribute("lon"));
        double y = Double.parseDouble(trkpt.getAttribute("lat"));
        double ele = Double.parseDouble(XMLDocuments.getChildValue(trkpt,
            "ele", "0.0"));
        Coord3dDouble coordinate = new Coord3dDouble(x, y, ele);
        if (j == 0) {
          part.moveTo(coordinate);
        } else {
          part.lineTo(coordinate);
        }
      }
      if (part.getSegmentCount() >= 2) {
        path.addPart(part);
      }
    }

    // Check the path validity
    if (path.getPartCount() == 0) {
      return;
    }
    SpatialLine line = new SpatialLine(path);

    // Create the object and append it
    model.addObject(new SpatialInformationObject(model.getObjectCount() + 1,
        line, new AttributeSet[] { attributes }), true);
  }

  /** Read a gpx file */
  public static Model[] read(String file) throws Exception {

    // Read the document
    Document document = XMLDocuments.readDocument(file);

    // Get the gpx node
    Node gpx = XMLDocuments.getChild(document, "gpx");

    // Get the waypoints
    Node[] waypoints = XMLDocuments.getChildren(gpx, "wpt");
    // Fields are collected from all waypoints before any object is created, because each attribute
    // set is built against the finished definition.
    Model waypointModel = createWaypointModel(waypoints);

    // Fill the waypoint model
    for (int i = 0; i < waypoints.length; i++) {
      Element wpt = (Element) waypoints[i];

      // Read the attributes
      AttributeSet attributes = createAttributeSet(waypointModel, wpt);

      // Read the spatial element
      double x = Double.parseDouble(wpt.getAttribute("lon"));
      double y = Double.parseDouble(wpt.getAttribute("lat"));
      double ele = Double.parseDouble(XMLDocuments.getChildValue(wpt, "ele",
          "0.0"));
      Coord3dDouble coordinate = new Coord3dDouble(x, y, ele);
      SpatialPoint point = SpatialPoint.create(coordinateModel, coordinate);

      // Create the object and append it
      waypointModel.addObject(new SpatialInformationObject(waypointModel
          .getObjectCount() + 1, point, new AttributeSet[] { attributes }),
          true);
    }

    // Get the routes
    Node[] routes = XMLDocuments.getChildren(gpx, "rte");
    Model routeModel = createRouteModel(routes);

    // Fill the route model
    for (int i = 0; i < routes.length; i++) {
      readRoute(routeModel, (Element) routes[i]);
    }

    // Get the tracks
    Node[] tracks = XMLDocuments.getChildren(gpx, "trk");
    Model trackModel = createTrackModel(tracks);

    // Fill the track model
    for (int i = 0; i < tracks.length; i++) {
      readTrack(trackModel, (Element) tracks[i]);
    }

    // Return the created models
    return new Model[] { waypointModel, routeModel, trackModel };
  }

  /** Read a PCX5 track file */
  public static Model[] readPCX5Track(String format, String file) throws Exception {
    Model trackModel = createTrackModel(null);
    BufferedReader reader = new BufferedReader(new TrackedFileReader(new File(
        file)));
    SPath tracks = new SPath(coordinateModel);
    SPart spart = new SPart(coordinateModel);
    try {
    while (reader.ready()) {
      String line = reader.readLine();
      // Only lines starting with 'T' are points; any other line ends the current part and starts a
      // new one.
      if (line.startsWith("T")) {
        // Fields are split on single spaces as 'T <N|S>lat <E|W>lon'. For example, 'T N45.5
        // W122.6' gives x = -122.6 and y = 45.5.
        String[] latlon = line.split(" ");
        String lat = latlon[1];
        String lon = latlon[2];
        // substring(1) drops the hemisphere letter. A value that is not a number becomes -1.0
        // instead of failing.
        double latitude = Numbers.getDouble(lat.substring(1), -1.0);
        double longitude = Numbers.getDouble(lon.substring(1), -1.0);
        if (lat.charAt(0) == 'S') {
          latitude = -latitude;
        }
        if (lon.charAt(0) == 'W') {
          longitude = -longitude;
        }
        // The first point of each part is a move; later points draw lines from it.
        if (spart.getCoordinateCount() == 0) {
          spart.moveTo(coordinateModel.createXY(longitude, latitude));
        } else {
          spart.lineTo(coordinateModel.createXY(longitude, latitude));
        }
        continue;
      }

      // A non track point line ends the current part
      tracks.addPart(spart);
      // A part is added to the path when a non-'T' line follows it or the file ends.
      spart = new SPart(coordinateModel);
    }
    } finally {
      reader.close();
    }
    if (spart.getCoordinateCount() > 0) {
      tracks.addPart(spart);
    }
    // All parts together form a single line object with id 1 and no attribute sets.
    trackModel.addObject(new SpatialInformationObject(trackModel
        .getObjectCount() + 1, new SpatialLine(tracks), new AttributeSet[] {}),
        true);
    return new Model[] { trackModel };
  }

}
