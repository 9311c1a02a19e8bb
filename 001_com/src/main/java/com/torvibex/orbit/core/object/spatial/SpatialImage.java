package com.torvibex.orbit.core.object.spatial;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.memory.MemoryUse;

import java.awt.geom.AffineTransform;

/**
 * An image geometry (type 3): an image placed by an affine transform from pixel to spatial
 * coordinates. Only the coordinate model and the transform are stored; the image itself is kept
 * in memory.
 */
public final class SpatialImage extends SpatialObject {
    /** Meta attribute giving the sample value of the image at a location. */
    public static final AttributeDefinition META_SAMPLEVALUE =
            new AttributeDefinition("{SpatialImage.SampleValue}", null, 7, null).setUserName("SpatialImage.SampleValue");

    private static final DataPropertyDefinition modelProperty = new DataPropertyDefinition("CoordinateModel", "cm",
            CoordinateModel.class.getName(), false);
    private static final DataPropertyDefinition transformProperty = new DataPropertyDefinition("Transform", "t", "7", true);
    private static final DataPropertyDefinition[] propertyDefinitions = {modelProperty, transformProperty};

    private CoordinateModel coordinateModel;
    private StandardImage image;
    private AffineTransform imageToSpatial;

    /**
     * @param coordinateModel the coordinate model
     * @param image the image
     * @param imageToSpatial the transform from pixel to spatial coordinates, copied
     */
    public SpatialImage(CoordinateModel coordinateModel, StandardImage image, AffineTransform imageToSpatial) {
        this.coordinateModel = coordinateModel;
        this.image = image;
        this.imageToSpatial = new AffineTransform(imageToSpatial);
    }

    /** Creates an image geometry without image, filled by an initializer. */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        return initializer.setPropertyValues(new SpatialImage(CoordinateModel.CM_2D, null, new AffineTransform()));
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == modelProperty) {
            setter.setObject(coordinateModel);
        } else if (definition == transformProperty) {
            double[] m = new double[6];
            imageToSpatial.getMatrix(m);
            Object[] values = new Object[6];
            for (int i = 0; i < 6; i++)
                values[i] = Double.valueOf(m[i]);
            setter.setVariants(values);
        } else
            throw new PropertyNotFoundException(definition);
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == modelProperty) {
            coordinateModel = (CoordinateModel)getter.getObject();
        } else if (definition == transformProperty) {
            Object[] values = getter.getVariants();
            if (values == null || values.length != 6)
                throw new InvalidPropertyValueException(definition, "SpatialImage : The transform needs 6 values");
            double[] m = new double[6];
            for (int i = 0; i < 6; i++)
                m[i] = ((Number)values[i]).doubleValue();
            imageToSpatial = new AffineTransform(m);
            clearBounds();
        } else
            throw new PropertyNotFoundException(definition);
    }

    public int getType() {
        return 3;
    }

    /** @return the image, null for an image geometry read from storage */
    public StandardImage getImage() {
        return image;
    }

    /** @return a copy of the transform from pixel to spatial coordinates */
    public AffineTransform getImageTransform() {
        return new AffineTransform(imageToSpatial);
    }

    public CoordinateModel getCoordinateModel() {
        return coordinateModel;
    }

    public void changeCoordinateModel(CoordinateModel coordinateModel) {
        this.coordinateModel = coordinateModel;
    }

    /** @return the spatial coordinates of the four image corners */
    public Coordinate[] listCoordinates() {
        int w = image == null ? 0 : image.getWidth();
        int h = image == null ? 0 : image.getHeight();
        double[] pixels = {0, 0, w, 0, w, h, 0, h};
        double[] spatial = new double[8];
        imageToSpatial.transform(pixels, 0, spatial, 0, 4);
        Coordinate[] corners = new Coordinate[4];
        for (int i = 0; i < 4; i++)
            corners[i] = convert(new Coord3dDouble(spatial[2 * i], spatial[2 * i + 1], 0), coordinateModel);
        return corners;
    }

    public int getPartCount() {
        return 1;
    }

    /** @return the closed outline of the image */
    public SPath getPath() {
        return SPath.fromPart(SPart.fromCoordinates(listCoordinates(), true));
    }

    /**
     * Transforms the placement: the image origin and the ends of its first row and column are
     * transformed, and the affine transform through them replaces the old one.
     */
    public void transform(CoordinateTransform transform, boolean fix) {
        Coord3dDouble origin = new Coord3dDouble(imageToSpatial.getTranslateX(), imageToSpatial.getTranslateY(), 0);
        Coord3dDouble xEnd = new Coord3dDouble(origin.getX() + imageToSpatial.getScaleX(), origin.getY() + imageToSpatial.getShearY(), 0);
        Coord3dDouble yEnd = new Coord3dDouble(origin.getX() + imageToSpatial.getShearX(), origin.getY() + imageToSpatial.getScaleY(), 0);
        transform.transformTo(origin, origin);
        transform.transformTo(xEnd, xEnd);
        transform.transformTo(yEnd, yEnd);
        imageToSpatial = new AffineTransform(xEnd.getX() - origin.getX(), xEnd.getY() - origin.getY(),
                yEnd.getX() - origin.getX(), yEnd.getY() - origin.getY(), origin.getX(), origin.getY());
        clearBounds();
    }

    /** @return a copy sharing the image */
    public SpatialImage copy() {
        return new SpatialImage(coordinateModel, image, imageToSpatial);
    }

    @Override
    public SpatialImage transformCRS(String sourceCRS, String targetCRS) {
        return (SpatialImage)super.transformCRS(sourceCRS, targetCRS);
    }

    protected SpatialBounds computeBounds() {
        return SpatialBounds.fromCoordinateList(listCoordinates());
    }

    /** @return true when the outline meets the bounds */
    public boolean hasOverlap(SpatialBounds bounds) {
        return hasBoundingBoxOverlap(bounds) && getPath().intersects(bounds.getRectangle());
    }

    /** @return the center of the image */
    public Coord2dDouble getCentroid() {
        return getBounds().getCenter2D();
    }

    public long getByteSize() {
        long size = Numbers.addLong(MemoryUse.getObjectSize(), Numbers.mulLongInt(MemoryUse.getPointerSize(), 3));
        if (image != null)
            size = Numbers.addLong(size, Numbers.mulLongInt(Numbers.intToLong(image.getWidth()), image.getHeight() * 4));
        return size;
    }
}
