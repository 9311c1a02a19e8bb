/*
 * Runs a point-cloud 3D segmentation job and then turns the segmented result into per-class
 * selection files. startDetection copies the scene, output, detector and target-CRS values from
 * the parameter map into instance fields, rewriting CRS codes that carry a 3000000 offset. It then
 * hands this instance to a GenericInsightDetector for the job run. getJobArguments builds the
 * command-line arguments from those same fields, so they must be set before it runs, and it may
 * rename the scene file on disk. After the job, exportClassSelections reads the classes in the
 * segmented point cloud and writes selection files; createPythonScript writes a Python launcher
 * that accepts these arguments.
 */
package com.torvibex.app.ext.feature_detection.insight_detectors;

import com.torvibex.detection.insight.InsightDetector;
import com.torvibex.detection.insight.InsightDetectorManager;
import com.torvibex.detection.insight.publics.InsightUtil;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.pointcloud.util.PointCloudUtils;
import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.tool.Strings;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.w3c.dom.Document;

public class Segmentation3DJobCreator implements InsightDetector {
	
	/**
	 * Used as the source name on every message exportClassSelections prints.
	 */
	private static String detectorName = "PointCloud3DSegmentationInsightDetector";
	/**
	 * The only job type this detector accepts in canDetect and reports from getJobType.
	 */
	private static String jobType = InsightDetectorManager.JOB_TYPE_POINTCLOUD_3D_SEGMENTATION;
	/**
	 * Passed to the job as the value of --job_name in getJobArguments.
	 */
	private static String jobName = "Segmentation3DJob"; 
	
	/**
	 * Path of the 3D scene
	 */
	protected String _scenePath = null;
	
	/**
	 * Path of the output directory
	 */
	protected String _projectDir = null;
	
	/**
	 * Path of the detector directory
	 */
	protected String _detectorDir = null;
	
	/**
	 * Specification of the target CRS
	 */
	protected String _targetCRS = null;
	/**
	 * Set only when the target CRS falls in the offset range. Then it keeps the code as received,
	 * e.g. "3032632", while convertedCRS holds "32632".
	 */
	protected String originalCRS;
	protected String convertedCRS;
	
	@Override
	public String getName() {
		return "Point Cloud 3D Segmentation";
	}
	
	@Override
	public String getJobType() {
		return jobType;
	}
	
	/**
	 * @param jobTypeName
	 *            String
	 */
	public boolean canDetect(String jobTypeName) {
		// True only when the requested type matches jobType; every other type is declined.
		if (Strings.areEqual(jobTypeName, jobType))
			return true;
		else
			return false;
	}
	
	public boolean displayProgressbar() {
		return true;
	}
	
	/**
	 * @param jobSpec
	 *            String
	 * @param parameters
	 *            Map<String,Object>
	 * @param resultSpec
	 *            Map<String,Object>
	 * @param monitor
	 *            ProgressMonitor
	 */
	public boolean startDetection(String jobSpec, Map<String, Object> parameters,
			Map<String, Object> resultSpec, ProgressMonitor monitor) throws Exception {
		
		// Each lookup below has its own try block, so a missing key, whose null value makes
		// toString throw, leaves only that field unchanged (null on first use) and the other
		// lookups still run.
		Map<String, Object> parms = parameters;
		try {
			_scenePath = parms.get(InsightDetectorParameters.SCENE_PATH).toString();
		} catch(Exception e) {} 
		try {
			_projectDir = parms.get(InsightDetectorParameters.OUTPUT_DIR).toString();
		} catch(Exception e) {}
		try {
			_detectorDir = parms.get(InsightDetectorParameters.DETECTOR_DIR).toString();
		} catch(Exception e) {} 
		try {
			_targetCRS = parms.get("detector.results_target_crs").toString();
			// An empty target CRS counts as none, so getJobArguments adds no --export_srs pair.
			if(_targetCRS.isEmpty()) _targetCRS = null;
		} catch(Exception e) {}
		
		// Convert CRS codes between 3000000 and 4000000 to the code without the 3000000 offset
		if(_targetCRS != null) {
			// This parse sits outside any try block, so a non-numeric target CRS throws
			// NumberFormatException out of startDetection before the job starts.
			int crs = Integer.parseInt(_targetCRS);
			// Both bounds are exclusive: 3032632 becomes 32632, while 4326, 3000000 and 4000000
			// pass through unchanged.
			if(crs>3000000 && crs<4000000) {
				convertedCRS = "" + (crs-3000000);
				originalCRS = "" + crs;
				// From here on the job sees only the code without the offset, so --export_srs gets
				// e.g. "EPSG:32632".
				_targetCRS = convertedCRS;
					
				// Read the scene document if it exists
				try {
					File scene = new File(_scenePath);
					if(scene.exists()) {
						Document doc = XMLDocuments.readDocument(_scenePath);
						XMLDocuments.getDocumentElement( doc );
					}
				} catch (Exception e) {
					// A missing or unreadable scene document is only printed and does not stop the
					// job.
					e.printStackTrace();
				}
			}
		}
		
		// Add the detector, create the job specification and launch execution
		GenericInsightDetector jobCreator = new GenericInsightDetector();
		// The job's success flag is kept here and returned whatever the outcome of the class
		// export that follows.
		boolean work = jobCreator.startDetection(this, jobSpec, parameters, resultSpec, monitor);
		
		// Export class selections
		exportClassSelections(monitor);
		return work;
	}
	
