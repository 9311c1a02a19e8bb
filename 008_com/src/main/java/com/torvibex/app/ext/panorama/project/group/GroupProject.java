/*
 * Combines several run projects into one panoramic project by merging their datasets of each data
 * type and forwarding photo queries to the run that owns each photo. The constructor opens a
 * private client, builds a run manager that uses this object as its context, and loads the runs
 * named in the group configuration. It then builds the panorama and planar merged datasets; every
 * other type is merged on first request through createGroupDataSet. Photo calls take a wrapper
 * from a merged dataset, map its merged model back to a run and that run's source model, and
 * delegate to the run's type. Results are rewrapped under the group's photo dataset. The lock
 * guards lazy creation and closing of the merged handles, and close() tears down in order: merged
 * handles, then runs, then the client.
 */
package com.torvibex.app.ext.panorama.project.group;

import com.torvibex.app.ext.mapping.model.MappingUser;
import com.torvibex.app.ext.mapping.request.ListRunsReply;
import com.torvibex.app.ext.mapping.request.ListRunsRequest;
import com.torvibex.app.ext.mapping.util.pointcloud.PointCloudMeasurement;
import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectManager;
import com.torvibex.app.ext.panorama.project.ProjectType;
import com.torvibex.app.ext.panorama.trajectory.Trajectory;
import com.torvibex.app.ext.panorama.util.ImageUpdateListener;
import com.torvibex.app.ext.panorama.util.MapCanvasUpdater;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.StandardGroup;
import com.torvibex.orbit.core.dataset.transform.MergedDataSet;
import com.torvibex.orbit.core.dataset.transform.MergedModel;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.generic.Pair;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.login.ServerLogin;
import com.torvibex.tool.memory.MemoryUse;
import com.torvibex.tool.memory.MemoryUser;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MBoolean;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * A panoramic Project which is the overlay of multiple panoramic projects.
 */
public final class GroupProject implements ProjectManager.Context, ProjectType, MemoryUser
{
    /**
     * Name of this type of panoramic project.
     */
    public static final String TYPE = "group";
    /**
     * Human readable name of this type of panoramic project.
     */
    public static final String TYPE_DESCRIPTION = Settings.getLanguage("ext_panorama.group.type.description", "Group Project");
    /**
     * Context (MoMA project manager).
     */
    private ProjectManager parentManager;
    /**
     * Main managed panoramic project of this group project.
     */
    private Project project;
    /**
     * Properties of this group project.
     */
    private Properties configuration;
    /**
     * Project manager to provide the run project's one.
     */
    private ProjectManager runManager;
    /**
     * Client to connect to the server.
     */
    private I_OrbitClient orbitClient;
    /**
     * The different runs of this group project.
     */
    private Project[] runs;
    
    /**
     * Lock to synchronize access to photo datasets.
     */
    private Object lock = new Object();
    
    // Envelope data.
    private MergedDataSet envelopeMergedDataSet;
    /**
     * Handle returned when the merged envelope dataset is registered with the parent context's
     * client. Each data type keeps such a pair: the MergedDataSet that combines the run datasets,
     * and this I_DataSet handle. Closing a type nulls only the handle; the merged field keeps its
     * last value until the next creation replaces it.
     */
    private I_DataSet envelopeDataSet;
    
    // Simplified trajectory data.
    private MergedDataSet simplifiedTrajectoryMergedDataSet;
    /**
     * Handle for the merged simplified trajectory. A null value means the next getter call will
     * try to merge it again.
     */
    private I_DataSet simplifiedTrajectoryDataSet;
    
    // Trajectory data.
    private MergedDataSet trajectoryMergedDataSet;
    /**
     * Handle for the merged full trajectory. Like every handle here, it is written only while
     * holding lock.
     */
    private I_DataSet trajectoryDataSet;
    
    // Panoramas data.
    private MergedDataSet panoramaMergedDataSet;
    /**
     * Handle for the merged panoramas. It is created in the constructor, together with
     * panoramaMergedDataSet, which getMergedDataSet reads directly.
     */
    private I_DataSet panoramaDataSet;
    
    // Planar images data.
    private MergedDataSet planarMergedDataSet;
    /**
     * Handle for the merged planar images. It is also created in the constructor, because planar
     * photo lookups read planarMergedDataSet without going through a getter.
     */
    private I_DataSet planarDataSet;
    
    // Point Cloud data.
    private MergedDataSet pointCloudMergedDataSet;
    /**
     * Handle for the merged point cloud. It is created only when getDataSet("PointCloud") is first
     * called.
     */
    private I_DataSet pointCloudDataSet;
    /**
     * The four point cloud ortho variants each get their own merged dataset, built from the run
     * dataset type of the same name.
     */
    private MergedDataSet pointCloudOrthoRGBMergedDataSet;
    private MergedDataSet pointCloudOrthoIntensityMergedDataSet;
    private MergedDataSet pointCloudOrthoHeightMergedDataSet;
    private MergedDataSet pointCloudOrthoFixedMergedDataSet;
    /**
     * Handles for the four ortho variants. resetResources closes them through their close methods,
     * and closeDataSet closes them by type name.
     */
    private I_DataSet pointCloudOrthoRGBDataSet;
    private I_DataSet pointCloudOrthoIntensityDataSet;
    private I_DataSet pointCloudOrthoHeightDataSet;
    private I_DataSet pointCloudOrthoFixedDataSet;
    
    // Panoramas Ortho data.
    private MergedDataSet panoramasOrthoMergedDataSet;
    /**
     * Handle for the merged panoramas ortho dataset, built from each run's "PanoramasOrtho"
     * dataset.
     */
    private I_DataSet panoramasOrthoDataSet;
    
    /**
     * Create a group of projects.
     * 
     * @param context Context (project manager).
     * @param projectDeclaration Main managed project of this group project.
     */
    public GroupProject(ProjectManager context, Project projectDeclaration) throws Exception
    {
        // Keeps the parent manager, whose context supplies the login, the extension server and the
        // client that registers the merged datasets.
        this.parentManager = context;
        this.project = projectDeclaration;
        
        // This client is separate from the parent context's client. getOrbitClient and addDataSet
        // hand it to the runs, so the run datasets are opened through it.
        orbitClient = OrbitClientFactory.create();
        orbitClient.open();
        // The map canvas listener is attached only when a desktop exists; without a desktop there
        // is no viewport to refresh.
        if (parentManager.getDesktop() != null)
        {
            orbitClient.addDataSetListener(new MapCanvasUpdater(parentManager.getDesktop().getViewportComponent()));
        }
        
        // The run manager reuses the parent's extension home, desktop and list directories.
        // Because this object is passed as its context, the runs get their client, login and
        // extension server from the Context methods at the end of this class.
        runManager = new ProjectManager(2, this, context.getExtensionHome(), 
            context.getDesktop(), null, context.getProjectListDirectory(), context.getRunListDirectory());
        
        // If loading the runs fails, the private client is closed and nulled before the original
        // exception is rethrown, so a failed construction leaves no open connection. An error
        // while closing is only logged, so it never hides the load error.
        try
        {
            loadRuns();
        }
        catch (Exception e)
        {
            try
            {
                orbitClient.close();
            }
            catch (Exception closeError)
            {
                Message.printError("GroupProject", closeError, "Error while closing run orbit client");
            }
            orbitClient = null;
            throw e;
        }
        
        // Get main resources.
        getPanoramaDataSet();
        getPlanarDataSet();
    }
    
