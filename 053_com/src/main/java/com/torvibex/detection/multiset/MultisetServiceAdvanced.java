package com.torvibex.detection.multiset;

import com.torvibex.detection.DetectedProject;
import com.torvibex.detection.DetectedSpatialAttribute;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.detection.write_options.WriteOptionsUtils;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.tool.csv.CSVExport;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Advanced class using the MultisetService class
 * to provide a mapping between files and the 
 * several elements of a project at disk.
 */
public final class MultisetServiceAdvanced
{

    /**
     * Checks if a file name matches
     * a subdirectory of a detection project directory.
     * 
     * @param file File
     * 
     * @return Returns true if the file name matches a
     * subdirectory of a detection project directory and
     * false in other cases
     */
    public static boolean isProjectSubDir(File file)
    {
        // Only the last path element is compared, exactly and case-sensitively, against the two
        // names getProjectDir uses. Any path ending in such a name matches, wherever it sits.
        String name = file.getName();

        if(name.equals("candidates")){
            return true;
        }
        else if(name.equals("detected"))
        {
            return true;
        }

        return false;
    }

    /**
     * Creates if necessary and return the directory
     * associated to a detection project.
     * 
     * @param projectDir Project directory at disk
     * @param candidate Indicator of the feature type (Candidate or Detected)
     * @return File
     */
    private static File getProjectDir(File projectDir,boolean candidate)
    {
        // mkdir creates one level only and its result is ignored. If projectDir does not exist,
        // the returned File names a directory that was not created. Every creating helper below
        // builds on this, creating one level at a time from the top down.
        File result = null;

        if(candidate)
        {
            result = new File(projectDir,"candidates");
        }
        else
        {
            result = new File(projectDir,"detected");
        }

        if(!result.exists())
        {
            result.mkdir();
        }

        return result;
    }

    /**
     * This method returns the directory
     * associated to the project directory without create
     * any subdir.
     * 
     * @param projectDir Project directory
     * @param candidate Indicator of the feature type
     * 
     * @return File
     */
    private static File getProjectDirWithoutCreateDirs(File projectDir,boolean candidate)
    {
        // Builds the same path as getProjectDir without touching the disk. Both must keep the same
        // two names, or readers and writers point at different directories.
        if(candidate)
        {
            return new File(projectDir,"candidates");        
        }
        else
        {
            return new File(projectDir,"detected");
        }
    }

    /**
     * Return if necessary and return a file associated
     * to a project in the case that dirs of the index and type exist yet.
     * 
     * @param fileName Name of the file to retrieve
     * @param projectDir Project directory at disk
     * @param candidate Indicator to define the feature type (Candidate or Detected)
     * @return File corresponding to the param @fileName in the project
     */
    private static File getProjectFile(String fileName,File projectDir,boolean candidate)
    {
        File result = null;

        File dir = getProjectDirWithoutCreateDirs(projectDir, candidate);

        // Nothing is created, so the returned file may not exist.
        result = new File(dir,MultisetService.getProjectFileName(fileName));

        return result;
    }

    /**
     * Adds a write options file to a project.
     * 
     * @param projectDir Project directory at disk
     * @param candidate Indicator of the feature type
     * @param parameters List of parameters of the write options file
     */
    public static void addWriteOptionsFile(File projectDir,
                                           boolean candidate,
                                           TreeMap<String,Object> parameters)
    {
        // The type directory is created first so the write options file has a directory to go
        // into.
        File dir = getProjectDir(projectDir,candidate);
        WriteOptionsUtils.createWriteOptionsFile(dir,parameters);
    }

    /**
     * Adds the results of the detection process to the project dataset.
     * 
     * @param dataType Detection method of the project dataset
     * @param projectDir Directory of the project at disk
     * @param candidate Indicator of the feature type 
     * @param project DetectedProject object to add to the dataset
     * 
     * @return Returns true if the add process at the dataset was ok, false in
     * other cases.
     */
    public static boolean addResultsToProjectDataSet(String dataType,File projectDir,boolean candidate,DetectedProject project)
    {
        // Returns false for a null dataType, projectDir or project, for a missing project
        // directory, and when any step throws. The project directory itself is never created here.
        if(dataType!=null && projectDir!=null && project!=null)
        {
            I_OrbitClient client = null;
            try
            {
                if(!projectDir.exists())
                {
                    return false;
                }

                client = OrbitClientFactory.create();
                client.open();

                // getProjectDir creates the candidates or detected subdirectory if it is missing.
                // This path must stay equal to what getDetectedFileWithoutCreateDirs and
                // getCandidatesFileWithoutCreateDirs build, so readers find what is written here.
                File dir = getProjectDir(projectDir, candidate);
                File file = new File(dir,MultisetService.getProjectFileName(dataType));
                String dataSetName = file.getPath();

                I_DataSet dataSet = client.openDataSet(dataSetName);

                Model model = Model.create(project.getModelDefinition());

                ArrayList<SpatialInformationObject> objects = project.getObjects();

                // An empty object list still produces and saves a dataset with one empty model.
                for(int i=0;i<objects.size();i++)
                {
                    SpatialInformationObject object = objects.get(i);
                    model.addNewObject(object,false);
                }

                // The dataset receives a single model holding every project object, in list order.
                dataSet.setModels(new Model[]{model});

                dataSet.save();

                //export results to csv if is required
                if(project.getCreateCsvOutput())
                {
                    // The CSV path is the dataset path with its extension replaced by csv, so it
                    // has the same base name and directory as the dataset. It reads from the
                    // dataSet after its models were set and saved.
                    CSVExport.exportObjects(dataSet, Files.replaceExtension(dataSetName, "csv"), null);
                }
                
                String dataTypeName = DetectorManager.findFeaturesName(dataType);
                String userName = "";
                // The label is "Candidate " or "Detected " followed by the features name found for
                // dataType.
                if(candidate)
                {
                    userName = "Candidate " + dataTypeName;
                }   
                else
                {
                    userName = "Detected " + dataTypeName;
                }
                
                //if the process not is an extension save the ord file
                String extensionDir = project.getExtensionDirectory();
                // A non-null extension directory hands the description to DetectionUtils together
                // with that directory. Otherwise ResourceDescriptor writes it under the dataset
                // name. Both read the dataset's model definitions, so this step must come after
                // setModels.
                if (extensionDir != null) {
                    DetectionUtils.saveDescriptionFile(false, extensionDir, dataSetName, project.getCRS(), dataType, userName, dataSet.getModelDefinitions());
                }
                else{
                    DataSetDescription description = new DataSetDescription(dataSetName);
                    description.setCRS(project.getCRS());
                    description.setDataType(dataType);
                    description.setUserName(userName);
                    ResourceDescriptor.writeFile(dataSetName,description,dataSet.getModelDefinitions());
                }
                

                client.close();
                client = null;

                return true;
            }catch(Exception ex)
            {
                Message.printError("MultisetServiceAdvanced", ex, "Error while add results to project dataset.");
                closeClient(client);
            }
        }

        return false;
    }

