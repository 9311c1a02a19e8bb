/*
 * Adds a sign-in step for Orbit publication projects that report isAgivUsername in the "mobile"
 * panorama viewer. openExtension looks up the viewer, creates a browser and registers for project
 * changes. Each project change or publication connect runs checkAgivProjects, which shows the
 * browser with a token sign-in URL when the current such project is not connected. The browser
 * returns the token through setAccessToken, which hides the browser and hands the token to the
 * project. createExtension must run before openExtension, and openExtension before any callback,
 * because the callbacks use the fields they set.
 */
package com.torvibex.app.ext.mobile_mapping_agiv;

import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectType;
import com.torvibex.app.ext.panorama.project.online.orbit.OrbitPublicationProject;
import com.torvibex.app.ext.panorama.publics.IConnectPublicationListener;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IProjectListener;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.browser.OBrowser;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;
import java.util.Properties;

public final class MobileMappingAgivExtension  extends AbstractExtension implements IConnectPublicationListener,
        IProjectListener, OBrowser.IBrowserListener
{   
    /**
     * Set only by createExtension; getPanoramaViewer and the desktop, client and workspace getters
     * read it, so they fail before that call.
     */
    private Application application;    
    private String name;
    private String id;
    private String type;

    /**
     * Cached by getPanoramaViewer; getAgivProjects reads this field directly, so it relies on
     * openExtension having filled it.
     */
    private IPanoramaViewer panoramaViewer;

    /**
     * Created in openExtension; shown by checkAgivProjects and hidden again by setAccessToken once
     * a token arrives.
     */
    private OBrowser browser;
    
    @Override
    public final String getExtensionName()
    {
        return "mobile_mapping_agiv";
    }
    @Override
    public final String getExtensionType()
    {
        return type;
    }
    @Override
    public final Object getComponent(final String type)
    {
        return null;
    }
    @Override
    public final void activateWizard(final String type)
    {
    }
    @Override
    public final Object doAction(final String type,
                                 final Object ... parameters) throws Exception
    {
        return null;
    }
    /**
     * Only stores the application, name, id and type; the service, version, key and properties are
     * ignored.
     */
    @Override
    public final void createExtension(final Application application,
                                      final I_Service service,
                                      final String name,
                                      final String id,
                                      final String type,
                                      final int version,
                                      final DataKey urlKey,
                                      final Properties extensionProperties) throws Exception
    {
        this.application = application;
        this.name = name;
        this.id = id;
        this.type = type;       
    }
    /**
     * Opens the extension
     */
    @Override
    public final void openExtension() throws Exception
    {
        // Also fills the panoramaViewer field that the project listener and getAgivProjects depend
        // on; with no viewer the extension fails to open.
        if(getPanoramaViewer() != null)
        {
            int projectId = 0;
            browser = new OBrowser(projectId);
            browser.addBrowserListener(this);

            // Registered after the browser exists because changedProject leads to
            // checkAgivProjects, which calls browser.setVisible.
            panoramaViewer.addProjectListener(this);
        }
        else
        {
            throw new RuntimeException("MobileMappingAgivExtension : Unable to find extension 'PanoramaExtension'");
        }
    }
    
    /**
     * Returns an array of at most one element: the viewer's current project, if its type is an
     * OrbitPublicationProject and isAgivUsername is true; otherwise null.
     */
    private OrbitPublicationProject [] getAgivProjects()
    {        
        ArrayList<OrbitPublicationProject> projects = new ArrayList<>();
        
        Project project = panoramaViewer.getProject();
        if(project != null)
        {
            ProjectType p_type = project.getType();
            // Casting through Object lets the check compile even if the compiler sees the two
            // types as unrelated.
            if((Object) p_type instanceof OrbitPublicationProject)
            {
                OrbitPublicationProject orbitPublicationProject = (OrbitPublicationProject) (Object) p_type;
                if(orbitPublicationProject.isAgivUsername())
                {
                    Message.print("MobileMappingAgivExtension", "Add orbit-publication (run)");
                    projects.add(orbitPublicationProject);
                }
            }
        }
        
        // Callers test for null, not for an empty array.
        if(projects.size() == 0)
        {
            return(null);
        }
        else
        {
            return(projects.toArray(new OrbitPublicationProject[0]));
        }
    }
    
    /**
     * addListener is true only from changedProject, so a new project gets this as its connect
     * listener; connectToPublication passes false and does not register again.
     */
    private void checkAgivProjects(boolean addListener)
    {
        try
        {            
            final OrbitPublicationProject[] projects = getAgivProjects();
            
            if(projects == null)
            {
                return;
            }
             
            Message.print("MobileMappingAgivExtension", "Number of orbit-publications : " + projects.length);
            
            // Becomes true if any project is not connected; for example one project with
            // isConnected false sets it, and the login browser may be shown.
            boolean check = false;
            for(int i = 0; i < projects.length ; i++)
            {
                final OrbitPublicationProject orbitPublicationProject = projects[i];
                if(addListener)
                {                    
                    orbitPublicationProject.setConnectListener(this);
                }
                
                boolean connected  = orbitPublicationProject.isConnected();
                                
                Message.print("MobileMappingAgivExtension", "Is connected? " + connected);
                
                if(connected == false)
                {
                    check = true;
                }
            }
                        
            Message.print("MobileMappingAgivExtension", "Show login panel ? " + check);
                    
            // Every project is already connected, so no sign-in is needed.
            if(check == false)
            {
                return;
            }

            // The login browser is skipped only for a single project without a service URL
            if(projects.length != 1 || projects[0].getServiceURL().trim().length() != 0)
            {
                // For example a single project whose service URL is only spaces trims to length
                // zero and never reaches this block.
                Message.print("MobileMappingAgivExtension", "Show geosecure-browser");
                browser.setVisible(true);

                StringBuilder ssoUrl = new StringBuilder();
                // With response_type=token the token comes back from the browser, which hands it
                // to setAccessToken.
                // The sign-in service is named by a setting, so that a run can point it at this machine.
                ssoUrl.append(Settings.get("agiv.geosecure.sso.url", "https://oauth.vlaanderen.be/authorization/ws/oauth/v2/authorization"));
                ssoUrl.append("?response_type=token");
                // The query adds fixed client and redirect values and the two scopes after the
                // base URL from the setting.
                ssoUrl.append("&client_id=YOUR_CLIENT_ID");
                ssoUrl.append("&redirect_uri=https://viewer.example");
                ssoUrl.append("&scope=MMAGIV MMCyclomedia");

                // The browser is made visible first, so the sign-in page appears in the shown
                // window.
                browser.loadURL(ssoUrl.toString());
            }
        }
        catch(Exception exception)
        {
            // Errors are logged and not rethrown, so the listener callbacks that call this never
            // pass an exception on.
            Message.printError("MobileMappingAgivExtension", exception, "Error while check the AGIV project");
        }        
    }
    
    /**
     * Closes the extension
     */
    @Override
    public final void closeExtension() throws Exception
    {
    }
    /**
     * This method can be used to save extension parameters to workspace : It is
     * called by the main framework when it is creating a new workspace.
     *
     * @param path Path in the workspace directory in which to save the extension
     * parameters
     * @param urlKey DataKey in the workspace directory in which to save the
     * extension parameters
     */
    @Override
    public final void saveToWorkspace(final String path,
                                      final DataKey urlKey)
    {
    }
    /**
     * This method can be used to load extension parameters from workspace :
     * This method is called by the main framework when the user load an existing
     * workspace.
     *
     * @param path Path in the workspace directory in which to read the
     * extension parameters
     * @param dataKey DataKey in the workspace directory in which to read the
     * extension parameters
     */
    @Override
    public final void loadFromWorkspace(final String path,
                                        final DataKey dataKey)
    {
    }
    /**
     * Get the application
     * @return application
     */
    public final Application getApplication()
    {
        return application;
    }
    /**
     * Get the desktop
     * @return desktop
     */
    public final UIFDesktop getDesktop()
    {
        // Both this and getWorkspace go through the stored application.
        return getApplication().getDesktop();
    }
    /**
     * Get the orbit client
     * @return Orbit CLient
     */
    public final I_OrbitClient getOrbitClient()
    {
        return getDesktop().getOrbitClient();
    }
    /**
     * Get the workspace
     * @return workspace
     */
    public final Workspace getWorkspace()
    {
        return getApplication().getWorkspace();
    }    
    public final IPanoramaViewer getPanoramaViewer()
    {
        if(panoramaViewer == null)
        {
            // The lookup is repeated on each call while it returns null and kept once found.
            panoramaViewer = PanoramaExtensionUtils.getPanoramaViewer(application, "mobile");
        }
        
        return(panoramaViewer);        
    }

    @Override
    public final void changedProject(IPanoramaViewer panoramaViewer)
    {
        Message.print("MobileMappingAgivExtension", "Changed Project");
        // Registering the connect listener here is what later routes publication connects to
        // connectToPublication.
        checkAgivProjects(true);
    }

    @Override
    public final void connectToPublication(final OrbitPublicationProject project)
    {
        Message.print("MobileMappingAgivExtension", "Connect from publication");
        // Repeats the login check without adding the listener again.
        checkAgivProjects(false);        
    }

    /**
     * Looks the projects up again, so the token goes to the project current when the callback
     * fires; with none, it returns before hiding the browser.
     */
    @Override
    public final void setAccessToken(final String accessToken)
    {
        try
        {            
            final OrbitPublicationProject[] projects = getAgivProjects();            
            if(projects == null)
            {
                return;
            }
                                    
            // Hidden before the token is handed on; an exception from a project is logged below.
            browser.setVisible(false);

            for(int i = 0; i < projects.length ; i++)
            {
                final OrbitPublicationProject orbitPublicationProject = projects[i];
                orbitPublicationProject.setAccessToken(accessToken);
            }            
        }
        catch(Exception exception)
        {
            Message.printError("MobileMappingAgivExtension", exception, "Error while set ACCESS token");
        }
    }    
}
