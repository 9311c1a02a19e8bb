package com.torvibex.orbit.system.dataset.operation;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeStatistics;
import com.torvibex.tool.message.Message;

/**
 * Computes the statistics (minimum, maximum, sum...) of one attribute over the objects of a
 * model.
 */
public final class GetAttributeStatisticsOperation {

	private final String dataSetName;
	private final long modelId;
	private final String attributeSetName;
	private final String attributeName;

	/**
	 * @param dataSetName Dataset of the model
	 * @param modelId Model whose objects are read
	 * @param attributeSetName Attribute set of the attribute
	 * @param attributeName Attribute whose values are counted
	 */
	public GetAttributeStatisticsOperation(String dataSetName, long modelId, String attributeSetName, String attributeName) {
		this.dataSetName = dataSetName;
		this.modelId = modelId;
		this.attributeSetName = attributeSetName;
		this.attributeName = attributeName;
	}

	/**
	 * Reads every object of an iterator; each value of the attribute, in every row of its set,
	 * is counted. The iterator is closed afterwards.
	 * @param dataSet Dataset the objects belong to, for joined attribute tables
	 * @param modelDefinition Definition of the model
	 * @param iterator Objects to read
	 * @return The statistics
	 * @throws Exception If the objects cannot be read
	 */
	public final AttributeStatistics run(DataSet dataSet, ModelDefinition modelDefinition, ModelIterator iterator) throws Exception {
		AttributeStatistics statistics = new AttributeStatistics();
		try {
			Model block;
			while ((block = iterator.nextBlock()) != null) {
				for (int i = 0; i < block.getObjectCount(); i++) {
					SpatialInformationObject object = block.getObject(i);
					Object[] values = object.getNamedAttributeValues(dataSet, modelDefinition, attributeSetName, attributeName);
					for (int j = 0; (values != null) && (j < values.length); j++) {
						statistics.addValue(values[j]);
					}
				}
			}
		} finally {
			iterator.close();
		}
		Message.print("GetAttributeStatisticsOperation", "Statistics of '" + attributeSetName + ":" + attributeName + "' in model "
				+ modelId + " of dataset '" + dataSetName + "' : " + statistics);
		return statistics;
	}
}
