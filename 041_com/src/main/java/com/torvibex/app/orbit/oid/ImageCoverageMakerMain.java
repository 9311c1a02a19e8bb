/*
 * Command-line entry point that builds one image coverage from settings. It initializes the
 * platform first, because every setting is read through Settings after Start.init. It then
 * requires an in-house license and reads seven required values, each under the key prefixed by the
 * optional "prefix" setting. Finally it opens an orbit client, passes everything to
 * ImageCoverageMaker.make once, closes the client and exits. It exits with status 0 after make
 * returns, whatever code make gives, and with 1 when anything throws.
 */
package com.torvibex.app.orbit.oid;

import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.license.LicenseManager;

/** Main class for the image coverage maker */

public class ImageCoverageMakerMain
{
    /** Prefix key */

    public static final String KEY_PREFIX = "prefix";

    /** Property KEY_DATASETNAME */

    public static final String KEY_DATASETNAME = "datasetname";

    /** Property KEY_SIZE */

    public static final String KEY_SIZE = "size";

    /** Property KEY_IMAGESIZE */

    public static final String KEY_IMAGESIZE = "imagesize";

    /** Property KEY_OIDNAME */

    public static final String KEY_OIDNAME = "oidname";

    /** Property KEY_OIDROOT */

    public static final String KEY_OIDROOT = "oidroot";

    /** Property KEY_OUTPUTPATH */

    public static final String KEY_OUTPUTPATH = "outputpath";

    /** Property KEY_OUTPUTTYPE */

    public static final String KEY_OUTPUTTYPE = "outputtype";




    /** Main method */

    public static void main(String[] args)
    {
        // A single try covers every step: license check, missing settings, number parsing and the
        // coverage run. Any exception from them ends in the one catch below.
        try
        {
            // Initialize the platform

            Start.init(new Arguments(args));



/*---------------------------------------------------------------------------*/



            // Verify license

            LicenseManager.assertInhouse();



/*---------------------------------------------------------------------------*/



            // Get the prefix

            final String prefix = Settings.get(KEY_PREFIX, "");



            // Get the name of the data set

            final String datasetname = Settings.get(prefix + KEY_DATASETNAME);

            // Each key is looked up as prefix + key. With prefix "run1." the name comes from
            // "run1.datasetname", and with the default empty prefix from plain "datasetname". A
            // name ending in ".oid" in any letter case is treated as an OID file and gives all =
            // false; any other name gives true.
            if (datasetname == null)
            {
                // The message shows the bare key, not the prefixed key that was actually looked
                // up.
                throw new RuntimeException("ImageCoverageMakerMain : Unable to find property <" + KEY_DATASETNAME + ">");
            }

            // Is the source a data set or an OID file

            final boolean all = !datasetname.toLowerCase().endsWith(".oid");



            // Get the size

            final String size = Settings.get(prefix + KEY_SIZE);

            // size stays a string until the call, where Double.parseDouble reads it. A non-numeric
            // value such as "abc" throws NumberFormatException there, which the catch handles.
            if (size == null)
            {
                throw new RuntimeException("ImageCoverageMakerMain : Unable to find property <" + KEY_SIZE + ">");
            }

            // Get the image size

            final String imageSize = Settings.get(prefix + KEY_IMAGESIZE);

            // Integer.parseInt reads this at the call, so "256" works but "256.0" throws.
            if (imageSize == null)
            {
                throw new RuntimeException("ImageCoverageMakerMain : Unable to find property <" + KEY_IMAGESIZE + ">");
            }



            // Get the oid name

            final String oidname = Settings.get(prefix + KEY_OIDNAME);

            if (oidname == null)
            {
                throw new RuntimeException("ImageCoverageMakerMain : Unable to find property <" + KEY_OIDNAME + ">");
            }



            // Get the oid root

            final String oidroot = Settings.get(prefix + KEY_OIDROOT);

            if (oidroot == null)
            {
                throw new RuntimeException("ImageCoverageMakerMain : Unable to find property <" + KEY_OIDROOT + ">");
            }





            // Get the output path

            final String outputpath = Settings.get(prefix + KEY_OUTPUTPATH);

            if (outputpath == null)
            {
                throw new RuntimeException("ImageCoverageMakerMain : Unable to find property <" + KEY_OUTPUTPATH + ">");
            }



            // Get the output type

            final String outputtype = Settings.get(prefix + KEY_OUTPUTTYPE);

            if (outputtype == null)
            {
                throw new RuntimeException("ImageCoverageMakerMain : Unable to find property <" + KEY_OUTPUTTYPE + ">");
            }



/*---------------------------------------------------------------------------*/



            // Create the orbit client

            final I_OrbitClient client = OrbitClientFactory.create();

            // The client is opened before make uses it, and closed only after make returns
            // normally.
            client.open();



            // Make the image coverage

            int returnCode = new ImageCoverageMaker().make(
                client,
                datasetname,
                all,
                Double.parseDouble(size),
                Integer.parseInt(imageSize),
                oidname,
                oidroot,
                outputpath,
                outputtype,
                null);



/*---------------------------------------------------------------------------*/



            // Close the client

            client.close();



/*---------------------------------------------------------------------------*/



            // Finalize

            if (returnCode != 0)
            {
                // A non-zero code is only printed; the exit status below stays 0.
                Message.print("ImageCoverageMakerMain", "Returned with status code " + returnCode);
            }

            else
            {
                Message.print("ImageCoverageMakerMain", "Image coverage created successfully");
            }

            Message.print("ImageCoverageMakerMain", "Finished");

            Start.exit(0);
        }



        // Catch any exception

        catch (Exception e)
        {
            // Parsing errors and missing properties also arrive here, so status 1 marks any
            // failure before or during the run.
            Message.printError("ImageCoverageMakerMain", e, "Error while starting the image coverage");

            Start.exit(1);
        }
    }
}
