package com.torvibex.app.torvibex.tool.geocode;

import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.dataseteditor.util.DataSetSave;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.table.I_TableFactory;
import com.torvibex.tool.table.TableManager;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.WizardEventManager;
import com.torvibex.tool.wizard2.WizardStepList;

import java.io.File;

import javax.swing.JComponent;

/**
 * Four-step wizard that imports a table file as a geocoded dataset. The steps read their choices
 * back through the getters below, and cancel closes the cached table.
 */
public class GeocodeWizard implements I_Wizard{

	/*******************************************************************************************************************
	 * FIELDS
	 */

	/**
	 * Wizard internal name.
	 */
	private static String internalName = "GeocodeWizard";

	/**
	 * Wizard user name.
	 */
	private String userName = Settings.getLanguage("uif.importgeocodewizard.username", "Create a new dataset.");

	/**
	 * Desktop.
	 */
	private UIFDesktop desktop;

	/**
	 * Event manager.
	 */
	private WizardEventManager eventManager;

	/**
	 * Step list.
	 */
	private WizardStepList stepList;

	/**
	 * [Step1] Choose the file.
	 */
	private SelectFileStep selectFileStep;

	/**
	 * [Step2] Choose the type of import.
	 */
	private SelectTypeStep selectTypeStep;	

	/**
	 * [Step3] Choose X and Y columns.
	 */
	private SelectXYStep selectXYStep;

	/**
	 * [Step4] Import.
	 */
	private ImportStep importStep;
	
	/**
	 * Path whose table is held in cachedTable. It is null when nothing is loaded or the last open
	 * failed, which makes the next loadTable call retry.
	 */
	private String loadedFile;

	private I_Table cachedTable;

	
	/*******************************************************************************************************************
	 * GETTING STARTED
	 */

	/**
	 * Create a new wizard.
	 * @param desktop
	 */
	public GeocodeWizard(UIFDesktop desktop) {
		this.desktop = desktop;
		this.eventManager = new WizardEventManager();
		this.stepList = new WizardStepList(this);

		// Create different steps
		selectFileStep = new SelectFileStep(this);
		selectTypeStep = new SelectTypeStep(this);
		selectXYStep = new SelectXYStep(this);
		importStep = new ImportStep(this);

		// Set dependencies.
		selectTypeStep.addRequiredStep(selectFileStep);
		selectXYStep.addRequiredStep(selectFileStep);
		importStep.addRequiredStep(selectFileStep);
		importStep.addRequiredStep(selectXYStep);

		// Add steps to the list.
		stepList.clear();
		// Insertion order is the step order. start() relies on index 1 being the type step.
		stepList.add(selectFileStep);
		stepList.add(selectTypeStep);		
		stepList.add(selectXYStep);
		stepList.add(importStep);
	}

	
	/**
	 * Reopens the file only when forced or when the path differs from the cached one, so repeated
	 * getTable calls for the same file share one table. On failure the error is logged, both
	 * fields are cleared and null is returned.
	 */
	private I_Table loadTable(String path, boolean reload) {
		if(reload || loadedFile==null || !loadedFile.equals(path)) {
			try {
				loadedFile = path;
				if(cachedTable!=null) {
					I_Table previous = cachedTable;
					cachedTable = null;
					try {
						previous.close();
					} catch(Exception e) {
						Message.printError(GeocodeWizard.class.getSimpleName(), e, "Error while closing table!");
					}
				}
				cachedTable = TableManager.openReadTable(path);
			} catch(Exception e) {
				Message.printError(GeocodeWizard.class.getSimpleName(), e, "Error while loading table.");
				loadedFile = null;
				cachedTable = null;
			}
		}
		return cachedTable;
	}

