/*
 * Wraps a DataKey tree that describes one reality-data record and reads its fields under two
 * layouts. When apiVersion is 2, fields sit directly on the tree with lower-camel keys. Any other
 * version keeps them under a "properties" child with capitalized keys, apart from the id and eTag,
 * which stay at the top level. The constructor makes sure that child exists and then logs a
 * summary through the getters. The static create builds a new version-1 tree with class metadata,
 * optional properties and an optional closed footprint ring.
 */
package com.torvibex.platform.bentley.contextshare;

import com.torvibex.tool.Strings;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;

import java.awt.geom.Rectangle2D;

/**
 * Representation of a RealityData instance
 *
 * class RealityDataInstance {
 *   id              : string;
 *   name            : string;
 *   type?           : string;
 *   size?           : number;
 *   description?    : string;
 *   group?          : string;               container-name
 *   accessControl?  : 'Public'|'Project';   "Public" or "Project"
 * }
 */
public class RealityDataInstance {

    /* Public RealityDataInstance.accessControl value (one of: RealityDataInstance.accessControl) */
    public static final  String ACCESS_CONTROL_PUBLIC = "Public";

    /* Project RealityDataInstance.accessControl value (one of: RealityDataInstance.accessControl) */
    public static final  String ACCESS_CONTROL_PROJECT = "Project";

    /**
     * Selects the layout for every accessor: 2 reads and writes the details tree itself, and every
     * other value goes through its "properties" child.
     */
    private int      apiVersion;
    /**
     * The caller's DataKey is kept as passed, so the child added by the constructor and every
     * setProperty call change that same tree.
     */
    private DataKey details;

    /**
     * Requires a non-null details tree. The empty "properties" child is added even for version 2,
     * so that a later getChild("properties") on the non-2 paths never returns null.
     */
    public RealityDataInstance (int apiVersion, DataKey details) {
        this.apiVersion = apiVersion;
        this.details = details;
        if (! this.details.hasChild("properties")) {
            this.details.addChild(new DataKey("properties", ""));       // AGILITY API RealityData has no ['properties'] key
        }
        // Must run after the child is added, because printInfo calls the getters and the non-2
        // getters dereference the "properties" child.
        this.printInfo ();
    }

    public int getApiVersion () {
        return this.apiVersion;
    }

    public DataKey getDetails () {
        return this.details;
    }

    /**
     * The defaultValue is handed to getChildValue as its fallback, so the caller picks what a
     * missing key yields.
     */
    public String getProperty (String key, String defaultValue) {
        DataKey properties = (this.apiVersion == 2) ? this.details : this.details.getChild("properties");
        return properties.getChildValue(key, defaultValue);
    }

    /**
     * An existing child is updated in place rather than appended again, so repeated calls with one
     * key keep a single entry.
     */
    public void setProperty (String key, String value) {
        DataKey properties = (this.apiVersion == 2) ? this.details : this.details.getChild("properties");
        DataKey child = properties.getChild(key);
        if (child == null) {
            properties.addChild(new DataKey(key, value));
        } else {
            child.setValue(value);
        }
    }

