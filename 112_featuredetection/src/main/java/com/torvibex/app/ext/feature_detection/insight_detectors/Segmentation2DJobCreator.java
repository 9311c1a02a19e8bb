/*
 * Registers a 2D image segmentation job type and prepares the inputs for running it.
 * startDetection stores the scene path, output directory and detector directory from the parameter
 * map, then passes this instance and both maps to GenericInsightDetector. createPythonScript
 * writes a Python program that reads command-line options and passes them to a job manager's
 * addSegmentation2DJob call. getJobArguments builds the matching option list from the stored
 * fields, so it needs startDetection to have run first, and it may rename the scene file on disk.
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
 *  - define a class for 2D segmentation detection
 *
 */
public final class Segmentation2DJobCreator implements InsightDetector {

    /**
     * The job type this creator answers to; canDetect and getJobType both read it.
     */
    private static String jobType = InsightDetectorManager.JOB_TYPE_IMAGE_2D_SEGMENTATION;
    /**
     * Sent as the value of --job_name in getJobArguments.
     */
    protected static String JOB_NAME = "Segmentation2DJob";
    /**
     * Per-run state that startDetection sets and getJobArguments reads; each startDetection call
     * on the same instance overwrites them.
     */
    protected String _scenePath, _projectDir, _detectorDir;

    @Override
    public final String getName() {
        return "Image 2D Segmentation";
    }

    @Override
    public final String getJobType() {
        return jobType;
    }

    @Override
    public final boolean canDetect(String jobType) {
        // The parameter shadows the static field, so the class-qualified name is needed to compare
        // against the registered type rather than against itself.
        return Strings.equals(jobType, Segmentation2DJobCreator.jobType);
    }

    @Override
    public final boolean displayProgressbar() {
        // Always true, whatever the job type.
        return true;
    }

    @Override
    public final boolean startDetection(String jobType, Map<String, Object> parameters, Map<String, Object> extraParameters, ProgressMonitor pm) throws Exception {
        // Each parameter is read in its own try block, so one missing key does not skip the
        // others. A missing key makes toString throw, which is swallowed, and the field stays
        // null, since all fields are cleared first.
        _scenePath = null;
        _projectDir = null;
        _detectorDir = null;
        // If parameters itself is null, all three lookups throw and all three fields stay null.
        try { _scenePath = parameters.get(InsightDetectorParameters.SCENE_PATH).toString(); } catch (Exception ignore) {}
        try { _projectDir = parameters.get(InsightDetectorParameters.OUTPUT_DIR).toString(); } catch (Exception ignore) {}
        try { _detectorDir = parameters.get(InsightDetectorParameters.DETECTOR_DIR).toString(); } catch (Exception ignore) {}

        GenericInsightDetector genericDetector = new GenericInsightDetector();
        // The result of the whole run is whatever the generic detector returns; this class only
        // supplies the stored paths and its own callbacks.
        return genericDetector.startDetection(this, jobType, parameters, extraParameters, pm);
    }

