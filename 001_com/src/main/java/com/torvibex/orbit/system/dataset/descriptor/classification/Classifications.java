/*
 * Converts classification classes between a DataSetDescription and a DataKey tree. initialize must
 * be called first, because it stores the key tree that run reads. run turns each child class key
 * into a ClassificationClass and replaces the description's list, while getProperties does the
 * reverse and writes one child key per class under a new Classifications key. It reports itself as
 * a data set operation and never as a model operation.
 */
package com.torvibex.orbit.system.dataset.descriptor.classification;

import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.dataset.descriptor.ResourceOperation;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.setting.MetaMappings;

import java.util.ArrayList;

/**
 * Classifications resource operation.
 */
public final class Classifications implements ResourceOperation {
	private DataKey dataKey;

	private MetaMappings metaMappings;

	@Override
	public final String getName() {
		return "Classifications";
	}

	@Override
	public final boolean acceptsName(String name) {
		// Matches the name "Classifications" regardless of case.
		return Strings.equalsIgnoreCase(name, getName());
	}

	@Override
	public final void initialize(DataKey dataKey, MetaMappings metaMappings) {
		this.dataKey = dataKey;
		this.metaMappings = metaMappings;
	}

	@Override
	public final DataKey getAllProperties() {
		return dataKey;
	}

	@Override
	public final boolean isDataSetOperation(DataSetDescription dataSetDescription) {
		return true;
	}

	@Override
	public final boolean isModelOperation(ModelDefinition modelDefinition) {
		return false;
	}

	@Override
	public final void run(DataSetDescription dataSetDescription, ModelDefinition[] modelDefinitions) throws Exception {
		// A null description leaves everything untouched. Otherwise the description's classes are
		// replaced even when no entry qualifies, which leaves an empty array.
		if (dataSetDescription != null) {
			ArrayList classList = new ArrayList();
			DataKey[] classificationClassDataKey = dataKey.getChildren(ClassificationClasses.CLASSIFICATION_CLASS.getName());
			for (int i = 0; i < classificationClassDataKey.length; i++) {
				// This local shadows the dataKey field for the rest of the loop body.
				DataKey dataKey = classificationClassDataKey[i];
				DataKey classCodeDataKey = dataKey.getChild(ClassificationClass.CODE.getName()); 
	
				// An absent Code child gives -1, and entries whose code is below zero are skipped.
				// For example, Code "2" with an empty Label and no PointCount gives class 2 with a
				// null label and a count of 0.
				int classCode = (classCodeDataKey != null) ? Numbers.getInteger(classCodeDataKey.getValue(), -1) : -1;
				if (classCode >= 0) {
					String classLabelValue = null;
					DataKey classLabelDataKey = dataKey.getChild(ClassificationClass.LABEL.getName());
					if (classLabelDataKey != null) {
						classLabelValue = classLabelDataKey.getValue(); 
					}
					// Empty labels are stored as null, which matches getProperties writing no
					// Label child for them.
					if ((classLabelValue != null) && (Strings.getLength(classLabelValue) == 0)) {
						classLabelValue = null;
					}
	
					long pointCountValue = 0;
					DataKey pointCountDataKey = dataKey.getChild(ClassificationClass.POINT_COUNT.getName()); 
					if (pointCountDataKey != null) {
						pointCountValue = Numbers.getLong(pointCountDataKey.getValue(), 0L); 
					}
	
					ClassificationClass classClass = new ClassificationClass(Integer.valueOf(classCode), classLabelValue, new Long(pointCountValue));
					classList.add(classClass);
				}
			}
			ClassificationClasses classificationClasses = dataSetDescription.getClassificationClasses();
			classificationClasses.setClassificationClasses((ClassificationClass[])classList.toArray(new ClassificationClass[0]));
		}
	}

	@Override
	public final DataKey[] getProperties(DataSetDescription dataSetDescription, ModelDefinition[] modelDefinitions) {
		DataKey runResourceDataKey = new DataKey("Classifications", "");

		ClassificationClasses classificationClasses = dataSetDescription.getClassificationClasses();
		ClassificationClass[] classes = classificationClasses.getClassificationClasses();
		for (int i = 0; i < classes.length; i++) {
			ClassificationClass classClass = classes[i];
			DataKey classDataKey = new DataKey(ClassificationClasses.CLASSIFICATION_CLASS.getName(), "");

			String classCodeValue = classClass.getClassCode().toString();
			DataKey classCodeDataKey = new DataKey(ClassificationClass.CODE.getName(), classCodeValue);
			classDataKey.addChild(classCodeDataKey);

			String classLabelValue = classClass.getClassLabel();
			// A Label child is written only when the label is non-empty, so a class with an empty
			// label comes back from run with a null label.
			if ((classLabelValue != null) && (Strings.getLength(classLabelValue) > 0)) {
				DataKey classLabelDataKey = new DataKey(ClassificationClass.LABEL.getName(), classLabelValue);
				classDataKey.addChild(classLabelDataKey);
			}

			String pointCountValue = classClass.getPointCount().toString();
			DataKey pointCountDataKey = new DataKey(ClassificationClass.POINT_COUNT.getName(), pointCountValue);
			classDataKey.addChild(pointCountDataKey);

			runResourceDataKey.addChild(classDataKey);
		}

		// Returns null rather than an empty key when the description has no classes.
		if (runResourceDataKey.getChildCount() == 0) {
			return null;
		}
		return new DataKey[] {runResourceDataKey};
	}

	/**
	 * There is nothing to shift, because this operation keeps no model ids.
	 */
	@Override
	public final void offsetModelIds(long offset) {
	}
}
