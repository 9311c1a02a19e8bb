/*
 * Supplies upload metadata for a resource path as a Properties object. Mesh files are read
 * directly for their CRS, WGS bounds and tags. Any other resource is opened as a dataset through a
 * client created here, and its description supplies CRS, bounds, tags and metadata properties. A
 * branch on the dataset name's extension then adds point cloud, image or vector statistics. Point
 * cloud details come from readPointCloudInfo as a fixed seven-slot array that buildMetaData
 * unpacks by index; exceptions are logged, and whatever was collected up to that point is
 * returned.
 */
package com.torvibex.app.torvibex.util;

import com.torvibex.mapping3d.session.upload.tool.MetaDataProvider;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.classification.ClassificationClass;
import com.torvibex.orbit.system.dataset.descriptor.classification.ClassificationClasses;
import com.torvibex.orbit.system.dataset.descriptor.tags.DataSetTags;
import com.torvibex.orbitx.c3dtiles.util.MeshUtils;
import com.torvibex.orbitx.driver.ovf.OVFFile;
import com.torvibex.orbitx.driver.ovf.OVFHeader2;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.Grid3D;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.util.PointCloudUtils;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.orbitx.uif.cloud_upload.manager.CloudUploadManager;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.image.images.FileImageMR;
import com.torvibex.tool.image.util.GeoreferenceFile;
import com.torvibex.tool.message.Message;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;

import java.awt.geom.AffineTransform;
import java.math.BigDecimal;
import java.util.Properties;

public final class CloudUploadReference implements MetaDataProvider {

	/**
	 * Adds level statistics only when the provider exposes a multi-resolution reader; otherwise
	 * the result is empty. Each level gets one entry of point count, percent of the previous level
	 * and percent of level 0, followed by the tile grid origin and cell sizes taken from level 0.
	 */
	private static Properties buildPointCloudProperties(PointCloudProvider reader) throws Exception {
		Properties ret = new Properties();

		PointCloudReader readerMR;
		if ((readerMR = reader.hasReader()) != null && readerMR instanceof PointCloudReaderMR) {
			Message.print("CloudUploadReference", "Get level properties");			
			PointCloudReaderMR mr = (PointCloudReaderMR) readerMR;
			Grid3D tileGrid = null;
			int levelCount = mr.getLevelCount();
			Message.print("CloudUploadReference", "Level count = " + levelCount);			
			ret.put("pointcloud_level_count", ""+levelCount);	
			long pointCount0 = 0;
			long lastPointCount = 0;
			for (int i=0; i < levelCount; i++) {
				int level = i;
				Message.print("CloudUploadReference", "Level = " + level);
				long pointCount = mr.getLevelPointCount(level);
				Message.print("CloudUploadReference", "\tpoint count = " + pointCount);
				double percentageIncreaseFromPreviousLevel;
				double percentageInCloud;
				if (level==0) {
					tileGrid = mr.getLevelTileGrid(level);
					pointCount0 = pointCount;
					lastPointCount = pointCount;
					percentageIncreaseFromPreviousLevel = 100;
					percentageInCloud = 100;
				} else {
					// The division runs in long arithmetic before the double assignment, so
					// percentages are truncated: 1000 points followed by 3333 gives 333, and 16000
					// against level 0's 1000 gives 1600. A zero count in the divisor throws
					// ArithmeticException, which readPointCloudInfo catches and reports as null.
					percentageIncreaseFromPreviousLevel = 100 * pointCount / lastPointCount;
					percentageInCloud = 100 * pointCount / pointCount0;
					lastPointCount = pointCount;
				}
				Message.print("CloudUploadReference", "\tpercent point cloud = " + percentageInCloud + "%");
				// The value has the form count / increase% / in-cloud%, with the count spaced by
				// Strings.addSpace3Characters and both percentages printed without decimals.
				String value = Strings.addSpace3Characters(""+pointCount) + " / " + Numbers.doubleToString(percentageIncreaseFromPreviousLevel, 0) + "% / "
				   + Numbers.doubleToString(percentageInCloud, 0) + "%";
				ret.put("pointcloud_level_number_"+level, value);
			}
			Message.print("CloudUploadReference", "Tile grid origin X = " + tileGrid.getX0());
			ret.put("pointcloud_tile_grid_origin_x", Numbers.doubleToString(tileGrid.getX0(), 3));
			Message.print("CloudUploadReference", "Tile grid origin Y = " + tileGrid.getY0());
			ret.put("pointcloud_tile_grid_origin_y", Numbers.doubleToString(tileGrid.getY0(), 3));
			Message.print("CloudUploadReference", "Tile grid origin Z = " + tileGrid.getZ0());
			ret.put("pointcloud_tile_grid_origin_z", Numbers.doubleToString(tileGrid.getZ0(), 3));
			Message.print("CloudUploadReference", "Tile size X = " + tileGrid.getCellSizeX());
			// Cell sizes go through formatDecimal, while the origins use the three-decimal string
			// as is, so a cell size of 2.5 is written without padding zeros.
			ret.put("pointcloud_tile_size_x", formatDecimal(tileGrid.getCellSizeX()));
			Message.print("CloudUploadReference", "Tile size Y = " + tileGrid.getCellSizeY());
			ret.put("pointcloud_tile_size_y", formatDecimal(tileGrid.getCellSizeY()));
			Message.print("CloudUploadReference", "Tile size Z = " + tileGrid.getCellSizeZ());
			ret.put("pointcloud_tile_size_z", formatDecimal(tileGrid.getCellSizeZ()));
		}
		return ret;
	}
	
