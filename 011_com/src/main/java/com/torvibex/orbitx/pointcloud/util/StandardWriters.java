/*
 * Picks a point cloud writer by file suffix and works out which point attributes should be
 * written. Write options are layered in three levels. A system-wide ini file gives the defaults, a
 * per-file ini file overrides them, and caller-supplied properties override both.
 * getWriteAttributes turns the merged options into color and intensity flags and a filtered
 * attribute list. writeFile sends the job to one of five format writers, chosen by the suffix of
 * its source name.
 */
package com.torvibex.orbitx.pointcloud.util;

import com.torvibex.orbitx.pointcloud.format.e57.E57Writer;
import com.torvibex.orbitx.pointcloud.format.las.file.LASWriter;
import com.torvibex.orbitx.pointcloud.format.laszip.LasLibWriter;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.format.vortex.PODWriter;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.tool.Files;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MBoolean;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.Code;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Set;

public final class StandardWriters {

    public static final String OPTION_BLOCK_SIZE = "block.size";
    public static final String OPTION_DENSITY_FILTER_THRESHOLD = "density.filter.threshold";
    /**
     * This is a key prefix: the option for an attribute named "Foo" is "write.attribute.Foo", with
     * the attribute name appended as given.
     */
    public static final String OPTION_WRITE_ATTRIBUTE = "write.attribute.";
    public static final String OPTION_INTENSITY_8BIT = "intensity.8bit";
    public static final String OPTION_CLASSIFICATION = "classification";
    public static final String OPTION_COLORIZE_RGB = "colorize.rgb";
    public static final String OPTION_COLORIZE_APPLY_SHADING = "colorize.apply.shading";
    /**
     * Appended to the first two parts of a name split by Files.split3 to form a per-file options
     * file name.
     */
    public static final String WRITE_OPTIONS_FILE = ".write.options.ini";
    public static final String PROPERTY_TIME_OFFSET = "TimeOffset";

    private StandardWriters() {
    }

    /**
     * Parallel to getFileExtensionDescriptions: index i of one array matches index i of the other.
     * The same five suffixes are tested by canWriteFile and writeFile.
     */
    public static String[] getFileExtensions(){
        return new String[]{"opc","las","laz","e57","pod"};
    }

    public static String[] getFileExtensionDescriptions(){
        return new String[]{"Orbit Point Cloud", "Laser exchange format", "LASzip exchange format", "ASTM E57 format", "Pointools POD format"};
    }

    /*
     * if Properties p2 contains default values like a global settings file then the existing properties contained
     * in p1 always take precedence
     */
    private static Properties mergeDefaults(Properties p1, Properties p2) {
        // A null p1 (no per-file options) becomes an empty set, so the defaults alone come back.
        if (p1 == null) {
            p1 = new Properties();
        }
        Set<String> s = p2.stringPropertyNames();
        for (String key : s) {
            // Only keys missing from p1 are copied, so p1 is modified in place and its own values
            // win.
            if (!p1.containsKey(key)) {
                p1.setProperty(key, p2.getProperty(key));
            }
        }
        return p1;
    }

    public static Properties getDefaultWriteProperties() throws Exception {
        String fileName = "<SYSTEMPATH>/system/opc.write.options.ini";
        // The placeholder prefix is resolved through the settings meta mappings before the file is
        // loaded.
        fileName = Settings.replaceMetaMappings(fileName);

        Properties p = Resources.getProperties(fileName);
        // A missing or unreadable defaults file yields an empty set, so callers never get null
        // from here.
        if (p == null) {
            p = new Properties();
        }
        return p;
    }

    public static Properties getWriteProperties(String nameOPC) throws Exception {
        Properties pDefaults = getDefaultWriteProperties();

        if (nameOPC == null) {
            return pDefaults;
        }

        String[] parts = Files.split3(nameOPC);
        String fileName = parts[0] + parts[1] + WRITE_OPTIONS_FILE;
        // The options file beside the name is tried before the one under "import/". The first one
        // found is merged with the defaults, and the other is ignored.
        if (new File(fileName).exists()) {
            Properties p = Resources.getProperties(fileName);
            return mergeDefaults(p, pDefaults);
        }

        fileName = parts[0] + "import/" + parts[1] + WRITE_OPTIONS_FILE;
        if (new File(fileName).exists()) {
            Properties p = Resources.getProperties(fileName);
            return mergeDefaults(p, pDefaults);
        }

        // With no per-file options file, the system defaults are used unchanged.
        return pDefaults;
    }

    public static void putWriteAttributeOption(Properties p, String attributeName, boolean doWrite) {
        // Stores "true" or "false" through Hashtable.put, while the next method uses setProperty;
        // both keep the value as a String.
        p.put(OPTION_WRITE_ATTRIBUTE + attributeName, "" + doWrite);
    }

    public static void setWriteAttributeOption(Properties p, String attributeName, boolean doWrite) {
        p.setProperty(OPTION_WRITE_ATTRIBUTE + attributeName, "" + doWrite);
    }

