/*
 * Validates delivery options in two stages before a delivery runs. The first stage confirms that
 * the control center, delivery extension and structure panorama viewer exist, and that the target
 * name and location are usable. The second stage checks the source: either a segment run with a
 * time range, or a list of omr files. Each stage has two variants: one reads the live
 * DeliveryDataType and reports into a StatusList, and one reads a saved delivery file and logs
 * through Message. For an omr list, checkRunsConsistency opens the first run as a reference and
 * compares every later run against it. checkRuns and checkRun separately vet a group project or a
 * local project for delivery.
 */
package com.torvibex.app.ext.delivery2.process;

import com.torvibex.app.ext.consolidation.process2.ConsolidationParameters;
import com.torvibex.app.ext.delivery2.Delivery2Extension;
import com.torvibex.app.ext.delivery2.control.ControlCenter;
import com.torvibex.app.ext.delivery2.datatype.DeliveryDataType;
import com.torvibex.app.ext.mapping.metadata.CalculatedInfo;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.group.GroupProject;
import com.torvibex.app.ext.panorama.project.local.LocalProject;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.util.blurring.BlurManager;
import com.torvibex.app.ext.panorama.util.blurring.EraseManager;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.AttributeTypes;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.interactive.path3D.areas.AreaGrid;
import com.torvibex.orbitx.uif.task.manager.ProcessTask;
import com.torvibex.orbitx.uif.task.manager.TaskSeriesManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.status.Code;
import com.torvibex.tool.status.Status;
import com.torvibex.tool.status.StatusList;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * Holds only static methods, and each check returns at its first failure, so a StatusList passed
 * in receives at most one entry per call.
 */
public final class OptionCheck {

    /**
     * Creates a status with an empty code for the given message.
     */
    public static Status getStatus(String message) {
        // Every status built here carries the same code, so callers can tell problems apart only
        // by their message text.
        return new Status(new Code(0, ""), message);
    }

    /**
     * Checks in order the control center, delivery extension, structure panorama viewer and data
     * type, and then the target settings. It adds one status for the first problem found and
     * returns false, or returns true when every step passes.
     */
    public static boolean firstCheck(ControlCenter controlCenter, StatusList statusList) throws Exception {
        if ( controlCenter==null ) {
            statusList.add(getStatus("No control center"));
            return false;
        }
        Delivery2Extension delivery2Extension = controlCenter.getDeliveryExtension();
        if ( delivery2Extension==null ) {
            statusList.add(getStatus("No delivery extension"));
            return false;
        }
        
        // The viewer is needed later to test whether the target name is already taken; in dataset
        // mode it is required but not consulted.
        IPanoramaViewer panoramaViewer = delivery2Extension.getStructurePanoramaViewer();
        if ( panoramaViewer==null ) {
            statusList.add(getStatus("No panorama viewer"));
            return false;
        }

        DeliveryDataType dataType = controlCenter.getDeliveryDataType();
        if ( dataType==null ) {
            statusList.add(getStatus("No data type"));
            return false;
        }
        // In dataset mode each area of interest derives its own run name from the base target
        // name, so the location and the derived name are checked once per area. An empty area list
        // passes with no target check at all. The in-use and existing-directory checks are made
        // only in the single-target branch below.
        boolean useDataset = dataType.getUseDataset();
        if ( useDataset ) {
            ArrayList<AreaGrid> aois = dataType.getAreasOfInterest();
            for ( int i=0; i<aois.size(); i++ ) {
                AreaGrid areaGrid = aois.get(i);
                String location = dataType.getTargetLocation();
                // The location must be non-blank after trimming and must already exist on disk; a
                // path made only of spaces fails the blank test before File is built.
                if ( location==null || location.trim().length()==0 || !new File(location).exists() ) {
                    statusList.add(getStatus("No location for new Mapping Resource"));
                    return false;
                }
                String targetName = areaGrid.getRunName(dataType.getTargetName());
                if ( targetName==null || targetName.trim().length()==0 ) {
                    statusList.add(getStatus("No name for new Mapping Resource"));
                    return false;
                }
            }     
        }
        else {
            String location = dataType.getTargetLocation();
            if ( location==null || location.trim().length()==0 || !new File(location).exists() ) {
                statusList.add(getStatus("No location for new Mapping Resource"));
                return false;
            }
            String targetName = dataType.getTargetName();
            if ( targetName==null || targetName.trim().length()==0 ) {
                statusList.add(getStatus("No name for new Mapping Resource"));
                return false;
            }
            // A non-null result from checkRunAlreadyInUse means the name is taken; the returned
            // value is not used further, and the message quotes targetName.
            String name = panoramaViewer.checkRunAlreadyInUse(targetName, true);
            if ( name!=null ) {
                statusList.add(getStatus("This name is already in use : "+targetName));
                return false;
            }

            // The run directory is location plus name; for example, location "/data/out" and name
            // "Run7" give "/data/out/Run7". The check passes only while that directory does not
            // exist yet.
            File targetRunLocation = new File(dataType.getTargetLocation(), targetName);
            Message.print("OptionCheck", "Directory of the new Mapping Resource is '"+targetRunLocation.getPath()+"'");

            if ( targetRunLocation.exists() ) {
               statusList.add(getStatus("The new Mapping Resource directory already exists"));
               return false;
            }
        }
        return true;
    }

