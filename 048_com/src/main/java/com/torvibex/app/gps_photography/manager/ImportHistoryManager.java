/*
 * Keeps a list of import histories in memory and mirrors it to an XML file named import.xml under
 * the given directory. The constructor loads the file once. addHistory and removeHistory change
 * the list and then rewrite the whole file from it. Callers read back only the locations, in the
 * order the entries were added or loaded.
 */
package com.torvibex.app.gps_photography.manager;

import com.torvibex.app.gps_photography.model.ImportHistory;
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
 * Manager to handle import-history.
 */
public class ImportHistoryManager {

	private File directory;
	private List<ImportHistory> histories;
	
	/**
	 * Without a directory, getImportHistoryPath returns null, so nothing is loaded or saved and
	 * the list lives only in memory.
	 */
	public ImportHistoryManager(File directory) {
		this.directory = directory;
		this.histories = new ArrayList<>();
		
		loadHistories();
		Message.print("ImportHistoryManager", "Number of import-histories : "+ histories.size());
	}

	/**
	 * Returns a fresh array of locations only; the associated and unassociated picture values stay
	 * inside the manager.
	 */
	public String[] getHistories() {
		String[] locations = new String[histories.size()];
		for (int i=0; i<histories.size(); i++) {
			locations[i] = histories.get(i).getLocation();
		}
		return locations;
	}
	
	/**
	 * Duplicates are decided by ImportHistory's equals; a repeated history is ignored and the file
	 * is not rewritten.
	 */
	public void addHistory(ImportHistory history) {
		if (histories.contains(history)) {
			return;
		}
		Message.print("ImportHistoryManager", "Add history : "+ history.getLocation());
		histories.add(history);
		saveHistories();
	}
	
	public void removeHistory(ImportHistory history) {
		if (!histories.contains(history)) {
			return;
		}
		Message.print("ImportHistoryManager", "Remove history : "+ history.getLocation());
		histories.remove(history);
		saveHistories();
	}
	

    /**
     * The path is the directory plus import.xml, passed through Settings.replaceMetaMappings
     * before use.
     */
    public String getImportHistoryPath() {
        if (directory == null) {
        	Message.printError("ImportHistoryManager", "Import history path is 'null'");
            return null;
        }

        String path = Settings.replaceMetaMappings(directory.getPath() +"/"+ "import.xml");
        return path;
    }
    
    private void loadHistories() {
		// Clearing first means a missing or unreadable file leaves an empty list rather than stale
		// entries.
		histories.clear();
		String path = getImportHistoryPath();
		if (path == null) {
			return;
		}
		File file = new File(path);
		if (!file.exists()) {
			return;
		}
		try {
			Document document = XMLDocuments.readDocument(path);
			if (document == null) {
				return;
			}
			Node documentElement = XMLDocuments.getChild(document, "History_Imports");
			if (documentElement == null) {
				return;
			}
			Node[] nodes = XMLDocuments.getChildren(documentElement, "History_Import");

			// Each History_Import is read for Location, Associated_Pictures and
			// Unassociated_Pictures children; any exception while reading is logged by the catch
			// below, and entries added before it stay in the list.
			for (int i=0; i<nodes.length; i++) {
				Node node = nodes[i];
				
				Node location = XMLDocuments.getChild(node, "Location");
				Node associatedPictures = XMLDocuments.getChild(node, "Associated_Pictures");
				Node unassociatedPictures = XMLDocuments.getChild(node, "Unassociated_Pictures");
				ImportHistory history = new ImportHistory(location.getTextContent());
				history.setAssociatedPictures(associatedPictures.getTextContent());
				history.setUnassociatedPictures(unassociatedPictures.getTextContent());
				histories.add(history);
			}
		} catch (Exception e) {
			Message.printError("ImportHistoryManager", e, "Error reading histories.");
		}
	}
    
    private void saveHistories() {
		String path = getImportHistoryPath();
		if (path == null) {
			return;
		}
		try {
			// The document is built from scratch each time, so entries removed from the list
			// disappear from the file.
			Document document = XMLDocuments.newDocument();
			Element documentElement = XMLDocuments.appendElement(document, "History_Imports", null);
			for (int i=0; i<histories.size(); i++) {
				ImportHistory history = histories.get(i);
				
				Element element = XMLDocuments.appendElement(documentElement, "History_Import", null);
				
				XMLDocuments.appendElement(element, "Location", history.getLocation());
				XMLDocuments.appendElement(element, "Associated_Pictures", history.getAssociatedPictures());
				XMLDocuments.appendElement(element, "Unassociated_Pictures", history.getUnassociatedPictures());
			}
			XMLDocuments.writeDocument(document, path, true);
		} catch (Exception e) {
			Message.printError("ImportHistoryManager", e, "Error saving histories.");
		}
	}
}
