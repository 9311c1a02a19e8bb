/*
 * Holds the settings of one import job as plain strings, including the point-cloud file list. The
 * short constructor fills only the identifying fields. It sets the image flags and
 * overwriteExisting to "false", leaves the other options null, and starts with an empty file list.
 * The full constructor takes every value as given. Flag and number fields stay strings here, and
 * ProcessTask parses them when it reads them.
 */
package com.torvibex.orbitx.uif.task.manager;

import java.io.File;
import java.util.ArrayList;

public class ImportTask {

	/**
	 * The id is what ProcessTask.getTaskId returns.
	 */
	private String id;
	private String extension;
	private String type;
	/**
	 * A path string, turned into a File on demand by getLocationFile.
	 */
	private String location;
	private String date;
	private String result;
	/**
	 * A mutable list that is shared rather than copied. getPointcloudFiles hands out this same
	 * list, and the full constructor stores the caller's list as it is.
	 */
	private ArrayList<String> pointcloudFiles;
	/**
	 * The image flags hold text such as "false". ProcessTask reads applyBlurring,
	 * applyImageObjects and applyImageSegmentations through Numbers.getBoolean with false as the
	 * fallback.
	 */
	private String imagery;
	private String applyBlurring;
	private String applyImageObjects;
	private String applyImageSegmentations;
	/**
	 * These options start as null in the short constructor, so null marks a setting that was never
	 * given.
	 */
	private String newLocation;
	private String archiveOriginalRun;
	private String removeOriginalRun;
	private String moveImages;
	private String applyMask;
	/**
	 * Stored as text. ProcessTask parses it with Numbers.getInteger and falls back to 0.
	 */
	private String jpegQuality;
	private String resolution;
	private String name;
	private String action;
	private String crs;
	private String pixelSize;
	private String radius;
	private String color;
	private String transparency;
	private String colorBy;
	private String value;
	private String maskFile;
	private String maskColor;
	private String sourceDirectory;
	/**
	 * Defaults to "false" in the short constructor. ProcessTask parses it the same way as the
	 * image flags.
	 */
	private String overwriteExisting;
	
	/**
	 * A minimal task: result starts empty rather than null, and addPointcloudFile can be called at
	 * once because the list already exists.
	 */
	public ImportTask(String id, String extension,String type,String location, String date) {
		this.id = id;
		this.extension = extension;
		this.type = type;
		this.location = location;
		this.date = date;
		// An empty string, not null, so callers can append to or show the result before any is
		// set.
		this.result = "";
		this.pointcloudFiles = new ArrayList<String>();
		this.imagery = "false";
		this.applyBlurring = "false";
		this.applyImageObjects = "false";
		this.applyImageSegmentations = "false";
		this.newLocation = null;
		this.archiveOriginalRun = null;
		this.removeOriginalRun = null;
		this.moveImages = null;
		this.applyMask = null;
		this.jpegQuality = null;
		this.resolution = null;
		this.name = null;
		this.action = null;
		this.crs = null;
		this.pixelSize = null;
		this.radius = null;
		this.color = null;
		this.transparency = null;
		this.colorBy = null;
		this.value = null;
		this.maskFile = null;
		this.maskColor = null;
		this.sourceDirectory = null;
		this.overwriteExisting = "false";
	}
	
	/**
	 * Every field is assigned exactly as passed, with no defaults, so a null here stays null. A
	 * null pointcloudFiles would make addPointcloudFile and getPointcloudFileNames throw.
	 */
	public ImportTask(String id, String extension,String type,String location, String date,
            String result,ArrayList<String> pointcloudFiles,String imagery,
            String applyBlurring,String applyImageObjects,String applyImageSegmentations,
            String newLocation,String archiveOriginalRun,String removeOriginalRun,String moveImages,String applyMasks, String jpegQuality, String resolution,
            String name,String action,
            String crs,String pixelSize,String radius,String color,String transparency,String colorBy,String value,
            String maskFile,String maskColor,String sourceDirectory,String overwriteExisting) {
		super();
		this.id = id;
		this.extension = extension;
		this.type = type;
		this.location = location;
		this.date = date;
		this.result = result;
		this.pointcloudFiles = pointcloudFiles;
		this.imagery = imagery;
		this.applyBlurring = applyBlurring;
		this.applyImageObjects = applyImageObjects;
		this.applyImageSegmentations = applyImageSegmentations;
		this.newLocation = newLocation;
		this.archiveOriginalRun = archiveOriginalRun;
		this.removeOriginalRun = removeOriginalRun;
		this.moveImages = moveImages;
		// The parameter named applyMasks fills the applyMask field.
		this.applyMask = applyMasks;
		this.jpegQuality = jpegQuality;
		this.resolution = resolution;
		this.name = name;
		this.action = action;
		this.crs = crs;
		this.pixelSize = pixelSize;
		this.radius = radius;
		this.color = color;
		this.transparency = transparency;
		this.colorBy = colorBy;
		this.value = value;
		this.maskFile = maskFile;
		this.maskColor = maskColor;
		this.sourceDirectory = sourceDirectory;
		this.overwriteExisting = overwriteExisting;
	}
	
