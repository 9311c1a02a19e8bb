package com.torvibex.orbitx.pointcloud.tool.classification;

import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.util.PointCloudUtils;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.tool.Strings;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * This class is a tool to list the classes in a point cloud.
 * The information is proposed as a tree map containing the classification number and the number of points.
 * The user can also ask for the list of all available classes for a class attribute.
 * The class also provide a map between the available classes and their colors.
 * 
 *
 */
public final class ListClassifications {
	
	/**
	 * Get the number of points in each class of instance ranging from 0 to 255.
	 * @param p The point cloud.
	 * @param monitor The monitor used to cancel the task.
	 * @return
	 * 		The point count per class, null if the monitor cancelled the task.
	 */
	private static long[] countClassPoints(PointCloudProvider p, ProgressMonitor monitor) throws Exception{
		if(monitor != null) monitor.newIndeterminateTask(Settings.getLanguage("driver.pointcloud.split.classification", "Getting classifications"));
		// There is one counter per possible 8-bit class value, 0 to 255.
		long[] counts = new long[256];
		long points = 0;
		CloudPoint cp;
		// Cancellation is checked before each point, so at most one more point is read after a
		// cancel request.
		while((cp = p.nextPoint()) != null && (monitor == null || !monitor.shouldCancel())){
			points++;
			// Progress is logged every 1,000,000 points. Each log rescans the 256 counters to
			// count the distinct classes seen so far.
			if(points % 1000000 == 0){
				int cls = 0;
				for(int ci = 0 ; ci < 256 ; ci ++){
					if(counts[ci] > 0) cls ++;
				}
				Message.print("ListClassifications", "Processed " + points + " points, found " + cls + " classes");
			}
			AttributeValue v = cp.getNamedAttributeValue(StandardAttributes.CLASSIFICATION.getName());
			// Points with no classification, or with a classification of another type, are not
			// counted in any class.
			if(v != null && v.getType() == StandardAttributes.CLASSIFICATION.getType()){
				int c = v.getInt1();
				// Values outside 0 to 255 would overrun the array, so they are dropped.
				if(c >= 0 && c <= 255) counts[c] = counts[c] + 1;
			}
		}
		// Once cancelled, null is returned even if every point was already read, so partial counts
		// never reach callers.
		if(monitor != null && monitor.shouldCancel()) return null;
		int cls = 0;
		for(int ci = 0 ; ci < 256 ; ci ++){
			if(counts[ci] > 0) cls ++;
		}
		Message.print("ListClassifications", "Processed all " + points + " points, found " + cls + " classes");
		return counts;
	}

	/**
	 * Read the number of points in each class of instance ranging from 0 to 255.
	 * @param classFile The path to the point cloud.
	 * @param monitor The monitor used to cancel the task.
	 * @return 
	 * 		A tree map containing the class number and the number of points having this class.
	 * 		An empty map if monitor is used to cancel the task.
	 */
	public static TreeMap<String, Long> readClassCounts (String classFile, ProgressMonitor monitor) throws Exception{
		// Only the classification attribute is requested and geometry is turned off, so the reader
		// skips coordinates and other attributes.
		ReadRequest r = ReadRequest.getGeometry();
		r.setReadGeometry(false);
		r.getExtraAttributes().clear();
		r.getExtraAttributes().add(StandardAttributes.CLASSIFICATION.getName());
		Message.print("ListClassifications", "Finding class counts in point cloud file '" + classFile + "'");

		PointCloudProvider p = StandardReaders.findProvider(classFile, r);
		long[] res;
		try{
			res = countClassPoints(p, monitor);
		}
		finally{
			p.close();
		}
		// Cancelled runs give an empty map, which looks the same as a cloud with no classified
		// points.
		if(res == null) return new TreeMap<String, Long>();
		TreeMap<String, Long> map = new TreeMap<String, Long>();
		for(int ic = 0 ; ic < res.length ; ic++){
			if(res[ic] > 0){
				Message.print("ListClassifications", "Class " + ic + " : " + res[ic]);
				// Keys are strings, so the map sorts them as text. For example, "10" comes before
				// "2".
				map.put(ic + "", res[ic]);
			}
		}
		return map;
	}

