package com.torvibex.orbit.core.render.symbol;

import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.PathRenderer;
import com.torvibex.orbit.core.render.renderer.PointRenderer;
import com.torvibex.orbit.core.render.style.SymbolStyle;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.tool.Files;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;

/**
 * This class is used to manage all the symbol-libraries known by TorviBex
 * to read/hold the files and/or the osl files-on-its side of the symbol-libraries.
 *
 */
public final class SymbolLibraryManager {

	/**
	 * Name of the default library.
	 */
    public static final String DEFAULT_LIBRARY = "DefaultSymbols";

	/**
	 * List containing all symbol-library declared.
	 */
	private static ArrayList<SymbolLibraryWrapper> libraries = new ArrayList<SymbolLibraryWrapper>();

	/**
	 * Add a symbol-library to the list.
	 * @param wrapper SymbolLibraryWrapper.
	 */
	public static void addLibrary(SymbolLibraryWrapper wrapper) {
		// Every access to the shared list locks on the list itself, so additions, removals and
		// scans never interleave.
		synchronized (libraries) {
			libraries.add(wrapper);
		}
	}

	/**
	 * Remove a symbol-library in the list.
	 * @param wrapper SymbolLibraryWrapper
	 */
	public static void removeLibrary(SymbolLibraryWrapper wrapper) {
		synchronized (libraries) {
			libraries.remove(wrapper);
		}
	}

	/**
	 * Get all the symbol libraries known by TorviBex.
	 * @return SymbolLibraryWrapper[] all SymbolLibraryWrapper contained in the list.
	 */
	public static SymbolLibraryWrapper[] getLibraries() {
		// The list is rescanned on every call while the lock is held. The returned array is a
		// snapshot, so later changes to the list do not show up in it.
		synchronized (libraries) {
            SymbolLibraryScanner.scanLibraries(libraries);
            return libraries.toArray (new SymbolLibraryWrapper[0]);
        }
	}

