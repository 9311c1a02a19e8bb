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
 * Request to run a request object on a named service of a service container; it is answered
 * with a {@link RunServiceReply}.
 */
public final class RunServiceRequest implements I_DataObject {
	private static final DataPropertyDefinition serviceNameDefinition = new DataPropertyDefinition("ServiceName", "s", "9", false);
	private static final DataPropertyDefinition requestObjectDefinition = new DataPropertyDefinition("RequestObject", "r", I_DataObject.class.getName(), false);
	private static final DataPropertyDefinition[] definitions = { serviceNameDefinition, requestObjectDefinition };

	private String serviceName;
	private I_DataObject requestObject;

	/**
	 * Creates a request.
	 * @param serviceName the name of the service.
	 * @param requestObject the request for the service.
	 */
	public RunServiceRequest(String serviceName, I_DataObject requestObject) {
		this.serviceName = serviceName;
		this.requestObject = requestObject;
	}

	/**
	 * Constructor for data object readers.
	 */
	public RunServiceRequest(I_DataObjectInitializer initializer) throws Exception {
		initializer.setPropertyValues(this);
	}

	/**
	 * Gets the service name.
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * Gets the request for the service.
	 */
	public I_DataObject getRequestObject() {
		return requestObject;
	}

	@Override
	public DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0, definitions, null, null);
	}

	@Override
	public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
		if (definition == serviceNameDefinition)
			setter.setString(serviceName);
		else if (definition == requestObjectDefinition)
			setter.setObject(requestObject);
		else
			throw new PropertyNotFoundException(definition);
	}

	@Override
	public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
		if (definition == serviceNameDefinition)
			serviceName = getter.getString();
		else if (definition == requestObjectDefinition)
			requestObject = getter.getObject();
		else
			throw new PropertyNotFoundException(definition);
	}
}
