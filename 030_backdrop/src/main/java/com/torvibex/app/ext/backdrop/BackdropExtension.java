package com.torvibex.app.ext.backdrop;

import com.torvibex.app.ext.backdrop.components.ControlCenter;
import com.torvibex.app.ext.backdrop.layer.LayerPhotoImage;
import com.torvibex.app.ext.backdrop.publics.Backdrop;
import com.torvibex.app.ext.backdrop.publics.IBackdropListener;
import com.torvibex.app.ext.photolocator.photo.Photo;
import com.torvibex.app.ext.photolocator.photolist.PhotoList;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.orbitx.photo.photo.PhotoImageBuffer;
import com.torvibex.orbitx.photo.rendergl.PhotoLayer;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.tool.Files;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.promise.APromise;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Properties;

/**
 * The top level class of the two sub modules which is called by the 
 * workspace when initializing and for all actions. The two sub modules are 
 * the photo-locator and the layer.
 */
public final class BackdropExtension extends AbstractExtension implements ViewportListener
{
    // Parent application and module informations
    private Application application;
    private String pluginName;
    private String pluginVersion;
    private String extensionType;
    
    /**
     * Backdrop action
     */
    private ToolAction backdropAction = ToolActionFactory.create (
        /*icon*/ "", "backdrop.menu", "3D Backdrop", null, null);

    /**
     * Overall control center 
     */
    private ControlCenter controlCenter;
    
    /**
     * Current backdrop file.
     */
    private String backdropFile;

    /**
     * Counter of backdrop layer updates, the latest one wins.
     */
    private volatile int backdropRequest;

    /**
     * Backdrop listeners.
     */
    private ArrayList < IBackdropListener > backdropListeners = new ArrayList < IBackdropListener > ();

    // ================================================================
    // HELPING FUNCTIONS
    // ================================================================
    
    /**
     * Get extension name.
     * @return
     */
    @Override
    public String getExtensionName()
    {
        return "3d_backdrop";
    }

    /**
     * Get extension type.
     * @return
     */
    @Override
    public String getExtensionType()
    {
        return extensionType;
    }
    
    /**
     * Save to workspace file.
     * @param version
     * @param parent
     */
    @Override
    public void saveToWorkspace (
        String version,
        DataKey parent)
    {
        DataKey item = null;
        
        // The existing 3d_backdrop node is reused so a workspace holds only one such node.
        item = parent.getChild ("3d_backdrop");
        if (item == null)
        {
            item = parent.addChild (new DataKey ("3d_backdrop", ""));
        }
        
        // The entry of an earlier save is dropped. With no backdrop, no BackdropFile entry is
        // written, so loading the workspace restores no backdrop.
        item.removeChildren (item.getChildren ("BackdropFile"));
        if (this.backdropFile != null)
        {
            item.addChild ( new DataKey ("BackdropFile", this.backdropFile) );
        }
    }
    
    @Override
    public void loadFromWorkspace (
        String version,
        DataKey parent)
    {
        DataKey item = null;
        DataKey child = null;
        String   filepath = null;
        
        // The backdrop is reset before the early returns, so a workspace without a 3d_backdrop
        // entry leaves no file from the previous workspace.
        this.backdropFile = null;
        if (parent == null) return;
        item = parent.getChild ("3d_backdrop");
        if (item == null) return;
        
        child = item.getChild ("BackdropFile");
        if (child != null)
        {
            filepath = child.getValue ();
            // A missing or blank value leaves the backdrop cleared, and neither the selection nor
            // the layer is touched.
            if (filepath != null && filepath.trim ().length () != 0)
            {
                // The file is set first because refreshPhotoSelection and updateBackdropLayer both
                // read backdropFile. Unlike setBackdrop, loading notifies no backdrop listeners.
                setBackdropFile (filepath);
                refreshPhotoSelection ();
                updateBackdropLayer ();
            }
        }
    }


    /**
     * Get a component of this plugin identified by the given "ident" string.
     * This component will be directly placed inside a layout.
     * @param ident
     * @return
     */
    @Override
    public Object getComponent (String ident)
    {
        // This extension has no components
        return null;
    }

    /**
     * Wizard-aware plugins.
     * @param ident
     */
    @Override
    public void activateWizard (String ident)
    {
        // Nothing
    }

