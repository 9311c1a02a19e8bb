package com.torvibex.orbitx.driver.fme.common;

import COM.safe.fmeobjects.FMEObjects;
import COM.safe.fmeobjects.IFMEDialog;
import COM.safe.fmeobjects.IFMESession;
import COM.safe.fmeobjects.IFMEStringArray;

public final class FMETest
{
  // Runs the FME test
  public static void main(String args[])
  {
    try
    {
      System.out.println("Start of FME test");
      System.out.println("Java " + System.getProperty("java.runtime.version") +
                               " (home is '" + System.getProperty("java.home") + "')");

      // Create FME session
      System.out.println("Creating session");
      IFMESession session = FMEObjects.createSession();

      // Call FME init() function with empty string array.
      System.out.println("Initializing session");
      IFMEStringArray stringArray = session.createStringArray();
      // The session must be initialised before the version queries and the dialog; an empty
      // argument array is passed.
      session.init(stringArray); // Initializes FME environment
      stringArray.dispose();

      // Query version
      String fmeVersion = session.fmeVersion();
      System.out.println("Version : '" + fmeVersion + "'");

      // Query build number
      String fmeBuildNumber = session.fmeBuildNumber();
      System.out.println("Build   : '" + fmeBuildNumber + "'");

      // Query home
      String fmeHome = session.fmeHome();
      System.out.println("Home    : '" + fmeHome + "'");

      // Create dialog
      System.out.println("Creating dialog");
      IFMEDialog dialog = session.createDialog(); // Creates a dialog to get the formats

      // Create string array for the available formats
      IFMEStringArray availableFormats = session.createStringArray();

      // Request available formats from FME
      System.out.println("Requesting available formats");
      dialog.getAvailableFormats(availableFormats);

      // Process available formats
      int formatCount = availableFormats.entries();
      System.out.println("Found " + formatCount + " formats");
      IFMEStringArray formatInfo = session.createStringArray();
      for (int i = 0; i < formatCount; ++i)
      {
        // The listing stops after indices 0 to 20, so at most 21 formats are handled. A skipped
        // NULL format still counts towards this limit.
        if (i > 20)
        {
          System.out.println("...");
          break;
        }//endif

        // Get format
        String formatName = availableFormats.getElement(i);

        // Ignore auxiliary format
        if (formatName.equalsIgnoreCase("NULL"))
          continue;

        // Get format information
        dialog.getFormatInfo(formatName, formatInfo);

        // getFormatInfo refills formatInfo for each format, and elements 0 to 7 are read by
        // position, so it must hold at least eight entries.
        String formatDescription = formatInfo.getElement(0);
        String canRead = formatInfo.getElement(1);
        String canWrite = formatInfo.getElement(2);
        String multipleSchema = formatInfo.getElement(3);
        String multipleFeatureType = formatInfo.getElement(4);
        String ignoreAttributeNames = formatInfo.getElement(5);
        String ignoreGeometry  = formatInfo.getElement(6);
        String ignoreCoordinateSystem = formatInfo.getElement(7);
        System.out.println("formatName : '" + formatName + "'");
      }//endfor
      formatInfo.dispose(); // Throw away the string array
      availableFormats.dispose();
      dialog.dispose(); // Throw away the dialog
      // Each FME object is disposed before the session that created it.
      session.dispose();

      System.out.println("Listed available formats");
      System.out.println("Done");
      System.exit(0);
    } catch (Exception e)
    {
      e.printStackTrace();
      System.out.println("Error");
      // Exit code 1 marks failure and 0 marks success.
      System.exit(1);
    }//endtry
  }
}
