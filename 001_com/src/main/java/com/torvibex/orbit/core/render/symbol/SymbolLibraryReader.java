package com.torvibex.orbit.core.render.symbol;

import com.torvibex.orbit.core.dataset.factory.ADataSetFactory;
import com.torvibex.orbit.core.render.symbol.dataset.DataSetSymbolReader;
import com.torvibex.orbit.core.render.symbol.image.ImageSymbolReader;
import com.torvibex.orbit.core.render.symbol.text.TextSymbolReader;
import com.torvibex.orbit.core.render.symbol.vector.VectorSymbolReader;
import com.torvibex.orbit.system.dataset.driver.ResourcePool;
import com.torvibex.orbit.system.dataset.driver.ZipFileResourcePool;
import com.torvibex.orbit.system.dataset.driver.ZipStreamResourcePool;
import com.torvibex.tool.Strings;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.itemio.ItemInput;
import com.torvibex.tool.itemio.ItemInputStream;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resource;
import com.torvibex.tool.resource.Resources;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/**
 * Reader for symbol libraries.
 *
 */
public final class SymbolLibraryReader {

	/**
	 * Read a symbol library from a ResourcePool.
	 * @param libraryResource - Name of the library resource.
	 * @param container - Resource container.
	 * @param factory - Dataset factory.
	 * @return The symbol library read.
	 * @throws Exception
	 */
	private static SymbolLibrary readLibrary (
				String libraryResource,
				ResourcePool container,
				ADataSetFactory factory
			) throws Exception {
		ArrayList<Symbol> symbols = new ArrayList<Symbol>();
		Properties props;
		String res;
		String[] resourceList;
		Symbol symbol;
		boolean firstLoop, accessOk;
		
		firstLoop = true;
		resourceList = container.listResources();
		// One failing resource is logged and skipped. The rest of the library is still read.
		for (int i = 0 ; i < resourceList.length ; i++) {
			try {
				// The access test runs only if the very first resource is a visible image symbol.
				// If the first resource is anything else, no test runs at all.
				if (firstLoop) {
					res = resourceList [i];
					//The access test is done once, on the first resource, only for image symbols
					if (!SymbolLibraryReader.isHiddenFile (container, res) &&
						(VectorSymbolReader.acceptsResource (res) ||
						 ImageSymbolReader.acceptsResource (res) ||
						 TextSymbolReader.acceptsResource (res) ||
						 DataSetSymbolReader.acceptsResource (res)) &&
						ImageSymbolReader.acceptsResource (res)) {
						// If this throws, firstLoop stays true, so the test is retried on the next
						// resource.
						accessOk = ImageSymbolReader.doOneTimeTest (container, res);
					}
					else {
						accessOk = true;
					}
					if (!accessOk) {
						Message.printError ("SymbolLibraryReader", 
								"No access to internet for library '"+libraryResource+"'!");
						// A failed access test stops reading altogether, and a library with no
						// symbols is returned.
						break;
					}
				}
				firstLoop = false;
				
				res = resourceList [i];

				if (SymbolLibraryReader.isHiddenFile (container, res)) {
					continue;
				}

				if (!VectorSymbolReader.acceptsResource (res) &&
					!ImageSymbolReader.acceptsResource (res) &&
					!TextSymbolReader.acceptsResource (res) &&
					!DataSetSymbolReader.acceptsResource (res)) {
					continue;
				}

				// Properties come from an "ini" resource with the same base name. If none exists,
				// the reader gets an empty set.
				props = new Properties();
				//Properties
				String basePropFileName = FileSystem.replaceExtension (res, "ini");
				if (container.hasResource(basePropFileName)) {
					ItemInput propStream = container.readResource(basePropFileName);
					if (propStream != null) {
						try {
							props.load(new ItemInputStream (propStream));
						}
						finally {
							container.closeRead (propStream);
						}
					}
				}
				//Store the name
				String sbName = FileSystem.getName (res, false);

				//A VectorSymbol?
				symbol = null;
				// These checks are not exclusive. When several readers accept a resource, the last
				// accepting reader's result is kept.
				if (VectorSymbolReader.acceptsResource(res)) {
					symbol = VectorSymbolReader.read (sbName,res, container,props);
				}
				//An ImageSymbol?
				if (ImageSymbolReader.acceptsResource(res)) {
					symbol = ImageSymbolReader.read (sbName,res, container,props);
				}
				//A TextImageSymbol?
				if (TextSymbolReader.acceptsResource(res)) {
					symbol = TextSymbolReader.read (sbName,res, container,props);
				}
				//A DataSetSymbol?
				if (DataSetSymbolReader.acceptsResource(res)) {
					symbol = DataSetSymbolReader.read(sbName, res, container, props, factory);
				}

				if (symbol != null) {
					symbols.add(symbol);
				}
				else {
					Message.print ("SymbolLibraryReader","Symbol '"+sbName+"' was not read");
				}
			}
			catch (Exception e) {
				Message.printError ("SymbolLibraryReader", e, "Error while reading symbol '"+resourceList [i]+"'");
			}
		}

		//Store the library
		Symbol[] symbolList;
		// Symbols are ordered with SymbolNameComparator, not in archive order.
		symbolList = symbols.toArray(new Symbol [0]);
		Arrays.sort (symbolList, new SymbolNameComparator ());
		return new SymbolLibrary (libraryResource, symbolList);
	}

