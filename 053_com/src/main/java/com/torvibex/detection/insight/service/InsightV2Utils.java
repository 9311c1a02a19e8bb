/*
 * Turns a version 2.0 annotation XML tree into in-memory detection results: photo paths, labels,
 * 2D boxes, 2D segmentation files and 3D segmentation tiles. The map of photo id to image path
 * returned by readPhotos is the lookup that read2DBoxes and read2DSegmentations need, so photos
 * must be read first. Each reader that takes a ProgressMonitor opens one task over its element
 * count and stops early on cancel, returning what it has gathered so far. Entries that lack a
 * required child are reported as warnings and skipped, so one bad entry does not drop the rest.
 */
package com.torvibex.detection.insight.service;

import com.torvibex.detection.insight.model.Insight2DBox;
import com.torvibex.detection.insight.model.Insight2DSegmentation;
import com.torvibex.detection.insight.model.Insight3DSegmentation;
import com.torvibex.detection.insight.model.InsightLabel;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Element;

/**
 * Some utility functions to read data files of version 2.0
 */
final class InsightV2Utils {

  // *************************************************************************************************
  // INFORMATIONS
  // *************************************************************************************************

  protected static boolean thisVersion(String version) {
    // A null version never matches, so callers can pass an attribute value straight through
    // without checking it first.
    if (version == null) return false;
    return version.equals("2.0");
  }

  // *************************************************************************************************
  // Read
  // *************************************************************************************************

  protected static Element getAnnotationsElement(Element root) {
    return XMLDocuments.getChildElement(root, "Annotations");
  }

  /**
   * Builds a map from each Photo's id attribute to its ImagePath text, mapping known path prefixes
   * to directories; pathPrefixes may be null. An empty map comes back when PhotoCollection or
   * Photos is absent, and a repeated id keeps the path of its last Photo.
   */
  protected static HashMap<String, String> readPhotos(Element root, HashMap<String, String> pathPrefixes, ProgressMonitor progressMonitor) {

    HashMap<String, String> result = new HashMap<String, String>();

    Element element1 = XMLDocuments.getChildElement(root, "PhotoCollection");
    if (element1 == null) {
      return result;
    }

    Element element2 = XMLDocuments.getChildElement(element1, "Photos");
    if (element2 == null) {
      return result;
    }

    Element[] photos = XMLDocuments.getChildren2(element2, "Photo");
    int dim = photos.length;

    if (progressMonitor != null) {
      progressMonitor.newTask("Read photos", 0, dim);
    }

    for (int i = 0; i < dim; i++) {

      if (progressMonitor != null) {
        progressMonitor.positionWithMessage(i, "Read photos " + (i + 1) + "/" + dim);
      }

      // Cancel is checked after the position update, so breaking here returns the photos read so
      // far with no sign that the list is incomplete.
      if (progressMonitor != null) {
        if (progressMonitor.shouldCancel()) {
          break;
        }
      }

      Element photo = photos[i];

      String id = photo.getAttribute("id");
      String path = XMLDocuments.getChildValue(photo, "ImagePath", "");

      // Replace a known prefix in front of ':' by its mapped directory
      if (pathPrefixes != null && path.indexOf(":") >= 0) {
        // Only the text before the first ':' is looked up; with a map entry DATA to D:\photos,
        // "DATA:img\a.jpg" becomes "D:\photos\img\a.jpg", while an unmapped prefix such as a drive
        // letter "C" leaves the path unchanged.
        String p = path.substring(0, path.indexOf(":"));
        if (pathPrefixes.containsKey(p)) {
          // A backslash is always inserted as the separator, so the mapped directory should not
          // end with one.
          path = pathPrefixes.get(p) + "\\" + path.substring(path.indexOf(":") + 1);
        }
      }

      Message.print("InsightV2Utils", "Add shot : " + id + " --> " + path);
      result.put(id, path);

    }

    Message.print("InsightV2Utils", "Number of photos = " + result.size());

    return result;
  }

  /**
   * Maps each Label's id attribute to its Name text; labels without a Name are left out, and a
   * repeated id keeps the last name.
   */
  private static HashMap<String, String> readLabelNames(Element root) {

    HashMap<String, String> result = new HashMap<String, String>();

    Element element = XMLDocuments.getChildElement(root, "Labels");
    if (element == null) {
      return result;
    }

    Element[] children = XMLDocuments.getChildren2(element, "Label");
    int dim = children.length;
    for (int i = 0; i < dim; i++) {

      Element child = children[i];

      String id = child.getAttribute("id");
      if (id != null) {

        String name = XMLDocuments.getChildValue(child, "Name", null);
        if (name != null) {
          result.put(id, name);
        }

      }

    }

    Message.print("InsightV2Utils", "Number of labels = " + result.size());

    return result;
  }

