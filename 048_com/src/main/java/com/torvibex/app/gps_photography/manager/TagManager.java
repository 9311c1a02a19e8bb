package com.torvibex.app.gps_photography.manager;

import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * GPS Photography tag manager. 
 * 
 * This class manages tags. Tags are stored in an XML file in the data
 * directory.
 */
public class TagManager {
	/**
	 * Path location to the data path directory.
	 */
	private File dataDir;
	
	/**
	 * List with all tags.
	 */
	private List<String> tags;
	
	/**
	 * Tag manager, uses a file to store/load information.
	 * @param dataDir Path to the data directory to store tags.
	 */
	public TagManager(File dataDir) {
		// The tags are loaded in the constructor. A missing data directory or tag file leaves the
		// list empty instead of failing.
		this.dataDir = dataDir;
		this.tags = new ArrayList<String>();
		this.loadTags();
		Message.print("TagManager","Number of tags : " + this.tags.size());
	}
	
	/**
	 * Get known tags.
	 * @return Returns tags known by manager.
	 */
	public String[] getTags() {
		// Returns a new array, so changing it does not change the stored tags.
		return tags.toArray(new String[0]);
	}
	
	/**
	 * Add tag to manager.
	 * @param tag New tag to add.
	 */
	public void addTag(String tag) {
		// Matching uses equals and is case-sensitive. Duplicates are ignored, so a tag is written
		// to the file only once.
		if( tags.contains(tag) == true ) {
			return;
		}
		Message.print("TagManager","Add tag : " + tag);
		tags.add(tag);
		// Every change rewrites the whole tag file from the in-memory list.
		this.saveTags();
	}

	/**
	 * Remove tag from manager.
	 * @param tag Tag to remove.
	 */
	public void removeTag(String tag) {
		if( tags.contains(tag) == false ) {
			return;
		}
		Message.print("TagManager","Remove tag : " + tag);
		tags.remove(tag);
		this.saveTags();
	}

	/**
	 * Update tag in manager.
	 * @param tagOld Old tag, replace it with the to-be new tag.
	 * @param tagNew New tag.
	 */
	public void updateTag(String tagOld, String tagNew) {
		if( tags.contains(tagOld) == false ) {
			return;
		}
		if( tags.contains(tagNew) == true ) {
			return;
		}

		Message.print("TagManager","Update tag '" + tagOld + "' to the new tag '" + tagNew + "'");
		
		// Replaces in place so the tag keeps its position in the list and in the saved file. Only
		// the first match is replaced.
		for( int i = 0; i < tags.size(); i++ ) {
			String tag = tags.get(i);
			if( tag.equals(tagOld) == true ) {
				tags.remove(i);
				tags.add(i, tagNew);
				break;
			}
		}

		this.saveTags();
	}
	
	/**
	 * Check if tag exists.
	 * @param tag Tag to check.
	 * @return Returns true or false. 
	 */
	public boolean containsTag(String tag) {
		return tags.contains(tag);
	}
	
	/**
	 * Check the given values against the known tags.
	 * @param tags List of values to check.
	 * @return Returns false if any of the values is a known tag.
	 */
	public boolean checkMemoValues(String[] tags) {
		// Null or empty input counts as passing.
		if( tags == null || tags.length == 0 ) {
			return true;
		}
		for( int i = 0; i < tags.length; i++ ) {
			boolean exists = this.containsTag(tags[i]);
			if( exists == true ) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Get tag file.
	 * @return Returns path location to tag file.
	 */
	public String getTagsPath() {
		if( this.dataDir == null ) {
			Message.printError("TagManager","Data path is 'null'");
			return null;
		}
		// The file is always tags.xml in the data directory, after Settings.replaceMetaMappings
		// has processed the path.
		return Settings.replaceMetaMappings( this.dataDir.getPath() + "/tags.xml" );
	}
	
	/**
	 * Load tags from file.
	 */
	private void loadTags() {
		tags.clear();
		
		String path = this.getTagsPath();
		if( path == null ) {
			return;
		}
		
		File dataFile = new File(path);
		if( dataFile.exists() == true ) {
			try {
				Document document = XMLDocuments.readDocument(path);
				if( document == null ) {
					return;
				}
				
				// Expected layout is a Tags element holding one Tag element per tag. A document
				// without Tags yields no tags.
				Node listNode = XMLDocuments.getChild(document, "Tags");
				if( listNode == null ) {
					return;
				}
				
				Node[] tagNodes = XMLDocuments.getChildren(listNode, "Tag");
				for( Node tagNode : tagNodes ) {
					this.tags.add(tagNode.getTextContent());
				}
			}
			catch(Exception e) {
				// Read errors are logged, not thrown. Tags read before the error stay in the list.
				Message.printError("TagManager",e,"Error reading tags.");
			}
		}
	}
	
	/**
	 * Save all tags to file.
	 */
	private void saveTags() {
		String path = this.getTagsPath();
		if( path == null ) {
			return;
		}

		try {
			// If the write fails, the error is only logged, so memory and file may differ until
			// the next successful save.
			Document document    = XMLDocuments.newDocument();
			Element  listElement = XMLDocuments.appendElement( document, "Tags", null);
			for( String tag : tags ) {
				XMLDocuments.appendElement(listElement, "Tag", tag);
			}
			XMLDocuments.writeDocument(document, path, true);			
		}
		catch(Exception e) {
			Message.printError("TagManager",e,"Error saving tags.");
		}
	}
}