	/**
	 * Writes a Python script named script.py into projectDir and returns its path. The path is
	 * joined with a backslash, so projectDir is expected to be a Windows-style directory.
	 */
	protected static String createPythonScript(String projectDir) throws IOException {
		String scriptPath = projectDir+"\\script.py";
		File file = new File(scriptPath);
		// A failed delete is ignored; the FileWriter below truncates the file anyway.
		if(file.exists()) try { FileSystem.deleteFile(scriptPath); } catch(Exception e) {}
		// Creates missing parent directories so that createNewFile and the writer do not fail on a
		// new project directory.
		if(!file.getParentFile().isDirectory()) file.getParentFile().mkdirs(); 
		file.createNewFile();
		
		String endl = "\n";
		// The finally block closes the writer even when a write throws; the IOException still
		// propagates to the caller.
		BufferedWriter writer = new BufferedWriter(new FileWriter(scriptPath));
		try {
		writer.write("import os"+endl);
		writer.write("import argparse"+endl);
		writer.write("from job_manager import JobManager, PCType"+endl);
		writer.write("import ccmasterkernel"+endl);
		writer.write("from typing import List"+endl);

		writer.write("parser = argparse.ArgumentParser()"+endl);
		writer.write("parser.add_argument('--point_clouds', type=str, required=False, help='')"+endl);
		writer.write("parser.add_argument('--meshes', type=str, required=False, help='')"+endl);
		writer.write("parser.add_argument('--point_cloud_segmentation_detector', type=str, required=False, help='')"+endl);
		writer.write("parser.add_argument('--segmentation3D', type=str, required=False, help='')"+endl);
		writer.write("parser.add_argument('--save_confidence', action='store_true', required=False, help='')"+endl);
		writer.write("parser.add_argument('--oriented_photos', type=str, required=False, help='')"+endl);
		writer.write("parser.add_argument('--photo_object_detector', type=str, required=False, help='')"+endl);
		writer.write("parser.add_argument('--objects2D', type=str, required=False, help='')"+endl);
		// --output is the only required argument, so the script stops with a usage error if it is
		// missing.
		writer.write("parser.add_argument('--output', type=str, required=True, help='')"+endl);
		writer.write("parser.add_argument('--export_srs', type=str, required=False, help='')"+endl);
		writer.write("parser.add_argument('--detect_objects3D', action='store_true', required=False, help='')"+endl);
		writer.write("parser.add_argument('--export_objects3DDGN', action='store_true', required=False, help='')"+endl);
		writer.write("parser.add_argument('--export_objects3DCesium', action='store_true', required=False, help='')"+endl);
		writer.write("parser.add_argument('--export_objects3D_to_OBJ', action='store_true', required=False, help='')"+endl);
		writer.write("parser.add_argument('--export_locations3DSHP', action='store_true', required=False, help='')"+endl);
		writer.write("parser.add_argument('--export_objects3D_to_point_clouds', type=str, required=False, help='')"+endl);
		writer.write("parser.add_argument('--jobqueue', type=str, required=False, help='')"+endl);
		writer.write("parser.add_argument('--itwin_id', type=str, required=False, help='')"+endl);
		writer.write("parser.add_argument('--process_on_cloud', action='store_true', required=False, help='')"+endl);
		writer.write("parser.add_argument('--job_name', type=str, required=False, help='')"+endl);
		writer.write("args = parser.parse_args()"+endl);

		writer.write("references_path=''"+endl);
		writer.write("job_manager = JobManager(references_path)"+endl);
		writer.write("job_manager.setCallback()"+endl);
		writer.write("point_clouds=args.point_clouds"+endl);
		// Optional string arguments are turned from None into '' so the print lines below can
		// concatenate them without a TypeError.
		writer.write("if point_clouds is None: point_clouds = ''"+endl);
		writer.write("meshes=args.meshes"+endl);
		writer.write("if meshes is None: meshes = ''"+endl);
		writer.write("point_cloud_segmentation_detector=args.point_cloud_segmentation_detector"+endl);
		writer.write("if point_cloud_segmentation_detector is None: point_cloud_segmentation_detector = ''"+endl);
		writer.write("segmentation3D=args.segmentation3D"+endl);
		writer.write("if segmentation3D is None: segmentation3D = ''"+endl);
		writer.write("save_confidence=args.save_confidence"+endl);
		writer.write("if save_confidence is None: save_confidence = False"+endl);
		writer.write("oriented_photos=args.oriented_photos"+endl);
		writer.write("if oriented_photos is None: oriented_photos = ''"+endl);
		writer.write("photo_object_detector=args.photo_object_detector"+endl);
		writer.write("if photo_object_detector is None: photo_object_detector = ''"+endl);
		writer.write("objects2D=args.objects2D"+endl);
		writer.write("if objects2D is None: objects2D = ''"+endl);
		writer.write("output=args.output"+endl);
		writer.write("export_srs=args.export_srs"+endl);
		writer.write("if export_srs is None: export_srs = ''"+endl);
		// The segmentation result is always exported in all four formats; no argument changes this
		// list.
		writer.write("export_segmentation3D=[PCType.LAS,PCType.LAZ,PCType.PLY,PCType.POD]"+endl);
		writer.write("detect_objects3D=args.detect_objects3D"+endl);
		writer.write("if detect_objects3D is None: detect_objects3D = False"+endl);
		writer.write("export_objects3DDGN=args.export_objects3DDGN"+endl);
		writer.write("if export_objects3DDGN is None: export_objects3DDGN = False"+endl);
		writer.write("export_objects3DCesium=args.export_objects3DCesium"+endl);
		writer.write("if export_objects3DCesium is None: export_objects3DCesium = False"+endl);
		writer.write("export_objects3D_to_OBJ=args.export_objects3D_to_OBJ"+endl);
		writer.write("if export_objects3D_to_OBJ is None: export_objects3D_to_OBJ = False"+endl);
		writer.write("export_locations3DSHP=args.export_locations3DSHP"+endl);
		writer.write("if export_locations3DSHP is None: export_locations3DSHP = False"+endl);
		writer.write("export_objects3D_to_point_clouds_str=args.export_objects3D_to_point_clouds"+endl);
		// Any value other than exactly 'LAS', 'LAZ', 'PLY' or 'POD' leaves the type at NONE. The
		// match is case-sensitive, so 'las' also gives NONE.
		writer.write("export_objects3D_to_point_clouds=PCType.NONE"+endl);
		writer.write("if export_objects3D_to_point_clouds_str=='LAS': export_objects3D_to_point_clouds=PCType.LAS"+endl);
		writer.write("if export_objects3D_to_point_clouds_str=='LAZ': export_objects3D_to_point_clouds=PCType.LAZ"+endl);
		writer.write("if export_objects3D_to_point_clouds_str=='PLY': export_objects3D_to_point_clouds=PCType.PLY"+endl);
		writer.write("if export_objects3D_to_point_clouds_str=='POD': export_objects3D_to_point_clouds=PCType.POD"+endl);
		writer.write("jobqueue=args.jobqueue"+endl);
		writer.write("if jobqueue is None: jobqueue = ''"+endl);
		writer.write("itwin_id=args.itwin_id"+endl);
		writer.write("if itwin_id is None: itwin_id = ''"+endl);
		writer.write("process_on_cloud=args.process_on_cloud"+endl);
		writer.write("if process_on_cloud is None: process_on_cloud = False"+endl);
		writer.write("job_name=args.job_name"+endl);
		writer.write("if job_name is None: job_name = ''"+endl);

		writer.write("print('Job parameters: ')"+endl);
		writer.write("print('  point_clouds: '+point_clouds)"+endl);
		writer.write("print('  meshes: '+meshes)"+endl);
		writer.write("print('  point_cloud_segmentation_detector: '+point_cloud_segmentation_detector)"+endl);
		writer.write("print('  segmentation3D: '+segmentation3D)"+endl);
		writer.write("print('  save_confidence: '+str(save_confidence))"+endl);
		writer.write("print('  oriented_photos: '+oriented_photos)"+endl);
		writer.write("print('  photo_object_detector: '+photo_object_detector)"+endl);
		writer.write("print('  objects2D: '+objects2D)"+endl);
		writer.write("print('  output: '+output)"+endl);
		writer.write("print('  export_srs: '+export_srs)"+endl);
		writer.write("print('  export_segmentation3D: types count is '+str(len(export_segmentation3D))+': LAS,LAZ,PLY,POD')"+endl);
		writer.write("print('  detect_objects3D: '+str(detect_objects3D))"+endl);
		writer.write("print('  export_objects3DDGN: '+str(export_objects3DDGN))"+endl);
		writer.write("print('  export_objects3DCesium: '+str(export_objects3DCesium))"+endl);
		writer.write("print('  export_objects3D_to_OBJ: '+str(export_objects3D_to_OBJ))"+endl);
		writer.write("print('  export_locations3DSHP: '+str(export_locations3DSHP))"+endl);
		writer.write("if export_objects3D_to_point_clouds==PCType.NONE: print('  export_objects3D_to_point_clouds: NONE')"+endl);
		writer.write("if export_objects3D_to_point_clouds==PCType.LAS: print('  export_objects3D_to_point_clouds: LAS')"+endl);
		writer.write("if export_objects3D_to_point_clouds==PCType.LAZ: print('  export_objects3D_to_point_clouds: LAZ')"+endl);
		writer.write("if export_objects3D_to_point_clouds==PCType.PLY: print('  export_objects3D_to_point_clouds: PLY')"+endl);
		writer.write("if export_objects3D_to_point_clouds==PCType.POD: print('  export_objects3D_to_point_clouds: POD')"+endl);
		writer.write("print('  jobqueue: '+jobqueue)"+endl);
		writer.write("print('  itwin_id: '+itwin_id)"+endl);
		writer.write("print('  process_on_cloud: '+str(process_on_cloud))"+endl);
		writer.write("print('  job_name: '+job_name)"+endl);

		// Every parsed value is passed by keyword, so the order of arguments here does not have to
		// match the job manager's signature.
		writer.write("job_manager.addSegmentation3DJob(point_clouds=point_clouds,meshes=meshes,point_cloud_segmentation_detector=point_cloud_segmentation_detector,segmentation3D=segmentation3D,save_confidence=save_confidence,oriented_photos=oriented_photos,photo_object_detector=photo_object_detector,objects2D=objects2D,output=output,export_srs=export_srs,export_segmentation3D=export_segmentation3D,detect_objects3D=detect_objects3D,export_objects3DDGN=export_objects3DDGN,export_objects3DCesium=export_objects3DCesium,export_objects3D_to_OBJ=export_objects3D_to_OBJ,export_locations3DSHP=export_locations3DSHP,export_objects3D_to_point_clouds=export_objects3D_to_point_clouds,jobqueue=jobqueue,itwin_id=itwin_id,process_on_cloud=process_on_cloud,job_name=job_name)"+endl);

		} finally {
		// Close stream
		writer.close();
		}
		
		return scriptPath;
	}

