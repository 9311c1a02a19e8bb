/*
 * Visibility and named parameter values for one legend. The values are LegendModifier entries kept
 * in insertion order and looked up by a linear scan on name. setDefault inserts or overwrites, so
 * a name stays unique while it is written only through setDefault. The typed getters turn the
 * stored object into text and then parse it, so any stored type works as long as its text parses.
 * A missing name and a null value both give null.
 */
package com.torvibex.orbitx.publisher.publics.model.workspace;

import java.util.ArrayList;

public class LegendState {

	public boolean visibility = false;
	public String[] visibleViewerIds = null;
	public ArrayList<LegendModifier> modifiers;
	
	public LegendState() {
		this.modifiers = new ArrayList<LegendModifier>();
	}
	
	/**
	 * A hidden legend is never visible. When visible with no id list it shows in every viewer;
	 * otherwise it shows only in viewers whose id appears in the list.
	 */
	public boolean isVisible(String viewerId) {
		if (!visibility) return false;
		if (visibleViewerIds == null) return true;
		for (int i=0; i<visibleViewerIds.length; i++) {
			String id = visibleViewerIds[i];
			if (id.equals(viewerId)) return true;
		}
		return false;
	}

	/**
	 * Overwrites the existing entry in place, so the parameter keeps its original position in
	 * getParameterNames.
	 */
	public void setDefault(String parameterName, Object defaultValue) {
		if (find(parameterName) == null) {
			modifiers.add(new LegendModifier(parameterName, defaultValue));
		} else {
			LegendModifier m = find(parameterName);
			m.defaultValue = defaultValue;
		}
	}
	
	public LegendModifier find(String parameterName) {
		for (LegendModifier m : modifiers) {
			if (m.parameterName.equals(parameterName)) {
				return m;
			}
		}
		return null;
	}

	public ArrayList<String> getParameterNames() {
		ArrayList<String> names = new ArrayList<String>();
		for (LegendModifier m : modifiers) {
			names.add(m.parameterName);
		}
		return names;
	}

	public Object getValue(String parameterName) {
		LegendModifier m = find(parameterName);
		if (m == null) return null;
		return m.defaultValue;
	}
	
	public String getString(String parameterName) {
		LegendModifier m = find(parameterName);
		if (m == null) return null;
		if (m.defaultValue == null) return null;
		return m.defaultValue + "";
	}
	
	/**
	 * Parses the value's text, so "TRUE" gives true and any other text, such as "yes" or "1",
	 * gives false.
	 */
	public Boolean getBoolean(String parameterName) {
		LegendModifier m = find(parameterName);
		if (m == null) return null;
		if (m.defaultValue == null) return null;
		return Boolean.parseBoolean(m.defaultValue + "");
	}
	
	/**
	 * Parsing goes through text, so a stored Double 3.0 becomes "3.0" and throws
	 * NumberFormatException.
	 */
	public Integer getInteger(String parameterName) {
		LegendModifier m = find(parameterName);
		if (m == null) return null;
		if (m.defaultValue == null) return null;
		return Integer.parseInt(m.defaultValue + "");
	}
	
	public Double getDouble(String parameterName) {
		LegendModifier m = find(parameterName);
		if (m == null) return null;
		if (m.defaultValue == null) return null;
		return Double.parseDouble(m.defaultValue + "");
	}
	
}
