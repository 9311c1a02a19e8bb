package com.torvibex.tool.datakey;

import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes DataKey trees as JSON files, using {@link JSON}.
 */
public final class DataKeyToJSON {
    private DataKeyToJSON() {
    }

    /**
     * Writes a key as a JSON object to a file, replacing it.
     * @param key the key
     * @param path the file
     * @throws Exception when the file cannot be written
     */
    public static void dataKeyToJSON(DataKey key, String path) throws Exception {
        byte[] bytes = JSON.encode(key).getBytes(StandardCharsets.UTF_8);
        OutputStream out = FileSystem.openOutputStream(path);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    /**
     * Reads a JSON file into a key.
     * @param path the file
     * @return the key, or null when the file is empty or is not valid JSON
     * @throws Exception when the file cannot be read
     */
    public static DataKey dataKeyFromJSON(String path) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = FileSystem.openInputStream(path);
        try {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        try {
            return JSON.decode(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            Message.printError("DataKeyToJSON", e, "Invalid JSON in '" + path + "'");
            return null;
        }
    }
}
