package com.torvibex.orbitx.pointcloud.orbit;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.AbstractDataSet;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.RestrictedModel;
import com.torvibex.orbit.core.model.SingleModelIterator;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectIdRestriction;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeNameList;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.object.spatial.restriction.SpatialRestriction;
import com.torvibex.orbit.core.object.spatial.restriction.ViewLayerRestriction;
import com.torvibex.orbit.core.object.spatial.restriction.ViewRestriction;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.table.AttributeTableManager;
import com.torvibex.orbit.core.table.LocalAttributeTableManager;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.orbitx.pointcloud.datatype.render.PointCloudStyle;
import com.torvibex.orbitx.pointcloud.format.ocp.file.OCPReader;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudAttributeParameters;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.PointCloudSelectionParameters;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MBoolean;
import com.torvibex.tool.mutable.MByte;
import com.torvibex.tool.mutable.MDouble;
import com.torvibex.tool.mutable.MFloat;
import com.torvibex.tool.mutable.MInteger;
import com.torvibex.tool.mutable.MLong;
import com.torvibex.tool.mutable.MShort;
import com.torvibex.tool.mutable.MString;
import com.torvibex.tool.mutable.Mutable;
import com.torvibex.tool.status.StatusList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

/**
 * This class implements the dataset interface for a pointcloud file.
 * It does not support applying changes, setting content or setting a legend.
 *
 */
public final class PointCloudDataSet extends AbstractDataSet {

  //
  // Standard attributes
  //

  public static final AttributeDefinition ATTRIBUTE_COLOR = new AttributeDefinition(
    "Color",
    null,
    4,
    null);

  public static final AttributeDefinition ATTRIBUTE_INTENSITY = new AttributeDefinition(
    "Intensity",
    null,
    4,
    null);

  public static final AttributeDefinition ATTRIBUTE_WEIGHT = new AttributeDefinition(
    "Weight",
    null,
    4,
    null);

  /**
   * The type codes used here must match createDefaultValues: 4 gives MInteger, 1 gives MBoolean
   * and 6 gives MFloat. updateObject casts the raw values on that basis.
   */
  public static final AttributeDefinition ATTRIBUTE_SELECTED = new AttributeDefinition(
    "Selected",
    null,
    1,
    null);

  //
  // Dynamic clearance and rutting attributes
  //

  public static final AttributeDefinition ATTRIBUTE_CLEARANCE = new AttributeDefinition(
    "Clearance",
    null,
    6,
    null);

  public static final AttributeDefinition ATTRIBUTE_RUTTING = new AttributeDefinition(
    "Rutting",
    null,
    6,
    null);

  public static final AttributeDefinition ATTRIBUTE_CLASSIFICATION = new AttributeDefinition(
    "Classification",
    null,
    4,
    null);

  private String fileName;

  private Properties fileOptions;

  private boolean closed;

  private Object lock = new Object();

  private PointCloudReader reader;

  private ModelDefinition modelDefinition;

  private PointAttribute[] pointAttributes;

  private DataSetDescription dataSetDescription;

  /**
   * Create a new dataset for a pointcloud file.
   *
   * @param fileName The file name.
   */
  public PointCloudDataSet(String fileName) throws Exception {
    this(fileName, new Properties());
  }

  /**
   * Create a new dataset for a pointcloud file.
   *
   * @param fileName  The file name.
   * @param options   Options to read the file.
   */
  public PointCloudDataSet(String fileName, Properties options)
    throws Exception {
    // The file is not opened here. It is opened by the first call to getReader.
    this.fileName = fileName;
    this.fileOptions = options;
    this.closed = false;

    // The description is named after the file and starts without a CRS, which tile selection in
    // getModel requires.
    dataSetDescription = new DataSetDescription(this.fileName);
    dataSetDescription.setDataType("PointCloud");
  }

  /**
   * Get the file name.
   *
   * @return The file name.
   */
  public final String getFileName() {
    return fileName;
  }

  /**
   * Get the file options.
   *
   * @return The file options.
   */
  public final Properties getFileOptions() {
    return fileOptions;
  }

  /**
   * Convert the given attribute value to a java value object.
   *
   * @param v The attribute value.
   * @return The java value object.
   */
  private static Object toJavaObject(AttributeValue v) {
    // Both null and empty values become null.
    if (v == null) {
      return null;
    }
    if (v.isEmpty()) {
      return null;
    }

    if (v.getType() == 1) {
      if (v.getBoolean()) {
        return Boolean.TRUE;
      }
      else {
        return Boolean.FALSE;
      }
    }
    else if (v.getType() == 2) {
      return new Byte((byte)v.getInt1());
    }
    else if (v.getType() == 3) {
      return new Short((short)v.getInt2());
    }
    else if (v.getType() == 4) {
      return new Integer(v.getInt4());
    }
    else if (v.getType() == 5) {
      return new Long(v.getInt8());
    }
    else if (v.getType() == 6) {
      return new Float(v.getFloat4());
    }
    else if (v.getType() == 7) {
      return new Double(v.getFloat8());
    }
    else if (v.getType() == 8) {
      // Type 8 is read as a 4-byte integer, the same way as type 4.
      return new Integer(v.getInt4());
    }
    else {
      return null;
    }
  }

