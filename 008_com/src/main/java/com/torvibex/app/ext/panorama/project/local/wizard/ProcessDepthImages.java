/*
 * Builds depth images for the photos of a local project by running the automated depth-image
 * detector on its point cloud. startCreating loads the server project from the resource path and
 * requires a local project type, at least one of the "Panorama" and "Planar" datasets, a
 * "PointCloud" dataset and a detector. It returns false with a logged error at the first
 * prerequisite that is missing. collectDepthImages turns each existing photo image file into a
 * DepthImage under the photo's camera directory. It either deletes old outputs when overwriting or
 * skips photos whose distance raster already exists. After a successful detection, a distance
 * legend template is copied next to each distance raster, with the maximum search distance filled
 * in.
 */
package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectType;
import com.torvibex.app.ext.panorama.project.local.LocalProject;
import com.torvibex.app.ext.panorama.service.ServerProject;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.detector.model.DepthImage;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.Files;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

public final class ProcessDepthImages
{
	private ProcessDepthImages()
	{
		
	}
	
	/**
	 * Removes the sidecar files that share the raster's base name, with the extensions given
	 * below; any that are absent are skipped.
	 */
	private static void deleteOutputFiles(String rasterFilePath) throws Exception
	{
		String oiwPath = Files.replaceExtension(rasterFilePath, "oiw");
    	if (FileSystem.exists(oiwPath))
    		FileSystem.deleteFile(oiwPath);
	
		String ordPath = Files.replaceExtension(rasterFilePath, ".ord");
		if (FileSystem.exists(ordPath))
			FileSystem.deleteFile(ordPath);
	
		String olgPath = Files.replaceExtension(rasterFilePath, "olg");
		if (FileSystem.exists(olgPath))
			FileSystem.deleteFile(olgPath);
	}
	
