package com.torvibex.tool.http.query;

/**
 * The definition of a parameter that an HTTP operation accepts: its name, whether it may be
 * left out, and the value used when it is left out.
 */
public final class ParameterDefinition {
private final String name;
private final boolean optional;
private final String defaultValue;

/**
 * Constructor.
 * @param name the parameter name (matched without regard to case).
 * @param optional true if the parameter may be left out.
 * @param defaultValue the value used when the parameter is absent; may be null.
 */
public ParameterDefinition(String name, boolean optional, String defaultValue)
	{
	this.name = name;
	this.optional = optional;
	this.defaultValue = defaultValue;
	}

/**
 * Constructor for a parameter without default value.
 * @param name the parameter name (matched without regard to case).
 * @param optional true if the parameter may be left out.
 */
public ParameterDefinition(String name, boolean optional)
	{
	this(name, optional, null);
	}

/**
 * Gets the parameter name.
 */
public final String getName()
	{
	return name;
	}

/**
 * Gets the value used when the parameter is absent.
 */
public final String getDefaultValue()
	{
	return defaultValue;
	}

@Override
public final String toString()
	{
	return name + (optional ? " (optional, default '" + defaultValue + "')" : "");
	}
}
