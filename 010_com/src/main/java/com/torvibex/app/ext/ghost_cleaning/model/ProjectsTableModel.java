/*
 * Supplies the projects table with one row per OGCProject in a list and fourteen columns whose
 * positions are fixed by the INDEX_ constants. Column titles come from Settings.getLanguage, with
 * an English fallback. Each cell is read through the project's getters: most return text the
 * project formatted when it was built, while the DEM, fence and analyzed columns turn a boolean
 * into "true" or "false" for the cell renderer to show as a coloured dot. addProjectData and
 * clearTable change the list without firing any table model event themselves.
 */
package com.torvibex.app.ext.ghost_cleaning.model;

import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * List of projects table model
 * 
 *
 */
public final class ProjectsTableModel extends AbstractTableModel {
	
	/***/
	
	/** Title index **/
	public static int INDEX_TITLE = 0;
	
	/** Label index **/
	public static int INDEX_LABEL = 1;
	
	/** Included surface index **/
	public static int INDEX_SURFACE_INCLUDED = 2;
	
	/** Excluded surface index **/
	public static int INDEX_SURFACE_EXCLUDED = 3;
	
	/** Cell size index **/
	public static int INDEX_CELL_SIZE = 4;
	
	/** Cell range max index **/
	public static int INDEX_CELL_RANGE = 5;
	
	/** Neighb horizontale range index **/
	public static int INDEX_NEIGHB_HORZ_RANGE = 6;
	
	/** Neighb offset max index **/
	public static int INDEX_NEIGHB_OFFSET_MAX = 7;
	
	/** Ground offset min index **/
	public static int INDEX_GROUND_OFFSET_MIN = 8;
	
	/** Ground offset max index **/
	public static int INDEX_GROUND_OFFSET_MAX = 9;
	
	/** Fixed height index **/
	public static int INDEX_FIXED_GROUND_HEIGHT = 10;
	
	/** DEM index **/
	public static int INDEX_DEM = 11;
	
	/** Fence index **/
	public static int INDEX_FENCE = 12;
	
	/** Analyzed index **/
	public static int INDEX_ANALYZED = 13;
	
	/** Number of fields **/
	public static int COUNT = 14;
	
	/*******/
	
	/** List of projects data **/
	private ArrayList<OGCProject> projects;
	
	/*******/
	
	/**
	 * Default constructor
	 */
	public ProjectsTableModel()
	{
		super();
		// The list starts empty, so a new model reports zero rows.
		this.projects = new ArrayList<OGCProject>();
	}
	
	/*******/
	
	/**
	 * Add project data
	 * 
	 * @param	data	Project data
	 */
	public final void addProjectData(OGCProject data)
	{
		// There is no null or duplicate check. Each call appends one row at index getRowCount() -
		// 1 after the call; for example, the third project added becomes row 2.
		this.projects.add(data);
	}
	
	/**************************************************************/
	
	/**
	 * @return	List of projects data
	 */
	public final ArrayList<OGCProject> getProjectData()
	{
		// This is the model's own list, not a copy, so edits made through it change what the table
		// reports.
		return this.projects;
	}
	
	/**************************************************************/
	
	/**
	 * Clear all data
	 */
	public final void clearTable()
	{
		// Only the list is emptied; the table learns of the change only when something else fires
		// an event.
		this.projects.clear();
	}
	
	/*******/
	
	@Override
	public final int getRowCount() {
		// Zero when the list is empty, which is the case that getValueAt and getRecord guard with
		// their size checks.
		return this.projects.size();
	}

	/*******/
	
	@Override
	public final int getColumnCount() {
		// COUNT must stay one more than the highest index (14 for indices 0 to 13), or the last
		// column would never be requested.
		return ProjectsTableModel.COUNT;
	}

	/*******/
	
