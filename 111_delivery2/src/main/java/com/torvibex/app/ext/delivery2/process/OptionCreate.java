/*
 * Creates new Orbit Mapping Resources by passing delivery settings to CreateNewOrbitRun.process.
 * createOrbitRun reads them from the live state of a ControlCenter, and processTask reads them
 * from a saved task file. Both run OptionCheck first and return without creating anything when a
 * check fails. Both then read the general, image and point-cloud properties. With a dataset, one
 * resource is created per grid area in its own target directory, and directories that already
 * exist are skipped; without one, a single resource goes to the one target directory. Only the
 * source types "Segment" and "CatalogList" are handled, and any exception is logged and added to
 * the validation list.
 */
package com.torvibex.app.ext.delivery2.process;

import com.torvibex.app.ext.consolidation.process2.CreateNewOrbitRun;
import com.torvibex.app.ext.delivery2.Delivery2Extension;
import com.torvibex.app.ext.delivery2.control.ControlCenter;
import com.torvibex.app.ext.delivery2.datatype.DeliveryDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.orbitx.interactive.path3D.areas.AreaGrid;
import com.torvibex.tool.mapping.MoMaNames;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.status.StatusList;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * This action creates Orbit Mapping Resource in the target directory.
 */
public final class OptionCreate {

    public static final String OPTION_NAME = "Create Orbit Mapping Resource";

    /**
     * Creates the Orbit Mapping Resource from the current delivery settings.
     * <br> First it is necessary to check current values are correct.
     *
     */
    public static void createOrbitRun(
            ControlCenter controlCenter,
            StatusList validation,
            ProgressMonitor pm) {
        try {
            // Check GUI
            if(!OptionCheck.firstCheck(controlCenter, validation)){
                return;
            }
            // Check XML values
            if(!OptionCheck.secondCheck(controlCenter, validation)){
                return;
            }
            // The viewer, the three property sets and the user login name are the same for every
            // area, so they are fetched once before the area loop.
            Delivery2Extension deliveryExtension = controlCenter.getDeliveryExtension();
            IPanoramaViewer viewer = deliveryExtension.getStructurePanoramaViewer();
            DeliveryDataType deliveryDataType = controlCenter.getDeliveryDataType();
            Properties prop = ControlCenter.getProperties(deliveryDataType);
            Properties imageProperties = ControlCenter.getImageProperties(deliveryDataType);
            Properties pointCloudProperties = ControlCenter.getPointCloudProperties(deliveryDataType);
            String userLoginName = deliveryExtension.getApplication().getUserLoginName();
            boolean useDataset = deliveryDataType.getUseDataset();
            Message.print("OptionCreate", "Use dataset? "+ useDataset);
            // Dataset mode: one Mapping Resource per area of interest, each with its own target
            // directory and a fence built from that area.
            if(useDataset){
                ArrayList grid = deliveryDataType.getAreasOfInterest();
                Message.print("OptionCreate", "Number of grid areas = "+ grid.size());
                for(int i=0; i<grid.size(); i++){
                    AreaGrid box = (AreaGrid) grid.get(i);
                    File targetMappingResourceDirectory = deliveryDataType.getTargetDirectoryByAreaDataset(box);
                    Message.print("OptionCreate", "New Mapping Resource directory = "+ targetMappingResourceDirectory.getAbsolutePath());
                    // Existing target directories are skipped, not overwritten. For example, with
                    // three areas where only the second directory exists, resources are created
                    // for the first and third.
                    if(targetMappingResourceDirectory.exists()){
                        Message.print("OptionCreate", "Mapping Resource directory already exists!");
                        continue;
                    }
                    // Source types other than "Segment" and "CatalogList" match neither branch, so
                    // that area produces nothing and no status is added.
                    String sourceType = deliveryDataType.getSourceType();
                    if(sourceType.equals("Segment")){
                        // Segment source: the segment run is passed with the delivery time range
                        // and this area's fence.
                        CreateNewOrbitRun.process(
                                viewer,
                                deliveryDataType.getSegmentRun(),
                                ControlCenter.getTimeRange(deliveryDataType),
                                targetMappingResourceDirectory,
                                ControlCenter.getFenceAreaByAreaDataset(box),
                                prop,
                                imageProperties,
                                pointCloudProperties,
                                validation,
                                pm,
                                userLoginName);
                    }
                    else if(sourceType.equals("CatalogList")){
                        // Catalog-list source: the OMR file list is passed with a new OMR file
                        // path inside the target directory and the run structure from the delivery
                        // data type.
                        CreateNewOrbitRun.process(
                                viewer,
                                deliveryDataType.getOmrFiles(deliveryExtension),
                                MoMaNames.getNewOmrFile(targetMappingResourceDirectory).getPath(),
                                deliveryDataType.getRunStructure(deliveryExtension),
                                ControlCenter.getFenceAreaByAreaDataset(box),
                                prop,
                                imageProperties,
                                pointCloudProperties,
                                validation,
                                pm,
                                userLoginName);
                    }
                }
            }else {
                // Without a dataset there is a single target directory and the fence comes from
                // the whole delivery; this branch does not test whether the directory exists.
                File targetMappingResourceDirectory = deliveryDataType.getTargetDirectory();
                Message.print("OptionCreate", "New Mapping Resource directory = "+ targetMappingResourceDirectory.getAbsolutePath());
                String sourceType = deliveryDataType.getSourceType();
                if(sourceType.equals("Segment")){
                    CreateNewOrbitRun.process(
                            viewer,
                            deliveryDataType.getSegmentRun(),
                            ControlCenter.getTimeRange(deliveryDataType),
                            targetMappingResourceDirectory,
                            ControlCenter.getFenceArea(deliveryDataType),
                            prop,
                            imageProperties,
                            pointCloudProperties,
                            validation,
                            pm,
                            userLoginName);
                }
                else if(sourceType.equals("CatalogList")){
                    CreateNewOrbitRun.process(
                            viewer,
                            deliveryDataType.getOmrFiles(deliveryExtension),
                            MoMaNames.getNewOmrFile(targetMappingResourceDirectory).getPath(),
                            deliveryDataType.getRunStructure(deliveryExtension),
                            ControlCenter.getFenceArea(deliveryDataType),
                            prop,
                            imageProperties,
                            pointCloudProperties,
                            validation,
                            pm,
                            userLoginName);
                }
            }
        } catch (Exception e) {
            // The catch wraps the whole method, so an exception in one grid area also stops the
            // remaining areas. The failure is both logged and added as a status to validation.
            Message.printError("OptionCreate", e, "Error while Create Orbit Mapping Resource");
            validation.add(
                    OptionCheck.getStatus("Error while Create Orbit Mapping Resource"));
        }
    }

