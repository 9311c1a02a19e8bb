package com.torvibex.tool.datakey;

import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Stores DataKey trees in files. This class writes the text format: one key a line as
 * "name=value", indented by two spaces a level, with '#' comment lines; a line without '=' is a
 * key with a null value, and plain "name=value" property files read as top-level keys. Files
 * ending in ".xml" use {@link DataKeyStoreXML}.
 */
public class DataKeyStore {
    /** Spaces per level in written text files. */
    private static final int INDENT_STEP = 2;

    /**
     * Creates a text format store.
     */
    protected DataKeyStore() {
    }

    /**
     * Returns the store that reads a file, chosen by its name.
     * @param fileName the file name or path
     * @return the store
     */
    public static DataKeyStore getReadInstance(String fileName) {
        return getInstance(fileName);
    }

    /**
     * Returns the store that writes a file, chosen by its name.
     * @param fileName the file name or path
     * @return the store
     */
    public static DataKeyStore getWriteInstance(String fileName) {
        return getInstance(fileName);
    }

    /**
     * Reads the top-level keys of a file.
     * @param path the file
     * @return the keys
     * @throws Exception when the file cannot be read
     */
    public static DataKey[] readFile(String path) throws Exception {
        return getReadInstance(path).readFromFile(path, path);
    }

    /**
     * Reads a file as one key: for XML the document element, otherwise a key "ROOT" holding the
     * top-level keys.
     * @param path the file
     * @return the key, or null when the file cannot be read
     */
    public static DataKey readFile2(String path) {
        try {
            InputStream in = new BufferedInputStream(FileSystem.openInputStream(path), 65536);
            try {
                return getReadInstance(path).readRoot(in, path);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Message.printError("DataKeyStore", e, "Error while reading '" + path + "'");
            return null;
        }
    }

    /**
     * Writes keys to a file, replacing it.
     * @param path the file
     * @param title title written as a comment, or null
     * @param keys the keys
     * @throws Exception when the file cannot be written
     */
    public static void writeFile(String path, String title, DataKey[] keys) throws Exception {
        getWriteInstance(path).writeToFile(path, title, keys);
    }

    /**
     * Writes one key to a file, replacing it; {@link #readFile2(String)} reads it back.
     * @param path the file
     * @param title title written as a comment, or null
     * @param key the key
     * @throws Exception when the file cannot be written
     */
    public static void writeFile2(String path, String title, DataKey key) throws Exception {
        writeFile(path, title, new DataKey[] { key });
    }

    /**
     * Reads the top-level keys of a file.
     * @param path the file
     * @param description description for messages, or null
     * @return the keys
     * @throws Exception when the file cannot be read
     */
    public DataKey[] readFromFile(String path, String description) throws Exception {
        InputStream in = new BufferedInputStream(FileSystem.openInputStream(path), 65536);
        try {
            return readFromStream(in, description == null ? path : description);
        } finally {
            in.close();
        }
    }

    /**
     * Reads the top-level keys from a stream; the stream is not closed.
     * @param in the stream
     * @param description description for messages, or null
     * @return the keys
     * @throws Exception when the stream cannot be read
     */
    public DataKey[] readFromStream(InputStream in, String description) throws Exception {
        return readRoot(in, description).listChildren();
    }

    /**
     * Writes keys to a file, replacing it.
     * @param path the file
     * @param title title written as a comment, or null
     * @param keys the keys
     * @throws Exception when the file cannot be written
     */
    public void writeToFile(String path, String title, DataKey[] keys) throws Exception {
        OutputStream out = new BufferedOutputStream(FileSystem.openOutputStream(path), 65536);
        try {
            writeToStream(out, title, keys);
        } finally {
            out.close();
        }
    }

    /**
     * Writes keys to a stream; the stream is flushed, not closed.
     * @param out the stream
     * @param title title written as a comment, or null
     * @param keys the keys
     * @throws Exception when the stream cannot be written
     */
    public void writeToStream(OutputStream out, String title, DataKey[] keys) throws Exception {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        if (title != null) {
            writer.write("# " + title.replace('\n', ' ').replace('\r', ' ') + "\n");
        }
        for (DataKey key : keys) {
            writeText(writer, key, 0);
        }
        writer.flush();
    }

    /**
     * Reads a stream into one key whose children are the top-level keys.
     * @param in the stream
     * @param description description for messages
     * @return the key
     * @throws Exception when the stream cannot be read
     */
    protected DataKey readRoot(InputStream in, String description) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        DataKey root = new DataKey("ROOT", "");
        // Open keys with their indentation; the root is at -1.
        ArrayList<DataKey> keys = new ArrayList<DataKey>();
        ArrayList<Integer> indents = new ArrayList<Integer>();
        keys.add(root);
        indents.add(-1);
        String line;
        int lineNumber = 0;
        while ((line = reader.readLine()) != null) {
            lineNumber++;
            if (lineNumber == 1 && line.startsWith("\uFEFF")) {
                line = line.substring(1);
            }
            int indent = 0;
            while (indent < line.length() && (line.charAt(indent) == ' ' || line.charAt(indent) == '\t')) {
                indent++;
            }
            if (indent == line.length() || line.charAt(indent) == '#') {
                continue;
            }
            // Find the first unescaped '='.
            int eq = -1;
            for (int i = indent; i < line.length(); i++) {
                char c = line.charAt(i);
                if (c == '\\') {
                    i++;
                } else if (c == '=') {
                    eq = i;
                    break;
                }
            }
            String name = unescape(line.substring(indent, eq < 0 ? line.length() : eq));
            String value = (eq < 0) ? null : unescape(line.substring(eq + 1));
            if (name.length() == 0) {
                throw new IllegalArgumentException("DataKeyStore : Empty key name at line " + lineNumber + " of '" + description + "'");
            }
            while (indents.get(indents.size() - 1) >= indent) {
                indents.remove(indents.size() - 1);
                keys.remove(keys.size() - 1);
            }
            DataKey key = keys.get(keys.size() - 1).addChild(new DataKey(name, value));
            keys.add(key);
            indents.add(indent);
        }
        return root;
    }

    /* One line for the key, then its children one level deeper. */
    private static void writeText(Writer writer, DataKey key, int level) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < level * INDENT_STEP; i++) {
            sb.append(' ');
        }
        String name = escape(key.getName());
        if (name.startsWith("#")) {
            sb.append('\\');
        }
        sb.append(name);
        if (key.getValue() != null) {
            sb.append('=').append(escape(key.getValue()));
        }
        sb.append('\n');
        writer.write(sb.toString());
        for (int i = 0; i < key.getChildCount(); i++) {
            writeText(writer, key.getChildAt(i), level + 1);
        }
    }

    /* Backslash escapes for '\', '=', line breaks and tabs. */
    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '=': sb.append("\\="); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String unescape(String s) {
        if (s.indexOf('\\') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                switch (n) {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    default: sb.append(n);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static DataKeyStore getInstance(String fileName) {
        if (fileName != null && fileName.toLowerCase().endsWith(".xml")) {
            return new DataKeyStoreXML();
        }
        return new DataKeyStore();
    }
}