     /**
      * Variant driven by a ProcessTask. It reads the settings from the delivery file named by the
      * import task's location instead of from the live data type. Each failure is logged with
      * printError and marks the task PROGRESS_FAILED before returning false, so the caller only
      * sees the boolean.
      */
     public static boolean firstCheck(ControlCenter controlCenter, ProcessTask processTask) throws Exception {
        if ( controlCenter==null ) {
            Message.printError("OptionCheck", "No control center");
            processTask.setProgress(TaskSeriesManager.PROGRESS_FAILED);
            return false;
        }
        Delivery2Extension delivery2Extension = controlCenter.getDeliveryExtension();
        if ( delivery2Extension==null ) {
            Message.printError("OptionCheck", "No delivery extension");
            processTask.setProgress(TaskSeriesManager.PROGRESS_FAILED);
            return false;
        }
        
        IPanoramaViewer panoramaViewer = delivery2Extension.getStructurePanoramaViewer();
        if ( panoramaViewer==null ) {
            Message.printError("OptionCheck", "No panorama viewer available");
            processTask.setProgress(TaskSeriesManager.PROGRESS_FAILED);
            return false;
        }
        
        // The import task's location is the path of the saved delivery file; it must be non-blank
        // and exist before any setting is read from it.
        String location = processTask.getImportTask().getLocation();
        if ( location==null || location.trim().length()==0 ) {
            Message.printError("OptionCheck", "Location is empty");
            processTask.setProgress(TaskSeriesManager.PROGRESS_FAILED);
            return false;
        }
        File deliveryFile = new File(location);
        if ( !deliveryFile.exists() ) {
            Message.printError("OptionCheck", "Location delivery file not exists");
            processTask.setProgress(TaskSeriesManager.PROGRESS_FAILED);
            return false;
        }
        Message.print("OptionCheck", "Location delivery file : "+deliveryFile.getPath());
        // From here on every setting comes from the static DeliveryDataType readers applied to
        // this same file.
        boolean useDataset = DeliveryDataType.getUseDataset(deliveryFile);

        if ( useDataset ) {
            ArrayList<AreaGrid> aois = DeliveryDataType.getAreasGrid(deliveryFile);
            for ( int i=0; i<aois.size(); i++ ) {                
                AreaGrid areaGrid = aois.get(i);
		// As in the StatusList variant, each area grid derives its run name from the base target
		// name, but here only blank names and blank locations are rejected.
		String targetName = areaGrid.getRunName(DeliveryDataType.getTargetName(deliveryFile));
                if ( targetName==null || targetName.trim().length()==0 ) {
                    Message.printError("OptionCheck", "Target name is empty");
                    processTask.setProgress(TaskSeriesManager.PROGRESS_FAILED);
                    return false;
                }
                Message.print("OptionCheck", "Target name : "+targetName);
                String targetLocation = DeliveryDataType.getTargetLocation(deliveryFile);
                // The target location is tested only for blank text; its existence on disk is not
                // checked in this variant.
                if ( targetLocation.trim().length()==0 ) {
                    Message.printError("OptionCheck", "Target location is empty");
                    processTask.setProgress(TaskSeriesManager.PROGRESS_FAILED);
                    return false;
                }
                Message.print("OptionCheck", "Target location : "+targetLocation);
            }     
        }
        else {
            String targetName = DeliveryDataType.getTargetName(deliveryFile);
            if ( targetName==null || targetName.trim().length()==0 ) {
                Message.printError("OptionCheck", "Target name is empty");
                processTask.setProgress(TaskSeriesManager.PROGRESS_FAILED);
                return false; 
            }
            Message.print("OptionCheck", "Target name : "+targetName);
            String targetLocation = DeliveryDataType.getTargetLocation(deliveryFile);       
            if ( targetLocation.trim().length()==0 ) {
                Message.printError("OptionCheck", "Target location is empty");
                processTask.setProgress(TaskSeriesManager.PROGRESS_FAILED);
                return false; 
            }
            Message.print("OptionCheck", "Target location : "+targetLocation);
            // This branch checks that the run directory does not exist yet; unlike the StatusList
            // variant, it does not ask the panorama viewer whether the name is in use.
            File targetRunLocation = new File(targetLocation, targetName);
            Message.print("OptionCheck", "Directory of the new Mapping Resource is '"+targetRunLocation.getPath()+"'");
            if ( targetRunLocation.exists() ) {
               Message.printError("OptionCheck", "The new Mapping Resource directory already exists!");
               processTask.setProgress(TaskSeriesManager.PROGRESS_FAILED);
               return false;
            }
        }
        return true;
    }

