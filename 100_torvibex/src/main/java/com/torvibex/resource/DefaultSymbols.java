package com.torvibex.resource;

import com.torvibex.lib.io.StringArrayReader;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.resource.EmbeddedResource;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Supplies the basic symbol library ("DefaultSymbols") from data held in this class rather than
 * from a file on disk. The library is a zip of vector symbols (.ovs), handed out as Base64 text
 * the way {@link DefaultPublisherSymbols} hands out the publisher symbols.
 */
public class DefaultSymbols extends EmbeddedResource {

    /**
     * Name reported by getResourceName for this resource.
     */
    private static String symbolsFilePath = "CODE:/resources_ext_ind_publisher2/symbols/default_symbols.txt";

    /**
     * The symbols of the library: file name, then its vector symbol text (one unit wide, centred
     * on 0, y up). The map objects of the publisher name them by the file name without extension.
     */
    private static final String[][] SYMBOLS = new String[][] {
            {"circle_filled.ovs", "width 0.08\nboth " + circle()},
            {"circle_outline.ovs", "width 0.12\noutline " + circle()},
            {"square_filled.ovs", "width 0.08\nboth M -0.45 -0.45 L 0.45 -0.45 L 0.45 0.45 L -0.45 0.45 Z"},
            {"square_outline.ovs", "width 0.12\noutline M -0.45 -0.45 L 0.45 -0.45 L 0.45 0.45 L -0.45 0.45 Z"},
            {"triangle_filled.ovs", "width 0.08\nboth M 0 0.48 L 0.45 -0.4 L -0.45 -0.4 Z"},
            {"triangle_outline.ovs", "width 0.12\noutline M 0 0.48 L 0.45 -0.4 L -0.45 -0.4 Z"},
            {"cross.ovs", "width 0.12\noutline M -0.45 0 L 0.45 0\noutline M 0 -0.45 L 0 0.45"},
    };

    /**
     * The Base64 lines of the zipped library, built once.
     */
    private static String[] symbolsData = null;

    public String getResourceName() {
        return symbolsFilePath;
    }

    /**
     * The reported type is text, which matches openTextFile as the way this resource is read.
     */
    public String getResourceType() {
        return "TextFile";
    }

    /**
     * A new reader over the same lines is built on each call, so every caller reads from the start
     * and owns the reader it gets.
     */
    public BufferedReader openTextFile() throws IOException {
        return new BufferedReader(new StringArrayReader(getSymbolsData()));
    }

    /* The zipped library as Base64 lines of at most 76 characters. */
    private static synchronized String[] getSymbolsData() throws IOException {
        if (symbolsData == null) {
            /* Step: zip the symbol files. */
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            for (String[] symbol : SYMBOLS) {
                zip.putNextEntry(new ZipEntry(symbol[0]));
                zip.write(symbol[1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            zip.close();
            /* Step: cut the Base64 text into lines. */
            String text = Numbers.encodeBase64(bytes.toByteArray());
            ArrayList<String> lines = new ArrayList<String>();
            for (int i = 0; i < text.length(); i += 76) {
                lines.add(text.substring(i, Math.min(text.length(), i + 76)));
            }
            symbolsData = lines.toArray(new String[0]);
        }
        return symbolsData;
    }

    /* A circle of radius 0.45 from four cubic curves. */
    private static String circle() {
        double r = 0.45, k = 0.5523 * r;
        return "M " + r + " 0 C " + r + " " + k + " " + k + " " + r + " 0 " + r
                + " C " + (-k) + " " + r + " " + (-r) + " " + k + " " + (-r) + " 0"
                + " C " + (-r) + " " + (-k) + " " + (-k) + " " + (-r) + " 0 " + (-r)
                + " C " + k + " " + (-r) + " " + r + " " + (-k) + " " + r + " 0 Z";
    }
}
