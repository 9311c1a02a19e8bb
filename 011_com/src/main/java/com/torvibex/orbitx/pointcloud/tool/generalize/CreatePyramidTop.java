/*
 * Builds one top-level file that merges the coarse content of many runs named in a run list.
 * findMappingResourceFiles reads the list and turns each entry into a mapping resource file path
 * under the source directory. For a .opc target, createPointCloudPyramid opens the point cloud
 * beside each of those paths, takes the level whose scaled cell size is nearest the block size,
 * and writes all chosen levels into one point cloud. For a .ovt or .ovf target,
 * createDataSetPyramid loads the locations file beside each path and saves one merged dataset
 * through an Orbit client. main picks the branch from the target file's extension.
 */
package com.torvibex.orbitx.pointcloud.tool.generalize;

import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.dataset.transform.MergedDataSet;
import com.torvibex.orbit.core.dataset.transform.MergedModel;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.util.GroupProvider;
import com.torvibex.orbitx.pointcloud.util.StandardProviderMR;
import com.torvibex.orbitx.pointcloud.util.StandardWriters;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.mapping.MoMaNames;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.status.StatusList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

public final class CreatePyramidTop {

    /**
     * Returns the level whose X cell size, multiplied by the given factor, is closest to the
     * target; the factor is the degree-to-meter scale passed by the caller. For example, with
     * factor 1, levels of cell size 8, 4 and 2, and a target of 3, the errors are 5, 1 and 1.
     * Level 1 wins because only a strictly smaller error replaces the current best. The reader
     * must have at least one level.
     */
    private static int findNearestLevel(PointCloudReaderMR reader,
    		double cellSize, double targetCellSize) throws Exception {
    	
    	// Level 0 seeds the search, so the loop starts at level 1.
    	int bestLevel = 0;
    	double value = cellSize * reader.getLevelTileGrid(0).getCellSizeX();
    	double bestError = Math.abs(value - targetCellSize);
    	
    	for (int level = 1; level < reader.getLevelCount(); level++) {
    		double e = Math.abs(cellSize * 
    				reader.getLevelTileGrid(level).getCellSizeX() - targetCellSize);
    		if (e < bestError) {
    			bestError = e;
    			bestLevel = level;
    		}
    	}
    	
    	return bestLevel;
    }
    
    /**
     * Reads the run list, sorts the entries, and maps each entry to an existing mapping resource
     * file. Entries with no file are only reported. The returned paths stay in sorted entry order.
     */
    private static ArrayList<String> findMappingResourceFiles(String runResources,
    		String data) throws Exception {
    	
    	final String TOOL_NAME = "CreatePyramidTop";
    	
    	Message.print(TOOL_NAME, "Loading Mapping Resource list '" + runResources + "'");
    	
    	ArrayList<String> findFiles = new ArrayList<String>();
		ArrayList<String> lines = FileSystem.readWholeTextFile(runResources);
		
		// Each entry spans four lines; only the third one is used
		int cursor = 0;
		do {
			// The first, second and fourth lines of an entry are read only to advance the cursor.
			lines.get(cursor++);
			
			lines.get(cursor++);
			
			String year = lines.get(cursor++);
			
	    	lines.get(cursor++);
	    	
	    	findFiles.add(year);

		} while (cursor < lines.size());

		Message.print(TOOL_NAME, "Found " + findFiles.size() + " Mapping Resources");
		
    	// Sorting the entries fixes the order in which runs are later merged.
    	Collections.sort(findFiles);
    	
		Message.print(TOOL_NAME, "Finding Mapping Resource files");
		
		// Find Mapping Resource files
    	ArrayList<String> foundFiles = new ArrayList<String>();
    	ArrayList<String> notFoundFiles = new ArrayList<String>();		
		for (String year : findFiles) {
			// The file is looked for first directly in "res-<entry>" and then in its "data"
			// subdirectory. The first match is used.
			String prunLog1 = MoMaNames.getOmrFilePath(data + "/res-" + year);
			if (FileSystem.exists(prunLog1)) {
				foundFiles.add(prunLog1);
			} else {
				String prunLog2 = MoMaNames.getOmrFilePath(data + "/res-"
						+ year + "/data");
				if (FileSystem.exists(prunLog2)) {
					foundFiles.add(prunLog2);
				} else {
					Message.print(TOOL_NAME, "Resource " + year + " Mapping Resource file not found");
					notFoundFiles.add(year);
				}
			}
		}

		Message.print(TOOL_NAME, "Found " + foundFiles.size() + " of "
				+ findFiles.size() + " Mapping Resource files");
		Message.print(TOOL_NAME, "Mapping Resources not found: " + notFoundFiles.size());
		
		for (String year : notFoundFiles) {
			Message.print(TOOL_NAME, "Mapping Resource not found: " + year);
		}
			
		return foundFiles;
    }
    
