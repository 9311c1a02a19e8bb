/*
 * Reads and writes georeference files that sit beside resource files. Each file holds a transform
 * type, a method name, a CRS code and paired lists of source and target control coordinates.
 * getGeoreferenceFile maps a resource file to its georeference file. writeGeoreferenceFile stores
 * a ROOT data key with TYPE, METHOD, CRS, SOURCE and TARGET children, and getGeoreferenceObject
 * reads that layout back into a GeoreferenceObject. getCoordinateTransform reprojects both lists
 * into a requested CRS and fits a 2D affine or a 3D transform from them, which transformDataSet
 * can apply to a copy of a dataset. A static listener list, synchronized on itself, receives
 * georeference project files.
 */
package com.torvibex.app.ext.mapping.util;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.AffineTransform2D;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform3D;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.geom.Transforms;
import com.torvibex.orbit.core.geom.Transforms3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.descriptor.ResourceOperation;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChange;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.orbit.system.dataset.operation.change.TransformDataSet;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.mapping.MoMaNames;
import com.torvibex.tool.message.Message;

import java.awt.geom.AffineTransform;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A utility class that is used to create and read georeference files
 * associated to resource files.
 * 
 */
public class CreateGeoreferenceFile {

	/**
	 * The format of the georeference files
	 */
	public static final String GEOREFERENCE_FILE_FORMAT = "oxml";
	/**
	 * The description of the georeference file
	 */
	public static final String GEOREFERENCE_FILE_DESCRIPTION = "Orbit Georeference file";
	
	// The registered georeference listeners
	private static ArrayList<GeoreferenceMappingListener> listeners = new ArrayList<GeoreferenceMappingListener>();
	
	/**
	 * To add a georeference listener.
	 * @param f
	 */
	public static void addGeoreferenceMappingListener(GeoreferenceMappingListener f) {
		
		// Null listeners are ignored, and the contains check keeps any listener (by equals) in the
		// list at most once, so a fire never calls it twice.
		if (f ==null) return;
		synchronized(listeners){
			if (!listeners.contains(f)) {
				listeners.add(f);
			}
		}
	}
	
	/**
	 * To remove a georeference listener.
	 * @param f
	 */
	public static void removeGeoreferenceMappingListener(GeoreferenceMappingListener f) {
		
		if (f ==null) return;
		synchronized(listeners){
			listeners.remove(f);
		}
	}
	
	/**
	 * To fire georeference file to the registered listeners
	 * @param f
	 */
	public static void fireGeoreferenceMappingListeners(File f) {
		
		// The loop holds the same lock as add and remove, so registrations from other threads wait
		// until every listener has been called.
		synchronized(listeners) {
			for (int i=0; i<listeners.size(); ++i) {
				 listeners.get(i).setGeoreferenceProjectFile(f);
			}
		}
	}
	
	/**
	 * To get the path of the "point_cloud.opc" file from the 
	 * omr or oop file.
	 * @param f
	 * @return
	 */
	public static String getOpcFileNameFromProjectFile(File f) {
		
		String resultFile = null;
		// Returns null unless the project file exists and a sibling "pointcloud" folder holds
		// "point_cloud.opc".
		if (f == null) return resultFile;
		if (!f.exists()) return resultFile;
		String filePath = f.getAbsolutePath();
		// Both branches look in the same sibling folder. Only files accepted by
		// MoMaNames.endsWithOmrFile, or paths ending in "orbit_oblique.oop", are handled, and any
		// other file yields null.
		if (MoMaNames.endsWithOmrFile(filePath)) {
			File parentFile = f.getParentFile();
			File pcFolder = new File(parentFile, "pointcloud");
			if (!pcFolder.exists()) return resultFile;
			File opcFile = new File(pcFolder, "point_cloud.opc");
			if (!opcFile.exists()) return resultFile;
			resultFile = opcFile.getAbsolutePath();
		
		} else
		if (filePath.endsWith("orbit_oblique.oop")) {
			File parentFile = f.getParentFile();
			File pcFolder = new File(parentFile, "pointcloud");
			if (!pcFolder.exists()) return resultFile;
			File opcFile = new File(pcFolder, "point_cloud.opc");
			if (!opcFile.exists()) return resultFile;
			resultFile = opcFile.getAbsolutePath();
		}
		return resultFile;
	}

