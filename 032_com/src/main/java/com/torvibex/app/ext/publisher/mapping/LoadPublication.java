/*
 * Checks a named publication and registers its workspace datasets, project runs, project groups,
 * basemaps and extra resource files as resources on a MappingSession. openPublication finds the
 * workspace and publisher services through the session container and checks each part in a fixed
 * order. It calls session.addResource once an item has passed its checks, and it returns the first
 * ErrorCode it meets, or null on success. Once loading is done it sorts the session resources,
 * stores the publication with a type worked out by findPublicationType, and copies the unit and
 * zoom settings into user preferences.
 */
package com.torvibex.app.ext.publisher.mapping;

import com.torvibex.app.ext.publisher.PublisherPlugin;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.ext.publisher.model.PublicationBasemap;
import com.torvibex.app.ext.publisher.model.PublicationProject;
import com.torvibex.app.ext.publisher.model.PublicationSetup;
import com.torvibex.app.ext.publisher.publics.I_PublisherService;
import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.services.workspace.model.DisplayList;
import com.torvibex.services.workspace.model.DisplayListItem;
import com.torvibex.services.workspace.model.Workspace;
import com.torvibex.services.workspace.publics.IWorkspaceService;
import com.torvibex.tool.Colors;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MInteger;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Its only state is the session it fills, so all lookups, identifiers and user settings go through
 * that session.
 */
final class LoadPublication {

    private MappingSession session;

    LoadPublication(MappingSession session) {
        this.session = session;
    }

    /**
     * Reads the RunList property of the project's properties file and splits it on commas without
     * trimming. A file that can't be loaded gives an empty array, while a missing or empty RunList
     * gives [""], because "".split(",") returns one empty string; callers must treat both as "no
     * runs". For example "r1,r2" gives ["r1","r2"], but "r1, r2" gives ["r1"," r2"].
     */
    static String[] readRunList(String projectFile) throws Exception
    {
        Properties properties = Resources.getProperties(projectFile);
        if (properties==null) return new String[0];
        String list = properties.getProperty("RunList", "");
        return list.split(",");
    }