  /**
   * Create the model definition, using the extra attributes of the
   * pointcloud reader.
   *
   * @param reader The pointcloud reader.
   * @return The model definition.
   */
  public static ModelDefinition createModelDefinition(
    PointCloudReader reader) throws Exception {
    // Create the attribute set

    AttributeSetDefinition attributeSet = new AttributeSetDefinition(
      AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID,
      "Attributes");
    // This order fixes the raw indexes that updateObject uses: 0 Color, 1 Intensity, 2 Weight, 3
    // Selected.
    attributeSet.add(ATTRIBUTE_COLOR);
    attributeSet.add(ATTRIBUTE_INTENSITY);
    attributeSet.add(ATTRIBUTE_WEIGHT);
    attributeSet.add(ATTRIBUTE_SELECTED);
    attributeSet.add(ATTRIBUTE_CLEARANCE);
    attributeSet.add(ATTRIBUTE_RUTTING);
    attributeSet.add(ATTRIBUTE_CLASSIFICATION);

    // Add extra attributes

    PointAttribute[] extraAttributes = reader.getPointAttributes();
    // A reader without point attributes is handled like one with an empty list.
    if (extraAttributes == null) {
      extraAttributes = new PointAttribute[0];
    }

    for (int index = 0; index < extraAttributes.length; index++) {
      PointAttribute attr = extraAttributes[index];
      // Standard point attributes are skipped because they are covered by the fixed definitions
      // above. A name already in the set is logged and skipped, so each name appears once.
      if (!attr.isStandardAttribute()) {
        if (attributeSet.indexOf(attr.getName()) >= 0) {
          Message.print("PointCloudDataSet", "Attribute '" +
            attr.getName() + "' is already present");
        }
        else {
          // Map the point attribute type to the attribute definition type
          int type = 4;
          // Point types 1 to 7 keep their code. Type 8 and any unknown type become 4 (integer),
          // which matches toJavaObject turning type 8 into an Integer.
          if (attr.getType() == 1) {
            type = 1;
          }
          else if (attr.getType() == 2) {
            type = 2;
          }
          else if (attr.getType() == 3) {
            type = 3;
          }
          else if (attr.getType() == 4) {
            type = 4;
          }
          else if (attr.getType() == 5) {
            type = 5;
          }
          else if (attr.getType() == 6) {
            type = 6;
          }
          else if (attr.getType() == 7) {
            type = 7;
          }
          else if (attr.getType() == 8) {
            type = 4;
          }

          AttributeDefinition def = new AttributeDefinition(
            attr.getName(),
            attr.getDescription(),
            type,
            null);

          Message.print("PointCloudDataSet", "Adding extra attribute " +
            def + " (at index " + attributeSet.size() + ")");
          // Extra attributes follow the seven fixed ones, so the first extra attribute is at index
          // 7.
          attributeSet.add(def);

          // Get min and max values from the reader
          AttributeValue value = reader.getMinAttributeValue(attr);
          // A missing or empty min or max value becomes null.
          def.setMinValue(toJavaObject(value));
          Message.print("PointCloudDataSet", "Min value: " + value);

          value = reader.getMaxAttributeValue(attr);
          def.setMaxValue(toJavaObject(value));
          Message.print("PointCloudDataSet", "Max value: " + value);
        }
      }
    }

    // Create the model definition

    ModelDefinition modelDef = ModelDefinition.create(
      1L,
      "Model",
      CoordinateModel.CM_3D,
      1,
      0,
      new AttributeSetDefinition[] {
      attributeSet
    });

    return modelDef;
  }

  /**
   * Get the pointcloud reader.
   *
   * @return The reader.
   */
  public final PointCloudReader getReader() throws Exception {
    synchronized (lock) {
      // The reader is opened on first use. The point attributes and model definition are built
      // from it before the field is set. If building them throws, the field stays null and the
      // next call tries again.
      if (reader == null) {
        // Create the reader
        PointCloudReader reader = StandardReaders.getReader(fileName);

        this.pointAttributes = reader.getPointAttributes();
        if (pointAttributes == null) {
          pointAttributes = new PointAttribute[0];
        }
        modelDefinition = createModelDefinition(reader);

        // Here we know reader is not null, set the field
        this.reader = reader;
      }
      // This returns the field, which the block above has set whenever it was null.
      return reader;
    }
  }

  //
  // Implementation of DataSet methods
  //

  /**
   * Get the name of the dataset.
   *
   * @return The name of the dataset.
   */
  @Override
  public final String getDataSetName() {
    return fileName;
  }

