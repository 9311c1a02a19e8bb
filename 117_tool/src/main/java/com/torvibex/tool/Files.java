package com.torvibex.tool;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.pattern.Pattern;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/**
 * File name manipulation and file system utilities.
 * File names may use '/' as well as '\' as separator. An extension is the text after the last
 * dot of the name part; it is returned and passed without the dot.
 */
public final class Files {

    /** Default copy buffer size. */
    private static final int BUFFER_SIZE = 64 * 1024;

    /**
     * Constructor.
     */
    private Files() {
    }

    // ------------------------------------------------------------------
    // Names
    // ------------------------------------------------------------------

    /**
     * Index of the last separator in a path, or -1.
     */
    private static int lastSeparator(String path) {
        return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    }

    /**
     * Index of the dot that starts the extension, or -1 when the name part has no extension.
     */
    private static int extensionDot(String path) {
        int dot = path.lastIndexOf('.');
        return (dot > lastSeparator(path)) ? dot : -1;
    }

    /**
     * Splits a path into directory (with its trailing separator), name and extension (with its
     * dot); for example "data/scan.las" gives "data/", "scan" and ".las". Missing parts are "".
     * @param path The path.
     * @return The three parts.
     */
    public static String[] split3(String path) {
        int sep = lastSeparator(path);
        int dot = extensionDot(path);
        String directory = path.substring(0, sep + 1);
        String name = (dot < 0) ? path.substring(sep + 1) : path.substring(sep + 1, dot);
        String extension = (dot < 0) ? "" : path.substring(dot);
        return new String[] { directory, name, extension };
    }

    /**
     * Returns the extension of a path, without the dot.
     * @param path The path.
     * @return The extension, or "" when there is none.
     */
    public static String getExtension(String path) {
        int dot = extensionDot(path);
        return (dot < 0) ? "" : path.substring(dot + 1);
    }

    /**
     * Checks the extension of a path, ignoring case.
     * @param path The path.
     * @param extension Extension, with or without the leading dot.
     * @return True when the path has that extension.
     */
    public static boolean hasExtension(String path, String extension) {
        if (path == null || extension == null) {
            return false;
        }
        String ext = extension.startsWith(".") ? extension.substring(1) : extension;
        return getExtension(path).equalsIgnoreCase(ext);
    }

    /**
     * Replaces the extension of a path, or adds one when it has none.
     * @param path The path.
     * @param extension New extension, with or without the leading dot ("ord", ".ord" or
     * ".classifications.txt"); "" only removes the extension.
     * @return The new path.
     */
    public static String replaceExtension(String path, String extension) {
        String base = trimExtension(path);
        if (extension == null || extension.length() == 0) {
            return base;
        }
        return extension.startsWith(".") ? base + extension : base + "." + extension;
    }

    /**
     * Removes the extension (and its dot) of a path.
     * @param path The path.
     * @return The path without extension.
     */
    public static String trimExtension(String path) {
        int dot = extensionDot(path);
        return (dot < 0) ? path : path.substring(0, dot);
    }

    /**
     * Removes the directory part of a path.
     * @param path The path.
     * @return The name with its extension.
     */
    public static String trimPath(String path) {
        return path.substring(lastSeparator(path) + 1);
    }

    /**
     * Removes the directory part and the extension of a path.
     * @param path The path.
     * @return The bare name.
     */
    public static String trimPathAndExtension(String path) {
        return trimExtension(trimPath(path));
    }

    /**
     * Removes the name part of a path.
     * @param path The path.
     * @return The directory, without trailing separator ("" when the path has no directory).
     */
    public static String trimFile(String path) {
        int sep = lastSeparator(path);
        return (sep < 0) ? "" : path.substring(0, sep);
    }

