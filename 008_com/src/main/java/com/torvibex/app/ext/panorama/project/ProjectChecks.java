/*
 * Gathers facts about a mapping project, from its folders and its named datasets, and stores them
 * in the project's metadata configuration list. saveImageConfiguration matches photo positions in
 * the Panorama and Planar datasets against image files in the original and processed folders. It
 * writes the mismatch lists into the metadata directory and stores the counts in an ImageObject.
 * saveInfoConfiguration builds an InfoObject, derives a CloudObject upload verdict from it and
 * from the stored ImageObject, optionally adds a RelevantObject, and saves the list. The verdict
 * reads the saved image counts, so saveConfiguration runs the image pass first, and each private
 * step logs its own exceptions and returns what it has filled so far.
 */
package com.torvibex.app.ext.panorama.project;

import com.torvibex.app.ext.mapping.metadata.CalculatedInfo;
import com.torvibex.app.ext.mapping.metadata.CloudObject;
import com.torvibex.app.ext.mapping.metadata.ImageObject;
import com.torvibex.app.ext.mapping.metadata.InfoObject;
import com.torvibex.app.ext.mapping.metadata.MetaDataConfigurationList;
import com.torvibex.app.ext.mapping.metadata.PlanarConfiguration;
import com.torvibex.app.ext.mapping.metadata.RelevantObject;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.mapping.util.dem.DemUtils;
import com.torvibex.app.ext.panorama.project.group.GroupProject;
import com.torvibex.app.ext.panorama.project.local.LocalProject;
import com.torvibex.app.ext.panorama.trajectory.SimplifiedTrajectory;
import com.torvibex.app.ext.panorama.trajectory.TPoint;
import com.torvibex.app.ext.panorama.trajectory.Trajectory;
import com.torvibex.app.ext.panorama.util.CloudUploadMappingRunUtils;
import com.torvibex.app.ext.panorama.util.mesh.MeshMappingUtils;
import com.torvibex.app.ext.panorama.util.ortho.OrthoUtils;
import com.torvibex.app.ext.panorama.util.segmentation.SegmentationManager;
import com.torvibex.mapping3d.session.upload.filter.FileFilter;
import com.torvibex.mapping3d.session.upload.filter.ResourceFilter;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.system.dataset.descriptor.tags.DataSetTags;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.util.PointCloudUtils;
import com.torvibex.orbitx.uif.catalog.manager.CloudUploadUtil;
import com.torvibex.orbitx.uif.cloud_upload.manager.CloudUploadManager;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

/**
 * Project checks / auswertungen.
 *
 */
public final class ProjectChecks {
	
	/**
	 * Get trajectory point list.
	 * @param trajArray Trajectories.
	 * @return Point list.
	 */
	private static ArrayList<Coordinate> collectTrajectoryPoints(Trajectory[] trajArray) {
		// Every point is expressed in the CRS of the first trajectory. Each trajectory gets a
		// CRSTransform from its own CRS to that one, and getPoint applies it for each index. A
		// null or empty array gives an empty list. An exception in any trajectory is logged, and
		// the points gathered before it are returned, so the result can be partial.
		ArrayList<Coordinate> coords = new ArrayList<>();
		
		try {
			// Check data.
			if ( trajArray == null || trajArray.length == 0 ) {
				return coords;
			}
			
			// -------------------------------------------
			// Get first CRS.
			// -------------------------------------------
			
			String firstCrs = trajArray[0].getCRS();
			
			// -------------------------------------------
			// Run trajectories: transform and add.
			// -------------------------------------------
			
			for ( Trajectory trj : trajArray ) {
				// For the first trajectory the source and target CRS are the same string. Later
				// trajectories in another CRS are converted here, so the merged list can be
				// measured with a single CRS.
				CRSTransform ct = new CRSTransform(trj.getCRS(), firstCrs);
				
				for ( int i=0; i<trj.getPointList().size(); i++ ) {
					Coordinate coord = trj.getPoint(i, ct);
					coords.add(coord);
				}
			}
			
			if ( coords.size() < 2 ) {
				return coords;
			}
		}
		catch ( Exception ex ) {
			Message.printError("ProjectChecks", ex, "Error while get trajectory point list");
		}
		
		return coords;
	}

