/*
 * Manages a project's elevation-model folder "dtm", which holds dtm.dem (a properties file that
 * names its raster image) next to a raster, normally dtm.omi. Path helpers build the names, and
 * the lookups try the omi file before the dem file. The property accessors read, change and
 * rewrite the dem properties through Resources. readDEM and readDtmFromRunDirectory check both the
 * dem-file and the raster it names before they build a DEMDataType, which the getDemIntersection
 * overloads use to turn a pixel ray or a coordinate into a 3D point. Other routines list image
 * formats for file selection, build an omi image from original bitmaps, and delete or copy the dtm
 * folder.
 */
package com.torvibex.app.ext.mapping.util.dem;

import com.torvibex.app.orbit.oid.OIDMaker;
import com.torvibex.app.util.imageconvertor.ImageConvertor;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.dem.datatype.DEM;
import com.torvibex.orbitx.dem.datatype.DEMDataType;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.measure2.ViewerMeasurement;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.image.I_ImageWriter;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.WriteOptionsEditor;
import com.torvibex.tool.image.WriteStatus;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.resource.Resources;
import com.torvibex.toolx.image.ext.imageio.IIOWriter;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Collection of routines for handling DEM (digital elevation model). 
 */
public final class DemUtils
{
	/**
	 * Returns the extension without its dot; isDemFile and the file-name builders below add the
	 * dot themselves.
	 */
	public static String getDemExtension()
	{
		return "dem";
	}
	public static String getOmiExtension()
	{
		return "omi";
	}
	public static String getDemDescription()
	{
		return "USGS Digital Elevation Model format";
	}
	public static boolean isDemFile(String fileName)
	{
		// The match is case-sensitive, so "DTM.DEM" gives false, and a null fileName throws
		// NullPointerException.
		if (fileName.endsWith("."+getDemExtension()))
			return true;
		return false;
	}
	public static boolean isOmiFile(String fileName)
	{
		if (fileName.endsWith("."+getOmiExtension()))
			return true;
		return false;
	}
	public static File getDtmDirectory(File projectDir)
	{
		return new File(projectDir,"dtm");
	}
	public static boolean isDtmDirectory(File file)
	{
		// Only the folder's own name is checked, not its parent, so any existing directory named
		// exactly "dtm" matches.
		if (file==null)
			return false;
		if (!file.isDirectory())
			return false;
		String name = file.getName();
		if (name.equals("dtm"))
			return true;
		return false;
	}
	public static boolean hasDtmDirectory(File projectDir)
	{
		File file = getDtmDirectory(projectDir);
		// A plain file named "dtm" in the project folder also gives false.
		if ((!file.exists())||(!file.isDirectory()))
			return false;
		return true;
	}
	public static String getFolderDtm(String folderPrj)
	{
		// Builds the name with the Resources helpers rather than java.io.File, so the result
		// follows the path form those helpers use.
		String basePrj = Resources.getBase(folderPrj);
		String folderDtm = Resources.combine(basePrj,"dtm");
		return folderDtm;
	}
	public static File getDtmFile(File projectDir)
	{
		return new File(projectDir,getDtmFileName());
	}
	public static String getDtmFileName()
	{
		return "dtm."+getDemExtension();
	}
	public static String getFileNameDtmDEM()
	{
		// These relative names use a forward slash and are later prefixed with the project folder
		// plus "/".
		return "dtm/"+getDtmFileName();
	}
	public static String getFileNameDtmOMI()
	{
		return "dtm/dtm."+getOmiExtension();
	}
	public static String getFileNameDtmRASTER(String ext)
	{
		return "dtm/dtm."+ext;
	}
	public static File getOrdFileDtm(String folderPrj)
	{
		// The File is returned whether or not it exists; getCRS checks existence before it uses
		// it.
		return new File(folderPrj+"/dtm/dtm.ord");
	}
	public static boolean hasDtm(String folderPrj)
	{
		String path = null;
		// Uses the same omi-then-dem order as getDtmFile(String), so the two methods agree on
		// whether a dtm is present.
		path = getFileDtmOMI(folderPrj);
		if (path!=null)
			return true;
		path = getFileDtmDEM(folderPrj);
		if (path!=null)
			return true;
		return false;
	}
	public static String getDtmFile(String folderPrj)
	{
		String path = null;
		// When both files exist the omi file wins; for project "/p" with both present,
		// "/p/dtm/dtm.omi" is returned.
		path = getFileDtmOMI(folderPrj);
		if (path!=null)
			return path;
		path = getFileDtmDEM(folderPrj);
		if (path!=null)
			return path;
		return null;
	}
	public static String getFileDtmOMI(String folderPrj)
	{
		String fileOMI = folderPrj+"/"+getFileNameDtmOMI();
		// A null return stands for "absent", and callers such as hasDtm and the property accessors
		// branch on it.
		if (FileSystem.exists(fileOMI)==true)
			return fileOMI;
		return null;
	}
	public static String getFileDtmDEM(String folderPrj)
	{
		String fileDEM = folderPrj+"/"+getFileNameDtmDEM();
		if (FileSystem.exists(fileDEM))
			return fileDEM;
		return null;
	}
	private static String getDtmDemPath(String folderPrj)
	{
		// Same path as getFileDtmDEM but with no existence check, so the setters can create
		// dtm.dem; passing the name through File puts the separators in the platform's form.
		String fileDEM = folderPrj+"/"+getFileNameDtmDEM();
		File file = new File(fileDEM);
		return file.getPath();
	}
	/**
	 * Gets the raster-image of dtm (omi-file).
	 */
	public static File getRasterFile(Properties demProperties, String dems)
	{
		try
		{
			String rasterFileName;
			String rasterPath;
			File rasterFile;
			// The raster name comes from key height.raster.file and is trimmed, then resolved
			// against the folder that holds the dem-file path dems.
			rasterFileName = demProperties.getProperty("height.raster.file","").trim();
			rasterPath = new File(new File(dems).getParent(),rasterFileName).getPath();
			rasterFile = new File(rasterPath);
			if (rasterFile.exists())
				return rasterFile;
			return null;
		}
		catch  (Exception e)
		{
			Message.printError("DemUtils",e,"Error while get raster-file from dem-file");
		}
		return null;
	}
	/**
	 * Sets the raster-image of dtm (omi-file).
	 */
	public static void setRasterFile(Properties demProperties, String dems, String rasterPath, 
			String target)
	{
		try
		{
			// Only the raster's bare file name is stored, because readers resolve it against the
			// folder of the dem-file.
			demProperties.setProperty("height.raster.file",new File(rasterPath).getName());
			Message.print("DemUtils","Copy properties file to target '"+target+"'");
			Resources.setProperties(target,demProperties,"Orbit DEM");
		}
		catch (Exception e)
		{
			Message.printError("DemUtils",e,"Error while set raster-file in dem-file");
		}
	}
	/**
	 * Check if raster-image of dtm (omi-file) has his dem-file.
	 */
	public static boolean hasDem(String rasterPath)
	{
		try
		{
			File demFile;
			Properties demProperties;
			String rasterFileName;
			// The dem-file path is the raster path with its extension swapped; "/p/a.tif" needs
			// "/p/a.dem" whose height.raster.file is exactly "a.tif" (a case-sensitive comparison)
			// for the result to be true.
			demFile = new File(Files.replaceExtension(rasterPath,"dem"));
			if (!demFile.exists())
				return false;
			demProperties = Resources.getProperties(demFile.getPath());
			if (demProperties==null)
				return false;
			rasterFileName = demProperties.getProperty("height.raster.file","").trim();
			if (rasterFileName.equals(new File(rasterPath).getName()))
				return true;
			return false;
		}
		catch  (Exception e)
		{
			Message.printError("DemUtils",e,"Error while check if dem exists");
		}
		return false;
	}
	/**
	 * Reads the DEM belonging to a raster file (the dem-file next to it with the 
	 * same base name). Returns null if the dem-file or its raster file is missing.
	 */
	public static DEMDataType readDEM(File file)
	{
		DEMDataType dataType;
		DataSetLocation dsl;
		Properties properties;
		File demFile;
		File rasterFile;
		String rasterFileNameDEM;
		// dataType stays null until every check has passed, so each early return yields null.
		dataType = null;
		if (file==null)
			return dataType;
		try
		{
			if (file.isDirectory())
				return dataType;
			if (!file.exists())
				return dataType;
			// file may be the raster or the dem-file itself, since swapping the extension of a
			// .dem path leaves the path the same.
			demFile = new File(Files.replaceExtension(file.getAbsolutePath(),"dem"));
			if (!FileSystem.exists(demFile.getAbsolutePath()))
				return dataType;
			Message.print("DemUtils","Read DEM");
			properties = Resources.getProperties(demFile.getAbsolutePath());
			if (properties==null)
				return dataType;
			rasterFileNameDEM = properties.getProperty("height.raster.file",null);
			if (rasterFileNameDEM==null)
				return dataType;
			// The stored raster name is resolved against the given file's folder, which is also
			// the dem-file's folder, because the extension swap keeps the directory.
			rasterFile = new File(file.getParentFile(),rasterFileNameDEM);
			if (!FileSystem.exists(rasterFile.getAbsolutePath()))
				return dataType;
			// The DEMDataType gets the dem-file's location and a fresh empty Properties; the
			// properties read above serve only to check that the raster exists.
			dsl = new DataSetLocation("dem",demFile.getAbsolutePath(),null);
			properties = new Properties();
			dataType = new DEMDataType(dsl,properties);
		}
		catch (Exception e)
		{
			Message.printError("DemUtils",e,"Error while read DEM");
		}
		return dataType;
	}
	/**
	 * Read the DTM if it exists in a run directory. 
	 * @param fileDem run directory
	 * @return DEM datatype if found, or null. 
	 */
	public static DEMDataType readDtmFromRunDirectory(String fileDem)
	{
		DEMDataType dataType;
		DataSetLocation dsl;
		Properties properties;
		String path;
		File file;
		String fileNameDEM;
		String fileNameIMG;
		dataType = null;
		if (fileDem==null)
			return dataType;
		try
		{
			// fileDem is taken as a run directory that must contain the subfolder dtm holding
			// dtm.dem; unlike readDEM, each failed step logs a warning.
			path = fileDem+"/dtm";
			file = new File(path);
			if (!file.isDirectory())
				return dataType;
			Message.print("DemUtils","Read DTM");
			fileNameDEM = path+"/dtm.dem";
			Message.print("DemUtils","Opening DTM file '"+fileNameDEM+"'");
			if (!FileSystem.exists(fileNameDEM))
			{
				Message.printWarning("DemUtils","DEM file '"+fileNameDEM+"' not found");
				return dataType;
			}
			properties = Resources.getProperties(fileNameDEM);
			if (properties==null)
			{
				Message.printWarning("DemUtils","No DEM properties found");
				return dataType;
			}
			fileNameIMG = properties.getProperty("height.raster.file",null);
			if (fileNameIMG==null)
			{
				Message.printWarning("DemUtils","No raster filename found in DEM properties");
			}
			// The raster path is the dtm folder plus the name stored in the dem properties.
			fileNameIMG = path+"/"+fileNameIMG;
			if (!FileSystem.exists(fileNameIMG))
			{
				Message.printWarning("DemUtils","No raster filename '"+fileNameIMG+"' found");
				return dataType;
			}
			Message.print("DemUtils","DEM file '"+fileNameDEM+"' found");
			dsl = new DataSetLocation("dem",fileNameDEM,null);
			properties = new Properties();
			dataType = new DEMDataType(dsl,properties);
		}
		catch (Exception e)
		{
			Message.printError("DemUtils",e,"Error while read DTM");
		}
		return dataType;
	}
	/**
	 * Sets the value to be used if height reference value is "missing". 
	 */
	public static void setMissingSampleValue(String folderPrj, double value)
	{
		try
		{
			// With no dtm.dem yet, a new properties file holding only this key is written;
			// otherwise the existing file is read and rewritten, so its other keys are kept.
			String fileDEM = getFileDtmDEM(folderPrj);
			if (fileDEM==null)
			{
				Properties properties = new Properties();
				// The value is stored through string concatenation, so 1.5 is written as "1.5".
				properties.setProperty("missing.samplevalue",""+value);
				fileDEM = getDtmDemPath(folderPrj); 
				Resources.setProperties(fileDEM,properties,"Orbit DEM");
				return;
			}
			Properties properties = Resources.getProperties(fileDEM);
			// If the existing file can't be read as properties, nothing is written and nothing is
			// logged.
			if (properties==null)
				return;
			properties.setProperty("missing.samplevalue",""+value);
			Resources.setProperties(fileDEM,properties,"Orbit DEM");
		}
		catch  (Exception e)
		{
			Message.printError("DemUtils",e,"Set 'missing sample' value");
		}
	}
	/**
	 * Gets the value to be used if height reference value is "missing". 
	 */
	public static double getMissingSampleValue(String folderPrj, double defaultValue)
	{
		try
		{
			String fileDEM = getFileDtmDEM(folderPrj);
			if (fileDEM==null)
				return defaultValue;
			Properties properties = Resources.getProperties(fileDEM);
			if (properties==null)
				return defaultValue;
			// defaultValue serves both as the default when the key is missing and as the second
			// argument to Numbers.getDouble.
			String str = properties.getProperty("missing.samplevalue",""+defaultValue);
			return Numbers.getDouble(str,defaultValue);
		}
		catch  (Exception e)
		{
			Message.printError("DemUtils",e,"Get 'missing sample' value");
		}
		return defaultValue;
	}
	/**
	 * Sets the value to be used for local height offset. 
	 */
	public static void setLocalHeightOffsetValue(String folderPrj, double value)
	{
		try
		{
			// Follows the same create-or-update pattern as setMissingSampleValue, but for key
			// local.height.offset.
			String fileDEM = getFileDtmDEM(folderPrj);
			if (fileDEM==null)
			{
				Properties properties = new Properties();
				properties.setProperty("local.height.offset",""+value);
				fileDEM = getDtmDemPath(folderPrj);
				Resources.setProperties(fileDEM,properties,"Orbit DEM");
				return;
			}
			Properties properties = Resources.getProperties(fileDEM);
			if (properties==null)
				return;
			properties.setProperty("local.height.offset",""+value);
			Resources.setProperties(fileDEM,properties,"Orbit DEM");
		}
		catch  (Exception e)
		{
			Message.printError("DemUtils",e,"Set 'local height offset' value");
		}
	}
	/**
	 * Gets the value to be used for local height offset. 
	 */
	public static double getLocalHeightOffsetValue(String folderPrj, double defaultValue)
	{
		try
		{
			String fileDEM = getFileDtmDEM(folderPrj);
			if (fileDEM==null)
				return defaultValue;
			Properties properties = Resources.getProperties(fileDEM);
			if (properties==null)
				return defaultValue;
			String str = properties.getProperty("local.height.offset",""+defaultValue);
			return Numbers.getDouble(str,defaultValue);
		}
		catch  (Exception e)
		{
			Message.printError("DemUtils",e,"Get 'local height offset' value");
		}
		return defaultValue;
	}
	/**
	 * Fills properties missing in the given set from the properties of a dem-file.
	 */
	public static void checkDemProperties(Properties cloned, String demfile)
	{
		String val1, val2;
		// A null demfile leaves cloned unchanged; any exception is logged and not thrown.
		if (demfile==null)
			return;
		try
		{
			Properties demProperties = Resources.getProperties(demfile);
			if (demProperties==null)
				return;
			// Checks crs
			val1 = cloned.getProperty("crs");
			if (val1==null)
			{
				val2 = demProperties.getProperty("crs");
				if (val2!=null)
				{
					cloned.setProperty("crs",val2);
				}
			}
			// Checks z.scale
			val1 = cloned.getProperty("z.scale");
			if (val1==null)
			{
				val2 = demProperties.getProperty("z.scale");
				if (val2!=null)
				{
					cloned.setProperty("z.scale",val2);
				}
			}
			// Checks height.value.min
			val1 = cloned.getProperty("height.value.min");
			if (val1==null)
			{
				val2 = demProperties.getProperty("height.value.min");
				if (val2!=null)
				{
					cloned.setProperty("height.value.min",val2);
				}
			}
			// Checks height.value.max
			val1 = cloned.getProperty("height.value.max");
			if (val1==null)
			{
				val2 = demProperties.getProperty("height.value.max");
				if (val2!=null)
				{
					cloned.setProperty("height.value.max",val2);
				}
			}
			// Checks height.ground
			val1 = cloned.getProperty("height.ground");
			if (val1==null)
			{
				val2 = demProperties.getProperty("height.ground");
				if (val2!=null)
				{
					cloned.setProperty("height.ground",val2);
				}
			}
			// Checks missing-sample value
			val1 = cloned.getProperty("missing.samplevalue");
			if (val1==null)
			{
				val2 = demProperties.getProperty("missing.samplevalue");
				if (val2!=null)
				{
					cloned.setProperty("missing.samplevalue",val2);
				}
			}
			// Checks local height offset value
			val1 = cloned.getProperty("local.height.offset");
			if (val1==null)
			{
				val2 = demProperties.getProperty("local.height.offset");
				if (val2!=null)
				{
					cloned.setProperty("local.height.offset",val2);
				}
			}
		}
		catch (Exception e)
		{
			Message.printError("DemUtils",e,"Error while check dem-properties");
		}
	}
	/**
	 * Copies a dem-file and its dem-properties-file (if exist) to other raster-image (omi-file) (target)
	 * @param rasterFileSource
	 * @param rasterFileTarget
	 * @param demCRS if dem-properties don't exist
	 * @param checkProperties to check properties for original height
	 * @param baseDemPropertiesFile proposed base dem source file that contains original properties
	 * @throws Exception
	 */
	public static void copyDemFile(File rasterFileSource, File rasterFileTarget,
		String demCRS, boolean checkProperties, String baseDemPropertiesFile) throws Exception
    {
   		Properties demProperties;
		String rasterDemFileSource;
   		String rasterDemFileTarget;
		// Both dem-file paths come from swapping the raster extensions; for example "/a/img.tif"
		// becomes "/a/img.dem".
		rasterDemFileSource = Files.replaceExtension(rasterFileSource.getPath(),"dem");
		rasterDemFileTarget = Files.replaceExtension(rasterFileTarget.getPath(),"dem");
		// In this branch the source's dem properties (or an empty set) are filled from the base
		// file, pointed at the target raster and written; demCRS is not used here.
		if (checkProperties)
		{
			demProperties = Resources.getProperties(rasterDemFileSource);
			if (demProperties==null)
				demProperties = new Properties();
			checkDemProperties (demProperties, baseDemPropertiesFile);
			demProperties.setProperty("height.raster.file",rasterFileTarget.getName());
			Resources.setProperties(rasterDemFileTarget,demProperties,"Orbit DEM");
		}
		else
		{
			// This branch never reads the source dem-file: an existing target dem keeps its keys
			// except the raster name and crs, which are overwritten.
			File demFileTarget = new File(rasterDemFileTarget);
			if (demFileTarget.exists())
			{
				demProperties = Resources.getProperties(rasterDemFileTarget);
				demProperties.setProperty("height.raster.file",rasterFileTarget.getName());
				demProperties.setProperty("crs",demCRS);
				Message.print("DemUtils","Copy properties file to target '"+rasterDemFileTarget+"'");
				Resources.setProperties(rasterDemFileTarget,demProperties,"Orbit DEM");
			}
			else
			{
				// A new target dem gets defaults: z.scale 1.0, missing sample 0.0, local offset
				// 0.0.
				demProperties = new Properties();
				demProperties.setProperty("height.raster.file",rasterFileTarget.getName());
				demProperties.setProperty("crs",demCRS);
				demProperties.setProperty("z.scale","1.0");
				// Empty strings still count as present, so the checkDemProperties call below keeps
				// them and does not take the base file's values.
				demProperties.setProperty("height.value.min","");
				demProperties.setProperty("height.value.max","");
				demProperties.setProperty("height.ground","");
				demProperties.setProperty("missing.samplevalue","0.0");
				demProperties.setProperty("local.height.offset","0.0");
				checkDemProperties (demProperties, baseDemPropertiesFile);
				Message.print("DemUtils","Copy properties file to target '"+rasterDemFileTarget+"'");
				Resources.setProperties(rasterDemFileTarget,demProperties,"Orbit DEM");
			}
		}
    }
	/**
	 * Gets the coordinate reference system of the dtm or a raster-image for the dtm
	 */
	public static String getCRS(String rasterFile, String folderPrj)
	{
		try
		{
			String crs = null;
			
			// Try to get the crs from given raster-file
			crs = DataSetCRS.getResourceCRS(rasterFile);
			if (crs!=null)
				return crs;
			
			// Try to get the crs from the ord-file of the dtm
			File ordFile = getOrdFileDtm(folderPrj);
			if (!ordFile.exists())
				return null;
			crs = DataSetCRS.getResourceCRS(ordFile.getPath());
			return crs;
		}
		catch  (Exception e)
		{
			Message.printError("DemUtils",e,"Error while get CRS of the ord-file");
		}
		return null;
	}
	/**
	 * Lists all available image formats of the image writers, one per file extension,
	 * sorted by title.
	 */
	private static List<ItemHolder> listImageFormats(boolean readable, boolean writable)
	{
		List<I_ImageWriter> list;
		I_ImageWriter[] writerArray;
		I_ImageWriter w_temp = null;
		I_ImageWriter w;
		
		list = new ArrayList<I_ImageWriter>();
		
		// Make a list of all available writers
		
		// Force IIOWriter at end of list
		
		writerArray = ImageWriteManager.getAllWriters();
		// Writers are listed in manager order, except that a writer whose class is IIOWriter is
		// moved to the end; if several match, only the last one is kept.
		for (int i=0; i<writerArray.length; i++)
		{
			w = writerArray[i];
			if (w.getClass().getName().equals(IIOWriter.class.getName()))
				w_temp = w;
			else
				list.add(w);
		}
		if (w_temp!=null)
			list.add(w_temp);
		
		final List<ItemHolder> list_unique_ext;
		final Map<String,Boolean> ht_unique_ext;
		ImageFormat[] formatArray; 
		ImageFormat format;
		String ext;
		
		list_unique_ext = new ArrayList<ItemHolder>();
		ht_unique_ext = new HashMap<String,Boolean>();
		for (I_ImageWriter w0 : list)
		{
			w = w0;
			formatArray = w.getFormats();
			for (int i=0; i<formatArray.length; i++)
			{
				format = formatArray[i];
				format.isMultiResolution();
				format.isMultiResolution();
					
				// Extensions are lowercased, so "TIF" and "tif" count as one entry.
				ext = format.getFileExtension().toLowerCase();
				// The first writer that offers an extension supplies its format, so moving
				// IIOWriter last gives the other writers priority for shared extensions.
				if (!(ht_unique_ext.containsKey(ext)))
				{
					list_unique_ext.add(new ItemHolder(format,ext.toLowerCase()));
					ht_unique_ext.put(ext,Boolean.TRUE);
				}
			}
		}
		// Entries are sorted by ItemHolder title with String.compareTo, which orders by case.
		Collections.sort(
			list_unique_ext, 
			new Comparator<ItemHolder>()
				{
					@Override
					public int compare(ItemHolder ds1, ItemHolder ds2) 
					{
						return ds1.getTitle().compareTo(ds2.getTitle());
					}
				});
		return list_unique_ext;
	}
	/**
	 * Select a dtm-file as dem- or image-file and returns pathname of that file.
	 */
	public static String getDtmFile(Component comp)
	{
		String dtm;
		List<ItemHolder> im_fmt_list;
		int i;
		List<String> list_exts;
		List<String> list_ftypes;
		ItemHolder tmp;
		ImageFormat im_fmt;
		// The extension and description lists stay index-aligned: the dem entry comes first at
		// index 0, then each image format in sorted order.
		im_fmt_list = listImageFormats(true,true);
		list_exts = new ArrayList<String>();
		list_exts.add(DemUtils.getDemExtension());
		list_ftypes = new ArrayList<String>();
		list_ftypes.add(DemUtils.getDemDescription());
		for (i=0; i<im_fmt_list.size(); i++)
		{
			tmp = im_fmt_list.get(i);
			im_fmt = (ImageFormat)tmp.getObject();
			list_exts.add(im_fmt.getFileExtension());
			list_ftypes.add(im_fmt.getName());
		}
		dtm = FileSelection.selectReadFile(
				null,
				comp,
				null,
				list_exts.toArray(new String[0]),
				list_ftypes.toArray(new String[0]));
		// A cancelled dialog (null) and a blank path both come back as null.
		if (dtm==null)
			return null;
		if (dtm.trim().length()==0)
			return null;
		return dtm;
	}
	/**
	 * Checks if a image-file can be used for dtm or not.
	 */
	public static boolean checkRasterFile(String file)
	{
		int i;
		ItemHolder tmp;
		ImageFormat im_fmt;
		List<ItemHolder> im_fmt_list;
		im_fmt_list = listImageFormats(true,true);
		for (i=0; i<im_fmt_list.size(); i++)
		{
			tmp = im_fmt_list.get(i);
			im_fmt = (ImageFormat)tmp.getObject();
			// Matches by plain suffix with no dot and is case-sensitive, comparing against the
			// extension exactly as the format reports it.
			if (file.endsWith(im_fmt.getFileExtension()))
				return true;
		}
		return false;
	}
	public static Properties getOMIWriteOptions()
	{
		Properties prop;
		prop = null;
		I_ImageWriter w0;
		WriteOptionsEditor woe;
		// A writer is looked up from a placeholder name with the omi extension, and its options
		// editor supplies the write properties.
		w0 = ImageWriteManager.createWriter("dummy."+DemUtils.getOmiExtension());
		if (w0!=null)
		{
			woe = w0.getWriteOptionsEditor(DemUtils.getOmiExtension());
			if (woe!=null)
			{
				woe.getComponent();
				prop = woe.getProperties();
			}
		}
		// The fallback holds only type=omi, the same minimal set makeOMI passes to the converter.
		if (prop==null)
		{
			prop = new Properties();
			prop.put("type",DemUtils.getOmiExtension());
		}
		return prop;
	}
	/**
	 * @param demDataType dem datatype of used dem-resource
	 * @param viewer current active viewer
	 * @param x pixel x coordinate
	 * @param y pixel y coordinate
	 * @return coordinate of intersection or null if not exists any dem, viewer or intersection
	 */
	public static ViewerMeasurement getDemIntersection(DEMDataType demDataType, Viewer viewer,
		int x, int y)
	{
		DEM dem;
		ViewerMeasurement vm;
		OPoint3D intersection;
		ViewProjection viewProjection;
		OLine3D intersectionRay;
		Message.print("DemUtils","Checking DEM intersection at ("+x+","+y+")");
		if (demDataType==null)
		{
			Message.printWarning("DemUtils","No DEM datatype available");
			return null;
		}
		dem = demDataType.getDEM();
		if (dem==null)
		{
			Message.printWarning("DemUtils","No DEM available");
			return null;
		}
		if (viewer==null)
		{
			Message.printWarning("DemUtils","No viewer available");
			return null;
		}
		// The pixel becomes a world-space ray through the display projection, and the DEM
		// intersects it in that projection's CRS.
		viewProjection = viewer.getViewComponent().getDisplayViewProjection();
		intersectionRay = OLine3D.create();
		viewProjection.pixelToWorld(x,y,intersectionRay);
		Message.print("DemUtils","Created DEM intersection ray "+intersectionRay+
			" (crs "+viewProjection.getCRS()+")");
		intersection = dem.getRayIntersection(viewProjection.getCRS(),intersectionRay);
		if (intersection==null)
		{
			Message.printWarning("DemUtils","No DEM intersection found");
			return null;
		}
		Message.print("DemUtils","Found DEM intersection "+intersection+
			" (crs "+viewProjection.getCRS()+")");
		// The measurement pairs the viewer and projection with the pixel as a point with z 0.0 and
		// with the 3D hit.
		vm = new ViewerMeasurement(viewer,viewProjection,new OPoint3D(x,y,0.0,false),
			intersection);
		return vm;
	}
	/**
	 * Gets dem intersection at coordinate position.
	 * @param pathDEM path to dem file
	 * @param coordinate
	 * @return new coordinate with the z-value
	 */
	public static CRSCoordinate getDemIntersection(String pathDEM, CRSCoordinate coordinate)
	{
		if (pathDEM==null)
			return null;
		File fileDEM = new File(pathDEM);
		// readDEM accepts either the raster path or the dem path; each call reads the files again.
		DEMDataType dem = DemUtils.readDEM(fileDEM);
		if (dem==null)
			return null;
		return getDemIntersection(dem,coordinate);
	}
	/**
	 * Gets dem intersection at coordinate position.
	 * @param demData dem resource
	 * @param coordinate
	 * @return new coordinate with the z-value
	 */
	public static CRSCoordinate getDemIntersection(DEMDataType demData, CRSCoordinate coordinate)
	{
		if ((demData==null)||(coordinate==null))
			return null;
		DEM dem = demData.getDEM();
		if (dem==null)
			return null;
		Message.print("DemUtils","Checking DEM intersection at "+coordinate);
		// MDouble serves as an output holder that getHeightValue fills; a false status means no
		// height there.
		MDouble height = new MDouble(0.0);
		boolean status = dem.getHeightValue(coordinate,height,true);
		if (!status)
			return null;
		double z = height.doubleValue();
		Message.print("DemUtils","Found DEM intersection with height '"+z+"'");
		Coordinate coord = coordinate.getCoordinate();
		// x and y are kept from the input and z is replaced by the DEM height in the same CRS;
		// (100,200) with height 35.2 gives (100,200,35.2).
		Coord3dDouble coord_xyz = new Coord3dDouble(coord.getX(),coord.getY(),z);
		CRSCoordinate coordCRS = new CRSCoordinate(coordinate.getCRS(),coord_xyz);
		return coordCRS;
	}
	/**
	 * Gets dem intersection at pixel position of a map viewer.
	 * @param pathDEM path to dem file
	 * @param viewer map viewer
	 * @param x pixel x coordinate
	 * @param y pixel y coordinate
	 * @return coordinate of the intersection or null
	 */
	public static CRSCoordinate getDemIntersection(String pathDEM, 
		MapViewer viewer, int x, int y)
	{
		if (pathDEM==null)
			return null;
		File fileDEM = new File(pathDEM);
		DEMDataType dem = DemUtils.readDEM(fileDEM);
		if (dem==null)
			return null;
		return getDemIntersection(dem,viewer,x,y);
	}
	/**
	 * Gets dem intersection at pixel position of a map viewer.
	 * @param demData dem resource
	 * @param viewer map viewer
	 * @param x pixel x coordinate
	 * @param y pixel y coordinate
	 * @return coordinate of the intersection or null
	 */
	public static CRSCoordinate getDemIntersection(DEMDataType demData, 
		MapViewer viewer, int x, int y)
	{
		String crs;
		DEM dem;
		ViewProjection viewProjection;
		OLine3D intersectionRay;
		OPoint3D intersection;
		if ((demData==null)||(viewer==null))
			return null;
		dem = demData.getDEM();
		if (dem==null)
			return null;
		Message.print("DemUtils","Checking DEM intersection at ("+x+","+y+")");
		viewProjection = viewer.getViewComponent().getDisplayViewProjection();
		// Unlike the Viewer overload, the CRS comes from viewer.getViewCRS() rather than the
		// projection, and failures return null without warnings.
		crs = viewer.getViewCRS();
		intersectionRay = OLine3D.create();
		viewProjection.pixelToWorld(x,y,intersectionRay);
		intersection = dem.getRayIntersection(crs,intersectionRay);
		if (intersection==null)
			return null;
		Message.print("DemUtils","Found DEM intersection "+intersection+" (crs "+crs+")");
		return new CRSCoordinate(crs,intersection.getCoordinate());
	}
	/**
	 * Creates a omi-image for a dem from the multiple original bitmaps (original directory).
	 * @throws Exception 
	 */
	public static boolean makeOMI(File projectDir, ProgressMonitor progress) throws Exception 
	{
		WriteStatus ws;
		boolean status;
		File dir, dtmdir, origdir, omifile, oidfile;
		Message.print("DemUtils","Make omi file from multiple image files");
		// Needs project/dtm/original to exist; the images there are listed into images.oid, which
		// is converted into dtm/dtm.omi.
		if ((projectDir==null)||(!projectDir.exists()))
		{
			Message.printError("DemUtils","No project directory!");
			return false;
		}
		dir = projectDir;
		dtmdir = DemUtils.getDtmDirectory(dir);
		if (!dtmdir.exists())
		{
			Message.printError("DemUtils","No dtm directory!");
			return false;
		}
		origdir = new File(dtmdir,"original");
		if (!origdir.exists())
		{
			Message.printError("DemUtils","No original directory!");
			return false;
		}
		omifile = new File(dtmdir,"dtm."+getOmiExtension());
		Message.print("DemUtils","Target omi file : "+omifile.getPath());
		oidfile = new File(origdir,"images.oid");
		// Once OIDMaker has run, images.oid is deleted on every exit path, whether or not the
		// conversion succeeds.
		status = OIDMaker.make(origdir.getAbsolutePath(),oidfile.getPath(),null,null,false);
		if (!status)
		{
			Message.printError("DemUtils","Can't make oid file!");
			oidfile = new File(origdir,"images.oid");
			if (oidfile.exists())
			{
				oidfile.delete();
			}
			return false;
		}
		Properties prop_omi = new Properties();
		prop_omi.put("type",getOmiExtension());
		ws = ImageConvertor.convertImage(oidfile.getPath(),omifile.getPath(),prop_omi,progress);
		// A null WriteStatus means the conversion succeeded; any returned status is treated as
		// failure.
		if (ws!=null)
		{
			Message.printError("DemUtils","Can't make omi file from oid file!");
			oidfile = new File(origdir,"images.oid");
			if (oidfile.exists())
			{
				oidfile.delete();
			}
			return false;
		}
		oidfile = new File(origdir,"images.oid");
		if (oidfile.exists())
		{
			oidfile.delete();
		}
		return true;
	}
	/**
	 * Deletes the dtm-directory (if exists) of a project. 
	 */
	public static void deleteDtmDirectory(File projectDir)
	{
		try
		{
			File dtm_src;
			dtm_src = DemUtils.getDtmDirectory(projectDir);
			// Errors during deletion are logged and not thrown, so callers can't tell whether the
			// folder was removed.
			if (dtm_src.exists())
			{
				Files.deleteFile(dtm_src,true);
			}
		}
		catch (Exception e)
		{
			Message.printError("DemUtils",e,"Error while delete dtm directory.");
		}
	}
	/**
	 * Copies a dtm-directory (if exists) from a project to another project. 
	 */
	public static void copyDtmDirectory(File src, File dest)
	{
		try
		{
			File dtm_src;
			File dtm_dest;
			boolean mkdir;
			dtm_src = DemUtils.getDtmDirectory(src);
			if (dtm_src.exists())
			{
				dtm_dest = DemUtils.getDtmDirectory(dest);
				// mkdir returns false when the target dtm folder already exists or its parent is
				// missing, and in that case nothing is copied.
				mkdir = dtm_dest.mkdir();
				if (mkdir)
				{
					File dem_s;
					File dem_d;
					dem_s = DemUtils.getDtmFile(dtm_src);
					// Only dtm.dem and its same-named siblings with extensions olg, ord, omi and
					// oiw are copied, and only when dtm.dem exists; other files such as the
					// original folder stay behind.
					if (dem_s.exists())
					{
						dem_d = DemUtils.getDtmFile(dtm_dest);
						Files.copyFile(dem_s,dem_d,null);
						File file_s;
						File file_d;
						file_s = new File(Files.replaceExtension(dem_s.getPath(),
							"olg"));
						if (file_s.exists())
						{
							file_d = new File(Files.replaceExtension(dem_d.getPath(),
								"olg"));
							Files.copyFile(file_s,file_d,null);
						}
						file_s = new File(Files.replaceExtension(dem_s.getPath(),
							"ord"));
						if (file_s.exists())
						{
							file_d = new File(Files.replaceExtension(dem_d.getPath(),
								"ord"));
							Files.copyFile(file_s,file_d,null);
						}
						file_s = new File(Files.replaceExtension(dem_s.getPath(),
							"omi"));
						if (file_s.exists())
						{
							file_d = new File(Files.replaceExtension(dem_d.getPath(),
								"omi"));
							Files.copyFile(file_s,file_d,null);
						}
						file_s = new File(Files.replaceExtension(dem_s.getPath(),
							"oiw"));
						if (file_s.exists())
						{
							file_d = new File(Files.replaceExtension(dem_d.getPath(),
								"oiw"));
							Files.copyFile(file_s,file_d,null);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Message.printError("DemUtils",e,"Error while copy dtm directory to new location.");
		}
	}
}
