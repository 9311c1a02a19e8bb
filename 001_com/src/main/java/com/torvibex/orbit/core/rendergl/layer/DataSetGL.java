package com.torvibex.orbit.core.rendergl.layer;

/**
 * A data set shown through the GL drivers: its file, and the data model a driver opened for it,
 * kept so that further views reuse it.
 */
public final class DataSetGL {

    /** The data set file. */
    private final String fileName;
    /** The data model opened by a driver, or null. */
    private Object dataModel;

    /**
     * Create a data set for a file.
     */
    public DataSetGL(String fileName) {
        this.fileName = fileName;
        this.dataModel = null;
    }

    /**
     * Get the data set file.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Get the data model opened by a driver, or null.
     */
    public Object getDataModel() {
        return dataModel;
    }

    /**
     * Keep the data model opened by a driver.
     */
    public void setDataModel(Object dataModel) {
        this.dataModel = dataModel;
    }

    @Override
    public String toString() {
        return "DataSetGL[" + fileName + "]";
    }
}