    /**
     * Read the group configuration and create the run projects it lists.
     * 
     * @throws Exception If the run declarations cannot be obtained.
     */
    private void loadRuns() throws Exception
    {
        // The group configuration is read from the main project file. If it cannot be found, an
        // empty Properties object is used, so the getters below still work and the run list comes
        // out empty.
        configuration = Resources.getProperties(project.getProjectFile().getPath());
        if (configuration == null)
        {
            Message.printError("GroupProject", "Cannot find project configuration '" + project.getProjectFile().getPath() + "'");
            configuration = new Properties();
        }
        
        // RunList is split on commas without trimming: "R1,R2" gives ["R1","R2"], but "R1, R2"
        // gives "R1" and " R2". A missing or empty property still yields one empty name, so the
        // message reports 1.
        String[] configRunsName = configuration.getProperty("RunList", "").split(",");
        
        Message.print("GroupProject", "Adding " + configRunsName.length + " Mapping Resources to project '" + project.getName() + "'");

        ArrayList<Project> runs = new ArrayList<Project>();
        
        // With a desktop, run declarations come from the extension server for the current login.
        // An exception from this request is not caught here, so it escapes to the constructor and
        // fails it.
        if (parentManager.getDesktop() != null)
        {
        	I_Service extensionServer = parentManager.getContext().getExtensionServer();
            String loginId = parentManager.getContext().getServerLogin().getLoginId();
            
            ListRunsReply listProjectsReply = (ListRunsReply) extensionServer.process(
            		new ListRunsRequest(loginId, false));
            
            ProjectDeclaration[] runDeclarations = listProjectsReply.getProjectDeclarations();
            
	        for (int i = 0; i < configRunsName.length; i++)
            {
	            Message.print("GroupProject", "Adding project Mapping Resource '" + configRunsName[i] + "'");
	            // Each configured name is matched against the server's declarations. A name with
	            // no match is logged and skipped, so runs can hold fewer entries than RunList.
	            ProjectDeclaration runDeclaration = ProjectDeclaration.find(runDeclarations, configRunsName[i]);
	            if (runDeclaration == null)
	            {
	                Message.printError("GroupProject", "Mapping Resource declaration '" + configRunsName[i] + "' not found");
	                continue;
	            }
	            // Every run shares the group's run manager and the main project's resource mapper.
	            runs.add(new Project(runManager, runDeclaration, project.getResourceMapper()));
            }
        }
        else 
        {
        	// Without a desktop, each run is read from "<RunListDirectory>/<name>.ini"; for
        	// example, name "R1" resolves to R1.ini in that directory. A missing file is logged
        	// and the run is skipped.
        	for (int i=0; i<configRunsName.length; i++)
        	{
        		try
        		{
        			Message.print("GroupProject", "Adding project Mapping Resource '" + configRunsName[i] + "'");
        		
        			File runDeclarationFile = new File(parentManager.getRunListDirectory(), configRunsName[i] + ".ini");
        			
        			if (!runDeclarationFile.exists())
        				Message.printError("GroupProject", "Mapping Resource declaration file '" + runDeclarationFile + "' not found");
        			else
        			{
        				Properties runProperties = Resources.getProperties(runDeclarationFile.getPath());
        				// The declaration is built from the file's properties under the configured
        				// name. The project-file-exists flag is refreshed before the run is
        				// created, and its value is logged.
        				ProjectDeclaration runDeclaration = new ProjectDeclaration(configRunsName[i], runProperties);
		                runDeclaration.updateProjectFileExists();
		                
		                Message.print("GroupProject", "Mapping Resource updateProjetFileExists result: " + runDeclaration.getProjectFileExists());
		                
		                runs.add(new Project(runManager, runDeclaration, project.getResourceMapper()));
        			}
        		}
		        catch (Exception e)
		        {
		            Message.printError("GroupProject", e, "Error while adding Mapping Resource '" + configRunsName[i] + "'");
		        }
        	}
        }
        
        // The array keeps RunList order, minus skipped names. That order decides which run fixes
        // the CRS in createGroupDataSet, and which run wins ties in findNearestPhoto.
        this.runs = runs.toArray(new Project[0]);
    }
    
    /**
     * Get the properties of this managed group of panoramic projects.
     * 
     * @return properties.
     */
    public final Properties getConfiguration() 
    {
        return configuration;
    }
    
    /**
     * Get the list of PanoramicProject run names.
     * 
     * @param projectConfiguration Properties.
     * @return List of run name.
     * @throws Exception If the configuration cannot be read.
     */
    public static String[] getRunList(File projectConfiguration) throws Exception
    {
        // Unlike getListOfRuns, this static reader returns null for a missing file, unreadable
        // properties or a blank list, instead of an array holding one empty name.
        if (projectConfiguration == null || !projectConfiguration.exists()) return null;
        
        Properties properties = Resources.getProperties(projectConfiguration.getPath());
        if (properties == null) return null;
        
        String list = properties.getProperty("RunList", "");
        // A list of only spaces counts as blank here, but a non-blank list is split on commas
        // without trimming.
        if (list.trim().length() == 0) return null;
        
        return list.split(",");
    }
    
    /**
     * Get the list of Mapping Resource names of this GroupProject.
     * @return Mapping Resource names.
     */
    public final String[] getListOfRuns()
    {
        // Reads the configuration live, so names that were skipped during loading are still
        // listed. An empty RunList gives [""].
        return configuration.getProperty("RunList", "").split(",");
    }
    
    /**
	 * Get the user logins list.
	 * @return List of users.
	 */
	public final String[] getListOfUsers()
	{
		// Same rules as RunList: comma split, no trimming, and [""] when the property is missing.
		String list = configuration.getProperty("UserList", "");
        
        return list.split(",");
	}
    
    /**
     * Get all PanoramicProject.
     * 
     * @return Runs.
     */
    public final Project[] getRuns()
    {
        // Returns the internal array itself. After close() it is an empty array, never null.
        return runs;
    }
    
    /**
     * Find a run project by its name.
     * 
     * @param name Run name.
     * @return Project.
     */
    public final Project findRun(String name)
    {
        // The name match ignores case and returns the first run that matches, or null if none
        // does.
        for (Project run : runs)
        {
            if (run.getName().equalsIgnoreCase(name)) return run;
        }
        return null;
    }
    
    /**
     * @inherit
     */
    @Override
    public final String getType()
    {
        return TYPE;
    }
    
    /**
     * @inherit
     */
    @Override
    public final String getTypeDescription()
    {
        return TYPE_DESCRIPTION;
    }
    
    /**
     * @inherit
     */
    @Override
    public final void resetResources() throws Exception
    {
        // Each merged handle is closed and nulled under the lock. A failing close is logged and
        // the rest still run, so one bad dataset cannot keep the others open. The ortho close
        // methods take the same lock again, which is allowed because Java monitors are reentrant.
        synchronized (lock)
        {
            if (panoramaDataSet != null)
            {
                try
                {
                    panoramaDataSet.close();
                }
                catch (Exception e)
                {
                    Message.printError("GroupProject", e, "Error while closing dataset");
                }
            }
            // Nulling the handle even after a failed close makes the next getter build a fresh
            // merge instead of returning a broken handle.
            panoramaDataSet = null;
            
            if (planarDataSet != null)
            {
                try
                {
                    planarDataSet.close();
                }
                catch (Exception e)
                {
                    Message.printError("GroupProject", e, "Error while closing dataset");
                }
            }
            planarDataSet = null;
            
            if (pointCloudDataSet != null)
            {
                try
                {
                    pointCloudDataSet.close();
                }
                catch (Exception e)
                {
                    Message.printError("GroupProject", e, "Error while closing dataset");
                }
            }
            pointCloudDataSet = null;
            
            if (envelopeDataSet != null)
            {
                try
                {
                    envelopeDataSet.close();
                }
                catch (Exception e)
                {
                    Message.printError("GroupProject", e, "Error while closing dataset");
                }
            }
            envelopeDataSet = null;
            
            if (simplifiedTrajectoryDataSet != null)
            {
                try
                {
                    simplifiedTrajectoryDataSet.close();
                }
                catch (Exception e)
                {
                    Message.printError("GroupProject", e, "Error while closing dataset");
                }
            }
            simplifiedTrajectoryDataSet = null;
            
            if (trajectoryDataSet != null)
            {
                try
                {
                    trajectoryDataSet.close();
                }
                catch (Exception e)
                {
                    Message.printError("GroupProject", e, "Error while closing dataset");
                }
            }
            trajectoryDataSet = null;
            
            closePointCloudOrthoRGBDataSet();
            closePointCloudOrthoIntensityDataSet();
            closePointCloudOrthoHeightDataSet();
            closePointCloudOrthoFixedDataSet();
            closePanoramasOrthoDataSet();
        }
        
        // Run-level resources are reset after the lock is released, so the group lock is not held
        // while each run does its own reset.
        for (Project run : runs)
        {
            run.getType().resetResources();
        }
    }
    
