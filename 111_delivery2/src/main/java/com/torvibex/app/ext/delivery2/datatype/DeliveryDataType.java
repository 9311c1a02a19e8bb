/*
 * Keeps the settings of one delivery in an XML file with a SETTINGS root, alongside in-memory
 * state for the chosen catalog runs or run-groups, the segment run, the fence area, the segment
 * line and the areas of interest. createNewProject or openProject must run first, because they set
 * xmlFile and deliveryDirectory and nearly every instance method reads xmlFile. Each setting has a
 * static reader that parses the whole file anew and returns a fixed default when the element is
 * absent; the instance reader of the same name passes xmlFile to it. Writers parse the file,
 * change elements through setChildText or setChildTextList, and write the whole document back. The
 * orbit client opened in the constructor serves the areas-of-interest calls until closeProject
 * closes it.
 */
package com.torvibex.app.ext.delivery2.datatype;

import com.torvibex.app.ext.delivery2.Delivery2Extension;
import com.torvibex.app.ext.delivery2.control.ControlCenter;
import com.torvibex.app.ext.delivery2.model.OpenDelivery;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.local.LocalProject;
import com.torvibex.app.ext.panorama.publics.IPanoramaExtension;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.tool.ogc.WellKnownText;
import com.torvibex.orbitx.interactive.path3D.areas.AreaGrid;
import com.torvibex.orbitx.interactive.path3D.areas.AreasOfInterest;
import com.torvibex.orbitx.interactive.path3D.model.WKTObject;
import com.torvibex.orbitx.interactive.path3D.path.PathController;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.io.FileMonitor;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The public constants serve twice: they are the literal values createNewProject writes into a new
 * file, and most of them are also the fallbacks the readers return when an element is missing or
 * its text cannot be read.
 */
public final class DeliveryDataType 
{
	/**
	* The name of the extension
	*/	
	public static final String NAME			= "Orbit Delivery";

	/**
	* The user desktop name of the extension
	*/	
	public static final String USERNAME			= "Delivery";

	/**
	* The source type catalog list
	*/	
	public static final String SOURCE_TYPE_CATALOG_LIST		= "CatalogList";
	
	/**
	* The source type segment
	*/	
	public static final String SOURCE_TYPE_SEGMENT			= "Segment";
	
	/**
	* The option type orbit run
	*/		
	public static final String OPTION_TYPE_ORBIT_RUN		= "OrbitRun";
	
	/**
	* The option type export
	*/	
	public static final String OPTION_TYPE_EXPORT			= "Export";
	
	/**
	* The clipping type 'no'
	*/
	public static final String CLIPPING_TYPE_NO			= "no";
	
	/**
	* The clipping type 'fence'
	*/
	public static final String CLIPPING_TYPE_FENCE			= "fence";
	
	/**
	* The clipping type 'dataset'
	*/
	public static final String CLIPPING_TYPE_DATASET		= "dataset";

	/**
	* The ovt vector format
	*/	
	public static final String VECTOR_FORMAT_OVT			= "ovt";		

	/**
	* The image original type copy
	*/	
	public static final String IMAGE_ORIGINAL_TYPE_COPY		= "copy";
	
	/**
	* The image original type move
	*/	
	public static final String IMAGE_ORIGINAL_TYPE_MOVE		= "move";


	/**
	* The image processed type copy
	*/		
	public static final String IMAGE_PROCESSED_TYPE_COPY		= "copy";

	/**
	* The image processed type move
	*/		
	public static final String IMAGE_PROCESSED_TYPE_MOVE		= "move";

	/**
	 * Written into new files as IMAGE_PROCESSED_QUALITY. getImageProcessedQuality returns it when
	 * the element is absent and also passes it to Numbers.getInteger as the fallback.
	 */
	public static final int IMAGE_PROCESSED_QUALITY			= 75;
	
	/**
	 * Plays the same two roles for IMAGE_PROCESSED_PIXELSIZE as the quality constant above: value
	 * in new files and reader fallback.
	 */
	public static final int IMAGE_PROCESSED_PIXELSIZE		= 24;
	
	/**
	 * Value written to and read back from IMAGE_PROCESSED_COMPRESSION; the reader returns the
	 * element text as is, without checking it against this value.
	 */
	public static final String IMAGE_PROCESSED_COMPRESSION		= "average";
	
	/**
	 * Value in new files and reader fallback for IMAGE_PROCESSED_THRESHOLD, handled the same way
	 * as the quality constant.
	 */
	public static final int IMAGE_PROCESSED_THRESHOLD		= 180;
	
	/**
	* The point cloud format OPC
	*/	
	public static final String POINT_CLOUD_FORMAT_OPC		= "opc";	

	/**
	* The point cloud export type nothing
	*/	
	public static final String POINT_CLOUD_TYPE_NOTHING		= "nothing";
	/**
	* The point cloud export type process
	*/	
	public static final String POINT_CLOUD_TYPE_PROCESS		= "process";

	/**
	* The point cloud strip attributes timestamp enabled
	*/
	public static final boolean POINT_CLOUD_STRIP_ATTRIBUTES_TIMESTAMP 	= true;
	
	/**
	* The point cloud strip attributes rgb enabled
	*/	
	public static final boolean POINT_CLOUD_STRIP_ATTRIBUTES_RGB 		= true;
	
	/**
	* The point cloud strip attributes intensity enabled
	*/	
	public static final boolean POINT_CLOUD_STRIP_ATTRIBUTES_INTENSITY 	= true;

	/**
	* The default point cloud filter points parameter
	*/		
	public static final int POINT_CLOUD_FILTER_POINTS		= 1;

	/**
	* The point cloud density parameter
	*/		
	public static final double POINT_CLOUD_DENSITY			= 1;

	/**
	 * Only getStructurePanoramaViewer uses it, to reach the panorama extensions of the delivery
	 * extension.
	 */
	private ControlCenter controlCenter;

	/**
	 * Set by createNewProject and openProject; renameXMLFile puts the renamed file in this
	 * directory.
	 */
	private File deliveryDirectory;
	/**
	 * The settings file behind all instance readers and writers. It stays null until
	 * createNewProject or openProject runs, so those methods must come first.
	 */
	private File xmlFile;
	
	/**
	 * Opened in the constructor and closed in closeProject. If OrbitClientFactory.create throws,
	 * it stays null. It is handed to every AreasOfInterest call except removeAreasOfInterest2.
	 */
	private I_OrbitClient orbitClient;

	/**
	 * Parsed from the fence WKT by setFenceBoundryArea; null when the text is blank or does not
	 * read as a SpatialArea.
	 */
	private SpatialArea fenceBoundryArea;
	
	/**
	 * Always set together with segmentSpatialLineCRS by setSegmentSpatialLine, and both are null
	 * when no line could be built.
	 */
	private SpatialLine segmentSpatialLine;
	private String segmentSpatialLineCRS;
	
	/**
	 * Replaced as a whole by setAreasOfInterest. The same list object is passed to the
	 * AreasOfInterest add and remove calls.
	 */
	private ArrayList<AreaGrid> areasOfInterest;

	/**
	* Names of the catalog runs of this delivery
	*/	
	private ArrayList<String> deliveryRuns;
	
	/**
	* Names of the catalog run-groups of this delivery
	*/
	private ArrayList<String> deliveryRunGroups;
	
	/**
	* List of catalogs declarations (contains the omr-files)
	*/	
	private ArrayList<ProjectDeclaration> catalogRuns;
	
	/**
	* List of catalogs groups (contains omrg-files)
	*/
	private ArrayList<ProjectDeclaration> catalogRunGroups;
	
	/**
	* The segment catalog run
	*/
	private Project segmentRun;
	
	private static boolean initialized = false;

	/**
	 * Starts with empty run and run-group lists and opens an orbit client. A failure while opening
	 * is only logged, so construction never throws for that reason.
	 */
	public DeliveryDataType(ControlCenter controlCenter)
	{
		this.controlCenter = controlCenter;
		
		deliveryRuns = new ArrayList<String>();
		deliveryRunGroups= new ArrayList<String>();
		
		catalogRuns = new ArrayList<ProjectDeclaration>();
		catalogRunGroups = new ArrayList<ProjectDeclaration>();
		
		areasOfInterest = new ArrayList<AreaGrid>();
		try
		{
			orbitClient = OrbitClientFactory.create();
			orbitClient.open();
		}
		catch(Exception e)
		{
			// After this path, orbitClient is null if create failed, or holds an unopened client
			// if only open failed.
			Message.printError("DeliveryDataType", e, "Error while open orbit client");
		}
	}


