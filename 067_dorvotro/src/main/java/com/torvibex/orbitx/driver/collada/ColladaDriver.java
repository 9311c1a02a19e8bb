/*
 * Reads COLLADA .dae files as read-only datasets and refuses writing. openResource only stores the
 * pool, name and properties. readResource then builds one of two in-memory datasets lazily under a
 * shared lock: a structure buffer holding one empty model made from ModelReader's definition, or a
 * content buffer holding the model parsed from the file. Once the content buffer exists it is
 * returned for every request. closeResource and resetResource close and drop both buffers, so the
 * next read rebuilds them.
 */
package com.torvibex.orbitx.driver.collada;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.dataset.driver.FormatProperties;
import com.torvibex.orbit.system.dataset.driver.ResourceDriver;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverInfo;
import com.torvibex.orbit.system.dataset.driver.ResourceFormat;
import com.torvibex.orbit.system.dataset.driver.ResourcePool;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Versions;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.StatusList;

import java.io.File;
import java.util.Properties;

/*
 * Driver de lecture des fichiers Collada (.dae).
 * readResource(false) construit le buffer de structure, readResource(true) le buffer de contenu.
 * L'ecriture n'est pas supportee.
 */
public final class ColladaDriver implements ResourceDriver {

	/**
	 * Le contexte d'utilisation du driver
	 */
	private DataSet context;
	
	/**
	 * Pool de donnée de la resource
	 */
	private ResourcePool resourcePool;
	/**
	 * Nom de la ressource
	 */
	private String resourceName;
	 /** Les propriétés du dataset associées à cette resources */
    private Properties properties;
    /** Le verrou utilisé lors de l'accès à la resource */
    private Object lock = new Object();
    /** Le buffer contenant la structure des données */
    private DataSet structureBuffer;
    /** Le buffer contenant le contenu des objets */
    private DataSet contentBuffer;
    
    
	

	
	@Override
	public final DataSet getContext() {
		return context;
	}

	@Override
	public final void setContext(DataSet context) {
		this.context = context;
		
	}

	
	/**
	 * Builds the format description: a single model that may be empty, point and path objects with
	 * Z and M coordinates, and no preserved identifiers or names. Read and write quality come from
	 * settings, with 1 and 0 passed as the defaults to Numbers.getFloat.
	 */
	public final ResourceDriverInfo getDriverInfo() throws Exception {
		// Construction des propriétés du format
        Properties properties = FormatProperties.createDefaultProperties();
        FormatProperties.setBoolean(properties, "ALLOWS_MULTIPLE_MODELS", false);
        FormatProperties.setBoolean(properties, "ALLOWS_NO_MODELS", false);
        FormatProperties.setBoolean(properties, "ALLOWS_EMPTY_MODELS", true);
        FormatProperties.setBoolean(properties, "PRESERVES_MODEL_IDENTIFIERS", false);
        FormatProperties.setBoolean(properties, "PRESERVES_MODEL_NAMES", false);
        FormatProperties.setBoolean(properties, "STORES_POINT_SPATIAL_OBJECTS", true);
        FormatProperties.setBoolean(properties, "STORES_PATH_SPATIAL_OBJECTS", true);
        FormatProperties.setBoolean(properties, "STORES_IMAGE_SPATIAL_OBJECTS", false);
        FormatProperties.setBoolean(properties, "STORES_STRUCTURE_SPATIAL_OBJECTS", false);
        FormatProperties.setBoolean(properties, "DISTINCT_LINE_OR_AREA_GEOMETRY", true);
        FormatProperties.setBoolean(properties, "STORES_Z_COORDINATE", true);
        FormatProperties.setBoolean(properties, "STORES_M_COORDINATE", true);
        FormatProperties.setBoolean(properties, "ALLOWS_MULTIPLE_ATTRIBUTE_TABLES", false);
        FormatProperties.setBoolean(properties, "PRESERVES_ATTRIBUTE_TABLE_IDENTIFIERS", false);
        FormatProperties.setBoolean(properties, "PRESERVES_ATTRIBUTE_TABLE_NAMES", false);
        FormatProperties.setBoolean(properties, "PRESERVES_ATTRIBUTE_TYPES", false);
        FormatProperties.setBoolean(properties, "PRESERVES_OBJECT_IDENTIFIERS", false);
        FormatProperties.setBoolean(properties, "ALLOWS_MULTIPLE_ATTRIBUTE_ROWS", false);
        FormatProperties.setBoolean(properties, "ALLOWS_NO_ATTRIBUTE_ROWS", false);
        FormatProperties.setBoolean(properties, "STORES_REFERENCES", false);
        FormatProperties.setBoolean(properties, "STORES_LAYOUT_OBJECTS", false);
        // Obtention de la qualité en lecture et en écriture
        float readQuality = Numbers.getFloat(Settings.get("driver.collada.read.quality"), 1f);
        float writeQuality = Numbers.getFloat(Settings.get("driver.collada.write.quality"), 0f);
 
        // Création du format
        ResourceFormat format = new ResourceFormat("Collada", "Collada", "1.0", "*.dae", readQuality, writeQuality, true, false, properties);
        return new ResourceDriverInfo(ColladaDriver.class.getName(), "Collada Driver", "Orbit GeoSpatial Technologies", Versions.CURRENT_VERSION, new ResourceFormat[]{format});
	}

