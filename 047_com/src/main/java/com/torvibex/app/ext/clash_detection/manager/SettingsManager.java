/*
 * Keeps clash-detection settings as string key/value pairs in a properties file. The constructor
 * and setSettingsPath read the file into one SettingsItem held in memory. getSettingsItem returns
 * that item, addSettingsItem replaces it and writes it back, and saveSettingsItem builds the
 * file's entries from it. savePositionShape instead rereads the file and changes only one key,
 * while the static setProperties works on any existing file without an instance, adding a source
 * extension and filling in defaults for missing keys. Every read or write failure is caught and
 * logged through Message, not thrown.
 */
package com.torvibex.app.ext.clash_detection.manager;

import com.torvibex.app.ext.clash_detection.model.SettingsItem;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;

import java.io.File;
import java.util.Properties;

public class SettingsManager {

	/**
	 * Name of the log-package.
	 */
	private static final String PN_SETTINGS="SettingsManager";

	/*
	 * Different settings-data.
	 */
	private static final String FLAG_ALL_HITS="FlagAllHits";
	/**
	 * These key strings are shared by setProperties, loadSettingsItem, saveSettingsItem and
	 * savePositionShape. Renaming one changes which entries of existing files are found.
	 */
	private static final String INC_NEAR_HITS="IncludeNearHits";
	private static final String INC_WATCH="IncludeWatchList";
	private static final String SHOW_HITS="ShowHits";
	private static final String SHOW_NEAR_HITS="ShowNearHits";
	private static final String SHOW_WATCH="ShowWatchList";
	private static final String SHOW_FOLLOW_UP="ShowFollowUpOnly";
	private static final String CUT_BOTTOM="CutBottom";
	private static final String MIN_POINTS_CLUSTER="MinPointsForCluster";
	private static final String MIN_POINTS_NUMBER="MinNumberOfPoints";
	private static final String MARGIN_NEAR_HITS="MarginNearHits";
	private static final String MARGIN_WATCH="MarginWatchList";
	private static final String TRAJECT_PATH_ADJUSTMENT="ValueTrajectoryPathAdjustment";
	private static final String SHAPE="Shape";
	private static final String POSITION_SHAPE="PositionShape";

	/**
	 * Path of the current settings.
	 */
	private File settingsPath;

	/**
	 * Current settings-item.
	 */
	private SettingsItem settingsItem;

	/**
	 * Constructor.
	 * @param path Path of the settings-data.
	 */
	public SettingsManager(File path){

		settingsPath=path;
		settingsItem=null;
		// loadSettingsItem reads settingsPath, so the field must be assigned before this call.
		loadSettingsItem();
	}

	//---------------------------------
	// Functionalities of the handler
	//---------------------------------

	/**
	 * Sets a new path for all settings-data.
	 * @param path Path of the new settings.
	 */
	public void setSettingsPath(File path){

		settingsPath=path;
		// Clearing the item first means a missing or unreadable new file leaves getSettingsItem
		// returning null, not the item from the previous path.
		settingsItem=null;
		loadSettingsItem();
	}

