/*
 * Exports the pixel detection objects of annotated images either as tab-separated text files or as
 * XML files, each paired with an import properties file. Both export methods walk the items, skip
 * any item without pixel objects, and look up each item's detection object through
 * ImagePixelReader. When the project does not use absolute pixel values, the pixel columns are
 * divided by an image size. Rows or keys are gathered per object kind, and each non-empty kind is
 * written to its own timestamped file in the directory of the given path. Both methods return the
 * object count, or -1 on a bad path or an exception.
 */
package com.torvibex.app.ext.panorama.util.detection;

import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.util.annotation.model.ImageAnnotationItem;
import com.torvibex.app.ext.panorama.util.detection.model.ImagePixelConfig;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionArea;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionCoordinate;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionLine;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionObject;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionRectangle;
import com.torvibex.detection.detector.pixels.PixelGenericImport;
import com.torvibex.orbitx.photo.project.PhotoAttributes;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;

import java.awt.Dimension;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Properties;

final class ImagePixelExport {

  /**
   * Attribute names that writeXml maps to themselves in the import properties rather than
   * numbering them as generic attributes.
   */
  private static final String fileNameAttribute = PhotoAttributes.FILE_NAME.getName();
  private static final String cameraNameAttribute = PhotoAttributes.CAMERA_NAME.getName();
  /**
   * The pattern has no colons or spaces, so the stamp can go straight into a file name.
   */
  private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

  /**
   * Key order follows the LinkedHashMap's insertion order, and the callers reuse this array as the
   * fixed column order for every later object of the same kind.
   */
  private static String[] attributeNames(LinkedHashMap<String, Object> attributes) {
    ArrayList<String> list = new ArrayList<>();
    for(String key : attributes.keySet()) {
      list.add(key);
    }
    String[] names = list.toArray(new String[0]);
    return names;
  }

  /**
   * Returns one string per entry of names, in that order. Attributes missing from names are
   * dropped, and names absent from the map, or mapped to null, give an empty string. With a size
   * given, the six pixel columns become fractions, for example PixelMinX "480" with width 1920
   * gives "0.25".
   */
  private static String[] normalizeAttributes(String[] names, LinkedHashMap<String, Object> attributes, Dimension size) {
    ArrayList<String> list = new ArrayList<>();
    for(int i=0; i<names.length; i++) {
      String name = names[i];
      Object valueObject = attributes.getOrDefault(name, null);
      String value = "";
      if(valueObject!=null) {
        value = valueObject.toString();
      }
      // A null size means absolute values are wanted, so every value passes through unchanged.
      if(size!=null) {
        if(name.equals("PixelMinX")) {
          // 0.0 is the fallback passed in for a value that is empty or cannot be read as a number.
          // The result is Java's default double text, not a formatted number.
          value = "" + (Numbers.getDouble(value, 0.0)/size.getWidth());
        }
        else if(name.equals("PixelMinY")) {
          value = "" + (Numbers.getDouble(value, 0.0)/size.getHeight());
        }
        else if(name.equals("PixelMaxX")) {
          value = "" + (Numbers.getDouble(value, 0.0)/size.getWidth());
        }
        else if(name.equals("PixelMaxY")) {
          value = "" + (Numbers.getDouble(value, 0.0)/size.getHeight());
        }
        else if(name.equals("PixelX")) {
          value = "" + (Numbers.getDouble(value, 0.0)/size.getWidth());
        }
        else if(name.equals("PixelY")) {
          value = "" + (Numbers.getDouble(value, 0.0)/size.getHeight());
        }
      }
      list.add(value);
    }
    String[] values = list.toArray(new String[0]);
    return values;
  }

  /**
   * Replaces any existing file and writes a tab-joined header followed by one line per row.
   * Failures are only printed, so the caller still counts the rows as exported.
   */
  private static void writeCsv(File csvFile, String[] names, ArrayList<String[]> valuesList) {
    try {
      if(csvFile.isFile() && csvFile.exists()) {
        Files.deleteFile(csvFile, false);
      }
      BufferedWriter bw = new BufferedWriter(new FileWriter(csvFile.getPath()));
      String line = "";
      for(int i=0; i<names.length; i++) {
        // Until a non-blank name has been added, each name replaces the line instead of being
        // appended to it.
        if(Strings.getLength(Strings.trim(line)) == 0) {
          line = names[i];
        }
        else {
          line += "\t" + names[i];
        }
      }
      bw.write(line);
      bw.newLine();
      for(int i=0; i<valuesList.size(); i++) {
        String[] values = valuesList.get(i);
        line = "";
        for(int j=0; j<values.length; j++) {
          // join by column index so empty leading values keep their column
          if(j == 0) {
            line = values[j];
          }
          else {
            line += "\t" + values[j];
          }
        }
        bw.write(line);
        bw.newLine();
      }
      bw.close();
    }
    catch(Exception e) {
      // The exception is reported but not rethrown.
      Message.printError("ImagePixelExport", e, "Error while write CSV file.");
    }
  }

