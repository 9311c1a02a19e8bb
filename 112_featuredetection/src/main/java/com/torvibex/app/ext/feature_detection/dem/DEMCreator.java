/*
 * Runs one DEM creation job and chooses the path from the source file's extension: a point cloud
 * ("opc"), an existing DEM image whose gaps are filled ("omi"), or a TIN vector file ("ovf").
 * doAction first loads the parameter map into the shared Params object and stores the progress
 * monitor, then calls the matching CreateDEMfrom helper and passes this creator to it, so the
 * helper can read both back. The source and target parameter lists are chosen by extension in the
 * same way, and a null or unknown extension gives null. main builds a parameter map by hand and
 * runs one point-cloud job.
 */
package com.torvibex.app.ext.feature_detection.dem;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.creator.CreatorManager;
import com.torvibex.detection.creator.FeatureCreator;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates a DEM (digital elevation model) image from a point cloud,
 * an existing DEM (filling gaps) or a TIN.
 */
public class DEMCreator implements FeatureCreator {

	public static String MODULE = "DEMCreator";
	public static String TYPE = CreatorManager.TYPE_DEM;

	public DEMCreator() {
		
	}
	
	/**
	 * Shared with the helper classes that receive this creator; doAction reloads it from the
	 * parameter map on every call before any helper runs.
	 */
	protected Params params = new Params();
	protected String CREATOR_CRS;
	
	@Override
	public String getName() {
		return Settings.getLanguage("feature_detection.dem2.name", "DEM Creator");
	}

	@Override
	public String getType() {
		return TYPE;
	}

	/**
	 * Set by doAction and read back by the helpers through getProgressMonitor; it is null before
	 * the first doAction and whenever the caller passes null, as main does.
	 */
	private ProgressMonitor progressMonitor;

	@Override
	public DetectionPropertyDefinition[] getDetectionPropertySourceList(
			String fileExtension) {
		
		if (fileExtension == null) {
			return null;
		}
		
		// Only "omi" has source parameters; "opc", "ovf" and every other extension get null. The
		// comparison is case-sensitive, so "OMI" also gets null.
		if (fileExtension.equals("omi")) {
			return CreateDEMfromOMI.getSourceParameters(this);
		}
		else {
			return null;
		}
	}

	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyTargetList(
			String fileExtension) {

		if (fileExtension == null) {
			return null;
		}
		else if (fileExtension.equals("opc")) {
			return CreateDEMfromOPC.getParameters(this);
		}
		else if (fileExtension.equals("omi")) {
			return CreateDEMfromOMI.getTargetParameters(this);
		}
		else if (fileExtension.equals("ovf")) {
			return CreateDEMfromTIN.getParameters(this);
		}
		else {
			return null;
		}

	}
	
	@Override
	public String doAction(Map<String, Object> parameters,
			Map<String, Object> properties, ProgressMonitor progressMonitor)
			throws Exception {

		// Must come first: _sourceFilename and the other values read below come from the Params
		// object filled here.
		params.setDetectionParameters(parameters);
		
		String sourceFilename = params._sourceFilename;
		this.progressMonitor = progressMonitor;

		// If the extension matches none of the three cases, nothing is created and the method
		// still returns null.
		if (FileSystem.getExtension(sourceFilename).equals("opc")) {
			Message.print(MODULE, "Creating DEM from point cloud.");
			
			CRSSpatialObject areaObject = params._area;
			SpatialArea area = null;
			String areaCrs = null;
			// The area is optional. If none is given, create receives null for the area and its CRS;
			// if reading it fails, the exception is passed on to the caller.
			if (areaObject != null) {
				try {
					area = (SpatialArea) areaObject.getObject();
					areaCrs = areaObject.getCRS();
				}
				catch (Exception e) {
					throw e;
				}
			}
			CreateDEMfromOPC.create(area, areaCrs, this);
		}
		else if (FileSystem.getExtension(sourceFilename).equals("omi")) {
			Message.print(MODULE, "Filling gaps in source DEM.");
			CreateDEMfromOMI.create(this, progressMonitor);
		}
		else if (FileSystem.getExtension(sourceFilename).equals("ovf")) {
			Message.print(MODULE, "Create DEM from TIN.");

			// When the TIN is null or empty, only the message has been printed and no DEM is
			// written.
			SPath[] tin = CreateDEMfromTIN.getTIN(sourceFilename);
			
			if (tin != null && tin.length > 0) {
				// The TIN's CRS is read from the source file itself, not from the parameter map.
				String tinCrs = DataSetCRS.getResourceCRS(sourceFilename);
				CreateDEMfromTIN.create(tin, tinCrs, this, progressMonitor);
			}
		}
		
		// Null is returned on every path, whether or not a DEM was created.
		return null;
	}

	protected ProgressMonitor getProgressMonitor() {
		return progressMonitor;
	}
	
	public static void main(String[] args) {
		try {
			Arguments arguments = new Arguments(args);
			Start.init(arguments);
			
			long startTime = System.currentTimeMillis();
			
			DEMCreator demCreator = new DEMCreator();
			

			Map<String, Object> parameters = new HashMap<String, Object>();
			Map<String, Object> properties = new HashMap<String, Object>();
			
			
			String
			targetFilename;
			
			// Create DEM from OPC

			String sourceFilename = "D:\\DATA\\FR Annot\\FR Annot Pointcloud.opc";

			targetFilename = "D:\\DEV\\4 dem\\7.2\\test_dem_from_opc\\frannot2\\new\\dem2.omi";
			
			parameters.put(Params.SOURCE_FILENAME, sourceFilename);
			
			// Target:
			parameters.put(Params.TARGET_FILE_NAME, targetFilename);
			String targetCrs = "32632";
			parameters.put(Params.TARGET_CRS, targetCrs);
			
			// Other parameters:
			double pixelSize = 10.0;
			parameters.put(Params.PIXEL_SIZE, pixelSize);
			
			// Optional area:
			String areaFilename = "D:\\DATA\\FR Annot\\FR Annot Pointcloud_dem_fence.ovf";
			
			// Only the first area in the file is used; get(0) throws if the file yields no areas.
			SpatialArea spatialArea = FileUtils.getAreas("", areaFilename).get(0);
			String areaCrs = DataSetCRS.getResourceCRS(areaFilename);
            
			parameters.put(Params.AREA, new CRSSpatialObject(areaCrs, spatialArea));
            
			demCreator.doAction(parameters, properties, null);
			
			// The elapsed milliseconds divided by 1000.0 give seconds, so 12345 ms prints 12.345.
			System.out.println(" **** PROCESSING TIME = " + ((System.currentTimeMillis() - startTime) / 1000.0));
			
			// Reached only on success; on an exception the stack trace is printed and main returns
			// without calling Start.exit.
			Start.exit(0);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
}