  /**
   * Returns one InsightLabel per named label with its id parsed as an integer; ids for which
   * Numbers.getInteger yields a negative value, including the -1 default, are reported and
   * dropped. The list follows HashMap key order, not document order.
   */
  protected static ArrayList<InsightLabel> readLabels(Element root) {

    ArrayList<InsightLabel> list = new ArrayList<InsightLabel>();

    if (root == null) {
      return list;
    }

    HashMap<String, String> labelNames = InsightV2Utils.readLabelNames(root);

    Iterator<String> keys = labelNames.keySet().iterator();
    while (keys.hasNext()) {
      String id = keys.next();
      int idx = Numbers.getInteger(id, -1);
      if (idx < 0) {
        Message.printError("InsightV2Utils", "Wrong label id '" + id + "'!");
      } else {
        String name = labelNames.get(id);
        list.add(new InsightLabel(idx, name));
      }

    }

    return list;
  }

  /**
   * Reads every Object2D under each ObjectsInPhoto into a box tied to its photo's image path;
   * photos must be the non-null map from readPhotos. Label names are read again from root on each
   * call.
   */
  protected static ArrayList<Insight2DBox> read2DBoxes(Element root, HashMap<String, String> photos, ProgressMonitor progressMonitor) {

    // Result
    ArrayList<Insight2DBox> result = new ArrayList<Insight2DBox>();

    // get mapping label-id to label-name
    HashMap<String, String> labelNames = InsightV2Utils.readLabelNames(root);

    Element element1 = XMLDocuments.getChildElement(root, "Objects2D");
    Element[] objectsList = XMLDocuments.getChildren2(element1, "ObjectsInPhoto");
    int dim = objectsList.length;
    Message.print("InsightV2Utils", "Number of elements 'ObjectsInPhoto' = " + dim);

    if (progressMonitor != null) {
      progressMonitor.newTask("Read boxes", 0, dim);
    }

    for (int i = 0; i < dim; i++) {

      if (progressMonitor != null) {
        progressMonitor.positionWithMessage(i, "Read boxes " + (i + 1) + "/" + dim);
      }

      if (progressMonitor != null) {
        if (progressMonitor.shouldCancel()) {
          break;
        }
      }

      Element element = objectsList[i];

      // An ObjectsInPhoto without a PhotoId, or with one missing from photos, is skipped along
      // with all its objects.
      String pid = XMLDocuments.getChildValue(element, "PhotoId", null);
      if (pid == null) {
        Message.printWarning("InsightV2Utils", "No 'photo id' found!");
        continue;
      }

      String imagePath = photos.get(pid);
      if (imagePath == null) {
        Message.printWarning("InsightV2Utils", "No 'image path' found!");
        continue;
      }

      Element element2 = XMLDocuments.getChildElement(element, "Objects");
      Element[] objects = XMLDocuments.getChildren2(element2, "Object2D");
      Message.print("InsightV2Utils", "Image name '" + FileSystem.getName(imagePath, false) + "' :  Number of elements 'Object2D' = " + (objects.length));

      for (int j = 0; j < objects.length; j++) {

        Element object = objects[j];

        Element element3 = XMLDocuments.getChildElement(object, "LabelInfo");
        // labelName stays null when LabelId is absent or not listed under Labels; the box is still
        // created with a null label.
        String labelId = XMLDocuments.getChildValue(element3, "LabelId", null);
        String labelName = null;
        if (labelId != null) {
          labelName = labelNames.get(labelId);
        }
        // Confidence is kept as raw text and may be null.
        String confidence = XMLDocuments.getChildValue(element3, "Confidence", null);

        Element element4 = XMLDocuments.getChildElement(object, "Box2D");

        // The nested checks add a box only when all four corners are present; a missing one logs a
        // warning and skips just this object.
        String sxmin = XMLDocuments.getChildValue(element4, "xmin", null);
        if (sxmin == null) {
          Message.printWarning("InsightV2Utils", "No 'x min' found!");
        } else {
          String symin = XMLDocuments.getChildValue(element4, "ymin", null);
          if (symin == null) {
            Message.printWarning("InsightV2Utils", "No 'y min' found!");
          } else {
            String sxmax = XMLDocuments.getChildValue(element4, "xmax", null);
            if (sxmax == null) {
              Message.printWarning("InsightV2Utils", "No 'x max' found!");
            } else {
              String symax = XMLDocuments.getChildValue(element4, "ymax", null);
              if (symax == null) {
                Message.printWarning("InsightV2Utils", "No 'y max' found!");
              } else {

                // Double.parseDouble throws NumberFormatException on non-numeric text, which ends
                // the whole read rather than skipping the object.
                double xmin = Double.parseDouble(sxmin);
                double ymin = Double.parseDouble(symin);
                double xmax = Double.parseDouble(sxmax);
                double ymax = Double.parseDouble(symax);

                Insight2DBox insightObj = new Insight2DBox(imagePath, xmin, ymin, xmax, ymax, labelName, confidence);
                result.add(insightObj);
              }
            }
          }
        }

      }

    }

    Message.print("InsightV2Utils", "Number of 2D boxes = " + result.size());

    return result;
  }