    /**
     * Execute a special action (unused for the momment).
     * @param cmd
     * @param arguments
     * @return
     * @throws Exception
     */
    @Override
    public Object doAction (String cmd, Object ... arguments) throws Exception
    {
        // Not used.
        return null;
    }
    
    // ================================================================
    // LIFECYCLE MANAGEMENT
    // ================================================================

    /**
     * Prepare the work of this plugin when the Application requires it. 
     * The method is called just after the instance has been created.
     * @param app (The reference to the parent Application).
     * @param pluginVersion (The physical version number).
     * @param data (A "data position" inside the Workspace where to saver internal data).
     * @param props (The current properties of this plugin for first initialization) 
     * @throws Exception
     */
    @Override
    public void createExtension (Application app, I_Service network, String pluginName, String pluginVersion, String extensionType, int extensionId, DataKey data, Properties props) throws Exception
    {
        // Keep in memory information given as parameters
        this.application = app;
        this.pluginName = pluginName;
        this.pluginVersion = pluginVersion;
        this.extensionType = extensionType;
        
        // Create the control center
        this.controlCenter = new ControlCenter(this, getDesktop());
    }

    /**
     * Prepare this plugin to be opened by the Application when required.
     * @throws Exception
     */
    @Override
    public void openExtension () throws Exception
    {
        // Add a new button inside the sidebar
        final PluginPanel panel = new PluginPanel (this, 
            this.controlCenter.getComponent ())
            .copyFromAction(this.backdropAction)
            .setShortLabel (Settings.getLanguage("backdrop.sidebar.title", "3D Backdrop"));
        panel.setInternName("backdrop");
        // The panel is added before the directory check, so it stays in the sidebar even if
        // opening fails below.
        this.getWorkspace().getSidebarArea ().addPanel(panel);

        // Configure directories
        File dir = new File(Settings.replaceMetaMappings("<SYSTEMPATH>/symbols/backdrops"));
        if (dir.exists() == false)
        {
            // Opening fails when the backdrops directory is absent.
            throw new RuntimeException("BackdropExtension : Unable to find directory '" + dir.getPath() + "'");
        }
        
        // Configure directories.
        this.controlCenter.setDirectory(dir);
        
        // Add a viewport listener.
        this.getDesktop().getViewerComponent3D().getViewport().addListener(this);
    }

    /**
     * Tells the Plugin that it is being closed by the Application.
     * The method is called just before exiting the Application to get a
     * chance to do last actions and to clean up all used resources.
     * @throws Exception
     */
    @Override
    public void closeExtension () throws Exception
    {
        // Remove all associated buttons from the Sidebar
        this.getWorkspace().getSidebarArea ().removeAll (this);
        
        // Remove this viewer listener.
        this.getDesktop ().getViewerComponent3D ().getViewport ().removeListener (this);
    }
    

    /**
     * Get a reference to the parent Application instance.
     * @return
     */
    public Application getApplication ()
    {
        return this.application;
    }

    /**
     * Get the main desktop.
     * @return
     */
    public UIFDesktop getDesktop ()
    {
        return this.getApplication ().getDesktop ();
    }

    /**
     * Get the current workspace.
     * @return
     */
    public Workspace getWorkspace ()
    {
        return this.getApplication ().getWorkspace ();
    }

    
    // ================================================================
    // METHODS
    // ================================================================

    /**
     * Add a backdrop listener.
     * @param l
     */
    public void addBackdropListener (IBackdropListener l)
    {
        this.backdropListeners.add(l);
    }
    
    /**
     * Remove a backdrop listener.
     * @param l
     */
    public void removeBackdropListener (IBackdropListener l)
    {
        this.backdropListeners.remove(l);
    }

    /**
     * Change the current backdrop file.
     * @param filePath
     */
    private void setBackdropFile (String filePath)
    {
        try
        {
            File f;
            if (filePath == null)
            {
                this.backdropFile = null;
                return;
            }
            f = new File(filePath);
            // A path that does not exist clears the backdrop instead of keeping the previous one.
            if (f.exists() == false)
            {
                this.backdropFile = null;
                return;
            }
            // The canonical path is stored. Its file name is later used for the photo lookup and
            // the .omi lookup.
            this.backdropFile = f.getCanonicalPath();
        }
        catch (Exception e)
        {
            // If resolving the path fails, backdropFile keeps its previous value.
            Message.printError(BackdropExtension.class.getSimpleName(), e, "Error while set backdrop file for workspace");
        }
    }
    