	public String getId() {
		return id;
	}
	
	public String getExtension() {
		return extension;
	}
	
	public String getType() {
		return type;
	}
	
	public String getLocation() {
		return location;
	}
	
	public File getLocationFile() {
		// A new File object is built on each call. A null location makes the File constructor
		// throw NullPointerException.
		return new File(location);
	}
	
	public String getResult() {
		return result;
	}
	
	public void setResult(String result) {
		this.result = result;
	}

	public String getDate() {
		return date;
	}
	
	public void setDate(String date) {
		this.date = date;
	}
	
	public void addPointcloudFile(String pointcloudFile) {
		// Appends to the shared list, so anyone holding the result of getPointcloudFiles sees the
		// new entry.
		pointcloudFiles.add(pointcloudFile);
	}
	
	public ArrayList<String> getPointcloudFiles() {
		// Returns the live list, not a copy, so changes made through it change this task.
		return pointcloudFiles;
	}
	
	public String[] getPointcloudFileNames() {
		// Returns a new array that is a snapshot: later additions to the list do not show in it.
		return pointcloudFiles.toArray(new String[0]);
	}
	
	public String getImagery() {
		return imagery;
	}
	
	public void setImagery(String imagery) {
		this.imagery = imagery;
	}
	
	public String getApplyBlurring() {
		return applyBlurring;
	}
	
	public void setApplyBlurring(String applyBlurring) {
		this.applyBlurring = applyBlurring;
	}
	
	public String getApplyImageObjects() {
		return applyImageObjects;
	}
	
	public void setApplyImageObjects(String applyImageObjects) {
		this.applyImageObjects = applyImageObjects;
	}
	
	public String getApplyImageSegmentations() {
		return applyImageSegmentations;
	}
	
	public void setApplyImageSegmentations(String applyImageSegmentations) {
		this.applyImageSegmentations = applyImageSegmentations;
	}
	
	public String getNewLocation() {
		return newLocation;
	}
	
	public void setNewLocation(String newLocation) {
		this.newLocation = newLocation;
	}
	
	public String getArchiveOriginalRun() {
		return archiveOriginalRun;
	}
	
	public void setArchiveOriginalRun(String archiveOriginalRun) {
		this.archiveOriginalRun = archiveOriginalRun;
	}

	public String getRemoveOriginalRun() {
		return removeOriginalRun;
	}

	public void setRemoveOriginalRun(String removeOriginalRun) {
		this.removeOriginalRun = removeOriginalRun;
	}

	public String getMoveImages() {
		return moveImages;
	}

	public void setMoveImages(String moveImages) {
		this.moveImages = moveImages;
	}

	public String getApplyMask() {
		return applyMask;
	}

	public void setApplyMask(String applyMask) {
		this.applyMask = applyMask;
	}

	public String getJpegQuality() {
		return jpegQuality;
	}

	public void setJpegQuality(String jpegQuality) {
		this.jpegQuality = jpegQuality;
	}

	public String getResolution() {
		return resolution;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getCRS() {
		return crs;
	}

	public void setCRS(String crs) {
		this.crs = crs;
	}

	public String getPixelSize() {
		return pixelSize;
	}

	public void setPixelSize(String pixelSize) {
		this.pixelSize = pixelSize;
	}

	public String getRadius() {
		return radius;
	}

	public void setRadius(String radius) {
		this.radius = radius;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getTransparency() {
		return transparency;
	}

	public void setTransparency(String transparency) {
		this.transparency = transparency;
	}

	public String getColorBy() {
		return colorBy;
	}

	public void setColorBy(String colorBy) {
		this.colorBy = colorBy;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getMaskFile() {
		return maskFile;
	}

	public void setMaskFile(String maskFile) {
		this.maskFile = maskFile;
	}

	public String getMaskColor() {
		return maskColor;
	}

	public void setMaskColor(String maskColor) {
		this.maskColor = maskColor;
	}

	public String getSourceDirectory() {
		return sourceDirectory;
	}

	public void setSourceDirectory(String sourceDirectory) {
		this.sourceDirectory = sourceDirectory;
	}

	public String getOverwriteExisting() {
		return overwriteExisting;
	}

	public void setOverwriteExisting(String overwriteExisting) {
		this.overwriteExisting = overwriteExisting;
	}
}