    /**
     * @inherit
     */
    @Override
    public final void close()
    {
        // The merged handles are closed first, while the runs whose datasets feed them are still
        // open. An error here is logged so that the runs and the client are still closed.
        try
        {
            resetResources();
        }
        catch (Exception e)
        {
            Message.printError("GroupProject", e, "Error while closing resources");
        }
        
        for (Project run : runs)
        {
            run.close();
        }
        // An empty array replaces the runs, so loops over runs after close do nothing instead of
        // touching closed projects.
        runs = new Project[0];
        
        // The client is nulled even if its close throws, so getOrbitClient reports null from then
        // on.
        if (orbitClient != null)
        {
            try
            {
                orbitClient.close();
            }
            catch (Exception e)
            {
                Message.printError("GroupProject", e, "Error while closing run orbit client");
            }
        }
        orbitClient = null;
    }
    
    /**
     * @inherit
     */
    @Override
    public final I_DataSet getDataSet(String type) throws Exception
    {
        // Type names match without regard to case. An unknown type returns null rather than
        // throwing, so callers must check for null.
        if (type.equalsIgnoreCase("Panorama")) return getPanoramaDataSet();
        if (type.equalsIgnoreCase("Planar")) return getPlanarDataSet();
        if (type.equalsIgnoreCase("PointCloud")) return getPointCloudDataSet();
        if (type.equalsIgnoreCase("PointCloudOrthoRGB")) return getPointCloudOrthoRGBDataSet();
        if (type.equalsIgnoreCase("PointCloudOrthoIntensity")) return getPointCloudOrthoIntensityDataSet();
        if (type.equalsIgnoreCase("PointCloudOrthoHeight")) return getPointCloudOrthoHeightDataSet();
        if (type.equalsIgnoreCase("PointCloudOrthoFixed")) return getPointCloudOrthoFixedDataSet();
        if (type.equalsIgnoreCase("PanoramasOrtho")) return getPanoramasOrthoDataSet();
        if (type.equalsIgnoreCase("Envelope")) return getEnvelopeDataSet();
        if (type.equalsIgnoreCase("TrajectorySimplified")) return getSimplifiedTrajectoryDataSet();
        if (type.equalsIgnoreCase("Trajectory")) return getTrajectoryDataSet();
        
        return null;
    }
    
    /**
     * @inherit
     */
    @Override
    public final void closeDataSet(String type) throws Exception
    {

        // An unknown type is ignored. Every known branch swallows and logs close errors and leaves
        // its handle null.
        if (type.equalsIgnoreCase("Panorama"))
        {
            synchronized (lock)
            {
                if (panoramaDataSet != null)
                {
                    try
                    {
                        panoramaDataSet.close();
                    }
                    catch (Exception e)
                    {
                        Message.printError("GroupProject", e, "Error while closing photo dataset");
                    }
                }
                panoramaDataSet = null;
            }
        }
        else if (type.equalsIgnoreCase("Planar"))
        {
            synchronized (lock)
            {
                if (planarDataSet != null)
                {
                    try
                    {
                        planarDataSet.close();
                    }
                    catch (Exception e)
                    {
                        Message.printError("GroupProject", e, "Error while closing photo dataset");
                    }
                }
                planarDataSet = null;
            }
        }
        else if (type.equalsIgnoreCase("PointCloud"))
        {
            synchronized (lock)
            {
                if (pointCloudDataSet != null)
                {
                    try
                    {
                        pointCloudDataSet.close();
                    }
                    catch (Exception e)
                    {
                        Message.printError("GroupProject", e, "Error while closing pointcloud dataset");
                    }
                }
                pointCloudDataSet = null;
            }
        }
        else if (type.equalsIgnoreCase("PointCloudOrthoRGB"))
        {
            closePointCloudOrthoRGBDataSet();
        }
        else if (type.equalsIgnoreCase("PointCloudOrthoIntensity"))
        {
            closePointCloudOrthoIntensityDataSet();
        }
        else if (type.equalsIgnoreCase("PointCloudOrthoHeight"))
        {
            closePointCloudOrthoHeightDataSet();
        }
        else if (type.equalsIgnoreCase("PointCloudOrthoFixed"))
        {
            closePointCloudOrthoFixedDataSet();
        }
        else if (type.equalsIgnoreCase("PanoramasOrtho"))
        {
            closePanoramasOrthoDataSet();
        }
        else if (type.equalsIgnoreCase("Envelope"))
        {
            closeEnvelopeDataSet();
        }
        else if (type.equalsIgnoreCase("TrajectorySimplified"))
        {
            closeSimplifiedTrajectoryDataSet();
        }
        else if (type.equalsIgnoreCase("Trajectory"))
        {
            closeTrajectoryDataSet();
        }
    }
    