	/**
	 *	Return the panorama viewer of the source structure
	 * 
	 * @return Panorama viewer object 
	 */
	public final IPanoramaViewer getStructurePanoramaViewer()
	{
		try
		{
			// Reads SOURCE_TYPE from the file on every call. A null xmlFile or a parse error ends
			// in the catch block below, and the method returns null.
			String sourceType = getSourceType();

			IPanoramaViewer ndmi = null;

			// Get mapping resource for types
			if(sourceType.equals(DeliveryDataType.SOURCE_TYPE_CATALOG_LIST))
			{
				String[] runFiles = getRunFiles();

				if(runFiles.length>0)
				{
					// Only the first run file decides the choice; any later ones are ignored here.
					String runFile = runFiles[0];

					IPanoramaExtension[] panoramaExtensions = controlCenter.getDeliveryExtension().getPanoramaExtensions();
					for(int i=0; i<panoramaExtensions.length; i++)
					{
						IPanoramaExtension ext = panoramaExtensions[i];
						IPanoramaViewer panoramaViewer = ext.getPanoramaViewer();
						ProjectDeclaration decla = panoramaViewer.findRun(runFile);
						if (decla != null)
						{
							ndmi = panoramaViewer;
							break;
						}
					}
				}

				// Fallback when no viewer knows the run file, or there are no run files: the first
				// project file is tried the same way, with findProject.
				if(ndmi==null)
				{
					String[] projectFiles = getProjectFiles();
					if(projectFiles.length>0)
					{
						String projectFile = projectFiles[0];

						IPanoramaExtension[] panoramaExtensions = controlCenter.getDeliveryExtension().getPanoramaExtensions();
						for(int i=0; i<panoramaExtensions.length; i++)
						{
							IPanoramaExtension ext = panoramaExtensions[i];
							IPanoramaViewer panoramaViewer = ext.getPanoramaViewer();

							ProjectDeclaration decla = panoramaViewer.findProject(projectFile);
							if (decla != null)
							{
								ndmi = panoramaViewer;
								break;
							}
						}
						}
				}
			}else if(sourceType.equals(DeliveryDataType.SOURCE_TYPE_SEGMENT))
			{
				// Segment source: the segment run file from the settings, skipped when it is blank
				// after trimming.
				String segmentRunFile = getSegmentRunFile();
				if(segmentRunFile.trim().length()!=0)
				{
					IPanoramaExtension[] panoramaExtensions = controlCenter.getDeliveryExtension().getPanoramaExtensions();
					for(int i=0; i<panoramaExtensions.length; i++)
					{
						IPanoramaExtension ext = panoramaExtensions[i];
						IPanoramaViewer panoramaViewer = ext.getPanoramaViewer();
						ProjectDeclaration decla = panoramaViewer.findRun(segmentRunFile);
						if (decla != null)
						{
							ndmi = panoramaViewer;
							break;
						}
					}
				}

				// Last resort for a segment source: the first viewer whose current project type is
				// a LocalProject.
				if(ndmi==null)
				{
					Message.print("DeliveryDataType", "Try to get Mapping Resource from Panorama Viewer");
					IPanoramaExtension[] panoramaExtensions = controlCenter.getDeliveryExtension().getPanoramaExtensions();
					for(int i=0; i<panoramaExtensions.length; i++)
					{
						IPanoramaExtension ext = panoramaExtensions[i];
						IPanoramaViewer panoramaViewer = ext.getPanoramaViewer();
						Project mr = panoramaViewer.getProject();
						if (mr != null && (Object) mr.getType() instanceof LocalProject)
						{
							ndmi = panoramaViewer;
							break;
						}
					}
				}
			}

			// A source type that matches neither constant also reaches this point with ndmi null
			// and is only logged.
			if(ndmi!=null)
			{
				Message.print("DeliveryDataType", "Use structure Panorama Viewer from type : " + ndmi.getMappingDescription());
			}else
			{
				Message.print("DeliveryDataType", "No structure Panorama Viewer available");
			}

			return ndmi;
		}
		catch (Exception e)
		{
			Message.printError("DeliveryDataType", e, "Error while get structure panorama viewer");

		}
		return null;
	}


	public final File getXMLFile()
	{
		return xmlFile;
	}

	// catalog runs and run-groups
	/**
	* Check, if the parameter 'name' is a run in this delivery 
	*/		
	public final boolean isDeliveryRun(String catalogRunName)
	{
		// Matches names exactly, through String.equals on the list elements.
		return deliveryRuns.contains(catalogRunName);
	}
	
	/**
	* Check, if the parameter 'name' is a run-group of this delivery
	*/	
	public final boolean isDeliveryRunGroup(String runGroup)
	{
		return deliveryRunGroups.contains(runGroup);
	}
	
	// catalog runs
	/**
	* Get the list of declarations (project-declaration = omr-file)
	*/	
	public final ProjectDeclaration[] getCatalogRuns()
	{
		// Returns a new array, so changes to the array do not change catalogRuns.
		return catalogRuns.toArray(new ProjectDeclaration[0]);
	}		
	
	public final boolean hasCatalogRuns()
	{
		if(catalogRuns.size()>0)
		{
			return true;
		}		
		return false;		
	}

	/**
	 * Names already present are ignored. A new run empties the run-group lists first, so this
	 * object never holds runs and run-groups at once. For example, with groups A and B held,
	 * adding run R leaves no groups and the runs [R]. catalogRuns and deliveryRuns are kept in
	 * step.
	 */
	public final void addCatalogRun(ProjectDeclaration run)
	{
		if(!isDeliveryRun(run.getName()))
		{
			// Clear catalog run-groups, only one type of catalog run is allowed	
			clearCatalogRunGroups();
			catalogRuns.add(run);
			deliveryRuns.add(run.getName());
		}
	}
	
	/**
	* Remove a run from the delivery
	*/	
	public final void removeCatalogRun(ProjectDeclaration run)
	{
		// Check if this delivery has the run
		String runName = run.getName();

		// Nothing happens unless the name is known. Otherwise the first declaration with that name
		// is removed from catalogRuns, and then the name is removed from deliveryRuns.
		if(isDeliveryRun(runName))
		{
			Message.print("DeliveryDataType", "Remove catalog Mapping Resource '" + runName + "'");

			for(int i=0;i< catalogRuns.size();i++)
			{
				ProjectDeclaration ruIt = catalogRuns.get(i);
				String iterRunName = ruIt.getName();
				if(iterRunName.equals(runName))
				{
					catalogRuns.remove(i);
					break;
				}
			}

			// This is List.remove(Object), so only the first equal name is removed; addCatalogRun
			// never adds a name twice.
			deliveryRuns.remove(runName);
		}
	}

	/**
	* clear the list of catalog declarations
	*/		
	private void clearCatalogRuns()
	{
		// Both lists are cleared together so the name list stays in step with the declarations.
		catalogRuns.clear();
		deliveryRuns.clear();
	}

	// catalog run groups
	/**
	* Get the list of declarations (project-declaration = omrg-file)
	*/	
	public final ProjectDeclaration[] getCatalogRunGroups()
	{
		// Returns a new array, just as getCatalogRuns does.
		return catalogRunGroups.toArray(new ProjectDeclaration[0]);
	}
	
	public final boolean hasCatalogRunGroups()
	{
		if(catalogRunGroups.size()>0)
		{
			return true;
		}		
		return false;		
	}

	/**
	* Add a run-group to the list of run-groups
	*/	
	public final void addCatalogRunGroup(ProjectDeclaration runGroup)
	{
		// Mirror of addCatalogRun. A new run-group clears all catalog runs first, and a duplicate
		// name is ignored without clearing anything.
		if(!isDeliveryRunGroup(runGroup.getName()))
		{
			// Clear catalog runs, only one type of catalog run(group) is allowed		
			clearCatalogRuns();	

			catalogRunGroups.add(runGroup);
			deliveryRunGroups.add(runGroup.getName());
		}
	}
	
	/**
	* Remove a run-group from the delivery
	*/	
	public final void removeCatalogRunGroup(ProjectDeclaration runGroup)
	{
		// Check if this delivery has the run-group
		String runGroupName = runGroup.getName();

		// Removes the first run-group with a matching name from the declaration list, then the
		// name from deliveryRunGroups.
		if(isDeliveryRunGroup(runGroupName))
		{
			Message.print("DeliveryDataType", "Remove catalog run-group '" + runGroupName + "'");

			for(int i=0;i< catalogRunGroups.size();i++)
			{
				ProjectDeclaration rgIt = catalogRunGroups.get(i);
				String iterRunGroupName = rgIt.getName();
				if(iterRunGroupName.equals(runGroupName))
				{
					catalogRunGroups.remove(i);
					break;
				}
			}

			deliveryRunGroups.remove(runGroupName);
		}
	}
	
	/**
	* Clear the run-group list
	*/	
	private void clearCatalogRunGroups()
	{
		catalogRunGroups.clear();
		deliveryRunGroups.clear();
	}
	
	/**
	* Clear the catalog runs as well the catalog run groups	
	*/	
	public final void clearCatalogLists()
	{
		// Empties all four catalog lists, leaving neither runs nor run-groups selected.
		clearCatalogRuns();
		clearCatalogRunGroups();
	}

	// SegmentRun	
	/**
	* Get segment run
	*/	
	public final Project getSegmentRun()
	{
		return segmentRun;
	}

	/**
	* Set the segment run 
	*/	
	public final void setSegmentRun(Project mr)
	{
		segmentRun = mr;
	}

	/**
	* Get the project file of the declaration of the delivery run structure
	*/	
	public final String getRunStructure(Delivery2Extension deliveryExt)
	{
		// Returns null when getDeclarationRunStructure finds no declaration or fails; otherwise
		// returns that declaration's project file.
		ProjectDeclaration deliRunStructure = getDeclarationRunStructure(deliveryExt);

		if(deliRunStructure==null)
		{
			return null;
		}	

		String strucFile = deliRunStructure.getProjectFile();
		return strucFile;
	}

	/**
	 * Picks the declaration that defines the delivery's structure. For a catalog list it is the
	 * first of getRunDeclarations, built from the in-memory lists and not from the file's lists.
	 * For a segment it is the segment run's declaration. Any other source type, an empty selection
	 * or an exception gives null.
	 */
	public final ProjectDeclaration getDeclarationRunStructure(Delivery2Extension deliveryExt)
	{
		try
		{
			String sourceType = getSourceType();
	
			// Get mapping resource for types
			if(sourceType.equals(DeliveryDataType.SOURCE_TYPE_CATALOG_LIST))
			{
				ProjectDeclaration[] rdcls = getRunDeclarations(deliveryExt);
				if(rdcls.length>0)
				{
					return rdcls[0];
				}		
			}else if(sourceType.equals(DeliveryDataType.SOURCE_TYPE_SEGMENT))
			{
				Project srun = getSegmentRun();
				if(srun!=null)
				{
					return srun.getDeclaration();
				}
			}
	
			return null;
		}
		catch (Exception e)
		{
			Message.printError("DeliveryDataType", e, "Error while get declaration of the Mapping Resource structure");
		}
	
		return null;
	}