	private static String formatDecimal(double d) {
		// round to 3 decimals, then strip trailing zeros
		String dd = Numbers.doubleToString(d, 3);
		// toPlainString keeps whole numbers out of exponent form: 100.000 stripped becomes 1E+2,
		// which prints as 100.
		BigDecimal bd = new BigDecimal(dd);
		return bd.stripTrailingZeros().toPlainString();
	}
	

	/**
	 * Returns the CRS header, point count, format version, the color, GPS time and intensity
	 * flags, and the level Properties, in that order. It returns null when no provider matches or
	 * any step throws. The reader is closed in the inner finally once found, including on failure.
	 */
	private static Object[] readPointCloudInfo(String resourceName) {
		try {

			PointCloudProvider reader = StandardReaders.findProvider(resourceName, new ReadRequest());
			if(reader == null)
			    return null;
			try {

			String crs = PointCloudUtils.getCRSHeader(resourceName);

			long pointCount = reader.getPointCountEstimate();

			int version = OPCFile.getVersion(resourceName);

			reader.getPointAttributes();

			boolean rgb = reader.hasPointData(StandardAttributes.COLOR.getName());
			boolean timestamp = reader.hasPointData(StandardAttributes.GPS_TIME.getName());
			boolean intensity = reader.hasPointData(StandardAttributes.INTENSITY.getName());

			Properties classesProperties = buildPointCloudProperties(reader);

			return new Object[]{crs, pointCount, version, rgb, timestamp, intensity, classesProperties};
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			Message.printError("CloudUploadReference", e, "Error while get point cloud properties");
			return null;
		}
	}

	/**
	 * Uses the X scale of the georeference transform as the pixel size; 1.0 is kept when no
	 * transform is found or reading fails.
	 */
	private static double readPixelSize(String resourceName) {
		double pixelSize = 1.0;
		try {
			AffineTransform at = GeoreferenceFile.read(resourceName);
			if (at == null)
				pixelSize = 1.0;
			else
				pixelSize = at.getScaleX();
		} catch (Exception e) {
			Message.printError("CloudUploadReference", e, "Error while get pixelsize");
		}
		return pixelSize;
	}

	/**
	 * Returns 0 when the image cannot be opened or read; the reader is closed whenever its
	 * construction succeeded.
	 */
	private static int readImageLevelCount(String resourceName) {
		int levelCount = 0;
		try {
			FileImageMR reader = new FileImageMR(resourceName);
			try {
				levelCount = reader.getLevelCount();
			} finally {
				reader.close(true);
			}
		} catch (Exception e) {
			Message.printError("CloudUploadReference", e, "Error while get level count");
		}
		return levelCount;
	}

	/**
	 * Any exception from opening is reported as null, so buildMetaData skips the dataset steps and
	 * still closes the client.
	 */
	private static I_DataSet openDataSetSafely(I_OrbitClient client, String resourceName) {
		try {
			return client.openDataSet(resourceName);
		} catch (Exception exp) {
			return null;
		}
	}

	/**
	 * Mesh files skip the client entirely. For other resources the client is opened first and
	 * closed in the outer finally. The dataset, when opened, is closed by resource name in the
	 * inner finally before that, even if a later step throws.
	 */
	private static Properties buildMetaData(String resourceName) {
		Properties metaData = new Properties();

		try {
			if (MeshUtils.isMeshFile(resourceName)) {
				String crs = MeshUtils.getCRS(resourceName);
				if (crs != null) {
					metaData.setProperty("crs", crs);
				}
				CRSSpatialBounds b = MeshUtils.getBounds(resourceName);
				if (b != null) {
					SpatialBounds spatialBounds = b.getBounds();
					if (spatialBounds != null && spatialBounds.isValid()) {
						CloudUploadManager.setWgsBoundsToProperties(b, metaData);
					}
				}
				String tags = DataSetTags.getTags(resourceName);
				if(tags != null) {
					metaData.setProperty("tags", tags);
				}
            }
            else
            {
                I_OrbitClient client = OrbitClientFactory.create();
                client.open();

                try {
                I_DataSet ds = openDataSetSafely(client, resourceName);
                if (ds != null) {
                    try {
                    DataSetDescription dsd = ds.getDataSetDescription();

                    if (dsd != null) {
                        String crs = dsd.getCRS();
                        // Bounds are converted only when the description has a CRS, because they
                        // are wrapped together with it in CRSSpatialBounds; without a CRS neither
                        // crs nor bounds is written.
                        if (crs != null) {
                            metaData.setProperty("crs", crs);

                            SpatialBounds sb = ds.getBounds();
                            if (sb != null && sb.isValid()) {
                                CloudUploadManager.setWgsBoundsToProperties(new CRSSpatialBounds(crs, sb), metaData);
                            }
                        }
                        String tags = dsd.getTags();
                        if(tags != null) {
    	                    metaData.setProperty("tags", tags);
                        }

    					Properties mdp = dsd.getMetadataProperties().getProperties();
						CloudUploadManager.setMetadataProperties(mdp, metaData);
                    }

                    // The extension checks use case-sensitive String.equals, so only these
                    // lowercase spellings select a branch; any other extension adds nothing beyond
                    // the description data.
                    String extension = Files.getExtension(ds.getDataSetName());
                    if (extension.equals("opc")) {
                        String dataSetName = ds.getDataSetName();
                        Object[] objArr = readPointCloudInfo(dataSetName);
						// When the point cloud could not be read, the same keys as the success
						// path are written with empty, zero or false values; per-level entries are
						// left out.
						if(objArr == null) {
							metaData.setProperty("pointcloud_crs_header", "");
							metaData.setProperty("pointcloud_point_count", "0");
							metaData.setProperty("pointcloud_version", "0");

							metaData.setProperty("pointcloud_rgb", "false");
							metaData.setProperty("pointcloud_timestamp", "false");
							metaData.setProperty("pointcloud_timestamp_min", "");
							metaData.setProperty("pointcloud_timestamp_max", "");
							metaData.setProperty("pointcloud_intensity", "false");
							metaData.setProperty("pointcloud_level_count", "0");
							metaData.setProperty("pointcloud_tile_grid_origin_x", "0.0");
							metaData.setProperty("pointcloud_tile_grid_origin_y", "0.0");
							metaData.setProperty("pointcloud_tile_grid_origin_z", "0.0");
							metaData.setProperty("pointcloud_tile_size_x", "0.0");
							metaData.setProperty("pointcloud_tile_size_y", "0.0");
							metaData.setProperty("pointcloud_tile_size_z", "0.0");							
						} else {
							// Slots are unpacked in the fixed order readPointCloudInfo uses. Slot
							// 4 is cast to Boolean because it decides whether the time range is
							// looked up.
							Object crsHeader = objArr[0];
							if (crsHeader == null) {
								metaData.setProperty("pointcloud_crs_header", "");
							} else {
								metaData.setProperty("pointcloud_crs_header", "" + crsHeader);
							}
							metaData.setProperty("pointcloud_point_count", "" + objArr[1]);
							metaData.setProperty("pointcloud_version", "" + objArr[2]);

							metaData.setProperty("pointcloud_rgb", "" + objArr[3]);
							boolean hasTimeStamp = (Boolean) objArr[4];
							metaData.setProperty("pointcloud_timestamp", "" + hasTimeStamp);
							if (hasTimeStamp) {
								String[] range = StandardAttributes.getPointCloudTimeRange(dataSetName);
								metaData.setProperty("pointcloud_timestamp_min", range[0]);
								metaData.setProperty("pointcloud_timestamp_max", range[1]);
							} else {
								metaData.setProperty("pointcloud_timestamp_min", "");
								metaData.setProperty("pointcloud_timestamp_max", "");
							}
							metaData.setProperty("pointcloud_intensity", "" + objArr[5]);

							Properties classesProperties = (Properties) objArr[6];
							metaData.putAll(classesProperties);
						}
                        // Classification counts come from the description rather than the point
                        // cloud file, so they are written even when readPointCloudInfo returned
                        // null. Each class code gets one key, and the class total is 0 when there
                        // is no description.
                        int nclasses = 0;
                        if(dsd != null) {
                            ClassificationClasses classes = dsd.getClassificationClasses();
                            ClassificationClass[] listCls = classes.getClassificationClasses();
                            nclasses = listCls.length;
                            for (int i=0; i < nclasses; i++) {
                                ClassificationClass cls = listCls[i];
                                Integer key = cls.getClassCode();
                                String value = "" + cls.getPointCount();
                                metaData.put("pointcloud_classification_count_" + key, value);
                            }
                        }
                        metaData.put("pointcloud_classification_number", "" + nclasses);

                    } else if(extension.equals("omi")){
                        metaData.setProperty("pixelsize",""+readPixelSize(ds.getDataSetName()));
                        metaData.setProperty("image_count",""+readImageLevelCount(ds.getDataSetName()));
                        // The format version is read from the resource path with the OMI type,
                        // while pixel size and level count use the dataset name.
                        FileRecord fr = FileRecord.openFile(resourceName, "omi".toUpperCase());
                        if (fr != null) {
                            metaData.setProperty("format_version",""+fr.getVersion());
                        }

                    } else if (extension.equals("ovf") ||
                            extension.equals("ovt") ||
                            extension.equals("geojson")){

                        metaData.setProperty("object_count", "" + ds.getObjectCount());

						long countPoints = 0;
						long countLines = 0;
						long countAreas = 0;

                        // Models whose spatial geometry is 0, 1 or 2 add their object counts to
                        // the point, line and area totals respectively; any other value adds to
                        // none of them.
                        for(ModelDefinition md : ds.getModelDefinitions()){
                            if(md.getSpatialGeometry() == 0){
                                countPoints += ds.getModelObjectCount(md.getId());
                            }
                            if(md.getSpatialGeometry() == 1){
                                countLines += ds.getModelObjectCount(md.getId());
                            }
                            if(md.getSpatialGeometry() == 2){
                                countAreas += ds.getModelObjectCount(md.getId());
                            }
                        }

						metaData.setProperty("object_point_count", "" + countPoints);
						metaData.setProperty("object_line_count", "" + countLines);
						metaData.setProperty("object_area_count", "" + countAreas);

                        // Only for OVF format
						if (extension.equals("ovf")) {
							// The header is read only for OVF; a null header leaves format_version
							// unset.
							OVFHeader2 header = OVFFile.readHeader(resourceName);
							if (header != null) {
								metaData.setProperty("format_version", "" + header.getVersion());
							}
						}
                    }
                    } finally {
                    client.closeDataSet(resourceName);
                    }
                }
                } finally {
                client.close();
                }
            }
		} catch (Exception e) {
			Message.printError("CloudUploadReference", e, "Error while get metadata");
		}

		return metaData;
	}

	@Override
	public final Properties getResourceMetaData(String resourceName, Properties metaData) {
		return buildMetaData(resourceName);
	}
}
