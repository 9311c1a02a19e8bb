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
 * Request to run the tests of a service container; it is answered with a {@link RunTestReply}.
 */
public final class RunTestRequest implements I_DataObject {
	private static final DataPropertyDefinition testMaskDefinition = new DataPropertyDefinition("TestMask", "m", "9", false);
	private static final DataPropertyDefinition[] definitions = { testMaskDefinition };

	private String testMask;

	/**
	 * Creates a request.
	 * @param testMask the full name of the test to run, or "*" for all tests.
	 */
	public RunTestRequest(String testMask) {
		this.testMask = testMask;
	}

	/**
	 * Constructor for data object readers.
	 */
	public RunTestRequest(I_DataObjectInitializer initializer) throws Exception {
		initializer.setPropertyValues(this);
	}

	/**
	 * Gets the test mask (a full test name, or "*").
	 */
	public String getTestMask() {
		return testMask;
	}

	@Override
	public DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0, definitions, null, null);
	}

	@Override
	public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
		if (definition == testMaskDefinition)
			setter.setString(testMask);
		else
			throw new PropertyNotFoundException(definition);
	}

	@Override
	public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
		if (definition == testMaskDefinition)
			testMask = getter.getString();
		else
			throw new PropertyNotFoundException(definition);
	}
}