  /**
   * Only the directory and the base name of csvPath are used, and each kind goes to its own file.
   * Returns -1 for a null path, a missing directory or an exception. Otherwise it returns the
   * total number of rows across all four kinds, which may be 0.
   */
  protected static int exportAllPixelObjectsFilesToCSV(Project project, String csvPath, ArrayList<ImageAnnotationItem> items) {
    if(csvPath==null) {
      return -1;
    }
    try {
      File csvFile = new File(csvPath);
      // For a path with no parent part this is null, and the exists call then throws; the catch
      // turns that into -1.
      File containingDirectory = csvFile.getParentFile();
      if(!containingDirectory.exists()) {
        return -1;
      }
      // This flag decides whether normalizeAttributes gets a size at all.
      boolean absolutePixels = MappingUtil.absolutePixelValues(project.getProjectDirectory(), true);
      Message.print("ImagePixelExport", "Absolute pixel values? --> " + absolutePixels);
      Dimension sourceImageSize = null;
      if(!absolutePixels) { //we need normalized values, so we need the size of the source image...
        sourceImageSize = project.getOriginalImageSize();
      }
      // Each names array is taken from the first object of its kind across all items. Later
      // objects with other keys get empty cells for the missing ones and lose their extra keys.
      String[] boxesNames = null;
      String[] coordinatesNames = null;
      String[] linesNames = null;
      String[] areasNames = null;
      ArrayList<String[]> allBoxesValues = new ArrayList<>();
      ArrayList<String[]> allCoordinatesValues = new ArrayList<>();
      ArrayList<String[]> allLinesValues = new ArrayList<>();
      ArrayList<String[]> allAreasValues = new ArrayList<>();
      for(int p=0; p<items.size(); p++) {
        ImageAnnotationItem item;
        if((item = items.get(p)).hasPixelObjects()) {
          String orbitFileName = item.getOrbitFileName();
          String orbitCameraName = item.getOrbitCameraName();
          String imageFilePath = item.getImagePath();
          Dimension imageSize = null;
          // The project's original image size takes precedence over each image file's own size,
          // and the file is read only when the project gives none.
          if(!absolutePixels) {
            if(sourceImageSize!=null) {
              imageSize = sourceImageSize;
            }
            else { //fall back to the size read from the image file
              imageSize = ImageUtil.getImageSize(imageFilePath);
            }
          }
          PixelDetectionObject detectionObjects;
          // A null result means no detection data is found for this item, which is then skipped.
          if((detectionObjects = ImagePixelReader.findPixelDetectionObject(false, orbitFileName, orbitCameraName, imageFilePath, item.getImageCoordinate(), true)) != null) {
            PixelDetectionRectangle[] pixelRectangles;
            if((pixelRectangles = detectionObjects.getPixelRectangles())!=null) {
              for(int i=0; i<pixelRectangles.length; i++) {
                PixelDetectionRectangle rectangle = pixelRectangles[i];
                if(boxesNames==null) {
                  boxesNames = attributeNames(rectangle.getAttributes());
                }
                String[] values = normalizeAttributes(boxesNames, rectangle.getAttributes(), imageSize);
                allBoxesValues.add(values);
              }
            }
            PixelDetectionCoordinate[] pixelCoordinates;
            if((pixelCoordinates = detectionObjects.getPixelCoordinates())!=null) {
              for(int i=0; i<pixelCoordinates.length; i++) {
                PixelDetectionCoordinate coord = pixelCoordinates[i];
                if(coordinatesNames==null) {
                  coordinatesNames = attributeNames(coord.getAttributes());
                }
                String[] values = normalizeAttributes(coordinatesNames, coord.getAttributes(), imageSize);
                allCoordinatesValues.add(values);
              }
            }
            PixelDetectionLine[] pixelLines;
            if((pixelLines = detectionObjects.getPixelLines())!=null) {
              for(int i=0; i<pixelLines.length; i++) {
                PixelDetectionLine line = pixelLines[i];
                if(linesNames==null) {
                  linesNames = attributeNames(line.getAttributes());
                }
                String[] values = normalizeAttributes(linesNames, line.getAttributes(), imageSize);
                allLinesValues.add(values);
              }
            }
            PixelDetectionArea[] pixelAreas;
            if((pixelAreas = detectionObjects.getPixelAreas())!=null) {
              for(int i=0; i<pixelAreas.length; i++) {
                PixelDetectionArea area = pixelAreas[i];
                if(areasNames==null) {
                  areasNames = attributeNames(area.getAttributes());
                }
                String[] values = normalizeAttributes(areasNames, area.getAttributes(), imageSize);
                allAreasValues.add(values);
              }
            }
          }
        }
      }
      // All files of one run share this base name and a single timestamp computed once, so they
      // can be matched up.
      String baseName = FileSystem.getName(csvPath, false);
      String dateStr = timestampFormat.format(new Date());
      // A kind with no rows writes no file, so its names array, which may still be null, is never
      // used.
      if(allBoxesValues.size()>0) {
        File fileForBoxes = new File(containingDirectory, baseName+"_boxes_"+dateStr+".csv");
        writeCsv(fileForBoxes, boxesNames, allBoxesValues);
      }
      if(allCoordinatesValues.size()>0) {
        File fileForCoordinates = new File(containingDirectory, baseName+"_coordinates_"+dateStr+".csv");
        writeCsv(fileForCoordinates, coordinatesNames, allCoordinatesValues);
      }
      if(allLinesValues.size()>0) {
        File fileForLines = new File(containingDirectory, baseName+"_lines_"+dateStr+".csv");
        writeCsv(fileForLines, linesNames, allLinesValues);
      }
      if(allAreasValues.size()>0) {
        File fileForAreas = new File(containingDirectory, baseName+"_areas_"+dateStr+".csv");
        writeCsv(fileForAreas, areasNames, allAreasValues);
      }
      // The count reflects the rows gathered, whether or not each file write succeeded.
      return allBoxesValues.size() + allCoordinatesValues.size() + allLinesValues.size() + allAreasValues.size();
    }
    catch(Exception e) {
      Message.printError("ImagePixelExport", e, "Error while export to CSV.");
    }
    return -1;
  }

