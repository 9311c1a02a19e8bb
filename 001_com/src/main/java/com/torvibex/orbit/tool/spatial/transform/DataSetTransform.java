package com.torvibex.orbit.tool.spatial.transform;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.AffineTransform2D;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform3D;
import com.torvibex.orbit.core.geom.Transforms;
import com.torvibex.orbit.core.geom.Transforms3D;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;

import java.io.File;
import java.util.ArrayList;

/**
 * Reads the transforms of data sets from georeference files: a ROOT key with TYPE (2D or 3D),
 * METHOD, CRS and SOURCE and TARGET lists of COORDINATE keys (X, Y, Z), fitted by least squares.
 */
public final class DataSetTransform {
    private DataSetTransform() {
    }

    /**
     * Reads a georeference file and fits its transform.
     *
     * @throws IllegalArgumentException when the file lacks a part of the layout
     * @throws Exception when the file cannot be read
     */
    public static CoordinateTransform readTransformationFile(String file) throws Exception {
        String name = new File(file).getName();
        DataKey[] keys = DataKeyStore.getReadInstance(name).readFromFile(file, name);
        if (keys == null || keys.length == 0) throw new IllegalArgumentException("DataSetTransform : No transform in '" + file + "'");
        DataKey root = keys[0];
        String type = root.getChildValue("TYPE", null);
        String method = root.getChildValue("METHOD", null);
        if (type == null || method == null) throw new IllegalArgumentException("DataSetTransform : Missing TYPE or METHOD in '" + file + "'");
        ArrayList<Coordinate> source = coordinates(root, "SOURCE", file);
        ArrayList<Coordinate> target = coordinates(root, "TARGET", file);
        if ("3D".equalsIgnoreCase(type)) return new CoordinateTransform3D(Transforms3D.find(method, source, target));
        return AffineTransform2D.fromAffineTransform(Transforms.find(method, source, target), null);
    }

    private static ArrayList<Coordinate> coordinates(DataKey root, String listName, String file) {
        DataKey[] lists = root.getChildren(listName);
        if (lists == null || lists.length == 0) throw new IllegalArgumentException("DataSetTransform : Missing " + listName + " in '" + file + "'");
        ArrayList<Coordinate> list = new ArrayList<>();
        for (DataKey key : lists[0].getChildren("COORDINATE")) {
            list.add(new Coord3dDouble(Numbers.getDouble(key.getChildValue("X", "0"), 0), Numbers.getDouble(key.getChildValue("Y", "0"), 0),
                    Numbers.getDouble(key.getChildValue("Z", "0"), 0)));
        }
        return list;
    }
}
