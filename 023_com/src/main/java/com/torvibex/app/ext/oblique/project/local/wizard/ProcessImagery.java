/*
 * Converts every planar photo of a project into a processed image file, recording one status entry
 * per photo and reporting progress, cancellation and a start, cancel or stop log line. processAll
 * walks each model definition of the project's planar photo dataset block by block. For each photo
 * it asks the project type for the input image name, then for the output name, and writes the
 * output with ImageWriteManager only when the input exists and the output does not. Failures for a
 * single photo are recorded in the status list and processing continues, while errors from the
 * block iterator close it and are rethrown. The class holds only static members and cannot be
 * instantiated.
 */
package com.torvibex.app.ext.oblique.project.local.wizard;

import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.oblique.project.Project;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.photo.GridCorrectedImage;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.WriteStatus;
import com.torvibex.tool.image.images.FileImage;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MBoolean;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.status.Code;
import com.torvibex.tool.status.Status;
import com.torvibex.tool.status.StatusList;

import java.io.File;
import java.util.Properties;

/**
 * Process photos imagery in a project
 */
public final class ProcessImagery {

    /**
     * Codes 1 to 3 mark outcomes that need no action; codes 101 to 106 mark photos that could not
     * be processed or the run being cancelled.
     */
    private static Code processedCode = new Code(1, "Processed oblique image without error");

    private static Code existingCode = new Code(2, "Processed oblique image without error");

    private static Code allProcessedCode = new Code(3, "Processed all oblique images");

    private static Code processFailedCode = new Code(101, "Processed oblique image without error");
    private static Code notFoundCode = new Code(102, "Oblique image not found");
    private static Code invalidFilenameCode = new Code(103, "Invalid oblique image filename");
    private static Code writeErrorCode = new Code(104, "Image file write error");
    private static Code cancelledCode = new Code(105, "Cancelled");
    private static Code multipleFilesCode = new Code(106, "Multiple image files per image");

    /**
     * Constructor
     */
    private ProcessImagery() {
    }

