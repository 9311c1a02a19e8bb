/*
 * Resolves symbol libraries by name. getSymbolLibrary first asks SymbolLibraryManager for a
 * registered wrapper, and reads the file at the given location only when no wrapper is found or
 * its library cannot be obtained. loadLibrary parses that file and registers it with
 * SymbolLibraryManager under the name, so later lookups for the same name are answered by the
 * manager. Read or parse failures are logged and yield null.
 */
package com.torvibex.orbitx.publisher.publics;

import com.torvibex.orbit.core.render.symbol.SymbolLibrary;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryManager;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryReader;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryWrapper;
import com.torvibex.orbitx.publisher.dataset.DataSetFactory;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;

import java.io.BufferedReader;
import java.util.HashMap;

public class SymbolLibraryUtil {

    // The default symbol library used in the publisher
    public final static String DefaultPublisherSymbolLibraryName = "DefaultPublisherSymbols";
    /**
     * Each name goes with the location below it; getSymbolLibrary reads the location only when the
     * name is not already registered.
     */
    public final static String DefaultPublisherSymbolLibraryLocation = "CODE:/resources_ext_ind_publisher2/symbols/default_publisher_symbols.txt";

    // The default symbol library
    public final static String DefaultSymbolLibraryName = "DefaultSymbols";
    public final static String DefaultSymbolLibraryLocation = "CODE:/resources_ext_ind_publisher2/symbols/default_symbols.txt";

    // Symbol libraries by name
    private static HashMap<String, Object> cache = new HashMap<String, Object>();

    // Gets the default symbol library
    public static SymbolLibrary getDefaultSymbolLibrary() {
        return getSymbolLibrary(
                DefaultSymbolLibraryName,
                DefaultSymbolLibraryLocation);
    }

    // Gets a symbol library by name
    public static SymbolLibrary getSymbolLibrary(
            String name,
            String location) {
        // A registered wrapper wins. If its getLibrary throws, the error is logged and the code
        // falls through to loading from the location.
        SymbolLibraryWrapper wrapper = SymbolLibraryManager.findLibrary(name);
        if (wrapper != null) {
            try {
                return wrapper.getLibrary();
            } catch (Exception e) {
                Message.printError(
                        "SymbolLibraryUtil",
                        e,
                        "Error loading library.");
            }
        }
        if (cache.containsKey(name)) {
            return (SymbolLibrary) cache.get(name);
        } else {
            try {
                // A failed load returns null, and that null reaches the caller.
                SymbolLibrary symbolLibrary = loadLibrary(
                        name,
                        location);
                cache.put(name, symbolLibrary);
                return (SymbolLibrary) cache.get(name);
            } finally {
                cache.remove(name);
            }
        }
    }

    // Loads a symbol library
    private static SymbolLibrary loadLibrary(String name, String location) {
        try {
            // Read the file into one string
            String nameIn = location;
            BufferedReader br = Resources.openTextFile(nameIn);
            StringBuffer sb = new StringBuffer();
            String record = null;
            try {
                // Lines are appended without separators, so the whole file becomes one string.
                do {
                    record = br.readLine();
                    if (record != null) {
                        sb.append(record);
                    }
                } while (record != null);
            } finally {
                // Closed in finally so the reader is released even if readLine throws.
                br.close();
            }

            // The joined text is decoded with Numbers.decodeBase64 and parsed with a new
            // DataSetFactory.
            SymbolLibrary lib = SymbolLibraryReader.readFromContent(
                    name,
                    Numbers.decodeBase64(sb.toString()),
                    new DataSetFactory());

            // Adds a wrapper holding the location only when no library of that name is registered
            // yet, so an earlier registration is kept.
            if (SymbolLibraryManager.findLibrary(name) == null) {
                SymbolLibraryWrapper wrapper = new SymbolLibraryWrapper(
                        name,
                        lib,
                        nameIn);
                SymbolLibraryManager.addLibrary(wrapper);
            }

            return lib;
        } catch (Exception e) {
            // Any exception from opening, reading, decoding or parsing ends here: it is logged and
            // null is returned.
            Message.printError(
                    "SymbolLibraryUtil",
                    e,
                    "Error while reading symbol library.");
            return null;
        }
    }

}
