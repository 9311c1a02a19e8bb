/*
 * Stores and reads a folder's telco data files through an Orbit client opened when the manager is
 * built. There are two point inputs, input1.ovf and input2.ovf, and numbered volume files named
 * volume<index>.ovf. Imports copy a source data set's point models into a fresh input file, and
 * getTelcoLines pairs every input1 point with every input2 point. Highlight volumes are written as
 * two-point lines with radius, colour and label, then rebuilt on reading. Errors are logged and
 * give null, empty or partial results instead of exceptions. Call close when finished.
 */
package com.torvibex.app.ext.telco.data;

import com.torvibex.app.ext.telco.manager.TelcoManager;
import com.torvibex.app.ext.telco.model.TelcoLine;
import com.torvibex.app.ext.telco.model.TelcoPoint;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.rendergl.HighlightVolume;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.tool.Colors;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;

public class TelcoDataManager {
  /**
   * If create throws, the client stays null; if open throws, it is kept but not opened. Either way
   * the error is only logged. Every later use runs inside a try block that logs any failure.
   */
  private I_OrbitClient client;

  public TelcoDataManager() {
    try {
      client = OrbitClientFactory.create();
      client.open();
    } catch (Exception ex) {
      Message.printError(TelcoDataManager.class.getSimpleName(),
          ex, "Error while open telco data manager.");
    }
  }

  public void close() {
    try {
      client.close();
    } catch (Exception ex) {
      Message.printError(TelcoDataManager.class.getSimpleName(),
          ex, "Error while open telco data manager.");
    }
  }

  private static File getInput1File(File telcoDataFolder) {
    return new File(telcoDataFolder, "input1.ovf");
  }

  private static File getInput2File(File telcoDataFolder) {
    return new File(telcoDataFolder, "input2.ovf");
  }

  /**
   * For example, index 2 gives volume2.ovf in the given folder.
   */
  private static File getVolumeFile(File telcoDataFolder, int index) {
    String filename = "volume" + index + ".ovf";
    return new File(telcoDataFolder, filename);
  }

  /**
   * Looks for an already open data set first and opens it only if none is found. Either way it is
   * closed after counting, so a data set that was already open is closed too. Returns null when
   * the data set cannot be opened or on error.
   */
  private Long getNumberOfObjects(File dataSetFile) {
    try {
      I_DataSet dataSet = client.findDataSet(dataSetFile.getAbsolutePath());
      if (null == dataSet) {
        dataSet = client.openDataSet(dataSetFile.getAbsolutePath());
      }
      if (null == dataSet) {
        return null;
      } else {
        Long numberOfObjects = dataSet.getObjectCount();
        client.closeDataSet(dataSetFile.getAbsolutePath());
        return numberOfObjects;
      }
    } catch (Exception ex) {
      Message.printError(TelcoDataManager.class.getSimpleName(),
          ex, "Error while getting number of objects.");
    }

    return null;
  }

  /**
   * A data set is the main file plus optional companion files with the ord and olg extensions. All
   * three are removed so that a rewrite starts from nothing. The results of the delete calls are
   * not checked.
   */
  private static void deleteDataSetFiles(File dataSetFile) {
    String fileName = dataSetFile.getAbsolutePath();
    dataSetFile.delete();
    File ordFile = new File(Files.replaceExtension(fileName, "ord"));
    if (ordFile.exists()) {
      ordFile.delete();
    }
    File olgFile = new File(Files.replaceExtension(fileName, "olg"));
    if (olgFile.exists()) {
      olgFile.delete();
    }
  }