  /**
   * Get the description of the dataset.
   *
   * @return The description of the dataset.
   */
  @Override
  public final DataSetDescription getDataSetDescription() throws Exception {
    checkClosed();
    return dataSetDescription;
  }

  /**
   * Set the description of the dataset.
   *
   * @param desc The description of the dataset.
   */
  public final void setDataSetDescription(DataSetDescription desc)
    throws Exception {
    checkClosed();
    this.dataSetDescription = desc;
  }

  /**
   * Get the access permissions of the dataset.
   *
   * @return The access permissions of the dataset.
   */
  public final DataSetPermissions getDataSetPermissions() throws Exception {
    checkClosed();
    return null;
  }

  /**
   * Get the model definitions.
   *
   * @return The model definitions.
   */
  @Override
  public final ModelDefinition[] getModelDefinitions() throws Exception {
    checkClosed();
    // This call is made for its side effect: it opens the file and builds modelDefinition.
    getReader(); // Read the file
    if (modelDefinition == null) {
      throw new RuntimeException(
        "PointCloudDataSet : The model of the pointcloud is null");
    }
    return new ModelDefinition[] {
      modelDefinition
    };
  }

  /**
   * Get the model definition for the given model id.
   *
   * @param modelId The model id.
   * @return The model definition.
   */
  public final ModelDefinition getModelDefinition(long modelId)
    throws Exception {
    checkClosed();
    getReader();// Read the file
    if (modelDefinition == null) {
      throw new RuntimeException(
        "PointCloudDataSet : The model of the pointcloud is null");
    }
    if (Numbers.equalsLong(modelId, modelDefinition.getId())) {
      return modelDefinition;
    }
    else {
      return null;
    }
  }

  /**
   * Get the total number of objects in all models.
   *
   * @return The total number of objects in all models.
   */
  @Override
  public final long getObjectCount() throws Exception {
    checkClosed();
    return getReader().getPointCount();
  }

  /**
   * Get the model object count for the given model id.
   *
   * @param modelId The model id.
   * @return The model object count.
   */
  @Override
  public final long getModelObjectCount(long modelId) throws Exception {
    checkClosed();
    if (Numbers.equalsLong(modelId, 1L)) {
      return getObjectCount();
    }
    else {
      // An unknown model id gives -1 instead of a count.
      return (long)( -1);
    }
  }

  /**
   * Get the bounds of the dataset (union of all model objects).
   *
   * @return The bounds of the dataset (union of all model objects).
   */
  @Override
  public final SpatialBounds getBounds() throws Exception {
    checkClosed();
    return getReader().getPointBounds();
  }

  /**
   * Get the bounds of the given model id.
   *
   * @param modelId The model id.
   * @return The bounds of the given model id.
   */
  public final SpatialBounds getModelBounds(long modelId) throws Exception {
    checkClosed();
    if (Numbers.equalsLong(modelId, 1L)) {
      return getBounds();
    }
    else {
      // An unknown model id gives empty bounds.
      return new SpatialBounds();
    }
  }

  /**
   * Create the attribute values of a default point.
   *
   * @param attrDef The attribute set definition.
   * @return The attribute values (raw objects).
   */
  private static Object[] createDefaultValues(AttributeSetDefinition attrDef) {
    Object[] values = new Object[attrDef.size()];

    for (int index = 0; index < values.length; index++) {
      AttributeDefinition def = attrDef.get(index);
      // Types outside 1 to 8 leave a null slot in the returned array.
      switch (def.getType()) {
        case 1:
          values[index] = new MBoolean(false);
          break;
        case 2:
          values[index] = new MByte((byte)0);
          break;
        case 3:
          values[index] = new MShort((short)0);
          break;
        case 4:
          values[index] = new MInteger(0);
          break;
        case 5:
          values[index] = new MLong(0);
          break;
        case 6:
          values[index] = new MFloat((float)0);
          break;
        case 7:
          values[index] = new MDouble(0);
          break;
        case 8:
          values[index] = new MString(null);
          break;
      }
    }
    return values;
  }

  /**
   * Create the spatial object of a cloud point.
   *
   * @param point   The cloudpoint.
   * @param request The read request.
   * @param modelDef The model definition.
   * @return The created object.
   */
  public static SpatialInformationObject createObject(
    CloudPoint point,
    ReadRequest request,
    ModelDefinition modelDef) {

    SpatialPoint point3D = SpatialPoint.create(
      modelDef.getCoordinateModel(),
      modelDef.getCoordinateModel().createXYZ(
      point.getX(),
      point.getY(),
      point.getZ()));

    AttributeSetDefinition attrDef = modelDef.getAttributeSet(0);
    AttributeSet attrSet = new AttributeSet(
      attrDef.getId(),
      (long)0,
      createDefaultValues(attrDef));

    // The new object is filled by updateObject, so creating an object and reusing one share a
    // single code path.
    SpatialInformationObject tempObject = SpatialInformationObject.create(
      point.getIndex(),
      point3D,
      attrSet);

    // Initialize using the new values
    updateObject(point, request, tempObject, modelDef);

    // Return the temp object
    return tempObject;
  }