    /**
     * Create the dataset group of an element.
     * 
     * @param name Dataset name.
     * @param permissions dataset permissions.
     * @return ({@link MergedDataSet}.class, {@link I_DataSet}.class) Pair of both datasets.
     * @throws Exception If the group dataset cannot be created.
     */
    private Pair<MergedDataSet, I_DataSet> createGroupDataSet(String name, DataSetPermissions permissions) throws Exception
    {
        // Builds one merged dataset of the given type from every run that provides it. The caller
        // stores both elements of the returned pair in the matching fields.
        Message.print("GroupProject", "Creating group dataset (" + name + ") for project '" + project.getProjectFile() + "'");
        
        String crs = null;
        ArrayList<DataSet> dataSets = new ArrayList<DataSet>();
        // Runs are visited in array order. The first run that returns a dataset fixes the CRS, and
        // later datasets whose CRS differs, ignoring case, are skipped with a message. For
        // example, runs A (CRS X), B (crs x) and C (CRS Y) give a merge of A and B only.
        for (Project run : runs)
        {
            try
            {
                I_DataSet dataSet = run.getDataSet(name);
                // A run that lacks this data type is skipped silently. Such a run adds nothing to
                // the merge and does not fix the CRS.
                if (dataSet == null) continue;
                
                String runCRS = dataSet.getDataSetDescription().getCRS();
                
                if (dataSets.size() == 0)
                    crs = runCRS;
                
                if (!runCRS.equalsIgnoreCase(crs))
                {
                    Message.print("GroupProject", "Mapping Resource '" + run.getProjectFileName() + "' CRS '" + runCRS + "' differs from first Mapping Resource CRS '" + crs + "'");
                    continue;
                }
                
                dataSets.add(dataSet);
            }
            catch (Exception e)
            {
                Message.printError("GroupProject", "Error while getting dataset '" + name + "' from Mapping Resource '" + run.getProjectFileName() + "'");
                continue;
            }
        }
        
        // When no run provides the type, a pair of nulls comes back. The getter then stores null,
        // misses its fast path, and tries the merge again on every later call.
        if (dataSets.size() == 0)
        {
            return new Pair<MergedDataSet, I_DataSet>(null, null);
        }
        
        // The description path sits in the group project directory as "group.<name>.dataset"; for
        // example, Panorama gives ".../group.Panorama.dataset". The same path is used below to
        // find the dataset list item.
        String datasetPath = new File(project.getProjectDirectory(), "group." + name + ".dataset").getPath();
        DataSetDescription datasetDescription = new DataSetDescription(datasetPath);

        // The display name defaults to the first merged run dataset's name. A group .ord file may
        // change it, and the fixed names below replace it for three types.
        datasetDescription.setUserName(dataSets.get(0).getDataSetDescription().getUserName());
        
        // If a "group.<name>.ord" file exists beside the project, its descriptor settings are
        // applied to the description before the CRS and data type are set.
        String groupFilePath = project.getProjectDirectoryName() + "/group." + name + ".ord"; //just the directory name
        Message.print("GroupProject", "Group ORD file? " + FileSystem.exists(groupFilePath));
        if (FileSystem.exists(groupFilePath))
        {
            ResourceDescriptor groupDescriptor = ResourceDescriptor.read(groupFilePath);
            groupDescriptor.processDataSetDescription(datasetDescription, false);
        }
        
        // These fixed display names for Panorama, Planar and PointCloud are set after the .ord
        // processing, so they override any name it gives.
        if (name.equalsIgnoreCase("Panorama")) datasetDescription.setUserName("Panoramas");
        if (name.equalsIgnoreCase("Planar")) datasetDescription.setUserName("Planars");
        if (name.equalsIgnoreCase("PointCloud")) datasetDescription.setUserName("Point Cloud");
        
        // CRS and data type are set last, from the accepted runs, so an .ord file cannot make them
        // disagree with the datasets being merged.
        datasetDescription.setCRS(crs);
        
        datasetDescription.setDataType(dataSets.get(0).getDataSetDescription().getDataType());
        
        Message.print("GroupProject", "Merging " + dataSets.size() + " Mapping Resource datasets (crs " + crs + ")");
        // The merge covers the accepted run datasets in run order. It is registered with the
        // parent context's client, while the run datasets themselves are opened through this
        // object's private client via addDataSet.
        MergedDataSet mergedDataSet = new MergedDataSet(datasetDescription, permissions, dataSets.toArray(new DataSet[0]));
        I_OrbitClient orbitClient = parentManager.getContext().getOrbitClient();
        I_DataSet dataSet = orbitClient.addDataSet(StandardGroup.create(mergedDataSet), mergedDataSet);
        
        DataSetItem dataSetItem;
        // On a desktop, the dataset list item under the description path, if present, is made
        // visible.
        if ((parentManager.getDesktop() != null) && (dataSetItem = parentManager.getDesktop().getDataSetList().find(datasetPath)) != null)
        {
            dataSetItem.setVisible(true);
        }
        
        return new Pair<MergedDataSet, I_DataSet>(mergedDataSet, dataSet);
    }
    
    
    /**
     * First check without the lock, so a created handle is returned cheaply.
     */
    public final I_DataSet getEnvelopeDataSet() throws Exception
    {
        if (envelopeDataSet != null) return envelopeDataSet;
        
        // Synchronize to ensure that at most one envelope dataset is ever 
        // allocated for this project.
        synchronized (lock)
        {
            // The check is repeated under the lock so that two threads arriving together cannot
            // both build and register an envelope merge.
            if (envelopeDataSet == null)
            {
                Pair<MergedDataSet, I_DataSet> pair = createGroupDataSet("Envelope", DataSetPermissions.NO_EDITING);
                envelopeMergedDataSet = pair.getElement0();
                envelopeDataSet = pair.getElement1();
            }
            
            return envelopeDataSet;
        }
    }
    
    /**
     * Closes and forgets the envelope handle; a close error is only logged. The next
     * getEnvelopeDataSet call merges it again.
     */
    public final void closeEnvelopeDataSet() throws Exception
    {
        synchronized (lock)
        {
            if (envelopeDataSet != null)
            {
                try
                {
                    envelopeDataSet.close();
                }
                catch (Exception e)
                {
                    Message.printError("GroupProject", e, "Error while closing envelope dataset");
                }
            }
            envelopeDataSet = null;
        }
    }
    
    /**
     * Same lazy pattern for the simplified trajectory: fast return, then a locked recheck before
     * merging.
     */
    public final I_DataSet getSimplifiedTrajectoryDataSet() throws Exception
    {
        if (simplifiedTrajectoryDataSet != null) return simplifiedTrajectoryDataSet;
        
        // Synchronize to ensure that at most one simplified trajectory dataset is ever 
        // allocated for this project.
        synchronized (lock)
        {
            if (simplifiedTrajectoryDataSet == null)
            {
                Pair<MergedDataSet, I_DataSet> pair = createGroupDataSet("TrajectorySimplified", DataSetPermissions.NO_EDITING);
                simplifiedTrajectoryMergedDataSet = pair.getElement0();
                simplifiedTrajectoryDataSet = pair.getElement1();
            }
            
            return simplifiedTrajectoryDataSet;
        }
    }
    
    /**
     * Closes the simplified trajectory handle under the lock and always leaves it null, even when
     * close fails.
     */
    public final void closeSimplifiedTrajectoryDataSet() throws Exception
    {
        synchronized (lock)
        {
            if (simplifiedTrajectoryDataSet != null)
            {
                try
                {
                    simplifiedTrajectoryDataSet.close();
                }
                catch (Exception e)
                {
                    Message.printError("GroupProject", e, "Error while closing simplified trajectory dataset");
                }
            }
            simplifiedTrajectoryDataSet = null;
        }
    }
    
    /**
     * Lazily merges the full trajectories of all runs that provide one and share the first run's
     * CRS.
     */
    public final I_DataSet getTrajectoryDataSet() throws Exception
    {
        if (trajectoryDataSet != null) return trajectoryDataSet;
        
        // Synchronize to ensure that at most one trajectory dataset is ever 
        // allocated for this project.
        synchronized (lock)
        {
            if (trajectoryDataSet == null)
            {
                Pair<MergedDataSet, I_DataSet> pair = createGroupDataSet("Trajectory", DataSetPermissions.NO_EDITING);
                trajectoryMergedDataSet = pair.getElement0();
                trajectoryDataSet = pair.getElement1();
            }
            
            return trajectoryDataSet;
        }
    }
    
    /**
     * Closes the trajectory handle. Both closeDataSet("Trajectory") and resetResources lead here
     * or to equivalent code.
     */
    public final void closeTrajectoryDataSet() throws Exception
    {
        synchronized (lock)
        {
            if (trajectoryDataSet != null)
            {
                try
                {
                    trajectoryDataSet.close();
                }
                catch (Exception e)
                {
                    Message.printError("GroupProject", e, "Error while closing trajectory dataset");
                }
            }
            trajectoryDataSet = null;
        }
    }
    
    /**
     * Get the dataset of panoramas.
     * 
     * @return Project dataset.
     * @throws Exception If the group dataset cannot be created.
     */
    private I_DataSet getPanoramaDataSet() throws Exception
    {
        //Try to get.
        if (panoramaDataSet != null) return panoramaDataSet;
        
        //Synchronize to ensure that at most one photo dataset is ever allocated for this project.
        synchronized (lock)
        {
            // The check is repeated under the lock so that concurrent callers get a single
            // panorama merge. The merged model set stored here is what resolvePhoto searches for
            // panorama photos.
            if (panoramaDataSet == null)
            {
                Pair<MergedDataSet, I_DataSet> pair = createGroupDataSet("Panorama", DataSetPermissions.NO_EDITING);
                panoramaMergedDataSet = pair.getElement0();
                panoramaDataSet = pair.getElement1();
            }
            
            return panoramaDataSet;
        }
    }
    
    private I_DataSet getPlanarDataSet() throws Exception
    {
        //Try to get.
        if (planarDataSet != null) return planarDataSet;
        
        //Synchronize to ensure that at most one photo dataset is ever allocated for this project.
        synchronized (lock)
        {
            // Builds the planar merge once. planarMergedDataSet then serves every planar photo
            // lookup through getMergedDataSet.
            if (planarDataSet == null)
            {
                Pair<MergedDataSet, I_DataSet> pair = createGroupDataSet("Planar", DataSetPermissions.NO_EDITING);
                planarMergedDataSet = pair.getElement0();
                planarDataSet = pair.getElement1();
            }
            
            return planarDataSet;
        }
    }
    
    /**
     * @inherit
     */
    @Override
    public final boolean hasOnlinePhotos()
    {
        // True if any run reports online photos; false when there are no runs.
        for (Project run : runs)
        {
            if (run.getType().hasOnlinePhotos()) return true;
        }
        return false;
    }
    