    /**
     * Process all
     * @param subtype Subtype
     * @param statusList Status list
     * @param logName The name of logger
     * @param progress Progress monitor
     * @throws Exception
     */
    public static void processAll (final Project project, final String subtype,
                                   final StatusList statusList, final String logName,
                                   final ProgressMonitor progress) throws Exception {

        // The dataset is requested under the type name "Planar", and the same value later selects
        // the planar processing branch.
        String photoType = "Planar";

        I_DataSet dataSet = project.getPhotoDataSet(photoType);

        {
            // Without a planar dataset the method returns at once, adding no status and writing no
            // log.
            if (dataSet != null) {

                // The object count sets the progress range and the denominator of the progress and
                // log messages.
                long numberOfObjects = dataSet.getObjectCount();
                long count = 0;

                Message.print ("ProcessImagery", "Processing " + numberOfObjects +
                        " photos");

                // Set the task
                if (progress != null) {
                    progress.newTask ("Processing images", 0, numberOfObjects);
                }

                // Ensures the start line is written to the log only once, at the first photo that
                // is actually written.
                boolean logStart = false;

                // These write settings are shared by every image written in this run.
                Properties settings = new Properties();
                settings.setProperty("pixelsize","24");
                settings.setProperty("compression","quality");

                // Process all photos
                {
                    // For all photo model definitions
                    ModelDefinition[] modelDefinitions = dataSet.getModelDefinitions();
                    for (int k = 0, modelDefCount = modelDefinitions.length; k < modelDefCount; k++) {
                        ModelDefinition modelDefinition = modelDefinitions[k];

                        // Every iterator is closed, after its last block, before the early
                        // return on cancel, or when an exception leaves the loop.
                        ModelIterator blockIterator = dataSet.getModel(modelDefinition.getId(), null, true, true,
                                null);

                        try {
                        Model block;
                        // A null block marks the end of the current model definition's objects.
                        while ((block = blockIterator.nextBlock()) != null) {

                            // For all photo objects in the block
                            for (int i = 0; i < block.getObjectCount(); i++) {

                                SpatialInformationObject obj = block.getObject(i);
                                // The wrapper binds the object to its dataset and model
                                // definition, which the project needs to resolve the photo id and
                                // file names.
                                ObjectWrapper photoObject = new
                                        ObjectWrapper(dataSet, modelDefinition, obj);

                                String photoId = project.getPhotoId(photoObject);
                                boolean written = false;

                                try {
                                    if (photoType.equalsIgnoreCase("Planar")) {

                                        // Filled by the project type's lookup; when set to true
                                        // the photo is treated as already processed and skipped.
                                        MBoolean existingFile = new MBoolean (false);

                                        String [] fileNames =
                                                project.getType().getPhotoImageFileNames(photoObject,
                                                        true, false, existingFile);

                                        if (fileNames != null && fileNames.length != 0) {

                                            // A photo resolving to more than one image file is
                                            // recorded as an error and skipped, since only a
                                            // single input can be converted.
                                            if (fileNames.length != 1) {

                                                Message.print ("ProcessImagery",
                                                        "Multiple image files for planar photo '" +
                                                                photoId + "'");

                                                statusList.add(new Status(multipleFilesCode,
                                                        "Photo: " + photoId));

                                            } else {

                                                String fileName = fileNames[0];
                                                // Backslashes are turned into forward slashes so the
                                                // logged path and the File built from it use one
                                                // separator.
                                                fileName = fileName.replace('\\', '/');

                                                if (existingFile.get()) {

                                                    Message.print("ProcessImagery", "Existing processed file '" +
                                                            fileName + "' for planar photo '" + photoId + "'");
                                                    statusList.add(new Status (existingCode, "Photo: " + photoId));

                                                } else {

                                                    // Input file
                                                    File file = new File(fileName);

                                                    if (!file.exists()) {

                                                        Message.print("ProcessImagery", "Image file '" + fileName +
                                                                "' not found planar photo '" + photoId + "'");
                                                        statusList.add(new Status(notFoundCode, "Photo: " + photoId));

                                                    } else {

                                                        String inputFileName = fileName;

                                                        // The second lookup, with its third argument set to
                                                        // true, gives the path the processed image is
                                                        // written to.
                                                        fileNames = project.getType().getPhotoImageFileNames(
                                                                photoObject, true, true, new MBoolean(false));

                                                        fileName = fileNames[0];

                                                        // Output file
                                                        file = new File(fileName);

                                                        // An existing output is kept and recorded as already
                                                        // processed, so a rerun after a cancel only writes
                                                        // the photos still missing.
                                                        if (file.exists()) {

                                                            Message.print ("ProcessImagery", "Existing processed file '" +
                                                                    fileName + "' for planar photo '" + photoId + "'");
                                                            statusList.add(new Status(existingCode, "Photo: " + photoId));

                                                        } else {

                                                            File dir = file.getParentFile();

                                                            // The output folder is created on demand before
                                                            // writing.
                                                            if (!dir.exists()) {
                                                                dir.mkdirs();
                                                            }

                                                            StandardImage image;

                                                            // The "visionmap" subtype reads its input as a
                                                            // grid-corrected image; any other subtype reads the
                                                            // file directly.
                                                            if (subtype.equals("visionmap")) {

                                                                image = new GridCorrectedImage(inputFileName);

                                                            } else {

                                                                image = new FileImage(inputFileName);
                                                            }

                                                            WriteStatus ws = ImageWriteManager.write (file.getPath(), image,
                                                                    settings, null);

                                                            // Only a non-null status with a nonzero error code
                                                            // counts as a failure; a null status is treated as a
                                                            // successful write.
                                                            if (ws != null && ws.getErrorCode() != 0) {

                                                                Message.print ("ProcessImagery",
                                                                        "Failed to write file '" + fileName +
                                                                                "' for planar photo '" + photoId + "'");

                                                                statusList.add(new Status(writeErrorCode,
                                                                        "Photo: " + photoId + ", " +
                                                                        "WriteStatus: " + ws));

                                                            } else {

                                                                Message.print ("ProcessImagery",
                                                                        "Processed planar photo '" + photoId + "' and " +
                                                                                "subtype '" + subtype + "'");

                                                                statusList.add(new Status(processedCode,
                                                                        "Photo: " + photoId));

                                                                // Only a fresh write sets this flag; existing,
                                                                // missing and failed photos never trigger the start
                                                                // log line.
                                                                written = true;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } else {

                                            Message.print ("ProcessImagery", "No filename for " +
                                                    "planar photo '" + photoId + "'");

                                            statusList.add(new Status(notFoundCode, "Photo: " + photoId));
                                        }

                                        // Log
                                        if (written && !logStart) {
                                            logStart = true;
                                            MappingUtil.writeProcessImageLogObject (project.getProjectDirectory(),
                                                    logName, numberOfObjects + "", count + "", "start processing");
                                        }
                                    }
                                } catch (Exception ex) {

                                    Message.printError("ProcessImagery", ex,
                                            "Error while processing photo '" + photoId + "'");

                                    statusList.add(new Status(processFailedCode,
                                            "Photo: " + photoId + "," +
                                            ex.getMessage()));
                                }

                                // Progress job
                                boolean cancel;

                                // Cancellation is checked after each photo, whatever its outcome,
                                // and is only possible when a progress monitor was given.
                                if (progress != null && progress.shouldCancel()) {
                                    cancel = true;
                                } else {
                                    cancel = false;
                                }

                                if (cancel) {

                                    // The cancel log records count before it is incremented; with
                                    // a cancel seen on the third photo, count is 2.
                                    MappingUtil.writeProcessImageLogObject (project.getProjectDirectory(), logName,
                                            numberOfObjects + "", count + "", "cancel processing");

                                    // Close opened block
                                    blockIterator.close();

                                    Message.printWarning("ProcessImagery", "Processing cancelled by user");

                                    statusList.add(new Status(cancelledCode,
                                            "Processing cancelled by user"));

                                    // A cancelled run ends without the stop log line, the
                                    // all-processed status or finishTask on the progress monitor.
                                    return;

                                } else {

                                    // count includes photos that were skipped or failed, so it
                                    // tracks position in the dataset rather than images written.
                                    count++;

                                    if (progress != null) {
                                        progress.positionWithMessage (count, "Processed images " +
                                                count + "/" + numberOfObjects);
                                    }

                                    Message.print("ProcessImagery", "Processed photo " + count + "/" +
                                            numberOfObjects);
                                }
                            }
                        }
                        } catch (Exception e) {
                            // Exceptions raised outside the per-photo handler, for example by
                            // nextBlock, close the iterator before propagating.
                            blockIterator.close();
                            throw e;
                        }

                        // Normal completion of a model definition closes its iterator before the
                        // next definition opens its own.
                        blockIterator.close();
                    }
                }

                // Reached only when every block of every model definition was visited without
                // cancelling; count then equals the number of photos visited.
                MappingUtil.writeProcessImageLogObject (project.getProjectDirectory(), logName,
                        numberOfObjects + "", count + "", "stop processing");

                Message.print ("ProcessImagery", "Processed all photo images");

                statusList.add(new Status(allProcessedCode,
                        "Processed all photo images"));

                // Progress job
                if (progress != null) {
                    progress.finishTask();
                }
            }
        }
    }
}