  /**
   * Update the information of an object with the new values of a cloud point.
   *
   * @param point The updated point data.
   * @param request The read request.
   * @param object The object to update.
   * @param modelDef The current model definition.
   */
  public static void updateObject(
    CloudPoint point,
    ReadRequest request,
    SpatialInformationObject object,
    ModelDefinition modelDef) {
    // Set new id
    object.setObjectId(point.getIndex());

    // Initialize point position

    SpatialPoint point3D = (SpatialPoint)object.getSpatialObject();
    // The coordinate and the bounds are changed in place, so one object can be reused for a stream
    // of points.
    Coordinate p = point3D.getCoordinate(0);
    p.setX(point.getX());
    p.setY(point.getY());
    p.setZ(point.getZ());

    // Also update the object bounds

    SpatialBounds bounds = point3D.getBounds();
    bounds.clear();
    bounds.addXYZ(point.getX(), point.getY(), point.getZ());

    // Initialize standard attributes

    if (request.readColor()) {
      // Raw indexes 0 to 3 are Color, Intensity, Weight and Selected, in the order
      // createModelDefinition adds them. Reordering those adds breaks these casts. The casts also
      // rely on type 4 giving an MInteger and type 1 giving an MBoolean in createDefaultValues.
      MInteger v = (MInteger)object.getAttributeSetAt(0).getRawObject(0);
      // Force the highest 8 bits of the packed color to 0xff. For example, 0x00336699 is stored as
      // 0xff336699.
      v.set( ( 0xff000000) | point.getColor());
    }

    // Attributes that were not requested keep the values the object already holds: the defaults
    // for a new object, or the previous point's values for a reused one.
    if (request.readIntensity()) {
      MInteger v = (MInteger)object.getAttributeSetAt(0).getRawObject(1);
      v.set(point.getIntensity());
    }

    if (request.readWeight()) {
      MInteger v = (MInteger)object.getAttributeSetAt(0).getRawObject(2);
      v.set(point.getWeight());
    }

    // Initialize the selection flag

    if (object.getAttributeSetCount() == 1) {
      MBoolean v = (MBoolean)object.getAttributeSetAt(0).getRawObject(3);
      v.set(point.isSelected());
    }

    // Set the extra attributes

    AttributeValue[] values = point.getAttributeValues();
    if (values != null) {
      // Values and attributes are taken as parallel arrays. Each extra value is placed by looking
      // up its name in the model attribute set, not by its position.
      PointAttribute[] pointAttrs = point.getAttributes();

      for (int index = 0; index < values.length; index++) {
        PointAttribute pointAttr = pointAttrs[index];
        if (!pointAttr.isStandardAttribute()) {
          // Get the attribute index in the model attribute set
          int attrIndex = modelDef.getAttributeSet(0).
            indexOf(pointAttr.getName());

          // Set its value
          AttributeValue v = values[index];
          if (v != null) {
            Mutable attrValue = (Mutable)object.getAttributeSetAt(0).
              getRawObject(attrIndex);

            if (attrValue instanceof MDouble) {
              ( (MDouble)attrValue).set(v.getFloat8());
            }
            else if (attrValue instanceof MFloat) {
              ( (MFloat)attrValue).set(v.getFloat4());
            }
            else if (attrValue instanceof MLong) {
              ( (MLong)attrValue).set(v.getInt8());
            }
            else if (attrValue instanceof MInteger) {
              ( (MInteger)attrValue).set(v.asInt());
            }
            else if (attrValue instanceof MShort) {
              ( (MShort)attrValue).set((short)v.getInt2());
            }
            else if (attrValue instanceof MByte) {
              ( (MByte)attrValue).set((byte)v.getInt1());
            }
            else if (attrValue instanceof MBoolean) {
              ( (MBoolean)attrValue).set(v.getBoolean());
            }
          }
        }
      }
    }
  }

  /**
   * Get the model with the given model id, view and attribute
   * name mask.
   *
   * @param modelId             The model id.
   * @param viewDefinition      The view definition.
   * @param readGeometry        Flag to indicate if we should read the geometry.
   * @param readAttributes      Flag to indicate if we should read the
   *                             attributes.
   * @param attributeNameMask   The attribute name mask. If this is null, all
   *                            attributes have to be read.
   * @return The model iterator for the given model id and view.
   */
  @Override
  public final ModelIterator getModel(
    long modelId,
    ViewDefinition viewDefinition,
    boolean readGeometry,
    boolean readAttributes,
    AttributeNameList attributeNameMask)
    throws Exception {
    checkClosed();
    return getModel(
      modelId,
      null, // Object restriction
      ViewRestriction.create(viewDefinition),
      null, // Attribute restriction
      readGeometry,
      readAttributes,
      attributeNameMask);
  }

