package com.torvibex.tool.ui;

import com.torvibex.tool.Strings;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;

import java.util.HashMap;

import javax.swing.Icon;

/**
 * Component wrapper.
 */
public class ComponentWrapper {
	/** Component wrapped. */
	private Object component;
	/** Short label. */
	private String shortLabel;
	/** Label. */
	private String label;
	/** Icon. */
	private Icon icon;
	/** Enabled. */
	private boolean enabled;
	/** Tool tip. */
	private String toolTip;
	/** Properties. */
	private HashMap<String, Object> properties;
	/** Index. */
	private int index;
	
	/**
	 * Constructor.
	 * 
	 * @param component The component wrapped.
	 */
	public ComponentWrapper(Object component) {
		this.component = component;
		// Wrappers start enabled at index 0, while short label, label, icon and tool tip stay null
		// until set.
		this.enabled = true;
		this.index = 0;
	}
	
	/**
	 * Get the component wrapped.
	 * 
	 * @return The component.
	 */
	public Object getComponent() {
		return this.component;
	}

	/**
	 * Copy from ToolAction.
	 * 
	 * @param action The action.
	 * 
	 * @return ComponentWrapper.
	 */
	public ComponentWrapper copyFromAction(ToolAction action) {
		// Only label, icon and tool tip are overwritten. Short label, enabled state, index and
		// properties keep their values.
		this.label = action.getLabel();
		this.icon = action.getIcon();
		this.toolTip = action.getToolTip();
		return this;
	}

	/**
	 * Copy from prefix.
	 * 
	 * @param prefix The prefix.
	 * 
	 * @return ComponentWrapper.
	 */
	public ComponentWrapper copyFromActionPrefix(String prefix) {
		// Get parameters
		this.label = Settings.getLanguage(prefix + ".name");
		// The text found under ".icon" is passed to Resources.getImageIcon rather than used as the
		// icon.
		this.icon = Resources.getImageIcon(Settings.getLanguage(prefix + ".icon"));
		// The tool tip is read from the key ending ".toomtip" exactly as spelled, and a language
		// entry under any other spelling is not found.
		this.toolTip = Settings.getLanguage(prefix + ".toomtip");
		return this;
	}

	/**
	 * Get label.
	 * 
	 * @return Label.
	 */
	public String getLabel() {
		return label;
	}
	
	/**
	 * Set label.
	 * 
	 * @param label Label.
	 * @return ComponentWrapper
	 */
	public ComponentWrapper setLabel(String label) {
		this.label = label;
		return this;
	}
	
	/**
	 * Get short label.
	 * 
	 * @return Short label.
	 */
	public String getShortLabel() {
		return shortLabel;
	}
	
	/**
	 * Set short label.
	 * 
	 * @param shortLabel Short label.
	 * @return ComponentWrapper.
	 */
	public ComponentWrapper setShortLabel(String shortLabel) {
		this.shortLabel = shortLabel;
		return this;
	}

	/**
	 * Get icon.
	 * 
	 * @return Icon.
	 */
	public Icon getIcon() {
		return icon;
	}
	
	/**
	 * Set icon
	 * 
	 * @param icon Icon.
	 * @return ComponentWrapper.
	 */
	public ComponentWrapper setIcon(Icon icon) {
		this.icon = icon;
		return this;
	}

	/**
	 * Returns true if the wrapped object is enabled.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Set enabled.
	 * 
	 * @param enabled Enabled.
	 * 
	 * @return ComponentWrapper.
	 */
	public ComponentWrapper setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	/**
	 * Get the tool tip text.
	 * 
	 * @return The tool tip.
	 */
	public String getToolTipText() {
		return toolTip;
	}

	/**
	 * Set the tool tip text.
	 * 
	 * @param toolTip The tool tip.
	 * 
	 * @return ComponentWrapper.
	 */
	public ComponentWrapper setToolTipText(String toolTip) {
		this.toolTip = toolTip;
		return this;
	}
	
	/**
	 * Get property value.
	 * 
	 * @param propertyName Property name.
	 * @return Property value, null if not found.
	 */
	public Object getProperty(String propertyName) {
		// The map is created only by the first setProperty, so a missing map means no properties.
		if (properties == null) {
			return null;
		}
		return properties.get(propertyName);
	}

	/**
	 * Set property value.
	 * 
	 * @param propertyName Property name.
	 * @param object Property value.
	 * @return ComponentWrapper.
	 */
	public ComponentWrapper setProperty(String propertyName, Object object) {
		if (propertyName == null) {
			throw new RuntimeException("Property name cannot be null.");
		}
		// The name is checked after trimming but stored as given, so " a" and "a" are different
		// keys.
		if (Strings.trim(propertyName).length() == 0) {
			throw new RuntimeException("Property name cannot be empty.");
		}
		// Null values are refused, so a null from getProperty always means the name was never set.
		if (object == null) {
			throw new RuntimeException("Property value cannot be null.");
		}
		if (properties == null) {
			properties = new HashMap<String, Object>();
		}
		// Setting a name that already exists replaces its value.
		properties.put(propertyName, object);
		return this;
	}
	
	/**
	 * Get index.
	 * 
	 * @return Index.
	 */
	public int getIndex() {
		return this.index;
	}
	
	/**
	 * Set index.
	 * 
	 * @param index Index.
	 */
	public void setIndex(int index) {
		// Unlike the other setters this returns nothing, so it cannot be chained.
		this.index = index;
	}
}
