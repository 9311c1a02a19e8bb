/*
 * Describes a viewer resource by id, bounds, color, name, type and content type, all public
 * fields, and formats them in toString.
 */
package com.torvibex.orbitx.publisher.publics.model;

import com.torvibex.tool.Strings;

import dalratra.mapping3d.sdk.viewer.Bounds;
import dalratra.mapping3d.sdk.viewer.Color;

/**
 * A separate class from com.torvibex.mapping3d.model.resource.Resource, which SessionManager uses.
 * All fields start null.
 */
public class Resource {

   /**
    * Type code "R"; the constructor leaves type null rather than this value.
    */
   public static final String TYPE = "R";

    public String  resourceId;
    public Bounds   bounds;
    public Color    color;
    public String   name;
    public String   type;
    public String contentType;

    /**
     * Create an empty resource
     */
    public Resource() {
        this.resourceId = null;
        this.bounds = null;
        this.color = null;
        this.name = null;
        this.type = null;
        this.contentType = null;
    }

    /**
     * Bounds and color are formatted by Strings.toString. The other fields are concatenated
     * directly, so null ones show as null.
     */
    public String toString() {
	return "["
            + "Resource"
            + ":id=" + resourceId
            + ",bounds=" + Strings.toString(bounds)
            + ",color=" + Strings.toString(color)
            + ",name=" + name
            + ",type=" + type
            + ",contentType=" + contentType
            + "]";
    }
}