  /**
   * Get the model with the given model id, restrictions and attribute name
   * mask.
   *
   * @param modelId Model id.
   * @param objectIdRestriction Object id restriction.
   * @param spatialRestriction Spatial restriction.
   * @param attributeRestriction Attribute restriction.
   * @param readGeometry Flag to indicate if we should read the geometry.
   * @param readAttributes Flag to indicate if we should read the attributes.
   * @param attributeNameMask The attribute name mask. If this is null, all
   *                          attributes have to be read.
   * @return The model iterator for the given model id and spatial
   *         restriction.
   */
  public final ModelIterator getModel(
    long modelId,
    ObjectIdRestriction objectIdRestriction,
    SpatialRestriction spatialRestriction,
    AttributeRestriction attributeRestriction,
    boolean readGeometry,
    boolean readAttributes,
    AttributeNameList attributeNameMask)
    throws Exception {

    checkClosed();

    // Only model id 1 exists, matching the id given in createModelDefinition.
    if (modelId != 1L) {
      return null;
    }

    // Get the file reader

    PointCloudReader reader = getReader();

    // If the ocp file contains a single file, read it directly.

    if (reader instanceof OCPReader) {
      OCPReader ocpReader = (OCPReader)reader;

      PointCloudReader[] readers = ocpReader.getGroupReader().getReaders();
      if (readers.length == 1) {
        // An OCP group with exactly one file uses that file's reader directly. The MR checks below
        // then apply to the inner reader, not to the group.
        reader = readers[0];
      }
    }

    // Set when dynamic rutting is applied
    boolean applyRutting = false;

    // Apply dynamic selection

    if (spatialRestriction instanceof ViewLayerRestriction) {
      ViewLayerRestriction viewLayerRestriction =
        (ViewLayerRestriction)spatialRestriction;

      // Create a selection from the layer restriction
      PointCloudSelectionParameters selection = PointCloudStyle.
        createSelection(viewLayerRestriction);

      if (selection != null) {
        if (reader instanceof PointCloudReaderMR) {
          Message.print("PointCloudDataSet", "Using selection " + selection);

          PointCloudReaderMR mrReader = (PointCloudReaderMR)reader;

          // Clip the reader to the selection
          reader = mrReader.clipToSelection(selection);
        }
        else {
          Message.printWarning(
            "PointCloudDataSet",
            "Pointcloud reader '" + reader.getClass().getName() +
            "' has no MR to apply selections");
        }
      }

      // Apply dynamic clearance

      PointCloudAttributeParameters clearanceParameters =
        PointCloudStyle.createClearanceParameters(viewLayerRestriction);

      if (clearanceParameters != null) {
        if (reader instanceof PointCloudReaderMR) {
          PointCloudReaderMR mrReader = (PointCloudReaderMR)reader;

          // Enable dynamic clearance
          mrReader.setDynamicAttribute(
            StandardAttributes.CLEARANCE.getName(),
            clearanceParameters);

          Message.print("PointCloudDataSet",
                        "Rendering pointcloud with dynamic clearance file '" +
                        clearanceParameters.getAttributeFileName() + "'");
        }
      }

      // Apply dynamic rutting

      PointCloudAttributeParameters ruttingParameters =
        PointCloudStyle.createRuttingParameters(viewLayerRestriction);

      if (ruttingParameters != null) {
        if (reader instanceof PointCloudReaderMR) {
          PointCloudReaderMR mrReader = (PointCloudReaderMR)reader;

          // Enable dynamic rutting
          mrReader.setDynamicAttribute(
            StandardAttributes.RUTTING.getName(),
            ruttingParameters);

          Message.print("PointCloudDataSet",
                        "Rendering pointcloud with dynamic rutting file '" +
                        ruttingParameters.getAttributeFileName() + "'");
          // Rutting is only marked as applied when the reader is MR. That alone decides whether
          // the Rutting name is added to the extra attributes further down.
          applyRutting = true;
        }
      }
    }

    // Get extra attribute names
    boolean readColor = false;
    boolean readIntensity = false;
    boolean readWeight = false;
    ArrayList extraAttrList = new ArrayList();

    if (!readAttributes) {
      // No attributes requested
    }
    else if (attributeNameMask == null) {
      // Read all attributes
      readColor = true;
      readIntensity = true;
      readWeight = true;

      extraAttrList.add("*");
    }
    else {
      readColor = attributeNameMask.contains(
        "Attributes",
        ATTRIBUTE_COLOR.getName());

      readIntensity = attributeNameMask.contains(
        "Attributes",
        ATTRIBUTE_INTENSITY.getName());

      readWeight = attributeNameMask.contains(
        "Attributes",
        ATTRIBUTE_WEIGHT.getName());

      boolean rutting = false;

      for (int index = 0; index < attributeNameMask.size(); index++) {
        String attrName = attributeNameMask.getName(index);
        // Only names the reader has point data for become extra attributes. This includes the
        // standard names if the reader reports data for them.
        if (reader.hasPointData(attrName)) {
          extraAttrList.add(attrName);
        }
        if (Strings.equalsIgnoreCase(attrName,
          StandardAttributes.RUTTING.getName())) {
          rutting = true;
        }
      }

      // With a mask that omits Rutting, the name is added so the dynamic values are still read.
      // With no mask, "*" already covers it. When attributes are not read at all, nothing is
      // added.
      if (applyRutting && !rutting) {
        extraAttrList.add(StandardAttributes.RUTTING.getName());
      }
    }

    // Get thinning from object id restriction

    int thinning = 0;

    if (objectIdRestriction != null) {
      if (objectIdRestriction.getType() == 1) {
        thinning = objectIdRestriction.getThinning();
      }

      if (thinning > 0) {
        if (reader instanceof PointCloudReaderMR) {
          // Find the first MR level with thinning >= threshold

          int startLevel = 1;
          // Find the smallest MR level whose step 2^level reaches the requested thinning, starting
          // at level 1. For thinning 5 the loop tests 2 and 4, then stops at 3 because 8 >= 5. A
          // thinning of 1 or 2 stays at level 1.
          while ( (1 << startLevel) < thinning) {
            startLevel++;
          }

          // Clip the reader using an MR level range and clear the thinning

          PointCloudReaderMR mrReader = (PointCloudReaderMR)reader;
          int levelCount = mrReader.getLevelCount();
          // Keep the start level inside the reader's levels. With 6 levels and a start of 3, the
          // clipped reader covers levels 3 to 5 (count 6 - 3 = 3).
          startLevel = Math.min(startLevel, levelCount - 1);

          reader = mrReader.clipToLevelRange(
            startLevel,
            levelCount - startLevel);

          Message.print("PointCloudDataSet",
                        "Thinning " + thinning + " to MR level " + startLevel);
          // Thinning is now done by the level range, so the read request must not thin the points
          // a second time.
          thinning = 0;
        }
      }
    }

    // Create the read request

    ReadRequest request = ReadRequest.create(
      readColor,
      readIntensity,
      readWeight,
      thinning);

    request.setExtraAttributes(extraAttrList);

    // If we have a ViewRestriction with a view, compute the tiles to use

    TileIndex[] tileIndexes = null;
    Iterator iterator = null;

    if (spatialRestriction instanceof ViewRestriction) {
      ViewDefinition view =
        ( (ViewRestriction)spatialRestriction).getView();
      if (view != null && view.hasSystemArea()) {
        String crs = dataSetDescription.getCRS();
        // Tile selection needs the cloud CRS from the description. A view with a system area fails
        // on a dataset whose CRS was never set.
        if (crs == null) {
          throw new RuntimeException("PointCloudDataSet : " +
                                     "The CRS of the pointcloud dataset has not" +
                                     " been set");
        }

        if (view.is3D()) {
          // Compute tile indexes on a 3D view (arbitrary position)
          Message.print("PointCloudDataSet",
                        "Getting tile indexes for 3D view (cloud crs " + crs +
                        ",view crs " + view.getCRS() + "), fetch depth " +
                        view.getFetchRadius());

          tileIndexes = reader.
            getTileIndexesView3D(crs, view, null, null);

          Message.print("PointCloudDataSet", "Reading partial pointcloud '" +
                        this.fileName + "' (" + tileIndexes.length + " tiles)");
        }
        else {
          // Compute tile indexes on a non-oriented 2D view

          if (view.getClip() != null && !view.getClip().is2D()) {
            // Compute on a 3D box clip

            Message.print("PointCloudDataSet", "Getting tile indexes for 3D box " +
                          "(cloud crs " + crs + ",view crs " + view.getCRS() + ")");

            double scale = view.getWorkSet().getRenderToSystemScale();

            tileIndexes = reader.getTileIndexesBox3D(
              crs,
              view.getCRS(),
              view.getClip(),
              scale);

            Message.print("PointCloudDataSet", "Reading partial pointcloud '" +
                          this.fileName + "' (" + tileIndexes.length + " tiles)");
          }
          else {
            // Compute on a 2D clip

            SpatialBounds clip = view.getClip();
            if (clip == null) {
              // Compute on the whole bounds of the work set
              clip = view.getWorkSet().getSpatialBounds();
            }
            double scale = view.getWorkSet().getRenderToSystemScale();

            Message.print("PointCloudDataSet", "Getting tile indexes for 2D view " +
                          "(cloud crs " + crs + ",view crs " + view.getCRS() + ",pixelsize " + scale +
                          ")");

            tileIndexes = reader.getTileIndexesBox2D(
              crs,
              view.getCRS(),
              clip,
              scale);

            Message.print("PointCloudDataSet", "Reading partial pointcloud '" +
                          this.fileName + "' (" + tileIndexes.length + " tiles)");
          }
        }
      }

      // The view restriction is not applied as a model restriction
      spatialRestriction = null;
    }

    // A null tile array means no view limited the read, so every tile is visited through the
    // iterator.
    if (tileIndexes == null) {
      Message.print("PointCloudDataSet", "Reading whole pointcloud '" +
                    this.fileName + "'");

      // Start with all tile indexes
      iterator = reader.getTileIndexIterator(true);
    }
    else if (tileIndexes.length == 0) {
      // No tile indexes intersect the view
      return new SingleModelIterator(Model.create(modelDefinition));
    }

    // Get the model using a PointFetcher instance

    ModelIterator iter = new PointFetcher(modelDefinition,
                                          request,
                                          reader,
                                          tileIndexes,
                                          iterator);

    // Check to see if the model has to be restricted
    if (objectIdRestriction != null || spatialRestriction != null ||
        attributeRestriction != null) {
      // RestrictedModel filters the fetched objects by whichever restrictions are still set.
      iter = new RestrictedModel(this,
                                 iter,
                                 objectIdRestriction,
                                 spatialRestriction,
                                 attributeRestriction);
    }

    return iter;
  }