    /**
     * Create a new RealityData instance
     *
     * @param apiVersion     API version the builder must run for. Actually only apiVersion = 1 is supported.
     * @return the RealityDataInstance with required RealityData structure
     */
    public static RealityDataInstance create (int apiVersion, String instanceId, String name, String rootDocument, String dataLocation, String type, String classification, String contentType, Rectangle2D.Double footprint) {
        // Any version other than 1 fails here, before any tree is built.
        if (apiVersion != 1) {
            throw new RuntimeException("RealityDataInstance : Only API version 1 reality data creation, not yet version " + apiVersion);
        }
        //{ instance :
        //  { instanceId : instanceId,
        //    className  : "RealityData",
        //    schemaName : "S3MX",
        //    properties :
        //       { Name : "The name",
        //         RootDocument : "The root document page",
        //         DataLocationGuid : "Data location",
        //         Type: "The type",
        //         Classification: "none",
        //         ContentType : "The content type",
        //         Footprint :
        //            { Coordinates :                 # Top left
        //                 { Latitude : "lat-min",
        //                   Longitude : "long-min"
        //                 }
        //            },
        //            { Coordinates :                 # Top right
        //                 { Latitude : "lat-min",
        //                   Longitude : "long-max"
        //                 }
        //            },
        //            { Coordinates :                 # Bottom right
        //                 { Latitude : "lat-max",
        //                   Longitude : "long-max"
        //                 }
        //            },
        //            { Coordinates :                 # Bottom left
        //                 { Latitude : "lat-max",
        //                   Longitude : "long-min"
        //                 }
        //            },
        //            { Coordinates :                 # Top left
        //                 { Latitude : "lat-min",
        //                   Longitude : "long-min"
        //                 }
        //            }
        //       }
        // }
        if (classification == null) {
            // Because null is replaced here, the classification check further down always passes
            // and a Classification entry is always written.
            classification = "Undefined";
        }
        DataKey  instance = new DataKey("instance", "");
        // The id is optional, so a record built without one has no instanceId, and getId then
        // returns null for it.
        if (instanceId != null) {
            instance.addChild(new DataKey("instanceId", instanceId));
        }
        instance.addChild(new DataKey("className", "RealityData"));
        instance.addChild(new DataKey("schemaName", "S3MX"));
        // The child returned by addChild becomes the parent of every property entry below.
        DataKey  properties = instance.addChild(new DataKey("properties", ""));
        if (name != null) {
            // Name is the only property given an explicit value type. Every other property keeps
            // the DataKey default.
            properties.addChild(new DataKey("Name", name).setValueType(9));
        }
        if (rootDocument != null) {
            properties.addChild(new DataKey("RootDocument", rootDocument));
        }
        if (dataLocation != null) {
            properties.addChild(new DataKey("DataLocationGuid", dataLocation));
        }
        if (type != null) {
            properties.addChild(new DataKey("Type", type));
        }
        if (classification != null) {
            properties.addChild(new DataKey("Classification", classification));
        }
        if (contentType != null) {
            properties.addChild(new DataKey("ContentType", contentType));
        }
        // Latitude is taken from Y and longitude from X. For footprint x=10, y=40, w=2, h=1, the
        // five points are (40.0,10.0), (40.0,12.0), (41.0,12.0), (41.0,10.0) and (40.0,10.0). Each
        // value is wrapped in literal double quotes, for example "\"40.0\"".
        if (footprint != null) {
            DataKey  area = properties.addChild(new DataKey("Footprint", ""));

            DataKey coord;
            // Top left
            coord = area.addChild(new DataKey("Coordinates", ""));
            coord.addChild(new DataKey("Latitude", "\"" + footprint.getMinY() + "\""));
            coord.addChild(new DataKey("Longitude", "\"" + footprint.getMinX() + "\""));
            // Top right
            coord = area.addChild(new DataKey("Coordinates", ""));
            coord.addChild(new DataKey("Latitude", "\"" + footprint.getMinY() + "\""));
            coord.addChild(new DataKey("Longitude", "\"" + footprint.getMaxX() + "\""));
            // Bottom right
            coord = area.addChild(new DataKey("Coordinates", ""));
            coord.addChild(new DataKey("Latitude", "\"" + footprint.getMaxY() + "\""));
            coord.addChild(new DataKey("Longitude", "\"" + footprint.getMaxX() + "\""));
            // Bottom left
            coord = area.addChild(new DataKey("Coordinates", ""));
            coord.addChild(new DataKey("Latitude", "\"" + footprint.getMaxY() + "\""));
            coord.addChild(new DataKey("Longitude", "\"" + footprint.getMinX() + "\""));
            // Top left
            coord = area.addChild(new DataKey("Coordinates", ""));
            // Repeating the first corner as a fifth point closes the ring, so the first and last
            // Coordinates entries are always equal.
            coord.addChild(new DataKey("Latitude", "\"" + footprint.getMinY() + "\""));
            coord.addChild(new DataKey("Longitude", "\"" + footprint.getMinX() + "\""));
        }
        // Wrapping with version 1 makes the getters read the "properties" child just built. The
        // constructor also logs the new record.
        return new RealityDataInstance (apiVersion, instance);
    }

    /**
     * A field that is missing prints as 'null' through string concatenation. getName2 is not
     * called here, so a short or absent id cannot make this method fail.
     */
    public void printInfo () {
        Message.print("RealityDataInstance", "RealityDataInstance object:");
        Message.print("RealityDataInstance", " id             : '" + this.getId() + "'");
        Message.print("RealityDataInstance", " accessControl  : '" + this.getAccessControl() + "'");
        Message.print("RealityDataInstance", " name           : '" + this.getName() + "'");
        Message.print("RealityDataInstance", " root-document  : '" + this.getRootDocument() + "'");
        Message.print("RealityDataInstance", " container-name : '" + this.getContainerName() + "'");
        Message.print("RealityDataInstance", " data-location  : '" + this.getDataLocation() + "'");
        Message.print("RealityDataInstance", " type           : '" + this.getType() + "'");
        Message.print("RealityDataInstance", " size           : '" + this.getSize() + "'");
    }

    /**
     * Unlike most getters, the non-2 id is read from the top level rather than from "properties".
     */
    public String getId () {
        if (this.apiVersion == 2) return this.details.getChildValue("id", null);
        return this.details.getChildValue("instanceId", null);
    }