	@Override
	public final String getColumnName(int col)
    {
        // Each index is compared in turn. A column outside 0 to 13 falls through every branch.
        if (col==ProjectsTableModel.INDEX_TITLE) 
        	return Settings.getLanguage("ghost_cleaning.projects.table.model.title", "Title");
        else if (col==ProjectsTableModel.INDEX_LABEL) 
        	return Settings.getLanguage("ghost_cleaning.projects.table.model.label", "Label");
        else if (col==ProjectsTableModel.INDEX_SURFACE_INCLUDED) 
        	return Settings.getLanguage("ghost_cleaning.projects.table.model.surface_included", "Surface Included");
        else if (col==ProjectsTableModel.INDEX_SURFACE_EXCLUDED) 
        	return Settings.getLanguage("ghost_cleaning.projects.table.model.surface_excluded", "Surface Excluded");
        else if (col==ProjectsTableModel.INDEX_CELL_SIZE) 
        	return Settings.getLanguage("ghost_cleaning.projects.table.model.cell_size", "Cell size");
        else if (col==ProjectsTableModel.INDEX_CELL_RANGE) 
        	return Settings.getLanguage("ghost_cleaning.projects.table.model.cell_range", "Cell range max");
        else if (col==ProjectsTableModel.INDEX_NEIGHB_HORZ_RANGE) 
        	return Settings.getLanguage("ghost_cleaning.projects.table.model.neighb_horz_range", "Neighb horz range");
        else if (col==ProjectsTableModel.INDEX_NEIGHB_OFFSET_MAX) 
        	return Settings.getLanguage("ghost_cleaning.projects.table.model.neighb_offset_max", "Neighb offset max");
        else if (col==ProjectsTableModel.INDEX_GROUND_OFFSET_MIN) 
        	return Settings.getLanguage("ghost_cleaning.projects.table.model.ground_offset_min", "Ground offset min");
        else if (col==ProjectsTableModel.INDEX_GROUND_OFFSET_MAX) 
        	return Settings.getLanguage("ghost_cleaning.projects.table.model.ground_offset_max", "Ground offset max");
        else if (col==ProjectsTableModel.INDEX_FIXED_GROUND_HEIGHT) 
        	return Settings.getLanguage("ghost_cleaning.projects.table.model.fixed_height", "Fixed height");
        else if (col==ProjectsTableModel.INDEX_DEM) 
        	return Settings.getLanguage("ghost_cleaning.projects.table.model.dem", "DEM");
        else if (col==ProjectsTableModel.INDEX_FENCE) 
        	return Settings.getLanguage("ghost_cleaning.projects.table.model.fence", "Fence");
        else if (col==ProjectsTableModel.INDEX_ANALYZED) 
        	return Settings.getLanguage("ghost_cleaning.projects.table.model.analyzed", "Analyzed");
        // The fallback is the number itself as text, for example "20" for column 20.
        return ""+col;
    }
	
	/*******/
	
	@Override
	public final Object getValueAt(int row, int col) {
		
		//No project
		if (this.projects.size()==0) return "";
		
		//Get project
		OGCProject project = this.projects.get(row);
		
		//Title
		if (col==ProjectsTableModel.INDEX_TITLE)
		{
			// The empty-list guard above returns "" for any row, so an empty table never indexes
			// the list; with projects present, a row out of range still throws from ArrayList.get.
			return project.getTitle();
		}
		//Label
		else if (col==ProjectsTableModel.INDEX_LABEL)
		{
			// getLabel maps a null label to "", so the renderer's toString call gets a string in
			// this column.
			return project.getLabel();
		}
		//Surface included
		else if (col==ProjectsTableModel.INDEX_SURFACE_INCLUDED)
		{
			// Surfaces stay "/" unless the project found an OPS file, in which case they come from
			// the fence areas.
			return project.getSurfaceIncluded();
		}
		//Surface excluded
		else if (col==ProjectsTableModel.INDEX_SURFACE_EXCLUDED)
		{
			return project.getSurfaceExcluded();
		}
		//Cell size
		else if (col==ProjectsTableModel.INDEX_CELL_SIZE)
		{
			// Cell size, cell range and both neighbour values stay "/" unless the ground reference
			// type read from the OGC file is 0.
			return project.getCellSize();
		}
		//Cell range max
		else if (col==ProjectsTableModel.INDEX_CELL_RANGE)
		{
			return project.getCellRangeMax();
		}
		//Neighb horz range
		else if (col==ProjectsTableModel.INDEX_NEIGHB_HORZ_RANGE)
		{
			return project.getNeighbHorzRange();
		}
		//Neighb offset max
		else if (col==ProjectsTableModel.INDEX_NEIGHB_OFFSET_MAX)
		{
			return project.getNeighbOffsetMax();
		}
		//Ground offset min
		else if (col==ProjectsTableModel.INDEX_GROUND_OFFSET_MIN)
		{
			// Both ground offsets are filled for reference types 0, 1 and 2 alike. They stay "/"
			// for any other type or when no project properties were read.
			return project.getGroundOffsetMin();
		}
		//Ground offset max
		else if (col==ProjectsTableModel.INDEX_GROUND_OFFSET_MAX)
		{
			return project.getGroundOffsetMax();
		}
		//Fixed ground height
		else if (col==ProjectsTableModel.INDEX_FIXED_GROUND_HEIGHT)
		{
			// Only reference type 2 fills the fixed height, from the seventh property value.
			return project.getFixedGroundHeight();
		}
		//At least a DEM
		else if (col==ProjectsTableModel.INDEX_DEM)
		{
			// ""+boolean yields "true" or "false", which the renderer compares against "true".
			return ""+project.hasDem();
		}
		//Fence exist
		else if (col==ProjectsTableModel.INDEX_FENCE)
		{
			// Only the included fence file's existence is reported here. It is checked again on
			// each call, not taken from construction.
			return ""+project.hasIncludedFence();
		}
		//Analyzed
		else if (col==ProjectsTableModel.INDEX_ANALYZED)
		{
			// True when an OPS file was found when the project was constructed; later changes on
			// disk are not seen.
			return ""+project.isAnalyzed();
		}
		
		// Only column numbers outside 0 to 13 reach this, and they show an empty cell.
		return "";
	}
	