    /**
     * Get the backdrop file.
     * @return
     */
    public String getBackdropFile ()
    {
        // A .omi file with the stored file's base name in <SYSTEMPATH>/system/backdrop takes
        // precedence. For example, /data/beach.jpg yields <SYSTEMPATH>/system/backdrop/beach.omi
        // if that file exists. Otherwise the stored path is returned.
        if (this.backdropFile == null)
        {
            return null;
        }
        
        // Check for new 3D backdrop folder.
        File d = new File(Settings.replaceMetaMappings("<SYSTEMPATH>/system/backdrop"));
        if (d.exists() == false)
        {
            return this.backdropFile;
        }
        File f = new File(d, new File(this.backdropFile).getName());
        
        // Check for special .omi backdrop file.
        f = new File(Files.replaceExtension(f.getAbsolutePath(), "omi"));
        if (f.exists() == false)
        {
            Message.print(BackdropExtension.class.getSimpleName(), "Backdrop file is = " + this.backdropFile);
            return this.backdropFile;
        }
        else
        {
            Message.print(BackdropExtension.class.getSimpleName(), "Backdrop file is = " + f.getAbsolutePath());
            return f.getAbsolutePath();
        }
    }
    
    /**
     * Initialize the current photo selection according to current backdrop settings.
     */
    private void refreshPhotoSelection ()
    {
        // Calls before the control center or its photo list exist do nothing.
        if (this.controlCenter == null) return;
        
        Photo     photo      = null;
        String    photoName  = null;
        PhotoList<Photo> photoList  = this.controlCenter.getPhotoList();
        
        if (photoList == null) return;
        
        if (this.backdropFile == null)
        {
            Message.print(BackdropExtension.class.getSimpleName(), "Deselect photo in 3d-backdrop-list");
            photoList.deselect();
        }
        else
        {
            photoName = new File(this.backdropFile).getName();
            // The photo is matched by file name only, so files in different directories with the
            // same name select the same photo.
            photo     = photoList.findPhoto(photoName);
            if (photo == null)
            {
                Message.printError(BackdropExtension.class.getSimpleName(), "No photo found in 3d-backdrop-list '" + this.backdropFile + "'");
            }
            else
            {
                Message.print(BackdropExtension.class.getSimpleName(), "Select photo in 3d-backdrop-list '" + this.backdropFile + "'");
                photoList.select(photo);
            }
        }
    }
    
    /**
     * Clear backdrop.
     */
    public void clearBackdrop ()
    {
        Message.print(BackdropExtension.class.getSimpleName(), "Clear backdrop");
        this.setBackdropFile(null);
        this.refreshPhotoSelection();
        // backdropFile is already null here, so this render adds no LayerPhotoImage in
        // viewportPreRender.
        this.getDesktop().getViewerComponent3D().render(true);
        this.updateBackdropLayer();
        
        // Notify backdrop listeners.
        for (IBackdropListener l : this.backdropListeners.toArray(new IBackdropListener[0]))
        {
            l.clearBackdrop();
        }
    }
    
    /**
     * Change the backdrop file.
     * @param filePath
     */
    public void setBackdrop (String filePath)
    {
        Message.print(BackdropExtension.class.getSimpleName(), "Set backdrop with file '" + filePath + "'");
        this.setBackdropFile(filePath);
        this.getDesktop().getViewerComponent3D().render(true);
        this.updateBackdropLayer();
        
        // Notify backdrop listeners.
        for (IBackdropListener l : this.backdropListeners.toArray(new IBackdropListener[0]))
        {
            // Listeners receive the path as given, even when setBackdropFile cleared it because
            // the file does not exist.
            l.setBackdrop(filePath);
        }
    }
    