	public final boolean renameXMLFile(String newName)
	{
		try
		{
			// A null or blank name is rejected before the file system is touched.
			if(newName==null||newName.trim().length()==0)
			{
				return false;
			}
	
			if(!xmlFile.exists())
			{
				return false;
			}
	
			// newName must not carry an extension, since buildXmlPath appends one: "a" becomes
			// "<dir>/a.xml", while "a.xml" would become "<dir>/a.xml.xml".
			String newFilePath = buildXmlPath(deliveryDirectory, newName);
	
			File newFile = new File(newFilePath);
			// An existing target is never overwritten; the method returns false instead.
			if(newFile.exists())
			{
				return false;
			}
			
			// The old path is released before it is copied and deleted.
			FileMonitor.releaseFile(xmlFile.getPath());
	
			Files.copyFile(xmlFile, newFile, null);
			// The rename is a copy followed by a delete. If the delete fails, xmlFile keeps
			// pointing at the old file, the method returns false, and the copy is left in place.
			boolean deleted = xmlFile.delete();
	
			if (deleted)
			{
				xmlFile = newFile;
			}
	
			return deleted;
		}
		catch (Exception e)
		{
			Message.printError("DeliveryDataType", e, "Error while rename xml file");

		}
		return false;
	}

	/**
	 * Joins the directory path, "/" and the name, then adds ".xml": directory "/d" with
	 * "delivery_003" gives "/d/delivery_003.xml".
	 */
	private static String buildXmlPath(File deliveryDir, String fileName)
	{
		String path = deliveryDir.getPath() + "/" + fileName + ".xml";
		return path;
	}

	/**
	 * Errors from close are only logged, so the method returns true in every case; orbitClient is
	 * not set to null.
	 */
	public final boolean closeProject() throws Exception
	{
		try
		{
			if (orbitClient != null)
			{
				orbitClient.close();
			}
		}
		catch(Exception ex)
		{
			Message.printError("DeliveryDataType", ex, "Error while close orbit client");
		}

		return true;
	}
	
	public final boolean deleteProject() throws Exception
	{
		// Runs before the delete because getAreasOfInterestFile derives its path from xmlFile.
		removeAreasOfInterest();

		boolean deleted = false;

		// xmlFile must be set; the result is File.delete's result, so false means the settings
		// file is still there.
		FileMonitor.releaseFile(xmlFile.getPath());

		deleted = xmlFile.delete();

		return deleted;
	}

	public final boolean createNewProject(File directory) throws Exception
	{
		// The directory is stored before any check, so it stays set even when the method later
		// returns false.
		deliveryDirectory = directory;

		File file = deliveryDirectory;

		// /////////////////////////////////////////////////////
		// Get new xml name number
		// /////////////////////////////////////////////////////
		// Read files inside delivery directory
		File[] fileList = file.listFiles();
		// File.listFiles returns null when the path is not a directory or cannot be read.
		if(fileList==null)
		{
			Message.printError("DeliveryDataType", "Can't read delivery directory!");
			return false;
		}
		// Sorted by path, so the zero-padded numbers are scanned in ascending order.
		Arrays.sort(fileList);

		int lastNumber = 0;

		// Only regular files named delivery_<positive number>.xml count. Other files are skipped
		// and do not end the series. Each accepted number must be exactly lastNumber + 1, and the
		// first that is not stops the scan. Files are taken in sorted order. With delivery_001,
		// delivery_002 and delivery_005, lastNumber ends at 2 and the new file is delivery_003.
		for(int i=0; i<fileList.length; i++)
		{
			File itFile = fileList[i];
			
			// Dont read in folders
			if(itFile.isDirectory())
			{
				continue;
			}
			
			String extension = Files.getExtension(itFile.getPath());
			
			if(!extension.equalsIgnoreCase("xml"))
			{
				continue;
			}

			// Get path parts of the current file
			String[] pathParts = Files.split3(itFile.getPath());
			
			// Get the name of the current file without extension
			String root = pathParts[1];
			
			// Must start with 'delivery_'
			if(!root.startsWith("delivery_"))
			{
				continue;
			}
			
			// Because root starts with "delivery_", the first underscore is at index 8 and cutname
			// is everything after it. "delivery_012" gives "012", which reads as 12.
			int index = root.indexOf("_");
			String cutname = root.substring(index + 1, root.length());
			
			// Text that does not read as a number yields -1 here and is skipped below, as are zero
			// and negative numbers.
			int number = Numbers.getInteger(cutname, -1);
			
			if(number<=0)
			{
				continue;
			}
			
			// Check if there is still no gap between the newest index and the currently evaluated index
			// Must start at 1 -> lastIndex must be 0
			int expectLastIndex = number - 1;
			// A number equal to the previous one also stops the scan. With delivery_001.xml and
			// delivery_1.xml, sorting puts "delivery_001" first and sets lastNumber to 1; then
			// delivery_1 gives 1, expectLastIndex 0 differs from 1, and the scan breaks.
			if(expectLastIndex==lastNumber)
			{
				if(number > lastNumber)
				{
					lastNumber = number;
				}
			}else
			{
				// No series exists -> stop
				break;
			}
		}

		
		String newName = null;
		// With no matching files, lastNumber stays 0 and the first delivery is number 1.
		int newNumber = lastNumber + 1;
		
		// New xml full file name  
		File xmlF = null;

		// Check if number exceed the limit
		if(newNumber==1000)
		{
			xmlF = null;
		}else
		{
			// Pads the number to three digits: 7 becomes delivery_007, 42 becomes delivery_042 and
			// 123 stays delivery_123. Zero-padded names make the sorted scan match numeric order.
			if(newNumber>=100)
			{
				newName = "delivery_" + newNumber;
			}else 
			{
				if(newNumber>=10)
				{
					newName = "delivery_0" + newNumber;
				}else
				{
					newName = "delivery_00" + newNumber;
				}
			}

			String path = buildXmlPath(file, newName);
			xmlF = new File(path);
		}

		// /////////////////////////////////////////////////////

		xmlFile = xmlF;

		// The name can still be taken, for example by a directory named delivery_002.xml, which
		// the scan skipped. xmlFile is already assigned at this point even when false is returned.
		if (xmlFile == null || xmlFile.exists())
		{
			Message.printError(
				"DeliveryDataType", "Can't get new xml file!"
			);			
			return false;
		}

		// createNewFile also returns false if the file appeared between the exists check and this
		// call.
		if (!xmlFile.createNewFile())
		{
			Message.printError(
				"DeliveryDataType", "Can't create new xml file!"
			);
			return false;
		}

		
		DocumentBuilderFactory dbFactory = XMLDocuments.newDocumentBuilderFactory();
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.newDocument();

		// Root element : settings
		Element rootElement = doc.createElement("SETTINGS");
		doc.appendChild(rootElement);

		// /////////////////////////////////////////////////////////////////////////////
		Element elem;
		
		// Every default becomes a direct child of SETTINGS. setChildText and the readers later
		// find these elements by tag name, so each name must appear exactly once.
		elem = doc.getDocumentElement();
		appendTextElement(doc, elem, "PROCESS_DONE", "false");

		elem = doc.getDocumentElement();
		// CREATED_DATE and MODIFIED_DATE hold Date.toString text; setValuesInXMLFile later
		// refreshes only MODIFIED_DATE.
		appendTextElement(doc, elem, "CREATED_DATE", (new Date()).toString());

		elem = doc.getDocumentElement();
		appendTextElement(doc, elem, "MODIFIED_DATE", (new Date()).toString());
			
		elem = doc.getDocumentElement();	
		appendTextElement(doc, elem, "SOURCE_TYPE", DeliveryDataType.SOURCE_TYPE_CATALOG_LIST);

		elem = doc.getDocumentElement();
		appendTextElement(doc, elem, "SOURCE_CATALOG_USE_CLIPPING", DeliveryDataType.CLIPPING_TYPE_NO);

		elem = doc.getDocumentElement();
		appendTextElement(doc, elem, "SOURCE_CATALOG_FENCE_BOUNDRY", "");

		elem = doc.getDocumentElement();
		appendTextElement(doc, elem, "SOURCE_CATALOG_FENCE_BOUNDRY_CRS", "");
		
		elem = doc.getDocumentElement();
		// Only the empty container is created. setChildTextList fills it later and does nothing if
		// the container is missing, so the file lists depend on this element existing.
		appendEmptyElement(doc, elem, "SOURCE_CATALOG_PROJECT_FILES", "SOURCE_CATALOG_PROJECT_FILE", new String[0]);
	
		elem = doc.getDocumentElement();
		appendEmptyElement(doc, elem, "SOURCE_CATALOG_RUN_FILES", "SOURCE_CATALOG_RUN_FILE", new String[0]);
		
		elem = doc.getDocumentElement();
		appendTextElement(doc, elem, "SOURCE_SEGMENT_PATH", "");
		
		elem = doc.getDocumentElement();
		appendTextElement(doc, elem, "SOURCE_SEGMENT_PATH_CRS", "");
		
		elem = doc.getDocumentElement();
		appendTextElement(doc, elem, "SOURCE_SEGMENT_START_TIME", "");

		elem = doc.getDocumentElement();
		appendTextElement(doc, elem, "SOURCE_SEGMENT_STOP_TIME", "");

		elem = doc.getDocumentElement();
		appendTextElement(doc, elem, "SOURCE_SEGMENT_RUN", "");

		elem = doc.getDocumentElement();
		appendTextElement(doc, elem, "TARGET_NAME", "");

		elem = doc.getDocumentElement();
		appendTextElement(doc, elem, "TARGET_LOCATION", "");

		elem = doc.getDocumentElement();
		appendTextElement(doc, elem, "OPTION_TYPE", DeliveryDataType.OPTION_TYPE_ORBIT_RUN);

		elem = doc.getDocumentElement();
		appendTextElement(doc, elem, "VECTOR_FORMAT", DeliveryDataType.VECTOR_FORMAT_OVT);

		elem = doc.getDocumentElement();
		appendTextElement(doc, elem, "IMAGE_ORIGINAL", "false");

		elem = doc.getDocumentElement();
		appendTextElement(doc, elem, "IMAGE_ORIGINAL_TYPE", DeliveryDataType.IMAGE_ORIGINAL_TYPE_COPY);

		elem = doc.getDocumentElement();
		// A new file sets IMAGE_PROCESSED to true, while getImageProcessed falls back to false
		// when the element is missing.
		appendTextElement(doc, elem, "IMAGE_PROCESSED", "true");

		elem = doc.getDocumentElement();
		appendTextElement(doc, elem, "IMAGE_PROCESSED_TYPE", DeliveryDataType.IMAGE_PROCESSED_TYPE_COPY);

		elem = doc.getDocumentElement();
		appendTextElement(doc, elem, "IMAGE_OPTIMIZE", "false");

		elem = doc.getDocumentElement();
		appendTextElement(doc, elem, "IMAGE_PROCESSED_BLURRING", "false");

		elem = doc.getDocumentElement();
		appendTextElement(doc, elem, "IMAGE_PROCESSED_QUALITY", IMAGE_PROCESSED_QUALITY + "");
		
		elem = doc.getDocumentElement();
		appendTextElement(doc, elem, "IMAGE_PROCESSED_PIXELSIZE", IMAGE_PROCESSED_PIXELSIZE + "");
		
		elem = doc.getDocumentElement();
		appendTextElement(doc, elem, "IMAGE_PROCESSED_COMPRESSION", IMAGE_PROCESSED_COMPRESSION + "");
		
		elem = doc.getDocumentElement();
		appendTextElement(doc, elem, "IMAGE_PROCESSED_THRESHOLD", IMAGE_PROCESSED_THRESHOLD + "");
		
		elem = doc.getDocumentElement();
		appendTextElement(doc, elem, "POINT_CLOUD_FORMAT", DeliveryDataType.POINT_CLOUD_FORMAT_OPC);
		
		elem = doc.getDocumentElement();
		// A new file sets the point cloud type to "process", while getPointCloudType falls back to
		// "nothing" when the element is missing.
		appendTextElement(doc, elem, "POINT_CLOUD_TYPE", DeliveryDataType.POINT_CLOUD_TYPE_PROCESS);
		
		elem = doc.getDocumentElement();
		appendTextElement(doc, elem, "POINT_CLOUD_STRIP_ATTRIBUTES_TIMESTAMP", DeliveryDataType.POINT_CLOUD_STRIP_ATTRIBUTES_TIMESTAMP + "");
		
		elem = doc.getDocumentElement();
		appendTextElement(doc, elem, "POINT_CLOUD_STRIP_ATTRIBUTES_RGB", DeliveryDataType.POINT_CLOUD_STRIP_ATTRIBUTES_RGB + "");
		
		elem = doc.getDocumentElement();
		appendTextElement(doc, elem, "POINT_CLOUD_STRIP_ATTRIBUTES_INTENSITY", DeliveryDataType.POINT_CLOUD_STRIP_ATTRIBUTES_INTENSITY + "");
		
		elem = doc.getDocumentElement();
		appendTextElement(doc, elem, "POINT_CLOUD_FILTER_POINTS", DeliveryDataType.POINT_CLOUD_FILTER_POINTS + "");

		elem = doc.getDocumentElement();
		// The double is written by string concatenation, so 1 becomes "1.0".
		appendTextElement(doc, elem, "POINT_CLOUD_DENSITY", DeliveryDataType.POINT_CLOUD_DENSITY + "");

		elem = doc.getDocumentElement();
		appendTextElement(doc, elem, "CREATE_IMAGE_SUB_DIRS", false + "");		

		// /////////////////////////////////////////////////////////////////////////////

		String path = xmlFile.getPath();

		// The document is written only after every default element is in place, replacing the
		// empty file made by createNewFile.
		XMLDocuments.writeDocument(doc, path, false);

		return true;
	}

