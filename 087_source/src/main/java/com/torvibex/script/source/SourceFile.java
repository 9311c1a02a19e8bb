package com.torvibex.script.source;

/**
 * The text of one script source, with the name it was read under.
 */
public final class SourceFile {

    private final String filename;
    private final String text;

    /**
     * @param filename the source file name, as the loader knows it
     * @param text     the source text
     */
    public SourceFile(String filename, String text) {
        this.filename = filename;
        this.text = text;
    }

    /**
     * @return the source file name, as the loader knows it
     */
    public String getFilename() {
        return filename;
    }

    /**
     * @return the source text
     */
    public String getText() {
        return text;
    }
}
