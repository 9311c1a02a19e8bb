package com.torvibex.orbitx.pointcloud.util;

import com.torvibex.orbitx.pointcloud.model.CloudPoint;

import java.util.ArrayList;

/**
 * A list of cloud points that readers append tile points to.
 */
public final class CloudPointList {

    /** The points. */
    private final ArrayList<CloudPoint> list;

    /**
     * Wraps the given list, or a new one when null.
     */
    public CloudPointList(ArrayList<CloudPoint> list) {
        this.list = list == null ? new ArrayList<CloudPoint>() : list;
    }

    /** The live list. */
    public ArrayList<CloudPoint> getList() { return list; }

    public int size() { return list.size(); }

    public void clear() { list.clear(); }
}
