/*
 * Describes one mapping content entry: a project declaration, a color string, availability and
 * archive flags, spatial bounds and area, a trajectory list, a metadata configuration list and a
 * log. These nine values are exposed as named properties with short aliases for the data-object
 * protocol. getPropertyValue and setPropertyValue map each static definition to its field, while
 * the typed getters and setters touch the same fields directly, so both paths see the same state.
 * The metadata helpers read through the configuration list and fall back to a default or null when
 * it is absent.
 */
package com.torvibex.app.ext.catalog.mapping.server;

import com.torvibex.app.ext.catalog.mapping.model.ObjectTrajectoryList;
import com.torvibex.app.ext.mapping.logging.LogObject;
import com.torvibex.app.ext.mapping.metadata.CloudObject;
import com.torvibex.app.ext.mapping.metadata.ImageObject;
import com.torvibex.app.ext.mapping.metadata.InfoObject;
import com.torvibex.app.ext.mapping.metadata.MetaDataConfiguration;
import com.torvibex.app.ext.mapping.metadata.MetaDataConfigurationList;
import com.torvibex.app.ext.mapping.metadata.RelevantObject;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

public final class ContentMappingResourceObject implements I_DataObject
{
	
	/**
	 * Definitions are compared by reference in the get and set dispatch, so a definition with the
	 * same name but a different instance is not recognised.
	 */
	private final static DataPropertyDefinition declarationDefinition = new DataPropertyDefinition (
			/*name*/					"Declaration", 
			/*alias*/					"de", 
			/*typeName*/				ProjectDeclaration.class.getName(), 
			/*isMultiple*/				false
			);
	
	private final static DataPropertyDefinition colorDefinition = new DataPropertyDefinition (
			/*name*/					"Color", 
			/*alias*/					"co", 
			/*typeName*/				"9", 
			/*isMultiple*/				false
			);
	
	private final static DataPropertyDefinition availableDefinition = new DataPropertyDefinition (
			/*name*/					"Available", 
			/*alias*/					"av", 
			/*typeName*/				"1", 
			/*isMultiple*/				false
			);
	
	private final static DataPropertyDefinition archiveDefinition = new DataPropertyDefinition (
			/*name*/					"Archive", 
			/*alias*/					"ar", 
			/*typeName*/				"1", 
			/*isMultiple*/				false
			);
	
	private final static DataPropertyDefinition envelopeDefinition = new DataPropertyDefinition (
			/*name*/					"Envelope", 
			/*alias*/					"en", 
			/*typeName*/				CRSSpatialBounds.class.getCanonicalName(), 
			/*isMultiple*/				false
			);
	
	private final static DataPropertyDefinition envelopeAreaDefinition = new DataPropertyDefinition (
			/*name*/					"EnvelopeArea", 
			/*alias*/					"ea", 
			/*typeName*/				CRSSpatialObject.class.getCanonicalName(), 
			/*isMultiple*/				false
			);
	
	private final static DataPropertyDefinition objectTrajectoryListDefinition = new DataPropertyDefinition (
			/*name*/					"ObjectTrajectoryList", 
			/*alias*/					"ot", 
			/*typeName*/				ObjectTrajectoryList.class.getCanonicalName(), 
			/*isMultiple*/				false
			);
	
	private final static DataPropertyDefinition metaDataDefinition = new DataPropertyDefinition (
			/*name*/					"MetaData", 
			/*alias*/					"me", 
			/*typeName*/				MetaDataConfigurationList.class.getCanonicalName(), 
			/*isMultiple*/				false
			);
	
	private final static DataPropertyDefinition logDefinition = new DataPropertyDefinition (
			/*name*/					"Log", 
			/*alias*/					"lo", 
			/*typeName*/				LogObject.class.getCanonicalName(), 
			/*isMultiple*/				false
			);