	/**
	 * To get the georeference file from a resource file.
	 * If the resource file is a file named "fileName",
	 * the georeference file will be fileName.georeference.oxml
	 * @param f
	 * @return
	 */
	private static File getGeoreferenceFile(File f) {
		
		File resultFile = null;
		if (f == null) return resultFile;
		// Only the resource must exist. The georeference file itself is not checked here, so
		// writing can create it, and hasGeoreferenceFileFromResourceFile tests its existence
		// separately.
		if (!f.exists()) return resultFile;
		File parentFile = f.getParentFile();
		String[] names = Files.split3(f.getAbsolutePath());
		// The name is the second element returned by Files.split3 on the absolute path, followed
		// by ".georeference.oxml". It is placed in the resource's parent folder.
		String resultFileName = names[1] + ".georeference.oxml";
		resultFile = new File(parentFile, resultFileName);
		return resultFile;
	}
	
	/**
	 * To get the "gcp.ovf" file from the 
	 * omr or oop file.
	 * @param f
	 * @return
	 */
	public static File getGCPFile(File f) {
		
		File resultFile = null;
		if (f == null) return resultFile;
		// Returns null if any step of the path is missing: trajectory_adjustment, then gcp, then
		// gcp.ovf inside the project file's folder.
		if (!f.exists()) return resultFile;
		File parentFile = f.getParentFile();
		File taFolder = new File(parentFile, "trajectory_adjustment");
		if (!taFolder.exists()) return resultFile;
		File gcpFolder = new File(taFolder, "gcp");
		if (!gcpFolder.exists()) return resultFile;
		resultFile = new File(gcpFolder, "gcp.ovf");
		if (!resultFile.exists()) return null;
		return resultFile;
	
	}
	
	/**
	 * To test if the resource file has its georeference
	 * file.
	 * @param f
	 * @return
	 */
	public static boolean hasGeoreferenceFileFromResourceFile(File f) {
		
		File resultFile = getGeoreferenceFile(f);
		if (resultFile == null) return false;
		return resultFile.exists();
	}
	
	/**
	 * To test if a georeference is 3D
	 * @param object
	 * @return
	 */
	public static boolean is3D(GeoreferenceObject object) {
		
		// Compares against the TYPE value that writeGeoreferenceFile stores ("3D" or "2D"). A null
		// object or a null type throws NullPointerException.
		return object.getType().equals("3D");
	}
	
	/**
	 * To convert a coordinate to coordinate key
	 * @param coord
	 * @return
	 */
	private static DataKey coordinateToDataKey(Coordinate coord) {
		
		// Values use Java's default double-to-string form, which dataKeyToCoordinate parses back.
		DataKey dk = new DataKey("COORDINATE", "");
		dk.addChild(new DataKey("X", "" + coord.getX()));
		dk.addChild(new DataKey("Y", "" + coord.getY()));
		dk.addChild(new DataKey("Z", "" + coord.getZ()));
		return dk;
	}

	/**
	 * Results keep the input order. Unlike transformPointDataSet, a CRSTransform is built even
	 * when the source and target codes are equal.
	 */
	public static List<Coordinate> transformCoordinates(List<Coordinate> coords,
			String sourceCRS, String targetCRS){
		
		List<Coordinate> resultCoords = new ArrayList<Coordinate>();
		// default target is EPSG:3395 (World Mercator)
		if(targetCRS == null)targetCRS = "3395";
		CRSTransform trans = new CRSTransform(sourceCRS, targetCRS);
		for(int i=0; i<coords.size(); i++){
			resultCoords.add(trans.transform(coords.get(i)));
		}
		return resultCoords;
	}
	
