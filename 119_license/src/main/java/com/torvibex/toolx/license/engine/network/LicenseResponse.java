package com.torvibex.toolx.license.engine.network;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * The answer of a license server to a {@link LicenseRequest}: granted with a license string, or
 * refused with a detail code (10 no license for the product, 30 no license left, 40 lease refused)
 * and text.
 */
public final class LicenseResponse implements I_DataObject
{
  private static final DataPropertyDefinition GRANTED = new DataPropertyDefinition("Granted", "g", "1", false);
  private static final DataPropertyDefinition LICENSE_STRING = new DataPropertyDefinition("LicenseString", "l", "9", false);
  private static final DataPropertyDefinition DETAIL_CODE = new DataPropertyDefinition("DetailCode", "c", "4", false);
  private static final DataPropertyDefinition DETAIL = new DataPropertyDefinition("Detail", "d", "9", false);

  private static final DataPropertyDefinition[] PROPERTY_DEFINITIONS =
  {
    GRANTED, LICENSE_STRING, DETAIL_CODE, DETAIL
  };

  private boolean granted;
  private String licenseString;
  private int detailCode;
  private String detail;

  /**
   * @param granted       true when the license is granted
   * @param licenseString the license string of a granted license, else null
   * @param detailCode    the detail code of a refusal
   * @param detail        the detail text, or null
   */
  public LicenseResponse(boolean granted, String licenseString, int detailCode, String detail)
  {
    this.granted = granted;
    this.licenseString = licenseString;
    this.detailCode = detailCode;
    this.detail = detail;
  }

  /**
   * Constructor for data object readers.
   */
  public LicenseResponse(I_DataObjectInitializer initializer) throws Exception
  {
    initializer.setPropertyValues(this);
  }

  @Override
  public DataPropertyDefinitionList getPropertyDefinitions()
  {
    return new DataPropertyDefinitionList(0, PROPERTY_DEFINITIONS, null, null);
  }

  @Override
  public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException
  {
    if (definition == GRANTED)
      setter.setBoolean(this.granted);
    else if (definition == LICENSE_STRING)
      setter.setString(this.licenseString);
    else if (definition == DETAIL_CODE)
      setter.setInt(this.detailCode);
    else if (definition == DETAIL)
      setter.setString(this.detail);
    else
      throw new PropertyNotFoundException(definition);
  }

  @Override
  public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException
  {
    if (definition == GRANTED)
      this.granted = getter.getBoolean();
    else if (definition == LICENSE_STRING)
      this.licenseString = getter.getString();
    else if (definition == DETAIL_CODE)
      this.detailCode = getter.getInt();
    else if (definition == DETAIL)
      this.detail = getter.getString();
    else
      throw new PropertyNotFoundException(definition);
  }

  /** @return true when the license is granted */
  public boolean isGranted()
  {
    return this.granted;
  }

  /** @return the license string of a granted license, else null */
  public String getLicenseString()
  {
    return this.licenseString;
  }

  /** @return the detail code of a refusal */
  public int getDetailCode()
  {
    return this.detailCode;
  }

  /** @return the detail text, or null */
  public String getDetail()
  {
    return this.detail;
  }
}
