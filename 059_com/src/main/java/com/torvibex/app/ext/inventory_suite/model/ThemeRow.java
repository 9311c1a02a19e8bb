package com.torvibex.app.ext.inventory_suite.model;

/**
 * One theme in the themes manager: its data set, whether it is open in the workspace ("1") or not
 * ("0"), its user name, spatial type, object count, last-modified date, CRS and tags.
 */
public class ThemeRow {

    private final String dataSetName;
    private String available;
    private final String userName;
    private final String spatialType;
    private final long objectCount;
    private final String lastModifiedDate;
    private final String crs;
    private final String tags;

    /**
     * @param dataSetName the data set (file) name of the theme
     * @param available "1" when the data set is open in the workspace, else "0"
     * @param userName the name shown to the user
     * @param spatialType the spatial type of the objects
     * @param objectCount the number of objects
     * @param lastModifiedDate the last-modified date as text
     * @param crs the coordinate reference system
     * @param tags the tags of the theme
     */
    public ThemeRow(String dataSetName, String available, String userName, String spatialType, long objectCount,
            String lastModifiedDate, String crs, String tags) {
        this.dataSetName = dataSetName;
        this.available = available;
        this.userName = userName;
        this.spatialType = spatialType;
        this.objectCount = objectCount;
        this.lastModifiedDate = lastModifiedDate;
        this.crs = crs;
        this.tags = tags;
    }

    /** @return the data set name */
    public String getDataSetName() { return dataSetName; }

    /** @return "1" when open in the workspace, else "0" */
    public String getAvailable() { return available; }

    /** @param available "1" when open in the workspace, else "0" */
    public void setAvailable(String available) { this.available = available; }

    /** @return the name shown to the user */
    public String getUserName() { return userName; }

    /** @return the spatial type */
    public String getSpatialType() { return spatialType; }

    /** @return the number of objects */
    public long getObjectCount() { return objectCount; }

    /** @return the last-modified date */
    public String getLastModifiedDate() { return lastModifiedDate; }

    /** @return the CRS */
    public String getCrs() { return crs; }

    /** @return the tags */
    public String getTags() { return tags; }

    /**
     * Tells whether the row matches a search text: an empty text matches every row, otherwise the
     * user name, data set name, spatial type, CRS or tags must hold it, ignoring case.
     * @param text the search text
     * @return true when the row matches
     */
    public boolean search(String text) {
        if (text == null || text.trim().isEmpty()) {
            return true;
        }
        String needle = text.trim().toLowerCase();
        for (String field : new String[]{userName, dataSetName, spatialType, crs, tags}) {
            if (field != null && field.toLowerCase().contains(needle)) {
                return true;
            }
        }
        return false;
    }
}