    /**
     * @inherit
     */
    @Override
    public final int getPhotoCount(String photoType) throws Exception
    {
        int photoCount = 0;
        
        for (Project run : runs)
        {
            // Sums the count reported by each run; for example, runs with 120 and 80 photos give
            // 200. An exception from any run aborts the whole count.
            photoCount = photoCount + run.getType().getPhotoCount(photoType);
        }
        
        return photoCount;
    }
    
    /**
     * Get the merged dataset of a photo type.
     * 
     * @param photoType Photo type.
     * @return Merged dataset.
     */
    private MergedDataSet getMergedDataSet(String photoType)
    {
        // Only "Panorama" and "Planar" are recognised, ignoring case, and the fields are read as
        // stored without being created. Any other type logs a warning and returns null.
        if (photoType.equalsIgnoreCase("Panorama")) return panoramaMergedDataSet;
        if (photoType.equalsIgnoreCase("Planar")) return planarMergedDataSet;
        
        Message.printWarning("GroupProject", "Unknown photo type '" + photoType + "'");
        return null;
    }
    
    /**
     * Get the merged model of a Mapping Resource.
     * 
     * @param photoType Photo type.
     * @param run Run project.
     * @return Merged model Id.
     * @throws Exception If the merged models cannot be read.
     */
    public final Long findGroupModelId(String photoType, Project run) throws Exception
    {
        // Maps a run to the id of the group-level model that wraps its photos. It returns null
        // when the run is not part of the merge, for example when its CRS differed from the first
        // run's.
        MergedModel mergedModel = findMergedModel(photoType, run);
        if (mergedModel == null)
        {
            return null;
        }
        
        return mergedModel.getModelId();
    }
    
    /**
     * Find the Mapping Resource owning a merged model.
     * 
     * @param photoType Photo type.
     * @param modelId Model Id.
     * @return Run project.
     * @throws Exception If the merged models cannot be read.
     */
    public final Project findRun(String photoType, long modelId) throws Exception
    {
        // Goes from a group model id to its merged model, and then through the model's source
        // dataset to the owning run.
        MergedModel mergedModel = getMergedDataSet(photoType).getMergedModel(modelId);
        if (mergedModel == null)
        {
            return null;
        }
        
        return findProjectOfModel(photoType, mergedModel);
    }
    
    /**
     * Find the merged model mapped to a Mapping Resource.
     * 
     * @param photoType Photo type.
     * @param run Run project.
     * @return Merged model.
     * @throws Exception If the merged models cannot be read.
     */
    private MergedModel findMergedModel(String photoType, Project run) throws Exception
    {
        // A merged model is tied to a run by its first source dataset. That dataset is compared by
        // identity with the run's photo dataset, so it must be the same instance the run still
        // holds.
        for (MergedModel mergedModel : getMergedDataSet(photoType).getMergedModels())
        {
            I_DataSet runDataSet = (I_DataSet) mergedModel.getSourceDataSets()[0];
            if (runDataSet != run.getPhotoDataSet(photoType)) continue;
            
            return mergedModel;
        }
        
        Message.printWarning("GroupProject", "Merged model not found for Mapping Resource '" + run.getProjectFileName() + "'");
        return null;
    }
    
    /**
     * Find the Mapping Resource for a photo type and a merged model.
     * 
     * @param photoType Photo type.
     * @param mergedModel Merged model.
     * @return Run project.
     * @throws Exception If the run datasets cannot be read.
     */
    private Project findProjectOfModel(String photoType, MergedModel mergedModel) throws Exception
    {
        // The reverse of findMergedModel: the first source dataset of the model is matched by
        // identity against each run's photo dataset, in run order.
        I_DataSet runDataSet = (I_DataSet) mergedModel.getSourceDataSets()[0];
        
        for (Project run : runs)
        {
            if (run.getPhotoDataSet(photoType) == runDataSet) return run;
        }
        
        Message.print("GroupProject", "Failed to find the Mapping Resource of merged model " + mergedModel.getModelDefinition().getId()
            + " '" + runDataSet.getDataSetName() + "'");
        return null;
    }
    
    /**
     * Resolve the photo.
     * 
     * @param source ObjectWrapper of the photo.
     * @return Resolved photo (Project, ObjectWrapper).
     */
    private Pair<Project, ObjectWrapper> resolvePhoto(ObjectWrapper source) throws Exception
    {
        // Translates a wrapper from the group dataset into one from the owning run. The photo type
        // comes from the main project, the merged model gives the run, and the model's first
        // source model id gives the run's model definition. Any step that fails yields null.
        String photoType = project.getPhotoType(source);
        if (photoType == null) return null;
        
        MergedModel mergedModel = getMergedDataSet(photoType).getMergedModel(source.getModelId());
        if (mergedModel == null)
        {
            Message.print("GroupProject", "Failed to find merged model " + source.getModelId() + " for " + source);
            return null;
        }
        
        Project run = findProjectOfModel(photoType, mergedModel);
        if (run == null)
        {
            Message.print("GroupProject", "Failed to find the Mapping Resource for " + source);
            return null;
        }
        
        I_DataSet runDataSet = (I_DataSet) mergedModel.getSourceDataSets()[0];
        ModelDefinition photoModel = runDataSet.getModelDefinition(mergedModel.getSourceModelIds()[0]);
        // The photo object itself is reused. Only the dataset and model definition change to the
        // run's, so the run's type sees ids it recognises.
        ObjectWrapper photo = new ObjectWrapper(runDataSet, photoModel, source.getObject());
        
        return new Pair<Project, ObjectWrapper>(run, photo);
    }
    
    /**
     * Resolve the photo in the Mapping Resource which owns the photo.
     * 
     * @param photo Photo.
     * @return Run project.
     */
    public final Project findOriginalRun(ObjectWrapper photo) throws Exception
    {
        // Same first steps as resolvePhoto, but returns just the run, and returns null silently at
        // each failed step.
        String photoType = project.getPhotoType(photo);
        if (photoType == null)
        {
            return null;
        }
        MergedModel mergedModel = getMergedDataSet(photoType).getMergedModel(photo.getModelId());
        if (mergedModel == null)
        {
            return null;
        }
        return findProjectOfModel(photoType, mergedModel);
    }
    
    /**
     * @inherit
     */
    @Override
    public final ObjectWrapper[] findPhotos(String photoType, MappingUser user, String name, SpatialBounds extent, boolean ignoreMerged) throws Exception
    {
        // With ignoreMerged, each run is queried and its results are discarded, and an empty array
        // is returned.
        if (ignoreMerged)
        {
            for (Project run : runs)
            {
                run.getType().findPhotos(photoType, user, name, extent, ignoreMerged);
            }
            
            return new ObjectWrapper[0];
        }
        
        ArrayList<ObjectWrapper> photos = new ArrayList<ObjectWrapper>();
        for (Project run : runs)
        {
            // Runs that have no merged model for this type are skipped before they are queried, so
            // their photos cannot appear in the result.
            MergedModel mergedModel = findMergedModel(photoType, run);
            if (mergedModel == null) continue;
            
            ObjectWrapper[] runPhotos = run.getType().findPhotos(photoType, user, name, extent, ignoreMerged);
            for (ObjectWrapper runPhoto : runPhotos)
            {
                // Each run photo is rewrapped with the group photo dataset and the run's merged
                // model definition, so callers get group-level ids that resolvePhoto can map back.
                photos.add(new ObjectWrapper(project.getPhotoDataSet(photoType), mergedModel.getModelDefinition(), runPhoto.getObject()));
            }
        }
        return photos.toArray(new ObjectWrapper[0]);
    }
    
