package com.torvibex.orbit.core.coordinate.system;

import com.torvibex.tool.io.FileSystem;

import java.nio.charset.StandardCharsets;

/**
 * Reads well-known text files such as .prj files.
 */
public final class WellKnownTextFile {
    private WellKnownTextFile() {
    }

    /**
     * Reads the text of a file, lines joined and trimmed.
     *
     * @throws Exception when the file cannot be read
     */
    public static String readFileText(String file) throws Exception {
        String text = new String(FileSystem.readFile(file), StandardCharsets.UTF_8);
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        return text.replace("\r", "").replace("\n", " ").trim();
    }
}