  /**
   * Adds a leaf for a slash-separated name such as "Meta/Camera/Name". A single segment becomes a
   * direct child. Otherwise, if the lookup of the parent path "Meta/Camera" returns a key, the
   * leaf "Name" goes under the first match. If nothing is found, a whole new chain
   * Meta→Camera→Name is built and attached to rootKey.
   */
  private static void addChildByPath(DataKey rootKey, String attributeName, String value) {
    String[] names = attributeName.split("/");
    if(names.length == 1) {
      rootKey.addChild(new DataKey(names[0], value));
    }
    else {
      // Everything before the last slash is the parent path, and everything after it is the leaf
      // name.
      DataKey[] parents = rootKey.getChildrenWithPath(attributeName.substring(0, attributeName.lastIndexOf("/")));
      if(parents!=null && parents.length>0) {
        DataKey parentKey = parents[0];
        String childName = attributeName.substring(attributeName.lastIndexOf("/")+1, attributeName.length());
        parentKey.addChild(new DataKey(childName, value));
      }
      else {
        DataKey currentStartKey = null;
        DataKey currentKey = null;
        for(int j=0; j<names.length; j++) {
          String name = names[j];
          // Only the last segment carries the value, and the intermediate keys get an empty
          // string.
          DataKey childKey = new DataKey(name, j == names.length-1 ? value : "");
          if(currentStartKey==null) {
            currentStartKey = childKey;
          }
          else {
            currentKey.addChild(childKey);
          }
          currentKey = childKey;
        }
        if(currentStartKey!=null) {
          rootKey.addChild(currentStartKey);
        }
      }
    }
  }

  /**
   * Constants are written in the order the config lists them. A constant the detection object
   * lacks still gets a key with an empty value, so every Annotation has the same constant keys.
   */
  private static void addConstants(PixelDetectionObject detectionObjects, ImagePixelConfig config, DataKey rootKey) {
    LinkedHashMap<String, Object> constantsMap = detectionObjects.getConstants();
    ArrayList<String> configConstantsName = config.getConstants();
    for(int i=0; i<configConstantsName.size(); i++) {
      String constantName = configConstantsName.get(i);
      Object value = constantsMap.get(constantName);
      String valueStr = "";
      if(value!=null) {
        valueStr = value.toString();
      }
      addChildByPath(rootKey, constantName, valueStr);
    }
  }

