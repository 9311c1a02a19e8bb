package com.torvibex.orbitx.driver.fme.common;

import COM.safe.fmeobjects.IFMEFeature;

import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/*
 * Provides access to the basic FME object types and
 * various helper functions for accessing properties of FME objects.
 */
public final class FMEObjectTypes
{
  // Object type indicating the absence of geometry
  public static final int NONE = 0;

  // Object type indicating point
  public static final int POINT = 1;

  // Object type indicating line
  public static final int LINE = 2;

  // Object type indicating area
  public static final int AREA = 3;

  // Object type indicating text
  public static final int TEXT = 4;

  // Checks an FME feature to determine its object type
  public static int checkFMEType(IFMEFeature feature) throws Exception
  {
    // A missing or unrecognised fme_type, including fme_no_geom, gives NONE. Ellipses count as
    // AREA and arcs as LINE, although FMESpatialObject.create builds a SpatialArea for both.
    String fmeType = feature.getStringAttribute("fme_type");
    if (fmeType == null)
      return NONE;
    if (fmeType.equals("fme_point"))
      return POINT;
    if (fmeType.equals("fme_line"))
      return LINE;
    if (fmeType.equals("fme_area"))
      return AREA;
    if (fmeType.equals("fme_ellipse"))
      return AREA;
    if (fmeType.equals("fme_arc"))
      return LINE;
    if (fmeType.equals("fme_text"))
      return TEXT;
    return NONE;
  }

  // Returns a verbose name of a type
  public static String getTypeName(int type)
  {
    if (type == POINT)
      return "Point";
    if (type == LINE)
      return "Line";
    if (type == AREA)
      return "Area";
    if (type == TEXT)
      return "Text";
    // NONE has no name here, so callers must filter it out before asking.
    throw new RuntimeException("FMEObjectTypes : Invalid type '" + type + "'");
  }

  // Creates a model definition for this type
  public static ModelDefinition createModelDefinition(int type, long id, String name)
  {
    // Each branch builds a one-element array holding only the display attribute set;
    // FMEModelHolder.createModel adds the user attributes later. POINT and TEXT pass identical
    // numeric arguments and differ only in the display set.
    if (type == POINT)
    {
      // Create attribute set list
      ArrayList attributeSets = new ArrayList();

      // Create display attribute set
      attributeSets.add(FMEDisplayAttributes.createPointDefinition());

      // Create model definition
      return ModelDefinition.create(id, name, FMESpatialObject.COORDINATE_MODEL, 1,
                                    0, (AttributeSetDefinition[])attributeSets.toArray(new AttributeSetDefinition[0]));
    } else
    if (type == LINE)
    {
      // Create attribute set list
      ArrayList attributeSets = new ArrayList();

      // Create display attribute set
      attributeSets.add(FMEDisplayAttributes.createLineDefinition());

      // Create model definition
      return ModelDefinition.create(id, name, FMESpatialObject.COORDINATE_MODEL, 5,
                                    1, (AttributeSetDefinition[])attributeSets.toArray(new AttributeSetDefinition[0]));
    } else
    if (type == AREA)
    {
      // Create attribute set list
      ArrayList attributeSets = new ArrayList();

      // Create display attribute set
      attributeSets.add(FMEDisplayAttributes.createAreaDefinition());

      // Create model definition
      return ModelDefinition.create(id, name, FMESpatialObject.COORDINATE_MODEL, 6,
                                    2, (AttributeSetDefinition[])attributeSets.toArray(new AttributeSetDefinition[0]));
    } else
    if (type == TEXT)
    {
      // Create attribute set list
      ArrayList attributeSets = new ArrayList();

      // Create display attribute set
      attributeSets.add(FMEDisplayAttributes.createTextDefinition());

      // Create model definition
      return ModelDefinition.create(id, name, FMESpatialObject.COORDINATE_MODEL, 1,
                                    0, (AttributeSetDefinition[])attributeSets.toArray(new AttributeSetDefinition[0]));
    } else
      throw new RuntimeException("FMEObjectTypes : Invalid type '" + type + "'");
  }

  // Prints attributes of a feature
  public static void printAttributes(IFMEFeature feature) throws Exception
  {
    // Query attribute names
    ArrayList attributeName = new ArrayList();
    // FME fills the given list with the feature's attribute names.
    feature.getAllAttributeNames(attributeName);

    // Print attributes
    Message.print("FMEObjectTypes", "Attribute list :");
    for (int i = 0; i < attributeName.size(); ++i)
    {
      String name = (String)attributeName.get(i);

      // Read attribute
      try
      {
        String value = feature.getStringAttribute(name);

        // Print
        Message.print("FMEObjectTypes", "Attribute " + i + " '" + name + "' is '" + value + "'");
      } catch (Exception e)
      {
        // A failed read is logged and the listing continues with the next name.
        Message.print("FMEObjectTypes", "Attribute " + i + " '" + name + "' could not be not read");
      }//endtry
    }//endfor
  }

  // Prints attributes of a feature with their types from the schema
  public static void printTypedAttributes(IFMEFeature feature, IFMEFeature schema) throws Exception
  {
    // Query attribute names
    ArrayList attributeName = new ArrayList();
    feature.getAllAttributeNames(attributeName);

    // Print attributes
    Message.print("FMEObjectTypes", "Attribute list :");
    for (int i = 0; i < attributeName.size(); ++i)
    {
      String name = (String)attributeName.get(i);

      // Check whether the attribute is part of the schema
      if (schema.attributeExists(name))
      {
        // The schema feature holds each attribute's type as the string value of the attribute with
        // the same name.
        String type = schema.getStringAttribute(name);

        // Read attribute
        try
        {
          String value = feature.getStringAttribute(name);

          // Print
          Message.print("FMEObjectTypes", "Attribute " + i + " '" + name + "' (" + type + ") is '" + value + "'");
        } catch (Exception e)
        {
          Message.print("FMEObjectTypes", "Attribute " + i + " '" + name + "' could not be not read");
        }//endtry
      } else
        Message.print("FMEObjectTypes", "Attribute " + i + " '" + name + "' not in schema");
    }//endfor
  }

  // Returns attribute from feature if it exists and returns default value otherwise
  public static String getStringAttribute(IFMEFeature feature, String attributeName,
                                          String defaultValue) throws Exception
  {
    // Checking existence first returns defaultValue for a missing attribute instead of reading it;
    // an existing attribute's value is returned even if it is empty.
    if (feature.attributeExists(attributeName))
      return feature.getStringAttribute(attributeName);
    return defaultValue;
  }

  // Static class, no instances
  private FMEObjectTypes()
  {
  }
}