    /**
     * Groups one level from each run's point cloud into a single .opc file. blockSize is in meters
     * when the CRS is geographic, because the cell sizes are scaled before being compared with it.
     */
    private static void createPointCloudPyramid(String resources, String data, String topFile,
    		double blockSize) throws Exception {
    	
    	final String TOOL_NAME = "CreatePyramidTop";
    	
		if (blockSize <= 0) {
			throw new IllegalArgumentException(TOOL_NAME
					+ " : Invalid target tile size " + blockSize);
		}

		// Find mapping resource files
		ArrayList<String> mapFilePaths = findMappingResourceFiles(resources, data);
		
		ArrayList<StandardProviderMR> providers = new ArrayList<StandardProviderMR>();
		String crsString = null;
		double scaleFactor = 1.0;
		ArrayList<String> notFoundPcFiles = new ArrayList<String>();
		long totalPointCount = 0;
		
		try {
		for (String mrPath : mapFilePaths) {
			String year = mrPath;
			// The point cloud is looked up next to the mapping resource file, and runs without one
			// are skipped.
			String opcPath = FileSystem.getSiblingFile(year, "pointcloud/point_cloud.opc");
			if (!FileSystem.exists(opcPath)) {
				notFoundPcFiles.add(opcPath);
				continue;
			}

			// Only the first point cloud found sets the CRS. That CRS is written into the target
			// file and decides the meter scale for all runs.
			if (crsString == null) {
				crsString = DataSetCRS.getResourceCRS(opcPath);
				
				if (CRS.getCRS(crsString).isGeoGraphic()) {
					// Approximate number of meters per degree
					scaleFactor = 111111.11111111111;
				}
			}

            PointCloudReaderMR reader = OPCFile.createReader(opcPath, null);

            int levelCount = reader.getLevelCount();
            
            for (int level = 0; level < levelCount; level++) {
            	double cellSize = reader.getLevelTileGrid(level).getCellSizeX();
            	Message.print(TOOL_NAME, "Level " + level + " grid size " + scaleFactor * cellSize
            			+ ", points " + reader.getLevelPointCount(level));
            }
            
            // Find level closest to the block size
            int bestLevel = findNearestLevel(reader, scaleFactor, blockSize);
			long levelPointCount = reader.getLevelPointCount(bestLevel);
			totalPointCount += levelPointCount;
			
			Message.print(TOOL_NAME, "Source level " + bestLevel + ", " + levelPointCount
					+ " points (run " + providers.size() + ")");
    		
    		// The provider reads every attribute of the chosen level. Each provider is closed in
    		// the finally block, including when writing fails.
    		StandardProviderMR provider = new StandardProviderMR(reader, true, bestLevel,
    				ReadRequest.READ_ALL);
    		providers.add(provider);        	
		}

		Message.print(TOOL_NAME, "Total source point count is " + totalPointCount);
		Message.print(TOOL_NAME, "Pointcloud files not found: " + notFoundPcFiles.size());
		
		for (String year : notFoundPcFiles) {			
			Message.print(TOOL_NAME, "Pointcloud file not found in run: " + year);
		}

		// The group provider presents all run providers as one point source, in sorted run order.
		GroupProvider provider = new GroupProvider(
				providers.toArray(new PointCloudProvider[0]),
				false);

		Properties settings = new Properties();
		// block.size is the same target value that was used to choose each run's level.
		settings.setProperty("block.size", "" + blockSize);
		settings.setProperty("density.filter.threshold", "1");

		// GPS time, color and intensity are switched off in the write options and are not written
		// to the top file.
		StandardWriters.setWriteAttributeOption(settings, StandardAttributes.GPS_TIME.
				getName(), false);
		StandardWriters.setWriteAttributeOption(settings, StandardAttributes.COLOR.
				getName(), false);
		StandardWriters.setWriteAttributeOption(settings, StandardAttributes.INTENSITY.
				getName(), false);
		
		OPCFile.writeFile(topFile, crsString, provider, settings, null);
		} finally {
		for (StandardProviderMR p : providers) {
			p.close();
		}
		}
    }
    