  /**
   * Wraps one detection object as an "Object" key. The values must be index-aligned with names,
   * which holds because normalizeAttributes builds them from the same array.
   */
  private static DataKey buildObjectKey(String[] names, String[] values) {
    DataKey objectKey = new DataKey("Object", "");
    for(int i=0; i<names.length; i++) {
      String attributeName = names[i];
      String value = values[i];
      String valueStr = "";
      if(value!=null) {
        valueStr = value;
      }
      addChildByPath(objectKey, attributeName, valueStr);
    }
    return objectKey;
  }

  /**
   * Writes the import properties file first and then the XML, after deleting any existing copies
   * of both. The properties name "Annotation" as the main element and "Object" as the element,
   * matching the keys built by the XML export.
   */
  private static void writeXml(File xmlFile, ImagePixelConfig config, String[] names, DataKey rootKey) {
    try {
      if(xmlFile.isFile() && xmlFile.exists()) {
        Files.deleteFile(xmlFile, false);
      }
      File importConfigFile;
      // The companion properties file's location is derived from the XML file by
      // PixelGenericImport, so the two always travel together.
      if((importConfigFile = PixelGenericImport.getImportFile2(xmlFile)).exists()) {
        Files.deleteFile(importConfigFile, false);
      }
      ImagePixelConfig c = config;
      Properties importConfig = new Properties();
      importConfig.setProperty("MainElement", "Annotation");
      importConfig.setProperty("Element", "Object");
      int counter=1;
      for(int i=0; i<names.length; i++) {
        String name = names[i];
        // These two names are skipped so that an attribute with the same name cannot overwrite the
        // fixed element properties set above.
        if(name.equals("MainElement") || name.equals("Element")) {
          continue;
        }
        else if(name.equals(fileNameAttribute)) {
          importConfig.setProperty(name, name);
        }
        else if(name.equals(cameraNameAttribute)) {
          importConfig.setProperty(name, name);
        }
        else if(name.equals("PixelMinX")) {
          importConfig.setProperty(name, name);
        }
        else if(name.equals("PixelMinY")) {
          importConfig.setProperty(name, name);
        }
        else if(name.equals("PixelMaxX")) {
          importConfig.setProperty(name, name);
        }
        else if(name.equals("PixelMaxY")) {
          importConfig.setProperty(name, name);
        }
        else if(name.equals("PixelX")) {
          importConfig.setProperty(name, name);
        }
        else if(name.equals("PixelY")) {
          importConfig.setProperty(name, name);
        }
        else {
          // Any other column is numbered from 1 in column order, for example names [FileName,
          // Score, Label] give Attribute1=Score and Attribute2=Label.
          importConfig.setProperty("Attribute" + counter, name);
          counter++;
        }
      }
      ArrayList<String> constants = c.getConstants();
      for(int i=0; i<constants.size(); i++) {
        // Constant keys are numbered from 0, unlike the Attribute keys, which start at 1.
        importConfig.setProperty("Constant" + i, constants.get(i));
      }
      // If this call or the XML write throws, the error is only printed.
      Resources.setProperties(importConfigFile.getAbsolutePath(), importConfig, "Orbit Image Annotations Export");
      DataKeyStore.writeFile2(xmlFile.getAbsolutePath(), "Export Image Annotations", rootKey);
    }
    catch(Exception e) {
      Message.printError("ImagePixelExport", e, "Error while write XML file.");
    }
  }