    /**
     * Closes a data client if it is not null, reporting any error.
     * 
     * @param client Data client to close
     */
    private static void closeClient(I_OrbitClient client)
    {
        if(client != null)
        {
            try
            {
                client.close();
            }catch(Exception ex)
            {
                Message.printError("MultisetServiceAdvanced", ex, "Error while closing client.");
            }
        }
    }

    /**
     * Returns the outlines file name for a specific dimensionality.
     * 
     * @param get3D Indicator of the outlines dimensionality
     * (2D or 3D).
     * 
     * @return String
     */
    private static String getOutlinesFileName(boolean get3D)
    {
        // get3D true gives "outlines_3d.ovf" and false gives "outlines_2d.ovf". These are the
        // project-level names; the per-index files use "outline_" instead.
        String result = "";

        String prefix = "3d";
        if(!get3D)
        {
            prefix = "2d";
        }
                
        result = "outlines_"+prefix+".ovf";

        return result;
    }

    /**
     * Returns the outlines file associated to a detection project.
     * 
     * @param projectDir Project directory at disk
     * @param candidate Indicator of the feature type
     * @param get3D Indicator of the outlines dimensionality
     * (2D or 3D).
     * 
     * @return File
     */
    private static File getOutlinesFile(File projectDir,boolean candidate,boolean get3D)
    {
        File result = null;

        File dir = getProjectDirWithoutCreateDirs(projectDir, candidate);
            // Must match the envelope path addOutlinesToProject writes for a negative index.
            File outlinesDir = new File(dir,"envelope");            
        result = new File(outlinesDir,getOutlinesFileName(get3D));

        return result;
    }