	/**
	 * Both fields are assigned before the extension check, so they stay set even when false is
	 * returned. The file is neither required to exist nor parsed here.
	 */
	public final boolean openProject(File deliveryDir, File xmlFile) throws Exception
	{
		deliveryDirectory = deliveryDir;
		this.xmlFile = xmlFile;

		if(!Files.hasExtension(this.xmlFile.getPath(), "xml"))
		{
			return false;
		}

		return true;
	}
	
	/**
	 * Lists every regular file with an xml extension, not only files named delivery_*, in the
	 * order listFiles gives, which java.io.File does not specify. A null or missing directory, an
	 * unreadable listing or an exception all give an empty list.
	 */
	public final static ArrayList<OpenDelivery> getXmlFilesInDeliveryDirectory(File ddFile)
	{
		ArrayList<OpenDelivery> result =new ArrayList<OpenDelivery>();
		
		if(ddFile==null||! ddFile.exists())
		{
			return result;
		}
		
		try
		{
			File[] files = ddFile.listFiles();  
			
			if(files==null)
			{
				return result;
			}
			
			for(int i=0; i<files.length; i++)
			{
				File f = files[i];

				boolean isFile = f.isFile();

				if(isFile)
				{
					if(Files.hasExtension(f.getPath(), "xml"))
					{
						OpenDelivery oDeli = new OpenDelivery(f);
						result.add(oDeli);						
					}
				}
			}
		}
		catch (Exception e)
		{
			Message.printError("DeliveryDataType", e, "Error while get xml-files of the delivery-directory");
		}

		return result;
	}
	
	/**
	 * Parses the whole file on each call and normalizes the root, so adjacent text nodes merge
	 * before getTextContent reads them.
	 */
	private static Document parseDocument(File xmlFile) throws Exception
	{
		DocumentBuilderFactory dbFactory = XMLDocuments.newDocumentBuilderFactory();
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(xmlFile);
		doc.getDocumentElement().normalize();
		
		return doc;
	}
	
	private static void appendTextElement(Document doc, Element rootElement, String nodeName, String value)
	{
		Element tmpEl = doc.createElement(nodeName);
		tmpEl.appendChild(doc.createTextNode(value));
		rootElement.appendChild(tmpEl);		
	}

	/**
	 * Creates only the element named nodeName and appends it to rootElement; it has no children.
	 */
	private static void appendEmptyElement(Document doc, Element rootElement, String nodeName, String childName, String[] children)
	{
		Element tmpEl = doc.createElement(nodeName);
		rootElement.appendChild(tmpEl);		
	}
	
	/**
	 * getElementsByTagName searches all descendants, not only direct children. No match, or more
	 * than one, is logged as an error and yields null, so the readers return their defaults in
	 * both cases.
	 */
	private static Element getSingleChildElement(Element elem, String name)
	{
		NodeList elList = elem.getElementsByTagName(name);
		if(elList.getLength()!=1)
		{
			Message.printError("DeliveryDataType", "Lookup element " + elem + " does not have the single child '" + name + "' (but " + elList.getLength() + " times)");
			return null;
		}
		
		return (Element) elList.item(0);
	}

	/**
	 * When the lookup returns null, either because the element is missing or because the name
	 * occurs more than once, a new element with the value is appended to elem. Otherwise
	 * setTextContent replaces all of the child's content with one text node.
	 */
	private static void setChildText(Document doc, Element elem, String name, String value)
	{
		Element child = getSingleChildElement(elem, name);
		if(child==null)
		{
			Element newElem = doc.createElement(name);
			newElem.appendChild(doc.createTextNode(value));
			elem.appendChild(newElem);
		} else
		{
			child.setTextContent(value);
		}
	}

	/**
	 * Removes only Element children, going into each one first; whitespace and other text nodes
	 * directly under elem stay.
	 */
	private static void removeChildElements(Node elem)
	{
		NodeList elList= elem.getChildNodes();
		
		int length = elList.getLength();
		// Iterate backwards, the node list is live and shrinks on removal
		for (int i = length - 1; i >= 0; i--) 
		{
			Node child = elList.item(i);
			if(child instanceof Element)
			{
				if(child.hasChildNodes())
				{
					removeChildElements(child);
				}
				
				elem.removeChild(child);
			}
		}	
	}
	
	/**
	 * A missing or duplicated container means the list is left unchanged without an error.
	 * Otherwise all of its old entries are replaced by one elementName child per value, in array
	 * order. values must not be null, because its length is read.
	 */
	private static void setChildTextList(Document doc, Element elem, String name, String elementName, String[] values)
	{
		Element parent = getSingleChildElement(elem, name);
		
		if(parent==null)
		{
			return;
		}

		removeChildElements(parent);

		for(int i = 0; i < values.length; i++)
		{
			String curVal = values[i];
			
			Element current = doc.createElement(elementName);
			current.appendChild(doc.createTextNode(curVal));
			parent.appendChild(current);
		}
	}
	
	/**
	 * Returns null when the file does not exist or the element is not unique. Parse errors
	 * propagate to the caller.
	 */
	private static Element getElementFromFile(File xmlFile, String elem) throws Exception
	{
		if(!xmlFile.exists())
		{
			return null;
		}

		Document doc = parseDocument(xmlFile);
		Element elRoot = doc.getDocumentElement();		
		Element fendEl = getSingleChildElement(elRoot, elem);

		return fendEl;
	}

