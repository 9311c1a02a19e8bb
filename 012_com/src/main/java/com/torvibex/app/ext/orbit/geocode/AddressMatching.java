package com.torvibex.app.ext.orbit.geocode;

import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.dataset.DataSetGroup;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * The address matching method
 */
public interface AddressMatching{

  /**
   * Get the method name
   *
   *
   * @return a String
   */
  public String getName();

  /**
   * Configure
   *
   * @param properties the DataObjectMap
   */
  public void configure(DataObjectMap properties);

  /**
   * The names of datasets which will be used
   *
   * @return a String[]
   */
  public String[] getDataSetNames();

  /**
   * Add the names of the street attributes which will be used
   *
   * @param names the attribute names
   */
  public void addStreetAttributeNames(TreeSet<String> names);

  /**
   * Initialization
   *
   * @param addressMatchingContext an AddressMatchingContext
   * @param addressMatchingMethods an AddressMatching List
   * @param addressMatchingDataSetGroup a DataSetGroup
   *
   * @exception Exception raise EXCeption
   */
  public void initialize(AddressMatchingContext addressMatchingContext , AddressMatching[ ] addressMatchingMethods ,
                         DataSetGroup addressMatchingDataSetGroup)
  throws Exception;

  /**
   * Find address
   *
   * @param addressValueSet value of the address attribute which will be
   *      transformed into a Location
   * @param streetValueSet a Street value
   * @param areaValueSet an Area value
   * @param todoList a list of Strings
   * @return a Coordinate
   * @exception Exception raise EXCeption
   */
  public Coordinate findAddress(ValueSet addressValueSet , ValueSet streetValueSet , ValueSet areaValueSet ,
                                 ArrayList<String> todoList)
  throws Exception;


  /**
   * Close
   */
  public void close();
}