	@Override
	public ArrayList<String> getJobArguments() {
		// Flags without a value, such as --save_confidence, are added as single entries; options
		// with values are added as flag and value pairs in order.
		ArrayList<String> args = new ArrayList<String>();
		
		// Specify the 3D scene as input
		args.add("--point_clouds");
		File scene = new File(_scenePath);
		// The job receives the scene's directory rather than the file itself, so the scene is
		// renamed to the expected file name inside that directory. A failed rename is printed and
		// thrown. _scenePath must already be set, since new File(null) throws.
		if(!Strings.equals( scene.getName(), GenericInsightDetector.CONTEXT_SCENE_FILENAME)) {
			String newPath = scene.getParent()+"\\"+GenericInsightDetector.CONTEXT_SCENE_FILENAME;
			try {
				FileSystem.renameFile(scene.getAbsolutePath(), newPath);
				_scenePath = newPath;
			} catch (Exception e) {
				e.printStackTrace();
				throw new IllegalStateException(e);
			}
		}
		// Uses the directory of the scene, which the rename above leaves unchanged, so the job
		// finds the file under the expected name.
		args.add(scene.getParent());
		
		// Specify the segmentation detector
		args.add("--point_cloud_segmentation_detector");
		// Added even when _detectorDir is null, in which case the list holds a null entry.
		args.add(_detectorDir);
		
		// Specify to save confidence
		args.add("--save_confidence");
				
		// Specify the output folder
		args.add("--output");
		args.add(_projectDir);
		
		// Export SRS information if given
		if(_targetCRS != null) {
			args.add("--export_srs");
			// Prefixes the numeric code, e.g. "32632" becomes "EPSG:32632".
			args.add("EPSG:"+_targetCRS);
		}
		
		// Detect 3D objects and specify their export formats
		args.add("--detect_objects3D");
		args.add("--export_objects3DDGN");
		args.add("--export_objects3DCesium");
		args.add("--export_objects3D_to_OBJ");
		args.add("--export_locations3DSHP");
		// The value LAS is matched by the script's string comparison and picks the LAS point cloud
		// type.
		args.add("--export_objects3D_to_point_clouds");
		args.add("LAS");
		
		// Specify job name
		args.add("--job_name");
		args.add(this.jobName);
		
		return args;
	}
	