	public final void clearSegmentPath()
	{
		try
		{
			// A missing file leaves both the file and the in-memory segment line unchanged.
			if(!xmlFile.exists())
			{
				return;
			}

			// Get the root element
			Document doc = parseDocument(xmlFile);
			Element elRoot = doc.getDocumentElement();
			
			setChildText(doc, elRoot, "SOURCE_SEGMENT_PATH", "");
			setChildText(doc, elRoot, "SOURCE_SEGMENT_PATH_CRS", "");
			
			// The in-memory line and CRS are cleared before the write, so if writing throws,
			// memory is cleared and the file is not.
			setSegmentSpatialLine(null, null);
			
			setChildText(doc, elRoot, "SOURCE_SEGMENT_START_TIME", "");
			setChildText(doc, elRoot, "SOURCE_SEGMENT_STOP_TIME", "");
			
			XMLDocuments.writeDocument(doc, xmlFile.getPath(), false);
		}
		catch(Exception ex)
		{
			Message.printError("DeliveryDataType", ex, "Error while clear segment path paramaters");
		}
	}

	/**
	 * Rewrites every setting in one pass: parse, change each element, write once at the end. Any
	 * exception from parsing or writing propagates, and nothing is written before that final step.
	 */
	public final void setValuesInXMLFile(
		String sourceType,
		String useClipping,
		String fenceBoundry,
		String fenceBoundryCRS,
		String[] projectFiles,
		String[] runFiles,
		WKTObject wtkObject,
		String segmentPathCRS,
		String segmentRunFile,				
		String targetName,
		String targetLocation,
		String optionType,
		String vectorFormat,
		boolean imageOriginal,
		String imageOriginalType,
		boolean imageProcessed,
		String imageProcessedType,
		boolean imageOptimize,
		boolean imageProcessedBlurring,
		int imageProcessedQuality,
		int imageProcessedPixelsize,
		String imageProcessedCompression,
		int imageProcessedThreshold,
		String pointCloudFormat,
		String pointCloudType,
		boolean pcSATimestamp,
		boolean pcSARGB,
		boolean pcSAIntensity,
		int pcFilterPoints,
		double pcDensity,
		boolean createImageSubDirs
	) throws Exception{

		Message.print("DeliveryDataType", "Set new values for xml-file : " + xmlFile.getName());
	
		// A missing file is only logged; neither the file nor the fence or segment state in memory
		// is changed.
		if(!xmlFile.exists())
		{
			Message.printError("DeliveryDataType", "xml-file '"+ xmlFile.getName() + "' not exists");
			return;
		}
		
		Document doc = parseDocument(xmlFile);

		// Get the root element
		Element rootEl = doc.getDocumentElement();
		
		// MODIFIED_DATE is refreshed on every call; CREATED_DATE is never touched.
		setChildText(doc,rootEl, "MODIFIED_DATE", (new Date()).toString());

		setChildText(doc,rootEl, "SOURCE_TYPE", sourceType);

		setChildText(doc,rootEl, "SOURCE_CATALOG_USE_CLIPPING", useClipping);
		
		// With a null fence, the fence boundary, its CRS and fenceBoundryArea all keep their
		// previous values. An empty string does pass this check and clears them.
		if(fenceBoundry != null) {
		
			setChildText(doc,rootEl, "SOURCE_CATALOG_FENCE_BOUNDRY", fenceBoundry);

			// The in-memory area is updated here, before the file is written, so it already
			// reflects the new WKT if the write later fails.
			setFenceBoundryArea(fenceBoundry);
			
			setChildText(doc,rootEl, "SOURCE_CATALOG_FENCE_BOUNDRY_CRS", fenceBoundryCRS);
		
		}
		// Both file lists are always replaced. An empty array clears the list, and a missing
		// container leaves it unchanged.
		setChildTextList(doc,rootEl, "SOURCE_CATALOG_PROJECT_FILES", "SOURCE_CATALOG_PROJECT_FILE", projectFiles);

		setChildTextList(doc,rootEl, "SOURCE_CATALOG_RUN_FILES", "SOURCE_CATALOG_RUN_FILE", runFiles);
		
		// With a null WKT object, the segment path, CRS, times and in-memory line all keep their
		// previous values; clearSegmentPath is the way to empty them.
		if(wtkObject!=null)
		{
			String WKTPath = wtkObject.getWKT();

			setChildText(doc,rootEl, "SOURCE_SEGMENT_PATH", WKTPath);
			
			setChildText(doc,rootEl, "SOURCE_SEGMENT_PATH_CRS", segmentPathCRS);

			setSegmentSpatialLine(WKTPath, segmentPathCRS);
			
			// The start and stop times are stored as the decimal text of the GPS times, and
			// getSegmentStartTime and getSegmentStopTime read them back as doubles.
			setChildText(doc,rootEl, "SOURCE_SEGMENT_START_TIME", wtkObject.getStartGPSTime()+"");
			
			setChildText(doc,rootEl, "SOURCE_SEGMENT_STOP_TIME", wtkObject.getEndGPSTime()+"");
		}
		
		// Everything from here on is written on every call, whatever the source type.
		setChildText(doc,rootEl, "SOURCE_SEGMENT_RUN", segmentRunFile);		
			
		setChildText(doc,rootEl, "TARGET_NAME", targetName);

		setChildText(doc,rootEl, "TARGET_LOCATION", targetLocation);

		setChildText(doc,rootEl, "OPTION_TYPE", optionType);

		setChildText(doc,rootEl, "VECTOR_FORMAT", vectorFormat);

		setChildText(doc,rootEl, "IMAGE_ORIGINAL", imageOriginal + "");

		setChildText(doc,rootEl, "IMAGE_ORIGINAL_TYPE", imageOriginalType);

		setChildText(doc,rootEl, "IMAGE_PROCESSED", imageProcessed + "");		

		setChildText(doc,rootEl, "IMAGE_PROCESSED_TYPE", imageProcessedType);

		setChildText(doc,rootEl, "IMAGE_OPTIMIZE", imageOptimize + "");		

		setChildText(doc,rootEl, "IMAGE_PROCESSED_BLURRING", imageProcessedBlurring + "");		

		setChildText(doc,rootEl, "IMAGE_PROCESSED_QUALITY", imageProcessedQuality + "");

		setChildText(doc,rootEl, "IMAGE_PROCESSED_PIXELSIZE", imageProcessedPixelsize + "");

		setChildText(doc,rootEl, "IMAGE_PROCESSED_COMPRESSION", imageProcessedCompression);	
		
		setChildText(doc,rootEl, "IMAGE_PROCESSED_THRESHOLD", imageProcessedThreshold + "");	

		setChildText(doc,rootEl, "POINT_CLOUD_FORMAT", pointCloudFormat);

		setChildText(doc,rootEl, "POINT_CLOUD_TYPE", pointCloudType);

		setChildText(doc,rootEl, "POINT_CLOUD_STRIP_ATTRIBUTES_TIMESTAMP", pcSATimestamp + "");

		setChildText(doc,rootEl, "POINT_CLOUD_STRIP_ATTRIBUTES_RGB", pcSARGB + "");

		setChildText(doc,rootEl, "POINT_CLOUD_STRIP_ATTRIBUTES_INTENSITY", pcSAIntensity + "");
		
		setChildText(doc,rootEl, "POINT_CLOUD_FILTER_POINTS", pcFilterPoints + "");
		
		setChildText(doc,rootEl, "POINT_CLOUD_DENSITY", pcDensity + "");
		
		setChildText(doc,rootEl, "CREATE_IMAGE_SUB_DIRS", createImageSubDirs + "");


		// output to xml file
		XMLDocuments.writeDocument(doc, xmlFile.getPath(), false);
	}
	
	public final void setProcessDone() throws Exception
	{
		setProcessDone(xmlFile);
	}
	
	// static
	public static void setProcessDone(File xmlFile) throws Exception
	{
		if(!xmlFile.exists())
		{
			return;
		}
		
		Document doc = parseDocument(xmlFile);
		Element rootEl = doc.getDocumentElement();
		setChildText(doc, rootEl, "PROCESS_DONE", "true");
		XMLDocuments.writeDocument(doc, xmlFile.getPath(), false);		
	}

	/**
	 * false when the file or the element is missing; otherwise the text goes through
	 * Numbers.getBoolean with false as the fallback.
	 */
	public final boolean isProcessDone() throws Exception
	{
		Element el = getElementFromFile(xmlFile, "PROCESS_DONE");
		if(el==null)
		{
			return false;
		}
		
		return Numbers.getBoolean(el.getTextContent(), false);
	}
	
	public final String getSourceType() throws Exception
	{
		return getSourceType(xmlFile);
	}

	/**
	 * A missing file or element means a catalog list. The text is returned untrimmed, and callers
	 * compare it with String.equals.
	 */
	public static String getSourceType(File xmlFile) throws Exception
	{
		Element el = getElementFromFile(xmlFile, "SOURCE_TYPE");
		if (el == null)
		{
			return DeliveryDataType.SOURCE_TYPE_CATALOG_LIST;
		}
		return el.getTextContent();
	}	

	public final boolean getUseFence() throws Exception
	{
		return getUseFence(xmlFile);
	}	

	/**
	 * true only when the clipping text is exactly "fence". Because getUseClipping falls back to
	 * "no", a missing element gives false.
	 */
	public static boolean getUseFence(File xmlFile) throws Exception
	{
		String clipping = getUseClipping(xmlFile);
		return clipping.equals(DeliveryDataType.CLIPPING_TYPE_FENCE);
	}

	public final boolean getUseDataset() throws Exception
	{
		return getUseDataset(xmlFile);
	}	