	/**
	 * This is the order of the definition list handed out by getPropertyDefinitions. Each entry
	 * also needs a branch in both getPropertyValue and setPropertyValue, or those methods throw
	 * PropertyNotFoundException for it.
	 */
	private final static DataPropertyDefinition propertyDefinitions[] = {
		declarationDefinition,
		colorDefinition,
		availableDefinition,
		archiveDefinition,
		envelopeDefinition,
		envelopeAreaDefinition,
		objectTrajectoryListDefinition,
		metaDataDefinition,
		logDefinition
	};
	/**
	 * Only the declaration and color come from the caller; both flags start false and every other
	 * field starts null until it is set.
	 */
	public ContentMappingResourceObject(ProjectDeclaration declaration, String color) {
		super();
		this.declaration = declaration;
		this.color = color;
		
		available = false;
		archive = false;
		boundsEnvelope = null;
		areaEnvelope = null;
		objectTrajectoryList = null;
		metaDataConfigurationList = null;
		logObject = null;
		
	}
	
	


	
	private ProjectDeclaration declaration;
	private String color;
	private boolean available;
	private boolean archive;
	private CRSSpatialBounds boundsEnvelope;
	private CRSSpatialObject areaEnvelope;
	private ObjectTrajectoryList objectTrajectoryList;
	private MetaDataConfigurationList metaDataConfigurationList;
	private LogObject logObject;

	

	

	/**
	 * Fields start at Java defaults (false or null) and are filled only with whatever the
	 * initializer assigns.
	 */
	public ContentMappingResourceObject (I_DataObjectInitializer dataObjectInitializer) throws Exception 
	{

		 dataObjectInitializer.setPropertyValues (this);

	}

	
	public final DataPropertyDefinitionList getPropertyDefinitions() 
	{
		
		
		// A new definition list is built on every call around the shared static array.
		return new DataPropertyDefinitionList (0, propertyDefinitions, null, null);
		
			
	}
	
	public final void getPropertyValue (DataPropertyDefinition definition, I_PropertyValueSetter propertyValueSetter) throws PropertyNotFoundException 
	{

		// Branch order does not matter, because each definition is a distinct instance and each
		// branch returns at once.
		if (definition == declarationDefinition) {
			propertyValueSetter.setObject (declaration);
			return;
		}
		
		if (definition == colorDefinition) {
			propertyValueSetter.setString (color);
			return;
		}
		
		if (definition == availableDefinition) {
			propertyValueSetter.setBoolean (available);
			return;
		}
		
		if (definition == archiveDefinition) {
			propertyValueSetter.setBoolean (archive);
			return;
		}
		
		if (definition == envelopeDefinition) {
			propertyValueSetter.setObject (boundsEnvelope);
			return;
		}
		
		if (definition == envelopeAreaDefinition) {
			propertyValueSetter.setObject (areaEnvelope);
			return;
		}
		
		if (definition == objectTrajectoryListDefinition) {
			propertyValueSetter.setObject (objectTrajectoryList);
			return;
		}
		
		if (definition == metaDataDefinition) {
			propertyValueSetter.setObject (metaDataConfigurationList);
			return;
		}
		
		if (definition == logDefinition) {
			propertyValueSetter.setObject (logObject);
			return;
		}
		
		
		// Reached for any definition that is not one of the nine in propertyDefinitions.
		throw new PropertyNotFoundException (definition);

	}

	@SuppressWarnings("unchecked")
	public final void setPropertyValue (DataPropertyDefinition definition, I_PropertyValueGetter propertyValueGetter) throws PropertyNotFoundException, InvalidPropertyValueException 
	{

		if (definition == declarationDefinition) {
			// The incoming object is cast to the field's type, so a getter holding an object of
			// another class fails with ClassCastException; the other object branches behave the
			// same way.
			declaration = (ProjectDeclaration) propertyValueGetter.getObject ();
			return;
		}

		if (definition == colorDefinition) {
			color = propertyValueGetter.getString ();
			return;
		}
		
		if (definition == availableDefinition) {
			available = propertyValueGetter.getBoolean ();
			return;
		}

		if (definition == archiveDefinition) {
			archive= propertyValueGetter.getBoolean ();
			return;
		}
		
		if (definition == envelopeDefinition) {
			boundsEnvelope = (CRSSpatialBounds) propertyValueGetter.getObject ();
			return;
		}

		if (definition == envelopeAreaDefinition) {
			I_DataObject envelopeAreaObject = null;
			// A null value clears the area envelope; any other value is cast. The outcome is
			// therefore the same as in the plain-cast branches.
			if ((envelopeAreaObject = propertyValueGetter.getObject ()) == null) {
				areaEnvelope = null;
				return;
			}
			areaEnvelope = (CRSSpatialObject) envelopeAreaObject;
			return;
		}
		
		if (definition == objectTrajectoryListDefinition) {
			objectTrajectoryList = (ObjectTrajectoryList) propertyValueGetter.getObject ();
			return;
		}
		
		if (definition == metaDataDefinition) {
			metaDataConfigurationList = (MetaDataConfigurationList) propertyValueGetter.getObject ();
			return;
		}
		
		if (definition == logDefinition) {
			logObject = (LogObject) propertyValueGetter.getObject ();
			return;
		}
		
		
		throw new PropertyNotFoundException (definition);

	}

