package com.torvibex.app.orbit.dataconvertor;

import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.tool.Files;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.license.LicenseManager;

/**
 * Class for transforming coordinates of all the models in one or more datasets.
 */
public final class DataTransform {
  /**
   * Transforms multiple data sets.
   * @param wildcards Names of the datasets to transform with wildcards.
   * @param coordinateTransform The coordinate transform.
   * @exception Exception Thrown when the dataset coordinates cannot be transformed to the supplied target coordinate reference system.
   */
  private static void transformFiles(String wildcards, CoordinateTransform coordinateTransform) throws Exception {
    // *** Convert all files (or datasets) ***
    String[] dataSetNames = Files.listFiles(wildcards, true);

    // Datasets are transformed one at a time. The first failure stops the rest, and datasets
    // already written keep their new coordinates.
    for (int i = 0; i < dataSetNames.length; i++) {
      transformDatSet(dataSetNames[i], coordinateTransform);
    }
  }

  /**
   * Transforms a dataset.
   * @param dataSetName Name of the dataset to transform.
   * @param coordinateTransform The coordinate transform.
   * @exception Exception Thrown when the dataset coordinates cannot be transformed to the supplied target coordinate reference system.
   */
  private static void transformDatSet(String dataSetName, CoordinateTransform coordinateTransform) throws Exception {
    Message.print("DataTransform", "Transforming '" + dataSetName + "'");


    // *** Open the session ***
    I_OrbitClient orbitClient = OrbitClientFactory.create();
    // Each dataset gets its own session, which is opened and closed here.
    orbitClient.open();
    try {


    // *** Open the dataset ***
    I_DataSet dataSet = orbitClient.openDataSet(dataSetName);


    // *** Transform the models ***
    ModelDefinition[] modelDefinitions = dataSet.getModelDefinitions();
    // All models are transformed in memory first, then written back together in one setModels
    // call.
    Model[] models = new Model[modelDefinitions.length];

    for (int i = 0; i < models.length; i++) {
      models[i] = dataSet.getModel(modelDefinitions[i].getId());
      models[i].transform(coordinateTransform, false);
    }

    dataSet.setModels(models, true);
    } finally {


    // *** Close the session ***
    orbitClient.close();
    }
  }  

  /**
   * Transforms the coordinates of the given datasets.
   * @param args Startup arguments.
   */
  public static void main(String[] args) {
    Arguments arguments = new Arguments(args);
    // Empty defaults mean a missing argument and an empty value fail the same length check.
    String wildcards = arguments.getValue("files", "");
    String inputCRS = arguments.getValue("from", "");
    String outputCRS = arguments.getValue("to", "");

    // Check arguments
    if (wildcards.length() == 0 || inputCRS.length() == 0 || outputCRS.length() == 0) {
      System.out.println("Syntax : -files:filename -from:crs -to:crs");
      System.out.println("Example : datatransform -files:D:\\data\\*.shp -from:4326 -target:31370");

      // Exit code 2 marks a usage error. Start.init has not run yet at this point.
      Start.exit(2);
    }

    // Transform the data sets
    try {
      // Apply arguments
      Start.init(arguments);


      // This is an inhouse tool
      LicenseManager.assertInhouse();


      // *** Create the coordinate transform ***
      CoordinateTransform coordinateTransform = new CRSTransform(inputCRS, outputCRS);


      // *** Transform the data sets ***
      transformFiles(wildcards, coordinateTransform);


      Start.exit(0);
    } catch (Exception e) {
      Message.printError("DataTransform", e, "Error during data transform");

      Start.exit(1);
    }
  }

  /**
   * Only static entry points are used, so no instances are made.
   */
  private DataTransform() {
  }
}