    /**
     * Adds the outlines to a detection project.
     * 
     * @param dataType Method used to generate the detected features
     * @param projectDir Project directory at disk
     * @param index Index associated to a detection project
     * @param candidate Indicator of the feature type
     * @param get3D Indicator of the outlines dimensionality
     * (2D or 3D)
     * @param project Detection project to add
     * 
     * @return Returns true if the add process at the dataset was ok, false in
     * other cases.
     */
    public static boolean addOutlinesToProject(String dataType,
                                               File projectDir,
                                               int index,
                                               boolean candidate,
                                               boolean get3D,
                                               DetectedProject project)
    {
        // Returns false for a null dataType, projectDir or project, for a missing project
        // directory, and when any later step throws. Returns true only after the dataset and its
        // description were written.
        if(dataType!=null && projectDir!=null && project!=null)
        {
            I_OrbitClient client = null;
            try
            {
                if(!projectDir.exists())
                {
                    return false;
                }

                client = OrbitClientFactory.create();
                client.open();

                // A negative index writes the project-level file <type
                // dir>/envelope/outlines_2d.ovf or outlines_3d.ovf. That is the same path
                // getOutlines2DFileWithoutCreateDirs and getOutlines3DFileWithoutCreateDirs
                // return. An index of zero or more writes the per-index file <type
                // dir>/<index>/envelope/outline_2d.ovf or outline_3d.ovf, with the singular
                // "outline_".
                if(index < 0)
                {
                    File dir = getProjectDir(projectDir, candidate);
                    File outlinesDir = new File(dir,"envelope");
                    if(!outlinesDir.exists())
                    {
                        outlinesDir.mkdir();
                    }

                    File outlinesFile = new File(outlinesDir,getOutlinesFileName(get3D));
                    String dataSetName = outlinesFile.getPath();

                    I_DataSet dataSet = client.openDataSet(dataSetName);

                    Model model = Model.create(project.getModelDefinition());

                    ArrayList<SpatialInformationObject> objects = project.getObjects();

                    for(int i=0;i<objects.size();i++)
                    {
                        SpatialInformationObject object = objects.get(i);
                        model.addNewObject(object,false);
                    }

                    dataSet.setModels(new Model[]{model});

                    dataSet.save();

                    // The label becomes "Candidate Outlines 3D " or "Detected Outlines 2D " (and
                    // the other two combinations), followed by the features name found for
                    // dataType.
                    String featuresName = DetectorManager.findFeaturesName(dataType);

                    String outlinesName = "Outlines 3D";
                    if(!get3D)
                    {
                        outlinesName = "Outlines 2D";
                    }

                    String userName = "";
                    if(candidate)
                    {
                        userName = "Candidate "+ outlinesName + " "+ featuresName;
                    }
                    else
                    {
                        userName = "Detected "+ outlinesName + " "+featuresName;
                    }

                    //if the process not is an extension save the ord file
                    String extensionDir = project.getExtensionDirectory();
                    if (extensionDir != null) {
                        DetectionUtils.saveDescriptionFile(false, extensionDir, dataSetName, project.getCRS(), dataType, userName, dataSet.getModelDefinitions());
                    }
                    else{
                        DataSetDescription description = new DataSetDescription(dataSetName);
                        description.setCRS(project.getCRS());
                        description.setDataType(dataType);
                        description.setUserName(userName);
                        ResourceDescriptor.writeFile(dataSetName,description,dataSet.getModelDefinitions());
                    }
                }
                else
                {
                    // In this branch the description carries only the CRS. No data type or user
                    // name is set, the extension directory is not consulted, and dataType is only
                    // checked for null.
                    File dataSetFile = null;
                    if(get3D)
                    {
                        dataSetFile = getProjectOutline3DFile(projectDir, candidate, index);                                                
                    }
                    else
                    {
                        dataSetFile = getProjectOutline2DFile(projectDir, candidate, index);                        
                    }

                    String dataSetName = dataSetFile.getPath();

                    I_DataSet dataSet = client.openDataSet(dataSetName);

                    Model model = Model.create(project.getModelDefinition());

                    ArrayList<SpatialInformationObject> objects = project.getObjects();

                    for(int i=0;i<objects.size();i++)
                    {
                        SpatialInformationObject object = objects.get(i);
                        model.addNewObject(object,false);
                    }

                    dataSet.setModels(new Model[]{model});

                    dataSet.save();

                    DataSetDescription description = new DataSetDescription(dataSetName);
                    description.setCRS(project.getCRS());                    
                    ResourceDescriptor.writeFile(dataSetName,description,dataSet.getModelDefinitions());
                }

                client.close();
                client = null;

                return true;
            }catch(Exception ex)
            {
                Message.printError("MultisetServiceAdvanced", ex, "Error while add outlines to project.");
                closeClient(client);
            }
        }

        return false;
    }

    /**
     * Creates if necessary and return a file associated to a project
     * raster dataset in the case that dirs of the index and type not exist.
     * 
     * @param projectDir Project directory at disk
     * @param candidate Indicator of feature type
     * @param fileName File name
     * 
     * @return File
     */
    public static File getProjectRasterFile(File projectDir,boolean candidate,String fileName)
    {
        // The path is <projectDir>/<candidates|detected>/raster/<fileName>, with fileName used as
        // given. Only the directories are created, not the file.
        File dir = getProjectDir(projectDir, candidate);
        File rasterDir = new File(dir,"raster");
        if(!rasterDir.exists())
        {
            rasterDir.mkdir();
        }
        File rasterFile = new File(rasterDir,fileName);
        return rasterFile;
    }

    /**
     * Return if necessary and return a file associated to a project
     * raster dataset in the case that dirs of the index and type exist yet.
     * 
     * @param projectDir Project directory at disk
     * @param candidate Indicator of feature type
     * @param fileName File name
     * 
     * @return File
     */
    public static File getProjectRasterFileWithoutCreateDirs(File projectDir,boolean candidate,String fileName)
    {
        // Same path as the creating overload, with nothing created.
        File dir = getProjectDirWithoutCreateDirs(projectDir, candidate);
        File rasterDir = new File(dir,"raster");
        File rasterFile = new File(rasterDir,fileName);
        return rasterFile;
    }

    /**
     * Creates if necessary and return a file associated to a project
     * raster dataset in the case that dirs of the index and type not exist.
     * 
     * @param projectDir Project directory at disk
     * @param candidate Indicator of feature type
     * @param index Detection project index
     * @param fileName File name
     * 
     * @return File
     */
    public static File getProjectRasterFile(File projectDir,boolean candidate,int index,String fileName)
    {
        // The path is <projectDir>/<type dir>/<index>/raster/<fileName>. Each level is created in
        // order from the top.
        File indexDir = getProjectIndexDir(projectDir, candidate, index);
        File rasterDir = new File(indexDir,"raster");
        if(!rasterDir.exists())
        {
            rasterDir.mkdir();
        }

        File rasterFile = new File(rasterDir,fileName);
        return rasterFile;
    }

    /**
     * Return if necessary and return a file associated to a project
     * raster dataset in the case that dirs of the index and type exist yet.
     * 
     * @param projectDir Project directory at disk
     * @param candidate Indicator of feature type
     * @param index Detection project index
     * @param fileName File name
     * 
     * @return File
     */
    public static File getProjectRasterFileWithoutCreateDirs(File projectDir,boolean candidate,int index,String fileName)
    {
        File indexDir = getProjectIndexDirWithoutCreateDirs(projectDir, candidate, index);
        File rasterDir = new File(indexDir,"raster");
        File rasterFile = new File(rasterDir,fileName);
        return rasterFile;
    }