  /**
   * Get the objects with the given ids.
   *
   * @param modelId   The model id.
   * @param objectIds The object ids.
   * @param viewDefinition The view definition.
   * @return The objects.
   */
  public final SpatialInformationObject[] getObjects(long modelId,
    long[] objectIds,
    ViewDefinition viewDefinition) throws Exception {
    checkClosed();

    if (modelId != 1L) {
      return new SpatialInformationObject[0];
    }

    if (objectIds.length == 0) {
      return new SpatialInformationObject[0];
    }

    // Get the reader and read the points

    PointCloudReader reader = getReader();

    // Use the lower 32 bits of the object ids
    long[] ioIds = new long[objectIds.length];

    for (int index = 0; index < objectIds.length; index++) {
      // Only the lower 32 bits of each id reach the reader. For example, 0x100000005L is looked up
      // as 5.
      ioIds[index] = objectIds[index] & 0xffffffffL;
    }

    // Read request
    ReadRequest request = ReadRequest.getGeometryAndAttributes();

    CloudPoint[] points = reader.getTilePoints(ioIds, request);

    // Create the objects
    SpatialInformationObject[] objects = new SpatialInformationObject[points.length];

    for (int index = 0; index < objects.length; index++) {
      // The result has one slot per point the reader returns. Slots with no point stay null.
      if (points[index] != null) {
        objects[index] =  createObject(points[index], request, modelDefinition);
      }
    }

    return objects;
  }

