package com.torvibex.tool.library;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the native libraries (DLLs, shared objects) the application loads.
 */
public final class Library {

    // All members are static.
    private Library() {
    }

    /**
     * Find a native library file. It is looked for in the library path (&lt;LIBPATH&gt;), the
     * "lib" directory of the system path, then the directories of the system properties
     * "jna.library.path" and "java.library.path".
     *
     * @param name the file name of the library
     * @return the file found, or else the (missing) file in the library path; check
     *         {@link File#exists()}
     */
    public static File findLibrary(String name) {
        List<File> directories = new ArrayList<File>();
        String libPath = Settings.getMetaMapping("<LIBPATH>");
        if (libPath != null) {
            directories.add(new File(libPath));
        }
        String systemPath = Settings.getMetaMapping("<SYSTEMPATH>");
        if (systemPath != null) {
            directories.add(new File(systemPath, "lib"));
        }
        addPath(directories, System.getProperty("jna.library.path"));
        addPath(directories, System.getProperty("java.library.path"));

        for (File directory : directories) {
            File file = new File(directory, name);
            if (file.isFile()) {
                Message.print("Library", "Found library '" + file.getPath() + "'");
                return file;
            }
        }
        File missing = directories.isEmpty() ? new File(name) : new File(directories.get(0), name);
        Message.printWarning("Library", "Library '" + name + "' not found (expected at '" + missing.getPath() + "')");
        return missing;
    }

    /** Add the directories of a search path. */
    private static void addPath(List<File> directories, String path) {
        if (path == null) {
            return;
        }
        for (String directory : path.split(File.pathSeparator)) {
            if (directory.length() > 0) {
                directories.add(new File(directory));
            }
        }
    }
}