	/**
	 * Can the file be imported using this wizard?
	 * @param file
	 * @return
	 */
	public static boolean canImport(File file) {
		String path = file.getPath();
		// Returns true as soon as any registered factory accepts the path. With no factories
		// registered, every file is rejected.
		for(I_TableFactory fact : TableManager.getAllFactories()) {
			if(fact.accepts(path)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Import the file.
	 * @param file
	 * @return
	 */
	public boolean doImport(File file) {
		// Start
		selectFileStep.activatedStep();
		// Runs the steps in order without the dialog and returns false at the first incomplete
		// step, in which case finish is not called. The import runs on the calling thread, and
		// finish runs whatever the import returned.
		selectFileStep.setSelectedFile(file.getPath());
		if(!selectFileStep.isCompleted()) {
			return false;
		}

		// Choose type
		selectTypeStep.activatedStep();
		if(!selectTypeStep.isCompleted()) {
			return false;
		}

		// Choose XY
		selectXYStep.activatedStep();
		if(!selectXYStep.isCompleted()) {
			return false;
		}

		// Import
		importStep.activatedStep();
		boolean res = importStep.doImport(false);

		// Finish
		finish();

		return res;
	}
	
	/*******************************************************************************************************************
	 * I_WIZARD IMPLEMENTATION
	 */

	public void start() {
		// Update step list
		getEventManager().fireStepConfigurationChange();

		// Can we cancel ?
		eventManager.fireCanCancel(true);

		// Set the wizard to the first step
		if(!selectFileStep.isCompleted()) {
			// A file that is already chosen, for example by doImport, skips straight to the type
			// step at index 1.
			stepList.setStepIndex(0);
		} else {
			stepList.setStepIndex(1);
		}	}

	/**
	 * Close errors are logged, not thrown, so finish can always end here.
	 */
	public void cancel() {
		try {
			selectFileStep.clear();
			importStep.clear();
			if(cachedTable!=null) {
				cachedTable.close();
			}
		} catch (Exception e) {
			Message.printError(GeocodeWizard.class.getSimpleName(), e, "Error while closing table!");
		}
	}

	public void finish() {
		// The temporary dataset is saved permanently only when its name is found in the dataset
		// list. After a successful saveAs, an already open dataset of that name gets a change
		// event; otherwise it is opened first. cancel always runs afterwards, even after an error.
		try {
			// Check there are no duplicated names ...
			I_DataSet ds = importStep.getSavedDataSet();
			Message.print(GeocodeWizard.class.getSimpleName(), "Has saved temporary dataset? "+ds);
			
			if (ds!=null) {
				DataSetItem selItem = getDataSetList().find(ds.getDataSetName());
				if (selItem!=null) {
					Message.print(GeocodeWizard.class.getSimpleName(), "Save temporary dataset : "+ds.getDataSetName());
					ds = DataSetSave.saveAs(ds, null);
					if (ds!=null) {
						I_DataSet s = desktop.getOrbitClient().findDataSet(ds.getDataSetName());
						if (s==null) {
							// Open the dataset
							I_DataSet current = desktop.getOrbitClient().openDataSet(ds.getDataSetName());
							current.fireChangeEvent();
						} else {
							ds.fireChangeEvent();
						}
						// Closes the temporary dataset, not the copy returned by saveAs.
						importStep.getSavedDataSet().close();
					}
				}
			}
		} catch (Exception e) {
			Message.printError(GeocodeWizard.class.getSimpleName(), e, "Error while save temporary dataset.");
		}

		// Close resources
		cancel();
	}

	public String getInternalName() {
		return internalName;
	}

	public String getUserName() {
		return userName;
	}

	public WizardStepList getStepList() {
		return stepList;
	}

	public WizardEventManager getEventManager() {
		return eventManager;
	}

	/**
	 * ImportStep passes this null as the parent of its error dialogs.
	 */
	public JComponent getComponent() {
		return null;
	}

	public JComponent getHelpComponent() {
		return null;
	}

	public boolean hasTableOfContent() {
		return false;
	}

	public boolean isSingleStep() {
		return false;
	}
	
	/*******************************************************************************************************************
	 * PIPELINE
	 */
	
	/**
	 * Get the desktop.
	 * @return
	 */
	public UIFDesktop getDesktop() {
		return desktop;
	}

	/**
	 * Get the Dataset List.
	 * @return
	 */
	public DataSetList getDataSetList() {
		return desktop.getDataSetList();
	}

	/**
	 * Get the table to import.
	 * Reuse loaded table if possible.
	 * @return
	 */
	public I_Table getTable() {
		return getTable(false);
	}

	/**
	 * Get the table.
	 * Reload a new table if 'force' is true.
	 * @param force
	 * @return
	 */
	public I_Table getTable(boolean force) {
		// With force true, the file is reopened even if the same path is already cached.
		String file = getSelectedFile();
		return loadTable(file, force);
	}
	
	/**
	 * Get the table name.
	 * @return
	 */
	public String getTableName() {
		String s = getSelectedFile();
		// Needs a selected file, since new File(null) throws NullPointerException. For
		// "/data/points.csv", getName gives "points.csv" before the extension is trimmed.
		return Files.trimExtension(new File(s).getName());
	}
	
	/**
	 * [Step 1] - Get the selected file.
	 * @return
	 */
	public String getSelectedFile() {
		return selectFileStep.getSelectedFile();
	}

	/**
	 * [Step 1] - Get the chosen source CRS.
	 * @return
	 */
	public String getSourceCRS() {
		return selectFileStep.getSourceCRS();
	}
	
	/**
	 * [Step 2] - Do we import points ? 
	 * @return
	 */
	public boolean importPoints() {
		return selectTypeStep.importPoints();
	}

	/**
	 * [Step 2] - Do we import polygons ?
	 * @return
	 */
	public boolean importPolygons() {
		return selectTypeStep.importPolygons();
	}

	/**
	 * [Step 2] - Do we import boxes ?
	 * @return
	 */
	public boolean importBoxes() {
		return selectTypeStep.importBoxes();
	}
	
	/**
	 * [Step 3] - Get the import type.
	 * @return
	 */
	public int getImportType() {
		return selectXYStep.getImportType();
	}
	
	/**
	 * [Step 3] - Get the X column.
	 * @return
	 */
	public int getXColumnIndex() {
		return selectXYStep.getXColumnIndex();
	}
	
	/**
	 * [Step 3] - Get the Y column.
	 * @return
	 */
	public int getYColumnIndex() {
		return selectXYStep.getYColumnIndex();
	}

	/**
	 * [Step 3] - Get the Z column.
	 * @return
	 */
	public int getZColumnIndex() {
		return selectXYStep.getZColumnIndex();
	}
	
	/**
	 * [Step 3] - Get the opposite X column.
	 * @return
	 */
	public int getOppositeXColumnIndex() {
		return selectXYStep.getOppositeXColumnIndex();
	}
	
	/**
	 * [Step 3] - Get the opposite Y column.
	 * @return
	 */
	public int getOppositeYColumnIndex() {
		return selectXYStep.getOppositeYColumnIndex();
	}

	/**
	 * [Step 3] - Get the opposite Z column.
	 * @return
	 */
	public int getOppositeZColumnIndex() {
		return selectXYStep.getOppositeZColumnIndex();
	}

	/**
	 * [Step 3] - No header found.
	 * @return
	 */
	public boolean getNoHeader() {
		return selectXYStep.noHeaderFound();
	}

	/**
	 * Get column for geometry.
	 * @return
	 */
	public int getPolygonColumnIndex() {
		return selectXYStep.getPolygonColumnIndex();
	}

	/**
	 * Get other values to create polygon
	 * @return
	 */
	public String getPolygonValue() {
		return selectXYStep.getPolygonValue();
	}
}