    /**
     * Creates if necessary and return a file associated to a project
     * vector dataset in the case that dirs of the index and type not exist.
     * 
     * @param projectDir Project directory at disk
     * @param candidate Indicator of feature type
     * @param fileName File name
     * 
     * @return File
     */
    public static File getProjectVectorFile(File projectDir,boolean candidate,String fileName)
    {
        // The path is <projectDir>/<candidates|detected>/vector/<fileName>. Only the directories
        // are created, not the file.
        File dir = getProjectDir(projectDir, candidate);
        File vectorDir = new File(dir,"vector");
        if(!vectorDir.exists())
        {
            vectorDir.mkdir();
        }
        File vectorFile = new File(vectorDir,fileName);
        return vectorFile;
    }

    /**
     * Return if necessary and return a file associated to a project
     * vector dataset in the case that dirs of the index and type exist yet.
     * 
     * @param projectDir Project directory at disk
     * @param candidate Indicator of feature type
     * @param fileName File name
     * 
     * @return File
     */
    public static File getProjectVectorFileWithoutCreateDirs(File projectDir,boolean candidate,String fileName)
    {
        // Same path as the creating overload, with nothing created.
        File dir = getProjectDirWithoutCreateDirs(projectDir, candidate);
        File vectorDir = new File(dir,"vector");
        File vectorFile = new File(vectorDir,fileName);
        return vectorFile;
    }

    /**
     * Creates if necessary and return a file associated to a project
     * vector dataset in the case that dirs of the index and type not exist.
     * 
     * @param projectDir Project directory at disk
     * @param candidate Indicator of feature type
     * @param index Detection project index
     * @param fileName File name
     * 
     * @return File
     */
    public static File getProjectVectorFile(File projectDir,boolean candidate,int index,String fileName)
    {
        // The path is <projectDir>/<type dir>/<index>/vector/<fileName>. Each level is created in
        // order from the top.
        File indexDir = getProjectIndexDir(projectDir, candidate, index);
        File vectorDir = new File(indexDir,"vector");
        if(!vectorDir.exists())
        {
            vectorDir.mkdir();
        }

        File vectorFile = new File(vectorDir,fileName);
        return vectorFile;
    }

    /**
     * Return if necessary and return a file associated to a project
     * vector dataset in the case that dirs of the index and type exist yet.
     * 
     * @param projectDir Project directory at disk
     * @param candidate Indicator of feature type
     * @param index Detection project index
     * @param fileName File name
     * 
     * @return File
     */
    public static File getProjectVectorFileWithoutCreateDirs(File projectDir,boolean candidate,int index,String fileName)
    {
        // Same path as the creating index overload, with nothing created.
        File indexDir = getProjectIndexDirWithoutCreateDirs(projectDir, candidate, index);
        File vectorDir = new File(indexDir,"vector");
        File vectorFile = new File(vectorDir,fileName);
        return vectorFile;
    }

    /**
     * Creates if necessary and return the directory
     * associated to the index of a detection project.
     * 
     * @param projectDir Project directory at disk
     * @param candidate Indicator of the feature type (Candidate or Detected)
     * @param index Detection project index
     * 
     * @return File
     */
    private static File getProjectIndexDir(File projectDir,boolean candidate,int index)
    {
        // The index is written in decimal as the directory name. For example, index 7 with
        // candidate true gives <projectDir>/candidates/7, and a negative index gives a name such
        // as "-1". The type directory is created first because mkdir does not create parents.
        File result = null;

        File dir = getProjectDir(projectDir, candidate);
        result = new File(dir,""+index);

        if(!result.exists())
        {
            result.mkdir();
        }

        return result;
    }

    /**
     * Returns the directory associated to the index of a
     * detection project without create any subdir.
     * 
     * @param projectDir Project directory at disk
     * @param candidate Indicator to define the feature type (Candidate or Detected)
     * @param index Detection project index
     * 
     * @return File
     */
    private static File getProjectIndexDirWithoutCreateDirs(File projectDir,boolean candidate,int index)
    {
        // Same path as getProjectIndexDir with nothing created, so the result may not exist.
        File result = null;

        File dir = getProjectDirWithoutCreateDirs(projectDir, candidate);
        result = new File(dir,""+index);
        return result;
    }

    /**
     * Retrieves and creates if necessary a file associated to the
     * preview or snapshot of a detection process result.
     * 
     * @param projectDir Project directory at disk
     * @param candidate Indicator to define the feature type (Candidate or Detected)
     * @param index Detection project index
     * 
     * @return File containing a snapshot of the detection process result
     */
    public static File getProjectSnapshotFile(File projectDir,boolean candidate,int index)
    {
        // The path is <type dir>/<index>/snapshots/snapshot.png. Only the directories are created,
        // not the image.
        File indexDir = getProjectIndexDir(projectDir, candidate, index);
        File snapshotsDir = new File(indexDir, "snapshots");

        if(!snapshotsDir.exists())
        {
            snapshotsDir.mkdir();
        }

        return new File(snapshotsDir, "snapshot.png");        
    }

    /**
     * Retrieves and create if necessary a point cloud file
     * to save the main point cloud of a project.
     * 
     * @param projectDir Project directory at disk
     * @param candidate Indicator to define the feature type (Candidate or Detected)
     * 
     * @return File
     */
    public static File getProjectMainPointCloudFile(File projectDir,
                                                    boolean candidate)
    {
        // The main point cloud, attribute and selection files share one type-level pointclouds
        // directory as pointcloud.opc, pointcloud.opa and pointcloud.ops. The per-index helpers
        // reuse these names under <index>/pointclouds.
        File dir = getProjectDir(projectDir, candidate);
        File pointCloudsDir = new File(dir,"pointclouds");

        //create the directory if necessary
        if (!pointCloudsDir.exists())
        {
            pointCloudsDir.mkdir();
        }

        File result = new File(pointCloudsDir,"pointcloud.opc");

        return result;
    }