    /**
     * Returns null when the whole publication loaded, otherwise the first failing ErrorCode. The
     * checks run in this order: services, publication lookup, startup coordinate, at least one
     * project, workspace datasets, projects and runs, basemaps, the extra resource file, and then
     * the session settings.
     */
    final ErrorCode openPublication(String publicationName, DataSetGroup dataSetGroup) throws Exception
    {

        Message.print("LoadPublication", "Opening publication '"+publicationName+"'");

        // Both services are found by name in the session's container and cast, and a missing one
        // stops the load before any resource is added.
        IWorkspaceService workspaceService = (IWorkspaceService) session.getService().getContainer().find("WorkspaceService");
        if (workspaceService == null)
            return ErrorCode.create(ErrorCode.NO_WORKSPACE_SERVICE, "Failed to find the workspace service");

        I_PublisherService publisherService = (I_PublisherService) session.getService().getContainer().find("PublisherService");
        if (publisherService == null)
            return ErrorCode.create(ErrorCode.NO_PUBLISHER_SERVICE, "Failed to find the publisher service");

        // The lookup uses the session login; on a miss, every publication that login can access is
        // logged to help match the name before PUBLICATION_NOT_FOUND is returned.
        PublicationSetup setup = publisherService.findPublication(session.getLogin(), publicationName);
        if (setup == null)
        {
            List<PublicationSetup> publications = publisherService.listAccessiblePublications(session.getLogin());
            Message.print("LoadPublication", "Listing all " + publications.size() + " publications:");
            for(PublicationSetup pub : publications)
                Message.print("LoadPublication", "Publication '"+pub.getName()+"'");
            return ErrorCode.create(ErrorCode.PUBLICATION_NOT_FOUND, "Failed to find publication '"+publicationName+"'");
        }

        if (setup.startupCoordinate == null)
            return ErrorCode.create(ErrorCode.PUBLICATION_WITHOUT_STARTUP_COORDINATE, "Publication '"+publicationName+"' has no startup coordinate");

        List<PublicationProject> projects = setup.getProjects();
        if (projects.size() == 0)
            return ErrorCode.create(ErrorCode.PUBLICATION_WITHOUT_PROJECTS, "Publication '"+publicationName+"' has no projects");

        String workspaceName = setup.getWorkspaceName();
        // A null workspace name is treated as empty, so the whole workspace-dataset block is
        // skipped and the publication is loaded from its projects and basemaps alone.
        if (workspaceName==null) workspaceName="";

        if (workspaceName.length()>0)
        {
            Message.print("LoadPublication", "Opening workspace '"+workspaceName+"'");
            Workspace workspace = workspaceService.findWorkspace(workspaceName);
            if (workspace == null)
                return ErrorCode.create(ErrorCode.PUBLICATION_WORKSPACE_NOT_FOUND, "Unable to find workspace '"+workspaceName+"' of publication '"+publicationName+"'");

            Message.print("LoadPublication", "Adding datasets of display-list '"+setup.dataSetListName+"'");
            DisplayList dataSetList = workspace.find(setup.dataSetListName);
            if (dataSetList == null)
                return ErrorCode.create(ErrorCode.WORKSPACE_DISPLAYLIST_NOT_FOUND, "Unable to find datasetlist '"+setup.dataSetListName+"' of workspace '"+workspaceName+"' of publication '"+publicationName+"'");
            // The raw double cast treats the display-list items as DisplayListItem; an element of
            // another class would only fail, with a ClassCastException, inside the loop.
            List<DisplayListItem> dataSets = (List<DisplayListItem>) (List) dataSetList.getItemList();

            for (DisplayListItem item: dataSets)
            {
                // Each display-list item must resolve by name in the given dataSetGroup, its file
                // must exist and it must pass WebCompatible.checkDataSet; only then is it wrapped
                // and added.
                DataSet dataSet = dataSetGroup.findDataSet(item.getDataSetName());
                if (dataSet==null)
                    return ErrorCode.create(ErrorCode.DISPLAYLIST_DATASET_NOT_FOUND, "Unable to find dataset '"+item.getDataSetName()+"' of workspace '"+workspaceName+"' of publication '"+publicationName+"'");

                String resourceName = dataSet.getResourceName();
                if (!FileSystem.exists(resourceName))
                    return ErrorCode.create(ErrorCode.DISPLAYLIST_DATASET_NO_RESOURCE, "Unable to find dataset file '"+resourceName+"' of workspace '"+workspaceName+"' of publication '"+publicationName+"'");

                ErrorCode code=WebCompatible.checkDataSet(resourceName);
                if (code!=null)
                {
                    // Keeps the checker's own code and detail, and adds this dataset's context
                    // after a ';' separator so both reasons reach the caller.
                    code.detail+=";Dataset file '"+resourceName+"' of workspace '"+workspaceName+"' of publication '"+publicationName+"' is not web compatible";
                    return code;
                }

                Message.print("LoadPublication", "Adding dataset '" + dataSet.getDataSetName()+"'");
                // The identifier is taken from the session for this resource name; the final false
                // is where the basemap loop passes true.
                AResourceDataSet resourceDataSet = new AResourceDataSet(session.getFreeResourceIdentifier(resourceName), session, dataSetGroup, dataSet, false);
                session.addResource(resourceDataSet);
                Message.print("LoadPublication", "Added resource "+resourceDataSet.getResource());
            }

        }

        // Counts added runs per plugin publish type, e.g. two Panorama projects with 3 and 2 runs
        // end as Panorama→5, while a non-Panorama project adds 1 for itself.
        TreeMap<String, MInteger> projectRunCounts = new TreeMap<>();

        Message.print("LoadPublication", "Opening "+projects.size()+" projects");
        // Caches the "projects" and "runs" declarations per plugin, so each plugin's listProjects
        // is called at most once per category however many projects use it.
        HashMap<PublisherPlugin, ProjectDeclaration[]> projectDeclarations = new HashMap<>();
        HashMap<PublisherPlugin, ProjectDeclaration[]> runDeclarations = new HashMap<>();
        for (PublicationProject project : projects)
        {
            PublisherPlugin plugin = publisherService.findPlugin(project.getProjectType());
            if (plugin == null)
                return ErrorCode.create(ErrorCode.PROJECT_PLUGIN_NOT_FOUND, "Project '" + project.getProjectName() + " of publication '"+publicationName+"' has no plugin");
            // Access is checked per project, so one forbidden project fails the whole publication
            // with PROJECT_NO_PERMISSION.
            if (!plugin.hasUserAccess(project, session.getLogin()))
                return ErrorCode.create(ErrorCode.PROJECT_NO_PERMISSION, "User has no permission for project '" + project.getProjectName() + " of publication '"+publicationName+"'");

            ProjectDeclaration[] all = projectDeclarations.get(plugin);
            if (all == null)
            {
                all = plugin.listProjects(session.getLogin(), "projects", false);
                projectDeclarations.put(plugin, all);
            }

            ProjectDeclaration[] all2 = runDeclarations.get(plugin);
            if (all2 == null)
            {
                all2 = plugin.listProjects(session.getLogin(), "runs", false);
                runDeclarations.put(plugin, all2);
            }

            // The publication project is matched by name against the plugin's "projects"
            // declarations, and its declared file must exist on disk.
            ProjectDeclaration projectDeclaration = ProjectDeclaration.find(all, project.getProjectName());
            if (projectDeclaration == null)
                return ErrorCode.create(ErrorCode.PROJECT_DECLARATION_NOT_FOUND, "Unable to find declaration of project '"+project.getProjectName()+"' of publication '"+publicationName+"'");

            String projectName = projectDeclaration.getProjectFile();
            if (!FileSystem.exists(projectName))
                return ErrorCode.create(ErrorCode.PROJECT_FILE_NOT_FOUND, "Unable to find project file '"+projectName+"' of project '"+project.getProjectName()+"' of publication '"+publicationName+"'");

            // By default the project is its own single run, which is what non-Panorama plugins
            // load as one AResourceProject.
            ProjectDeclaration[] runs=new ProjectDeclaration[]{projectDeclaration};

            // Panorama projects list their runs instead in the project file's RunList, and every
            // name must resolve among the plugin's "runs" declarations with an existing file
            // before any run of this project is added.
            if (plugin.getPublishType().equalsIgnoreCase("Panorama"))
            {
                String list[] = readRunList(projectName);
                // Both empty forms from readRunList are caught here: [] from a properties file
                // that can't be loaded and [""] from an empty or missing RunList.
                if (list.length==0 || (list.length==1 && list[0].length()==0))
                    return ErrorCode.create(ErrorCode.PROJECT_HAS_NO_RUNS, "Unable to find runs of project '"+project.getProjectName()+"' of publication '"+publicationName+"'");

                runs =new ProjectDeclaration[list.length];
                for(int i=0; i<list.length; i++) {
                    runs[i] = ProjectDeclaration.find(all2, list[i]);
                    if (runs[i] == null)
                        return ErrorCode.create(ErrorCode.RUN_DECLARATION_NOT_FOUND, "Unable to find run '" + list[i] + "' of project '" + project.getProjectName() + "' of publication '"+publicationName+"'");

                    String runName = runs[i].getProjectFile();
                    if (!FileSystem.exists(runName))
                        return ErrorCode.create(ErrorCode.RUN_FILE_NOT_FOUND, "Unable to find run file '"+runName+"' of project '"+project.getProjectName()+"' of publication '"+publicationName+"'");
                }

            }

            //Load run resources
            ArrayList<AResource> resourceRuns=new ArrayList<>();
            // Every run, including the single default one, must pass
            // WebCompatible.checkMappingProject. It is then added as an AResourceProject and kept
            // in resourceRuns, which the Panorama group below needs.
            for(ProjectDeclaration run: runs)
            {
                String runName = run.getProjectFile();
                ErrorCode code=WebCompatible.checkMappingProject(runName);
                if (code!=null)
                {
                    code.detail+="; run file '"+runName+"' of project '"+project.getProjectName()+"' of publication '"+publicationName+"' is not web compatible";
                    return code;
                }
                Message.print("LoadPublication", "Adding project run '" + run.getName() + "'");
                AResourceProject resourceRun = new AResourceProject(session.getFreeResourceIdentifier(run.getName()), session, plugin, project, run);

                session.addResource(resourceRun);
                resourceRuns.add(resourceRun);
                Message.print("LoadPublication", "Added run resource "+resourceRun.getResource());

                // Counts are keyed by the exact publish type string, while the Panorama tests
                // ignore case.
                MInteger count = projectRunCounts.get(plugin.getPublishType());
                if (count == null) {
                    count = new MInteger(0);
                    projectRunCounts.put(plugin.getPublishType(), count);
                }
                count.increase();


            }

            // A Panorama project also gets a group resource that bundles the run resources just
            // created; it is built in memory from the project declaration rather than read from a
            // file.
            if (plugin.getPublishType().equalsIgnoreCase("Panorama"))
            {
                Message.print("LoadPublication", "Adding project resource '" + projectDeclaration.getName() + "'");
                Resource resource = new Resource();
                // The identifier is requested for the project file path, and the same value
                // becomes the id of both the Resource record and the AResourceGroup.
                resource.id = new Long(session.getFreeResourceIdentifier(projectDeclaration.getProjectFile()).longValue());
                resource.name = projectDeclaration.getName();
                resource.userId = session.getUser().id;
                resource.organisationId = session.getUser().organisation.id;
                resource.storage_spaceId = AResource.STORAGE_SPACE_ID;
                // The file is group.omp under the organisation's default data location for this
                // id. Directory and type are derived from that path, and the record is marked
                // ready with one file of zero bytes.
                resource.file = Resource.getDefaultDataLocation(resource.organisationId, resource.id) + "group.omp";
                resource.directory = FileSystem.getParentFile(resource.file);
                resource.type = AResource.getFileExtension(resource.file);
                resource.num_files = 1L;
                resource.num_bytes = 0L;
                resource.status = "ready";
                resource.resource_permissions = new ArrayList<>();
                resource.resource_metadata = new Properties();
                // The group's label and colour come from the publication project and travel as
                // resource metadata.
                resource.resource_metadata.setProperty("groupLabel", project.getLabel());
                resource.resource_metadata.setProperty("groupColor", Colors.toString(project.getColor()));
                AResourceGroup resourceGroup = new AResourceGroup(resource.id.longValue(), resource, session, resourceRuns, project, projectDeclaration);
                session.addResource(resourceGroup);
                Message.print("LoadPublication", "Added project resource "+resourceGroup.getResource());
            }


        }

        // Each basemap display list must hold exactly one dataset; for example a list with 2
        // datasets fails with "Expected 1 dataset, not 2". The dataset then gets the same
        // existence and web-compatibility checks as workspace datasets.
        for(PublicationBasemap pBasemap: setup.basemaps)
        {
            Message.print("LoadPublication", "Adding basemap workspace '"+pBasemap.workspaceName+"'");
            Workspace workspace = workspaceService.findWorkspace(pBasemap.workspaceName);
            if (workspace == null)
                return ErrorCode.create(ErrorCode.BASEMAP_WORKSPACE_NOT_FOUND, "Unable to find workspace '"+pBasemap.workspaceName+"' of publication '"+publicationName+"'");

            DisplayList dataSetList = workspace.find(pBasemap.dataSetListName);
            if (dataSetList == null)
                return ErrorCode.create(ErrorCode.BASEMAP_DISPLAYLIST_NOT_FOUND, "Unable to find datasetlist '"+pBasemap.dataSetListName+"' of workspace '"+pBasemap.workspaceName+"' of publication '"+publicationName+"'");

            List<DisplayListItem> dataSets = (List<DisplayListItem>) (List) dataSetList.getItemList();
            if (dataSets.size()!=1)
                return ErrorCode.create(ErrorCode.BASEMAP_NOT_A_SINGLE_DATASET, "Expected 1 dataset, not "+dataSets.size()+" in basemap datasetlist '"+pBasemap.dataSetListName+"' of workspace '"+pBasemap.workspaceName+"' of publication '"+publicationName+"'");

            String dataSetName=dataSets.get(0).getDataSetName();
            Message.print("LoadPublication", "Adding basemap dataset '" + dataSetName+"'");
            DataSet dataSet = dataSetGroup.findDataSet(dataSetName);
            if (dataSet==null)
                return ErrorCode.create(ErrorCode.BASEMAP_DATASET_DECLARATION_NOT_FOUND, "Unable to find basemap dataset '"+dataSetName+"' of workspace '"+pBasemap.workspaceName+"' of publication '"+publicationName+"'");

            String resourceName = dataSet.getResourceName();
            if (!FileSystem.exists(resourceName))
                return ErrorCode.create(ErrorCode.BASEMAP_DATASET_FILE_NOT_FOUND, "Unable to find basemap dataset file '"+resourceName+"' of workspace '"+pBasemap.workspaceName+"' of publication '"+publicationName+"'");

            ErrorCode code=WebCompatible.checkDataSet(resourceName);
            if (code!=null)
            {
                code.detail+="; basemap dataset file '"+resourceName+"' of workspace '"+pBasemap.workspaceName+"' of publication '"+publicationName+"' is not web compatible";
                return code;
            }

            // Unlike workspace datasets, basemap datasets take their identifier from the dataset
            // name rather than the resource file name, and pass true as the last argument.
            AResourceDataSet resourceDataSet = new AResourceDataSet(session.getFreeResourceIdentifier(dataSetName), session, dataSetGroup, dataSet, true);
            session.addResource(resourceDataSet);
            Message.print("LoadPublication", "Added resource "+resourceDataSet.getResource());

        }

        // The optional extra-resource file is named after the publication under the system path.
        // When it is absent, or when reading it gives null, nothing is added and loading goes on.
        String resourceFileName=Settings.replaceMetaMappings("<SYSTEMPATH>/services/publisher/publication_resources/"+publicationName+".xml");
        Message.print("LoadPublication", "Checking extra resources file '" + resourceFileName+"'");
        if (FileSystem.exists(resourceFileName))
        {
            Message.print("LoadPublication", "Found extra resources file");
            DataKey extraResources = DataKeyStore.readFile2(resourceFileName);
            if (extraResources!=null)
            {
                DataKey[] resources = extraResources.getChildren("resource");
                Message.print("LoadPublication", "Adding " + resources.length + " extra resources");
                for(DataKey resourceKey: resources)
                {
                    // Each "resource" child is flattened to Properties with "." joining nested key
                    // names, and AResourceFile builds its resource from those.
                    AResourceFile resource=new AResourceFile(session, resourceKey.toProperties("."));
                    Message.print("LoadPublication", "Adding extra resource "+resource.getResource().id+" '"+resource.getResource().name+"' to '"+resource.getResourceFile()+"'");
                    session.addResource(resource);
                }
            }

        }


        // Sorting happens only after every resource has been added, so datasets, runs, groups,
        // basemaps and extra files end up in one ordering.
        session.sortResources(null);

        // The type is worked out from the setup again rather than from the resources just added,
        // so it runs its own plugin and run-file lookups.
        int type=findPublicationType(session, setup);
        Message.print("LoadPublication", "Found publication type "+type);
        session.setPublication(setup, type);

        session.getUser().workspaceId=1L;

        // Short unit codes are turned into names, e.g. "m"→"metre", "ft"→"foot", "yd"→"yard"; any
        // other value is stored as given, and an empty setting leaves the preference untouched.
        String measureUnit=setup.getSetting("MeasureUnit","");
        Message.print("LoadPublication", "Found publication measure-unit '"+measureUnit+"'");

        if (measureUnit.length()>0) {

            if (measureUnit.equals("m")) measureUnit="metre";
            if (measureUnit.equals("ft")) measureUnit="foot";
            if (measureUnit.equals("ftUS")) measureUnit="ftUS";
            if (measureUnit.equals("yd")) measureUnit="yard";

            session.getUser().setPreference("preferred_unit", measureUnit);
            Message.print("LoadPublication", "Set user preference 'preferred_unit' to '" + measureUnit + "'");
        }

        String zoomScrollDirection=setup.getSetting("ZoomScrollDirection","");
        // Only "natural", in any case, gives true; every other value, including an empty one,
        // writes "false", so this preference is always overwritten.
        boolean inverted=zoomScrollDirection.equalsIgnoreCase("natural");
        Message.print("LoadPublication", "Found zoom-scroll-direction '"+zoomScrollDirection+"' (inverted? "+inverted+")");
        session.getUser().setPreference("invert_zoom_direction", ""+inverted);

        Message.print("LoadPublication", "Opened publication '"+publicationName+"'");

        return null;
    }

