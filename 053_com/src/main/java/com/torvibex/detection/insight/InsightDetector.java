package com.torvibex.detection.insight;

import com.torvibex.tool.progress.ProgressMonitor;

import java.util.ArrayList;
import java.util.Map;

/**
 * Introduce a insight detector interface.
 * 
 */
public interface InsightDetector {

	/**
	 * Returns the name of detector
	 */
	public String getName();

	/**
	 * Returns the job type the detector is associated to.
	 */
	public String getJobType();
	
	/**
	 * Return true if a job type can used.
	 */
	public boolean canDetect(String jobType);

	/**
	 * Called at beginning of startDetection to know if the detector wants a progressbar to be displayed.
	 */
	public boolean displayProgressbar();

	/**
	 * Method to start detection.
	 *
	 * @param outputPath Specific output path for the detector to store the output data.
	 * @param arguments The concrete arguments used to do detection.
	 * @param output	  The concrete output argument keys resulting from the job.
	 * @param pmonitor   A progress monitor to report advancement of the progress and viewing if the job is being
	 *                   cancelled.
	 * @return true if the detection was successful.
	 */
	public boolean startDetection(String outputPath, Map<String, Object> arguments,
			Map<String, Object> output, ProgressMonitor pmonitor) throws Exception;
	
	/**
	 * Returns the list of arguments ID referred by detector.
	 */
	public ArrayList<String> getJobArguments();

}
