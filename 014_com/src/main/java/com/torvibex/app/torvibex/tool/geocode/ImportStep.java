/*
 * Last step of the geocode wizard: it reads every choice the user made from GeocodeWizard (table,
 * table name, source CRS, import type, coordinate columns, polygon column and value, header flag),
 * builds an ImportTask from them and runs it, then turns the task's generated model into a
 * temporary dataset. The task runs on a new thread when the Import button is pressed, or inline
 * when GeocodeWizard.doImport calls doImport(false). The button shows "Cancel" from just before
 * the task runs until createDataSet restores it, so a second click stops the running task instead
 * of starting another one.
 */
package com.torvibex.app.torvibex.tool.geocode;

import com.torvibex.detection.DetectorManager;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.dataseteditor.util.DataSetSave;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Import data.
 */
public class ImportStep extends AbstractWizardStep implements ActionListener {
	
	/**
	 * Holds the constructor argument after the cast; every wizard getter used by doImport and
	 * createDataSet goes through it.
	 */
	private GeocodeWizard wizard;
	private JButton importButton;
	private ToolProgressBar progressBar;
	/**
	 * Replaced on each doImport call and kept afterwards, so actionPerformed can ask whether the
	 * latest task is still running and stop it.
	 */
	private ImportTask importTask;
	/**
	 * Assigned by createDataSet before finish is enabled, by startRun and by the direct path of
	 * doImport, and reset by clear. GeocodeWizard.finish reads it.
	 */
	private I_DataSet savedDataSet;
	
	/**
	 * Create a new step.
	 */
	public ImportStep( I_Wizard wizard) {
		super(wizard, Settings.getLanguage("uif.importgeocodewizard.importdata.username", "Import"), Settings.getLanguage("uif.importgeocodewizard.importdata.title", "Import data"));
		// Only a GeocodeWizard can be passed here; any other I_Wizard makes this cast throw
		// ClassCastException.
		this.wizard = (GeocodeWizard) wizard;
		
		importButton = OrbitComponents.createButton(Settings.getLanguage("uif.importgeocodewizard.importdata.import.button", "Import"));
		importButton.addActionListener(this);		
		progressBar = new ToolProgressBar();		
		
		JPanel panel = OrbitComponents.createPanel(new VerticalLayout(5, 0.5f));
		panel.add(importButton);
		panel.add(progressBar.getComponent(), VerticalLayout.place(5,true));
		
		JPanel importPanel = OrbitComponents.createPanel(new BorderLayout());
		importPanel.setBorder(new EmptyBorder(10, 0, 0, 0));
		importPanel.add(panel, BorderLayout.CENTER);
		
		// Create basic components.
		JPanel component = super.generateBasicComponent();

		// Set text.
		String text = Settings.getLanguage("uif.importgeocodewizard.importdata.description", "Import data");
		WizardStyle.text(component, text, 5);

		// Set component.
		WizardStyle.component(component, importPanel);
		super.setComponent(component);
	}

	/**
	 * Clear resources.
	 */
	public void clear() {
		// Only drops the reference; the dataset is not closed here.
		savedDataSet = null;
	}
	
	public I_DataSet getSavedDataSet() {
		return savedDataSet;
	}
	
	/*******************************************************************************************************************
	 * IMPORT
	 */
	
	/**
	 * Run the given task and create the dataset from its result.
	 * @param task
	 */
	protected void startRun(ImportTask task) {
		// Reset first, so a null task or a failed run leaves no dataset from an earlier run for
		// finish to pick up.
		savedDataSet = null;
		if(task==null) {
			return;
		}
		// Run the task
		importButton.setText(Settings.getLanguage("uif.importgeocodewizard.importdata.cancel.button", "Cancel"));
		// Blocks the calling thread until the task ends. On the button path that is the worker
		// thread, so the Swing thread stays free to deliver the Cancel click.
		task.runTask();
		// Create the new dataset
		savedDataSet = createDataSet(task);
	}

