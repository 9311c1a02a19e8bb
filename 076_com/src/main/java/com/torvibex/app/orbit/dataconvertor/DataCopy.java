package com.torvibex.app.orbit.dataconvertor;

import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.operation.CopyDataSetOperation;
import com.torvibex.tool.Files;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.license.LicenseManager;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * Class for copying datasets.
 */
public class DataCopy {
  /**
   * Creates a DataCopy instance.
   * @param args Startup arguments.
   */
  public static void main(String[] args) {
    // With no arguments at all the syntax is printed. Exit code 2 marks a usage error, 1 a failed
    // copy.
    if (args.length == 0) {
      System.out.println("Syntax : -source:dataset -target:dataset");
      System.out.println("Example : datacopy -source:D:\\test.shp -target:D:\\test.ovf");

      System.exit(2);
    }

    try {
      Arguments arguments = new Arguments(args);

      // Set config file
      if (!arguments.has("config")) {
        // Set before Start.init so the default is applied. An explicit -config always wins.
        arguments.set("config", "../config/dataconvertor.ini");
      }

      // Read arguments
      String sourceName = arguments.getValue("source");

      // System.exit is called inside the try, so these usage errors never reach the catch below.
      if (sourceName == null) {
        System.out.println("Missing argument 'source'");
        System.exit(2);
      }

      String targetName = arguments.getValue("target");

      if (targetName == null) {
        System.out.println("Missing argument 'target'");
        System.exit(2);
      }

      // Apply arguments
      Start.init(arguments);

      // This is an inhouse tool
      LicenseManager.assertInhouse();

      // Copy dataset
      new DataCopy(sourceName, targetName, arguments);


      // Close
      Start.exit(0);
    } catch (Exception e) {
      Message.printError("DataCopy", e, "Error during data copying");

      Start.exit(1);
    }
  }

  /**
   * Copies a dataset.
   * @param sourceName Source dataset.
   * @param targetName Target dataset.
   * @param sessionClient Session client to use.
   * @exception Exception Thrown when the dataset could not be copied.
   */
  private static void copyDataSet(String sourceName, String targetName,
    I_OrbitClient sessionClient) throws Exception {

    // *** Open source dataset ***
    sessionClient.openDataSet(sourceName);


    // *** Open target dataset ***
    I_DataSet targetDataSet = sessionClient.openDataSet(targetName);


    // *** Run copy operation ***
    Message.print("DataCopy", "Copying '" + sourceName + "' to '" +
      targetName + "' (new method)");

    // The source was opened in the same session above, and the operation names both datasets.
    targetDataSet.runOperation(new CopyDataSetOperation(sourceName, targetName));
  }

  /**
   * Copies a list of files.
   * @param sourceName Source dataset with one or more wildcards.
   * @param targetName Target dataset with one or more wildcards.
   * @param sessionClient Session client to use.
   * @param arguments Command line arguments.
   * @exception Exception Thrown when the dataset could not be copied.
   */
  private void copyFiles(String sourceName, String targetName,
     I_OrbitClient sessionClient, Arguments arguments) throws Exception {
    // Both flags stay false when arguments is null, as with the two-argument constructor. Only a
    // case-insensitive "true" turns a flag on.
    boolean skipExisting = false;
    boolean exitAfterFirst = false;

    if (arguments != null) {
      String skipExistingFlag = arguments.getValue("skipexisting", "false");
      String exitAfterFirstFlag = arguments.getValue("exitafterfirst", "false");

      skipExisting = skipExistingFlag.equalsIgnoreCase("true");
      exitAfterFirst = exitAfterFirstFlag.equalsIgnoreCase("true");
    }


    // Strip any modifiers after '?'
    String modifiers = "";
    String sourceModifiers = "";
    // Everything from the last '?' is cut off both names before the wildcard check, so "*.ovf?x"
    // becomes "*.ovf".
    int index = sourceName.lastIndexOf('?');

    if (index >= 0) {
      sourceModifiers = sourceName.substring(index);
      sourceName = sourceName.substring(0, index);
    }

    index = targetName.lastIndexOf('?');

    if (index >= 0) {
      modifiers = targetName.substring(index);
      targetName = targetName.substring(0, index);
    }


    // Which files have to be converted ?
    if (!targetName.startsWith("*.")) {
      throw new RuntimeException("DataCopy : The wildcard target name '" +
        targetName + "' should start with '*.'");
    }

    // Only the extension of the target pattern is used, so "*.ovf" gives "ovf". Each target name
    // is its source name with that extension replaced.
    String targetExtension = targetName.substring(2);

    String[] fileNames = Files.listFiles(sourceName, true);
    Message.print("DataCopy", "Converting " + fileNames.length + " files");


    // Convert all files
    for (int i = 0; i < fileNames.length; i++) {
      sourceName = fileNames[i];
      targetName = Files.replaceExtension(sourceName, targetExtension);

      // Skip this file if the flag was set
      if (skipExisting) {
        // Only the local file system is checked. A skipped file does not count for exitafterfirst.
        if (new File(targetName).exists()) {
          Message.print("DataCopy", "Skipping existing target file '" +
            targetName + "'");

          continue;
        }
      }


      // Convert this file
      copyDataSet(sourceName + sourceModifiers, targetName + modifiers, sessionClient);


      // Exit after the first file ?
      if (exitAfterFirst) {
        // Stops after the first file that was actually copied.
        return;
      }

    } //for (int i = 0; i < fileNames.length; i++) {...
  }

  /**
   * Copies a dataset.
   * @param sourceName Source dataset.
   * @param targetName Target dataset.
   * @param arguments Command line arguments.
   * @exception Exception Thrown when the dataset could not be copied.
   */
  public DataCopy(String sourceName, String targetName, Arguments arguments)
    throws Exception {

    // *** Display start time ***
    Message.print("DataCopy", "Starting data copy at " + currentTime());


    // *** Open the session ***
    Message.print("DataCopy", "Opening session client");
    // One session is shared by every file copied in wildcard mode.
    I_OrbitClient sessionClient = OrbitClientFactory.create();
    sessionClient.open();

    try {
      // *** Copy all dataset(s) ***
      Message.print("DataCopy", "Source is '" + sourceName + "'");
      Message.print("DataCopy", "Target is '" + targetName + "'");


      // *** Are file names specified with wildcards ? ***
      if ((sourceName.indexOf("*.") >= 0) && (targetName.indexOf("*.") >= 0)) {
        // Wildcard mode needs "*." in both names. If only one name has it, both are passed to a
        // single copy unchanged.
        copyFiles(sourceName, targetName, sessionClient, arguments);
      }

      // *** Process a single file (or dataset) ***
      else {
        copyDataSet(sourceName, targetName, sessionClient);
      }
    } finally {
      // *** Close the session ***
      Message.print("DataCopy", "Closing session client");
      sessionClient.close();
    }


    // *** Display end time ***
    Message.print("DataCopy", "Finished data conversion at " +
      currentTime());
  }

  /**
   * Copies with no flags, so skipexisting and exitafterfirst are both off.
   */
  public DataCopy(String sourceName, String targetName)
    throws Exception {
    this(sourceName, targetName, null);

  }

  /**
   * Returns the current time.
   */
  private static String currentTime() {
    DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
    return dateFormat.format(new Date());
  }
}