    /**
     * @inherit
     */
    @Override
    public final ObjectWrapper findPhoto(String photoType, MappingUser user, long photoModelId, long photoId) throws Exception
    {
        // Scans the merged models for the one whose group id equals photoModelId. The first match
        // ends the search, whether or not the run finds the photo.
        for (MergedModel mergedModel : getMergedDataSet(photoType).getMergedModels())
        {
            if (mergedModel.getModelDefinition().getId() != photoModelId) continue;
            
            Project run = findProjectOfModel(photoType, mergedModel);
            if (run == null)
            {
                Message.print("GroupProject", "Failed to find the Mapping Resource for " + photoModelId);
                return null;
            }
            
            ProjectType runType = run.getType();
            
            // The run is asked with the run-side model id, taken as the first source model id,
            // while photoId is passed on unchanged.
            long runPhotoModelId = mergedModel.getSourceModelIds()[0];
            ObjectWrapper runPhoto = runType.findPhoto(photoType, user, runPhotoModelId, photoId);
            if (runPhoto == null) return null;
            
            return new ObjectWrapper(project.getPhotoDataSet(photoType), mergedModel.getModelDefinition(), runPhoto.getObject());
        }
        
        Message.print("GroupProject", "Failed to find the merged model " + photoModelId);
        return null;
    }
    
    /**
     * Calculate distance between a photo and a point.
     * 
     * @param project The Mapping Resource.
     * @param photo Photo of the run project.
     * @param crs Coordinate reference system.
     * @param destination Distance destination.
     * @return Distance.
     * @throws Exception If the photo position cannot be read.
     */
    private static double distanceToPhoto(Project project, ObjectWrapper photo, String crs, Point2D.Double destination) throws Exception
    {
        // Distance is measured in the plane only: the destination gets height 0, and distance2D is
        // applied. For example, a photo at (10, 20, 5) and a point at (13, 24) are 5 apart.
        Coord3dDouble p0 = project.getPhotoPosition3(photo, crs).getCoordinate();
        Coord3dDouble p1 = new Coord3dDouble(destination.x, destination.y, 0);
        
        return CoordinateUtils.distance2D(p0, p1);
    }
    
    /**
     * @inherit
     */
    @Override
    public final ObjectWrapper findNearestPhoto(String photoType, MappingUser user, Point2D.Double point) throws Exception
    {
        ObjectWrapper photoBridge = null;
        Project photoProject = null;

        // All candidates are compared in the CRS of the group photo dataset. The point is passed
        // to each run unchanged.
        String crs = project.getPhotoDataSet(photoType).getDataSetDescription().getCRS();
        for (Project run : runs)
        {
            ProjectType runType = run.getType();
            ObjectWrapper runPhoto = runType.findNearestPhoto(photoType, user, point);
            if (runPhoto == null) continue;
            
            // A candidate replaces the current best only when it is strictly closer, so on equal
            // distances the earlier run in array order wins. The best candidate's distance is
            // recomputed on every comparison.
            boolean photoIsCloser = photoBridge == null || distanceToPhoto(run, runPhoto, crs, point) < distanceToPhoto(photoProject, photoBridge, crs, point);
            if (photoIsCloser)
            {
                photoBridge = runPhoto;
                photoProject = run;
            }
        }
        if (photoBridge == null) return null;
        
        // The winning run photo is rewrapped under that run's merged model. If the run has no
        // merged model, the result is null.
        MergedModel mergedModel = findMergedModel(photoType, photoProject);
        if (mergedModel == null) return null;
        
        return new ObjectWrapper(project.getPhotoDataSet(photoType), mergedModel.getModelDefinition(), photoBridge.getObject());
    }
    
    /**
     * @inherit
     */
    @Override
    public final ObjectWrapper[] findNearbyPhotos(MappingUser user, ObjectWrapper photoBridge) throws Exception
    {
        // The bridge photo is resolved to its run and run-side wrapper, and the run finds the
        // nearby photos. Those results are rewrapped under the same run's merged model, since they
        // all come from that run.
        Pair<Project, ObjectWrapper> pair = resolvePhoto(photoBridge);
        if (pair == null) return null;
        
        Project photoProject = pair.getElement0();
        ObjectWrapper photo = pair.getElement1();
        
        ProjectType type = photoProject.getType();
        
        ObjectWrapper[] nearbyPhotos = type.findNearbyPhotos(user, photo);
        if (nearbyPhotos == null) return null;
        
        // The photo type is looked up again from the original group wrapper, because the merged
        // model and dataset must be those of the group, not the run.
        String photoType = project.getPhotoType(photoBridge);
        if (photoType == null) return null;
        
        MergedModel mergedModel = findMergedModel(photoType, photoProject);
        if (mergedModel == null) return null;
        
        ObjectWrapper[] mergedNearbyPhotos = new ObjectWrapper[nearbyPhotos.length];
        for (int i = 0; i < nearbyPhotos.length; i++)
        {
            mergedNearbyPhotos[i] = new ObjectWrapper(project.getPhotoDataSet(photoType), mergedModel.getModelDefinition(), 
                nearbyPhotos[i].getObject());
        }
        
        return mergedNearbyPhotos;
    }
        
    /**
     * @inherit
     */
    @Override
    public final String getPhotoLocalCRS(ObjectWrapper photoBridge)
    {
        // This method declares no checked exceptions, so any failure while resolving or reading
        // the CRS is rethrown as a RuntimeException with the cause attached.
        try
        {
            Pair<Project, ObjectWrapper> pair = resolvePhoto(photoBridge);
            if (pair == null) return null;
            
            Project photoProject = pair.getElement0();
            ObjectWrapper photo = pair.getElement1();
            
            
            return photoProject.getType().getPhotoLocalCRS(photo);
        }
        catch (Exception e)
        {
            throw new RuntimeException("GroupProject : Error while getting local CRS", e);
        }
    }
    
    /**
     * @inherit
     */
    @Override
    public final String[] getPhotoAttributeName(ObjectWrapper photoBridge, String userLanguage) throws Exception
    {
        // Attribute names come from the owning run's type for the run-side wrapper. The result is
        // null when the photo cannot be resolved.
        Pair<Project, ObjectWrapper> pair = resolvePhoto(photoBridge);
        if (pair == null) return null;
        
        Project photoProject = pair.getElement0();
        ObjectWrapper photo = pair.getElement1();
        
        return photoProject.getType().getPhotoAttributeName(photo, userLanguage);
    }
    
    /**
     * @inherit
     */
    @Override
    public final Object getPhotoAttribute(ObjectWrapper photoBridge, String attributeName, MBoolean isNumber) throws Exception
    {
        Pair<Project, ObjectWrapper> pair = resolvePhoto(photoBridge);
        if (pair == null) return null;
        
        Project photoProject = pair.getElement0();
        ObjectWrapper photo = pair.getElement1();
        
        ProjectType type = photoProject.getType();
        Object attribute = type.getPhotoAttribute(photo, attributeName, isNumber);
        // PhotoId is rewritten as "<run name>/<id>"; for example, run "R1" and id 42 give the
        // string "R1/42", so ids from different runs stay apart. The run must have flagged the
        // value as a number, otherwise a RuntimeException is thrown.
        if (attributeName.equalsIgnoreCase("PhotoId"))
        {
            if (!isNumber.get()) throw new RuntimeException("GroupProject : Failed to get the 'PhotoId' attribute " 
                + "for " + photoBridge);
            
            attribute = photoProject.getName() + "/" + attribute;
        }
        return attribute;
    }
    
    /**
     * @inherit
     */
    @Override
    public final String[] getPhotoImageFileNames(ObjectWrapper photoBridge) throws Exception
    {
        // Image file names are those of the owning run's photo, so they point into that run's
        // storage.
        Pair<Project, ObjectWrapper> pair = resolvePhoto(photoBridge);
        if (pair == null) return null;
        
        Project photoProject = pair.getElement0();
        ObjectWrapper photo = pair.getElement1();
        
        return photoProject.getType().getPhotoImageFileNames(photo);
    }
    
    /**
     * @inherit
     */
    @Override
    public final String[] getPhotoImageFileNames(ObjectWrapper photoBridge, String suffix) throws Exception
    {
        // The suffix is ignored; the call gives the same names as the one-argument overload.
        return getPhotoImageFileNames(photoBridge);
    }
    
