package com.torvibex.orbitx.pointcloud.util;

import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.tool.Colors;
import com.torvibex.tool.Files;
import com.torvibex.tool.Strings;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.io.TrackedFileReader;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.text_import.TextImport;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.util.Properties;

/**
 * Reads points one per line from a delimited text file; columns are found by name in columnNames
 * and a missing name yields index -1.
 */
public final class TextFileProvider implements PointCloudProvider {

    private String fileName;
    private String[] columnNames;
    private int xColumn; // Index of column containing x value of point, or -1 if no such column
    private int yColumn; // Index of column containing y value of point, or -1 if no such column
    private int lonColumn; // Index of column containing longitude value of point, or -1 if no such column
    private int latColumn; // Index of column containing latitude value of point, or -1 if no such column
    private int zColumn; // Index of column containing z value of point, or -1 if no such column
    private int redColumn; // Index of column containing red value of point, or -1 if no such column
    private int greenColumn; // Index of column containing green value of point, or -1 if no such column
    private int blueColumn; // Index of column containing blue value of point, or -1 if no such column
    private int rgbColumn; // Index of column containing rgb value of point, or -1 if no such column
    private int intensityColumn; // Index of column containing intensity value of point, or -1 if no such column
    private String separator; // Column separator
    private boolean skipFirstLine;
    private BufferedReader reader; // Tracked
    private long lineNumber;
    private CloudPoint point; // Current cloud point to be returned by nextPoint()
    private long pointCount; // Total number of points returned so far by nextPoint()

    public TextFileProvider(String fileName, String[] columnNames, String separator, boolean skipFirstLine) throws Exception {
        this.fileName = fileName;
        this.columnNames = columnNames;
        this.separator = separator;
        this.skipFirstLine = skipFirstLine;
        Message.print("TextFileProvider", "Opening text file '" + fileName + "'");

        // Find the indices of required columns in the list of columns
        xColumn = Strings.indexOf(columnNames, "x");
        yColumn = Strings.indexOf(columnNames, "y");
        lonColumn = Strings.indexOf(columnNames, "lon");
        latColumn = Strings.indexOf(columnNames, "lat");
        zColumn = Strings.indexOf(columnNames, "z");
        // The short name is tried first, and the long form is used only when the short one is
        // absent. Intensity is found only under "i".
        redColumn = Strings.indexOf(columnNames, "r");
        if (redColumn < 0) {
            redColumn = Strings.indexOf(columnNames, "red");
        }
        greenColumn = Strings.indexOf(columnNames, "g");
        if (greenColumn < 0) {
            greenColumn = Strings.indexOf(columnNames, "green");
        }
        blueColumn = Strings.indexOf(columnNames, "b");
        if (blueColumn < 0) {
            blueColumn = Strings.indexOf(columnNames, "blue");
        }
        rgbColumn = Strings.indexOf(columnNames, "rgb");
        intensityColumn = Strings.indexOf(columnNames, "i");

        Message.print("TextFileProvider", "Index x is " + xColumn);
        Message.print("TextFileProvider", "Index y is " + yColumn);
        Message.print("TextFileProvider", "Index lon is " + lonColumn);
        Message.print("TextFileProvider", "Index lat is " + latColumn);
        Message.print("TextFileProvider", "Index z is " + zColumn);
        Message.print("TextFileProvider", "Index r is " + redColumn);
        Message.print("TextFileProvider", "Index g is " + greenColumn);
        Message.print("TextFileProvider", "Index b is " + blueColumn);
        Message.print("TextFileProvider", "Index rgb is " + rgbColumn);
        Message.print("TextFileProvider", "Index i is " + intensityColumn);

        point = new CloudPoint();
        // Opens the file, so the constructor fails at once if it cannot be read.
        rewind();
    }

    @Override
    public final void rewind() throws Exception {
        // Closes any previous reader and resets the counters, so a rewind restarts at the first
        // point and skips the header again.
        close();
        reader = new BufferedReader(new TrackedFileReader(fileName), 64 * 1024);
        lineNumber = 0;
        pointCount = 0;
        if (skipFirstLine) {
            String line = reader.readLine(); // skip first line
            lineNumber++;
        }
    }

    @Override
    public final PointCloudReader hasReader() {
        // Returns no reader and no attribute list. Writers then learn only of colour and
        // intensity, through hasPointData.
        return null;
    }

    @Override
    public final PointAttribute[] getPointAttributes() throws Exception {
        return null;
    }

