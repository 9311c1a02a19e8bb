package com.torvibex.app.ext.consolidation.execute;

import com.torvibex.app.ext.mapping.util.CreateGeoreferenceFile;
import com.torvibex.app.ext.mapping.util.GeoreferenceObject;
import com.torvibex.app.ext.panorama.util.consolidation.ConsolidatedDataSet;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.photo.project.PhotoAttributes;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustments;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the consolidated trajectory of a Mapping Resource: the trajectory points in removed
 * segments go, those in adjusted segments are moved by the adjustment at their GPS time (and the
 * offsets recorded in their TA-DX/DY/DZ attributes); with a georeference, all points are then
 * transformed by it.
 */
public final class ExecuteAllTrajectories {

    private final TAdjustments adjustments;
    private final GeoreferenceObject georeference;
    private final String inputFile;
    private final String outputFile;
    private final ProgressMonitor monitor;

    /**
     * Makes the execute.
     *
     * @param adjustments  The adjustments, or null.
     * @param georeference The georeference, or null.
     * @param inputFile    The trajectory file read.
     * @param outputFile   The consolidated trajectory file written.
     * @param monitor      The progress monitor, or null.
     */
    public ExecuteAllTrajectories(TAdjustments adjustments, GeoreferenceObject georeference, String inputFile,
                                  String outputFile, ProgressMonitor monitor) {
        this.adjustments = adjustments;
        this.georeference = georeference;
        this.inputFile = inputFile;
        this.outputFile = outputFile;
        this.monitor = monitor;
    }

    /**
     * Writes the consolidated trajectory, with the descriptor (".ord") of the input beside it.
     *
     * @return True when the file was written.
     */
    public boolean execute() {
        boolean written = write(adjustments, georeference, null, inputFile, outputFile, false, monitor);
        if (written) {
            try {
                /* The descriptor (CRS) of the trajectory goes with it. */
                File ord = new File(Files.replaceExtension(inputFile, "ord"));
                if (ord.exists()) {
                    Files.copyFile(ord, new File(Files.replaceExtension(outputFile, "ord")), null);
                }
            } catch (Exception e) {
                Message.printError("ExecuteAllTrajectories", e, "Error while copying the trajectory descriptor");
                return false;
            }
        }
        return written;
    }

    /**
     * Consolidates a data-set of trajectory points or photo locations into another file: the
     * adjustments by GPS time, then the photos deleted by id, then the georeference.
     *
     * @param adjustments  The adjustments, or null.
     * @param georeference The georeference, or null.
     * @param deletedIds   The ids of the photos to leave out, or null.
     * @param inputFile    The file read.
     * @param outputFile   The file written.
     * @param locations    True for photo locations, false for trajectory points.
     * @param monitor      The progress monitor, or null.
     * @return True when the file was written and not cancelled.
     */
    static boolean write(TAdjustments adjustments, GeoreferenceObject georeference, List<String> deletedIds,
                         String inputFile, String outputFile, boolean locations, ProgressMonitor monitor) {
        try {
            /* Adjustments: removed and moved by GPS time. */
            if (adjustments != null) {
                ConsolidatedDataSet.consolidate(adjustments, inputFile, outputFile, locations, monitor);
            } else {
                MemoryDataSet.loadFile(inputFile).saveFile(outputFile, false, false);
            }
            if (monitor != null && monitor.shouldCancel()) {
                return false;
            }
            boolean deleted = deletedIds != null && !deletedIds.isEmpty();
            if (!deleted && georeference == null) {
                return true;
            }
            MemoryDataSet dataSet = MemoryDataSet.loadFile(outputFile);

            /* Deleted photos: by their photo id. */
            if (deleted) {
                int removed = 0;
                for (Model model : dataSet.getModels()) {
                    AttributeSetDefinition set = model.getDefinition().findAttributeSet(PhotoAttributes.ATTRIBUTESET_NAME);
                    if (set == null) {
                        continue;
                    }
                    String idName = set.indexOf(PhotoAttributes.PHOTO_ID.getName()) >= 0 ? PhotoAttributes.PHOTO_ID.getName() : "PhotoId";
                    ArrayList<SpatialInformationObject> objects = model.listObjects();
                    for (SpatialInformationObject object : objects) {
                        AttributeSet attributes = object.getNamedAttributeSet(dataSet, model.getDefinition(), PhotoAttributes.ATTRIBUTESET_NAME);
                        Object id = attributes == null ? null : attributes.getObject(object, set, idName, null);
                        if (id != null && deletedIds.contains(id.toString())) {
                            model.removeObject(object);
                            removed++;
                        }
                    }
                    model.clearBounds();
                }
                Message.print("ExecuteAllTrajectories", removed + " deleted photo(s) left out of '" + outputFile + "'");
            }

            /* Georeference: every object transformed in the CRS of the file. */
            if (georeference != null) {
                String crs = DataSetCRS.getResourceCRS(inputFile);
                CoordinateTransform transform = CreateGeoreferenceFile.getCoordinateTransform(georeference, crs);
                if (transform == null) {
                    Message.printError("ExecuteAllTrajectories", "No georeference transform for '" + inputFile + "' (crs " + crs + ")");
                    return false;
                }
                for (Model model : dataSet.getModels()) {
                    for (SpatialInformationObject object : model.listObjects()) {
                        object.transform(transform, false);
                    }
                    model.clearBounds();
                }
            }
            dataSet.saveFile(outputFile, false, false);
            return monitor == null || !monitor.shouldCancel();
        } catch (Exception e) {
            Message.printError("ExecuteAllTrajectories", e, "Error while consolidating '" + inputFile + "'");
            return false;
        }
    }
}