    // Publication type: 0 = unknown, 1 = panorama, 2 = UAV, 3 = oblique
    private static int findPublicationType(MappingSession session, PublicationSetup setup) throws Exception
    {
        // A null setup gives 0. Otherwise the first Oblique project gives 3, and the first
        // Panorama run whose folder holds planar1/locations.ord gives 2, or
        // panorama1/locations.ord gives 1. Projects without a plugin are skipped, and 1 is the
        // result when nothing decides or when the publisher service is missing. For example, with
        // projects [Panorama P, Oblique O], if P's runs have neither file the answer is 3, but if
        // P's first run has panorama1 it is 1 and O is never looked at.
        if (setup==null) return 0;

        I_PublisherService publisherService = (I_PublisherService) session.getService().getContainer().find("PublisherService");
        if (publisherService == null)
        {
            Message.printWarning("LoadPublication", "Failed to find the publisher service");
            return 1;
        }

        // Filled from the Panorama plugin last met and reused while later Panorama projects use
        // the same plugin.
        ProjectDeclaration[] allProject = null;
        ProjectDeclaration[] allRuns = null;
        PublisherPlugin allPlugin = null;


        List<PublicationProject> projects = setup.getProjects();
        for (PublicationProject project : projects)
        {
            PublisherPlugin plugin = publisherService.findPlugin(project.getProjectType());
            if (plugin == null)
            {
                Message.printWarning("LoadPublication", "Project '" + project.getProjectName() + " of publication '" + setup.getName() + "' has no plugin");
                continue;
            }

            if (plugin.getPublishType().equalsIgnoreCase("Oblique"))
                return 3;

            if (plugin.getPublishType().equalsIgnoreCase("Panorama"))
            {
                if (allProject == null || plugin != allPlugin)
                    allProject = plugin.listProjects(session.getLogin(), "projects", false);
                if (allRuns == null || plugin != allPlugin)
                    allRuns = plugin.listProjects(session.getLogin(), "runs", false);
                allPlugin = plugin;

                ProjectDeclaration projectDeclaration = ProjectDeclaration.find(allProject, project.getProjectName());
                if (projectDeclaration != null) {

                    String[] list = readRunList(projectDeclaration.getProjectFile());
                    for (String name : list)
                    {
                        ProjectDeclaration run = ProjectDeclaration.find(allRuns, name);
                        if (run != null)
                        {
                            String runName = run.getProjectFile();
                            Message.print("LoadPublication", "Checking type of Mobile Mapping Resource '" + runName + "'");
                            // The check looks in the run file's own folder, and planar1 is tested
                            // before panorama1, so a run holding both counts as UAV.
                            String filename = FileSystem.getParentFile(runName) + "/planar1/locations.ord";
                            if (FileSystem.exists(filename))
                            {
                                Message.print("LoadPublication", "Type is UAV");
                                return 2;
                            }
                            String filename2 = FileSystem.getParentFile(runName) + "/panorama1/locations.ord";
                            if (FileSystem.exists(filename2)) {
                                Message.print("LoadPublication", "Type is panorama");
                                return 1;
                            }
                            // Unknown type: keep checking the remaining runs
                            Message.print("LoadPublication", "Type is unknown");
                        }
                    }
                }

            }
        }

        return 1;
    }