    /**
     * @inherit
     */
    @Override
    public final String[] getPhotoImageFileNames(ObjectWrapper photoBridge, boolean left, boolean small, MBoolean complete) 
        throws Exception
    {
        // The left, small and complete flags are passed to the run's type unchanged. complete is
        // filled in by that call.
        Pair<Project, ObjectWrapper> pair = resolvePhoto(photoBridge);
        if (pair == null) return null;
        
        Project photoProject = pair.getElement0();
        ObjectWrapper photo = pair.getElement1();
        
        ProjectType type = photoProject.getType();
        
        return type.getPhotoImageFileNames(photo, left, small, complete);
    }
    
    /**
     * @inherit
     */
    @Override
    public final PhotoProjection getPhotoProjection(MappingUser user, ObjectWrapper photoBridge, String photoType, 
        boolean useIntrinsicClosestPhoto, boolean detailed) throws Exception
    {
        // The projection is computed by the owning run with the run-side wrapper. photoType is
        // passed through as given.
        Pair<Project, ObjectWrapper> pair = resolvePhoto(photoBridge);
        if (pair == null) return null;
        
        Project photoProject = pair.getElement0();
        ObjectWrapper photo = pair.getElement1();
        
        ProjectType type = photoProject.getType();
        return type.getPhotoProjection(user, photo, photoType, useIntrinsicClosestPhoto, detailed);
    }
    
    /**
     * @inherit
     */
    @Override
    public final PhotoProjection getPhotoProjection(MappingUser user, ObjectWrapper photoBridge, String photoType, 
        boolean useIntrinsicClosestPhoto, boolean detailed, boolean shortestDistance) throws Exception
    {
        // shortestDistance is dropped, and the call goes to the five-argument overload.
        return getPhotoProjection(user, photoBridge, photoType, useIntrinsicClosestPhoto, detailed);
    }
    
    /**
     * @inherit
     */
    @Override
    public final BufferedImage getProcessedPhotoPart(MappingUser user, ObjectWrapper photoBridge, int x, int y, int w, int h, int width, 
        int height, Properties filter) throws Exception
    {
        // Pixel window and output size are passed unchanged, because the image belongs to the
        // run's photo and the object is the same one.
        Pair<Project, ObjectWrapper> pair = resolvePhoto(photoBridge);
        if (pair == null) return null;
        
        Project photoProject = pair.getElement0();
        ObjectWrapper photo = pair.getElement1();
        
        ProjectType type = photoProject.getType();
        BufferedImage image = type.getProcessedPhotoPart(user, photo, x, y, w, h, width, height, filter);
        
        return image;
    }
    
    /**
     * @inherit
     */
    @Override
    public final PhotoImage getPhotoImage(MappingUser user, ObjectWrapper photoBridge, String type, Properties filter, 
        ImageUpdateListener updateListener, BufferedImage image) throws Exception
    {
        // The caller's image buffer and update listener are handed straight to the owning run's
        // type.
        Pair<Project, ObjectWrapper> pair = resolvePhoto(photoBridge);
        if (pair == null) return null;
        
        Project photoProject = pair.getElement0();
        ObjectWrapper photo = pair.getElement1();
        
        return photoProject.getType().getPhotoImage(user, photo, type, filter, updateListener, image);
    }
    
    /**
     * @inherit
     */
    @Override
    public final PhotoImage getPhotoPanoramaImage(ObjectWrapper photoBridge) throws Exception
    {
        // Always null for a group, regardless of the photo.
        return null;
    }
    
    /**
     * @inherit
     */
    @Override
    public final PhotoProject getVirtualPanoramas(ObjectWrapper photoBridge) throws Exception
    {
        // Virtual panoramas come from the owning run. The result is null if the photo cannot be
        // resolved.
        Pair<Project, ObjectWrapper> pair = resolvePhoto(photoBridge);
        if (pair == null) return null;
        
        Project photoProject = pair.getElement0();
        ObjectWrapper photo = pair.getElement1();
        
        return photoProject.getType().getVirtualPanoramas(photo);
    }
    
    
    /**
     * Get the dataset of point clouds.
     * 
     * @return Project dataset.
     * @throws Exception If the group dataset cannot be created.
     */
    private I_DataSet getPointCloudDataSet() throws Exception
    {
        //Try to get.
        if (pointCloudDataSet != null) return pointCloudDataSet;
        
        //Synchronize to ensure that at most one pointcloud dataset is ever allocated for this project.
        synchronized (lock)
        {
            // Recheck under the lock, so a single point cloud merge is built. The getter is
            // private and is reached through getDataSet("PointCloud").
            if (pointCloudDataSet == null)
            {
                Pair<MergedDataSet, I_DataSet> pair = createGroupDataSet("PointCloud", DataSetPermissions.NO_EDITING);
                pointCloudMergedDataSet = pair.getElement0();
                pointCloudDataSet = pair.getElement1();
            }
            
            return pointCloudDataSet;
        }
    }
    
    /**
     * Created only on first request, never in the constructor. Both resetResources and
     * closeDataSet close this dataset.
     */
    public final I_DataSet getPointCloudOrthoRGBDataSet() throws Exception
    {
        //Try to get.
        if (pointCloudOrthoRGBDataSet != null) return pointCloudOrthoRGBDataSet;
        
        //Synchronize to ensure that at most one pointcloud ortho RGB dataset is ever allocated for this project.
        synchronized (lock)
        {
            if (pointCloudOrthoRGBDataSet == null)
            {
                Pair<MergedDataSet, I_DataSet> pair = createGroupDataSet("PointCloudOrthoRGB", DataSetPermissions.NO_EDITING);
                pointCloudOrthoRGBMergedDataSet = pair.getElement0();
                pointCloudOrthoRGBDataSet = pair.getElement1();
            }
            
            return pointCloudOrthoRGBDataSet;
        }
    }
    
    /**
     * Closes the RGB ortho handle under the lock and always nulls it; a close error is logged but
     * not rethrown.
     */
    public final void closePointCloudOrthoRGBDataSet() throws Exception
    {
        synchronized (lock)
        {
            if (pointCloudOrthoRGBDataSet != null)
            {
                try
                {
                    pointCloudOrthoRGBDataSet.close();
                }
                catch (Exception e)
                {
                    Message.printError("GroupProject", e, "Error while closing pointcloud ortho dataset");
                }
            }
            pointCloudOrthoRGBDataSet = null;
        }
    }
    
    /**
     * Lazily merges each run's "PointCloudOrthoIntensity" dataset. An empty merge leaves the
     * handle null, and the merge is tried again on the next call.
     */
    public final I_DataSet getPointCloudOrthoIntensityDataSet() throws Exception
    {
        //Try to get.
        if (pointCloudOrthoIntensityDataSet != null) return pointCloudOrthoIntensityDataSet;
        
        //Synchronize to ensure that at most one pointcloud ortho intensity dataset is ever allocated for this project.
        synchronized (lock)
        {
            if (pointCloudOrthoIntensityDataSet == null)
            {
                Pair<MergedDataSet, I_DataSet> pair = createGroupDataSet("PointCloudOrthoIntensity", DataSetPermissions.NO_EDITING);
                pointCloudOrthoIntensityMergedDataSet = pair.getElement0();
                pointCloudOrthoIntensityDataSet = pair.getElement1();
            }
            
            return pointCloudOrthoIntensityDataSet;
        }
    }
    
    /**
     * Closes the intensity ortho handle; called from both resetResources and closeDataSet.
     */
    public final void closePointCloudOrthoIntensityDataSet() throws Exception
    {
        synchronized (lock)
        {
            if (pointCloudOrthoIntensityDataSet != null)
            {
                try
                {
                    pointCloudOrthoIntensityDataSet.close();
                }
                catch (Exception e)
                {
                    Message.printError("GroupProject", e, "Error while closing pointcloud ortho dataset");
                }
            }
            pointCloudOrthoIntensityDataSet = null;
        }
    }
    
