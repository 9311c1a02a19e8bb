/*
 * Keeps the user's import directory paths as a list of strings, loaded once from import.xml under
 * the given directory and rewritten in full after each add or remove. Each path is stored as the
 * text of an Import element under an Imports root.
 */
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
 * Manager to have access to import-path of user.
 */
public class ImportManager {

	private File directory;
	private List<String> directories;
	
	/**
	 * A null directory makes getImportPath return null, so loading and saving are skipped and the
	 * list stays in memory only.
	 */
	public ImportManager(File directory) {
		this.directory = directory;
		this.directories = new ArrayList<>();
		
		loadDirectories();
		Message.print("ImportManager", "Number of import-directories : "+ directories.size());
	}

	public String[] getDirectories() {
		return directories.toArray(new String[0]);
	}
	
	/**
	 * Paths are compared with String equals, so the same directory written differently, for
	 * example with a trailing slash, counts as a new entry.
	 */
	public void addDirectory(String path) {
		if (directories.contains(path)) {
			return;
		}
		Message.print("ImportManager", "Add directory : "+ path);
		directories.add(path);
		saveDirectories();
	}
	
	public void removeDirectory(String path) {
		if (!directories.contains(path)) {
			return;
		}
		Message.print("ImportManager", "Remove directory : "+ path);
		directories.remove(path);
		saveDirectories();
	}
	

    public String getImportPath() {
        if (directory == null) {
        	Message.printError("ImportManager", "Import path is 'null'");
            return null;
        }

        String path = Settings.replaceMetaMappings(directory.getPath() +"/"+ "import.xml");
        return path;
    }
	
    private void loadDirectories() {
		// Cleared first so a missing file, a missing Imports root or a read error leaves no old
		// entries; on an error partway through, paths read before it are kept.
		directories.clear();
		String path = getImportPath();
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
			Node documentElement = XMLDocuments.getChild(document, "Imports");
			if (documentElement == null) {
				return;
			}
			Node[] nodes = XMLDocuments.getChildren(documentElement, "Import");

			for (Node node : nodes) {
				directories.add(node.getTextContent());
			}
		} catch (Exception e) {
			Message.printError("ImportManager", e, "Error reading directories.");
		}
	}
    
    private void saveDirectories() {
		String path = getImportPath();
		if (path == null) {
			return;
		}
		try {
			// Saving writes every path in list order, replacing the file's previous contents.
			Document document = XMLDocuments.newDocument();
			Element documentElement = XMLDocuments.appendElement(document, "Imports", null);
			for (String directory : directories) {
				XMLDocuments.appendElement(documentElement, "Import", directory);
			}
			XMLDocuments.writeDocument(document, path, true);
		} catch (Exception e) {
			Message.printError("ImportManager", e, "Error saving directories.");
		}
	}
}