	/**
	 * true only for exactly "dataset", the same way getUseFence works.
	 */
	public static boolean getUseDataset(File xmlFile) throws Exception
	{
		String clipping = getUseClipping(xmlFile);
		return clipping.equals(DeliveryDataType.CLIPPING_TYPE_DATASET);
	}

	public final String getUseClipping() throws Exception
	{
		return getUseClipping(xmlFile);
	}

	public static String getUseClipping(File xmlFile) throws Exception
	{
		Element el = getElementFromFile(xmlFile, "SOURCE_CATALOG_USE_CLIPPING");
		if (el == null)
		{
			return DeliveryDataType.CLIPPING_TYPE_NO;
		}
		return el.getTextContent();
	}
	
	public final String getFenceBoundry() throws Exception
	{
		return getFenceBoundry(xmlFile);
	}	

	/**
	 * Returns the raw WKT text, or an empty string when it is missing; setFenceBoundryArea turns
	 * it into a geometry.
	 */
	public static String getFenceBoundry(File xmlFile) throws Exception
	{
		Element el = getElementFromFile(xmlFile, "SOURCE_CATALOG_FENCE_BOUNDRY");
		if (el == null)
		{
			return "";
		}
		return el.getTextContent();
	}
	
	public final String getFenceBoundryCRS() throws Exception
	{
		return getFenceBoundryCRS(xmlFile);
	}	

	public static String getFenceBoundryCRS(File xmlFile) throws Exception
	{
		Element el = getElementFromFile(xmlFile, "SOURCE_CATALOG_FENCE_BOUNDRY_CRS");
		if (el == null)
		{
			return "";
		}
		return el.getTextContent();
	}	

	public final String[] getProjectFiles() throws Exception
	{
		return getProjectFiles(xmlFile);
	}
	
	/**
	 * Entries are returned in document order, untrimmed. A missing container or no entries both
	 * give an empty array, never null.
	 */
	public static String[] getProjectFiles(File xmlFile) throws Exception
	{
		Element el = getElementFromFile(xmlFile, "SOURCE_CATALOG_PROJECT_FILES");
		if (el == null)
		{
			return new String[0];
		}
		
		NodeList elsl = el.getElementsByTagName("SOURCE_CATALOG_PROJECT_FILE");
		
		if(elsl==null || elsl.getLength()==0)
		{
			return new String[0];
		}
		
		String[] value = new String[elsl.getLength()];

		for (int i = 0; i < elsl.getLength(); i++) 
		{
			Element curEl = (Element) elsl.item(i);
			value[i] = curEl.getTextContent();
		}	
		
		return value;
	}

	public final String[] getRunFiles() throws Exception
	{
		return getRunFiles(xmlFile);
	}

	/**
	 * Same lookup as getProjectFiles, for the run-file list.
	 */
	public static String[] getRunFiles(File xmlFile) throws Exception
	{
		Element el = getElementFromFile(xmlFile, "SOURCE_CATALOG_RUN_FILES");
		if (el == null)
		{
			return new String[0];
		}
		
		NodeList elsl = el.getElementsByTagName("SOURCE_CATALOG_RUN_FILE");
		
		if(elsl==null || elsl.getLength()==0)
		{
			return new String[0];
		}
		
		String[] value = new String[elsl.getLength()];
		
		for (int i = 0; i < elsl.getLength(); i++) 
		{
			Element curEl = (Element) elsl.item(i);
			value[i] = curEl.getTextContent();
		}		
		
		return value;
	}
	
	public final String getSegmentPath() throws Exception
	{
		return getSegmentPath(xmlFile);
	}	

	/**
	 * Returns the stored WKT of the segment path, or an empty string when the element is missing.
	 */
	public static String getSegmentPath(File xmlFile) throws Exception
	{
		Element el = getElementFromFile(xmlFile, "SOURCE_SEGMENT_PATH");
		if (el == null)
		{
			return "";
		}
		return el.getTextContent();
	}

	public final String getSegmentPathCRS() throws Exception
	{
		return getSegmentPathCRS(xmlFile);
	}	

	public static String getSegmentPathCRS(File xmlFile) throws Exception
	{
		Element el = getElementFromFile(xmlFile, "SOURCE_SEGMENT_PATH_CRS");
		if (el == null)
		{
			return "";
		}
		return el.getTextContent();
	}

	public final double getSegmentStartTime() throws Exception
	{
		return getSegmentStartTime(xmlFile);
	}	

	/**
	 * 0 when the element is missing, and also the fallback passed to Numbers.getDouble for
	 * unreadable text.
	 */
	public static double getSegmentStartTime(File xmlFile) throws Exception
	{
		Element el = getElementFromFile(xmlFile, "SOURCE_SEGMENT_START_TIME");
		if (el == null)
		{
			return 0;
		}
		return Numbers.getDouble(el.getTextContent(), 0);
	}

	public final double getSegmentStopTime() throws Exception
	{
		return getSegmentStopTime(xmlFile);
	}		

	public static double getSegmentStopTime(File xmlFile) throws Exception
	{
		Element el = getElementFromFile(xmlFile, "SOURCE_SEGMENT_STOP_TIME");
		if (el == null)
		{
			return 0;
		}
		return Numbers.getDouble(el.getTextContent(), 0);
	}
	
	public final String getSegmentRunFile() throws Exception
	{
		return getSegmentRunFile(xmlFile);
	}

	/**
	 * Returns the run file that getStructurePanoramaViewer looks up for segment sources; an empty
	 * string means none.
	 */
	public static String getSegmentRunFile(File xmlFile) throws Exception
	{
		Element el = getElementFromFile(xmlFile, "SOURCE_SEGMENT_RUN");
		if (el == null)
		{
			return "";
		}
		return el.getTextContent();
	}	

	public final String getTargetName() throws Exception
	{
		return getTargetName(xmlFile);
	}	

	public static String getTargetName(File xmlFile) throws Exception
	{
		Element el = getElementFromFile(xmlFile, "TARGET_NAME");
		if (el == null)
		{
			return "";
		}
		return el.getTextContent();
	}

	public final String getTargetLocation() throws Exception
	{
		return getTargetLocation(xmlFile);
	}

	public static String getTargetLocation(File xmlFile) throws Exception
	{
		Element el = getElementFromFile(xmlFile, "TARGET_LOCATION");
		if (el == null)
		{
			return "";
		}
		return el.getTextContent();
	}

	/**
	 * Joins TARGET_LOCATION as the parent with TARGET_NAME as the child: "/out" and "D1" give
	 * "/out/D1". Each call parses the file twice. With an empty location, File(String, String)
	 * resolves the name against a system-dependent default directory.
	 */
	public final File getTargetDirectory() throws Exception
	{
		String targetLocation = getTargetLocation();
		String targetName = getTargetName();

		File tarLocFile = new File(targetLocation, targetName);

		return tarLocFile;
	}	

	public static File getTargetDirectory(File xmlFile) throws Exception
	{
		String targetLocation = getTargetLocation(xmlFile);
		String targetName = getTargetName(xmlFile);

		File tarLocFile = new File(targetLocation, targetName);

		return tarLocFile;
	}
	
	/**
	 * Same join, but the directory name is area.getRunName(targetName) instead of the plain target
	 * name.
	 */
	public final File getTargetDirectoryByAreaDataset(AreaGrid area) throws Exception
	{
		String targetLocation = getTargetLocation();
		String targetName = getTargetName();

		targetName = area.getRunName(targetName);

		File tarLocFile = new File(targetLocation, targetName);

		return tarLocFile;
	}	

	public static File getTargetDirectoryByAreaDataset(File xmlFile, AreaGrid area) throws Exception
	{
		String targetLocation = getTargetLocation(xmlFile);
		String targetName = getTargetName(xmlFile);
	
		targetName = area.getRunName(targetName);
	
		File tarLocFile = new File(targetLocation, targetName);
	
		return tarLocFile;
	}

	public final String getOptionType() throws Exception
	{
		return getOptionType(xmlFile);
	}	

	/**
	 * Falls back to the orbit-run option when the element is missing; any other text is returned
	 * unchecked.
	 */
	public static String getOptionType(File xmlFile) throws Exception
	{
		Element el = getElementFromFile(xmlFile, "OPTION_TYPE");
		if (el == null)
		{
			return DeliveryDataType.OPTION_TYPE_ORBIT_RUN;
		}
		return el.getTextContent();
	}

	public final String getVectorFormat() throws Exception
	{
		return getVectorFormat(xmlFile);
	}

	public static String getVectorFormat(File xmlFile) throws Exception
	{
		Element el = getElementFromFile(xmlFile, "VECTOR_FORMAT");
		if (el == null)
		{
			return DeliveryDataType.VECTOR_FORMAT_OVT;
		}
		return el.getTextContent();
	}

	public final boolean getImageOriginal() throws Exception
	{
		return getImageOriginal(xmlFile);
	}		

	/**
	 * Boolean settings are read through Numbers.getBoolean with the same value used when the
	 * element is missing, so absent and unreadable text give the same result.
	 */
	public static boolean getImageOriginal(File xmlFile) throws Exception
	{
		Element el = getElementFromFile(xmlFile, "IMAGE_ORIGINAL");
		if (el == null)
		{
			return false;
		}
		
		return Numbers.getBoolean(el.getTextContent(), false);
	}

	public final String getImageOriginalType() throws Exception
	{
		return getImageOriginalType(xmlFile);
	}		

	public static String getImageOriginalType(File xmlFile) throws Exception
	{
		Element el = getElementFromFile(xmlFile, "IMAGE_ORIGINAL_TYPE");
		if (el == null)
		{
			return DeliveryDataType.IMAGE_ORIGINAL_TYPE_COPY;
		}
		return el.getTextContent();
	}	

	public final boolean getImageProcessed() throws Exception
	{
		return getImageProcessed(xmlFile);
	}

