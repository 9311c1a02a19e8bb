package com.torvibex.app.orbit.oid;

import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.tool.image.database.OrbitImageDatabase;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.io.IOException;

/** Tool that creates a multi-resolution OID from a source image file or an OID
    file */

public final class MRMaker
{
    /** Constructor */

    public MRMaker()
    {}



    /** Creates a muli-resolution from oidPath, with ratio as reduction factor */

    public final int make(I_OrbitClient orbit,
        String oidPath,
        int ratio,
        int imageSize,
        String renamePath,
        String imagePropertiesGroup,
        boolean reCompute,
        ProgressMonitor monitor)
    throws Exception
    {
        // Delegates with no folder or file prefix.
        return make(orbit,
            oidPath,
            ratio,
            imageSize,
            renamePath,
            imagePropertiesGroup,
            null,
            null,
            reCompute,
            monitor);
    }



    /** Creates a muli-resolution from oidPath, with ratio as reduction factor,
        the images and OID files will be named with the prefix */

    public final int make(I_OrbitClient orbit,
        String oidPath,
        int ratio,
        int imageSize,
        String renamePath,
        String imagePropertiesGroup,
        String prefixFolder,
        String prefixFile,
        boolean reCompute,
        ProgressMonitor monitor)
    throws Exception
    {
        Message.print("MRMaker", "Making multi-resolution of '" + oidPath + "'");

        // prefixFile is not defaulted here, because ImageCoverageMaker turns a null prefix into an
        // empty one.
        if (prefixFolder == null) {
            prefixFolder = "";
        }



        // Get the parent and root path

        final File oidFile;

        // A missing source throws rather than returning a code.
        if (!(oidFile = new File(oidPath)).exists())
        {
            throw new RuntimeException("MRMaker : File '" + oidPath + "' not found");
        }

        int level = 0;

        String currentOIDPath;

        String root;

        // Is the main file an OID ?

        final boolean fromOID = oidPath.toLowerCase().endsWith(".oid");

        // There are three source modes: an .oid file, a directory or a single image file. The last
        // two first build level 0 with OIDMaker as root/renamePath.0.oid.
        if (fromOID)
        {
            // From OID file

            root = oidFile.getParent();

            currentOIDPath = oidPath;
        }

        // From image folder

        else if (new File(oidPath).isDirectory())
        {

            root = oidPath;

            currentOIDPath = new File(root, renamePath + "." + level + ".oid").getPath();

            String mosaicPath = currentOIDPath;

            Message.print("MRMaker", "Analyzing source images");

            if (!OIDMaker.make(root, mosaicPath))
            {
                Message.printWarning("MRMaker", "Multiresultion found no source images");

                // Return code 1 means no source images were found.
                return 1;
            }
        }

        // From image file

        else
        {

            root = new File(oidPath).getParent();

            currentOIDPath = new File(root, renamePath + "." + level + ".oid").getPath();

            String mosaicPath = currentOIDPath;

            Message.print("MRMaker", "Analyzing source images");

            if (!OIDMaker.make(oidPath, mosaicPath))
            {
                Message.printWarning("MRMaker", "Multiresultion found no source images");

                return 1;
            }
        }

        // This is the caller's file in OID mode, and the generated level-0 file otherwise.
        final String originalOIDPath = currentOIDPath;



        // Get oid info

        final double[] bounds = OrbitImageDatabase.getOIDBounds(currentOIDPath);

        final double width = bounds[2] - bounds[0];

        final double height = bounds[3] - bounds[1];



        // Get the pixel size

        Message.print("MRMaker", "Source images have bounds from (" + bounds[0] + "," + bounds[1] + ") to (" + bounds[2] + "," + bounds[3] + ")");

        final double pixelSize = OrbitImageDatabase.getOIDPixelSize(currentOIDPath);

        Message.print("MRMaker", "Source (average) pixel size is " + pixelSize);

        // This is the ground size of one output pixel at the current level, and each tile spans it
        // times imageSize. For example, pixelSize 0.5 with ratio 2 gives 1.0 at level 1, then 2.0
        // at level 2.
        double tileSize = pixelSize * ratio;



        // Use multiresolution from that current one

        while (true)
        {

            // Make mr

            Message.print("MRMaker", "Making level " + ++level);



            if (monitor != null)
            {
                monitor.newTask("Multiresolution level " + level, 0, 1);
            }



            // Create the output dir

            final String outputDirPath = new File(root, prefixFolder + "mr" + level).getPath();

            final File outputDir;

            // An existing mrN folder is reused, but a plain file with that name aborts.
            if ((outputDir = new File(outputDirPath)).exists())
            {
                if (!outputDir.isDirectory())
                {

                    // If the folder already exists, it must be a directory

                    throw new RuntimeException("MRMaker : Unable to create target directory '" + outputDirPath + "'");
                }
            }

            else if (!outputDir.mkdirs())
            {
                throw new RuntimeException("MRMaker : Unable to create target directory '" + outputDirPath + "'");
            }



            // Set the names

            String mrOIDName = new File(root, renamePath + "." + (level - 1) + ".oid").getPath();

            // Each level is built from the one before. In OID mode level 0 is the caller's file,
            // not renamePath.0.oid.
            if (level == 1)
            {

                // Use the source OID for the first level

                if (fromOID)
                {
                    mrOIDName = originalOIDPath;
                }
            }

            // The level is written to root/renamePath.N.oid. Its images are listed under the ROOT
            // "<FILEPARENT>/" + prefixFolder + "mrN/", which removeMultiResolution resolves
            // against the OID folder.
            final String mrOIDPath = new File(root, renamePath + "." + level + ".oid").getPath();



            // Make the image coverage of this level

            int returnCode = new ImageCoverageMaker().make(
                orbit,
                mrOIDName,
                false,
                tileSize * imageSize,
                imageSize,
                mrOIDPath,
                "<FILEPARENT>/" + prefixFolder + "mr" + level + "/",
                outputDirPath,
                imagePropertiesGroup,
                prefixFile,
                monitor);



            // If the process was interrupted, leave

            if (returnCode == ImageCoverageMaker.INTERRUPTED)
            {
                // Return code 2 means interrupted. The levels made so far stay on disk and no main
                // OID is written.
                return 2;
            }



            // If the return code is not success

            else if (returnCode != ImageCoverageMaker.SUCCESS)
            {

                // Drop the failed level

                level--;

                // A failed level, for example one with every tile empty, is not counted, so level
                // holds the number of completed levels.
                break;
            }



       

            // If the resolution is sufficiently small

            if ((Math.ceil(width / tileSize) <= 10) || (Math.ceil(height / tileSize) <= 10))
            {
                // width / tileSize is the extent in pixels at this level. Making stops once either
                // axis is 10 pixels or fewer; for example, 5000 over 500 gives 10.
                break;
            }

            // Stop when the tile count fits in the image size, at most 256

            final int maxTileCount = Math.min(256, imageSize);

            // Making also stops once both axes fit within min(256, imageSize) pixels. With
            // imageSize 512 the limit is 256. Otherwise the pixel size grows by ratio for the next
            // level.
            if ((Math.ceil(width / tileSize) <= maxTileCount) && (Math.ceil(height / tileSize) <= maxTileCount))
            {
                break;
            }



            // Increase the size of the tile

            tileSize *= ratio;
        }



/*---------------------------------------------------------------------------*/



        // Create the main OID file

        Message.print("MRMaker", "Making multi-resolution OID");

        // This is a holder only; its children are written. Only the first root of each level file
        // is taken, so the main OID lists level 0 and then each level in order.
        final DataKey superRoot = new DataKey("_ROOT_", "");

        // Get each level

        for (int i = 0, cCount = level + 1; i < cCount; ++i)
        {

            // Get the OID path

            String currentLevelOIDPath = new File(root, renamePath + "." + i + ".oid").getPath();

            // Replace the first level

            if (i == 0)
            {
                // Replace with original oid

                if (fromOID)
                {
                    currentLevelOIDPath = originalOIDPath;
                }
            }



            // Read the key store

            final DataKey[] keys = DataKeyStore.getReadInstance(currentLevelOIDPath).readFromFile(currentLevelOIDPath, currentLevelOIDPath);

            // Add the root to the super root

            superRoot.addChild(keys[0]);
        }



        // Create the main OID

        final String mainOIDName = new File(root, renamePath + ".oid").getPath();

        // The combined OID is root/renamePath.oid.
        DataKeyStore.getWriteInstance(mainOIDName).writeToFile(mainOIDName,
            "Multi-resolution OID",
            superRoot.listChildren());

/*---------------------------------------------------------------------------*/



        // Finalize

        Message.print("MRMaker", "Removing temporary OID files");

        // Per-level files 0..level are removed, except the caller's OID in OID mode, which was
        // never a temporary file.
        for (int i = 0, cCount = level + 1; i < cCount; ++i)
        {

            // Get the OID path

            final String currentLevelOIDPath = new File(root, renamePath + "." + i + ".oid").getPath();


            // Remove the file, but keep the source OID

            if (i != 0 || !fromOID)
            {
                // A failed delete is only logged and does not stop the run.
                boolean success = new File(currentLevelOIDPath).delete();

                if (success)
                {
                    Message.print("MRMaker", "Successfully removed temporary file '" + currentLevelOIDPath + "'");
                }

                else
                {
                    Message.print("MRMaker", "Unable to remove temporary file '" + currentLevelOIDPath + "'");
                }
            }
        }

        Message.print("MRMaker", "Finished making multi-resolution");



        return 0;
    }