    /**
     * Merges the locations datasets of all runs into one dataset and stores it at the target path.
     * Runs without a locations file are skipped and reported.
     */
    private static void createDataSetPyramid(String resources, String data, String topFile) throws Exception {
    	
    	final String TOOL_NAME = "CreatePyramidTop";
    	
		// Find mapping resource files
		ArrayList<String> mapFilePaths = findMappingResourceFiles(resources, data);
		
		ArrayList<MemoryDataSet> dataSets = new ArrayList<MemoryDataSet>();
		ArrayList<String> notFoundFiles = new ArrayList<String>();
		long totalPointCount = 0;
		
		for (String mrPath : mapFilePaths) {
			String year = mrPath;
			String ovtPath = FileSystem.getSiblingFile(year, "panorama1/locations.ovt");
			if (!FileSystem.exists(ovtPath)) {
				notFoundFiles.add(ovtPath);
				continue;
			}

            MemoryDataSet dataSet = MemoryDataSet.loadFile(ovtPath);
			dataSets.add(dataSet);
			
			totalPointCount += dataSet.getObjectCount();
			
			Message.print(TOOL_NAME, "Source file " + ovtPath + ", " + dataSet.getObjectCount()
					+ " points," + totalPointCount + " total (run " + dataSets.size() + ")");
		}

		Message.print(TOOL_NAME, "Files not found: " + notFoundFiles.size());
		
		for (String file : notFoundFiles) {			
			Message.print(TOOL_NAME, "File not found in run: " + file);
		}

		DataSet[] dataSetArray = new DataSet[dataSets.size()];
		for (int i = 0; i < dataSets.size(); i++) {
			dataSetArray[i] = dataSets.get(i);
		}
		
		// originalIds[i] is the id of the first model of dataSetArray[i]. Both arrays keep the
		// same index order.
		long[] originalIds = new long[dataSets.size()];
		for (int i = 0; i < dataSets.size(); i++) {
			originalIds[i] = dataSets.get(i).getFirstModel().getId();
		}
		
		// All run models become one merged model with id 1.
		MergedModel mergedModel = new MergedModel(1L,  dataSetArray, originalIds);
		
		MergedDataSet mergedDataSet = new MergedDataSet(
				new DataSetDescription(topFile), DataSetPermissions.FULL,
				new MergedModel[] { mergedModel }, null);
		
		Message.print(TOOL_NAME, "Saving target dataset '" + topFile + "'");
		
		StatusList status = new StatusList();
		// The client is closed in the finally block even if opening the target or setting its
		// content fails. The target dataset handle itself is not closed here.
		I_OrbitClient client = OrbitClientFactory.create();
		client.open();
		try {
		I_DataSet dataSet = client.openDataSet(topFile);
		
		((DataSet) dataSet).setContent(mergedDataSet, false, status);
		} finally {
		client.close();
		}
		
		Message.print(TOOL_NAME, "Saved target dataset");
    }
    
    /**
     * Reads runList, sourceDir, targetFile and blockSize. blockSize is parsed only for a .opc
     * target. Exit status is 0 on success and 1 after any exception is printed. A target with any
     * other extension runs neither branch and still exits 0.
     */
    public static void main(String[] args) {
    	
        try {
        	Arguments arguments = new Arguments(args);

        	Start.init(arguments);
        	
            String resources = arguments.getValue("runList");
            String data = arguments.getValue("sourceDir");
            String topFile = arguments.getValue("targetFile");
            String gridSizeString = arguments.getValue("blockSize");
            
            if (topFile.endsWith(".opc")) {
            	double targetGridSize = Double.parseDouble(gridSizeString);
            	
            	createPointCloudPyramid(resources, data, topFile, targetGridSize);
            } else if (topFile.endsWith(".ovt") || topFile.endsWith(".ovf")) {
            	createDataSetPyramid(resources, data, topFile);
            }
            
            Start.exit(0);
        } catch (Exception e) {
            Message.printError("CreatePyramidTop", e, "Error");
        	Start.exit(1);
        }
    }

}