	/**
	 * Appends to depthImages rather than replacing it, so successive calls for different datasets
	 * accumulate. A null dataset adds nothing. The cast to LocalProject relies on startCreating
	 * having checked the type first.
	 */
	private static void collectDepthImages(ProjectType projectType, String photoDataSetName, I_DataSet photoDataSet, boolean overwriteExisting, ArrayList<DepthImage> depthImages)
			throws Exception
	{
		if (photoDataSet == null) return;
		
		LocalProject localProject = (LocalProject) projectType;
		// Camera directories that have already had a write target directory set on one of their
		// depth images.
		ArrayList<String> cameraDirs = new ArrayList<String>();
		
		for (ModelDefinition photoDefinition : photoDataSet.getModelDefinitions())
		{
			// The model is read block by block; the finally below closes the iterator even when a
			// photo throws.
			ModelIterator modelIterator = photoDataSet.getModel(photoDefinition.getId(), null, true, true, null);
			try
			{
			Model model;
			while ((model = modelIterator.nextBlock()) != null)
			{
				for (int i=0 ; i<model.getObjectCount() ; i++)
				{
					// get photo
					SpatialInformationObject photo = model.getObject(i);
					ObjectWrapper photoOW = new ObjectWrapper(photoDataSet, photoDefinition, photo);
	
					// get image-files
					String[] photoImageFiles = projectType.getPhotoImageFileNames(photoOW, photoDataSetName);
					if (photoImageFiles == null) continue;
					for (int j=0 ; j<photoImageFiles.length ; j++)
					{
						String photoImageFile = photoImageFiles[j];
						if (!FileSystem.exists(photoImageFile)) continue;
		
	    				// find photo-image
	    				PhotoImage photoImage = projectType.getPhotoImage(null, photoOW, null, null, null, null);
	    				if (photoImage == null)
	    				{
	    					Message.printError("ProcessDepthImages", "No photo-image found for photo : "+photoOW.toString());
	    					continue;
	    				}

	    				// get camera-dir to write results
	    				String cameraDir = localProject.getCameraDir(photoOW);
	    				// Photos without an existing camera directory are logged and skipped,
	    				// since their results would have no place to go.
	    				if (cameraDir == null || !FileSystem.exists(cameraDir))
	    				{
	    					Message.printError("ProcessDepthImages", "No camera-dir found for photo : "+photoOW.toString());
	    					continue;
	    				}
	    				
	    				// create depth-directory
	    				File depthImageDir = new File(new File(cameraDir).getPath()+"/depth");
	    				if (!depthImageDir.exists())
	    					depthImageDir.mkdir();
					
	    				// get the camera projection of the photo
	    				PhotoProjection camera = photoImage.getProjection();

	    				// create depth-image
	    				String photoImageName = FileSystem.getName(photoImageFile, false);
	    				DepthImage depthImage = new DepthImage(camera, depthImageDir.getPath(), photoImageName);

	    				// delete old images, if overwrite is TRUE, otherwise skip process
	    				if (overwriteExisting)
	    				{
	        				try
	        				{
	        					String rasterFile;
	        					
	        					rasterFile = depthImage.getRasterDistancePath();
        					    	if (FileSystem.exists(rasterFile))
        						    FileSystem.deleteFile(rasterFile);
        				    		deleteOutputFiles(rasterFile);
        				    		
	        					rasterFile = depthImage.getRasterXPath();
        					    	if (FileSystem.exists(rasterFile))
        						    FileSystem.deleteFile(rasterFile);
        				    		deleteOutputFiles(rasterFile);
	        					
	        					rasterFile = depthImage.getRasterYPath();
        					    	if (FileSystem.exists(rasterFile))
        						    FileSystem.deleteFile(rasterFile);
        				    		deleteOutputFiles(rasterFile);
	        					
	        					rasterFile = depthImage.getRasterZPath();
        					    	if (FileSystem.exists(rasterFile))
        						    FileSystem.deleteFile(rasterFile);
        				    		deleteOutputFiles(rasterFile);
	        				}
	        				catch(Exception e)
	        				{
		    					Message.printError("ProcessDepthImages", e, "Error while delete existing files.");
	        				}
	    				}
	    				else
	    				{
	    					String checkRasterDistancePath = depthImage.getRasterDistancePath();
	    					if (FileSystem.exists(checkRasterDistancePath))
	    					{
		    					Message.print("ProcessDepthImages", "Skip photo '"+photoImageName+"' because file '"+checkRasterDistancePath+"' already exists!");
		    					continue;
	    					}
	    				}
	    				
	    				Message.print("ProcessDepthImages", "Add photo '"+photoImageName+"' to the depth-image list");
	    				
	    				// set target-dir (only for first time)
	    				if (!cameraDirs.contains(cameraDir))
	    				{
	    					depthImage.setWriteOptionsTargetDirectory(depthImageDir);
	    					cameraDirs.add(cameraDir);
	    				}

	    				// add depth-image
	    				depthImages.add(depthImage);
					}
				}
			}
			}
			finally
			{
				modelIterator.close();
			}
		}
	}
	
