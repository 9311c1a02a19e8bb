package com.torvibex.orbitx.uif.viewer.measure2.model;

import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.tool.datakey.DataKey;

import java.util.TreeMap;

/**
 * A measurement kept for export: its id, its geometry with CRS, and a code and comment given by
 * the user.
 */
public class ExportObject {

    private int id;
    private CRSSpatialObject spatialObject;
    private String code;
    private String comment;

    /**
     * @param id            The id, unique among the export objects
     * @param spatialObject The geometry with its CRS
     */
    public ExportObject(int id, CRSSpatialObject spatialObject) {
        this.id = id;
        this.spatialObject = spatialObject;
        this.code = "";
        this.comment = "";
    }

    /** @return the id */
    public int getId() {
        return id;
    }

    /** @param id the id */
    public void setId(int id) {
        this.id = id;
    }

    /** @return the code, never null */
    public String getCode() {
        return code;
    }

    /** @param code the code, null for none */
    public void setCode(String code) {
        this.code = code == null ? "" : code;
    }

    /** @return the comment, never null */
    public String getComment() {
        return comment;
    }

    /** @param comment the comment, null for none */
    public void setComment(String comment) {
        this.comment = comment == null ? "" : comment;
    }

    /**
     * @param crs The target CRS
     * @return the geometry transformed to crs
     */
    public SpatialObject getSpatialObject(String crs) {
        return spatialObject.transformTo(crs).getObject();
    }

    /** @param spatialObject the new geometry with its CRS */
    public void setSpatialObject(CRSSpatialObject spatialObject) {
        this.spatialObject = spatialObject;
    }

    /**
     * Write the id, code and comment as children of a key (read back by the export file parser).
     */
    public void addToDataKey(DataKey key) {
        key.addChild(new DataKey("id", "" + id));
        key.addChild(new DataKey("code", code));
        key.addChild(new DataKey("comment", comment));
    }

    /**
     * Put the code and comment in the properties of an exported feature.
     */
    public void addToTreeMap(TreeMap<String, String> properties) {
        properties.put("code", code);
        properties.put("comment", comment);
    }
}
