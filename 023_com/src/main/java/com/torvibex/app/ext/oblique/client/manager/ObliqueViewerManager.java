package com.torvibex.app.ext.oblique.client.manager;

import com.torvibex.app.ext.mapping.request.AddProjectRequest;
import com.torvibex.app.ext.mapping.request.GetDataPathReply;
import com.torvibex.app.ext.mapping.request.GetDataPathRequest;
import com.torvibex.app.ext.mapping.request.GetProjectReply;
import com.torvibex.app.ext.mapping.request.GetProjectRequest;
import com.torvibex.app.ext.mapping.request.ListProjectsReply;
import com.torvibex.app.ext.mapping.request.ListProjectsRequest;
import com.torvibex.app.ext.mapping.request.RemoveProjectRequest;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.oblique.LicenseRestriction;
import com.torvibex.app.ext.oblique.ObliqueExtension;
import com.torvibex.app.ext.oblique.datatype.ObliqueDataType;
import com.torvibex.app.ext.oblique.project.Project;
import com.torvibex.app.ext.oblique.project.ProjectManager;
import com.torvibex.app.ext.oblique.project.local.wizard.ImportPointCloud;
import com.torvibex.app.ext.oblique.project.local.wizard.SetupWizard;
import com.torvibex.app.ext.oblique.project.wizard.AddProjectWizard;
import com.torvibex.app.ext.oblique.project.wizard.ChooseProjectStep;
import com.torvibex.app.ext.oblique.project.wizard.CloseProjectWizard;
import com.torvibex.app.ext.oblique.project.wizard.ImportProjectWizard;
import com.torvibex.app.ext.oblique.project.wizard.OpenProject;
import com.torvibex.app.ext.oblique.project.wizard.OpenProjectWizard;
import com.torvibex.app.ext.oblique.project.wizard.ProcessImageryWizard;
import com.torvibex.app.ext.oblique.project.wizard.RemoveProjectWizard;
import com.torvibex.app.ext.oblique.publics.ICatalogObliqueListener;
import com.torvibex.app.ext.oblique.publics.IMeasureObliqueListener;
import com.torvibex.app.ext.oblique.publics.IObliqueProjectListener;
import com.torvibex.app.ext.oblique.publics.IObliqueViewer;
import com.torvibex.app.ext.oblique.service.ServerProject;
import com.torvibex.app.ext.oblique.service.ServerProjectManager;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.framework.Application;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewTransform;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.task.manager.ITaskListener;
import com.torvibex.orbitx.uif.task.manager.ProcessTask;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.task.manager.TaskSeriesManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureListener;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.PointMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.ViewerMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.Code;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.I_Wizard;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;