	/**
	 * Perform Table import.
	 */
	public boolean doImport(boolean multithreaded) {
		I_Table table = wizard.getTable();
		String tableName = wizard.getTableName();
		String sourceCRS = wizard.getSourceCRS();
		int importType = wizard.getImportType();
		// Get columns.
		int xc = wizard.getXColumnIndex();
		int yc = wizard.getYColumnIndex();
		int zc = wizard.getZColumnIndex();
		
		int xc2 = wizard.getOppositeXColumnIndex();
		int yc2 = wizard.getOppositeYColumnIndex();
		int zc2 = wizard.getOppositeZColumnIndex();
		
		int pc = wizard.getPolygonColumnIndex();
		String pt = wizard.getPolygonValue();
		
		boolean nh = wizard.getNoHeader();
		
		// The progress bar's monitor is passed in, so the task reports its progress to the bar
		// shown in this step.
		importTask = new ImportTask(table, tableName, sourceCRS, importType, xc, yc, zc, xc2, yc2, zc2, pc, pt, nh, progressBar.getMonitor());
		
		// New thread
		if(multithreaded) {
			Runnable r = new Runnable() {
				public void run() {
					startRun(importTask);
				}
			};
			Thread t = new Thread(r);		
			t.start();
			// Returns at once, before the task has finished; success is signalled later by
			// fireCanFinish in createDataSet, not by this value.
			return true;
		}
		// Directly run.
		else {
			// Returns whether a dataset was created; the dataset itself is kept for finish.
			importTask.runTask();
			// Create the new dataset
			I_DataSet ds = createDataSet(importTask);
			// Also set inside createDataSet on success; assigning here as well stores null when
			// the save failed, so no earlier dataset remains.
			savedDataSet = ds;
			if(ds!=null) {
				return true;
			}
			else {
				return false;
			}
		}
	}
	
	/*******************************************************************************************************************
	 * ACTIONLISTENER IMPLEMENTATION
	 */
	
	/**
	 * Button action
	 */
	public void actionPerformed(ActionEvent e) {
		if(e.getSource()==importButton) {
			// A click while the task is running only requests a stop; the running thread still
			// reaches createDataSet when the task returns.
			if(importTask!=null && importTask.isRunning()) {
				importTask.requestStop();
			} 
			else {
				doImport(true);
			}
		}
	}

	/**
	 * Create a dataset.
	 */
	private I_DataSet createDataSet(ImportTask task) {
		// Restores the label first, so it is reset on success, on a failed read and on a save
		// error alike.
		importButton.setText(Settings.getLanguage("uif.importgeocodewizard.importdata.import.button", "Import"));
		I_DataSet ds = null;
		if(!task.isFailed()) {
			String name = task.getTableName();
			
			// Geocoded table.
			Model model = task.getGeneratedModel();
			DataSetUnit unit = DataSetUnit.fromName(name, new Model[]{model}, null);
			
			DataSetDescription dsd = new DataSetDescription(name);
			
			String crs = task.getSourceCRS();
			// Blank values count as no CRS; for example "  " trims to length 0 and is stored as
			// null.
			if(crs==null || crs.trim().length()==0) {
				crs = null;
			}
			dsd.setCRS(crs);
			
			// Set feature type: import type 50 produces boxes.
			if(task.getImportType() == ImportTask.TYPE_BOX) {
				dsd.setDataType(DetectorManager.FEATURETYPE_BOX);
			}			
			unit.setDataSetDescription(dsd);
			
			// Save
			try {
				ds = DataSetSave.saveTemporary(wizard.getDataSetList(), unit);
			} catch (Exception e) {
				Message.printError(ImportStep.class.getSimpleName(), e, "Error while saving temporary dataset!");
				// Returns before fireCanFinish, so Finish stays disabled after a save error.
				return null;
			}
			
			// Invalid rows.
			List<Integer> rows = task.getProblematicRows();
			if(rows.size()>0) {
				// Fewer than 20 bad rows are listed in the dialog; rows 3 and 7 give "...: 3, 7, "
				// with a trailing comma. With 20 or more only a general message is shown, and the
				// full list is always logged below.
				if(rows.size()<20) {
					StringBuffer sb = new StringBuffer();
					for(Integer i : rows) {
						sb.append(i+", ");
					}
					String errLabel = Settings.getLanguage("uif.importgeocodewizard.importdata.error1", "Error while parsing the following row(s)");    				
	            	MessageDialog.showErrorDialog(wizard.getComponent(), errLabel + " : "+sb.toString());
				}
				else {
					String errTooMuch = Settings.getLanguage("uif.importgeocodewizard.importdata.error2", "Error while parsing a large number of rows.\nPlease consult the logfile for a complete list.");
            		MessageDialog.showErrorDialog(wizard.getComponent(), errTooMuch);
				}
				Message.printError(ImportStep.class.getSimpleName(), "Error parsing these rows : "+Arrays.toString(rows.toArray(new Integer[0])));
			}
			savedDataSet = ds;
			// Finish is enabled only here, after the temporary save succeeded, even if some rows
			// failed to parse.
			wizard.getEventManager().fireCanFinish(true);				
		} else {
			String err = Settings.getLanguage("uif.importgeocodewizard.importdata.error3", "Failed to read the table.");    				
			// No dataset is created on a failed read, so the method returns null and Finish is not
			// enabled.
			MessageDialog.showErrorDialog(wizard.getComponent(), err);
			Message.printError(ImportStep.class.getSimpleName(), "Failed to read the table.");
		}
		return ds;
	}

}
