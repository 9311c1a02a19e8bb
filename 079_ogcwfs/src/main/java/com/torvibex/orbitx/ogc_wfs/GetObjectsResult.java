/*
 * Holds a list of spatial objects together with their data set, model definition and two target
 * reference system strings, as plain public fields.
 */
package com.torvibex.orbitx.ogc_wfs;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;

import java.util.List;

public class GetObjectsResult
{
    public List<SpatialInformationObject> objects;
    public DataSet dataSet;
    public ModelDefinition model;
    public String targetCRS, targetSRS;
}