    /**
     * Retrieves a point cloud file in the case that the
     * directories not exists.
     * 
     * @param projectDir Project directory at disk
     * @param candidate Indicator to define the feature type (Candidate or Detected)
     * 
     * @return File
     */
    public static File getProjectMainPointCloudFileWithoutCreateDirs(File projectDir,
                                                                     boolean candidate)
    {
        // Matches getProjectMainPointCloudFile without creating anything.
        File dir = getProjectDirWithoutCreateDirs(projectDir, candidate);
        File pointCloudsDir = new File(dir,"pointclouds");

        File result = new File(pointCloudsDir,"pointcloud.opc");

        return result;
    }

    /**
     * Retrieves and create if necessary a point cloud attribute file
     * to save the attributes of the main point cloud of a project.
     * 
     * @param projectDir Project directory at disk
     * @param candidate Indicator to define the feature type (Candidate or Detected)
     * 
     * @return File
     */
    public static File getProjectMainAttributeFile(File projectDir,boolean candidate)
    {
        File dir = getProjectDir(projectDir, candidate);
        File pointCloudsDir = new File(dir,"pointclouds");

        //create the directory if necessary
        if (!pointCloudsDir.exists())
        {
            pointCloudsDir.mkdir();
        }

        File result = new File(pointCloudsDir,"pointcloud.opa");

        return result;
    }

    /**
     * Retrieves an attribute file in the case that the
     * directories not exists.
     * 
     * @param projectDir Project directory at disk
     * @param candidate Indicator to define the feature type (Candidate or Detected)
     * 
     * @return File
     */
    public static File getProjectMainAttributeFileWithoutCreateDirs(File projectDir,boolean candidate)
    {
        File dir = getProjectDirWithoutCreateDirs(projectDir, candidate);
        File pointCloudsDir = new File(dir,"pointclouds");

        File result = new File(pointCloudsDir,"pointcloud.opa");

        return result;
    }

    /**
     * Retrieves and creates if necessary a selection file
     * to save those points selected from the main point cloud.
     * 
     * @param projectDir Project directory at disk
     * @param candidate Indicator to define the feature type (Candidate or Detected)
     * 
     * @return File
     */
    public static File getProjectMainSelectionFile(File projectDir,
                                                   boolean candidate)
    {
        File dir = getProjectDir(projectDir, candidate);
        File pointCloudsDir = new File(dir,"pointclouds");

        //create the directory if necessary
        if (!pointCloudsDir.exists())
        {
            pointCloudsDir.mkdir();
        }

        File result = new File(pointCloudsDir,"pointcloud.ops");

        return result;
    }

    /**
     * Retrieves a selection file in the case that the
     * directories not exists.
     * 
     * @param projectDir Project directory at disk
     * @param candidate Indicator to define the feature type (Candidate or Detected)
     * 
     * @return File
     */
    public static File getProjectMainSelectionFileWithoutCreateDirs(File projectDir,
                                                                    boolean candidate)
    {
        File dir = getProjectDirWithoutCreateDirs(projectDir, candidate);
        File pointCloudsDir = new File(dir,"pointclouds");

        File result = new File(pointCloudsDir,"pointcloud.ops");

        return result;
    }

    /**
     * Retrieves and create if necessary a selection file
     * of a specific type in the point clouds directory of a project.
     * 
     * @param projectDir Project directory at disk
     * @param candidate Indicator to define the feature type (Candidate or Detected)
     * @param type Name of the selection file
     * 
     * @return File
     */
    public static File getProjectTypeSelectionFile(File projectDir,
                                                   boolean candidate,
                                                   String type)
    {
        // type is used verbatim as the file name in the shared pointclouds directory. A type such
        // as "pointcloud.ops" therefore names the same file as getProjectMainSelectionFile.
        File dir = getProjectDir(projectDir, candidate);
        File pointCloudsDir = new File(dir,"pointclouds");

        //create the directory if necessary
        if (!pointCloudsDir.exists())
        {
            pointCloudsDir.mkdir();
        }

        File result = new File(pointCloudsDir,type);

        return result;
    }

    /**
     * Retrieves a selection file of a specific type in the case that the
     * directories not exists.
     * 
     * @param projectDir Project directory at disk
     * @param candidate Indicator to define the feature type (Candidate or Detected)
     * @param type Name of the selection file
     * 
     * @return File
     */
    public static File getProjectTypeSelectionFileWithoutCreateDirs(File projectDir,
                                                                    boolean candidate,
                                                                    String type)
    {
        File dir = getProjectDirWithoutCreateDirs(projectDir, candidate);
        File pointCloudsDir = new File(dir,"pointclouds");

        File result = new File(pointCloudsDir,type);

        return result;
    }

    /**
     * Retrieves and create if necessary a point cloud attribute file
     * to save the attributes of the point cloud of a cluster of a detection process.
     * 
     * @param projectDir Project directory at disk
     * @param candidate Indicator to define the feature type (Candidate or Detected)
     * @param index Detection project index
     * 
     * @return File
     */
    public static File getProjectAttributeFile(File projectDir,boolean candidate,int index)
    {
        // Per-index counterpart of the main attribute file, at <type
        // dir>/<index>/pointclouds/pointcloud.opa.
        File indexDir = getProjectIndexDir(projectDir, candidate, index);
        File pointCloudsDir = new File(indexDir,"pointclouds");

        //create the directory if necessary
        if (!pointCloudsDir.exists())
        {
            pointCloudsDir.mkdir();
        }

        File result = new File(pointCloudsDir,"pointcloud.opa");

        return result;
    }