	/**
	 * Test if the name is the default library.
	 * @param name String
	 * @return boolean True if the name is the default library.
	 */
	public static boolean isDefaultLibraryName (String name) {
		if (name == null) {
			return false;
		}
		else if (name.equalsIgnoreCase(DEFAULT_LIBRARY)) {
			return true;
		}
		else if (name.equals("com.torvibex.orbit.core.render.symbol.DefaultSymbolLibrary")) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Get the default library. Return the default library if it exist, otherwise return
	 * the first library found.
	 * @return SymbolLibraryWrapper
	 */
	public static SymbolLibraryWrapper getDefaultLibrary() {
		SymbolLibraryWrapper[] libs;
		libs = getLibraries();
		// Each call triggers a rescan through getLibraries.
		for (int i = 0 ; i < libs.length ; i++) {
			if (isDefaultLibraryName (libs [i].getName())) {
				return libs [i];
			}
		}
		// Returns null only when no library is known at all. Otherwise, without a default-named
		// library, the first library in list order stands in.
		if (libs.length == 0) {
			Message.printWarning ("SymbolLibraryManager",
				"Unable to load the default symbol library");
			return null;
		}
		return libs [0];
	}

	/**
	 * Find a symbol-library by its name.
	 * If the name is the default library name, the default library is returned.
	 * Return null if the library cannot be found.
	 * @param name Library name to find.
	 * @return SymbolLibraryWrapper
	 */
	public static SymbolLibraryWrapper findLibrary(String name) {
		SymbolLibraryWrapper[] libs;
		// A default name goes through getDefaultLibrary, so this may return a library that does
		// not carry the default name.
		if (isDefaultLibraryName (name)) {
			return getDefaultLibrary();
		}
		libs = getLibraries();
		// Matching ignores case, and the first match in list order wins.
		for (int i = 0 ; i < libs.length ; i++) {
		    if (name.equalsIgnoreCase (libs[i].getName())) {
		    	return libs [i];
		    }
		}
		return null;
	}

	/**
	 * Copy the resource file of the symbol-library.
	 * @param outputFile File to copy.
	 * @param library SymbolLibraryWrapper
	 * @throws Exception
	 */
	private static void copyLibraryResource(File outputFile, SymbolLibraryWrapper library) throws Exception {
		File inputFile;

		inputFile = new File(library.getResourceLocation());

		// A missing source file is skipped without notice, so no osl file is produced.
		if (inputFile.exists()) {
			Message.print("SymbolLibraryManager","Copy symbol-library from location '"+inputFile.getAbsolutePath()+"' to '"+outputFile.getAbsolutePath()+"'");
			Files.copyFile (inputFile, outputFile, null);
		}
	}

	/**
	 * Write a osl file from all layer's setup by copying the first used symbol-library.
	 * @param outputFile File to edit.
	 * @param legend Legend. The content of the file is based on this Legend.
	 * @throws Exception
	 */
	private static void writeOslFromLegend(File outputFile, Legend legend) throws Exception {
		ArrayList<SymbolLibraryWrapper> libraryPoint = new ArrayList<SymbolLibraryWrapper>();
		ArrayList<SymbolLibraryWrapper> libraryLine = new ArrayList<SymbolLibraryWrapper>();
		SymbolLibraryWrapper checkUsedLib;
		Modifier modifLibrary;
		String usedLibName;
		LegendSetup setup;
		Modifier modif;
		ModifierSet set;

		Integer visibili;
		// A null legend writes nothing.
		if (legend != null) {
			for (int i = 0 ; i < legend.size() ; i++) {
				setup = legend.get (i);
				// Point renderers count whenever a library modifier exists. Path renderers count
				// only when their visibility value is exactly 1.
				if (setup.getRenderer() instanceof PointRenderer) {
					set = setup.getModifierSet();
					if (set != null) {
						modif = set.find("Symbol.Library", null);
						if (modif != null) {
							usedLibName = (String) modif.getDefaultPValue (SymbolStyle._LIBRARY);
							checkUsedLib = findLibrary (usedLibName);
							if (checkUsedLib != null) {
								libraryPoint.add (checkUsedLib);
							}
						}
					}
				}
				else if (setup.getRenderer() instanceof PathRenderer) {
					set = setup.getModifierSet();
					if (set != null) {
						modif = set.find("Symbol.Visibility", null);
						if (modif != null) {
							// A non-Integer value here, or a non-String library value, throws
							// ClassCastException, which reaches the caller's catch block.
							visibili = (Integer) modif.getDefaultPValue (SymbolStyle._VISIBILITY);
							if ((visibili != null) && (visibili.intValue() == 1)) {
								modifLibrary = set.find("Symbol.Library", null);
								if (modifLibrary != null) {
									usedLibName = (String) modifLibrary.getDefaultPValue (SymbolStyle._LIBRARY);
									checkUsedLib = findLibrary (usedLibName);
									if (checkUsedLib != null) {
										libraryLine.add (checkUsedLib);
									}
								}
							}
						}
					}
				}
			}
			
			// Only one library is copied. The first point-renderer library takes priority over any
			// path-renderer library, whatever the legend order.
			if (libraryPoint.size() > 0) {
				copyLibraryResource (outputFile, libraryPoint.get(0));
			}
			else if (libraryLine.size() > 0) {
				copyLibraryResource (outputFile, libraryLine.get(0));
			}
		}
	}

	/**
	 * Get the osl file associated with the olg or the ovt/ovf/owfs file.
	 * @param fileName File name.
	 * @return return The osl file.
	 */
	private static File getOslFile(String fileName) {
		String oslFileName;
		// The osl file sits in the same place with the same name, only the extension changed to
		// osl.
		oslFileName = Files.replaceExtension (fileName, "osl");
		return new File (oslFileName);
	}

	/**
	 * Test if the file have a osl file next to it.
	 * @param fileName File to test.
	 * @return boolean True if the file have a osl file.
	 */
	public static boolean oslFileExists (String fileName) {
		File oslFile;
		oslFile = getOslFile (fileName);
		return oslFile.exists();
	}

	/**
	 * Test if the file accept a osl file next to it.
	 * @param fileName File name to test.
	 * @return boolean True if the file accept a osl file next to it.
	 */
	public static boolean canHaveOslNextToIt (String fileName) {
		// Only these three extensions qualify, and a null name never does.
		if (fileName == null) {
			return false;
		}
		if (Strings.endsWith (fileName, ".ovf")) {
			return true;
		}
		else if (Strings.endsWith (fileName, ".ovt")) {
			return true;
		}
		else if (Strings.endsWith (fileName, ".owfs")) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Create a default osl file next to a file.
	 * @param fileName File name.
	 * @return boolean True if no error occurred.
	 */
	public static boolean createOslFileWithoutChecks(String fileName) {
		File oslFile;
		I_OrbitClient client;
		I_DataSet dataOpened;

		try {
			// Unlike checkOslFile, this skips the extension and existence checks, so an existing
			// osl file can be overwritten.
			oslFile = getOslFile (fileName);

			client = OrbitClientFactory.create();
			client.open();
			dataOpened = client.openDataSet(fileName);
			if (dataOpened != null) {
				writeOslFromLegend (oslFile,dataOpened.getLegend());
			}
			client.close();
			// Returns true even when the dataset could not be opened or no library was copied.
			// False means only that an exception was caught.
			return true;
		}
		catch (Exception e) {
			Message.printError("SymbolLibraryManager",e,"Error while creating osl file without checks");
			return false;
		}
	}
	
	/**
	 * Check integrity of osl file if the dataFileLocation a ovf/ovt/owfs file. 
	 * Create the osl file if it does not exist.
	 * @param dataFileLocation String location of the file.
	 */
	public static void checkOslFile (String dataFileLocation) {
		File oslFile;
		I_OrbitClient client;
		I_DataSet dataOpened;
		
		try {
			// Files without an ovf/ovt/owfs ending are ignored silently.
			if (!canHaveOslNextToIt (dataFileLocation)) {
				return;
			}
			
			oslFile = getOslFile(dataFileLocation);
			// An existing osl file is never replaced. Only a missing one is generated from the
			// dataset's legend.
			if (!oslFile.exists()) {
				client = OrbitClientFactory.create();
				client.open();
				dataOpened = client.openDataSet (dataFileLocation);
				
				if (dataOpened != null) {
					writeOslFromLegend (oslFile,dataOpened.getLegend());
				}
				client.close();
			}
			else {
			    Message.print("SymbolLibraryManager", "Already osl file next '"+dataFileLocation+"'");
			}
		}
		catch (Exception e) {
			Message.printError ("SymbolLibraryManager", e, "Error while checking osl file with ovt/ovf/owfs file");
		}
	}
	
	/**
	 * Delete a osl file if there is a olg file.
	 * @param olgfileLocation String location of the file.
	 */
	public static void deleteOslFile(String olgfileLocation) {
		File oslFile;
		
		if (olgfileLocation == null) {
			return;
		}
		try {
			// Only names ending in ".olg" (case-sensitive) have their osl removed. Failures are
			// logged rather than thrown.
			if (olgfileLocation.endsWith (".olg")) {
				oslFile = getOslFile (olgfileLocation);
				if (oslFile.exists()) {
					Message.print("SymbolLibraryManager", "Delete osl file next '"+olgfileLocation+"'");
					Files.deleteFile (oslFile, false);
				}
			}
			
		}
		catch (Exception e) {
			Message.printError ("SymbolLibraryManager", e, "Error while delet osl file next olg file");
		}
	}
	
	/**
	 * Create osl file next to a olg file.
	 * @param dataFileLocation String location of the file.
	 * @param legend Legend to use.
	 */
	public static void checkOslFile (String dataFileLocation, Legend legend) {
		File oslFile;
		
		if ((dataFileLocation == null) || (legend == null)) {
			return;
		}
		try {
			// This message is logged before the extension test, so it also appears for files that
			// are then ignored.
			Message.print("SymbolLibraryManager", "Check osl file with olg file'"+dataFileLocation+"'");
			// Only olg files are handled here, and an existing osl file is left untouched.
			if (!dataFileLocation.endsWith (".olg")) {
				return;
			}
			oslFile = getOslFile (dataFileLocation);
			if (!oslFile.exists()) {
				writeOslFromLegend(oslFile,legend);
			}
			else {
			    Message.print("SymbolLibraryManager", "Already osl file next '"+dataFileLocation+"'");
			}
		}
		catch (Exception e) {
			Message.printError ("SymbolLibraryManager", e, "Error while checking osl file with olg file");
		}
	}

	/**
	 * Create the osl file if it does not exist. If there is no dataFileLocation,
	 * the dataset name is used as location.
	 * @param dataset I_DataSet to analize.
	 * @param dataFileLocation String location of the file.
	 */
	public static void checkOslFile (I_DataSet dataset, String dataFileLocation) {
		File oslFile;

		if (dataset == null) {
			return;
		}
		try {
			// Without an explicit location, the dataset name is used as the path, and no extension
			// check is applied.
			if (dataFileLocation == null) {
				dataFileLocation = dataset.getDataSetName();
			}

			oslFile = getOslFile (dataFileLocation);

			if (!oslFile.exists()) {
			    writeOslFromLegend (oslFile, dataset.getLegend());
			}
		}
		catch (Exception e) {
			Message.printError ("SymbolLibraryManager", e, "Error while checking osl file with dataset");
		}
	}
	
	/**
	 * Default constructor of a SymbolLibraryManager.
	 */
	private SymbolLibraryManager() {
		
	}

}