	/**
	 * Writes the source extension and missing default values in the given
	 * source file.
	 * @param srcFile Source file. 
	 * @param extension Extension to set.
	 */
	public static void setProperties(File srcFile,String extension){

		try{
			// Returns quietly when the file is absent, so this only updates files that already
			// exist and never creates one.
			if(!srcFile.exists())return;
			Properties prop;
			File targetFile;
	
			prop=Resources.getProperties(srcFile.getPath());
			// A null read falls back to an empty set, so the file is written with only the
			// extension and the defaults.
			if(prop==null)prop=new Properties();
	
			// The extension is added every time, before the defaults. How it is stored is left to
			// ManageProjectUtils.
			ManageProjectUtils.addSourceExtensionWithFile(prop,extension);
			// Each default is written only when its key is absent, so present values, even empty
			// strings, are kept. For example, a file holding MarginNearHits=0.8 keeps 0.8, while a
			// missing MarginWatchList becomes 1.0.
			if(prop.getProperty(FLAG_ALL_HITS)==null)prop.setProperty(FLAG_ALL_HITS,"true");
			if(prop.getProperty(INC_NEAR_HITS)==null)prop.setProperty(INC_NEAR_HITS,"false");
			if(prop.getProperty(INC_WATCH)==null)prop.setProperty(INC_WATCH,"false");
			if(prop.getProperty(SHOW_HITS)==null)prop.setProperty(SHOW_HITS,"true");
			if(prop.getProperty(SHOW_NEAR_HITS)==null)prop.setProperty(SHOW_NEAR_HITS,"false");
			if(prop.getProperty(SHOW_WATCH)==null)prop.setProperty(SHOW_WATCH,"false");
			if(prop.getProperty(SHOW_FOLLOW_UP)==null)prop.setProperty(SHOW_FOLLOW_UP,"false");
			if(prop.getProperty(CUT_BOTTOM)==null)prop.setProperty(CUT_BOTTOM,"true");
			if(prop.getProperty(MIN_POINTS_CLUSTER)==null)prop.setProperty(MIN_POINTS_CLUSTER,"true");
			if(prop.getProperty(MIN_POINTS_NUMBER)==null)prop.setProperty(MIN_POINTS_NUMBER,"1");
			if(prop.getProperty(MARGIN_NEAR_HITS)==null)prop.setProperty(MARGIN_NEAR_HITS,"0.5");
			if(prop.getProperty(MARGIN_WATCH)==null)prop.setProperty(MARGIN_WATCH,"1.0");
			if(prop.getProperty(TRAJECT_PATH_ADJUSTMENT)==null)prop.setProperty(TRAJECT_PATH_ADJUSTMENT,"2.2");
			if(prop.getProperty(SHAPE)==null)prop.setProperty(SHAPE,"");
			if(prop.getProperty(POSITION_SHAPE)==null)prop.setProperty(POSITION_SHAPE,"");

			// The target is the source file itself, so the properties are written back to the file
			// they were read from.
			targetFile=srcFile;
			Message.print(PN_SETTINGS,"Copy properties file to "+
				"target '"+targetFile.getPath()+"'");
			Resources.setProperties(targetFile.getPath(),prop,
				"Orbit Clash Detection");
		}
		catch(Exception e){
	
			// Failures are only logged, so the caller cannot tell whether the file was updated.
			Message.printError(PN_SETTINGS,e,
				"Error while set properties file");
		}		
	}

	/**
	 * Returns the current settings-item.
	 * @return Settings-item which represent the current settings.
	 */
	public SettingsItem getSettingsItem(){

		// This is null when no path was given, the file did not exist, or reading it gave null.
		return(settingsItem);
	}

	/**
	 * Sets the current settings-item and saves it to the settings-file.
	 * @param item Current settings-item.
	 */
	public void addSettingsItem(SettingsItem item){

		Message.print(PN_SETTINGS,"Add settings-item");
		// The item is stored as given and saved at once. If it is null, saveSettingsItem returns
		// without writing, and the file keeps its earlier contents.
		settingsItem=item;
		saveSettingsItem();
	}

	/**
	 * Loads all settings from the properties-file, if the file exists.
	 */
	private void loadSettingsItem(){

		Properties prop;
		String strData;

		// With no path or no file, settingsItem stays null.
		if(settingsPath==null)return;
		if(!settingsPath.exists())return;

		try{
			prop=Resources.getProperties(settingsPath.getPath());
			if(prop==null)return;

			// The item is created before any key is read. An exception partway through therefore
			// leaves an item with only the earlier keys applied, and keys absent from the file are
			// never set on it.
			settingsItem=new SettingsItem();

			// The source extension is read through ManageProjectUtils rather than a key of this
			// class. It pairs with addSourceExtension in saveSettingsItem.
			if((strData=ManageProjectUtils.getSourceExtension(prop))!=null)
				settingsItem.setSourceExtension(strData);
			if((strData=prop.getProperty(FLAG_ALL_HITS))!=null)
				settingsItem.setFlagAllhits(strData);
			if((strData=prop.getProperty(INC_NEAR_HITS))!=null)
				settingsItem.setIncludeNearHits(strData);
			if((strData=prop.getProperty(INC_WATCH))!=null)
				settingsItem.setIncludeWatchList(strData);
			if((strData=prop.getProperty(SHOW_HITS))!=null)
				settingsItem.setShowHits(strData);
			if((strData=prop.getProperty(SHOW_NEAR_HITS))!=null)
				settingsItem.setShowNearHits(strData);
			if((strData=prop.getProperty(SHOW_WATCH))!=null)
				settingsItem.setShowWatchList(strData);
			if((strData=prop.getProperty(SHOW_FOLLOW_UP))!=null)
				settingsItem.setShowFollowUpOnly(strData);
			if((strData=prop.getProperty(CUT_BOTTOM))!=null)
				settingsItem.setCutBottom(strData);
			if((strData=prop.getProperty(MIN_POINTS_CLUSTER))!=null)
				settingsItem.setMinPointsForCluster(strData);
			if((strData=prop.getProperty(MIN_POINTS_NUMBER))!=null)
				settingsItem.setMinimumNumberOfPoints(strData);
			if((strData=prop.getProperty(MARGIN_NEAR_HITS))!=null)
				settingsItem.setMarginNearHits(strData);
			if((strData=prop.getProperty(MARGIN_WATCH))!=null)
				settingsItem.setMarginWatchList(strData);
			if((strData=prop.getProperty(TRAJECT_PATH_ADJUSTMENT))!=null)
				settingsItem.setValueTrajectoryPathAdjustment(strData);
			if((strData=prop.getProperty(SHAPE))!=null)
				settingsItem.setShape(strData);
			if((strData=prop.getProperty(POSITION_SHAPE))!=null)
				settingsItem.setPositionShape(strData);
		}
		catch(Exception e){

			Message.printError(PN_SETTINGS,e,"Error reading settings-item.");
		}
	}