    // write a python script into the given folder that adds a 2D segmentation job
    protected static String createPythonScript(String pythonScriptFolder) throws IOException {
        // The name is joined with a backslash, so a folder "out" gives "out\script.py", and that
        // string is also the return value.
        String scriptPath = pythonScriptFolder + "\\script.py";
        File script = new File(scriptPath);
        // A failed delete is ignored because the FileWriter below truncates any existing file
        // anyway.
        if(script.exists()) {
            try {
                FileSystem.deleteFile(scriptPath);
            } catch (Exception ignore) {}
        }
        // Missing parent folders are created first, since createNewFile and FileWriter do not
        // create directories.
        if(!script.getParentFile().isDirectory()) {
            script.getParentFile().mkdirs();
        }

        // The boolean result is not checked; it is false when the file already exists, and writing
        // still proceeds.
        script.createNewFile();
        // Each write ends one Python line with a Unix newline, whatever the host platform.
        String retChar = "\n";
        BufferedWriter scriptwriter = new BufferedWriter(new FileWriter(scriptPath));
        // The finally block closes the writer even if a write fails, which flushes the buffered
        // text or releases the file handle.
        try {

        // write python code in the script
        scriptwriter.write("import os" + retChar);
        scriptwriter.write("import argparse" + retChar);
        scriptwriter.write("from job_manager import JobManager, PCType" + retChar);
        scriptwriter.write("import ccmasterkernel" + retChar);
        // Only --output is required; parse_args stops the script with a usage error when it is
        // missing.
        scriptwriter.write("parser = argparse.ArgumentParser()" + retChar);
        scriptwriter.write("parser.add_argument('--output', type=str, required=True, help='Output directory')" + retChar);
        scriptwriter.write("parser.add_argument('--photos', type=str, required=False, help='ContextScene folder with photos')" + retChar);
        scriptwriter.write("parser.add_argument('--photo_segmentation_detector', type=str, required=False, help='ContextDetector folder with Photo segmentation detector')" + retChar);
        scriptwriter.write("parser.add_argument('--orthophoto', type=str, required=False, help='ContextScene folder with orthophoto')" + retChar);
        scriptwriter.write("parser.add_argument('--orthophoto_segmentation_detector', type=str, required=False, help='ContextDetector folder with Orthophoto segmentation detector')" + retChar);
        // store_true options are False when absent and True when the flag is present with no
        // value, which is how getJobArguments turns them on.
        scriptwriter.write("parser.add_argument('--detect_polygons2D', action='store_true', required=False, help='Detect regions as 2D polygons')" + retChar);
        scriptwriter.write("parser.add_argument('--export_polygons2D', action='store_true', required=False, help='Export 2D polygons to a SHP file')" + retChar);
        scriptwriter.write("parser.add_argument('--detect_lines2D', action='store_true', required=False, help='Detect 2D lines')" + retChar);
        scriptwriter.write("parser.add_argument('--export_lines2DDGN', action='store_true', required=False, help='Export 2D lines to a DGN file')" + retChar);
        scriptwriter.write("parser.add_argument('--export_lines2DSHP', action='store_true', required=False, help='Export 2D lines to a SHP file')" + retChar);
        scriptwriter.write("parser.add_argument('--jobqueue', type=str, required=False, help='Jobqueue directory')" + retChar);
        scriptwriter.write("parser.add_argument('--itwin_id', type=str, required=False, help='Reality Data Service project ID')" + retChar);
        scriptwriter.write("parser.add_argument('--process_on_cloud', action='store_true', required=False, help='Process job using the Reality Data Analysis Service')" + retChar);
        scriptwriter.write("parser.add_argument('--job_name', type=str, required=False, help='Name for the job')" + retChar);
        scriptwriter.write("args = parser.parse_args()" + retChar);
        scriptwriter.write("references_path='D:/DEV/50 CC Insight/3.0/TEST/references.txt'" + retChar);
        scriptwriter.write("job_manager = JobManager(references_path)" + retChar);
        scriptwriter.write("job_manager.setCallback()" + retChar);
        scriptwriter.write("output=args.output" + retChar);
        scriptwriter.write("photos=args.photos" + retChar);
        // Absent string options come back as None and are replaced with empty strings, so the
        // string concatenations in the print lines below do not fail.
        scriptwriter.write("if photos is None: photos = ''" + retChar);
        scriptwriter.write("photo_segmentation_detector=args.photo_segmentation_detector" + retChar);
        scriptwriter.write("if photo_segmentation_detector is None: photo_segmentation_detector = ''" + retChar);
        scriptwriter.write("orthophoto=args.orthophoto" + retChar);
        scriptwriter.write("if orthophoto is None: orthophoto = ''" + retChar);
        scriptwriter.write("orthophoto_segmentation_detector=args.orthophoto_segmentation_detector" + retChar);
        scriptwriter.write("if orthophoto_segmentation_detector is None: orthophoto_segmentation_detector = ''" + retChar);
        scriptwriter.write("detect_polygons2D=args.detect_polygons2D" + retChar);
        scriptwriter.write("if detect_polygons2D is None: detect_polygons2D = False" + retChar);
        scriptwriter.write("export_polygons2D=args.export_polygons2D" + retChar);
        scriptwriter.write("if export_polygons2D is None: export_polygons2D = False" + retChar);
        scriptwriter.write("detect_lines2D=args.detect_lines2D" + retChar);
        scriptwriter.write("if detect_lines2D is None: detect_lines2D = False" + retChar);
        scriptwriter.write("export_lines2DDGN=args.export_lines2DDGN" + retChar);
        scriptwriter.write("if export_lines2DDGN is None: export_lines2DDGN = False" + retChar);
        scriptwriter.write("export_lines2DSHP=args.export_lines2DSHP" + retChar);
        scriptwriter.write("if export_lines2DSHP is None: export_lines2DSHP = False" + retChar);
        scriptwriter.write("jobqueue=args.jobqueue" + retChar);
        scriptwriter.write("if jobqueue is None: jobqueue = ''" + retChar);
        scriptwriter.write("itwin_id=args.itwin_id" + retChar);
        scriptwriter.write("if itwin_id is None: itwin_id = ''" + retChar);
        scriptwriter.write("process_on_cloud=args.process_on_cloud" + retChar);
        scriptwriter.write("if process_on_cloud is None: process_on_cloud = False" + retChar);
        scriptwriter.write("job_name=args.job_name" + retChar);
        scriptwriter.write("if job_name is None: job_name = ''" + retChar);
        // Each parameter is echoed before the job is added; the boolean values are wrapped in
        // str() because Python cannot add a bool to a string.
        scriptwriter.write("print('Job parameters: ')" + retChar);
        scriptwriter.write("print('  output: '+output)" + retChar);
        scriptwriter.write("print('  photos: '+photos)" + retChar);
        scriptwriter.write("print('  photo_segmentation_detector: '+photo_segmentation_detector)" + retChar);
        scriptwriter.write("print('  orthophoto: '+orthophoto)" + retChar);
        scriptwriter.write("print('  orthophoto_segmentation_detector: '+orthophoto_segmentation_detector)" + retChar);
        scriptwriter.write("print('  detect_polygons2D: '+str(detect_polygons2D))" + retChar);
        scriptwriter.write("print('  export_polygons2D: '+str(export_polygons2D))" + retChar);
        scriptwriter.write("print('  detect_lines2D: '+str(detect_lines2D))" + retChar);
        scriptwriter.write("print('  export_lines2DDGN: '+str(export_lines2DDGN))" + retChar);
        scriptwriter.write("print('  export_lines2DSHP: '+str(export_lines2DSHP))" + retChar);
        scriptwriter.write("print('  jobqueue: '+jobqueue)" + retChar);
        scriptwriter.write("print('  itwin_id: '+itwin_id)" + retChar);
        scriptwriter.write("print('  process_on_cloud: '+str(process_on_cloud))" + retChar);
        scriptwriter.write("print('  job_name: '+job_name)" + retChar);
        // Every parsed value is passed by keyword, so the call does not depend on the order of the
        // method's parameters.
        scriptwriter.write("job_manager.addSegmentation2DJob(output=output,photos=photos,photo_segmentation_detector=photo_segmentation_detector,orthophoto=orthophoto,orthophoto_segmentation_detector=orthophoto_segmentation_detector,detect_polygons2D=detect_polygons2D,export_polygons2D=export_polygons2D,detect_lines2D=detect_lines2D,export_lines2DDGN=export_lines2DDGN,export_lines2DSHP=export_lines2DSHP,jobqueue=jobqueue,itwin_id=itwin_id,process_on_cloud=process_on_cloud,job_name=job_name)" + retChar);
        } finally {
            scriptwriter.close();
        }
        return scriptPath;
    }