	/**
	 * Returns false with a logged error for each missing prerequisite; otherwise returns the
	 * detector's result. Exceptions from loading the project or collecting images propagate to the
	 * caller.
	 */
	protected static boolean startCreating(PanoramaViewer viewer, String resource, boolean overwriteExisting, ProgressMonitor monitor) throws Exception
	{
		Message.print("ProcessDepthImages", "Creating depth images for Mapping Resource '" + resource+"' (overwrite existing files? "+overwriteExisting+")");
		
		ServerProject rp = ServerProject.loadProject(resource);
		if (rp == null)
		{
			Message.printError("ProcessDepthImages", "No server project");
			return false;
		}
		
		Project project = rp.getProject();
		if (project == null)
		{
			Message.printError("ProcessDepthImages", "No project");
			return false;
		}
		
		ProjectType projectType = project.getType();
		if (projectType == null || !(projectType instanceof LocalProject))
		{			
			Message.printError("ProcessDepthImages", "No local project");
			return false;
		}
		
        I_DataSet panoramaDataSet = projectType.getDataSet("Panorama");
        I_DataSet planarDataSet = projectType.getDataSet("Planar");
		// One photo dataset is enough, because collectDepthImages ignores a null dataset.
		if (panoramaDataSet == null && planarDataSet == null)
		{
			Message.printError("ProcessDepthImages", "No photo datasets");
			return false;
		}
		
        I_DataSet pointCloudDataSet = projectType.getDataSet("PointCloud");
		if (pointCloudDataSet == null)
		{
			Message.printError("ProcessDepthImages", "No point cloud dataset");
			return false;
		}
		
		// find detector
		String featureType = DetectorManager.FEATURETYPE_DEPTH_IMAGE;
		String featureDetectorType = "automated";
		FeatureDetector detector = DetectorManager.findDetector(featureType, featureDetectorType);
		if (detector == null)
		{
			Message.printError("ProcessDepthImages", "No depth-image detector found!");
			return false;
		}

		// create detector-dataset
		ArrayList<I_DataSet> detectorDataSet = new ArrayList<I_DataSet>();
		detectorDataSet.add(pointCloudDataSet);
		
		// create detector-objects
		ArrayList<DepthImage> depthImages = new ArrayList<DepthImage>();
		// Panorama images are collected before planar ones, so they come first in the list passed
		// to the detector.
		collectDepthImages(projectType, "Panorama", panoramaDataSet, overwriteExisting, depthImages);
		collectDepthImages(projectType, "Planar", planarDataSet, overwriteExisting, depthImages);
		Message.print("ProcessDepthImages", "Number of images = "+depthImages.size());

		// extension home
		File homeFile = viewer.getContext().getExtensionHome();
		
		// prepare parameters for detector
		TreeMap<String,Object> parameters = PropertiesUtils.getRequestParameters(featureType);
		// The maximum search distance is read from the same request parameters that are then
		// extended and handed to the detector.
		double searchDistanceMax = ParametersUtils.getDepthImageDistanceMax(parameters);
		Message.print("ProcessDepthImages", "Search distance max = "+searchDistanceMax);
		
		/// extension
		parameters.put("detector.extension_directory", homeFile.getPath());

		/// depth-images
		parameters.put("detector.depth_images", depthImages.toArray(new DepthImage[0]));

		PropertiesUtils.printParameters(parameters);
		
		// run the detector
		boolean successful = detector.detectObjects(featureType, featureDetectorType, detectorDataSet, parameters, new TreeMap<>(), monitor);
		
		Message.print("ProcessDepthImages", "- Detected objects : "+successful);
		
		if (successful)
		{
			 // check legend of each image
			for (int i=0 ; i<depthImages.size() ; i++)
			{
				DepthImage photo = depthImages.get(i);
				
				double searchDistanceMaxCurrent = searchDistanceMax;
				
				try
				{
					String rasterDistancePath = photo.getRasterDistancePath();
					if (FileSystem.exists(rasterDistancePath)) {
						File depthImageDir = new File(homeFile, "depth_image");
						
						// set new value for maximum search-distance
						File olgFile = new File(depthImageDir, "distance.olg");
						String olgFilePath = olgFile.getPath();
						if (FileSystem.exists(olgFilePath)) {
							String proxyPath = Files.replaceExtension(rasterDistancePath, "olg");
			            	Files.copyFile(olgFile, new File(proxyPath), null);
			            	Files.searchAndReplace(proxyPath, "{DISTANCE_MAX}", searchDistanceMaxCurrent+"");
						}
					}
				}
				catch(Exception e)
				{
					Message.printError("ProcessDepthImages", e, "Error while check legend file.");
				}
			}
		}
		return successful;
	}
}
