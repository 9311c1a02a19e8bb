/*
 * Data object that returns an encoded license as the dot-separated hex string produced by
 * LicenseEncoder. It is built from that string or filled by an initializer. Its one property
 * definition is matched by identity in the get and set methods.
 */
package com.torvibex.services.license2.request;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

public final class EncodeLicenseResponse implements I_DataObject
 {
   private static final DataPropertyDefinition   LICENSE_STRING;

   static
    {
      // Has to run before PROPERTY_DEFINITIONS is built, which textual order guarantees.
      LICENSE_STRING = new DataPropertyDefinition("LicenseString","l","9",false);
    }

   private static final DataPropertyDefinition [] PROPERTY_DEFINITIONS =
    {
      LICENSE_STRING
    };

   private       String   licenseString;

   public EncodeLicenseResponse(String licenseString)
    {
      this.licenseString = licenseString;
    }

   public EncodeLicenseResponse(I_DataObjectInitializer initializer) throws Exception
    {
      initializer.setPropertyValues(this);
    }

  @Override
  public final DataPropertyDefinitionList getPropertyDefinitions()
   {
     return new DataPropertyDefinitionList(0,PROPERTY_DEFINITIONS,null,null);
   }

  @Override
  public final void getPropertyValue(DataPropertyDefinition definition,I_PropertyValueSetter valueSetter) throws PropertyNotFoundException
   {
     // Only this static definition instance matches; any other throws PropertyNotFoundException.
     if      (definition == LICENSE_STRING)
      valueSetter.setString(licenseString);
     else
      throw new PropertyNotFoundException(definition);

    return;
   }

  @Override
  public final void setPropertyValue(DataPropertyDefinition definition,I_PropertyValueGetter valueGetter) throws PropertyNotFoundException,InvalidPropertyValueException
   {
     // The value is read as a string, with the same identity match.
     if      (definition == LICENSE_STRING)
      licenseString = valueGetter.getString();
     else
      throw new PropertyNotFoundException(definition);

    return;
   }

   public final String getLicenseString()
    {
      return licenseString;
    }
 }