	/*******/
	
	/**
	 * Get record
	 * 
	 * @param	id	The index of record
	 * @return	return OGC project
	 */
	public final OGCProject getRecord(int id)
	{
		//Empty
		if (this.projects.size()==0) return null;
		//Return project
		return this.projects.get(id);
	}
	
	/*******/
	
	@Override
    public final boolean isCellEditable(int row, int col)
    {
        // Every cell is read-only, so JTable never starts an editor on this model.
        return false;
    }
	
	/**********/
	
    /**
     * Set width column
     *     
     * @param jTable JTable
     */
    public final void setWidthTable(JTable jTable)
    {
    	//Title
    	jTable.getColumnModel().getColumn(ProjectsTableModel.INDEX_TITLE).setPreferredWidth(80);
    	// Setting preferred, minimum and maximum to the same value pins the column, so the user
    	// cannot resize it; the title column is held at 80 pixels.
    	jTable.getColumnModel().getColumn(ProjectsTableModel.INDEX_TITLE).setMinWidth(80);
    	jTable.getColumnModel().getColumn(ProjectsTableModel.INDEX_TITLE).setMaxWidth(80);
    	//Surface included
    	jTable.getColumnModel().getColumn(ProjectsTableModel.INDEX_SURFACE_INCLUDED).setPreferredWidth(100);
    	// The surface columns get 100 and 110 pixels to hold an area value with its unit.
    	jTable.getColumnModel().getColumn(ProjectsTableModel.INDEX_SURFACE_INCLUDED).setMinWidth(100);
    	jTable.getColumnModel().getColumn(ProjectsTableModel.INDEX_SURFACE_INCLUDED).setMaxWidth(100);
    	//Surface excluded
    	jTable.getColumnModel().getColumn(ProjectsTableModel.INDEX_SURFACE_EXCLUDED).setPreferredWidth(110);
    	jTable.getColumnModel().getColumn(ProjectsTableModel.INDEX_SURFACE_EXCLUDED).setMinWidth(110);
    	jTable.getColumnModel().getColumn(ProjectsTableModel.INDEX_SURFACE_EXCLUDED).setMaxWidth(110);
    	//Cell size
    	jTable.getColumnModel().getColumn(ProjectsTableModel.INDEX_CELL_SIZE).setPreferredWidth(60);
    	// Cell size gets only 60 pixels, narrower than the other measure columns.
    	jTable.getColumnModel().getColumn(ProjectsTableModel.INDEX_CELL_SIZE).setMinWidth(60);
    	jTable.getColumnModel().getColumn(ProjectsTableModel.INDEX_CELL_SIZE).setMaxWidth(60);
    	//Cell range
    	jTable.getColumnModel().getColumn(ProjectsTableModel.INDEX_CELL_RANGE).setPreferredWidth(100);
    	jTable.getColumnModel().getColumn(ProjectsTableModel.INDEX_CELL_RANGE).setMinWidth(100);
    	jTable.getColumnModel().getColumn(ProjectsTableModel.INDEX_CELL_RANGE).setMaxWidth(100);
    	//Neighb horizontale range
    	jTable.getColumnModel().getColumn(ProjectsTableModel.INDEX_NEIGHB_HORZ_RANGE).setPreferredWidth(120);
    	// The neighbour and ground offset columns share a fixed width of 120 pixels.
    	jTable.getColumnModel().getColumn(ProjectsTableModel.INDEX_NEIGHB_HORZ_RANGE).setMinWidth(120);
    	jTable.getColumnModel().getColumn(ProjectsTableModel.INDEX_NEIGHB_HORZ_RANGE).setMaxWidth(120);
    	//Neighb offset max
    	jTable.getColumnModel().getColumn(ProjectsTableModel.INDEX_NEIGHB_OFFSET_MAX).setPreferredWidth(120);
    	jTable.getColumnModel().getColumn(ProjectsTableModel.INDEX_NEIGHB_OFFSET_MAX).setMinWidth(120);
    	jTable.getColumnModel().getColumn(ProjectsTableModel.INDEX_NEIGHB_OFFSET_MAX).setMaxWidth(120);
    	//Ground offset min
    	jTable.getColumnModel().getColumn(ProjectsTableModel.INDEX_GROUND_OFFSET_MIN).setPreferredWidth(120);
    	jTable.getColumnModel().getColumn(ProjectsTableModel.INDEX_GROUND_OFFSET_MIN).setMinWidth(120);
    	jTable.getColumnModel().getColumn(ProjectsTableModel.INDEX_GROUND_OFFSET_MIN).setMaxWidth(120);
    	//Ground offset max
    	jTable.getColumnModel().getColumn(ProjectsTableModel.INDEX_GROUND_OFFSET_MAX).setPreferredWidth(120);
    	jTable.getColumnModel().getColumn(ProjectsTableModel.INDEX_GROUND_OFFSET_MAX).setMinWidth(120);
    	jTable.getColumnModel().getColumn(ProjectsTableModel.INDEX_GROUND_OFFSET_MAX).setMaxWidth(120);
    	//Fixed height
    	jTable.getColumnModel().getColumn(ProjectsTableModel.INDEX_FIXED_GROUND_HEIGHT).setPreferredWidth(100);
    	jTable.getColumnModel().getColumn(ProjectsTableModel.INDEX_FIXED_GROUND_HEIGHT).setMinWidth(100);
    	jTable.getColumnModel().getColumn(ProjectsTableModel.INDEX_FIXED_GROUND_HEIGHT).setMaxWidth(100);
    	//DEM
    	jTable.getColumnModel().getColumn(ProjectsTableModel.INDEX_DEM).setPreferredWidth(40);
    	// The boolean dot columns are the narrowest, at 40, 50 and 65 pixels for DEM, fence and
    	// analyzed.
    	jTable.getColumnModel().getColumn(ProjectsTableModel.INDEX_DEM).setMinWidth(40);
    	jTable.getColumnModel().getColumn(ProjectsTableModel.INDEX_DEM).setMaxWidth(40);
    	//Fence
    	jTable.getColumnModel().getColumn(ProjectsTableModel.INDEX_FENCE).setPreferredWidth(50);
    	jTable.getColumnModel().getColumn(ProjectsTableModel.INDEX_FENCE).setMinWidth(50);
    	jTable.getColumnModel().getColumn(ProjectsTableModel.INDEX_FENCE).setMaxWidth(50);
    	//Analyzed
    	jTable.getColumnModel().getColumn(ProjectsTableModel.INDEX_ANALYZED).setPreferredWidth(65);
    	jTable.getColumnModel().getColumn(ProjectsTableModel.INDEX_ANALYZED).setMinWidth(65);
    	// The label column gets no width limits here, so it is the only column whose width is not
    	// pinned.
    	jTable.getColumnModel().getColumn(ProjectsTableModel.INDEX_ANALYZED).setMaxWidth(65);
    }
	
	/**********/
	
}
