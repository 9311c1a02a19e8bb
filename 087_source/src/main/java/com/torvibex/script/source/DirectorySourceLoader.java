/*
 * Serves script sources from one root directory for ScriptRuntime. hasSource reports whether the
 * file for a slash-separated class path exists, and readSource then reads it by the name plus the
 * returned extension. listSystemSources walks the whole tree for ".script" files.
 */
package com.torvibex.script.source;

import com.torvibex.script.model.GenericClassName;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads script sources from a directory: class "A.B.C" is in the file "A/B/C.script".
 */
public final class DirectorySourceLoader extends SourceLoader {

    /** The type, and file extension, of the sources this loader reads. */
    public static final String TYPE = "script";

    private final File directory;

    /**
     * @param directory the root directory of the sources
     */
    public DirectorySourceLoader(File directory) {
        this.directory = directory;
    }

    @Override
    public String[] listSystemSources() {
        List<String> names = new ArrayList<>();
        // Names are relative to the root with "/" between folders, e.g. "Demo/Example.script", and
        // are sorted so the order is stable.
        list(directory, "", names);
        Collections.sort(names);
        return names.toArray(new String[0]);
    }

    private static void list(File folder, String prefix, List<String> names) {
        File[] files = folder.listFiles();
        // listFiles gives null for a path that is not a directory or cannot be read; such a folder
        // is skipped.
        if (files == null) return;

        for (File file : files) {
            if (file.isDirectory()) list(file, prefix + file.getName() + "/", names);
            else if (file.getName().endsWith("." + TYPE)) names.add(prefix + file.getName());
        }
    }

    @Override
    public String hasSource(String filename, GenericClassName className) {
        // The empty string means no source here, and ScriptRuntime then tries the next loader or
        // the native classes.
        return new File(directory, filename + "." + TYPE).isFile() ? TYPE : "";
    }

    @Override
    public SourceFile readSource(String filename) throws Exception {
        // The filename already carries its extension; a missing or non-regular file gives
        // FileNotFoundException, which ScriptRuntime wraps.
        File file = new File(directory, filename);

        if (!file.isFile()) throw new FileNotFoundException(file.getPath());
        return new SourceFile(filename, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