    /**
     * Looks up the exact key first and falls back to a lower-cased attribute name only when that
     * key is absent. For example, "Color=1" returns true; no "Color" key but "color=false" returns
     * false; "Color=yes" returns defaultVal without trying "color".
     */
    public static boolean writeAttribute(Properties p, String attributeName, boolean defaultVal) {
        // Properties keys are case sensitive
        String val = p.getProperty(OPTION_WRITE_ATTRIBUTE + attributeName, null);
        if (val != null) {
            if (Strings.equalsIgnoreCase(val, "true")) {
                return true;
            }
            if (Strings.equalsIgnoreCase(val, "1")) {
                return true;
            }
            if (Strings.equalsIgnoreCase(val, "false")) {
                return false;
            }
            if (Strings.equalsIgnoreCase(val, "0")) {
                return false;
            }
            // An unrecognised value ends the lookup here, so the lower-case key is not consulted.
            return defaultVal;
        }
        // try with lowercase
        val = p.getProperty(OPTION_WRITE_ATTRIBUTE + attributeName.toLowerCase(), null);
        if (val != null) {
            if (Strings.equalsIgnoreCase(val, "true")) {
                return true;
            }
            if (Strings.equalsIgnoreCase(val, "1")) {
                return true;
            }
            if (Strings.equalsIgnoreCase(val, "false")) {
                return false;
            }
            if (Strings.equalsIgnoreCase(val, "0")) {
                return false;
            }
            return defaultVal;
        }
        return defaultVal;

    }

    public static void getWriteAttributes(String nameOPC, Properties pUser, PointCloudProvider pp, MBoolean writeColor, MBoolean writeIntensity, ArrayList<PointAttribute> outAttributes) throws Exception {
        Properties p = StandardWriters.getWriteProperties(nameOPC);
        if (p == null) {
            Message.print("StandardWriters", "Found no pointcloud write options");
        }else{
            Message.print("StandardWriters", "Found pointcloud write options " + p);
        }
        if (p == null) {
            p = new Properties();
        }
        if (pUser != null) {
            // Copied last, so every caller-supplied entry overrides both the file and the default
            // values.
            p.putAll(pUser);    // the user properties must override file properties
        }
        Message.print("StandardWriters", "The target options are " + pUser);
        Message.print("StandardWriters", "The attribute write options are " + p);

        // Color and intensity are written when present, unless the write options turn them off
        writeColor.set(false);
        if (pp.hasPointData(StandardAttributes.COLOR.getName())) {
            writeColor.set(!Strings.equalsIgnoreCase(p.getProperty(OPTION_WRITE_ATTRIBUTE + StandardAttributes.COLOR.getName(), "true"), "false"));
        }

        writeIntensity.set(false);
        if (pp.hasPointData(StandardAttributes.INTENSITY.getName())) {
            writeIntensity.set(!Strings.equalsIgnoreCase(p.getProperty(OPTION_WRITE_ATTRIBUTE + StandardAttributes.INTENSITY.getName(), "true"), "false"));
        }

        PointAttribute[] attr = pp.getPointAttributes();
        // A provider returning null attributes is treated as having none, so outAttributes ends up
        // empty.
        if (attr == null) {
            attr = new PointAttribute[0];
        }
        // outAttributes is owned by the caller and is cleared, not appended to.
        outAttributes.clear();
        for (PointAttribute pa : attr) {
            // GPS time is written by default, other attributes only when enabled
            boolean d = false;
            // Only GPS time defaults to written. With no option set, GPS time is added and any
            // other attribute is skipped. "write.attribute.<name>=0" skips even GPS time.
            if (Strings.equals(pa.getName(), StandardAttributes.GPS_TIME.getName())) {
                d = true;
            }
            if (writeAttribute(p, pa.getName(), d)) {
                Message.print("StandardWriters", "Writing attribute " + pa);
                outAttributes.add(pa);
            }else{
                Message.print("StandardWriters", "Skipping attribute " + pa);
            }
        }
    }

    public static boolean canWriteFile(String fileName) {
        // Suffix tests are case-sensitive, so "scan.LAS" returns false.
        if(fileName.endsWith(".opc")) {
            return true;
        }
        if(fileName.endsWith(".las")) {
            return true;
        }
        if(fileName.endsWith(".laz")) {
            return true;
        }
        if(fileName.endsWith(".e57")) {
            return true;
        }
        if(fileName.endsWith(".pod")) {
            return true;
        }
        return false;
    }

    public static Code writeFile(String src, String dst, PointCloudProvider pp, Properties pUser, ProgressMonitor pm) throws Exception {
        // The format is chosen from src's suffix, not dst's, and the checks are case-sensitive
        // like canWriteFile.
        if(src.endsWith(".opc")) {
            return OPCFile.writeFile(src, dst, pp, pUser, pm);
        }
        if(src.endsWith(".las")) {
            return LASWriter.writeFile(src, dst, pp, pUser, pm);
        }
        if(src.endsWith(".laz")) {
            // The LAZ writer takes one extra argument, passed here as null.
            return LasLibWriter.writeFile(src, dst, pp, null, pUser, pm);
        }
        if(src.endsWith(".e57")) {
            return E57Writer.writeFile(src, dst, pp, pUser, pm);
        }
        if(src.endsWith(".pod")) {
            return PODWriter.writeFile(src, dst, pp, pUser, pm);
        }
        // Any suffix outside the five checked above fails with an unchecked exception rather than
        // a status code.
        throw new RuntimeException("StandardWriters : No writer for file '" + src + "'");
    }

}