    /**
     * Removes trailing separators of a directory name (a root such as "/" is kept).
     * @param directory The directory name.
     * @return The directory name without trailing separator.
     */
    public static String trimDirectoryName(String directory) {
        String result = directory;
        while (result.length() > 1 && (result.endsWith("/") || result.endsWith("\\"))) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Adds a suffix to the name part of a path, before the extension; for example
     * "data/a.csv" with "_edit" gives "data/a_edit.csv".
     * @param path The path.
     * @param suffix The suffix.
     * @return The new path.
     */
    public static String addNameSuffix(String path, String suffix) {
        int dot = extensionDot(path);
        return (dot < 0) ? path + suffix : path.substring(0, dot) + suffix + path.substring(dot);
    }

    /**
     * Resolves a path relative to the directory of a base path.
     * @param basePath A file (its directory is used) or a directory.
     * @param path The path; an absolute path is returned unchanged.
     * @return The resolved path.
     */
    public static String getAbsolute(String basePath, String path) {
        if (path == null || new File(path).isAbsolute()) {
            return path;
        }
        File base = new File(basePath);
        File directory = base.isDirectory() ? base : base.getAbsoluteFile().getParentFile();
        return new File(directory, path).getPath();
    }

    /**
     * Makes a path relative to a base directory.
     * @param path The path.
     * @param basePath The base directory.
     * @return The relative path, or the path itself when it can not be made relative (for
     * example on another drive).
     */
    public static String makeRelative(String path, String basePath) {
        try {
            Path base = Paths.get(basePath).toAbsolutePath().normalize();
            Path target = Paths.get(path).toAbsolutePath().normalize();
            if (base.getRoot() == null || !base.getRoot().equals(target.getRoot())) {
                return path;
            }
            return base.relativize(target).toString();
        } catch (RuntimeException e) {
            return path;
        }
    }

    // ------------------------------------------------------------------
    // Listing
    // ------------------------------------------------------------------

    /**
     * Lists the files in a directory, sorted by name.
     * @param directory The directory.
     * @param pattern Name pattern with '*' and '?' wildcards (case is ignored), or null for all.
     * @param recursive True to include the files of all subdirectories.
     * @return Paths of the files (directory path plus name); empty when the directory does not
     * exist.
     */
    public static String[] listFiles(File directory, String pattern, boolean recursive) {
        ArrayList<String> result = new ArrayList<String>();
        collect(directory, pattern, recursive, false, result);
        return result.toArray(new String[0]);
    }

    /**
     * Lists the files matching a path with wildcards in its name part, for example
     * "c:/data/*.shp".
     * @param wildcards Path with wildcards in the name part.
     * @param recursive True to also search the subdirectories.
     * @return Paths of the matching files.
     */
    public static String[] listFiles(String wildcards, boolean recursive) {
        String directory = trimFile(wildcards);
        String pattern = trimPath(wildcards);
        if (directory.length() == 0) {
            directory = (lastSeparator(wildcards) == 0) ? wildcards.substring(0, 1) : ".";
        }
        return listFiles(new File(directory), pattern.length() == 0 ? null : pattern, recursive);
    }

    /**
     * Lists the subdirectories of a directory, sorted by name.
     * @param directory The directory.
     * @param recursive True to include the nested subdirectories as well.
     * @return Paths of the subdirectories.
     */
    public static String[] listDirectories(File directory, boolean recursive) {
        ArrayList<String> result = new ArrayList<String>();
        collect(directory, null, recursive, true, result);
        return result.toArray(new String[0]);
    }

    /**
     * Collects files or directories of a directory tree.
     */
    private static void collect(File directory, String pattern, boolean recursive, boolean directories, ArrayList<String> result) {
        File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                if (directories) {
                    result.add(child.getPath());
                }
                if (recursive) {
                    collect(child, pattern, true, directories, result);
                }
            } else if (!directories && (pattern == null || Pattern.matches(child.getName(), pattern))) {
                result.add(child.getPath());
            }
        }
    }

    // ------------------------------------------------------------------
    // Copy and delete
    // ------------------------------------------------------------------

    /**
     * Copies a file, replacing an existing target. Missing target directories are created and
     * the modification time is kept.
     * @param source Source file.
     * @param target Target file.
     * @param buffer Copy buffer, or null to allocate one.
     * @throws IOException When the copy fails.
     */
    public static void copyFile(File source, File target, byte[] buffer) throws IOException {
        byte[] b = (buffer != null && buffer.length > 0) ? buffer : new byte[BUFFER_SIZE];
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Files : Unable to create directory '" + parent + "'");
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            int n;
            while ((n = in.read(b)) >= 0) {
                out.write(b, 0, n);
            }
        }
        target.setLastModified(source.lastModified());
    }

    /**
     * Copies the contents of a directory into another directory, replacing existing files.
     * @param source Source directory.
     * @param target Target directory, created when missing.
     * @param recursive True to copy the subdirectories as well.
     * @param buffer Copy buffer, or null to allocate one.
     * @throws IOException When the copy fails.
     */
    public static void copyDirectory(File source, File target, boolean recursive, byte[] buffer) throws IOException {
        copyDirectory(source, target, recursive, buffer, true);
    }

    /**
     * Copies the contents of a directory into another directory.
     * @param source Source directory.
     * @param target Target directory, created when missing.
     * @param recursive True to copy the subdirectories as well.
     * @param buffer Copy buffer, or null to allocate one.
     * @param overwrite True to replace existing files, false to keep them.
     * @throws IOException When the copy fails.
     */
    public static void copyDirectory(File source, File target, boolean recursive, byte[] buffer, boolean overwrite) throws IOException {
        File[] children = source.listFiles();
        if (children == null) {
            throw new IOException("Files : Unable to list directory '" + source + "'");
        }
        if (!target.isDirectory() && !target.mkdirs()) {
            throw new IOException("Files : Unable to create directory '" + target + "'");
        }
        byte[] b = (buffer != null && buffer.length > 0) ? buffer : new byte[BUFFER_SIZE];
        for (File child : children) {
            File copy = new File(target, child.getName());
            if (child.isDirectory()) {
                if (recursive) {
                    copyDirectory(child, copy, true, b, overwrite);
                }
            } else if (overwrite || !copy.exists()) {
                copyFile(child, copy, b);
            }
        }
    }

    /**
     * Deletes a file or directory. A missing file counts as deleted; a failure is logged.
     * @param file The file or directory.
     * @param recursive True to delete the contents of a directory first.
     * @return True when the file no longer exists.
     */
    public static boolean deleteFile(File file, boolean recursive) {
        if (recursive && file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child, true);
                }
            }
        }
        if (file.exists() && !file.delete()) {
            Message.printWarning("Files", "Unable to delete '" + file + "'");
            return false;
        }
        return true;
    }

    /**
     * Makes a file or directory readable and writable for all users.
     * @param file The file or directory.
     * @throws IOException When the permissions can not be changed.
     */
    public static void setGlobalWritable(File file) throws IOException {
        boolean ok = file.setReadable(true, false) & file.setWritable(true, false);
        if (file.isDirectory()) {
            ok &= file.setExecutable(true, false);
        }
        if (!ok) {
            throw new IOException("Files : Unable to make '" + file + "' writable for all users");
        }
    }

    // ------------------------------------------------------------------
    // Contents
    // ------------------------------------------------------------------

    /**
     * Reads a UTF-8 text file.
     * @param file The file.
     * @return The text.
     * @throws IOException When the file can not be read.
     */
    public static String readText(File file) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Writes a text file in UTF-8, replacing an existing file.
     * @param file The file.
     * @param text The text.
     * @throws IOException When the file can not be written.
     */
    public static void writeText(File file, String text) throws IOException {
        java.nio.file.Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes a file, replacing an existing file.
     * @param path Path of the file.
     * @param data The contents.
     * @throws IOException When the file can not be written.
     */
    public static void writeFile(String path, byte[] data) throws IOException {
        java.nio.file.Files.write(Paths.get(path), data);
    }

    /**
     * Replaces all occurrences of a text in a file; the file is only written when it changes.
     * @param path Path of the file.
     * @param search Text to search.
     * @param replace Replacement text.
     * @return True when the file was changed.
     * @throws IOException When the file can not be read or written.
     */
    public static boolean searchAndReplace(String path, String search, String replace) throws IOException {
        Properties replacements = new Properties();
        replacements.setProperty(search, replace);
        return searchAndReplace(path, replacements);
    }

    /**
     * Replaces all occurrences of each property key in a file by the property value; the file is
     * only written when it changes. The file bytes outside the replaced texts are kept as they
     * are, and the values are written in UTF-8.
     * @param path Path of the file.
     * @param replacements Texts to search (keys) with their replacements (values).
     * @return True when the file was changed.
     * @throws IOException When the file can not be read or written.
     */
    public static boolean searchAndReplace(String path, Properties replacements) throws IOException {
        Path file = Paths.get(path);
        // ISO-8859-1 maps every byte onto one char, so untouched bytes survive the round trip.
        String text = new String(java.nio.file.Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
        String result = text;
        for (String key : replacements.stringPropertyNames()) {
            String search = latin1(key);
            if (search.length() > 0) {
                result = result.replace(search, latin1(replacements.getProperty(key)));
            }
        }
        if (result.equals(text)) {
            return false;
        }
        java.nio.file.Files.write(file, result.getBytes(StandardCharsets.ISO_8859_1));
        return true;
    }

    /**
     * Returns the UTF-8 bytes of a text as ISO-8859-1 chars.
     */
    private static String latin1(String text) {
        return new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
    }
}