  /**
   * Copies each point model of the source data set into the data set at dataSetFile. Each model's
   * attributes are replaced with a single id attribute, and the file is then given the source CRS.
   * Models of other spatial object types are dropped.
   */
  private void importModels(I_DataSet dataSet, File dataSetFile,
                            int modelId) {
    try {
      if (null != dataSet) {
        int idCount = 1;
        String srs = dataSet.getDataSetDescription().getCRS();
        I_DataSet newDataSet = client.findDataSet(dataSetFile.getAbsolutePath());
        if (null == newDataSet) {
          newDataSet = client.openDataSet(dataSetFile.getAbsolutePath());
        }
        if (null != newDataSet) {
          ArrayList<Model> newModels = new ArrayList<>();
          Model[] models = dataSet.getModels();
          for (int i = 0; i < models.length; i++) {
            Model model = models[i];
            ModelDefinition modelDefinition = model.getDefinition();
            int type = modelDefinition.getSpatialObjectType();
            // only point models are imported
            if (type == 1) {
              ModelDefinition newModelDefinition = modelDefinition;
              long newModelId = 1;
              ArrayList<AttributeDefinition> attributeDefinitions =
                  new ArrayList<>();
              attributeDefinitions.add(new AttributeDefinition("id", "",
                  8, null));
              AttributeSetDefinition attributeSetDefinition = AttributeSetDefinition.create(
                  AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID,
                  "Attributes", "", attributeDefinitions);
              ArrayList<AttributeSetDefinition> attributeSetDefinitions =
                  new ArrayList<>();
              attributeSetDefinitions.add(attributeSetDefinition);
              String modelName = "Model";
              // The new definition keeps the source coordinate model, object type and geometry. It
              // always gets id 1 and the name Model, and carries only the id attribute set.
              newModelDefinition = ModelDefinition.create2(
                  newModelId,
                  modelName,
                  modelDefinition.getCoordinateModel(),
                  modelDefinition.getSpatialObjectType(),
                  modelDefinition.getSpatialGeometry(),
                  attributeSetDefinitions);

              AttributeSetDefinition attributeSetDefinitionId;
              attributeSetDefinitionId = newModelDefinition.findAttributeSetId(
                  AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID);

              Model newModel = Model.create(newModelDefinition);
              for (int j = 0; j < model.getObjectCount(); j++) {
                SpatialInformationObject siObj = model.getObject(j);
                SpatialObject spatialObject =
                    siObj.getSpatialObject().copy();
                // idCount is not reset per model, so ids carry on across models. With two point
                // models of 3 and 2 objects, the ids are "1" to "3" and then "4" and "5".
                AttributeSet attributeSet = AttributeSet.create(
                    attributeSetDefinitionId, 0L, new Object[]
                        {new String("" + idCount)}, true);
                // Object numbers start again at 1 in each new model, since they come from that
                // model's current object count.
                siObj = SpatialInformationObject.create(
                    newModel.getObjectCount() + 1, spatialObject,
                    attributeSet);
                newModel.addObject(siObj, true);
                idCount++;
              }
              newModels.add(newModel);
            }
          }
          // The data set holds only the models built here. If the source had no point models, it
          // is given an empty model array.
          newDataSet.setModels(newModels.toArray(new Model[0]), true);
          newDataSet.close();
          // The CRS is recorded on the resource only after the data set is closed.
          DataSetCRS.setResourceCRS(dataSetFile.getAbsolutePath(), srs);
        }
      }
    } catch (Exception ex) {
      Message.printError(TelcoDataManager.class.getSimpleName(),
          ex, "Error while getting number of objects.");
    }
  }

  /**
   * Reads model 1 of the file as points. For each object it takes the id attribute and the first
   * coordinate of its point, tagged with the data set's CRS. A missing file gives an empty list,
   * and on error the points read so far are returned.
   */
  private ArrayList<TelcoPoint> readTelcoPoints(File dataSetFile) {
    ArrayList<TelcoPoint> telcoPoints = new ArrayList<>();
    try {
      if (!dataSetFile.exists()) {
        return telcoPoints;
      }
      I_DataSet dataSet = client.findDataSet(dataSetFile.getAbsolutePath());
      if (null == dataSet) {
        dataSet = client.openDataSet(dataSetFile.getAbsolutePath());
      }
      if (null != dataSet) {
        String crs = dataSet.getDataSetDescription().getCRS();
        Model model = dataSet.getModel(1L);
        ModelDefinition modelDefinition = model.getDefinition();
        for (int i = 0; i < model.getObjectCount(); i++) {
          SpatialInformationObject siObj = model.getObject(i);
          String id = (String) siObj.getAttribute(modelDefinition,
              "Attributes",
              "id");
          // The cast expects every object in model 1 to be a point. Any other object throws, which
          // ends the loop with the points collected up to then.
          SpatialPoint spatialObject = (SpatialPoint)
              siObj.getSpatialObject();
          Coordinate coordinate = spatialObject.getCoordinate(0);
          CRSCoordinate crsCoordinate = new CRSCoordinate(crs, coordinate);
          telcoPoints.add(new TelcoPoint(id, crsCoordinate));
        }
        client.closeDataSet(dataSetFile.getAbsolutePath());
      }
    } catch (Exception ex) {
      Message.printError(TelcoDataManager.class.getSimpleName(),
          ex, "Error while getting telco points.");
    }
    return telcoPoints;
  }

  public static boolean hasInput1File(File telcoDataFolder) {
    return getInput1File(telcoDataFolder).exists();
  }

