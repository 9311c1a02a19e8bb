/*
 * Builds the command-line arguments and a matching Python launcher script for a 2D object
 * detection job on the photos of a scene. startDetection stores the scene path, output folder and
 * detector folder from the parameter map, then passes this instance to a GenericInsightDetector.
 * getJobArguments depends on those fields. It may also rename the scene file on disk so that its
 * name equals GenericInsightDetector.CONTEXT_SCENE_FILENAME, and it passes the file's folder. The
 * static createPythonScript writes a script whose three required options, --photos,
 * --photo_object_detector and --output, are exactly the ones getJobArguments always supplies.
 */
package com.torvibex.app.ext.feature_detection.insight_detectors;

import com.torvibex.detection.insight.InsightDetector;
import com.torvibex.detection.insight.InsightDetectorManager;
import com.torvibex.tool.Strings;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/**
 * A class that creates a job to detect 2D objects in a photogrammetry scene project
 */
public final class Objects2DJobCreator implements InsightDetector {
	
	// parameters
	protected String _scenePath = null;
	/**
	 * These fields are set by startDetection and read by getJobArguments, which may also update
	 * _scenePath after a rename.
	 */
	protected String _projectDir = null;
	protected String _detectorDir = null;

	/**
	 * Returned by getJobType and compared against in canDetect.
	 */
	private static String jobType = InsightDetectorManager.JOB_TYPE_IMAGE_2D_OBJECT;
    private static String jobName = "Objects2DJob";

	/**
	 * Objects 2D job creator
	 */
	public Objects2DJobCreator() {
	}

	public final String getName() {
		return "Image 2D Objects";
	}

    @Override
    public final String getJobType() {
        return jobType;
    }

	@Override
	public final boolean canDetect(String jobType) {
		// The parameter shadows the static field, so the field is reached through the class name.
		return Strings.equals(jobType, Objects2DJobCreator.jobType);
	}

	@Override
	public final boolean displayProgressbar() {
		return true;
	}

	@Override
	public final boolean startDetection(String jobType, Map<String, Object> parameters, Map<String, Object> options, ProgressMonitor p) throws Exception {

		// read parameters
		try {
			// A missing key gives null, and toString then throws NullPointerException, which is
			// swallowed; the field keeps its previous value. The two reads below behave the same
			// way.
			_scenePath = parameters.get(InsightDetectorParameters.SCENE_PATH).toString(); // scene file
		} catch (Exception e) {
		}

		try {
			_projectDir = parameters.get(InsightDetectorParameters.OUTPUT_DIR).toString(); // output folder
		} catch (Exception e) {
		}

		try {
			_detectorDir = parameters.get(InsightDetectorParameters.DETECTOR_DIR).toString(); // detector folder
		} catch (Exception e) {
		}

		// The generic detector receives this instance along with all the inputs, and its boolean
		// result is returned unchanged.
		GenericInsightDetector detector = new GenericInsightDetector();
		return detector.startDetection(this, jobType, parameters, options, p);
	}


	@Override
	public final ArrayList<String> getJobArguments() {
		// Arguments are flag and value pairs in a fixed order.
		ArrayList<String> arguments = new ArrayList<String>();

		arguments.add("--photos");
		// _scenePath must already be set, because new File(null) throws NullPointerException.
		File scene = new File(_scenePath);
		// Example: a scene at D:\job\input is moved to D:\job\ followed by CONTEXT_SCENE_FILENAME,
		// in the same folder.
		if (!Strings.equals(scene.getName(), GenericInsightDetector.CONTEXT_SCENE_FILENAME)) {
			// rename the scene file to the expected context scene file name
			String newSceneFileName = scene.getParent() + "\\" + GenericInsightDetector.CONTEXT_SCENE_FILENAME;
			try {
				FileSystem.renameFile(scene.getAbsolutePath(), newSceneFileName);
				// Updated only when the rename succeeds, so a later call finds the expected name
				// and does not rename again. On failure the trace is printed and an exception is
				// thrown.
				_scenePath = newSceneFileName;
			} catch (Exception e) {
				e.printStackTrace();
				throw new IllegalStateException(e);
			}
		}
		// scene still refers to the old name, but its parent folder is the same as the renamed
		// file's, so the folder passed is correct whether or not a rename happened.
		arguments.add(scene.getParent());

		arguments.add("--photo_object_detector");
		arguments.add(_detectorDir);

		arguments.add("--output");
		arguments.add(_projectDir);

        arguments.add("--job_name");
        arguments.add(jobName);

		return arguments;
	}


