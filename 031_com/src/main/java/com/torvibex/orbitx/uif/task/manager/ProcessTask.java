/*
 * Wraps an ImportTask for display and execution, passing the import settings through and adding
 * per-task UI state. The constructor creates one ToolProgressBar per task, and its component and
 * monitor are cached so that the view and the worker share the same bar. String flags from the
 * import task are parsed here into boolean and int values with fallbacks, and getObjects builds
 * the row shown in a task table.
 */
package com.torvibex.orbitx.uif.task.manager;

import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;

public class ProcessTask {

	private ImportTask importTask;
	private String description;
	/**
	 * "0" means disabled and any other string means enabled, and it starts as "0".
	 */
	private String enabled;
	private String label;
	private String progress;
	private String date;
	private ToolProgressBar progressBar;
	private Component progressBarComponent;
	private ProgressMonitor progressMonitor;

	public ProcessTask(ImportTask importTask) {
		super();
		this.importTask = importTask;
		this.progressBar = new ToolProgressBar();
		this.progressBarComponent = progressBar.getComponent();
		this.progressMonitor = progressBar.getMonitor();
		this.label = "";
		this.enabled = "0";
	}

	/**
	 * The run file and the project file both resolve to the import task's location, so the two
	 * getters always return equal paths.
	 */
	public File getRunFile() {
		return importTask.getLocationFile();
	}
	
	public File getProjectFile() {
		return importTask.getLocationFile();
	}
	
	public ImportTask getImportTask() {
		return importTask;
	}	
	
	public String getTaskId() {
		return importTask.getId();
	}
	
	public String getExtension() {
		return importTask.getExtension();
	}
	
	public String getTaskType() {
		return importTask.getType();
	}
	
	public ArrayList<String> getPointcloudFiles() {
		return importTask.getPointcloudFiles();
	}
	
	public String[] getPointcloudFileNames() {
		return importTask.getPointcloudFileNames();
	}
	
	public boolean applyBlurring() {
		// Parsed with false as the fallback, so a null flag reads as off.
		return Numbers.getBoolean(importTask.getApplyBlurring(),false);
	}
	
	public boolean applyImageObjects() {
		return Numbers.getBoolean(importTask.getApplyImageObjects(),false);
	}

	public boolean applyImageSegmentations() {
		return Numbers.getBoolean(importTask.getApplyImageSegmentations(),false);
	}

	public boolean overwriteExisting() {
		return Numbers.getBoolean(importTask.getOverwriteExisting(),false);
	}
	
	public String getApplyMask() {
		return importTask.getApplyMask();
	}
	
	public int getJpegQuality() {
		// A missing jpegQuality setting comes back as 0.
		return Numbers.getInteger(importTask.getJpegQuality(),0);
	}
	
	public String getResolution() {
		return importTask.getResolution();
	}
	
	public String getColor() {
		return importTask.getColor();
	}

	public String getTransparency() {
		return importTask.getTransparency();
	}	

	public String getValue() {
		return importTask.getValue();
	}

	public String getDescription() {
		return this.description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public boolean isEnabled() {
		// Any value other than "0", such as "1" or "true", counts as enabled. Because equals is
		// called on the field, setEnabled must not be given null.
		if(this.enabled.equals("0")) {
			return false;
		}
		else {
			return true;
		}
	}
	
	public void setEnabled(String enabled) {
		this.enabled = enabled;
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getProgress() {
		return progress;
	}
	
	public void setProgress(String progress) {
		this.progress = progress;
	}
	
	public String getDate() {
		return date;
	}
	
	public void setDate(String date) {
		this.date = date;
	}	
	
	public Object[] getObjects() {
		// Row values in column order: enabled, description, progress, date, then the fixed text
		// "remove".
		return new Object[] {this.enabled,this.description,this.progress,this.date,"remove"};
	}
	
	public Component getProgressBar() {
		return this.progressBarComponent;
	}
	
	public ProgressMonitor getProgressMonitor() {
		return this.progressMonitor;
	}

	public void setStartPosition() {
		// Delegates to the shared progress bar, so it affects the component returned by
		// getProgressBar.
		progressBar.setStartPosition();
	}

}