    /** Removes the multi-resolution from an OID file */

    public final void removeMultiResolution(String oidPath)
    throws Exception
    {

        // Get the parent and root path

        final File oidFile;

        // A missing file is a silent no-op.
        if (!(oidFile = new File(oidPath)).exists())
        {

            // File not found

            return;
        }

        final DataKey[] key = DataKeyStore.getReadInstance(oidPath).readFromFile(oidFile.getPath(), oidPath);

        if (key == null)
        {
            return;
        }

        // Not more than one oid

        else if (key.length <= 1)
        {
            // With one root or none there is no multi-resolution, and the file is left untouched.
            return;
        }



        // Multiple OIDs, remove here

        final String oidFolder = new File(oidPath).getParent();

        // The absolute parent is the containment base for deletions. The plain parent replaces
        // <FILEPARENT>.
        final File oidBaseFolder = oidFile.getAbsoluteFile().getParentFile();



        // First one is the original

        final DataKey original = key[0];



        // Then all keys are MRs

        for (int i = 1; i < key.length; ++i)
        {

            // Get the OID path

            final DataKey currentOID = key[i];



            // Verify that this is a FILE key

            if (currentOID.getName().equalsIgnoreCase("FILES") && currentOID.getChildCount() == 1)
            {

                // Get the single child representing the root of all the files

                final DataKey rootTag = currentOID.getChildAt(0);

                // Only entries named FILES with exactly one child are treated as levels. Every
                // entry after the first is dropped when the OID is rewritten.
                final String rootPath = rootTag.getValue();

                String folderPath = null;



                // Process each file

                for (int j = 0; j < rootTag.getChildCount(); ++j)
                {

                    // Get each file

                    final String unsolvedPath = rootPath + rootTag.getChildAt(j).getValue();

                    // For example, ROOT "<FILEPARENT>/mr1/" with FILE "3.png" resolves to
                    // mr1/3.png inside the OID's folder.
                    final String imagePath = Settings.replaceMetaMapping(unsolvedPath, "<FILEPARENT>", oidFolder);

                    // Remove the file

                    final File imageFileToRemove = new File(imagePath);

                    // Paths that resolve outside the OID folder, through ".." or links, are
                    // skipped and not deleted.
                    if (!isInside(oidBaseFolder, imageFileToRemove))
                    {
                        Message.printWarning("MRMaker", "Skipping file '" + imagePath + "' outside of OID folder");

                        continue;
                    }

                    if (folderPath == null)
                    {
                        // The folder of the first deletable file is taken as the level folder.
                        folderPath = imageFileToRemove.getParent();
                    }



                    Message.print("MRMaker", "Removing file '" + imagePath + "'");

                    imageFileToRemove.delete();
                }



                // Delete the folder if empty

                if (folderPath != null)
                {

                    // Get the folder

                    final File folder = new File(folderPath);

                    if (folder.exists() && folder.isDirectory())
                    {

                        // Get the files

                        final File[] files = folder.listFiles();

                        // listFiles returns null on an I/O error; only an existing, empty
                        // directory is removed.
                        if (files != null && files.length == 0)
                        {
                            Message.print("MRMaker", "Deleting directory '" + folderPath + "'");

                            folder.delete();
                        }
                    }
                }
            }
        }



        // Rewrite the original OID

        Message.print("MRMaker", "Rewriting OID '" + oidPath + "'");

        // Only the first root is kept, so the OID again describes the source images alone.
        DataKeyStore.getWriteInstance(oidPath).writeToFile(
            oidFile.getPath(),
            "Non-multi-resolution OID",
            new DataKey[]{original});
    }



    /** Returns whether the file lies within the base folder */

    private static boolean isInside(File base, File file)
    throws IOException
    {
        if (base == null)
        {
            // A null base means no file counts as inside.
            return false;
        }

        // Path.startsWith compares whole name elements, so "/data/oid2" is not inside "/data/oid".
        return file.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath());
    }
}