	/**
	 * Creates a python script that runs the job with the given command line args.
	 *
	 * @return The absolute path to the python script.
	 */
	protected static String createPythonScript(String projectFolderPath) throws IOException {
		// create the python script
		String scriptFilePath = projectFolderPath + "\\script.py";
		// The path is joined with a backslash, as in the 3D job creator.
		File scriptFile = new File(scriptFilePath);
		// An existing script is removed first, and a failed delete is ignored.
		if (scriptFile.exists()) {
			try {
				FileSystem.deleteFile(scriptFilePath);
			} catch (Exception e) {
			}
		}
		if (!scriptFile.getParentFile().isDirectory()) {
			scriptFile.getParentFile().mkdirs();
		}
		// Missing parent folders were created just above, so the file can be made here.
		scriptFile.createNewFile();
		// write to file
		BufferedWriter writer;
		String carriageReturn = "\n";
		writer = new BufferedWriter(new FileWriter(scriptFilePath));

		// intro
		writer.write("import os" + carriageReturn);
		writer.write("import argparse" + carriageReturn);


		// api
		writer.write("from job_manager import JobManager, PCType" + carriageReturn);
		writer.write("import ccmasterkernel" + carriageReturn);


		// args
		writer.write("parser = argparse.ArgumentParser()" + carriageReturn);
		// getJobArguments fills the three required options and --job_name. --jobqueue, --itwin_id
		// and --process_on_cloud are never passed, so they take their defaults.
		writer.write("parser.add_argument('--photos', type=str, required=True, help='ContextScene folder with photos')" + carriageReturn);
		writer.write("parser.add_argument('--photo_object_detector', type=str, required=True, help='ContextDetector folder with Photo object detector')" + carriageReturn);
		writer.write("parser.add_argument('--output', type=str, required=True, help='Output directory')" + carriageReturn);
		writer.write("parser.add_argument('--jobqueue', type=str, required=False, help='Jobqueue directory')" + carriageReturn);
		writer.write("parser.add_argument('--itwin_id', type=str, required=False, help='Reality Data Service project ID')" + carriageReturn);
		writer.write("parser.add_argument('--process_on_cloud', action='store_true', required=False, help='Process job using the Reality Data Analysis Service')" + carriageReturn);
		writer.write("parser.add_argument('--job_name', type=str, required=False, help='Name for the job')" + carriageReturn);
		writer.write("args = parser.parse_args()" + carriageReturn);

		// get args values
		writer.write("photos=args.photos" + carriageReturn);
		writer.write("photo_object_detector=args.photo_object_detector" + carriageReturn);
		writer.write("output=args.output" + carriageReturn);
		writer.write("jobqueue=args.jobqueue" + carriageReturn);
		// Absent optional strings become '' so the string concatenations in the prints below do
		// not fail on None.
		writer.write("if jobqueue is None: jobqueue = ''" + carriageReturn);
		writer.write("itwin_id=args.itwin_id" + carriageReturn);
		writer.write("if itwin_id is None: itwin_id = ''" + carriageReturn);
		writer.write("process_on_cloud=args.process_on_cloud" + carriageReturn);
		writer.write("if process_on_cloud is None: process_on_cloud = False" + carriageReturn);
		writer.write("job_name=args.job_name" + carriageReturn);
		writer.write("if job_name is None: job_name = ''" + carriageReturn);

		// print the parameters
		writer.write("print('Job parameters: ')" + carriageReturn);
		writer.write("print('  photos: '+photos)" + carriageReturn);
		writer.write("print('  photo_object_detector: '+photo_object_detector)" + carriageReturn);
		writer.write("print('  output: '+output)" + carriageReturn);
		writer.write("print('  jobqueue: '+jobqueue)" + carriageReturn);
		writer.write("print('  itwin_id: '+itwin_id)" + carriageReturn);
		writer.write("print('  process_on_cloud: '+str(process_on_cloud))" + carriageReturn);
		writer.write("print('  job_name: '+job_name)" + carriageReturn);

		// paths
		writer.write("references_path=''" + carriageReturn);
		// The JobManager is built only after the parameters are printed, and the job is added on
		// the final written line.
		writer.write("job_manager = JobManager(references_path)" + carriageReturn);
		writer.write("job_manager.setCallback()" + carriageReturn);

		// run
		writer.write("job_manager.addObjects2DJob(photos=photos,photo_object_detector=photo_object_detector,output=output,jobqueue=jobqueue,itwin_id=itwin_id,process_on_cloud=process_on_cloud,job_name=job_name)" + carriageReturn);

		// Closing flushes the buffered text to disk.
		writer.close();

		// The returned string is the concatenated path the script was written to.
		return scriptFilePath;
	}

}