    /**
     * Maps the publication's Locale setting to a language name by exact, case-sensitive
     * comparison. A null or empty setting gives null, a listed code gives its name (e.g.
     * "de_DE"→"deutsch"), and any other code, e.g. "it_IT", comes back unchanged.
     */
    static String findLocaleLanguage(PublicationSetup setup)
    {
        //Get default language
        String language=setup.getSetting("Locale",null);
        Message.print("LoadPublication", "The publication locale is '"+language+"'");

        if (language==null) return null;
        if (language.length()==0) return null;
        if (language.equals("ar_JO")) return "arabic";
        if (language.equals("zh_CN")) return "simplified_chinese";
        if (language.equals("nl_BE")) return "nederlands";
        if (language.equals("en_US")) return "english";
        if (language.equals("fr_BE")) return "francais";
        if (language.equals("de_DE")) return "deutsch";
        if (language.equals("el_GR")) return "greek";
        if (language.equals("he_IL")) return "hebrew";
        if (language.equals("lt_LT")) return "lithuanian";
        if (language.equals("pl_PL")) return "polski";
        if (language.equals("ru_RU")) return "russian";
        if (language.equals("es_ES")) return "espagnol";
        if (language.equals("sv_SE")) return "swedish";
        if (language.equals("tr_TR")) return "turkce";
        return language;

    }


}