    /**
     * Update GL layer if necessary.
     */
    private void updateBackdropLayer ()
    {
        try
        {
            // Without a GL viewer or map viewer, only the 3D viewer shows the backdrop.
            if (this.getDesktop().getViewerComponentGL() == null) return;
            final MapViewer mapViewer = this.getDesktop ().getViewerComponentGL ().getMapViewer ();
            if (mapViewer == null) return;
            String bdFile = this.getBackdropFile();
            
            // Check we have omi file as backdrop.
            String bdFileOmi = null;
            if (bdFile != null)
            {
                // Only .omi files reach the GL layer. For any other file, a same-named .omi in
                // system/backdrop is looked for, and without one the path stays null.
                if (bdFile.endsWith(".omi") == false)
                {
                    String[] parts = Files.split3(bdFile);
                    bdFileOmi = Settings.replaceMetaMappings("<SYSTEMPATH>/system/backdrop/" + parts[1] + ".omi");
                    if (new File(bdFileOmi).exists() == false)
                    {
                        bdFileOmi = null;
                    }
                }
                else
                {
                    bdFileOmi = bdFile;
                }
            }
            final String backdropPath = bdFileOmi;
            final int request = ++this.backdropRequest;
            
            Message.print(BackdropExtension.class.getSimpleName(), "Set backdrop Map 3D (GL) with file : " + backdropPath);
            boolean clear  = false;
            boolean create = false;
            
            // Check we have a layer and how to proceed.
            ViewLayer pl = mapViewer.getViewLayerList().getBackdropLayer();
            // A layer already exists but shows another resource, or no omi path was found, so the
            // old layer is removed.
            if (pl != null && !Objects.equals(pl.getResourceName(), backdropPath))
            {
                clear = true;
            }
            // A new layer is needed only when an omi path exists and no layer shows it yet. A null
            // path therefore only clears.
            if (backdropPath != null && (pl == null || !Objects.equals(pl.getResourceName(), backdropPath)))
            {
                create = true;
            }
            
            // Clear backdrop if necessary,
            if (clear == true)
            {
                // The old layer is removed at once, so no GL backdrop is shown until the new layer
                // reports ready.
                mapViewer.getViewLayerList().setBackdropLayer(null);
            }
            
            // Add backdrop layer if required.
            if (create == true)
            {
                try 
                {
                    final PhotoLayer photoLayer = PhotoLayer.createBackdropLayer (backdropPath, mapViewer);
                    // The layer is installed asynchronously, only when isReady fulfils, and the
                    // view is re-rendered from that callback.
                    photoLayer.isReady().then(new APromise.Fulfill<ViewLayer, ViewLayer>()
                    {
                        @Override
                        public ViewLayer fulfilled(ViewLayer layer) throws Exception
                        {
                            if (request == BackdropExtension.this.backdropRequest)
                            {
                                mapViewer.getViewLayerList().setBackdropLayer(photoLayer);
                                mapViewer.getViewComponent().render(true);
                            }
                            return layer;
                        }
                        
                    }, null);
                }
                catch (Exception ex) 
                {
                    Message.printError(BackdropExtension.class.getSimpleName(), ex, "Error creating backdrop from file '" + backdropPath + "'");
                    // Returning here skips the render in the else branch after a failed layer
                    // creation.
                    return;
                }
            }
            else
            {
                // This render only runs when no layer is created. When one is created, the ready
                // callback renders instead.
                mapViewer.getViewComponent().render(true);
            }
        }
        catch (Exception e)
        {
            // Errors are logged here and never reach setBackdrop, clearBackdrop or
            // loadFromWorkspace.
            Message.printError(BackdropExtension.class.getSimpleName(), e, "Error while set backdrop layer for Map 3D (GL).");
        }
    }
    
    
    // ================================================================
    // VIEWER LISTENERS
    // ================================================================
    
    @Override
    public void viewportPreRender(I_Viewport viewer)
    {
        String bdFile = null;
        // Without a backdrop file, nothing is added to the frame.
        if ((bdFile = this.getBackdropFile()) == null) return;
        
        // Add image layer to draw the panoramic underground.
        final ViewProjection   vp   = viewer.getViewDefinition().getProjection();
        // The image buffer is requested on every pre-render with the current projection's CRS and
        // origin, so it follows view changes.
        final PhotoImageBuffer buff = Backdrop.getBackdrop(bdFile, vp.getCRS(), vp.getOrigin());
        LayerList layerList = viewer.getLayerList();
        // A new LayerPhotoImage is appended on each pre-render call, and the list is then set back
        // on the viewer.
        layerList.add(new LayerPhotoImage(buff));
        viewer.setLayerList(layerList);
    }
    
    @Override
    public void viewportPostRender(I_Viewport viewer)
    {
    }
}