	/**
	 * Only stores its arguments; the file itself is first touched when readResource(true) runs.
	 */
	public final void openResource(ResourcePool resourcePool, String resourceName, Properties properties) throws Exception {
		this.resourcePool= resourcePool;
		this.resourceName=resourceName;
		
		this.properties=properties;
		
	}
	
	/**
	 * Holds the same lock as readResource, so a buffer cannot be rebuilt while it is being closed.
	 * A failure while closing is logged and swallowed, so the second buffer is still closed and
	 * both fields are always nulled.
	 */
	public final void closeResource() throws Exception {
		synchronized (lock) {
		// Libération du buffer des contenus
        if (contentBuffer != null) {
            try {
                contentBuffer.close();
            }
            catch (Exception e) {
                Message.printError("ColladaDriver", e, "Error while closing dataset");
            }
        }
        contentBuffer = null;
 
        // Libération du buffer des structures
        if (structureBuffer != null) {
            try {
                structureBuffer.close();
            }
            catch (Exception e) {
                Message.printError("ColladaDriver", e, "Error while closing dataset");
            }
        }
        structureBuffer = null;   
	}}

	public final void resetResource() throws Exception {
		// Because both buffers are nulled, the next readResource call rebuilds from the file.
		closeResource(); // reset = close
	}

	public final boolean hasDynamicReading() {
		return false;
	}

	public final boolean canReadResource() throws Exception {
		return true;
	}

	public final DataSet readResource(boolean content) throws Exception {
		synchronized (lock) {
			// The content buffer wins even when only the structure is requested, since it already
			// carries the model.
			if(contentBuffer != null)
				return contentBuffer;
			if(!content){
				if(structureBuffer!=null)
					return structureBuffer;
				Message.print("ColladaDriver", "Creating structure buffer of '" + resourceName + "'");
				// The structure buffer holds one empty model built from the shared definition and
				// cannot be edited.
				ModelDefinition[] modelDefinitions = new ModelDefinition[]{ModelReader.getDefinition()};
				Model[] models = new Model[1];
				for(int i=0; i<models.length; i++) {
                    models[i] = Model.create(modelDefinitions[i]);
				}
				structureBuffer = new MemoryDataSet(new DataSetDescription(resourceName), DataSetPermissions.NO_EDITING, models, null, resourceName, null, null);
				return this.structureBuffer;
				
			}
			Message.print("ColladaDriver", "Creating content buffer of '" + resourceName + "'");
			Model[] models = new Model[0];
			// A missing file gives a content buffer with zero models instead of an exception.
			if (new File(resourceName).exists()){
				models = new Model[]{ModelReader.readModel(resourceName)};
			}
			DataSetDescription dataSetDescription = new DataSetDescription(resourceName);
			dataSetDescription.setDataType("DEM");
			contentBuffer = new MemoryDataSet(dataSetDescription, DataSetPermissions.FULL_EDITING, models, null, resourceName, null, null);
			return contentBuffer;
			
		}
	}

	public final boolean canWriteResource() throws Exception {
		return false;
	}

	public final void writeResource(DataSet dataSet, boolean content, StatusList statusList)
			throws Exception {
		// Always throws; canWriteResource returns false to match.
		throw new RuntimeException("ColladaDriver : Cannot write an Collada file");
		
	}
	
	
	
	
	
}