	public static boolean getImageProcessed(File xmlFile) throws Exception
	{
		Element el = getElementFromFile(xmlFile, "IMAGE_PROCESSED");
		if (el == null)
		{
			return false;
		}
		
		return Numbers.getBoolean(el.getTextContent(), false);
	}		

	public final String getImageProcessedType() throws Exception
	{
		return getImageProcessedType(xmlFile);
	}

	public static String getImageProcessedType(File xmlFile) throws Exception
	{
		Element el = getElementFromFile(xmlFile, "IMAGE_PROCESSED_TYPE");
		if (el == null)
		{
			return DeliveryDataType.IMAGE_PROCESSED_TYPE_COPY;
		}
		return el.getTextContent();
	}

	
	public final boolean getImageOptimize() throws Exception
	{
		return getImageOptimize(xmlFile);
	}

	public static boolean getImageOptimize(File xmlFile) throws Exception
	{
		Element el = getElementFromFile(xmlFile, "IMAGE_OPTIMIZE");
		if (el == null)
		{
			return false;
		}
		
		return Numbers.getBoolean(el.getTextContent(), false);
	}		
	
	public final boolean getImageProcessedBlurring() throws Exception
	{
		return getImageProcessedBlurring(xmlFile);
	}

	public static boolean getImageProcessedBlurring(File xmlFile) throws Exception
	{
		Element el = getElementFromFile(xmlFile, "IMAGE_PROCESSED_BLURRING");
		if (el == null)
		{
			return false;
		}
		
		return Numbers.getBoolean(el.getTextContent(), false);
	}		
	
	public final int getImageProcessedQuality() throws Exception
	{
		return getImageProcessedQuality(xmlFile);
	}	

	/**
	 * Integer settings use their constant both when the element is missing and as the
	 * Numbers.getInteger fallback.
	 */
	public static int getImageProcessedQuality(File xmlFile) throws Exception
	{
		Element el = getElementFromFile(xmlFile, "IMAGE_PROCESSED_QUALITY");
		if (el == null)
		{
			return IMAGE_PROCESSED_QUALITY;
		}
		return Numbers.getInteger(el.getTextContent(),  IMAGE_PROCESSED_QUALITY);
	}
	
	public final int getImageProcessedPixelsize() throws Exception
	{
		return getImageProcessedPixelsize(xmlFile);
	}	

	public static int getImageProcessedPixelsize(File xmlFile) throws Exception
	{
		Element el = getElementFromFile(xmlFile, "IMAGE_PROCESSED_PIXELSIZE");
		if (el == null)
		{
			return IMAGE_PROCESSED_PIXELSIZE;
		}
		return Numbers.getInteger(el.getTextContent(),  IMAGE_PROCESSED_PIXELSIZE);
	}
	
	public final String getImageProcessedCompression() throws Exception
	{
		return getImageProcessedCompression(xmlFile);
	}	

	public static String getImageProcessedCompression(File xmlFile) throws Exception
	{
		Element el = getElementFromFile(xmlFile, "IMAGE_PROCESSED_COMPRESSION");
		if (el == null)
		{
			return IMAGE_PROCESSED_COMPRESSION;
		}
		return el.getTextContent();
	}
	
	public final int getImageProcessedThreshold() throws Exception
	{
		return getImageProcessedThreshold(xmlFile);
	}	

	public static int getImageProcessedThreshold(File xmlFile) throws Exception
	{
		Element el = getElementFromFile(xmlFile, "IMAGE_PROCESSED_THRESHOLD");
		if (el == null)
		{
			return IMAGE_PROCESSED_THRESHOLD;
		}
		return Numbers.getInteger(el.getTextContent(), IMAGE_PROCESSED_THRESHOLD);
	}
	
	public final String getPointCloudFormat() throws Exception
	{
		return getPointCloudFormat(xmlFile);
	}
	
	public static String getPointCloudFormat(File xmlFile) throws Exception
	{
		Element el = getElementFromFile(xmlFile, "POINT_CLOUD_FORMAT");
		if (el == null)
		{
			return POINT_CLOUD_FORMAT_OPC;
		}
		return el.getTextContent();
	}
	
	public final String getPointCloudType() throws Exception
	{
		return getPointCloudType(xmlFile);
	}	

	/**
	 * The fallback "nothing" differs from the "process" that createNewProject writes, so only a
	 * file without this element reads as "nothing".
	 */
	public static String getPointCloudType(File xmlFile) throws Exception
	{
		Element el = getElementFromFile(xmlFile, "POINT_CLOUD_TYPE");
		if (el == null)
		{
			return POINT_CLOUD_TYPE_NOTHING;
		}
		return el.getTextContent();
	}

	public final boolean getPointCloudStripAttributesTimestamp() throws Exception
	{
		return getPointCloudStripAttributesTimestamp(xmlFile);
	}

	/**
	 * Each strip-attribute reader uses its constant, true, both when the element is missing and as
	 * the parse fallback.
	 */
	public static boolean getPointCloudStripAttributesTimestamp(File xmlFile) throws Exception
	{
		Element el = getElementFromFile(xmlFile, "POINT_CLOUD_STRIP_ATTRIBUTES_TIMESTAMP");
		if (el == null)
		{
			return POINT_CLOUD_STRIP_ATTRIBUTES_TIMESTAMP;
		}
		return Numbers.getBoolean(el.getTextContent(), POINT_CLOUD_STRIP_ATTRIBUTES_TIMESTAMP);
	}		
	
	public final boolean getPointCloudStripAttributesRGB() throws Exception
	{
		return getPointCloudStripAttributesRGB(xmlFile);
	}

	public static boolean getPointCloudStripAttributesRGB(File xmlFile) throws Exception
	{
		Element el = getElementFromFile(xmlFile, "POINT_CLOUD_STRIP_ATTRIBUTES_RGB");
		if (el == null)
		{
			return POINT_CLOUD_STRIP_ATTRIBUTES_RGB;
		}
		return Numbers.getBoolean(el.getTextContent(), POINT_CLOUD_STRIP_ATTRIBUTES_RGB);
	}		
	
	public final boolean getPointCloudStripAttributesIntensity() throws Exception
	{
		return getPointCloudStripAttributesIntensity(xmlFile);
	}

	public static boolean getPointCloudStripAttributesIntensity(File xmlFile) throws Exception
	{
		Element el = getElementFromFile(xmlFile, "POINT_CLOUD_STRIP_ATTRIBUTES_INTENSITY");
		if (el == null)
		{
			return POINT_CLOUD_STRIP_ATTRIBUTES_INTENSITY;
		}
		return Numbers.getBoolean(el.getTextContent(), POINT_CLOUD_STRIP_ATTRIBUTES_INTENSITY);
	}		
	
	public final int getPointCloudFilterPoints() throws Exception
	{
		return getPointCloudFilterPoints(xmlFile);
	}	

	public static int getPointCloudFilterPoints(File xmlFile) throws Exception
	{
		Element el = getElementFromFile(xmlFile, "POINT_CLOUD_FILTER_POINTS");
		if (el == null)
		{
			return POINT_CLOUD_FILTER_POINTS;
		}
		return Numbers.getInteger(el.getTextContent(), POINT_CLOUD_FILTER_POINTS);
	}
	
	public final double getPointCloudDensity() throws Exception
	{
		return getPointCloudDensity(xmlFile);
	}	

	/**
	 * Read back from text such as "1.0"; the constant is used when the element is missing or the
	 * text cannot be read.
	 */
	public static double getPointCloudDensity(File xmlFile) throws Exception
	{
		Element el = getElementFromFile(xmlFile, "POINT_CLOUD_DENSITY");
		if (el == null)
		{
			return POINT_CLOUD_DENSITY;
		}
		return Numbers.getDouble(el.getTextContent(), POINT_CLOUD_DENSITY);
	}	
	
	public final boolean getCreateImageSubDirs() throws Exception
	{
		return getCreateImageSubDirs(xmlFile);
	}		

	public static boolean getCreateImageSubDirs(File xmlFile) throws Exception
	{
		Element el = getElementFromFile(xmlFile, "CREATE_IMAGE_SUB_DIRS");
		if (el == null)
		{
			return false;
		}
		
		return Numbers.getBoolean(el.getTextContent(), false);
	}	

	/**
	 * Return only the path of the xml-file
	 */	
	public final String getRecentFileName()
	{
		// Returns the path as stored in xmlFile, which must already be set.
		return xmlFile.getPath();
	}	

	/**
	 * Compares plain path strings, with no canonical form: "dir/./a.xml" and "dir/a.xml" count as
	 * different. Wrapping the argument in a File only applies java.io.File's own pathname
	 * normalization.
	 */
	public final boolean sameXMLFile(String fileToCompare)
	{
		String objPath = xmlFile.getPath();
			
		String threePath = new File(fileToCompare).getPath();
			
		return objPath.equals(threePath);
	}	

	/**
	 * Compares plain path strings in the same way; relative and absolute forms of one file do not
	 * match.
	 */
	public final boolean sameXMLFile(File fileToCompare)
	{
		String objPath = xmlFile.getPath();
			
		String threePath = fileToCompare.getPath();
			
		return objPath.equals(threePath);
	}	

	/**
	 * Extract the name from the given xml-file (delivery)
	 * 
	 * @return the name of the xml-file, without folder path and extension
	 */	
	public final String getName()
	{
		return getFileName(xmlFile.getPath());	
	}
	
	/**
	 * Extract the name from the given xml-file (delivery)
	 * 
	 * @param xmlFilePath the path to the xml-file
	 * @return the name of the xml-file, without folder path and extension
	 */	
	public final static String getFileName(String xmlFilePath)
	{
		// Takes part 1 of Files.split3, the same part createNewProject reads as the file name
		// without extension.
		String name = "";

		// Get path parts of the current file
		String[] pathParts = Files.split3(xmlFilePath);

		// Get the name of the current file without extension
		name = pathParts[1];
		
		return name;
	}	