    /**
     * Lazily merges the runs' height ortho datasets, with the same unlocked fast path and locked
     * recheck.
     */
    public final I_DataSet getPointCloudOrthoHeightDataSet() throws Exception
    {
        //Try to get.
        if (pointCloudOrthoHeightDataSet != null) return pointCloudOrthoHeightDataSet;
        
        //Synchronize to ensure that at most one pointcloud ortho height dataset is ever allocated for this project.
        synchronized (lock)
        {
            if (pointCloudOrthoHeightDataSet == null)
            {
                Pair<MergedDataSet, I_DataSet> pair = createGroupDataSet("PointCloudOrthoHeight", DataSetPermissions.NO_EDITING);
                pointCloudOrthoHeightMergedDataSet = pair.getElement0();
                pointCloudOrthoHeightDataSet = pair.getElement1();
            }
            
            return pointCloudOrthoHeightDataSet;
        }
    }
    
    /**
     * Closes the height ortho handle and leaves it null whether or not close succeeded.
     */
    public final void closePointCloudOrthoHeightDataSet() throws Exception
    {
        synchronized (lock)
        {
            if (pointCloudOrthoHeightDataSet != null)
            {
                try
                {
                    pointCloudOrthoHeightDataSet.close();
                }
                catch (Exception e)
                {
                    Message.printError("GroupProject", e, "Error while closing pointcloud ortho dataset");
                }
            }
            pointCloudOrthoHeightDataSet = null;
        }
    }
    
    /**
     * Lazily merges the runs' fixed ortho datasets under the shared lock.
     */
    public final I_DataSet getPointCloudOrthoFixedDataSet() throws Exception
    {
        //Try to get.
        if (pointCloudOrthoFixedDataSet != null) return pointCloudOrthoFixedDataSet;
        
        //Synchronize to ensure that at most one pointcloud ortho fixed dataset is ever allocated for this project.
        synchronized (lock)
        {
            if (pointCloudOrthoFixedDataSet == null)
            {
                Pair<MergedDataSet, I_DataSet> pair = createGroupDataSet("PointCloudOrthoFixed", DataSetPermissions.NO_EDITING);
                pointCloudOrthoFixedMergedDataSet = pair.getElement0();
                pointCloudOrthoFixedDataSet = pair.getElement1();
            }
            
            return pointCloudOrthoFixedDataSet;
        }
    }
    
    /**
     * Closes the fixed ortho handle; errors are logged and the handle is still cleared.
     */
    public final void closePointCloudOrthoFixedDataSet() throws Exception
    {
        synchronized (lock)
        {
            if (pointCloudOrthoFixedDataSet != null)
            {
                try
                {
                    pointCloudOrthoFixedDataSet.close();
                }
                catch (Exception e)
                {
                    Message.printError("GroupProject", e, "Error while closing pointcloud ortho dataset");
                }
            }
            pointCloudOrthoFixedDataSet = null;
        }
    }
    
    /**
     * Created only on first request. Closed through closeDataSet and by resetResources.
     */
    public final I_DataSet getPanoramasOrthoDataSet() throws Exception
    {
        //Try to get.
        if (panoramasOrthoDataSet != null) return panoramasOrthoDataSet;
        
        //Synchronize to ensure that at most one panoramas ortho dataset is ever allocated for this project.
        synchronized (lock)
        {
            // Recheck under the lock, so concurrent first callers share one panoramas ortho merge.
            if (panoramasOrthoDataSet == null)
            {
                Pair<MergedDataSet, I_DataSet> pair = createGroupDataSet("PanoramasOrtho", DataSetPermissions.NO_EDITING);
                panoramasOrthoMergedDataSet = pair.getElement0();
                panoramasOrthoDataSet = pair.getElement1();
            }
            
            return panoramasOrthoDataSet;
        }
    }
    
    /**
     * Closes the panoramas ortho handle; the next getPanoramasOrthoDataSet call will merge it
     * again.
     */
    public final void closePanoramasOrthoDataSet() throws Exception
    {
        synchronized (lock)
        {
            if (panoramasOrthoDataSet != null)
            {
                try
                {
                    panoramasOrthoDataSet.close();
                }
                catch (Exception e)
                {
                    Message.printError("GroupProject", e, "Error while closing panoramas ortho dataset");
                }
            }
            panoramasOrthoDataSet = null;
        }
    }
    
    /**
     * @inherit
     */
    @Override
    public final boolean hasPointCloud(MappingUser user, ObjectWrapper panorama) throws Exception
    {
        // A photo that cannot be resolved to a run reports false rather than null.
        Pair<Project, ObjectWrapper> pair = resolvePhoto(panorama);
        if (pair == null) return false;
        
        Project photoProject = pair.getElement0();
        ObjectWrapper photo = pair.getElement1();
        
        ProjectType type = photoProject.getType();
        return type.hasPointCloud(user, photo);
    }
    
    /**
     * @inherit
     */
    @Override
    public final PointCloudMeasurement getPointCloudIntersection(MappingUser user, ObjectWrapper photo, double x, double y) throws Exception
    {
        // Image coordinates x and y are passed unchanged to the owning run, which works on the
        // same photo object.
        Pair<Project, ObjectWrapper> pair = resolvePhoto(photo);
        if (pair == null) return null;
        
        Project photoProject = pair.getElement0();
        ObjectWrapper photoInProject = pair.getElement1();
        
        ProjectType type = photoProject.getType();
        return type.getPointCloudIntersection(user, photoInProject, x, y);
    }
    
    /**
     * @inherit
     */
    @Override
    public final Trajectory[] getTrajectories() throws Exception
    {
        // Concatenates the trajectories of all runs in run order and skips runs that return null.
        // No runs gives an empty array.
        ArrayList<Trajectory> trajectories = new ArrayList<Trajectory>();
        for (Project run : runs)
        {
            ProjectType type = run.getType();
            
            Trajectory[] runTrajectories = type.getTrajectories();
            if (runTrajectories == null) continue;
            
            for (Trajectory trajectorie : runTrajectories)
            {
                trajectories.add(trajectorie);
            }
        }
        return trajectories.toArray(new Trajectory[0]);
    }
    
    /**
     * @inherit
     */
    @Override
    public final boolean canEditProjectProperties()
    {
        return true;
    }
    
    /**
     * @inherit
     */
    @Override
    public final void editProjectProperties(PanoramaViewer parent)
    {
    }
    
    @Override
    public final void showAnnotationsStep(String annotationId, boolean previous)
    {
    }

    @Override
    public final boolean canOpenAnotherRunOrProject()
    {
        // Always true for a group project.
        return true;
    }

    @Override
    public final I_OrbitClient getOrbitClient()
    {
        // The runs' manager uses this as its context, so runs receive the group's private client
        // here. It is null after close or after a failed construction.
        return orbitClient;
    }

    @Override
    public final I_DataSet addDataSet(Project project, String parentType, String datasetPath) throws Exception
    {
        // The project and datasetPath arguments are not used. parentType is opened through the
        // group's private client without editing rights.
        return orbitClient.openDataSetWithPermissions(parentType, DataSetPermissions.NO_EDITING);
    }
    
    @Override
    public final ServerLogin getServerLogin()
    {
        // Runs use the parent context's login, so they query the server as the same user.
        return parentManager.getContext().getServerLogin();
    }
    
    @Override
    public final I_Service getExtensionServer()
    {
        // The extension server is taken from the parent context, the same one loadRuns queries for
        // run declarations.
        return parentManager.getContext().getExtensionServer();
    }
    
    @Override
    public final MoMaDataType getMoMaDataType()
    {
        // The data type registry is shared with the parent context, so runs see the same types.
        return parentManager.getContext().getMoMaDataType();
    }

    @Override
    public final void addMemoryUse(MemoryUse use)
    {
        // Memory use is reported under a "runs" child node, with one entry added per run. A
        // failure is logged without its exception detail and stops the remaining runs from
        // reporting.
        try
        {
            MemoryUse runsUse = use.add("runs");
            
            for (Project run : runs)
            {
                run.addMemoryUse(runsUse);
            }
        }
        catch (Exception e)
        {
            Message.printError("GroupProject", "Error while getting memory use");
        }
    }
}
