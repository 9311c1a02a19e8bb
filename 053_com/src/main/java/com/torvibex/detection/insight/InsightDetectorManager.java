package com.torvibex.detection.insight;

import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * 
 * Class that holds a list of all available detectors. 
 * 
 */
public final class InsightDetectorManager  {

	/** Job type for 2D object insight. */
	public static String JOB_TYPE_IMAGE_2D_OBJECT = "image_2d_object";
	/** Job type for 2D image segmentation. */
	public static String JOB_TYPE_IMAGE_2D_SEGMENTATION = "image_2d_segmentation";
	/** Job type for 3D point cloud segmentation. */
	public static String JOB_TYPE_POINTCLOUD_3D_SEGMENTATION = "pointcloud_3d_segmentation";
	/** Job type for segmented orthophoto. */
	public static String JOB_TYPE_ORTHOPHOTO_SEGMENTED = "orthophoto_segmented";	
	/** Job type for segmented Digital Surface Model. */
	public static String JOB_TYPE_ORTHOPHOTO_DSM_SEGMENTED = "orthophoto_dsm_segmented";
	/** Job type for lines 3D. */
	public static String JOB_TYPE_LINES_3D = "lines_3d_job";
	/** Job type for objects 3D. */
	public static String JOB_TYPE_OBJECTS_3D = "objects_3d_job";
	
	private InsightDetectorManager() {}	
	
	/**
	 * Holds class names only, in registration order. Every access synchronizes on this list.
	 */
	private static ArrayList<String> detectorClassNames;
	
	static {
		detectorClassNames = new ArrayList<String>();
	}
	
	/**
	 * Returns a set of string constants that are valid job types detectable by the Orbit engine.
	 */
	public static String[] getJobTypes() {
		// Only these three job types are reported, and detectorCanBeUsed accepts only them. A new
		// array is built on each call.
		return new String[] {JOB_TYPE_IMAGE_2D_OBJECT,JOB_TYPE_IMAGE_2D_SEGMENTATION,JOB_TYPE_POINTCLOUD_3D_SEGMENTATION};
	}

	/**
	 * Returns true detector can be used otherwise returns false
	 */
	public static boolean detectorCanBeUsed(String detectableJobType) {
		String[] types = getJobTypes();
		for(int i=0; i<types.length; i++) {
			// A null job type throws NullPointerException here.
			if(detectableJobType.equals(types[i])) {
				return true;
			}
		}
		return false;
	}	
	
	/**
	 * Adds a detector by specifying the class name of the detector. 
	 */
	public static void addDetector(String detectorClassName) {
		if(detectorClassName == null) return;
		synchronized(detectorClassNames) {
			// Duplicates are ignored, so the first registration fixes a class's position in the
			// search order.
			if(detectorClassNames.contains(detectorClassName)) return;
			detectorClassNames.add(detectorClassName);
		}
	}
	
	/**
	 * Removes the detector whose class name is specified in the argument. 
	 */
	public static void removeDetector(String detectorClassName) {
		if(detectorClassName == null) return;
		synchronized(detectorClassNames) {
			detectorClassNames.remove(detectorClassName);
		}
	}
	
	/**
	 * Returns true if the detector manager contains a detector with the
	 * class name specified in the argument. 
	 */
	public static boolean hasDetector(String detectorClassName) {
		synchronized(detectorClassNames) {
			return detectorClassNames.contains(detectorClassName);
		}
	}
	
	/**
	 * Removes all detectors
	 */
	public static void clearDetectors() {
		synchronized(detectorClassNames) {
			detectorClassNames.clear();
		}
	}	

	/**
	 * Returns an array of strings with the class names of the available detectors. 
	 */
	public static String[] listDetectors() {
		String[] outList;
		synchronized(detectorClassNames) {
			// Copies the names under the lock so callers can iterate without holding it.
			outList = detectorClassNames.toArray(new String[0]);
		}
		return outList;
	}

	/**
	 * Returns an instance of an insight detector associated to the specified job type. 
	 *
	 * @param jobType The job type to consider.
	 * @return The valid insight detector, null if it can not be found.
	 */
	public static InsightDetector getInsightDetector(String jobType) {
		try {
			Message.print("InsightDetectorManager", "Get insight detector with job type '" + jobType + "'");
			InsightDetector insightDetector = findDetector(jobType);
			if(insightDetector == null) {
				Message.printError("InsightDetectorManager", "No insight detector found!");
			}
			return insightDetector;
		}
		catch(Exception ex) {
			Message.printError("InsightDetectorManager", ex, "Error while get " +
					"insight detector from job type '" + jobType + "'.");
		}
		return null;
	}
	  
	/**
	 * Returns an instance of an insight detector associated to the specified job type.
	 */
	public static InsightDetector findDetector(String jobType) throws Exception {
		// Every call creates fresh instances through each class's no-arg constructor, in
		// registration order, and returns the first that accepts the job type. Classes that are
		// not InsightDetector are skipped. A class that fails to load or instantiate aborts the
		// whole search with an exception.
		String[] classes = listDetectors();
		for(int i=0; i<classes.length; i++) {
			String cls = classes[i];
			Class<?> clazz = Class.forName(cls);
			Object obj = clazz.newInstance();
			if (obj instanceof InsightDetector) {
				InsightDetector insightDetector = (InsightDetector) obj;
				if(insightDetector.canDetect(jobType)) {
					return insightDetector;
				}
			}
		}
		return null;
	}	
	
	/**
	 * Returns a list of all available detectors.
	 * @return List of detectors, empty if none.
	 */
	public static ArrayList<InsightDetector> getDetectors() throws Exception {
		ArrayList<InsightDetector> output = new ArrayList<InsightDetector>();
		String[] classes = listDetectors();
		for(int i=0; i<classes.length; i++) {
			String cls = classes[i];
			Class<?> clazz = Class.forName(cls);
			Object obj = clazz.newInstance();
			if (obj instanceof InsightDetector) {
				InsightDetector insightDetector = (InsightDetector) obj;
				output.add(insightDetector);
			}
		}
		return output;		
	}	
	 
	/**
	 * Returns the insight detector name associated to {@code jobType}.
	 *
	 * @param jobType The job type to consider.
	 * @return The insight detector name or "No name" if no insight detector found.
	 */
	public static String findDetectorName(String jobType) throws Exception {
		// Returned when no registered detector accepts the job type.
		String output = "No name";
		InsightDetector insightDetector = findDetector(jobType);
		if(insightDetector != null) {
			output = insightDetector.getName();
		}
		return output;
	}	
	
}
