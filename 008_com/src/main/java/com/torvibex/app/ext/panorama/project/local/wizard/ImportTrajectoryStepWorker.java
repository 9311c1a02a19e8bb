/*
 * Runs ImportTrajectoryStep's file import on a separate thread started by its actionPerformed,
 * then reports the outcome through the step's status label and progress monitor. Here the import
 * reports failure by throwing, so the catch logs the error with the file path and shows the error
 * message.
 */
package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitNaming;

class ImportTrajectoryStepWorker
	implements Runnable {
    private MoMaDataType dataType;
    private String filePath;
    private ImportTrajectoryStep step;

    ImportTrajectoryStepWorker(ImportTrajectoryStep step,
	    MoMaDataType dataType, String filePath) {
	this.step = step;
	this.dataType = dataType;
	this.filePath = filePath;
    }

    public void run() {
	try {
	    ImportTrajectoryStep
		    .importTrajectoryFile(this.dataType, this.filePath, this.step.progressBar);
	    this.dataType.resetResources(true);
	    this.step.statusLabel.setText("");
	    // A cancel request takes priority over success, so a cancelled import shows the cancelled
	    // text rather than done.
	    if (this.step.progressBar.getMonitor().shouldCancel()) {
		this.step.progressBar.getMonitor().finishTask();
		this.step.progressBar.getMonitor().positionWithMessage(
			0.0,
			OrbitNaming.getCancelledText());
	    } else {
		this.step.statusLabel.setText("Done");
		this.step.progressBar.getMonitor().finishTask();
		this.step.progressBar.getMonitor().positionWithMessage(0.0,
			OrbitNaming.getDoneText());
	    }
	} catch (Exception e) {
	    Message.printError(ImportTrajectoryStep.class.getSimpleName(), e,
		    "Error while import trajectory '" + this.filePath + "'");
	    this.step.statusLabel.setText("Error");
	    this.step.progressBar.getMonitor().finishTask();
	    this.step.progressBar.getMonitor().positionWithMessage(0.0,
		    Settings.getLanguage("ext_panorama.generic.importtrajectory.error",
			    "Error, consult logfile"));
	}
	// These lines run after success, cancel or error. Resetting importing restores the button to
	// file selection, and resetCancel keeps the next import from starting already cancelled.
	this.step.chooseButton.setText(OrbitNaming.getTextChooseFile());
	this.step.importing = false;
	this.step.progressBar.getMonitor().resetCancel();
	// Inform the listeners
	this.step.viewer.informProjectListeners();
    }
}
