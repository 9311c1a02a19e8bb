package com.torvibex.orbitx.driver.fme.common;

import COM.safe.fmeobjects.IFMEFeature;

import java.util.Comparator;

// Helper class to sort models according to
// their index in the schema feature array
final class ModelSorter implements Comparator<FMEModelHolder>
{
  // Schema features
  private IFMEFeature schemaFeatures[];

  // Constructor
  ModelSorter(IFMEFeature schemaFeatures[])
  {
    // The array is kept by reference. Each comparison scans it twice, and the subtraction in
    // compare cannot overflow because indices are array positions of 0 or more.
    this.schemaFeatures = schemaFeatures;
  }

  // Compares two FME model holders
  @Override
  public final int compare(FMEModelHolder model1, FMEModelHolder model2)
    { return model1.getSchemaIndex(schemaFeatures) - model2.getSchemaIndex(schemaFeatures); }
}