  /**
   * Pairs each PhotoSegmentation's image path with its segmentation file, whose Path is taken as
   * relative to dataDir.
   */
  protected static ArrayList<Insight2DSegmentation> read2DSegmentations(Element root, HashMap<String, String> photos, String dataDir, ProgressMonitor progressMonitor) {

    ArrayList<Insight2DSegmentation> result = new ArrayList<Insight2DSegmentation>();

    Element element1 = XMLDocuments.getChildElement(root, "Segmentation2D");
    Element[] segmentations = XMLDocuments.getChildren2(element1, "PhotoSegmentation");
    int dim = segmentations.length;
    Message.print("InsightV2Utils", "Number of elements 'PhotoSegmentation' = " + dim);

    if (progressMonitor != null) {
      progressMonitor.newTask("Read segmentations", 0, dim);
    }

    for (int i = 0; i < dim; i++) {

      if (progressMonitor != null) {
        progressMonitor.positionWithMessage(i, "Read segmentations " + (i + 1) + "/" + dim);
      }

      if (progressMonitor != null) {
        if (progressMonitor.shouldCancel()) {
          break;
        }
      }

      Element element = segmentations[i];

      // An entry is skipped when PhotoId is missing, unknown in photos, or has no Path.
      String pid = XMLDocuments.getChildValue(element, "PhotoId", null);
      if (pid == null) {
        Message.printWarning("InsightV2Utils", "No 'photo id' found!");
        continue;
      }

      String imagePath = photos.get(pid);
      if (imagePath == null) {
        Message.printWarning("InsightV2Utils", "No 'image path' found!");
        continue;
      }

      String path = XMLDocuments.getChildValue(element, "Path", null);
      if (path == null) {
        Message.printWarning("InsightV2Utils", "No 'path' found!");
        continue;
      }

      // Paths are joined with '/': dataDir "out" and Path "seg/p1.png" give "out/seg/p1.png".
      Insight2DSegmentation object = new Insight2DSegmentation(imagePath, dataDir + "/" + path);
      object.print();
      result.add(object);
    }

    Message.print("InsightV2Utils", "Number of 2D segmentations = " + result.size());

    return result;
  }