	public static List<Coordinate> transformPointDataSet(I_DataSet dataset, 
			String sourceCRS, String targetCRS){
		
		List<Coordinate>results = new ArrayList<Coordinate>();
		if(dataset == null) return results;
		try{
			// Only the model with id 1 is read.
			Model model = dataset.getModel(1L);
			if(model == null) return results;
			if(targetCRS == null)targetCRS = "3395";
			CRSTransform trans = null;
			// When the two codes match, no transform is built and each coordinate is copied
			// instead. A null sourceCRS throws here and lands in the catch below.
			if (!sourceCRS.equals(targetCRS)) {
				trans = new CRSTransform(sourceCRS, targetCRS);
			}
			for(int i=0; i<model.getObjectCount(); i++){
				SpatialInformationObject object = model.getObject(i);
				SpatialObject geom = object.getSpatialObject();
				if(geom instanceof SpatialPoint){
					SpatialPoint point = (SpatialPoint)geom;
					// Only the first coordinate of each point object is used, and objects of other
					// geometry types are skipped.
					Coordinate coord = point.getCoordinate(0);
					if(trans != null)
						results.add(trans.transform(coord));
					else
						results.add(coord.copy());
				}
			}
		}catch(Exception e){
			// On any exception the error is printed and the coordinates gathered so far are still
			// returned.
			Message.printError("CreateGeoreferenceFile", e, 
					"Error while transform point dataset to coordinate list.");
		}
		return results;
	}
	
	/**
	 * To write the georeference in file associated to a resource file
	 * @param resourceFile
	 * @param transform
	 * @param method
	 * @param source
	 * @param target
	 */
	public static boolean writeGeoreferenceFile(File resourceFile, CoordinateTransform transform,
			String method,
			List<Coordinate> source, List<Coordinate> target) {
		
		// Returns false for a null or missing resource, or for any exception while building or
		// writing. It returns true only after writeToFile finishes.
		if (resourceFile == null) return false;
		try{
			Message.print("CreateGeoreferenceFile", 
					"WRITE GEOREFERENCE FILE with file = " + resourceFile.getAbsolutePath());
			// get the georeference file
			File georeferenceFile = getGeoreferenceFile(resourceFile);
			if (georeferenceFile == null) return false;
			Message.print("CreateGeoreferenceFile", 
					"GEOREFERENCE FILE = " + georeferenceFile.getAbsolutePath());
			
			// source
			ArrayList<DataKey> keys = new ArrayList<DataKey>();
			// A null list is written as an empty SOURCE or TARGET key. getGeoreferenceObject then
			// rejects the file, because it needs at least one coordinate on each side.
			if (source != null) {
				for (int i=0; i<source.size(); ++i) {
					keys.add(coordinateToDataKey(source.get(i)));
				}
			}
			DataKey[] sourceKeys = keys.toArray(new DataKey[0]);
			DataKey sourceKey = new DataKey("SOURCE", "");
			sourceKey.addChildren(sourceKeys);
			
			// target
			keys = new ArrayList<DataKey>();
			if (target != null) {
				for (int i=0; i<target.size(); ++i) {
					keys.add(coordinateToDataKey(target.get(i)));
				}
			}
			DataKey[] targetKeys = keys.toArray(new DataKey[0]);
			DataKey targetKey = new DataKey("TARGET", "");
			targetKey.addChildren(targetKeys);
			
			DataKey mainDk = new DataKey("ROOT", "");
			// A CoordinateTransform3D gives TYPE "3D". Anything else, including null, gives "2D",
			// which is what is3D later tests.
			if (transform instanceof CoordinateTransform3D) {
				mainDk.addChild(new DataKey("TYPE", "3D"));
			} else {
				mainDk.addChild(new DataKey("TYPE", "2D"));
			}
			mainDk.addChild(new DataKey("METHOD", method));
			// The CRS code written is always "3395", whatever the coordinates passed in.
			// getCoordinateTransform reprojects from this stored value.
			mainDk.addChild(new DataKey("CRS", "3395"));
			mainDk.addChild(sourceKey);
			mainDk.addChild(targetKey);
			
			String resultFileName = georeferenceFile.getName();
			// The store receives the file's full path and its bare name. getGeoreferenceObject
			// passes the same pair when reading.
			String resultFolder = georeferenceFile.getPath();
			
			DataKeyStore store = DataKeyStore.getWriteInstance(resultFileName);
			store.writeToFile(resultFolder, resultFileName, new DataKey[]{mainDk});
		} catch(Exception e) {
			Message.printError("CreateGeoreferenceFile", e, "Write georeference file.");
			return false;
		}
		return true;
	}
	
