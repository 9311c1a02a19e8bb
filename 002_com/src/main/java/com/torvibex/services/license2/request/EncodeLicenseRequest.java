/*
 * Carries an encode request's login identifier and comma-separated name=value license text as a
 * data object. The first constructor sets the fields directly; the other lets an initializer fill
 * them. The fields are exposed through two property definitions matched by identity, and
 * LicenseService2 reads them through the getters before checking the login and encoding.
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

public final class EncodeLicenseRequest implements I_DataObject
 {
   private static final DataPropertyDefinition   LOGIN_IDENTIFIER;
   private static final DataPropertyDefinition   LICENSE_STRING;

   /**
    * Static initializers run in textual order, so this block must come before PROPERTY_DEFINITIONS
    * or the array would hold nulls.
    */
   static
    {
      LOGIN_IDENTIFIER = new DataPropertyDefinition("LoginIdentifier","s","9",false);
      LICENSE_STRING = new DataPropertyDefinition("LicenseString","l","9",false);
    }

   private static final DataPropertyDefinition [] PROPERTY_DEFINITIONS =
    {
      LOGIN_IDENTIFIER,
      LICENSE_STRING
    };

   private       String   loginIdentifier;
   private       String   licenseString;

   public EncodeLicenseRequest(String loginIdentifier,String licenseString)
    {
      this.loginIdentifier = loginIdentifier;
      this.licenseString = licenseString;
    }

   public EncodeLicenseRequest(I_DataObjectInitializer initializer) throws Exception
    {
      // Leaves both fields to the initializer, which receives this object; construction fails if
      // the initializer throws.
      initializer.setPropertyValues(this);
    }

  @Override
  public final DataPropertyDefinitionList getPropertyDefinitions()
   {
     // Each call returns a new list around the same static array.
     return new DataPropertyDefinitionList(0,PROPERTY_DEFINITIONS,null,null);
   }

  @Override
  public final void getPropertyValue(DataPropertyDefinition definition,I_PropertyValueSetter valueSetter) throws PropertyNotFoundException
   {
     // Reference comparison means only these two static definitions match; anything else throws
     // PropertyNotFoundException.
     if      (definition == LOGIN_IDENTIFIER)
      valueSetter.setString(loginIdentifier);
     else if (definition == LICENSE_STRING)
      valueSetter.setString(licenseString);
     else
      throw new PropertyNotFoundException(definition);

    return;
   }

  @Override
  public final void setPropertyValue(DataPropertyDefinition definition,I_PropertyValueGetter valueGetter) throws PropertyNotFoundException,InvalidPropertyValueException
   {
     // Uses the same identity match as getPropertyValue; both properties are read as strings.
     if      (definition == LOGIN_IDENTIFIER)
      loginIdentifier = valueGetter.getString();
     else if (definition == LICENSE_STRING)
      licenseString = valueGetter.getString();
     else
      throw new PropertyNotFoundException(definition);

    return;
   }

   public final String getLoginIdentifier()
    {
      return loginIdentifier;
    }

   public final String getLicenseString()
    {
      return licenseString;
    }
 }