	/**
	 * Saves the settings-item to the settings-file.
	 */
	public void saveSettingsItem(){

		Properties prop;
		String strData;

		if(settingsPath==null)return;
		// There is nothing to write when no item was loaded or added.
		if(settingsItem==null)return;

		try{
			// The properties start empty rather than from the file's current entries. Keys whose
			// getter returns null are therefore not written, unlike in savePositionShape, which
			// keeps the existing entries.
			prop=new Properties();

			if((strData=settingsItem.getSourceExtension())!=null)
				ManageProjectUtils.addSourceExtension(prop,strData);
			if((strData=settingsItem.getFlagAllhits())!=null)
				prop.setProperty(FLAG_ALL_HITS,strData);
			if((strData=settingsItem.getIncludeNearHits())!=null)
				prop.setProperty(INC_NEAR_HITS,strData);
			if((strData=settingsItem.getIncludeWatchList())!=null)
				prop.setProperty(INC_WATCH,strData);
			if((strData=settingsItem.getShowHits())!=null)
				prop.setProperty(SHOW_HITS,strData);
			if((strData=settingsItem.getShowNearHits())!=null)
				prop.setProperty(SHOW_NEAR_HITS,strData);
			if((strData=settingsItem.getShowWatchList())!=null)
				prop.setProperty(SHOW_WATCH,strData);
			if((strData=settingsItem.getShowFollowUpOnly())!=null)
				prop.setProperty(SHOW_FOLLOW_UP,strData);
			if((strData=settingsItem.getCutBottom())!=null)
				prop.setProperty(CUT_BOTTOM,strData);
			if((strData=settingsItem.getMinPointsForCluster())!=null)
				prop.setProperty(MIN_POINTS_CLUSTER,strData);
			if((strData=settingsItem.getMinimumNumberOfPoints())!=null)
				prop.setProperty(MIN_POINTS_NUMBER,strData);
			if((strData=settingsItem.getMarginNearHits())!=null)
				prop.setProperty(MARGIN_NEAR_HITS,strData);
			if((strData=settingsItem.getMarginWatchList())!=null)
				prop.setProperty(MARGIN_WATCH,strData);
			if((strData=settingsItem.getValueTrajectoryPathAdjustment())!=null)
				prop.setProperty(TRAJECT_PATH_ADJUSTMENT,strData);
			if((strData=settingsItem.getShape())!=null)
				prop.setProperty(SHAPE,strData);
			if((strData=settingsItem.getPositionShape())!=null)
				prop.setProperty(POSITION_SHAPE,strData);

			Resources.setProperties(settingsPath.getPath(),prop,
				"Orbit Clash Detection");
		}
		catch(Exception e){

			Message.printError(PN_SETTINGS,e,"Error saving settings-items");
		}
	}

	/**
	 * Saves only the position shape to the settings-file.
	 */
	public void savePositionShape(){

		Properties prop;
		String strData;

		if(settingsPath==null)return;
		if(settingsItem==null)return;

		try{
			// The file is reread so that every other key keeps its on-disk value, not the
			// in-memory one. If the read gives null, nothing is written.
			prop=Resources.getProperties(settingsPath.getPath());
			if(prop==null)return;

			// When the position shape is null, the file is written back with the entries just read
			// and no change.
			if((strData=settingsItem.getPositionShape())!=null)
				prop.setProperty(POSITION_SHAPE,strData);

			Resources.setProperties(settingsPath.getPath(),prop,
				"Orbit Clash Detection");
		}
		catch(Exception e){

			Message.printError(PN_SETTINGS,e,"Error saving position shape");
		}
	}
}
