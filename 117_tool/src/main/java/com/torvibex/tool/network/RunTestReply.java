/*
 * Carries the results of a test run as a data object with one property. A reader rebuilds it
 * through the initializer constructor, which calls back into setPropertyValue, and a writer reads
 * it through getPropertyValue. Going out, the results array is passed whole to setObjects. Coming
 * in, the plain I_DataObject array is copied into a new TestResult array.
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
import com.torvibex.tool.test.TestResult;

/**
 * Reply to a {@link RunTestRequest}: the test results.
 */
public final class RunTestReply implements I_DataObject {
	/**
	 * Unlike the single-value properties of the request classes, this value travels as an array of
	 * data objects through setObjects and getObjects.
	 */
	private static final DataPropertyDefinition resultsDefinition = new DataPropertyDefinition("Results", "r", TestResult.class.getName(), true);
	private static final DataPropertyDefinition[] definitions = { resultsDefinition };

	private TestResult[] results;

	/**
	 * Creates a reply with the test results.
	 */
	public RunTestReply(TestResult[] results) {
		this.results = results;
	}

	/**
	 * Constructor for data object readers.
	 */
	public RunTestReply(I_DataObjectInitializer initializer) throws Exception {
		initializer.setPropertyValues(this);
	}

	@Override
	public DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0, definitions, null, null);
	}

	@Override
	public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
		// Definitions are compared by identity, so only this static instance matches; another
		// definition with the same name still throws PropertyNotFoundException.
		if (definition == resultsDefinition)
			setter.setObjects(results);
		else
			throw new PropertyNotFoundException(definition);
	}

	@Override
	public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
		if (definition == resultsDefinition) {
			I_DataObject[] objects = getter.getObjects();
			// A missing array stays null rather than becoming an empty array, so readers of the
			// reply must handle null results.
			if (objects == null) {
				results = null;
				return;
			}
			// Each element is cast, so an object of any other data object type ends the read with
			// a ClassCastException.
			results = new TestResult[objects.length];
			for (int i = 0; i < objects.length; i++)
				results[i] = (TestResult) objects[i];
		} else
			throw new PropertyNotFoundException(definition);
	}
}
