package com.torvibex.app.orbit.dataconvertor;

import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.dataconversion.DataConversion;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.license.LicenseManager;

import java.text.DateFormat;
import java.util.Date;

/**
 * Class for converting datasets with a definition file.
 */
public class DataConvertor {
  /**
   * Creates a DataConvertor instance.
   * @param args Startup arguments.
   */
  public static void main(String[] args) {
    Arguments arguments = new Arguments(args);

    // Check arguments
    if (!arguments.has("file")) {
      // Without -file nothing can run. Exit code 2 marks a usage error, 1 a failed run and 0
      // success.
      System.out.println("Syntax : -file:<CONVERTORFILE> " +
        "[-systempath:<SYSTEMPATH>] [-config:<CONFIGFILE>]");

      System.exit(2);
    }

    // Start convertor
    try {
      // Set default config file
      if (!arguments.has("config")) {
        // Set before Start.init, which applies the arguments. An explicit -config always wins over
        // this default.
        arguments.set("config", "../config/data.ini");
      }

      // Apply arguments
      Start.init(arguments);

      // This is an inhouse tool
      LicenseManager.assertInhouse();

      // Start conversion
      new DataConvertor(arguments.getValue("file"));


      // Close
      try {
        // Holds the process for two seconds after the conversion before exiting. An interrupt only
        // ends the wait early.
        Thread.currentThread().sleep(2000);
      } catch (Exception e) {}

      Start.exit(0);
    } catch (Exception e) {
      // Any failure ends here with exit code 1, including the inhouse license check.
      Message.printError("DataConversion", e,
        "Error during data conversion");

      Start.exit(1);
    }
  }

  /**
   * Runs the conversion.
   * @param convertorFile Conversion definition file.
   * @exception Exception Thrown when the conversion could not be performed.
   */
  public DataConvertor(String convertorFile) throws Exception {
    // *** Display start time ***
    Message.print("DataConversion", "Starting data convertor at " +
      currentTime());

    // *** Open the session ***
    Message.print("DataConversion", "Opening session client");
    // One session serves the whole conversion and is opened before the definition file is read.
    I_OrbitClient sessionClient = OrbitClientFactory.create();
    sessionClient.open();
    try {

    // *** Read the convertor file ***
    Message.print("DataConversion", "Creating data conversion from file '" +
      convertorFile + "'");

    DataConversion dataConversion =
      DataConversion.fromFile(convertorFile);

    // *** Run the convertor ***
    Message.print("DataConversion", "Running data conversion");
    // The conversion runs on the local dataset server of the session opened above. It opens its
    // own datasets and names none, so it is given the server as its group.
    dataConversion.runOperation(sessionClient.getLocalDataSetServer());


    // *** Close the session ***
    } finally {
      Message.print("DataConversion", "Closing session client");
      sessionClient.close();
    }


    // *** Display end time ***
    Message.print("DataConversion", "Finished data conversion at " +
      currentTime());
  }

  /**
   * Returns the current time.
   */
  private static String currentTime() {
    DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
    return dateFormat.format(new Date());
  }
}