    /**
     * Version 2 keeps the name under displayName, not Name.
     */
    public String getName () {
        if (this.apiVersion == 2) return this.details.getChildValue("displayName", null);
        return this.details.getChild("properties").getChildValue("Name", null);
    }

    public String getAccessControl () {
        // One of:
        //   RealityDataInstance.ACCESS_CONTROL_PUBLIC
        //   RealityDataInstance.ACCESS_CONTROL_PROJECT
        //
        if (this.apiVersion == 2) return this.details.getChildValue("accessControl", null);
        // Only Public or Project are expected, but the stored value is returned without checking
        // it against the constants.
        return this.details.getChild("properties").getChildValue("AccessControl", null);
    }

    /**
     * Throws a NullPointerException when getId returns null, and a StringIndexOutOfBoundsException
     * when the id is shorter than six characters. A null name appears as "null" in the result.
     */
    public String getName2 () {
        // Name followed by the first 6 characters of the id, e.g.:
        //
        //    id = "030efed5-96c8-4ffc-bb75-eb39fd7180d5"
        //    getName() + " (" + this.id.substring(0,6) + ")"
        //
        return this.getName() + " (" + this.getId().substring(0,6) + ")";
    }

    /**
     * Version 2 stores this under rootDocument, and version 1 stores it under RootDocument.
     */
    public String getRootDocument () {
        if (this.apiVersion == 2) {
            return this.details.getChildValue("rootDocument", null);
        } else {
            return this.details.getChild("properties").getChildValue("RootDocument", null);
        }
    }

    /**
     * Version 2 calls this field group, while the properties layout calls it ContainerName.
     */
    public String getContainerName () {
        if (this.apiVersion == 2) return this.details.getChildValue("group", null);
        return this.details.getChild("properties").getChildValue("ContainerName", null);
    }

    /**
     * Version 2 reads dataCenterLocation, whereas create writes DataLocationGuid for version 1.
     */
    public String getDataLocation () {
        if (this.apiVersion == 2) return this.details.getChildValue("dataCenterLocation", null);
        return this.details.getChild("properties").getChildValue("DataLocationGuid", null);
    }

    public String getType () {
        if (this.apiVersion == 2) return this.details.getChildValue("type", null);
        return this.details.getChild("properties").getChildValue("Type", null);
    }

    public String getClassification () {
        if (this.apiVersion == 2) return this.details.getChildValue("classification", null);
        return this.details.getChild("properties").getChildValue("Classification", null);
    }

    public String getContentType () {
        // Version 2 has no lookup for this field and always returns the constant "unknown".
        // getOwnedBy and getETag behave the same way.
        if (this.apiVersion == 2) return "unknown";
        return this.details.getChild("properties").getChildValue("ContentType", null);
    }

    public String getDescription () {
        if (this.apiVersion == 2) return this.details.getChildValue("description", null);
        return this.details.getChild("properties").getChildValue("Description", null);
    }

    /**
     * Version 2 uses createdDateTime and modifiedDateTime, while the properties layout uses
     * CreatedTimestamp and ModifiedTimestamp.
     */
    public String getCreatedTimestamp () {
        if (this.apiVersion == 2) return this.details.getChildValue("createdDateTime", null);
        return this.details.getChild("properties").getChildValue("CreatedTimestamp", null);
    }

    public String getModifiedTimestamp () {
        if (this.apiVersion == 2) return this.details.getChildValue("modifiedDateTime", null);
        return this.details.getChild("properties").getChildValue("ModifiedTimestamp", null);
    }

    public String getOwnedBy () {
        if (this.apiVersion == 2) return "unknown";
        return this.details.getChild("properties").getChildValue("OwnedBy", null);
    }

    /**
     * The size is returned as the stored string and is never parsed as a number.
     */
    public String getSize () {
        if (this.apiVersion == 2) return this.details.getChildValue("size", null);
        return this.details.getChild("properties").getChildValue("Size", null);
    }

    public String getETag () {
        if (this.apiVersion == 2) return "unknown";
        // Like the id, the eTag is read from the top level and not from "properties".
        return this.details.getChildValue("eTag", null);
    }

    /**
     * The key's casing follows the layout. A missing key falls back to "false", and only a value
     * equal to "true" ignoring case gives true: "TRUE" yields true, while "yes" or "1" yield
     * false.
     */
    public boolean getAuthoring () {
        return Strings.equalsIgnoreCase(
                (this.apiVersion == 2 ? this.details : this.details.getChild("properties")).getChildValue(
                    this.apiVersion == 2 ? "authoring" : "Authoring", "false"),
                "true");
    }
}
