/*
 * Builds the command-line arguments and a matching Python launcher script for a 3D object
 * detection job over an oriented photo scene. startDetection copies four values from the parameter
 * map into instance fields: the scene path, the output folder, the detector folder and an optional
 * target CRS. It then hands this instance to a GenericInsightDetector, which carries out the run.
 * getJobArguments reads those same fields, so it can build a full list only after startDetection
 * has filled them. createPythonScript is static and shares no state with the rest; it writes a
 * script whose argparse options accept every flag getJobArguments produces, plus some the list
 * never sets, which fall back to the script's defaults.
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
 * A class that creates a job to detect 3D objects in a photogrammetry scene project
 */
public class Object3DJobCreator implements InsightDetector {

    // parameters
    protected String _scenePath;
    /**
     * These fields are written only by startDetection and read by getJobArguments; each stays null
     * until a read of its parameter succeeds.
     */
    protected String _projectDir;
    protected String _detectorDir;
    // optional parameters
    protected String _targetCRS;

    /**
     * One constant serves both as the type reported by getJobType and as the value canDetect
     * compares against.
     */
    private static String jobType = InsightDetectorManager.JOB_TYPE_OBJECTS_3D;
    /**
     * Sent to the script as the value of --job_name.
     */
    private static String jobName = "Objects3DJob";

    public Object3DJobCreator() {
    }


    @Override
    public String getName() {
        return "Object 3D Job Creator";
    }

    @Override
    public String getJobType() {
        return jobType;
    }


    @Override
    public boolean canDetect(String jobType) {
        // The parameter shadows the static field, so the field is reached through the class name;
        // the result is true only when the requested type matches this job type.
        return Strings.areEqual(jobType, Object3DJobCreator.jobType);
    }

    @Override
    public boolean displayProgressbar() {
        return true;
    }

