package com.torvibex.app.ext.panorama.client;

import com.torvibex.app.ext.mapping.MappingManager;
import com.torvibex.app.ext.mapping.client.RearrangeView;
import com.torvibex.app.ext.panorama.client.action.PanoramaPlayAction;
import com.torvibex.app.ext.panorama.client.overlay.Panorama2DOverlay;
import com.torvibex.app.ext.panorama.client.overlay.Panorama3DOverlay;
import com.torvibex.app.ext.panorama.client.overlay.PanoramaGLOverlay;
import com.torvibex.app.ext.panorama.client.overlay.ParameterOverlay;
import com.torvibex.app.ext.panorama.client.overlay.SettingsControlPanel;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectManager;
import com.torvibex.app.ext.panorama.project.online.orbit.OrbitPublicationProject;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.app.ext.panorama.util.consolidation.ManageImagesAtConsolidation;
import com.torvibex.app.ext.panorama.util.oblique.ObliqueManager;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.layer.LayerUseContext;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.task.manager.ITaskListener;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.orbitx.uif.viewer.ViewerPreferences;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3DListener;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureOverlay;
import com.torvibex.orbitx.uif.viewer.overlay.CursorOnMapOverlay;
import com.torvibex.orbitx.uif.viewer.overlay.ObjectOverlay;
import com.torvibex.orbitx.uif.viewer.overlay.ObjectOverlayControlPanel;
import com.torvibex.orbitx.uif.viewer.overlay.ObjectOverlayUpdater;
import com.torvibex.orbitx.uif.viewer.viewing.ViewGroundPositionProvider;
import com.torvibex.orbitx.uif.viewer.viewing.ViewPointFunctionListener;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.KeyboardManager;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.PlacePointFunctionListener;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.tool.Components;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OToolBar;
import com.torvibex.tool.wizard2.StandardWizard;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;
import java.util.TreeMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Element;

/**
 * One panorama viewer per mapping type, holding the desktop, overlays and photo viewers of the
 * loaded project. It acts as listener for its own buttons, tasks, viewport functions and cursor
 * changes.
 */