	/**
	 * Decides whether trajectories carry timestamps by checking only the first point of each one,
	 * and a trajectory with no points is skipped. An empty array, or one whose trajectories are
	 * all empty, therefore yields true. A null array or any exception yields false.
	 */
	private static boolean hasTrajectoryTimestamps(Trajectory[] trajArray) {
		if ( trajArray == null ) {
			return false;
		}
		
		try {
			for ( Trajectory trj : trajArray ) {		
				ArrayList<TPoint> pointList = trj.getPointList();
				
				// Example: three trajectories whose first points have a timestamp, none and a
				// timestamp give false at the second one, and the third is never read. Points
				// after the first are not checked, so a trajectory is judged by its first point
				// alone.
				if ( pointList.size() > 0 ) {
					TPoint point = pointList.get(0);
					
					boolean hasTimeStamp = point.hasTimestamp();
					if ( hasTimeStamp == false ) {
						return false;
					}
				}
			}
		}
		catch ( Exception ex ) {
			Message.printError("ProjectChecks", ex, "Error while check trajectory timestamp");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Scans the GPS time text of every point in every trajectory and tracks the numeric minimum
	 * and maximum. It returns a two-element array of min then max in Double string form. Points
	 * with null or empty text are skipped, and when no point had text both entries are empty
	 * strings, the same pair an exception produces.
	 */
	private static String[] getTrajectoryTimestampRange(Trajectory[] trajArray) {
		try {		
			Double minValue = null;
			Double maxValue = null;
			
			// Run.
			if ( trajArray != null ) {
				for ( Trajectory trj : trajArray ) {		
					ArrayList<TPoint> pointList = trj.getPointList();
					
					for ( int i=0; i<pointList.size(); i++ ) {
						TPoint point = pointList.get(i);
						
						// Get value
						String valueText = point.getGPSTime();
						if ( ( valueText != null ) && ( valueText.length() != 0 ) ) {

							// Numbers.getDouble receives 0.0 as its default argument, so whatever
							// it returns for unreadable text takes part in the range. Example: the
							// texts "100.5", "" and "99" skip the empty one and give min "99.0"
							// and max "100.5".
							double value = Numbers.getDouble(valueText, 0.0);
							
							// Set value.
							if ( minValue == null ) {
								// The null check seeds both bounds from the first readable value,
								// so no sentinel such as infinity is needed. A single readable
								// value yields the same text for min and max.
								minValue = value;							
							}
							else {
								if ( value < minValue ) {
									minValue = value;
								}
							}
	
							// Set value.
							if ( maxValue == null ) {
								maxValue = value;							
							}
							else {
								if ( value > maxValue ) {
									maxValue = value;
								}
							}
						}
					}
				}
			}
			
			// -------------------------------------------
			// Evaluate
			// -------------------------------------------
			
			// Get min value.
			String minText = "";
			if ( minValue != null ) {
				minText = "" + minValue.doubleValue();
			}
	
			// Get max value.
			String maxText = "";
			if ( maxValue != null ) {
				maxText = "" + maxValue.doubleValue();
			}
			
			// Return.			
			String[] info = new String[2];
			info[0] = minText;
			info[1] = maxText;
			
			return info;
		}
		catch ( Exception ex ) {
			Message.printError("ProjectChecks", ex, "Error while check trajectory timestamp");
		}
		
		return new String[] { "", "" };
	}
	
	@SuppressWarnings("resource")
	public static boolean getPhotoTimestamp(Project project, I_DataSet set) {
		// Checks whether photos carry timestamps by looking, for each model definition of the
		// dataset, only at the first object of the first block and asking the project for its
		// timestamp. A null timestamp returns false at once. A dataset with no definitions or with
		// empty models returns true, and a null set or any exception returns false.
		if ( set == null ) {
			return false;
		}
		
		try {	
			// Run.
			ModelDefinition[] defArray = set.getModelDefinitions();
			for ( ModelDefinition def : defArray ) {
				// The iterator is opened with the definition id and closed before the early return
				// as well as after each definition, so one iterator is open at a time.
				ModelIterator iter = set.getModel(def.getId(), null, true, true, null);
		
				// Check first object of first block.
				Model model = iter.nextBlock();
				if ( model != null ) {
					if ( model.getObjectCount() > 0 ) {
						SpatialInformationObject object = model.getObject(0);
						
						// Get value
						ObjectWrapper obj = new ObjectWrapper(set, def, object);
						// project.getTimestamp is the formatted lookup. The min/max scan below
						// uses project.getRawTimestamp instead, so the two methods may read
						// different representations of the same object.
						String value = project.getTimestamp(obj);
						if ( value == null ) {
							iter.close();
							return false;
						}
					}
				}
				
				iter.close();
			}
			
			return true;
		}
		catch ( Exception ex ) {
			Message.printError("ProjectChecks", ex, "Error while check photo timestamps");
		}
		
		return false;
	}
	
	public static String[] getPhotoTimestampMinMax(Project project, I_DataSet set) {
		// Reads the raw timestamp of every object in every block of every model definition and
		// keeps two separate ranges. One range holds epoch milliseconds for ISO-like text and the
		// other holds doubles for everything else. With no values, a null set or an exception, the
		// result is two empty strings.
		try {
			Double minDoubleValue = null;
			Double maxDoubleValue = null;
			Long minLongValue = null;
			Long maxLongValue = null;
			
			// Run.
			if ( set != null ) {
				ModelDefinition[] defArray = set.getModelDefinitions();
				for ( ModelDefinition def : defArray ) {
					ModelIterator iter = set.getModel(def.getId(), null, true, true, null);
			
					// Run all objects...
					Model model = null;
					while ( (model = iter.nextBlock()) != null ) {
						for ( int i=0; i<model.getObjectCount(); i++ ) {
							SpatialInformationObject object = model.getObject(i);
							
							// Get value
							ObjectWrapper obj = new ObjectWrapper(set, def, object);
							
							{
								String valueText = project.getRawTimestamp(obj);
								if ( valueText != null ) {
									// Parse hack.
									if ( ( valueText.length() == 19 ) && ( valueText.charAt(10) == 'T' ) ) {
										SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
										Date date = format.parse(valueText);
										long value = date.getTime();
										
										// Set value.
										if ( minLongValue == null ) {
											minLongValue = value;							
										}
										else {
											if ( value < minLongValue ) {
												minLongValue = value;
											}
										}
				
										// Set value.
										if ( maxLongValue == null ) {
											maxLongValue = value;							
										}
										else {
											if ( value > maxLongValue ) {
												maxLongValue = value;
											}
										}
									}
									else {
										// Numeric text is read with 0.0 as the default argument,
										// and its range is kept apart from the millisecond range
										// so the two scales never mix in one comparison.
										double value = Numbers.getDouble(valueText, 0.0);
										
										// Set value.
										if ( minDoubleValue == null ) {
											minDoubleValue = value;							
										}
										else {
											if ( value < minDoubleValue ) {
												minDoubleValue = value;
											}
										}
				
										// Set value.
										if ( maxDoubleValue == null ) {
											maxDoubleValue = value;							
										}
										else {
											if ( value > maxDoubleValue ) {
												maxDoubleValue = value;
											}
										}
									}
								}
							}
						}
					}
					
					iter.close();
				}
			}
			
			// ---------------------------------------
			// Evaluate
			// ---------------------------------------
			
			if ( ( minDoubleValue != null ) && ( maxDoubleValue != null ) ) {
				// Get min value.
				String minText = "" + minDoubleValue.doubleValue();
		
				// Get max value.
				String maxText = "" + maxDoubleValue.doubleValue();
				
				// Set result.
				String[] info = new String[2];
				// The double range takes precedence. When both kinds appear, only the numeric
				// range is reported and the millisecond values are dropped. Example: the texts
				// "12.5", "15" and one ISO text give "12.5" and "15.0".
				info[0] = minText;
				info[1] = maxText;
				
				return info;
			}
			else if ( ( minLongValue != null ) && ( maxLongValue != null ) ) {
				// Get min value.
				String minText = "" + minLongValue.longValue();
		
				// Get max value.
				String maxText = "" + maxLongValue.longValue();
				
				// Set result.
				String[] info = new String[2];
				// The millisecond range is returned only when no non-ISO text was seen. It is
				// written as long text, so it can be told apart from the double form by the
				// missing decimal point.
				info[0] = minText;
				info[1] = maxText;
				
				return info;
			}

		}
		catch ( Exception ex ) {
			Message.printError("ProjectChecks", ex, "Error while get min/max photo timestamps");
		}
		
		return new String[] { "", "" };
	}
	
	private static InfoObject getMappingResourceInfo(Project project) {
		// Fills one InfoObject section by section from the project directory and the type's named
		// datasets, and a missing dataset leaves its section unset. All sections run inside one
		// try block. An exception in one section therefore skips every later section, and the
		// partly filled object is still returned.
		InfoObject infoObj = new InfoObject();
		
		try	{
			Message.print("ProjectChecks", "Get Mapping Resource info");		
			
			// Some data.
			File dir = project.getProjectDirectory();
			// The directory and type are fetched once and shared by all sections below. The total
			// folder size and the camera height are stored before any dataset is read.
			ProjectType type = project.getType();
			
			// ---------------------------
			// Total Data
			// ---------------------------

			// Get info.
			long totalSize = CalculatedInfo.getFolderSize(dir);
			
			// Set info.
			infoObj.setTotalSize("" + totalSize);
			
			// ---------------------------
			// Meta-Data
			// ---------------------------

			// Get info.
			double height = project.getCameraHeight();
			
			// Set info.
			infoObj.setCameraHeight("" + height);

			// ---------------------------
			// Meta-Data: CRS
			// ---------------------------
			{
				// Get CRS from project.
				String crs = null;
				
				{
					// Type is local CRS.
					if ( type instanceof LocalProject ) {			 
						// Get CRS.
						LocalProject ltype = (LocalProject)type;
						// The crs variable takes the first source that yields a value. The order
						// is the LOCAL.CRS property of a LocalProject type, then the project
						// property fixed.local.crs, then the Panorama, Planar and PointCloud
						// dataset descriptions, and last the Envelope dataset. Each later source
						// assigns only while crs is still null.
						Properties props = ltype.getProperties();
						String crsValue = props.getProperty("LOCAL.CRS", "").trim();
						// After trimming, a blank value has length zero and is ignored, so a
						// property that holds only spaces falls through to the next source.
						if ( crsValue.length() != 0 ) {
							crs = crsValue;
						}
					}
					
					// No. Get from other source.
					if ( crs == null ) {
						// Get CRS from local properties.
						String fixedProjectCRS = project.getProjectProperties().getProperty("fixed.local.crs", "").trim();
						
						if ( fixedProjectCRS.length() != 0 ) {
							crs = fixedProjectCRS;
						}
					}
				}
				
				// ---------------------------
				// Meta-Data
				// ---------------------------

				// Get info.
				String stype = "" + project.getVersion();
				
				// Set info.
				infoObj.setVersion("" + stype);
				
				// ---------------------------
				// Meta-Data: Bounds
				// ---------------------------

				I_DataSet envelopDataSet = type.getDataSet("Envelope");
				// Bounds are written only when the type has an Envelope dataset. The bounds
				// themselves come from project.getEnvelopeBounds and are converted to EPSG code
				// 4326 before the six min and max values are stored as text.
				if ( envelopDataSet != null ) {

					// Get bounds (always WGS84).
					CRSSpatialBounds spatialBounds = project.getEnvelopeBounds();			
					SpatialBounds bounds = spatialBounds.transformTo("4326").getBounds();
					
					// Set info.
					infoObj.setWgsBoundsMinx("" + bounds.getMinX());
					infoObj.setWgsBoundsMiny("" + bounds.getMinY());
					infoObj.setWgsBoundsMinz("" + bounds.getMinZ());
					infoObj.setWgsBoundsMaxx("" + bounds.getMaxX());
					infoObj.setWgsBoundsMaxy("" + bounds.getMaxY());
					infoObj.setWgsBoundsMaxz("" + bounds.getMaxZ());
					
				}

				// ---------------------------
				// Trajectory
				// ---------------------------
				
				Trajectory[] trajArray = type.getTrajectories();
				// There are three cases. A null trajectory array only logs. A non-empty array is
				// measured from its points. An empty array falls back to the default simplified
				// trajectory dataset, which stores no timestamps, so its timestamp flag is "false"
				// and its range is empty.
				if ( trajArray != null ) {
					Message.print("ProjectChecks", "Number of trajectories : " + trajArray.length);
					
					if ( trajArray.length > 0 ) {
						// Get info.
						ArrayList<Coordinate> pointList = collectTrajectoryPoints(trajArray);			
						String trajCRS = trajArray[0].getCRS();
						// The length is computed over the merged point list of all trajectories.
						// Those points were converted into the first trajectory's CRS, so passing
						// that CRS here matches the coordinates.
						double length = CalculatedInfo.getTrajectoryLength(pointList, trajCRS);
						
						// Set info.
						infoObj.setTrajectoryLength("" + length);
						infoObj.setTrajectoryCRS(trajCRS);
						
						// Set info.
						boolean hasTimestamp = hasTrajectoryTimestamps(trajArray);
						infoObj.setTrajectoryTimestamp("" + hasTimestamp);
						
						// The range is read only when every non-empty trajectory starts with a
						// timestamped point. Otherwise min and max are set to empty text, so the
						// fields are filled in both cases.
						if ( hasTimestamp ) {
							// Get info.
							String[] timestampRange = getTrajectoryTimestampRange(trajArray);
							
							// Set info.
							infoObj.setTrajectoryTimestampMin(timestampRange[0]);
							infoObj.setTrajectoryTimestampMax(timestampRange[1]);
						}
						else {
							// Set info.
							infoObj.setTrajectoryTimestampMin("");
							infoObj.setTrajectoryTimestampMax("");
						}
						
						// Set info.
						File trjFile = Project.getTrajectoryFile(dir);
						// The file type is the extension of the project's trajectory file with a
						// dot added in front, so an extension "txt" is stored as ".txt".
						String suffix = Files.getExtension(trjFile.getPath());
						infoObj.setTrajectoryFiletype("." + suffix);
					}
					else {
						Message.print("ProjectChecks", "Check simplified trajectory");
						
						// Get dataset.
						I_DataSet trjSet = project.getDefaultSimplifiedTrajectoryDataSet();						
						if ( trjSet != null ) {
							// Get CRS.
							String trajCRS = trjSet.getDataSetDescription().getCRS();
							
							// A simplified dataset whose description has no CRS leaves every
							// trajectory field unset, because the length calculation needs that
							// CRS.
							if ( trajCRS != null ) {
								double length = SimplifiedTrajectory.calculateDistance(trjSet, trajCRS);

								// Set info.
								infoObj.setTrajectoryLength("" + length);
								infoObj.setTrajectoryCRS(trajCRS);
									
								// Set info.
								infoObj.setTrajectoryTimestamp("false");
								infoObj.setTrajectoryTimestampMin("");
								infoObj.setTrajectoryTimestampMax("");
									
								// Set info.
								String suffix = Files.getExtension(trjSet.getDataSetName());
								// The dataset name is used as a file path here, and its extension
								// gives the stored file type.
								infoObj.setTrajectoryFiletype("." + suffix);
							}
						}
					}
				}
				else {
					Message.print("ProjectChecks", "No trajectories");
				}
			
				// ---------------------------
				// Spherical photos
				// ---------------------------
				I_DataSet panoramaDataSet = type.getDataSet("Panorama");
				// Spherical photos use the folder panorama1 under the project directory, with the
				// subfolders original and processed. When the project has no CRS yet, this
				// dataset's CRS becomes it.
				if ( panoramaDataSet != null ) {
					// Get CRS from dataset.
					if ( crs == null ) {
						crs = panoramaDataSet.getDataSetDescription().getCRS();
					}
					
					Message.print("ProjectChecks", "Check panorama dataset : " + panoramaDataSet);
					
					// ---------------------------
					// Panorama images
					// ---------------------------
					{	
						// Set info.
						infoObj.setSphericalImagesCount(CalculatedInfo.getLabelImages(panoramaDataSet));
						infoObj.setSphericalImagesCrs(CalculatedInfo.getCRS(panoramaDataSet));
						
						// Set info.
						boolean hasTimestamp =  getPhotoTimestamp(project, panoramaDataSet);
						// getPhotoTimestamp first checks only the first object of each model. The
						// full scan in getPhotoTimestampMinMax runs only when that check passes,
						// and otherwise min and max are set to empty text.
						infoObj.setSphericalImagesTimestamp("" + hasTimestamp);
						
						if ( hasTimestamp ) {				
							// Get info.
							String[] timestampMinMax = getPhotoTimestampMinMax(project, panoramaDataSet);
							
							// Set info.
							infoObj.setSphericalImagesTimestampMin(timestampMinMax[0]);
							infoObj.setSphericalImagesTimestampMax(timestampMinMax[1]);
						}
						else {
							// Set info.
							infoObj.setSphericalImagesTimestampMin("");
							infoObj.setSphericalImagesTimestampMax("");
						}
						
						// Get panorama directory.
						File panoramaDirectory = new File(dir, "panorama1");
						
						// ---------------------------
						// Panorama original images directory
						// ---------------------------
						{
							// Get original directory.
							File panoramaOriginalDirectory = new File(panoramaDirectory, "original");
							// The folder goes through MappingUtil.checkLinkDirectory, and the File
							// it returns is used for the count and the size. Originals are counted
							// by the project's photo extension, and the count text is turned into
							// an int with 0 as the default argument.
							panoramaOriginalDirectory = MappingUtil.checkLinkDirectory(panoramaOriginalDirectory, false);
							
							// Get info.
							int sphericalImagesOriginalCount = Numbers.getInteger(CalculatedInfo.getNumberOfFiles(panoramaOriginalDirectory, project.getPhotoFileExtension()), 0);

							// Set info.
							infoObj.setSphericalImagesOriginalCount(sphericalImagesOriginalCount);
							
							// Get info.
							long sphericalImagesOriginalVolume = CalculatedInfo.getFolderSize(panoramaOriginalDirectory);
							
							// Set info.
							infoObj.setSphericalImagesOriginalVolume("" + sphericalImagesOriginalVolume);
							
							// Set info.
							infoObj.setSphericalImagesOriginalFiletype(project.getPhotoFileExtension());
						}
						
						// ---------------------------
						// Panorama processed images directory
						// ---------------------------						
						{
							// Get processed directory.
							File panoramaProcessedDirectory = new File(panoramaDirectory, "processed");
							// Processed images are counted by the static
							// Project.getProcessedPhotoFileExtension rather than the project's own
							// photo extension, so the two folders may hold different file types.
							panoramaProcessedDirectory = MappingUtil.checkLinkDirectory(panoramaProcessedDirectory, false);

							// Get info.
							int sphericalImagesProcessedCount = Numbers.getInteger(CalculatedInfo.getNumberOfFiles(panoramaProcessedDirectory, Project.getProcessedPhotoFileExtension()), 0);
							
							// Set info.
							infoObj.setSphericalImagesProcessedCount(sphericalImagesProcessedCount);
							
							// Get info.
							long sphericalImagesProcessedVolume = CalculatedInfo.getFolderSize(panoramaProcessedDirectory);
							
							// Set info.
							infoObj.setSphericalImagesProcessedVolume("" + sphericalImagesProcessedVolume);
							
							// Set info.
							infoObj.setSphericalImagesProcessedFiletype(Project.getProcessedPhotoFileExtension());
						}
					}
				}
				
				// ---------------------------
				// Planar photos
				// ---------------------------
				I_DataSet planarDataSet = type.getDataSet("Planar");
				if ( planarDataSet != null ) {
					// Get CRS from dataset.
					if ( crs == null ) {
						// The planar CRS fills crs only when neither the local properties nor the
						// Panorama dataset supplied one.
						crs = planarDataSet.getDataSetDescription().getCRS();
					}

					Message.print("ProjectChecks", "Check planar dataset : " + planarDataSet);

					// ---------------------------
					// Planar images
					// ---------------------------
					{
						// Set info.
						infoObj.setPlanarImagesCount(CalculatedInfo.getLabelImages(planarDataSet));
						infoObj.setPlanarImagesCrs(CalculatedInfo.getCRS(planarDataSet));
						
						// Set info.
						boolean hasTimestamp = getPhotoTimestamp(project, planarDataSet);
						infoObj.setPlanarImagesTimestamp("" + hasTimestamp);
						
						if ( hasTimestamp ) {
							// Get info.
							String[] timestampMinMax = getPhotoTimestampMinMax(project, planarDataSet);
							
							// Set info.
							infoObj.setPlanarImagesTimestampMin(timestampMinMax[0]);
							infoObj.setPlanarImagesTimestampMax(timestampMinMax[1]);
						}
						else {
							// Set info.
							infoObj.setPlanarImagesTimestampMin("");
							infoObj.setPlanarImagesTimestampMax("");
						}

						// ---------------------------
						// Run planar directories
						// ---------------------------						
						{
							// Clear planars.
							infoObj.clearPlanars();
							
							// Get file list.
							File[] fileArray = dir.listFiles();
									
							// Run all files.
							for ( int i=0; i<fileArray.length; i++ ) {
								// Every entry of the project directory is tested with
								// isImagePlanarDirectory. Each match becomes one
								// PlanarConfiguration holding its name, the photo positions read
								// with its locations.ovt file, and the original and processed
								// counts, sizes and file types. clearPlanars runs before the loop,
								// so only the folders found in this scan end up in the object.
								File planarDir = fileArray[i];
								
								boolean isPlanarDir = MappingUtil.isImagePlanarDirectory(planarDir);
								if ( isPlanarDir == true ) {
									PlanarConfiguration planar = new PlanarConfiguration();
									
									// ---------------------------
									// Planar.
									// ---------------------------
									
									// Set info.
									planar.setPlanarName(planarDir.getName());
																		
									// ---------------------------
									// Photo Positions
									// ---------------------------	
									{
										// Get info.
										File locationFile = new File(planarDir, "locations.ovt");										
										
										// Set info.
										planar.setPhotoPositions(CalculatedInfo.getPhotoPositionsInPlanarDataSet(planarDataSet, locationFile));
									}
									
									// ---------------------------
									// Photos
									// ---------------------------								
									{		
										// ---------------------------
										// Directory of original photos
										// ---------------------------

										File planarOriginalDirectory = new File(planarDir, "original");
										// Each planar folder has the same original and processed
										// layout as the panorama folder and uses the same
										// extensions, link resolution and default of 0 for the
										// count.
										planarOriginalDirectory = MappingUtil.checkLinkDirectory(planarOriginalDirectory, false);

										// Get info.
										int originalCount = Numbers.getInteger(CalculatedInfo.getNumberOfFiles(planarOriginalDirectory, project.getPhotoFileExtension()), 0);
										
										// Set info.
										planar.setOriginalCount(originalCount);
										
										// Get info.
										long originalVolume = CalculatedInfo.getFolderSize(planarOriginalDirectory);
										
										// Set info.
										planar.setOriginalVolume("" + originalVolume);
									
										// Set info.
										planar.setOriginalFiletype(project.getPhotoFileExtension());
										
										// ---------------------------
										// Directory of processed photos
										// ---------------------------
										{
											// Get directory of planar processed images.
											File planarProcessedDirectory = new File(planarDir, "processed");
											planarProcessedDirectory = MappingUtil.checkLinkDirectory(planarProcessedDirectory, false);

											// Get info.
											int processedCount = Numbers.getInteger(CalculatedInfo.getNumberOfFiles(planarProcessedDirectory, Project.getProcessedPhotoFileExtension()), 0);
											
											// Set info.
											planar.setProcessedCount(processedCount);
											
											// Get info.
											long processedVolume = CalculatedInfo.getFolderSize(planarProcessedDirectory);
											
											// Set info.
											planar.setProcessedVolume("" + processedVolume);
										
											// Set info.
											planar.setProcessedFiletype(Project.getProcessedPhotoFileExtension());
										}
									}
									
									// ---------------------------
									// Planar.
									// ---------------------------
									infoObj.setPlanar(planar);
								}
							}
						}
					}
				}
				
				// ---------------------------
				// Point Cloud
				// ---------------------------
				I_DataSet pcDataSet = type.getDataSet("PointCloud");
				// The point cloud dataset name is used as a file path. The header CRS, point
				// count, timestamp flag and range, colour and intensity flags, size, extension and
				// version are all read from that one file.
				if ( pcDataSet != null ) {		
					// Get path from dataset.
					String pointCloudPath = new File(pcDataSet.getDataSetName()).getPath();
					
					// ---------------------------
					// Pointcloud with positions
					// ---------------------------					
					{
						// Get CRS from dataset.
						infoObj.setPointcloudCrs(CalculatedInfo.getCRS(pcDataSet));
						
						// Get CRS from pointcloud.
						if ( crs == null ) {
							crs = pcDataSet.getDataSetDescription().getCRS();
						}
						
						// Set info.
						String crsHeader = PointCloudUtils.getCRSHeader(pointCloudPath);
						// The header CRS is stored apart from the dataset CRS set just above.
						// checkCRSForPointCloudFile compares the header CRS with the CRS of an ord
						// file in the same way.
						infoObj.setPointcloudCrsHeader(crsHeader);
												
						Message.print("ProjectChecks", "Check pointcloud : " + pointCloudPath);
						
						// Set info.
						infoObj.setPointcloudCount("" + CalculatedInfo.getPointcloudPoints(new File(pointCloudPath)));
										
						// Get info.
						boolean hasTimestamp = CalculatedInfo.getPointCloudTimestamp(pointCloudPath);					
						
						// Set info.
						infoObj.setPointcloudTimestamp("" + hasTimestamp);					
						
						// The time range is read only when the timestamp check succeeds. Otherwise
						// min and max are set to empty text, like the trajectory and photo
						// sections.
						if ( hasTimestamp ) {
							String[] timeRange = StandardAttributes.getPointCloudTimeRange(pointCloudPath);
							infoObj.setPointcloudTimestampMin(timeRange[0]);
							infoObj.setPointcloudTimestampMax(timeRange[1]);
						}
						else {
							infoObj.setPointcloudTimestampMin("");
							infoObj.setPointcloudTimestampMax("");
						}

						// Set info.
						boolean hasRgb = CalculatedInfo.getPointCloudRgb(pointCloudPath);
						infoObj.setPointcloudRgb("" + hasRgb);					
						
						// Set info.
						boolean hasIntensity = CalculatedInfo.getPointCloudIntensity(pointCloudPath);
						infoObj.setPointcloudIntensity("" + hasIntensity);

						// Set info.
						File file = new File(pointCloudPath);
						// File.length returns 0 for a file that does not exist, so a missing point
						// cloud file is recorded as volume "0" rather than failing.
						long volume = file.length();
						infoObj.setPointcloudVolume("" + volume);
						
						// Get info.
						String suffix = Files.getExtension(pointCloudPath);
						infoObj.setPointcloudFiletype("." + suffix);						
						
						// Get info.
						String derFileVersion = "" + CalculatedInfo.getPointcloudVersion(file);
						
						// Set info.				
						infoObj.setPointcloudVersion("" + derFileVersion);
					}				
				}		
				
				// ---------------------------
				// Meta-Data: CRS
				// ---------------------------	
				
				// Set CRS from envelop dataset.
				if ( ( crs == null ) && ( envelopDataSet != null ) ) {
					// The Envelope dataset is the last CRS source. It is used only when the local
					// properties and the Panorama, Planar and PointCloud datasets gave none.
					crs = envelopDataSet.getDataSetDescription().getCRS();
				}
				
				// Set info.
				if ( crs != null ) {
					infoObj.setCRS(crs);
				}
				else {
					// Without any CRS, setCRS is not called and the InfoObject keeps whatever
					// value it was created with.
					Message.printWarning("ProjectChecks", "No CRS found!");		
				}
				
				// ---------------------------
				// Tags
				// ---------------------------
				String tags = DataSetTags.getTags(project.getProjectFile().getAbsolutePath());
				// Tags are looked up by the absolute path of the project file.
				infoObj.setTags(tags);
				
				// ---------------------------
				// Pointcloud ortho
				// ---------------------------
				{
					// Each ortho flag is the hasDataSet result passed through isTrueOrFalse. The
					// dataset lookup result goes in without a null check, so all four point cloud
					// flags and the panorama flag are set for every project.
					I_DataSet pcOrthoRGBDataSet = type.getDataSet( "PointCloudOrthoRGB" );
					boolean ret = CalculatedInfo.isTrueOrFalse(CalculatedInfo.hasDataSet(pcOrthoRGBDataSet));
					infoObj.setPointcloudOrthoRgb(ret);
					
					I_DataSet pcOrthoIntensityDataSet = type.getDataSet( "PointCloudOrthoIntensity" );
					ret = CalculatedInfo.isTrueOrFalse(CalculatedInfo.hasDataSet(pcOrthoIntensityDataSet));
					infoObj.setPointcloudOrthoIntensity(ret);

					I_DataSet pcOrthoHeightDataSet = type.getDataSet( "PointCloudOrthoHeight" );
					ret = CalculatedInfo.isTrueOrFalse(CalculatedInfo.hasDataSet(pcOrthoHeightDataSet));
					infoObj.setPointcloudOrthoHeight(ret);
					
					I_DataSet pcOrthoFixedDataSet = type.getDataSet( "PointCloudOrthoFixed" );
					ret = CalculatedInfo.isTrueOrFalse(CalculatedInfo.hasDataSet(pcOrthoFixedDataSet));
					infoObj.setPointcloudOrthoFixed(ret);
				}
				
				// ---------------------------
				// Panoramas ortho
				// ---------------------------
				{
					I_DataSet dataSet = type.getDataSet( "PanoramasOrtho" );
					boolean ret = CalculatedInfo.isTrueOrFalse(CalculatedInfo.hasDataSet(dataSet));
					infoObj.setPanoramasOrtho(ret);
				}
				
				// ---------------------------
				// Grid data: DTM
				// ---------------------------
				
				// Get directory.
				File dtmDirectory = DemUtils.getDtmDirectory(dir);
				
				// DTM, ortho and mesh follow one pattern. When the folder exists, availability is
				// set false first and switched to true only once the data file is found. When the
				// folder is missing, the field is not set at all. The CRS comes from a file with
				// the same base name and the extension ord, and is stored only when that file
				// exists and yields a value.
				if ( dtmDirectory.exists() ) {
					// Set info.
					infoObj.setDtmAvailable("" + false);			
									
					// Get dtm file.
					String fileDtmDEM = DemUtils.getFileDtmDEM(dir.getPath());
					
					Message.print("ProjectChecks", "Check dtm : " + fileDtmDEM);
					
					// The DTM file is looked up from the project directory path and comes back as
					// a path string. Null means no DTM file, and availability then stays "false".
					if ( fileDtmDEM != null ) {
						// Set info.
						infoObj.setDtmAvailable("" + true);
			
						// Get dtm ord file.
						File ordFile = new File(Files.replaceExtension(fileDtmDEM, "ord"));
						// Files.replaceExtension swaps the DTM file's extension for ord, so a grid
						// file named dtm.tif would be paired with dtm.ord in the same folder.
						if ( ordFile.exists() ) {
							// Set info.
							String crsValue = DataSetCRS.getResourceCRS(ordFile.getPath());
							
							Message.print("ProjectChecks", "CRS dtm : " + crsValue);
							
							if ( crsValue != null ) {
								infoObj.setDtmCrs(crsValue);
							}
						}
					}
				}
				
				// ---------------------------
				// Grid data: Ortho photo
				// ---------------------------
				
				// Get directory.
				File orthoDir = OrthoUtils.getOrthoDirectory(dir);
				
				if ( orthoDir.exists() ) {
					// Set info.
					infoObj.setOrthoAvailable("" + false);			
									
					// Get ortho photo file.
					File orthoPhotoFile = OrthoUtils.getOrthoFileWithProjectDirectory(dir);
								
					Message.print("ProjectChecks", "Check ortho : " + orthoPhotoFile);
					
					// Ortho volume uses CalculatedInfo.getFilesSize on the folder holding the
					// ortho file. The mesh below uses getFolderSize on its folder instead.
					if ( orthoPhotoFile.exists() ) {
						// Set info.
						infoObj.setOrthoAvailable("" + true);
			
						// Get ortho ord file.
						File ordFile = new File(Files.replaceExtension(orthoPhotoFile.getAbsolutePath(), "ord"));
						if ( ordFile.exists() ) {
							// Set info.
							String crsValue = DataSetCRS.getResourceCRS(ordFile.getPath());
							
							Message.print("ProjectChecks", "CRS ortho : " + crsValue);
							
							if ( crsValue != null ) {
								infoObj.setOrthoCrs(crsValue);
							}
						}
						
						// Get info.
						long value = CalculatedInfo.getFilesSize(orthoPhotoFile.getParentFile());
						
						// Set info.
						infoObj.setOrthoVolume("" + value);
					}
				}
				
				// ---------------------------
				// Grid data: Mesh
				// ---------------------------
				
				// Get directory.
				File meshDir = MeshMappingUtils.getMeshDirectory(dir);
				
				if ( meshDir.exists() ) {
					// Set info.
					infoObj.setMeshAvailable("" + false);			
									
					// Get mesh file.
					File meshPlyFile = MeshMappingUtils.getMeshFileWithProjectDirectory(dir);
								
					Message.print("ProjectChecks", "Check mesh : " + meshPlyFile);
					
					// The mesh file comes from the project directory, and its parent folder is the
					// one whose size is stored as the mesh volume.
					if ( meshPlyFile.exists() ) {
						// Set info.
						infoObj.setMeshAvailable("" + true);
			
						// Get mesh ord file.
						File ordFile = new File(Files.replaceExtension(meshPlyFile.getAbsolutePath(), "ord"));
						if ( ordFile.exists() ) {
							// Set info.
							String crsValue = DataSetCRS.getResourceCRS(ordFile.getPath());
							
							Message.print("ProjectChecks", "CRS mesh : " + crsValue);
							
							if ( crsValue != null ) {
								infoObj.setMeshCrs(crsValue);
							}
						}
						
						// Set info.
						long value = CalculatedInfo.getFolderSize(meshPlyFile.getParentFile());
						infoObj.setMeshVolume("" + value);
					}
				}
			}

			Message.print("ProjectChecks", "Done getting Mapping Resource info");
		}
		catch ( Exception ex ) {
			// Any exception ends the scan at that point. The sections filled before it stay in the
			// returned object, and the caller stores that partial object.
			Message.printError("ProjectChecks", ex, "Error while get Mapping Resource info");
		}
		
		return infoObj;
	}

	/**
	 * Decides whether the project can be uploaded and writes three fields: canBeUpload as "true"
	 * or "false", checkReason and dataControl. It stamps the check date first, then checks the
	 * project file with isCloudResourceFile. It then rejects datasets with no original files on
	 * disk, and otherwise runs a chain of checks in which later checks can overwrite the texts of
	 * earlier ones.
	 */
	private static CloudObject getCloudObject(Project project, InfoObject infoObj, ImageObject imageObj) {	
		CloudObject cloudObj = new CloudObject();
	
		try {
			Message.print("ProjectChecks", "Get cloud object");
			
			// ---------------------------
			// Remove unique id files
			// ---------------------------
			
			{
				String[] messages = null;
				// Both unique-id list files get a null array here, the same form getImageObject
				// uses for datasets that are absent. For a project that passes the first checks,
				// the writer is called again further down with the actual lists for each dataset
				// present.
				MappingUtil.writeMissingFilesInMetadataDirectory(project.getProjectDirectory(), "no_unique_panorama_photo_ids.txt", messages);
				MappingUtil.writeMissingFilesInMetadataDirectory(project.getProjectDirectory(), "no_unique_planar_photo_ids.txt", messages);			
			}
			
			// ---------------------------
			// Check date.
			// ---------------------------
			{
				// Get date.
				String date = CloudObject.getDateNow();
				
				// Set check date.
				cloudObj.setCheckDate(date);
			}

			// ---------------------------
			// Is NOT resource filesystem project?
			// ---------------------------
				
			// Get file.
			String projectFile = project.getDeclaration().getProjectFile();
			
			// Evaluate.
			String reason = CloudUploadMappingRunUtils.isCloudResourceFile(projectFile);
			
			// A null reason means the project file passed the resource file test. A non-null
			// reason makes the project not uploadable and becomes the check reason in the else
			// branch.
			if ( reason == null ) {
				// Get planar images CRS.
				String planarImagesCrs = infoObj.getPlanarImagesCrs();
				
				// Get spherical images CRS.
				String sphericalImagesCrs = infoObj.getSphericalImagesCrs();
				
				// Planar images without original files on disk?
				if ( ( planarImagesCrs.length() != 0 ) && ( Numbers.getInteger(imageObj.getPlanarImagesOriginalFilesOnDisk(), 0) == 0 ) ) {			
					// Not possible to upload.
					cloudObj.setCanBeUpload("false");
					// A non-empty CRS in the info object marks the planar dataset as present. The
					// count text is read as a number, so empty text and "0" both fail this test.
					// getImageObject stores counts as decimal text, so zero files on disk is "0".
					cloudObj.setCheckReason(CloudUploadUtil.MESSAGE_8);
					cloudObj.setDataControl("");
				}
				// Spherical images without original files on disk?
				else if ( ( sphericalImagesCrs.length() != 0 ) && ( Numbers.getInteger(imageObj.getSphericalImagesOriginalFilesOnDisk(), 0) == 0 ) ) {			
					// Not possible to upload.
					cloudObj.setCanBeUpload("false");
					// This mirrors the planar test for spherical images. It runs only when the
					// planar test passed, so a project missing both sets of originals gets a
					// single MESSAGE_8 verdict.
					cloudObj.setCheckReason(CloudUploadUtil.MESSAGE_8);
					cloudObj.setDataControl("");
				}
				else {
					// Set as uploadable.
					cloudObj.setCanBeUpload("true");
					// From here canBeUpload starts as "true", and each later check can only set it
					// to "false", so the verdict is false if any blocking check fired. checkReason
					// keeps the text of the last blocking check. dataControl ends with whichever
					// text was written last: a warning message, or the empty text a blocking check
					// writes.
					cloudObj.setCheckReason("");
					cloudObj.setDataControl("");

					// ---------------------------
					// Get project.
					// ---------------------------			
					ProjectType type = project.getType();
					
					// ---------------------------
					// File size of simplified trajectory
					// ---------------------------			
					I_DataSet set = type.getDataSet("TrajectorySimplified");
					if ( set != null ) {
						// Get file.
						String fileName = set.getDataSetName();
						File file = new File(fileName);
						
						if ( file.exists() == true ) {
							// Get file size.
							long size = file.length();
							// The limit is 5 times Numbers.mulLong of 1000 and 1000, which is
							// 5,000,000 bytes when that call returns the plain product. A
							// simplified trajectory file longer than the limit gets MESSAGE_11 as
							// its data control text, while the project stays uploadable.
							long maxValue = 5L * Numbers.mulLong(Numbers.intToLong(1000), Numbers.intToLong(1000));

							// Evaluate.
							if ( size > maxValue ){
								String msg = CloudUploadUtil.MESSAGE_11;
								cloudObj.setDataControl(msg);
							}
						}
					}
										
					// ---------------------------
					// Get missing images for spherical resources in %
					// ---------------------------												
					double percentage = CalculatedInfo.getMissingOptimizedSphericalsImageFilesPercentage(imageObj);
					
					// Evaluate.	
					if ( percentage != 0.0 ) {
						// Parse.
						if ( percentage > 1.0 ) {
							// Get message.
							String msg = CloudObject.getProcessedMissingImageFilesMessage(imageObj.getSphericalImagesProcessedPhotoPositionsFoundOnDisk(), 
									imageObj.getSphericalImagesPhotoPositions(), percentage);
							
							// Set.
							cloudObj.setCanBeUpload("false");
							// A percentage above 1.0 blocks the upload, and any other non-zero
							// value only sets the message as data control text. Example: 0.4
							// leaves the verdict unchanged with a warning, while 2.5 sets "false"
							// and uses the same message as the reason. The message is built from
							// the processed positions found on disk and the total positions.
							cloudObj.setCheckReason(msg);
							cloudObj.setDataControl("");
						}
						else {
							// Get message.
							String msg = CloudObject.getProcessedMissingImageFilesMessage(imageObj.getSphericalImagesProcessedPhotoPositionsFoundOnDisk(), 
									imageObj.getSphericalImagesPhotoPositions(), percentage);
						
							// Set message.
							cloudObj.setDataControl(msg);
						}
					}

					// ---------------------------
					// Get missing images for planar resources in %.
					// ---------------------------												
					percentage = CalculatedInfo.getMissingOptimizedPlanarsImageFilesPercentage(imageObj);
					
					// Evaluate.	
					if ( percentage != 0.0 ) {
						// Parse.
						if ( percentage > 1.0 ) {
							// Get message.
							String msg = CloudObject.getProcessedMissingImageFilesMessage(imageObj.getPlanarImagesProcessedPhotoPositionsFoundOnDisk(),
									imageObj.getPlanarImagesPhotoPositions(), percentage);
							
							// Set.
							cloudObj.setCanBeUpload("false");
							// Planar missing images follow the same thresholds as the spherical
							// check. A planar warning here replaces any spherical warning written
							// above, because dataControl holds one text.
							cloudObj.setCheckReason(msg);
							cloudObj.setDataControl("");
						}
						else {
							// Get message.
							String msg = CloudObject.getProcessedMissingImageFilesMessage(imageObj.getPlanarImagesProcessedPhotoPositionsFoundOnDisk(),
									imageObj.getPlanarImagesPhotoPositions(), percentage);

							// Set message.
							cloudObj.setDataControl(msg);
						}
					}
														
					// ---------------------------
					// Get missing photo positions for spherical resources in %
					// ---------------------------												
					percentage = CalculatedInfo.getMissingOptimizedSphericalsPhotoPositionsPercentage(imageObj);
		
					// Evaluate.	
					if ( percentage != 0.0 ) {
						// Parse.
						if ( percentage > 1.0 ) {
							// Get message.
							String msg = CloudObject.getProcessedMissingPhotoPositionsMessage(imageObj.getSphericalImagesProcessedImageFilesNoPhotoPosition(), 
									imageObj.getSphericalImagesProcessedFilesOnDisk(), percentage);
							
							// Set.
							cloudObj.setCanBeUpload("false");
							// Missing photo positions use processed files without a position and
							// processed files on disk for the message. The same rule applies:
							// above 1.0 blocks the upload, and other non-zero values only warn.
							cloudObj.setCheckReason(msg);
							cloudObj.setDataControl("");
						}
						else {
							// Get message.
							String msg = CloudObject.getProcessedMissingPhotoPositionsMessage(imageObj.getSphericalImagesProcessedImageFilesNoPhotoPosition(), 
									imageObj.getSphericalImagesProcessedFilesOnDisk(), percentage);
						
							// Set message.
							cloudObj.setDataControl(msg);
						}
					}

					// ---------------------------
					// Get missing photo positions for planar resources in %
					// ---------------------------												
					percentage = CalculatedInfo.getMissingOptimizedPlanarsPhotoPositionsPercentage(imageObj);
					
					// Evaluate.	
					if ( percentage != 0.0 ) {
						// Parse.
						if ( percentage > 1.0 ) {
							// Get message.
							String msg = CloudObject.getProcessedMissingPhotoPositionsMessage(imageObj.getPlanarImagesProcessedImageFilesNoPhotoPosition(),
									imageObj.getPlanarImagesProcessedFilesOnDisk(), percentage);
							
							// Set.
							cloudObj.setCanBeUpload("false");
							// This is the last percentage check. Its block or warning overrides
							// the data control text of every earlier percentage check.
							cloudObj.setCheckReason(msg);
							cloudObj.setDataControl("");
						}
						else {
							// Get message.
							String msg = CloudObject.getProcessedMissingPhotoPositionsMessage(imageObj.getPlanarImagesProcessedImageFilesNoPhotoPosition(),
									imageObj.getPlanarImagesProcessedFilesOnDisk(), percentage);
						
							// Set message.
							cloudObj.setDataControl(msg);
						}
					}
					
					// ---------------------------
					// Get no unique photo ids.
					// ---------------------------	
					
					{
						// ---------------------------
						// Spherical
						// ---------------------------
						I_DataSet dataset = type.getDataSet("Panorama");
						// checkUniquePhotoId returns the offending photo ids. The list is written
						// to no_unique_panorama_photo_ids.txt even when it is empty, and a single
						// entry blocks the upload.
						if ( dataset != null ) {
							// Get list.
							ArrayList<String> missingIdList = MappingUtil.checkUniquePhotoId(dataset);
							
							// Save list.
							MappingUtil.writeMissingFilesInMetadataDirectory(project.getProjectDirectory(), "no_unique_panorama_photo_ids.txt", missingIdList.toArray(new String[0]));
							
							// Number of non unique ids.
							int number = missingIdList.size();			
							
							// Evaluate.	
							if ( number > 0 ) {
								// Get message.
								String msg = CloudObject.getNoUniquePhotoIdsMessage(true);
								
								// Set.
								cloudObj.setCanBeUpload("false");
								cloudObj.setCheckReason(msg);
								cloudObj.setDataControl("");
							}					
						}
						
						// ---------------------------
						// Planar
						// ---------------------------		
						I_DataSet dataset2 = type.getDataSet("Planar");
						// The planar unique-id check writes its own file and passes false to the
						// message builder, where the spherical check passes true, so the reason
						// names the planar kind.
						if ( dataset2 != null ) {
							// Get list.
							ArrayList<String> missingIdList = MappingUtil.checkUniquePhotoId(dataset2);
							
							// Save list.
							MappingUtil.writeMissingFilesInMetadataDirectory(project.getProjectDirectory(), "no_unique_planar_photo_ids.txt", missingIdList.toArray(new String[0]));
							
							// Number of non unique ids.
							int number = missingIdList.size();			
							
							// Evaluate.	
							if ( number > 0 ) {
								// Get message.
								String msg = CloudObject.getNoUniquePhotoIdsMessage(false);
								
								// Set.
								cloudObj.setCanBeUpload("false");
								cloudObj.setCheckReason(msg);
								cloudObj.setDataControl("");
							}					
						}
					}
				}
			}
			else {
				// Set as not uploadable.
				cloudObj.setCanBeUpload("false");
				// The text returned by the resource file test becomes the reason, and none of the
				// image or trajectory checks run.
				cloudObj.setCheckReason(reason);
				cloudObj.setDataControl("");
			}
			
			Message.print("ProjectChecks", "Done getting cloud object");
		}
		catch ( Exception ex ) {
			Message.printError("ProjectChecks", ex, "Error while get cloud object");
		} 

		// Return object.
		return cloudObj;
	}

	/**
	 * For the Panorama and Planar datasets, compares photo ids with the image files found in the
	 * original and processed folders, in both directions: positions without a file and files
	 * without a position. Counts go into the ImageObject as decimal text, and the id lists go into
	 * files in the metadata directory. mon may be null, since every monitor call is guarded.
	 */
	private static ImageObject getImageObject(Project project, ProgressMonitor mon) {
		ImageObject infoObj = new ImageObject();
		
		try {
			Message.print("ProjectChecks", "Get image object");
			
			// Some data.
			File projectDir = project.getProjectDirectory();
			String origPhotoExtension = project.getPhotoFileExtension();
			String processedPhotoExtension = Project.getProcessedPhotoFileExtension();
			
			// ---------------------------
			// Project.
			// ---------------------------			
			ProjectType type = project.getType();
						
			// ---------------------------
			// Spherical images.
			// ---------------------------			
			I_DataSet dataSet = type.getDataSet("Panorama");
			if ( dataSet != null ) {
				// Get directory.
				File panoramaDirectory = new File(projectDir, "panorama1");
				
				// Get directory of panorama original images.
				File imageDirectory = new File(panoramaDirectory, "original");
				// Both panorama folders are resolved through checkLinkDirectory before listing,
				// like the info scan does, so the two passes count the same folders.
				imageDirectory = MappingUtil.checkLinkDirectory(imageDirectory, false);
				
				// Get directory of panorama processed images.
				File imageDirectory2 = new File(panoramaDirectory, "processed");
				imageDirectory2 = MappingUtil.checkLinkDirectory(imageDirectory2, false);
				
				// ---------------------------
				// Original photos
				// ---------------------------							
				if ( mon != null ) {
					mon.setMessage("Get original spherical images");
				}
				
				boolean forOriginals = true;
				// The segmentation suffixes depend on the folder and on whether it holds
				// originals. They are handed to getFileNames as a mutable list along with the
				// extension that selects files.
				String[] segmentationSuffixes = SegmentationManager.getSegmentationSuffixes(imageDirectory, forOriginals);
				
				// Get photo filenames in original directory.
				ArrayList<String> fileNameList = CalculatedInfo.getFileNames(imageDirectory, origPhotoExtension, new ArrayList<String>(Arrays.asList(segmentationSuffixes)));
				
				// Set info.
				infoObj.setSphericalImagesOriginalFilesOnDisk("" + fileNameList.size());
		
				// ---------------------------
				// Processed photos
				// ---------------------------							
				if ( mon != null ) {
					mon.setMessage("Get processed spherical images");
				}
				
				boolean forOriginals2 = false;
				String[] segmentationSuffixes2 = SegmentationManager.getSegmentationSuffixes(imageDirectory2, forOriginals2);
				
				// Get photo filenames in processed directory.
				ArrayList<String> fileNameList2 = CalculatedInfo.getFileNames(imageDirectory2, processedPhotoExtension, new ArrayList<String>(Arrays.asList(segmentationSuffixes2)));
				
				// Set info.
				infoObj.setSphericalImagesProcessedFilesOnDisk("" + fileNameList2.size());
				
				// ---------------------------
				// Photo positions.
				// ---------------------------							
				if ( mon != null ) {
					mon.setMessage("Get spherical photo filenames");
				}
										
				// ---------------------------
				// Photo filenames.
				//  HASHMAP =  PHOTO_ID/FILES
				// ---------------------------
				HashMap<String, ArrayList<String>> panoramaPaticularFileMap = new HashMap<String, ArrayList<String>>();
			
				// Get list.
				ArrayList<String> photoFileNameList = MappingUtil.getListWithPhotoFileNames(dataSet, panoramaPaticularFileMap, mon);
				// The map passed in is read right after the call, so its contents come from
				// getListWithPhotoFileNames. When it is non-empty, each photo id maps to several
				// file names and the cubic path below is taken.
				Message.print("ProjectChecks", "Photo filenames = " + photoFileNameList.size());

				// ---------------------------
				// Photos found on disc.
				// ---------------------------
				long foundPhotoPositionsOriginal = 0;
				long foundPhotoPositionsProcessed = 0;
				
				// ---------------------------
				// Photo positions without image files on disc.
				// ---------------------------
				ArrayList<String> missingImageFilesOriginal = new ArrayList<String>();
				ArrayList<String> missingImageFilesCubicOriginal = new ArrayList<String>();
				ArrayList<String> missingImageFilesProcessed = new ArrayList<String>();
											
				// ---------------------------
				// Image files on disc without photo position.
				// ---------------------------
				ArrayList<String> missingPhotoPositionsOriginal = new ArrayList<String>();
				ArrayList<String> missingPhotoPositionsProcessed = new ArrayList<String>();
				
				// Count.
				int maxCubicPhotoNameCount = panoramaPaticularFileMap.size();					
				Message.print("ProjectChecks", "Cubic photo filenames = " + maxCubicPhotoNameCount);
				
				// Cubic photos?
				if ( maxCubicPhotoNameCount > 0 ) {
					// ---------------------------
					// All particular files of a photo position must exist on disc.
					// ---------------------------
					{
						// In the cubic path, a position is found only when every one of its file
						// names plus the original extension is on disk, compared without regard to
						// case. Example: id P1 with names P1_a and P1_b and extension ".jpg", with
						// only "p1_a.JPG" on disk, puts P1_b on the cubic missing list and P1 on
						// the missing list.
						int count = 0;
						int number = panoramaPaticularFileMap.size();
						
						if ( mon != null ) {
							mon.newTask("Original spherical availability...", 0.0, number);
						}
						
						// Run photo positions...
						Set<String> keySet = panoramaPaticularFileMap.keySet();
						for ( String photoId : keySet ) {
							if ( mon != null ) {
								// count rises only while a monitor is present, because it serves
								// only as the progress position.
								mon.positionWithMessage(count, "Original spherical availability " + (count+1) + "/" + number);
								count++;
							}
							
							boolean isAvailable = true;
							
							// Get filenames of photo position.
							ArrayList<String> particularFileList = panoramaPaticularFileMap.get(photoId);
														
							// Run all particular filenames of photo position in data set...
							for ( int i=0; i<particularFileList.size(); i++ ) {
								String particularFileName = particularFileList.get(i);	
								String particularFileNameWithExtension = particularFileName + origPhotoExtension;
													
								boolean particularHit = false;
															
								// Run filenames on disc.
								for ( int j=0; j<fileNameList.size(); j++ ) {
									String nameOnDisc = fileNameList.get(j);
									
									if ( nameOnDisc.equalsIgnoreCase(particularFileNameWithExtension) ) {
										particularHit = true;
										break;
									}
								}
								
								// Something missing?!
								if ( ( particularHit == false ) && ( fileNameList.size() != 0 ) ) {
									// A name is recorded as missing only when the original folder
									// has at least one file. With an empty folder, isAvailable
									// stays true, so every cubic position counts as found and
									// nothing is listed.
									isAvailable = false;
									missingImageFilesCubicOriginal.add(particularFileName);
								}
							}
							
							// Photo position exists on disc, too?
							if ( isAvailable == false ) {
								missingImageFilesOriginal.add(photoId);
							}
							else {
								foundPhotoPositionsOriginal++;
							}
						}
					}
					
					// ---------------------------
					// Original files on disc without photo position.
					// ---------------------------
					{
						if ( mon != null ) {
							mon.newTask("Check original files on disk...", 0.0, fileNameList.size());
						}
						
						for ( int i=0; i<fileNameList.size(); i++ ) {
							if ( mon != null ) {
								mon.positionWithMessage(i, "Check original files on disk " + (i+1) + "/" + fileNameList.size());
							}
							
							String particularFileName = fileNameList.get(i);
							
							// Remove file suffix.
							int index = particularFileName.lastIndexOf(".");
							// The extension is cut at the last dot, so "frame.001.jpg" becomes
							// "frame.001" before it is looked up among all the cubic file names.
							particularFileName = particularFileName.substring(0, index);
							
							boolean isPhotoPositionAvailable = false;
							
							// Run all particular filenames of photo positions in data set...
							Set<String> keySet = panoramaPaticularFileMap.keySet();
							for ( String photoId : keySet ) {
								// Get filenames of photo position.
								ArrayList<String> particularFileList = panoramaPaticularFileMap.get(photoId);
								
								// contains compares exactly, so this reverse lookup is
								// case-sensitive, whereas the forward check above ignores case.
								if ( particularFileList.contains(particularFileName) ) {
									isPhotoPositionAvailable = true;
									break;
								}
							}
							
							// Photo position NOT exists?!
							if ( isPhotoPositionAvailable == false ) {
								// Add to list.
								missingPhotoPositionsOriginal.add(particularFileName);
							}
						}
					}
				}
				else {
					// ---------------------------
					// Photo positions with original files on disc.
					// ---------------------------
					{
						if ( mon != null ) {
							mon.newTask("Original spherical availability...", 0.0, photoFileNameList.size());
						}
						
						// In the non-cubic path, each photo id plus the original extension is
						// compared with the file names on disk, ignoring case.
						for ( int i=0; i<photoFileNameList.size(); i++ ) {
							if ( mon != null ) {
								mon.positionWithMessage(i, "Original spherical availability " + (i+1) + "/" + photoFileNameList.size());
							}
							
							String photoId = photoFileNameList.get(i);
							
							// Add photo position suffix.
							String particularFileNameWithExtension = photoId + origPhotoExtension;
							
							boolean particularHit = false;
							
							// Run filenames on disc.
							for ( int j=0; j<fileNameList.size(); j++ ) {
								String nameOnDisc = fileNameList.get(j);
								
								if ( nameOnDisc.equalsIgnoreCase(particularFileNameWithExtension) ) {
									particularHit = true;
									break;
								}
							}
							
							// Photo position exists on disc?
							if ( particularHit == true ) {
								foundPhotoPositionsOriginal++;
							}
							else {
								// No?! Add to list.
								if ( fileNameList.size() != 0 ) {
									// Missing ids are listed only when the folder has files. An
									// empty original folder therefore gives zero found positions
									// and an empty missing list.
									missingImageFilesOriginal.add(photoId);
								}
							}
						}
					}
					
					// ---------------------------
					// Original files on disc without photo position.
					// ---------------------------
					{
						if ( mon != null ) {
							mon.newTask("Check original files on disk...", 0.0, fileNameList.size());
						}
						
						for ( int i=0; i<fileNameList.size(); i++ ) {
							if ( mon != null ) {
								mon.positionWithMessage(i, "Check original files on disk " + (i+1) + "/" + fileNameList.size());
							}
							
							String particularFileName = fileNameList.get(i);
							
							// Remove file suffix.
							int index = particularFileName.lastIndexOf(".");
							particularFileName = particularFileName.substring(0, index);
							
							// Photo position NOT exists?!
							if ( photoFileNameList.contains(particularFileName) == false ) {
								// The reverse check uses the case-sensitive List.contains. A file
								// "IMG1.JPG" with the position "img1" is matched by the forward
								// check but is listed here as a file without a position.
								missingPhotoPositionsOriginal.add(particularFileName);
							}
						}
					}
				}
				
				// ---------------------------
				// Photo positions with processed files on disc.
				// ---------------------------
				{
					// Processed files are matched by photo id plus the processed extension, even
					// for cubic datasets, so the cubic file names play no part in the processed
					// check.
					if ( mon != null ) {
						mon.newTask("Processed spherical availability...", 0.0, photoFileNameList.size());
					}
					
					for ( int i=0; i<photoFileNameList.size(); i++ ) {
						if ( mon != null ) {
							mon.positionWithMessage(i, "Processed spherical availability " + (i+1) + "/" + photoFileNameList.size());
						}
						
						String photoId = photoFileNameList.get(i);
						
						// Add photo position suffix.
						String particularFileNameWithExtension = photoId + processedPhotoExtension;
						
						boolean particularHit = false;
						
						// Run filenames on disc.
						for ( int j=0; j<fileNameList2.size(); j++ ) {
							String nameOnDisc = fileNameList2.get(j);
							
							if ( nameOnDisc.equalsIgnoreCase(particularFileNameWithExtension) ) {
								particularHit = true;
								break;
							}
						}
						
						// Photo position exists on disc?
						if ( particularHit == true ) {
							foundPhotoPositionsProcessed++;
						}
						else {
							// No?! Add to list.
							if ( fileNameList2.size() != 0 ) {
								missingImageFilesProcessed.add(photoId);
							}
						}
					}
				}
				
				// ---------------------------
				// Processed files on disc without photo position.
				// ---------------------------
				{
					if ( mon != null ) {
						mon.newTask("Check processed files on disk...", 0.0, fileNameList2.size());
					}
					
					for ( int i=0; i<fileNameList2.size(); i++ ) {
						if ( mon != null ) {
							mon.positionWithMessage(i, "Check processed files on disk " + (i+1) + "/" + fileNameList2.size());
						}
						
						String particularFileName = fileNameList2.get(i);
						
						// Remove file suffix.
						int index = particularFileName.lastIndexOf(".");
						particularFileName = particularFileName.substring(0, index);
						
						// Photo position NOT exists?!
						if ( photoFileNameList.contains(particularFileName) == false ) {
							missingPhotoPositionsProcessed.add(particularFileName);
						}
					}
				}
		
				// ---------------------------
				// Set info.
				// ---------------------------
					
				// Photo positions available.
				infoObj.setSphericalImagesPhotoPositions("" + photoFileNameList.size());
		
				// Spherical resource HAS photos.
				infoObj.setSphericalImagesOriginalPhotoPositionsFoundOnDisk("" + foundPhotoPositionsOriginal);
				// Found counts are stored apart from the total positions. getCloudObject later
				// reads the processed found count and the total when it builds its missing-image
				// messages.
				infoObj.setSphericalImagesProcessedPhotoPositionsFoundOnDisk("" + foundPhotoPositionsProcessed);
				
				// ---------------------------
				// Photos NOT found on disc.
				// ---------------------------
				
				MappingUtil.writeMissingFilesInMetadataDirectory(projectDir, "missing_original_panorama_image_files.txt", missingImageFilesOriginal.toArray(new String[0]));
				MappingUtil.writeMissingFilesInMetadataDirectory(projectDir, "missing_original_panorama_cubic_image_files.txt", missingImageFilesCubicOriginal.toArray(new String[0]));
				MappingUtil.writeMissingFilesInMetadataDirectory(projectDir, "missing_processed_panorama_image_files.txt", missingImageFilesProcessed.toArray(new String[0]));
				
				// ---------------------------
				// Photos witch have NO photo positions.
				// ---------------------------
				
				// Set info.
				infoObj.setSphericalImagesOriginalImageFilesNoPhotoPosition("" + missingPhotoPositionsOriginal.size());		
				infoObj.setSphericalImagesProcessedImageFilesNoPhotoPosition("" + missingPhotoPositionsProcessed.size());		
				// Each list is written under a fixed file name in the metadata directory. The else
				// branch writes null for the same five names, so each name is written on every run
				// whether or not the dataset exists.
				MappingUtil.writeMissingFilesInMetadataDirectory(projectDir, "missing_original_panorama_photo_positions.txt", missingPhotoPositionsOriginal.toArray(new String[0]));
				MappingUtil.writeMissingFilesInMetadataDirectory(projectDir, "missing_processed_panorama_photo_positions.txt", missingPhotoPositionsProcessed.toArray(new String[0]));	
			} // Panorama
			else {
				MappingUtil.writeMissingFilesInMetadataDirectory(projectDir, "missing_original_panorama_image_files.txt", null);
				MappingUtil.writeMissingFilesInMetadataDirectory(projectDir, "missing_original_panorama_cubic_image_files.txt", null);
				MappingUtil.writeMissingFilesInMetadataDirectory(projectDir, "missing_processed_panorama_image_files.txt", null);
				MappingUtil.writeMissingFilesInMetadataDirectory(projectDir, "missing_original_panorama_photo_positions.txt", null);
				MappingUtil.writeMissingFilesInMetadataDirectory(projectDir, "missing_processed_panorama_photo_positions.txt", null);
			}



			// ---------------------------
			// Planar images.
			// ---------------------------
			
			// Get datset.
			I_DataSet planarDataSet = type.getDataSet("Planar");
			// Planar files from every planar folder are pooled into one original list and one
			// processed list. A photo is therefore found when its file is in any planar folder,
			// not only in the folder it belongs to.
			if ( planarDataSet != null ) {
				// ---------------------------
				// Original & processed photos
				// ---------------------------
				ArrayList<String> planarOrigFileNameList = new ArrayList<String>();
				ArrayList<String> planarProcessedFileNameList = new ArrayList<String>();
				
				// ---------------------------
				// Run planar directories
				// ---------------------------
				{
					// Get file list.
					File[] fileArray = projectDir.listFiles();
								
					// Run all files.
					if ( mon != null ) {
						// The progress total is the number of entries in the project directory,
						// including the ones that are not planar folders.
						mon.newTask("Get planar files on disk...", 0.0, fileArray.length);
					}
					for ( int i=0; i<fileArray.length; i++ ) {
						if ( mon != null ) {
							mon.positionWithMessage(i, "Get planar files on disk " + (i+1) + "/" + fileArray.length);
						}
						
						File planarDir = fileArray[i];
						
						boolean isPlanarDir = MappingUtil.isImagePlanarDirectory(planarDir);
						if ( isPlanarDir == true ) {	
							// ---------------------------
							// Directory of original images
							// ---------------------------
							{
								// Get directory of planar original images.
								File imageDirectoryOriginal = new File(planarDir, "original");									
								imageDirectoryOriginal = MappingUtil.checkLinkDirectory(imageDirectoryOriginal, false);
							
								boolean forOriginalsPlanar = true;
								String[] segmentationSuffixesPlanar = SegmentationManager.getSegmentationSuffixes(imageDirectoryOriginal, forOriginalsPlanar);
								
								// Get photo filenames in original directory.
								ArrayList<String> fileNameList = CalculatedInfo.getFileNames(imageDirectoryOriginal, origPhotoExtension, new ArrayList<String>(Arrays.asList(segmentationSuffixesPlanar)));			
								// Names from separate planar folders are appended without removing
								// duplicates, so the same file name in two folders counts twice in
								// the stored totals.
								planarOrigFileNameList.addAll(fileNameList);
							}
							
							// ---------------------------
							// Directory of processed images
							// ---------------------------
							{
								// Get directory of planar processed images.
								File imageDirectoryProcessed = new File(planarDir, "processed");									
								imageDirectoryProcessed = MappingUtil.checkLinkDirectory(imageDirectoryProcessed, false);
							
								boolean forOriginalsPlanar = false;
								String[] segmentationSuffixesPlanar = SegmentationManager.getSegmentationSuffixes(imageDirectoryProcessed, forOriginalsPlanar);
								
								// Get photo filenames in processed directory.
								ArrayList<String> fileNameList = CalculatedInfo.getFileNames(imageDirectoryProcessed, processedPhotoExtension, new ArrayList<String>(Arrays.asList(segmentationSuffixesPlanar)));			
								planarProcessedFileNameList.addAll(fileNameList);
							}
						}
					}
				}
								
				// Set info.
				infoObj.setPlanarImagesOriginalFilesOnDisk("" + planarOrigFileNameList.size());
				infoObj.setPlanarImagesProcessedFilesOnDisk("" + planarProcessedFileNameList.size());
				
				// ---------------------------
				// Photo positions.
				// ---------------------------							
				if ( mon != null ) {
					mon.setMessage("Get planar photo filenames");
				}
							
				// ---------------------------
				// Get photo filenames from dataset.
				// ---------------------------	
				HashMap<String, ArrayList<String>> planarPaticularFileMap = null;
			
				// Get list.
				ArrayList<String> photoFileNameList = MappingUtil.getListWithPhotoFileNames(planarDataSet, planarPaticularFileMap, mon);
				// The planar call passes a null map, so planar photos are never treated as cubic
				// and are matched by whole photo id only.
				Message.print("ProjectChecks", "Photo filenames = " + photoFileNameList.size());
				
				// Take.
				int maxOriginalPhotoNameCount = photoFileNameList.size();
					
				// ---------------------------
				// Photos
				// ---------------------------
				long foundPhotoPositionsOriginal = 0;
				long foundPhotoPositionsProcessed = 0;
										
				// ---------------------------
				// Photos NOT found on disc.
				// ---------------------------
				ArrayList<String> missingPositionImageFilenameOriginal = new ArrayList<String>();
				ArrayList<String> missingPositionImageFilenameProcessed = new ArrayList<String>();
												
				{					
					// ---------------------------
					// Original planar availability.
					// ---------------------------						
					if ( mon != null ) {
						mon.newTask("Original planar availability...", 0.0, photoFileNameList.size());
					}
					
					// As with spherical photos, each id plus the original extension is compared
					// with the pooled names, ignoring case. An id is listed as missing only when
					// the pool is non-empty.
					for ( int i=0; i<photoFileNameList.size(); i++ ) {
						if ( mon != null ) {
							mon.positionWithMessage(i, "Original planar availability " + (i+1) + "/" + photoFileNameList.size());
						}
						
						String photoId = photoFileNameList.get(i);	
														
						// Add photo position suffix.
						String particularFileNameWithExtension = photoId + origPhotoExtension;
											
						boolean positionHit = false;
						
						// Run planar filenames...
						for ( int j=0; j<planarOrigFileNameList.size(); j++ ) {
							String fileNameOnDisk = planarOrigFileNameList.get(j);
							
							if ( fileNameOnDisk.equalsIgnoreCase(particularFileNameWithExtension) ) {
								positionHit = true;
								break;
							}
						}
						
						// Photo position exists on disc?
						if ( positionHit == true ) {
							foundPhotoPositionsOriginal++;
						}
						else {
							// No. Add to list.
							if ( planarOrigFileNameList.size() != 0 ) {
								missingPositionImageFilenameOriginal.add(photoId);
							}
						}
					}
				}
				
				{					
					// ---------------------------
					// Processed planar availability.
					// ---------------------------						
					if ( mon != null ) {
						mon.newTask("Processed planar availability...", 0.0, photoFileNameList.size());
					}
								
					for ( int i=0; i<photoFileNameList.size(); i++ ) {
						if ( mon != null ) {
							mon.positionWithMessage(i, "Processed planar availability " + (i+1) + "/" + photoFileNameList.size());
						}
						
						String photoId = photoFileNameList.get(i);	
														
						// Add photo position suffix.
						String particularFileNameWithExtension = photoId + processedPhotoExtension;
											
						boolean positionHit = false;
						
						// Run processed photo filenames on disk...
						for ( int j=0; j<planarProcessedFileNameList.size(); j++ ) {
							String fileNameOnDisk = planarProcessedFileNameList.get(j);
							
							if ( fileNameOnDisk.equalsIgnoreCase(particularFileNameWithExtension) ) {
								positionHit = true;
								break;
							}
						}
						
						// Photo position exists on disc?
						if ( positionHit == true ) {
							foundPhotoPositionsProcessed++;
						}
						else {
							// No. Add to list.
							if ( planarProcessedFileNameList.size() != 0 ) {
								missingPositionImageFilenameProcessed.add(photoId);
							}
						}
					}
				}

				// ---------------------------
				// Set info.
				// ---------------------------
				infoObj.setPlanarImagesPhotoPositions("" + maxOriginalPhotoNameCount);

				// Planar resource HAS photos.
				infoObj.setPlanarImagesOriginalPhotoPositionsFoundOnDisk("" + foundPhotoPositionsOriginal);
				// These found counts feed the planar missing-image percentage and message in
				// getCloudObject, and the position count stored above is the total used there.
				infoObj.setPlanarImagesProcessedPhotoPositionsFoundOnDisk("" + foundPhotoPositionsProcessed);
				
				MappingUtil.writeMissingFilesInMetadataDirectory(projectDir, "missing_original_planar_image_files.txt", missingPositionImageFilenameOriginal.toArray(new String[0]));
				MappingUtil.writeMissingFilesInMetadataDirectory(projectDir, "missing_processed_planar_image_files.txt", missingPositionImageFilenameProcessed.toArray(new String[0]));
				
				// ---------------------------
				// Original photos witch have NO photo positions.
				// ---------------------------
				ArrayList<String> missingPhotoPositionsOriginal = new ArrayList<String>();	
				
				{
					if ( mon != null ) {
						mon.newTask("Check original files on disk...", 0.0, planarOrigFileNameList.size());
					}
					
					// After the extension is cut at the last dot, files are matched against the
					// photo ids with String.equals, which is case-sensitive like the spherical
					// reverse check.
					for ( int i=0; i<planarOrigFileNameList.size(); i++ ) {
						if ( mon != null ) {
							mon.positionWithMessage(i, "Check original files on disk " + (i+1) + "/" + planarOrigFileNameList.size());
						}
						
						String fileNameOnDisk = planarOrigFileNameList.get(i);
							
						// Remove filename suffix.
						int index = fileNameOnDisk.lastIndexOf(".");
						String photoId = fileNameOnDisk.substring(0, index);
						
						boolean positionHit = false;
						
						// Run planar filenames...
						for ( int j=0; j<photoFileNameList.size(); j++ ) {
							String photoId2 = photoFileNameList.get(j);
							
							if ( photoId.equals(photoId2) ) {
								positionHit = true;
								break;
							}
						}
						
						// Photo position exists?
						if ( positionHit == false ) {
							missingPhotoPositionsOriginal.add(photoId);
						}
					}
				}
								
				// Set info.
				infoObj.setPlanarImagesOriginalImageFilesNoPhotoPosition("" + missingPhotoPositionsOriginal.size());		
				MappingUtil.writeMissingFilesInMetadataDirectory(projectDir, "missing_original_planar_photo_positions.txt", missingPhotoPositionsOriginal.toArray(new String[0]));
				
				// ---------------------------
				// Processed photos witch have NO photo positions.
				// ---------------------------
				ArrayList<String> missingPhotoPositionsProcessed = new ArrayList<String>();	
				
				{
					if ( mon != null ) {
						mon.newTask("Check processed files on disk...", 0.0, planarProcessedFileNameList.size());
					}
					
					for ( int i=0; i<planarProcessedFileNameList.size(); i++ ) {
						if ( mon != null ) {
							mon.positionWithMessage(i, "Check processed files on disk " + (i+1) + "/" + planarProcessedFileNameList.size());
						}
						
						String fileNameOnDisk = planarProcessedFileNameList.get(i);
							
						// Remove filename suffix.
						int index = fileNameOnDisk.lastIndexOf(".");
						String photoId = fileNameOnDisk.substring(0, index);
						
						boolean positionHit = false;
						
						// Run planar filenames...
						for ( int j=0; j<photoFileNameList.size(); j++ ) {
							String photoId2 = photoFileNameList.get(j);
							
							if ( photoId.equals(photoId2) ) {
								positionHit = true;
								break;
							}
						}
						
						// Photo position exists?
						if ( positionHit == false ) {
							missingPhotoPositionsProcessed.add(photoId);
						}
					}
				}
								
				// Set info.
				infoObj.setPlanarImagesProcessedImageFilesNoPhotoPosition("" + missingPhotoPositionsProcessed.size());		
				// The processed reverse check gets its own count and list file, and together with
				// the original one above this covers both folders of every planar directory.
				MappingUtil.writeMissingFilesInMetadataDirectory(projectDir, "missing_processed_planar_photo_positions.txt", missingPhotoPositionsProcessed.toArray(new String[0]));
				
			} // Planar
			else {
				MappingUtil.writeMissingFilesInMetadataDirectory(projectDir, "missing_original_planar_image_files.txt", null);
				MappingUtil.writeMissingFilesInMetadataDirectory(projectDir, "missing_processed_planar_image_files.txt", null);
				MappingUtil.writeMissingFilesInMetadataDirectory(projectDir, "missing_original_planar_photo_positions.txt", null);
				MappingUtil.writeMissingFilesInMetadataDirectory(projectDir, "missing_processed_planar_photo_positions.txt", null);
			}
		}
		catch ( Exception ex ) {
			Message.printError("ProjectChecks", ex, "Error while get image object");
		} 
	
		// Return object.
		return infoObj;
	}
	
	/**
	 * Builds a ResourceFilter from the project file name and applies it to the project file's
	 * parent folder. It stores the number of matching files, their total bytes and a readable size
	 * text from CloudUploadManager.
	 */
	private static RelevantObject getRelevantObject(Project project)	{
		RelevantObject relevantObj = new RelevantObject();
		
		try {
			Message.print("ProjectChecks", "Get relevant object");
			
			// ---------------------------
			// Get project file name.
			// ---------------------------
			String projectFileName = project.getProjectFileName();

			// ---------------------------
			// Get project directory.
			// ---------------------------
			File projectFile = new File(projectFileName);
			String dir = projectFile.getParent();
			
			// ---------------------------
			// Filter
			// ---------------------------
			FileFilter filter = ResourceFilter.createResourceFilter(projectFileName);
			
			// ---------------------------
			// Get files
			// ---------------------------
			ArrayList<String> fileNameList = filter.filterFiles(dir);
			
			// ---------------------------
			// Set files
			// ---------------------------
			relevantObj.setFiles("" + fileNameList.size());
			
			// ---------------------------
			// Filesizes.
			// ---------------------------
			
			// Get volume.
			long volume = FileFilter.getFileSize(dir, fileNameList);
			
			// ---------------------------
			// Set volume.
			// ---------------------------
			relevantObj.setVolumeSize("" + volume);
			
			// ---------------------------
			// Volume representation.
			// ---------------------------
			String volumeRepresentation = CloudUploadManager.getFileSizeRepresentation(volume);
			
			// ---------------------------
			// Set volume representation.
			// ---------------------------
			relevantObj.setVolume(volumeRepresentation);
		}
		catch ( Exception ex ) {
			Message.printError("ProjectChecks", ex, "Error while get relevant object");
		}

		// Return object.
		return relevantObj;
	}
	
	/**
	 * Save configuration info.
	 * @param project Project.
	 * @param withRelevantObject Run with relevant object.
	 * @param mon Monitor.
	 * @return Upload capability.
	 */
	public static String saveInfoConfiguration(Project project, boolean withRelevantObject, ProgressMonitor mon) {
		// Refreshes the info, cloud and optional relevant sections of the stored configuration and
		// returns the verdict text, "true" or "false". A group project, a missing configuration
		// list or an exception returns null instead, so callers have to treat null as no verdict.
		try {		
			// ---------------------------
			// Has project type 'group'?
			// ---------------------------
			
			ProjectType type = project.getType();
			if ( type instanceof GroupProject ) {
				Message.printWarning("ProjectChecks", "Type is 'group'");
				return null;
			}
			
			// ---------------------------
			// Get meta data configuration list.
			// ---------------------------
			String projectFileName = project.getProjectFileName();
			// The configuration list has to exist already. It is loaded, changed and saved back,
			// so sections not set here, such as the ImageObject, keep the values that were loaded.
			MetaDataConfigurationList configList = MappingUtil.loadMetaDataConfigurationList(projectFileName);
			
			if ( configList == null ) {
				Message.printWarning("ProjectChecks", "No metadata configuration list found'");
				return null;
			}
			
			// The cloud check below reads configList.getImageObject, which is the image section
			// saved by an earlier saveImageConfiguration call. That is why saveConfiguration runs
			// the image pass before this one.
			Message.print("ProjectChecks", "* Save info configuration");
			
			// ---------------------------
			// Monitor
			// ---------------------------
			
			if ( mon != null ) {
				// Set monitor info.
				mon.newIndeterminateTask(Settings.getLanguage("ext_panorama.project.checks.review_data", "Review Data"));
			}

			// ---------------------------
			// Get info object.
			// ---------------------------
			InfoObject infoObj = getMappingResourceInfo(project);
			
			// Set info object.
			configList.setInfoObject(infoObj);
			
			// ---------------------------
			// Get cloud object.
			// ---------------------------
			CloudObject cloudObj = getCloudObject(project, infoObj, configList.getImageObject());
			
			// Set cloud object.
			configList.setCloudObject(cloudObj);

			// ---------------------------
			// Get relevant object.
			// ---------------------------
			RelevantObject relevantObj = null;
			
			// Without the relevant object, the loaded RelevantObject is left in the list unchanged
			// rather than cleared.
			if ( withRelevantObject ) {
				relevantObj = getRelevantObject(project);
			}
			
			// Set relevant object.
			if ( relevantObj != null ) {
				configList.setRelevantObject(relevantObj);
			}
			
			// ---------------------------
			// Save meta data configuration list.
			// ---------------------------
			MappingUtil.saveMetaDataConfiguration(projectFileName, configList);
			
			// Set monitor info.
			if ( mon != null ) {
				// The indeterminate task is finished only after the list has been saved.
				mon.finishTask();
			}
			
			// ---------------------------
			// Return upload capability.
			// ---------------------------
			return cloudObj.getCanBeUpload();
		}
		catch ( Exception ex ) {
			Message.printError("ProjectChecks", ex, "Error while save info configuration");
			return null;
		}
	}
	
	/**
	 * Save info configuration.
	 * @param project Project.
	 * @param mon Monitor.
	 * @return Upload capability.
	 */
	public static String saveInfoConfiguration(Project project, ProgressMonitor mon) {
		// Includes the relevant object by default, so the upload file count and volume are
		// refreshed as well.
		return saveInfoConfiguration(project, true, mon);
	}
	
	/**
	 * Save images configuration.
	 * @param project Project.
	 * @param mon Monitor.
	 */
	public static void saveImageConfiguration(Project project, ProgressMonitor mon) {
		// Rebuilds only the image section and saves the list. It has to run before
		// saveInfoConfiguration whenever the image counts may have changed, because the upload
		// verdict is computed from the counts saved here.
		try {		
			// ---------------------------
			// Has project type 'group'?
			// ---------------------------
			
			ProjectType type = project.getType();
			if ( type instanceof GroupProject ) {
				Message.printWarning("ProjectChecks", "Type is 'group'");
				return;
			}
			
			// ---------------------------
			// Get meta data configuration list.
			// ---------------------------
			String projectFileName = project.getProjectFileName();
			MetaDataConfigurationList configList = MappingUtil.loadMetaDataConfigurationList(projectFileName);
			
			if ( configList == null ) {
				Message.printWarning("ProjectChecks", "No metadata configuration list found'");
				return;
			}
			
			Message.print("ProjectChecks", "* Save image configuration");

			// ---------------------------
			// Get image object.
			// ---------------------------
			ImageObject imageObj = getImageObject(project, mon);
			
			// Set image object.
			configList.setImageObject(imageObj);

			// ---------------------------
			// Save meta data configuration list.
			// ---------------------------
			MappingUtil.saveMetaDataConfiguration(projectFileName, configList);
		}
		catch ( Exception ex ) {
			Message.printError("ProjectChecks", ex, "Error while save image configuration");
		}
	}
	
	/**
	 * Save configuration.
	 * @param project Project.
	 * @param mon Monitor.
	 */
	public static void saveConfiguration(Project project, ProgressMonitor mon) {
		// Save images configuration.
		saveImageConfiguration(project, mon); 
		
		// Save info configuration.
		saveInfoConfiguration(project, mon); 
	}
	
	/**
	 * Check file points CRS.
	 * @param pFile Point cloud file.
	 * @return Check result of header CRS with ord-file CRS
	 */
	public static boolean checkCRSForPointCloudFile(File pFile) {
		// Compares the CRS from the file's ord data with the CRS in the point file header. It
		// returns true when both exist and are equal, or when only the ord CRS exists. It returns
		// false when the ord CRS is missing, when both differ, or on an exception. Example: ord
		// "25832" with no header CRS gives true.
		try {				
			// CRS from ord file.
			String ordCrs = DataSetCRS.getResourceCRS(pFile.getAbsolutePath());
			
			// CRS from point file header.
			String headerCrs = PointCloudUtils.getCRSHeader(pFile.getAbsolutePath());
			
			{
				if ( ( ordCrs != null ) && (headerCrs != null ) && (headerCrs.equals(ordCrs) ) ) {
					return true;
				}
			}
			
			// No header CRS, but ord CRS available.
			{
				// A file without a header CRS is accepted as long as the ord CRS is present, so a
				// missing header is not treated as a mismatch.
				if ( ( ordCrs != null ) && ( headerCrs == null )	){
					return true;
				}
			}
		}
		catch ( Exception ex ) {
			Message.printError("ProjectChecks", ex, "Error while check CRS in header and ord file.");
		}
		
		return false;
	}
	
	/**
	 * Check and save 'checkResult' string to a specified CSV source file.
	 * @param sourceFile CSV source file.
	 * @param description Description value.
	 * @param checkResult Check result: true, false, null
	 */
	public static void saveValueToSourceFile(String sourceFile, String description, String checkResult) {
		// Appends one line "description, tab, result" to the given file. The result is "true" or
		// "false" only for those exact texts, and "error" for null or anything else. A null or
		// blank path does nothing.
		try {
			// Check the source file.
			if ( ( sourceFile == null ) || ( sourceFile.trim().length() == 0 ) ) {
				return;
			}
			
			// Code the result to text.
			String txt = "error";
			
			// The comparison is case-sensitive, so "TRUE" or " true" is written as "error".
			if ( checkResult != null ) {
				if ( checkResult.equals( "true" ) ) {
					txt = "true";
				}
				else if ( checkResult.equals( "false" ) ) {
					txt = "false";
				}
				else {
					txt = "error";
				}
			}
			
			// Get file.
			File file = new File(sourceFile);
			
			Message.print("ProjectChecks", "Save value '" + txt + "" + "' to '" + file + "'");
			
			// Both branches write the same line. The plain FileWriter creates the new file, and
			// the append form adds to the end of an existing one, so earlier results are kept, one
			// per line.
			if ( file.exists() == false ) {
				BufferedWriter b = new BufferedWriter(new FileWriter(file));
				
				// Write to file.
				// Description.
				b.write(description + "\t" + txt);
				b.newLine();
				
				b.close();
			}
			else {
				BufferedWriter b = new BufferedWriter(new FileWriter(file, true));
				
				// Write to file.
				// Description.
				b.write(description + "\t" + txt);
				b.newLine();
				
				b.close();
			}
		}
		catch ( Exception ex ) {
			Message.printError("ProjectChecks", ex, "Error while save value to source file");
		}
	}
	
}