    /**
     * Retrieves an attribute file of a detection project in the case that the
     * directories not exists.
     * 
     * @param projectDir Project directory at disk
     * @param candidate Indicator to define the feature type (Candidate or Detected)
     * @param index Detection project index
     * 
     * @return File
     */
    public static File getProjectAttributeFileWithoutCreateDirs(File projectDir,
                                                                boolean candidate,
                                                                int index)
    {
        File indexDir = getProjectIndexDirWithoutCreateDirs(projectDir, candidate, index);
        File pointCloudsDir = new File(indexDir,"pointclouds");

        File result = new File(pointCloudsDir,"pointcloud.opa");

        return result;
    }

    /**
     * Retrieves and creates if necessary a selection file
     * to save the selection built over the point cloud
     * of a specific cluster of a detection process.
     * 
     * @param projectDir Project directory at disk
     * @param candidate Indicator to define the feature type (Candidate or Detected)
     * @param index Detection project index
     * 
     * @return File
     */
    public static File getProjectSelectionFile(File projectDir,
                                               boolean candidate,
                                               int index)
    {
        File indexDir = getProjectIndexDir(projectDir, candidate, index);
        File pointCloudsDir = new File(indexDir,"pointclouds");

        //create the directory if necessary
        if (!pointCloudsDir.exists())
        {
            pointCloudsDir.mkdir();
        }

        File result = new File(pointCloudsDir,"pointcloud.ops");

        return result;
    }

    /**
     * Retrieves a selection file of a detection project in the case that the
     * directories not exists.
     * 
     * @param projectDir Project directory at disk
     * @param candidate Indicator to define the feature type (Candidate or Detected)
     * @param index Detection project index
     * 
     * @return File
     */
    public static File getProjectSelectionFileWithoutCreateDirs(File projectDir,
                                                                boolean candidate,
                                                                int index)
    {
        File indexDir = getProjectIndexDirWithoutCreateDirs(projectDir, candidate, index);
        File pointCloudsDir = new File(indexDir,"pointclouds");

        File result = new File(pointCloudsDir,"pointcloud.ops");

        return result;
    }

    /**
     * Retrieves and create if necessary a point cloud file
     * to save the main point cloud of a project.
     * 
     * @param projectDir Project directory at disk
     * @param candidate Indicator to define the feature type (Candidate or Detected)
     * @param type Type of the point cloud to save (Original top, original bottom, filtered top, etc.)
     * 
     * @return File
     */
    public static File getProjectPointCloudFile(File projectDir,
                                                boolean candidate,
                                                String type)
    {
        // This String overload resolves to <type dir>/pointclouds/<type>. The int overload
        // resolves to <type dir>/<index>/pointclouds/pointcloud.opc, and an int argument selects
        // that index form. The same name-collision rule as getProjectTypeSelectionFile applies
        // here.
        File dir = getProjectDir(projectDir, candidate);
        File pointCloudsDir = new File(dir,"pointclouds");

        //create the directory if necessary
        if (!pointCloudsDir.exists())
        {
            pointCloudsDir.mkdir();
        }

        File result = new File(pointCloudsDir,type);

        return result;
    }

    /**
     * Retrieves a point cloud file in the case that the
     * directories not exists.
     * 
     * @param projectDir Project directory at disk
     * @param candidate Indicator to define the feature type (Candidate or Detected)
     * @param type Type of the file to save (Original top, original bottom, filtered top, etc.)
     * 
     * @return File
     */
    public static File getProjectPointCloudFileWithoutCreateDirs(File projectDir,
                                                                 boolean candidate,
                                                                 String type)
    {
        File dir = getProjectDirWithoutCreateDirs(projectDir, candidate);
        File pointCloudsDir = new File(dir,"pointclouds");

        File result = new File(pointCloudsDir,type);

        return result;
    }

    /**
     * Retrieves and create if necessary a point cloud file
     * with those points associated to a cluster of a detection process.
     * 
     * @param projectDir Project directory at disk
     * @param candidate Indicator to define the feature type (Candidate or Detected)
     * @param index Detection process index
     * 
     * @return File pointing to the point cloud file storing the points of the cluster
     */
    public static File getProjectPointCloudFile(File projectDir,
                                                boolean candidate,
                                                int index)
    {
        File indexDir = getProjectIndexDir(projectDir, candidate, index);
        File pointCloudsDir = new File(indexDir,"pointclouds");

        //create the directory if necessary
        if (!pointCloudsDir.exists())
        {
            pointCloudsDir.mkdir();
        }

        return new File(pointCloudsDir,"pointcloud.opc");
    }

    /**
     * Retrieves and create if necessary a file to
     * save the cluster coreferenced points of a detection result.
     * 
     * @param projectDir Project directory at disk
     * @param candidate Indicator to define the feature type (Candidate or Detected)
     * @param index Detection process index
     * 
     * @return File pointing to the cluster points file
     */
    public static File getProjectClusterPointsFile(File projectDir,
                                                   boolean candidate,
                                                   int index)
    {
        // Sits beside the per-index pointcloud.opc in the same pointclouds directory.
        File indexDir = getProjectIndexDir(projectDir, candidate, index);
        File pointCloudsDir = new File(indexDir,"pointclouds");

        //create the directory if necessary
        if (!pointCloudsDir.exists())
        {
            pointCloudsDir.mkdir();
        }

        return new File(pointCloudsDir,"cluster_points.ovf");
    }