  /**
   * A null source leaves any existing input1 file untouched. Otherwise the old file and its
   * companions are deleted before the import, so no earlier objects remain.
   */
  public void importInput1(File telcoDataFolder, I_DataSet dataSet) {
    if (null == dataSet) {
      return;
    }
    File dataSetFile = getInput1File(telcoDataFolder);
    if (dataSetFile.exists()) {
      deleteDataSetFiles(dataSetFile);
    }
    importModels(dataSet, dataSetFile, 1);

  }

  /**
   * Null means either that there is no input file or that the count could not be read.
   */
  public Long getNumberOfObjectsInput1(File telcoDataFolder) {
    File dataSetFile = getInput1File(telcoDataFolder);
    if (!dataSetFile.exists()) {
      return null;
    }
    return getNumberOfObjects(dataSetFile);
  }

  public static boolean hasInput2File(File telcoDataFolder) {
    return getInput2File(telcoDataFolder).exists();
  }

  /**
   * Same steps as importInput1, but aimed at the input2 file.
   */
  public void importInput2(File telcoDataFolder, I_DataSet dataSet) {
    if (null == dataSet) {
      return;
    }
    File dataSetFile = getInput2File(telcoDataFolder);
    if (dataSetFile.exists()) {
      deleteDataSetFiles(dataSetFile);
    }
    importModels(dataSet, dataSetFile, 1);

  }

  public Long getNumberOfObjectsInput2(File telcoDataFolder) {
    File dataSetFile = getInput2File(telcoDataFolder);
    if (!dataSetFile.exists()) {
      return null;
    }
    return getNumberOfObjects(dataSetFile);
  }

  /**
   * Every input1 point is paired with every input2 point, ordered by the input1 point first, so 3
   * and 4 points give 12 lines. The line id is the two point ids joined with nothing between: ids
   * "2" and "5" give "25". If either input is missing or empty, the list is empty.
   */
  public ArrayList<TelcoLine> getTelcoLines(File telcoDataFolder) {
    ArrayList<TelcoLine> telcoLines = new ArrayList<>();
    ArrayList<TelcoPoint> telcoPoints1 = readTelcoPoints(
        getInput1File(telcoDataFolder));
    ArrayList<TelcoPoint> telcoPoints2 = readTelcoPoints(
        getInput2File(telcoDataFolder));
    for (int i = 0; i < telcoPoints1.size(); i++) {
      TelcoPoint telcoPoint1 = telcoPoints1.get(i);
      CRSCoordinate point1 = telcoPoint1.getPoint();
      for (int j = 0; j < telcoPoints2.size(); j++) {
        TelcoPoint telcoPoint2 = telcoPoints2.get(j);
        CRSCoordinate point2 = telcoPoint2.getPoint();
        String id = telcoPoint1.getId() + telcoPoint2.getId();
        telcoLines.add(new TelcoLine(id, point1, point2));
      }
    }
    return telcoLines;
  }

