/*
 * Sets up a 3D line-extraction job from a scene file, a segmentation detector directory and an
 * output directory. startDetection copies these values, plus an optional target coordinate system,
 * from the parameter map into fields and then hands control to GenericInsightDetector. That class
 * calls back into createPythonScript to write the job's Python entry script, then into
 * getJobArguments to build the command line from the stored fields. getJobArguments therefore
 * depends on startDetection having run first. It may also rename the scene file on disk so that
 * its name matches the fixed scene filename.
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

public class Lines3DJobCreator implements InsightDetector {

    private static String jobType = InsightDetectorManager.JOB_TYPE_LINES_3D;
    /**
     * Sent to the job as the --job_name value.
     */
    private static String jobName = "Lines3DJob";

    /**
     * Filled by startDetection and read later by getJobArguments; they stay null until a value is
     * read from the parameter map.
     */
    protected String _scenePath;
    protected String _projectDir;  
    protected String _detectorDir;
    protected String _targetCRS;
    
    /**
     * Constructor
     */
    public Lines3DJobCreator() {
        
    }
    
    @Override
    public String getName() {
        return "Lines 3D Job Creator";
    }

    @Override
    public String getJobType() {
        return jobType;
    }

    @Override
    public boolean canDetect(String jobType) {
        return Strings.areEqual(jobType, Lines3DJobCreator.jobType);
    }

    @Override
    public boolean displayProgressbar() {
        // Always true, so the caller shows a progress bar for this job.
        return true;
    }

    /**
     * Start the detection.
     * 
     * @param jobType
     * @param mapParameters
     * @param mapResults parameters output
     * @param progressMonitor
     * 
     * @return 
     * 
     * @throws Exception
     */
    @Override
    public boolean startDetection(String jobType, Map<String, Object> mapParameters,
            Map<String, Object> mapResults, ProgressMonitor progressMonitor) 
                    throws Exception {

        // Each parameter is read in its own try block: a missing key makes get return null,
        // toString throws, and the field keeps its earlier value while the other parameters are
        // still read.
        try {
            _scenePath = mapParameters.get(InsightDetectorParameters.SCENE_PATH).toString();
        }
        catch(Exception err) {
        }

        try {
            _projectDir = mapParameters.get(InsightDetectorParameters.OUTPUT_DIR).toString();
        }
        catch(Exception err) {
        }
        
        try {
            _detectorDir = mapParameters.get(InsightDetectorParameters.DETECTOR_DIR).toString();
        }
        catch(Exception err) {
        }
         
        try {
            _targetCRS = mapParameters.get(InsightDetectorParameters.TARGET_CRS).toString();
            // An empty CRS string counts as absent, so getJobArguments leaves out --export_srs.
            if (_targetCRS.isEmpty()) _targetCRS = null;
        }
        catch(Exception err) {
        }
       
        // A new generic detector is made per call, so its job type and project directory fields
        // are not shared between runs.
        GenericInsightDetector genericDetector = new GenericInsightDetector();
        // The caller's results map receives the "response" message.
        return genericDetector.startDetection(this, jobType, mapParameters, mapResults, progressMonitor);
    }

    /**
     * Get the list of job arguments.
     * 
     * @return 
     */
    @Override
    public ArrayList<String> getJobArguments() {

        // Arguments are added as flag/value pairs in the order the script's parser expects; the
        // two export flags are switches with no value.
        ArrayList<String> jobArgs = new ArrayList<>();

        jobArgs.add("--output");
        jobArgs.add(_projectDir);
        
        jobArgs.add("--point_clouds");
        // A null _scenePath makes the File constructor throw NullPointerException, so the scene
        // path parameter is required.
        File file = new File(_scenePath);

        String filename = file.getName();
        // The job receives the scene's directory, not the file, so a scene with any other name is
        // renamed to the fixed name in the same folder. For example, "C:\p\scene.xml" becomes
        // "C:\p\ContextScene.xml" and "C:\p" is passed.
        if(!Strings.equals(filename, GenericInsightDetector.CONTEXT_SCENE_FILENAME)) {
            // The new path is built with a backslash separator, which is how getParent's result
            // and the fixed name are joined.
            String newPath = file.getParent() + "\\" + GenericInsightDetector.CONTEXT_SCENE_FILENAME;
            try {
                FileSystem.renameFile(file.getAbsolutePath(), newPath);
                // Updating the field means a later call sees the scene already under the fixed
                // name and skips the rename.
                _scenePath = newPath;
            } 
            catch (Exception err) {
                // A failed rename is printed and thrown.
                err.printStackTrace();
                // Wrapping in IllegalStateException lets the failure escape getJobArguments, which
                // declares no checked exceptions, and aborts the job before submission.
                throw new IllegalStateException(err);
            }
        }
        // The old File object still gives the right folder, because the rename keeps the file in
        // the same directory.
        jobArgs.add(file.getParent());
 
        jobArgs.add("--point_cloud_segmentation_detector");
        jobArgs.add(_detectorDir);

        if(_targetCRS != null) {
            jobArgs.add("--export_srs");
            // The code is prefixed with "EPSG:", so a value of 4326 is sent as "EPSG:4326".
            jobArgs.add("EPSG:"+_targetCRS);
        }
        
        // Both export switches are always sent, which sets their store_true options to True in the
        // script.
        jobArgs.add("--export_lines3DDGN");
        
        jobArgs.add("--export_lines3DCesium");
       
        jobArgs.add("--job_name");
        jobArgs.add(jobName);
 
        return jobArgs;
    }

    /**
     * Writes the Python script that submits the Lines 3D job.
     * 
     * @param projectDir
     * @return the script path
     * @throws IOException
     */
    protected static String createPythonScript(String projectDir) throws IOException {
               
        // The script always has the name script.py inside the project directory, so an output
        // directory of "D:\out" gives "D:\out\script.py". An earlier script there is replaced.
        String filename = projectDir +"\\script.py";
         
        File pythonFile = new File(filename);
        if(pythonFile.exists()){
            try {
                // A failed delete is ignored; the FileWriter below truncates the existing file
                // anyway.
                FileSystem.deleteFile(filename);
            } catch(Exception err){

            }                
        }
        
        File dir = pythonFile.getParentFile();
        // Creates the project directory when it is missing, so the script can be written even if
        // the caller did not make it.
        if(!dir.isDirectory()){
            dir.mkdirs();
        }
        
        pythonFile.createNewFile();
  
        String newLine = "\n";

        BufferedWriter bw = new BufferedWriter(new FileWriter(filename));

        bw.write("import os" + newLine);
        bw.write("import argparse" + newLine);
        bw.write("from job_manager import JobManager, PCType" + newLine);
        bw.write("import ccmasterkernel" + newLine);
        bw.write("from typing import List" + newLine);
        // The parser accepts more options than getJobArguments sends; the options that are not
        // sent come out as None, or the given default, and are normalized below.
        bw.write("parser = argparse.ArgumentParser()" + newLine);
        bw.write("parser.add_argument('--output', type=str, required=True, help='')" + newLine);
        bw.write("parser.add_argument('--point_clouds', type=str, required=False, help='')" + newLine);
        bw.write("parser.add_argument('--meshes', type=str, required=False, help='')" + newLine);
        bw.write("parser.add_argument('--oriented_photos', type=str, required=False, help='')" + newLine);
        bw.write("parser.add_argument('--point_cloud_segmentation_detector', type=str, required=False, help='')" + newLine);
        bw.write("parser.add_argument('--segmentation3D', type=str, required=False, help='')" + newLine);
        bw.write("parser.add_argument('--photo_segmentation_detector', type=str, required=False, help='')" + newLine);
        bw.write("parser.add_argument('--segmentation2D', type=str, required=False, help='')" + newLine);
        bw.write("parser.add_argument('--compute_line_width', action='store_true', required=False, help='')" + newLine);
        // Unlike the other options, this one has a default of 0., so it is a number even when not
        // passed.
        bw.write("parser.add_argument('--remove_small_components', type=float, required=False, help='', default=0.)" + newLine);
        bw.write("parser.add_argument('--export_srs', type=str, required=False, help='')" + newLine);
        bw.write("parser.add_argument('--export_lines3DDGN', action='store_true', required=False, help='')" + newLine);
        bw.write("parser.add_argument('--export_lines3DCesium', action='store_true', required=False, help='')" + newLine);
        bw.write("parser.add_argument('--jobqueue', type=str, required=False, help='')" + newLine);
        bw.write("parser.add_argument('--itwin_id', type=str, required=False, help='')" + newLine);
        bw.write("parser.add_argument('--process_on_cloud', action='store_true', required=False, help='')" + newLine);
        bw.write("parser.add_argument('--job_name', type=str, required=False, help='')" + newLine);
        bw.write("args = parser.parse_args()" + newLine);
        bw.write("references_path=''" + newLine);
        bw.write("job_manager = JobManager(references_path)" + newLine);
        bw.write("job_manager.setCallback()" + newLine);
        bw.write("output=args.output" + newLine);
        bw.write("point_clouds=args.point_clouds" + newLine);
        // Each None is replaced with an empty string or False because the print lines below join
        // values with "+", and adding None to a str raises TypeError in Python.
        bw.write("if point_clouds is None: point_clouds = ''" + newLine);
        bw.write("meshes=args.meshes" + newLine);
        bw.write("if meshes is None: meshes = ''" + newLine);
        bw.write("oriented_photos=args.oriented_photos" + newLine);
        bw.write("if oriented_photos is None: oriented_photos = ''" + newLine);
        bw.write("point_cloud_segmentation_detector=args.point_cloud_segmentation_detector" + newLine);
        bw.write("if point_cloud_segmentation_detector is None: point_cloud_segmentation_detector = ''" + newLine);
        bw.write("segmentation3D=args.segmentation3D" + newLine);
        bw.write("if segmentation3D is None: segmentation3D = ''" + newLine);
        bw.write("photo_segmentation_detector=args.photo_segmentation_detector" + newLine);
        bw.write("if photo_segmentation_detector is None: photo_segmentation_detector = ''" + newLine);
        bw.write("segmentation2D=args.segmentation2D" + newLine);
        bw.write("if segmentation2D is None: segmentation2D = ''" + newLine);
        bw.write("compute_line_width=args.compute_line_width" + newLine);
        bw.write("if compute_line_width is None: compute_line_width = False" + newLine);
        bw.write("remove_small_components=args.remove_small_components" + newLine);
        bw.write("if remove_small_components is None: remove_small_components = 0." + newLine);
        bw.write("export_srs=args.export_srs" + newLine);
        bw.write("if export_srs is None: export_srs = ''" + newLine);
        bw.write("export_lines3DDGN=args.export_lines3DDGN" + newLine);
        bw.write("if export_lines3DDGN is None: export_lines3DDGN = False" + newLine);
        bw.write("export_lines3DCesium=args.export_lines3DCesium" + newLine);
        bw.write("if export_lines3DCesium is None: export_lines3DCesium = False" + newLine);
        bw.write("jobqueue=args.jobqueue" + newLine);
        bw.write("if jobqueue is None: jobqueue = ''" + newLine);
        bw.write("itwin_id=args.itwin_id" + newLine);
        bw.write("if itwin_id is None: itwin_id = ''" + newLine);
        bw.write("process_on_cloud=args.process_on_cloud" + newLine);
        bw.write("if process_on_cloud is None: process_on_cloud = False" + newLine);
        bw.write("job_name=args.job_name" + newLine);
        bw.write("if job_name is None: job_name = ''" + newLine);
        // Echoes every parameter to the job's output before the job is queued.
        bw.write("print('Job parameters: ')" + newLine);
        bw.write("print('  output: '+output)" + newLine);
        bw.write("print('  point_clouds: '+point_clouds)" + newLine);
        bw.write("print('  meshes: '+meshes)" + newLine);
        bw.write("print('  oriented_photos: '+oriented_photos)" + newLine);
        bw.write("print('  point_cloud_segmentation_detector: '+point_cloud_segmentation_detector)" + newLine);
        bw.write("print('  segmentation3D: '+segmentation3D)" + newLine);
        bw.write("print('  photo_segmentation_detector: '+photo_segmentation_detector)" + newLine);
        bw.write("print('  segmentation2D: '+segmentation2D)" + newLine);
        bw.write("print('  compute_line_width: '+str(compute_line_width))" + newLine);
        bw.write("print('  remove_small_components: '+str(remove_small_components))" + newLine);
        bw.write("print('  export_srs: '+export_srs)" + newLine);
        bw.write("print('  export_lines3DDGN: '+str(export_lines3DDGN))" + newLine);
        bw.write("print('  export_lines3DCesium: '+str(export_lines3DCesium))" + newLine);
        bw.write("print('  jobqueue: '+jobqueue)" + newLine);
        bw.write("print('  itwin_id: '+itwin_id)" + newLine);
        bw.write("print('  process_on_cloud: '+str(process_on_cloud))" + newLine);
        bw.write("print('  job_name: '+job_name)" + newLine);
        bw.write("job_manager.addLines3DJob(output=output,point_clouds=point_clouds,meshes=meshes,oriented_photos=oriented_photos,point_cloud_segmentation_detector=point_cloud_segmentation_detector,segmentation3D=segmentation3D,photo_segmentation_detector=photo_segmentation_detector,segmentation2D=segmentation2D,compute_line_width=compute_line_width,remove_small_components=remove_small_components,export_srs=export_srs,export_lines3DDGN=export_lines3DDGN,export_lines3DCesium=export_lines3DCesium,jobqueue=jobqueue,itwin_id=itwin_id,process_on_cloud=process_on_cloud,job_name=job_name)" + newLine);

        // Closing flushes the buffered text; the returned path is what GenericInsightDetector
        // submits and then deletes after the job ends.
        bw.close();
 
        return filename;
    }
    
 }