    /**
     * This method processes the task stored in the given file.
     *
     * @param controlCenter The control center
     * @param viewer The panorama viewer
     * @param file File that contains the task
     * @param validation Status of the operations
     * @param userLoginName User login name
     * @param pm Progress Monitor
     */
    public static void processTask(
            ControlCenter controlCenter,
            IPanoramaViewer viewer,
            File file,
            StatusList validation,
            String userLoginName,
            ProgressMonitor pm) {
        try {
            // Check XML values
            if(!OptionCheck.secondCheck(controlCenter, file, validation)){
                return;
            }
            Delivery2Extension deliveryExtension = controlCenter.getDeliveryExtension();
            // All settings below are read from the task file through static DeliveryDataType and
            // ControlCenter helpers. The control center provides only the delivery extension; the
            // viewer and the user login name come from the caller.
            Properties prop = ControlCenter.getProperties(file);
            Properties imageProperties = ControlCenter.getImageProperties(file);
            Properties pointCloudProperties = ControlCenter.getPointCloudProperties(file);
            boolean useDataset = DeliveryDataType.getUseDataset(file);
            Message.print("OptionCreate", "Use dataset? "+ useDataset);
            if(useDataset){
                ArrayList grid = DeliveryDataType.getAreasGrid(file);
                Message.print("OptionCreate", "Number of grid areas = "+ grid.size());
                for(int i=0; i<grid.size(); i++){
                    AreaGrid box = (AreaGrid) grid.get(i);
                    File targetMappingResourceDirectory = DeliveryDataType.getTargetDirectoryByAreaDataset(file, box);
                    Message.print("OptionCreate", "New Mapping Resource directory = "+ targetMappingResourceDirectory.getAbsolutePath());
                    if(targetMappingResourceDirectory.exists()){
                        Message.print("OptionCreate", "Mapping Resource directory already exists!");
                        continue;
                    }
                    String sourceType = DeliveryDataType.getSourceType(file);
                    if(sourceType.equals("Segment")){
                        // create source
                        Project run = deliveryExtension.getRun(DeliveryDataType.getSegmentRunFile(file));
                        // The start and stop times, in that order, form the two-element time range
                        // passed to process.
                        double startTime = DeliveryDataType.getSegmentStartTime(file);
                        double stopTime = DeliveryDataType.getSegmentStopTime(file);
                        try {
                        CreateNewOrbitRun.process(
                                viewer,
                                run,
                                new double[] {startTime, stopTime},
                                targetMappingResourceDirectory,
                                ControlCenter.getFenceAreaByAreaDataset(box),
                                prop,
                                imageProperties,
                                pointCloudProperties,
                                validation,
                                pm,
                                userLoginName);
                        } finally {
                            run.close();
                        }
                    }
                    else if(sourceType.equals("CatalogList")){
                        // The first OMR file is passed as the run structure argument. An empty
                        // list makes omrFiles[0] throw, and the outer catch reports it.
                        String[] omrFiles = DeliveryDataType.getOmrFiles(deliveryExtension, file);
                        CreateNewOrbitRun.process(
                                viewer,
                                omrFiles,
                                MoMaNames.getNewOmrFile(targetMappingResourceDirectory).getPath(),
                                omrFiles[0],
                                ControlCenter.getFenceAreaByAreaDataset(box),
                                prop,
                                imageProperties,
                                pointCloudProperties,
                                validation,
                                pm,
                                userLoginName);
                    }
                }
            }else {
                // Single-target path for a task file: no existence check is made, and the fence
                // comes from the task file as a whole.
                File targetMappingResourceDirectory = DeliveryDataType.getTargetDirectory(file);
                Message.print("OptionCreate", "New Mapping Resource directory = "+ targetMappingResourceDirectory.getAbsolutePath());
                String sourceType = DeliveryDataType.getSourceType(file);
                if(sourceType.equals("Segment")){
                    // create source
                    Project run = deliveryExtension.getRun(DeliveryDataType.getSegmentRunFile(file));
                    double startTime = DeliveryDataType.getSegmentStartTime(file);
                    double stopTime = DeliveryDataType.getSegmentStopTime(file);
                    try {
                    CreateNewOrbitRun.process(
                            viewer,
                            run,
                            new double[] {startTime, stopTime},
                            targetMappingResourceDirectory,
                            ControlCenter.getFenceArea(file),
                            prop,
                            imageProperties,
                            pointCloudProperties,
                            validation,
                            pm,
                            userLoginName);
                    } finally {
                        run.close();
                    }
                }
                else if(sourceType.equals("CatalogList")){
                    // As in the area loop, omrFiles[0] also serves as the run structure.
                    String[] omrFiles = DeliveryDataType.getOmrFiles(deliveryExtension, file);
                    CreateNewOrbitRun.process(
                            viewer,
                            omrFiles,
                            MoMaNames.getNewOmrFile(targetMappingResourceDirectory).getPath(),
                            omrFiles[0],
                            ControlCenter.getFenceArea(file),
                            prop,
                            imageProperties,
                            pointCloudProperties,
                            validation,
                            pm,
                            userLoginName);
                }
            }
        } catch (Exception e) {
            // Failures on this path carry a different status text from createOrbitRun, naming the
            // option being processed.
            Message.printError("OptionCreate", e, "Error while process option 'Create Orbit Mapping Resource'");
            validation.add(
                    OptionCheck.getStatus("Error while process option 'Create Orbit Mapping Resource'"));
        }
    }
}
