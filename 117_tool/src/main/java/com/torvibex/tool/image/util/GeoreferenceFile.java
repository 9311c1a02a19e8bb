package com.torvibex.tool.image.util;

import com.torvibex.tool.promise.APromise;

import java.awt.geom.AffineTransform;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * World files: the georeference of an image in a text file beside it. A world file holds six
 * numbers, one per line: the x scale, the y shear, the x shear, the y scale and the world
 * position of the centre of the top-left pixel. The transforms of this API map pixel corners, so
 * pixel (0,0) is the top-left corner of the first pixel; the half-pixel shift is applied on
 * reading and writing. The world file of "name.ext" is "name." followed by the first and last
 * letters of the extension and "w" (".tif" gives ".tfw", ".omi" gives ".oiw"); tile maps
 * (".otm") use ".geo". Reading also accepts "name.wld".
 */
public final class GeoreferenceFile {

    private GeoreferenceFile() {
    }

    /**
     * @param imageFile the image file name.
     * @return the name of its world file.
     */
    public static String getWorldFileName(String imageFile) {
        int dot = imageFile.lastIndexOf('.');
        int sep = Math.max(imageFile.lastIndexOf('/'), imageFile.lastIndexOf('\\'));
        if (dot < 0 || dot < sep) return imageFile + ".wld";
        String base = imageFile.substring(0, dot + 1);
        String ext = imageFile.substring(dot + 1);
        if (ext.equalsIgnoreCase("otm")) return base + "geo";
        if (ext.length() < 2) return base + ext + "w";
        return base + ext.charAt(0) + ext.charAt(ext.length() - 1) + "w";
    }

    /**
     * Reads the georeference of an image from its world file.
     * @param imageFile the image file name.
     * @return the pixel to world transform, or null when the image has no world file.
     * @throws Exception if the world file cannot be read.
     */
    public static AffineTransform read(String imageFile) throws Exception {
        String worldFile = getWorldFileName(imageFile);
        if (!new File(worldFile).exists()) {
            int dot = imageFile.lastIndexOf('.');
            worldFile = ((dot > 0) ? imageFile.substring(0, dot) : imageFile) + ".wld";
        }
        return readWorldFile(worldFile);
    }

    /**
     * Reads the georeference of an image; the promise is kept once read.
     * @param imageFile the image file name.
     * @return the promise of the transform, or of null when the image has no world file.
     */
    public static APromise<AffineTransform> readAsync(String imageFile) {
        APromise<AffineTransform> promise = new APromise<AffineTransform>();
        try {
            promise.resolve(read(imageFile));
        }
        catch (Exception e) {
            promise.reject(e);
        }
        return promise;
    }

    /**
     * Reads a world file.
     * @param worldFile the world file name.
     * @return the pixel to world transform, or null when the file does not exist.
     * @throws Exception if the file holds no six numbers.
     */
    public static AffineTransform readWorldFile(String worldFile) throws Exception {
        File file = new File(worldFile);
        if (!file.exists()) return null;
        List<Double> values = new ArrayList<Double>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                StandardCharsets.ISO_8859_1))) {
            String line;
            while (values.size() < 6 && (line = in.readLine()) != null) {
                for (String item : line.trim().split("[\\s,;]+")) {
                    if (item.isEmpty()) continue;
                    values.add(Double.parseDouble(item));
                    if (values.size() == 6) break;
                }
            }
        }
        if (values.size() < 6) throw new RuntimeException("GeoreferenceFile : World file '" + worldFile
                + "' holds " + values.size() + " of 6 numbers");
        AffineTransform t = new AffineTransform(values.get(0), values.get(1), values.get(2), values.get(3),
                values.get(4), values.get(5));
        t.translate(-0.5, -0.5);
        return t;
    }

    /**
     * Reads a world file; the promise is kept once read.
     * @param worldFile the world file name.
     * @return the promise of the transform, or of null when the file does not exist.
     */
    public static APromise<AffineTransform> readWorldFileAsync(String worldFile) {
        APromise<AffineTransform> promise = new APromise<AffineTransform>();
        try {
            promise.resolve(readWorldFile(worldFile));
        }
        catch (Exception e) {
            promise.reject(e);
        }
        return promise;
    }

    /**
     * Writes the world file of an image.
     * @param imageFile the image file name.
     * @param transform the pixel to world transform.
     * @return the name of the world file written.
     * @throws Exception if the file cannot be written.
     */
    public static String write(String imageFile, AffineTransform transform) throws Exception {
        String worldFile = getWorldFileName(imageFile);
        writeWorldFile(worldFile, transform);
        return worldFile;
    }

    /**
     * Writes a world file.
     * @param worldFile the world file name.
     * @param transform the pixel to world transform.
     * @throws Exception if the file cannot be written.
     */
    public static void writeWorldFile(String worldFile, AffineTransform transform) throws Exception {
        AffineTransform t = new AffineTransform(transform);
        t.translate(0.5, 0.5);
        try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(worldFile),
                StandardCharsets.ISO_8859_1))) {
            out.println(t.getScaleX());
            out.println(t.getShearY());
            out.println(t.getShearX());
            out.println(t.getScaleY());
            out.println(t.getTranslateX());
            out.println(t.getTranslateY());
        }
    }
}
