package com.torvibex.orbit.system.dataset.driver.request;

import com.torvibex.tool.status.Code;

/**
 * Status codes a driver reports when a data set cannot be written to its format.
 */
public final class CanWriteDataSetReply {

    /** A model has a name the format does not accept. */
    public static final Code STRUCTURE_MODEL_NAME_INVALID = new Code(1, "Invalid model name");

    /** A model has a spatial component type the format cannot store. */
    public static final Code STRUCTURE_UNSUPPORTED_SPATIAL_COMPONENT_TYPE = new Code(2, "Unsupported spatial component type");

    private CanWriteDataSetReply() {
    }
}