	/**
	 * Read symbol library as a resource from a library local path.
	 * @param localResourcePath - Location of the library.
	 * @param factory - DataSet factory.
	 * @return SymbolLibrary
	 * @throws Exception
	 */
	public static SymbolLibrary read(
			String localResourcePath,
			ADataSetFactory factory
		) throws Exception {
		String libName;
		SymbolLibrary library;
		ResourcePool container;

		libName = FileSystem.getName (localResourcePath, false);
		Message.print ("SymbolLibraryReader", "Reading symbol library '"+localResourcePath+"'");

		File file = new File (localResourcePath);
		// A path that is not an existing file is resolved through Resources and read as a zip
		// stream. An existing file is opened directly as a zip file.
		if (!file.exists()) {
			Resource resource = Resources.create (localResourcePath);

			if (!resource.canInput ()) {
				throw new RuntimeException ("SymbolLibraryReader : Cannot read symbol library '"+localResourcePath+"'");
			}
    		container = new ZipStreamResourcePool (resource.getInputStream());
    	}
    	else {
    		container = ZipFileResourcePool.openFile (localResourcePath);
    	}

		library = SymbolLibraryReader.readLibrary (libName, container, factory);
		container.close();
		Message.print ("SymbolLibraryReader", "Read "+library.getSymbols().length+" symbols");
		return library;
	}

	/**
	 * Read symbol library from a byte[].
	 * @param libName - Libray name.
	 * @param byteArray - Byte array.
	 * @param factory - DataSet factory.
	 * @return READED SymbolLibrary
	 * @throws Exception
	 */
	public static SymbolLibrary readFromContent(
			String libName,
			byte[] byteArray,
			ADataSetFactory factory
			) throws Exception {
		SymbolLibrary library;
		ResourcePool container;

		Message.print ("SymbolLibraryReader", "Creating symbol library '"+libName+"'");

		container = ZipFileResourcePool.openFileContent (byteArray);
    	

		library = SymbolLibraryReader.readLibrary (libName, container, factory);
		container.close();
		Message.print ("SymbolLibraryReader", "Read "+library.getSymbols().length+" symbols");
		return library;
	}


	/**
	 * In this class, we only consider files. We consider as hidden
	 * <UL>
	 * <LI>entries ending with a path separator (directories)
	 * <LI>files beginning with a dot
	 * </UL>
	 * @param container Continer of file and folder.
	 * @param rName Path resoure to check
	 * @return True is hidden
	 */
	private static boolean isHiddenFile(ResourcePool container,
			String rName) {
		int begin;

		//Search the name of the file
		begin = rName.lastIndexOf('/');
		if (begin < 0) {
			begin = rName.lastIndexOf('\\');
		}
		// Turns a "not found" -1 into 0, so a bare name is examined from its first character.
		begin++;
		// A trailing separator leaves nothing after it, so the entry is treated as a directory and
		// hidden. For example, "icons/" gives begin 6, equal to its length. An empty name is
		// hidden as well.
		if (begin == Strings.getLength (rName)) {
			return true;
		}
		// For example, "icons/.cache" gives begin 6, where the character is '.', so it is hidden.
		if (Strings.equals (Strings.charStringAt (rName, begin), ".")) {
			return true;
		}
		return false;
	}

	/**
	 * Default constructor of a SymbolLibraryReader.
	 */
	private SymbolLibraryReader() {
		
	}

	
	
}