    /**
     * Retrieves and create if necessary a file associated to a project
     * 2D outline dataset in the case that dirs not exist.
     * 
     * @param projectDir Project directory at disk
     * @param candidate Indicator of feature type
     * @param index Detection project index
     * 
     * @return File containing the outlines 2D or footprint
     */
    public static File getProjectOutline2DFile(File projectDir,boolean candidate,int index)
    {
        // addOutlinesToProject writes here when the index is zero or more. The name uses the
        // singular "outline_", unlike the project-level "outlines_" files.
        File indexDir = getProjectIndexDir(projectDir, candidate, index);
        File outlinesDir = new File(indexDir,"envelope");
        if(!outlinesDir.exists())
        {
            outlinesDir.mkdir();
        }

        File outlinesFile = new File(outlinesDir,"outline_2d.ovf");
        return outlinesFile;
    }

    /**
     * Retrieves and create if necessary a file associated to a project
     * 3D outline dataset in the case that dirs not exist.
     * 
     * @param projectDir Project directory at disk
     * @param candidate Indicator of feature type
     * @param index Detection project index
     * 
     * @return File containing the outlines 3D or envelop
     */
    public static File getProjectOutline3DFile(File projectDir,boolean candidate,int index)
    {
        // The 3D counterpart, at <type dir>/<index>/envelope/outline_3d.ovf.
        File indexDir = getProjectIndexDir(projectDir, candidate, index);
        File outlinesDir = new File(indexDir,"envelope");
        if(!outlinesDir.exists())
        {
            outlinesDir.mkdir();
        }

        File outlinesFile = new File(outlinesDir,"outline_3d.ovf");
        return outlinesFile;
    }

    /**
     * Retrieves and create if necessary a file associated with the statistics of a project.
     * 
     * @param projectDir Project directory at disk
     * @param candidate Indicator of feature type
     * 
     * @return File
     */
    public static File getProjectMainStatisticsFile(File projectDir,boolean candidate)
    {
        // The path is <type dir>/report/statistics.txt. Only the directory is created.
        File dir = getProjectDir(projectDir, candidate);
        File reportsDir = new File(dir,"report");
        if(!reportsDir.exists())
        {
            reportsDir.mkdir();
        }

        return new File(reportsDir,"statistics.txt");        
    }

    /**
     * Retrieves a file associated with the statistics of a project.
     * 
     * @param projectDir Project directory at disk
     * @param candidate Indicator of feature type
     * 
     * @return File
     */
    public static File getProjectMainStatisticsFileWithoutCreateDirs(File projectDir,boolean candidate)
    {
        File dir = getProjectDirWithoutCreateDirs(projectDir, candidate);
        File reportsDir = new File(dir,"report");        
        return new File(reportsDir,"statistics.txt");        
    }

    /**
     * Creates a spatial attribute object.
     * 
     * @param model Model associated
     * @param spatialObject Spatial object
     * @param spatialAttribute Spatial attribute corresponding to the 
     * spatial object.
     * 
     * @return SpatialInformationObject
     */
    private static SpatialInformationObject createSpatialAttributeObject(Model model,
                                                                         SpatialObject spatialObject,
                                                                         DetectedSpatialAttribute spatialAttribute)
    {
        // Values are passed by position as index, type, attribute names and color, so this order
        // must match the field order of the "Attributes" set in the model definition. The id is
        // one more than the model's current maximum. Each object therefore has to be added to the
        // model before the next one is created; two objects created back to back with no add in
        // between would share an id.
        AttributeSetDefinition attSet = model.getDefinition().findAttributeSet("Attributes");

        //get the attribute information
        long id = model.getMaxObjectId()+1;
        int sA_Index = spatialAttribute.getId();
        String sA_Type = spatialAttribute.getType();
        String sA_Att = spatialAttribute.getFDAttributeNames();
        String sA_Col = spatialAttribute.getColorString();

        //create the spatial object
        SpatialInformationObject object = SpatialInformationObject.create(id,
                spatialObject,
                AttributeSet.create(attSet, 0L, new Object[]{
                    sA_Index, sA_Type, sA_Att ,sA_Col
        }, true));

        return object;        
    }

    /**
     * Adds the spatial objects associated to the spatial-attributes points.
     * 
     * @param models Spatial models
     * @param spatialAttributes Spatial-objects
     * @param crs Coordinate reference system of the spatial objects
     */
    private static void addSpatialAttributeObjects(Model[] models,
                                                   ArrayList<DetectedSpatialAttribute> spatialAttributes,
                                                   String crs)
    {
        // Each spatial object goes to the model of its geometry kind. Its id comes from that
        // model's own maximum, so ids are unique within each model, not across the three. An
        // object that is not a point, line or area, or is null, is dropped without notice. An
        // empty list leaves all three models empty.
        for(int i=0;i<spatialAttributes.size();i++)
        {
            DetectedSpatialAttribute spatialAttribute = spatialAttributes.get(i);
            SpatialObject spatialObject = spatialAttribute.getSpatialObject(crs);

            if(spatialObject instanceof SpatialPoint)
            {
                Model model = models[0];
                SpatialInformationObject object = MultisetServiceAdvanced.createSpatialAttributeObject(model, spatialObject, spatialAttribute);
                model.addNewObject(object,true);
            }
            else if(spatialObject instanceof SpatialLine)
            {
                Model model = models[1];
                SpatialInformationObject object = MultisetServiceAdvanced.createSpatialAttributeObject(model, spatialObject, spatialAttribute);
                model.addNewObject(object,true);
            }
            else if(spatialObject instanceof SpatialArea)
            {
                Model model = models[2];
                SpatialInformationObject object = MultisetServiceAdvanced.createSpatialAttributeObject(model, spatialObject, spatialAttribute);
                model.addNewObject(object,true);
            }
        }
    }

