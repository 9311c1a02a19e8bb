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
 * The request that an online license sends to the "LicenseService" of a license server: a lease of
 * a license for a product and module on this seat, or the end of that lease. Answered with a
 * {@link LicenseResponse}.
 */
public final class LicenseRequest implements I_DataObject
{
  private static final DataPropertyDefinition PRODUCT_ID = new DataPropertyDefinition("ProductId", "p", "9", false);
  private static final DataPropertyDefinition MODULE_ID = new DataPropertyDefinition("ModuleId", "m", "9", false);
  private static final DataPropertyDefinition USER_NAME = new DataPropertyDefinition("UserName", "u", "9", false);
  private static final DataPropertyDefinition MACHINE_NAME = new DataPropertyDefinition("MachineName", "n", "9", false);
  private static final DataPropertyDefinition MACHINE_ADDRESS = new DataPropertyDefinition("MachineAddress", "a", "9", false);
  private static final DataPropertyDefinition SESSION_ID = new DataPropertyDefinition("SessionId", "s", "9", false);
  private static final DataPropertyDefinition LEASE_SECONDS = new DataPropertyDefinition("LeaseSeconds", "l", "4", false);
  private static final DataPropertyDefinition STOP_LEASE = new DataPropertyDefinition("StopLease", "x", "1", false);

  private static final DataPropertyDefinition[] PROPERTY_DEFINITIONS =
  {
    PRODUCT_ID, MODULE_ID, USER_NAME, MACHINE_NAME, MACHINE_ADDRESS, SESSION_ID, LEASE_SECONDS, STOP_LEASE
  };

  private String productId;
  private String moduleId;
  private String userName;
  private String machineName;
  private String machineAddress;
  private String sessionId;
  private int leaseSeconds;
  private boolean stopLease;

  /**
   * @param productId      the product
   * @param moduleId       the module, or null
   * @param userName       the user
   * @param machineName    the host name
   * @param machineAddress the host address
   * @param sessionId      the seat identifier of this client
   * @param leaseSeconds   the length of the lease asked for
   * @param stopLease      true to end the lease of this seat
   */
  public LicenseRequest(String productId, String moduleId, String userName, String machineName, String machineAddress, String sessionId,
      int leaseSeconds, boolean stopLease)
  {
    this.productId = productId;
    this.moduleId = moduleId;
    this.userName = userName;
    this.machineName = machineName;
    this.machineAddress = machineAddress;
    this.sessionId = sessionId;
    this.leaseSeconds = leaseSeconds;
    this.stopLease = stopLease;
  }

  /**
   * Constructor for data object readers.
   */
  public LicenseRequest(I_DataObjectInitializer initializer) throws Exception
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
    if (definition == PRODUCT_ID)
      setter.setString(this.productId);
    else if (definition == MODULE_ID)
      setter.setString(this.moduleId);
    else if (definition == USER_NAME)
      setter.setString(this.userName);
    else if (definition == MACHINE_NAME)
      setter.setString(this.machineName);
    else if (definition == MACHINE_ADDRESS)
      setter.setString(this.machineAddress);
    else if (definition == SESSION_ID)
      setter.setString(this.sessionId);
    else if (definition == LEASE_SECONDS)
      setter.setInt(this.leaseSeconds);
    else if (definition == STOP_LEASE)
      setter.setBoolean(this.stopLease);
    else
      throw new PropertyNotFoundException(definition);
  }

  @Override
  public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException
  {
    if (definition == PRODUCT_ID)
      this.productId = getter.getString();
    else if (definition == MODULE_ID)
      this.moduleId = getter.getString();
    else if (definition == USER_NAME)
      this.userName = getter.getString();
    else if (definition == MACHINE_NAME)
      this.machineName = getter.getString();
    else if (definition == MACHINE_ADDRESS)
      this.machineAddress = getter.getString();
    else if (definition == SESSION_ID)
      this.sessionId = getter.getString();
    else if (definition == LEASE_SECONDS)
      this.leaseSeconds = getter.getInt();
    else if (definition == STOP_LEASE)
      this.stopLease = getter.getBoolean();
    else
      throw new PropertyNotFoundException(definition);
  }

  /** @return the product */
  public String getProductId()
  {
    return this.productId;
  }

  /** @return the module, or null */
  public String getModuleId()
  {
    return this.moduleId;
  }

  /** @return the user */
  public String getUserName()
  {
    return this.userName;
  }

  /** @return the host name */
  public String getMachineName()
  {
    return this.machineName;
  }

  /** @return the host address */
  public String getMachineAddress()
  {
    return this.machineAddress;
  }

  /** @return the seat identifier of the client */
  public String getSessionId()
  {
    return this.sessionId;
  }

  /** @return true when the request ends the lease of the seat */
  public boolean isStopLease()
  {
    return this.stopLease;
  }
}
