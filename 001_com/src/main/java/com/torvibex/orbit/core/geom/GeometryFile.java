package com.torvibex.orbit.core.geom;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.ResourceDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;

import java.util.ArrayList;

/**
 * Writes points to a vector dataset file (such as an OVF file) through the resource driver of
 * its format, for inspecting intermediate results.
 */
public final class GeometryFile {
    private GeometryFile() {
    }

    /**
     * Writes 2D points to a file, replacing its content.
     *
     * @param asLine true to write one line through the points, false one point object per point
     * @throws Exception when no driver writes the file or writing fails
     */
    public static void writePointFile2D(String fileName, ArrayList<OPoint2D> points, boolean asLine) throws Exception {
        Coordinate[] coordinates = new Coordinate[points.size()];
        for (int i = 0; i < coordinates.length; i++) {
            coordinates[i] = CoordinateModel.CM_2D.createXY(points.get(i).getX(), points.get(i).getY());
        }
        write(fileName, CoordinateModel.CM_2D, coordinates, asLine);
    }

    /**
     * Writes 3D points to a file, replacing its content.
     *
     * @param asLine true to write one line through the points, false one point object per point
     * @throws Exception when no driver writes the file or writing fails
     */
    public static void writePointFile3D(String fileName, ArrayList<OPoint3D> points, boolean asLine) throws Exception {
        Coordinate[] coordinates = new Coordinate[points.size()];
        for (int i = 0; i < coordinates.length; i++) {
            OPoint3D point = points.get(i);
            coordinates[i] = CoordinateModel.CM_3D.createXYZ(point.getX(), point.getY(), point.getZ());
        }
        write(fileName, CoordinateModel.CM_3D, coordinates, asLine);
    }

    /* Builds the single model ("Lines" or "Points") and saves it as the content of the file. */
    private static void write(String fileName, CoordinateModel coordinateModel, Coordinate[] coordinates, boolean asLine)
        throws Exception {
        Model model;
        if (asLine) {
            model = Model.create(new ModelDefinition(1, "Lines", coordinateModel, 5, ModelDefinition.LINE));
            SPath path = SPath.fromPart(SPart.fromCoordinates(coordinates, false));
            model.addObject(SpatialInformationObject.create(1, new SpatialLine(path), null), true);
        } else {
            model = Model.create(new ModelDefinition(1, "Points", coordinateModel, 1, ModelDefinition.POINT));
            for (int i = 0; i < coordinates.length; i++) {
                model.addObject(SpatialInformationObject.create(i + 1, SpatialPoint.create(coordinateModel, coordinates[i]), null), true);
            }
        }
        ResourceDataSet dataSet = new ResourceDataSet(fileName);
        try {
            dataSet.setModelBuffer(new Model[] {model}, true);
        } finally {
            dataSet.close();
        }
    }
}