  /**
   * Reads each Tile under Segmentation3D/Tiles into a segmentation with its file, 3D bounds and
   * coordinate system. An empty list is returned at once when the SRS id, its entry in
   * srsDefinitions, Segmentation3D or Tiles is missing.
   */
  protected static ArrayList<Insight3DSegmentation> read3DSegmentations(Element root, HashMap<String, String> srsDefinitions, String dataDir, ProgressMonitor progressMonitor) {

    ArrayList<Insight3DSegmentation> result = new ArrayList<Insight3DSegmentation>();

    String srsId = InsightSRSUtils.getSrsId(root);
    if (srsId == null) {
      Message.printWarning("InsightV2Utils", "No element 'SRS Id' found!");
      return result;
    }

    Message.print("InsightV2Utils", "SRS-Id = " + srsId);
    String srsDefinition = srsDefinitions.get(srsId);
    if (srsDefinition == null) {
      Message.printWarning("InsightV2Utils", "No 'SRS definition' found!");
      return result;
    }

    Element element1 = XMLDocuments.getChildElement(root, "Segmentation3D");
    if (element1 == null) {
      Message.printWarning("InsightV2Utils", "No 'Segmentation 3D' found!");
      return result;
    }

    Element element2 = XMLDocuments.getChildElement(element1, "Tiles");
    if (element2 == null) {
      Message.printWarning("InsightV2Utils", "No 'Tiles' found!");
      return result;
    }

    // Create local crs, if needed
    CRS crs = null;
    if (InsightSRSUtils.startSrsDefinitionWithENU(srsDefinition)) {
      String[] values = InsightSRSUtils.getLatLonValues(srsDefinition);

      // values holds latitude first and longitude second, while createDegLocalCRS takes longitude
      // before latitude, so the order here must be kept.
      double lat = Double.parseDouble(values[0]);
      double lon = Double.parseDouble(values[1]);

      // A single local plane is built from the definition and WGS84 2D, and every tile of this
      // read shares that same CRS object.
      crs = LocalGeoGraphicPlane.createDegLocalCRS(srsDefinition, CRS.getWGS84_2D(), lon, lat, true);

      Message.print("InsightV2Utils", "Created local crs at lon: " + lon + ", lat: " + lat);
    }

    Element[] tiles = XMLDocuments.getChildren2(element2, "Tile");
    int dim = tiles.length;
    Message.print("InsightV2Utils", "Number of elements 'Tile' = " + dim);

    if (progressMonitor != null) {
      progressMonitor.newTask("Read tiles", 0, dim);
    }

    for (int i = 0; i < dim; i++) {

      if (progressMonitor != null) {
        progressMonitor.positionWithMessage(i, "Read tiles " + (i + 1) + "/" + dim);
      }

      if (progressMonitor != null) {
        if (progressMonitor.shouldCancel()) {
          break;
        }
      }

      Element tile = tiles[i];

      // A tile with an empty or missing id attribute is skipped.
      String id = tile.getAttribute("id");
      if (id == null || id.length() == 0) {
        Message.printWarning("InsightV2Utils", "No 'tile id' found!");
        continue;
      }

      // A missing Path, BoundingBox or any of the six min/max values skips only this tile, with a
      // warning naming what was absent.
      String path = XMLDocuments.getChildValue(tile, "Path", null);
      if (path == null) {
        Message.printWarning("InsightV2Utils", "No 'path' found!");
        continue;
      }

      Element element3 = XMLDocuments.getChildElement(tile, "BoundingBox");
      if (element3 == null) {
        Message.printWarning("InsightV2Utils", "No element 'BoundingBox' found!");
        continue;
      }

      String sxmin = XMLDocuments.getChildValue(element3, "xmin", null);
      if (sxmin == null) {
        Message.printWarning("InsightV2Utils", "No 'x min' found!");
        continue;
      }

      String symin = XMLDocuments.getChildValue(element3, "ymin", null);
      if (symin == null) {
        Message.printWarning("InsightV2Utils", "No 'y min' found!");
        continue;
      }

      String szmin = XMLDocuments.getChildValue(element3, "zmin", null);
      if (szmin == null) {
        Message.printWarning("InsightV2Utils", "No 'z min' found!");
        continue;
      }

      String sxmax = XMLDocuments.getChildValue(element3, "xmax", null);
      if (sxmax == null) {
        Message.printWarning("InsightV2Utils", "No 'x max' found!");
        continue;
      }

      String symax = XMLDocuments.getChildValue(element3, "ymax", null);
      if (symax == null) {
        Message.printWarning("InsightV2Utils", "No 'y max' found!");
        continue;
      }

      String szmax = XMLDocuments.getChildValue(element3, "zmax", null);
      if (szmax == null) {
        Message.printWarning("InsightV2Utils", "No 'z max' found!");
        continue;
      }

      // Non-numeric coordinate text makes Double.parseDouble throw, ending the whole read instead
      // of skipping the tile.
      double xmin = Double.parseDouble(sxmin);
      double ymin = Double.parseDouble(symin);
      double zmin = Double.parseDouble(szmin);
      double xmax = Double.parseDouble(sxmax);
      double ymax = Double.parseDouble(symax);
      double zmax = Double.parseDouble(szmax);

      // Bounds are built straight from the six values in min then max order, with no check that
      // each min is at most its max.
      SpatialBounds bbox = SpatialBounds.fromXYZ(xmin, ymin, zmin, xmax, ymax, zmax);

      // The tile file path is joined as dataDir + "/" + Path, the same way as for 2D
      // segmentations.
      Insight3DSegmentation object = new Insight3DSegmentation(id, dataDir + "/" + path, bbox, crs);
      object.print();
      result.add(object);

    }

    Message.print("InsightV2Utils", "Number of 3D segmentations = " + result.size());

    return result;
  }

}