	public final ProjectDeclaration getDeclaration() {
		return declaration;
	}

	public final void setDeclaration(ProjectDeclaration declaration) {
		this.declaration = declaration;
	}

	/**
	 * Reads through the declaration, so the declaration must be set before getName or
	 * getProjectFile is called.
	 */
	public final String getName () {
		return declaration.getName();
	}
	
	public final String getProjectFile () {
		return declaration.getProjectFile();
	}

	public final String getColor() {
		return color;
	}
	
	/**
	 * The color is kept as plain text; no format is checked here.
	 */
	public final void setColor(String color) {
		this.color = color;
	}

	public final boolean isAvailable() {
		return available;
	}

	public final void setAvailable(boolean available) {
		this.available = available;
	}

	public final boolean isArchive() {
		return archive;
	}

	public final void setArchive(boolean archive) {
		this.archive = archive;
	}

	public final CRSSpatialBounds getBoundsEnvelope() {
		return boundsEnvelope;
	}

	public final void setBoundsEnvelope(CRSSpatialBounds boundsEnvelope) {
		this.boundsEnvelope = boundsEnvelope;
	}

	public final CRSSpatialObject getAreaEnvelope() {
		return areaEnvelope;
	}

	public final void setAreaEnvelope(CRSSpatialObject areaEnvelope) {
		this.areaEnvelope = areaEnvelope;
	}

	public final ObjectTrajectoryList getObjectTrajectoryList() {
		return objectTrajectoryList;
	}

	public final void setObjectTrajectoryList(ObjectTrajectoryList objectTrajectoryList) {
		this.objectTrajectoryList = objectTrajectoryList;
	}

	public final MetaDataConfigurationList getMetaDataConfigurationList() {
		return metaDataConfigurationList;
	}

	public final void setMetaDataConfigurationList(MetaDataConfigurationList metaDataConfiguration) {
		this.metaDataConfigurationList = metaDataConfiguration;
	}
	
	/**
	 * Returns the configured value only when the list exists, it has an entry for metaDataName and
	 * that entry's value is not blank; in every other case it returns defaultValue. For example, a
	 * value of "  " yields defaultValue, while " a " is returned as " a ", because trimming is
	 * used only for the test.
	 */
	public final String getMetaData (String metaDataName, String defaultValue) {
		if (metaDataConfigurationList == null) {
			return defaultValue;
		}
		MetaDataConfiguration metaData = null;
		if ((metaData = metaDataConfigurationList.findMetaDataConfiguration (metaDataName)) == null) {
			return defaultValue;
		}
		String value = null;
		if (((value = metaData.getValue()) == null) || (value.trim().length () == 0)) {
			return defaultValue;
		}
		return value;
	}
	
	/**
	 * Null when there is no metadata list; otherwise whatever the list returns. The cloud, image
	 * and relevant accessors below follow the same rule.
	 */
	public final InfoObject getInfoObject () {
		if (metaDataConfigurationList == null) {
			return null;
		}
		return metaDataConfigurationList.getInfoObject();
	}
	
	public final CloudObject getCloudObject () {
		if (metaDataConfigurationList == null) {
			return null;
		}
		return metaDataConfigurationList.getCloudObject();
	}
	
	public final ImageObject getImageObject () {
		if (metaDataConfigurationList == null) {
			return null;
		}
		return metaDataConfigurationList.getImageObject();
	}
	
	public final RelevantObject getRelevantObject () {
		if (metaDataConfigurationList == null) {
			return null;
		}
		return metaDataConfigurationList.getRelevantObject();
	}

	public final LogObject getLogObject() {
		return logObject;
	}
	
	public final void setLogObject(LogObject logObject) {
		this.logObject = logObject;
	}
	
	
}