    /**
     * Dereferences the control center, its extension and the data type without null checks, so it
     * expects firstCheck to have passed. A source type of "Segment" needs a segment run and a time
     * range. "CatalogList" needs selected runs or groups, a non-empty omr list and consistent
     * runs. Any other value, compared case-sensitively, fails.
     */
    public static boolean secondCheck(ControlCenter controlCenter, StatusList statusList) throws Exception {
        Delivery2Extension delivery2Extension = controlCenter.getDeliveryExtension();
        DeliveryDataType dataType = controlCenter.getDeliveryDataType();
        String sourceType = dataType.getSourceType();
        if ( sourceType.equals("Segment") ) {
            // Check the segment run
            Project segment = dataType.getSegmentRun();
            if ( segment==null ) {
                statusList.add(getStatus("No segment Mapping Resource"));
                return false;
            }
            // Only a null range fails here; the start and stop values themselves are not
            // inspected.
            double[] timeRange = ControlCenter.getTimeRange(dataType); 
            if ( timeRange==null ) {
                statusList.add(getStatus("No time range"));
                return false;
            }     
        }
        else if ( sourceType.equals("CatalogList") ) {
            // Check the list of omr files
            if ( !dataType.hasCatalogRuns() && !dataType.hasCatalogRunGroups() ) {
                statusList.add(getStatus("No catalog Mapping Resources or Groups of Runs selected"));
                return false;
            }
            // Selections can still yield no omr file, and that case fails on its own with a
            // separate message.
            String[] omrFiles = dataType.getOmrFiles(delivery2Extension);
            if ( omrFiles.length==0 ) {
                statusList.add(getStatus("No omr files found"));
                return false;
            }

            // The data type's createImageSubDirs flag decides whether the image-name and
            // blur/erase print comparisons take part in the consistency check.
            String error = checkRunsConsistency(delivery2Extension, omrFiles, dataType.getCreateImageSubDirs());
            if ( error!=null ) {
                statusList.add(getStatus(error));
                return false;
            }
        }
        else {
            statusList.add(getStatus("Wrong source type"));
            return false;
        }
        return true;
    }        

    /**
     * Variant that reads the source type and its settings from a delivery file. Each failure is
     * both logged and added to statusList, and the method returns at the first one.
     */
    public static boolean secondCheck(ControlCenter controlCenter, File deliveryFile, StatusList statusList) throws Exception {
        Delivery2Extension delivery2Extension = controlCenter.getDeliveryExtension();
        String sourceType = DeliveryDataType.getSourceType(deliveryFile);
        Message.print("OptionCheck", "SOURCE TYPE : "+sourceType);
        if ( sourceType.equals("Segment") ) {
            // Check the segment run
            Project run = delivery2Extension.getRun(DeliveryDataType.getSegmentRunFile(deliveryFile)); 
            if ( run==null ) {
                Message.printError("OptionCheck", "No segment Mapping Resource found");
                statusList.add(getStatus("No segment Mapping Resource found"));
                return false;
            }
            double startTime = DeliveryDataType.getSegmentStartTime(deliveryFile);
            Message.print("OptionCheck", "Start time : "+startTime);
            // Exactly 0.0 is treated as an unset time. Any other value, negative ones included,
            // passes, and start is never compared against stop.
            if ( startTime==0.0 ) {
                Message.printError("OptionCheck", "Start time is '0.0'");
                statusList.add(getStatus("Start time is '0.0'"));
                run.close();
                return false;
            }
            double stopTime = DeliveryDataType.getSegmentStopTime(deliveryFile);
            Message.print("OptionCheck", "Stop time : "+stopTime);
            if ( stopTime==0.0 ) {
                Message.printError("OptionCheck", "Stop time is '0.0'");
                statusList.add(getStatus("Stop time is '0.0'"));
                run.close();
                return false;
            }
            run.close();
        }
        else if ( sourceType.equals("CatalogList") ) {
            // Check the list of omr files
            String[] omrFiles = DeliveryDataType.getOmrFiles(delivery2Extension, deliveryFile);
            if ( omrFiles.length==0 ) {
                Message.printError("OptionCheck", "No omr files found");
                statusList.add(getStatus("No omr files found"));
                return false;
            }
            // Here the create-image-sub-dirs flag comes from the delivery file's properties via
            // ConsolidationParameters rather than from a data type.
            Properties properties = ControlCenter.getProperties(deliveryFile);
            boolean createImageSubDirs = ConsolidationParameters.getCreateImageSubDirs(properties);
            String error = checkRunsConsistency(delivery2Extension, omrFiles, createImageSubDirs);
            if ( error!=null ) {
                Message.printError("OptionCheck", "Check runs is incorrect ("+error+")");
                statusList.add(getStatus(error));
                return false;
            }
        }
        else {
            Message.printError("OptionCheck", "Wrong source type");
            statusList.add(getStatus("Wrong source type"));
            return false;
        }
        return true;
    }

