package com.torvibex.orbitx.driver.fme.common;

import COM.safe.fmeobjects.IFMEFeature;

import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/*
 * Class which holds together a schema feature used to read model definitions with
 * the object type, model definition, and a collection of objects with their associated
 * user attributes. This allows models to be created after all objects have been read, which is
 * necessary to fill in all the attributes.
 */
public final class FMEModelHolder
{
  // Schema feature used to read model definition
  private IFMEFeature schemaFeature;

  // Object type of model
  private int objectType;

  // Model definition for this model
  private ModelDefinition modelDefinition;

  // Attributes encountered in this model so far
  private UserAttributeDefinitions userAttributeDefinitions;

  // Objects in model
  private ArrayList objects;

  // Attributes of the objects in model. Null attributes are permitted
  private ArrayList objectAttributes;

  // Largest object id in this model
  private long maximumObjectId;

  // Model, null until created
  private Model model;

  // Constructor
  public FMEModelHolder(FMEFormat format, IFMEFeature schemaFeature, int objectType,
                        ModelDefinition modelDefinition)
  {
    // The holder keeps no reference to the format; only the attribute definitions receive it.
    this.schemaFeature = schemaFeature;
    this.objectType = objectType;
    this.modelDefinition = modelDefinition;
    userAttributeDefinitions = new UserAttributeDefinitions(format);
    // Both lists are filled together in addObject, so entry i of objectAttributes always belongs
    // to entry i of objects, and createModel relies on this pairing.
    objects = new ArrayList();
    objectAttributes = new ArrayList();
  }

  // Returns the schema feature used to read model definition
  public final IFMEFeature getSchemaFeature()
  {
    return schemaFeature;
  }

  // Clears the schema feature reference
  public final void clearSchemaFeature()
  {
    // Call getSchemaIndex only while the schema feature is still set, because its not-found
    // message reads the feature type.
    schemaFeature = null;
  }

  // Returns the object type of model
  public final int getObjectType()
  {
    return objectType;
  }

  // Returns model definition for this model
  public final ModelDefinition getModelDefinition()
  {
    return modelDefinition;
  }

  // Returns attributes encountered in this model so far
  public final UserAttributeDefinitions getUserAttributeDefinitions()
  {
    return userAttributeDefinitions;
  }

  // Adds a new object to model. A null attribute set is permitted.
  public final void addObject(SpatialInformationObject object, UserAttributes userAttributes)
  {
    if (object == null)
      throw new RuntimeException("FMEModelHolder : Cannot add a null object");
    objects.add(object);
    objectAttributes.add(userAttributes);
    // maximumObjectId starts at 0, so a model whose object ids are all zero or negative reports 0.
    if (object.getObjectId() > maximumObjectId)
      maximumObjectId = object.getObjectId();
  }

  // Returns the largest object id in this model
  public final long getMaximumObjectId()
  {
    return maximumObjectId;
  }

  // Creates model
  public final void createModel()
  {
    // Create attributes
    AttributeSetDefinition userAttributeDefinition = userAttributeDefinitions.getAttributeSetDefinition();
    // The user attribute set joins the definition before Model.create, so the model is built with
    // it, and each object's attribute set is later built against this same definition.
    if (userAttributeDefinition != null)
      modelDefinition.addAttributeSet(userAttributeDefinition);

    // Print attributes
    if (userAttributeDefinition != null)
    {
      Message.print("FMEModelHolder", "Model '" + modelDefinition.getName() + "' has " +
                                        userAttributeDefinition.size() + " user attributes:");
      for (int j = 0; j < userAttributeDefinition.size(); ++j)
      {
        Message.print("FMEModelHolder", "Attribute " + j + " : '" + userAttributeDefinition.get(j).getName() +
                                           "' (" + userAttributeDefinition.get(j).getTypeDescription() + ")");
      }//endfor
    }//endif

    // Create model
    model = Model.create(modelDefinition);

    // Add objects to model
    int objectCount = objects.size();
    // Objects enter the model in the order they were added to the holder.
    for (int i = 0; i < objectCount; ++i)
    {
      SpatialInformationObject object = (SpatialInformationObject)objects.get(i);

      // This section is somewhat heuristic, as we change the spatial object while adding it
      // to the model.
      SpatialObject spatialObject = object.getSpatialObject();
      // A spatial object whose type differs from the model's is adjusted. An area becomes a line
      // on the same path when the model type is 5, the value FMEObjectTypes passes for LINE
      // models. Any other mismatch drops the geometry, but the object is still added.
      if (spatialObject != null)
      {
        // Fix certain spatial object types as they cannot be identified as points, lines, or areas
        // uniquely by themselves: Copy or delete spatial object if its type has changed
        if (spatialObject.getType() != model.getDefinition().getSpatialObjectType())
        {
          // Copy a spatial area to a spatial line
          if (spatialObject instanceof SpatialArea && model.getDefinition().getSpatialObjectType() == 5)
            object.setSpatialObject(new SpatialLine(spatialObject.getPath()));
          else
            object.setSpatialObject(null);
        }//endif
      }//endif

      // Add object, its spatial object having been removed if its type could not be fixed automatically
      if (object != null)
      {
        // Add attributes, if available
        if (userAttributeDefinition != null)
          // Add attribute set, if one exists
          if (objectAttributes.get(i) != null)
            object.addAttributeSet(((UserAttributes)objectAttributes.get(i)).
                                                  toAttributeSet(userAttributeDefinition));

        // Add object to model
        model.addObject(object, true);
      }//endif
    }//endfor
  }

  // Returns the model created previously
  public final Model getModel()
    { return model; }

  // Returns the index of the schema feature in the given schema feature array
  public final int getSchemaIndex(IFMEFeature schemas[])
  {
    // Matching is by reference, not equals, so the array must hold the same feature instances
    // given to the constructor. With no match the holder reports index 0 and sorts as if it were
    // first.
    for (int i = 0; i < schemas.length; ++i)
      if (schemas[i] == schemaFeature)
        return i;
    Message.print("FMEModelHolder", "Could not find schema index of '" +
                                      schemaFeature.getFeatureType() + "'");
    return 0;
  }
}
