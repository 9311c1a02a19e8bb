package com.torvibex.tool.resource;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A text resource held in the code rather than in a file.
 * Register it with {@link Resources#addEmbeddedResource(EmbeddedResource)}; it is then found
 * under its name, as a file would be.
 */
public abstract class EmbeddedResource extends Resource {

    /**
     * Get the name under which the resource is found.
     *
     * @return the name
     */
    public abstract String getResourceName();

    /**
     * Get the type of the resource (such as "TextFile").
     *
     * @return the type
     */
    public abstract String getResourceType();

    /**
     * Open the text of the resource; each call starts at the beginning.
     *
     * @return the reader
     * @throws IOException when the text cannot be read
     */
    public abstract BufferedReader openTextFile() throws IOException;

    @Override
    public String getLocation() {
        return getResourceName();
    }

    @Override
    public boolean canInput() {
        return true;
    }

    /**
     * The text of the resource, its lines ended by a line feed, as UTF-8.
     */
    @Override
    public InputStream getInputStream() throws IOException {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = openTextFile();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
        } finally {
            reader.close();
        }
        return new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8));
    }
}
