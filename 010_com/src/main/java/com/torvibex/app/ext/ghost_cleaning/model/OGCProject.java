package com.torvibex.app.ext.ghost_cleaning.model;

import com.torvibex.app.ext.ghost_cleaning.datatype.GhostCleaningDataType;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.interactive.path3D.ControlManager;
import com.torvibex.orbitx.interactive.path3D.fence.FenceController;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.File;

/**
 * OGC Project
 * 
 */
public final class OGCProject {
	
	/**************************************************************/
	
	/** Absolute directory of the project **/
	private File projectDirectory;
	
	/** File OGC **/
	private File ogcFile;
	
	/** File OPS **/
	private File opsFile;
	
	/** File included fence **/
	private File includedFenceFile;
	
	/** File excluded fence **/
	private File excludedFenceFile;
	
	/** Project title **/
	private String title;
	
	/** Project label **/
	private String label;
	
	/** Surface included **/
	private String surfaceIncluded;
	
	/** Surface excluded **/
	private String surfaceExcluded;
	
	/** Cell size **/
	private String cellSize;
	
	/** Cell range max **/
	private String cellRangeMax;
	
	/** Neighb horizontale range **/
	private String neighbHorzRange;
	
	/** Neighb offset maximum **/
	private String neighbOffsetMax;
	
	/** Ground offset minimum **/
	private String groundOffsetMin;
	
	/** Ground offset maximum **/
	private String groundOffsetMax;
	
	/** Fixed ground height **/
	private String fixedGroundHeight;
	
	/** At least a DEM **/
	private boolean hasDem;
	
	/** Included fence **/
	private SPath includedFence;
	
	/** Excluded fence **/
	private SPath excludedFence;
	
	/** CRS fence **/
	private String crsFence;
	
	/**************************************************************/
	
	/**
	 * Constructor
	 * 
	 * @param   client          Orbit client
	 * @param	projectFolder	Project folder
	 */
	public  OGCProject(I_OrbitClient client, File projectFolder)
	{
		//Set project folder
		this.projectDirectory = projectFolder;
		
		//Get OGC file
		this.ogcFile = ManageProjectUtils.getProjectFile(this.projectDirectory, "ogc");
		
		//Get title
		this.title = ManageProjectUtils.getNameProject(this.ogcFile);
		
		//Get label
		this.label = ManageProjectUtils.getLabelProject(this.ogcFile);
		
		//Default
		this.includedFenceFile = null; 
		this.excludedFenceFile = null; 
		// Without an OPS file both fences stay null, and the fence getters return null.
		this.includedFence = null;
		this.excludedFence = null;
		// "/" is the placeholder the table shows for any value that was not read. It stays when
		// there is no OPS file, when the properties cannot be read, or for fields the reference
		// type does not use.
		this.surfaceIncluded = "/";
		this.surfaceExcluded = "/";
		// Only the DTM branch sets this, so it is false for every other reference type.
		this.hasDem = false;
		this.cellSize = "/";
		this.cellRangeMax = "/";
		this.neighbHorzRange = "/";
		this.neighbOffsetMax = "/";
		this.groundOffsetMin = "/";
		this.groundOffsetMax = "/";
		this.fixedGroundHeight = "/";
		
		//Get OPS file
		this.opsFile = GhostCleaningDataType.hasOPSFile(this.projectDirectory);
		
		//Verify OPS
		if (this.opsFile!=null)
		{
			//Get fence directory
			File fenceDir = GhostCleaningDataType.getFenceDirectory(this.projectDirectory);
			
			//Get included fence file
			this.includedFenceFile = FenceController.getFenceFile(fenceDir, null);
			//Get excluded fence file
			this.excludedFenceFile = FenceController.getFenceFile(fenceDir, "fence_excluded.ovf");
			
			//Get included fence
			this.includedFence = this.openFence(client, this.includedFenceFile);
			//Get excluded fence
			this.excludedFence = this.openFence(client, this.excludedFenceFile);
			
			//Get area surface included
			this.surfaceIncluded = ControlManager.getAreaSurface(this.includedFence, this.crsFence);
			//Get area surface excluded
			this.surfaceExcluded = ControlManager.getAreaSurface(this.excludedFence, this.crsFence);

			
			//Get project properties
			Double[] properties = GhostCleaningDataType.getProjectProperties(this.ogcFile);
			// A null result keeps every numeric field at "/", but the fences and surfaces above
			// are already loaded. The array is read at indices 0 to 6, and the reference type
			// picks which ones are used. With properties[0] = 0.5 and the language fallback, the
			// cell size is "0.5 m". The neighb range uses intValue, so 3.7 gives "3 px". A
			// reference type other than 0, 1 or 2 leaves every numeric field at "/".
			if (properties==null) return;
			
			//Get reference
			int typeReference = GhostCleaningDataType.getGroundReference(this.ogcFile);
			
			//DTM
        	if (typeReference==1)
        	{
        		//Get ground offset min
				this.groundOffsetMin = properties[4].doubleValue()+" "+Settings.getLanguage("ghost_cleaning.control.label.meter", "m");
				//Get ground offset max
				this.groundOffsetMax = properties[5].doubleValue()+" "+Settings.getLanguage("ghost_cleaning.control.label.meter", "m");
				
				//Get DEM
        		this.hasDem = GhostCleaningDataType.hasDemFile(this.projectDirectory);
        	}
        	//Terrain base
        	else if (typeReference==0)
        	{
        		//Get cell size
        		this.cellSize = properties[0].doubleValue()+" "+Settings.getLanguage("ghost_cleaning.control.label.meter", "m");
        		//Get cell range max
        		this.cellRangeMax = properties[1].doubleValue()+" "+Settings.getLanguage("ghost_cleaning.control.label.meter", "m");
        		//Get neighb horizontale range
        		this.neighbHorzRange = properties[2].intValue()+" "+Settings.getLanguage("ghost_cleaning.control.label.pixels", "px");
        		//Get neighb offset max
        		this.neighbOffsetMax = properties[3].doubleValue()+" "+Settings.getLanguage("ghost_cleaning.control.label.meter", "m");
        		//Get ground offset min
				this.groundOffsetMin = properties[4].doubleValue()+" "+Settings.getLanguage("ghost_cleaning.control.label.meter", "m");
				//Get ground offset max
				this.groundOffsetMax = properties[5].doubleValue()+" "+Settings.getLanguage("ghost_cleaning.control.label.meter", "m");
        	}
        	//Fixed height
        	else if (typeReference==2)
        	{
        		//Get ground offset min
				this.groundOffsetMin = properties[4].doubleValue()+" "+Settings.getLanguage("ghost_cleaning.control.label.meter", "m");
				//Get ground offset max
				this.groundOffsetMax = properties[5].doubleValue()+" "+Settings.getLanguage("ghost_cleaning.control.label.meter", "m");
				//Get fixed ground height
				this.fixedGroundHeight = properties[6].doubleValue()+" "+Settings.getLanguage("ghost_cleaning.control.label.meter", "m");
        	}
		} 
	}
	
