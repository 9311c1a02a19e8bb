package com.torvibex.orbitx.uif.viewport;

import com.torvibex.tool.message.Message;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewTransform;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Transforms objects and coordinates between the CRS of datasets, the system space of the
 * view and the pixels of the viewport component of a function manager.
 */
public final class TransformManager {

    /** The function manager of the viewport */
    private ViewportFunctionManager manager;

    /**
     * Create the transform manager of a function manager.
     * @param manager - the function manager
     */
    public TransformManager(ViewportFunctionManager manager) {
        this.manager = manager;
    }

    /** Get the CRS of a dataset (null if unknown). */
    private static String getCRS(I_DataSet dataSet) {
        try {
            if (dataSet == null || dataSet.getDataSetDescription() == null) {
                return null;
            }
            return dataSet.getDataSetDescription().getCRS();
        } catch (Exception e) {
            Message.printError("TransformManager", e, "Error while reading the CRS of a dataset");
            return null;
        }
    }

    /**
     * Get an object in the CRS of the view.
     * @param wrapper - the object in the CRS of its dataset
     * @return the object itself when no transform is needed, else a transformed copy
     */
    public SpatialInformationObject getViewObject(ObjectWrapper wrapper) {
        ViewDefinition view = manager.getViewDefinition();
        ViewTransform transform = ViewTransform.create(getCRS(wrapper.getDataSet()), view.getCRS());
        return ViewTransform.dataSetToViewObject(wrapper.getObject(), transform, null);
    }

    /**
     * Get coordinates of the view in the CRS of a dataset.
     * @param dataSet - the dataset
     * @param coordinates - the coordinates in the CRS of the view
     * @return the coordinates in the CRS of the dataset (the same array when no transform is
     * needed); an entry that cannot be transformed is null
     */
    public Coordinate[] getDataSetCoordinates(I_DataSet dataSet, Coordinate[] coordinates) {
        ViewTransform transform = ViewTransform.create(getCRS(dataSet), manager.getViewDefinition().getCRS());
        if (transform == null || coordinates == null) {
            return coordinates;
        }
        Coordinate[] result = new Coordinate[coordinates.length];
        for (int i = 0; i < coordinates.length; i++) {
            result[i] = (coordinates[i] == null) ? null : ViewTransform.viewToDataSetCoordinate(coordinates[i], transform);
        }
        return result;
    }

    /** Get the transform from system coordinates to component pixels. */
    private AffineTransform getSystemToComponentTransform() {
        I_ViewportComponent component = manager.getViewportComponent();
        AffineTransform transform = inverse(component.getComponentToViewportTransform());
        transform.concatenate(manager.getViewDefinition().getWorkSet().getSystemToRenderTransform());
        return transform;
    }

    /** Get the inverse of a transform. */
    private static AffineTransform inverse(AffineTransform transform) {
        try {
            return transform.createInverse();
        } catch (NoninvertibleTransformException e) {
            throw new IllegalStateException("TransformManager : The viewport transform cannot be inverted", e);
        }
    }

    /**
     * Get the component rectangle of system bounds.
     * @param bounds - the bounds in system coordinates
     * @return the rectangle in component pixels
     */
    public Rectangle2D.Double toComponent(SpatialBounds bounds) {
        AffineTransform transform = getSystemToComponentTransform();
        Point2D p1 = transform.transform(new Point2D.Double(bounds.getMinX(), bounds.getMinY()), null);
        Point2D p2 = transform.transform(new Point2D.Double(bounds.getMaxX(), bounds.getMaxY()), null);
        double x = Math.min(p1.getX(), p2.getX());
        double y = Math.min(p1.getY(), p2.getY());
        return new Rectangle2D.Double(x, y, Math.abs(p2.getX() - p1.getX()), Math.abs(p2.getY() - p1.getY()));
    }

    /**
     * Get the number of component pixels of a length in system units.
     * @param systemSize - the length in system units
     * @return the length in pixels
     */
    public double toComponentSize(double systemSize) {
        AffineTransform transform = getSystemToComponentTransform();
        Point2D p0 = transform.transform(new Point2D.Double(0.0, 0.0), null);
        Point2D p1 = transform.transform(new Point2D.Double(systemSize, 0.0), null);
        return p0.distance(p1);
    }

    /**
     * Get the length in system units of a number of component pixels.
     * @param componentSize - the length in pixels
     * @return the length in system units
     */
    public double toSystemSize(double componentSize) {
        AffineTransform transform = inverse(getSystemToComponentTransform());
        Point2D p0 = transform.transform(new Point2D.Double(0.0, 0.0), null);
        Point2D p1 = transform.transform(new Point2D.Double(componentSize, 0.0), null);
        return p0.distance(p1);
    }
}
