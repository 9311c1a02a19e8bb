package com.torvibex.orbitx.pointcloud.model;

import com.torvibex.tool.Numbers;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * Define which data part has to be loaded into memory.
 */
public final class ReadRequest {

    /** Request object for position only.
     * By default no additional attributes. */
    public static final ReadRequest READ_GEOMETRY = getGeometry();

    /** Request object for all position and attributes.
     * This is the default constructor. */
    public static final ReadRequest READ_ALL = getGeometryAndAttributes();

    /** Load position data in memory (X, Y AND Z). */
    private boolean readGeometry;

    /** Load point color in memory. */
    private boolean readColor;

    /** Load point intensity. */
    private boolean readIntensity;

    /** Load point weight. */
    private boolean readWeight;

    /** Thinning of the read data (0 by default). */
    private int thinning;

    /** Extra attributes to read. A single "*" entry means that all
     * extra attributes must be read. */
    private ArrayList<String> extraAttributes;

    /** Load deleted points in memory. */
    private boolean readDeleted;

    /** Level to read (0 by default). */
    private int readLevel;

    /** Area filter region (null if none). */
    private Rectangle2D.Double areaFilter;

    /** Number of read data transactions. */
    private int dataTransactions;

    /** Accumulated read data size. */
    private long dataSize;

    /** Accumulated data read time. */
    private long dataReadTime;

    /** Parameter less constructor. The point geometry and all the attributes are read. */
    public ReadRequest() {
        readGeometry = true;
        readColor = true;
        readIntensity = true;
        readWeight = true;
        thinning = 0;
        extraAttributes = new ArrayList<String>();
        // The single "*" entry is what readAllExtraAttributes tests for; adding any other name to
        // this list turns that test false.
        extraAttributes.add("*");
        readDeleted = false;
        readLevel = 0;
        areaFilter = null;
        dataTransactions = 0;
        dataSize = 0;
        dataReadTime = 0;
    }

    /** Create a read request for the specified attributes. */
    public static ReadRequest create(boolean readColor, boolean readIntensity, boolean readWeight, int thinning) {
        // Starts from the all-attributes defaults, so geometry stays on and deleted points, level
        // and area filter keep their defaults; only the four given values change.
        ReadRequest request = new ReadRequest();
        request.readColor = readColor;
        request.readIntensity = readIntensity;
        request.readWeight = readWeight;
        request.thinning = thinning;
        // Removing the "*" entry means no extra attribute is read until addExtraAttribute adds
        // names.
        request.extraAttributes.clear();
        return request;
    }

    /** Create a request to load the geometry only. */
    public static ReadRequest getGeometry() {
        return create(false, false, false, 0);
    }

    /** Create a request to load the geometry and all extra attributes. */
    public static ReadRequest getGeometryAndAttributes() {
        return new ReadRequest();
    }

    public final boolean readGeometry() { return readGeometry; }
    public final ReadRequest setReadGeometry(boolean readGeometry) {
        this.readGeometry = readGeometry;
        return this;
    }

    public final boolean readColor() { return readColor; }
    public final ReadRequest setReadColor(boolean readColor) {
        this.readColor = readColor;
        return this;
    }

    public final boolean readIntensity() { return readIntensity; }
    public final ReadRequest setReadIntensity(boolean readIntensity) {
        this.readIntensity = readIntensity;
        return this;
    }

    public final boolean readWeight() { return readWeight; }

    public final int getThinning() { return thinning; }

    public final boolean readDeleted() { return readDeleted; }
    public final ReadRequest setReadDeleted(boolean readDeleted) {
        this.readDeleted = readDeleted;
        return this;
    }

    public final boolean readAllExtraAttributes() {
        // Only a list holding exactly one "*" means all; ["*", "name"] or an empty list gives
        // false.
        if (extraAttributes.size() != 1) return false;
        String att = extraAttributes.get(0);
        return att.equals("*");
    }
    /**
     * Returns the live list, so changes made by the caller change this request.
     */
    public final ArrayList<String> getExtraAttributes() { return extraAttributes; }

    /**
     * The list is kept as given; a null list makes addExtraAttribute and readAllExtraAttributes
     * throw NullPointerException.
     */
    public final void setExtraAttributes(ArrayList<String> list) { extraAttributes = list; }

    public final ReadRequest addExtraAttribute(String extraAttribute) {
        extraAttributes.add(extraAttribute);
        return this;
    }

    public final int getReadLevel() { return readLevel; }
    public final void setReadLevel(int readLevel) { this.readLevel = readLevel; }

    public final Rectangle2D.Double getAreaFilter() { return areaFilter; }
    public final void setAreaFilter(Rectangle2D.Double areaFilter) { this.areaFilter = areaFilter; }

    public final void addDataSize(int dataSize) {
        // Each call counts as one transaction whatever its size, so two calls of 100 give a size
        // of 200 and 2 transactions.
        this.dataSize = Numbers.addLong(this.dataSize, Numbers.intToLong(dataSize));
        this.dataTransactions++;
    }
    public final long getDataSize() { return dataSize; }
    /**
     * Read time is not reset here; clearDataReadTime does that separately.
     */
    public final void clearDataSize() {
        this.dataSize = 0;
        this.dataTransactions = 0;
    }

    public final int getDataTransactions() { return dataTransactions; }

    public final void addDataReadTime(long nanoSecond) {
        dataReadTime = Numbers.addLong(dataReadTime, nanoSecond);
    }
    public final long getDataReadTime() { return dataReadTime; }
    public final void clearDataReadTime() { dataReadTime = 0; }


}
