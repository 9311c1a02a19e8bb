/*
 * Keeps a process-wide, ordered list of resource driver class names and derives format information
 * from it. Each query that needs driver details instantiates every registered class by reflection
 * and asks it for its ResourceDriverInfo. The format lists and driver lookups then filter those
 * infos by read or write quality, format name, or a resource name pattern. Drivers must be
 * registered with addDriver before any lookup can find them.
 */
package com.torvibex.orbit.system.dataset.driver;

import com.torvibex.tool.Classes;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.pattern.Pattern;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;
import java.util.List;

public final class ResourceDriverManager {

    /**
     * Registered class names in insertion order, without duplicates; every access synchronizes on
     * the list itself. The order carries through getResourceDriverInfo and so decides ties in
     * findBestDriver.
     */
    private static ArrayList<String> drivers = new ArrayList<String>();

    public static boolean hasDriver(String className) {
        synchronized (drivers) {
            return drivers.contains(className);
        }
    }

    /**
     * Null is ignored, and a name already present is not added again.
     */
    public static void addDriver(String className) {
        if (className == null) return;
        synchronized (drivers) {
            if (!drivers.contains(className))
                drivers.add(className);
        }
    }

    public static void removeDriver(String className) {
        if (className == null) return;
        synchronized (drivers) {
            drivers.remove(className);
        }
    }

