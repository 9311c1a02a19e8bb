package com.torvibex.app.ext.orbit.geocode;

import com.torvibex.orbit.core.object.SpatialInformationObject;

/**
 * The context passed to an address matching method
 */
public interface AddressMatchingContext{

  /**
   * Get the street edges within [fromStreetValueSet,toStreetValueSet]
   *
   * @param fromStreetValueSet the start of the street range
   * @param toStreetValueSet the end of the street range
   * @return a SpatialInformationObject[]
   *
   * @exception Exception raise EXCeption
   */
   public SpatialInformationObject[] getStreetEdges(ValueSet fromStreetValueSet , ValueSet toStreetValueSet) throws Exception;

  /**
   * Get the target coordinate reference system
   *
   *
   * @return a String
   */
  public String getTargetCRS();
}