  /**
   * Attribute restrictions are not supported; this returns no objects.
   *
   * @param modelId The model id.
   * @param attributeRestriction The attribute restriction.
   * @param viewDefinition The view definition.
   * @return An empty array.
   */
  public final SpatialInformationObject[] getObjects(long modelId,
    AttributeRestriction attributeRestriction,
    ViewDefinition viewDefinition) throws Exception {
    checkClosed();
    return new SpatialInformationObject[0];
  }

  /**
   * Get the objects with the given restrictions.
   *
   * @param modelId             The model id.
   * @param objectIdRestriction The object id restriction.
   * @param spatialRestriction  The spatial restriction.
   * @param attributeRestriction The attribute restriction.
   * @return The objects.
   */
  public final SpatialInformationObject[] getObjects(
    long modelId,
    ObjectIdRestriction objectIdRestriction,
    SpatialRestriction spatialRestriction,
    AttributeRestriction attributeRestriction)
    throws Exception {
    checkClosed();

    // An object id restriction takes precedence, and any spatial or attribute restriction is then
    // ignored. An attribute restriction alone always yields an empty array, because that overload
    // returns none.
    if (objectIdRestriction != null) {
      // If an object id restriction is set, this is the most-restrictive one
      return getObjects(modelId, objectIdRestriction.getObjectIds(), null);
    }
    else if (attributeRestriction != null) {
      // If an attribute restriction is set, this is the most-restrictive one
      return getObjects(modelId, attributeRestriction, null);
    }
    else {
      // Check all objects
      ModelIterator iter = getModel(
        modelId,
        null, // View definition
        true, // Read geometry
        true, // Read attributes
        null); // Read all attributes

      if (iter == null) {
        return new SpatialInformationObject[0];
      }

      SpatialInformationObject[] objects = Model.filterModelObjects(
        this,
        iter,
        objectIdRestriction,
        spatialRestriction,
        attributeRestriction);

      iter.close();

      return objects;
    }
  }

  /**
   * Check if the dataset can apply changes.
   *
   * @return True if the dataset can apply changes.
   */
  public final boolean canApplyChanges() throws Exception {
    return false;
  }

