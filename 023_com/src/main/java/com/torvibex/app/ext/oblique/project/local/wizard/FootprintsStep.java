/*
 * Builds the footprints dataset of an oblique project from inside a setup wizard. Pressing the
 * step's button starts a background thread that walks every model of the project's "Planar"
 * dataset. For each photo it casts rays through the four image corners onto the ground model, then
 * stores the resulting quadrilateral with the photo id, a direction letter and the camera name.
 * The same button switches between start and cancel through the volatile running flag and the
 * progress monitor's cancel request, which the worker checks once per photo. After saving, the
 * worker writes a descriptor file beside the dataset and refreshes the project in the viewer
 * manager.
 */
package com.torvibex.app.ext.oblique.project.local.wizard;

import com.torvibex.app.ext.oblique.client.manager.ObliqueViewInterface;
import com.torvibex.app.ext.oblique.client.manager.ObliqueViewerManager;
import com.torvibex.app.ext.oblique.client.manager.ViewDirection;
import com.torvibex.app.ext.oblique.datatype.ObliqueDataType;
import com.torvibex.app.ext.oblique.project.Project;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbitx.dem.datatype.DEM;
import com.torvibex.orbitx.dem.datatype.DEMDataType;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public final class FootprintsStep implements I_WizardStep2, ActionListener {
	private SetupWizard wizard;
	/**
	 * Supplies the project data type the worker reads, and the extension whose wizard-open flag is
	 * cleared when the wizard is cancelled or stopped.
	 */
	private ObliqueViewerManager viewerManager;
	private JButton createButton;
	/**
	 * Its monitor carries both the progress position and the cancel request, and is shared by the
	 * Swing thread and the worker thread.
	 */
	private ToolProgressBar progressBar;
	private JPanel panel;
	/**
	 * Set to true when the Create button starts the worker thread, and cleared when it finishes or when the
	 * user cancels through the button. While it is true, the button acts as Cancel.
	 */
	private volatile boolean running;
	
	/**
	 * Builds the step panel from top to bottom: title, two texts, the button, the progress bar and
	 * two more texts. Registering this step as the button's listener sends clicks to create().
	 */
	public FootprintsStep(SetupWizard wizard, ObliqueViewerManager viewerManager) {
		this.wizard = wizard;
		this.viewerManager = viewerManager;
		
		// Panel
		this.panel = WizardStyle.getPanel();
		
		// Title
		WizardStyle.stepTitle(this.panel, this.getDescription());
		
		// Create step text
		WizardStyle.text(this.panel, Settings.getLanguage("oblique.generic.footprints.step.text1", "Create footprints for faster viewing performances."), 5);
		WizardStyle.text(this.panel, Settings.getLanguage("oblique.generic.footprints.step.text2", "Creating footprints is required."), 10);
		
		// Create button
		this.createButton = OrbitComponents.createButton(Settings.getLanguage("oblique.generic.footprints.step.button.create", "Create"));
		this.createButton.addActionListener(this);
		// This local panel hides the field of the same name; only this.panel is returned as the
		// step component, and the local panel just wraps the button.
		JPanel panel = OrbitComponents.createPanel(new HorizontalLayout());
		panel.add(this.createButton, HorizontalLayout.place(0));
		WizardStyle.components(this.panel, new JComponent[]{panel}, 10);

		// Progress bar
		this.progressBar = new ToolProgressBar();
		this.panel.add(this.progressBar.getComponent(), VerticalLayout.place(5, true));
		
		WizardStyle.text(this.panel, Settings.getLanguage("oblique.generic.footprints.step.text4", "Creating the footprints can take some time."), 10);
		
		WizardStyle.text(this.panel, Settings.getLanguage("oblique.generic.footprints.step.text5", "Finish the procedure when done."), 0);
	}

	@Override
	public String getUserName() {
		return Settings.getLanguage("oblique.generic.footprints.step.name", "Footprints");
	}

	@Override
	public String getDescription() {
		return Settings.getLanguage("oblique.generic.footprints.step.tooltip", "Create footprints dataset");
	}

	@Override
	public JComponent getComponent() {
		return this.panel;
	}

	@Override
	public JComponent getHelpComponent() {
		return null;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public boolean isCompleted() {
		// The step never blocks the wizard, even while the worker runs, so the wizard can finish
		// while creation continues in the background.
		return true;
	}

	@Override
	public void activatedStep() {
	}

	@Override
	public boolean canProceed() {
		return true;
	}
	
	/**
	 * The event names are tested in separate if blocks rather than else-if, and each compares
	 * against a fixed string, so an unknown type does nothing.
	 */
	@Override
	public void processEvent(String type, Object source) {
		// Activated step
		if (type.equals("activatedStep") && !this.running) {
			this.createButton.setText(Settings.getLanguage("oblique.generic.footprints.step.button.create", "Create"));
			this.progressBar.getMonitor().resetCancel();
			this.progressBar.resetTask();
		}
		// Deactivated step
		if (type.equals("deactivatedStep")) {
		}
		// Cancelled wizard
		if (type.equals("cancelledWizard")) {
			if (this.running) {
				String title = Settings.getLanguage("oblique.generic.footprints.step.dialog.title", "Create");
				String message = Settings.getLanguage("oblique.generic.footprints.step.question.dialog.message", "Creating the footprints not finished yet.\nAre you sure you want to stop this create?");
				// Only an answer the dialog returns as 1 requests cancellation. The worker notices
				// the request at its next per-photo check.
				int result = MessageDialog.showQuestionDialog(this.panel, message, title, 2);
				if (result == 1)
					this.progressBar.getMonitor().requestCancel();
			}
			// The wizard-open flag is cleared on cancel whether or not a job is running.
			this.viewerManager.getExtension().setWizardOpen(false);
		}
		// Stopped wizard
		if (type.equals("stoppedWizard")) {
			// Stopping the wizard does not cancel the job: the thread keeps running and the user
			// only gets an info dialog.
			if (this.running) {
				String title = Settings.getLanguage("oblique.generic.footprints.step.dialog.title", "Process");
				String message = Settings.getLanguage("oblique.generic.footprints.step.dialog.message", "Creating footprints not finished yet.\nCreating will continue in background.");
				MessageDialog.showInfoDialog(this.panel, message, title);
			}
			this.viewerManager.getExtension().setWizardOpen(false);
		}
	}
	
	
	/** The model definition of the footprint dataset. */
	protected static ModelDefinition getModelDefinition() {
		// getSpatialInformationObject looks up the attribute set by the name "Attributes" and the
		// attributes by these exact names, so any rename here must be mirrored there. The same
		// definition is written into the descriptor file.
		ModelDefinition md = new ModelDefinition(1L, "Model", CoordinateModel.CM_3D, 6, 2);
		AttributeSetDefinition asd = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
		asd.add(new AttributeDefinition("OG_PHOTO_ID", null, 8, null));
		asd.add(new AttributeDefinition("OG_DIRECTION", null, 8, null));
		asd.add(new AttributeDefinition("OG_CAMERA_NAME", null, 8, null));
		md.addAttributeSet(asd);
		return md;
	}
	
	
	/**
	 * Calculates for a given pixel-coordinate the intersection point on the ground model
	 * @param photoProjection The photo projection
	 * @param pixel The pixel coordinates
	 * @param dtm The DTM (can be NULL)
	 * @param defaultZ A default Z (used if no DTM or no intersection with DTM)
	 * @param nullValue A DTM null value
	 * @param debugPrint Print debug information
	 * @return The point on the ground model or NULL
	 */
	private static Coord3dDouble pixelToGround(PhotoProjection photoProjection, OPoint2D pixel, DEM dtm, double defaultZ, double nullValue, boolean debugPrint) {
		// Builds the ray from the camera position through the pixel: the world direction is added
		// to the position to get a second point on that ray.
		double x = pixel.getX();
		double y = pixel.getY();

		OPoint3D to = OPoint3D.create();
		photoProjection.getDirectionWorld(0, x, y, to);
		to._add(photoProjection.getPosition());

		OLine3D ray = new OLine3D(photoProjection.getPosition(), to, false);
		OPoint3D vertex = null;

		// The height is chosen in this order: the DTM intersection height, unless the DTM is null,
		// the intersection is null or its Z equals nullValue, in which case defaultZ is used. The
		// returned vertex is always recomputed on the ray at the chosen Z rather than taken from
		// the intersection point.
		if (dtm != null) {
			OPoint3D ip = dtm.getRayIntersection(photoProjection.getPositionCRS(), ray);
			if (ip == null) {
				if (debugPrint)
					Message.print(FootprintsStep.class.getSimpleName(), "Intersection is 'null', default Z is '" + defaultZ + "'");
				vertex = ray.getPoint(ray.getPointAtZ(defaultZ));
			}
			else {
				double z = ip.getZ();
				// This is an exact double comparison against the DTM's missing-sample value.
				if (nullValue == z) {
					if (debugPrint)
						Message.print(FootprintsStep.class.getSimpleName(), "Missing sample value '" + nullValue + "', default Z is '" + defaultZ + "'");
					vertex = ray.getPoint(ray.getPointAtZ(defaultZ));
				}
				else {
					if (debugPrint)
						Message.print(FootprintsStep.class.getSimpleName(), "Ground height : " + z);
					// Example: a camera at Z 1000 with a ground height of 50 gives the point where
					// the ray descends to Z 50.
					vertex = ray.getPoint(ray.getPointAtZ(z));
				}
			}
		}
		else {
			if (debugPrint)
				Message.print(FootprintsStep.class.getSimpleName(), "Dem is 'null', default Z is '" + defaultZ + "'");
			vertex = ray.getPoint(ray.getPointAtZ(defaultZ));
		}
		
		// A null vertex is passed on as null, and the caller then drops the whole photo.
		if (vertex == null) {
			return null;
		}
		return new Coord3dDouble(vertex.getX(), vertex.getY(), vertex.getZ());
	}
	
	

	/**
	 * Builds one footprint object: an attribute set with three values and a closed polygon made
	 * from the four image corners projected to the ground. It returns null if any corner cannot be
	 * projected.
	 */
	protected static SpatialInformationObject getSpatialInformationObject(PhotoImage phi, ModelDefinition md, long id, String photoId, String orientation, String cameraName, String filenameCRS, String crs, DEM dtm, double defaultZ, double nullValue) {
		// Debug
		boolean debugPrint = Settings.isDebug();
		// In debug mode the photo projection details are printed, and pixelToGround also logs each
		// height it chooses.
		if (debugPrint) {
			Message.print(FootprintsStep.class.getSimpleName(), "EXTRA PRINT");
			phi.getProjection().printInfo();
		}
		
		// Build the attribute-set
		AttributeSetDefinition asd = md.findAttributeSet("Attributes");
		// The value array is sized to the attribute definition and filled by index through
		// indexOf, so the positions follow the definition's order.
		Object[] attList = new Object[asd.size()];
		AttributeSet attSet = new AttributeSet(asd.getId(), AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, attList);
		attSet.setObject(asd, asd.indexOf("OG_PHOTO_ID"), photoId);
		attSet.setObject(asd, asd.indexOf("OG_DIRECTION"), orientation);
		attSet.setObject(asd, asd.indexOf("OG_CAMERA_NAME"), cameraName);
		
		// Build the spatial-path from the image corners
		PhotoProjection photoProjection = phi.getProjection();
		// The corners go clockwise in pixel space: (0,0), (width,0), (width,height), (0,height).
		// For example, a 6000 by 4000 image gives (6000,4000) for the lower right corner.
		int ry = phi.getHeight();
		int rx = phi.getWidth();
		OPoint2D ul = new OPoint2D(0, 0, false);
		OPoint2D ur = new OPoint2D(rx, 0, false);
		OPoint2D lr = new OPoint2D(rx, ry, false);
		OPoint2D ll = new OPoint2D(0, ry, false);
		Coord3dDouble P0 = FootprintsStep.pixelToGround(photoProjection, ul, dtm, defaultZ, nullValue, debugPrint);
		// A corner that can't be projected ends the whole object, so a footprint never has fewer
		// than four vertices.
		if (P0 == null) return null;
		Coord3dDouble P1 = FootprintsStep.pixelToGround(photoProjection, ur, dtm, defaultZ, nullValue, debugPrint);
		if (P1 == null) return null;
		Coord3dDouble P2 = FootprintsStep.pixelToGround(photoProjection, lr, dtm, defaultZ, nullValue, debugPrint);
		if (P2 == null) return null;
		Coord3dDouble P3 = FootprintsStep.pixelToGround(photoProjection, ll, dtm, defaultZ, nullValue, debugPrint);
		if (P3 == null) return null;
		
		// Create 3D SPath
		SPath spath = new SPath(CoordinateModel.CM_3D);
		spath.moveTo(P0);
		spath.lineTo(P1);
		spath.lineTo(P2);
		spath.lineTo(P3);
		// Closing the path makes the four corners an area rather than an open line.
		spath.close();
		
		// Indicate a transformation of the SPath if needed
		SPath tspath = ObliqueViewInterface.getTransformedSPath(spath, filenameCRS, crs);
		
		// Create the SpatialInformationObject
		SpatialArea so = new SpatialArea(tspath);
		return SpatialInformationObject.create(id, so, attSet);
	}
	
	
	/**
	 * Returns null if the photo id is not found in the dataset, if the project type reports no
	 * image file names for it, or if creating the image throws. Exceptions are logged here and not
	 * passed on.
	 */
	protected static PhotoImage getPhotoImage(Project project, I_DataSet dataSet, DataSetObject photo, String fileIdentifier, String fileCRS) {
		PhotoImage phi = null;
		
		try {
			// Search photo in planar dataset
			ObjectWrapper wrapper = Project.findPhotoInDataSet(dataSet, fileIdentifier);
			if (wrapper == null)
				return null;

			// Check if there any filename
			String[] filenames = project.getType().getPhotoImageFileNames(wrapper);
			if (filenames == null || filenames.length == 0)
				return null;

			// Create the photo image
			phi = PhotoProject.createPhotoImage(photo, filenames, fileCRS);
		} catch (Exception e) {
			Message.printError(FootprintsStep.class.getSimpleName(), e, "Error while get photo image");
		}
		
		return phi;
	}
	
	

	/**
	 * Runs on the event thread from the button. While a job runs it acts as cancel: it clears the
	 * flag, restores the label and requests cancellation, and the worker stops at its next
	 * per-photo check. Otherwise it reads the project parameters on this thread, switches the
	 * button to Cancel, sets running and starts the worker.
	 */
	protected final void create() {
		try {
			Message.print(FootprintsStep.class.getSimpleName(), "Create footprints");
			
			if (this.running) {
				this.running = false;
				this.createButton.setText(Settings.getLanguage("oblique.generic.footprints.step.button.create", "Create"));
				this.progressBar.getMonitor().requestCancel();
				this.progressBar.getMonitor().setMessage(OrbitNaming.getCancellingText());
				return;
			}
			
			this.wizard.setCanCloseParameter(true);
			// Clears any cancel request left from an earlier run; without this the new worker
			// would stop at its first photo.
			this.progressBar.getMonitor().resetCancel();

			ObliqueDataType odt = this.viewerManager.getProjectDataType();
			final Project project = odt.getProject();
			
			// The ground model
			DEM dtm = null;
			DEMDataType dtmDataType = odt.getDtmDataType();
			if (dtmDataType != null) {
				dtm = dtmDataType.getDEM();
			}
			final DEM terrain = dtm;
			
			// The reference pan
			final double referencePan, margin, groundZ, referenceZ;
			// Non-parsable or missing properties fall back to a reference pan of 0.0, a reference
			// Z of 0.0 and a near margin of 10.0.
			referencePan = Numbers.getDouble(project.getPropertyReferencePan(), 0.0);
			referenceZ = Numbers.getDouble(project.getPropertyReferenceZ(), 0.0);
			margin = Numbers.getDouble(project.getPropertyNearMargin(), 10.0);
			Message.print(FootprintsStep.class.getSimpleName(), "Reference pan is '" + referencePan + "'");
			Message.print(FootprintsStep.class.getSimpleName(), "Default Z is '" + referenceZ + "'");
			Message.print(FootprintsStep.class.getSimpleName(), "Near margin is '" + margin + "'");
			// The reference Z becomes the default height for every corner where the DTM gives no
			// usable height.
			groundZ = referenceZ;
			
			// The missing data value
			final double np = project.getMissingSampleValue();
			Message.print(FootprintsStep.class.getSimpleName(), "Missing sample value is '" + np + "'");
			
			// Footprints
			ProjectDeclaration declaration = project.getDeclaration();
			final String projectFilename = declaration.getProjectFile();
			// The footprints file name is derived from the project file. The descriptor written
			// later uses the same name with its extension replaced.
			final String footprintsFilename = Project.getFileNameFootprints(projectFilename);
			Message.print(FootprintsStep.class.getSimpleName(), "Filename footprints dataset is '" + footprintsFilename + "'");
			
			this.createButton.setText(Settings.getLanguage("oblique.generic.footprints.step.button.cancel", "Cancel"));
			// running is set only after all setup succeeded, so an exception above leaves the
			// button as Create and the flag false.
			this.running = true;

			(new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						
						// The photos
						final double pan = referencePan;
						// The four target headings come from the reference pan: N is the pan
						// itself, S is pan+180, W is pan-90 and E is pan+90. For example, a pan of
						// 30 gives S 210, W -60 and E 120.
						final double sn = pan + 180;
						final double w = pan - 90;
						final double e = pan + 90;
						final double nullPan = np;
						final double defaultZ = groundZ;
						final double nearMargin = margin;
						
						// Get the planar dataset
						I_DataSet dataSet = project.getDataSet("Planar");
						
						if (dataSet != null) {
							// The task length is the dataset's object count, while the position
							// counts processed photos starting at 1.
							progressBar.getMonitor().newTask("Creating...", 0.0, dataSet.getObjectCount());
							String filenameCRS = dataSet.getDataSetDescription().getCRS();
							Message.print(FootprintsStep.class.getSimpleName(), "CRS dataset is '" + filenameCRS + "'");

							final Model[] models = dataSet.getModels();
							// If there are no models, nothing is written or refreshed, but the
							// code after this block still resets the flag and the label.
							if (models != null) {
								// Open the footprints dataset
								I_OrbitClient client = OrbitClientFactory.create();
								client.open();
								// The footprints model
								ModelDefinition md = getModelDefinition();
								try {
		
								I_DataSet footprintsDataSet = client.openDataSet(footprintsFilename);
								
								Model footprintsModel = Model.create(md);
								
								long id = 1;
								long count = 1;

								for (int i=0 ; i<models.length ; i++) {
									Model model = models[i];

									// Each model is wrapped in a PhotoProject with the dataset CRS
									// to enumerate its photos.
									PhotoProject photoProject = new PhotoProject("dummy", filenameCRS, model);
									for (int j=0 ; j<photoProject.getPhotoCount() ; j++) {
										// On cancel the dataset and client are closed without
										// saving and the method returns, so the completion code
										// below, including the label reset, is skipped.
										if (progressBar.getMonitor().shouldCancel()) {
											client.closeDataSet(footprintsFilename);
											client.close();
											return;
										}
										progressBar.getMonitor().position(count);
										count++;

										// Get the photo image
										DataSetObject photo = photoProject.getPhoto(j);
										String cameraName = PhotoProject.getCameraName(photo);
										String planarFilename = PhotoProject.getPhotoId(photo);
										String metricCRS = filenameCRS;

										// Metric
										CRS crs = CRS.getCRS(filenameCRS);
										// For a geographic dataset CRS, a local CRS is built
										// around the centroid of the photo object's point
										// geometry, and its code becomes metricCRS. That CRS is
										// used for the photo image and as the source CRS of the
										// footprint.
										if (crs.isGeoGraphic()) {
											Message.print(FootprintsStep.class.getSimpleName(), "DataSet CRS is 'geographic'");
											SpatialInformationObject dataSetObject = photo.getObject();
											SpatialPoint spatialPoint = (SpatialPoint)dataSetObject.getSpatialObject();
											double x = spatialPoint.getCentroid().getX();
											double y = spatialPoint.getCentroid().getY();
											CRS parent = CRSFactory.getCRS("4326");
											String prefix = "LocalCRS";
											// The CRS name embeds the centroid coordinates, so
											// each photo location gets its own local CRS name.
											CRS destCRS = LocalGeoGraphicPlane.createLocalCRS(prefix + ":" + x + ";" + y, parent, x * 0.017453292519943295, y * 0.017453292519943295, true);
											metricCRS = "" + destCRS.getCode();
											Message.print(FootprintsStep.class.getSimpleName(), "Metric CRS : " + metricCRS);
										}
										PhotoImage phi = getPhotoImage(project, dataSet, photo, planarFilename, metricCRS);
										// A missing image is logged and the photo is skipped; the
										// progress count has already advanced for it.
										if (phi == null) {
											Message.printError(FootprintsStep.class.getSimpleName(), "No photo image found (photo-id '" + planarFilename + "')");
											continue;
										}
										
										// The photo is tested against the N, S, W and E headings
										// in that order and takes the letter of the first heading
										// ViewDirection.isNear accepts. The N test uses nearMargin
										// and the others use margin, which hold the same value.
										double photoPan = PhotoProject.getAbsolutePan(photo);
										if (ViewDirection.isNear(photoPan, pan, nearMargin)) {
											Message.print(FootprintsStep.class.getSimpleName(), "Add photo '" + planarFilename + "' to N with pan " + photoPan);
											SpatialInformationObject spatialInformationObject = getSpatialInformationObject(phi, md, id, planarFilename, "N", cameraName, metricCRS, filenameCRS, terrain, defaultZ, nullPan);
											if (spatialInformationObject == null) {
												Message.printError(FootprintsStep.class.getSimpleName(), "Can't add the object to the footprints dataset");
												continue;
											}
											footprintsModel.addObject(spatialInformationObject, true);
											// id increases only when an object is actually added,
											// so footprint ids run from 1 with no gaps for skipped
											// photos.
											id++;
										}
										else if (ViewDirection.isNear(photoPan, sn, margin)) {
											Message.print(FootprintsStep.class.getSimpleName(), "Add photo '" + planarFilename + "' to S with pan " + photoPan);
											SpatialInformationObject spatialInformationObject = getSpatialInformationObject(phi, md, id, planarFilename, "S", cameraName, metricCRS, filenameCRS, terrain, defaultZ, nullPan);
											if (spatialInformationObject == null) {
												Message.printError(FootprintsStep.class.getSimpleName(), "Can't add the object to the footprints dataset");
												continue;
											}
											footprintsModel.addObject(spatialInformationObject, true);
											id++;
										}
										else if (ViewDirection.isNear(photoPan, w, margin)) {
											Message.print(FootprintsStep.class.getSimpleName(), "Add photo '" + planarFilename + "' to W with pan " + photoPan);
											SpatialInformationObject spatialInformationObject = getSpatialInformationObject(phi, md, id, planarFilename, "W", cameraName, metricCRS, filenameCRS, terrain, defaultZ, nullPan);
											if (spatialInformationObject == null) {
												Message.printError(FootprintsStep.class.getSimpleName(), "Can't add the object to the footprints dataset");
												continue;
											}
											footprintsModel.addObject(spatialInformationObject, true);
											id++;
										}
										else if (ViewDirection.isNear(photoPan, e, margin)) {
											Message.print(FootprintsStep.class.getSimpleName(), "Add photo '" + planarFilename + "' to E with pan " + photoPan);
											SpatialInformationObject spatialInformationObject = getSpatialInformationObject(phi, md, id, planarFilename, "E", cameraName, metricCRS, filenameCRS, terrain, defaultZ, nullPan);
											if (spatialInformationObject == null) {
												Message.printError(FootprintsStep.class.getSimpleName(), "Can't add the object to the footprints dataset");
												continue;
											}
											footprintsModel.addObject(spatialInformationObject, true);
											id++;
										}
										else {
											// A photo near none of the four headings is logged
											// with its first file name and left out.
											Message.printError(FootprintsStep.class.getSimpleName(), "Pan " + photoPan + " (" + PhotoProject.getFileNames(photo)[0] + ") outside valid range for reference " + pan);
											Message.printError(FootprintsStep.class.getSimpleName(), "  Filename photo is '" + planarFilename + "'");
										}
									}
								}
								
								Message.print(FootprintsStep.class.getSimpleName(), "Number of footprints-objects : " + footprintsModel.getObjectCount());
								// The single footprint model replaces the dataset's models before
								// saving and closing.
								footprintsDataSet.setModels(new Model[]{footprintsModel});
								footprintsDataSet.save();
								footprintsDataSet.close();
								client.closeDataSet(footprintsFilename);
								client.close();
								}
								catch (Exception ex) {
									client.closeDataSet(footprintsFilename);
									client.close();
									throw ex;
								}
								
								
								// Build a new ord file
								String cdsOrdFilename = Files.replaceExtension(footprintsFilename, "ord");
								DataSetDescription description = new DataSetDescription(footprintsFilename);
								description.setUserName("Footprints");
								description.setCRS(filenameCRS);
								ResourceDescriptor.writeFile(cdsOrdFilename, description, new ModelDefinition[]{md});
								
								// Refresh
								refreshProject();
							}
						}
						// This is also reached when the planar dataset or its models are null, so
						// the button returns to Create even when nothing was written.
						running = false;
						
						// Only the label change is posted to the event thread; the progress
						// monitor is updated directly from the worker.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								createButton.setText(Settings.getLanguage("oblique.generic.footprints.step.button.create", "Create"));
							}
						});
						progressBar.getMonitor().position(0.0);
						progressBar.getMonitor().setMessage(OrbitNaming.getDoneText());
						progressBar.getMonitor().resetCancel();
					}
					catch (Exception e) {
						// Every failure in the worker ends here, including errors rethrown after
						// closing the client. The flag is cleared and the exception message is
						// shown in an error dialog on the event thread.
						Message.printError(FootprintsStep.class.getSimpleName(), e, "Error while create footprints dataset");
						running = false;
						final String title = Settings.getLanguage("oblique.generic.footprints.step.dialog.title", "Create");
						final String message = Settings.getLanguage("oblique.generic.footprints.step.dialog.message.error", "Error while create footprints dataset") + ": " + e.getMessage();
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								createButton.setText(Settings.getLanguage("oblique.generic.footprints.step.button.create", "Create"));
								MessageDialog.showErrorDialog(null, message, title);
							}
						});
						progressBar.getMonitor().finishTask();
							
					}
				}
			})).start();
		}
		catch (Exception e) {
			// This handler covers only the setup steps on the event thread; errors in the worker
			// are handled inside the thread.
			Message.printError(FootprintsStep.class.getSimpleName(), e, "Error while create footprints dataset");
		}
	}
	

	/**
	 * Reloads the project data type through the extension and resets its resources after footprint
	 * processing, then shows the project in the control center and applies a new view definition.
	 * It is called from the worker thread, and errors are logged and not passed on.
	 */
	protected final void refreshProject() {
		try {
			Message.print(FootprintsStep.class.getSimpleName(), "-- REFRESH PROJECT --");
			
			ObliqueDataType cDataType = this.viewerManager.getProjectDataType();
			this.viewerManager.getExtension().refreshProjectDataType(cDataType);
			cDataType.resetResourcesAfterProcessFootprints(cDataType);

			
			this.viewerManager.getExtension().getObliqueViewInterface().setProjectInControlCenter(true);
			this.viewerManager.setNewViewDefinition(cDataType);
		}
		catch (Exception e) {
			Message.printError(FootprintsStep.class.getSimpleName(), e, "Error while processing the data");
		}
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// Only clicks on the create button are handled, and the same call both starts and cancels
		// the job.
		if (e.getSource() == this.createButton)
			this.create();
	}
}