    public static void clearDrivers() {
        synchronized (drivers) {
            drivers.clear();
        }
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate it while other threads add or
     * remove drivers.
     */
    public static String[] getDrivers() {
        synchronized (drivers) {
            return drivers.toArray(new String[0]);
        }
    }

    /**
     * Creates a new instance of each driver through its no-argument constructor on every call. A
     * class that fails to load or construct is logged and skipped, as is a driver returning null
     * info, so the result can be shorter than the registered list.
     */
    public static ResourceDriverInfo[] getResourceDriverInfo() {
        String[] drivers = getDrivers();
        ArrayList<ResourceDriverInfo> list = new ArrayList<ResourceDriverInfo>();
        for (int i=0; i<drivers.length; i++) {
            try {
                String className = Classes.checkClassName(drivers[i]);
                ResourceDriver resourceDriver = (ResourceDriver)Class.forName(className).newInstance();
                ResourceDriverInfo info = resourceDriver.getDriverInfo();
                if (info != null) list.add(info);
            } catch (Exception e) {
                Message.printError("ResourceDriverManager", e, "Error while accessing resource driver");
            }
        }
        return list.toArray(new ResourceDriverInfo[0]);
    }

    public static ResourceFormat[] getReadFormats(ResourceDriverInfo[] resourceDriverInfo) {
        // The setting is parsed as a float with 0 as default. Any non-zero value, negative ones
        // included, counts as having the dedicated DGN reader, and then the one driver class
        // compared below is left out of the read formats.
        boolean hasDGNDriver = Numbers.getFloat(Settings.get("driver.dgnwriter.read.quality"), 0.0f) != 0.0f;
        Message.print("ResourceDriverManager", "Has 'Read DGN' driver (via PowerPlatformSDK)? " + hasDGNDriver);
        ArrayList<ResourceFormat> list = new ArrayList<ResourceFormat>();
        for (int i = 0; i < resourceDriverInfo.length; i++) {
            ResourceDriverInfo info = resourceDriverInfo[i];
            if (hasDGNDriver && info.getClassName().equals("com.torvibex.orbitx.driver.fme.generic.FMEDriver")) {
                Message.print("ResourceDriverManager", "Skip FME driver because we have a 'Read DGN' driver (via PowerPlatformSDK).");
            } else {
                ResourceFormat[] formats = info.getFormats();
                for (int j = 0; j < formats.length; j++) {
                    ResourceFormat format = formats[j];
                    // Only formats with a positive read quality are offered for reading.
                    if (format.getReadQuality() > 0.0f) list.add(format);
                }
            }
        }
        return list.toArray(new ResourceFormat[0]);
}

    public static ResourceFormat[] getReadFormats() {
        ResourceDriverInfo[] resourceDriverInfo = getResourceDriverInfo();
        return getReadFormats(resourceDriverInfo);
    }

    /**
     * Keeps the read formats that are neither image formats nor database based.
     */
    public static List<ResourceFormat> getReadFormatsNoImageAndDatabaseBased() {
        List<ResourceFormat> result = new ArrayList<ResourceFormat>();
        for (ResourceFormat format : getReadFormats()) {
            if (!format.isImageFormat() && !format.isDatabaseBased()) result.add(format);
        }
        return result;
    }

    public static List<ResourceFormat> getReadFormatsNoImageBased() {
        List<ResourceFormat> result = new ArrayList<ResourceFormat>();
        for (ResourceFormat format : getReadFormats()) {
            if (!format.isImageFormat()) result.add(format);
        }
        return result;
    }

    /**
     * Unlike getReadFormats, no driver is skipped here; a format is listed when its write quality
     * is positive.
     */
    public static ResourceFormat[] getWriteFormats(ResourceDriverInfo[] resourceDriverInfo) {
        ArrayList<ResourceFormat> list = new ArrayList<ResourceFormat>();
        for (int i = 0; i < resourceDriverInfo.length; i++) {
            ResourceDriverInfo info = resourceDriverInfo[i];
            ResourceFormat[] formats = info.getFormats();
            for (int j=0; j<formats.length; j++) {
                ResourceFormat format = formats[j];
                if (format.getWriteQuality() > 0.0f) list.add(format);
            }
        }
        return list.toArray(new ResourceFormat[0]);
    }

    public static ResourceFormat[] getWriteFormats() {
        ResourceDriverInfo[] resourceDriverInfo = getResourceDriverInfo();
        return getWriteFormats(resourceDriverInfo);
    }
    
    public static List<ResourceFormat> getWriteFormatsNoImageAndDatabaseBased() {
        List<ResourceFormat> result = new ArrayList<ResourceFormat>();
        for (ResourceFormat format : getWriteFormats()) {
            if (!format.isImageFormat() && !format.isDatabaseBased()) result.add(format);
        }
        return result;
    }

    /**
     * Returns the first format named "csv", ignoring case, in driver order and whatever its read
     * or write quality; null if there is none.
     */
    public static ResourceFormat getCSVFormat(ResourceDriverInfo[] resourceDriverInfo) {
        for (int i = 0; i < resourceDriverInfo.length; i++) {
            ResourceDriverInfo info = resourceDriverInfo[i];
            ResourceFormat[] formats = info.getFormats();
            for (ResourceFormat format : formats) {
                if (format.getName().equalsIgnoreCase("csv")) {
                    return format;
                }
            }
        }
        return null;
    }

    /**
     * Compares the extension against format names, not resource name patterns, and instantiates
     * all drivers on each call.
     */
    public static boolean isExtensionAvailable(String extension) {
        ResourceDriverInfo[] resourceDriverInfo = getResourceDriverInfo();
        for (int i = 0; i < resourceDriverInfo.length; i++) {
            ResourceDriverInfo info = resourceDriverInfo[i];
            ResourceFormat[] formats = info.getFormats();
            for (ResourceFormat format : formats) {
                if (format.getName().equalsIgnoreCase(extension)) {
                    return true;
                }
            }
        }
        return false;
    }


    // returns the driver whose format matching the resource name has the highest read or write quality
    private static ResourceDriverInfo findBestDriver(ResourceDriverInfo[] resourceDriverInfos, String resourcePath, boolean read) {
        // Only the resource name part of the path is matched against each format's pattern.
        ExtendedResourceName extendedResourceName = new ExtendedResourceName(resourcePath);
        String resourceName = extendedResourceName.getResourceName();
        ResourceDriverInfo bestDriver = null;
        float bestQuality = 0.0f;
        for (int i=0; i<resourceDriverInfos.length; i++) {
            ResourceDriverInfo resourceDriverInfo = resourceDriverInfos[i];
            ResourceFormat[] resourceFormats = resourceDriverInfo.getFormats();
            for (int j=0; j<resourceFormats.length; j++) {
                ResourceFormat resourceFormat = resourceFormats[j];
                boolean match = Pattern.matches(resourceName, resourceFormat.getResourceNamePattern());
                if (match) {
                    float quality = read ? resourceFormat.getReadQuality() : resourceFormat.getWriteQuality();
                    // A format replaces the current best only with a strictly higher quality,
                    // starting from 0. So quality 0 or below never wins, and on a tie the earlier
                    // driver stays. For matching qualities 0.5, 0.8 and 0.8 in three drivers, the
                    // second driver is returned.
                    if (!(quality <= bestQuality)) {
                        bestDriver = resourceDriverInfo;
                        bestQuality = quality;
                    }
                }
            }
        }
        // Null when no matching format has a positive quality for the requested direction.
        return bestDriver;
    }

    public static ResourceDriverInfo findReadDriver(ResourceDriverInfo[] resourceDriverInfos, String resourcePath) {
        return findBestDriver(resourceDriverInfos, resourcePath, true);
    }

    public static ResourceDriverInfo findWriteDriver(ResourceDriverInfo[] resourceDriverInfos, String resourcePath) {
        return findBestDriver(resourceDriverInfos, resourcePath, false);
    }

    /**
     * Creates a fresh instance of the best read driver to ask it. Unlike getResourceDriverInfo, a
     * failure to load or construct it is thrown to the caller. False is returned when no driver
     * matches.
     */
    public static boolean hasDynamicReading(String resourcePath) throws Exception {
        ResourceDriverInfo driverInfo = findReadDriver(getResourceDriverInfo(), resourcePath);
        if (driverInfo == null) return false;
        String className = Classes.checkClassName(driverInfo.getClassName());
        ResourceDriver resourceDriver = (ResourceDriver)Class.forName(className).newInstance();
        return resourceDriver.hasDynamicReading();
        }

    /**
     * Private so the class is used only through its static methods.
     */
    private ResourceDriverManager() {

    }

}