    @Override
    public boolean startDetection(String jobType, Map<String, Object> parameters, Map<String, Object> options, ProgressMonitor p) throws Exception {

        // read parameters
        try {
            // A missing key makes get return null, and the call to toString then throws
            // NullPointerException. The catch swallows it, so the field keeps its earlier value
            // (null on a new instance). The reads below work the same way.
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

        // optional parameters
        try {
            _targetCRS = parameters.get("detector.results_target_crs").toString(); // EPSG code of the CRS to export the results to
            // An empty code is treated like no code, so getJobArguments leaves out --export_srs
            // altogether.
            if (_targetCRS.isEmpty()) _targetCRS = null;
        } catch (Exception e) {
        }


        // This instance, the job type, both maps and the monitor are passed on, and this method
        // returns whatever the generic detector returns.
        GenericInsightDetector detector = new GenericInsightDetector();
        // The options map receives the "response" message.
        return detector.startDetection(this, jobType, parameters, options, p);
    }

    @Override
    public ArrayList<String> getJobArguments() {
        // Arguments come in flag and value pairs, except the three export switches, which stand
        // alone to match store_true options in the generated script.
        ArrayList<String> arguments = new ArrayList<String>();

        // _scenePath must be set before this call: new File(null) throws NullPointerException. A
        // path with no parent folder yields null, and that null is added to the list as is.
        arguments.add("--oriented_photos");
        // Like the other jobs, the folder holding the scene is passed, not the scene file.
        arguments.add(new File(_scenePath).getParent());

        arguments.add("--point_clouds");
        // An empty value means no point cloud folder; the script receives it as an empty string.
        arguments.add("");

        arguments.add("--photo_object_detector");
        arguments.add(_detectorDir);

        arguments.add("--objects2D");
        // As with point clouds, an empty value means no 2D objects input is given.
        arguments.add("");

        arguments.add("--output");
        arguments.add(_projectDir);

        if (_targetCRS != null) {
            arguments.add("--export_srs");
            // Example: a target CRS of "32632" is sent as "EPSG:32632".
            arguments.add("EPSG:"+_targetCRS);
        }

        // These switches carry no value; their mere presence sets the matching script variables to
        // True.
        arguments.add("--export_objects3DDGN");
        arguments.add("--export_objects3DCesium");
        arguments.add("--export_locations3DSHP");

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
        // The path is joined with a backslash, so a projectFolderPath of C:\proj gives
        // C:\proj\script.py.
        File scriptFile = new File(scriptFilePath);
        // Any existing script is deleted first. A failed delete is ignored, since FileWriter
        // truncates an existing file when it opens it anyway.
        if (scriptFile.exists()) {
            try {
                FileSystem.deleteFile(scriptFilePath);
            } catch (Exception e) {
            }
        }
        // Missing parent folders are created so that createNewFile and FileWriter can open the
        // file.
        if (!scriptFile.getParentFile().isDirectory()) {
            scriptFile.getParentFile().mkdirs();
        }
        scriptFile.createNewFile();
        // write to file
        BufferedWriter writer;
        // Every line ends with a bare line feed, whatever the platform.
        String carriageReturn = "\n";
        writer = new BufferedWriter(new FileWriter(scriptFilePath));

        // intro
        writer.write("import os" + carriageReturn);
        writer.write("import argparse" + carriageReturn);

        // api
        writer.write("from job_manager import JobManager, PCType" + carriageReturn);
        writer.write("import ccmasterkernel" + carriageReturn);
        writer.write("from typing import List" + carriageReturn);

        // args
        writer.write("parser = argparse.ArgumentParser()" + carriageReturn);
        // Only --oriented_photos and --output are required. getJobArguments never passes
        // --use_tie_points, --min_photos, --max_dist, --jobqueue, --itwin_id or
        // --process_on_cloud, so the script runs with their defaults.
        writer.write("parser.add_argument('--oriented_photos', type=str, required=True, help='')" + carriageReturn);
        writer.write("parser.add_argument('--point_clouds', type=str, required=False, help='')" + carriageReturn);
        writer.write("parser.add_argument('--photo_object_detector', type=str, required=False, help='')" + carriageReturn);
        writer.write("parser.add_argument('--objects2D', type=str, required=False, help='')" + carriageReturn);
        writer.write("parser.add_argument('--output', type=str, required=True, help='')" + carriageReturn);
        writer.write("parser.add_argument('--use_tie_points', action='store_true', required=False, help='')" + carriageReturn);
        writer.write("parser.add_argument('--min_photos', type=int, required=False, help='', default=0)" + carriageReturn);
        writer.write("parser.add_argument('--max_dist', type=float, required=False, help='', default=0.)" + carriageReturn);
        writer.write("parser.add_argument('--export_srs', type=str, required=False, help='')" + carriageReturn);
        writer.write("parser.add_argument('--export_objects3DDGN', action='store_true', required=False, help='')" + carriageReturn);
        writer.write("parser.add_argument('--export_objects3DCesium', action='store_true', required=False, help='')" + carriageReturn);
        writer.write("parser.add_argument('--export_locations3DSHP', action='store_true', required=False, help='')" + carriageReturn);
        writer.write("parser.add_argument('--jobqueue', type=str, required=False, help='')" + carriageReturn);
        writer.write("parser.add_argument('--itwin_id', type=str, required=False, help='')" + carriageReturn);
        writer.write("parser.add_argument('--process_on_cloud', action='store_true', required=False, help='')" + carriageReturn);
        writer.write("parser.add_argument('--job_name', type=str, required=False, help='')" + carriageReturn);
        writer.write("args = parser.parse_args()" + carriageReturn);

        // get paths
        writer.write("references_path=''" + carriageReturn);
        // The JobManager gets an empty references path, and its callback is set before any job is
        // added.
        writer.write("job_manager = JobManager(references_path)" + carriageReturn);
        writer.write("job_manager.setCallback()" + carriageReturn);

        // get args from args
        writer.write("oriented_photos=args.oriented_photos" + carriageReturn);

        writer.write("point_clouds=args.point_clouds" + carriageReturn);
        // An optional string left off the command line arrives as None. Replacing it with '' keeps
        // the string concatenations in the print lines below from raising TypeError.
        writer.write("if point_clouds is None: point_clouds = ''" + carriageReturn);

        writer.write("photo_object_detector=args.photo_object_detector" + carriageReturn);
        writer.write("if photo_object_detector is None: photo_object_detector = ''" + carriageReturn);

        writer.write("objects2D=args.objects2D" + carriageReturn);
        writer.write("if objects2D is None: objects2D = ''" + carriageReturn);

        writer.write("output=args.output" + carriageReturn);

        writer.write("use_tie_points=args.use_tie_points" + carriageReturn);
        writer.write("if use_tie_points is None: use_tie_points = False" + carriageReturn);

        writer.write("min_photos=args.min_photos" + carriageReturn);
        writer.write("if min_photos is None: min_photos = 0" + carriageReturn);

        writer.write("max_dist=args.max_dist" + carriageReturn);
        writer.write("if max_dist is None: max_dist = 0." + carriageReturn);

        writer.write("export_srs=args.export_srs" + carriageReturn);
        writer.write("if export_srs is None: export_srs = ''" + carriageReturn);

        writer.write("export_objects3DDGN=args.export_objects3DDGN" + carriageReturn);
        writer.write("if export_objects3DDGN is None: export_objects3DDGN = False" + carriageReturn);

        writer.write("export_objects3DCesium=args.export_objects3DCesium" + carriageReturn);
        writer.write("if export_objects3DCesium is None: export_objects3DCesium = False" + carriageReturn);

        writer.write("export_locations3DSHP=args.export_locations3DSHP" + carriageReturn);
        writer.write("if export_locations3DSHP is None: export_locations3DSHP = False" + carriageReturn);

        writer.write("jobqueue=args.jobqueue" + carriageReturn);
        writer.write("if jobqueue is None: jobqueue = ''" + carriageReturn);

        writer.write("itwin_id=args.itwin_id" + carriageReturn);
        writer.write("if itwin_id is None: itwin_id = ''" + carriageReturn);

        writer.write("process_on_cloud=args.process_on_cloud" + carriageReturn);
        writer.write("if process_on_cloud is None: process_on_cloud = False" + carriageReturn);

        writer.write("job_name=args.job_name" + carriageReturn);
        writer.write("if job_name is None: job_name = ''" + carriageReturn);

        // print the parameters
        writer.write("print('Job parameters: ')" + carriageReturn);
        // All values are printed before the job is added, so the log shows exactly what was sent
        // to addObjects3DJob.
        writer.write("print('  oriented_photos: '+oriented_photos)" + carriageReturn);
        writer.write("print('  point_clouds: '+point_clouds)" + carriageReturn);
        writer.write("print('  photo_object_detector: '+photo_object_detector)" + carriageReturn);
        writer.write("print('  objects2D: '+objects2D)" + carriageReturn);
        writer.write("print('  output: '+output)" + carriageReturn);
        writer.write("print('  use_tie_points: '+str(use_tie_points))" + carriageReturn);
        writer.write("print('  min_photos: '+str(min_photos))" + carriageReturn);
        writer.write("print('  max_dist: '+str(max_dist))" + carriageReturn);
        writer.write("print('  export_srs: '+export_srs)" + carriageReturn);
        writer.write("print('  export_objects3DDGN: '+str(export_objects3DDGN))" + carriageReturn);
        writer.write("print('  export_objects3DCesium: '+str(export_objects3DCesium))" + carriageReturn);
        writer.write("print('  export_locations3DSHP: '+str(export_locations3DSHP))" + carriageReturn);
        writer.write("print('  jobqueue: '+jobqueue)" + carriageReturn);
        writer.write("print('  itwin_id: '+itwin_id)" + carriageReturn);
        writer.write("print('  process_on_cloud: '+str(process_on_cloud))" + carriageReturn);
        writer.write("print('  job_name: '+job_name)" + carriageReturn);

        // run
        writer.write("job_manager.addObjects3DJob(oriented_photos=oriented_photos,point_clouds=point_clouds,photo_object_detector=photo_object_detector,objects2D=objects2D,output=output,use_tie_points=use_tie_points,min_photos=min_photos,max_dist=max_dist,export_srs=export_srs,export_objects3DDGN=export_objects3DDGN,export_objects3DCesium=export_objects3DCesium,export_locations3DSHP=export_locations3DSHP,jobqueue=jobqueue,itwin_id=itwin_id,process_on_cloud=process_on_cloud,job_name=job_name)" + carriageReturn);

        // Closing flushes the buffered text; the script is complete on disk only after this.
        writer.close();

        // The returned path is the same concatenated string the script was written to.
        return scriptFilePath;
    }

}