    /**
     * Adds the spatial-attributes to a detection project.
     * 
     * @param dataType Method used to generate the detected features
     * @param projectDir Project directory at disk
     * @param candidate Indicator of the feature type
     * @param index Index associated to a detection project
     * @param spatialAttributes List with the spatial-attributes resulting
     * of a detection process.
     * 
     * @return Returns true if the add process at the dataset was ok, false in
     * other cases.
     */
    public static boolean addSpatialAttributesToProject(String dataType,
                                                        File projectDir,
                                                        boolean candidate,
                                                        int index,
                                                        ArrayList<DetectedSpatialAttribute> spatialAttributes)
    {
        // Null arguments and a missing project directory both return false before any client is
        // opened. A thrown exception is reported and also ends in false. An empty list still
        // writes a dataset with three empty models.
        if(dataType!=null && projectDir!=null && spatialAttributes != null)
        {
            I_OrbitClient client = null;
            try
            {
                if(!projectDir.exists())
                {
                    return false;
                }

                client = OrbitClientFactory.create();
                client.open();

                // The same CRS string builds the spatial objects and labels the description.
                // Geometry and declared CRS stay consistent only while both read this one value.
                String crs = "4326";

                // Creates the type directory and then the index directory if they are missing. The
                // dataset lives at <type dir>/<index>/spatial_attributes.ovf.
                File indexDir = getProjectIndexDir(projectDir, candidate, index);
                File sADataFile = new File(indexDir,"spatial_attributes.ovf");                    
                I_DataSet dataSet = client.openDataSet(sADataFile.getAbsolutePath());

                //create the models to save the data
                AttributeSetDefinition attDef = MultisetService.getSpatialAttributesAttributeSetDefinition();
                // Slot order is fixed: 0 holds points, 1 lines, 2 areas.
                // addSpatialAttributeObjects picks the model by these positions, so reordering
                // here sends geometries into the wrong model.
                Model[] models = new Model[3];
                models[0] = MultisetService.getPointModel(attDef);
                models[1] = MultisetService.getLineModel(attDef);
                models[2] = MultisetService.getAreaModel(attDef);

                //add the spatial-objects
                MultisetServiceAdvanced.addSpatialAttributeObjects(models, spatialAttributes,crs);

                dataSet.setModels(models);
                dataSet.save();

                String fileName = sADataFile.getPath();
                // The descriptor goes to the dataset path with its extension swapped. For example,
                // .../3/spatial_attributes.ovf gives .../3/spatial_attributes.ord, while the
                // description itself still names the .ovf path.
                String indexName = Files.replaceExtension(fileName, "ord");

                DataSetDescription description = new DataSetDescription(sADataFile.getPath());
                description.setCRS(crs);
                String fDName = DetectorManager.findFeaturesName(dataType);
                description.setUserName("Spatial Attributes "+fDName);
                ResourceDescriptor.writeFile(indexName, description, dataSet.getModelDefinitions());

                client.close();
                client = null;

                return true;
            }catch(Exception ex)
            {
                Message.printError("MultisetServiceAdvanced", ex, "Error while add spatial-attributes to project.");
                closeClient(client);
            }
        }

        return false;
    }

    /**
     * Get the File associated to a detected feature type without create dirs.
     * 
     * @param type Type of feature to be detected
     * @param projectDir project directory
     * 
     * @return Returns a File element associated to a specific type 
     * detected feature dataset.
     */
    public static File getDetectedFileWithoutCreateDirs(String type,File projectDir)
    {
        // false selects the detected directory, matching where addResultsToProjectDataSet writes
        // when candidate is false.
        return getProjectFile(type,projectDir,false);
    }

    /**
     * Get the File associated to a candidate feature type without create dirs.
     * 
     * @param type Type of feature to be detected
     * @param projectDir project directory
     * 
     * @return Returns a File element associated to a specific type of
     * feature to be detected.
     */
    public static File getCandidatesFileWithoutCreateDirs(String type,File projectDir)
    {
        // true selects the candidates directory, matching where addResultsToProjectDataSet writes
        // when candidate is true.
        return getProjectFile(type,projectDir,true);
    }

    /**
     * Get the File associated to the outlines 2D associated to a
     * detection project without create any dir.
     * 
     * @param projectDir Project directory at disk
     * @param candidate Indicator of feature type
     * 
     * @return Returns a File element pointing to the 2D outlines file
     */
    public static File getOutlines2DFileWithoutCreateDirs(File projectDir,
                                                          boolean candidate)
    {
        // Points at the project-level file that addOutlinesToProject writes for a negative index.
        return getOutlinesFile(projectDir, candidate, false);
    }

    /**
     * Get the File associated to the outlines 3D associated to a
     * detection project without create any dir.
     * 
     * @param projectDir Project directory at disk
     * @param candidate Indicator of feature type
     * 
     * @return Returns a File element pointing to the 3D outlines file
     */
    public static File getOutlines3DFileWithoutCreateDirs(File projectDir,
                                                          boolean candidate)
    {
        return getOutlinesFile(projectDir, candidate, true);
    }

}
