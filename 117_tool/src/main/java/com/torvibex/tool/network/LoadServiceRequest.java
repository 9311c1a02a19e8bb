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
 * Request to load a service in a service container, unless a service with that name is loaded
 * already; it is answered with a {@link LoadServiceReply}.
 */
public final class LoadServiceRequest implements I_DataObject {
	private static final DataPropertyDefinition serviceNameDefinition = new DataPropertyDefinition("ServiceName", "s", "9", false);
	private static final DataPropertyDefinition classNameDefinition = new DataPropertyDefinition("ClassName", "c", "9", false);
	private static final DataPropertyDefinition startParametersDefinition = new DataPropertyDefinition("StartParameters", "p", "9", true);
	private static final DataPropertyDefinition[] definitions = { serviceNameDefinition, classNameDefinition, startParametersDefinition };

	private String serviceName;
	private String className;
	private String[] startParameters;

	/**
	 * Creates a request.
	 * @param serviceName the name of the service.
	 * @param className the class name of its {@link I_ServiceProvider}.
	 * @param startParameters the start parameters, "key=value" each.
	 */
	public LoadServiceRequest(String serviceName, String className, String[] startParameters) {
		this.serviceName = serviceName;
		this.className = className;
		this.startParameters = startParameters;
	}

	/**
	 * Constructor for data object readers.
	 */
	public LoadServiceRequest(I_DataObjectInitializer initializer) throws Exception {
		initializer.setPropertyValues(this);
	}

	/**
	 * Gets the service name.
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * Gets the class name of the service provider.
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * Gets the start parameters.
	 */
	public String[] getStartParameters() {
		return startParameters;
	}

	@Override
	public DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0, definitions, null, null);
	}

	@Override
	public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
		if (definition == serviceNameDefinition)
			setter.setString(serviceName);
		else if (definition == classNameDefinition)
			setter.setString(className);
		else if (definition == startParametersDefinition)
			setter.setStrings(startParameters);
		else
			throw new PropertyNotFoundException(definition);
	}

	@Override
	public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
		if (definition == serviceNameDefinition)
			serviceName = getter.getString();
		else if (definition == classNameDefinition)
			className = getter.getString();
		else if (definition == startParametersDefinition)
			startParameters = getter.getStrings();
		else
			throw new PropertyNotFoundException(definition);
	}
}