	/**************************************************************/
	
	/**
	 * Get OGC file
	 * 
	 * @return	OGC file
	 */
	public final File getOGCFile()
	{
		return this.ogcFile;
	}
	
	/**************************************************************/
	
	/**
	 * Get title
	 * 
	 * @return	Title
	 */
	public final String getTitle()
	{
		return this.title;
	}
	
	/**************************************************************/
	
	/**
	 * Get label
	 * 
	 * @return	Label, or an empty string if none
	 */
	public final String getLabel()
	{
		// A null label, whether from the OGC file or from setLabel(null), is shown as an empty
		// string.
		if (this.label==null) return "";
		return this.label;
	}
	
	/**
     * Set label 
	 * 
	 * @param	l	Label
	 */
	public final void setLabel(String l)
	{
		// This only changes the value held in memory; nothing is written to the OGC file here.
		this.label = l;
	}
	
	/**************************************************************/
	
	/**
	 * Open fence and return it.
	 * 
	 * @param   client                  Orbit client 
	 * @param	f		The fence file
	 * @return	The fence, or null if not available
	 */
	private SPath openFence(I_OrbitClient client, File f)
	{
		// This also records the CRS of the first fence data set that opens. The constructor relies
		// on this: it opens both fences before it computes both surfaces with that CRS, so the
		// included fence's CRS is used for both whenever it opened.
		try
		{
			
			//No fence
			if (!f.exists()) return null;
			
			//Open fence
			I_DataSet dataSet = client.openDataSet(f.getPath());
			
			//Get CRS
			if (dataSet!=null && this.crsFence==null)
				this.crsFence = dataSet.getDataSetDescription().getCRS();
			
			//Open fence
    		SPath area = FenceController.getFence(dataSet);
            // The fence is read from the data set before it is closed. It is closed, by the same
            // path, only if it was opened.
            if (dataSet!=null) client.closeDataSet(f.getPath());
            return area;
		}
		catch (Exception e)
		{
			// Any failure is logged and treated as no fence, so the surface is then computed for a
			// null fence.
			Message.printError("OGCProject", e, "Error while get fence dataset");
			return null;
		}
	}
	