  /**
   * Applying changes is not supported; this always throws.
   *
   * @param list The list of changes to apply.
   * @param isExternal The external flag.
   * @param statusList The status list.
   * @return Never returns.
   */
  public final DataSetChangeList applyChanges(DataSetChangeList list,
    boolean isExternal,
    StatusList statusList) throws Exception {
    throw new RuntimeException("PointCloudDataSet : Not yet implemented");
  }

  /**
   * Check if the dataset can set the data content.
   *
   * @return True if the dataset can set the data content.
   */
  public final boolean canSetContent() throws Exception {
    checkClosed();
    return false;
  }

  /**
   * Setting content is not supported; this always throws.
   *
   * @param content 		 The data content.
   * @param isExternal     The external flag.
   * @param status         The status list.
   */
  @Override
  public final void setContent(DataSet content,
    boolean isExternal,
    StatusList status) throws Exception {
    throw new RuntimeException("PointCloudDataSet : This dataset does not " +
                               "support setting content");
  }

  /**
   * Get the dataset legend.
   *
   * @return The dataset legend.
   */
  public final Legend getLegend() throws Exception {
    checkClosed();
    return null;
  }

  /**
   * Set the dataset legend.
   *
   * @param legend The dataset legend.
   */
  public final void setLegend(Legend legend) throws Exception {
    checkClosed();
    // Setting a null legend is accepted and does nothing. Any other legend is rejected.
    if (legend != null) {
      throw new IllegalArgumentException("PointCloudDataSet : This dataset " +
                                         "does not support setting a legend");
    }
  }

  /**
   * Get the name of the resource.
   *
   * @return The name of the resource.
   */
  public final String getResourceName() throws Exception {
    checkClosed();
    return fileName;
  }

  /**
   * Get the resource info.
   *
   * @return The resource info.
   */
  @Override
  public final Properties getResourceInfo() throws Exception {
    checkClosed();

    Properties info = new Properties();
    // The keys "PointCloud" and "MultiResolution" are the ones isMultiResolution reads back.
    info.setProperty("PointCloud", "true");

    PointCloudReader reader = getReader();
    info.setProperty("MultiResolution", "" + reader.hasMultiResolution());

    PointAttribute[] attrs = getReader().getPointAttributes();
    if (attrs != null) {
      for (PointAttribute pointAttr : attrs) {
        AttributeValue min = reader.getMinAttributeValue(pointAttr);

        // An attribute is listed only when both its min and max values exist.
        if (min != null) {
          AttributeValue max = reader.getMaxAttributeValue(pointAttr);
          if (max != null) {
            info.setProperty("Attribute." +
                             pointAttr.getName() + ".Min",
                             "" + min.asString());
            info.setProperty("Attribute." +
                             pointAttr.getName() + ".Max",
                             "" + max.asString());
          }
        }
      }
    }

    return info;
  }

  /**
   * Check if a dataset is multiresolution.
   *
   * @param dataSet  The dataset to check.
   * @return True if the dataset is multiresolution.
   */
  public static boolean isMultiResolution(DataSet dataSet) throws Exception {
    Properties info = dataSet.getResourceInfo();
    // A dataset that gives no resource info is handled like one with empty info, so the result is
    // false.
    if (info == null) {
      info = new Properties();
    }

    // Check if the dataset is a point cloud
    String value = info.getProperty("PointCloud", "false");
    // Any dataset that is not a point cloud is never treated as multiresolution, whatever else its
    // info holds.
    if (!value.equalsIgnoreCase("true")) {
      return false;
    }

    // Check if the dataset is a multiresolution point cloud
    value = info.getProperty("MultiResolution", "false");
    return value.equalsIgnoreCase("true");
  }

  /**
   * Get the resource descriptor.
   *
   * @return The resource descriptor.
   */
  public final ResourceDescriptor getResourceDescriptor() throws Exception {
    checkClosed();
    return null;
  }

  /**
   * Get the attribute table manager.
   *
   * @return The attribute table manager.
   */
  public final AttributeTableManager getAttributeTableManager()
    throws Exception {
    checkClosed();
    return LocalAttributeTableManager.getInstance();
  }

  /**
   * Close the dataset free all resources.
   */
  @Override
  public final void close() throws Exception {
    // The closed flag is set before the reader is released.
    closed = true;

    // Close the point cloud reader

    synchronized (lock) {
      if (reader != null) {
        try {
          reader.close();
        }
        catch (Exception ex) {
          // Errors while closing are logged and not rethrown, so the file below is still released.
          Message.printError("PointCloudDataSet", ex, "Error while closing file");
        }
      }
      // The file is released even if the reader was never opened.
      FileSystem.releaseFile(fileName);
    }

    reader = null;
  }

  /**
   * Check if this dataset is closed.
   *
   * @return True if this dataset is closed.
   */
  public final boolean isClosed() {
    return closed;
  }
}
