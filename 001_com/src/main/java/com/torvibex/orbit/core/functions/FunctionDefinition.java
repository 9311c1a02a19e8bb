package com.torvibex.orbit.core.functions;

/**
 * Describes an attribute function: its name, the attribute type of its result and whether it
 * gives several results or needs the spatial object of the evaluated object.
 */
public final class FunctionDefinition {
    private final String name;
    private final int resultType;
    private final boolean multipleResults;
    private final boolean spatialObjectNeeded;
    private String description;

    /**
     * @param name the function name
     * @param resultType the attribute type code of the result
     * @param multipleResults true when the function gives several values
     * @param spatialObjectNeeded true when the function reads the spatial object
     */
    public FunctionDefinition(String name, int resultType, boolean multipleResults, boolean spatialObjectNeeded) {
        this.name = name;
        this.resultType = resultType;
        this.multipleResults = multipleResults;
        this.spatialObjectNeeded = spatialObjectNeeded;
    }

    /** @return the function name */
    public String getName() {
        return name;
    }

    /** @return the attribute type code of the result */
    public int getResultType() {
        return resultType;
    }

    /** @return true when the function gives several values */
    public boolean hasMultipleResults() {
        return multipleResults;
    }

    /** @return true when the function reads the spatial object */
    public boolean isSpatialObjectNeeded() {
        return spatialObjectNeeded;
    }

    /** @return the description, or null */
    public String getDescription() {
        return description;
    }

    /** @param description the description */
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "[FunctionDefinition:name='" + name + "',resulttype=" + resultType + "]";
    }
}