    @Override
    public final ArrayList<String> getJobArguments() {
        // A new list is built on each call, with each value placed right after its flag, matching
        // the options parsed by the generated script.
        ArrayList<String> args = new ArrayList<>();
        args.add("--output");                           // parameter : destination of the results
        // A null _projectDir is added as a null element rather than skipped.
        args.add(_projectDir);                          // destination folder
        args.add("--photos");
        // If startDetection left _scenePath null, the File constructor throws NullPointerException
        // here.
        File contextScene = new File(_scenePath);
        // getName returns the last path component, which is the scene file's name, not a folder.
        String contextSceneFolder = contextScene.getName();
        // the context scene file must carry the expected file name
        if(!Strings.equals(contextSceneFolder, GenericInsightDetector.CONTEXT_SCENE_FILENAME)) {
            // The new name stays in the same parent folder; for a scene at "a\b\myscene.xml" the
            // target is "a\b\" followed by the expected file name.
            String newFileNamePath = contextScene.getParent() + "\\" + GenericInsightDetector.CONTEXT_SCENE_FILENAME;
            try {
                FileSystem.renameFile(contextScene.getAbsolutePath(), newFileNamePath);
                // _scenePath is updated only if the rename succeeds. If it fails, the trace is
                // printed and an exception is thrown.
                _scenePath = newFileNamePath;
            }
            catch (Exception e) {
                e.printStackTrace();
                // The failure is wrapped in an unchecked exception because this overridden method
                // declares no checked exceptions.
                throw new IllegalStateException(e);
            }
        }
        // The parent folder is the same before and after the rename, so --photos gets the right
        // folder either way.
        args.add(contextScene.getParent());             // photos: folder holding the context scene
        args.add("--photo_segmentation_detector");
        args.add(_detectorDir);                         // photo_segmentation_detector
        // These five flags take no value; in the generated script each one sets its store_true
        // option to True, so every detection and export step is requested.
        args.add("--detect_polygons2D");
        args.add("--export_polygons2D");
        args.add("--detect_lines2D");
        args.add("--export_lines2DDGN");
        args.add("--export_lines2DSHP");
        args.add("--job_name");
        args.add(JOB_NAME);
        return args;
    }
}
