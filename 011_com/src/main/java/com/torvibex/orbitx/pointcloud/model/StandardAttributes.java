package com.torvibex.orbitx.pointcloud.model;

import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The point attributes with a fixed meaning, and helpers for the GPS time attribute.
 * GPS times count seconds from the GPS epoch 1980-01-06 (UTC).
 */
public final class StandardAttributes {

    /** Packed RGB color. */
    public static final PointAttribute COLOR = new PointAttribute("Color", "Point color", 8, AttributeValue.createColor(0));

    /** Return intensity. */
    public static final PointAttribute INTENSITY = new PointAttribute("Intensity", "Point intensity", 3, null);

    /** GPS time of the point. */
    public static final PointAttribute GPS_TIME = new PointAttribute("GPSTime", "GPS time of the point", 7, null);

    /** Classification code (0..255). */
    public static final PointAttribute CLASSIFICATION = new PointAttribute("Classification", "Point classification", 2, null);

    /** Dynamic clearance distance. */
    public static final PointAttribute CLEARANCE = new PointAttribute("Clearance", "Clearance distance", 6, null);

    /** Dynamic rutting depth. */
    public static final PointAttribute RUTTING = new PointAttribute("Rutting", "Rutting depth", 6, null);

    /** Dynamic color given by a color-by attribute file. */
    public static final PointAttribute COLOR_BY = new PointAttribute("ColorBy", "Color by attribute", 8, null);

    /** The GPS time written when a point has none. */
    public static final AttributeValue DEFAULT_GPS_TIME = createTime(0.0);

    /** Seconds between the 1970 epoch and the 1980-01-06 GPS epoch. */
    private static final double GPS_EPOCH_OFFSET = 315964800.0;

    /** Seconds in one GPS week. */
    private static final double WEEK_SECONDS = 7.0 * 24.0 * 3600.0;

    /** No instances. */
    private StandardAttributes() {
    }

    private static AttributeValue createTime(double time) {
        AttributeValue value = new AttributeValue();
        value.setFloat8(time);
        return value;
    }

    /**
     * Returns a GPS time as standard GPS time. Week times (0 to one week) pass unchanged; an
     * adjusted standard GPS time (standard time minus 1e9, as LAS files store it) gets 1e9 back.
     */
    public static double checkGPSTime(double time) {
        if (time >= 0.0 && time <= WEEK_SECONDS) {
            return time;
        }
        if (time > -1.0e9 && time < 6.0e8) {
            return time + 1.0e9;
        }
        return time;
    }

    /** Formats a GPS time as UTC date and time, or as seconds of week for a week time. */
    public static String formatGPSTime(double time) {
        double t = checkGPSTime(time);
        if (t >= 0.0 && t <= WEEK_SECONDS) {
            return Numbers.doubleToString(t, 3) + " s of week";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(Math.round((t + GPS_EPOCH_OFFSET) * 1000.0)));
    }

    /**
     * Formats a timestamp text with a date pattern (UTC). The text is either a GPS time in seconds
     * or a time in milliseconds from 1970; null is returned when it is neither.
     */
    public static String getDateFormat(String timestamp, String pattern) {
        if (timestamp == null) return null;
        double value = Numbers.getDouble(timestamp.trim(), Double.NaN);
        if (Double.isNaN(value)) return null;
        long millis;
        if (value > 1.0e11) {
            millis = (long) value;
        } else {
            double t = checkGPSTime(value);
            if (t <= WEEK_SECONDS) return null;
            millis = Math.round((t + GPS_EPOCH_OFFSET) * 1000.0);
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** The min and max GPS time of a reader, or null when it has no time attribute. */
    public static double[] getTimeRange(PointCloudReaderMR reader) throws Exception {
        AttributeValue min = reader.getMinAttributeValue(GPS_TIME);
        AttributeValue max = reader.getMaxAttributeValue(GPS_TIME);
        if (min == null || max == null || min.isEmpty() || max.isEmpty()) return null;
        return new double[] { checkGPSTime(min.getFloat8()), checkGPSTime(max.getFloat8()) };
    }

    /**
     * The min and max GPS time of a point cloud file as text (seconds), or null when the file
     * can't be read or has no time attribute.
     */
    public static String[] getPointCloudTimeRange(String fileName) {
        PointCloudReader reader = null;
        try {
            reader = StandardReaders.getReader(fileName);
            AttributeValue min = reader.getMinAttributeValue(GPS_TIME);
            AttributeValue max = reader.getMaxAttributeValue(GPS_TIME);
            if (min == null || max == null || min.isEmpty() || max.isEmpty()) return null;
            return new String[] { "" + checkGPSTime(min.getFloat8()), "" + checkGPSTime(max.getFloat8()) };
        } catch (Exception e) {
            Message.printError("StandardAttributes", e, "Can't read the time range of '" + fileName + "'");
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    Message.printError("StandardAttributes", e, "Can't close '" + fileName + "'");
                }
            }
        }
    }
}