  /**
   * Rewrites volume<index>.ovf. The old file is always deleted first, so passing null only removes
   * it, while an empty list writes a data set with one empty model.
   */
  public void saveHighlightVolumes(File telcoDataFolder,
                                   int index,
                                   ArrayList<HighlightVolume> volumes) {
    try {
      File dataSetFile = getVolumeFile(telcoDataFolder, index);
      if (dataSetFile.exists()) {
        deleteDataSetFiles(dataSetFile);
      }
      if (null == volumes) {
        return;
      }
      I_DataSet dataSet = client.findDataSet(dataSetFile.getAbsolutePath());
      if (null == dataSet) {
        dataSet = client.openDataSet(dataSetFile.getAbsolutePath());
      }
      if (null != dataSet) {
        long id = 1;

        ArrayList<AttributeDefinition> attributeDefinitions =
            new ArrayList<>();
        // The attribute order of radius, colour and label must match the value array built for
        // each volume below and the names read back in getHighlightVolumes.
        attributeDefinitions.add(new AttributeDefinition("radius", "",
            7, null));
        attributeDefinitions.add(new AttributeDefinition("color", "",
            8, null));
        attributeDefinitions.add(new AttributeDefinition("label", "",
            8, null));
        AttributeSetDefinition attributeSetDefinition =
            AttributeSetDefinition.create(
                AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID,
                "Attributes", "", attributeDefinitions);

        ArrayList<AttributeSetDefinition> attributeSetDefinitions =
            new ArrayList<>();
        attributeSetDefinitions.add(attributeSetDefinition);

        ModelDefinition modelDefinition = ModelDefinition.create2(
            id,
            "Model",
            CoordinateModel.CM_3D,
            5,
            1,
            attributeSetDefinitions);

        AttributeSetDefinition attributeSetDefinitionId =
            modelDefinition.findAttributeSetId(
                AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID);
        Model model = Model.create(modelDefinition);
        for (int i = 0; i < volumes.size(); i++) {
          HighlightVolume volume = volumes.get(i);
          CRSCoordinate crsCoordinate0 = volume.getPoint0();
          CRSCoordinate crsCoordinate1 = volume.getPoint1();
          // Endpoints are converted to MeasureManager.INTERN_CRS before they are stored, and that
          // CRS is set on the file after closing. getHighlightVolumes relies on this when it wraps
          // the raw coordinates in that CRS.
          Coordinate coordinate0 = crsCoordinate0.transformTo(
              MeasureManager.INTERN_CRS).getCoordinate();
          Coordinate coordinate1 = crsCoordinate1.transformTo(
              MeasureManager.INTERN_CRS).getCoordinate();
          SPath path = new SPath(modelDefinition.getCoordinateModel());
          path.moveTo(coordinate0);
          path.lineTo(coordinate1);
          SpatialLine spatialLine = new SpatialLine(path);
          // The colour is stored as text through Colors.toString and turned back into a colour
          // with Colors.parseColor when read.
          AttributeSet attributeSet = AttributeSet.create(
              attributeSetDefinitionId, 0L, new Object[]
                  {volume.getRadius(), Colors.toString(volume.getColor()),
                          volume.getLabel()}, true);
          // Objects are numbered 1, 2, 3 and so on in list order.
          SpatialInformationObject siObj = SpatialInformationObject.create(
              model.getObjectCount() + 1, spatialLine, attributeSet);
          model.addObject(siObj, true);
        }
        dataSet.setModels(new Model[]{model}, true);
        dataSet.close();
        DataSetCRS.setResourceCRS(dataSetFile.getAbsolutePath(),
            MeasureManager.INTERN_CRS);
      }
    } catch (Exception ex) {
      Message.printError(TelcoDataManager.class.getSimpleName(),
          ex, "Error while save highlight volumes.");
    }
  }

  /**
   * Rebuilds the volumes of volume<index>.ovf from model 1. Each line's start is the start of the
   * path's first part, and its end is the end of the last part. A missing file gives an empty
   * list, and on error the volumes built so far are returned.
   */
  public ArrayList<HighlightVolume> getHighlightVolumes(File telcoDataFolder,
                                                        int index) {
    ArrayList<HighlightVolume> highlightVolumes = new ArrayList<>();
    try {
      File dataSetFile = getVolumeFile(telcoDataFolder, index);
      if (dataSetFile.exists()) {
        I_DataSet dataSet = client.findDataSet(dataSetFile.getAbsolutePath());
        if (null == dataSet) {
          dataSet = client.openDataSet(dataSetFile.getAbsolutePath());
        }
        if (null != dataSet) {
          Model model = dataSet.getModel(1L);
          ModelDefinition modelDefinition = model.getDefinition();
          for (int i = 0; i < model.getObjectCount(); i++) {
            SpatialInformationObject siObj = model.getObject(i);
            SpatialLine spatialObject = (SpatialLine) siObj.getSpatialObject();
            CRSCoordinate crsCoordinate0 = new CRSCoordinate(
                MeasureManager.INTERN_CRS,
                spatialObject.getPath().getFirstPart().getStartCoordinate());
            CRSCoordinate crsCoordinate1 = new CRSCoordinate(
                MeasureManager.INTERN_CRS,
                spatialObject.getPath().getLastPart().getEndCoordinate());

            double radius = (Double) siObj.getAttribute(
                modelDefinition, "Attributes",
                "radius");
            String color = (String) siObj.getAttribute(
                modelDefinition, "Attributes",
                "color");
            String label = (String) siObj.getAttribute(
                modelDefinition, "Attributes",
                "label");
            // Volume numbers come from list position, 1-based, and are not read from the file. A
            // colour string that cannot be parsed falls back to TelcoManager.COLOR.
            HighlightVolume highlightVolume = TelcoManager
                .createHighlightVolume(i + 1, crsCoordinate0,
                crsCoordinate1, Colors.parseColor(
                    color, TelcoManager.COLOR),
                radius, label);
            highlightVolumes.add(highlightVolume);
          }
          client.closeDataSet(dataSetFile.getAbsolutePath());

        }
      }
    } catch (Exception ex) {
      Message.printError(TelcoDataManager.class.getSimpleName(),
          ex, "Error while get highlight volumes.");
    }
    return highlightVolumes;
  }
}
