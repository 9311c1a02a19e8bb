package com.torvibex.orbit.core.render.symbol;

import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.util.ArrayList;

/**
 * Finds the symbol libraries (.osl files) of the symbols folder of the system.
 */
public final class SymbolLibraryScanner {

    /** The folder of the symbol libraries of the system. */
    private static final String SYMBOLS_FOLDER = "<SYSTEMPATH>/symbols";

    private SymbolLibraryScanner() {
    }

    /**
     * Adds the libraries of the symbols folder that are not in a list yet (by location).
     * @param libraries The list of libraries.
     */
    public static void scanLibraries(ArrayList<SymbolLibraryWrapper> libraries) {
        File folder = new File(Settings.replaceMetaMappings(SYMBOLS_FOLDER));
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!file.isFile() || !file.getName().toLowerCase().endsWith(".osl")) {
                continue;
            }
            String location = file.getPath();
            boolean known = false;
            for (SymbolLibraryWrapper w : libraries) {
                known |= location.equals(w.getResourceLocation());
            }
            if (!known) {
                libraries.add(new SymbolLibraryWrapper(FileSystem.getName(location, false), null, location));
            }
        }
    }
}