public final class ObliqueViewerManager implements IObliqueViewer, ITaskListener,
		MeasureListener, ActionListener {

	private Context context;

	private UIFDesktop desktop;
	
	private SetupWizard.Context wizardContext;
	
	private JButton setupButton;
	
	private SetupWizard openProjectWizard;
	private SetupWizard closeProjectWizard;
	private SetupWizard importProjectWizard;
	private SetupWizard addProjectWizard;
	private SetupWizard removeProjectWizard;
	private SetupWizard processImageryWizard;

	private MeasureManager measureManager;

	private boolean focusViewers;
	
	private ArrayList<IMeasureObliqueListener> measureListeners;
	private ArrayList<IObliqueProjectListener> projectListeners;
	
	private ICatalogObliqueListener catalogListener;

	
	public ObliqueViewerManager(Context context, 
			UIFDesktop desktop,
			SetupWizard.Context wizardContext,
			MeasureManager measureManager) {
		
		this.context = context;
		this.desktop = desktop;
		
		this.wizardContext = wizardContext;
		
		this.measureManager = measureManager;
		
		// Focusing the active viewer is enabled until setFocusViewers(false) is called.
		this.focusViewers = true;
		
		// Runs before the try block and depends on context already being assigned above. A failure
		// in the copy is logged inside copyProgramTemplates and does not stop construction.
		copyProgramTemplates();

		try {
			
			measureListeners = new ArrayList<IMeasureObliqueListener>();
			projectListeners = new ArrayList<IObliqueProjectListener>();
			
			// Should we activate buttons
			if (!LicenseRestriction.canDo(LicenseRestriction.Task.COPY_TO_FEATURE)) {
				this.measureManager.setSecondButtonPanel(false);
			}
			if (!LicenseRestriction.canDo(LicenseRestriction.Task.COPY_TO_CLIPBOARD)) {
				this.measureManager.setFirstButtonPanel(false);
			}
			if (!LicenseRestriction.canDo(LicenseRestriction.Task.COPY_TO_CLIPBOARD_SINGLE_MEASURE_RESULT)) {
				this.measureManager.setCopyToClipboardSingleMeasureResult(false);
			}
			
			this.measureManager.addMeasureListener(this);
			
			String text = Settings.getLanguage("oblique.setup", "Setup");
			JButton button = OrbitComponents.createButton(text);
			button.setBorderPainted(false);
			button.addActionListener(this);
			this.setupButton = button;

		} catch (Exception e) {
			Message.printError("ObliqueViewerManager", e,
					"Error while creating oblique viewer components");
		}
	}

	/**
	 * Return whether the active viewer may be focused
	 * 
	 * @return
	 */
	public boolean canFocusViewers() {
		return this.focusViewers;
	}

	/**
	 * To enable/disable the focus on the active viewer
	 * 
	 * @param focus
	 */
	public void setFocusViewers(boolean focus) {
		this.focusViewers = focus;
	}
	
	public Context getContext() {
		return this.context;
	}
	
	/**
	 * Get the desktop task manager
	 * 
	 * @return
	 */
	public TaskManager getTaskManager() {
		return context.getDesktop().getTaskManager();
	}
	
	public String getMappingDescription() {
		return Settings.getLanguage("oblique.mapping.description", "Oblique Mapping");
	}
	
	public ObliqueDataType getProjectDataType() {
		return getContext().getProjectDataType();
	}
	
	public ProjectManager getProjectManager() {
		return getContext().getProjectManager();
	}
	
	public Project getProject() {
		return getContext().getProject();
	}
	
	public ProjectDeclaration findProject(String filename) {
		
		// Do we have a file
		if (filename == null) {
			return null;
		}
		
		// Get projects from server
		ProjectDeclaration declarations[] = null;

		try {
			
			// Get a reference to the extension service
			I_Service service = getContext().getExtensionServer();
			
			// Get the login ID
			Application application = getContext().getApplication();
			String loginId = application.getServerLogin().getLoginId();

			// List all the projects
			ListProjectsReply reply = (ListProjectsReply) service
					.process(new ListProjectsRequest(loginId));
			declarations = reply.getProjectDeclarations();

			Message.print("ObliqueViewerManager", "Got " + declarations.length
					+ " projects from server");

		} catch (Exception e) {
			// A server failure is logged and reported as null, the same as "not found".
			Message.printError("ObliqueViewerManager", e,
					"Error while find project");
			return null;
		}

		// Search all the projects
		try {
			// The first declaration whose project file equals filename exactly decides the result.
			// If that file is missing on disk the search stops with null rather than continuing.
			for (ProjectDeclaration declaration : declarations) {
				
				Message.print("ObliqueViewerManager", "Project is '"
						+ declaration.getName() + "'");
				
				String location = declaration.getProjectFile();
				if (filename.equals(location)) {
					File f = new File(location);
					if (f.exists()) {
						return declaration;
					} else {
						Message.printWarning("ObliqueViewerManager", "Project-file is '"
								+ location + "' not exists!!");
						return null;
					}
				}
			}
		} catch (Exception e) {
			Message.printError("ObliqueViewerManager", e,
					"Error while find project");
			return null;
		}

		// Project not found
		return null;
	}
	
	public ObliqueExtension getExtension() {
		return getContext().getExtension();
	}
	
	public File getPhotoDirectory() {
		
		Project project = getProject();
		if (project == null) {
			return null;
		}
		
		// The photo directory is the folder holding the project file. It is null with no current
		// project.
		return project.getProjectFile().getParentFile();
	}
	
	public UIFDesktop getDesktop() {
		return this.desktop;
	}
	
	public I_ViewportComponent getViewportComponent() {
		return desktop.getViewportComponent();
	}
	
	public ViewDefinition getViewDefinition() {
		return this.desktop.getViewport().getViewDefinition();
	}
	
	public SetupWizard.Context getWizardContext() {
		return wizardContext;
	}
	
	/**
	 * Get the preferences
	 * 
	 * @return
	 */
	public PreferenceManager getPreferences() {
		return context.getDesktop().getPreferenceManager();
	}
	
	public Coordinate getPhotoCenter(ObjectWrapper p) throws Exception{
		// These photo lookups require a current project. With none, they throw
		// NullPointerException.
		return getProject().getPhotoPosition(p);
	}
	
	public Point2D.Double transformViewToLocal(ObjectWrapper p, Point2D.Double d) {
		try {
			// The view CRS
			String viewCRS = desktop.getViewport().getViewDefinition().getCRS();
			// If either the view or the photo CRS is unknown, the point is returned unchanged.
			// Transform errors are rethrown unchecked.
			if (viewCRS == null) {
				return d;
			}
			
			// The local CRS
			String localCRS = getLocalCRS(p);
			if (localCRS == null) {
				return d;
			}
			
			// Transform
			Coordinate coordinate = CRSTransform.transformCoordinate(new Coord2dDouble(d.x, d.y),
					viewCRS, localCRS);
			return new Point2D.Double(coordinate.getX(), coordinate.getY());
			
		} catch (Exception e) {
			throw new RuntimeException(
					"ObliqueViewerManager : Error while transforming", e);
		}
	}
	
	public CoordinateTransform getViewTransform() {
		
		// Do we have a dataSet
		I_DataSet dataSet = getPlanarDataSet();
		if (dataSet == null) {
			return null;
		}
		
		// Do we have a view definition
		ViewDefinition view = desktop.getViewport().getViewDefinition();
		if (view == null) {
			return null;
		}
		
		// Create transform for dataset
		try {
			return ViewTransform.createForDataSet(dataSet.getDataSetDescription(),
					view.getCRS());
		} catch (Exception e) {
			throw new RuntimeException(
					"ObliqueViewerManager : Error while creating transform", e);
		}
	}
	
	/**
	 * Close the current project
	 */
	public void closingProject() {
		try {
			context.closeProjectDataType();
		} catch (Exception e) {
			Message.printError("ObliqueViewerManager", e,
					"Error while close oblique project");
		}
	}

	/**
	 * Close this project... the project was already removed from server
	 */
	public void closeAfterRemoveProject() {
		try {
			
			// Do we have a project type
			ObliqueDataType dataType = context.getProjectDataType();
			if (dataType != null) {
				
				// Close it
				context.closeProjectDataType();
			}
			
		} catch (Exception e) {
			Message.printError("ObliqueViewerManager", e,
					"Error while close oblique project after remove project");
		}
	}

	/**
	 * Close the current project
	 */
	public void closeCurrentProject() {
		// Closes the data type first, then forces a full render of the viewport.
		closingProject();
		// Render
		getDesktop().getViewportComponent().render(true);
	}

	/**
	 * Open a new Project in oblique mode
	 */
	public void openAProject(File file) {
		try {
			
			// Get the openProjectWizard if needed
			if (this.openProjectWizard == null) {
				this.openProjectWizard = OpenProjectWizard.createOpenProjectWizard(wizardContext, this);
			}
			
			// Initialise the wizard
			OpenProjectWizard.initialiseOpenProjectWizard(this.openProjectWizard);
	
			// Show it
			wizardContext.showWizard(this.openProjectWizard, this.openProjectWizard.getComponent());
			
			// The file is put into the choose step only after the wizard is shown, and focus is
			// set last.
			if (file != null) {
				// Set the file into the choose panel
				ChooseProjectStep step = OpenProjectWizard.getChooseProjectStep(this.openProjectWizard);
				step.setStep(file);
			}
			
			// Set the focus into the component
			OpenProjectWizard.setFocusOnComponent(this.openProjectWizard);
			
		} catch (Exception e) {
			Message.printError("ObliqueViewerManager", e,
					"Error while opening project");
		}
	}
	
	/**
	 * Close an opened oblique project
	 */
	public void closeProject() {
		try {
			// Get the closeProjectWizard if needed
			if (this.closeProjectWizard == null) {
				this.closeProjectWizard = CloseProjectWizard.createCloseProjectWizard(wizardContext, this);
			}
			
			// Initialise the wizard
			CloseProjectWizard.initialiseCloseProjectWizard(this.closeProjectWizard);
	
			// Show it
			wizardContext.showWizard(this.closeProjectWizard, this.closeProjectWizard.getComponent());
		} catch (Exception e) {
			Message.printError("ObliqueViewerManager", e,
					"Error while closing project");
		}
	}
	
	/**
	 * Open an import project in oblique mode
	 */
	public void importProject() {
		try {
			// Get the importProjectWizard if needed
			if (this.importProjectWizard == null) {
				this.importProjectWizard = ImportProjectWizard.createImportProjectWizard(wizardContext, this);
			} 
			
			// Initialise the wizard
			ImportProjectWizard.initialiseImportProjectWizard(this.importProjectWizard);

			// Show it
			wizardContext.showWizard(this.importProjectWizard, this.importProjectWizard.getComponent());
			
		} catch (Exception e) {
			Message.printError("ObliqueViewerManager", e,
					"Error while creating project");
		}
	}
	
	/**
	 * Add a project into oblique viewer
	 */
	public void addProject() {
		try {
			
			// Get the addProjectWizard if needed
			if (this.addProjectWizard == null) {
				this.addProjectWizard = AddProjectWizard.createAddProjectWizard(wizardContext, this);
			}
			
			// Initialise the wizard
			AddProjectWizard.initialiseAddProjectWizard(this.addProjectWizard);

			// Show it
			wizardContext.showWizard(this.addProjectWizard, this.addProjectWizard.getComponent());
			
		} catch (Exception e) {
			Message.printError("ObliqueViewerManager", e,
					"Error while adding project");
		}
	}
	
	/**
	 * Is the 'import' wizard showing ?
	 * @return
	 */
	public boolean isShowingWizardImportProject() {
		// False when no import wizard has been created yet.
		if (wizardContext != null && this.importProjectWizard != null) {
			return wizardContext.isShowingWizard(this.importProjectWizard, this.importProjectWizard.getComponent());
		}
		return false;
	}
	
	/**
	 * Remove a project into oblique viewer
	 */
	public void removeProject() {
		try {
			if (removeProjectWizard == null) {
				removeProjectWizard = RemoveProjectWizard.createRemoveProjectWizard(wizardContext, this);
			}
			
			RemoveProjectWizard.initialiseRemoveProjectWizard(removeProjectWizard);
			wizardContext.showWizard(removeProjectWizard, removeProjectWizard.getComponent());
			
			// Set the focus into the component
			RemoveProjectWizard.setFocusOnComponent(removeProjectWizard);
		} catch (Exception e) {
			Message.printError("ObliqueViewerManager", e, 
					"Error while removing project");
		}
	}
	
	/**
	 * Process raw imagery
	 */
	public void processImagery() {
		try {
			if (processImageryWizard == null) {
				processImageryWizard = ProcessImageryWizard.createProcessImageryWizard(wizardContext, this);
			}
			
			ProcessImageryWizard.initialiseProcessImageryWizard(processImageryWizard);
			wizardContext.showWizard(processImageryWizard, processImageryWizard.getComponent());
		} catch (Exception e) {
			Message.printError("ObliqueViewerManager", e, 
					"Error while process imagery");
		}
	}
	
	/**
	 * Set up the project
	 */
	public void setup() {
		
		try{
		
			// Get the current project
			Project project = getProject();
			if (project == null) {
				Message.print("ObliqueViewerManager", "No project to setup");
				return;
			}
			
			boolean hasSetup = project.getType().canEditProjectProperties();
			Message.print("ObliqueViewerManager", "Can edit project properties : " + hasSetup);
			
			// Project types that support it open their own properties editor. The others are only
			// logged.
			if (hasSetup) {
				// Call this
				project.getType().editProjectProperties(this);
				return;
			}
			
			// This type of project cannot be set up
			Message.print("ObliqueViewerManager",
					"This type of project has no 'setup' wizard");
			
		// Catch exceptions
		} catch (Exception e){
			Message.printError("ObliqueViewerManager", e, 
					"Error during project setup");
		}
	}
	
	public void setNewViewDefinition(ObliqueDataType dataType) throws Exception {
		
		// Get the bounds
		CRSSpatialBounds bounds = dataType.getDataBounds();
		// Data with no bounds leaves the current view as it is.
		if (bounds == null) {
			return;
		}
		
		// Get the view definition (2D only)
		I_ViewportComponent component = desktop.getViewportComponent();
		ViewDefinition definition = component.getViewport().getViewDefinition();
		// Only a 2D view is re-framed to the data. For any other view this method does nothing.
		if (!definition.is2D()) {
			return;
		}
		
		// Get the CRS of our view
		String viewCRS = definition.getCRS();
		Message.print("ObliqueViewerManager", "CRS View is '" + viewCRS + "'");
		
		// Without a view CRS the bounds are applied as they come from the data type, with no
		// reprojection.
		if (viewCRS != null) {
			// Reproject bounds
			bounds = bounds.transformTo(viewCRS);
		}
		
		// Set the view
		definition.setBoundsSystemArea(bounds.getBounds());
		// The changed definition is set back on the viewport before rendering, so the new bounds
		// take effect.
		component.getViewport().setViewDefinition(definition);
        component.render();
	}
	

	@Override
	public void actionPerformed(ActionEvent e) {
		// Only clicks on the setup button are handled here.
		if(e.getSource()==setupButton){
			setup();
		}
	}

	/**
	 * Get an action
	 * 
	 * @param name
	 * @return
	 */
	public JComponent getAction(String name) {
		
		// Only "setup" is recognised, in any letter case. Every other name yields null.
		if(name.equalsIgnoreCase("setup")) {
			return setupButton;
		}
		return null;
	}
	
	public String getLocalCRS(ObjectWrapper p) {
		// Null when no project is open, matching the null checks in transformViewToLocal.
		if (getProject() == null) {
			return null;
		}
		return getProject().getType().getPhotoLocalCRS(p);
	}
	
	/**
	 * Get the planar data set
	 * 
	 * @return
	 */
	private I_DataSet getPlanarDataSet() {
		
		// Do we have a project
		if (getProject() == null) {
			return null;
		}
		
		try {
		
		// Dataset name
		String dataSetName = "Planar";
		
		// Do we have the dataset
		return getProject().getType().getDataSet(dataSetName);
		
		} catch (Exception e) {
			throw new RuntimeException(
					"ObliqueViewerManager : Failed to get the photo position dataset", e);
		}
	}
	
	// Photo information of the current project
	
	public Coordinate getPhotoMapPosition(ObjectWrapper p) throws Exception {
		return getProject().getPhotoPosition(p);
	}
	
	public String getPhotoId(ObjectWrapper p) throws Exception {
		return getProject().getPhotoId(p);
	}
	
	public double getNorthPanAngle(ObjectWrapper p) throws Exception {
		return getProject().getNorthPanAngle(p);
	}
	
	public double getNorthTiltAngle(ObjectWrapper p) throws Exception {
		return getProject().getNorthTiltAngle(p);
	}
	
	public double getNorthRollAngle(ObjectWrapper p) throws Exception {
		return getProject().getNorthRollAngle(p);
	}
	
	public double getVehiclePanAngle(ObjectWrapper p) throws Exception {
		return getProject().getVehiclePanAngle(p);
	}
	
	public String getTimestamp(ObjectWrapper p) throws Exception {
		return getProject().getTimestamp(p);
	}
	
	/**
	 * Repaint all the oblique viewers
	 */
	public void repaintAllViewers() {
		context.getExtension().getObliqueViewInterface().repaint(false, true);
	}
	
	// Get functions to provide measureContext for observers of this viewer
	
	public MeasureObject getMeasurePosition() {
		return this.measureManager.getMeasurePosition();
	}
	
	public MeasureObject getMeasureObject() {
		return this.measureManager.getMeasureObject();
	}
	
	// Implements MeasureListener interface

	@Override
	public void deactivatingMeasureFunction(MeasureManager manager) {
		// Implements this function but not useful
	}

	@Override
	public void measuredPoint(MeasureManager manager,
			ViewerMeasurement measurements) {
		// Implements this function but not useful
	}

	@Override
	public void measuredPositions(MeasureManager manager) {
		
		// Transform to array
		IMeasureObliqueListener[] listeners = measureListeners.toArray(new IMeasureObliqueListener[0]);
		
		// Loop each listener
		for (IMeasureObliqueListener l : listeners) {
			
			// Call this
			l.measuredPositions(this);
		}
		
	}

	public void measuredObject(MeasureManager manager) {
		
		// Transform to array
		IMeasureObliqueListener[] listeners = measureListeners.toArray(new IMeasureObliqueListener[0]);
		
		// Loop each listener
		for (IMeasureObliqueListener l : listeners) {
			
			// Call this
			l.measuredObject(this);
		}
		
	}

	@Override
	public void replaceMeasure(MeasureManager manager) {
		// Implements this function but not useful
	}

	@Override
	public void startedMeasure(MeasureManager manager) {
		// Implements this method but not useful
	}

	@Override
	public void stoppedMeasure(MeasureManager manager) {

		// Transform to array
		IMeasureObliqueListener[] listeners = measureListeners.toArray(new IMeasureObliqueListener[0]);
		
		// Loop each listener
		for (IMeasureObliqueListener l : listeners) {
			
			// Call this
			l.stoppedMeasure(this);
		}
	}
	
	@Override
	public boolean canSendSelectionFileToPointCloudSelectionSidebar(MeasureManager manager) {
		// Always allows point cloud selections to be sent to the sidebar.
		return true;
	}
	

	/**
	 * Add a measure listener
	 */
	public void addMeasureListener(IMeasureObliqueListener listener) {
		this.measureListeners.add(listener);
	}

	/**
	 * Remove a measure listener
	 */
	public void removeMeasureListener(IMeasureObliqueListener listener) {
		this.measureListeners.remove(listener);
	}
	
	/**
	 * Add a project listener
	 */
	public void addProjectListener(IObliqueProjectListener listener) {
		this.projectListeners.add(listener);
	}

	/**
	 * Remove a project listener
	 */
	public void removeProjectListener(IObliqueProjectListener listener) {
		this.projectListeners.remove(listener);
	}
	
	public void informProjectListeners() {
		// Transform to array
		IObliqueProjectListener[] listeners = projectListeners.toArray(new IObliqueProjectListener[0]);
		
		// Loop each listener
		for (IObliqueProjectListener l : listeners) {
			
			// Call this
			l.changedProject(this);
		}
	}
	
	/**
	 * Get the number of oblique viewers
	 * 
	 * @return
	 */
	public int getViewerCount() {
		return context.getExtension().getObliqueViewInterface().getViewers().length;
	}
	
	/**
	 * Get a viewer at the position
	 * 
	 * @param index The index
	 * 
	 * @return The viewer
	 */
	public Viewer getViewer(int index) {
		// The index must lie within 0 to getViewerCount() - 1. The viewers array is fetched afresh
		// on every call.
		return context.getExtension().getObliqueViewInterface().getViewers()[index];
	}
	
	/**
	 * Get the projects from server
	 * 
	 * @return
	 */
	public ProjectDeclaration[] getProjects() {
		ProjectDeclaration declarations[]=null;
		try{
			// Get a reference to the extension service
			I_Service service = getContext().getExtensionServer();
			
			// Get the login ID
			Application application = getContext().getApplication();
			String loginId = application.getServerLogin().getLoginId();

			// List all the projects
			ListProjectsReply reply = (ListProjectsReply) service
					.process(new ListProjectsRequest(loginId));
			declarations = reply.getProjectDeclarations();
		}catch(Exception e){
			Message.printError("ObliqueViewerManager", e,
					"Error while get projects");
		}
		return declarations;
	}
	
	
	/**
	 * Check if the entered name is already in use
	 */
	public String isNameProjectAlreadyInUse(ProjectDeclaration[] declarations,String name_project){
		if(declarations==null){
			return null;
		}
		
		// Check all the list decalarations
		Message.print("ObliqueViewerManager","Check the name of the project if already in use ("+declarations.length+" projects).");
		for (int i = 0; i < declarations.length; i++) {
			ProjectDeclaration declaration = declarations[i];
			String name = declaration.getName();
			if(name_project.equalsIgnoreCase(name)){
				return name;
			}
		}
		return null;
	}
	
	/**
	 * Check if the entered location is already in use
	 */
	public String isLocationProjectAlreadyInUse(ProjectDeclaration[] declarations,String location){
		if(declarations==null){
			return null;
		}
		
		// Check all the list decalarations
		Message.print("ObliqueViewerManager","Check the location of the project if already in use ("+declarations.length+" projects).");
		for (int i = 0; i < declarations.length; i++) {
			ProjectDeclaration d = declarations[i];
			String l = d.getProjectFile();
			if(location.equalsIgnoreCase(l)){
				return d.getName();
			}
		}
		return null;
	}
	
	
	/**
	 * Add a catalog listener
	 */
	public void addCatalogListener(ICatalogObliqueListener listener) {
		this.catalogListener=listener;
	}

	/**
	 * Remove a catalog listener
	 */
	public void removeCatalogListener(ICatalogObliqueListener listener) {
		this.catalogListener=null;
	}
	
	public Project getProject(String filename) throws Exception {
		
		// Do we have a declaration
		ProjectDeclaration pd = findProject(filename);
		if (pd == null) {
			return null;
		}
		
		// Get the data path
		I_Service service = getContext().getExtensionServer();
		// Projects are loaded from the "projects" folder under the server data path. A null reply
		// or a missing folder yields null.
		GetDataPathReply reply = (GetDataPathReply) service.process(new GetDataPathRequest());
		if (reply == null) {
			return null;
		}
		
		// Get the projects directory
		File projectsDirectory = new File(reply.getPath(), "projects");
		if (!projectsDirectory.exists()) {
			return null;
		}
		
		// Get the project name
		String name = pd.getName();
		
		// Load the project
		ServerProjectManager manager = new ServerProjectManager(null, projectsDirectory);
		ServerProject sp = manager.loadProject(name);
		
		if(sp==null){
			return null;
		}

		// From server project
		return sp.getProject();		
	}
	
	/**
	 * Remove this project from server
	 */
	public void removeProject(ProjectDeclaration pd) {
		try {
			// Wraps one declaration so it goes through the same log, remove and notify path as a
			// batch.
			removeProjects(new ProjectDeclaration[]{pd});
		} catch (Exception e) {
			Message.printError("ObliqueViewerManager", e,
					"Error while remove project");
		}
	}
	
	/**
	 * Remove these projects from server.
	 */
	public void removeProjects(ProjectDeclaration[] projects){
		try{
			// Get a reference to the extension service
			I_Service service = getContext().getExtensionServer();
			
			// Get the login ID
			Application application = getContext().getApplication();
			String loginId = application.getServerLogin().getLoginId();
			
			// Get the names
			String[] projectsNames=new String[projects.length];
			for(int i=0;i<projectsNames.length;i++){
				ProjectDeclaration pd = projects[i];
				projectsNames[i]=pd.getName();
				
				// Write a remove entry into the project's log
				MappingUtil.writeRemoveLogObject(new File(pd.getProjectFile()).getParentFile(),getContext().getApplication().getUserLoginName());
			}
			
			// Remove projects
			service.process(new RemoveProjectRequest(loginId, projectsNames));
			
			// Catch the removed events
			informCatalogListenerWhenRemovingProjects(projects);
			
		}catch(Exception e){
			Message.printError("ObliqueViewerManager", e,
					"Error while remove projects");
		}
	}
	
	/**
	 * Open this project. Return the Project.
	 */
	public Project openProject(String name_project){
		if(name_project==null){
			return null;
		}
		try{
			Message.print("ObliqueViewerManager", "Open project : " + name_project);
			
			// Get a reference to the extension service
			I_Service service = getContext().getExtensionServer();
			
			// Get the login ID
			Application application = getContext().getApplication();
			String loginId = application.getServerLogin().getLoginId();

			// Get the project from server
			GetProjectReply reply = (GetProjectReply) service.process(new GetProjectRequest(loginId,name_project));
			// A null declaration means the server does not know this name, and null is returned
			// without opening anything.
			ProjectDeclaration pd = reply.getProjectDeclaration();
			if(pd==null){
				return null;
			}
			
			// OK
			Message.print("ObliqueViewerManager", "OK open project");
			
			// Open and set this project
			Project project = OpenProject.setProject(getExtension(), pd, true);
			
			// Save an entry into the logFile 
			if(project!=null){
				String user_oblique =  context.getApplication().getUserLoginName();
				MappingUtil.writeOpenLogObject(project.getProjectDirectory(), user_oblique);
			}
			
			return project;
			
		}catch(Exception e){
			Message.printError("ObliqueViewerManager", e,
					"Error while open project");
		}
		return null;
	}
	
	/**
	 * Add this project to the server (via ProjectDeclaration). 
	 */
	public void addProject(ProjectDeclaration pd,boolean catchEvent){
		try{
			// Get a reference to the extension service
			I_Service service = getContext().getExtensionServer();
			
			// Get the login ID
			Application application = getContext().getApplication();
			String loginId = application.getServerLogin().getLoginId();

			// Add the project to the server
			service.process(new AddProjectRequest(loginId, pd));
			
			// Catch the new/modified project
			if(catchEvent){
				informCatalogListenerWhenChangingProjects(new ProjectDeclaration[]{pd});
			}
						
		}catch(Exception e){
			Message.printError("ObliqueViewerManager", e,
					"Error while add project");
		}
	}
	
	
	/**
	 * Edit the current project
	 * 
	 */
	public void editProject(){
		getExtension().activateWizard("ObliqueEditProject");
	}
	
	/**
	 * Check if this is a project.
	 */
	public Boolean isProject(String name_project){
		if(name_project==null){
			return null;
		}
		try{
			// Get a reference to the extension service
			I_Service service = getContext().getExtensionServer();
			
			// Get the login ID
			Application application = getContext().getApplication();
			String loginId = application.getServerLogin().getLoginId();

			// Get the project from server
			GetProjectReply reply = (GetProjectReply) service.process(new GetProjectRequest(loginId,name_project));
			ProjectDeclaration pd = reply.getProjectDeclaration();
			if(pd==null){
				return null;
			}else{
				return true;
			}	
			
		}catch(Exception e){
			Message.printError("ObliqueViewerManager", e,
					"Error while check project");
		}
		return null;
	}
	
	/**
	 * Check if this is a wizard and if this wizard modified the current project.
	 * To inform the observer of the CatalogExtension for updating the catalog, if necessary.
	 * 
	 */
	public void informCatalogWhenClosingWizard(I_Wizard wizard){
		if(wizard==null){
			return;
		}
		
		String wizardName = wizard.getInternalName();
		if(wizardName==null){
			return;
		}
		
		// Only these two wizards can change the current project's declaration. Closing any other
		// wizard does not refresh the catalog.
		if(wizardName.equals("ObliqueProcessImagery") || wizardName.equals("ObliqueEditProject")){
			// Update if need
			Project project = getProject();
			if(project!=null){
				informCatalogListenerWhenChangingProjects(new ProjectDeclaration[]{project.getDeclaration()});
			}
		}		
	}
	
	
	/**
	 * Inform the observer when projects are changed/modified.
	 * 
	 * @param projectDeclarations List of ProjectDeclaration
	 */
	public void informCatalogListenerWhenChangingProjects(ProjectDeclaration[] projectDeclarations){
		if(catalogListener==null){
			return;
		}
		catalogListener.changeProjects(projectDeclarations);
	}
	
	/**
	 * Inform the observer when projects are removed.
	 * 
	 * @param projectDeclarations List of ProjectDeclaration
	 */
	public void informCatalogListenerWhenRemovingProjects(ProjectDeclaration[] projectDeclarations){
		if(catalogListener==null){
			return;
		}
		catalogListener.removeProjects(projectDeclarations);
	}
	
	// Handle templates
	
	/**
	 * Get the directory that contains oblique templates
	 * 
	 * @return
	 */
	private File getUserTemplateDirectory() {

		// The mapping user directory
		String mappingDir = Settings.replaceMetaMappings("<USERDATAPATH>");
		File mapDir = new File(mappingDir);
		if (!mapDir.exists()) {
			// Each level is created with its own mkdir, in order. The extension folder and then
			// "template" are only created once their parent exists.
			mapDir.mkdir();
		}
		
		// The name of the extension
		String extensionName = getContext().getExtensionHome().getName();
		File obliqueDir = new File(mapDir, extensionName);
		if (!obliqueDir.exists()) {
			obliqueDir.mkdir();
		}
		
		// The templates dir
		File templateDir = new File(obliqueDir, "template");
		if (!templateDir.exists()) {
			templateDir.mkdir();
		}
		
		return templateDir;
	}
	
	public File getProjectTemplate(String name) {
		
		// Get the templates dir.
		File templateDir = getUserTemplateDirectory();
		
		// The returned file may not exist. Only the template directory itself is created.
		return new File(templateDir, name);
	}
	
	public File[] getProjectTemplates() {
	
		// Get the templates dir.
		File templateDir = getUserTemplateDirectory();
		
		// May return null if the user template directory cannot be listed.
		return templateDir.listFiles();
	}
	
	/**
	 * Get templates in the program directory
	 * 
	 * @return
	 */
	private File[] getProgramTemplateDirectory() {

		File dir = new File(getContext().getExtensionHome(),"project");
		File templateDir=new File(dir,"template");
		// Returns null when the program template directory is missing or cannot be read. Callers
		// must treat null as "no program templates".
		return templateDir.listFiles();
	}
	
	/**
	 * Is the template in the program directory ?
	 */
	public boolean isTemplateInProgramDirectory(String nameToCheck){
		
		// Get the templates of the program
		File[] programTemplates=getProgramTemplateDirectory();
		// A missing program template directory counts as "not a program template". The name match
		// is exact and case-sensitive.
		if(programTemplates==null){
			return false;
		}
		
		// Check this in the program directory
		for(int i=0;i<programTemplates.length;i++){
			File dir = programTemplates[i];
			if(dir.getName().equals(nameToCheck)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Copy the templates provides by the program into the user directory
	 */
	private void copyProgramTemplates(){
		try{
			// Get the templates of the program
			File userTemplateDir = getUserTemplateDirectory();

			// Get the list of files
			File[] files = getProgramTemplateDirectory();
			if(files!=null){
				Message.print("ObliqueViewerManager", "Check "+files.length+" template(s) in the program directory");
				for(int i=0;i<files.length;i++){
					File directoryTemplate = files[i];
					String directoryName = directoryTemplate.getName();
					// Check if I must copy this directory
					File[] filesUser = userTemplateDir.listFiles();
					boolean canCopy=true;
					for(int j=0;j<filesUser.length;j++){
						File fileUser = filesUser[j];
						if(directoryName.equals(fileUser.getName())){
							canCopy=false;
							break;
						}
					}
					if(canCopy){
						File toDirectory = new File(userTemplateDir,directoryName);
						Message.print("ObliqueViewerManager", "Copy directory '"+directoryTemplate+"' to new location '"+toDirectory+"'");
						// Copies the whole template directory under its own name into the user
						// template directory.
						Files.copyDirectory(directoryTemplate, toDirectory, true, null);
					}
				}
			}
		}catch(Exception e){
			Message.printError("ObliqueViewerManager", e,
					"Error while check the templates");
		}
	}
	
	
	// TaskListener interface 
	
	/**
	 * Get the label of an 'Import_PointCloud' task (point count and file type)
	 */
	public String getLabel(ProcessTask task){
		try{
			// We handle our task
			String myExtension = this.getContext().getExtensionHome()
					.getName();
			String extension = task.getExtension();
			
			// Tasks are shared across extensions. Only tasks tagged with this extension's home
			// directory name and of type "Import_PointCloud" are handled here.
			if (!extension.equals(myExtension)) {
				return null;
			}
			
			String taskType = task.getTaskType();
			
			if (!taskType.equals("Import_PointCloud")) {
				return null;
			}
			
			File projectFileChoosed=task.getProjectFile();
			
			ProjectDeclaration declaration = findProject(projectFileChoosed.getPath());
			
			if (declaration==null) {
				// Error, but not found the project Declaration from the location choosen by the user
				return null;
			}
			
			File pointCloudFolder=Project.getPointCloudDirectory(projectFileChoosed.getParentFile());
			
			// Stays empty when the point cloud folder does not exist. Callers get "" for a known
			// project with nothing imported, and null for a task that is not ours or whose project
			// is unknown.
			String label="";
			
			if(pointCloudFolder.exists()){
				
				// Check opc files
				long count=0;
				boolean existOpc=false;
				File[] files = pointCloudFolder.listFiles();
				for(int i=0;i<files.length;i++){
					File f = files[i];
					String filename=f.getPath();
					if(filename.endsWith(".opc")){
						existOpc=true;
						count+=MappingUtil.getPointCount(filename);
					}
				}
				
				if(existOpc){
					// Point counts are summed over every .opc file and shown in whole millions,
					// truncated by integer division. For example, 2,500,000 + 1,800,000 points
					// gives "4m opc", and 999,999 points gives "0m opc".
					label=(count/1000000L)+"m opc";
				}else{
					// Get the file names to import
					ArrayList<String> filenames = task.getPointcloudFiles();
					count=0;
					String extension0="";
					for(int i=0;i<filenames.size();i++){
						String filename=filenames.get(i);
						File f=new File(filename);
						if(f.exists()){
							// The type shown is the extension of the last existing source file. A
							// mixed list is therefore labelled by whichever file comes last.
							extension0=Files.getExtension(f.getPath());
							count+=MappingUtil.getPointCount(f.getPath());
						}
					}
					label=(count/1000000L)+"m "+extension0;
				}
			}

			return label;

		}catch(Exception e){
			Message.printError("ObliqueViewerManager", e, 
			"Error while get label 'Import_PointCloud'");
		}
		return null;
	}
	
	
	/**
	 * Process an 'Import_PointCloud' task
	 */
	public void processTask(ProcessTask task) {
		
		// We handle our task
		String myExtension = this.getContext().getExtensionHome()
				.getName();
		String extension = task.getExtension();

		if (!extension.equals(myExtension)) {
			return;
		}
		
		String taskType = task.getTaskType();
		
		if (!taskType.equals("Import_PointCloud")) {
			return;
		}
		
		Message.print("ObliqueViewerManager", "Process Task : " + taskType);
		
		File projectFileChoosed=task.getProjectFile();
		
		ProjectDeclaration declaration = findProject(projectFileChoosed.getPath());
		
		if (declaration==null) {
			// Error, but not found the project Declaration from the location choosen by the user
			return;
		}
		
		Message.print("ObliqueViewerManager", "We have a declaration");

		try {

			String location = projectFileChoosed.getPath();
			
			Message.print("ObliqueViewerManager", "Project location : " + location);
			ProgressMonitor progressMonitor = task.getProgressMonitor();
			
			String[] fileNames = task.getPointcloudFileNames();
			
			File f=new File(location);
			// A project file that has vanished since the task was queued is reported as
			// PROGRESS_ERROR. A failure inside the import itself is reported as PROGRESS_FAILED.
			if(!f.exists()){
				Message.printWarning("ObliqueViewerManager","Error while importing point cloud file!");
				task.setProgress(TaskSeriesManager.PROGRESS_ERROR);
				return;		
			}
			
			String parentFile = f.getParent();
			
			// Imported point clouds go into a "pointcloud" folder beside the project file.
			String pointcloudDirectoryName = parentFile+"/pointcloud";
			

			// Here we have to transform the point cloud
			
			ImportPointCloud importPointCloud=new ImportPointCloud(fileNames, pointcloudDirectoryName, progressMonitor);
			
			Code code=null;
			
			try{
				code=importPointCloud.processFiles();
			}catch(Exception e){
				Message.printError("ObliqueViewerManager", e,
						"Error while importing point cloud");
				task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
				return;
			}
			
			// Importing point cloud files has been succeeded.
			if (code==null){
				Message.print("ObliqueViewerManager", "Successfully imported point cloud");
				task.setProgress(TaskSeriesManager.PROGRESS_READY);
				return;
			}else if (code==OPCFile.CRS_IS_NOT_GEOGRAPHIC){
				Message.print("ObliqueViewerManager",
						"Importing point cloud failed : " + code);
				task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
				return;
			}else if (code==OPCFile.CANCELLED_BY_USER){
				Message.print("ObliqueViewerManager",
				"Cancelled the point cloud import");
				task.setProgress(TaskSeriesManager.PROGRESS_CANCELLED);
				return;
			}
			
			Message.print("ObliqueViewerManager",
					"Importing point cloud failed : " + code);
			task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
			return;
		
		} catch (Exception e) {
			Message.printError("ObliqueViewerManager", e,
					"Error while process task 'Import_PointCloud'");
		}
	}
	
	/**
	 * Applies the same filter as processTask, but takes no action for a matching task.
	 */
	public void removeTask(ProcessTask task) {
		
		// We handle our task
		String myExtension = this.getContext().getExtensionHome()
				.getName();
		String extension = task.getExtension();

		if (!extension.equals(myExtension)) {
			return;
		}
		
		String taskType = task.getTaskType();
		
		if (!taskType.equals("Import_PointCloud")) {
			return;
		}
	}
	
	
	/**
	 * The context of the viewer
	 * 
	 */
	public static interface Context {

		Application getApplication();
		
		/**
		 * Get the server.
		 */
		I_Service getExtensionServer();
		
		/**
		 * Get the home directory of the extension
		 * 
		 * @return
		 */
		File getExtensionHome();
		
		/**
		 * Get the context of the desktop
		 * 
		 * @return UIFDesktop
		 */
		UIFDesktop getDesktop();
		
		ObliqueExtension getExtension();
		
		void showObjectInspector();
		
		/**
		 * Get the main viewport component
		 * 
		 * @return
		 */
		I_ViewportComponent getMainViewportComponent();
		
		/**
		 * Get the data set editor
		 * 
		 * @return
		 */
		DataSetEditor getDataSetEditor();
		
		/**
		 * Open the datatype
		 * 
		 * @param pd
		 * @param client
		 * @throws Exception
		 */
		ObliqueDataType openProjectDataType(ProjectDeclaration pd, I_OrbitClient client) throws Exception;
		
		/**
		 * Close the current datatype
		 */
		void closeProjectDataType();
		
		/**
		 * The datatype
		 * 
		 * @return
		 */
		ObliqueDataType getProjectDataType();
		
		/**
		 * The project manager
		 * @return
		 */
		ProjectManager getProjectManager();
		
		/**
		 * The current project
		 * @return
		 */
		Project getProject();
		
		boolean customizeNewObject(ObliqueViewerManager viewerManager,
				I_DataSet dataSet, ModelDefinition model,
				SpatialInformationObject object,
				PointMeasurement pointMeasure);
		
		/**
		 * Add dataset to the current project
		 * @param name
		 * @param path
		 */
		void addDataSet(String name, String path) throws Exception;
	}
	
}