  /**
   * Exports only rectangles and coordinates; lines and areas are not written. Each item yields up
   * to two "Annotation" keys holding its constants and one "Object" child per detection. The
   * return value is the number of Object keys, or -1 under the same failure rules as the CSV
   * export.
   */
  protected static int exportAllPixelObjectsFilesToXML(Project project, String xmlPath, ArrayList<ImageAnnotationItem> items) {
    if(xmlPath==null) {
      return -1;
    }
    try {
      File xmlFile = new File(xmlPath);
      File containingDirectory = xmlFile.getParentFile();
      if(!containingDirectory.exists()) {
        return -1;
      }
      boolean absolutePixels = MappingUtil.absolutePixelValues(project.getProjectDirectory(), true);
      Message.print("ImagePixelExport", "Absolute pixel values? --> " + absolutePixels);
      Dimension sourceImageSize = null;
      if(!absolutePixels) { //we need normalized values, so we need the size of the source image...
        sourceImageSize = project.getOriginalImageSize();
      }
      // The config is read once, from the first item that has pixel objects, and the same config
      // serves every item and both files.
      ImagePixelConfig config = null;
      String[] attributesNames = null;
      String[] coordinatesNames = null;
      // Two separate roots, one per output file, with the same element name.
      DataKey annotationsForAttributesKey = new DataKey("Annotations", "");
      DataKey annotationsForCoordinatesKey = new DataKey("Annotations", "");
      int totalObjects = 0;
      for(int p=0; p<items.size(); p++) {
        ImageAnnotationItem item;
        if((item = items.get(p)).hasPixelObjects()) {
          String orbitFileName = item.getOrbitFileName();
          String orbitCameraName = item.getOrbitCameraName();
          String imageFilePath = item.getImagePath();
          if(config==null) {
            config = PixelsManager.findImagePixelConfig(imageFilePath);
          }
          Dimension imageSize = null;
          if(!absolutePixels) {
            if(sourceImageSize!=null) {
              imageSize = sourceImageSize;
            }
            else { //fall back to the size read from the image file
              imageSize = ImageUtil.getImageSize(imageFilePath);
            }
          }
          PixelDetectionObject detectionObjects;
          if((detectionObjects = ImagePixelReader.findPixelDetectionObject(false, orbitFileName, orbitCameraName, imageFilePath, item.getImageCoordinate(), true)) != null) {
            PixelDetectionRectangle[] pixelRectangles;
            // Requiring a non-empty array keeps empty Annotation keys out of the file.
            if((pixelRectangles = detectionObjects.getPixelRectangles()) != null && pixelRectangles.length>0) {
              DataKey annotationKey = new DataKey("Annotation", "");
              // The constants are added before the objects, so they come first among the
              // Annotation's children.
              addConstants(detectionObjects, config, annotationKey);
              for(int i=0; i<pixelRectangles.length; i++) {
                PixelDetectionRectangle rectangle = pixelRectangles[i];
                if(attributesNames==null) {
                  attributesNames = attributeNames(rectangle.getAttributes());
                }
                String[] values = normalizeAttributes(attributesNames, rectangle.getAttributes(), imageSize);
                DataKey objectKey = buildObjectKey(attributesNames, values);
                annotationKey.addChild(objectKey);
                totalObjects++;
              }
              annotationsForAttributesKey.addChild(annotationKey);
            }
            PixelDetectionCoordinate[] pixelCoordinates;
            if((pixelCoordinates = detectionObjects.getPixelCoordinates()) != null && pixelCoordinates.length>0) {
              DataKey annotationKey = new DataKey("Annotation", "");
              addConstants(detectionObjects, config, annotationKey);
              for(int i=0; i<pixelCoordinates.length; i++) {
                PixelDetectionCoordinate coord = pixelCoordinates[i];
                if(coordinatesNames==null) {
                  coordinatesNames = attributeNames(coord.getAttributes());
                }
                String[] values = normalizeAttributes(coordinatesNames, coord.getAttributes(), imageSize);
                DataKey objectKey = buildObjectKey(coordinatesNames, values);
                annotationKey.addChild(objectKey);
                totalObjects++;
              }
              annotationsForCoordinatesKey.addChild(annotationKey);
            }
          }
        }
      }
      String baseName = FileSystem.getName(xmlPath, false);
      String dateStr = timestampFormat.format(new Date());
      // This counts Annotation children, one per item that had rectangles, not the number of
      // objects.
      if(annotationsForAttributesKey.getChildCount()>0) {
        File fileForObjects = new File(containingDirectory, baseName+"_boxes_"+dateStr+".xml");
        // The names passed here are the rectangles' columns and become the boxes file's import
        // properties.
        writeXml(fileForObjects, config, attributesNames, annotationsForAttributesKey);
      }
      if(annotationsForCoordinatesKey.getChildCount()>0) {
        File fileForCoordinates = new File(containingDirectory, baseName+"_coordinates_"+dateStr+".xml");
        writeXml(fileForCoordinates, config, coordinatesNames, annotationsForCoordinatesKey);
      }
      return totalObjects;
    }
    catch(Exception e) {
      Message.printError("ImagePixelExport", e, "Error while export to XML.");
    }
    return -1;
  }
}
