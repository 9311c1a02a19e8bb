package com.torvibex.app.torvibex.tool.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A source path and a target path with '*' wildcards, such as "d:/in/*.jpg" and "d:/out/*.tif".
 * The wildcards may stand in the name or in directory names (each within one path part). The source files are the files matching the source path;
 * the target of a source file is the target path with each wildcard replaced by the text that the
 * same wildcard matched in the source path.
 */
public final class WildcardHandler {

    /** The wildcard. */
    private static final char WILDCARD = '*';

    private final String sourcePattern;
    private final String targetPattern;
    private final Pattern sourceRegex;

    private WildcardHandler(String sourcePattern, String targetPattern) {
        this.sourcePattern = sourcePattern;
        this.targetPattern = targetPattern;
        this.sourceRegex = toRegex(sourcePattern);
    }

    /**
     * Create a handler for a source and a target path.
     *
     * @param source the source path
     * @param target the target path
     * @return the handler, or null when the source has no wildcard or the target has not as many
     *         wildcards as the source
     */
    public static WildcardHandler create(String source, String target) {
        if (source == null || target == null) {
            return null;
        }
        String s = normalize(source.trim());
        String t = normalize(target.trim());
        int count = count(s);
        if (count == 0 || count(t) != count) {
            return null;
        }
        return new WildcardHandler(s, t);
    }

    /**
     * Give the existing files that match the source path, sorted by path.
     *
     * @return the source files (empty when none match)
     */
    public File[] getSourceFiles() {
        ArrayList<File> found = new ArrayList<File>();
        String[] parts = sourcePattern.split("/", -1);
        /* A path starting with "/" has an empty first part: start at the root. */
        File start = (parts[0].length() == 0) ? new File("/") : null;
        collect(start, parts, 0, found);
        File[] files = found.toArray(new File[0]);
        Arrays.sort(files);
        return files;
    }

    /**
     * Give the target file of a source file.
     *
     * @param sourceFile a file matching the source path
     * @return the target file, or null when the file does not match the source path
     */
    public File getTargetFile(File sourceFile) {
        Matcher matcher = sourceRegex.matcher(normalize(sourceFile.getPath()));
        if (!matcher.matches()) {
            return null;
        }
        StringBuilder target = new StringBuilder();
        int group = 1;
        for (int i = 0; i < targetPattern.length(); i++) {
            char c = targetPattern.charAt(i);
            if (c == WILDCARD) {
                target.append(matcher.group(group++));
            } else {
                target.append(c);
            }
        }
        return new File(target.toString());
    }

    /** Walk the parts of the pattern from a directory (null for the working directory). */
    private static void collect(File directory, String[] parts, int index, ArrayList<File> found) {
        if (index == parts.length) {
            return;
        }
        String part = parts[index];
        boolean last = (index == parts.length - 1);
        if (part.length() == 0 && index == 0) {
            collect(directory, parts, 1, found);
            return;
        }
        if (part.indexOf(WILDCARD) < 0) {
            File next = (directory == null) ? new File(part) : new File(directory, part);
            if (last) {
                if (next.isFile()) {
                    found.add(next);
                }
            } else if (next.isDirectory()) {
                collect(next, parts, index + 1, found);
            }
            return;
        }
        File[] entries = ((directory == null) ? new File(".") : directory).listFiles();
        if (entries == null) {
            return;
        }
        Pattern regex = toRegex(part);
        for (File entry : entries) {
            if (!regex.matcher(entry.getName()).matches()) {
                continue;
            }
            File next = (directory == null) ? new File(entry.getName()) : entry;
            if (last) {
                if (next.isFile()) {
                    found.add(next);
                }
            } else if (next.isDirectory()) {
                collect(next, parts, index + 1, found);
            }
        }
    }

    /** A regular expression matching a path with wildcards; each wildcard is a group. */
    private static Pattern toRegex(String pattern) {
        StringBuilder regex = new StringBuilder();
        int start = 0;
        for (int i = 0; i < pattern.length(); i++) {
            if (pattern.charAt(i) == WILDCARD) {
                regex.append(Pattern.quote(pattern.substring(start, i))).append("([^/]*)");
                start = i + 1;
            }
        }
        regex.append(Pattern.quote(pattern.substring(start)));
        return Pattern.compile(regex.toString());
    }

    /** The number of wildcards in a path. */
    private static int count(String path) {
        int count = 0;
        for (int i = 0; i < path.length(); i++) {
            if (path.charAt(i) == WILDCARD) {
                count++;
            }
        }
        return count;
    }

    /** A path with '/' as separator. */
    private static String normalize(String path) {
        return path.replace('\\', '/');
    }
}
