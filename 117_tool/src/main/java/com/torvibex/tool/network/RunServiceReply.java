/*
 * Wraps the reply object of a service in a data object with one property whose declared type is
 * I_DataObject, so any data object can be nested inside. The accessors move the nested object with
 * setObject and getObject. Network's RemoteService.process unwraps it with getReplyObject and
 * returns it to the caller.
 */
package com.torvibex.tool.network;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Reply to a {@link RunServiceRequest}: the reply object of the service.
 */
public final class RunServiceReply implements I_DataObject {
	/**
	 * The type text is I_DataObject's fully qualified class name, read from the class itself.
	 */
	private static final DataPropertyDefinition replyObjectDefinition = new DataPropertyDefinition("ReplyObject", "r", I_DataObject.class.getName(), false);
	private static final DataPropertyDefinition[] definitions = { replyObjectDefinition };

	/**
	 * Null when constructed with null, or when the initializer never sets this property.
	 */
	private I_DataObject replyObject;

	/**
	 * Creates a reply.
	 * @param replyObject the reply of the service; may be null.
	 */
	public RunServiceReply(I_DataObject replyObject) {
		this.replyObject = replyObject;
	}

	/**
	 * Constructor for data object readers.
	 */
	public RunServiceReply(I_DataObjectInitializer initializer) throws Exception {
		initializer.setPropertyValues(this);
	}

	/**
	 * Gets the reply of the service.
	 */
	public I_DataObject getReplyObject() {
		// Returns the held reference, not a copy; RemoteService.process hands it on unchanged, so
		// null reaches its caller as null.
		return replyObject;
	}

	@Override
	public DataPropertyDefinitionList getPropertyDefinitions() {
		// The list wraps the one-entry array, making replyObjectDefinition the only declared
		// property.
		return new DataPropertyDefinitionList(0, definitions, null, null);
	}

	@Override
	public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
		// Matches by reference, so only the static replyObjectDefinition instance is accepted.
		if (definition == replyObjectDefinition)
			setter.setObject(replyObject);
		else
			throw new PropertyNotFoundException(definition);
	}

	@Override
	public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
		// Takes whatever getObject returns, which may be null.
		if (definition == replyObjectDefinition)
			replyObject = getter.getObject();
		else
			throw new PropertyNotFoundException(definition);
	}
}