	/**
	 * Returns false if no segmented file is found, if opening or reading the data set fails, or if
	 * it yields no classes. Otherwise it writes one set of selection files next to the point
	 * cloud.
	 */
	private boolean exportClassSelections(ProgressMonitor monitor) {
		
		Message.print(this.detectorName, "Exporting selections of classes of segmented point cloud.");
		
		// Get the segmented point cloud file
		File pcFile = InsightUtil.getSegmentedPointCloudFile( new File(this._projectDir) );
		// The lookup may return null or a path that does not exist; both cases end the export with
		// an error.
		if(pcFile == null || !pcFile.exists()) {
			Message.printError(this.detectorName, "No segmented point cloud result file found!");
			return false;
		}
	
		// Read and create selection based on found classifications
		String pcSourcePath = pcFile.getAbsolutePath();
		
		// Read what classifications exist
		Integer[] classes = null;
		try {
			I_OrbitClient client = OrbitClientFactory.create();
			// Client and data set are closed in nested finally blocks, data set first, so both are
			// released even when reading the classes throws.
			client.open();
			try {
			I_DataSet ds = client.openDataSet(pcSourcePath);
			try {
			// A data set that is not a point cloud leaves classes null, which the check below
			// reports as no classifications.
			if(ResourceUtils.isPointCloudDataSet(ds)) {
				classes = PointCloudUtils.readAndSetClassificationClasses(ds.getDataSetName(), ds.getDataSetDescription(), true, null);
			}
			} finally {
				ds.close();
			}
			} finally {
				client.close();
			}
		}catch(Exception e) {
			// Any failure while opening or reading is only printed; classes then stays null and
			// the method returns false below.
			e.printStackTrace();
		}
		
		// Verify existence of class list
		if(classes == null || classes.length==0) {
			Message.printError(this.detectorName, "No classifications available!");
			return false;
		}
		
		// Make selections based on classifications
		PointCloudUtils.createSelectionFilesFromClassifications(pcSourcePath, pcFile.getParentFile(), classes, monitor);
		
		// Success
		return true;
	}
}