public final class PanoramaViewer implements IPanoramaViewer, LayerUseContext, ITaskListener, ViewerGroup,
ViewerPreferences, PlacePointFunction3DListener, ViewGroundPositionProvider, ViewPointFunctionListener,
ViewportFunctionManager.FunctionListener, PlacePointFunctionListener, ToolAction.ConsumerListener,
CursorManager.I_CursorSetter, ActionListener, ChangeListener {
	
    /** The context of the PanoramaViewer, giving access to the loaded project and its ProjectManager */
    private Context context;
    
    /** Panorama configuration properties */
    private Properties properties;
    
    /** Preferences panel of the panorama viewer */
    private PanoramaPreferencesPanel preferencesPanel;
    
    /** XML configuration element */
    private Element configElement;
    
    /** Desktop holding the viewports and their managers */
    private UIFDesktop desktop;

    /** Wizard context */
    private StandardWizard.Context wizardContext;

    /** Mapping context, holding the properties of the mapping type */
    private MappingManager.Context mappingContext;
    
    private ToolAction toolAction;

    private ToolAction removeAction;

    private JCheckBox thumbnailCheckBox;
    
    private JPanel actionPanel1;

    private JPanel actionPanel2;

    private JPanel actionPanel4;

    /** The top panel of the viewer */
    private OToolBar toolBar;
    
    /** The central panel of the viewer, which holds the photo viewers */
    private JPanel viewerPanel;

    /** The content panel where the viewers and the top panel are displayed */
    private JPanel contentPanel;
    
    private Panorama2DOverlay panorama2DOverlay;
    
    private Panorama3DOverlay panorama3DOverlay;

    private PanoramaGLOverlay panoramaGLOverlay;
    
    private ObjectOverlay.RenderParameters objectOverlayParameters;
    
    private ObjectOverlayControlPanel objectOverlayControlPanel;
    
    private ObjectOverlayUpdater objectOverlayUpdater;
    
    private ParameterOverlay.RenderParameters parameterOverlayParameters;
    
    private PanoramaPlayAction playAction;
    
    private CursorOnMapOverlay cursorOverlay;

    private SettingsControlPanel settingsControlPanel;

    /**
     * Stores all photo viewers for current project.
     */
    private ArrayList<PhotoViewer> photoViewers;

    private MeasureManager measureManager;

	public final String getMappingType(){
		return mappingContext.getMappingType();
	}
	
	/** Get the description of the current mapping type
     * @return the mapping description */
	@Override
    public final String getMappingDescription(){
		return mappingContext.getMappingDescription();
	}
	    
    /** Get the package name for this mapping type
     * @return the package name */
	public final String getPackageName(){
		return mappingContext.getPackageName();
	}
	
    /** Tests if the mapping of the given viewer is a ground mapping
     * @return true if either mobile, terrestrial or indoor mapping */
    public static boolean isGroundMapping(IPanoramaViewer photoViewer){
		// Ground mapping means mobile, indoor or terrestrial. UAS and oblique mappings return
		// false.
		return photoViewer.isMobileMapping()|| photoViewer.isIndoorMapping()|| photoViewer.isTerrestrialMapping();
	}
	
    /** Returns true if the current mapping type is a mobile mapping */
	@Override
    public final boolean isMobileMapping(){
		return mappingContext.isMobileMapping();
	}
	
    /** Returns true if the current mapping type is a UAS mapping */
	@Override
    public final boolean isUASMapping(){
		return mappingContext.isUASMapping();
	}
    
    /** Returns true if the current mapping type is an indoor mapping */
	@Override
    public final boolean isIndoorMapping(){
		return mappingContext.isIndoorMapping();
	}
	
    /** Returns true if the current mapping type is an oblique mapping */
	@Override
    public final boolean isObliqueMapping(){
		return mappingContext.isObliqueMapping();
	}
    
    /** Returns true if the current mapping type is a terrestrial mapping */
	@Override
    public final boolean isTerrestrialMapping(){
		return mappingContext.isTerrestrialMapping();
	}
    
    /** Get a language String for the current mapping type
     * @param languageKey the key of the language String
     * @param defLang the default String
     * @return the language String */
    public final String getMappingLanguage(String languageKey, String defLang){
		return mappingContext.getMappingLanguage(languageKey, defLang);
	}

    /** Test if an input folder matches the current mapping type
     * @param dir the tested directory
     * @return true if the folder matches the mapping type */
	public final boolean checkMappingType(File dir){
		return mappingContext.checkMappingType(dir);
	}
	
    /** Getter for the wrapper of the displayed hotspot
     * @return the wrapper for the displayed hotspot, if any */
    public final ObjectWrapper getDisplayHotspot(){
		return desktop.getViewingManager().getDisplayHotspotWrapper();
	}

    public final CRSSpatialObject[] getDisplayHotspotObjects(){
		return desktop.getViewingManager().getDisplayHotspotObjects();
	}
 
    /** Test if a Component is the one currently under the mouse
     * @param testing the tested component
     * @return true if it is the current mouse view component */
    public final boolean isMouseViewComponent(Component testing){
		Component current = desktop.getViewingManager().getMouseComponent();
		// Identity comparison; a null argument matches only when no component is under the mouse.
		if (current == testing) return true;
		return false;
	}
	
    /** Set whether this mapping is visible on snapshots */
    public final void setVisibleOnSnapshot(boolean vis){
		// Snapshot visibility is stored under the mapping description, so viewers sharing a
		// description share this setting.
		desktop.getViewingManager().setVisibleOnSnapshot(getMappingDescription(), vis);
	}
	
    /** Tests if this mapping is visible on the given snapshot
     * @param cloned the snapshot properties */
    public final boolean isVisibleOnSnapshot(TreeMap<String, Object> cloned){
		// The lookup uses the same key as the setter, the mapping description.
		return desktop.getViewingManager().isVisibleOnSnapshot(cloned, getMappingDescription());
	}

    /** Closes the play action and all photo viewers */
	public final void close(){
		// The play action is closed before the viewers it may be driving.
		playAction.close();
		closeAllViewers();
	}
    
    /** @return the current context */
    public final Context getContext(){
    	return this.context;
    }
    
	@Override
	public final MoMaDataType getProjectDataType() {
		return getContext().getProjectDataType();
	}
    
	/** Returns the ProjectManager reference */
	@Override
	public final ProjectManager getProjectManager(){
		return getContext().getProjectManager();
	}

    private ObliqueManager obliqueManager;
    
    @Override
	public final ObliqueManager getObliqueManager() {
		return obliqueManager;
	}
    
    /* Consolidation image extraction manager */
    private ManageImagesAtConsolidation consolidationImageManager;

    public final ManageImagesAtConsolidation getManageImagesAtConsolidation(){ return consolidationImageManager; }

    /* This creates a Consolidation Image Manager for the current PanoramaViewer */
    @Override
	public final void createManageImagesAtConsolidation(){
		// Any previously created consolidation manager is replaced by a new one bound to this
		// viewer.
		consolidationImageManager = new ManageImagesAtConsolidation(this);
    }
    
	@Override
	public final Project getProject() {
		return getContext().getProject();
	}
	
	/** Getter for the panorama configuration */
	public final Properties getConfiguration(){
		return properties;
	}

	/** Setter for the panorama configuration; resets the overlays and renders the viewers again */
	public final void setConfiguration(Properties properties) {
		this.properties = properties;
		// Overlays not yet created are skipped; only existing ones re-read the new properties.
		if (panorama2DOverlay!=null) panorama2DOverlay.resetConfiguration();
		if (panorama3DOverlay!=null) panorama3DOverlay.resetConfiguration();
		if (panoramaGLOverlay!=null) panoramaGLOverlay.resetConfiguration();
		
		// Each photo viewer is rendered again so the reset overlays draw with the new
		// configuration before the viewport is repainted.
		for (int i = 0; i < photoViewers.size(); i++) photoViewers.get(i).getSpatialViewer().getViewComponent().render();
		
		repaintViewport();
	}

	/** Getter for the XML configuration element */
	public final Element getXMLConfiguration(){
		return configElement;
	}
	
	/** Getter for the directory containing the project file */  
	public final File getPhotoDirectory(){
		Project project = context.getProject();
		// Null when no project is loaded; otherwise the folder of the project file.
		if (project == null) return null;
		File file = project.getProjectFile().getParentFile();
		return file;
	}   

	@Override
	public final UIFDesktop getDesktop(){
		return desktop;
	}

	public final I_Viewport getViewport(){
		return getDesktop().getViewport();
	}

	/** @return the AWT component of the current viewport component */
	public final Component getViewComponent(){
		return getDesktop().getViewportComponent().getComponent();
	}
	
	/** @return the view position of the current viewer, or null if there is none */
	public final CRSCoordinate getViewPosition(){
		I_ViewportComponent viewportComponent = getViewportComponent();
		// Only viewer components have a view position; other viewport components, or a viewer with
		// no position yet, yield null.
		if (viewportComponent instanceof ViewerComponent){
			Viewer viewer = ((ViewerComponent)viewportComponent).getViewer();
			OPoint3D point = viewer.getViewPosition();
			// The point is paired with the viewer's own CRS, not the desktop's.
			if (point != null) return new CRSCoordinate(viewer.getViewCRS(), point.getCoordinate());
		}
		return null;
	}
	
	public final ViewDefinition getViewDefinition(){
		return getDesktop().getViewport().getViewDefinition();
	}

	public final I_ViewportComponent getViewportComponent(){
		return getDesktop().getViewportComponent();
	}

	public final I_ViewportComponent getViewportComponent2D(){
		return getDesktop().getViewportComponent2D();
	}

	public final ViewerComponent getViewerComponent3D(){
		return getDesktop().getViewerComponent3D();
	}

    public final ViewerComponent getViewerComponentGL(){
		return getDesktop().getViewerComponentGL();
	}

	public final ViewportFunctionManager getViewportFunctionManager(){
		return getDesktop().getViewportFunctionManager();
	}

	public final ViewportFunctionManager getViewportFunctionManager2D(){
		return getDesktop().getViewportFunctionManager2D();
	}

	public final ViewportFunctionManager getViewportFunctionManager3D(){
		return getDesktop().getViewportFunctionManager3D();
	}

	public final ViewportFunctionManager getViewportFunctionManagerGL(){
		return getDesktop().getViewportFunctionManagerGL();
	}

	public final KeyboardManager getKeyboardManager(){
		return getDesktop().getKeyboardManager();
	}

	public final PreferenceManager getPreferenceManager(){
		return getDesktop().getPreferenceManager();
	}

	public final TaskManager getTaskManager(){
		return getDesktop().getTaskManager();
	}

	public final StandardFunctionGroup getStandardFunctionGroup(){
		return getDesktop().getStandardFunctionGroup();
	}

	/** @return the list of currently selected objects */
	public final ObjectList getSelectedObjectList(){ return getDesktop().getSelectedObjectList(); }

	public final DataSetList getDataSetList(){
		return getDesktop().getDataSetList();
	}

	public final I_OrbitClient getOrbitClient(){
		return getDesktop().getOrbitClient();
	}

	public final void invalidateViewport(){
		getViewport().invalidate();
	}

	public final void repaintViewport(){
		getViewComponent().repaint();
	}

	public final void renderViewport(){
		getViewportComponent().render(true); 
	}
	
	/** @return true if viewport is 3D */
	public final boolean isView3D(){
		return getDesktop().isView3D();
	}
	
	/** @return true if viewport is GL */
	public final boolean isViewGL(){
		return getDesktop().isViewGL();
	}
	
	public final boolean isImportUpload(){
		return getDesktop().isImportUpload();
	}

	public final StandardWizard.Context getWizardContext(){
		return wizardContext;
	}

	/** Creates a borderless button that reports its actions to this viewer */
	private JButton createButton2(String label) {
		JButton button = OrbitComponents.createButton(label);
		button.setBorderPainted(false);
		// Button clicks are routed to this viewer's actionPerformed, which this class provides as
		// an ActionListener.
		button.addActionListener(this);
		return button;
	}

	public final JComponent getComponent() {
		return contentPanel;
	}
    
    /** @return true if the tab containing this viewer is showing */
    private boolean isTabVisible() {
    	boolean visible = contentPanel.isShowing();
    	// Every call writes a log line with the mapping type and the result.
    	Message.print("PanoramaViewer", "Is tab visible for mapping type '" + getMappingType() + "' --> " + visible);
        return visible;
    }

	public final JComponent getViewerPanel() {
		return viewerPanel;
	}

	public final PanoramaPreferencesPanel getPreferencesPanel() {
		return preferencesPanel;
	}

	@Override
	public final boolean includeOverlaysOnSnapshots() {
		return getPreferencesPanel().includeOverlaysOnSnapshots();
	}
	
	@Override
	public final boolean openForForwardIntersection(){
		return getPreferencesPanel().openForForwardIntersection();
	}

    public final OToolBar getTopPanel(){
    	return toolBar;
    }
    
    public final JPanel getActionPanel1(){
    	return actionPanel1;
    }

    public final JPanel getActionPanel2(){
    	return actionPanel2;
    }

    public final JPanel getActionPanel4(){
    	return actionPanel4;
    }
    
    /** This returns true if the thumbnail check box is selected */
    public final boolean isThumbnailMode(){
    	return thumbnailCheckBox.isSelected();
    }
    
	public final ObjectOverlay.RenderParameters getObjectOverlayParameters(){
		return objectOverlayParameters;
	}

	/** 
	 * Returns the control panel of the object overlay, creating it on first use
	 */
    @Override
	public final ObjectOverlayControlPanel getObjectOverlayControlPanel() {
    	// Built on first request with the shared render parameters; labels are set once at
    	// creation.
    	if (objectOverlayControlPanel == null) {
	    	objectOverlayControlPanel = new ObjectOverlayControlPanel(objectOverlayParameters, this, contentPanel);
	    	objectOverlayControlPanel.updateLabels();
    	}
		return objectOverlayControlPanel;
	}
	
    public final ObjectOverlayUpdater getObjectOverlayUpdater(){
    	return objectOverlayUpdater;
    }

	public final ParameterOverlay.RenderParameters getParameterOverlayParameters(){
		return parameterOverlayParameters;
	}

    public final MeasureManager getMeasureManager(){
    	return measureManager;
    }
    
	public final MeasureOverlay getMeasureOverlay(){
		return measureManager.getMeasureOverlay();
	}
	
    public final PanoramaPlayAction getPlayAction(){
    	return playAction;
    }

    public final CursorOnMapOverlay getPointCloudOverlay(){
    	return cursorOverlay;
    }
 
    /** Returns the settings control panel, creating it on first use */
    public final SettingsControlPanel getSettingsControlPanel(){
		// Created lazily on first request and reused afterwards.
		if (settingsControlPanel == null) settingsControlPanel = new SettingsControlPanel(this);
		return settingsControlPanel;
    }
    
	/** Marks the measure overlay as online if the project is an Orbit publication */
	public final void setMeasureControlPanel(Project project){
		try{
			// The flag is cleared first, so switching from a publication project to any other
			// project leaves the measure overlay offline.
			getMeasureOverlay().setOnlineProject(false);
			OrbitPublicationProject[] publicationProjects;
			// The returned array is used only for its null test; null means the project is not an
			// Orbit publication.
			if(project!=null && (publicationProjects = getOrbitPublications(project, null))!=null )
				getMeasureOverlay().setOnlineProject(true);

		}catch (Exception e){
			Message.printError("PanoramaViewer", e, "Error while set measure control panel");
		}
	}
	
    /** Get the viewer with the given id
     * @param id the input id
     * @return the viewer with the specified id, or null */
    public final PhotoViewer findViewer(int id){
    	// Returns the first viewer with the given id; null when none matches or the list is empty.
    	for (int i = 0; i < photoViewers.size() ; i ++){
    		if (photoViewers.get(i).getViewerId() == id) return photoViewers.get(i);
    	}
    	return null;
    }
    
    /** Get the viewer showing the object of the given wrapper
     * @param wrapper the ObjectWrapper of the object
     * @return the viewer showing that object, or null */
    public final IPhotoViewer findViewerForObject(ObjectWrapper wrapper){
    	// A null wrapper matches nothing.
    	if (wrapper == null) return null;
    	for (int i = 0; i < photoViewers.size() ; i ++ ){
    		// Viewers showing no object are skipped. Matching is by object id, not by wrapper
    		// identity, and the first match wins.
    		if (photoViewers.get(i).getCurrentObjectWrapper() == null)continue;
    		if (photoViewers.get(i).getCurrentObjectWrapper().getObject().getObjectId() == wrapper.getObject().getObjectId()) return photoViewers.get(i);
    	}
    	return null;
    }

    /* Lays out the photo viewers in the viewer panel, or hands them over for rearranging when views are detached */
    public final void refreshPanelViewers(){
        // The old layout is always removed first, so both branches rebuild the panel from scratch
        // and no viewer container is added twice.
        viewerPanel.removeAll();
        if (!canRearrangeViews()){
	        int count = photoViewers.size();
            JPanel panel;
	        String code = showViewsInTab();
	        // A missing or unrecognised layout code falls back to a single row, the same as
	        // "horizontal".
	        if (code == null)
	        	panel = OrbitComponents.createPanel(new GridLayout(1, count, 4, 0));
	        else if (code.equals("horizontal")) panel = OrbitComponents.createPanel(new GridLayout(1, count, 4, 0));
	        else if (code.equals("vertical")) panel = OrbitComponents.createPanel(new GridLayout(count, 1, 0, 4));
	        else if (code.equals("tiled")){
	        	// two columns, rows rounded up
	        	int sum = count / 2;
	        	// The tiled layout uses two columns and rounds the row count up. For example, 5
	        	// viewers give 5 / 2 = 2, and since 2 << 1 = 4 is not 5 this becomes 3 rows; 4
	        	// viewers give exactly 2 rows.
	        	if (sum << 1 != count) sum ++;
	        	panel = OrbitComponents.createPanel(new GridLayout(sum, 2, 4, 4));
	        }
	        else panel = OrbitComponents.createPanel(new GridLayout(1, count, 4, 0));
	        viewerPanel.add(panel, BorderLayout.CENTER);
	        for (int i = 0; i < count; i++){
	        	PhotoViewer viewer = photoViewers.get(i);
	        	viewer.updatePopupMenu();
	        	panel.add(viewer.getContainerComponent());
	        }
        }
        else{
        	ArrayList<RearrangeView> views = new ArrayList<RearrangeView>();
	        int count = photoViewers.size();
	        for (int i = 0; i < count; i++){
	        	PhotoViewer viewer = photoViewers.get(i);
	        	viewer.updatePopupMenu();
	        	Component c1 = viewer.getSpatialViewer().getViewComponent().getComponent();
	        	views.add(new RearrangeView(c1, viewer.getContainerComponent()));
	        }
        	setRearrangeViews(views);
        	JPanel p1 = OrbitComponents.createPanel(new VerticalLayout(5, 0.5f));
        	p1.add(OrbitComponents.createLabel(Settings.getLanguage("ext_panorama.viewer.panel.label.detached", "This panel is detached")));
        	JButton jb1 = getReattachButton();
        	// The reattach button may be null, and is then simply left out of the notice.
        	if (jb1!=null) p1.add(jb1);

	        viewerPanel.add(Components.assembleContainer(p1, 0.5f, true, 0.5f, true), BorderLayout.CENTER);
	    }
        // Swing needs revalidate and repaint after children are removed and added, or the old
        // layout stays visible.
        contentPanel.revalidate();
        contentPanel.repaint();
    }
    
	/* Refreshes the viewers, passes them to the Orbit publications of the project and refreshes the sidebar */
    private void refreshViewersAndSidebar(){
        // The panel layout is rebuilt before the publications receive the viewer list.
        refreshPanelViewers();
        // set photo viewers of currently selected Orbit Publications
        OrbitPublicationProject[] publicationProjects;
        // Viewers are handed to publications only when a project is loaded and it is an Orbit
        // publication; the sidebar is refreshed in every case.
        if(getProject()!=null && (publicationProjects = getOrbitPublications(getProject(), null))!=null){
	        for(int i=0;i<publicationProjects.length;i++){
	        	OrbitPublicationProject publication = publicationProjects[i];
	        	// Each publication gets its own new list holding the same viewer instances, so
	        	// changing one list affects neither the others nor photoViewers.
	        	ArrayList<IPhotoViewer> viewers = new ArrayList<IPhotoViewer>();
		        for (int j = 0; j < photoViewers.size(); j++){
		        	viewers.add(photoViewers.get(j));
		        }
		        publication.setPhotoViewers(viewers);
	        }
        }
        context.getMappingSidebar().refreshSidebar();
    }
    
    /**
     * Returns a one-element array holding the project's type when that type is an
     * OrbitPublicationProject, otherwise null. The wrapper argument plays no part in the result. A
     * null project or any failure is logged and also yields null.
     */
    public static OrbitPublicationProject[] getOrbitPublications(Project project, ObjectWrapper owrapper){
    	try{
    		// Only a publication type yields a result; any other project type returns null without
    		// logging.
    		if (!(project.getType() instanceof OrbitPublicationProject)) return null;
    		OrbitPublicationProject publicationProject = (OrbitPublicationProject) (project.getType());
    		return new OrbitPublicationProject[]{publicationProject};
    	}catch (Exception e){
			Message.printError("PanoramaViewer", e, "Error while get orbit publications.");
			return null;
		}
    }
}
