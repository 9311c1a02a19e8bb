package com.torvibex.app.ext.orbit.geocode;

import com.torvibex.orbit.core.object.SpatialInformationObject;

/**
 * A StreetMatching provide for a range of street numbers, a list of Streets which
 * constitute the street range.
 */
public interface StreetMatching{

  /**
   * Get the street edges within [fromStreetValueSet,toStreetValueSet]
   *
   * @param fromStreetValueSet the start of the street range
   * @param toStreetValueSet the end of the street range
   * @return a SpatialInformationObject[]
   *
   * @exception Exception raise EXCeption
   */
  public SpatialInformationObject[] getStreetEdges(ValueSet fromStreetValueSet, ValueSet toStreetValueSet) throws Exception;
}