	/**
	* Get geometry fence boundry area
	* 
	* @return spatial area
	*/
	public final SpatialArea getFenceBoundryArea()
	{
		return fenceBoundryArea;
	}

	/**
	 * Blank text, unreadable WKT or a geometry that is not a SpatialArea, such as a line, all set
	 * the area to null instead of keeping the old one.
	 */
	public final void setFenceBoundryArea(String wkt)
	{
		if(wkt==null||wkt.trim().length()==0)
		{
			fenceBoundryArea = null;
			return;
		}
		
		SpatialObject IGeometry = WellKnownText.readObject(wkt);
		if(IGeometry==null||!(IGeometry instanceof SpatialArea))
		{
			fenceBoundryArea = null;
			return;
		}
		
		fenceBoundryArea = (SpatialArea) IGeometry;	
	}
	
	/**
	* Get spatial line from wkt-object
	* @return spatial line
	*/
	public final SpatialLine getSegmentSpatialLine()
	{
		return segmentSpatialLine;
	}
	
	/**
	* Get segment spatial line crs
	* @return spatial line crs
	*/
	public final String getSegmentSpatialLineCRS()
	{
		return segmentSpatialLineCRS;
	}

	/**
	* 	Set segment path
	* 
	* 	@param path the wkt of the segment path
	* 	@param crs the crs of the segment path
	*/
	public final void setSegmentSpatialLine(String path, String crs)
	{
		if(path==null||path.trim().length()==0)
		{
			segmentSpatialLine = null;
			segmentSpatialLineCRS = null;
			return;
		}

		SpatialLine line = PathController.getSpatialObjectFromWKT(path);
		if(line!=null)
		{
			segmentSpatialLine = line;
			segmentSpatialLineCRS = crs;
		}else
		{
			segmentSpatialLine = null;
			segmentSpatialLineCRS = null;
		}
	}

	// Areas of interest
	public final File getAreasOfInterestFile()
	{
		// The path is derived from xmlFile, so it changes after renameXMLFile.
		return AreasOfInterest.getAreasOfInterestFileWithXml(xmlFile);
	}

	public final boolean hasAreasOfInterest()
	{
		if(getNumberOfAreasOfInterest()>0)
		{
			return true;
		}
		
		return false;
	}
	
	public final int getNumberOfAreasOfInterest()
	{
		return areasOfInterest.size();		
	}
	
	public final ArrayList<AreaGrid> getAreasOfInterest()
	{
		return areasOfInterest;
	}

	/**
	 * Uses its own client, opened for this single read and closed right after, so it works without
	 * an instance and does not touch the instance's client.
	 */
	public static ArrayList<AreaGrid> getAreasGrid(File xmlFile) throws Exception
	{
		I_OrbitClient orbitClient = OrbitClientFactory.create();
		orbitClient.open();
		ArrayList<AreaGrid> areasOfInterest = AreasOfInterest.getAreasGrid(orbitClient, xmlFile);
		orbitClient.close();
	
		return areasOfInterest;
	}	
	
	public final void setAreasOfInterest()
	{
		 // Replaces the list object, so a list obtained earlier from getAreasOfInterest no longer
		 // reflects this instance.
		 ArrayList<AreaGrid> areas = AreasOfInterest.getAreasGrid(orbitClient, xmlFile);
		 areasOfInterest = areas;
	}
	
	public final void removeAreasOfInterest()
	{
		// Passes the current list and the areas file derived from xmlFile.
		AreasOfInterest.removeAreasOfInterest2(getAreasOfInterestFile(), areasOfInterest);
	}
	
	// File
	public final String addAreasOfInterest(File f)
	{
		// Remove the current areas of interest before adding new ones
		removeAreasOfInterest();
		
		String message;
		
		message = AreasOfInterest.checkAreasOfInterest(orbitClient, f);
		// A non-null message from the check is returned as is and nothing is added.
		if(message!=null)
		{
			return message;
		}
		
		// The result is whatever addAreasOfInterest2 returns, passed straight through.
		message = AreasOfInterest.addAreasOfInterest2(orbitClient, getAreasOfInterestFile(), f, areasOfInterest);

		return message;
	}
	
	// Object List
	public final String addAreasOfInterest(ObjectList oList)
	{
		// Remove the current areas of interest before adding new ones
		removeAreasOfInterest();
		
		String message;
		
		// Unlike the file version, this check gets only the object list and not the orbit client.
		message = AreasOfInterest.checkAreasOfInterest(oList);
		if(message!=null)
		{
			return message;
		}
		
		message = AreasOfInterest.addAreasOfInterest2(orbitClient, getAreasOfInterestFile(), oList, areasOfInterest);

		return message;		
	}	
	
	public final CRSSpatialBounds getBoundsAreasOfInterest()
	{
		// The bounds are read from the areas file through the instance client, not computed from
		// the in-memory list.
		return AreasOfInterest.getBoundsAreasOfInterest(orbitClient, getAreasOfInterestFile());
	}	
	
	/**
	 * Works from the in-memory selection, not the file. Runs are used as they are; otherwise each
	 * run-group is expanded through ControlCenter.getRunDeclarations and the results are joined in
	 * group order, keeping any duplicates. With neither selection, the result is an empty array.
	 */
	public final ProjectDeclaration[] getRunDeclarations(Delivery2Extension deliveryExt)
	{
		if(hasCatalogRuns())
		{
			return getCatalogRuns();
		}else 
		{
			if(hasCatalogRunGroups())
			{
				ProjectDeclaration[] ipan = getCatalogRunGroups();			
				ArrayList<ProjectDeclaration> vect = new ArrayList<ProjectDeclaration>();
				
				for(int i=0; i<ipan.length; i++)
				{
					ProjectDeclaration pan = ipan[i];
					ProjectDeclaration[] mrs = ControlCenter.getRunDeclarations(deliveryExt, pan);
					for(int j=0; j<mrs.length; j++)
					{
						ProjectDeclaration mr = mrs[j];
						vect.add(mr);
					}
				}
				
				ProjectDeclaration[] outDeclarations = vect.toArray(new ProjectDeclaration[0]);				
				return outDeclarations;
			}	
		}	
		
		return new ProjectDeclaration[0];
	}

	public final String[] getOmrFiles(Delivery2Extension deliveryExt)
	{
		// Maps each declaration to its project file, in the same order and with the same length as
		// getRunDeclarations.
		ProjectDeclaration[] decarations = getRunDeclarations(deliveryExt);
		String[] nOmrFiles = new String[decarations.length];
		
		for(int i=0; i<decarations.length; i++)
		{
			ProjectDeclaration decl = decarations[i];
			String omr = decl.getProjectFile();
			nOmrFiles[i] = omr;
		}
		
		return nOmrFiles;
	}

	/**
	 * Works from the file's lists. Project files take precedence and are read as run-groups; each
	 * group found is expanded into its runs' declarations. Run files are used only when there are
	 * no project files at all. Entries the extension cannot resolve are skipped, so the result can
	 * be shorter than the list.
	 */
	public static ProjectDeclaration[] getRunDeclarations(Delivery2Extension deliveryExt, File xmlFile) throws Exception
	{
		// Read the run-groups or runs from the xml delivery
		String[] projectFiles = getProjectFiles(xmlFile);
		
		// The order here differs from getStructurePanoramaViewer, which tries run files before
		// project files.
		if(projectFiles.length!=0)
		{
			ProjectDeclaration[] outRunDecl;

			ArrayList<ProjectDeclaration> vect = new ArrayList<ProjectDeclaration>();
			for(int i=0; i<projectFiles.length; i++)
			{
				String projectFile = projectFiles[i];
				
				// A project file that is not a known run-group adds nothing; an empty result still
				// leaves the run-file list unread.
				ProjectDeclaration decla = deliveryExt.findRunGroup(projectFile);
				if(decla==null)
				{
					continue;
				}

				Project[] mrs = deliveryExt.getRuns(decla);

				if(mrs.length>0)
				{
					for(int j=0; j<mrs.length; j++)
					{
						Project mr = mrs[j];
						ProjectDeclaration d = mr.getDeclaration();
						vect.add(d);
					}
				}
			}

			outRunDecl = vect.toArray(new ProjectDeclaration[0]);	

			return outRunDecl;
		}else
		{
			String[] runFiles = getRunFiles(xmlFile);
			if(runFiles.length!=0)
			{
				ProjectDeclaration[] outRunDecl;
				
				ArrayList<ProjectDeclaration> vect = new ArrayList<ProjectDeclaration>();

				for(int i=0; i<runFiles.length; i++)
				{
					String runFile = runFiles[i];
					
					ProjectDeclaration decl = deliveryExt.findRun(runFile);
					if(decl==null)
					{
						continue;
					}
					
					vect.add(decl);
				}

				outRunDecl = vect.toArray(new ProjectDeclaration[0]);

				return outRunDecl;
			}
		}	

		return new ProjectDeclaration[0];		
	}
	
	public static String[] getOmrFiles(Delivery2Extension deliveryExt, File xmlFile) throws Exception
	{
		// File-based twin of the instance getOmrFiles: one project file per resolved declaration,
		// in the same order.
		ProjectDeclaration[] decarations = getRunDeclarations(deliveryExt, xmlFile);
		String[] nOmrFiles = new String[decarations.length];

		for(int i=0; i<decarations.length; i++)
		{
			ProjectDeclaration decl = decarations[i];
			String omr = decl.getProjectFile();
			nOmrFiles[i] = omr;
		}

		return nOmrFiles;	
	}
}