    @Override
    public final boolean hasPointData(String attributeName) throws Exception {
        // Colour counts as present if any one of rgb, r, g or b was mapped.
        if (attributeName.equalsIgnoreCase(StandardAttributes.COLOR.getName())) {
            if (rgbColumn >= 0) {
                return true;
            }
            if (redColumn >= 0) {
                return true;
            }
            if (greenColumn >= 0) {
                return true;
            }
            if (blueColumn >= 0) {
                return true;
            }
            return false;
        } else if (attributeName.equalsIgnoreCase(StandardAttributes.INTENSITY.getName())) {
            if (intensityColumn >= 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns the same CloudPoint instance every time, overwritten by the next call, so callers
     * that keep points must copy them.
     */
    @Override
    public final CloudPoint nextPoint() throws Exception {
        while (true) {
            // Read a line until read successfully or encounter end of file
            String line = reader.readLine();
            if (line == null) {
                return null;
            }
            // Blank lines still advance lineNumber, so error messages give the real file line.
            lineNumber++;
            if (line.length() == 0) {
                continue;
            }

            // Parse line
            try {
                // Parse line into fields
                String[] fields = Strings.split(line, separator);

                // Return current point
                CloudPoint lp = point;
                String[] columns = fields;
                TextFileProvider textFileProvider = this;
                lp.clear();
                if (textFileProvider.xColumn >= 0) {
                    lp.setX(Double.parseDouble(columns[textFileProvider.xColumn]));
                }
                if (textFileProvider.yColumn >= 0) {
                    lp.setY(Double.parseDouble(columns[textFileProvider.yColumn]));
                }
                if (textFileProvider.zColumn >= 0) {
                    lp.setZ(Double.parseDouble(columns[textFileProvider.zColumn]));
                }
                // Lon and lat are parsed after x and y and overwrite them when both kinds of
                // column are mapped.
                if (textFileProvider.lonColumn >= 0) {
                    lp.setX(Double.parseDouble(columns[textFileProvider.lonColumn]));
                }
                if (textFileProvider.latColumn >= 0) {
                    lp.setY(Double.parseDouble(columns[textFileProvider.latColumn]));
                }
                if (textFileProvider.rgbColumn >= 0) {
                    // getRGB carries alpha in the top byte. The r, g and b values below are OR-ed
                    // onto the current colour instead of replacing it.
                    lp.setColor(Colors.parseColor(fields[rgbColumn], Color.YELLOW).getRGB());
                }
                if (textFileProvider.redColumn >= 0) {
                    int i2 = Integer.parseInt(columns[textFileProvider.redColumn]);
                    // Out-of-range values wrap rather than clamp: 300 becomes 44 and -1 becomes
                    // 255. For example, r=200, g=100, b=50 give 0xC86432 in the low 24 bits.
                    i2 &= 0x000000ff; // keep only this byte
                    lp.setColor(lp.getColor() | (i2 << 16));
                }
                if (textFileProvider.greenColumn >= 0) {
                    int i2 = Integer.parseInt(columns[textFileProvider.greenColumn]);
                    i2 &= 0x000000ff; // keep only this byte
                    lp.setColor(lp.getColor() | (i2 << 8));
                }
                if (textFileProvider.blueColumn >= 0) {
                    int i2 = Integer.parseInt(columns[textFileProvider.blueColumn]);
                    i2 &= 0x000000ff; // keep only this byte
                    lp.setColor(lp.getColor() | i2);
                }
                if (textFileProvider.intensityColumn >= 0) {
                    int i2 = Integer.parseInt(columns[textFileProvider.intensityColumn]);
                    lp.setIntensity(i2);
                }

                // The index counts returned points since the last rewind. It is not a line number.
                point.setIndex(pointCount);
                pointCount++;
                return point;

            } catch (Exception e) {
                Message.printError("TextFileProvider", e, "Error while processing line #" + lineNumber + " '" + line + "'");
            }
        }
    }

    @Override
    public final long skipPoints(long numberOfPoints) throws Exception {
        long numberSkipped = 0;
        while (numberOfPoints > 0) {
            if (nextPoint() == null) {
                break;
            }
            numberSkipped++;
            numberOfPoints--;
        }
        return numberSkipped;
    }

    @Override
    public final long getPointCountEstimate() throws Exception {
        // estimate the point count from the average length of the first lines
        long s = new File(fileName).length();
        if (s == 0) {
            return 0;
        }
        int lineCount = 0;
        long lineTotalSize = 0;
        BufferedReader r = new BufferedReader(new TrackedFileReader(fileName), 4096);
        while (lineCount < 50) {
            String line = r.readLine();
            if (line == null) {
                break;
            }
            lineCount++;
            // The +2 allows for a CRLF ending on each line. For example, a 1,000,000-byte file
            // whose first 50 lines hold 1,000 characters gives (1,000+100)/50 = 22 bytes per line,
            // so the estimate is 45,454.
            lineTotalSize += line.length() + 2;
        }
        r.close();
        long n = (long) ((double) s / ((double) lineTotalSize / (double) lineCount));
        return n;
    }

    @Override
    public final void close() {
        // Logs only while a file is open; reader is nulled below, so a repeated close does
        // nothing.
        if (reader != null) {
            Message.print("TextFileProvider", "Read " + pointCount + " cloud points");
        }
        if (reader != null) {
            try {
                reader.close();
            } catch (Exception e) {
                Message.printError("TextFileProvider", e, "Error while closing reader");
            }
        }
        reader = null;
    }

    /**
     * The .pts and .xyz checks ignore case. Any other file needs a sibling settings file whose
     * extension is replaced with "import.ini".
     */
    public static boolean canOpen(String fileName) {
        if (fileName.toLowerCase().endsWith(".pts")) {
            return true;
        }
        if (fileName.toLowerCase().endsWith(".xyz")) {
            return true;
        }
        // Try to open an ini file with the same base name as the provided text file
        fileName = Files.replaceExtension(fileName, "import.ini");
        if (new File(fileName).exists()) {
            return true;
        }
        return false;
    }

    public static TextFileProvider open(String fileName) throws Exception {
        // PTS: the first line is skipped as a header and fields are split on single spaces. The
        // columns are x y z i, plus r g b when the name ends in _rgb.pts or the second line is
        // wide enough.
        if (fileName.toLowerCase().endsWith(".pts")) {

            boolean containsRGB;
            String[] columns = new String[]{"x", "y", "z", "i"};
            String name = fileName;
            if (fileName.toLowerCase().endsWith("_rgb.pts")) {
                containsRGB = true;
            } else {
                // Inspect the second line, the first one is skipped
                BufferedReader r = new BufferedReader(new TrackedFileReader(name), 64 * 1024);
                r.readLine(); // skip first row
                String line = r.readLine();
                r.close();
                containsRGB = false; // assume file does not have rgb columns
                if (line != null) {
                    // File contains at least two lines
                    String[] tokens = Strings.split(line, " ");
                    // Seven fields means x, y, z and i followed by three colour values, e.g. "1.0
                    // 2.0 3.0 -1200 255 128 0".
                    if (tokens.length >= 7) {
                        containsRGB = true;
                    }
                }
            }
            if (containsRGB) {
                columns = new String[]{"x", "y", "z", "i", "r", "g", "b"};
            }
            return new TextFileProvider(fileName, columns, " ", true);
        } else if (fileName.toLowerCase().endsWith(".xyz")) {

            // XYZ: no header is skipped, and six or more fields on the first line mean x y z r g
            // b.
            boolean containsRGB;
            String[] columns = new String[]{"x", "y", "z"};
            String name = fileName;
            if (fileName.toLowerCase().endsWith("_rgb.xyz")) {
                containsRGB = true;
            } else {
                BufferedReader r = new BufferedReader(new TrackedFileReader(name), 64 * 1024);
                String line = r.readLine();
                r.close();
                containsRGB = false;
                if (line != null) {
                    // File contains at least a line
                    String[] tokens = Strings.split(line, " ");
                    if (tokens.length >= 6) {
                        containsRGB = true;
                    }
                }
            }
            if (containsRGB) {
                columns = new String[]{"x", "y", "z", "r", "g", "b"};
            }
            return new TextFileProvider(fileName, columns, " ", false);
        } else {
            String propertiesFile = TextImport.getImportSettingsFileName(fileName);
            if (FileSystem.exists(propertiesFile)) {
                return open(fileName, propertiesFile);
            }
        }
        // Also reached for other extensions when no import settings file exists.
        throw new RuntimeException("TextFileProvider : Cannot open file '" + fileName + "'");
    }

    /**
     * The settings file supplies the column names, the separator and whether the first line is
     * skipped.
     */
    public static TextFileProvider open(String fileName, String propertiesFileName) throws Exception {
        Properties p = Resources.getProperties(propertiesFileName);
        String[] columnNames = TextImport.getColumnNames(p);
        String separator = TextImport.getSeparator(p);
        boolean skipFirstLine = TextImport.getSkipFirstLine(p);
        Message.print("TextFileProvider", "Opening pointcloud text file '" + fileName + "' with properties " + p);
        return new TextFileProvider(fileName, columnNames, separator, skipFirstLine);
    }

}