	/**
	 * The ids of all available classes in this point cloud.
	 * @param p The point cloud.
	 * @param monitor The monitor used to cancel the task.
	 * @return
	 * 		The list of class ids, empty if monitor is used to cancel the task.
	 */
	public static ArrayList<Integer> listClassifications(PointCloudProvider p, ProgressMonitor monitor) throws Exception{
		long[] counts = countClassPoints(p, monitor);
		// Cancelled runs give an empty list, which looks the same as a cloud with no classified
		// points.
		if(counts == null) return new ArrayList<Integer>();
		ArrayList<Integer> map = new ArrayList<Integer>();
		for(int ic = 0 ; ic < counts.length ; ic++){
			if(counts[ic] > 0){
				Message.print("ListClassifications", "Class " + ic + " : " + counts[ic]);
				map.add(ic);
			}
		}
		return map;
	}

	/**
	 * The ids of all available classes in this file ranging from 0 to 255.
	 * @param classFile The path to the point cloud.
	 * @return 
	 * 		The list of class ids found in the file.
	 */
	public static ArrayList<Integer> listFileClassifications (String classFile) throws Exception{
		ReadRequest r = ReadRequest.getGeometry();
		r.setReadGeometry(false);
		r.getExtraAttributes().clear();
		r.getExtraAttributes().add(StandardAttributes.CLASSIFICATION.getName());
		Message.print("ListClassifications", "Finding classifications in point cloud file '" + classFile + "'");

		PointCloudProvider p = StandardReaders.findProvider(classFile, r);
		// No monitor is passed, so this read cannot be cancelled.
		ArrayList<Integer> res;
		try{
			res = listClassifications(p, null);
		}
		finally{
			p.close();
		}
		return res;
	}

	
	/**
	 * Get the color of each class from the system classifications file.
	 * The color is packed in an int as red, green and blue bytes.
	 */
	public static TreeMap<Integer, Integer> getColorMap (){
		try{
			String classFile = PointCloudUtils.getClassificationSystemFileName();
			TreeMap<Integer, Integer> colorMap = readClassificationColorsFile(classFile);
			if(colorMap != null)
				Message.print("ListClassifications", "Read " + colorMap.size() + " colors from the system classifications");
			else
				Message.printWarning("ListClassifications", "Read no colors from the system classification file");
			return colorMap;
		}
		catch(Exception ex){
			Message.printError("ListClassifications", ex, "Error while reading the system classification colors");
			// Errors give null, the same result as a missing or empty classification file.
			return null;
		}
	}

	/**
	 * Set de main function of the tool. The arguments of the tool are:
	 * <ul>
	 * <li>file*: the path to the OPC file</li>
	 * </ul>
	 * @param args arguments passed to the tool.
	 */
	public static void main(final String[] args) {
		try {
			Arguments arguments;
			Start.init(arguments = new Arguments(args));
			{
				String file = arguments.getValue("file");
				// The result is only reported through the log messages printed while listing.
				ListClassifications.listFileClassifications(file);
			}
			Start.exit(0);
		} catch (Exception ex) {
			Message.printError("ListClassifications", ex, "Error");
			Start.exit(1);
		}
	}

	
	/**
	 * Read a classification file and return the color map described by it.
	 * @param classFile The path to the classification file: the file is composed of lines with the structure
	 * "integer" "color red" "color green" "color blue". The color are between 0 and 255.
	 * @return 
	 * 		A treemap containing the color for each technological code.
	 */
	public static TreeMap<Integer, Integer> readClassificationColorsFile(final String classFile) throws Exception{
		// A null path or a missing file gives null, not an empty map.
		if(classFile == null || !FileSystem.exists(classFile)) return null;//the classification file does not exist
		TreeMap<Integer, Integer> map = new TreeMap<Integer, Integer>();
		for(String line : FileSystem.readWholeTextFile(classFile)){
			if(line == null) break;//end of file
			line = line.trim();
			if(Strings.getLength(line) == 0) continue;//empty line
			// Fields must be separated by single spaces. Doubled spaces create empty fields, so
			// the line no longer has exactly 4 parts and is skipped. A non-numeric field throws
			// and aborts the whole read.
			String[] split = line.split(" ");
			if(split.length == 4){
				int clazz = Integer.parseInt(split[0]);
				int color = 0;
				// Color is packed as 0xRRGGBB. For example, "5 255 0 128" maps class 5 to 0xFF0080
				// = 16711808. The 0xff mask keeps only the low 8 bits, so 256 becomes 0.
				color += (Integer.parseInt(split[1])&0xff)<<16;//red
				color += (Integer.parseInt(split[2])&0xff)<<8;//green
				color += (Integer.parseInt(split[3])&0xff);//blue
				// A class listed twice keeps the color from its last line.
				map.put(clazz, color);
			}
		}
		Message.print("ListClassifications", "Read " + map.size() + " classification colors");
		// A file with no valid lines gives null, the same as a missing file.
		if(map.size() == 0) return null;
		return map;
	}

}