	/**************************************************************/
	
	/**
	 * Get Surface included
	 * 
	 * @return	Surface included of fence
	 */
	public final String getSurfaceIncluded()
	{
		// Formatted by ControlManager when an OPS file exists, otherwise "/".
		return this.surfaceIncluded;
	}
	
	/**
	 * Get Surface excluded
	 * 
	 * @return	Surface excluded of fence
	 */
	public final String getSurfaceExcluded()
	{
		return this.surfaceExcluded;
	}
	
	/**************************************************************/
	
	/**
	 * Get cell size
	 * 
	 * @return	Cell size
	 */
	public final String getCellSize()
	{
		// A value with its unit, filled only for the terrain-base reference type.
		return this.cellSize;
	}
	
	/**
	 * Get cell range maximum
	 * 
	 * @return	Cell range maximum
	 */
	public final String getCellRangeMax()
	{
		return this.cellRangeMax;
	}
	
	/**
	 * Get neighb horizontale range
	 * 
	 * @return	Neighb horizontale range
	 */
	public final String getNeighbHorzRange()
	{
		return this.neighbHorzRange;
	}
	
	/**
	 * Get neighb offset maximum
	 * 
	 * @return	Neighb offset maximum
	 */
	public final String getNeighbOffsetMax()
	{
		return this.neighbOffsetMax;
	}
	
	/**
	 * Get ground offset minimum
	 * 
	 * @return	Ground offset minimum
	 */
	public final String getGroundOffsetMin()
	{
		// Filled for all three reference types, once the properties are read.
		return this.groundOffsetMin;
	}
	
	/**
	 * Get ground offset maximum
	 * 
	 * @return	Ground offset maximum
	 */
	public final String getGroundOffsetMax()
	{
		return this.groundOffsetMax;
	}
	
	/**
	 * Get fixed ground height
	 * 
	 * @return	Fixed ground height
	 */
	public final String getFixedGroundHeight()
	{
		// Filled only for the fixed-height reference type.
		return this.fixedGroundHeight;
	}
	
	/**************************************************************/
	
	/**
	 * At Least a DEM
	 * 
	 * @return	True : at least a DEM, otherwise False
	 */
	public final boolean hasDem()
	{
		// Set once at construction, and only for the DTM reference type.
		return this.hasDem;
	}
	
	/**
	 * Included fence existence
	 * 
	 * @return	True : included fence, otherwise False
	 */
	public final boolean hasIncludedFence()
	{
		// The file is checked on disk at each call, so a fence file created or deleted later is
		// reflected here. getIncludedFence keeps what was read at construction.
		if (this.includedFenceFile==null) return false;
		return this.includedFenceFile.exists();
	}
	
	/**
	 * Excluded fence existence
	 * 
	 * @return	True : excluded fence, otherwise False
	 */
	public final boolean hasExcludedFence()
	{
		if (this.excludedFenceFile==null) return false;
		return this.excludedFenceFile.exists();
	}

	/**
	 * Project analyzed
	 * 
	 * @return	True : analyzed, otherwise False
	 */
	public final boolean isAnalyzed()
	{
		// Fixed at construction: true when an OPS file was found then.
		if (this.opsFile!=null) return true;
		return false;
	}
	
	/**************************************************************/
	
	/**
	 * Included fence
	 * 
	 * @return	Included fence
	 */
	public final SPath getIncludedFence()
	{
		// Null when there is no OPS file, the fence file is missing, or opening it failed.
		return this.includedFence;
	}
	
	/**
	 * Excluded fence
	 * 
	 * @return	Excluded fence
	 */
	public final SPath getExcludedFence()
	{
		return this.excludedFence;
	}
	
	/**
	 * CRS of fence
	 * 
	 * @return	CRS of fence
	 */
	public final String getCRSFence()
	{
		// Null until a fence data set opens. When both fences open, this is the included fence's
		// CRS.
		return this.crsFence;
	}
	
	/**************************************************************/
	
	/**
	 * Verify OGC file
	 * 
	 * @param	o 	The OGC file to verify
	 * @return	True : same, otherwise False
	 */
	public final boolean same(File o)
	{
		// The path strings are compared as given, without normalizing, so "a/p.ogc" and
		// "./a/p.ogc" do not match.
		return this.ogcFile.getPath().equals(o.getPath());
	}
	
	/**************************************************************/
	
}