	/**
	 * To get the coordinate from the data key
	 * @param dk
	 * @return
	 */
	private static Coordinate dataKeyToCoordinate(DataKey dk) {
		
		if (dk == null) return null;
		String xStr = dk.getChildValue("X", null);
		// A missing X, Y or Z yields null. A present but unparsable value is passed to
		// Numbers.getDouble with 0 as the default.
		if (xStr == null) return null;
		String yStr = dk.getChildValue("Y", null);
		if (yStr == null) return null;
		String zStr = dk.getChildValue("Z", null);
		if (zStr == null) return null;
		double x = Numbers.getDouble(xStr, 0);
		double y = Numbers.getDouble(yStr, 0);
		double z = Numbers.getDouble(zStr, 0);
		return new Coord3dDouble(x,y,z);
	}
	
	/**
	 * To get the georeference object from a file
	 * @param file
	 * @return
	 */
	public static GeoreferenceObject getGeoreferenceObject(File file) {
		
		if (file == null) return null;
		try {
			if(!file.exists()){
				return null;
			}
			Message.print("CreateGeoreferenceFile", 
					"GEOREFERENCE FILE = " + file.getAbsolutePath());
			
			String resultFileName = file.getName();
			String resultFolder = file.getPath();
			
			DataKeyStore store = DataKeyStore.getReadInstance(resultFileName);
			DataKey[] dks = store.readFromFile(resultFolder, resultFileName);
			// Only the first top-level key is used. A missing TYPE, METHOD or CRS, a missing
			// SOURCE or TARGET, an empty coordinate list, or unequal counts all return null. So a
			// returned object always has equal, non-zero counts of entries.
			if (dks == null || dks.length == 0) return null;
			DataKey mainDK = dks[0];
			String type = mainDK.getChildValue("TYPE", null);
			if (type == null) return null;
			String method = mainDK.getChildValue("METHOD", null);
			if (method == null) return null;
			String crs = mainDK.getChildValue("CRS", null);
			if (crs == null) return null;
			DataKey[] sources = mainDK.getChildren("SOURCE");
			if (sources==null || sources.length==0) return null;
			DataKey[] targets = mainDK.getChildren("TARGET");
			if (targets==null || targets.length==0) return null;
			DataKey sourceDK = sources[0];
			DataKey[] sourcesCoord = sourceDK.getChildren("COORDINATE");
			if (sourcesCoord == null || sourcesCoord.length==0) return null;
			DataKey targetDK = targets[0];
			DataKey[] targetsCoord = targetDK.getChildren("COORDINATE");
			if (targetsCoord == null || targetsCoord.length==0) return null;
			// For example, 4 source and 3 target coordinates return null, since the two lists are
			// paired by position.
			if (sourcesCoord.length != targetsCoord.length) return null;
			Message.print("CreateGeoreferenceFile", 
					"Create georeference object with type '" + type + "' and method '" + method + "'");
			Message.print("CreateGeoreferenceFile", 
					"Number of source coordinate list = " + sourcesCoord.length);
			Message.print("CreateGeoreferenceFile", 
					"Number of target coordinate list = " + targetsCoord.length);
			GeoreferenceObject gro = new GeoreferenceObject(type, method, crs);
			
			for (int i=0; i<sourcesCoord.length; ++i) {
				// dataKeyToCoordinate can return null for an incomplete coordinate, and that null
				// is added as is, so positions stay aligned with the target list.
				gro.addToSourceList(dataKeyToCoordinate(sourcesCoord[i]));
			}
			for (int i=0; i<targetsCoord.length; ++i) {
				gro.addToTargetList(dataKeyToCoordinate(targetsCoord[i]));
			}
			return gro;
		} catch(Exception e) {
			Message.printError("CreateGeoreferenceFile", e, "Get georeference object.");
			return null;
		}
	}
	
	/**
	 * To read a georeference file associated to a 
	 * resource file.
	 * @param resourceFile
	 * @return
	 */
	public static GeoreferenceObject readGeoreferenceFile(File resourceFile) {
		
		if (resourceFile == null) return null;
		try {
			Message.print("CreateGeoreferenceFile", 
					"READ GEOREFERENCE FILE with file = " + resourceFile.getAbsolutePath());
			
			// get the georeference file
			File georeferenceFile = getGeoreferenceFile(resourceFile);
			// A missing georeference file gives null through getGeoreferenceObject's exists check.
			return getGeoreferenceObject(georeferenceFile);
		} catch(Exception e) {
			Message.printError("CreateGeoreferenceFile", e, "Read georeference file.");
			return null;
		}
	}
	