    /**
     * Returns true at the first entry that is a directory whose name equals the given name exactly
     * (case-sensitive); a plain file with that name never matches.
     */
    private static boolean containsDirectoryNamed(File[] files, String name) {
        for ( int i=0; i<files.length; i++ ) {
            File file = files[i];
            if ( file.isDirectory() ) {
                if ( file.getName().equals(name) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks the structure directory of the new Mapping Resource against another directory.
     * Returns null if all is OK, else it returns the name of the missing directory.
     */
    private static String findUnmatchedDirectory(File[] targetFiles, File[] sourceFiles) {
        // Only directories of the first run that MappingUtil recognises as panorama, planar,
        // image-group, point-cloud, DTM or GPR directories must have a same-named directory in the
        // other run. For example, a reference run holding "Cam1" and "Lidar" fails against a run
        // that lacks either of them. Other directories are ignored, and extra directories in the
        // other run are never reported.
        for ( int i=0; i<targetFiles.length; i++ ) {
            File targetDirectory = targetFiles[i];
            if ( targetDirectory.isDirectory() ) {
                String name = targetDirectory.getName();

                // Check if it is a directory containing images
                if ( MappingUtil.isImagePanoramaDirectory(targetDirectory) ) {
                    if ( !containsDirectoryNamed(sourceFiles, name) ) {                                        
                        return name;
                    }
                }
                else if ( MappingUtil.isImagePlanarDirectory(targetDirectory) ) {
                    if ( !containsDirectoryNamed(sourceFiles, name) ) {                   
                        return name;
                    }
                }
                else if ( MappingUtil.isImageGroupDirectory(targetDirectory) ) {
                    if ( !containsDirectoryNamed(sourceFiles, name) ) {                   
                        return name;
                    }
                }
                else if ( MappingUtil.isPointCloudDirectory(targetDirectory) ) {
                    if ( !containsDirectoryNamed(sourceFiles, name) ) {                   
                        return name;
                    }
                }
                else if ( MappingUtil.isDtmDirectory(targetDirectory) ) {
                    if ( !containsDirectoryNamed(sourceFiles, name) ) {                   
                        return name;
                    }
                }
                else if ( MappingUtil.isGprDirectory(targetDirectory) ) {
                    if ( !containsDirectoryNamed(sourceFiles, name) ) {                   
                        return name;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns null only when both descriptions exist and their CRS objects are equal by equals.
     * The first message refers to the reference run (t0) and the second to the run being checked,
     * so the failing side can be told apart.
     */
    private static String compareCrs(I_DataSet t0, I_DataSet t1, String name) throws Exception {
        if ( t0.getDataSetDescription()==null || t0.getDataSetDescription().getCRS()==null ) {
            return "No CRS for '"+name+"' dataset Mapping Resource structure";
        }

        if ( t1.getDataSetDescription()==null || t1.getDataSetDescription().getCRS()==null ) {
            return "No CRS for '"+name+"' dataset Mapping Resource";
        }

        if ( t0.getDataSetDescription().getCRS().equals(t1.getDataSetDescription().getCRS()) ) {
	        return null;
	}

        return "Not the same CRS for '"+name+"'";
    }

    /**
     * Builds text such as [AttributeDefinition:name='height',type='...'] from the name and the
     * type description. Two attributes therefore count as equal when both name and type
     * description match; other properties are not compared.
     */
    private static String describeAttribute(AttributeDefinition attributeDefinition) {
        StringBuffer sb = new StringBuffer();
        sb.append("[AttributeDefinition:name='");
        sb.append(attributeDefinition.getName());
        sb.append("',type='");
        sb.append(AttributeTypes.getTypeDescription(attributeDefinition.getType()));
        sb.append("']");
        return sb.toString();
    }

    /**
     * Compares model definitions by position, so the same definitions in a different order fail.
     * It checks the counts, then the ids at each index, then the attribute-set counts and ids,
     * then each attribute's description, returning a message for the first difference. For
     * example, ids [1,2] against [2,1] fail at index 0.
     */
    private static String compareModelDefinitions(I_DataSet t0, I_DataSet t1, String name) throws Exception {
        ModelDefinition[] modelDefinition0 = t0.getModelDefinitions();
        ModelDefinition[] modelDefinition1 = t1.getModelDefinitions();
        if ( modelDefinition0.length!=modelDefinition1.length ) {
            return "Number of model-definitions is not the same for dataset '"+name+"'";
        }

        for ( int i=0; i<modelDefinition0.length; i++ ) {
            ModelDefinition md0 = modelDefinition0[i];
            ModelDefinition md1 = modelDefinition1[i];
            if ( md0.getId()!=md1.getId() ) {
                return "Model-definition-id is not the same for dataset '"+name+"'";
            }

            int count0 = md0.getAttributeSetCount();
            int count1 = md1.getAttributeSetCount();
            if ( count0!=count1 ) {
                return "Number of attribute-set-definitions is not the same for dataset '"+name+"'";
            }

            for ( int p=0; p<count0; p++ ) {
                AttributeSetDefinition set0 = md0.getAttributeSet(p);
                AttributeSetDefinition set1 = md1.getAttributeSet(p);
                if ( set0.getId()!=set1.getId() ) {
                    return "Attribute-set-definition-id is not the same for dataset '"+name+"'";
                }

                AttributeDefinition[] list0 = set0.list();
                AttributeDefinition[] list1 = set1.list();

                if ( list0.length!=list1.length ) {
                    return "Number of attribute-definitions is not the same for dataset '"+name+"'";
                }

                for ( int k=0; k<list0.length; k++ ) {
                    AttributeDefinition attributeDefinition0 = list0[k];
                    AttributeDefinition attributeDefinition1 = list1[k];
                    if ( !describeAttribute(attributeDefinition0).equals(describeAttribute(attributeDefinition1)) ) {
                        return "Attribute-definition is not the same for dataset '"+name+"'";
                    }
                }
            }
        }

        return null;
    }
    
    /**
     * Compare the datasets of two Mapping Resources.
     */
    private static String compareDataSets(Project t0, Project t1) {
        // Checks the Panorama, Planar and PointCloud datasets in that order. A dataset is required
        // in t1 only when t0 has it, so a dataset present only in t1 passes. Any exception thrown
        // along the way is logged and turned into one generic message, so the caller always
        // receives either a string or null.
        try {
            // DataSet Panorama
            I_DataSet dataSet0 = t0.getDataSet("Panorama");
            if ( dataSet0!=null ) {
                I_DataSet dataSet1 = t1.getDataSet("Panorama");
                if ( dataSet1==null ) {
                    return "No dataset 'Panorama'";
                }
                String crsError = compareCrs(dataSet0, dataSet1, "Panorama");
                if ( crsError!=null ) {
                    return crsError;
                }
                String modelDefinitionError = compareModelDefinitions(dataSet0, dataSet1, "Panorama");
                if ( modelDefinitionError!=null ) {
                    return modelDefinitionError;
                }
            }
            // DataSet Planar
            dataSet0 = t0.getDataSet("Planar");
            if ( dataSet0!=null ) {
                I_DataSet dataSet1 = t1.getDataSet("Planar");
                if ( dataSet1==null ) {
                    return "No dataset 'Planar'";
                }
                String crsError = compareCrs(dataSet0, dataSet1, "Planar");
                if ( crsError!=null ) {
                    return crsError;
                }
                String modelDefinitionError = compareModelDefinitions(dataSet0, dataSet1, "Planar");
                if ( modelDefinitionError!=null ) {
                    return modelDefinitionError;
                }
            }
            // DataSet Point Cloud			
            dataSet0 = t0.getDataSet("PointCloud");
            if ( dataSet0!=null ) {
                I_DataSet dataSet1 = t1.getDataSet("PointCloud");
                if ( dataSet1==null ) {
                    return "No dataset 'PointCloud'";
                }
                String crsError = compareCrs(dataSet0, dataSet1, "PointCloud");
                if ( crsError!=null ) {
                    return crsError;
                }
                String modelDefinitionError = compareModelDefinitions(dataSet0, dataSet1, "PointCloud");
                if ( modelDefinitionError!=null ) {
                    return modelDefinitionError;
                }
            }
        }
        catch ( Exception e ) {
            Message.printError("OptionCheck", e, "Error while check datasets.");
            return "Error while check datasets";
        }
        return null;
    }

    /**
     * With init true, every image file name of the run is appended to imageNames, and only an
     * exception gives a non-null result. With init false, each name is looked up first and the
     * first one already present is returned. New names are appended, so each run is checked
     * against all earlier runs and against its own earlier names. The result is either that
     * duplicate name or the error text.
     */
    private static String collectImageNames(boolean init, Project run, File[] files, ArrayList<String> imageNames) {
        try {
            String fileExtension = run.getPhotoFileExtension();
            String fileExtensionProcessed = Project.getProcessedPhotoFileExtension();
            
            for ( int i=0; i<files.length; i++ ) {
                File file = files[i];
                // Only directories that MappingUtil recognises as image directories are read.
                // Their "original" sub-directory is listed with the run's photo extension and
                // their "processed" sub-directory with the shared processed extension.
                if ( MappingUtil.isImageDirectory(file) ) { 
                    File originalDirectory = new File(file, "original");
                    // The sub-directory path goes through checkLinkDirectory first, and the
                    // project directory passed to getFileNames2 is the grandparent of that result
                    // rather than of the literal path.
                    originalDirectory = MappingUtil.checkLinkDirectory(originalDirectory, false);
                    File projectDirectory = originalDirectory.getParentFile().getParentFile();
                    ArrayList<String> fileNames = CalculatedInfo.getFileNames2(originalDirectory, fileExtension, new File(projectDirectory, "/").getAbsolutePath()); 
                    for ( int p=0; p<fileNames.size(); p++ ) {
                        String fileName = fileNames.get(p);
                        if ( init ) {      
                            imageNames.add(fileName);
                        }
                        else {
                            if ( imageNames.contains(fileName) ) {
                                return fileName;
                            }
                            else {
                                imageNames.add(fileName);
                            }
                        }
                    }
                    File processedDirectory = new File(file, "processed");
                    processedDirectory = MappingUtil.checkLinkDirectory(processedDirectory, false);                
                    projectDirectory = processedDirectory.getParentFile().getParentFile();
                    fileNames = CalculatedInfo.getFileNames2(processedDirectory, fileExtensionProcessed, new File(projectDirectory, "/").getAbsolutePath());                    
                    for ( int p=0; p<fileNames.size(); p++ ) {
                        String fileName = fileNames.get(p);
                        if ( init ) {      
                            imageNames.add(fileName);
                        }
                        else {
                            if ( imageNames.contains(fileName) ) {
                                return fileName;
                            }
                            else {
                                imageNames.add(fileName);
                            }
                        }
                    }
                }
            }
        }
        catch ( Exception e ) {
            Message.printError("OptionCheck", e, "Error while checking unique image-names");
            return "Error while checking unique image-names";
        }
        return null;
    }

    /**
     * Keys combine a prefix, the image directory name, "_" and the checked sub-directory's name;
     * for example, image directory Cam1 gives "blur_Cam1_original" or "erase_Cam1_processed". In
     * init mode only non-null prints are stored. In compare mode a key is checked only if the
     * first run stored it, and a missing or different print then returns that key. Since the map
     * is never updated while comparing, every later run is measured against the first run only.
     */
    private static String compareBlurAndErasePrints(boolean init, File[] files, HashMap<String,String> imagePrints) {
        try {           
            for ( int i=0; i<files.length; i++ ) {
                File file = files[i];
                if ( MappingUtil.isImageDirectory(file) ) { 
                    File originalDirectory = new File(file, "original");
                    originalDirectory = MappingUtil.checkLinkDirectory(originalDirectory, false);
                    String originalName = file.getName()+"_"+originalDirectory.getName();
                    String blurPrint = BlurManager.getBlurPrint(originalDirectory);
                    // When init is true and the print is null, the else branch runs but its !init
                    // test fails, so the reference simply records nothing for that key.
                    if ( init && blurPrint!=null ) {
                        imagePrints.put("blur_"+originalName, blurPrint);
                    }
                    else {
                        if ( !init ) {
                            String blurPrintCheck = imagePrints.get("blur_"+originalName);
                            if ( blurPrintCheck!=null ) {
                                if ( blurPrint==null || !blurPrintCheck.equals(blurPrint) ) {                           
                                    return "blur_"+originalName;
                                }
                            }  
                        }
                    }   
                    String erasePrint = EraseManager.getErasePrint(originalDirectory);
                    if ( init && erasePrint!=null ) {
                        imagePrints.put("erase_"+originalName, erasePrint);
                    }
                    else {
                        if ( !init ) {
                            String erasePrintCheck = imagePrints.get("erase_"+originalName);
                            if ( erasePrintCheck!=null ) {                        
                                if ( erasePrint==null || !erasePrintCheck.equals(erasePrint) ) {                           
                                    return "erase_"+originalName;
                                }
                            }           
                        }
                    }
                        
                    // The processed sub-directory repeats the same blur-then-erase pattern, with
                    // keys built from its own resolved name.
                    File processedDirectory = new File(file, "processed");
                    processedDirectory = MappingUtil.checkLinkDirectory(processedDirectory, false);   
                    String processedName = file.getName()+"_"+processedDirectory.getName();
                    blurPrint = BlurManager.getBlurPrint(processedDirectory);
                    if ( init && blurPrint!=null ) {
                        imagePrints.put("blur_"+processedName, blurPrint);
                    }
                    else {
                        if ( !init ) {
                            String blurPrintCheck = imagePrints.get("blur_"+processedName);
                            if ( blurPrintCheck!=null ) {
                                if ( blurPrint==null || !blurPrintCheck.equals(blurPrint) ) {  
                                    return "blur_"+processedName;
                                }
                            }  
                        }
                    }
                    erasePrint = EraseManager.getErasePrint(processedDirectory);
                    if ( init && erasePrint!=null ) {
                        imagePrints.put("erase_"+processedName, erasePrint);
                    }
                    else {
                        if ( !init ) {
                            String erasePrintCheck = imagePrints.get("erase_"+processedName);
                            if ( erasePrintCheck!=null ) {
                                if ( erasePrint==null || !erasePrintCheck.equals(erasePrint) ) {  
                                    return "erase_"+processedName; 
                                }
                            }
                        }
                    }
                }
            }
        }
        catch ( Exception e ) {
            Message.printError("OptionCheck", e, "Error while checking blurring configuration");
            return "Error while checking blurring configuration";
        }
        return null;
    }

    /**
     * The first omr file is the reference run: it is opened once and kept open while each later
     * run is opened, compared and closed in turn, and every return after it has opened also closes
     * it. Returns null when all runs agree, or the first error text. Both callers reject an empty
     * array before calling.
     */
    private static String checkRunsConsistency(Delivery2Extension delivery2Extension, String[] omrFiles, boolean createImageSubDirs) {
        Message.print("OptionCheck", "CHECK RUNS");

        // A single run has nothing to compare with, so it passes without even being opened.
        if ( omrFiles.length==1 ) {
            return null;
        }
        

        String omrFile0 = omrFiles[0];
        Message.print("OptionCheck", "RUN STRUCTURE : "+omrFile0);

        File file0 = new File(omrFile0);
        if ( !file0.exists() ) {
            Message.printError("OptionCheck", "Mapping Resource structure file '"+file0.getPath()+"' not exists");
            
            return "Mapping Resource structure file '"+file0.getPath()+"' not exists";
        }
        Project t0 = delivery2Extension.getRun(omrFile0);
        if ( t0==null ) {
            Message.printError("OptionCheck", "Mapping Resource structure '"+file0.getPath()+"' not found");
            
            return "Mapping Resource structure '"+file0.getPath()+"' not found";
        }      
        File projectDirectory0 = t0.getProjectDirectory();        
        File[] t0Files = projectDirectory0.listFiles();

        ArrayList<String> imageNames = new ArrayList();
        // Seed pass over the reference run: a failure while collecting its names or prints stops
        // the check only when createImageSubDirs is false, because with the flag set neither
        // collection is used later.
        String initNameError = collectImageNames(true, t0, t0Files, imageNames);
        if ( initNameError!=null && !createImageSubDirs ) {
            t0.close();
            return initNameError;
        }

        HashMap<String,String> imagePrints = new HashMap();
        String initPrintError = compareBlurAndErasePrints(true, t0Files, imagePrints);
        if ( initPrintError!=null && !createImageSubDirs ) {
            t0.close();
            return initPrintError;
        }

        // Order for each later run: the omr file must exist, the run must open, the directory
        // structure must match, the datasets must match, and then, only without sub-directories,
        // the image names and blur/erase prints are compared. Messages end with the run's name in
        // parentheses.
        for ( int i=1; i<omrFiles.length; i++ ) {
            String omrLast = omrFiles[i];			
            Message.print("OptionCheck", "CHECK NEXT Mapping Resource : "+omrLast);			
            File fileLast = new File(omrLast);
            if ( !fileLast.exists() ) {
                Message.printError("OptionCheck", "Project file '"+fileLast.getPath()+"' not exists");
                
                t0.close();
                return "Project file '"+fileLast.getPath()+"' not exists";
            }
            Project tLast = delivery2Extension.getRun(omrLast);
            if ( tLast==null ) {
                Message.printError("OptionCheck", "Mapping Resource '"+fileLast.getPath()+"' not found");
                
                t0.close();
                return "Mapping Resource '"+fileLast.getPath()+"' not found";
            }			
			
            File projectDirectoryLast = tLast.getProjectDirectory();
            File[] tLastFiles = projectDirectoryLast.listFiles();

            // t0Files is passed as the target side, so the reference run's recognised directories
            // must all appear in tLast, not the other way round.
            String dirError = findUnmatchedDirectory(t0Files, tLastFiles);
            if ( dirError!=null ) {
                Message.printError("OptionCheck", "Mapping Resource directory '"+dirError+"' not found ("+tLast.getName()+")");
                String message = "Mapping Resource directory '"+dirError+"' not found ("+tLast.getName()+")";
                tLast.close();
                t0.close();
                return message;
            }		
            String datasetError = compareDataSets(t0, tLast);			
            if ( datasetError!=null ) {
                Message.printError("OptionCheck", "Problem with check datasets : "+datasetError+" ("+tLast.getName()+")");                
                String message = "Problem with checking datasets : "+datasetError+" ("+tLast.getName()+")";
                tLast.close();
                t0.close();
                return message;
            }
            Message.print("OptionCheck", "Create image sub directories : "+createImageSubDirs);
            // With createImageSubDirs true, runs are compared on directories and datasets alone;
            // the name and print comparisons run only when it is false.
            if ( !createImageSubDirs ) {
                // imageNames keeps growing across iterations, so if the first run holds
                // "img001.jpg" and the second run also has it, "img001.jpg" is returned as not
                // unique.
                String imageNameError = collectImageNames(false, tLast, tLastFiles, imageNames);
                if ( imageNameError!=null ) {
                    Message.printError("OptionCheck", "Problem with checking unique image-names : '"+imageNameError+"' is not unique ("+tLast.getName()+")");                    
                    String message = "Problem with checking unique image-names : '"+imageNameError+"' is not unique ("+tLast.getName()+")";
                    tLast.close();
                    t0.close();
                    return message;
                }
                String blurPrintError = compareBlurAndErasePrints(false, tLastFiles, imagePrints);
                if ( blurPrintError!=null ) {
                    Message.printError("OptionCheck", "Problem with checking blurring configurations : '"+blurPrintError+"' is not unique ("+tLast.getName()+")");                                
                    String message = "Problem with checking blurring configurations : '"+blurPrintError+"' is not unique ("+tLast.getName()+")";
                    tLast.close();
                    t0.close();
                    return message;
                }
            }
            
            tLast.close();
        }

        t0.close();
                
        Message.print("OptionCheck", "CHECK IS OK");
        return null;
    }

    /**
     * Accepts only a project whose type is GroupProject with at least one run. Each run's project
     * file must exist, its path must end exactly in ".omr" and the run must be version 3; the
     * first failing run stops the loop with false. A null project fails without any log message.
     */
    public static boolean checkRuns(Project project) {
        if ( project==null ) {
            return false;
        }

        if ( !(project.getType() instanceof GroupProject) ) {
            Message.printError("OptionCheck", "No project type 'group'");
            return false;
        }
        GroupProject run = (GroupProject)project.getType();
        Project[] runs = run.getRuns();
        if ( runs==null || runs.length==0 ) {
            Message.printError("OptionCheck", "No runs detected");
            return false;
        }
        
        for ( int i=0; i<runs.length; i++ ) {
            Project omr = runs[i];
            File projectFile = omr.getProjectFile();
            String path = projectFile.getPath();
            Message.print("OptionCheck", "Mapping Resource : "+path);
            if ( !projectFile.exists() ) {
                Message.printError("OptionCheck", "Project file not exists");                
                return false;
            }
            // endsWith is case-sensitive, so a path ending in ".OMR" is rejected.
            if ( !path.endsWith(".omr") ) {
                Message.printError("OptionCheck", "Wrong omr file");
                return false;
            }
            if ( !omr.isVersion3() ) {
                Message.printError("OptionCheck", "Wrong version of the Mapping Resource");
                return false;
            }
        }
        Message.print("OptionCheck", "The run-group is OK for delivery");
        return true;
    }

    /**
     * Single-run counterpart of checkRuns. The version is checked before the LocalProject type, so
     * an old-version project is reported as the wrong version whatever its type; a null project
     * fails silently.
     */
    public static boolean checkRun(Project project) {
        if ( project==null ) {
            return false;
        }
        if ( !project.isVersion3() ) {
            Message.printError("OptionCheck", "Wrong version of the Mapping Resource");
            return false;
        }        
        if ( !(project.getType() instanceof LocalProject) ) {
            Message.printError("OptionCheck", "No project type 'local'");
            return false;
        }
        Message.print("OptionCheck", "The Mapping Resource OK for delivery");
        return true;
    }
}
