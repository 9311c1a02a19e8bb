/*
 * Pairs a legend parameter name with its current value.
 */
package com.torvibex.orbitx.publisher.publics.model.workspace;

public class LegendModifier {

	public String parameterName;
	public Object defaultValue;
	
	public LegendModifier(String parameterName, Object defaultValue) {
		this.parameterName = parameterName;
		this.defaultValue = defaultValue;
	}
	
}