	public static CoordinateTransform getCoordinateTransform(
			GeoreferenceObject object,
			String targetCRS){
		
		if(object==null) return null;
		// A null target CRS returns null here, whereas transformCoordinates would default it to
		// "3395".
		if(targetCRS == null)return null;
		
		CoordinateTransform transform = null;
		try{
			if(is3D(object)){
				// Both lists are reprojected from the stored CRS into targetCRS before fitting, so
				// the fitted transform works in targetCRS coordinates. The METHOD string is handed
				// to Transforms3D.find or Transforms.find to choose how the fit is done.
				Transform3D trans = Transforms3D.find(object.getMethod(), 
						transformCoordinates(object.getSourceList(), object.getCRS(), targetCRS), 
						transformCoordinates(object.getTargetList(), object.getCRS(), targetCRS));
				transform = new CoordinateTransform3D(trans);
			}else{
				AffineTransform trans = Transforms.find(object.getMethod(), 
						transformCoordinates(object.getSourceList(), object.getCRS(), targetCRS), 
						transformCoordinates(object.getTargetList(), object.getCRS(), targetCRS));
				// The 2D result is a java.awt AffineTransform, wrapped as an AffineTransform2D
				// with null as the second argument.
				transform = AffineTransform2D.fromAffineTransform(trans, null);
			}
		}catch(Exception e){
			// Any failure during reprojection or fitting prints the error and returns null instead
			// of a partial transform.
			Message.printError("CreateGeoreferenceFile", e, "Error while get coordinate transform.");
			return null;
		}
		return transform;
	}
	
	private static String getCRSFromDescriptor(ResourceDescriptor des){
		
		String crs = null;
		// Returns the value of the first DataSetCRS operation's property key, or null if the
		// descriptor has none.
		ResourceOperation[] operations = des.getOperations();
		for(ResourceOperation operation:operations){
			if(operation instanceof DataSetCRS){
				DataSetCRS crsOpe = (DataSetCRS)operation;
				DataKey dk = crsOpe.getAllProperties();
				crs = dk.getValue();
				return crs;
			}
		}
		return crs;
	}
	
	public static String getSourceCRS(String datasetPath){
		
		if(datasetPath == null) return null;
		try{
			// read the corresponding ORD file
	        String ordFileName = Files.replaceExtension(datasetPath, "ord");
	        File ordFile = new File(ordFileName);
	        if(!ordFile.exists())return null;
	        ResourceDescriptor des = ResourceDescriptor.read(ordFile.getAbsolutePath());
	        
	        return getCRSFromDescriptor(des);
			
		}catch(Exception e){
			Message.printError("CreateGeoreferenceFile", e, "Error while get source CRS.");
		}
		return null;
	}
	
	public static void transformDataSet(CoordinateTransform transform, 
			String srcDataSetFileName,
			String targetDataSetFileName) throws Exception{
		
		//LOAD dataset
		I_OrbitClient client = OrbitClientFactory.create();
		// Steps run in order: open the source, take its models, copy the file to the target path,
		// open the copy, set the models on it, apply the transform and save. The client is closed
		// in finally even on failure, and exceptions still reach the caller.
		client.open();
		try {
		I_DataSet ds = client.openDataSet(srcDataSetFileName);
		Model[] models = ds.getModels();
		File src = new File(srcDataSetFileName);
		File target = new File(targetDataSetFileName);
		// The models are read before the copy, so the transform below is applied to the copy
		// opened next, not to the source dataset.
		Files.copyFile(src, target, null);
		ds = client.openDataSet(targetDataSetFileName);
		ds.setModels(models, true);
		
		//transform
		TransformDataSet transDs = new TransformDataSet(transform);
		// The change list holds a single TransformDataSet built from the given transform.
		ds.change(DataSetChangeList.fromArray(new DataSetChange[]{transDs}), false);
		ds.save();
		} finally {
			client.close();
		}
		//copy OLG and ORD
		File olg = new File(Files.replaceExtension(srcDataSetFileName, "olg"));
		if(olg.exists()){
			File olg2 = new File(Files.replaceExtension(targetDataSetFileName, "olg"));
			Files.copyFile(olg, olg2, null);
		}
		File ord = new File(Files.replaceExtension(srcDataSetFileName, "ord"));
		if(ord.exists()){
			File ord2 = new File(Files.replaceExtension(targetDataSetFileName, "ord"));
			Files.copyFile(ord, ord2, null);
		}
	}
}
